package com.weldenix.activity.presentation.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;

import com.weldenix.activity.R;

/**
 * Error or acknowledgement dialog with a title, a message and a single OK button. The listener is
 * a plain field, so it is null after recreation and OK then only closes the dialog.
 */
public class ErrorDialogFragment extends DialogFragment {

    public static final String KEY_TITLE = "key_title", KEY_DESCRIPTION = "key_description";

    private OnErrorDialogListener mListener;

    public static ErrorDialogFragment newInstance(String title, String description) {
        ErrorDialogFragment edf = new ErrorDialogFragment();

        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_DESCRIPTION, description);
        edf.setArguments(args);

        return edf;
    }

    public interface OnErrorDialogListener {
        public void onAcknowledge();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getArguments().getString(KEY_TITLE))
                .setMessage(getArguments().getString(KEY_DESCRIPTION))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null)
                            mListener.onAcknowledge();
                    }
                });

        return builder.create();
    }

    public void setListener(OnErrorDialogListener listener) {
        mListener = listener;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Shown from network callbacks, which may arrive after onSaveInstanceState.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
