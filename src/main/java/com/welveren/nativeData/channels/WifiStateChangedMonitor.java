/*
 * Forwards the extras of each Wi-Fi network-state broadcast to ChannelWifi.postReceiverState,
 * which posts the new connected/SSID state; it replaces the global logger on each broadcast and
 * catches any exception so a failed report does not escape onReceive.
 */
package com.welveren.nativeData.channels;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.welveren.nativeData.Logger;

public class WifiStateChangedMonitor extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {

        Logger.setLogger(new Logger("WelverenNativeData"));
        Logger logger = Logger.getLogger();
        logger.log(Log.DEBUG, "[WifiStateChangedMonitor] " + "internet connection CHANGED.");

        try {
            Bundle extras = intent.getExtras();
            ChannelWifi.postReceiverState(context, extras);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
