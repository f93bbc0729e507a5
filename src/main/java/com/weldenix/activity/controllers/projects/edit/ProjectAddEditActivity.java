/*
 * Hosts a tabbed editor for a single project. It either loads an existing project by id or builds
 * a new one owned by the employee fetched for mEntityId. onCreate finds or adds a retained "data"
 * fragment. setupDataAndInitializeUI then takes the project from the field, from that fragment, or
 * from a network request, and each request listener stores the result in the fragment before
 * calling prepareUI. The six tab fragments each get the project as a parcelable argument. Save,
 * archive and delete all end in saveToServer, which sends the whole project and reports through
 * one listener.
 */
package com.weldenix.activity.controllers.projects.edit;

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
import com.weldenix.activity.models.EEntryFlags;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.network.holders.Document;
import com.weldenix.activity.network.holders.ProjectResponse;
import com.weldenix.activity.network.requests.EmployeeRequest;
import com.weldenix.activity.network.requests.ProjectRequest;
import com.weldenix.activity.network.requests.SetProjectRequest;
import com.weldenix.activity.presentation.dialogs.ConfirmDialogFragment;
import com.weldenix.activity.util.DialogUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Acts as the pager's fragment source through getFragments and getItem, both keyed by the page
 * constants below.
 */
public class ProjectAddEditActivity extends BaseModuleAddEditActivity implements FragmentPagerAdapterWrapper {
    private static final String TAG = "ProjectAddEditActivity";

    /**
     * The indices follow the order of getContentTitles: description, members, settings, billing,
     * custom fields, tags. Reordering one means changing the titles array and both fragment
     * builders together.
     */
    private static final int VIEW_PAGER_DESCRIPTION = 0;
    private static final int VIEW_PAGER_MEMBERS = 1;
    private static final int VIEW_PAGER_SETTINGS = 2;
    private static final int VIEW_PAGER_BILLING = 3;
    private static final int VIEW_PAGER_CUSTOM_FIELDS = 4;
    private static final int VIEW_PAGER_TAGS = 5;

    /**
     * The one object every tab and every save path works on; it stays null until it is restored,
     * loaded or created.
     */
    private ProjectResponse project;
    /**
     * True when the screen was opened without an id; it hides the delete action.
     */
    private boolean newFlag;
    /**
     * Survives activity recreation under the tag "data", so a restarted activity can reuse the
     * project without another request.
     */
    private RetainedFragment<ProjectResponse> dataFragment;

    @Override
    protected String[] getContentTitles() {
        return new String[]{getResources().getString(R.string.description),
                getResources().getString(R.string.members), getResources().getString(R.string.settings),
                getResources().getString(R.string.billings), getResources().getString(R.string.custom_fields),
                getResources().getString(R.string.tags)};
    }

    @Override
    protected int getTitleResId() {
        return R.string.project_edit;
    }

    @Override
    protected int getTitleNewResId() {
        return R.string.project_new;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_menu_projects;
    }


    @Override
    protected int getColorResId() {
        return R.color.orange_primary;
    }

    @Override
    protected void setupDataAndInitializeUI() {
        // After recreation the field starts out null, but the retained fragment may still hold the
        // project, so it is checked before any request is made.
        if (project == null) {
            //try get from fragment
            project = dataFragment.getData();
        }
        if (project == null) {
            // An id of 0 means a new project. For example, mId 0 fetches the owning employee,
            // while mId 42 requests the project under the cache key "project-42".
            if (mId == 0) {
                // New Project
                newFlag = true;
                performRequestsNew();
            } else {
                ProjectRequest request = new ProjectRequest(mId);
                spiceManager.execute(request, "project-" + mId, -1L,
                        new GetProjectRequestListener());
                newFlag = false;
            }
        } else {
            // When the data came from memory or the retained fragment, newFlag is recomputed from
            // mId.
            newFlag = mId == 0;
            prepareUI();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, so dataFragment is set before setupDataAndInitializeUI reads
        // it, if the base class calls that later in its lifecycle.
        FragmentManager fm = getSupportFragmentManager();
        // find the retained fragment on activity restarts
        dataFragment = (RetainedFragment<ProjectResponse>) fm.findFragmentByTag("data");

        // create the fragment and data the first time
        if (dataFragment == null) {
            // add the fragment
            dataFragment = new RetainedFragment<>();
            // The transaction commits asynchronously, but the direct reference lets setData work
            // at once.
            fm.beginTransaction().add(dataFragment, "data").commit();
        }
    }

    @Override
    protected void handleConfirmDelete() {
        // The delete request is an ordinary save carrying the delete flag; the failure listener
        // clears the flag again.
        project.setDelete(true);
        saveToServer("Project deleted");
    }

    private void performRequestsNew() {
        EmployeeRequest req = new EmployeeRequest(mEntityId);
        spiceManager.execute(req, req.getCacheKey(), req.getCacheDuration(), new EmployeeRequestListener());
    }

    private class EmployeeRequestListener extends BasePendingRequestListener<Employee> {

        public EmployeeRequestListener() {
            super(ProjectAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Employee employee) {
            // The new draft gets the fetched employee as owner and the project type flag. The
            // parent entry, lead and relation are attached only when the screen was opened with
            // them.
            project = new ProjectResponse();
            project.setOwner(employee);
            project.setFlag(EEntryFlags.Project.getType());

            if (mParentEntry != null) {
                project.setParentId(mParentEntry.getEntryID());
                project.setParentEntry(mParentEntry);
            }
            if (mParentLead != null) {
                project.setLeadID(mParentLead.getLeadID());
                project.setLeadObject(mParentLead);
            }
            if (mEntity != null) {
                project.setRelation(mEntity);
            }
            // Storing the draft before prepareUI means a recreated activity reuses it instead of
            // fetching the employee again.
            dataFragment.setData(project);

            //prepare ui
            prepareUI();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.project_edit, menu);
        // For a new project the delete item is removed from the menu and also marked hidden in the
        // controller.
        if (newFlag) {
            menu.removeItem(R.id.delete);
        }

        mActionItemVisibilityController = new ActionItemVisibility(this, menu);
        mActionItemVisibilityController.putMenuItemState(R.id.delete, !newFlag);
        mActionItemVisibilityController.putMenuItemState(R.id.save, true);
        mActionItemVisibilityController.putMenuItemState(R.id.archive, true);

        // While loading, every tracked action item is hidden. Here that is delete, save and
        // archive.
        mActionItemVisibilityController.setVisibility(!isLoading);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                showDiscardDialog();
                break;
            case R.id.save:
                // Only the project name is checked. The alert text names it as the title.
                boolean isValid = validateForm();
                if (isValid) {
                    saveToServer("Project Saved");
                } else {
                    Crouton.makeText(this, "Title is required", Style.ALERT).show();
                }
                break;
            case R.id.archive:
                showConfirmArchiveDialog();
                break;
            case R.id.delete:
                showConfirmDeleteDialog();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void showConfirmArchiveDialog() {
        ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstance(
                "Do you really want to archive this project?",
                "Yes", "No");
        fragment.setListener(new ConfirmDialogFragment.ConfirmDialogListener() {
            @Override
            public void onOkay() {
                // OR-ing in the Inactive bit keeps all other flag bits, so the project type bit
                // stays set.
                project.setFlags(project.getFlags() | EEntryFlags.Inactive.getType());
                saveToServer("Project has been archived");
            }

            @Override
            public void onCancel() {

            }
        });
        fragment.show(getSupportFragmentManager(), "dialog-delete");
    }

    private void saveToServer(String message) {
        // The project is prepared for transfer right before it is wrapped in the request, so the
        // request is built from the prepared state.
        project.prepareForServerTransfer();
        // The progress dialog is kept in a base-class field, presumably so the shared success and
        // failure handling can find it.
        mProgressDialogFragment = DialogUtil.showProgressDialog(this);
        SetProjectRequest req = new SetProjectRequest(project);
        // No cache key is given, so each save is sent as its own request.
        spiceManager.execute(req, new SetProjectRequestListener(message));
    }

    private class SetProjectRequestListener extends BasePendingRequestListener<ProjectResponse> {
        private String mMessage;

        public SetProjectRequestListener(String message) {
            super(ProjectAddEditActivity.this);
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // Clears the delete flag so a failed delete does not leave the project marked.
            // Otherwise a later ordinary save would delete it.
            project.setDelete(false);
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(ProjectResponse result) {
            // Passes whether this save was a delete so the base class can tell the two outcomes
            // apart. The server result itself is not kept.
            setServerSuccess(mMessage, project.isDelete());
        }
    }

    private boolean validateForm() {
        // The range check skips clearing focus when the current position is outside the page list,
        // for example -1 or 6.
        if (mCurrentPosition >= 0 && mCurrentPosition < CONTENT.length) {
            clearWidgetFocus(mAdapter.getRegisteredFragment(mCurrentPosition));
        }
        // Both null and "" count as empty, so either blocks the save.
        return !TextUtils.isEmpty(project.getName());
    }

    private class GetProjectRequestListener extends BasePendingRequestListener<ProjectResponse> {

        public GetProjectRequestListener() {
            super(ProjectAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(ProjectResponse result) {
            // The loaded project replaces the field and is retained before the tabs are built, so
            // each tab fragment gets it in its arguments.
            project = result;
            dataFragment.setData(project);
            prepareUI();
        }
    }

    private Fragment decorateWithArgs(Fragment fragment) {
        Bundle args = new Bundle();
        // Every tab reads the project under this same key.
        args.putParcelable(Constants.PREFERENCE_PROJECT, project);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public SparseArray<Fragment> getFragments() {
        // Pages are keyed by their index constant. SparseArray orders them by key, so the put
        // order below does not decide page order.
        SparseArray<Fragment> fragments = new SparseArray<>();
        fragments.put(VIEW_PAGER_MEMBERS, decorateWithArgs(new ProjectEditMembers()));
        fragments.put(VIEW_PAGER_SETTINGS, decorateWithArgs(new ProjectEditSettingsFragment()));
        fragments.put(VIEW_PAGER_BILLING, decorateWithArgs(new ProjectEditBillingsFragment()));
        fragments.put(VIEW_PAGER_CUSTOM_FIELDS, decorateWithArgs(new ProjectEditCustomFieldsFragment()));
        fragments.put(VIEW_PAGER_TAGS, decorateWithArgs(new ProjectEditTagsFragment()));
        fragments.put(VIEW_PAGER_DESCRIPTION, decorateWithArgs(new ProjectEditDescriptionFragment()));

        return fragments;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        // Builds a fresh fragment for each call and attaches the current project in the same way
        // as decorateWithArgs.
        switch (position) {
            case VIEW_PAGER_DESCRIPTION:
                fragment = new ProjectEditDescriptionFragment();
                break;
            case VIEW_PAGER_MEMBERS:
                fragment = new ProjectEditMembers();
                break;
            case VIEW_PAGER_SETTINGS:
                fragment = new ProjectEditSettingsFragment();
                break;
            case VIEW_PAGER_BILLING:
                fragment = new ProjectEditBillingsFragment();
                break;
            case VIEW_PAGER_CUSTOM_FIELDS:
                fragment = new ProjectEditCustomFieldsFragment();
                break;
            case VIEW_PAGER_TAGS:
                fragment = new ProjectEditTagsFragment();
                break;
            // An unknown position falls back to the description page rather than returning null.
            default:
                fragment = new ProjectEditDescriptionFragment();
                break;
        }
        Bundle args = new Bundle();
        args.putParcelable(Constants.PREFERENCE_PROJECT, project);
        fragment.setArguments(args);
        return fragment;
    }

    private class SetDocumentRequestListener extends BasePendingRequestListener<Document> {
        private int mFieldId;
        private int mUploadIndex;
        private int mTotalUploads;

        public SetDocumentRequestListener(int fieldId, int uploadIndex, int totalUploads) {
            super(ProjectAddEditActivity.this);
            mFieldId = fieldId;
            mUploadIndex = uploadIndex;
            mTotalUploads = totalUploads;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
        }

        @Override
        public void onRequestSuccess(Document result) {
            if (mUploadIndex == mTotalUploads - 1) {
            }
        }
    }
}
