/*
 * Binds a project entry (a CalendarView) into a card. initViewHolder looks up the card's child
 * views once and stores them in mHolder. initUI writes the name, related entity, stage,
 * description, last-modified time, progress and priority into those views. initExpand clears the
 * sub-item list and wires the expand rows and the edit and add buttons. Both initUI and initExpand
 * cast mHolder to ProjectViewHolder and read mCalendarView, so initViewHolder must have run on
 * this inflater first. The progress bar shares the stage colour, or gray when the stage gives
 * none.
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
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.DescriptionView;
import com.weldenix.activity.widgets.EntityLinkView;
import com.weldenix.activity.widgets.InitiateExpandView;

public class ProjectCardInflater extends CardInflater
{
	private static final String TAG = ProjectCardInflater.class.getSimpleName();

	/**
	 * Caches the project card's child views so a recycled row is bound without repeating
	 * findViewById; expandContainer and expandedList are not declared here and come from the base
	 * ViewHolder.
	 */
	static class ProjectViewHolder extends ViewHolder
    {
        TextView projectName;
        EntityLinkView companyName;
        TextView stage;
        ProgressBar progressBar;
        DescriptionView descriptionView;
        TextView timeFromLastModified;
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

    public ProjectCardInflater(boolean willConnectToNetwork, boolean isDetailed, SpiceManager spiceManager)
    {
        super(willConnectToNetwork, isDetailed, spiceManager);
    }

    /**
     * The add button's handler casts mListener back to OnAddEntryCardListener, so setting the
     * listener through this method keeps that cast valid.
     */
    public void setProjectCardListener(OnAddEntryCardListener onAddCardListener)
    {
        mListener = onAddCardListener;
    }

	@Override
	protected void initUI()
	{
        // Copied into finals because the anonymous click handlers capture them; each binding
        // installs fresh handlers that point at the entry bound by that call.
        final ProjectViewHolder holder = (ProjectViewHolder) mHolder;
        final CalendarView calendarView = mCalendarView;

		holder.projectName.setText(calendarView.getName());
        holder.projectName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that arrive before a listener is set are ignored rather than throwing.
                if (mListener != null)
                    mListener.onTitleClicked(calendarView.getPrimaryKey());
            }
        });

        // Both branches set visibility explicitly because a recycled card may still show the link
        // from the entry it held before.
        if (calendarView.getRelation() != null) {
            holder.companyName.bind(calendarView.getRelation(), spiceManager);
            holder.companyName.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.companyName.setVisibility(View.GONE);
        }

        // Fallback tint for the progress bar, kept when the stage is null, its label is empty, or
        // its colour string is empty.
        int defaultColor = mContext.getResources().getColor(R.color.gray_primary);
        int color = defaultColor;

        EntryCustomStage projStage = calendarView.getProjectStage();
        if (projStage != null) {
            // An empty or null label hides the stage and skips the colour check, so the bar stays
            // gray even if a colour is present.
            if (TextUtils.isEmpty(projStage.getLabel())) {
                holder.stage.setVisibility(View.GONE);
            }
            else {
                // show the stage label
                holder.stage.setVisibility(View.VISIBLE);
                holder.stage.setText(projStage.getLabel());

                // Emptiness is tested on the colour string, but the int from getColor is what is
                // applied; both the text and the bar use it.
                if (!TextUtils.isEmpty(projStage.getColour())) {
                    // stage has an explicit color so use it
                    color = projStage.getColor();

                    holder.stage.setTextColor(color);

                    // tint the stage's left compound drawable with the stage colour as well
                    Drawable d = holder.stage.getCompoundDrawables()[0];
                    // mutate() gives this view its own drawable state, so the SRC_IN tint, which
                    // keeps the icon's shape but replaces its colour, does not spread to other
                    // views that share the same resource. Index 0 is null when the label has no
                    // left drawable.
                    if (d != null)
                        d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);

                }
            }
        }
        else {
            holder.stage.setVisibility(View.GONE);
        }

        // Registers this inflater to be told when the description is toggled.
        holder.descriptionView.bind(calendarView.getDescriptionHtml());
        holder.descriptionView.setDescriptionToggledListener(this);

        // Stays empty when there is no last-modified date, and is reused for the detailed elapsed
        // field below.
        String elapsed = "";
        if (calendarView.getDateLastModified() != null)
        {
            // time since last modified
            elapsed = DateTimeUtils2.formatRelativeToNow(mContext, calendarView.getDateLastModified().getTime());
            holder.timeFromLastModified.setText(elapsed);
        }

        // percent complete
        Drawable d = holder.progressBar.getProgressDrawable();
        // MULTIPLY scales each pixel by the colour; a white fill, for example, comes out exactly
        // in the stage colour.
        d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        // Wraps the tinted fill so that the bar's level, which follows its progress, reveals only
        // a left-anchored horizontal slice of it.
        ClipDrawable clipDrawable = new ClipDrawable(d, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        holder.progressBar.setProgressDrawable(clipDrawable);
        holder.progressBar.setBackground(mContext.getResources().getDrawable(R.drawable.progressbar));
        // ProgressBar skips setProgress when the value is unchanged, so the reset to 0 forces the
        // new ClipDrawable's level to update. For example, a recycled bar already at 40 being
        // bound to another entry at 40 would otherwise leave the new drawable unclipped at its
        // initial level. With the default max of 100, a value of 40 shows the left 40%.
        holder.progressBar.setProgress(0);
        holder.progressBar.setProgress(calendarView.getPercentComplete());

        // Written again unconditionally so a card whose entry has no last-modified date shows an
        // empty string instead of the previous entry's time.
        holder.timeFromLastModified.setText(elapsed);

        // priority flag
        if (calendarView.getPriorityObject() != null) {
            // A priority value of 0 hides the flag. When there is no priority object, the flag is
            // hidden as well.
            if (calendarView.getPriorityObject().getValue() == 0) {
                // hidden
                holder.priorityFlag.setVisibility(View.GONE);
            }
            else {
                holder.priorityFlag.setVisibility(View.VISIBLE);
                // The priority's own colour multiplies the flag image, so each priority level
                // tints the same icon differently.
                holder.priorityFlag.setColorFilter(calendarView.getPriorityObject().getColor(), PorterDuff.Mode.MULTIPLY);
            }
        }
        else {
            holder.priorityFlag.setVisibility(View.GONE);
        }

        // In the detailed layout the expand row is hidden and the label and value panels are
        // shown; the elapsed field reuses the last-modified text and the deadline comes from the
        // end UTC string formatted as a numeric date. In the non-detailed layout these views are
        // left untouched.
        if (isDetailed)
        {
            holder.expandContainer.setVisibility(View.GONE);
            holder.detailLabels.setVisibility(View.VISIBLE);
            holder.detailValues.setVisibility(View.VISIBLE);

            holder.elapsed.setText(elapsed);
            ViewHelper.setTextFieldGoneIfEmpty(
                    holder.deadline,
                    DateTimeUtils2.formatDateTimeFromUtcString(mContext, calendarView.getEndUtcString(), DateTimeUtils2.FORMAT_DATE_NUMERIC)
            );
        }
	}

    @Override
	protected ViewHolder initViewHolder(View convertView)
	{
        // Each cast assumes the layout's id refers to a view of that type, otherwise a
        // ClassCastException is thrown. The holder is also stored in mHolder, which is what initUI
        // and initExpand read.
        ProjectViewHolder holder = new ProjectViewHolder();

		holder.projectName = (TextView)convertView.findViewById(R.id.project_name);
        holder.companyName = (EntityLinkView)convertView.findViewById(R.id.company_name);
        holder.stage = (TextView)convertView.findViewById(R.id.project_stage);
		holder.progressBar = (ProgressBar)convertView.findViewById(R.id.progress);
		holder.descriptionView = (DescriptionView)convertView.findViewById(R.id.description_view);
		holder.timeFromLastModified = (TextView)convertView.findViewById(R.id.project_time_elapsed);
		holder.priorityFlag = (ImageView)convertView.findViewById(R.id.priority_flag);
        holder.moreHide = (TextView)convertView.findViewById(R.id.more_hide_text);

        holder.expandContainer = (LinearLayout)convertView.findViewById(R.id.expand_container);
        holder.expandProjects = (InitiateExpandView)convertView.findViewById(R.id.expand_projects);
        holder.expandTasks = (InitiateExpandView)convertView.findViewById(R.id.expand_tasks);
        holder.expandDiscussions = (InitiateExpandView)convertView.findViewById(R.id.expand_discussions);
        holder.expandAttachments = (InitiateExpandView)convertView.findViewById(R.id.expand_attachments);
        holder.expandedList = (LinearLayout)convertView.findViewById(R.id.expanded_list_container);

        holder.detailLabels = (RelativeLayout)convertView.findViewById(R.id.proj_detail_labels);
        holder.detailValues = (RelativeLayout)convertView.findViewById(R.id.proj_detail_values);

        holder.elapsed = (TextView)convertView.findViewById(R.id.proj_mins_ago);
        holder.deadline = (TextView)convertView.findViewById(R.id.proj_deadline);

        holder.edit = (TextView)convertView.findViewById(R.id.edit);
        holder.add = (TextView)convertView.findViewById(R.id.add);

        mHolder = holder;

        return holder;
	}

	@Override
	protected int getLayoutCardInner()
	{
		return R.layout.card_project_inner;
	}

	@Override
	protected int getLayoutContextualActions() {
		return R.layout.card_project_contextual_actions;
	}

    @Override
    protected void initExpand() {
        final CalendarView calendarView = mCalendarView;
        final ProjectViewHolder holder = (ProjectViewHolder) mHolder;

        // Hide container that will house all the showing of sub items
        holder.expandedList.setVisibility(View.GONE);
        // Emptied so that rows added while a recycled card was bound to another entry do not
        // remain under this one.
        holder.expandedList.removeAllViews();

        // Subprojects
        retrieveAndDisplayCalendarView(calendarView,
                ECalendarDataType.Project.getType(),
                1,
                "subProjects-",
                holder.expandProjects,
                calendarView.getSubProjs());

        // SubTasks
        retrieveAndDisplayCalendarView(calendarView,
                ECalendarDataType.ToDo.getType(),
                2,
                "subTasks-",
                holder.expandTasks,
                calendarView.getSubTasks());

        // Discussions go through a separate helper that takes only the entry and its row. The
        // three rows around it pass a data type, a numeric code, a key prefix, the row view and
        // the entry's already loaded child list.
        retrieveAndDisplayNotation(calendarView, holder.expandDiscussions);

        retrieveAndDisplayCalendarView(calendarView,
                ECalendarDataType.Document.getType(),
                4,
                "subDocs-",
                holder.expandAttachments,
                calendarView.getSubDocs());

        // listeners
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onEditClicked(calendarView.getPrimaryKey());
            }
        });

        // Builds an EntrySearchResponse from the entry on each click and passes it with the key, a
        // null third argument and the entry's relation; the cast relies on mListener having been
        // set through setProjectCardListener.
        holder.add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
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
}
