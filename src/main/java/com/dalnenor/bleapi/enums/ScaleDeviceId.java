/*
 * Maps four scale models to fixed integer device ids, returned by getDeviceId.
 */
package com.dalnenor.bleapi.enums;

public enum ScaleDeviceId {
    BF700(22),
    BF800(18),
    GS485(26),
    BF710(28);

    private int deviceId;

    ScaleDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getDeviceId() {
        return deviceId;
    }
}
