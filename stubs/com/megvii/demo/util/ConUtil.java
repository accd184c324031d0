/*
 * Stand-in for the vendor SDK's liveness helper: this device's id for the licence request, made
 * once and kept in preferences.
 */
package com.megvii.demo.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class ConUtil {

    public static String getUUIDString(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("megvii", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }
}
