package com.welveren.nativeData;

import android.content.Intent;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginActionsTest {
    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
    }

    @Test
    public void initStoresSettingsAndStartsTheForegroundService() throws Exception {
        assertNull(host.exec("init", "[\"https://backend\",\"tok\",\"phone-1\",true]"));

        PostCallDB db = new PostCallDB(host.app);
        assertEquals("https://backend", db.getBaseURL());
        assertEquals("tok", db.getToken());
        assertEquals("phone-1", new LocalStorage(host.app).getItem("phoneId"));
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(WelverenNativeForegroundService.class.getName(), started.getComponent().getClassName());
        assertEquals("ACTION_START_FOREGROUND_SERVICE", started.getAction());
    }
}
