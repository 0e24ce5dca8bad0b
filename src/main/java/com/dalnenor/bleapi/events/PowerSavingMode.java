/*
 * Holds one int interval, set at construction and returned unchanged by getInterval.
 */
package com.dalnenor.bleapi.events;

public class PowerSavingMode {
    private int slowAdvInt;

    public PowerSavingMode(int slowAdvInt) {
        this.slowAdvInt = slowAdvInt;
    }

    public int getInterval() {
        return slowAdvInt;
    }
}
