/*
 * Edits a support case's lead, parent entry, person, company, assignee, status, priority and
 * deadline. onCreate reads the priority and status option lists from the arguments. onViewCreated
 * binds each chooser and spinner to the case's current values. Spinner listeners write choices
 * straight into the case. Each chooser opens a picker with its own request code, and
 * onActivityResult routes each RESULT_OK answer back to both the case and the matching view. The
 * deadline differs: it is written into the case only in removeFocusFromViews, from the switch
 * state and the date/time manager.
 */
package com.weldenix.activity.controllers.cases.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.weldenix.activity.R;
import com.weldenix.activity.controllers.EditFormFragment;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.presentation.presenters.DateTimeViewManager;
import com.weldenix.activity.widgets.DateChooserTextView;
import com.weldenix.activity.widgets.EntityChooserTextView;
import com.weldenix.activity.widgets.EntryChooserTextView;
import com.weldenix.activity.widgets.LeadChooserTextView;
import com.weldenix.activity.widgets.NetworkSpinner;
import com.weldenix.activity.widgets.PrioritySpinner;
import com.weldenix.activity.widgets.TimeChooserTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CaseEditDetailsFragment extends CaseBaseEditFragment implements EditFormFragment {

	private static final String TAG = "CaseEditDetailsFragment";


	/**
	 * onActivityResult uses these codes to tell which chooser a result belongs to, so each must
	 * stay distinct within this fragment.
	 */
	public static final int REQUEST_CODE_LEAD = 1;
	public static final int REQUEST_CODE_ATTACHED_TO = 2;
	public static final int REQUEST_CODE_PERSON = 3;
	public static final int REQUEST_CODE_COMPANY = 4;
	public static final  int REQUEST_CODE_ASSIGNED_TO = 5;

	private LeadChooserTextView mLeadText;
	private EntryChooserTextView mAttachedTo;
	private EntityChooserTextView mPerson;
	private EntityChooserTextView mCompany;
	private EntityChooserTextView mAssignedTo;
	private PrioritySpinner mPrioritySpinner;
	private NetworkSpinner mStatusSpinner;

	/**
	 * These keys carry the option lists as parcelable array lists. If the arguments are missing,
	 * both lists stay null and are passed to the spinners as they are.
	 */
	public static final String ARGS_KEY_CASE_PRIORITY_LIST = "priorities-list";
	private ArrayList<EntryCustomStage> mCasePriorities;
	public static final String ARGS_KEY_CASE_STATUS_LIST = "status-list";
	private ArrayList<EntryCustomStage> mCaseStatusList;

	private LinearLayout mDeadlineContainer;
	private SwitchCompat mSwitchDeadline;
	private DateTimeViewManager mDateTimeViewManagerDeadline;
	private DateChooserTextView mDeadlineDateView;
	private TimeChooserTextView mDeadlineTimeView;
	private Date mTempDeadline;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mCasePriorities = getArguments().getParcelableArrayList(ARGS_KEY_CASE_PRIORITY_LIST);
			mCaseStatusList = getArguments().getParcelableArrayList(ARGS_KEY_CASE_STATUS_LIST);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.case_edit_details, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The views are looked up here rather than in onCreateView because initUIComponents relies
		// on getView(), which only returns the layout once onCreateView has returned it.
		initUIComponents();
	}

	private void initUIComponents() {
		mLeadText = (LeadChooserTextView) getView().findViewById(R.id.lead_chooser);
		mLeadText.init(mCase.getLeadObject(), REQUEST_CODE_LEAD, this);

		mAttachedTo = (EntryChooserTextView) getView().findViewById(R.id.attached_chooser);
		mAttachedTo.init(mCase.getParentEntry(), REQUEST_CODE_ATTACHED_TO, this);

		mPerson = (EntityChooserTextView) getView().findViewById(R.id.person_chooser);
		// Person, company and assignee share one chooser class. They differ only by Type
		// (EXTERNAL, COMPANY, INTERNAL) and by request code.
		mPerson.init(mCase.getRelation(), EntityChooserTextView.Type.EXTERNAL, 1,REQUEST_CODE_PERSON, this, getSpiceManagerFromActivity());

		mCompany = (EntityChooserTextView) getView().findViewById(R.id.company_chooser);
		mCompany.init(mCase.getCompany(), EntityChooserTextView.Type.COMPANY, 1,REQUEST_CODE_COMPANY, this, getSpiceManagerFromActivity());

		mAssignedTo = (EntityChooserTextView) getView().findViewById(R.id.assignedto_chooser);
		mAssignedTo.init(mCase.getOwner(), EntityChooserTextView.Type.INTERNAL, 1,REQUEST_CODE_ASSIGNED_TO, this, getSpiceManagerFromActivity());

		mStatusSpinner = (NetworkSpinner) getView().findViewById(R.id.status_spinner);
		mStatusSpinner.bind(mCase.getStatus(), mCaseStatusList);
		// Status and priority selections go into the case immediately, unlike the deadline.
		mStatusSpinner.setNetworkSpinnerSelection(new NetworkSpinner.NetworkSpinnerSelectionListener() {
			@Override
			public void onSelection(int id) {
				mCase.setStatus(id);
			}
		});

		mDeadlineContainer = (LinearLayout) getView().findViewById(R.id.deadline_container);

		mDeadlineDateView = (DateChooserTextView) getView().findViewById(
				R.id.date_due);
		mDeadlineTimeView = (TimeChooserTextView) getView().findViewById(
				R.id.time_due);
		// The manager is seeded with the case's due-date string and drives both the date and time
		// views. removeFocusFromViews later reads its server-format value.
		mDateTimeViewManagerDeadline = new DateTimeViewManager(
				mDeadlineDateView, mDeadlineTimeView, mCase.getDateDueString(),
				this);
		mTempDeadline = mDateTimeViewManagerDeadline.getDate();
		updateDeadlineData();
		mSwitchDeadline = (SwitchCompat) getView().findViewById(R.id.switch_deadline);

		// The switch starts on only when the case has a non-empty due date. For example, a null or
		// "" due date leaves the switch off and the date/time container hidden.
		boolean isChecked = !TextUtils.isEmpty(mCase.getDateDue()) ;
		mSwitchDeadline.setChecked(isChecked);
		updateDeadlineContainer(isChecked);
		mSwitchDeadline
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						// Toggling only shows or hides the container. The case's due date changes
						// only in removeFocusFromViews.
						updateDeadlineContainer(isChecked);
					}
				});

		mPrioritySpinner = (PrioritySpinner) getView().findViewById(R.id.priority_spinner);
		mPrioritySpinner.bind(mCase.getPriority(), mCasePriorities);
		mPrioritySpinner.setPrioritySelectionListener(new PrioritySpinner.PrioritySelectionListener() {
			@Override
			public void onPrioritySelected(int id) {
				mCase.setPriority(id);
			}
		});
	}

	private void updateDeadlineContainer(boolean isChecked) {
		if(isChecked) {
			mDeadlineContainer.setVisibility(LinearLayout.VISIBLE);
		}else{
			// GONE rather than INVISIBLE, so the hidden deadline rows take up no space.
			mDeadlineContainer.setVisibility(LinearLayout.GONE);
		}
	}

	private void updateDeadlineData() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == REQUEST_CODE_LEAD) {
				LeadResponse leadResponse = (LeadResponse) data.getParcelableExtra("selection");
				// The lead ID and object are reset first, so an empty selection clears the lead. A
				// lead with ID 42, for example, ends up as setLeadID(42) plus the object. The view
				// is then rebound with the possibly null response.
				mCase.setLeadID(0);
				mCase.setLeadObject(null);
				if (leadResponse != null) {
					mCase.setLeadObject(leadResponse);
					mCase.setLeadID(leadResponse.getLeadID());
				}
				mLeadText.bind(leadResponse);
			} else if (requestCode == REQUEST_CODE_ATTACHED_TO) {
				EntrySearchResponse entry = data.getParcelableExtra("selection");
				// Unlike the lead, a null entry keeps the case's existing parent entry and ID,
				// while the view is still bound with null.
				if (entry != null) {
					mCase.setEntryID_Parent(entry.EntryID);
					mCase.setParentEntry(entry);
				}
				mAttachedTo.bind(entry);
			} else if (requestCode == REQUEST_CODE_PERSON) {
				List<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
				// Only the first selected entity is kept, and an empty list clears the person. The
				// view is then rebound from the case's value. The company and assignee branches
				// below follow the same rule.
				if(selectedEntities.size() > 0)
					mCase.setRelation(selectedEntities.get(0));
				else
					mCase.setRelation(null);

				mPerson.bind(mCase.getRelation());
			} else if (requestCode == REQUEST_CODE_COMPANY) {
				List<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
				if(selectedEntities.size() > 0)
					mCase.setCompany(selectedEntities.get(0));
				else
					mCase.setCompany(null);
				mCompany.bind(mCase.getCompany());
			} else if (requestCode == REQUEST_CODE_ASSIGNED_TO) {
				List<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
				if(selectedEntities.size() > 0)
					mCase.setOwner(selectedEntities.get(0));
				else
					mCase.setOwner(null);
				mAssignedTo.bind(mCase.getOwner());
			}
		}
	}

	@Override
	public void removeFocusFromViews() {
		// The deadline is committed here. With the switch off, the due date is cleared to null.
		// With it on, the due date takes the manager's server-format date.
		if (!mSwitchDeadline.isChecked())
			mCase.setDateDue(null);
		else
			mCase.setDateDue(mDateTimeViewManagerDeadline.getServerDateDisplay());
	}
}
