/*
 * Checks RecurrenceViewManager driving a RecurrenceView on an AppCompat activity. The recurrence
 * type decides which containers show and what the interval label says, and the repeat type shows
 * or hides the repeat value. The chosen weekly days or monthly choice become the Offset array that
 * getOffsets returns. Each test gets a fresh activity, view and manager from the @Before method.
 * The monthly test also sets a reference date, from which the day-of-month and weekday offsets are
 * drawn. It idles the main looper after each change so posted view work runs before the offsets
 * are read.
 */
package com.weldenix.activity.presentation.presenters;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.data.network.EEventInterval;
import com.weldenix.activity.network.holders.Offset;
import com.weldenix.activity.presentation.views.RecurrenceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The recurrence part of the event form: which controls each type shows and the offsets it sends. */
@RunWith(RobolectricTestRunner.class)
public class RecurrenceViewManagerTest {

    private RecurrenceView view;
    private RecurrenceViewManager manager;

    @Before
    public void form() {
        // The theme is set before setup because AppCompat widgets need an AppCompat theme to
        // inflate.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        view = new RecurrenceView(activity);
        activity.setContentView(view);
        manager = new RecurrenceViewManager(view);
    }

    private int visibility(int id) {
        return view.findViewById(id).getVisibility();
    }

    @Test
    public void eachTypeShowsItsOwnControls() {
        // Both setRecurrenceType and onTypeChange switch the containers; for weekly the interval
        // label reads "weeks".
        manager.setRecurrenceType(EEventInterval.WEEKLY.getId());
        assertEquals(View.VISIBLE, visibility(R.id.weekly_container));
        assertEquals(View.GONE, visibility(R.id.monthly_container));
        assertEquals("weeks", ((TextView) view.findViewById(R.id.recurrence_interval_label)).getText().toString());
        manager.onTypeChange(EEventInterval.MONTHLY.getId());
        assertEquals(View.GONE, visibility(R.id.weekly_container));
        assertEquals(View.VISIBLE, visibility(R.id.monthly_container));
        // NONE hides both the interval and the repeat rows, and getOffsets gives null rather than
        // an empty array.
        manager.onTypeChange(EEventInterval.NONE.getId());
        assertEquals(View.GONE, visibility(R.id.recurrence_interval_container));
        assertEquals(View.GONE, visibility(R.id.recurrence_repeat_container));
        assertNull(manager.getOffsets());

        // Repeat type 1 shows the repeat value field and 0 hides it again, independent of the
        // recurrence type.
        manager.onRepeatTypeChange(1);
        assertEquals(View.VISIBLE, visibility(R.id.recurrence_repeat_value));
        manager.onRepeatTypeChange(0);
        assertEquals(View.GONE, visibility(R.id.recurrence_repeat_value));
    }

    @Test
    public void weeklyOffsetsAreTheChosenDaysAndTheLabelListsThemSundayFirst() {
        manager.setRecurrenceType(EEventInterval.WEEKLY.getId());
        // Days are given as 3 then 1. The offsets keep that order, while the label lists them in
        // week order, reading "Monday, Wednesday", so 1 is Monday and 3 is Wednesday.
        manager.setSelectedWeeklyItems(Arrays.asList(3, 1));
        Offset[] offsets = manager.getOffsets();
        assertEquals(2, offsets.length);
        assertEquals(3, offsets[0].getDay());
        assertEquals(1, offsets[1].getDay());
        assertEquals("Monday, Wednesday", ((TextView) view.findViewById(R.id.weekly_choices)).getText().toString());
        // Switching to daily drops the weekly offsets, and getOffsets is null again.
        manager.setRecurrenceType(EEventInterval.DAILY.getId());
        assertNull(manager.getOffsets());
    }

    @Test
    public void eachMonthlyChoiceBecomesAnOffsetOfTheStartDayAndComesBack() {
        // The reference date's day of month is 21, the Number the day-of-month choice must give.
        Calendar start = new GregorianCalendar(2024, Calendar.MAY, 21);
        manager.setReferenceDate(start);
        manager.setRecurrenceType(EEventInterval.MONTHLY.getId());
        // Day-of-month gives Day 0, Number 21 and OffsetType 1. Week-of-month gives the weekday (2
        // in the weekly numbering) and its occurrence in the month, with OffsetType 0. The two
        // "last" choices use Number -1.
        int[][] expected = {
                // choice, Day, Number, OffsetType
                {RecurrenceViewManager.MONTHLY_CHOICE_DAY_OF_MONTH, 0, 21, 1},
                {RecurrenceViewManager.MONTHLY_CHOICE_WEEK_OF_MONTH, 2, start.get(Calendar.DAY_OF_WEEK_IN_MONTH), 0},
                {RecurrenceViewManager.MONTHLY_CHOICE_LAST_WEEK_OF_MONTH, 2, -1, 0},
                {RecurrenceViewManager.MONTHLY_CHOICE_LAST_DAY_OF_MONTH, 0, -1, 1}};
        for (int[] row : expected) {
            view.setMonthlyChoice(row[0]);
            // Idling runs the work posted by the choice change before getOffsets reads it.
            shadowOf(Looper.getMainLooper()).idle();
            Offset offset = manager.getOffsets()[0];
            assertEquals(row[1], offset.getDay());
            assertEquals(row[2], offset.getNumber());
            assertEquals(row[3], offset.getOffsetType());
            // Each offset also records the monthly choice that produced it, which lets the choice
            // be restored later.
            assertEquals(row[0], offset.getMonthlyChoiceType());
        }
        // Loading an offset with Day 2 selects the week-of-month choice again.
        manager.setRecurrenceOffsets(new Offset[] {new Offset(2)});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RecurrenceViewManager.MONTHLY_CHOICE_WEEK_OF_MONTH, view.getMonthlyChoice());
        // The first spinner entry names the reference date's day of month with its ordinal suffix.
        assertEquals("21st day of the month", String.valueOf(((Spinner) view.findViewById(R.id.monthly_choices)).getItemAtPosition(0)));
    }
}
