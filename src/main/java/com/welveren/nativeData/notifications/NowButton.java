package com.welveren.nativeData.notifications;

/**
 * A button of the notification, as set from JS and stored in the nowButtons table.
 */
public class NowButton {
    public String id;
    public String name;
    public String color;
    public String icon;

    /**
     * Every field is public and stored unchecked, so any of them is null if it was passed as null.
     */
    public NowButton(String id, String name, String color, String icon) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.icon = icon;
    }
}
