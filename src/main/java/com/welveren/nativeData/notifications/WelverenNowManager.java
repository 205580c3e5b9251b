/*
 * Builds and posts an ongoing notification whose expanded view holds one tappable button per
 * stored NowButton. The constructor loads the saved buttons into memory. setEnabledButtonsCall
 * replaces them from a JSON array, saves them and reposts, while updateNotification only reposts
 * what is held. Layouts, view ids and drawables are looked up by name at run time, using other
 * names when the package is com.olisto.kpn. Tapping a button broadcasts to
 * WelverenNowButtonListener with that button's id as the pressedId extra.
 */
package com.welveren.nativeData.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelverenNowManager {

    private String packageName;
    private Resources resources;

    /**
     * In-memory copy of the nowButtons table. It is loaded at construction and replaced together
     * with the table by setEnabledButtonsCall, and updateNotification reads only this list.
     */
    private List<NowButton> buttons;
    private Context mContext;
    private NowButtonDB db;



    /**
     * The database is read here, so a new manager shows whatever was last saved.
     */
    public WelverenNowManager(Context context) {
        this.mContext = context;
        this.packageName = mContext.getPackageName();
        this.resources = mContext.getResources();
        db = new NowButtonDB(context);
        buttons = db.getButtons();
    }

    private RemoteViews createNewWelverenButtonRemoteView(NowButton button)  {
        // Create the pending intent
        Intent intent = new Intent(mContext, WelverenNowButtonListener.class);
        intent.putExtra("pressedId", button.id);
        // Android matches PendingIntents by action and target but not by extras. With request code
        // 0 and flags 0, every button would otherwise reuse the first PendingIntent and its
        // pressedId. A per-id action keeps them apart, although two buttons with the same id still
        // share one.
        intent.setAction("buttonPress" + button.id);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        // Creates a RemoteViews object from the welveren_now_button layout
        RemoteViews remoteView = new RemoteViews(
                packageName,
                resources.getIdentifier("welveren_now_button"+getFileNameExtension(), "layout",
                        packageName)
        );
        // Set the button's text
        remoteView.setTextViewText(
                resources.getIdentifier(
                        "welverenNowButtonTitle",
                        "id",
                        packageName),
                button.name
        );
        // Set the button's image
        String backgroundResourceName = getBackgroundResourceByColor(button.color);
        // setInt calls setBackgroundResource on the image view with the drawable's id. The click
        // target set below is the same image view, not the title.
        remoteView.setInt(
                resources.getIdentifier(
                        "welverenNowButtonImage",
                        "id",
                        packageName),
                "setBackgroundResource",
                resources.getIdentifier(
                        backgroundResourceName,
                        "drawable",
                        packageName)
        );
        // Add an OnClickListener to the button
        remoteView.setOnClickPendingIntent(
                resources.getIdentifier(
                        "welverenNowButtonImage",
                        "id",
                        packageName),
                pendingIntent
        );
        return remoteView;
    }

    /**
     * Maps a hex colour to a background drawable name, ignoring case. For example, "#FFE000"
     * lowercases to "#ffe000" and gives button_states_yellow, while null or any unlisted colour
     * such as "#000000" falls back to button_states.
     */
    private String getBackgroundResourceByColor(String color) {
        if (color == null) {
            return "button_states";
        }
        // Handle other solid colors with a different background resource
        String colorLower = color.toLowerCase();
        if (colorLower.equals("#ffe000")) {
            return "button_states_yellow";
        } else if (colorLower.equals("#ff6c2c")) {
            return "button_states_orange";
        } else if (colorLower.equals("#ff4d6f")) {
            return "button_states_red";
        } else if (colorLower.equals("#fca9dc")) {
            return "button_states_pink_light";
        } else if (colorLower.equals("#ed7eea")) {
            return "button_states_purple_light";
        } else if (colorLower.equals("#9c75db")) {
            return "button_states_purple";
        } else if (colorLower.equals("#00a1e0")) {
            return "button_states_blue";
        } else if (colorLower.equals("#70e0f9")) {
            return "button_states_blue_light";
        } else if (colorLower.equals("#7befd9")) {
            return "button_states_turquoise";
        } else if (colorLower.equals("#66d85d")) {
            return "button_states_green";
        } else if (colorLower.equals("#ddea39")) {
            return "button_states_chatreuse";
        }
        // Default background
        return "button_states";
    }

    /**
     * Converts the JSON button list into NowButtons, stores them and refreshes the notification.
     * @param buttonsArray The toggledButtons
     * @throws JSONException Something went wrong
     */
    public void setEnabledButtonsCall(JSONArray buttonsArray) throws JSONException {
        // Any missing key throws before the list or the database is touched, so a bad array leaves
        // the buttons unchanged.
        List<NowButton> newButtons = new ArrayList<>();
        // With an empty array the loop adds nothing, the table is cleared, and no notification is
        // shown, because updateNotification stops after cancelling.
        for (int i = 0; i < buttonsArray.length(); i++) {
            JSONObject jsonObject = buttonsArray.getJSONObject(i);
            String name = jsonObject.getString("name");
            String id = jsonObject.getString("id");
            String color = jsonObject.getString("color");
            String icon = jsonObject.getString("icon");
            newButtons.add(new NowButton(id, name, color, icon));
        }
        // The field is replaced before saving because updateNotification reads it.
        buttons = newButtons;
        // Update the local database
        db.setButtons(buttons);
        // Update the notification
        updateNotification();
    }

    // Checks the API version, if >= 26, creates the minimum-importance notification channel if it doesn't exist yet
    private void checkSetNotificationChannel(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "now_button_widget";
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel channel = notificationManager.getNotificationChannel(id);
            // The channel is created only when missing, so an existing channel keeps the name and
            // settings it was created with.
            if (channel == null) {
                CharSequence channelName = isKPN() ? "Knoppen" : "Olisto Now Widget";
                channel = new NotificationChannel(id, channelName, importance);
                channel.enableLights(false);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Suffix for layout names. For example, "notification" becomes "notification_kpn" under that
     * package and stays unchanged otherwise.
     */
    public String getFileNameExtension() {
        return isKPN() ? "_kpn" : "";
    }

    public Boolean isKPN() {
        return mContext.getPackageName().contentEquals("com.olisto.kpn");
    }

    /**
     * Posts under fixed id 1, the same id cancel clears first, so each call replaces the earlier
     * notification.
     */
    public void updateNotification() {
        // Get the manager responsible for handling notification
        // Notification manager requires a notification builder and notification builder requires a view
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Remove the currently displayed notification
        mNotificationManager.cancel(1);

        // With no buttons the old notification stays cancelled and nothing new is posted.
        if (buttons.size() == 0) {
            return;
        }
        checkSetNotificationChannel(mNotificationManager);
        RemoteViews contentViews = new RemoteViews(packageName, resources.getIdentifier("notification" + getFileNameExtension(), "layout", packageName));
        RemoteViews expandedContentViews = new RemoteViews(packageName, resources.getIdentifier("expanded_notification" + getFileNameExtension(), "layout", packageName));

        // Remove all children views of the expanded layout
        expandedContentViews.removeAllViews(resources.getIdentifier("buttonContainer_0", "id", packageName));
        expandedContentViews.removeAllViews(resources.getIdentifier("buttonContainer_1", "id", packageName));
        expandedContentViews.removeAllViews(resources.getIdentifier("buttonContainer_2", "id", packageName));

        // At most 18 buttons, six per container row
        for (int i = 0; i < Math.min(buttons.size(), 18); i++) {
            RemoteViews childView = createNewWelverenButtonRemoteView(buttons.get(i));
            // Integer division puts six buttons in each row. Indexes 0–5 go to buttonContainer_0,
            // 6–11 to _1 and 12–17 to _2, so i = 7 gives 7 / 6 = 1. Buttons after the 18th are not
            // shown.
            String identifier = "buttonContainer_" + i / 6;

            expandedContentViews.addView(
                    resources.getIdentifier(identifier, "id", packageName),
                    childView
            );
        }

        String iconResourceName = isKPN() ? "ic_combinaties" : "notification_icon";

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext);
        // Ongoing stops the user from swiping the notification away. The minimum priority applies
        // below API 26, where channel importance does not exist.
        mBuilder.setOngoing(true);
        mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        mBuilder.setSmallIcon(resources.getIdentifier(iconResourceName, "drawable", packageName));
        mBuilder.setContent(contentViews);
        mBuilder.setCustomBigContentView(expandedContentViews);
        mBuilder.setChannelId("now_button_widget");
        // mId allows you to update the notification later on.
        mNotificationManager.notify(1, mBuilder.build());
    }
}
