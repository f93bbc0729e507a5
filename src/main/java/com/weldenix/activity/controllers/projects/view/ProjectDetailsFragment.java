/*
 * Fills a read-only project summary from the inherited project field and a stage-group list passed
 * in the arguments. onCreateView inflates the layout and puts the base class's placeholder view at
 * the top of the content. onViewCreated then runs initUI, which finds the views, adds a scroll
 * listener and creates the members strip, and after it populateUI, which writes the values. Scroll
 * changes are passed on to mScrollTabHolder with the view pager index, and onDestroyView removes
 * the listener again.
 */
package com.weldenix.activity.controllers.projects.view;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weldenix.activity.Globals;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.projects.ViewDetailsBase;
import com.weldenix.activity.models.EBillingType;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.ProjectStageGroup;
import com.weldenix.activity.network.holders.BillingMilestone;
import com.weldenix.activity.presenters.ViewEntryMembersManager;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.EntityLinkView;
import com.weldenix.activity.widgets.EntryLinkView;

import java.util.ArrayList;

/**
 * Read-only details tab for project. Most fields are shown only when there is data for them and
 * otherwise keep their layout visibility.
 */
public class ProjectDetailsFragment extends ViewDetailsBase {
    private static final String TAG = "ProjectDetailsFragment";

    private ScrollView mScrollView;
    private ViewTreeObserver.OnScrollChangedListener mScrollChangedListener;

    private EntityLinkView mCreatedByView;
    private TextView tags;
    private TextView projectType;
    private TextView period;
    private TextView projectAmount;
    private TextView billingType;
    private TextView priorityName;
    private EntryLinkView mAttachedTo;
    private TextView leadName;
    private TextView leadCommissionType;
    private TextView commissionValue;

    private ArrayList<ProjectStageGroup> mProjectStageGroups;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here, but a missing stage-group list only leaves
        // mProjectStageGroups null, which populateUI checks.
        mProjectStageGroups = getArguments().getParcelableArrayList("stage-group-list");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.project_details_details, container, false);

        LinearLayout content = (LinearLayout) rootView.findViewById(R.id.content);
        // Index 0 places the placeholder above all the other content.
        content.addView(getPlaceHolderView(), 0);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initUI();
        populateUI();
    }

    private void initUI() {
        tags = (TextView) getView().findViewById(R.id.tags);
        mScrollView = (ScrollView) getView().findViewById(R.id.scrollview);

        mScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (mScrollTabHolder != null) {
                    // Only the vertical offset carries data here; the null view and the zero
                    // counts fill out the list-style onScroll signature.
                    mScrollTabHolder.onScroll(null, mScrollView.getScrollY(), 0, 0, getViewPagerIndex());
                }
            }
        };
        // Added to the scroll view's tree observer, so onDestroyView has to remove it again before
        // the view goes away.
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(mScrollChangedListener);

        mCreatedByView = (EntityLinkView) getView().findViewById(R.id.createdby);

        // project header with type and amount price
        projectType = (TextView) getView().findViewById(R.id.project_type);
        projectAmount = (TextView) getView().findViewById(R.id.billing_type_amount);

        // project details sub-header
        billingType = (TextView) getView().findViewById(R.id.billing_type_value);
        priorityName = (TextView) getView().findViewById(R.id.priority_name);

        period = (TextView) getView().findViewById(R.id.period);

        LinearLayout assignedtoContainer = (LinearLayout) getView().findViewById(R.id.assignedto_container);
        TextView assignedtoMore = (TextView) getView().findViewById(R.id.assignedto_more);
        // The manager is not kept in a field; it receives the two views, the members, spiceManager
        // and whether the project is assigned to everyone.
        new ViewEntryMembersManager(assignedtoContainer, assignedtoMore,
                project.getMembers(), spiceManager, project.isAssignedToAll());

        mAttachedTo = (EntryLinkView) getView().findViewById(R.id.attached_to_name);

        leadName = (TextView) getView().findViewById(R.id.lead_name);
        leadCommissionType = (TextView) getView().findViewById(R.id.lead_commission_type);
        commissionValue = (TextView) getView().findViewById(R.id.lead_amount_value);
    }

    private void populateUI() {
        // With a null project nothing is written and every view keeps its layout visibility.
        if (project != null) {
            Spannable displayTags = ViewHelper.getDisplayTags(project.getTags());
            if (!TextUtils.isEmpty(displayTags)) {
                tags.setText(displayTags);
                tags.setVisibility(View.VISIBLE);
            }

            // show the following: | OWNER | PROJECT_TYPE | PROJECT_AMOUNT
            if (project.getOwner() != null) {
                mCreatedByView.bind(project.getOwner(), spiceManager);
                mCreatedByView.setVisibility(View.VISIBLE);
            }

            // Picks the first stage group whose ID equals the project's own-progress stage group;
            // with no list or no match psg stays null and the type stays unset.
            ProjectStageGroup psg = null;
            // myProgress->ProgressOwn->StageGroupID
            if (mProjectStageGroups != null) {
                for (ProjectStageGroup stageGroup : mProjectStageGroups) {
                    if (stageGroup.getID() == project.getProgressOwnStageGroup()) {
                        psg = stageGroup;
                        break;
                    }
                }
            }

            if (psg != null && !TextUtils.isEmpty(psg.getGroupName())) {
                projectType.setText(psg.getGroupName());
                projectType.setVisibility(View.VISIBLE);
            }


            if (project.getParentEntry() != null) {
                mAttachedTo.bind(project.getParentEntry());
                mAttachedTo.setVisibility(View.VISIBLE);
            }

            if (project.getPriorityObject() != null) {
                String colorString = project.getPriorityObject().getColour();
                // priority is only shown when it has a value
                if (project.getPriorityObject().getValue() != 0) {
                    priorityName.setText(project.getPriorityObject().getLabel());
                    priorityName.setVisibility(View.VISIBLE);

                    if (project.getPriorityObject().getValue() != 0 || !colorString.equalsIgnoreCase("#000000")) {
                        int color = project.getPriorityObject().getColor();

                        // Index 0 is the start compound drawable, and mutate keeps the tint off
                        // any other view that shares the same drawable.
                        Drawable d = priorityName.getCompoundDrawables()[0];
                        if (d != null) {
                            d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                        }
                    }
                }
            }

            //Set period text
            ViewHelper.setTextFieldGoneIfEmpty(period, DateTimeUtils2.formatRangeFromUtc(getActivity(), project.getDateStartString(), project.getDateEndString()));
            billingType.setText(Globals.getInstance().getBillingType(project.getBillingModel()));
            billingType.setVisibility(View.VISIBLE);

            // Price is the amount for every billing model except Milestone, where the milestone
            // totals are added up instead, so totals 100, 250 and 50 give 400 and no milestones
            // give 0.
            float amount = project.getPrice();
            if (project.getBillingModel() == EBillingType.Milestone.getId()) {
                // if billing model is based on milestone then add up all milestones and that is our amount
                amount = 0;
                if (project.getBillingMilestones() != null && project.getBillingMilestones().size() > 0) {
                    for (BillingMilestone billingMilestone : project.getBillingMilestones()) {
                        amount += billingMilestone.getTotal();
                    }
                }
            }
            projectAmount.setText(ViewHelper.formatCurrencyString(amount, true));
            // The text is set before this check, so a DoNotBill project still holds its amount,
            // just in a hidden view.
            if (project.getBillingModel() == EBillingType.DoNotBill.getId()) {
                // On not invoiced projects, hide the amount
                projectAmount.setVisibility(View.GONE);
            } else {
                projectAmount.setVisibility(View.VISIBLE);
            }

            if (project.getLeadObject() != null && !TextUtils.isEmpty(project.getLeadObject().getName())) {
                leadName.setText(project.getLeadObject().getName());
                leadName.setVisibility(View.VISIBLE);
                leadName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The lead is opened by project.getLeadID, not by an id on the lead
                        // object.
                        ViewHelper.launchViewFragment(project.getLeadID(), ECalendarDataType.Lead.getType(), getActivity());
                    }
                });
            }

            // Unlike the fields above, the commission type and value are shown without any
            // emptiness check whenever project is non-null.
            leadCommissionType.setText(Globals.getInstance().getCommissionTypeString(project.getCommissionType()));
            leadCommissionType.setVisibility(View.VISIBLE);
            commissionValue.setText(ViewHelper.formatCurrencyString(project.getCommissionValue(), true));
            commissionValue.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // Covers the case where the fields were never assigned.
        if (mScrollView != null && mScrollChangedListener != null) {
            mScrollView.getViewTreeObserver().removeOnScrollChangedListener(mScrollChangedListener);
        }
        // Clearing the field means a later onDestroyView skips the removal.
        mScrollChangedListener = null;
        super.onDestroyView();
    }
}
