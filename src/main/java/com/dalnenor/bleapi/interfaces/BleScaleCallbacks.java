/*
 * Callback contract a scale client implements to receive what the scale layer reports: discovery,
 * connection and pairing state, battery and status readings, live and finished weight
 * measurements, user records, command acknowledgements and scale settings. Most callbacks carry a
 * device address or id string identifying the scale concerned. Several callbacks pass arrays
 * alongside a separate count argument.
 */
package com.dalnenor.bleapi.interfaces;

import android.bluetooth.BluetoothDevice;

import com.dalnenor.bleapi.ReceivedMeasurementPackage;

import java.util.ArrayList;

public interface BleScaleCallbacks {
    /**
     * Battery level plus a fixed set of status values and flags, all tied to one device address.
     */
    void didGetScaleStatusWithBatteryLevel(String mDeviceAddress, float batteryLevel, float statusValue1, float statusValue2, int statusValue3, boolean statusFlag1, boolean statusFlag2, boolean statusFlag3, int statusValue4);

    void updateConnectedDeviceRSSI(String mDeviceAddress, int rssiDevice);

    /**
     * Delivers a single byte at a time together with an int count.
     */
    void onIncomingData(byte incomingData, int incomingDataCount);

    /**
     * User entries arrive as a list of raw byte arrays plus a separate userCount.
     */
    void getUserListData(int userCount, ArrayList<byte[]> userInfoArgs, String mDeviceAddress);

    void serviceStatus(boolean serviceConnected);

    void onShowConsentCode(int consentCode);

    void scanTimeOut();

    void getScaleSetting(byte[] settingValues, String mDeviceAddress);

    void scaleFound(String deviceName, String mDeviceAddress, int deviceClass);

    /**
     * Reports a found device with three separate name-match flags, leaving the implementer to
     * choose which kind of match to accept.
     */
    void scaleFoundWithname(BluetoothDevice device, boolean nameMatches, boolean lowerCaseNameMatches, boolean nameContained, int deviceType, boolean apiDevice, int unknownType);

    void applyDisconnect();

    /**
     * Carries info and extra bytes alongside two strings, an error code and the device name.
     */
    void getScaleInfo(byte[] infoBytes, byte[] extraBytes, String mDeviceAddress, int errorCode, String infoText, String extraText, String deviceName);

    void connectDevice(String mBluetoothDeviceName, String mDeviceAddress, int state);

    void deviceBondedSuccessfully();

    void isNeedToResetScale();

    /**
     * Live weight comes with a stability flag; weight is a double here and in the measurement
     * callbacks, while body-composition values are floats.
     */
    void didGetLiveWeight(String tmpAddress, double liveWeight, boolean isLiveWeightStable);

    /**
     * Carries weight, impedance and body-composition values for one timestamp, plus an end
     * timestamp and an error code that the assign callback below lacks.
     */
    void didFinishMeasurementOnTimestamp(String deviceId, long tmpTimeStamp, double tmpWeight, int tmpImpedance, float tmpBMI, float tmpBodyFat, float tmpWater, float tmpMuscle, float tmpBone, int tmpIndex, int tmpGender, long endTimeStamp, int error);

    void didAssignMeasurementFromtimeStamp(String deviceId, long tmpTimeStamp, double tmpWeight, int tmpImpedance, float tmpBMI, float tmpBodyFat, float tmpWater, float tmpMuscle, float tmpBone, int tmpIndex, int tmpGender);

    void connectionStatus(String deviceName, String deviceAddress, int state);

    void didConnect(String mBluetoothDeviceName, String mDeviceAddress, int state);

    void didDisconnect(String mBluetoothDeviceName, String mDeviceAddress, int configProfileId);

    void pairingCompletedForScale(String deviceName, String deviceAddress, int state);

    void scaleAcknowledgedCommand(String deviceId, int packStatus, int status);

    void scaleAfterWriteTime(String deviceId);

    void takeMeasurementResponse(int packStatus, String deviceId);

    void apiAcknowledgedCommand(int packStatus, int status);

    void didGetRemoteTimeStamp(long timeStamp);

    void didGetUserWithStatus(int deviceId, long tmpFrom, double height, float age);

    /**
     * Unknown measurements come as arrays of ids, timestamps, weights and impedances, with count
     * passed separately from the array lengths.
     */
    void didGetUnknownMeasurementsIDs(String deviceId, int[] tmpMeasurementID, long[] tmpTimeStamp, double[] tmpWeight, int[] tmpImpedance, int count);

    void didGetUserInfoOfInitials(String deviceId, String tmpInitials, int[] tmpIndexes, int count, char userChar, int value1, int value2);

    /**
     * Same fields as the single-measurement callbacks, but one array per field and a shared count.
     */
    void didGetUserMeasurementsTimeStamps(String deviceId, long[] tmpTS, double[] tmpWeight, int[] tmpImpedance, float[] tmpBMI, float[] tmpBodyFat, float[] tmpWater, float[] tmpMuscle, float[] tmpBone, int[] tmpIndex, int[] tmpGender, int count);

    /**
     * Unlike most callbacks here, the device id is an int, as it also is in getDbIncrement and
     * didGetUserWithStatus.
     */
    void createUserResponse(int packStatus, int userId, int deviceId, String values);

    void getDbIncrement(String value, int deviceId);

    /**
     * @param deviceID
     */
    void userDeleteFromScaleResponse(String deviceID);

    /**
     * scale acknowledgment for write initials callback
     */
    void writeInitialsSuccessfully();

    void writeDataSuccess(String deviceID);

    void userSettingsWrittenAsNewFlow();

    /**
     * Users arrive as timestamp and initials arrays, plus userCount and a status.
     */
    void didGetUUIDsListOfUsers(String deviceId, long[] tmpTimeStamp,
                                String[] tmpInitials, int userCount, int status);

    void receiveUCPCodeResponse(int responseValue, byte[] responseValues, String deviceId);

    void didGetTrustedListOfNames(String[] trustedDeviceNames, String[] devices, int recordCount);

    void didGetModuleVersion(String deviceId, int version);

    void didGetScaleSleepWithStatus(String deviceId, boolean status);

    void didGetTxPower(int txPower);

    void didGetSlowAdvertisementInterval(int interval);

    /**
     * Measurements arrive batched as a list of ReceivedMeasurementPackage objects with the device
     * id.
     */
    void receivedMeasurement(ArrayList<ReceivedMeasurementPackage> measurements, String deviceID);

    /**
     * Separate disconnect callbacks exist for SBF72 and SBF73, each given a boolean about its own
     * service.
     */
    void disconnectDeviceSBF72(boolean mBleService);

    void disconnectDeviceSBF73(boolean mSBF73BleService);
}
