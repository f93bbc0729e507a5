/*
 * Binds rows for an entity list with alphabetical section headers, on top of a base adapter that
 * supplies the items, view types, footer and scroll state. getView starts an avatar load through
 * the SpiceManager, reading only the cache while the list is flinging. Depending on the selection
 * mode, a row either shows a radio button that toggles selection or forwards its click to the item
 * listener. toggleItemSelection keeps either one selected entity or many, and in multiple mode it
 * marks entries as deselected through their delete flag. getHeaderView and getHeaderId group
 * positions the same way: a "Recent" block, then one section per first letter, with digits under
 * "#".
 */
package com.weldenix.activity.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.network.requests.ImageRequest;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class EntityListAdapter extends AlphabetizedEntityListAdapter {

    private static final String TAG = EntityListAdapter.class.getSimpleName();

    /**
     * Matches a single ASCII digit; matches() is applied to the one-character first letter only.
     */
    private Pattern numberPattern = Pattern.compile("[0-9]");

    public EntityListAdapter(Context context, int selectionMode, ArrayList<Entity> selectedEntities, SpiceManager spiceManager) {
        super(selectedEntities, selectionMode, spiceManager);
        setAvatarDimensions(64, 64);
    }

    public EntityListAdapter(Context context, SpiceManager spiceManager) {
        // Uses selection mode 1 (single selection) with an empty selected list.
        super(new ArrayList<Entity>(), 1, spiceManager);
        setAvatarDimensions(64, 64);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;
        ViewHolder holder;

        // view type 0: entity row
        if(getItemViewType(position) == 0) {
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = vi.inflate(R.layout.contact_row_item, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) row.findViewById(R.id.textView1);
                holder.imageView = (ImageView) row.findViewById(R.id.avatar);
                holder.companyName = (TextView) row.findViewById(R.id.company_name);
                holder.radioButton = (RadioButton) row.findViewById(R.id.radio_button);
                holder.radioButton.setButtonDrawable(R.drawable.radio);
                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ViewHolder) row.getTag();
            }
            final Item item = (Item) getItem(position);
            holder.textView.setText(item.entity.getName());

            // Clears the previous entity's avatar on a recycled row before the new load answers.
            holder.imageState = ImageState.EMPTY;
            holder.imageView.setImageDrawable(null);

            // Cancels a request still running for the row's previous entity, so its result cannot
            // land on the reused row.
            if (holder.pendingRequest != null) {
                holder.pendingRequest.cancel();
            }

            ImageRequestListener listener = new ImageRequestListener(holder);

            holder.pendingRequest = new ImageRequest(item.entity.getEntityID(), 64, 64);

            boolean isFlinging = lastScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;

            // During a fling only cached avatars are read, so rows that scroll past quickly start
            // no network requests.
            if (isFlinging) {
                holder.imageState = ImageState.LOADING_CACHE_ONLY;
                spiceManager.getFromCache(holder.pendingRequest.getResultType(), holder.pendingRequest.getCacheKey(), holder.pendingRequest.getCacheDuration(), listener);
            } else {
                holder.imageState = ImageState.LOADING_WITH_NETWORK;
                spiceManager.execute(holder.pendingRequest, holder.pendingRequest.getCacheKey(), holder.pendingRequest.getCacheDuration(), listener);
            }

            // selection mode 0 means plain click without selection
            if(mSelectionMode != 0) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleItemSelection(position);
                    }
                });

                holder.radioButton.setVisibility(View.VISIBLE);
                // The delete flag is copied from any selected entry that is equal or has the same
                // entity ID, because the row's instance may differ from the selected one.
                if(mSelectedEntities.contains(item.entity)){
                    for(Entity e : mSelectedEntities){
                        if(e.equals(item.entity) || e.getEntityID() == item.entity.getEntityID()) {
                            item.entity.delete = e.delete;
                        }
                    }
                }
                // A selected entry whose delete flag is set shows unchecked while staying in the
                // list.
                holder.radioButton.setChecked(mSelectedEntities.contains(item.entity) && !item.entity.delete);
            }
            else{
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mEntityItemListener.onClick(item.entity);
                    }
                });

                // Company names appear only in plain-click mode; GONE collapses the line when
                // there are none.
                if(!TextUtils.isEmpty(item.entity.getRelatedCompanyNames())) {
                    holder.companyName.setText(item.entity.getRelatedCompanyNames());
                    holder.companyName.setVisibility(View.VISIBLE);
                } else {
                    holder.companyName.setText(null);
                    holder.companyName.setVisibility(View.GONE);
                }

                holder.radioButton.setVisibility(View.GONE);
            }

        } else if(getItemViewType(position) == 2) {
            row = getFooterView(position, convertView, parent);
        }
        else {
            row = new View(parent.getContext());
        }

        return row;
    }

    private void toggleItemSelection(int position)
    {
        Item item = (Item) getItem(position);
        Entity e = item.entity;

        // selection mode 1 means single selection
        if(mSelectionMode == 1){
            if(mSelectedEntities.contains(e))
            {
                this.mSelectedEntities.clear();
            }
            else
            {
                this.mSelectedEntities.clear();
                this.mSelectedEntities.add(e);
            }
        }
        else {
            // Multiple mode never removes entries here. It flips delete on the clicked entity and
            // on every selected entry with its ID, so a second click checks the entry again.
            if (mSelectedEntities.contains(e)) {
                boolean toggle = !e.delete;

                e.delete = toggle;
                for (Entity entity : mSelectedEntities) {
                    if (entity.getEntityID() == e.getEntityID()) {
                        entity.delete = toggle;
                    }
                }
            }
            else{
                e.delete = false;
                this.mSelectedEntities.add(e);
            }
        }


        // Redraws so the radio buttons reflect the change; in single mode the listener then
        // receives the selected entity, or null after a deselect.
        notifyDataSetChanged();
        if(mSelectionMode == 1){
            if(mSelectedEntities.size() > 0) {
                mEntityItemListener.onClick(mSelectedEntities.get(0));
            }
            else{
                mEntityItemListener.onClick(null);
            }
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View row = null;
        if(getCoreCount() == 0){
            row = new View(parent.getContext());
        }
        else {
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_row_section, parent, false);

            TextView textView = (TextView) row.findViewById(R.id.textView1);
            // Positions 0 to 10, eleven rows, share a "Recent" header, but only while no filter
            // text is set.
            if (position >= 0 && position <= 10 && TextUtils.isEmpty(mFilterText)) {
                row.setVisibility(View.VISIBLE);
                textView.setText("Recent");
            } else if (getItemViewType(position) == 0) {
                Item item = (Item) getItem(position);
                String entityNameCompare = item.entity.getName().toUpperCase();
                if (entityNameCompare.length() > 0) {
                    String firstLetter = entityNameCompare.substring(0, 1);
                    char firstChar = entityNameCompare.subSequence(0, 1).charAt(0);
                    String headerText;
                    // Names starting with a digit go under "#"; other names use their upper-cased
                    // first character, so "alice" goes under "A".
                    if (numberPattern.matcher(firstLetter).matches()) {
                        headerText = "#";
                    } else {
                        headerText = "" + firstChar;
                    }
                    textView.setText(headerText);
                } else {
                    row = new View(parent.getContext());
                }
            } else {
                row = new View(parent.getContext());
            }
        }

        return row;
    }

    @Override
    public long getHeaderId(int position) {
        long ret = 0;
        // Rows with equal ids share one header, so these cases mirror getHeaderView. The negative
        // ids cannot collide with character codes, which are never negative.
        if(getCoreCount() > 0 && position >= 0 && position <= 10 && TextUtils.isEmpty(mFilterText)) {
            ret = -1;
        }
        else if (getItemViewType(position) == 0) {
            Item item = (Item) getItem(position);
            String entityNameCompare = item.entity.getName().toUpperCase();
            if (entityNameCompare.length() > 0) {
                String firstLetter = entityNameCompare.substring(0, 1);
                char firstChar = entityNameCompare.subSequence(0, 1).charAt(0);
                // digits share the '#' header
                if(numberPattern.matcher(firstLetter).matches()){
                    // 35 is the character code of '#', so digit names and names that start with
                    // '#' fall into one "#" section.
                    ret = 35;
                }
                else {
                    // The char widens to its code, so "alice" and "Adam" both get 65 and share the
                    // "A" header.
                    ret = firstChar;
                }
            } else {
                ret = -2;
            }
        }
        else if(getItemViewType(position) == 1){
            ret = -3;
        }
        else if(getItemViewType(position) == 2){
            ret = -4;
        }
        else{
            ret = -99;
        }
        return ret;
    }
}
