package com.cydezo.export

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import com.obbetia.connect.healthmanager.core.json.BPMeasurements
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Utilities
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper
import com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import com.cydezo.common.utility.csvHelper.CSVWriterDemo
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.SHCThreading
import com.cydezo.deviceClass.dashboard.BaseActivity
import de.elmetix.healthcoach.R
import java.text.ParseException
import java.util.Calendar
import java.util.Date
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class Export : BaseActivity() {
    private val TAG = Export::class.java.simpleName
    private val log: Logger = LoggerFactory.getLogger("SHC")
    private lateinit var lblStartDate: SHCEditText
    private lateinit var lblEndDate: SHCEditText
    private var calStartDate: Calendar? = null
    private var calEndDate: Calendar? = null
    private var calStartEndCheck: Calendar? = null
    private var mSleepDataHelper: SleepDataHelper? = null
    private var shcProgressDialog: SHCProgressDialog? = null



    private inner class ExportTask : SHCThreading<Void?, Void?, Void?>() {
        override fun onPreExecute() {
            // The dialog is created once and then reused. The check below keeps a second show from
            // being called while the dialog is already attached.
            if (shcProgressDialog == null) shcProgressDialog = SHCProgressDialog()
            if (!shcProgressDialog!!.isVisible && !shcProgressDialog!!.isAdded) {
                shcProgressDialog!!.setMessage(getString(com.dalnenor.bleapi.R.string.login_dialog_desc))
                // The dialog cannot be cancelled, so the user cannot interact until onPostExecute
                // dismisses it.
                shcProgressDialog!!.isCancelable = false
                shcProgressDialog!!.show(supportFragmentManager, TAG, true)
            }
        }

        override fun onPostExecute(aVoid: Void?) {
            // The dialog is dismissed only when it is visible. A dialog that was added but never
            // became visible is left in place.
            if (shcProgressDialog != null && shcProgressDialog!!.isVisible) {
                shcProgressDialog!!.dismiss()
            }
        }

        override fun doInBackground(vararg voids: Void?): Void? {
            // The PDF is built on the background thread. Any work in createPDF that touches the UI
            // has to go back to the main thread itself.
            createPDF()
            return null
        }
    }

    private fun addSleepMasterDetailsCSV(csvWriter: CSVWriterDemo) {
        val data = ArrayList<Array<String?>>()
        var strStartDate = lblStartDate.text.toString()
        var strEndDate = lblEndDate.text.toString()
        try {
            var date: Date? = null
            var date1: Date? = null
            try {
                date = Constants.getDateStringToDateFormationParse(strStartDate, DATE_FORMAT, false)
                strStartDate = Constants.getDateFormatting(date, FORMATTER_HELPER.dF_YMDHMS_DASH, false)
                date1 = Constants.getDateStringToDateFormationParse(strEndDate, DATE_FORMAT, false)
                strEndDate = Constants.getDateFormatting(date1, FORMATTER_HELPER.dF_YMDHMS_DASH, false)
            } catch (e: ParseException) {
                // If either label cannot be parsed, both bounds fall back to the current moment.
                // The query then covers only that instant, and the user sees no error.
                date = Date()
                date1 = Date()
                strStartDate = Constants.getDateFormatting(date, FORMATTER_HELPER.dF_YMDHMS_DASH, false)
                strEndDate = Constants.getDateFormatting(date1, FORMATTER_HELPER.dF_YMDHMS_DASH, false)
                log.error("$TAG --> unable to parse date - addSleepMasterDetailsCSV: Error: ", e)
            }
            if (mSleepDataHelper != null) {
                // The range is given to the query as strings in dF_YMDHMS_DASH format, not as the
                // label text.
                val detailsArrlst = mSleepDataHelper!!.selectSleepMeasurementsByUserIdDate(Constants.USER_ID, strStartDate, strEndDate)
                // When the result is null or empty, nothing is written, not even the section
                // header.
                if (detailsArrlst != null && detailsArrlst.size > 0) {
                    // An empty row comes first, so the sleep section is separated from whatever
                    // the writer already holds. The title row follows, and then the column header
                    // row.
                    data.add(arrayOfNulls(0))
                    data.add(
                        arrayOf(
                            resources.getString(com.dalnenor.bleapi.R.string.SleepDatalist_lblSleep)
                        )
                    )
                    data.add(
                            arrayOf(
                                    resources.getString(com.dalnenor.bleapi.R.string.Datalist_lblDate),
                                    resources.getString(com.dalnenor.bleapi.R.string.Scale_DataEdit_Time),
                                    resources.getString(com.dalnenor.bleapi.R.string.DataExport_PDF_Deep_Sleep),
                                    resources.getString(com.dalnenor.bleapi.R.string.DataExport_PDF_Light_Sleep),
                                    resources.getString(com.dalnenor.bleapi.R.string.DataExport_PDF_Awake),
                                    resources.getString(com.dalnenor.bleapi.R.string.DataExport_PDF_Achieved),
                                    resources.getString(com.dalnenor.bleapi.R.string.exportData_lbl_addedManually)
                            )
                    )
                    for (sleepMeasurementsDetails in detailsArrlst) {
                        if (sleepMeasurementsDetails.isIsAddedManually) {
                            // This is integer division, so the percentage is truncated. For
                            // example, 350 minutes against a 480 goal gives 35000 / 480 = 72. A
                            // goalSleep of 0 throws ArithmeticException here, which the outer
                            // catch logs, and the CSV section is then not written at all.
                            var achieved = sleepMeasurementsDetails.totalSleep * 100 / sleepMeasurementsDetails.goalSleep
                            var value: String
                            if (achieved != 0) {
                                // Single-digit results are zero-padded to two digits, so 7 becomes
                                // "07 %". A zero result is written as "00 %".
                                value = if (achieved < 10) {
                                    "0" + achieved + " %"
                                } else {
                                    "$achieved %"
                                }
                            } else {
                                value = "00 %"
                            }
                            data.add(
                                    arrayOf(
                                            getDateTime(sleepMeasurementsDetails.date, 1),
                                            Utilities.convertMinutesIntoTime(sleepMeasurementsDetails.totalSleep, true).toString(),
                                            Utilities.convertMinutesIntoTime(sleepMeasurementsDetails.deepSleep, true).toString(),
                                            Utilities.convertMinutesIntoTime(sleepMeasurementsDetails.lightSleep, true).toString(),
                                            Utilities.convertMinutesIntoTime(sleepMeasurementsDetails.awake, true).toString(),
                                            value,
                                            getisAddedManuallyData(1)
                                    )
                            )
                        } else {
                            // This branch differs from the manual one only in the flag passed to
                            // getisAddedManuallyData: 0 here, 1 there.
                            var value: String
                            val achieved = sleepMeasurementsDetails.totalSleep * 100 / sleepMeasurementsDetails.goalSleep
                            if (achieved != 0) {
                                value = if (achieved < 10) {
                                    "0" + achieved + " %"
                                } else {
                                    achieved.toString() + " %"
                                }
                            } else {
                                value = "00 %"
                            }
                            data.add(
                                arrayOf(
                                    getDateTime(sleepMeasurementsDetails.date, 1),
                                    Utilities.convertMinutesIntoTime(sleepMeasurementsDetails.totalSleep, true).toString(),
                                    Utilities.convertMinutesIntoTime(sleepMeasurementsDetails.deepSleep, true).toString(),
                                    Utilities.convertMinutesIntoTime(sleepMeasurementsDetails.lightSleep, true).toString(),
                                    Utilities.convertMinutesIntoTime(sleepMeasurementsDetails.awake, true).toString(),
                                    value,
                                    getisAddedManuallyData(0)
                                )
                            )
                        }
                    }
                    // A write failure is caught here, so that failure alone is logged. Errors
                    // raised while the rows are being built go to the outer catch instead.
                    try {
                        csvWriter.writeAll(data)
                    } catch (ex: Exception) {
                        log.error("addSleepMasterDetailsCSV() - ", ex)
                    }
                }
            }
        } catch (e: Exception) {
            log.error("$TAG --> unable to parse date: addSleepMasterDetailsCSV: ", e)
        }
    }

    /**
     * @param lblStartDate field that shows the chosen start date
     */
    fun dateStart(lblStartDate: SHCEditText) {
        calStartDate = showDatePicker(lblStartDate, FORMATTER_HELPER.dateFormat!!, "start", { year, monthOfYear, dayOfMonth ->
            if (calStartDate != null && calEndDate != null) {
                // The picked date is first written into the scratch calendar calStartEndCheck, so
                // it can be compared without changing calStartDate. calStartDate is updated only
                // if the picked start is not after the end.
                calStartEndCheck!![Calendar.YEAR] = year
                calStartEndCheck!![Calendar.MONTH] = monthOfYear
                calStartEndCheck!![Calendar.DAY_OF_MONTH] = dayOfMonth
                // Equal start and end dates are allowed. A start later than the end is rejected
                // with a toast, and the field keeps its old value.
                if (calStartEndCheck!!.timeInMillis <= calEndDate!!.timeInMillis) {
                    calStartDate!![Calendar.YEAR] = year
                    calStartDate!![Calendar.MONTH] = monthOfYear
                    calStartDate!![Calendar.DAY_OF_MONTH] = dayOfMonth
                    setDateOnView(calStartDate!!, FORMATTER_HELPER.dateFormat!!, lblStartDate, year, monthOfYear, dayOfMonth)
                } else {
                    Toast.makeText(this@Export, com.dalnenor.bleapi.R.string.export_toast_msg, Toast.LENGTH_SHORT).show()
                }
            } else {
                // Until both calendars exist, there is nothing to compare against, so the date is
                // taken without checking the range.
                setDateOnView(calStartDate!!, FORMATTER_HELPER.dateFormat!!, lblStartDate, year, monthOfYear, dayOfMonth)
            }
        }, false)
    }

    fun dateEnd(lblEndDate: SHCEditText) {
        // showDatePicker receives the "start" tag here as well as in dateStart.
        calEndDate = showDatePicker(lblEndDate, FORMATTER_HELPER.dateFormat!!, "start", { year, monthOfYear, dayOfMonth ->
            if (calStartDate != null && calEndDate != null) {
                calStartEndCheck!![Calendar.YEAR] = year
                calStartEndCheck!![Calendar.MONTH] = monthOfYear
                calStartEndCheck!![Calendar.DAY_OF_MONTH] = dayOfMonth
                // The end is accepted only if it is not before the current start, so the range
                // stays ordered with start on or before end.
                if (calStartDate!!.timeInMillis <= calStartEndCheck!!.timeInMillis) {
                    calEndDate!![Calendar.YEAR] = year
                    calEndDate!![Calendar.MONTH] = monthOfYear
                    calEndDate!![Calendar.DAY_OF_MONTH] = dayOfMonth
                    setDateOnView(calEndDate, FORMATTER_HELPER.dateFormat!!, lblEndDate, year, monthOfYear, dayOfMonth)
                } else {
                    Toast.makeText(this@Export, com.dalnenor.bleapi.R.string.export_toast_msg, Toast.LENGTH_SHORT).show()
                }
            } else {
                setDateOnView(calEndDate, FORMATTER_HELPER.dateFormat!!, lblEndDate, year, monthOfYear, dayOfMonth)
            }
        }, false)
    }
    // Classifies the reading from 0 (lowest range) to 5 (highest range) and returns the matching icon
    private fun getWHO(bloodpressureArrList: BPMeasurements): Drawable? {
        var status: Int
        // Levels are checked from the highest band down, and a reading falls into a band only when
        // both systolic and diastolic are under its limits. So one high value is enough to raise
        // the level. For example, 125/95 fails the 130/85 check on its diastolic and gives 3, not
        // 1.
        status = if (bloodpressureArrList.systolic < 180 && bloodpressureArrList.diastolic < 110) {
            if (bloodpressureArrList.systolic < 160 && bloodpressureArrList.diastolic < 100) {
                if (bloodpressureArrList.systolic < 140 && bloodpressureArrList.diastolic < 90) {
                    if (bloodpressureArrList.systolic < 130 && bloodpressureArrList.diastolic < 85) {
                        if (bloodpressureArrList.systolic < 120 && bloodpressureArrList.diastolic < 80) {
                            0
                        } else {
                            1
                        }
                    } else {
                        2
                    }
                } else {
                    3
                }
            } else {
                4
            }
        } else {
            5
        }
        val info = addPDFImageCellbloodpressure(status)
        return getIconWHO(info)
    }

    private fun getIconWHO(icon: Drawable): BitmapDrawable? {
        // The icon is always redrawn into a 10 by 10 ARGB bitmap, whatever its own size is, so
        // every classification icon comes out at the same fixed pixel size.
        var bitmapOrg: Bitmap? = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmapOrg!!)
        // The bounds must be set before drawing. Without them the drawable has no area on the
        // canvas.
        icon.setBounds(0, 0, canvas.width, canvas.height)
        icon.draw(canvas)
        return BitmapDrawable(this.resources, bitmapOrg)
    }

    /**
     * @param type classification level from getWHO; returns the matching icon
     */
    private fun addPDFImageCellbloodpressure(type: Int): Drawable {
        val icon: Drawable
        when (type) {
            // Levels 0 through 2 show the green icon, 3 and 4 show the yellow one, and 5 or any
            // value outside 0 to 5 shows the red one.
            0, 1 -> icon = ResourcesCompat.getDrawable(resources, R.drawable.icon_who_green, null)!!
            2 -> icon = ResourcesCompat.getDrawable(resources, R.drawable.icon_who_green, null)!!
            3 -> icon = ResourcesCompat.getDrawable(resources, R.drawable.icon_who_yellow, null)!!
            4 -> icon = ResourcesCompat.getDrawable(resources, R.drawable.icon_who_yellow, null)!!
            5 -> icon = ResourcesCompat.getDrawable(resources, R.drawable.icon_who_red, null)!!
            else -> icon = ResourcesCompat.getDrawable(resources, R.drawable.icon_who_red, null)!!
        }
        return icon
    }
}
