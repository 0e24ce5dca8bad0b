package com.cydezo.deviceClass.bloodPressure.ble;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.settings.DeviceScreensTestBase;
import com.dalnenor.bleapi.BluetoothLeApi;
import com.obbetia.connect.healthmanager.core.json.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
public class BloodPressureMonitorTest extends DeviceScreensTestBase {

    @Test
    public void aMonitorIsPairedForTheChosenUserMemoryAndItsRecordsOfThatUserAreStored() throws Exception {
        Device sbm67 = listed("SBM67");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SbXDeviceSettingsScreen.class)
                .putExtra("device", sbm67).putExtra("From", 0);
        SbXDeviceSettingsScreen settings = open(SbXDeviceSettingsScreen.class, intent).get();
        tapRow(settings.findViewById(R.id.lstUsersList), settings.getString(R.string.BM85UserSelection_User1));
        settings.findViewById(R.id.btn_next).performClick();
        idleUntil(() -> org.robolectric.Shadows.shadowOf(settings).peekNextStartedActivity() != null);
        BloodPressureInstructionActivity instructions = next(settings, BloodPressureInstructionActivity.class);

        // the monitor starts its transfer: found, stored as the user's, connected, read
        BluetoothDevice monitor = device("BPM Smart", "AA:00:00:00:00:67");
        advertise(monitor, 2, 1, 6);
        BluetoothGatt gatt = accept(monitor, BluetoothLeApi.BLOOD_PRESSURE_MEASUREMENT);
        // 120/80 pulse 70 of memory 1, 135/85 pulse 64 of memory 2
        send(gatt, BluetoothLeApi.BLOOD_PRESSURE_MEASUREMENT, 0x1E, 120, 0, 80, 0, 93, 0, 0xE8, 0x07, 5, 10, 8, 30, 0, 70, 0, 0, 0, 0);
        send(gatt, BluetoothLeApi.BLOOD_PRESSURE_MEASUREMENT, 0x1E, 135, 0, 85, 0, 100, 0, 0xE8, 0x07, 5, 11, 9, 0, 0, 64, 0, 1, 0, 0);
        hangUp(gatt);
        started(instructions, TabbedActivity.class);

        assertEquals(Arrays.asList(String.valueOf(sbm67.getDeviceId()), "AA:00:00:00:00:67", "1", "101"), column("Select DeviceId from DeviceClientRelationship where UserId = 1"
                + " union all Select UDID from DeviceClientRelationship union all Select IsTrusted from DeviceClientRelationship"
                + " union all Select UUID from DeviceClientDetails"));
        assertEquals(Arrays.asList("120"), column("Select Systolic from Measurements where UserId = 1"));
    }
}
