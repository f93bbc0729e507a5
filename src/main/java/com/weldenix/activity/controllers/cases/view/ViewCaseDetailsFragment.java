/*
 * Fills the Details page of the case view pager from the SupportCase that the base class holds in
 * mCase. onCreateView inflates the layout and puts the base class's placeholder view at the top of
 * the content column; onViewCreated then looks up the child views and fills them. Each optional
 * field is made visible only when the case has a value for it. A scroll listener on the ScrollView
 * reports the scroll offset and this page's pager index to mScrollTabHolder, and onDestroyView
 * unregisters it.
 */
package com.weldenix.activity.controllers.cases.view;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.EntityLinkView;
import com.weldenix.activity.widgets.EntryLinkView;

public class ViewCaseDetailsFragment extends ViewCaseDetailsBaseFragment {

	private static final String TAG = ViewCaseDetailsFragment.class
			.getSimpleName();

	private TextView						mTags;
	private TextView						mLeadName;
	private EntityLinkView					mPersonName;
	private EntityLinkView					mCompanyName;
	private TextView						mDeadline;
	private TextView						mPriorityName;
	private EntryLinkView					mAttachedTo;
	private EntityLinkView					mAssignedTo;
	private ScrollView 						mScrollView;
	/**
	 * Kept so that onDestroyView can unregister the same instance that initUI added.
	 */
	private ViewTreeObserver.OnScrollChangedListener	mScrollListener;

	public ViewCaseDetailsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.cases_view_details,
				container, false);

		LinearLayout content = (LinearLayout) rootView
				.findViewById(R.id.content);

		// Index 0 puts the placeholder above all other children of the content layout.
		content.addView(getPlaceHolderView(), 0);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// initUI must run first: it looks views up through getView(), which is only set once
		// onCreateView has returned, and populateUI writes into the views it finds.
		initUI();
		populateUI();
	}

	@Override
	public void onDestroyView() {
		if (mScrollView != null && mScrollListener != null) {
			ViewTreeObserver observer = mScrollView.getViewTreeObserver();
			// A ViewTreeObserver that is no longer alive throws if used, so removal is only
			// attempted while it is alive.
			if (observer.isAlive()) {
				observer.removeOnScrollChangedListener(mScrollListener);
			}
		}
		mScrollListener = null;
		super.onDestroyView();
	}

	/////////
	//
	//	Child views
	//
	/////////

	private void initUI() {

		mScrollView = (ScrollView) getView().findViewById(R.id.scrollview);
		mScrollView.getViewTreeObserver().addOnScrollChangedListener(
				mScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
					@Override
					public void onScrollChanged() {
						if (mScrollTabHolder != null) {
							// Only the vertical offset and the page index carry data; the first
							// argument and the last two are fixed at null and 0.
							mScrollTabHolder.onScroll(null, mScrollView.getScrollY(), 0, 0, getViewPagerIndex());
						}
					}
				});

		mTags = (TextView) getView().findViewById(R.id.tags);
		mLeadName = (TextView) getView().findViewById(R.id.lead_name);
		mPersonName = (EntityLinkView) getView().findViewById(R.id.person_name);
		mCompanyName = (EntityLinkView) getView()
				.findViewById(R.id.company_name);
		mDeadline = (TextView) getView().findViewById(R.id.deadline_value);
		mPriorityName = (TextView) getView().findViewById(R.id.priority_name);
		mAttachedTo = (EntryLinkView) getView().findViewById(R.id.attached_to_name);
		mAssignedTo = (EntityLinkView) getView().findViewById(R.id.assignedto_name);

	}

	private void populateUI() {

		if (mCase != null){

			/* Tags */
			Spannable displayTags = ViewHelper.getDisplayTags(mCase.getTags());

			// When the formatted tags are empty, the view keeps the visibility the layout gives
			// it.
			if(!TextUtils.isEmpty(displayTags)) {
				mTags.setText(displayTags);
				mTags.setVisibility(View.VISIBLE);
			}

			/* Lead Name */
			if (mCase.getLeadObject() != null && !TextUtils.isEmpty(mCase.getLeadObject().getName())) {
				mLeadName.setText(mCase.getLeadObject().getName());
				mLeadName.setVisibility(View.VISIBLE);
			}

			/* Attached to */
			if( mCase.getParentEntry() != null ) {
				mAttachedTo.bind( mCase.getParentEntry() );
				mAttachedTo.setVisibility(View.VISIBLE);
			}

			/* Deadline */
			final String value = DateTimeUtils2.formatDateTimeFromUtcString(
					getActivity(), mCase.getDateDueString(),
					DateTimeUtils2.FORMAT_DATE_WEEKDAY_TIME);

			// Unlike the other fields, the deadline's visibility is left to this helper, which
			// receives the already formatted string.
			ViewHelper.setTextFieldGoneIfEmpty(mDeadline, value);

			/* Priority */
			if( mCase.getPriorityObject() != null ) {
				final String colorString = mCase.getPriorityObject().getColour();
				// A priority labelled Unspecified, in any letter case, is not shown at all, so no
				// tint is applied either.
				if( !mCase.getPriorityObject().getLabel().equalsIgnoreCase("Unspecified") ) {
					mPriorityName.setText( mCase.getPriorityObject().getLabel() );
					mPriorityName.setVisibility(View.VISIBLE);

					// The icon is tinted unless the priority value is 0 and its colour string is
					// #000000; for example, value 0 with #FF0000 is still tinted.
					if(mCase.getPriorityObject().getValue() != 0 || !colorString.equalsIgnoreCase("#000000")) {
						int color = mCase.getPriorityObject().getColor();
						// Index 0 of getCompoundDrawables is the left drawable; mutate gives this
						// view its own drawable state so the tint does not carry over to other
						// users of the same drawable.
						Drawable d = mPriorityName.getCompoundDrawables()[0];
						if(d != null) {
							d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
						}
					}
				}
			}

			/* Relation */
			if( mCase.getRelation() != null ) {
				mPersonName.bind( mCase.getRelation(), spiceManager );
				mPersonName.setVisibility(View.VISIBLE);
			}

			/* Company */
			if( mCase.getCompany() != null ) {
				mCompanyName.bind( mCase.getCompany(), spiceManager );
				mCompanyName.setVisibility(View.VISIBLE);
			}

			/* Assigned To */
			if( mCase.getOwner() != null ) {
				mAssignedTo.bind(mCase.getOwner(), spiceManager );
				mAssignedTo.setVisibility(View.VISIBLE);
			}

		}

	}
}
