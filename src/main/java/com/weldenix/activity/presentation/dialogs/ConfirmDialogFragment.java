/*
 * Builds a confirmation AlertDialog whose title, optional description and two button labels come
 * from the arguments bundle set by either newInstance overload. Button clicks are passed to a
 * ConfirmDialogListener registered with setListener. show is overridden so that the dialog is
 * added with a state-loss-tolerant commit.
 */
package com.weldenix.activity.presentation.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

public class ConfirmDialogFragment extends DialogFragment {

    private ConfirmDialogListener mListener;

    public static final String KEY_TITLE = "key_title", KEY_DESCRIPTION = "key_description", KEY_POSITIVE = "key_delete", KEY_NEGATIVE = "key_cancel";

    /**
     * Without a description, the title is shown as the message body and the dialog has no title.
     */
    public static ConfirmDialogFragment newInstance(String title, String positiveButton, String negativeButton) {
        ConfirmDialogFragment cdf = new ConfirmDialogFragment();

        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_POSITIVE, positiveButton);
        args.putString(KEY_NEGATIVE, negativeButton);
        cdf.setArguments(args);

        return cdf;
    }

    /**
     * With a non-empty description, the title goes in the dialog's title bar and the description
     * becomes the message.
     */
    public static ConfirmDialogFragment newInstance(String title, String description, String positiveButton, String negativeButton) {
        ConfirmDialogFragment cdf = new ConfirmDialogFragment();

        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_DESCRIPTION, description);
        args.putString(KEY_POSITIVE, positiveButton);
        args.putString(KEY_NEGATIVE, negativeButton);
        cdf.setArguments(args);

        return cdf;
    }


    /**
     * The listener is held in a plain field, not in the arguments, so a recreated fragment has
     * none until setListener is called again. Both callbacks check it for null.
     */
    public interface ConfirmDialogListener {
        public void onOkay();

        public void onCancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        String title = getArguments().getString(KEY_TITLE);
        String description = getArguments().getString(KEY_DESCRIPTION);
        String positive = getArguments().getString(KEY_POSITIVE);
        String negative = getArguments().getString(KEY_NEGATIVE);
        // Use the Builder class for convenient dialog construction
        builder.setMessage(title)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null)
                            mListener.onOkay();
                    }
                })

                .setNeutralButton(negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                        if (mListener != null)
                            mListener.onCancel();

                    }
                });

        // TextUtils.isEmpty treats null and "" alike; the three-argument newInstance leaves the
        // description null.
        if (!TextUtils.isEmpty(description)) {
            builder.setTitle(title);
            builder.setMessage(description);
        }
        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setListener(ConfirmDialogListener listener) {
        mListener = listener;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(this, tag);
        // Committing with commitAllowingStateLoss avoids the IllegalStateException a normal commit
        // throws after the activity's state is saved.
        ft.commitAllowingStateLoss();
    }
}
