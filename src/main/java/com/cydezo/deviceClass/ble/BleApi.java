/*
 * Sorts each scan result by the device kind its name gives, and decides from the transfer modes
 * and the stored trusted configurations whether to connect. BluetoothLeApi then calls back into
 * this object through every listener interface. Answers are stored through the data helpers and
 * posted as events on the shared bus. Most state is static and shared: the per-kind configurations
 * and current users in Constants, allScaleList, IsUserListReceived and the BleConstants flags. An
 * SBF72/SBF73 goes through connect, bond, user list, consent login (or register, then login),
 * readScaleAllInfo and measurements. Control point writes and the list read run under the request
 * timeout.
 */
package com.cydezo.deviceClass.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.cydezo.deviceClass.bloodPressure.ble.BleSBM67BloodPressureData;
import com.dalnenor.bleapi.AdvertisementRecord;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.BleDeviceInfo;
import com.dalnenor.bleapi.BleUtilities;
import com.dalnenor.bleapi.BloodPressureMeasurement;
import com.dalnenor.bleapi.BluetoothLeApi;
import com.dalnenor.bleapi.GlucoseMeasurements;
import com.dalnenor.bleapi.ReceivedMeasurementPackage;
import com.dalnenor.bleapi.ScaleUtilities;
import com.dalnenor.bleapi.TrustedDevice;
import com.dalnenor.bleapi.enums.POMeasurements;
import com.dalnenor.bleapi.events.*;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.dalnenor.bleapi.interfaces.BleActivitySensorCallBacks;
import com.dalnenor.bleapi.interfaces.BleApiCallBacks;
import com.dalnenor.bleapi.interfaces.BleBloodPressureCallbacks;
import com.dalnenor.bleapi.interfaces.BleGlucoseCallbacks;
import com.dalnenor.bleapi.interfaces.BleScaleCallbacks;
import com.dalnenor.bleapi.interfaces.BluetoothDeviceListener;
import com.dalnenor.bleapi.interfaces.UpdateContentListener;
import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.json.SleepDetails;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.PulseDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER;

/**
 * The app's Bluetooth engine: one instance for the app, reached through getInstance. It scans for
 * the supported scales and monitors, connects through BluetoothLeApi, sends the commands the
 * screens ask for, stores what the devices send and posts the results as events on the app-wide
 * bus (getNotificationInstance).
 *
 * Transfer modes (setScaleDataTransferMode): 0 = background, trusted devices found by a scan are
 * connected and read on their own; 1 = settings and pairing screens, found devices are only
 * reported, except that an SBF70 not paired yet is connected to be paired; 2 = live-weight
 * screens, like 0. The activity sensor's mode (setAS80TransferMode): 1 = sync screen, the sensor
 * found is connected and given the user's settings and alarm; 0 = only the user's own sensor is
 * connected, to read its steps and sleep.
 */
public class BleApi implements BleApiCallBacks, BleScaleCallbacks, BleBloodPressureCallbacks, BleGlucoseCallbacks,
        BleActivitySensorCallBacks, BluetoothDeviceListener, UpdateContentListener {

    private static final String TAG = "BleApi";
    /**
     * Messages go to the logger named "api_log", each prefixed with TAG.
     */
    private static final Logger log = LoggerFactory.getLogger("api_log");

    /** User control point op codes (User Data Service). */
    private static final int UCP_REGISTER_NEW_USER = 0x01;
    private static final int UCP_CONSENT = 0x02;
    private static final int UCP_DELETE_USER_DATA = 0x03;
    /** Op code of the scales' own range that has the scale show a user's consent code on its display. */
    private static final int UCP_SHOW_CONSENT_CODE = 0x41;
    /** How long a request to a scale may stay unanswered before the link is dropped. */
    private static final long REQUEST_TIMEOUT = 20 * BleConstants.SECOND;
    /**
     * Battery levels are compared with <=: 10 or less posts ScaleBatteriesEmpty, above 10 up to 25
     * posts ScaleBatteriesLow, and above 25 posts neither.
     */
    private static final int BATTERY_EMPTY_LEVEL = 10;
    private static final int BATTERY_LOW_LEVEL = 25;
    /** The preferences that keep when a device of each kind last connected. */
    private static final String CONNECTION_PREFERENCES = "ConnectionPreferences";

    /**
     * Replaced by getInstance whenever a different application context is passed.
     */
    private static BleApi mInstance = null;
    /**
     * Created lazily by getNotificationInstance and never replaced.
     */
    private static Bus mBus = null;

    /**
     * Every BF700/BF800/SBF70 scale seen by a scan or listed as trusted, matched by address
     * regardless of case. It is static so that screens can read it directly.
     */
    public static ArrayList<DeviceClientRelationship> allScaleList = new ArrayList<>();
    /**
     * Cleared by readUserList and set when either kind of user list answer arrives, so a caller
     * can tell whether the answer to the latest request has come in.
     */
    public static boolean IsUserListReceived = false;

    private final Context mContext;
    private final BluetoothAdapter mBluetoothAdapter;
    private final BluetoothLeApi mBluetoothLeApi;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Prevents a second startScan while one runs. It is reset by stopScanning and by a failed
     * scan.
     */
    private boolean mScanning = false;
    /**
     * Read by sbf7xFound, bf800Found and deviceBondedSuccessfully to decide whether found scales
     * are connected, and whether a bonded SBF72/SBF73 is reported or logged into.
     */
    private int mScaleDataTransferMode = 0;
    /**
     * In mode 1, onAsDeviceFound connects any sensor and onAsDeviceConnected writes the settings.
     */
    private int mAS80TransferMode = 0;
    /**
     * Reset by didConnect, so the first unknown-measurements answer after a BF700/BF800/SBF70
     * connect completes the connection exactly once.
     */
    private boolean mBf800ConnectionCompleted = false;
    /**
     * Set when a register answer starts the new user's login. The following consent answer then
     * saves the user without posting CheckAssignUserStatus.
     */
    private boolean mConsentAfterCreate = false;
    /**
     * The user waiting for deletion. deleteUser sets it, and the next consent answer takes it and
     * sends the delete command. It is cleared when the link drops.
     */
    private DeviceClientDetails mUserToDelete = null;
    /**
     * Set by removeDevice so that the answer to the user deletion also ends the link, through
     * endRemoval.
     */
    private boolean mRemovingDevice = false;

    /**
     * Posted by startTimer. If no answer has stopped the timer within REQUEST_TIMEOUT, the link is
     * closed outright.
     */
    private final Runnable mRequestTimeout = new Runnable() {
        @Override
        public void run() {
            log.debug(TAG + " request timed out, dropping the connection");
            forceDisconnect();
        }
    };

    private BleApi(Context context, BluetoothAdapter adapter) {
        // Holds the application context that getInstance passes, so the instance keeps no activity
        // alive.
        mContext = context;
        mBluetoothAdapter = adapter;
        // This object fills all seven listener arguments, so every callback of the link lands in
        // the methods below.
        mBluetoothLeApi = new BluetoothLeApi(context, this, this, this, this, this, this, this);
        BleConstants.setPairingKeySupportDeviceList();
    }

    /**
     * The one instance; throws when the device has no Bluetooth LE or when Bluetooth is off.
     */
    public static synchronized BleApi getInstance(Context context) throws BleNotEnableException, BleNotSupportedException {
        // The application context is preferred, so calls from different activities share one
        // instance.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        BluetoothManager manager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null) {
            throw new BleNotSupportedException("Bluetooth LE is not supported on this device.");
        }
        // Checked on every call, so an existing instance is not returned while Bluetooth is off.
        if (!adapter.isEnabled()) {
            throw new BleNotEnableException("Bluetooth is not enabled.");
        }
        // A new instance, with a new BluetoothLeApi, is made only on first use or when the
        // application context differs from the stored one.
        if (mInstance == null || mInstance.mContext != appContext) {
            mInstance = new BleApi(appContext, adapter);
        }
        return mInstance;
    }

    /**
     * The app-wide event bus; events may be posted and received on any thread. Registering an
     * object twice keeps one subscription.
     */
    public static synchronized Bus getNotificationInstance() {
        if (mBus == null) {
            // ThreadEnforcer.ANY lets any thread post, and subscribers are called on the thread
            // that posted.
            mBus = new Bus(ThreadEnforcer.ANY) {
                @Override
                public void register(Object object) {
                    try {
                        super.register(object);
                    } catch (IllegalArgumentException e) {
                        log.debug(TAG + " register : " + e.getMessage());
                    }
                }
            };
        }
        return mBus;
    }

    /**
     * Subscribes the object's @Subscribe methods; registering an object twice keeps one
     * subscription.
     */
    public static void registerForNotifications(Object object) {
        try {
            getNotificationInstance().register(object);
        } catch (IllegalArgumentException e) {
            log.debug(TAG + " registerForNotifications : " + e.getMessage());
        }
    }

    public static void unRegisterForNotifications(Object object) {
        // An IllegalArgumentException from the bus is logged rather than thrown, so this call
        // never throws it to the caller.
        try {
            getNotificationInstance().unregister(object);
        } catch (IllegalArgumentException e) {
            log.debug(TAG + " unRegisterForNotifications : " + e.getMessage());
        }
    }

    private static void post(Object event) {
        // Delivered to subscribers on the calling thread, since the bus enforces no thread.
        getNotificationInstance().post(event);
    }

    // ---------------------------------------------------------------- scanning and connecting

    public void startScanning() {
        // No scan starts when the adapter is off, there is no LE scanner, or a scan is already
        // running. In those cases no event is posted either.
        BluetoothLeScanner scanner = mBluetoothAdapter.isEnabled() ? mBluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner == null || mScanning) {
            return;
        }
        mScanning = true;
        // No filters are given, so every advertising device reaches deviceFound. Devices whose
        // name matches no supported kind fall through its switch.
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);
        log.debug(TAG + " startScanning");
        post(new ScanningStarted());
    }

    public void stopScanning() {
        if (!mScanning) {
            return;
        }
        // The flag is cleared even when the adapter is off and the scanner cannot be reached, and
        // ScanningStopped is still posted.
        mScanning = false;
        BluetoothLeScanner scanner = mBluetoothAdapter.isEnabled() ? mBluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
        log.debug(TAG + " stopScanning");
        post(new ScanningStopped());
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Hands each result to deviceFound through runOnMain, so deviceFound always runs on
            // the main looper.
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    // A result without a scan record passes null bytes to the record parser.
                    deviceFound(result.getDevice(), result.getRssi(),
                            result.getScanRecord() != null ? result.getScanRecord().getBytes() : null);
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            log.error(TAG + " onScanFailed : " + errorCode);
            // The scan is treated as stopped so that a later startScanning can try again. No
            // ScanningStopped event is posted here.
            mScanning = false;
        }
    };

    private void deviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String name = device.getName();
        // The kind is derived from the advertised name, so nameless devices are skipped.
        if (name == null) {
            return;
        }
        // The parsed records are used by the BF700/BF800/SBF70 and activity sensor branches.
        List<AdvertisementRecord> records = AdvertisementRecord.parseScanRecord(scanRecord);
        switch (BluetoothLeApi.getDeviceKind(name)) {
            case SBF72:
                sbf7xFound(device, Constants.SBF72DeviceConfiguration, new SBF72ScaleFound(device));
                break;
            case SBF73:
                sbf7xFound(device, Constants.SBF73DeviceConfiguration, new SBF73ScaleFound(device));
                break;
            case BF800_SCALE:
                bf800Found(device, rssi, records);
                break;
            case SBM67:
                trustedDeviceFound(device, Constants.SBM67DeviceConfiguration, new BloodPressureDeviceFound(device));
                break;
            case SBM37:
                trustedDeviceFound(device, Constants.SBM37DeviceConfiguration, new BloodPressureDeviceFound(device));
                break;
            case SBC53:
                trustedDeviceFound(device, Constants.SBC53DeviceConfiguration, new BloodPressureDeviceFound(device));
                break;
            case GLUCOSE:
                // The glucose meter posts no found event; it is only connected when trusted.
                trustedDeviceFound(device, Constants.GL50DeviceConfiguration, null);
                break;
            case ACTIVITY_SENSOR:
                onAsDeviceFound(device, rssi, records);
                break;
            default:
                break;
        }
    }

    private boolean isTrustedConfiguration(DeviceClientRelationship configuration, BluetoothDevice device) {
        // Trusted means the stored configuration is flagged trusted and its udid equals the found
        // address, ignoring case. A null configuration or udid never matches.
        return configuration != null && configuration.isTrusted() && configuration.getUdid() != null
                && configuration.getUdid().equalsIgnoreCase(device.getAddress());
    }

    private void sbf7xFound(BluetoothDevice device, DeviceClientRelationship configuration, Object event) {
        post(event);
        // With mode 1, SBF72/SBF73 scales are only reported. In the other modes, the user's
        // trusted scale is also connected.
        if (mScaleDataTransferMode != 1 && isTrustedConfiguration(configuration, device)) {
            connectInBackground(device, (byte) 0);
        }
    }

    private void trustedDeviceFound(BluetoothDevice device, DeviceClientRelationship configuration, Object event) {
        if (event != null) {
            post(event);
        }
        // Monitors and meters are connected in any transfer mode once trusted.
        if (isTrustedConfiguration(configuration, device)) {
            connectInBackground(device, (byte) 0);
        }
    }

    private void connectInBackground(BluetoothDevice device, byte advertisementByte) {
        // One background link at a time. While connecting or connected, a different device is only
        // reported as AnotherScaleFound, and the same device is ignored.
        if (mBluetoothLeApi.isConnectingOrConnected()) {
            BluetoothDevice connected = mBluetoothLeApi.getDevice();
            if (connected != null && !connected.getAddress().equalsIgnoreCase(device.getAddress())) {
                post(new AnotherScaleFound(device));
            }
            return;
        }
        mBluetoothLeApi.connect(device, advertisementByte);
    }

    /**
     * A BF700/BF800/SBF70 scale: kept in allScaleList with its signal strength and pairing state.
     */
    private void bf800Found(BluetoothDevice device, int rssi, List<AdvertisementRecord> records) {
        // Byte taken from the advertisement. A value of 4 sets the pairing bit below and is passed
        // on when connecting.
        byte advertisementByte = AdvertisementRecord.getAdvertisementByte(records);
        DeviceClientRelationship scale = findScale(device.getAddress());
        // A scale is added once, with its id, name and trust fixed at that point. Later
        // advertisements only refresh the fields below.
        if (scale == null) {
            scale = new DeviceClientRelationship();
            scale.setUdid(device.getAddress());
            scale.setDeviceName(device.getName());
            // Only the exact SBF70 name constant, ignoring case, gives the SBF70 id; every other
            // name is stored with the BF800 id.
            scale.setDeviceId(BleConstants.SANITAS_SBF70.equalsIgnoreCase(device.getName())
                    ? Enumeration.HealthCoachDeviceId.SBF70.getValue() : Enumeration.Device.BF800.getValue());
            scale.setTrusted(BleUtilities.isTrustedDevice(mContext, device.getName(), device.getAddress()));
            allScaleList.add(scale);
        }
        scale.setRssi(rssi);
        scale.setInRange(true);
        scale.setLastFoundTime(new Date().getTime());
        scale.setBluetoothDevice(device);
        // The pairing bit follows each advertisement: byte 4 sets it, and any other byte clears
        // it.
        scale.setPairingBit(advertisementByte == 4);

        // Posted for every advertisement, before the kind-specific event.
        post(new ScaleDeviceFound(device, rssi, records, true));
        // The event is chosen by substring of the upper-cased name. SBF70 is checked first, then
        // BF700 or BF-700, and everything else counts as BF800.
        String name = device.getName().toUpperCase(Locale.ROOT);
        if (name.contains(BleConstants.SBF70)) {
            post(new SBF70ScaleFound());
        } else if (name.contains("BF700") || name.contains("BF-700")) {
            post(new BF700ScaleFound());
        } else {
            post(new BF800ScaleFound());
        }
        // A trusted scale that advertises the pairing byte is not connected in modes 0 and 2.
        if (mScaleDataTransferMode != 1 && scale.isTrusted() && !scale.isPairingBit()) {
            connectInBackground(device, advertisementByte);
        } else if (mScaleDataTransferMode == 1 && !scale.isTrusted()
                && BleConstants.SANITAS_SBF70.equalsIgnoreCase(device.getName())) {
            connectInBackground(device, advertisementByte);
        }
    }

    private DeviceClientRelationship findScale(String address) {
        for (DeviceClientRelationship scale : allScaleList) {
            // The passed address must be non-null. The comparison ignores case and skips null
            // entries.
            if (scale != null && address.equalsIgnoreCase(scale.getUdid())) {
                return scale;
            }
        }
        return null;
    }

    public void forceConnect(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            return;
        }
        // Stops the scan first. Unlike connectInBackground, no check for an existing link is made.
        stopScanning();
        DeviceClientRelationship scale = findScale(bluetoothDevice.getAddress());
        // The scale's last seen pairing state is passed on as advertisement byte 4, so a scale
        // found while pairing is connected the way it advertised.
        byte advertisementByte = (scale != null && scale.isPairingBit()) ? (byte) 4 : 0;
        mBluetoothLeApi.connect(bluetoothDevice, advertisementByte);
    }

    /**
     * Ends the connection the polite way: a BF700/BF800/SBF70 scale is told to disconnect, other
     * devices get a GATT disconnect.
     */
    public void disconnectDevice() {
        // Without a live link, the timer is stopped and the link is closed directly.
        if (!mBluetoothLeApi.isConnected()) {
            forceDisconnect();
            return;
        }
        if (mBluetoothLeApi.getDeviceKind() == BluetoothLeApi.DeviceKind.BF800_SCALE) {
            // A BF700/BF800/SBF70 scale is sent its disconnect command before the GATT disconnect.
            writeBf800(ScaleUtilities.getForceDisconnectBytesData(connectedName()));
        }
        mBluetoothLeApi.disconnect();
    }

    public void forceDisconnect() {
        // The timeout is stopped first so that it cannot fire for a link that is already closed.
        stopTimer();
        mBluetoothLeApi.close();
    }

    /**
     * Marks the scales of trusted_list.xml as trusted in allScaleList, adding those not listed yet.
     */
    public void updateTrustedList() {
        for (TrustedDevice trustedDevice : BleUtilities.getTrustedDeviceList(mContext)) {
            // A listed scale not yet known is added as out of range. Known ones are only marked
            // trusted, and nothing is untrusted here.
            DeviceClientRelationship scale = findScale(trustedDevice.getDeviceMacAddress());
            if (scale == null) {
                scale = new DeviceClientRelationship();
                scale.setUdid(trustedDevice.getDeviceMacAddress());
                scale.setDeviceName(trustedDevice.getDeviceName());
                scale.setInRange(false);
                allScaleList.add(scale);
            }
            scale.setTrusted(true);
        }
    }

    public void clearTrustedList() {
        // The stored list is cleared while the scale entries remain, each losing only its trust.
        BleUtilities.clearTrustedDeviceList(mContext);
        for (DeviceClientRelationship scale : allScaleList) {
            scale.setTrusted(false);
        }
    }

    public void removeFromTrustedList(String deviceName, String udid) {
        if (udid == null) {
            return;
        }
        // Unlike clearTrustedList, the scale's entry also leaves allScaleList, until a scan or
        // updateTrustedList adds it again.
        BleUtilities.removeDeviceFromTrustedList(mContext, deviceName, udid);
        DeviceClientRelationship scale = findScale(udid);
        if (scale != null) {
            allScaleList.remove(scale);
        }
    }

    /**
     * Removes the scale of the named kind: its user is deleted from a connected scale and the link
     * ended, the scale leaves the trusted list and the stored relationship, and the screen closes.
     */
    public void removeDevice(Activity activity, boolean isConnected, String deviceName) {
        DeviceClientRelationship configuration = configurationFor(deviceName);
        DeviceClientDetails user = currentUserFor(deviceName);
        // A slot on the scale is known by a positive user index (SBF72/SBF73) or a non-zero uuid
        // (BF700/BF800/SBF70). Only then is the scale asked to delete the user, and the link ends
        // after its answer.
        if (isConnected && user != null && (user.getUserIndex() > 0 || user.getUuid() != 0)) {
            mRemovingDevice = true;
            deleteUser(user);
        } else {
            // With nothing to delete on the scale, the link is closed at once.
            forceDisconnect();
        }
        if (configuration != null) {
            // The trusted list entry and the stored relationship are dropped right away, without
            // waiting for the scale's answer.
            removeFromTrustedList(deviceName, configuration.getUdid());
            if (configuration.getId() > 0) {
                // Only a relationship that has a database id above 0 is removed from storage.
                new DeviceDataHelper(mContext).removeTrustedDeviceClientRelationshipForUserId(configuration);
            }
        }
        // The SBF72 and SBF73 configurations and users are replaced with empty objects; the BF800
        // ones stay as they are.
        if (BleConstants.SBF72.equalsIgnoreCase(deviceName)) {
            Constants.SBF72DeviceConfiguration = new DeviceClientRelationship();
            Constants.currentSBF72User = new DeviceClientDetails();
        } else if (BleConstants.SBF73.equalsIgnoreCase(deviceName)) {
            Constants.SBF73DeviceConfiguration = new DeviceClientRelationship();
            Constants.currentSBF73User = new DeviceClientDetails();
        }
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    // ---------------------------------------------------------------- modes and timers

    public void setScaleDataTransferMode(int mode) {
        mScaleDataTransferMode = mode;
    }

    public int getScaleDataTransferMode() {
        return mScaleDataTransferMode;
    }

    public void setAS80TransferMode(int mode) {
        mAS80TransferMode = mode;
    }

    public void stopTimer() {
        mHandler.removeCallbacks(mRequestTimeout);
    }

    private void startTimer() {
        // Any pending timeout is cancelled first, so the deadline counts from the latest request.
        stopTimer();
        mHandler.postDelayed(mRequestTimeout, REQUEST_TIMEOUT);
    }

    // ---------------------------------------------------------------- BF700/BF800/SBF70 commands

    private String connectedName() {
        BluetoothDevice device = mBluetoothLeApi.getDevice();
        // An empty name is passed when there is no device, or the device has no name.
        return device != null && device.getName() != null ? device.getName() : "";
    }

    private int writeBf800(byte[] command) {
        // Without a link nothing is written, and STATUS_NO_CONNECTION_EXISTS is returned.
        // Otherwise, whether the write was accepted maps to STATUS_SUCCESS or
        // STATUS_UNKNOWN_ERROR; this says nothing of the scale's own answer.
        if (!mBluetoothLeApi.isConnected()) {
            return BleConstants.STATUS_NO_CONNECTION_EXISTS;
        }
        return mBluetoothLeApi.writeCharacteristics(command, BluetoothLeApi.SCALE_SERVICE, BluetoothLeApi.SCALE_CHARACTERISTIC)
                ? BleConstants.STATUS_SUCCESS : BleConstants.STATUS_UNKNOWN_ERROR;
    }

    public void getModuleVersion() {
        writeBf800(ScaleUtilities.getModuleVersionBytesData(connectedName()));
    }

    public void takeUserMeasurement(long uuid) {
        writeBf800(ScaleUtilities.getTakeUserMeasurementBytesData(uuid, connectedName()));
    }

    public void setUnit(int unit) {
        // The configuration's unit changes only when the write was accepted.
        if (writeBf800(ScaleUtilities.getSetUnitBytesData(unit, connectedName())) == BleConstants.STATUS_SUCCESS
                && Constants.BF800DeviceConfiguration != null) {
            Constants.BF800DeviceConfiguration.setDeviceUnit(unit);
        }
    }

    public void setReferDefinitionToWeightThreshold(float weightThreshold, float bodyFatThreshold) {
        writeBf800(ScaleUtilities.getSetReferDefinitionToWeightThresholdBytesData(weightThreshold, bodyFatThreshold, connectedName()));
    }

    public int getUnknownMeasurements() {
        return writeBf800(ScaleUtilities.getUnknownMeasurementsBytesData(connectedName()));
    }

    public int deleteUnknownMeasurement(int measurementId) {
        return writeBf800(ScaleUtilities.getDeleteUnknownMeasurementBytesData(measurementId, connectedName()));
    }

    public int assignMeasurementToUser(long uuid, int timeStampInSeconds, float weightKg, int impedance, int measurementId) {
        return writeBf800(ScaleUtilities.getAssignMeasurementToUserBytesData(uuid, timeStampInSeconds, weightKg, impedance, measurementId, connectedName()));
    }

    public int setUserWeight(long uuid, float weightKg, float bodyFat, long timeStamp) {
        return writeBf800(ScaleUtilities.getSetUserWeightBytesData(uuid, weightKg, bodyFat, timeStamp, connectedName()));
    }

    /**
     * BF700/BF800/SBF70: creates a user on the scale under its uuid with its initials, birth date
     * ("yyyy-MM-dd..."), height in cm, gender (app 2 = female) and activity level; answered by
     * UserCreated.
     */
    public int createUser(long uuid, String initials, String dob, int heightCm, int gender, int activityLevel) {
        // Any gender other than 2 is sent as 'M', and an unparsable birth date is sent as today's.
        return writeBf800(ScaleUtilities.getCreateUserBytesData(uuid, initials, birthDate(dob), heightCm,
                gender == 2 ? 'F' : 'M', activityLevel, connectedName()));
    }

    /**
     * BF700/BF800/SBF70: writes the changed data of the user with this uuid to the scale; answered by
     * UserUpdated.
     */
    public int updateUser(long uuid, String initials, String dob, int heightCm, int gender, int activityLevel) {
        return writeBf800(ScaleUtilities.getUpdateUserBytesDate(uuid, initials, birthDate(dob), heightCm,
                gender == 2 ? 'F' : 'M', activityLevel, connectedName()));
    }

    /** Year, month (1-12) and day of a "yyyy-MM-dd..." date, as the BF700/BF800/SBF70 commands take it. */
    private static int[] birthDate(String dob) {
        Calendar date = parseDate(dob);
        if (date == null) {
            date = Calendar.getInstance();
        }
        // Calendar months count from 0, hence the + 1: month index 6 is sent as 7.
        return new int[]{date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH)};
    }

    /**
     * BF700/BF800/SBF70: asks the scale for the user's data; SBF72/SBF73 carry it in their user
     * list, so the SBF72's info is complete at once (its users' screen reads the SBF72's users on
     * AllInfoReceived; the SBF73's list is shown from its user list).
     */
    public void getUserInfo(long uuid) {
        if (mBluetoothLeApi.getDeviceKind() == BluetoothLeApi.DeviceKind.BF800_SCALE) {
            writeBf800(ScaleUtilities.getUserInfoBytesData(uuid, connectedName()));
        } else if (mBluetoothLeApi.getDeviceKind() == BluetoothLeApi.DeviceKind.SBF72) {
            post(new AllInfoReceived());
        }
    }

    /**
     * BF700/BF800/SBF70: the status of the user on the scale with the battery level; SBF72/SBF73:
     * the battery level.
     */
    public void getScaleStatusForUser(long uuid) {
        if (mBluetoothLeApi.getDeviceKind() == BluetoothLeApi.DeviceKind.BF800_SCALE) {
            writeBf800(ScaleUtilities.getScaleStatusForUserBytesData(uuid, connectedName()));
        } else {
            // For any kind other than BF700/BF800/SBF70, including no link at all, the battery
            // characteristic is read.
            mBluetoothLeApi.readCharacteristic(BluetoothLeApi.BATTERY_LEVEL);
        }
    }

    // ---------------------------------------------------------------- SBF72/SBF73 commands

    private boolean isConnectedTo(String deviceName) {
        BluetoothLeApi.DeviceKind kind = mBluetoothLeApi.getDeviceKind();
        // Both the name and the connected kind must agree, with case ignored in the name. Asking
        // for "SBF72" while an SBF73 is linked gives false.
        return mBluetoothLeApi.isConnected() && ((BleConstants.SBF72.equalsIgnoreCase(deviceName) && kind == BluetoothLeApi.DeviceKind.SBF72)
                || (BleConstants.SBF73.equalsIgnoreCase(deviceName) && kind == BluetoothLeApi.DeviceKind.SBF73));
    }

    private String connectedSbf7xName() {
        // Every kind but SBF73, and no link at all, yields the SBF72 name. The SBF72 configuration
        // and user are therefore the default for the callbacks below.
        return mBluetoothLeApi.getDeviceKind() == BluetoothLeApi.DeviceKind.SBF73 ? BleConstants.SBF73 : BleConstants.SBF72;
    }

    private static DeviceClientRelationship configurationFor(String deviceName) {
        if (BleConstants.SBF73.equalsIgnoreCase(deviceName)) {
            return Constants.SBF73DeviceConfiguration;
        } else if (BleConstants.SBF72.equalsIgnoreCase(deviceName)) {
            return Constants.SBF72DeviceConfiguration;
        }
        // Any name that is neither SBF72 nor SBF73, null included, falls to the BF800
        // configuration; currentUserFor follows the same rule.
        return Constants.BF800DeviceConfiguration;
    }

    private static DeviceClientDetails currentUserFor(String deviceName) {
        if (BleConstants.SBF73.equalsIgnoreCase(deviceName)) {
            return Constants.currentSBF73User;
        } else if (BleConstants.SBF72.equalsIgnoreCase(deviceName)) {
            return Constants.currentSBF72User;
        }
        return Constants.currentBF800User;
    }

    /**
     * Asks an SBF72/SBF73 for its users; answered by GetUserList and GetUsersList. A BF700/BF800/SBF70
     * is asked for the list of its users' uuids.
     */
    public void readUserList(String deviceName) {
        // Cleared before the request, so a reader of the flag sees false until a user list answer
        // sets it.
        IsUserListReceived = false;
        if (isConnectedTo(deviceName)) {
            // The timeout is armed only when the write was accepted; otherwise no answer is
            // awaited.
            if (mBluetoothLeApi.writeCharacteristic(BluetoothLeApi.SBF72_USER_LIST, new byte[]{0x00})) {
                startTimer();
            }
        } else if (mBluetoothLeApi.getDeviceKind() == BluetoothLeApi.DeviceKind.BF800_SCALE) {
            // The BF700/BF800/SBF70 request runs without the timeout.
            writeBf800(ScaleUtilities.getUserListBytesData(connectedName()));
        } else {
            log.debug(TAG + " readUserList : " + deviceName + " is not connected");
        }
    }

    private void writeUserControlPoint(byte[] command) {
        // As in readUserList, the timeout is armed only for an accepted write. Each control point
        // answer stops it in receiveUCPCodeResponse.
        if (mBluetoothLeApi.writeCharacteristic(BluetoothLeApi.USER_CONTROL_POINT, command)) {
            startTimer();
        }
    }

    private static byte[] consentCommand(int userIndex, int consentCode) {
        // Op code, slot, then the code low byte first. Slot 2 with code 1234 (0x04D2) gives 02 02
        // D2 04; only the low eight bits of the slot are sent.
        return new byte[]{UCP_CONSENT, (byte) userIndex, (byte) consentCode, (byte) (consentCode >> 8)};
    }

    /**
     * Logs the current app user in on the connected SBF72/SBF73 with its slot and consent code;
     * answered by CheckAssignUserStatus.
     */
    public void reconnectService(int userIndex, int consentCode) {
        // Cleared so that the consent answer takes the plain login branch and posts
        // CheckAssignUserStatus, unless a deletion is pending.
        mConsentAfterCreate = false;
        writeUserControlPoint(consentCommand(userIndex, consentCode));
    }

    /**
     * Asks the scale to show the consent code of the user in the given slot on its display.
     */
    public void showConsentCodeForExistingUser(int userIndex) {
        boolean written = mBluetoothLeApi.writeCharacteristic(BluetoothLeApi.USER_CONTROL_POINT,
                new byte[]{UCP_SHOW_CONSENT_CODE, (byte) userIndex});
        // The event carries only whether the write was accepted. onShowConsentCode later posts the
        // same event with true.
        post(new ShowConsentCodeStatus(written));
    }

    public void creteNewUser(int activityLevel, String deviceName) {
        creteNewUser(activityLevel, deviceName, "");
    }

    /**
     * Registers a new user on the SBF72/SBF73 under a fresh consent code; answered by
     * CreateNewUserResponse, after which the user is logged in so that its data can be written.
     */
    public void creteNewUser(int activityLevel, String deviceName, String initials) {
        // A code from 0 to 9999, which fits the two bytes sent. It is stored on the current user
        // before the write, because the register answer reads it back from there.
        int consentCode = new Random().nextInt(10000);
        DeviceClientDetails user = currentUserFor(deviceName);
        if (user != null) {
            user.setConsentCode(consentCode);
            user.setActivityLevel(activityLevel);
            // Null or empty initials leave the user's stored initials unchanged.
            if (initials != null && !initials.isEmpty()) {
                user.setInitial(initials);
            }
        }
        // Register command: op code, then the code low byte first. A code of 9999 (0x270F) is sent
        // as 01 0F 27.
        writeUserControlPoint(new byte[]{UCP_REGISTER_NEW_USER, (byte) consentCode, (byte) (consentCode >> 8)});
    }

    /**
     * Writes the logged-in user's data to the SBF72/SBF73: date of birth, gender (app 2 = female),
     * height in cm, activity level, initials when given (on the SBF73 always, none as FF FF FF), and
     * the database change increment last, which is answered by WriteUserDataSuccess.
     */
    public void writeUserData(String initials, int heightCm, int gender, int activityLevel, String dob, String deviceName, int databaseChangeIncrement) {
        // Without a matching link, nothing is written and the stored user is left unchanged.
        if (!isConnectedTo(deviceName)) {
            log.debug(TAG + " writeUserData : " + deviceName + " is not connected");
            return;
        }
        Calendar birthDate = parseDate(dob);
        // An unparsable birth date skips only its own write; the other values still go out.
        if (birthDate != null) {
            int year = birthDate.get(Calendar.YEAR);
            // Year low byte first, then month 1 to 12 and day: a year of 1990 (0x07C6) starts C6
            // 07.
            mBluetoothLeApi.writeCharacteristic(BluetoothLeApi.DATE_OF_BIRTH, new byte[]{(byte) year, (byte) (year >> 8),
                    (byte) (birthDate.get(Calendar.MONTH) + 1), (byte) birthDate.get(Calendar.DAY_OF_MONTH)});
        }
        // Byte 1 for app gender 2, and 0 for any other value.
        mBluetoothLeApi.writeCharacteristic(BluetoothLeApi.GENDER, new byte[]{(byte) (gender == 2 ? 1 : 0)});
        // Height as two bytes, low first: 180 cm gives B4 00.
        mBluetoothLeApi.writeCharacteristic(BluetoothLeApi.HEIGHT, new byte[]{(byte) heightCm, (byte) (heightCm >> 8)});
        mBluetoothLeApi.writeCharacteristic(BluetoothLeApi.SBF72_ACTIVITY_LEVEL, new byte[]{(byte) activityLevel});
        // Initials are always written to an SBF73, but to an SBF72 only when they are not blank.
        if (BleConstants.SBF73.equalsIgnoreCase(deviceName) || (initials != null && !initials.trim().isEmpty())) {
            byte[] initialBytes = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
            byte[] text = (initials == null ? "" : initials).trim().toUpperCase(Locale.ROOT).getBytes();
            // The upper-cased initials fill the three bytes from the left, and the rest stays FF.
            // "ab" gives 41 42 FF, and anything beyond three bytes is cut off.
            System.arraycopy(text, 0, initialBytes, 0, Math.min(3, text.length));
            mBluetoothLeApi.writeCharacteristic(BluetoothLeApi.SBF72_INITIALS, initialBytes);
        }
        // Four bytes, low first: 258 gives 02 01 00 00. This is written after all the other
        // values.
        mBluetoothLeApi.writeCharacteristic(BluetoothLeApi.DATABASE_CHANGE_INCREMENT, new byte[]{(byte) databaseChangeIncrement,
                (byte) (databaseChangeIncrement >> 8), (byte) (databaseChangeIncrement >> 16), (byte) (databaseChangeIncrement >> 24)});

        // The stored user takes all the values whether or not each write was accepted.
        DeviceClientDetails user = currentUserFor(deviceName);
        if (user != null) {
            user.setInitial(initials);
            user.setHeight(heightCm);
            user.setGender(gender);
            user.setActivityLevel(activityLevel);
            user.setDob(dob);
            user.setDatabaseChangeIncrement(databaseChangeIncrement);
        }
    }

    private static Calendar parseDate(String date) {
        // Anything shorter than the ten characters of yyyy-MM-dd gives null. Text after those ten
        // characters, such as a time, is ignored.
        if (date == null || date.length() < 10) {
            return null;
        }
        try {
            Calendar calendar = Calendar.getInstance();
            // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over
            // instead of failing: month 13 becomes month 1 of the following year.
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(date.substring(0, 10)));
            return calendar;
        } catch (Exception e) {
            log.error(TAG + " parseDate : " + date, e);
            return null;
        }
    }

    /**
     * Deletes the user from the connected scale: an SBF72/SBF73 user is logged in with its consent
     * code and then deleted, a BF700/BF800/SBF70 user is deleted by its uuid. Answered by
     * UserDeleted.
     */
    public void deleteUser(DeviceClientDetails user) {
        if (mBluetoothLeApi.getDeviceKind() == BluetoothLeApi.DeviceKind.BF800_SCALE) {
            // A BF700/BF800/SBF70 user is deleted directly by uuid. Acknowledgement 0x32 posts
            // UserDeleted.
            writeBf800(ScaleUtilities.getDeleteUserBytesData(user.getUuid(), connectedName()));
            return;
        }
        // Remembered so that the consent answer knows to send the delete command next.
        mUserToDelete = user;
        mConsentAfterCreate = false;
        writeUserControlPoint(consentCommand(user.getUserIndex(), user.getConsentCode()));
    }

    /**
     * Starts the reference measurement of the logged-in SBF72/SBF73 user; answered by
     * TakeMeasurementResponse and then by the measurement itself.
     */
    public void takeRefMeasurement() {
        // A single zero byte to the take-measurement characteristic; no timeout is armed.
        mBluetoothLeApi.writeCharacteristic(BluetoothLeApi.SBF72_TAKE_MEASUREMENT, new byte[]{0x00});
    }

    /**
     * After the login: sets the scale's clock and reads its battery level and settings; the scale
     * then sends the user's stored measurements.
     */
    public void readScaleAllInfo(String deviceName) {
        if (!isConnectedTo(deviceName)) {
            return;
        }
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // Calendar counts Sunday as 1 and Saturday as 7, while the scale gets Monday as 1 through
        // Sunday as 7. So Sunday becomes 7, and every other day its Calendar value minus one.
        int dayOfWeek = now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : now.get(Calendar.DAY_OF_WEEK) - 1;
        // Ten bytes: year low and high, month 1 to 12, day, hour, minute, second, day of week, and
        // two zero bytes.
        mBluetoothLeApi.writeCharacteristic(BluetoothLeApi.CURRENT_TIME, new byte[]{(byte) year, (byte) (year >> 8),
                (byte) (now.get(Calendar.MONTH) + 1), (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND), (byte) dayOfWeek, 0, 0});
        mBluetoothLeApi.readCharacteristic(BluetoothLeApi.BATTERY_LEVEL);
        mBluetoothLeApi.readCharacteristic(BluetoothLeApi.SBF72_SCALE_SETTING);
    }

    public void readScaleSetting(String deviceName) {
        if (isConnectedTo(deviceName)) {
            mBluetoothLeApi.readCharacteristic(BluetoothLeApi.SBF72_SCALE_SETTING);
        }
    }

    /**
     * Writes the scale settings of an SBF72/SBF73: unit and user detection limit.
     */
    public void writeScaleData(int userDetectionLimit, int unit, boolean isUnitChanged, String deviceName) {
        if (!isConnectedTo(deviceName)) {
            return;
        }
        DeviceClientRelationship configuration = configurationFor(deviceName);
        // The configuration takes the new values before the write, whether or not it is accepted.
        // apiAcknowledgedCommand reports them from there.
        configuration.setDeviceUnit(unit);
        configuration.setUserDetectionLimits(userDetectionLimit);
        // Two bytes, each carrying only the low eight bits of its value.
        mBluetoothLeApi.writeCharacteristic(BluetoothLeApi.SBF72_SCALE_SETTING, new byte[]{(byte) unit, (byte) userDetectionLimit});
    }

    // ---------------------------------------------------------------- storing

    private static int deviceIdFor(String deviceName) {
        // SBF72 and SBF73 come from the name's kind. Next comes the exact SBF70 name, ignoring
        // case; every other name counts as BF800.
        BluetoothLeApi.DeviceKind kind = BluetoothLeApi.getDeviceKind(deviceName);
        if (kind == BluetoothLeApi.DeviceKind.SBF72) {
            return Enumeration.HealthCoachDeviceId.SBF72.getValue();
        } else if (kind == BluetoothLeApi.DeviceKind.SBF73) {
            return Enumeration.HealthCoachDeviceId.SBF73.getValue();
        } else if (BleConstants.SANITAS_SBF70.equalsIgnoreCase(deviceName)) {
            return Enumeration.HealthCoachDeviceId.SBF70.getValue();
        }
        return Enumeration.Device.BF800.getValue();
    }

    /**
     * Stores one BF700/BF800/SBF70 measurement for the current app user; returns its row id, 0 when
     * it was already stored.
     */
    private int storeBf800Measurement(String deviceName, long timeStamp, double weightKg, int impedance, float bmi,
                                      float bodyFat, float water, float muscle, float bone, int bmr, int amr) {
        Date measured = new Date(timeStamp);
        ContentValues record = new ContentValues();
        record.put("UserId", Constants.USER_ID);
        record.put("MeasurementDate", Constants.getDateFormatting(measured, FORMATTER_HELPER.getDF_YMD_DASH(), false));
        record.put("MeasurementTime", Constants.getDateFormatting(measured, FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));
        record.put("UpdatedDate", Constants.getDateFormatting(new Date(), FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));
        record.put("WeightKg", weightKg);
        record.put("WeightPound", Utilities.convertKgToPound(weightKg, true));
        // Body composition values of 0 or below leave their columns unset.
        if (bodyFat > 0) {
            record.put("BodyFatPct", bodyFat);
        }
        if (water > 0) {
            record.put("WaterPct", water);
        }
        if (muscle > 0) {
            record.put("MusclePct", muscle);
        }
        if (bone > 0) {
            record.put("BoneMassKg", bone);
            record.put("BoneMassPound", Utilities.convertKgToPound(bone, false));
        }
        if (bmi > 0) {
            record.put("BMI", bmi);
        }
        // BMR, AMR and impedance are stored whatever their value.
        record.put("BMRKCal", bmr);
        record.put("AMRKCal", amr);
        record.put("Impedance", impedance);
        // Activity grade of the current BF800 user, or 0 when there is none.
        record.put("ActivityGrade", Constants.currentBF800User != null ? Constants.currentBF800User.getActivityLevel() : 0);
        record.put("CreatedDate", Constants.getDateFormatting(new Date(), FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), false));
        record.put("GlobalTime", Constants.getDateFormatting(new Date(), FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true));
        record.put("IncludeInGraph", true);
        record.put("IsAddedManually", false);
        record.put("IsUpdatedManually", false);
        record.put("DeviceId", deviceIdFor(deviceName));
        ArrayList<ContentValues> records = new ArrayList<>();
        records.add(record);
        GewichtDataHelper gewichtDataHelper = new GewichtDataHelper(mContext);
        // Inserted as a one-record batch. The id is then read back from the helper's list of
        // measurement ids.
        gewichtDataHelper.insertScaleMeasurementRecord(records);
        ArrayList<Integer> ids = gewichtDataHelper.getScaleMeasurementIds();
        return ids.isEmpty() ? 0 : ids.get(0);
    }

    private void bf800MeasurementStored(long timeStamp, int id) {
        // The event takes the time in whole seconds as an int: 5,000 ms gives 5.
        MeasurementReceived received = new MeasurementReceived((int) (timeStamp / 1000));
        received.setInsertDataId(id);
        post(received);
        // MeasurementCompleted follows MeasurementReceived for each stored BF700/BF800/SBF70
        // measurement.
        post(new MeasurementCompleted());
    }

    // ---------------------------------------------------------------- BleScaleCallbacks

    @Override
    public void connectDevice(String deviceName, String deviceAddress, int state) {
        // Called for SBF72/SBF73 links. The name stored comes from the connected kind, not from
        // the deviceName argument.
        BleConstants.mIsScaleConnected = true;
        BleConstants.mIsDeviceConnected = true;
        BleConstants.connectedDeviceName = connectedSbf7xName();
        // the scale the recreate-user dialogs compare with the stored one
        if (BleConstants.SBF73.equals(BleConstants.connectedDeviceName)) {
            BleConstants.lastConnectSBF73UUId = deviceAddress;
        } else {
            BleConstants.lastConnectSBF72UUId = deviceAddress;
        }
        BleConstants.lastConnectionTimeStamp = new Date().getTime();
        // Kept in ConnectionPreferences so the time outlives the process.
        connectionPreferences().putLong("LastConnectionTimeStamp", BleConstants.lastConnectionTimeStamp).apply();
        post(mBluetoothLeApi.getDeviceKind() == BluetoothLeApi.DeviceKind.SBF73 ? new SBF73DeviceConnected() : new SBF72DeviceConnected());
        post(new ScaleConnectionStatus(true));
    }

    /**
     * The SBF72/SBF73 is bonded: on settings and pairing screens the connection is reported done,
     * in the background the user list is read to log the app user in.
     */
    @Override
    public void deviceBondedSuccessfully() {
        BluetoothDevice device = mBluetoothLeApi.getDevice();
        String name = connectedSbf7xName();
        // In mode 1, the bonded scale joins the trusted list and its completion is posted with 0.
        if (mScaleDataTransferMode == 1) {
            if (device != null) {
                BleUtilities.addDeviceToTrustedList(mContext, device.getName(), device.getAddress());
            }
            post(BleConstants.SBF73.equals(name) ? new SBF73ConnectionCompleted(0) : new SBF72ConnectionCompleted(0));
            post(new DeviceBondedSuccessfully());
        } else {
            readUserList(name);
        }
    }

    @Override
    public void getUserListData(int userCount, ArrayList<byte[]> userInfoArgs, String mDeviceAddress) {
        // This answers the read armed in readUserList, so the timeout is stopped.
        stopTimer();
        IsUserListReceived = true;
        String name = connectedSbf7xName();
        DeviceClientDetails user = currentUserFor(name);
        boolean isAppUser = false;
        for (byte[] record : userInfoArgs) {
            // A record belongs to the app user when its second byte equals the user's slot. With
            // slot 3 stored, a record whose byte 1 is 3 sets isAppUser; records shorter than two
            // bytes never match.
            if (user != null && record.length > 1 && (record[1] & 0xFF) == user.getUserIndex()) {
                isAppUser = true;
            }
        }
        // GetUserList says whether the scale has any users and whether the app user is among them.
        // GetUsersList is posted after it in every case.
        post(new GetUserList(userCount > 0, userInfoArgs, isAppUser, name));
        post(new GetUsersList());
    }

    /**
     * Answers of the user control point: register (0x01), consent (0x02), delete (0x03); result 1
     * is success.
     */
    @Override
    public void receiveUCPCodeResponse(int responseValue, byte[] responseValues, String deviceId) {
        // Every control point answer stops the timeout armed by writeUserControlPoint.
        stopTimer();
        String name = connectedSbf7xName();
        DeviceClientDetails user = currentUserFor(name);
        // Byte 1 of the answer holds the op code being answered, so the answer must be at least
        // two bytes long.
        int requestOpCode = responseValues[1] & 0xFF;
        boolean success = responseValue == BleConstants.STATUS_SUCCESS;
        log.debug(TAG + " receiveUCPCodeResponse : op " + requestOpCode + " : result " + responseValue);
        if (requestOpCode == UCP_REGISTER_NEW_USER) {
            // The new user's slot is byte 3 when present, otherwise 0.
            int userIndex = responseValues.length > 3 ? responseValues[3] & 0xFF : 0;
            if (success && user != null) {
                user.setUserIndex(userIndex);
                mConsentAfterCreate = true;
                // A successful register is followed at once by the consent login of the new slot,
                // using the code stored in creteNewUser. The register result is posted either way.
                writeUserControlPoint(consentCommand(userIndex, user.getConsentCode()));
            }
            post(new CreateNewUserResponse(userIndex, user != null ? user.getConsentCode() : 0, responseValue));
        } else if (requestOpCode == UCP_CONSENT) {
            // Branches are taken in this order: a pending deletion, then the login after a
            // register, then a plain login from reconnectService.
            if (mUserToDelete != null) {
                DeviceClientDetails userToDelete = mUserToDelete;
                mUserToDelete = null;
                // A successful consent sends the delete command. A refused one posts UserDeleted
                // with the consent result and ends a pending removal.
                if (success) {
                    writeUserControlPoint(new byte[]{UCP_DELETE_USER_DATA});
                } else {
                    post(new UserDeleted(responseValue));
                    endRemoval();
                }
                log.debug(TAG + " delete user " + userToDelete.getUserIndex() + " consent : " + success);
            } else if (mConsentAfterCreate) {
                mConsentAfterCreate = false;
                if (success) {
                    // The new user is stored only after a successful login, and no
                    // CheckAssignUserStatus is posted on this path.
                    saveScaleUser(name);
                }
            } else {
                if (success) {
                    saveScaleUser(name);
                }
                // Posted for both outcomes; the user is stored only on success.
                post(new CheckAssignUserStatus(success, name));
            }
        } else if (requestOpCode == UCP_DELETE_USER_DATA) {
            // The current user is marked deleted whatever the result code; UserDeleted carries
            // that code.
            userDeleteFromScaleResponse(name);
            post(new UserDeleted(responseValue));
            endRemoval();
        }
    }

    private void endRemoval() {
        // The link is closed after a deletion only during removeDevice; a plain deleteUser keeps
        // it.
        if (mRemovingDevice) {
            mRemovingDevice = false;
            forceDisconnect();
        }
    }

    /**
     * Keeps the scale and the app user's slot on it: a new relationship and its user details are
     * inserted, known ones updated.
     */
    private void saveScaleUser(String deviceName) {
        DeviceClientRelationship configuration = configurationFor(deviceName);
        DeviceClientDetails user = currentUserFor(deviceName);
        BluetoothDevice device = mBluetoothLeApi.getDevice();
        // Nothing is stored without a configuration, a user and a linked device.
        if (configuration == null || user == null || device == null) {
            return;
        }
        DeviceDataHelper deviceDataHelper = new DeviceDataHelper(mContext);
        configuration.setUserId(Constants.USER_ID);
        configuration.setDeviceId(deviceIdFor(deviceName));
        configuration.setDeviceName(deviceName);
        configuration.setUdid(device.getAddress());
        configuration.setTrusted(true);
        // A relationship without a database id is inserted, and its id is read back by user id and
        // address, because the user details below need it.
        if (configuration.getId() <= 0) {
            deviceDataHelper.insertIntoDeviceClientRelationship(configuration);
            DeviceClientRelationship stored = deviceDataHelper.getDeviceClientRelationshipOnUserId(Constants.USER_ID, device.getAddress());
            if (stored != null) {
                configuration.setId(stored.getId());
            }
        } else {
            deviceDataHelper.updateDeviceClientRelationship(configuration);
        }
        // The user details point to the relationship id, so that id must be set first. A new
        // user's own id is read back the same way.
        user.setDeviceClientRelationshipId(configuration.getId());
        user.setUserId(Constants.USER_ID);
        if (user.getId() <= 0) {
            deviceDataHelper.insertIntoDeviceClientDetails(user);
            DeviceClientDetails stored = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(configuration.getId());
            if (stored != null) {
                user.setId(stored.getId());
            }
        } else {
            deviceDataHelper.updateDeviceClientDetails(user);
        }
    }

    /**
     * Measurements of the logged-in SBF72/SBF73 user (weight 0x2A9D with body composition 0x2A9C)
     * are stored for the app user and reported by ReceivedMeasurement and MeasurementInsert.
     */
    @Override
    public void receivedMeasurement(ArrayList<ReceivedMeasurementPackage> measurements, String deviceID) {
        String name = connectedSbf7xName();
        DeviceClientDetails user = currentUserFor(name);
        // Measurements are stored with the user's activity level, or 0 when there is no user.
        int activityLevel = user != null ? user.getActivityLevel() : 0;
        GewichtDataHelper gewichtDataHelper = new GewichtDataHelper(mContext);
        ArrayList<Integer> ids = new ArrayList<>();
        int count = 0;
        for (ReceivedMeasurementPackage measurement : measurements) {
            // count sums what each insert reports. ids collects the helper's measurement ids after
            // each insert.
            count += gewichtDataHelper.insertMeasurementReceivedByScale(activityLevel, measurement, deviceIdFor(name));
            ids.addAll(gewichtDataHelper.getScaleMeasurementIds());
        }
        log.debug(TAG + " receivedMeasurement : " + name + " : stored " + count);
        // Both events are posted even when nothing was stored.
        post(new ReceivedMeasurement(count));
        post(new MeasurementInsert(ids));
    }

    @Override
    public void takeMeasurementResponse(int packStatus, String deviceId) {
        post(new TakeMeasurementResponse(packStatus));
    }

    @Override
    public void writeInitialsSuccessfully() {
        post(new InitialsWriteSuccessfully());
    }

    @Override
    public void writeDataSuccess(String deviceID) {
        post(new WriteUserDataSuccess());
    }

    @Override
    public void getScaleSetting(byte[] settingValues, String mDeviceAddress) {
        DeviceClientRelationship configuration = configurationFor(connectedSbf7xName());
        // The first byte is the unit and must exist. The second is the detection limit and the
        // third a threshold in tenths; absent ones read as 0. Bytes 01 04 7D give unit 1, limit 4
        // and threshold 12.5.
        int unit = settingValues[0] & 0xFF;
        int detectionLimit = settingValues.length > 1 ? settingValues[1] & 0xFF : 0;
        double bodyFatThreshold = settingValues.length > 2 ? (settingValues[2] & 0xFF) / 10.0 : 0;
        if (configuration != null) {
            configuration.setDeviceUnit(unit);
            configuration.setUserDetectionLimits(detectionLimit);
        }
        post(new GetScaleSetting(unit, bodyFatThreshold, detectionLimit));
        // the settings are the last answer to readScaleAllInfo: the scale's information is complete
        post(new GetScaleInfo());
    }

    @Override
    public void apiAcknowledgedCommand(int packStatus, int status) {
        DeviceClientRelationship configuration = configurationFor(connectedSbf7xName());
        // A successful acknowledgement re-posts the unit and limit that writeScaleData already
        // kept in the configuration, with threshold 0. packStatus is not examined.
        if (status == BleConstants.STATUS_SUCCESS && configuration != null) {
            post(new GetScaleSetting(configuration.getDeviceUnit(), 0, configuration.getUserDetectionLimits()));
        }
    }

    @Override
    public void didGetScaleStatusWithBatteryLevel(String mDeviceAddress, float batteryLevel, float statusValue1, float statusValue2, int statusValue3,
                                                  boolean statusFlag1, boolean statusFlag2, boolean statusFlag3, int statusValue4) {
        BluetoothLeApi.DeviceKind kind = mBluetoothLeApi.getDeviceKind();
        // The level goes to BF800DeviceConfiguration for a BF700/BF800/SBF70 link, otherwise to
        // the SBF72 or SBF73 configuration.
        DeviceClientRelationship configuration = kind == BluetoothLeApi.DeviceKind.BF800_SCALE
                ? Constants.BF800DeviceConfiguration : configurationFor(connectedSbf7xName());
        if (configuration != null) {
            configuration.setBetteryLevel(batteryLevel);
        }
        post(new GetScaleWithBatteryLevel());
        // A level of 8 posts ScaleBatteriesEmpty, 20 posts ScaleBatteriesLow, and 26 posts
        // neither. GetScaleWithBatteryLevel is posted in every case.
        if (batteryLevel <= BATTERY_EMPTY_LEVEL) {
            post(new ScaleBatteriesEmpty());
        } else if (batteryLevel <= BATTERY_LOW_LEVEL) {
            post(new ScaleBatteriesLow());
        }
    }

    @Override
    public void disconnectDeviceSBF72(boolean mBleService) {
        scaleDisconnected();
        post(new SBF72DeviceDisconnected());
    }

    @Override
    public void disconnectDeviceSBF73(boolean mSBF73BleService) {
        scaleDisconnected();
        post(new SBF73DeviceDisconnected());
    }

    private void scaleDisconnected() {
        // Pending login, deletion and removal state is dropped with the link, so the next
        // connection starts without any of them.
        stopTimer();
        BleConstants.mIsScaleConnected = false;
        BleConstants.mIsDeviceConnected = false;
        mUserToDelete = null;
        mConsentAfterCreate = false;
        mRemovingDevice = false;
        post(new ScaleConnectionStatus(false));
    }

    // BF700/BF800/SBF70 answers, parsed by ScaleUtilities

    @Override
    public void connectionStatus(String deviceName, String deviceAddress, int state) {
        log.debug(TAG + " connectionStatus : " + deviceName + " : " + state);
    }

    /**
     * The BF700/BF800/SBF70 is ready and becomes the configured one (BF800DeviceConfiguration): its
     * clock is set and its unknown measurements are asked for; their answer completes the
     * connection (BF800ConnectionCompleted).
     */
    @Override
    public void didConnect(String mBluetoothDeviceName, String mDeviceAddress, int state) {
        BleConstants.mIsScaleConnected = true;
        BleConstants.mIsDeviceConnected = true;
        BleConstants.connectedDeviceName = mBluetoothDeviceName;
        BleConstants.lastConnectionTimeStamp = new Date().getTime();
        connectionPreferences().putLong("LastConnectionTimeStamp", BleConstants.lastConnectionTimeStamp).apply();
        // The connected scale's name and address overwrite the configured ones.
        if (Constants.BF800DeviceConfiguration != null) {
            Constants.BF800DeviceConfiguration.setDeviceName(mBluetoothDeviceName);
            Constants.BF800DeviceConfiguration.setUdid(mDeviceAddress);
        }
        // Cleared so that the first unknown-measurements answer of this link completes the
        // connection.
        mBf800ConnectionCompleted = false;
        post(new Bf800DeviceConnected(mBluetoothDeviceName, mDeviceAddress));
        post(new ScaleConnectionStatus(true));
        // The clock is set before unknown measurements are asked for; their answer arrives in
        // didGetUnknownMeasurementsIDs.
        writeBf800(ScaleUtilities.getSetDateTimeBytesData(mBluetoothDeviceName));
        getUnknownMeasurements();
    }

    @Override
    public void didDisconnect(String mBluetoothDeviceName, String mDeviceAddress, int configProfileId) {
        scaleDisconnected();
        post(new Bf800DeviceDisconnected());
    }

    @Override
    public void pairingCompletedForScale(String deviceName, String deviceAddress, int state) {
        // Any other state is ignored.
        if (state == BleConstants.STATUS_PIN_ACCEPTED) {
            DeviceClientRelationship scale = findScale(deviceAddress);
            if (scale != null) {
                scale.setTrusted(true);
                // The scale stays in allScaleList, now trusted and not pairing, so bf800Found
                // connects it in modes 0 and 2.
                scale.setPairingBit(false);
            }
            post(new PairingCompleted(deviceAddress));
        }
    }

    @Override
    public void didGetLiveWeight(String tmpAddress, double liveWeight, boolean isLiveWeightStable) {
        post(new GetLiveWeight(liveWeight, isLiveWeightStable));
    }

    /**
     * A finished BF700/BF800/SBF70 measurement: stored when it belongs to the current app user,
     * otherwise reported as unknown (UnknownMeasurementsReceived, uuid 0 when the scale did not
     * recognise the person). The scale passes the user's uuid in endTimeStamp.
     */
    @Override
    public void didFinishMeasurementOnTimestamp(String deviceId, long tmpTimeStamp, double tmpWeight, int tmpImpedance, float tmpBMI,
                                                float tmpBodyFat, float tmpWater, float tmpMuscle, float tmpBone, int tmpIndex,
                                                int tmpGender, long endTimeStamp, int error) {
        long uuid = endTimeStamp;
        // A uuid of 0 never matches, even when the current user's uuid is 0.
        if (uuid != 0 && Constants.currentBF800User != null && uuid == Constants.currentBF800User.getUuid()) {
            post(new MeasurementInsertionStartForScale());
            int id = storeBf800Measurement(deviceId, tmpTimeStamp, tmpWeight, tmpImpedance, tmpBMI, tmpBodyFat, tmpWater,
                    tmpMuscle, tmpBone, tmpIndex, tmpGender);
            bf800MeasurementStored(tmpTimeStamp, id);
        } else {
            // Without a configuration the count posted is 1. Otherwise the configured count grows
            // by one and is posted.
            int count = 1;
            if (Constants.BF800DeviceConfiguration != null) {
                count = Constants.BF800DeviceConfiguration.getUnknownMeasurementCounts() + 1;
                Constants.BF800DeviceConfiguration.setUnknownMeasurementCounts(count);
            }
            post(new UnknownMeasurementsReceived(uuid, count));
        }
    }

    @Override
    public void didAssignMeasurementFromtimeStamp(String deviceId, long tmpTimeStamp, double tmpWeight, int tmpImpedance, float tmpBMI,
                                                  float tmpBodyFat, float tmpWater, float tmpMuscle, float tmpBone, int tmpIndex, int tmpGender) {
        // An assigned measurement is stored for the current app user.
        int id = storeBf800Measurement(deviceId, tmpTimeStamp, tmpWeight, tmpImpedance, tmpBMI, tmpBodyFat, tmpWater,
                tmpMuscle, tmpBone, tmpIndex, tmpGender);
        bf800MeasurementStored(tmpTimeStamp, id);
    }

    /**
     * The scale's unknown measurements go to Constants.BF800DeviceConfiguration (timestamps in
     * seconds, as assignMeasurementToUser takes them); UnknownMeasurementReceived announces them
     * when there are any. The first answer completes the connection; a user of the app the cloud
     * renumbered then takes the new number on the scale (acknowledged as 0x56).
     */
    @Override
    public void didGetUnknownMeasurementsIDs(String deviceId, int[] tmpMeasurementID, long[] tmpTimeStamp, double[] tmpWeight, int[] tmpImpedance, int count) {
        ArrayList<ScaleMeasurement> unknownMeasurements = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ScaleMeasurement measurement = new ScaleMeasurement();
            measurement.setScaleMeasurementID(tmpMeasurementID[i]);
            // Timestamps arrive in milliseconds and are kept in seconds: 5,000 becomes 5. Each
            // array must hold at least count entries.
            measurement.setMeasurementTimeStamp(tmpTimeStamp[i] / 1000);
            measurement.setWeightKg((float) tmpWeight[i]);
            measurement.setImpedances(tmpImpedance[i]);
            unknownMeasurements.add(measurement);
        }
        if (Constants.BF800DeviceConfiguration != null) {
            // The list replaces the previous one, so an answer with count 0 empties it.
            Constants.BF800DeviceConfiguration.setUnknownMeasurements(unknownMeasurements);
            Constants.BF800DeviceConfiguration.setUnknownMeasurementCounts(count);
        }
        if (count > 0) {
            post(new UnknownMeasurementReceived(count));
        }
        // Only the first answer after didConnect completes the connection; later answers only
        // update the list.
        if (!mBf800ConnectionCompleted) {
            mBf800ConnectionCompleted = true;
            DeviceClientDetails user = Constants.currentBF800User;
            if (user != null && user.getOldUuid() > 0) {
                // the cloud renumbered the user the app made on the scale (the sync keeps the old number): the scale's follows
                writeBf800(ScaleUtilities.getChangeUserFromOldUUID(user.getOldUuid(), user.getUuid(), connectedName()));
            }
            // Posted after the renumbering write, if one was sent.
            post(new BF800ConnectionCompleted(count));
        }
    }

    @Override
    public void didGetModuleVersion(String deviceId, int version) {
        post(new ModuleVersionReceived(version));
    }

    /**
     * Command acknowledgements of the BF700/BF800/SBF70, by the command byte they answer.
     */
    @Override
    public void scaleAcknowledgedCommand(String deviceId, int packStatus, int status) {
        switch (packStatus) {
            case 0x31:
                post(new UserCreated(status));
                break;
            case 0x32:
                post(new UserDeleted(status));
                // For a BF700/BF800/SBF70 removal, the link ends here once the scale confirms the
                // deletion.
                endRemoval();
                break;
            case 0x35:
                post(new UserUpdated(status));
                break;
            case 0x40:
                post(new TakeMeasurementResponse(status));
                break;
            case 0x49:
                post(new UnknownMeasurementDeleted(status));
                break;
            case 0x56:
                // A successful renumbering clears oldUuid and stores the user, so it is not sent
                // again on the next connection.
                if (status == BleConstants.USER_CREATION_SUCCESS && Constants.currentBF800User != null) {
                    Constants.currentBF800User.setOldUuid(0);
                    new DeviceDataHelper(mContext).updateDeviceClientDetails(Constants.currentBF800User);
                }
                break;
            default:
                // Other acknowledgements are only logged.
                log.debug(TAG + " scaleAcknowledgedCommand : " + packStatus + " : " + status);
                break;
        }
    }

    /**
     * The users of a BF700/BF800/SBF70 go to Constants.BF800DeviceConfiguration; the current app
     * user's entry is selected.
     */
    @Override
    public void didGetUUIDsListOfUsers(String deviceId, long[] tmpTimeStamp, String[] tmpInitials, int userCount, int status) {
        List<DeviceClientDetails> users = new ArrayList<>();
        for (int i = 0; i < userCount; i++) {
            DeviceClientDetails user = new DeviceClientDetails();
            // Each entry of tmpTimeStamp is stored as a user's uuid.
            user.setUuid(tmpTimeStamp[i]);
            user.setInitial(tmpInitials[i]);
            // Slots are numbered from 1 in list order; didGetUserInfoOfInitials finds a user by
            // this number.
            user.setUserIndex(i + 1);
            // The entry whose uuid equals the current user's is marked selected.
            user.setIsSelected(Constants.currentBF800User != null && tmpTimeStamp[i] == Constants.currentBF800User.getUuid());
            users.add(user);
        }
        if (Constants.BF800DeviceConfiguration != null) {
            Constants.BF800DeviceConfiguration.setUsersOnDevices(users);
            Constants.BF800DeviceConfiguration.setNoOfUsers(userCount);
        }
        IsUserListReceived = true;
        post(new GetUsersList());
    }

    /**
     * The data of one BF700/BF800/SBF70 user (ScaleUtilities passes birth date, height, gender,
     * activity level and the user's index in that order).
     */
    @Override
    public void didGetUserInfoOfInitials(String deviceId, String tmpInitials, int[] tmpIndexes, int count, char userChar, int value1, int value2) {
        if (Constants.BF800DeviceConfiguration == null) {
            return;
        }
        List<DeviceClientDetails> users = Constants.BF800DeviceConfiguration.getUsersOnDevices();
        for (DeviceClientDetails user : users) {
            // Every user whose slot equals value2 takes the data; the others stay as they are.
            if (user.getUserIndex() == value2) {
                user.setInitial(tmpInitials);
                // Zero-padded: year 985 becomes 0985 and month 7 becomes 07.
                user.setDob(String.format(Locale.ROOT, "%04d-%02d-%02d", tmpIndexes[0], tmpIndexes[1], tmpIndexes[2]));
                user.setHeight(count);
                // 'M' maps to 1 and any other character to 2.
                user.setGender(userChar == 'M' ? 1 : 2);
                user.setActivityLevel(value1);
            }
        }
        // Posted even when no user matched.
        post(new AllInfoReceived());
    }

    @Override
    public void didGetUserWithStatus(int deviceId, long tmpFrom, double height, float age) {
        log.debug(TAG + " didGetUserWithStatus : " + deviceId);
    }

    @Override
    public void didGetUserMeasurementsTimeStamps(String deviceId, long[] tmpTS, double[] tmpWeight, int[] tmpImpedance, float[] tmpBMI,
                                                 float[] tmpBodyFat, float[] tmpWater, float[] tmpMuscle, float[] tmpBone, int[] tmpIndex,
                                                 int[] tmpGender, int count) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Ids are collected in the order of the scale's records.
            ids.add(storeBf800Measurement(deviceId, tmpTS[i], tmpWeight[i], tmpImpedance[i], tmpBMI[i], tmpBodyFat[i], tmpWater[i],
                    tmpMuscle[i], tmpBone[i], tmpIndex[i], tmpGender[i]));
        }
        post(new ReceivedMeasurement(count));
        post(new MeasurementInsert(ids));
    }

    @Override
    public void didGetRemoteTimeStamp(long timeStamp) {
        post(new ReceivedRemoteTimeStamp(timeStamp));
    }

    @Override
    public void didGetSlowAdvertisementInterval(int interval) {
        post(new PowerSavingMode(interval));
    }

    @Override
    public void userDeleteFromScaleResponse(String deviceID) {
        DeviceClientDetails user = currentUserFor(connectedSbf7xName());
        if (user != null) {
            user.setDeleted(true);
        }
    }

    @Override
    public void updateConnectedDeviceRSSI(String mDeviceAddress, int rssiDevice) {
        // Only scales already in allScaleList take the new value.
        DeviceClientRelationship scale = findScale(mDeviceAddress);
        if (scale != null) {
            scale.setRssi(rssiDevice);
        }
    }

    @Override
    public void onIncomingData(byte incomingData, int incomingDataCount) {
    }

    @Override
    public void serviceStatus(boolean serviceConnected) {
    }

    @Override
    public void onShowConsentCode(int consentCode) {
        // Always posts true; the consent code itself is not forwarded.
        post(new ShowConsentCodeStatus(true));
    }

    @Override
    public void scanTimeOut() {
        stopScanning();
    }

    @Override
    public void scaleFound(String deviceName, String mDeviceAddress, int deviceClass) {
    }

    @Override
    public void scaleFoundWithname(BluetoothDevice device, boolean nameMatches, boolean lowerCaseNameMatches, boolean nameContained,
                                   int deviceType, boolean apiDevice, int unknownType) {
    }

    @Override
    public void applyDisconnect() {
        disconnectDevice();
    }

    @Override
    public void getScaleInfo(byte[] infoBytes, byte[] extraBytes, String mDeviceAddress, int errorCode, String infoText, String extraText, String deviceName) {
        post(new GetScaleInfo());
    }

    @Override
    public void isNeedToResetScale() {
    }

    @Override
    public void scaleAfterWriteTime(String deviceId) {
    }

    @Override
    public void createUserResponse(int packStatus, int userId, int deviceId, String values) {
    }

    @Override
    public void getDbIncrement(String value, int deviceId) {
    }

    @Override
    public void userSettingsWrittenAsNewFlow() {
        post(new UserSettingWrittenAsNewFlow());
    }

    @Override
    public void didGetTrustedListOfNames(String[] trustedDeviceNames, String[] devices, int recordCount) {
    }

    @Override
    public void didGetScaleSleepWithStatus(String deviceId, boolean status) {
    }

    @Override
    public void didGetTxPower(int txPower) {
        if (Constants.BF800DeviceConfiguration != null) {
            Constants.BF800DeviceConfiguration.setTxPower(txPower);
        }
    }

    // ---------------------------------------------------------------- blood pressure

    @Override
    public void onBpDeviceConnected(BluetoothDevice mConnectedDevice) {
        BleConstants.mIsBPDeviceConnected = true;
        BleConstants.mIsDeviceConnected = true;
        post(new BloodpressureConnectionStatus(true));
        // Kind decided by the device's name; unknown names post only the connection status.
        switch (BluetoothLeApi.getDeviceKind(mConnectedDevice.getName())) {
            case SBM67:
                post(new SBM67DeviceConnected());
                break;
            case SBM37:
                post(new SBM37DeviceConnected());
                break;
            case SBC53:
                post(new SBC53DeviceConnected());
                break;
            default:
                break;
        }
    }

    /**
     * The monitor has sent its records and ended the link: they are stored for the app user and
     * the disconnect event carries how many were new.
     */
    @Override
    public void onBpDeviceDisconnected(BluetoothDevice mConnectedDevice, BleConstants.SHCBluetoothDevice mDeviceType,
                                       ArrayList<BloodPressureMeasurement> measurementArrayList) {
        BleConstants.mIsBPDeviceConnected = false;
        BleConstants.mIsDeviceConnected = false;
        BleConstants.isBloodPressureDataTransferCompletedAndDisConnect = true;
        BleSBM67BloodPressureData bloodPressureData = new BleSBM67BloodPressureData(mContext);
        // The shared insert counter is reset before inserting, so the SBM67 event carries this
        // transfer's count.
        BleSBM67BloodPressureData.totalBloodPressureInsertedRecords = 0;
        switch (BluetoothLeApi.getDeviceKind(mConnectedDevice.getName())) {
            case SBM67:
                bloodPressureData.insertSBM67BloodPressureMeasurements(measurementArrayList);
                post(new SBM67DeviceDisconnected(BleSBM67BloodPressureData.totalBloodPressureInsertedRecords, mConnectedDevice));
                break;
            case SBM37:
                bloodPressureData.insertSBM37BloodPressureMeasurements(measurementArrayList);
                post(new SBM37DeviceDisconnected());
                break;
            case SBC53:
                bloodPressureData.insertSBC53BloodPressureMeasurements(measurementArrayList);
                post(new SBC53DeviceDisconnected());
                break;
            default:
                // Any other kind posts BM85DeviceDisconnected without storing anything.
                post(new BM85DeviceDisconnected());
                break;
        }
        post(new BloodpressureConnectionStatus(false));
    }

    @Override
    public void onBloodPressureDeviceBonded() {
        post(new BpDeviceBonded());
    }

    @Override
    public void onBloodPressureMeasurementRead(BloodPressureMeasurement measurement) {
        log.debug(TAG + " blood pressure read : " + measurement.getSystolic() + "/" + measurement.getDiastolic());
    }

    // ---------------------------------------------------------------- activity sensor

    /**
     * An activity sensor is connected when the sync screen looks for one (AS80 transfer mode 1) or
     * when it is the user's own (its address is in the user's activity sensor settings).
     */
    @Override
    public void onAsDeviceFound(BluetoothDevice foundDevice, int deviceRSSI, List<AdvertisementRecord> advertisementRecords) {
        ActivitySensorSettings settings = Constants.currentUserActivitySensorSettings;
        // In mode 1 any sensor is connected; otherwise only the one whose address matches the
        // stored settings, ignoring case. Nothing happens while a link is being made or is open.
        if ((mAS80TransferMode == 1 || (settings != null && foundDevice.getAddress().equalsIgnoreCase(settings.getMacAddress())))
                && !mBluetoothLeApi.isConnectingOrConnected()) {
            mBluetoothLeApi.connect(foundDevice, (byte) 0);
        }
    }

    /**
     * On the sync screen the sensor is given the user's settings, then (once it took them) the alarm.
     */
    @Override
    public void onAsDeviceConnected(BluetoothDevice mConnectedDevice) {
        BleConstants.mIsAS80Connected = true;
        BleConstants.mIsDeviceConnected = true;
        // Time, name and address of the last sensor link are kept in ConnectionPreferences.
        connectionPreferences().putLong("LastConnectionTimeStampActivitySensor", new Date().getTime())
                .putString("LastConnectedDeviceNameActivitySensor", mConnectedDevice.getName())
                .putString("LastConnectedDeviceMacActivitySensor", mConnectedDevice.getAddress()).apply();
        post(new AS80DeviceConnectedSuccessfully());
        post(new ActivitySensorConnectionStatus(true));
        ActivitySensorSettings settings = Constants.currentUserActivitySensorSettings;
        // Outside mode 1, or without settings, no settings are written.
        if (mAS80TransferMode == 1 && settings != null) {
            Calendar now = Calendar.getInstance();
            int goal = settings.getGoalSteps();
            int year = now.get(Calendar.YEAR);
            // Settings tag; step goal in two bytes, low first; walk and run strides in one byte
            // each; sleep goal in two bytes; then the year in two bytes and the current month,
            // day, hour, minute and second. A goal of 10000 (0x2710) goes as 10 27. Each stride
            // must stay within 0 to 255 to arrive unchanged.
            mBluetoothLeApi.writeCharacteristic(BluetoothLeApi.ACTIVITY_USER_SETTING, new byte[]{BluetoothLeApi.AS_USER_SETTINGS,
                    (byte) goal, (byte) (goal >> 8), (byte) settings.getStrideWalkCM(), (byte) settings.getStrideRunCM(),
                    (byte) settings.getGoalSleep(), (byte) (settings.getGoalSleep() >> 8), (byte) year, (byte) (year >> 8), (byte) (now.get(Calendar.MONTH) + 1),
                    (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE),
                    (byte) now.get(Calendar.SECOND)});
        }
    }

    @Override
    public void onAsDeviceDisconnected() {
        BleConstants.mIsAS80Connected = false;
        BleConstants.mIsDeviceConnected = false;
        post(new AS80DeviceDisconnected());
        post(new ActivitySensorConnectionStatus(false));
    }

    /**
     * The sensor took the user's settings: it is the user's sensor from now on; its alarm follows.
     */
    @Override
    public void didSettingWrittenSuccessfully() {
        ActivitySensorSettings settings = Constants.currentUserActivitySensorSettings;
        BluetoothDevice device = mBluetoothLeApi.getDevice();
        if (settings == null || device == null) {
            return;
        }
        // Storing the address makes this the user's sensor: onAsDeviceFound connects it outside
        // mode 1, and the settings screen shows its remove button.
        settings.setMacAddress(device.getAddress());
        settings.setTrusted(true);
        settings.setInRange(true);
        new SettingsDataHelper(mContext).updateASSettingsForHC(settings);
        post(new AS80UserSettingSetSuccessfully());
        post(new ASSettingsUpdated());
        // Alarm packet: alarm tag, 1 or 0 for on or off, then hour and minute.
        mBluetoothLeApi.writeCharacteristic(BluetoothLeApi.ACTIVITY_USER_SETTING, new byte[]{BluetoothLeApi.AS_ALARM,
                (byte) (settings.getAlarmStatus() ? 1 : 0), (byte) settings.getAlarmHour(), (byte) settings.getAlarmMinute()});
    }

    @Override
    public void didAlarmSetSuccessfully() {
        post(new AlarmSetSuccessfully());
    }

    @Override
    public void onStartReadingSleepData() {
        post(new ActivitySensorDataTransferStarted());
    }

    @Override
    public void onUpdateSleepDataTransferDetails(float fDoneParts) {
        log.debug(TAG + " activity sensor transfer : " + fDoneParts);
    }

    /**
     * The sensor's steps and sleep are stored (didGetStepData, didGetSleepMeasurements).
     */
    @Override
    public void onStopReadingSleepData() {
        post(new ActivitySensorDataTransfered());
    }

    @Override
    public void didGetActivityDataForToday(byte[] sleepData, int steps, int calories) {
        log.debug(TAG + " activity sensor today : " + steps + " steps, " + calories + " kcal");
    }

    /**
     * The sensor's steps records (see BluetoothLeApi) are stored for the app user as the days'
     * activity measurements, each record as one detail of its day.
     */
    @Override
    public void didGetStepData(byte[][] stepsList) {
        TreeMap<String, ArrayList<ASMeasurementDetail>> days = new TreeMap<>();
        for (byte[] record : stepsList) {
            // Records shorter than 13 bytes are skipped, since bytes up to index 12 are read.
            if (record.length < 13) {
                continue;
            }
            Date start = BluetoothLeApi.activityRecordStart(record).getTime();
            // The day key is the record's start date followed by " 00:00:00", so all records of
            // one day share it.
            String day = Constants.getDateFormatting(start, FORMATTER_HELPER.getDF_YMD_DASH(), false) + " 00:00:00";
            ASMeasurementDetail detail = new ASMeasurementDetail();
            detail.setUserId(Constants.USER_ID);
            detail.setMeasurementDate(day);
            detail.setMeasurementTime(Constants.getDateFormatting(start, FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));
            // Steps walked and run take two bytes each, low first: bytes 10 27 give 10000.
            detail.setStepWalked((record[7] & 0xFF) | ((record[8] & 0xFF) << 8));
            detail.setStepRun((record[9] & 0xFF) | ((record[10] & 0xFF) << 8));
            // The duration bytes are multiplied by 60: 15 becomes 900.
            detail.setNormalDuration((record[11] & 0xFF) * 60);
            detail.setIntensiveDuration((record[12] & 0xFF) * 60);
            detail.setDeviceId(Enumeration.HealthCoachDeviceId.SAS75.getValue());
            detail.setIncludeInGraph(true);
            if (!days.containsKey(day)) {
                days.put(day, new ArrayList<ASMeasurementDetail>());
            }
            days.get(day).add(detail);
        }
        ArrayList<ASMeasurement> measurements = new ArrayList<>();
        // The TreeMap keeps days in key order, so measurements are inserted earliest day first.
        for (Map.Entry<String, ArrayList<ASMeasurementDetail>> day : days.entrySet()) {
            ASMeasurement measurement = Utilities.getASMeasurementsToInsert(day.getValue(), day.getKey());
            measurement.setDeviceId(Enumeration.HealthCoachDeviceId.SAS75.getValue());
            measurement.setASMeasurementDetails(day.getValue());
            measurements.add(measurement);
        }
        if (!measurements.isEmpty()) {
            ActivitySensorDataHelper activitySensorDataHelper = new ActivitySensorDataHelper(mContext);
            activitySensorDataHelper.insertASMeasurementList(measurements);
            activitySensorDataHelper.reCalculateAverages(Constants.USER_ID);
        }
    }

    /**
     * The sensor's nights are stored for the app user: each slot as a sleep detail, the night's
     * deep and light sleep and awake time in minutes.
     */
    @Override
    public void didGetSleepMeasurements(Map<String, Map<String, Integer>> sleepDataInDays) {
        SleepDataHelper sleepDataHelper = new SleepDataHelper(mContext);
        ArrayList<SleepMeasurements> nights = new ArrayList<>();
        for (Map.Entry<String, Map<String, Integer>> day : sleepDataInDays.entrySet()) {
            SleepMeasurements night = new SleepMeasurements();
            // Minutes per sleep type, indexed by SleepType value, which must therefore be 0, 1 or
            // 2.
            int[] minutes = new int[3];
            for (Map.Entry<String, Integer> slot : day.getValue().entrySet()) {
                // Values below ACTIVITY_DEEPSLEEP count as deep sleep, values below
                // ACTIVITY_LIGHTSLEEP as light sleep, and the rest as awake. Each slot adds
                // ACTIVITY_TIMESLOT minutes to its type.
                Enumeration.SleepType type = slot.getValue() < BleConstants.ACTIVITY_DEEPSLEEP ? Enumeration.SleepType.DEEPSLEEP
                        : slot.getValue() < BleConstants.ACTIVITY_LIGHTSLEEP ? Enumeration.SleepType.LIGHTSLEEP : Enumeration.SleepType.AWAKE;
                minutes[type.getValue()] += BleConstants.ACTIVITY_TIMESLOT;
                SleepDetails detail = new SleepDetails();
                detail.setUserId(Constants.USER_ID);
                detail.setDatetime(slot.getKey());
                detail.setByteValue(slot.getValue());
                detail.setSleepMode(type.getValue());
                detail.setDeviceId(Enumeration.HealthCoachDeviceId.SAS75.getValue());
                night.getSleepDetails().add(detail);
            }
            night.setUserId(Constants.USER_ID);
            night.setDate(day.getKey() + " 00:00:00");
            night.setDeepSleep(minutes[Enumeration.SleepType.DEEPSLEEP.getValue()]);
            night.setLightSleep(minutes[Enumeration.SleepType.LIGHTSLEEP.getValue()]);
            night.setAwake(minutes[Enumeration.SleepType.AWAKE.getValue()]);
            // Total sleep is deep plus light; awake time is left out.
            night.setTotalSleep(night.getDeepSleep() + night.getLightSleep());
            night.setGoalSleep(sleepDataHelper.getGoalSleep());
            night.setIncludeInGraph(true);
            night.setDeviceId(Enumeration.HealthCoachDeviceId.SAS75.getValue());
            nights.add(night);
        }
        if (!nights.isEmpty()) {
            sleepDataHelper.insertSleepMeasurements(nights);
            sleepDataHelper.reCalculateAverages(Constants.USER_ID);
        }
    }

    @Override
    public void onBpDeviceFound(BluetoothDevice foundDevice, int deviceRSSI, List<AdvertisementRecord> advertisementRecords) {
        post(new BloodPressureDeviceFound(foundDevice));
    }

    @Override
    public void onScaleDeviceFound(BluetoothDevice foundDevice, int deviceRSSI, List<AdvertisementRecord> advertisementRecords) {
        post(new ScaleDeviceFound(foundDevice, deviceRSSI, advertisementRecords, true));
    }

    @Override
    public void onScanningStopped() {
        post(new ScanningStopped());
    }

    @Override
    public void onScaleDeviceConnected(BluetoothDevice mConnectedDevice) {
    }

    @Override
    public void onScaleDeviceDisconnected() {
    }

    @Override
    public void onEnableBluetooth(BluetoothAdapter bluetoothAdapter) {
    }

    @Override
    public void onScanningStarted() {
        post(new ScanningStarted());
    }

    @Override
    public void onASSettingsReadSuccessfully() {
        post(new ASSettingsUpdated());
    }

    // ---------------------------------------------------------------- glucose

    @Override
    public void onGlucoseDeviceBonded() {
        BleConstants.mIsGlucoseDeviceConnected = true;
        post(new GL50DeviceBonded());
    }

    @Override
    public void onGlucoseMeasurementCountReceived(int count) {
        log.debug(TAG + " glucose records on the meter : " + count);
    }

    @Override
    public void onGlucoseDataTransferCompleted(HashMap<Integer, GlucoseMeasurements> measurementResult, HashMap<Integer, Integer> readError,
                                               boolean isAllTransferred) {
        log.debug(TAG + " glucose transfer : " + measurementResult.size() + " records, complete : " + isAllTransferred);
        post(new GL50TransferCompleted());
    }

    @Override
    public void onReadGL50SerialNumber(String variantType) {
    }

    // ---------------------------------------------------------------- any device

    /**
     * A pulse oximeter's records are stored for the app user when its link ends.
     */
    @Override
    public void onDeviceDisconnected(BluetoothDevice mDisconnectedDevice) {
        switch (BluetoothLeApi.getDeviceKind(mDisconnectedDevice.getName())) {
            case PULSE_OXIMETER:
                BleConstants.mIsPO60DeviceConnected = false;
                PulseDataHelper pulseDataHelper = new PulseDataHelper();
                // Stored one by one from the list the link collected.
                for (POMeasurements measurement : mBluetoothLeApi.poMeasurements) {
                    pulseDataHelper.insertPOMeasurement(measurement);
                }
                post(new Po60DeviceDisconnected());
                break;
            case GLUCOSE:
                BleConstants.mIsGlucoseDeviceConnected = false;
                post(new GL50DeviceDisconnected());
                post(new GlucoseConnectionStatus(false));
                break;
            default:
                break;
        }
        // Posted for every kind, after any kind-specific events.
        post(new DeviceDisconnected());
    }

    @Override
    public void onBluetoothDeviceFound(BluetoothDevice device, int rssi, List<AdvertisementRecord> mAdvertisementRecord) {
    }

    @Override
    public void onDeviceInfoFound(BleDeviceInfo receivedBleDeviceInfo) {
    }

    @Override
    public void onUpdateContent(String element) {
        log.debug(TAG + " " + element);
    }

    private SharedPreferences.Editor connectionPreferences() {
        // Returns a fresh editor; callers must call apply for anything to be saved.
        return mContext.getSharedPreferences(CONNECTION_PREFERENCES, Context.MODE_PRIVATE).edit();
    }

    private void runOnMain(Runnable runnable) {
        // Runs at once on the main thread; from any other thread, the runnable is posted to the
        // main handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }
}
