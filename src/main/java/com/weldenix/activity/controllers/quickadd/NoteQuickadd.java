/*
 * Lets the user build a note on a quick-add screen and send it to the server. onCreate creates an
 * empty Discussion2 and, when arguments are present, sets its owner from the "entity-object"
 * argument. onViewCreated binds the title, attached-to chooser and description views to that note,
 * and onActivityResult writes back what the chooser and the rich-text editor return. Title text
 * reaches the note only when the field loses focus, so clearing focus must come before the name is
 * checked. saveToServer shows a progress dialog and runs a SetNotationRequest, whose listener
 * closes the screen on success.
 */
package com.weldenix.activity.controllers.quickadd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.controllers.BaseQuickaddFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.Discussion2;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.network.requests.SetNotationRequest;
import com.weldenix.activity.presentation.RichtextEditorActivity;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.widgets.EntryChooserTextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class NoteQuickadd extends BaseQuickaddFragment {

    private static final String TAG = "NoteQuickadd";

    /**
     * Request codes that tell onActivityResult whether a result belongs to the attached-to chooser
     * or the description editor.
     */
    public static final int REQUEST_CODE_ATTACHED_TO = 1;
    public static final int REQUEST_CODE_DESCRIPTION = 2;

    private EntryChooserTextView mAttachedTo;
    private TextView mTitle;
    private TextView mDescription;

    /**
     * The note being edited; view changes are copied into it, and it is the object sent by
     * saveToServer.
     */
    private Discussion2 mNote;
    private Employee mEmployee;

    @Override
    protected int getTitleResId() {
        return R.string.note_add;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_menu_notes;
    }

    @Override
    protected int getColorResId() {
        return R.color.bluelight_primary;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.quickadd_note;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new note is built on every create, and savedInstanceState is never read into it.
        mNote = new Discussion2();

        if(getArguments() != null) {
            mEmployee = getArguments().getParcelable("entity-object");

            // the passed employee becomes the note's owner
            mNote.setOwner(mEmployee);
        }
    }

    @Override
    protected void saveItem() {
        if (validateForm()) {
            saveToServer("Note Saved");
        } else {
            // When the title is empty, nothing is sent and only the alert is shown.
            Crouton.makeText(getActivity(), "Title is required", Style.ALERT).show();
        }

        mTitle.clearFocus();
    }

    private void saveToServer(String message){
        mNote.prepareForServerTransfer();

        // Kept in the inherited field so the dialog can be dismissed once the request finishes.
        mProgressDialogFragment = DialogUtil.showProgressDialog(getActivity());
        SetNotationRequest request = new SetNotationRequest(mNote);
        spiceManager.execute(request, new SetNotationRequestListener(message));
    }

    public boolean validateForm(){
        // Clearing focus fires the title's focus listener, which copies the text into the note.
        // For example, if "Weekly sync" is typed and save is tapped while the field still has
        // focus, this call sets the name to "Weekly sync", so the check passes instead of seeing
        // an empty name.
        mTitle.clearFocus();
        if(!TextUtils.isEmpty(mNote.getName())){
            return true;
        }

        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setStatusBarColor(R.color.bluelight_darker);

        mTitle = (EditText) getView().findViewById(R.id.title);
        mTitle.setText(mNote.getName());

        mTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The error appears only when focus leaves an empty field, but the name is copied
                // in every case, so clearing the field sets the name to an empty string.
                if (!hasFocus && TextUtils.isEmpty(mTitle.getText())) {
                    mTitle.setError(getResources().getString(R.string.required_field));
                }
                mNote.setName(mTitle.getText().toString());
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
                // Removes the required-field error as soon as any text is typed.
                if(!TextUtils.isEmpty(mTitle.getText())){
                    mTitle.setError(null);
                }
            }
        });

        // ------------ Attached to --------------------
        mAttachedTo = (EntryChooserTextView) getView().findViewById(R.id.attached_to);
        CalendarView calendarView = mNote.getAttachTo();
        // entry stays null when the note has no attachment.
        EntrySearchResponse entry = null;
        if(calendarView != null){
            entry = calendarView.extractEntry();
        }
        mAttachedTo.init(entry, REQUEST_CODE_ATTACHED_TO, this);

        // ------------ Description --------------------
        mDescription = (TextView) getView().findViewById(R.id.description);
        // The description is kept as HTML in the note and rendered as styled text here.
        mDescription.setText(Html.fromHtml(mNote.getNote()));
        mDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), RichtextEditorActivity.class);
                // The editor gets the current HTML and returns the edited HTML under the same key.
                i.putExtra("edit_description", mNote.getNote());
                startActivityForResult(i, REQUEST_CODE_DESCRIPTION);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than OK are ignored, so the note keeps its previous values.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == REQUEST_CODE_ATTACHED_TO){
                EntrySearchResponse entry = data.getParcelableExtra("selection");
                // A null selection clears the note's attachment instead of keeping the old one.
                if(entry != null) {
                    mNote.setAttachTo(entry.extractCalendarView());
                } else {
                    mNote.setAttachTo(null);
                }
                // The chooser is rebound to the same entry, so the view matches the note.
                mAttachedTo.bind(entry);
            } else if(requestCode == REQUEST_CODE_DESCRIPTION){
                String resultHtml = data.getStringExtra("edit_description");
                mNote.setNote(resultHtml);
                mDescription.setText(Html.fromHtml(mNote.getNote()));
            }
        }
    }

    private class SetNotationRequestListener extends BasePendingRequestListener<Discussion2>{

        private String mMessage;

        public SetNotationRequestListener(String message) {
            super(NoteQuickadd.this.getActivity());
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // Failures go to the fragment's shared handler.
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Discussion2 note) {
            dismissProgressDialog();
            // The message is the text passed to saveToServer, "Note Saved" when called from
            // saveItem.
            finishScreenAndNotify(mMessage);
        }
    }
}
