/*
 * Rebuilds the button notification from the stored buttons whenever this receiver gets a
 * broadcast. The intent is ignored, and any exception is printed and swallowed.
 */
package com.welveren.nativeData.notifications;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class BootReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            WelverenNowManager welverenNowManager = new WelverenNowManager(context);
            welverenNowManager.updateNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
