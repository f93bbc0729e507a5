/*
 * Lists items in a spinner, showing each item's toString label beside a copy of one icon tinted
 * with that item's getColor. getView and getDropDownView differ only in the layout passed to
 * bindView. bindView reuses a recycled view when given one and fills its TextView with id text.
 */
package com.weldenix.activity.controllers.projects.edit;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldenix.activity.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter showing each item's label beside an icon tinted with the item's colour.
 */
public class SpinnerWithImageAdapter<T extends SpinnerWithImageAdapter.Colored> extends BaseAdapter {

    /**
     * The value goes straight to setColorFilter, so it must be a packed ARGB colour.
     */
    public interface Colored {
        int getColor();
    }

    private final Context mContext;
    private final int mIconResId;
    private final List<T> mItems = new ArrayList<>();

    public SpinnerWithImageAdapter(Context context, int iconResId) {
        mContext = context;
        mIconResId = iconResId;
    }

    /**
     * The items are copied into the adapter's own list, so later changes to the caller's list are
     * not seen; null leaves it empty.
     */
    public void setItems(List<T> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Items have no ids of their own, so the position serves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, R.layout.weldenix_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, R.layout.weldenix_spinner_dropdown_item);
    }

    private View bindView(int position, View convertView, ViewGroup parent, int layoutResId) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(layoutResId, parent, false);
        }
        TextView text = (TextView) view.findViewById(R.id.text);
        T item = getItem(position);
        text.setText(item.toString());

        Drawable icon = ContextCompat.getDrawable(mContext, mIconResId);
        if (icon != null) {
            // A drawable loaded from resources can share state with other copies of the same icon;
            // mutating first keeps each tint on this copy only.
            icon = icon.mutate();
            // SRC_IN keeps the icon's shape and fills it with the item's colour.
            icon.setColorFilter(item.getColor(), PorterDuff.Mode.SRC_IN);
        }
        text.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        text.setCompoundDrawablePadding(
                mContext.getResources().getDimensionPixelSize(R.dimen.space_small));
        return view;
    }
}
