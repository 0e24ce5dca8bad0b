/*
 * A time picker dialog that lets only the hour be chosen, forcing the minute back to zero on every
 * change.
 */
package com.obbetia.connect.healthmanager.core.controls;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

public class TimePickerAS50ExerciseTime extends TimePickerDialog {
    public TimePickerAS50ExerciseTime(Context context, OnTimeSetListener onTimeSetListener, int hourOfDay, int minute, boolean is24HourView) {
        super(context, onTimeSetListener, hourOfDay, minute, is24HourView);
    }

    // Only whole hours are selectable; the minute is always reset to zero.
    public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
        // Only the picker's minute is reset; the dialog's own onTimeChanged is not called.
        timePicker.setCurrentMinute(Integer.valueOf(0));
    }
}
