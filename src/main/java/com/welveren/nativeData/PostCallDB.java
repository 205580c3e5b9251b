/*
 * Persists queued POST calls and a small key-value config in the SQLite database owned by the
 * shared PostCallDBHelper. Each method opens its own readable or writable connection through the
 * helper and runs one query, insert, update or delete. It then closes that connection before
 * returning, so the database field only holds the connection of the call in progress. Queue rows
 * come back oldest timestamp first as PostCallFromDB objects, and their _id later picks the exact
 * row to update or remove. The config side stores text values under text keys, with base URL and
 * token as the two named keys.
 */
package com.welveren.nativeData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class PostCallDB {

    private PostCallDBHelper postCallDBHelper;
    /**
     * Reassigned by every method and closed again before it returns; it does not stay open between
     * calls.
     */
    private SQLiteDatabase database;
    private Context mContext;

    // ! ----- Helper functions -----
    public PostCallDB(Context context) {
        this.mContext = context;
        // Every PostCallDB shares the one process-wide helper, so several instances work on the
        // same database file.
        this.postCallDBHelper = PostCallDBHelper.getInstance(context);
    }

    public List<PostCallFromDB> getAllItems() {
        List<PostCallFromDB> postCallList = new ArrayList<>();
        database = postCallDBHelper.getReadableDatabase();

        // No selection and all columns, so the cursor yields every queued row sorted oldest
        // timestamp first; an empty table gives an empty list.
        Cursor cursor = database.query(PostCallDBHelper.POST_CALL_QUEUE_TABLE,
                null, null, null, null, null,
                PostCallDBHelper.COLUMN_TIME + " ASC");

        while (cursor.moveToNext()) {
            // Indexes 0 to 6 follow the column order of the queue CREATE TABLE in the helper (_id,
            // url, body, headers, timestamp, ttl, retry); reordering those columns would shift
            // every field read here.
            long _id = cursor.getLong(0);
            String url = cursor.getString(1);
            String body = cursor.getString(2);
            String headers = cursor.getString(3);
            long timestamp = cursor.getLong(4);
            int ttl = cursor.getInt(5);
            int retry = cursor.getInt(6);
            PostCallFromDB item = new PostCallFromDB(_id, url, body, headers, timestamp, ttl, retry);

            postCallList.add(item);
        }
        cursor.close();
        database.close();
        return (postCallList);

    }

    public void addPostCall(PostCall item) {
        if (item != null) {
            // No _id is put, so SQLite assigns a new INTEGER PRIMARY KEY row id; a null url, body
            // or headers breaks a NOT NULL constraint and insert returns -1 instead of throwing.
            database = postCallDBHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(PostCallDBHelper.COLUMN_URL, item.url);
            values.put(PostCallDBHelper.COLUMN_BODY, item.body);
            values.put(PostCallDBHelper.COLUMN_HEADERS, item.headers);
            values.put(PostCallDBHelper.COLUMN_TIME, item.timestamp);
            values.put(PostCallDBHelper.COLUMN_TTL, item.ttl);
            values.put(PostCallDBHelper.COLUMN_RETRY, item.retry);
            database.insert(PostCallDBHelper.POST_CALL_QUEUE_TABLE, null, values);
            database.close();
        }

    }

    public void updatePostCall(PostCallFromDB item) {
        if (item != null) {
            ContentValues values = new ContentValues();
            values.put(PostCallDBHelper.COLUMN_URL, item.url);
            values.put(PostCallDBHelper.COLUMN_BODY, item.body);
            values.put(PostCallDBHelper.COLUMN_HEADERS, item.headers);
            values.put(PostCallDBHelper.COLUMN_TIME, item.timestamp);
            values.put(PostCallDBHelper.COLUMN_TTL, item.ttl);
            values.put(PostCallDBHelper.COLUMN_RETRY, item.retry);
            database = postCallDBHelper.getWritableDatabase();

            database.update(PostCallDBHelper.POST_CALL_QUEUE_TABLE, values,
                    PostCallDBHelper.COLUMN_ID + "='" + item._id + "'", null);
            database.close();
        }

    }

    public void removeItem(PostCallFromDB item) {
        if (item != null) {
            database = postCallDBHelper.getWritableDatabase();
            database.delete(PostCallDBHelper.POST_CALL_QUEUE_TABLE,
                    PostCallDBHelper.COLUMN_ID + "='" + item._id + "'", null);
            database.close();
        }

    }

    // ! ----- CONFIG -----
    public String getConfigKey(String k) {
        String v = null;
        if (k != null) {
            database = postCallDBHelper.getReadableDatabase();
            // Config keys live in the _id column of the config table, its primary key, so at most
            // one row matches.
            Cursor c = database.query(PostCallDBHelper.CONFIG_TABLE, null,
                    PostCallDBHelper.COLUMN_ID + " = ?", new String[] { k }, null, null, null);
            if (c.moveToFirst()) {
                // Column 1 is value, per the config CREATE TABLE; a missing key leaves v null.
                v = c.getString(1);
            }
            c.close();
            database.close();
        }
        return (v);

    }

    public void setConfigKey(String k, String v) {
        // A null value is skipped because the value column is NOT NULL.
        if (k != null && v != null) {
            // Since a stored value is never null, a null vOld means the key is absent;
            // getConfigKey closes the connection it opened, so a writable one is fetched
            // afterwards.
            String vOld = this.getConfigKey(k);
            database = postCallDBHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(PostCallDBHelper.COLUMN_ID, k);
            values.put(PostCallDBHelper.COLUMN_VALUE, v);
            if (vOld != null) {
                database.update(PostCallDBHelper.CONFIG_TABLE, values,
                        PostCallDBHelper.COLUMN_ID + " = ?", new String[] { k });
            } else {
                database.insert(PostCallDBHelper.CONFIG_TABLE, null, values);
            }
            database.close();
        }

    }

    public String getBaseURL() {
        return getConfigKey("base_url");

    }

    public void setBaseURL(String b) {
        setConfigKey("base_url", b);

    }

    public String getToken() {
        return getConfigKey("token");

    }

    public void setToken(String t) {
        setConfigKey("token", t);

    }
}
