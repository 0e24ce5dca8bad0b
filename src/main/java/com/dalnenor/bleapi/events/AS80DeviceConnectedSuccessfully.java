/*
 * Empty marker object; its type alone signals that the connection succeeded.
 */
package com.dalnenor.bleapi.events;

public class AS80DeviceConnectedSuccessfully {

    public AS80DeviceConnectedSuccessfully()
    {

    }
}
