/*
 * Builds a reply to a support case by filling one SupportCaseMessage from the case, stored
 * preferences and the form widgets. onCreate reads the arguments and seeds the subject, parent
 * entry, empty body, reassignment and status defaults, and builds the From choices. onCreateView
 * binds each widget to the message. Chooser widgets and the rich text editor launch activities
 * whose results come back through onActivityResult, keyed by request code, and update both the
 * widget and the message. removeFocusFromViews and onSaveInstanceState push pending subject,
 * signature and photo state into the message.
 */
package com.weldenix.activity.controllers.cases.edit;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.weldenix.activity.R;
import com.weldenix.activity.ServerData;
import com.weldenix.activity.controllers.EditFormFragment;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.SupportCaseMessage;
import com.weldenix.activity.presentation.RichtextEditorActivity;
import com.weldenix.activity.presentation.views.PhotoChooserView;
import com.weldenix.activity.presentation.views.PhotoChooserViewImpl;
import com.weldenix.activity.widgets.EntityChooserDecorator;
import com.weldenix.activity.widgets.EntityChooserTextView;
import com.weldenix.activity.widgets.EntryChooserTextView;
import com.weldenix.activity.widgets.HTMLTextView;
import com.weldenix.activity.widgets.NetworkSpinner;
import com.weldenix.activity.widgets.RemovableItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements PhotoChooserHost so the embedded photo chooser can start capture or gallery picks
 * with this fragment's request codes and child fragment manager. Those results are then routed
 * back through onActivityResult to the chooser view.
 */
public class CaseReplyFragment extends CaseBaseEditFragment
        implements EditFormFragment, PhotoChooserViewImpl.PhotoChooserHost {

    private static final String TAG = "CaseReplyFragment";
    /**
     * Each request code tags which chooser or editor an activity result belongs to. The values
     * must stay distinct because onActivityResult dispatches on them in a single if-else chain,
     * and the two photo codes are also handed to the photo chooser through the host methods.
     */
    public static final int REQUEST_CODE_ATTACHED_TO = 2;
    public static final int REQUEST_CODE_MESSAGE = 1;
    public static final int REQUEST_CODE_BCC = 6;
    public static final int REQUEST_CODE_CC = 5;
    public static final int REQUEST_CODE_REASSIGNEDTO = 4;
    public static final int REQUEST_CODE_RECIPIENT = 3;

    public static final int REQUEST_CODE_PHOTO_CAPTURE = 7;
    public static final int REQUEST_CODE_PHOTO_CHOOSE = 8;
    /**
     * Argument keys for the status options list and the message being edited, both read as
     * parcelables in onCreate.
     */
    public static final String ARGS_STATUS = "status-list";
    public static final String ARGS_SUPPORT_MESSAGE = "support-message";


    private ArrayList<EntryCustomStage> mStatusList;
    /**
     * Every handler in this fragment writes into this one message object, so it always reflects
     * the latest form choices.
     */
    private SupportCaseMessage mSupportMessage;

    private EntrySearchResponse mParentObject;
    /**
     * Deleted CC/BCC entries are flagged with setDelete rather than removed from these lists. This
     * keeps list indices aligned with the index each RemovableItemView was created with.
     */
    private ArrayList<Entity> mEntitiesBCC;
    private ArrayList<Entity> mEntitiesCC;
    private EntityChooserTextView mReassignedTo;
    private EntityChooserTextView mRecipient;
    private EntryChooserTextView mAttachedTo;
    private NetworkSpinner<EntryCustomStage> mStatus;
    private EditText mSubject;
    private HTMLTextView mMessage;
    private Spinner mFrom;
    private SwitchCompat mSwitchAttachEmailSig;

    private ArrayAdapter<String> mFromAdapter;
    private LinearLayout mContainerCC;
    private TextView mAddRemovableCC;
    private EntityChooserDecorator ccChooserDecorator;
    private LinearLayout mContainerBCC;
    private TextView mAddRemovableBCC;
    private EntityChooserDecorator bccChooserDecorator;

    /**
     * The chosen entities are kept alongside the email or id strings in the message so the chooser
     * widgets can be rebound to them after a new result.
     */
    private Entity mRecipientObject;
    private Entity mReassignedToObject;
    private PhotoChooserView photoChooserView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (getArguments() != null) {
            mStatusList = getArguments().getParcelableArrayList(ARGS_STATUS);
            mSupportMessage = getArguments().getParcelable(ARGS_SUPPORT_MESSAGE);
        }

        // Both lists start empty so they are never null before the first CC or BCC result arrives.
        mEntitiesCC = new ArrayList<>();
        mEntitiesBCC = new ArrayList<>();
        String name = mCase.getName();
        ServerData data = ServerData.get();
        String accountPrefix = data.getAccountPrefix();
        String displayId = mCase.getDisplayId();
        // The subject is only defaulted on first creation so a restored fragment keeps whatever
        // subject the message already holds. For example, name "Printer down", prefix "SUP" and
        // display id "42" give "Printer down [SUP 42]".
        if (savedInstanceState == null) {
            mSupportMessage.setSubject(name + " [" + accountPrefix + " " + displayId + "]");
        }
        mRecipientObject = mCase.getRelation();
        // When the case yields no entry, the message's entry id is left untouched here.
        mParentObject = mCase.extractEntry();
        if (mParentObject != null) {
            mSupportMessage.setEntryID(mParentObject.getEntryID());
        }
        // Like the subject, the body is cleared only on a fresh start; on recreation the
        // previously edited body is kept.
        if (savedInstanceState == null) {
            mSupportMessage.setBody("");
        }

        ServerData serverData = ServerData.get();
        String[] content = new String[0];

        Crashlytics.setString("CaseReplyFragment: supportEmail", serverData.getSupportEmail());

        // The support emails arrive as one newline-separated string. When it is empty, content
        // stays a zero-length array and the From list holds only the personal email.
        if (!TextUtils.isEmpty(serverData.getSupportEmail())) {
            content = serverData.getSupportEmail().split("\n");
        }

        final SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        String personalEmail = sharedPref.getString("pref_email", "");

        // The array is one slot longer than the support list so the personal address always comes
        // last. For example, "a@x\nb@x" gives [a@x, b@x, personal]. The personal value is "" when
        // the preference is unset.
        String[] fromChoices = new String[content.length + 1];
        for (int i = 0; i < content.length; i++) {
            fromChoices[i] = content[i];
        }
        // Append personal email
        fromChoices[content.length] = personalEmail;

        mFromAdapter = new ArrayAdapter<String>(getActivity(), R.layout.weldenix_spinner_item, R.id.text, fromChoices);
        mFromAdapter.setDropDownViewResource(R.layout.weldenix_spinner_dropdown_item);

        mReassignedToObject = null;

        // "0" for reassignment is the same value written when the reassign selection is cleared.
        // The status "3" matches the position 3 that the status spinner is bound to in
        // onCreateView.
        mSupportMessage.setSupportReAssign(String.valueOf(0));
        mSupportMessage.setSupportStatus(String.valueOf(3));

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.case_reply, container, false);

        //////////////////////////////////////////////////////////////////////
        //                      Subject
        //////////////////////////////////////////////////////////////////////
        mSubject = (EditText) rootView.findViewById(R.id.subject);
        mSubject.setText(mSupportMessage.getSubject());
        // The subject is copied into the message only when focus leaves the field.
        // removeFocusFromViews clears focus so the final typed text is captured through this
        // listener.
        mSubject.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    mSupportMessage.setSubject(mSubject.getText().toString());
                }
            }
        });
        mSubject.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removes any error marker as soon as the field has text again.
                if (!TextUtils.isEmpty(mSubject.getText())) {
                    mSubject.setError(null);
                }
            }
        });


        //////////////////////////////////////////////////////////////////////
        //                      Recipient
        //////////////////////////////////////////////////////////////////////
        mRecipient = (EntityChooserTextView) rootView.findViewById(R.id.recipient_chooser);
        // The chooser is started from the case relation, and its pick returns under
        // REQUEST_CODE_RECIPIENT.
        mRecipient.init(
                mRecipientObject,
                EntityChooserTextView.Type.EXTERNAL,
                1,
                REQUEST_CODE_RECIPIENT,
                this, getSpiceManagerFromActivity());
        // Seeds To with the relation's email; a later recipient result overwrites or clears it.
        if (mRecipientObject != null) {
            mSupportMessage.setTo(mRecipientObject.getEmail());
        }

        //////////////////////////////////////////////////////////////////////
        //                      Parent Object
        //////////////////////////////////////////////////////////////////////
        mAttachedTo = (EntryChooserTextView) rootView.findViewById(R.id.attached_chooser);
        mAttachedTo.init(mParentObject, REQUEST_CODE_ATTACHED_TO, this);

        //////////////////////////////////////////////////////////////////////
        //                      Message
        //////////////////////////////////////////////////////////////////////
        mMessage = (HTMLTextView) rootView.findViewById(R.id.message);
        mMessage.setSpiceManager(getSpiceManagerFromActivity());
        mMessage.setHtml(mSupportMessage.getBody());
        // Tapping the rendered HTML opens the rich text editor with the current body under
        // "edit_description". The edited HTML comes back under the same key in onActivityResult.
        mMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), RichtextEditorActivity.class);
                i.putExtra("edit_description", mSupportMessage.getBody());
                startActivityForResult(i, REQUEST_CODE_MESSAGE);
            }
        });


        //////////////////////////////////////////////////////////////////////
        //                      Attach Signature
        //////////////////////////////////////////////////////////////////////
        mSwitchAttachEmailSig = (SwitchCompat) rootView.findViewById(R.id.switch_attach_email_signature);
        final SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        // The switch starts from the stored preference, which defaults to false. storeUserChoice
        // writes the user's choice back when the form is flushed.
        boolean shouldAttachEmailSignature = sharedPref.getBoolean("pref_attach_sig", false);
        mSwitchAttachEmailSig.setChecked(shouldAttachEmailSignature);


        //////////////////////////////////////////////////////////////////////
        //                      Status
        //////////////////////////////////////////////////////////////////////
        mStatus = (NetworkSpinner<EntryCustomStage>) rootView.findViewById(R.id.status_spinner);
        // Position 3 matches the default status "3" set in onCreate, so the spinner and the
        // message agree before any selection.
        int pos = 3;
        mStatus.bind(pos, mStatusList);
        mStatus.setNetworkSpinnerSelection(new NetworkSpinner.NetworkSpinnerSelectionListener() {
            @Override
            public void onSelection(int id) {
                // The selected stage id is stored as a string, the same form used for the default.
                mSupportMessage.setSupportStatus(String.valueOf(id));
            }
        });


        //////////////////////////////////////////////////////////////////////
        //                      From
        //////////////////////////////////////////////////////////////////////
        mFrom = (Spinner) rootView.findViewById(R.id.from);
        mFrom.setAdapter(mFromAdapter);
        mFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the chosen address string itself in the message, not its position.
                mSupportMessage.setFrom((String) parent.getAdapter().getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //////////////////////////////////////////////////////////////////////
        //                      ReassignedTo
        //////////////////////////////////////////////////////////////////////
        mReassignedTo = (EntityChooserTextView) rootView.findViewById(R.id.reassignedto_chooser);
        // mReassignedToObject is null here on a fresh start, so the following branch only runs if
        // the field was already set.
        mReassignedTo.init(
                mReassignedToObject,
                EntityChooserTextView.Type.INTERNAL,
                1,
                REQUEST_CODE_REASSIGNEDTO,
                this, getSpiceManagerFromActivity());
        if (mReassignedToObject != null) {
            mSupportMessage.setSupportReAssign(String.valueOf(mReassignedToObject.getEntityID()));
        }

        //////////////////////////////////////////////////////////////////////
        //                      CC
        //////////////////////////////////////////////////////////////////////
        mContainerCC = (LinearLayout) rootView.findViewById(R.id.cc_container);
        mAddRemovableCC = (TextView) rootView.findViewById(R.id.add_cc);
        // The decorator turns the add_cc text into a chooser launcher using REQUEST_CODE_CC. It is
        // rebound to the full CC list after each result.
        ccChooserDecorator = new EntityChooserDecorator(mAddRemovableCC, null,
                EntityChooserDecorator.Type.ALL,
                REQUEST_CODE_CC,
                this);

        //////////////////////////////////////////////////////////////////////
        //                      BCC
        //////////////////////////////////////////////////////////////////////
        mContainerBCC = (LinearLayout) rootView.findViewById(R.id.bcc_container);
        mAddRemovableBCC = (TextView) rootView.findViewById(R.id.add_bcc);
        bccChooserDecorator = new EntityChooserDecorator(mAddRemovableBCC, null,
                EntityChooserDecorator.Type.ALL,
                REQUEST_CODE_BCC,
                this);

        photoChooserView = (PhotoChooserView) rootView.findViewById(R.id.photo_chooser);
        photoChooserView.setPhotoChooserHost(this);
        // Choose mode 1: captured photo, 2: photo picked from the gallery
        if (mSupportMessage.getChooseMode() == 1 &&
                mSupportMessage.getCapturedImage() != null) {
            photoChooserView.setCapturedImage(mSupportMessage.getCapturedImage());
        }
        if (mSupportMessage.getChooseMode() == 2 &&
                mSupportMessage.getPhotoUri() != null) {
            photoChooserView.setPhotoUri(mSupportMessage.getPhotoUri());
        }
        photoChooserView.displayImage();

        return rootView;
    }

    /**
     * Persists the signature switch state so the next reply starts with the same choice. apply()
     * writes asynchronously.
     */
    private void storeUserChoice() {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("pref_attach_sig", mSwitchAttachEmailSig.isChecked());
        editor.apply();
    }

    @Override
    public void removeFocusFromViews() {
        // Clearing focus first fires the subject's focus listener, committing the typed subject
        // before the message is used.
        mSubject.clearFocus();

        storeUserChoice();

        if (mSwitchAttachEmailSig.isChecked()) {
            String emailSignature = ServerData.get().getEmailSignature();
            String messageBody = mSupportMessage.getBody();
            // The contains check stops the signature from being appended twice when this runs more
            // than once. For example, body "<p>Hi</p>" with signature "<p>--sig--</p>" becomes
            // "<p>Hi</p><div>&nbsp;</div><p>--sig--</p>".
            if (messageBody != null && !messageBody.contains(emailSignature)) {
                messageBody += "<div>&nbsp;</div>" + emailSignature;
                mSupportMessage.setBody(messageBody);
            }
        }

        // Copies the photo chooser's current capture or pick into the message as the last step of
        // flushing the form.
        mSupportMessage.initFromPhotoChooserView(photoChooserView);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled results are ignored, so the message and widgets keep their previous values.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_MESSAGE) {
                String resultHtml = data.getStringExtra("edit_description");
                mSupportMessage.setBody(resultHtml);
                mMessage.setHtml(resultHtml);

            } else if (requestCode == REQUEST_CODE_RECIPIENT) {
                // Only the first selected entity is used as recipient. An empty selection clears
                // both the stored entity and To, which becomes "".
                List<Entity> selected = data.getParcelableArrayListExtra("selection");
                if (selected.size() > 0) {
                    mRecipientObject = selected.get(0);
                    mSupportMessage.setTo(selected.get(0).getEmail());
                } else {
                    mRecipientObject = null;
                    mSupportMessage.setTo("");
                }
                mRecipient.bind(mRecipientObject);
            } else if (requestCode == REQUEST_CODE_REASSIGNEDTO) {
                List<Entity> selected = data.getParcelableArrayListExtra("selection");
                // An empty reassign selection resets the value to "0", the same default set in
                // onCreate.
                if (selected.size() > 0) {
                    mReassignedToObject = selected.get(0);
                    mSupportMessage.setSupportReAssign(String.valueOf(mReassignedToObject.getEntityID()));
                } else {
                    mReassignedToObject = null;
                    mSupportMessage.setSupportReAssign(String.valueOf(0));
                }
                mReassignedTo.bind(mReassignedToObject);
            } else if (requestCode == REQUEST_CODE_ATTACHED_TO) {
                EntrySearchResponse selected = data.getParcelableExtra("selection");
                // A null selection detaches the reply by setting entry id 0. The widget is then
                // rebound with the possibly null selection.
                if (selected != null) {
                    mParentObject = selected;
                    mSupportMessage.setEntryID(mParentObject.getEntryID());
                } else {
                    mParentObject = null;
                    mSupportMessage.setEntryID(0);
                }
                mAttachedTo.bind(selected);
            } else if (requestCode == REQUEST_CODE_CC) {
                // The CC rows are rebuilt from scratch from the returned list. Entries already
                // flagged as deleted get no row but keep their index in mEntitiesCC.
                mContainerCC.removeAllViews();
                mEntitiesCC = data.getParcelableArrayListExtra("selection");
                for (int i = 0; i < mEntitiesCC.size(); i++) {
                    final Entity entity = mEntitiesCC.get(i);
                    if (!entity.isDelete()) {
                        // Each row is given its list index i, and the removal callback flags the
                        // entity at that index. For example, with three CCs, removing the second
                        // flags index 1 and recomputes CC from the remaining two.
                        final RemovableItemView rView = new RemovableItemView(getActivity(), i, entity.getName());
                        rView.setRemovableItemViewListener(new RemovableItemView.RemovableItemViewListener() {
                            @Override
                            public void removeIconClicked(int i) {
                                mContainerCC.removeView(rView);
                                mEntitiesCC.get(i).setDelete(true);
                                mSupportMessage.setCC(getCommaSeparatedEmail(mEntitiesCC));
                            }
                        });
                        mContainerCC.addView(rView);
                    }
                }
                // The decorator receives the whole list, including flagged entries, and the CC
                // string is rebuilt from the non-deleted ones.
                ccChooserDecorator.bind(mEntitiesCC);
                mSupportMessage.setCC(getCommaSeparatedEmail(mEntitiesCC));
            } else if (requestCode == REQUEST_CODE_BCC) {
                // Mirrors the CC branch for BCC, with its own container, list, decorator and
                // message field.
                mContainerBCC.removeAllViews();
                mEntitiesBCC = data.getParcelableArrayListExtra("selection");
                for (int i = 0; i < mEntitiesBCC.size(); i++) {
                    final Entity entity = mEntitiesBCC.get(i);
                    if (!entity.isDelete()) {
                        final RemovableItemView rView = new RemovableItemView(getActivity(), i, entity.getName());
                        rView.setRemovableItemViewListener(new RemovableItemView.RemovableItemViewListener() {
                            @Override
                            public void removeIconClicked(int i) {
                                mContainerBCC.removeView(rView);
                                mEntitiesBCC.get(i).setDelete(true);
                                mSupportMessage.setBCC(getCommaSeparatedEmail(mEntitiesBCC));
                            }
                        });
                        mContainerBCC.addView(rView);
                    }
                }
                bccChooserDecorator.bind(mEntitiesBCC);
                mSupportMessage.setBCC(getCommaSeparatedEmail(mEntitiesBCC));
            } else if (requestCode == REQUEST_CODE_PHOTO_CAPTURE) {
                // A capture result carries no data to read here; the chooser view shows the image
                // it captured itself. A gallery pick supplies its URI through the intent.
                photoChooserView.displayCapturedImage();
            } else if (requestCode == REQUEST_CODE_PHOTO_CHOOSE) {
                photoChooserView.displayChosenImage(data.getData());
            }
        }
    }

    /**
     * Appends each non-deleted entity's email followed by ";", including after the last one. For
     * example, [a@x, b@x (deleted), c@x] gives "a@x;c@x;". An empty or all-deleted list yields "".
     */
    private String getCommaSeparatedEmail(ArrayList<Entity> entities) {
        StringBuilder builder = new StringBuilder();
        for (Entity entity : entities) {
            if (!entity.isDelete()) {
                builder.append(entity.getEmail());
                builder.append(";");
            }
        }
        return builder.toString();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the photo state into the message before the superclass saves the fragment's
        // state, so the message holds the current image at that point.
        mSupportMessage.initFromPhotoChooserView(photoChooserView);
        super.onSaveInstanceState(outState);
    }

    @Override
    public int getRequestCodeCapture() {
        return REQUEST_CODE_PHOTO_CAPTURE;
    }

    @Override
    public int getRequestCodeChoose() {
        return REQUEST_CODE_PHOTO_CHOOSE;
    }

    @Override
    public FragmentManager getFragmentManagerForChooser() {
        // Returns this fragment's child manager, not the activity's, for the chooser's fragments.
        return getChildFragmentManager();
    }
}
