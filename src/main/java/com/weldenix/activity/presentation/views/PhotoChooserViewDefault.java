/*
 * Vertical LinearLayout photo chooser that inflates a fixed layout, shows an optional label set in
 * XML and opens the picker when tapped. Nearly every call is forwarded to a PhotoChooserViewImpl
 * built over the inflated ImageView, which keeps the chosen Uri or captured image and the choose
 * mode. There is no placeholder swap here: only the image's own visibility changes, and the label
 * stays as it is.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.core.ShareableImage;
import com.weldenix.activity.presentation.models.NamedBitmap;

public class PhotoChooserViewDefault extends LinearLayout implements PhotoChooserView {
    private ImageView imageView;
    private TextView labelView;

    private PhotoChooserViewImpl impl;

    public PhotoChooserViewDefault(Context context) {
        this(context, null);
    }

    public PhotoChooserViewDefault(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflation must come before findViewById, because both child views belong to the
     * photo_chooser_default layout attached to this view.
     */
    public PhotoChooserViewDefault(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.photo_chooser_default, this);
        String label = null;

        if (attrs != null) {
            // Index 0 is the first attribute of the PhotoChooserViewDefault styleable. Recycling
            // in finally returns the TypedArray even if reading it throws.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PhotoChooserViewDefault, 0, 0);
            if (a != null) {
                try {
                    label = a.getString(0);
                } finally {
                    a.recycle();
                }
            }
        }

        imageView = (ImageView) findViewById(R.id.photo);
        labelView = (TextView) findViewById(R.id.label);

        // An empty or missing label keeps the text defined in the layout.
        if (!TextUtils.isEmpty(label)) {
            labelView.setText(label);
        }

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectPhotoClicked();
            }
        });

        // The initial target width is the full screen width in pixels; the target height stays 0
        // in the impl until setTargetHeight is called.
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
     * Does nothing until a host is set, because the impl needs the host's FragmentManager and
     * request codes.
     */
    @Override
    public void onSelectPhotoClicked() {
        impl.selectPhoto();
    }

    @Override
    public void displayCapturedImage() {
        impl.displayCapturedImage();
    }

    @Override
    public void displayChosenImage(Uri photoUri) {
        impl.displayChosenImage(getContext(), photoUri);
    }

    @Override
    public void setTargetWidth(int targetWidthPx) {
        impl.setTargetWidth(targetWidthPx);
    }

    @Override
    public void setTargetHeight(int targetHeightPx) {
        impl.setTargetHeight(targetHeightPx);
    }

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
     * Redraws from the stored Uri or capture according to the choose mode; the impl's boolean
     * result is not used here.
     */
    @Override
    public void displayImage() {
        impl.displayImage(getContext());
    }

    /**
     * Shows a bitmap directly, without changing the stored Uri, the capture or the mode.
     */
    @Override
    public void displayImage(Bitmap bm) {
        imageView.setImageBitmap(bm);
        imageView.setVisibility(VISIBLE);
    }

    @Override
    public int getChooseMode() {
        return impl.getChooseMode();
    }

    /**
     * Unlike displayImage(Bitmap), this leaves visibility unchanged.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        imageView.setImageBitmap(bm);
    }
}
