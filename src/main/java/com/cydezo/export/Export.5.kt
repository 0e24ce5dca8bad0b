package com.cydezo.export

import android.content.Intent
import android.text.TextUtils
import android.util.Log
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.MoreDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper
import com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT
import com.cydezo.common.utility.csvHelper.CSVWriterDemo
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.common.utility.extendedControls.SHCThreading
import com.cydezo.deviceClass.dashboard.BaseActivity
import de.elmetix.healthcoach.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import java.io.FileWriter
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class Export : BaseActivity() {

    private val TAG: String = Export::class.java.simpleName
    private var pdfExportStatisticsAsync: PdfExportStatisticsAsync? = null

    //widget of activity export
    private lateinit var lblStartDate: SHCEditText
    private lateinit var lblEndDate: SHCEditText

    //category export
    private var rvExportCategory: RecyclerView? = null
    private val exportCategoryData: MutableList<ExportCategoryData?>? = ArrayList()
    private var scaleExportCategoryData: ExportCategoryData? = null
    private var bpExportCategoryData: ExportCategoryData? = null
    private var activityExportCategoryData: ExportCategoryData? = null
    private var sleepExportCategoryData: ExportCategoryData? = null
    private var exportCategoryAdapter: ExportCategoryAdapter? = null
    private var calStartDate: Calendar? = null
    private var calEndDate: Calendar? = null

    private var mActivitySensorDataHelper: ActivitySensorDataHelper? = null
    private var mMoreDataHelper: MoreDataHelper? = null
    private var mSleepDataHelper: SleepDataHelper? = null
    private val log: Logger = LoggerFactory.getLogger(Export::class.java)

    private fun sendEmail(filelocation: File?) {

        val intentShareFile = Intent(Intent.ACTION_SEND)
        intentShareFile.type = "message/rfc822"

        // Both names null falls back to the raw subject template, replacing the placeholders with
        // "Guest" only for guest users; otherwise the template placeholders remain.
        if (Constants.FIRST_NAME == null && Constants.LAST_NAME == null) {

            var mEmailSubject = resources.getString(com.dalnenor.bleapi.R.string.DataExport_Subject)
            if (Constants.IS_GUEST) {
                mEmailSubject = mEmailSubject.replace("[FirstName] [LastName]", "Guest")
            }
            intentShareFile.putExtra(Intent.EXTRA_SUBJECT, mEmailSubject)
        } else {
            var mEmailSubject = resources.getString(com.dalnenor.bleapi.R.string.DataExport_Subject)

            // Empty names for a guest become "Guest"; empty names for a non-guest are substituted
            // as empty strings, leaving only the separating space.
            if (Constants.FIRST_NAME == "" && Constants.LAST_NAME == "" && Constants.IS_GUEST) {
                mEmailSubject = mEmailSubject.replace("[FirstName] [LastName]", "Guest")
                intentShareFile.putExtra(Intent.EXTRA_SUBJECT, mEmailSubject)
            } else {
                // Constants.FIRST_NAME or LAST_NAME can still be null here when only one of them
                // is null.
                mEmailSubject =
                    mEmailSubject.replace("[FirstName]", Constants.FIRST_NAME).replace(
                        "[LastName]",
                        Constants.LAST_NAME
                    )
            }
            intentShareFile.putExtra(Intent.EXTRA_SUBJECT,
                mEmailSubject)
        }

        intentShareFile.putExtra(Intent.EXTRA_TEXT, "Sent from my android")

        // The authority must match the FileProvider declared for this app, or getUriForFile
        // throws; filelocation must not be null.
        val outputFileUri =
            FileProvider.getUriForFile(
                this,
                "de.elmetix.healthcoach.fileprovider", filelocation!!
            )

        intentShareFile.putExtra(Intent.EXTRA_STREAM, outputFileUri)
        startActivity(Intent.createChooser(intentShareFile, "Email:"))
    }

    private fun getDateTime(measureDetail: String,
                                dateTimeFlag: Int): String {

        return try {

            // Flag 1 expects a dashed year-month-day input; any other value expects dashed
            // year-month-day with hours, minutes and seconds.
            val f: SimpleDateFormat = if (dateTimeFlag == 1) {
                FORMATTER_HELPER.dfymdDash!!
            } else {
                FORMATTER_HELPER.dfymdhmsDash!!
            }

            val date = f.parse(measureDetail)

            // Flag 1 yields a date-only string in the user's DATE_FORMAT; any other flag yields
            // only the time of day, 24-hour when TIME_FORMAT starts with "24", otherwise with
            // AM/PM.
            val dateTimeFull = if (dateTimeFlag == 1) {
                DATE_FORMAT
            } else if (TIME_FORMAT.startsWith("24")) {
                FORMATTER_HELPER.tF_HHmm
            } else {
                FORMATTER_HELPER.tF_hhmm_a
            }

            Constants.getDateFormatting(date, dateTimeFull,
                false)

        } catch (pe: ParseException) {
            log.error(TAG + " getDateTime - dateTimeFlag:" + dateTimeFlag + " error:" + pe.message)
            measureDetail
        }

    }

    /**
     * Cancels pending export work and sets IS_NEW_TASK before the activity closes.
     */
    override fun finish() {
        checkCloseAsync(pdfExportStatisticsAsync)
        Constants.IS_NEW_TASK = true
        super.finish()
    }


    override fun onResume() {
        super.onResume()
        // Helpers are created lazily and kept across resumes, so each is built once per activity
        // instance.
        if (mMoreDataHelper == null) {
            mMoreDataHelper = MoreDataHelper()

        }
        if (mActivitySensorDataHelper == null) {
            mActivitySensorDataHelper = ActivitySensorDataHelper(this)
        }

        if (mSleepDataHelper == null) {
            mSleepDataHelper = SleepDataHelper(this)
        }
    }

    private fun checkCloseAsync(shcThreading: SHCThreading<*, *, *>?) {
        try {
            // cancelSHCThreading is only called when isSHCThreadingCancelled is already true.
            if (shcThreading?.isSHCThreadingCancelled == true)
                shcThreading.cancelSHCThreading()
        } catch (ex: Exception) {
            log.error(TAG + " checkCloseAsync - error:" + ex.message + ", " + ex.cause)
        }

    }

    private fun prepareExportCategory() {
        scaleExportCategoryData = ExportCategoryData(
            R.drawable.icon_weight,
            resources.getString(com.dalnenor.bleapi.R.string.Btn_Scale), false
        )
        bpExportCategoryData = ExportCategoryData(
            R.drawable.icon_blood_pressure,
            resources.getString(com.dalnenor.bleapi.R.string.Btn_BP), false
        )
        activityExportCategoryData = ExportCategoryData(
            R.drawable.icon_activity,
            resources.getString(com.dalnenor.bleapi.R.string.Btn_Activity),
            false
        )
        sleepExportCategoryData = ExportCategoryData(
            R.drawable.icon_sleep,
            resources.getString(com.dalnenor.bleapi.R.string.SleepDatalist_lblSleep),
            false
        )

        addCategoryIntoArray(exportCategoryData)
        rvExportCategory!!.setHasFixedSize(true)
        rvExportCategory!!.layoutManager = LinearLayoutManager(this)
        exportCategoryAdapter =
            ExportCategoryAdapter(exportCategoryData, this)
        rvExportCategory!!.adapter = exportCategoryAdapter
    }

    /**
     * Order here fixes the row order in the list and the section order in the CSV.
     */
    private fun addCategoryIntoArray(exportCategoryData: MutableList<ExportCategoryData?>?) {
        // Each call appends again; calling this twice would show every category twice.
        exportCategoryData!!.add(scaleExportCategoryData)
        exportCategoryData.add(bpExportCategoryData)
        exportCategoryData.add(activityExportCategoryData)
        exportCategoryData.add(sleepExportCategoryData)
    }

    private fun setInitialStartEndDate() {
        try {
            // Start and end share one instant, so the default range is today back to the same time
            // 30 days earlier.
            val calendar = Date(System.currentTimeMillis())
            // calEndDate and calStartDate must be created before this runs; a null calendar throws
            // and is only logged, leaving both labels unset.
            calEndDate!!.time = calendar
            calStartDate!!.time = calendar
            calStartDate!!.add(Calendar.DATE, -30)

            lblStartDate.setText(
                Constants.getDateFormatting(calStartDate!!.time,
                    DATE_FORMAT, false))

            lblEndDate.setText(
                Constants.getDateFormatting(calEndDate!!.time,
                    DATE_FORMAT, false))


        } catch (dpe: Exception) {
            log.error(TAG + " --> setInitialStartEndDate Error - ", dpe)
        }

    }

    private fun setInitialChecked() {

        var convertedStartDateWithMilisecond = ""
        var convertedEndDateWithMilisecond = ""
        var convertedStartDate = ""
        var convertedEndDate = ""
        val startDate = lblStartDate.text.toString()
        val endDate = lblEndDate.text.toString()

        var d1: Date?
        try {

            d1 =
                Constants.getDateStringToDateFormationParse(
                    startDate, DATE_FORMAT, false
                )

            convertedStartDateWithMilisecond =
                Constants.getDateFormatting(d1, FORMATTER_HELPER.dF_YMDTHMSS_DASH,
                    false)

            convertedStartDate = Constants.getDateFormatting(d1, FORMATTER_HELPER.dF_YMDHMS_DASH,
                false)

            d1 =
                Constants.getDateStringToDateFormationParse(
                    endDate, DATE_FORMAT, false
                )

            convertedEndDateWithMilisecond =
                Constants.getDateFormatting(d1, FORMATTER_HELPER.dF_YMDTHMSS_DASH,
                    false)

            convertedEndDate = Constants.getDateFormatting(d1,
                FORMATTER_HELPER.dF_YMDHMS_DASH, false)

        } catch (pe: ParseException) {

            log.error(TAG + " --> unable to parse date - ", pe)
        }

        // If either label fails to parse, the fields stay empty and no category selection is
        // changed, leaving the flags as they were.
        if (TextUtils.isEmpty(convertedStartDateWithMilisecond) || TextUtils.isEmpty(
                convertedEndDateWithMilisecond)
            || TextUtils.isEmpty(convertedStartDate) || TextUtils.isEmpty(convertedEndDate)) {
            log.info(TAG + " --> Start or End Date is empty")
        } else {
            // Scale and blood pressure are counted with the millisecond "T" formatted bounds,
            // while activity and sleep take the plain date-time bounds; each helper expects its
            // own format.
            fetchScaleData(convertedStartDateWithMilisecond, convertedEndDateWithMilisecond)

            fetchBloodpressureData(convertedStartDateWithMilisecond, convertedEndDateWithMilisecond)

            fetchActivityData(convertedStartDate, convertedEndDate)

            fetchSleepData(convertedStartDate, convertedEndDate)

            // Pushes the same list instance back so the adapter redraws the updated
            // isCategorySelected flags.
            exportCategoryAdapter!!.updateCurrentArray(exportCategoryData)
        }
    }

    private fun fetchScaleData(startDate: String, endDate: String) {

        try {
            // A category is pre-selected only when it has at least one record in the range; zero
            // records clears the selection even if the user had picked it.
            if (mMoreDataHelper!!.getScaleCount(startDate, endDate) > 0) {
                if (exportCategoryData != null && exportCategoryData.size > 0 && exportCategoryData.contains(
                        scaleExportCategoryData)) {
                    // indexOf relies on the same object reference stored by addCategoryIntoArray,
                    // so the entry found is the one held in scaleExportCategoryData.
                    exportCategoryData[exportCategoryData.indexOf(scaleExportCategoryData)]!!
                        .isCategorySelected = true

                }
            } else {
                if (exportCategoryData != null && exportCategoryData.size > 0 && exportCategoryData.contains(
                        scaleExportCategoryData)) {
                    exportCategoryData[exportCategoryData.indexOf(scaleExportCategoryData)]!!
                        .isCategorySelected = false

                }
            }

        } catch (ex: Exception) {
            log.error(TAG + " : fetchScaleData Error - ", ex)
        }
    }

    private fun fetchBloodpressureData(startDate: String, endDate: String) {

        try {
            if (mMoreDataHelper!!.getBloodPressureCount(startDate, endDate) > 0) {

                if (exportCategoryData != null && exportCategoryData.size > 0 && exportCategoryData.contains(
                        bpExportCategoryData)) {
                    exportCategoryData[exportCategoryData.indexOf(bpExportCategoryData)]!!
                        .isCategorySelected = true
                }
            } else {
                if (exportCategoryData != null && exportCategoryData.size > 0 && exportCategoryData.contains(
                        bpExportCategoryData)) {
                    exportCategoryData[exportCategoryData.indexOf(bpExportCategoryData)]!!
                        .isCategorySelected = false
                }
            }

        } catch (ex: Exception) {
            log.error(TAG + " : fetchBloodpressureData Error - ", ex)
        }

    }

    private fun fetchActivityData(startDate: String, endDate: String) {

        try {
            if (mMoreDataHelper!!.getActivityCount(startDate, endDate) > 0) {
                if (exportCategoryData != null && exportCategoryData.size > 0 && exportCategoryData.contains(
                        activityExportCategoryData)) {
                    exportCategoryData[exportCategoryData.indexOf(activityExportCategoryData)]!!
                        .isCategorySelected = true
                }
            } else {
                if (exportCategoryData != null && exportCategoryData.size > 0 && exportCategoryData.contains(
                        activityExportCategoryData)) {
                    exportCategoryData[exportCategoryData.indexOf(activityExportCategoryData)]!!
                        .isCategorySelected = false
                }
            }

        } catch (ex: Exception) {
            log.error(TAG + " : fetchBloodpressureData Error - ", ex)
        }

    }

    private fun fetchSleepData(startDate: String, endDate: String) {

        try {
            // Sleep count is read through MoreDataHelper's companion rather than the
            // mMoreDataHelper instance used for the other three categories.
            if (MoreDataHelper.getSleepCount(startDate, endDate) > 0) {
                if (exportCategoryData != null && exportCategoryData.size > 0 && exportCategoryData.contains(
                        sleepExportCategoryData)) {
                    exportCategoryData[exportCategoryData.indexOf(sleepExportCategoryData)]!!
                        .isCategorySelected = true
                }
            } else {
                if (exportCategoryData != null && exportCategoryData.size > 0 && exportCategoryData.contains(
                        sleepExportCategoryData)) {
                    exportCategoryData[exportCategoryData.indexOf(sleepExportCategoryData)]!!
                        .isCategorySelected = false
                }
            }

        } catch (ex: Exception) {
            log.error(TAG + " : fetchBloodpressureData Error - ", ex)
        }

    }

    private fun createCSV() {
        val file = generateFile(false)
        try {
            val fw = FileWriter(file)
            var dataList = CSVWriterDemo(fw)

            addUserDetailsCSV(dataList)

            addDateCSV(dataList)

            columnDataCSV(dataList)

            if (exportCategoryData != null && exportCategoryData.size > 0) {

                for (data in exportCategoryData) {

                    // Categories are matched by their localized display name, not by identity, so
                    // this relies on the same string resources used in prepareExportCategory; a
                    // locale change between building the list and exporting would make no category
                    // match.
                    if (data!!
                            .exportCategoryName == resources
                            .getString(com.dalnenor.bleapi.R.string.Btn_Scale) && data
                            .isCategorySelected) {

                        addScaleDetailsCSV(dataList)

                    } else if (data
                            .exportCategoryName == resources
                            .getString(com.dalnenor.bleapi.R.string.Btn_BP) && data
                            .isCategorySelected) {

                        addBloodPressureDetailsCSV(dataList)

                    } else if (data
                            .exportCategoryName == resources
                            .getString(com.dalnenor.bleapi.R.string.Btn_Activity) && data
                            .isCategorySelected) {

                        addActivitySensorDetailsCsv(dataList)

                    } else if (data
                            .exportCategoryName == resources
                            .getString(com.dalnenor.bleapi.R.string.SleepDatalist_lblSleep) && data
                            .isCategorySelected) {

                        addSleepMasterDetailsCSV(dataList)
                    }
                }
            }

            // The chooser is started before dataList is closed and flushed, so the attached file
            // can still be missing buffered rows when the receiving app reads it; keep close()
            // ahead of sendEmail() if the attachment must be complete.
            sendEmail(file)

            // Any exception thrown by the section writers skips both sendEmail and close, and the
            // writer is left open.
            dataList.close()
            dataList.flush()
        } catch (details: Exception) {
            log.error(TAG + " createCSV - error:" + Log.getStackTraceString(details))
        }

    }
}
