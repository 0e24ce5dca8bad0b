/*
 * Event carrying a single int count fixed at construction and read back through
 * getUnknownmeasurementCount.
 */
package com.dalnenor.bleapi.events;

public class SBF72ConnectionCompleted {

	private int unknownmeasurementCount;

	public SBF72ConnectionCompleted(int unknownmeasurementCount) {
		this.unknownmeasurementCount = unknownmeasurementCount;
	}

	/**
	 * @return the unknownmeasurementCount
	 */
	public int getUnknownmeasurementCount() {
		return unknownmeasurementCount;
	}
}
