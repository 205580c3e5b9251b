/*
 * Reads and replaces the stored list of notification buttons in the nowButtons table, reached
 * through the shared NowButtonDBHelper. Each method gets the database from the helper, does its
 * whole job, and closes the database before returning. The class keeps no button state of its own,
 * so the two methods can be called in any order.
 */
package com.welveren.nativeData.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class NowButtonDB {

    /** Variable containing a reference to the database */
    private SQLiteDatabase database;

    /** Variable containing a reference to the database helper */
    private NowButtonDBHelper nowButtonDBHelper;

    /** Variable containing a reference to the application context */
    private Context mContext;

    public NowButtonDB(Context mContext) {
        this.mContext = mContext;
        // The helper is a process-wide singleton, so every NowButtonDB uses one helper and one
        // database file.
        this.nowButtonDBHelper = NowButtonDBHelper.getInstance(this.mContext);
    }

    public List<NowButton> getButtons() {
        List<NowButton> buttons = new ArrayList<>();
        database = nowButtonDBHelper.getReadableDatabase();
        Cursor cursor = database.query(
                "nowButtons",
                null,
                null,
                null,
                null,
                null,
                null
        );

        while (cursor.moveToNext()) {
            // The query asks for all columns (null), so they come back in table order. Column 0 is
            // the _id key, so the fields start at index 1: internalId, name, icon, color. The
            // constructor takes id, name, color, icon, which is why index 4 is passed before index
            // 3.
            String id = cursor.getString(1);
            String name = cursor.getString(2);
            String icon = cursor.getString(3);
            String color = cursor.getString(4);
            buttons.add(new NowButton(id, name, color, icon));
        }
        cursor.close();
        // Closing the database here closes the shared helper's handle. The next call opens it
        // again through the helper.
        database.close();
        return buttons;
    }

    /**
     * Replaces the whole table with the given list. An empty list leaves the table empty, and the
     * list's order becomes the rows' insertion order.
     */
    public void setButtons(List<NowButton> buttons) {
        database = nowButtonDBHelper.getWritableDatabase();
        // First remove everything from the table
        database.delete(
                "nowButtons",
                null,
                null
        );

        // Each row gets a new _id. A button with a null field breaks a NOT NULL column, and insert
        // reports that by returning -1 instead of throwing, so that row is just missing.
        for (NowButton button : buttons) {
            ContentValues values = new ContentValues();
            values.put("internalId", button.id);
            values.put("name", button.name);
            values.put("icon", button.icon);
            values.put("color", button.color);
            database.insert(
                    "nowButtons",
                    null,
                    values
            );
        }
        database.close();
    }
}
