/*
 * Builds the four-tab add/edit form for one lead and sends it back to the server as either a save
 * or a delete. setupDataAndInitializeUI first uses the lead held in memory and then the one in the
 * retained fragment tagged "data". Only when both are empty does it fire the three network
 * requests. The sales-process and priority listeners fill their lists and count down the shared
 * latch, while the lead or employee listener sets mLead and calls prepareUI. The tabs get mLead
 * and the two lists through fragment arguments. Save and delete both post mLead through
 * SetLeadRequest and differ only in its delete flag.
 */
package com.weldenix.activity.controllers.leads.edit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.weldenix.activity.R;
import com.weldenix.activity.controllers.ActionItemVisibility;
import com.weldenix.activity.controllers.BaseModuleAddEditActivity;
import com.weldenix.activity.core.FragmentPagerAdapterWrapper;
import com.weldenix.activity.core.RetainedFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.data.network.requests.EntryCustomStageRequest;
import com.weldenix.activity.data.network.requests.LeadStageGroupRequest;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.models.LeadStageGroup;
import com.weldenix.activity.network.requests.EmployeeRequest;
import com.weldenix.activity.network.requests.LeadRequest;
import com.weldenix.activity.network.requests.SetLeadRequest;
import com.weldenix.activity.util.DialogUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Add/edit screen for a lead. A new lead (mId 0) loads the sales processes, the "Priority" stages
 * and an employee. An existing lead loads the sales processes, the "Priority" stages and the lead. The four tabs are
 * built from the resulting mLead.
 */
public class LeadAddEditActivity extends BaseModuleAddEditActivity
        implements FragmentPagerAdapterWrapper {

    private static final String TAG = LeadAddEditActivity.class.getSimpleName();

    /**
     * Tab positions in the same order as getContentTitles, so position 2 carries the custom_fields
     * title and gets LeadEditCustomFieldsFragment.
     */
    private static final int VIEW_PAGER_DESCRIPTION = 0;
    private static final int VIEW_PAGER_DETAILS = 1;
    private static final int VIEW_PAGER_CUSTOM_FIELDS = 2;
    private static final int VIEW_PAGER_TAGS = 3;

    /**
     * Survives activity recreation, so a lead already fetched or built is reused instead of being
     * requested again.
     */
    private RetainedFragment<LeadResponse> dataFragment;
    private ArrayList<LeadStageGroup> mSalesProcesses;
    private ArrayList<EntryCustomStage> mPriorities;
    /**
     * Created anew for each fetch. Each of the sales-process and priority listeners counts it down
     * once, and it is handed to the employee or lead request.
     */
    private CountDownLatch latch;
    private LeadResponse mLead;
    /**
     * True only when mId is 0; decides whether the menu offers delete.
     */
    private boolean flagNew;

    @Override
    protected String[] getContentTitles() {
        return new String[]{
                getResources().getString(R.string.description),
                getResources().getString(R.string.details),
                getResources().getString(R.string.custom_fields),
                getResources().getString(R.string.tags)
        };
    }

    @Override
    protected int getTitleResId() {
        return R.string.lead_edit;
    }

    @Override
    protected int getTitleNewResId() {
        return R.string.lead_new;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_menu_leads;
    }

    @Override
    protected int getColorResId() {
        return R.color.green_primary;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSalesProcesses = new ArrayList<LeadStageGroup>();
        mPriorities = new ArrayList<EntryCustomStage>();
        FragmentManager fm = getSupportFragmentManager();
        // A fragment found under "data" is left over from before a configuration change and may
        // already hold the lead; a new one is added under the same tag only when none exists.
        dataFragment = (RetainedFragment<LeadResponse>) fm.findFragmentByTag("data");
        if (dataFragment == null) {
            dataFragment = new RetainedFragment<LeadResponse>();
            fm.beginTransaction().add(dataFragment, "data").commit();
        }

    }

    @Override
    protected void handleConfirmDelete() {
        // A delete is a save with the delete flag set; SetLeadRequestListener reads the flag back
        // to report the outcome.
        mLead.setDelete(true);
        saveToServer("Lead deleted");
    }

    @Override
    protected void setupDataAndInitializeUI() {
        // The in-memory lead wins, and the retained one is the fallback, for example after
        // rotation when the fields were reset.
        if (mLead == null) {
            mLead = dataFragment.getData();
        }
        // Requests run only when no lead exists anywhere; mId 0 builds a new lead, and any other
        // id fetches that lead.
        if (mLead == null) {
            if (mId == 0) {
                performRequestsNew();
                flagNew = true;
            } else {
                performRequests();
                flagNew = false;
            }
        } else {
            // A reused lead needs no requests, so the UI is built at once and flagNew is derived
            // from mId alone.
            flagNew = mId == 0;
            prepareUI();
        }

    }

    private void performRequestsNew() {
        // The count equals the number of listeners that call countDown on this path: the
        // sales-process and the priority listeners.
        latch = new CountDownLatch(2);
        LeadStageGroupRequest salesProcessRequest = new LeadStageGroupRequest();
        // Unlike the edit path, these two lists may come from the cache for the requests' own
        // durations.
        spiceManager.execute(salesProcessRequest, salesProcessRequest.getCacheKey(),
                salesProcessRequest.getCacheDuration(), new LeadStageGroupRequestListener());
        EntryCustomStageRequest priorityRequest = new EntryCustomStageRequest("Priority");
        spiceManager.execute(priorityRequest, priorityRequest.getCacheKey(),
                priorityRequest.getCacheDuration(), new PriorityListRequestListener());
        // Not read from the cache (-1L): a cached employee would skip the latch and build the tabs
        // before the sales processes arrive.
        EmployeeRequest employeeRequest = new EmployeeRequest(mEntityId, latch);
        spiceManager.execute(employeeRequest, employeeRequest.getCacheKey(), -1L,
                new EmployeeRequestListener());
    }

    private void performRequests() {
        // Every request here passes -1L, the no-cache value the new path uses only for the
        // employee, so editing always starts from fresh lists and a freshly fetched lead.
        latch = new CountDownLatch(2);
        LeadStageGroupRequest salesProcessRequest = new LeadStageGroupRequest();
        spiceManager.execute(salesProcessRequest, salesProcessRequest.getCacheKey(),
                -1L, new LeadStageGroupRequestListener());
        EntryCustomStageRequest priorityRequest = new EntryCustomStageRequest("Priority");
        spiceManager.execute(priorityRequest, priorityRequest.getCacheKey(),
                -1L, new PriorityListRequestListener());
        // The lead request is given the latch, as the employee request is on the new path; its
        // listener stores the result in dataFragment.
        LeadRequest request = new LeadRequest(mId, latch);
        spiceManager.execute(request,
                request.getCacheKey(),
                -1L,
                new LeadRequestListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.task_edit, menu);
        // A new lead has nothing to delete, so the item is removed here and its state is also
        // registered as false below.
        if (flagNew) {
            menu.removeItem(R.id.delete);
        }
        mActionItemVisibilityController = new ActionItemVisibility(this, menu);
        mActionItemVisibilityController.putMenuItemState(R.id.delete, !flagNew);
        mActionItemVisibilityController.putMenuItemState(R.id.save, true);
        // While isLoading is true, every item tracked by the controller stays hidden.
        mActionItemVisibilityController.setVisibility(!isLoading);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                showDiscardDialog();
                break;
            case R.id.save:
                boolean isValid = validateForm();
                if (isValid) {
                    // Resets a flag that an earlier delete attempt may have left true, because
                    // save and delete share mLead and saveToServer.
                    mLead.setDelete(false);
                    saveToServer("Lead Saved");
                } else {
                    // Only the name is checked, and the message refers to it as the title.
                    Crouton.makeText(this, "Title is required", Style.ALERT).show();
                }
                break;
            case R.id.delete:
                showConfirmDeleteDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);

        }
        return true;
    }

    private void saveToServer(String message) {
        // Runs on mLead before the request is built from it.
        mLead.prepareForServerTransfer();
        mProgressDialogFragment = DialogUtil.showProgressDialog(this);
        SetLeadRequest request = new SetLeadRequest(mLead);
        // Executed without a cache key, so it always goes to the server; the message is kept for
        // the success callback.
        spiceManager.execute(request, new SetLeadRequestListener(message));
    }

    private boolean validateForm() {
        // Focus is cleared on the current tab first because the description tab copies the title
        // into mLead only on a focus change; the bounds check skips an index outside CONTENT.
        int currentTab = mCurrentPosition;
        if (currentTab >= 0 && currentTab < CONTENT.length) {
            clearWidgetFocus(mAdapter.getRegisteredFragment(currentTab));
        }
        // isEmpty treats null and an empty string alike, so a lead with no name fails either way.
        return !TextUtils.isEmpty(mLead.getName());
    }


    /**
     * Puts the lead under "lead-object" and both lists under "lsglist" and "prioritieslist", the
     * same keys getItem uses.
     */
    private Fragment decorateWithArgs(Fragment fragment) {
        Bundle args = new Bundle();
        args.putParcelable("lead-object", mLead);
        args.putParcelableArrayList("lsglist", mSalesProcesses);
        args.putParcelableArrayList("prioritieslist", mPriorities);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public SparseArray<Fragment> getFragments() {
        // Keys are tab positions, so the order of the put calls below does not matter.
        SparseArray<Fragment> fragments = new SparseArray<Fragment>();
        fragments.put(VIEW_PAGER_DETAILS, decorateWithArgs(new LeadEditDetailsFragment()));
        fragments.put(VIEW_PAGER_CUSTOM_FIELDS, decorateWithArgs(new LeadEditCustomFieldsFragment()));
        fragments.put(VIEW_PAGER_TAGS, decorateWithArgs(new LeadEditTagsFragment()));
        fragments.put(VIEW_PAGER_DESCRIPTION,decorateWithArgs(new LeadEditDescriptionFragment()));
        return fragments;
    }


    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        Bundle args = new Bundle();
        switch (position) {
            case VIEW_PAGER_DETAILS:
                fragment = new LeadEditDetailsFragment();
                args.putParcelableArrayList("lsglist", mSalesProcesses);
                args.putParcelableArrayList("prioritieslist", mPriorities);
                break;
            case VIEW_PAGER_CUSTOM_FIELDS:
                fragment = new LeadEditCustomFieldsFragment();
                break;
            case VIEW_PAGER_TAGS:
                fragment = new LeadEditTagsFragment();
                break;
            default:
                fragment = new LeadEditDescriptionFragment();
                break;
        }
        args.putParcelable("lead-object", mLead);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used for both save and delete; the caller picks the message shown on success.
     */
    private class SetLeadRequestListener extends BasePendingRequestListener<LeadResponse> {
        private String mMessage;

        public SetLeadRequestListener(String message) {
            super(LeadAddEditActivity.this);
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(final LeadResponse lead) {
            // The returned lead is ignored; setServerSuccess gets the chosen message and whether
            // mLead was flagged for deletion.
            setServerSuccess(mMessage, mLead.isDelete());
        }
    }

    private class LeadStageGroupRequestListener extends BasePendingRequestListener<LeadStageGroup.List> {
        public LeadStageGroupRequestListener() {
            super(LeadAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // A failure goes to handleRequestFailure without counting down the latch.
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(final LeadStageGroup.List leadStageGroups) {
            // Cleared first so the list holds only this result. A null result leaves it empty, and
            // the latch is counted down in both cases.
            mSalesProcesses.clear();
            if (leadStageGroups != null) {
                mSalesProcesses.addAll(leadStageGroups);
            }
            latch.countDown();
        }
    }

    private class LeadRequestListener extends BasePendingRequestListener<LeadResponse> {
        public LeadRequestListener() {
            super(LeadAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(final LeadResponse lead) {
            // Storing the lead lets setupDataAndInitializeUI reuse it after recreation instead of
            // fetching it again.
            mLead = lead;
            dataFragment.setData(mLead);
            prepareUI();
        }

    }

    private class EmployeeRequestListener extends BasePendingRequestListener<Employee> {
        public EmployeeRequestListener() {
            super(LeadAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(final Employee employee) {
            // A new lead starts empty, with the fetched employee as its owner.
            mLead = new LeadResponse();
            mLead.setOwner(employee);
            prepareUI();
            if (mParentEntry != null) {
            }
            if (mParentLead != null) {
            }
            // When mEntity is set, the new lead gets it as its relation; this happens after
            // prepareUI, on the same mLead object.
            if (mEntity != null) {
               mLead.setRelation(mEntity);
            }
            // Stored so a recreated activity keeps this new lead rather than requesting another
            // employee.
            dataFragment.setData(mLead);
        }

    }

    private class PriorityListRequestListener extends BasePendingRequestListener<EntryCustomStage.List> {
        public PriorityListRequestListener() {
            super(LeadAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(final EntryCustomStage.List entryCustomStages) {
            // Adds to the list that onCreate starts empty; a null result adds nothing, and the
            // latch is counted down either way.
            if (entryCustomStages != null) {
                mPriorities.addAll(entryCustomStages);
            }
            latch.countDown();
        }
    }
}
