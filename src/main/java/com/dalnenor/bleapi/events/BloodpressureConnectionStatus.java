package com.dalnenor.bleapi.events;

/**
 * Used when the BP connected or disconnected
 */
public class BloodpressureConnectionStatus {

    /**
     * True means connected and false means disconnected.
     */
    private boolean mConnectionStatus;
    public BloodpressureConnectionStatus(boolean status) {
        mConnectionStatus = status;
    }

    public boolean getBloodpressureConnectionStatus(){
        return  mConnectionStatus;
    }
}
