package org.sytavik.wbpalmstar.widgetone.aaajo10005;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
