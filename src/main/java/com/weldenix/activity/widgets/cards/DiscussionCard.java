/*
 * Shows one project discussion as a card with a fixed layout. The constructor keeps the
 * Discussion, and setupInnerViewElements paints the highlight and fills title, icon, note, creator
 * avatar and time since last change. setAvatar lets a caller supply the creator image later, once
 * setup has found that view.
 */
package com.weldenix.activity.widgets.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.models.Discussion;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.widgets.DescriptionView;

import it.gmariotti.cardslib.library.internal.Card;

public class DiscussionCard extends Card {

    private Discussion discussion;

    private ImageView mShape;
    private ImageView mIcon;
    private DescriptionView mContent;
    private TextView mTitle;

    private ImageView mCreatorImage;
    private TextView mElapsed;

    public DiscussionCard(Context context, Discussion discussion) {
        super(context, R.layout.project_discussions_card);

        this.discussion = discussion;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        super.setupInnerViewElements(parent, view);

        mShape = (ImageView) parent.findViewById(R.id.highlight);
        mIcon = (ImageView) parent.findViewById(R.id.icon);
        mTitle = (TextView) parent.findViewById(R.id.name);
        mContent = (DescriptionView) parent.findViewById(R.id.description_view);

        mCreatorImage = (ImageView) parent.findViewById(R.id.owner);
        mElapsed = (TextView) parent.findViewById(R.id.span);

        if (mShape != null) {
            GradientDrawable shapeDrawable = (GradientDrawable) mShape.getBackground();
            // The highlight always uses the fixed light-blue colour rather than a per-item colour.
            shapeDrawable.setColor(mContext.getResources().getColor(R.color.bluelight_primary));
        }

        if (mTitle != null) {
            mTitle.setText(discussion.getName());
        }

        if (mIcon != null) {
            mIcon.setImageResource(R.drawable.ic_discussions);
        }

        mContent.bind(discussion.getNote());

        // Uses the avatar already held by the model; without one the view keeps its current image
        // until setAvatar is called.
        if (mCreatorImage != null && discussion.getAvatar() != null) {
            mCreatorImage.setImageBitmap(discussion.getAvatar());
        }

        // With no last-modified date the elapsed view keeps its existing text.
        if (mElapsed != null && discussion.getDateLastModified() != null) {
            String elapsedTime = DateTimeUtils2.formatRelativeToNow(mContext, discussion.getDateLastModified().getTime());
            mElapsed.setText(elapsedTime);
        }
    }

    public Discussion getDiscussion() {
        return discussion;
    }

    public void setAvatar(Bitmap bitmap) {
        // Before setupInnerViewElements has run, the view is still null and the bitmap is dropped.
        if (mCreatorImage != null) {
            mCreatorImage.setImageBitmap(bitmap);
        }
    }

    @Override
    public int getType() {
        return Constants.CARD_TYPE_NORMAL;
    }

    public int getDiscussionId() {
        return discussion.getId();
    }
}
