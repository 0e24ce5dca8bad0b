/*
 * A mutable set of eight independent update flags: six for data categories plus general and
 * glucose settings. Each flag has its own getter and setter. Writers set the flags for whatever
 * changed and readers query them, and any combination can be true on one instance.
 */
package com.obbetia.connect.healthmanager.core.events;

public class OverviewDataUpdateEvent {
    /**
     * All flags start false, so a new instance reports no change until a setter is called.
     */
    private boolean scaleDataUpdated = false;
    private boolean bloodPressureDataUpdated = false;
    private boolean glucoseDataUpdated = false;
    /**
     * This flag is independent of glucoseSettingsUpdated; setting either one leaves the other
     * untouched.
     */
    private boolean settingsUpdated = false;
    private boolean activityDataUpdated = false;
    private boolean sleepDataUpdated = false;
    private boolean glucoseSettingsUpdated = false;
    private boolean pulseOxiDataUpdated = false;

    public boolean isGlucoseSettingsUpdated() {
        return this.glucoseSettingsUpdated;
    }

    public void setGlucoseSettingsUpdated(boolean glucoseSettingsUpdated) {
        this.glucoseSettingsUpdated = glucoseSettingsUpdated;
    }

    public boolean isActivityDataUpdated() {
        return this.activityDataUpdated;
    }

    public void setActivityDataUpdated(boolean activityDataUpdated) {
        this.activityDataUpdated = activityDataUpdated;
    }

    public boolean isScaleDataUpdated() {
        return this.scaleDataUpdated;
    }

    public void setScaleDataUpdated(boolean scaleDataUpdated) {
        this.scaleDataUpdated = scaleDataUpdated;
    }

    public boolean isBloodPressureDataUpdated() {
        return this.bloodPressureDataUpdated;
    }

    public void setBloodPressureDataUpdated(boolean bloodPressureDataUpdated) {
        this.bloodPressureDataUpdated = bloodPressureDataUpdated;
    }

    public boolean isGlucoseDataUpdated() {
        return this.glucoseDataUpdated;
    }

    public void setGlucoseDataUpdated(boolean glucoseDataUpdated) {
        this.glucoseDataUpdated = glucoseDataUpdated;
    }

    public boolean isSettingsUpdated() {
        return this.settingsUpdated;
    }

    public void setSettingsUpdated(boolean settingsUpdated) {
        this.settingsUpdated = settingsUpdated;
    }

    public boolean isSleepDataUpdated() {
        return this.sleepDataUpdated;
    }

    public void setSleepDataUpdated(boolean sleepDataUpdated) {
        this.sleepDataUpdated = sleepDataUpdated;
    }

    /**
     * No flag is cleared automatically; each keeps its value until its setter is called again.
     */
    public void setPulseOxiDataUpdated(boolean pulseOxiDataUpdated) {
        this.pulseOxiDataUpdated = pulseOxiDataUpdated;
    }

    public boolean isPulseOxiDataUpdated() {
        return this.pulseOxiDataUpdated;
    }
}
