/*
 * Stand-in for the vendor SDK's ID-card helper: the same device id as the liveness part's.
 */
package com.megvii.demo.IDutil;

import android.content.Context;

import com.megvii.demo.util.ConUtil;

public class Util {

    public static String getUUIDString(Context context) {
        return ConUtil.getUUIDString(context);
    }
}
