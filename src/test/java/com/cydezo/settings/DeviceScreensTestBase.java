/*
 * Shared set-up and flows for the tests of the Bluetooth device screens. Before each test, the
 * static device state an earlier test could leave behind is wiped, and a user signs in and lands
 * on the dashboard. After each test, every screen opened through open is destroyed, newest first,
 * and the Bluetooth connection and scan are stopped. The pairing flows chain screens with next,
 * which builds the screen that the previous one started, while advertise, accept, send and written
 * play the device's side. Each flow ends by leaving its screens behind the dashboard with
 * leaveScreens; gatt is set by sbf7xUsers and read by the flow that follows it.
 */
package com.cydezo.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydezo.deviceClass.bloodPressure.ble.BloodPressureInstructionActivity;
import com.cydezo.deviceClass.bloodPressure.ble.SbXDeviceSettingsScreen;
import com.cydezo.deviceClass.scale.ble.SBF70ImperialUnitSelectionList;
import com.cydezo.deviceClass.scale.ble.SBF70PairingInstructionScreen;
import com.cydezo.deviceClass.scale.ble.SBF70UserAllocation;
import com.cydezo.deviceClass.scale.ble.SBF70UserListScreen;
import com.cydezo.deviceClass.scale.ble.SBF70UserSettings;
import com.cydezo.deviceClass.scale.ble.SBF7xCreateNewUserScreen;
import com.cydezo.deviceClass.scale.ble.SBF7xDeviceEnterPINExistingUserActivity;
import com.cydezo.deviceClass.scale.ble.SBF7xPairingInstructionScreen;
import com.cydezo.deviceClass.scale.ble.SBF7xUnitAndUserAllocationLimitScreen;
import com.cydezo.deviceClass.scale.ble.SBF7xUserAssignment;

import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.BleUtilities;
import com.dalnenor.bleapi.BluetoothLeApi;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.DbTestBase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import de.elmetix.healthcoach.R;
import vendor.cloud.CloudState;

/**
 * The device screens' tests play the user (taps on the screens the app opens, one after the other)
 * and the device (the scan results and the bytes it sends, through Robolectric's Bluetooth shadows).
 */
public abstract class DeviceScreensTestBase extends DbTestBase {
    /**
     * Taken from bluetooth() at the start of every test, before the sign-in, for the tests to
     * drive.
     */
    protected BluetoothAdapter adapter;

    /**
     * The reset runs before the sign-in, so nothing the sign-in sets up is cleared by it.
     */
    @Before
    public void devicesAndBluetooth() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        adapter = bluetooth();
        // as in a fresh process: no device configuration or scale list of an earlier test's user
        for (java.lang.reflect.Field f : Constants.class.getFields()) {
            if (f.getType() == DeviceClientRelationship.class || f.getType() == DeviceClientDetails.class) {
                f.set(null, null);
            }
        }
        // The scale list, the trusted devices and the connected flag are static as well, and would
        // otherwise carry over from one test to the next.
        BleApi.allScaleList.clear();
        BleUtilities.clearTrustedDeviceList(app);
        BleConstants.mIsScaleConnected = false;
        // the user signs in on this phone: the app makes the user's rows and settings, and the dashboard's start downloads
        // the account's data and the master data (the supported devices by class); the user then leaves the dashboard
        account = account(true);
        dashboard = signIn(account);
        // Added to screens so the teardown destroys it, then left behind like the screens of a
        // pairing.
        screens.add(dashboard);
        leaveScreens();
    }

    /** The signed-in user's account on the cloud and the dashboard the sign-in ended on. */
    protected CloudState.Account account;
    /**
     * Set by the sign-in; this is the dashboard the pairing flows return to.
     */
    protected ActivityController<TabbedActivity> dashboard;

    /** The screens a test opened; they are closed after it, so none stays subscribed to the app's bus. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @After
    public void hangUpDevices() throws Exception {
        // Goes newest first, so a screen is torn down before the screen that opened it.
        for (int i = screens.size() - 1; i >= 0; i--) {
            // A screen in left is already paused and stopped and only needs destroying; any other
            // screen is paused and stopped first, in the order the lifecycle expects. A failure is
            // swallowed so one screen cannot stop the rest from closing.
            try {
                (left.contains(screens.get(i)) ? screens.get(i) : screens.get(i).pause().stop()).destroy();
            } catch (RuntimeException alreadyGone) {
                // a screen that finished itself may not take every step
            }
        }
        // the dashboard the flows end on would take these; no later test should find them set
        Constants.isGotoScale = Constants.isGotoBloodPressure = Constants.isGotoActivity = Constants.isGotoSleep = false;
        // The BleApi instance outlives the test, so an open connection or a running scan would
        // otherwise reach the next test.
        BleApi.getInstance(RuntimeEnvironment.getApplication()).forceDisconnect();
        BleApi.getInstance(RuntimeEnvironment.getApplication()).stopScanning();
    }

    /** Opens the screen as the app does: created, started and resumed from the intent. */
    protected <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup runs create, start and resume; the controller is kept in screens for the teardown.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller;
    }

    /** The screen the given one started last, opened from the intent it was given. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        // started gives the intent that from used to start type; the new screen is opened from
        // that intent and tracked like any other.
        return open(type, started(from, type)).get();
    }

    // ---------------------------------------------------------------- pairing, as the user and the device do it

    /**
     * The user pairs the SBM67 for its user memory 1 from the monitor's settings screen; the monitor starts its transfer
     * (120/80 pulse 70 of memory 1, 135/85 pulse 64 of memory 2) and hangs up, and the app goes on to the dashboard.
     */
    protected void pairMonitor() {
        // The SBM67 as listed, handed over as the device extra with From 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SbXDeviceSettingsScreen.class)
                .putExtra("device", listed("SBM67")).putExtra("From", 0);
        SbXDeviceSettingsScreen settings = open(SbXDeviceSettingsScreen.class, intent).get();
        // Picks user memory 1 by the text of its row.
        tapRow(settings.findViewById(R.id.lstUsersList), settings.getString(R.string.BM85UserSelection_User1));
        settings.findViewById(R.id.btn_next).performClick();
        // The next screen is started only after queued work runs, so the looper runs until
        // something has been started.
        idleUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
        BloodPressureInstructionActivity instructions = next(settings, BloodPressureInstructionActivity.class);

        // the monitor starts its transfer: found, stored as the user's, connected, read
        BluetoothDevice monitor = device("BPM Smart", "AA:00:00:00:00:67");
        advertise(monitor, 2, 1, 6);
        // accept gives the device's side of the connection the app opens, offering the measurement
        // characteristic that both records arrive on.
        BluetoothGatt gatt = accept(monitor, BluetoothLeApi.BLOOD_PRESSURE_MEASUREMENT);
        send(gatt, BluetoothLeApi.BLOOD_PRESSURE_MEASUREMENT, 0x1E, 120, 0, 80, 0, 93, 0, 0xE8, 0x07, 5, 10, 8, 30, 0, 70, 0, 0, 0, 0);
        send(gatt, BluetoothLeApi.BLOOD_PRESSURE_MEASUREMENT, 0x1E, 135, 0, 85, 0, 100, 0, 0xE8, 0x07, 5, 11, 9, 0, 0, 64, 0, 1, 0, 0);
        // The transfer ends with the hang-up; only after it is the instruction screen checked for
        // the dashboard it started.
        hangUp(gatt);
        // The dashboard is only looked up among what the instructions started and is not opened,
        // since the test already holds one.
        started(instructions, TabbedActivity.class);
        leaveScreens();
    }

    /**
     * The user pairs the SBF70 from its pairing instructions: the scale is found and has no users yet, the user creates
     * scale user "abc" (number 1001, with the account's data) and steps on: the live weight, then 70.25 kg stored, and
     * the app goes on to the dashboard. The scale then sleeps.
     */
    protected void pairSbf70() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SBF70PairingInstructionScreen.class)
                .putExtra("device", listed("SBF70")).putExtra("From", 0);
        SBF70PairingInstructionScreen instructions = open(SBF70PairingInstructionScreen.class, intent).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the user reads first
        // This press starts the search that the advertising scale must be found by.
        instructions.findViewById(R.id.btnSearchNewDevice).performClick();

        // the scale in pairing mode is found and connected; ready, then no unknown measurements
        BluetoothDevice scale = device("SANITAS SBF70", "AA:00:00:00:00:70");
        advertise(scale, 3, 0xFF, '0', '0');
        // The scale talks over a single characteristic in both directions: the app writes to it,
        // and the scale answers on it through send.
        BluetoothGatt gatt = accept(scale, BluetoothLeApi.SCALE_CHARACTERISTIC);
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE6, 0x00, 0x20);
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0xF0, 0x46, 0x01);

        // no users on the scale yet: a new one, unit and limits, then its data
        SBF70UserListScreen users = next(instructions, SBF70UserListScreen.class);
        // written gives the app's latest write, which must be the request the scale answers on the
        // next line.
        assertArrayEquals(bytes(0xE7, 0x33), written(gatt));
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0xF0, 0x33, 0x00, 0x00, 0x08);
        users.findViewById(R.id.btnNextSBF72).performClick();
        SBF70ImperialUnitSelectionList unit = next(users, SBF70ImperialUnitSelectionList.class);
        unit.findViewById(R.id.btn_next).performClick();
        SBF70UserSettings settings = next(unit, SBF70UserSettings.class);
        assertTrue(settings.findViewById(R.id.etInitials).isShown());
        ((EditText) settings.findViewById(R.id.etInitials)).setText("abc");
        // Saving the settings makes the app write the create-user request that is checked below.
        settings.findViewById(R.id.btnCommonSbf72).performClick();
        byte[] create = written(gatt);   // user 1001 "A", the account's profile: born 1990-05-10, 170 cm, female, activity 3
        // Java bytes are signed, so each byte is masked with 0xFF to compare it as a value from 0
        // to 255; 0xE7, for example, reads back as -25 without the mask. The initial at index 10
        // is below 128 and needs no mask.
        assertEquals(Arrays.asList(0xE7, 0x31, 0x03, 0xE9, (int) 'A', 90, 5, 10, 170, 0x03),
                Arrays.asList(create[0] & 0xFF, create[1] & 0xFF, create[8] & 0xFF, create[9] & 0xFF, (int) create[10],
                        create[13] & 0xFF, create[14] & 0xFF, create[15] & 0xFF, create[16] & 0xFF, create[17] & 0xFF));
        // The scale's answer lets the app go on to the live weight screen.
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0xF0, 0x31, 0x00);

        // the user steps on: live weight, then the finished measurement of user 1001
        SBF70UserAllocation liveWeight = next(settings, SBF70UserAllocation.class);
        // Waits until the app has made its next write, told apart from the earlier ones by its
        // second byte.
        idleUntil(() -> written(gatt)[1] == 0x40);
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0x58, 0x01, 0x05, 0x78);
        // Only the start of the shown weight is checked.
        assertTrue(((TextView) liveWeight.findViewById(R.id.tvScale)).getText().toString().startsWith("70"));
        // The finished measurement arrives as three messages, sent in this order.
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0x59, 0x03, 0x01, 0x00, 0, 0, 0, 0, 0, 0, 0x03, 0xE9);
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0x59, 0x03, 0x02, 0x66, 0x3A, 0x5C, 0x00, 0x05, 0x7D,
                0x01, 0xF4, 0x00, 0xFA, 0x02);
        send(gatt, BluetoothLeApi.SCALE_CHARACTERISTIC, 0xE7, 0x59, 0x03, 0x03, 0x28, 0x01, 0xA4, 0x00, 0x3C,
                0x06, 0x40, 0x09, 0xC4, 0x00, 0xE4);
        // The live weight screen must have started the dashboard before the scale hangs up.
        started(liveWeight, TabbedActivity.class);
        hangUp(gatt);
        leaveScreens();
    }

    /** The user is on the dashboard (after the sign-in or a pairing): the screens so far stay behind it, paused and stopped. */
    private void leaveScreens() {
        // Every screen so far, the dashboard included, is paused and stopped exactly once;
        // left.add returns false for a screen already left, so it is not paused a second time.
        for (ActivityController<? extends Activity> screen : screens) {
            if (left.add(screen)) {
                screen.pause().stop();
            }
        }
    }

    /**
     * The screens already paused and stopped, which the teardown only destroys.
     */
    private final java.util.Set<ActivityController<? extends Activity>> left = new java.util.HashSet<>();

    /**
     * Fixed addresses let a test tell the two scales apart and look up the stored device by its
     * address.
     */
    protected static final String SBF72_ADDRESS = "AA:00:00:00:00:72";
    protected static final String SBF73_ADDRESS = "AA:00:00:00:00:73";
    /** The connection to the SBF72 or SBF73 that the last search found. */
    protected BluetoothGatt gatt;

    /** The SBF72 or SBF73 (the model's name), bonded. */
    protected BluetoothDevice bondedSbf7x(String model) {
        // Any model other than SBF72 gets the SBF73 address.
        BluetoothDevice scale = device(model, "SBF72".equals(model) ? SBF72_ADDRESS : SBF73_ADDRESS);
        // Marked bonded on its shadow before the app sees it.
        shadowOf(scale).setBondState(BluetoothDevice.BOND_BONDED);
        return scale;
    }

    /** The SBF72/SBF73 side of the connection the app opened, with the characteristics the app uses. */
    protected BluetoothGatt acceptSbf7x(BluetoothDevice scale) {
        // Every characteristic the app uses on these scales, all offered in the one service accept
        // builds; the next lines reach two of them through the first service.
        UUID[] characteristics = {BluetoothLeApi.SBF72_USER_LIST, BluetoothLeApi.USER_CONTROL_POINT, BluetoothLeApi.DATE_OF_BIRTH,
                BluetoothLeApi.GENDER, BluetoothLeApi.HEIGHT, BluetoothLeApi.SBF72_ACTIVITY_LEVEL, BluetoothLeApi.SBF72_INITIALS,
                BluetoothLeApi.DATABASE_CHANGE_INCREMENT, BluetoothLeApi.SBF72_TAKE_MEASUREMENT, BluetoothLeApi.SBF72_SCALE_SETTING,
                BluetoothLeApi.BATTERY_LEVEL};
        BluetoothGatt connection = accept(scale, characteristics);
        // Two characteristics hold values before the app reads them: the scale setting, and the
        // battery level at 80.
        connection.getServices().get(0).getCharacteristic(BluetoothLeApi.SBF72_SCALE_SETTING).setValue(bytes(0, 3));
        connection.getServices().get(0).getCharacteristic(BluetoothLeApi.BATTERY_LEVEL).setValue(bytes(80));
        // Lets the app take up the connection before the caller goes on.
        idle();
        return connection;
    }

    /** My devices, Add new device, the scales, the model (SBF72 or SBF73): its pairing instructions, the search started. */
    protected ActivityController<SBF7xPairingInstructionScreen> sbf7xSearch(String model) {
        // My devices is opened with an empty intent and tracked for the teardown.
        ActivityMyDevices myDevices = open(ActivityMyDevices.class, new Intent()).get();
        myDevices.findViewById(R.id.btnAddNewDevice).performClick();
        ActivityMyDevicesCategory category = next(myDevices, ActivityMyDevicesCategory.class);
        // The category lists fill only after the screen starts, so the looper runs before each
        // tap.
        idle();
        tapRow(category.findViewById(R.id.rvcategory), "Scale");
        idle();
        tapRow(category.findViewById(R.id.rvCategoryDevice), model);
        // The instructions are opened from the intent the category screen started, and returned as
        // a controller so callers can drive their lifecycle.
        ActivityController<SBF7xPairingInstructionScreen> instructions =
                open(SBF7xPairingInstructionScreen.class, started(category, SBF7xPairingInstructionScreen.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the user reads first
        assertFalse(instructions.get().findViewById(R.id.btnCommonSbf72).isShown());   // only the search button
        // Starts the search, then runs the looper so the scan is under way before the caller
        // advertises a scale.
        instructions.get().findViewById(R.id.btnSearchSBF72).performClick();
        idle();
        return instructions;
    }

    /** The model's search (sbf7xSearch), the scale found and connected (gatt): its users' screen. */
    protected SBF7xCreateNewUserScreen sbf7xUsers(String model) {
        SBF7xPairingInstructionScreen instructions = sbf7xSearch(model).get();
        // The scale is made bonded first, then advertised, then given its side of the connection.
        BluetoothDevice scale = bondedSbf7x(model);
        advertise(scale, 2, 1, 6);
        // gatt is set here and used by the flow that follows.
        gatt = acceptSbf7x(scale);
        // Once the scale is connected, the instructions start the users screen.
        SBF7xCreateNewUserScreen users = next(instructions, SBF7xCreateNewUserScreen.class);
        idle();
        return users;
    }

    /**
     * The user pairs the SBF72 or SBF73 (the model's name) as its user 1 "ABC" (male, activity level 4): picked from
     * the scale's users (1 "ABC" and 2 "DEF", female), logged in with the consent code 1234 the scale shows, unit and
     * limits as they are, its reference measurement taken; the app keeps it as male; the scale then sleeps.
     */
    protected void pairSbf7xAsItsUser1(String model) {
        SBF7xCreateNewUserScreen users = sbf7xUsers(model);
        assertArrayEquals(bytes(0x00), written(gatt));                    // the users are asked for
        // The scale sends its two users on the user list characteristic, one message each.
        send(gatt, BluetoothLeApi.SBF72_USER_LIST, 0, 1, 'A', 'B', 'C', 0xC6, 0x07, 5, 20, 180, 0, 4);
        send(gatt, BluetoothLeApi.SBF72_USER_LIST, 0, 2, 'D', 'E', 'F', 0xC1, 0x07, 3, 8, 165, 1, 2);
        // A shorter third message follows the two users; after it the screen lists both of them.
        send(gatt, BluetoothLeApi.SBF72_USER_LIST, 1);
        RecyclerView list = users.findViewById(R.id.rvUserList);
        assertTrue(users.findViewById(R.id.cvExistingUserList).isShown());   // the scale's two users are listed
        assertEquals(2, list.getAdapter().getItemCount());
        tapRow(list, "1990");   // born 1990-05-20 (the SBF72 names its row by the slot, the SBF73 by the initials)
        list.getChildAt(0).findViewById(R.id.rlRootListItem).performClick();
        users.findViewById(R.id.btnNextSBF72).performClick();
        // Next asks for confirmation in an alert, and its positive button goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // the scale shows the user's code, the user types it in
        SBF7xDeviceEnterPINExistingUserActivity pin = next(users, SBF7xDeviceEnterPINExistingUserActivity.class);
        // Opening the code screen makes the app write this request to the scale.
        assertArrayEquals(bytes(0x41, 1), written(gatt));
        int[] ids = {R.id.editText_enterPin_pin, R.id.editText_enterPin_pin2, R.id.editText_enterPin_pin3, R.id.editText_enterPin_pin4};
        // One digit per field: i + 1 gives 1, 2, 3 and 4, which makes the code 1234.
        for (int i = 0; i < 4; i++) {
            ((EditText) pin.findViewById(ids[i])).setText(String.valueOf(i + 1));
        }
        pin.findViewById(R.id.btnCommonSbf72).performClick();
        assertArrayEquals(bytes(0x02, 1, 0xD2, 0x04), written(gatt));
        // The scale answers on the control point, and the half second lets the app start the next
        // screen.
        send(gatt, BluetoothLeApi.USER_CONTROL_POINT, 0x20, 0x02, 0x01);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        SBF7xUnitAndUserAllocationLimitScreen unit = next(pin, SBF7xUnitAndUserAllocationLimitScreen.class);
        // Unit and limits are left as they are and accepted.
        unit.findViewById(R.id.btn_next).performClick();
        SBF7xUserAssignment assignment = next(unit, SBF7xUserAssignment.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // its reference measurement, then the dashboard
        assertArrayEquals(bytes(0x00), written(gatt));
        started(assignment, TabbedActivity.class);
        // The query takes the scale's address as its parameter, so only this scale's stored
        // details are read.
        assertEquals(Arrays.asList("1"), column("Select d.Gender from DeviceClientDetails d join DeviceClientRelationship r"
                + " on d.DeviceClientRelationshipID = r.ID where r.UDID = ?", gatt.getDevice().getAddress()));   // kept as male
        hangUp(gatt);
        leaveScreens();
    }
}
