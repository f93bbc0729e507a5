/*
 * A placeholder card with the fixed card_empty layout and the empty card type; the constructor
 * keeps a message, and setupInnerViewElements writes it into that layout's text view, which must
 * be present.
 */
package com.weldenix.activity.widgets.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;

import it.gmariotti.cardslib.library.internal.Card;

public class EmptyCard extends Card {

    private String text;
    private TextView tv;
    private ProgressBar pbar;

    public EmptyCard(Context context, String text) {
        super(context, R.layout.card_empty);

        this.text = text;
    }

    @Override
    public int getType() {
        return Constants.CARD_TYPE_EMPTY;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        tv = (TextView) parent.findViewById(R.id.text);
        tv.setText(text);
    }
}
