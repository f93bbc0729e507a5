/*
 * Both callbacks below are empty, and afterTextChanged stays abstract, so it is the one method a
 * subclass has to write.
 */
package com.weldenix.activity.presentation.presenters;

import android.text.TextWatcher;

/**
 * TextWatcher for callers that only need afterTextChanged.
 */
public abstract class OnEditTextChangeListener implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
