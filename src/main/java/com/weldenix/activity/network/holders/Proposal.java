/*
 * Carries a proposal's name, the template id it came from, a related entity and its custom fields;
 * it implements ISearchType, so a ProposalRequestHolder can wrap it.
 */
package com.weldenix.activity.network.holders;

import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.Entity;

import java.util.ArrayList;

public class Proposal implements ISearchType {
    private String Name;
    private int OriginalTemplateID;
    private Entity Relation;
    private ArrayList<CustomField> Fields;

    /**
     * Sets only the template id and the name; Relation and Fields stay null until their setters
     * are called.
     */
    public Proposal(int OriginalTemplateID, String Name) {
        this.OriginalTemplateID = OriginalTemplateID;
        this.Name = Name;
    }

    public String getName() {
        return Name;
    }

    public void setName(final String name) {
        Name = name;
    }

    public int getOriginalTemplateID() {
        return OriginalTemplateID;
    }

    public void setOriginalTemplateID(int originalTemplateID) {
        OriginalTemplateID = originalTemplateID;
    }

    public Entity getRelation() {
        return Relation;
    }

    public void setRelation(Entity relation) {
        Relation = relation;
    }

    public ArrayList<CustomField> getFields() {
        return Fields;
    }

    public void setFields(ArrayList<CustomField> fields) {
        Fields = fields;
    }
}
