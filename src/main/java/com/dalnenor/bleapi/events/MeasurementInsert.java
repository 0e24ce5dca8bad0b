package com.dalnenor.bleapi.events;

import java.util.ArrayList;

/**
 * This file is used to notify all the listeners that new measurements
 * are added to the database
 */
public class MeasurementInsert {

    /**
     * Starts as an empty list, so the no-argument constructor never gives null. The other
     * constructor can still store null.
     */
    ArrayList<Integer> measurementIdList = new ArrayList<>();

    public MeasurementInsert(){

    }
    public MeasurementInsert(ArrayList<Integer> measurementIdList){
        this.measurementIdList = measurementIdList;
    }

    public ArrayList<Integer> getMeasurementId(){
        return measurementIdList;
    }
}
