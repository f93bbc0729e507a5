package com.weldenix.activity.presentation.presenters;

import android.content.ActivityNotFoundException;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Toast;

import com.weldenix.activity.R;

/**
 * URLSpan that shows a toast instead of crashing when no app handles the link, for example a
 * mailto: or tel: link on a device without mail or phone.
 */
public class DefensiveUrlSpan extends URLSpan {

    public DefensiveUrlSpan(String url) {
        super(url);
    }

    @Override
    public void onClick(View widget) {
        try {
            super.onClick(widget);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(widget.getContext(), R.string.error_failed_intent, Toast.LENGTH_SHORT).show();
        }
    }
}
