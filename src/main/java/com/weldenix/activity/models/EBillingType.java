package com.weldenix.activity.models;

/**
 * Billing models of a project; the id is the project's BillingModel. Ids follow the billing
 * spinner's order, so a new project (0) shows as FixedPrice.
 */
public enum EBillingType {
    FixedPrice(0, "Fixed Price"),
    Milestone(1, "Milestone"),
    Timesheet(2, "Timesheet"),
    DoNotBill(3, "Do Not Bill");

    private final int id;
    private final String name;

    EBillingType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
