/*
 * Shows a time picker dialog and hands the chosen time to a listener together with an EditText,
 * optionally keeping the result no later than the current time. onCreateDialog reads the start
 * time and flags from the argument bundle and builds a RangeTimePickerDialog. onTimeSet checks the
 * picked time against the clock again and forwards the hour and minute. onCreateDialog replaces
 * any listener given through setOnTimeSetListener with the hosting activity, so the activity must
 * implement OnTimeSetListener.
 */
package com.obbetia.connect.healthmanager.core.controls;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TimePicker;

import com.obbetia.connect.healthmanager.core.util.Constants;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
{

    private OnTimeSetListener onTimeSetListener = null;// The listener event
    private EditText editText = null;// The field the time is for, handed back to the listener

    /**
     * When false, onTimeSet reports the minute as 0.
     */
    private boolean isMinuteNeeded = true;
    /**
     * When true, both the dialog's start time and the reported time are capped at the current
     * time, except in the AS80 mode.
     */
    private boolean isMaxTimeLimitSet = false;
    private boolean isAS80NormalDuration = false;

    private RangeTimePickerDialog mTimePicker = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        Bundle bundle = getArguments();
        // The cast throws ClassCastException if the activity does not implement OnTimeSetListener.
        onTimeSetListener = (OnTimeSetListener) getActivity();

        // Hour and Minute are stored as strings; a missing or non-numeric value makes parseInt
        // throw NumberFormatException.
        int hour = Integer.parseInt(bundle.getString("Hour"));
        int min = Integer.parseInt(bundle.getString("Minute"));
        // getInt yields 0 when HourDifference is absent, so no offset is applied.
        int hourDiff = bundle.getInt("HourDifference");

        isAS80NormalDuration = bundle.getBoolean("isAS80NormalDuration", false);
        isMinuteNeeded = bundle.getBoolean("isMinuteNeeded", true);
        isMaxTimeLimitSet = bundle.getBoolean("isMaxTimeLimitSet", false);

        if (isAS80NormalDuration)
        {

            // This mode applies the offset in 12-hour mode with no upper limit. For example, hour
            // 3 with a difference of 12 opens at 15.
            mTimePicker = new RangeTimePickerDialog(getActivity(), this, hour + hourDiff, min,
                            false);
            mTimePicker.show();

            return mTimePicker;
        }
        else
        {
            Calendar calendar = Calendar.getInstance();

            if (Constants.TIME_FORMAT.equals("24-hours"))
            {
                // Only the hours are compared, so a later minute in the current hour is not capped
                // here. For example, a start of 18:00 at 14:05 opens at 14:05.
                if (isMaxTimeLimitSet && hour > calendar.get(Calendar.HOUR_OF_DAY))
                {
                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                    min = calendar.get(Calendar.MINUTE);
                }
                mTimePicker = new RangeTimePickerDialog(getActivity(), this, hour, min, true);
                if (isMaxTimeLimitSet)
                {
                    mTimePicker.setMax(calendar.get(Calendar.HOUR_OF_DAY),
                                    calendar.get(Calendar.MINUTE));
                }
                mTimePicker.show();
                return mTimePicker;
            }
            else
            {
                if (isMaxTimeLimitSet && (hour + hourDiff) > calendar.get(Calendar.HOUR_OF_DAY))
                {
                    // Subtracting the offset makes hour + hourDiff equal the current hour. For
                    // example, with a difference of 12 at 14:05, a start hour of 6 becomes 2 and
                    // the dialog opens at 14.
                    hour = calendar.get(Calendar.HOUR_OF_DAY) - hourDiff;
                    min = calendar.get(Calendar.MINUTE);
                }
                mTimePicker = new RangeTimePickerDialog(getActivity(), this, hour + hourDiff, min,
                                false);
                if (isMaxTimeLimitSet)
                {
                    mTimePicker.setMax(calendar.get(Calendar.HOUR_OF_DAY),
                                    calendar.get(Calendar.MINUTE));
                }
                mTimePicker.show();
                return mTimePicker;
            }
        }
    }

    /**
     * 
     * Sets and thereby assigns new OnTimeSetListener to the time picker fragment.
     * 
     */
    public void setOnTimeSetListener(OnTimeSetListener asyncResponse, EditText editText)
    {
        this.editText = editText;
        this.onTimeSetListener = asyncResponse;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
        if (this.onTimeSetListener != null)
        {

            // The dialog limit alone is not relied on. The picked time is compared with the
            // current time, both taken as today with seconds and milliseconds set to zero.
            if (isMaxTimeLimitSet && !isAS80NormalDuration)
            {

                Calendar ccal = Calendar.getInstance();
                ccal.set(Calendar.SECOND, 0);
                ccal.set(Calendar.MILLISECOND, 0);

                Calendar scal = Calendar.getInstance();
                scal.set(Calendar.SECOND, 0);
                scal.set(Calendar.MILLISECOND, 0);
                scal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                scal.set(Calendar.MINUTE, minute);

                if (scal.getTimeInMillis() > ccal.getTimeInMillis())
                {

                    // A pick later than now is replaced by the current time. For example, picking
                    // 14:30 at 14:05 reports 14:05.
                    this.onTimeSetListener.onTimeSet(ccal.get(Calendar.HOUR_OF_DAY),
                                    isMinuteNeeded ? ccal.get(Calendar.MINUTE) : 0, editText);
                }
                else
                {
                    this.onTimeSetListener.onTimeSet(hourOfDay, isMinuteNeeded ? minute : 0, editText);
                }

            }
            else
            {
                // In AS80 mode, or with no limit, the picked values pass through unchanged apart
                // from the minute rule.
                this.onTimeSetListener.onTimeSet(hourOfDay, isMinuteNeeded ? minute : 0, editText);
            }
        }
    }
}
