/*
 * Empty event type; the instance carries nothing beyond its class.
 */
package com.dalnenor.bleapi.events;

public class DeviceBondedSuccessfully {

    public DeviceBondedSuccessfully() {

    }
}
