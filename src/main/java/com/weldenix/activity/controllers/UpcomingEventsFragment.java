/*
 * Shows a read-only list of upcoming events handed in as fragment arguments. newInstance stores
 * the list under EXTRA_UPCOMING_EVENTS; initUI reads it back into mEvents and attaches an adapter
 * that renders each event with a day-of-month icon, name, weekday date and time range. Tapping a
 * row opens that event through ViewHelper.launchViewFragment, and the home button pops the
 * fragment back stack.
 */
package com.weldenix.activity.controllers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.DatedCalendarIcon;

import java.util.ArrayList;

public class UpcomingEventsFragment extends BaseModuleListFragment {

    public static final String EXTRA_UPCOMING_EVENTS = "upcoming-events";
    private static final String TAG = UpcomingEventsFragment.class.getSimpleName();

    /**
     * Set in initUI from the arguments; the adapter reads this field directly for count, items and
     * ids.
     */
    private ArrayList<CalendarView> mEvents;

    @Override
    protected int getTitleResId() {
        return R.string.events;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_menu_events;
    }

    @Override
    protected int getColorResId() {
        return R.color.yellow_primary;
    }

    @Override
    protected void refreshDataViewSwipe() {
        //not used.
    }

    @Override
    protected void initUI() {
        setStatusBarColor(R.color.yellow_darker);

        listView = (ListView) getView().findViewById(R.id.list);


        Bundle b = getArguments();
        if (b != null) {
            // A null list stored in the arguments is replaced with an empty one so the adapter has
            // something to count.
            mEvents = b.getParcelableArrayList(EXTRA_UPCOMING_EVENTS);
            if (mEvents == null) mEvents = new ArrayList<CalendarView>();
        }

        UpcomingEventsAdapter adapter = new UpcomingEventsAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected int getNavDrawerPosition() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.upcoming_events_list, container, false);
    }

    /**
     * The list may be null; initUI turns that into an empty list.
     */
    public static Fragment newInstance(ArrayList<CalendarView> items) {
        UpcomingEventsFragment fragment = new UpcomingEventsFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList(EXTRA_UPCOMING_EVENTS, items);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            // With a null name and no flags this pops only the top back stack entry.
            getActivity().getSupportFragmentManager().popBackStack(null, 0);
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    class UpcomingEventsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mEvents.size();
        }

        @Override
        public Object getItem(int position) {
            return mEvents.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from the entry ID, while clicks open the event by its primary key.
            return mEvents.get(position).getEntryID();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are recycled: a new row is inflated and its child views cached in a ViewHolder
            // tag, and a recycled row reuses that holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.upcoming_event_item, parent, false);

                holder = new ViewHolder();
                holder.datedCalendarIcon = (DatedCalendarIcon) convertView.findViewById(R.id.dated_calendar_icon);
                holder.eventName = (TextView) convertView.findViewById(R.id.event_name);
                holder.day = (TextView) convertView.findViewById(R.id.day_relative);
                holder.duration = (TextView) convertView.findViewById(R.id.duration);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            final CalendarView calendarView = mEvents.get(position);

            holder.datedCalendarIcon.setDayOfMonth(calendarView.getInclusiveDayOfMonth());
            holder.eventName.setText(calendarView.getName());

            String durationText = calendarView.getRangeStringInclusive(getActivity());

            holder.duration.setText(durationText);
            // When there is no inclusive day, the day label is cleared.
            if (calendarView.getInclusiveDay() != null) {
                // The day label uses the weekday-without-year date format on the inclusive day's
                // time.
                holder.day.setText(DateTimeUtils2.formatDateTime(getActivity(), calendarView.getInclusiveDay().getTime(), DateTimeUtils2.FORMAT_DATE_WEEKDAY_NO_YEAR));
            } else {
                holder.day.setText("");
            }

            // A fresh listener is set on every bind, so a recycled row opens the event now at this
            // position, not the one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opened as the Event calendar type, using the event's primary key and the
                    // hosting activity.
                    ViewHelper.launchViewFragment(calendarView.getPrimaryKey(), ECalendarDataType.Event.getType(), getActivity());
                }
            });

            return convertView;
        }

        /**
         * Caches the four child views of a row so getView avoids repeated findViewById lookups.
         */
        class ViewHolder {
            DatedCalendarIcon datedCalendarIcon;
            TextView eventName;
            TextView day;
            TextView duration;
        }
    }
}
