/*
 * Maps lead outcomes to int codes and display names, with a lookup from code to name.
 */
package com.weldenix.activity.models;

import java.util.ArrayList;

public enum ELeadStatus {
    Active(0,"Active"),
    Win(1,"Won"),
    Lose(2,"Lost"),
    /**
     * All uses -1, a value outside the 0 to 2 outcome codes.
     */
    All(-1,"All");

    public int value;
    public String name;

    ELeadStatus(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public static ArrayList<ELeadStatus> makeArrayList() {
        ArrayList<ELeadStatus> list = new ArrayList<ELeadStatus>();
        for (ELeadStatus type : ELeadStatus.values())
            list.add(type);
        return list;
    }

    /**
     * Searches values() in order: getStatusName(1) gives "Won", and a code with no match, such as
     * 5, gives null.
     */
    public static String getStatusName(int value) {
        for(ELeadStatus status : values()) {
            if(status.value == value) {
                return status.name;
            }
        }
        return null;
    }

    public int value() {
        return value;
    }


    public String repr() {
        return name;
    }
}
