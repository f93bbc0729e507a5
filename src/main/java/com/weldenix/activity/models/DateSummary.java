/*
 * Holds a dated summary record: a name, primary key, type code and start, end and modified times
 * kept as strings, each with a getter and setter.
 */
package com.weldenix.activity.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DateSummary
		implements Parcelable {

	/**
	 * Times are kept as the strings given; no parsing or formatting happens in this class.
	 */
	private String EndUtc;
	private String ModifiedUtc;
	private String Name;
	private int PrimaryKey;
	private String StartUtc;
	private int Type;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
	}

	public static final Parcelable.Creator<DateSummary> CREATOR
			= new Parcelable.Creator<DateSummary>() {
		public DateSummary createFromParcel(Parcel in) {
			return new DateSummary(in);
		}

		public DateSummary[] newArray(int size) {
			return new DateSummary[size];
		}
	};

	public DateSummary(Parcel in) {
	}

	public String getEndUtc() {
		return EndUtc;
	}

	public void setEndUtc(String endUtc) {
		EndUtc = endUtc;
	}

	public String getModifiedUtc() {
		return ModifiedUtc;
	}

	public void setModifiedUtc(String modifiedUtc) {
		ModifiedUtc = modifiedUtc;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public int getPrimaryKey() {
		return PrimaryKey;
	}

	public void setPrimaryKey(int primaryKey) {
		PrimaryKey = primaryKey;
	}

	public String getStartUtc() {
		return StartUtc;
	}

	public void setStartUtc(String startUtc) {
		StartUtc = startUtc;
	}

	public int getType() {
		return Type;
	}

	public void setType(int type) {
		Type = type;
	}

	/**
	 * Returns the modified time string unchanged, so it is null until setModifiedUtc is called.
	 */
	public String getDisplayElapsed() {
		return ModifiedUtc;
	}

	/**
	 * Named ArrayList subclass for a list of summaries; inside this file the name List refers to
	 * it, not java.util.List.
	 */
	public static class List
			extends ArrayList<DateSummary> {}
}
