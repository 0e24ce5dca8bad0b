package com.dalnenor.bleapi.events;

/**
 * This file is used to get the list of the unknown measurements
 */
public class GetUnknownMeasurement {

    /**
     * No payload. The type of the event is the whole signal.
     */
    public GetUnknownMeasurement()
    {

    }
}
