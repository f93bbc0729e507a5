package com.weldenix.activity.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.weldenix.activity.R;
import com.weldenix.activity.util.ViewHelper;

import java.util.HashMap;

/**
 * Container of caption and RadioGroup pairs, plus a search box and an apply button. Each group's
 * tag is the filter key, and each button's tag is its value.
 */
public class FiltersView extends LinearLayout {

    private LinearLayout mFilterContainer;
    private ApplyFilterListener mListener;
    private EditText mSearchBox;
    private Button mButton;
    private int mNextButtonId = 1;
    public static final int KEY_ID = 1;
    public static final int KEY_TEXT = 2;

    public void hideSearchBox() {
        mSearchBox.setVisibility(GONE);
    }

    public FiltersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.filters_view, this);

        // Filter container object
        mFilterContainer = (LinearLayout) findViewById(R.id.filter_content);

        // Search criteria EditText object
        mSearchBox = (EditText) findViewById(R.id.search_projects);

        // Apply button obtained from the view
        mButton = (Button) findViewById(R.id.filter_apply);

        // Setup on click on apply button
        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the apply click is ignored.
                if (mListener != null) {
                    // Obtain the filter values so we can pass them
                    HashMap<String, String> filterValues = getFilterValues();

                    // Forward the selected filter alongside with the search criteria
                    mListener.onApplyClicked(mSearchBox.getText().toString(), filterValues);
                }
            }
        });
    }

    /**
     * The group is taken from container index location + 1. Because addGroup adds a caption then a
     * group, the n-th group (0-based) sits at 2n+1. For example, caption at 2 means the group is
     * at 3. An out-of-range index or a non-group child does nothing.
     */
    public void setFilterValue(int queryTypeStringArrayLocation, String key, boolean value, boolean addNew) {
        // The radio group is expected at the container child following the given location
        View filterGroupView = mFilterContainer.getChildAt(queryTypeStringArrayLocation + 1);
        if (filterGroupView != null && filterGroupView instanceof RadioGroup) {
            RadioGroup rGroup = (RadioGroup) filterGroupView;
            for (int childCounter = 0; childCounter < rGroup.getChildCount(); childCounter++) {
                View childView = rGroup.getChildAt(childCounter);
                if (childView instanceof RadioButton) {
                    RadioButton rButton = (RadioButton) childView;

                    // Buttons match the key ignoring case. With addNew, every other button is set
                    // to the opposite of value.
                    if (key.equalsIgnoreCase((String) rButton.getTag())) {
                        rButton.setChecked(value);
                    } else if (addNew) {
                        rButton.setChecked(!value);
                    }
                }
            }
        }

    }

    /**
     * preset is 1-based among the radio buttons; for example, preset 1 checks the first. 0,
     * negative or past the end unchecks all. Every group whose tag matches key, ignoring case, is
     * changed.
     */
    public void setValue(String key, int preset) {
        int selectedIndex = (preset - 1);

        // Iterate all the filter container views
        for (int i = 0; i < mFilterContainer.getChildCount(); i++) {
            // Get the view at the index
            View textView = mFilterContainer.getChildAt(i);

            // Check if we have found the RadioGroup
            if (textView instanceof RadioGroup) {
                // Parse it out
                RadioGroup rGroup = (RadioGroup) textView;

                // Get the radio group object tag
                String rGroupTag = (String) rGroup.getTag();

                // If our keys match
                if (key.equalsIgnoreCase(rGroupTag)) {
                    // List view holder index
                    int childIndex = 0;

                    // Loop through all the list child tags
                    for (int childCounter = 0; childCounter < rGroup.getChildCount(); childCounter++) {
                        // Get the view at the index
                        View childView = rGroup.getChildAt(childCounter);
                        // If it's the radio button
                        if (childView instanceof RadioButton) {

                            // Assign the object to the variable
                            RadioButton rButton = (RadioButton) childView;

                            // Check only the radio button at the selected index
                            if (childIndex == selectedIndex) {
                                rButton.setChecked(true);
                            } else {
                                rButton.setChecked(false);
                            }

                            // Increment the child id holder
                            childIndex++;
                        }
                    }
                }

            }
        }
    }

    /**
     * Returns a HashMap of the selected filter values
     */
    public HashMap<String, String> getFilterValues() {
        // HashMap object holder
        HashMap<String, String> data = new HashMap<>();

        // Iterate all the filter container views
        for (int i = 0; i < mFilterContainer.getChildCount(); i++) {
            // Get the view at the index
            View textView = mFilterContainer.getChildAt(i);

            // Check if we have found the RadioGroup
            if (textView instanceof RadioGroup) {
                // Parse it out
                RadioGroup rGroup = (RadioGroup) textView;

                // Loop through all the list child tags
                for (int childCounter = 0; childCounter < rGroup.getChildCount(); childCounter++) {
                    // Get the view at the index
                    View childView = rGroup.getChildAt(childCounter);

                    // If it's the radio button
                    if (childView instanceof RadioButton) {
                        // Assign the object to the variable
                        RadioButton rButton = (RadioButton) childView;

                        // Check if it has been checked
                        if (rButton.isChecked()) {
                            // Groups with nothing checked are absent from the map. Groups sharing
                            // a tag overwrite each other, the later one winning.
                            data.put((String) rGroup.getTag(), (String) rButton.getTag());
                        }
                    }
                }

            }
        }

        // Return the built values
        return data;
    }

    public String getSearchWord() {
        return mSearchBox.getText().toString();
    }


    public void setApplyFilterListener(ApplyFilterListener l) {
        mListener = l;
    }


    /**
     * Row 0 is {group tag, caption}; rows 1..n are {button tag, label}. For example,
     * {{"status","Status"},{"open","Open"},{"closed","Closed"}} gives tag status, with open
     * (checked) and closed. Button ids run on across all groups added to this view. A single row
     * gives an empty group; an empty array throws.
     */
    public RadioGroup addGroup(String[][] queryTypeStringArray) {
        RadioGroup rGroup = new RadioGroup(getContext());
        rGroup.setTag(queryTypeStringArray[0][0]);
        applyCustomStyle(rGroup);

        // Add the child views to the group
        for (int i = 1; i < queryTypeStringArray.length; i++) {
            AppCompatRadioButton rButton = new AppCompatRadioButton(getContext());
            // Ids keep counting across groups, so they are unique within this view.
            rButton.setId(mNextButtonId++);
            rButton.setTag(queryTypeStringArray[i][0]);
            rButton.setText(queryTypeStringArray[i][1]);

            // Apply the style
            applyCustomStyle(rButton);

            // Add the child to the group
            rGroup.addView(rButton);

            //Select the first child on the list
            rButton.setChecked((i == 1));

            if (i != queryTypeStringArray.length - 1) {
            }
        }

        // Create a new text view to hold the caption
        WeldenixTextView caption = new WeldenixTextView(getContext());
        caption.setText(queryTypeStringArray[0][1]);
        caption.setTextColor(getResources().getColor(R.color.whitewashed_primary));
        caption.setTextSize(12);

        caption.setTypeface(TypefaceCache.getTypeface(getContext(), Typeface.NORMAL, 2));

        // Set layout params on the view
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(
                ViewHelper.dpToPixels(getContext(), 10),
                ViewHelper.dpToPixels(getContext(), 5),
                ViewHelper.dpToPixels(getContext(), 1),
                ViewHelper.dpToPixels(getContext(), 5)
        );

        // Set the layout param we created
        caption.setLayoutParams(layoutParams);

        // Append the view to the container
        mFilterContainer.addView(caption);
        // The caption is added before the group, which is the layout setFilterValue relies on.
        mFilterContainer.addView(rGroup);
        return rGroup;
    }

    //Version to set default
    public void addGroupCustomDefaultChecked(String[][] queryTypeStringArray, int defaultCheckedIdBasedOnQueryTypeStringArray) {
        RadioGroup rGroup = addGroup(queryTypeStringArray);
        //Gets the default checked index id and set the setChecked for that number to True
        int totalChildCount = rGroup.getChildCount();

        if (defaultCheckedIdBasedOnQueryTypeStringArray < queryTypeStringArray.length && defaultCheckedIdBasedOnQueryTypeStringArray > 0) {
            //queryTypeString Array starts at 1 due to the "Title" at index 0, the radiogoup list does not count it
            int radioGroupIndex = defaultCheckedIdBasedOnQueryTypeStringArray - 1;
            int radioGroupCounter = 0;
            for (int i = 0; i < totalChildCount; i++) {
                if (rGroup.getChildAt(i) instanceof RadioButton) {
                    RadioButton rButton = (RadioButton) rGroup.getChildAt(i);

                    if (radioGroupCounter == radioGroupIndex) {
                        rButton.setChecked(true);
                    } else {
                        rButton.setChecked(false);
                    }
                    radioGroupCounter++;
                }
            }
        }
    }

    /**
     * Creates a visual divider
     */
    private View createDivider() {
        View rView = new View(getContext());
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewHelper.dpToPixels(getContext(), 1));
        rView.setBackgroundColor(getContext().getResources().getColor(R.color.dimgray_darker));
        rView.setLayoutParams(layoutParams);
        return rView;
    }

    /**
     * Custom styling for the radio button
     */
    private void applyCustomStyle(RadioButton rButton) {
        // Set the check box layout params
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(
                ViewHelper.dpToPixels(getContext(), 10),
                ViewHelper.dpToPixels(getContext(), 0),
                ViewHelper.dpToPixels(getContext(), 0),
                ViewHelper.dpToPixels(getContext(), 0)
        );

        // Set the layoutparams on the radiobutton
        rButton.setLayoutParams(layoutParams);

        // Set the padding on the radiobutton
        rButton.setPadding(
                ViewHelper.dpToPixels(getContext(), 12),
                ViewHelper.dpToPixels(getContext(), 15),
                ViewHelper.dpToPixels(getContext(), 0),
                ViewHelper.dpToPixels(getContext(), 15)
        );
        // Set the text size and style to be used on the radio button
        rButton.setTextSize(12);
        rButton.setButtonDrawable(R.drawable.radio);
        rButton.setTypeface(TypefaceCache.getTypeface(getContext(), Typeface.NORMAL, 2));
        rButton.setTextColor(getContext().getResources().getColor(R.color.gray_primary));
    }

    /**
     * Custom styling for the radio group
     */
    private void applyCustomStyle(RadioGroup rGroup) {
        // Parameters that describe your position in your parent
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(
                ViewHelper.dpToPixels(getContext(), 0),        //left
                ViewHelper.dpToPixels(getContext(), 0),        //top
                ViewHelper.dpToPixels(getContext(), 10),    //right
                ViewHelper.dpToPixels(getContext(), 5));    //bottom

        rGroup.setLayoutParams(layoutParams);

        // Set background color for the radio group
        rGroup.setBackgroundColor(getResources().getColor(R.color.dimgray_primary));

        // Defines how dividers are shown
        rGroup.setShowDividers(RadioGroup.SHOW_DIVIDER_MIDDLE);

        // Set the divider padding between radio buttons
        rGroup.setDividerPadding(10);
    }

    public void removeAllFilters() {
        mFilterContainer.removeAllViews();
    }

    public int getFilterCount() {
        // Counts captions and groups, so with only addGroup in use this is twice the number of
        // groups.
        return mFilterContainer.getChildCount();
    }


    public interface ApplyFilterListener {
        /**
         * Callback triggered when the apply button has been clicked.
         *
         * @param query String holding the currently provided search text that is set inside the search box
         * @param data  Hash map holding the data for the filter selection
         */
        void onApplyClicked(String query, HashMap<String, String> data);
    }

}
