/*
 * Holds no state; creating and posting an instance is the whole event.
 */
package com.dalnenor.bleapi.events;

public class Bf800DeviceDisconnected {

    public Bf800DeviceDisconnected(){

    }
}
