/*
 * Holds a thread as its Discussion2 items, the root notation and the AllEmployeesIncluded int
 * array, which Gson fills through exact field names.
 */
package com.weldenix.activity.network;

import com.weldenix.activity.models.Discussion2;

import java.util.List;

public class NotationThreadResponse {

    private List<Discussion2> Notations;
    private Discussion2 RootNotation;
    private int[] AllEmployeesIncluded;

    public List<Discussion2> getResults() {
        return Notations;
    }

    public Discussion2 getRootNotation() {
        return RootNotation;
    }

    public String toString() {
        // Prints the root's name and ID separated by a space, or an empty string when no root was
        // sent.
        return RootNotation != null ? RootNotation.getName() + " " + RootNotation.getNotationID() : "";
    }

    public int[] getAllEmployeesIncluded() {
        return AllEmployeesIncluded;
    }
}
