/*
 * Shows one expense (a Disbursement) as a header card above a four-page pager holding details,
 * custom fields, activity stream and discussions. On start it either reuses the disbursement it
 * already holds, or, when none is held or a reload is flagged, sends two independent requests
 * through the inherited spiceManager: an avatar image for mEntityId and the disbursement for mId.
 * When the disbursement arrives, initCard builds the card from its calendar view with whatever
 * bitmap the avatar listener has stored by then, and initPager builds the pages. getItem gives
 * each page the disbursement and its index. A failed or empty result ends in a network error
 * dialog or a redirect to the expense list.
 */
package com.weldenix.activity.controllers.expenses.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.inflaters.ExpenseCardInflater;
import com.weldenix.activity.controllers.BaseModuleViewFragment;
import com.weldenix.activity.controllers.expenses.ExpensesFragment;
import com.weldenix.activity.controllers.expenses.edit.ExpenseAddEditActivity;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.network.holders.Disbursement;
import com.weldenix.activity.network.requests.DisbursementRequest;
import com.weldenix.activity.network.requests.ImageRequest;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.widgets.GridViewDialogFragment;

import java.util.concurrent.CountDownLatch;

public class ViewExpenseFragment extends BaseModuleViewFragment {

    private static final String TAG = "ViewExpenseFragment";
    /**
     * Page indexes used by getItem; their order matches the titles in getViewPagerTitle, so index
     * 0 is details and 3 is discussions.
     */
    public static final int VIEW_PAGER_DETAILS = 0;
    public static final int VIEW_PAGER_CUSTOM_FIELDS = 1;
    public static final int VIEW_PAGER_ACTIVITY_STREAM = 2;
    public static final int VIEW_PAGER_DISCUSSIONS = 3;
    public static final int REQUEST_EDIT = 1;
    /**
     * Null until the first successful DisbursementRequest; onStart treats null as "nothing loaded
     * yet" and fetches.
     */
    private Disbursement mDisbursement;
    /**
     * Set only by AvatarRequestListener on success, so it is still null if the avatar request
     * fails or has not completed before the card is built.
     */
    private Bitmap mBitmap;
    private CalendarView mCalendarView;
    /**
     * One-count latch, recreated on each performRequests and counted down by the avatar listener
     * on both success and failure.
     */
    private CountDownLatch latch;
    private String mDateLastModifiedUtcString;

    /**
     * Only the id is packed into the arguments, under "entry_id".
     */
    public static ViewExpenseFragment newInstance(int id, String dateLastModifiedUtcString) {
        ViewExpenseFragment fragment = new ViewExpenseFragment();

        Bundle args = new Bundle();
        args.putInt("entry_id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void getViewPagerTitle() {
        // Titles are listed in page-index order to line up with the VIEW_PAGER_* constants.
        CONTENT = new String[]{
                getResources().getString(R.string.details),
                getResources().getString(R.string.custom_fields),
                getResources().getString(R.string.activity_stream),
                getResources().getString(R.string.discussions)};
    }

    @Override
    public int getInnerCardLayout() {
        return R.layout.card_expense_inner;
    }

    @Override
    public int getTitleResId() {
        return R.string.expense;
    }

    @Override
    public int getColorResId() {
        return R.color.finances_primary;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_menu_expenses;
    }

    @Override
    protected int getNavDrawerPosition() {
        return 10;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing mShouldReload before fetching means the next onStart reuses the result instead
        // of fetching again; the else branch rebuilds card and pager from the held disbursement
        // without any network call.
        if (mDisbursement == null || mShouldReload) {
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
        setStatusBarColor(R.color.finances_darker);
    }

    private void performRequests() {
        // A fresh latch for every round, so a count left over from an earlier round does not carry
        // over.
        latch = new CountDownLatch(1);
        resetView();
        // The avatar is requested at 64 by 64 and executed with the request's own cache key and
        // duration, unlike the disbursement request below, which is given none.
        ImageRequest aRequest = new ImageRequest(mEntityId, 64, 64);
        spiceManager.execute(aRequest, aRequest.getCacheKey(), aRequest.getCacheDuration(), new
                AvatarRequestListener());

        DisbursementRequest request = new DisbursementRequest(mId);
        spiceManager.execute(request, new DisbursementRequestListener());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.edit:
                // The edit screen gets the expense's primary key and reports back under
                // Constants.REQUEST_EDIT_ITEM, not the local REQUEST_EDIT.
                Intent i = new Intent(getActivity(), ExpenseAddEditActivity.class);
                i.putExtra("primary_key", mId);
                startActivityForResult(i, Constants.REQUEST_EDIT_ITEM);
                break;
            case R.id.add:
                // Any dialog already tagged "dialog" is removed in the same transaction, so at
                // most one is shown, and the back-stack entry lets Back close it.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // The calendar-entry dialog can only be built once the disbursement has loaded.
                if (mDisbursement != null) {
                    GridViewDialogFragment.newInstance(mDisbursement.extractCalendarView()
                            .extractEntry()).show(ft, "dialog");
                }
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        // Any position outside 1 to 3 falls through to the details page.
        switch (position) {
            case VIEW_PAGER_CUSTOM_FIELDS:
                fragment = new ViewExpenseCustomFieldsFragment();
                break;
            case VIEW_PAGER_ACTIVITY_STREAM:
                fragment = new ViewExpenseActivityStreamFragment();
                break;
            case VIEW_PAGER_DISCUSSIONS:
                fragment = new ViewExpenseDiscussionsFragment();
                break;
            case VIEW_PAGER_DETAILS:
            default:
                fragment = new ViewExpenseDetailsFragment();
                break;
        }
        Bundle args = new Bundle();
        // Each page reads the disbursement back under this exact key, so the string must match on
        // both sides.
        args.putParcelable("com.weldenix.activity.controllers.tasks.view.ViewExpenseDetailsBaseFragment.disbursement",
                mDisbursement);
        args.putInt("viewpager-index", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected Fragment getHierarchicalUpFragment() {
        return new ExpensesFragment();
    }

    @Override
    public void adjustScroll(int scrollHeight) {

    }

    private void initCard() {
        ExpenseCardInflater cardInflater = new ExpenseCardInflater(true, true, spiceManager);
        // The same bitmap goes onto both the calendar view used by the card and the disbursement
        // handed to the pages.
        mCalendarView = mDisbursement.extractCalendarView();
        mCalendarView.setOwnerImage(mBitmap);
        mDisbursement.setOwnerImage(mBitmap);

        cardInflater.initView(mCalendarView, mCardView, getActivity());
    }

    private class DisbursementRequestListener extends BasePendingRequestListener<Disbursement> {
        public DisbursementRequestListener() {
            super(ViewExpenseFragment.this.getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // A missing connection only shows a dialog and keeps this screen; any other error
            // leaves for the expense list.
            if (networkError.getType() == NetworkError.TYPE_NO_CONNECTION) {
                DialogUtil.showNetworkErrorDialog(networkError, ViewExpenseFragment.this.getActivity());
            } else {
                notifyAndRedirectToListFragment(ViewExpenseFragment.this.getActivity(), new ExpensesFragment());
            }
        }

        @Override
        public void onRequestSuccess(Disbursement disbursement) {
            // A null body is handled like a missing expense and goes back to the list.
            if (disbursement == null) {
                notifyAndRedirectToListFragment(ViewExpenseFragment.this.getActivity(), new ExpensesFragment());
            } else {
                mDisbursement = disbursement;
                initCard();
                initPager();
            }
        }
    }

    private class AvatarRequestListener implements RequestListener<Bitmap> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Counting down on failure too lets the latch reach zero either way; mBitmap keeps its
            // previous value.
            latch.countDown();
        }

        @Override
        public void onRequestSuccess(Bitmap bitmap) {
            // The count drops before mBitmap is assigned.
            latch.countDown();
            mBitmap = bitmap;
        }

    }
}
