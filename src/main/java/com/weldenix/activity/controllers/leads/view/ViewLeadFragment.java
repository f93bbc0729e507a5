/*
 * Shows one lead as a header card plus a four-page pager, and loads the two lookup lists the lead
 * needs for display. onStart either redraws the lead it already holds or, when none is held or
 * mShouldReload is set, calls performRequests. That method fires a sales-process request, a
 * priority request and the lead request through spiceManager. The two lookup listeners fill
 * mSalesProcesses and mPriorities and each counts down the shared latch, which is also handed to
 * the lead request. LeadRequestListener then attaches the matching sales process, stage and
 * priority to the lead before drawing the card and pager, and getItem passes that lead to every
 * page.
 */
package com.weldenix.activity.controllers.leads.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.inflaters.LeadCardInflater;
import com.weldenix.activity.controllers.BaseModuleViewFragment;
import com.weldenix.activity.controllers.leads.LeadsFragment;
import com.weldenix.activity.controllers.leads.edit.LeadAddEditActivity;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.data.network.requests.EntryCustomStageRequest;
import com.weldenix.activity.data.network.requests.LeadStageGroupRequest;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.models.LeadStageGroup;
import com.weldenix.activity.network.requests.LeadRequest;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.widgets.GridViewDialogFragment;

import java.util.concurrent.CountDownLatch;

public class ViewLeadFragment extends BaseModuleViewFragment {
    /**
     * Page positions used by getItem; they follow the order of the titles built in
     * getViewPagerTitle.
     */
    private static final int VIEW_PAGER_DETAILS = 0;
    private static final int VIEW_PAGER_CUSTOM_FIELDS = 1;
    private static final int VIEW_PAGER_ACTIVITY_STREAM = 2;
    private static final int VIEW_PAGER_DISCUSSIONS = 3;
    private static final String TAG = "ViewLeadFragment";
    /**
     * Lead last loaded; it stays null until LeadRequestListener succeeds, and while it is null
     * onStart issues the requests again.
     */
    private LeadResponse mLead;
    /**
     * Sales processes keyed by their ID, filled by LeadStageGroupRequestListener; if an ID
     * repeats, the group put last is kept.
     */
    private SparseArray<LeadStageGroup> mSalesProcesses;
    /**
     * Priorities keyed by their value rather than an ID, so LeadRequestListener can look one up
     * with the lead's priority number directly.
     */
    private SparseArray<EntryCustomStage> mPriorities;
    /**
     * Counts the two lookup requests; performRequests creates a new one each time, so a reload
     * starts again from two.
     */
    private CountDownLatch latch;

    public static ViewLeadFragment newInstance(int id, CalendarView calendarView) {
        // Only the id is stored in the arguments, under the key entry_id.
        ViewLeadFragment viewLeadFragment = new ViewLeadFragment();
        Bundle args = new Bundle();
        args.putInt("entry_id", id);
        viewLeadFragment.setArguments(args);
        return viewLeadFragment;
    }

    @Override
    public void getViewPagerTitle() {
        // Titles are in the order of the VIEW_PAGER_ constants, so index 0 is details and index 3
        // is discussions.
        CONTENT = new String[]{getResources().getString(R.string.details),
                getResources().getString(R.string.custom_fields),
                getResources().getString(R.string.activity_stream),
                getResources().getString(R.string.discussions)};
    }

    @Override
    public int getInnerCardLayout() {
        return R.layout.card_lead_inner;
    }

    @Override
    public int getTitleResId() {
        return R.string.lead;
    }

    @Override
    public int getColorResId() {
        return R.color.green_primary;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_menu_leads;
    }

    @Override
    protected Fragment getHierarchicalUpFragment() {
        return new LeadsFragment();
    }

    @Override
    protected int getNavDrawerPosition() {
        return 6;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMarkReadRequestType = MarkRequestType.LEAD;
        mSalesProcesses = new SparseArray<LeadStageGroup>();
        mPriorities = new SparseArray<EntryCustomStage>();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setStatusBarColor(R.color.green_darker);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A lead that is already held is redrawn without any request; the reload flag is cleared
        // first, so the next start reuses the new result.
        if (mLead == null || mShouldReload) {
            mShouldReload = false;
            performRequests();
        } else {
            initCard();
            initPager();
        }
    }

    private void performRequests() {
        // Set to two to match the sales-process and priority listeners, each of which counts down
        // once whether it succeeds or fails; the lead listener never counts down.
        latch = new CountDownLatch(2);
        resetView();
        LeadStageGroupRequest salesProcessRequest = new LeadStageGroupRequest();
        spiceManager.execute(salesProcessRequest, salesProcessRequest.getCacheKey(), salesProcessRequest.getCacheDuration(), new LeadStageGroupRequestListener());
        EntryCustomStageRequest priorityRequest = new EntryCustomStageRequest("Priority");
        spiceManager.execute(priorityRequest, priorityRequest.getCacheKey(), priorityRequest.getCacheDuration(), new PriorityListRequestListener());
        // The lead request gets the same latch as the two lookups and is issued after them.
        LeadRequest request = new LeadRequest(mId, latch);
        spiceManager.execute(request, request.getCacheKey(), -1L, new LeadRequestListener());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = true;
        switch (item.getItemId()) {
            // Any earlier dialog tagged dialog is removed in the same transaction, so only one
            // grid dialog is shown, and the back stack entry lets Back undo it.
            case R.id.add:
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                GridViewDialogFragment.newInstance(mLead).show(ft, "dialog");
                break;

            case R.id.edit:
                // The edit screen receives the lead's mId under primary_key, and its result comes
                // back under REQUEST_EDIT_ITEM.
                Intent i = new Intent(getActivity(), LeadAddEditActivity.class);
                i.putExtra("primary_key", mId);
                startActivityForResult(i, Constants.REQUEST_EDIT_ITEM);
                break;

            default:
                status = super.onOptionsItemSelected(item);
                break;

        }

        return status;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        // Positions outside the four constants fall to the details page through the shared default
        // label.
        switch (position) {
            case VIEW_PAGER_DETAILS:
            default:
                fragment = new ViewLeadDetailsFragment();
                break;
            case VIEW_PAGER_CUSTOM_FIELDS:
                fragment = new ViewLeadCustomFieldsFragment();
                break;
            case VIEW_PAGER_ACTIVITY_STREAM:
                fragment = new ViewLeadActivityStreamFragment();
                break;
            case VIEW_PAGER_DISCUSSIONS:
                fragment = new ViewLeadDiscussionsFragment();
                break;
        }

        // Every page gets the current lead and its own index; in both paths that reach initPager,
        // mLead is already set.
        Bundle args = new Bundle();
        args.putParcelable("args-lead", mLead);
        args.putInt("viewpager-index", position);
        fragment.setArguments(args);

        return fragment;
    }

    private void initCard() {
        LeadCardInflater cardInflater = new LeadCardInflater(true, true, spiceManager);
        cardInflater.initView(mLead, mCardView, getActivity());
    }

    private class LeadStageGroupRequestListener extends BasePendingRequestListener<LeadStageGroup.List> {

        public LeadStageGroupRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // A failure still counts down, so a failed lookup does not keep the count above zero;
            // the map simply gains no entries.
            latch.countDown();
        }

        @Override
        public void onRequestSuccess(LeadStageGroup.List leadSalesProcesses) {
            for (LeadStageGroup stageGroup : leadSalesProcesses) {
                mSalesProcesses.put(stageGroup.getID(), stageGroup);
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
            for (EntryCustomStage priority : entryCustomStages) {
                mPriorities.put(priority.getValue(), priority);
            }

            latch.countDown();
        }
    }

    private class LeadRequestListener extends BasePendingRequestListener<LeadResponse> {

        public LeadRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // Only a lost connection keeps the user on this screen, with a dialog; any other error
            // sends them back to the leads list.
            if (networkError.getType() == NetworkError.TYPE_NO_CONNECTION) {
                DialogUtil.showNetworkErrorDialog(networkError, getActivity());
            } else {
                notifyAndRedirectToListFragment(getActivity(), new LeadsFragment());
            }
        }

        @Override
        public void onRequestSuccess(LeadResponse lead) {
            // A null body is handled the same way as a failed load.
            if (lead == null) {
                notifyAndRedirectToListFragment(getActivity(), new LeadsFragment());
            } else {
                mLead = lead;
                // A sales process of 0 skips the lookup. Otherwise the group is found by its ID,
                // and its first stage whose value equals the lead's probability percent becomes
                // the stage. For example, sales process 5 with probability 40 picks the stage
                // valued 40 in group 5. If there is no such group or stage, that object stays
                // unset.
                if (lead.getSalesProcess() != 0) {
                    LeadStageGroup stageGroup = mSalesProcesses.get(lead.getSalesProcess());
                    if (stageGroup != null) {
                        lead.setSalesProcessObject(stageGroup);
                        if (stageGroup.getStages() != null && stageGroup.getStages().size() > 0) {
                            for (int i = 0; i < stageGroup.getStages().size(); i++) {
                                if (stageGroup.getStages().get(i).getValue() == lead.getProbabilityPercent()) {
                                    lead.setStageObject(stageGroup.getStages().get(i));
                                    break;
                                }
                            }
                        }
                    }
                }
                // SparseArray.get returns null for a missing key, so a priority that is not in the
                // map sets a null priority object.
                EntryCustomStage priority = mPriorities.get(lead.getPriority());
                lead.setPriorityObject(priority);
                // The card and pager are drawn only after the looked-up objects have been attached
                // to the lead.
                initCard();
                initPager();
            }
        }
    }
}
