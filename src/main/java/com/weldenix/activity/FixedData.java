/*
 * Holds fixed choice lists: lead statuses, person titles, address types and repeat intervals.
 * get() creates one shared instance on its first call and returns that instance afterwards. The
 * constructor fills each list once. The getters hand out those same list and array objects, so a
 * caller that changes one changes it for every later caller.
 */
package com.weldenix.activity;

import com.weldenix.activity.models.AddressType;
import com.weldenix.activity.models.ELeadStatus;
import com.weldenix.activity.models.IntervalType;
import com.weldenix.activity.models.LeadStatus;

import java.util.ArrayList;
import java.util.List;

public class FixedData {

  private static FixedData fixedData;

  public static FixedData get() {
    if (fixedData == null) {
      fixedData = new FixedData();
    }
    return fixedData;
  }

  public FixedData(){
    initLeadStatus();
    initPersonTitles();
    initAddressTypes();
    initIntervalTypes();
  }

  private List<LeadStatus> leadStatuses;
  private String[] personTitles;
  private List<AddressType> addressTypes;
  private List<IntervalType> intervalTypes;

  public List<LeadStatus> getLeadStatusList() {
    return leadStatuses;
  }

  public String[] getPersonTitles() {
    return personTitles;
  }

  public List<AddressType> getAddressTypes() {
    return addressTypes;
  }

  public List<IntervalType> getIntervalTypes() {
    return intervalTypes;
  }

  /**
   * Only Active, Win and Lose are listed. Globals also maps ELeadStatus.All, which this list
   * leaves out.
   */
  private void initLeadStatus() {
    leadStatuses = new ArrayList<>();
    leadStatuses.add(new LeadStatus(ELeadStatus.Active.value, ELeadStatus.Active.repr()));
    leadStatuses.add(new LeadStatus(ELeadStatus.Win.value, ELeadStatus.Win.repr()));
    leadStatuses.add(new LeadStatus(ELeadStatus.Lose.value, ELeadStatus.Lose.repr()));
  }

  /**
   * Each id matches its list position (Home is 0 at index 0), so an id can double as an index only
   * while this order holds.
   */
  private void initAddressTypes() {
    addressTypes  = new ArrayList<>();
    addressTypes.add(new AddressType(0, "Home"));
    addressTypes.add(new AddressType(1, "Work"));
    addressTypes.add(new AddressType(2, "Billing"));
  }

  private void initIntervalTypes() {
    intervalTypes = new ArrayList<>();
    intervalTypes.add(new IntervalType(0, "None"));
    intervalTypes.add(new IntervalType(1, "Daily"));
    intervalTypes.add(new IntervalType(2, "Weekly"));
    intervalTypes.add(new IntervalType(3, "Monthly"));
    intervalTypes.add(new IntervalType(4, "Yearly"));
  }

  /**
   * The array length must match the number of assignments. Adding a title without raising the 8
   * throws ArrayIndexOutOfBoundsException at the new index.
   */
  private void initPersonTitles() {
    this.personTitles = new String[8];
    this.personTitles[0] = "";
    this.personTitles[1] = "Miss";
    this.personTitles[2] = "Mrs";
    this.personTitles[3] = "Ms";
    this.personTitles[4] = "Mr";
    this.personTitles[5] = "Dr";
    this.personTitles[6] = "Prof";
    this.personTitles[7] = "Sir";
  }

}
