/*
 * Shows a modal prompt for editing one text value and sends the edited text back to a target
 * fragment. newInstance packs the title, label, starting value, caller's field id and input type
 * into the arguments Bundle. onCreateDialog reads these back, fills the inflated layout and sets
 * the line mode and keyboard type. On OK the text and field id go to the target fragment's
 * onActivityResult, so one caller can run several fields through a single request code.
 */
package com.weldenix.activity.widgets.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.weldenix.activity.R;

public class EditTextDialogFragment extends DialogFragment {
    public static final String KEY_TITLE = "title";
    public static final String KEY_LABEL = "label";
    public static final String KEY_VALUE = "value";
    /**
     * The type and the field id share one Bundle, so their key strings must stay distinct; an
     * equal pair would let one value overwrite the other.
     */
    public static final String KEY_TYPE = "id";
    public static final String KEY_ID = "fieldid";
    public static final String KEY_RESULT = "result";
    public static final int TYPE_SINGLE = 1;
    public static final int TYPE_EMAIL = 2;
    public static final int TYPE_MULTI = 3;
    public static final int TYPE_NUMBER = 4;
    public static final int TYPE_URL = 5;

    private TextView mLabel;
    private EditText mValue;

    public static EditTextDialogFragment newInstance(String title, String label, String value, int id, int type) {
        EditTextDialogFragment f = new EditTextDialogFragment();

        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_LABEL, label);
        args.putString(KEY_VALUE, value);
        args.putInt(KEY_ID, id);
        args.putInt(KEY_TYPE, type);
        f.setArguments(args);

        return f;
    }

    public EditTextDialogFragment() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null root is passed because the AlertDialog supplies the container for this view.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
        mLabel = (TextView) view.findViewById(R.id.label);
        mValue = (EditText) view.findViewById(R.id.value);

        // getString with a default yields "" when a key is missing or was stored as null, so the
        // views never get a null string.
        String title = getArguments().getString(KEY_TITLE, "");
        String label = getArguments().getString(KEY_LABEL, "");
        String value = getArguments().getString(KEY_VALUE, "");

        mLabel.setText(label);
        mValue.setText(value);
        // Focus goes to the value field so the soft keyboard requested below opens on it.
        mValue.requestFocus();

        // getInt gives 0 when no type was stored; 0 and TYPE_SINGLE both take the else branch,
        // which keeps whatever input type the layout defines.
        int type = getArguments().getInt(KEY_TYPE);
        if (type == TYPE_MULTI) {
            mValue.setSingleLine(false);
            mValue.setMinLines(6);
        } else {
            mValue.setSingleLine(true);
            mValue.setMinLines(1);
            if (type == TYPE_EMAIL) {
                mValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else if (type == TYPE_NUMBER) {
                mValue.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (type == TYPE_URL) {
                mValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            }
        }

        // Read into a final local so the anonymous OK listener can capture it.
        final int fieldId = getArguments().getInt(KEY_ID);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title).setView(view)

                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no target fragment set, OK delivers nothing.
                        if (getTargetFragment() != null) {
                            Intent result = new Intent();
                            result.putExtra(KEY_RESULT, mValue.getText().toString());
                            result.putExtra(KEY_ID, fieldId);
                            // The target's onActivityResult is called directly with its own
                            // request code and RESULT_OK. The Intent holds the text under
                            // KEY_RESULT and the field id under KEY_ID.
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);

                            // auto-dismiss
                            dismiss();
                        }
                    }
                })

                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel has an empty handler, so it closes the dialog without sending any
                    // result.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();
        // Asks for the soft keyboard to be visible as soon as the dialog window shows.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }
}
