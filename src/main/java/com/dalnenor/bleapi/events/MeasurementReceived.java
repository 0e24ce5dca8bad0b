package com.dalnenor.bleapi.events;

import java.util.HashMap;

/**
 * This event is used when you receive the measurements
 * from the sensor. This will have timestamp for the measurements
 */
public class MeasurementReceived {
    /**
     * Starts as an empty map and timeStamp starts at 0. Each constructor fills only one of the
     * two, so the other keeps its default.
     */
    HashMap<String, Integer> userInfo = new HashMap<String, Integer>();

    int timeStamp = 0;
    /**
     * Never set by any constructor. It stays 0 until setInsertDataId is called.
     */
    int insertDataId = 0;

    public MeasurementReceived() {
        //empty
    }
    /*
    Constructor to get the timeStamp value
     */
    public MeasurementReceived(int timeStamp) {
        this.timeStamp = timeStamp;
    }
    /*
    Constructor to pass in the info for the user
     */
    public MeasurementReceived(HashMap<String, Integer> userInfo) {
        this.userInfo = userInfo;
    }

    public HashMap<String, Integer> getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(HashMap<String, Integer> userInfo) {
        this.userInfo = userInfo;
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getInsertDataId() {
        return insertDataId;
    }

    public void setInsertDataId(int insertDataId) {
        this.insertDataId = insertDataId;
    }
}
