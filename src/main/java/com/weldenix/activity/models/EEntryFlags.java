/*
 * Defines bit flags for activity entries. Each pairs a power-of-two mask with a display label, so
 * flags can be OR-combined into one int and tested with AND.
 */
package com.weldenix.activity.models;

public enum EEntryFlags {
    /**
     * None has mask 0, so a test such as (flags & None.value()) != 0 is never true; it only marks
     * an empty flag word.
     */
    None(0,"All"),
    Billable(1,"Billable"),
    Invoiced(2,"Invoiced"),
    Journal(4,"Timesheets"),
    Canceled(8,"Cancelled"),
    Project(16,"Projects"),
    CalendarItem(32,"Calendar Items"),
    Event(64, "Events"),
    ToDo(128,"Tasks"),
    SupportCase(256,"Support Cases"),
    Product(512,"Products"),
    Subscription(1024,"Subscriptions"),
    NotificationsSent(2048,"Notifications Sent"),
    Disbursement(4096,"Expenses"),
    ClientAccess(8192,"Client Access"),
    QuoteOnly(16384,"Quote Only"),
    TrackSupplierPayments(32768,"Track Supplier Payments"),
    AllEmployees(65536,"All Employees"),
    ProjectMilestone(131072,"Project Milestones"),
    NeverInvoice(262144,"Never Invoice"),
    Inactive(524288,"Inactive"),
    IsTemplate(1048576,"Is Template"),
    Pending(2097152,"Pending"),
    IsGrouped(4194304,"IsGrouped"),
    IsCompanyConfidential(8388608,"Company Confidential"),
    /**
     * The highest mask is 16777216 (bit 24), so every flag fits in a signed int.
     */
    AutoUpdateStageFromProgress(16777216,"Auto Update Stage From Progress");

    public int type;
    public String repr;

    EEntryFlags(int type,String repr) {
        this.type = type;
        this.repr = repr;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns the same mask as getType, under a second name.
     */
    public int value() {
        return type;
    }

    public String repr() {
        return repr;
    }
}
