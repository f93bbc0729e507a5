/*
 * A fixed card that inflates the tap-to-load layout and reports the section-load card type;
 * setupInnerViewElements binds nothing, so the layout shows exactly as inflated.
 */
package com.weldenix.activity.widgets.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;

import it.gmariotti.cardslib.library.internal.Card;

public class ActivityStreamLoadMoreCard extends Card {

    public ActivityStreamLoadMoreCard(Context context) {
        super(context, R.layout.card_activity_stream_tap_to_load);
    }

    @Override
    public int getType() {
        return Constants.CARD_TYPE_SECTION_LOAD;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {

    }
}
