/*
 * Drives the knowledge-base screens end to end under Robolectric. Each test logs in through Host,
 * seeds articles and discussions by posting JSON calls straight to the server, then taps through
 * the drawer, the article tree and the add/edit form, and checks both the screen and the server.
 * The private helpers do the detailed work: they expand a row by its title, follow a started form
 * until its fields exist, choose spinner entries, fill the rich-text editor and read back spans
 * and server state. styled only passes after write, because it looks for the exact words that
 * write types.
 */
package com.weldenix.activity.controllers.kb;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weldenix.activity.Host;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.MainActivity;
import com.weldenix.activity.controllers.discussions.DiscussionJobsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import static com.weldenix.activity.controllers.expenses.ExpenseJobsTest.pick;
import static com.weldenix.activity.controllers.expenses.ExpenseJobsTest.shows;
import static com.weldenix.activity.Host.post;
import static com.weldenix.activity.Host.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browse, view, add, edit and delete knowledge-base articles, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ArticleJobsTest {

    static {
        // Spinners report a selection as the platform does (not at once, and never for an empty list); the quick-add
        // form binds its parent list before the list has loaded.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * Main screen of the current test, replaced before every test; toggle, openForm and finish all
     * work on it.
     */
    private MainActivity main;

    @Before
    public void logIn() {
        main = Host.logIn();
    }

    @Test
    public void browseTheArticleTreeAndOpenAnArticle() throws Exception {
        // The SetArticleWithParent reply carries the new ArticleID under d, and id(String) pulls
        // it out so the child can name it as parentId; Billing, posted with parentId 0, appears in
        // the top list.
        int parent = id(post(null, "SetArticleWithParent", "{\"a\":{\"Title\":\"Billing\",\"Html\":\"<p>Invoices</p>\",\"Flags\":8},\"parentId\":0}"));
        post(null, "SetArticleWithParent", "{\"a\":{\"Title\":\"Refunds\",\"Html\":\"<p>How to refund</p>\",\"Flags\":64},\"parentId\":" + parent + "}");
        Host.drawer(main, "Knowledge Base");
        shows(main, "Billing");
        // A child stays hidden until its parent row is expanded, so Refunds must not be on screen
        // yet.
        assertNull(Host.find(main, "Refunds"));
        toggle("Billing");
        shows(main, "Refunds");
        // A second toggle collapses the row, and the test waits until Refunds leaves the view tree
        // rather than checking once.
        toggle("Billing");
        Host.waitUntil(() -> Host.find(main, "Refunds") == null);
        toggle("Billing");
        Host.tap(main, "Refunds");
        shows(main, "How to refund");
    }

    @Test
    public void viewingAnArticleShowsItsDetailsAndDiscussionsAndMarksItRead() throws Exception {
        // Bob's session authors both the article and its discussion, so the view's author line
        // must read Bob Builder even though the main screen's user opens it.
        String bob = session("bob@acme.example", "bob123");
        int article = id(post(bob, "SetArticleWithParent", "{\"a\":{\"Title\":\"Shipping times\",\"Html\":\"<p>Two to five days</p>\",\"Flags\":8},\"parentId\":0}"));
        // SetNotation ties the discussion to the article through ArticleID; Note is the body the
        // Discussions tab must show later.
        post(bob, "SetNotation", "{\"n\":{\"Name\":\"Is this current?\",\"Note\":\"<p>Please check the carrier</p>\",\"Flags\":2,\"ArticleID\":" + article + "}}");
        // The article starts unread for the logged-in user, so the final wait proves that opening
        // it marked it read.
        assertFalse(read(article));
        Host.drawer(main, "Knowledge Base");
        shows(main, "Shipping times");
        Host.tap(main, "Shipping times");
        shows(main, "Two to five days");
        // Revision, access and author arrive after the body, so the test waits until all three are
        // among the screen's texts.
        Host.waitUntil(() -> Host.texts(main).containsAll(Arrays.asList("Revision 1", "Access for all customers", "Bob Builder")));
        Host.tap(main, "Discussions");
        shows(main, "Is this current?");
        shows(main, "Please check the carrier");
        // The read mark reaches the server after the view opens, so the server's store is polled
        // rather than asserted once.
        Host.waitUntil(() -> read(article));
    }

    @Test
    public void addEditAndDeleteAnArticleThroughItsForm() throws Exception {
        // A top-level Accounts article gives the form a parent to choose.
        post(null, "SetArticleWithParent", "{\"a\":{\"Title\":\"Accounts\",\"Html\":\"<p>About accounts</p>\",\"Flags\":8},\"parentId\":0}");
        Host.drawer(main, "Knowledge Base");
        shows(main, "Accounts");
        Host.tap(main, "Add");
        // Add starts the form as a separate activity; openForm follows it and waits for its title
        // field.
        Activity form = openForm();
        assertTrue(Host.texts(form).contains("Add Article"));
        enter(form.findViewById(R.id.title), "Resetting a password");
        // write fills the body through the rich-text editor with the sentence that styled checks
        // later.
        write(form);
        choose(form, R.id.parent_chooser, "Accounts");
        choose(form, R.id.cp_acccess, "Access for these customers only");
        // Customer-only access brings up the customer chooser, where Globex Corporation is picked.
        pick(form, R.id.manage_customers, null, "Globex Corporation");
        save(form);

        // The new article was saved under Accounts, so it only appears once Accounts is expanded.
        toggle("Accounts");
        shows(main, "Resetting a password");
        Host.tap(main, "Resetting a password");
        shows(main, "Open the account page and reset");
        Host.waitUntil(() -> Host.texts(main).containsAll(Arrays.asList("Revision 1", "Access for these customers only", "Alice Admin")));
        // The body must keep its bold, italic and underline after the round trip through the
        // server.
        styled((TextView) Host.find(main, "Open the account page and reset"));

        Host.tap(main, "Edit");
        form = openForm();
        // The edit form reloads the customer list that was saved with the add.
        shows(form, "Globex Corporation");
        enter(form.findViewById(R.id.title), "Resetting a forgotten password");
        choose(form, R.id.cp_acccess, "Access for customers with tag (s)");
        Host.tap(form, "Manage tags");
        Host.settle();
        AlertDialog tags = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's first row must be laid out, which settle ensured, before getChildAt(0) can
        // hand it to performItemClick; the positive button then applies the choice, and the form
        // shows VIP.
        tags.getListView().performItemClick(tags.getListView().getChildAt(0), 0, 0);
        tags.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shows(form, "VIP");
        save(form);
        // id(MainActivity) reads entry_id from the fragment in content_frame, which is the article
        // just edited, and GetArticle returns that record under d.
        JsonObject saved = new JsonParser().parse(post(null, "GetArticle", "{\"ArticleID\":" + id(main) + "}")).getAsJsonObject().getAsJsonObject("d");
        assertEquals("Resetting a forgotten password", saved.get("Title").getAsString());
        // The stored title, flags, tag list and parent are all checked, so the edit changed access
        // and title while keeping the parent.
        assertEquals(32, saved.get("Flags").getAsInt());
        assertEquals("[\"VIP\"]", saved.get("CustomerTags").toString());
        assertEquals("Accounts", saved.getAsJsonObject("Parent").get("Title").getAsString());

        // Back leaves the article view, and the list is reopened from the drawer so it reloads.
        main.onBackPressed();
        Host.drawer(main, "Knowledge Base");
        toggle("Accounts");
        Host.tap(main, "Resetting a forgotten password");
        shows(main, "Access for customers with tag (s)");
        // The add gave Revision 1 and the one edit gives Revision 2.
        assertTrue(Host.texts(main).contains("Revision 2"));
        Host.tap(main, "Edit");
        form = openForm();
        // Delete first asks for confirmation; the positive button confirms it.
        shadowOf(form).clickMenuItem(R.id.delete);
        Host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        finish(form);
        // The form's result must carry item-delete set to true, which is read only after finish
        // has returned the form to main.
        assertTrue(shadowOf(form).getResultIntent().getBooleanExtra("item-delete", false));
        main.onBackPressed();
        Host.drawer(main, "Knowledge Base");
        toggle("Accounts");
        Host.settle();
        // With Accounts expanded, the deleted article must be gone.
        assertNull(Host.find(main, "Resetting a forgotten password"));
    }

    @Test
    public void quickAddAnArticleFromTheDrawer() throws Exception {
        // Quick add shows the article form inside the main screen, so its fields are found on main
        // rather than in a new activity.
        Host.quickAdd(main, "Knowledge Base");
        shows(main, "Add Article");
        enter(main.findViewById(R.id.title), "Opening hours");
        write(main);
        // Only the access is chosen; with no parent picked, the article appears in the top list
        // without any expanding.
        choose(main, R.id.cp_acccess, "Access for all customers");
        shadowOf(main).clickMenuItem(R.id.save);
        shows(main, "Dashboard");

        Host.drawer(main, "Knowledge Base");
        shows(main, "Opening hours");
        Host.tap(main, "Opening hours");
        // write is reused here, so the same sentence and the same styles must appear.
        shows(main, "Open the account page and reset");
        styled((TextView) Host.find(main, "Open the account page and reset"));
        assertTrue(Host.texts(main).contains("Access for all customers"));
    }

    @Test
    public void anArticleWithoutATitleIsRefusedByTheFormAndByQuickAdd() throws Exception {
        // The top-level list reply is captured first so that the end can prove neither refused
        // save stored anything.
        String before = post(null, "GetArticles", "{\"ArticleID_Parent\":0}");
        Host.drawer(main, "Knowledge Base");
        Host.tap(main, "Add");
        Activity form = openForm();
        // The body is filled and the title left empty, so the missing title alone must block the
        // save.
        write(form);
        shadowOf(form).clickMenuItem(R.id.save);
        shows(form, "Please fill in the required fields");
        // A refused form stays open.
        assertFalse(form.isFinishing());

        Host.quickAdd(main, "Knowledge Base");
        shows(main, "Add Article");
        // Quick add is refused here with neither title nor body.
        shadowOf(main).clickMenuItem(R.id.save);
        shows(main, "Please fill in the required fields");
        assertTrue(Host.texts(main).contains("Add Article"));
        // Byte-identical replies before and after show that no article was added by either path.
        assertEquals(before, post(null, "GetArticles", "{\"ArticleID_Parent\":0}"));
    }

    @Test
    public void withoutANetworkTheListOffersRetry() throws Exception {
        post(null, "SetArticleWithParent", "{\"a\":{\"Title\":\"Returns\",\"Html\":\"<p>Thirty days</p>\",\"Flags\":8},\"parentId\":0}");
        // With the network off, the list offers Retry and a toast in place of the seeded article.
        Host.online(false);
        Host.drawer(main, "Knowledge Base");
        shows(main, "Retry");
        assertEquals("Network is not available", ShadowToast.getTextOfLatestToast());
        assertNull(Host.find(main, "Returns"));

        Host.online(true);
        // Retry reloads once the network is back, and the Retry button goes away.
        Host.tap(main, "Retry");
        shows(main, "Returns");
        assertNull(Host.find(main, "Retry"));
    }

    // ---- helpers ----

    /** Taps the expand/collapse arrow of the article row with the title. */
    private void toggle(String title) {
        // shows ensures the title is on screen first, so find returns a view to start the climb
        // from.
        shows(main, title);
        View row = Host.find(main, title);
        // The title's text view sits inside the row, so parents are climbed until one contains
        // expand_collapse, which is that row's own arrow.
        while (row.findViewById(R.id.expand_collapse) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.expand_collapse).performClick();
        // settle lets the expand or collapse happen before the caller looks at the screen.
        Host.settle();
    }

    /** Opens the form the main screen started and waits until it has loaded. */
    private Activity openForm() {
        Activity form = Host.follow(main);
        // The activity main started must be the article form, or the test fails here.
        assertTrue(form instanceof ArticleAddEditActivity);
        // The form's layout can arrive after it starts, so the wait holds until the title field
        // exists.
        Host.waitUntil(() -> form.findViewById(R.id.title) != null);
        return form;
    }

    private void save(Activity form) {
        // Save is a menu item; finish then hands the form back to main.
        shadowOf(form).clickMenuItem(R.id.save);
        finish(form);
    }

    private void finish(Activity form) {
        DiscussionJobsTest.back(main, form);
    }

    /** The id of the article the main screen shows. */
    private static int id(MainActivity main) {
        // The article view keeps its id in the content fragment's arguments under entry_id, so
        // this only works while an article view fills content_frame.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getArguments().getInt("entry_id");
    }

    /** Puts the cursor in the field and types, as a finger and keyboard would. */
    private static void enter(View field, String value) {
        // The field must be an EditText; it is focused before its text is set, as a user would do.
        field.requestFocus();
        ((EditText) field).setText(value);
    }

    /** Opens a spinner's choices and taps the one with the text. */
    private static void choose(Activity host, int spinnerId, String text) {
        Spinner spinner = host.findViewById(spinnerId);
        // Each choice's toString is trimmed before comparing, so padded labels still match, and
        // the first match wins.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(spinner.getItemAtPosition(i).toString().trim())) {
                // With real spinner selection on, the change is reported later, so settle lets the
                // listeners run before returning.
                spinner.setSelection(i);
                Host.settle();
                return;
            }
        }
        // If no label matches, the test fails and names the missing text.
        throw new AssertionError("no choice " + text);
    }

    /** Taps the body, writes a bold, an italic and an underlined word in the rich-text editor and saves it back. */
    private static void write(Activity host) {
        host.findViewById(R.id.description).performClick();
        // The request is captured before following the editor, so the editor's result can later be
        // delivered against the intent that started it.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        Activity editor = Host.follow(host);
        EditText body = editor.findViewById(R.id.editor);
        body.requestFocus();
        // The five pieces build Open the account page and reset, with Open bold, account italic
        // and reset underlined, which is exactly what styled checks.
        type(editor, body, R.id.bold, "Open");
        type(editor, body, 0, " the ");
        type(editor, body, R.id.italics, "account");
        type(editor, body, 0, " page and ");
        type(editor, body, R.id.underline, "reset");
        shadowOf(editor).clickMenuItem(R.id.save);
        // Waiting for the editor to finish makes sure its result code and intent are set before
        // they are read.
        Host.waitUntil(editor::isFinishing);
        // Robolectric does not deliver the editor's result by itself, so it is passed to host by
        // hand.
        shadowOf(host).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        Host.settle();
    }

    /** Turns a style on (when given), types the text key by key, and turns the style off again. */
    private static void type(Activity editor, EditText body, int style, String text) {
        // A style of 0 means plain text, so no style button is tapped.
        if (style != 0) {
            editor.findViewById(style).performClick();
        }
        for (char c : text.toCharArray()) {
            // Characters go in one at a time at the cursor end, so the editor treats them as typed
            // keys.
            body.getText().insert(body.getSelectionEnd(), String.valueOf(c));
        }
        if (style != 0) {
            // Tapping the same button again turns the style off, so the next piece stays plain.
            editor.findViewById(style).performClick();
        }
    }

    /** Checks that the text written by write shows with its bold, italic and underlined words. */
    private static void styled(TextView body) {
        Spanned text = (Spanned) body.getText();
        assertEquals("b", styles(text, "Open"));
        assertEquals("i", styles(text, "account"));
        assertEquals("u", styles(text, "reset"));
        // page must be plain, which proves that each style stopped at the end of its own word.
        assertEquals("", styles(text, "page"));
    }

    /** The styles (b, i, u) on every letter of the word in the text. */
    private static String styles(Spanned text, String word) {
        StringBuilder found = new StringBuilder();
        // Walks the first occurrence of the word letter by letter.
        for (int at = text.toString().indexOf(word), end = at + word.length(); at < end; at++) {
            String letter = "";
            for (StyleSpan span : text.getSpans(at, at + 1, StyleSpan.class)) {
                // Each StyleSpan adds b for bold or i for italic; any other style adds nothing.
                letter += span.getStyle() == Typeface.BOLD ? "b" : span.getStyle() == Typeface.ITALIC ? "i" : "";
            }
            letter += text.getSpans(at, at + 1, UnderlineSpan.class).length > 0 ? "u" : "";
            // If a letter's styles differ from the previous letter's, the result is mixed. For
            // example, with Ope bold and n plain, found holds b when n is reached and the empty
            // letter returns mixed.
            if (found.length() > 0 && !found.toString().equals(letter)) {
                return "mixed";
            }
            found.setLength(0);
            found.append(letter);
        }
        // When every letter is plain, each letter gives the empty string and so does the result.
        return found.toString();
    }

    /** Whether the server has the article marked read by the logged-in user (entity 1). */
    private static boolean read(int article) {
        try {
            // Reflection reaches the private store field on the server and its readAt method; a
            // non-null answer means a read record exists.
            Field store = Host.server().getClass().getDeclaredField("store");
            store.setAccessible(true);
            Object records = store.get(Host.server());
            Method readAt = records.getClass().getDeclaredMethod("readAt", int.class, int.class);
            readAt.setAccessible(true);
            return readAt.invoke(records, 1, article) != null;
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test.
            throw new AssertionError(e);
        }
    }

    private static int id(String reply) {
        // Returns the ArticleID from the d object of a SetArticleWithParent reply.
        return new JsonParser().parse(reply).getAsJsonObject().getAsJsonObject("d").get("ArticleID").getAsInt();
    }
}
