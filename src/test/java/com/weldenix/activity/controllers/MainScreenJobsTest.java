/*
 * Drives the logged-in main screen under Robolectric, against the server Host logs into. It covers
 * every drawer row and quick-add form, the start-up data the server sends, the dashboard counts
 * built from records another employee creates, and global search results opened from their popup.
 * Private helpers stand for a finger's steps: popup picks, card taps, date picking and saving a
 * form. Most of them settle the looper at the end so the next assertion sees the resulting
 * fragment. content() settles before it reads the content frame, so polling it is how the tests
 * wait for fragment transactions.
 */
package com.weldenix.activity.controllers;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.SearchView;

import com.weldenix.activity.Host;
import com.weldenix.activity.R;
import com.weldenix.activity.ServerData;
import com.weldenix.activity.controllers.cases.CasesFragment;
import com.weldenix.activity.controllers.contacts.ContactsFragment;
import com.weldenix.activity.controllers.contacts.view.ViewEntityFragment;
import com.weldenix.activity.controllers.discussions.DiscussionsFragment;
import com.weldenix.activity.controllers.events.EventsFragment;
import com.weldenix.activity.controllers.events.view.ViewEventFragment;
import com.weldenix.activity.controllers.expenses.ExpensesFragment;
import com.weldenix.activity.controllers.feedback.FeedbackActivity;
import com.weldenix.activity.controllers.kb.ArticleEditFragment;
import com.weldenix.activity.controllers.kb.ArticlesFragment;
import com.weldenix.activity.controllers.leads.LeadsFragment;
import com.weldenix.activity.controllers.notes.NotesFragment;
import com.weldenix.activity.controllers.projects.ProjectsFragment;
import com.weldenix.activity.controllers.quickadd.CaseQuickAdd;
import com.weldenix.activity.controllers.quickadd.CompanyQuickAdd;
import com.weldenix.activity.controllers.quickadd.DiscussionQuickAdd;
import com.weldenix.activity.controllers.quickadd.EventQuickadd;
import com.weldenix.activity.controllers.quickadd.ExpenseQuickAdd;
import com.weldenix.activity.controllers.quickadd.LeadQuickAdd;
import com.weldenix.activity.controllers.quickadd.NoteQuickadd;
import com.weldenix.activity.controllers.quickadd.PersonQuickAdd;
import com.weldenix.activity.controllers.quickadd.ProjectQuickadd;
import com.weldenix.activity.controllers.quickadd.TaskQuickadd;
import com.weldenix.activity.controllers.quickadd.TimesheetQuickadd;
import com.weldenix.activity.controllers.settings.SettingsActivity;
import com.weldenix.activity.controllers.tasks.TasksFragment;
import com.weldenix.activity.controllers.tasks.view.ViewTaskFragment;
import com.weldenix.activity.controllers.timesheets.TimesheetsFragment;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.NavDrawerItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The main shell, the dashboard and global search. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    /** Spinners select as on a phone: an empty one reports no selection. */
    @BeforeClass
    public static void realSpinnerSelection() {
        // This is a system property, so it must be in place before the activities here are built;
        // @BeforeClass sets it once, before any test of the class runs.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * Settling first applies pending fragment transactions. The result is whatever now fills
     * R.id.content_frame, or null if nothing does.
     */
    private static Fragment content(MainActivity main) {
        Host.settle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void back(MainActivity main) {
        // popBackStack is asynchronous, hence the settle before anyone reads the content frame.
        main.getSupportFragmentManager().popBackStack();
        Host.settle();
    }

    /** Taps an item of the popup menu shown last. */
    private static void pick(String title) {
        // Reads the popup window the application's shadow recorded last, so this must run right
        // after the tap that showed the menu; otherwise an older popup would be searched.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = listIn(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Titles are compared exactly. The click passes a null view and the index as both
            // position and id.
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(null, i, i);
                Host.settle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /**
     * Depth-first search for the first ListView in the popup's content; returns null when the tree
     * holds none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof check sits in the loop condition, so a view that is not a group ends the
        // loop at once and falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps a card in a list: the card takes the touch, not the list. */
    private static void tapCard(MainActivity main, String text) {
        View view = Host.find(main, text);
        // Host.find gives the view showing the text. Climbing parents stops at the first clickable
        // ancestor, and that one gets the click.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        Host.settle();
    }

    private static String row(MainActivity main, int position) {
        // Returns the title of the drawer adapter's NavDrawerItem at the position, so tests can
        // tap rows by position without knowing their labels.
        return ((NavDrawerItem) ((ListView) main.findViewById(R.id.left_drawer)).getItemAtPosition(position)).getTitle();
    }

    /** Types a quick-add's title as a finger would: the field has the focus while it is typed. */
    private static void title(MainActivity main, String title) {
        Host.type(main, "Title", title);
        // Typing does not move focus. Requesting focus on the field that now shows the typed text
        // makes it the focused field, as a tap would.
        Host.find(main, title).requestFocus();
    }

    /**
     * field is a view id whose tap shows a DatePickerDialog. The dialog is set from the Calendar's
     * year, month (both count months from 0) and day, then confirmed.
     */
    private static void pickDate(MainActivity main, int field, Calendar day) {
        main.findViewById(field).performClick();
        Host.settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    private static void save(MainActivity main) {
        Fragment form = content(main);
        shadowOf(main).clickMenuItem(R.id.save);
        // Polls until the content frame holds a fragment other than the form; content() settles on
        // each poll, so the wait ends once saving has replaced the form.
        Host.waitUntil(() -> content(main) != form);
    }

    /** Logs out in Settings and logs in as another employee through the login form. */
    private static MainActivity switchUser(MainActivity main, String email, String password) {
        // Each step here starts another activity, and Host.follow moves to it; the domain stays
        // acme and only the employee changes.
        Host.drawer(main, "Settings");
        SettingsActivity settings = Host.follow(main);
        Host.tap(settings, "Log out");
        LoginActivity login = Host.follow(settings);
        Host.type(login, "Domain", "acme");
        Host.type(login, "Email", email);
        Host.type(login, "Password", password);
        Host.tap(login, "Log in");
        // Logging in starts the next activity only after the tap has returned, so this waits for
        // it before following.
        Host.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        SettingsActivity setup = Host.follow(login);
        // After login SettingsActivity comes first, and Continue on it leads to MainActivity.
        Host.tap(setup, "Continue");
        MainActivity next = Host.follow(setup);
        Host.settle();
        return next;
    }

    /** Submits a search in the toolbar and returns the popup of results. */
    private static PopupMenu search(MainActivity main, String query) {
        // Keeps the current popup so the wait can tell a new results popup from an earlier one.
        // setQuery with submit set to true fires the SearchView's submit, as the keyboard's search
        // key would.
        PopupMenu before = ShadowPopupMenu.getLatestPopupMenu();
        ((SearchView) main.findViewById(R.id.global_search)).setQuery(query, true);
        Host.waitUntil(() -> ShadowPopupMenu.getLatestPopupMenu() != before);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void open(PopupMenu results, String title) {
        Menu menu = results.getMenu();
        // The popup must hold exactly one result with that title. Running its action with flags 0
        // acts as a tap, and the settle puts the opened record in the content frame.
        assertEquals(1, menu.size());
        assertEquals(title, menu.getItem(0).getTitle().toString());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        Host.settle();
    }

    @Test
    public void theDrawerTheQuickAddsAndTheStartUpData() {
        MainActivity main = Host.logIn();
        // The start-up data arrives after login. Waiting for the account prefix shows that
        // ServerData has been filled before its other fields are read.
        Host.waitUntil(() -> "ACME".equals(ServerData.get().getAccountPrefix()));
        ServerData data = ServerData.get();
        assertEquals("LD", data.getLeadPrefix());
        assertEquals("<p>Kind regards,<br/>Acme Support</p>", data.getEmailSignature());
        assertEquals("support@acme.example", data.getSupportEmail());
        assertEquals("Client", data.getTranslation("SYS_CLIENT"));
        assertNotNull(((ImageView) main.findViewById(R.id.logo)).getDrawable());

        List<Class<?>> modules = Arrays.asList(DashboardFragment.class, ContactsFragment.class, EventsFragment.class,
                TimesheetsFragment.class, DiscussionsFragment.class, NotesFragment.class, LeadsFragment.class,
                CasesFragment.class, TasksFragment.class, ProjectsFragment.class, ExpensesFragment.class, ArticlesFragment.class);
        // Drawer rows 0 to 11 are walked from last to first. Each tap after the first therefore
        // switches away from the module the previous one showed, and the walk ends on the
        // dashboard.
        for (int position = modules.size() - 1; position >= 0; position--) {
            Host.drawer(main, row(main, position));
            assertEquals(modules.get(position), content(main).getClass());
        }
        // Rows 12 and 13 start activities rather than fragments, so only the recorded intent's
        // component is checked. getNextStartedActivity also removes it from the queue, leaving the
        // second check its own intent.
        Host.drawer(main, row(main, 12));
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Host.drawer(main, row(main, 13));
        assertEquals(FeedbackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // This list follows the drawer positions. Position 0, the dashboard, has no form, hence
        // null and the loop from 1. Rows 1 and 3 first show a popup to choose the kind.
        List<Class<?>> forms = Arrays.asList(null, PersonQuickAdd.class, EventQuickadd.class, TimesheetQuickadd.class,
                DiscussionQuickAdd.class, NoteQuickadd.class, LeadQuickAdd.class, CaseQuickAdd.class, TaskQuickadd.class,
                ProjectQuickadd.class, ExpenseQuickAdd.class, ArticleEditFragment.class);
        for (int position = 1; position < forms.size(); position++) {
            Host.quickAdd(main, row(main, position));
            if (position == 1) {
                pick(main.getString(R.string.menu_person));
            } else if (position == 3) {
                pick(main.getString(R.string.new_timesheet_type_manual));
            }
            Fragment form = content(main);
            assertEquals(forms.get(position), form.getClass());
            // Each form gets the logged-in employee in its entity-object argument, here the admin
            // Alice Admin.
            assertEquals("Alice Admin", ((Employee) form.getArguments().getParcelable("entity-object")).getName());
            // Popping the form returns to the module before the next quick-add.
            back(main);
        }
        // The company form is reached through row 1's popup by choosing its other entry.
        Host.quickAdd(main, row(main, 1));
        pick(main.getString(R.string.menu_company));
        assertEquals(CompanyQuickAdd.class, content(main).getClass());

        // getSavedIntent reads the Intent inside the timer service's timesheet-list PendingIntent.
        // Launching MainActivity with that Intent must open the timesheets list.
        Intent fromNotification = shadowOf(Host.timerService().getTimesheetListIntent()).getSavedIntent();
        assertEquals(TimesheetsFragment.class, content(Host.launch(MainActivity.class, fromNotification)).getClass());
    }

    @Test
    public void theDashboardShowsWhatIsNewTheComingWeekAndWhatWasViewed() {
        // The admin creates an event for tomorrow, bob creates two tasks, and then the admin logs
        // back in. The dashboard should then show two updated tasks and one event in the coming
        // week.
        MainActivity admin = Host.logIn();
        Host.quickAdd(admin, "Events");
        title(admin, "Team meeting");
        Calendar tomorrow = Calendar.getInstance();
        // Tomorrow keeps the event inside the coming week, whatever today is. Start and end fall
        // on the same day.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(admin, R.id.date_start, tomorrow);
        pickDate(admin, R.id.date_end, tomorrow);
        save(admin);

        MainActivity bob = switchUser(admin, "bob@acme.example", "bob123");
        for (String task : new String[]{"Quarterly report", "Budget review"}) {
            Host.quickAdd(bob, "Tasks");
            title(bob, task);
            save(bob);
        }
        MainActivity main = switchUser(bob, "admin@acme.example", "admin123");
        Host.waitUntil(() -> Host.texts(main).contains("Tasks"));
        // Each count is read as the text right after its heading in Host.texts' order, e.g.
        // "Tasks" then "2" for bob's two tasks.
        List<String> dashboard = Host.texts(main);
        assertEquals("2", dashboard.get(dashboard.indexOf("Tasks") + 1));
        assertEquals("1", dashboard.get(dashboard.indexOf(main.getString(R.string.dashboard_upcoming_week)) + 1));

        Host.tap(main, "Tasks");
        assertEquals(UpdatedEntriesFragment.class, content(main).getClass());
        tapCard(main, "Quarterly report");
        assertEquals(ViewTaskFragment.class, content(main).getClass());
        back(main);
        // Having viewed the task, it no longer appears among the updated entries.
        assertFalse(Host.texts(main).contains("Quarterly report"));
        shadowOf(main).clickMenuItem(R.id.mark_all_read);
        Host.settle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> "Successfully marked all as read".equals(ShadowToast.getTextOfLatestToast()));

        back(main);
        // With everything marked read the Tasks heading is gone, while Quarterly report still
        // appears on the dashboard, now among what was viewed.
        Host.waitUntil(() -> Host.texts(main).contains("Quarterly report"));
        assertFalse(Host.texts(main).contains("Tasks"));
        Host.tap(main, "Quarterly report");
        assertEquals(ViewTaskFragment.class, content(main).getClass());
        back(main);
        Host.tap(main, main.getString(R.string.dashboard_upcoming_week));
        // The coming-week heading opens UpcomingEventsFragment, where the event made earlier shows
        // as a card.
        assertEquals(UpcomingEventsFragment.class, content(main).getClass());
        tapCard(main, "Team meeting");
        assertEquals(ViewEventFragment.class, content(main).getClass());
    }

    @Test
    public void globalSearchFindsWhatTheServerKeepsAndOpensIt() {
        // The first search finds the task saved here and the second a company already on the
        // server. A search with no match still yields a new popup, since search() waits for one,
        // but it holds no items.
        MainActivity main = Host.logIn();
        Host.quickAdd(main, "Tasks");
        title(main, "Quarterly report");
        save(main);

        open(search(main, "quarterly"), "Quarterly report");
        assertEquals(ViewTaskFragment.class, content(main).getClass());
        open(search(main, "corporation"), "Globex Corporation");
        assertEquals(ViewEntityFragment.class, content(main).getClass());
        assertEquals(0, search(main, "no such record").getMenu().size());
    }
}
