/*
 * Empty event class; its type alone tells subscribers what happened.
 */
package com.dalnenor.bleapi.events;

public class BM85DeviceDisconnected {
        public BM85DeviceDisconnected(){
            //empty.
        }
}
