/*
 * Owns the SQLite file holding the POST call queue table and the config key-value table, handed
 * out as one lazily built instance per process. SQLiteOpenHelper calls onCreate the first time the
 * file is opened to build both tables. It calls onUpgrade when DATABASE_VERSION is above the
 * stored version, and that drops and recreates both tables empty.
 */
package com.welveren.nativeData;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Class for SQLite Database access
 */
public class PostCallDBHelper
    extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade wipe every queued call and the stored base URL and token
     * on the next open.
     */
    private static final int DATABASE_VERSION = 3;

    private static final String DATABASE_NAME = "postCallQueue.db";
    public static final String POST_CALL_QUEUE_TABLE = "postCallQueue";
    /**
     * Serves as the row id in the queue table and as the key column in the config table.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_BODY = "body";
    public static final String COLUMN_HEADERS = "headers";
    public static final String COLUMN_TIME = "timestamp";
    public static final String COLUMN_TTL = "ttl";
    public static final String COLUMN_RETRY = "retry";

    public static final String CONFIG_TABLE = "config";
    public static final String COLUMN_VALUE = "value";

    // Database creation sql statements
    private static final String POST_CALL_DATABASE_CREATE = "CREATE TABLE "
            + POST_CALL_QUEUE_TABLE
            + " ("
            + COLUMN_ID
            + " INTEGER PRIMARY KEY ASC, "
            + COLUMN_URL
            + " TEXT NOT NULL, "
            + COLUMN_BODY
            + " TEXT NOT NULL, "
            + COLUMN_HEADERS
            + " TEXT NOT NULL, "
            + COLUMN_TIME
            + " INTEGER NOT NULL, "
            + COLUMN_TTL
            + " INTEGER NOT NULL, "
            + COLUMN_RETRY
            + " INTEGER NOT NULL "
            + ");";

    /**
     * Column order here sets the indexes PostCallDB reads from the config table: 0 is the key, 1
     * the value.
     */
    private static final String CONFIG_CREATE = "CREATE TABLE "
            + CONFIG_TABLE
            + " ("
            + COLUMN_ID
            + " TEXT PRIMARY KEY, "
            + COLUMN_VALUE
            + " TEXT NOT NULL"
            + ");";

    // ! ----- Create Singleton instance -----
    public static PostCallDBHelper getInstance(Context ctx) {
        // The first caller's context builds the helper; contexts passed on later calls are
        // ignored.
        if (mInstance == null) {
            mInstance = new PostCallDBHelper(ctx);
        }
        return mInstance;
    }

    private static PostCallDBHelper mInstance = null;

    private PostCallDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(POST_CALL_DATABASE_CREATE);
        database.execSQL(CONFIG_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(PostCallDBHelper.class.getName(),
            "Upgrading database from version "
                + oldVersion
                + " to "
                + newVersion
                + ", which will destroy all old data");
        // Both tables are dropped with no data migration, then onCreate rebuilds them empty.
        db.execSQL("DROP TABLE IF EXISTS " + POST_CALL_QUEUE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + CONFIG_TABLE);
        onCreate(db);
    }

}
