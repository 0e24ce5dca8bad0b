/*
 * Shows a DatePickerDialog inside a DialogFragment and passes the user's choice to
 * OnDateSetListener and OnDateCancelListener callbacks. Callers normally create it through
 * getInstance, which stores the host activity, the listeners, an optional start-date bundle and a
 * theme in plain fields. If those fields are empty, onCreateDialog falls back to the fragment
 * arguments and the host activity. It then picks the initial date and sets the selectable range.
 * The dialog calls onDateSet or onCancel, and each forwards to the matching listener if there is
 * one.
 */
package com.cydezo.common.utility.extendedControls

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.DatePicker

import androidx.fragment.app.DialogFragment

import com.obbetia.connect.healthmanager.core.controls.OnDateCancelListener
import com.obbetia.connect.healthmanager.core.controls.OnDateSetListener

import java.util.Calendar

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SHCDatePicker : DialogFragment(), DatePickerDialog.OnDateSetListener {
    private val log: Logger = LoggerFactory.getLogger(SHCDatePicker::class.java)
    /**
     * -1 means no theme was given, so onCreateDialog uses the DatePickerDialog constructor without
     * a theme argument.
     */
    private var themeResId = -1
    private var dateSetListener: OnDateSetListener? = null
    private var dateCancelListener: OnDateCancelListener? = null
    private var year = 0
    private var month = 0
    private var day = 0
    /**
     * Holds the initial YEAR, MONTH and DAY values; a bundle passed to getInstance takes
     * precedence over the fragment arguments.
     */
    private var bndArgs: Bundle? = null
    private var activity: Activity? = null
    private var dialog: DatePickerDialog? = null
    private var isFutureDateAllow = false

    companion object {

        const val TAG = "SHCDatePicker"
        const val DATE_PICKER = "datePicker"
        const val YEAR = "Year"
        const val MONTH = "Month"
        const val DAY = "Day"
        const val DATE_TYPE = "dateType"
        const val START_DATE = "startDate"
        fun getInstance(
            act: Activity?,
            themeResId: Int,
            dateSetListener: OnDateSetListener?,
            dateCancelListener: OnDateCancelListener?,
            isFutureDateAllow: Boolean
        ): SHCDatePicker {
            return getInstance(act, null, themeResId, dateSetListener, dateCancelListener, isFutureDateAllow)
        }

        /**
         * The values are stored in fields rather than fragment arguments, so a fragment recreated
         * by the system starts with defaults. onCreateDialog then falls back to arguments, the
         * host activity and today's date.
         */
        fun getInstance(
            act: Activity?,
            bnd: Bundle?,
            themeResId: Int,
            dateSetListener: OnDateSetListener?,
            dateCancelListener: OnDateCancelListener?,
            isFutureDateAllow: Boolean
        ): SHCDatePicker {
            val fragment = SHCDatePicker()
            fragment.activity = act
            fragment.bndArgs = bnd
            fragment.themeResId = themeResId
            fragment.dateSetListener = dateSetListener
            fragment.dateCancelListener = dateCancelListener
            fragment.isFutureDateAllow = isFutureDateAllow
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Fall back to the fragment arguments for the initial date
        if (bndArgs == null) {
            bndArgs = arguments
        }
        // An activity passed to getInstance wins over the one the fragment is attached to.
        if (activity == null && getActivity() != null) activity = getActivity()
        if (activity == null) dismiss()
        try {
            // Without explicit listeners, the host activity is used. If the activity does not
            // implement OnDateSetListener, the cast throws and the error is logged. In that case
            // the cancel-listener assignment on the next line is skipped as well.
            if (dateSetListener == null) dateSetListener = activity as OnDateSetListener?
            if (dateCancelListener == null) dateCancelListener = activity as OnDateCancelListener?
        } catch (e: ClassCastException) {
            log.error("SHCDatePicker onCreateDialog error:" + e.message + ", " + e.cause)
        }
        catch (e: Exception) {
            log.error("SHCDatePicker onCreateDialog error:" + e.message + ", " + e.cause)
        }
        // Without a bundle the picker opens at today's date; MONTH is zero-based, as
        // Calendar and DatePickerDialog expect.
        if (bndArgs != null) {
            // Keys missing from the bundle read as 0; there is no per-key fallback to today's
            // date.
            year = bndArgs!!.getInt(YEAR)
            month = bndArgs!!.getInt(MONTH)
            day = bndArgs!!.getInt(DAY)
        } else {
            val today = Calendar.getInstance()
            year = today[Calendar.YEAR]
            month = today[Calendar.MONTH]
            day = today[Calendar.DAY_OF_MONTH]
        }

        // Create a new instance of DatePickerDialog and return it
        dialog = if (themeResId != -1) DatePickerDialog(
            requireActivity(),
            themeResId,
            this,
            year,
            month,
            day
        ) else DatePickerDialog(requireActivity(), this, year, month, day)
        // Unless future dates are allowed, the latest selectable moment is the time the dialog is
        // built.
        if (!isFutureDateAllow) dialog!!.datePicker.maxDate = System.currentTimeMillis()

        // set min date to 100 years before today
        val cal = Calendar.getInstance()
        cal[Calendar.YEAR] = cal[Calendar.YEAR] - 100
        // Example: if the dialog opens at some moment in year Y, the minimum is the same moment in
        // year Y minus 100, less 1000 ms.
        dialog!!.datePicker.minDate = cal.timeInMillis - 1000
        return dialog!!
    }

    /**
     * Forwards the picked date as given, with the month still zero-based, and does nothing if no
     * listener was found.
     */
    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        if (dateSetListener != null) {
            dateSetListener!!.onDateSet(year, month, day)
        }
    }

    /**
     * Runs when the dialog is cancelled, for example with the back key, and not after a date has
     * been chosen.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        if (dateCancelListener != null) dateCancelListener!!.onDateCancel()
    }
}
