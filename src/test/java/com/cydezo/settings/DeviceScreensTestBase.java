package com.cydezo.settings;

import static org.junit.Assert.assertEquals;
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.BleUtilities;
import com.dalnenor.bleapi.BluetoothLeApi;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.DbTestBase;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;


/**
 * The device screens' tests play the user (taps on the screens the app opens, one after the other)
 * and the device (the scan results and the bytes it sends, through Robolectric's Bluetooth shadows).
 */
public abstract class DeviceScreensTestBase extends DbTestBase {
    protected BluetoothAdapter adapter;

    @Before
    public void devicesAndBluetooth() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        // the user signs in on this phone: the app makes the user's rows and settings, and the dashboard's start downloads
        // the account's data and the master data (the supported devices by class); the user then leaves the dashboard
        // as in a fresh process: no device configuration or scale list of an earlier test's user
        for (java.lang.reflect.Field f : Constants.class.getFields()) {
            if (f.getType() == DeviceClientRelationship.class || f.getType() == DeviceClientDetails.class) {
                f.set(null, null);
            }
        }
        BleApi.allScaleList.clear();
        BleUtilities.clearTrustedDeviceList(app);
        BleConstants.mIsScaleConnected = false;
        dashboard = signIn();
        screens.add(dashboard);
        dashboard.pause().stop();
    }

    /** The dashboard the sign-in ended on. */
    protected ActivityController<TabbedActivity> dashboard;

    /** The device as the app's device list holds it (its id, class and name from the download). */
    protected static Device listed(String name) {
        for (Device device : new DeviceDataHelper(RuntimeEnvironment.getApplication()).getDeviceData()) {
            if (device.getDeviceName().equals(name)) {
                return device;
            }
        }
        throw new AssertionError("no device " + name);
    }

    /** The screens a test opened; they are closed after it, so none stays subscribed to the app's bus. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @After
    public void hangUpDevices() throws Exception {
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                screens.get(i).pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // a screen that finished itself may not take every step
            }
        }
        // the dashboard the flows end on would take these; no later test should find them set
        Constants.isGotoScale = Constants.isGotoBloodPressure = Constants.isGotoActivity = Constants.isGotoSleep = false;
        BleApi.getInstance(RuntimeEnvironment.getApplication()).forceDisconnect();
        BleApi.getInstance(RuntimeEnvironment.getApplication()).stopScanning();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Opens the screen as the app does: created, started and resumed from the intent. */
    protected <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller;
    }

    /** The screen the given one started last, opened from the intent it was given. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        return open(type, started(from, type)).get();
    }

    /** The screen the given one started last, not created (for the dashboard the flows end on). */
    protected static Intent started(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " not started", intent);
        assertTrue(intent.getComponent().getClassName(), type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Taps the list row whose text contains the label. */
    protected static void tapRow(RecyclerView list, String label) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains(label)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    protected static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(text(((ViewGroup) view).getChildAt(i))).append('|');
            }
        }
        return all.toString();
    }

    // ---------------------------------------------------------------- the device's side

    protected BluetoothDevice device(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    protected void advertise(BluetoothDevice device, int... scanRecord) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(bytes(scanRecord)), -60, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    /** The device side of the connection the app opened: offers the characteristics and connects. */
    protected BluetoothGatt accept(BluetoothDevice device, UUID... characteristics) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothLeApi.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        }
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        return gatt;
    }

    protected static void send(BluetoothGatt gatt, UUID uuid, int... values) {
        BluetoothGattCharacteristic characteristic = gatt.getServices().get(0).getCharacteristic(uuid);
        characteristic.setValue(bytes(values));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle();
    }

    protected static void hangUp(BluetoothGatt gatt) {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
    }

    protected static byte[] written(BluetoothGatt gatt) {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    protected static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }
}
