/*
 * Empty marker object; posting an instance is the whole signal sent.
 */
package com.dalnenor.bleapi.events;

public class MeasurementInsertionStartForScale {

    public MeasurementInsertionStartForScale(){

    }
}
