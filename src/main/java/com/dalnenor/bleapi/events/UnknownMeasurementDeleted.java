/*
 * Event carrying one int status code set at construction and returned by getStatus.
 */
package com.dalnenor.bleapi.events;

public class UnknownMeasurementDeleted {
	private int status;

	public UnknownMeasurementDeleted(int status) {
		this.status = status;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

}
