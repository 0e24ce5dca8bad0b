package com.dalnenor.bleapi.interfaces;

import com.dalnenor.bleapi.GlucoseMeasurements;

import java.util.HashMap;

/**
 * Callbacks that notify the results of glucose BLE transactions.
 */
public interface BleGlucoseCallbacks {

    /**
     * Bluetooth device get successfully bonded.
     */
    void onGlucoseDeviceBonded();

    /**
     * The Glucose measurement count.
     */
    void onGlucoseMeasurementCountReceived(int count);

    /**
     * Glucose Data transfer completed.
     */
    void onGlucoseDataTransferCompleted(HashMap<Integer, GlucoseMeasurements> measurementResult, HashMap<Integer, Integer> readError, boolean isAllTransferred);

    /**
     * Serial number get read
     */
    void onReadGL50SerialNumber(String variantType);
}
