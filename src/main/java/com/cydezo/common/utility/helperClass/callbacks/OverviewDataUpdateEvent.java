/*
 * Marks which data areas changed so that receivers can refresh only those areas. A sender sets any
 * mix of the independent flags on one event, and a receiver reads them through the getters. No
 * flag depends on another, so one event can mark several areas at once.
 */
package com.cydezo.common.utility.helperClass.callbacks;

/**
 * Event carrying one flag per data area; every flag starts false, so a receiver sees only the
 * areas a sender explicitly set to true.
 */
public class OverviewDataUpdateEvent {

    /**
     * Scale, blood pressure, activity and sleep flags are public, so they can be set directly or
     * through their setters. Glucose, settings and glucose settings flags can be set only through
     * their setters.
     */
    public boolean scaleDataUpdated = false;
    public boolean bloodPressureDataUpdated = false;
    private boolean glucoseDataUpdated = false;
    private boolean settingsUpdated = false;
    public boolean activityDataUpdated = false;
    public boolean sleepDataUpdated = false;
    /**
     * Kept apart from settingsUpdated so glucose settings changes can be signalled on their own.
     */
    private boolean glucoseSettingsUpdated = false;

    public boolean isGlucoseSettingsUpdated() {
        return glucoseSettingsUpdated;
    }

    /**
     * Setters assign the value as given, so passing false clears a flag that was set earlier on
     * the same event.
     */
    public void setGlucoseSettingsUpdated(final boolean glucoseSettingsUpdated) {
        this.glucoseSettingsUpdated = glucoseSettingsUpdated;
    }

    public boolean isActivityDataUpdated() {
        return activityDataUpdated;
    }

    public void setActivityDataUpdated(final boolean activityDataUpdated) {
        this.activityDataUpdated = activityDataUpdated;
    }

    public boolean isScaleDataUpdated() {
        return scaleDataUpdated;
    }

    public void setScaleDataUpdated(final boolean scaleDataUpdated) {
        this.scaleDataUpdated = scaleDataUpdated;
    }

    public boolean isBloodPressureDataUpdated() {
        return bloodPressureDataUpdated;
    }

    public void setBloodPressureDataUpdated(final boolean bloodPressureDataUpdated) {
        this.bloodPressureDataUpdated = bloodPressureDataUpdated;
    }

    public boolean isGlucoseDataUpdated() {
        return glucoseDataUpdated;
    }

    public void setGlucoseDataUpdated(final boolean glucoseDataUpdated) {
        this.glucoseDataUpdated = glucoseDataUpdated;
    }

    public boolean isSettingsUpdated() {
        return settingsUpdated;
    }

    public void setSettingsUpdated(final boolean settingsUpdated) {
        this.settingsUpdated = settingsUpdated;
    }

    public boolean isSleepDataUpdated() {
        return sleepDataUpdated;
    }

    public void setSleepDataUpdated(final boolean sleepDataUpdated) {
        this.sleepDataUpdated = sleepDataUpdated;
    }
}
