/*
 * Shows one project as a header card plus a five-page pager. On first start, or after a successful
 * edit, it starts three requests at once: the priority list, the project stage groups and the
 * project itself. The two list listeners count down a latch of two that is also handed to the
 * project request. Once the project arrives, up to two more lookups, for its lead and its parent
 * entry, are counted in mMaxSubRequest. loadProject runs when the last of these finishes, or at
 * once when none was needed. It attaches the priority and stage to the project, then builds the
 * card and the pager.
 */
package com.weldenix.activity.controllers.projects.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.inflaters.ProjectCardInflater;
import com.weldenix.activity.controllers.BaseModuleViewFragment;
import com.weldenix.activity.controllers.projects.ProjectsFragment;
import com.weldenix.activity.controllers.projects.edit.ProjectAddEditActivity;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.data.network.requests.EntryCustomStageRequest;
import com.weldenix.activity.data.network.requests.ProjectStageGroupRequest;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.models.ProjectStageGroup;
import com.weldenix.activity.network.holders.ProjectResponse;
import com.weldenix.activity.network.requests.EntryRequest;
import com.weldenix.activity.network.requests.LeadRequest;
import com.weldenix.activity.network.requests.ProjectRequest;
import com.weldenix.activity.util.DebugUtil;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.widgets.GridViewDialogFragment;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class ViewProjectFragment extends BaseModuleViewFragment {

    private static final String TAG = "ViewProjectFragment";

    /**
     * The id is stored under "entry_id" in the arguments; the project request later uses mId.
     */
    public static ViewProjectFragment newInstance(int id) {
        ViewProjectFragment f = new ViewProjectFragment();
        Bundle arg = new Bundle();
        arg.putInt("entry_id", id);
        f.setArguments(arg);
        return f;
    }

    /**
     * Pager indices, in the same order as the titles built in getViewPagerTitle and the pages
     * chosen in getItem.
     */
    public static final int VIEW_PAGER_DETAILS = 0;
    public static final int VIEW_PAGER_CUSTOM_FIELDS = 1;
    public static final int VIEW_PAGER_PROJECT_TREE = 2;
    public static final int VIEW_PAGER_ACTIVITY_STREAM = 3;
    public static final int VIEW_PAGER_DISCUSSIONS = 4;

    @Override
    public void getViewPagerTitle() {
        CONTENT = new String[] {
            getResources().getString(R.string.details),
            getResources().getString(R.string.custom_fields),
            getResources().getString(R.string.project_tree),
            getResources().getString(R.string.activity_stream),
            getResources().getString(R.string.discussions)
        };
    }

    @Override
    public int getInnerCardLayout() {
        return R.layout.card_project_inner;
    }

    @Override
    public int getTitleResId() {
        return R.string.project;
    }

    @Override
    public int getColorResId() {
        return R.color.orange_primary;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_menu_projects;
    }

    @Override
    protected Fragment getHierarchicalUpFragment() {
        return new ProjectsFragment();
    }

    @Override
    protected int getNavDrawerPosition() {
        return 9;
    }

    /**
     * Null until GetProjectRequestListener succeeds; the card, the pager pages and the add dialog
     * all read it.
     */
    private ProjectResponse mProject;
    private boolean mShouldReload;
    /**
     * Priority stages keyed by their value, so loadProject can look one up from the project's
     * priority number.
     */
    private SparseArray<EntryCustomStage> mPriorities;
    private SparseArray<ProjectStageGroup> mPSGs;
    /**
     * Null until the stage group request succeeds; if that request fails it stays null, and no
     * stage is set on the project.
     */
    private ArrayList<ProjectStageGroup> mProjectStageGroups;
    private DebugUtil mDebugUtil;
    /**
     * Built fresh with a count of two on each performRequests call; only the priority and stage
     * group listeners count it down.
     */
    private CountDownLatch latch;
    /**
     * The counter is reset to zero and the maximum is recounted for each project response; both
     * listener types bump the counter on success and on failure alike.
     */
    private int mCountSubRequest;
    private int mMaxSubRequest;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPriorities = new SparseArray<>();
        mPSGs = new SparseArray<>();
        mPSGs.put(0, new ProjectStageGroup());
        mShouldReload = false;
        mDebugUtil = new DebugUtil();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads when nothing is loaded yet, or when onActivityResult flagged an edit. Otherwise
        // it rebuilds the card and pager from the project already held. The flag is cleared before
        // the requests start, so one edit causes one reload.
        if (mProject == null || mShouldReload) {
            mShouldReload = false;
            performRequests();
        } else {
            initCard();
            initPager();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setStatusBarColor(R.color.orange_darker);
    }

    private void performRequests() {
        resetView();
        mDebugUtil.startDurationTracking();

        // Two, one for each list request below; the project request gets no count of its own.
        latch = new CountDownLatch(2);

        //Get Priority list (Custom field)
        EntryCustomStageRequest priorityRequest = new EntryCustomStageRequest("Priority");
        // The list requests pass a cache key and duration, so cached results may be used; the
        // project request below passes neither.
        spiceManager.execute(priorityRequest, priorityRequest.getCacheKey(),
                priorityRequest.getCacheDuration(),
                new PriorityListRequestListener());

        //Get Project Stage Group (Project Stages)
        ProjectStageGroupRequest psgRequest = new ProjectStageGroupRequest();
        spiceManager.execute(psgRequest, psgRequest.getCacheKey(), psgRequest.getCacheDuration(),
                new PSGRequestListener());

        ProjectRequest projectRequest = new ProjectRequest(mId);
        projectRequest.setLatch(latch);
        spiceManager.execute(projectRequest, new GetProjectRequestListener());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the action bar.
                return true;
            // Opens the editor for this project under REQUEST_EDIT_ITEM, so a RESULT_OK return
            // sets mShouldReload.
            case R.id.edit:
                Intent i = new Intent(getActivity(), ProjectAddEditActivity.class);
                i.putExtra("primary_key", mId);
                startActivityForResult(i, Constants.REQUEST_EDIT_ITEM);
                return true;
            case R.id.add:
                // Removes any dialog already shown under the "dialog" tag before showing a new
                // one, so only one is present.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                GridViewDialogFragment newFragment = GridViewDialogFragment.newInstance(mProject.extractCalendarView().extractEntry(), mProject.getRelation());
                newFragment.show(ft, "dialog");

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f;
        switch (position) {
            case VIEW_PAGER_CUSTOM_FIELDS:
                f = new ProjectCustomFieldsFragment();
                break;

            case VIEW_PAGER_PROJECT_TREE:
                f = new ProjectDetailsProjectTree();
                break;

            case VIEW_PAGER_ACTIVITY_STREAM:
                f = new ProjectActivityStreamFragment();
                break;

            case VIEW_PAGER_DISCUSSIONS:
                f = new ProjectDiscussionsFragment();
                break;

            default:
                f = new ProjectDetailsFragment();
                break;
        }

        // Every page receives the same project parcel, the stage groups and its own index.
        // Positions outside 1 to 4 fall through to the details page.
        Bundle bundle = new Bundle();
        bundle.putParcelable(Constants.PREFERENCE_PROJECT, mProject);
        bundle.putParcelableArrayList("stage-group-list", mProjectStageGroups);
        bundle.putInt("viewpager-index", position);
        f.setArguments(bundle);
        return f;
    }

    private void initCard() {
        ProjectCardInflater cardInflater = new ProjectCardInflater(true, true, spiceManager);
        cardInflater.initView(mProject.extractCalendarView(), mCardView, getActivity());
        cardInflater.setDescriptionToggledListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, so a cancelled edit does not trigger a reload.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Constants.REQUEST_EDIT_ITEM:
                    mShouldReload = true;
                    break;
            }
        }
    }

    private void loadProject() {
        // SparseArray.get returns null for a missing key. If the priority list failed, or holds no
        // stage with this value, the project gets a null priority object.
        EntryCustomStage priority = mPriorities.get(mProject.getPriority());
        mProject.setPriorityObject(priority);
        ProjectStageGroup psg = null;

        // Linear search for the group whose id equals the project's own stage group. The default
        // group added first in PSGRequestListener takes part in this search too.
        if (mProjectStageGroups != null) {
            for (ProjectStageGroup stageGroup : mProjectStageGroups) {
                if (stageGroup.getID() == mProject.getProgressOwnStageGroup()) {
                    psg = stageGroup;
                    break;
                }
            }
        }

        if (psg != null) {
            // The stage is looked up only inside the matched group. With no match, the project
            // keeps no stage object.
            EntryCustomStage projStage = psg.getStage(mProject.getProgressStageGroup_Stage());
            mProject.setProjectStage(projStage);
        }

        // Tracking ends here, so the measured time runs from performRequests to the end of all
        // lookups.
        mDebugUtil.stopDurationTracking();
        initCard();
        initPager();
    }

    /**
     * Each parent or lead lookup that finishes bumps mCountSubRequest. loadProject runs when the
     * count reaches mMaxSubRequest, the number of lookups started in GetProjectRequestListener.
     */
    private class ProjectParentRequestListener extends BasePendingRequestListener<EntrySearchResponse> {

        public ProjectParentRequestListener() {
            super(getActivity());
        }

        @Override
        public void onRequestSuccess(EntrySearchResponse entrySearchResponse) {
            mProject.setParentEntry(entrySearchResponse);
            mCountSubRequest++;
            if (mCountSubRequest == mMaxSubRequest)
                loadProject();
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // A failed parent lookup still counts, so the page loads without a parent entry
            // instead of stalling. For example, with lead id 5 and parent id 8 the maximum is 2.
            // Whichever of the two listeners finishes second calls loadProject.
            mCountSubRequest++;
            if (mCountSubRequest == mMaxSubRequest)
                loadProject();
        }
    }

    /**
     * Same counting rule as ProjectParentRequestListener, but it stores the lead on success.
     */
    private class ProjectLeadRequestListener extends BasePendingRequestListener<LeadResponse> {

        public ProjectLeadRequestListener() {
            super(getActivity());
        }

        @Override
        public void onRequestSuccess(LeadResponse leadResponse) {
            mProject.setLeadObject(leadResponse);
            mCountSubRequest++;
            if (mCountSubRequest == mMaxSubRequest)
                loadProject();
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            mCountSubRequest++;
            if (mCountSubRequest == mMaxSubRequest)
                loadProject();
        }
    }

    private class PSGRequestListener extends BasePendingRequestListener<ProjectStageGroup.List> {

        public PSGRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // Counted down on failure too, so the latch reaches zero whether or not the groups
            // arrived.
            latch.countDown();
        }

        @Override
        public void onRequestSuccess(ProjectStageGroup.List projectStageGroups) {
            // A new list is built each time, with the default group first and then the server's
            // groups in order.
            mProjectStageGroups = new ArrayList<>();
            mProjectStageGroups.add(ProjectStageGroup.getDefault());
            for (ProjectStageGroup stage : projectStageGroups) {
                mProjectStageGroups.add(stage);
            }
            latch.countDown();
        }
    }

    private class PriorityListRequestListener extends BasePendingRequestListener<EntryCustomStage.List> {

        public PriorityListRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            latch.countDown();
        }

        @Override
        public void onRequestSuccess(EntryCustomStage.List entryCustomStages) {
            for (EntryCustomStage stage : entryCustomStages) {
                // Stages with the same value overwrite one another; the last one kept is the one
                // loadProject finds.
                mPriorities.put(stage.getValue(), stage);
            }
            latch.countDown();
        }
    }

    private class GetProjectRequestListener extends BasePendingRequestListener<ProjectResponse> {

        public GetProjectRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError e) {
            // Only a lost connection shows the retry dialog. Any other error leaves this view for
            // the projects list.
            if (e.getType() == NetworkError.TYPE_NO_CONNECTION) {
                DialogUtil.showNetworkErrorDialog(e, getActivity());
            } else {
                notifyAndRedirectToListFragment(getActivity(), new ProjectsFragment());
            }
        }

        @Override
        public void onRequestSuccess(ProjectResponse o) {
            // A null response is treated like a failed lookup and sends the user back to the list.
            if (o == null) {
                notifyAndRedirectToListFragment(getActivity(), new ProjectsFragment());
            } else {
                mProject = o;
                // Both counters are reset before any lookup starts, so results from a reload are
                // counted from zero. A lead or parent id of 0 means that lookup is skipped.
                mMaxSubRequest = 0;
                mCountSubRequest = 0;
                if (mProject.getLeadID() != 0) {
                    mMaxSubRequest++;
                    LeadRequest leadRequest = new LeadRequest(mProject.getLeadID());
                    spiceManager.execute(leadRequest, leadRequest.getCacheKey(),
                            leadRequest.getCacheDuration(),
                            new ProjectLeadRequestListener());
                }
                if (mProject.getParentId() != 0) {
                    mMaxSubRequest++;
                    EntryRequest entryRequest = new EntryRequest(mProject.getParentId(), false);
                    spiceManager.execute(entryRequest, entryRequest.getCacheKey(),
                            entryRequest.getCacheDuration(),
                            new ProjectParentRequestListener());
                }
                // With no lead and no parent, no listener would ever call loadProject, so it is
                // called here.
                if (mMaxSubRequest == 0) {
                    loadProject();
                }
            }
        }
    }
}
