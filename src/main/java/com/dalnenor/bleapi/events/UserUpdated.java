/*
 * Event with two independent shapes: one constructor sets only a status, the other sets a user's
 * index, gender, DOB and initial, and neither fills the other's fields.
 */
package com.dalnenor.bleapi.events;

public class UserUpdated {
	
	private int status;
	int scaleUserIndex;
	int scaleUserGender;
	String scaleUserDOB;
	String scaleUserInitial;

	
	/**
	 * Leaves the index and gender at 0 and the DOB and initial null.
	 */
	public UserUpdated(int status) {
		super();
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
	/**
	 * Leaves status at 0; the gender argument comes last in the parameter list even though it is
	 * stored right after the index.
	 */
	public UserUpdated(int scaleUserIndex, String scaleUserDOB,
			String scaleUserInitial,int scaleUserGender) {
		this.scaleUserIndex = scaleUserIndex;
		this.scaleUserGender = scaleUserGender;
		this.scaleUserDOB = scaleUserDOB;
		this.scaleUserInitial = scaleUserInitial;
	}
	/**
	 * @return the scaleUserIndex
	 */
	public int getScaleUserIndex() {
		return scaleUserIndex;
	}
	/**
	 * @return the scaleUserGender
	 */
	public int getScaleUserGender() {
		return scaleUserGender;
	}
	/**
	 * @return the scaleUserDOB
	 */
	public String getScaleUserDOB() {
		return scaleUserDOB;
	}
	/**
	 * @return the scaleUserInitial
	 */
	public String getScaleUserInitial() {
		return scaleUserInitial;
	}
	

}
