/*
 * Read-only record of one glucose information text with its culture and type, plus a revision and
 * created, updated and deleted fields for both the time and the actor. No setters exist, so fields
 * are filled by same-package code or by reflection, and unset ones read as null, 0 or false.
 */
package com.obbetia.connect.healthmanager.core.json;

public class GlucoseInfo {

	int Id;
	String Info;
	String Culture;
	String Type;
	String CreatedDate;
	String UpdatedDate;
	int Revision;
	String DeletedDate;
	boolean IsDeleted;
	String CreatedBy;
	String UpdatedBy;
	String DeletedBy;
	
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
	public String getUpdatedDate() {
		return UpdatedDate;
	}
	public int getRevision() {
		return Revision;
	}
	public String getDeletedDate() {
		return DeletedDate;
	}
	public boolean getIsDeleted() {
		return IsDeleted;
	}
	public String getCreatedBy() {
		return CreatedBy;
	}
	public String getUpdatedBy() {
		return UpdatedBy;
	}
	public String getDeletedBy() {
		return DeletedBy;
	}
	
}
