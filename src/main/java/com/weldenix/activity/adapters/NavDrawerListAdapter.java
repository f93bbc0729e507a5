/*
 * Backs a navigation drawer list with a caller-supplied list of NavDrawerItem and binds the icon
 * and title of each row. A quick-add button is shown only for module rows. The list is held by
 * reference, not copied. The listener field is read when a click happens, not when the row is
 * bound, so a quick-add click reaches whichever listener is set at that moment.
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
import com.weldenix.activity.models.NavDrawerItem;

import java.util.ArrayList;

/**
 * Rows of the navigation drawer: icon and title. Module rows (type 1) also have a quick-add
 * button, whose clicks go to the listener with the row position and the button as anchor; the
 * dashboard (type 2) and the settings and feedback rows (type 3) have none.
 */
public class NavDrawerListAdapter extends BaseAdapter {

    /**
     * Only this type value gets a quick-add button; every other value hides it.
     */
    private static final int TYPE_MODULE = 1;

    private Context mContext;
    private ArrayList<NavDrawerItem> mItems;
    private OnNavDrawerQuickAddClickedListener mListener;

    public interface OnNavDrawerQuickAddClickedListener {
        void onClick(int position, View view);
    }

    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> items) {
        mContext = context;
        mItems = items;
    }

    /**
     * Can be set before or after rows are bound. While it is null, quick-add clicks do nothing.
     */
    public void setOnNavDrawerItemClickedListener(OnNavDrawerQuickAddClickedListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public NavDrawerItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.nav_drawer_item, parent, false);
        }
        NavDrawerItem item = getItem(position);

        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        View quickAdd = convertView.findViewById(R.id.quick_add);

        icon.setImageResource(item.getIcon());
        title.setText(item.getTitle());

        if (item.getType() == TYPE_MODULE) {
            quickAdd.setVisibility(View.VISIBLE);
            // The position is captured each time the row is bound, so a recycled row reports the
            // position it shows now.
            quickAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.onClick(position, v);
                }
            });
        } else {
            // A recycled view may come from a module row, so the button is hidden and its old
            // listener is cleared; that listener would report a stale position.
            quickAdd.setVisibility(View.GONE);
            quickAdd.setOnClickListener(null);
        }

        return convertView;
    }
}
