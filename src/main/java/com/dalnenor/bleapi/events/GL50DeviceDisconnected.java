/*
 * Stateless marker object; its class identity is the only payload.
 */
package com.dalnenor.bleapi.events;

public class GL50DeviceDisconnected {
    public GL50DeviceDisconnected() {
        //empty
    }
}
