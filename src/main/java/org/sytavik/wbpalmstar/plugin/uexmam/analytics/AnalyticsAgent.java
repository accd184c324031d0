/*
 * Shares the root widget's data through one public static field that callers set.
 */
package org.sytavik.wbpalmstar.plugin.uexmam.analytics;

import org.sytavik.wbpalmstar.engine.WidgetData;

public class AnalyticsAgent {

	/**
	 * 根应用的数据（应用id、应用目录），由引擎在启动插件前设置
	 */
	public static WidgetData m_rootWgt;
}
