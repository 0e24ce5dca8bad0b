/*
 * Stateless event class; its type alone carries the meaning to listeners.
 */
package com.dalnenor.bleapi.events;

public class GetScaleWithBatteryLevel {
    public GetScaleWithBatteryLevel(){
        //empty.
    }
}
