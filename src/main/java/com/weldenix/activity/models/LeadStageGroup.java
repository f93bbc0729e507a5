/*
 * A named group of ranked stages, read from JSON by Gson under the keys GID, GroupName and Stages,
 * and passed between components as a Parcelable that carries only the id and name. getStage looks
 * a stage up by its ranking within the group.
 */
package com.weldenix.activity.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.weldenix.activity.widgets.Identifiable;

import java.util.ArrayList;

public class LeadStageGroup implements Identifiable, Parcelable
{
	@SerializedName("GID")
	@Expose
	private int gID;
	@SerializedName("GroupName")
	@Expose
	private String groupName;
	@SerializedName("Stages")
	@Expose
	private java.util.List<EntryCustomStage> stages;
	
	@Override
	public int getId()
	{
		return gID;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(gID);
		dest.writeString(groupName);
	}
	
	/**
	 * Stages are not in the Parcel, so they stay null here and getStage on such a copy returns
	 * null.
	 */
	public LeadStageGroup(Parcel in)
	{
		super();
		gID = in.readInt();
		groupName = in.readString();
	}
	
	/**
	 * A placeholder group: id 0, name "Not Set" and one default-constructed stage.
	 */
	public LeadStageGroup()
	{
		super();
		gID = 0;
		groupName = "Not Set";
		
		//Start with a single default stage
		stages = new ArrayList<>();
		stages.add(new EntryCustomStage());
	}
	
	public int getID()
	{
		return gID;
	}
	
	public void setID(int id)
	{
		this.gID = id;
	}
	
	public String getGroupName()
	{
		return groupName;
	}
	
	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}
	
	public java.util.List<EntryCustomStage> getStages()
	{
		return stages;
	}
	
	public void setStages(java.util.List<EntryCustomStage> stages)
	{
		this.stages = stages;
	}
	
	/**
	 * Linear scan returning the first stage whose ranking equals stageRanking; null when the list
	 * is null or nothing matches.
	 */
	public EntryCustomStage getStage(int stageRanking)
	{
		EntryCustomStage entryCustomStage = null;
		
		if(stages == null)
		{
			return null;
		}
		
		for(EntryCustomStage stage : stages)
		{
			if(stage.getRanking() == stageRanking)
			{
				entryCustomStage = stage;
				break;
			}
		}
		
		return entryCustomStage;
	}
	
	@Override
	public String toString()
	{
		// Falls back to the numeric id when groupName is null or empty.
		return TextUtils.isEmpty(groupName) ? String.valueOf(gID) : groupName;
	}
	
	/**
	 * A concrete non-generic ArrayList type for lists of groups.
	 */
	public static class List extends ArrayList<LeadStageGroup>
	{
	}
	
	public static final Creator<LeadStageGroup> CREATOR = new Creator<LeadStageGroup>()
	{
		@Override
		public LeadStageGroup createFromParcel(Parcel in)
		{
			return new LeadStageGroup(in);
		}
		
		@Override
		public LeadStageGroup[] newArray(int size)
		{
			return new LeadStageGroup[size];
		}
	};
}
