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

import com.cydezo.common.sync.Synchronization;
import com.cydezo.deviceClass.ble.BleApi;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.BleUtilities;
import com.dalnenor.bleapi.BluetoothLeApi;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.WeightSettings;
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

import vendor.cloud.CloudServer;

/**
 * The device screens' tests play the user (taps on the screens the app opens, one after the other)
 * and the device (the scan results and the bytes it sends, through Robolectric's Bluetooth shadows).
 */
public abstract class DeviceScreensTestBase extends DbTestBase {
    protected BluetoothAdapter adapter;

    @Before
    public void devicesAndBluetooth() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        adapter = bluetooth();
        column("Insert into User (UserId, IsLastActive, IsEmailVerified, IsGDPRAccepted) values (1, 1, 1, 1)");
        // The logged-in user's state (as after the login) and the master data the cloud hands down (here by the splash
        // screen's master-data download): the supported devices by class.
        if (cloud == null) {
            cloud = CloudServer.start(0);
        }
        System.setProperty(CloudServer.SETTING, cloud.setting());
        assertEquals(Synchronization.SYNCHRONIZATION_SUCCESSFUL, new Synchronization(app).synchronizeDownloadOnlyTables(true));
        Constants.currentUserWeightSettings = new WeightSettings();
        Constants.currentUserActivitySensorSettings = new ActivitySensorSettings();
        Constants.DOB = "1980-05-17T00:00:00.000";
        Constants.Gender = 1;
        Constants.HeightCM = 180;
        Constants.BF800DeviceConfiguration = new DeviceClientRelationship();
        Constants.currentBF800User = new DeviceClientDetails();
        Constants.SBF72DeviceConfiguration = new DeviceClientRelationship();
        Constants.currentSBF72User = new DeviceClientDetails();
        Constants.SBF73DeviceConfiguration = new DeviceClientRelationship();
        Constants.currentSBF73User = new DeviceClientDetails();
        BleApi.allScaleList.clear();
        BleUtilities.clearTrustedDeviceList(app);
        BleConstants.mIsScaleConnected = false;
    }

    private static CloudServer cloud;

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
        System.clearProperty(CloudServer.SETTING);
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
}
