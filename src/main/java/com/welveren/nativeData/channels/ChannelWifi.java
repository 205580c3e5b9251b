/*
 * Reports the Wi-Fi connection state, as a connected flag plus the network name, to a path keyed
 * by the stored phoneId. Either network-state broadcasts or periodic background work drive these
 * reports. While a service runs, startStandard/stopStandard attach a receiver: on API 26+ a
 * runtime-registered WifiStateChangedMonitor held in networkChangeReceiver, and below that the
 * manifest receiver component, switched on or off. startWork/stopWork schedule or cancel a unique
 * 15-minute WorkManager job that runs WorkServiceWifi on unmetered networks. Broadcasts end in
 * postReceiverState, which builds the JSON and posts it through Channel.sendPostCall with a TTL of
 * 60.
 */
package com.welveren.nativeData.channels;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.welveren.nativeData.LocalStorage;
import com.welveren.nativeData.Logger;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelWifi extends Channel {
    /**
     * This static logger is set by each constructor and read by the static postReceiverState, so a
     * ChannelWifi must already have been constructed in the process before a broadcast is handled;
     * the Parcel constructor does not set it.
     */
    private static Logger logger;
    /**
     * Used only on API 26+: getBroadcastReceiver creates it lazily and stopStandard clears it, so
     * the next start registers a fresh receiver.
     */
    private WifiStateChangedMonitor networkChangeReceiver;
    private static ChannelWifi instance;

    /**
     * Synchronized so that concurrent first calls share one instance; the public constructors and
     * CREATOR still make separate instances.
     */
    public static synchronized ChannelWifi getInstance(){
        if(instance == null)
            instance = new ChannelWifi();
        return instance;
    }

    public ChannelWifi(){
        this(false);
    }

    public ChannelWifi(boolean enable){
        super("wifi-monitoring", enable);

        // boot logger
        Logger.setLogger(new Logger("WelverenNativeData"));
        logger = Logger.getLogger();
    }

    public void startStandard(Service service){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The receiver registered here is the one held in networkChangeReceiver, which
            // stopStandard later unregisters.
            service.registerReceiver(getBroadcastReceiver(), new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        } else {
            ComponentName receiver = new ComponentName(service, WifiStateChangedMonitor.class);
            PackageManager pm = service.getPackageManager();
            // DONT_KILL_APP keeps the app process running while the component state changes.
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    public void stopStandard(Service service){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Has to follow startStandard on the same instance, because it unregisters whatever
            // receiver networkChangeReceiver holds.
            service.unregisterReceiver(networkChangeReceiver);
            networkChangeReceiver = null;
        } else {
            ComponentName receiver = new ComponentName(service, WifiStateChangedMonitor.class);
            PackageManager pm = service.getPackageManager();
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    @Override
    public void startWork(Context context) {
        // create constraints
        Constraints.Builder builder = new Constraints.Builder();
        // The periodic job runs only while the device is on an unmetered network.
        builder.setRequiredNetworkType(NetworkType.UNMETERED);
        Constraints constraints = builder.build();

        // create work request
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(WorkServiceWifi.class, 15L, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();

        // enqueue work
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("welveren-wifi-job", ExistingPeriodicWorkPolicy.REPLACE, workRequest);
    }

    @Override
    public void stopWork(Context context){
        // The name must match the one used in startWork, or nothing is cancelled.
        WorkManager.getInstance(context).cancelUniqueWork("welveren-wifi-job");
    }

    public WifiStateChangedMonitor getBroadcastReceiver(){
        if (networkChangeReceiver == null) {
            networkChangeReceiver = new WifiStateChangedMonitor();
        }

        return networkChangeReceiver;
    }

    /**
     * Called by WifiStateChangedMonitor with the broadcast extras. A disconnected state still
     * posts connected 0 with an empty SSID, while a missing NetworkInfo posts nothing; other
     * exceptions are printed and swallowed.
     */
    public static void postReceiverState(Context context, Bundle bundle) {
        try {
            NetworkInfo info = bundle.getParcelable(WifiManager.EXTRA_NETWORK_INFO);

            if (info == null) {
                logger.log(Log.DEBUG, "No network info, NetworkInfo is null.");
                return;
            }

            boolean isConnected = false;
            String ssidName = "";

            if (info.isConnected()) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                isConnected = true;
                ssidName = getSSID(connectionInfo);
            }

            String data = createJsonAsString(isConnected, ssidName);
            sendWifiPostCall(context, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void sendWifiPostCall(Context context, String data){
        LocalStorage lStorage = new LocalStorage(context);
        // This is the same relative path WorkServiceWifi builds, so both the broadcast route and
        // the work route update the same resource.
        String url = "/channel/" + "wifi-monitoring"
                + "/stateUpdate/phone/"
                + lStorage.getItem("phoneId");
        sendPostCall(context, url, data, 60);
    }

    /**
     * For example, connected to "Home" gives {"connected":1,"SSID":"Home"} and disconnected gives
     * {"connected":0,"SSID":""}; a JSONException is only printed and the object is returned as
     * filled so far.
     */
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

    private static String getSSID(WifiInfo connectionInfo){
        String id = connectionInfo.getSSID();
        if(id.isEmpty()){
            id = connectionInfo.getBSSID();
        }
        // The BSSID fallback can be null, hence the null check here.
        if(id == null || id.isEmpty()){
            return "";
        }

        // Strips the surrounding quotes of an SSID, e.g. "\"Home\"" becomes Home; a BSSID has none.
        return id.startsWith("\"") ? id.substring(1, id.length() - 1) : id;
    }

    /**********************************************************************************************
     * Parcelable Stuff
     **********************************************************************************************/

    protected ChannelWifi(Parcel in) {
        // Channel(Parcel) restores name and enabled; ChannelWifi adds no parceled fields of its
        // own.
        super(in);
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * 0 because no file descriptors are written to the parcel.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Used to rebuild a ChannelWifi from the "channel" intent extra; each unparcel yields a new
     * object, distinct from the getInstance instance.
     */
    public static final Parcelable.Creator<ChannelWifi> CREATOR = new Parcelable.Creator<ChannelWifi>() {
        public ChannelWifi createFromParcel(Parcel in) {
            return new ChannelWifi(in);
        }

        public ChannelWifi[] newArray(int size) {
            return new ChannelWifi[size];
        }
    };

}
