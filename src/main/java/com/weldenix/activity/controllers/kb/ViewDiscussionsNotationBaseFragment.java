/*
 * Lists the discussions for one entry as cards, 15 at a time. Subclasses supply the ids that
 * identify the entry. On the first start, a request holder is built from those ids and the first
 * page is requested. Reaching the bottom of the list advances the holder's start index and
 * requests the next page, while isLoading and isFinished stop duplicate or surplus requests. Each
 * result becomes a DiscussionCard appended to cards, and each owner's avatar is fetched separately
 * and applied to the card at the position it was given. Scroll positions go to mScrollTabHolder
 * along with the pager index, so the shared heading can follow the list.
 */
package com.weldenix.activity.controllers.kb;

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
import com.weldenix.activity.controllers.BaseFragment;
import com.weldenix.activity.core.ListContentHolderScroll;
import com.weldenix.activity.models.Discussion;
import com.weldenix.activity.models.Discussion2;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.network.DiscussionResponse;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.network.holders.NotationRequestHolder;
import com.weldenix.activity.network.requests.DiscussionsPagedRequest;
import com.weldenix.activity.network.requests.ImageRequest;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.cards.DiscussionCard;
import com.weldenix.activity.widgets.cards.EmptyCard;
import com.weldenix.activity.widgets.cards.LoadingCard;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;

public abstract class ViewDiscussionsNotationBaseFragment extends BaseFragment implements ListContentHolderScroll {

    private static final String TAG = "ViewDiscussionsBaseFragment";

    private CardListView cardListView;

    /**
     * Started in onStart and asked to stop in onStop, so requests run only while the fragment is
     * visible.
     */
    private SpiceManager spiceManager = new SpiceManager(RestService.class);
    private ProgressBar pbar;
    private ArrayList<Card> cards;
    /**
     * Position of the LoadingCard appended while a later page loads, used to remove exactly that
     * card afterwards.
     */
    private int loadingCardIndex;

    private DiscussionsPagedRequest discussionRequest;
    private boolean isLoading;
    private boolean isFinished;
    /**
     * Start index of the most recently requested page: 0, then 15, 30 and so on.
     */
    private int mIndex;
    private CardArrayAdapter mEntryCardArrayAdapter;
    private NotationRequestHolder mNotationRequestHolder;
    private ImageRequest avatarRequest;

    @Override
    public void rescroll() {
        // The visible count is derived from positions. For example, first visible 2 and last
        // visible 6 give 5. The counts include the placeholder header.
        if (mScrollTabHolder != null) {
            int firstVisibleItem = cardListView.getFirstVisiblePosition();
            int totalItemCount = cardListView.getCount();
            int visibleItemCount = cardListView.getLastVisiblePosition() - firstVisibleItem + 1;
            mScrollTabHolder.onScroll(cardListView, firstVisibleItem, visibleItemCount, totalItemCount,
                    getViewPagerIndex());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.cards = new ArrayList<Card>();
        isLoading = false;
        isFinished = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_related_entries, container, false);
        pbar = (ProgressBar) rootView.findViewById(R.id.pbar);
        cardListView = (CardListView) rootView.findViewById(R.id.discussion_list);
        // The placeholder header reserves room for the heading drawn above the list, so list
        // positions are offset by one.
        cardListView.addHeaderView(getPlaceHolderView());
        cardListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            int currentVisibleItem = 0;
            int visibleItemCount = 0;
            int totalItemCount = 0;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // The bottom is reached when first position plus visible count equals the total,
                // for example 10 + 5 == 15. This is checked only when the scroll state changes.
                if (currentVisibleItem + visibleItemCount == totalItemCount) {
                    // are we still waiting on a results?
                    if (!isLoading && !isFinished) {
                        loadMoreData();
                    }
                }

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int currentVisibleItem, int totalItemCount) {
                // The callback's third parameter is the visible item count, so the fields store
                // the first position, the count and the total.
                this.currentVisibleItem = firstVisibleItem;
                this.visibleItemCount = currentVisibleItem;
                this.totalItemCount = totalItemCount;

                if (mScrollTabHolder != null) mScrollTabHolder.onScroll(absListView, firstVisibleItem, currentVisibleItem,
                        totalItemCount, getViewPagerIndex());

            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!spiceManager.isStarted()) {
            spiceManager.start(getActivity());
        }

        // A missing holder means this is the first start. Later starts reissue a request only when
        // a page was still pending at the last stop.
        if (mNotationRequestHolder == null) {
            mIndex = 0;
            mNotationRequestHolder = createNotationSearchRequest();
            initiateCalendarRequest(mNotationRequestHolder);
        } else if (isLoading) {
            // A page was still in flight when the fragment stopped; request it again.
            loadingSwitch(false);
            initiateCalendarRequest(mNotationRequestHolder);
        }

    }

    private void initiateCalendarRequest(NotationRequestHolder notationRequestHolder) {
        loadingSwitch(true);
        // The request is built from the holder's current start index, so loadMoreData must update
        // the holder before calling this.
        discussionRequest = new DiscussionsPagedRequest(mNotationRequestHolder);
        spiceManager.execute(discussionRequest, new NotationSearchResultsListener());
    }

    @Override
    public void onStop() {
        super.onStop();
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
    }

    private void loadMoreData() {

        // Each further page starts 15 records after the previous one. onRequestFailure undoes this
        // step.
        mIndex += 15;
        mNotationRequestHolder.setStartIndex(mIndex);
        initiateCalendarRequest(mNotationRequestHolder);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter wraps the same cards list, so adding to cards and calling
        // notifyDataSetChanged updates the screen. The type count matches the three card classes
        // added here: discussion, loading and empty.
        mEntryCardArrayAdapter = new CardArrayAdapter(getActivity(), cards);
        mEntryCardArrayAdapter.setInnerViewTypeCount(3);
        cardListView.setAdapter(mEntryCardArrayAdapter);
    }


    private NotationRequestHolder createNotationSearchRequest() {
        NotationRequestHolder requestHolderHolder = new NotationRequestHolder();
        requestHolderHolder.setSort("Replies_Newest_First");
        requestHolderHolder.setArticleId(getArticleId());
        requestHolderHolder.setEntryID(getEntryId());
        requestHolderHolder.setLeadId(getLeadId());
        requestHolderHolder.setEntityId(getEntityId());

        return requestHolderHolder;
    }

    /**
     * With no cards yet, the progress bar shows the loading state. Otherwise a LoadingCard is
     * appended at the end and its index recorded. For example, with 15 cards it sits at index 15
     * and is removed by that index when loading ends.
     */
    private void loadingSwitch(boolean isLoading) {
        this.isLoading = isLoading;
        if (isLoading) {
            if (cards.size() == 0) {
                pbar.setVisibility(View.VISIBLE);
            } else {
                loadingCardIndex = cards.size();
                cards.add(new LoadingCard(getActivity()));
                mEntryCardArrayAdapter.notifyDataSetChanged();
            }

        } else {
            if (cards.size() == 0) {
                pbar.setVisibility(View.GONE);
            } else {
                // The bounds check skips removal when no loading card was recorded or the list has
                // shrunk below that position.
                if (loadingCardIndex > 0 && loadingCardIndex < cards.size()) {
                    cards.remove(loadingCardIndex);
                    mEntryCardArrayAdapter.notifyDataSetChanged();
                }

            }

        }
    }

    protected abstract int getArticleId();

    protected abstract int getEntityId();

    protected abstract int getEntryId();

    protected abstract int getLeadId();

    private class NotationSearchResultsListener implements RequestListener<DiscussionResponse> {
        @Override public void onRequestFailure(SpiceException e) {
            loadingSwitch(false);
            // Step the start index back so the next scroll requests the same page again.
            mIndex -= 15;
        }

        @Override public void onRequestSuccess(DiscussionResponse result) {
            // The loading card is removed before index is read, so index points at the first new
            // card rather than the loading card.
            loadingSwitch(false);

            int index = cards.size();

            if (mNotationRequestHolder != null) {
                // Paging stops once the records left from the current start fit in one fetch. For
                // example, 40 records with mIndex 30 leave 10; if that is no more than the fetch
                // size, isFinished is set.
                int remainingRecords = result.getRecordCount() - mIndex;
                if (remainingRecords <= mNotationRequestHolder.getFetchSize()) {
                    isFinished = true;
                }
            }

            // A count of zero shows a single placeholder card instead of a list.
            if (result.getRecordCount() == 0) {
                cards.add(new EmptyCard(getActivity(), "NO DISCUSSIONS FOR THIS ENTRY"));
                mEntryCardArrayAdapter.notifyDataSetChanged();
            } else {
                for (Discussion2 data : result.getResults()) {

                    if (data.getOwner() != null) {
                        // Each avatar request carries the position its card is about to take. The
                        // cache key and duration let repeated owners be served from the cache.
                        avatarRequest = new ImageRequest(data.getOwner().getEntityID(), 64, 64);
                        spiceManager.execute(avatarRequest, avatarRequest.getCacheKey(), avatarRequest.getCacheDuration(), new AvatarRequestListener(index));
                    }
                    DiscussionCard card = new DiscussionCard(getActivity(), data.extractDiscussion());
                    card.setOnClickListener(new Card.OnCardClickListener() {
                        // The instanceof check guards the cast, since this listener receives the
                        // generic Card type.
                        @Override public void onClick(Card card, View view) {
                            if (card instanceof DiscussionCard) {
                                int discussionId = ((DiscussionCard) card).getDiscussionId();
                                ViewHelper.launchViewFragment(discussionId, ECalendarDataType.Discussion.getType(), getActivity());
                            }
                        }
                    });
                    cards.add(card);
                    index++;
                }
                mEntryCardArrayAdapter.notifyDataSetChanged();
            }
        }
    }

    private class AvatarRequestListener implements RequestListener<Bitmap> {

        private int index;

        public AvatarRequestListener(int index) {
            this.index = index;
        }

        @Override public void onRequestFailure(SpiceException spiceException) {
            // on failure the card keeps no avatar
        }

        @Override public void onRequestSuccess(Bitmap bitmap) {
            if (bitmap != null) {
                // The card is found by the position captured when the request was made.
                DiscussionCard card = (DiscussionCard) cards.get(index);
                card.setAvatar(bitmap);
                // update raw discussion
                Discussion discussion = card.getDiscussion();
                // The avatar is also set on the card's Discussion object, not only on the card
                // view.
                discussion.setAvatar(bitmap);
            }
        }
    }
}
