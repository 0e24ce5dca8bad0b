/*
 * Carries no data; receivers can only react to the event's type.
 */
package com.dalnenor.bleapi.events;

/**
 * Marker event: a blood pressure monitor connected and its records are being read.
 */
public class SBM37DeviceConnected {
	public SBM37DeviceConnected() {

	}
}
