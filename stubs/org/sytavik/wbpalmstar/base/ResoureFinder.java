/*
 * Stand-in for the hybrid web engine's string finder: the app's string resource of a given name.
 */
package org.sytavik.wbpalmstar.base;

import android.content.Context;

public class ResoureFinder {

    private static final ResoureFinder sInstance = new ResoureFinder();

    public static ResoureFinder getInstance() {
        return sInstance;
    }

    public String getString(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
