/*
 * Callback that receives a chosen hour, minute and accompanying text.
 */
package com.obbetia.connect.healthmanager.core.controls;

public interface On24HourTimeSetListener {
    void onTimeSet(int hourOfDay, int minute, String timeText);
}
