/*
 * Defines the local SQLite schema and content URIs for two entity tables. One table holds recently
 * viewed entities with a rank column, and the other is a plain entity table with the same columns
 * minus rank. Each nested class pairs its table name, column names, CREATE and DROP statements and
 * a content URI. ItemDbHelper runs these statements on create and upgrade. The shared column names
 * in Entity are taken from RecentlyViewedEntity, so renaming one renames both.
 */
package com.weldenix.activity.db;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Manage Entities in local sqlite
 */
public final class EntityContract {
    /**
     * Authority shared by both tables. TimesheetContract declares the same value, so the two must
     * change together.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://com.weldenix.activity.app");
    /**
     * PATH_RECENT_ENTITY matches its table name, but PATH_ENTITY ("entity") differs from
     * Entity.TABLE_NAME ("simple_entity").
     */
    public static final String PATH_RECENT_ENTITY = "recent_entity";
    public static final String PATH_ENTITY = "entity";
    /**
     * The type fragments carry a leading space, so concatenation yields text such as "name TEXT,".
     */
    private static final String COMMA_SEP = ",";
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String DROP_TEXT = "DROP TABLE IF EXISTS ";

    public EntityContract() {}

    /**
     * BaseColumns supplies _ID, which both CREATE statements use as the integer primary key.
     */
    public static abstract class RecentlyViewedEntity implements BaseColumns  {
        public static final String TABLE_NAME = "recent_entity";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_RELATED_COMPANIES = "related_companies";
        public static final String COLUMN_NAME_EMAIL = "email";
        public static final String COLUMN_NAME_FLAGS = "flags";
        public static final String COLUMN_NAME_TAGS = "tags";
        public static final String COLUMN_NAME_RANK = "rank";

        /**
         * MIME type for a directory of rows, built from the authority and the recent-entity path.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/com.weldenix.activity.app/" + EntityContract.PATH_RECENT_ENTITY;

        public static final Uri CONTENT_URI =
                EntityContract.BASE_CONTENT_URI.
                        buildUpon().appendPath(EntityContract.PATH_RECENT_ENTITY).
                        build();

        /**
         * Produces "CREATE TABLE recent_entity (_id INTEGER PRIMARY KEY,name
         * TEXT,related_companies TEXT,email TEXT,flags INTEGER,tags INTEGER,rank INTEGER )". Flags
         * and tags are declared INTEGER, not TEXT.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + INTEGER_TYPE + " PRIMARY KEY," +
                        COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_RELATED_COMPANIES + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_EMAIL + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_FLAGS + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_NAME_TAGS + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_NAME_RANK + INTEGER_TYPE +
                        " )";

        /**
         * IF EXISTS lets the drop run even when the table was never created.
         */
        public static final  String DROP_TABLE =
                DROP_TEXT + TABLE_NAME;

        public static Uri buildEntityUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static abstract class Entity implements BaseColumns  {
        public static final String TABLE_NAME = "simple_entity";
        /**
         * These column names reuse the recent table's constants, so code reading these columns
         * works on either table.
         */
        public static final String COLUMN_NAME_NAME = RecentlyViewedEntity.COLUMN_NAME_NAME;
        public static final String COLUMN_NAME_RELATED_COMPANIES = RecentlyViewedEntity.COLUMN_NAME_RELATED_COMPANIES;
        public static final String COLUMN_NAME_EMAIL = RecentlyViewedEntity.COLUMN_NAME_EMAIL;
        public static final String COLUMN_NAME_FLAGS = RecentlyViewedEntity.COLUMN_NAME_FLAGS;
        public static final String COLUMN_NAME_TAGS = RecentlyViewedEntity.COLUMN_NAME_TAGS;

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/com.weldenix.activity.app/" + EntityContract.PATH_ENTITY;

        public static final Uri CONTENT_URI =
                EntityContract.BASE_CONTENT_URI.
                buildUpon().appendPath(EntityContract.PATH_ENTITY).
                build();

        /**
         * Same layout as the recent table but without rank, so a rank value cannot be stored here.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + INTEGER_TYPE + " PRIMARY KEY," +
                        COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_RELATED_COMPANIES + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_EMAIL + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_FLAGS + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_NAME_TAGS + INTEGER_TYPE +
                        " )";

        public static final  String DROP_TABLE =
                DROP_TEXT + TABLE_NAME;

        public static Uri buildEntityUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }


}
