package com.cydezo.export

import android.graphics.Paint
import android.graphics.Typeface
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.MoreDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper
import com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import com.cydezo.common.utility.extendedControls.PDFDocument
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.deviceClass.dashboard.BaseActivity
import de.elmetix.healthcoach.R
import java.text.ParseException
import java.util.Date
import org.slf4j.Logger

class Export : BaseActivity() {

    private var mMoreDataHelper: MoreDataHelper? = null
    private var mActivitySensorDataHelper: ActivitySensorDataHelper? = null
    private var mSleepDataHelper: SleepDataHelper? = null

    private lateinit var lblStartDate: SHCEditText
    private lateinit var lblEndDate: SHCEditText

    private val TAG: String
    private val log: Logger

    private var pdfDocument: PDFDocument? = null

    private var typefaceFreeSans: Typeface? = null
    private var typefaceFreeSansBold: Typeface? = null

    private val exportCategoryData: List<ExportCategoryData?>

    private fun addSelectedCategoryDetails() {
        val stDate = lblStartDate.text.toString()
        val endDate = lblEndDate.text.toString()

        var startDate: String
        var endDate1: String
        try {
            // Both field values are read in DATE_FORMAT and rewritten with dashes and a time part,
            // because the data helpers take dashed date strings as query bounds.
            startDate = Constants.getDateFormatting(Constants.getDateStringToDateFormationParse(stDate, DATE_FORMAT, false),
                    FORMATTER_HELPER.getDF_YMDHMS_DASH(), false)
            endDate1 = Constants.getDateFormatting(Constants.getDateStringToDateFormationParse(endDate, DATE_FORMAT, false),
                    FORMATTER_HELPER.getDF_YMDHMS_DASH(), false)
        } catch (e: ParseException) {
            // When either date fails to parse, both bounds fall back to the current moment, so the
            // summary counts only measurements stamped at that exact second rather than the chosen
            // range.
            startDate = Constants.getDateFormatting(Date(), FORMATTER_HELPER.getDF_YMDHMS_DASH(), false)
            endDate1 = Constants.getDateFormatting(Date(), FORMATTER_HELPER.getDF_YMDHMS_DASH(), false)
            log.error("$TAG --> unable to parse date - addScaleDetailsCSV: Error: ", e)
        }

        // The summary heading is set at the title text size in the bold paragraph typeface, with
        // one blank line before and after.
        pdfDocument!!.addEmptyLine(1)
        pdfDocument!!.addParagraph(resources.getString(com.dalnenor.bleapi.R.string.exportData_lbl_SelectedCategories),
                resources.getInteger(R.integer.pdf_title_textSize),
                pdfDocument!!.typefaceParagraphTextBold)
        pdfDocument!!.addEmptyLine(1)
        // Unselected categories and names matching none of the four labels add nothing to the
        // summary.
        for (currentCategoryData in exportCategoryData) {
            // A category is matched by comparing its display name with the localized button label,
            // so a category name must equal the current resource string exactly or it gets no
            // line.
            if (currentCategoryData!!.isCategorySelected && currentCategoryData.exportCategoryName == resources.getString(com.dalnenor.bleapi.R.string.Btn_Scale)) {
                val scaleMeasurements = mMoreDataHelper!!.getScaleMeasurementListDate(startDate, endDate1)
                // A null result from the helper is printed as a count of zero, so the line still
                // appears for a selected category with no data.
                pdfDocument!!.addParagraph("${currentCategoryData.exportCategoryName} : ${scaleMeasurements?.size ?: 0}")
            } else if (currentCategoryData.isCategorySelected && currentCategoryData.exportCategoryName == resources.getString(com.dalnenor.bleapi.R.string.Btn_BP)) {
                val bloodPressureMeasurements = mMoreDataHelper!!.getBloodPressureMeasurementListStartDate(startDate, endDate1)
                pdfDocument!!.addParagraph("${currentCategoryData.exportCategoryName} : ${bloodPressureMeasurements?.size ?: 0}")
            } else if (currentCategoryData.isCategorySelected && currentCategoryData.exportCategoryName == resources.getString(com.dalnenor.bleapi.R.string.Btn_Activity)) {
                val activityMeasurements = mActivitySensorDataHelper!!.selectAllASMeasurementsByUserIdDate(Constants.USER_ID, startDate, endDate1)
                pdfDocument!!.addParagraph("${currentCategoryData.exportCategoryName} : ${activityMeasurements?.size ?: 0}")
            } else if (currentCategoryData.isCategorySelected && currentCategoryData.exportCategoryName == resources.getString(com.dalnenor.bleapi.R.string.SleepDatalist_lblSleep)) {
                // Only the sleep query is wrapped, so any exception from it is logged and the
                // sleep line is left out while the other categories are still written.
                try {
                    val sleepMeasurements = mSleepDataHelper!!.selectSleepMeasurementsByUserIdDate(Constants.USER_ID, startDate, endDate1)
                    pdfDocument!!.addParagraph("${currentCategoryData.exportCategoryName} : ${sleepMeasurements?.size ?: 0}")
                } catch (e: Exception) {
                    log.error("$TAG --> unable to parse date - addScaleDetailsCSV: Error: ", e)
                }
            }
        }
    }

    private fun addScaleDetailsNew() {
        val stDate = lblStartDate.text.toString()
        val endDate = lblEndDate.text.toString()

        var startDate: String
        var endDate1: String
        try {
            // The bounds are formatted as date only, unlike the summary, which formats the full
            // date and time; the scale query receives day-level bounds here.
            startDate = Constants.getDateFormatting(Constants.getDateStringToDateFormationParse(stDate, DATE_FORMAT, false),
                    FORMATTER_HELPER.getDF_YMD_DASH(), false)
            endDate1 = Constants.getDateFormatting(Constants.getDateStringToDateFormationParse(endDate, DATE_FORMAT, false),
                    FORMATTER_HELPER.getDF_YMD_DASH(), false)
        } catch (e: ParseException) {
            // When either date fails to parse, both bounds become today's date, so the table
            // covers a single day instead of the chosen range.
            startDate = Constants.getDateFormatting(Date(), FORMATTER_HELPER.getDF_YMD_DASH(), false)
            endDate1 = Constants.getDateFormatting(Date(), FORMATTER_HELPER.getDF_YMD_DASH(), false)
            log.error("$TAG --> unable to parse date - addScaleDetailsCSV: Error: ", e)
        }

        // Without a data helper, or with no scale measurements in the range, the section is
        // skipped entirely, heading included.
        if (mMoreDataHelper != null) {
            val scaleMeasurements = mMoreDataHelper!!.getScaleMeasurementListDate(startDate, endDate1)
            if (scaleMeasurements != null && scaleMeasurements.isNotEmpty()) {

                // Two blank lines separate this section from the content before it.
                pdfDocument!!.addEmptyLine(2)
                pdfDocument!!.addParagraph(resources.getString(com.dalnenor.bleapi.R.string.Btn_Scale),
                        resources.getInteger(R.integer.pdf_title_textSize),
                        pdfDocument!!.typefaceParagraphTextBold)

                // Initialize Table Various column size
                val columnWidth = floatArrayOf(2.5f, 2.05f, 2.00f, 1.2f, 2.05f, 2.05f, 3f, 2f, 3f)
                // Initialize Table Rows Array
                val rows = arrayOfNulls<PDFDocument.PDFTableRow>(scaleMeasurements.size + 1)

                // Initialize Table Column Array
                val columns = arrayOfNulls<PDFDocument.PDFTableColumn>(9)

                columns[0] = PDFDocument.PDFTableColumn(resources.getString(com.dalnenor.bleapi.R.string.Datalist_lblDate), Paint.Align.LEFT, typefaceFreeSansBold)
                columns[1] = PDFDocument.PDFTableColumn(resources.getString(com.dalnenor.bleapi.R.string.Scale_DataEdit_Time), Paint.Align.LEFT, typefaceFreeSansBold)

                // The weight header unit follows METRIC_FORMAT, and the same check picks kilograms
                // or pounds for each row, so header and values stay in the same unit.
                columns[2] = if (Constants.METRIC_FORMAT == "Metric") {
                    PDFDocument.PDFTableColumn(resources.getString(com.dalnenor.bleapi.R.string.graph_weight_kg), Paint.Align.RIGHT, typefaceFreeSansBold)
                } else {
                    PDFDocument.PDFTableColumn(resources.getString(com.dalnenor.bleapi.R.string.graph_weight_lb), Paint.Align.RIGHT, typefaceFreeSansBold)
                }

                columns[3] = PDFDocument.PDFTableColumn(resources.getString(com.dalnenor.bleapi.R.string.DataExport_PDF_Scale_BMI), Paint.Align.RIGHT, typefaceFreeSansBold)
                columns[4] = PDFDocument.PDFTableColumn(resources.getString(com.dalnenor.bleapi.R.string.DataExport_PDF_Scale_BF), Paint.Align.RIGHT, typefaceFreeSansBold)
                columns[5] = PDFDocument.PDFTableColumn(resources.getString(com.dalnenor.bleapi.R.string.DataExport_PDF_Scale_Water), Paint.Align.RIGHT, typefaceFreeSansBold)
                columns[6] = PDFDocument.PDFTableColumn(resources.getString(com.dalnenor.bleapi.R.string.DataExport_PDF_Scale_Muscle), Paint.Align.RIGHT, typefaceFreeSansBold)
                columns[7] = PDFDocument.PDFTableColumn(resources.getString(com.dalnenor.bleapi.R.string.DataExport_PDF_Scale_Bonemass), Paint.Align.RIGHT, typefaceFreeSansBold)
                columns[8] = PDFDocument.PDFTableColumn(resources.getString(com.dalnenor.bleapi.R.string.exportData_lbl_addedManually), Paint.Align.RIGHT, typefaceFreeSansBold)

                // The header row reuses the bold typeface, while data rows use the regular one.
                rows[0] = PDFDocument.PDFTableRow(columns)

                for (i in scaleMeasurements.indices) {
                    val scaleMeasurement = scaleMeasurements[i]
                    // Populate each row with column data
                    // Row Index for table row starts at 1
                    val rowIndex = i + 1
                    val columnsForEachRow = arrayOfNulls<PDFDocument.PDFTableColumn>(9)
                    // The second argument of getDateTime selects the date part (1) or the time
                    // part (0) of the stored value.
                    columnsForEachRow[0] = PDFDocument.PDFTableColumn(getDateTime(scaleMeasurement.measurementDate, 1), Paint.Align.LEFT, typefaceFreeSans)
                    columnsForEachRow[1] = PDFDocument.PDFTableColumn(getDateTime(scaleMeasurement.measurementTime, 0), Paint.Align.LEFT, typefaceFreeSans)

                    if (Constants.METRIC_FORMAT == "Metric") {
                        // Every numeric cell passes both the raw value and its formatted text to
                        // getEmptyDataDouble, which chooses the text shown for that value.
                        columnsForEachRow[2] = PDFDocument.PDFTableColumn(getEmptyDataDouble(scaleMeasurement.weightKg.toDouble(), FORMATTER_HELPER.getDecimalFormatZero()!!.format(scaleMeasurement.weightKg.toDouble())), Paint.Align.RIGHT, typefaceFreeSans)
                    } else {
                        columnsForEachRow[2] = PDFDocument.PDFTableColumn(getEmptyDataDouble(scaleMeasurement.weightPound.toDouble(), FORMATTER_HELPER.getDecimalFormatZero()!!.format(scaleMeasurement.weightPound.toDouble())), Paint.Align.RIGHT, typefaceFreeSans)
                    }

                    columnsForEachRow[3] = PDFDocument.PDFTableColumn(getEmptyDataDouble(scaleMeasurement.bmi.toDouble(), FORMATTER_HELPER.getDecimalFormatZero()!!.format(scaleMeasurement.bmi.toDouble())), Paint.Align.RIGHT, typefaceFreeSans)
                    columnsForEachRow[4] = PDFDocument.PDFTableColumn(getEmptyDataDouble(scaleMeasurement.bodyFatPct.toDouble(), FORMATTER_HELPER.getDecimalFormatZero()!!.format(scaleMeasurement.bodyFatPct.toDouble())), Paint.Align.RIGHT, typefaceFreeSans)
                    columnsForEachRow[5] = PDFDocument.PDFTableColumn(getEmptyDataDouble(scaleMeasurement.waterPct.toDouble(), FORMATTER_HELPER.getDecimalFormatZero()!!.format(scaleMeasurement.waterPct.toDouble())), Paint.Align.RIGHT, typefaceFreeSans)
                    columnsForEachRow[6] = PDFDocument.PDFTableColumn(getEmptyDataDouble(scaleMeasurement.musclePct.toDouble(), FORMATTER_HELPER.getDecimalFormatZero()!!.format(scaleMeasurement.musclePct.toDouble())), Paint.Align.RIGHT, typefaceFreeSans)
                    // Bone mass follows METRIC_FORMAT like the weight column, switching between
                    // the kilogram and pound fields.
                    if (Constants.METRIC_FORMAT == "Metric") {
                        columnsForEachRow[7] = PDFDocument.PDFTableColumn(getEmptyDataDouble(scaleMeasurement.boneMassKg.toDouble(), FORMATTER_HELPER.getDecimalFormatZero()!!.format(scaleMeasurement.boneMassKg.toDouble())), Paint.Align.RIGHT, typefaceFreeSans)
                    } else {
                        columnsForEachRow[7] = PDFDocument.PDFTableColumn(getEmptyDataDouble(scaleMeasurement.boneMassKg.toDouble(), FORMATTER_HELPER.getDecimalFormatZero()!!.format(scaleMeasurement.boneMassPound.toDouble())), Paint.Align.RIGHT, typefaceFreeSans)
                    }
                    // The manual flag is mapped to 1 or 0 for getisAddedManuallyData, which
                    // returns the cell text.
                    columnsForEachRow[8] = if (scaleMeasurement.isAddedManually) {
                        PDFDocument.PDFTableColumn(getisAddedManuallyData(1), Paint.Align.RIGHT, typefaceFreeSans)
                    } else {
                        PDFDocument.PDFTableColumn(getisAddedManuallyData(0), Paint.Align.RIGHT, typefaceFreeSans)
                    }

                    rows[rowIndex] = PDFDocument.PDFTableRow(columnsForEachRow)
                }
                // The rows are spread as varargs, in order, so the header prints first and the
                // measurements keep the order returned by the helper.
                pdfDocument!!.createTable(columnWidth, *rows)
            }
        }
    }

}
