/*
 * Shows a sticky-header list of entities grouped by first letter, with a side strip of letters
 * that jumps to a section when touched or dragged. reset clears the adapter and index and starts a
 * request through EntitiesRequestWrapper; each page arrives in onFinish, which may prepend a
 * Recent block, turns entities into section and item rows, and extends the alphabet and sections
 * tables that the side strip reads. onLoadMore asks the wrapper for the next page while isLoading
 * and hasMoreItems allow it. The adapter and wrapper are created only in
 * initWithAdapterAndSpiceManager, so the two XML constructors need that call before the adapter or
 * wrapper is used.
 */
package com.weldenix.activity.widgets.cards;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.AlphabetizedEntityListAdapter;
import com.weldenix.activity.controllers.AdapterFactory;
import com.weldenix.activity.controllers.contacts.edit.EntitiesRequestWrapper;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.network.PagedEntityResponse;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.TypefaceCache;
import com.weldenix.activity.widgets.WeldenixTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AlphabetizedEntityListView extends LinearLayout implements AlphabetizedEntityListAdapter.EntityListListener, EntitiesRequestWrapper.WrapperRequestListener {
    private static final String TAG = AlphabetizedEntityListView.class.getSimpleName();

    private StickyListHeadersListView mListView;

    // A Linearlayout that will be used as indexer for the
    // listview items
    private LinearLayout mSideIndex;



    // Where the indexer items are saved. Each alphabet item is an array of 3
    // items. The [0] is the letter displayed in the side indexer, the [1] is the
    // starting position in the listview adapter for this letter and the [2]
    // is the end position of this letter's section.
    private List<Object[]> alphabet = new ArrayList<Object[]>();

    // The section key is the alphabet item in string format, and the
    // value is the starting position in the listview
    private HashMap<String, Integer> sections = new HashMap<String, Integer>();

    // A variable that will be used to caltulate the height of
    // each alphabet item in side indexer
    private int mAlphabetItemHeight;

    // Detects scrolling over the side indexer
    private GestureDetector mGestureDetector;

    // Custom adapter for the listview
    private AlphabetizedEntityListAdapter adapter;

    /**
     * Last touch or drag position over the side index; being static, these values are shared by
     * every instance of this view.
     */
    private static float sideIndexX;
    private static float sideIndexY;

    // The side indexer chars
    private String[] sideLetters = {"A", "B", "C", "D", "E", "F", "G", "H",
            "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
            "V", "W", "X", "Y", "Z", "#"};

    // Recently used entities
    private List<Entity> mEntitiesRecent;

	/**
	 * Number of recent entities placed at the top; added to the server count when the adapter is
	 * told the list size.
	 */
	private int mCountRecent;

    private int sideIndexHeight;

    private EntitiesRequestWrapper requestWrapper;
    /**
     * Set while a request runs so onLoadMore cannot start an overlapping page request.
     */
    private boolean isLoading;
    /**
     * Recomputed after each page from the response's end index and record count.
     */
    private boolean hasMoreItems;

    /**
     * Defaults to CHOOSER; the three-argument constructor overrides it before the adapter is built
     * from it.
     */
    private AdapterFactory.Type mType = AdapterFactory.Type.CHOOSER;


    public AlphabetizedEntityListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AlphabetizedEntityListView(Context context, AttributeSet attrs,
                                      int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public AlphabetizedEntityListView(Context context, AdapterFactory.Type type, SpiceManager spiceManager) {
        super(context);
        initView();
        // mType has to be assigned before initWithAdapterAndSpiceManager, because the adapter
        // factory builds the adapter from it.
        mType = type;
        initWithAdapterAndSpiceManager(spiceManager);
    }

    public void setAdapterListListener(final AlphabetizedEntityListAdapter.EntityListListener listener) {
        adapter.setEntityListListener(listener);
    }

    public void setAdapterItemListener(final AlphabetizedEntityListAdapter.EntityItemListener listener) {
        adapter.setEntityItemListener(listener);
    }

    private void initView() {

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.alphabetized_contact_list, this);

        mSideIndex = (LinearLayout) findViewById(R.id.side_index);
        mListView = (StickyListHeadersListView) findViewById(R.id.list);

        mListView.addHeaderView(new View(getContext()));
        mListView.addFooterView(new View(getContext()));

        mGestureDetector = new GestureDetector(getContext(), new SideIndexGestureListener());

        // Touches on the whole view go to the gesture detector, whose listener turns drags into
        // side-index jumps.
        setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

        setSaveEnabled(true);
    }

    public void initWithAdapterAndSpiceManager(SpiceManager spiceManager) {
        final AdapterFactory adapterFactory = new AdapterFactory(spiceManager, getContext());
        adapter = adapterFactory.createAdapter(mType);
        // The view listens to its own adapter, so the adapter's load-more callback reaches
        // onLoadMore below.
        setAdapterListListener(this);

        mListView.setAdapter(adapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        mListView.setDividerHeight(0);
        mListView.setClipToPadding(false);

        // When a header becomes sticky, its card gets a 2dp elevation converted to pixels for this
        // screen.
        mListView.setOnStickyHeaderChangedListener(new StickyListHeadersListView.OnStickyHeaderChangedListener() {
            @Override
            public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
                if (header != null) {
                    int padding2dp = ViewHelper.dpToPixels(getContext(), 2);
                    CardView cardView = (CardView) header.findViewById(R.id.card);
                    cardView.setCardElevation(padding2dp);
                }
            }
        });

        requestWrapper = new EntitiesRequestWrapper(spiceManager, getContext());
        requestWrapper.setPrimitiveMode(true);
        requestWrapper.setWrapperRequestListener(this);
    }

    @Override
    public void onLoadMore() {
        // Both guards must pass: no request already running and more records left on the server.
        if (!isLoading && hasMoreItems) {
            isLoading = true;
            requestWrapper.loadMoreData();
        }
    }

    @Override
    public void onLoadFromServerClicked(String queryTerm) {

    }

    @Override
    public void onFinish(List<Entity> entitiesRecent, PagedEntityResponse pagedEntityResponse) {

        mEntitiesRecent = entitiesRecent;

        if (mEntitiesRecent != null && mEntitiesRecent.size() > 0) {

	        // The Recent block is built only while the adapter's core count is at most one.
	        if (adapter.getCoreCount() <= 1) {
				
		        Object[] tmpIndexItem;

		        int startRecent = 0;
		        int endRecent = mEntitiesRecent.size();
		        String firstLetterRecent = " ";
		        String headerLabelRecent = "Recent";

		        List<AlphabetizedEntityListAdapter.Row> rowsRecent = new ArrayList<AlphabetizedEntityListAdapter.Row>();

		        // The Recent header is keyed by a single space at position 0, and its items are
		        // numbered from 1 because row 0 is the header; with 3 recents the rows are header,
		        // 1, 2, 3 and the index entry is {" ", 0, 3}.
		        rowsRecent.add(new AlphabetizedEntityListAdapter.Section(headerLabelRecent));
		        sections.put(firstLetterRecent, startRecent);
		        for (int i = 0; i < mEntitiesRecent.size(); i++) {
					Entity entity = mEntitiesRecent.get(i);
					rowsRecent.add(new AlphabetizedEntityListAdapter.Item(i + 1, entity));
		        }

		        tmpIndexItem = new Object[3];
		        tmpIndexItem[0] = firstLetterRecent;
		        tmpIndexItem[1] = startRecent;
		        tmpIndexItem[2] = endRecent;
		        alphabet.add(tmpIndexItem);

		        mCountRecent = mEntitiesRecent.size();

		        // Recent entities have been added; keep an empty list.
		        mEntitiesRecent = new ArrayList<Entity>();

		        adapter.addAll(rowsRecent);
			}
		}
		
		
	    // Used as the server's total record count: it feeds hasMoreItems and the list size below,
	    // not just this page.
	    int count = pagedEntityResponse.getRecordCount();
        if (count > 0) {
            List<Entity> entities = pagedEntityResponse.getResults();

            List<AlphabetizedEntityListAdapter.Row> rows = new ArrayList<AlphabetizedEntityListAdapter.Row>();

            Object[] lastAlphabetItem;
            Object[] tmpIndexItem;

            int start = 0;
            String previousLetter = null;

            // Seeding from the last index entry lets a page that starts with the same letter as
            // the previous page extend that entry instead of opening a second header for it.
            if (alphabet.size() > 0) {

                lastAlphabetItem = alphabet.get(alphabet.size() - 1);
                previousLetter = (String) lastAlphabetItem[0];
                start = (Integer) lastAlphabetItem[1];
                int end = (Integer) lastAlphabetItem[2];
            }

            Pattern numberPattern = Pattern.compile("[0-9]");

            // Item numbers continue from the adapter's current core count, so numbering carries on
            // across pages.
            int ctr = adapter.getCoreCount();

            for (Entity entity : entities) {

                // The upper-cased first character is the grouping key, so every entity name must
                // be non-empty.
                String firstLetter = entity.getName().substring(0, 1).toUpperCase();

                // Group numeric names under #
                if (numberPattern.matcher(firstLetter).matches()) {
                    firstLetter = "#";
                }

                // If we've changed to a new letter, add the previous letter to the alphabet scrollbar
                if (previousLetter != null && !firstLetter.equals(previousLetter)) {
                    // The finished section ends at the last row built so far, offset by rows
                    // already in the adapter. Example: core count 0, rows are [header A, item,
                    // item] and a B name arrives: end = 2 + 0 = 2, and B starts at 3.
                    int end = (rows.size() - 1) + adapter.getCoreCount();

                    // Create a new array for this section
                    tmpIndexItem = new Object[3];
                    tmpIndexItem[0] = previousLetter.toUpperCase();
                    tmpIndexItem[1] = start;
                    tmpIndexItem[2] = end;

                    if (alphabet.size() > 0) {

                        // Get last index item of alphabet
                        lastAlphabetItem = alphabet.get(alphabet.size() - 1);

                        // Check if the current alphabet is the same as the last
                        if (tmpIndexItem[0].equals(lastAlphabetItem[0])) {

                            // Update the end position of the last alphabet item.
                            // lastAlphabetItem references the array stored in the
                            // alphabet list, so this updates the list entry too.
                            lastAlphabetItem[2] = end;

                        } else {

                            // Add the new alphabet item to the alphabet list.
                            alphabet.add(tmpIndexItem);
                        }
                    } else {

                        // The first item we add manually.
                        alphabet.add(tmpIndexItem);
                    }

                    start = end + 1;
                }

                // Start a new section for the current letter
                if (!firstLetter.equals(previousLetter)) {
                    rows.add(new AlphabetizedEntityListAdapter.Section(firstLetter));
                    // sections maps a letter to the row where its block starts, which
                    // displayListItem uses to scroll; a letter continued from the previous page
                    // keeps its earlier start.
                    sections.put(firstLetter, start);
                }

                // Add the entity name to the list
                rows.add(new AlphabetizedEntityListAdapter.Item(ctr, entity));

                previousLetter = firstLetter;

                ctr++;
            }

            // Add the last letter to the alphabet scrollbar
            if (previousLetter != null) {

                // Create a new array for this section
                tmpIndexItem = new Object[3];
                tmpIndexItem[0] = previousLetter.toUpperCase();
                tmpIndexItem[1] = start;
                // The final letter's block ends at the last row built in this page.
                tmpIndexItem[2] = (rows.size() - 1) + adapter.getCoreCount();

                if (alphabet.size() > 0 && tmpIndexItem[0].equals(alphabet.get(alphabet.size() - 1)[0])) {
                    // Same letter as the last entry: extend its end position.
                    alphabet.get(alphabet.size() - 1)[2] = tmpIndexItem[2];
                } else {
                    // Add the new alphabet item to the alphabet list.
                    alphabet.add(tmpIndexItem);
                }
            }

            // Builds the side letters only while the strip is empty, so once letters are shown,
            // later pages do not add new ones until reset clears the strip.
            updateList();

            adapter.addAll(rows);
        }

        // Example: an end index of 50 with 120 records leaves more pages; 120 of 120 stops paging.
        hasMoreItems = pagedEntityResponse.getEndIndex() < count;
        mListView.setOnScrollListener(adapter);
        // Recents are not counted by the server, so they are added to its total: 3 recents and 120
        // records give 123.
        adapter.setServerListSize(mCountRecent + count);
        isLoading = false;
    }

    @Override
    public void onFinishNew(List<Entity> recentEntities, List<Entity> contactEntities) {

    }

    @Override
    public void onFinishUpdate() {

    }

    public void setSelectionMode(int mode) {
        adapter.setSelectionMode(mode);
    }

	public void setSelectedEntities(ArrayList<Entity> entitySelections) {
		adapter.setSelectedItems(entitySelections);
	}
	
    /**
     * onDown returns true so the detector keeps delivering the scroll events that follow.
     */
    class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // distanceX and distanceY are the previous position minus the current one, so
            // subtracting them moves the stored point along with the finger.
            sideIndexX = sideIndexX - distanceX;
            sideIndexY = sideIndexY - distanceY;

            if (sideIndexX >= 0 && sideIndexY >= 0) {

                displayListItem();
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    public void displayListItem() {

        // The slot is the y offset divided by one letter's line height. Example: a 30 px line and
        // y of 95 px give slot 3, the fourth entry. With a positive y and a height still 0, the
        // float division gives infinity, the cast gives Integer.MAX_VALUE, and the bounds check
        // skips the jump.
        int alphabetItemIndex = (int) (sideIndexY / mAlphabetItemHeight);

        if (alphabetItemIndex < alphabet.size()) {

            Object[] indexItem = alphabet.get(alphabetItemIndex);
            // The Recent entry's key is the single space, matching the key put into sections when
            // that block was built.
            int subitemPosition = sections.get(indexItem[0]);
            mListView.setSelection(subitemPosition);
        }
    }

    /**
     * Clears recents, adapter, both index tables and the side letters before the new request, so
     * onFinish starts from an empty list; isLoading makes onLoadMore wait for that first page.
     */
    public void reset(String keyword, int entityFlag, int typeFlag) {
        if (mEntitiesRecent != null) {
            mEntitiesRecent.clear();
        }
        mCountRecent = 0;
        adapter.clear();
        adapter.setFilterText(keyword);

        alphabet = new ArrayList<Object[]>();
        sections = new HashMap<String, Integer>();
        mSideIndex.removeAllViews();

        requestWrapper.setKeyword(keyword);
        requestWrapper.setRequestFlags(entityFlag, typeFlag);
        requestWrapper.startRequest();
        isLoading = true;

        // The index is now empty, so this builds nothing; the letters are built when the first
        // page arrives.
        updateList();
    }

    public void updateList() {

        // Runs only when no letters are shown, so calling it again once letters exist does
        // nothing.
        if (mSideIndex.getChildCount() == 0) {
            mSideIndex.removeAllViews();

            int indexListSize = alphabet.size();

            if (indexListSize >= 1) {

                for (int i = 0; i < indexListSize; i++) {

                    Object[] tmpIndexItem = alphabet.get(i);
                    String tmpLetter = tmpIndexItem[0].toString();

                    WeldenixTextView tmpTV = new WeldenixTextView(getContext());
                    tmpTV.setText(tmpLetter);
                    tmpTV.setGravity(Gravity.CENTER);
                    tmpTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    tmpTV.setTextColor(getResources().getColor(R.color.gray_text));
                    tmpTV.setTypeface(TypefaceCache.getTypeface(getContext(), Typeface.NORMAL, 2));

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    tmpTV.setLayoutParams(params);
                    mSideIndex.addView(tmpTV);

                    // Each letter writes its line height here; displayListItem divides by the last
                    // value written.
                    mAlphabetItemHeight = tmpTV.getLineHeight();
                }

                sideIndexHeight = mSideIndex.getHeight();

                // Set on touch listener for the indexer
                mSideIndex.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View v, MotionEvent event) {

                        // Remember the touch position and jump to the
                        // matching section in the list.
                        sideIndexX = event.getX();
                        sideIndexY = event.getY();

                        displayListItem();
                        // Returns false, so the touch is not consumed by this listener.
                        return false;
                    }
                });
            }
        }
    }

    public void startRequest() {
        // mEntitiesRecent stays null until the first onFinish, so this starts a request only if no
        // result has arrived yet.
        if (mEntitiesRecent == null) requestWrapper.startRequest();
    }

    public AlphabetizedEntityListAdapter getAdapter() {
        return adapter;
    }

    public ListView getListView() {
        // Returns the plain ListView wrapped by the sticky-header list.
        return mListView.getWrappedList();
    }
}
