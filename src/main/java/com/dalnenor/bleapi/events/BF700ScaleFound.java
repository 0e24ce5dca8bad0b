package com.dalnenor.bleapi.events;

/**
 * Triggered if a BF700 scale is found
 */
    public class BF700ScaleFound {

    /**
     * No payload. The type of the event is the whole signal.
     */
    public BF700ScaleFound()
    {

    }
}
