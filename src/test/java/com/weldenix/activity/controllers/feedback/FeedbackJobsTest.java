/*
 * One Robolectric test sends feedback end to end: it logs in, opens Feedback from the drawer,
 * types an issue and a suggestion, attaches a picture from a gallery set up for the test, saves,
 * and confirms the acknowledgement dialog. It then reads the proposals the server stored by
 * reflection, indexes the proposal's fields by FieldID_CopiedFrom, and compares them with the
 * account data and the typed text. The stored screenshot value is used to download the uploaded
 * file. Gallery serves one file through its static picture field, which attachPicture sets before
 * the app can query it.
 */
package com.weldenix.activity.controllers.feedback;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weldenix.activity.Host;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Send feedback with a screenshot; the admin host keeps it as a proposal. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobsTest {

    @Test
    public void feedbackWithAScreenshotIsSavedAsAProposal() throws Exception {
        MainActivity main = Host.logIn();
        Host.drawer(main, "Feedback");
        FeedbackActivity feedback = Host.follow(main);
        String issue = feedback.getString(R.string.hint_feedback_issue);
        // The form is ready once the issue hint shows, wrapped in brackets, among the screen
        // texts.
        Host.waitUntil(() -> Host.texts(feedback).contains("[" + issue + "]"));
        Host.type(feedback, issue, "The app stops when I save a task");
        Host.type(feedback, feedback.getString(R.string.hint_feedback_suggestion), "A dark theme");
        attachPicture(feedback);

        // Calls the menu handler directly with a RoboMenuItem for the save id, not through a
        // shadow menu click.
        feedback.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        Host.waitUntil(() -> Host.dialogTexts().contains(feedback.getString(R.string.feedback_ack_message)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        // Confirming the acknowledgement dialog must close the feedback screen.
        assertTrue(feedback.isFinishing());

        // Reads the first proposal the server holds and checks it against what was just sent.
        JsonObject proposal = storedProposals().values().iterator().next();
        assertEquals(FeedbackActivity.PROPOSAL_NAME, proposal.get("Name").getAsString());
        Map<Integer, String> values = new HashMap<>();
        for (JsonElement field : proposal.getAsJsonArray("Fields")) {
            JsonObject f = field.getAsJsonObject();
            // A field with no Value is recorded as an empty string, so a missing value fails the
            // comparison below and does not throw.
            values.put(f.get("FieldID_CopiedFrom").getAsInt(), f.has("Value") ? f.get("Value").getAsString() : "");
        }
        assertEquals("acme.company.example", values.get(FeedbackActivity.FIELD_DOMAIN));
        assertEquals("admin@acme.example", values.get(FeedbackActivity.FIELD_EMAIL));
        assertEquals("Alice Admin", values.get(FeedbackActivity.FIELD_NAMES));
        assertEquals("The app stops when I save a task", values.get(FeedbackActivity.FIELD_ISSUE));
        assertEquals("A dark theme", values.get(FeedbackActivity.FIELD_SUGGESTION));
        // The screenshot field holds the reference passed to SendFile; a non-empty download shows
        // the picture was uploaded and stored.
        try (InputStream screenshot = new URL("https://admin.company.example/?SendFile=" + values.get(FeedbackActivity.FIELD_SCREENSHOT)).openStream()) {
            assertTrue(screenshot.readAllBytes().length > 0);
        }
    }

    /** Taps the photo chooser, picks "Choose Picture" and returns a picture from a gallery app. */
    private static void attachPicture(FeedbackActivity feedback) throws Exception {
        // Writes a 40 by 30 red PNG to the cache directory for the gallery to serve.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bug.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.picture = picture;
        // Registers the provider under the same authority as the content Uri returned below, so
        // the app's reads reach Gallery.
        Robolectric.setupContentProvider(Gallery.class, "org.example.gallery");
        ComponentName gallery = new ComponentName("org.example.gallery", "org.example.gallery.Pick");
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        // Adds a gallery activity with a default-category ACTION_PICK filter for images, so the
        // app's pick intent resolves to it.
        shadowOf(feedback.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(feedback.getPackageManager()).addIntentFilterForActivity(gallery, filter);

        Host.tap(feedback, feedback.getString(R.string.label_photo));
        Host.settle();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the "Choose Picture" entry; no view is passed because only the position
        // matters here.
        chooser.getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the pick with a content Uri that the app then resolves through Gallery's query
        // and openFile.
        shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://org.example.gallery/1")));
    }

    /** A gallery app's provider, with one picture. */
    public static class Gallery extends ContentProvider {
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Ignores every argument and returns one row with the picture's name, its size in
            // bytes and orientation 0.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.SIZE, MediaStore.Images.ImageColumns.ORIENTATION});
            cursor.addRow(new Object[]{picture.getName(), picture.length(), 0});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Hands out a read-only descriptor on the file, whatever Uri or mode is asked for.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The proposals the replacement server keeps (it has no call that lists them). */
    @SuppressWarnings("unchecked")
    private static Map<Integer, JsonObject> storedProposals() throws Exception {
        // Reads the private "store" field from the running server instance that Host.server
        // returns.
        Field store = StubServer.class.getDeclaredField("store");
        store.setAccessible(true);
        Object records = store.get(Host.server());
        // Invokes the store's private "all" method for the "proposal" kind, which returns the
        // stored records keyed by integer id.
        Method all = records.getClass().getDeclaredMethod("all", String.class);
        all.setAccessible(true);
        return (Map<Integer, JsonObject>) all.invoke(records, "proposal");
    }
}
