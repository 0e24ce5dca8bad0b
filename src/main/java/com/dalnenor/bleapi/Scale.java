/*
 * Keeps the settings and identity of one scale and one user slot on it as a Serializable record.
 * The full constructor sets the database user id, device address, scale type, slot index, consent
 * code and activity level. The short constructor sets only the activity level and leaves the rest
 * at null or zero. Nothing is validated: setters store whatever they receive.
 */
package com.dalnenor.bleapi;

import java.io.Serializable;
import java.util.Date;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape; adding or changing
 * fields can make previously serialized instances unreadable.
 */
public class Scale implements Serializable{

    public enum TimeFormat {h24, h12}

    public enum Language {German, English, French, Spanish, Italian}

    public enum Unit {Kilo, Pound, Stone}

    public enum ScaleType {SBF72,SBF73}

    /**
     * Stored as a plain int; nothing in this class maps it to or from the Unit enum.
     */
    private int unit;
    private double weightThreshold;
    private double bodyFatThreshold;
    private int user_id_database;
    private String scaleDeviceAddress;
    private ScaleType scaleType;
    private int userIndexOnScale;
    private int userConsentCode;
    private int userActivityLevel;
    private String modelNumberString;
    private int batteryLevel_lastConnection;
    private Date timeStampLastConnection;
    private Date currentTimeOnScale_lastConnection;
    private String systemID;
    private String ieee11073_20601;
    private String firmwareRevisionString;
    private String hardwareRevisionString;
    private String softwareRevisionString;
    private String manufacturerNameString;
    private byte[] weightScaleFeatures;
    private byte[] bodyCompositionFeatures;
    private String pnpID;
    private int userDataBaseChangeIncrement;
    private String userInitials;
    private TimeFormat timeFormat;
    private boolean guestMode;
    private int userTargetWeight;
    private Language language;

    /**
     * Fields not listed here, such as unit and the thresholds, keep their defaults of 0 or null.
     */
    public Scale(int user_id_database, String scaleDeviceAddress, ScaleType scaleType, int userIndexOnScale, int userConsentCode, int userActivityLevel) {
        this.user_id_database = user_id_database;
        this.scaleDeviceAddress = scaleDeviceAddress;
        this.scaleType = scaleType;
        this.userIndexOnScale = userIndexOnScale;
        this.userConsentCode = userConsentCode;
        this.userActivityLevel=userActivityLevel;
    }
    /**
     * Leaves scaleType and scaleDeviceAddress null and userIndexOnScale and userConsentCode 0
     * until their setters are called.
     */
    public Scale(int userActivityLevel) {
        this.userActivityLevel=userActivityLevel;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public String getScaleDeviceAddress() {
        return scaleDeviceAddress;
    }

    public void setScaleDeviceAddress(String scaleDeviceAddress) {
        this.scaleDeviceAddress = scaleDeviceAddress;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public double getWeightThreshold() {
        return weightThreshold;
    }

    public void setWeightThreshold(double weightThreshold) {
        this.weightThreshold = weightThreshold;
    }

    public double getBodyFatThreshold() {
        return bodyFatThreshold;
    }

    public void setBodyFatThreshold(double bodyFatThreshold) {
        this.bodyFatThreshold = bodyFatThreshold;
    }

    public int getUser_id_database() {
        return user_id_database;
    }

    public void setUser_id_database(int user_id_database) {
        this.user_id_database = user_id_database;
    }

    public int getUserIndexOnScale() {
        return userIndexOnScale;
    }

    public void setUserIndexOnScale(int userIndexOnScale) {
        this.userIndexOnScale = userIndexOnScale;
    }

    public int getUserConsentCode() {
        return userConsentCode;
    }

    public void setUserConsentCode(int userConsentCode) {
        this.userConsentCode = userConsentCode;
    }

    public int getUserActivityLevel() {
        return userActivityLevel;
    }

    public void setUserActivityLevel(int userActivityLevel) {
        this.userActivityLevel = userActivityLevel;
    }
}
