/*
 * Lazily created single SQLiteOpenHelper for the database behind LocalStorage. onCreate creates
 * the one key-value table from LocalStorage's column names. When the version number changes,
 * onUpgrade drops that table and recreates it, so every stored item is lost.
 */
package com.welveren.nativeData;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LocalStorageDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "welverenSmartphoneChannel.db";
    /**
     * Raising this number triggers onUpgrade, which wipes the table.
     */
    private static final int DATABASE_VERSION = 1;

    private static LocalStorageDBHelper mInstance = null;

    /**
     * The first context passed in is kept; later calls get the same instance whatever context they
     * pass.
     */
    public static LocalStorageDBHelper getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new LocalStorageDBHelper(ctx);
        }
        return mInstance;
    }

    private LocalStorageDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + LocalStorage.TABLE_NAME + " (" +
                LocalStorage.ID_COL + " TEXT PRIMARY KEY, " +
                LocalStorage.VALUE_COL + " TEXT NOT NULL);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("nativeData", "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + LocalStorage.TABLE_NAME);
        onCreate(db);
    }
}
