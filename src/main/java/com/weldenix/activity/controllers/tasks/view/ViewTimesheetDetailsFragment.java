/*
 * Shows the details of a timesheet event in a scrollable page. onCreateView inflates the layout
 * and puts the placeholder view at the top of the content column. onViewCreated then looks up the
 * child views in initUI and fills them from the event field in populateUI, so the two must run in
 * that order. Scroll position is reported to the tab holder while the view lives, and that
 * listener is removed in onDestroyView.
 */
package com.weldenix.activity.controllers.tasks.view;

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

import com.weldenix.activity.Globals;
import com.weldenix.activity.R;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.EntityLinkView;

public class ViewTimesheetDetailsFragment extends ViewTaskDetailsBaseFragment {
    private static final String TAG = "ViewTaskDetailsFragment";

    private ScrollView mScrollView;
    private ViewTreeObserver.OnScrollChangedListener mScrollListener;
    private EntityLinkView mCreatedBy;
    private EntityLinkView mContact;
    private TextView mDuration;

    private TextView mTags;

    private TextView mLeadName;
    private TextView leadCommissionType;
    private TextView commissionValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.timesheet_view_details, container, false);

        LinearLayout content = (LinearLayout) rootView.findViewById(R.id.content);
        // Index 0 puts the placeholder above every view already declared in the layout's content
        // column.
        content.addView(getPlaceHolderView(), 0);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initUI must run first, because populateUI writes into the view fields that initUI
        // assigns.
        initUI();
        populateUI();
    }

    @Override
    public void onDestroyView() {
        // Removing the listener stops the view tree from calling back into this fragment after its
        // views are gone, and clearing the field avoids removing it twice.
        if (mScrollView != null && mScrollListener != null) {
            mScrollView.getViewTreeObserver().removeOnScrollChangedListener(mScrollListener);
            mScrollListener = null;
        }
        super.onDestroyView();
    }

    private void initUI() {
        mScrollView = (ScrollView) getView().findViewById(R.id.scrollview);
         // The listener is kept in a field only so onDestroyView can remove it later; it reports
         // just the vertical scroll offset and this page's pager index, and passes null and zeros
         // for the other arguments.
         mScrollView.getViewTreeObserver().addOnScrollChangedListener(mScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
             public void onScrollChanged() {
                if (mScrollTabHolder != null) {
                    // The holder may be null, in which case scrolling is simply not reported.
                    mScrollTabHolder.onScroll(null, mScrollView.getScrollY(), 0, 0,getViewPagerIndex());
                }
            }
         });

        mTags = (TextView) getView().findViewById(R.id.tags);
        mCreatedBy = (EntityLinkView) getView().findViewById(R.id.createdby);
        mLeadName = (TextView) getView().findViewById(R.id.lead_name);
        mContact = (EntityLinkView) getView().findViewById(R.id.contact_name);
        mDuration = (TextView) getView().findViewById(R.id.duration_value);

        leadCommissionType = (TextView) getView().findViewById(R.id.lead_commission_type);
        commissionValue = (TextView) getView().findViewById(R.id.lead_amount_value);

    }

    private void populateUI() {
        // With no event, every view keeps the state it was inflated with.
        if (event != null) {
            // Created By
            if (event.getOwner() != null) {
                mCreatedBy.bind(event.getOwner(), spiceManager);
                // Optional rows such as owner, tags, lead and contact are made visible only when
                // their value is present.
                mCreatedBy.setVisibility(View.VISIBLE);
            }

            // Tags
            Spannable displayTags = ViewHelper.getDisplayTags(event.getTags());
            if (!TextUtils.isEmpty(displayTags)) {
                mTags.setText(displayTags);
                mTags.setVisibility(View.VISIBLE);
            }

            // Lead name
            if (event.getLeadObject() != null && !TextUtils.isEmpty(event.getLeadObject().getName())) {
                mLeadName.setText(event.getLeadObject().getName());
                mLeadName.setVisibility(View.VISIBLE);
                // The click reads the event at click time and opens the lead by its ID and the
                // Lead type, not by the lead object that supplied the name.
                mLeadName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewHelper.launchViewFragment(event.getLeadID(), ECalendarDataType.Lead.getType(), getActivity());
                    }
                });
            }

            if (event.getRelation() != null) {
            // Contact Name
                mContact.bind(event.getRelation(), spiceManager);
                mContact.setVisibility(View.VISIBLE);
            }

            // Duration
            ViewHelper.setTextFieldGoneIfEmpty(mDuration, DateTimeUtils2.formatRangeFromUtc(getActivity(), event.getDateStartString(), event.getDateEndString()));

            // Unlike the optional rows, both commission rows are always shown whenever an event
            // exists, even if the type or value is empty.
            leadCommissionType.setText(Globals.getInstance().getCommissionTypeString(event.getCommissionType()));
            leadCommissionType.setVisibility(View.VISIBLE);

            commissionValue.setText(ViewHelper.formatCurrencyString(event.getCommissionValue(), true));
            commissionValue.setVisibility(View.VISIBLE);
        }
    }

}
