/*
 * Adds a single footer position after the items in mObjects to a ViewInflaterAdapter, for paged
 * lists. Items are drawn by the superclass. The footer becomes a blank view, an empty card with
 * the given text, or a loading card, depending on serverListSize. clear resets that size to -1, so
 * a fresh list shows the loading card again.
 */
package com.weldenix.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldenix.activity.R;

import java.util.List;

public class PagedAdapter<T> extends ViewInflaterAdapter<T> {

    private static final String TAG = "PagedAdapter";

    public static  final int VIEW_TYPE_LOADING = 0;
    public static  final int VIEW_TYPE_ACTIVITY = 1;
    /**
     * -1 means unknown, 0 means no results, and a positive value is the total after which the
     * footer goes blank.
     */
    protected int serverListSize = -1;
    private String mEmptyText;

    public PagedAdapter(Context context, ViewInflater viewInflater, String emptyText) {
        super(context, viewInflater);
        mEmptyText = emptyText;
    }

    public PagedAdapter(Context context, ViewInflater inflater, List<T> list, String emptyText) {
        super(context, inflater, list);
        mEmptyText = emptyText;
    }

    public void setServerListSize(int serverListSize) {
        this.serverListSize = serverListSize;
        notifyDataSetChanged();
    }


    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == VIEW_TYPE_ACTIVITY;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        // The footer makes the count mObjects.size() + 1, so an empty list still has one row.
        return mObjects.size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        return position >= mObjects.size() ? VIEW_TYPE_LOADING : VIEW_TYPE_ACTIVITY;
    }

    @Override
    public T getItem(int position) {
        return getItemViewType(position) == VIEW_TYPE_ACTIVITY ? super.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return getItemViewType(position) == VIEW_TYPE_ACTIVITY ? position : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemViewType(position) == VIEW_TYPE_LOADING ? getFooterView(position, convertView, parent) : super.getView(position, convertView, parent);
    }

    /**
     * A new footer view is inflated on every call, and convertView is never reused.
     */
    public View getFooterView(int position, View convertView, ViewGroup parent) {
        View row;
        // Example: with serverListSize 30 and 30 items the footer sits at position 30, so loading
        // is done and the footer is blank.
        if(hasLastItemBeenRetrieved(position)){
            // empty serverList signal that we have retrieved all the item for this query
            row = new View(mContext);
        }else if(isSourceDataEmpty()){
            // empty list
            row = LayoutInflater.from(mContext).inflate(R.layout.card_empty2, parent, false);
            TextView tv = (TextView)row.findViewById(R.id.text);
            tv.setText(mEmptyText);
        }else{
            // load more activity
            row = LayoutInflater.from(mContext).inflate(R.layout.card_loading, parent, false);
        }
        return row;
    }

    /**
     * Resets the server list size before clearing the items.
     */
    @Override
    public void clear() {
        setServerListSize(-1);
        super.clear();
    }

    private boolean isSourceDataEmpty(){
        return mObjects.size() == 0 && serverListSize == 0;
    }

    private boolean hasLastItemBeenRetrieved(int position){
        return position >= serverListSize && serverListSize > 0;
    }

    /**
     * The range arguments are not used; the whole list is refreshed.
     */
    public void updateViews(int startPos, int endPos) {
        notifyDataSetChanged();
    }

}
