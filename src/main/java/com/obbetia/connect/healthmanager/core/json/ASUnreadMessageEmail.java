/*
 * Carries settings for an unread-message alert as mutable fields with one getter and setter each:
 * an on/off status, LED, buzzer and vibration values, a duration and a list of application names.
 */
package com.obbetia.connect.healthmanager.core.json;

import java.util.ArrayList;

/**
 * POJO class used for storing
 * ASUnreadMessageEmail related
 * */

public class ASUnreadMessageEmail
{
	/**
	 * A new object starts enabled, with the three output values at 0 until they are set.
	 */
	private boolean Status = true;
	private int LEDStatus = 0;
	private int BuzzerStatus = 0;
    private int VibrationStatus = 0;
    private int Duration;
    /**
     * Null until set. The getter returns the stored list itself, so changes made to that list show
     * up in this object.
     */
    private  ArrayList<String>      Applications      = null;
    
	public boolean isStatus() {
		return Status;
	}
	public void setStatus(boolean status) {
		Status = status;
	}
	public int getLEDStatus() {
		return LEDStatus;
	}
	public void setLEDStatus(int lEDStatus) {
		LEDStatus = lEDStatus;
	}
	public int getBuzzerStatus() {
		return BuzzerStatus;
	}
	public void setBuzzerStatus(int buzzerStatus) {
		BuzzerStatus = buzzerStatus;
	}
	public int getVibrationStatus() {
		return VibrationStatus;
	}
	public void setVibrationStatus(int vibrationStatus) {
		VibrationStatus = vibrationStatus;
	}
	public int getDuration() {
		return Duration;
	}
	public void setDuration(int duration) {
		Duration = duration;
	}
	public ArrayList<String> getApplications() {
		return Applications;
	}
	public void setApplications(ArrayList<String> applications) {
		Applications = applications;
	}
    
    
}
