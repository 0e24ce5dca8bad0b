package com.dalnenor.bleapi.events;

/**
 * TO notify all the listeners for GL50 that the transfer
 * is completed
 */
public class GL50TransferCompleted {

    /**
     * No payload. The type of the event is the whole signal.
     */
    public GL50TransferCompleted() {
        //empty.
    }
}
