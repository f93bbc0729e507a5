/*
 * Lists query option bits, each a distinct power of two written in hex, that callers OR together
 * into one int read through getValue.
 */
package com.weldenix.activity.models;

public enum EFlags {
    /**
     * AllItems is 0 and the next mask starts at 2, so no constant here uses bit 1, and an option
     * word of 0 sets no options.
     */
    AllItems(0,"All items"),
    Incomplete_Only(2,"Incomplete Only"),
    CompleteOnly(4,"Complete Only"),
    OwnerOnly(8,"Owner Only"),
    Unassigned_Only(0x10,"Unassigned_Only"),
    UnreadOnly(0x20,"Unread Only"),
    FillParentEntries(0x40,"Fill Parent Entries"),
    NotesForRelationOnly(0x80,"Notes For Relation Only"),
    Include_Perpetual(0x100,"Include_Perpetual"),
    AllEmployeesOnly(0x200,"All Employees"),
    IncludeRelatedCompanyData(0x400,"Include Company Related Data"),
    ExcludeNonCompanyData(0x800,"Exclude Non Company Data"),
    MemberOnly(0x1000,"Member Only"),
    ActiveItems(0x2000,"Active items"),
    InactiveItems(0x4000,"Inactive items"),
    CustomerView(0x8000,"Customer View"),
    IncludePending(0x10000,"Include Pending"),
    IncludeTemplates(0x20000,"Include Templates"),
    ReturnDescription(0x40000,"Return Description"),
    LeanAndMeanMode(0x80000,"Lead and Mean Mode"),
    /**
     * UpdatedItems is 0x100000 (bit 20), the highest mask here.
     */
    UpdatedItems(0x100000,"New updated items");

    private int value;
    private String name;

    EFlags(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Only the mask is exposed; the label field has no getter.
     */
    public int getValue() {
        return value;
    }
}
