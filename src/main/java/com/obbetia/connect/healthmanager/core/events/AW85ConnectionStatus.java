/*
 * Event holding one connection flag, fixed at construction and read through its getter.
 */
package com.obbetia.connect.healthmanager.core.events;

public class AW85ConnectionStatus {
    private boolean mConnectionStatus;

    public AW85ConnectionStatus(boolean connectionStatus) {
        this.mConnectionStatus = connectionStatus;
    }

    public boolean getActivitySensorConnectionStatus() {
        return this.mConnectionStatus;
    }
}
