/*
 * Sends HTTPS POST calls in the background and arranges a later retry when delivery fails.
 * doInBackground takes either one PostCall, handled by handlePostMessage, or none, in which case
 * handleQueue drains the calls stored in PostCallDB. Without a network, the call is stored and the
 * connectivity receiver component is enabled. With a network, the stored queue is sent first; the
 * first failure stops the drain, stores the pending call and schedules a retry through
 * JobScheduler on Lollipop and later or through AlarmManager before that. Once everything has been
 * sent, the connectivity receiver is disabled again.
 */
package com.welveren.nativeData;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

public class CheckQueueAsyncTask extends AsyncTask<PostCall, String, Boolean> {
    private Context context;
    private PostCallDB pcDb;

    public CheckQueueAsyncTask(Context context) {
        this.context = context;
        this.pcDb = new PostCallDB(context);

        Log.println(Log.DEBUG, "CheckQueueAsyncTask", "[CheckQueueAsyncTask] created");
    }

    @Override
    protected Boolean doInBackground(PostCall... posts) {
        // Only the first PostCall is used; any further arguments are ignored.
        if (posts != null && posts.length > 0) {
            handlePostMessage(posts[0]);
        } else {
            //attempt to send pending messages
            handleQueue();
        }
        // Always true, so onPostExecute logs true whatever the outcome.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        Log.println(Log.DEBUG, "CheckQueueAsyncTask", "[CheckQueueAsyncTask] " + "end async task with " + success);
    }

    private boolean haveInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        // A connection that is still being set up counts as available.
        return nInfo != null && nInfo.isConnectedOrConnecting();
    }

    private void handleQueue() {
        if (!haveInternetConnection()) {
            enableConnectedReceiver();
        } else {
            int returnRetry = sendQueue();
            if (returnRetry != 0) {
                scheduleRetry(returnRetry);
            } else {
                disableConnectedReceiver();
            }
        }
    }

    private int sendQueue() {
        // Items are sent in the order getAllItems returns them. sendMessage also returns true for
        // calls it drops (null, expired TTL, more than 4 attempts, no base URL), so those are
        // removed as well. On the first real failure the incremented retry count is written back
        // and the loop stops, leaving later items stored.
        for (PostCallFromDB pcfdb : pcDb.getAllItems()) {
            if (!sendMessage(pcfdb)) {
                pcDb.updatePostCall(pcfdb);
                // sendMessage has already incremented retry, so this is at least 1; a return of 0
                // means the whole queue was handled.
                return pcfdb.retry;
            } else {
                pcDb.removeItem(pcfdb);
            }
        }

        return 0;
    }

    private void handlePostMessage(PostCall post) {
        if (!haveInternetConnection()) {
            pcDb.addPostCall(post);
            enableConnectedReceiver();
        } else {
            // Earlier stored calls go first. If one of them fails, the new call is stored behind
            // them without being tried.
            int returnRetry = sendQueue();
            if (returnRetry != 0) {
                pcDb.addPostCall(post);
                scheduleRetry(returnRetry);
            } else {
                if (!sendMessage(post)) {
                    pcDb.addPostCall(post);
                    // post.retry was raised by sendMessage, so each failed attempt lengthens the
                    // pre-Lollipop delay.
                    scheduleRetry(post.retry);
                } else {
                    disableConnectedReceiver();
                }
            }
        }
    }

    private void enableConnectedReceiver() {
        setConnectedReceiverState(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        Log.println(Log.DEBUG, "CheckQueueAsyncTask", "[CheckQueueAsyncTask] " + "enableConnectedReceiver");
    }

    private void disableConnectedReceiver() {
        setConnectedReceiverState(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        Log.println(Log.DEBUG, "CheckQueueAsyncTask", "[CheckQueueAsyncTask] " + "disableConnectedReceiver");
    }

    private void setConnectedReceiverState(int state) {
        ComponentName receiver = new ComponentName(context, PostCallNetworkConnectivityChangedReceiver.class);

        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the running process alive while the receiver component's manifest
        // state is switched.
        pm.setComponentEnabledSetting(receiver,
                state,
                PackageManager.DONT_KILL_APP);
    }

    private void scheduleRetry(int retry) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.println(Log.DEBUG, "CheckQueueAsyncTask", "[CheckQueueAsyncTask] " + "scheduleRetry -> scheduling job through JobService");
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Uses job id 0 with an any-network constraint, and the retry count plays no part on
            // this path; scheduling again with the same id replaces the pending job.
            jobScheduler.schedule(new JobInfo.Builder(0, new ComponentName(context, PostCallJobService.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
        } else {
            // delay grows as 3^retry seconds
            retry = (int) Math.pow(3, retry);
            // For retry 2 the alarm fires 9 seconds from now; at the 4-attempt limit it is 81
            // seconds.
            Log.println(Log.DEBUG, "CheckQueueAsyncTask", "[CheckQueueAsyncTask] " + "scheduleRetry -> scheduling retry in " + retry + " seconds");
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, PostCallIntentService.class);
            intent.setAction("com.welveren.nativeData.intent.action.CHECK_QUEUE");
            // Request code 0 and an identical intent resolve to the same PendingIntent each time,
            // so alarm.set replaces any alarm already pending.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.SECOND, retry);
            alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        }
    }

    private boolean sendMessage(PostCall post) {
        try {
            if (post == null) {
                Log.println(Log.ERROR, "CheckQueueAsyncTask", "[CheckQueueAsyncTask] " + "sendMessage -> PostCall is null");
                // Returning true means the call is finished, so callers discard a null call
                // instead of retrying it.
                return true;
            } else if (post.ttl > 0 && System.currentTimeMillis() / 1000 > (post.timestamp + post.ttl)) {
                Log.println(Log.ERROR, "CheckQueueAsyncTask", "[CheckQueueAsyncTask] " + "sendMessage -> PostCall TTL exceeded");
                return true;
            }

            // The count rises before the check, so attempts 1 to 4 are sent and the fifth is
            // dropped as finished.
            post.retry++;
            if (post.retry > 4) {
                Log.println(Log.ERROR, "CheckQueueAsyncTask", "[CheckQueueAsyncTask] " + "sendMessage -> Exceeded max retries");
                return true;
            }

            String base = pcDb.getBaseURL();
            if (base == null) {
                Log.println(Log.ERROR, "CheckQueueAsyncTask", "[CheckQueueAsyncTask] " + "sendMessage -> No BaseURL, looks like init wasn't called properly");
                return true;
            }

            Log.println(Log.DEBUG, "CheckQueueAsyncTask", "[CheckQueueAsyncTask] " + "sendMessage -> HTTP POST REQUEST to URL: " + base + post.url + " body: " + post.body + " --");

            URL url = new URL(base + post.url);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + pcDb.getToken());
            conn.setRequestMethod("POST");
            conn.setDoInput(true);

            // The output stream is opened only when there is a body; a null or empty body sends a
            // POST with no payload.
            if (post.body != null && !post.body.equals("")) {
                conn.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

                wr.writeBytes(post.body);
                wr.flush();
                wr.close();
            }

            // getResponseCode carries out the request. Only 2xx counts as delivered; any other
            // code or any exception returns false, so the caller keeps the call for a retry.
            int responseCode = conn.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }

                in.close();

                //print result
                Log.println(Log.DEBUG, "CheckQueueAsyncTask", "[CheckQueueAsyncTask] " + "sendMessage -> HTTP POST RESPONSE: " + response.toString());
                return true;
            } else {
                Log.println(Log.DEBUG, "CheckQueueAsyncTask", "[CheckQueueAsyncTask] " + "sendMessage -> HTTP POST ERROR CODE: " + responseCode);
                return false;
            }
        } catch (Exception e) {
            Log.println(Log.DEBUG, "CheckQueueAsyncTask", "[CheckQueueAsyncTask] " + "sendMessage -> error during POST");
            e.printStackTrace();
            return false;
        }

    }
}
