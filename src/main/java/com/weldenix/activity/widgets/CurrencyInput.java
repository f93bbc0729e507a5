/*
 * Money entry field: a currency symbol label taken from ServerData beside an EditText. The
 * EditText shows a formatted amount when idle and the plain number while it is being edited. On
 * focus gain it swaps in the numeric value and selects it all. On focus loss it parses the text,
 * rewrites it formatted and reports the number to the OnValueChangeListener, if one is set.
 * CurrencyUtils does all parsing and formatting.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.ServerData;
import com.weldenix.activity.util.CurrencyUtils;

public class CurrencyInput extends LinearLayout {
    private TextView mCurrencySymbol;
    private EditText mValue;
    private OnValueChangeListener mListener;

    public CurrencyInput(Context context) {
        super(context);
        init();
    }

    public CurrencyInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CurrencyInput(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // In the layout editor nothing is inflated and no listener is attached, so both view
        // fields stay null in that mode.
        if (isInEditMode()) {
            return;
        }

        setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater.from(getContext()).inflate(R.layout.currency_input, this);
        mCurrencySymbol = (TextView) findViewById(R.id.currency_symbol);
        mValue = (EditText) findViewById(R.id.value);

        //set the currency symbol
        mCurrencySymbol.setText(ServerData.get().getCurrencySymbol());
        mValue.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Parses the formatted text back to a number so the user edits the bare value;
                    // selectAll lets the first keystroke replace it.
                    mValue.setText(String.valueOf(getNumericValue()));
                    mValue.selectAll();
                } else {
                    // Parses once and uses the same value for the redisplay and for the listener,
                    // so both see the same number.
                    float val = getNumericValue();
                    setValue(val);
                    if (mListener != null) {
                        mListener.onValueChange(val);
                    }
                }
            }
        });
    }

    /**
     * Called in both focus states, so it must cope with formatted and plain text; the parsing
     * rules are in CurrencyUtils.
     */
    public float getNumericValue() {
        String strValue = mValue.getText().toString();
        return CurrencyUtils.getNumericValue(strValue);
    }

    /**
     * Only replaces the shown text and does not notify the listener; only focus loss does that.
     */
    public void setValue(float value) {
        mValue.setText(formatCurrencyString(value));
    }

    /**
     * Static, so amounts can be formatted the same way without an instance.
     */
    public static String formatCurrencyString(float in) {
        return CurrencyUtils.formatCurrencyString(in);
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        mListener = listener;
    }

    public interface OnValueChangeListener {
        void onValueChange(float value);
    }
}
