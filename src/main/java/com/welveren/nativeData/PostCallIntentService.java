package com.welveren.nativeData;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

/**
 * Handles POST-call intents while holding a wake lock
 */
public class PostCallIntentService extends IntentService {
    /**
     * Runs on the IntentService worker thread; the wake lock keeps the CPU awake while the queue
     * task runs.
     */
    private Logger logger;
    public PostCallIntentService() {
        super("PostCallIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WelverenPushMessageWakelock");
        wakeLock.acquire();

        try {
            Logger.setLogger(new Logger("WelverenNativeData"));
            this.logger = Logger.getLogger();
            logger.log(Log.DEBUG, "[PostCallIntentService] started");
            CheckQueueAsyncTask checkTask = new CheckQueueAsyncTask(this.getApplicationContext());
            // Extract the action and necessary variables from the intent
            String action = intent.getAction();

            // A null action would throw here; the catch below still lets the wake lock be
            // released.
            if (action.equals("com.welveren.nativeData.intent.action.SEND_POST")) {
                // SEND_POST passes the call to the queue task; CHECK_QUEUE only processes what is
                // already queued.
                PostCall call = intent.getParcelableExtra("postCall");
                checkTask.execute(call).get();
            } else if (action.equals("com.welveren.nativeData.intent.action.CHECK_QUEUE")) {
                checkTask.execute().get();
            } else {
                logger.log(Log.DEBUG, "[PostCallIntentService] Unrecognized action: "+intent.getAction());
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Released once the async task has finished.
        wakeLock.release();
    }
}
