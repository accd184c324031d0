/*
 * Stand-in for the hybrid web engine's data of a widget (an installed web app), which the engine
 * hands in as the root widget: its app id and the folder it lives in.
 */
package org.sytavik.wbpalmstar.engine;

public class WidgetData {

    public String m_appId;
    /** The widget's folder, ending with a separator. */
    public String m_widgetPath;
}
