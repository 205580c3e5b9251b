/*
 * Exercises the queue of POST calls kept in PostCallDB against the local HTTPS backend. It covers
 * sending at once, storing while offline or after a non-2xx answer, and draining the queue from
 * CheckQueueAsyncTask, PostCallJobService and PostCallIntentService. Each test starts a fresh app
 * and backend, and init() writes the base URL and token that the senders read back from the
 * database. Requests leaving are observed with takeRequest, and drainAsyncTasks runs before the
 * database is read back.
 */
package com.welveren.nativeData;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welveren.nativeData.notifications.WelverenNowButtonListener;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import static com.welveren.nativeData.CordovaHost.drainAsyncTasks;
import static com.welveren.nativeData.CordovaHost.takeRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The POST queue: sending, storing while offline or on a failure, retrying and dropping. */
@RunWith(RobolectricTestRunner.class)
public class PostQueueTest {
    private Application app;
    private MockWebServer backend;
    private PostCallDB db;

    @Before
    public void setUp() throws Exception {
        app = CordovaHost.startApp();
        backend = CordovaHost.backend();
        db = new PostCallDB(app);
    }

    @After
    public void tearDown() throws Exception {
        backend.shutdown();
    }

    /**
     * Only stores the base URL and token. The offline test goes through the plugin's init action
     * instead, because it also needs the plugin set up.
     */
    private void init() {
        db.setBaseURL(CordovaHost.baseUrl(backend));
        db.setToken("tok");
    }

    /**
     * Offline is modelled as no active network at all; online is a connected wifi network.
     */
    private void online(boolean online) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /**
     * The PostCall timestamps in these tests are in seconds, not milliseconds.
     */
    private static long secondsAgo(int seconds) {
        return System.currentTimeMillis() / 1000 - seconds;
    }

    /**
     * An explicit broadcast to the button listener, carrying the pressed id as the extra
     * pressedId.
     */
    private void press(String id) {
        app.sendBroadcast(new Intent(app, WelverenNowButtonListener.class).putExtra("pressedId", id));
    }

    @Test
    public void aButtonPressIsPostedToTheBackend() throws Exception {
        init();
        press("b1");

        // The path joins the channel welveren-buttons with the pressed id.
        assertEquals("/channel/welveren-buttons/push/b1", takeRequest(backend).getPath());
    }

    @Test
    public void aPressWhileOfflineIsQueuedAndSentWhenTheConnectionIsBack() throws Exception {
        CordovaHost host = new CordovaHost();
        host.exec("init", "[\"" + CordovaHost.baseUrl(backend) + "\",\"tok\",\"phone-1\",true]");
        online(false);

        press("b1");
        drainAsyncTasks();
        // The press is stored rather than sent, and the connectivity receiver component is enabled
        // while a call waits.
        assertEquals(1, db.getAllItems().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(app, PostCallNetworkConnectivityChangedReceiver.class)));

        online(true);
        // Once the network is back, the connectivity broadcast sends the stored call, and the
        // queue is empty after it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("/channel/welveren-buttons/push/b1", takeRequest(backend).getPath());
        drainAsyncTasks();
        assertEquals(0, db.getAllItems().size());
    }

    @Test
    public void aNon2xxAnswerStoresTheCallWithItsRetryCountAndSchedulesTheJob() throws Exception {
        init();
        // The 503 answer makes the call stay stored with a retry count of 1, and a JobScheduler
        // job for PostCallJobService is pending.
        backend.enqueue(new MockResponse().setResponseCode(503));

        new PostCall("/state", "{\"a\":1}", "").send(app);

        drainAsyncTasks();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        assertEquals(PostCallJobService.class.getName(), scheduler.getAllPendingJobs().get(0).getService().getClassName());
        assertEquals(1, db.getAllItems().size());
        assertEquals(1, db.getAllItems().get(0).retry);
    }

    @Test
    public void anExpiredCallAFifthAttemptAndACallWithoutBaseUrlAreDropped() throws Exception {
        // With no base URL stored, the call is dropped rather than kept.
        db.addPostCall(new PostCall("/no-base-url", "", "", secondsAgo(1), 0, 0));
        new CheckQueueAsyncTask(app).execute();
        drainAsyncTasks();
        assertEquals(0, db.getAllItems().size());

        init();
        // Trace of the three calls: /expired is 120 s old with 60 in the fifth argument and is
        // dropped. /fifth-attempt already has 4 retries and is dropped. /fourth-attempt is 80 s
        // old with 600 and 3 retries, so it is sent.
        db.addPostCall(new PostCall("/expired", "", "", secondsAgo(120), 60, 0));
        db.addPostCall(new PostCall("/fifth-attempt", "", "", secondsAgo(100), 0, 4));
        db.addPostCall(new PostCall("/fourth-attempt", "", "", secondsAgo(80), 600, 3));
        new CheckQueueAsyncTask(app).execute();

        assertEquals("/fourth-attempt", takeRequest(backend).getPath());
        drainAsyncTasks();
        assertEquals(0, db.getAllItems().size());
        // One request in total, so neither dropped call reached the backend.
        assertEquals(1, backend.getRequestCount());
    }

    @Test
    public void queuedCallsGoOutOldestFirstBeforeANewOne() throws Exception {
        init();
        // Inserted newest first, so the sending order comes from the timestamps, not from the
        // insertion order.
        db.addPostCall(new PostCall("/second", "", "", secondsAgo(10), 0, 0));
        db.addPostCall(new PostCall("/first", "", "", secondsAgo(20), 0, 0));

        // Sending a new call first sends the queued ones, oldest first, and then the new one.
        new PostCall("/new", "", "").send(app);

        assertEquals("/first", takeRequest(backend).getPath());
        assertEquals("/second", takeRequest(backend).getPath());
        assertEquals("/new", takeRequest(backend).getPath());
    }

    @Test
    public void thePostCallJobServiceDrainsTheQueue() throws Exception {
        init();
        db.addPostCall(new PostCall("/queued", "{\"a\":1}", ""));

        PostCallJobService job = Robolectric.buildService(PostCallJobService.class).create().get();
        // Null job parameters are enough here; after the drain the shadow reports that the job was
        // finished.
        job.onStartJob(null);

        assertEquals("{\"a\":1}", takeRequest(backend).getBody().readUtf8());
        drainAsyncTasks();
        assertEquals(0, db.getAllItems().size());
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test
    public void thePostCallIntentServiceSendsACallOrChecksTheQueue() throws Exception {
        init();
        Intent send = new Intent(app, PostCallIntentService.class).setAction("com.welveren.nativeData.intent.action.SEND_POST")
                .putExtra("postCall", new PostCall("/sent", "", ""));
        // One service instance per intent, each with start id 1; the two actions differ only in
        // the action string.
        Robolectric.buildService(PostCallIntentService.class, send).create().startCommand(0, 1);
        assertEquals("/sent", takeRequest(backend).getPath());

        db.addPostCall(new PostCall("/queued", "", ""));
        Intent check = new Intent(app, PostCallIntentService.class).setAction("com.welveren.nativeData.intent.action.CHECK_QUEUE");
        Robolectric.buildService(PostCallIntentService.class, check).create().startCommand(0, 1);
        assertEquals("/queued", takeRequest(backend).getPath());
    }
}
