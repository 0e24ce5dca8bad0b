/*
 * Holds the details of one product: an id, the ProductOverviewValue field it shares with
 * ProductOverview, a name, short and detailed descriptions, a culture, an active flag, small and
 * big image names, a sequence, and revision, deletion and author bookkeeping. Each getter and
 * setter only reads or writes its field, with no checks or defaults beyond Java's zero, false and
 * null.
 */
package com.obbetia.connect.healthmanager.core.json;

public class ProductOverviewDetails {
	 int Id;
	 int ProductOverviewValue;
	  String ProductName;
	  String ShortDescription;
	  String DetailDescription;
	  String Culture;
	  /**
	   * IsActive and IsDeleted are independent booleans; nothing here stops a record from being
	   * both active and deleted.
	   */
	  boolean IsActive;
	  /**
	   * The small and big image names are kept as two separate strings, and neither is derived
	   * from the other.
	   */
	  String SmallImageName;
	  String BigImageName;
	  String CreatedDate;
	  String UpdatedDate;
	  /**
	   * Revision is stored as given; nothing here increments it when other fields change.
	   */
	  int Revision;
	  String DeletedDate;
	  boolean IsDeleted;
	  String CreatedBy;
	  String UpdatedBy;
	  int Sequence;
	public int getId() {
		return Id;
	}
	public void setId(int id) {
		Id = id;
	}
	public int getProductOverviewValue() {
		return ProductOverviewValue;
	}
	public void setProductOverviewValue(int productOverviewValue) {
		ProductOverviewValue = productOverviewValue;
	}
	public String getProductName() {
		return ProductName;
	}
	public void setProductName(String productName) {
		ProductName = productName;
	}
	public String getShortDescription() {
		return ShortDescription;
	}
	public void setShortDescription(String shortDescription) {
		ShortDescription = shortDescription;
	}
	public String getDetailDescription() {
		return DetailDescription;
	}
	public void setDetailDescription(String detailDescription) {
		DetailDescription = detailDescription;
	}
	public String getCulture() {
		return Culture;
	}
	public void setCulture(String culture) {
		Culture = culture;
	}
	/**
	 * The boolean getters put the is prefix before the field name, giving isIsActive and
	 * isIsDeleted.
	 */
	public boolean isIsActive() {
		return IsActive;
	}
	public void setIsActive(boolean isActive) {
		IsActive = isActive;
	}
	public String getSmallImageName() {
		return SmallImageName;
	}
	public void setSmallImageName(String smallImageName) {
		SmallImageName = smallImageName;
	}
	public String getBigImageName() {
		return BigImageName;
	}
	public void setBigImageName(String bigImageName) {
		BigImageName = bigImageName;
	}
	public String getCreatedDate() {
		return CreatedDate;
	}
	public void setCreatedDate(String createdDate) {
		CreatedDate = createdDate;
	}
	public String getUpdatedDate() {
		return UpdatedDate;
	}
	public void setUpdatedDate(String updatedDate) {
		UpdatedDate = updatedDate;
	}
	public int getRevision() {
		return Revision;
	}
	public void setRevision(int revision) {
		Revision = revision;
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
	public String getCreatedBy() {
		return CreatedBy;
	}
	public void setCreatedBy(String createdBy) {
		CreatedBy = createdBy;
	}
	public String getUpdatedBy() {
		return UpdatedBy;
	}
	public void setUpdatedBy(String updatedBy) {
		UpdatedBy = updatedBy;
	}
	public int getSequence() {
		return Sequence;
	}
	public void setSequence(int sequence) {
		Sequence = sequence;
	}
}
