/*
 * Bridges Cordova JS calls to the native side: execute routes each action name to a handler that
 * enables or disables channels, sets notification buttons, switches the foreground service, stores
 * login data or reports networks. initialize must run first; it registers the connectivity
 * receiver once per process and creates the LocalStorage, the notification manager and the channel
 * list the handlers work on. The foreground flag decides how channels run: on Android O and later
 * through WelverenNativeForegroundService, otherwise through ChannelManagementIntentService or
 * InitChannelWorkerService. Each execute replaces the stored callback, so errors and permission
 * results go to the most recent JS call.
 */
package com.welveren.nativeData;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.welveren.nativeData.channels.Channel;
import com.welveren.nativeData.channels.ListOfChannels;
import com.welveren.nativeData.channels.NetworkListing;
import com.welveren.nativeData.notifications.WelverenNowManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova interface
 *
 * Implemented methods:
 * - execute                     method used to pass messages between cordova application an
 *                               native Android code.
 * - onDestroy                   called when the Activity is finished.
 * - initialize                  called when the Activity is created.
 * - onRequestPermissionResult   called with the result of a permission request
 */
public class WelverenNativeDataPlugin extends CordovaPlugin {

    private Context context;
    /**
     * Replaced on every execute; initChannels and onRequestPermissionResult report to whichever
     * call came last.
     */
    private CallbackContext callbackContext;
    private Logger logger;
    private LocalStorage ls;
    /**
     * Loaded once in initialize; every lookup, enable and disable works on these same objects, so
     * their enabled flags are the live state.
     */
    private List<Channel> channels;
    private WelverenNowManager welverenNowManager;
    /**
     * True means channels run under the foreground service; the value is passed to every
     * enableAndStart and disableAndStop.
     */
    private boolean foreground;
    /**
     * Static so it outlives a plugin instance, keeping a single registration for the whole
     * process.
     */
    private static PostCallNetworkConnectivityChangedReceiver connectivityReceiver;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Logger.setLogger(new Logger("WelverenNativeData"));
        this.logger = Logger.getLogger();
        // The application context outlives the activity, so the receiver registered with it stays
        // valid.
        this.context = this.cordova.getActivity().getApplicationContext();
        // This registration lives as long as the app process, so it is made once per process.
        if (connectivityReceiver == null) {
            connectivityReceiver = new PostCallNetworkConnectivityChangedReceiver();
            this.context.registerReceiver(
                connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        ls = new LocalStorage(context);
        // Each initialize resets the stored foreground setting to true; init and
        // setForegroundService may change it later.
        ls.setItemBoolean("setForegroundService", true);
        this.foreground = true;

        welverenNowManager = new WelverenNowManager(context);
        welverenNowManager.updateNotification();

        logger.log(Log.DEBUG, "Welveren Android Native Plugin initialized!");

        // Fetch list of available channels
        this.channels = ListOfChannels.getList(this.context);
    }

    /**
     * Start the channels: through the foreground service on Android O and later,
     * otherwise through the channel management service
     */
    private void initChannels() {
        // A failed start is reported to JS as an error.
        try {
            this.logger.log(Log.DEBUG, "[WelverenNativeDataPlugin] init channels.");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Passes the current flag, so with foreground false this stops the service and
                // schedules InitChannelWorkerService instead.
                startForegroundService(this.foreground);
            } else {
                // Before O the channel setup is handed to ChannelManagementIntentService with the
                // INITIAL_SETUP action.
                Intent intent = new Intent(context, ChannelManagementIntentService.class);
                intent.setAction("com.welveren.nativeData.intent.action.INITIAL_SETUP");
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // initChannels is only reached from init, so it is the init call that receives this
            // error.
            this.callbackContext.error(e.getMessage());
        }
    }

    /**
     * Store the names of the enabled channels
     */
    private void saveActiveChannels() {
        // first keeps a comma off the front: A enabled, B disabled, C enabled gives A,C; with no
        // enabled channel an empty string is stored.
        boolean first = true;
        String enabledChannels = "";
        for (Channel channel : this.channels) {
            if (channel.enabled && !first) {
                enabledChannels += ("," + channel.name);
            } else if (channel.enabled) {
                enabledChannels += channel.name;
                first = false;
            }
        }
        this.logger.log(Log.DEBUG, "[WelverenNativeDataPlugin] setting enabled channels to: " + enabledChannels);
        this.ls.setItem("enabledChannels", enabledChannels);
    }

    /**
     * Stop all channels
     */
    private void stopJobService() {
        if (this.channels != null) {
            for (Channel channel : this.channels) {
                // Stops each channel in non-foreground mode; used right before the foreground
                // service takes over the channels.
                channel.disableAndStop(this.context, false);
            }
        }
    }


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
        throws JSONException {
        this.callbackContext = callbackContext;

        this.logger = Logger.getLogger();
        this.logger.log(Log.DEBUG, "Executing action: " + action);

        // Action names are matched exactly; the buttons action is the string
        // setEnabledButtonsCall.
        if (action.equals("enableChannel")) {
            return this.enableChannelCall(args);
        } else if (action.equals("disableChannel")) {
            return this.disableChannelCall(args);
        } else if (action.equals("setEnabledChannels")) {
            return this.setEnabledChannelsCall(args);
        } else if (action.equals("setEnabledButtonsCall")) {
            return this.setEnabledButtonsCall(args);
        } else if (action.equals("clearData")) {
            return this.clearData();
        } else if (action.equals("init")) {
            return this.init(args);
        } else if (action.equals("getActiveNetwork")) {
            return this.getActiveNetwork();
        } else if (action.equals("getAvailableNetworks")) {
            return this.getAvailableNetworks();
        } else if (action.equals("setForegroundService")) {
            return this.setForegroundService(args);
        }
        // Unknown actions report an error and return false, which Cordova also treats as an
        // invalid action.
        callbackContext.error("Incorrect action parameter: " + action);
        return false;
    }

    /**
     * Helper function to get the channel with name from list
     */
    private Channel getChannelFromList(String name) {
        // Linear search by exact name; an unknown name or a missing list gives null, which the
        // enable and disable handlers turn into a false return.
        if (this.channels != null) {
            for (Channel c : this.channels) {
                if (c.name.equals(name)) {
                    return c;
                }
            }
        }
        return null;
    }


    private boolean setForegroundService(JSONArray args) throws JSONException {
        this.logger.log(Log.DEBUG, "[WelverenNativeDataPlugin] setting the foreground service.");
        // A missing or non-boolean first argument throws JSONException out of execute before
        // anything changes.
        boolean foreground = args.getBoolean(0);
        startForegroundService(foreground);
        return true;
    }

    /**
     * Given boolean if the foreground service should be start then add the notification
     * to the apps in the background
     * @param foreground whether the foreground service should run
     */
    private boolean startForegroundService(boolean foreground) {
            // Below O only the stored flag changes below; this.foreground and the services are
            // left as they are.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.foreground = foreground;
                Intent intent = new Intent(this.context, WelverenNativeForegroundService.class);
                if (foreground) {
                    // An already running service is left alone; otherwise the channels are stopped
                    // first, and the foreground service starts every enabled channel itself when
                    // it is created.
                    if (!isMyServiceRunning(WelverenNativeForegroundService.class)) {
                        this.logger.log(Log.DEBUG, "[WelverenNativeDataPlugin] ACTION START FOREGROUND SERVICE.");
                        this.stopJobService();
                        intent.setAction("ACTION_START_FOREGROUND_SERVICE");
                        this.context.startForegroundService(intent);
                    }
                } else {
                    this.logger.log(Log.DEBUG, "[WelverenNativeDataPlugin] ACTION STOP FOREGROUND SERVICE.");
                    if ( isMyServiceRunning(WelverenNativeForegroundService.class) ){
                        intent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                        // The stop request is delivered through startForegroundService with the
                        // stop action and handled in the service's onStartCommand.
                        this.context.startForegroundService(intent);
                    }
                    // Runs whether or not the service was running, handing the channels to the
                    // worker-based setup.
                    InitChannelWorkerService.startWork(this.context);
                }
            }
            // Stored on every Android version, so the setting is kept in LocalStorage even where
            // no foreground service exists.
            this.ls.setItemBoolean("setForegroundService", foreground);
            return true;
    }

    private boolean enableChannelCall(JSONArray args) throws JSONException {
        String name = args.getString(0);
        Channel channel = this.getChannelFromList(name);
        // A null channel from an unknown name makes execute return false.
        return this.enableChannelCall(channel);
    }

    private boolean disableChannelCall(JSONArray args) throws JSONException {
        String name = args.getString(0);
        Channel channel = this.getChannelFromList(name);

        return this.disableChannelCall(channel);
    }

    private boolean enableChannelCall(Channel channel) {
        if (channel == null) {
            return false;
        }

        // Enabling an already enabled channel does nothing and still returns true; only a real
        // change rewrites the saved list.
        if (!channel.enabled) {
            channel.enableAndStart(this.context, this.foreground);
            this.saveActiveChannels();
        }
        return true;
    }

    private boolean disableChannelCall(Channel channel) {
        if (channel == null) {
            return false;
        }
        // Mirrors enableChannelCall: only a channel that is currently enabled is stopped and the
        // saved list rewritten.
        if (channel.enabled) {
            channel.disableAndStop(this.context, this.foreground);
            this.saveActiveChannels();
        }
        return true;
    }

    private boolean setEnabledChannelsCall(JSONArray args) throws JSONException {
        List<Channel> enabledChannels = new ArrayList<>();
        // Example: channels A, B, C with A and B enabled and args [B, C, X]: B stays, C is
        // started, X is ignored, A is stopped in the next loop and B,C is saved. A repeated name
        // resolves to the same object, already enabled after its first start, so it is started
        // once.
        for (int i = 0; i < args.length(); i++) {
            String name = args.getString(i);
            Channel c = this.getChannelFromList(name);
            if (c != null) {
                enabledChannels.add(c);
                if (!c.enabled) {
                    c.enableAndStart(this.context, this.foreground);
                    this.logger.log(Log.DEBUG, "[WelverenNativeDataPlugin] enabling channel " + c.name);
                }
            }
        }

        // Anything enabled but not named in args is stopped; contains compares against the objects
        // getChannelFromList returned from this same list.
        for (Channel c : this.channels) {
            if (
                    !enabledChannels.contains(c)
                    &&
                    c.enabled
            ) {
                this.logger.log(Log.DEBUG, "[WelverenNativeDataPlugin] disabling channel " + c.name);
                c.disableAndStop(this.context, this.foreground);
            }
        }

        this.saveActiveChannels();
        return true;
    }

    /**
     * Set the buttons that should be displayed in the notification
     */
    private boolean setEnabledButtonsCall(JSONArray args) throws JSONException {
        this.logger.log(Log.DEBUG, "[WelverenNativeDataPlugin] setting enabled buttons to " +
                args.toString());
        welverenNowManager.setEnabledButtonsCall(args);
        return true;
    }

    /**
     * Remove all buttons, disable all channels and stop the foreground service
     */
    private boolean clearData() throws JSONException {
        // Remove all buttons and disable all channels
        JSONArray args = new JSONArray();
        // An empty array clears every button and, through setEnabledChannelsCall, disables every
        // enabled channel before the service is stopped.
        welverenNowManager.setEnabledButtonsCall(args);
        setEnabledChannelsCall(args);

        // stop the foreground service
        this.startForegroundService(false);
        return true;
    }

    /**
     * Init the Welveren plugin: store base URL, token, phone id and
     * foreground setting, then start the channels.
     */
    private boolean init(JSONArray args) throws JSONException {
        // Expected args: base URL, token, phone id, foreground flag; all four are read before any
        // is stored, so a missing or wrongly typed one throws JSONException and nothing is saved.
        String baseURL = args.getString(0);
        String token = args.getString(1);
        String phoneId = args.getString(2);
        this.foreground = args.getBoolean(3);

        // Base URL and token go to the SQLite config table; phone id and the flag go to
        // LocalStorage.
        PostCallDB postCallDB = new PostCallDB(this.context);
        postCallDB.setBaseURL(baseURL);
        postCallDB.setToken(token);
        this.ls.setItem("phoneId", phoneId);
        this.ls.setItemBoolean("setForegroundService", this.foreground);

        this.initChannels();

        this.logger.log(Log.DEBUG, "Initted Welveren plugin with base-url: " + baseURL + ", token: "
                + "[hidden]" + "& phoneId: " + phoneId);
        return true;
    }

    /**
     * Get active network connection and return it to JS delegate method.
     */
    private boolean getActiveNetwork() {
        // NetworkListing also receives the callback; when it returns null this method sends
        // nothing itself but still returns true.
        JSONObject activeNetwork = NetworkListing.getActiveNetwork(this.context, this.callbackContext);
        if (activeNetwork != null) {
            this.callbackContext.success(activeNetwork);
        }
        return true;
    }

    /**
     * Get available networks (most preferred) and return it to JS delegate method.
     */
    private boolean getAvailableNetworks() {
        JSONArray availableNetworks = NetworkListing.getAvailableNetworks(this.context, this.callbackContext);
        if (availableNetworks != null) {
            this.callbackContext.success(availableNetworks);
        }
        return true;
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name; on Android O and later getRunningServices lists
        // only the caller's own services, which covers this app's service.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * onRequestPermissionResult is called after permission has been granted/denied.
     * @param requestCode contains the requestCode passed to requestPermissions
     * @param permissions contains the requested permissions
     * @param grantResults contains the grant result for each permission.
     */
    @Override
    public void onRequestPermissionResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults) throws JSONException {
        // Before initialize there is no context, and nothing is sent.
        if (this.context != null) {
            PluginResult result;
            for (int resultCode : grantResults) {
                // The first denied permission ends the loop with ILLEGAL_ACCESS_EXCEPTION; OK is
                // sent only when none is denied, including an empty array, and always to the
                // latest execute callback.
                if (resultCode == PackageManager.PERMISSION_DENIED) {
                    LOG.d("WelverenNativeData", "Permission Denied!");
                    result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
                    this.callbackContext.sendPluginResult(result);
                    return;
                }
            }
            result = new PluginResult(PluginResult.Status.OK);
            this.callbackContext.sendPluginResult(result);
        }
    }
}
