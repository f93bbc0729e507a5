/*
 * Shows a progress bar inside a card while content loads: the constructor inflates the loading
 * layout, and getType returns a fixed loading type constant for this card kind.
 */
package com.weldenix.activity.widgets.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;

import it.gmariotti.cardslib.library.internal.Card;

public class LoadingCard extends Card {
    private ProgressBar pbar;

    public LoadingCard(Context context) {
        super(context, R.layout.card_loading);
    }

    @Override
    public int getType() {
        return Constants.CARD_TYPE_LOADING;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        // The bar is found through the parent group rather than the inner view that is passed in.
        pbar = (ProgressBar) parent.findViewById(R.id.pbar);
    }
}
