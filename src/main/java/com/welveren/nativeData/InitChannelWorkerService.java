/*
 * WorkManager worker that starts or stops every channel from ListOfChannels according to each
 * channel's enabled flag; BootReceiver uses it on Android O and later. The static startWork
 * enqueues one unique request named init-channels-worker with KEEP, so while a request is pending
 * or running, a new one is dropped. The instance startWork runs setInitialState directly and turns
 * its success or fail callback into a success or retry result on the returned future.
 */
package com.welveren.nativeData;

import android.content.Context;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.welveren.nativeData.channels.Channel;
import com.welveren.nativeData.channels.ListOfChannels;

import java.util.List;

public class InitChannelWorkerService extends ListenableWorker {

    private Logger logger;

    public InitChannelWorkerService(
            Context context,
            WorkerParameters workerParams) {
        super(context, workerParams);
        // The shared Logger is set for every worker instance, so the callbacks below always have a
        // logger.
        Logger.setLogger(new Logger("WelverenNativeData"));
        logger = Logger.getLogger();
    }

    private void setInitialState(WorkerCallback callback) {
        try {
            LocalStorage localStorage = new LocalStorage(getApplicationContext());
            // Read only for logging; the start or stop decision comes from each Channel's enabled
            // field.
            String enabledChannels = localStorage.getItem("enabledChannels");
            logger.log(Log.DEBUG, "[InitChannelWorkerService] enabled channels: " + enabledChannels);

            List<Channel> channels = ListOfChannels.getList(getApplicationContext());
            for (Channel c : channels) {
                logger.log(Log.DEBUG, "[InitChannelWorkerService] " + c.name + " enabled: " + c.enabled);
                if (c.enabled) {
                    c.startWork(getApplicationContext());
                } else {
                    c.stopWork(getApplicationContext());
                }
            }
            // Reached only after every channel has been handled. An exception from storage or from
            // any channel stops the loop and reports fail, so the whole pass is retried.
            callback.success();
        } catch (Exception e) {
            logger.log(Log.DEBUG, "[InitChannelWorkerService] " + "something went wrong: " + e.getMessage());
            callback.fail();
        }
    }

    public static void startWork(Context context) {
        OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(InitChannelWorkerService.class).build();
         WorkManager.getInstance(context).enqueueUniqueWork("init-channels-worker", ExistingWorkPolicy.KEEP, myWorkRequest);
    }

    @Override
    public ListenableFuture<Result> startWork() {
        logger.log(Log.DEBUG, "[InitChannelWorkerService] " + "handled JOB SERVICE: ");
        // setInitialState calls back before it returns, so the future is already complete when it
        // is returned, and the channel calls run on the thread WorkManager uses for startWork,
        // which is the main thread.
        SettableFuture<Result> mFuture = SettableFuture.create();
        setInitialState(new WorkerCallback() {
            @Override
            public void success() {
                logger.log(Log.DEBUG, "[InitChannelWorkerService] Work done successfully.");
                mFuture.set(Result.success());
            }

            @Override
            public void fail() {
                logger.log(Log.DEBUG, "[InitChannelWorkerService] Work done with a failure, retry one more time.");
                mFuture.set(Result.retry());
            }
        });

        return mFuture;
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    /**
     * Lets setInitialState report its outcome without knowing about the future.
     */
    interface WorkerCallback{
        void success();
        void fail();
    }

}
