/*
 * Immutable once built: the count is set only in the constructor and is exposed read-only through
 * getCount.
 */
package com.dalnenor.bleapi.events;

/**
 * Event: the scale's list of unknown (unassigned) measurements arrived; count is its length.
 */
public class UnknownMeasurementReceived {
	private int count;

	public UnknownMeasurementReceived(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}
}
