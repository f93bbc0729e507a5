package com.weldenix.activity.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * View-less fragment kept across configuration changes, holding the model an activity loaded.
 */
public class RetainedFragment<T> extends Fragment {

    private T mData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public T getData() {
        return mData;
    }

    public void setData(T data) {
        mData = data;
    }
}
