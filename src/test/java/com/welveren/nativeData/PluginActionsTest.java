/*
 * Runs each plugin action through CordovaHost.exec, the same PluginManager path the JS bridge
 * uses. Each test then checks the effects: what landed in LocalStorage and PostCallDB, which
 * service intents were started, which WorkManager work exists, and what reply was sent. A null
 * from exec means the action sent no reply, while errors arrive as a PluginResult whose status
 * ordinal is compared. Started service intents wait in Robolectric's queue, so each
 * nextStartedService call removes one. The tests assume the order in which an action starts them.
 */
package com.welveren.nativeData;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.work.WorkInfo;

import com.welveren.nativeData.channels.Channel;
import com.welveren.nativeData.notifications.NowButtonDB;

import java.net.InetAddress;
import java.util.Collections;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import static com.welveren.nativeData.CordovaHost.await;
import static com.welveren.nativeData.CordovaHost.workState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Cordova actions, reached through the host's PluginManager as the JS bridge reaches them. */
@RunWith(RobolectricTestRunner.class)
public class PluginActionsTest {
    private CordovaHost host;
    private LocalStorage ls;

    @Before
    public void setUp() throws Exception {
        // The CordovaHost constructor runs startApp, so each test sees fresh database helpers, a
        // fresh connectivity receiver field and its own WorkManager.
        host = new CordovaHost();
        ls = new LocalStorage(host.app);
    }

    /**
     * Returns and removes the oldest intent passed to startService, or null when none is left.
     */
    private Intent nextStartedService() {
        return shadowOf(host.app).getNextStartedService();
    }

    private WifiManager wifi() {
        return host.app.getSystemService(WifiManager.class);
    }

    /**
     * Makes the ActivityManager list the foreground service as running; the tests that expect
     * ACTION_STOP_FOREGROUND_SERVICE call this first.
     */
    private void serviceIsRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(host.app, WelverenNativeForegroundService.class);
        shadowOf(host.app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
    }

    @Test
    public void initStoresSettingsAndStartsTheForegroundService() throws Exception {
        // Arguments in order are base URL, token, phone id and the foreground flag; init sends no
        // reply, so exec returns null.
        assertNull(host.exec("init", "[\"https://backend\",\"tok\",\"phone-1\",true]"));

        PostCallDB db = new PostCallDB(host.app);
        assertEquals("https://backend", db.getBaseURL());
        assertEquals("tok", db.getToken());
        assertEquals("phone-1", ls.getItem("phoneId"));
        assertTrue(ls.getItemBoolean("setForegroundService"));
        Intent started = nextStartedService();
        assertEquals(WelverenNativeForegroundService.class.getName(), started.getComponent().getClassName());
        assertEquals("ACTION_START_FOREGROUND_SERVICE", started.getAction());
    }

    @Test
    public void initWithoutForegroundEnqueuesTheChannelWorker() throws Exception {
        // With the flag false, the flag is stored as false, no service intent is queued, and work
        // exists under the unique name init-channels-worker.
        host.exec("init", "[\"https://backend\",\"tok\",\"phone-1\",false]");

        assertFalse(ls.getItemBoolean("setForegroundService"));
        assertNull(nextStartedService());
        assertTrue(workState(host.app, "init-channels-worker") != null);
    }

    @Test
    public void initWithAMissingOrWronglyTypedArgumentThrowsBackToCordova() throws Exception {
        // The first call has only three arguments and the second has a string where the boolean
        // goes. Cordova's PluginManager turns the JSONException from either one into a
        // JSON_EXCEPTION reply.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(),
                host.exec("init", "[\"https://backend\",\"tok\",\"phone-1\"]").getStatus());
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(),
                host.exec("init", "[\"https://backend\",\"tok\",\"phone-1\",\"yes\"]").getStatus());
        // The second call had a valid base URL, yet none is stored, so the failing read comes
        // before anything is written.
        assertNull(new PostCallDB(host.app).getBaseURL());
    }

    @Test
    public void enableAndDisableChannelSendTheForegroundServiceItsActions() throws Exception {
        // The channel travels as a Parcelable extra named channel, and enabledChannels keeps the
        // channel names, here the single one.
        assertNull(host.exec("enableChannel", "[\"wifi-monitoring\"]"));
        Intent enable = nextStartedService();
        assertEquals("ACTION_ENABLE_CHANNEL", enable.getAction());
        assertEquals("wifi-monitoring", enable.<Channel>getParcelableExtra("channel").name);
        assertEquals("wifi-monitoring", ls.getItem("enabledChannels"));

        assertNull(host.exec("disableChannel", "[\"wifi-monitoring\"]"));
        assertEquals("ACTION_DISABLE_CHANNEL", nextStartedService().getAction());
        // Disabling the only enabled channel leaves an empty string, not a missing item.
        assertEquals("", ls.getItem("enabledChannels"));
    }

    @Test
    public void enableAndDisableChannelWithoutTheServiceEnqueueAndCancelTheWifiJob() throws Exception {
        // Turning the foreground mode off enqueues init-channels-worker. Waiting until it has
        // SUCCEEDED means the enable and disable calls below take the WorkManager path, not a
        // service intent.
        host.exec("setForegroundService", "[false]");
        await(() -> workState(host.app, "init-channels-worker") == WorkInfo.State.SUCCEEDED);

        host.exec("enableChannel", "[\"wifi-monitoring\"]");
        // Enabling creates the unique work welveren-wifi-job, and disabling cancels that same
        // work.
        assertEquals(WorkInfo.State.ENQUEUED, workState(host.app, "welveren-wifi-job"));
        host.exec("disableChannel", "[\"wifi-monitoring\"]");
        assertEquals(WorkInfo.State.CANCELLED, workState(host.app, "welveren-wifi-job"));
        assertNull(nextStartedService());
    }

    @Test
    public void anUnknownChannelNameReturnsFalse() throws Exception {
        // An unknown channel name makes the action return false, which Cordova's PluginManager
        // reports as INVALID_ACTION. No service intent is sent in either case.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(),
                host.exec("enableChannel", "[\"bluetooth\"]").getStatus());
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(),
                host.exec("disableChannel", "[\"bluetooth\"]").getStatus());
        assertNull(nextStartedService());
    }

    @Test
    public void setEnabledChannelsLeavesExactlyTheNamedChannelsEnabled() throws Exception {
        // The unknown name bluetooth is skipped: only wifi-monitoring is stored, and a single
        // enable intent is queued.
        host.exec("setEnabledChannels", "[\"bluetooth\",\"wifi-monitoring\"]");
        assertEquals("wifi-monitoring", ls.getItem("enabledChannels"));
        assertEquals("ACTION_ENABLE_CHANNEL", nextStartedService().getAction());

        // An empty list disables what was enabled before, giving one disable intent and an empty
        // string.
        host.exec("setEnabledChannels", "[]");
        assertEquals("", ls.getItem("enabledChannels"));
        assertEquals("ACTION_DISABLE_CHANNEL", nextStartedService().getAction());
    }

    @Test
    public void setForegroundServiceStartsOrStopsTheServiceAndHandsWorkToTheWorker() throws Exception {
        // With the flag true, no init-channels-worker work exists, so workState returns null.
        host.exec("setForegroundService", "[true]");
        assertEquals("ACTION_START_FOREGROUND_SERVICE", nextStartedService().getAction());
        assertNull(workState(host.app, "init-channels-worker"));

        serviceIsRunning();
        // Stopping sends ACTION_STOP_FOREGROUND_SERVICE, stores false and hands the channels to
        // the worker.
        host.exec("setForegroundService", "[false]");
        assertEquals("ACTION_STOP_FOREGROUND_SERVICE", nextStartedService().getAction());
        assertFalse(ls.getItemBoolean("setForegroundService"));
        assertTrue(workState(host.app, "init-channels-worker") != null);
    }

    @Test
    public void clearDataRemovesButtonsDisablesChannelsAndStopsTheService() throws Exception {
        // Buttons arrive as a JSON array of objects with id, name, color and icon, the fields
        // NowButton holds.
        host.exec("setEnabledButtonsCall", "[{\"id\":\"b1\",\"name\":\"Home\",\"color\":\"#ffe000\",\"icon\":\"i\"}]");
        host.exec("enableChannel", "[\"wifi-monitoring\"]");
        // Removes the enable intent from the queue so that the assertions after clearData see only
        // what clearData started.
        nextStartedService();
        serviceIsRunning();

        assertNull(host.exec("clearData", "[]"));

        assertTrue(new NowButtonDB(host.app).getButtons().isEmpty());
        // The notification with id 1 is gone from the NotificationManager.
        assertNull(shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(1));
        assertEquals("", ls.getItem("enabledChannels"));
        // The order of intents is disable first, then stop.
        assertEquals("ACTION_DISABLE_CHANNEL", nextStartedService().getAction());
        assertEquals("ACTION_STOP_FOREGROUND_SERVICE", nextStartedService().getAction());
    }

    @Test
    public void getActiveNetworkRepliesWithTheConnectedWifi() throws Exception {
        // ShadowWifiInfo builds a WifiInfo that the shadow WifiManager then reports as the current
        // connection.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.0.2.10"));
        shadowOf(wifi()).setConnectionInfo(info);

        PluginResult reply = host.exec("getActiveNetwork", "[]");

        assertEquals(PluginResult.Status.OK.ordinal(), reply.getStatus());
        // The reply message is the network object as JSON text, so it is parsed before its fields
        // are read.
        JSONObject network = new JSONObject(reply.getMessage());
        assertEquals("Home", network.getString("SSID"));
        assertEquals("02:00:00:00:00:01", network.getString("BSSID"));
    }

    @Test
    public void getActiveNetworkErrorsWithWifiOffOrNoNetwork() throws Exception {
        // PluginResult encodes a string message as a JSON string, hence the quotes. Robolectric's
        // default wifi is enabled with no connection set.
        assertEquals("\"No network connected\"", host.exec("getActiveNetwork", "[]").getMessage());
        wifi().setWifiEnabled(false);
        assertEquals("\"WiFi disabled\"", host.exec("getActiveNetwork", "[]").getMessage());
    }

    @Test
    public void getAvailableNetworksRepliesWithTheScanResults() throws Exception {
        ScanResult result = new ScanResult();
        result.SSID = "Home";
        result.BSSID = "02:00:00:00:00:01";
        result.level = -40;
        shadowOf(wifi()).setScanResults(Collections.singletonList(result));

        PluginResult reply = host.exec("getAvailableNetworks", "[]");

        assertEquals(PluginResult.Status.OK.ordinal(), reply.getStatus());
        JSONArray networks = new JSONArray(reply.getMessage());
        assertEquals(1, networks.length());
        assertEquals("Home", networks.getJSONObject(0).getString("SSID"));
        assertEquals(-40, networks.getJSONObject(0).getInt("level"));
    }

    @Test
    public void getAvailableNetworksErrorsWithLocationOffOrWifiOff() throws Exception {
        // With the network location provider off, the reply is Location disabled. With wifi off as
        // well it becomes WiFi disabled, so the wifi check wins over the location check.
        shadowOf(wifi()).setScanResults(Collections.emptyList());
        shadowOf(host.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("\"Location disabled\"", host.exec("getAvailableNetworks", "[]").getMessage());
        wifi().setWifiEnabled(false);
        assertEquals("\"WiFi disabled\"", host.exec("getAvailableNetworks", "[]").getMessage());
    }

    @Test
    public void anyOtherActionIsAnError() throws Exception {
        // An unknown action is answered with ERROR, and the action name is part of the message.
        PluginResult reply = host.exec("reboot", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), reply.getStatus());
        assertEquals("\"Incorrect action parameter: reboot\"", reply.getMessage());
    }

    @Test
    public void aPermissionResultRepliesOkOrIllegalAccessToTheLatestCall() throws Exception {
        // clearData sends no reply of its own, so the reply that last() reads afterwards comes
        // from the permission result.
        host.exec("clearData", "[]");
        String[] permissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_WIFI_STATE"};
        // Cordova gives each permission request its own code, counting from 0, and the results are
        // matched by that code. So the first result passes 0 and the second passes 1, whatever
        // code the plugin asked with.
        host.cordova.requestPermissions(plugin(), 7, permissions);
        // One denied permission out of two gives ILLEGAL_ACCESS_EXCEPTION; in the second round
        // both are granted and the reply is OK.
        host.cordova.onRequestPermissionResult(0, permissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION.ordinal(), last().getStatus());

        host.exec("clearData", "[]");
        host.cordova.requestPermissions(plugin(), 7, permissions);
        host.cordova.onRequestPermissionResult(1, permissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(PluginResult.Status.OK.ordinal(), last().getStatus());
    }

    private org.apache.cordova.CordovaPlugin plugin() {
        return host.plugin();
    }

    /**
     * The newest reply the host recorded, whichever call produced it.
     */
    private PluginResult last() {
        return host.replies.get(host.replies.size() - 1);
    }
}
