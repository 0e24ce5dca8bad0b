/*
 * Holds three integer values (a picker value, a second picker value and a unit value), each read
 * and written through its own getter and setter; all start at zero until set.
 */
package com.cydezo.models;

public class CommonPickerListenerModel {

    /**
     * Fields have package access, so classes in this package can also read or write them directly.
     */
    int pickerValue;
    int secondPickerValue;
    int unitValue;

    public int getPickerValue() {
        return pickerValue;
    }

    public void setPickerValue(int pickerValue) {
        this.pickerValue = pickerValue;
    }

    public int getSecondPickerValue() {
        return secondPickerValue;
    }

    public void setSecondPickerValue(int secondPickerValue) {
        this.secondPickerValue = secondPickerValue;
    }

    public int getUnitValue() {
        return unitValue;
    }

    public void setUnitValue(int unitValue) {
        this.unitValue = unitValue;
    }
}
