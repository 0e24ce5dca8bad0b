/*
 * Shared base for the app's Robolectric tests. Before each test it resets the process-wide statics
 * the app keeps, opens the app database the app's way and sets the formatter and user globals;
 * after each test it waits for background work and closes the database. Subclasses get helpers to
 * query the database, wait on the main looper, tap drawer entries and list rows, and sign in or
 * continue as guest against a local cloud server. Other helpers play the device side of Bluetooth
 * LE connections through Robolectric's shadows. Most helpers are static so other bases can use
 * them, and idleUntil and awaitBackgroundWork are the waits every flow relies on.
 */
package com.obbetia.connect.healthmanager.data;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydezo.deviceClass.activity.ble.ActivitySensorActivitySettings;
import com.cydezo.deviceClass.activity.ble.ActivitySensorSyncSettings;
import com.cydezo.settings.ActivityMyDevices;
import com.cydezo.settings.ActivityMyDevicesCategory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.cydezo.application.ApplicationMgmt;
import com.cydezo.common.utility.extendedControls.SHCThreading;
import com.cydezo.deviceClass.ble.BleApi;
import com.dalnenor.bleapi.BluetoothLeApi;
import com.dalnenor.bleapi.ReceivedMeasurementPackage;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;

import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import com.obbetia.connect.healthmanager.core.util.Constants;

import org.junit.After;
import org.junit.Before;

import com.cydezo.appLaunch.WelcomeScreenNew;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.user.GuestStartTest;
import com.cydezo.user.ProfileUpdateScreen;
import com.google.gson.JsonObject;
import android.widget.EditText;

import org.robolectric.android.controller.ActivityController;

import de.elmetix.healthcoach.LaunchChain;
import de.elmetix.healthcoach.R;
import vendor.cloud.CloudServer;
import vendor.cloud.CloudState;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER;

/** Starts each test on a fresh app database, opened the way the app opens it. */
public abstract class DbTestBase {

    /**
     * The app's state as in a fresh process: no background task, no screen registered, no bus subscriber, the
     * phone's locale and no language, no database opened and no log file set up by an earlier test.
     */
    public static void freshProcess() throws Exception {
        // Background work must stop first, so no task from the previous test touches the state
        // reset below.
        awaitBackgroundWork();
        ((java.util.Map<?, ?>) field(ApplicationMgmt.class, "screens").get(null)).clear();
        // Together with the cleared screen registry, this keeps screens of the previous test out
        // of the new one.
        ApplicationMgmt.Sbf7xCreateNewUserScreen = null;
        // Nulling the bus drops any subscriber an earlier test registered.
        reset(BleApi.class, "mBus");
        // the phone's locale, which the app's locale holder reads when the process starts, and no language chosen yet
        com.obbetia.connect.healthmanager.helperclasses.Constants.SHC_LOCALE.setCentralLocale(Locale.getDefault());
        // Empty strings stand for no language chosen yet.
        Constants.SystemLanguage = "";
        Constants.LANGUAGE = "";
        // The manager and helper singletons and the manager's helper reference are all dropped, so
        // openFreshDatabase builds them anew.
        reset(DatabaseManager.class, "instance");
        reset(DatabaseHelper.class, "instance");
        DatabaseManager.mDatabaseHelper = null;
        // logging not yet set up; logback reads the Android folders (EXT_DIR) once a process, when the app configures it
        ((ch.qos.logback.classic.LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory()).reset();
        // Clearing this flag lets logback run its Android folder set-up again the next time the
        // app configures logging.
        field(ch.qos.logback.core.joran.spi.InterpretationContext.class, "androidContextInitDone").set(null, false);
    }

    @Before
    public void openFreshDatabase() throws Exception {
        // The reset must come before the new database is registered, or the new instance would be
        // cleared again.
        freshProcess();
        // The helper is registered with the manager, through which column and the app's data
        // helpers open the database.
        DatabaseManager.initializeInstance(new DatabaseHelper(RuntimeEnvironment.getApplication()));
        // US locale, '.' as decimal separator and AM/PM markers fix the formats so dates and
        // numbers read the same on any machine; the date and decimal formats are built only after
        // the locale is set.
        FORMATTER_HELPER.setContextAndGlobalLocale(RuntimeEnvironment.getApplication(), Locale.US, ".", new String[]{"AM", "PM"});
        FORMATTER_HELPER.setSimpleDateFormat();
        FORMATTER_HELPER.setDecimalFormat();
        // User 1, signed in rather than guest, is the user the data helpers write for.
        Constants.USER_ID = 1;
        Constants.IS_GUEST = false;
        // no account read yet, as in a fresh process (an earlier test's log-in left its identifier)
        Constants.FINAL_IDENTIFIER = "";
        // The Source strings the tests build begin with these two values.
        Constants.APP_TYPE_AND_VERSION = "AN030";
        Constants.APP_DEVICE_ID = "DEV";
    }

    /** Runs a query on the app database and returns the first column of each row as text. */
    protected static java.util.List<String> column(String sql, String... args) {
        java.util.List<String> values = new java.util.ArrayList<>();
        // Each call opens the database through the manager and closes it in finally, even when the
        // query throws, so every open is paired with a close.
        net.zetetic.database.sqlcipher.SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try (android.database.Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                // Values are read as text, so numbers come back as strings such as "150", and NULL
                // comes back as null.
                values.add(c.getString(0));
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return values;
    }

    /**
     * Parses each text value from column as a double; a NULL or non-numeric value throws and fails
     * the test.
     */
    protected static java.util.List<Double> numbers(String sql, String... args) {
        java.util.List<Double> values = new java.util.ArrayList<>();
        for (String value : column(sql, args)) {
            values.add(Double.valueOf(value));
        }
        return values;
    }

    /**
     * Waits (at most 60 s) until no SHCThreading or AsyncTask task works. Robolectric's looper and framework classes
     * are not safe to use from a task and the test at once, and a task left running would post into the next test.
     */
    public static void awaitBackgroundWork() {
        ThreadPoolExecutor workers;
        try {
            // The executor is read by reflection from SHCThreading's static EXECUTOR field.
            workers = (ThreadPoolExecutor) field(SHCThreading.class, "EXECUTOR").get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // AsyncTask's shared pool is counted as well.
        ThreadPoolExecutor asyncTasks = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // After 60 s the loop just ends without failing; idleUntil keeps its own deadline.
        long end = System.currentTimeMillis() + 60_000;
        // quiet counts consecutive idle checks, and any active task resets it to 0.
        int quiet = 0;
        while (quiet < 2 && System.currentTimeMillis() < end) {
            // twice idle 10 ms apart: a task handed to an idle worker is counted only once the worker takes it
            quiet = workers.getActiveCount() + asyncTasks.getActiveCount() > 0 ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Lets the background work finish, then runs the main looper 100 ms on, until the condition holds (fails after
     * 60 s). The looper is not run while a task works: Robolectric's framework classes are not safe to use from both
     * threads at once.
     */
    public static void idleUntil(BooleanSupplier done) {
        // Each round waits out background work, moves the main looper on 100 ms, then tests the
        // condition; with () -> true this is exactly one round.
        long end = System.currentTimeMillis() + 60_000;
        do {
            awaitBackgroundWork();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        // The deadline is checked only after a round, so the last round can end slightly past 60
        // s.
        throw new AssertionError("condition not reached in 60 s");
    }

    /** Waits until the screen starts another and returns that screen's intent. */
    public static Intent started(Activity screen) {
        // The one-element array lets the lambda keep the intent it took; getNextStartedActivity
        // removes what it returns, so a second read would give the next intent.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The screen the given one started last, not created (for the dashboard the flows end on). */
    protected static Intent started(Activity from, Class<?> type) {
        // Unlike started(screen), this does not wait, so the intent must already be recorded.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " not started", intent);
        // The started class name is the failure message, so a wrong screen is named in the report.
        assertTrue(intent.getComponent().getClassName(), type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Taps the drawer entry with the given label, as the user does. */
    protected static void openFromDrawer(TabbedActivity dashboard, int label) throws Exception {
        ListView drawer = dashboard.findViewById(R.id.left_drawer);
        String text = dashboard.getString(label);
        // Items are matched through their getItemText method, called by reflection, against the
        // label in the dashboard's current language; the first match is clicked by position with a
        // null view.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getItemAtPosition(i);
            Method itemText = item.getClass().getMethod("getItemText");
            itemText.setAccessible(true);
            if (text.equals(itemText.invoke(item))) {
                drawer.performItemClick(null, i, i);
                // One idle round lets the drawer's click handling run before returning.
                idleUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + text);
    }

    /** Taps the list row whose text contains the label. */
    protected static void tapRow(RecyclerView list, String label) {
        // A RecyclerView creates its rows only in layout, so the list is measured and laid out 480
        // px wide and at most 2000 px high; rows below that height are not found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched by substring over all their texts joined with '|', so a label
            // inside a longer text matches too, and the first such row wins.
            if (text(list.getChildAt(i), "|").contains(label)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The texts of a list's rows, as drawn. */
    protected static List<String> rows(ListView list) {
        List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, and its texts are
            // concatenated with no separator.
            texts.add(text(list.getAdapter().getView(i, null, list), ""));
        }
        return texts;
    }

    /** Taps the list's row whose text is the label (a settings row, a choice of a selection screen); the last such
     *  row, as a section's header ("Sign Up To Cloud") stands above its row of the same text. */
    protected static void tap(ListView list, String label) {
        // lastIndexOf picks the final exact match, and the click passes a freshly built row view
        // with the row position as id.
        int row = rows(list).lastIndexOf(label);
        assertTrue(label + " in " + rows(list), row >= 0);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** The view's text and its children's, each child's followed by the separator. */
    private static String text(View view, String separator) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        // Texts are gathered depth first; a view that is neither a TextView nor a ViewGroup adds
        // the empty string.
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The separator follows every child, the last too, so children "a" and "b" give
                // "a|b|".
                all.append(text(((ViewGroup) view).getChildAt(i), separator)).append(separator);
            }
        }
        return all.toString();
    }

    /** A weigh-in of 2024-05-{day} at {hour}:00 as the scale sends it (5 g steps, then date and time, little-endian), stored by the app. */
    public static void weighIn(double kg, int day, int hour) {
        // The weight is counted in 5 g steps: 70 kg × 200 = 14000, placed low byte then high byte
        // after the first byte; more than 65535 steps (above 327.675 kg) does not fit the two
        // bytes.
        int steps = (int) Math.round(kg * 200);
        ReceivedMeasurementPackage p = new ReceivedMeasurementPackage();
        p.weightMeasurementData = new byte[]{0, (byte) steps, (byte) (steps >> 8), (byte) 0xE8, 0x07, 5, (byte) day, (byte) hour, 0, 0, 1, 0, 0, 0, 0};
        // A 14-byte body composition block of zeros goes with the weight.
        p.bodyCompositionData = new byte[14];
        new GewichtDataHelper(RuntimeEnvironment.getApplication()).insertMeasurementReceivedByScale(2, p, 0);
    }

    /** The password of the accounts the tests make on the cloud. */
    public static final String PASSWORD = "Green-Apple-2024!";
    /** The replacement cloud on this machine, started once for all tests. */
    protected static CloudServer cloud;
    /**
     * Counts accounts made in this JVM; together with nanoTime it keeps every address unique.
     */
    private static int accounts;

    /** Starts the replacement cloud (once) and points the app at it, as a phone has its cloud. */
    public static CloudServer cloud() {
        // The server is started once and kept in the static field, and later calls only set the
        // property again.
        if (cloud == null) {
            try {
                cloud = CloudServer.start(0);
            } catch (IOException e) {
                // Start failures become unchecked, so callers need not declare IOException.
                throw new java.io.UncheckedIOException(e);
            }
        }
        // The property is set on every call, so it points at this server whichever test calls
        // first.
        System.setProperty(CloudServer.SETTING, cloud.setting());
        return cloud;
    }

    /** An account on the cloud (a new address each time), e-mail confirmed, privacy consent as given. */
    public static CloudState.Account account(boolean consented) {
        JsonObject profile = new JsonObject();
        profile.addProperty("FirstName", "Anna");
        profile.addProperty("LastName", "Berg");
        profile.addProperty("DOB", "1990-05-10T00:00:00");
        profile.addProperty("Gender", 2);
        profile.addProperty("HeightCm", 170);
        // Only the consent flag depends on the argument (1 or 0); every other profile value is
        // fixed.
        profile.addProperty("IsGDPRAccepted", consented ? 1 : 0);
        profile.addProperty("GDPRAcceptedDateTime", "2024-01-02T10:00:00.000");
        // The address joins a running count and nanoTime, so repeated calls never collide on the
        // cloud.
        CloudState.Account a = cloud().state().createAccount("anna" + (++accounts) + "." + System.nanoTime() + "@example.org", PASSWORD, profile, null);
        a.emailVerified = true;
        return a;
    }

    /** A user with a new account signs in: see signIn(account). */
    public static ActivityController<TabbedActivity> signIn() throws Exception {
        return signIn(account(true));
    }

    /**
     * The user signs in as on a phone: the launcher, Log in on the welcome screen, the account's e-mail and password,
     * then the app's way on to the dashboard (which downloads the account's data), whose controller is returned.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<TabbedActivity> signIn(CloudState.Account account) throws Exception {
        cloud();
        // The chain starts at the launcher and is followed with goOn after each tap; last() is the
        // screen reached so far.
        LaunchChain chain = new LaunchChain(false).start(3000);
        chain.last().findViewById(R.id.btn_log_in).performClick();
        android.app.Activity logIn = chain.goOn(1000).last();
        ((EditText) logIn.findViewById(R.id.ed_login_emailadd)).setText(account.email);
        ((EditText) logIn.findViewById(R.id.ed_login_password)).setText(PASSWORD);
        logIn.findViewById(R.id.btn_info_next).performClick();
        chain.goOn(3000);
        // Ending anywhere but the dashboard fails with the list of screens passed through, showing
        // where the flow stopped.
        if (!(chain.last() instanceof TabbedActivity)) {
            throw new AssertionError("signed in on " + chain.screens);
        }
        // The last controller belongs to the dashboard checked above, which the unchecked cast
        // relies on.
        return (ActivityController<TabbedActivity>) chain.controllers.get(chain.controllers.size() - 1);
    }

    /**
     * The user continues as guest as on a phone: the launcher, Guest on the welcome screen, the privacy consent, the
     * profile form (a name), then the dashboard, whose controller is returned.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<TabbedActivity> guest() throws Exception {
        cloud();
        LaunchChain chain = new LaunchChain(false).start(3000);
        // Guest start and saving the profile reuse GuestStartTest's helpers, so the flow matches
        // that test.
        GuestStartTest.continueAsGuest((WelcomeScreenNew) chain.last());
        GuestStartTest.saveProfile((ProfileUpdateScreen) chain.goOn(1000).last(), "Gina", "Gast");
        chain.goOn(3000);
        if (!(chain.last() instanceof TabbedActivity)) {
            throw new AssertionError("guest on " + chain.screens);
        }
        return (ActivityController<TabbedActivity>) chain.controllers.get(chain.controllers.size() - 1);
    }

    // ---------------------------------------------------------------- the devices' side (Robolectric's Bluetooth shadows)

    private static BluetoothAdapter bluetoothAdapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Bluetooth on, as on a phone with Bluetooth LE whose user granted the app its permissions; returns the adapter. */
    public static BluetoothAdapter bluetooth() {
        Context app = RuntimeEnvironment.getApplication();
        // The adapter is enabled, the LE feature is set and the three runtime permissions are
        // granted together, so the app finds nothing off before scanning.
        shadowOf(bluetoothAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        return bluetoothAdapter();
    }

    /** The device as the app's device list holds it (its id, class and name from the download). */
    protected static Device listed(String name) {
        // Reads the device list from the database, so the account's data must already be there;
        // the first device with exactly this name is returned.
        for (Device device : new DeviceDataHelper(RuntimeEnvironment.getApplication()).getDeviceData()) {
            if (device.getDeviceName().equals(name)) {
                return device;
            }
        }
        throw new AssertionError("no device " + name);
    }

    protected static void idle() {
        // One 100 ms main-looper step without waiting on background work, unlike idleUntil; the
        // Bluetooth helpers use it after each event they deliver.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected static BluetoothDevice device(String name, String address) {
        // The shadow adapter hands out a device for the address, and the name is then set on it.
        BluetoothDevice device = bluetoothAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    protected static void advertise(BluetoothDevice device, int... scanRecord) {
        // The bytes are parsed as a real advertisement, with a fixed signal of -60 and timestamp
        // 0, and handed to every scan callback registered now, so the app must already be
        // scanning.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(bytes(scanRecord)), -60, 0);
        for (ScanCallback callback : shadowOf(bluetoothAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    /** The device side of the connection the app opened: offers the characteristics and connects. */
    protected static BluetoothGatt accept(BluetoothDevice device, UUID... characteristics) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Takes the latest connection the app opened to this device, so accept must follow the
        // app's connect call.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // Only the characteristic UUIDs come from the caller; the service UUID is random.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : characteristics) {
            // Each characteristic allows notify, write and read and carries the client
            // configuration descriptor, so the app can enable notifications on any of them.
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothLeApi.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        }
        // The service is made discoverable before the connected callback, so a discovery started
        // in response to the connection finds it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        return gatt;
    }

    protected static void send(BluetoothGatt gatt, UUID uuid, int... values) {
        // Only the first service is searched, the one accept added; calling send before accept
        // fails on the empty list.
        BluetoothGattCharacteristic characteristic = gatt.getServices().get(0).getCharacteristic(uuid);
        characteristic.setValue(bytes(values));
        // Setting the value and firing onCharacteristicChanged is how a notification from the
        // device arrives at the app.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle();
    }

    protected static void hangUp(BluetoothGatt gatt) {
        // A disconnected state reported with GATT_SUCCESS reproduces the device ending the
        // connection normally.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
    }

    protected static byte[] written(BluetoothGatt gatt) {
        // Only the latest write is returned, so callers read it right after the step that causes
        // it.
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    protected static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each int keeps only its low 8 bits, so 0xFF and -1 give the same byte.
            result[i] = (byte) values[i];
        }
        return result;
    }

    /** A history record of the activity sensor: its type and start (year, little endian, month, day, hour, minute), then its values. */
    protected static int[] record(int type, Calendar start, int... values) {
        // Seven header values come before the given values.
        int[] record = new int[7 + values.length];
        // The year is split low byte then high byte and Calendar's zero-based month is raised by
        // one; a start in May 2024 gives 232, 7 and 5.
        int[] head = {type, start.get(Calendar.YEAR) & 0xFF, start.get(Calendar.YEAR) >> 8, start.get(Calendar.MONTH) + 1,
                start.get(Calendar.DAY_OF_MONTH), start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE)};
        System.arraycopy(head, 0, record, 0, 7);
        System.arraycopy(values, 0, record, 7, values.length);
        return record;
    }

    /** The SAS75 as pairSas75 left it: its connection, what the app wrote to it, and the dashboard the pairing ended on. */
    public static final class Sas75 {
        /**
         * The connection accept returned, kept for later sends and hang-up.
         */
        public BluetoothGatt gatt;
        /** The settings (then the clock) and the alarm, as the sensor got them. */
        public byte[] settings, alarm;
        /**
         * The dashboard built from the sync screen's intent, on which the pairing ends.
         */
        public TabbedActivity dashboard;
    }

    /**
     * The user adds the SAS75 from the dashboard: drawer, My devices, Add new device, Activity, SAS75; on its settings
     * a steps goal of 8000, strides of 70 and 95 cm (walking, running) and 480 minutes' sleep, Next. The sync screen finds
     * the sensor, which takes the settings, then the alarm, and the app goes on to the dashboard.
     */
    protected static Sas75 pairSas75(TabbedActivity from) throws Exception {
        // Bluetooth is turned on first, so the device screens find it ready.
        bluetooth();
        openFromDrawer(from, com.dalnenor.bleapi.R.string.menu_lbl_MyDevices);
        // Each screen is built from the intent the previous one recorded, after checking that it
        // names the expected class.
        Activity myDevices = Robolectric.buildActivity(ActivityMyDevices.class, started(from, ActivityMyDevices.class)).setup().get();
        myDevices.findViewById(R.id.btnAddNewDevice).performClick();
        Activity category = Robolectric.buildActivity(ActivityMyDevicesCategory.class, started(myDevices, ActivityMyDevicesCategory.class)).setup().get();
        // The lists fill only after the looper runs, so an idle step comes before each tapRow.
        idle();
        tapRow(category.findViewById(R.id.rvcategory), category.getString(com.dalnenor.bleapi.R.string.Btn_Activity));
        idle();
        tapRow(category.findViewById(R.id.rvCategoryDevice), "SAS75");
        Activity settings = Robolectric.buildActivity(ActivitySensorActivitySettings.class, started(category, ActivitySensorActivitySettings.class)).setup().get();
        ((EditText) settings.findViewById(R.id.etGoalSteps)).setText("8000");
        ((EditText) settings.findViewById(R.id.etStrideWalk)).setText("70");
        ((EditText) settings.findViewById(R.id.etStrideRun)).setText("95");
        ((EditText) settings.findViewById(R.id.etGoalSleep)).setText("480");
        settings.findViewById(R.id.btnNext).performClick();

        Activity sync = Robolectric.buildActivity(ActivitySensorSyncSettings.class, started(settings, ActivitySensorSyncSettings.class)).setup().get();
        BluetoothDevice sensor = device("SAS75", "AA:00:00:00:00:75");
        // The sensor advertises while the sync screen scans; accept then answers the connection
        // the app opens.
        advertise(sensor, 2, 1, 6);
        Sas75 sas75 = new Sas75();
        sas75.gatt = accept(sensor, BluetoothLeApi.ACTIVITY_HISTORY, BluetoothLeApi.ACTIVITY_USER_SETTING);
        // The bytes the app wrote once connected are kept as the settings.
        sas75.settings = written(sas75.gatt);
        // Each answer on the user-setting characteristic follows one write: after the first answer
        // the app's next write is kept as the alarm, then the second answer is sent.
        send(sas75.gatt, BluetoothLeApi.ACTIVITY_USER_SETTING, 0x01, 0x01);
        sas75.alarm = written(sas75.gatt);
        send(sas75.gatt, BluetoothLeApi.ACTIVITY_USER_SETTING, 0x02, 0x01);
        // The dashboard is built from the intent the sync screen recorded.
        sas75.dashboard = Robolectric.buildActivity(TabbedActivity.class, started(sync, TabbedActivity.class)).setup().get();
        // Once the dashboard is reached, both the settings and sync screens must be finishing.
        assertTrue(settings.isFinishing() && sync.isFinishing());
        return sas75;
    }

    @After
    public void closeDatabase() {
        // Background work is awaited first, so no task uses the database after it is closed;
        // mDatabaseHelper was set by openFreshDatabase.
        awaitBackgroundWork();
        DatabaseManager.mDatabaseHelper.close();
    }

    private static void reset(Class<?> type, String field) throws Exception {
        // The null receiver means only static fields can be reset this way.
        field(type, field).set(null, null);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones, and
        // setAccessible lets private ones be read and written.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
