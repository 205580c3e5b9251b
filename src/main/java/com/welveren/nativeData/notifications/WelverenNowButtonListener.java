package com.welveren.nativeData.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welveren.nativeData.PostCall;

/**
 * Forwards a notification button press as a push to the welveren-buttons channel using the pressedId
 * extra.
 */
public class WelverenNowButtonListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields null, which ends up as the text "null" in the path.
        String pressedId = intent.getStringExtra("pressedId");
        // No body or headers: empty strings, since the queue stores both as NOT NULL.
        new PostCall("/channel/welveren-buttons/push/" + pressedId, "", "").send(context);
    }
}
