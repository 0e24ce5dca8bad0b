/*
 * Shows a 24-hour time picker seeded from the fragment arguments and reports the chosen time,
 * together with the caller's source tag, to the hosting activity.
 */
package com.obbetia.connect.healthmanager.core.controls;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

public class TimePicker24HourFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private On24HourTimeSetListener on24HourTimeSetListener = null;
    private String source = "";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Take the initial time and the source from the arguments
        Bundle bundle = getArguments();
        // The host activity must implement On24HourTimeSetListener or this cast throws, and the
        // arguments must be set before the dialog is shown, because the bundle is used without a
        // null check.
        on24HourTimeSetListener = (On24HourTimeSetListener) getActivity( );
        int hour = bundle.getInt("Hour");
        int minute = bundle.getInt("Minute");
        source = bundle.getString("Source");
        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity( ), this, hour, minute, true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (on24HourTimeSetListener != null) {
            // Passes the source string back unchanged, so one listener can tell separate pickers
            // apart.
            on24HourTimeSetListener.onTimeSet(hourOfDay, minute, source);
        }
    }

}
