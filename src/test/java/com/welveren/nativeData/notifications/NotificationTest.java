/*
 * Tests the button notification posted by the plugin's setEnabledButtonsCall action. Each JSON
 * entry with id, name, color and icon becomes a button in notification 1. A press broadcasts the
 * button's id to WelverenNowButtonListener, and an empty array removes the notification. An entry
 * missing a key gives JSON_EXCEPTION and leaves the stored buttons as they were. A boot broadcast
 * posts the stored buttons again. Each test starts from a fresh CordovaHost.
 */
package com.welveren.nativeData.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welveren.nativeData.CordovaHost;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The button notification: setEnabledButtonsCall and its restore on boot. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Both entries carry all four keys; the second test shows that an entry without icon is
     * refused.
     */
    private static final String TWO_BUTTONS = "[{\"id\":\"b1\",\"name\":\"Lights\",\"color\":\"#FFE000\",\"icon\":\"bulb\"},"
            + "{\"id\":\"b2\",\"name\":\"Door\",\"color\":\"#00a1e0\",\"icon\":\"door\"}]";
    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
    }

    private Notification buttonNotification() {
        // The button notification has id 1; null means it is not showing.
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private int id(String name) {
        // Looks up a view id by its resource name in the app's package; getIdentifier gives 0 for
        // a name it does not know.
        return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
    }

    @Test
    public void setEnabledButtonsCallPostsAButtonPerEntry() throws Exception {
        host.exec("setEnabledButtonsCall", TWO_BUTTONS);

        Notification notification = buttonNotification();
        assertNotEquals(0, notification.getSmallIcon().getResId());
        // bigContentView is a RemoteViews, and apply inflates it into real views under a throwaway
        // parent so the row can be inspected.
        View expanded = notification.bigContentView.apply(host.app, new FrameLayout(host.app));
        // With two buttons, both land in the first row, buttonContainer_0.
        ViewGroup row = expanded.findViewById(id("buttonContainer_0"));
        assertEquals(2, row.getChildCount());
        View lights = row.getChildAt(0);
        assertEquals("Lights", ((TextView) lights.findViewById(id("welverenNowButtonTitle"))).getText().toString());
        assertEquals("Door", ((TextView) row.getChildAt(1).findViewById(id("welverenNowButtonTitle"))).getText().toString());
        // Each entry's color is expected to give its button a background.
        assertNotNull(lights.getBackground());
        assertNotNull(row.getChildAt(1).getBackground());

        lights.performClick();
        // The click fires the button's intent, which Robolectric records as a broadcast; it is the
        // first one this fresh host has sent.
        Intent press = shadowOf(host.app).getBroadcastIntents().get(0);
        assertEquals(WelverenNowButtonListener.class.getName(), press.getComponent().getClassName());
        assertEquals("b1", press.getStringExtra("pressedId"));

        host.exec("setEnabledButtonsCall", "[]");
        // An empty array cancels notification 1 rather than posting one with no buttons.
        assertNull(buttonNotification());
    }

    @Test
    public void anEntryMissingAKeyThrowsAndLeavesTheStoredButtons() throws Exception {
        host.exec("setEnabledButtonsCall", TWO_BUTTONS);

        PluginResult reply = host.exec("setEnabledButtonsCall", "[{\"id\":\"b3\",\"name\":\"Gate\",\"color\":\"#ff4d6f\"}]");

        // getStatus returns an ordinal, so the expected status is compared by ordinal too.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), reply.getStatus());
        // The refused call stores nothing: both earlier buttons are still there, b1 first.
        assertEquals(2, new NowButtonDB(host.app).getButtons().size());
        assertEquals("b1", new NowButtonDB(host.app).getButtons().get(0).id);
    }

    @Test
    public void bootPostsTheStoredButtonsAgain() throws Exception {
        host.exec("setEnabledButtonsCall", TWO_BUTTONS);
        // Clearing every notification means the one found after the broadcast must have been
        // posted by the boot handling.
        host.app.getSystemService(NotificationManager.class).cancelAll();

        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(buttonNotification());
    }
}
