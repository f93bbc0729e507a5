/*
 * Binds an alphabetized list of entity rows, section rows and one trailing footer to views,
 * loading a 70x70 avatar for each entity row through the SpiceManager and bolding the filter match
 * in the name. getItemViewType sorts every position into entity (0), section (1) or footer (2),
 * and getCount, getItem, getItemId, getView and the header methods all branch on it. In selection
 * mode a row tap goes through toggleItemSelection, which edits the shared mSelectedEntities list
 * and redraws. Otherwise taps on the row's areas go to mEntityItemListener. The footer turns
 * serverListSize and mFilterText into a loading card, an empty or search-more card, or a blank
 * view.
 */
package com.weldenix.activity.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.R;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.network.requests.ImageRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Alphabetized entity list adapter with avatars, selection support and contextual actions.
 */
public class EntityListAdapterMain extends AlphabetizedEntityListAdapter {

    /**
     * Marks a footer view as the loading card, so getFooterView reuses a recycled view only if it
     * was inflated for that purpose.
     */
    private static final String TAG = EntityListAdapterMain.class.getSimpleName();

    public EntityListAdapterMain(Context context, int selectionMode, ArrayList<Entity> selectedEntities, SpiceManager spiceManager) {
        super(selectedEntities, selectionMode, spiceManager);
        // Avatar size matches the 70x70 ImageRequest built in getView.
        setAvatarDimensions(70,70);
    }

    /**
     * Holds the views of one entity row, including the contextual action buttons.
     */
    public class MainViewHolder extends ViewHolder {
        TextView edit;
        TextView call;
        TextView email;
        /**
         * Area of the row that reports a plain click on the entity when not in selection mode.
         */
        RelativeLayout top;

    }

   @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Only entity rows are built in this branch; the footer and section rows take the other
        // branches.
        if(getItemViewType(position) == 0){
            final MainViewHolder holder;
            // A new row is inflated and its views looked up once; a recycled row carries its
            // holder in the tag.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.contact_row_item_main, parent, false);
            holder = new MainViewHolder();
                holder.textView = (TextView) v.findViewById(R.id.textView1);
                holder.imageView = (ImageView) v.findViewById(R.id.avatar);
                holder.companyName = (TextView) v.findViewById(R.id.company_name);
                holder.top = (RelativeLayout) v.findViewById(R.id.top);
                holder.edit = (TextView) v.findViewById(R.id.edit);
                holder.call = (TextView) v.findViewById(R.id.call);
                holder.email = (TextView) v.findViewById(R.id.email);

                v.setTag(holder);
            } else {
                holder = (MainViewHolder) v.getTag();
            }

                final Item item = (Item) getItem(position);
                String entityNameCompare = item.entity.getName().toLowerCase();

                SpannableString spannableEntityName = new SpannableString(item.entity.getName());
                if (!TextUtils.isEmpty(mFilterText)) {
                    // The filter is searched in the lower-cased name, so a match depends on
                    // mFilterText being lower case, and the first hit is bolded on the original
                    // name. Example: name "Anna Smith" and filter "smi" give startIdx 5 and endIdx
                    // 8, so "Smi" is bold.
                    int startIdx = entityNameCompare.indexOf(mFilterText);
                    if (startIdx != -1) {
                        int endIdx = startIdx + mFilterText.length();
                        final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                        spannableEntityName.setSpan(boldSpan, startIdx, endIdx, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }
            holder.textView.setText(spannableEntityName);

            // The row may be recycled, so the old avatar is cleared and any request still running
            // for it is cancelled before a new one starts; otherwise a late result could paint the
            // previous entity's picture into this row.
            holder.imageState = ImageState.EMPTY;
            holder.imageView.setImageDrawable(null);
            if (holder.pendingRequest != null) {
                holder.pendingRequest.cancel();
            }
            final ImageRequestListener listener = new ImageRequestListener(holder);
            holder.pendingRequest = new ImageRequest(item.entity.getEntityID(), 70, 70);
            // Scroll state 2 is the list view's fling state. While flinging only the cache is
            // read, so fast scrolling starts no downloads, and imageState records which kind of
            // load is pending.
            final boolean isFlinging = lastScrollState == 2;
            if (isFlinging) {
                holder.imageState = ImageState.LOADING_CACHE_ONLY;
                spiceManager.getFromCache(holder.pendingRequest.getResultType(), holder.pendingRequest.getCacheKey(), holder.pendingRequest.getCacheDuration(), listener);
            } else {
                holder.imageState = ImageState.LOADING_WITH_NETWORK;
                spiceManager.execute(holder.pendingRequest, holder.pendingRequest.getCacheKey(), holder.pendingRequest.getCacheDuration(), listener);
            }

                // Any non-zero selection mode makes the whole row a selection toggle and shows the
                // radio button.
                if(mSelectionMode != 0){
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleItemSelection(position);
                        }
                    });

                    // ensure correct item selection state
                    RadioButton rb = (RadioButton) v.findViewById(R.id.radio_button);
                    rb.setVisibility(View.VISIBLE);
                    // A selected entity whose delete flag is set shows unchecked, which matches
                    // how toggleItemSelection flips that flag in multi-selection mode.
                    rb.setChecked(mSelectedEntities.contains(item.entity) && !item.entity.delete);
                }else{
                    // Without selection mode, the top area, edit, call and email each report to
                    // mEntityItemListener. The three action handlers cast it, so the listener must
                    // implement EntityItemWithContextualListener.
                    holder.top.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mEntityItemListener != null)
                                mEntityItemListener.onClick(item.entity);
                        }
                    });
                    holder.edit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mEntityItemListener != null)
                                ((EntityItemWithContextualListener)mEntityItemListener).onEditClicked(item.entity);
                        }
                    });
                    holder.call.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mEntityItemListener != null)
                                ((EntityItemWithContextualListener)mEntityItemListener).onMobileClicked(item.entity);
                        }
                    });
                    holder.email.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mEntityItemListener != null)
                                ((EntityItemWithContextualListener)mEntityItemListener).onEmailClicked(item.entity);
                        }
                    });
                    // Both branches set visibility because a recycled row may still show the
                    // previous entity's company.
                    if (!TextUtils.isEmpty(item.entity.getRelatedCompanyNames())){
                        holder.companyName.setText(item.entity.getRelatedCompanyNames());
                        holder.companyName.setVisibility(View.VISIBLE);
                    } else{
                        holder.companyName.setVisibility(View.GONE);
                    }
                }

        }else if(getItemViewType(position) == 2){
            // The only footer position is rows.size(), the last one that getCount allows.
            v = getFooterView(position, convertView, parent);
        }else{
            // Section rows get an empty View here.
            v = new View(parent.getContext());
        }
        return v;
    }

    /**
     * Adds the row's edit, call and email actions on top of the plain row click.
     */
    public interface EntityItemWithContextualListener extends EntityItemListener {
        public void onEditClicked(Entity entity);
        public void onMobileClicked(Entity entity);
        public void onEmailClicked(Entity entity);
    }

    @Override
    public View getFooterView(int position, View convertView, ViewGroup parent) {
        Resources resources = parent.getContext().getResources();
        String SEARCH_MORE_ONLINE = resources.getString(R.string.search_more_online);
        View row;
        // A positive serverListSize with the footer at or past it means every result is loaded.
        // Example: 20 rows and serverListSize 20 put the footer at position 20, and 20 >= 20
        // holds. With a filter the user is offered a server search; without one the footer is
        // blank.
        if(position >= serverListSize && serverListSize > 0){
            // empty serverList signal that we have retrieved all the item for this query
            if(!TextUtils.isEmpty(mFilterText)){
                row = createEmptyAndSearchMoreView(parent, SEARCH_MORE_ONLINE);
            }else{
                // dont care. bottom item has been reached
                row = new View(parent.getContext());
            }
        }else if(rows.size() == 0 && serverListSize == 0){
            // empty list
            String emptyTextWithSearchOnline = TextUtils.isEmpty(mFilterText) ? mEmptyText : (mEmptyText +"\n"+SEARCH_MORE_ONLINE);
            // No rows and serverListSize 0 means the query returned nothing. The empty text is
            // shown, and the search-more prompt is added on its own line only when a filter is
            // active.
            row = createEmptyAndSearchMoreView(parent, emptyTextWithSearchOnline);
        }else{
            // load more activity
            row = convertView;
            // Any other state, such as the initial -1 or a partly loaded list, shows the loading
            // card. A convertView is reused only if it carries TAG, because a footer view can also
            // be a blank or empty card.
            if (row == null || !TAG.equals(row.getTag())) {
                row = ((LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.card_loading, parent, false);
                row.setTag(TAG);
            }
        }
        return row;
    }

    /**
     * Builds a fresh card on each call. Tapping its text asks mEntityListListener to search the
     * server with the filter text current at tap time.
     */
    public View createEmptyAndSearchMoreView(ViewGroup parent, String text) {
        View emptyRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_empty2, parent, false);
        TextView tv = (TextView)emptyRow.findViewById(R.id.text);
        tv.setText(text);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mEntityListListener != null)
                    mEntityListListener.onLoadFromServerClicked(mFilterText);
            }
        });
        return emptyRow;
    }

    /**
     * Mode 1 is single selection: tapping the selected entity empties the list, and tapping
     * another replaces it. Other modes never remove an entity once it is added; they flip its
     * delete flag instead, so a second tap marks it deselected while it stays in the list.
     */
    private void toggleItemSelection(int position){
        final Item item = (Item) getItem(position);
        Entity e = item.entity;
        // toggle selection
        if(mSelectionMode == 1){
            if(mSelectedEntities.contains(e)){
                mSelectedEntities.clear();
            }else{
                mSelectedEntities.clear();
                mSelectedEntities.add(e);
            }
        }else{
            if(mSelectedEntities.contains(e)){
                e.delete = !e.delete;
            }else{
                e.delete = false;
                mSelectedEntities.add(e);
            }
        }

        // Redraws all rows so the radio buttons follow the new selection.
        notifyDataSetChanged();

        // this only makes sense in single selection mode
        if(mSelectionMode == 1){
            // notify selection listener
            if(mSelectedEntities.size() > 0){
                // In single selection the listener gets the chosen entity, or null after a
                // deselect.
                mEntityItemListener.onClick(mSelectedEntities.get(0));
            }else{
                mEntityItemListener.onClick(null);
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        // Entity, section and footer, the three values getItemViewType returns.
        return 3;
    }

    @Override
    public int getCount() {
        // Adds one position for the footer, so the count is at least 1 even with no rows.
        return rows.size()+1;
    }

    @Override
    public int getCoreCount() {
        // Number of data rows, without the footer.
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemViewType(position) == 2 ? null : rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItemViewType(position) == 2 ? -1 : position;
    }

    // 0 = entity row, 1 = section, 2 = footer
    @Override
    public int getItemViewType(int position) {

        return position >= rows.size() ? 2 : rows.get(position) instanceof Section ? 1 : 0;
    }

    @Override
    public List<Entity> getSelectedItems(){
        // Returns the same list the adapter edits, so it changes with later taps. In
        // multi-selection mode it can include entities whose delete flag is set.
        return mSelectedEntities;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // A new header view is inflated on every call.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_row_section, parent, false);
        TextView textView = (TextView) view.findViewById(R.id.textView1);
        // While recents are shown with no filter, every position gets the same "Recent" header.
        // Otherwise entity rows are headed by their upper-cased first letter, and other rows get
        // an empty View.
        if(isShouldShowRecents() && TextUtils.isEmpty(mFilterText)) {
            view.setVisibility(View.VISIBLE);
            textView.setText("Recent");
        }else if(getItemViewType(position) == 0){
            final Item item = (Item) getItem(position);
            final String entityNameCompare = item.entity.getName().toUpperCase();
            if (entityNameCompare.length() > 0) {
                String headerText = "" + entityNameCompare.subSequence(0, 1).charAt(0);
                textView.setText(headerText);
                view.setVisibility(View.VISIBLE);
            }else{
                view = new View(parent.getContext());
            }
        }else{
            view = new View(parent.getContext());
        }
        return view;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows with the same id share a header. Recents use -1, and entity rows use their
        // upper-cased first character ("Anna" and "adam" both give 'A', 65). Empty names, sections
        // and the footer get fixed negative ids, which no character code can equal.
        if(isShouldShowRecents() && TextUtils.isEmpty(mFilterText)) {
           return -1;
        }else if(getItemViewType(position) == 0){
            final Item item = (Item) getItem(position);
            final String entityNameCompare = item.entity.getName().toUpperCase();
            if (entityNameCompare.length() > 0) {
                char c = entityNameCompare.subSequence(0,1).charAt(0);
                return c;
            }else{
                // entity has an empty name
                return -2;
            }
        }else if(getItemViewType(position) == 1){
            return -3;
        }else if(getItemViewType(position) == 2){
            return -4;
        }else{
            return -99;
        }
    }

    /**
     * Delivers one request's result to the holder it was started for. pendingRequest is cleared on
     * either outcome, so the next bind has nothing to cancel.
     */
    private class ImageRequestListener implements RequestListener<Bitmap> {

        private final ViewHolder holder;

        public ImageRequestListener(ViewHolder holder) {
            this.holder = holder;
        }

        /**
         * On failure the holder goes back to EMPTY, so the next fling end requests it again.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            holder.imageState = ImageState.EMPTY;
            holder.pendingRequest = null;
        }

        @Override
        public void onRequestSuccess(Bitmap bitmap) {
            // A null bitmap counts as a miss and leaves the state EMPTY. A real bitmap also
            // removes the image view's background.
            if (bitmap != null) {
                holder.imageState = ImageState.LOADING_COMPLETE;
                holder.imageView.setImageBitmap(bitmap);
                holder.imageView.setBackground(null);
            } else {
                holder.imageState = ImageState.EMPTY;
            }
            holder.pendingRequest = null;
        }
    }
}
