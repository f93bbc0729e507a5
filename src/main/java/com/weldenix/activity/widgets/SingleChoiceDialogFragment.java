/*
 * Dialog fragment that shows a titled single-choice list and reports the chosen index through a
 * SingleChoiceDialogListener. newInstance stores the title and starting index in the arguments,
 * setSelectionItems turns each item into its toString text, and onCreateDialog builds an
 * AlertDialog from both. The item titles are written to the saved state so a recreated dialog can
 * rebuild its list without setSelectionItems being called again.
 */
package com.weldenix.activity.widgets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.weldenix.activity.R;

import java.util.List;

/**
 * T only types the items passed to setSelectionItems; the listener gets back an index, not a T.
 */
public class SingleChoiceDialogFragment<T> extends DialogFragment {
    public static final String KEY_TITLE = "title";
    public static final String KEY_SELECTED = "selected_index";
    /**
     * Private key for the titles kept across recreation.
     */
    private static final String KEY_CONTENT_TITLES = "content_titles";

    private SingleChoiceDialogListener<T> mListener;
    private String[] mContentTitles;
    /**
     * Index highlighted in the list; it starts from the KEY_SELECTED argument and follows each tap
     * until OK.
     */
    private int mSelected;

    /**
     * Create a new instance of DialogFragment
     */
    public static <T> SingleChoiceDialogFragment<T> newInstance(String title, int currentIndex) {
        // The arguments hold only the title and index; items must be supplied through
        // setSelectionItems before the dialog is built.
        SingleChoiceDialogFragment<T> frag = new SingleChoiceDialogFragment<>();

        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putInt(KEY_SELECTED, currentIndex);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The listener receives onOkay or onCancel from the buttons; with none set, the buttons just
     * dismiss the dialog.
     */
    public void setOnMultiChoiceDialogListener(SingleChoiceDialogListener<T> listener) {
        mListener = listener;
    }

    /**
     * Set predefined selection items.
     *
     * @param items list of pre-defined items
     */
    public void setSelectionItems(List<T> items ) {

        // Each item's toString is its visible label, in list order; an empty list gives an empty
        // choice list.
        mContentTitles = new String[items.size()];
        for (int i=0; i < items.size(); i++) {
            mContentTitles[i] = items.get(i).toString();
        }

        Bundle args = getArguments();
        // Arguments are null if the instance did not come from newInstance, and then the previous
        // selection is kept.
        if (args != null) {
            mSelected = args.getInt(KEY_SELECTED);
        }

    }

    public interface SingleChoiceDialogListener<T> {
        public void onOkay(int selectedIndex);
        public void onCancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the items are not set again, so the titles come from the saved state.
        if (mContentTitles == null && savedInstanceState != null) {
            mContentTitles = savedInstanceState.getStringArray(KEY_CONTENT_TITLES);
        }
        Bundle args = getArguments();
        // The arguments are read without a null check, so the fragment has to be built through
        // newInstance.
        String title = args.getString(KEY_TITLE);


        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The selection is reset from the arguments each time the dialog is built, so a tap made
        // before recreation is not kept.
        mSelected = args.getInt(KEY_SELECTED);

        builder.setTitle(title)
                .setSingleChoiceItems(mContentTitles, mSelected,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // A tap only records the index; nothing is reported until OK.
                                mSelected = which;
                            }
                        })

               /* Add action buttons */
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // OK passes the last tapped index, or the starting one if nothing was
                        // tapped.
                        if (mListener != null)
                            mListener.onOkay(mSelected);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null)
                            mListener.onCancel();
                    }
                });


        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray(KEY_CONTENT_TITLES, mContentTitles);
    }
}
