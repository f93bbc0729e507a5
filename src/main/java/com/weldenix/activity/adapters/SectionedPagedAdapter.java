/*
 * Shows a paged list whose section header strings are mixed in with data items, plus one trailing
 * footer row. mSectionedObjects holds headers and items in display order, mSections holds only the
 * headers, and the superclass list receives only non-string items. The footer is a loading card
 * while more may come, an empty-text card when the server reports zero items, and a blank view
 * once serverListSize items are shown. Data rows are still built by the superclass's ViewInflater.
 */
package com.weldenix.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldenix.activity.R;

import java.util.ArrayList;
import java.util.List;

public class SectionedPagedAdapter<T> extends ViewInflaterAdapter<T> {
    @SuppressWarnings("unused")
    private static String TAG = SectionedPagedAdapter.class.getSimpleName();

    public static final int VIEW_TYPE_LOADING = 0;
    public static final int VIEW_TYPE_ACTIVITY = 1;
    public static final int VIEW_TYPE_SECTION = 2;
    public static final int VIEW_TYPE_COUNT = 3;

    /**
     * -1 means the total is not known yet, 0 means the server has nothing, and a positive value is
     * the total number of data items.
     */
    protected int serverListSize = -1;

    private List<Object> mSectionedObjects;
    private List<String> mSections;
    private String mEmptyText;

    public SectionedPagedAdapter(
        Context context,
        ViewInflater viewInflater,
        String emptyText) {
        super(context, viewInflater);

        mEmptyText = emptyText;
        mSectionedObjects = new ArrayList<Object>();
        mSections = new ArrayList<String>();
    }

    public SectionedPagedAdapter(
        Context context,
        ViewInflater viewInflater,
        List<T> objects,
        String emptyText) {
        super(context, viewInflater, objects);

        mEmptyText = emptyText;
        // A separate copy, because the superclass keeps the caller's list itself and both lists
        // are added to separately later.
        mSectionedObjects = new ArrayList<Object>(objects);
        mSections = new ArrayList<String>();
    }

    public void setServerListSize(int serverListSize) {
        this.serverListSize = serverListSize;
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        // Only data rows respond to taps; headers and the footer do not.
        return (getItemViewType(position) == VIEW_TYPE_ACTIVITY);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }


    @Override
    public int getCount() {
        // The +1 is the footer row, always last.
        return mSectionedObjects.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the final position, equal to the list size, reaches this branch, so it is the
        // footer.
        if (position >= mSectionedObjects.size()) {
            return VIEW_TYPE_LOADING;
        } else if (mSectionedObjects.get(position) instanceof String) {
            return VIEW_TYPE_SECTION;
        }
        return VIEW_TYPE_ACTIVITY;
    }

    @Override
    public T getItem(int position) {
        // Headers and the footer have no item, so they give null here and -1 as their id.
        if (getItemViewType(position) == VIEW_TYPE_ACTIVITY) {
            return (T)mSectionedObjects.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return (getItemViewType(position) == VIEW_TYPE_ACTIVITY) ? position : -1L;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Data rows pass their position in the sectioned list, so getItem(position) on this
        // adapter resolves it with headers counted.
        return getItemViewType(position) == VIEW_TYPE_LOADING ?
            getFooterView(position, view, viewGroup) :
            (getItemViewType(position) == VIEW_TYPE_SECTION ?
                getSectionView(position, view, viewGroup) : (mInflater == null) ? null :
                    mInflater.inflate(this, position, view, viewGroup));
    }

    /**
     * Inflated fresh each time; convertView is not reused.
     */
    private View getSectionView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater =
            (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View sectionRow = inflater.inflate(R.layout.event_list_section, parent, false);
        TextView tv = (TextView) sectionRow.findViewById(R.id.text);
        if(mSectionedObjects.get(position) instanceof String)
        {
            tv.setText((String) mSectionedObjects.get(position));
        }
        return sectionRow;

    }


    public View getFooterView(int position, View convertView, ViewGroup parent) {
        View footer = null;
        // The footer position equals items plus headers. For example, with serverListSize 20 and 2
        // headers, the footer at position 22 is blank; with 15 items loaded it sits at 17, below
        // 22, and shows loading.
        if( (position >= (serverListSize +  mSections.size())) && (serverListSize > 0)) {
            footer = new View(mContext);
        } else if ((mSectionedObjects.size() == 0) && serverListSize == 0){//return empty view
            LayoutInflater inflater =
                    (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            footer = inflater.inflate(R.layout.card_empty2,parent, false);
            TextView tv = (TextView)footer.findViewById(R.id.text);
            tv.setText(mEmptyText);

        } else {
            LayoutInflater inflater =
                (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            footer = inflater.inflate(R.layout.card_loading, parent, false);
        }

        return footer;
    }

    @Override
    public void clear() {
        // Resetting to -1 makes the footer show loading again until a new total arrives.
        setServerListSize(-1);
        mSectionedObjects.clear();
        mSections.clear();
        super.clear();
        notifyDataSetChanged();

    }

    @Override
    public void add(T object) {
        mSectionedObjects.add(object);
        // A String passed through the generic add becomes a header and is kept out of the
        // superclass list.
        if(object instanceof String)
        {
            String section = (String) object;
            mSections.add(section);
        } else {
            super.add(object);
        }
        notifyDataSetChanged();
    }

    public void add(String section) {
        mSectionedObjects.add(section);
        mSections.add(section);
        notifyDataSetChanged();
    }
}
