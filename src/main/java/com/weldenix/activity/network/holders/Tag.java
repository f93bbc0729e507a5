/*
 * Carries a tag's id, name, colour and flags, with equality and hashing by TagID only, so tags
 * with the same id but different names or colours count as the same in sets and list lookups.
 */
package com.weldenix.activity.network.holders;

import java.util.ArrayList;

public class Tag {

    public Tag(int tagId, String name){
        setTagID(tagId);
        setName(name);
    }

    private String Name;
    private int TagID;
    private int Types;
    private boolean IsSystemTag;
    private String Color;
    private boolean Remove = false;
    private boolean Delete = false;

    public boolean isSystemTag() {
        return IsSystemTag;
    }

    public void setSystemTag(boolean isSystemTag) {
        this.IsSystemTag = isSystemTag;
    }

    public int getTagID() {
        return TagID;
    }

    public void setTagID(int tagID) {
        TagID = tagID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public int getTypes() {
        return Types;
    }

    public void setTypes(int types) {
        this.Types = types;
    }

    public boolean isRemove() {
        return Remove;
    }

    public void setRemove(boolean remove) {
        this.Remove = remove;
    }

    public boolean isDelete() {
        return Delete;
    }

    public void setDelete(boolean delete) {
        this.Delete = delete;
    }

    public String getColor() {
        return Color;
    }

    public void setColor(String color) {
        this.Color = color;
    }

    public static class List extends ArrayList<Tag>{

    }

    @Override
    public boolean equals(Object o) {
        // Any object that is not a Tag is unequal; subclasses of Tag are compared by id as well.
        if(o == null || !(o instanceof Tag))
            return false;

        return (this.getTagID() == ((Tag)o).getTagID());
    }

    // equality is by id only, so the hash must be too
    @Override
    public int hashCode() {
        return this.getTagID();
    }


    @Override
    public String toString() {
        return getName();
    }

    /**
     * Parses the colour string into an Android colour int; Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse.
     */
    public int getColorId(){
        return android.graphics.Color.parseColor(getColour());
    }

    /**
     * Falls back to "#e0e0e0" when Color is null or empty and stores that into the field, so after
     * this call getColor returns the fallback too.
     */
    public String getColour(){

        if(this.Color == null || this.Color.equalsIgnoreCase("")){
            this.Color = "#e0e0e0";
        }

        return this.Color;
    }
}
