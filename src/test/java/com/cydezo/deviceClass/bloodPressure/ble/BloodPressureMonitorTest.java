/*
 * Robolectric tests of pairing a blood pressure monitor through pairMonitor and of records it
 * sends later. Results are checked in the device tables and in Measurements for user 1.
 */
package com.cydezo.deviceClass.bloodPressure.ble;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.cydezo.settings.DeviceScreensTestBase;
import com.dalnenor.bleapi.BluetoothLeApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BloodPressureMonitorTest extends DeviceScreensTestBase {

    @Test
    public void aMonitorIsPairedForTheChosenUserMemoryAndItsRecordsOfThatUserAreStored() throws Exception {
        pairMonitor();   // memory 1 chosen; the monitor sends a record of memory 1 and one of memory 2
        // The device id from the list, the MAC as UDID, trusted flag 1 and UUID "101" are read as
        // one column through union all.
        assertEquals(Arrays.asList(String.valueOf(listed("SBM67").getDeviceId()), "AA:00:00:00:00:67", "1", "101"), column("Select DeviceId from DeviceClientRelationship where UserId = 1"
                + " union all Select UDID from DeviceClientRelationship union all Select IsTrusted from DeviceClientRelationship"
                + " union all Select UUID from DeviceClientDetails"));
        // Only 120 is stored, so the record from the other memory is not kept for user 1.
        assertEquals(Arrays.asList("120"), column("Select Systolic from Measurements where UserId = 1"));
    }

    @Test
    public void aRecordTheMonitorSendsAgainInItsNextTransferIsStoredOnce() throws Exception {
        pairMonitor();
        // restart().resume() brings the base's dashboard controller back to the foreground, as
        // when the user returns.
        dashboard.restart().resume();   // the user is back on the dashboard
        // two later transfers, each with the memory's record of 2024-05-12 9:15:20 (128/84 pulse 66)
        BluetoothDevice monitor = device("BPM Smart", "AA:00:00:00:00:67");
        for (int transfer = 0; transfer < 2; transfer++) {
            advertise(monitor, 2, 1, 6);
            BluetoothGatt gatt = accept(monitor, BluetoothLeApi.BLOOD_PRESSURE_MEASUREMENT);
            send(gatt, BluetoothLeApi.BLOOD_PRESSURE_MEASUREMENT, 0x1E, 128, 0, 84, 0, 98, 0, 0xE8, 0x07, 5, 12, 9, 15, 20, 66, 0, 0, 0, 0);
            hangUp(gatt);
        }
        dashboard.pause().stop();
        // 120 from pairing and 128 only once, although both transfers carried 128.
        assertEquals(Arrays.asList("120", "128"), column("Select Systolic from Measurements where UserId = 1 order by Systolic"));
    }
}
