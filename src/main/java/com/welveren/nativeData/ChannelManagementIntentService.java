/*
 * IntentService that starts or stops channels on a worker thread while holding its own partial
 * wake lock. onHandleIntent dispatches on the action. CHANNEL_UPDATED carries one Channel
 * parcelable, which is started or stopped. INITIAL_SETUP, sent by BootReceiver before Android O,
 * first releases the receiver's wake lock and then applies the state of every channel from
 * ListOfChannels. Both paths end in setChannelEnabledState, which calls startStandard or
 * stopStandard on the channel. The logger field is assigned at the start of each intent and used
 * by every helper, so the helpers must run after that assignment.
 */
package com.welveren.nativeData;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.welveren.nativeData.channels.Channel;
import com.welveren.nativeData.channels.ListOfChannels;

import java.util.List;

public class ChannelManagementIntentService extends IntentService {

    Logger logger;

    public ChannelManagementIntentService() {
        super("ChannelManagementIntentService");
    }

    protected void onHandleIntent(Intent intent) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // This lock is released in finally, so it is dropped even when handling throws.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WelverenChannelManagementWakelock");
        wl.acquire();

        try {
            Logger.setLogger(new Logger("WelverenNativeData"));
            logger = Logger.getLogger();

            String action = intent.getAction();
            // A null action would throw here; the exception is caught below and the wake lock is
            // still released.
            if (action.equals("com.welveren.nativeData.intent.action.CHANNEL_UPDATED")) {
                Channel c = intent.getParcelableExtra("channel");
                if (c != null) {
                    if (c.enabled) {
                        enableChannel(c);
                    } else {
                        disableChannel(c);
                    }
                } else {
                    logger.log(Log.DEBUG, "-- No Channel Parcelable extra ");
                }
            } else if (action.equals("com.welveren.nativeData.intent.action.INITIAL_SETUP")) {
                // release the wake lock held by BootReceiver
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
                setInitialState();
            } else {
                logger.log(Log.DEBUG, "[ChannelManagementIntentService] Unrecognized action: " + intent.getAction());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            wl.release();
        }
    }

    private void enableChannel(Channel c) {
        setChannelEnabledState(c, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        logger.log(Log.DEBUG, "[ChannelManagementIntentService] channel " + c.name + " was enabled --");
    }

    private void disableChannel(Channel c) {
        setChannelEnabledState(c, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        logger.log(Log.DEBUG, "[ChannelManagementIntentService] channel " + c.name + " was disabled --");
    }

    /**
     * Make sure channels are accurately set enabled or disabled on boot
     */
    private void setInitialState() {
        LocalStorage localStorage = new LocalStorage(this);
        // enabledChannels is only logged; whether a channel is started depends solely on the
        // enabled field of each Channel from ListOfChannels.
        String enabledChannels = localStorage.getItem("enabledChannels");
        logger.log(Log.DEBUG, "[ChannelManagementIntentService] enabled channels: " + enabledChannels);

        List<Channel> channels = ListOfChannels.getList(this);
        for (Channel c : channels) {
            logger.log(Log.DEBUG, "[ChannelManagementIntentService] " + c.name + " enabled: " + c.enabled);
            if (c.enabled) {
                enableChannel(c);
            } else {
                disableChannel(c);
            }
        }
    }

    /**
     * starts or stops the channel
     *
     * @param c     the channel being enabled or disabled
     * @param state COMPONENT_ENABLED_STATE_ENABLED to start the channel, any other value to stop it
     */
    private void setChannelEnabledState(Channel c, int state) {
        // Only the exact ENABLED constant starts the channel; every other state, including
        // DEFAULT, stops it.
        if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            c.startStandard(this);
        } else {
            c.stopStandard(this);
        }
    }
}
