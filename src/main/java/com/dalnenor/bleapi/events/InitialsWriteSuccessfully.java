package com.dalnenor.bleapi.events;

/**
 * This even is use to differentiate the commands
 * written on u2262
 */
public class InitialsWriteSuccessfully {

    /**
     * No payload. The type of the event is the whole signal.
     */
    public InitialsWriteSuccessfully()
    {

    }
}
