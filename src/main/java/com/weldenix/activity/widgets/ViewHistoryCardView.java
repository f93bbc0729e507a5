/*
 * The inflate helper builds the card from view_history_card, and onFinishInflate looks up the
 * three child views and installs a click handler. bind copies one DateSummary into those views and
 * into the key and type fields. The handler reads those fields, and the listener, at tap time, so
 * the listener may be set before or after bind.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenix.activity.Globals;
import com.weldenix.activity.R;
import com.weldenix.activity.models.DateSummary;

/**
 * Card for one updated entry: its type icon, name and elapsed time. A tap reports the entry's
 * primary key and type to the card click listener.
 */
public class ViewHistoryCardView extends CardView {

    private ImageView mIcon;
    private TextView mName;
    private TextView mElapsed;
    /**
     * Copied from the last bound summary; before any bind both are 0, so a tap then reports 0 and
     * 0.
     */
    private int mPrimaryKey;
    private int mType;
    private CardClickListener mListener;

    public interface CardClickListener {
        void onClick(int primaryKey, int type);
    }

    public ViewHistoryCardView(Context context) {
        super(context);
    }

    public ViewHistoryCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewHistoryCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Passing parent with attachToRoot false gives the card the parent's layout params without
     * adding it. The cast fails unless the layout's root is this class.
     */
    public static ViewHistoryCardView inflate(ViewGroup parent) {
        return (ViewHistoryCardView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_history_card, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mIcon = (ImageView) findViewById(R.id.icon);
        mName = (TextView) findViewById(R.id.name);
        mElapsed = (TextView) findViewById(R.id.elapsed);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onClick(mPrimaryKey, mType);
            }
        });
    }

    public void bind(DateSummary summary) {
        mPrimaryKey = summary.getPrimaryKey();
        mType = summary.getType();
        mName.setText(summary.getName());
        mElapsed.setText(summary.getDisplayElapsed());

        int icon = Globals.getInstance().getIcon(summary.getType());
        // An icon id of 0 hides the icon with GONE, so the name takes its place; setting VISIBLE
        // in the other branch undoes that when a reused card is bound again.
        if (icon != 0) {
            mIcon.setImageResource(icon);
            mIcon.setVisibility(VISIBLE);
        } else {
            mIcon.setVisibility(GONE);
        }
    }

    public void setOnCardClickListener(CardClickListener listener) {
        mListener = listener;
    }
}
