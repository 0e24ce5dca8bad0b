package com.dalnenor.bleapi.events;

/**
 * Event used to signal that the activity sensor data transfer has started
 */


public class ActivitySensorDataTransferStarted {
    /**
     * No payload. The type of the event is the whole signal.
     */
    public ActivitySensorDataTransferStarted() {
        //empty.
    }
}
