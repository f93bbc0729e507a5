/*
 * Names a support case type by numeric id and name; its List subclass gives a concrete type for
 * lists of these, and getId exposes the id for Identifiable.
 */
package com.weldenix.activity.network.holders;

import com.weldenix.activity.widgets.Identifiable;

import java.util.ArrayList;

public class SupportCaseType implements Identifiable {

    public static class List extends ArrayList<SupportCaseType>{

    }

    public int SupportCaseTypeID;
    public String Name;


    /**
     * Needs both a non-zero id and a non-null name; an empty name still passes.
     */
    public boolean isValid(){
        return (SupportCaseTypeID != 0 && Name != null);
    }

    /**
     * Returns id 0 and an empty name, which isValid rejects because the id is zero.
     */
    public static SupportCaseType getDefault(){
        SupportCaseType def = new SupportCaseType();
        def.setSupportCaseTypeID(0);
        def.setName("");
        return def;
    }

    @Override
    public String toString() {
        return Name;
    }

    public int getSupportCaseTypeID() {
        return SupportCaseTypeID;
    }

    public void setSupportCaseTypeID(int supportCaseTypeID) {
        SupportCaseTypeID = supportCaseTypeID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    @Override
    public int getId() {
        return getSupportCaseTypeID();
    }
}
