/*
 * Binds an expense entry to a card. initViewHolder caches the layout's views in the inherited
 * mHolder, and initUI fills name, amount, relation, parent entry, owner avatar and last-modified
 * time from mCalendarView. initExpand sets up the discussion and attachment sections and the edit
 * and add actions. In detailed mode the expand buttons give way to label and value blocks. The
 * owner avatar loads through the SpiceManager, and the image view's tag ties each response to the
 * request that is still current, so a reused view does not show an earlier expense's picture.
 */
package com.weldenix.activity.adapters.inflaters;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.R;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.network.requests.ImageRequest;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.EntryLinkView;
import com.weldenix.activity.widgets.InitiateExpandView;

public class ExpenseCardInflater extends CardInflater {

    static class ExpenseViewHolder extends ViewHolder {
        TextView taskName;
        TextView amount;

        TextView entity;
        EntryLinkView attachedTo;

        TextView timeFromLastModified;      //non-detailed view
        LinearLayout expandContainer;        //non-detailed view

        InitiateExpandView expandProjects;
        InitiateExpandView expandTasks;
        InitiateExpandView expandDiscussions;
        InitiateExpandView expandAttachments;
        LinearLayout expandedList;         //holds all dynamically created cards

        RelativeLayout detailLabels;        //detailed view
        RelativeLayout detailValues;        //detailed view
        TextView elapsed; //detailed view

        // contextual
        ImageView ownerImage;

        TextView edit;
        TextView add;
    }

    /**
     * The listener is used through two casts: title clicks need an ExpenseCardListener and add
     * clicks an OnAddEntryCardListener. An object that is not an ExpenseCardListener fails on the
     * first title click.
     */
    public void setCardListener(OnAddEntryCardListener listener) {
        mListener = listener;
    }


    public ExpenseCardInflater(boolean willConnectToNetwork, boolean isDetailed, SpiceManager spiceManager){
        super(willConnectToNetwork, isDetailed, spiceManager);
    }


    @Override
    protected int getLayoutCardInner() {
        return R.layout.card_expense_inner;
    }

    @Override
    protected int getLayoutContextualActions() {
        return R.layout.card_project_contextual_actions;
    }

    @Override
    protected void initExpand() {
        final CalendarView calendarView = mCalendarView;
        ExpenseViewHolder holder = (ExpenseViewHolder) mHolder;

        // The list is hidden and emptied first so cards from an earlier binding do not remain.
        holder.expandedList.setVisibility(View.GONE);
        holder.expandedList.removeAllViews();

        // Discussions and attachments are the two sections filled here, each through an inherited
        // CardInflater helper tied to its expand view.
        retrieveAndDisplayNotation(calendarView, holder.expandDiscussions);
        retrieveAndDisplayCalendarView(calendarView, ECalendarDataType.Document.getType(), 4, "subDocs-", holder.expandAttachments, calendarView.getSubDocs());


        // Edit and add are wired here rather than in initUI, so they respond only after initExpand
        // has run for this binding.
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
                    // The expense's own entry header goes to the add callback, and the last two
                    // arguments are null.
                    EntrySearchResponse entryHeader = calendarView.extractEntry();
                    ((OnAddEntryCardListener) mListener).onAddClicked(calendarView.getPrimaryKey(), entryHeader, null, null);
                }
            }
        });
    }

    @Override
    protected void initUI() {
        ExpenseViewHolder holder = (ExpenseViewHolder) mHolder;
        final CalendarView calendarView = mCalendarView;

        holder.taskName.setText(calendarView.getName());
        holder.taskName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Title clicks pass the last-modified date string along with the primary key.
                if (mListener != null) {
                    ((ExpenseCardListener) mListener).onExpenseClicked(calendarView.getPrimaryKey(), calendarView.getDateLastModifiedString());
                }
            }
        });


        // Clearing the tag first means a request still in flight for this view can no longer set
        // its bitmap, because AvatarRequestListener applies a result only while the tag points to
        // itself.
        holder.ownerImage.setTag(null);
        if (calendarView.getOwner() != null) {
            AvatarRequestListener listener = new AvatarRequestListener(holder.ownerImage);
            holder.ownerImage.setTag(listener);
            ImageRequest aRequest = new ImageRequest(calendarView.getOwner().getEntityID(), 64, 64);
            // spiceManager must be non-null whenever the expense has an owner. The 64x64 avatar
            // then arrives through the listener; without an owner, the image is cleared at once.
            spiceManager.execute(aRequest, aRequest.getCacheKey(), aRequest.getCacheDuration(), listener);
        } else {
            holder.ownerImage.setImageDrawable(null);
        }

        holder.amount.setText(ViewHelper.formatCurrencyString(calendarView.getAmount(), true));

        if (calendarView.getRelation() != null) {
            holder.entity.setText(calendarView.getRelation().getName());
            holder.entity.setVisibility(View.VISIBLE);
        } else {
            holder.entity.setVisibility(View.GONE);
        }

        if (calendarView.getParentEntry() != null) {
            holder.attachedTo.bind(calendarView.getParentEntry());
            holder.attachedTo.setVisibility(View.VISIBLE);
        } else {
            holder.attachedTo.setVisibility(View.GONE);
        }

        // time elapsed since last modified, empty if unknown
        String elapsedStr = "";
        // A missing last-modified date leaves the text empty rather than hiding the row. The same
        // string is reused for the detailed value below.
        if (calendarView.getDateLastModified() != null) {
            elapsedStr = DateTimeUtils2.formatRelativeToNow(mContext, calendarView.getDateLastModified().getTime());
        }
        holder.timeFromLastModified.setText(elapsedStr);

        // the detailed view shows labels and values instead of the expand buttons
        if (isDetailed) {
            // Only detailed mode changes visibility here. In the other mode these views keep
            // whatever visibility the layout or an earlier binding gave them.
            holder.expandContainer.setVisibility(View.GONE);        //hide the initiate buttons
            holder.detailLabels.setVisibility(View.VISIBLE);        //show the labels
            holder.detailValues.setVisibility(View.VISIBLE);        //show the values
            holder.elapsed.setVisibility(View.VISIBLE);       //show the last modified time
            holder.elapsed.setText(elapsedStr);   //set elapsed
        }
    }

    @Override
    public ViewHolder initViewHolder(View rootView) {
        ExpenseViewHolder holder = new ExpenseViewHolder();
        holder.taskName = (TextView) rootView.findViewById(R.id.project_name);
        holder.amount = (TextView) rootView.findViewById(R.id.amount);
        holder.entity = (TextView) rootView.findViewById(R.id.entity);
        holder.attachedTo = (EntryLinkView) rootView.findViewById(R.id.attached_to);

        holder.timeFromLastModified = (TextView) rootView.findViewById(R.id.project_time_elapsed);
        holder.expandContainer      = (LinearLayout)rootView.findViewById(R.id.expand_container);

        holder.expandDiscussions    = (InitiateExpandView) rootView.findViewById(R.id.expand_discussions);
        holder.expandAttachments    = (InitiateExpandView) rootView.findViewById(R.id.expand_attachments);

        holder.expandedList         = (LinearLayout) rootView.findViewById(R.id.expanded_list_container);

        // for detailed views
        holder.detailLabels = (RelativeLayout) rootView.findViewById(R.id.proj_detail_labels);
        holder.detailValues = (RelativeLayout) rootView.findViewById(R.id.proj_detail_values);
        holder.elapsed      = (TextView)rootView.findViewById(R.id.proj_mins_ago);  //the value

        holder.ownerImage = (ImageView) rootView.findViewById(R.id.owner_image);
        holder.edit = (TextView) rootView.findViewById(R.id.edit);
        holder.add = (TextView) rootView.findViewById(R.id.add);

        // The holder is stored in mHolder as well as returned, since initUI and initExpand read it
        // back and cast it to ExpenseViewHolder.
        mHolder = holder;
        return holder;
    }

    /**
     * Holds the target ImageView given at creation, and sets the avatar only while that view is
     * still bound to this listener. Failures are ignored, leaving the current image.
     */
    private class AvatarRequestListener implements RequestListener<Bitmap> {

        private ImageView mImageView;
        public AvatarRequestListener(ImageView ownerImage) {
            mImageView = ownerImage;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }

        @Override
        public void onRequestSuccess(Bitmap bitmap) {
            if (mImageView.getTag() == this) {
                mImageView.setImageBitmap(bitmap);
            }
        }
    }
}
