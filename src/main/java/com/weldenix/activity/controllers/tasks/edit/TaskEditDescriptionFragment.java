/*
 * Edits a task's title and its HTML description. The title is copied into mTask whenever the
 * field's focus changes, and an error is shown when it is left empty. Tapping the description
 * opens RichtextEditorActivity with the current HTML, and onActivityResult writes the returned
 * HTML back into mTask and the view.
 */
package com.weldenix.activity.controllers.tasks.edit;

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

public class TaskEditDescriptionFragment extends TaskBaseEditFragment implements EditFormFragment {

    /**
     * Request code used to match the result of the rich-text editor in onActivityResult.
     */
    public static final int REQUEST_CODE_DESCRIPTION = 1;

    private EditText mTitle;
    private HTMLTextView mDescription;

    private static final String TAG = TaskEditDescriptionFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.project_edit_description, container, false);
        mTitle = (EditText) rootView.findViewById(R.id.title);
        mDescription = (HTMLTextView) rootView.findViewById(R.id.description);

        mTitle.setText(mTask.getName());

        mTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The error appears only when focus leaves an empty title; the name is copied on
                // every focus change, whether focus is gained or lost.
                if (!hasFocus) {
                    if (TextUtils.isEmpty(mTitle.getText())) {
                        mTitle.setError(getResources().getString(R.string.required_field));
                    }
                }
                mTask.setName(mTitle.getText().toString());
            }
        });

        mTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only clears the error once text exists; setting it is left to the focus
                // listener.
                if (!TextUtils.isEmpty(mTitle.getText())) {
                    mTitle.setError(null);
                }
            }
        });

        mDescription.setSpiceManager(getSpiceManagerFromActivity());
        mDescription.setHtml(mTask.getDescriptionHtml());
        mDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), RichtextEditorActivity.class);
                // The same "edit_description" key is read back from the result in
                // onActivityResult.
                i.putExtra("edit_description", mTask.getDescriptionHtml());
                startActivityForResult(i, REQUEST_CODE_DESCRIPTION);
            }
        });
        return rootView;
    }

    @Override
    public void removeFocusFromViews() {
        // Losing focus runs the title's focus listener, which copies the title into mTask.
        mTitle.clearFocus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes leave the task untouched.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_DESCRIPTION) {
            String resultHtml = data.getStringExtra("edit_description");
            mTask.setDescriptionHtml(resultHtml);
            mDescription.setHtml(mTask.getDescriptionHtml());
        }
    }
}
