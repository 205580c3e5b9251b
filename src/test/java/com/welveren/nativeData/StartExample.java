/*
 * Runs the plugin start to finish inside a Cordova host, against a local MockWebServer backend,
 * and prints each reply and the request the backend gets. Nothing is asserted. init is given the
 * backend URL, a token, a phone id and true. The service start it asks for is then driven by hand.
 * The wifi-monitoring channel is enabled next, and a Wi-Fi join is faked through Robolectric
 * shadows and a network-state broadcast.
 */
package com.welveren.nativeData;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the plugin in its Cordova host, its services run as Android runs them, posting to a
 * local HTTPS backend. Run with: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        MockWebServer backend = CordovaHost.backend();
        CordovaHost host = new CordovaHost();
        Application app = host.app;

        print("init", host.exec("init", "[\"" + CordovaHost.baseUrl(backend) + "\",\"example-token\",\"phone-42\",true]"));
        // Robolectric only records the intent that init asked Android to start, so it is taken
        // here and passed to a service controller, which creates the service and delivers the
        // intent with start id 1.
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<WelverenNativeForegroundService> service =
                Robolectric.buildService(WelverenNativeForegroundService.class, start).create().startCommand(0, 1);
        CordovaHost.drainAsyncTasks();

        print("enableChannel", host.exec("enableChannel", "[\"wifi-monitoring\"]"));
        // The second start intent goes to the same controller with start id 2, the way Android
        // hands a repeat start to a service that is already running.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        // The phone joins the Wi-Fi network "Home"
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Home");
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.0.2.10"));
        // The connection info is set before the broadcast is sent, so anything that reads
        // WifiManager while handling it sees SSID Home.
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        // Runs everything queued on the main looper, including the receivers of the broadcast just
        // sent.
        shadowOf(Looper.getMainLooper()).idle();

        // takeRequest gives null if nothing arrives within ten seconds.
        RecordedRequest request = backend.takeRequest(10, TimeUnit.SECONDS);
        System.out.println("backend received: POST " + request.getPath());
        System.out.println("  Authorization: " + request.getHeader("Authorization"));
        System.out.println("  body: " + request.getBody().readUtf8());

        print("getActiveNetwork", host.exec("getActiveNetwork", "[]"));
        backend.shutdown();
    }

    /**
     * The status is printed as Cordova's int ordinal, followed by the message; a null reply prints
     * as "no reply".
     */
    private static void print(String action, PluginResult reply) {
        System.out.println(action + " -> " + (reply == null ? "no reply" : reply.getStatus() + " " + reply.getMessage()));
    }
}
