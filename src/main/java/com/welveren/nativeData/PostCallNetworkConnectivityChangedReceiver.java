/*
 * Reacts to connectivity broadcasts by draining the POST call queue whenever a network is
 * connected or connecting. On Android O and later it runs CheckQueueAsyncTask directly in this
 * process. On older versions it starts PostCallIntentService with the CHECK_QUEUE action, which
 * runs the same task while holding a wake lock. Broadcasts that report no network do nothing.
 */
package com.welveren.nativeData;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

/**
 * Receiver class listens for connection to reestablish itself.
 */
public class PostCallNetworkConnectivityChangedReceiver
    extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception from the check or the service start is only printed, so a failed broadcast
        // does not crash the receiver.
        try {
            if (haveInternetConnection(context)) {
                    // The early return skips the log and the service start below, so those only
                    // happen before O.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        CheckQueueAsyncTask checkTask = new CheckQueueAsyncTask(
                                context.getApplicationContext());
                        checkTask.execute();
                        return;
                    }
                Logger.setLogger(new Logger("WelverenNativeData"));
                Logger logger = Logger.getLogger();
                logger.log(Log.DEBUG, "[NetworkConnectivityChangedReceiver] internet connection (re-)established");
                Intent service = new Intent(context, PostCallIntentService.class);
                service.setAction("com.welveren.nativeData.intent.action.CHECK_QUEUE");
                context.startService(service);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean haveInternetConnection(Context context){
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A null active network means no connection; a link that is still connecting already
        // counts as available.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
