/*
 * Drives the add grid dialog inside a logged-in MainActivity and checks the results through server
 * calls. It attaches a gallery image to a lead, attaches a camera photo to a contact, tries a
 * camera photo with no parent, and starts a timer. Host launches, settles, waits and taps entries
 * in dialogs, while call and installCamera come from SharedJobsTest. The gallery path needs a
 * provider under the "media" authority that maps the picked URI to a file path, plus an activity
 * registered for ACTION_PICK on images. Photo results are delivered through receiveResult on the
 * activity's shadow. Success or failure of an upload is read from the latest toast.
 */
package com.weldenix.activity.widgets;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.JsonArray;
import com.weldenix.activity.Host;
import com.weldenix.activity.controllers.MainActivity;
import com.weldenix.activity.controllers.timesheets.edit.TimesheetAddEditActivity;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.LeadResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import static com.weldenix.activity.controllers.SharedJobsTest.call;
import static com.weldenix.activity.controllers.SharedJobsTest.installCamera;
import static com.weldenix.activity.Host.tapInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The add grid's photo upload to each kind of parent, and its other branches. */
@RunWith(RobolectricTestRunner.class)
public class GridViewDialogFragmentTest {

    /** The phone's media store as the gallery's answer reads it: the file behind a picked image. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static so the test can set the file path before the provider is set up; every query
         * returns it.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * URI, projection and selection are all ignored; the answer is always one row with one
         * DATA column.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aPictureFromTheGalleryIsAttachedToTheLead() throws Exception {
        MainActivity main = Host.logIn();
        LeadResponse lead = new LeadResponse();
        // SetLead creates the lead on the server, and its new LeadID is copied onto the local
        // LeadResponse so the grid has a lead to attach to.
        lead.setLeadID(call("SetLead", "{\"lead\":{\"Name\":\"Ferry tender\",\"Owner\":{\"EntityID\":1}}}").getAsJsonObject("d").get("LeadID").getAsInt());
        // The picture goes into the app's files folder, a path the app can open.
        File picture = new File(main.getFilesDir(), "ferry.jpg");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        MediaStoreStandIn.path = picture.getPath();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        // This filter gives an ACTION_PICK for images an activity to resolve to.
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(gallery, filter);

        GridViewDialogFragment.newInstance(lead).show(main.getSupportFragmentManager(), "dialog");
        Host.settle();
        tapInDialog("Photo");
        tapInDialog("Choose Picture");
        // The pick intent is taken from the shadow and answered with a content URI that the
        // provider maps to the picture.
        Intent pick = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The upload finishes asynchronously, so this waits for the success toast before querying.
        Host.waitUntil(() -> "Photo Uploaded".equals(ShadowToast.getTextOfLatestToast()));

        // The documents query (Types 4096) is narrowed to this lead, and exactly one document
        // named after the file must be found.
        JsonArray documents = call("GetCalendarViewDataPaged", "{\"e\":{\"Types\":4096,\"LeadID_Related\":" + lead.getLeadID() + "}}")
                .getAsJsonObject("d").getAsJsonArray("Results");
        assertEquals(1, documents.size());
        assertEquals("ferry.jpg", documents.get(0).getAsJsonObject().get("Name").getAsString());
    }

    @Test
    public void aCameraPhotoIsAttachedToTheContactWithoutAParentNothingIsSentAndTheTimerItemStartsATimer() throws Exception {
        MainActivity main = Host.logIn();
        installCamera(main);

        // The contact with id 10 is the parent; with RESULT_OK, takePhoto writes a JPEG to the
        // camera's output URI.
        takePhoto(main, GridViewDialogFragment.newInstance(new Entity(10, "Globex Corporation")), Activity.RESULT_OK);
        Host.waitUntil(() -> "Photo Uploaded".equals(ShadowToast.getTextOfLatestToast()));
        // Documents are looked up through both the member-or-owner and the relation id 10.
        JsonArray documents = call("GetCalendarViewDataPaged", "{\"e\":{\"Types\":4096,\"EntityID_MemberOrOwner\":10,\"EntityID_Relation\":10}}")
                .getAsJsonObject("d").getAsJsonArray("Results");
        assertEquals(1, documents.size());

        // The total before the parentless attempts, so the check below shows they add nothing.
        int sent = documents();
        // Resetting clears the earlier success toast, so the null check sees only toasts from the
        // cancelled attempt.
        ShadowToast.reset();
        // A cancelled camera result shows no toast at all.
        takePhoto(main, GridViewDialogFragment.newInstance(), Activity.RESULT_CANCELED);
        Host.settle();
        assertNull(ShadowToast.getTextOfLatestToast());
        // With no parent, a photo that was taken is reported as unattachable, and the document
        // count stays the same.
        takePhoto(main, GridViewDialogFragment.newInstance(), Activity.RESULT_OK);
        Host.waitUntil(() -> "Unable to attach selected photo".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(sent, documents());

        GridViewDialogFragment.newInstance().show(main.getSupportFragmentManager(), "timer");
        Host.settle();
        tapInDialog("Timesheet");
        tapInDialog("Start a timer");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TimesheetAddEditActivity.class.getName(), started.getComponent().getClassName());
        // The timer entry opens TimesheetAddEditActivity with timesheet-type 2.
        assertEquals(2, started.getIntExtra("timesheet-type", 0));
    }

    private static int documents() {
        // RecordCount counts documents across all pages rather than only the returned page.
        return call("GetCalendarViewDataPaged", "{\"e\":{\"Types\":4096}}").getAsJsonObject("d").get("RecordCount").getAsInt();
    }

    private static void takePhoto(MainActivity main, GridViewDialogFragment grid, int result) throws Exception {
        // Each show gets a tag that differs by result and time, so successive dialogs on the same
        // manager do not share one.
        grid.show(main.getSupportFragmentManager(), "dialog-" + result + System.nanoTime());
        Host.settle();
        tapInDialog("Photo");
        tapInDialog("Take Photo");
        Intent camera = shadowOf(main).getNextStartedActivity();
        // Only a successful result writes a JPEG to the URI that the camera intent names in
        // EXTRA_OUTPUT, and the app reads the photo from there.
        if (result == Activity.RESULT_OK) {
            try (OutputStream out = main.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", out);
            }
        }
        // The result intent is null, so the photo can only come from the output URI.
        shadowOf(main).receiveResult(camera, result, null);
    }
}
