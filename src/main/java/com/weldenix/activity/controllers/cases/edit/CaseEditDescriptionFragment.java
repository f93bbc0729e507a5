/*
 * Edits a support case's name and HTML description, using the mCase inherited from
 * CaseBaseEditFragment. The title field copies its text into the case on each focus change and
 * marks an empty name as required. Tapping the description opens RichtextEditorActivity with the
 * current HTML. onActivityResult stores the returned HTML in the case and renders it again.
 */
package com.weldenix.activity.controllers.cases.edit;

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

public class CaseEditDescriptionFragment extends CaseBaseEditFragment implements
		EditFormFragment {

	private static final String TAG = CaseEditDescriptionFragment.class
			.getSimpleName();
	private EditText title;
	private HTMLTextView description;
	public static final int REQUEST_CODE_DESCRIPTION = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.project_edit_description,
				container, false);
		title = (EditText) rootView.findViewById(R.id.title);

		description = (HTMLTextView) rootView.findViewById(R.id.description);

		// The title starts filled with the case's current name.
		title.setText(mCase.getName());

		title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The required-field error is only raised when focus leaves the field. The name
				// itself is copied on every focus change, so typed text reaches the case only once
				// focus moves.
				if (!hasFocus) {
					if (TextUtils.isEmpty(title.getText())) {
						title.setError(getResources().getString(
								R.string.required_field));
					}
				}
				mCase.setName(title.getText().toString());
			}
		});

		title.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i,
					int i2, int i3) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i,
					int i2, int i3) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// The error clears as soon as the text is non-empty. Typing text down to empty
				// does not raise a new error until focus is lost.
				if (!TextUtils.isEmpty(title.getText()))
					title.setError(null);
			}
		});

		description.setSpiceManager(getSpiceManagerFromActivity());
		description.setHtml(mCase.getDescriptionHtml());
		description.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(),
						RichtextEditorActivity.class);
				// The editor receives the HTML and sends it back under the same "edit_description"
				// extra key.
				i.putExtra("edit_description", mCase.getDescriptionHtml());
				startActivityForResult(i, REQUEST_CODE_DESCRIPTION);
			}
		});

		return rootView;
	}

	@Override
	public void removeFocusFromViews() {
		// Clearing focus fires the focus listener above, which commits the typed name into the
		// case before the form is saved.
		title.clearFocus();
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled editor, or any other request code, leaves the case's description unchanged.
		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == REQUEST_CODE_DESCRIPTION) {
				String resultHtml = data
						.getStringExtra("edit_description");
				mCase.setDescriptionHtml(resultHtml);
				// The result is rendered with Html.fromHtml through setText, not through setHtml
				// as at creation.
				description.setText(Html.fromHtml(mCase.getDescriptionHtml()));
			}
		}
	};
}
