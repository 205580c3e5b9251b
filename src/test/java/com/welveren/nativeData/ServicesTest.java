/*
 * Builds the foreground service and ChannelManagementIntentService through Robolectric, and sends
 * the boot broadcast. It then checks notifications, whether the service stopped itself, and what
 * was started. A receiver registered for wifi network state changes is the sign that the wifi
 * channel is active. Each test starts from a fresh app, with channel state set through the
 * enabledChannels item of LocalStorage.
 */
package com.welveren.nativeData;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.welveren.nativeData.channels.ChannelWifi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import static com.welveren.nativeData.CordovaHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The foreground service, the channel management service and the boot receiver, as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Used only as a probe with hasReceiverForIntent, never sent.
     */
    private static final Intent WIFI_STATE = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    private Application app;
    private LocalStorage ls;

    @Before
    public void setUp() throws Exception {
        app = CordovaHost.startApp();
        ls = new LocalStorage(app);
    }

    /**
     * Creates the service, delivers the start action, then drains AsyncTasks, so the assertions
     * that follow see whatever the start left to run in the background.
     */
    private ServiceController<WelverenNativeForegroundService> startForeground() throws Exception {
        ServiceController<WelverenNativeForegroundService> service = Robolectric.buildService(
                WelverenNativeForegroundService.class, new Intent("ACTION_START_FOREGROUND_SERVICE")).create().startCommand(0, 1);
        CordovaHost.drainAsyncTasks();
        return service;
    }

    /**
     * The ChannelWifi singleton travels as the extra named channel, which is where the foreground
     * service reads it.
     */
    private static Intent channelAction(String action) {
        return new Intent(action).putExtra("channel", ChannelWifi.getInstance());
    }

    @Test
    public void theForegroundServiceRegistersTheStoredChannelsUnderAnOngoingNotification() throws Exception {
        ls.setItem("enabledChannels", "wifi-monitoring");

        ShadowService service = shadowOf(startForeground().get());

        // The ongoing notification uses id 2 and has a real small icon resource.
        assertEquals(2, service.getLastForegroundNotificationId());
        assertNotEquals(0, service.getLastForegroundNotification().getSmallIcon().getResId());
        assertTrue(shadowOf(app).hasReceiverForIntent(WIFI_STATE));
    }

    @Test
    public void theForegroundServiceEnablesAndDisablesAChannelAndStopsWhenNoneIsLeft() throws Exception {
        ServiceController<WelverenNativeForegroundService> service = startForeground();
        // With no stored channels, no wifi receiver is registered.
        assertFalse(shadowOf(app).hasReceiverForIntent(WIFI_STATE));

        // Each later command gets the next start id, as Android would assign them.
        service.withIntent(channelAction("ACTION_ENABLE_CHANNEL")).startCommand(0, 2);
        assertTrue(shadowOf(app).hasReceiverForIntent(WIFI_STATE));

        service.withIntent(channelAction("ACTION_DISABLE_CHANNEL")).startCommand(0, 3);
        assertFalse(shadowOf(app).hasReceiverForIntent(WIFI_STATE));
        // Disabling the last enabled channel makes the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void theStopActionStopsTheForegroundService() throws Exception {
        ServiceController<WelverenNativeForegroundService> service = startForeground();

        service.withIntent(new Intent("ACTION_STOP_FOREGROUND_SERVICE")).startCommand(0, 2);

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The stop action both leaves the foreground and stops the service.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void channelUpdatedStartsTheParcelledChannel() throws Exception {
        Intent updated = new Intent(app, ChannelManagementIntentService.class)
                .setAction("com.welveren.nativeData.intent.action.CHANNEL_UPDATED").putExtra("channel", new ChannelWifi(true));

        // The IntentService works on its own thread, so await polls until the receiver appears.
        Robolectric.buildService(ChannelManagementIntentService.class, updated).create().startCommand(0, 1);

        await(() -> shadowOf(app).hasReceiverForIntent(WIFI_STATE));
    }

    @Test
    public void initialSetupSetsEveryChannelFromStorage() throws Exception {
        ls.setItem("enabledChannels", "wifi-monitoring");
        Intent setup = new Intent(app, ChannelManagementIntentService.class)
                .setAction("com.welveren.nativeData.intent.action.INITIAL_SETUP");

        Robolectric.buildService(ChannelManagementIntentService.class, setup).create().startCommand(0, 1);

        await(() -> shadowOf(app).hasReceiverForIntent(WIFI_STATE));
    }

    @Test
    public void bootStartsTheForegroundServiceOrTheWorkerPerTheStoredFlag() throws Exception {
        // At boot the stored flag decides the path: true starts the foreground service, while
        // false enqueues init-channels-worker and starts no service.
        ls.setItemBoolean("setForegroundService", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        CordovaHost.drainAsyncTasks();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WelverenNativeForegroundService.class.getName(), started.getComponent().getClassName());
        assertEquals("ACTION_START_FOREGROUND_SERVICE", started.getAction());

        ls.setItemBoolean("setForegroundService", false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        CordovaHost.drainAsyncTasks();
        assertNotNull(CordovaHost.workState(app, "init-channels-worker"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
