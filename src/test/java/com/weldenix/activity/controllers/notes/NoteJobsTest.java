/*
 * Runs the notes screens under Robolectric; before every test the server is restarted, the user is
 * logged in and the Notes list is open. Notes are made both by quick add and by the full form, and
 * every step borrows the discussion tests' helpers to type titles, act on a card, follow started
 * activities and return from them. The second test chains add, quick add, edit and delete on one
 * list, so each later step depends on the notes the earlier steps left.
 */
package com.weldenix.activity.controllers.notes;

import com.weldenix.activity.Host;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.MainActivity;
import com.weldenix.activity.controllers.NoteAddEditActivity;
import com.weldenix.activity.controllers.discussions.DiscussionAddEditActivity;
import com.weldenix.activity.controllers.selectors.EntitySelectionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static com.weldenix.activity.controllers.discussions.DiscussionJobsTest.back;
import static com.weldenix.activity.controllers.discussions.DiscussionJobsTest.confirm;
import static com.weldenix.activity.controllers.discussions.DiscussionJobsTest.open;
import static com.weldenix.activity.Host.quickAdd;
import static com.weldenix.activity.controllers.discussions.DiscussionJobsTest.refresh;
import static com.weldenix.activity.controllers.discussions.DiscussionJobsTest.shows;
import static com.weldenix.activity.controllers.discussions.DiscussionJobsTest.act;
import static com.weldenix.activity.controllers.discussions.DiscussionJobsTest.title;
import static com.weldenix.activity.controllers.discussions.DiscussionJobsTest.write;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notes list with each card's sub-discussions, and adding, editing and deleting a note. */
@RunWith(RobolectricTestRunner.class)
public class NoteJobsTest {

    /**
     * Main screen already showing the Notes list, replaced before every test.
     */
    private MainActivity main;

    @Before
    public void logIn() {
        // The restart comes first so that no notes from an earlier test appear.
        Host.restartServer();
        main = Host.logIn();
        Host.drawer(main, "Notes");
    }

    @Test
    public void eachNoteCardOpensItsSubDiscussions() {
        quickAdd(main, "Notes");
        title(main, "Call notes");
        shadowOf(main).clickMenuItem(R.id.save);
        refresh(main, "Call notes");
        // The card's Discuss action starts the discussion form, and open follows it.
        act(main, "Call notes", "Discuss");
        DiscussionAddEditActivity discuss = open(main);
        Host.settle();
        title(discuss, "About the call");
        shadowOf(discuss).clickMenuItem(R.id.save);
        back(main, discuss);

        // The card's sub-discussion count reads 1; tapping it lists the discussion, which then
        // opens with its reply box.
        Host.waitUntil(() -> shows(main, "1"));
        Host.tap(main, "1");
        Host.tap(main, "About the call");
        Host.waitUntil(() -> Host.texts(main).contains("Reply to Discussion"));
        assertTrue(Host.texts(main).contains("About the call"));
    }

    @Test
    public void aNoteIsAddedFromItsScreenAndFromQuickAddThenEditedAndDeleted() {
        // Add is sent straight to the fragment in content_frame as a menu item, with a
        // RoboMenuItem carrying the add id.
        main.getSupportFragmentManager().findFragmentById(R.id.content_frame).onOptionsItemSelected(new RoboMenuItem(R.id.add));
        NoteAddEditActivity add = open(main);
        Host.settle();
        shadowOf(add).clickMenuItem(R.id.save);
        // Saving without a title shows the error and stays in the form.
        assertTrue(Host.texts(add).contains("Title is required"));
        title(add, "Site visit");
        add.findViewById(R.id.description).performClick();
        write(add, "Roof needs work");
        Host.tap(add, "Choose who to notify");
        // Tapping the 0 selected count opens the entity picker; picking Bob Builder and saving
        // brings back one selection.
        Host.tap(add, "0 selected");
        EntitySelectionActivity picker = open(add);
        Host.settle();
        Host.tap(picker, "Bob Builder");
        shadowOf(picker).clickMenuItem(R.id.save);
        back(add, picker);
        assertTrue(Host.texts(add).contains("1 selected"));
        shadowOf(add).clickMenuItem(R.id.save);
        back(main, add);
        Host.waitUntil(() -> shows(main, "Site visit") && Host.texts(main).contains("Roof needs work"));

        quickAdd(main, "Notes");
        title(main, "Memo");
        shadowOf(main).clickMenuItem(R.id.save);
        refresh(main, "Memo");

        act(main, "Site visit", "Edit");
        NoteAddEditActivity edit = open(main);
        // The edit form loads the note's title before it can be changed.
        Host.waitUntil(() -> Host.texts(edit).contains("Site visit"));
        title(edit, "Site survey");
        shadowOf(edit).clickMenuItem(R.id.save);
        back(main, edit);
        Host.waitUntil(() -> shows(main, "Site survey"));
        // The old title is gone, so the edit replaced the note rather than adding a new one.
        assertFalse(Host.texts(main).contains("Site visit"));

        act(main, "Site survey", "Edit");
        NoteAddEditActivity delete = open(main);
        Host.waitUntil(() -> Host.texts(delete).contains("Site survey"));
        shadowOf(delete).clickMenuItem(R.id.delete);
        Host.settle();
        // confirm taps Delete in the confirmation dialog.
        confirm("Delete");
        back(main, delete);
        // Memo remains, so only the chosen note was deleted.
        Host.waitUntil(() -> shows(main, "Memo") && !Host.texts(main).contains("Site survey"));
    }
}
