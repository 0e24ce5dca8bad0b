/*
 * Holds a device's alarm configuration: an on/off flag, three integer output settings, a duration
 * and a list of ASAlarmTime entries. ASDeviceSettings.convertFromSync builds it from JSON text
 * with a default Gson, which matches JSON keys to these field names exactly, capitals included.
 */
package com.obbetia.connect.healthmanager.core.json;

import java.util.ArrayList;

public class ASAlarm {

	private boolean Status;
	private int LEDStatus;
	private int BuzzerStatus;
	private int VibrationStatus;
	private int Duration;
	private ArrayList<ASAlarmTime> Alarms;

	/**
	 * Defaults are enabled, each output set to 1, duration 5 and no alarm list, so getAlarms
	 * returns null until a list is set.
	 */
	public ASAlarm() {
		this.Status = true;
		this.LEDStatus = 1;
		this.BuzzerStatus = 1;
		this.VibrationStatus = 1;
		this.Duration = 5;
		this.Alarms = null;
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

	public ArrayList<ASAlarmTime> getAlarms() {
		return Alarms;
	}

	public void setAlarms(ArrayList<ASAlarmTime> alarms) {
		Alarms = alarms;
	}

}
