/*
 * Shows a titled list built from the toString values of any items and reports the tapped position
 * to a listener as soon as one is chosen. Titles are saved in onSaveInstanceState and restored on
 * recreation, but the listener is not, so a host must set it again after the dialog is recreated.
 * setSelectionItems must be called before the dialog is created, or the list is built without
 * titles.
 */
package com.weldenix.activity.widgets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.List;

public class ImmediateChoiceDialogFragment<T> extends DialogFragment {
    public static final String KEY_TITLE = "title";
    private static final String KEY_CONTENT_TITLES = "content_titles";
    private String[] mContentTitles;
    private OnItemClickListener<T> mListener;

    public static <T> ImmediateChoiceDialogFragment<T> newInstance(String title) {
        ImmediateChoiceDialogFragment<T> f = new ImmediateChoiceDialogFragment<T>();
        // Supply title as an argument.
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        f.setArguments(args);
        return f;
    }

    /**
     * Only the string forms are kept; for example, the items ["Manual", "Timer"] become titles at
     * indexes 0 and 1, which are the indexes later passed to the listener.
     */
    public void setSelectionItems(List<T> items) {
        mContentTitles = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            mContentTitles[i] = items.get(i).toString();
        }
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction

        if (mContentTitles == null && savedInstanceState != null) {
            // Titles are restored only when none were set on this instance, which is the case
            // after the system recreated the fragment.
            mContentTitles = savedInstanceState.getStringArray(KEY_CONTENT_TITLES);
        }
        String title = getArguments() != null ? getArguments().getString(KEY_TITLE) : null;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setItems(mContentTitles,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                if (mListener != null) {
                                    // A click with no listener set is ignored, and the dialog
                                    // still closes.
                                    mListener.OnItemSelected(which);
                                }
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

    public interface OnItemClickListener<T> {
        void OnItemSelected(int index);
    }
}
