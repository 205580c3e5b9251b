package com.dranetec.hyperlog.utils;

import android.content.Context;
import android.provider.Settings;

public class Utils {

    /**
     * The device's Android id, which stays the same for this app on this device.
     */
    public static String getDeviceId(Context context) {
        // Settings.Secure.getString returns null for an unset key, and this method passes that
        // null on.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
