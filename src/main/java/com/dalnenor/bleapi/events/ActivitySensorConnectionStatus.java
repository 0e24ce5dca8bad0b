/*
 * Immutable carrier for one boolean connection flag, fixed at construction and read through its
 * getter.
 */
package com.dalnenor.bleapi.events;

public class ActivitySensorConnectionStatus {

    private boolean mConnectionStatus;
    public ActivitySensorConnectionStatus(boolean status) {
        mConnectionStatus = status;
    }

    public boolean getActivitySensorConnectionStatus(){
        return  mConnectionStatus;
    }
}
