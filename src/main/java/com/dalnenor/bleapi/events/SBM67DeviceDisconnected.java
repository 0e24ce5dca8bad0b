/*
 * Event pairing an inserted-record count with the BluetoothDevice that disconnected, both set by
 * the two-argument constructor.
 */
package com.dalnenor.bleapi.events;

import android.bluetooth.BluetoothDevice;

public class SBM67DeviceDisconnected {
	private int insertedRecordsCounts;
	private BluetoothDevice disconnectedDevice;

	public SBM67DeviceDisconnected(int insertedRecordsCounts,BluetoothDevice disconnectedDevice) {
		this.insertedRecordsCounts = insertedRecordsCounts;
		this.disconnectedDevice = disconnectedDevice;
	}

	/**
	 * @return the insertedRecordsCounts
	 */
	public int getInsertedRecordsCounts() {
		return insertedRecordsCounts;
	}

	/**
	 * Leaves the count at 0 and the device null.
	 */
	public SBM67DeviceDisconnected() {
	}
}
