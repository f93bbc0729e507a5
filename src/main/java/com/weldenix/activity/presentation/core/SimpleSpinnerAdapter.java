package com.weldenix.activity.presentation.core;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.weldenix.activity.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ArrayAdapter over a copy of the given items whose entries can be replaced in place. Like
 * NetworkSpinner, it binds the TextView R.id.text of the item and drop-down layouts.
 */
public class SimpleSpinnerAdapter<T extends CharSequence> extends ArrayAdapter<T> {

    private final List<T> mItems;

    public SimpleSpinnerAdapter(Context context, int resource, T[] objects) {
        this(context, resource, new ArrayList<>(Arrays.asList(objects)));
    }

    private SimpleSpinnerAdapter(Context context, int resource, List<T> items) {
        super(context, resource, R.id.text, items);
        mItems = items;
    }

    public void updateItem(int position, T item) {
        mItems.set(position, item);
        notifyDataSetChanged();
    }
}
