/*
 * Creates or edits a support case in an activity with four pager tabs: description, details,
 * custom fields and tags. Setup fetches the priority and status lists, then either an employee by
 * mEntityId to own a new case (when mId is 0) or the existing case by mId. A CountDownLatch of
 * two, counted down only by the two list listeners, is passed to that employee or case request.
 * The case lives in mCase and is also stored in a retained fragment, so after rotation it is read
 * back and the UI is prepared without new requests. Save and delete both send the whole case
 * through SetCaseRequest; delete only sets a flag on the case before sending.
 */
package com.weldenix.activity.controllers.cases.edit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

import com.weldenix.activity.R;
import com.weldenix.activity.controllers.ActionItemVisibility;
import com.weldenix.activity.controllers.BaseModuleAddEditActivity;
import com.weldenix.activity.core.FragmentPagerAdapterWrapper;
import com.weldenix.activity.core.RetainedFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.data.network.requests.EntryCustomStageRequest;
import com.weldenix.activity.models.EEntryFlags;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.network.holders.SupportCase;
import com.weldenix.activity.network.requests.EmployeeRequest;
import com.weldenix.activity.network.requests.SetCaseRequest;
import com.weldenix.activity.network.requests.SupportCaseRequest;
import com.weldenix.activity.util.DevLogger;
import com.weldenix.activity.util.DialogUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class CaseAddEditActivity extends BaseModuleAddEditActivity implements FragmentPagerAdapterWrapper {

    private static final String TAG = CaseAddEditActivity.class.getSimpleName();
    // View pager positions
    private static final int VIEW_PAGER_DESCRIPTION = 0;

    /**
     * These positions follow the order of the titles returned by getContentTitles: description 0,
     * details 1, custom fields 2, tags 3.
     */
    private static final int VIEW_PAGER_DETAILS = 1;

    private static final int VIEW_PAGER_CUSTOM_FIELDS = 2;

    private static final int VIEW_PAGER_TAGS = 3;

    /**
     * Fragment found by the tag "data" that keeps the case across configuration changes. Both the
     * employee and the case success listeners store the case in it.
     */
    private RetainedFragment<SupportCase> dataFragment;

    // Member variables
    private SupportCase mCase;

    /**
     * True when creating (mId is 0). It removes the delete menu item and hides delete in the
     * visibility map.
     */
    private boolean flagNew;

    // Extra Data given to UI
    private ArrayList<EntryCustomStage> mCasePriorities;

    /**
     * Both lists start empty in onCreate and are filled only by their request listeners. They are
     * then passed to the tab fragments through argument bundles.
     */
    private ArrayList<EntryCustomStage> mCaseStatusList;

    // Wait latch
    private CountDownLatch latch;

    @Override
    protected String[] getContentTitles() {
        // The array order defines the tab order and must stay in step with the VIEW_PAGER_
        // constants.
        return new String[]{getResources().getString(R.string.description),
                getResources().getString(R.string.details),
                getResources().getString(R.string.custom_fields),
                getResources().getString(R.string.tags)};
    }

    @Override
    protected int getTitleResId() {
        return R.string.case_edit;
    }

    @Override
    protected int getTitleNewResId() {
        return R.string.case_new;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_menu_cases;
    }

    @Override
    protected int getColorResId() {
        return R.color.red_primary;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Member variables
        mCaseStatusList = new ArrayList<EntryCustomStage>();
        mCasePriorities = new ArrayList<EntryCustomStage>();

        // Rotation
        FragmentManager fm = getSupportFragmentManager();
        // The unchecked cast assumes that whatever is registered under "data" is the
        // RetainedFragment added below.
        dataFragment = (RetainedFragment<SupportCase>) fm.findFragmentByTag("data");
        if (dataFragment == null) {
            // add the fragment
            dataFragment = new RetainedFragment<SupportCase>();
            fm.beginTransaction().add(dataFragment, "data").commit();
        }
    }

    @Override
    protected void handleConfirmDelete() {
        // Deletion is a normal save with the delete flag set. The save failure listener clears the
        // flag, so a later save does not delete the case.
        mCase.setDelete(true);
        saveToServer(getResources().getString(R.string.delete_successful));
    }

    @Override
    protected void setupDataAndInitializeUI() {
        // Rotation
        if (mCase == null) {
            // After rotation, the case is taken from the retained fragment instead of being
            // fetched again.
            mCase = dataFragment.getData();
        }
        if (mCase == null) {
            // Check entryID. If 0, then it is a new case, otherwise, edit.
            if (mId == 0) {
                // Create
                performRequestsNew();
                flagNew = true;
            } else {
                // Edit
                performRequests();
                flagNew = false;
            }
        } else {
            // Recomputed from mId because flagNew is not part of the retained state.
            flagNew = mId == 0;
            prepareUI();
        }
    }

    private void performRequestsNew() {
        // Initialize latch
        latch = new CountDownLatch(2);
        // PRIORITY
        EntryCustomStageRequest priorityRequest = new EntryCustomStageRequest("Priority");
        priorityRequest.setPriority(0);
        // The priority list uses the request's cache key with a duration of -1L, in both the
        // create and the edit path.
        spiceManager.execute(priorityRequest, priorityRequest.getCacheKey(), -1L,
                new PriorityListRequestListener());
        // CASE STATUS
        EntryCustomStageRequest caseRequest = new EntryCustomStageRequest("SupportCase");
        caseRequest.setPriority(0);
        // In the create path the status list also uses -1L; the edit path below uses the request's
        // own cache duration instead.
        spiceManager.execute(caseRequest, caseRequest.getCacheKey(), -1L,
                new ListSupportCaseStatusListener());
        // EMPLOYEE, not read from the cache (-1L): a cached employee would skip the latch and build
        // the tabs before the priorities and statuses arrive.
        EmployeeRequest employeeRequest = new EmployeeRequest(mEntityId, latch);
        spiceManager.execute(employeeRequest, employeeRequest.getCacheKey(), -1L,
                new EmployeeRequestListener());
    }

    private void performRequests() {
        // Initialize latch
        latch = new CountDownLatch(2);
        // PRIORITY
        EntryCustomStageRequest priorityRequest = new EntryCustomStageRequest("Priority");
        priorityRequest.setPriority(0);
        spiceManager.execute(priorityRequest, priorityRequest.getCacheKey(), -1L,
                new PriorityListRequestListener());
        // CASE STATUS
        EntryCustomStageRequest caseRequest = new EntryCustomStageRequest("SupportCase");
        caseRequest.setPriority(0);
        // Here, unlike in performRequestsNew, the status list uses its request's cache duration.
        spiceManager.execute(caseRequest, caseRequest.getCacheKey(), caseRequest.getCacheDuration(),
                new ListSupportCaseStatusListener());
        // CASE BY ID
        SupportCaseRequest request = new SupportCaseRequest(mId, latch);
        // Asks for the detailed form of the case. The latch goes with the request, and the two
        // list listeners above count it down.
        request.setDetailed(true);
        // The cache key is built from the case id, so each case has its own entry, for example
        // "case-42".
        spiceManager.execute(request, "case-" + mId, -1L, new SupportCaseRequestListener());
    }

    /**
     * This inflates the menu template, sets its visibility according to whether
     * or not the case is NEW. Then it stores the menu items and their
     * visibilities in an {@link ActionItemVisibility} object
     *
     * @param menu the options menu to fill
     * @return true so the menu is displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the task edit menu layout; delete is removed for a new case because there is
        // nothing on the server to delete yet.
        getMenuInflater().inflate(R.menu.task_edit, menu);
        // If object is new, hide "delete" menu-item
        if (flagNew)
            menu.removeItem(R.id.delete);
        // Set up map between menu items and their visibility
        mActionItemVisibilityController = new ActionItemVisibility(this, menu);
        // The visibility map records delete as available only when editing, and save as always
        // available.
        mActionItemVisibilityController.putMenuItemState(R.id.delete, !flagNew);
        mActionItemVisibilityController.putMenuItemState(R.id.save, true);
        // Set main menu visibility based on whether or not the fragment is
        // loading
        mActionItemVisibilityController.setVisibility(!isLoading);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isValid;
        // Home asks whether to discard changes, save validates first, and delete asks for
        // confirmation. Any other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                showDiscardDialog();
                break;
            case R.id.save:
                isValid = validateForm();
                if (isValid) {
                    // This text is shown through setServerSuccess once the save succeeds.
                    saveToServer("Support Case Saved");
                } else {
                    Crouton.makeText(this, "Title is required", Style.ALERT).show();
                }
                break;
            case R.id.delete:
                showConfirmDeleteDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Reached only for the three items handled above, which marks them as consumed.
        return true;
    }

    // :: Data Exchange
    private void saveToServer(final String message) {
        // Process data for server
        mCase.prepareForServerTransfer();
        // Display progress bar
        mProgressDialogFragment = DialogUtil.showProgressDialog(this);
        // Send data
        SetCaseRequest request = new SetCaseRequest(mCase);
        // The listener carries the success message, so save and delete can report different texts.
        spiceManager.execute(request, new SetCaseRequestListener(message));
    }

    private boolean validateForm() {
        // The bounds check keeps getRegisteredFragment from being called with a position outside
        // the tab range.
        if (mCurrentPosition >= 0 && mCurrentPosition < CONTENT.length) {
            // Dismiss soft input keyboard
            clearWidgetFocus(mAdapter.getRegisteredFragment(mCurrentPosition));
        }
        // Perform validation
        return !TextUtils.isEmpty(mCase.getName());
    }

    // :: Fragment Helper Methods
    private Fragment decorateWithArgs(Fragment fragment) {
        // Send data to UI
        Bundle args = new Bundle();
        // Every fragment gets both lists and the case under the same keys that getItem uses.
        args.putParcelableArrayList("priorities-list", mCasePriorities);
        args.putParcelableArrayList("status-list", mCaseStatusList);
        // Pass SupportCase to fragments
        args.putParcelable("supportcase-object", mCase);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public SparseArray<Fragment> getFragments() {
        // The map is keyed by tab position, so the insertion order does not matter; each fragment
        // receives the full argument bundle.
        SparseArray<Fragment> sparseArray = new SparseArray<Fragment>();
        sparseArray.put(VIEW_PAGER_DETAILS, decorateWithArgs(new CaseEditDetailsFragment()));
        sparseArray.put(VIEW_PAGER_CUSTOM_FIELDS, decorateWithArgs(new CaseEditCustomFieldsFragment()));
        sparseArray.put(VIEW_PAGER_TAGS, decorateWithArgs(new CaseEditTagsFragment()));
        // Main fragment
        sparseArray.put(VIEW_PAGER_DESCRIPTION, decorateWithArgs(new CaseEditDescriptionFragment()));
        return sparseArray;
    }

    @Override
    public Fragment getItem(int position) {
        // Builds the fragment for one tab. Only the details tab receives the two lists, and every
        // tab receives the case; an unknown position falls back to the description tab.
        Fragment fragment;
        Bundle args = new Bundle();
        switch (position) {
            case VIEW_PAGER_CUSTOM_FIELDS:
                fragment = new CaseEditCustomFieldsFragment();
                break;
            case VIEW_PAGER_TAGS:
                fragment = new CaseEditTagsFragment();
                break;
            case VIEW_PAGER_DETAILS:
                fragment = new CaseEditDetailsFragment();
                // Send data to UI
                args.putParcelableArrayList("priorities-list", mCasePriorities);
                args.putParcelableArrayList("status-list", mCaseStatusList);
                break;
            case VIEW_PAGER_DESCRIPTION:
            default:
                fragment = new CaseEditDescriptionFragment();
                break;
        }
        // Pass SupportCase to fragments
        args.putParcelable("supportcase-object", mCase);
        fragment.setArguments(args);
        return fragment;
    }

    private class EmployeeRequestListener extends BasePendingRequestListener<Employee> {
        public EmployeeRequestListener() {
            // The base listener is built with this activity.
            super(CaseAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Employee employee) {
            // Store the employee in the new case
            mCase = new SupportCase();
            // A new case starts with the fetched employee as owner and the support case flag.
            mCase.setOwner(employee);
            mCase.setFlags(EEntryFlags.SupportCase.getType());
            // Check for Parent
            if (mParentEntry != null) {
                // When the screen was opened from a parent entry, both its id and the object are
                // copied in; the lead and entity below follow the same pattern.
                mCase.setEntryID_Parent(mParentEntry.getEntryID());
                mCase.setParentEntry(mParentEntry);
            }
            if (mParentLead != null) {
                mCase.setLeadID(mParentLead.getLeadID());
                mCase.setLeadObject(mParentLead);
            }
            if (mEntity != null) {
                mCase.setRelation(mEntity);
            }
            // All set, onto the UI
            prepareUI();
            // Stored after prepareUI, so a rotation after this point restores the new case without
            // a new employee request.
            dataFragment.setData(mCase);
        }
    }

    // :: Requests
    private class PriorityListRequestListener extends BasePendingRequestListener<EntryCustomStage.List> {
        public PriorityListRequestListener() {
            super(CaseAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(EntryCustomStage.List entryCustomStages) {
            if (entryCustomStages != null) {
                // A null list adds nothing, but the latch is still counted down, so the employee
                // or case request is not left waiting on this list.
                mCasePriorities.addAll(entryCustomStages);
            }
            latch.countDown();
        }
    }

    private class ListSupportCaseStatusListener extends BasePendingRequestListener<EntryCustomStage.List> {
        public ListSupportCaseStatusListener() {
            super(CaseAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(EntryCustomStage.List entryCustomStages) {
            if (entryCustomStages != null) {
                mCaseStatusList.addAll(entryCustomStages);
                for (EntryCustomStage status : entryCustomStages) {
                    // Each status is logged with its id, value, ranking and label.
                    String info = String.format("--STATUS-- id:%d, value:%d, ranking:%d, label:%s", status.getId(), status.value,
                            status.ranking, status.label);
                    DevLogger.d(TAG, info);
                }
            }
            // This is the second count of the two-count latch; the priority listener supplies the
            // first.
            latch.countDown();
        }
    }

    private class SupportCaseRequestListener extends BasePendingRequestListener<SupportCase> {
        public SupportCaseRequestListener() {
            super(CaseAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(SupportCase supportCase) {
            mCase = supportCase;
            // The fetched case is stored before prepareUI, so a rotation during UI setup still
            // finds it.
            dataFragment.setData(mCase);
            prepareUI();
        }
    }

    private class SetCaseRequestListener extends BasePendingRequestListener<SupportCase> {
        private String mMessage;

        public SetCaseRequestListener(final String message) {
            super(CaseAddEditActivity.this);
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // Clears the delete flag so that a failed delete leaves the case in a normal saveable
            // state.
            mCase.setDelete(false);
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(SupportCase supportCase) {
            if (supportCase != null) {
                // A null response reports nothing. Otherwise the saved case's delete flag tells
                // setServerSuccess whether this was a delete.
                setServerSuccess(mMessage, supportCase.isDelete());
            }
        }
    }
}
