/*
 * Defines the SQLite table for timers and its content URI. It gives column names, a CREATE
 * statement with column defaults and a DROP statement, which ItemDbHelper runs. The base URI
 * matches EntityContract's, so timers sit beside the entity tables under one authority.
 */
package com.weldenix.activity.db;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines tables for timesheet db
 */
public final class TimesheetContract {
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://com.weldenix.activity.app");
    /**
     * Path "timer" differs from the table name "timers".
     */
    public static final String PATH_TIMESHEET = "timer";
    private static final String COMMA_SEP = ",";
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    /**
     * The leading space makes the default read as "state INTEGER DEFAULT 0".
     */
    private static final String DEFAULT = " DEFAULT";
    private static final String DROP_TEXT = "DROP TABLE IF EXISTS ";

    public TimesheetContract() {}

    public static abstract class Timer implements BaseColumns  {
        public static final String TABLE_NAME = "timers";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_ACTIVITY_ID = "activity_id";
        public static final String COLUMN_STATE = "state";
        public static final String COLUMN_START_TIME = "start_time";
        public static final String COLUMN_PAUSE_LENGTH = "pause_length";
        public static final String COLUMN_PAUSE_TIME = "pause_time";
        public static final String COLUMN_OWNER_ID = "owner_id";
        public static final String COLUMN_OWNER_NAME = "owner_name";
        public static final String COLUMN_CALENDAR_ID = "calendar_id";
        /**
         * Stored as TEXT, unlike the INTEGER start_time column.
         */
        public static final String COLUMN_DATE_START = "date_start";
        public static final String COLUMN_ATTACHED_TO_ID = "attached_to_id";
        public static final String COLUMN_ATTACHED_TO_NAME = "attached_to_name";
        public static final String COLUMN_ATTACHED_TO_FLAGS = "attached_to_flags";
        public static final String COLUMN_CLIENT_ID = "client_id";
        public static final String COLUMN_CLIENT_NAME = "client_name";

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/com.weldenix.activity.app/" + PATH_TIMESHEET;

        public static final Uri CONTENT_URI =
                TimesheetContract.BASE_CONTENT_URI.
                        buildUpon().appendPath(TimesheetContract.PATH_TIMESHEET).
                        build();

        /**
         * Columns with DEFAULT get that value when an insert omits them: state, pause_length,
         * pause_time, owner_id, attached_to_id and client_id start at 0, and calendar_id starts at
         * 1. The remaining columns (title, activity_id, start_time, owner_name, date_start,
         * attached_to_name, attached_to_flags and client_name) start as NULL.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + INTEGER_TYPE + " PRIMARY KEY," +
                COLUMN_TITLE + TEXT_TYPE + COMMA_SEP +
                COLUMN_ACTIVITY_ID + INTEGER_TYPE + COMMA_SEP +
                COLUMN_STATE + INTEGER_TYPE + DEFAULT + " 0" + COMMA_SEP +
                COLUMN_START_TIME + INTEGER_TYPE + COMMA_SEP +
                COLUMN_PAUSE_LENGTH + INTEGER_TYPE + DEFAULT + " 0" + COMMA_SEP +
                COLUMN_PAUSE_TIME + INTEGER_TYPE + DEFAULT + " 0" + COMMA_SEP +
                COLUMN_OWNER_ID + INTEGER_TYPE + DEFAULT + " 0" + COMMA_SEP +
                COLUMN_OWNER_NAME + TEXT_TYPE + COMMA_SEP +
                COLUMN_CALENDAR_ID + INTEGER_TYPE + DEFAULT + " 1" + COMMA_SEP +
                COLUMN_DATE_START + TEXT_TYPE + COMMA_SEP +
                COLUMN_ATTACHED_TO_ID + INTEGER_TYPE + DEFAULT + " 0" + COMMA_SEP +
                COLUMN_ATTACHED_TO_NAME + TEXT_TYPE + COMMA_SEP +
                COLUMN_ATTACHED_TO_FLAGS + INTEGER_TYPE + COMMA_SEP +
                COLUMN_CLIENT_ID + INTEGER_TYPE + DEFAULT + " 0" + COMMA_SEP +
                COLUMN_CLIENT_NAME+ TEXT_TYPE +
                " )";

        public static Uri buildEntityUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /**
         * IF EXISTS lets ItemDbHelper.onUpgrade run it even when the table is absent.
         */
        public static final  String DROP_TABLE =
                DROP_TEXT + TABLE_NAME;
    }
}
