/*
 * Binds project's billing views to its fields and writes changes back as they happen.
 * onViewCreated looks the views up and then populateUI fills them and attaches listeners, so every
 * listener assumes initUIComponents has run first. Milestones live in a local list that
 * refreshBillingMilestones redraws and hands back to project after each redraw. The lead comes
 * from mLead, which onStart fetches over the network when project has a LeadID and
 * onActivityResult replaces when the selection screen returns. removeFocusFromViews lets the host
 * push pending field edits into project.
 */
package com.weldenix.activity.controllers.projects.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldenix.activity.Globals;
import com.weldenix.activity.R;
import com.weldenix.activity.ServerData;
import com.weldenix.activity.controllers.EditFormFragment;
import com.weldenix.activity.controllers.projects.ViewDetailsBase2;
import com.weldenix.activity.controllers.selectors.LeadSelectionActivity;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.EBillingType;
import com.weldenix.activity.models.ECommissionType;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.network.holders.BillingMilestone;
import com.weldenix.activity.network.requests.LeadRequest;
import com.weldenix.activity.util.CurrencyUtils;
import com.weldenix.activity.widgets.BillingMilestoneRemovable;
import com.weldenix.activity.widgets.CurrencyInput;
import com.weldenix.activity.widgets.LeadChooserTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the billing side of project: budget, billing model, fixed price, milestones, lead and
 * commission. Every edit is written straight into project, either as it happens or when a field
 * loses focus.
 */
public class ProjectEditBillingsFragment extends ViewDetailsBase2 implements EditFormFragment, BillingMilestoneRemovable.RemovableItemViewListener {

    /**
     * Request code for the lead selection screen; onActivityResult only handles results carrying
     * this code.
     */
    public static final int REQUEST_CODE_LEAD = 1;
    private static final String TAG = ProjectEditBillingsFragment.class.getSimpleName();
    private CurrencyInput mBudget;
    /**
     * Lead shown in the chooser; null until the network fetch or a selection fills it, and set
     * back to null when the selection screen returns none.
     */
    private LeadResponse mLead;
    private LeadChooserTextView mLeadText;
    private LinearLayout billingContainer;
    private TextView addMilestone;
    /**
     * Local milestone list, kept across view rebuilds; project is handed this list on every
     * refresh.
     */
    private List<BillingMilestone> mBillingMilestones;
    private Spinner billingType;
    private Spinner commissionType;
    private RelativeLayout commissionValues;
    private EditText mCommissionValue;
    private TextView commissionValueLabel;
    private RelativeLayout billingFixedContainer;
    private CurrencyInput mBillingFixedValue;

    public ProjectEditBillingsFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();

        // The request manager may already be running; starting it only when it is stopped keeps a
        // repeated onStart from starting it twice.
        if (!spiceManager.isStarted()) {
            spiceManager.start(getActivity());
        }

        // A LeadID of 0 means no lead, so nothing is fetched.
        if (project.LeadID != 0) {
            //We have a leadNo
            LeadRequest request = new LeadRequest(project.LeadID);
            // The result arrives in GetLeadRequestListener, which binds it only if it still
            // matches project.LeadID.
            spiceManager.execute(request, request.getCacheKey(), request.getCacheDuration(), new GetLeadRequestListener());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.project_edit_billings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Order matters: populateUI uses every view that initUIComponents looks up.
        initUIComponents();
        populateUI();
    }

    private void initUIComponents() {
        mBudget = (CurrencyInput) getView().findViewById(R.id.budget);

        //Milestones
        billingContainer = (LinearLayout) getView().findViewById(R.id.billing_container);
        addMilestone = (TextView) getView().findViewById(R.id.milestones_add);
        addMilestone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new blank milestone is appended and the rows are rebuilt, which also hands the
                // grown list to project.
                BillingMilestone bm = new BillingMilestone();
                mBillingMilestones.add(bm);
                refreshBillingMilestones();
            }
        });

        billingType = (Spinner) getView().findViewById(R.id.spinner_billing_type);
        billingType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the adapter order set in populateUI: 0 fixed price, 1
                // milestone, 2 timesheet, 3 do not bill. Selecting position 1, for example, shows
                // the milestone rows and stores the Milestone id.
                toggleBillingType(position);
                if (position == 0) project.setBillingModel(EBillingType.FixedPrice.getId());
                else if (position == 1) project.setBillingModel(EBillingType.Milestone.getId());
                else if (position == 2) project.setBillingModel(EBillingType.Timesheet.getId());
                else if (position == 3) project.setBillingModel(EBillingType.DoNotBill.getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        billingFixedContainer = (RelativeLayout) getView().findViewById(R.id.billing_fixed_container);
        mBillingFixedValue = (CurrencyInput) getView().findViewById(R.id.billing_fixed_value);
        mBillingFixedValue.setOnValueChangeListener(new CurrencyInput.OnValueChangeListener() {
            @Override
            public void onValueChange(float value) {
                // The fixed price is stored on every value change, not only when the field loses
                // focus.
                project.setPrice(value);
            }
        });

        mLeadText = (LeadChooserTextView) getView().findViewById(R.id.lead_chooser);
        // mLead is still null on first creation; the chooser is bound again once the lead arrives.
        mLeadText.init(mLead, REQUEST_CODE_LEAD, this);

        commissionType = (Spinner) getView().findViewById(R.id.spinner_commission);

        commissionValues = (RelativeLayout) getView().findViewById(R.id.commission_values);
        mCommissionValue = (EditText) getView().findViewById(R.id.commission_value);
        commissionValueLabel = (TextView) getView().findViewById(R.id.commission_value_label);
    }

    private void launchLeadSelection(String[] titles, int[] types, LeadResponse selectedLead, int requestCode) {
        Intent leadIntent = new Intent(getActivity(), LeadSelectionActivity.class);
        leadIntent.putExtra("titles", titles);
        leadIntent.putExtra("types", types);
        leadIntent.putExtra("selection", selectedLead);
        startActivityForResult(leadIntent, requestCode);
    }

    private void populateUI() {
        mBudget.setValue(project.getBudget());
        mBudget.setOnValueChangeListener(new CurrencyInput.OnValueChangeListener() {
            @Override
            public void onValueChange(float value) {
                project.setBudget(value);
            }
        });

        // When focus leaves, the parsed value is written again, so project holds the number last
        // shown in the field.
        mBudget.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    project.setBudget(mBudget.getNumericValue());
                }
            }
        });

        // mBillingMilestones outlives the view. It is copied from project only the first time.
        // Later view builds reuse the local list, including entries flagged for deletion.
        if (mBillingMilestones == null) {
            mBillingMilestones = new ArrayList<>();

            // A null or empty project list leaves the local list empty and skips the redraw, so
            // project is not handed the list until the first add.
            if (project.getBillingMilestones() != null && project.getBillingMilestones().size() > 0) {
                mBillingMilestones.addAll(project.getBillingMilestones());
                refreshBillingMilestones();
            }
        } else {
            // A rebuilt view has a new, empty container, so the rows must be drawn again from the
            // kept list.
            refreshBillingMilestones();
        }

        mBillingFixedValue.setValue(project.getPrice());

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.weldenix_spinner_item, R.id.text);
        adapter.setDropDownViewResource(R.layout.weldenix_spinner_dropdown_item);
        // The adapter is attached before its items are added; notifyDataSetChanged then lets the
        // spinner show them.
        billingType.setAdapter(adapter);
        adapter.add(Globals.getInstance().getBillingType(EBillingType.FixedPrice.getId()));
        adapter.add(Globals.getInstance().getBillingType(EBillingType.Milestone.getId()));
        adapter.add(Globals.getInstance().getBillingType(EBillingType.Timesheet.getId()));
        adapter.add(Globals.getInstance().getBillingType(EBillingType.DoNotBill.getId()));
        adapter.notifyDataSetChanged();

        // Maps the stored billing model back to its adapter position; a model matching none of the
        // four makes no selection here.
        if (project.getBillingModel() == EBillingType.FixedPrice.getId()) {
            billingType.setSelection(0);
        } else if (project.getBillingModel() == EBillingType.Milestone.getId()) {
            billingType.setSelection(1);
        } else if (project.getBillingModel() == EBillingType.Timesheet.getId()) {
            billingType.setSelection(2);
        } else if (project.getBillingModel() == EBillingType.DoNotBill.getId()) {
            billingType.setSelection(3);
        }

        // mLead is only bound here when it was fetched before this view was built, as after a view
        // rebuild; otherwise the network listener binds it later.
        if (project.LeadID != 0) {
            if (mLead != null) {
                mLeadText.bind(mLead);
            }
        }

        // Set Commission Type
        ArrayAdapter<String> adapterCommission = new ArrayAdapter<>(getActivity(), R.layout.weldenix_spinner_item, R.id.text);
        adapterCommission.setDropDownViewResource(R.layout.weldenix_spinner_dropdown_item);
        commissionType.setAdapter(adapterCommission);
        commissionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                toggleCommissionView();
                // The position is stored directly as the commission type, so the adapter order
                // below must match the type numbers that setCommissionValue and
                // toggleCommissionView compare against.
                project.setCommissionType(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        adapterCommission.add(Globals.getInstance().getCommissionTypeString(ECommissionType.None.getType()));
        adapterCommission.add(Globals.getInstance().getCommissionTypeString(ECommissionType.FixedAmount.getType()));
        adapterCommission.add(Globals.getInstance().getCommissionTypeString(ECommissionType.Percentage.getType()));
        adapterCommission.notifyDataSetChanged();

        // The selection must be set before setCommissionValue, which formats by the selected
        // position; toggleCommissionView is called directly so the value row is right at once
        // instead of waiting for the spinner's listener.
        commissionType.setSelection(project.getCommissionType());
        toggleCommissionView();

        // With type None nothing is written, so the field keeps its inflated text.
        setCommissionValue(project.getCommissionValue());

        mCommissionValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                int type = commissionType.getSelectedItemPosition();

                // For a fixed amount, gaining focus turns the formatted text into a plain number
                // and selects it for editing; losing focus formats it as currency again and stores
                // it. A value of 12.5 is shown as 12.5 while editing and in currency form
                // afterwards.
                if (type == ECommissionType.FixedAmount.getType()) {
                    float value = CurrencyUtils.getNumericValue(mCommissionValue.getText().toString());
                    if (hasFocus) {
                        mCommissionValue.setText(String.valueOf(value));
                        mCommissionValue.selectAll();
                    } else {
                        mCommissionValue.setText(CurrencyUtils.formatCurrencyString(value));
                        project.setCommissionValue(value);
                    }
                } else if (type == ECommissionType.Percentage.getType()) {
                    // A percentage is stored only on blur and is never reformatted; the text 15 is
                    // stored as 15.0.
                    if (!hasFocus) {
                        try {
                            float value = Float.parseFloat(mCommissionValue.getText().toString());
                            project.setCommissionValue(value);
                        } catch (NumberFormatException e) {
                            // Empty or malformed input leaves the stored value unchanged
                        }
                    }
                }
            }
        });
    }

    private void setCommissionValue(float number) {
        // Reads the spinner position, so the commission type must be selected before this runs.
        int type = commissionType.getSelectedItemPosition();

        if (type == ECommissionType.FixedAmount.getType()) {
            mCommissionValue.setText(CurrencyUtils.formatCurrencyString(number));
        } else if (type == ECommissionType.Percentage.getType()) {
            mCommissionValue.setText(String.valueOf(number));
        }
    }

    private void toggleBillingType(int selection) {
        // Visibility follows the spinner's current position: fixed price shows only the price box,
        // milestone shows the rows and the add link, and timesheet or do not bill hide all three.
        int type = billingType.getSelectedItemPosition();
        if (type == 3) {
            billingContainer.setVisibility(View.GONE);
            addMilestone.setVisibility(View.GONE);
            billingFixedContainer.setVisibility(View.GONE);
        } else if (type == 2) {
            billingContainer.setVisibility(View.GONE);
            addMilestone.setVisibility(View.GONE);
            billingFixedContainer.setVisibility(View.GONE);
        } else if (type == 0) {
            billingContainer.setVisibility(View.GONE);
            addMilestone.setVisibility(View.GONE);
            billingFixedContainer.setVisibility(View.VISIBLE);
        } else if (type == 1) {
            billingContainer.setVisibility(View.VISIBLE);
            addMilestone.setVisibility(View.VISIBLE);
            billingFixedContainer.setVisibility(View.GONE);
        }
    }

    private void toggleCommissionView() {
        int type = commissionType.getSelectedItemPosition();
        // None hides the value row. Fixed amount labels it with the server's currency symbol and
        // allows decimals; percentage labels it % and uses plain number input without the decimal
        // flag.
        if (type == ECommissionType.None.getType()) {
            commissionValues.setVisibility(View.GONE);
        } else if (type == ECommissionType.FixedAmount.getType()) {
            commissionValues.setVisibility(View.VISIBLE);
            commissionValueLabel.setText(ServerData.get().getCurrencySymbol());
            mCommissionValue.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        } else if (type == ECommissionType.Percentage.getType()) {
            commissionValues.setVisibility(View.VISIBLE);
            commissionValueLabel.setText("%");
            mCommissionValue.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled selection changes nothing, so a previously chosen lead stays.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CODE_LEAD) {
            LeadResponse result = data.getParcelableExtra("selection");
            // The lead is cleared first so that a result without a selection leaves project with
            // no lead and a LeadID of 0.
            project.LeadID = 0;
            mLead = null;
            if (result != null) {
                mLead = result;
                project.LeadID = mLead.getLeadID();
            }
            mLeadText.bind(mLead);
        }
    }

    @Override
    public void removeIconClicked(BillingMilestone billingMilestone) {
        // The milestone is flagged rather than removed from the list. It stays in the list handed
        // to project, and only its row disappears.
        billingMilestone.setDelete(true);
        // The rebuild also hands the list, flagged entry included, back to project.
        refreshBillingMilestones();
    }

    private void refreshBillingMilestones() {
        billingContainer.removeAllViews();
        // Rows keep x, the index in the full list, so flagged entries leave gaps: with three
        // milestones and the middle one flagged, the rows get indices 0 and 2.
        for (int x = 0; x < mBillingMilestones.size(); x++) {
            BillingMilestone billingMilestone = mBillingMilestones.get(x);
            if (billingMilestone.isDelete()) continue;
            BillingMilestoneRemovable removable = new BillingMilestoneRemovable(getActivity(), x, billingMilestone);
            removable.setRemovableItemViewListener(this);
            billingContainer.addView(removable);
        }
        // Every rebuild writes the list back to project, so adds and removals reach the project
        // immediately.
        project.setBillingMilestones(mBillingMilestones);
    }

    /**
     * Clearing focus fires the blur listeners that commit the budget and commission value, so
     * pending text edits reach project. Every container child is a BillingMilestoneRemovable,
     * because only those are added.
     */
    @Override
    public void removeFocusFromViews() {
        mBudget.clearFocus();
        mCommissionValue.clearFocus();
        mBillingFixedValue.clearFocus();
        for(int i=0;i<billingContainer.getChildCount();i++) {
            BillingMilestoneRemovable removableItemView = (BillingMilestoneRemovable) billingContainer.getChildAt(i);
            removableItemView.clearChildrenFocus();
        }
    }

    /**
     * Receives the lead fetched in onStart.
     */
    private class GetLeadRequestListener extends BasePendingRequestListener<LeadResponse> {

        public GetLeadRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
        }

        @Override
        public void onRequestSuccess(LeadResponse leadResponse) {
            // The ID check drops a response for a lead that was replaced through the selection
            // screen before the fetch finished.
            if (leadResponse != null && leadResponse.getLeadID() == project.LeadID) {
                mLead = leadResponse;
                mLeadText.bind(mLead);
            }
        }
    }

}
