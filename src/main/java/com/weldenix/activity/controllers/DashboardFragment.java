/*
 * Builds three stacked sections from three independent requests sent when the view is created:
 * per-module counts of items changed in the last seven days, the events of the coming week, and
 * the view history. Each request has its own listener, which clears its section, adds rows through
 * addRow, and falls back to one empty-text row when nothing was added. Clicking a row replaces the
 * content frame with a list or item screen and keeps the dashboard on the back stack. One
 * SpiceManager serves all three requests and follows the fragment's start and stop.
 */
package com.weldenix.activity.controllers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.Constants;
import com.weldenix.activity.Globals;
import com.weldenix.activity.NavigationDrawer;
import com.weldenix.activity.R;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.ESort;
import com.weldenix.activity.models.UnreadItemsSummary;
import com.weldenix.activity.models.ViewHistory;
import com.weldenix.activity.network.PagedCalendarViewResponse;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.network.holders.CalendarViewRequestHolder;
import com.weldenix.activity.network.holders.HistoryRequestHolder;
import com.weldenix.activity.network.requests.CalendarViewsPagedRequest;
import com.weldenix.activity.network.requests.RecentActivitiesRequest;
import com.weldenix.activity.network.requests.UnreadItemsSummaryRequest;
import com.weldenix.activity.util.DateTimeUtils;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.util.ViewHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Start screen: items new or updated in the past week per module, the events of the coming week
 * and the recently viewed items. Each row opens its list or item.
 */
public class DashboardFragment extends BaseFragment {

    /**
     * Seven days is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. It is subtracted from the current
     * time to give the lower bound of the updated-items query.
     */
    private static final long UPDATED_SINCE_MILLIS = TimeUnit.DAYS.toMillis(7);

    protected SpiceManager spiceManager = new SpiceManager(RestService.class);

    private LinearLayout mUpdatedList;
    private LinearLayout mUpcomingList;
    private LinearLayout mRecentList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dashboard_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initActionBar(R.string.dashboard, R.color.dashboard_primary, R.drawable.ic_nav_dashboard);
        // Marks the dashboard as the selected drawer entry, but only when the host is
        // MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setPosition(NavigationDrawer.NAV_DASHBOARD);
        }

        mUpdatedList = (LinearLayout) view.findViewById(R.id.updated_list);
        mUpcomingList = (LinearLayout) view.findViewById(R.id.upcoming_list);
        mRecentList = (LinearLayout) view.findViewById(R.id.recent_list);

        // The cutoff is the current time minus seven days, turned into the string form
        // DateTimeUtils produces for server dates.
        String since = DateTimeUtils.dateToServerDateTransferFormat(
                new Date(System.currentTimeMillis() - UPDATED_SINCE_MILLIS));
        spiceManager.execute(new UnreadItemsSummaryRequest(since), new UnreadItemsSummaryListener());

        // Asks for one page of events, sorted by start time ascending so the nearest event comes
        // first. Results are limited to the upcoming week and to events where the inherited
        // mEntityId is member or owner.
        CalendarViewRequestHolder eventsHolder = new CalendarViewRequestHolder(
                Constants.RESPONSE_SIZE_DEFAULT, ECalendarDataType.Event.getType());
        eventsHolder.setEntityIDMemberOrOwner(mEntityId);
        eventsHolder.setSort(ESort.Start.getValue());
        eventsHolder.setSortAsc(true);
        eventsHolder.setPeriod(CalendarViewRequestHolder.UPCOMING_WEEK);
        spiceManager.execute(new CalendarViewsPagedRequest(eventsHolder), new UpcomingEventsListener());

        // The HistoryRequestHolder is sent with no fields set here.
        spiceManager.execute(new RecentActivitiesRequest(new HistoryRequestHolder()), new RecentActivitiesListener());
    }

    @Override
    public void onStart() {
        super.onStart();
        // A manager that is already started is not started again.
        if (!spiceManager.isStarted()) spiceManager.start(getActivity());
    }

    @Override
    public void onStop() {
        // Paired with onStart, so only a started manager is asked to stop.
        if (spiceManager.isStarted()) spiceManager.shouldStop();
        super.onStop();
    }

    /**
     * Adds a row to the section; a count below 0 is not shown, a null listener makes a plain row.
     */
    private void addRow(LinearLayout section, int iconResId, String title, int count, int colorResId,
                        View.OnClickListener listener) {
        // The section is passed as parent with attachToRoot false. The row gets the section's
        // layout params, while addView below does the attaching.
        View row = LayoutInflater.from(getActivity()).inflate(R.layout.dashboard_item, section, false);
        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        // Zero means no icon. INVISIBLE rather than GONE keeps the icon's space, so the title
        // lines up with rows that have an icon.
        if (iconResId != 0) {
            icon.setImageResource(iconResId);
        } else {
            icon.setVisibility(View.INVISIBLE);
        }
        ((TextView) row.findViewById(R.id.title)).setText(title);
        TextView countView = (TextView) row.findViewById(R.id.count);
        // A count of zero still shows "0". Only negative counts, such as the -1 used for empty and
        // recent rows, hide the badge. The colour resource becomes the badge background.
        if (count >= 0) {
            countView.setText(String.valueOf(count));
            countView.setBackgroundResource(colorResId);
        } else {
            countView.setVisibility(View.GONE);
        }
        row.setOnClickListener(listener);
        section.addView(row);
    }

    private void showSectionEmpty(LinearLayout section) {
        addRow(section, 0, getString(R.string.dashboard_empty), -1, 0, null);
    }

    private void openFragment(Fragment fragment) {
        // addToBackStack lets Back return to the dashboard from the opened screen.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    /**
     * Prefers the plural name Globals has for the type. Otherwise it uses the name of a matching
     * ECalendarDataType constant with underscores turned into spaces, so a constant A_B reads "A
     * B". An unknown type gives an empty title.
     */
    private static String getTypeName(int type) {
        if (Globals.getInstance().getPlural(type) != null) {
            return Globals.getInstance().getPlural(type);
        }
        for (ECalendarDataType dataType : ECalendarDataType.values()) {
            if (dataType.getType() == type) {
                return dataType.name().replace('_', ' ');
            }
        }
        return "";
    }

    private class UnreadItemsSummaryListener extends BasePendingRequestListener<UnreadItemsSummary.Results> {
        UnreadItemsSummaryListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // A failure only shows a toast and leaves the section as it is.
            DialogUtil.showNetworkErrorToast(networkError, getActivity());
        }

        @Override
        public void onRequestSuccess(UnreadItemsSummary.Results summaries) {
            // Cleared first, so a repeated delivery replaces the rows instead of appending to
            // them.
            mUpdatedList.removeAllViews();
            if (summaries != null) {
                for (final UnreadItemsSummary summary : summaries) {
                    // A summary flagged empty gets no row, so a module with nothing new is left
                    // out.
                    if (summary.isEmpty()) continue;
                    addRow(mUpdatedList, Globals.getInstance().getNavIcon(summary.getType()),
                            getTypeName(summary.getType()), summary.getCount(),
                            Globals.getInstance().getColor(summary.getType()), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The summary captured for this row is passed on, so the list
                                    // opens for that module's updates.
                                    openFragment(UpdatedEntriesFragment.newInstance(summary));
                                }
                            });
                }
            }
            // Also covers a null response and a list in which every summary was empty.
            if (mUpdatedList.getChildCount() == 0) showSectionEmpty(mUpdatedList);
        }
    }

    private class UpcomingEventsListener extends BasePendingRequestListener<PagedCalendarViewResponse> {
        UpcomingEventsListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            DialogUtil.showNetworkErrorToast(networkError, getActivity());
        }

        @Override
        public void onRequestSuccess(PagedCalendarViewResponse response) {
            mUpcomingList.removeAllViews();
            // A null response and an empty result list are treated alike.
            List<CalendarView> results = response != null ? response.getResults() : null;
            if (results == null || results.isEmpty()) {
                showSectionEmpty(mUpcomingList);
                return;
            }
            // The click listener holds this copy, so the screen it opens shows exactly these
            // results without a new request.
            final ArrayList<CalendarView> events = new ArrayList<CalendarView>(results);
            // One summary row stands for all events, not one row per event. Its count is the
            // number of events in this single response.
            addRow(mUpcomingList, R.drawable.ic_menu_events, getString(R.string.dashboard_upcoming_week),
                    events.size(), R.color.yellow_primary, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openFragment(UpcomingEventsFragment.newInstance(events));
                        }
                    });
        }
    }

    private class RecentActivitiesListener extends BasePendingRequestListener<ViewHistory.List> {
        RecentActivitiesListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            DialogUtil.showNetworkErrorToast(networkError, getActivity());
        }

        @Override
        public void onRequestSuccess(ViewHistory.List history) {
            mRecentList.removeAllViews();
            if (history != null) {
                for (final ViewHistory item : history) {
                    // History rows have no count (-1) and use the type's item icon rather than its
                    // nav icon. A click opens the item by its id and type.
                    addRow(mRecentList, Globals.getInstance().getIcon(item.getType()), item.getName(), -1, 0,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ViewHelper.launchViewFragment(item.getId(), item.getType(), getActivity());
                                }
                            });
                }
            }
            // Shows the empty row for a null history or an empty one.
            if (mRecentList.getChildCount() == 0) showSectionEmpty(mRecentList);
        }
    }
}
