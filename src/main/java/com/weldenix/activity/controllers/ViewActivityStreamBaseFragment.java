/*
 * Shows a paged activity stream of calendar items for the entry, entity and lead ids that a
 * subclass supplies, using RoboSpice to fetch results in three date windows: this week, one week
 * ago, and older. Each response goes through ActivityStreamRequestListener, which appends section,
 * item, empty or load-more cards to the shared cards list, then moves mStartIndex to the next page
 * or moves step to the next window. The scroll listener and the load-more card call loadMoreData,
 * and isLoading, set through loadingSwitch, keeps a second fetch from starting while one is
 * running. Tapping a document item downloads it with DownloadManager, asking for storage
 * permission first if needed. A receiver registered from onStart to onStop opens the finished
 * file.
 */
package com.weldenix.activity.controllers;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.core.ListContentHolderScroll;
import com.weldenix.activity.models.ActivityStreamItem;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.EFlags;
import com.weldenix.activity.models.ESort;
import com.weldenix.activity.network.BaseUrl;
import com.weldenix.activity.network.PagedCalendarViewResponse;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.network.holders.CalendarViewRequestHolder;
import com.weldenix.activity.network.requests.CalendarViewsPagedRequest;
import com.weldenix.activity.util.FileOpen;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.cards.ActivityStreamItemCard;
import com.weldenix.activity.widgets.cards.ActivityStreamLoadMoreCard;
import com.weldenix.activity.widgets.cards.ActivityStreamSectionCard;
import com.weldenix.activity.widgets.cards.EmptyCard;
import com.weldenix.activity.widgets.cards.LoadingCard;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Base for stream tabs in a view pager; subclasses only choose which entry, entity and lead the
 * stream is filtered by.
 */
public abstract class ViewActivityStreamBaseFragment extends BaseFragment implements ListContentHolderScroll {
    @SuppressWarnings("unused")
    private static final String TAG = ViewActivityStreamBaseFragment.class.getSimpleName();
    /**
     * Started in onStart and told to stop in onStop; it is also handed to every item card, so
     * cards share its lifecycle.
     */
    protected final SpiceManager spiceManager = new SpiceManager(RestService.class);
    /**
     * The step values run in order 1, 2, 3; once step goes past STEP_TWO_WEEKS_AGO, both automatic
     * fetch paths stop firing.
     */
    private static final int STEP_THIS_WEEK = 1;
    private static final int STEP_ONE_WEEK_AGO = 2;
    private static final int STEP_TWO_WEEKS_AGO = 3;
    /**
     * The adapter wraps the same cards list, so code changes cards directly and then calls
     * notifyDataSetChanged.
     */
    private CardArrayAdapter mEntryCardArrayAdapter;
    private ArrayList<Card> cards;
    /**
     * Holds every item already shown, used only to drop duplicates that overlapping date windows
     * or pages return.
     */
    private ArrayList<ActivityStreamItem> streamItems;
    private CardListView entryListView;
    private int step;
    /**
     * Null until the first onStart; after that it is reused for each page and rebuilt by
     * createCalendarRequest whenever step changes.
     */
    private CalendarViewRequestHolder request;
    @SuppressWarnings("FieldCanBeLocal")
    private int mFirstTwoWeeksAgoRequestFetchSizeAdder;
    /**
     * Written only by loadingSwitch; every path that starts a fetch checks it first.
     */
    private boolean isLoading;
    /**
     * Offset inside the current step's results; it goes up by the fetch size per page and goes
     * back to 0 when step changes.
     */
    private int mStartIndex = 0;
    /**
     * Where the LoadingCard was added, so it can be removed later; stays -1 while the progress bar
     * is used instead.
     */
    private int mLoadingCardIndex = -1;
    protected ProgressBar pbar;
    private DownloadManager mDownloadManager;
    /**
     * Id from DownloadManager.enqueue; the completion receiver reacts only to this id.
     */
    private long mDownloadReference;
    private BroadcastReceiver mReceiverDownloadComplete;
    private BroadcastReceiver mReceiverNotificationClicked;
    /**
     * Set on click before any permission prompt, so the permission callback can still find the
     * item to download.
     */
    private ActivityStreamItem downloadableItem;


    /**
     * These ids become the parent, member-or-owner, relation and related-lead filters of every
     * request.
     */
    protected abstract int getEntryId();

    protected abstract int getEntityId();

    protected abstract int getLeadId();

    @Override
    public void rescroll() {
        if (mScrollTabHolder != null) {
            final int first = entryListView.getFirstVisiblePosition();
            final int totalItemCount = entryListView.getCount();
            final int visibleCount = entryListView.getLastVisiblePosition() - first + 1;
            mScrollTabHolder.onScroll(entryListView, first, visibleCount,
                    totalItemCount, getViewPagerIndex());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lists and adapter are made here once, so they last across onCreateView calls while the
        // fragment instance lives.
        super.onCreate(savedInstanceState);

        cards = new ArrayList<>();
        streamItems = new ArrayList<>();
        step = STEP_THIS_WEEK;
        mEntryCardArrayAdapter = new CardArrayAdapter(getActivity(), cards);
        // Five matches the five card classes this fragment puts into cards: item, section,
        // load-more, empty and loading.
        mEntryCardArrayAdapter.setInnerViewTypeCount(5);

        IntentFilter mDownloadCompleteFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        // ACTION_DOWNLOAD_COMPLETE is broadcast for every download on the device, so the id check
        // below filters out the ones started elsewhere.
        mReceiverDownloadComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // get the refid from the download manager
                long referenceId =
                        intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // Ignore downloads other than the one started here
                if (mDownloadReference != referenceId)
                    return;
                // call download manager to get the status of the download
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(referenceId);
                // mDownloadManager is set in downloadItem, and the id check above only passes
                // after an enqueue there, so it is not null here.
                Cursor c = mDownloadManager.query(query);
                // If the download's row is gone, the cursor is empty and the broadcast is dropped
                // without a message.
                if (c.moveToFirst()) {
                    // get the status of the download
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = c.getInt(columnIndex);

                    int columnFileNameIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                    String savedFilePath = c.getString(columnFileNameIndex);

                    int columnTitleIndex = c.getColumnIndex(DownloadManager.COLUMN_TITLE);
                    String title = c.getString(columnTitleIndex);

                    int columnLocalURIIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    String localUri = c.getString(columnLocalURIIndex);

                    int columnURIIndex = c.getColumnIndex(DownloadManager.COLUMN_URI);
                    String fileUri = c.getString(columnURIIndex);

                    int columnMediaTypeIndex = c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
                    String fileType = c.getString(columnMediaTypeIndex);

                    int columnReasonIndex = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                    int reason = c.getInt(columnReasonIndex);


                    // Only a successful download is opened; every other listed status shows the
                    // DownloadManager reason code in a toast.
                    switch (status) {
                        case DownloadManager.STATUS_SUCCESSFUL:
                            File downloadedFile = new File(savedFilePath);

                            try {
                                // FileOpen picks how the file at its local path is launched; an
                                // IOException there becomes a toast naming the download title.
                                FileOpen.openFile(getActivity(), downloadedFile);// launch file
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "Unable to open " + title, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case DownloadManager.STATUS_FAILED:
                            Toast.makeText(getActivity(), "FAILED: " + reason, Toast.LENGTH_SHORT).show();
                            break;
                        case DownloadManager.STATUS_PAUSED:
                            Toast.makeText(getActivity(), "FAILED: " + reason, Toast.LENGTH_SHORT).show();
                            break;
                        case DownloadManager.STATUS_PENDING:
                            Toast.makeText(getActivity(), "FAILED: " + reason, Toast.LENGTH_SHORT).show();
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            Toast.makeText(getActivity(), "FAILED: " + reason, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                }
                // Closed whether or not a row was found.
                c.close();


            }
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.view_related_entries, container, false);
        pbar = (ProgressBar) v.findViewById(R.id.pbar);
        entryListView = (CardListView) v.findViewById(R.id.discussion_list);
        // The placeholder header counts as a row, so list counts and positions here are one higher
        // than cards.size() and card indexes.
        entryListView.addHeaderView(getPlaceHolderView());
        entryListView.setAdapter(mEntryCardArrayAdapter);
        // onScroll only records the latest numbers; the bottom check runs in onScrollStateChanged,
        // once per change of scroll state instead of every frame.
        entryListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            int currentVisibleItem = 0;
            int visibleItemCount = 0;
            int totalItemCount = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The last row is visible when first + visible == total. Example: first 10,
                // visible 6, total 16.
                if (currentVisibleItem + visibleItemCount == totalItemCount) {
                    // Skipped while a fetch is running, when the list is empty, or when the
                    // load-more card is last, because older items wait for a tap.
                    if (!isLoading && cards.size() > 0 && !(cards.get(cards.size() - 1) instanceof ActivityStreamLoadMoreCard)) {
                        if (step <= STEP_TWO_WEEKS_AGO) {
                            // Fetch more Entries
                            loadingSwitch(true);
                            loadMoreData();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Track the scroll position
                currentVisibleItem = firstVisibleItem;
                this.visibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;
                if (mScrollTabHolder != null)
                    mScrollTabHolder.onScroll(view, firstVisibleItem,
                            visibleItemCount, totalItemCount, getViewPagerIndex());
            }
        });

        return v;
    }

    /**
     * Reuses the current request and only sets its offset and page size; before the first onStart,
     * request is null and nothing is fetched.
     */
    private void loadMoreData() {
        if (request != null) {
            request.setStartIndex(mStartIndex);

            // Example: with 8 cards counted by OnLoadMoreClicked, the first older page asks for 8
            // + DEFAULT_FETCH_SIZE records.
            if (mStartIndex == 0 && step == STEP_TWO_WEEKS_AGO) {
                // The first two-weeks-ago page is widened by the number of items already shown
                request.setFetchSize(mFirstTwoWeeksAgoRequestFetchSizeAdder + CalendarViewRequestHolder.DEFAULT_FETCH_SIZE);
            } else {
                request.setFetchSize(CalendarViewRequestHolder.DEFAULT_FETCH_SIZE);
            }

            CalendarViewsPagedRequest responseRequest = new CalendarViewsPagedRequest(request);
            spiceManager.execute(responseRequest, new ActivityStreamRequestListener());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart can run again after onStop; the started check avoids starting the same manager
        // twice.
        if (!spiceManager.isStarted()) {
            spiceManager.start(getActivity());
        }
        // Listens for finished downloads while this stream shows, to open the file it started.
        getActivity().registerReceiver(mReceiverDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Only the very first start builds the step-one request; later starts keep step, offset
        // and cards as they were.
        if (request == null) {
            loadingSwitch(true);

            request = createCalendarRequest(step);
            CalendarViewsPagedRequest responseRequest = new CalendarViewsPagedRequest(request);
            spiceManager.execute(responseRequest, new ActivityStreamRequestListener());
        } else if (isLoading) {
            // The request in flight at stop is never delivered, so issue it again
            spiceManager.execute(new CalendarViewsPagedRequest(request), new ActivityStreamRequestListener());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(mReceiverDownloadComplete);
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
    }

    /**
     * Builds a newest-first query for every listed item type, ORed into one bit mask, limited to
     * the date window for the given step.
     */
    private CalendarViewRequestHolder createCalendarRequest(int step) {
        CalendarViewRequestHolder request = new CalendarViewRequestHolder();
        request.setEntryIDParent(getEntryId());
        request.setEntityIDMemberOrOwner(getEntityId());
        request.setEntityIdRelation(getEntityId());
        request.setLeadIDRelated(getLeadId());
        request.setSort(ESort.DateCreated.getValue());
        request.setSortAsc(false);
        request.setTypes(ECalendarDataType.ToDo.getType()
                | ECalendarDataType.Project.getType()
                | ECalendarDataType.Support_Case.getType()
                | ECalendarDataType.Discussion.getType()
                | ECalendarDataType.Notation.getType()
                | ECalendarDataType.Message.getType()
                | ECalendarDataType.Lead.getType()
                | ECalendarDataType.Event.getType()
                | ECalendarDataType.Document.getType()
                | ECalendarDataType.Journal.getType()
                | ECalendarDataType.Product.getType()
                | ECalendarDataType.Subscription.getType()
                | ECalendarDataType.Quote.getType()
                | ECalendarDataType.Invoice.getType()
                | ECalendarDataType.Disbursement.getType()
        );

        String periodToUtc = "";
        String periodFromUtc = "";

        Calendar cal = Calendar.getInstance();
        // All bounds are UTC wall-clock text with unpadded fields, so five past nine comes out as
        // 9:5 and not 09:05.
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Step 1 runs from midnight seven days back to now, step 2 from midnight fourteen days
        // back to the current minute seven days back, and step 3 ends at the current minute
        // fourteen days back with an empty start. Steps 1 and 2 overlap on the day seven days
        // back, between midnight and the current time, which the streamItems check below absorbs.
        switch (step) {
            case STEP_THIS_WEEK:
                periodToUtc = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND);
                cal.add(Calendar.WEEK_OF_YEAR, -1);
                periodFromUtc = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH) + " 00:00:00";
                break;
            case STEP_ONE_WEEK_AGO:
                cal.add(Calendar.WEEK_OF_YEAR, -1);
                periodToUtc = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":00";
                cal.add(Calendar.WEEK_OF_YEAR, -1);
                periodFromUtc = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH) + " 00:00:00";
                break;
            case STEP_TWO_WEEKS_AGO:
                cal.add(Calendar.WEEK_OF_YEAR, -2);
                periodToUtc = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":00";
                periodFromUtc = "";
                break;
            // Any other step leaves both bounds empty.
            default:
                break;
        }
        request.setPeriodFromUtc(periodFromUtc);
        request.setPeriodToUtc(periodToUtc);
        request.setFlags(EFlags.AllItems.getValue());
        // Takes the field's value, so calls made right after a step change get the offset already
        // reset to 0.
        request.setStartIndex(mStartIndex);

        return request;
    }

    /**
     * With no cards yet, the full-screen progress bar shows; otherwise a LoadingCard is added at
     * the end and its index saved for removal.
     */
    private void loadingSwitch(boolean b) {
        isLoading = b;
        if (b) {
            if (cards.size() == 0)
                pbar.setVisibility(View.VISIBLE);
            else {
                mLoadingCardIndex = cards.size();
                cards.add(new LoadingCard(getActivity()));
                mEntryCardArrayAdapter.notifyDataSetChanged();
            }
        } else {
            if (cards.size() == 0)
                pbar.setVisibility(View.GONE);
            else if (mLoadingCardIndex > 0 && mLoadingCardIndex < cards.size()) {
                cards.remove(mLoadingCardIndex);
                mEntryCardArrayAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the file URL from the saved domain preference plus the item's edit URL, then queues
     * it for the public Downloads folder.
     */
    private void downloadItem() {

        if (downloadableItem != null) {
            // Keep only the last path segment so the file lands directly in the Downloads folder
            String fileName = new File(downloadableItem.getName()).getName();
            if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
                return;
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String domain = preferences.getString("prefs_domain", "");
            BaseUrl baseUrl = new BaseUrl(domain);
            String urlBase = baseUrl.getUrl();

            Toast.makeText(getActivity(), "Downloading " + downloadableItem.getName(), Toast.LENGTH_SHORT).show();

            mDownloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

            Uri file = Uri.parse(urlBase + downloadableItem.getEditUrl());
            DownloadManager.Request request = new DownloadManager.Request(file);
            request.setTitle(downloadableItem.getName());
            request.setDescription("Downloading");
            request.allowScanningByMediaScanner();

            //Create directory if it doesn't exist
            if (!Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).exists()) {
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
            }
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The receiver set up in onCreate compares broadcasts against this id, so only the
            // latest queued download is opened.
            mDownloadReference = mDownloadManager.enqueue(request);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the storage request is handled; denial, or an empty result from a cancelled prompt,
        // leaves the item queued in downloadableItem without downloading.
        switch (requestCode) {
            case Constants.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (downloadableItem != null) {
                        downloadItem();
                    }
                }
            }

        }
    }

    /**
     * Each fetch gets its own listener, but they all read and change the fragment's step, offset,
     * request and cards.
     */
    private class ActivityStreamRequestListener implements RequestListener<PagedCalendarViewResponse> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Step and offset stay as they were, so the next scroll or tap asks for the same page
            // again.
            loadingSwitch(false);
        }

        @Override
        public void onRequestSuccess(PagedCalendarViewResponse response) {
            loadingSwitch(false);
            if (response != null) {
                // A count of zero in the last window means there is nothing older, so a message
                // card goes at the end.
                if (step == STEP_TWO_WEEKS_AGO && response.getRecordCount() == 0) {
                    cards.add(new EmptyCard(getActivity(), "NO ACTIVITY STREAM ITEM TO DISPLAY"));
                    mEntryCardArrayAdapter.notifyDataSetChanged();
                } else {
                    if (response.getResults().size() > 0) {
                        // Only the first page of steps 2 and 3 gets a header; step 1 has no title,
                        // so no header card is added.
                        if (mStartIndex == 0) {//Add Section Card
                            String sectionTitle = null;
                            switch (step) {
                                case STEP_ONE_WEEK_AGO:
                                    sectionTitle = "1 week ago";
                                    break;
                                case STEP_TWO_WEEKS_AGO:
                                    sectionTitle = "2 weeks ago";
                                    break;
                            }

                            if (!TextUtils.isEmpty(sectionTitle))
                                cards.add(new ActivityStreamSectionCard(getActivity(), sectionTitle));
                        }

                        int countItemsAddedAfterDuplicateFilter = 0;

                        for (Object result : response.getResults()) {
                            CalendarView data = (CalendarView) result;
                            ActivityStreamItem item = data.extractActivityStreamItem();
                            // Cards are built for every result, but below only the ones whose item
                            // is new are added to the list.
                            ActivityStreamItemCard card = new ActivityStreamItemCard(getActivity(), item, spiceManager);
                            card.setOnClickListener(new ActivityStreamItemCardListener());
                            // Only notation cards get the long-click that opens the note editor.
                            if (item.getType() == ECalendarDataType.Notation.getType()) {
                                card.setOnLongClickListener(new ActivityStreamItemCardLongClickListener());
                            }
                            ViewHelper.addTouchFeedback(card, R.drawable.clickable_tile);

                            // contains compares using ActivityStreamItem.equals.
                            if (!streamItems.contains(item)) {
                                countItemsAddedAfterDuplicateFilter++;
                                streamItems.add(item);
                                cards.add(card);
                            }
                        }

                        // On a first page of the last window, the card just added is the 2 weeks
                        // ago header, so a page that adds no new items leaves no empty header
                        // behind.
                        if (countItemsAddedAfterDuplicateFilter == 0 && step == STEP_TWO_WEEKS_AGO) {
                            if (cards.size() > 0)
                                cards.remove(cards.size() - 1);
                        }


                        mEntryCardArrayAdapter.notifyDataSetChanged();

                        // Checks whether this page reached the end of the step. Example: 45
                        // records, offset 40, fetch size 10 gives 5 <= 10, so the step is done;
                        // with offset 0, 45 > 10, so the offset moves to 10.
                        if (request != null && (response.getRecordCount() - mStartIndex) <= request.getFetchSize()) {
                            mStartIndex = 0;
                            // All records fetched for step
                            step++;
                            request = createCalendarRequest(step);
                            // Entering the last window adds a load-more card instead of fetching,
                            // and that card then blocks the scroll trigger.
                            if (step == STEP_TWO_WEEKS_AGO) {
                                ActivityStreamLoadMoreCard loadMoreCard = new ActivityStreamLoadMoreCard(getActivity());
                                loadMoreCard.setOnClickListener(new OnLoadMoreClicked());
                                ViewHelper.addTouchFeedback(loadMoreCard, R.drawable.clickable_tile);
                                cards.add(loadMoreCard);
                                mEntryCardArrayAdapter.notifyDataSetChanged();
                            }

                            // When fewer than five cards are shown after a step ends, the next
                            // step is fetched right away without waiting for a scroll.
                            if (cards.size() < 5) {
                                if (!isLoading && cards.size() > 0 && !(cards.get(cards.size() - 1) instanceof ActivityStreamLoadMoreCard)) {
                                    if (step <= STEP_TWO_WEEKS_AGO) {
                                        // Fetch more Entries
                                        loadingSwitch(true);
                                        loadMoreData();
                                    }
                                }
                            }
                        } else {
                            mStartIndex += request.getFetchSize();
                        }
                    } else {
                        //No Entries retrieved for step
                        if (step <= STEP_ONE_WEEK_AGO) {
                            step += 1;
                            mStartIndex = 0;
                            loadingSwitch(true);
                            request = createCalendarRequest(step);
                            CalendarViewsPagedRequest responseRequest = new CalendarViewsPagedRequest(request);
                            spiceManager.execute(responseRequest, new ActivityStreamRequestListener());
                        }
                    }
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Document items are downloaded; all other types open their own view screen through
     * ViewHelper.
     */
    private class ActivityStreamItemCardListener implements Card.OnCardClickListener {
        @Override
        public void onClick(Card card, View view) {
            if (card instanceof ActivityStreamItemCard) {
                ActivityStreamItem item = ((ActivityStreamItemCard) card).getItem();
                if (item.getType() == ECalendarDataType.Document.getType()) {
                    downloadableItem = item;
                    // Runtime permissions start at API 23; below that the install-time grant is
                    // enough, so the download starts directly.
                    if (Build.VERSION.SDK_INT >= 23) {
                        // Marshmallow+
                        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // Request code 1 must match the case handled in
                            // onRequestPermissionsResult. downloadableItem is set first so the
                            // grant callback knows what to fetch. Asked through this fragment, so
                            // the answer comes back to its onRequestPermissionsResult.
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
                            SecuritySingleton security = SecuritySingleton.get();
                            security.setExceptionalCase();
                        } else {
                            downloadItem();
                        }
                    } else {
                        downloadItem();
                    }

                } else {
                    ViewHelper.launchViewFragment(item.getId(), item.getType(), getActivity());
                }
            }
        }
    }

    /**
     * Opens the note editor for a notation, keyed by its id, and waits for a REQUEST_EDIT_ITEM
     * result. It returns true for every card, so the long press never falls through to a click.
     */
    private class ActivityStreamItemCardLongClickListener implements Card.OnLongCardClickListener {
        @Override
        public boolean onLongClick(Card card, View view) {

            if (card instanceof ActivityStreamItemCard) {
                ActivityStreamItem item = ((ActivityStreamItemCard) card).getItem();
                if (item.getType() == ECalendarDataType.Notation.getType()) {
                    //Go To Notes Screen
                    Intent i = new Intent(getActivity(), NoteAddEditActivity.class);

                    i.putExtra("primary_key", item.getId());

                    startActivityForResult(i, Constants.REQUEST_EDIT_ITEM);
                }
            }
            return true;
        }
    }

    /**
     * Replaces the load-more card with a fetch of the first older page, made wider so it also
     * covers the items already shown.
     */
    private class OnLoadMoreClicked implements Card.OnCardClickListener {

        @Override
        public void onClick(Card card, View view) {
            // Taps during a running fetch are ignored, so the same page cannot be asked for twice.
            if (!isLoading && cards.size() > 0) {
                cards.remove(cards.size() - 1);
                // Example: 12 cards left after removal give an adder of 10.
                mFirstTwoWeeksAgoRequestFetchSizeAdder = cards.size();

                // Leave the section cards out of the count
                if (cards.size() >= 2) {
                    mFirstTwoWeeksAgoRequestFetchSizeAdder -= 2;
                } else if (cards.size() > 1)
                    mFirstTwoWeeksAgoRequestFetchSizeAdder -= 1;

                mEntryCardArrayAdapter.notifyDataSetChanged();

                loadingSwitch(true);
                loadMoreData();
            }
        }

    }
}
