package com.dalnenor.bleapi.events;

/**
 * When device gets bonded successfully.
 */
public class GL50DeviceBonded {

    /**
     * No payload. The type of the event is the whole signal.
     */
    public GL50DeviceBonded() {
        //empty
    }
}
