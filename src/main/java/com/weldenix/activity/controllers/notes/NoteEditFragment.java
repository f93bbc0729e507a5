/*
 * Edits a note held in mDiscussion and writes each change into that object as it happens.
 * onCreateView binds the title, the author chooser, the attached-to chooser, the HTML description
 * and the notification switches to the note's current values. The pickers for author, attachment,
 * description and recipients are launched with startActivityForResult, and their answers arrive in
 * onActivityResult keyed by the REQUEST_ constants. The two notification switches are kept
 * opposite to each other. Whenever the contact picker returns, the list in mEmployeesToNotify is
 * turned into NotationRecipient objects on the note.
 */
package com.weldenix.activity.controllers.notes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.controllers.EditFormFragment;
import com.weldenix.activity.controllers.selectors.EntitySelectionActivity;
import com.weldenix.activity.models.EEntityFlags;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.NotationRecipient;
import com.weldenix.activity.presentation.RichtextEditorActivity;
import com.weldenix.activity.widgets.EntityChooserTextView;
import com.weldenix.activity.widgets.EntryChooserTextView;
import com.weldenix.activity.widgets.HTMLTextView;

import java.util.ArrayList;
import java.util.List;

public class NoteEditFragment extends NoteBaseEditFragment implements EditFormFragment {

    private static final String TAG = "NoteEditFragment";

    /**
     * Request codes sent to the pickers and matched in onActivityResult; the first three are
     * public, the last is private to this fragment.
     */
    public static final int REQUEST_CODE_DESCRIPTION = 1;
    public static final int REQUEST_CODE_FROM = 2;
    public static final int REQUEST_CODE_ATTACHED_TO = 3;
    private static final int REQUEST_SELECT_CONTACTS = 4;
    private EditText mTitle;
    private EntityChooserTextView mFromChooser;
    private EntryChooserTextView mAttachedTo;
    private HTMLTextView mDescription;

    private LinearLayout mNotificationContainer;
    private LinearLayout mAttachedToContainer;
    /**
     * True while the default notification switch is on; onCreate sets it to true, so the recipient
     * section starts hidden.
     */
    private boolean mIsNotificationDefault;
    private SwitchCompat mSwitchDefault;
    private SwitchCompat mSwitchOverride;
    private LinearLayout mEmployeesToNotifyContainer;
    private TextView mEmployeesToNotifyView;
    /**
     * Recipients chosen in the contact picker; rebuilt each time the picker returns and cleared
     * when the default switch is turned on.
     */
    private ArrayList<Entity> mEmployeesToNotify;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEmployeesToNotify = new ArrayList<Entity>();
        mIsNotificationDefault = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.note_edit_description, container, false);
        mFromChooser = (EntityChooserTextView) rootView.findViewById(R.id.from_chooser);
        // The author chooser starts from the note's owner and reports its pick under
        // REQUEST_CODE_FROM.
        mFromChooser.init(mDiscussion.getOwner(), EntityChooserTextView.Type.INTERNAL, 1,
                REQUEST_CODE_FROM, this, getSpiceManagerFromActivity());
        mDescription = (HTMLTextView) rootView.findViewById(R.id.description);
        mTitle = (EditText) rootView.findViewById(R.id.title);
        mTitle.setText(mDiscussion.getName());
        // Losing focus marks an empty title as required but still writes the text to the note, so
        // an empty name can be stored.
        mTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && TextUtils.isEmpty(mTitle.getText())) {
                    mTitle.setError(getResources().getString(R.string.required_field));
                }
                mDiscussion.setName(mTitle.getText().toString());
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
                // Typing clears the error once the title is non-empty and keeps the note's name in
                // step with every edit.
                if (!TextUtils.isEmpty(mTitle.getText())) {
                    mTitle.setError(null);
                }
                mDiscussion.setName(mTitle.getText().toString());
            }
        });

        mAttachedTo = (EntryChooserTextView) rootView.findViewById(R.id.attached_chooser);
        // The chooser starts from the parent entry when there is an entry ID. Otherwise, if there
        // is no entity ID, it uses the parent lead's entry when there is a lead ID and a parent
        // lead, or starts empty when there is no lead ID. A note with an entity ID but no entry ID
        // leaves the chooser as it was inflated.
        if (mDiscussion.getEntryID() != 0) {
            mAttachedTo.init(mDiscussion.getParentEntry(), REQUEST_CODE_ATTACHED_TO, this);
        } else if (mDiscussion.getEntityID() == 0){
            if (mDiscussion.getLeadID() != 0) {
                if (mDiscussion.getParentLead() != null) {
                    mAttachedTo.init(mDiscussion.getParentLead().extractEntry(), REQUEST_CODE_ATTACHED_TO, this);
                }
            } else {
                mAttachedTo.init(null, REQUEST_CODE_ATTACHED_TO, this);
            }

        }

        mDescription.setSpiceManager(getSpiceManagerFromActivity());
        // The description is shown as HTML; tapping it opens the rich text editor with the current
        // note, and the result comes back under REQUEST_CODE_DESCRIPTION.
        mDescription.setHtml(mDiscussion.getNote());
        mDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), RichtextEditorActivity.class);
                i.putExtra("edit_description", mDiscussion.getNote());
                startActivityForResult(i, REQUEST_CODE_DESCRIPTION);
            }
        });

        mAttachedToContainer = (LinearLayout) rootView.findViewById(R.id.attachedto_container);
        mNotificationContainer = (LinearLayout) rootView.findViewById(R.id.notification_container);
        // The attach-to and notification sections appear only when the notation ID is 0.
        if (mDiscussion.getNotationID() == 0){
            mAttachedToContainer.setVisibility(View.VISIBLE);
            mNotificationContainer.setVisibility(View.VISIBLE);
        } else {
            mAttachedToContainer.setVisibility(View.GONE);
            mNotificationContainer.setVisibility(View.GONE);
        }
        mSwitchDefault = (SwitchCompat) rootView.findViewById(R.id.switch_notify_default);
        mSwitchOverride = (SwitchCompat) rootView.findViewById(R.id.switch_notify_override);

        mEmployeesToNotifyContainer = (LinearLayout) rootView.findViewById(R.id.employees_to_notify_container);
        mEmployeesToNotifyView = (TextView) rootView.findViewById(R.id.employees_to_notify);

        // The starting switch states come from mIsNotificationDefault, and the recipient list is
        // visible only in override mode.
        mSwitchDefault.setChecked(mIsNotificationDefault);
        mSwitchOverride.setChecked(!mIsNotificationDefault);
        toggleContainerVisibility(!mIsNotificationDefault);

        // Each switch sets the other to the opposite state. Setting a switch to the state it
        // already has does not fire its listener, so the pair settles after one exchange. Turning
        // default on removes any recipients from the note and the list and resets the count to 0.
        mSwitchDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mIsNotificationDefault = isChecked;
                mSwitchOverride.setChecked(!isChecked);
                if (isChecked) {
                    mDiscussion.setTo(null);
                    mEmployeesToNotify.clear();
                    mEmployeesToNotifyView.setText(String.format(getString(R.string.contact_selection_count), 0));
                }
            }
        });

        mSwitchOverride.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning override on shows the recipient list. Turning it off removes the note's
                // recipients and switches default on, whose listener then clears
                // mEmployeesToNotify.
                mSwitchDefault.setChecked(!isChecked);
                toggleContainerVisibility(isChecked);
                if (!isChecked) {
                    mDiscussion.setTo(null);
                }
            }
        });

        mEmployeesToNotifyView.setText(String.format(getString(R.string.contact_selection_count), mEmployeesToNotify.size()));
        mEmployeesToNotifyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker offers employees and workgroups and receives the current list as its
                // preselection.
                Intent i = new Intent(getActivity(), EntitySelectionActivity.class);
                i.putExtra("titles", new String[]{EEntityFlags.Employee.repr(), EEntityFlags.Workgroup.repr()});
                i.putExtra("types", new int[]{EEntityFlags.Employee.value(), EEntityFlags.Workgroup.value()});
                i.putExtra("selection_mode", 2);
                i.putParcelableArrayListExtra("selection", mEmployeesToNotify);
                startActivityForResult(i, REQUEST_SELECT_CONTACTS);
            }
        });

        return rootView;
    }

    private void toggleContainerVisibility(boolean isVisible) {
        if (isVisible) {
            mEmployeesToNotifyContainer.setVisibility(View.VISIBLE);
        } else {
            mEmployeesToNotifyContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void removeFocusFromViews() {
        mTitle.clearFocus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks change nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_DESCRIPTION:
                    String resultHtml = data.getStringExtra("edit_description");
                    mDiscussion.setNote(resultHtml);
                    mDescription.setHtml(mDiscussion.getNote());
                    break;

                case REQUEST_CODE_FROM:
                    // Only the first selected entity becomes the owner; an empty selection clears
                    // the owner, and the chooser is rebound to whatever the note now holds.
                    final List<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
                    if (selectedEntities.size() > 0) {
                        mDiscussion.setOwner(selectedEntities.get(0));
                    } else {
                        mDiscussion.setOwner(null);
                    }
                    mFromChooser.bind(mDiscussion.getOwner());
                    break;

                case REQUEST_CODE_ATTACHED_TO:
                    // The picked entry is stored on the note as a calendar view, a null pick
                    // clears the attachment, and the chooser is bound to the raw entry.
                    final EntrySearchResponse entry = data.getParcelableExtra("selection");
                    if (entry != null) {
                        mDiscussion.setAttachTo(entry.extractCalendarView());
                    } else {
                        mDiscussion.setAttachTo(null);
                    }
                    mAttachedTo.bind(entry);
                    break;

                case REQUEST_SELECT_CONTACTS:
                    final List<Entity> selectedContacts = data.getParcelableArrayListExtra("selection");
                    // Entities flagged as deleted are dropped. For example, three picks with one
                    // flagged deleted leave two recipients and a count of 2.
                    if (selectedContacts.size() > 0) {
                        mEmployeesToNotify.clear();
                        for (Entity e : selectedContacts) {
                            if (!e.isDelete()) {
                                mEmployeesToNotify.add(e);
                            }
                        }
                        mEmployeesToNotifyView.setText(String.format(getString(R.string.contact_selection_count), mEmployeesToNotify.size()));
                    } else {
                        mEmployeesToNotify.clear();
                        mEmployeesToNotifyView.setText(String.format(getString(R.string.contact_selection_count), 0));
                    }

                    // Each remaining contact becomes a NotationRecipient with parent links
                    // removed; an empty selection sets an empty list on the note, not null.
                    ArrayList<NotationRecipient> notationRecipients = new ArrayList<NotationRecipient>();
                    for (Entity toNotify : mEmployeesToNotify) {
                        NotationRecipient nr = new NotationRecipient(1, toNotify);
                        nr.setRemoveParentLinks(true);
                        notationRecipients.add(nr);
                    }
                    mDiscussion.setTo(notationRecipients);
                    break;
            }
        }
    }
}
