/*
 * Shows a time picker seeded from hour and minute arguments given as strings. It picks a 24-hour
 * or 12-hour display, may add an hour offset, and forwards the chosen time to a listener
 * registered through setOnTimeSetListener.
 */
package com.obbetia.connect.healthmanager.core.controls;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import com.obbetia.connect.healthmanager.core.util.Constants;

public class TimePickerFormatCurrentTime extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    // Qualified, since the inherited TimePickerDialog.OnTimeSetListener would shadow the simple name
    private com.obbetia.connect.healthmanager.core.controls.OnTimeSetListener onTimeSetListener = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Take the initial time from the arguments
        Bundle bundle = getArguments( );

        // Hour and Minute are strings here and must parse as integers, or NumberFormatException is
        // thrown.
        int hour = Integer.parseInt(bundle.getString("Hour"));
        int minute = Integer.parseInt(bundle.getString("Minute"));

        // A missing HourDifference reads as 0; the offset is added only in the 12-hour cases.
        int hourdiff = bundle.getInt("HourDifference");
        // Create a new instance of TimePickerDialog and return it

        if (bundle.getBoolean("isAS80NormalDuration", false)) {
            // This flag forces the 12-hour dialog with the offset whatever TIME_FORMAT is.
            // Example: an hour of 9 with a difference of 3 opens at 12.
            return new TimePickerDialog(getActivity( ), this, hour + hourdiff, minute, false);
        }

        // The 24-hour path shows the hour without adding the offset.
        if (Constants.TIME_FORMAT.equals("24-hours")) {
            return new TimePickerDialog(getActivity( ), this, hour, minute, true);
        }

        return new TimePickerDialog(getActivity( ), this, hour + hourdiff, minute, false);
    }

    public void setOnTimeSetListener(com.obbetia.connect.healthmanager.core.controls.OnTimeSetListener onTimeSetListener) {
        this.onTimeSetListener = onTimeSetListener;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (onTimeSetListener != null) {
            // No source tag is available in this class, so null is passed as the third argument.
            onTimeSetListener.onTimeSet(hourOfDay, minute, null);
        }
    }

}
