/*
 * Shows a calendar-style DatePickerDialog seeded from the "Year", "Month" and "Day" int arguments.
 * The choice is limited to the range from 100 years ago up to now. The chosen date, or a cancel,
 * goes to the hosting activity, which must implement both OnDateSetListener and
 * OnDateCancelListener. When color is not white, platform divider views found by id name are
 * recolored.
 */
package com.obbetia.connect.healthmanager.core.controls;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.obbetia.connect.healthmanager.core.util.Constants;

import java.util.Calendar;
import java.util.Locale;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    private OnDateSetListener dateSetListener = null;
    private OnDateCancelListener dateCancelListener = null;
    private DatePickerDialog dialog = null;
    private int color = Color.WHITE;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the date passed in the arguments as the default date in the picker
        Bundle args = getArguments();
        // Both casts apply to the same activity. If either interface is missing, a
        // ClassCastException is thrown.
        dateSetListener = (OnDateSetListener) getActivity();
        dateCancelListener = (OnDateCancelListener) getActivity();
        // Bundle.getInt returns 0 for a missing key. Month uses the 0-based numbering that
        // DatePickerDialog expects.
        int year = args.getInt("Year");
        int month = args.getInt("Month");
        int day = args.getInt("Day");

        // Create a new instance of DatePickerDialog and return it
        dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        dialog.getDatePicker().setSpinnersShown(false);
        dialog.getDatePicker().setCalendarViewShown(true);
        if (color != Color.WHITE) {
            // Each divider is looked up by its name in the "android" package and null-checked,
            // because a given picker layout may not contain that view.
            View v1 = dialog.getDatePicker().findViewById(dialog.getDatePicker().getResources().getIdentifier("titleDivider", "id", "android"));
            if (v1 != null) {
                v1.setBackgroundColor(color);
            }

            View v2 = dialog.getDatePicker().findViewById(dialog.getDatePicker().getResources().getIdentifier("divider", "id", "android"));
            if (v2 != null) {
                v2.setBackgroundColor(color);
            }

            View v3 = dialog.getDatePicker().findViewById(dialog.getDatePicker().getResources().getIdentifier("selectionDivider", "id", "android"));
            if (v3 != null) {
                v3.setBackgroundColor(color);
            }

            View v4 = dialog.getDatePicker().findViewById(dialog.getDatePicker().getResources().getIdentifier("mSelectionDivider", "id", "android"));
            if (v4 != null) {
                v4.setBackgroundColor(color);
            }

        }
        // A FIRST_DAY_OF_WEEK value of 1 selects Monday, and any other value selects Sunday.
        if (Constants.FIRST_DAY_OF_WEEK == 1) {
            //Android CalenderView FirstDayOfWeek: 2=Monday, 1=Sunday
            dialog.getDatePicker().setFirstDayOfWeek(Calendar.MONDAY);
        } else {
            //Android CalenderView FirstDayOfWeek: 2=Monday, 1=Sunday
            dialog.getDatePicker().setFirstDayOfWeek(Calendar.SUNDAY);
        }

        Calendar calMax = Calendar.getInstance(Locale.getDefault());
        // The maximum is the current moment, so future dates cannot be picked.
        dialog.getDatePicker().setMaxDate(calMax.getTimeInMillis());

        Calendar calMin = Calendar.getInstance(Locale.getDefault());
        // Goes back exactly 100 years from now, to the same day at 00:00:00. The milliseconds are
        // left as they are.
        calMin.set(Calendar.YEAR, calMin.get(Calendar.YEAR)-100);
        calMin.set(Calendar.HOUR_OF_DAY, 0);
        calMin.set(Calendar.MINUTE, 0);
        calMin.set(Calendar.SECOND, 0);
        dialog.getDatePicker().setMinDate(calMin.getTimeInMillis());

        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Forward the chosen date to the hosting activity
        if (dateSetListener != null) {
            // The month is passed through unchanged, so the listener also receives it 0-based.
            dateSetListener.onDateSet(year, month, day);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The superclass handles the cancel before the activity is told about it.
        super.onCancel(dialog);
        if (dateCancelListener != null) {
            dateCancelListener.onDateCancel();
        }
    }


    /**
     * Reads the dialog field, which is set only in onCreateDialog, so this must be called after
     * the dialog has been created.
     */
    public void setTitleDivider(int viewId) {
        if (color != Color.WHITE) {
            View v4 = dialog.getDatePicker().findViewById(viewId);
            if (v4 != null) {
                v4.setBackgroundColor(color);
            }
        }
    }
}
