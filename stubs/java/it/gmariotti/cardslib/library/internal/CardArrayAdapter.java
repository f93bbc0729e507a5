// Stand-in for the cardslib library's CardArrayAdapter (it.gmariotti.cardslib), written from this app's callers.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import java.util.List;

/**
 * Shows each Card in a frame holding its inflated inner layout. Views are recycled by
 * Card.getType(), so setInnerViewTypeCount must exceed the largest type in the list.
 */
public class CardArrayAdapter extends ArrayAdapter<Card> {

    private int mInnerViewTypeCount = 1;

    public CardArrayAdapter(Context context, List<Card> cards) {
        super(context, 0, cards);
    }

    public void setInnerViewTypeCount(int innerViewTypeCount) {
        mInnerViewTypeCount = innerViewTypeCount;
    }

    @Override
    public int getViewTypeCount() {
        return mInnerViewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Card card = getItem(position);
        FrameLayout frame;
        View inner;
        // Cards of one type may use different inner layouts, so a recycled frame is reused only
        // when it holds the same layout.
        if (convertView instanceof FrameLayout && Integer.valueOf(card.getInnerLayout()).equals(convertView.getTag())) {
            frame = (FrameLayout) convertView;
            inner = frame.getChildAt(0);
        } else {
            frame = new FrameLayout(getContext());
            frame.setTag(card.getInnerLayout());
            inner = LayoutInflater.from(getContext()).inflate(card.getInnerLayout(), frame, false);
            frame.addView(inner);
        }

        if (card.getBackgroundResourceId() != 0) {
            frame.setBackgroundResource(card.getBackgroundResourceId());
        } else {
            frame.setBackground(null);
        }

        final Card.OnCardClickListener clickListener = card.getOnClickListener();
        if (clickListener != null) {
            frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onClick(card, v);
                }
            });
        } else {
            frame.setOnClickListener(null);
            frame.setClickable(false);
        }

        final Card.OnLongCardClickListener longClickListener = card.getOnLongClickListener();
        if (longClickListener != null) {
            frame.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return longClickListener.onLongClick(card, v);
                }
            });
        } else {
            frame.setOnLongClickListener(null);
            frame.setLongClickable(false);
        }

        card.setupInnerViewElements(frame, inner);
        return frame;
    }
}
