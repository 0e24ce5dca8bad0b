/*
 * Plain data holder for one Bluetooth device: the BluetoothDevice, its display name, a list of
 * service entries as string maps, and a nested list of characteristic maps. Every field starts
 * null, and each setter stores the given reference as is. A getter therefore returns the same
 * object the caller passed in, and later changes to that collection show through.
 */
package com.dalnenor.bleapi;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 蓝牙设备的实体，包含服务，特征，设备信息等
 *
 */
public class BleDeviceInfo {

    private String deviceName = null;
    private ArrayList<HashMap<String, String>> services = null;
    private ArrayList<ArrayList<HashMap<String, String>>> characteristics = null;
    private BluetoothDevice device = null;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String mDeviceName) {
        this.deviceName = mDeviceName;
    }

    public ArrayList<HashMap<String, String>> getServices() {
        return services;
    }

    public void setServices(ArrayList<HashMap<String, String>> mServices) {
        this.services = mServices;
    }

    public ArrayList<ArrayList<HashMap<String, String>>> getCharacteristics() {
        return characteristics;
    }

    public void setCharacteristics(ArrayList<ArrayList<HashMap<String, String>>> mCharacteristics) {
        this.characteristics = mCharacteristics;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice mDevice) {
        this.device = mDevice;
    }
}
