/*
 * Holds the state behind both photo chooser views: the ImageView to draw into, the target size,
 * the current choose mode and its source, which is either a content Uri or a captured
 * ShareableImage. selectPhoto opens an ImagePickerDialog through the host. Results come back
 * through setPhotoUri or setCapturedImage, or through the display methods, each of which also sets
 * the mode. displayImage redraws from the stored source. getNamedBitmap reloads that same source
 * at a fixed size and pairs it with a file name and MIME type.
 */
package com.weldenix.activity.presentation.views;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;

import com.weldenix.activity.core.ShareableImage;
import com.weldenix.activity.presentation.models.NamedBitmap;
import com.weldenix.activity.util.DevLogger;
import com.weldenix.activity.util.FileUtils;
import com.weldenix.activity.util.ImageUtils;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.ImagePickerDialog;

import java.io.FileNotFoundException;

public class PhotoChooserViewImpl {
    /**
     * Fragment tag used when the picker dialog is shown.
     */
    public static String PHOTO_CHOOSER_DIALOG_NAME = "photo-chooser";

    private ImageView imageView;
    private Uri photoUri;
    private ShareableImage capturedImage;
    private int targetWidth;
    private int targetHeight;
    private PhotoChooserHost host;

    /**
     * Kept so displayCapturedImage can read the capture back from the dialog shown last.
     */
    private ImagePickerDialog imagePickerDialog;
    /**
     * Starts as MODE_NONE and selects which source displayImage and getNamedBitmap use.
     */
    private int chooseMode;


    public PhotoChooserViewImpl(ImageView imageView, int targetWidth) {
        this.imageView = imageView;
        this.targetWidth = targetWidth;
        chooseMode = PhotoChooserView.MODE_NONE;
    }

    /**
     * A no-op without a host. Each call builds a new dialog that replaces any earlier one, passing
     * it the host's capture and choose request codes.
     */
    public void selectPhoto() {
        if (host != null) {
            imagePickerDialog = ImagePickerDialog.newInstance(
                    host.getRequestCodeCapture(),
                    host.getRequestCodeChoose());
            imagePickerDialog.show(host.getFragmentManagerForChooser(), PHOTO_CHOOSER_DIALOG_NAME);
        }
    }

    public void setPhotoChooserHost(PhotoChooserHost host) {
        this.host = host;
    }

    /**
     * Returns true when the mode's source is non-null and a display was attempted, even if
     * decoding then fails. For example, MODE_CAPTURE with capturedImage null returns false and
     * draws nothing.
     */
    public boolean displayImage(Context context) {
    	boolean isImageDisplayed = false;

        if (chooseMode == PhotoChooserView.MODE_CHOOSE && photoUri != null) {
            DevLogger.d("PhotoChooserViewImpl", "TOBIAS displayImage(): chosen" + photoUri);

            displayChosenImage(context, photoUri);
            isImageDisplayed = true;
        }
        else if (chooseMode == PhotoChooserView.MODE_CAPTURE && capturedImage != null) {
            DevLogger.d("PhotoChooserViewImpl", "TOBIAS displayImage(): captured" + capturedImage);
            displayCapturedImage();
            isImageDisplayed = true;
        }

        return isImageDisplayed;
    }

    /**
     * Null is ignored, so the mode and the previous Uri are kept.
     */
    public void setPhotoUri(Uri photoUri) {
        if (photoUri != null) {
            chooseMode = PhotoChooserView.MODE_CHOOSE;
            this.photoUri = photoUri;
        }
    }

    /**
     * Null is ignored; a real image switches the mode to capture and replaces any earlier capture.
     */
    public void setCapturedImage(ShareableImage image) {
        if (image != null) {
            chooseMode = PhotoChooserView.MODE_CAPTURE;
            capturedImage = image;
        }
    }

    /**
     * Sets the mode to capture first. If the last dialog reports a photo Uri, capturedImage is
     * refreshed from it; otherwise the stored capture is reused. Nothing is drawn when no capture
     * exists or decoding returns null.
     */
    public void displayCapturedImage() {
        chooseMode = PhotoChooserView.MODE_CAPTURE;
        if (imagePickerDialog != null && imagePickerDialog.getPhotoUri() != null) {
            capturedImage = imagePickerDialog.getCapturedImage();
        }

        DevLogger.d("PhotoChooserViewImpl", "TOBIAS displayCapturedImage()" + capturedImage);

        if (capturedImage != null) {
            // Decodes from the file path scaled to the target size; targetHeight is 0 unless
            // setTargetHeight was called.
            Bitmap bitmap = ViewHelper.getImageBitmap(capturedImage.getAbsolutePath(), targetWidth, targetHeight);
            if (bitmap != null) {
                DevLogger.d("PhotoChooserViewImpl", "TOBIAS displaying image" + bitmap);
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Records the Uri and the mode before loading, so getPhotoUri and getChooseMode reflect the
     * request even if loading fails.
     */
    public void displayChosenImage(Context context, Uri photoUri) {
        chooseMode = PhotoChooserView.MODE_CHOOSE;
        this.photoUri = photoUri;

        ContentResolver resolver = context.getContentResolver();
        String[] filePathColumn = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE,
                MediaStore.Images.ImageColumns.ORIENTATION};
        Cursor cursor = resolver.query(photoUri, filePathColumn, null, null, null);
        // Stays 0 when the query returns no row, so the image is shown unrotated.
        int rotation = 0;

        try {
            if (cursor != null && cursor.moveToFirst()) {
                int rotationColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                rotation = cursor.getInt(rotationColumnIndex);
            }
        }
        finally {
            // Closing in finally releases the cursor even if reading the orientation throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        DevLogger.d("PhotoChooserViewImpl", "TOBIAS displayChosenImage()" + photoUri);

        try {
            Bitmap bm = ImageUtils.getImageBitmapFromUri(photoUri, resolver, targetWidth,
                    targetHeight);
            if (bm != null) {
                DevLogger.d("PhotoChooserViewImpl", "TOBIAS displaying image" + bm);
                // Rotates by the orientation column value in degrees, for example 90 for a photo
                // stored sideways.
                Bitmap rotatedImage = ImageUtils.rotateBitmap(bm, rotation);
                imageView.setImageBitmap(rotatedImage);
                imageView.setVisibility(View.VISIBLE);
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setTargetWidth(int targetWidth) {
        this.targetWidth = targetWidth;
    }

    public void setTargetHeight(int targetHeight) {
        this.targetHeight = targetHeight;
    }

    public int getChooseMode() {
        return chooseMode;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public ShareableImage getCapturedImage() {
        return capturedImage;
    }

    /**
     * Decodes the current source at a fixed 720 by 720 target instead of the view's target size.
     * Returns null in MODE_NONE, in capture mode without a capture, or when the chosen Uri cannot
     * be opened.
     */
    public NamedBitmap getNamedBitmap(Context context) {
        NamedBitmap namedBitmap = null;
        if (chooseMode == PhotoChooserView.MODE_CAPTURE) {
            if (capturedImage == null) {
                return null;
            }
            namedBitmap = new NamedBitmap(capturedImage.getImageName(),
                    ViewHelper.getImageBitmap(capturedImage.getAbsolutePath(), 720, 720),
                    ViewHelper.getMimeTypeOfFile(capturedImage.getAbsolutePath()));
        }
        else if (chooseMode == PhotoChooserView.MODE_CHOOSE) {
            Bitmap bitmap;
            ContentResolver cR = context.getContentResolver();
            // Stays empty when the query yields no row, and the bitmap is still returned under
            // that empty name.
            String fileName = "";
            String[] filePathColumn = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE,
                    MediaStore.Images.ImageColumns.ORIENTATION};
            Cursor cursor = cR.query(photoUri, filePathColumn, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int displayIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                fileName = cursor.getString(displayIndex);
            }
            if (cursor != null) {
                cursor.close();
            }

            try {
                bitmap = ImageUtils.getImageBitmapFromUri(photoUri, cR, 720, 720);
                String mimeType = FileUtils.getMimeType(photoUri, context);
                namedBitmap = new NamedBitmap(fileName, bitmap, mimeType);
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return namedBitmap;
    }

    public void setImageView(ImageView miv) {
        this.imageView = miv;
    }

    public ImageView getImageView() {
        return this.imageView;
    }

    /**
     * Implemented by the screen hosting the chooser: it provides the FragmentManager that shows
     * the dialog and the request codes passed to it for capture and choose.
     */
    public static interface PhotoChooserHost {
        FragmentManager getFragmentManagerForChooser();

        int getRequestCodeCapture();

        int getRequestCodeChoose();
    }
}
