package com.welveren.nativeData;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Job that processes the queued POST calls on a background task.
 */
public class PostCallJobService
    extends JobService {

    /**
     * Returns true to keep the job open while the task runs; jobFinished is never called.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        CheckQueueAsyncTask checkTask = new CheckQueueAsyncTask(getApplicationContext());
        checkTask.execute();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a stopped job is not rescheduled.
        return false;
    }
}
