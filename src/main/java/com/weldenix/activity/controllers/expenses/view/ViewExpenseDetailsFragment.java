/*
 * Shows an expense's details read-only from the inherited disbursement. onCreateView inflates the
 * layout with a placeholder at its top. onViewCreated finds the views and fills them, showing
 * optional rows only when their values exist. Scroll positions go to mScrollTabHolder both from a
 * ScrollView listener and from the list scroll callback. The listener is detached again in
 * onDestroyView.
 */
package com.weldenix.activity.controllers.expenses.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.EEntryFlags;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.EntityLinkView;
import com.weldenix.activity.widgets.EntryLinkView;

/**
 * Contains Expense detail information.
 */
public class ViewExpenseDetailsFragment extends ViewExpenseDetailsBaseFragment implements AbsListView.OnScrollListener {
	private static final String TAG = "ViewExpenseDetailsFragment";

	private ScrollView mScrollView;
	private ViewTreeObserver.OnScrollChangedListener mScrollChangedListener;

	private EntityLinkView mCreatedBy;
	private TextView mLeadName;
	private EntityLinkView mContact;
	private EntryLinkView mAttachedTo;
	private TextView mCreated;
	private TextView mAmount;
	private TextView mBillingMode;
	private TextView mSupplier;
	private EntityLinkView mPurchasedFrom;

	/**
	 * System call for inflating the fragment. Loads the layout xml.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.expenses_view_details, container, false);

		// The placeholder is inserted at index 0, ahead of every content row.
		LinearLayout content = (LinearLayout) rootView.findViewById(R.id.content);

		// Add a placeholder view on to the top of the content
		content.addView(getPlaceHolderView(), 0);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// ViewTreeObserver throws IllegalStateException when used after it is no longer alive, so
		// removal is attempted only on a live observer.
		if (mScrollView != null && mScrollChangedListener != null) {
			ViewTreeObserver observer = mScrollView.getViewTreeObserver();
			if (observer.isAlive()) {
				observer.removeOnScrollChangedListener(mScrollChangedListener);
			}
		}
		// The listener is dropped so it is not kept past the view's lifetime.
		mScrollChangedListener = null;
		super.onDestroyView();
	}

	/**
	 * Event bound to the completion of the onCreateView() method, following
	 * inflation of the layout.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The base class runs its own view setup first, before this class reads the views.
		super.onViewCreated(view, savedInstanceState);

		initUI();
		populateUI();
	}

	/**
	 * Looks up the views in the layout and forwards scroll changes to the scroll tab holder.
	 */
	private void initUI() {
		mScrollView = (ScrollView) getView().findViewById(R.id.scrollview);
		mScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				// The ScrollView path passes its pixel offset in the second argument, with a null
				// list view and zeros elsewhere. onScroll below passes a list item index in that
				// same position.
				if (mScrollTabHolder != null) {
					mScrollTabHolder.onScroll(null,
							mScrollView.getScrollY(), 0, 0, 0);
				}
			}
		};
		mScrollView.getViewTreeObserver().addOnScrollChangedListener(mScrollChangedListener);

		mCreatedBy = (EntityLinkView) getView().findViewById(R.id.createdby);
		mLeadName = (TextView) getView().findViewById(R.id.lead_name);
		mContact = (EntityLinkView) getView().findViewById(R.id.contact_name);
		mAttachedTo = (EntryLinkView) getView().findViewById(R.id.attached_to_name);
		mCreated = (TextView) getView().findViewById(R.id.created_value);
		mAmount = (TextView) getView().findViewById(R.id.amount);
		mBillingMode = (TextView) getView().findViewById(R.id.billing_mode_name);
		mSupplier = (TextView) getView().findViewById(R.id.supplier_name);
		mPurchasedFrom = (EntityLinkView) getView().findViewById(R.id.purchased_from);
	}

	/**
	 * Transmits the data handled by the model to the screen, through the medium of views.
	 */
	private void populateUI() {
		// With no disbursement, every view keeps its layout defaults. The owner, lead, contact,
		// parent entry and supplier rows are made visible only when present, while the date,
		// amount and both flag rows are always shown.
		if (disbursement != null) {
			if (disbursement.getOwner() != null) {
				mCreatedBy.bind(disbursement.getOwner(), spiceManager);
				mCreatedBy.setVisibility(View.VISIBLE);
			}

			if (disbursement.getLeadObject() != null) {
				mLeadName.setText(disbursement.getLeadObject().getName());
				mLeadName.setVisibility(View.VISIBLE);
				mLeadName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the lead name opens the lead's own view, using the model's lead
						// ID and the Lead calendar data type.
						ViewHelper.launchViewFragment(disbursement.getLeadID(),
								ECalendarDataType.Lead.getType(),
								ViewExpenseDetailsFragment.this.getActivity());
					}
				});
			}

			if (disbursement.getRelation() != null) {
				mContact.bind(disbursement.getRelation(), spiceManager);
				mContact.setVisibility(View.VISIBLE);
			}

			if (disbursement.getParentEntry() != null) {
				mAttachedTo.bind(disbursement.getParentEntry());
				mAttachedTo.setVisibility(View.VISIBLE);
			}

			// The created date is stored as a UTC string and shown with weekday and time.
			String value = DateTimeUtils2.formatDateTimeFromUtcString(getActivity(),
					disbursement.getDateCreatedString(),
					DateTimeUtils2.FORMAT_DATE_WEEKDAY_TIME);
			mCreated.setText(value);
			mCreated.setVisibility(View.VISIBLE);

			// The amount row shows the value of getSupplierBalance formatted as currency.
			mAmount.setText(ViewHelper.formatCurrencyString(disbursement.getSupplierBalance(),
					true));
			mAmount.setVisibility(View.VISIBLE);

			String billingModeStr = getString(R.string.billing_mode_off);
			// The off text is the default and is replaced only when the Billable flag is set; the
			// supplier row below works the same way.
			if (disbursement.isFlagSet(EEntryFlags.Billable.value())) {
				billingModeStr = getString(R.string.billing_mode_on);
			}
			mBillingMode.setText(billingModeStr);
			mBillingMode.setVisibility(View.VISIBLE);

			String supplierStr = getString(R.string.supplier_track_payment_off);
			if (disbursement.isFlagSet(EEntryFlags.TrackSupplierPayments.value())) {
				supplierStr = getString(R.string.supplier_track_payment_on);
			}
			mSupplier.setText(supplierStr);
			mSupplier.setVisibility(View.VISIBLE);

			if (disbursement.getSupplier() != null) {
				mPurchasedFrom.bind(disbursement.getSupplier(), spiceManager);
				mPurchasedFrom.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The view scrolls its own ScrollView, so no adjustment is made when the tab holder asks.
	 */
	@Override
	public void adjustScroll(int scrollHeight) {
		// Nothing to do here
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Nothing to do here
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mScrollTabHolder != null) {
			mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, 0);
		}
	}
}
