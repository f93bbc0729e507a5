/*
 * newInstance puts the title and message into the arguments, so onCreateDialog can build the
 * spinner dialog from them after recreation too. The overridden show adds the fragment with a
 * commit that tolerates state loss.
 */
package com.weldenix.activity.widgets.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Indeterminate progress dialog with a title and a message, which the user cannot cancel.
 */
public class ProgressDialogFragment extends DialogFragment {
    public static final String KEY_TITLE = "title";
    public static final String KEY_DESCRIPTION = "description";

    public static ProgressDialogFragment newInstance(String title, String description) {
        ProgressDialogFragment f = new ProgressDialogFragment();

        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_DESCRIPTION, description);
        f.setArguments(args);

        return f;
    }

    public ProgressDialogFragment() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(getArguments().getString(KEY_TITLE));
        dialog.setMessage(getArguments().getString(KEY_DESCRIPTION));
        dialog.setIndeterminate(true);
        // Set on the fragment, not the dialog, because DialogFragment copies its own cancelable
        // flag onto the dialog when it starts. Back and outside touches then do nothing, so the
        // caller must dismiss it.
        setCancelable(false);
        return dialog;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Shown around network calls, which may end after onSaveInstanceState.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(this, tag);
        // If the activity's saved state is restored later, this add can be lost and the dialog
        // will not come back.
        ft.commitAllowingStateLoss();
    }
}
