package com.weldenix.activity.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.contacts.view.ViewEntityFragment;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.network.requests.EntityRequest;
import com.weldenix.activity.network.requests.ImageRequest;
import com.weldenix.activity.util.ViewHelper;

/**
 * Compound view showing an entity's avatar, name and optional position in brackets. Clicking it
 * opens that entity's details screen.
 */
public class EntityLinkView extends LinearLayout {

    private static final String TAG = EntityLinkView.class.getSimpleName();

    public enum DisplayType {
        AvatarOnly,
        AvatarAndName,
    }

    private TextView mNameView;
    private TextView mPositionView;
    private ImageView mIconView;
    private int mEntityType;
    private int mEntityId;
    private DisplayType mDisplayType;
    private ImageRequest avatarRequest;
    private SpiceManager spiceManager;

    /**
     * Dropping the request makes the next bind start a new ImageRequest instead of reattaching to
     * the old cache key. Call this before binding a different entity, because bind does not
     * compare entity ids.
     */
    public void clearRequest(){
        avatarRequest = null;
    }
    public void setTextSize(int textSizeInSp) {
        mNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeInSp);
        mPositionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeInSp);
    }

    /**
     * Changes the existing layout params in place, so they must already exist, which they do after
     * inflation in init.
     */
    public void setAvatarSize(int imageSize) {
        mIconView.getLayoutParams().height = imageSize;
        mIconView.getLayoutParams().width = imageSize;
    }

    public EntityLinkView(Context context) {
        super(context);
        init();
    }

    public EntityLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EntityLinkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        // Default mode. bind reads mDisplayType, so setDisplayType must be called before bind to
        // take effect.
        mDisplayType = DisplayType.AvatarAndName;

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        ViewHelper.addTouchFeedback(this);

        // The merge layout adds its children directly to this view; the lookups below depend on
        // the ids icon, name and branch_position.
        LayoutInflater.from(getContext()).inflate(R.layout.entity_view_merge, this);

        mIconView = (ImageView) findViewById(R.id.icon);
        mNameView = (TextView) findViewById(R.id.name);
        mPositionView = (TextView) findViewById(R.id.branch_position);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                launchViewEntityDetailsScreen();
            }
        });
    }

    /**
     * Navigation happens only when the context is itself a FragmentActivity; otherwise the click
     * does nothing. Before any bind, the id and type are both 0.
     */
    private void launchViewEntityDetailsScreen() {
        Fragment fragment = null;
        FragmentManager fragmentManager = null;

        // Get Activity fragment manager if we are in activity from context
        if (getContext() instanceof FragmentActivity) {
            fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
        }

        // If found fragment manager
        if (fragmentManager != null) {
            // Create new entity details fragment
            fragment = ViewEntityFragment.newInstance(mEntityId, mEntityType);
            // Replace the content with the entity details screen and add it to the back stack
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
        }
    }

    /**
     * Sets the drawable icon for this view.
     *
     * @param resId Resource ID of the icon
     */
    public void setIcon(int resId) {
        mIconView.setImageResource(resId);
    }

    /**
     * Sets the name to be displayed.
     *
     * @param name Name to be displayed
     */
    public void setName(CharSequence name) {
        mNameView.setText(name);
    }

    public void bind(Entity entity, SpiceManager spiceManager){
        bind(entity, spiceManager, null);
    }
    /**
     * A null or empty position leaves the position view as it was; it is not hidden here. With a
     * null spiceManager no avatar or name is fetched.
     */
    public void bind(Entity entity, SpiceManager spiceManager, String position) {

        this.spiceManager = spiceManager;
        mNameView.setText(entity.getName());

        mEntityId = entity.getEntityID();
        mEntityType = entity.getTypeInt();

        PendingRequestListener<Bitmap> avatarRequestListener = new AvatarRequestListener();
        // A request from an earlier bind is reattached by its cache key rather than started again.
        if (avatarRequest != null) {
            // if there's a request at the moment, check if there is a matching listener
            if (spiceManager != null) {
                // If nothing is pending under this key, the listener's onRequestNotFound starts a
                // new request.
                spiceManager.addListenerIfPending(avatarRequest.getResultType(), avatarRequest.getCacheKey(), avatarRequestListener);
            }
        } else {
            // if there is no request at the moment then process i.e. default action
            avatarRequest = new ImageRequest(mEntityId, 64, 64);
            if (spiceManager != null) {
                // accept all potentially cached (not expired) responses and if there is none, then create new request

                spiceManager.execute(avatarRequest, avatarRequest.getCacheKey(), avatarRequest.getCacheDuration(), avatarRequestListener);
            }
        }

        // Only AvatarAndName may fetch a missing name; in AvatarOnly mode a null name is never
        // loaded.
        if (mDisplayType == DisplayType.AvatarOnly) {
            // hide name if we want only avatars to be shown
            mNameView.setVisibility(GONE);
        } else if (mDisplayType == DisplayType.AvatarAndName) {
            // make sure we show name if we want to do avatar and name
            mNameView.setVisibility(VISIBLE);

            // A null name means the entity is not fully loaded, so the full entity is requested by
            // id.
            if (entity.getName() == null) {
                // there is more to fetch, so let's fetch it
                EntityRequest request = new EntityRequest(mEntityId);
                if (spiceManager != null) {
                    spiceManager.execute(request, request.getCacheKey(), request.getCacheDuration(), new EntityRequestListener());
                }
            }
        }


        if(!TextUtils.isEmpty(position)){
            mPositionView.setVisibility(VISIBLE);
            mPositionView.setText("(" + position + ")");
        }

    }

    public void setTextColor(int resId) {
        mNameView.setTextColor(resId);
    }

    public ImageView getImageView() {
        return mIconView;
    }

    public void setDisplayType(DisplayType displayType) {
        mDisplayType = displayType;
    }

    /**
     * Failures are ignored, so the name stays as bind set it.
     */
    private class EntityRequestListener implements RequestListener<Entity> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
        }

        @Override
        public void onRequestSuccess(Entity entity) {
            if (entity != null) {
                mNameView.setText(entity.getName());
            }
        }
    }


    /**
     * Implements PendingRequestListener so it can be passed to addListenerIfPending;
     * onRequestNotFound is only reached on that path.
     */
    private class AvatarRequestListener implements PendingRequestListener<Bitmap> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
        }

        @Override
        public void onRequestSuccess(Bitmap avatarScaledDownBitmap) {
            if (avatarScaledDownBitmap != null) {
                mIconView.setImageBitmap(avatarScaledDownBitmap);
            }
        }

        @Override
        public void onRequestNotFound() {
            // no pending request was found, so start a new one for the current entity
            avatarRequest = new ImageRequest(mEntityId, 64, 64);
            if (spiceManager != null) {
                spiceManager.execute(avatarRequest, avatarRequest.getCacheKey(), avatarRequest.getCacheDuration(), new AvatarRequestListener());
            }
        }

    }

}
