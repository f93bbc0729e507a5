/*
 * Shows a newest-first list of discussions for one entry as cards, paging through results with a
 * RoboSpice manager and fetching each owner's avatar separately. Subclasses supply the lead,
 * entity and entry ids that go into a request holder built on the first onStart. Scrolling to the
 * end of the list moves the holder's start index forward by 15 and requests the next page. A
 * loading flag and a finished flag control paging, while a spinner or a trailing loading card
 * shows progress. Each page listener appends cards to the adapter's list, and each avatar listener
 * writes its bitmap into the card at the position recorded when that card was added.
 */
package com.weldenix.activity.controllers;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.R;
import com.weldenix.activity.core.ListContentHolderScroll;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.Discussion;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.EFlags;
import com.weldenix.activity.models.ESort;
import com.weldenix.activity.network.PagedCalendarViewResponse;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.network.holders.CalendarViewRequestHolder;
import com.weldenix.activity.network.requests.CalendarViewsPagedRequest;
import com.weldenix.activity.network.requests.ImageRequest;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.cards.DiscussionCard;
import com.weldenix.activity.widgets.cards.EmptyCard;
import com.weldenix.activity.widgets.cards.LoadingCard;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;

/**
 * Derived objects must implement and handle the abstract methods.
 */
public abstract class ViewDiscussionsBaseFragment extends BaseFragment implements ListContentHolderScroll {
    // Variables
    private static final String TAG = "ViewDiscussionsBaseFragment";

    /**
     * Started in onStart and stopped in onStop; it runs both the page requests and the avatar
     * requests, so any request issued while it is stopped depends on the next onStart.
     */
    private SpiceManager spiceManager = new SpiceManager(RestService.class);

    private CalendarViewsPagedRequest discussionRequest;

    /**
     * Built once, on the first onStart, and reused for every later page; only its start index
     * changes. While it is null, no fetch has been made yet.
     */
    private CalendarViewRequestHolder mCalendarRequestHolder;

    /**
     * Overwritten for every discussion in a page; each request keeps its own listener, so only the
     * latest request stays in this field.
     */
    private ImageRequest avatarRequest;

    // Paging
    private boolean isLoading; // default set by onCreate

    /**
     * Set once a response shows the remaining records fit in one fetch; after that, scrolling to
     * the end no longer requests pages.
     */
    private boolean isFinished; // default set by onCreate

    /**
     * Position of the trailing LoadingCard in cards, which equals the list size at the moment it
     * is appended. It is only read to remove that card again.
     */
    private int loadingCardIndex;

    /**
     * Start index of the page last requested, stepped back by 15 when that request fails. It grows
     * by 15 per extra page, so the third page starts at 30.
     */
    private int mIndex;

    // UI
    private CardListView cardListView;

    /**
     * Backing list of the card adapter. Changes to it must be followed by notifyDataSetChanged,
     * and avatar listeners look up their card in it by position.
     */
    private ArrayList<Card> cards;

    private CardArrayAdapter mEntryCardArrayAdapter;

    /**
     * Visible only while the first page loads into an empty list; later pages show a LoadingCard
     * instead.
     */
    private ProgressBar pbar;

    @Override
    public void rescroll() {
        // Rebuilds the scroll state from the list's current positions without waiting for a scroll
        // event. For example, if the first visible position is 3 and the last is 8, the visible
        // count is 8 - 3 + 1 = 6.
        if (mScrollTabHolder != null) {
            int firstVisibleItem = cardListView.getFirstVisiblePosition();
            final int totalItemCount = cardListView.getCount();
            final int visibleItemCount = cardListView.getLastVisiblePosition() - firstVisibleItem + 1;
            mScrollTabHolder.onScroll(cardListView, firstVisibleItem, visibleItemCount, totalItemCount, getViewPagerIndex());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize things for creating the UI
        cards = new ArrayList<Card>();
        isLoading = false;
        isFinished = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_related_entries, container, false);
        pbar = (ProgressBar) rootView.findViewById(R.id.pbar);
        cardListView = (CardListView) rootView.findViewById(R.id.discussion_list);
        // The header takes list position 0, so the positions and item counts reported to the
        // scroll listener include it.
        cardListView.addHeaderView(getPlaceHolderView());
        cardListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // These fields cache the values from the last onScroll call, because
            // onScrollStateChanged does not receive them.
            int currentVisibleItem = 0;

            int visibleItemCount = 0;

            int totalItemCount = 0;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Detects that the last item is on screen. For example, first visible 5 plus 10
                // visible equals a total of 15, so another page loads, but only if no request is
                // in flight and the list is not finished.
                if (((currentVisibleItem + visibleItemCount) == totalItemCount) && !isLoading && !isFinished) {
                    loadMoreData();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                currentVisibleItem = firstVisibleItem;
                this.visibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;

                if (mScrollTabHolder != null) {
                    mScrollTabHolder.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount, getViewPagerIndex());
                }
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guards against starting the manager twice when onStart runs again without an onStop in
        // between.
        if (!spiceManager.isStarted()) {
            spiceManager.start(getActivity());
        }

        // Do the request
        // Only the first start builds the request and fetches. Later starts keep the holder and
        // the cards already loaded.
        if (mCalendarRequestHolder == null) {
            // The first page always starts at record 0.
            mIndex = 0;
            mCalendarRequestHolder = createCalendarRequest();

            // Go Get the Data
            initiateCalendarRequest(mCalendarRequestHolder);
        } else if (isLoading) {
            // The request in flight at stop is never delivered, so issue it again
            loadingSwitch(false);
            initiateCalendarRequest(mCalendarRequestHolder);
        }
    }

    /**
     * Shows the loading indicator first, so isLoading blocks scroll-triggered loads until the
     * listener clears it. A new request object is built from the holder's current start index.
     */
    private void initiateCalendarRequest(CalendarViewRequestHolder calendarRequestHolder) {
        // Show loading indicator
        loadingSwitch(true);
        // Set request and listener
        discussionRequest = new CalendarViewsPagedRequest(mCalendarRequestHolder);
        // It is executed without a cache key, so each page is fetched from the network.
        spiceManager.execute(discussionRequest, new CalendarViewDiscussionRequestListener());
    }

    @Override
    public void onStop() {
        super.onStop();
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
    }

    /**
     * Advances to the next page. For example, after the first page the start index goes from 0 to
     * 15, and the failure listener subtracts 15 again if this request fails.
     */
    private void loadMoreData() {
        mIndex += 15;
        mCalendarRequestHolder.setStartIndex(mIndex);
        initiateCalendarRequest(mCalendarRequestHolder);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mEntryCardArrayAdapter = new CardArrayAdapter(getActivity(), cards);
        // Three inner view types, matching the three card classes placed in the list:
        // DiscussionCard, EmptyCard and LoadingCard.
        mEntryCardArrayAdapter.setInnerViewTypeCount(3);
        cardListView.setAdapter(mEntryCardArrayAdapter);
    }

    /**
     * Fills the holder with the subclass's ids and asks for discussions of all flags, sorted by
     * creation date.
     */
    private CalendarViewRequestHolder createCalendarRequest() {
        CalendarViewRequestHolder calendarViewRequestHolder = new CalendarViewRequestHolder();
        calendarViewRequestHolder.setEntryIDParent(getEntryId());
        calendarViewRequestHolder.setEntityIDMemberOrOwner(getEntityId());
        calendarViewRequestHolder.setEntityIdRelation(getEntityId());
        calendarViewRequestHolder.setLeadIDRelated(getLeadId());
        calendarViewRequestHolder.setSort(ESort.DateCreated.getValue());
        // Descending order, so the newest discussions appear first.
        calendarViewRequestHolder.setSortAsc(false);
        calendarViewRequestHolder.setTypes(ECalendarDataType.Discussion.getType());
        calendarViewRequestHolder.setFlags(EFlags.AllItems.getValue());
        calendarViewRequestHolder.setStartIndex(mIndex);
        return calendarViewRequestHolder;
    }

    /**
     * Sets isLoading and shows or hides progress. An empty list uses the spinner, and a non-empty
     * list uses a LoadingCard appended at its end.
     */
    private void loadingSwitch(final boolean enabled) {
        isLoading = enabled;
        // Determine if there are no cards, and the user needs a loading spinner
        if (isLoading) {
            if (cards.size() == 0) {
                pbar.setVisibility(View.VISIBLE);
            } else {
                // Append a LoadingCard at the end of the list
                loadingCardIndex = cards.size();
                cards.add(new LoadingCard(getActivity()));
                mEntryCardArrayAdapter.notifyDataSetChanged();
            }
        } else {
            // Remove loadingCard if needed
            if (cards.size() == 0) {
                pbar.setVisibility(View.GONE);
            } else {
                // Removes the card only if the recorded position still lies inside the list, so a
                // stale index cannot remove the wrong card or go out of bounds.
                if (loadingCardIndex > 0 && loadingCardIndex < cards.size()) {
                    cards.remove(loadingCardIndex);
                    mEntryCardArrayAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Subclasses return the ids that createCalendarRequest copies into the request holder.
     */
    protected abstract int getLeadId();

    protected abstract int getEntityId();

    protected abstract int getEntryId();

    // :: CLASS
    private class CalendarViewDiscussionRequestListener extends BasePendingRequestListener<PagedCalendarViewResponse> {

        public CalendarViewDiscussionRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // Step back so the next load requests the same page again
            mIndex -= 15;
            // Hide loading indicator
            loadingSwitch(false);
        }

        /**
         * The loading card is removed first, so cards.size() below is the position the first new
         * DiscussionCard will take, and avatar positions line up with it.
         */
        @Override
        public void onRequestSuccess(PagedCalendarViewResponse pagedCalendarViewResponse) {
            // Hide progress bar
            loadingSwitch(false);
            // Set index
            int index = cards.size();
            // Check list size
            if (mCalendarRequestHolder != null) {
                // Set flag to finished if the remaining records fit within fetchSize
                if ((pagedCalendarViewResponse.getRecordCount() - mIndex) <= mCalendarRequestHolder.getFetchSize()) {
                    // For example, with 40 records and a start index of 30, 10 remain; any fetch
                    // size of 10 or more marks the list finished.
                    isFinished = true;
                }
            }
            // With zero records, the check above already set isFinished for any non-negative fetch
            // size, so this EmptyCard stays the only card.
            if (pagedCalendarViewResponse.getRecordCount() == 0) {
                cards.add(new EmptyCard(getActivity(), "NO DISCUSSIONS FOR THIS ENTRY"));
                mEntryCardArrayAdapter.notifyDataSetChanged();

            } else {
                // Populate the cards
                for (CalendarView result : pagedCalendarViewResponse.getResults()) {

                    // Get the discussion
                    Discussion discussion = result.extractDiscussion();
                    // Get the avatar
                    avatarRequest = new ImageRequest(discussion.getOwnerId(), 64, 64);
                    // The avatar request uses the request's own cache key and duration. Its
                    // listener carries the position this discussion's card is about to take.
                    spiceManager.execute(avatarRequest, avatarRequest.getCacheKey(), avatarRequest.getCacheDuration(),
                            new AvatarRequestListener(index));
                    // Create the card holding the discussion and avatar
                    DiscussionCard entryCard = new DiscussionCard(getActivity(), discussion);
                    // Set the listener for the card
                    entryCard.setOnClickListener(new Card.OnCardClickListener() {
                        @Override
                        public void onClick(Card card, View view) {
                            // The type check keeps the cast safe when reading the discussion id.
                            if (card instanceof DiscussionCard) {
                                int discussionId = ((DiscussionCard) card).getDiscussionId();
                                ViewHelper.launchViewFragment(discussionId, ECalendarDataType.Discussion.getType(),
                                        getActivity());
                            }
                        }
                    });
                    // Add to list
                    cards.add(entryCard);
                    // Keeps index equal to the position of the next card to be added.
                    index++;
                }
                // Refreshes the list once per page rather than once per card.
                mEntryCardArrayAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Holds the position of one DiscussionCard in cards. On failure the card keeps no avatar.
     */
    private class AvatarRequestListener implements RequestListener<Bitmap> {
        private int index;

        public AvatarRequestListener(int index) {
            this.index = index;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // retain null avatar
        }

        @Override
        public void onRequestSuccess(Bitmap bitmap) {
            // A null bitmap is ignored; otherwise the avatar is set on both the card and its
            // Discussion model.
            if (bitmap != null) {
                // This cast relies on the card at this position still being the DiscussionCard
                // added together with this request.
                DiscussionCard card = (DiscussionCard) cards.get(index);
                card.setAvatar(bitmap);
                Discussion discussion = card.getDiscussion();
                discussion.setAvatar(bitmap);
            }

        }

    }
}
