package com.obbetia.connect.healthmanager.core.json;

/**
 * One detail row belonging to a sleep record; SleepMasterId links it to
 * SleepMeasurements.getSleepMasterId.
 */
public class SleepDetails
{
    private int SleepDetailId;
    private int SleepMasterId;
    /**
     * Date and time fields are kept as strings exactly as received; no parsing or format checking
     * happens here.
     */
    private String Datetime;
    private int ByteValue;
    private int SleepMode;
    private int DeviceId;
    private int UserId;
    private boolean IsDeleted;
    private String CreatedDate;
    private String GlobalTime;
    private String Source;

    /**
     * The getter name doubles the "is" prefix because the field itself is named IsDeleted;
     * bean-style mappers derive the property name from it, so renaming can change the mapped key.
     */
    public boolean isIsDeleted() {
        return IsDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        IsDeleted = isDeleted;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }


    public int getSleepDetailId() {
        return SleepDetailId;
    }

    /**
     * @param SleepDetailId the SleepDetailId to set
     */
    public void setSleepDetailId(int SleepDetailId) {
        this.SleepDetailId = SleepDetailId;
    }

    /**
     * @return the SleepMasterId
     */
    public int getSleepMasterId() {
        return SleepMasterId;
    }

    /**
     * @param SleepMasterId the SleepMasterId to set
     */
    public void setSleepMasterId(int SleepMasterId) {
        this.SleepMasterId = SleepMasterId;
    }

    /**
     * @return the Datetime
     */
    public String getDatetime() {
        return Datetime;
    }

    /**
     * @param Datetime the Datetime to set
     */
    public void setDatetime(String Datetime) {
        this.Datetime = Datetime;
    }

    /**
     * @return the ByteValue
     */
    public int getByteValue() {
        return ByteValue;
    }

    /**
     * @param ByteValue the ByteValue to set
     */
    public void setByteValue(int ByteValue) {
        this.ByteValue = ByteValue;
    }

    /**
     * @return the SleepMode
     */
    public int getSleepMode() {
        return SleepMode;
    }

    /**
     * @param SleepMode the SleepMode to set
     */
    public void setSleepMode(int SleepMode) {
        this.SleepMode = SleepMode;
    }

    /**
     * @return the DeviceId
     */
    public int getDeviceId() {
        return DeviceId;
    }

    /**
     * @param DeviceId the DeviceId to set
     */
    public void setDeviceId(int DeviceId) {
        this.DeviceId = DeviceId;
    }


    public String getCreatedDate()
    {
        return CreatedDate;
    }

    public void setCreatedDate(String createdDate)
    {
        this.CreatedDate = createdDate;
    }

    public String getGlobalTime()
    {
        return GlobalTime;
    }

    public void setGlobalTime(String globalTime)
    {
        this.GlobalTime = globalTime;
    }

    public String getSource() {
        return Source;
    }

    public void setSource(String source) {
        Source = source;
    }

}
