/*
 * Walks jobs shared by many screens, starting from login. These are adding each kind of record
 * from a project's add grid, taking and uploading a photo, downloading documents from a card, the
 * activity stream and a file custom field, and filling a form through its pickers and rich-text
 * editor. The phone's own parts are simulated: a DownloadManager shadow reports requests with the
 * status the test sets, finish writes the file and broadcasts completion, answerPermission
 * delivers the dialog's answer, and a fake camera stands in for another app. Because Host.launch
 * gives no controller, open and back move screens through pause, stop, result, restart and resume
 * by reflection. Server state is checked outside the app through call and get.
 */
package com.weldenix.activity.controllers;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weldenix.activity.Host;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.discussions.DiscussionAddEditActivity;
import com.weldenix.activity.controllers.expenses.edit.ExpenseAddEditActivity;
import com.weldenix.activity.controllers.leads.edit.LeadAddEditActivity;
import com.weldenix.activity.controllers.projects.edit.ProjectAddEditActivity;
import com.weldenix.activity.controllers.cases.edit.CaseAddEditActivity;
import com.weldenix.activity.controllers.events.edit.EventAddEditActivity;
import com.weldenix.activity.controllers.tasks.edit.TaskAddEditActivity;
import com.weldenix.activity.controllers.timesheets.edit.TimesheetAddEditActivity;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.widgets.cards.ActivityStreamItemCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static com.weldenix.activity.Host.tapInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding something linked to a record, or a photo; downloading a document; and the pickers and
 * the rich-text editor inside a form, from the app's start against the replacement server. The
 * parent record of the adding and downloading is a project, opened from the project list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SharedJobsTest.FinishedDownloads.class)
public class SharedJobsTest {

    /** The grid's items and the form each opens, in the grid's order (the photo aside). */
    private static final Map<String, Class<?>> FORMS = new LinkedHashMap<>();

    static {
        // A LinkedHashMap, so the loop below visits the items in insertion order, the order the
        // grid shows them.
        FORMS.put("Discussion", DiscussionAddEditActivity.class);
        FORMS.put("Note", NoteAddEditActivity.class);
        FORMS.put("Event", EventAddEditActivity.class);
        FORMS.put("Lead", LeadAddEditActivity.class);
        FORMS.put("Project", ProjectAddEditActivity.class);
        FORMS.put("Case", CaseAddEditActivity.class);
        FORMS.put("Task", TaskAddEditActivity.class);
        FORMS.put("Timesheet", TimesheetAddEditActivity.class);
        FORMS.put("Expense", ExpenseAddEditActivity.class);
    }

    @Test
    public void eachGridItemAddsItsRecordUnderTheProjectAndAPhotoIsUploadedToIt() throws Exception {
        MainActivity main = Host.logIn();
        int projectId = openNewProject(main, "Harbour works");

        for (Map.Entry<String, Class<?>> item : FORMS.entrySet()) {
            // The add menu item opens the grid dialog, whose item is then tapped by its label.
            shadowOf(main).clickMenuItem(R.id.add);
            Host.settle();
            tapInDialog(item.getKey());
            Host.settle();
            // Only the timesheet asks a further question; after Manual entry its form gets
            // timesheet-type 1, while every other form gets the default 0.
            if (item.getKey().equals("Timesheet")) {
                tapInDialog("Manual entry");
            }
            Intent started = shadowOf(main).peekNextStartedActivity();
            assertEquals(item.getKey().equals("Timesheet") ? 1 : 0, started.getIntExtra("timesheet-type", 0));
            assertEquals(item.getValue().getName(), started.getComponent().getClassName());
            // primary_key 0 opens the form for a new record, and parent_entry carries the project
            // opened above, matched by its entry id.
            assertEquals(0, started.getIntExtra("primary_key", -1));
            assertEquals(projectId, ((EntrySearchResponse) started.getParcelableExtra("parent_entry")).getEntryID());
            Activity form = open(main);
            // The form builds its fields asynchronously; the Title field appearing is the sign it
            // is ready.
            Host.waitUntil(() -> field(form, "Title") != null);
            // Only the discussion is first saved empty, to check that the required title keeps the
            // form open.
            if (item.getKey().equals("Discussion")) {
                shadowOf(form).clickMenuItem(R.id.save);
                Host.waitUntil(() -> Host.texts(form).contains("Title is required"));
                assertFalse(form.isFinishing());
            }
            enter(form, "Title", "Harbour " + item.getKey().toLowerCase());
            // The event's dates are on the Details tab; both ends are set to today before saving.
            if (item.getKey().equals("Event")) {
                Host.tap(form, "Details");
                Host.texts(form);
                pickToday(form, R.id.date_from);
                pickToday(form, R.id.date_to);
            }
            shadowOf(form).clickMenuItem(R.id.save);
            Host.waitUntil(form::isFinishing);
            // back returns the form's result to the main screen and resumes it for the next item.
            back(form, main);
        }

        // The photo: the camera writes the picture where the app asks, then hands the result back.
        installCamera(main);
        // installCamera above makes ACTION_IMAGE_CAPTURE resolve, so Take Photo can start it.
        shadowOf(main).clickMenuItem(R.id.add);
        Host.settle();
        tapInDialog("Photo");
        tapInDialog("Take Photo");
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Plays the camera: a 2000x1500 JPEG is written to the EXTRA_OUTPUT URI that the app
        // chose.
        try (OutputStream out = main.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            ImageIO.write(new BufferedImage(2000, 1500, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        // The result carries no data intent; the app reads the picture from the URI it passed.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        Host.waitUntil(() -> "Photo Uploaded".equals(ShadowToast.getTextOfLatestToast()));

        Host.drawer(main, "Projects");
        Host.tap(main, "Harbour works");
        Host.waitUntil(() -> Host.texts(main).contains("Activity Stream"));
        Host.tap(main, "Activity Stream");
        // Nine cards: the eight linked records other than the lead, plus the photo.
        Host.waitUntil(() -> stream(main).size() >= 9);
        List<String> stream = stream(main);
        assertTrue(stream.toString(), stream.containsAll(Arrays.asList("Harbour discussion", "Harbour note", "Harbour event",
                "Harbour project", "Harbour case", "Harbour task", "Harbour timesheet", "Harbour expense")));
        // A lead takes only its parent's contact (none here), so it is saved on its own.
        assertEquals(1, call("GetLeadSearchResults2", "{\"e\":{\"Keywords\":\"Harbour lead\",\"FetchSize\":5}}")
                .getAsJsonObject("d").get("RecordCount").getAsInt());
        // The uploaded photo's card is the one whose name has the file-name prefix below; the last
        // match is kept.
        String photo = null;
        for (String name : stream) {
            if (name.startsWith("WELDENIX_JPEG_")) {
                photo = name;
            }
        }
        assertNotNull(photo);
        // Scaled from 2000x1500 to 1000x750 before it was sent, as a JPEG.
        byte[] stored = get("https://acme.company.example/?SendFile=" + Uri.encode(photo));
        // A JPEG file starts with the bytes 0xFF 0xD8, its start-of-image marker.
        assertEquals((byte) 0xFF, stored[0]);
        assertEquals((byte) 0xD8, stored[1]);
        assertEquals(1000, ImageIO.read(new ByteArrayInputStream(stored)).getWidth());
    }

    @Test
    public void aDocumentDownloadsFromItsCardAndFromTheActivityStreamWhichOpensItAndAFileFieldDownloads() throws Exception {
        MainActivity main = Host.logIn();
        int projectId = openNewProject(main, "Dock survey");
        // Both documents carry the same Base64 text, so each download below is checked against
        // "survey notes".
        String text = Base64.getEncoder().encodeToString("survey notes".getBytes(StandardCharsets.UTF_8));
        // The documents are stored on the server directly; the second one, with a
        // DocumentID_LinkedFrom value, is what the Custom Fields tab shows as contract.pdf.
        call("SetDocument", "{\"doc\":{\"EntryID\":" + projectId + ",\"Name\":\"survey.txt\",\"Base64String\":\"" + text + "\"}}");
        call("SetDocument", "{\"doc\":{\"EntryID\":" + projectId + ",\"DocumentID_LinkedFrom\":122,\"Name\":\"contract.pdf\",\"Base64String\":\"" + text + "\"}}");

        // The project's card in the list: its attachments, where the first tap asks for the storage permission.
        Host.drawer(main, "Projects");
        main.findViewById(R.id.expand_attachments).performClick();
        Host.waitUntil(() -> Host.find(main, "survey.txt") != null);
        // The first tap only asks for the storage permission; once it is granted, the second tap
        // enqueues the download.
        clickView(Host.find(main, "survey.txt"));
        answerPermission(main, true);
        clickView(Host.find(main, "survey.txt"));
        // Requests are read back by index in their enqueue order in this test: 0 from the card, 1
        // from the stream, 2 from the custom field.
        ShadowDownloadManager.ShadowRequest card = shadowOf(shadowOf(downloads(main)).getRequest(0));
        assertEquals("survey notes", new String(get(card.getUri().toString()), StandardCharsets.UTF_8));
        // The card's download goes to the shared Download folder under the file's name.
        assertTrue(card.getDestination().getPath().endsWith("/Download/survey.txt"));

        Host.tap(main, "Dock survey");
        Host.waitUntil(() -> Host.texts(main).contains("Activity Stream"));
        Host.tap(main, "Activity Stream");
        // The newer contract.pdf may stand above it, with survey.txt below the fold.
        Host.waitUntil(() -> Host.scrollTo(main, "survey.txt") != null);
        // The scrollTo wait above has brought survey.txt into view once the stream loaded; it is
        // clicked through its card.
        clickView(Host.find(main, "survey.txt"));
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads(main)).getRequest(1));
        assertTrue(request.getUri().toString().startsWith("https://acme.company.example/?SendFile="));
        // Writes the file, then announces id 1, the stream's own request, which makes the app ask
        // the system to show the file.
        finish(main, request, 1);
        Intent opened = opened(main);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The view intent carries the type for a .txt file and a file path that holds the
        // downloaded text.
        assertEquals("text/plain", opened.getType());
        assertEquals("survey notes", new String(Files.readAllBytes(new File(opened.getData().getPath()).toPath()), StandardCharsets.UTF_8));

        // The file custom field's link downloads into the app's own Downloads folder.
        Host.tap(main, "Custom Fields");
        Host.settle();
        TextView link = (TextView) findText(main.getWindow().getDecorView(), "contract.pdf");
        Spanned spanned = (Spanned) link.getText();
        // Fires the link's first ClickableSpan directly, as a tap on the linked text would.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(link);
        ShadowDownloadManager.ShadowRequest field = shadowOf(shadowOf(downloads(main)).getRequest(2));
        assertEquals("survey notes", new String(get(field.getUri().toString()), StandardCharsets.UTF_8));
        // This link downloads into the app-specific external folder, not the shared one.
        assertTrue(field.getDestination().getPath().endsWith("/Android/data/com.weldenix.activity/Download/contract.pdf"));
    }

    @Test
    public void aRefusedPermissionDownloadsNothingAndTheStreamOpensOnlyItsOwnSuccessfulDownload() {
        MainActivity main = Host.logIn();
        // The project is created on the server, not in the app, and then found in the list by
        // name.
        int projectId = call("SetProject", "{\"p\":{\"Name\":\"Slipway\",\"Owner\":{\"EntityID\":1}}}").getAsJsonObject("d").get("EntryID").getAsInt();
        call("SetDocument", "{\"doc\":{\"EntryID\":" + projectId + ",\"Name\":\"slip.txt\",\"Base64String\":\"c2xpcA==\"}}");
        Host.drawer(main, "Projects");
        Host.tap(main, "Slipway");
        Host.waitUntil(() -> Host.texts(main).contains("Activity Stream"));
        Host.tap(main, "Activity Stream");
        Host.waitUntil(() -> Host.find(main, "slip.txt") != null);

        clickView(Host.find(main, "slip.txt"));
        answerPermission(main, false);
        // A refused permission enqueues nothing.
        assertEquals(0, shadowOf(downloads(main)).getRequestCount());

        // The next tap asks again; granting this time enqueues request 0.
        clickView(Host.find(main, "slip.txt"));
        answerPermission(main, true);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads(main)).getRequest(0));
        // Id 5 belongs to no download of this stream, so a completion for it opens nothing.
        finish(main, request, 5);
        assertNull(opened(main));
        // The app's own download, id 0, now completes as failed. The toast shows the status and
        // the reason column, which the shadow fixes at 404, and nothing is opened.
        request.setStatus(DownloadManager.STATUS_FAILED);
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        Host.settle();
        assertEquals("FAILED: 404", ShadowToast.getTextOfLatestToast());
        assertNull(opened(main));
    }

    @Test
    public void theFormsPickersAndTheRichTextEditorHandTheirChoicesBack() {
        MainActivity main = Host.logIn();
        // The lead and the project are created on the server so that the pickers have them to
        // offer.
        int leadId = call("SetLead", "{\"lead\":{\"Name\":\"Quay extension\",\"Owner\":{\"EntityID\":1}}}")
                .getAsJsonObject("d").get("LeadID").getAsInt();
        int projectId = call("SetProject", "{\"p\":{\"Name\":\"Quay works\",\"Owner\":{\"EntityID\":1}}}")
                .getAsJsonObject("d").get("EntryID").getAsInt();

        Host.drawer(main, "Expenses");
        shadowOf(main).clickMenuItem(R.id.add);
        Activity form = open(main);
        Host.waitUntil(() -> field(form, "Title") != null);
        enter(form, "Title", "Quay fencing");
        // Tapping the description opens the rich-text editor; its saved text comes back to the
        // form as a result and is stored as the expense's DescriptionHtml.
        form.findViewById(R.id.description).performClick();
        Activity editor = open(form);
        ((EditText) editor.findViewById(R.id.editor)).setText("Posts and wire");
        shadowOf(editor).clickMenuItem(R.id.save);
        Host.waitUntil(editor::isFinishing);
        back(editor, form);

        Host.tap(form, "Details");
        Host.settle();
        // The contact picker is narrowed to people, then one person is chosen.
        Activity contacts = pick(form, R.id.contact_chooser);
        Host.tap(contacts, "Person");
        Host.settle();
        Host.tap(contacts, "Pat Person");
        shadowOf(contacts).clickMenuItem(R.id.save);
        back(contacts, form);
        Activity entries = pick(form, R.id.attached_chooser);
        // The entry picker labels each entry with its name and its id, so the project is found by
        // that label.
        Host.tap(entries, "Quay works #0-" + projectId);
        shadowOf(entries).clickMenuItem(R.id.save);
        back(entries, form);
        Activity leads = pick(form, R.id.lead_chooser);
        Host.tap(leads, "Quay extension");
        shadowOf(leads).clickMenuItem(R.id.save);
        back(leads, form);
        // All three choices must show on the form before it is saved.
        Host.waitUntil(() -> Host.texts(form).containsAll(Arrays.asList("Pat Person", "Quay works", "Quay extension")));
        shadowOf(form).clickMenuItem(R.id.save);
        Host.waitUntil(form::isFinishing);

        // The expense's id is found by a server search for its title, then the full entry is read
        // back.
        JsonObject saved = call("GetEntrySearchResultsWithViewOrder", "{\"e\":{\"Keywords\":\"Quay fencing\",\"FetchSize\":5}}");
        int expenseId = saved.getAsJsonObject("d").getAsJsonArray("Results").get(0).getAsJsonObject().get("EntryID").getAsInt();
        JsonObject expense = call("GetDisbursementEntry", "{\"EntryID\":" + expenseId + "}").getAsJsonObject("d");
        assertEquals("Posts and wire", expense.get("DescriptionHtml").getAsString());
        assertEquals(11, expense.getAsJsonObject("Relation").get("EntityID").getAsInt());
        assertEquals(projectId, expense.get("EntryID_Parent").getAsInt());
        assertEquals(leadId, expense.get("LeadID").getAsInt());

        // Several people at once: whom a note notifies.
        back(form, main);
        // The note form is launched directly with primary_key 0, that is, a new note.
        Intent intent = new Intent(main, NoteAddEditActivity.class).putExtra("primary_key", 0);
        Activity note = Host.launch(NoteAddEditActivity.class, intent);
        Host.waitUntil(() -> field(note, "Title") != null);
        enter(note, "Title", "Fencing ordered");
        Host.tap(note, "Choose who to notify");
        // The "0 selected" row opens the multi-select people picker; both picks come back as "2
        // selected".
        Host.tap(note, "0 selected");
        Activity people = open(note);
        Host.settle();
        Host.tap(people, "Alice Admin");
        Host.tap(people, "Bob Builder");
        shadowOf(people).clickMenuItem(R.id.save);
        back(people, note);
        assertTrue(Host.texts(note).contains("2 selected"));
        shadowOf(note).clickMenuItem(R.id.save);
        Host.waitUntil(note::isFinishing);
        JsonObject notes = call("GetCalendarViewDataPaged", "{\"e\":{\"Types\":256,\"SearchKeywords\":\"Fencing ordered\",\"FetchSize\":5}}");
        // Both picked people are stored as the note's members.
        assertEquals(2, notes.getAsJsonObject("d").getAsJsonArray("Results").get(0).getAsJsonObject().getAsJsonArray("Members").size());
    }

    // ---- the phone's part ----

    /**
     * The system's download service as far as the app reads it back: each enqueued request with
     * the status the test gives it, the file where it was asked to go.
     */
    @Implements(DownloadManager.class)
    public static class FinishedDownloads extends ShadowDownloadManager {
        /**
         * Answers a query with one row for each id in it, built from the request recorded at
         * enqueue: the status the test set, the destination as a path and as a URI, the title, the
         * source URI, the MIME type, and a reason of 404 on every row.
         */
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_LOCAL_URI,
                    DownloadManager.COLUMN_URI, DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_REASON});
            for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
                ShadowRequest request = shadowOf(getRequest(id));
                cursor.addRow(new Object[] {id, request.getStatus(), request.getDestination().getPath(), request.getTitle(),
                        request.getDestination().toString(), request.getUri().toString(), request.getMimeType(), 404});
            }
            return cursor;
        }
    }

    /** The system's permission dialog, answered: the storage permission asked last, granted or refused. */
    static void answerPermission(Activity activity, boolean grant) {
        // Reads the last permission request; the assertion requires the storage write permission
        // to be the first one asked for.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        if (grant) {
            // The grant is made only when answering yes, so later permission checks by the app see
            // it.
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        // Builds the answer as the permission dialog's result intent, with the names and results,
        // and passes it to Activity.dispatchRequestPermissionsResult by reflection, which delivers
        // it to the activity or to the fragment that asked.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, asked.requestCode), ClassParameter.from(Intent.class, answer));
        Host.settle();
    }

    /** The system's part of a download: it fetches the file, then announces the download with the id. */
    static void finish(Activity activity, ShadowDownloadManager.ShadowRequest request, long id) {
        // Creates the destination's folders, then writes the bytes fetched from the request's URI;
        // an I/O failure fails the test.
        File file = new File(request.getDestination().getPath());
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), get(request.getUri().toString()));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // The status is set before the broadcast, so a query made in answer to it sees the
        // download as successful.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Host.settle();
    }

    /** The file the app asked the system to show since the last call, or null. */
    static Intent opened(Activity activity) {
        Intent view = null;
        // Drains every activity the application has started and keeps the last view intent; the
        // others are dropped, so a later call sees only newer ones.
        for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(started.getAction())) {
                view = started;
            }
        }
        return view;
    }

    static DownloadManager downloads(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** A camera app that takes ACTION_IMAGE_CAPTURE. */
    public static void installCamera(Activity activity) {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit startActivity resolves only to activities whose filter includes the default
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, filter);
    }

    /**
     * Opens the screen the activity started; the activity goes to the background, as on a phone.
     * The intent reaches the screen as a copy, as it does through the system.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity from) {
        // The intent is taken off the sender's queue; Host.parceled gives the new screen a copy,
        // so it shares no objects with the sender.
        Intent intent = shadowOf(from).getNextStartedActivity();
        T to;
        try {
            to = Host.launch((Class<T>) Class.forName(intent.getComponent().getClassName()), Host.parceled(intent));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Host.launch gives no controller for the sender, so it is paused and stopped through
        // Activity's own perform methods by reflection.
        ReflectionHelpers.callInstanceMethod(Activity.class, from, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, from, "performStop",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "stop()"));
        return to;
    }

    /** The screen has finished: its result goes to the one that opened it, which comes back. */
    static void back(Activity screen, Activity to) {
        // Settles first, so the screen's finish and result are in place.
        Host.settle();
        // The request code this activity (or its fragment) asked with, the last for that screen.
        int requestCode = -1;
        // Drains every recorded startActivityForResult and keeps the request code of the last one
        // whose intent is filterEquals to the screen's intent; extras are not compared, and the
        // code is -1 when none matches.
        for (ShadowActivity.IntentForResult asked; (asked = shadowOf(to).getNextStartedActivityForResult()) != null; ) {
            if (asked.intent.filterEquals(screen.getIntent())) {
                requestCode = asked.requestCode;
            }
        }
        // Delivers the result as a parcelled copy, then restarts and resumes the caller, as when
        // the screen on top finishes.
        shadowOf(to).callOnActivityResult(requestCode, shadowOf(screen).getResultCode(), Host.parceled(shadowOf(screen).getResultIntent()));
        ReflectionHelpers.callInstanceMethod(Activity.class, to, "performRestart", ClassParameter.from(boolean.class, true));
        ReflectionHelpers.callInstanceMethod(Activity.class, to, "performResume",
                ClassParameter.from(boolean.class, true), ClassParameter.from(String.class, "resume()"));
        Host.settle();
    }

    /** The names on the activity stream's cards that the screen shows. */
    static List<String> stream(Activity activity) {
        // Uses the first shown discussion list; with none shown the loop is skipped and the list
        // is empty, and adapter items that are not activity stream cards are left out.
        ListView list = (ListView) find(activity.getWindow().getDecorView(), v -> v.getId() == R.id.discussion_list && v.isShown());
        List<String> names = new ArrayList<>();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof ActivityStreamItemCard) {
                names.add(((ActivityStreamItemCard) list.getAdapter().getItem(i)).getItem().getName());
            }
        }
        return names;
    }

    /**
     * Opens a picker from its chooser view and lets it load.
     */
    static Activity pick(Activity form, int chooserId) {
        form.findViewById(chooserId).performClick();
        Activity picker = open(form);
        Host.settle();
        return picker;
    }

    /** Saves a new project from the list's add form, then opens it from the list. */
    static int openNewProject(MainActivity main, String name) {
        Host.drawer(main, "Projects");
        shadowOf(main).clickMenuItem(R.id.add);
        Activity add = open(main);
        Host.waitUntil(() -> field(add, "Title") != null);
        enter(add, "Title", name);
        shadowOf(add).clickMenuItem(R.id.save);
        Host.waitUntil(add::isFinishing);
        back(add, main);
        Host.tap(main, name);
        Host.waitUntil(() -> Host.texts(main).contains("Activity Stream"));
        // The id comes from a server search by name that takes the first result, so the name must
        // be unique to get this project's id.
        JsonObject found = call("GetEntrySearchResultsWithViewOrder", "{\"e\":{\"Keywords\":\"" + name + "\",\"FetchSize\":5}}");
        return found.getAsJsonObject("d").getAsJsonArray("Results").get(0).getAsJsonObject().get("EntryID").getAsInt();
    }

    static EditText field(Activity activity, String hint) {
        // Returns the first shown EditText, in depth-first order, whose hint equals the given
        // text, or null when none matches; String.valueOf turns a missing hint into "null".
        return (EditText) find(activity.getWindow().getDecorView(), v -> v instanceof EditText && v.isShown()
                && hint.equals(String.valueOf(((EditText) v).getHint())));
    }

    /** Types into the field as a finger would: it takes the focus first, so the form reads it on leaving. */
    static void enter(Activity activity, String hint, String value) {
        field(activity, hint).requestFocus();
        Host.type(activity, hint, value);
    }

    static void pickToday(Activity form, int id) {
        form.findViewById(id).performClick();
        Host.settle();
        // The click opens a date picker, which is taken as the latest dialog.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        // Calendar's month is zero-based, as updateDate expects.
        dialog.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        // The positive button confirms the date.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    /** Clicks the clickable view around this one (a card, whose row the list itself does not handle). */
    static void clickView(View view) {
        // Walks up through the parents to the first clickable view, which receives the click.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static View findText(View root, String text) {
        // Matches the whole text exactly.
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    private static View find(View view, java.util.function.Predicate<View> test) {
        // Depth-first, checking a view before its children; returns the first match, or null.
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- the server, as another device of the account sees it ----

    /** One JSON call with the app's session, as the account's other devices make them. */
    public static JsonObject call(String name, String body) {
        try {
            // Host.post is given null as its first argument; the reply is parsed as one JSON
            // object, whose d member holds the result in the calls above, and an I/O failure fails
            // the test.
            return JsonParser.parseString(Host.post(null, name, body)).getAsJsonObject();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static byte[] get(String url) {
        try {
            // Reads the whole response body; an I/O failure fails the test.
            return new URL(url).openStream().readAllBytes();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
