/*
 * Lists contact kinds with a flag bit and the label that toString shows. makeArrayListForSelector
 * returns every constant, including the All placeholder, and makeArrayList returns the same list
 * without it.
 */
package com.weldenix.activity.models;

import java.util.ArrayList;

/**
 * Contact Flags Enum
 */
public enum EContactFlags {

    All(0,"No Type Selected"),
    Person(64,"Person"),
    Company(32,"Company"),
    Employee(128, "Employee"),
    Customer(4,"Customer"),
    Workgroup(16384,"Workgroup");

    public int type;
    public int flag;
    public String displayName;

    EContactFlags(int flag,String DisplayName) {
        this.flag=flag;
        this.displayName=DisplayName;
    };

    /**
     * Returns a new list of all constants in declaration order.
     */
    public static ArrayList<EContactFlags> makeArrayListForSelector(){
        ArrayList<EContactFlags> flagsList=new ArrayList<>();
        for (EContactFlags item : EContactFlags.values()) {
            flagsList.add(item);
        }
        return flagsList;
    }

    /**
     * Drops index 0, which is All only because it is declared first; reordering the constants
     * changes what gets removed.
     */
    public static ArrayList<EContactFlags> makeArrayList(){
        ArrayList<EContactFlags> flagsList=EContactFlags.makeArrayListForSelector();
        flagsList.remove(0);
        return flagsList;
    }


    /**
     * Returns the label, so lists and adapters that call toString show readable text.
     */
    @Override
    public String toString() {
        return displayName;
    }
}
