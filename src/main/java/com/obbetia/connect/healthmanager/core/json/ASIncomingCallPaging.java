/*
 * Holds the on/off flag, three integer output settings and a duration for one kind of device
 * notification. ASDeviceSettings uses it for IncommingCall, LinkLoss and PagingWatch, which Gson
 * parses from JSON.
 */
package com.obbetia.connect.healthmanager.core.json;

public class ASIncomingCallPaging {

	private boolean Status;
	private int LEDStatus;
	private int BuzzerStatus;
	private int VibrationStatus;
	private int Duration;

	/**
	 * Starts enabled with every output at 0. Duration is left at Java's default of 0, not the 5
	 * that ASAlarm uses.
	 */
	public ASIncomingCallPaging() {
		this.Status = true;
		this.LEDStatus = 0;
		this.BuzzerStatus = 0;
		this.VibrationStatus = 0;
	}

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

}
