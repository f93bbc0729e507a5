/*
 * Abstract base that gives holders fields for a chosen photo: a named bitmap, a picked Uri, a
 * captured image and the choose mode. Every field is marked @Exclude. initFromPhotoChooserView
 * copies the current choice from a PhotoChooserView in one call.
 */
package com.weldenix.activity.network.holders;

import android.net.Uri;

import com.weldenix.activity.core.ShareableImage;
import com.weldenix.activity.data.network.Exclude;
import com.weldenix.activity.presentation.models.NamedBitmap;
import com.weldenix.activity.presentation.views.PhotoChooserView;

/**
 * Parent class to wrap photo util methods for holder
 */
public abstract class PhotoAwareHolder {

    @Exclude
    private NamedBitmap namedBitmap;

    @Exclude
    private Uri photoUri;

    @Exclude
    private ShareableImage capturedImage;

    @Exclude
    private int chooseMode;

    public void setNamedBitmap(NamedBitmap namedBitmap) {
        this.namedBitmap = namedBitmap;
    }

    public NamedBitmap getNamedBitmap() {
        return namedBitmap;
    }

    public void setCapturedImage(ShareableImage capturedImage) {
        this.capturedImage = capturedImage;
    }

    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public ShareableImage getCapturedImage() {
        return capturedImage;
    }

    public void setChooseMode(int chooseMode) {
        this.chooseMode = chooseMode;
    }

    public int getChooseMode() {
        return chooseMode;
    }

    /**
     * Always copies the mode and the named bitmap. Mode 2 also copies the Uri and mode 1 the
     * captured image; any other mode copies neither. Nothing is cleared, so a Uri from an earlier
     * call with mode 2 is still there after a later call with mode 1.
     */
    public void initFromPhotoChooserView(PhotoChooserView photoChooserView) {
        setChooseMode(photoChooserView.getChooseMode());
        if (photoChooserView.getChooseMode() == 2) {
            setPhotoUri(photoChooserView.getPhotoUri());
        } else if (photoChooserView.getChooseMode() == 1) {
            setCapturedImage(photoChooserView.getCapturedImage());
        }
        setNamedBitmap(photoChooserView.getNamedBitmap());
    }
}
