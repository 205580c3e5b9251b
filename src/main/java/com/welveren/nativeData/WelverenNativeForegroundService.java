package com.welveren.nativeData;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.welveren.nativeData.channels.Channel;
import com.welveren.nativeData.channels.ListOfChannels;

import java.util.HashMap;
import java.util.Map;

/**
 * Foreground service that keeps each enabled channel's receiver registered; it stops itself once
 * no channel is active.
 */
public class WelverenNativeForegroundService extends Service {

    private NotificationManager mNotifyManager;
    private boolean isStarted = false;
    private Logger logger;

    private Map<String, Channel> channelActiveMap = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so only started intents are handled.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        Logger.setLogger(new Logger("WELVEREN_NATIVE_FOREGROUND_SERVICE"));
        this.logger = Logger.getLogger();
        startForegroundService();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null){
            String action = intent.getAction();
            // A null action throws; the ENABLE/DISABLE actions need a "channel" extra.
            if(action.equals("ACTION_START_FOREGROUND_SERVICE")) {
                startForegroundService();
            } else if(action.equals("ACTION_STOP_FOREGROUND_SERVICE")) {
                stopForegroundService();
            } else if(action.equals("ACTION_ENABLE_CHANNEL")) {
                startChannel(intent.getParcelableExtra("channel"));
            } else if(action.equals("ACTION_DISABLE_CHANNEL")) {
                stopChannel(((Channel)intent.getParcelableExtra("channel")).name);
            }
        }
        // The default return value applies, which for a Service means it is recreated after being
        // killed.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Call to start the ForegroundService. Check if it is already started.
     * After starting the service then keep it alive by calling startForeground()
     */
    private void startForegroundService() {
        // The isStarted guard makes repeated start requests and the call from onCreate harmless.
        if (!this.isStarted) {
            logger.log(Log.DEBUG, "[WelverenNativeForegroundService] start Welveren foreground service.");

            // Notification definition
            String channelId = "";
            NotificationCompat.Builder builder;

            // Version check
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                channelId = createChannel(mNotifyManager);
                builder = new NotificationCompat.Builder(this, channelId);
            } else {
                builder = new NotificationCompat.Builder(this);
            }

            // Registers every enabled channel in the background; the flag is set first, so a
            // startChannel there does not run this start again.
            isStarted = true;
            InitialChannelAsync initTask = new InitialChannelAsync(false, this);
            initTask.execute("");

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
            builder.setContentTitle("Olisto is working in the background");
            builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
            builder.setWhen(System.currentTimeMillis());
            builder.setSmallIcon(getResources().getIdentifier("notification_icon", "drawable", getPackageName()));
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
            builder.setFullScreenIntent(pendingIntent, true);
            // Make this notification ongoing so it can’t be dismissed by the user
            builder.setOngoing(true);

            Notification notification = builder.build();
            // Id 2 identifies the ongoing notification; startForeground must follow a
            // startForegroundService request quickly or the platform kills the app.
            startForeground(2, notification);
        }
    }

    @TargetApi(26)
    private String createChannel(NotificationManager notificationManager){
        String channelName = "Olisto";
        String channelDescription = "Use background service and receiver.";
        int importance = NotificationManager.IMPORTANCE_MIN;


        // The channel name also serves as the channel id, and creating an existing id again is
        // harmless.
        NotificationChannel mChannel = new NotificationChannel(channelName, channelName, importance);
        mChannel.setDescription(channelDescription);
        mChannel.enableLights(true);

        // Set the notification LED color for notifications posted to this
        // channel, if the device provides a light for notifications
        mChannel.setLightColor(Color.BLUE);

        notificationManager.createNotificationChannel(mChannel);

        return mChannel.getId();
    }

    /**
     * Also starts a forced-disable task that stops all channels; stopChannel on an empty map does
     * nothing, so this does not recurse.
     */
    private void stopForegroundService() {
        // Only stop when the service was started
        if (this.isStarted) {
            stopForeground(true);
            stopSelf();
            this.isStarted = false;

            logger.log(Log.DEBUG, "[WelverenNativeForegroundService] STOP Welveren foreground service.");

            InitialChannelAsync initTask = new InitialChannelAsync(true, this);
            initTask.execute("");
        }
    }

    /**
     * Starts enabled channels, or stops all of them when forceDisable is set; runs off the main
     * thread, so startChannel and stopChannel share the map under the service's lock.
     */
    private class InitialChannelAsync extends AsyncTask<String, Void, String> {
        private boolean forceDisable;
        private Context context;

        InitialChannelAsync(boolean forceDisable, Context context) {
            this.forceDisable = forceDisable;
            this.context = context;
        }

        @Override
        protected String doInBackground(String... uri) {
            for ( Channel c : ListOfChannels.getList(this.context)) {
                logger.log(Log.DEBUG, "[WelverenNativeForegroundService] "+c.name+" enabled: "+c.enabled);
                if ( c.enabled && !this.forceDisable ) {
                    startChannel(c);
                } else {
                    stopChannel(c.name);
                }
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            logger.log(Log.DEBUG, "[WelverenNativeForegroundService] InitialChannelAsync finish.");
        }
    }

    /**
     * A channel already in the map is not registered a second time.
     */
    private synchronized void startChannel(Channel channel) {
        // start the foreground service if no channel is active yet
        if (this.channelActiveMap.isEmpty() && !this.isStarted) {
            this.startForegroundService();
        }

        // register the channel BroadcastReceiver
        if (this.channelActiveMap.get(channel.name) == null) {
            // add the channel in the active map
            this.channelActiveMap.put(channel.name, channel);

            // start listening for broadcasting messages
            channel.startStandard(this);
            logger.log(Log.DEBUG, "[WelverenNativeForegroundService] start foreground channel "+channel.name);
        }
    }

    /**
     * Removes the channel even when unregistering fails, and stops the service once the map is
     * empty.
     */
    private synchronized void stopChannel(String name) {
        if (this.channelActiveMap.get(name) != null) {
            try {
                // stop listening for broadcasting messages
                this.channelActiveMap.get(name).stopStandard(this);
                logger.log(Log.DEBUG, "[WelverenNativeForegroundService] stop foreground channel "+name);
            } catch (IllegalArgumentException e) {
                // the channel's receiver was not registered
                logger.log(Log.ERROR, "[WelverenNativeForegroundService] no broadcast receiver to unregister.");
            }
            // remove the value from list
            this.channelActiveMap.remove(name);

            // stop the service when no channel is active
            if (this.channelActiveMap.isEmpty()) {
                this.stopForegroundService();
            }
        }
    }
}
