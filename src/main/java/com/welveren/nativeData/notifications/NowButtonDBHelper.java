package com.welveren.nativeData.notifications;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Single shared helper for the nowButtons database; version 1 with one table.
 */
public class NowButtonDBHelper extends SQLiteOpenHelper {

    /** The database version */
    private final static int DATABASE_VERSION = 1;

    /** The name of the file that contains the database data */
    private final static String DATABASE_NAME = "nowButtons.db";

    /** Variable containing a reference to the instance of Singleton */
    private static NowButtonDBHelper mInstance = null;

    /**
     * Returns the shared instance, creating it on first use.
     * @param context The application context
     * @return The one and only instance of Singleton
     */
    public static NowButtonDBHelper getInstance(Context context) {
        // Lazy creation without synchronization; the first caller's context is kept for the life
        // of the process.
        if (mInstance == null) {
            mInstance = new NowButtonDBHelper(context);
        }
        return mInstance;
    }

    /**
     * The constructor to create the DB Helper
     * @param context The current application context
     */
    private NowButtonDBHelper(Context context) {
        super(
                context,
                DATABASE_NAME,
                null,
                DATABASE_VERSION
        );
    }

    /**
     * The _id key exists only for storage order; button identity lives in internalId.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(
                "CREATE TABLE nowButtons (" +
                        "_id INTEGER PRIMARY KEY ASC, " +
                        "internalId TEXT NOT NULL, " +
                        "name TEXT NOT NULL, " +
                        "icon TEXT NOT NULL, " +
                        "color TEXT NOT NULL " +
                ");"
        );
    }

    /**
     * Any version change drops and recreates the table, so stored buttons are lost until the next
     * setButtons call.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w("WelverenNativeData", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        database.execSQL(
                "DROP TABLE IF EXISTS nowButtons"
        );
        onCreate(database);
    }
}
