/*
 * Holds process-wide BLE state and lookup tables as static members: connection flags and counters,
 * model-name strings, status codes, and a registry of added devices. The registry keeps two
 * parallel lists: the BluetoothDevice objects, and SHCBluetoothDevice copies of their name and
 * MAC. dynamicDeviceList wraps both lists so that checkAndGetForAddedDevice can read the devices
 * at index 0 and the copies at index 1. checkAndAddAddedDevice appends to both lists.
 * checkAndRemoveAddedDevice drops one entry by MAC and rebuilds the copies. A lookup by GATT
 * connection only runs for devices that report no name.
 */
package com.dalnenor.bleapi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import java.util.ArrayList;

public class BleConstants {

    /**
     * Mutable static flags and counters shared by every user of the class; nothing in this class
     * reads or resets them, so their values persist until other code assigns them.
     */
    public static boolean isPrimaryProcessFinish = true;
    public static boolean shouldWriteUserDataWhenPrimaryProcessRunning = false;
    public static boolean mIsAllInfoReceived = false;
    public static boolean mIsScaleConnected = false;
    public static boolean mIsBPDeviceConnected = false;
    public static boolean mIsDeviceConnected = false;
    public static boolean mIsAS80Connected = false;
    public static boolean mIsGlucoseDeviceConnected = false;
    public static boolean mIsPO60DeviceConnected = false;
    public static boolean isBloodPressureDataTransferCompletedAndDisConnect = false;
    public static int currentScaleOperation = 0;
    public static long lastConnectionTimeStamp = 0;
    public static int connectedDevices = 0;

    public static String connectedDeviceName = "";

    /**
     * Result codes for creating a user slot, numbered 0 to 3.
     */
    public static final int USER_CREATION_SUCCESS = 0;
    public static final int USER_CREATION_NO_MORE_SLOTS = 1;
    public static final int USER_CREATION_SAME_UUID = 2;
    public static final int USER_CREATION_SAME_INITIALS = 3;

    public static String lastConnectSBF72UUId = "";
    public static String lastConnectSBF73UUId = "";

    public static final String NAME = "name";
    public static final String UUID = "uuid";
    public static final String BM75 = "BM75";
    public static final String SAS75 = "SAS75";
    public static final String SBM67 = "SBM67";
    public static final String SBM67_New = "SBM67";
    public static final String SBF72 = "SBF72";
    public static final String SBF73 = "SBF73";
    public static final String OBBETIA_BM57 = "BM57";
    public static final String OBBETIA_BC57 = "BC57";
    public static final String OBBETIA_BM85 = "Obbetia BM85";
    public static final String OBBETIA_BM77 = "BM77";
    public static final String OBBETIA_BC85 = "BC85";
    public static final String SANITAS_SBC53 = "SBC53";
    public static final String SANITAS_SBM37 = "Sanitas SBM37";
    public static final String SANITAS_SBM67 = "BPM Smart";
    public static final String SANITAS_SBF72 = "SBF72";
    public static final String SANITAS_SBF73 = "SBF73";
    public static final String SANITAS_SBF70 = "SANITAS SBF70";
    public static final String PO60 = "PO60";

    public static final String SBC53 = "SBC53";
    public static final String SBM37 = "SBM37";
    public static final String SBF70 = "SBF70";





    /**
     * Connection state codes, numbered 0 to 2.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int ACTIVITY_TIMESLOT = 0x0a;
    public static final int ACTIVITY_DEEPSLEEP = 0x10;
    public static final int ACTIVITY_LIGHTSLEEP = 0x20;


    //Response Statuses
    public static final int STATUS_NEED_TO_CALL = 0;
    public static final int STATUS_NOT_NEED_TO_CALL = 1;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_GATT_DEACTIVATED = 2;
    public static final int STATUS_ACTIVE_CONNECTION_EXISTS = 3;
    public static final int STATUS_NO_CONNECTION_EXISTS = 4;
    public static final int STATUS_SCANNING_DISABLED = 5;
    public static final int STATUS_UUID_NOT_TURSTED = 6;

    public static final int STATUS_CONNECTION_COMPLETED = 7;
    public static final int STATUS_CONNECTION_FAILED = 8;
    public static final int STATUS_DISCONNECTION_COMPLETED = 9;
    public static final int STATUS_DISCONNECTION_FAILED = 10;
    public static final int STATUS_PIN_ACCEPTED = 11;
    public static final int STATUS_PIN_REJECTED = 12;
    public static final int STATUS_PAIRING_TIMEDOUT = 13;
    public static final int STATUS_TRUSTED_LIST_FULL = 14;
    public static final int STATUS_UNKNOWN_ERROR = 15;
    public static final boolean DEBUG_MODE = true;
    public static final int TRUSTED_DEVICE_LIMIT = 50;

    public static final int SECOND = 1000;
    public static final String UNKNOWN_SERVICE = "Unknown Service";

    /**
     * Each constant carries an int code returned by getMode: BACKGROUND_OR_TAKE_MEASUREMENT gives
     * 0 and OTHER gives 1.
     */
    public static enum SCALE_DATA_TRANSFER_MODE {
        BACKGROUND_OR_TAKE_MEASUREMENT(0),
        OTHER(0x01);

        private int mode;

        SCALE_DATA_TRANSFER_MODE(int code) {
            mode = code;
        }

        public int getMode() {
            return mode;
        }
    }

    //for scale setting
    public static final int SCALE_UNIT_KG = 0x0001;
    /**
     * Together with the kilogram code 1, pound 2 and stone 4 each occupy a distinct single bit.
     */
    public static final int SCALE_UNIT_POUND = 0x0002;
    public static final int SCALE_UNIT_STONE = 0x0004;

    /**
     * These three lists are never created in this class and stay null until other code assigns
     * them.
     */
    public static ArrayList<String> supportedActivityDevicesList;
    public static ArrayList<String> supportedBPDevicesList;
    public static ArrayList<String> supportedScaleDevicesList;


    /**
     * Returns the shared list itself, so callers see later changes made by
     * setPairingKeySupportDeviceList.
     */
    public static ArrayList<String> getPairingKeySupportDeviceList() {
        return pairingKeySupportDeviceList;
    }

    /**
     * Clearing first means repeated calls add no duplicates: the list always ends with exactly the
     * four model names SAS75, SBM67, SBF72 and SBF73, in that order.
     */
    public static void setPairingKeySupportDeviceList() {
        pairingKeySupportDeviceList.clear();
        pairingKeySupportDeviceList.add(SAS75);
        pairingKeySupportDeviceList.add(SBM67);
        pairingKeySupportDeviceList.add(SBF72);
        pairingKeySupportDeviceList.add(SBF73);
    }

    /**
     * Initialised when the class loads, before any static method can run, so the setter above can
     * use it even though it is declared later.
     */
    public static ArrayList<String> pairingKeySupportDeviceList = new ArrayList<>();


    /**
     * SHC_ADDED_DEVICES_LIST mirrors ADDED_DEVICES_LIST with name and MAC copies.
     * dynamicDeviceList holds references to these two lists rather than copies, so it always
     * reflects their current contents.
     */
    private static final ArrayList<Object> SHC_ADDED_DEVICES_LIST = new ArrayList<>();
    private static ArrayList<Object> ADDED_DEVICES_LIST = new ArrayList<>();
    private static ArrayList<ArrayList<Object>> dynamicDeviceList = new ArrayList<>();

    /**
     * Null devices are ignored. A device counts as already added only when both its MAC address
     * and its name match, with two null names counting as equal; a device with a known MAC but a
     * different name is added as a new entry.
     */
    public static void checkAndAddAddedDevice(BluetoothDevice device) {
        if (device != null) {
            // Skip devices already added with the same address and name
            for(Object deviceObj: ADDED_DEVICES_LIST) {
                BluetoothDevice dev = (BluetoothDevice)deviceObj;
                if (dev.getAddress().equals(device.getAddress()) && (dev.getName() == null
                        ? device.getName() == null : dev.getName().equals(device.getName()))) {
                    return;
                }
            }

            // Both lists grow together, keeping matching entries at the same index. Each new
            // device also appends both list references to dynamicDeviceList again, so after two
            // adds it holds four entries alternating between the two lists; index 0 and index 1
            // still point to the device list and the copy list.
            ADDED_DEVICES_LIST.add(device);
            SHCBluetoothDevice shcBluetoothDevice = new SHCBluetoothDevice();
            shcBluetoothDevice.deviceName = device.getName();
            shcBluetoothDevice.deviceMacAddress = device.getAddress();
            SHC_ADDED_DEVICES_LIST.add(shcBluetoothDevice);

            dynamicDeviceList.add(ADDED_DEVICES_LIST);
            dynamicDeviceList.add(SHC_ADDED_DEVICES_LIST);
        }

    }

    /**
     * Removes only the first entry whose MAC matches, ignoring the name. It then rebuilds the copy
     * list from the remaining devices so that both lists stay aligned by index.
     */
    public static void checkAndRemoveAddedDevice(BluetoothDevice device) {
        String macAddress = device.getAddress();
        for (int i=0; i<ADDED_DEVICES_LIST.size(); i++) {
            BluetoothDevice deviceObj = (BluetoothDevice)ADDED_DEVICES_LIST.get(i);
            String mac = deviceObj.getAddress();
            if (mac.equals(macAddress)) {
                ADDED_DEVICES_LIST.remove(i);
                break;
            }
        }

        SHC_ADDED_DEVICES_LIST.clear();
        for(Object obj: ADDED_DEVICES_LIST) {
            SHCBluetoothDevice shcBluetoothDevice = new SHCBluetoothDevice();
            BluetoothDevice deviceObj = (BluetoothDevice) obj;
            shcBluetoothDevice.deviceName = deviceObj.getName();
            shcBluetoothDevice.deviceMacAddress = deviceObj.getAddress();
            SHC_ADDED_DEVICES_LIST.add(shcBluetoothDevice);
        }

        // After a removal dynamicDeviceList holds at most two entries, ADDED_DEVICES_LIST
        // first, and an empty list is left out.
        if (dynamicDeviceList.size() > 0) {
            dynamicDeviceList.clear();
        }

        if (ADDED_DEVICES_LIST.size() > 0) {
            dynamicDeviceList.add(ADDED_DEVICES_LIST);
        }

        if (SHC_ADDED_DEVICES_LIST.size() > 0) {
            dynamicDeviceList.add(SHC_ADDED_DEVICES_LIST);
        }
    }

    /**
     * Looks the GATT device up only when it reports a null name and a non-null address, and only
     * after something has been added. Returns a list of single-element lists: first the matching
     * BluetoothDevice, then the matching SHCBluetoothDevice. For example, a nameless GATT device
     * with MAC AA:BB matched in both lists gives [[device],[copy]], and no match gives an empty
     * list; any failed precondition returns null instead.
     */
    public static ArrayList<ArrayList<Object>> checkAndGetForAddedDevice(BluetoothGatt gatt) {
        ArrayList<ArrayList<Object>> addedDeviceList = new ArrayList<>();

        if (gatt != null && gatt.getDevice() != null && gatt.getDevice().getName() == null
                && gatt.getDevice().getAddress() != null && dynamicDeviceList.size() > 0) {
            String devMacAdd = gatt.getDevice().getAddress();
            ArrayList<Object> addedDevices = dynamicDeviceList.get(0);
            BluetoothDevice savedDevObj = null;
            SHCBluetoothDevice savedShcDeviceObj = null;
            for(Object obj : addedDevices) {
                if (obj instanceof BluetoothDevice) {
                    savedDevObj = (BluetoothDevice)obj;
                    if(savedDevObj != null && savedDevObj.getAddress().equals(devMacAdd)) {
                        ArrayList<Object> tempList = new ArrayList<>();
                        tempList.add(savedDevObj);
                        addedDeviceList.add(tempList);
                        break;
                    }
                }
            }

            // Index 1 is read as the copy list, relying on the order in which the add and remove
            // methods fill dynamicDeviceList.
            ArrayList<Object> shcAddedDevices = dynamicDeviceList.get(1);
            for(Object obj : shcAddedDevices) {
                if (obj instanceof SHCBluetoothDevice) {
                    savedShcDeviceObj = (SHCBluetoothDevice)obj;

                    // Matches by MAC only, so the name stored in the copy plays no part in the
                    // lookup.
                    if(savedShcDeviceObj != null && savedShcDeviceObj.deviceMacAddress.equals(devMacAdd)) {
                        ArrayList<Object> tempList = new ArrayList<>();
                        tempList.add(savedShcDeviceObj);
                        addedDeviceList.add(tempList);
                        break;
                    }
                }
            }

            return addedDeviceList;
        }

        return null;
    }

    /**
     * Plain holder for a name and MAC taken from a BluetoothDevice; the name can be null when the
     * device reported none.
     */
    public static class SHCBluetoothDevice {
        public String deviceName;
        public String deviceMacAddress;
    }

}
