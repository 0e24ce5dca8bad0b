/*
 * Holds a user's display and unit preferences together with record bookkeeping such as revision
 * counters, created, updated and deleted dates, and deletion state. Every field is private and is
 * reached through a plain setter and getter, none of which validates or converts the value it
 * passes along.
 */
package com.obbetia.connect.healthmanager.core.json;

/**
 * No constructor is declared, so the implicit one leaves ints at 0, booleans at false and Strings
 * at null until the setters run.
 */
public class Settings {
    private int SettingsId;
    private int UserId;
    /**
     * DateFormat and DateFormatToDisplay are separate values, and setting one leaves the other
     * unchanged; the same holds for the two time formats.
     */
    private String DateFormat;
    private String DateFormatToDisplay;
    private String TimeFormat;
    private String TimeFormatToDisplay;
    private String MetricFormat;
    private String Language;
    private String Version;
    private String RecordIdentifier;
    /**
     * Duration is kept as a String, not a number, and is returned exactly as it was set.
     */
    private String Duration;
    private String GlobalTime;
    /**
     * RevisionCount and Revision are independent ints, and neither setter changes the other.
     */
    private int RevisionCount;
    private String CreatedDate;
    private String UpdatedDate;
    private int Revision;
    private String DeletedDate;
    /**
     * IsDeleted and IsNewRecord default to false and are read through getIsDeleted and
     * getIsNewRecord.
     */
    private boolean IsDeleted;
    private boolean IsNewRecord;
    private String OldRecordIdentifier;
    private String Source;
    private String UpdatedSource;

    /**
     * FirstDayOfWeek stays 0 if it is never set, and setFirstDayOfWeek stores any int it is given
     * without a range check.
     */
    private int FirstDayOfWeek;


    public void setSettingsId(int value) {
        SettingsId = value;
    }

    public void setUserId(int value) {
        UserId = value;
    }

    public void setDateFormat(String value) {
        DateFormat = value;
    }

    public void setDateFormatToDisplay(String value) {
        DateFormatToDisplay = value;
    }

    public void setTimeFormat(String value) {
        TimeFormat = value;
    }

    public void setTimeFormatToDisplay(String value) {
        TimeFormatToDisplay = value;
    }

    public void setMetricFormat(String value) {
        MetricFormat = value;
    }

    public void setLanguage(String value) {
        Language = value;
    }

    public void setVersion(String value) {
        Version = value;
    }

    public void setRecordIdentifier(String value) {
        RecordIdentifier = value;
    }

    public void setDuration(String value) {
        Duration = value;
    }


    public void setGlobalTime(String value) {
        GlobalTime = value;
    }

    public void setRevisionCount(int value) {
        RevisionCount = value;
    }

    public void setCreatedDate(String value) {
        CreatedDate = value;
    }

    public void setUpdatedDate(String value) {
        UpdatedDate = value;
    }

    public void setRevision(int value) {
        Revision = value;
    }


    public void setDeletedDate(String value) {
        DeletedDate = value;
    }

    public void setIsDeleted(boolean value) {
        IsDeleted = value;
    }

    public void setIsNewRecord(boolean value) {
        IsNewRecord = value;
    }

    public void setOldRecordIdentifier(String value) {
        OldRecordIdentifier = value;
    }

    public void setSource(String value) {
        Source = value;
    }

    public void setUpdatedSource(String value) {
        UpdatedSource = value;
    }

    public void setFirstDayOfWeek(int value) {
        FirstDayOfWeek = value;
    }

    public int getFirstDayOfWeek() {
        return FirstDayOfWeek;
    }

    public String getSource() {
        return Source;
    }

    public String getUpdatedSource() {
        return UpdatedSource;
    }

    public int getSettingsId() {
        return SettingsId;
    }

    public int getUserId() {
        return UserId;
    }

    public String getDateFormat() {
        return DateFormat;
    }

    public String getDateFormatToDisplay() {
        return DateFormatToDisplay;
    }

    public String getTimeFormat() {
        return TimeFormat;
    }

    public String getTimeFormatToDisplay() {
        return TimeFormatToDisplay;
    }

    public String getMetricFormat() {
        return MetricFormat;
    }

    public String getLanguage() {
        return Language;
    }

    public String getVersion() {
        return Version;
    }

    public String getOldRecordIdentifier() {
        return OldRecordIdentifier;
    }

    public String getRecordIdentifier() {
        return RecordIdentifier;
    }

    public String getDuration() {
        return Duration;
    }

    public String getGlobalTime() {
        return GlobalTime;
    }

    public int getRevisionCount() {
        return RevisionCount;
    }

    public String getCreatedDate() {
        return CreatedDate;
    }

    public String getUpdatedDate() {
        return UpdatedDate;
    }

    public int getRevision() {
        return Revision;
    }

    public String getDeletedDate() {
        return DeletedDate;
    }

    public boolean getIsDeleted() {
        return IsDeleted;
    }

    public boolean getIsNewRecord() {
        return IsNewRecord;
    }
}
