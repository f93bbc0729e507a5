package com.weldenix.activity.controllers.discussions;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonParser;
import com.weldenix.activity.Host;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.BaseModuleListFragment;
import com.weldenix.activity.controllers.MainActivity;
import com.weldenix.activity.controllers.selectors.EntitySelectionActivity;
import com.weldenix.activity.presentation.RichtextEditorActivity;
import com.weldenix.activity.widgets.DiscussionThreadChild;
import com.weldenix.activity.widgets.IncludeEntityRemovableView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static com.weldenix.activity.Host.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The discussions list, a thread with its opening message and replies, and starting, editing and deleting a discussion. */
@RunWith(RobolectricTestRunner.class)
public class DiscussionJobsTest {

    private MainActivity main;

    @Before
    public void logIn() {
        Host.restartServer();
        main = Host.logIn();
        Host.drawer(main, "Discussions");
    }

    @Test
    public void theListShowsItsThreeTabsAndFiltersByTypeAndKeyword() {
        startDiscussion("Kickoff", true);
        startDiscussion("Budget", true);
        Host.tap(main, "Budget");
        reply("Agreed");
        main.onBackPressed();
        Host.settle();
        refresh("Kickoff");
        assertTrue(Host.texts(main).contains("Budget"));

        tab(1);
        assertTrue(Host.texts(main).contains("Kickoff"));
        assertFalse(Host.texts(main).contains("Budget"));
        tab(2);
        assertTrue(Host.texts(main).contains("Budget"));
        assertFalse(Host.texts(main).contains("Kickoff"));

        tab(0);
        filter("REQUEST", "");
        Host.waitUntil(() -> !Host.texts(main).contains("Budget"));
        assertTrue(Host.texts(main).contains("Kickoff"));
        filter("ALL DISCUSSIONS", "budg");
        Host.waitUntil(() -> Host.texts(main).contains("Budget"));
        assertFalse(Host.texts(main).contains("Kickoff"));
    }

    @Test
    public void aThreadTakesAReplyWithItsIncludesAndARedirectAndIsMarkedRead() throws IOException {
        bobStarts("Offsite");
        assertFalse(read("Offsite"));
        Host.tap(main, "Offsite");
        Host.waitUntil(() -> main.findViewById(R.id.body) != null);
        main.findViewById(R.id.body).performClick();
        write(main, "Friday suits me");
        removeInclude("Bob Builder");
        Host.tap(main, "Include employees");
        pick(main, "Alice Admin");
        Host.tap(main, "Reply");
        Host.waitUntil(() -> inThread("Friday suits me"));
        TextView author = views(main.findViewById(R.id.thread), DiscussionThreadChild.class).get(0).findViewById(R.id.name);
        assertEquals(main.getResources().getColor(R.color.gray_darker), author.getCurrentTextColor());
        assertEquals(List.of("Alice Admin"), includesOf("Friday suits me"));

        act(main, "Friday suits me", "Redirect");
        pick(main, "Bob Builder");
        assertEquals(List.of("Alice Admin", "Bob Builder"), includesOf("Friday suits me"));
        main.onBackPressed();
        Host.settle();
        assertTrue(read("Offsite"));
    }

    @Test
    public void aDiscussionStartsFromItsScreenAndFromQuickAddThenItIsEditedAndDeletedFromItsThread() {
        list().onOptionsItemSelected(new RoboMenuItem(R.id.add));
        DiscussionAddEditActivity add = open(main);
        Host.settle();
        shadowOf(add).clickMenuItem(R.id.save);
        assertTrue(Host.texts(add).contains("Title is required"));
        assertFalse(add.isFinishing());
        title(add, "Release plan");
        add.findViewById(R.id.description).performClick();
        write(add, "Ship in May");
        shadowOf(add).clickMenuItem(R.id.save);
        back(main, add);
        assertTrue(main.findViewById(R.id.list_filter).isShown());

        Host.quickAdd(main, "Discussions");
        title(main, "Standup");
        shadowOf(main).clickMenuItem(R.id.save);
        refresh("Standup");
        Host.waitUntil(() -> Host.texts(main).containsAll(List.of("Release plan", "Ship in May")));

        Host.tap(main, "Release plan");
        Host.waitUntil(() -> inThread("Ship in May"));
        act(main, "Ship in May", "Edit");
        DiscussionAddEditActivity edit = open(main);
        Host.waitUntil(() -> Host.texts(edit).contains("Ship in May"));
        title(edit, "Release plan v2");
        shadowOf(edit).clickMenuItem(R.id.save);
        back(main, edit);
        main.onBackPressed();
        Host.settle();
        refresh("Release plan v2");
        assertFalse(Host.texts(main).contains("Release plan"));

        Host.tap(main, "Release plan v2");
        Host.waitUntil(() -> inThread("Ship in May"));
        act(main, "Ship in May", "Edit");
        DiscussionAddEditActivity delete = open(main);
        Host.waitUntil(() -> Host.texts(delete).contains("Ship in May"));
        shadowOf(delete).clickMenuItem(R.id.delete);
        Host.settle();
        confirm("Delete");
        back(main, delete);
        refresh("Standup");
        assertFalse(Host.texts(main).contains("Release plan v2"));
    }

    @Test
    public void aReplyToAReplyIsNestedOneStepDeeperAndOffersOnlyEdit() {
        startDiscussion("Hiring", false);
        Host.tap(main, "Hiring");
        reply("Two roles");
        act(main, "Two roles", "Reply");
        Host.settle();
        View box = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        box.findViewById(R.id.body).performClick();
        write(main, "One is enough");
        box.findViewById(R.id.reply).performClick();
        Host.waitUntil(() -> inThread("One is enough"));

        List<SwipeLayout> replies = views(main.findViewById(R.id.thread), SwipeLayout.class);
        assertEquals(3, replies.size());
        int indent = (int) main.getResources().getDimension(R.dimen.space_large);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) replies.get(0).getLayoutParams()).leftMargin);
        assertEquals(indent, ((ViewGroup.MarginLayoutParams) replies.get(1).getLayoutParams()).leftMargin);
        assertEquals(2 * indent, ((ViewGroup.MarginLayoutParams) replies.get(2).getLayoutParams()).leftMargin);
        assertEquals(View.VISIBLE, replies.get(1).findViewById(R.id.redirect).getVisibility());
        assertEquals(View.GONE, replies.get(2).findViewById(R.id.redirect).getVisibility());
        assertEquals(View.GONE, replies.get(2).findViewById(R.id.reply).getVisibility());
        assertEquals(View.VISIBLE, replies.get(2).findViewById(R.id.edit).getVisibility());
    }

    @Test
    public void aDiscussionThatIsGoneWhenOpenedIsReportedAndTheListShows() throws IOException {
        int id = bobStarts("Retro");
        refresh("Retro");
        Host.post(bob(), "SetNotation", "{\"n\":{\"NotationID\":" + id + ",\"Delete\":true}}");
        Host.tap(main, "Retro");
        Host.settle();
        assertEquals(main.getString(R.string.error_entry_does_not_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(list() instanceof DiscussionsFragment);
    }

    // ---- what a user does, step by step ----

    /** Bob, signed in on his own phone, starts a discussion; its id. */
    private static int bobStarts(String title) throws IOException {
        String reply = Host.post(bob(), "SetNotation", "{\"n\":{\"Name\":\"" + title + "\",\"Flags\":2}}");
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("d").get("NotationID").getAsInt();
    }

    /** Bob's session on the server. */
    private static String bob() throws IOException {
        return Host.session("bob@acme.example", "bob123");
    }

    private Fragment list() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Starts a discussion from the list's "add" with the title; request asks the author to respond. */
    private void startDiscussion(String title, boolean request) {
        list().onOptionsItemSelected(new RoboMenuItem(R.id.add));
        DiscussionAddEditActivity add = open(main);
        Host.settle();
        title(add, title);
        if (request) {
            Host.tap(add, "Request response");
        }
        shadowOf(add).clickMenuItem(R.id.save);
        back(main, add);
        refresh(title);
    }

    /** Types the title as a finger does: the field has focus, and the forms store it when focus leaves. */
    public static void title(Activity activity, String title) {
        activity.findViewById(R.id.title).requestFocus();
        Host.type(activity, "Title", title);
    }

    /** Writes the text in the rich-text editor that the screen has just opened, and saves it. */
    public static void write(Activity from, String text) {
        RichtextEditorActivity editor = open(from);
        ((EditText) editor.findViewById(R.id.editor)).setText(text);
        shadowOf(editor).clickMenuItem(R.id.save);
        back(from, editor);
    }

    /** Picks the contact in the picker that the screen has just opened. */
    private static void pick(Activity from, String name) {
        EntitySelectionActivity picker = open(from);
        Host.settle();
        Host.tap(picker, name);
        shadowOf(picker).clickMenuItem(R.id.save);
        back(from, picker);
    }

    /**
     * Opens the screen that the given one started last, as the system does: the intent crosses
     * to it as a copy (Host.follow hands over the sender's own Intent object).
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Activity from) {
        Intent intent = Host.parceled(shadowOf(from).getNextStartedActivity());
        try {
            return Host.launch((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns from the finished screen to the one that opened it, as the system does: the opener,
     * stopped while the other screen covered it, gets a copy of the result and starts again.
     */
    public static void back(Activity opener, Activity opened) {
        Host.waitUntil(opened::isFinishing);
        Instrumentation system = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        system.callActivityOnPause(opener);
        system.callActivityOnStop(opener);
        shadowOf(opener).receiveResult(opened.getIntent(), shadowOf(opened).getResultCode(), Host.parceled(shadowOf(opened).getResultIntent()));
        system.callActivityOnRestart(opener);
        system.callActivityOnStart(opener);
        system.callActivityOnResume(opener);
        Host.settle();
    }

    /** Replies to the open thread through the reply box and the rich-text editor. */
    private void reply(String text) {
        Host.waitUntil(() -> main.findViewById(R.id.body) != null);
        main.findViewById(R.id.body).performClick();
        write(main, text);
        Host.tap(main, "Reply");
        Host.waitUntil(() -> inThread(text));
    }

    /** Whether a reply in the thread shows the text (the thread's reply box shows it as soon as it is written). */
    private boolean inThread(String text) {
        for (SwipeLayout reply : views(main.findViewById(R.id.thread), SwipeLayout.class)) {
            for (TextView view : views(reply, TextView.class)) {
                if (text.equals(view.getText().toString().trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The people the reply includes, as its edit screen lists them. */
    private List<String> includesOf(String reply) {
        act(main, reply, "Edit");
        DiscussionAddEditActivity edit = open(main);
        Host.waitUntil(() -> Host.texts(edit).contains(reply));
        List<String> names = new ArrayList<>();
        for (IncludeEntityRemovableView row : views(edit.findViewById(R.id.include_container), IncludeEntityRemovableView.class)) {
            names.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        edit.finish();
        return names;
    }

    /** Removes the person from the includes of the reply box (the thread's opening message may show the name too). */
    private void removeInclude(String name) {
        for (IncludeEntityRemovableView row : views(main.findViewById(R.id.thread), IncludeEntityRemovableView.class)) {
            if (withText(row, name) != null) {
                row.findViewById(R.id.icon).performClick();
                return;
            }
        }
    }

    /** Swipes the thread's reply or the list's card open, taps the action and swipes it shut. */
    public static void act(Activity activity, String card, String action) {
        View view = Host.find(activity, card);
        while (!(view instanceof SwipeLayout)) {
            view = (View) view.getParent();
        }
        ((SwipeLayout) view).open(false);
        Host.tap(withText(view, action), action);
        ((SwipeLayout) view).close(false);
    }

    /** Opens the filter drawer, picks the discussion type, types the keyword and applies them. */
    private void filter(String type, String keyword) {
        list().onOptionsItemSelected(new RoboMenuItem(R.id.filter));
        Host.settle();
        withText(main.findViewById(R.id.filter_view), type).performClick();
        ((EditText) main.findViewById(R.id.search_projects)).setText(keyword);
        Host.tap(main, "Apply");
    }

    /** Taps the button of the dialog on screen. */
    public static void confirm(String button) {
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button).performClick();
    }

    private static <T> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    private void tab(int position) {
        Spinner tabs = (Spinner) main.findViewById(R.id.list_filter);
        assertTrue(tabs.isShown());
        tabs.setSelection(position);
        Host.settle();
    }

    /** Pulls the list down to reload it, and waits for the reload and for the title to show. */
    public static void refresh(MainActivity main, String title) {
        Host.waitUntil(() -> main.findViewById(R.id.swipe_container) != null);
        SwipeRefreshLayout pull = (SwipeRefreshLayout) main.findViewById(R.id.swipe_container);
        pull.setRefreshing(true);
        ((BaseModuleListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onRefresh();
        Host.waitUntil(() -> !pull.isRefreshing() && shows(main, title));
    }

    /** Whether the list, scrolled back to its top, shows the text. */
    public static boolean shows(Activity main, String text) {
        ((ListView) main.findViewById(R.id.list)).setSelection(0);
        return Host.texts(main).contains(text);
    }

    private void refresh(String title) {
        refresh(main, title);
    }

    /** Whether the list shows the discussion's card as read (a grey card). */
    private boolean read(String title) {
        refresh(title);
        View card = Host.find(main, title);
        while (!(card.getParent() instanceof AdapterView)) {
            card = (View) card.getParent();
        }
        return card.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) card.getBackground()).getColor() == main.getResources().getColor(R.color.gray_secondary_bg);
    }
}
