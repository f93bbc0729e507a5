/*
 * Sets a cached Typeface on the paint both when text is measured and when it is drawn, so the
 * measured widths match the rendered glyphs.
 */
package com.weldenix.activity.presentation.core;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.weldenix.activity.widgets.TypefaceCache;

/**
 * Applies one of the TypefaceCache faces, chosen by its index, to the spanned text.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface mTypeface;

    public TypefaceSpan(Context context, int whichTypeface) {
        mTypeface = TypefaceCache.getTypeface(context, Typeface.NORMAL, whichTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(mTypeface);
        // Subpixel positioning is OR-ed in, so any flags already set on the paint are kept.
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(mTypeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
