/*
 * Turns a list of entities into rows for a sticky-header list: a Section row whenever the first
 * letter of the name changes, an Item row per entity, and one extra footer position after the last
 * row that shows a loading card, an empty message or a blank view. displayEntities keeps a sorted
 * copy of the full list in mEntities, and filter rebuilds the rows from that copy or from the
 * recently viewed list. Avatars for visible Item rows are requested through the SpiceManager when
 * a fling ends, and each ViewHolder's imageState records how far its load has gone. Being
 * abstract, the class leaves getView to subclasses, which supply the ViewHolder tags that the
 * scroll handling reads.
 */
package com.weldenix.activity.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.R;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.network.requests.ImageRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Registered as the list's scroll listener, it reads its own row types to find which visible
 * children are entity rows.
 */
public abstract class AlphabetizedEntityListAdapter extends BaseAdapter implements AbsListView.OnScrollListener, StickyListHeadersAdapter {

    private static final String TAG = AlphabetizedEntityListAdapter.class.getSimpleName();

    public static final int SELECTION_MODE_DISABLED = 0;

    /**
     * Only read back through isShouldShowRecents; filter takes its own flag instead of using this
     * one.
     */
    private boolean mShouldShowRecents = true;

    /**
     * Values returned by getItemViewType. getViewTypeCount returns 3 to match them.
     */
    public static final int VIEW_TYPE_ACTIVITY_ITEM = 0;
    public static final int VIEW_TYPE_ACTIVITY_SECTION = 1;
    public static final int VIEW_TYPE_LOADING = 2;

    public interface EntityItemListener {
        void onClick(Entity entity);
    }

    public interface EntityListListener {
        void onLoadFromServerClicked(String query);

        void onLoadMore();
    }

    /**
     * Common type of the rows list. getItemViewType tells Section from Item with instanceof.
     */
    public static abstract class Row {

    }

    /**
     * Set by filter to the lowercased query, or by setFilterText as given.
     */
    protected String mFilterText;
    /**
     * Holds the list passed to the constructor or to setSelectedItems, so changes through the add,
     * remove and clear methods also show in the caller's list.
     */
    protected ArrayList<Entity> mSelectedEntities;
    protected String mEmptyText;
    protected EntityItemListener mEntityItemListener;
    protected EntityListListener mEntityListListener;
    protected int avatarWidth;
    protected int avatarHeight;
    protected SpiceManager spiceManager;
    protected int mSelectionMode;
    protected List<Entity> mEntities;
    /**
     * Starts empty. Set to null, filter shows no recent rows and leaves serverListSize unchanged.
     */
    private List<Entity> mRecentlyViwedEntities;

    /**
     * A null selection list is replaced with an empty one, so the selection methods never meet
     * null.
     */
    public AlphabetizedEntityListAdapter(ArrayList<Entity> selectedEntities, int selectionMode, SpiceManager spiceManager) {
        mSelectedEntities = selectedEntities;
        if (mSelectedEntities == null) {
            mSelectedEntities = new ArrayList<>();
        }
        // Text shown by getFooterView when there are no rows and serverListSize is 0.
        mEmptyText = "No contacts retrieved";
        this.spiceManager = spiceManager;
        mSelectionMode = selectionMode;
        mEntities = new ArrayList<>();
        mRecentlyViwedEntities = new ArrayList<>();
    }

    public void setRecentlyViewed(List<Entity> entities) {
        mRecentlyViwedEntities = entities;
    }

    public void setSelectionMode(int mode) {
        mSelectionMode = mode;
    }

    public void addSelectedEntity(Entity entity) {
        mSelectedEntities.add(entity);
    }

    public void removeSelectedEntity(Entity entity) {
        mSelectedEntities.remove(entity);
    }

    public void clearAllEntitySelection() {
        mSelectedEntities.clear();
    }

    /**
     * -1 means no size has been reported yet. getFooterView then matches neither of its first two
     * branches and shows the loading card.
     */
    protected int serverListSize = -1;
    protected int lastScrollState = SCROLL_STATE_IDLE;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // once a fling ends, load avatars for the rows that are now visible
        if (scrollState != SCROLL_STATE_FLING && lastScrollState == SCROLL_STATE_FLING) {
            int firstPosition = view.getFirstVisiblePosition();
            int lastPosition = view.getLastVisiblePosition();
            // Example: with positions 10 to 14 visible, count is 5 and i runs 0 to 4, because
            // getChildAt indexes only the views on screen.
            int count = lastPosition - firstPosition + 1;
            for (int i = 0; i < count; i++) {
                int listIndex = firstPosition + i;

                // Section rows and the footer have no avatar, so only Item rows are considered.
                if (getItemViewType(listIndex) == VIEW_TYPE_ACTIVITY_ITEM) {
                    View rowView = view.getChildAt(i);
                    ViewHolder holder = (ViewHolder) rowView.getTag();
                    if (holder != null) {
                        boolean empty = holder.imageState == ImageState.EMPTY;
                        boolean cacheOnly = holder.imageState == ImageState.LOADING_CACHE_ONLY;

                        // EMPTY and LOADING_CACHE_ONLY are the states upgraded to a network load.
                        // Rows already loading from the network or complete are left alone.
                        if (empty || cacheOnly) {
                            Item item = (Item) getItem(listIndex);
                            holder.pendingRequest = new ImageRequest(item.entity.getEntityID(), avatarWidth, avatarHeight);
                            holder.imageState = ImageState.LOADING_WITH_NETWORK;
                            // The request is keyed by entity id and avatar size.
                            // ImageRequestListener updates the same holder when it finishes.
                            spiceManager.execute(holder.pendingRequest, holder.pendingRequest.getCacheKey(),
                                    holder.pendingRequest.getCacheDuration(), new ImageRequestListener(holder));
                        }
                    }
                }
            }
        }
        // Stored so the next call can tell that a fling has just ended.
        lastScrollState = scrollState;

        // The counts come from the latest onScroll call. Example: first visible 10 and 5 visible
        // out of 15 gives 15, so onLoadMore fires. The footer position is included in the total.
        int loadedItems = currentVisibleItem + visibleItemCount;

        // This check runs on every scroll state change, not only when a fling ends.
        if (loadedItems == totalItemCount) {
            if (mEntityListListener != null) {
                mEntityListListener.onLoadMore();
            }
        }

    }

    /**
     * Represents a section separator (first letter)
     */
    public static final class Section extends Row {
        public final String text;

        public Section(String text) {
            this.text = text;
        }
    }

    /**
     * Represents an entity item
     */
    public static final class Item extends Row {
        /**
         * Index of the entity in the list the rows were built from, not counting Section rows.
         */
        public final int id;
        public final Entity entity;

        public Item(int id, Entity entity) {
            this.id = id;
            this.entity = entity;
        }

        public int getId() {
            return id;
        }
    }

    private class EntityComparator implements Comparator<Entity> {

        @Override
        public int compare(Entity lhs, Entity rhs) {
            // Null entities or names sort before all others. Otherwise names are ordered
            // ignoring case.
            if (lhs == null || lhs.getName() == null) {
                return (rhs == null || rhs.getName() == null) ? 0 : -1;
            }
            if (rhs == null || rhs.getName() == null) {
                return 1;
            }
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }

    /**
     * Written by onScroll and read by onScrollStateChanged to decide whether the end of the list
     * has been reached.
     */
    private int currentVisibleItem = 0;
    private int visibleItemCount = 0;
    private int totalItemCount = 0;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.currentVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    /**
     * Load state of one row's avatar, kept in its ViewHolder.
     */
    protected enum ImageState {
        EMPTY,
        LOADING_WITH_NETWORK,
        LOADING_CACHE_ONLY,
        LOADING_COMPLETE
    }

    protected class ImageRequestListener implements RequestListener<Bitmap> {

        private final ViewHolder holder;

        public ImageRequestListener(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Going back to EMPTY lets the next end of a fling retry the request for this row.
            holder.imageState = ImageState.EMPTY;
            holder.pendingRequest = null;
        }

        @Override
        public void onRequestSuccess(Bitmap bitmap) {
            // A null bitmap counts as a failure, so the row stays eligible for another request.
            if (bitmap == null) {
                holder.imageState = ImageState.EMPTY;
            } else {
                holder.imageState = ImageState.LOADING_COMPLETE;
                holder.imageView.setImageBitmap(bitmap);
                // Clearing the background removes whatever placeholder sat behind the loaded
                // avatar.
                holder.imageView.setBackground(null);
            }
            holder.pendingRequest = null;
        }
    }

    /**
     * Rows shown by the list. The footer is not stored here; it is the extra position after the
     * last row.
     */
    protected List<Row> rows = new ArrayList<>();

    /**
     * Examples: with serverListSize 20, position 20 gets a blank view; with no rows and
     * serverListSize 0, the empty card with mEmptyText; otherwise the loading card.
     */
    public View getFooterView(int position, View convertView, ViewGroup parent) {

        if (position >= serverListSize && this.serverListSize > 0) {
            convertView = new View(parent.getContext());
        } else if (rows.size() == 0 && serverListSize == 0){
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.card_empty2, parent, false);
            TextView tv = (TextView) convertView.findViewById(R.id.text);
            tv.setText(mEmptyText);
        } else if (convertView == null || !TAG.equals(convertView.getTag())){
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.card_loading, parent, false);
            convertView.setTag(TAG);
        }
        return convertView;
    }

    public void setRows(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getCount() {
        // One more than the number of rows, for the footer. With 3 rows the count is 4, and
        // position 3 is the footer.
        return rows.size() + 1;
    }

    // Number of rows without the trailing footer row
    public int getCoreCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        // The footer position has no row, so it returns null and getItemId returns -1.
        return (getItemViewType(position) == VIEW_TYPE_LOADING) ? null : rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (getItemViewType(position) == VIEW_TYPE_LOADING) ? -1 : position;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the last row, meaning the footer, reports the loading type.
        if (position >= rows.size()) {
           return VIEW_TYPE_LOADING;
        }
        Row row = rows.get(position);
        return (row instanceof Section) ? VIEW_TYPE_ACTIVITY_SECTION : VIEW_TYPE_ACTIVITY_ITEM;
    }

    public List<Entity> getSelectedItems() {
        return mSelectedEntities;
    }

    public void setSelectedItems(ArrayList<Entity> ids) {
        mSelectedEntities = ids;
    }

    public void setEntityItemListener(EntityItemListener listener) {
        mEntityItemListener = listener;
    }

    public void setEntityListListener(EntityListListener listener) {
        mEntityListListener = listener;
    }

    public void setServerListSize(int serverListSize) {
        this.serverListSize = serverListSize;
        // Redraws the list so getFooterView can pick its view again for the new size.
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        // Section and Item rows can be tapped; the footer cannot.
        return getItemViewType(position) == VIEW_TYPE_ACTIVITY_SECTION || getItemViewType(position) == VIEW_TYPE_ACTIVITY_ITEM;
    }


    /**
     * Appends without sorting or adding a section.
     */
    public void add(Row row) {
        rows.add(row);
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends AlphabetizedEntityListAdapter.Row> rows) {
        this.rows.addAll(rows);
        notifyDataSetChanged();
    }

    /**
     * Stored as each row view's tag. imageState and pendingRequest are shared between
     * onScrollStateChanged and ImageRequestListener.
     */
    public class ViewHolder {
        TextView textView;
        TextView companyName;
        RadioButton radioButton;
        ImageView imageView;
        ImageState imageState;
        ImageRequest pendingRequest;
    }

    /**
     * Appends a Recent section and then the entities in the given order, without clearing earlier
     * rows; filter clears them first.
     */
    public void displayRecentEntities(List<Entity> entities) {
        rows.add(new Section("Recent"));
        int ctr = 0;
        for (Entity entity : entities){
            rows.add(new Item(ctr, entity));
            ctr++;
        }
        notifyDataSetChanged();
    }

    public void displayEntities(List<Entity> entities, boolean shouldAdd) {
        // When shouldAdd is false, the rows follow the order of the list passed in, and mEntities
        // is left as it is.
        if (shouldAdd) {
            // The sorted copy is kept in mEntities for later filter calls, and the rows below are
            // built from it.
            mEntities.clear();
            mEntities.addAll(entities);
            Collections.sort(mEntities, new EntityComparator());
            entities = mEntities;
        }


        // Null until the first named entity, so that entity always opens a section.
        String previousLetter = null;

        Pattern numberPattern = Pattern.compile("[0-9]"); // regex

        String firstLetter;

        int ctr = 0;

        // Example: alice, Bob, 3M and bea sort to 3M, alice, bea, Bob, giving Section #, Item 0,
        // Section A, Item 1, Section B, Item 2, Item 3.
        for (Entity entity : entities) {
            String entityName = entity.getName();
            // An entity with an empty or null name gets no section and falls under the previous
            // letter.
            if (!TextUtils.isEmpty(entityName)) {
                firstLetter = entity.getName().substring(0, 1).toUpperCase();

                // group numbers together in the scroller
                if (numberPattern.matcher(firstLetter).matches()) {
                    // Every leading digit maps to #, so names starting with 0 to 9 share one
                    // section.
                    firstLetter = "#";
                }

                // if we've started a new letter add a new section
                if (!firstLetter.equals(previousLetter)) {

                    rows.add(new Section(firstLetter));

                }
                // this is for the next time through
                previousLetter = firstLetter;
            }

            // Rows are appended to what is already there; the caller clears them first when it
            // wants a fresh list.
            rows.add(new Item(ctr, entity));
            ctr++;
        }
        notifyDataSetChanged();

    }

    public void clear() {
        rows.clear();
        notifyDataSetChanged();
    }

    public void setAvatarWidth(int width) {
        this.avatarWidth = width;
    }

    public void setAvatarHeight(int height) {
        this.avatarHeight = height;
    }

    public void setAvatarDimensions(int width, int height) {
        this.avatarHeight = height;
        this.avatarWidth = width;
    }

    /**
     * filterText must not be null, since it is lowercased directly. Each call clears the rows and
     * rebuilds them from mEntities or from the recently viewed list.
     */
    public void filter(String filterText, boolean shouldDisplayMostRecent) {
        String query = filterText.toLowerCase(Locale.getDefault());
        mFilterText = query;
        rows.clear();

        // An empty query shows either the recently viewed entities or all of mEntities in their
        // sorted order, as the caller chooses.
        if (query.length() == 0) {
            if (shouldDisplayMostRecent) {
                if (mRecentlyViwedEntities != null) {
                    this.displayRecentEntities(mRecentlyViwedEntities);
                    setServerListSize(mRecentlyViwedEntities.size());
                }
            } else {
                displayEntities(mEntities, false);
                setServerListSize(mEntities.size());
            }
        } else {
            List<Entity> temp = new ArrayList<>();
            for (Entity e: mEntities) {
                // A case-insensitive substring match. Entities with a null name never match; the
                // matches keep their sorted order and are grouped by letter again.
                if (e.getName() != null && e.getName().toLowerCase().contains(query)) {
                    temp.add(e);
                }
            }
            displayEntities(temp, false);
            // serverListSize becomes the number of matches, so zero matches shows the empty card
            // in the footer.
            setServerListSize(temp.size());
        }
    }

    public boolean isShouldShowRecents() {
        return mShouldShowRecents;
    }

    public void setShouldShowRecents(boolean shouldShowRecents) {
        mShouldShowRecents = shouldShowRecents;
    }

    /**
     * Stores the query as given, without lowercasing it and without changing the rows.
     */
    public void setFilterText(String query) {
        mFilterText = query;
    }
}
