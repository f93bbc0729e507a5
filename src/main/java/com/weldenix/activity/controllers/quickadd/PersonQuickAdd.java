/*
 * Builds a quick-add form for a new person, copies each field into one shared Person as its view
 * changes focus, and saves that person to the server through a chain of asynchronous requests.
 * saveItem forces those focus changes, checks the first name, then sends the person. Its success
 * listener keeps the returned person, uploads the chosen photo as an avatar if there is one, then
 * drains the host activity's document queue one upload at a time. The uploaded documents' guids
 * are written into matching custom fields, and a second person request saves them before the
 * screen closes. pendingDocuments lets onStart reattach listeners to uploads that were still
 * running when the fragment stopped.
 */
package com.weldenix.activity.controllers.quickadd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.weldenix.activity.FixedData;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.BaseQuickaddFragment;
import com.weldenix.activity.controllers.HostDocumentUploader;
import com.weldenix.activity.controllers.contacts.edit.ContactEditCustomFieldsFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.Address;
import com.weldenix.activity.models.Avatar;
import com.weldenix.activity.models.Branch;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.Person;
import com.weldenix.activity.network.holders.Document;
import com.weldenix.activity.network.holders.Tag;
import com.weldenix.activity.network.requests.SetAvatarRequest;
import com.weldenix.activity.network.requests.SetDocumentRequest;
import com.weldenix.activity.network.requests.SetPersonRequest;
import com.weldenix.activity.presentation.models.NamedBitmap;
import com.weldenix.activity.presentation.views.PhotoChooserView;
import com.weldenix.activity.presentation.views.PhotoChooserViewImpl;
import com.weldenix.activity.util.DevLogger;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.util.FileUtils;
import com.weldenix.activity.util.ImageUtils;
import com.weldenix.activity.widgets.EditTagView;
import com.weldenix.activity.widgets.EntityChooserTextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own photo chooser host, supplying request codes and the child fragment manager so
 * the chooser's results come back through onActivityResult here.
 */
public class PersonQuickAdd extends BaseQuickaddFragment
        implements PhotoChooserViewImpl.PhotoChooserHost {

    private static final String TAG = PersonQuickAdd.class.getSimpleName();

    /**
     * The one model every listener writes into; after the first save it is replaced by the
     * server's copy, which later steps read for the entity id and custom fields.
     */
    private Person mPerson;

    private TextView mFirstName;
    private TextView mLastName;
    private TextView mEmail;
    private TextView mMobile;
    private TextView mPhone;
    private TextView mJobTitle;
    private Spinner mTitleSpinner;

    private EntityChooserTextView mCompany;
    private EditTagView mTagEditView;

    public static final String CONTACT_SAVED_MSG = "Person Saved";

    /**
     * The three codes differ so onActivityResult can tell company selection, camera capture and
     * gallery choice apart.
     */
    public static final int REQUEST_CODE_COMPANY = 1;
    public static final int REQUEST_CODE_PHOTO_CAPTURE = 2;
    public static final int REQUEST_CODE_PHOTO_CHOOSE = 3;

    private PhotoChooserView photoChooserView;

    /**
     * Documents the server accepted during this save; once the queue is empty, each one's guid is
     * written into its custom field.
     */
    private List<Document> uploadedDocuments;
    /**
     * Uploads started but not yet answered, keyed by the custom field id the document links to; a
     * second document with the same key replaces the first entry.
     */
    private SparseArray<Document> pendingDocuments;

    @Override
    protected int getTitleResId() {
        return R.string.contact_new;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_menu_contacts;
    }

    @Override
    protected int getColorResId() {
        return R.color.contacts_primary;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.quickadd_person;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Made in onCreate, not onViewCreated, so the same object outlives view recreation while
        // this fragment instance lives.
        mPerson = new Person();
        mPerson.setOwnerID(mEntityId);

        uploadedDocuments = new ArrayList<Document>();
        pendingDocuments = new SparseArray<Document>();
    }

    @Override
    protected void saveItem() {
        // Clearing focus fires each field's focus listener, which copies its text into mPerson;
        // without it the text in the field being edited would not reach the model.
        mFirstName.clearFocus();
        mLastName.clearFocus();
        mEmail.clearFocus();
        mMobile.clearFocus();
        mPhone.clearFocus();
        mJobTitle.clearFocus();

        // validateForm reads the model, not the EditText, so it depends on the focus step above.
        if (validateForm()) {
            saveToServer(CONTACT_SAVED_MSG);
        } else {
            Crouton.makeText(getActivity(), "First Name is required", Style.ALERT).show();
        }
    }

    private void saveToServer(final String message) {
        // This dialog stays up through the person and avatar requests; every success path
        // dismisses it before any document upload opens its own.
        mProgressDialogFragment = DialogUtil.showProgressDialog(getActivity());
        SetPersonRequest request = new SetPersonRequest(mPerson);
        spiceManager.execute(request, new SetPersonRequestListener(message));
    }

    public boolean validateForm() {
        // Only the first name is required; null or zero length fails, while a name of spaces
        // passes.
        return !TextUtils.isEmpty(mPerson.getFirstName());
    }

    @Override
    public void onStart() {
        super.onStart();

        mTagEditView.bind(mPerson.getTags(), spiceManager, "Entity");

        // If this fragment restarts, reattach our progress dialog to the
        // spiceService.
        for (int i = 0; i < pendingDocuments.size(); i++) {
            int key = pendingDocuments.keyAt(i);
            Document doc = pendingDocuments.get(key);

            // Looks the upload up by the same cache key it was started with; if the request is no
            // longer pending, onRequestNotFound in this listener resends the document.
            spiceManager.addListenerIfPending(Document.class, doc.getCacheKey(),
                    new SetDocumentRequestListener(doc.getName(), CONTACT_SAVED_MSG, doc.getDocType(), doc));
        }
    }

    private class SetPersonRequestListener extends BasePendingRequestListener<Person> {

        private String mMessage;

        public SetPersonRequestListener(final String message) {
            super(PersonQuickAdd.this.getActivity());
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(final NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(final Person person) {
            // Keeping the server's copy gives the avatar, document and custom-field steps the new
            // entity id and the server's custom fields.
            mPerson = person;
            // The host's queued documents get the new entity id before any of them is dequeued and
            // uploaded.
            if (getActivity() != null && getActivity() instanceof HostDocumentUploader) {
                ((HostDocumentUploader)getActivity()).setTargetEntryIdOfPendingDocs(person.getEntityID());
            }
            if (isPhotoAttached()) {
                savePhotoToServer(person, mMessage);
            } else {
                dismissProgressDialog();
                uploadPendingFiles(mMessage, null, person);
            }
        }
    }

    /**
     * Sends the person a second time, after its custom field values were set to the uploaded
     * documents' guids; only this request's success closes the screen.
     */
    private void saveCustomFieldsThenSuccess(final String message, final Person person) {
        // Now update custom fields.
        SetPersonRequest setPersonRequest = new SetPersonRequest(person);
        spiceManager.execute(setPersonRequest, new FinalSetPersonRequestListener(message));
    }

    private class FinalSetPersonRequestListener extends BasePendingRequestListener<Person> {

        private final String message;

        public FinalSetPersonRequestListener(final String message) {
            super(PersonQuickAdd.this.getActivity());
            this.message = message;
        }

        @Override
        protected void onRequestFailure(final NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(final Person person) {
            DevLogger.d(TAG, "Finally Person: " + person);
            dismissProgressDialog();
            // Reached only after every queued document was tried and the custom fields were saved.
            finishScreenAndNotify(message);
        }
    }

    /**
     * Compresses the chosen bitmap, base64-encodes the bytes and sends them as the avatar of the
     * saved entity; with no bitmap it goes straight to the document uploads.
     */
    private void savePhotoToServer(final Person person, final String message) {
        NamedBitmap namedBitmap = photoChooserView.getNamedBitmap();
        // isPhotoAttached checks only the NamedBitmap, so a NamedBitmap holding no bitmap lands in
        // the else branch here.
        if (namedBitmap != null && namedBitmap.getBitmap() != null) {

            final ByteArrayOutputStream binaryStream = ImageUtils.compress(namedBitmap.getBitmap());
            final String encodedString = FileUtils.base64Encode(binaryStream);
            final Avatar avatar = new Avatar(person.getEntityID(), encodedString);
            SetAvatarRequest request = new SetAvatarRequest(avatar);
            spiceManager.execute(request, new SetAvatarRequestListener(message));
        } else {
            dismissProgressDialog();
            uploadPendingFiles(message, null, person);
        }
    }

    private class SetAvatarRequestListener extends BasePendingRequestListener<Avatar> {

        private String mMessage;

        public SetAvatarRequestListener(final String message) {
            super(PersonQuickAdd.this.getActivity());
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(final NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(final Avatar avatar) {
            // Avatar saved; continue with any pending file uploads.
            dismissProgressDialog();
            // Uses mPerson, already replaced with the saved person, because this listener receives
            // only the avatar.
            uploadPendingFiles(mMessage, null, mPerson);
        }
    }

    private boolean isPhotoAttached() {
        return photoChooserView.getNamedBitmap() != null;
    }


    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setStatusBarColor(R.color.contact_darker);

        mTitleSpinner = (Spinner) getView().findViewById(R.id.title_spinner);

        // Titles come from FixedData, so the spinner offers only those values.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.weldenix_spinner_item,
                R.id.text, FixedData.get().getPersonTitles());
        adapter.setDropDownViewResource(R.layout.weldenix_spinner_dropdown_item);
        mTitleSpinner.setAdapter(adapter);
        // Preselects the stored title by a case-insensitive match; with no title or no match the
        // spinner keeps its first item.
        if (!TextUtils.isEmpty(mPerson.getTitle())) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).equalsIgnoreCase(mPerson.getTitle())) {
                    mTitleSpinner.setSelection(i);
                    break;
                }
            }
        }
        // Android spinners report their initial selection once laid out, so mPerson's title takes
        // the shown item even if the user never opens the list.
        mTitleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
                    final long id) {
                mPerson.setTitle((String) parent.getAdapter().getItem(position));
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // no-op
            }
        });

        int avatarSize = getResources().getDimensionPixelSize(R.dimen.avatar_size_large);
        photoChooserView = (PhotoChooserView) getView().findViewById(R.id.photo_chooser);
        photoChooserView.setPhotoChooserHost(this);
        // Width and height share the large avatar dimension, so the chooser gets a square target.
        photoChooserView.setTargetWidth(avatarSize);
        photoChooserView.setTargetHeight(avatarSize);

        // choose mode 1: captured image, 2: chosen photo
        if (mPerson.getChooseMode() == 1 && mPerson.getCapturedImage() != null) {
            photoChooserView.setCapturedImage(mPerson.getCapturedImage());
        }
        if (mPerson.getChooseMode() == 2 && mPerson.getPhotoUri() != null) {
            photoChooserView.setPhotoUri(mPerson.getPhotoUri());
        }
        // Called after either restore branch, or neither, so the chooser shows whatever image it
        // holds.
        photoChooserView.displayImage();

        mFirstName = (EditText) getView().findViewById(R.id.firstname);
        mFirstName.setText(mPerson.getFirstName());
        mFirstName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // The error appears only when focus leaves an empty field, but the model is
                // updated on both gaining and losing focus.
                if (!hasFocus && TextUtils.isEmpty(mFirstName.getText())) {
                    mFirstName.setError(getResources().getString(R.string.required_field));
                }

                mPerson.setFirstName(mFirstName.getText().toString());
            }
        });
        mFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // no-op
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // no-op
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // The error is cleared as soon as any text is typed and is not shown again until
                // focus leaves an empty field.
                if (!TextUtils.isEmpty(mFirstName.getText())) {
                    mFirstName.setError(null);
                }
            }
        });

        mLastName = (EditText) getView().findViewById(R.id.lastname);
        mLastName.setText(mPerson.getSurname());
        mLastName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                mPerson.setSurname(mLastName.getText().toString());
            }
        });

        mEmail = (EditText) getView().findViewById(R.id.email);
        mEmail.setText(mPerson.getEmail());
        mEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                mPerson.setEmail(mEmail.getText().toString());
            }
        });

        mMobile = (EditText) getView().findViewById(R.id.mobile);
        mMobile.setText(mPerson.getMobile());
        mMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                mPerson.setMobile(mMobile.getText().toString());
            }
        });

        // set phone formatting
        mMobile.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        mPhone = (EditText) getView().findViewById(R.id.phone);
        // Unlike the other fields, the phone is not prefilled from mPerson.
        mPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // Each focus change replaces the person's whole address list with one new address
                // holding only this phone number.
                Address addr = new Address();
                addr.setPhone(mPhone.getText().toString());
                List<Address> addrs = new ArrayList<Address>();
                addrs.add(addr);
                mPerson.setAddresses(addrs);
            }
        });

        // set phone formatting
        mPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        mCompany  = (EntityChooserTextView) getView().findViewById(R.id.company_chooser);
        mCompany.init(null, EntityChooserTextView.Type.COMPANY, REQUEST_CODE_COMPANY,
                1, this, spiceManager);

        mJobTitle = (EditText) getView().findViewById(R.id.job_title);
        // The job title is stored only as the position of the first related branch. Choosing a
        // company copies the text already typed into the new branch.
        mJobTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // set job title to the first branch
                if (mPerson.getRelatedBranches() != null && mPerson.getRelatedBranches().size() > 0) {
                    mPerson.getRelatedBranches().get(0).setPosition(mJobTitle.getText().toString());
                }
            }
        });

        // tags
        mTagEditView = (EditTagView) getView().findViewById(R.id.tag_view);
        mTagEditView.setTagsUpdateListener(new EditTagView.TagsUpdateListener() {
            @Override
            public void onTagsUpdated(final List<Tag> newTags) {
                mPerson.setTags(newTags);
            }
        });

        // Custom field editing is handed to a child fragment, given mPerson under the key
        // entity-object and placed in the grid container.
        Fragment fragment = new ContactEditCustomFieldsFragment();
        Bundle args = new Bundle();
        args.putParcelable("entity-object", mPerson);
        fragment.setArguments(args);

        FragmentManager fragmentManager = getChildFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.grid_fragment_container, fragment)
                .addToBackStack(null)
                .commit();

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results other than RESULT_OK are ignored entirely, including codes that would otherwise
        // be passed to super.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_CODE_COMPANY) {
                List<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");

                Entity comp = null;
                // Only the first selected entity is used: it becomes the sole related branch,
                // taking the job title typed so far as its position; an empty selection clears the
                // branches.
                if (selectedEntities.size() > 0) {
                    // set the branch
                    List<Branch> relatedBranches = new ArrayList<Branch>();
                    comp = selectedEntities.get(0);
                    relatedBranches.add(new Branch(comp.getEntityID(), comp.getName()));
                    relatedBranches.get(0).setPosition(mJobTitle.getText().toString());
                    mPerson.setRelatedBranches(relatedBranches);
                } else {
                    mPerson.setRelatedBranches(null);
                }

                // Binding null after an empty selection clears the chooser's display.
                mCompany.bind(comp);

            } else if (requestCode == REQUEST_CODE_PHOTO_CAPTURE) {
                photoChooserView.displayCapturedImage();

            } else if (requestCode == REQUEST_CODE_PHOTO_CHOOSE) {
                // For a gallery choice the picked image arrives as the intent's data URI.
                photoChooserView.displayChosenImage(data.getData());
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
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
        return getChildFragmentManager();
    }

    /**
     * Uploads at most one document per call and is called again from each upload listener, so
     * queued documents go up one after another. A null doc means take the next one from the host's
     * queue; a given doc is resent as it is, as onRequestNotFound does. When nothing is left, the
     * uploads are written into the person's custom fields and the person is saved again, or with
     * no uploads the screen closes at once.
     */
    private void uploadPendingFiles(final String message, Document doc, final Person person) {
        if (doc == null && getActivity() != null && getActivity() instanceof HostDocumentUploader) {
            doc = ((HostDocumentUploader)getActivity()).dequeueDoc();
        }

        if (doc != null) {
            mProgressDialogFragment = DialogUtil.showProgressDialog(getActivity(),
                    "Saving files", doc.getName());
            DevLogger.d(TAG, "doc link: " + doc.getDocumentID_LinkedFrom());
            // Relink the document to the saved person's custom field
            CustomField cf = getCustomFieldByIdCopiedFrom(person.getCustomFields(), doc.getDocumentID_LinkedFrom());
            // Example: a document linked to field 7 matches the person's field whose
            // FieldID_CopiedFrom is 7, say field 42, and is relinked to 42, which is marked dirty
            // with the file's length and name.
            if (cf != null) {
                doc.setDocumentID_LinkedFrom(cf.getFieldID());
                DevLogger.d(TAG, "doc link [new]: " + doc.getDocumentID_LinkedFrom());
                cf.setDirty();
                cf.setDirtyLength(doc.getLength());
                cf.setDirtyFileName(doc.getName());
            }

            // Stored under the relinked id, which onRequestSuccess later removes using the linked
            // id of the document the server returns.
            pendingDocuments.put(doc.getDocumentID_LinkedFrom(), doc);

            SetDocumentRequest documentRequest = new SetDocumentRequest(doc);
            // The cache key is what onStart uses to find this request again after a restart; this
            // listener carries no document, so onRequestNotFound does nothing for it.
            spiceManager.execute(documentRequest, doc.getCacheKey(), DurationInMillis.ONE_HOUR,
                    new SetDocumentRequestListener(doc.getName(), message, doc.getDocType()));
        } else {
            DevLogger.d(TAG, "uploadedDocs: " + uploadedDocuments);
            if (uploadedDocuments.size() > 0) {
                // Modify DocumentIDs ("CustomFields") of the person with GUIDs from the uploadedDoc
                for (Document uploadedDoc : uploadedDocuments) {
                    DevLogger.d(TAG, "Modifying uploadedDoc: " + uploadedDoc.getName());
                    // Looked up by the field's own id, because each document was relinked to that
                    // id before upload.
                    CustomField cf = getCustomFieldById(person.getCustomFields(), uploadedDoc.getDocumentID_LinkedFrom());
                    if (cf != null) {
                        DevLogger.d(TAG, cf.getFieldID() + " " + cf.getFieldID_CopiedFrom());
                        // A file stores its guid, a bar and its name; an image stores the guid
                        // alone; any other type keeps its value but is still reset.
                        if (uploadedDoc.getDocType() == Document.DocumentRequestType.File) {
                            cf.setValue(uploadedDoc.getGuid() + "|" + uploadedDoc.getName());
                        } else if (uploadedDoc.getDocType() == Document.DocumentRequestType.Image) {
                            cf.setValue(uploadedDoc.getGuid());
                        }
                        cf.resetState();
                    }
                }
                saveCustomFieldsThenSuccess(message, person);
            } else {
                dismissProgressDialog();
                finishScreenAndNotify(message);
            }
        }
    }

    /**
     * Fresh uploads use the constructor without a document; listeners reattached in onStart carry
     * the document so a lost request can be sent again.
     */
    private class SetDocumentRequestListener implements PendingRequestListener<Document> {
        private String name;
        private String message;
        private Document.DocumentRequestType type;
        private Document doc;

        public SetDocumentRequestListener(final String name, final String message,
                final Document.DocumentRequestType type) {
            this.name = name;
            this.message = message;
            this.type = type;
        }

        public SetDocumentRequestListener(final String name, final String message,
                final Document.DocumentRequestType type, Document doc) {
            this.name = name;
            this.message = message;
            this.type = type;
            this.doc = doc;
        }

        public void dismissDialogAndIssueNextRequest() {
            dismissProgressDialog();
            uploadPendingFiles(message, null, mPerson);
        }

        @Override
        public void onRequestFailure(final SpiceException spiceException) {
            // A failed upload is reported and skipped, the chain moves on to the next queued
            // document, and the failed one is not removed from pendingDocuments.
            dismissDialogAndIssueNextRequest();
            Toast.makeText(getActivity(), "Failed to upload " + name, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRequestSuccess(final Document document) {
            if (document != null) {
                // The upload's type is kept in this listener and copied onto the returned
                // document, which the final custom field step reads.
                document.setDocType(type);
                uploadedDocuments.add(document);
                pendingDocuments.remove(document.getDocumentID_LinkedFrom());
                Toast.makeText(getActivity(), "Successfully uploaded " + document.getName(),
                        Toast.LENGTH_SHORT).show();
                // Got the document, upload the next one
                dismissDialogAndIssueNextRequest();
                DevLogger.d(TAG, "Added document: " + document.getGuid() + " to uploadedDocuments");
            }
        }

        @Override
        public void onRequestNotFound() {
            DevLogger.d(TAG, "onRequestNotFound()");
            dismissProgressDialog();
            if (doc != null) {
                uploadPendingFiles(message, doc, mPerson);
            }
        }
    }

    /**
     * Returns the first field whose FieldID_CopiedFrom equals the given id, or null for a null or
     * empty list or when nothing matches.
     */
    private CustomField getCustomFieldByIdCopiedFrom(final List<CustomField> customFields, final int fieldIDCopiedFrom) {
        if (customFields != null && customFields.size() > 0) {
            for (CustomField cf : customFields) {
                if (cf.getFieldID_CopiedFrom() == fieldIDCopiedFrom) {
                    return cf;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first field whose own FieldID equals the given id, or null for a null or empty
     * list or no match.
     */
    private CustomField getCustomFieldById(final List<CustomField> customFields, final int fieldId) {
        if (customFields != null && customFields.size() > 0) {
            for (CustomField cf : customFields) {
                if (cf.getFieldID() == fieldId) {
                    return cf;
                }
            }
        }
        return null;
    }
}
