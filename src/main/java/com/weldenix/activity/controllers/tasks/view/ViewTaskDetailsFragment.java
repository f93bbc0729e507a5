/*
 * Builds the Details tab of a task view from the Event that the base class supplies. onCreateView
 * inflates the layout and puts a placeholder view at the top of the content. onViewCreated then
 * runs initUI, which looks up the views, hooks scroll tracking and sets up the assignee list,
 * followed by populateUI, which fills each row from the event. Most rows appear only when the
 * event has data for them. Scroll positions are reported to the shared tab holder, and the
 * listener is detached again in onDestroyView.
 */
package com.weldenix.activity.controllers.tasks.view;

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
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.presenters.ViewEntryMembersManager;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.EntityLinkView;
import com.weldenix.activity.widgets.EntryLinkView;

public class ViewTaskDetailsFragment extends ViewTaskDetailsBaseFragment {

    private static final String TAG = "ViewTaskDetailsFragment";
    private ScrollView mScrollView;
    /**
     * Kept so onDestroyView can remove the exact listener instance that initUI registered.
     */
    private ViewTreeObserver.OnScrollChangedListener mScrollListener;
    private TextView mTags;
    private EntityLinkView mCreatedBy;
    private TextView mLeadName;
    private EntityLinkView mContact;
    private EntryLinkView mAttachedTo;
    private TextView mCreated;
    private TextView mDuration;
    private TextView mDeadline;
    private TextView mPriorityName;
    private TextView mRecurrence;
    private TextView mLocationName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tasks_view_details, container, false);

        LinearLayout content = (LinearLayout) rootView.findViewById(R.id.content);
        // The placeholder goes in at index 0, above every row the layout defines.
        content.addView(getPlaceHolderView(), 0);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initUI must run first, because populateUI writes into the views it looks up.
        initUI();
        populateUI();
    }

    @Override
    public void onDestroyView() {
        // The listener is removed from the scroll view's tree observer so the observer stops
        // calling back into this fragment once its view is gone. Clearing the field keeps a second
        // call from removing it twice.
        if (mScrollView != null && mScrollListener != null) {
            mScrollView.getViewTreeObserver().removeOnScrollChangedListener(mScrollListener);
            mScrollListener = null;
        }
        super.onDestroyView();
    }

    private void initUI() {
        mScrollView = (ScrollView) getView().findViewById(R.id.scrollview);
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(mScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (mScrollTabHolder != null) {
                    // Forwards only the vertical offset, with this tab's pager index, so the
                    // holder can tell which tab scrolled. Nothing is sent while no holder is set.
                    mScrollTabHolder.onScroll(null, mScrollView.getScrollY(), 0, 0, getViewPagerIndex());
                }
            }
        });

        mTags = (TextView) getView().findViewById(R.id.tags);
        mCreatedBy = (EntityLinkView) getView().findViewById(R.id.createdby);
        mLeadName = (TextView) getView().findViewById(R.id.lead_name);
        mContact = (EntityLinkView) getView().findViewById(R.id.contact_name);
        mAttachedTo = (EntryLinkView) getView().findViewById(R.id.attached_to_name);

        LinearLayout assignedtoContainer = (LinearLayout) getView().findViewById(R.id.assignedto_container);
        TextView assignedtoMore = (TextView) getView().findViewById(R.id.assignedto_more);
        // Hands the container, the "more" label, the attendees, spiceManager and the
        // assigned-to-all flag to ViewEntryMembersManager. Unlike populateUI, this reads the event
        // without a null check.
        new ViewEntryMembersManager(
                assignedtoContainer, assignedtoMore, event.getAttendees(), spiceManager, event.isAssignedToAll());

        mCreated = (TextView) getView().findViewById(R.id.created_value);
        mDuration = (TextView) getView().findViewById(R.id.duration_value);
        mDeadline = (TextView) getView().findViewById(R.id.deadline_value);
        mPriorityName = (TextView) getView().findViewById(R.id.priority_name);
        mRecurrence = (TextView) getView().findViewById(R.id.recurrence_value);
        mLocationName = (TextView) getView().findViewById(R.id.location_name);
    }

    private void populateUI() {
        // With no event, every row keeps whatever state the layout gives it.
        if (event != null) {
            if (event.getOwner() != null) {
                mCreatedBy.bind(event.getOwner(), spiceManager);
                mCreatedBy.setVisibility(View.VISIBLE);
            }

            Spannable displayTags = ViewHelper.getDisplayTags(event.getTags());
            // The tags row is shown only when the formatted tag text is not empty.
            if (!TextUtils.isEmpty(displayTags)) {
                mTags.setText(displayTags);
                mTags.setVisibility(View.VISIBLE);
            }

            // The lead row needs both a lead object and a non-empty name. The lead object is
            // filled in by ViewTaskFragment's lead sub-request, so it stays null when that request
            // fails or was never made.
            if (event.getLeadObject() != null && !TextUtils.isEmpty(event.getLeadObject().getName())) {
                mLeadName.setText(event.getLeadObject().getName());
                mLeadName.setVisibility(View.VISIBLE);
                mLeadName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the lead by the event's lead ID, not by an ID taken from the lead
                        // object.
                        ViewHelper.launchViewFragment(
                                event.getLeadID(), ECalendarDataType.Lead.getType(), getActivity()
                        );
                    }
                });
            }

            if (event.getRelation() != null) {
                mContact.bind(event.getRelation(), spiceManager);
                mContact.setVisibility(View.VISIBLE);
            }

            // The parent entry is set only when ViewTaskFragment's parent-entry request succeeded.
            if (event.getParentEntry() != null){
                mAttachedTo.bind(event.getParentEntry());
                mAttachedTo.setVisibility(View.VISIBLE);
            }

            // Creation and deadline use the same weekday-plus-time format. Duration is built from
            // the start and end strings as a range.
            String formattedDate = DateTimeUtils2.formatDateTimeFromUtcString(
                    getActivity(), event.getDateCreatedString(), DateTimeUtils2.FORMAT_DATE_WEEKDAY_TIME
            );
            ViewHelper.setTextFieldGoneIfEmpty(mCreated, formattedDate);

            ViewHelper.setTextFieldGoneIfEmpty(mDuration, DateTimeUtils2.formatRangeFromUtc(
                            getActivity(), event.getDateStartString(), event.getDateEndString())
            );

            ViewHelper.setTextFieldGoneIfEmpty(mDeadline, DateTimeUtils2.formatDateTimeFromUtcString(
                    getActivity(), event.getDateDueString(), DateTimeUtils2.FORMAT_DATE_WEEKDAY_TIME));

            // The priority object is null when the task's priority value had no match in the
            // loaded priority list, and then the row is skipped.
            if (event.getPriorityObject() != null) {
                String colorString = event.getPriorityObject().getColour();
                // A label of "Unspecified" in any letter case hides the row. For example,
                // "UNSPECIFIED" is hidden, while "High" is shown.
                if (!event.getPriorityObject().getLabel().equalsIgnoreCase("Unspecified")) {
                    mPriorityName.setText(event.getPriorityObject().getLabel());
                    mPriorityName.setVisibility(View.VISIBLE);
                    // The icon is tinted unless the priority is both value 0 and colour "#000000".
                    // Value 0 with "#FF0000" is tinted, and value 2 with "#000000" is tinted, but
                    // value 0 with "#000000" keeps the icon's own colour.
                    if (!(event.getPriorityObject().getValue() == 0 && colorString.equalsIgnoreCase("#000000"))) {
                        int color = event.getPriorityObject().getColor();
                        // Index 0 of getCompoundDrawables is the start/left drawable, which is
                        // null when the layout sets none.
                        Drawable d = mPriorityName.getCompoundDrawables()[0];
                        if (d != null) {
                            // mutate gives this view its own drawable state, so the tint does not
                            // spread to other views that use the same drawable resource.
                            d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                        }
                    }
                }
            }

            ViewHelper.setTextFieldGoneIfEmpty(mLocationName, event.getLocation());
            ViewHelper.setTextFieldGoneIfEmpty(mRecurrence, event.getRecurrenceValue());
        }
    }
}
