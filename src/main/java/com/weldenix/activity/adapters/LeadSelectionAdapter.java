/*
 * Lists leads followed by one footer row and highlights the lead held in mLead. The adapter keeps
 * its own leads list, taken by reference, and overrides the count, item lookup, add, addAll and
 * clear so they work on that list instead of the ArrayAdapter's storage. getItemViewType marks
 * every position past the last lead as the footer. getFooterView turns the footer into a blank
 * view, an empty-status card or a loading card, depending on serverListSize. Only lead rows are
 * enabled.
 */
package com.weldenix.activity.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.models.LeadResponse;

import java.util.Collection;
import java.util.List;

public class LeadSelectionAdapter extends ArrayAdapter<LeadResponse> {

    public static final int VIEW_TYPE_LOADING = 0;
    public static final int VIEW_TYPE_ACTIVITY = 1;
    private static final String TAG = LeadSelectionAdapter.class.getSimpleName();
    private List<LeadResponse> leads;
    private LeadSelectedListener mLeadSelectedListener;
    /**
     * Stays -1 until setServerListSize is called. getFooterView reads 0 as no results and a
     * positive value as the position at which loading is complete.
     */
    protected int serverListSize = -1;
    private String mEmptyText;
    private LeadResponse mLead;

    public LeadSelectionAdapter(Context context, int resource, List<LeadResponse> leads, LeadResponse lead) {
        super(context, resource);
        this.leads = leads;
        mLead = lead;
        mEmptyText = "No lead found for this status";
    }

    public void setLead(LeadResponse lead){
        mLead = lead;
    }

    @Override
    public int getCount() {
        // Adds one position for the footer.
        return leads.size()+1;
    }

    /**
     * if position is outside the bounds of the sourceData then just return null object.
     */
    @Override
    public LeadResponse getItem(int position) {
        // Footer positions return null, so a caller must check the result before using it.
        return getItemViewType(position) == VIEW_TYPE_ACTIVITY ?  leads.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return getItemViewType(position) == VIEW_TYPE_ACTIVITY ? position : -1;
    }

    @Override
    public void add(LeadResponse object) {
        // Writes go to the list given to the constructor, which the caller also holds.
        leads.add(object);
        notifyDataSetChanged();
    }

    @Override
    public void addAll(Collection<? extends LeadResponse> collection) {
        leads.addAll(collection);
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        leads.clear();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v;
        if(getItemViewType(position) == VIEW_TYPE_LOADING){
            v = getFooterView(position, convertView, parent);
        }else{
            v = convertView;
            ViewHolder holder;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.adapter_lead_item, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) v.findViewById(R.id.name);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            final LeadResponse lead = getItem(position);

            String leadLabel;
            if(TextUtils.isEmpty(lead.getName())){
                leadLabel = lead.getUnnamedLabel();
            }else{
                leadLabel = lead.getName();
            }

            holder.textView.setText(leadLabel);

            // Both branches set a colour because rows are recycled. The selected lead is found
            // with equals, so it need not be the same instance.
            if(mLead != null && mLead.equals(lead)){
                v.setBackgroundColor(getContext().getResources().getColor(R.color.gray_secondary_bg));
            }else{
                v.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
            }

        }
        return v;
    }

    /**
     * Tapping the lead whose ID matches mLead clears the selection, and any other lead becomes the
     * selection. The list then redraws, and the listener receives the new value, or null when
     * cleared.
     */
    private void toggleItemSelection(int position){
        LeadResponse lead = getItem(position);

        if (mLead.getLeadID() == lead.getLeadID()) {
            lead = null;

        }
        mLead = lead;

        notifyDataSetChanged();

            // notify selection listener
            mLeadSelectedListener.onEntitySelection(mLead);
    }

    static class ViewHolder {
        TextView textView;
    }

    public void setOnEntitySelectedListener(LeadSelectedListener listener){
        mLeadSelectedListener = listener;
    }

    public interface LeadSelectedListener {
        public void onEntitySelection(LeadResponse response);
    }

    public void setServerListSize(int serverListSize) {
        this.serverListSize = serverListSize;
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {

        // Only lead rows respond to taps; the footer does not.
        return getItemViewType(position) == VIEW_TYPE_ACTIVITY;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        return position >= leads.size() ? VIEW_TYPE_LOADING : VIEW_TYPE_ACTIVITY;

    }

    public View getFooterView(int position, View convertView, ViewGroup parent) {
        View row;
        // A positive serverListSize with the footer at or past it gives a blank row; for example,
        // 12 leads and serverListSize 12 put the footer at 12. No leads with serverListSize 0
        // shows mEmptyText. Anything else, including the initial -1, shows the loading card.
        if(position >= serverListSize && serverListSize > 0){
            // empty serverList signal that we have retrieved all the item for this query
            row = new View(getContext());
        }else if(leads.size() == 0 && serverListSize == 0){
            // empty list
            row = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.card_empty2, parent, false);
            TextView tv = (TextView)row.findViewById(R.id.text);
            tv.setText(mEmptyText);
        }else{
            // load more activity
            row = convertView;
            // The loading card is tagged with its layout id, so a recycled blank or empty footer
            // is never reused as one.
            if (row == null || !Integer.valueOf(R.layout.card_loading).equals(row.getTag())) {
                row = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.card_loading, parent, false);
                row.setTag(R.layout.card_loading);
            }
        }
        return row;
    }

}
