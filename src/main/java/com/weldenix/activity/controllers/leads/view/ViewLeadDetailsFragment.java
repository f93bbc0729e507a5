/*
 * Shows the inherited lead read-only. onCreateView inserts the placeholder view above the content,
 * and onViewCreated fills each row from the lead, making a row visible only when it has a value.
 * Vertical scrolling is forwarded to mScrollTabHolder together with this page's pager index, and
 * onDestroyView removes that listener again. Contacts show the first three entries, and a "N
 * more..." link appends the rest when tapped.
 */
package com.weldenix.activity.controllers.leads.view;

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
import com.weldenix.activity.controllers.leads.ViewLeadDetailsBaseFragment;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.EntityLinkView;

import java.util.Date;

public class ViewLeadDetailsFragment extends ViewLeadDetailsBaseFragment {
    private static final String TAG = ViewLeadDetailsFragment.class.getSimpleName();
    private TextView mTags;
    private EntityLinkView mAgentName;
    private EntityLinkView mContactName;
    private EntityLinkView mReferredBy;
    private TextView mSource;
    private TextView mStatus;
    private TextView mCloseDate;
    private TextView mDeliveryDate;
    private TextView mAge;
    private LinearLayout mContactsAtContactContainer;
    private TextView mAssignedToMore;

    private ScrollView mScrollView;
    private ViewTreeObserver.OnScrollChangedListener mScrollChangedListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.leads_view_details, container, false);

        LinearLayout content = (LinearLayout) rootView.findViewById(R.id.content);
        // Inserted at index 0 so the placeholder sits above every other row of the content.
        content.addView(getPlaceHolderView(), 0);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initUI();
    }

    @Override
    public void onDestroyView() {
        // The scroll listener is removed so it does not outlive the view. The observer is checked
        // first because ViewTreeObserver throws IllegalStateException when used after it is no
        // longer alive.
        if (mScrollView != null && mScrollChangedListener != null) {
            ViewTreeObserver observer = mScrollView.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnScrollChangedListener(mScrollChangedListener);
            }
            mScrollChangedListener = null;
        }
        super.onDestroyView();
    }

    private void initUI() {
        mScrollView = (ScrollView) getView().findViewById(R.id.scrollview);
        // Reports only the vertical offset and this fragment's pager index to the holder; the
        // other arguments are fixed at null and 0.
        mScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (mScrollTabHolder != null) {
                    mScrollTabHolder.onScroll(null,
                            mScrollView.getScrollY(),
                            0,
                            0,
                            getViewPagerIndex());
                }
            }
        };
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(mScrollChangedListener);

        mTags = (TextView) getView().findViewById(R.id.tags);
        Spannable disp = ViewHelper.getDisplayTags(lead.getTags());
        // The tags row is shown only when the formatted tag text is non-empty.
        if (!TextUtils.isEmpty(disp)) {
            mTags.setText(disp);
            mTags.setVisibility(View.VISIBLE);
        }

        mAgentName = (EntityLinkView) getView().findViewById(R.id.agent_name);
        if (lead.getOwner() != null) {
            mAgentName.bind(lead.getOwner(),
                    spiceManager);
            mAgentName.setVisibility(View.VISIBLE);
        }

        mContactName = (EntityLinkView) getView().findViewById(R.id.contact_name);
        if (lead.getRelation() != null) {
            mContactName.bind(lead.getRelation(),
                    spiceManager);
            mContactName.setVisibility(View.VISIBLE);
        }

        mReferredBy = (EntityLinkView) getView().findViewById(R.id.referredby_name);
        if (lead.getReferrer() != null) {
            mReferredBy.bind(lead.getReferrer(),
                    spiceManager);
            mReferredBy.setVisibility(View.VISIBLE);
        }

        mSource = (TextView) getView().findViewById(R.id.source_value);
        if (!TextUtils.isEmpty(lead.getSource())) {
            mSource.setText(lead.getSource());
            mSource.setVisibility(View.VISIBLE);
        }

        mStatus = (TextView) getView().findViewById(R.id.status_value);
        // Status is always shown, using the label Globals returns for the lead's status id.
        mStatus.setText(Globals.getInstance().getLeadStatus(lead.getStatus()));
        mStatus.setVisibility(View.VISIBLE);

        mCloseDate = (TextView) getView().findViewById(R.id.close_date_value);
        if (!TextUtils.isEmpty(lead.getEstimatedMaturityDate())) {
            // Close and delivery dates are formatted from their UTC strings with weekday and time,
            // and each is shown only when its string is non-empty.
            mCloseDate.setText(DateTimeUtils2.formatDateTimeFromUtcString(getActivity(),
                    lead.getEstimatedMaturityDate(),
                    DateTimeUtils2.FORMAT_DATE_WEEKDAY_TIME));
            mCloseDate.setVisibility(View.VISIBLE);
        }

        mDeliveryDate = (TextView) getView().findViewById(R.id.delivery_date_value);
        if (!TextUtils.isEmpty(lead.getEstimatedDeliveryDate())) {
            mDeliveryDate.setText(DateTimeUtils2.formatDateTimeFromUtcString(getActivity(),
                    lead.getEstimatedDeliveryDate(),
                    DateTimeUtils2.FORMAT_DATE_WEEKDAY_TIME));
            mDeliveryDate.setVisibility(View.VISIBLE);
        }

        mAge = (TextView) getView().findViewById(R.id.age_value);

        // When the creation date cannot be turned into a Date, the age row is skipped. The age
        // text is computed once, relative to now, and does not update afterwards.
        Date created = DateTimeUtils2.serverToDate(lead.getDateCreated());
        if (created != null) {
            mAge.setText(DateTimeUtils2.formatDurationRelativeToNow(created.getTime()));
            mAge.setVisibility(View.VISIBLE);
        }

        mContactsAtContactContainer = (LinearLayout) getView().findViewById(R.id.cac_container);
        mAssignedToMore = (TextView) getView().findViewById(R.id.cac_more);

        // Appends contacts from index 3 onward, each with a 10 px bottom margin, then hides the
        // link so they cannot be added twice. For example, with 5 contacts, indices 3 and 4 are
        // added.
        mAssignedToMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lead != null && lead.getContacts() != null && lead.getContacts().size() > 3) {
                    for (int i = 3; i < lead.getContacts().size(); i++) {
                        Entity relEntity = lead.getContacts().get(i);

                        EntityLinkView ev = new EntityLinkView(getActivity());
                        ev.bind(relEntity, spiceManager);

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(0, 0, 0, 10);
                        ev.setLayoutParams(lp);

                        mContactsAtContactContainer.addView(ev);
                    }

                    mAssignedToMore.setVisibility(View.GONE);
                }
            }
        });

        if (lead.getContacts() != null && lead.getContacts().size() > 0) {
            // Adds at most the first three contacts.
            for (int i = 0; i < 3 && i < lead.getContacts().size(); i++) {
                Entity relEntity = lead.getContacts().get(i);

                EntityLinkView ev = new EntityLinkView(getActivity());
                ev.bind(relEntity, spiceManager);
                mContactsAtContactContainer.addView(ev);

                // Every row gets a 10 px bottom margin except the third when there are exactly
                // three contacts. With 3 contacts, rows 0 and 1 get margins; with 4, all three do
                // because more rows follow.
                if (i != 2 || lead.getContacts().size() > 3) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0, 0, 0, 10);
                    ev.setLayoutParams(lp);
                }
            }

            if (lead.getContacts().size() > 3) {
                // The link shows how many contacts are hidden, for example "2 more..." for 5
                // contacts.
                mAssignedToMore.setText((lead.getContacts().size() - 3) + " more...");
                mAssignedToMore.setVisibility(View.VISIBLE);
            }

            mContactsAtContactContainer.setVisibility(View.VISIBLE);
        }
    }
}
