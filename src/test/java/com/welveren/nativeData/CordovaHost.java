package com.welveren.nativeData;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.welveren.nativeData.notifications.NowButtonDBHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * Joins the plugin as a Cordova app does under Robolectric: the app start's part for WorkManager,
 * then what CordovaActivity does (config.xml, CordovaWebViewImpl, its PluginManager). Replies are
 * kept where the host hands them to the page. Also runs the local HTTPS backend.
 */
public class CordovaHost {
    public final Application app;
    public final CordovaInterfaceImpl cordova;
    public final List<PluginResult> replies = new ArrayList<>();
    private final CordovaWebViewImpl webView;

    public CordovaHost() throws Exception {
        app = startApp();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        ConfigXmlParser parser = new ConfigXmlParser();
        // config.xml supplies the plugin entries and preferences, as CordovaActivity reads them.
        parser.parse(activity);
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences())) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                // Results that would go to the page are kept in order, and exec reads the newest
                // one.
                replies.add(result);
            }
        };
        cordova = new CordovaInterfaceImpl(activity);
        // Registers the config.xml entries; the PluginManager creates the plugin by its feature
        // name.
        webView.init(cordova, parser.getPluginEntries(), parser.getPreferences());
    }

    /** The call the JS bridge makes; returns the reply, or null when the action sent none. */
    public PluginResult exec(String action, String argsJson) {
        // The callback id carries the reply count, so each call gets a distinct id.
        int before = replies.size();
        webView.getPluginManager().exec("WelverenNativeData", action, "cb" + before, argsJson);
        // Only a reply added during this call counts; an action that replies later, or never
        // replies, gives null.
        return replies.size() > before ? replies.get(replies.size() - 1) : null;
    }

    /** The plugin that the PluginManager created for the feature. */
    public CordovaPlugin plugin() {
        return webView.getPluginManager().getPlugin("WelverenNativeData");
    }

    /**
     * A new app process for each test: the database helpers keep the first context they get, the
     * plugin registers its connectivity receiver once per process, and
     * WorkManager gets its own instance, as the app's startup provider makes one (initialize
     * refuses a second call in the same JVM).
     */
    public static Application startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric registers the manifest's receivers, disabled ones too; from Android O on the
        // implicit broadcasts that those wait for reach only receivers registered at run time.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            ComponentName name = new ComponentName(app, receiver.broadcastReceiver.getClass());
            // MATCH_DISABLED_COMPONENTS lets the lookup find receivers that the manifest disables.
            if (!app.getPackageManager().getReceiverInfo(name, PackageManager.MATCH_DISABLED_COMPONENTS).enabled) {
                app.unregisterReceiver(receiver.broadcastReceiver);
            }
        }
        // Clears the cached singletons so that the next getInstance binds to this test's context.
        for (Class<?> helper : new Class<?>[] {LocalStorageDBHelper.class, PostCallDBHelper.class, NowButtonDBHelper.class}) {
            Field instance = helper.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Cleared so that the plugin registers its receiver again in this process.
        Field connectivityReceiver = WelverenNativeDataPlugin.class.getDeclaredField("connectivityReceiver");
        connectivityReceiver.setAccessible(true);
        connectivityReceiver.set(null, null);
        Configuration configuration = new Configuration.Builder().build();
        // setDelegate installs the instance directly, so WorkManager.getInstance returns it
        // without a call to initialize.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        return app;
    }

    /** The backend: a local HTTPS server whose certificate this process trusts; it answers 200 unless told. */
    public static MockWebServer backend() throws Exception {
        // A new certificate for each server, valid for localhost, which is the host baseUrl uses.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        // Replaces the process-wide default, so from now on every HttpsURLConnection trusts only
        // the certificate of the most recent backend.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        MockWebServer server = new MockWebServer();
        QueueDispatcher answers = new QueueDispatcher();
        // When no enqueued answers are left, every request gets this default 200 response.
        answers.setFailFast(new MockResponse());
        server.setDispatcher(answers);
        // false: the server speaks HTTPS itself instead of acting as a tunnelling proxy.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.start();
        return server;
    }

    public static String baseUrl(MockWebServer server) {
        // localhost, which matches the certificate's subject alternative name.
        return "https://localhost:" + server.getPort();
    }

    /** The state of the newest work enqueued under that unique name, or null. */
    public static WorkInfo.State workState(Context context, String uniqueName) throws Exception {
        // get() blocks until WorkManager has answered the query.
        List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueName).get();
        return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState();
    }

    /** Waits for work on background threads (AsyncTask, IntentService) to show its effect. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 50 ms, about 10 s, idling the main looper between checks so that
        // posted callbacks can run.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle and check, so a result that arrives during the final sleep still counts.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.call()) {
            throw new AssertionError("timed out waiting");
        }
    }

    /** The backend's next request, idling the main looper meanwhile (WorkManager starts work there). */
    public static RecordedRequest takeRequest(MockWebServer server) throws Exception {
        // 200 polls of 50 ms, about 10 s, before giving up.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The timed poll returns null instead of blocking, so the looper keeps being idled.
            RecordedRequest request = server.takeRequest(50, TimeUnit.MILLISECONDS);
            if (request != null) {
                return request;
            }
        }
        throw new AssertionError("no request reached the backend");
    }

    /** Waits until the AsyncTasks started so far have run, as they run one after another. */
    public static void drainAsyncTasks() throws Exception {
        // Idle first, so AsyncTasks started from main-looper callbacks are queued before the
        // marker.
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks in submission order, so this marker runs only after every
        // earlier task.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Returns after 10 s even if the marker has not run; later assertions show whether it did.
        done.await(10, TimeUnit.SECONDS);
        // Idle again so that results the tasks posted to the main thread are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
