/*
 * A static UriMatcher maps each content URI to one SQLite table. query, insert, update and delete
 * are forwarded straight to that table through the ItemDbHelper created in onCreate. Every
 * operation resolves its table with getTable, so an unregistered URI throws
 * IllegalArgumentException instead of reaching SQLite. bulkInsert is the one operation that groups
 * its rows in a transaction and replaces rows on conflict.
 */
package com.weldenix.activity.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Serves the tables of ItemDbHelper under content://com.weldenix.activity.app: "entity" (simple
 * entities), "recent_entity" (recently viewed, with rank) and "timer" (local timesheet timers).
 * Selections and sort orders are passed to SQLite as the callers give them.
 */
public class ItemProvider extends ContentProvider {

    /**
     * These are the match codes sUriMatcher returns; getType and getTable each turn a code into
     * its type or table.
     */
    private static final int ENTITY = 1;
    private static final int RECENT_ENTITY = 2;
    private static final int TIMER = 3;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The timer path is registered under EntityContract's authority too, so a timer URI
        // matches only when it uses that authority.
        String authority = EntityContract.BASE_CONTENT_URI.getAuthority();
        sUriMatcher.addURI(authority, EntityContract.PATH_ENTITY, ENTITY);
        sUriMatcher.addURI(authority, EntityContract.PATH_RECENT_ENTITY, RECENT_ENTITY);
        sUriMatcher.addURI(authority, TimesheetContract.PATH_TIMESHEET, TIMER);
    }

    private ItemDbHelper mDbHelper;

    @Override
    public boolean onCreate() {
        // This only creates the helper; the database opens on the first getReadableDatabase or
        // getWritableDatabase call.
        mDbHelper = new ItemDbHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case ENTITY:
                return EntityContract.Entity.CONTENT_TYPE;
            case RECENT_ENTITY:
                return EntityContract.RecentlyViewedEntity.CONTENT_TYPE;
            case TIMER:
                return TimesheetContract.Timer.CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDbHelper.getReadableDatabase().query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDbHelper.getWritableDatabase().insert(getTable(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure, which becomes a null URI. Otherwise the new
        // row id is appended, so id 7 gives .../entity/7.
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    /**
     * Inserts all rows in one transaction. A row whose _id is already stored replaces it.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = getTable(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count = 0;
        // A single transaction commits the whole batch at once instead of once per row. A row that
        // returns -1 is skipped without rolling back the others.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (db.insertWithOnConflict(table, null, value, SQLiteDatabase.CONFLICT_REPLACE) != -1) {
                    count++;
                }
            }
            // Without this mark, endTransaction rolls back every row, which is what happens when
            // an exception leaves the loop.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Only rows that were actually stored are counted, so the result can be lower than
        // values.length.
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed; a null selection applies to every row of the table.
        return mDbHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDbHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
    }

    private String getTable(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case ENTITY:
                return EntityContract.Entity.TABLE_NAME;
            case RECENT_ENTITY:
                return EntityContract.RecentlyViewedEntity.TABLE_NAME;
            case TIMER:
                return TimesheetContract.Timer.TABLE_NAME;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }
}
