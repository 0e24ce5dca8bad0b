/*
 * Shows a 24-hour TimePickerDialog seeded from the "Hour" and "Minute" string arguments and passes
 * the chosen time back to the hosting activity, which must implement
 * OnAS80NormalDurationTimePicker.
 */
package com.obbetia.connect.healthmanager.core.controls;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

public class AS80NormalDurationTimePicker extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {

    private OnAS80NormalDurationTimePicker onAS80NormalDurationTimePicker = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The cast throws ClassCastException if the hosting activity does not implement the
        // callback interface.
        onAS80NormalDurationTimePicker = (OnAS80NormalDurationTimePicker) getActivity();

        // Both values are parsed with Integer.parseInt, so a missing or non-numeric argument
        // throws NumberFormatException when the dialog is built.
        String hourOfDay = args.getString("Hour");
        String minute = args.getString("Minute");

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, Integer.parseInt(hourOfDay), Integer.parseInt(minute),
                    true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Forward the chosen time to the hosting activity
        if(onAS80NormalDurationTimePicker != null){
            // The third argument is always true for this picker.
            onAS80NormalDurationTimePicker.onTimeSet(hourOfDay, minute, true);
        }
    }
}
