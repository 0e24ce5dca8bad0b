/*
 * Mutable holder for a single blood pressure reading: systolic, diastolic and pulse values, a few
 * integer codes, a timestamp, and two boolean flags, set and read only through plain getters and
 * setters.
 */
package com.dalnenor.bleapi;

import java.util.Date;

public class BloodPressureMeasurement {

    /**
     * Until they are set, the int fields read 0, the booleans false and measurementDate null.
     */
    private int systolic;
    private int diastolic;
    private int pulse;
    private int userOnMemory;
    private int measurementStatus;
    private int mad;
    private Date measurementDate;
    private boolean restingIndicator;
    private boolean heartRhythmDisorder;

    public int getSystolic() {
        return systolic;
    }

    public void setSystolic(int systolic) {
        this.systolic = systolic;
    }

    public int getDiastolic() {
        return diastolic;
    }

    public void setDiastolic(int diastolic) {
        this.diastolic = diastolic;
    }

    public int getPulse() {
        return pulse;
    }

    public void setPulse(int pulse) {
        this.pulse = pulse;
    }

    public int getUserOnMemory() {
        return userOnMemory;
    }

    public void setUserOnMemory(int userOnMemory) {
        this.userOnMemory = userOnMemory;
    }

    public int getMeasurementStatus() {
        return measurementStatus;
    }

    public void setMeasurementStatus(int measurementStatus) {
        this.measurementStatus = measurementStatus;
    }

    public int getMad() {
        return mad;
    }

    public void setMad(int mad) {
        this.mad = mad;
    }

    /**
     * Returns the stored Date object itself, so changing it also changes this measurement.
     */
    public Date getMeasurementDate() {
        return measurementDate;
    }

    /**
     * Keeps a reference to the caller's Date; changing that object later changes the recorded
     * time.
     */
    public void setMeasurementDate(Date measurementDate) {
        this.measurementDate = measurementDate;
    }

    public boolean isRestingIndicator() {
        return restingIndicator;
    }

    public void setRestingIndicator(boolean restingIndicator) {
        this.restingIndicator = restingIndicator;
    }

    public boolean isHeartRhythmDisorder() {
        return heartRhythmDisorder;
    }

    public void setHeartRhythmDisorder(boolean heartRhythmDisorder) {
        this.heartRhythmDisorder = heartRhythmDisorder;
    }
}
