/*
 * Holds one scale information entry: an id, info text, a culture, a type, and revision, deletion
 * and author bookkeeping. It has getters only, so code outside this package can read its
 * package-access fields but cannot write them.
 */
package com.obbetia.connect.healthmanager.core.json;

public class ScaleInfo {
	
	int Id;
	
	String Info;
	String Culture;
	String Type;
	String CreatedDate;
	String UpdatedDate;
	int Revision;
	String DeletedDate;
	/**
	 * IsDeleted, DeletedDate and DeletedBy are separate fields, and nothing here keeps them
	 * consistent with each other.
	 */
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
