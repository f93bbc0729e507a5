package com.weldenix.activity.network.holders;

import com.weldenix.activity.models.CustomField;

import java.util.ArrayList;

/**
 * A proposal template from GetTemplateWebSafe; its fields are copied into a new Proposal.
 */
public class Template {
    private ArrayList<CustomField> Fields;

    private Template() {
    }

    public ArrayList<CustomField> getFields() {
        return Fields;
    }
}
