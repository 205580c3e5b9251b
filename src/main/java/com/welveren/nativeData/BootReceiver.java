/*
 * Runs on boot to bring the app's channels back to their stored state. On Android O and later it
 * reads the setForegroundService flag from LocalStorage and either starts the foreground service
 * or enqueues InitChannelWorkerService. On older versions it starts ChannelManagementIntentService
 * with the INITIAL_SETUP action through startWakefulService, which holds a wake lock until that
 * service calls completeWakefulIntent.
 */
package com.welveren.nativeData;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class BootReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The shared Logger is set here so that getLogger returns an instance even in a
            // freshly started process.
            Logger.setLogger(new Logger("WelverenNativeData"));
            Logger logger = Logger.getLogger();
            logger.log(Log.DEBUG,"[BootReceiver] BOOT RECEIVED");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LocalStorage mLocalStorage = new LocalStorage(context);
                // getItemBoolean yields false when the key was never stored, so the worker path is
                // the default.
                boolean isForegroundEnabled = mLocalStorage.getItemBoolean("setForegroundService");
                if (isForegroundEnabled) {
                    startForegroundService(context);
                } else {
                    InitChannelWorkerService.startWork(context);
                }
            } else {
                Intent newIntent = new Intent(context, ChannelManagementIntentService.class);
                newIntent.setAction("com.welveren.nativeData.intent.action.INITIAL_SETUP");
                WakefulBroadcastReceiver.startWakefulService(context, newIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only from the O-and-later branch; the service receives the
     * ACTION_START_FOREGROUND_SERVICE action.
     */
    private void startForegroundService(Context context) {
        Intent serviceIntent = new Intent(context, WelverenNativeForegroundService.class);
        serviceIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
