/*
 * Opens the local database and builds its three tables from the contract strings on first
 * creation. On a version change it drops and rebuilds them.
 */
package com.weldenix.activity.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ItemDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes the framework call onUpgrade the next time the database is opened.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "weldenix.db";

    public ItemDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(EntityContract.Entity.CREATE_TABLE);
        db.execSQL(EntityContract.RecentlyViewedEntity.CREATE_TABLE);
        db.execSQL(TimesheetContract.Timer.CREATE_TABLE);
    }
    /**
     * Drops all three tables and recreates them, so stored entities, recent entities and timers
     * are lost on every version change. A new table must be added to both methods.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(EntityContract.Entity.DROP_TABLE);
        db.execSQL(EntityContract.RecentlyViewedEntity.DROP_TABLE);
        db.execSQL(TimesheetContract.Timer.DROP_TABLE);
        onCreate(db);
    }
}
