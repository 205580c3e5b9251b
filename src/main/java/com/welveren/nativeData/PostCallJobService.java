package com.welveren.nativeData;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Job that processes the queued POST calls on a background task.
 */
public class PostCallJobService
    extends JobService {

    /**
     * Returns true to keep the job open while the task runs; the task finishes the job when done.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        CheckQueueAsyncTask checkTask = new CheckQueueAsyncTask(getApplicationContext()) {
            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                jobFinished(params, false);
            }
        };
        checkTask.execute();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a stopped job is not rescheduled.
        return false;
    }
}
