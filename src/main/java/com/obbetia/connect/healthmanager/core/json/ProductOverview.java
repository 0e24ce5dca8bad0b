/*
 * Holds one product category overview entry: a numeric id and value, a category name, an image
 * name, a culture string, a sequence number, and revision, deletion and author bookkeeping. Every
 * field has a getter and a setter that only read or write it, with no validation or conversion.
 */
package com.obbetia.connect.healthmanager.core.json;

public class ProductOverview {
	 int ProductOverviewId;
	 /**
	  * ProductOverviewValue is also a field of ProductOverviewDetails.
	  */
	 int ProductOverviewValue;
	 String ProductCategoryName;
	 String ImageName;
	 String Culture;
	 String CreatedDate;
	 String UpdatedDate;
	 int Revision;
	 String DeletedDate;
	 boolean IsDeleted;
	 String CreatedBy;
	 String UpdatedBy;
	 /**
	  * Sequence is stored as given; nothing here sorts by it or checks that it is unique.
	  */
	 int Sequence;
	public int getProductOverviewId() {
		return ProductOverviewId;
	}
	public void setProductOverviewId(int productOverviewId) {
		ProductOverviewId = productOverviewId;
	}
	public int getProductOverviewValue() {
		return ProductOverviewValue;
	}
	public void setProductOverviewValue(int productOverviewValue) {
		ProductOverviewValue = productOverviewValue;
	}
	public String getProductCategoryName() {
		return ProductCategoryName;
	}
	public void setProductCategoryName(String productCategoryName) {
		ProductCategoryName = productCategoryName;
	}
	public String getImageName() {
		return ImageName;
	}
	public void setImageName(String imageName) {
		ImageName = imageName;
	}
	public String getCulture() {
		return Culture;
	}
	public void setCulture(String culture) {
		Culture = culture;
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
	/**
	 * The boolean getter puts the is prefix before the field name, giving isIsDeleted.
	 */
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
