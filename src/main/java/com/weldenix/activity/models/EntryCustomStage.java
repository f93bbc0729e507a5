/*
 * Describes one selectable stage or status with a ranking, an int value, a label and a hex colour
 * string. It serves as a colored spinner item, as an Identifiable item whose id is the value, and
 * as a Parcelable. Parceling carries only value and label, so an unparceled stage has ranking 0
 * and a null colour until getColour fills in the default. Constants name system case-status values
 * and stage type strings.
 */
package com.weldenix.activity.models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.weldenix.activity.controllers.projects.edit.SpinnerWithImageAdapter;
import com.weldenix.activity.widgets.Identifiable;

import java.util.ArrayList;

public class EntryCustomStage implements SpinnerWithImageAdapter.Colored, Identifiable, Parcelable {
    public static final int SYSTEM_CASE_STATUS_ID_NEW = 0;
    public static final int SYSTEM_CASE_STATUS_ID_OPEN = 1;
    public static final int SYSTEM_CASE_STATUS_ID_CLOSE = 2;
    public static final int SYSTEM_CASE_STATUS_ID_REPLIED = 3;

    public static final String TYPE_PRIORITY = "Priority";
    public static final String TYPE_CASE = "SupportCase";

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as one
     * without the leading #; a null or empty colour is first replaced by getColour.
     */
    @Override
    public int getColor() {
        return Color.parseColor(getColour());
    }

    /**
     * value doubles as the identity used by Identifiable.
     */
    @Override
    public int getId() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(getId());
        parcel.writeString(label);
    }

    /**
     * Reads value then label, matching writeToParcel; ranking and colour are not in the parcel.
     */
    public EntryCustomStage(Parcel in) {
        value = in.readInt();
        label = in.readString();
    }

    public static final Creator<EntryCustomStage> CREATOR = new Creator<EntryCustomStage>() {
        @Override
        public EntryCustomStage createFromParcel(Parcel parcel) {
            return new EntryCustomStage(parcel);
        }

        @Override
        public EntryCustomStage[] newArray(int i) {
            return new EntryCustomStage[i];
        }
    };

    /**
     * Defaults the colour to black; the getColour fallback applies only when colour is null or
     * empty, so it never overrides this.
     */
    public EntryCustomStage() {
        ranking = 0;
        value = 0;
        label = "";
        colour = "#000000";
    }

    @SerializedName("Ranking")
    public int ranking;

    public int getRanking() {
        return ranking;
    }

    public void setRanking(int ranking) {
        this.ranking = ranking;
    }

    @SerializedName("Value")
    public int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @SerializedName("Label")
    public String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @SerializedName("Colour")
    public String colour;

    /**
     * Replaces a null or empty colour with "#00A0CD" and stores it, so the first call can change
     * the object.
     */
    public String getColour() {
        if (this.colour == null || this.colour.equalsIgnoreCase("")){
            this.colour = "#00A0CD";
        }
        return colour;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }

    @Override
    public String toString() {
        // Returns the label so string conversion shows it; null if the label was set to null.
        return label;
    }

    /**
     * Named, non-generic list type of stages.
     */
    public static class List extends ArrayList<EntryCustomStage> {
    }
}
