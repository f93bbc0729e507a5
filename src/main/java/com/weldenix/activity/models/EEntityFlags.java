/*
 * Lists entity flag bits with display labels. Every value other than All is a distinct power of
 * two from 2 up to 65536, so flags combine in one int. All, at 0, sets no bit.
 */
package com.weldenix.activity.models;

/**
 * Entity Flags Enum
 */
public enum EEntityFlags {

    All(0,"All"),
    SalesLead(2,"Sales Lead"),
    Customer(4,"Customer"),
    Supplier(8,"Supplier"),
    Subscriber(16,"Subscriber"),
    Company(32,"Company"),
    Person(64,"Person"),
    Employee(128, "Employee"),
    NextOfKin(256,"Next of Kin"),
    Inactive(512,"Inactive"),
    EnableEntryAlerts(1024,"Enable Entry Alerts"),
    Disable_Login(2048,"Disable Login"),
    Email_Bounced(4096,"Email Bounced"),
    XeroContact(8192,"Xero Contact"),
    Workgroup(16384,"Workgroup"),
    DisableOwnerAlerts(32768,"Disable Owner Alerts"),
    QuickBooksContact(65536,"Quickbooks Contact");

    private final int value;
    private final String representation;

    EEntityFlags(int value, String representation) {
        this.value=value;
        this.representation=representation;
    };

    /**
     * The bit to OR into or test against an entity's flags.
     */
    public int value(){
        return value;
    }
    /**
     * Human-readable label for the flag.
     */
    public String repr(){
        return representation;
    }
}
