/*
 * Holds one scanned scale's Bluetooth device, signal strength and advertisement records as plain
 * mutable fields, with no checks on the values set.
 */
package com.cydezo.deviceClass.scale.ble;

import android.bluetooth.BluetoothDevice;

import com.dalnenor.bleapi.AdvertisementRecord;

import java.util.List;

/**
 * One BF700/BF800/SBF70 scale seen by the pairing scan, with its latest signal strength and
 * advertisement data.
 */
public class BF800ScannedDeviceInfo {
    private BluetoothDevice device;
    /**
     * Stays 0 until setRssi is called.
     */
    private int rssi;
    private List<AdvertisementRecord> advertisementRecords;

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public List<AdvertisementRecord> getAdvertisementRecords() {
        return advertisementRecords;
    }

    public void setAdvertisementRecords(List<AdvertisementRecord> advertisementRecords) {
        // The list reference is kept as passed, so later changes to that list show through the
        // getter.
        this.advertisementRecords = advertisementRecords;
    }
}
