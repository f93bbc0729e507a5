/*
 * Holds a single notation id, set once in the constructor and never changed.
 */
package com.weldenix.activity.network.holders;

/**
 * ViewModel to get notation[GET]
 */
public class GetNotationRequestHolder {
    private int NotationID;

    public GetNotationRequestHolder(int notationID) {
        this.NotationID = notationID;
    }
}
