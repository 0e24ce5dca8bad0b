package com.cydezo.deviceClass.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.dalnenor.bleapi.BluetoothLeApi;
import com.dalnenor.bleapi.events.*;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.cydezo.settings.DeviceScreensTestBase;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test plays the device: it answers the scan and the connection the app opens, sends the
 * device's bytes through the captured BluetoothGattCallback and checks what the app wrote, posted
 * and stored.
 */
@RunWith(RobolectricTestRunner.class)
public class BleApiTest extends DeviceScreensTestBase {

    public static class Recorder {
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void on(Object event) {
            events.add(event);
        }

        <T> List<T> of(Class<T> type) {
            List<T> found = new ArrayList<>();
            for (Object event : events) {
                if (type.isInstance(event)) {
                    found.add(type.cast(event));
                }
            }
            return found;
        }
    }

    private final Recorder recorder = new Recorder();
    private BleApi bleApi;

    @Before
    public void setUp() throws Exception {
        bleApi = BleApi.getInstance(RuntimeEnvironment.getApplication());
        BleApi.registerForNotifications(recorder);
    }

    @After
    public void tearDown() {
        shadowOf(adapter).setEnabled(true); // the base hangs up through BleApi
        BleApi.unRegisterForNotifications(recorder);
    }

    @Test(expected = BleNotEnableException.class)
    public void bluetoothOffIsReportedAsNotEnabled() throws Exception {
        shadowOf(adapter).setEnabled(false);
        BleApi.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void scanReportsEachScaleKindAndASecondTrustedScale() {
        bleApi.setScaleDataTransferMode(1);
        bleApi.startScanning();
        BluetoothDevice sbf72 = device("SBF72", "AA:00:00:00:00:72");
        advertise(sbf72, 2, 1, 6);
        assertSame(sbf72, recorder.of(SBF72ScaleFound.class).get(0).getBluetoothDevice());

        // two trusted BF800-type scales, not in pairing mode: the first is connected, the second reported
        bleApi.setScaleDataTransferMode(0);
        for (String address : new String[]{"AA:00:00:00:00:01", "AA:00:00:00:00:02"}) {
            DeviceClientRelationship scale = new DeviceClientRelationship();
            scale.setUdid(address);
            scale.setTrusted(true);
            BleApi.allScaleList.add(scale);
        }
        BluetoothDevice first = device("SANITAS SBF70", "AA:00:00:00:00:01");
        advertise(first, 3, 0xFF, '0', '0');
        assertEquals(1, recorder.of(SBF70ScaleFound.class).size());
        assertEquals(1, shadowOf(first).getBluetoothGatts().size());
        assertTrue(BleApi.allScaleList.get(0).isInRange());

        BluetoothDevice second = device("SANITAS SBF70", "AA:00:00:00:00:02");
        advertise(second, 3, 0xFF, '0', '0');
        assertSame(second, recorder.of(AnotherScaleFound.class).get(0).getDevice());
        assertEquals(0, shadowOf(second).getBluetoothGatts().size());
    }

    @Test
    public void sbf72BackgroundSyncStoresTheMeasurementsOfTheAppUser() {
        pairSbf7xAsItsUser1("SBF72");   // the app's user is the scale's user 1, consent code 1234
        recorder.events.clear();
        bleApi.setScaleDataTransferMode(0);
        BluetoothDevice scale = bondedSbf7x("SBF72");
        bleApi.startScanning();
        advertise(scale, 2, 1, 6);
        BluetoothGatt gatt = accept(scale, BluetoothLeApi.SBF72_USER_LIST, BluetoothLeApi.USER_CONTROL_POINT,
                BluetoothLeApi.WEIGHT_MEASUREMENT, BluetoothLeApi.BODY_COMPOSITION_MEASUREMENT, BluetoothLeApi.CURRENT_TIME);
        send(gatt, BluetoothLeApi.SBF72_USER_LIST, 0, 1, 'A', 'B', 'C', 0xC6, 0x07, 5, 20, 180, 0, 3);
        send(gatt, BluetoothLeApi.SBF72_USER_LIST, 1);
        assertTrue(recorder.of(GetUserList.class).get(0).isAppUser());
        bleApi.reconnectService(1, 1234);                                    // as the dashboard does for its user
        send(gatt, BluetoothLeApi.USER_CONTROL_POINT, 0x20, 0x02, 0x01);

        // after the login the scale sends the user's measurement: 70 kg (5 g steps), 25 % fat
        bleApi.readScaleAllInfo("SBF72");
        send(gatt, BluetoothLeApi.WEIGHT_MEASUREMENT, 0x0E, 0xB0, 0x36, 0xE8, 0x07, 5, 10, 8, 0, 0, 1, 0xE4, 0x00, 0x1C, 0x07);
        send(gatt, BluetoothLeApi.BODY_COMPOSITION_MEASUREMENT, 0, 0, 0xFA, 0x00, 0, 0, 0xA4, 0x01, 0, 0, 0, 0, 0x88, 0x13);
        assertEquals(Arrays.asList(70.0, 25.0), numbers("Select WeightKg from ScaleMeasurements where UserId = 1"
                + " union all Select BodyFatPct from ScaleMeasurements"));
        assertEquals(1, recorder.of(MeasurementInsert.class).get(0).getMeasurementId().size());
    }

    @Test
    public void glucoseRecordsAreRequestedAndHandedOnAndPulseOximeterRecordsStored() {
        BluetoothDevice meter = device("GL50 EVO", "AA:00:00:00:00:50");
        bleApi.forceConnect(meter);
        BluetoothGatt gatt = accept(meter, BluetoothLeApi.GLUCOSE_MEASUREMENT, BluetoothLeApi.GLUCOSE_MEASUREMENT_CONTEXT,
                BluetoothLeApi.GLUCOSE_RECORD_ACCESS_CONTROL);
        assertArrayEquals(bytes(0x01, 0x01), written(gatt));                 // all stored records
        send(gatt, BluetoothLeApi.GLUCOSE_MEASUREMENT, 0x10, 1, 0, 0xE8, 0x07, 5, 6, 7, 8, 9, 100, 0);
        send(gatt, BluetoothLeApi.GLUCOSE_MEASUREMENT_CONTEXT, 0x02, 1, 0, 1);
        send(gatt, BluetoothLeApi.GLUCOSE_RECORD_ACCESS_CONTROL, 0x06, 0x00, 0x01, 0x01);
        assertEquals(1, recorder.of(GL50TransferCompleted.class).size());
        hangUp(gatt);
        assertEquals(1, recorder.of(GL50DeviceDisconnected.class).size());

        BluetoothDevice oximeter = device("PO60", "AA:00:00:00:00:60");
        bleApi.forceConnect(oximeter);
        gatt = accept(oximeter, BluetoothLeApi.PULSE_OXIMETER_READ);
        // one 24-byte record: 2024-05-06 07:00:00 to 07:10:00, SpO2 99/95/97, pulse 80/60/70
        send(gatt, BluetoothLeApi.PULSE_OXIMETER_READ, 0, 0, 24, 5, 6, 7, 0, 0, 24, 5, 6, 7, 10, 0, 0, 0, 0, 99, 95, 97, 80, 60, 70, 0);
        hangUp(gatt);
        assertEquals(1, recorder.of(Po60DeviceDisconnected.class).size());
        assertEquals(Arrays.asList(97.0, 70.0), numbers("Select SPO2AvgVal from POMeasurements where UserId = 1 union all Select PulseAvgVal from POMeasurements"));
    }
}
