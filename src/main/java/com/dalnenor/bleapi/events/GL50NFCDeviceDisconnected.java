/*
 * No fields or behaviour; subscribers key only on this class.
 */
package com.dalnenor.bleapi.events;

public class GL50NFCDeviceDisconnected {

    public GL50NFCDeviceDisconnected() {
        //empty.
    }
}
