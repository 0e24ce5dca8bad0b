/*
 * Carries one int counter per record kind, plus a list of CloudUUID entries. It is a plain holder
 * with no logic of its own. Each counter is an independent field, read and written through its own
 * getter and setter. Nothing ties one count to another or checks its range. Any counter that is
 * never set stays 0, and the list stays null. Any meaning of the numbers comes from the code that
 * fills and reads this object.
 */
package com.obbetia.connect.healthmanager.core.json;

import java.util.ArrayList;

public class UploadDataCounts {

	/**
	 * Fields keep capitalized names. Code that maps this object by reflecting on field names sees
	 * exactly these spellings, so renaming a field changes that mapping even though the accessors
	 * look the same.
	 */
	private int UserLastCount;
	private int DeviceLastCount;
	/**
	 * Clien is spelled this way in the field and in both of its accessors, so a rename must cover
	 * all three places.
	 */
	private int DeviceClienDetailsLastCount;
	private int DeviceClienRelationShipLastCount;
	private int UserDevicesLastCount;
	private int UserDeviceLoginHistoryLastCount;
	
	private int SettingsLastCount;
	private int ScaleMeasurementLastCount;
	private int MedicationLastCount;
	private int MeasurementMedicationRefLastCount;
	private int MeasurementsLastCount;
	private int GlucoseSettingsLastCount;
	private int GlucoseMeasurementLastCount;
	private int DeviceClassDurationSettingsLastCount;
	private int ASSettingsLastCount;
	private int ASDeviceSettingsLastCount;
	private int UserProfilePicLastCount;
	
	private int UserWHRManagementLastCount;
	private int UserTargetWeightLastCount;
	
	private int SleepMasterLastCount;
	private int SleepDetailsLastCount;
	private int ASMeasurementDetailsLastCount;
	private int ASMeasurementsLastCount;
	private int POMeasurementLastCount;
	private int MedicationTakenLastCount;
    private int PdfExportStatisticsLastCount;
    
    private int WeightSettingsLastCount;
	
    /**
     * It is never initialized here, so it is null until setCloudUUIDList is called. Callers must
     * check for null before iterating.
     */
    private ArrayList<CloudUUID> cloudUUIDList;
	
	public int getPdfExportStatisticsLastCount() {
		return PdfExportStatisticsLastCount;
	}
	public void setPdfExportStatisticsLastCount(int pdfExportStatisticsLastCount) {
		PdfExportStatisticsLastCount = pdfExportStatisticsLastCount;
	}
	public int getMedicationTakenLastCount() {
		return MedicationTakenLastCount;
	}
	public void setMedicationTakenLastCount(int medicationTakenLastCount) {
		MedicationTakenLastCount = medicationTakenLastCount;
	}
	/**
	 * The accessors say POMeasurements while the field is POMeasurementLastCount. Code that maps
	 * by accessor name and code that maps by field name therefore see two different names for this
	 * value.
	 */
	public int getPOMeasurementsLastCount() {
		return POMeasurementLastCount;
	}
	public void setPOMeasurementsLastCount(int pOMeasurementsLastCount) {
		POMeasurementLastCount = pOMeasurementsLastCount;
	}
	/**
	 * The same kind of mismatch applies here: the accessors say Detail, singular, while the field
	 * is ASMeasurementDetailsLastCount.
	 */
	public int getASMeasurementDetailLastCount() {
		return ASMeasurementDetailsLastCount;
	}
	public void setASMeasurementDetailLastCount(int aSMeasurementDetailsLastCount) {
		ASMeasurementDetailsLastCount = aSMeasurementDetailsLastCount;
	}
	/**
	 * The accessors say ASMeasurement while the field is ASMeasurementsLastCount, plural.
	 */
	public int getASMeasurementLastCount() {
		return ASMeasurementsLastCount;
	}
	public void setASMeasurementLastCount(int aSMeasurementsLastCount) {
		ASMeasurementsLastCount = aSMeasurementsLastCount;
	}
	public int getSleepDetailsLastCount() {
		return SleepDetailsLastCount;
	}
	public void setSleepDetailsLastCount(int sleepDetailsLastCount) {
		SleepDetailsLastCount = sleepDetailsLastCount;
	}
	public int getSleepMasterLastCount() {
		return SleepMasterLastCount;
	}
	public void setSleepMasterLastCount(int sleepMasterLastCount) {
		SleepMasterLastCount = sleepMasterLastCount;
	}
	/**
	 * Setters and getters for the same count are not kept next to each other in this class. For
	 * example, ASSettingsLastCount is set here but read much further down, so search by field name
	 * when changing one.
	 */
	public void setASSettingsLastCount(int aSSettingsLastCount) {
		ASSettingsLastCount = aSSettingsLastCount;
	}
	public void setDeviceClassDurationSettingsLastCount(
			int deviceClassDurationSettingsLastCount) {
		DeviceClassDurationSettingsLastCount = deviceClassDurationSettingsLastCount;
	}
	public void setGlucoseMeasurementLastCount(int glucoseMeasurementLastCount) {
		GlucoseMeasurementLastCount = glucoseMeasurementLastCount;
	}
	public void setGlucoseSettingsLastCount(int glucoseSettingsLastCount) {
		GlucoseSettingsLastCount = glucoseSettingsLastCount;
	}
	public void setMeasurementMedicationRefLastCount(
			int measurementMedicationRefLastCount) {
		MeasurementMedicationRefLastCount = measurementMedicationRefLastCount;
	}
	public void setMeasurementsLastCount(int measurementsLastCount) {
		MeasurementsLastCount = measurementsLastCount;
	}
	public void setMedicationLastCount(int medicationLastCount) {
		MedicationLastCount = medicationLastCount;
	}
	public void setScaleMeasurementLastCount(int scaleMeasurementLastCount) {
		ScaleMeasurementLastCount = scaleMeasurementLastCount;
	}
	public void setSettingsLastCount(int settingsLastCount) {
		SettingsLastCount = settingsLastCount;
	}
	public void setUserLastCount(int userLastCount) {
		UserLastCount = userLastCount;
	}
	public void setUserDevicesLastCount(int userDevicesLastCount) {
		UserDevicesLastCount = userDevicesLastCount;
	}
	public void setDeviceClienRelationShipLastCount(
			int deviceClienRelationShipLastCount) {
		DeviceClienRelationShipLastCount = deviceClienRelationShipLastCount;
	}
	public void setDeviceClienDetailsLastCount(int deviceClienDetailsLastCount) {
		DeviceClienDetailsLastCount = deviceClienDetailsLastCount;
	}
	/**
	 * Returns the stored list itself, not a copy. Adding or removing entries through the result
	 * changes this object's list.
	 */
	public ArrayList<CloudUUID> getCloudUUIDList() {
		return cloudUUIDList;
	}
	/**
	 * Keeps the caller's list reference as is. Later changes the caller makes to that list show
	 * through getCloudUUIDList, and passing null returns the field to its unset state.
	 */
	public void setCloudUUIDList(ArrayList<CloudUUID> cloudUUIDList) {
		this.cloudUUIDList = cloudUUIDList;
	}
	public int getUserTargetWeightLastCount() {
		return UserTargetWeightLastCount;
	}
	public void setUserTargetWeightLastCount(int userTargetWeightLastCount) {
		UserTargetWeightLastCount = userTargetWeightLastCount;
	}
	public int getUserWHRManagementLastCount() {
		return UserWHRManagementLastCount;
	}
	public void setUserWHRManagementLastCount(int userWHRManagementLastCount) {
		UserWHRManagementLastCount = userWHRManagementLastCount;
	}
	public int getASSettingsLastCount() {
		return ASSettingsLastCount;
	}
	public int getDeviceClassDurationSettingsLastCount() {
		return DeviceClassDurationSettingsLastCount;
	}
	public int getGlucoseMeasurementLastCount() {
		return GlucoseMeasurementLastCount;
	}
	public int getGlucoseSettingsLastCount() {
		return GlucoseSettingsLastCount;
	}
	public int getMeasurementMedicationRefLastCount() {
		return MeasurementMedicationRefLastCount;
	}
	public int getMeasurementsLastCount() {
		return MeasurementsLastCount;
	}
	public int getMedicationLastCount() {
		return MedicationLastCount;
	}
	public int getScaleMeasurementLastCount() {
		return ScaleMeasurementLastCount;
	}
	public int getSettingsLastCount() {
		return SettingsLastCount;
	}
	public int getUserLastCount() {
		return UserLastCount;
	}
	public int getUserDevicesLastCount() {
		return UserDevicesLastCount;
	}
	public int getUserDeviceLoginHistoryLastCount() {
		return UserDeviceLoginHistoryLastCount;
	}
	public void setUserDeviceLoginHistoryLastCount(int userDeviceLoginHistoryLastCount) {
		UserDeviceLoginHistoryLastCount = userDeviceLoginHistoryLastCount;
	}
	public int getDeviceLastCount() {
		return DeviceLastCount;
	}
	public void setDeviceLastCount(int deviceLastCount) {
		DeviceLastCount = deviceLastCount;
	}
	public int getDeviceClienRelationShipLastCount() {
		return DeviceClienRelationShipLastCount;
	}
	public int getDeviceClienDetailsLastCount() {
		return DeviceClienDetailsLastCount;
	}
	public int getASDeviceSettingsLastCount() {
		return ASDeviceSettingsLastCount;
	}
	public void setASDeviceSettingsLastCount(int aSDeviceSettingsLastCount) {
		ASDeviceSettingsLastCount = aSDeviceSettingsLastCount;
	}
	public int getUserProfilePicLastCount() {
		return UserProfilePicLastCount;
	}
	public void setUserProfilePicLastCount(int userProfilePicLastCount) {
		UserProfilePicLastCount = userProfilePicLastCount;
	}
	public int getWeightSettingsLastCount() {
		return WeightSettingsLastCount;
	}
	public void setWeightSettingsLastCount(int weightSettingsLastCount) {
		WeightSettingsLastCount = weightSettingsLastCount;
	}
	
}
