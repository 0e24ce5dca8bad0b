/*
 * Pairs two status constants with int codes 1 and 0, which getStatus returns.
 */
package com.dalnenor.bleapi.enums;

public enum  ActivitySensorStatus {

    STATUS_SUCCESS(1),
    STATUS_NO_CONNECTION_EXISTS(0);


    private int status;
    ActivitySensorStatus (int sensorStatus)
    {
        status = sensorStatus;
    }


    public int getStatus(){
        return  status;
    }
}
