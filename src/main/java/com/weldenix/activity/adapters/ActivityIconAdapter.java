/*
 * Fills a grid with one cell per entry in ICONS, pairing the drawable with the label at the same
 * index of a string-array resource. getView inflates a cell or reuses one and fills in both parts.
 */
package com.weldenix.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenix.activity.R;

/**
 * The "add" actions of GridViewDialogFragment as icon and label cells. GridViewDialogFragment
 * switches on the position, so its ITEM_ constants must follow the order of ICONS and of the
 * activity_icon_labels array.
 */
public class ActivityIconAdapter extends BaseAdapter {

    /**
     * Position i shows ICONS[i] with label i, and getCount returns this array's length. The labels
     * array must therefore hold at least this many entries, or getItem and getView would index
     * past its end.
     */
    private static final int[] ICONS = {
            R.drawable.ic_menu_discussion,
            R.drawable.ic_menu_notes,
            R.drawable.ic_menu_photo,
            R.drawable.ic_menu_events,
            R.drawable.ic_menu_leads,
            R.drawable.ic_menu_projects,
            R.drawable.ic_menu_cases,
            R.drawable.ic_menu_tasks,
            R.drawable.ic_menu_timesheets,
            R.drawable.ic_menu_expenses
    };

    private Context mContext;
    private String[] mLabels;

    public ActivityIconAdapter(Context context) {
        mContext = context;
        mLabels = context.getResources().getStringArray(R.array.activity_icon_labels);
    }

    @Override
    public int getCount() {
        return ICONS.length;
    }

    @Override
    public String getItem(int position) {
        return mLabels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it is, because both its icon and its label are overwritten
        // below and no stale content survives.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_icon_item, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(ICONS[position]);
        ((TextView) convertView.findViewById(R.id.label)).setText(mLabels[position]);
        return convertView;
    }
}
