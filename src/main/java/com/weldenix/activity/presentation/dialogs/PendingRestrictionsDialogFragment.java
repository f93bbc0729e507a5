/*
 * Builds a message alert with a single OK button whose null listener leaves it doing nothing but
 * close the dialog. The overridden show adds the fragment through a commit that is allowed after
 * the host has saved its state.
 */
package com.weldenix.activity.presentation.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;

import com.weldenix.activity.R;

/**
 * Tells the user that the app restrictions set by the administrator are not yet applied.
 */
public class PendingRestrictionsDialogFragment extends DialogFragment {

    public static PendingRestrictionsDialogFragment newInstance() {
        return new PendingRestrictionsDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.error_pending_restrictions)
                .setPositiveButton(R.string.ok, null);

        return builder.create();
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(this, tag);
        // commit would throw IllegalStateException once onSaveInstanceState has run; this form
        // goes ahead instead, and the dialog can then be missing if that saved state is restored.
        ft.commitAllowingStateLoss();
    }
}
