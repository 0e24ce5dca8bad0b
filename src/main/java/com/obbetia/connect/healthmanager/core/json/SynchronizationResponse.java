/*
 * Gathers one synchronization payload into independent lists, one per kind of record, plus a
 * single UploadDataCounts object and an int count. Nothing ties the fields together: each setter
 * stores the reference it is given and each getter returns that same reference, so the caller and
 * this object share the lists. No field has an initializer, so every list and the UploadDataCounts
 * object read as null, and the count as 0, until their setters run. No order of calls is required,
 * and setting one field never affects another.
 */
package com.obbetia.connect.healthmanager.core.json;

import com.dalnenor.bleapi.enums.POMeasurements;

import java.util.ArrayList;

/**
 * Pure data holder that never copies, validates, sorts or merges what it stores, and each accessor
 * touches exactly one field.
 */
public class SynchronizationResponse {

    /**
     * Starts as null, not as an empty list, so a reader that iterates without a null check fails
     * on any section that was never filled.
     */
    ArrayList<Settings> settings;
    ArrayList<DeviceClassDurationSetting> deviceClassDurationSettings;
    ArrayList<GlucoseSettings> glucoseSettings;
    ArrayList<ActivitySensorSettings> asSettings;
    ArrayList<UserDetails> userDetails;
    ArrayList<Devices> devices;
    ArrayList<ScaleMeasurement> scaleMeasurement;
    /**
     * Element type is BPMeasurements while the field and its accessors use bpMeasurement; the
     * accessor names carry no plural.
     */
    ArrayList<BPMeasurements> bpMeasurement;
    ArrayList<GlucoseMeasurements> glucoseMeasurement;
    ArrayList<Medication> medication;
    ArrayList<UserDevices> userDevices;
    ArrayList<LookUp> lookUp;
    ArrayList<MasterMedication> medicationsMaster;
    ArrayList<BPInfo> bpInfo;
    ArrayList<GlucoseInfo> glucoseInfo;
    ArrayList<ProductOverview> productOverview;
    ArrayList<ProductOverviewDetails> productOverviewDetails;
    ArrayList<ScaleInfo> scaleInfo;
    /**
     * Holds SleepMeasurements objects, each with its own sleepDetails list; this class does not
     * fill that inner list from the separate SleepDetails field below, so the two can disagree.
     */
    ArrayList<SleepMeasurements> SleepMaster;
    /**
     * The field's name is the same as its element type's simple name; the accessors below write
     * that type with its full package, and both forms name the same class.
     */
    ArrayList<SleepDetails> SleepDetails;
    ArrayList<AppConfig> appConfig;
    ArrayList<DeviceClientRelationship> deviceClientRelationship;
    ArrayList<DeviceClientDetails> deviceClientDetails;
    ArrayList<ObbetiaDevices> obbetiaDevices;

    /**
     * Returns the live list, so adding or removing entries through the result changes this
     * response; null if setMedicationTaken was never called.
     */
    public ArrayList<MedicationTaken> getMedicationTaken() {
        return MedicationTaken;
    }

    public void setMedicationTaken(ArrayList<MedicationTaken> medicationTaken) {
        MedicationTaken = medicationTaken;
    }

    /**
     * Declared after its own accessors, which Java allows; like SleepMaster and DeviceInfo it
     * starts with a capital letter while its accessors use camel case.
     */
    ArrayList<MedicationTaken> MedicationTaken;
    ArrayList<ASMeasurement> asMeasurement;
    ArrayList<ASMeasurementDetail> asMeasurementDetails;

    public ArrayList<ASMeasurement> getAsMeasurement() {
        return asMeasurement;
    }

    public void setAsMeasurement(ArrayList<ASMeasurement> asMeasurement) {
        this.asMeasurement = asMeasurement;
    }

    public ArrayList<ASMeasurementDetail> getAsMeasurementDetails() {
        return asMeasurementDetails;
    }

    public void setAsMeasurementDetails(ArrayList<ASMeasurementDetail> asMeasurementDetails) {
        this.asMeasurementDetails = asMeasurementDetails;
    }

    public ArrayList<SleepMeasurements> getSleepMaster() {
        return SleepMaster;
    }

    /**
     * Replaces the stored reference outright: the old list is dropped, not merged, and passing
     * null empties this section again.
     */
    public void setSleepMaster(ArrayList<SleepMeasurements> sleepMaster) {
        SleepMaster = sleepMaster;
    }

    public ArrayList<com.obbetia.connect.healthmanager.core.json.SleepDetails> getSleepDetails() {
        return SleepDetails;
    }

    public void setSleepDetails(ArrayList<com.obbetia.connect.healthmanager.core.json.SleepDetails> sleepDetails) {
        SleepDetails = sleepDetails;
    }

    ArrayList<ClientInformationModel> DeviceInfo;
    /**
     * The only field declared public, so any class can read or replace it without the accessors;
     * the others are package-private and reachable directly only from this package.
     */
    public ArrayList<LoginActivityModel> UserDeviceLoginHistory;
    /**
     * A single object rather than a list; it stays null until setObjSyncDownload is called.
     */
    UploadDataCounts objSyncDownload;
    ArrayList<MeasurementMedicationRef> measurementMedicationRef;
    /**
     * Entries are plain strings, and nothing here links them to the productOverview records or
     * checks their format.
     */
    ArrayList<String> ProductOverviewImageList;
    ArrayList<String> ProductOverviewDetailsImageList;
    ArrayList<LegalInformation> legalInformation;
    ArrayList<ASDeviceSettingsForSync> asDeviceSettings;
    ArrayList<UserProfilePicture> UserProfilePicture;
    /**
     * Element type is the POMeasurements class imported from com.dalnenor.bleapi.enums, not a class
     * in this package, and the field name shadows that type inside this class.
     */
    ArrayList<POMeasurements> POMeasurements;
    /**
     * Getter and setter for this field sit at the end of the class; like the others it is null
     * until set.
     */
    ArrayList<WeightSettings> WeightSettings;


    /**
     * Primitive, so it reads 0 when never set; a 0 from getTotalProcessRecordsCounts cannot be
     * told apart from a count that was really zero.
     */
    int TotalProcessRecordsCounts;

    public void setSettings(ArrayList<Settings> settings) {
        this.settings = settings;
    }

    public void setDeviceClassDurationSettings(ArrayList<DeviceClassDurationSetting> deviceClassDurationSettings) {
        this.deviceClassDurationSettings = deviceClassDurationSettings;
    }

    public void setGlucoseSettings(ArrayList<GlucoseSettings> glucoseSettings) {
        this.glucoseSettings = glucoseSettings;
    }

    public void setAsSettings(ArrayList<ActivitySensorSettings> asSettings) {
        this.asSettings = asSettings;
    }

    public void setUserDetails(ArrayList<UserDetails> userDetails) {
        this.userDetails = userDetails;
    }

    public void setDevices(ArrayList<Devices> devices) {
        this.devices = devices;
    }

    public void setScaleMeasurement(ArrayList<ScaleMeasurement> scaleMeasurement) {
        this.scaleMeasurement = scaleMeasurement;
    }

    public void setBpMeasurement(ArrayList<BPMeasurements> bpMeasurement) {
        this.bpMeasurement = bpMeasurement;
    }

    public void setGlucoseMeasurement(ArrayList<GlucoseMeasurements> glucoseMeasurement) {
        this.glucoseMeasurement = glucoseMeasurement;
    }

    public void setMedication(ArrayList<Medication> medication) {
        this.medication = medication;
    }

    public void setUserDevices(ArrayList<UserDevices> userDevices) {
        this.userDevices = userDevices;
    }

    /**
     * The setter is spelled setLookup while its getter is getLookUp with a capital U, so code that
     * pairs accessors by name must use both spellings.
     */
    public void setLookup(ArrayList<LookUp> lookUp) {
        this.lookUp = lookUp;
    }

    public void setMedicationsMaster(ArrayList<MasterMedication> medicationsMaster) {
        this.medicationsMaster = medicationsMaster;
    }

    public void setBpInfo(ArrayList<BPInfo> bpInfo) {
        this.bpInfo = bpInfo;
    }

    public void setGlucoseInfo(ArrayList<GlucoseInfo> glucoseInfo) {
        this.glucoseInfo = glucoseInfo;
    }

    public void setProductOverview(ArrayList<ProductOverview> productOverview) {
        this.productOverview = productOverview;
    }

    public void setProductOverviewDetails(ArrayList<ProductOverviewDetails> productOverviewDetails) {
        this.productOverviewDetails = productOverviewDetails;
    }

    public void setScaleInfo(ArrayList<ScaleInfo> scaleInfo) {
        this.scaleInfo = scaleInfo;
    }

    /**
     * Stores the given object by reference; later changes the caller makes to it show up through
     * getObjSyncDownload.
     */
    public void setObjSyncDownload(UploadDataCounts objSyncDownload) {
        this.objSyncDownload = objSyncDownload;
    }
    public void setMeasurementMedicationRef(
            ArrayList<MeasurementMedicationRef> measurementMedicationRef) {
        this.measurementMedicationRef = measurementMedicationRef;
    }
    public void setProductOverviewImageList(ArrayList<String> productOverviewImageList) {
        ProductOverviewImageList = productOverviewImageList;
    }
    public void setProductOverviewDetailsImageList(
            ArrayList<String> productOverviewDetailsImageList) {
        ProductOverviewDetailsImageList = productOverviewDetailsImageList;
    }
    public void setLegalInformation(ArrayList<LegalInformation> legalInformation) {
        this.legalInformation = legalInformation;
    }
    public void setAppConfig(ArrayList<AppConfig> appConfig) {
        this.appConfig = appConfig;
    }

    public void setDeviceClientRelationship(
            ArrayList<DeviceClientRelationship> deviceClientRelationship) {
        this.deviceClientRelationship = deviceClientRelationship;
    }
    public void setDeviceClientDetails(ArrayList<DeviceClientDetails> deviceClientDetails) {
        this.deviceClientDetails = deviceClientDetails;
    }

    /**
     * Keeps the caller's list itself; clearing that list elsewhere also clears what
     * getObbetiaDevices returns.
     */
    public void setObbetiaDevices(ArrayList<ObbetiaDevices> obbetiaDevices)
    {
        this.obbetiaDevices = obbetiaDevices;
    }
    public void setTotalProcessRecordsCounts(int totalProcessRecordsCounts) {
        TotalProcessRecordsCounts = totalProcessRecordsCounts;
    }

    public ArrayList<ObbetiaDevices> getObbetiaDevices()
    {
        return obbetiaDevices;
    }

    public ArrayList<DeviceClientRelationship> getDeviceClientRelationship() {
        return deviceClientRelationship;
    }
    public ArrayList<DeviceClientDetails> getDeviceClientDetails() {
        return deviceClientDetails;
    }
    public ArrayList<LegalInformation> getLegalInformation() {
        return legalInformation;
    }
    public ArrayList<String> getProductOverviewImageList() {
        return ProductOverviewImageList;
    }
    public ArrayList<String> getProductOverviewDetailsImageList() {
        return ProductOverviewDetailsImageList;
    }
    public ArrayList<MeasurementMedicationRef> getMeasurementMedicationRef() {
        return measurementMedicationRef;
    }
    public ArrayList<GlucoseInfo> getGlucoseInfo() {
        return glucoseInfo;
    }
    /**
     * May return null, since the field has no default value and the only code that sets it is
     * setObjSyncDownload.
     */
    public UploadDataCounts getObjSyncDownload() {
        return objSyncDownload;
    }
    public ArrayList<Settings> getSettings() {
        return settings;
    }
    public ArrayList<DeviceClassDurationSetting> getDeviceClassDurationSettings() {
        return deviceClassDurationSettings;
    }
    public ArrayList<GlucoseSettings> getGlucoseSettings() {
        return glucoseSettings;
    }
    public ArrayList<ActivitySensorSettings> getAsSettings() {
        return asSettings;
    }
    public ArrayList<UserDetails> getUserDetails() {
        return userDetails;
    }
    public ArrayList<Devices> getDevices() {
        return devices;
    }
    public ArrayList<ScaleMeasurement> getScaleMeasurement() {
        return scaleMeasurement;
    }
    public ArrayList<BPMeasurements> getBpMeasurement() {
        return bpMeasurement;
    }
    public ArrayList<GlucoseMeasurements> getGlucoseMeasurement() {
        return glucoseMeasurement;
    }
    public ArrayList<Medication> getMedication() {
        return medication;
    }
    public ArrayList<UserDevices> getUserDevices() {
        return userDevices;
    }
    public ArrayList<LookUp> getLookUp() {
        return lookUp;
    }
    public ArrayList<MasterMedication> getMedicationsMaster() {
        return medicationsMaster;
    }
    public ArrayList<BPInfo> getBpInfo() {
        return bpInfo;
    }
    public ArrayList<ProductOverview> getProductOverview() {
        return productOverview;
    }

    public ArrayList<ProductOverviewDetails> getProductOverviewDetails() {
        return productOverviewDetails;
    }
    public ArrayList<ScaleInfo> getScaleInfo() {
        return scaleInfo;
    }
    public ArrayList<AppConfig> getAppConfig() {
        return appConfig;
    }
    /**
     * Returns whatever int was last set, with no range check, so negative values pass through
     * unchanged.
     */
    public int getTotalProcessRecordsCounts() {
        return TotalProcessRecordsCounts;
    }

    /**
     * The accessors come before the field they read; the deviceClassInfo list follows the same
     * null-until-set rule as the rest.
     */
    public ArrayList<DeviceClassInfo> getDeviceClassInfo() {
        return deviceClassInfo;
    }

    public void setDeviceClassInfo(ArrayList<DeviceClassInfo> deviceClassInfo) {
        this.deviceClassInfo = deviceClassInfo;
    }

    ArrayList<DeviceClassInfo> deviceClassInfo;

    /**
     * Returns the public field, which outside code may have replaced directly rather than through
     * setUserDeviceLoginHistory.
     */
    public ArrayList<LoginActivityModel> getUserDeviceLoginHistory() {
        return UserDeviceLoginHistory;
    }

    public void setUserDeviceLoginHistory(
            ArrayList<LoginActivityModel> userDeviceLoginHistory) {
        UserDeviceLoginHistory = userDeviceLoginHistory;
    }

    public ArrayList<ClientInformationModel> getDeviceInfo() {
        return DeviceInfo;
    }

    public void setDeviceInfo(ArrayList<ClientInformationModel> deviceInfo) {
        DeviceInfo = deviceInfo;
    }

    /**
     * The return type is written with its full package; it is the same ASDeviceSettingsForSync
     * class named in the field declaration.
     */
    public ArrayList<com.obbetia.connect.healthmanager.core.json.ASDeviceSettingsForSync> getAsDeviceSettings() {
        return asDeviceSettings;
    }

    public void setAsDeviceSettings(ArrayList<com.obbetia.connect.healthmanager.core.json.ASDeviceSettingsForSync> asDeviceSettings) {
        this.asDeviceSettings = asDeviceSettings;
    }

    public ArrayList<UserProfilePicture> getUserProfilePicture() {
        return UserProfilePicture;
    }

    /**
     * The parameter type is written with its full package, while the getter returns the
     * unqualified name; both refer to the same class.
     */
    public void setUserProfilePicture(ArrayList<com.obbetia.connect.healthmanager.core.json.UserProfilePicture> userProfilePicture) {
        UserProfilePicture = userProfilePicture;
    }


    /**
     * The accessor says Po while the field says POMeasurements; the list holds instances of the
     * imported POMeasurements type.
     */
    public ArrayList<POMeasurements> getPoMeasurements() {
        return POMeasurements;
    }

    /**
     * The parameter type spells out the imported POMeasurements class in full, the same type as
     * the field's elements.
     */
    public void setPoMeasurements(ArrayList<com.dalnenor.bleapi.enums.POMeasurements> poMeasurements) {
        POMeasurements = poMeasurements;
    }

    public ArrayList<WeightSettings> getWeightSettings() {
        return WeightSettings;
    }

    /**
     * The fully qualified parameter type and the field's unqualified element type are the same
     * WeightSettings class.
     */
    public void setWeightSettings(ArrayList<com.obbetia.connect.healthmanager.core.json.WeightSettings> weightSettings) {
        WeightSettings = weightSettings;
    }

}
