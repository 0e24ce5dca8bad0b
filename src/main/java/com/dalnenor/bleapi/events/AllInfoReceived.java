package com.dalnenor.bleapi.events;

/**
 * This file is used to listen when all the scale specific information is
 * received by the service.
 */

public class AllInfoReceived {

    /**
     * No payload. The type of the event is the whole signal.
     */
    public AllInfoReceived()
    {

    }
}
