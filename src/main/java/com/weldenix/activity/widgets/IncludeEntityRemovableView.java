/*
 * Builds a list row from the include_entity_removable layout with a title, a remove icon and a
 * request/response switch. Taps on the icon and changes to the switch go to one
 * RemovableItemViewListener. Both handlers capture the index given to the constructor and pass it
 * back unchanged, so the listener can tell which row fired.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenix.activity.R;

public class IncludeEntityRemovableView extends FrameLayout {
    private TextView mTitle;
    private ImageView mRemoveIcon;
    private SwitchCompat mRequestResponse;
    private RemovableItemViewListener mListener;

    public IncludeEntityRemovableView(Context context,
                                      final int index,
                                      String title,
                                      boolean switchChecked) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.include_entity_removable, this);

        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(title);

        mRemoveIcon = (ImageView) findViewById(R.id.icon);
        mRemoveIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Events are dropped while no listener is set, so clicks are only seen once a
                // listener has been attached.
                if (mListener != null) {
                    mListener.removeIconClicked(index);
                }
            }
        });

        mRequestResponse = (SwitchCompat) findViewById(R.id.switch_request_response);
        // The initial state is applied before the change listener is attached, so building the row
        // does not report a switch change.
        mRequestResponse.setChecked(switchChecked);
        mRequestResponse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mListener != null) {
                    mListener.requestResponseSwitchChanged(index, isChecked);
                }
            }
        });
    }

    public void setRemovableItemViewListener(RemovableItemViewListener listener) {
        this.mListener = listener;
    }

    /**
     * The index reported is the one fixed at construction and does not follow later changes in the
     * row's position.
     */
    public interface RemovableItemViewListener {
        public void removeIconClicked(int index);

        public void requestResponseSwitchChanged(int index, boolean isChecked);
    }
}
