/*
 * Renders one activity stream entry as a cardslib card whose layout resource comes from the item,
 * so each view lookup may return null and a view is filled only when that layout has it. The
 * constructor stores the item and a SpiceManager. setupInnerViewElements then copies the item's
 * colour, icon, name, dates, document fields and description into whichever views exist. The owner
 * avatar is fetched through the SpiceManager, and the request is kept in a field so a later bind
 * rejoins a pending download instead of starting a new one; AvatarRequestListener writes the
 * resulting bitmap into the owner image.
 */
package com.weldenix.activity.widgets.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.models.ActivityStreamItem;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.network.requests.ImageRequest;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.DescriptionView;

import it.gmariotti.cardslib.library.internal.Card;

import java.util.Date;

public class ActivityStreamItemCard extends Card {

    private ImageView mHighlight;
    private ImageView mIcon;
    private ImageView mOwnerImage;
    /**
     * Created on the first bind that has an owner and kept across rebinds, so its cache key can be
     * used to rejoin a request still in flight; onRequestNotFound replaces it with a fresh one.
     */
    private ImageRequest avatarRequest;

    private SpiceManager mSpiceManager;
    private TextView mName;

    // Events
    private TextView mSpan;
    private TextView mDuration;
    private TextView mType;
    private TextView mEventDay;
    private TextView mEventDuration;

    // Documents
    private TextView mClientName;
    private TextView mValue;
    private TextView mSize;

    // Projects
    private TextView mProjectTitle;

    private ActivityStreamItem item;

    public ActivityStreamItemCard(Context context, ActivityStreamItem item, SpiceManager spiceManager) {
        // The item chooses the layout, which is why every view below is looked up and null-checked
        // rather than assumed.
        super(context, item.getResLayout());
        this.item = item;
        mSpiceManager = spiceManager;
    }

    @Override
    public int getType() {
        return Constants.CARD_TYPE_NORMAL;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        super.setupInnerViewElements(parent, view);

        mHighlight = (ImageView) parent.findViewById(R.id.highlight);
        mIcon = (ImageView) parent.findViewById(R.id.icon);
        mOwnerImage = (ImageView) parent.findViewById(R.id.owner);
        mName = (TextView) parent.findViewById(R.id.name);

        // Events
        mSpan = (TextView) parent.findViewById(R.id.span);
        mDuration = (TextView) parent.findViewById(R.id.duration);
        mType = (TextView) parent.findViewById(R.id.type);
        mEventDay = (TextView) parent.findViewById(R.id.event_day);
        mEventDuration = (TextView) parent.findViewById(R.id.event_duration);

        // Documents
        mClientName = (TextView) parent.findViewById(R.id.client_name);
        mValue = (TextView) parent.findViewById(R.id.value);
        mSize = (TextView) parent.findViewById(R.id.size);

        if (mHighlight != null) {
            // mutate() gives this view its own copy of the background drawable, so the recolour
            // does not spread to other views loaded from the same drawable resource.
            GradientDrawable shapeDrawable = (GradientDrawable) mHighlight.getBackground().mutate();
            shapeDrawable.setColor(mContext.getResources().getColor(item.getResColor()));
        }
        if (mIcon != null) {
            mIcon.setImageResource(item.getResIcon());
        }
        if (mName != null) {
            mName.setText(item.getName());

            // For every type except these six, the name is tinted with the item's colour; the six
            // keep the layout's own text colour.
            if (item.getType() != ECalendarDataType.Journal.getType()
                    && item.getType() != ECalendarDataType.Subscription.getType()
                    && item.getType() != ECalendarDataType.Product.getType()
                    && item.getType() != ECalendarDataType.Quote.getType()
                    && item.getType() != ECalendarDataType.Invoice.getType()
                    && item.getType() != ECalendarDataType.Disbursement.getType()) {
                mName.setTextColor(mContext.getResources().getColor(item.getResColor()));
            }

            // Modify Lead name if empty.
            if (item.getType() == ECalendarDataType.Lead.getType()
                    && TextUtils.isEmpty(item.getName())) {
                mName.setText("Unnamed Lead");
            }
        }
        DescriptionView descriptionView = (DescriptionView) parent.findViewById(R.id.description_view);
        if (descriptionView != null) {
            descriptionView.bind(item.getDescriptionHtml(), item.getDescription());
        }

        // Events
        if (mSpan != null && item.getDateLastModified() != null) {
            String elapsedTime = DateTimeUtils2.formatRelativeToNow(mContext, item.getDateLastModified().getTime());
            mSpan.setText(elapsedTime);
        }

        if (mDuration != null) {
            ViewHelper.setTextFieldGoneIfEmpty(mDuration, item.getDuration());
        }

        if (mType != null) {
            mType.setText(item.getOfficialName());
            mType.setTextColor(mContext.getResources().getColor(item.getResColor()));
        }

        if (mEventDay != null) {

            Date dateStart = item.getDateStart();
            Date dateEnd = item.getDateEnd();
            // A range is shown only when both ends are known; if either is null the view keeps its
            // existing text.
            if (dateStart != null && dateEnd != null) {

                String range = DateTimeUtils2.formatRange(mContext, dateStart.getTime(), dateEnd.getTime());

                mEventDay.setText(range);
            }
        }

        // Documents
        if (mClientName != null) {
            mClientName.setText(item.getClientName());
        }

        if (mValue != null) {
            mValue.setText(ViewHelper.formatCurrencyString(item.getAmount(), true));
        }

        if (mSize != null) {
            mSize.setText(item.getSizeString());
        }

        // Get avatar image
        if (mOwnerImage != null && item.getOwnerId() != 0) {
            AvatarRequestListener listener = new AvatarRequestListener();
            // On a rebind the stored request is reused: addListenerIfPending attaches the listener
            // only if a request with that result type and cache key is still pending, and reports
            // onRequestNotFound otherwise.
            if (avatarRequest != null) {
                mSpiceManager.addListenerIfPending(avatarRequest.getResultType(), avatarRequest.getCacheKey(), listener);
            } else {
                // First bind: a 64 by 64 image request for the owner, executed with its own cache
                // key and duration so a cached image can be returned.
                avatarRequest = new ImageRequest(item.getOwnerId(), 64, 64);
                mSpiceManager.execute(avatarRequest, avatarRequest.getCacheKey(), avatarRequest.getCacheDuration(), listener);
            }
        }
    }

    /**
     * Receives the avatar result; a failure does nothing, so the owner image keeps what it was
     * showing.
     */
    private class AvatarRequestListener implements
            PendingRequestListener<Bitmap> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
        }

        @Override
        public void onRequestSuccess(Bitmap bitmap) {
            // A null bitmap leaves the current image in place.
            if (bitmap != null) {
                mOwnerImage.setImageBitmap(bitmap);
            }
        }

        @Override
        public void onRequestNotFound() {
            // Nothing was pending under the stored key, so a new request replaces the field and
            // runs with a new listener of this same kind.
            avatarRequest = new ImageRequest(item.getOwnerId(), 64, 64);
            mSpiceManager.execute(avatarRequest, avatarRequest.getCacheKey(), avatarRequest.getCacheDuration(), new AvatarRequestListener());
        }
    }

    public ActivityStreamItem getItem() {
        return item;
    }
}
