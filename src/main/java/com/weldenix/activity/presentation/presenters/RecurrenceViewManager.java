/*
 * Drives a RecurrenceView for event repetition. It fills the view's option lists and shows or
 * hides controls to match the interval type. It also converts between Offset arrays and the weekly
 * day selection or monthly choice. The view reports type and repeat-end changes back through the
 * RecurrenceListener methods, while frequency, end type and max occurrences are read straight from
 * the view. Call setRecurrenceType before setRecurrenceOffsets, because offsets are applied only
 * for the weekly or monthly type already held. setReferenceDate supplies the date that the monthly
 * labels and offsets are derived from.
 */
package com.weldenix.activity.presentation.presenters;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.weldenix.activity.data.network.EEventFrequencyEndType;
import com.weldenix.activity.data.network.EEventInterval;
import com.weldenix.activity.network.holders.Offset;
import com.weldenix.activity.presentation.models.IntervalValue;
import com.weldenix.activity.presentation.views.RecurrenceView;
import com.weldenix.activity.util.NumberUtils;
import com.weldenix.activity.widgets.MultiChoiceDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class RecurrenceViewManager implements RecurrenceView.RecurrenceListener {
    /**
     * The ids of the four monthly options serve both as the MonthlyChoice ids shown in the view
     * and as the values read back by getOffsetFromMonthlyChoice.
     */
    public static final int MONTHLY_CHOICE_DAY_OF_MONTH = 0;
    public static final int MONTHLY_CHOICE_WEEK_OF_MONTH = 1;
    public static final int MONTHLY_CHOICE_LAST_WEEK_OF_MONTH = 2;
    public static final int MONTHLY_CHOICE_LAST_DAY_OF_MONTH = 3;
    /**
     * Indexed 0 to 6 starting at Sunday, which matches Calendar.DAY_OF_WEEK minus 1 and the day
     * values taken from weekly offsets.
     */
    private final String[] WEEKLY_CHOICES = new String[] { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
    private Context mContext;
    private RecurrenceView mView;
    private int mRecurrenceType;
    /**
     * Holds indices into WEEKLY_CHOICES. This list object is cleared and refilled rather than
     * replaced, and it is the same list passed to the multi-choice dialog.
     */
    private ArrayList<Integer> mSelectedWeeklyItems;
    private Offset[] mOffsets;
    /**
     * The date the monthly options describe. It stays null until setReferenceDate is called, and
     * getOffsetFromMonthlyChoice then falls back to the current time.
     */
    private Calendar mReferenceCal;

    public RecurrenceViewManager(RecurrenceView recurrenceView) {
        mContext = recurrenceView.getContext();
        mView = recurrenceView;
        mView.setRecurrenceViewListener(this);
        mView.setRecurrenceTypes(Arrays.asList(EEventInterval.values()));
        mView.setIntervalValues(Arrays.asList(IntervalValue.values()));
        mView.setRepeatTypes(Arrays.asList(EEventFrequencyEndType.values()));
        mSelectedWeeklyItems = new ArrayList<Integer>();
    }

    //region Set / Get
    public void setRecurrenceType(int recurrenceType) {
        mRecurrenceType = recurrenceType;
        mView.setRecurrenceType(recurrenceType);
        refreshViewControlsBasedOnType();
    }

    public void setIntervalFrequency(int frequency) {
        mView.setIntervalFrequency(frequency);
    }

    public void setFrequencyEndType(int frequencyEndType) {
        mView.setFrequencyEndType(frequencyEndType);
    }

    public void setMaxOccurances(int maxOccurances) {
        mView.setMaxOccurances(maxOccurances);
    }

    public int getRecurrenceType() {
        return mRecurrenceType;
    }

    public int getIntervalFrequency() {
        return mView.getIntervalFrequency();
    }

    public int getFrequencyEndType() {
        return mView.getFrequencyEndType();
    }

    public int getMaxOccurances() {
        return mView.getMaxOccurances();
    }
    //endregion

    public void refreshViewControlsBasedOnType() {
        if (mRecurrenceType == EEventInterval.DAILY.getId()) {
            mView.setIntervalControlVisibility(true);
            mView.setRepeatControlVisibility(true);
            mView.setIntervalControlLabel("days");
            mView.setWeeklyControlVisibility(false);
            mView.setMonthlyControlVisibility(false);
        } else if (mRecurrenceType == EEventInterval.YEARLY.getId()) {
            mView.setIntervalControlVisibility(true);
            mView.setRepeatControlVisibility(true);
            mView.setIntervalControlLabel("years");
            mView.setWeeklyControlVisibility(false);
            mView.setMonthlyControlVisibility(false);
        } else if (mRecurrenceType == EEventInterval.MONTHLY.getId()) {
            mView.setIntervalControlVisibility(true);
            mView.setRepeatControlVisibility(true);
            mView.setIntervalControlLabel("months");
            mView.setWeeklyControlVisibility(false);
            mView.setMonthlyControlVisibility(true);
        } else if (mRecurrenceType == EEventInterval.WEEKLY.getId()) {
            mView.setIntervalControlVisibility(true);
            mView.setRepeatControlVisibility(true);
            mView.setIntervalControlLabel("weeks");
            mView.setWeeklyControlVisibility(true);
            mView.setMonthlyControlVisibility(false);
        } else if (mRecurrenceType == EEventInterval.NONE.getId()) {
            mView.setIntervalControlVisibility(false);
            mView.setRepeatControlVisibility(false);
            mView.setWeeklyControlVisibility(false);
            mView.setMonthlyControlVisibility(false);
        }
    }

    //region Recurrence Listener
    @Override public void onTypeChange(int newTypeId) {
        mRecurrenceType = newTypeId;
        refreshViewControlsBasedOnType();
    }

    /**
     * The occurrence-count input is shown only for the max-occurrences end type and hidden for
     * every other one.
     */
    @Override public void onRepeatTypeChange(int newTypeId) {
        if (newTypeId == EEventFrequencyEndType.MAX_OCCURENCES.getId()) {
            mView.setRepeatValueVisibility(true);
        } else {
            mView.setRepeatValueVisibility(false);
        }
    }
    //endregion

    public void setReferenceDate(Calendar cal) {
        mReferenceCal = cal;
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so Tuesday (3) gives index 2. DAY_OF_WEEK_IN_MONTH
        // counts which occurrence of that weekday the date is within its month.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
        String monthlyChoiceDayOfMonth = NumberUtils.ordinal(cal.get(Calendar.DAY_OF_MONTH)) + " day of the month";
        // For a Tuesday the 15th, DAY_OF_WEEK_IN_MONTH is 3 and the index is 2. The labels become
        // the ordinal of 15 plus "day of the month", the ordinal of 3 plus "Tuesday of month", and
        // "Last Tuesday of month".
        String monthlyChoiceWeekOfMonth = NumberUtils.ordinal(cal.get(Calendar.DAY_OF_WEEK_IN_MONTH)) + " " + WEEKLY_CHOICES[dayOfWeek] + " of month";
        String monthlyChoiceLastWeekOfMonth = "Last " + WEEKLY_CHOICES[dayOfWeek] +" of month";
        String monthlyChoiceLastDay = "Last Day in month";
        List<MonthlyChoice> monthlyChoices = new ArrayList<MonthlyChoice>();
        monthlyChoices.add(new MonthlyChoice(MONTHLY_CHOICE_DAY_OF_MONTH, monthlyChoiceDayOfMonth));
        monthlyChoices.add(new MonthlyChoice(MONTHLY_CHOICE_WEEK_OF_MONTH, monthlyChoiceWeekOfMonth));
        monthlyChoices.add(new MonthlyChoice(MONTHLY_CHOICE_LAST_WEEK_OF_MONTH, monthlyChoiceLastWeekOfMonth));
        monthlyChoices.add(new MonthlyChoice(MONTHLY_CHOICE_LAST_DAY_OF_MONTH, monthlyChoiceLastDay));
        mView.setMonthlyChoices(monthlyChoices);
    }

    /**
     * For any type other than weekly or monthly, the array is only stored. For weekly, the day of
     * each offset becomes a selected day index.
     */
    public void setRecurrenceOffsets(Offset[] offsets) {
        mOffsets = offsets;
        if (mRecurrenceType == EEventInterval.WEEKLY.getId()) {
            setSelectedWeeklyItems(getDayOfWeekIds(mOffsets));
        } else if (mRecurrenceType == EEventInterval.MONTHLY.getId()) {
            setSelectedMonthlyRepeatValue(mOffsets);
        }
    }

    /**
     * A monthly rule is read only when it has exactly one offset. Zero or several offsets leave
     * the view's current choice unchanged.
     */
    private void setSelectedMonthlyRepeatValue(Offset[] mOffsets) {
        if (mOffsets.length == 1) {
            mView.setMonthlyChoice(mOffsets[0].getMonthlyChoiceType());
        }
    }

    //region Weekly Choice
    public void setSelectedWeeklyItems(List<Integer> selectedWeeklyItems) {
        mSelectedWeeklyItems.clear();
        mSelectedWeeklyItems.addAll(selectedWeeklyItems);
        mView.setWeeklyChoices(getDayOfWeekStringRep());
    }

    /**
     * Opens a dialog titled "Each" listing the seven day names and seeded with the current
     * selection list. On OK, the summary text is rebuilt from mSelectedWeeklyItems, the list
     * passed to newInstance. No dialog is shown when the context is not a FragmentActivity.
     */
    @Override public void onWeeklyChoiceClicked() {
        MultiChoiceDialogFragment<String> multiChoiceFragment = MultiChoiceDialogFragment.newInstance("Each", mSelectedWeeklyItems);
        multiChoiceFragment.setSelectionItems(Arrays.asList(WEEKLY_CHOICES));
        multiChoiceFragment.setOnMultiChoiceDialogListener(new MultiChoiceDialogFragment.MultiChoiceDialogListener<String>() {
            @Override
            public void onOkay(ArrayList<Integer> selectedIndices) {
                mView.setWeeklyChoices(getDayOfWeekStringRep());
            }

            @Override public void onCancel() {}
        });
        if (mContext instanceof FragmentActivity) {
            multiChoiceFragment.show(((FragmentActivity) mContext).getSupportFragmentManager(),
                    "MultiChoiceDialogFragment");
        }
    }
    //endregion

    //region Adapting

    private ArrayList<Integer> getDayOfWeekIds(Offset[] offsets) {
        ArrayList<Integer> dayOfWeekIds = new ArrayList<Integer>();
        if (offsets != null && offsets.length > 0) {
            for (Offset offset : offsets) {
                dayOfWeekIds.add(offset.getDay());
            }
        }
        return dayOfWeekIds;
    }

    /**
     * Returns null for daily, yearly, none or any other type id.
     */
    public Offset[] getOffsets() {
        Offset[] offsets = null;
        if (mRecurrenceType == EEventInterval.WEEKLY.getId()) {
            offsets = getOffsetFromSelectedDayOfWeekIds();
        } else if (mRecurrenceType == EEventInterval.MONTHLY.getId()) {
            offsets = getOffsetFromMonthlyChoice();
        }
        return offsets;
    }

    /**
     * Always builds a one-element array from the view's current choice and the reference date. For
     * a Tuesday the 15th: day of month gives number 15 and type 1; week of month gives day 2,
     * number 3 and type 0; last weekday gives day 2, number -1 and type 0; last day gives number
     * -1 and type 1. An id that matches none of these returns an Offset with nothing set.
     */
    private Offset[] getOffsetFromMonthlyChoice() {
        Offset[] offsets = new Offset[1];
        int id = mView.getMonthlyChoice();
        Offset offset = new Offset();
        if (mReferenceCal == null) {
            mReferenceCal = Calendar.getInstance();
        }
        int dayOfWeek = mReferenceCal.get(Calendar.DAY_OF_WEEK) - 1;
        // offset type 1: day of month, 0: day of week
        if (id == MONTHLY_CHOICE_DAY_OF_MONTH) {
            offset.setNumber(mReferenceCal.get(Calendar.DAY_OF_MONTH));
            offset.setOffsetType(1);
        } else if (id == MONTHLY_CHOICE_WEEK_OF_MONTH) {
            offset.setDay(dayOfWeek);
            offset.setNumber(mReferenceCal.get(Calendar.DAY_OF_WEEK_IN_MONTH));
            offset.setOffsetType(0);
        } else if (id == MONTHLY_CHOICE_LAST_WEEK_OF_MONTH) {
            offset.setDay(dayOfWeek);
            offset.setNumber(-1);
            offset.setOffsetType(0);
        } else if (id == MONTHLY_CHOICE_LAST_DAY_OF_MONTH) {
            offset.setNumber(-1);
            offset.setOffsetType(1);
        }

        offsets[0] = offset;
        if (offsets[0] == null) offsets = null;
        return offsets;
    }

    /**
     * Builds one Offset per selected index, in list order, using the single-int constructor. An
     * empty selection gives an empty array, not null.
     */
    public Offset[] getOffsetFromSelectedDayOfWeekIds() {
        Offset[] offsets = new Offset[mSelectedWeeklyItems.size()];
        for (int i = 0; i < mSelectedWeeklyItems.size(); i++) {
            offsets[i] = new Offset(mSelectedWeeklyItems.get(i).intValue());
        }
        return offsets;
    }

    /**
     * Joins the selected day names in Sunday-to-Saturday order, not selection order. The separator
     * is left off once the counter reaches the list size minus one. For example, a selection of
     * {3, 1} gives "Monday, Wednesday", because the comma follows Monday at count 0 but not
     * Wednesday at count 1.
     */
    private String getDayOfWeekStringRep() {
        StringBuilder builder = new StringBuilder();
        int counter = 0;
        for (int i = 0; i < WEEKLY_CHOICES.length; i++) {
            if (mSelectedWeeklyItems.contains(i)) {
                builder.append(WEEKLY_CHOICES[i]);
                if (counter != mSelectedWeeklyItems.size() - 1) {
                    builder.append(", ");
                }
                counter+=1;
            }
        }
        return builder.toString();
    }

    //endregion
}
