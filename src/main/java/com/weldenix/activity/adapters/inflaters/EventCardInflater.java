/*
 * Binds a calendar event to a card. initViewHolder looks up the event layout's views and stores
 * them in the inherited mHolder, and initUI then fills them from the inherited mCalendarView.
 * Title clicks, and edit clicks outside detailed mode, are forwarded to the inherited mListener
 * with the event's primary key. The two getLayout overrides supply the layouts, and expanding adds
 * nothing for events.
 */
package com.weldenix.activity.adapters.inflaters;

import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.DescriptionView;
import com.weldenix.activity.widgets.EntityLinkView;

public class EventCardInflater extends CardInflater {

    static class EventViewHolder extends ViewHolder{
        TextView name;
        EntityLinkView companyName;
        TextView duration;
        DescriptionView descriptionView;
        View divider;
        TextView add;
        TextView edit;

        ImageView priorityFlag;
        TextView moreHide;
    }

    /**
     * Every click handler here checks this listener for null, so clicks are ignored until it is
     * set.
     */
    public void setCardListener(OnAddEntryCardListener listener) {
        mListener = listener;
    }

    public EventCardInflater(boolean willConnectToNetwork, boolean isDetailed, SpiceManager spiceManager){
        super(willConnectToNetwork, isDetailed, spiceManager);
    }

    @Override
    protected int getLayoutCardInner() {
        return R.layout.card_event_inner;
    }

    @Override
    protected int getLayoutContextualActions() {
        return R.layout.card_event_contextual_actions;
    }

    @Override
    protected void initUI() {
        // The cast assumes mHolder was built by this class's initViewHolder; a holder from another
        // inflater would throw ClassCastException.
        final EventViewHolder holder = (EventViewHolder) mHolder;
        final CalendarView calendarView = mCalendarView;

        // title
        holder.name.setText(calendarView.getName());
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onTitleClicked(calendarView.getPrimaryKey());
                }
            }
        });

        // duration
        if (calendarView.isAllDay()) {
            // All-day events show a fixed label. Otherwise the start and end UTC strings are
            // formatted as a range, and that text is handed to setTextFieldGoneIfEmpty.
            holder.duration.setText("All Day");
        } else {
            ViewHelper.setTextFieldGoneIfEmpty(holder.duration, DateTimeUtils2.formatRangeFromUtc(mContext, calendarView.getStartUtcString(), calendarView.getEndUtcString()));
        }

        // related param
        if (calendarView.getRelation() != null) {
            holder.companyName.bind(calendarView.getRelation(), spiceManager);
            holder.companyName.setVisibility(View.VISIBLE);
        } else {
            holder.companyName.setVisibility(View.GONE);
        }

        // description
        holder.descriptionView.bind(calendarView.getDescriptionHtml());
        // The HTML form is bound, but the divider follows the plain read-only text and is shown
        // only when that text is non-empty.
        if (TextUtils.isEmpty(calendarView.getDescriptionPlainReadOnly())) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        // priority
        if (calendarView.getPriorityObject() != null) {
            // A priority value of 0 hides the flag, and any other value shows it tinted with the
            // priority colour using MULTIPLY. With no priority object at all, the flag keeps
            // whatever visibility it already had.
            if (calendarView.getPriorityObject().getValue() == 0) {
                holder.priorityFlag.setVisibility(View.GONE);
            } else {
                holder.priorityFlag.setVisibility(View.VISIBLE);
                holder.priorityFlag.setColorFilter(calendarView.getPriorityObject().getColor(), PorterDuff.Mode.MULTIPLY);
            }
        }

        // bottom bar
        if (!isDetailed) {
            // Edit gets a listener only outside detailed mode; in detailed mode this method
            // attaches none.
            holder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onEditClicked(calendarView.getPrimaryKey());
                    }
                }
            });
        }
    }

    /**
     * Event cards load no extra sections when expanded, so this override does nothing.
     */
    @Override
    protected void initExpand() {
    }

    @Override
    public ViewHolder initViewHolder(View rootView) {
        EventViewHolder holder = new EventViewHolder();
        holder.name = (TextView) rootView.findViewById(R.id.name);
        holder.companyName  = (EntityLinkView) rootView.findViewById(R.id.company_name);
        holder.duration     = (TextView) rootView.findViewById(R.id.duration);
        holder.descriptionView    = (DescriptionView) rootView.findViewById(R.id.description_view);
        holder.priorityFlag     = (ImageView) rootView.findViewById(R.id.priority_flag);

        holder.moreHide         = (TextView) rootView.findViewById(R.id.more_hide_text);
        holder.divider          = rootView.findViewById(R.id.divider);
        holder.edit             = (TextView) rootView.findViewById(R.id.edit);
        holder.add              = (TextView) rootView.findViewById(R.id.add);

        // The holder is stored in the inherited field as well as returned, because initUI reads it
        // back from mHolder.
        mHolder = holder;
        return holder;
    }
}
