/*
 * Fills the details page of an event: it inflates the layout and puts a placeholder view at the
 * top of the content. After the view exists, it finds the widgets, starts reporting scroll
 * offsets, and fills tags, lead, parent entry, location, recurrence and calendar name from the
 * event inherited from ViewTaskDetailsBaseFragment. The calendar list comes from the fragment
 * arguments and is used only to turn the event's calendar ID into a name. The scroll listener is
 * added in initUI and removed in onDestroyView, so each created view registers it once and
 * releases it once.
 */
package com.weldenix.activity.controllers.events.view;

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
import com.weldenix.activity.controllers.tasks.view.ViewTaskDetailsBaseFragment;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.network.holders.VeetroCalendar;
import com.weldenix.activity.presenters.ViewEntryMembersManager;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.EntryLinkView;

import java.util.ArrayList;

public class ViewEventDetailsFragment extends ViewTaskDetailsBaseFragment {
    private static final String TAG = ViewEventDetailsFragment.class.getSimpleName();
    /**
     * ViewEventFragment.getItem stores the calendar list under this key only for the details page.
     */
    public static final String ARGS_KEY_CALENDAR_LIST = "calendarlist";

    /**
     * Stays null when the fragment has no arguments, which populateUI checks before searching it.
     */
    private ArrayList<VeetroCalendar> mCalendarList;
    private TextView mTags;
    private TextView mLeadName;
    private EntryLinkView mAttachedTo;
    private TextView mLocationName;
    private TextView mCalendarName;
    private TextView mRecurrence;
    private ScrollView mScrollView;
    /**
     * Kept as a field so onDestroyView can remove the exact instance that initUI registered.
     */
    private ViewTreeObserver.OnScrollChangedListener mScrollChangedListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mCalendarList = getArguments().getParcelableArrayList(ARGS_KEY_CALENDAR_LIST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.event_view_details, container, false);
        LinearLayout mainContent = (LinearLayout) rootView.findViewById(R.id.content);
        // Index 0 places the placeholder before every other child of the content layout.
        mainContent.addView(getPlaceHolderView(), 0);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Both can be null if the view is destroyed before initUI ran or after an earlier
        // teardown.
        if (mScrollView != null && mScrollChangedListener != null) {
            ViewTreeObserver observer = mScrollView.getViewTreeObserver();
            // Removing a listener from a ViewTreeObserver that is no longer alive throws
            // IllegalStateException, so the removal is skipped in that case.
            if (observer.isAlive()) {
                observer.removeOnScrollChangedListener(mScrollChangedListener);
            }
        }
        // Cleared so a later teardown does not try to remove it again; initUI creates a fresh
        // listener for the next view.
        mScrollChangedListener = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initUI must run first because populateUI writes into the views it finds.
        initUI();
        populateUI();
    }

    /**
     * Find the views in the hierarchy
     */
    private void initUI() {
        mScrollView = ((ScrollView) getView().findViewById(R.id.scrollview));
        mScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Scroll offsets are dropped while no holder is attached.
                if (mScrollTabHolder != null) {
                    // Sends the current vertical offset with this page's pager index, so the
                    // receiver can tell which page scrolled.
                    mScrollTabHolder.onScroll(null, mScrollView.getScrollY(), 0, 0, getViewPagerIndex());
                }
            }
        };
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(mScrollChangedListener);

        mTags = (TextView) getView().findViewById(R.id.tags);
        mLeadName = (TextView) getView().findViewById(R.id.lead_name);
        mAttachedTo = (EntryLinkView) getView().findViewById(R.id.attached_to_name);

        LinearLayout assignedtoContainer = (LinearLayout) getView().findViewById(R.id.assignedto_container);
        TextView assignedtoMore = (TextView) getView().findViewById(R.id.assignedto_more);
        // Show the attendees of the event
        new ViewEntryMembersManager(
                assignedtoContainer,
                assignedtoMore,
                event.getAttendees(),
                spiceManager,
                event.isAssignedToAll()
        );

        mRecurrence = ((TextView) getView().findViewById(R.id.recurrence_value));
        mLocationName = ((TextView) getView().findViewById(R.id.location_name));
        mCalendarName = ((TextView) getView().findViewById(R.id.calendar_name));
    }

    /**
     * Populate the views with the content
     */
    private void populateUI() {
        // When there is no event, every field keeps the visibility and text from the layout.
        if (event != null) {

            Spannable tags = ViewHelper.getDisplayTags(event.getTags());
            // The tags view is only made visible when the formatted tags are non-empty; otherwise
            // it keeps its layout visibility.
            if (!TextUtils.isEmpty(tags)) {
                mTags.setText(tags);
                mTags.setVisibility(View.VISIBLE);
            }

            // The lead row appears only when the lead object exists and its name is non-empty. A
            // tap opens that lead by its ID with the Lead data type.
            if (event.getLeadObject() != null) {
                if (!TextUtils.isEmpty(event.getLeadObject().getName())) {
                    mLeadName.setText(event.getLeadObject().getName());
                    mLeadName.setVisibility(View.VISIBLE);
                    mLeadName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Launch the lead view fragment
                            ViewHelper.launchViewFragment(event.getLeadID(), ECalendarDataType.Lead.getType(), getActivity());
                        }
                    });
                }
            }

            if (event.getParentEntry() != null) {
                // The parent entry is bound before the view is shown, so it never appears empty.
                mAttachedTo.bind(event.getParentEntry());
                mAttachedTo.setVisibility(View.VISIBLE);
            }

            ViewHelper.setTextFieldGoneIfEmpty(mLocationName, event.getLocation());
            ViewHelper.setTextFieldGoneIfEmpty(mRecurrence, event.getRecurrenceValue());

            // Linear search for the calendar whose ID equals the event's. The first match wins and
            // the loop stops. With IDs [3, 7] and event calendar 7, the second calendar's name is
            // used. If the list is null or empty, or no ID matches, the calendar name view is left
            // untouched.
            if (mCalendarList != null && mCalendarList.size() > 0) {
                for (VeetroCalendar veetroCalendar : mCalendarList) {
                    if (veetroCalendar.getCalendarID() == event.getCalendarID()) {
                        ViewHelper.setTextFieldGoneIfEmpty(mCalendarName, veetroCalendar.getName());
                        break;
                    }
                }
            }
        }
    }

}
