package com.dalnenor.bleapi.events;

/**
 * Used when a pulse device is disconnected
 */
public class Po60DeviceDisconnected {
}
