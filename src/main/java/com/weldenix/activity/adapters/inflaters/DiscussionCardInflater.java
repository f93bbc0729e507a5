/*
 * Renders Discussion2 items as cards, either inside a ViewInflaterAdapter list through inflate or
 * into an existing view through initView. inflate reuses recycled views by keeping the holder in
 * the view tag, sets the background from the read state, then hands off to initUI. initUI binds
 * the title with its click callback, the owner avatar and the HTML-stripped note. It also binds
 * the creation time, a request/response label and the attached entry link. The SpiceManager is
 * kept only when network use is allowed; otherwise null is passed on to the avatar binding.
 */
package com.weldenix.activity.adapters.inflaters;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.ViewInflaterAdapter;
import com.weldenix.activity.models.Discussion2;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.widgets.EntityLinkView;
import com.weldenix.activity.widgets.EntryLinkView;

import java.util.Date;

import org.jsoup.Jsoup;

public class DiscussionCardInflater implements ViewInflaterAdapter.ViewInflater<Discussion2> {
    private static final String TAG = DiscussionCardInflater.class.getSimpleName();

    public static final int TYPE_DISC = 3;

    private SpiceManager spiceManager;
    private Boolean isDetailed;

    /**
     * When willConnectToNetwork is false, spiceManager stays null, and that null is what
     * ownerImage.bind receives.
     */
    public DiscussionCardInflater(boolean willConnectToNetwork, boolean isDetailed, SpiceManager spiceManager) {
        if (willConnectToNetwork) {
            this.spiceManager = spiceManager;
        }
        this.isDetailed = isDetailed;
    }

    private CardListener mListener;

    public interface CardListener {
        void onEditClicked(int taskID);

        void onReplyClicked(int notationID, EntrySearchResponse entry);

        void onTitleClicked(int notationID);
    }

    public void setCardListener(CardListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Binds outside the adapter. A fresh holder is built on every call and not cached in the tag,
     * and the background is left as it is.
     */
    public void initView(final Discussion2 discussion, View rootView, Context context) {
        ViewHolder holder = initViewHolder(rootView);
        initUI(discussion, holder, context);
    }

    @Override
    public View inflate(final ViewInflaterAdapter<Discussion2> adapter, final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Standard recycling: a new view gets its holder built and stored in the tag, while a
        // recycled view reads the holder back from that tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(adapter.getContext()).inflate(R.layout.card_discussion_inner, parent, false);
            holder = initViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Discussion2 discussion = adapter.getItem(position);
        // Both branches set the background, so a recycled view never keeps the read or unread look
        // of its previous item.
        if (discussion.isRead()) {
            convertView.setBackgroundColor(adapter.getContext().getResources().getColor(R.color.gray_secondary_bg));
        } else {
            convertView.setBackgroundResource(R.drawable.bg_card_field);
        }
        initUI(discussion, holder, adapter.getContext());
        return convertView;
    }

    private void initUI(final Discussion2 discussion, ViewHolder holder, Context context) {
        holder.name.setText(discussion.getName());
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onTitleClicked(discussion.getNotationID());
                }
            }
        });

        // INVISIBLE rather than GONE keeps the avatar's space, so rows without an owner stay
        // aligned.
        if (discussion.getOwner() != null) {
            holder.ownerImage.bind(discussion.getOwner(), spiceManager);
            holder.ownerImage.setVisibility(View.VISIBLE);
        } else {
            holder.ownerImage.setVisibility(View.INVISIBLE);
        }

        holder.description.setText("");
        // a root discussion shows its latest reply when it has one
        Discussion2 discussionObj;
        // The default source is a copy of the item itself, so note and date describe this
        // discussion unless the root case below replaces it.
        discussionObj=discussion.createCopy();
        if (discussion.isRoot()) {
            if (discussion.getLastReply() != null) {
                discussionObj= discussion.getLastReply();
            }
        }
        if (!TextUtils.isEmpty(discussionObj.getNote())) {
            // Jsoup parses the note as HTML and text() keeps only its readable text, so markup
            // never reaches the TextView.
            holder.description.setText(Jsoup.parse(discussionObj.getNote()).text());
            holder.description.setVisibility(View.VISIBLE);
        }else {
            holder.description.setVisibility(View.GONE);
        }

        String elapsedMinsAgo="";
        // The server date string is parsed before formatting. Without one, the time stays empty
        // and the recycled view's old value is cleared.
        if (discussionObj.getDateCreatedString()!=null){
            Date date = DateTimeUtils2.serverToDate(discussionObj.getDateCreatedString());
            elapsedMinsAgo = DateTimeUtils2.formatRelativeToNow(context, date.getTime());
        }

        holder.timeFromLastModified.setText(elapsedMinsAgo);

        // Builds the label in order: a plain "RESPONSE " prefix, then the localized request text
        // with a red span over its full length. An item that is both shows both parts. An item
        // that is neither gets empty text, which clears the recycled label.
        String requestString = context.getString(R.string.request);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        SpannableString requestSpannable = new SpannableString(requestString);
        requestSpannable.setSpan(new ForegroundColorSpan(Color.RED), 0, requestString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (discussion.isResponse()) {
            spannableStringBuilder.append("RESPONSE ");
        }
        if (discussion.isRequest()) {
            spannableStringBuilder.append(requestSpannable);
        }
        holder.labelRequestResponse.setText(spannableStringBuilder);
        // The link is bound only when an entry exists. Otherwise it is removed from layout.
        if (discussion.getAttachTo()==null){
            holder.attachedTo.setVisibility(View.GONE);
        }else {
            holder.attachedTo.bind(discussion.getAttachTo());
            holder.attachedTo.setVisibility(View.VISIBLE);
        }

    }


    public ViewHolder initViewHolder(View convertView) {
        // initialise holder class
        ViewHolder holder = new ViewHolder();

        holder.name = (TextView) convertView.findViewById(R.id.discussion_name);
        holder.labelRequestResponse = (TextView) convertView.findViewById(R.id.label);
        holder.attachedTo = ((EntryLinkView) convertView.findViewById(R.id.attached_to));
        holder.description = (TextView) convertView.findViewById(R.id.description);
        holder.timeFromLastModified = (TextView) convertView.findViewById(R.id.time_elapsed);


        holder.ownerImage = (EntityLinkView) convertView.findViewById(R.id.owner_image);
        // The display type is set once, when the holder is created, so every later bind shows only
        // the avatar.
        holder.ownerImage.setDisplayType(EntityLinkView.DisplayType.AvatarOnly);

        return holder;
    }


    /**
     * Cached child views for one discussion card, stored in the view tag by inflate.
     */
    static class ViewHolder {
        TextView name;
        TextView labelRequestResponse;
        EntryLinkView attachedTo;
        TextView description;
        EntityLinkView ownerImage;
        TextView timeFromLastModified;
    }
}
