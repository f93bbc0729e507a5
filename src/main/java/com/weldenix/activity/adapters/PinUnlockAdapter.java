/*
 * Supplies the keys of a PIN pad as text buttons, one per entry in VALUES; the count, items and
 * ids all come from that array. setValues replaces the labels and can change the number of keys.
 */
package com.weldenix.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.weldenix.activity.R;
import com.weldenix.activity.widgets.WeldenixTextView;

public class PinUnlockAdapter extends ArrayAdapter {

    private String[] VALUES = {
            "1","2","3","4","5","6","7","8","9","","0","Delete"
    };

    /**
     * Position of the key that is blank in the default layout, between "9" and "0".
     */
    private static final int CANCEL_IDX = 9;

    private Context mContext;

    public PinUnlockAdapter(Context context, int resource) {
        super(context, resource);
        mContext = context;
    }

    public void setValues(final String[] values){
        this.VALUES = values;
    }

    @Override
    public int getCount() {
        return VALUES.length;
    }

    @Override
    public Object getItem(int i) {
        return VALUES[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // Only a missing view is inflated; a recycled one just gets the new label.
        if(convertView == null){
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.unlock_button, parent, false);
        }
        WeldenixTextView button = (WeldenixTextView)convertView.findViewById(R.id.button);
        button.setText(VALUES[i]);
        return convertView;
    }

    /**
     * mimic that this is a disabled button. The cancel button should be disabled initially.
     */
    @Override
    public boolean isEnabled(int position) {
        // With the default values slot 9 is an empty string and stays disabled. Once setValues
        // puts text there, it is treated like any other key.
        if(VALUES[CANCEL_IDX].isEmpty() && position == CANCEL_IDX)
            return false;
        return super.isEnabled(position);
    }

}
