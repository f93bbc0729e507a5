package com.weldenix.activity.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

/**
 * The app's typefaces, created once per face and style. Index 0 is the body face, 1 the
 * navigation and title face, 2 the caption face and 3 the label face; each is a system family.
 */
public final class TypefaceCache {

    private static final String[] FAMILIES = {
            "sans-serif",
            "sans-serif-medium",
            "sans-serif-condensed",
            "sans-serif-light"
    };

    private static final SparseArray<Typeface> sCache = new SparseArray<>();

    private TypefaceCache() {
    }

    public static Typeface getTypeface(Context context, int style, int whichTypeface) {
        int key = whichTypeface * 4 + style;
        Typeface typeface = sCache.get(key);
        if (typeface == null) {
            typeface = Typeface.create(FAMILIES[whichTypeface], style);
            sCache.put(key, typeface);
        }
        return typeface;
    }
}
