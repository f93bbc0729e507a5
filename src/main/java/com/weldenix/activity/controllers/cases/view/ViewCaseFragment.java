/*
 * Shows one support case as a header card over a four-page view pager: Details, Custom Fields,
 * Activity Stream and Discussions. On start it either rebuilds the card and pager from the case it
 * already holds or, when there is no case or a reload is flagged, fires four requests through
 * spiceManager: priorities, case statuses, the avatar and the full case. The first three fill
 * mPriorities, mCaseStatus and mBitmap and count down a shared latch. The full case comes back
 * through displayCase, which stores it and builds the card and pager. initCard joins the case with
 * those lookups, and getItem hands the case to each page in its arguments.
 */
package com.weldenix.activity.controllers.cases.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.inflaters.CaseCardInflater;
import com.weldenix.activity.controllers.BaseModuleViewFragment;
import com.weldenix.activity.controllers.cases.CasesFragment;
import com.weldenix.activity.controllers.cases.edit.CaseAddEditActivity;
import com.weldenix.activity.controllers.cases.edit.CaseReplyActivity;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.data.network.listeners.FullCaseRequestListener;
import com.weldenix.activity.data.network.requests.EntryCustomStageRequest;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.network.holders.SupportCase;
import com.weldenix.activity.network.requests.ImageRequest;
import com.weldenix.activity.network.requests.SupportCaseRequest;
import com.weldenix.activity.util.DebugUtil;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.widgets.GridViewDialogFragment;

import java.util.concurrent.CountDownLatch;

public class ViewCaseFragment extends BaseModuleViewFragment implements FullCaseRequestListener.EventPresenter {

	private static final String TAG = ViewCaseFragment.class.getSimpleName();

	/**
	 * Request code for the reply screen; the edit screen uses Constants.REQUEST_EDIT_ITEM instead.
	 */
	public static final int REQUEST_EDIT 			= 1;

	/**
	 * Page positions, matching the order of titles in getViewPagerTitle.
	 */
	private static final int VIEW_PAGER_DETAILS 			= 0;
	private static final int VIEW_PAGER_CUSTOM_FIELDS = 1;
	private static final int VIEW_PAGER_ACTIVITY_STREAM = 2;
	private static final int VIEW_PAGER_DISCUSSIONS 		= 3;

	/**
	 * Priority and status stages keyed by their value, so initCard can look them up from the
	 * numbers stored on the case.
	 */
	private SparseArray<EntryCustomStage> mPriorities;
	private SparseArray<EntryCustomStage> mCaseStatus;

	private SupportCase mCase;
	private CalendarView mCalendarView;
	/**
	 * Owner avatar set by AvatarRequestListener; it stays null if that request fails or has not
	 * answered yet.
	 */
	private Bitmap mBitmap;
	private DebugUtil mDebugUtil;

	public static ViewCaseFragment newInstance(int id, CalendarView entry) {
		ViewCaseFragment fragment = new ViewCaseFragment();
		Bundle args = new Bundle();
		args.putInt("entry_id", id);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void getViewPagerTitle() {
		// CONTENT holds the page titles in pager order, so index 0 is Details and index 3 is
		// Discussions.
		CONTENT = new String[]{getResources().getString(R.string.details),
				getResources().getString(R.string.custom_fields),
				getResources().getString(R.string.activity_stream),
				getResources().getString(R.string.discussions)};
	}

	@Override
	public int getInnerCardLayout() {
		return R.layout.card_case_inner;
	}

	@Override
	public int getTitleResId() {
		return R.string.support_case;
	}

	@Override
	public int getColorResId() {
		return R.color.red_primary;
	}

	@Override
	public int getIconResId() {
		return R.drawable.ic_menu_cases;
	}

	@Override
	protected Fragment getHierarchicalUpFragment() {
		return new CasesFragment();
	}

	@Override
	protected int getNavDrawerPosition() {
		return 7;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created empty here and filled by the stage listeners; a lookup made before they answer
		// returns null.
		mPriorities = new SparseArray<EntryCustomStage>();
		mCaseStatus = new SparseArray<EntryCustomStage>();
		mDebugUtil = new DebugUtil();
	}

	///////////
	//
	//	View lifecycle
	//
	//////////

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setStatusBarColor(R.color.red_darker);
	}

	@Override
	public void onStart() {
		super.onStart();

		// A held case is reused unless mShouldReload is set; clearing the flag before fetching
		// means the next start reuses the fetched case.
		if(mCase != null && !mShouldReload) {
			initCard();
			initPager();

		} else {
			mShouldReload = false;
			performRequests();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.module_details_add_edit_reply, menu);
	}

	private void performRequests() {

		mDebugUtil.startDurationTracking();

		// the priorities, the case statuses and the avatar each count down once
		latch = new CountDownLatch(3);
		resetView();

		final EntryCustomStageRequest priorityRequest = new EntryCustomStageRequest("Priority");
		// Each stage request is cached under its own key and duration, so a repeated open can be
		// answered from the cache.
		spiceManager.execute(priorityRequest, priorityRequest.getCacheKey(), priorityRequest.getCacheDuration(), new ListCustomStageRequestListener());

		final EntryCustomStageRequest caseRequest = new EntryCustomStageRequest("SupportCase");
		spiceManager.execute(caseRequest, caseRequest.getCacheKey(), caseRequest.getCacheDuration(), new ListSupportCaseStatusListener());

		ImageRequest aRequest = new ImageRequest(mEntityId, 64, 64);
		spiceManager.execute(aRequest, aRequest.getCacheKey(), aRequest.getCacheDuration(), new AvatarRequestListener());

		// The full case request gets the same latch that the three listeners count down. This
		// fragment is registered as the presenter of FullCaseRequestListener, whose callbacks are
		// displayCase and showError.
		final SupportCaseRequest request = new SupportCaseRequest(mId, latch);
		final FullCaseRequestListener fullCaseRequestListener = new FullCaseRequestListener(spiceManager);
		fullCaseRequestListener.setListener(this);
		spiceManager.execute(request, fullCaseRequestListener);
		
		
	}

	///////////
	//
	//	Menu
	//
	//////////

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.reply:
				Intent i = new Intent(getActivity(), CaseReplyActivity.class);
				i.putExtra("primary_key", mId);
				startActivityForResult(i, REQUEST_EDIT);
				return true;
			case R.id.edit:
				Intent ii = new Intent(getActivity(), CaseAddEditActivity.class);
				ii.putExtra("primary_key", mId);
				startActivityForResult(ii, Constants.REQUEST_EDIT_ITEM);
				return true;
			case R.id.add:
				// There is nothing to add to until the case has loaded, so the item is consumed
				// without opening a dialog.
				if (mCase == null) {
					return true;
				}
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				// Any dialog already shown under the tag "dialog" is removed in the same
				// transaction, so only the new one is left.
				Fragment prev = getFragmentManager().findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}
				// The back stack entry lets the back button dismiss the dialog and undo the
				// transaction.
				ft.addToBackStack(null);
				final GridViewDialogFragment newFragment = GridViewDialogFragment
														.newInstance(
																mCase.extractCalendarView().extractEntry(),
																mCase.getRelation());
				newFragment.show(ft, "dialog");
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	///////////
	//
	// 	View Pager
	//
	//////////

	@Override
	public Fragment getItem(int position) {
		Fragment f;

		// Positions outside 0 to 3 fall through to the Details page.
		switch (position)
		{
			case VIEW_PAGER_CUSTOM_FIELDS:
				f = new ViewCaseCustomFieldsFragment();
				break;
			case VIEW_PAGER_ACTIVITY_STREAM:
				f = new ViewCaseActivityStreamFragment();
				break;
			case VIEW_PAGER_DISCUSSIONS:
				f = new ViewCaseDiscussionsFragment();
				break;
			case VIEW_PAGER_DETAILS:
			default:
				f = new ViewCaseDetailsFragment();
				break;
		}

		Bundle args = new Bundle();
		// Every page gets the case that mCase holds when the page is created, under this key; the
		// other three page fragments read it back in onCreate.
		args.putParcelable("com.weldenix.activity.controllers.cases.view.ViewCaseDetailsBaseFragment.case", mCase);
		// The page position is stored under viewpager-index for the page to read.
		args.putInt("viewpager-index", position);
		f.setArguments(args);

		return f;
	}

	//////////
	//
	//	Case
	//
	//////////

	private CountDownLatch latch;

	@Override
	public void displayCase(SupportCase supportCase) {
		if (supportCase == null) { // fetched no case. possibly because it was deleted. redirect to list view
			notifyAndRedirectToListFragment(getActivity(), new CasesFragment());
		} else {
			// Stored before initCard and initPager, which both read mCase.
			mCase = supportCase;
			mDebugUtil.stopDurationTracking();
			initCard();
			initPager();
		}
	}

	@Override
	public void showError(NetworkError networkError) {
		if (networkError.getType() == NetworkError.TYPE_NO_CONNECTION) { // show network error dialog
			DialogUtil.showNetworkErrorDialog(networkError, getActivity());
		} else { // return to list view after showing a toast
			notifyAndRedirectToListFragment(getActivity(), new CasesFragment());
		}
	}

	@Override
	public Context getContext() {
		// The context for the request listener is the hosting activity, which is null once the
		// fragment is detached.
		return getActivity();
	}

	private class SupportCaseRequestListener extends BasePendingRequestListener<SupportCase> {

		public SupportCaseRequestListener() {
			super(getActivity());
		}

		@Override
		protected void onRequestFailure(NetworkError networkError) {}

		@Override
		public void onRequestSuccess(SupportCase supportCase) {}
	}

	private void initCard() {
		final CaseCardInflater cardInflater = new CaseCardInflater(true, true, spiceManager);

		mCalendarView = mCase.extractCalendarView();
		// Priority and status are looked up by value; a missing key, for example a priority of 2
		// when the priority list failed to load, gives null.
		final EntryCustomStage priority = mPriorities.get(mCalendarView.getPriority());
		mCalendarView.setPriorityObject(priority);
		mCalendarView.setCaseStatus(mCaseStatus.get(mCase.getStatus()));
		// mBitmap may still be null here, and in that case null is set as the owner image.
		mCalendarView.setOwnerImage(mBitmap);
		// The priority and avatar are also stored on mCase, so the pages that getItem builds from
		// it afterwards see them too.
		mCase.setPriorityObject(priority);
		mCase.setOwnerImage(mBitmap);

		cardInflater.initView( mCalendarView, mCardView, getActivity() );
	}

	/**
	 * Stores the received priorities by their value
	 */
	public final class ListCustomStageRequestListener extends BasePendingRequestListener<EntryCustomStage.List> {

		public ListCustomStageRequestListener() {
			super(getActivity());
		}

		@Override
		protected void onRequestFailure(NetworkError networkError) {
			// A failure still counts down, so the latch reaches zero even when a lookup fails.
			latch.countDown();
		}

		@Override
		public void onRequestSuccess(final EntryCustomStage.List result) {

			for(final EntryCustomStage priority : result) {
				// A later stage with the same value replaces an earlier one in the SparseArray.
				mPriorities.put(priority.getValue(), priority);
			}

			latch.countDown();
		}
	}

	public final class ListSupportCaseStatusListener extends BasePendingRequestListener<EntryCustomStage.List> {

		public ListSupportCaseStatusListener() {
			super(getActivity());
		}

		@Override
		protected void onRequestFailure(NetworkError networkError) {
			latch.countDown();
		}

		@Override
		public void onRequestSuccess(final EntryCustomStage.List result) {

			for(final EntryCustomStage status : result) {
				// Keyed like the priorities, by stage value, for the
				// mCaseStatus.get(mCase.getStatus()) lookup in initCard.
				mCaseStatus.put(status.getValue(), status);
			}

			latch.countDown();
		}
	}

	private class AvatarRequestListener implements RequestListener<Bitmap> {

		@Override
		public void onRequestFailure( SpiceException spiceException ) {
			latch.countDown();
		}

		@Override
		public void onRequestSuccess( Bitmap bitmap ) {
			// Success counts down just as failure does, so the latch counts three answers
			// whichever way each request ends.
			latch.countDown();
			mBitmap = bitmap;
		}
	}
}
