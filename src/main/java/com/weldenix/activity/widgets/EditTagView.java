/*
 * Shows a card of the tags attached to an entry and lets the user change them through a
 * multi-choice dialog. bind keeps the entry's tag list and fetches every tag of the given type. On
 * success, the positions of already attached tags become the dialog's preselection and the rows
 * are drawn. Confirming the dialog or tapping a row's remove icon rebuilds the rows through
 * initTags and passes the resulting list to the TagsUpdateListener. Row and selection indices are
 * positions in the fetched list, so nothing is drawn before the request succeeds.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.network.holders.Tag;
import com.weldenix.activity.network.requests.TagsRequest;

import java.util.ArrayList;
import java.util.List;

public class EditTagView extends LinearLayout implements MultiChoiceDialogFragment.MultiChoiceDialogListener<Tag> {
    private TextView mTagLabelView;
    private LinearLayout mContainer;
    private TextView mManage;
    /**
     * The caller's list from bind, which initTags changes in place; tags the user drops stay in
     * it, flagged for removal.
     */
    private List<Tag> mEntryTags;
    private TagsUpdateListener mListener;

    /**
     * Positions in mTags of the chosen tags, given to the dialog as its preselection.
     */
    private ArrayList<Integer> mSelectedItems;
    /**
     * Empty until the tag request succeeds, so the dialog has nothing to list before then.
     */
    private List<Tag> mTags;

    public EditTagView(Context context) {
        super(context);
        init();
    }

    public EditTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.drawable.bg_card_field);
        int padding = getResources().getDimensionPixelSize(R.dimen.space_medium);
        setPadding(padding, padding, padding, padding);
        
        LayoutInflater.from(getContext()).inflate(R.layout.card_tag_view, this);
        mTagLabelView = (TextView)findViewById(R.id.removable_view_label);
        mContainer = (LinearLayout)findViewById(R.id.tags_container);
        mManage = (TextView)findViewById(R.id.manage_tags);
        mManage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showMultiChoiceDialog();
            }
        });

        mSelectedItems = new ArrayList<Integer>();
        mTags = new ArrayList<Tag>();
    }

    private void showMultiChoiceDialog() {
        MultiChoiceDialogFragment<Tag> fragment = MultiChoiceDialogFragment
                .newInstance("Select Tags",
                        mSelectedItems);
        fragment.setSelectionItems(mTags);
        fragment.setOnMultiChoiceDialogListener(this);

        // Throws ClassCastException unless the view's Context is a support-library
        // FragmentActivity.
        FragmentActivity fragAct = (FragmentActivity)getContext();
        fragment.show(fragAct.getSupportFragmentManager(), "MultiChoiceDialogFragment");
    }

    public void bind(List<Tag> entryTags, SpiceManager spiceManager, String tagType) {
        // Null becomes an empty list so that initTags can add to it.
        mEntryTags = entryTags == null ? new ArrayList<Tag>() : entryTags;
        TagsRequest tagsRequest = new TagsRequest(tagType);
        spiceManager.execute(tagsRequest, new TagsRequestListener());
    }
    
    @Override
    public void onOkay(ArrayList<Integer> indices) {
        List<Tag> newTags = initTags(indices);
        if (null != mListener) {
            mListener.onTagsUpdated(newTags);
        }
    }

    @Override
    public void onCancel() {
    }
    
    /**
     * Edits mEntryTags itself rather than a new list. Pass one adds each selected tag that is
     * missing and clears the remove flag on those already present. Pass two flags every tag with
     * no equal match among the selected indices. Pass three draws a row for each unflagged tag.
     * Example: entries [A, B], mTags [A, B, C] and indices [0, 2] return [A, B flagged, C], with
     * rows for A and C.
     */
    private List<Tag> initTags(ArrayList<Integer> indices) {
        mContainer.removeAllViews();
        List<Tag> newEntryTags = mEntryTags;
        // Reached only when bind has not run; this new list is returned but not kept in
        // mEntryTags.
        if (newEntryTags == null) {
            newEntryTags = new ArrayList<Tag>();
        }

        for (Integer index : indices) {
            Tag tag = mTags.get(index);
            if (!newEntryTags.contains(tag)) {
                tag.setRemove(false);
                newEntryTags.add(tag);
            }else {
                int i = newEntryTags.indexOf(tag);
                newEntryTags.get(i).setRemove(false);
            }
        }
        
        for (Tag projectTag : newEntryTags) {
            boolean found = false;
            for (Integer index : indices) {
                Tag tag = mTags.get(index);
                if (projectTag.equals(tag)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                projectTag.setRemove(true);
            }
        }
        
        for (Tag tag : newEntryTags) {
            if (!tag.isRemove()) {
                for (int i = 0; i < mTags.size(); i++) {
                    if (mTags.get(i).equals(tag)) {
                        mContainer.addView(createItemView(i));
                        break;
                    }
                }
            }
        }

        return newEntryTags;
    }

    public View createItemView(final int index) {
        Tag tag = mTags.get(index);
        final RemovableItemView view = new RemovableItemView(getContext(), 
                index, tag.toString());
        view.setRemovableItemViewListener(new RemovableItemView.RemovableItemViewListener() {
            @Override
            public void removeIconClicked(int index) {
                mContainer.removeView(view);
                if (mSelectedItems.contains(index)) {
                    // Integer.valueOf makes this call remove(Object), which deletes the value
                    // rather than a position. With selection [0, 2], tapping row 2 leaves [0],
                    // whereas remove(int) would throw for position 2.
                    mSelectedItems.remove(Integer.valueOf(index));
                }
                // initTags clears and redraws every row and flags the tapped tag, which stays in
                // the list handed to the listener.
                List<Tag> newTags = initTags(mSelectedItems);
                if (null != mListener) {
                    mListener.onTagsUpdated(newTags);
                }
            }
        });
        return view;
    }
    
    public void setTagsUpdateListener(TagsUpdateListener listener) {
        mListener = listener;
    }
    
    public void setLabel(String label) {
        mTagLabelView.setText(label);
    }


    private class TagsRequestListener extends BasePendingRequestListener<Tag.List> {

        public TagsRequestListener() {
            super(EditTagView.this.getContext());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
        }

        @Override
        public void onRequestSuccess(Tag.List result) {
            // Position i is preselected when mEntryTags contains mTags[i]; for example, entries
            // [B] and result [A, B, C] give [1].
            mTags = result;
            mSelectedItems.clear();
            if (mEntryTags != null) {
                for (int i = 0; i < mTags.size(); i++) {
                    if (mEntryTags != null && mEntryTags.contains(mTags.get(i))) {
                        mSelectedItems.add(Integer.valueOf(i));
                    }
                }
            }
            initTags(mSelectedItems);
        }
    };
    
    /**
     * Receives the whole entry-tag list after each change, including tags flagged for removal.
     */
    public static interface TagsUpdateListener {
        void onTagsUpdated(List<Tag> tags);
    }
}
