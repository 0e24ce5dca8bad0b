/*
 * Carries the state of one device–user link: database identifiers, pairing, trust and range flags,
 * radio readings such as RSSI and TX power, version and battery values, the last BF800 command
 * sent and received, the platform BluetoothDevice handle, and two lists, one of
 * DeviceClientDetails for users on the device and one of unknown ScaleMeasurement objects. Almost
 * every member is a plain field accessor with no checks. getUpdatedDate behaves like
 * getGlobalTime: it writes the current time into its field before returning it, so a value given
 * to its setter survives only until the next read. Ordering in sorted collections depends on the
 * GlobalTime strings being parseable.
 */
package com.obbetia.connect.healthmanager.core.json;

import android.bluetooth.BluetoothDevice;

import com.obbetia.connect.healthmanager.helperclasses.Constants;
import com.dalnenor.bleapi.enums.ReceivedBF800Command;
import com.dalnenor.bleapi.enums.SentBF800Command;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Model of one device paired with one user. Instances sort by the stored GlobalTime field.
 * getGlobalTime() overwrites that field with the current time on every call, so compareTo reads
 * the field directly.
 */
public class DeviceClientRelationship implements Comparable<DeviceClientRelationship>{

	/**
	 * getLogger runs once per instance because the field is not static; compareTo is the only user
	 * of the logger.
	 */
	private final Logger log = LoggerFactory.getLogger(DeviceClientRelationship.class);
	/**
	 * TAG is joined to log text with no separator, so compareTo entries begin
	 * "DeviceClientRelationshipcompareTo".
	 */
	private static final String TAG = "DeviceClientRelationship";

	private int ID;
	private int UserId;
	private int DeviceId;
	private int ActivityGrade;
	private int createUserStatus;
	private int unknownMeasurementCounts;
	private int Revision;
	private int UserOnDevice;
	private int RSSI;
	private int DeviceUnit;
	private int NoOfUsers;
	private int AdvPackagesTimeInterval;
	private int TXPower;
	private int UserDetactionLimits;
	private boolean measurementExists, PowerSavingMode;

	private boolean pairingBit, isTrusted, pairingCompleted;
	private boolean inRange;
	private boolean userExists;
	private boolean IsDeleted;
	private boolean IsNewRecord;
	private String CreatedDate;
	/**
	 * compareTo parses this string with the DF_YMDTHMSSS_DASH pattern, so any value stored through
	 * setGlobalTime must follow that pattern.
	 */
	private String GlobalTime;
	private String Source;
	private String optionalDeviceName;
	private String deviceName;
	private String UDID;
	private String time;
	private long lastFoundTime;
	private float scaleVersion;
	private float firmwareVersion;
	private float batteryLevel;
	private String UpdatedDate;
	private String DeletedDate;
	private String Initial;
	private String UpdatedSource;
	private boolean enable,checked;
	private SentBF800Command lastSendCommand;
	private ReceivedBF800Command lastReceivedCommand;
	/**
	 * Both lists start empty rather than null, so callers can add to them at once; the setters
	 * replace the list reference.
	 */
	private List<DeviceClientDetails> usersOnDevices = new ArrayList<DeviceClientDetails>();
	private List<ScaleMeasurement> unknownMeasurements = new ArrayList<ScaleMeasurement>();
	/**
	 * Stays null until setBluetoothDevice is called.
	 */
	private BluetoothDevice bluetoothDevice = null;

	public DeviceClientRelationship(){
	}

	public List<ScaleMeasurement> getUnknownMeasurements() {
		return unknownMeasurements;
	}

	public void setUnknownMeasurements(List<ScaleMeasurement> unknownMeasurements) {
		this.unknownMeasurements = unknownMeasurements;
	}

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
		this.bluetoothDevice = bluetoothDevice;
	}

	public int getId() {
		return ID;
	}
	public void setId(int id) {
		this.ID = id;
	}
	public int getUserId() {
		return UserId;
	}
	public void setUserId(int userId) {
		this.UserId = userId;
	}
	public int getDeviceId() {
		return DeviceId;
	}
	public void setDeviceId(int deviceId) {
		this.DeviceId = deviceId;
	}
	public int getActivityGrade() {
		return ActivityGrade;
	}
	public void setActivityGrade(int activityGrade) {
		this.ActivityGrade = activityGrade;
	}
	public int getCreateUserStatus() {
		return createUserStatus;
	}
	public void setCreateUserStatus(int createUserStatus) {
		this.createUserStatus = createUserStatus;
	}
	public int getUnknownMeasurementCounts() {
		return unknownMeasurementCounts;
	}
	public void setUnknownMeasurementCounts(int unknownMeasurementCounts) {
		this.unknownMeasurementCounts = unknownMeasurementCounts;
	}
	public int getRevision() {
		return Revision;
	}
	public void setRevision(int revision) {
		this.Revision = revision;
	}
	public int getUserOnDevice() {
		return UserOnDevice;
	}
	public void setUserOnDevice(int userOnDevice) {
		this.UserOnDevice = userOnDevice;
	}
	public int getRssi() {
		return RSSI;
	}

	public void setRssi(int rssi) {
		this.RSSI = rssi;
	}
	public float getScaleVersion() {
		return scaleVersion;
	}

	public void setScaleVersion(float scaleVersion) {
		this.scaleVersion = scaleVersion;
	}
	public float getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(float firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}
	public float getBetteryLevel() {
		return batteryLevel;
	}

	public void setBetteryLevel(float batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public int getDeviceUnit() {
		return DeviceUnit;
	}

	public void setDeviceUnit(int deviceUnit) {
		this.DeviceUnit = deviceUnit;
	}

	public int getNoOfUsers() {
		return NoOfUsers;
	}

	public void setNoOfUsers(int noOfUsers) {
		this.NoOfUsers = noOfUsers;
	}

	public int getAdvPackagesTimeInterval() {
		return AdvPackagesTimeInterval;
	}

	public void setAdvPackagesTimeInterval(int advPackagesTimeInterval) {
		this.AdvPackagesTimeInterval = advPackagesTimeInterval;
	}

	public int getTxPower() {
		return TXPower;
	}

	public void setTxPower(int txPower) {
		this.TXPower = txPower;
	}

	public int getUserDetectionLimits() {
		return UserDetactionLimits;
	}

	public void setUserDetectionLimits(int userDetectionLimits) {
		this.UserDetactionLimits = userDetectionLimits;
	}

	public boolean isMeasurementExists() {
		return measurementExists;
	}

	public void setMeasurementExists(boolean measurementExists) {
		this.measurementExists = measurementExists;
	}
	public boolean isPowerSavingMode() {
		return PowerSavingMode;
	}

	public void setPowerSavingMode(boolean powerSavingMode) {
		PowerSavingMode = powerSavingMode;
	}

	public boolean isPairingBit() {
		return pairingBit;
	}

	public void setPairingBit(boolean pairingBit) {
		this.pairingBit = pairingBit;
	}

	public boolean isTrusted() {
		return isTrusted;
	}

	public void setTrusted(boolean trusted) {
		isTrusted = trusted;
	}

	public boolean isPairingCompleted() {
		return pairingCompleted;
	}

	public void setPairingCompleted(boolean paringCompleted) {
		this.pairingCompleted = paringCompleted;
	}

	public boolean isInRange() {
		return inRange;
	}

	public void setInRange(boolean inRange) {
		this.inRange = inRange;
	}

	public boolean isUserExists() {
		return userExists;
	}

	public void setUserExists(boolean userExists) {
		this.userExists = userExists;
	}
	public boolean isIsDeleted() {
		return IsDeleted;
	}

	public void setIsDeleted(boolean isDeleted) {
		this.IsDeleted = isDeleted;
	}

	public boolean isIsNewRecord() {
		return IsNewRecord;
	}

	public void setIsNewRecord(boolean isNewRecord) {
		this.IsNewRecord = isNewRecord;
	}

	public String getCreatedTime() {
		return CreatedDate;
	}

	public void setCreatedTime(String createdTime) {
		this.CreatedDate = createdTime;
	}


	public String getGlobalTime() {
		// The fully qualified core.util Constants does the formatting while the imported
		// helperclasses Constants supplies the pattern; the package name tells the two same-named
		// classes apart.
		String globalDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(new Date(), Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true);
		setGlobalTime(globalDate);
		return GlobalTime;
	}

	public void setGlobalTime(String globalTime) {
		this.GlobalTime = globalTime;
	}

	public String getSource() {
		return Source;
	}

	public void setSource(String source) {
		this.Source = source;
	}
	public String getOptionalDeviceName() {
		return optionalDeviceName;
	}

	public void setOptionalDeviceName(String optionalDeviceName) {
		this.optionalDeviceName = optionalDeviceName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getUdid() {
		return UDID;
	}

	public void setUdid(String udid) {
		this.UDID = udid;
	}

	public long getLastFoundTime() {
		return lastFoundTime;
	}

	public void setLastFoundTime(long lastFoundTime) {
		this.lastFoundTime = lastFoundTime;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUpdatedDate() {
		// Uses getDfymdhmsDash, a different formatter from the one used for GlobalTime, and
		// replaces the field on every call, so a date loaded through setUpdatedDate is lost as
		// soon as it is read.
		Date date = new Date();
		this.setUpdatedDate(Constants.FORMATTER_HELPER.getDfymdhmsDash().format(date));

		return UpdatedDate;
	}

	public void setUpdatedDate(String UpdatedDate) {
		this.UpdatedDate = UpdatedDate;
	}

	public String getDeletedDate() {
		return DeletedDate;
	}

	public void setDeletedDate(String deletedDate) {
		this.DeletedDate = deletedDate;
	}

	public String getInitial() {
		return Initial;
	}

	public void setInitial(String initial) {
		this.Initial = initial;
	}

	public String getUpdatedSource() {
		return UpdatedSource;
	}

	public void setUpdatedSource(String updatedSource) {
		this.UpdatedSource = updatedSource;
	}
	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public SentBF800Command getLastSendCommand() {
		return lastSendCommand;
	}

	public void setLastSendCommand(SentBF800Command lastSendCommand) {
		this.lastSendCommand = lastSendCommand;
	}

	public ReceivedBF800Command getLastReceivedCommand() {
		return lastReceivedCommand;
	}

	public void setLastReceivedCommand(ReceivedBF800Command lastReceivedCommand) {
		this.lastReceivedCommand = lastReceivedCommand;
	}

	/**
	 * Returns the stored list itself, so edits by the caller change this object.
	 */
	public List<DeviceClientDetails> getUsersOnDevices() {
		return usersOnDevices;
	}

	public void setUsersOnDevices(List<DeviceClientDetails> usersOnDevices) {
		this.usersOnDevices = usersOnDevices;
	}

	@Override
	public int compareTo(DeviceClientRelationship deviceClientRelationship) {
		Date date1 = null;
		Date date2 = null;
		try{
			// The argument's time is parsed first and this object's second; the subtraction below
			// uses them in that order.
			date1  = com.obbetia.connect.healthmanager.core.util.Constants.getDateStringToDateFormationParse(deviceClientRelationship.GlobalTime,Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),false);
			date2  = com.obbetia.connect.healthmanager.core.util.Constants.getDateStringToDateFormationParse(GlobalTime,Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),false);
		}catch (ParseException ve) {
			log.error(TAG+"compareTo :- DCR"+ve);
		}
		// Subtracts whole seconds, other minus this, so later stamps sort first: with other at
		// 10:00:05.000 and this at 10:00:02.000 the result is 5 - 2 = 3, placing this after other.
		// Two stamps in the same second, such as 10:00:02.100 and 10:00:02.900, compare as 0.
		return (int)(date1.getTime() / 1000 - date2.getTime() / 1000);
	}
}
