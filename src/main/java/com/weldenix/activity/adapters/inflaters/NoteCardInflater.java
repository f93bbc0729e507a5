/*
 * Binds a CalendarView note entry to a card by filling in the hooks of the CardInflater base
 * class. It supplies the note's inner and contextual-action layouts and builds a NoteViewHolder
 * that it also stores in mHolder. initUI and initExpand both cast mHolder to NoteViewHolder and
 * read the entry from mCalendarView, so mHolder must hold a holder built here. initUI fills the
 * name, owner avatar, parent link, description and times. initExpand clears the expanded list,
 * hands the discussion row to retrieveAndDisplayNotation and wires the edit and discuss buttons.
 * The listener lives in the base mListener and is cast to NoteCardListener for note-only
 * callbacks.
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
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.network.requests.ImageRequest;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.widgets.DescriptionView;
import com.weldenix.activity.widgets.EntryLinkView;
import com.weldenix.activity.widgets.InitiateExpandView;

public class NoteCardInflater extends CardInflater {

    /**
     * Sets the fetched owner avatar, unless the image view has been bound again since. Failures
     * are ignored.
     */
    private class AvatarRequestListener implements RequestListener<Bitmap> {
        private ImageView mImageView;

        public AvatarRequestListener(ImageView imageView) {
            mImageView = imageView;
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

    /**
     * Adds the note card's own views to the base holder; expandContainer and expandedList come
     * from the base ViewHolder.
     */
    static class NoteViewHolder extends ViewHolder {
        TextView taskName;
        TextView timeFromLastModified;
        EntryLinkView attachedTo;
        DescriptionView descriptionView;

        TextView moreHide;
        InitiateExpandView expandDiscussions;
        RelativeLayout detailLabels;
        RelativeLayout detailValues;
        TextView elapsed;
        ImageView ownerImage;
        TextView deadline;
        TextView bottomEdit;
        TextView bottomDiscuss;
    }

    public NoteCardInflater(boolean willConnectToNetwork, boolean isDetailed,
                            SpiceManager spiceManager) {
        super(willConnectToNetwork, isDetailed, spiceManager);
    }

    /**
     * Storing the listener through this typed setter keeps the later casts of mListener to
     * NoteCardListener valid.
     */
    public void setCardListener(NoteCardListener listener) {
        super.mListener = listener;
    }

    @Override
    protected void initExpand() {
        final CalendarView calendarView = mCalendarView;
        final NoteViewHolder holder = (NoteViewHolder) mHolder;

        holder.expandedList.setVisibility(View.GONE);
        holder.expandedList.removeAllViews();

        retrieveAndDisplayNotation(calendarView, holder.expandDiscussions);

        holder.bottomEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onEditClicked(calendarView.getPrimaryKey());
                }
            }
        });
        // The discuss button passes the entry's primary key together with the entry extracted from
        // the calendar view, so the listener gets both without a lookup.
        holder.bottomDiscuss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    EntrySearchResponse entry = calendarView.extractEntry();
                    ((NoteCardListener) mListener).onDiscussClicked(
                            calendarView.getPrimaryKey(),
                            entry
                    );
                }
            }
        });
    }

    @Override
    protected void initUI() {
        final NoteViewHolder holder = (NoteViewHolder) mHolder;
        final CalendarView calendarView = mCalendarView;

        holder.taskName.setText(calendarView.getName());
        holder.taskName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onTitleClicked(calendarView.getPrimaryKey());
                }
            }
        });
        // A long press on the title opens the editor, like the bottom edit button. Returning true
        // marks the long press as consumed.
        holder.taskName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mListener != null) {
                    ((NoteCardListener) mListener).onEditClicked(calendarView.getPrimaryKey());
                }
                return true;
            }
        });

        // Same guard as the avatar listener: clearing the tag first makes an older request's
        // result miss the tag check, and only the listener stored here may set the image.
        holder.ownerImage.setImageDrawable(null);
        holder.ownerImage.setTag(null);
        if (calendarView.getOwner() != null) {
            AvatarRequestListener listener = new AvatarRequestListener(holder.ownerImage);
            holder.ownerImage.setTag(listener);
            ImageRequest aRequest = new ImageRequest(
                    calendarView.getOwner().getEntityID(),
                    64,
                    64
            );
            spiceManager.execute(aRequest,
                    aRequest.getCacheKey(), aRequest.getCacheDuration(), listener);

        }

        if (calendarView.getParentEntry() != null) {
            holder.attachedTo.bind(calendarView.getParentEntry());
            holder.attachedTo.setVisibility(View.VISIBLE);
        } else {
            holder.attachedTo.setVisibility(View.GONE);
        }

        holder.descriptionView.bind(calendarView.getDescriptionHtml());

        // The same relative string feeds both the header time and, in detailed mode, the elapsed
        // field. It stays empty when the entry has no last-modified date.
        String elapsedTime = "";
        if (calendarView.getDateLastModified() != null) {
            elapsedTime = DateTimeUtils2.formatRelativeToNow(
                    mContext, calendarView.getDateLastModified().getTime());
        }
        holder.timeFromLastModified.setText(elapsedTime);

        // Detailed mode hides the expand row and shows the due date in numeric form, or "NOT SET"
        // when there is none. Non-detailed cards show the expand row instead.
        if (isDetailed) {
            holder.expandContainer.setVisibility(View.GONE);

            holder.detailLabels.setVisibility(View.VISIBLE);
            holder.detailValues.setVisibility(View.VISIBLE);
            holder.elapsed.setText(elapsedTime);

            if (calendarView.getDateDue() != null) {
                holder.deadline.setText(
                        DateTimeUtils2.formatDateTime(
                                mContext, calendarView.getDateDue().getTime(), DateTimeUtils2.FORMAT_DATE_NUMERIC
                        )
                );
            } else {
                holder.deadline.setText("NOT SET");
            }
        } else {
            holder.expandContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inner layout the base class inserts into the card for note entries.
     */
    @Override
    protected int getLayoutCardInner() {
        return R.layout.card_note_inner;
    }

    @Override
    protected int getLayoutContextualActions() {
        return R.layout.card_note_contextual_actions;
    }

    /**
     * Besides returning the holder, this assigns mHolder, which initUI and initExpand read instead
     * of taking a holder argument.
     */
    @Override
    public ViewHolder initViewHolder(View convertView) {
        final NoteViewHolder holder = new NoteViewHolder();
        holder.taskName = (TextView) convertView.findViewById(R.id.project_name);
        holder.attachedTo = (EntryLinkView) convertView.findViewById(R.id.attached_to);
        holder.descriptionView = (DescriptionView) convertView.findViewById(R.id.description_view);
        holder.timeFromLastModified = (TextView) convertView.findViewById(R.id.project_time_elapsed);

        holder.moreHide = (TextView) convertView.findViewById(R.id.more_hide_text);
        holder.expandContainer = (LinearLayout) convertView.findViewById(R.id.expand_container);
        holder.expandDiscussions = (InitiateExpandView)
                convertView.findViewById(R.id.expand_discussions);

        holder.expandedList = (LinearLayout) convertView.findViewById(R.id.expanded_list_container);
        holder.detailLabels = (RelativeLayout) convertView.findViewById(R.id.proj_detail_labels);
        holder.detailValues = (RelativeLayout) convertView.findViewById(R.id.proj_detail_values);
        holder.elapsed = (TextView) convertView.findViewById(R.id.proj_mins_ago);
        holder.ownerImage = (ImageView) convertView.findViewById(R.id.owner_image);
        holder.deadline = (TextView) convertView.findViewById(R.id.proj_deadline);
        holder.bottomDiscuss = (TextView) convertView.findViewById(R.id.discuss);
        holder.bottomEdit = (TextView) convertView.findViewById(R.id.edit);
        mHolder = holder;
        return holder;
    }
}
