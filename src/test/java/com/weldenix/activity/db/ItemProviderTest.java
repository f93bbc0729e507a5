/*
 * Exercises the app's content provider through the Robolectric application's ContentResolver,
 * which routes each call by URI. Both contact tables take a bulk insert, a second insert that
 * reuses an id, a query filtered on a flag bit and a delete. The timer table goes through insert,
 * update, read and delete. The tests share only the resolver; each one builds its own rows and
 * checks the counts the provider returns.
 */
package com.weldenix.activity.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ItemProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Builds one contact row with a fixed id, so a later insert with the same id lands on the
     * existing row. Flags are always 64, so every row built here matches the flag-bit count in the
     * test.
     */
    private static ContentValues entity(long id, String name) {
        ContentValues values = new ContentValues();
        values.put(EntityContract.Entity._ID, id);
        values.put(EntityContract.Entity.COLUMN_NAME_NAME, name);
        values.put(EntityContract.Entity.COLUMN_NAME_FLAGS, 64);
        return values;
    }

    /**
     * Runs a query with no projection or sort order and returns its row count, and
     * try-with-resources closes the cursor. A null selection counts the whole table.
     */
    private int count(Uri uri, String selection, String... args) {
        try (Cursor cursor = resolver.query(uri, null, selection, args, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void contactTablesTakeBulkInsertsThatReplaceRowsById() {
        // The same steps run against both URIs, so both tables must accept the same columns and
        // treat a repeated id the same way.
        for (Uri uri : new Uri[]{EntityContract.Entity.CONTENT_URI, EntityContract.RecentlyViewedEntity.CONTENT_URI}) {
            assertEquals(2, resolver.bulkInsert(uri, new ContentValues[]{entity(7, "Ann"), entity(8, "Bob")}));
            // Inserting id 7 again still counts as 1 inserted. The query below then reads the new
            // name, and the later counts show the table still holds two rows, so the old row was
            // replaced rather than added to.
            assertEquals(1, resolver.bulkInsert(uri, new ContentValues[]{entity(7, "Anna")}));
            try (Cursor cursor = resolver.query(uri, new String[]{"name"}, "_id = ?", new String[]{"7"}, "name")) {
                cursor.moveToFirst();
                assertEquals("Anna", cursor.getString(0));
            }
            // The 64 is bound to the bitwise AND in the selection; both remaining rows were built
            // with flags 64, so the count is 2.
            assertEquals(2, count(uri, "flags & ?", "64"));
            assertEquals(1, resolver.delete(uri, "_id = ?", new String[]{"8"}));
            // Deleting id 8 leaves only id 7 in the table.
            assertEquals(1, count(uri, null));
        }
    }

    @Test
    public void timersAreInsertedUpdatedAndDeleted() {
        // Only the title is set here; insert returns the new row's URI, and its last path segment
        // is the row id.
        ContentValues timer = new ContentValues();
        timer.put(TimesheetContract.Timer.COLUMN_TITLE, "Call");
        Uri row = resolver.insert(TimesheetContract.Timer.CONTENT_URI, timer);
        String id = row.getLastPathSegment();
        ContentValues paused = new ContentValues();
        paused.put(TimesheetContract.Timer.COLUMN_STATE, 2);
        assertEquals(1, resolver.update(TimesheetContract.Timer.CONTENT_URI, paused, "_id = ?", new String[]{id}));
        try (Cursor cursor = resolver.query(TimesheetContract.Timer.CONTENT_URI, null, "_id = ?", new String[]{id}, null)) {
            cursor.moveToFirst();
            assertEquals(2, cursor.getInt(cursor.getColumnIndex(TimesheetContract.Timer.COLUMN_STATE)));
            // The calendar id was never put into the values, yet it reads back as 1, so the row
            // gets it without the insert setting it.
            assertEquals(1, cursor.getInt(cursor.getColumnIndex(TimesheetContract.Timer.COLUMN_CALENDAR_ID)));
        }
        assertEquals(1, resolver.delete(TimesheetContract.Timer.CONTENT_URI, "_id = ?", new String[]{id}));
    }
}
