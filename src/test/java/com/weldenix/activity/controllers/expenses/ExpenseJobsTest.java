/*
 * End-to-end Robolectric tests of the expense screens. Each test seeds records by posting calls
 * with Host.post, opens the expense list from the drawer, and taps through the list, the detail
 * tabs and the add/edit form, then checks what the screen shows and what the server reports
 * afterwards. Forms, pickers, the description editor and photo sources are started for result; the
 * helpers drive them and hand their result intents back to the starting activity by hand through
 * Robolectric shadows. openForm stores the start request in formStarted, so openForm must run
 * before each save or finish. Server-side checks re-read the paged calendar list and parse its "d"
 * object.
 */
package com.weldenix.activity.controllers.expenses;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weldenix.activity.Host;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.MainActivity;
import com.weldenix.activity.controllers.expenses.edit.ExpenseAddEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import static com.weldenix.activity.Host.post;
import static com.weldenix.activity.Host.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** List, view, add, edit and delete expenses, against the replacement server (a phone tall enough to show a whole form). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ExpenseJobsTest {

    /**
     * The logged-in main screen that every step acts on; logIn replaces it before each test.
     */
    private MainActivity main;
    /**
     * The start-for-result request captured by the latest openForm; finish delivers the form's
     * result against this request's intent, so a stale value would route the result to the wrong
     * request.
     */
    private ShadowActivity.IntentForResult formStarted;

    @Before
    public void logIn() {
        main = Host.logIn();
    }

    @Test
    public void theListShowsTheUsersExpensesWithAmountAndContact() throws Exception {
        // Qty 2 times Price 150 gives the $300.00 the list row must show; the second expense has
        // owner 2 and must stay out of this user's list.
        post(null, "SetDisbursementEntry", "{\"e\":{\"Name\":\"Conference pass\",\"Qty\":2,\"Price\":150,\"Owner\":{\"EntityID\":1},\"Relation\":{\"EntityID\":11}}}");
        post(null, "SetDisbursementEntry", "{\"e\":{\"Name\":\"Bob's parking\",\"Qty\":1,\"Price\":9,\"Owner\":{\"EntityID\":2}}}");
        Host.drawer(main, "Expenses");
        shows(main, "Conference pass");
        Host.waitUntil(() -> Host.texts(main).containsAll(Arrays.asList("$300.00", "Pat Person")));
        assertNull(Host.find(main, "Bob's parking"));
    }

    @Test
    public void viewingAnExpenseShowsItsDetailsCustomFieldsStreamAndDiscussionsAndMarksItRead() throws Exception {
        // Every record here is created from a second user's session; the assertion below confirms
        // the expense starts unread, so the later check can see viewing clear the flag.
        String bob = session("bob@acme.example", "bob123");
        int project = id(post(bob, "SetProject", "{\"p\":{\"Name\":\"Trade fair\",\"Owner\":{\"EntityID\":2}}}"), "EntryID");
        int lead = id(post(bob, "SetLead", "{\"lead\":{\"Name\":\"Initech deal\",\"Owner\":{\"EntityID\":2}}}"), "LeadID");
        // Links the expense to the lead and project ids taken from the earlier replies; Qty 4
        // times Price 30 gives the $120.00 expected on the detail screen, and FieldID 181 carries
        // the value expected on the Custom Fields tab.
        int expense = id(post(bob, "SetDisbursementEntry", "{\"e\":{\"Name\":\"Client dinner\",\"Qty\":4,\"Price\":30,\"Flags\":4097,"
                + "\"Owner\":{\"EntityID\":1},\"Relation\":{\"EntityID\":11},\"Supplier\":{\"EntityID\":10},\"LeadID\":" + lead
                + ",\"EntryID_Parent\":" + project + ",\"CustomFields\":[{\"FieldID\":181,\"Value\":\"Sales\"}]}}"), "EntryID");
        // The note's name is expected in the activity stream and the text of its HTML body under
        // Discussions.
        post(bob, "SetNotation", "{\"n\":{\"Name\":\"Who attended?\",\"Note\":\"<p>Names please</p>\",\"Flags\":2,\"EntryID\":" + expense + "}}");
        assertTrue(unread(expense));

        Host.drawer(main, "Expenses");
        shows(main, "Client dinner");
        Host.tap(main, "Client dinner");
        shows(main, "Initech deal");
        Host.waitUntil(() -> Host.texts(main).containsAll(Arrays.asList("Alice Admin", "Pat Person", "Trade fair", "$120.00",
                "Billable", "Do not track supplier payment", "Globex Corporation")));
        Host.tap(main, "Custom Fields");
        shows(main, "Sales");
        Host.tap(main, "Activity Stream");
        shows(main, "Who attended?");
        Host.tap(main, "Discussions");
        shows(main, "Names please");
        // Polled rather than asserted once, because the read mark may reach the server after the
        // tabs have been drawn.
        Host.waitUntil(() -> !unread(expense));
    }

    @Test
    public void anExpenseDeletedElsewhereSendsItsViewBackToTheList() throws Exception {
        int expense = id(post(null, "SetDisbursementEntry", "{\"e\":{\"Name\":\"Duplicate fuel\",\"Qty\":1,\"Price\":60,\"Owner\":{\"EntityID\":1}}}"), "EntryID");
        Host.drawer(main, "Expenses");
        shows(main, "Duplicate fuel");
        // The delete happens after the list has drawn the row, so the tap below opens a row the
        // server no longer has.
        post(null, "SetDisbursementEntry", "{\"e\":{\"EntryID\":" + expense + ",\"Delete\":true}}");
        Host.tap(main, "Duplicate fuel");
        String gone = main.getString(R.string.error_entry_does_not_exist);
        Host.waitUntil(() -> gone.equals(ShadowToast.getTextOfLatestToast()));
        // Besides the toast, the app must put the expense list fragment back into the content
        // frame.
        Host.waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ExpensesFragment);
    }

    @Test
    public void addEditAndDeleteAnExpenseThroughItsForm() throws Exception {
        int project = id(post(null, "SetProject", "{\"p\":{\"Name\":\"Website relaunch\",\"Owner\":{\"EntityID\":1}}}"), "EntryID");
        post(null, "SetLead", "{\"lead\":{\"Name\":\"Globex renewal\",\"Owner\":{\"EntityID\":1}}}");
        Host.drawer(main, "Expenses");
        // Add starts the edit form for result; openForm picks up that request.
        Host.tap(main, "Add");
        Activity form = openForm();
        enter(form.findViewById(R.id.title), "Taxi to the airport");
        // The description is written in a separate editor activity whose result comes back to the
        // form.
        describe(form, R.id.description, "Fare and tip");
        Host.tap(form, "Details");
        enter(form.findViewById(R.id.amount_qty), "2");
        // The unit price view wraps its own value field; 2 times 12.5 gives the $25.00 checked on
        // the detail screen.
        enter(form.findViewById(R.id.amount_unit_price).findViewById(R.id.value), "12.5");
        pick(form, R.id.contact_chooser, "Person", "Pat Person");
        pick(form, R.id.purchasedfrom_chooser, null, "Globex Corporation");
        // The attach picker lists projects under a Projects tab, with rows named as the project
        // plus "#0-" and its id.
        pick(form, R.id.attached_chooser, "Projects", "Website relaunch #0-" + project);
        pick(form, R.id.lead_chooser, null, "Globex renewal");
        ((Spinner) form.findViewById(R.id.supplier_spinner)).setSelection(1);
        // The camera writes a JPEG, which the activity stream must later list under a name
        // starting "WELDENIX_JPEG_".
        takePhoto(form);
        Host.tap(form, "Custom Fields");
        // A custom field has no id of its own, so its input is found through its label.
        enter(fieldAfter(form, "Cost centre"), "Travel");
        Host.tap(form, "Details");
        save(form);

        // The list is reloaded by hand after the form returns, before the new row is looked up.
        refresh();
        shows(main, "Taxi to the airport");
        Host.tap(main, "Taxi to the airport");
        shows(main, "Globex renewal");
        Host.waitUntil(() -> Host.texts(main).containsAll(Arrays.asList("Pat Person", "Website relaunch", "$25.00", "Not billable",
                "Track supplier payment", "Globex Corporation")));
        Host.tap(main, "Custom Fields");
        shows(main, "Travel");
        Host.tap(main, "Activity Stream");
        Host.waitUntil(() -> Host.texts(main).stream().anyMatch(text -> text.startsWith("WELDENIX_JPEG_")));

        Host.tap(main, "Edit");
        // Reopening the form must load the saved description back into it.
        form = openForm();
        assertTrue(Host.texts(form).contains("Fare and tip"));
        Host.tap(form, "Details");
        shows(form, "Add photo");
        // With the unit price still 12.5, quantity 3 gives the $37.50 the list must show after
        // saving.
        enter(form.findViewById(R.id.amount_qty), "3");
        ((Spinner) form.findViewById(R.id.billing_mode_spinner)).setSelection(1);
        save(form);
        // Leaves the detail screen so the list is in the content frame again before the refresh.
        main.onBackPressed();
        refresh();
        shows(main, "$37.50");
        Host.tap(main, "Taxi to the airport");
        shows(main, "Billable");

        Host.tap(main, "Edit");
        form = openForm();
        // Delete asks for confirmation first; the positive button confirms it.
        shadowOf(form).clickMenuItem(R.id.delete);
        Host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        finish(form);
        // A delete returns its result with the "item-delete" extra set to true, which the list
        // acts on.
        assertTrue(shadowOf(form).getResultIntent().getBooleanExtra("item-delete", false));
        main.onBackPressed();
        refresh();
        // Waits for the amount to vanish first, so the title check runs on the reloaded list.
        Host.waitUntil(() -> Host.find(main, "$37.50") == null);
        assertNull(Host.find(main, "Taxi to the airport"));
    }

    @Test
    public void quickAddAnExpenseFromTheDrawer() throws Exception {
        int project = id(post(null, "SetProject", "{\"p\":{\"Name\":\"Office move\",\"Owner\":{\"EntityID\":1}}}"), "EntryID");
        // Quick add shows its form inside the main activity itself, so fields are looked up on
        // main and no result is handed back.
        Host.quickAdd(main, "Expenses");
        enter(main.findViewById(R.id.title), "Printer paper");
        // Quick add takes one total amount instead of quantity and unit price.
        enter(main.findViewById(R.id.amount).findViewById(R.id.value), "42");
        pick(main, R.id.client_chooser, null, "Globex Corporation");
        pick(main, R.id.attached_chooser, "Projects", "Office move #0-" + project);
        describe(main, R.id.description, "Ten reams");
        choosePhoto(main);
        shadowOf(main).clickMenuItem(R.id.save);
        // A successful quick-add save returns the main screen to the Dashboard.
        shows(main, "Dashboard");

        Host.drawer(main, "Expenses");
        shows(main, "Printer paper");
        Host.waitUntil(() -> Host.texts(main).containsAll(Arrays.asList("$42.00", "Globex Corporation", "Office move")));
        JsonObject saved = viewOf("Printer paper");
        // The server keeps the typed description as DescriptionHtml with the same text.
        assertEquals("Ten reams", saved.get("DescriptionHtml").getAsString());
        Host.tap(main, "Printer paper");
        shows(main, "Activity Stream");
        Host.tap(main, "Activity Stream");
        // The picture from the gallery appears in the activity stream as a File entry.
        shows(main, "File");
    }

    @Test
    public void aSaveAfterADeleteThatFailedOfflineKeepsTheExpense() throws Exception {
        post(null, "SetDisbursementEntry", "{\"e\":{\"Name\":\"Team lunch\",\"Qty\":3,\"Price\":20,\"Owner\":{\"EntityID\":1}}}");
        Host.drawer(main, "Expenses");
        shows(main, "Team lunch");
        Host.tap(main, "Team lunch");
        shows(main, "$60.00");
        Host.tap(main, "Edit");
        Activity form = openForm();
        // Offline, the confirmed delete must fail and leave the form open.
        Host.online(false);
        shadowOf(form).clickMenuItem(R.id.delete);
        Host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertFalse(form.isFinishing());

        Host.online(true);
        // Back online, saving must keep the expense: the result carries no intent, so there is no
        // delete flag, and the server still has Qty 3 times Price 20, that is 60.
        save(form);
        assertNull(shadowOf(form).getResultIntent());
        assertEquals(60, viewOf("Team lunch").get("Amount").getAsInt());
    }

    @Test
    public void anExpenseWithoutATitleIsRefusedByTheFormAndByQuickAdd() throws Exception {
        int before = expenseCount();
        Host.drawer(main, "Expenses");
        Host.tap(main, "Add");
        Activity form = openForm();
        Host.tap(form, "Details");
        shows(form, "Add photo");
        // A quantity is entered so the form is not blank, yet the missing title must still block
        // the save.
        enter(form.findViewById(R.id.amount_qty), "1");
        shadowOf(form).clickMenuItem(R.id.save);
        shows(form, "Title is required");
        assertFalse(form.isFinishing());
        // With the quantity cleared as well, the save is still refused.
        enter(form.findViewById(R.id.amount_qty), "");
        shadowOf(form).clickMenuItem(R.id.save);
        assertFalse(form.isFinishing());

        Host.quickAdd(main, "Expenses");
        enter(main.findViewById(R.id.amount).findViewById(R.id.value), "5");
        shadowOf(main).clickMenuItem(R.id.save);
        shows(main, "Title is required");
        // Quick add stays on its New Expense form after the refusal.
        assertTrue(Host.texts(main).contains("New Expense"));
        // Neither refusal may create a record on the server.
        assertEquals(before, expenseCount());
    }

    // ---- helpers ----

    /** Waits until the screen shows the text. */
    public static void shows(Activity activity, String text) {
        // Rethrows a timeout with every text on the screen, so the failure shows what was there in
        // place of the expected text.
        try {
            Host.waitUntil(() -> Host.find(activity, text) != null);
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" on " + Host.texts(activity));
        }
    }

    /** Opens the form the main screen started and waits until it has loaded. */
    private Activity openForm() {
        // Keeps the start request so finish can later hand the form's result back against its
        // intent.
        formStarted = shadowOf(main).getNextStartedActivityForResult();
        Activity form = Host.follow(main);
        assertTrue(form instanceof ExpenseAddEditActivity);
        // The form counts as loaded once its progress bar is no longer visible and the Description
        // label has appeared.
        Host.waitUntil(() -> form.findViewById(R.id.pbar).getVisibility() != View.VISIBLE && Host.find(form, "Description") != null);
        return form;
    }

    /** Saves the form and hands its result back to the main screen. */
    private void save(Activity form) {
        shadowOf(form).clickMenuItem(R.id.save);
        finish(form);
    }

    private void finish(Activity form) {
        // Delivers the form's result code and intent only after it finishes, then lets the main
        // screen process it.
        Host.waitUntil(form::isFinishing);
        shadowOf(main).receiveResult(formStarted.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        Host.settle();
    }

    /** Pulls the list down to reload it. */
    private void refresh() {
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onRefresh();
    }

    /** Puts the cursor in the field and types, as a finger and keyboard would. */
    private static void enter(View field, String value) {
        field.requestFocus();
        ((EditText) field).setText(value);
    }

    /** The value field next to a custom field's label. */
    private static View fieldAfter(Activity activity, String label) {
        // scrollTo returns the label view; the value field is the next child in the same grid, and
        // a label that is the grid's last child would give null.
        View name = Host.scrollTo(activity, label);
        ViewGroup grid = (ViewGroup) name.getParent();
        return grid.getChildAt(grid.indexOfChild(name) + 1);
    }

    /**
     * Opens a picker from a chooser field, taps the row (on a tab first, when given), saves and hands the choice
     * back. Intents cross to the picker and back as the system carries them, in a parcel.
     */
    public static void pick(Activity host, int chooserId, String tab, String row) throws Exception {
        host.findViewById(chooserId).performClick();
        // Robolectric records the start both as a for-result request and as a plain started
        // activity, so both are read: the first for handing the result back, the second for its
        // component class.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        Intent request = shadowOf(host).getNextStartedActivity();
        // The picker is launched with a parceled copy of the request, so extras that do not
        // survive parceling would fail here as on a device.
        Activity picker = Host.launch(Class.forName(request.getComponent().getClassName()).asSubclass(Activity.class), Host.parceled(request));
        if (tab != null) {
            shows(picker, tab);
            Host.tap(picker, tab);
        }
        shows(picker, row);
        Host.tap(picker, row);
        shadowOf(picker).clickMenuItem(R.id.save);
        // The picker's result is parceled too before the host receives it.
        shadowOf(host).receiveResult(started.intent, shadowOf(picker).getResultCode(), Host.parceled(shadowOf(picker).getResultIntent()));
        Host.settle();
    }

    /** Taps the description, writes it in the rich-text editor and saves it back. */
    private static void describe(Activity host, int descriptionId, String text) {
        host.findViewById(descriptionId).performClick();
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        Activity editor = Host.follow(host);
        EditText body = editor.findViewById(R.id.editor);
        body.requestFocus();
        body.getText().append(text);
        shadowOf(editor).clickMenuItem(R.id.save);
        Host.waitUntil(editor::isFinishing);
        // Unlike pick, this hands the result back without settling; the caller's next step runs
        // first.
        shadowOf(host).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /** Taps "Add photo", chooses the camera, and lets the camera write a picture into the file it was given. */
    private static void takePhoto(Activity host) throws IOException {
        // Registers a camera app so the image-capture intent resolves; the photo source dialog is
        // then used at item 0.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app("org.example.camera"));
        ShadowActivity.IntentForResult started = choosePhotoSource(host, 0);
        // The form supplies the output Uri in EXTRA_OUTPUT; the test writes a JPEG at quality 90
        // there, and the result carries no intent since the picture is already in place.
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = host.getContentResolver().openOutputStream(output)) {
            drawing().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, null);
        Host.settle();
    }

    /** Taps "Add photo", chooses the gallery and picks a picture the test wrote. */
    private static void choosePhoto(Activity host) throws IOException {
        Intent gallery = new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Registers a gallery for ACTION_PICK of images so the second source, item 1, can start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(gallery, app("org.example.gallery"));
        ShadowActivity.IntentForResult started = choosePhotoSource(host, 1);
        File picture = new File(host.getCacheDir(), "receipt.png");
        try (OutputStream out = new FileOutputStream(picture)) {
            drawing().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery's answer is a file Uri to a PNG the test wrote into the cache directory.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Host.settle();
    }

    private static ShadowActivity.IntentForResult choosePhotoSource(Activity host, int item) {
        Host.tap(host, "Add photo");
        Host.settle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Uses the list child at the same index as the position, so the chosen item must already
        // be laid out in the dialog's list.
        choices.performItemClick(choices.getChildAt(item), item, item);
        return shadowOf(host).getNextStartedActivityForResult();
    }

    /** A camera or gallery app installed on the phone. */
    private static ResolveInfo app(String packageName) {
        // Only a package name and an activity name are filled in, enough for the intent to
        // resolve.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = "Main";
        return app;
    }

    private static Bitmap drawing() {
        // A 64 by 48 solid red picture; its content does not matter, only that it encodes to a
        // real image.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        return picture;
    }

    /** The list item the server gives the user for the expense with the name. */
    private static JsonObject viewOf(String name) throws IOException {
        // Fetches the owner-1 expense list and returns the first item whose Name equals the given
        // name, failing the test if none does.
        String page = post(null, "GetCalendarViewDataPaged", "{\"e\":{\"Types\":128,\"EntityID_MemberOrOwner\":1}}");
        for (JsonElement item : new JsonParser().parse(page).getAsJsonObject().getAsJsonObject("d").getAsJsonArray("Results")) {
            if (name.equals(item.getAsJsonObject().get("Name").getAsString())) {
                return item.getAsJsonObject();
            }
        }
        throw new AssertionError("no expense " + name);
    }

    private static boolean unread(int expense) {
        try {
            // The IOException is wrapped because this method is called inside waitUntil lambdas,
            // which cannot throw checked exceptions.
            String page = post(null, "GetCalendarViewDataPaged", "{\"e\":{\"Types\":128,\"EntityID_MemberOrOwner\":1}}");
            for (JsonElement item : new JsonParser().parse(page).getAsJsonObject().getAsJsonObject("d").getAsJsonArray("Results")) {
                if (item.getAsJsonObject().get("EntryID").getAsInt() == expense) {
                    return item.getAsJsonObject().get("IsUnread").getAsBoolean();
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no expense " + expense);
    }

    private static int expenseCount() throws IOException {
        // RecordCount of the expense list with no owner filter, so the count covers every owner's
        // expenses.
        return new JsonParser().parse(post(null, "GetCalendarViewDataPaged", "{\"e\":{\"Types\":128}}"))
                .getAsJsonObject().getAsJsonObject("d").get("RecordCount").getAsInt();
    }

    private static int id(String reply, String key) {
        // Reads the integer under the given key from the reply's "d" object, such as the new
        // record's EntryID.
        return new JsonParser().parse(reply).getAsJsonObject().getAsJsonObject("d").get(key).getAsInt();
    }
}
