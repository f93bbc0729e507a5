/*
 * Builds a list row from the removable_view_item layout with a title and a remove icon. Taps on
 * the icon go to a RemovableItemViewListener with the index fixed at construction.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenix.activity.R;

public class RemovableItemView extends FrameLayout {
    private TextView mTitle;
    private ImageView mRemoveIcon;
    private RemovableItemViewListener mListener;

    public RemovableItemView(Context context, final int index, String title) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.removable_view_item, this);

        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(title);

        mRemoveIcon = (ImageView) findViewById(R.id.icon);
        mRemoveIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while no listener is set.
                if (mListener != null) {
                    mListener.removeIconClicked(index);
                }
            }
        });
    }

    public void setRemovableItemViewListener(RemovableItemViewListener listener) {
        this.mListener = listener;
    }

    /**
     * The index reported is the one given to the constructor and does not follow later changes in
     * the row's position.
     */
    public interface RemovableItemViewListener {
        public void removeIconClicked(int index);
    }
}
