/*
 * Drives the contacts screens end to end under Robolectric, against a server that Host restarts
 * before each test. Each test logs in, opens Contacts from the drawer and then acts as a user
 * would: typing, tapping, choosing menu items and answering dialogs. Screens started for a result
 * are walked through their lifecycle by hand with open and back, which must be called in pairs
 * around each edit screen so the result reaches the list or card below. Text goes in through
 * enter, which gives focus and then takes it away so the form sees each change, and views are
 * found depth-first by hint or by visible text.
 */
package com.weldenix.activity.controllers.contacts;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.weldenix.activity.Host;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.MainActivity;
import com.weldenix.activity.controllers.contacts.view.ViewEntityFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contact list with its local cache, viewing a contact, adding, editing and deleting contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

    @Before
    public void freshServer() {
        // Each test starts from the server's initial data, so contacts added, edited or deleted by
        // one test do not leak into the next.
        Host.restartServer();
    }

    /** The contacts list after the first-use download, as the drawer opens it. */
    private static MainActivity contacts() {
        MainActivity main = Host.logIn();
        Host.drawer(main, "Contacts");
        // Accepts the first-use download offer; the wait below ends once the downloaded list shows
        // a contact from the server.
        dialogTap("Start Download");
        Host.waitUntil(() -> Host.texts(main).contains("Alice Admin"));
        return main;
    }

    @Test
    public void theListCachesContactsSearchesThemRefreshesAndKeepsItsFilters() throws Exception {
        MainActivity main = Host.logIn();
        Host.drawer(main, "Contacts");
        // With no local cache, the drawer offers a download first. Declining it leaves the table
        // empty for the search that follows.
        assertTrue(Host.dialogTexts().contains("Download Contacts"));
        dialogTap("Not Now");
        // Nothing is cached yet: a search offers the server, whose results join the local table.
        Host.type(main, "Search", "pat");
        Host.settle();
        // The empty-state row's text holds a line break; tapping it asks the server for the typed
        // term.
        Host.tap(main, "No contacts retrieved\nSearch more online");
        Host.waitUntil(() -> Host.texts(main).contains("Pat Person"));
        Host.type(main, "Search", "");
        // A pull with an empty search offers the full download again, and this time it is
        // accepted.
        swipeToRefresh(main);
        dialogTap("Start Download");
        Host.waitUntil(() -> Host.texts(main).contains("Alice Admin"));
        // Recently viewed contacts come first.
        Host.tap(main, "Pat Person");
        Host.waitUntil(() -> Host.texts(main).contains("Buyer"));
        main.onBackPressed();
        // Compares positions in the visible text list: the contact viewed last must now come
        // before the other downloaded contact.
        Host.waitUntil(() -> Host.texts(main).indexOf("Pat Person") >= 0
                && Host.texts(main).indexOf("Pat Person") < Host.texts(main).indexOf("Alice Admin"));

        // A contact added since the download comes with the next update, with its tag.
        quickAdd(main, "Person");
        enter(main, "First name", 0, "Quinn");
        enter(main, "Last name", 0, "Quick");
        Host.tap(main, "Manage tags");
        Host.settle();
        // The tag picked in this dialog list is the same tag the filter selects further down.
        dialogTap("VIP");
        dialogTap("OK");
        shadowOf(main).clickMenuItem(R.id.save);
        // Saving a quick add returns to the list, which is recognised by the bracketed search
        // hint.
        Host.waitUntil(() -> Host.texts(main).contains("[Search]"));
        Host.type(main, "Search", "quinn");
        Host.waitUntil(() -> Host.texts(main).contains("Quinn Quick"));
        Host.type(main, "Search", "");

        // Filtering by kind and tag together leaves only the newly tagged person, so the other
        // person drops out.
        shadowOf(main).clickMenuItem(R.id.filter);
        Host.settle();
        Host.tap(main, "PERSON");
        Host.tap(main, "VIP");
        Host.tap(main, "Apply");
        Host.waitUntil(() -> Host.texts(main).contains("Quinn Quick"));
        assertFalse(Host.texts(main).contains("Pat Person"));

        // A second activity stands for reopening the app. Its list must come back already
        // filtered, with both boxes still checked.
        MainActivity next = Host.launch(MainActivity.class, new Intent());
        Host.drawer(next, "Contacts");
        Host.waitUntil(() -> Host.texts(next).contains("Quinn Quick"));
        assertFalse("the saved filters select the list", Host.texts(next).contains("Pat Person"));
        shadowOf(next).clickMenuItem(R.id.filter);
        Host.settle();
        // The filter rows are Checkable views, so their checked state shows what was saved.
        assertTrue(((Checkable) Host.scrollTo(next, "PERSON")).isChecked());
        assertTrue(((Checkable) Host.scrollTo(next, "VIP")).isChecked());
    }

    @Test
    public void aQuickAddedPersonKeepsThePhoneTypedLast() {
        MainActivity main = contacts();
        quickAdd(main, "Person");
        enter(main, "First name", 0, "Quinn");
        enter(main, "Last name", 0, "Quick");
        // Typed into after a tap, the phone still has the focus when Save is tapped.
        EditText phone = (EditText) main.findViewById(R.id.phone);
        phone.requestFocus();
        // The text is set without clearFocus, unlike enter, so only Save itself can pick up this
        // value.
        phone.setText("555-0199");
        shadowOf(main).clickMenuItem(R.id.save);
        Host.waitUntil(() -> Host.texts(main).contains("[Search]"));
        Host.type(main, "Search", "quinn");
        Host.waitUntil(() -> Host.texts(main).contains("Quinn Quick"));
        Host.tap(main, "Quinn Quick");
        // The number is checked on the opened contact, not in the form, so it must have been
        // saved.
        Host.waitUntil(() -> Host.texts(main).contains("555-0199"));
    }

    @Test
    public void viewingAContactShowsItsCardAndTabsAndMarksItRead() throws Exception {
        MainActivity main = contacts();
        Host.tap(main, "Pat Person");
        // The header line joins the company with its branch name in parentheses.
        Host.waitUntil(() -> Host.texts(main).contains("Globex Corporation (Head office)"));
        List<String> card = Host.texts(main);
        for (String shown : new String[] {"Buyer", "pat@globex.example (Primary)", "555-0111", "5 Harbour Rd, Portside", "555-0100"}) {
            assertTrue(shown + " in " + card, card.contains(shown));
        }
        assertTab(main, "Custom Fields", "Phone");
        assertTab(main, "Activity Stream", "Call Pat about the renewal");
        assertTab(main, "Discussions", "Pricing for Globex");
        // Opening the card also marks it read on the server.
        assertTrue(Host.server().isRead(1, 11));

        main.onBackPressed();
        Host.tap(main, "Globex Corporation");
        Host.waitUntil(() -> Host.texts(main).contains("Head office"));
        assertTrue(Host.texts(main).contains("Branches"));
        main.onBackPressed();
        Host.tap(main, "Bob Builder");
        Host.waitUntil(() -> Host.texts(main).contains("bob@acme.example (Primary)"));
        main.onBackPressed();
        Host.tap(main, "Sales team");
        // A workgroup card has no header fields to wait for, so the wait is on the tab label
        // together with the name.
        Host.waitUntil(() -> Host.texts(main).contains("Activity Stream") && Host.texts(main).contains("Sales team"));

        // A person at a company whose only branch has no address yet.
        String initech = Host.post(null, "SetCompany", "{\"company\":{\"Name\":\"Initech\"}}");
        String milton = Host.post(null, "SetPerson", "{\"person\":{\"FirstName\":\"Milton\",\"Surname\":\"Waddams\","
                + "\"RelatedBranches\":[{\"EntityID\":" + id(initech) + "}]}}");
        // The view fragment is put in place directly by id, instead of being reached through the
        // list.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, ViewEntityFragment.newInstance(id(milton), 0)).commit();
        Host.waitUntil(() -> Host.texts(main).contains("Activity Stream") && Host.texts(main).contains("Milton Waddams"));
        // No assertion follows: getting here without an exception is the check that a branch with
        // no address still renders.
        Host.settle();
    }

    /**
     * Reads EntityID from the reply's "d" object. For a reply of {"d":{"EntityID":42}} it returns
     * 42; a reply without "d" fails with a NullPointerException.
     */
    private static int id(String reply) {
        return new JsonParser().parse(reply).getAsJsonObject().getAsJsonObject("d").get("EntityID").getAsInt();
    }

    @Test
    public void aPersonIsAddedWithAllItsPartsEditedAndDeleted() throws Exception {
        MainActivity main = contacts();
        // The full add screen is a separate activity, entered with open() and left with back().
        shadowOf(main).clickMenuItem(R.id.person);
        Activity add = open(main);
        Host.waitUntil(() -> Host.texts(add).contains("[First name]"));
        // An empty form must be refused: the error is shown and the screen stays open.
        shadowOf(add).clickMenuItem(R.id.save);
        Host.settle();
        assertTrue(Host.texts(add).contains("Name is required"));
        assertFalse(add.isFinishing());

        enter(add, "First name", 0, "Nina");
        enter(add, "Last name", 0, "Novak");
        enter(add, "Email", 0, "nina@example.org");
        enter(add, "Mobile", 0, "5551234");
        // Add email appends a second Email field, which index 1 then picks in layout order.
        Host.tap(add, "Add email");
        enter(add, "Email", 1, "nina.alt@example.org");
        Host.tap(add, "Add address");
        enter(add, "Street", 0, "1 Main St");
        enter(add, "City", 0, "Springfield");
        enter(add, "Phone", 0, "5559999");
        Host.tap(add, "Manage tags");
        Host.settle();
        dialogTap("Newsletter");
        dialogTap("OK");
        // The chosen picture is solid red, which the avatar check below relies on.
        choosePhoto(add);
        Host.tap(add, "Custom Fields");
        Host.settle();
        Spinner preferred = (Spinner) valueOf(add, "Preferred contact");
        // Moves the spinner off its first item. The card's Custom Fields tab later shows Email,
        // the option at index 1.
        preferred.setSelection(1);
        shadowOf(add).clickMenuItem(R.id.save);
        Host.waitUntil(add::isFinishing);
        // Every open() needs a matching back() so the list's activity is resumed and receives the
        // result.
        back(main, add);

        Host.tap(main, "Nina Novak");
        Host.waitUntil(() -> Host.texts(main).contains("1 Main St, Springfield"));
        List<String> card = Host.texts(main);
        // Both emails come in one text, joined by a line break, and only the first is marked as
        // primary.
        assertTrue(card.toString(), card.contains("nina@example.org (Primary)\nnina.alt@example.org"));
        // Digits typed as 5551234 come back formatted as 555-1234.
        assertTrue(card.contains("555-1234") && card.contains("555-9999") && card.contains("Home Address"));
        Bitmap avatar = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.avatar)).getDrawable()).getBitmap();
        // Pixel (5,5) lies inside the 40x40 red test image, so red above 200 and green below 50
        // show that the chosen photo became the avatar.
        assertTrue(Color.red(avatar.getPixel(5, 5)) > 200 && Color.green(avatar.getPixel(5, 5)) < 50);
        assertTab(main, "Custom Fields", "Email");

        // Back with changes asks first; discarding keeps the saved contact as it was.
        shadowOf(main).clickMenuItem(R.id.edit);
        Activity edit = open(main);
        Host.waitUntil(() -> Host.texts(edit).contains("Nina"));
        assertNotNull(Host.scrollTo(edit, "Newsletter"));
        enter(edit, "First name", 0, "Nora");
        edit.onBackPressed();
        Host.settle();
        assertTrue(Host.dialogTexts().contains("Discard changes?"));
        dialogTap("Discard");
        // A discarded edit hands RESULT_CANCELED back to the card.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        back(main, edit);
        // Unfolds the card again, since the tab check above folded it.
        card(main, true);
        assertTrue(Host.texts(main).contains("Nina Novak"));

        shadowOf(main).clickMenuItem(R.id.edit);
        Activity rename = open(main);
        Host.waitUntil(() -> Host.texts(rename).contains("Nina"));
        enter(rename, "First name", 0, "Nora");
        shadowOf(rename).clickMenuItem(R.id.save);
        Host.waitUntil(rename::isFinishing);
        back(main, rename);
        card(main, true);
        Host.waitUntil(() -> Host.texts(main).contains("Nora Novak"));

        shadowOf(main).clickMenuItem(R.id.edit);
        Activity delete = open(main);
        Host.waitUntil(() -> Host.texts(delete).contains("Nora"));
        // Delete is confirmed in a dialog before the edit screen closes.
        shadowOf(delete).clickMenuItem(R.id.delete);
        Host.settle();
        dialogTap("Delete");
        Host.waitUntil(delete::isFinishing);
        back(main, delete);
        Host.waitUntil(() -> Host.texts(main).contains("[Search]"));
        // After the delete, a refresh followed by a surname search must find nothing locally,
        // leaving only the offer to search online.
        swipeToRefresh(main);
        Host.type(main, "Search", "novak");
        Host.waitUntil(() -> Host.texts(main).contains("No contacts retrieved\nSearch more online"));
    }

    @Test
    public void aCompanyIsAddedAndAnEmployeeAndAWorkgroupAreEdited() {
        MainActivity main = contacts();
        shadowOf(main).clickMenuItem(R.id.company);
        Activity add = open(main);
        Host.waitUntil(() -> Host.texts(add).contains("[Company name]"));
        shadowOf(add).clickMenuItem(R.id.save);
        Host.settle();
        assertTrue(Host.texts(add).contains("Name is required"));
        enter(add, "Company name", 0, "Initech");
        enter(add, "Email", 0, "hello@initech.example");
        Host.tap(add, "Add address");
        // Add address gives the company a branch, which takes a name as well as a street.
        enter(add, "Branch name", 0, "Austin");
        enter(add, "Street", 0, "4120 Freidrich Ln");
        Host.tap(add, "Custom Fields");
        Host.settle();
        // Industry is a plain text field, so it is filled through the EditText overload of enter.
        enter((EditText) valueOf(add, "Industry"), "Software");
        shadowOf(add).clickMenuItem(R.id.save);
        Host.waitUntil(add::isFinishing);
        back(main, add);
        Host.tap(main, "Initech");
        Host.waitUntil(() -> Host.texts(main).contains("4120 Freidrich Ln"));
        assertTrue(Host.texts(main).contains("Austin"));
        assertTab(main, "Custom Fields", "Software");

        main.onBackPressed();
        Host.tap(main, "Bob Builder");
        Host.waitUntil(() -> Host.texts(main).contains("bob@acme.example (Primary)"));
        shadowOf(main).clickMenuItem(R.id.edit);
        Activity employee = open(main);
        Host.waitUntil(() -> Host.texts(employee).contains("Bob"));
        // Clearing both names on an existing person must trip the same check that an empty new
        // form does.
        enter(employee, "First name", 0, "");
        enter(employee, "Last name", 0, "");
        shadowOf(employee).clickMenuItem(R.id.save);
        Host.settle();
        assertTrue(Host.texts(employee).contains("Name is required"));
        enter(employee, "First name", 0, "Bob");
        enter(employee, "Last name", 0, "Builder");
        enter(employee, "Mobile", 0, "5550222");
        shadowOf(employee).clickMenuItem(R.id.save);
        Host.waitUntil(employee::isFinishing);
        back(main, employee);
        // 555-0222 is the formatted form of the mobile typed as 5550222.
        Host.waitUntil(() -> Host.texts(main).contains("555-0222"));

        main.onBackPressed();
        Host.tap(main, "Sales team");
        Host.waitUntil(() -> Host.texts(main).contains("Activity Stream"));
        shadowOf(main).clickMenuItem(R.id.edit);
        Activity workgroup = open(main);
        Host.waitUntil(() -> Host.texts(workgroup).contains("Sales team"));
        // The workgroup form lists its members.
        assertTrue(Host.texts(workgroup).contains("Bob Builder"));
        enter(workgroup, "Name", 0, "Sales and support");
        shadowOf(workgroup).clickMenuItem(R.id.save);
        Host.waitUntil(workgroup::isFinishing);
        back(main, workgroup);
        Host.waitUntil(() -> Host.texts(main).contains("Sales and support"));
    }

    @Test
    public void aCompanyIsQuickAddedOnceItHasAName() {
        MainActivity main = contacts();
        quickAdd(main, "Company");
        shadowOf(main).clickMenuItem(R.id.save);
        Host.settle();
        // The quick-add form's message names the company field, unlike the full form's "Name is
        // required".
        assertTrue(Host.texts(main).contains("Company Name is required"));
        enter(main, "Company name", 0, "Umbrella Corp");
        enter(main, "Website", 0, "umbrella.example");
        shadowOf(main).clickMenuItem(R.id.save);
        Host.waitUntil(() -> Host.texts(main).contains("[Search]"));
        Host.type(main, "Search", "umbrella");
        Host.waitUntil(() -> Host.texts(main).contains("Umbrella Corp"));
    }

    private static void assertTab(Activity activity, String tab, String shown) {
        // Folding the card after the tap makes room for the tab's content before the wait for the
        // expected text.
        Host.tap(activity, tab);
        card(activity, false);
        Host.waitUntil(() -> Host.texts(activity).contains(shown));
    }

    /** A finger sliding the page up folds the contact's card away, sliding it down shows it again. */
    private static void card(Activity activity, boolean shown) {
        ((AppBarLayout) activity.findViewById(R.id.app_bar_layout)).setExpanded(shown, false);
        // setExpanded is called with animation off, so the bar changes at once.
        Host.settle();
    }

    /** Pulls the list down: the swipe layout shows its spinner and tells its listener, the list screen. */
    private static void swipeToRefresh(Activity activity) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        // setRefreshing(true) only shows the spinner and does not call the listener. So the
        // private listener field is read by reflection and called, as a real pull would; this
        // depends on the library keeping that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Host.settle();
    }

    /** Taps the quick-add button of the drawer's Contacts row, then the kind in its menu. */
    private static void quickAdd(MainActivity main, String kind) {
        Host.quickAdd(main, "Contacts");
        // The kind menu is a PopupWindow, not a dialog, so it is found as the application's latest
        // popup rather than through dialogTap.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tapIn(menu.getContentView(), kind);
        Host.settle();
    }

    /** Chooses a picture from the gallery for the photo chooser, as the system delivers it. */
    private static void choosePhoto(Activity activity) throws Exception {
        Intent pick = new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Gallery";
        // Registers a gallery for the pick intent in the shadow package manager, as a device with
        // a gallery app would have.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(pick, gallery);
        Host.tap(activity, "Add photo");
        Host.settle();
        // Choose Picture starts the pick for a result, which the test answers by hand below.
        dialogTap("Choose Picture");
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // A 40x40 image filled with pure red is written as PNG to the cache dir; for PNG the
        // quality argument is ignored.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // peek reads the pick intent without removing it. receiveResult then hands back the file
        // URI with RESULT_OK, as a gallery would.
        Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Host.settle();
    }

    /** Opens the screen the activity started, which covers it as on a phone. */
    private static <T extends Activity> T open(Activity from) {
        Instrumentation system = ShadowInstrumentation.getInstrumentation();
        // Pauses the caller before the new screen starts and stops it afterwards, the order
        // Android uses when one activity covers another.
        system.callActivityOnPause(from);
        T opened = Host.follow(from);
        system.callActivityOnStop(from);
        return opened;
    }

    /** The finished screen hands its result back and the one below comes to the front again. */
    private static void back(Activity to, Activity finished) {
        Instrumentation system = ShadowInstrumentation.getInstrumentation();
        // Takes the intent the list or card started for a result off its queue. It then passes on
        // the finished screen's code and data, for example RESULT_CANCELED after Discard.
        ShadowActivity.IntentForResult started = shadowOf(to).getNextStartedActivityForResult();
        shadowOf(to).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Restart, start and resume then bring the covered screen back in Android's order, after
        // its result has been delivered.
        system.callActivityOnRestart(to);
        system.callActivityOnStart(to);
        system.callActivityOnResume(to);
        Host.settle();
    }

    /** Types into the index-th field with the hint as a finger would: focus, text, then focus moves on. */
    private static void enter(Activity activity, String hint, int index, String value) {
        // Scrolls to the bracketed hint first, then collects every visible field with that hint;
        // index counts them in layout order.
        Host.scrollTo(activity, "[" + hint + "]");
        List<EditText> fields = new ArrayList<>();
        fieldsWithHint(activity.getWindow().getDecorView(), hint, fields);
        // Throws IndexOutOfBoundsException when fewer than index+1 visible fields carry the hint.
        enter(fields.get(index), value);
    }

    private static void enter(EditText field, String value) {
        // Focus is given before the text and taken after it, so a focus-change listener sees the
        // new value, as when a user moves on.
        field.requestFocus();
        field.setText(value);
        field.clearFocus();
    }

    private static void fieldsWithHint(View view, String hint, List<EditText> out) {
        // Hidden and gone views are skipped along with all their children, so fields in folded
        // sections do not count toward the index.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without a hint are passed over, and the hint must match exactly, case included.
        if (view instanceof EditText && ((EditText) view).getHint() != null && hint.equals(((EditText) view).getHint().toString())) {
            out.add((EditText) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fieldsWithHint(((ViewGroup) view).getChildAt(i), hint, out);
            }
        }
    }

    /** The value view beside a custom field's label. */
    private static View valueOf(Activity activity, String label) {
        // Assumes the label and its value share a parent, with the value directly after the label.
        // If the label is the last child, getChildAt returns null.
        View labelView = Host.scrollTo(activity, label);
        ViewGroup grid = (ViewGroup) labelView.getParent();
        return grid.getChildAt(grid.indexOfChild(labelView) + 1);
    }

    /** Taps the row or button showing the text in the dialog shown last. */
    private static void dialogTap(String text) {
        // Only the latest dialog is searched; an older one still on screen is not.
        Dialog dialog = ShadowDialog.getLatestDialog();
        tapIn(dialog.getWindow().getDecorView(), text);
        Host.settle();
    }

    private static void tapIn(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            // A missing text fails the test and lists the dialog texts, to show what was on
            // screen.
            throw new AssertionError("no \"" + text + "\" in " + Host.dialogTexts());
        }
        Host.tap(view, text);
    }

    private static View find(View view, String text) {
        // Matching ignores case and surrounding spaces, so "OK" also finds a button showing "ok".
        // The first match in depth-first order wins, with a parent checked before its children.
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
