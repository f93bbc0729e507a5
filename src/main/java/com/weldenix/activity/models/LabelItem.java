package com.weldenix.activity.models;

/**
 * One option of a multiple-choice custom field; toString gives its text for the choice dialog.
 */
public class LabelItem {
    private String Text;

    private LabelItem() {
    }

    public String getText() {
        return Text;
    }

    @Override
    public String toString() {
        return Text;
    }
}
