/*
 * Stand-in for the hybrid web engine's utilities: the state and root of the external storage.
 */
package org.sytavik.wbpalmstar.base;

import android.os.Environment;

import java.io.File;

public class BUtility {

    public static boolean sdCardIsWork() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The external storage's root, ending with a separator. */
    public static String getSdCardRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }
}
