package com.cydezo.export

import android.graphics.Paint.Align
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import com.obbetia.connect.healthmanager.core.json.BPMeasurements
import com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting
import com.obbetia.connect.healthmanager.core.util.Constants.getDateStringToDateFormationParse
import com.obbetia.connect.healthmanager.data.datahelper.MoreDataHelper
import com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import com.cydezo.common.utility.extendedControls.PDFDocument
import com.cydezo.common.utility.extendedControls.PDFDocument.PDFTableColumn
import com.cydezo.common.utility.extendedControls.PDFDocument.PDFTableRow
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.deviceClass.dashboard.BaseActivity
import de.elmetix.healthcoach.R
import java.text.ParseException
import java.util.Date
import org.slf4j.Logger

class Export : BaseActivity() {
    private val log: Logger = logger<Export>()
    private val TAG = Export::class.java.canonicalName

    private lateinit var lblStartDate: SHCEditText
    private lateinit var lblEndDate: SHCEditText

    private var pdfDocument: PDFDocument? = null
    private var typefaceFreeSans: Typeface? = null
    private var typefaceFreeSansBold: Typeface? = null

    private var mMoreDataHelper: MoreDataHelper? = null

    // Adds the blood pressure table for the selected date range to the PDF export.
    private fun addBloodPressureDetailsNew() {
        val startDateStr = lblStartDate.text.toString()
        val endDateStr = lblEndDate.text.toString()
        val startDate: String
        val endDate: String
        try {
            // Both range ends are re-formatted from the on-screen DATE_FORMAT into the
            // year-month-day dash form that the data helper query takes.
            val sDateNDAte = getDateFormatting(getDateStringToDateFormationParse(startDateStr, DATE_FORMAT, false), FORMATTER_HELPER.getDF_YMD_DASH(), false)
            val eDateNDAte = getDateFormatting(getDateStringToDateFormationParse(endDateStr, DATE_FORMAT, false), FORMATTER_HELPER.getDF_YMD_DASH(), false)
            startDate = sDateNDAte
            endDate = eDateNDAte
        } catch (pe: ParseException) {
            // If either date fails to parse, both ends fall back to today, so the export still
            // runs but covers only the current day.
            val sDateNDAte = getDateFormatting(Date(), FORMATTER_HELPER.getDF_YMD_DASH(), false)
            val eDateNDAte = getDateFormatting(Date(), FORMATTER_HELPER.getDF_YMD_DASH(), false)
            startDate = sDateNDAte
            endDate = eDateNDAte
            log.error(TAG + " --> unable to parse date - addScaleDetailsCSV: Error: ", pe)
        }
        // A null helper or an empty result skips the whole section, so no heading or empty table
        // is written.
        val bpList = mMoreDataHelper?.getBloodPressureMeasurementListStartDate(startDate, endDate)
        if (bpList != null && bpList.size > 0) {
            pdfDocument!!.addEmptyLine(2)
            pdfDocument!!.addParagraph(
                resources.getString(com.dalnenor.bleapi.R.string.Btn_BP), resources.getInteger(R.integer.pdf_title_textSize), pdfDocument!!.getTypefaceParagraphTextBold())

            // Relative column widths, one per table column, in the same order as the header cells
            // and the cells of each data row; there are 9 of them, and the widths are scaled
            // against their sum.
            val relative = FloatArray(9)
            var index = 0
            relative[index++] = 2.2f
            relative[index++] = 2.05f
            relative[index++] = 1.3f
            relative[index++] = 1.3f
            relative[index++] = 1.3f
            relative[index++] = 1.4f
            relative[index++] = 1.4f
            relative[index++] = 3.0f
            relative[index++] = 3.0f

            // One slot more than the measurement count, because slot 0 holds the header row and
            // measurement n goes into slot n.
            val rows = arrayOfNulls<PDFTableRow>(bpList.size + 1)

            val strDate = resources.getString(com.dalnenor.bleapi.R.string.Datalist_lblDate)
            val strTime = resources.getString(com.dalnenor.bleapi.R.string.Scale_DataEdit_Time)
            val strSys = resources.getString(com.dalnenor.bleapi.R.string.sys)
            val strDia = resources.getString(com.dalnenor.bleapi.R.string.dia)
            val strPulse = resources.getString(com.dalnenor.bleapi.R.string.BPGraph_Type_Pulse)
            val strMAD = resources.getString(com.dalnenor.bleapi.R.string.DataExport_PDF_BPMAD)
            val strWHO = resources.getString(com.dalnenor.bleapi.R.string.DataExport_PDF_WHO)
            val strHeartRhythm = resources.getString(com.dalnenor.bleapi.R.string.BP_DataEdit_Heart)

            rows[0] = PDFTableRow(
                    PDFTableColumn(strDate, Align.LEFT, typefaceFreeSansBold),
                    PDFTableColumn(strTime, Align.LEFT, typefaceFreeSansBold),
                    PDFTableColumn(strSys, Align.RIGHT, typefaceFreeSansBold),
                    PDFTableColumn(strDia, Align.RIGHT, typefaceFreeSansBold),
                    PDFTableColumn(strPulse, Align.RIGHT, typefaceFreeSansBold),
                    PDFTableColumn(strMAD, Align.RIGHT, typefaceFreeSansBold),
                    PDFTableColumn(strWHO, Align.RIGHT, typefaceFreeSansBold),
                    PDFTableColumn(strHeartRhythm, Align.CENTER, typefaceFreeSansBold),
                    PDFTableColumn(resources.getString(com.dalnenor.bleapi.R.string.exportData_lbl_addedManually),Align.RIGHT, typefaceFreeSansBold)
            )

            var rowIndex = 0
            for (itemBP in bpList) {
                // The column cursor is reset for every measurement, so each row fills cells 0 to 8
                // in header order.
                index = 0
                rowIndex++
                val cols = arrayOfNulls<PDFTableColumn>(9)
                val mDate = getDateTime(itemBP.measurementDate, 1)

                cols[index++] = PDFTableColumn(mDate, Align.LEFT, typefaceFreeSans)

                val mTime = getDateTime(itemBP.measurementTime, 0)

                cols[index++] = PDFTableColumn(mTime, Align.LEFT, typefaceFreeSans)
                // getEmptyDataInt gets both the raw value and its text, so it can choose what to
                // show for a missing reading instead of printing the number as is.
                cols[index++] = PDFTableColumn(getEmptyDataInt(itemBP.systolic, "" + itemBP.systolic), Align.RIGHT, typefaceFreeSans)
                cols[index++] = PDFTableColumn(getEmptyDataInt(itemBP.diastolic, "" + itemBP.diastolic), Align.RIGHT, typefaceFreeSans)
                cols[index++] = PDFTableColumn(getEmptyDataInt(itemBP.pulse, "" + itemBP.pulse), Align.RIGHT, typefaceFreeSans)
                cols[index++] = PDFTableColumn(getEmptyDataInt(itemBP.mad, "" + itemBP.mad), Align.RIGHT, typefaceFreeSans)
                // The WHO cell is built from getWHO with two size values instead of a text
                // typeface, while its header is text.
                cols[index++] = PDFTableColumn(getWHO(itemBP), 10, 10, Align.CENTER)
                // Only a heartRhythm value of exactly 1 gets the disorder icon; any other value
                // leaves a null drawable, which gives an empty centred cell.
                val hRhythm: Drawable? = if (itemBP.heartRhythm.toInt() == 1) {
                    ResourcesCompat.getDrawable(resources, R.drawable.heart_rhythm_disorder_black, null)
                } else {
                    null
                }
                cols[index++] = PDFTableColumn(hRhythm, 15, 10, Align.CENTER)
                // The Boolean flag is mapped to 1 or 0 so that getisAddedManuallyData supplies the
                // text printed for each case.
                cols[index++] = PDFTableColumn(if(itemBP.isIsAddedManually) getisAddedManuallyData(1) else getisAddedManuallyData(0), Align.RIGHT, typefaceFreeSans)
                rows[rowIndex] = PDFTableRow(*cols)
            }

            pdfDocument!!.createTable(relative, *rows)
            // The explanatory paragraph for the MAD column follows the table and is only written
            // when the table is.
            pdfDocument!!.addParagraph(resources.getString(com.dalnenor.bleapi.R.string.DataExport_PDF_MAD_String), resources.getInteger(R.integer.pdf_title_textSize),
                pdfDocument!!.getTypefaceParagraphTextBold())
        }
    }

}
