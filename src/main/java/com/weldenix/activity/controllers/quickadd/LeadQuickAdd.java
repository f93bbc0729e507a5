/*
 * Builds one lead record, lets the user fill it in, and sends it to the server. onCreate creates
 * the record and, when arguments carry an employee, makes that employee the owner. onViewCreated
 * fills the widgets from the record and wires their changes back into it. onActivityResult writes
 * the client, contacts, assignee and description returned from child activities. onStart loads the
 * lead-stage groups for the spinner and binds the tags, so it relies on the views already being
 * created. saveItem checks the title, reads the estimated value and sends the record.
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
import com.weldenix.activity.data.network.requests.LeadStageGroupRequest;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.models.LeadStageGroup;
import com.weldenix.activity.network.holders.Tag;
import com.weldenix.activity.network.requests.SetLeadRequest;
import com.weldenix.activity.presentation.RichtextEditorActivity;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.widgets.CurrencyInput;
import com.weldenix.activity.widgets.EditTagView;
import com.weldenix.activity.widgets.EntityChooserTextView;
import com.weldenix.activity.widgets.NetworkSpinner;
import com.weldenix.activity.widgets.RemovableItemView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class LeadQuickAdd extends BaseQuickaddFragment {
    @SuppressWarnings("unused")
    private static final String TAG = LeadQuickAdd.class.getSimpleName();

    /**
     * Request codes tell the results apart in onActivityResult, so each value must stay distinct
     * within this fragment.
     */
    public static final int REQUEST_CODE_CLIENT = 1;
    public static final int REQUEST_CODE_ATTACHED_TO = 2;
    public static final int REQUEST_CODE_ASSIGNED_TO = 3;
    public static final int REQUEST_CODE_DESCRIPTION = 4;
    public static final int REQUEST_CODE_CONTACTS = 5;

    private TextView mTitle;
    private TextView mDescription;
    private EntityChooserTextView mClientChooser;
    private EntityChooserTextView mAssignedToChooser;
    private NetworkSpinner<LeadStageGroup> mLeadStageGroupSpinner;
    private CurrencyInput mEstimatedValue;
    private EditTagView mTagEditView;
    private LinearLayout mContactsContainer;

    /**
     * The one record that every widget listener and result handler reads from and writes to.
     */
    private LeadResponse mLead;

    @Override
    protected int getTitleResId() {
        return R.string.lead_add;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_menu_leads;
    }

    @Override
    protected int getColorResId() {
        return R.color.green_primary;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.quickadd_lead;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLead = new LeadResponse();

        // Arguments are optional. The "entity-object" parcelable becomes the owner, which later
        // fills in the assigned-to chooser.
        if (getArguments() != null) {
            Employee employee = getArguments().getParcelable("entity-object");
            mLead.setOwner(employee);
        }

    }

    @Override
    protected void saveItem() {
        // Focus is cleared again after the check. validateForm clears it first, so the name is
        // already current when it is checked.
        if (validateForm()) {
            saveToServer("Lead Saved");
        }else{
            Crouton.makeText(getActivity(), "Title is required", Style.ALERT).show();
        }
        mTitle.clearFocus();
    }

    private void saveToServer(String message) {
        mLead.prepareForServerTransfer();
        // The estimated value is read from the widget only at save time.
        mLead.setValue(mEstimatedValue.getNumericValue());
        mProgressDialogFragment = DialogUtil.showProgressDialog(getActivity());
        SetLeadRequest request = new SetLeadRequest(mLead);
        spiceManager.execute(request, new SetLeadRequestListener(message));
    }

    public boolean validateForm() {
        mTitle.clearFocus();
        return !TextUtils.isEmpty(mLead.getName());
    }

    @Override
    public void onStart() {
        super.onStart();

        LeadStageGroupRequest salesProcessRequest = new LeadStageGroupRequest();
        // The stage groups are requested on every start. The request's own cache key and -1L are
        // passed, and the listener fills the spinner when the result arrives.
        spiceManager.execute(salesProcessRequest, salesProcessRequest.getCacheKey(), -1L, new LeadStageGroupRequestListener());

        // mTagEditView is assigned in onViewCreated, so this call depends on the view being
        // created before onStart.
        mTagEditView.bind(mLead.getTags(), spiceManager, "Lead");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setStatusBarColor(R.color.green_darker);

        mTitle = (EditText) getView().findViewById(R.id.title);
        mTitle.setText(mLead.getName());
        mTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && TextUtils.isEmpty(mTitle.getText())) {
                    mTitle.setError(getResources().getString(R.string.required_field));
                }
                mLead.setName(mTitle.getText().toString());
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
                if (!TextUtils.isEmpty(mTitle.getText())) {
                    mTitle.setError(null);
                }
            }
        });

        mClientChooser = (EntityChooserTextView) getView().findViewById(R.id.client_chooser);
        mClientChooser.init(mLead.getRelation(), EntityChooserTextView.Type.EXTERNAL, 1, REQUEST_CODE_CLIENT, this, spiceManager);

        mContactsContainer = (LinearLayout) getView().findViewById(R.id.contacts_container);
        EntityChooserTextView mManage = (EntityChooserTextView) getView().findViewById(R.id.manage_contacts);
        // This local chooser opens a multi-select picker for contacts, with the result arriving
        // under REQUEST_CODE_CONTACTS.
        mManage.initMultiSelect(mLead.getContacts(), EntityChooserTextView.Type.ALL, REQUEST_CODE_CONTACTS, this);

        // One removable row is built for each contact that is non-null and not flagged for
        // deletion, and the list index is used as the row's id. For example, [A, B(delete), C]
        // gives rows for A with id 0 and C with id 2.
        if (mLead.getContacts() != null) {
            for (int i = 0; i < mLead.getContacts().size(); i++) {
                final Entity member = mLead.getContacts().get(i);
                if(member!=null && !member.delete){
                    final RemovableItemView rView =new RemovableItemView(getActivity(),i,member.getName());
                    rView.setRemovableItemViewListener(new RemovableItemView.RemovableItemViewListener(){
                        @Override
                        public void removeIconClicked(int id){
                            mContactsContainer.removeView(rView);
                            // Removing a row only flags its captured entity for deletion and
                            // leaves it in the list. Later rebuilds skip it.
                            member.delete = true;
                        }
                    });
                    mContactsContainer.addView(rView);
                }
            }
        }

        mAssignedToChooser = (EntityChooserTextView) getView().findViewById(R.id.assignedto_chooser);
        // The assignee is the record's owner, chosen from employees only.
        mAssignedToChooser.init(mLead.getOwner(), EntityChooserTextView.Type.EMPLOYEE, 1, REQUEST_CODE_ASSIGNED_TO, this, spiceManager);

        mLeadStageGroupSpinner = (NetworkSpinner<LeadStageGroup>) getView().findViewById(R.id.lsg_spinner);
        mLeadStageGroupSpinner.setNetworkSpinnerSelection(new NetworkSpinner.NetworkSpinnerSelectionListener() {
            @Override
            public void onSelection(int id) {
                // The id of the selected stage group is stored as the lead's sales process.
                mLead.setSalesProcess(id);
            }
        });

        mEstimatedValue = (CurrencyInput) getView().findViewById(R.id.estimated_value);
        mEstimatedValue.setValue(mLead.getValue());

        mTagEditView = (EditTagView) getView().findViewById(R.id.tag_view);
        mTagEditView.setTagsUpdateListener(new EditTagView.TagsUpdateListener() {
            @Override
            public void onTagsUpdated(List<Tag> newTags) {
                // Each update replaces the record's whole tag list.
                mLead.setTags(newTags);
            }
        });

        mDescription = (TextView) getView().findViewById(R.id.description);
        mDescription.setText(Html.fromHtml(mLead.getDescriptionHtml()));
        mDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LeadQuickAdd.this.getActivity(), RichtextEditorActivity.class);
                i.putExtra("edit_description", mLead.getDescriptionHtml());
                startActivityForResult(i, REQUEST_CODE_DESCRIPTION);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_CLIENT) {
                List<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
                // Only the first selection is kept, and an empty selection clears the client.
                if (selectedEntities.size() > 0) {
                    mLead.setRelation(selectedEntities.get(0));
                } else {
                    mLead.setRelation(null);
                }
                mClientChooser.bind(mLead.getRelation());
            } else if(requestCode == REQUEST_CODE_CONTACTS){
                ArrayList<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");

                // The returned selection replaces the whole contact list, and then the rows are
                // rebuilt. This loop repeats the one in onViewCreated, so any change to how rows
                // are built or removed must be made in both places.
                mLead.setContacts(selectedEntities);
                mContactsContainer.removeAllViews();
                if (mLead.getContacts() != null) {
                    for (int i = 0; i < mLead.getContacts().size(); i++) {
                        final Entity member = mLead.getContacts().get(i);
                        if(member!=null && !member.delete){
                            final RemovableItemView rView =new RemovableItemView(getActivity(),i,member.getName());
                            rView.setRemovableItemViewListener(new RemovableItemView.RemovableItemViewListener(){
                                @Override
                                public void removeIconClicked(int id){
                                    mContactsContainer.removeView(rView);
                                    member.delete = true;
                                }
                            });
                            mContactsContainer.addView(rView);
                        }
                    }
                }

            } else if (requestCode == REQUEST_CODE_ASSIGNED_TO) {
                List<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
                // Only the first selection becomes the owner, and an empty selection clears the
                // owner.
                if (selectedEntities.size() > 0) {
                    mLead.setOwner(selectedEntities.get(0));
                } else {
                    mLead.setOwner(null);
                }
                mAssignedToChooser.bind(mLead.getOwner());
            } else if (requestCode == REQUEST_CODE_DESCRIPTION) {
                // The editor returns the edited HTML under the same key it was given, and the text
                // is shown rendered.
                String resultHtml = data.getStringExtra("edit_description");
                mLead.setDescriptionHtml(resultHtml);
                mDescription.setText(Html.fromHtml(mLead.getDescriptionHtml()));
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mEstimatedValue.clearFocus();
    }

    /**
     * Loads the stage-group list for the spinner. On success the spinner is bound with the
     * record's current sales process, so the value already chosen stays selected. On failure the
     * base handler is used.
     */
    private class LeadStageGroupRequestListener extends BasePendingRequestListener<LeadStageGroup.List> {

        public LeadStageGroupRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            LeadQuickAdd.this.handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(LeadStageGroup.List leadStageGroups) {
            mLeadStageGroupSpinner.bind(mLead.getSalesProcess(), leadStageGroups);
        }
    }

    /**
     * Handles the lead save. On success it closes the progress dialog and the screen with the
     * given message, and on failure it uses the base handler.
     */
    private class SetLeadRequestListener extends BasePendingRequestListener<LeadResponse> {
        private String mMessage;

        public SetLeadRequestListener(String message) {
            super(getActivity());
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            LeadQuickAdd.this.handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(LeadResponse lead) {
            dismissProgressDialog();
            finishScreenAndNotify(mMessage);
        }
    }

}
