package com.weldenix.activity.widgets;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenix.activity.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Card showing related items as removable chips. Manage opens a multi-choice dialog over all
 * system items. mSelectedItems holds indexes into mSystemItems.
 */
public class EditRemovableItemView<T> extends LinearLayout implements MultiChoiceDialogFragment.MultiChoiceDialogListener<T> {
    private LinearLayout mContainer;
    private TextView mLabel;
    private TextView mManage;
    private List<T> mRelatedItems; //This is the related items (i.e. the items on an entry)
    private List<T> mSystemItems; //This is the items in the system mailinglist,tags, etc
    private ArrayList<Integer> mSelectedItems; //this is the selected indexes of mSystemItems that appear in mRelatedItems
    private RemovableItemUpdateListener mListener;

    public EditRemovableItemView(Context context) {
        super(context);
        init();
    }

    public EditRemovableItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditRemovableItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.bg_card_field);
        int paddingInPixels = getResources().getDimensionPixelSize(R.dimen.space_medium); //padding for this card
        setPadding(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels);
        LayoutInflater.from(getContext()).inflate(R.layout.card_tag_view, this);
        mLabel = (TextView) findViewById(R.id.removable_view_label);
        mLabel.setText("Mailing Lists");
        mContainer = (LinearLayout) findViewById(R.id.tags_container);
        mManage = (TextView) findViewById(R.id.manage_tags);
        mManage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showMultiChoiceDialog();
            }
        });
        mSelectedItems = new ArrayList<>();
        mSystemItems = new ArrayList<>();
    }
    private void showMultiChoiceDialog() {
        // The dialog starts with the current selection checked.
        MultiChoiceDialogFragment<T> fragment = MultiChoiceDialogFragment.newInstance("Select Items", mSelectedItems); //instantiate based on what I've already got
        fragment.setSelectionItems(mSystemItems); //show the list of all the items
        fragment.setOnMultiChoiceDialogListener(this); //listen to the multiple choice dialog
        // The context must be a FragmentActivity or this cast throws.
        FragmentActivity fragAct = (FragmentActivity) getContext();
        fragment.show(fragAct.getSupportFragmentManager(), "MultiChoiceDialogFragment"); //show the fragment.
    }

    /**
     * Binds the items already related to an entry and the full list of items in the system.
     *
     * @param related items that already appear on an entry; these are shown as selected
     * @param system  all the items in the system that the user can choose from
     */
    public void bind(List<T> related, List<T> system) {
        // The related list is kept and changed in place by initTags; null is replaced by a new
        // list. system must not be null.
        mRelatedItems = (related == null) ? new ArrayList<T>() : related;
        mSystemItems = system;
        mSelectedItems.clear();
        if (mRelatedItems != null) {
            for (int i = 0; i < mSystemItems.size(); i++) {
                // Matching uses equals. For example, system [A, B, C] and related [C, A] give
                // selected [0, 2].
                if (mRelatedItems.contains(mSystemItems.get(i))) {
                    mSelectedItems.add(i);
                }
            }
        }
        //use selected items to initialize the display
        initTags(mSelectedItems);
    }

    @Override
    public void onOkay(ArrayList<Integer> selectedItems) {
        // The dialog indexes replace the related items, and the listener gets that same list
        // instance.
        initTags(selectedItems);
        if (mListener != null) {
            mListener.onTagsUpdated(mRelatedItems);
        }
    }

    @Override
    public void onCancel() {
    }

    private void initTags(ArrayList<Integer> selectedItems) {
        //map the selected indices of the system items to the related items
        mContainer.removeAllViews();
        // Cleared first so the related items match the selection exactly, in selection order.
        mRelatedItems.clear(); //we clear all related items that existed before
        for (Integer i : selectedItems) {
            mRelatedItems.add(mSystemItems.get(i));
        }
        // Each chip takes the first equal system item's index, so equal duplicates in the system
        // list share one index.
        for (T item : mRelatedItems) {
            for (int i = 0; i < mSystemItems.size(); i++) {
                if (mSystemItems.get(i).equals(item)) {
                    mContainer.addView(createItemView(i));
                    break; //break early
                }
            }
        }
    }

    public View createItemView(int index) {
        final T item = mSystemItems.get(index);
        // The chip id is the system index the remove handler works with.
        final RemovableItemView view = new RemovableItemView(getContext(), index, item.toString());
        view.setRemovableItemViewListener(new RemovableItemView.RemovableItemViewListener() {
            @Override
            public void removeIconClicked(int i) {
                mContainer.removeView(view);
                if (mSelectedItems.contains(i)) {
                    // Cast to Integer so the value is removed, not the position. With [0, 2],
                    // removing chip 2 leaves [0], whereas remove(2) would be out of bounds.
                    mSelectedItems.remove((Integer) i);
                }
                // Rebuilds from the remaining selection. The update listener is not called on
                // removal.
                initTags(mSelectedItems);
            }
        });
        return view;
    }

    public void setRemovableItemUpdateListener(RemovableItemUpdateListener listener) {
        mListener = listener;
    }

    public interface RemovableItemUpdateListener<T> {
        public void onTagsUpdated(List<T> items);
    }
}
