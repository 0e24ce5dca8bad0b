/*
 * Event wrapping a BluetoothDevice; the no-argument constructor leaves the device null, so
 * getBluetoothDevice can return null.
 */
package com.dalnenor.bleapi.events;

import android.bluetooth.BluetoothDevice;

public class SBF73ScaleFound {
    private BluetoothDevice bluetoothDevice;

    /**
     * @return the bluetoothDevice
     */
    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public SBF73ScaleFound() {
    }

    public SBF73ScaleFound(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

}
