/*
 * Plain data holder filled from and written to the server's JSON, where each field is read and set
 * through one getter/setter pair with no checks or conversions. Dates, GlobalTime and the source
 * fields are kept as text exactly as received, and the two booleans read as false when never set.
 */
package com.obbetia.connect.healthmanager.core.json;

/**
 * One device or browser session of the user's account (ClientManagement table, and DeviceInfo of
 * the sync response). Field names are the server's JSON keys.
 */
public class ClientInformationModel {

	private String DeviceId;
	private String Name;
	private String ClientHardwareModel;
	private String OS;
	private String OSVersion;
	private String LastLoggedInDate;
	private boolean IsVerified;
	private boolean IsDeleted;
	private String Platform;
	private String Browser;
	private String GlobalTime;
	private String CreatedDate;
	private String Source;
	private String UpdatedSource;
	private String RecordIdentifier;
	/**
	 * The field shares its name with its type DeletedFromDevice; where a bare name could mean
	 * either, Java picks the field, so static members of that type need the fully qualified name
	 * inside this class.
	 */
	private DeletedFromDevice DeletedFromDevice;

	public String getDeviceId() { return DeviceId; }
	public void setDeviceId(String deviceId) { DeviceId = deviceId; }
	public String getName() { return Name; }
	public void setName(String name) { Name = name; }
	public String getClientHardwareModel() { return ClientHardwareModel; }
	public void setClientHardwareModel(String clientHardwareModel) { ClientHardwareModel = clientHardwareModel; }
	/**
	 * Accessor names differ from the fields: getOs/setOs reach OS, getOsVersion/setOsVersion reach
	 * OSVersion, and getPlatForm/setPlatForm below reach Platform, so callers must use these exact
	 * spellings.
	 */
	public String getOs() { return OS; }
	public void setOs(String os) { OS = os; }
	public String getOsVersion() { return OSVersion; }
	public void setOsVersion(String osVersion) { OSVersion = osVersion; }
	public String getLastLoggedInDate() { return LastLoggedInDate; }
	public void setLastLoggedInDate(String lastLoggedInDate) { LastLoggedInDate = lastLoggedInDate; }
	/**
	 * isVerified/setVerified and isDeleted/setDeleted drop the Is prefix of the fields IsVerified
	 * and IsDeleted.
	 */
	public boolean isVerified() { return IsVerified; }
	public void setVerified(boolean verified) { IsVerified = verified; }
	public boolean isDeleted() { return IsDeleted; }
	public void setDeleted(boolean deleted) { IsDeleted = deleted; }
	public String getPlatForm() { return Platform; }
	public void setPlatForm(String platForm) { Platform = platForm; }
	public String getBrowser() { return Browser; }
	public void setBrowser(String browser) { Browser = browser; }
	public String getGlobalTime() { return GlobalTime; }
	public void setGlobalTime(String globalTime) { GlobalTime = globalTime; }
	public String getCreatedDate() { return CreatedDate; }
	public void setCreatedDate(String createdDate) { CreatedDate = createdDate; }
	public String getSource() { return Source; }
	public void setSource(String source) { Source = source; }
	public String getUpdatedSource() { return UpdatedSource; }
	public void setUpdatedSource(String updatedSource) { UpdatedSource = updatedSource; }
	public String getRecordIdentifier() { return RecordIdentifier; }
	public void setRecordIdentifier(String recordIdentifier) { RecordIdentifier = recordIdentifier; }
	public DeletedFromDevice getDeletedFromDevice() { return DeletedFromDevice; }
	public void setDeletedFromDevice(DeletedFromDevice deletedFromDevice) { DeletedFromDevice = deletedFromDevice; }
}
