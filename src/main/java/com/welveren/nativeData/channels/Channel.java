/*
 * Models a named on/off channel that can be passed between components as a Parcelable and switched
 * on or off in a way that depends on the Android version. enableAndStart and disableAndStop first
 * flip the enabled flag and then pick a route. On API 26+ they either send the channel to the
 * foreground service with an action string, when the caller says that service is running, or fall
 * back to the subclass's startWork/stopWork. Below API 26 they send the whole channel to an intent
 * service with a single update action. Subclasses supply the four start/stop hooks and reuse the
 * parcel layout of name followed by enabled.
 */
package com.welveren.nativeData.channels;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.welveren.nativeData.ChannelManagementIntentService;
import com.welveren.nativeData.PostCall;
import com.welveren.nativeData.WelverenNativeForegroundService;

public abstract class Channel implements Parcelable {
    /**
     * ListOfChannels.getList compares this against the comma-separated stored list to decide
     * whether the channel is enabled.
     */
    public String name;
    public boolean enabled;

    protected Channel(String aName, boolean enable){
        name = aName;
        enabled = enable;
    }

    /**
     * Reads in the same order writeToParcel writes: a string, then one byte, where any nonzero
     * byte means enabled.
     */
    protected Channel(Parcel in) {
        name = in.readString();
        enabled = in.readByte() != 0;
    }

    public void enable(){
        enabled = true;
    }

    public void disable(){
        enabled = false;
    }

    public void enableAndStart(Context context, boolean isMainServiceRunning){
        // The flag is set before the channel is put into an intent, so the parceled copy carries
        // enabled = true to the receiving service.
        enable();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // The caller decides whether the foreground service is running; when it is not, the
            // subclass schedules its own work instead.
            if(isMainServiceRunning)
                sendForegroundAction("ACTION_ENABLE_CHANNEL", context);
            else
                startWork(context);
        }else{
            // send intent to service with data
            Intent intent = new Intent(context, ChannelManagementIntentService.class);
            // Below API 26, enabling and disabling use this same action, so the receiving service
            // can tell them apart only by the parceled enabled flag.
            intent.setAction("com.welveren.nativeData.intent.action.CHANNEL_UPDATED");
            intent.putExtra("channel", this);
            context.startService(intent);
        }
    }

    public void disableAndStop(Context context, boolean isMainServiceRunning){
        disable();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(isMainServiceRunning)
                sendForegroundAction("ACTION_DISABLE_CHANNEL", context);
            else
                stopWork(context);
        }else{
            // send intent to service with data
            Intent intent = new Intent(context, ChannelManagementIntentService.class);
            intent.setAction("com.welveren.nativeData.intent.action.CHANNEL_UPDATED");
            intent.putExtra("channel", this);
            context.startService(intent);
        }
    }

    private void sendForegroundAction(String key, Context context){
        Intent intent = new Intent(context, WelverenNativeForegroundService.class);
        intent.setAction(key);
        intent.putExtra("channel", this);
        // startForegroundService exists only from API 26, which is why both callers reach this
        // method only inside their SDK >= O branch.
        context.startForegroundService(intent);
    }

    public abstract void startStandard(Service service);

    public abstract void startWork(Context context);

    public abstract void stopStandard(Service service);

    public abstract void stopWork(Context context);

    protected static void sendPostCall(Context context, String url, String body, int ttl){
        // Empty headers are passed when none are wanted.
        sendPostCall(context, url, body, "", ttl);
    }

    /**
     * The ttl is passed to PostCall unchanged; sending is left to PostCall.send.
     */
    protected static void sendPostCall(Context context, String url, String body, String headers, int ttl){
        PostCall post = new PostCall(url, body, headers, ttl);
        post.send(context);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match Channel(Parcel in): name first, then enabled as a single
        // byte, 1 or 0.
        dest.writeString(name);
        dest.writeByte((byte) (enabled ? 1 : 0));
    }

}
