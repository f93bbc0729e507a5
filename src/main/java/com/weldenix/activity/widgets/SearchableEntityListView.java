/*
 * Shows a search box over a sticky-header list of entities that an EntitiesRequestWrapper fills
 * from the server by calling back into this view. The three-argument constructor inflates the
 * layout, builds the adapter for the given type, and registers this view as both the adapter's
 * list listener and the wrapper's request listener. loadData or reset starts a request, and the
 * wrapper answers through onFinish, onFinishNew or onFinishUpdate, which fill the adapter and
 * switch the host's refresh spinner. Typing re-filters the adapter locally, with recents shown
 * only when the host ContactsFragment's first request flag is 0. The host fragment has to be set
 * before loading for its flags and spinner to be used.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.AlphabetizedEntityListAdapter;
import com.weldenix.activity.controllers.AdapterFactory;
import com.weldenix.activity.controllers.contacts.ContactsFragment;
import com.weldenix.activity.controllers.contacts.edit.EntitiesRequestWrapper;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.network.PagedEntityResponse;
import com.weldenix.activity.util.ViewHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchableEntityListView extends LinearLayout implements AlphabetizedEntityListAdapter.EntityListListener, EntitiesRequestWrapper.WrapperRequestListener {
    private static final String TAG = SearchableEntityListView.class.getSimpleName();
    private EntitiesRequestWrapper requestWrapper;
    private AlphabetizedEntityListAdapter adapter;
    /**
     * loadData treats null as nothing loaded yet and starts a full request; any non-null value,
     * even an emptied list, makes it call update instead.
     */
    private List<Entity> mEntitiesRecent;
    private List<Entity> mEntities;
    private EditText mSearchText;
    private StickyListHeadersListView mListView;
    private SpiceManager spiceManager;
    /**
     * Set in onFinish by comparing the page end index with the record count; onFinishNew always
     * clears it.
     */
    private boolean hasMoreItems;
    /**
     * Raised by reset and onLoadMore, and lowered when a response is applied.
     */
    private boolean isLoading;
    private Fragment mHostFragment;
    /**
     * Number of recently viewed rows placed ahead of the server rows in onFinish; it is added to
     * the record count for the adapter's server list size and zeroed by reset.
     */
    private int mCountRecent;

    /**
     * Unlike the three-argument constructor, this one does not call init.
     */
    public SearchableEntityListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SearchableEntityListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the full widget: the adapter comes from AdapterFactory for the given type, and
     * requests go through the given SpiceManager.
     */
    public SearchableEntityListView(Context context, AdapterFactory.Type type, SpiceManager spiceManager) {
        super(context);
        init(type, spiceManager);

    }

    /**
     * Both listener setters delegate to the adapter, so they only work after init has created it.
     */
    public void setAdapterListListener(AlphabetizedEntityListAdapter.EntityListListener listener){
        adapter.setEntityListListener(listener);
    }

    public void setAdapterItemListener(AlphabetizedEntityListAdapter.EntityItemListener listener){
        adapter.setEntityItemListener(listener);
    }

    /**
     * Order matters: the layout is inflated before the findViewById lookups, and the adapter
     * exists before this view registers with it and before the text watcher can use it.
     */
    private void init(AdapterFactory.Type type, SpiceManager spiceManager) {
         /* SET UP */
        this.spiceManager = spiceManager;
         /* SET UP VIEW */
        LayoutInflater.from(getContext()).inflate(R.layout.contact_list_search, this, true);

        setOrientation(LinearLayout.VERTICAL);
        // Same margin on the left and right, none at the top or bottom.
        final int spacingHorizontal = getContext().getResources().getDimensionPixelSize(R.dimen.content_margin);

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.setMargins(spacingHorizontal, 0, spacingHorizontal, 0);
        setLayoutParams(lp);

        mSearchText = (EditText) findViewById(R.id.search_text);
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The host's flags are read again on every change, so recents follow the current
                // first flag rather than a cached one.
                final boolean recentsFlag = allFlagFilterIsSet();
                adapter.setShouldShowRecents(recentsFlag);
                adapter.filter(s.toString(), recentsFlag);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mListView = (StickyListHeadersListView) findViewById(R.id.list);

        // Empty header and footer rows pad the ends of the list; the wrapped ListView counts them
        // in its positions.
        mListView.addHeaderView(new View(getContext()));
        mListView.addFooterView(new View(getContext()));

        AdapterFactory adapterFactory = new AdapterFactory(spiceManager, getContext());
        adapter = adapterFactory.createAdapter(type);
        // Registers this view so the adapter's onLoadMore and onLoadFromServerClicked calls land
        // here.
        setAdapterListListener(this);
        mListView.setAdapter(adapter);
        mListView.setDivider(ContextCompat.getDrawable(getContext(), R.drawable.inset_divider));

        // Both the sticky wrapper and its inner ListView need clipToPadding off for rows to draw
        // into the padding while scrolling.
        mListView.setClipToPadding(false);
        mListView.getWrappedList().setClipToPadding(false);

        mListView.setOnStickyHeaderChangedListener(new StickyListHeadersListView.OnStickyHeaderChangedListener() {
            @Override
            public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
                // The header now stuck at the top gets a 2dp card elevation and 3dp bottom
                // padding; a null header leaves everything unchanged.
                if (header != null) {
                    final int pxElevation = ViewHelper.dpToPixels(getContext(), 2);
                    final int pxBottomMargin = ViewHelper.dpToPixels(getContext(), 3);

                    CardView cardView = (CardView) header.findViewById(R.id.card);
                    cardView.setCardElevation(pxElevation);
                    header.setPadding(0,0,0,pxBottomMargin);
                }
            }
        });

        // Only the chooser type lets several rows be checked at once.
        if (type == AdapterFactory.Type.CHOOSER) {
             mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }

        /* INITIALIZE REQUEST WRAPPER */
        requestWrapper = new EntitiesRequestWrapper(spiceManager, getContext());
        requestWrapper.setWrapperRequestListener(this);
        /* SAVE INFO ON ROTATION */
        setSaveEnabled(true);
    }

    /**
     * Indicate that "ALL" option in requestFlag is selected.
     *
     * @return boolean
     */
    private boolean allFlagFilterIsSet() {
        boolean result = false;
        // False when there is no host or the host is not a ContactsFragment; otherwise true only
        // when the first request flag is 0.
        if ( mHostFragment != null && mHostFragment instanceof ContactsFragment) {
            int[] requestFlags = ((ContactsFragment) mHostFragment).getRequestParams();
            if (requestFlags[0] == 0) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onLoadMore() {
        // Marks a load as in progress only when none is running and the last page reported more
        // items.
        if (!isLoading && hasMoreItems) {
            isLoading = true;
        }
    }

    @Override
    public void onLoadFromServerClicked(String keyword) {
        // The spinner is turned on before asking the wrapper for more matches of keyword;
        // onFinishUpdate or onFinishNew turn it off.
        setSwipePullStatus(true);
        requestWrapper.loadMoreFromServer(keyword);
    }

    @Override
    public void onFinish(List<Entity> recentlyViewed, PagedEntityResponse response) {
         /* SHOW RECENTLY VIEWED LIST */
        mEntitiesRecent = recentlyViewed;
        // Recents become Items numbered from 1 in list order, with no section headers; for example
        // three recents get numbers 1, 2 and 3.
        if (mEntitiesRecent != null && (mEntitiesRecent.size()) > 0) {
            List<AlphabetizedEntityListAdapter.Row> rowsRecent = new ArrayList<AlphabetizedEntityListAdapter.Row>();
            for (int i=0; i<mEntitiesRecent.size();i++) {
                Entity entity = mEntitiesRecent.get(i);
                rowsRecent.add(new AlphabetizedEntityListAdapter.Item(i+1, entity));
            }
            mCountRecent = mEntitiesRecent.size();
            /* empty list -- */
            mEntitiesRecent = new ArrayList<Entity>();
            adapter.addAll(rowsRecent);
        }

        // Show the first page of results:
        int count = response.getRecordCount();
        if (count > 0) {
            List<Entity> paging = response.getResults();
            List<AlphabetizedEntityListAdapter.Row> rows = new ArrayList<AlphabetizedEntityListAdapter.Row>();
            String previous = null;
            Pattern pattern = Pattern.compile("[0-9]");
            // Item numbers continue from the adapter's core count, read before the new rows are
            // added.
            int ctr = adapter.getCoreCount();
            int lastSectionIndex = 0;
            for (Entity t : paging) {
                // Rows are grouped by the first character of the name, upper-cased, with a digit
                // shown as '#'; for example anna, Ben, bob, 3D give A, anna, B, Ben, bob, #, 3D.
                String letter = t.getName().substring(0, 1).toUpperCase();
                Matcher isNumber = pattern.matcher(letter);
                if(isNumber.matches()) {
                    letter = "#";
                }
                if (previous != null && !letter.equals(previous)) {
                    lastSectionIndex = rows.size() - 1 + adapter.getCoreCount();
                }
                // A Section opens whenever the letter differs from the previous row's, so an
                // unsorted page would repeat letters.
                if (!letter.equals(previous)) {
                    rows.add(new AlphabetizedEntityListAdapter.Section(letter));
                }
                rows.add(new AlphabetizedEntityListAdapter.Item(ctr, t));
                previous = letter;
                ctr++;
            }
            adapter.addAll(rows);
            // More pages remain while the page's end index is below the total; for example end 50
            // of 120 gives true.
            hasMoreItems = response.getEndIndex() < count;
            // The adapter itself receives the list's scroll events.
            mListView.setOnScrollListener(adapter);
            // The adapter gets the full row count, recents plus server records; for example 3 +
            // 120 = 123.
            adapter.setServerListSize(mCountRecent + count);
            isLoading = false;
        }
    }

    @Override
    public void onFinishUpdate() {
        // Stops the host's spinner only; the list is left as it is.
        setSwipePullStatus(false);
    }

    @Override
    public void onFinishNew(List<Entity> entities, List<Entity> recentlyViewed) {
        adapter.setRecentlyViewed(recentlyViewed);
        if (entities != null) {
            mEntitiesRecent = entities;
            adapter.displayEntities(entities, true);
            hasMoreItems = false;
            mListView.setOnScrollListener(adapter);
            adapter.setServerListSize(entities.size());
            isLoading = false;
            final boolean recentsFlag = allFlagFilterIsSet();
            adapter.setShouldShowRecents(recentsFlag);
            adapter.filter(mSearchText.getText().toString(), recentsFlag);
        } else {
            hasMoreItems = false;
            adapter.setServerListSize(0);
            isLoading = false;
        }
        // The spinner stops in both branches.
        setSwipePullStatus(false);
    }

    public void setSelectionMode(int selectionMode) {
        adapter.setSelectionMode(selectionMode);
    }

    public void setSelectedEntities(ArrayList<Entity> selectedEntities) {
        adapter.setSelectedItems(selectedEntities);
    }


    /* RESET FLAGS AND SEARCH PARAMS */
    public void reset(String keyword, int typeFlags, int tagFlags) {
        // The recents and adapter are cleared before the new request starts, because onFinish
        // appends rows and would otherwise mix the old query with the new one.
        if (mEntitiesRecent != null)
            mEntitiesRecent.clear();
        mCountRecent = 0;
        adapter.clear();
        requestWrapper.setKeyword(keyword);
        requestWrapper.setRequestFlags(typeFlags, tagFlags);
        requestWrapper.startRequest();
        // Cleared when onFinishNew arrives or when onFinish brings records.
        isLoading = true;
    }

    public void loadData() {
        // On the first call the list is still null and a full request runs; later calls ask the
        // wrapper to update.
        if (mEntitiesRecent == null) {
            // The host's saved filters select the first list too, not only an Apply.
            if (mHostFragment instanceof ContactsFragment) {
                int[] args = ((ContactsFragment) mHostFragment).getRequestParams();
                // args[0] goes in the type-flag position and args[1] in the tag-flag position,
                // matching the order used by reset.
                requestWrapper.setRequestFlags(args[0], args[1]);
            }
            requestWrapper.startRequest();
        } else {
            requestWrapper.update();
        }
    }

    private void setSwipePullStatus(boolean isRefreshing) {
        // Does nothing unless the host is a ContactsFragment.
        if ( mHostFragment != null && mHostFragment instanceof ContactsFragment ) {
            ((ContactsFragment) mHostFragment).setSwipeLayoutIsRefreshing(isRefreshing);
        }
    }

    public AlphabetizedEntityListAdapter getAdapter() {
        return adapter;
    }

    public ListView getListView() {
        // Returns the inner ListView, not the sticky-header wrapper.
        return mListView.getWrappedList();
    }

    public void setHostFragment(Fragment hostFragment) {
        mHostFragment = hostFragment;
    }
}
