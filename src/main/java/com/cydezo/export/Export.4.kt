package com.cydezo.export

import android.graphics.Paint
import android.graphics.Typeface
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.core.util.Utilities
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper
import com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import com.cydezo.common.utility.Utility
import com.cydezo.common.utility.extendedControls.PDFDocument
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.deviceClass.dashboard.BaseActivity
import de.elmetix.healthcoach.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.text.ParseException
import java.util.Date

class Export : BaseActivity() {

    private val TAG: String = Export::class.java.simpleName
    private val log: Logger = LoggerFactory.getLogger(Export::class.java)

    private var mSleepDataHelper: SleepDataHelper? = null
    private var mActivitySensorDataHelper: ActivitySensorDataHelper? = null

    private var typefaceFreeSansBold: Typeface? = null
    private var typefaceFreeSans: Typeface? = null

    private lateinit var lblStartDate: SHCEditText
    private lateinit var lblEndDate: SHCEditText

    private var pdfDocument: PDFDocument? = null

    private val exportCategoryData: MutableList<ExportCategoryData?>? = ArrayList()

    /**
     * method used to add Activity/Sensor details in pdf Notes
     */
    private fun addActivitySensorDetailsNew() {
        var fromDate: String
        var toDate: String
        try {
            fromDate = lblStartDate.text.toString()
            // The field text is read in DATE_FORMAT and rewritten in the dash year-month-day-time
            // form the data helper query expects.
            fromDate = Constants.getDateFormatting(
                Constants.getDateStringToDateFormationParse(
                    fromDate,
                    DATE_FORMAT,
                    false
                ), FORMATTER_HELPER.getDF_YMDHMS_DASH(), false
            )

            toDate = lblEndDate.text.toString()
            toDate = Constants.getDateFormatting(
                Constants.getDateStringToDateFormationParse(
                    toDate,
                    DATE_FORMAT,
                    false
                ), FORMATTER_HELPER.getDF_YMDHMS_DASH(), false
            )
        } catch (parseExp: ParseException) {
            fromDate = Constants.getDateFormatting(
                Date(),
                FORMATTER_HELPER.getDF_YMDHMS_DASH(),
                false
            )
            toDate = Constants.getDateFormatting(
                Date(),
                FORMATTER_HELPER.getDF_YMDHMS_DASH(),
                false
            )
            log.error("$TAG --> unable to parse date - addActivitySensorDetailsCsv: Error: ", parseExp)
        }

        if (mActivitySensorDataHelper != null) {
            // Returns measurements for the current user between the two converted bounds; a null
            // or empty result skips the whole activity section, header included.
            var asMeasurementArrangedList = mActivitySensorDataHelper!!.selectAllASMeasurementsByUserIdDate(Constants.USER_ID, fromDate, toDate)

            if (asMeasurementArrangedList != null && asMeasurementArrangedList.isNotEmpty()) {
                // Two blank lines separate this section from whatever came before it.
                pdfDocument!!.addEmptyLine(2)

                // add activity header
                pdfDocument!!.addParagraph(
                    resources.getString(com.dalnenor.bleapi.R.string.Btn_Activity),
                    resources.getInteger(R.integer.pdf_title_textSize),
                    pdfDocument!!.typefaceParagraphTextBold
                )

                // set column widths
                var columnWidth = floatArrayOf(3f, 3f, 3f, 3f, 3f, 3.30f)

                // The unit label and the distance value below both switch on the same "Metric"
                // check, so header and values stay consistent.
                val routeaUnit = if ((Constants.METRIC_FORMAT == "Metric"))
                    resources.getString(com.dalnenor.bleapi.R.string.lbl_Route_km)
                else resources.getString(com.dalnenor.bleapi.R.string.lbl_Route_mile)

                // Create Table rows and add cells to it.
                val tableRows: Array<PDFDocument.PDFTableRow?> = arrayOfNulls(asMeasurementArrangedList.size + 1)
                // Six columns; this count must match the six widths in columnWidth and the six
                // cells of every content row.
                val headerRowCells: Array<PDFDocument.PDFTableColumn?> = arrayOfNulls(6)

                headerRowCells[0] = PDFDocument.PDFTableColumn(
                    resources.getString(com.dalnenor.bleapi.R.string.Datalist_lblDate),
                    Paint.Align.LEFT,
                    typefaceFreeSansBold
                )
                headerRowCells[1] = PDFDocument.PDFTableColumn(
                    resources.getString(com.dalnenor.bleapi.R.string.lbl_Steps),
                    Paint.Align.RIGHT,
                    typefaceFreeSansBold
                )
                headerRowCells[2] = PDFDocument.PDFTableColumn(
                    resources.getString(com.dalnenor.bleapi.R.string.lbl_Route) + " (" + routeaUnit + ")",
                    Paint.Align.RIGHT,
                    typefaceFreeSansBold
                )
                headerRowCells[3] = PDFDocument.PDFTableColumn(
                    resources.getString(com.dalnenor.bleapi.R.string.Scale_DataEdit_Time),
                    Paint.Align.LEFT,
                    typefaceFreeSansBold
                )
                headerRowCells[4] = PDFDocument.PDFTableColumn(
                    resources.getString(com.dalnenor.bleapi.R.string.DataExport_PDF_Achieved),
                    Paint.Align.CENTER,
                    typefaceFreeSansBold
                )
                headerRowCells[5] = PDFDocument.PDFTableColumn(
                    resources.getString(com.dalnenor.bleapi.R.string.exportData_lbl_addedManually),
                    Paint.Align.RIGHT,
                    typefaceFreeSansBold
                )

                tableRows[0] =
                    PDFDocument.PDFTableRow(headerRowCells) // add header row

                asMeasurementArrangedList.withIndex().forEach {
                    var progressPercent = if (it.value.goalUnit == Enumeration.GoalUnit.Steps.value) {
                        // Integer division truncates the percentage; e.g. 7450 steps against a
                        // goal of 10000 gives 74, not 74.5. A goal of zero or less reports 0
                        // percent.
                        if (it.value.goal > 0) ((it.value.totalSteps * 100) / it.value.goal) else 0

                    } else {
                        // Calorie goal is divided after scaling consumption by 100 * 1000, so the
                        // two values are in units a factor of 1000 apart; e.g. consumption 1.5 and
                        // goal 3000 gives 1.5 * 100000 / 3000 = 50 percent. A goal of zero or less
                        // reports 0 percent instead of dividing.
                        if (it.value.calorieGoal > 0)
                            ((it.value.dailyCalConsumption * 100 * 1000) / it.value.calorieGoal).toInt()
                        else 0
                    }

                    // Percentages below 10 are padded to two digits, e.g. 5 becomes "05 %" and 0
                    // becomes "00 %"; values of 100 or more print unpadded.
                    var progressPercentData =
                        if (progressPercent == 0) "00 %"
                        else if (progressPercent < 10) "0$progressPercent %"
                        else "$progressPercent %"

                    val contentRowCells: Array<PDFDocument.PDFTableColumn?> = arrayOfNulls(6)

                    contentRowCells[0] = PDFDocument.PDFTableColumn(
                        getDateTime(it.value.measurementDate, 1),
                        Paint.Align.LEFT,
                        this.typefaceFreeSans
                    )
                    contentRowCells[1] = PDFDocument.PDFTableColumn(
                        it.value.totalSteps.toString(),
                        Paint.Align.RIGHT,
                        this.typefaceFreeSans
                    )

                    // common as per activity
                    var route: String = String.format(
                        Utility.getLocale(Constants.LANGUAGE), "%,.2f",
                        if (Constants.METRIC_FORMAT == "Metric")
                            it.value.totalDistanceKm
                        else it.value.totalDistanceMiles
                    )
                    // route
                    contentRowCells[2] = PDFDocument.PDFTableColumn(
                        route,
                        Paint.Align.RIGHT,
                        this.typefaceFreeSans
                    )

                    // time
                    var time = Utilities.convertMinutesIntoTime(
                        (it.value.totalDuration / 60).toString().toInt(),
                        true
                    )
                    contentRowCells[3] = PDFDocument.PDFTableColumn(
                        time,
                        Paint.Align.LEFT,
                        this.typefaceFreeSans
                    )

                    // goal percentage
                    contentRowCells[4] = PDFDocument.PDFTableColumn(
                        progressPercentData,
                        Paint.Align.CENTER,
                        this.typefaceFreeSans
                    )

                    // added manually value: 0 = sensor, 1 = manually
                    var addedManually = (if (it.value.deviceId > 0) getisAddedManuallyData(0) else getisAddedManuallyData(1))
                    contentRowCells[5] = PDFDocument.PDFTableColumn(
                        addedManually,
                        Paint.Align.RIGHT,
                        this.typefaceFreeSans
                    )

                    // Content rows start at slot 1 since slot 0 is the header.
                    tableRows[it.index + 1] = PDFDocument.PDFTableRow(contentRowCells) // add content row
                }

                // Rows are passed as varargs; every slot must be filled, which holds because each
                // list item writes exactly one row.
                pdfDocument!!.createTable(columnWidth, *tableRows) // add the created table data to PDF
            }
        }
    }

    /**
     * method used to add sleep details in pdf Notes
     */
    private fun addSleepMasterDetailsNew() {
        var fromDate: String
        var toDate: String
        try {
            fromDate = lblStartDate.text.toString()
            // Converts the displayed date into the dash year-month-day-time form used by the sleep
            // query.
            fromDate = Constants.getDateFormatting(
                Constants.getDateStringToDateFormationParse(
                    fromDate,
                    DATE_FORMAT,
                    false
                ), FORMATTER_HELPER.getDF_YMDHMS_DASH(), false
            )

            toDate = lblEndDate.text.toString()
            toDate = Constants.getDateFormatting(
                Constants.getDateStringToDateFormationParse(
                    toDate,
                    DATE_FORMAT,
                    false
                ), FORMATTER_HELPER.getDF_YMDHMS_DASH(), false
            )
        } catch (parseExp: ParseException) {
            fromDate = Constants.getDateFormatting(
                Date(),
                FORMATTER_HELPER.getDF_YMDHMS_DASH(),
                false
            )
            toDate = Constants.getDateFormatting(
                Date(),
                FORMATTER_HELPER.getDF_YMDHMS_DASH(),
                false
            )
            log.error("$TAG --> unable to parse date - addSleepMasterDetailsCSV: Error: ", parseExp)
        }

        if (mSleepDataHelper != null) {
            // A null or empty result leaves the sleep section out of the PDF entirely.
            var sleepMeasurementArrangedList = mSleepDataHelper!!.selectSleepMeasurementsByUserIdDate(Constants.USER_ID, fromDate, toDate)
            if (sleepMeasurementArrangedList != null && sleepMeasurementArrangedList.isNotEmpty()) {
                // Blank lines separate the sleep section from the previous one.
                pdfDocument!!.addEmptyLine(2)

                // add sleep header
                pdfDocument!!.addParagraph(
                    resources.getString(com.dalnenor.bleapi.R.string.SleepDatalist_lblSleep),
                    resources.getInteger(R.integer.pdf_title_textSize),
                    pdfDocument!!.typefaceParagraphTextBold
                )

                // set column widths
                var columnWidth = floatArrayOf(2f, 2f, 2f, 2f, 2f, 2f, 3.30f)

                // Create Table rows and add cells to it.
                val tableRows: Array<PDFDocument.PDFTableRow?> = arrayOfNulls(sleepMeasurementArrangedList.size + 1)
                // Seven columns, matching the seven widths in columnWidth and the seven content
                // cells.
                val headerRowCells: Array<PDFDocument.PDFTableColumn?> = arrayOfNulls(7)

                // Header row
                headerRowCells[0] = PDFDocument.PDFTableColumn(
                    resources.getString(com.dalnenor.bleapi.R.string.Datalist_lblDate),
                    Paint.Align.LEFT,
                    typefaceFreeSansBold
                )
                headerRowCells[1] = PDFDocument.PDFTableColumn(
                    resources.getString(com.dalnenor.bleapi.R.string.SleepDatalist_lblSleep),
                    Paint.Align.LEFT,
                    typefaceFreeSansBold
                )
                headerRowCells[2] = PDFDocument.PDFTableColumn(
                    resources.getString(com.dalnenor.bleapi.R.string.DataExport_PDF_Deep_Sleep),
                    Paint.Align.LEFT,
                    typefaceFreeSansBold
                )
                headerRowCells[3] = PDFDocument.PDFTableColumn(
                    resources.getString(com.dalnenor.bleapi.R.string.DataExport_PDF_Light_Sleep),
                    Paint.Align.LEFT,
                    typefaceFreeSansBold
                )
                headerRowCells[4] = PDFDocument.PDFTableColumn(
                    resources.getString(com.dalnenor.bleapi.R.string.DataExport_PDF_Awake),
                    Paint.Align.LEFT,
                    typefaceFreeSansBold
                )
                headerRowCells[5] = PDFDocument.PDFTableColumn(
                    resources.getString(com.dalnenor.bleapi.R.string.DataExport_PDF_Achieved),
                    Paint.Align.CENTER,
                    typefaceFreeSansBold
                )
                headerRowCells[6] = PDFDocument.PDFTableColumn(
                    resources.getString(com.dalnenor.bleapi.R.string.exportData_lbl_addedManually),
                    Paint.Align.RIGHT,
                    typefaceFreeSansBold
                )

                tableRows[0] = PDFDocument.PDFTableRow(headerRowCells) // add header row

                sleepMeasurementArrangedList.withIndex().forEach {
                    // A sleep goal of zero is replaced by 1, so the percentage becomes totalSleep
                    // * 100 and can run far above 100; only exactly zero is guarded, not negative
                    // goals.
                    var progressPercent = (it.value.totalSleep * 100) / (if (it.value.goalSleep == 0) 1 else it.value.goalSleep)

                    // Same two-digit padding as the activity table: 0 gives "00 %", 7 gives "07
                    // %".
                    val progressPercentData =
                        if (progressPercent == 0) "00 %"
                        else if (progressPercent < 10) "0$progressPercent %"
                        else "$progressPercent %"

                    val contentRowCells: Array<PDFDocument.PDFTableColumn?> = arrayOfNulls(7)

                    // date
                    contentRowCells[0] = PDFDocument.PDFTableColumn(
                        getDateTime(it.value.date, 1),
                        Paint.Align.LEFT,
                        this.typefaceFreeSans
                    )

                    // total sleep
                    var totalSleep = Utilities.convertMinutesIntoTime(it.value.totalSleep, true)
                    contentRowCells[1] = PDFDocument.PDFTableColumn(
                        totalSleep,
                        Paint.Align.LEFT,
                        this.typefaceFreeSans
                    )

                    // deep sleep
                    totalSleep = Utilities.convertMinutesIntoTime(it.value.deepSleep, true)
                    contentRowCells[2] = PDFDocument.PDFTableColumn(
                        totalSleep,
                        Paint.Align.LEFT,
                        this.typefaceFreeSans
                    )

                    // light sleep
                    totalSleep = Utilities.convertMinutesIntoTime(it.value.lightSleep, true)
                    contentRowCells[3] = PDFDocument.PDFTableColumn(
                        totalSleep,
                        Paint.Align.LEFT,
                        this.typefaceFreeSans
                    )

                    // awake sleep
                    totalSleep = Utilities.convertMinutesIntoTime(it.value.awake, true)
                    contentRowCells[4] = PDFDocument.PDFTableColumn(
                        totalSleep,
                        Paint.Align.LEFT,
                        this.typefaceFreeSans
                    )

                    // goal percentage
                    contentRowCells[5] = PDFDocument.PDFTableColumn(
                        progressPercentData,
                        Paint.Align.CENTER,
                        this.typefaceFreeSans
                    )

                    // added manually value: 0 = sensor, 1 = manually
                    var addedManually = if (it.value.isIsAddedManually) getisAddedManuallyData(1) else getisAddedManuallyData(0)
                    contentRowCells[6] = PDFDocument.PDFTableColumn(
                        addedManually,
                        Paint.Align.RIGHT,
                        this.typefaceFreeSans
                    )

                    // Offset by one to leave slot 0 for the header row.
                    tableRows[it.index + 1] = PDFDocument.PDFTableRow(contentRowCells) // add content row
                }

                pdfDocument!!.createTable(columnWidth, *tableRows) // add the created table data to PDF
            }
        }
    }

    /**
     * method written to create PDF document
     */
    private fun createPDF() {
        try {
            // create new PDF document
            createPDFDocument()

            // add user details
            addUserDetailsNew()

            // add time period details
            addTimePeriodDetails()

            // add category details
            addSelectedCategoryDetails()

            // Sections are added in the order of exportCategoryData, so the category list, not
            // this method, decides the order of tables in the PDF.
            if (exportCategoryData != null && exportCategoryData.isNotEmpty()) {
                for (data in exportCategoryData) {
                    // Categories are matched by their localised display name, so the names here
                    // must be read from the same resources that filled exportCategoryData.
                    if (data!!.exportCategoryName == resources.getString(com.dalnenor.bleapi.R.string.Btn_Scale) && data.isCategorySelected) {
                        addScaleDetailsNew()
                        // Each entry matches at most one category, so the loop moves on once a
                        // section is written.
                        continue
                    }

                    if (data.exportCategoryName == resources.getString(com.dalnenor.bleapi.R.string.Btn_BP) && data.isCategorySelected) {
                        addBloodPressureDetailsNew()
                        continue
                    }

                    if (data.exportCategoryName == resources.getString(com.dalnenor.bleapi.R.string.Btn_Activity) && data.isCategorySelected) {
                        addActivitySensorDetailsNew()
                        continue
                    }

                    if (data.exportCategoryName == resources.getString(com.dalnenor.bleapi.R.string.SleepDatalist_lblSleep) && data.isCategorySelected) {
                        addSleepMasterDetailsNew()
                    }
                }
            }

            // finalise the PDF
            pdfDocument!!.finishAllPageWork()

            // The email is only sent when every earlier step succeeded; any exception skips it and
            // is only logged.
            sendEmail(pdfDocument!!.pdfFile)
        } catch (exp: Exception) {
            // Only the message is logged here, not the stack trace.
            log.error("$TAG createPDF - error : ${exp.message}")
        }
    }
}
