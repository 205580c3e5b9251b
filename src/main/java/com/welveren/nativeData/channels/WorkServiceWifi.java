/*
 * Periodic worker scheduled by ChannelWifi.startWork that reads the current Wi-Fi state and posts
 * it to the same path as the broadcast route. startWork builds the path from the stored phoneId,
 * creates a future and passes sendPost a callback that completes the future with success or
 * failure. sendPost reads connectivity, builds the JSON and hands a PostCall to sendMessage, whose
 * async task fires the callback. The returned future is therefore completed later, from the task's
 * background thread or from sendPost's catch block.
 */
package com.welveren.nativeData.channels;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.welveren.nativeData.LocalStorage;
import com.welveren.nativeData.Logger;
import com.welveren.nativeData.PostCall;
import com.welveren.nativeData.PostCallDB;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkServiceWifi extends WelverenWorkService {

    /**
     * Set in startWork before sendPost reads it, so sendPost depends on startWork running first.
     */
    private String url;

    private LocalStorage lStorage;

    public WorkServiceWifi(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public SettableFuture<Result> startWork(){
        init();
        lStorage = new LocalStorage(getApplicationContext());
        url = "/channel/" + "wifi-monitoring"
                + "/stateUpdate/phone/"
                + lStorage.getItem("phoneId");
        // The worker ends only when this future is set; returning it unset lets the HTTP task
        // complete it later.
        final SettableFuture<Result> mFuture = SettableFuture.create();
        sendPost(new WorkerCallback() {
            @Override
            public void success() {
                logger.log(Log.DEBUG, "[WorkServiceWifi] Work done successfully.");
                // success and failure each end this run; with periodic work the next period runs
                // anyway.
                mFuture.set(Result.success());
            }

            @Override
            public void fail() {
                logger.log(Log.DEBUG, "[WorkServiceWifi] Work done with a failure.");
                // failure rather than retry, so WorkManager does not rerun this period; the next
                // periodic run tries again.
                mFuture.set(Result.failure());
            }
        });

        return mFuture;
    }

    protected void sendPost(WorkerCallback workCallback){
        try{
            // Replaces the logger and pcDb that init already set.
            Logger.setLogger(new Logger("WelverenNativeData"));
            logger = Logger.getLogger();
            logger.log(Log.DEBUG, "[WorkServiceWifi] started");

            // get pcdb
            pcDb = new PostCallDB(getApplicationContext());

            ConnectivityManager conn = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only the Wi-Fi network's state counts, so a device on mobile data alone reports
            // connected 0; if getNetworkInfo returns null, the exception is caught below and
            // reported as fail.
            NetworkInfo.State wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            boolean isConnected = false;
            String ssidName = "";

            if(wifi == NetworkInfo.State.CONNECTED){
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                isConnected = true;
                ssidName = getSSID(connectionInfo);
            }

            // Same JSON shape as ChannelWifi builds, so both routes post one format.
            String content = createJsonAsString(isConnected, ssidName);
            // TTL 60 and empty headers, the same as the broadcast path.
            PostCall pc = new PostCall(url, content, "", 60);
            sendMessage(pc, workCallback);

        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Log.ERROR, "Error sending wifi update via jobservice.");
            // Covers exceptions thrown before or inside sendMessage; once the task is running, it
            // completes the callback itself.
            workCallback.fail();
        }
    }

    private static String createJsonAsString(boolean connected, String ssid){
        JSONObject json = new JSONObject();
        try {
            json.put("connected", connected ? 1 : 0);
            json.put("SSID", ssid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Same quote stripping as ChannelWifi.getSSID; a BSSID fallback has no quotes to strip.
     */
    private static String getSSID(WifiInfo connectionInfo){
        // The BSSID fallback can be null, which the check below handles by returning an empty
        // string.
        String id = connectionInfo.getSSID();
        if(id.isEmpty()){
            id = connectionInfo.getBSSID();
        }
        if(id == null || id.isEmpty()){
            return "";
        }

        return id.startsWith("\"") ? id.substring(1, id.length() - 1) : id;
    }

    /**
     * Implemented inline in startWork; WelverenWorkService refers to it by this nested name.
     */
    interface WorkerCallback{
        void success();
        void fail();
    }

}
