/*
 * Edits a project's name and rich-text description. The name is written to mProject on every focus
 * change of the title field, and an error is shown while the field is empty. The description is
 * edited in RichtextEditorActivity, which receives and returns the HTML under the
 * "edit_description" extra. removeFocusFromViews clears the title's focus, which runs its listener
 * and commits the typed name.
 */
package com.weldenix.activity.controllers.projects.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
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

public class ProjectEditDescriptionFragment extends ProjectBaseEditFragment implements EditFormFragment {

    /**
     * Request code for the description editor; onActivityResult only acts on this code.
     */
    public static final int REQUEST_CODE_DESCRIPTION = 1;
    private static final String TAG = ProjectEditDescriptionFragment.class.getSimpleName();
    private EditText title;
    private HTMLTextView description;

    public ProjectEditDescriptionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.project_edit_description, container, false);
        title = (EditText) rootView.findViewById(R.id.title);
        description = (HTMLTextView) rootView.findViewById(R.id.description);

        title.setText(mProject.getName());
        title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (TextUtils.isEmpty(title.getText())) {
                        title.setError(getResources().getString(R.string.required_field));
                    }
                }
                // The name is stored on both gaining and losing focus, even when empty; the error
                // only marks the field.
                mProject.setName(title.getText().toString());
            }
        });

        title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The error set on blur is cleared as soon as the field has text again.
                if (!TextUtils.isEmpty(title.getText())) {
                    title.setError(null);
                }
            }
        });

        description.setSpiceManager(getSpiceManagerFromActivity());

        description.setHtml(mProject.getDescriptionHtml());


        description.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The editor starts from the HTML currently held by mProject, so earlier edits
                // returned from it are carried forward.
                Intent descriptionEditor = new Intent(getActivity(), RichtextEditorActivity.class);
                /* Add the text to edit */
                descriptionEditor.putExtra("edit_description", mProject.getDescriptionHtml());
                startActivityForResult(descriptionEditor, REQUEST_CODE_DESCRIPTION);
            }
        });

        return rootView;
    }

    @Override
    public void removeFocusFromViews() {
        title.clearFocus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled editor leaves the description untouched.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CODE_DESCRIPTION) {
            String descriptionHtml = data.getStringExtra("edit_description");
            mProject.setDescriptionHtml(descriptionHtml);
            // The returned HTML is stored first and then shown from mProject, so the view displays
            // exactly what was stored.
            description.setText(Html.fromHtml(mProject.getDescriptionHtml()));
        }
    }
}
