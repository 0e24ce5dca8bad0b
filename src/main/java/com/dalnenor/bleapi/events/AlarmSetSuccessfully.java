package com.dalnenor.bleapi.events;

/**
 * Use to differentiate alarm setting
 */
public class AlarmSetSuccessfully {

    /**
     * No payload. The type of the event is the whole signal.
     */
    public AlarmSetSuccessfully() {

    }
}
