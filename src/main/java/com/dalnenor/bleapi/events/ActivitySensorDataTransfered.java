package com.dalnenor.bleapi.events;

/**
 * Event used to signal that the activity sensor data transfer is done
 */
public class ActivitySensorDataTransfered {
    /**
     * No payload. The type of the event is the whole signal.
     */
    public ActivitySensorDataTransfered(){
        //empty.
    }
}
