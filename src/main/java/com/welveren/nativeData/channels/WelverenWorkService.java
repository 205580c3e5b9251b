/*
 * Base for WorkManager workers that send one PostCall over HTTPS and report the outcome through a
 * WorkServiceWifi.WorkerCallback. Subclasses call init to set logger and pcDb, then sendMessage
 * starts HttpPostAsyncTask. Its background method reads the base URL and token from pcDb and POSTs
 * the body. It calls fail on every handled error path and success after a 2xx response. A
 * ListenableWorker returns at once, so the subclass's future is completed only from these
 * callbacks.
 */
package com.welveren.nativeData.channels;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.welveren.nativeData.Logger;
import com.welveren.nativeData.PostCall;
import com.welveren.nativeData.PostCallDB;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public abstract class WelverenWorkService extends ListenableWorker {
    protected Logger logger;
    protected PostCallDB pcDb;

    public WelverenWorkService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Must run before sendMessage; an existing global logger is kept, while pcDb is rebuilt on
     * every call.
     */
    public void init(){
        if(Logger.getLogger() == null)
            Logger.setLogger(new Logger("WelverenJobService log"));
        logger = Logger.getLogger();
        pcDb = new PostCallDB(getApplicationContext());
    }

    /**
     * The callback type is the interface nested in WorkServiceWifi, so every subclass shares it.
     */
    protected void sendMessage(PostCall pc, final WorkServiceWifi.WorkerCallback workerCallback) {
        logger.log(Log.DEBUG, "[WelverenJobService] start asyn task ");
        HttpPostAsyncTask task = new HttpPostAsyncTask(pc,workerCallback);
        task.execute();
    }

    public class HttpPostAsyncTask extends AsyncTask<String, String, Boolean>
    {
        PostCall pc;
        WorkServiceWifi.WorkerCallback workerCallback;
        public HttpPostAsyncTask(PostCall pc, WorkServiceWifi.WorkerCallback workerCallback){
            super();
            if(pc != null){
                this.pc = pc;
                this.workerCallback = workerCallback;
            }
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            try {

                // The base URL and token are read when the task runs, not when it is built, so the
                // latest stored values are used.
                String baseurl = pcDb.getBaseURL();
                if(baseurl == null){
                    // no baseurl, so abort
                    logger.log(Log.DEBUG, "[WelverenJobService] sendMessage -> No BaseURL, looks like init wasn't called properly");
                    workerCallback.fail();
                    return false;
                }

                logger.log(Log.DEBUG, "[WelverenJobService] sendMessage -> HTTP POST REQUEST to URL: " + baseurl + pc.url + " body: " + pc.body + " --");
                // pc.url is a relative path appended as is, e.g. base +
                // "/channel/wifi-monitoring/stateUpdate/phone/" + phoneId; the cast to
                // HttpsURLConnection needs an https base, and a ClassCastException on anything
                // else ends in the catch as a failure.
                URL url = new URL(baseurl + pc.url);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty ("Authorization", "Bearer " + pcDb.getToken());
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                // An empty or null body sends a POST with no output stream opened.
                if(pc.body != null && !pc.body.equals("")) {
                    conn.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    // writeBytes keeps only the low 8 bits of each char, so each character of the
                    // body goes out as one byte.
                    wr.writeBytes(pc.body);
                    wr.flush();
                    wr.close();
                }


                int responseCode = conn.getResponseCode();
                // Any 2xx counts as success and the response body is only logged; other codes fail
                // without reading the error stream.
                if (responseCode >= 200 && responseCode < 300) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    logger.log(Log.DEBUG, "[WelverenJobService] sendMessage -> HTTP POST RESPONSE: " + responseCode + response.toString());
                } else {
                    logger.log(Log.DEBUG, "[WelverenJobService] sendMessage -> HTTP POST ERROR CODE: " + responseCode);
                    workerCallback.fail();
                    return false;
                }

            } catch (Exception e) {
                logger.log(Log.ERROR, "[WelverenJobService-] sendMessage -> error during POST");
                e.printStackTrace();
                // Any exception is also reported as failure, so the future is always set.
                workerCallback.fail();
                return false;
            }
            // Reached only after a 2xx response was read through.
            workerCallback.success();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean sent){
            super.onPostExecute(sent);
            // Runs on the main thread after doInBackground has already fired the callback, so it
            // only logs.
            logger.log(Log.DEBUG, "[WelverenJobService] end async task with "+sent);
        }
    }
}
