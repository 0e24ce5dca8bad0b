/*
 * Event bundling a discovered BluetoothDevice with its RSSI, advertisement records and an enable
 * flag, each returned by its own getter.
 */
package com.dalnenor.bleapi.events;

import android.bluetooth.BluetoothDevice;

import com.dalnenor.bleapi.AdvertisementRecord;

import java.util.List;

public class ScaleDeviceFound {
	private BluetoothDevice mDevice;
	private List<AdvertisementRecord> mAdvertisementRecord;
	private int mRssi;
	private boolean mEnable;

	/**
	 * Arguments come in the order device, RSSI, records, flag, unlike the field order; the list is
	 * stored by reference, so later changes to it show through getAdvertisementRecord.
	 */
	public ScaleDeviceFound(BluetoothDevice mDevice, int mRssi, List<AdvertisementRecord> mAdvertisementRecord, boolean mEnable) {
		this.mDevice = mDevice;
		this.mAdvertisementRecord = mAdvertisementRecord;
		this.mRssi = mRssi;
		this.mEnable = mEnable;
	}

	public BluetoothDevice getDevice() {
		return mDevice;
	}

	public List<AdvertisementRecord> getAdvertisementRecord() {
		return mAdvertisementRecord;
	}

	public int getRssi() {
		return mRssi;
	}

	public boolean isEnable() {
		return mEnable;
	}
}
