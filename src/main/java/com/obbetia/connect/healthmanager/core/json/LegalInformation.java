/*
 * Holds one legal-text entry with its culture, type and audit fields, and exposes getters only.
 * With no setters or constructor, its values can be filled only by code in the same package or by
 * reflection. Otherwise the ints read 0, IsDeleted reads false and the strings read null.
 */
package com.obbetia.connect.healthmanager.core.json;

public class LegalInformation {

	int Id;
	String Info;
	String Culture;
	String Type;
	String CreatedDate;
	String CreatedBy;
	String UpdatedDate;
	String UpdatedBy;
	String DeletedDate;
	String DeletedBy;
	boolean IsDeleted;
	int Revision;
	String GlobalTime;

	public int getId() {
		return Id;
	}

	public String getInfo() {
		return Info;
	}

	public String getCulture() {
		return Culture;
	}

	public String getType() {
		return Type;
	}

	public String getCreatedDate() {
		return CreatedDate;
	}

	public String getCreatedBy() {
		return CreatedBy;
	}

	public String getUpdatedDate() {
		return UpdatedDate;
	}

	public String getUpdatedBy() {
		return UpdatedBy;
	}

	public String getDeletedDate() {
		return DeletedDate;
	}

	public String getDeletedBy() {
		return DeletedBy;
	}

	public boolean isIsDeleted() {
		return IsDeleted;
	}

	public int getRevision() {
		return Revision;
	}

	public String getGlobalTime() {
		return GlobalTime;
	}

}
