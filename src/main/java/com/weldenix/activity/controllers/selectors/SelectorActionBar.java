/*
 * Sets an activity's support action bar title as text with a bold TypefaceSpan over its whole
 * length. It does nothing when the activity has no support action bar.
 */
package com.weldenix.activity.controllers.selectors;

import android.graphics.Typeface;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;

import com.weldenix.activity.presentation.core.TypefaceSpan;

public class SelectorActionBar {

    private AppCompatActivity mActivity;

    public SelectorActionBar(AppCompatActivity activity) {
        this.mActivity = activity;
    }

    public void setTitle(String actionBarTitle) {
        ActionBar actionBar = mActivity.getSupportActionBar();
        // The null check covers activities whose theme provides no support action bar; the title
        // is then silently skipped.
        if (actionBar != null) {
            SpannableString spannableTitle = new SpannableString(actionBarTitle);
            // The span runs from 0 to the full length, so every character gets the bold typeface.
            spannableTitle.setSpan (new TypefaceSpan(mActivity, Typeface.BOLD), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(spannableTitle);
        }
    }
}
