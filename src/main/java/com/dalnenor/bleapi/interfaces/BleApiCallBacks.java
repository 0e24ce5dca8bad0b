/*
 * Callback contract for discovery, connection and disconnection of As, Bp and scale devices, plus
 * notices when scanning starts or stops, when Bluetooth needs enabling and when As settings are
 * read.
 */
package com.dalnenor.bleapi.interfaces;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dalnenor.bleapi.AdvertisementRecord;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.BloodPressureMeasurement;

import java.util.ArrayList;
import java.util.List;

public interface BleApiCallBacks {

	/**
	 * Each found callback passes the device, its RSSI and its parsed advertisement records
	 * together.
	 */
	void onAsDeviceFound(final BluetoothDevice foundDevice, final int deviceRSSI, List<AdvertisementRecord> advertisementRecords);

	void onAsDeviceConnected(BluetoothDevice mConnectedDevice);

	void onAsDeviceDisconnected();

	void onBpDeviceFound(final BluetoothDevice foundDevice, final int deviceRSSI, List<AdvertisementRecord> advertisementRecords);

	void onBpDeviceConnected(BluetoothDevice mConnectedDevice);

	/**
	 * The only disconnect callback here that also hands over a device type and the list of
	 * blood-pressure measurements.
	 */
	void onBpDeviceDisconnected(BluetoothDevice mConnectedDevice, BleConstants.SHCBluetoothDevice mDeviceType, ArrayList<BloodPressureMeasurement> measurementArrayList);

	void onScaleDeviceFound(BluetoothDevice foundDevice, final int deviceRSSI, List<AdvertisementRecord> advertisementRecords);

	void onScanningStopped();

	void onScaleDeviceConnected(BluetoothDevice mConnectedDevice);

	void onScaleDeviceDisconnected();

	/**
	 * Hands the implementer the BluetoothAdapter itself rather than a flag.
	 */
	void onEnableBluetooth(BluetoothAdapter bluetoothAdapter);

	void onScanningStarted();

	void onASSettingsReadSuccessfully();
}
