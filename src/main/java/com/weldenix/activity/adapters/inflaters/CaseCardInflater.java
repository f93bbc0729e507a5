/*
 * Fills a case card from the inherited calendar item, on top of the shared card behaviour of
 * CardInflater. initViewHolder looks up every child view once and stores the holder in the
 * inherited mHolder. initUI and initExpand then cast that holder back to CaseViewHolder, so
 * initViewHolder must run before either of them. initUI binds the always-visible part: title,
 * relation and owner links, status label, description, last-modified time, priority flag and, in
 * detailed mode, the detail rows. initExpand fills the expandable area with sub-task, discussion
 * and document sections and wires the edit, add and reply actions to the listener.
 */
package com.weldenix.activity.adapters.inflaters;

import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.widgets.DescriptionView;
import com.weldenix.activity.widgets.EntityLinkView;
import com.weldenix.activity.widgets.InitiateExpandView;

public class CaseCardInflater extends CardInflater {
    private static final String TAG = CaseCardInflater.class.getSimpleName();

    public CaseCardInflater(boolean willConnectToNetwork, boolean isDetailed, SpiceManager spiceManager) {
        super(willConnectToNetwork, isDetailed, spiceManager);
    }

    /**
     * Stores the listener in the inherited mListener. The add and reply handlers cast mListener
     * back to CaseCardListener, so setting it through this method keeps those casts valid.
     */
    public void setCardListener(CaseCardListener mListener) {
        this.mListener = mListener;
    }

    @Override
    protected void initExpand() {
        // Copied into a final local so each anonymous click handler keeps the item bound during
        // this call, even if mCalendarView is later replaced when the view is recycled for another
        // item.
        final CalendarView calendarView = mCalendarView;
        CaseViewHolder holder = (CaseViewHolder) this.mHolder;


        // Hides and empties the expanded list first, so a recycled card never shows rows that
        // belong to its previous item.
        holder.expandedList.setVisibility(View.GONE);
        holder.expandedList.removeAllViews();

        // Sub-tasks and documents share one loader. Each call passes its own type code, number,
        // key prefix, target section and current child list. Discussions go through a separate
        // notation loader.
        retrieveAndDisplayCalendarView(calendarView, ECalendarDataType.ToDo.getType(), 2, "subTasks-", holder.expandTasks, calendarView.getSubTasks());
        retrieveAndDisplayNotation(calendarView, holder.expandDiscussions);
        retrieveAndDisplayCalendarView(calendarView, ECalendarDataType.Document.getType(), 4, "subDocs-", holder.expandAttachments, calendarView.getSubDocs());


        // Edit uses only the primary key and a base listener method, so it needs no cast, unlike
        // add and reply below.
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onEditClicked(calendarView.getPrimaryKey());
                }
            }
        });
        holder.add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The entry is built from the item at click time. It is passed with two null
                    // extra arguments.
                    EntrySearchResponse entry = calendarView.extractEntry();
                    ((CaseCardListener) mListener).onAddClicked(calendarView.getPrimaryKey(), entry, null, null);
                }
            }
        });
        holder.reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    ((CaseCardListener) mListener).onReplyClicked(calendarView.getPrimaryKey());
                }
            }
        });
    }

    @Override
    protected void initUI() {
        final CaseViewHolder holder = (CaseViewHolder) this.mHolder;
        final CalendarView calendarView = mCalendarView;

        holder.taskName.setText(calendarView.getName());
        holder.taskName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onTitleClicked(calendarView.getPrimaryKey());
                }
            }
        });

        // Visibility is set from the null checks even while flinging. During a fling the links are
        // shown but not rebound, so the network-backed bind calls only run once scrolling settles.
        toggleViewVisibilityBasedOnData(holder.companyName, calendarView.getRelation());
        toggleViewVisibilityBasedOnData(holder.assignee, calendarView.getOwner());
        if (!isFlinging()) {
            if (calendarView.getRelation() != null) {
                holder.companyName.bind(calendarView.getRelation(), spiceManager);
                holder.companyName.setVisibility(View.VISIBLE);
            }
            if (calendarView.getOwner() != null) {
                holder.assignee.setVisibility(View.VISIBLE);
                holder.assignee.bind(calendarView.getOwner(), spiceManager);
            }
        }


        // Defaults to the gray primary colour. It is replaced only when the stage has a non-empty
        // colour string, and only then is the status text recoloured.
        int color = mContext.getResources().getColor(R.color.gray_primary);
        EntryCustomStage customStage = calendarView.getCaseStatus();
        // The status is hidden in two cases: when the item has no stage, and when the stage label
        // is empty.
        if (customStage != null) {
            if (TextUtils.isEmpty(customStage.getLabel())) {
                holder.status.setVisibility(View.GONE);
            } else {
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setText(customStage.getLabel());
                if (!TextUtils.isEmpty(customStage.getColour())) {
                    color = customStage.getColor();
                    holder.status.setTextColor(color);
                }
            }
        } else {
            holder.status.setVisibility(View.GONE);
        }
        holder.descriptionView.bind(calendarView.getDescriptionHtml());
        // Starts empty so a card without a last-modified date clears the time left by a recycled
        // view.
        String elapsedMinsAgo = "";
        if (calendarView.getDateLastModified() != null) {
            elapsedMinsAgo = DateTimeUtils2.formatRelativeToNow(mContext, calendarView.getDateLastModified().getTime());
        }

        holder.timeFromLastModified.setText(elapsedMinsAgo);

        // A priority value of 0 hides the flag, as does a missing priority object; any other value
        // shows it tinted by MULTIPLY, which leaves transparent pixels transparent.
        if (calendarView.getPriorityObject() != null) {
            if (calendarView.getPriorityObject().getValue() == 0) {
                holder.priorityFlag.setVisibility(View.GONE);
            } else {
                holder.priorityFlag.setVisibility(View.VISIBLE);
                holder.priorityFlag.setColorFilter(calendarView.getPriorityObject().getColor(), PorterDuff.Mode.MULTIPLY);
            }
        } else {
            holder.priorityFlag.setVisibility(View.GONE);
        }

        // Detailed mode swaps the expand area for the label and value rows. The elapsed field
        // repeats the same relative time, and the deadline uses the numeric date format or a fixed
        // placeholder. Outside detailed mode these views are left untouched here.
        if (isDetailed) {
            holder.expandContainer.setVisibility(View.GONE);
            holder.detailLabels.setVisibility(View.VISIBLE);
            holder.detailValues.setVisibility(View.VISIBLE);
            holder.elapsed.setText(elapsedMinsAgo);
            if (calendarView.getDateDue() != null) {
                holder.deadline.setText(DateTimeUtils2.formatDateTime(mContext, calendarView.getDateDue().getTime(), DateTimeUtils2.FORMAT_DATE_NUMERIC));
            } else {
                holder.deadline.setText("NOT SET");
            }
        }

    }

    /**
     * Accepts any object despite the parameter name. Null gives GONE, which removes the view from
     * layout; anything else gives VISIBLE.
     */
    private void toggleViewVisibilityBasedOnData(View view, Object listener) {
        if (listener == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Layout resource ids handed to the base class for the card body and its contextual action
     * bar.
     */
    @Override
    protected int getLayoutCardInner() {
        return R.layout.card_case_inner;
    }

    @Override
    protected int getLayoutContextualActions() {
        return R.layout.card_case_contextual_actions;
    }

    /**
     * Each cast must match the widget type declared in the layouts, or findViewById results will
     * throw on cast. The holder is also written to the shared mHolder, so the most recent call
     * decides which view initUI and initExpand operate on.
     */
    @Override
    public CardInflater.ViewHolder initViewHolder(View convertView) {
        CaseViewHolder holder = new CaseViewHolder();
        holder.taskName = (TextView) convertView.findViewById(R.id.project_name);
        holder.companyName = (EntityLinkView) convertView.findViewById(R.id.company_name);
        holder.status = (TextView) convertView.findViewById(R.id.case_status);
        holder.assignee = (EntityLinkView) convertView.findViewById(R.id.assignee);
        holder.descriptionView = (DescriptionView) convertView.findViewById(R.id.description_view);
        holder.timeFromLastModified = (TextView) convertView.findViewById(R.id.project_time_elapsed);
        holder.priorityFlag = (ImageView) convertView.findViewById(R.id.priority_flag);
        holder.moreHide = (TextView) convertView.findViewById(R.id.more_hide_text);

        holder.expandContainer = (LinearLayout) convertView.findViewById(R.id.expand_container);
        holder.expandProjects = (InitiateExpandView) convertView.findViewById(R.id.expand_projects);
        holder.expandTasks = (InitiateExpandView) convertView.findViewById(R.id.expand_tasks);
        holder.expandDiscussions = (InitiateExpandView) convertView.findViewById(R.id.expand_discussions);
        holder.expandAttachments = (InitiateExpandView) convertView.findViewById(R.id.expand_attachments);
        holder.expandedList = ((LinearLayout) convertView.findViewById(R.id.expanded_list_container));

        holder.detailLabels = (RelativeLayout) convertView.findViewById(R.id.proj_detail_labels);
        holder.detailValues = (RelativeLayout) convertView.findViewById(R.id.proj_detail_values);
        holder.elapsed = (TextView) convertView.findViewById(R.id.proj_mins_ago);
        holder.deadline = (TextView) convertView.findViewById(R.id.proj_deadline);

        holder.edit = (TextView) convertView.findViewById(R.id.edit);
        holder.add = (TextView) convertView.findViewById(R.id.add);
        holder.reply = (TextView) convertView.findViewById(R.id.reply);

        this.mHolder = holder;
        return holder;
    }

    /**
     * Plain field cache for one card view, grouped as header, expand sections, detail rows and
     * action buttons, so repeated binds avoid findViewById.
     */
    static class CaseViewHolder extends CardInflater.ViewHolder {
        TextView taskName;
        EntityLinkView companyName;
        TextView timeFromLastModified;
        DescriptionView descriptionView;
        ImageView priorityFlag;
        TextView status;
        EntityLinkView assignee;

        TextView moreHide;

        InitiateExpandView expandProjects;
        InitiateExpandView expandTasks;
        InitiateExpandView expandDiscussions;
        InitiateExpandView expandAttachments;

        RelativeLayout detailLabels;
        RelativeLayout detailValues;
        TextView elapsed;
        TextView deadline;

        TextView edit;
        TextView add;
        TextView reply;
    }
}
