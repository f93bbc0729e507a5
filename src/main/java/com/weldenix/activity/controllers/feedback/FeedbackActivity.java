/*
 * Collects in-app feedback and submits it as a proposal built from a fixed server template. Setup
 * is a request chain that onCreate starts only when a stored email exists: the email resolves to
 * an admin id, the stored entity id resolves to an entity, and then the template's fields are
 * copied into mProposal with domain, email and name prefilled, and a FeedbackFragment is shown
 * with them. Save copies the fragment's text into the proposal, optionally uploads an attachment
 * first and records its guid and name on the screenshot field, then sends the proposal and
 * finishes once the user acknowledges. The admin SpiceManager carries most requests, the normal
 * one only the entity lookup, and both follow onStart/onStop.
 */
package com.weldenix.activity.controllers.feedback;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.SecureFragmentActivity;
import com.weldenix.activity.controllers.SpicedActivity;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.network.AdminRestService;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.network.holders.Document;
import com.weldenix.activity.network.holders.FileUploadConfig;
import com.weldenix.activity.network.holders.Proposal;
import com.weldenix.activity.network.holders.ProposalRequestHolder;
import com.weldenix.activity.network.holders.ResponseHolder;
import com.weldenix.activity.network.holders.SetDocumentRequestHolder;
import com.weldenix.activity.network.holders.Template;
import com.weldenix.activity.network.requests.CreateDocumentRequest;
import com.weldenix.activity.network.requests.EntityIdRequest;
import com.weldenix.activity.network.requests.EntityRequest;
import com.weldenix.activity.network.requests.SetProposalRequest;
import com.weldenix.activity.network.requests.TemplateRequest;
import com.weldenix.activity.presentation.dialogs.ErrorDialogFragment;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.dialogs.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class FeedbackActivity extends SecureFragmentActivity implements SpicedActivity {

    public static final String PROPOSAL_NAME = "Mobile Feedback: Android Bug";

    /**
     * Template field ids; the setField helpers and getField match them against each field's
     * getFieldID_CopiedFrom, while the template listener matches them against getFieldID.
     */
    public static final int FIELD_DOMAIN = 469169;
    public static final int FIELD_EMAIL = 469170;
    public static final int FIELD_ISSUE = 469171;
    public static final int FIELD_SUGGESTION = 469172;
    public static final int FIELD_SCREENSHOT = 469173;
    public static final int FIELD_OTHERS = 469174;
    public static final int FIELD_NAMES = 471047;
    private static final int FEEDBACK_TEMPLATE_ID = 147;

    private static final String TAG = FeedbackActivity.class.getSimpleName();
    protected int mId;
    /**
     * Two managers backed by different services; getSpiceManager exposes only the admin one.
     */
    protected SpiceManager spiceManager = new SpiceManager(AdminRestService.class);
    protected SpiceManager normalSpiceManager = new SpiceManager(RestService.class);
    private Proposal mProposal;
    private ProgressBar mProgressBar;
    private String mDomain;
    private String mEmail;
    private int mAdminId;
    private int mEntityId;
    private Entity mDomainEntity;
    private ProgressDialogFragment mProgressDialogFragment;
    private List<CustomField> mFields;

    private int getTitleResId() {
        return R.string.feedback;
    }

    private int getIconResId() {
        return R.drawable.ic_nav_feedback;
    }

    private int getColorResId() {
        return R.color.dashboard_primary;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_edit_simple);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults are an empty email and domain and an entity id of -1; with an empty email no
        // request is sent, so this code never adds a FeedbackFragment and save does nothing.
        mEmail = prefs.getString("pref_email", "");
        mDomain = prefs.getString("pref_domain_with_suffix", "");
        mEntityId = prefs.getInt("pref_entity_id", -1);
        initUIComponents();

        // Starts with template 147 and a fixed name but no fields; WebTemplateRequestListener
        // fills them in.
        mProposal = new Proposal(FEEDBACK_TEMPLATE_ID, PROPOSAL_NAME);
        mFields = new ArrayList<CustomField>();

        if (!TextUtils.isEmpty(mEmail)) {
            EntityIdRequest entityIdRequest = new EntityIdRequest(mEmail);
            spiceManager.execute(entityIdRequest, new EntityIdRequestListener());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The isStarted checks let onStart run repeatedly without starting a manager twice, and
        // onStop mirrors them.
        if (!spiceManager.isStarted()) {
            spiceManager.start(this);
        }
        if (!normalSpiceManager.isStarted()) {
            normalSpiceManager.start(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
        if (normalSpiceManager.isStarted()) {
            normalSpiceManager.shouldStop();
        }
    }

    private void initUIComponents() {
        mProgressBar = (ProgressBar) findViewById(R.id.pbar);
        mProgressBar.setVisibility(View.VISIBLE);
        ActionBar actionBar = getSupportActionBar();
        ViewHelper.configureActionBar(this, actionBar, getString(getTitleResId()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.quickadd, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.save:
                sendFeedback();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    private void sendFeedback() {
        saveToServer("Feedback Sent");
    }

    private void saveToServer(String message) {
        // Acts only when the content frame holds a FeedbackFragment, which this code adds only
        // after the template has loaded.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (f instanceof FeedbackFragment) {
            FeedbackFragment feedbackFragment = (FeedbackFragment) f;

            //Move data from UI to field
            setFieldValue(FIELD_ISSUE, feedbackFragment.getFeedbackDescription());
            // Each value is written only to the first field whose copied-from id matches; an id
            // absent from the template is skipped silently.
            setFieldValue(FIELD_SUGGESTION, feedbackFragment.getFeedbackSuggestion());
            setFieldValue(FIELD_OTHERS, feedbackFragment.getFeedbackOthers());

            // The progress dialog stays up across an attachment upload and is dismissed by either
            // failure listener or by proposal success.
            mProgressDialogFragment = ProgressDialogFragment.newInstance(
                    "Loading", "Saving data to server");
            mProgressDialogFragment.show(getSupportFragmentManager(), "progress-dialog");
            Document doc = feedbackFragment.getAttachment();
            // Without an attachment the proposal is sent at once; otherwise
            // CreateDocumentRequestListener calls saveFeedback after the upload succeeds.
            if (doc == null) {
                saveFeedback();
            } else {
                SetDocumentRequestHolder docRequestHolder = new SetDocumentRequestHolder(doc);
                docRequestHolder.initKey();
                CreateDocumentRequest createDocumentRequest = new CreateDocumentRequest(
                        docRequestHolder);
                spiceManager.execute(createDocumentRequest, new CreateDocumentRequestListener());
            }
        }
    }

    private void saveFeedback() {
        // After an upload the screenshot field already carries a config named after the document;
        // without one it is given an empty FileUploadConfig, so it has a config either way.
        CustomField customField = getField(FIELD_SCREENSHOT);
        if (customField.getFileUploadConfig() == null) {
            setFieldFileUploadConfigBlank(FeedbackActivity.FIELD_SCREENSHOT);
        }

        ProposalRequestHolder proposalRequestHolder = new ProposalRequestHolder(mProposal);
        SetProposalRequest proposalRequest = new SetProposalRequest(proposalRequestHolder);
        spiceManager.execute(proposalRequest, new SetProposalRequestListener());
    }

    @Override
    public SpiceManager getSpiceManager() {
        return spiceManager;
    }

    private void setFieldValue(int fieldId, String value) {
        // A linear scan shared by the helpers below: the first field whose copied-from id matches
        // wins and the rest are ignored.
        for (CustomField field : mProposal.getFields()) {
            if (field.getFieldID_CopiedFrom() == fieldId) {
                field.setValue(value);
                break;
            }
        }
    }

    private CustomField getField(int fieldId) {
        for (CustomField field : mProposal.getFields()) {
            if (field.getFieldID_CopiedFrom() == fieldId) {
                return field;
            }
        }
        // Null when no field of the proposal matches the id.
        return null;
    }

    private void setFieldFileUploadConfigName(int fieldId, String name) {
        for (CustomField field : mProposal.getFields()) {
            if (field.getFieldID_CopiedFrom() == fieldId) {
                field.setFileUploadConfig(new FileUploadConfig(name));
                break;
            }
        }
    }

    private void setFieldFileUploadConfigBlank(int fieldId) {
        for (CustomField field : mProposal.getFields()) {
            if (field.getFieldID_CopiedFrom() == fieldId) {
                field.setFileUploadConfig(new FileUploadConfig());
                break;
            }
        }
    }

    private class CreateDocumentRequestListener extends BasePendingRequestListener<Document> {

        public CreateDocumentRequestListener() {
            super(FeedbackActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            if (mProgressDialogFragment != null) {
                mProgressDialogFragment.dismiss();
            }
            DialogUtil.showNetworkErrorDialog(networkError, FeedbackActivity.this);
        }

        @Override
        public void onRequestSuccess(Document document) {
            // The uploaded document's guid becomes the screenshot field's value and its name goes
            // into that field's upload config.
            setFieldValue(FIELD_SCREENSHOT, document.getGuid());
            setFieldFileUploadConfigName(FIELD_SCREENSHOT, document.getName());
            saveFeedback();
        }
    }

    private class SetProposalRequestListener extends BasePendingRequestListener<Proposal> {

        public SetProposalRequestListener() {
            super(FeedbackActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            if (mProgressDialogFragment != null) {
                mProgressDialogFragment.dismiss();
            }
            DialogUtil.showNetworkErrorDialog(networkError, FeedbackActivity.this);
        }

        @Override
        public void onRequestSuccess(Proposal proposal) {
            // The dialog is dismissed before the acknowledgement is shown, and the activity closes
            // only once the user confirms it.
            if (mProgressDialogFragment != null) {
                mProgressDialogFragment.dismiss();
            }

            ErrorDialogFragment dialogFragment = DialogUtil.showAcknowledgementDialog(
                    getString(R.string.feedback_ack_title),
                    getString(R.string.feedback_ack_message), FeedbackActivity.this);
            dialogFragment.setListener(new ErrorDialogFragment.OnErrorDialogListener() {
                @Override
                public void onAcknowledge() {
                    finish();
                }
            });
        }
    }

    private class EntityRequestListener extends BasePendingRequestListener<Entity> {

        public EntityRequestListener() {
            super(FeedbackActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            DialogUtil.showNetworkErrorDialog(networkError, FeedbackActivity.this);
        }

        @Override
        public void onRequestSuccess(Entity entity) {
            // Kept for the name prefill in WebTemplateRequestListener; the template request is
            // only sent from here, so the entity is already set when that listener runs.
            mDomainEntity = entity;

            // mAdminId was set by EntityIdRequestListener before this request was issued, so the
            // relation uses the resolved admin id.
            Entity relationEntity = new Entity(mAdminId);
            mProposal.setRelation(relationEntity);

            TemplateRequest request = new TemplateRequest(FEEDBACK_TEMPLATE_ID);
            spiceManager.execute(request, new WebTemplateRequestListener());
        }
    }

    private class EntityIdRequestListener extends BasePendingRequestListener<ResponseHolder> {

        public EntityIdRequestListener() {
            super(FeedbackActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            DialogUtil.showNetworkErrorDialog(networkError, FeedbackActivity.this);
        }

        @Override
        public void onRequestSuccess(ResponseHolder responseHolder) {
            // The id comes back as a Double and is truncated to int, e.g. 42.0 becomes 42.
            Double adminIdValue = (Double) responseHolder.getResponse();
            mAdminId = adminIdValue.intValue();
            EntityRequest entityRequest = new EntityRequest(mEntityId);
            // Only this lookup goes through normalSpiceManager, using the entity id read from
            // preferences.
            normalSpiceManager.execute(entityRequest, new EntityRequestListener());
        }
    }

    private class WebTemplateRequestListener extends BasePendingRequestListener<Template> {

        public WebTemplateRequestListener() {
            super(FeedbackActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            DialogUtil.showNetworkErrorDialog(networkError, FeedbackActivity.this);
        }

        @Override
        public void onRequestSuccess(Template template) {
            // The progress bar shown since initUIComponents is hidden once the form can be built.
            mProgressBar.setVisibility(View.GONE);

            ArrayList<CustomField> fields = new ArrayList<CustomField>();
            // New CustomField objects copy id, name, question, flags, type and order from the
            // template; only the domain, email and names fields get a value here.
            for (CustomField field : template.getFields()) {
                CustomField cf = new CustomField(field.getFieldID(), field.getName(),
                        field.getQuestion(), field.getFlags());
                cf.setType(field.getType());
                cf.setQuestionOrder(field.getQuestionOrder());

                if (field.getFieldID() == FeedbackActivity.FIELD_DOMAIN) {
                    cf.setValue(mDomain);
                } else if (field.getFieldID() == FeedbackActivity.FIELD_EMAIL) {
                    cf.setValue(mEmail);
                } else if (field.getFieldID() == FeedbackActivity.FIELD_NAMES) {
                    String fullName = mDomainEntity.getName();
                    cf.setValue(fullName);
                }
                fields.add(cf);
            }
            mProposal.setFields(fields);
            FeedbackFragment feedbackFragment = new FeedbackFragment();
            Bundle args = new Bundle();
            // The fragment receives the proposal's field list under "proposal-fields"; on save,
            // values are written back into mProposal by id through setFieldValue.
            args.putParcelableArrayList("proposal-fields", mProposal
                    .getFields());
            feedbackFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                    feedbackFragment).commit();
        }
    }
}
