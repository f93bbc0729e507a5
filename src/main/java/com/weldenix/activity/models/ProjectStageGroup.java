/*
 * Holds a named group of custom stages, filled from JSON through Gson's Expose and SerializedName
 * mappings for GID, GroupName and Stages. The no-argument constructor gives ID 0, the name "Not
 * Set" and a stage list holding one default stage, and getDefault renames that group to "None".
 * Parceling carries the ID and name only.
 */
package com.weldenix.activity.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.weldenix.activity.widgets.Identifiable;

import java.util.ArrayList;

public class ProjectStageGroup implements Identifiable, Parcelable {

    public static final Creator<ProjectStageGroup> CREATOR = new Creator<ProjectStageGroup>() {

        @Override
        public ProjectStageGroup createFromParcel(Parcel source) {
            return new ProjectStageGroup(source);
        }

        @Override
        public ProjectStageGroup[] newArray(int size) {
            return new ProjectStageGroup[size];
        }
    };
    @Expose
    @SerializedName("GID")
    private int gID;
    @Expose
    @SerializedName("GroupName")
    private String groupName;
    @Expose
    @SerializedName("Stages")
    private java.util.List<EntryCustomStage> stages;

    @Override
    public int getId() {
        return gID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // getId and getID both return gID, so the written value is the same either way.
        parcel.writeInt(getId());
        parcel.writeString(groupName);
    }

    /**
     * Reads in the same order writeToParcel writes: ID first, then name.
     */
    public ProjectStageGroup(Parcel in) {
        gID = in.readInt();
        groupName = in.readString();
    }

    public ProjectStageGroup() {
        this.gID = 0;
        this.groupName = "Not Set";

        stages = new ArrayList<>();
        stages.add(new EntryCustomStage());
    }

    public static ProjectStageGroup getDefault() {
        ProjectStageGroup psg = new ProjectStageGroup();
        psg.setGroupName("None");
        return psg;
    }

    public int getID() {
        return gID;
    }

    public void setID(int id) {
        this.gID = id;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public java.util.List<EntryCustomStage> getStages() {
        return stages;
    }

    public void setStages(java.util.List<EntryCustomStage> stages) {
        this.stages = stages;
    }

    /**
     * Scans in list order and returns the first stage whose ranking matches, or null if none does;
     * with duplicate rankings the earlier stage wins.
     */
    public EntryCustomStage getStage(int stageRanking) {
        for (EntryCustomStage stage : stages) {
            if (stage.getRanking() == stageRanking) {
                return stage;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Falls back to the numeric ID when the name is null or empty, so an unnamed group with
        // GID 7 shows "7".
        return TextUtils.isEmpty(groupName) ? String.valueOf(gID) : groupName;
    }

    /**
     * Concrete ArrayList subtype for groups that adds no members of its own.
     */
    public static class List extends ArrayList<ProjectStageGroup> {

    }
}
