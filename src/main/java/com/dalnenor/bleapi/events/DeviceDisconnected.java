package com.dalnenor.bleapi.events;

/**
 * An empty event used when a device is disconnected
 */
public class DeviceDisconnected {
}
