/*
 * Form for a timesheet's title, start date and time, duration, client, attached-to entry, activity
 * and description, writing each change into the inherited mTask model. The activity list and the
 * manual or auto type arrive as fragment arguments, and the auto type hides the duration,
 * description and start card. Results for the description, attached-to and client request codes
 * are handled in onActivityResult, which copies the picked value into mTask and rebinds the
 * matching view. The start pickers' manager is also published in a static field that the hosting
 * activity reads when it saves a manual entry.
 */
package com.weldenix.activity.controllers.timesheets.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.controllers.EditFormFragment;
import com.weldenix.activity.controllers.tasks.edit.TaskBaseEditFragment;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.TimesheetActivity;
import com.weldenix.activity.presentation.RichtextEditorActivity;
import com.weldenix.activity.presentation.presenters.DateTimeViewManager;
import com.weldenix.activity.util.HTMLRenderer;
import com.weldenix.activity.widgets.DateChooserTextView;
import com.weldenix.activity.widgets.DurationChooserTextView;
import com.weldenix.activity.widgets.EntityChooserTextView;
import com.weldenix.activity.widgets.EntryChooserTextView;
import com.weldenix.activity.widgets.NetworkSpinner;
import com.weldenix.activity.widgets.TimeChooserTextView;

import java.util.ArrayList;
import java.util.List;

public class TimesheetEditFragment extends TaskBaseEditFragment implements EditFormFragment {
    private static final String TAG = TimesheetEditFragment.class.getSimpleName();

    public static final String ARGS_FRAGMENT_TIMESHEET_ACTIVITIES = "args-timesheet-activities";

    public static final int REQUEST_CODE_DESCRIPTION = 1;
    public static final int REQUEST_CODE_ATTACHED_TO = 2;
    public static final int REQUEST_CODE_CLIENT = 3;

    /**
     * Static, so the activity can read the pickers without a fragment reference; each onCreateView
     * overwrites it, so it holds the most recently built form and is null before the first one.
     */
    public static DateTimeViewManager datetimeViewManager;

    private EntityChooserTextView mClientChooser;
    private EntryChooserTextView mAttachedTo;
    private NetworkSpinner mDefaultActivitySpinner;
    // for datetime display
    private DateChooserTextView mStartDate;
    private TimeChooserTextView mStartTime;

    private DateTimeViewManager mDateTimeViewManager;

    private DurationChooserTextView mDuration;

    // other UI elements
    private EditText mTitle;
    private TextView mDescription;

    private LinearLayout mDurationContainer;
    private LinearLayout mDescriptionContainer;

    // models
    private ArrayList<TimesheetActivity> mTimesheetActivities;
    /**
     * Stays 0 when no arguments were set, and then the full form is shown, as for TYPE_MANUAL.
     */
    private int mType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mTimesheetActivities = args.getParcelableArrayList(ARGS_FRAGMENT_TIMESHEET_ACTIVITIES);

            mType = args.getInt(TimesheetAddEditActivity.KEY_TIMESHEET_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.timesheet_edit_details, container, false);

        // POPULATE STARTDATE & TIME
        mStartDate = (DateChooserTextView) rootView.findViewById(R.id.date_start);
        mStartTime = (TimeChooserTextView)rootView.findViewById(R.id.time_start);
        // The start pickers are seeded from dateStart, the one date a timesheet handed on from a
        // stopped timer carries.
        mDateTimeViewManager = new DateTimeViewManager(mStartDate, mStartTime, mTask.getDateStart(), this);
        datetimeViewManager = mDateTimeViewManager;

        mDuration = (DurationChooserTextView) rootView.findViewById(R.id.duration_chooser);
        mDuration.init(mTask.getDuration(), this);

        // POPULATE Basics
        mTitle = (EditText) rootView.findViewById(R.id.title);
        mDescription = (TextView) rootView.findViewById(R.id.description);

        mTitle.setText(mTask.getName());
        mTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus with an empty title flags the field as required. The name is copied
                // into mTask on every focus change, so a title that is typed but never unfocused
                // has not reached the model yet.
                if(!hasFocus && TextUtils.isEmpty(mTitle.getText())){
                    mTitle.setError(getResources().getString(R.string.required_field));
                }
                mTask.setName(mTitle.getText().toString());
            }
        });
        mTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher only clears the error once text appears; setting the error is left
                // to the focus listener.
                if(!TextUtils.isEmpty(mTitle.getText())){
                    mTitle.setError(null);
                }
            }
        });

        mClientChooser = (EntityChooserTextView) rootView.findViewById(R.id.client_chooser);
        // The request code ties this chooser's result to the client branch of onActivityResult.
        mClientChooser.init(mTask.getRelation(), EntityChooserTextView.Type.EXTERNAL, 1, REQUEST_CODE_CLIENT, this, getSpiceManagerFromActivity());

        mAttachedTo = (EntryChooserTextView) rootView.findViewById(R.id.attached_chooser);
        mAttachedTo.init(mTask.getParentEntry(), REQUEST_CODE_ATTACHED_TO, this);
        mDefaultActivitySpinner = (NetworkSpinner) rootView.findViewById(R.id.default_activity_spinner);
        // The spinner starts on the model's current activity, and each selection writes the chosen
        // id straight back to mTask.
        mDefaultActivitySpinner.bind(mTask.getActivity(), mTimesheetActivities);
        mDefaultActivitySpinner.setNetworkSpinnerSelection(new NetworkSpinner.NetworkSpinnerSelectionListener() {
            @Override
            public void onSelection(int id) {
                mTask.setActivity(id);
            }
        });

        // POPULATE DESCRIPTION
        HTMLRenderer htmlRenderer = new HTMLRenderer(mDescription, getSpiceManagerFromActivity());
        htmlRenderer.render(mTask.getDescriptionHtml());
        mDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RichtextEditorActivity.class);
                // The current HTML is passed under edit_description and read back under the same
                // key in onActivityResult.
                intent.putExtra("edit_description", mTask.getDescriptionHtml());
                startActivityForResult(intent, REQUEST_CODE_DESCRIPTION);
            }
        });

        mDurationContainer = (LinearLayout) rootView.findViewById(R.id.duration_container);
        mDescriptionContainer = (LinearLayout) rootView.findViewById(R.id.description_container);

        // Auto entries keep only the title, client, attached-to and activity fields; the activity
        // stamps their start when Save is pressed.
        if(mType == TimesheetAddEditActivity.TYPE_AUTO){
            mDurationContainer.setVisibility(View.GONE);
            mDescriptionContainer.setVisibility(View.GONE);

            LinearLayout startCard = (LinearLayout) rootView.findViewById(R.id.start_card);
            startCard.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void removeFocusFromViews() {
        // Only the title needs this: clearing its focus fires its focus listener while it has
        // focus, and that listener copies the text into mTask.
        mTitle.clearFocus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK changes nothing.
        if(resultCode == Activity.RESULT_OK) {
            // keep the displayed start date/time when coming back from another screen
            mTask.setDateStartString(mDateTimeViewManager.getServerDateDisplay());
            mTask.setDateStart(mDateTimeViewManager.getServerDateDisplay());

            if(requestCode == REQUEST_CODE_DESCRIPTION){
                String resultHtml = data.getStringExtra("edit_description");
                mTask.setDescriptionHtml(resultHtml);
                // The returned HTML is shown here through Html.fromHtml, not through the
                // HTMLRenderer used for the first display.
                mDescription.setText(Html.fromHtml(mTask.getDescriptionHtml()));
            } else if(requestCode == REQUEST_CODE_ATTACHED_TO) {
                EntrySearchResponse entry = data.getParcelableExtra("selection");
                // A missing selection keeps the previous parent, though the chooser is rebound
                // either way.
                if(entry!=null){
                    mTask.setEntryID_Parent(entry.EntryID);
                    mTask.setParentEntry(entry);
                }
                mAttachedTo.bind(mTask.getParentEntry());
            } else if(requestCode == REQUEST_CODE_CLIENT) {
                List<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
                // When several entities come back, only the first one becomes the client.
                if(selectedEntities.size()>0) {
                    mTask.setRelation(selectedEntities.get(0));
                } else {
                    // if no selected entity, then no client, otherwise previous client still persists
                    mTask.setRelation(null);
                }
                mClientChooser.bind(mTask.getRelation());
            }
        }
    }
}
