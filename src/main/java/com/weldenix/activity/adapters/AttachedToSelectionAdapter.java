/*
 * Feeds a ListView with search results plus one trailing footer row, keeping its own list instead
 * of the ArrayAdapter's internal storage. getCount adds one slot, and getItemViewType marks every
 * position at or past the list size as the footer. getFooterView turns that footer into a blank
 * view, an empty-result card or a loading card, depending on the count passed to
 * setServerListSize. Result rows show the name followed by a smaller bold id and an optional flags
 * icon. A row gets a gray background when it equals the entry given to the constructor or to
 * setEntry.
 */
package com.weldenix.activity.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.IconFactory;

import java.util.Collection;
import java.util.List;

public class AttachedToSelectionAdapter extends ArrayAdapter<EntrySearchResponse> {

    private static final String TAG = AttachedToSelectionAdapter.class.getSimpleName();

    /**
     * Held by reference, so add, addAll and clear below change the caller's list; the superclass
     * is built without it and its own storage stays empty.
     */
    private List<EntrySearchResponse> entries;
    private String mEmptyText;
    private EntrySearchResponse mEntry;

    public AttachedToSelectionAdapter(Context context, int resource, List<EntrySearchResponse> entries, EntrySearchResponse entry) {
        super(context, R.layout.adapter_lead_item);
        this.entries = entries;
        mEntry = entry;
        mEmptyText = "No entry found for this id";
    }


    @Override
    public int getCount() {
        // The extra slot is the footer: with 3 entries, positions 0 to 2 are results and position
        // 3 is the footer, so an empty list still shows one row.
        return this.entries.size() + 1;
    }

    @Override
    public EntrySearchResponse getItem(int position) {
        return getItemViewType(position) == VIEW_TYPE_ACTIVITY ? this.entries.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return getItemViewType(position) == VIEW_TYPE_ACTIVITY ? position : -1;
    }

    public void setEntry(EntrySearchResponse response) {
        mEntry = response;
    }

    @Override
    public void clear() {
        this.entries.clear();
        notifyDataSetChanged();
    }

    @Override
    public void addAll(Collection<? extends EntrySearchResponse> collection) {
        this.entries.addAll(collection);
        notifyDataSetChanged();
    }

    @Override
    public void add(EntrySearchResponse entity) {
        this.entries.add(entity);
        notifyDataSetChanged();
    }

    public static final int VIEW_TYPE_ACTIVITY = 1;
    public static final int VIEW_TYPE_LOADING = 0;

    static class ViewHolder {
        public TextView textView;
    }

    /**
     * Total result count reported for the search; it stays -1 until setServerListSize is called,
     * and getFooterView shows the loading card in that state.
     */
    protected int serverListSize = -1;

    public void setServerListSize(int size){
        serverListSize = size;
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == VIEW_TYPE_ACTIVITY;
    }

    @Override
    public int getViewTypeCount() {
        // With two types the ListView recycles footer and result rows separately, so getView
        // receives a holder-tagged convertView only for result rows.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position >= this.entries.size() ? VIEW_TYPE_LOADING : VIEW_TYPE_ACTIVITY;
    }


    public View getFooterView(int position, View convertView, ViewGroup parent) {
        View row = null;
        // Everything is shown: with serverListSize 5 and five entries, the footer at position 5
        // becomes an empty placeholder.
        if(position >= serverListSize && serverListSize > 0){
            row = new View(getContext());
        }
        else if(entries.size() == 0 && serverListSize == 0){
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = vi.inflate(R.layout.card_empty2, parent, false);
            TextView tv = (TextView) row.findViewById(R.id.text);
            tv.setText(mEmptyText);
        }
        else {
            row = convertView;
            // The loading card is reused only if convertView was tagged with its layout id when
            // inflated.
            if(row == null || !Integer.valueOf(R.layout.card_loading).equals(row.getTag())) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = vi.inflate(R.layout.card_loading, parent, false);
                row.setTag(R.layout.card_loading);
            }
        }
        return row;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == VIEW_TYPE_LOADING) {
            return getFooterView(position, convertView, parent);
        }

        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            convertView = inflater.inflate( R.layout.adapter_lead_item, parent, false );
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById( R.id.name );
            convertView.setTag( holder );
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        EntrySearchResponse entry = getItem( position );

        // Both branches set a color because a recycled row keeps the background of the entry it
        // showed before.
        if(mEntry != null && mEntry.equals( entry )){
            convertView.setBackgroundColor( getContext().getResources().getColor( R.color.gray_secondary_bg ) );
        }
        else {
            convertView.setBackgroundColor( getContext().getResources().getColor( android.R.color.white ) );
        }

        StringBuilder sb = new StringBuilder();
        sb.append(entry.Name);
        sb.append(" ");
        sb.append(entry.getDisplayId());

        // The SPANNABLE buffer type makes getText return a Spannable, so the cast below works and
        // spans are added in place.
        holder.textView.setText(sb.toString(), TextView.BufferType.SPANNABLE);

        StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);

        Spannable spannable = (Spannable) holder.textView.getText();

        ForegroundColorSpan fcs = new ForegroundColorSpan(
                getContext().getResources().getColor(R.color.gray_darker));


        // The id range starts one past the name to skip the space: for "Acme" and id "12", the
        // text "Acme 7" has the name at 0 to 4 and the smaller bold id at 5 to 7, ends exclusive.
        spannable.setSpan(fcs, 0, entry.Name.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // A new span of the same color is needed, because setting fcs again would move that one
        // span instead of adding a second.
        spannable.setSpan(new ForegroundColorSpan(fcs.getForegroundColor()), entry.Name.length() + 1, sb.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        spannable.setSpan(new RelativeSizeSpan(.7f), entry.Name.length() + 1, sb.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        spannable.setSpan(bss, entry.Name.length() + 1, sb.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);


        IconFactory icons = new IconFactory(getContext());

        Bitmap bitmap = icons.getBitmap(entry.Flags, 32, 32);

        if(bitmap != null) {
            Drawable drawable = new BitmapDrawable(getContext().getResources(),
                    bitmap);

            // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
            // intrinsic size.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

            holder.textView.setCompoundDrawables(drawable, null, null, null);

            holder.textView.setCompoundDrawablePadding(ViewHelper.dpToPixels(getContext(), 8));

        }
        else {
            // Removes an icon left on a recycled row by a previous entry.
            holder.textView.setCompoundDrawables(null, null, null, null);
        }

        return convertView;
    }
}
