/*
 * Listener for device discovery, device-info and disconnect notifications; the found callback
 * takes the same device, RSSI and advertisement-record triple as onScaleDeviceFound.
 */
package com.dalnenor.bleapi.interfaces;

import android.bluetooth.BluetoothDevice;

import com.dalnenor.bleapi.AdvertisementRecord;
import com.dalnenor.bleapi.BleDeviceInfo;

import java.util.List;

public interface BluetoothDeviceListener {

	void onBluetoothDeviceFound(BluetoothDevice device, int rssi, List<AdvertisementRecord> mAdvertisementRecord);

	void onDeviceInfoFound(BleDeviceInfo receivedBleDeviceInfo);

	void onDeviceDisconnected(BluetoothDevice mDisconnectedDevice);

}
