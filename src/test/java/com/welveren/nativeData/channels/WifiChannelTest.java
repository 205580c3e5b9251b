/*
 * Tests the wifi-monitoring channel against a MockWebServer backend. A network-state broadcast and
 * the WorkServiceWifi worker each post the connection flag and SSID. InitChannelWorkerService
 * enqueues or cancels the unique work welveren-wifi-job, following the enabledChannels storage
 * item. Before each test, setUp stores the backend URL, a token, a phone id and a Wi-Fi connection
 * named Home. received takes each request and checks its path and header.
 */
package com.welveren.nativeData.channels;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.welveren.nativeData.CordovaHost;
import com.welveren.nativeData.InitChannelWorkerService;
import com.welveren.nativeData.LocalStorage;
import com.welveren.nativeData.PostCallDB;
import com.welveren.nativeData.PostCallDBHelper;
import com.welveren.nativeData.WelverenNativeForegroundService;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import static com.welveren.nativeData.CordovaHost.await;
import static com.welveren.nativeData.CordovaHost.workState;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Wi-Fi channel's report, by broadcast and by its periodic worker, and the channel worker. */
@RunWith(RobolectricTestRunner.class)
public class WifiChannelTest {
    private Application app;
    private MockWebServer backend;

    @Before
    public void setUp() throws Exception {
        app = CordovaHost.startApp();
        backend = CordovaHost.backend();
        PostCallDB db = new PostCallDB(app);
        // The stored values show up in every request: token tok becomes the header "Bearer tok",
        // and phone-1 ends the path that received checks.
        db.setBaseURL(CordovaHost.baseUrl(backend));
        db.setToken("tok");
        new LocalStorage(app).setItem("phoneId", "phone-1");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        // While connected, this SSID is the one each body reports, as "SSID":"Home".
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    @After
    public void tearDown() throws Exception {
        backend.shutdown();
    }

    /**
     * DetailedState follows the given state: CONNECTED maps to DetailedState.CONNECTED, and any
     * other state, such as DISCONNECTED, maps to DetailedState.DISCONNECTED.
     */
    private static NetworkInfo wifi(NetworkInfo.State state) {
        return ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
    }

    /**
     * Fails the test unless the next request went to phone-1's wifi-monitoring stateUpdate path
     * with the stored bearer token; the request is returned so its body can be checked.
     */
    private RecordedRequest received() throws Exception {
        RecordedRequest request = CordovaHost.takeRequest(backend);
        assertEquals("/channel/wifi-monitoring/stateUpdate/phone/phone-1", request.getPath());
        assertEquals("Bearer tok", request.getHeader("Authorization"));
        return request;
    }

    @Test
    public void aNetworkStateBroadcastPostsTheWifiState() throws Exception {
        // The service is only built, not created, so the channel is started without running the
        // service's lifecycle.
        ChannelWifi.getInstance().startStandard(Robolectric.buildService(WelverenNativeForegroundService.class).get());

        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi(NetworkInfo.State.CONNECTED)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"connected\":1,\"SSID\":\"Home\"}", received().getBody().readUtf8());

        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi(NetworkInfo.State.DISCONNECTED)));
        shadowOf(Looper.getMainLooper()).idle();
        // Once disconnected, the body reports connected 0 and an empty SSID, even though the
        // WifiManager connection info set in setUp still names Home.
        assertEquals("{\"connected\":0,\"SSID\":\"\"}", received().getBody().readUtf8());
    }

    @Test
    public void theWifiWorkerReportsAndEndsOnSuccessOrFailure() throws Exception {
        // No broadcast reaches the worker, so ConnectivityManager is given a connected Wi-Fi
        // NetworkInfo for it to find.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, wifi(NetworkInfo.State.CONNECTED));
        OneTimeWorkRequest ok = OneTimeWorkRequest.from(WorkServiceWifi.class);
        WorkManager.getInstance(app).enqueue(ok);
        assertEquals("{\"connected\":1,\"SSID\":\"Home\"}", received().getBody().readUtf8());
        await(() -> WorkManager.getInstance(app).getWorkInfoById(ok.getId()).get().getState() == WorkInfo.State.SUCCEEDED);

        // One queued 500 reply makes the second post fail, and the work must end FAILED, not be
        // retried.
        backend.enqueue(new MockResponse().setResponseCode(500));
        OneTimeWorkRequest failing = OneTimeWorkRequest.from(WorkServiceWifi.class);
        WorkManager.getInstance(app).enqueue(failing);
        // The failing post still goes to the same path with the same header.
        received();
        await(() -> WorkManager.getInstance(app).getWorkInfoById(failing.getId()).get().getState() == WorkInfo.State.FAILED);

        // Deleting every row of the config table removes the stored base URL, and with none to
        // post to the third run must end FAILED; no request is taken for it.
        PostCallDBHelper.getInstance(app).getWritableDatabase().delete(PostCallDBHelper.CONFIG_TABLE, null, null);
        OneTimeWorkRequest noBaseUrl = OneTimeWorkRequest.from(WorkServiceWifi.class);
        WorkManager.getInstance(app).enqueue(noBaseUrl);
        await(() -> WorkManager.getInstance(app).getWorkInfoById(noBaseUrl.getId()).get().getState() == WorkInfo.State.FAILED);
    }

    @Test
    public void theChannelWorkerStartsOrStopsEachChannelsWorkFromStorage() throws Exception {
        LocalStorage ls = new LocalStorage(app);
        // With wifi-monitoring listed, startWork must leave welveren-wifi-job ENQUEUED, the state
        // periodic work keeps between runs.
        ls.setItem("enabledChannels", "wifi-monitoring");
        InitChannelWorkerService.startWork(app);
        await(() -> workState(app, "welveren-wifi-job") == WorkInfo.State.ENQUEUED);

        // An empty list means no channel is enabled, so the same call must cancel that job.
        ls.setItem("enabledChannels", "");
        InitChannelWorkerService.startWork(app);
        await(() -> workState(app, "welveren-wifi-job") == WorkInfo.State.CANCELLED);
    }
}
