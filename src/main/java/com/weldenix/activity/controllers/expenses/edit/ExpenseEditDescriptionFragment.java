/*
 * Description page of the expense editor: edits the record's title and HTML description. The title
 * is written to the record on every focus change; an error shows when it is left empty and clears
 * once text is entered. The description is edited in a separate rich-text activity, and its result
 * is stored back in the record and shown again.
 */
package com.weldenix.activity.controllers.expenses.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.weldenix.activity.R;
import com.weldenix.activity.controllers.EditFormFragment;
import com.weldenix.activity.presentation.RichtextEditorActivity;
import com.weldenix.activity.widgets.HTMLTextView;

public class ExpenseEditDescriptionFragment extends ExpenseBaseEditFragment implements EditFormFragment {
    private static final String TAG = "ExpenseEditDescriptionFragment";

    public static final int REQUEST_CODE_DESCRIPTION = 1;

    private EditText title;
    private HTMLTextView description;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.project_edit_description, container,
                false);

        title = (EditText) rootView.findViewById(R.id.title);
        description = (HTMLTextView) rootView.findViewById(R.id.description);

        // The record field comes from the base class and is shown as loaded; the edits below
        // change that same object.
        title.setText(mDisbursement.getName());
        title.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The record's name is updated only on a focus change, so typed text reaches it
                // when the title gains or loses focus, not on each keystroke.
                if (!hasFocus && TextUtils.isEmpty(title.getText())) {
                    title.setError(getResources().getString(R.string.required_field));
                }
                mDisbursement.setName(title.getText().toString());
            }
        });

        title.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clears the error once the title has text; an empty title is flagged only when
                // focus leaves.
                if (!TextUtils.isEmpty(title.getText())) {
                    title.setError(null);
                }
            }
        });

        description.setSpiceManager(getSpiceManagerFromActivity());
        description.setHtml(mDisbursement.getDescriptionHtml());
        description.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RichtextEditorActivity.class);
                // The current HTML goes out under "edit_description", and onActivityResult reads
                // the edited HTML back under the same key.
                intent.putExtra("edit_description", mDisbursement.getDescriptionHtml());
                startActivityForResult(intent, REQUEST_CODE_DESCRIPTION);
            }
        });

        return rootView;
    }

    @Override
    public void removeFocusFromViews() {
        // Clearing the title's focus runs its focus listener, which saves the typed name into the
        // record.
        title.clearFocus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled editor leaves the description unchanged; only REQUEST_CODE_DESCRIPTION
        // results are applied.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_DESCRIPTION:
                    String resultHtml = data.getStringExtra("edit_description");
                    mDisbursement.setDescriptionHtml(resultHtml);
                    description.setHtml(mDisbursement.getDescriptionHtml());
                    break;
            }
        }
    }
}
