// Stand-in for the cardslib library's Card (it.gmariotti.cardslib), written from this app's callers.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * One list entry: a context, an inner layout that CardArrayAdapter inflates, a type for view
 * recycling, and optional click listeners and background.
 */
public class Card {

    public interface OnCardClickListener {
        void onClick(Card card, View view);
    }

    public interface OnLongCardClickListener {
        boolean onLongClick(Card card, View view);
    }

    protected Context mContext;
    protected int mInnerLayout;
    private int mBackgroundResourceId;
    private OnCardClickListener mOnClickListener;
    private OnLongCardClickListener mOnLongClickListener;

    public Card(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public int getType() {
        return 0;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    /**
     * Binds the card to its views. parent holds the inflated inner layout view.
     */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }

    public void setOnClickListener(OnCardClickListener listener) {
        mOnClickListener = listener;
    }

    public OnCardClickListener getOnClickListener() {
        return mOnClickListener;
    }

    public void setOnLongClickListener(OnLongCardClickListener listener) {
        mOnLongClickListener = listener;
    }

    public OnLongCardClickListener getOnLongClickListener() {
        return mOnLongClickListener;
    }

    public void setBackgroundResourceId(int backgroundResourceId) {
        mBackgroundResourceId = backgroundResourceId;
    }

    public int getBackgroundResourceId() {
        return mBackgroundResourceId;
    }
}
