/*
 * Models a company as an Entity with an optional branch list and branch name, parcelable by id and
 * name only. Every constructor sets flags to the Company value, parcel-restored copies included.
 */
package com.weldenix.activity.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Company
		extends Entity
		implements Parcelable {

	private List<Branch> Branches;

	private String BranchName;

	public Company() {
		flags = EEntityFlags.Company.value();
	}

	public Company(int id, String name) {
		this.entityID = id;
		this.name = name;
		flags = EEntityFlags.Company.value();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeInt(entityID);
		parcel.writeString(name);
	}

	public static final Parcelable.Creator<Company> CREATOR
			= new Parcelable.Creator<Company>() {
		public Company createFromParcel(Parcel in) {
			return new Company(in);
		}

		public Company[] newArray(int size) {
			return new Company[size];
		}
	};

	public Company(Parcel in) {
		this.entityID = in.readInt();
		this.name = in.readString();
		flags = EEntityFlags.Company.value();
	}

	public List<Branch> getBranches() {
		return Branches;
	}

	public void setBranches(List<Branch> branches) {
		Branches = branches;
	}

	public String getBranchName() {
		return BranchName;
	}

	public void setBranchName(String branchName) {
		BranchName = branchName;
	}

	/**
	 * Returns the first branch whose id equals branchId, or null for a null or empty list or when
	 * nothing matches.
	 */
	public Branch getBranch(int branchId) {
		if (Branches != null && Branches.size() > 0) {
			for (Branch branch : Branches) {
				if (branch.getBranchID() == branchId) {
					return branch;
				}
			}
		}
		return null;
	}

}
