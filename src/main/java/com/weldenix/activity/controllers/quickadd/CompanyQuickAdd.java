/*
 * Runs a quick-add form that builds a new Company and saves it through a chain of RoboSpice
 * requests. Field focus listeners, the tag view and the photo chooser write into the shared
 * mCompany, which is also handed to a custom-fields child fragment. Saving posts the company
 * first, then uploads an avatar if one was picked, then uploads documents dequeued one at a time
 * from the host activity. Each document is relinked to the saved company's matching custom field.
 * Once the queue is empty, the document ids are written into those fields and the company is saved
 * again before the screen closes.
 */
package com.weldenix.activity.controllers.quickadd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.BaseQuickaddFragment;
import com.weldenix.activity.controllers.HostDocumentUploader;
import com.weldenix.activity.controllers.contacts.edit.ContactEditCustomFieldsFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.Address;
import com.weldenix.activity.models.Avatar;
import com.weldenix.activity.models.Company;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.network.holders.Document;
import com.weldenix.activity.network.holders.Document.DocumentRequestType;
import com.weldenix.activity.network.holders.Tag;
import com.weldenix.activity.network.requests.SetAvatarRequest;
import com.weldenix.activity.network.requests.SetCompanyRequest;
import com.weldenix.activity.network.requests.SetDocumentRequest;
import com.weldenix.activity.presentation.models.NamedBitmap;
import com.weldenix.activity.presentation.views.PhotoChooserView;
import com.weldenix.activity.presentation.views.PhotoChooserViewImpl;
import com.weldenix.activity.util.DevLogger;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.util.FileUtils;
import com.weldenix.activity.util.ImageUtils;
import com.weldenix.activity.widgets.EditTagView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CompanyQuickAdd extends BaseQuickaddFragment implements PhotoChooserViewImpl.PhotoChooserHost {
    private static final String TAG = CompanyQuickAdd.class.getSimpleName();

    /**
     * Request codes serve two purposes: onActivityResult dispatches on them, and onViewCreated
     * compares them with mCompany.getChooseMode() to restore a previously picked image.
     */
    public static final int REQUEST_CODE_PHOTO_CAPTURE = 1;
    public static final int REQUEST_CODE_PHOTO_CHOOSE = 2;

    /**
     * Carried unchanged through every step of the save chain and finally shown by
     * finishScreenAndNotify.
     */
    public static final String CONTACT_SAVED_MSG = "Company Saved";

    private TextView mCompanyView;
    private TextView mEmail;
    private TextView mWebsite;
    private TextView mPhoneOrLandline;

    private Company mCompany;
    private PhotoChooserView photoChooserView;
    private EditTagView mTagEditView;
    /**
     * Documents whose upload succeeded; only read once the host queue is empty, to write their ids
     * into custom field values.
     */
    private List<Document> uploadedDocuments;
    /**
     * In-flight uploads keyed by the link id used at send time (the remapped custom field id when
     * a match was found), so onStart can reattach listeners; entries are removed on success.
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
        return R.layout.quickadd_company;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh Company owned by the inherited mEntityId; the form edits this object until the
        // first save replaces it with the server's copy.
        mCompany = new Company();
        mCompany.setOwnerID(mEntityId);
        uploadedDocuments = new ArrayList<>();
        pendingDocuments = new SparseArray<>();
    }

    @Override
    protected void saveItem() {
        // Clearing focus fires each field's focus listener, which copies the field's text into
        // mCompany; without it, text typed into the still-focused field would miss validation and
        // the request.
        mCompanyView.clearFocus();
        mEmail.clearFocus();
        mWebsite.clearFocus();
        mPhoneOrLandline.clearFocus();

        // Validation reads mCompany, not the views, which is why the focus clearing above must
        // come first.
        if (validateForm()) {
            saveToServer(CONTACT_SAVED_MSG);
        } else {
            Crouton.makeText(getActivity(), "Company Name is required", Style.ALERT).show();
        }
    }

    private void saveToServer(String successMessage) {
        // The progress dialog stays up across the chained requests; each listener dismisses it and
        // the next step may show a new one.
        mProgressDialogFragment = DialogUtil.showProgressDialog(getActivity());
        final SetCompanyRequest request = new SetCompanyRequest(mCompany);
        spiceManager.execute(request, new SetCompanyRequestListener(successMessage));
    }

    /**
     * Only the name is checked: a null or empty name (e.g. "") gives false, and email, website and
     * phone are never validated.
     */
    public boolean validateForm() {
        boolean isValid = true;
        if (TextUtils.isEmpty(mCompany.getName())) {
            isValid = false;
        }

        return isValid;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Tags are rebound on every start so the view reflects mCompany's current tag list.
        mTagEditView.bind(mCompany.getTags(), spiceManager, "Entity");
        // Reattaches a listener to each upload that may still be running, for example after the
        // fragment was stopped mid-upload. The four-argument constructor keeps the document so
        // onRequestNotFound can restart it.
        for (int i=0; i < pendingDocuments.size(); i++) {
            int docLinkId = pendingDocuments.keyAt(i);
            Document doc = pendingDocuments.get(docLinkId);
            spiceManager.addListenerIfPending(Document.class, doc.getCacheKey(),
                    new SetDocumentRequestListener(doc.getName(), CONTACT_SAVED_MSG, doc.getDocType(), doc));
        }
    }

    /**
     * Second save of the company, now carrying custom field values that point at uploaded
     * documents; its success ends the whole chain.
     */
    private void saveCustomFieldsThenSuccess(String message, Company company) {
        final SetCompanyRequest setCompanyRequest = new SetCompanyRequest(company);
        spiceManager.execute(setCompanyRequest, new FinalSetCompanyRequestListener(message));
    }

    /**
     * Last listener in the chain: on success it closes the screen, and on failure it defers to the
     * base class handling.
     */
    private class FinalSetCompanyRequestListener extends BasePendingRequestListener<Company> {

        private final String message;

        public FinalSetCompanyRequestListener(String message) {
            super(getActivity());
            this.message = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Company company) {
            DevLogger.d (TAG, "Finally Company: " + company);
            dismissProgressDialog();
            finishScreenAndNotify(message);
        }
    }

    /**
     * Compresses and base64-encodes the chosen bitmap into an Avatar keyed by the saved company's
     * entity id. If the chooser holds no bitmap, it skips straight to the document step.
     */
    private void savePhotoToServer(Company company, String message) {
        NamedBitmap namedBitmap = photoChooserView.getNamedBitmap();
        if (namedBitmap != null && namedBitmap.getBitmap() != null) {
            ByteArrayOutputStream binaryStream = ImageUtils.compress(namedBitmap.getBitmap());
            String encodedString = FileUtils.base64Encode(binaryStream);
            Avatar avatar = new Avatar(company.getEntityID(), encodedString);
            SetAvatarRequest request = new SetAvatarRequest(avatar);
            spiceManager.execute(request, new SetAvatarRequestListener(message));
        } else {
            dismissProgressDialog();
            uploadPendingFiles(message, null, company);
        }
    }

    /**
     * Checks only the NamedBitmap, not its bitmap; when the bitmap itself is null,
     * savePhotoToServer falls through to the document step.
     */
    private boolean isPhotoAttached() {
        return (photoChooserView.getNamedBitmap() != null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setStatusBarColor(R.color.contact_darker);

        // On blur an empty name shows the required-field error, and the name is copied into
        // mCompany on every focus change, gain or loss.
        mCompanyView = (EditText) getView().findViewById(R.id.company_name);
        mCompanyView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (TextUtils.isEmpty(mCompanyView.getText())) {
                        mCompanyView.setError(getResources().getString(R.string.required_field));
                    }
                }

                mCompany.setName(mCompanyView.getText().toString());
            }
        });
        // Only clears the error once text is present; it does not update mCompany, so the name is
        // synced only through the focus listener.
        mCompanyView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(mCompanyView.getText())) {
                    mCompanyView.setError(null);
                }
            }
        });

        // The chooser scales images to a square of the large avatar size.
        int avatarSize = getResources().getDimensionPixelSize(R.dimen.avatar_size_large);
        photoChooserView = (PhotoChooserView) getView().findViewById(R.id.photo_chooser);
        photoChooserView.setPhotoChooserHost(this);
        photoChooserView.setTargetWidth(avatarSize);
        photoChooserView.setTargetHeight(avatarSize);

        // Restores the image that matches the company's stored choose mode: a captured bitmap for
        // capture, or a URI for a picked file.
        if (mCompany.getChooseMode() == REQUEST_CODE_PHOTO_CAPTURE
                && mCompany.getCapturedImage() != null) {
            photoChooserView.setCapturedImage(mCompany.getCapturedImage());
        }
        if(mCompany.getChooseMode() == REQUEST_CODE_PHOTO_CHOOSE
                && mCompany.getPhotoUri() != null) {
               photoChooserView.setPhotoUri(mCompany.getPhotoUri());
        }
        photoChooserView.displayImage();

        // Email and website are copied into mCompany on every focus change, like the name.
        mEmail = (EditText) getView().findViewById(R.id.email);
        mEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mCompany.setEmail(mEmail.getText().toString());
            }
        });
        mWebsite = (EditText) getView().findViewById(R.id.website);
        mWebsite.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mCompany.setWebsite(mWebsite.getText().toString());
            }
        });
        mPhoneOrLandline = (EditText) getView().findViewById(R.id.phone);
        mPhoneOrLandline.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Replaces the whole address list with one Address holding only the phone, so any
                // other addresses on mCompany are dropped each time.
                Address addr = new Address();
                addr.setPhone(mPhoneOrLandline.getText().toString());
                List<Address> addrs = new ArrayList<>();
                addrs.add(addr);
                mCompany.setAddresses(addrs);
            }
        });

        mTagEditView = (EditTagView) getView().findViewById(R.id.tag_view);
        // Tag edits overwrite mCompany's tag list wholesale.
        mTagEditView.setTagsUpdateListener(new EditTagView.TagsUpdateListener() {
            @Override
            public void onTagsUpdated(List<Tag> newTags) {
                mCompany.setTags(newTags);
            }
        });

        // The custom-fields fragment gets mCompany as a parcelable under "entity-object" and is
        // added to the child back stack.
        Fragment fragment = new ContactEditCustomFieldsFragment();
        Bundle args = new Bundle();
        args.putParcelable("entity-object", mCompany);
        fragment.setArguments(args);
        FragmentManager fragmentManager = getChildFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.grid_fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results are ignored. A capture returns no URI, so the chooser shows its own
        // captured image; a pick passes the returned URI.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_PHOTO_CAPTURE) {
                photoChooserView.displayCapturedImage();
            } else if (requestCode == REQUEST_CODE_PHOTO_CHOOSE) {
                photoChooserView.displayChosenImage(data.getData());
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
     * First step of the chain: it takes the server's company and decides between the avatar step
     * and the document step.
     */
    private class SetCompanyRequestListener extends BasePendingRequestListener<Company> {

        private String mMessage;

        public SetCompanyRequestListener(String message) {
            super(getActivity());
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError error) {
            handleRequestFailure(error);
        }

        @Override
        public void onRequestSuccess(Company company) {
            // The returned company replaces mCompany, so later listeners use its entity id and
            // server-side custom fields.
            mCompany = company;
            // Tells the host activity which entity the queued documents should attach to.
            if (getActivity() != null && getActivity() instanceof HostDocumentUploader)
                ((HostDocumentUploader) getActivity()).setTargetEntryIdOfPendingDocs(company.getEntityID());
            if (isPhotoAttached()) {
                savePhotoToServer(company, mMessage);
            } else {
                dismissProgressDialog();
                uploadPendingFiles(mMessage, null, company);
            }
        }
    }

    /**
     * Success moves on to documents using mCompany, which SetCompanyRequestListener already
     * replaced with the saved company.
     */
    private class SetAvatarRequestListener extends BasePendingRequestListener<Avatar> {

        private String mMessage;

        public SetAvatarRequestListener(String message) {
            super(getActivity());
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError error) {
            handleRequestFailure(error);
        }

        @Override
        public void onRequestSuccess(Avatar avatar) {
            dismissProgressDialog();
            uploadPendingFiles(mMessage, null, mCompany);
        }
    }

    /**
     * Handles a single document upload; every outcome leads to the next dequeue, so documents
     * upload one after another.
     */
    private class SetDocumentRequestListener implements PendingRequestListener<Document> {

        private String name;
        private String message;
        private DocumentRequestType type;
        private Document doc;

        /**
         * Used for new uploads; doc stays null, so onRequestNotFound does nothing.
         */
        public SetDocumentRequestListener(String name, String message, DocumentRequestType type) {
            this.name = name;
            this.message = message;
            this.type = type;
        }

        public SetDocumentRequestListener(String name, String message, DocumentRequestType type, Document doc) {
            this.name = name;
            this.message = message;
            this.type = type;
            this.doc = doc;
        }

        public void dismissDialogAndIssueNextRequest() {
            dismissProgressDialog();
            uploadPendingFiles(message, null, mCompany);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // A failed upload still continues the queue, and the document stays in
            // pendingDocuments.
            dismissDialogAndIssueNextRequest();
            Toast.makeText(getActivity(), "Failed to upload " + name, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRequestSuccess(Document document) {
            if (document != null) {
                document.setDocType(type);
                uploadedDocuments.add(document);
                // Removal uses the returned document's link id, which must equal the key put in
                // uploadPendingFiles.
                pendingDocuments.remove(document.getDocumentID_LinkedFrom());
                Toast.makeText(getActivity(), "Successfully uploaded " + document.getName(), Toast.LENGTH_SHORT).show();
                dismissDialogAndIssueNextRequest();
                DevLogger.d(TAG, "Added document: " + document.getGuid() + " to uploadedDocuments");
            }
        }

        @Override
        public void onRequestNotFound() {
            DevLogger.d(TAG, "onRequestNotFound()");
            dismissProgressDialog();
            if (doc != null) {
                uploadPendingFiles(message, doc, mCompany);
            }
        }
    }

    /**
     * With a null doc, it takes the next document from the host activity; when none is left, it
     * finishes. A document linked from template field 7 is matched to the company field whose
     * copied-from id is 7, say field 42. Its link becomes 42, field 42 is marked dirty with the
     * file's length and name, and it is tracked under key 42.
     */
    private void uploadPendingFiles(String message, Document doc, Company returnedCompany) {
        if (doc == null && getActivity() != null && getActivity() instanceof HostDocumentUploader)
            doc = ((HostDocumentUploader) getActivity()).dequeueDoc();

        if (doc != null) {

            mProgressDialogFragment = DialogUtil.showProgressDialog(getActivity(), "Saving files", doc.getName());

            DevLogger.d(TAG, "doc link: " + doc.getDocumentID_LinkedFrom());
            CustomField cf = getCustomFieldByIdCopiedFrom(returnedCompany.getCustomFields(), doc.getDocumentID_LinkedFrom());
            if (cf != null) {
                doc.setDocumentID_LinkedFrom(cf.getFieldID());
                DevLogger.d(TAG, "doc link [new]: " + doc.getDocumentID_LinkedFrom());

                cf.setDirty();
                cf.setDirtyLength(doc.getLength());
                cf.setDirtyFileName(doc.getName());
            }
            pendingDocuments.put(doc.getDocumentID_LinkedFrom(), doc);

            final SetDocumentRequest documentRequest = new SetDocumentRequest(doc);
            // The cache key lets onStart find this request again, and 3600000 ms gives cached
            // results a one-hour expiry.
            spiceManager.execute(documentRequest, doc.getCacheKey(), 3600000L,
                    new CompanyQuickAdd.SetDocumentRequestListener(doc.getName(), message, doc.getDocType()));

        } else {
            DevLogger.d(TAG, "uploadedDocs: " + uploadedDocuments);
            // Links were already remapped, so uploaded documents are matched by the field's own
            // id, not the copied-from id.
            if (uploadedDocuments.size() > 0) {
                for (Document uploadedDoc : uploadedDocuments) {
                    DevLogger.d(TAG, "Modifying uploadedDoc: " + uploadedDoc.getName());
                    CustomField cf = getCustomFieldById(returnedCompany.getCustomFields(), uploadedDoc.getDocumentID_LinkedFrom());
                    if (cf != null) {
                        DevLogger.d(TAG, cf.getFieldID() + " "
                                + cf.getFieldID_CopiedFrom());

                        // A file is stored as "guid|name" and an image as the guid alone; other
                        // types leave the value unchanged, though the state is still reset.
                        if (uploadedDoc.getDocType() == DocumentRequestType.File) {
                            cf.setValue(uploadedDoc.getGuid() + "|" + uploadedDoc.getName());
                        } else if (uploadedDoc.getDocType() == DocumentRequestType.Image) {
                            cf.setValue(uploadedDoc.getGuid());
                        }
                        cf.resetState();
                    }
                }
                // The company is saved again only when something was uploaded; otherwise the
                // screen closes straight away.
                saveCustomFieldsThenSuccess(message, returnedCompany);
            } else {
                dismissProgressDialog();
                finishScreenAndNotify(message);
            }
        }
    }

    /**
     * Returns the first field whose copied-from id matches; a null or empty list gives null.
     */
    private CustomField getCustomFieldByIdCopiedFrom(List<CustomField> customFields, int fieldIDCopiedFrom) {
        if (customFields != null && customFields.size() > 0) {
            for (CustomField cf: customFields) {
                if (cf.getFieldID_CopiedFrom() == fieldIDCopiedFrom)
                    return cf;
            }
        }
        return null;
    }

    /**
     * Returns the first field with the given id; a null or empty list gives null.
     */
    private CustomField getCustomFieldById(List<CustomField> customFields, int fieldId) {
        if (customFields != null && customFields.size() > 0) {
            for (CustomField cf: customFields) {
                if (cf.getFieldID() == fieldId)
                    return cf;
            }
        }
        return null;
    }
}
