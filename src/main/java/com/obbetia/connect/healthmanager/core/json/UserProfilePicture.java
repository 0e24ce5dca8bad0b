/*
 * Holds one user's profile picture record. The image is kept both as a String and as a byte array,
 * alongside dates, source and deletion state, all behind getters and setters.
 */
package com.obbetia.connect.healthmanager.core.json;

public class UserProfilePicture {


	private int UserProfilePictureId;
	
	private int UserId;
	/**
	 * ImageData and imageBlob are independent: setting one never fills or clears the other, so
	 * callers must keep them in step.
	 */
	private String ImageData;
	
	private boolean IsDeleted;
	private String DeletedDate;
	private String CreatedDate;
	private String UpdatedDate;
	private String GlobalTime;
	private String Source;
	private String UpdatedSource;
	/**
	 * Unlike the other fields, RecordIdentifier has no access modifier. Code in this package can
	 * therefore read or write it directly, bypassing the accessors.
	 */
	String RecordIdentifier;
	
	private byte[] imageBlob;
	
	/**
	 * Returns the stored array itself, so writing into the result changes the bytes this object
	 * holds.
	 */
	public byte[] getImageBlob() {
		return imageBlob;
	}
	public void setImageBlob(byte[] imageBlob) {
		this.imageBlob = imageBlob;
	}
	public int getUserId() {
		return UserId;
	}
	public void setUserId(int userId) {
		UserId = userId;
	}
	public int getUserProfilePictureId() {
		return UserProfilePictureId;
	}
	public void setUserProfilePictureId(int userProfilePictureId) {
		UserProfilePictureId = userProfilePictureId;
	}
	public String getImageData() {
		return ImageData;
	}
	public void setImageData(String imageData) {
		ImageData = imageData;
	}
	public boolean isDeleted() {
		return IsDeleted;
	}
	/**
	 * These boolean accessors drop the Is prefix, so a mapper that follows bean naming sees this
	 * value as deleted rather than IsDeleted.
	 */
	public void setDeleted(boolean isDeleted) {
		IsDeleted = isDeleted;
	}
	public String getDeletedDate() {
		return DeletedDate;
	}
	public void setDeletedDate(String deletedDate) {
		DeletedDate = deletedDate;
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
	public String getGlobalTime() {
		return GlobalTime;
	}
	public void setGlobalTime(String globalTime) {
		GlobalTime = globalTime;
	}
	public String getSource() {
		return Source;
	}
	public void setSource(String source) {
		Source = source;
	}
	public String getUpdatedSource() {
		return UpdatedSource;
	}
	public void setUpdatedSource(String updatedSource) {
		UpdatedSource = updatedSource;
	}
	public String getRecordIdentifier() {
		return RecordIdentifier;
	}
	public void setRecordIdentifier(String recordIdentifier) {
		RecordIdentifier = recordIdentifier;
	}
	
	
}
