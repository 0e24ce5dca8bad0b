package com.cydezo.export

import android.text.TextUtils
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.MoreDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper
import com.cydezo.common.utility.csvHelper.CSVWriterDemo
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.dalnenor.bleapi.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class Export : BaseActivity() {

    private val TAG: String = this::class.java.getSimpleName()
    private val log: Logger = LoggerFactory.getLogger(TAG)
    private lateinit var lblStartDate: SHCEditText
    private lateinit var lblEndDate: SHCEditText

    private var mMoreDataHelper: MoreDataHelper? = null
    private val exportCategoryData: MutableList<ExportCategoryData> = mutableListOf()

    private fun generateFile(isPdf: Boolean): File? {
        var file: File? = null
        try {
            // The file name is fixed per format, so each export overwrites the previous one of the
            // same type.
            val myFile = File(externalCacheDir, if (isPdf) "HealthCoachApp_DataExport.pdf" else "HealthCoachApp_DataExport.csv")
            file = myFile

            // Creating parent directories first lets createNewFile succeed when the external cache
            // folder does not yet exist.
            myFile.getParentFile()?.mkdirs()
            // A leftover export from an earlier run is removed so the new file starts empty rather
            // than appending to old content.
            if (myFile.exists()) {
                myFile.delete()
            }
            myFile.createNewFile()
        } catch (e: IOException) {
            log.error(TAG + " generateFile() - " + e.message)
        }
        return file
    }

    /**
     * Writes the personal info block: a title row, blank row, header row, blank row, then one
     * label/value row each for first name, last name, birth date, gender and height, closed by a
     * blank row.
     */
    private fun addUserDetailsCSV(csvWriter: CSVWriterDemo) {
        var string: Array<String>
        val personalInfoDetailsCSV: MutableList<Array<String>> = mutableListOf()
        string = arrayOf("" + resources.getString(R.string.export_details))
        personalInfoDetailsCSV.add(string)
        personalInfoDetailsCSV.add(arrayOf())
        string = arrayOf("" + resources.getString(R.string.DataExport_PDF_PersonalInfoHeader))
        personalInfoDetailsCSV.add(string)
        personalInfoDetailsCSV.add(arrayOf())
        var gender: String
        // Any gender value other than the male one is written as female.
        if (Constants.Gender == Enumeration.Gender.Male.getGender())
            gender =
                resources.getString(R.string.PersonalInfo_Segment_Male)
        else
            gender =
                resources.getString(R.string.PersonalInfo_Segment_Female)

        var birthDate: Date?
        try {
            if (TextUtils.isEmpty(Constants.DOB))
                log.info(TAG + "addUserDetailsCSV DOB is null or empty")
            // This still runs when DOB is empty; the log above only records it, and a
            // ParseException here falls through to a null birthDate and an empty birth date cell.
            birthDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash()!!.parse(Constants.DOB)
        } catch (e: ParseException) {
            log.error("addUserDetails() - ", e)
            birthDate = null
        }

        // A null name still produces a row with an empty value, so the block always has the same
        // number of rows.
        if (Constants.FIRST_NAME != null) {
            string =
                arrayOf("" + resources.getString(R.string.GeneralInfo_Lbl_FirstName), "" + Constants.FIRST_NAME)
            personalInfoDetailsCSV.add(string)
        } else {
            string = arrayOf("" + resources.getString(R.string.GeneralInfo_Lbl_FirstName), "")
            personalInfoDetailsCSV.add(string)
        }

        if (Constants.LAST_NAME != null) {
            string =
                arrayOf("" + resources.getString(R.string.GeneralInfo_Lbl_LastName), "" + Constants.LAST_NAME)
            personalInfoDetailsCSV.add(string)
        } else {
            string = arrayOf("" + resources.getString(R.string.GeneralInfo_Lbl_LastName), "")
            personalInfoDetailsCSV.add(string)
        }
        string = arrayOf(
            "" + resources.getString(R.string.PersonalInfo_Lbl_BirthDate),
            "" + (if (birthDate != null) com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDateFormat()!!.format(birthDate) else "")
        )
        personalInfoDetailsCSV.add(string)
        string = arrayOf("" + resources.getString(R.string.PersonalInfo_Lbl_Gender), "" + gender)
        personalInfoDetailsCSV.add(string)

        // Only the exact string "Imperial" selects feet and inches; any other value, including
        // null, falls back to centimetres. For example 5 and 11 give 5' 11''.
        if (Constants.METRIC_FORMAT == "Imperial") {
            string = arrayOf(
                "" + resources.getString(R.string.PersonalInfo_Lbl_Height),
                "" + (Constants.HeightFeet.toString() + "' " + Constants.HeightInch + "''")
            )
            personalInfoDetailsCSV.add(string)
        } else {
            string = arrayOf(
                "" + resources.getString(R.string.PersonalInfo_Lbl_Height),
                "" + (Constants.HeightCM.toString() + " cm")
            )
            personalInfoDetailsCSV.add(string)
        }

        // The trailing empty row separates this block from the next one written to the same file.
        personalInfoDetailsCSV.add(arrayOf <String>())
        try {
            // All rows go out in one writeAll call, so a failure drops the whole block and is only
            // logged.
            csvWriter.writeAll(personalInfoDetailsCSV)
        } catch (e: Exception) {
            log.error("addUserDetailsCSV() - ", e)
        }
    }

    /**
     * Writes the time period block using the date field texts exactly as shown, without parsing
     * them.
     */
    private fun addDateCSV(csvWriter: CSVWriterDemo) {
        var string: Array<String>
        val timePeriodDetailsCSV: MutableList<Array<String>> = mutableListOf()
        val selStartDate = lblStartDate.text.toString()
        val selEndDate = lblEndDate.text.toString()
        string = arrayOf("" + resources.getString(R.string.exportData_lbl_timePeriod))
        timePeriodDetailsCSV.add(string)
        timePeriodDetailsCSV.add(arrayOf())
        string = arrayOf("" + resources.getString(R.string.exportData_lbl_from), "" + selStartDate)
        timePeriodDetailsCSV.add(string)
        string = arrayOf("" + resources.getString(R.string.exportData_lbl_to), "" + selEndDate)
        timePeriodDetailsCSV.add(string)
        timePeriodDetailsCSV.add(arrayOf <String>())
        try {
            csvWriter.writeAll(timePeriodDetailsCSV)
        } catch (e: Exception) {
            log.error("addDateCSV() - ", e)
        }
    }

    /**
     * Writes one row per selected category holding its record count in the chosen date range; a
     * category with zero records, or whose lookup throws, adds no row.
     */
    private fun columnDataCSV(csvWriter: CSVWriterDemo) {
        var IsAM: Boolean
        var string: Array<String>
        val selectedCategoryDetailsCSV: MutableList<Array<String>> = mutableListOf()
        string = arrayOf("" + resources.getString(R.string.exportData_lbl_SelectedCategories))
        selectedCategoryDetailsCSV.add(string)
        selectedCategoryDetailsCSV.add(arrayOf <String>())
        var startDate: Date
        var endDate: Date
        var tmpDateForm: SimpleDateFormat?
        var tmpStartStr: String?
        var tmpEndDate: String?
        IsAM = false
        val selStartDate = lblStartDate.text.toString()
        val selEndDate = lblEndDate.text.toString()
        try {
            // The start date is parsed with a literal false and the end date with IsAM, which is
            // also false here, so both ends share one flag value.
            startDate = Constants.getDateStringToDateFormationParse(
                selStartDate,
                com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT,
                false
            )
            
            // Scale and blood pressure counts take range strings in this pattern, while activity
            // and sleep re-format the same dates with getDF_YMDHMS_DASH below; the two helper
            // families expect different string shapes.
            tmpDateForm = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH()
            tmpStartStr = Constants.getDateFormatting(
                startDate,
                tmpDateForm,
                IsAM
            )
            
            endDate = Constants.getDateStringToDateFormationParse(
                selEndDate,
                com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT,
                IsAM
            )
            
            tmpDateForm = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH()
            tmpEndDate = Constants.getDateFormatting(
                endDate,
                tmpDateForm,
                IsAM
            )
        } catch (e: ParseException) {
            // Fall back to the current date for both ends of the range
            startDate = Date()
            endDate = Date()
            tmpStartStr = Constants.getDateFormatting(
                startDate,
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
                IsAM
            )
            tmpEndDate = Constants.getDateFormatting(
                endDate,
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
                IsAM
            )
            log.error(TAG + " --> unable to parse date - columnDataCSV: Error: ", e)
        }
        // Categories are matched by their localized display name, so each name must equal the
        // string resource compared here in the current locale.
        if (exportCategoryData.size > 0) {
            for (data in exportCategoryData) {
                if (data.exportCategoryName == "" + resources.getString(R.string.Btn_Scale)
                    && data.isCategorySelected
                ) {
                    // Each category has its own try so one failing count does not stop the others
                    // from being written.
                    try {
                        val scaleCount =
                            mMoreDataHelper!!.getScaleCount(tmpStartStr, tmpEndDate)
                        
                        if (scaleCount > 0) {
                            string = arrayOf(
                                "" + resources.getString(R.string.DeviceClassesName_weight),
                                "" + scaleCount.toString()
                            )
                            selectedCategoryDetailsCSV.add(string)
                        }
                        
                        
                    } catch (e: Exception) {
                        log.error(
                            TAG + "columnDataCSV: " + data.exportCategoryName
                                    + " : Error: ", e
                        )
                    }
                } else if (data.exportCategoryName == "" + resources.getString(R.string.Btn_BP)
                    && data.isCategorySelected
                ) {
                    try {
                        val BPCount =
                            mMoreDataHelper!!.getBloodPressureCount(tmpStartStr, tmpEndDate)
                        if (BPCount > 0) {
                            string = arrayOf(
                                "" + resources.getString(R.string.Btn_BP),
                                "" + BPCount.toString()
                            )
                            selectedCategoryDetailsCSV.add(string)
                        }

                    } catch (e: Exception) {
                        log.error(
                            TAG + "columnDataCSV: " + data.exportCategoryName
                                    + " : Error: ", e
                        )
                    }
                } else if (data.exportCategoryName == "" + resources.getString(R.string.Btn_Activity)
                    && data.isCategorySelected
                ) {
                    try {
                        val startDateStr = Constants.getDateFormatting(
                            startDate,
                            com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(),
                            IsAM
                        )

                        val endDateStr = Constants.getDateFormatting(
                            endDate,
                            com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(),
                            IsAM
                        )
                        val ActivityCount =
                            ActivitySensorDataHelper.getActivityCount(startDateStr, endDateStr)
                        if (ActivityCount > 0) {
                            string = arrayOf(
                                "" + resources.getString(R.string.Btn_Activity),
                                "" + ActivityCount.toString()
                            )
                            selectedCategoryDetailsCSV.add(string)
                        }
                    } catch (e: Exception) {
                        log.error(
                            TAG + "columnDataCSV: " + data.exportCategoryName
                                    + " : Error: ", e
                        )
                    }
                } else if (data.exportCategoryName == "" + resources.getString(R.string.SleepDatalist_lblSleep)
                    && data.isCategorySelected
                ) {
                    try {
                        val startDateStr = Constants.getDateFormatting(
                            startDate,
                            com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(),
                            IsAM
                        )

                        val endDateStr = Constants.getDateFormatting(
                            endDate,
                            com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(),
                            IsAM
                        )

                        val sleepCount =
                            SleepDataHelper.getSleepCount(
                                startDateStr,
                                endDateStr
                            )

                        if (sleepCount > 0) {
                            string = arrayOf(
                                "" + resources.getString(R.string.SleepDatalist_lblSleep),
                                "" + sleepCount.toString()
                            )
                            selectedCategoryDetailsCSV.add(string)
                        }
                    } catch (e: Exception) {
                        log.error(
                            TAG + "columnDataCSV: " + data.exportCategoryName
                                    + " : Error: ", e
                        )
                    }
                }
            }
        }
        try {
            csvWriter.writeAll(selectedCategoryDetailsCSV)
        } catch (e: Exception) {
            log.error("columnDataCSV() - ", e)
        }
    }

}
