/*
 * Holds one typed key-value configuration entry with an id, a deletion flag and a deleted date,
 * each as a plain field with a getter and setter.
 */
package com.obbetia.connect.healthmanager.core.json;

/**
 * POJO class used for storing AppConfig
 * related information
 * */

public class AppConfig
{  
    private int AppConfigID;
    private String Type;  
    private String Key;	
    /**
     * Kept as a raw string; nothing here parses it according to Type.
     */
    private String Value;	
    private String DeletedDate;
    /**
     * Set apart from DeletedDate; changing one does not change the other.
     */
    private boolean IsDeleted;
	public int getAppConfigID() {
		return AppConfigID;
	}
	public void setAppConfigID(int appConfigID) {
		AppConfigID = appConfigID;
	}
	public String getType() {
		return Type;
	}
	public void setType(String type) {
		Type = type;
	}
	public String getKey() {
		return Key;
	}
	public void setKey(String key) {
		Key = key;
	}
	public String getValue() {
		return Value;
	}
	public void setValue(String value) {
		Value = value;
	}
	public String getDeletedDate() {
		return DeletedDate;
	}
	public void setDeletedDate(String deletedDate) {
		DeletedDate = deletedDate;
	}
	public boolean isIsDeleted() {
		return IsDeleted;
	}
	public void setIsDeleted(boolean isDeleted) {
		IsDeleted = isDeleted;
	}
    
    
}
