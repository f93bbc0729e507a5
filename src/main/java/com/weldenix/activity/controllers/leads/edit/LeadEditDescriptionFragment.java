/*
 * Shows and edits a lead's name and HTML description. The name is copied into mLead whenever the
 * title gains or loses focus, and the field is flagged when it is left empty. The description is
 * edited in RichtextEditorActivity, which receives the current HTML; its result replaces the HTML
 * in mLead and in the view. removeFocusFromViews clears the title's focus, which, when the title
 * is focused, fires that listener and writes the typed name into mLead.
 */
package com.weldenix.activity.controllers.leads.edit;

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

public class LeadEditDescriptionFragment extends LeadBaseEditFragment
        implements EditFormFragment {

    private static final String TAG = "LeadEditDescriptionFragment";
    /**
     * Identifies the rich text editor's result in onActivityResult.
     */
    public static final int REQUEST_CODE_DESCRIPTION = 1;

    private EditText title;
    private HTMLTextView description;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.project_edit_description, container, false);

        title = (EditText) rootView.findViewById(R.id.title);
        description = (HTMLTextView) rootView.findViewById(R.id.description);

        // mLead is used here without a null check, so it must be set by the time the view is
        // created.
        title.setText(mLead.getName());

        title.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // The error appears only when focus is lost with empty text, but the name is
                // written back on every focus change, gaining or losing.
                if (!hasFocus && TextUtils.isEmpty(title.getText())) {
                    title.setError(getResources().getString(R.string.required_field));
                }
                mLead.setName(title.getText().toString());
            }
        });
        title.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Only clears the error; an empty title is flagged by the focus listener.
                if (!TextUtils.isEmpty(title.getText())) {
                    title.setError(null);
                }
            }
        });

        description.setSpiceManager(getSpiceManagerFromActivity());
        description.setHtml(mLead.getDescriptionHtml());

        description.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), RichtextEditorActivity.class);
                i.putExtra("edit_description", mLead.getDescriptionHtml());
                // Started from the fragment, so the result comes to this fragment's
                // onActivityResult with REQUEST_CODE_DESCRIPTION.
                startActivityForResult(i, REQUEST_CODE_DESCRIPTION);
            }
        });

        return rootView;
    }

    @Override public void removeFocusFromViews() {
        title.clearFocus();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled editor leaves both mLead and the view unchanged.
        if (resultCode != Activity.RESULT_OK) return;

        if (requestCode == REQUEST_CODE_DESCRIPTION) {
            // The editor returns the HTML under the same "edit_description" key it was given.
            String resultHtml = data.getStringExtra("edit_description");
            mLead.setDescriptionHtml(resultHtml);
            description.setHtml(mLead.getDescriptionHtml());
        }
    }
}
