package com.dalnenor.bleapi.events;

/**
 * Used when the Glucose is connected and disconnected
 */

public class GlucoseConnectionStatus {

    private boolean mConnectionStatus;

    /**
     * True means connected.
     */
    public GlucoseConnectionStatus(boolean status) {
        mConnectionStatus = status;
    }

    public boolean getGlucoseConnectionStatus() {
        return mConnectionStatus;
    }
}
