/*
 * newInstance stores the title and initial colour in the arguments, which survive recreation, and
 * onCreateDialog reads them back to build one label per entry of COLORS. A click sends the picked
 * code and dismisses. The result reaches only a fragment set with setTargetFragment; without one,
 * the dialog just closes.
 */
package com.weldenix.activity.widgets.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * Choice of preset colours, each shown as a swatch with its "#RRGGBB" code; the initial colour is
 * checked when it is one of them. A pick goes to the target fragment's onActivityResult as the
 * KEY_RESULT extra, under the target request code.
 */
public class ColorPickerDialogFragment extends DialogFragment {
    public static final String KEY_TITLE = "title";
    public static final String KEY_INITIAL_COLOR = "initial_color";
    public static final String KEY_RESULT = "result";

    /**
     * Each code must be a form Color.parseColor accepts, or building the labels throws; a click
     * reports the index into this array.
     */
    private static final String[] COLORS = {
            "#F44336", "#E91E63", "#9C27B0", "#3F51B5", "#2196F3", "#03A9F4", "#009688",
            "#4CAF50", "#CDDC39", "#FFEB3B", "#FF9800", "#795548", "#9E9E9E", "#FFFFFF"
    };

    public static ColorPickerDialogFragment newInstance(String title, String initialColor) {
        ColorPickerDialogFragment f = new ColorPickerDialogFragment();

        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_INITIAL_COLOR, initialColor);
        f.setArguments(args);

        return f;
    }

    public ColorPickerDialogFragment() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String initialColor = getArguments().getString(KEY_INITIAL_COLOR);

        CharSequence[] labels = new CharSequence[COLORS.length];
        // Stays -1, so no row is checked, when the initial colour is null or not in COLORS. The
        // match ignores case, so "#ffffff" checks the last row.
        int checked = -1;
        for (int i = 0; i < COLORS.length; i++) {
            SpannableString label = new SpannableString("\u2588\u2588\u2588  " + COLORS[i]);
            // The span from 0 to 3 colours only the three block characters, leaving the spaces and
            // the code in the default text colour.
            label.setSpan(new ForegroundColorSpan(Color.parseColor(COLORS[i])), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            labels[i] = label;
            if (COLORS[i].equalsIgnoreCase(initialColor)) {
                checked = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString(KEY_TITLE))
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getTargetFragment() != null) {
                            Intent result = new Intent();
                            result.putExtra(KEY_RESULT, COLORS[which]);
                            // Called directly rather than through the activity, so the target gets
                            // the result synchronously, before dismiss runs.
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
                        }
                        dismiss();
                    }
                });

        return builder.create();
    }
}
