/*
 * Immutable value event: uuid and count are set once in the constructor and only read afterwards;
 * uuid is a primitive long, so the unrecognised case is the value 0, never null.
 */
package com.dalnenor.bleapi.events;

/**
 * Event: a finished scale measurement; uuid is the scale user it belongs to, 0 when the scale did
 * not recognise the user, and count the unknown measurements the scale now holds.
 */
public class UnknownMeasurementsReceived {
	private long uuid;
	private int count;

	public UnknownMeasurementsReceived(long uuid, int count) {
		this.uuid = uuid;
		this.count = count;
	}

	public long getUuid() {
		return uuid;
	}

	public int getCount() {
		return count;
	}
}
