package com.dalnenor.bleapi.events;

import android.bluetooth.BluetoothDevice;

/**
 * Event fired when a BP is found
 */
public class BloodPressureDeviceFound {
    /**
     * The device as passed in. It is not checked for null.
     */
    private BluetoothDevice mDevice;
    // Constructor fo the event will take the device
    public BloodPressureDeviceFound(BluetoothDevice device) {
        mDevice = device;
    }
    // returns the device
    public BluetoothDevice getDevice() {
        return mDevice;
    }
}
