/*
 * FrameLayout photo chooser that holds a placeholder text and an image slot and shows one or the
 * other. The placeholder is shown until an image is displayed. Picking, storing the Uri or
 * captured image, and loading bitmaps are delegated to a PhotoChooserViewImpl. This class adds
 * only the placeholder/image swap through setImageFrameState after each display call.
 */
package com.weldenix.activity.presentation.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.core.ShareableImage;
import com.weldenix.activity.presentation.models.NamedBitmap;

public class PhotoChooserViewFrameLayout extends FrameLayout implements PhotoChooserView {

    private ImageView imageView;
    private TextView placeholder;

    private PhotoChooserViewImpl impl;

    public PhotoChooserViewFrameLayout(Context context) {
        this(context, null);
    }

    public PhotoChooserViewFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoChooserViewFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflation must come before findViewById, because the image and placeholder views come
        // from the photo_chooser_frame layout attached to this view.
        LayoutInflater.from(context).inflate(R.layout.photo_chooser_frame, this);
        String label = null;

        if (attrs != null) {
            // Reads index 0 of the PhotoChooserViewFrameLayout styleable as the placeholder text;
            // recycle in finally runs even if reading fails.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PhotoChooserViewFrameLayout, 0, 0);
            if (a != null) {
                try {
                    label = a.getString(0);
                } finally {
                    a.recycle();
                }
            }
        }

        imageView = (ImageView) findViewById(R.id.photo);
        placeholder = (TextView) findViewById(R.id.photo_bg);

        // An empty or missing label keeps the placeholder text from the layout.
        if (!TextUtils.isEmpty(label)) {
            placeholder.setText(label);
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectPhotoClicked();
            }
        });

        // Starts with the screen width in pixels as the target width; the target height stays 0
        // until it is set.
        impl = new PhotoChooserViewImpl(imageView, computeTargetWidth(context));
    }

    private int computeTargetWidth(Context context) {
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        return displaymetrics.widthPixels;
    }

    @Override
    public void setPhotoChooserHost(PhotoChooserViewImpl.PhotoChooserHost host) {
        impl.setPhotoChooserHost(host);
    }

    /**
     * A no-op inside the impl until a host has been set.
     */
    @Override
    public void onSelectPhotoClicked() {
        impl.selectPhoto();
    }

    /**
     * Switches to the image state after the impl call, whether or not a bitmap was actually
     * loaded.
     */
    @Override
    public void displayCapturedImage() {
        impl.displayCapturedImage();
        setImageFrameState(true);
    }

    @Override
    public void displayChosenImage(Uri photoUri) {
        impl.displayChosenImage(getContext(), photoUri);
        setImageFrameState(true);
    }

    @Override
    public void setTargetWidth(int targetWidthPx) {
        impl.setTargetWidth(targetWidthPx);
    }

    @Override
    public void setTargetHeight(int targetHeightPx) {
        impl.setTargetHeight(targetHeightPx);
    }

    /**
     * Changes only the image, so the placeholder's visibility is not adjusted to match.
     */
    @Override
    public void toggleImageVisibility(int visibility) {
        imageView.setVisibility(visibility);
    }

    @Override
    public NamedBitmap getNamedBitmap() {
        return impl.getNamedBitmap(getContext());
    }

    @Override
    public void setCapturedImage(ShareableImage capturedImage) {
        impl.setCapturedImage(capturedImage);
    }

    @Override
    public void setPhotoUri(Uri photoUri) {
        impl.setPhotoUri(photoUri);
    }

    @Override
    public ShareableImage getCapturedImage() {
        return impl.getCapturedImage();
    }

    @Override
    public Uri getPhotoUri() {
        return impl.getPhotoUri();
    }

    /**
     * Uses the impl's result to pick the state. For example, in MODE_NONE, or when the mode's
     * source is null, the impl returns false, so the placeholder stays visible and the image is
     * hidden.
     */
    @Override
    public void displayImage() {
        boolean isImageDiplayed = impl.displayImage(getContext());
        setImageFrameState(isImageDiplayed);
    }

    /**
     * Shows the given bitmap without touching the stored source or mode, then hides the
     * placeholder.
     */
    @Override
    public void displayImage(Bitmap bm) {
        imageView.setImageBitmap(bm);
        setImageFrameState(true);
    }

    /**
     * true hides the placeholder and shows the image, and false does the reverse, so one of the
     * two is visible after every call.
     */
    private void setImageFrameState(boolean isImageDisplayed) {
        placeholder.setVisibility(isImageDisplayed ? GONE : VISIBLE);
        imageView.setVisibility(!isImageDisplayed ? GONE : VISIBLE);
    }

    @Override
    public int getChooseMode() {
        return impl.getChooseMode();
    }

    /**
     * Replaces the bitmap without changing which of the image or placeholder is visible.
     */
    @Override
    public void setImageBitmap(Bitmap bmp) {
        imageView.setImageBitmap(bmp);
    }
}
