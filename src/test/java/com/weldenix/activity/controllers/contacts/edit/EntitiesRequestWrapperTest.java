/*
 * Tests the local contact table behind EntitiesRequestWrapper. Rows are seeded straight through
 * the content resolver and its preferences are set by hand; then the wrapper is driven, and what
 * its listener and the table hold is read back. The first test sets the bulk-download flag to
 * check that an interrupted download is offered again. It then clears the flag, saves changes
 * through RoboSpice requests and runs update, so the merge can be checked row by row. The second
 * test seeds tagged rows and checks what a tag filter lets through.
 */
package com.weldenix.activity.controllers.contacts.edit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.Host;
import com.weldenix.activity.controllers.MainActivity;
import com.weldenix.activity.db.EntityContract;
import com.weldenix.activity.models.Company;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.Person;
import com.weldenix.activity.network.PagedEntityResponse;
import com.weldenix.activity.network.requests.SetCompanyRequest;
import com.weldenix.activity.network.requests.SetPersonRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The local contact cache: when it counts as downloaded, and how the delta update merges into it. */
@RunWith(RobolectricTestRunner.class)
public class EntitiesRequestWrapperTest {

    /**
     * Builds a row with only the id, name and flags columns; every other column is left out of the
     * insert.
     */
    private static ContentValues row(int id, String name, int flags) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        values.put("flags", flags);
        return values;
    }

    private static <T> void save(SpiceManager spiceManager, SpiceRequest<T> request) {
        // The one-element array gives the anonymous listener a flag it can set, and the wait below
        // returns only after success. A failure throws from the listener.
        final boolean[] saved = new boolean[1];
        spiceManager.execute(request, new RequestListener<T>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                throw new AssertionError(e);
            }

            @Override
            public void onRequestSuccess(T result) {
                saved[0] = true;
            }
        });
        Host.waitUntil(() -> saved[0]);
    }

    /** A listener that keeps each list of contacts the wrapper shows. */
    private static EntitiesRequestWrapper.WrapperRequestListener keep(final List<List<Entity>> shown) {
        // Only onFinishNew is recorded; the tests read the list delivered as recent and ignore the
        // other callbacks.
        return new EntitiesRequestWrapper.WrapperRequestListener() {
            @Override
            public void onFinish(List<Entity> recent, PagedEntityResponse items) {
            }

            @Override
            public void onFinishUpdate() {
            }

            @Override
            public void onFinishNew(List<Entity> recent, List<Entity> recentlyViewed) {
                shown.add(recent);
            }
        };
    }

    @Test
    public void aCutOffDownloadIsOfferedAgainAndTheDeltaUpdatesAddsAndDropsRows() {
        MainActivity main = Host.logIn();
        SpiceManager spiceManager = main.getSpiceManager();
        ContentResolver resolver = main.getContentResolver();
        // Seeds three rows: one the server will update, one it will delete, and one that no saved
        // change touches.
        resolver.insert(EntityContract.Entity.CONTENT_URI, row(11, "Pat (old name)", 68));
        resolver.insert(EntityContract.Entity.CONTENT_URI, row(10, "Globex Corporation", 36));
        resolver.insert(EntityContract.Entity.CONTENT_URI, row(999, "Only here", 64));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // The last-update time dates the cache, and the test later checks that update moves it
        // forward.
        prefs.edit().putString("pref_entity_last_update", "2000-01-01 00:00:00").putBoolean("request-bulk-cache-flag", true).commit();

        final List<List<Entity>> shown = new ArrayList<>();
        EntitiesRequestWrapper wrapper = new EntitiesRequestWrapper(spiceManager, main);
        wrapper.setWrapperRequestListener(keep(shown));
        // The bulk flag stays set while a download runs: one that was cut off is offered again.
        wrapper.startRequest();
        Host.settle();
        assertTrue(Host.dialogTexts().contains("Download Contacts"));
        ShadowDialog.getLatestDialog().dismiss();
        // Declining the offer leaves the listener without a list, so no cached rows are delivered
        // while a download counts as pending.
        assertTrue(shown.isEmpty());

        // Since the last update Pat is saved again, Nell is added and Globex is deleted.
        prefs.edit().putBoolean("request-bulk-cache-flag", false).commit();
        Company globex = new Company(10, "Globex Corporation");
        globex.setDelete(true);
        Person nell = new Person();
        nell.setFirstName("Nell");
        // Each save waits for the server's reply, so all three changes exist before update asks
        // for them.
        save(spiceManager, new SetPersonRequest(new Person(11, "Pat Person")));
        save(spiceManager, new SetPersonRequest(nell));
        save(spiceManager, new SetCompanyRequest(globex));
        wrapper.update();
        // update delivers its merged list once through onFinishNew, which this wait counts.
        Host.waitUntil(() -> shown.size() == 1);

        Map<Integer, String> rows = new HashMap<>();
        Cursor cursor = resolver.query(EntityContract.Entity.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            // Keys rows by id, with name and email as the value, so a missing email shows up as
            // "null" in the string.
            rows.put(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("name"))
                    + " " + cursor.getString(cursor.getColumnIndex("email")));
        }
        cursor.close();
        // The server's version of id 11 replaces the local name and fills in the email.
        assertEquals("Pat Person pat@globex.example", rows.get(11));
        // The new person arrives with no email.
        assertTrue(rows.containsValue("Nell null"));
        // No row for id 1 arrives, and the deleted id 10 is removed.
        assertFalse(rows.containsKey(1));
        assertFalse(rows.containsKey(10));
        // A row that no change mentions survives the merge untouched.
        assertEquals("Only here null", rows.get(999));
        // The delivered list holds as many contacts as the table has rows.
        assertEquals(rows.size(), shown.get(0).size());
        assertNotEquals("2000-01-01 00:00:00", prefs.getString("pref_entity_last_update", ""));
    }

    @Test
    public void aTagFilterMatchesWholeTagIdsOnly() {
        MainActivity main = Host.logIn();
        ContentValues partner = row(21, "Tagged partner", 68);
        // Tag lists are comma-separated ids. The filter must match an id as a whole entry, never
        // as digits inside a longer id such as 12.
        partner.put("tags", "1,2");
        ContentValues other = row(22, "Tagged twelve", 68);
        other.put("tags", "12");
        main.getContentResolver().insert(EntityContract.Entity.CONTENT_URI, partner);
        main.getContentResolver().insert(EntityContract.Entity.CONTENT_URI, other);
        // A last-update time marks the cache as downloaded, so startRequest shows the local rows.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("pref_entity_last_update", "2000-01-01 00:00:00").commit();

        List<List<Entity>> shown = new ArrayList<>();
        EntitiesRequestWrapper wrapper = new EntitiesRequestWrapper(main.getSpiceManager(), main);
        wrapper.setRequestFlags(0, 2);
        wrapper.setWrapperRequestListener(keep(shown));
        wrapper.startRequest();
        // This is read without waiting, so the filtered cached list must reach onFinishNew before
        // startRequest returns.
        assertEquals(1, shown.get(0).size());
        assertEquals("Tagged partner", shown.get(0).get(0).getName());
    }
}
