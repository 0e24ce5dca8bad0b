/*
 * Callback contract for a blood-pressure device: one call when it bonds, and one call carrying
 * each measurement read.
 */
package com.dalnenor.bleapi.interfaces;

import com.dalnenor.bleapi.BloodPressureMeasurement;

public interface BleBloodPressureCallbacks {

	void onBloodPressureDeviceBonded();

	void onBloodPressureMeasurementRead(BloodPressureMeasurement measurement);
}
