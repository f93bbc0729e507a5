/*
 * Edits a task's detail fields on the shared mTask from the base class. onCreate reads the
 * priority and stage-group lists from the arguments, and onViewCreated then binds choosers,
 * date/time managers, spinners, switches, the progress seek bar and the recurrence view to mTask.
 * Most widgets write changes into mTask at once through listeners, and picker screens report back
 * through onActivityResult, keyed by request code. Dates, estimated duration and recurrence are
 * copied back only in removeFocusFromViews. Choosing a task type refills the stage adapter, whose
 * selected stage sets the colour that refreshSeekBar paints.
 */
package com.weldenix.activity.controllers.tasks.edit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.controllers.EditFormFragment;
import com.weldenix.activity.controllers.projects.edit.SpinnerWithImageAdapter;
import com.weldenix.activity.models.Duration;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.models.ProjectStageGroup;
import com.weldenix.activity.presentation.models.EstimatedDurationUnit;
import com.weldenix.activity.presentation.presenters.DateTimeViewManager;
import com.weldenix.activity.presentation.presenters.RecurrenceViewManager;
import com.weldenix.activity.presentation.views.RecurrenceView;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.DateChooserTextView;
import com.weldenix.activity.widgets.EntityChooserDecorator;
import com.weldenix.activity.widgets.EntityChooserTextView;
import com.weldenix.activity.widgets.EntryChooserTextView;
import com.weldenix.activity.widgets.LeadChooserTextView;
import com.weldenix.activity.widgets.NetworkSpinner;
import com.weldenix.activity.widgets.TimeChooserTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TaskEditDetailsFragment extends TaskBaseEditNetworkFragment implements EditFormFragment {

    /**
     * Argument key for the priority list, read in onCreate and shown by the priority spinner.
     */
    public static final String ARGS_KEY_TASK_PRIORITY_LIST = "priorities-list";
    /**
     * Argument key for the stage groups, which fill the task type spinner; each group carries its
     * own stages.
     */
    public static final String ARGS_KEY_TASK_STAGE_GROUP = "stage-group-list";

    /**
     * Request codes tell onActivityResult which picker answered, so all five values here and below
     * must stay distinct.
     */
    public static final int REQUEST_CODE_LEAD = 1;
    public static final int REQUEST_CODE_OWNER = 2;

    private static final String TAG = TaskEditDetailsFragment.class.getSimpleName();

    private static final int REQUEST_CODE_CONTACT = 3;
    private static final int REQUEST_CODE_ATTENDEES = 5;
    private static final int REQUEST_CODE_ATTACHED_TO = 4;

    private EntityChooserTextView mCreatedBy;
    private EntityChooserTextView mContact;
    private EntryChooserTextView mAttachedTo;

    private DateTimeViewManager mDateTimeViewManagerStart;
    private DateTimeViewManager mDateTimeViewManagerEnd;
    private DateTimeViewManager mDateTimeViewManagerCreated;
    private DateTimeViewManager mDateTimeViewManagerDeadline;

    private DateChooserTextView mCreatedDate;
    private TimeChooserTextView mCreatedTime;
    private DateChooserTextView mDeadlineDate;
    private TimeChooserTextView mDeadlineTime;
    private DateChooserTextView mDurationStartDate;
    private TimeChooserTextView mDurationStartTime;
    private DateChooserTextView mDurationEndDate;
    private TimeChooserTextView mDurationEndTime;

    private Spinner mPrioritySpinner;
    private Spinner mTaskTypeSpinner;

    private Spinner mStageSpinner;
    private ArrayAdapter<EntryCustomStage> mStages;

    private ArrayList<EntryCustomStage> mPriorities;
    private ArrayList<ProjectStageGroup> mProjectStageGroups;

    private EditText mLocationName;
    private LeadChooserTextView mLeadText;
    private LinearLayout mAssignedToContainer;
    private SwitchCompat mSwitchCompatAllDay;
    private SwitchCompat mSwitchCompatAssignedTo;
    private SwitchCompat mSwitchCompatEstimatedDuration;
    private LinearLayout mEstimatedDurationContainer;
    private NetworkSpinner mEstimatedDurationUnit;
    private EditText mEstimatedDurationValue;

    private SeekBar mSeekbar;
    private TextView mSeekbarValue;
    /**
     * Colour of the currently selected stage, applied by refreshSeekBar to the track and the
     * thumb; it stays 0 until a stage selection sets it.
     */
    private int mStageColor;

    /**
     * Wraps the attendee chooser so that its picker result arrives with REQUEST_CODE_ATTENDEES.
     */
    private EntityChooserDecorator mManagedAssignedTo;

    private RecurrenceView mRecurrenceView;
    private RecurrenceViewManager mRecurrenceManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both lists are only read here; initUIComponents later hands them to the spinner
        // adapters.
        if (getArguments() != null) {
            mPriorities = getArguments().getParcelableArrayList(ARGS_KEY_TASK_PRIORITY_LIST);
            mProjectStageGroups = getArguments().getParcelableArrayList(ARGS_KEY_TASK_STAGE_GROUP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.task_edit_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Every lookup goes through getView() and reads mTask, so this must run only after the
        // view is inflated and the task is set.
        initUIComponents();
    }

    private void initUIComponents() {

        mCreatedBy = (EntityChooserTextView) getView().findViewById(R.id.createdby_chooser);
        // The owner picker answers with REQUEST_CODE_OWNER, and onActivityResult rebinds this
        // chooser with the chosen entity.
        mCreatedBy.init(mTask.getOwner(), EntityChooserTextView.Type.INTERNAL, 1, REQUEST_CODE_OWNER, this, spiceManager);

        mContact = (EntityChooserTextView) getView().findViewById(R.id.contact_chooser);
        mContact.init(mTask.getRelation(), EntityChooserTextView.Type.EXTERNAL, 1, REQUEST_CODE_CONTACT, this, spiceManager);

        mAttachedTo = (EntryChooserTextView) getView().findViewById(R.id.attached_chooser);
        mAttachedTo.init(mTask.getParentEntry(), REQUEST_CODE_ATTACHED_TO, this);

        mDurationStartDate = (DateChooserTextView) getView().findViewById(R.id.date_from);
        mDurationStartTime = (TimeChooserTextView) getView().findViewById(R.id.time_from);
        // Each DateTimeViewManager starts from the task's server date string and is read back in
        // removeFocusFromViews.
        mDateTimeViewManagerStart = new DateTimeViewManager(mDurationStartDate, mDurationStartTime, mTask.getDateStartString(), this);
        mDurationEndDate = (DateChooserTextView) getView().findViewById(R.id.date_to);
        mDurationEndTime = (TimeChooserTextView) getView().findViewById(R.id.time_to);
        mDateTimeViewManagerEnd = new DateTimeViewManager(mDurationEndDate, mDurationEndTime, mTask.getDateEndString(), this);

        mSwitchCompatAllDay = (SwitchCompat) getView().findViewById(R.id.switch_all_day);
        boolean isAllDay = mTask.isAllDay();
        if (isAllDay) {
            // An all-day date names its day in its digits, as the events list reads it, so the
            // chooser shows that day in any time zone and saving sends the same day back.
            mDateTimeViewManagerStart.saveDate(DateTimeUtils2.serverToDateAsIs(mTask.getDateStartString()));
            mDateTimeViewManagerEnd.saveDate(DateTimeUtils2.serverToDateAsIs(mTask.getDateEndString()));
        }
        // The checked state is set before the listener is attached, so setting up the view does
        // not call setHasTimeComponent.
        mSwitchCompatAllDay.setChecked(isAllDay);
        mDateTimeViewManagerStart.setAllDay(isAllDay);
        mDateTimeViewManagerEnd.setAllDay(isAllDay);
        mSwitchCompatAllDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mDateTimeViewManagerStart.setAllDay(isChecked);
                mDateTimeViewManagerEnd.setAllDay(isChecked);
                // A task has a time component exactly when it is not all-day.
                mTask.setHasTimeComponent(!isChecked);
            }
        });

        mSwitchCompatEstimatedDuration = (SwitchCompat) getView().findViewById(R.id.switch_estimated_duration);
        // The estimated-duration switch starts on only when the task already has a duration.
        mSwitchCompatEstimatedDuration.setChecked(mTask.getEstDuration() != null);
        mEstimatedDurationContainer = (LinearLayout) getView().findViewById(R.id.est_duration_container);
        mEstimatedDurationUnit = (NetworkSpinner) getView().findViewById(R.id.est_duration_unit);
        // HOURS is the default unit, which matches the total-hours value written into the field
        // below.
        mEstimatedDurationUnit.bind(EstimatedDurationUnit.HOURS, Arrays.asList(EstimatedDurationUnit.values()));
        mEstimatedDurationValue = (EditText) getView().findViewById(R.id.est_duration_value);

        if (mTask.getEstDuration() != null) {
            mEstimatedDurationContainer.setVisibility(View.VISIBLE);
            mEstimatedDurationValue.setText(String.valueOf(mTask.getEstDuration().getTotalHours()));
        } else {
            mEstimatedDurationContainer.setVisibility(View.GONE);
        }
        // The switch only shows or hides the inputs; removeFocusFromViews checks it to choose
        // between the typed value and 0.
        mSwitchCompatEstimatedDuration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mEstimatedDurationContainer.setVisibility(View.VISIBLE);
                } else {
                    mEstimatedDurationContainer.setVisibility(View.GONE);
                }
            }
        });
        mCreatedDate = (DateChooserTextView) getView().findViewById(R.id.created_date);
        mCreatedTime = (TimeChooserTextView) getView().findViewById(R.id.created_time);
        mDateTimeViewManagerCreated = new DateTimeViewManager(mCreatedDate, mCreatedTime, mTask.getDateCreatedString(), this);
        mDeadlineDate = (DateChooserTextView) getView().findViewById(R.id.deadline_date);
        mDeadlineTime = (TimeChooserTextView) getView().findViewById(R.id.deadline_time);
        mDateTimeViewManagerDeadline = new DateTimeViewManager(mDeadlineDate, mDeadlineTime, mTask.getDateDueString(), this);

        mPrioritySpinner = (Spinner) getView().findViewById(R.id.priority_spinner);
        final SpinnerWithImageAdapter<EntryCustomStage> prioritySpinnerAdapter = new SpinnerWithImageAdapter<>(getActivity(), R.drawable.ic_flag);

        prioritySpinnerAdapter.setItems(mPriorities);
        mPrioritySpinner.setAdapter(prioritySpinnerAdapter);

        // The loop does not stop at the first match, so the last matching priority wins; with no
        // match the first entry (index 0) is selected.
        int selectedIdx = 0;
        for (int i = 0; i < prioritySpinnerAdapter.getCount(); i++) {
            EntryCustomStage stage = prioritySpinnerAdapter.getItem(i);
            if (stage.getValue() == mTask.getPriority()) {
                selectedIdx = i;
            }
        }
        mPrioritySpinner.setSelection(selectedIdx);
        mPrioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because this spinner's adapter was set to the
                // SpinnerWithImageAdapter above.
                SpinnerWithImageAdapter<EntryCustomStage> adapter = (SpinnerWithImageAdapter<EntryCustomStage>) parent.getAdapter();
                EntryCustomStage stage = adapter.getItem(position);
                mTask.setPriority(stage.getValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mStageSpinner = (Spinner) getView().findViewById(R.id.stage_spinner);
        // The listener is attached before the adapter exists; it reads mStages only when a
        // selection fires.
        mStageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                EntryCustomStage stage = mStages.getItem(position);
                // The task stores the stage's ranking, not its spinner position, so the ranking
                // must be unique within a group for the lookup below.
                mTask.setProgressStageGroup_Stage(stage.getRanking());
                mStageColor = stage.getColor();
                refreshSeekBar();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The adapter is built once per fragment instance, so a recreated view reuses the same
        // mStages and its items.
        if (mStages == null) {
            mStages = new ArrayAdapter<>(getActivity(), R.layout.weldenix_spinner_item, R.id.text);
            mStages.setDropDownViewResource(R.layout.weldenix_spinner_dropdown_item);
        }
        mStageSpinner.setAdapter(mStages);


        mTaskTypeSpinner = (Spinner) getView().findViewById(R.id.task_types_spinner);

        // ArrayAdapter shows each group's toString() in the R.id.text view of the item layout.
        ArrayAdapter<ProjectStageGroup> taskTypeSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.weldenix_spinner_item, R.id.text);
        taskTypeSpinnerAdapter.setDropDownViewResource(R.layout.weldenix_spinner_dropdown_item);
        taskTypeSpinnerAdapter.addAll(mProjectStageGroups);
        mTaskTypeSpinner.setAdapter(taskTypeSpinnerAdapter);

        // Same matching as for priority: the last group whose ID equals the applied group wins,
        // and 0 is the fallback.
        int selectedIdxTaskType = 0;
        for (int i = 0; i < taskTypeSpinnerAdapter.getCount(); i++) {
            if (taskTypeSpinnerAdapter.getItem(i).getID() == mTask.getProgressStageGroup_Applied()) {
                selectedIdxTaskType = i;
            }
        }
        // The stage spinner stays empty until this spinner's selection listener fires and fills
        // mStages from the chosen group.
        mTaskTypeSpinner.setSelection(selectedIdxTaskType);
        mTaskTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ArrayAdapter<ProjectStageGroup> adapter = (ArrayAdapter<ProjectStageGroup>) parent.getAdapter();
                ProjectStageGroup stageGroup = adapter.getItem(position);
                mTask.setProgressStageGroup_Applied(stageGroup.getID());
                // Switching groups replaces the whole stage list, so the old group's stages are
                // removed first.
                mStages.clear();
                int selectedIdx = 0;
                int i = 0;
                for (EntryCustomStage stage : stageGroup.getStages()) {
                    mStages.add(stage);
                    // Example: a group with rankings 10, 20, 30 and a task stage of 20 gives
                    // selectedIdx 1 and the colour of stage 20; a task stage of 25 matches
                    // nothing, so index 0 is used.
                    if (stage.getRanking() == mTask.getProgressStageGroup_Stage()) {
                        selectedIdx = i;
                        mStageColor = stage.getColor();
                        refreshSeekBar();
                    }
                    i++;
                }
                mStageSpinner.setSelection(selectedIdx);
                // Writing the selected ranking back keeps the task from holding a ranking that
                // belongs to another group (25 becomes 10 in the example); an empty group leaves
                // the stage and colour as they were.
                if (!mStages.isEmpty()) {
                    EntryCustomStage selectedStage = mStages.getItem(selectedIdx);
                    mTask.setProgressStageGroup_Stage(selectedStage.getRanking());
                    mStageColor = selectedStage.getColor();
                    refreshSeekBar();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        mLocationName = (EditText) getView().findViewById(R.id.location_name);
        mLocationName.setText(mTask.getLocation());
        // The location is saved only on a focus change; removeFocusFromViews clears focus so that
        // typed text is stored before the form is read.
        mLocationName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextView tv = (TextView) v;
                mTask.setLocation(tv.getText().toString());
            }
        });


        mLeadText = (LeadChooserTextView) getView().findViewById(R.id.lead_chooser);
        mLeadText.init(mTask.getLeadObject(), REQUEST_CODE_LEAD, this);

        mSwitchCompatAssignedTo = (SwitchCompat) getView().findViewById(R.id.switch_assignedto);
        if (mTask.isAssignedToAll()) {
            mSwitchCompatAssignedTo.setChecked(true);
        } else {
            mSwitchCompatAssignedTo.setChecked(false);
        }
        // As with all-day, the listener is attached after the initial setChecked, so it only
        // records changes the user makes.
        mSwitchCompatAssignedTo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mTask.setAssignedToAll(isChecked);
            }
        });
        mAssignedToContainer = (LinearLayout) getView().findViewById(R.id.assignedto_container);
        EntityChooserTextView entityChooserTextView = (EntityChooserTextView) getView().findViewById(R.id.manage_employees);
        mManagedAssignedTo = new EntityChooserDecorator(entityChooserTextView, mTask.getAttendees(),
                EntityChooserDecorator.Type.ALL, REQUEST_CODE_ATTENDEES, this);

        // Fills the visible list of attendees; onActivityResult refills it when the attendee
        // picker returns.
        ViewHelper.reloadEntityContainer(mAssignedToContainer, mTask.getAttendees(), getActivity());

        mSeekbar = (SeekBar) getView().findViewById(R.id.seekbar);
        mSeekbarValue = (TextView) getView().findViewById(R.id.seekbar_value);
        // Only the label is set here; the bar's progress comes from mTask in refreshSeekBar.
        mSeekbarValue.setText(mTask.getPercentComplete() + "%");

        refreshSeekBar();
        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check keeps programmatic setProgress calls, as in refreshSeekBar,
                // from writing back to the label or the task.
                if (fromUser) {
                    mSeekbarValue.setText(progress + "%");
                    mTask.setPercentComplete(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mRecurrenceView = (RecurrenceView) getView().findViewById(R.id.recurrence);
        mRecurrenceManager = new RecurrenceViewManager(mRecurrenceView);

        // The recurrence reference date is the task start; when the start string does not parse to
        // a date, no reference date is set.
        final Date dateStart = DateTimeUtils2.serverToDate(mTask.getDateStartString());
        if (dateStart != null) {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(dateStart);
            mRecurrenceManager.setReferenceDate(cal);
        }
        // These recurrence fields are copied back into mTask in the same order at the end of
        // removeFocusFromViews.
        mRecurrenceManager.setRecurrenceType(mTask.getIntervalType());
        mRecurrenceManager.setIntervalFrequency(mTask.getFrequencyInterval());
        mRecurrenceManager.setFrequencyEndType(mTask.getFrequencyEndType());
        mRecurrenceManager.setMaxOccurances(mTask.getMaxOccurances());
        mRecurrenceManager.setRecurrenceOffsets(mTask.getOffsets());

    }

    /**
     * Tints the current progress drawable with mStageColor (MULTIPLY) and wraps it in a
     * left-anchored horizontal ClipDrawable, so only the filled part shows. The thumb must be a
     * LayerDrawable whose R.id.main_circle layer is a GradientDrawable, otherwise the casts fail.
     */
    private void refreshSeekBar() {
        Drawable horizontalLine = mSeekbar.getProgressDrawable();
        horizontalLine.setColorFilter(mStageColor, PorterDuff.Mode.MULTIPLY);

        ClipDrawable horizontalLineClipping = new ClipDrawable(horizontalLine, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        Drawable seekbarThumb = mSeekbar.getThumb();
        GradientDrawable gradientDrawable =
                (GradientDrawable) ((LayerDrawable) seekbarThumb).findDrawableByLayerId(R.id.main_circle);
        gradientDrawable.setColor(mStageColor);

        // ProgressBar ignores setProgress with an unchanged value, so resetting to 0 first makes
        // the final call set the level on the newly installed clip drawable.
        mSeekbar.setProgress(0);
        mSeekbar.setBackground(getResources().getDrawable(R.drawable.progress_drawable));
        mSeekbar.setProgressDrawable(horizontalLineClipping);
        mSeekbar.setProgress(mTask.getPercentComplete());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored and leave the task untouched. Every branch reads
        // the "selection" extra, so data must be non-null on RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_LEAD) {
                final LeadResponse leadResponse = data.getParcelableExtra("selection");
                // The lead is cleared first, so a null selection removes it; a non-null one sets
                // both the object and its ID.
                mTask.setLeadID(0);
                mTask.setLeadObject(null);

                if (leadResponse != null) {
                    mTask.setLeadObject(leadResponse);
                    mTask.setLeadID(leadResponse.getLeadID());
                }
                mLeadText.bind(leadResponse);
            } else if (requestCode == REQUEST_CODE_OWNER) {
                final List<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
                // Only the first chosen entity becomes the owner, and an empty list clears the
                // owner; the contact branch below follows the same rule.
                if (selectedEntities.size() > 0) {
                    mTask.setOwner(selectedEntities.get(0));
                } else {
                    mTask.setOwner(null);
                }
                mCreatedBy.bind(mTask.getOwner());
            } else if (requestCode == REQUEST_CODE_CONTACT) {
                final List<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
                if (selectedEntities.size() > 0) {
                    mTask.setRelation(selectedEntities.get(0));
                } else {
                    mTask.setRelation(null);
                }
                mContact.bind(mTask.getRelation());
            } else if (requestCode == REQUEST_CODE_ATTENDEES) {
                final ArrayList<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
                // The attendee list is replaced as a whole, and the container and decorator are
                // rebound with the same list so all three agree.
                mTask.setAttendees(selectedEntities);
                ViewHelper.reloadEntityContainer(mAssignedToContainer, selectedEntities, getActivity());
                mManagedAssignedTo.bind(selectedEntities);
            } else if (requestCode == REQUEST_CODE_ATTACHED_TO) {
                final EntrySearchResponse entry = data.getParcelableExtra("selection");
                // A null entry keeps the current parent, unlike the lead branch, which clears it.
                if (entry != null) {
                    mTask.setEntryID_Parent(entry.EntryID);
                    mTask.setParentEntry(entry);
                }
                mAttachedTo.bind(mTask.getParentEntry());
            }
        }
    }

    /**
     * Flushes widget state that is not written through listeners into mTask: focus is cleared so
     * the location listener fires, then dates, estimated duration and recurrence are copied over.
     */
    @Override
    public void removeFocusFromViews() {
        mLocationName.clearFocus();
        // Start and end take the all-day flag from the switch; created and deadline always use the
        // plain form.
        mTask.setDateStart(mDateTimeViewManagerStart.getServerDateDisplay(mSwitchCompatAllDay.isChecked()));
        mTask.setDateEnd(mDateTimeViewManagerEnd.getServerDateDisplay(mSwitchCompatAllDay.isChecked()));
        mTask.setDateCreated(mDateTimeViewManagerCreated.getServerDateDisplay());
        mTask.setDateDue(mDateTimeViewManagerDeadline.getServerDateDisplay());

        /*
         * User should be able to switch Estimated Duration off, that would cause
         * the estimated duration to be set to 0;
         * */
        if (mSwitchCompatEstimatedDuration.isChecked()) {
            // An empty field counts as 0. Text that does not parse as a number also counts as 0.
            final String estimatedDurationString = mEstimatedDurationValue.getText().toString();
            double estDurationValue = 0;
            if (!TextUtils.isEmpty(estimatedDurationString)) {
                try {
                    estDurationValue = Double.parseDouble(estimatedDurationString);
                } catch (NumberFormatException e) {
                    estDurationValue = 0;
                }
            }
            final Duration estDuration = new Duration();

            // Hours: the whole part gives hours and each remaining fraction is times 60. For
            // 1.125, hours is 1, 0.125 × 60 = 7.5 gives 7 minutes, and 0.5 × 60 gives 30 seconds.
            if (mEstimatedDurationUnit.getIdentifiableId() == EstimatedDurationUnit.HOURS.getId()) {
                final int hours = (int) Math.floor(estDurationValue);
                estDuration.setHours(hours);
                double minutes = estDurationValue % 1;
                if (minutes != 0) {
                    minutes = minutes * 60;
                    estDuration.setMinutes((int) Math.floor(minutes));
                    double seconds = minutes % 1;
                    if (seconds != 0) {
                        seconds = seconds * 60;
                        estDuration.setSeconds((int) Math.floor(seconds));
                    }
                }
            } else if (mEstimatedDurationUnit.getIdentifiableId() == EstimatedDurationUnit.DAYS.getId()) {
                // Days: whole days times 24 plus the hours in the fraction. 1.5 gives 12 + 24 = 36
                // hours and no minutes; 0.0625 gives 1.5 hours, stored as 1 hour and 30 minutes.
                final int days = (int) Math.floor(estDurationValue);
                final int hours = (int) Math.floor((estDurationValue % 1) * 24);
                estDuration.setHours(hours + (days * 24));
                // fractional part of the hours left over after converting days
                double minutes = ((estDurationValue % 1) * 24) % 1;
                if (minutes != 0) {
                    minutes = minutes * 60;
                    estDuration.setMinutes((int) Math.floor(minutes));
                    double seconds = minutes % 1;
                    if (seconds != 0) {
                        seconds = seconds * 60;
                        estDuration.setSeconds((int) Math.floor(seconds));
                    }
                }
            }
            // Only the tick count from the Duration reaches the task here.
            mTask.setEstDurationTicks(estDuration.getTicks());
        } else {
            // With the switch off, the estimate is stored as 0 ticks.
            mTask.setEstDurationTicks(0);
        }
        // The Duration object is cleared in both branches, so the tick count is what the task
        // keeps.
        mTask.setEstDuration(null);

        // Recurrence settings come back from the manager, which was loaded from the same task
        // fields in initUIComponents.
        mTask.setIntervalType(mRecurrenceManager.getRecurrenceType());
        mTask.setFrequencyInterval(mRecurrenceManager.getIntervalFrequency());
        mTask.setFrequencyEndType(mRecurrenceManager.getFrequencyEndType());
        mTask.setMaxOccurances(mRecurrenceManager.getMaxOccurances());
        mTask.setOffsets(mRecurrenceManager.getOffsets());
    }
}
