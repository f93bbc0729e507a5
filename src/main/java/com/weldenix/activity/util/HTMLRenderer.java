/*
 * Renders an HTML string into a TextView, with Html.fromHtml handling list tags through
 * ListTagsHandler and images through URLImageParser when a SpiceManager is available.
 */
package com.weldenix.activity.util;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.presentation.presenters.ListTagsHandler;

public class HTMLRenderer
{

    private TextView tv;
    private SpiceManager spiceManager;

    public HTMLRenderer(TextView tv, SpiceManager spiceManager)
    {
        this.tv = tv;
        this.spiceManager = spiceManager;
    }

    public void render(String notesHTML)
    {
        // Null or empty input leaves the TextView's current text unchanged.
        if (!TextUtils.isEmpty(notesHTML))
        {
            URLImageParser imageParser = null;

            // Set up the image loader; without a SpiceManager no images are shown.
            if (spiceManager != null)
            {
                imageParser = new URLImageParser(tv, tv.getContext(), spiceManager);
            }

            // Do the text formatting with html
            Spanned htmlSpan = Html.fromHtml(notesHTML, imageParser, new ListTagsHandler());
            // Images arrive after this returns; URLImageParser refreshes this same TextView as
            // each one loads.
            tv.setText(htmlSpan);
        }
    }
}
