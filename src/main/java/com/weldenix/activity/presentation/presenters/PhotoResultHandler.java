/*
 * Holds a photo file path, given directly or looked up from a content URI, and draws a scaled
 * bitmap of it into one ImageView. Call setDimensions before loadView, because the bitmap is
 * scaled to the stored width and height, which stay 0 until set.
 */
package com.weldenix.activity.presentation.presenters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.weldenix.activity.util.ViewHelper;

public class PhotoResultHandler {
    private String mPhotoPath;
    private ImageView mImageView;
    private int mWidth;
    private int mHeight;

    public PhotoResultHandler(ImageView imageView) {
        mImageView = imageView;
    }

    public void setDimensions(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Does nothing when the path is null or empty, or when ViewHelper returns no bitmap. The view
     * is made visible only after a bitmap has been set on it.
     */
    public void loadView() {
        if (!TextUtils.isEmpty(mPhotoPath)) {
            Bitmap scaledBitmap = ViewHelper.getImageBitmap(mPhotoPath, mWidth, mHeight);
            if (scaledBitmap != null) {
                mImageView.setImageBitmap(scaledBitmap);
                mImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads the MediaStore DATA column of the first row. If the query returns no cursor or no
     * rows, the previous path is kept.
     */
    public void setPhotoUri(Uri uri, Context context) {
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
        if (cursor == null) {
            return;
        }
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            mPhotoPath = cursor.getString(columnIndex);
        }
        cursor.close();
    }

    public void setPhotoPath(String photoPath) {
        mPhotoPath = photoPath;
    }

    public String getPhotoPath() {
        return mPhotoPath;
    }
}
