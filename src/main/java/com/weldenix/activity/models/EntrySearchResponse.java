/*
 * Holds one search hit (an integer id, a name and a bit set of type flags) and derives display
 * values from it: a padded "#" id, an icon resource, a calendar type code and a CalendarView.
 * getResIcon and getCalendarViewType each test Flags bits in a fixed order and take the first one
 * that is set, while setCalendarDataType maps a calendar type back into Flags. Instances travel
 * between components as a Parcelable and compare equal by EntryID alone.
 */
package com.weldenix.activity.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.weldenix.activity.R;

public class EntrySearchResponse implements Parcelable
{

	public int EntryID;
	public String Name;
	public int Flags;
	/**
	 * Set only by the four-argument constructor and setDelete; writeToParcel does not write it, so
	 * a copy rebuilt from a Parcel has Delete false.
	 */
	public boolean Delete;
	
	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		// The Parcel constructor reads these three values back in this same order, so a new
		// parcelled field must be added in both places.
		parcel.writeInt(EntryID);
		parcel.writeString(Name);
		parcel.writeInt(Flags);
	}
	
	/**
	 * Flags stays 0 here, so getResIcon returns -1 and getCalendarViewType returns the Unknown
	 * type until flags are set.
	 */
	public EntrySearchResponse(int EntryID, String Name)
	{
		this.EntryID = EntryID;
		this.Name = Name;
	}
	
	public EntrySearchResponse(int EntryID, String Name, int Flags, boolean Delete)
	{
		this.EntryID = EntryID;
		this.Name = Name;
		this.Flags = Flags;
		this.Delete = Delete;
	}
	
	public EntrySearchResponse(Parcel parcel)
	{
		EntryID = parcel.readInt();
		Name = parcel.readString();
		Flags = parcel.readInt();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public String toString()
	{
		return Name + ": " + EntryID;
	}
	
	/**
	 * Equal when EntryID matches, whatever Name or Flags hold; hashCode returns EntryID so hashed
	 * collections agree with this.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o instanceof EntrySearchResponse)
		{
			EntrySearchResponse esr = (EntrySearchResponse)o;
			if(esr.EntryID == (this.EntryID))
				return true;
		}
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return EntryID;
	}
	
	/**
	 * Puts a dash before the last four digits and zero-pads shorter ids to four: 42 gives "0-" +
	 * "00" + "42", so "#0-0042"; 123456 has length 6, so the dash goes in at index 2, giving
	 * "#12-3456".
	 */
	public String getDisplayId()
	{
		StringBuilder displayIdSb = new StringBuilder();
		
		String stringValue = String.valueOf(EntryID);
		int strLen = stringValue.length();
		
		if(strLen <= 4)
		{
			displayIdSb.append("0-");
			
			int zerosToPlugIn = 4 - strLen;
			
			for(int i = 0; i < zerosToPlugIn; i++)
			{
				displayIdSb.append("0");
			}
			
			displayIdSb.append(stringValue);
		}
		else
		{
			displayIdSb.append(stringValue);
			displayIdSb.insert(strLen - 4, "-");
		}
		
		displayIdSb.insert(0, "#");
		
		return displayIdSb.toString();
	}
	
	public int getEntryID()
	{
		return EntryID;
	}

	public void setEntryID(int entryID)
	{
		EntryID = entryID;
	}

	public String getName()
	{
		return Name;
	}

	public void setName(String name)
	{
		Name = name;
	}

	public int getFlags()
	{
		return Flags;
	}

	public void setFlags(int flags)
	{
		Flags = flags;
	}

	public boolean isDelete()
	{
		return Delete;
	}

	public void setDelete(boolean delete)
	{
		Delete = delete;
	}
	
	public int getResIcon()
	{
		int resId;
		
		if((Flags & EEntryFlags.Project.value()) != 0)
		{
			resId = R.drawable.ic_projects;
		}
		else if((Flags & EEntryFlags.SupportCase.value()) != 0)
		{
			resId = R.drawable.ic_cases;
		}
		else if((Flags & EEntryFlags.ToDo.value()) != 0)
		{
			resId = R.drawable.ic_tasks;
		}
		else if((Flags & EEntryFlags.Event.value()) != 0)
		{
			resId = R.drawable.ic_events;
		}
		else if((Flags & EEntryFlags.Journal.value()) != 0)
		{
			resId = R.drawable.ic_timesheets;
		}
		else if((Flags & EEntryFlags.Product.value()) != 0)
		{
			resId = R.drawable.ic_products;
		}
		else if((Flags & EEntryFlags.Subscription.value()) != 0)
		{
			resId = R.drawable.ic_subscription;
		}
		else if(((Flags & EEntryFlags.Invoiced.value()) != 0) || (Flags & EEntryFlags.Disbursement.value()) != 0)
		{
			resId = R.drawable.ic_expenses;
		}
		else
		{
			resId = -1;
		}
		
		return resId;
	}

	public CalendarView extractCalendarView()
	{
		CalendarView cView = new CalendarView();
		cView.setPrimaryKey(EntryID);
		cView.setName(Name);
		cView.setType(getCalendarViewType());
		cView.setEntryID(EntryID);
		
		return cView;
	}
	
	/**
	 * Same first-match walk as getResIcon but with Journal tested before Event, so an entry
	 * carrying both bits maps to the Journal type here while getResIcon picks the event icon.
	 */
	public int getCalendarViewType()
	{
		if((Flags & EEntryFlags.Project.value()) != 0)
		{
			return ECalendarDataType.Project.getType();
		}
		else if((Flags & EEntryFlags.SupportCase.value()) != 0)
		{
			return ECalendarDataType.Support_Case.getType();
		}
		else if((Flags & EEntryFlags.ToDo.value()) != 0)
		{
			return ECalendarDataType.ToDo.getType();
		}
		else if((Flags & EEntryFlags.Journal.value()) != 0)
		{
			return ECalendarDataType.Journal.getType();
		}
		else if((Flags & EEntryFlags.Event.value()) != 0)
		{
			return ECalendarDataType.Event.getType();
		}
		else if((Flags & EEntryFlags.Product.value()) != 0)
		{
			return ECalendarDataType.Product.getType();
		}
		else if((Flags & EEntryFlags.Subscription.value()) != 0)
		{
			return ECalendarDataType.Subscription.getType();
		}
		else if(((Flags & EEntryFlags.Invoiced.value()) != 0) || (Flags & EEntryFlags.Disbursement.value()) != 0)
		{
			return ECalendarDataType.Disbursement.getType();
		}
		else
		{
			return ECalendarDataType.Unknown.getType();
		}
	}

	/**
	 * ORs in the entry flag for the first calendar type bit found and never clears bits already
	 * set; with no match Flags is unchanged, and Disbursement sets only the Disbursement flag, not
	 * Invoiced.
	 */
	public void setCalendarDataType(int calendarDataType)
	{
		if((ECalendarDataType.Project.getType() & calendarDataType) != 0)
		{
			Flags |= EEntryFlags.Project.value();
		}
		else if((ECalendarDataType.Support_Case.getType() & calendarDataType) != 0)
		{
			Flags |= EEntryFlags.SupportCase.value();
		}
		else if((ECalendarDataType.ToDo.getType() & calendarDataType) != 0)
		{
			Flags |= EEntryFlags.ToDo.value();
		}
		else if((ECalendarDataType.Journal.getType() & calendarDataType) != 0)
		{
			Flags |= EEntryFlags.Journal.value();
		}
		else if((ECalendarDataType.Event.getType() & calendarDataType) != 0)
		{
			Flags |= EEntryFlags.Event.value();
		}
		else if((ECalendarDataType.Product.getType() & calendarDataType) != 0)
		{
			Flags |= EEntryFlags.Product.value();
		}
		else if((ECalendarDataType.Subscription.getType() & calendarDataType) != 0)
		{
			Flags |= EEntryFlags.Subscription.value();
		}
		else if((ECalendarDataType.Disbursement.getType() & calendarDataType) != 0)
		{
			Flags |= EEntryFlags.Disbursement.value();
		}
	}

	public static final Parcelable.Creator<EntrySearchResponse> CREATOR = new Parcelable.Creator<EntrySearchResponse>()
	{
		@Override
		public EntrySearchResponse createFromParcel(Parcel parcel)
		{
			return new EntrySearchResponse(parcel);
		}

		@Override
		public EntrySearchResponse[] newArray(int size)
		{
			return new EntrySearchResponse[size];
		}
	};
}
