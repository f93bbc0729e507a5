/*
 * Holds a single template id, fixed at construction and without getters.
 */
package com.weldenix.activity.network.holders;

public class TemplateIdRequestHolder {
    private int TemplateID;

    public TemplateIdRequestHolder(int templateID) {
        this.TemplateID = templateID;
    }
}
