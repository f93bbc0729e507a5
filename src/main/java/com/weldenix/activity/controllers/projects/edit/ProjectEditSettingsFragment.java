/*
 * Android fragment that edits a project's settings: period, priority, stage group and current
 * stage, child stage-group override, default timesheet activity, several flag switches, parent
 * entry, percent complete and color. onViewCreated first finds the views and attaches listeners,
 * then fills initial values and attaches adapters that start empty. onStart sends four background
 * requests, and their listeners fill those adapters and select the item matching the project's
 * stored value. Every listener writes straight into the inherited project model, so that object
 * holds all edits, while the adapters and mStageColor are state shared between UI callbacks and
 * request listeners.
 */
package com.weldenix.activity.controllers.projects.edit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.projects.ViewDetailsBase2;
import com.weldenix.activity.controllers.selectors.AttachedToSelectionActivity;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.data.network.requests.EntryCustomStageRequest;
import com.weldenix.activity.data.network.requests.ProjectStageGroupRequest;
import com.weldenix.activity.models.EEntryFlags;
import com.weldenix.activity.models.EProjectEntryFlags;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.ProjectStageGroup;
import com.weldenix.activity.models.TimesheetActivity;
import com.weldenix.activity.network.requests.EntryRequest;
import com.weldenix.activity.network.requests.TimesheetActivitiesRequest;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.util.MiscUtils;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.DateChooserTextView;
import com.weldenix.activity.widgets.EntryChooserTextView;
import com.weldenix.activity.widgets.dialogs.ColorPickerDialogFragment;

import java.util.Date;

/**
 * The project model and spiceManager used throughout are not declared here, so they come from
 * ViewDetailsBase2.
 */
public class ProjectEditSettingsFragment extends ViewDetailsBase2 {

    private static final String TAG = ProjectEditSettingsFragment.class.getSimpleName();
    private SwitchCompat mAutoUpdatePeriodFromSubSwitch;
    private Spinner mPrioritySpinner;
    private RelativeLayout toContainer, fromContainer;
    private SwitchCompat mCascadingSwitch, autoUpdateSwitch, autoUpdateFromTaskSwitch, mDisableAutoProgressSwitch;
    private DateChooserTextView mDateFrom, mDateTo;
    private Spinner mProjectTypeSpinner, mOverrideChildTypeSpinner, defaultActivity;
    private SwitchCompat mOverrideChildTypeSwitch, switchPerpetual;
    private EntryChooserTextView mAttachedTo;
    private Spinner mProjectStageSpinner;
    private SeekBar mSeekbar;
    private TextView mSeekbarValue;
    private TextView mColor;
    /**
     * Color used to tint the seekbar track and thumb; it starts as the primary blue and is
     * replaced by the color of whichever stage is selected.
     */
    private int mStageColor;
    /**
     * Last child stage-group id chosen, kept so that switching the override off and on again can
     * restore it; 0 stands for no override, matching the check in populateUI.
     */
    private int mTempChildProjectTypeId = 0;
    /**
     * These adapters are created in populateUI only when still null, so they and their loaded
     * items survive a recreated view; the request listeners fill them.
     */
    private ArrayAdapter<ProjectStageGroup> projectTypesAdapter;
    private ArrayAdapter<ProjectStageGroup> mChildProjectTypesAdapter;
    private ArrayAdapter<TimesheetActivity> timesheetActivitiesAdapter;
    private SpinnerWithImageAdapter<EntryCustomStage> prioritySpinnerAdapter;
    private ArrayAdapter<EntryCustomStage> mProjectStages;

    /**
     * Request codes that onActivityResult uses to tell a parent-entry selection apart from a
     * color-picker result.
     */
    public final static int REQUEST_CODE_ATTACHED_TO = 1;
    public final static int REQUEST_COLOR = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved here so refreshSeekBar has a color to apply before any stage has been selected.
        mStageColor = getResources().getColor(R.color.blue_primary);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.project_edit_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Crashlytics.setBool("ProjectEditSettingsFragment: onViewCreated", true);
        // Order matters: initUIComponents assigns the view fields that populateUI reads, so
        // swapping these calls would throw a NullPointerException.
        initUIComponents();
        populateUI();
    }

    private void populateUI() {
        // FROM
        Date dateStart = DateTimeUtils2.serverToDate(project.getDateStartString());
        mDateFrom.init(dateStart, "d-MMM-yyyy", this);

        // TO
        Date dateTo = DateTimeUtils2.serverToDate(project.getDateEndString());
        mDateTo.init(dateTo, "d-MMM-yyyy", this);

        // Period Auto
        mAutoUpdatePeriodFromSubSwitch = (SwitchCompat) getView().findViewById(R.id.switch_auto_proj);
        // The switch is inverted against the flag: checked means DisableAutoTimeline is clear, and
        // the listener below keeps that pairing.
        mAutoUpdatePeriodFromSubSwitch.setChecked(!project.isProjectFlagSet(EProjectEntryFlags.DisableAutoTimeline.getType()));
        mAutoUpdatePeriodFromSubSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    project.unsetProjectFlag(EProjectEntryFlags.DisableAutoTimeline.getType());
                else project.setProjectFlag(EProjectEntryFlags.DisableAutoTimeline.getType());
            }
        });

        // Priority
        if (prioritySpinnerAdapter == null) {
            prioritySpinnerAdapter = new SpinnerWithImageAdapter<EntryCustomStage>(getActivity(), R.drawable.ic_flag);
        }
        mPrioritySpinner.setAdapter(prioritySpinnerAdapter);
        mPrioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                EntryCustomStage stage = prioritySpinnerAdapter.getItem(position);
                // Stores the stage's value, not the spinner position;
                // ListCustomStageRequestListener maps that value back to a position once the list
                // arrives.
                project.Priority = stage.getValue();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        // State Group
        if (projectTypesAdapter == null) {
            projectTypesAdapter = new ArrayAdapter<ProjectStageGroup>(getActivity(), R.layout.weldenix_spinner_item, R.id.text);
            projectTypesAdapter.setDropDownViewResource(R.layout.weldenix_spinner_dropdown_item);
        }
        mProjectTypeSpinner.setAdapter(projectTypesAdapter);
        // The override switch is on whenever a nonzero child stage group is stored.
        mOverrideChildTypeSwitch.setChecked(project.getProgressChildrenStageGroup() != 0);

        if (mChildProjectTypesAdapter == null) {
            mChildProjectTypesAdapter = new ArrayAdapter<ProjectStageGroup>(getActivity(), R.layout.weldenix_spinner_item, R.id.text);
            mChildProjectTypesAdapter.setDropDownViewResource(R.layout.weldenix_spinner_dropdown_item);
            // Visibility is applied here only when the child adapter is first built; later changes
            // go through the override switch listener.
            toggleChildTypeVisibility();
        }
        mOverrideChildTypeSpinner.setAdapter(mChildProjectTypesAdapter);

        // Timesheet Activity
        if (timesheetActivitiesAdapter == null) {
            timesheetActivitiesAdapter = new ArrayAdapter<TimesheetActivity>(getActivity(), R.layout.weldenix_spinner_item, R.id.text);
            timesheetActivitiesAdapter.setDropDownViewResource(R.layout.weldenix_spinner_dropdown_item);
        }
        defaultActivity.setAdapter(timesheetActivitiesAdapter);

        // State Group Stage
        if (mProjectStages == null) {
            mProjectStages = new ArrayAdapter<EntryCustomStage>(getActivity(), R.layout.weldenix_spinner_item, R.id.text);
            mProjectStages.setDropDownViewResource(R.layout.weldenix_spinner_dropdown_item);
        }
        mProjectStageSpinner.setAdapter(mProjectStages);
        // Locks or unlocks the stage spinner to match the auto-update switch's initial state.
        toggleAutoUpdate();

        // A missing start date marks the project as perpetual. togglePeriodVisibility runs either
        // way, because the switch listener only fires on a change and would not hide or show the
        // rows for a switch that stays off.
        if (project.getDateStart() == null)
            switchPerpetual.setChecked(true);
        togglePeriodVisibility();

        // Progress and color
        refreshSeekBar();
        mColor.setText(project.getColor());
        // Takes the left compound drawable, sizes it to 20dp square and tints it with the project
        // color by multiplication, so the swatch next to the color text shows that color.
        Drawable d = mColor.getCompoundDrawables()[0];
        int size = ViewHelper.dpToPixels(getActivity(), 20);
        d.setBounds(0, 0, size, size);
        d.setColorFilter(project.getColorInt(), PorterDuff.Mode.MULTIPLY);
        mColor.setCompoundDrawables(d, null, null, null);
    }

    /**
     * Recolors the progress track and thumb with mStageColor and re-applies
     * project.PercentComplete. The track is wrapped in a left-anchored horizontal ClipDrawable so
     * only the filled part shows. Resetting progress to 0 before swapping drawables and then
     * setting the real value makes sure progress changes and the new drawable gets its level;
     * setting an unchanged value would not update it.
     */
    private void refreshSeekBar() {
        //The progress bar
        Drawable horizontalLine = mSeekbar.getProgressDrawable();
        horizontalLine.setColorFilter(mStageColor, PorterDuff.Mode.MULTIPLY);
        ClipDrawable horizontalLineClipping = new ClipDrawable(horizontalLine, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        Drawable seekbarThumb = mSeekbar.getThumb();
        // Assumes the thumb is a LayerDrawable holding a GradientDrawable layer with id
        // main_circle; any other thumb drawable makes these casts throw.
        GradientDrawable gradientDrawable = (GradientDrawable) ((LayerDrawable) seekbarThumb).findDrawableByLayerId(R.id.main_circle);
        gradientDrawable.setColor(mStageColor);

        //Assigning the newly decorated progress bar back to the seekbar
        mSeekbar.setProgress(0);
        mSeekbar.setBackground(this.getResources().getDrawable(R.drawable.progress_drawable));
        mSeekbar.setProgressDrawable(horizontalLineClipping);
        // This is a programmatic change, so the seekbar listener sees fromUser as false and leaves
        // the label and model untouched.
        mSeekbar.setProgress(project.PercentComplete);
    }

    /**
     * Finds each control and attaches a listener that writes into project. The flag switches get
     * their initial state before their listener is attached, so that setup does not itself write
     * flags back.
     */
    private void initUIComponents() {
        // FROM
        mDateFrom = (DateChooserTextView) getView().findViewById(R.id.date_from);
        mDateFrom.setDateChooserListener(new DateChooserTextView.DateChooserListener() {
            @Override
            public void onDateSet(String dateString) {
                project.setDateStart(dateString);
            }
        });
        // TO
        mDateTo = (DateChooserTextView) getView().findViewById(R.id.date_to);
        mDateTo.setDateChooserListener(new DateChooserTextView.DateChooserListener() {

            @Override
            public void onDateSet(String dateString) {
                project.setDateEnd(dateString);
            }
        });
        // Default Activity
        defaultActivity = (Spinner) getView().findViewById(R.id.default_activity);
        defaultActivity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TimesheetActivity act = timesheetActivitiesAdapter.getItem(position);
                project.setActivityID_Default(act.getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
        // Priority
        mPrioritySpinner = (Spinner) getView().findViewById(R.id.priority);
        // State Group
        mProjectTypeSpinner = (Spinner) getView().findViewById(R.id.project_types_spinner1);
        mProjectTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rebuilds the stage list for the chosen group and finds the stage whose ranking
                // equals the project's current stage, taking its color for the seekbar. For
                // example, with rankings 1, 2, 3 and a stored stage of 2, selectedIdx becomes 1;
                // with no match it stays 0 and the color is unchanged.
                ProjectStageGroup projType = (ProjectStageGroup) mProjectTypeSpinner.getItemAtPosition(position);
                // Update the State Group Stage list.
                mProjectStages.clear();
                int selectedIdx = 0;
                int i = 0;
                for (EntryCustomStage stage : projType.getStages()) {
                    mProjectStages.add(stage);
                    if (stage.getRanking() == project.getProgressStageGroup_Stage()) {
                        selectedIdx = i;
                        mStageColor = stage.getColor();
                        refreshSeekBar();
                    }
                    i++;
                }
                mProjectStageSpinner.setSelection(selectedIdx);
                ProjectStageGroup psg = projectTypesAdapter.getItem(position);
                // The chosen group is recorded both as the project's own group and as the applied
                // group.
                project.setProgressOwnStageGroup(psg.getID());
                project.setProgressStageGroupApplied(psg.getID());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
        // Override Child Group
        mOverrideChildTypeSwitch = (SwitchCompat) getView().findViewById(R.id.switch_override_child_type);
        mOverrideChildTypeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the override off saves the current child group id before writing 0;
                // turning it on writes the saved id back.
                if (isChecked == false) {
                    mTempChildProjectTypeId = project.getProgressChildrenStageGroup();
                    project.setProgressChildrenStageGroup(0);
                } else {
                    project.setProgressChildrenStageGroup(mTempChildProjectTypeId);
                }
                toggleChildTypeVisibility();
            }
        });
        mOverrideChildTypeSpinner = (Spinner) getView().findViewById(R.id.project_types_spinner2);
        mOverrideChildTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                ProjectStageGroup psg = mChildProjectTypesAdapter.getItem(position);
                project.setProgressChildrenStageGroup(psg.getID());
                // Remembered so a later off-then-on of the override switch restores this choice.
                mTempChildProjectTypeId = psg.getID();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
        // Current Status
        mProjectStageSpinner = (Spinner) getView().findViewById(R.id.stage_spinner);
        mProjectStageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                EntryCustomStage stage = mProjectStages.getItem(position);
                // Stores the stage ranking, the same key the stage-group listener compares against
                // when restoring the selection.
                project.setProgressStageGroup_Stage(stage.getRanking());
                mStageColor = stage.getColor();
                refreshSeekBar();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
        // Auto Update
        autoUpdateSwitch = (SwitchCompat) getView().findViewById(R.id.switch_stage_auto_update);
        // This switch reads and writes the entry flags from getFlags, while the other flag
        // switches below use the separate project flags word; the helper returns the updated word,
        // which the listener stores back.
        ViewHelper.initProjectSwitch(autoUpdateSwitch, project.getFlags(), EEntryFlags.AutoUpdateStageFromProgress.getType());
        // change listener
        autoUpdateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The stage spinner is locked or unlocked first, so it reflects the switch's new
                // state alongside the flag change.
                toggleAutoUpdate();
                int newflag = ViewHelper.toggleProjectSwitch(autoUpdateSwitch, project.getFlags(), EEntryFlags.AutoUpdateStageFromProgress.getType());
                project.setFlags(newflag);
            }
        });
        // Stages Auto
        mDisableAutoProgressSwitch = (SwitchCompat) getView().findViewById(R.id.switch_stages_auto);
        // Uses the Invert pair of helpers for both the initial state and each toggle, so the two
        // stay consistent with each other.
        ViewHelper.initProjectSwitchInvert(mDisableAutoProgressSwitch, project.getProjectFlags(), EProjectEntryFlags.DisableAutoProgress.getType());
        // change listener
        mDisableAutoProgressSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleDisableAutoProgress();
                int projectFlag = ViewHelper.toggleProjectSwitchInvert(mDisableAutoProgressSwitch, project.getProjectFlags(), EProjectEntryFlags.DisableAutoProgress.getType());
                project.setProjectFlags(projectFlag);
            }
        });
        // Perpetual
        switchPerpetual = (SwitchCompat) getView().findViewById(R.id.switch_perpetual);
        // change listener
        switchPerpetual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The perpetual switch only shows or hides the date rows; the stored start and end
                // dates are left as they are.
                togglePeriodVisibility();
            }
        });
        toContainer = (RelativeLayout) getView().findViewById(R.id.to_container);
        fromContainer = (RelativeLayout) getView().findViewById(R.id.from_container);
        // Progress Task Related
        autoUpdateFromTaskSwitch = (SwitchCompat) getView().findViewById(R.id.switch_progress_task);
        ViewHelper.initProjectSwitch(autoUpdateFromTaskSwitch, project.getProjectFlags(), EProjectEntryFlags.ToDosAffectProgress.getType());
        autoUpdateFromTaskSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleAutoUpdate();
                int flag = ViewHelper.toggleProjectSwitch(autoUpdateFromTaskSwitch, project.getProjectFlags(), EProjectEntryFlags.ToDosAffectProgress.getType());
                project.setProjectFlags(flag);
            }
        });
        // Inherit Triggers
        mCascadingSwitch = (SwitchCompat) getView().findViewById(R.id.switch_cascading);
        ViewHelper.initProjectSwitch(mCascadingSwitch, project.getProjectFlags(), EProjectEntryFlags.ToDosInheritTriggers.getType());
        // change listener
        mCascadingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleAutoUpdate();
                int flag = ViewHelper.toggleProjectSwitch(mCascadingSwitch, project.getProjectFlags(), EProjectEntryFlags.ToDosInheritTriggers.getType());
                project.setProjectFlags(flag);
            }
        });
        // Attached To
        mAttachedTo = (EntryChooserTextView) getView().findViewById(R.id.attached_chooser);
        // The request code passed here is the one onActivityResult checks for a parent selection.
        mAttachedTo.init(project.getParentEntry(), REQUEST_CODE_ATTACHED_TO, this);
        // PercentComplete
        mSeekbar = (SeekBar) getView().findViewById(R.id.seekbar);
        mSeekbarValue = (TextView) getView().findViewById(R.id.seekbar_value);
        mSeekbarValue.setText(project.PercentComplete + "%");
        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label and the model; programmatic progress changes
                // from refreshSeekBar leave both alone.
                if (fromUser) {
                    mSeekbarValue.setText(progress + "%");
                    project.PercentComplete = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Color
        mColor = (TextView) getView().findViewById(R.id.color);
        mColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts from the color text currently shown. Setting this fragment as
                // its target with REQUEST_COLOR lets the dialog hand its result back to
                // onActivityResult.
                ColorPickerDialogFragment frag = ColorPickerDialogFragment.newInstance("Select a color", mColor.getText().toString());
                frag.setTargetFragment(ProjectEditSettingsFragment.this, REQUEST_COLOR);
                frag.show(getFragmentManager(), "color-picker-dialog");
            }
        });
    }

    private void toggleDisableAutoProgress() {
        if (mDisableAutoProgressSwitch.isChecked()) {

        } else {

        }
    }

    /**
     * Builds an intent for the parent-selection screen carrying the titles, type values and
     * current selection as extras, and starts it so the result returns under the given request
     * code.
     */
    private void launchAttachedToSelection(String[] titles, int[] values, EntrySearchResponse attachedTo, int requestCode) {
        Intent i = new Intent(getActivity(), AttachedToSelectionActivity.class);
        i.putExtra("titles", titles);
        i.putExtra("types", values);
        i.putExtra("selection", attachedTo);

        startActivityForResult(i, requestCode);
    }

    /**
     * While the stage auto-updates from progress, the manual stage spinner is disabled and
     * deactivated; otherwise both are turned back on.
     */
    private void toggleAutoUpdate() {
        if (autoUpdateSwitch.isChecked()) {
            mProjectStageSpinner.setActivated(false);
            mProjectStageSpinner.setEnabled(false);
        } else {
            mProjectStageSpinner.setActivated(true);
            mProjectStageSpinner.setEnabled(true);
        }
    }

    /**
     * The child-group spinner is shown only while the override switch is on.
     */
    private void toggleChildTypeVisibility() {
        if (mOverrideChildTypeSwitch.isChecked())
            mOverrideChildTypeSpinner.setVisibility(View.VISIBLE);
        else mOverrideChildTypeSpinner.setVisibility(View.GONE);
    }

    /**
     * Perpetual projects hide both the From and To rows; turning the switch off shows them again.
     */
    private void togglePeriodVisibility() {
        if (switchPerpetual.isChecked()) {
            toContainer.setVisibility(View.GONE);
            fromContainer.setVisibility(View.GONE);
        } else {
            toContainer.setVisibility(View.VISIBLE);
            fromContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    /**
     * Runs on every start, so the lists are requested again each time. The spice manager is
     * started first if needed, then four independent requests go out; their listeners can complete
     * in any order, since each touches its own adapter and spinner.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (spiceManager.isStarted() == false) {
            spiceManager.start(getActivity());
        }
        TimesheetActivitiesRequest request = new TimesheetActivitiesRequest();
        spiceManager.execute(request, new TimesheetActivitiesRequestListener());

        ProjectStageGroupRequest psgRequest = new ProjectStageGroupRequest();
        spiceManager.execute(psgRequest, psgRequest.getCacheKey(), -1L, new ProjectStageGroupRequestListener());

        // A parent id of 0 means no parent, so no lookup is sent and the chooser keeps whatever it
        // was given in initUIComponents.
        if (project.getParentId() != 0) {
            EntryRequest parentRequest = new EntryRequest(project.getParentId(), false);
            spiceManager.execute(parentRequest, new EntryRequestListener());
        }

        EntryCustomStageRequest priorityRequest = new EntryCustomStageRequest("Priority");
        spiceManager.execute(priorityRequest, priorityRequest.getCacheKey(), -1L, new ListCustomStageRequestListener());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Clears the adapter and puts a placeholder group named None at index 0, so the server groups
     * start at index 1. The selection loops compare ids and fall back to index 0, the None entry,
     * when nothing matches.
     */
    private void updateAdapterWithResults(ProjectStageGroup.List results, ArrayAdapter adapter) {
        adapter.clear();
        ProjectStageGroup none = new ProjectStageGroup();
        none.setGroupName("None");
        adapter.add(none);
        for (ProjectStageGroup type : results) {
            adapter.add(type);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancel, leaves the project and the UI
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_ATTACHED_TO) {
                EntrySearchResponse entry = data.getParcelableExtra("selection");
                // A missing selection keeps the existing parent, but the chooser is still rebound
                // to the current parent entry.
                if (entry != null) {
                    project.setParentId(entry.EntryID);
                    project.setParentEntry(entry);
                }
                mAttachedTo.bind(project.getParentEntry());
            } else if (requestCode == REQUEST_COLOR) {
                String result = data.getStringExtra("result");
                mColor.setText(result);
                project.setColor(result);
                // The drawable keeps the bounds set in populateUI; only its tint is updated to the
                // new color.
                Drawable d = mColor.getCompoundDrawables()[0];
                d.setColorFilter(project.getColorInt(), PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * Replaces the priority items and selects the one whose value equals project.Priority. If
     * several match, the last one wins; if none match, the first item is selected. For example,
     * with values 1, 2, 3 and a stored Priority of 3, index 2 is selected. A failed request is
     * ignored and the list stays as it was.
     */
    public final class ListCustomStageRequestListener implements RequestListener<EntryCustomStage.List> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
        }

        @Override
        public void onRequestSuccess(EntryCustomStage.List entryCustomStages) {
            // Nothing happens if the adapter has not been built yet or the response is null.
            if (prioritySpinnerAdapter != null && entryCustomStages != null) {
                prioritySpinnerAdapter.setItems(entryCustomStages);
                prioritySpinnerAdapter.notifyDataSetChanged();
                int i = 0;
                int selectedIdx = 0;
                while (i < prioritySpinnerAdapter.getCount()) {
                    EntryCustomStage stage = prioritySpinnerAdapter.getItem(i);
                    if (stage.getValue() == project.Priority)
                        selectedIdx = i;
                    i++;
                }
                mPrioritySpinner.setSelection(selectedIdx);
            }
        }
    }

    /**
     * Loads the parent entry of the project.
     */
    private class EntryRequestListener extends BasePendingRequestListener<EntrySearchResponse> {

        public EntryRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
        }

        @Override
        public void onRequestSuccess(EntrySearchResponse entrySearchResponse) {
            // Both the entry and its id are stored, so the model and the chooser text agree with
            // the loaded parent.
            if (entrySearchResponse != null) {
                project.setParentEntry(entrySearchResponse);
                project.setParentId(entrySearchResponse.EntryID);
                mAttachedTo.bind(entrySearchResponse);
            }
        }

    }

    private class TimesheetActivitiesRequestListener extends BasePendingRequestListener<TimesheetActivity.List> {

        public TimesheetActivitiesRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
        }

        @Override
        public void onRequestSuccess(TimesheetActivity.List results) {

            // Get the current active activities
            TimesheetActivity.List activeActivities = MiscUtils.getActiveActivities(results);
            int selectedIdx = 0;
            // update the adapter, with an empty activity first
            timesheetActivitiesAdapter.clear();
            timesheetActivitiesAdapter.add(new TimesheetActivity());
            int counter = 1;
            for (TimesheetActivity act : activeActivities) {
                timesheetActivitiesAdapter.add(act);
                if (act.getId() == project.getActivityID_Default())
                    selectedIdx = counter;
                counter++;
            }
            timesheetActivitiesAdapter.notifyDataSetChanged();
            defaultActivity.setSelection(selectedIdx);
        }
    }

    private class ProjectStageGroupRequestListener extends BasePendingRequestListener<ProjectStageGroup.List> {

        public ProjectStageGroupRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
        }

        @Override
        public void onRequestSuccess(ProjectStageGroup.List results) {
            updateAdapterWithResults(results, projectTypesAdapter);
            // populate the ProjectType spinner
            int i = 0;
            int selectedIdxProjectType = 0;
            while (i < projectTypesAdapter.getCount()) {
                ProjectStageGroup psg = projectTypesAdapter.getItem(i);
                if (psg.getID() == project.getProgressOwnStageGroup())
                    selectedIdxProjectType = i;
                i++;
            }
            // Selecting a group triggers the stage-group listener, which rebuilds the stage list
            // and writes the chosen group's id into the project.
            mProjectTypeSpinner.setSelection(selectedIdxProjectType);

            updateAdapterWithResults(results, mChildProjectTypesAdapter);
            int selectedIdxChildrenProjectType = 0;
            i = 0;
            while (i < mChildProjectTypesAdapter.getCount()) {
                ProjectStageGroup psg = mChildProjectTypesAdapter.getItem(i);
                if (psg.getID() == project.getProgressChildrenStageGroup()) {
                    selectedIdxChildrenProjectType = i;
                    mTempChildProjectTypeId = psg.getID();
                }
                i++;
            }
            // With no stored child group, or none matching, the None entry at index 0 is selected.
            mOverrideChildTypeSpinner.setSelection(selectedIdxChildrenProjectType);
        }
    }
}
