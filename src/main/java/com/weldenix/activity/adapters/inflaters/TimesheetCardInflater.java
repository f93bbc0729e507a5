/*
 * Binds a timesheet entry into a card. initViewHolder caches four text views and an edit button in
 * mHolder. initUI fills the name, parent entry name, activity name and total hours. initExpand
 * only wires the edit button, since there is no sub-item list or add button here. Clicks on the
 * name and on edit forward the entry's key to mListener when one is set.
 */
package com.weldenix.activity.adapters.inflaters;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.Duration;
import com.weldenix.activity.util.ViewHelper;

public class TimesheetCardInflater extends CardInflater
{
    public TimesheetCardInflater(boolean willConnectToNetwork, boolean isDetailed, SpiceManager spiceManager) {
        super(willConnectToNetwork, isDetailed, spiceManager);
    }

    /**
     * Only text views are cached; expandContainer and expandedList from the base ViewHolder are
     * left unassigned.
     */
    static class TimesheetViewHolder extends ViewHolder
    {
        TextView name;
        TextView duration;
        TextView timesheetActivityName;
        TextView attachedTo;

        TextView edit;
    }

    @Override
    protected void initExpand() {
        final CalendarView calendarView = mCalendarView;
        final TimesheetViewHolder holder = (TimesheetViewHolder) mHolder;

        // listeners
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing listener turns the edit click into a no-op.
                if (mListener != null)
                    mListener.onEditClicked(calendarView.getPrimaryKey());
            }
        });
    }

    @Override
    protected void initUI() {
        final TimesheetViewHolder holder = (TimesheetViewHolder)mHolder;
        final CalendarView calendarView = mCalendarView;

        holder.name.setText(mCalendarView.getName());
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onTitleClicked(calendarView.getPrimaryKey());
            }
        });

        // name of the entry this timesheet is attached to
        if (calendarView.getParentEntry() != null) {
            // Shows the parent entry's name; without a parent the row is hidden, which also resets
            // a recycled card.
            holder.attachedTo.setText(calendarView.getParentEntry().getName());
            holder.attachedTo.setVisibility(View.VISIBLE);

        }
        else {
            holder.attachedTo.setVisibility(View.GONE);
        }

        // Only set when the activity name is non-empty; cleared otherwise.
        if(!TextUtils.isEmpty(calendarView.getActivityName()))
            holder.timesheetActivityName.setText(calendarView.getActivityName());
        else
            holder.timesheetActivityName.setText("");

        // duration
        if (calendarView.getDuration() != null) {
            // The total hours from the entry's Duration are turned into text by ViewHolder's
            // helper.
            Duration duration = calendarView.getDuration();

            // Formats the duration's total hours. When there is no duration, the text is cleared.
            String durationString = ViewHelper.formatHoursDuration(duration.getTotalHours());
            holder.duration.setText(durationString);
            holder.duration.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        else {
            // Clearing matters on a recycled card that last showed an entry with a duration.
            holder.duration.setText("");
        }
    }

    @Override
    protected int getLayoutCardInner() {
        return R.layout.card_timesheet_inner;
    }

    @Override
    protected int getLayoutContextualActions() {
        return R.layout.card_timesheet_contextual_actions;
    }

    @Override
    protected ViewHolder initViewHolder(View convertView)
    {
        TimesheetViewHolder holder = new TimesheetViewHolder();
        holder.name = (TextView)convertView.findViewById(R.id.name);
        holder.duration = (TextView)convertView.findViewById(R.id.duration);
        holder.timesheetActivityName = (TextView)convertView.findViewById(R.id.timesheet_activity);
        holder.attachedTo = (TextView)convertView.findViewById(R.id.attached_to_name);

        holder.edit = (TextView)convertView.findViewById(R.id.edit);

        mHolder = holder;

        // Returns the holder just stored in mHolder, typed as the base ViewHolder.
        return mHolder;
    }
}
