/*
 * Holds one alarm entry, an on/off flag and a time kept as text; a new entry starts enabled with
 * an empty time.
 */
package com.obbetia.connect.healthmanager.core.json;

public class ASAlarmTime {

	private boolean Status;
	private String Time;

	public ASAlarmTime() {
		this.Status = true;
		this.Time = "";
	}

	public boolean isStatus() {
		return Status;
	}

	public void setStatus(boolean status) {
		Status = status;
	}

	public String getTime() {
		return Time;
	}

	public void setTime(String time) {
		Time = time;
	}

}
