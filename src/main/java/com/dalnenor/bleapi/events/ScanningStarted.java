/*
 * Event stamped with the current time when it is constructed.
 */
package com.dalnenor.bleapi.events;

import java.util.Date;

public class ScanningStarted {
	private Date time = null;

	public ScanningStarted() {
		time = new Date();
	}

	public Date getTime() {
		return time;
	}
}
