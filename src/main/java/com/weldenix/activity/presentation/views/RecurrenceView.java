/*
 * Builds the recurrence editor card by inflating its layout into itself and holding the child
 * controls for a caller to drive. The caller fills the spinners with choice lists, picks
 * selections by id and shows or hides sections. User changes to the interval type and end type
 * spinners, and taps on the weekly text, go out through a single RecurrenceListener. Chosen values
 * are pulled back with the getters, since the interval value spinner, the monthly spinner and the
 * repeat-count field raise no events of their own.
 */
package com.weldenix.activity.presentation.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.data.network.EEventFrequencyEndType;
import com.weldenix.activity.data.network.EEventInterval;
import com.weldenix.activity.presentation.models.IntervalValue;
import com.weldenix.activity.presentation.presenters.MonthlyChoice;
import com.weldenix.activity.widgets.NetworkSpinner;

import java.util.List;

public class RecurrenceView extends LinearLayout implements View.OnClickListener {

    private NetworkSpinner mRecurrenceIntervalTypeSpinner;
    private LinearLayout mIntervalContainer;
    private LinearLayout mRepeatContainer;
    private LinearLayout mWeeklyControlContainer;
    private LinearLayout mMonthlyControlContainer;
    private TextView mIntervalLabel;
    private NetworkSpinner mIntervalValuesSpinner;
    private NetworkSpinner mRepeatTypeSpinner;
    private EditText mRepeatValue;
    private TextView mWeeklyChoices;
    private NetworkSpinner mMonthlyChoices;

    /**
     * Receives the three user events; it stays null until setRecurrenceViewListener is called, and
     * every callback site checks for null, so events before then are dropped.
     */
    private RecurrenceListener mListener;

    public RecurrenceView(Context context) {
        this(context, null, 0);
    }

    public RecurrenceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecurrenceView(Context context, AttributeSet attrs, int defStyle) {
        // The four-argument LinearLayout constructor takes FieldCard as the default style
        // resource; inflating with this view as root attaches the layout's children here, so the
        // findViewById lookups below must come after it.
        super(context, attrs, defStyle, R.style.FieldCard);
        LayoutInflater.from(context).inflate(R.layout.recurrence, this);
        setOrientation(VERTICAL);

        mRecurrenceIntervalTypeSpinner = (NetworkSpinner) findViewById(R.id.recurrence_picker);
        mRecurrenceIntervalTypeSpinner.setNetworkSpinnerSelection(new NetworkSpinner.NetworkSpinnerSelectionListener() {

            @Override
            public void onSelection(int id) {
                if (mListener != null) {
                    mListener.onTypeChange(id);
                }
            }
        });

        mIntervalContainer = (LinearLayout) findViewById(R.id.recurrence_interval_container);
        mRepeatContainer = (LinearLayout) findViewById(R.id.recurrence_repeat_container);

        mWeeklyControlContainer = (LinearLayout) findViewById(R.id.weekly_container);
        mMonthlyControlContainer = (LinearLayout) findViewById(R.id.monthly_container);

        mIntervalLabel = (TextView) findViewById(R.id.recurrence_interval_label);

        mIntervalValuesSpinner = (NetworkSpinner) findViewById(R.id.recurrence_interval_value);

        mRepeatTypeSpinner = (NetworkSpinner) findViewById(R.id.recurrence_repeat_type);
        mRepeatTypeSpinner.setNetworkSpinnerSelection(new NetworkSpinner.NetworkSpinnerSelectionListener() {

            @Override
            public void onSelection(int id) {
                if (mListener != null) {
                    mListener.onRepeatTypeChange(id);
                }
            }
        });

        mRepeatValue = (EditText) findViewById(R.id.recurrence_repeat_value);

        mWeeklyChoices = (TextView) findViewById(R.id.weekly_choices);
        // This view handles clicks only from the weekly choices text, which is why onClick does
        // not inspect its argument.
        mWeeklyChoices.setOnClickListener(this);

        mMonthlyChoices = (NetworkSpinner) findViewById(R.id.monthly_choices);
    }

    /**
     * Binds the interval type options; setRecurrenceType then selects among them by id.
     */
    public void setRecurrenceTypes(List<EEventInterval> eventIntervals) {
        mRecurrenceIntervalTypeSpinner.bindChoices(eventIntervals);
    }

    public void setRecurrenceType(int recurrenceType) {
        mRecurrenceIntervalTypeSpinner.setSelectItemById(recurrenceType);
    }

    public void setIntervalControlLabel(String text) {
        mIntervalLabel.setText(text);
    }

    public void setIntervalValues(List<IntervalValue> values) {
        mIntervalValuesSpinner.bindChoices(values);
    }

    public void setRepeatTypes(List<EEventFrequencyEndType> repeatTypes) {
        mRepeatTypeSpinner.bindChoices(repeatTypes);
    }

    public void setWeeklyChoices(String choiceText) {
        mWeeklyChoices.setText(choiceText);
    }

    public void setMonthlyChoices(List<MonthlyChoice> monthlyChoices) {
        mMonthlyChoices.bindChoices(monthlyChoices);
    }

    public void setRecurrenceViewListener(RecurrenceListener listener) {
        mListener = listener;
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden section takes no space in the vertical layout;
     * the other visibility setters below follow the same rule for their own controls.
     */
    public void setIntervalControlVisibility(boolean isVisible) {
        mIntervalContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setRepeatControlVisibility(boolean isVisible) {
        mRepeatContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setWeeklyControlVisibility(boolean isVisible) {
        mWeeklyControlContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setMonthlyControlVisibility(boolean isVisible) {
        mMonthlyControlContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setRepeatValueVisibility(boolean isVisible) {
        mRepeatValue.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setIntervalFrequency(int frequency) {
        mIntervalValuesSpinner.setSelectItemById(frequency);
    }

    public void setFrequencyEndType(int frequencyEndType) {
        mRepeatTypeSpinner.setSelectItemById(frequencyEndType);
    }

    /**
     * Writes the count as text, so 5 shows as "5"; getMaxOccurances parses it back.
     */
    public void setMaxOccurances(int maxOccurances) {
        mRepeatValue.setText(String.valueOf(maxOccurances));
    }

    public void setMonthlyChoice(int choiceId) {
        mMonthlyChoices.setSelectItemById(choiceId);
    }

    /**
     * Reads the interval value spinner's current selection as an int; this spinner has no
     * selection listener, so this getter is the only way its value reaches the caller.
     */
    public int getIntervalFrequency() {
        return mIntervalValuesSpinner.getIdentifiableId();
    }

    public int getFrequencyEndType() {
        return mRepeatTypeSpinner.getIdentifiableId();
    }

    public int getMonthlyChoice() {
        return mMonthlyChoices.getIdentifiableId();
    }

    /**
     * Falls back to 0 on any parse failure: "12" yields 12, while an empty field or text such as
     * "1.5" or "abc" throws inside the try and leaves 0. A hidden field still holds and returns
     * its last text.
     */
    public int getMaxOccurances() {
        int value = 0;
        try {
            value = Integer.parseInt(mRepeatValue.getText().toString());
        } catch (Exception e) {
            // Eat this. If this exception happens, the value is probably 0
        }

        return value;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onWeeklyChoiceClicked();
        }
    }

    /**
     * Callbacks raised by this view: onTypeChange and onRepeatTypeChange pass the id chosen in the
     * interval type and end type spinners, and onWeeklyChoiceClicked reports a tap on the weekly
     * choices text.
     */
    public interface RecurrenceListener {
        public void onTypeChange(int id);

        public void onRepeatTypeChange(int id);

        public void onWeeklyChoiceClicked();
    }
}
