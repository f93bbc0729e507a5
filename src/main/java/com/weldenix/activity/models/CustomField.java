/*
 * Describes one form field: its ids, name, question, type code, option text, value and flag bits,
 * plus groups, label items and upload settings. isRequired, isMultiSelect and isUploadField are
 * derived from the stored Type and Flags by testing them against the constants below. A private
 * modify state tracks edits: setDirty marks a change, setSaved and resetState clear it, and
 * isDirty reports only the dirty state. Parcelling carries just the ids, name, question and value,
 * in a fixed order shared by writeToParcel and CustomField(Parcel).
 */
package com.weldenix.activity.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.weldenix.activity.data.network.Exclude;
import com.weldenix.activity.network.holders.FileUploadConfig;

import java.util.ArrayList;
import java.util.List;

public class CustomField
		implements Parcelable {

	/**
	 * Type codes are not contiguous; compare getType() against these constants rather than by
	 * range.
	 */
	public static final int TYPE_SINGLE_LINE = 0;
	public static final int TYPE_MULTI_LINE = 1;
	public static final int TYPE_DROPDOWN = 2;
	public static final int TYPE_MULTI_CHOICE = 3;
	public static final int TYPE_SINGLE_CHOICE = 4;
	public static final int TYPE_DATE_TIME_PICKER = 18;
	public static final int TYPE_MULTI_CHOICE_PRODUCT = 35;
	public static final int TYPE_DATE_PICKER = 16;
	public static final int TYPE_NUMBER = 24;
	public static final int TYPE_WEBSITE_URL = 25;
	public static final int TYPE_YES_NO = 34;
	public static final int TYPE_CONTACT = 37;
	public static final int TYPE_EMAIL = 8;
	public static final int TYPE_PRODUCTION_CATEGORY = 36;
	public static final int TYPE_UPLOAD_FILE = 29;
	public static final int TYPE_UPLOAD_IMAGE = 40;
	public static final int TYPE_LINK_TO_OBJECT = 38;
	public static final int TYPE_SELECTION = 41;

	public static final String SYS_FIELD_TYPE_ENTITY = "Entity";
	public static final String SYS_FIELD_TYPE_PERSON = "Person";
	public static final String SYS_FIELD_TYPE_COMPANY = "Company";
	public static final String SYS_FIELD_TYPE_BRANCH = "Branch";
	public static final String SYS_FIELD_TYPE_LEAD = "Lead";
	public static final String SYS_FIELD_TYPE_QUOTE = "Quote";
	public static final String SYS_FIELD_TYPE_INVOICE = "Invoice";
	public static final String SYS_FIELD_TYPE_PROJECT = "Project";
	public static final String SYS_FIELD_TYPE_SUBSCRIPTION = "Subscription";
	public static final String SYS_FIELD_TYPE_DISBURSEMENT = "Disbursement";
	public static final String SYS_FIELD_TYPE_JOURNAL = "Journal";
	public static final String SYS_FIELD_TYPE_PRODUCT = "Product";
	public static final String SYS_FIELD_TYPE_EMPLOYEE = "Employee";
	public static final String SYS_FIELD_TYPE_TODO = "ToDo";
	public static final String SYS_FIELD_TYPE_EVENT = "Event";
	public static final String SYS_FIELD_TYPE_MESSAGE = "Message";
	public static final String SYS_FIELD_TYPE_WORKGROUP = "Workgroup";
	public static final String SYS_FIELD_TYPE_CASE = "Support_Case";
	public static final String SYS_FIELD_TYPE_MAILING_LIST = "Mailing_List";
	public static final String SYS_FIELD_TYPE_NONE = "None";

	/**
	 * Flag values are single bits combined with bitwise or; for example Flags 4098 is 4096 plus 2,
	 * so both isMultiSelect and isRequired return true.
	 */
	public static final int FLAG_NONE = 0;
	public static final int FLAG_IS_REQUIRED = 2;
	public static final int FLAG_COLUMNS_1 = 4;
	public static final int FLAG_COLUMNS_2 = 8;
	public static final int FLAG_COLUMNS_3 = 16;
	public static final int FLAG_SIZE_MIN = 32;
	public static final int FLAG_SIZE_MEDIUM = 64;
	public static final int FLAG_SIZE_MAX = 128;
	public static final int FLAG_ADDRESS_HOME = 256;
	public static final int FLAG_ADDRESS_WORK = 512;
	public static final int FLAG_ADDRESS_BILLING = 1024;
	public static final int FLAG_IS_MULTI_SELECT = 4096;
	public static final int FLAG_OPEN_IN_CURRENT_WINDOW = 8192;
	public static final int FLAG_IS_SINGLE_SELECT = 16384;

	/**
	 * Modify states for mModifyState; the default int 0 makes a new field start clean.
	 */
	private static final int STATE_CLEAN = 0;
	private static final int STATE_DIRTY = 1;
	private static final int STATE_SAVED = 2;

	/**
	 * FieldID is the field's own id; FieldID_CopiedFrom is the id the constructor receives, and
	 * getFieldID falls back to it while FieldID is 0.
	 */
	private int FieldID;
	private int FieldID_CopiedFrom;
	private String Name;
	private int Type;
	private String Options;
	private String Value;
	@Exclude private String dirtyFileName;
	@Exclude private int dirtyLength;

	private List<Group> Groups;
	private List<LabelItem> LabelItems;
	private String Question;
	private FileUploadConfig FileUploadConfig;
	private int QuestionOrder;
	private int Flags;
	@Exclude private int mModifyState;
	@Exclude private int fieldOrder;

	/**
	 * Stores fieldId as the copied-from id and leaves FieldID 0, so getFieldID returns fieldId
	 * until setFieldID gives a nonzero id; Type, Options and Value keep their defaults.
	 */
	public CustomField(int fieldId, String name, String question, int flags) {
		this.FieldID_CopiedFrom = fieldId;
		this.Name = name;
		this.Question = question;
		this.Flags = flags;
	}

	public void setFileUploadConfig(FileUploadConfig fileUploadConfig) {
		this.FileUploadConfig = fileUploadConfig;
	}

	public int getQuestionOrder() {
		return QuestionOrder;
	}

	public void setQuestionOrder(int questionOrder) {
		QuestionOrder = questionOrder;
	}

	public FileUploadConfig getFileUploadConfig() {
		return FileUploadConfig;
	}

	public boolean isMultiSelect() {
		// Bit test: Flags 4096 or 4098 gives true, Flags 2 gives false.
		return (Flags & FLAG_IS_MULTI_SELECT) != 0;
	}

	public boolean isRequired() {
		return (Flags & FLAG_IS_REQUIRED) != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeInt(FieldID);
		parcel.writeInt(FieldID_CopiedFrom);
		parcel.writeString(Name);
		parcel.writeString(Question);
		parcel.writeString(Value);
	}

	public static final Parcelable.Creator<CustomField> CREATOR
			= new Parcelable.Creator<CustomField>() {
		public CustomField createFromParcel(Parcel in) {
			return new CustomField(in);
		}

		public CustomField[] newArray(int size) {
			return new CustomField[size];
		}
	};

	/**
	 * Reads in the order writeToParcel wrote, so a restored field keeps both ids but loses its
	 * type and flags, making isRequired, isMultiSelect and isUploadField false.
	 */
	public CustomField(Parcel in) {
		this.FieldID = in.readInt();
		this.FieldID_CopiedFrom = in.readInt();
		this.Name = in.readString();
		this.Question = in.readString();
		this.Value = in.readString();
	}

	public int getFlags() {
		return Flags;
	}

	public void setQuestion(String question) {
		this.Question = question;
	}

	public String getQuestion() {
		return Question;
	}

	public void setFlags(int flags) {
		this.Flags = flags;
	}

	public boolean isUploadField() {
		// True only for TYPE_UPLOAD_FILE and TYPE_UPLOAD_IMAGE; the default Type 0 gives false.
		return Type == TYPE_UPLOAD_FILE || Type == TYPE_UPLOAD_IMAGE;
	}

	public String getDirtyFileName() {
		return dirtyFileName;
	}

	public void setDirtyFileName(String fileName) {
		this.dirtyFileName = fileName;
	}

	public int getDirtyLength() {
		return dirtyLength;
	}

	public void setDirtyLength(int dirtyLength) {
		this.dirtyLength = dirtyLength;
	}

	/**
	 * Saved is a separate state from clean, but isDirty returns false for both.
	 */
	public void setSaved() {
		mModifyState = STATE_SAVED;
	}

	public int getFieldID_CopiedFrom() {
		return FieldID_CopiedFrom;
	}

	public void setFieldID_CopiedFrom(int fieldID_CopiedFrom) {
		FieldID_CopiedFrom = fieldID_CopiedFrom;
	}

	public int getFieldID() {
		// Example: FieldID 0 with FieldID_CopiedFrom 57 returns 57; once setFieldID(90) runs, it
		// returns 90.
		return FieldID != 0 ? FieldID : FieldID_CopiedFrom;
	}

	public void setFieldID(int fieldID) {
		FieldID = fieldID;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public int getType() {
		return Type;
	}

	public void setType(int type) {
		Type = type;
	}

	public String getOptions() {
		return Options;
	}

	public void setOptions(String options) {
		Options = options;
	}

	public String getValue() {
		return Value;
	}

	public void setValue(String value) {
		Value = value;
	}

	public List<Group> getGroups() {
		return Groups;
	}

	public void setGroup(List<Group> group) {
		Groups = group;
	}

	public List<LabelItem> getLabelItems() {
		return LabelItems;
	}

	public void setLabelItems(List<LabelItem> labelItems) {
		LabelItems = labelItems;
	}

	public void setDirty() {
		// Only this method makes isDirty true; setSaved or resetState turn it false again.
		mModifyState = CustomField.STATE_DIRTY;
	}

	public boolean isDirty() {
		return mModifyState == CustomField.STATE_DIRTY;
	}

	public void resetState() {
		mModifyState = CustomField.STATE_CLEAN;
	}

	public int getFieldOrder() {
		return fieldOrder;
	}

	public void setFieldOrder(int fieldOrder) {
		this.fieldOrder = fieldOrder;
	}

	@Override
	public String toString() {
		return Name + " " + FieldID + " " + FieldID_CopiedFrom;
	}

	/**
	 * Concrete ArrayList subclass giving a list of fields a type of its own.
	 */
	public static class Results
			extends ArrayList<CustomField> {}
}
