package com.dalnenor.bleapi.events;

/**
 * This file is used to know that the measurement is completed
 * when the taking the measurements of the user
 */
public class MeasurementCompleted {


    /**
     * No payload. The type of the event is the whole signal.
     */
    public MeasurementCompleted() {

    }

}
