/*
 * Robolectric tests of the shared BLE layer. A Recorder subscribed through BleApi keeps every
 * event the layer posts, so tests can assert on events by type. They also check what the fake
 * device received and what was stored. The tests cover the exception when Bluetooth is off, a
 * second trusted scale replacing a connected one, and a full SBF72 background sync: user list,
 * login, clock setting and stored measurements. The recorder is registered before each test;
 * teardown turns Bluetooth back on before removing it.
 */
package com.cydezo.deviceClass.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.widget.TextView;

import com.dalnenor.bleapi.BluetoothLeApi;
import com.dalnenor.bleapi.events.*;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.settings.DeviceScreensTestBase;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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

    /**
     * Otto calls a handler for the event's own type and its supertypes, so one handler taking
     * Object receives every posted event.
     */
    public static class Recorder {
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void on(Object event) {
            events.add(event);
        }

        <T> List<T> of(Class<T> type) {
            // Picks the events of one type in the order they arrived. The list is empty when none
            // came, so get(0) on it fails the test.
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

    @Before
    public void setUp() {
        // Registered before the test body, so no event posted during the test is missed.
        BleApi.registerForNotifications(recorder);
    }

    @After
    public void tearDown() {
        shadowOf(adapter).setEnabled(true); // the base hangs up through BleApi
        // JUnit makes a new instance, and so a new recorder, for each test; unregistering stops
        // this one from collecting the next test's events.
        BleApi.unRegisterForNotifications(recorder);
    }

    @Test(expected = BleNotEnableException.class)
    public void bluetoothOffIsReportedAsNotEnabled() throws Exception {
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, getInstance must throw instead of returning an instance.
        BleApi.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aSecondTrustedScaleWakingWhileOneIsConnectedIsTakenInstead() {
        pairSbf70();
        pairSbf7xAsItsUser1("SBF72");
        open(TabbedActivity.class, new Intent());
        // the SBF70 wakes while the dashboard shows and is connected; then the SBF72 wakes too
        BluetoothDevice sbf70 = device("SANITAS SBF70", "AA:00:00:00:00:70");
        advertise(sbf70, 3, 0xFF, '0', '0');
        BluetoothGatt first = accept(sbf70, BluetoothLeApi.SCALE_CHARACTERISTIC);
        BluetoothDevice sbf72 = bondedSbf7x("SBF72");
        // The connection count is read before the SBF72 advertises, so the check below counts only
        // the connection opened for it.
        int connections = shadowOf(sbf72).getBluetoothGatts().size();
        advertise(sbf72, 2, 1, 6);
        assertSame(sbf72, recorder.of(AnotherScaleFound.class).get(0).getDevice());
        // The first scale's connection must be closed, and exactly one new connection opened to
        // the SBF72.
        assertTrue(shadowOf(first).isClosed());
        assertEquals(connections + 1, shadowOf(sbf72).getBluetoothGatts().size());
    }

    @Test
    public void sbf72BackgroundSyncStoresTheMeasurementsOfTheAppUser() {
        pairSbf7xAsItsUser1("SBF72");   // the app's user is the scale's user 1, consent code 1234
        TabbedActivity dashboard = open(TabbedActivity.class, new Intent()).get();
        // Events posted while the dashboard opened are dropped, so get(0) further down finds the
        // sync's own insert.
        recorder.events.clear();
        // the scale wakes while the dashboard shows: the app connects, asks for the users and logs its user in
        BluetoothDevice scale = bondedSbf7x("SBF72");
        advertise(scale, 2, 1, 6);
        BluetoothGatt gatt = accept(scale, BluetoothLeApi.SBF72_USER_LIST, BluetoothLeApi.USER_CONTROL_POINT,
                BluetoothLeApi.WEIGHT_MEASUREMENT, BluetoothLeApi.BODY_COMPOSITION_MEASUREMENT, BluetoothLeApi.CURRENT_TIME);
        send(gatt, BluetoothLeApi.SBF72_USER_LIST, 0, 1, 'A', 'B', 'C', 0xC6, 0x07, 5, 20, 180, 0, 3);
        send(gatt, BluetoothLeApi.SBF72_USER_LIST, 1);
        // After the user list, the app's next write is the login for user 1 with the consent code.
        assertArrayEquals(bytes(0x02, 1, 0xD2, 0x04), written(gatt));
        send(gatt, BluetoothLeApi.USER_CONTROL_POINT, 0x20, 0x02, 0x01);
        // The first two written bytes are read as a little-endian year. The low byte is masked
        // with 0xFF because Java bytes are signed; the high byte is shifted up by 8 without a
        // mask.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), (written(gatt)[0] & 0xFF) | written(gatt)[1] << 8);   // its clock set

        // after the login the scale sends the user's measurement: 70 kg (5 g steps), 25 % fat
        send(gatt, BluetoothLeApi.WEIGHT_MEASUREMENT, 0x0E, 0xB0, 0x36, 0xE8, 0x07, 5, 10, 8, 0, 0, 1, 0xE4, 0x00, 0x1C, 0x07);
        send(gatt, BluetoothLeApi.BODY_COMPOSITION_MEASUREMENT, 0, 0, 0xFA, 0x00, 0, 0, 0xA4, 0x01, 0, 0, 0, 0, 0x88, 0x13);
        // Weight and body fat are read back as one column through union all, so any extra stored
        // row would add values and fail the comparison.
        assertEquals(Arrays.asList(70.0, 25.0), numbers("Select WeightKg from ScaleMeasurements where UserId = 1"
                + " union all Select BodyFatPct from ScaleMeasurements"));
        // One MeasurementInsert with one id: the two packets make up a single measurement.
        assertEquals(1, recorder.of(MeasurementInsert.class).get(0).getMeasurementId().size());
        assertEquals("70.0", ((TextView) dashboard.findViewById(R.id.tvCurrentWeightValue)).getText().toString());
    }
}
