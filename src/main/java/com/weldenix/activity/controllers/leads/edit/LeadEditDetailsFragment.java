/*
 * Builds the editable lead details form and writes every change straight back onto the inherited
 * mLead. onCreate reads the sales process and priority lists from the arguments, and onViewCreated
 * binds each widget to the matching lead value. Chooser widgets open selection screens under the
 * request codes below; onActivityResult copies the returned "selection" onto mLead and rebinds the
 * widget. Choosing a sales process rebinds the stage spinner to that process's stages. The
 * estimated value reaches mLead only in removeFocusFromViews, so the caller must call it before
 * reading the lead.
 */
package com.weldenix.activity.controllers.leads.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenix.activity.FixedData;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.EditFormFragment;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.LeadStageGroup;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.CurrencyInput;
import com.weldenix.activity.widgets.DateChooserTextView;
import com.weldenix.activity.widgets.EntityChooserDecorator;
import com.weldenix.activity.widgets.EntityChooserTextView;
import com.weldenix.activity.widgets.NetworkSpinner;
import com.weldenix.activity.widgets.PrioritySpinner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LeadEditDetailsFragment extends LeadBaseEditFragment implements EditFormFragment {
    private static final String TAG = LeadEditDetailsFragment.class.getSimpleName();

    /**
     * Argument keys under which the caller passes the priority and sales process lists as
     * parcelable array lists.
     */
    public static final String ARGS_PRIORITIES = "prioritieslist";
    public static final String ARGS_LEAD_STAGE_GROUP_LIST = "lsglist";

    /**
     * Each chooser starts its selection screen with one of these codes, and onActivityResult uses
     * the code to tell which lead field the returned selection belongs to, so the four values must
     * stay distinct.
     */
    public static final int REQUEST_CODE_AGENT = 1;
    public static final int REQUEST_CODE_CONTACTS = 2;
    public static final int REQUEST_CODE_REFERRED_BY = 3;
    public static final int REQUEST_CODE_CONTACT = 4;

    //region Member variables
    private EntityChooserTextView mAgent;
    /**
     * Turns the manage_employees text view into a multi-entity chooser for the lead's contacts; it
     * is rebound with each new selection so the next chooser opens with the current list.
     */
    private EntityChooserDecorator mManage;
    /**
     * Lists the chosen contacts; it is rebuilt from mLead.getContacts() when the form is set up
     * and again after each contacts result.
     */
    private LinearLayout mContactsAtContactContainer;
    private EntityChooserTextView mReferredBy;
    private EntityChooserTextView mContact;
    private EditText mSource;
    private CurrencyInput mEstimatedValue;
    private NetworkSpinner mSalesProcess;
    private NetworkSpinner mStageSpinner;
    private PrioritySpinner mPrioritySpinner;
    private NetworkSpinner mStatusSpinner;
    private DateChooserTextView mDeliveryDate;
    private DateChooserTextView mCloseDate;

    /**
     * Both lists come only from the arguments; without arguments they stay null and are passed to
     * bind unchanged.
     */
    private ArrayList<EntryCustomStage> mPriorities;
    private ArrayList<LeadStageGroup> mSalesProcessses;
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mSalesProcessses = getArguments().getParcelableArrayList(ARGS_LEAD_STAGE_GROUP_LIST);
            mPriorities = getArguments().getParcelableArrayList(ARGS_PRIORITIES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lead_edit_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // initUIComponents looks widgets up through getView(), which returns the inflated layout
        // only once onCreateView has returned, so setup runs here and not in onCreate.
        initUIComponents();
    }

    private void initUIComponents() {
        mAgent = (EntityChooserTextView) getView().findViewById(R.id.agent_chooser);
        // Binds the current owner, limits the choice to PERSON entities and routes the result back
        // to this fragment under REQUEST_CODE_AGENT.
        mAgent.init(
                mLead.getOwner(),
                EntityChooserTextView.Type.PERSON,
                1,
                REQUEST_CODE_AGENT,
                this,
                getSpiceManagerFromActivity());

        mContactsAtContactContainer = (LinearLayout) getView().findViewById(R.id.cac_container);
        TextView manageEmployees = (EntityChooserTextView) getView().findViewById(R.id.manage_employees);
        mManage = new EntityChooserDecorator(manageEmployees,
                mLead.getContacts(),
                EntityChooserDecorator.Type.ALL,
                REQUEST_CODE_CONTACTS,
                this);
        // Fills the contacts container with the lead's current contacts before any chooser result
        // arrives.
        ViewHelper.reloadEntityContainer(mContactsAtContactContainer,
                mLead.getContacts(),
                getActivity());

        mReferredBy = (EntityChooserTextView) getView().findViewById(R.id.referredby_chooser);
        mReferredBy.init(
                mLead.getReferrer(),
                EntityChooserTextView.Type.ALL,
                1,
                REQUEST_CODE_REFERRED_BY,
                this,
                getSpiceManagerFromActivity());

        mContact = (EntityChooserTextView) getView().findViewById(R.id.contact_chooser);
        mContact.init(
                mLead.getRelation(),
                EntityChooserTextView.Type.ALL,
                1,
                REQUEST_CODE_CONTACT,
                this,
                getSpiceManagerFromActivity());

        mSource = (EditText) getView().findViewById(R.id.source_value);
        mSource.setText(mLead.getSource());
        // The source is copied onto the lead only when focus changes, not on each keystroke;
        // removeFocusFromViews clears focus so that the last typed text is saved.
        mSource.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                TextView tv = (TextView) view;
                mLead.setSource(tv.getText().toString());
            }
        });

        mEstimatedValue = (CurrencyInput) getView().findViewById(R.id.estimated_value);
        // The value is only displayed here; it is copied back onto the lead in
        // removeFocusFromViews.
        mEstimatedValue.setValue(mLead.getValue());

        mSalesProcess = (NetworkSpinner) getView().findViewById(R.id.sales_process_spinner);
        mSalesProcess.bind(mLead.getSalesProcess(),
                           mSalesProcessses);
        mSalesProcess.setSelectItemById(mLead.getSalesProcess());
        // On a new process, the process id is stored first so that updateLeadStage rebinds the
        // stage spinner to the stages of the process now selected.
        mSalesProcess.setNetworkSpinnerSelection(new NetworkSpinner.NetworkSpinnerSelectionListener() {
            @Override
            public void onSelection(int id) {
                mLead.setSalesProcess(id);
                updateLeadStage();
            }
        });

        mStageSpinner = (NetworkSpinner) getView().findViewById(R.id.stage_spinner);
        // This must run after mSalesProcess is bound and mStageSpinner is assigned, because it
        // reads the selected process and binds its stages into the stage spinner.
        updateLeadStage();
        mStageSpinner.setNetworkSpinnerSelection(new NetworkSpinner.NetworkSpinnerSelectionListener() {
            @Override
            public void onSelection(int id) {
                // The chosen stage id is stored as the lead's probability percent, the same value
                // updateLeadStage passes as the stage spinner's current selection.
                mLead.setProbabilityPercent(id);
            }
        });

        mStatusSpinner = (NetworkSpinner) getView().findViewById(R.id.status_spinner);
        // Status choices come from the shared FixedData lead status list, not from the arguments.
        mStatusSpinner.bind(mLead.getStatus(), FixedData.get().getLeadStatusList());
        mStatusSpinner.setNetworkSpinnerSelection(new NetworkSpinner.NetworkSpinnerSelectionListener() {
            @Override
            public void onSelection(int id) {
                mLead.setStatus(id);
            }
        });

        mDeliveryDate = (DateChooserTextView) getView().findViewById(R.id.delivery_date);
        // The server date string is turned into a Date for the picker, and onDateSet stores the
        // picked date on the lead as the String it receives.
        Date du = DateTimeUtils2.serverToDate(mLead.getEstimatedDeliveryDate());
        mDeliveryDate.init(du,
                "d-MMM-yyyy",
                this);
        mDeliveryDate.setDateChooserListener(new DateChooserTextView.DateChooserListener() {
            @Override
            public void onDateSet(String date) {
                mLead.setEstimatedDeliveryDate(date);
            }
        });

        mCloseDate = (DateChooserTextView) getView().findViewById(R.id.close_date);
        Date cd = DateTimeUtils2.serverToDate(mLead.getEstimatedMaturityDate());
        mCloseDate.init(cd,
                "d-MMM-yyyy",
                this);
        mCloseDate.setDateChooserListener(new DateChooserTextView.DateChooserListener() {
            @Override
            public void onDateSet(String date) {
                mLead.setEstimatedMaturityDate(date);
            }
        });

        mPrioritySpinner = (PrioritySpinner) getView().findViewById(R.id.priority_spinner);
        mPrioritySpinner.setPrioritySelectionListener(new PrioritySpinner.PrioritySelectionListener() {
            @Override
            public void onPrioritySelected(int priorityId) {
                mLead.setPriority(priorityId);
            }
        });
        // Priorities come from the arguments; the listener is attached before bind, the reverse of
        // the other spinners.
        mPrioritySpinner.bind(mLead.getPriority(), mPriorities);
    }

    /**
     * When no sales process is selected, for example because the list is empty or null, the stage
     * spinner keeps whatever it was last bound to. Otherwise the selected LeadStageGroup's stages
     * are bound, with the lead's probability percent as the current item.
     */
    private void updateLeadStage() {
        if (mSalesProcess.getSelectedItem() != null) {
            LeadStageGroup stageGroup = (LeadStageGroup) mSalesProcess.getSelectedItem();
            mStageSpinner.bind(mLead.getProbabilityPercent(), stageGroup.getStages());
        }
    }

    //region On Activity result handling
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Any other result code, such as the user backing out, leaves the lead and the widgets
        // unchanged.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == REQUEST_CODE_CONTACT) {
                // A single-choice result: the first returned entity becomes the relation, an empty
                // list clears it, and the chooser is rebound to show the new value.
                List<Entity> selEntities = data.getParcelableArrayListExtra("selection");
                if (selEntities.size() > 0) {
                    mLead.setRelation(selEntities.get(0));
                }
                else {
                    mLead.setRelation(null);
                }
                mContact.bind(mLead.getRelation());
            }
            else if(requestCode == REQUEST_CODE_REFERRED_BY) {
                List<Entity> selEntities = data.getParcelableArrayListExtra("selection");
                if (selEntities.size() > 0) {
                    mLead.setReferrer(selEntities.get(0));
                }
                else {
                    mLead.setReferrer(null);
                }
                mReferredBy.bind(mLead.getReferrer());
            }
            else if(requestCode == REQUEST_CODE_CONTACTS) {
                // The contact list is replaced as a whole by the returned list; the container is
                // then rebuilt and the decorator rebound so that both show the same contacts.
                ArrayList<Entity> selEntities =
                        data.getParcelableArrayListExtra("selection");
                mLead.setContacts(selEntities);
                ViewHelper.reloadEntityContainer(mContactsAtContactContainer,
                        mLead.getContacts(),
                        getActivity());
                mManage.bind(selEntities);
            }
            else if(requestCode == REQUEST_CODE_AGENT) {
                // As with the contact and referrer results, the first entity becomes the owner and
                // an empty selection clears it.
                List<Entity> selEntities = data.getParcelableArrayListExtra("selection");
                if (selEntities.size() > 0) {
                    mLead.setOwner(selEntities.get(0));
                }
                else {
                    mLead.setOwner(null);
                }
                mAgent.bind(mLead.getOwner());
            }
        }
    }
    //endregion

    //region Validation

    @Override
    public void removeFocusFromViews() {
        // Clearing focus fires the source field's focus listener, which saves the typed text onto
        // the lead.
        mSource.clearFocus();

        mEstimatedValue.clearFocus();
        // Copies the numeric estimated value onto the lead; this is the only place the form writes
        // it.
        mLead.setValue(mEstimatedValue.getNumericValue());
    }

    //endregion
}
