/*
 * Supplies contact lists to a listener, either straight from the server in primitive mode or from
 * two local content-provider tables: one for fetched contacts and one for recently viewed ones.
 * The local path loads only after preferences show a finished first sync; otherwise a dialog
 * offers a download that runs a recently-viewed request, then a bulk request that can be rejoined
 * while pending. update() pulls changes since the saved update time, merges them row by row, then
 * refreshes the recently viewed table. Set the listener, flags, tags and keyword before starting,
 * since callbacks and queries read these fields.
 */
package com.weldenix.activity.controllers.contacts.edit;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.db.EntityContract;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntitySimple;
import com.weldenix.activity.network.PagedEntityResponse;
import com.weldenix.activity.network.holders.EntityRequestHolder;
import com.weldenix.activity.network.requests.EntitiesPagedRequest;
import com.weldenix.activity.network.requests.EntityResultOptimizedHistoryRequest;
import com.weldenix.activity.presentation.dialogs.ConfirmDialogFragment;
import com.weldenix.activity.util.DateTimeUtils2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * One instance carries the state of one request flow, so its fields are overwritten as each server
 * or database step completes.
 */
public class EntitiesRequestWrapper {

    private static final String TAG = EntitiesRequestWrapper.class.getSimpleName();

    /**
     * Cache key under which the bulk request runs when no pending one is found; its cached result
     * is removed once it succeeds.
     */
    private static final String BULK_CACHE_KEY = "request-bulk-cache-key";

    /**
     * Page size of both the bulk download and the change-history request, and the same count the
     * download dialog promises.
     */
    private static final int FETCH_SIZE_INITIAL = 2500;

    private SpiceManager spiceManager;
    /**
     * Created only by makePrimitiveRequest and reused by loadMoreData, so its start index advances
     * on every page fetched.
     */
    private EntitiesPagedRequest mRequestPagedEntities;

    /**
     * Set to a count of one only when primitive mode has no keyword, and handed to the paged
     * request. RecentEntitiesRequestListener counts it down; with a keyword it is null.
     */
    private CountDownLatch latch;
    /**
     * Holds the first list given to the listener: server results in primitive mode, or the
     * filtered local table otherwise.
     */
    private List<Entity> mEntitiesRecent;

    private WrapperRequestListener mListener;

    private Context mContext;
    /**
     * When true, startRequest skips the local tables and the first-sync check and queries the
     * server directly.
     */
    private boolean mPrimitiveMode;
    /**
     * Bit mask sent with every server request and used by loadBulkRecent to filter local rows; 0
     * means no flag filter locally.
     */
    private int mFlags;
    /**
     * A single tag id matched against each row's comma-separated tag list in loadBulkRecent; 0
     * disables the tag filter.
     */
    private int mTags;
    /**
     * Null or empty means no search: primitive mode then also fetches recent contacts and passes
     * them to onFinish.
     */
    private String keyword;
    private List<Entity> mRecentlyViewedEntities;

    /**
     * onFinish serves primitive mode, onFinishNew serves the local-table path, and onFinishUpdate
     * signals that incremental changes were applied or that a local-table request failed.
     */
    public static interface WrapperRequestListener {
        void onFinish(List<Entity> recent, PagedEntityResponse items);

        void onFinishUpdate();

        /**
         * Gets null for both lists when the user declines the initial download dialog, so
         * implementations must accept nulls.
         */
        void onFinishNew(List<Entity> recent, List<Entity> recentlyViewed);
    }

    /**
     * Leaves mContext and mRecentlyViewedEntities null, while the preference, database, dialog and
     * Toast steps all read mContext.
     */
    public EntitiesRequestWrapper(SpiceManager spiceManager) {
        this.spiceManager = spiceManager;
        mPrimitiveMode = false;
    }

    public EntitiesRequestWrapper(SpiceManager spiceManager, Context context) {
        this.spiceManager = spiceManager;
        mContext = context;
        mPrimitiveMode = false;
        mRecentlyViewedEntities = new ArrayList<Entity>();
    }

    public void setPrimitiveMode(boolean isPrimitive) {
        mPrimitiveMode = isPrimitive;
    }

    /**
     * Filters are read when a query or request is built, so call this before startRequest or
     * update for them to apply.
     */
    public void setRequestFlags(int flags, int tags) {
        mFlags = flags;
        mTags = tags;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Needs makePrimitiveRequest to have run first, because it re-executes the same paged request
     * object with the next start index.
     */
    public void loadMoreData() {
        mRequestPagedEntities.incrementStartIndex();
        spiceManager.execute(mRequestPagedEntities, new PagedEntitiesRequestListener());
    }

    /**
     * Primitive mode goes to the server each time. Otherwise local data is used once synced, and
     * the dialog is shown until then.
     */
    public void startRequest() {
        if (!mPrimitiveMode) {
            if (hasBeenSyncedInitially()) {
                loadFromLocal();
            } else {
                showInitialRecentsDownloadDialog();
            }
        } else {
            makePrimitiveRequest();
        }
    }

    /**
     * Incremental changes are fetched only after a first sync; before that the same download
     * dialog is offered.
     */
    public void update() {
        if (hasBeenSyncedInitially()) {
            performUpdate();
        } else {
            showInitialRecentsDownloadDialog();
        }
    }

    /**
     * True only when a last-update time is stored and no bulk download is marked pending.
     * performBulkRequest writes the time and sets the flag together, so while a bulk download is
     * running or after one failed, this still returns false.
     */
    private boolean hasBeenSyncedInitially() {
        boolean hasInitiallySynced = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String lastUpdateUtc = prefs.getString("pref_entity_last_update", "");
        boolean isDataStillPresentInCache = prefs.getBoolean("request-bulk-cache-flag", false);

        if (!TextUtils.isEmpty(lastUpdateUtc) && !isDataStillPresentInCache) {
            hasInitiallySynced = true;
        }

        return hasInitiallySynced;
    }

    /**
     * Blanking the stored time makes hasBeenSyncedInitially return false, so the next start or
     * update shows the download dialog again.
     */
    private void forceDeleteLastModifiedUtcFromPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_entity_last_update", "");
        editor.apply();
    }

    private void makePrimitiveRequest() {
        if (spiceManager != null) {
            EntityRequestHolder[] requestHolders = createRequestHolders();

            // first part of request
            if (TextUtils.isEmpty(keyword)) {
                // Without a keyword, the recent contacts request and the keyword-free paged
                // request run together, linked by this latch.
                latch = new CountDownLatch(1);
                EntitiesPagedRequest mRequestRecentSimple = new EntitiesPagedRequest(requestHolders[0]);
                mRequestRecentSimple.setRequestType(1);
                spiceManager.execute(mRequestRecentSimple, new RecentEntitiesRequestListener());
            } else {
                // With a keyword only the paged search runs, and PagedEntitiesRequestListener
                // passes null for the recent list.
                latch = null;
            }

            // second part of request
            requestHolders[1].setKeywords(keyword);
            requestHolders[1].setSort("Name_AlphaNumeric");

            mRequestPagedEntities = new EntitiesPagedRequest(requestHolders[1], latch);
            mRequestPagedEntities.setRequestType(1);
            spiceManager.execute(mRequestPagedEntities, new PagedEntitiesRequestListener());
        }
    }

    /**
     * Only starts the server download; the update time is written later, when performBulkRequest
     * begins.
     */
    private void saveLastUpdateDateAndLoadFromServer() {
        requestInitialDataFromServer();
    }

    private void requestUpdateFromServer() {
        if (spiceManager != null) {
            performMostRecentRequestThenBulkRequest();
        }
    }

    private void updateLastModifiedUtcInPrefs() {
        // Stamps the current device time in the server transfer format, the value performUpdate
        // later sends as the change-since point.
        String utc = DateTimeUtils2.formatDateTime(mContext, Calendar.getInstance().getTimeInMillis(), DateTimeUtils2.FORMAT_SERVER_TRANSFER);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_entity_last_update", utc);
        editor.apply();
    }

    /**
     * Reads both tables on the calling thread, keeps the results in the fields, and reports them
     * through onFinishNew.
     */
    private void loadFromLocal() {
        List<Entity> bulkEntities = loadBulkRecent();
        List<Entity> topMostRecent = loadMostRecentViewed();

        mEntitiesRecent = bulkEntities;
        mRecentlyViewedEntities = topMostRecent;

        if (mListener != null) {
            mListener.onFinishNew(bulkEntities, topMostRecent);
        }
    }

    private List<Entity> loadMostRecentViewed() {
        // Sorted by rank, the position saveEntitiesToLocal gave each contact in the server's
        // recently viewed list, so the server order is kept.
        Cursor c = mContext.getContentResolver().query(EntityContract.RecentlyViewedEntity.CONTENT_URI, null, null, null, "rank");

        final int colIndex_id = c.getColumnIndex("_id");
        final int colIndex_name = c.getColumnIndex("name");
        final int colIndex_related_companies = c.getColumnIndex("related_companies");
        final int colIndex_flags = c.getColumnIndex("flags");
        final int colIndex_tags = c.getColumnIndex("tags");
        final int colIndex_email = c.getColumnIndex("email");

        List<Entity> entities = new ArrayList<Entity>();

        while (c.moveToNext()) {
            final int entityId = c.getInt(colIndex_id);
            final String name = c.getString(colIndex_name);
            final String relatedCompanies = c.getString(colIndex_related_companies);
            final int flags = c.getInt(colIndex_flags);
            final String tags = c.getString(colIndex_tags);
            final String email = c.getString(colIndex_email);

            Entity entity = Entity.createSimple(entityId, name, relatedCompanies, flags);
            entity.setEmail(email);
            entities.add(entity);
        }

        c.close();

        return entities;
    }

    private List<Entity> loadBulkRecent() {
        String sortOrder = "name";
        String[] selectionArgs = null;
        String selection = null;
        String filterFlags = null;
        String flagsValue = null;
        String tagClause = null;
        String tagValue = null;
        // flags & ? keeps rows sharing any bit with mFlags: with mFlags 6, a row with flags 4
        // gives 4 and stays, a row with flags 1 gives 0 and is dropped.
        if (mFlags != 0) {
            filterFlags = "flags & ?";
            flagsValue = String.valueOf(mFlags);
        }
        // Matches rows whose comma-separated tag ids hold mTags as a whole id, so tag 2 does not
        // match a row tagged 12.
        if (mTags != 0) {
            tagClause = "(',' || tags || ',') LIKE ?";
            tagValue = "%," + mTags + ",%";
        }
        // selectionArgs holds one value for each clause in the selection, in the same order.
        if (filterFlags != null && tagClause != null) {
            selectionArgs = new String[] { flagsValue, tagValue };
            selection = filterFlags + " and " + tagClause;
        } else if (filterFlags != null) {
            selectionArgs = new String[] { flagsValue };
            selection = filterFlags;
        } else if (tagClause != null) {
            selectionArgs = new String[] { tagValue };
            selection = tagClause;
        }

        // Sorted by name so the local list reads alphabetically, whatever order the server sent.
        Cursor c = mContext.getContentResolver().query(EntityContract.Entity.CONTENT_URI, null, selection, selectionArgs, sortOrder);

        final int colIndex_id = c.getColumnIndex("_id");
        final int colIndex_name = c.getColumnIndex("name");
        final int colIndex_related_companies = c.getColumnIndex("related_companies");
        final int colIndex_flags = c.getColumnIndex("flags");
        final int colIndex_tags = c.getColumnIndex("tags");
        final int colIndex_email = c.getColumnIndex("email");

        List<Entity> entities = new ArrayList<Entity>();

        while (c.moveToNext()) {
            final int entityId = c.getInt(colIndex_id);
            final String name = c.getString(colIndex_name);
            final String relatedCompanies = c.getString(colIndex_related_companies);
            final int flags = c.getInt(colIndex_flags);
            final String tags = c.getString(colIndex_tags);
            final String email = c.getString(colIndex_email);

            Entity entity = Entity.createSimple(entityId, name, relatedCompanies, flags);
            entity.setEmail(email);
            entities.add(entity);
        }

        c.close();

        return entities;
    }

    private void requestInitialDataFromServer() {
        if (spiceManager != null) {
            performMostRecentRequestThenBulkRequest();
        }
    }

    private void performUpdate() {
        // Only reached after hasBeenSyncedInitially, so the stored time here is not empty.
        String utc = getLastUpdateUtcFromSharedPref();
        EntityResultOptimizedHistoryRequest request = new EntityResultOptimizedHistoryRequest(utc, FETCH_SIZE_INITIAL);
        spiceManager.execute(request, new UpdatedSinceLastUtcRequestListener());
    }

    private String getLastUpdateUtcFromSharedPref() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getString("pref_entity_last_update", "");
    }

    /**
     * First leg of the download: its listener stores the recently viewed contacts and only then
     * calls performBulkRequest, so the bulk request never starts if this one fails.
     */
    private void performMostRecentRequestThenBulkRequest() {
        EntityRequestHolder requestHolder = EntityRequestHolder.getMostRecentlyViewed();
        requestHolder.setFlags(mFlags);
        EntitiesPagedRequest request = new EntitiesPagedRequest(requestHolder);
        request.setRequestType(1);

        spiceManager.execute(request, new MostRecentlyViewedEntitiesRequestListener());
    }

    /**
     * Searches the server for up to 1000 active contacts by keyword, most viewed first. Results
     * are merged into the local table, and nothing is reported when the search finds no records.
     */
    public void loadMoreFromServer(String keyword) {
        EntityRequestHolder requestHolder = new EntityRequestHolder(1000);
        requestHolder.setNameOnly(true);
        requestHolder.setAscending(false);
        requestHolder.setSort("Viewed");
        requestHolder.setOnlyActiveContacts(true);
        requestHolder.setIncludeTags(true);
        requestHolder.setFlags(mFlags);
        requestHolder.setKeywords(keyword);

        EntitiesPagedRequest request = new EntitiesPagedRequest(requestHolder);
        request.setRequestType(1);

        spiceManager.execute(request, new SearchByKeywordRequestListener());
    }

    /**
     * Request type 2 marks the bulk download, while the smaller requests use type 1.
     */
    private void performBulkRequest() {
        EntityRequestHolder requestHolder = EntityRequestHolder.getBulkMostRecent(FETCH_SIZE_INITIAL);
        requestHolder.setFlags(mFlags);
        EntitiesPagedRequest request = new EntitiesPagedRequest(requestHolder);
        request.setRequestType(2);

        // update last updated in prefs
        updateLastModifiedUtcInPrefs();

        // set pref flag for bulk request as true
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        // Stays true until PendingBulkRequestListener succeeds, which keeps hasBeenSyncedInitially
        // false and re-offers the download after a failure or while the download is still running.
        editor.putBoolean("request-bulk-cache-flag", true);
        editor.apply();

        // set request listener
        spiceManager.addListenerIfPending(request.getResultType(), request.getCacheKey(), new PendingBulkRequestListener(request));
    }

    public void setWrapperRequestListener(WrapperRequestListener listener) {
        mListener = listener;
    }

    /**
     * Shows an error when the request fails in some way.
     */
    protected void handleRequestFailure(NetworkError networkError) {
        Toast.makeText(mContext, networkError.getMessage(mContext), Toast.LENGTH_SHORT).show();
        // Cancels every request on this manager, so one failed leg also stops the others, such as
        // the paged request in primitive mode.
        spiceManager.cancelAllRequests();
    }

    protected void handleRequestFailure(String errorMessage) {
        Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
        spiceManager.cancelAllRequests();
    }

    /**
     * Rows go in with one bulkInsert; an empty list inserts nothing. Only the recently viewed
     * table gets a rank, the list position: three contacts get ranks 0, 1 and 2.
     */
    private void saveEntitiesToLocal(Uri contentUri, List<Entity> entities) {
        int counter = 0;
        Vector<ContentValues> contentValuesVector = new Vector<>(entities.size());
        for (Entity e : entities) {
            ContentValues simpleEntityValues = new ContentValues();
            simpleEntityValues.put("_id", e.getEntityID());
            simpleEntityValues.put("name", e.getName());
            simpleEntityValues.put("flags", e.getFlags());
            simpleEntityValues.put("related_companies", e.getRelatedCompanyNames());
            simpleEntityValues.put("tags", e.getTagIdsStr());
            simpleEntityValues.put("email", e.getEmail());

            if (contentUri.equals(EntityContract.RecentlyViewedEntity.CONTENT_URI))
                simpleEntityValues.put("rank", counter);

            contentValuesVector.add(simpleEntityValues);
            counter++;
        }

        if (contentValuesVector.size() > 0) {
            ContentValues[] cvArray = new ContentValues[contentValuesVector.size()];
            contentValuesVector.toArray(cvArray);
            mContext.getContentResolver().bulkInsert(contentUri, cvArray);
        }
    }

    /**
     * Index 0 asks for recently viewed active contacts, index 1 for 15 of the most recent; both
     * carry mFlags, and makePrimitiveRequest adds the keyword and name sort to index 1.
     */
    public EntityRequestHolder[] createRequestHolders() {
        EntityRequestHolder[] requestHolders = new EntityRequestHolder[2];

        requestHolders[0] = EntityRequestHolder.getMostRecentlyViewed();
        requestHolders[0].setFlags(mFlags);
        requestHolders[0].setOnlyActiveContacts(true);

        requestHolders[1] = EntityRequestHolder.getBulkMostRecent(15);
        requestHolders[1].setFlags(mFlags);

        return requestHolders;
    }

    /**
     * If mContext is not a FragmentActivity the dialog is not shown and the listener gets no
     * callback.
     */
    protected void showInitialRecentsDownloadDialog() {
        ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(
                "Download Contacts",
                "For a faster App experience, we\'ll now download up to 2500 of your recent contacts. This will take around 2 minutes to complete",
                "Start Download",
                "Not Now"
        );
        confirmDialogFragment.setListener(new ConfirmDialogFragment.ConfirmDialogListener() {
            @Override
            public void onOkay() {
                // Accepting starts the recently viewed request followed by the bulk download.
                saveLastUpdateDateAndLoadFromServer();
            }

            @Override
            public void onCancel() {
                if (mListener != null) {
                    // Declining reports null lists so the caller can stop waiting without local
                    // data.
                    mListener.onFinishNew(null, null);
                }
            }
        });
        if (mContext instanceof FragmentActivity) {
            FragmentActivity fragAct = (FragmentActivity) mContext;
            confirmDialogFragment.show(fragAct.getSupportFragmentManager(), "initial-recents-download-dialog");
        }
    }

    private void updateLocalDb(List<Entity> updatedEntities) {
        for (Entity entity : updatedEntities) {
            String selection = "_id = ?";
            String[] selectionArgs = new String[] { String.valueOf(entity.getEntityID()) };

            // One query per entity, only to count existing rows with that _id.
            Cursor cursor = mContext.getContentResolver().query(EntityContract.Entity.CONTENT_URI, null, selection, selectionArgs, "name");

            // Rows are matched by _id: a deleted contact's row is removed, exactly one match is
            // updated and none is inserted. Any other count leaves the entity untouched.
            if (entity.isDelete()) {
                mContext.getContentResolver().delete(EntityContract.Entity.CONTENT_URI, selection, selectionArgs);
            } else if (cursor.getCount() == 1) {
                updateEntity(entity);
            } else if (cursor.getCount() == 0) {
                insertEntity(entity);
            }
            cursor.close();
        }
    }

    /**
     * Rewrites every stored column from the entity, so fields the server sent empty overwrite
     * local values.
     */
    private void updateEntity(Entity entity) {
        String selection = "_id = ?";
        String[] selectionArgs = new String[] { String.valueOf(entity.getEntityID()) };

        ContentValues cv = new ContentValues();
        cv.put("_id", entity.getEntityID());
        cv.put("name", entity.getName());
        cv.put("flags", entity.getFlags());
        cv.put("related_companies", entity.getRelatedCompanyNames());
        cv.put("tags", entity.getTagIdsStr());
        cv.put("email", entity.getEmail());

        mContext.getContentResolver().update(EntityContract.Entity.CONTENT_URI, cv, selection, selectionArgs);
    }

    private void insertEntity(Entity entity) {
        ContentValues simpleEntityValues = new ContentValues();
        simpleEntityValues.put("_id", entity.getEntityID());
        simpleEntityValues.put("name", entity.getName());
        simpleEntityValues.put("flags", entity.getFlags());
        simpleEntityValues.put("related_companies", entity.getRelatedCompanyNames());
        simpleEntityValues.put("tags", entity.getTagIdsStr());
        simpleEntityValues.put("email", entity.getEmail());

        mContext.getContentResolver().insert(EntityContract.Entity.CONTENT_URI, simpleEntityValues);
    }

    private void deleteOldRecentlyViewed() {
        // A null selection removes every row, so the table holds only the list saved next.
        mContext.getContentResolver().delete(EntityContract.RecentlyViewedEntity.CONTENT_URI, null, null);
    }

    private class SearchByKeywordRequestListener extends BasePendingRequestListener<PagedEntityResponse> {

        public SearchByKeywordRequestListener() {
            super(mContext);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // The Toast comes first, then onFinishUpdate, so the caller can end its progress state
            // even on failure.
            handleRequestFailure(networkError);
            if (mListener != null) {
                mListener.onFinishUpdate();
            }
        }

        @Override
        public void onRequestSuccess(PagedEntityResponse pagedEntityResponse) {
            if (pagedEntityResponse.getRecordCount() > 0 && pagedEntityResponse.getResults() != null) {
                List<Entity> entities = pagedEntityResponse.getResults();

                updateLocalDb(entities);
                // The list shows the local table, now with the merged results.
                loadFromLocal();

                if (mListener != null) {
                    mListener.onFinishUpdate();
                }
            }
        }
    }

    /**
     * Applies the entities changed since the last saved update time, then refreshes the recently viewed ones.
     */
    private class UpdatedSinceLastUtcRequestListener extends BasePendingRequestListener<EntitySimple.Results> {

        /**
         * Set when the listener is created, in performUpdate just before execute, so it marks when
         * the request was sent, not when it returned.
         */
        private final String mRequestUtc = DateTimeUtils2.formatDateTime(mContext, Calendar.getInstance().getTimeInMillis(), DateTimeUtils2.FORMAT_SERVER_TRANSFER);

        public UpdatedSinceLastUtcRequestListener() {
            super(mContext);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
            if (mListener != null) {
                mListener.onFinishUpdate();
            }
        }

        @Override
        public void onRequestSuccess(EntitySimple.Results entityResultOptimizedHistories) {
            List<Entity> updatedEntities = new ArrayList<Entity>();
            // Each history record is converted to an Entity; records marked deleted are removed by
            // updateLocalDb.
            for (EntitySimple entity : entityResultOptimizedHistories) {
                updatedEntities.add(entity.extractEntity());
            }

            // The saved time moves forward to when the request was sent, before the rows are
            // applied, so the next update asks only for changes after that point.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            editor.putString("pref_entity_last_update", mRequestUtc);
            editor.apply();

            updateLocalDb(updatedEntities);

            if (mListener != null) {
                // onFinishUpdate fires before the recently viewed refresh below, so the caller
                // gets onFinishNew afterwards from
                // MostRecentlyViewedEntitiesRequestListenerStoreToDb.
                mListener.onFinishUpdate();
            }

            // get all entities marked recent
            EntityRequestHolder requestHolder = EntityRequestHolder.getMostRecentlyViewed();
            requestHolder.setFlags(mFlags);
            EntitiesPagedRequest recentRequest = new EntitiesPagedRequest(requestHolder);
            recentRequest.setRequestType(1);

            spiceManager.execute(recentRequest, new MostRecentlyViewedEntitiesRequestListenerStoreToDb());
        }
    }

    /**
     * Stores the recently viewed contacts from the server, then starts the bulk request.
     */
    private class MostRecentlyViewedEntitiesRequestListener extends BasePendingRequestListener<PagedEntityResponse> {

        public MostRecentlyViewedEntitiesRequestListener() {
            super(mContext);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
            if (mListener != null) {
                mListener.onFinishUpdate();
            }
        }

        @Override
        public void onRequestSuccess(PagedEntityResponse pagedEntityResponse) {
            // store entities in db
            List<Entity> entities = new ArrayList<Entity>();
            if (pagedEntityResponse != null && pagedEntityResponse.getResults() != null) {
                entities.addAll(pagedEntityResponse.getResults());
            }
            // Clearing first means a null or empty response leaves the recently viewed table
            // empty.
            deleteOldRecentlyViewed();
            saveEntitiesToLocal(EntityContract.RecentlyViewedEntity.CONTENT_URI, entities);

            mRecentlyViewedEntities = entities;

            performBulkRequest();
        }
    }

    private class PagedEntitiesRequestListener extends BasePendingRequestListener<PagedEntityResponse> {

        public PagedEntitiesRequestListener() {
            super(mContext);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // Only shows the error; the wrapper listener gets no callback here.
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(PagedEntityResponse pagedEntityResponse) {
            if (mListener != null) {
                // Without a keyword the recent contacts from RecentEntitiesRequestListener go
                // along with each page, including pages from loadMoreData.
                if (TextUtils.isEmpty(keyword)) {
                    mListener.onFinish(mEntitiesRecent, pagedEntityResponse);
                } else {
                    mListener.onFinish(null, pagedEntityResponse);
                }
            }
        }
    }
    
    private class RecentEntitiesRequestListener extends BasePendingRequestListener<PagedEntityResponse> {
        public RecentEntitiesRequestListener() {
            super(mContext);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(PagedEntityResponse pagedEntityResponse) {
            // The countdown happens before mEntitiesRecent is assigned. When the record count is
            // 0, mEntitiesRecent becomes an empty list.
            latch.countDown();
            if (pagedEntityResponse.getRecordCount() > 0) {
                mEntitiesRecent = pagedEntityResponse.getResults();
            } else {
                mEntitiesRecent = new ArrayList<Entity>();
            }
        }
    }
    
    private class MostRecentlyViewedEntitiesRequestListenerStoreToDb extends BasePendingRequestListener<PagedEntityResponse> {

        public MostRecentlyViewedEntitiesRequestListenerStoreToDb() {
            super(mContext);
        }

        @Override
        protected void onRequestFailure(NetworkError spiceException) {
            handleRequestFailure(spiceException);
        }

        @Override
        public void onRequestSuccess(PagedEntityResponse pagedEntityResponse) {
            // clear table
            deleteOldRecentlyViewed();

            // store entities in db
            List<Entity> entities = new ArrayList<Entity>();
            if (pagedEntityResponse != null && pagedEntityResponse.getResults() != null) {
                entities.addAll(pagedEntityResponse.getResults());
            }
            saveEntitiesToLocal(EntityContract.RecentlyViewedEntity.CONTENT_URI, entities);

            // Both lists are re-read from the tables, so the bulk list passes the mFlags and mTags
            // filters and the recent list is in rank order.
            mEntitiesRecent = loadBulkRecent();

            mRecentlyViewedEntities = loadMostRecentViewed();

            if (mListener != null) {
                mListener.onFinishNew(mEntitiesRecent, mRecentlyViewedEntities);
            }
        }
    }

    private class PendingBulkRequestListener implements PendingRequestListener<PagedEntityResponse> {

        private EntitiesPagedRequest mRequest;

        public PendingBulkRequestListener(EntitiesPagedRequest request) {
            mRequest = request;
        }

        @Override
        public void onRequestNotFound() {
            // Runs the bulk request under BULK_CACHE_KEY with an expiry of 0L and this same
            // listener, so its result still comes here.
            spiceManager.execute(mRequest, BULK_CACHE_KEY, 0L, this);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // The pending flag stays true after a failure, so the next start or update offers the
            // download again.
            handleRequestFailure("Please check your connection and try again later");
            if (mListener != null) {
                mListener.onFinishUpdate();
            }
        }

        @Override
        public void onRequestSuccess(PagedEntityResponse pagedEntityResponse) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = prefs.edit();
            // Clearing the flag, with the time written when the download began, is what lets
            // hasBeenSyncedInitially return true from now on.
            editor.putBoolean("request-bulk-cache-flag", false);
            editor.apply();

            // The cached bulk result is dropped once it is in the database, so a later download
            // cannot reuse it.
            spiceManager.removeDataFromCache(PagedEntityResponse.class, BULK_CACHE_KEY);

            List<Entity> entities = new ArrayList<Entity>();
            if (pagedEntityResponse != null && pagedEntityResponse.getResults() != null) {
                entities.addAll(pagedEntityResponse.getResults());
            }

            saveEntitiesToLocal(EntityContract.Entity.CONTENT_URI, entities);

            mRecentlyViewedEntities = loadMostRecentViewed();

            if (mListener != null) {
                // Reports the server list as received, unfiltered by mTags, while the recently
                // viewed list is re-read from its table in rank order.
                mListener.onFinishNew(entities, mRecentlyViewedEntities);
            }
        }
    }
}
