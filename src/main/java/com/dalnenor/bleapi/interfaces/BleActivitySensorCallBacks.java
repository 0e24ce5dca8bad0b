/*
 * Callback contract an activity-sensor client implements to hear about sleep-data reads, transfer
 * progress, settings and alarm writes, and sleep, activity and step data.
 */
package com.dalnenor.bleapi.interfaces;

import java.util.Map;

public interface BleActivitySensorCallBacks {
    void onStartReadingSleepData();

    void onStopReadingSleepData();

    void onUpdateSleepDataTransferDetails(float fDoneParts);

    void didSettingWrittenSuccessfully();

    void didAlarmSetSuccessfully();

    /**
     * Sleep data arrives as a map whose values are themselves maps from String to Integer.
     */
    void didGetSleepMeasurements(Map<String, Map<String, Integer>> sleepDataInDays);

    /**
     * Today's activity comes as raw sleep bytes plus step and calorie totals; step data elsewhere
     * arrives as a two-dimensional byte array.
     */
    void didGetActivityDataForToday(byte[] sleepData, int steps, int calories);

    void didGetStepData(byte[][] stepsList);
}
