/*
 * Editable form row for one BillingMilestone. Name, price and quantity are shown as text and
 * written back into the same milestone object only when each field loses focus. A tap on the
 * remove icon passes the milestone to the listener set with setRemovableItemViewListener; without
 * one the tap does nothing. clearChildrenFocus removes focus from the three fields, which fires
 * their focus-loss handlers and so stores any edit still in progress.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.weldenix.activity.R;
import com.weldenix.activity.network.holders.BillingMilestone;

public class BillingMilestoneRemovable extends FrameLayout {
    private EditText mName;
    private EditText mAmount;
    private EditText mQty;
    private RemovableItemViewListener mListener;
    private ImageView mRemoveIcon;

    public BillingMilestoneRemovable(Context context, final int index, final BillingMilestone billingMilestone) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.removable_view_item_billing_milestone, this);

        mName   = (EditText) findViewById(R.id.name);
        mAmount = (EditText) findViewById(R.id.price);
        mQty    = (EditText) findViewById(R.id.qty_value);

        mName.setText(billingMilestone.getName());
        mAmount.setText(billingMilestone.getPrice());
        mQty.setText(billingMilestone.getQuantity());

        mRemoveIcon = (ImageView) findViewById(R.id.icon);

        mRemoveIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when the tap happens, so it can be set after construction.
                if (mListener != null) {
                    mListener.removeIconClicked(billingMilestone);
                }
            }
        });

        mName.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Text that is typed but never followed by a focus loss is not stored;
                // clearChildrenFocus forces that focus loss.
                if (!hasFocus) {
                    billingMilestone.setName(mName.getText().toString());
                }
            }
        });

        mQty.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The raw text is stored as typed, with no numeric parsing or check on
                    // quantity.
                    billingMilestone.setQuantity(mQty.getText().toString());
                }
            }
        });

        mAmount.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    billingMilestone.setPrice(mAmount.getText().toString());
                }
            }
        });
    }

    public void setRemovableItemViewListener(RemovableItemViewListener listener) {
        mListener = listener;
    }

    public interface RemovableItemViewListener {
        void removeIconClicked(BillingMilestone item);
    }

    /**
     * Clearing focus fires each field's handler with hasFocus false, which copies the current
     * name, price and quantity into the milestone.
     */
    public void clearChildrenFocus() {
        mName.clearFocus();
        mAmount.clearFocus();
        mQty.clearFocus();
    }
}
