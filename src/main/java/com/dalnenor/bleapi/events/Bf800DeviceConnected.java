package com.dalnenor.bleapi.events;

/**
 * This file is to get the event when a device for the
 * BF800 (Scale) is connected
 * and to get the information out of it
 */
public class Bf800DeviceConnected {
    /**
     * Package-private fields, so classes in this package can read them without the getters. The
     * setters let a listener change the event after it is posted, and that change is seen by every
     * later listener.
     */
    String strDeviceName, strMacAddress;

    public Bf800DeviceConnected(String _strDeviceName,
                                String _strMacAddress) {
        this.strDeviceName = _strDeviceName;
        this.strMacAddress = _strMacAddress;
    }

    public String getStrDeviceName() {
        return strDeviceName;
    }

    public void setStrDeviceName(String strDeviceName) {
        this.strDeviceName = strDeviceName;
    }

    public String getStrMacAddress() {
        return strMacAddress;
    }

    public void setStrMacAddress(String strMacAddress) {
        this.strMacAddress = strMacAddress;
    }
}
