/*
 * Holds the token, its start and end date-times, a user status, a message and two sync-interval
 * ints behind plain accessors. It also saves and reloads the start and end date-times through
 * SHCSecurePreferences. Both preference methods use the same store name and key prefixes, so a
 * value written by setPdfExportStatisticsDate is read back by getPdfExportStatisticsDate for the
 * same Constants.USER_ID.
 */
package com.obbetia.connect.healthmanager.core.json;

import android.content.Context;
import android.text.TextUtils;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.SHCSecurePreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POJO class used for storing AccessToken
 * related information
 * */

public class AccessToken 
{
	/**
	 * Public status strings for callers; no method in this class reads them.
	 */
	public static final String USER_VALID = "Valid";
	public static final String USER_INVALID = "InValid";
	public static final String USER_DELETED = "Deleted";
	public static final String USER_PASSWORD_RESET = "PasswordReset";
	public static final String USER_LOCKED = "Locked";
	public static final String USER_STATUS_FROM_LOGIN_RESET = "reset";  
	private String AccessToken;
	private String StartDateTime, EndDateTime;
	private String UserStatus;
	private String Message;
	private static final String	TAG									= "AccessToken";
	private final Logger    log                                 = LoggerFactory.getLogger(AccessToken.class);
	private int SyncIntervalTime;
	private int ConsiderServerSyncInterval;
	public int getConsiderServerSyncInterval() {
		return ConsiderServerSyncInterval;
	}
	public void setConsiderServerSyncInterval(int considerServerSyncInterval) {
		ConsiderServerSyncInterval = considerServerSyncInterval;
	}
	public int getSyncIntervalTime() {
		return SyncIntervalTime;
	}
	public void setSyncIntervalTime(int syncIntervalTime) {
		SyncIntervalTime = syncIntervalTime;
	}
	public String getMessage() 
	{
		return Message;
	}
	public void setMessage(String Message) 
	{
		this.Message = Message;
	}
	public String getUserStatus() {
		return UserStatus;
	}
	public void setUserStatus(String userStatus) {
		UserStatus = userStatus;
	}
	public String getAccessToken() {
		return AccessToken;
	}
	public void setAccessToken(String accessToken) {
		AccessToken = accessToken;
	}
	public String getStartDateTime() 
	{
		return StartDateTime;
	}
	public void setStartDateTime(String StartDateTime) 
	{
		this.StartDateTime = StartDateTime;
	}
	public String getEndDateTime() 
	{
		return EndDateTime;
	}
	public void setEndDateTime(String EndDateTime) 
	{
		this.EndDateTime = EndDateTime;
	}
	/**
	 * Stores the statistics start and end date of the current user in the secure preferences.
	 */
	public void setPdfExportStatisticsDate(Context mContext)
	{
			try{
				 // The keys end in the value of Constants.USER_ID at call time, so each user id
				 // gets its own pair of entries. A null or empty start or end date is stored as an
				 // empty string.
				 SHCSecurePreferences shcSecurePreferences = new SHCSecurePreferences(mContext, "Synchronization", "WmTfYa?anLG", true);
				 shcSecurePreferences.putString("StartDateTime_"+Constants.USER_ID,!TextUtils.isEmpty(StartDateTime)?StartDateTime:"");
				 shcSecurePreferences.putString("EndDateTime_"+Constants.USER_ID,!TextUtils.isEmpty(EndDateTime)?EndDateTime:"");
			}catch (Exception e) {
			log.error(TAG + "setPdfExportStatisticsDate" + e);
			} 
	}
	/**
	 * Returns the stored statistics start and end date of the current user.
	 */
	public String[] getPdfExportStatisticsDate(Context context)
	{
		// Index 0 holds the start date and index 1 the end date. Each slot keeps its empty default
		// if an exception occurs before its read completes.
		String date[] = { "", "" };
		
			try{
				 SHCSecurePreferences shcSecurePreferences = new SHCSecurePreferences(context, "Synchronization", "WmTfYa?anLG", true);
				 date[0] = shcSecurePreferences.getString("StartDateTime_" + Constants.USER_ID);
				 date[1] = shcSecurePreferences.getString("EndDateTime_" + Constants.USER_ID);
			}catch (Exception e) {
				log.error(TAG + "getPdfExportStatisticsDate" + e);
			}
		return date;
	}

}
