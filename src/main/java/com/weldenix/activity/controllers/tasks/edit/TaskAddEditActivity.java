/*
 * Runs the add/edit screen for a task. It loads the task together with priority and stage-group
 * lists through the spice manager, then builds the pager pages, passing the task and lists to each
 * page as Parcelable arguments. For a new task, the priority, stage-group and employee listeners
 * each count down a shared latch, and the listener of an EmptyRequest built with that latch calls
 * prepareUI. For an existing task, the latch is handed to EventRequest, whose listener calls
 * prepareUI. A loaded task is kept in a retained fragment so a recreated activity can reuse it,
 * and saving or deleting sends the whole task via SetEventRequest.
 */
package com.weldenix.activity.controllers.tasks.edit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.ActionItemVisibility;
import com.weldenix.activity.controllers.BaseModuleAddEditActivity;
import com.weldenix.activity.core.FragmentPagerAdapterWrapper;
import com.weldenix.activity.core.RetainedFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.data.network.requests.EntryCustomStageRequest;
import com.weldenix.activity.data.network.requests.ProjectStageGroupRequest;
import com.weldenix.activity.models.EEntryFlags;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.ProjectStageGroup;
import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.network.requests.EmployeeRequest;
import com.weldenix.activity.network.requests.EmptyRequest;
import com.weldenix.activity.network.requests.EventRequest;
import com.weldenix.activity.network.requests.SetEventRequest;
import com.weldenix.activity.util.DialogUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class TaskAddEditActivity extends BaseModuleAddEditActivity implements FragmentPagerAdapterWrapper {

    private static final String TAG = TaskAddEditActivity.class.getSimpleName();

    /**
     * Pager positions; each value is also the index of that page's title in getContentTitles, so
     * the two orders must stay in step.
     */
    private static final int VIEW_PAGER_DESCRIPTION = 0;
    private static final int VIEW_PAGER_DETAILS = 1;
    private static final int VIEW_PAGER_CUSTOM_FIELDS = 2;
    private static final int VIEW_PAGER_TAGS = 3;

    /**
     * Task being edited; it stays null until it is restored from dataFragment, built by
     * EmployeeRequestListener or fetched by EventRequestListener.
     */
    private Event mTask;
    private ArrayList<EntryCustomStage> mPriorities;
    private ArrayList<ProjectStageGroup> mProjectStageGroups;
    /**
     * Set in setupDataAndInitializeUI from mId; it decides whether the Delete action exists in
     * onCreateOptionsMenu.
     */
    private boolean flagNew;
    /**
     * Recreated for each load; its count must equal the number of listeners that call countDown on
     * it (3 for a new task, 2 for an existing one).
     */
    private CountDownLatch latch;

    /**
     * Holds mTask across activity recreation; it is found or created under the tag "data" in
     * onCreate.
     */
    private RetainedFragment<Event> dataFragment;

    @Override
    protected String[] getContentTitles() {
        // Order here must match the VIEW_PAGER_ constants: description 0, details 1, custom fields
        // 2, tags 3.
        return new String[]{
                getResources().getString(R.string.description),
                getResources().getString(R.string.details),
                getResources().getString(R.string.custom_fields),
                getResources().getString(R.string.tags)
        };
    }

    @Override
    protected int getTitleResId() {
        return R.string.task_edit;
    }

    @Override
    protected int getTitleNewResId() {
        return R.string.task_new;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_menu_tasks;
    }

    @Override
    protected int getColorResId() {
        return R.color.orange_primary;
    }

    @Override
    protected void setupDataAndInitializeUI() {
        if (mTask == null) {
            // try to restore the task kept by the retained fragment
            mTask = dataFragment.getData();
        }
        // Nothing was restored, so the data is loaded; an mId of 0 means a new task is built
        // instead of fetched.
        if (mTask == null) {
            if (mId == 0) {
                performRequestsNew();
                flagNew = true;
            } else {
                performRequests();
                flagNew = false;
            }
        } else {
            // A restored task skips all network requests and goes straight to prepareUI.
            flagNew = (mId == 0);
            prepareUI();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // Looking the fragment up by tag first lets the instance retained from a previous activity
        // be reused instead of replaced.
        dataFragment = (RetainedFragment<Event>) fm.findFragmentByTag("data");
        if (dataFragment == null) {
            dataFragment = new RetainedFragment<Event>();
            fm.beginTransaction().add(dataFragment, "data").commit();
        }
    }

    @Override
    protected void handleConfirmDelete() {
        // A delete is sent as a normal save with the delete flag set; SetEventRequestListener
        // clears the flag again if the request fails.
        mTask.setDelete(true);
        saveToServer("Task deleted");
    }

    private void performRequestsNew() {
        // Three countdowns are expected: one each from the priority, stage-group and employee
        // listeners.
        latch = new CountDownLatch(3);
        // priority ordinals
        EntryCustomStageRequest priorityRequest = new EntryCustomStageRequest("Priority");
        spiceManager.execute(priorityRequest, priorityRequest.getCacheKey(), -1L, new PriorityListRequestListener());
        // stage groups, items
        ProjectStageGroupRequest psgRequest = new ProjectStageGroupRequest();
        spiceManager.execute(psgRequest, psgRequest.getCacheKey(), -1L, new PSGRequestListener());
        // new object
        EmployeeRequest employeeRequest = new EmployeeRequest(mEntityId);
        // The employee result is used to build the new task with that employee as owner.
        spiceManager.execute(
                employeeRequest,
                employeeRequest.getCacheKey(),
                employeeRequest.getCacheDuration(),
                new EmployeeRequestListener());
        // waits for the requests above to count down the latch
        EmptyRequest emptyRequest = new EmptyRequest(latch);
        spiceManager.execute(emptyRequest, new EmptyRequestListener());
    }

    private void performRequests() {
        // Only the priority and stage-group listeners count this latch down; EventRequestListener
        // does not touch it.
        latch = new CountDownLatch(2);
        // priority ordinals
        EntryCustomStageRequest priorityRequest = new EntryCustomStageRequest("Priority");
        priorityRequest.setPriority(0);
        spiceManager.execute(priorityRequest, priorityRequest.getCacheKey(), priorityRequest.getCacheDuration(), new PriorityListRequestListener());
        // stage groups, items
        ProjectStageGroupRequest psgRequest = new  ProjectStageGroupRequest();
        psgRequest.setPriority(0);
        spiceManager.execute(psgRequest, psgRequest.getCacheKey(), psgRequest.getCacheDuration(), new PSGRequestListener());
        // event data
        EventRequest eventRequest = new EventRequest(mId, latch);
        eventRequest.setDetailed(true);
        spiceManager.execute(eventRequest, new EventRequestListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.task_edit, menu);
        // A new task has nothing on the server to delete, so the item is removed and its tracked
        // state below is false.
        if (flagNew) {
            // Remove "Delete" option when creating a new task
            menu.removeItem(R.id.delete);
        }
        // pass menu to a managing object to adjust visibility of action items
        mActionItemVisibilityController = new ActionItemVisibility(this, menu);
        mActionItemVisibilityController.putMenuItemState(R.id.delete, !flagNew);
        mActionItemVisibilityController.putMenuItemState(R.id.save, true);
        // Action items stay hidden while isLoading is true.
        mActionItemVisibilityController.setVisibility(isLoading ? false : true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the items handled here; other items are left to the superclass.
        boolean flag = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                showDiscardDialog();
                break;
            case R.id.save:
                // Saving requires a non-empty title; otherwise only an alert is shown and no
                // request is sent.
                boolean isValid = validateForm();
                if (isValid) {
                    saveToServer("Task Saved");
                } else {
                    Crouton.makeText(this, "Title is required", Style.ALERT).show();
                }
                break;
            case R.id.delete:
                showConfirmDeleteDialog();
                break;
            default:
                flag = super.onOptionsItemSelected(item);
                break;
        }
        return flag;
    }

    private class EmployeeRequestListener extends BasePendingRequestListener<Employee> {
        public EmployeeRequestListener() {
            super(TaskAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Employee employee) {
            mTask = new Event();
            mTask.setEventType(0);
            mTask.setOwner(employee);
            mTask.setFlag(EEntryFlags.ToDo.getType());
            if (mParentEntry != null) {
                mTask.setEntryID_Parent(mParentEntry.getEntryID());
                mTask.setParentEntry(mParentEntry);
            }
            if (mParentLead != null) {
                mTask.setLeadID(mParentLead.getLeadID());
                mTask.setLeadObject(mParentLead);
            }
            if (mEntity != null) {
                mTask.setRelation(mEntity);
            }
            // The latch is counted down before the task is stored, so the EmptyRequest may finish
            // before setData runs.
            latch.countDown();
            // save to data fragment
            dataFragment.setData(mTask);
        }
    }

    /**
     * Fires once the EmptyRequest completes, when all three new-task requests have counted down.
     */
    private class EmptyRequestListener extends BasePendingRequestListener<Void> {
        public EmptyRequestListener() {
            super(TaskAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Void aVoid) {
            prepareUI();
        }
    }

    /**
     * Stores the fetched task for reuse after recreation, then builds the UI.
     */
    private class EventRequestListener extends BasePendingRequestListener<Event> {

        public EventRequestListener() {
            super(TaskAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Event event) {
            mTask = event;
            // save to data fragment
            dataFragment.setData(mTask);
            prepareUI();
        }
    }

    /**
     * Reports the outcome of a save or delete, passing its message and whether the task was
     * flagged for deletion to setServerSuccess.
     */
    private class SetEventRequestListener extends BasePendingRequestListener<Event> {
        private String mMessage;

        public SetEventRequestListener(String message) {
            super(TaskAddEditActivity.this);
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // Reset so a failed delete does not leave the delete flag on for a later save.
            mTask.setDelete(false);
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Event event) {
            // The delete state is read from mTask rather than from the returned event.
            setServerSuccess(mMessage, mTask.isDelete());
        }
    }

    private class PriorityListRequestListener extends BasePendingRequestListener<EntryCustomStage.List> {

        public PriorityListRequestListener() {
            super(TaskAddEditActivity.this);
        }

        @Override
        public void onRequestSuccess(EntryCustomStage.List entryCustomStages) {
            // Copied into an ArrayList because Bundle.putParcelableArrayList takes an ArrayList.
            mPriorities = new ArrayList<EntryCustomStage>();
            for (EntryCustomStage stage : entryCustomStages) {
                mPriorities.add(stage);
            }
            latch.countDown();
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }
    }

    private class PSGRequestListener extends BasePendingRequestListener<ProjectStageGroup.List> {

        public PSGRequestListener() {
            super(TaskAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(ProjectStageGroup.List projectStageGroups) {
            mProjectStageGroups = new ArrayList<>();
            // An empty ProjectStageGroup goes first at index 0, so three groups from the server
            // give a list of four.
            mProjectStageGroups.add(new ProjectStageGroup());
            for (ProjectStageGroup stage : projectStageGroups) {
                mProjectStageGroups.add(stage);
            }
            latch.countDown();
        }
    }

    private void saveToServer(String message) {
        // Prepared before the request is built so the request carries the transfer-ready task.
        mTask.prepareForServerTransfer();
        mProgressDialogFragment = DialogUtil.showProgressDialog(this);
        SetEventRequest request = new SetEventRequest(mTask);
        spiceManager.execute(request, new SetEventRequestListener(message));
    }

    private boolean validateForm() {
        // Focus is cleared only when the current position is a valid page, letting that page's
        // focus listeners run before the title is checked.
        if ((mCurrentPosition >= 0) && (mCurrentPosition < CONTENT.length)) {
            clearWidgetFocus(mAdapter.getRegisteredFragment(mCurrentPosition));
        }
        return !TextUtils.isEmpty(mTask.getName());
    }

    /**
     * Gives a page the task plus both lookup lists under the keys the pages read.
     */
    private Fragment decorateWithArgs(Fragment fragment) {
        Bundle args = new Bundle();
        args.putParcelable(Constants.PREFERENCE_TASK, mTask);
        args.putParcelableArrayList("priorities-list", mPriorities);
        args.putParcelableArrayList("stage-group-list", mProjectStageGroups);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public SparseArray<Fragment> getFragments() {
        SparseArray<Fragment> fragments = new SparseArray<Fragment>();
        // Every page here gets the full argument set, unlike getItem.
        fragments.put(VIEW_PAGER_DETAILS, decorateWithArgs(new TaskEditDetailsFragment()));
        fragments.put(VIEW_PAGER_CUSTOM_FIELDS, decorateWithArgs(new TaskEditCustomFieldsFragment()));
        fragments.put(VIEW_PAGER_TAGS, decorateWithArgs(new TaskEditTagsFragment()));
        fragments.put(VIEW_PAGER_DESCRIPTION, decorateWithArgs(new TaskEditDescriptionFragment()));
        return fragments;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        Bundle args = new Bundle();
        // Only the details page receives the priority and stage-group lists; any unknown position
        // falls through to the description page.
        switch (position) {
            case VIEW_PAGER_DETAILS:
                fragment = new TaskEditDetailsFragment();
                args.putParcelableArrayList("priorities-list", mPriorities);
                args.putParcelableArrayList("stage-group-list", mProjectStageGroups);
                break;
            case VIEW_PAGER_CUSTOM_FIELDS:
                fragment = new TaskEditCustomFieldsFragment();
                break;
            case VIEW_PAGER_TAGS:
                fragment = new TaskEditTagsFragment();
                break;
            case VIEW_PAGER_DESCRIPTION:
            default:
                fragment = new TaskEditDescriptionFragment();
                break;
        }
        // Each page receives the task under the same key, whatever its position.
        args.putParcelable(Constants.PREFERENCE_TASK, mTask);
        fragment.setArguments(args);
        return fragment;
    }
}
