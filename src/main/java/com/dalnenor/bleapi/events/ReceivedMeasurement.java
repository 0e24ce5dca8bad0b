/*
 * Event object carrying one int count, set by the constructor (0 when none is given) and returned
 * by getMeasurementId.
 */
package com.dalnenor.bleapi.events;

public class ReceivedMeasurement {
	int measurementCount;

	public ReceivedMeasurement() {
		measurementCount = 0;
	}

	public ReceivedMeasurement(int measurementCount) {
		this.measurementCount = measurementCount;
	}

	/**
	 * @return the measurementCount
	 */
	public int getMeasurementId() {
		return measurementCount;
	}

}
