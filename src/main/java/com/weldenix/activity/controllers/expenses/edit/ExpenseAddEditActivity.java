/*
 * Drives the screen that creates or edits an expense record (a Disbursement), shows it on three
 * pager pages and sends it to the server on save or delete. On setup it either fetches the owner
 * employee and builds a new record, or fetches the existing record by id. Either way the result
 * goes into a retained fragment, so a recreated activity finds it and skips the request. Saving
 * posts the record, and if it carries a bitmap, a second request uploads it as a document before
 * success is reported. Each page gets the record through its arguments under the
 * "disbursement-object" key.
 */
package com.weldenix.activity.controllers.expenses.edit;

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
import com.weldenix.activity.models.EEntryFlags;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.network.holders.Disbursement;
import com.weldenix.activity.network.holders.Document;
import com.weldenix.activity.network.requests.DisbursementRequest;
import com.weldenix.activity.network.requests.EmployeeRequest;
import com.weldenix.activity.network.requests.SetDisbursementRequest;
import com.weldenix.activity.network.requests.SetDocumentRequest;
import com.weldenix.activity.presentation.models.NamedBitmap;
import com.weldenix.activity.util.DialogUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class ExpenseAddEditActivity extends BaseModuleAddEditActivity implements FragmentPagerAdapterWrapper {
    private static final String TAG = ExpenseAddEditActivity.class.getSimpleName();
    /**
     * Pager positions, in the same order as getContentTitles: description 0, details 1, custom
     * fields 2.
     */
    private static final int VIEW_PAGER_DESCRIPTION = 0;
    private static final int VIEW_PAGER_DETAILS = 1;
    private static final int VIEW_PAGER_CUSTOM_FIELDS = 2;
    private Disbursement mDisbursement;
    /**
     * True when creating a record (mId is 0); it decides whether the delete action is offered.
     */
    private boolean flagNew;
    /**
     * Holds the record across activity recreation; it is found or added under the tag "data" in
     * onCreate.
     */
    private RetainedFragment<Disbursement> dataFragment;

    @Override
    protected String[] getContentTitles() {
        return new String[]{getResources().getString(R.string.description),
                getResources().getString(R.string.details),
                getResources().getString(R.string.custom_fields)};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // Reuses a fragment that outlived the previous instance, so its data is still there; null
        // on a first launch.
        dataFragment = (RetainedFragment) fm.findFragmentByTag("data");
        // Determine if the RetainedFragment has been created.
        if (dataFragment == null) {
            // Add the fragment.
            dataFragment = new RetainedFragment<Disbursement>();
            fm.beginTransaction().add(dataFragment, "data").commit();
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.expense_edit;
    }

    @Override
    protected int getTitleNewResId() {
        return R.string.expense_new;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_menu_expenses;
    }

    @Override
    protected int getColorResId() {
        return R.color.finances_primary;
    }

    @Override
    protected void setupDataAndInitializeUI() {
        // A record already held is kept; otherwise it comes from the retained fragment, which is
        // empty until a request listener stores one.
        if (mDisbursement == null) {
            mDisbursement = dataFragment.getData();
        }

        if (mDisbursement == null) {
            // mId 0 means a new record: for example, 0 leads to the employee request, while 42
            // fetches record 42.
            if (mId == 0) {
                performRequestsNew();
                flagNew = true;
            } else {
                performRequests();
                flagNew = false;
            }
        } else {
            // Restored data skips every request, and newness is worked out again from mId.
            flagNew = mId == 0;
            prepareUI();
        }
    }

    @Override
    protected void handleConfirmDelete() {
        // Deletion reuses the save path with the record marked; the save failure listener clears
        // the mark again, so a later save is not sent as a delete.
        mDisbursement.setDelete(true);
        saveToServer("Expense deleted");
    }

    /**
     * Request the owner employee for a new Disbursement.
     */
    private void performRequestsNew() {
        EmployeeRequest request = new EmployeeRequest(mEntityId);
        spiceManager.execute(request, request.getCacheKey(),
                request.getCacheDuration(), new EmployeeRequestListener());
    }

    /**
     * Request the existing Disbursement data.
     */
    private void performRequests() {
        DisbursementRequest request = new DisbursementRequest(mId);
        // Keyed per record id, e.g. id 42 gives the cache key "disbursement-42".
        spiceManager.execute(request, "disbursement-" + mId,
                -1L, new DisbursementRequestListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.task_edit, menu);

        // A new record has nothing to delete, so the item is removed here and also recorded as
        // hidden in the visibility controller below.
        if (flagNew)
            menu.removeItem(R.id.delete);

        mActionItemVisibilityController = new ActionItemVisibility(this, menu);
        mActionItemVisibilityController.putMenuItemState(R.id.delete, flagNew ? false
                : true);
        mActionItemVisibilityController.putMenuItemState(R.id.save, true);
        mActionItemVisibilityController.setVisibility(isLoading ? false : true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handleItemSelected = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                showDiscardDialog();
                break;
            case R.id.save:
                // Validation first clears focus on the current page, because the description page
                // writes the title into the record only when focus changes.
                boolean isValid = validateForm();
                if (isValid) {
                    saveToServer("Expense Saved");
                } else {
                    Crouton.makeText(this, "Title is required", Style.ALERT).show();
                }
                break;
            case R.id.delete:
                showConfirmDeleteDialog();
                break;
            default:
                handleItemSelected = super.onOptionsItemSelected(item);
                break;
        }

        return handleItemSelected;
    }

    private void saveToServer(String message) {
        // The record is prepared for transfer before the request is built from it.
        mDisbursement.prepareForServerTransfer();
        mProgressDialogFragment = DialogUtil.showProgressDialog(this);
        SetDisbursementRequest request = new SetDisbursementRequest(mDisbursement);
        spiceManager.execute(request, new SetDisbursementRequestListener(message));
    }

    /**
     * Check that the Disbursement title is not empty.
     *
     * @return true if the title is set.
     */
    private boolean validateForm() {
        // Guards the registered-fragment lookup against a position outside the page range, e.g. a
        // negative one.
        if (mCurrentPosition >= 0 && mCurrentPosition < CONTENT.length) {
            clearWidgetFocus(mAdapter.getRegisteredFragment(mCurrentPosition));
        }

        // Only the name is checked; a name that is only spaces still passes, since isEmpty tests
        // length alone.
        boolean result = !TextUtils.isEmpty(mDisbursement.getName());
        return result;
    }

    /**
     * Attach the Disbursement object to a fragment.
     *
     * @param f The fragment to decorate.
     * @return The decorated fragment.
     */
    private Fragment decorateWithArgs(Fragment f) {
        Bundle args = new Bundle();
        args.putParcelable("disbursement-object", mDisbursement);
        f.setArguments(args);
        return f;
    }

    /**
     * Builds all three pages at once, keyed by pager position, each carrying the current record.
     */
    @Override
    public SparseArray<Fragment> getFragments() {
        SparseArray<Fragment> fragments = new SparseArray<Fragment>();
        fragments.put(VIEW_PAGER_DETAILS, decorateWithArgs(new ExpenseEditDetailsFragment()));
        fragments.put(VIEW_PAGER_CUSTOM_FIELDS, decorateWithArgs(new ExpenseEditCustomFieldsFragment()));
        fragments.put(VIEW_PAGER_DESCRIPTION, decorateWithArgs(new ExpenseEditDescriptionFragment()));
        return fragments;
    }

    /**
     * Builds one page on demand; any position not matched falls back to the description page.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
            case VIEW_PAGER_DETAILS:
                fragment = new ExpenseEditDetailsFragment();
                break;
            case VIEW_PAGER_CUSTOM_FIELDS:
                fragment = new ExpenseEditCustomFieldsFragment();
                break;
            case VIEW_PAGER_DESCRIPTION:
            default:
                fragment = new ExpenseEditDescriptionFragment();
                break;
        }
        Bundle args = new Bundle();
        args.putParcelable("disbursement-object", mDisbursement);
        fragment.setArguments(args);
        return fragment;
    }

    private class SetDocumentRequestListener extends BasePendingRequestListener<Document> {
        private String mMessage;

        public SetDocumentRequestListener(String message) {
            super(ExpenseAddEditActivity.this);
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(final Document document) {
            // Runs only after the record was saved and its bitmap uploaded, and passes false as
            // the second argument.
            setServerSuccess(mMessage, false);
        }
    }

    private class SetDisbursementRequestListener extends BasePendingRequestListener<Disbursement> {
        private String mMessage;

        public SetDisbursementRequestListener(String message) {
            super(ExpenseAddEditActivity.this);
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // Undoes the delete mark set by handleConfirmDelete, so the record is left as it was
            // before the failed request.
            mDisbursement.setDelete(false);
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(final Disbursement disbursement) {
            // The upload is tied to the entry id from the server's response, which a new record
            // only has after this save.
            NamedBitmap nb = mDisbursement.getNamedBitmap();
            if (nb != null && nb.getBitmap() != null) {
                SetDocumentRequest request = SetDocumentRequest.createFromNamedBitmap(nb, disbursement.getEntryID());
                spiceManager.execute(request, new SetDocumentRequestListener(mMessage));
            } else {
                // With no bitmap to upload, success is reported at once, passing the record's
                // delete mark.
                setServerSuccess(mMessage, mDisbursement.isDelete());
            }

        }
    }

    private class DisbursementRequestListener extends BasePendingRequestListener<Disbursement> {

        public DisbursementRequestListener() {
            super(ExpenseAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(final Disbursement disbursement) {
            mDisbursement = disbursement;
            // Stored in the retained fragment before the UI is built, so recreation reuses it
            // instead of fetching again.
            dataFragment.setData(mDisbursement);
            prepareUI();
        }
    }

    private class EmployeeRequestListener extends BasePendingRequestListener<Employee> {

        public EmployeeRequestListener() {
            super(ExpenseAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(final Employee employee) {
            // A new record gets the fetched employee as owner and the disbursement type flag; the
            // parent entry, lead and entity links are set only for the ones present.
            mDisbursement = new Disbursement();
            mDisbursement.setOwner(employee);
            mDisbursement.setFlag(EEntryFlags.Disbursement.getType());

            if (mParentEntry != null) {
                mDisbursement.setEntryID_Parent(mParentEntry.getEntryID());
                mDisbursement.setParentEntry(mParentEntry);
            }

            if (mParentLead != null) {
                mDisbursement.setLeadID(mParentLead.getLeadID());
                mDisbursement.setLeadObject(mParentLead);
            }

            if (mEntity != null) {
                mDisbursement.setRelation(mEntity);
            }

            dataFragment.setData(mDisbursement);
            prepareUI();
        }
    }
}
