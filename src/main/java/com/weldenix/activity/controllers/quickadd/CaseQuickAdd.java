/*
 * A quick-add form that builds one new support case in mCase and sends it to the server on save.
 * onCreate creates the case, and onViewCreated wires the fields, whose listeners write changes
 * straight into mCase. onStart loads the status, category and default-owner data, and
 * onActivityResult takes values back from the chooser screens and the description editor. saveItem
 * validates the title and client, then sends a SetCaseRequest whose success listener closes the
 * screen with a message.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.controllers.BaseQuickaddFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.data.network.requests.EntryCustomStageRequest;
import com.weldenix.activity.models.EEntryFlags;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.network.holders.SupportCase;
import com.weldenix.activity.network.holders.SupportCaseType;
import com.weldenix.activity.network.holders.Tag;
import com.weldenix.activity.network.requests.EmployeeRequest;
import com.weldenix.activity.network.requests.SetCaseRequest;
import com.weldenix.activity.network.requests.SupportCaseTypesRequest;
import com.weldenix.activity.presentation.RichtextEditorActivity;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.widgets.EditTagView;
import com.weldenix.activity.widgets.EntityChooserTextView;
import com.weldenix.activity.widgets.EntryChooserTextView;
import com.weldenix.activity.widgets.NetworkSpinner;
import com.weldenix.activity.widgets.PrioritySpinner;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

public class CaseQuickAdd extends BaseQuickaddFragment {

    /**
     * Each chooser and the description editor is launched with its own code, and onActivityResult
     * uses the code to decide which field the returned data fills, so the codes must stay
     * distinct.
     */
    public static final int REQUEST_CODE_CLIENT = 1;
    public static final int REQUEST_CODE_ATTACHED_TO = 2;
    public static final int REQUEST_CODE_ASSIGNED_TO = 3;
    public static final int REQUEST_CODE_DESCRIPTION = 4;

    private static final String TAG = "CaseQuickAdd";

    /**
     * The one case being edited: the widget listeners, network listeners and activity results all
     * write into it, and saveToServer sends this same object.
     */
    private SupportCase mCase;
    private TextView mTitle;
    private EntityChooserTextView mClientChooser;
    private LinearLayout mContactsContainer;
    private EntryChooserTextView mAttachedTo;
    private EntityChooserTextView mAssignedTo;
    private NetworkSpinner<EntryCustomStage> mStatus;
    private PrioritySpinner mPrioritySpinner;
    private NetworkSpinner<SupportCaseType> mCategory;
    private EditTagView mTagEditView;
    private TextView mDescription;

    @Override
    protected int getTitleResId() {
        return R.string.case_add;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_menu_cases;
    }

    @Override
    protected int getColorResId() {
        return R.color.red_primary;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.quickadd_case;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCase = new SupportCase();
        // Marks the new entry as a support case before any field is filled in.
        mCase.setFlags(EEntryFlags.SupportCase.getType());

        // An optional "entity-object" argument preselects the assignee; when an owner is set here,
        // onStart skips fetching a default employee.
        Bundle b = getArguments();
        if (b != null) {
            Employee employee = b.getParcelable("entity-object");
            mCase.setOwner(employee);
        }
    }

    @Override
    protected void saveItem() {
        // Losing focus runs the title's focus listener, which copies the typed text into mCase, so
        // validation sees the current title rather than a stale one.
        mTitle.clearFocus();

        if (validateForm()) {
            // The message is carried by the request listener and passed to finishScreenAndNotify
            // only when the save succeeds.
            saveToServer("Case Saved");
        } else {
            Crouton.makeText(getActivity(), "Please fill in the required fields", Style.ALERT).show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setStatusBarColor(R.color.red_darker);
        mTitle = (EditText) getView().findViewById(R.id.title);
        mTitle.setText(mCase.getName());
        // The focus change is the only place the title text reaches mCase.setName; the name is
        // copied on every focus change, but the required-field error appears only when focus
        // leaves an empty title.
        mTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus && TextUtils.isEmpty(mTitle.getText())) {
                    mTitle.setError(getResources().getString(R.string.required_field));
                }

                mCase.setName(mTitle.getText().toString());
            }
        });
        // Only afterTextChanged does work: it removes the required-field error as soon as the
        // title is non-empty, without updating mCase.
        mTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(mTitle.getText())) {
                    mTitle.setError(null);
                }
            }
        });

        mClientChooser = (EntityChooserTextView) getView().findViewById(R.id.client_chooser);
        // The chooser starts from the case's current client and sends its pick back to this
        // fragment under REQUEST_CODE_CLIENT.
        mClientChooser.init(mCase.getRelation(), EntityChooserTextView.Type.EXTERNAL, 1, REQUEST_CODE_CLIENT, this, spiceManager);

        mAttachedTo = (EntryChooserTextView) getView().findViewById(R.id.attached_chooser);
        mAttachedTo.init(mCase.getParentEntry(), REQUEST_CODE_ATTACHED_TO, this);

        mAssignedTo = (EntityChooserTextView) getView().findViewById(R.id.assignedto_chooser);
        // Shows the owner set in onCreate, if any; a default owner fetched later in onStart is
        // bound by EmployeeRequestListener.
        mAssignedTo.init(mCase.getOwner(), EntityChooserTextView.Type.EMPLOYEE, 1, REQUEST_CODE_ASSIGNED_TO, this, spiceManager);

        mStatus = (NetworkSpinner<EntryCustomStage>) getView().findViewById(R.id.status_spinner);
        mStatus.setNetworkSpinnerSelection(new NetworkSpinner.NetworkSpinnerSelectionListener() {
            @Override
            public void onSelection(int id) {
                // The spinner reports only an id, which is stored as the case status.
                mCase.setStatus(id);
            }
        });

        mPrioritySpinner = (PrioritySpinner) getView().findViewById(R.id.priority);
        mPrioritySpinner.setPrioritySelectionListener(new PrioritySpinner.PrioritySelectionListener() {
            @Override
            public void onPrioritySelected(int id) {
                mCase.setPriority(id);
            }
        });

        mCategory = (NetworkSpinner<SupportCaseType>) getView().findViewById(R.id.category_spinner);
        mCategory.setNetworkSpinnerSelection(new NetworkSpinner.NetworkSpinnerSelectionListener() {
            @Override
            public void onSelection(int id) {
                // Unlike status, the category is stored as the full type object, looked up from
                // the selected id.
                mCase.setType(mCategory.getItemFromId(id));
            }
        });

        mTagEditView = (EditTagView) getView().findViewById(R.id.tag_view);
        mTagEditView.setTagsUpdateListener(new EditTagView.TagsUpdateListener() {
            @Override
            public void onTagsUpdated(List<Tag> newTags) {
                mCase.setTags(newTags);
            }
        });

        mDescription = (TextView) getView().findViewById(R.id.description);
        // The description is shown as rendered HTML; tapping opens the rich-text editor with the
        // current HTML, and the edited text returns under REQUEST_CODE_DESCRIPTION with the same
        // extra key.
        mDescription.setText(Html.fromHtml(mCase.getDescriptionHtml()));
        mDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RichtextEditorActivity.class);
                intent.putExtra("edit_description", mCase.getDescriptionHtml());
                startActivityForResult(intent, REQUEST_CODE_DESCRIPTION);
            }
        });
    }

    private void saveToServer(String message) {
        // The case is prepared for transfer just before it is wrapped in the request.
        mCase.prepareForServerTransfer();

        // The dialog is kept in the shared field so that SetCaseRequestListener can dismiss it
        // when the save succeeds.
        mProgressDialogFragment = DialogUtil.showProgressDialog(getActivity());

        SetCaseRequest request = new SetCaseRequest(mCase);
        spiceManager.execute(request, new SetCaseRequestListener(message));
    }

    public boolean validateForm() {

        // Clearing focus again flushes the title into mCase, so validateForm gives a current
        // answer even when called on its own. Both checks always run, so an empty title and a
        // missing client are flagged together.
        mTitle.clearFocus();
        boolean valid = true;

        // The form is invalid when the title is empty or no client is chosen. The error marker is
        // placed on each missing field.
        if (TextUtils.isEmpty(mCase.getName())) {
            mTitle.setError(getString(R.string.required_field));
            valid = false;
        }
        if (mCase.getRelation() == null) {
            mClientChooser.setError(getString(R.string.required_field));
            valid = false;
        }

        return valid;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Tags and priority are bound from mCase each time the fragment starts.
        mTagEditView.bind(mCase.getTags(), spiceManager, "Support_Case");
        mPrioritySpinner.bind(mCase.getPriority(), spiceManager);

        EntryCustomStageRequest caseRequest = new EntryCustomStageRequest("SupportCase");
        // Statuses are requested with the request's cache key and its results go to
        // ListSupportCaseStatusListener.
        spiceManager.execute(caseRequest, caseRequest.getCacheKey(), -1L, new ListSupportCaseStatusListener());

        // The default owner is fetched by mEntityId only when no owner came in through the
        // arguments.
        if (mCase.getOwner() == null) {
            EmployeeRequest employeeRequest = new EmployeeRequest(mEntityId);
            spiceManager.execute(employeeRequest, employeeRequest.getCacheKey(), employeeRequest.getCacheDuration(), new EmployeeRequestListener());
        }

        SupportCaseTypesRequest categoryRequest = new SupportCaseTypesRequest();
        // Categories are requested without a cache key, and the listener adds a default entry in
        // front of them.
        spiceManager.execute(categoryRequest, new SupportCaseTypesRequestListener());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, so cancelling a chooser keeps the earlier
        // value.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_CLIENT) {
                List<Entity> entities = data.getParcelableArrayListExtra("selection");

                // Only the first selected entity is used. An empty selection clears the client,
                // and the required-field error is removed only when a client is actually chosen.
                if (entities.size() > 0) {
                    mCase.setRelation(entities.get(0));
                    mClientChooser.setError(null);
                } else {
                    mCase.setRelation(null);
                }

                // Rebinding makes the chooser show what mCase now holds, including a cleared
                // value.
                mClientChooser.bind(mCase.getRelation());
            } else if (requestCode == REQUEST_CODE_ATTACHED_TO) {
                EntrySearchResponse entry = data.getParcelableExtra("selection");

                // A null selection leaves the previous parent in place; otherwise both the parent
                // id and the parent object are set.
                if (entry != null) {
                    mCase.setEntryID_Parent(entry.EntryID);
                    mCase.setParentEntry(entry);
                }

                mAttachedTo.bind(mCase.getParentEntry());
            } else if (requestCode == REQUEST_CODE_ASSIGNED_TO) {
                List<Entity> entities = data.getParcelableArrayListExtra("selection");

                // Same single-pick rule as the client: the first entity becomes owner, and an
                // empty selection clears it.
                if (entities.size() > 0) {
                    mCase.setOwner(entities.get(0));
                } else {
                    mCase.setOwner(null);
                }

                mAssignedTo.bind(mCase.getOwner());
            } else if (requestCode == REQUEST_CODE_DESCRIPTION) {
                String resultHtml = data.getStringExtra("edit_description");

                // The editor's result replaces the description and the view is re-rendered from
                // it.
                mCase.setDescriptionHtml(resultHtml);
                mDescription.setText(Html.fromHtml(mCase.getDescriptionHtml()));
            }
        }
    }

    /**
     * Binds the loaded statuses to the spinner and preselects the case's current status.
     */
    private class ListSupportCaseStatusListener extends BasePendingRequestListener<EntryCustomStage.List> {

        public ListSupportCaseStatusListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(EntryCustomStage.List entryCustomStages) {
            mStatus.bind(mCase.getStatus(), entryCustomStages);
        }
    }

    /**
     * Handles the save response; mMessage is the text shown once the case is stored.
     */
    private class SetCaseRequestListener extends BasePendingRequestListener<SupportCase> {

        private String mMessage;

        public SetCaseRequestListener(String message) {
            super(getActivity());
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(SupportCase supportCase) {
            // The progress dialog is closed before the screen finishes and shows the message.
            dismissProgressDialog();
            finishScreenAndNotify(mMessage);
        }
    }

    private class EmployeeRequestListener extends BasePendingRequestListener<Employee> {

        public EmployeeRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Employee employee) {
            // The fetched employee becomes both the case owner and the value shown in the
            // assigned-to chooser.
            mCase.setOwner(employee);
            mAssignedTo.bind(employee);
        }
    }

    private class SupportCaseTypesRequestListener extends BasePendingRequestListener<SupportCaseType.List> {
        public SupportCaseTypesRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(SupportCaseType.List supportCaseTypesList) {
            // A null response is replaced by an empty list, so the default type can still be
            // inserted and the spinner always has at least one entry. For example, three types
            // from the server give four spinner entries, with the default first.
            if (supportCaseTypesList == null) {
                supportCaseTypesList = new SupportCaseType.List();
            }

            supportCaseTypesList.add(0, SupportCaseType.getDefault());

            mCategory.bind(mCase.getType(), supportCaseTypesList);
        }
    }
}
