package com.cydezo.deviceClass.bloodPressure.ble;

import static org.junit.Assert.assertEquals;

import com.cydezo.settings.DeviceScreensTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BloodPressureMonitorTest extends DeviceScreensTestBase {

    @Test
    public void aMonitorIsPairedForTheChosenUserMemoryAndItsRecordsOfThatUserAreStored() throws Exception {
        pairMonitor();   // memory 1 chosen; the monitor sends a record of memory 1 and one of memory 2
        assertEquals(Arrays.asList(String.valueOf(listed("SBM67").getDeviceId()), "AA:00:00:00:00:67", "1", "101"), column("Select DeviceId from DeviceClientRelationship where UserId = 1"
                + " union all Select UDID from DeviceClientRelationship union all Select IsTrusted from DeviceClientRelationship"
                + " union all Select UUID from DeviceClientDetails"));
        assertEquals(Arrays.asList("120"), column("Select Systolic from Measurements where UserId = 1"));
    }
}
