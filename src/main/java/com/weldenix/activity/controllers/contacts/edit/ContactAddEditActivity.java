/*
 * Drives the add/edit screen for one contact (person, company, employee or workgroup) and its save
 * sequence. On start it runs three lookups (countries, the contact's mailing lists and all system
 * mailing lists) plus either a blank entity or a fetch of the existing one. The result is kept in
 * a retained fragment and shown in a two-page pager. Saving is a chain of callbacks: entity, then
 * avatar, then subscription removals and additions, then queued file uploads one at a time, then
 * one more entity save for the new file values, and finally setServerSuccess. Each step starts the
 * next only after its own request succeeds.
 */
package com.weldenix.activity.controllers.contacts.edit;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.ActionItemVisibility;
import com.weldenix.activity.controllers.BaseFragment;
import com.weldenix.activity.controllers.BaseModuleAddEditActivity;
import com.weldenix.activity.core.FragmentPagerAdapterWrapper;
import com.weldenix.activity.core.RetainedFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.data.network.requests.CountriesRequest;
import com.weldenix.activity.models.Avatar;
import com.weldenix.activity.models.Company;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.EEntityFlags;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.Person;
import com.weldenix.activity.models.Workgroup;
import com.weldenix.activity.network.holders.CountriesWebsafeResponseHolder;
import com.weldenix.activity.network.holders.Document;
import com.weldenix.activity.network.holders.MailingList;
import com.weldenix.activity.network.holders.ResponseHolder;
import com.weldenix.activity.network.requests.CompanyRequest;
import com.weldenix.activity.network.requests.EmployeeRequest;
import com.weldenix.activity.network.requests.EmptyRequest;
import com.weldenix.activity.network.requests.EntityRequest;
import com.weldenix.activity.network.requests.ImageRequest;
import com.weldenix.activity.network.requests.MailingListsByRelationRequest;
import com.weldenix.activity.network.requests.MailingListsRequest;
import com.weldenix.activity.network.requests.PersonRequest;
import com.weldenix.activity.network.requests.RemoveSubscriptionRequest;
import com.weldenix.activity.network.requests.SetAvatarRequest;
import com.weldenix.activity.network.requests.SetCompanyRequest;
import com.weldenix.activity.network.requests.SetDocumentRequest;
import com.weldenix.activity.network.requests.SetEmployeeRequest;
import com.weldenix.activity.network.requests.SetPersonRequest;
import com.weldenix.activity.network.requests.SetSubscriptionRequest;
import com.weldenix.activity.network.requests.SetWorkgroupRequest;
import com.weldenix.activity.network.requests.WorkgroupRequest;
import com.weldenix.activity.util.DevLogger;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.util.FileUtils;
import com.weldenix.activity.util.ImageUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The activity acts as its own pager source through getFragments and getItem, so both must agree
 * on which page index holds which fragment.
 */
public class ContactAddEditActivity extends BaseModuleAddEditActivity implements FragmentPagerAdapterWrapper {
    public static final String ARGS_KEY_COUNTRIES_LIST = "countries-list";
    public static final String ARGS_KEY_SYSTEM_MAILING_LIST = "system-mailing-list";

    public static final String CONTACT_SAVED_MSG = "Contact Saved";
    private static final String TAG = ContactAddEditActivity.class.getSimpleName();
    /**
     * Type flag read from the intent extra "entity-id"; it is compared against EEntityFlags values
     * to pick every request and cast in this class. With the default All value, none of the type
     * branches below match.
     */
    private int mEntityType;
    /**
     * The contact being edited. It comes from the retained fragment after recreation, otherwise
     * from a fetch or a blank Person/Company.
     */
    private Entity mEntity;
    /**
     * Owner entity passed to the pages as "entity-owner"; only the workgroup load path fills it,
     * so it stays null for the other types.
     */
    private Entity mOwner;
    /**
     * Shared by the three lookups started in performRequestsCommon, each of whose listeners counts
     * it down once; the same latch is also handed to the EmptyRequest or the typed entity request.
     */
    private CountDownLatch latch;
    private ArrayList<MailingList> mRelatedMailingLists;
    private ArrayList<String> mCountries;
    private ArrayList<MailingList> mSystemMailingLists;
    /**
     * True when mId is 0. It hides the delete menu item, because there is nothing on the server to
     * delete yet.
     */
    private boolean flagNew;
    /**
     * Survives activity recreation under the tag "data", so a loaded entity is not fetched again
     * after rotation.
     */
    private RetainedFragment<Entity> dataFragment;
    /**
     * Documents whose upload is in flight, keyed by the custom field id they link to.
     * setupDataAndInitializeUI re-attaches a listener for each one after recreation.
     */
    private SparseArray<Document> pendingDocuments;
    /**
     * Server results of finished uploads. Their guids are written into the saved entity's custom
     * fields before the last save.
     */
    private List<Document> uploadedDocuments;
    /**
     * The entity as returned by the first person or company save. Its custom field ids are the
     * server-side ones, which uploadPendingFiles uses to relink documents.
     */
    private Entity savedEntity;
    /**
     * Sized to the number of subscriptions to remove. Only the listener that brings it to zero
     * moves the chain on to additions.
     */
    private CountDownLatch removeSubscriptionLatch;
    private CountDownLatch addSubscriptionLatch;
    /**
     * Pager positions. They match the order of getContentTitles: details first, custom fields
     * second.
     */
    private static final int VIEW_PAGER_DETAILS = 0;
    private static final int VIEW_PAGER_CUSTOM_FIELDS = 1;

    /**
     * Two page titles, indexed like VIEW_PAGER_DETAILS (0) and VIEW_PAGER_CUSTOM_FIELDS (1).
     */
    @Override
    protected String[] getContentTitles() {
        return new String[]{
                getResources().getString(R.string.details),
                getResources().getString(R.string.custom_fields)};
    }

    /**
     * Chooses between loading and showing. An entity already held or retained goes straight to
     * prepareUI; otherwise mId 0 starts the new-contact requests and any other id starts the fetch
     * requests.
     */
    @Override
    protected void setupDataAndInitializeUI() {
        // Prefers the retained copy, so rotating during an edit keeps the user's unsaved changes
        // instead of reloading from the server.
        if (mEntity == null) {
            mEntity = dataFragment.getData();
        }
        if (mEntity == null) {
            // new contact?
            if (mId == 0) {
                performRequestsNew();
                flagNew = true;
            }
            else {
                performRequests();
                flagNew = false;
            }
        }
        else {
            // flagNew is not retained, so it is recomputed from mId when the entity comes from the
            // retained fragment.
            flagNew = mId == 0;
            prepareUI();
        }

        // add request listeners for any pending document-save requests
        for (int i = 0; i < pendingDocuments.size(); i++) {
            // Uploads started before recreation keep running under the document's cache key.
            // addListenerIfPending re-attaches a listener to each one. The four-argument listener
            // remembers the document, so if RoboSpice reports the request as not found,
            // onRequestNotFound can upload it again.
            int key = pendingDocuments.keyAt(i);
            Document doc = pendingDocuments.get(key);
            spiceManager.addListenerIfPending(Document.class, doc.getCacheKey(),
                    new SetDocumentRequestListener(doc.getName(), CONTACT_SAVED_MSG, doc.getDocType(), doc));
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.contact_edit;
    }

    @Override
    protected int getTitleNewResId() {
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

    /**
     * Creates the lists before anything else reads them. decorateWithArgs and getItem copy
     * mCountries, and the upload steps iterate uploadedDocuments and pendingDocuments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            mEntityType = getIntent().getIntExtra("entity-id", EEntityFlags.All.value());
            mCountries = new ArrayList<>();
            mRelatedMailingLists = new ArrayList<>();
            mSystemMailingLists = new ArrayList<>();
            uploadedDocuments = new ArrayList<>();
            pendingDocuments = new SparseArray<>();
        }
        // With this, if this activity is recreated we will retrieve the same Entity
        FragmentManager fm = getSupportFragmentManager();
        // Looks up the retained fragment by tag first. Adding a new one on every onCreate would
        // lose the entity kept across recreation.
        dataFragment = (RetainedFragment<Entity>) fm.findFragmentByTag("data");
        if (dataFragment == null) {
            dataFragment = new RetainedFragment<Entity>();
            fm.beginTransaction().add(dataFragment, "data").commit();
        }
    }

    /**
     * Deletion reuses the normal save path with the delete flag set. Each Set*RequestListener
     * failure clears the flag again, so a later plain save is not sent as a delete.
     */
    @Override
    protected void handleConfirmDelete() {
        mEntity.setDelete(true);
        String str = "Contact deleted";
        saveToServer(str);
    }

    /**
     * Starts the three lookups every load needs. The countries result is cached under its cache
     * key for the request's own duration; the two mailing-list requests are not cached here.
     */
    private void performRequestsCommon() {
        CountriesRequest countriesRequest = new CountriesRequest();
        spiceManager.execute(countriesRequest,
                countriesRequest.getCacheKey(),
                countriesRequest.getCacheDuration(),
                new CountriesRequestListener());

        // Uses mId, so for a new contact (mId 0) this asks for the lists related to id 0.
        MailingListsByRelationRequest mailingListsByRelationRequest = new MailingListsByRelationRequest(mId);
        spiceManager.execute(mailingListsByRelationRequest,
                new MailingListsByRelationRequestListener());

        MailingListsRequest mailingListsRequest = new MailingListsRequest();
        spiceManager.execute(mailingListsRequest,
                new MailingListsRequestListener());
    }

    /**
     * New contact: the latch counts the three common lookups. EmptyRequest is given the latch, and
     * its listener builds the blank entity and runs initData.
     */
    private void performRequestsNew() {
        latch = new CountDownLatch(3);
        performRequestsCommon();
        EmptyRequest emptyRequest = new EmptyRequest(latch);
        spiceManager.execute(emptyRequest,
                new EmptyRequestListener());
    }

    /**
     * Existing contact: the typed fetch request gets the latch through setLatch. Its listener then
     * calls initData, which uses the related mailing lists filled by the lookups.
     */
    private void performRequests() {
        latch = new CountDownLatch(3);
        performRequestsCommon();

        // One branch per supported type. Workgroup adds a second step through
        // EntityRequestListener to load the owner before initData.
        if (mEntityType == EEntityFlags.Person.value()) {
            PersonRequest personRequest = new PersonRequest(mId, true);
            personRequest.setLatch(latch);
            spiceManager.execute(personRequest,
                    new GetPersonRequestListener());
        }
        else if (mEntityType == EEntityFlags.Company.value()) {
            CompanyRequest companyRequest = new CompanyRequest(mId, true);
            companyRequest.setLatch(latch);
            spiceManager.execute(companyRequest,
                    new GetCompanyRequestListener());
        }
        else if (mEntityType == EEntityFlags.Employee.value()) {
            EmployeeRequest employeeRequest = new EmployeeRequest(mId, true);
            employeeRequest.setLatch(latch);
            spiceManager.execute(employeeRequest,
                    new GetEmployeeRequestListener());
        }
        else if (mEntityType == EEntityFlags.Workgroup.value()) {
            WorkgroupRequest workgroupRequest = new WorkgroupRequest(mId, true);
            workgroupRequest.setLatch(latch);
            spiceManager.execute(workgroupRequest,
                    new GetWorkgroupRequestListener());
        }
    }

    /**
     * Copies the related lists onto the entity, snapshots their ids and stores the entity for
     * recreation before drawing the pages. For example, related lists with ids 4 and 9 give
     * original ids [4, 9], so only lists selected later count as new.
     */
    private void initData() {
        mEntity.setRelatedMailingLists(mRelatedMailingLists);

        // record original mailing list IDs, so only the newly selected ones can be handled
        ArrayList<Integer> originalmailinglistids = new ArrayList<>();
        // Reads back through the entity's getter rather than mRelatedMailingLists, so the snapshot
        // reflects what the entity actually holds.
        for (MailingList ml : mEntity.getRelatedMailingLists()) {
            originalmailinglistids.add(ml.getId());
        }
        mEntity.setOriginalMailingListIds(originalmailinglistids);
        // Must run before prepareUI, so a rotation after this point finds the entity in
        // setupDataAndInitializeUI instead of repeating the requests.
        dataFragment.setData(mEntity);
        prepareUI();
    }

    /**
     * Delete is removed for new contacts and also recorded as hidden in the visibility controller.
     * While isLoading is true, the tracked items start hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.task_edit, menu);
        if (flagNew) {
            // new contact, can't delete
            menu.removeItem(R.id.delete);
        }
        mActionItemVisibilityController = new ActionItemVisibility(this, menu);
        mActionItemVisibilityController.putMenuItemState(R.id.delete, !flagNew);
        mActionItemVisibilityController.putMenuItemState(R.id.save, true);
        mActionItemVisibilityController.setVisibility(!isLoading);
        return true;
    }

    /**
     * Home asks before discarding. Save validates first and only then starts the save chain.
     * Delete goes through a confirmation whose accept path is handleConfirmDelete.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                showDiscardDialog();
                break;
            case R.id.save:
                boolean isValid = validateForm();
                if (isValid) {
                    saveToServer(CONTACT_SAVED_MSG);
                }
                else {
                    Crouton.makeText(this, "Name is required", Style.ALERT).show();
                }
                break;
            case R.id.delete:
                showConfirmDeleteDialog();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Starts the save chain and shows a progress dialog that the later steps and the failure
     * handler dismiss. Person, company and employee continue through saveAvatarIfChanged.
     * Workgroup goes straight to setServerSuccess.
     */
    private void saveToServer(String message) {
        mProgressDialogFragment = DialogUtil.showProgressDialog(this);
        // Called on the entity before any type-specific request is built from it.
        mEntity.prepareForServerTransfer();

        if (mEntityType == EEntityFlags.Person.value()) {
            Person personEntity = (Person) mEntity;
            // Person only: lets the entity fill its name parts before the request copies it.
            personEntity.setNameComponentsIfNew();
            SetPersonRequest request = new SetPersonRequest(personEntity);
            spiceManager.execute(request,
                    new SetPersonRequestListener(message));
        }
        else if (mEntityType == EEntityFlags.Company.value()) {
            SetCompanyRequest request = new SetCompanyRequest((Company) mEntity);
            spiceManager.execute(request,
                    new SetCompanyRequestListener(message));
        }
        else if (mEntityType == EEntityFlags.Employee.value()) {
            Employee employee = (Employee) mEntity;
            SetEmployeeRequest request = new SetEmployeeRequest(employee);
            spiceManager.execute(request,
                    new SetEmployeeRequestListener(message));
        }
        else if (mEntityType == EEntityFlags.Workgroup.value()) {
            Workgroup workgroup = (Workgroup) mEntity;
            SetWorkgroupRequest request = new SetWorkgroupRequest(workgroup);
            spiceManager.execute(request,
                    new SetWorkgroupRequestListener(message));
        }

    }

    /**
     * A person or employee is valid with either a first name or a surname; for example, first name
     * "" and surname "Lee" passes. Every other type needs a non-empty name.
     */
    private boolean validateForm() {
        // Focus is cleared on the current page's fragment before the fields are read. The bounds
        // check skips it when mCurrentPosition is outside CONTENT's range, such as -1.
        if (mCurrentPosition >= 0 && mCurrentPosition < CONTENT.length) {
            clearWidgetFocus(mAdapter.getRegisteredFragment(mCurrentPosition));
        }
        boolean result;
        if (mEntityType == EEntityFlags.Person.value()) {
            Person person = (Person) mEntity;
            result = !TextUtils.isEmpty(person.getFirstName()) || !TextUtils.isEmpty(person.getSurname());
        }
        else if (mEntityType == EEntityFlags.Employee.value()) {
            Employee employee = (Employee) mEntity;
            result = !TextUtils.isEmpty(employee.getFirstName()) || !TextUtils.isEmpty(employee.getSurname());
        }
        else {
            result = !TextUtils.isEmpty(mEntity.getName());
        }
        return result;
    }

    /**
     * Builds both pages with the shared arguments. The custom fields page is always at index 1.
     * Index 0 is filled only when mEntity is one of the four known types, so with a null entity
     * the array holds the custom fields page alone.
     */
    @Override
    public SparseArray<Fragment> getFragments() {
        SparseArray<Fragment> fragments = new SparseArray<>();
        fragments.put(VIEW_PAGER_CUSTOM_FIELDS, decorateWithArgs(new ContactEditCustomFieldsFragment()));
        if (mEntity != null && mEntity instanceof Company) {
            fragments.put(VIEW_PAGER_DETAILS, decorateWithArgs(new CompanyEditDetailsFragment()));
        }
        if (mEntity != null && mEntity instanceof Employee) {
            fragments.put(VIEW_PAGER_DETAILS, decorateWithArgs(new EmployeeEditDetailsFragment()));
        }
        if (mEntity != null && mEntity instanceof Person) {
            fragments.put(VIEW_PAGER_DETAILS, decorateWithArgs(new PersonEditDetailsFragment()));
        }
        if (mEntity != null && mEntity instanceof Workgroup) {
            fragments.put(VIEW_PAGER_DETAILS, decorateWithArgs(new WorkgroupEditDetailsFragment()));
        }
        return fragments;
    }

    /**
     * The "" inserted at index 0 goes into a copy, so mCountries itself never grows. For example,
     * [France, Spain] is passed as ["", France, Spain].
     */
    private Fragment decorateWithArgs(Fragment fragment) {
        Bundle args = new Bundle();
        args.putParcelable("entity-object", mEntity);
        ArrayList<String> countries = new ArrayList<>(mCountries);
        countries.add(0, "");
        args.putStringArrayList(ARGS_KEY_COUNTRIES_LIST, countries);
        args.putParcelableArrayList(ARGS_KEY_SYSTEM_MAILING_LIST, mSystemMailingLists);
        args.putParcelable("entity-owner", mOwner);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Any position other than 1 gets the details page for the entity's type. It falls back to an
     * empty BaseFragment when mEntity is null or of another type. The arguments match
     * decorateWithArgs, including the leading "" country.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new BaseFragment();
        switch (position) {
            case VIEW_PAGER_CUSTOM_FIELDS:
                fragment = new ContactEditCustomFieldsFragment();
                break;
            default:
                if (mEntity != null) {
                    if (mEntity instanceof Company) {
                        fragment = new CompanyEditDetailsFragment();
                    }
                    else if (mEntity instanceof Employee) {
                        fragment = new EmployeeEditDetailsFragment();
                    }
                    else if (mEntity instanceof Person) {
                        fragment = new PersonEditDetailsFragment();
                    }
                    else if (mEntity instanceof Workgroup) {
                        fragment = new WorkgroupEditDetailsFragment();
                    }
                }
                break;
        }

        Bundle args = new Bundle();
        args.putParcelable("entity-object", mEntity);
        ArrayList<String> countries = new ArrayList<>(mCountries);
        countries.add(0, "");
        args.putStringArrayList(ARGS_KEY_COUNTRIES_LIST, countries);
        args.putParcelableArrayList(ARGS_KEY_SYSTEM_MAILING_LIST, mSystemMailingLists);
        args.putParcelable("entity-owner", mOwner);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Linear search returning the first field whose FieldID_CopiedFrom equals the given id. A null
     * or empty list, or no match, gives null.
     */
    private CustomField getCustomFieldByIdCopiedFrom(List<CustomField> customFields, int fieldIDCopiedFrom) {
        if (customFields != null && customFields.size() > 0) {
            for (CustomField field : customFields) {
                if (field.getFieldID_CopiedFrom() == fieldIDCopiedFrom) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Same search as above, but on the field's own FieldID.
     */
    private CustomField getCustomFieldById(List<CustomField> customFields, int fieldId) {
        if (customFields != null && customFields.size() > 0) {
            for (CustomField field : customFields) {
                if (field.getFieldID() == fieldId) {
                    return field;
                }
            }
        }
        return null;
    }


    /**
     * Uploads queued files one per call and loops through the upload listener until no document is
     * left. With doc null it takes the next one from dequeueDoc(). Uploads happen only for a new
     * Person or Company that already has savedEntity. Otherwise it finishes: it writes uploaded
     * guids into custom fields and saves again, or it reports success directly.
     */
    private void uploadPendingFiles(String message, Document doc) {
        if (doc == null) {
            doc = dequeueDoc();
        }
        // All four conditions are needed. A new contact's documents point at template field ids,
        // and the matching field ids exist only in the server copy held in savedEntity.
        if (mId == 0
                && doc != null
                && (mEntityType == EEntityFlags.Person.value() || mEntityType == EEntityFlags.Company.value())
                && savedEntity != null) {
            mProgressDialogFragment = DialogUtil.showProgressDialog(this, "Saving files", doc.getName());
            DevLogger.d(TAG, "doc link: " + doc.getDocumentID_LinkedFrom());
            // Relinks the document from the template field to the saved entity's copy. For
            // example, a document linked from 12 and a saved field with FieldID_CopiedFrom 12 and
            // FieldID 345 end up linked to 345. The field is marked dirty with the file's length
            // and name.
            CustomField cf = getCustomFieldByIdCopiedFrom(savedEntity.getCustomFields(), doc.getDocumentID_LinkedFrom());
            if (cf != null) {
                doc.setDocumentID_LinkedFrom(cf.getFieldID());
                DevLogger.d(TAG, "doc link [new]: " + doc.getDocumentID_LinkedFrom());
                cf.setDirty();
                cf.setDirtyLength(doc.getLength());
                cf.setDirtyFileName(doc.getName());
            }

            // Keyed by the possibly relinked id. onRequestSuccess removes the entry by the id on
            // the returned document.
            pendingDocuments.put(doc.getDocumentID_LinkedFrom(), doc);
            SetDocumentRequest documentRequest = new SetDocumentRequest(doc);
            // The cache key lets setupDataAndInitializeUI find this request again after
            // recreation. 3600000 ms is one hour of cache lifetime.
            spiceManager.execute(documentRequest,
                    doc.getCacheKey(),
                    3600000L,
                    new SetDocumentRequestListener(doc.getName(), message, doc.getDocType()));
        }
        else {
            DevLogger.d(TAG, "uploadedDocs: " + uploadedDocuments);
            // Reached once nothing is left to upload, or for an existing contact or a type without
            // uploads. Relinked ids such as 345 are looked up by FieldID on savedEntity.
            if (uploadedDocuments.size() > 0) {
                for (Document uploadedDoc : uploadedDocuments) {
                    DevLogger.d(TAG, "Modifying uploadedDoc: " + uploadedDoc.getName());
                    int linkId = uploadedDoc.getDocumentID_LinkedFrom();
                    CustomField cf = getCustomFieldById(savedEntity.getCustomFields(), linkId);
                    if (cf != null) {
                        DevLogger.d(TAG, cf.getFieldID() + " " + cf.getFieldID_CopiedFrom());
                        // files are stored as Guid and name separated by a pipe, images as Guid only
                        if (uploadedDoc.getDocType() == Document.DocumentRequestType.File) {
                            // Files are stored as guid|name and images as the guid alone.
                            // resetState then runs on the field after its value is set.
                            cf.setValue(uploadedDoc.getGuid() + "|" + uploadedDoc.getName());
                        }
                        else if (uploadedDoc.getDocType() == Document.DocumentRequestType.Image) {
                            cf.setValue(uploadedDoc.getGuid());
                        }
                        cf.resetState();
                    }
                }
                // we need another save
                saveCustomFieldsThenSuccess(message);
            }
            else {
                // No files were uploaded, so the first save already holds everything and the chain
                // ends here.
                setServerSuccess(message, mEntity.isDelete());
            }
        }
    }

    /**
     * Second save of savedEntity, now carrying the file values. Only Person and Company are
     * handled, matching the types uploadPendingFiles uploads for.
     */
    private void saveCustomFieldsThenSuccess(String message) {
        DevLogger.d(TAG, "saveCustomFieldsThenSuccess()");
        if (mEntityType == EEntityFlags.Person.value()) {
            SetPersonRequest setPersonRequest = new SetPersonRequest((Person) savedEntity);
            spiceManager.execute(setPersonRequest, new FinalSetPersonRequestListener(message));
        }
        else if (mEntityType == EEntityFlags.Company.value()) {
            SetCompanyRequest setCompanyRequest = new SetCompanyRequest((Company) savedEntity);
            spiceManager.execute(setCompanyRequest, new FinalSetCompanyRequestListener(message));
        }
    }

    /**
     * Compresses the bitmap, base64-encodes it and sends it under the entity id. Callers set the
     * server id on mEntity first, so a new contact's avatar goes to its new record.
     */
    private void savePhotoToServer(String message) {
        if (mEntity.getNamedBitmap() != null) {
            ByteArrayOutputStream binaryStream = ImageUtils.compress(mEntity.getNamedBitmap().getBitmap());
            String encodedString = FileUtils.base64Encode(binaryStream);
            Avatar avatar = new Avatar(mEntity.getEntityID(), encodedString);
            SetAvatarRequest request = new SetAvatarRequest(avatar);
            spiceManager.execute(request,
                    new SetAvatarRequestListener(message));
        }
    }

    /**
     * A null bitmap skips the avatar upload and goes straight to subscriptions. Otherwise
     * SetAvatarRequestListener continues the chain after the upload.
     */
    private void saveAvatarIfChanged(Entity entity, String message) {
        if (entity.getNamedBitmap() == null) {
            removeSubscriptionsIfAny(entity, message);
        }
        else {
            savePhotoToServer(message);
        }
    }

    /**
     * Sends one remove request per id, all at once, and counts completions with a latch of the
     * same size. With an empty list it moves straight to additions.
     */
    private void removeSubscriptionsIfAny(Entity entity, String message) {
        List<Integer> removeList = entity.getSubscriptionsToRemove();
        if (removeList.size() > 0) {
            // A failed request never counts down, so the count stays above zero and additions are
            // never started after a failure.
            removeSubscriptionLatch = new CountDownLatch(removeList.size());
            for (Integer removeId : removeList) {
                RemoveSubscriptionRequest request = new RemoveSubscriptionRequest(entity.getEntityID(), removeId);
                spiceManager.execute(request,
                        new RemoveSubscriptionRequestListener(entity, message));
            }
        }
        else {
            addSubscriptionsIfAny(entity, message);
        }

    }

    /**
     * Mirrors removeSubscriptionsIfAny: one set request per id in getSubscriptionsToAdd. The final
     * success, or an empty list, leads into the file uploads.
     */
    private void addSubscriptionsIfAny(Entity entity, String message) {
        List<Integer> addList = entity.getSubscriptionsToAdd();
        if (addList.size() > 0) {
            addSubscriptionLatch = new CountDownLatch(addList.size());
            for (Integer removeId : addList) {
                SetSubscriptionRequest request = new SetSubscriptionRequest(entity.getEntityID(), removeId);
                spiceManager.execute(request,
                        new SetSubscriptionRequestListener(entity, message));
            }
        }
        else {
            uploadPendingFiles(message, null);
        }
    }

    /**
     * Used only to start avatar downloads; both the result and any failure are ignored.
     */
    private class ImageRequestListener implements RequestListener<Bitmap> {
        @Override
        public void onRequestFailure(SpiceException e) {
            // failed to get avatar, let's get on with life anyway
        }

        @Override
        public void onRequestSuccess(Bitmap bitmap) {
            // ignore result
        }
    }

    /**
     * Completes the new-contact path by building a blank entity owned by mEntityId. Only Person
     * and Company get a blank entity here.
     */
    private class EmptyRequestListener extends BasePendingRequestListener<Void> {
        public EmptyRequestListener() {
            super(ContactAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError activitiError) {
            dismissProgressDialog();
            handleRequestFailure(activitiError);
        }

        /**
         * initData is called for every type, so the related mailing lists and the retained copy
         * are set up just as for a fetched contact.
         */
        @Override
        public void onRequestSuccess(Void v) {
            if (mEntityType == EEntityFlags.Person.value()) {
                Person p = new Person();
                p.setOwnerID(mEntityId);
                mEntity = p;
            }
            else if (mEntityType == EEntityFlags.Company.value()) {
                Company c = new Company();
                c.setOwnerID(mEntityId);
                mEntity = c;
            }
            initData();
        }
    }

    /**
     * The owner of a workgroup must be loaded before the pages are built. Success therefore issues
     * an owner lookup, and only EntityRequestListener calls initData.
     */
    private class GetWorkgroupRequestListener extends BasePendingRequestListener<Workgroup> {
        public GetWorkgroupRequestListener() {
            super(ContactAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError activitiError) {
            handleRequestFailure(activitiError);
        }

        @Override
        public void onRequestSuccess(Workgroup workgroup) {
            mEntity = workgroup;
            // The owner is fetched by the workgroup's owner id under the request's cache key.
            EntityRequest entityRequest = new EntityRequest(workgroup.getOwnerID());
            spiceManager.execute(entityRequest,
                    entityRequest.getCacheKey(),
                    -1L,
                    new EntityRequestListener());
        }
    }

    /**
     * Stores the fetched employee and builds the pages; no owner lookup is made.
     */
    private class GetEmployeeRequestListener extends BasePendingRequestListener<Employee> {
        public GetEmployeeRequestListener() {
            super(ContactAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError activitiError) {
            handleRequestFailure(activitiError);
        }

        @Override
        public void onRequestSuccess(Employee employee) {
            mEntity = employee;
            initData();
        }
    }

    /**
     * Stores the fetched person and builds the pages.
     */
    private class GetPersonRequestListener extends BasePendingRequestListener<Person> {
        public GetPersonRequestListener() {
            super(ContactAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError activitiError) {
            handleRequestFailure(activitiError);
        }

        @Override
        public void onRequestSuccess(Person person) {
            mEntity = person;
            initData();
        }
    }

    /**
     * Stores the fetched company and builds the pages.
     */
    private class GetCompanyRequestListener extends BasePendingRequestListener<Company> {
        public GetCompanyRequestListener() {
            super(ContactAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Company company) {
            mEntity = company;
            initData();
        }
    }

    /**
     * Second step of the workgroup load. It keeps the owner for the pages' "entity-owner"
     * argument, then builds them.
     */
    private class EntityRequestListener extends BasePendingRequestListener<Entity> {
        public EntityRequestListener() {
            super(ContactAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Entity entity) {
            mOwner = entity;
            initData();
        }
    }

    /**
     * Replaces the empty list from onCreate and counts down the shared load latch.
     */
    private class CountriesRequestListener extends BasePendingRequestListener<CountriesWebsafeResponseHolder> {
        public CountriesRequestListener() {
            super(ContactAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(CountriesWebsafeResponseHolder countriesWebsafeResponseHolder) {
            mCountries = countriesWebsafeResponseHolder.getCountryList();
            latch.countDown();
        }
    }

    /**
     * A null result keeps the empty list from onCreate, so initData always has a list to copy.
     */
    private class MailingListsByRelationRequestListener extends BasePendingRequestListener<MailingList.List> {
        public MailingListsByRelationRequestListener() {
            super(ContactAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(MailingList.List mailingLists) {
            if (mailingLists != null) {
                mRelatedMailingLists = mailingLists;
            }
            latch.countDown();
        }
    }

    /**
     * Stores every system mailing list for the pages and counts down the shared load latch.
     */
    private class MailingListsRequestListener extends BasePendingRequestListener<MailingList.List> {
        public MailingListsRequestListener() {
            super(ContactAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(MailingList.List mailingLists) {
            mSystemMailingLists = mailingLists;
            latch.countDown();
        }
    }

    /**
     * After the avatar is stored, fetches it again at 128x128 and 70x70 under each request's cache
     * key and discards the bitmaps. It then continues with subscriptions for mEntity.
     */
    private class SetAvatarRequestListener extends BasePendingRequestListener<Avatar> {
        private String mMessage;

        public SetAvatarRequestListener(String message) {
            super(ContactAddEditActivity.this);
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Avatar avatar) {
            // retrieve new avatar from server
            ImageRequest avatarRequest = new ImageRequest(mEntity.getEntityID(), 128, 128);
            spiceManager.execute(avatarRequest,
                    avatarRequest.getCacheKey(),
                    -1L,
                    new ImageRequestListener());

            ImageRequest avatarRequestSmall = new ImageRequest(mEntity.getEntityID(), 70, 70);
            spiceManager.execute(avatarRequestSmall,
                    avatarRequestSmall.getCacheKey(),
                    -1L,
                    new ImageRequestListener());
            removeSubscriptionsIfAny(mEntity, mMessage);
        }
    }

    /**
     * Keeps the server's copy for later file relinking and gives pending documents the new entity
     * id. The id is also copied onto mEntity before the avatar step, which sends it.
     */
    private class SetCompanyRequestListener extends BasePendingRequestListener<Company> {
        private String mMessage;

        public SetCompanyRequestListener(String message) {
            super(ContactAddEditActivity.this);
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // Clears a delete request that failed, so the next save of this screen is a normal
            // save.
            mEntity.setDelete(false);
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Company company) {
            savedEntity = company;
            setTargetEntryIdOfPendingDocs(company.getEntityID());
            mEntity.setEntityID(company.getEntityID());
            saveAvatarIfChanged(mEntity, mMessage);
        }
    }

    /**
     * Unlike the person and company listeners, this sets neither savedEntity nor document ids, so
     * uploadPendingFiles never uploads for an employee.
     */
    private class SetEmployeeRequestListener extends BasePendingRequestListener<Employee> {
        private String mMessage;

        public SetEmployeeRequestListener(String message) {
            super(ContactAddEditActivity.this);
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            mEntity.setDelete(false);
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Employee employee) {
            mEntity.setEntityID(employee.getEntityID());
            saveAvatarIfChanged(mEntity, mMessage);
        }
    }

    /**
     * Same steps as the company listener: keep the returned person, retarget pending documents,
     * copy the id, then go to the avatar step.
     */
    private class SetPersonRequestListener extends BasePendingRequestListener<Person> {
        private String mMessage;

        public SetPersonRequestListener(String message) {
            super(ContactAddEditActivity.this);
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            mEntity.setDelete(false);
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Person person) {
            savedEntity = person;
            setTargetEntryIdOfPendingDocs(savedEntity.getEntityID());
            mEntity.setEntityID(person.getEntityID());
            saveAvatarIfChanged(mEntity, mMessage);
        }
    }

    /**
     * Workgroups skip avatar, subscriptions and files. The save result's delete flag goes straight
     * to setServerSuccess.
     */
    private class SetWorkgroupRequestListener extends BasePendingRequestListener<Workgroup> {
        private String mMessage;

        public SetWorkgroupRequestListener(String message) {
            super(ContactAddEditActivity.this);
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            mEntity.setDelete(false);
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Workgroup workgroup) {
            setServerSuccess(mMessage, workgroup.isDelete());
        }
    }

    /**
     * Handles one document upload and issues the next one. After a success or a failure, the next
     * document from the queue is uploaded, so one failed file does not stop the rest.
     */
    private class SetDocumentRequestListener implements PendingRequestListener<Document> {
        private String name;
        private String message;
        private Document.DocumentRequestType type;
        private Document doc;

        /**
         * Used for fresh uploads. No document is kept, so onRequestNotFound has nothing to
         * re-send.
         */
        public SetDocumentRequestListener(String name, String message, Document.DocumentRequestType type) {
            this.name = name;
            this.message = message;
            this.type = type;
        }

        /**
         * Used when re-attaching after recreation. The remembered document lets a vanished request
         * be uploaded again.
         */
        public SetDocumentRequestListener(String name, String message, Document.DocumentRequestType type, Document doc) {
            this.name = name;
            this.message = message;
            this.type = type;
            this.doc = doc;
        }

        /**
         * Shows which file failed but still moves on to the next queued document.
         */
        @Override
        public void onRequestFailure(SpiceException e) {
            dismissDialogAndIssueNextRequest();
            Toast.makeText(ContactAddEditActivity.this, "Failed to upload " + name, Toast.LENGTH_SHORT).show();
        }

        /**
         * The server's document has its type set again from the listener, because the final step
         * chooses guid|name or guid by that type. The pending entry is removed under the returned
         * link id.
         */
        @Override
        public void onRequestSuccess(Document doc) {
            if (doc != null) {
                doc.setDocType(type);
                uploadedDocuments.add(doc);
                pendingDocuments.remove(doc.getDocumentID_LinkedFrom());
                Toast.makeText(ContactAddEditActivity.this, "Successfully uploaded " + doc.getName(), Toast.LENGTH_SHORT).show();
                dismissDialogAndIssueNextRequest();
                DevLogger.d(TAG, "Added document: " + doc.getGuid() + " to uploadedDocuments");
            }
        }

        /**
         * RoboSpice calls this when addListenerIfPending finds no running request for the cache
         * key. With a remembered document, the upload is sent again.
         */
        @Override
        public void onRequestNotFound() {
            DevLogger.d(TAG, "onRequestNotFound()");
            // the pending request is gone, so upload the remembered document again
            dismissProgressDialog();
            if (doc != null) {
                uploadPendingFiles(message, doc);
            }
        }

        /**
         * Dismisses the current file's dialog first; uploadPendingFiles then shows a new one if
         * another document is queued.
         */
        public void dismissDialogAndIssueNextRequest() {
            dismissProgressDialog();
            uploadPendingFiles(message, null);
        }
    }

    /**
     * Final company save after file values were written. Its success ends the chain with the
     * delete flag the server returned.
     */
    private class FinalSetCompanyRequestListener extends BasePendingRequestListener<Company> {
        private final String message;

        public FinalSetCompanyRequestListener(String message) {
            super(ContactAddEditActivity.this);
            this.message = message;
        }

        @Override
        protected void onRequestFailure(NetworkError e) {
            handleRequestFailure(e);
        }

        /**
         * The log text says Person although this listener handles a company result.
         */
        @Override
        public void onRequestSuccess(Company company) {
            DevLogger.d(TAG, "Finally " + "Person: " + company);
            setServerSuccess(message, company.isDelete());
        }
    }

    /**
     * Final person save after file values were written. Its success ends the chain with the delete
     * flag the server returned.
     */
    private class FinalSetPersonRequestListener extends BasePendingRequestListener<Person> {
        private final String message;

        public FinalSetPersonRequestListener(String message) {
            super(ContactAddEditActivity.this);
            this.message = message;
        }

        @Override
        protected void onRequestFailure(NetworkError e) {
            handleRequestFailure(e);
        }

        @Override
        public void onRequestSuccess(Person person) {
            DevLogger.d(TAG, "Finally " + "Person: " + person);
            setServerSuccess(message, person.isDelete());
        }
    }

    /**
     * Counts down the removal latch; only the last removal to finish starts the additions.
     */
    private class RemoveSubscriptionRequestListener extends BasePendingRequestListener<ResponseHolder> {
        /**
         * Holds the entity passed in and shadows the activity's mEntity, so the chain continues
         * with the same object it started with.
         */
        private Entity mEntity;
        private String mMessage;

        public RemoveSubscriptionRequestListener(Entity entity, String message) {
            super(ContactAddEditActivity.this);
            mEntity = entity;
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(ResponseHolder responseHolder) {
            // With three removals the count goes 3, 2, 1, 0. Only the call that reads 0 moves on,
            // so additions start exactly once.
            removeSubscriptionLatch.countDown();
            if (removeSubscriptionLatch.getCount() == 0) {
                addSubscriptionsIfAny(mEntity, mMessage);
            }
        }
    }

    /**
     * Counts down the addition latch; only the last addition to finish starts the file uploads.
     */
    private class SetSubscriptionRequestListener extends BasePendingRequestListener<ResponseHolder> {
        private Entity mEntity;
        private String mMessage;

        public SetSubscriptionRequestListener(Entity entity, String message) {
            super(ContactAddEditActivity.this);
            mEntity = entity;
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(ResponseHolder responseHolder) {
            // Same counting as the removal listener: only the last addition starts the uploads,
            // beginning with the next queued document.
            addSubscriptionLatch.countDown();
            if (addSubscriptionLatch.getCount() == 0) {
                uploadPendingFiles(mMessage, null);
            }
        }
    }
}
