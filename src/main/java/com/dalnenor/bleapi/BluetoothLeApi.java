/*
 * Drives one GATT connection along a fixed path. connect resets the per-connection state and opens
 * the link, and the main-thread connection callback starts service discovery. servicesDiscovered
 * queues a descriptor write for every subscribed characteristic present, then deviceReady, and
 * every later notification or read lands in dataReceived, which routes by characteristic UUID and
 * device kind. All GATT requests pass through the mOperations queue, so only one is outstanding at
 * a time, and each completion callback releases the next. Binder-thread callbacks are moved to the
 * main looper before they touch any field, and connectionEnded is the one place where collected
 * records are handed over and the state is torn down.
 */
package com.dalnenor.bleapi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dalnenor.bleapi.enums.POMeasurements;
import com.dalnenor.bleapi.interfaces.BleActivitySensorCallBacks;
import com.dalnenor.bleapi.interfaces.BleApiCallBacks;
import com.dalnenor.bleapi.interfaces.BleBloodPressureCallbacks;
import com.dalnenor.bleapi.interfaces.BleGlucoseCallbacks;
import com.dalnenor.bleapi.interfaces.BleScaleCallbacks;
import com.dalnenor.bleapi.interfaces.BluetoothDeviceListener;
import com.dalnenor.bleapi.interfaces.UpdateContentListener;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The GATT engine for one connection at a time: connects, discovers the services, enables the
 * notifications and indications the device offers, runs reads and writes one after another, and
 * hands the bytes that arrive to the parsers (ScaleUtilities, BloodPressureUtilities,
 * GlucoseUtilities, PulseOximeterUtilities) or, for the standard scale characteristics, straight
 * to the scale callbacks.
 *
 * The activity sensor (SAS75) takes commands on its user-setting characteristic and answers each
 * there with the command byte and its status (1 = done): AS_USER_SETTINGS (step goal uint16,
 * stride walking and running in cm, sleep goal uint16 as the settings keep it, then the phone's
 * date and time: year uint16, month, day, hour, minute, second) and AS_ALARM (on, hour, minute).
 * Once its notifications are on it sends its history on the history characteristic, one record a
 * notification: type, start (year uint16, month, day, hour, minute), then for steps the steps
 * walked and run (uint16 each) and the minutes walked and run, for sleep one level a
 * ACTIVITY_TIMESLOT-minute slot (below ACTIVITY_DEEPSLEEP deep, below ACTIVITY_LIGHTSLEEP light,
 * else awake); then it ends the link, as the blood-pressure monitors do, and the history is handed
 * on. Multi-byte values are little endian.
 */
public class BluetoothLeApi {

    private static final Logger log = LoggerFactory.getLogger("api_log");

    /**
     * These flags are set in deviceReady and cleared in connectionEnded. Being static, they are
     * shared by every instance of this class.
     */
    public static boolean isSBF72Connected = false;
    public static boolean isSBF73Connected = false;

    /**
     * Parsed once from the strings in SupportedServices; every characteristic lookup and every
     * branch in dataReceived compares against these.
     */
    public static final UUID SCALE_SERVICE = uuid(SupportedServices.SCALE_SERVICE_UUID);
    public static final UUID SCALE_CHARACTERISTIC = uuid(SupportedServices.SCALE_CHARACTERISTIC_UUID_1);
    public static final UUID WEIGHT_MEASUREMENT = uuid(SupportedServices.CHARACTERISTIC_WeightScaleMeasurement);
    public static final UUID BODY_COMPOSITION_MEASUREMENT = uuid(SupportedServices.CHARACTERISTIC_BodyCompositionMeasurement);
    public static final UUID USER_CONTROL_POINT = uuid(SupportedServices.CHARACTERISTIC_UserControlPoint);
    public static final UUID DATABASE_CHANGE_INCREMENT = uuid(SupportedServices.CHARACTERISTIC_DatabaseChangeIncrement);
    public static final UUID DATE_OF_BIRTH = uuid(SupportedServices.CHARACTERISTIC_DateOfBirth);
    public static final UUID GENDER = uuid(SupportedServices.CHARACTERISTIC_Gender);
    public static final UUID HEIGHT = uuid(SupportedServices.CHARACTERISTIC_Height);
    public static final UUID CURRENT_TIME = uuid(SupportedServices.CHARACTERISTIC_CurrentTime);
    public static final UUID BATTERY_LEVEL = uuid(SupportedServices.CHARACTERISITC_BatteryLevel);
    public static final UUID SBF72_SCALE_SETTING = uuid(SupportedServices.CHARACTERISTIC_CustomSBF72_ScaleSetting);
    public static final UUID SBF72_USER_LIST = uuid(SupportedServices.CHARACTERISTIC_CustomSBF72_UserList);
    public static final UUID SBF72_INITIALS = uuid(SupportedServices.CHARACTERISTIC_CustomSBF72_Initials);
    public static final UUID SBF72_ACTIVITY_LEVEL = uuid(SupportedServices.CHARACTERISTIC_CustomSBF72_ActivityLevel);
    public static final UUID SBF72_TAKE_MEASUREMENT = uuid(SupportedServices.CHARACTERISTIC_CustomSBF72_TakeMeasurement);
    public static final UUID BLOOD_PRESSURE_MEASUREMENT = uuid(SupportedServices.CHARACTERISTIC_BLOOD_PRESSURE_MEASUREMENT_UUID);
    public static final UUID GLUCOSE_MEASUREMENT = uuid(SupportedServices.CHARACTERISTIC_GLUCOSE_MEASUREMENT_UUID);
    public static final UUID GLUCOSE_MEASUREMENT_CONTEXT = uuid(SupportedServices.CHARACTERISTIC_GLUCOSE_MEASUREMENT_CONTEXT_UUID);
    public static final UUID GLUCOSE_RECORD_ACCESS_CONTROL = uuid(SupportedServices.CHARACTERISTIC_GLUCOSE_RECORD_ACCESS_CONTROL_UUID);
    public static final UUID PULSE_OXIMETER_READ = uuid(SupportedServices.PULSE_OXIMETER_CHARACTERISTIC_UUID_READ);
    public static final UUID ACTIVITY_HISTORY = uuid(SupportedServices.CHARACTERISTICS_ACTIVITY_HISTORY_UUID);
    public static final UUID ACTIVITY_USER_SETTING = uuid(SupportedServices.CHARACTERISTICS_ACTIVITY_USERSETTING_UUID);
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = uuid(SupportedServices.CLIENT_CHARACTERISTIC_CONFIG);

    /** The characteristics whose notifications or indications are switched on after discovery. */
    private static final UUID[] SUBSCRIBED = {SCALE_CHARACTERISTIC, WEIGHT_MEASUREMENT, BODY_COMPOSITION_MEASUREMENT,
            USER_CONTROL_POINT, SBF72_USER_LIST, BLOOD_PRESSURE_MEASUREMENT, GLUCOSE_MEASUREMENT,
            GLUCOSE_MEASUREMENT_CONTEXT, GLUCOSE_RECORD_ACCESS_CONTROL, PULSE_OXIMETER_READ, ACTIVITY_HISTORY, ACTIVITY_USER_SETTING};

    /** Activity sensor commands, and its history record types. */
    public static final byte AS_USER_SETTINGS = 0x01;
    public static final byte AS_ALARM = 0x02;
    private static final byte AS_STEPS_RECORD = 0x01;
    private static final byte AS_SLEEP_RECORD = 0x02;

    /** Device kinds, told apart by the advertised name. */
    public enum DeviceKind {BF800_SCALE, SBF72, SBF73, SBM67, SBM37, SBC53, BLOOD_PRESSURE, GLUCOSE, PULSE_OXIMETER, ACTIVITY_SENSOR, OTHER}

    /**
     * Used to open the GATT link and to register the bond receiver.
     */
    public Context mContext;
    /**
     * Grows while blood pressure data is parsed. dataReceived reports each new last element, and
     * connectionEnded hands over a copy and clears the list; connect clears it too.
     */
    public ArrayList<BloodPressureMeasurement> bloodPressureMeasurements = new ArrayList<>();
    /**
     * Glucose records and context values, both keyed by Integer. The whole maps are copied into
     * the transfer-completed callback and cleared on connect.
     */
    public HashMap<Integer, GlucoseMeasurements> glucoseMeasurementsList = new HashMap<>();
    public HashMap<Integer, Integer> glucoseMeasurementContextMap = new HashMap<>();
    /** The pulse oximeter records read from the last connection. */
    public ArrayList<POMeasurements> poMeasurements = new ArrayList<>();

    private final BleApiCallBacks mApiCallBacks;
    private final BleScaleCallbacks mScaleCallbacks;
    private final BleBloodPressureCallbacks mBloodPressureCallbacks;
    private final BleGlucoseCallbacks mGlucoseCallbacks;
    private final BleActivitySensorCallBacks mActivitySensorCallbacks;
    private final BluetoothDeviceListener mDeviceListener;
    private final ScaleUtilities mScaleUtilities;
    private final BloodPressureUtilities mBloodPressureUtilities;
    private final GlucoseUtilities mGlucoseUtilities;
    /**
     * Bound to the main looper; every GATT callback reaches the engine's state through it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Non-null from connect until connectionEnded. Callbacks from any other BluetoothGatt are
     * recognised and dropped by comparing against it.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Kept after the link ends, so the bond receiver still compares against the last device.
     */
    private BluetoothDevice mDevice;
    private DeviceKind mKind = DeviceKind.OTHER;
    /**
     * Passed unchanged to the scale parsers with every packet on SCALE_CHARACTERISTIC.
     */
    private byte mAdvertisementByte;
    /**
     * Set to STATE_CONNECTING in connect, STATE_CONNECTED once the link reports success, and back
     * to STATE_DISCONNECTED in connectionEnded.
     */
    private int mConnectionState = BleConstants.STATE_DISCONNECTED;
    /**
     * Pending GATT requests in order. mOperationRunning is true while one has started and its
     * completion callback has not yet arrived.
     */
    private final LinkedList<GattOperation> mOperations = new LinkedList<>();
    private boolean mOperationRunning;
    /**
     * Holds one half of a standard scale measurement, weight or body composition, while it waits
     * for the other half.
     */
    private ReceivedMeasurementPackage mPendingPackage;
    /**
     * User-list records gathered until the scale sends a closing record.
     */
    private final ArrayList<byte[]> mUserRecords = new ArrayList<>();
    /**
     * Pulse oximeter notifications, appended in arrival order and parsed as one buffer when the
     * link ends.
     */
    private final ByteArrayOutputStream mPulseOximeterBytes = new ByteArrayOutputStream();
    /**
     * Set when the record access response already reported the glucose transfer, so
     * connectionEnded does not report it a second time.
     */
    private boolean mGlucoseTransferCompleted;
    /**
     * Raw steps records, kept whole for didGetStepData.
     */
    private final ArrayList<byte[]> mStepRecords = new ArrayList<>();
    /** The sleep slots received, by the day each night ends on: slot start to its level. */
    private final TreeMap<String, Map<String, Integer>> mSleepSlots = new TreeMap<>();
    /**
     * Guards against registering mBondReceiver twice; it stays true for the life of the instance.
     */
    private boolean mBondReceiverRegistered;

    /**
     * Android's GATT client handles one request at a time, so every read, write and descriptor
     * write is wrapped in one of these and started from mOperations.
     */
    private interface GattOperation {
        /** Starts the operation; true when a GATT callback will report its end. */
        boolean start();
    }

    public BluetoothLeApi(Context context, BleApiCallBacks apiCallBacks, BleScaleCallbacks scaleCallbacks,
                          BleBloodPressureCallbacks bloodPressureCallbacks, BleGlucoseCallbacks glucoseCallbacks,
                          BleActivitySensorCallBacks activitySensorCallbacks, BluetoothDeviceListener deviceListener,
                          UpdateContentListener updateContentListener) {
        mContext = context;
        mApiCallBacks = apiCallBacks;
        mScaleCallbacks = scaleCallbacks;
        mBloodPressureCallbacks = bloodPressureCallbacks;
        mGlucoseCallbacks = glucoseCallbacks;
        mActivitySensorCallbacks = activitySensorCallbacks;
        mDeviceListener = deviceListener;
        // The parsers are created once and reused for every connection; each one is given this
        // instance.
        mScaleUtilities = new ScaleUtilities(this, updateContentListener, scaleCallbacks);
        mBloodPressureUtilities = new BloodPressureUtilities(this);
        mGlucoseUtilities = new GlucoseUtilities(this);
    }

    private static UUID uuid(String value) {
        return UUID.fromString(value);
    }

    /**
     * Tells the device kind from its advertised name.
     */
    public static DeviceKind getDeviceKind(String name) {
        // A null name yields OTHER, so such a device still connects but gets no device-specific
        // handling.
        if (name == null) {
            return DeviceKind.OTHER;
        }
        // Checks run top to bottom and the first match wins, so a name containing both SBF72 and
        // BF800 is an SBF72. contains compares against the upper-cased name, so a constant with
        // lower-case letters never matches. The SBM67 name constant, by contrast, is matched
        // case-insensitively against the whole name.
        String upper = name.toUpperCase();
        if (upper.contains(BleConstants.SBF72)) {
            return DeviceKind.SBF72;
        } else if (upper.contains(BleConstants.SBF73)) {
            return DeviceKind.SBF73;
        } else if (upper.contains("BF800") || upper.contains("BF700") || upper.contains("BF-800") || upper.contains("BF-700")
                || upper.contains(BleConstants.SBF70)) {
            return DeviceKind.BF800_SCALE;
        } else if (upper.contains(BleConstants.SBM67) || name.equalsIgnoreCase(BleConstants.SANITAS_SBM67)) {
            return DeviceKind.SBM67;
        } else if (upper.contains(BleConstants.SBM37)) {
            return DeviceKind.SBM37;
        } else if (upper.contains(BleConstants.SBC53)) {
            return DeviceKind.SBC53;
        } else if (upper.contains(BleConstants.OBBETIA_BM57) || upper.contains(BleConstants.OBBETIA_BC57)
                || upper.contains("BM85") || upper.contains(BleConstants.OBBETIA_BM77) || upper.contains(BleConstants.OBBETIA_BC85)
                || upper.contains(BleConstants.BM75)) {
            return DeviceKind.BLOOD_PRESSURE;
        } else if (upper.contains("GL50")) {
            return DeviceKind.GLUCOSE;
        } else if (upper.contains(BleConstants.PO60)) {
            return DeviceKind.PULSE_OXIMETER;
        } else if (upper.contains(BleConstants.SAS75)) {
            return DeviceKind.ACTIVITY_SENSOR;
        }
        return DeviceKind.OTHER;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public DeviceKind getDeviceKind() {
        return mKind;
    }

    public boolean isConnected() {
        return mConnectionState == BleConstants.STATE_CONNECTED;
    }

    public boolean isConnectingOrConnected() {
        return mConnectionState != BleConstants.STATE_DISCONNECTED;
    }

    /**
     * Opens a GATT connection to the device; an open connection to another device is closed first.
     * The advertisement byte is the scale's pairing state from its last advertisement.
     */
    public boolean connect(BluetoothDevice device, byte advertisementByte) {
        if (device == null) {
            return false;
        }
        // Only one link exists at a time: close reports the old device as ended before the new
        // device's state is set up.
        if (mBluetoothGatt != null) {
            close();
        }
        mDevice = device;
        mKind = getDeviceKind(device.getName());
        mAdvertisementByte = advertisementByte;
        mConnectionState = BleConstants.STATE_CONNECTING;
        // Everything collected for the previous device is dropped here, so whatever
        // connectionEnded reports comes only from this connection.
        bloodPressureMeasurements.clear();
        glucoseMeasurementsList.clear();
        glucoseMeasurementContextMap.clear();
        poMeasurements.clear();
        mPulseOximeterBytes.reset();
        mPendingPackage = null;
        mGlucoseTransferCompleted = false;
        mStepRecords.clear();
        mSleepSlots.clear();
        registerBondReceiver();
        log.debug("connect--> " + device.getName() + " : " + device.getAddress() + " : advertisementByte : " + advertisementByte);
        // autoConnect is false, so one direct connection attempt is made over the LE transport.
        // Its outcome arrives in mGattCallback.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        // A null return means no link was started.
        return mBluetoothGatt != null;
    }

    /**
     * Asks the device to end the connection; the end is reported when the link is down.
     */
    public void disconnect() {
        // This only sends the request. connectionEnded runs later, when onConnectionStateChange
        // reports the drop on the main thread.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Drops the connection at once and reports it as ended.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            BluetoothGatt gatt = mBluetoothGatt;
            gatt.disconnect();
            // The state is torn down synchronously here. When Android later reports the disconnect
            // for this gatt, mBluetoothGatt no longer matches it, so the callback only closes it
            // again.
            if (mBluetoothGatt == gatt) {
                connectionEnded(gatt);
            }
        }
    }

    /**
     * Queues a write of data to the characteristic; the service may be null, then every service is
     * searched for the characteristic.
     */
    public boolean writeCharacteristics(final byte[] data, final UUID service, final UUID characteristic) {
        // The characteristic is looked up at queue time, so a missing one fails at once with
        // false; the write itself runs when the queue reaches it.
        final BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(service, characteristic);
        if (gattCharacteristic == null) {
            log.debug("writeCharacteristics--> characteristic not found : " + characteristic);
            return false;
        }
        enqueue(new GattOperation() {
            @Override
            public boolean start() {
                log.debug("write--> " + characteristic + " : " + BleUtilities.bytesToHex(data));
                // Characteristics with PROPERTY_WRITE are written with response, and all others
                // without.
                gattCharacteristic.setWriteType((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                        ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                // The value is set just before the write rather than at queue time, so two queued
                // writes to the same characteristic never overwrite each other's data.
                gattCharacteristic.setValue(data);
                // Returns false when the link is gone or Android refuses the request;
                // nextOperation then moves on without waiting.
                return mBluetoothGatt != null && mBluetoothGatt.writeCharacteristic(gattCharacteristic);
            }
        });
        return true;
    }

    public boolean writeCharacteristic(UUID characteristic, byte[] data) {
        return writeCharacteristics(data, null, characteristic);
    }

    /**
     * Queues a read of the characteristic; the value is handled like a notification of it.
     */
    public boolean readCharacteristic(UUID characteristic) {
        // The read goes through the same queue. Its value reaches dataReceived only when the read
        // succeeded on the current link.
        final BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(null, characteristic);
        if (gattCharacteristic == null) {
            return false;
        }
        enqueue(new GattOperation() {
            @Override
            public boolean start() {
                return mBluetoothGatt != null && mBluetoothGatt.readCharacteristic(gattCharacteristic);
            }
        });
        return true;
    }

    public boolean hasCharacteristic(UUID characteristic) {
        return findCharacteristic(null, characteristic) != null;
    }

    /**
     * Acknowledges a packet of the BF700/BF800/SBF70 protocol: the start byte, 0xF1, then the
     * command and the two counter bytes of the packet received.
     */
    public void send_acknowledgement(byte[] received) {
        if (received == null || received.length < 4) {
            return;
        }
        // Example: a received packet A0 B1 C2 D3 … is acknowledged with A0 F1 B1 C2 D3; bytes
        // after the fourth are not echoed.
        byte[] acknowledgement = {received[0], (byte) 0xF1, received[1], received[2], received[3]};
        writeCharacteristics(acknowledgement, SCALE_SERVICE, SCALE_CHARACTERISTIC);
    }

    private BluetoothGattCharacteristic findCharacteristic(UUID service, UUID characteristic) {
        // Before connect or after connectionEnded nothing can be found, so writes and reads are
        // refused with false.
        if (mBluetoothGatt == null) {
            return null;
        }
        // The named service is tried first. When it is null or lacks the characteristic, the first
        // service that has it, in the order getServices returns, is used instead.
        if (service != null) {
            BluetoothGattService gattService = mBluetoothGatt.getService(service);
            if (gattService != null && gattService.getCharacteristic(characteristic) != null) {
                return gattService.getCharacteristic(characteristic);
            }
        }
        for (BluetoothGattService gattService : mBluetoothGatt.getServices()) {
            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristic);
            if (gattCharacteristic != null) {
                return gattCharacteristic;
            }
        }
        return null;
    }

    /**
     * Adds the operation to the tail and starts it at once when nothing else is running.
     */
    private void enqueue(GattOperation operation) {
        mOperations.add(operation);
        nextOperation();
    }

    private void nextOperation() {
        // An operation whose start returns false expects no callback, so the loop goes straight on
        // to the next one. One that returns true leaves mOperationRunning set until operationDone.
        while (!mOperationRunning && !mOperations.isEmpty()) {
            GattOperation operation = mOperations.poll();
            mOperationRunning = true;
            if (!operation.start()) {
                mOperationRunning = false;
            }
        }
    }

    /**
     * Called on the main thread from the write, read and descriptor callbacks, so the next queued
     * request starts from inside that callback.
     */
    private void operationDone() {
        mOperationRunning = false;
        nextOperation();
    }

    private void enableNotification(final BluetoothGattCharacteristic characteristic) {
        enqueue(new GattOperation() {
            @Override
            public boolean start() {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                // Without a client characteristic configuration descriptor there is nothing to
                // write, so the characteristic is skipped and no callback is awaited.
                if (mBluetoothGatt == null || descriptor == null
                        || !mBluetoothGatt.setCharacteristicNotification(characteristic, true)) {
                    return false;
                }
                // Indication is chosen when the characteristic offers it, and notification
                // otherwise; onDescriptorWrite then ends the operation.
                descriptor.setValue((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                        ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return mBluetoothGatt.writeDescriptor(descriptor);
            }
        });
    }

    private void servicesDiscovered() {
        // Only the SUBSCRIBED characteristics this device actually has get a descriptor write, and
        // each may be found in any service.
        for (UUID uuid : SUBSCRIBED) {
            BluetoothGattCharacteristic characteristic = findCharacteristic(null, uuid);
            if (characteristic != null) {
                enableNotification(characteristic);
            }
        }
        // Queued last, so deviceReady runs only after every descriptor write has completed. It
        // returns false because no GATT callback follows. Writes that deviceReady queues from
        // inside start wait, because mOperationRunning is still set then; they run in order once
        // it returns.
        enqueue(new GattOperation() {
            @Override
            public boolean start() {
                deviceReady();
                return false;
            }
        });
    }

    /**
     * Runs once the notifications are on: tells the callbacks that the device can be talked to.
     */
    private void deviceReady() {
        if (mDevice == null) {
            return;
        }
        String name = mDevice.getName();
        String address = mDevice.getAddress();
        log.debug("deviceReady--> " + name + " : " + mKind);
        switch (mKind) {
            case SBF72:
            case SBF73:
                // The static flag is raised only now, once the notifications are on, not when the
                // link first came up.
                if (mKind == DeviceKind.SBF72) {
                    isSBF72Connected = true;
                } else {
                    isSBF73Connected = true;
                }
                mScaleCallbacks.connectDevice(name, address, BleConstants.STATE_CONNECTED);
                // An unbonded scale is asked to bond, and mBondReceiver reports
                // deviceBondedSuccessfully once the bond is made. Either way, the bonded callback
                // comes from exactly one of these two places.
                if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    mScaleCallbacks.deviceBondedSuccessfully();
                } else {
                    mDevice.createBond();
                }
                break;
            case BF800_SCALE:
                // the scale announces itself with its ready packet
                mScaleCallbacks.connectionStatus(name, address, BleConstants.STATE_CONNECTED);
                break;
            case SBM67:
            case SBM37:
            case SBC53:
            case BLOOD_PRESSURE:
                // Blood pressure devices are not asked to bond here. The bonded callback fires now
                // only if a bond already exists; otherwise it comes from mBondReceiver if a bond
                // forms later.
                mApiCallBacks.onBpDeviceConnected(mDevice);
                if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    mBloodPressureCallbacks.onBloodPressureDeviceBonded();
                }
                break;
            case GLUCOSE:
                if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    mGlucoseCallbacks.onGlucoseDeviceBonded();
                }
                // number of stored records, then all records
                writeCharacteristic(GLUCOSE_RECORD_ACCESS_CONTROL, new byte[]{0x04, 0x01});
                // The queue sends the count request first. Its 0x05 answer and the final 0x06
                // response both arrive in glucoseRecordAccessResponse.
                writeCharacteristic(GLUCOSE_RECORD_ACCESS_CONTROL, new byte[]{0x01, 0x01});
                break;
            case ACTIVITY_SENSOR:
                mApiCallBacks.onAsDeviceConnected(mDevice);
                break;
            default:
                break;
        }
    }

    private void dataReceived(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Empty values are dropped, which also guarantees that value[0] exists for every branch
        // below.
        if (value == null || value.length == 0 || mDevice == null) {
            return;
        }
        UUID uuid = characteristic.getUuid();
        String name = mDevice.getName();
        log.debug("dataReceived--> " + uuid + " : " + BleUtilities.bytesToHex(value));
        if (SCALE_CHARACTERISTIC.equals(uuid)) {
            // One device name, compared case-insensitively, takes the parseDataForGS485 path;
            // every other name on this characteristic takes parseData.
            if (BleConstants.SANITAS_SBF70.equalsIgnoreCase(name)) {
                mScaleUtilities.parseDataForGS485(gatt, value, mAdvertisementByte);
            } else {
                mScaleUtilities.parseData(gatt, value, mAdvertisementByte);
            }
        } else if (WEIGHT_MEASUREMENT.equals(uuid) || BODY_COMPOSITION_MEASUREMENT.equals(uuid)) {
            // Weight and body composition arrive as separate notifications in either order and are
            // paired into one package, stamped with the time the first half arrived. Example:
            // weight then body composition delivers one package, while weight, weight, body
            // composition delivers one package holding the second weight.
            if (mPendingPackage == null) {
                mPendingPackage = new ReceivedMeasurementPackage();
                mPendingPackage.receivedTimeStamp = new java.util.Date();
            }
            if (WEIGHT_MEASUREMENT.equals(uuid)) {
                mPendingPackage.weightMeasurementData = value;
            } else {
                mPendingPackage.bodyCompositionData = value;
            }
            if (mPendingPackage.weightMeasurementData != null && mPendingPackage.bodyCompositionData != null) {
                ArrayList<ReceivedMeasurementPackage> measurements = new ArrayList<>();
                measurements.add(mPendingPackage);
                mPendingPackage = null;
                mScaleCallbacks.receivedMeasurement(measurements, name);
            }
        } else if (USER_CONTROL_POINT.equals(uuid)) {
            // response: 0x20, the request op code, the result, then op-specific values
            if ((value[0] & 0xFF) == 0x20 && value.length >= 3) {
                // The result byte is value[2]; the whole response is passed along for the
                // op-specific values.
                mScaleCallbacks.receiveUCPCodeResponse(value[2] & 0xFF, value, name);
            }
        } else if (SBF72_USER_LIST.equals(uuid)) {
            // 0 = one user record, 1 = end of the list, 2 = no user on the scale
            if (value[0] == 0x00) {
                // Each record is kept as the whole notification, leading 0 included.
                mUserRecords.add(value);
            } else {
                // Any code other than 0 closes the list, so a 2 delivers size 0 and an empty list.
                // Copying before the clear keeps the callback's list apart from the next round.
                ArrayList<byte[]> records = new ArrayList<>(mUserRecords);
                mUserRecords.clear();
                mScaleCallbacks.getUserListData(records.size(), records, name);
            }
        } else if (SBF72_SCALE_SETTING.equals(uuid)) {
            mScaleCallbacks.getScaleSetting(value, name);
        } else if (BATTERY_LEVEL.equals(uuid)) {
            // Only the level byte is known here, so the other status fields are passed as zeros
            // and false.
            mScaleCallbacks.didGetScaleStatusWithBatteryLevel(name, value[0] & 0xFF, 0, 0, 0, false, false, false, 0);
        } else if (BLOOD_PRESSURE_MEASUREMENT.equals(uuid)) {
            // The device kind, not the characteristic, picks the parser. A measurement counts as
            // new only when the list grew during this parse, and then only the last element is
            // reported.
            int before = bloodPressureMeasurements.size();
            switch (mKind) {
                case SBM67:
                    mBloodPressureUtilities.parseDataForSBM67(gatt, value);
                    break;
                case SBM37:
                    mBloodPressureUtilities.parseDataForSBM37(gatt, value);
                    break;
                case SBC53:
                    mBloodPressureUtilities.parseDataForSBC53(gatt, value);
                    break;
                default:
                    mBloodPressureUtilities.parseData(gatt, value);
                    break;
            }
            if (bloodPressureMeasurements.size() > before) {
                mBloodPressureCallbacks.onBloodPressureMeasurementRead(bloodPressureMeasurements.get(bloodPressureMeasurements.size() - 1));
            }
        } else if (GLUCOSE_MEASUREMENT.equals(uuid)) {
            // The device address travels with each glucose record.
            mGlucoseUtilities.parseGlucoseMeasurementData(gatt, value, mDevice.getAddress());
        } else if (GLUCOSE_MEASUREMENT_CONTEXT.equals(uuid)) {
            mGlucoseUtilities.parseGlucoseMeasurementContextData(gatt, value);
        } else if (GLUCOSE_RECORD_ACCESS_CONTROL.equals(uuid)) {
            glucoseRecordAccessResponse(value);
        } else if (PULSE_OXIMETER_READ.equals(uuid)) {
            // Nothing is parsed per notification; the bytes only accumulate until connectionEnded.
            mPulseOximeterBytes.write(value, 0, value.length);
        } else if (ACTIVITY_USER_SETTING.equals(uuid) && value.length >= 2 && value[1] == BleConstants.STATUS_SUCCESS) {
            if (value[0] == AS_USER_SETTINGS) {
                mActivitySensorCallbacks.didSettingWrittenSuccessfully();
            } else if (value[0] == AS_ALARM) {
                mActivitySensorCallbacks.didAlarmSetSuccessfully();
            }
        } else if (ACTIVITY_HISTORY.equals(uuid) && value.length > 7) {
            activityRecordReceived(value);
        }
    }

    /**
     * The start of an activity sensor history record (bytes 1 to 6: year uint16, month, day, hour,
     * minute).
     */
    public static Calendar activityRecordStart(byte[] record) {
        Calendar start = Calendar.getInstance();
        // clear drops the current time, so seconds and milliseconds are zero. The month byte is
        // 1-based while Calendar months are 0-based, hence the minus one: a month byte of 3
        // becomes Calendar month 2, which is March. The year is byte 1 plus byte 2 shifted left by
        // eight.
        start.clear();
        start.set((record[1] & 0xFF) | ((record[2] & 0xFF) << 8), (record[3] & 0xFF) - 1, record[4] & 0xFF,
                record[5] & 0xFF, record[6] & 0xFF);
        return start;
    }

    /**
     * Keeps a steps record as it is; the slots of a sleep record go to the night they belong to,
     * the day it ends on (a night runs from noon to noon).
     */
    private void activityRecordReceived(byte[] record) {
        // Both collections are empty only before the first record of a connection, so
        // onStartReadingSleepData fires once, whichever record type comes first.
        if (mStepRecords.isEmpty() && mSleepSlots.isEmpty()) {
            mActivitySensorCallbacks.onStartReadingSleepData();
        }
        if (record[0] == AS_STEPS_RECORD) {
            mStepRecords.add(record);
        } else if (record[0] == AS_SLEEP_RECORD) {
            // These fixed-width text keys make the TreeMaps sort days and slots in time order.
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            SimpleDateFormat slotFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            Calendar slot = activityRecordStart(record);
            // Each byte from index 7 on is one slot, and the slot time advances by
            // ACTIVITY_TIMESLOT minutes per byte, so a record of 7 + n bytes covers n slots.
            for (int i = 7; i < record.length; i++) {
                Calendar night = (Calendar) slot.clone();
                // Shifting by 12 hours files a slot under the day its night ends on. A slot at
                // 23:30 moves to 11:30 the next day and belongs there; one at 11:00 moves to 23:00
                // the same day. A night therefore runs from 12:00 to 11:59 the next day.
                night.add(Calendar.HOUR_OF_DAY, 12);
                String day = dayFormat.format(night.getTime());
                if (!mSleepSlots.containsKey(day)) {
                    mSleepSlots.put(day, new TreeMap<String, Integer>());
                }
                // If a slot time is already present, for example from an overlapping record, the
                // later value overwrites it.
                mSleepSlots.get(day).put(slotFormat.format(slot.getTime()), record[i] & 0xFF);
                slot.add(Calendar.MINUTE, BleConstants.ACTIVITY_TIMESLOT);
            }
        }
    }

    /**
     * Record access control point: 0x05 = number of stored records (uint16, little endian),
     * 0x06 = response code for a request (request op code, result; 1 = success, 6 = no records).
     */
    private void glucoseRecordAccessResponse(byte[] value) {
        if (value[0] == 0x05 && value.length >= 4) {
            // Example: bytes 05 00 0A 01 give 0x0A | 0x01 << 8 = 266 records.
            mGlucoseCallbacks.onGlucoseMeasurementCountReceived((value[2] & 0xFF) | ((value[3] & 0xFF) << 8));
        } else if (value[0] == 0x06 && value.length >= 4 && value[2] == 0x01) {
            mGlucoseTransferCompleted = true;
            mGlucoseCallbacks.onGlucoseDataTransferCompleted(new HashMap<>(glucoseMeasurementsList),
                    new HashMap<>(glucoseMeasurementContextMap), value[3] == 0x01 || value[3] == 0x06);
        }
    }

    private void characteristicWritten(BluetoothGattCharacteristic characteristic, int status) {
        if (mDevice == null) {
            return;
        }
        UUID uuid = characteristic.getUuid();
        String name = mDevice.getName();
        // The result is matched by UUID. Only the take-measurement and scale-setting branches look
        // at the status, and take-measurement passes any GATT failure on as 3. The other branches
        // report success whenever the write callback arrives.
        if (SBF72_TAKE_MEASUREMENT.equals(uuid)) {
            mScaleCallbacks.takeMeasurementResponse(status == BluetoothGatt.GATT_SUCCESS ? BleConstants.STATUS_SUCCESS : 3, name);
        } else if (SBF72_INITIALS.equals(uuid)) {
            mScaleCallbacks.writeInitialsSuccessfully();
        } else if (DATABASE_CHANGE_INCREMENT.equals(uuid)) {
            mScaleCallbacks.writeDataSuccess(name);
        } else if (CURRENT_TIME.equals(uuid)) {
            mScaleCallbacks.scaleAfterWriteTime(name);
        } else if (SBF72_SCALE_SETTING.equals(uuid)) {
            mScaleCallbacks.apiAcknowledgedCommand(status, status == BluetoothGatt.GATT_SUCCESS ? BleConstants.STATUS_SUCCESS : BleConstants.STATUS_UNKNOWN_ERROR);
        }
    }

    /**
     * Cleans up after the link went down and reports the end with what was read.
     */
    private void connectionEnded(BluetoothGatt gatt) {
        // The gatt is closed first in every case, even a stale one, so no connection handle is
        // left open.
        gatt.close();
        if (gatt != mBluetoothGatt) {
            return;
        }
        mBluetoothGatt = null;
        // Everything queued for this link is dropped, and the running flag is reset, so the next
        // connection's first request starts at once.
        mOperations.clear();
        mOperationRunning = false;
        mUserRecords.clear();
        mConnectionState = BleConstants.STATE_DISCONNECTED;
        BluetoothDevice device = mDevice;
        String name = device.getName();
        log.debug("connectionEnded--> " + name + " : " + mKind);
        switch (mKind) {
            case SBF72:
                isSBF72Connected = false;
                mScaleCallbacks.disconnectDeviceSBF72(true);
                break;
            case SBF73:
                isSBF73Connected = false;
                mScaleCallbacks.disconnectDeviceSBF73(true);
                break;
            case BF800_SCALE:
                mScaleCallbacks.didDisconnect(name, device.getAddress(), 0);
                break;
            case SBM67:
            case SBM37:
            case SBC53:
            case BLOOD_PRESSURE:
                BleConstants.SHCBluetoothDevice type = new BleConstants.SHCBluetoothDevice();
                type.deviceName = name;
                type.deviceMacAddress = device.getAddress();
                // A copy is handed over and the shared list cleared, so later connections cannot
                // change what the callback received.
                ArrayList<BloodPressureMeasurement> measurements = new ArrayList<>(bloodPressureMeasurements);
                bloodPressureMeasurements.clear();
                mApiCallBacks.onBpDeviceDisconnected(device, type, measurements);
                break;
            case GLUCOSE:
                // When the record access response never signalled completion, what arrived is
                // reported with false, so the glucose callbacks hear of the end even if the link
                // drops mid-transfer.
                if (!mGlucoseTransferCompleted) {
                    mGlucoseCallbacks.onGlucoseDataTransferCompleted(new HashMap<>(glucoseMeasurementsList),
                            new HashMap<>(glucoseMeasurementContextMap), false);
                }
                break;
            case PULSE_OXIMETER:
                if (mPulseOximeterBytes.size() > 0) {
                    // The public poMeasurements list is replaced, not appended to. No callback is
                    // made, so readers fetch the result from the field.
                    poMeasurements = new PulseOximeterUtilities().getModelData(mPulseOximeterBytes.toByteArray());
                    mPulseOximeterBytes.reset();
                }
                break;
            case ACTIVITY_SENSOR:
                // Nothing is reported when no history arrived, but onAsDeviceDisconnected always
                // fires.
                if (!mStepRecords.isEmpty() || !mSleepSlots.isEmpty()) {
                    mActivitySensorCallbacks.didGetStepData(mStepRecords.toArray(new byte[0][]));
                    mActivitySensorCallbacks.didGetSleepMeasurements(new TreeMap<>(mSleepSlots));
                    mActivitySensorCallbacks.onStopReadingSleepData();
                    mStepRecords.clear();
                    mSleepSlots.clear();
                }
                mApiCallBacks.onAsDeviceDisconnected();
                break;
            default:
                break;
        }
        // Runs for every device kind, after the kind-specific reports.
        mDeviceListener.onDeviceDisconnected(device);
    }

    /**
     * Each callback hands its work to the main thread. Connection and discovery results are always
     * posted; the others go through runOnMain.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    log.debug("onConnectionStateChange--> status : " + status + ", newState : " + newState);
                    // A callback for a link that is no longer current only closes that link.
                    if (gatt != mBluetoothGatt) {
                        gatt.close();
                    } else if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        mConnectionState = BleConstants.STATE_CONNECTED;
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                        connectionEnded(gatt);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A failed discovery leaves the link up with no notifications and no
                    // deviceReady.
                    if (gatt == mBluetoothGatt && status == BluetoothGatt.GATT_SUCCESS) {
                        servicesDiscovered();
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    // Ends the queued descriptor write whatever its status, so a failed
                    // subscription does not stall the queue.
                    operationDone();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    // The write result is reported before the next queued request starts.
                    characteristicWritten(characteristic, status);
                    operationDone();
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // Both this value-carrying overload and the older one, which reads
            // characteristic.getValue(), lead to the same handler.
            characteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            characteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            characteristicChanged(gatt, characteristic, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            characteristicChanged(gatt, characteristic, characteristic.getValue());
        }
    };

    private void characteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, byte[] value, final int status) {
        // The value is copied here on the callback thread, so a later change to the
        // characteristic's value cannot alter what the posted runnable parses.
        final byte[] copy = value == null ? null : Arrays.copyOf(value, value.length);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (status == BluetoothGatt.GATT_SUCCESS && gatt == mBluetoothGatt) {
                    dataReceived(gatt, characteristic, copy);
                }
                // Runs even for a failed or stale read, so the queue keeps moving.
                operationDone();
            }
        });
    }

    private void characteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, byte[] value) {
        final byte[] copy = value == null ? null : Arrays.copyOf(value, value.length);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Notifications are not queue operations, so there is no operationDone here.
                if (gatt == mBluetoothGatt) {
                    dataReceived(gatt, characteristic, copy);
                }
            }
        });
    }

    /**
     * GATT callbacks come on a binder thread; the engine's state is only touched on the main thread.
     */
    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    private void registerBondReceiver() {
        // Registered on the first connect and left in place; later connects reuse the same
        // receiver.
        if (mBondReceiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // From API 33 the receiver is registered with an explicit export flag; earlier releases
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(mBondReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mBondReceiver, filter);
        }
        mBondReceiverRegistered = true;
    }

    private final BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Bond broadcasts for every device arrive here; only those matching the current
            // device's address are acted on.
            if (device == null || mDevice == null || !device.getAddress().equals(mDevice.getAddress())) {
                return;
            }
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            int previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
            log.debug("bondStateChanged--> " + device.getAddress() + " : " + previous + " -> " + state);
            // Bond reports by kind mirror deviceReady, and other kinds get nothing.
            if (state == BluetoothDevice.BOND_BONDED) {
                switch (mKind) {
                    case SBF72:
                    case SBF73:
                        mScaleCallbacks.deviceBondedSuccessfully();
                        break;
                    case GLUCOSE:
                        mGlucoseCallbacks.onGlucoseDeviceBonded();
                        break;
                    case SBM67:
                    case SBM37:
                    case SBC53:
                    case BLOOD_PRESSURE:
                        mBloodPressureCallbacks.onBloodPressureDeviceBonded();
                        break;
                    default:
                        break;
                }
            } else if (state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDING) {
                BleUtilities.alertOnBondNone(mContext, device, log);
            }
        }
    };
}
