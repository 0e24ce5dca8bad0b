/*
 * Holds one trusted device as a plain mutable pair of name and MAC address, filled only through
 * the setters; both fields stay null until set, and no check is made on either value.
 */
package com.dalnenor.bleapi;

/**
 * One Device entry of trusted_list.xml: the device name and its MAC address.
 */
public class TrustedDevice {
    private String deviceName;
    private String deviceMacAddress;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    public void setDeviceMacAddress(String deviceMacAddress) {
        this.deviceMacAddress = deviceMacAddress;
    }
}
