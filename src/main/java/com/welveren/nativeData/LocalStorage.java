/*
 * String key-value store on a single SQLite table, with keys in the _id column and values in
 * value. Every instance uses the process-wide LocalStorageDBHelper and opens the writable database
 * in its constructor. setItem reads the key first to decide between update and insert. The boolean
 * helpers store values as the strings true and false on top of getItem and setItem.
 */
package com.welveren.nativeData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class LocalStorage {
    static final String TABLE_NAME = "welverenSmartphoneChannel";
    static final String ID_COL = "_id";
    static final String VALUE_COL = "value";

    private Context mContext;
    private SQLiteDatabase database;
    private LocalStorageDBHelper localStorageDBHelper;

    public LocalStorage(Context mContext) {
        this.mContext = mContext;
        localStorageDBHelper = LocalStorageDBHelper.getInstance(mContext);
        database = localStorageDBHelper.getWritableDatabase();
    }

    /**
     * Returns null for a null key or a missing row.
     */
    public String getItem(String key) {
        if (key != null) {
            String val = null;
            if (database == null) {
                database = localStorageDBHelper.getWritableDatabase();
            }
            SQLiteDatabase db = database;
            Cursor cursor =
                    db.query(TABLE_NAME,
                            null,
                            ID_COL + " = ?",
                            new String[]{key},
                            null,
                            null,
                            null);
            if (cursor.moveToFirst()) {
                // Index 1 is the value column, because the query selects all columns and the table
                // is created with _id first.
                val = cursor.getString(1);
            }
            cursor.close();
            return val;
        } else {
            return null;
        }
    }

    public void setItem(String key, String value) {
        // A null key or null value is silently ignored, so a stored key cannot be cleared this
        // way.
        if (key != null && value != null) {
            String prev_value = getItem(key);
            ContentValues contentValues = new ContentValues();
            contentValues.put(ID_COL, key);
            contentValues.put(VALUE_COL, value);
            if (prev_value != null) {
                if (database == null) {
                    database = localStorageDBHelper.getWritableDatabase();
                }
                database.update(TABLE_NAME, contentValues, ID_COL + " = ?", new String[]{key});
            } else {
                // Insert is used only when getItem found no row, which keeps the primary key on
                // _id unique.
                database.insert(TABLE_NAME, null, contentValues);
            }
        }
    }

    public boolean getItemBoolean(String key) {
        boolean set = false;
        String item = getItem(key);
        // Anything other than the exact string true, including a missing key, reads as false.
        if("true".equals(item)) set = true;
        else if("false".equals(item)) set = false;
        return set;
    }

    public void setItemBoolean(String key, boolean value) {
        String itemString = String.valueOf(value);
        setItem(key, itemString);
    }
}
