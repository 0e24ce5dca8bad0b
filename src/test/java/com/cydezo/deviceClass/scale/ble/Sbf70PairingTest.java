package com.cydezo.deviceClass.scale.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.settings.DeviceScreensTestBase;
import com.dalnenor.bleapi.BleUtilities;
import com.dalnenor.bleapi.BluetoothLeApi;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import de.elmetix.healthcoach.R;

@RunWith(RobolectricTestRunner.class)
public class Sbf70PairingTest extends DeviceScreensTestBase {

    @Test
    public void pairsTheScaleCreatesTheUserAndStoresTheLiveWeighedMeasurement() throws Exception {
        Device sbf70 = listed("SBF70");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SBF70PairingInstructionScreen.class)
                .putExtra("device", sbf70).putExtra("From", 0);
        SBF70PairingInstructionScreen instructions = open(SBF70PairingInstructionScreen.class, intent).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the user reads first
        instructions.findViewById(R.id.btnSearchNewDevice).performClick();

        // the scale in pairing mode is found and connected; ready, then no unknown measurements
        BluetoothDevice scale = device("SANITAS SBF70", "AA:00:00:00:00:70");
        advertise(scale, 3, 0xFF, '0', '0');
        BluetoothGatt gatt = accept(scale, BluetoothLeApi.SCALE_CHARACTERISTIC);
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE6, 0x00, 0x20);
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0xF0, 0x46, 0x01);

        // no users on the scale yet: a new one, unit and limits, then its data
        SBF70UserListScreen users = next(instructions, SBF70UserListScreen.class);
        assertArrayEquals(bytes(0xE7, 0x33), written(gatt));
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0xF0, 0x33, 0x00, 0x00, 0x08);
        users.findViewById(R.id.btnNextSBF72).performClick();
        SBF70ImperialUnitSelectionList unit = next(users, SBF70ImperialUnitSelectionList.class);
        unit.findViewById(R.id.btn_next).performClick();
        SBF70UserSettings settings = next(unit, SBF70UserSettings.class);
        ((EditText) settings.findViewById(R.id.etInitials)).setText("abc");
        settings.findViewById(R.id.btnCommonSbf72).performClick();
        byte[] create = written(gatt);   // user 1001 "A", the account's profile: born 1990-05-10, 170 cm, female, activity 3
        assertEquals(Arrays.asList(0xE7, 0x31, 0x03, 0xE9, (int) 'A', 90, 5, 10, 170, 0x03),
                Arrays.asList(create[0] & 0xFF, create[1] & 0xFF, create[8] & 0xFF, create[9] & 0xFF, (int) create[10],
                        create[13] & 0xFF, create[14] & 0xFF, create[15] & 0xFF, create[16] & 0xFF, create[17] & 0xFF));
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0xF0, 0x31, 0x00);

        // the user steps on: live weight, then the finished measurement of user 1001
        SBF70UserAllocation liveWeight = next(settings, SBF70UserAllocation.class);
        idleUntil(() -> written(gatt)[1] == 0x40);
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0x58, 0x01, 0x05, 0x78);
        assertTrue(((TextView) liveWeight.findViewById(R.id.tvScale)).getText().toString().startsWith("70"));
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0x59, 0x03, 0x01, 0x00, 0, 0, 0, 0, 0, 0, 0x03, 0xE9);
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0x59, 0x03, 0x02, 0x66, 0x3A, 0x5C, 0x00, 0x05, 0x7D,
                0x01, 0xF4, 0x00, 0xFA, 0x02);
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0x59, 0x03, 0x03, 0x28, 0x01, 0xA4, 0x00, 0x3C,
                0x06, 0x40, 0x09, 0xC4, 0x00, 0xE4);
        started(liveWeight, TabbedActivity.class);

        assertEquals(Arrays.asList("4", "AA:00:00:00:00:70", "1"),
                column("Select DeviceId from DeviceClientRelationship where UserId = 1 union all Select UDID from DeviceClientRelationship"
                        + " union all Select IsTrusted from DeviceClientRelationship"));
        assertEquals(Arrays.asList("1001", "ABC"), column("Select UUID from DeviceClientDetails"
                + " union all Select Initial from DeviceClientDetails"));
        assertEquals(Arrays.asList("70.25"), column("Select WeightKg from ScaleMeasurements where UserId = 1 and DeviceId = 4"));
        assertTrue(BleUtilities.isTrustedDeviceSBF70(RuntimeEnvironment.getApplication(), "SANITAS SBF70", "SBF70"));
        assertEquals(1001, Constants.currentBF800User.getUuid());
    }
}
