/*
 * Holds on/off switches for seven data categories plus an hBA1c flag. All switches are independent
 * except that sethBA1c rewrites the other seven, so category choices made earlier are overwritten
 * by calling it, and later individual setters can again override what it set.
 */
package com.obbetia.connect.healthmanager.core.json;

public class Filters {
	
	private boolean scale;
	private boolean bloodPressure;
	private boolean glucose;
	private boolean pulseOxi;
	private boolean activity;
	private boolean sleep;
	private boolean medication;
	/**
	 * Public, so assigning it directly skips the setter and leaves the other seven switches
	 * unchanged.
	 */
	public boolean hBA1c;

	public boolean isScale() {
		return scale;
	}

	public void setScale(boolean scale) {
		this.scale = scale;
	}

	public boolean isBloodPressure() {
		return bloodPressure;
	}

	public void setBloodPressure(boolean bloodPressure) {
		this.bloodPressure = bloodPressure;
	}

	public boolean isGlucose() {
		return glucose;
	}

	public void setGlucose(boolean glucose) {
		this.glucose = glucose;
	}

	public boolean isPulseOxi() {
		return pulseOxi;
	}

	public void setPulseOxi(boolean pulseOxi) {
		this.pulseOxi = pulseOxi;
	}

	public boolean isActivity() {
		return activity;
	}

	public void setActivity(boolean activity) {
		this.activity = activity;
	}

	public boolean isSleep() {
		return sleep;
	}

	public void setSleep(boolean sleep) {
		this.sleep = sleep;
	}

	public boolean isMedication() {
		return medication;
	}

	public void setMedication(boolean medication) {
		this.medication = medication;
	}

	public boolean ishBA1c() {
		return hBA1c;
	}

	public void sethBA1c(boolean hBA1c) {

		// true leaves only glucose on and turns the other six off; false turns all seven on, so
		// switching back does not restore earlier individual choices. Glucose ends up true in both
		// branches.
		if (hBA1c) {
			this.setActivity(false);
			this.setScale(false);
			this.setBloodPressure(false);
			this.setGlucose(true);
			this.setPulseOxi(false);
			this.setSleep(false);
			this.setMedication(false);

		} else {
			this.setActivity(true);
			this.setScale(true);
			this.setBloodPressure(true);
			this.setGlucose(true);
			this.setPulseOxi(true);
			this.setSleep(true);
			this.setMedication(true);
		}


		this.hBA1c = hBA1c;
	}
}
