/*
 * Holds a bitmap together with its name and MIME type. All three are set once in the constructor
 * and are only read afterwards through the getters.
 */
package com.weldenix.activity.presentation.models;

import android.graphics.Bitmap;

public class NamedBitmap {

    private String name;
    private Bitmap bitmap;
    private String mimeType;

    public NamedBitmap(String name, Bitmap bitmap, String mimeType) {
        this.name = name;
        this.bitmap = bitmap;
        this.mimeType = mimeType;
    }

    public String getName() {
        return name;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getMimeType() {
        return mimeType;
    }
}
