/*
 * Shows a titled dialog of checkable items and reports the checked indices when OK is pressed, or
 * a cancel when Cancel is pressed. newInstance stores the title and the preselected indices in the
 * arguments. setSelectionItems must then be called before the dialog is shown, to build the item
 * labels, the checked flags and a working copy of the index list. onCreateDialog builds an
 * AlertDialog whose checkbox listener edits that working list. onSaveInstanceState saves labels,
 * indices and flags so a recreated fragment can rebuild the dialog without setSelectionItems.
 */
package com.weldenix.activity.widgets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.weldenix.activity.R;

import java.util.ArrayList;
import java.util.List;

public class MultiChoiceDialogFragment<T> extends DialogFragment {
    public static final String KEY_TITLE = "title";
    public static final String KEY_SELECTED_INDICES = "selected_indices";
    private static final String KEY_CONTENT_TITLES = "content_titles";
    private static final String KEY_CHECKED = "checked";
    private String[] mContentTitles;
    private MultiChoiceDialogListener<T> mListener;
    private ArrayList<Integer> mSelectedItemsIndexList;
    private boolean[] mSelected;

    /**
     * The type T only types the listener. The arguments hold just the title and the indices, so
     * the items must be supplied separately.
     */
    public static <T> MultiChoiceDialogFragment<T> newInstance(String title, ArrayList<Integer> selectedIndices) {
        MultiChoiceDialogFragment<T> fragment = new MultiChoiceDialogFragment<>();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, title);
        bundle.putIntegerArrayList(KEY_SELECTED_INDICES, selectedIndices);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setOnMultiChoiceDialogListener(MultiChoiceDialogListener<T> listener) {
        this.mListener = listener;
    }

    public void setSelectionItems(List<T> userList) {
        // Labels come from each item's toString in list order, so index i in the selection always
        // refers to userList.get(i).
        mContentTitles = new String[userList.size()];
        for (int i = 0; i < userList.size(); i++) {
            mContentTitles[i] = userList.get(i).toString();
        }

        mSelectedItemsIndexList = new ArrayList<>();
        Bundle args = getArguments();
        if (args != null) {
            // Toggles in the dialog edit a copy of this list. OK copies them back into this list
            // and hands the copy to onOkay, so Cancel leaves this list unchanged.
            mSelectedItemsIndexList = args.getIntegerArrayList(KEY_SELECTED_INDICES);
            if (mSelectedItemsIndexList == null) {
                mSelectedItemsIndexList = new ArrayList<>();
            }
            mSelectedItemsIndexList = new ArrayList<>(mSelectedItemsIndexList);

            // Flags are derived from the preselected indices. For example, three items with
            // indices [2] give [false, false, true]; an index outside the item range gets no flag.
            mSelected = new boolean[mContentTitles.length];
            for (int i = 0; i < mSelected.length; i++) {
                mSelected[i] = mSelectedItemsIndexList.contains(i);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // State is restored from the saved bundle only when setSelectionItems has not run since
        // the fragment was recreated, so a fresh call takes precedence.
        if (mContentTitles == null && savedInstanceState != null) {
            mContentTitles = savedInstanceState.getStringArray(KEY_CONTENT_TITLES);
            mSelectedItemsIndexList = savedInstanceState.getIntegerArrayList(KEY_SELECTED_INDICES);
            mSelected = savedInstanceState.getBooleanArray(KEY_CHECKED);
        }
        final Bundle bundle = getArguments();
        // Without arguments the dialog title is an empty string.
        String title = "";
        if (bundle != null) {
            title = bundle.getString(KEY_TITLE);
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMultiChoiceItems(mContentTitles, mSelected,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {
                                // Checking appends the index, so the working list keeps the order
                                // in which items were checked, not item order. Unchecking removes
                                // by Integer value: with the list [3, 0], unchecking item 0 drops
                                // the value 0, whereas remove(0) would drop the 3 at position 0.
                                if (isChecked) {
                                    // If the user checked the item, add it to the selected items
                                    mSelectedItemsIndexList.add(which);
                                } else if (mSelectedItemsIndexList.contains(which)) {
                                    // Else, if the item is already in the array, remove it
                                    mSelectedItemsIndexList.remove(Integer.valueOf(which));
                                }
                            }
                        })
                        // Set the action buttons
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK, so return the selected indices to the listener
                        ArrayList<Integer> given = bundle != null ? bundle.getIntegerArrayList(KEY_SELECTED_INDICES) : null;
                        // The arguments' list is cleared and refilled so that it matches the
                        // working list after OK. onOkay receives the working list itself, not a
                        // copy.
                        if (given != null) {
                            given.clear();
                            given.addAll(mSelectedItemsIndexList);
                        }
                        if (mListener != null) {
                            mListener.onOkay(mSelectedItemsIndexList);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only notifies the listener and leaves the arguments' index list
                        // as it was.
                        if (mListener != null) {
                            mListener.onCancel();
                        }
                    }
                });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The working list and flags are saved so that toggles made before recreation survive it.
        outState.putStringArray(KEY_CONTENT_TITLES, mContentTitles);
        outState.putIntegerArrayList(KEY_SELECTED_INDICES, mSelectedItemsIndexList);
        outState.putBooleanArray(KEY_CHECKED, mSelected);
    }

    public interface MultiChoiceDialogListener<T> {
        void onOkay(ArrayList<Integer> indexList);

        void onCancel();
    }
}
