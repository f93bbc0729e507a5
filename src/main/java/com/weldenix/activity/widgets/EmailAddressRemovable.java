/*
 * Provides one editable row for an alternate email address, with a remove icon. Every edit is
 * written straight into the AlternateEmail passed to the constructor, so the caller's object holds
 * the current text. The remove icon reports that same object to the listener, which decides what
 * happens to the row.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.weldenix.activity.R;
import com.weldenix.activity.models.AlternateEmail;

public class EmailAddressRemovable extends FrameLayout {
    private EditText mEmail;
    private ImageView mRemoveIcon;
    private RemovableItemViewListener mListener;

    public EmailAddressRemovable(Context context, int position,
            final AlternateEmail alternateEmail) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.removable_view_item_email, this);
        mEmail = (EditText) findViewById(R.id.email);
        mEmail.setText(alternateEmail.getEmail());

        mRemoveIcon = (ImageView) findViewById(R.id.icon);
        mRemoveIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps made before a listener is set are ignored.
                if (mListener != null) {
                    mListener.removeIconClicked(alternateEmail);
                }
            }
        });

        mEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher is added after the setText above, so the initial value does not fire
                // it; each later edit overwrites the model's email.
                alternateEmail.setEmail(mEmail.getText().toString());
            }
        });
    }

    public void setRemovableItemViewListener(RemovableItemViewListener listener) {
        mListener = listener;
    }
    
    public void clearChildrenFocus() {
        mEmail.clearFocus();
    }
    
    /**
     * Receives the bound model object rather than a row position.
     */
    public static interface RemovableItemViewListener {
        void removeIconClicked(AlternateEmail alternateEmail);
    }
}
