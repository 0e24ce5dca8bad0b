/*
 * Marker object with no fields; listeners react to its type only.
 */
package com.dalnenor.bleapi.events;

public class BpDeviceBonded {

    public BpDeviceBonded(){

    }
}
