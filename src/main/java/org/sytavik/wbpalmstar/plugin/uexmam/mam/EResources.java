/*
 * Holds the exit dialog's title, message and button texts as fixed strings.
 */
package org.sytavik.wbpalmstar.plugin.uexmam.mam;

/**
 * 退出提示框的文字
 */
public class EResources {

	public static final String browser_exitdialog_msg = "提示";
	public static final String browser_exitdialog_app_text = "确定退出程序吗？";
	public static final String cancel = "取消";
	public static final String confirm = "确定";
}
