/*
 * Binds a task entry into a card, following the project card's structure: initViewHolder caches
 * the views in mHolder, initUI fills them, and initExpand wires the sub-item rows and the edit and
 * add buttons. Recurrence changes two fields. initUI asks DateTimeUtils2 for an RRulePeriod once
 * and, when it gets one, uses that period for the start-date text and a recurrence-adjusted due
 * date. Otherwise it falls back to the entry's own start and due values. initUI and initExpand
 * cast mHolder to TaskViewHolder and read mCalendarView, so initViewHolder has to run first.
 */
package com.weldenix.activity.adapters.inflaters;

import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.RRulePeriod;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.widgets.DescriptionView;
import com.weldenix.activity.widgets.EntityLinkView;
import com.weldenix.activity.widgets.InitiateExpandView;

import java.util.Date;

public class TaskCardInflater extends CardInflater {
    private static final String TAG = TaskCardInflater.class.getSimpleName();

    public TaskCardInflater(boolean willConnectToNetwork, boolean isDetailed, SpiceManager spiceManager) {
        super(willConnectToNetwork, isDetailed, spiceManager);
    }

    /**
     * Per-card view cache. Beyond the project card's fields it adds dueDate; expandContainer and
     * expandedList come from the base ViewHolder.
     */
    static class TaskViewHolder extends ViewHolder
    {
        TextView taskName;
        EntityLinkView companyName;
        TextView stage;
        ProgressBar progressBar;
        DescriptionView descriptionView;
        TextView timeFromLastModified;
        TextView dueDate;
        ImageView priorityFlag;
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
    }

    /**
     * Stores the listener in the shared mListener field; the add button later casts it to
     * OnAddEntryCardListener, which this parameter type keeps valid.
     */
    public void setCardListener(OnAddEntryCardListener onAddCardListener)
    {
        mListener = onAddCardListener;
    }

    /**
     * Binds three rows, for subtasks, discussions and attachments, using the same helpers and
     * codes as the project card; there is no subproject call here.
     */
    @Override
    protected void initExpand() {
        final CalendarView calendarView = mCalendarView;
        final TaskViewHolder holder = (TaskViewHolder) mHolder;

        // Hide container that will house all the showing of sub items
        holder.expandedList.setVisibility(View.GONE);
        // Cleared so rows left from an earlier binding of this recycled card are not shown under
        // the new entry.
        holder.expandedList.removeAllViews();

        // SubTasks
        retrieveAndDisplayCalendarView(calendarView,
                ECalendarDataType.ToDo.getType(),
                2,
                "subTasks-",
                holder.expandTasks,
                calendarView.getSubTasks());

        retrieveAndDisplayNotation(calendarView, holder.expandDiscussions);

        retrieveAndDisplayCalendarView(calendarView,
                ECalendarDataType.Document.getType(),
                4,
                "subDocs-", holder.expandAttachments, calendarView.getSubDocs());

        // listeners
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before any listener is set does nothing.
                if (mListener != null)
                    mListener.onEditClicked(calendarView.getPrimaryKey());
            }
        });

        holder.add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The entry is extracted at click time, so it reflects the CalendarView
                    // captured when initExpand ran for this binding.
                    EntrySearchResponse entry = calendarView.extractEntry();
                    ((OnAddEntryCardListener) mListener).onAddClicked(
                            calendarView.getPrimaryKey(),
                            entry,
                            null,
                            calendarView.getRelation());
                }
            }
        });
    }

    @Override
    protected void initUI()
    {
        final TaskViewHolder holder = (TaskViewHolder) mHolder;
        final CalendarView calendarView = mCalendarView;

        // checking if is recurring task
        RRulePeriod bestPeriod = DateTimeUtils2.getNextRRulePeriod(calendarView);

        // bestPeriod, computed just above before any view is written, is read twice: for the
        // start-date text and for the due-date text.
        holder.taskName.setText(calendarView.getName());
        holder.taskName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onTitleClicked(calendarView.getPrimaryKey());
            }
        });

        // Visibility is set in both branches because a recycled card may still hold the previous
        // entry's link.
        if (calendarView.getRelation() != null) {
            holder.companyName.setVisibility(View.VISIBLE);
            holder.companyName.bind(calendarView.getRelation(), spiceManager);
        }
        else {
            holder.companyName.setVisibility(View.GONE);
        }

        // Gray remains the bar colour unless the stage has both a non-empty label and a non-empty
        // colour string.
        int defaultColor = mContext.getResources().getColor(R.color.gray_primary);
        int color = defaultColor;

        EntryCustomStage projStage = calendarView.getProjectStage();
        if (projStage != null) {
            if (TextUtils.isEmpty(projStage.getLabel())) {
                holder.stage.setVisibility(View.GONE);
            }
            else {
                // show the stage label
                holder.stage.setVisibility(View.VISIBLE);
                holder.stage.setText(projStage.getLabel());

                if (!TextUtils.isEmpty(projStage.getColour())) {
                    // color has a hex string set, so try to get its color
                    color = projStage.getColor();

                    holder.stage.setTextColor(color);

                    // tint the stage's left compound drawable with the stage colour as well
                    Drawable d = holder.stage.getCompoundDrawables()[0];
                    // mutate() keeps the SRC_IN tint on this view's drawable only; a label without
                    // a left drawable returns null at index 0.
                    if (d != null)
                        d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }

        }
        else {
            holder.stage.setVisibility(View.GONE);
        }

        holder.descriptionView.bind(calendarView.getDescriptionHtml());

        // The period's start wins over the entry's start. When neither exists the text stays
        // empty, which also clears a recycled view.
        String timeSinceStart = "";

        if (bestPeriod != null) {
            Date start = DateTimeUtils2.serverToDate(bestPeriod.getStartUtcString());
            timeSinceStart = DateTimeUtils2.formatDateTime(mContext, start.getTime(), DateTimeUtils2.FORMAT_DATE_NUMERIC);
        }
        else if (calendarView.getStartUtcString() != null) {
            Date start = DateTimeUtils2.serverToDate(calendarView.getStartUtcString());
            timeSinceStart = DateTimeUtils2.formatDateTime(mContext, start.getTime(), DateTimeUtils2.FORMAT_DATE_NUMERIC);
        }

        holder.timeFromLastModified.setText(timeSinceStart);

        // percent complete
        Drawable d = holder.progressBar.getProgressDrawable();
        // MULTIPLY scales the fill by the stage colour, or by gray when none applied.
        d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        // The bar sets this wrapper's level from its progress, so only a left-anchored share of
        // the tinted fill is drawn.
        ClipDrawable clipDrawable = new ClipDrawable(d, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        holder.progressBar.setProgressDrawable(clipDrawable);
        holder.progressBar.setBackground(mContext.getResources().getDrawable(R.drawable.progressbar));
        holder.progressBar.setProgress(0);
        // Resetting to 0 first makes setProgress take effect even when the recycled bar already
        // holds the same value, because ProgressBar ignores unchanged values.
        holder.progressBar.setProgress(calendarView.getPercentComplete());

        // priority flag
        if (calendarView.getPriorityObject() != null) {
            // A priority value of 0 hides the flag, as does a missing priority object.
            if (calendarView.getPriorityObject().getValue() == 0) {
                // priority is none, so hide
                holder.priorityFlag.setVisibility(View.GONE);
            }
            else {
                holder.priorityFlag.setVisibility(View.VISIBLE);
                holder.priorityFlag.setColorFilter(calendarView.getPriorityObject().getColor(), PorterDuff.Mode.MULTIPLY);
            }
        }
        else {
            holder.priorityFlag.setVisibility(View.GONE);
        }

        // A due date is shown only when the entry has one. For a task with a period, the due is
        // recomputed for that occurrence, and a null result clears the text.
        if (calendarView.getDateDue() != null) {
            if (bestPeriod != null) {
                Date bestDue = DateTimeUtils2.getBestDueForRecurrence(calendarView, bestPeriod);

                if (bestDue != null) {
                    String dueTimeFormat = DateTimeUtils2.formatTimeAgo(mContext, bestDue);
                    // The label string, a colon and the relative time are joined first, and the
                    // joined text is then passed to String.format as the pattern.
                    holder.dueDate.setText(String.format(mContext.getString(R.string.word_due) + ": " + dueTimeFormat));
                }
                else {
                    holder.dueDate.setText("");
                }
            }

            else {
                // Without a period the entry's stored due date is formatted as it is.
                Date due = calendarView.getDateDue();
                String dueTimeFormat = DateTimeUtils2.formatTimeAgo(mContext, due);
                holder.dueDate.setText(String.format(mContext.getString(R.string.word_due) + ": " + dueTimeFormat));
            }
        }
        else {
            // no due date
            holder.dueDate.setText("");
        }

        // In detailed mode, the elapsed field shows the same start-date text as above rather than
        // a duration. The deadline uses the entry's own due date, not the recurrence-adjusted one,
        // so on a recurring task the two due values can differ.
        if (isDetailed)
        {
            holder.expandContainer.setVisibility(View.GONE);
            holder.detailLabels.setVisibility(View.VISIBLE);
            holder.detailValues.setVisibility(View.VISIBLE);

            holder.elapsed.setText(timeSinceStart);
            if (calendarView.getDateDue() != null) {
                // show deadline
                holder.deadline.setText(
                        DateTimeUtils2.formatDateTime(mContext, calendarView.getDateDue().getTime(), DateTimeUtils2.FORMAT_DATE_NUMERIC)
                );
            }
            else {
                // Literal placeholder shown when the entry has no due date.
                holder.deadline.setText("NOT SET");
            }
        }
    }

    @Override
    protected int getLayoutCardInner() {
        return R.layout.card_task_inner;
    }

    @Override
    protected int getLayoutContextualActions() {
        return R.layout.card_task_contextual_actions;
    }

    /**
     * Declared public with the covariant TaskViewHolder return type. It looks up the same ids as
     * the project card except for due_date and time_elapsed2, so the task layout must define them.
     */
    @Override
    public TaskViewHolder initViewHolder(View convertView)
    {
        TaskViewHolder holder = new TaskViewHolder();

        holder.taskName = (TextView)convertView.findViewById(R.id.project_name);
        holder.companyName = (EntityLinkView)convertView.findViewById(R.id.company_name);
        holder.stage = (TextView)convertView.findViewById(R.id.project_stage);

        // expanded section
        holder.progressBar = (ProgressBar)convertView.findViewById(R.id.progress);
        holder.descriptionView = (DescriptionView)convertView.findViewById(R.id.description_view);
        holder.timeFromLastModified = (TextView)convertView.findViewById(R.id.project_time_elapsed);
        holder.priorityFlag = (ImageView)convertView.findViewById(R.id.priority_flag);
        holder.dueDate = (TextView)convertView.findViewById(R.id.due_date);
        holder.moreHide = (TextView)convertView.findViewById(R.id.more_hide_text);

        holder.expandContainer = (LinearLayout)convertView.findViewById(R.id.expand_container);
        holder.expandedList = (LinearLayout)convertView.findViewById(R.id.expanded_list_container);
        holder.expandProjects = (InitiateExpandView)convertView.findViewById(R.id.expand_projects);
        holder.expandTasks = (InitiateExpandView)convertView.findViewById(R.id.expand_tasks);
        holder.expandDiscussions = (InitiateExpandView)convertView.findViewById(R.id.expand_discussions);
        holder.expandAttachments = (InitiateExpandView)convertView.findViewById(R.id.expand_attachments);

        holder.detailLabels = (RelativeLayout)convertView.findViewById(R.id.proj_detail_labels);
        holder.detailValues = (RelativeLayout)convertView.findViewById(R.id.proj_detail_values);

        holder.elapsed = (TextView)convertView.findViewById(R.id.time_elapsed2);
        holder.deadline = (TextView)convertView.findViewById(R.id.proj_deadline);

        holder.edit = (TextView)convertView.findViewById(R.id.edit);
        holder.add = (TextView)convertView.findViewById(R.id.add);

        // initUI and initExpand read the holder from mHolder, not from this return value.
        mHolder = holder;

        return holder;
    }
}
