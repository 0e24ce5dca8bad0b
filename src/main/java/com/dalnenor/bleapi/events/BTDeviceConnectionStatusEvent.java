package com.dalnenor.bleapi.events;

/**
 * This event is use to notify the application when other device connect or disconnect.
 */
public class BTDeviceConnectionStatusEvent {

    /**
     * No payload. Listeners must ask elsewhere which device connected or disconnected.
     */
    public BTDeviceConnectionStatusEvent()
    {

    }
}
