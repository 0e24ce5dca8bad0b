/*
 * Callback that receives hours, minutes and a boolean flag.
 */
package com.obbetia.connect.healthmanager.core.controls;

public interface OnAS80NormalDurationTimePicker {
    void onTimeSet(int hours, int minutes, boolean flag);
}
