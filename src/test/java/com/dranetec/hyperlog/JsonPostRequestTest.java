/*
 * Sends one JsonPostRequest through a real Volley RequestQueue to the local HTTPS backend from
 * CordovaHost. It then checks two things: the request the backend recorded (method, body and
 * headers) and the JSON object handed to the success listener. The Android id is set in
 * Robolectric's secure settings first, so the Device-ID header can be compared with a fixed value.
 */
package com.dranetec.hyperlog;

import android.app.Application;
import android.provider.Settings;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.welveren.nativeData.CordovaHost;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class JsonPostRequestTest {

    @Test
    public void postsJsonWithDeviceHeadersThatCallerHeadersOverrideAndDeliversTheResponse() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        MockWebServer backend = CordovaHost.backend();
        // This body answers the first request only; once the queue is empty, the backend's
        // dispatcher falls back to an empty 200 answer.
        backend.enqueue(new MockResponse().setBody("{\"stored\":true}"));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "custom-agent");
        headers.put("X-Trace", "t1");
        AtomicReference<JSONObject> delivered = new AtomicReference<>();
        // HurlStack goes through HttpsURLConnection, whose default socket factory backend()
        // replaced with one that trusts the test certificate, so the HTTPS call to localhost
        // succeeds.
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        queue.start();

        // The error listener does nothing, so a failed request shows up only as the await below
        // timing out.
        queue.add(new JsonPostRequest(app, headers, CordovaHost.baseUrl(backend) + "/logs",
                new JSONObject().put("line", "hello"), delivered::set, error -> { }));

        // takeRequest idles the main looper while polling 200 times for 50 ms each, so a request
        // that never comes fails after about ten seconds.
        RecordedRequest request = CordovaHost.takeRequest(backend);
        assertEquals("POST", request.getMethod());
        assertEquals("{\"line\":\"hello\"}", request.getBody().readUtf8());
        assertEquals("custom-agent", request.getHeader("User-Agent"));
        assertEquals("t1", request.getHeader("X-Trace"));
        assertEquals("device-7", request.getHeader("Device-ID"));
        assertEquals(app.getPackageName(), request.getHeader("App-ID"));
        // Only checked for presence, as the value follows the clock.
        assertNotNull(request.getHeader("Device-Time"));
        // Volley delivers responses on the main looper, which await idles between its checks, so
        // the listener runs while this loop waits.
        CordovaHost.await(() -> delivered.get() != null);
        assertEquals(true, delivered.get().getBoolean("stored"));
        queue.stop();
        backend.shutdown();
    }
}
