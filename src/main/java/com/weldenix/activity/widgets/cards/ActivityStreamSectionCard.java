/*
 * Shows a section heading in the activity stream: the constructor keeps the title string, and
 * setupInnerViewElements writes it into the section_title view of a fixed layout, skipping the
 * write if that view is absent.
 */
package com.weldenix.activity.widgets.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;

import it.gmariotti.cardslib.library.internal.Card;

public class ActivityStreamSectionCard extends Card {

    private String sectionTitle;
    private TextView mSectionTitle;

    public ActivityStreamSectionCard(Context context, String sectionTitle) {
        super(context, R.layout.card_activity_stream_section_title);
        this.sectionTitle = sectionTitle;
    }

    @Override
    public int getType() {
        return Constants.CARD_TYPE_SECTION_TITLE;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        // Unlike the item card, this does not call the superclass setup first; only the title view
        // is looked up and filled.
        mSectionTitle = (TextView) parent.findViewById(R.id.section_title);
        if (mSectionTitle != null) {
            mSectionTitle.setText(sectionTitle);
        }
    }
}
