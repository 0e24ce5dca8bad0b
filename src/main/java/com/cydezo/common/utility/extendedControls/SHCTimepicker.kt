/*
 * A dialog fragment that opens a bounded time picker. The starting hour and minute come from a
 * Bundle, an hour offset can be added, and the time can be capped at the current clock. The chosen
 * time is passed to an OnTimeSetListener together with the EditText it belongs to. getInstance
 * fills plain fields directly. onCreateDialog falls back to the fragment arguments and the host
 * activity when those fields are null, reads the options, builds a RangeTimePickerDialog with this
 * fragment as its callback, and shows it. onTimeSet then forwards the picked time.
 */
package com.cydezo.common.utility.extendedControls

import android.app.Activity
import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.TimePicker

import androidx.fragment.app.DialogFragment

import com.obbetia.connect.healthmanager.core.controls.OnTimeSetListener
import com.obbetia.connect.healthmanager.core.controls.RangeTimePickerDialog
import com.obbetia.connect.healthmanager.helperclasses.Constants

import java.util.Calendar

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Acts as the TimePickerDialog callback, so the dialog's time selection comes back through
 * onTimeSet below.
 */
class SHCTimepicker : DialogFragment(), TimePickerDialog.OnTimeSetListener {
    private var onTimeSetListener: OnTimeSetListener? = null
    private var currentActivity: Activity? = null
    private var bndArgs: Bundle? = null
    /**
     * Added to hour when the dialog is built in the AS80 and 12-hour branches only. The 24-hour
     * branches use hour unchanged.
     */
    private var hourDifference: Int = 0
    private var isAS80NormalDuration: Boolean = false
    private var isMaxTimeLimitSet: Boolean = false
    private var isMinuteNeeded: Boolean = false
    private var is24Hour: Boolean = false
    /**
     * -1 means no theme, so the RangeTimePickerDialog constructor without a theme argument is
     * used.
     */
    private var themeResId: Int = -1
    private val log: Logger = LoggerFactory.getLogger(SHCTimepicker::class.java)
    /**
     * Only assigned in getInstance. onTimeSet reads it, so an instance must be created through
     * getInstance before a time is set.
     */
    private lateinit var etTime: EditText
    private var hour: Int = 0
    private var minute: Int = 0


    companion object {
        const val IS24_HOUR: String = "is24Hour"
        const val HOUR = "Hour"
        const val MINUTE = "Minute"
        const val HOUR_DIFFERENCE = "HourDifference"
        const val IS_AS80_NORMAL_DURATION = "isAS80NormalDuration"
        const val IS_MAX_TIME_LIMIT_SET = "isMaxTimeLimitSet"
        const val IS_MINUTE_NEEDED = "isMinuteNeeded"
        val TAG = SHCTimepicker::class.simpleName.toString()
        const val TIME_PICKER = "timepicker"
        /**
         * Fields are written directly on the new instance rather than through setArguments. bnd
         * may be null, in which case onCreateDialog reads the fragment arguments instead.
         */
        fun getInstance(
            act: Activity?,
            etMeasurementTime: EditText,
            bnd: Bundle?,
            themeResId: Int,
            timeSetListener: OnTimeSetListener?
        ): SHCTimepicker {
            val timepicker = SHCTimepicker()
            timepicker.currentActivity = act
            timepicker.bndArgs = bnd
            timepicker.themeResId = themeResId
            timepicker.onTimeSetListener = timeSetListener
            timepicker.etTime = etMeasurementTime
            return timepicker
        }
    }

    /**
     * Assigned in every branch of onCreateDialog that reads the hour and minute, just before it is
     * shown and returned.
     */
    private lateinit var mTimePicker: RangeTimePickerDialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A Bundle given to getInstance takes priority over the fragment arguments.
        if (bndArgs == null) {
            bndArgs = arguments
        }

        // With no Bundle from either source, the default DialogFragment dialog is returned and no
        // picker is built.
        if (bndArgs == null) return super.onCreateDialog(savedInstanceState)

        if (currentActivity == null && activity != null) {
            currentActivity = activity
        }

        // dismiss does not stop this method, so the code below still runs.
        if (currentActivity == null) dismiss()

        try {
            // Falls back to the host activity as the listener. If the host does not implement
            // OnTimeSetListener, the ClassCastException is logged and the listener stays null, so
            // onTimeSet does nothing.
            if (onTimeSetListener == null) {
                onTimeSetListener = activity as OnTimeSetListener?
            }
        } catch (ccEx: ClassCastException) {
            log.error("$TAG onCreateDialog CCEx" + ccEx.message)
        } catch (e: Exception) {
            log.error("$TAG onCreateDialog Ex" + e.message)
        }



        if (TextUtils.isEmpty(bndArgs!!.getString(HOUR))) return mTimePicker
        if (TextUtils.isEmpty(bndArgs!!.getString(MINUTE))) return mTimePicker

        // HOUR and MINUTE are stored as strings and parsed with toInt, so non-numeric text throws
        // NumberFormatException.
        hour = bndArgs!!.getString(HOUR)!!.toInt()
        minute = bndArgs!!.getString(MINUTE)!!.toInt()
        // Absent keys default to 0 for HOUR_DIFFERENCE and to false for the flags, except
        // IS_MINUTE_NEEDED, which defaults to true.
        hourDifference = bndArgs!!.getInt(HOUR_DIFFERENCE)
        isAS80NormalDuration = bndArgs!!.getBoolean(IS_AS80_NORMAL_DURATION, false)
        isMaxTimeLimitSet = bndArgs!!.getBoolean(IS_MAX_TIME_LIMIT_SET, false)
        isMinuteNeeded = bndArgs!!.getBoolean(IS_MINUTE_NEEDED, true)
        is24Hour = bndArgs!!.getBoolean(IS24_HOUR)

        // This branch applies no cap. It adds hourDifference and takes the 24-hour display flag
        // from Constants.TIME_FORMAT.
        if(isAS80NormalDuration){
            mTimePicker = if (themeResId != -1) {
                RangeTimePickerDialog(requireActivity(), themeResId, this, hour + hourDifference, minute,
                        Constants.TIME_FORMAT.equals(Constants.TIME_FORMAT_24_HOURS_VALUE)
                )
            } else {
                RangeTimePickerDialog(requireActivity(), this, hour + hourDifference, minute,
                        Constants.TIME_FORMAT.equals(Constants.TIME_FORMAT_24_HOURS_VALUE)
                )
            }
            mTimePicker.show()
            return mTimePicker
        }

        // In both sub-branches of is24Hour the dialog receives true for the 24-hour flag. The else
        // branch instead passes the Constants.TIME_FORMAT comparison.
        if (is24Hour) {
            val now: Calendar = Calendar.getInstance()
            if (Constants.TIME_FORMAT.equals(Constants.TIME_FORMAT_24_HOURS_VALUE, ignoreCase = false)) { //24 hour
                // Only the hours are compared. For example, a requested 18:30 at 14:05 opens at
                // 14:05, while 14:50 at 14:05 is left as is, and only setMax is applied.
                if (isMaxTimeLimitSet && hour > now[Calendar.HOUR_OF_DAY]) {
                    hour = now[Calendar.HOUR_OF_DAY]
                    minute = now[Calendar.MINUTE]
                }
                mTimePicker = if (themeResId != -1) {
                    RangeTimePickerDialog(requireActivity(), themeResId, this, hour, minute, true)
                } else {
                    RangeTimePickerDialog(requireActivity(), this, hour, minute, true)
                }
                if (isMaxTimeLimitSet) {
                    // Passes the current hour and minute as the dialog's upper bound, using the
                    // same Calendar read used for the reset above.
                    mTimePicker.setMax(now[Calendar.HOUR_OF_DAY], now[Calendar.MINUTE])
                }
                mTimePicker.show()
                return mTimePicker
            } else { //12 hour
                if (isMaxTimeLimitSet) {
                    // The check uses the offset hour, and the reset subtracts hourDifference from
                    // HOUR_OF_DAY, because hourDifference is added again below. For example, with
                    // hourDifference 12 at 15:20, hour becomes 3 and the dialog opens at 3 + 12 =
                    // 15.
                    if (hour + hourDifference > now[Calendar.HOUR_OF_DAY]) {
                        hour = now[Calendar.HOUR_OF_DAY] - hourDifference
                        minute = now[Calendar.MINUTE]
                    }
                }
                mTimePicker = if (themeResId != -1) {
                    RangeTimePickerDialog(requireActivity(), themeResId, this, hour + hourDifference, minute, true)
                } else {
                    RangeTimePickerDialog(requireActivity(), this, hour + hourDifference, minute, true)
                }
                if (isMaxTimeLimitSet) {
                    mTimePicker.setMax(now[Calendar.HOUR_OF_DAY], now[Calendar.MINUTE])
                }
                mTimePicker.show()
                return mTimePicker
            }
        } else {
            // Mirrors the is24Hour branch, except that the dialog's 24-hour flag comes from the
            // Constants.TIME_FORMAT comparison.
            val cal: Calendar = Calendar.getInstance()
            if (Constants.TIME_FORMAT.equals(Constants.TIME_FORMAT_24_HOURS_VALUE, ignoreCase = false)) { //24 hour
                // Same hour-only cap as in the 24-hour branch above. For example, a requested 20
                // at 09:40 resets to 09:40.
                if (isMaxTimeLimitSet && hour > cal[Calendar.HOUR_OF_DAY]) {
                    hour = cal[Calendar.HOUR_OF_DAY]
                    minute = cal[Calendar.MINUTE]
                }
                mTimePicker = if (themeResId != -1) {
                    RangeTimePickerDialog(requireActivity(), themeResId, this, hour, minute,
                            Constants.TIME_FORMAT.equals(Constants.TIME_FORMAT_24_HOURS_VALUE)
                    )
                } else {
                    RangeTimePickerDialog(requireActivity(), this, hour, minute,
                            Constants.TIME_FORMAT.equals(Constants.TIME_FORMAT_24_HOURS_VALUE)
                    )
                }
                if (isMaxTimeLimitSet) {
                    mTimePicker.setMax(cal[Calendar.HOUR_OF_DAY], cal[Calendar.MINUTE])
                }
                mTimePicker.show()
                return mTimePicker
            } else { //12 hour
                if (isMaxTimeLimitSet) {
                    // This follows the same rule as the 12-hour branch above: compare hour +
                    // hourDifference against HOUR_OF_DAY, reset to HOUR_OF_DAY minus hourDifference,
                    // then add hourDifference when building the dialog.
                    if (hour + hourDifference > cal[Calendar.HOUR_OF_DAY]) {
                        hour = cal[Calendar.HOUR_OF_DAY] - hourDifference
                        minute = cal[Calendar.MINUTE]
                    }
                }
                mTimePicker = if (themeResId != -1) {
                    RangeTimePickerDialog(requireActivity(), themeResId, this, hour + hourDifference, minute,
                            Constants.TIME_FORMAT.equals(Constants.TIME_FORMAT_24_HOURS_VALUE)
                    )
                } else {
                    RangeTimePickerDialog(requireActivity(), this, hour + hourDifference, minute,
                            Constants.TIME_FORMAT.equals(Constants.TIME_FORMAT_24_HOURS_VALUE)
                    )
                }
                if (isMaxTimeLimitSet) {
                    mTimePicker.setMax(cal[Calendar.HOUR_OF_DAY], cal[Calendar.MINUTE])
                }
                mTimePicker.show()
                return mTimePicker
            }
        }

    }


    /**
     * Called by the dialog when the user confirms a time. hourOfDay is forwarded as picked,
     * including any offset the dialog was opened with.
     */
    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        if (onTimeSetListener != null) {
            var measurementTime = minute
            // When minutes are not needed, the minute is forced to 0. For example, a pick of 10:45
            // is reported as 10:00.
            if (!isMinuteNeeded) measurementTime = 0
            // Passes etTime through so the listener knows which field the time belongs to.
            onTimeSetListener!!.onTimeSet(hourOfDay, measurementTime, etTime)
        }
    }
}
