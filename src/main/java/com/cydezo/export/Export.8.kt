package com.cydezo.export

import com.obbetia.connect.healthmanager.core.json.ASMeasurement
import com.obbetia.connect.healthmanager.core.json.BPMeasurements
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.core.util.Utilities
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.MoreDataHelper
import com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import com.cydezo.common.utility.Utility
import com.cydezo.common.utility.csvHelper.CSVWriterDemo
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.deviceClass.dashboard.BaseActivity
import de.elmetix.healthcoach.R
import java.text.ParseException
import java.util.ArrayList
import java.util.Date
import kotlin.math.roundToLong
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A screen that exports measurements between the dates in lblStartDate and lblEndDate as CSV
 * sections. Each section is written through the CSVWriterDemo passed in.
 */
class Export : BaseActivity() {

    private val TAG = Export::class.java.simpleName
    private val log: Logger = LoggerFactory.getLogger(Export::class.java)
    private var mMoreDataHelper: MoreDataHelper? = null
    private var mActivitySensorDataHelper: ActivitySensorDataHelper? = null

    private lateinit var lblStartDate: SHCEditText
    private lateinit var lblEndDate: SHCEditText

    /**
     * Adds the blood pressure section: a title row, a header, one row per measurement, then the
     * MAD note. Failures are logged and never thrown to the caller.
     */
    private fun addBloodPressureDetailsCSV(csvWrite: CSVWriterDemo) {
        val line = ArrayList<Array<String?>>()
        val mStartDate = lblStartDate.text.toString()
        val mEndDate = lblEndDate.text.toString()
        try {
            var startDate: String
            var endDate: String
            try {
                val mDateStart: Date = Constants.getDateStringToDateFormationParse(mStartDate, DATE_FORMAT, false)
                // On a parse failure both ends fall back to today, so the query covers today only
                // and never the whole history.
                startDate = Constants.getDateFormatting(mDateStart, FORMATTER_HELPER.DF_YMD_DASH, false)
                val mDateEnd: Date = Constants.getDateStringToDateFormationParse(mEndDate, DATE_FORMAT, false)
                endDate = Constants.getDateFormatting(mDateEnd, FORMATTER_HELPER.DF_YMD_DASH, false)
            } catch (e: ParseException) {
                val date = Date()
                val date1 = Date()
                startDate = Constants.getDateFormatting(date, FORMATTER_HELPER.DF_YMD_DASH, false)
                endDate = Constants.getDateFormatting(date1, FORMATTER_HELPER.DF_YMD_DASH, false)
                log.error("$TAG --> unable to parse date - addBloodPressureDetailsCSV: Error: ", e)
            }

            // Without the helper the blood pressure section is skipped silently.
            if (mMoreDataHelper != null) {
                val tableName: List<BPMeasurements>? =
                    mMoreDataHelper!!.getBloodPressureMeasurementListStartDate(startDate, endDate)
                // A null or empty result writes nothing at all, not even the section title or the
                // header.
                if (tableName != null) {
                    if (tableName!!.size > 0) {
                        // An empty row separates this block from earlier content, and the next row
                        // is the section title.
                        line.add(arrayOfNulls(0))
                        line.add(arrayOf(resources.getString(R.string.Btn_BP)))
                        line.add(
                            arrayOf(
                                resources.getString(R.string.Datalist_lblDate),
                                resources.getString(R.string.Scale_DataEdit_Time),
                                resources.getString(R.string.sys),
                                resources.getString(R.string.dia),
                                resources.getString(R.string.BPGraph_Type_Pulse),
                                resources.getString(R.string.DataExport_PDF_BPMAD),
                                resources.getString(R.string.BP_DataEdit_Heart),
                                resources.getString(R.string.exportData_lbl_addedManually),
                            )
                        )
                        // Rows are only collected here and written after the loop, so an exception
                        // on any row reaches the outer catch and drops the whole section, header
                        // included.
                        for (item: BPMeasurements in tableName!!) {
                            println("Is Added Mannually : " + item.isIsAddedManually())
                            // This branch reads the values with !!, so a null systolic, diastolic,
                            // pulse or MAD throws instead of passing null to getEmptyDataInt.
                            if (item.isIsAddedManually()) {
                                line.add(
                                    arrayOf(
                                        getDateTime(item.getMeasurementDate(), 1),//date
                                        getDateTime(
                                            item.getMeasurementTime(),
                                            0
                                        ),//time
                                        getEmptyDataInt(
                                            item.getSystolic(),
                                            item.getSystolic()!!.toString()
                                        ),//sys
                                        getEmptyDataInt(
                                            item.getDiastolic(),
                                            item.getDiastolic()!!.toString()
                                        ),//dia
                                        getEmptyDataInt(
                                            item.getPulse(),
                                            item.getPulse()!!.toString()
                                        ),//pulse
                                        getEmptyDataInt(
                                            item.getMAD(),
                                            item.getMAD()!!.toString()
                                        ),//map
                                        getisAddedManuallyData(item.getHeartRhythm().toInt()),//heartBeat
                                        getisAddedManuallyData(1),//is added Mannually
                                    )
                                )
                            } else {
                                // Same columns as the manual branch, but the values are turned
                                // into text without !!, so a null reaches getEmptyDataInt as the
                                // text "null".
                                line.add(
                                    arrayOf(
                                        getDateTime(item.getMeasurementDate(), 1),//date
                                        getDateTime(
                                            item.getMeasurementTime(),
                                            0
                                        ),//time
                                        getEmptyDataInt(
                                            item.getSystolic(),
                                            item.getSystolic().toString()
                                        ),//sys
                                        getEmptyDataInt(
                                            item.getDiastolic(),
                                            item.getDiastolic().toString()
                                        ),//dia
                                        getEmptyDataInt(
                                            item.getPulse(),
                                            item.getPulse().toString()
                                        ),//pulse
                                        getEmptyDataInt(
                                            item.getMAD(),
                                            item.getMAD().toString()
                                        ),//map
                                        getisAddedManuallyData(item.getHeartRhythm().toInt()),//heartBeat
                                        getisAddedManuallyData(0),//is added Mannually
                                    )
                                )
                            }
                        }
                        // After the rows come an empty row and a note explaining the MAD column.
                        line.add(arrayOfNulls(0))
                        line.add(arrayOf(resources.getString(R.string.DataExport_PDF_MAD_String)))
                        // A write failure is only logged, and the caller still goes on with the
                        // other sections.
                        try {
                            csvWrite.writeAll(line)
                        } catch (e: Exception) {
                            log.error("addBloodPressureDetailsCSV() - ", e)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            log.error("$TAG --> unable to parse date - addBloodPressureDetailsCSV: ", e)
        }
    }

    /**
     * Adds the activity section: a title row, a header, and one row per day with steps, calories,
     * distance, duration and goal percentage. Failures are logged and never thrown.
     */
    private fun addActivitySensorDetailsCsv(csvWrite: CSVWriterDemo) {
        val line = ArrayList<Array<String?>>()
        val mStartDate = lblStartDate.text.toString()
        val mEndDate = lblEndDate.text.toString()
        try {
            var startDate: String
            var endDate: String
            try {
                val mDateStart: Date = Constants.getDateStringToDateFormationParse(mStartDate, DATE_FORMAT, false)
                // Activity rows are queried with a date-time format, unlike blood pressure, which
                // uses a date-only format.
                startDate = Constants.getDateFormatting(mDateStart, FORMATTER_HELPER.DF_YMDHMS_DASH, false)
                val mDateEnd: Date = Constants.getDateStringToDateFormationParse(mEndDate, DATE_FORMAT, false)
                endDate = Constants.getDateFormatting(mDateEnd, FORMATTER_HELPER.DF_YMDHMS_DASH, false)
            } catch (e: ParseException) {
                val date = Date()
                val date1 = Date()
                startDate = Constants.getDateFormatting(date, FORMATTER_HELPER.DF_YMDHMS_DASH, false)
                endDate = Constants.getDateFormatting(date1, FORMATTER_HELPER.DF_YMDHMS_DASH, false)
                log.error("$TAG --> unable to parse date - addActivitySensorDetailsCsv: Error: ", e)
            }

            if (mActivitySensorDataHelper != null) {
                val tableName: ArrayList<ASMeasurement>? =
                    mActivitySensorDataHelper!!.selectAllASMeasurementsByUserIdDate(Constants.USER_ID, startDate, endDate)
                // A null or empty list writes no section, so an export with no activity data
                // leaves no trace of it.
                if (tableName != null && tableName.size > 0) {
                    line.add(arrayOfNulls(0))
                    line.add(arrayOf(resources.getString(R.string.Btn_Activity)))
                    line.add(
                        arrayOf(
                            resources.getString(R.string.Datalist_lblDate),
                            resources.getString(R.string.lbl_Steps),
                            resources.getString(R.string.ActivityDataList_Calories),
                            if (Constants.METRIC_FORMAT == "Imperial") (resources.getString(R.string.lbl_Route) + " (" + getString(
                                R.string.lbl_Route_mile
                            ) + ")") else resources.getString(R.string.lbl_Route) + " (" + getString(R.string.lbl_Route_km) + ")",
                            resources.getString(R.string.Scale_DataEdit_Time),
                            resources.getString(R.string.DataExport_PDF_Achieved),
                            resources.getString(R.string.exportData_lbl_addedManually),
                        )
                    )
                    for (item: ASMeasurement in tableName) {
                        // This is the default, used when no goal is set or the percentage
                        // truncates to zero.
                        var achived = "00 %"
                        // A positive device id marks a row as device-recorded, with flag 0. Any
                        // other id is written as manually added, with flag 1.
                        if (item.getDeviceId() > 0) {


                            // Kilometres are used only when METRIC_FORMAT is exactly "Metric"; any
                            // other value gives miles. The header picks the mile label only for
                            // "Imperial".
                            val distance: Double =
                                if (Constants.METRIC_FORMAT == "Metric") item.getTotalDistanceKm() else item.getTotalDistanceMiles()

                            // Integer division by 60 truncates, e.g. 3725 gives 62, which
                            // convertMinutesIntoTime then formats.
                            val timeStartTime = (item.getTotalDuration() / 60).toString()
                            var activeGoal = 0
                            // Percent of goal with integer truncation, e.g. 4500 steps of a 10000
                            // goal gives 45, and 700 steps gives 7. A goal of zero or below yields
                            // 0 to avoid dividing by zero.
                            if (item.getGoalUnit() == Enumeration.GoalUnit.Steps.getValue()) {
                                activeGoal = if (item.getGoal() > 0) {
                                    (item.getTotalSteps() * 100) / item.getGoal()
                                } else {
                                    0
                                }
                            } else {
                                // The calorie quotient is truncated by toInt, e.g. 1234.5 of 2000
                                // gives 61.
                                activeGoal = if (item.getCalorieGoal() > 0) {
                                    ((item.getDailyCalConsumption() * 100) / item.getCalorieGoal()).toInt()
                                } else {
                                    0
                                }
                            }
                            // A zero percentage keeps the default "00 %". Values under 10 are
                            // zero-padded, e.g. 7 becomes "07 %". Values over 100 are kept as they
                            // are.
                            if (activeGoal != 0) {
                                achived =
                                    if (activeGoal < 10) "0" + activeGoal + " %" else activeGoal.toString() + " %"
                            }
                            line.add(
                                arrayOf(
                                    getDateTime(item.getMeasurementDate(), 1),//date
                                    item.getTotalSteps().toString(),
                                    item.getDailyCalConsumption().toString(),
                                    String.format(
                                        Utility.getLocale(Constants.LANGUAGE),
                                        "%,.2f",
                                        distance
                                    ).toString(),
                                    Utilities.convertMinutesIntoTime(
                                        timeStartTime.toInt(),
                                        true
                                    ).toString(),
                                    achived.toString(), getisAddedManuallyData(0)
                                )
                            )
                        } else {
                            val distance: Double =
                                if (Constants.METRIC_FORMAT == "Metric") item.getTotalDistanceKm() else item.getTotalDistanceMiles()

                            val timeStartTime = (item.getTotalDuration() / 60).toString()
                            var activeGoal = 0
                            if (item.getGoalUnit() == Enumeration.GoalUnit.Steps.getValue()) {
                                activeGoal = if (item.getGoal() > 0) {
                                    (item.getTotalSteps() * 100) / item.getGoal()
                                } else {
                                    0
                                }
                            } else {
                                activeGoal = if (item.getCalorieGoal() > 0) {
                                    ((item.getDailyCalConsumption() * 100) / item.getCalorieGoal()).toInt()
                                } else {
                                    0
                                }
                            }
                            if (activeGoal != 0) {
                                achived =
                                    if (activeGoal < 10) "0" + activeGoal + " %" else activeGoal.toString() + " %"
                            }
                            line.add(
                                arrayOf(
                                    getDateTime(item.getMeasurementDate(), 1),//date
                                    item.getTotalSteps().toString(),
                                    item.getDailyCalConsumption().roundToLong().toDouble()
                                        .toString(),
                                    String.format(
                                        Utility.getLocale(Constants.LANGUAGE),
                                        "%,.2f",
                                        distance
                                    ).toString(),
                                    Utilities.convertMinutesIntoTime(
                                        timeStartTime.toInt(),
                                        true
                                    ).toString(),
                                    achived.toString(), getisAddedManuallyData(1)
                                )
                            )
                        }
                    }
                    try {
                        csvWrite.writeAll(line)
                    } catch (e: Exception) {
                        log.error("addActivitySensorDetailsCsv() - ", e)
                    }
                }
            }
        } catch (e: Exception) {
            log.error("$TAG --> unable to parse date: addActivitySensorDetailsCsv: ", e)
        }
    }

}
