/*
 * A time picker dialog that keeps the selected time between an optional minimum and maximum. The
 * constructors record the start time and register the dialog as the inner picker's change
 * listener. onTimeChanged then accepts each new time inside the setMin and setMax bounds and
 * restores the last accepted time for any other.
 */
package com.obbetia.connect.healthmanager.core.controls;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

import java.lang.reflect.Field;

public class RangeTimePickerDialog extends TimePickerDialog {
    private int currentHour;
    private int currentMinute;
    private int maxHour;
    private int maxMinute;
    private int minHour;
    private int minMinute;

    public RangeTimePickerDialog(Context context, int themeResId, OnTimeSetListener onTimeSetListener, int hourOfDay, int minute, boolean is24HourView) {
        super(context, themeResId, onTimeSetListener, hourOfDay, minute, is24HourView);
        // Bounds of -1 and 25 impose no limit, because every hour from 0 to 23 lies between them.
        this.minHour = -1;
        this.minMinute = -1;
        this.maxHour = 25;
        this.maxMinute = 25;
        this.currentHour = 0;
        this.currentMinute = 0;
        init(hourOfDay, minute);
    }

    public RangeTimePickerDialog(Context context, OnTimeSetListener onTimeSetListener, int hourOfDay, int minute, boolean is24HourView) {
        super(context, onTimeSetListener, hourOfDay, minute, is24HourView);
        this.minHour = -1;
        this.minMinute = -1;
        this.maxHour = 25;
        this.maxMinute = 25;
        this.currentHour = 0;
        this.currentMinute = 0;
        init(hourOfDay, minute);
    }

    // Hooks into the dialog's private TimePicker so time changes can be clamped to the range.
    private void init(int hourOfDay, int minute) {
        this.currentHour = hourOfDay;
        this.currentMinute = minute;
        try {
            // The lookup starts from the runtime class's direct superclass. If it fails, no
            // listener is set and the range is not enforced.
            Field declaredField = getClass().getSuperclass().getDeclaredField("mTimePicker");
            declaredField.setAccessible(true);
            ((TimePicker) declaredField.get(this)).setOnTimeChangedListener(this);
        } catch (NoSuchFieldException noSuchFieldException) {
        } catch (IllegalArgumentException illegalArgumentException) {
        } catch (IllegalAccessException e) {
        }
    }

    public void setMin(int hour, int minute) {
        this.minHour = hour;
        this.minMinute = minute;
    }

    public void setMax(int hour, int minute) {
        this.maxHour = hour;
        this.maxMinute = minute;
    }

    public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
        boolean notAboveMax = true;
        // Hour is compared first and minute only on equal hours. With a range of 8:30 to 17:00,
        // 8:15 and 17:05 fail and 12:45 passes.
        boolean notBelowMin = hourOfDay >= this.minHour && (hourOfDay != this.minHour || minute >= this.minMinute);
        if (!(hourOfDay <= this.maxHour && (hourOfDay != this.maxHour || minute <= this.maxMinute))) {
            notAboveMax = false;
        }
        if (notBelowMin && notAboveMax) {
            this.currentHour = hourOfDay;
            this.currentMinute = minute;
        }
        // This runs in both cases, so a rejected change snaps back to the last accepted time,
        // which starts as the constructor's time.
        updateTime(this.currentHour, this.currentMinute);
    }
}
