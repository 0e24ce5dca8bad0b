/*
 * Plain data holder for one login record as exchanged with the server, where most fields are kept
 * exactly as received through getter/setter pairs and dates stay as text. Four flags
 * (IncludeInGraph, IsNewRecord, IsAddedManually, IsUpdatedManually) are typed Object, so they can
 * hold a Boolean or a String, and their boolean accessors convert on every read, while their
 * setters always store a Boolean. Only LoginAttemptStatus starts with a non-zero value.
 */
package com.obbetia.connect.healthmanager.core.json;

/**
 * One login of the user's account (LoginActivity table, UserDeviceLoginHistory of the sync
 * response). Field names are the server's JSON keys.
 */
public class LoginActivityModel {
    /**
     * ID is public and has no accessors, unlike every other field, so callers read and write it
     * directly; it is a String although userId is an int.
     */
    public String ID;

    /**
     * userId starts lower-case, unlike most fields; as a primitive int it reads 0 when never set.
     */
    private int userId;

    /**
     * Login and trusted times are plain strings kept as received; no parsing or format check
     * happens in this class.
     */
    private String LoginDateTime;

    private String TrustedDateTime;

    private String Platform;

    private String OS;

    private String OSVersion;

    private String Browser;

    private String UserAgent;

    /**
     * Primitive, so false when never set; reached through isTrusted/setTrusted.
     */
    private boolean IsTrusted;

    // raw flag values, read through the boolean accessors below
    private Object IncludeInGraph;

    /**
     * DeviceId is a String, as in ClientInformationModel.
     */
    private String DeviceId;

    private String CreatedDate;

    /**
     * updatedDate and deletedDate start lower-case while CreatedDate is capitalised; since the
     * field names serve as the JSON keys, renaming any field changes its key.
     */
    private String updatedDate;

    private String deletedDate;

    /**
     * Primitive int, so a record that never had a revision set reads 0.
     */
    private int revision;

    /**
     * IsDeleted, unlike the four Object flags, is a primitive boolean and is returned directly by
     * isDeleted.
     */
    private boolean IsDeleted;

    private String GlobalTime;

    private Object IsNewRecord;

    private Object IsAddedManually;

    private Object IsUpdatedManually;

    private String Source;

    private String RecordIdentifier;

    private String ClientHardwareModel;

    /**
     * updatedSource is lower-case here, while ClientInformationModel spells the same field
     * UpdatedSource.
     */
    private String updatedSource;

    /**
     * The three userAgreement_ fields keep their underscores in both the field and the accessor
     * names.
     */
    private String userAgreement_IP;

    private String userAgreement_UserAgent;

    private String userAgreement_FingerPrint;

    /**
     * Defaults to 1 until a value is set; 0 is not the default here.
     */
    private int LoginAttemptStatus = 1;

    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public String getLoginDateTime() { return LoginDateTime; }
    public void setLoginDateTime(String loginDateTime) { LoginDateTime = loginDateTime; }
    public String getTrustedDateTime() { return TrustedDateTime; }
    public void setTrustedDateTime(String trustedDateTime) { TrustedDateTime = trustedDateTime; }
    public String getPlatform() { return Platform; }
    public void setPlatform(String platform) { Platform = platform; }
    public String getOS() { return OS; }
    public void setOS(String os) { OS = os; }
    public String getOSVersion() { return OSVersion; }
    public void setOSVersion(String osVersion) { OSVersion = osVersion; }
    public String getBrowser() { return Browser; }
    public void setBrowser(String browser) { Browser = browser; }
    public String getUserAgent() { return UserAgent; }
    public void setUserAgent(String userAgent) { UserAgent = userAgent; }
    public boolean isTrusted() { return IsTrusted; }
    public void setTrusted(boolean trusted) { IsTrusted = trusted; }
    public String getDeviceId() { return DeviceId; }
    public void setDeviceId(String deviceId) { DeviceId = deviceId; }
    public String getCreatedDate() { return CreatedDate; }
    public void setCreatedDate(String createdDate) { CreatedDate = createdDate; }
    public String getUpdatedDate() { return updatedDate; }
    public void setUpdatedDate(String updatedDate) { this.updatedDate = updatedDate; }
    public String getDeletedDate() { return deletedDate; }
    public void setDeletedDate(String deletedDate) { this.deletedDate = deletedDate; }
    public int getRevision() { return revision; }
    public void setRevision(int revision) { this.revision = revision; }
    public String getGlobalTime() { return GlobalTime; }
    public void setGlobalTime(String globalTime) { GlobalTime = globalTime; }
    public String getSource() { return Source; }
    public void setSource(String source) { Source = source; }
    public String getRecordIdentifier() { return RecordIdentifier; }
    public void setRecordIdentifier(String recordIdentifier) { RecordIdentifier = recordIdentifier; }
    public String getClientHardwareModel() { return ClientHardwareModel; }
    public void setClientHardwareModel(String clientHardwareModel) { ClientHardwareModel = clientHardwareModel; }
    public String getUpdatedSource() { return updatedSource; }
    public void setUpdatedSource(String updatedSource) { this.updatedSource = updatedSource; }
    public String getUserAgreement_IP() { return userAgreement_IP; }
    public void setUserAgreement_IP(String userAgreement_IP) { this.userAgreement_IP = userAgreement_IP; }
    public String getUserAgreement_UserAgent() { return userAgreement_UserAgent; }
    public void setUserAgreement_UserAgent(String userAgreement_UserAgent) { this.userAgreement_UserAgent = userAgreement_UserAgent; }
    public String getUserAgreement_FingerPrint() { return userAgreement_FingerPrint; }
    public void setUserAgreement_FingerPrint(String userAgreement_FingerPrint) { this.userAgreement_FingerPrint = userAgreement_FingerPrint; }
    /**
     * Returns 1 for a fresh object; any value passed to setLoginAttemptStatus replaces it,
     * including 0.
     */
    public int getLoginAttemptStatus() { return LoginAttemptStatus; }
    public void setLoginAttemptStatus(int loginAttemptStatus) { LoginAttemptStatus = loginAttemptStatus; }

    // The raw flag values may arrive as a Boolean or a String; only text equal to "true",
    // ignoring case, counts as true, and null or anything else reads as false.
    public boolean isAddedManually() { return IsAddedManually != null && Boolean.parseBoolean(IsAddedManually.toString()); }
    /**
     * Stores a Boolean, so a later isAddedManually returns exactly the value set; the String case
     * of the getter applies only to values placed there other than through these setters.
     */
    public void setAddedManually(boolean addedManually) { IsAddedManually = addedManually; }
    public boolean isIncludeInGraph() { return IncludeInGraph != null && Boolean.parseBoolean(IncludeInGraph.toString()); }
    public void setIncludeInGraph(boolean includeInGraph) { IncludeInGraph = includeInGraph; }
    public boolean isDeleted() { return IsDeleted; }
    public void setDeleted(boolean deleted) { IsDeleted = deleted; }
    public boolean isUpdatedManually() { return IsUpdatedManually != null && Boolean.parseBoolean(IsUpdatedManually.toString()); }
    public void setUpdatedManually(boolean updatedManually) { IsUpdatedManually = updatedManually; }
    /**
     * Same null-safe parse as the other Object flags: a stored String "TRUE" reads as true, while
     * "1" or "yes" read as false.
     */
    public boolean isNewRecord() { return IsNewRecord != null && Boolean.parseBoolean(IsNewRecord.toString()); }
    public void setNewRecord(boolean newRecord) { IsNewRecord = newRecord; }
}
