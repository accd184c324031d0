/*
 * Stand-in for the hybrid web engine's resource helper: looks resources up by name in the app's
 * package. The engine gives it the app's Context through init before any plug-in runs.
 */
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

public class EUExUtil {

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    private static int getResID(String name, String type) {
        return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
    }

    public static int getResDrawableID(String name) {
        return getResID(name, "drawable");
    }

    public static int getResLayoutID(String name) {
        return getResID(name, "layout");
    }

    public static int getResIdID(String name) {
        return getResID(name, "id");
    }

    public static int getResStringID(String name) {
        return getResID(name, "string");
    }

    public static int getResRawID(String name) {
        return getResID(name, "raw");
    }
}
