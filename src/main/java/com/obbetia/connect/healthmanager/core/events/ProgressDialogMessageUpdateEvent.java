/*
 * Event carrying a single message string, set once in the constructor and never changed
 * afterwards.
 */
package com.obbetia.connect.healthmanager.core.events;

public class ProgressDialogMessageUpdateEvent {
    private String progressDialogMessage;

    public String getProgressDialogMessage() {
        return this.progressDialogMessage;
    }

    public ProgressDialogMessageUpdateEvent(String progressDialogMessage) {
        this.progressDialogMessage = progressDialogMessage;
    }
}
