/*
 * Carries no data; subscribers react only to receiving this type.
 */
package com.dalnenor.bleapi.events;

public class AS80DeviceDisconnected {

    public AS80DeviceDisconnected()
    {

    }
}
