/*
 * Provides a generic list adapter that keeps its items in a list and hands row creation to a
 * pluggable ViewInflater, passing itself along. Before each row is built, the current fling flag
 * is copied into the inflater when it is a FlingViewInflater. Item ids are simply positions.
 */
package com.weldenix.activity.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ViewInflaterAdapter<T> extends BaseAdapter {

    private static final String TAG = ViewInflater.class.getSimpleName();
    /**
     * Set through setFlingState and passed on to a FlingViewInflater on every getView call.
     */
    protected boolean isFlinging = false;

    public static interface ViewInflater<T> {
        public View inflate(ViewInflaterAdapter<T> adapter, int position, View convertView, ViewGroup parent);
    }

    protected Context mContext;
    protected List<T> mObjects;
    protected ViewInflater mInflater;

    public ViewInflaterAdapter(Context context, ViewInflater inflater) {
        mContext = context;
        mInflater = inflater;
        mObjects = new ArrayList<T>();
    }

    public ViewInflaterAdapter(Context context, ViewInflater inflater, List<T> objects) {
        mContext = context;
        mInflater = inflater;
        // Keeps the caller's list itself, so add and clear change that list too.
        mObjects = objects;
    }

    public void add(T object) {
        mObjects.add(object);
        notifyDataSetChanged();
    }

    public void addAll(List<T> objects) {
        // Through add, so a subclass that keeps its own list (SectionedPagedAdapter) gets them too.
        for (T object : objects) {
            add(object);
        }
    }

    public void clear() {
        mObjects.clear();
        notifyDataSetChanged();
    }

    public void setInflater(ViewInflater inflater) {
        mInflater = inflater;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With no inflater set, rows come back as null.
        if (mInflater != null) {
            if (mInflater instanceof FlingViewInflater) {
                ((FlingViewInflater)mInflater).setFlinging(isFlinging);
            }
            return mInflater.inflate(this, position, convertView, parent);
        }

        return null;
    }

    public Context getContext() {
        return mContext;
    }

    public void setFlingState(boolean flingState) {
        isFlinging = flingState;
    }
}
