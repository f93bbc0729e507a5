/*
 * Maps integer type codes to display data: color and drawable resource ids, module names, and
 * names for billing types, commission types and lead statuses. getInstance() builds one instance
 * under a class lock on its first call. The private constructor fills seven sparse arrays, and
 * each getter is then a plain lookup. Unknown keys return 0 from the int maps and null from the
 * string maps, except in getColor, which swaps 0 for a gray default. Color and icon values are
 * resource ids, so callers still resolve them through Resources.
 */
package com.weldenix.activity;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.weldenix.activity.models.EBillingType;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.ECommissionType;
import com.weldenix.activity.models.ELeadStatus;

/**
 * Singleton holding the colors, icons and display names used across the application.
 */
public class Globals {

	private static Globals instance = null;
	/**
	 * Keys are ECalendarDataType type codes plus the raw keys 6 and 13; the values are R.color
	 * ids.
	 */
	private SparseIntArray colors;
	private SparseIntArray icons;
	/**
	 * This map has the same keys as icons except 13, so getNavIcon(13) returns 0 while getIcon(13)
	 * returns a drawable.
	 */
	private SparseIntArray navIcons;
	/**
	 * There is no entry for key 6 or 13, so getPlural returns null for both.
	 */
	private SparseArray<String> plural;
	private SparseArray<String> billingModels;
	private SparseArray<String> commissionTypes;
  private SparseArray<String> leadStatuses;




	/**
	 * Because the method is synchronized, concurrent first calls still build only one instance.
	 */
	public synchronized static Globals getInstance() {
		if(instance == null)
			instance = new Globals();
		return instance;
	}


	/**
	 * Each init call fills only its own field, so their order has no effect on the result.
	 */
	private Globals() {
    initDisplayNames();
    initColors();
    initIcons();
    initNavIcons();
    initBillingModels();
    initCommissionTypes();
    initLeadStatuses();


  }

  /**
   * Returns null for any key that is not one of the three ECommissionType codes.
   */
  public String getCommissionTypeString(int key) {
    return commissionTypes.get(key);
  }

  private void initCommissionTypes() {
    commissionTypes = new SparseArray<>();
    commissionTypes.append(ECommissionType.None.getType(), "Do not track commission");
    commissionTypes.append(ECommissionType.FixedAmount.getType(), "Fixed Amount");
    commissionTypes.append(ECommissionType.Percentage.getType(), "Percentage");
  }

  /**
   * This map includes All, which the FixedData lead status list omits, so
   * getLeadStatus(ELeadStatus.All.value()) returns All's repr().
   */
  private void initLeadStatuses() {
    leadStatuses = new SparseArray<>();
    leadStatuses.append(ELeadStatus.Active.value(), ELeadStatus.Active.repr());
    leadStatuses.append(ELeadStatus.Win.value(), ELeadStatus.Win.repr());
    leadStatuses.append(ELeadStatus.Lose.value(), ELeadStatus.Lose.repr());
    leadStatuses.append(ELeadStatus.All.value(), ELeadStatus.All.repr());
  }

  public String getLeadStatus(int key) {

    return leadStatuses.get(key);
  }

  private void initBillingModels() {
    billingModels = new SparseArray<>();
    // put and append both replace the value for a repeated key. append differs only in being
    // faster when keys arrive in ascending order.
    billingModels.put(EBillingType.FixedPrice.getId(), EBillingType.FixedPrice.getName());
    billingModels.put(EBillingType.Milestone.getId(), EBillingType.Milestone.getName());
    billingModels.put(EBillingType.Timesheet.getId(), EBillingType.Timesheet.getName());
    billingModels.put(EBillingType.DoNotBill.getId(), EBillingType.DoNotBill.getName());
  }

  public String getBillingType(int key) {
    return billingModels.get(key);
  }


  private void initIcons() {
    icons = new SparseIntArray();
    // append is cheapest for ascending keys but still inserts correctly otherwise, so the order of
    // these lines does not affect lookups.
    icons.append(ECalendarDataType.Event.getType(), R.drawable.ic_events);
    icons.append(ECalendarDataType.Journal.getType(), R.drawable.ic_timesheets);
    icons.append(ECalendarDataType.Discussion.getType(), R.drawable.ic_discussions);
    icons.append(ECalendarDataType.Notation.getType(), R.drawable.ic_notes);
    icons.append(ECalendarDataType.Lead.getType(), R.drawable.ic_leads);
    icons.append(ECalendarDataType.Support_Case.getType(), R.drawable.ic_cases);
    icons.append(ECalendarDataType.ToDo.getType(), R.drawable.ic_tasks);
    icons.append(ECalendarDataType.Project.getType(), R.drawable.ic_projects);
    icons.append(ECalendarDataType.Disbursement.getType(), R.drawable.ic_expenses);
    icons.append(ECalendarDataType.Product.getType(), R.drawable.ic_products);
    icons.append(6, R.drawable.ic_contacts);
    icons.append(13, R.drawable.ic_kb_private);
  }

  private void initNavIcons() {
    navIcons = new SparseIntArray();
    navIcons.append(ECalendarDataType.Event.getType(), R.drawable.ic_nav_events);
    navIcons.append(ECalendarDataType.Journal.getType(), R.drawable.ic_nav_timesheets);
    navIcons.append(ECalendarDataType.Discussion.getType(), R.drawable.ic_nav_discussion);
    navIcons.append(ECalendarDataType.Notation.getType(), R.drawable.ic_nav_notes);
    navIcons.append(ECalendarDataType.Lead.getType(), R.drawable.ic_nav_leads);
    navIcons.append(ECalendarDataType.Support_Case.getType(), R.drawable.ic_nav_cases);
    navIcons.append(ECalendarDataType.ToDo.getType(), R.drawable.ic_nav_tasks);
    navIcons.append(ECalendarDataType.Project.getType(), R.drawable.ic_nav_projects);
    navIcons.append(ECalendarDataType.Disbursement.getType(), R.drawable.ic_nav_finances);
    navIcons.append(ECalendarDataType.Product.getType(), R.drawable.ic_nav_products);
    navIcons.append(6, R.drawable.ic_nav_contacts);
  }


  private void initDisplayNames() {
    plural = new SparseArray<>();
    plural.append(ECalendarDataType.Event.getType(), "Events");
    plural.append(ECalendarDataType.Journal.getType(), "Timesheets");
    plural.append(ECalendarDataType.Discussion.getType(), "Discussions");
    plural.append(ECalendarDataType.Notation.getType(), "Notes");
    plural.append(ECalendarDataType.Lead.getType(), "Leads");
    plural.append(ECalendarDataType.Support_Case.getType(), "Support Cases");
    plural.append(ECalendarDataType.ToDo.getType(), "Tasks");
    plural.append(ECalendarDataType.Project.getType(), "Projects");
    plural.append(ECalendarDataType.Disbursement.getType(), "Expenses");
    plural.append(ECalendarDataType.Product.getType(), "Products");
  }


	//set default values for the color array
	private void initColors() {
		colors = new SparseIntArray();
		colors.append(ECalendarDataType.Event.getType(), R.color.yellow_primary);
    colors.append(ECalendarDataType.Journal.getType(), R.color.orange_primary);
    colors.append(ECalendarDataType.Discussion.getType(), R.color.bluelight_primary);
    colors.append(ECalendarDataType.Notation.getType(), R.color.bluelight_primary);
    colors.append(ECalendarDataType.Lead.getType(), R.color.green_primary);
    colors.append(ECalendarDataType.Support_Case.getType(), R.color.red_primary);
    colors.append(ECalendarDataType.ToDo.getType(), R.color.orange_primary);
    colors.append(ECalendarDataType.Project.getType(), R.color.orange_primary);
    colors.append(ECalendarDataType.Disbursement.getType(), R.color.finances_primary);
    colors.append(ECalendarDataType.Product.getType(), R.color.green_primary);
    colors.append(6, R.color.contacts_primary);
    colors.append(13, R.color.kb_primary);
	}


  public int getColor(int calendarViewType){
    // SparseIntArray.get yields 0 for a missing key, and 0 is not a valid resource id, so 0 means
    // no color here. A type with no entry therefore gets R.color.dimgray_darker.
    int color = colors.get(calendarViewType);
    if(color == 0){
      color = R.color.dimgray_darker;
    }
    return color;
  }


	public int getIcon(int calendarViewType) {
		// Returns 0 rather than a drawable id for a type without an icon, so callers must check
		// for 0 before any resource lookup.
		return icons.get(calendarViewType);
	}


	/**
	 * The module's name for a calendar view type, such as "Tasks"; null for a type with none.
	 */
	public String getPlural(int calendarViewType) {
		return plural.get(calendarViewType);
	}


	 /**
	  * Falls back to 0 like getIcon; the navIcons field shows which keys are mapped.
	  */
	 public int getNavIcon(int calendarViewType) {
		 return navIcons.get(calendarViewType);
	 }



}
