/*
 * Contract for a tappable view that lets the user capture or choose a photo, shows it scaled to
 * target dimensions and returns the result as a named bitmap.
 */
package com.weldenix.activity.presentation.views;

import android.graphics.Bitmap;
import android.net.Uri;

import com.weldenix.activity.core.ShareableImage;
import com.weldenix.activity.presentation.models.NamedBitmap;

public interface PhotoChooserView {

	/**
	 * Values returned by getChooseMode: nothing picked yet, a camera capture, or a picked content
	 * Uri.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_CAPTURE = 1;
	public static final int MODE_CHOOSE = 2;

	void setPhotoChooserHost(PhotoChooserViewImpl.PhotoChooserHost photoChooserHost);

	void onSelectPhotoClicked();

	void displayCapturedImage();

	void displayChosenImage(Uri photoUri);

	void setTargetWidth(int targetWidthPx);

	void setTargetHeight(int targetHeightPx);

	void toggleImageVisibility(int visibility);

	NamedBitmap getNamedBitmap();

	void setCapturedImage(ShareableImage capturedImage);

	void setPhotoUri(Uri photoUri);

	ShareableImage getCapturedImage();

	Uri getPhotoUri();

    int getChooseMode();

    /**
     * The Bitmap overload shows the given image directly; the no-argument overload redraws
     * whatever the current mode's stored source holds.
     */
    void displayImage(Bitmap bm);
    void displayImage();

    void setImageBitmap(Bitmap bm);
}
