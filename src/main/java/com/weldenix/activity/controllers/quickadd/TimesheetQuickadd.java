/*
 * Builds and saves one timesheet entry from a quick-add form, with a single Event, mTask, as the
 * state that every widget listener writes into and that saveItem reads. onCreate creates or
 * receives mTask, onViewCreated binds each widget to it, and onStart loads tags and the list of
 * timesheet activities from the network. In manual mode, saveItem adds the chosen duration to the
 * start to get an end time and sends the Event with SetEventRequest. In timer mode, the start,
 * duration, tag and description cards are hidden, and saveItem instead inserts a row into the
 * local timer content provider and shows TimesheetsFragment.
 */
package com.weldenix.activity.controllers.quickadd;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.BaseQuickaddFragment;
import com.weldenix.activity.controllers.timesheets.TimesheetsFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.db.TimesheetContract;
import com.weldenix.activity.models.Duration;
import com.weldenix.activity.models.EEntryFlags;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.TimesheetActivity;
import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.network.holders.Tag;
import com.weldenix.activity.network.requests.SetEventRequest;
import com.weldenix.activity.network.requests.TimesheetActivitiesRequest;
import com.weldenix.activity.presentation.RichtextEditorActivity;
import com.weldenix.activity.presentation.presenters.DateTimeViewManager;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.util.MiscUtils;
import com.weldenix.activity.widgets.DateChooserTextView;
import com.weldenix.activity.widgets.DurationChooserTextView;
import com.weldenix.activity.widgets.EditTagView;
import com.weldenix.activity.widgets.EntityChooserTextView;
import com.weldenix.activity.widgets.EntryChooserTextView;
import com.weldenix.activity.widgets.NetworkSpinner;
import com.weldenix.activity.widgets.TimeChooserTextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The four resource getters below give the base quick-add fragment its title, icon, color and
 * layout.
 */
public class TimesheetQuickadd extends BaseQuickaddFragment {

    private static final String TAG = TimesheetQuickadd.class.getSimpleName();

    /**
     * Mode values read from ARG_MODE; only TYPE_TIMER is ever tested, so any other value acts as
     * manual.
     */
    public static final int TYPE_MANUAL = 0;
    public static final int TYPE_TIMER = 1;

    /**
     * Each request code is passed to the chooser it belongs to and matched again in
     * onActivityResult, so the codes must stay distinct.
     */
    public static final int REQUEST_CODE_CLIENT = 1;
    public static final int REQUEST_CODE_ATTACHED_TO = 2;
    public static final int REQUEST_CODE_DESCRIPTION = 3;

    public static final String ARG_MODE = "mode";

    /**
     * The Event being built; it is replaced in onCreate when an edit task is passed in the
     * arguments.
     */
    private Event mTask;

    private TextView mTitle;
    private EntityChooserTextView mClientChooser;

    private TextView mDescription;

    //for timesheets
    private DurationChooserTextView mDuration;
    private TimeChooserTextView mStartTime;
    private DateChooserTextView mStartDate;
    private EntryChooserTextView mAttachedTo;
    private NetworkSpinner<TimesheetActivity> mTimesheetActivity;

    private EditTagView mTagEditView;

    //date time manager
    private DateTimeViewManager mDateTimeViewManager;

    /**
     * Set from ARG_MODE in onCreate; Bundle.getInt gives 0 when the key is absent, so edit
     * instances and plain instances are manual.
     */
    private int mType;

    @Override
    protected int getTitleResId() {
        return R.string.timesheet_add;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_menu_timesheets;
    }

    @Override
    protected int getColorResId() {
        return R.color.orange_primary;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.quickadd_timesheet;
    }

    /**
     * The task passed in here is stored in the arguments, and onCreate uses it in place of a fresh
     * Event. No ARG_MODE is set, so the fragment opens in TYPE_MANUAL.
     */
    public static TimesheetQuickadd newInstanceEdit(Event timesheet, ArrayList<TimesheetActivity> timesheetActivities) {
        TimesheetQuickadd frag = new TimesheetQuickadd();
        Bundle bundle = new Bundle();
        bundle.putParcelable(Constants.PREFERENCE_TASK, timesheet);
        bundle.putParcelableArrayList("args-timesheet-activities", timesheetActivities);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Any mode other than TYPE_TIMER gives the manual form, because onViewCreated and saveItem
     * only check for TYPE_TIMER.
     */
    public static TimesheetQuickadd newInstanceNew(int mode) {
        TimesheetQuickadd frag = new TimesheetQuickadd();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_MODE, mode);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh Event gets fixed type and calendar values, the journal flag, and an owner built
        // from the inherited mEntityId.
        mTask = new Event();
        mTask.setEventType(1);
        mTask.setOwner(new Employee(mEntityId));

        mTask.setFlag(EEntryFlags.Journal.getType());
        mTask.setCalendarID(1);

        // Start and duration are set before the arguments are read, so a passed-in task replaces
        // these defaults along with everything else.
        initializeDateStart();

        initializeDuration();

        if (getArguments() != null) {
            mType = getArguments().getInt(ARG_MODE);
            Event timesheet = getArguments().getParcelable(Constants.PREFERENCE_TASK);
            if (timesheet != null) {
                mTask = timesheet;
            }
        }
    }

    /**
     * Zero hours and minutes, so the duration chooser starts with a non-null Duration.
     */
    private void initializeDuration() {
        Duration duration = new Duration();
        duration.setHours(0);
        duration.setMinutes(0);
        mTask.setDuration(duration);
    }

    /**
     * Stamps mTask with the current time in the server transfer format. It is called again by the
     * timer branch of saveItem, so a timer starts when the user saves, not when the form opened.
     */
    private void initializeDateStart() {
        //initializing start date
        Calendar now = Calendar.getInstance();
        // seconds are set to 1, as the end that TimesheetAddEditActivity computes from it
        now.set(Calendar.SECOND, 1);
        String dateStartStr = DateTimeUtils2.formatDateTime(getActivity(), now.getTimeInMillis(), DateTimeUtils2.FORMAT_SERVER_TRANSFER);
        mTask.setDateStart(dateStartStr);
    }

    @Override
    protected void saveItem() {
        // Validation comes first in both modes; on failure only a general alert is shown, and the
        // per-field errors come from validateForm.
        if (validateForm()) {
            if (mType == TYPE_TIMER) {
                // The start is re-stamped to now and parsed back into a Date, so start_time holds
                // the same moment as date_start, in epoch milliseconds.
                initializeDateStart();
                Date date = DateTimeUtils2.serverToDate(mTask.getDateStart());
                ContentValues cv = new ContentValues();
                cv.put("title", mTask.getName());
                cv.put("activity_id", mTask.getActivity());
                cv.put("date_start", mTask.getDateStart());
                cv.put("start_time", date.getTime());

                // Client, attached-to and owner columns are written only when the matching object
                // is set, so those columns stay absent for an entry with no client or parent.
                if (mTask.getRelation() != null) {
                    cv.put("client_id", mTask.getRelation().getEntityID());
                    cv.put("client_name", mTask.getRelation().getName());
                }
                if (mTask.getParentEntry() != null) {
                    cv.put("attached_to_id", mTask.getParentEntry().getEntryID());
                    cv.put("attached_to_name", mTask.getParentEntry().getName());
                    cv.put("attached_to_flags", mTask.getParentEntry().getFlags());
                }
                if (mTask.getOwner() != null) {
                    cv.put("owner_id", mTask.getOwner().getEntityID());
                    cv.put("owner_name", mTask.getOwner().getName());
                }
                // Timer mode makes no network call: it stores the row locally, then replaces the
                // content frame with the timesheet list and adds the change to the back stack so
                // Back returns here.
                getActivity().getContentResolver().insert(TimesheetContract.Timer.CONTENT_URI, cv);
                TimesheetsFragment fragment = new TimesheetsFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, fragment)
                        .addToBackStack(null).commit();
            } else {
                // Manual mode also needs a start date from the date/time manager, which
                // validateForm does not check.
                if (mDateTimeViewManager.getServerDateDisplay() == null) {
                    Crouton.makeText(getActivity(), "Start Date is required", Style.ALERT).show();
                } else {
                    saveToServer("Timesheet saved");
                }
            }
        } else {
            Crouton.makeText(getActivity(), "Please fill in the required fields", Style.ALERT).show();
        }
    }

    /**
     * The end time is the start plus the chosen hours and minutes, added through Calendar so that
     * overflow rolls over correctly. For example, a start of 23:30:01 with 1 h 45 min gives
     * 01:15:01 on the next day. The end is formatted back in the same server format as the start.
     */
    private void saveToServer(String message) {
        mTask.setDateStart(mDateTimeViewManager.getServerDateDisplay());

        //data checking for end date
        Duration durationObj = mDuration.getDuration();
        mTask.setDuration(mDuration.getDuration());
        String dateStartServerStr = mTask.getDateStart();
        Date startDate = DateTimeUtils2.serverToDate(dateStartServerStr);

        //adding the start and duration to get the end date
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        cal.add(Calendar.HOUR_OF_DAY, durationObj.getHours());
        cal.add(Calendar.MINUTE, durationObj.getMinutes());
        String dateEndServerStr = DateTimeUtils2.formatDateTime(getActivity(), cal.getTimeInMillis(), DateTimeUtils2.FORMAT_SERVER_TRANSFER);
        mTask.setDateEnd(dateEndServerStr);

        // Runs after the start, duration and end are set and before the request is built. The
        // progress dialog shown next is dismissed by SetEventRequestListener on success.
        mTask.prepareForServerTransfer();

        mProgressDialogFragment = DialogUtil.showProgressDialog(getActivity());
        SetEventRequest request = new SetEventRequest(mTask);
        spiceManager.execute(request, new SetEventRequestListener(message));
    }

    /**
     * Clearing focus first fires the title's focus listener, which copies the typed text into
     * mTask; without it, a title typed but never unfocused would read as empty here.
     */
    public boolean validateForm() {
        mTitle.clearFocus();
        if (TextUtils.isEmpty(mTask.getName())) {
            mTitle.setError(getResources().getString(R.string.required_field));
        }
        // An activity id of 0 counts as not chosen. Both checks run before the return, so both
        // fields can show errors at once.
        if (mTask.getActivity() == 0) {
            try {
                TextView currentView = (TextView) mTimesheetActivity.getSelectedView();
                currentView.setError(getResources().getString(R.string.required_field));
            } catch (ClassCastException ex) {
                //do nothing
            }
        }

        // The result is computed again from mTask rather than from the error flags set above.
        return !TextUtils.isEmpty(mTask.getName()) && mTask.getActivity() != 0;
    }


    @Override
    public void onStart() {
        // Runs on every start, so the activity list is fetched again each time the fragment
        // becomes visible.
        super.onStart();

        //task tag request
        mTagEditView.bind(mTask.getTags(), spiceManager, "ToDo");

        //task activity request
        TimesheetActivitiesRequest timesheetActivitiesRequest = new TimesheetActivitiesRequest();
        spiceManager.execute(timesheetActivitiesRequest, new TimesheetActivitiesRequestListener());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setStatusBarColor(R.color.orange_darker);

        // mTask's name is updated only when focus changes, not on each keystroke; the TextWatcher
        // below just clears the error once text is present.
        mTitle = (EditText) getView().findViewById(R.id.title);
        mTitle.setText(mTask.getName());
        mTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (TextUtils.isEmpty(mTitle.getText())) {
                        mTitle.setError(getResources().getString(R.string.required_field));
                    }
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
                if (!TextUtils.isEmpty(mTitle.getText())) {
                    mTitle.setError(null);
                }
            }
        });

        mClientChooser = (EntityChooserTextView) getView().findViewById(R.id.client_chooser);
        // The fragment is passed as host with REQUEST_CODE_CLIENT, so the picker's result arrives
        // in onActivityResult below.
        mClientChooser.init(mTask.getRelation(), EntityChooserTextView.Type.EXTERNAL, 1, REQUEST_CODE_CLIENT, this, spiceManager);

        mAttachedTo = (EntryChooserTextView) getView().findViewById(R.id.attached_chooser);
        mAttachedTo.init(mTask.getParentEntry(), REQUEST_CODE_ATTACHED_TO, this);

        mStartDate = (DateChooserTextView) getView().findViewById(R.id.date_start);
        mStartTime = (TimeChooserTextView) getView().findViewById(R.id.time_start);
        // The manager is seeded with mTask's start string, and its getServerDateDisplay value is
        // what saveToServer uses as the start.
        mDateTimeViewManager = new DateTimeViewManager(mStartDate, mStartTime, mTask.getDateStartString(), this);

        mDuration = (DurationChooserTextView) getView().findViewById(R.id.duration_chooser);
        // The chooser starts from mTask's duration, which is zero for a new entry or the passed
        // task's duration when editing; saveToServer reads the value back from the chooser.
        mDuration.init(mTask.getDuration(), this);

        mTimesheetActivity = (NetworkSpinner) getView().findViewById(R.id.activity_spinner);
        // The chosen activity id goes straight into mTask, and validateForm treats 0 as no
        // selection.
        mTimesheetActivity.setNetworkSpinnerSelection(new NetworkSpinner.NetworkSpinnerSelectionListener() {
            @Override
            public void onSelection(int id) {
                mTask.setActivity(id);
            }
        });

        mTagEditView = (EditTagView) getView().findViewById(R.id.tag_view);
        mTagEditView.setTagsUpdateListener(new EditTagView.TagsUpdateListener() {
            @Override
            public void onTagsUpdated(List<Tag> newTags) {
                mTask.setTags(newTags);
            }
        });

        mDescription = (TextView) getView().findViewById(R.id.description);
        // The description is kept as HTML in mTask and shown rendered. A tap opens the rich-text
        // editor with request code 3, the same value as REQUEST_CODE_DESCRIPTION.
        mDescription.setText(Html.fromHtml(mTask.getDescriptionHtml()));
        mDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), RichtextEditorActivity.class);
                i.putExtra("edit_description", mTask.getDescriptionHtml());
                startActivityForResult(i, 3);
            }
        });

        //view control
        if (mType == TYPE_TIMER) {
            // Timer mode leaves only title, client, attached-to and activity visible, the fields
            // the timer branch of saveItem stores from the form.
            LinearLayout startCard = (LinearLayout) view.findViewById(R.id.start_card);
            LinearLayout durationCard = (LinearLayout) view.findViewById(R.id.duration_card);
            LinearLayout descriptionCard = (LinearLayout) view.findViewById(R.id.description_card);
            startCard.setVisibility(View.GONE);
            durationCard.setVisibility(View.GONE);
            mTagEditView.setVisibility(View.GONE);
            descriptionCard.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so the current selections stay as they were.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_CLIENT) {
                // Only the first selected entity is kept; an empty selection clears the client.
                List<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");

                if (selectedEntities.size() > 0) {
                    mTask.setRelation(selectedEntities.get(0));
                } else {
                    mTask.setRelation(null);
                }

                mClientChooser.bind(mTask.getRelation());
            } else if (requestCode == REQUEST_CODE_ATTACHED_TO) {
                EntrySearchResponse entry = data.getParcelableExtra("selection");
                // A null selection keeps any existing parent, and the chooser is rebound either
                // way so that it shows what mTask holds.
                if (entry != null) {
                    mTask.setEntryID_Parent(entry.EntryID);
                    mTask.setParentEntry(entry);
                }
                mAttachedTo.bind(mTask.getParentEntry());
            } else if (requestCode == REQUEST_CODE_DESCRIPTION) {
                String resultHtml = data.getStringExtra("edit_description");
                // The edited HTML replaces the stored description, and the view is re-rendered
                // from mTask.
                mTask.setDescriptionHtml(resultHtml);
                mDescription.setText(Html.fromHtml(mTask.getDescriptionHtml()));
            }
        }
    }

    /**
     * Carries the success message from saveItem so it can be shown when the screen closes.
     */
    private class SetEventRequestListener extends BasePendingRequestListener<Event> {
        private String mMessage;

        public SetEventRequestListener(String message) {
            super(getActivity());
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // Failure is handled by the base class's handleRequestFailure.
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Event event) {
            dismissProgressDialog();
            // The progress dialog is dismissed before the screen is closed.
            finishScreenAndNotify(mMessage);
        }
    }

    private class TimesheetActivitiesRequestListener extends BasePendingRequestListener<TimesheetActivity.List> {
        public TimesheetActivitiesRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        /**
         * Keeps only active activities (null becomes empty) and puts the default entry at index 0.
         * For example, three active activities bind a list of four with the default first. Binding
         * with mTask's current activity id lets an edited entry show its saved activity.
         */
        @Override
        public void onRequestSuccess(TimesheetActivity.List timesheetActivities) {
            List<TimesheetActivity> listWithDefault = MiscUtils.getActiveActivities(timesheetActivities);
            if (listWithDefault == null) {
                listWithDefault = new ArrayList<>();
            }
            listWithDefault.add(0, TimesheetActivity.getDefault());
            mTimesheetActivity.bind(mTask.getActivity(), listWithDefault);
        }
    }
}
