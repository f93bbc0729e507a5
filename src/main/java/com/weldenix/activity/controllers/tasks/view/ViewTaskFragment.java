/*
 * Loads a task by its ID and shows it as a card above a four-tab pager. Each load starts three
 * requests in parallel: the priority list, the project stage group list, and the task's Event. A
 * CountDownLatch that the two list listeners count down is handed to the Event request. Once the
 * Event arrives, up to two follow-up requests fetch its lead and its parent entry, and each finish
 * is counted. When the last one finishes, or at once if none were needed, displayTask links the
 * priority and project stage to the task and builds the card and tabs. Every tab gets the task
 * through its arguments.
 */
package com.weldenix.activity.controllers.tasks.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.inflaters.TaskCardInflater;
import com.weldenix.activity.controllers.BaseModuleViewFragment;
import com.weldenix.activity.controllers.tasks.TasksFragment;
import com.weldenix.activity.controllers.tasks.edit.TaskAddEditActivity;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.data.network.requests.EntryCustomStageRequest;
import com.weldenix.activity.data.network.requests.ProjectStageGroupRequest;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.models.ProjectStageGroup;
import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.network.requests.EntryRequest;
import com.weldenix.activity.network.requests.EventRequest;
import com.weldenix.activity.network.requests.LeadRequest;
import com.weldenix.activity.util.DebugUtil;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.widgets.GridViewDialogFragment;

import java.util.concurrent.CountDownLatch;

public class ViewTaskFragment extends BaseModuleViewFragment {

    public static final int REQUEST_EDIT = 1;

    private static final String TAG = ViewTaskFragment.class.getSimpleName();

    /**
     * Tab positions. Their order matches the titles in getViewPagerTitle and the cases in getItem.
     */
    private static final int VIEW_PAGER_DETAILS = 0;
    private static final int VIEW_PAGER_CUSTOM_FIELDS = 1;
    private static final int VIEW_PAGER_ACTIVITY_STREAM = 2;
    private static final int VIEW_PAGER_DISCUSSIONS = 3;

    /**
     * Null until the Event request succeeds. onStart reloads whenever it is still null.
     */
    private Event mTask;
    /**
     * Created again with a count of 2 on every load. The priority and PSG listeners each count it
     * down once, whether they succeed or fail.
     */
    private CountDownLatch latch;
    private DebugUtil mDebugUtil;

    // this SparseArray list will contain all the Priorities.
    private SparseArray<EntryCustomStage> mPriorities;
    // this SparseArray list will map the PSG ID to the actual PSG
    private SparseArray<ProjectStageGroup> mPSGs;

    /**
     * mMaxSubRequest is how many follow-up requests (lead, parent entry) this load started, from 0
     * to 2. mCountSubRequest is how many of them have finished either way. displayTask runs when
     * the two become equal.
     */
    private int mMaxSubRequest;
    private int mCountSubRequest;

    @Override
    public void getViewPagerTitle() {
        // The title order must match the VIEW_PAGER_ positions used by getItem.
        CONTENT = new String[]{
                getResources().getString(R.string.details),
                getResources().getString(R.string.custom_fields),
                getResources().getString(R.string.activity_stream),
                getResources().getString(R.string.discussions)
        };
    }

    public static ViewTaskFragment newInstance(int id, CalendarView calendarView) {
        ViewTaskFragment fragment = new ViewTaskFragment();
        Bundle args = new Bundle();
        // Only the ID goes into the arguments, under "entry_id".
        args.putInt("entry_id", id);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getInnerCardLayout() {
        return R.layout.card_task_inner;
    }

    @Override
    public int getTitleResId() {
        return R.string.task;
    }

    @Override
    public int getColorResId() {
        return R.color.orange_primary;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_menu_tasks;
    }

    @Override
    protected Fragment getHierarchicalUpFragment() {
        return new TasksFragment();
    }

    @Override
    protected int getNavDrawerPosition() {
        return 8;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both maps are created once per fragment and are not cleared on reload, so later loads
        // add to or overwrite the earlier entries.
        mPriorities = new SparseArray<EntryCustomStage>();
        mPSGs = new SparseArray<ProjectStageGroup>();

        // empty PSG for events with no PSG applied (ID 0)
        mPSGs.put(0, new ProjectStageGroup());

        mDebugUtil = new DebugUtil();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setStatusBarColor(R.color.orange_darker);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Example: on the first start mTask is null, so the requests run. On a later start with a
        // loaded task and no pending reload, the card and pager are rebuilt from the task in
        // memory without any network call.
        if (mTask != null && !mShouldReload) {
            initCard();
            initPager();
        } else {
            mShouldReload = false;
            performRequests();
        }
    }

    private void performRequests() {
        // Stopped in displayTask when the load completes.
        mDebugUtil.startDurationTracking();

        // counted down once by each of the priority and PSG requests
        latch = new CountDownLatch(2);

        // The view is reset before any request starts, so results from this load land on a cleared
        // card.
        resetView();

        // get the priority list
        EntryCustomStageRequest priorityRequest = new EntryCustomStageRequest("Priority");
        // The two lists are requested with a cache key and duration, while the Event request below
        // is executed without either.
        spiceManager.execute(priorityRequest, priorityRequest.getCacheKey(), priorityRequest.getCacheDuration(),
                new PriorityListRequestListener());

        // get the PSGs list
        ProjectStageGroupRequest psgRequest = new ProjectStageGroupRequest();
        spiceManager.execute(psgRequest, psgRequest.getCacheKey(), psgRequest.getCacheDuration(), new PSGRequestListener());

        // we need to get the event object from the API
        EventRequest request = new EventRequest(mId, latch);
        spiceManager.execute(request, new GetEventRequestListener());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.add:
                // Any existing fragment tagged "dialog" is removed in the same transaction, so
                // only one grid dialog is shown at a time. Adding to the back stack lets Back undo
                // it.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                GridViewDialogFragment newFragment = GridViewDialogFragment.newInstance(
                        mTask.extractCalendarView(ECalendarDataType.ToDo.getType()).extractEntry(), mTask.getRelation());
                newFragment.show(ft, "dialog");
                break;
            case R.id.edit:
                Intent i = new Intent(getActivity(), TaskAddEditActivity.class);
                // Edit passes only the task ID under "primary_key", so the edit screen loads the
                // task itself.
                i.putExtra("primary_key", mId);
                startActivityForResult(i, Constants.REQUEST_EDIT_ITEM);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
            case VIEW_PAGER_CUSTOM_FIELDS:
                fragment = new ViewTaskCustomFieldsFragment();
                break;
            case VIEW_PAGER_ACTIVITY_STREAM:
                fragment = new ViewTaskActivityStreamFragment();
                break;
            case VIEW_PAGER_DISCUSSIONS:
                fragment = new ViewTaskDiscussionsFragment();
                break;
            // Any unknown position falls through to the Details tab.
            default:
            case VIEW_PAGER_DETAILS:
                fragment = new ViewTaskDetailsFragment();
        }

        Bundle args = new Bundle();
        // Each tab reads the task under this key and reads its position under "viewpager-index".
        args.putParcelable("com.weldenix.activity.controllers.tasks.view.ViewTaskDetailsBaseFragment.event", mTask);
        args.putInt("viewpager-index", position);

        fragment.setArguments(args);

        return fragment;
    }

    private void displayTask() {
        // The priorities are keyed by their value, so the task's priority number picks its entry.
        // SparseArray.get returns null when the number is missing, and the details tab then skips
        // the priority row.
        EntryCustomStage priority = mPriorities.get(mTask.getPriority());
        mTask.setPriorityObject(priority);

        // check to add projectStage to the event if it is available
        ProjectStageGroup psg = mPSGs.get(mTask.getProgressStageGroup_Applied());

        // the psg can be either not applied or deleted in the CRM
        if (psg != null) {
            // A task with no group applied has ID 0, which maps to the empty group added in
            // onCreate. An ID missing from the loaded list gives null, and then no stage is set.
            EntryCustomStage projStage = psg.getStage(mTask.getProgressStageGroup_Stage());
            mTask.setProjectStage(projStage);
        }

        // This is reached once per load. It comes either straight from GetEventRequestListener
        // when there are no sub-requests, or from the last sub-request to finish.
        mDebugUtil.stopDurationTracking();
        // Card and pager are both built only after the task is fully linked.
        initCard();
        initPager();
    }

    private void initCard() {
        TaskCardInflater cardInflater = new TaskCardInflater(true, true, spiceManager);
        cardInflater.initView(mTask.extractCalendarView(ECalendarDataType.ToDo.getType()), mCardView, getActivity());
    }


    private class TaskParentRequestListener extends BasePendingRequestListener<EntrySearchResponse> {
        public TaskParentRequestListener() {
            super(ViewTaskFragment.this.getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // nothing to do here. We will not set any parent_entry
            mCountSubRequest++;
            // A failed lookup still counts as finished. Otherwise the count would never reach the
            // maximum and the task would not be shown.
            if (mCountSubRequest == mMaxSubRequest) {
                displayTask();
            }
        }

        @Override
        public void onRequestSuccess(EntrySearchResponse entrySearchResponse) {
            // The parent entry is stored on the task, and the details tab shows it as the
            // attached-to link.
            mTask.setParentEntry(entrySearchResponse);

            mCountSubRequest++;
            if (mCountSubRequest == mMaxSubRequest) {
                displayTask();
            }
        }
    }

    private class TaskLeadRequestListener extends BasePendingRequestListener<LeadResponse> {
        public TaskLeadRequestListener() {
            super(ViewTaskFragment.this.getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // nothing to do here. We will not set any lead
            mCountSubRequest++;
            // A failure is counted the same way as a success, so that one missing lead does not
            // stop the display.
            if (mCountSubRequest == mMaxSubRequest) {
                displayTask();
            }
        }

        @Override
        public void onRequestSuccess(LeadResponse leadResponse) {
            // set the leadResponse object obtained
            mTask.setLeadObject(leadResponse);

            mCountSubRequest++;
            // Example: a task with a lead ID and a parent ID gives a maximum of 2. Whichever of
            // the two finishes second brings the count to 2 and calls displayTask.
            if (mCountSubRequest == mMaxSubRequest) {
                displayTask();
            }
        }
    }

    private class PSGRequestListener extends BasePendingRequestListener<ProjectStageGroup.List> {
        public PSGRequestListener() {
            super(ViewTaskFragment.this.getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // The latch is counted down even on failure, so a missing PSG list never leaves it
            // waiting.
            latch.countDown();
        }

        @Override
        public void onRequestSuccess(ProjectStageGroup.List projectStageGroups) {
            for (ProjectStageGroup stage : projectStageGroups) {
                // Keyed by group ID. put replaces any entry with the same ID, including the empty
                // group under ID 0.
                mPSGs.put(stage.getID(), stage);
            }
            latch.countDown();
        }
    }


    private class PriorityListRequestListener extends BasePendingRequestListener<EntryCustomStage.List> {
        public PriorityListRequestListener() {
            super(ViewTaskFragment.this.getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // Counted down on failure as well. The task then shows with no priority object.
            latch.countDown();
        }

        @Override
        public void onRequestSuccess(EntryCustomStage.List entryCustomStages) {
            for (EntryCustomStage stage : entryCustomStages) {
                // Keyed by priority value, so when two stages share a value the later one in the
                // list wins.
                mPriorities.put(stage.getValue(), stage);
            }
            latch.countDown();
        }
    }

    private class GetEventRequestListener extends BasePendingRequestListener<Event> {
        public GetEventRequestListener() {
            super(ViewTaskFragment.this.getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // With no connection an error dialog is shown and the screen stays as it is. Any other
            // error sends the user back to the task list.
            if (networkError.getType() == NetworkError.TYPE_NO_CONNECTION) {
                DialogUtil.showNetworkErrorDialog(networkError, getActivity());
            } else {
                notifyAndRedirectToListFragment(getActivity(), new TasksFragment());
            }

        }

        @Override
        public void onRequestSuccess(final Event event) {
            // A successful response that carries no event is handled as though the task does not
            // exist.
            if (event == null) {
                notifyAndRedirectToListFragment(getActivity(), new TasksFragment());
            } else {
                mTask = event;

                // The counters are reset for each load so that counts from an earlier load cannot
                // trigger this one.
                mMaxSubRequest = 0;
                mCountSubRequest = 0;

                // A lead ID of 0 means the task has no lead, so no request is made for it.
                if (mTask.getLeadID() != 0) {
                    mMaxSubRequest++;
                    LeadRequest leadRequest = new LeadRequest(mTask.getLeadID());
                    spiceManager.execute(leadRequest, leadRequest.getCacheKey(), leadRequest.getCacheDuration(), new TaskLeadRequestListener());
                }

                if (mTask.getEntryID_Parent() != 0) {
                    mMaxSubRequest++;
                    EntryRequest entryRequest = new EntryRequest(mTask.getEntryID_Parent(), false);
                    spiceManager.execute(entryRequest, entryRequest.getCacheKey(), entryRequest.getCacheDuration(),
                            new TaskParentRequestListener());
                }

                // When there is nothing to fetch, no listener will call displayTask, so it is
                // called directly here.
                if (mMaxSubRequest == 0) {
                    displayTask();
                }
            }
        }
    }
}
