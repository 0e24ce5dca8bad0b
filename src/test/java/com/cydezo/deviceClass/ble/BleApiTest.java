package com.cydezo.deviceClass.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.dalnenor.bleapi.BluetoothLeApi;
import com.dalnenor.bleapi.events.*;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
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
import java.util.UUID;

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
    public void sbf70LiveWeightAndFinishedMeasurementIsStoredForTheCurrentUser() {
        Constants.BF800DeviceConfiguration = new DeviceClientRelationship();
        Constants.currentBF800User = new DeviceClientDetails();
        Constants.currentBF800User.setUuid(0x0102030405060708L);
        bleApi.setScaleDataTransferMode(2);
        BluetoothDevice scale = device("SANITAS SBF70", "AA:00:00:00:00:70");
        bleApi.forceConnect(scale);
        BluetoothGatt gatt = accept(scale, BluetoothLeApi.SCALE_CHARACTERISTIC);

        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE6, 0x00, 0x20);   // ready
        assertArrayEquals(bytes(0xE7, 0x46), written(gatt));                 // asks for unknown measurements
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0xF0, 0x46, 0x01);
        assertEquals(0, recorder.of(BF800ConnectionCompleted.class).get(0).getUnknownmeasurementCount());

        bleApi.takeUserMeasurement(0x0102030405060708L);
        assertArrayEquals(bytes(0xE7, 0x40, 1, 2, 3, 4, 5, 6, 7, 8), written(gatt));
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0x58, 0x01, 0x05, 0x78);   // 1400 / 20 = 70 kg, moving
        GetLiveWeight live = recorder.of(GetLiveWeight.class).get(0);
        assertEquals(70.0, live.getWeight(), 0.001);
        assertTrue(!live.isFixed());
        assertArrayEquals(bytes(0xE7, 0xF1, 0x58, 0x01, 0x05), written(gatt));          // acknowledged

        // finished measurement in three packets: user, weight/impedance/fat, water/muscle/bone/BMR/AMR/BMI
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0x59, 0x03, 0x01, 0x00, 1, 2, 3, 4, 5, 6, 7, 8);
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0x59, 0x03, 0x02, 0x66, 0x3A, 0x5C, 0x00, 0x05, 0x7D,
                0x01, 0xF4, 0x00, 0xFA, 0x02);
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0x59, 0x03, 0x03, 0x28, 0x01, 0xA4, 0x00, 0x3C,
                0x06, 0x40, 0x09, 0xC4, 0x00, 0xE4);
        assertArrayEquals(bytes(0xE7, 0xF1, 0x59, 0x03, 0x03), written(gatt));

        String id = String.valueOf(recorder.of(MeasurementReceived.class).get(0).getInsertDataId());
        List<Double> stored = numbers("Select WeightKg from ScaleMeasurements where UserId = 1 and ScaleMeasurementID = ?"
                + " union all Select BodyFatPct from ScaleMeasurements union all Select WaterPct from ScaleMeasurements"
                + " union all Select MusclePct from ScaleMeasurements union all Select BMI from ScaleMeasurements", id);
        assertEquals(Arrays.asList(70.25, 25.0, 55.2, 42.0, 22.8).toString(), round(stored).toString());
        assertEquals(1, recorder.of(MeasurementCompleted.class).size());

        // a measurement the scale could not give to a user is reported, not stored
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0x59, 0x03, 0x01, 0x00, 0, 0, 0, 0, 0, 0, 0, 0);
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0x59, 0x03, 0x02, 0x66, 0x3A, 0x6C, 0x00, 0x05, 0x7D,
                0x01, 0xF4, 0x00, 0xFA, 0x02);
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0x59, 0x03, 0x03, 0x28, 0x01, 0xA4, 0x00, 0x3C,
                0x06, 0x40, 0x09, 0xC4, 0x00, 0xE4);
        UnknownMeasurementsReceived unknown = recorder.of(UnknownMeasurementsReceived.class).get(0);
        assertEquals(Arrays.asList(0L, 1L), Arrays.asList(unknown.getUuid(), (long) unknown.getCount()));
        assertEquals(1, column("Select ScaleMeasurementID from ScaleMeasurements").size());
    }

    private BluetoothGatt connectSbf72(int mode, UUID... characteristics) {
        bleApi.setScaleDataTransferMode(mode);
        BluetoothDevice scale = device("SBF72", "AA:00:00:00:00:72");
        shadowOf(scale).setBondState(BluetoothDevice.BOND_BONDED);
        bleApi.startScanning();
        advertise(scale, 2, 1, 6);
        if (mode == 1) {
            bleApi.forceConnect(recorder.of(SBF72ScaleFound.class).get(0).getBluetoothDevice());
        }
        return accept(scale, characteristics);
    }

    @Test
    public void sbf72BackgroundSyncReadsUsersLogsInWithConsentCodeAndStoresMeasurements() {
        Constants.SBF72DeviceConfiguration = new DeviceClientRelationship();
        Constants.SBF72DeviceConfiguration.setTrusted(true);
        Constants.SBF72DeviceConfiguration.setUdid("AA:00:00:00:00:72");
        Constants.currentSBF72User = new DeviceClientDetails();
        Constants.currentSBF72User.setUserIndex(1);
        Constants.currentSBF72User.setConsentCode(1234);
        BluetoothGatt gatt = connectSbf72(0, BluetoothLeApi.SBF72_USER_LIST, BluetoothLeApi.USER_CONTROL_POINT,
                BluetoothLeApi.WEIGHT_MEASUREMENT, BluetoothLeApi.BODY_COMPOSITION_MEASUREMENT, BluetoothLeApi.CURRENT_TIME);
        assertEquals(1, recorder.of(SBF72DeviceConnected.class).size());
        assertArrayEquals(bytes(0x00), written(gatt));                       // user list asked for

        send(gatt, BluetoothLeApi.SBF72_USER_LIST, 0, 1, 'A', 'B', 'C', 0xC6, 0x07, 5, 20, 180, 0, 3);
        send(gatt, BluetoothLeApi.SBF72_USER_LIST, 1);
        GetUserList users = recorder.of(GetUserList.class).get(0);
        assertTrue(users.isUserExitOnScale() && users.isAppUser());
        assertEquals("SBF72", users.deviceName);
        assertEquals(1, users.getUserArrayList().get(0)[1]);

        bleApi.reconnectService(1, 1111);                                    // wrong code: not authorised
        send(gatt, BluetoothLeApi.USER_CONTROL_POINT, 0x20, 0x02, 0x05);
        assertTrue(!recorder.of(CheckAssignUserStatus.class).get(0).isPinRight());
        assertTrue(column("Select UDID from DeviceClientRelationship").isEmpty());

        bleApi.reconnectService(1, 1234);
        assertArrayEquals(bytes(0x02, 1, 0xD2, 0x04), written(gatt));
        send(gatt, BluetoothLeApi.USER_CONTROL_POINT, 0x20, 0x02, 0x01);
        assertTrue(recorder.of(CheckAssignUserStatus.class).get(1).isPinRight());
        assertEquals(Arrays.asList("AA:00:00:00:00:72"), column("Select UDID from DeviceClientRelationship where UserId = 1"));
        assertEquals(Arrays.asList("1234"), column("Select ConsentCode from DeviceClientDetails where UserIndex = 1"));

        // after the login the scale sends the user's measurement: 70 kg (5 g steps), 25 % fat
        bleApi.readScaleAllInfo("SBF72");
        send(gatt, BluetoothLeApi.WEIGHT_MEASUREMENT, 0x0E, 0xB0, 0x36, 0xE8, 0x07, 5, 10, 8, 0, 0, 1, 0xE4, 0x00, 0x1C, 0x07);
        send(gatt, BluetoothLeApi.BODY_COMPOSITION_MEASUREMENT, 0, 0, 0xFA, 0x00, 0, 0, 0xA4, 0x01, 0, 0, 0, 0, 0x88, 0x13);
        assertEquals(1, recorder.of(ReceivedMeasurement.class).get(0).getMeasurementId());
        assertEquals(Arrays.asList(70.0, 25.0), numbers("Select WeightKg from ScaleMeasurements where UserId = 1"
                + " union all Select BodyFatPct from ScaleMeasurements"));
        assertEquals(1, recorder.of(MeasurementInsert.class).get(0).getMeasurementId().size());

        hangUp(gatt);
        assertEquals(1, recorder.of(SBF72DeviceDisconnected.class).size());
        assertTrue(!BluetoothLeApi.isSBF72Connected);
    }

    @Test
    public void sbf72PairingCreatesAUserWritesItsDataAndTakesTheReferenceMeasurement() {
        Constants.SBF72DeviceConfiguration = new DeviceClientRelationship();
        Constants.currentSBF72User = new DeviceClientDetails();
        BluetoothGatt gatt = connectSbf72(1, BluetoothLeApi.USER_CONTROL_POINT, BluetoothLeApi.DATE_OF_BIRTH, BluetoothLeApi.GENDER,
                BluetoothLeApi.HEIGHT, BluetoothLeApi.SBF72_ACTIVITY_LEVEL, BluetoothLeApi.SBF72_INITIALS,
                BluetoothLeApi.DATABASE_CHANGE_INCREMENT, BluetoothLeApi.SBF72_TAKE_MEASUREMENT);
        assertEquals(1, recorder.of(SBF72ConnectionCompleted.class).size());
        assertEquals(1, recorder.of(DeviceBondedSuccessfully.class).size());

        bleApi.creteNewUser(3, "SBF72");
        byte[] register = written(gatt);
        int consentCode = (register[1] & 0xFF) | (register[2] & 0xFF) << 8;
        assertEquals(0x01, register[0]);
        assertEquals(consentCode, Constants.currentSBF72User.getConsentCode());
        send(gatt, BluetoothLeApi.USER_CONTROL_POINT, 0x20, 0x01, 0x01, 2);
        CreateNewUserResponse created = recorder.of(CreateNewUserResponse.class).get(0);
        assertEquals(Arrays.asList(2, consentCode, 1), Arrays.asList(created.userIndex, created.consentCode, created.responseValue));
        assertArrayEquals(bytes(0x02, 2, register[1], register[2]), written(gatt));  // logs the new user in
        send(gatt, BluetoothLeApi.USER_CONTROL_POINT, 0x20, 0x02, 0x01);
        assertEquals(Arrays.asList("2"), column("Select UserIndex from DeviceClientDetails"));

        bleApi.writeUserData("AB", 180, 2, 3, "1990-05-20", "SBF72", 1);
        assertArrayEquals(bytes(1, 0, 0, 0), written(gatt));
        assertEquals(1, recorder.of(InitialsWriteSuccessfully.class).size());
        assertEquals(1, recorder.of(WriteUserDataSuccess.class).size());

        bleApi.takeRefMeasurement();
        assertArrayEquals(bytes(0x00), written(gatt));
        assertEquals(1, recorder.of(TakeMeasurementResponse.class).get(0).getResponseValue());
    }

    @Test
    public void sbm67RecordsAreStoredAndTheDisconnectCarriesTheirCount() {
        Constants.SBM67DeviceConfiguration = new DeviceClientRelationship();
        Constants.SBM67DeviceConfiguration.setTrusted(true);
        Constants.SBM67DeviceConfiguration.setUdid("AA:00:00:00:00:67");
        Constants.currentSBM67User = new DeviceClientDetails();
        Constants.currentSBM67User.setUuid(99);
        BluetoothDevice monitor = device("BPM Smart", "AA:00:00:00:00:67");
        bleApi.startScanning();
        advertise(monitor, 2, 1, 6);
        BluetoothGatt gatt = accept(monitor, BluetoothLeApi.BLOOD_PRESSURE_MEASUREMENT);
        assertEquals(1, recorder.of(SBM67DeviceConnected.class).size());

        // flags (time stamp, pulse, user, status), 120/80 mean 93, 2024-05-10 08:30, pulse 70
        send(gatt, BluetoothLeApi.BLOOD_PRESSURE_MEASUREMENT, 0x1E, 120, 0, 80, 0, 93, 0, 0xE8, 0x07, 5, 10, 8, 30, 0, 70, 0, 0, 0, 0);
        send(gatt, BluetoothLeApi.BLOOD_PRESSURE_MEASUREMENT, 0x1E, 135, 0, 85, 0, 100, 0, 0xE8, 0x07, 5, 11, 9, 0, 0, 64, 0, 0, 0, 0);
        hangUp(gatt);

        SBM67DeviceDisconnected disconnected = recorder.of(SBM67DeviceDisconnected.class).get(0);
        assertEquals(2, disconnected.getInsertedRecordsCounts());
        assertEquals(Arrays.asList(120.0, 135.0), numbers("Select Systolic from Measurements where UserId = 1 order by Systolic"));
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

    private static List<Double> round(List<Double> values) {
        List<Double> rounded = new ArrayList<>();
        for (Double value : values) {
            rounded.add(Math.round(value * 100) / 100.0);
        }
        return rounded;
    }
}
