package com.cydezo.export

import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE
import com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT
import com.obbetia.connect.healthmanager.data.datahelper.MoreDataHelper
import com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import com.cydezo.common.utility.Utility
import com.cydezo.common.utility.csvHelper.CSVWriterDemo
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.deviceClass.dashboard.BaseActivity

import com.dalnenor.bleapi.R
import java.text.ParseException
import java.util.Date

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class Export: BaseActivity(){

    private lateinit var lblEndDate: SHCEditText
    private lateinit var lblStartDate:SHCEditText
    private var mMoreDataHelper: MoreDataHelper? = null
    private val TAG: String = Export::class.java.simpleName
    private val log: Logger = LoggerFactory.getLogger(Export::class.java)

    // Adds the scale measurements between the start date and the end date
    // as a section of the CSV export
    private fun addScaleDetailsCSV(csvWriter: CSVWriterDemo) {
        val list: MutableList<Array<String?>> = ArrayList()

        val startDate = lblStartDate.text.toString()
        val endDate = lblEndDate.text.toString()

        try {

            var startDated: String? = ""
            var endDated: String? = ""
            try {

                // The labels hold dates in DATE_FORMAT; they are re-formatted to year-month-day
                // with dashes for the range query.
                startDated = Constants.getDateFormatting(Constants.getDateStringToDateFormationParse(startDate, DATE_FORMAT, false), FORMATTER_HELPER.DF_YMD_DASH,false)
                endDated = Constants.getDateFormatting(Constants.getDateStringToDateFormationParse(endDate, DATE_FORMAT, false), FORMATTER_HELPER.DF_YMD_DASH,false)
            } catch (mEX: ParseException) {
                val date = Date()
                val date2 = Date()
                startDated = Constants.getDateFormatting(date, FORMATTER_HELPER.DF_YMD_DASH,false)
                endDated = Constants.getDateFormatting(date2, FORMATTER_HELPER.DF_YMD_DASH,false)
                // The exception is logged; the export continues with today's range.
                log.error("$TAG --> unable to parse date - addScaleDetailsCSV: Error: ", mEX)

            }

            // When the data helper has not been set the method returns without writing anything.
            if (mMoreDataHelper != null) {
                val scaleMeasurementList = mMoreDataHelper?.getScaleMeasurementListDate(startDated, endDated)
                // Nothing is written, not even the header, when the range holds no measurements.
                if (scaleMeasurementList != null && scaleMeasurementList.size > 0) {
                    // An empty row before the section title separates this block from whatever the
                    // writer has already written.
                    list.add(arrayOfNulls(0))
                    list.add(arrayOf(this.resources.getString(R.string.Btn_Scale)))
                    list.add(
                        arrayOf(
                            this.resources.getString(R.string.Datalist_lblDate),
                            this.resources.getString(R.string.Scale_DataEdit_Time),
                            if (METRIC_FORMAT == "Imperial") this.resources.getString(R.string.graph_weight_lb) else this.resources.getString(
                                R.string.graph_weight_kg
                            ),
                            this.resources.getString(R.string.DataExport_PDF_Scale_BMI),
                            this.resources.getString(R.string.DataExport_PDF_Scale_BF),
                            this.resources.getString(R.string.ScaleGraph_Type_Water),
                            this.resources.getString(R.string.ScaleGraph_Type_Muscle),
                            this.resources.getString(R.string.addManual_title_Bones),
                            this.resources.getString(R.string.exportData_lbl_addedManually)
                            )
                    )

                    // Kept across rows: a row whose metric format matches neither branch reuses the previous bone mass
                    var boneMass: String? = null
                    for (scaleModel in scaleMeasurementList) {

                        // Both branches build the same nine columns, differing only in the last
                        // cell, which getisAddedManuallyData turns into the Yes or No string.
                        if (scaleModel.isAddedManually) {
                            val scaleDatetime: String = scaleModel.measurementTime

                            if (METRIC_FORMAT == "Imperial") {
                                val boneMassPound = scaleModel.boneMassPound.toDouble()
                                val s: String = getEmptyDataDouble(
                                    boneMassPound,
                                    FORMATTER_HELPER.decimalFormatZero!!.format(
                                        scaleModel.boneMassPound
                                    )
                                )
                                // Bone mass is chosen per unit before the row is built because the
                                // same value is reused for the bone column.
                                boneMass = s

                            } else if (METRIC_FORMAT == "Metric") {
                                val boneKg: String = getEmptyDataDouble(
                                    scaleModel.boneMassKg.toDouble(),
                                    FORMATTER_HELPER.decimalFormatZero!!.format(
                                        scaleModel.boneMassKg
                                    )
                                )

                                boneMass = boneKg

                            }

                            // The weight cell has no "-" fallback: a zero weight is written
                            // through the formatter, while BMI, body fat, water, muscle and bone
                            // mass show "-" for values that are not positive.
                            list.add(
                                arrayOf(
                                    getDateTime(scaleDatetime,1),
                                    getDateTime(scaleDatetime,0),
                                    (FORMATTER_HELPER.decimalFormatZero!!
                                        .format(if (METRIC_FORMAT == "Imperial") scaleModel.weightPound else scaleModel.weightKg)).toString(),
                                    (if (scaleModel.bmi > 0) String.format(
                                        Utility.getLocale(LANGUAGE),
                                        "% ,.1f",
                                        scaleModel.bmi
                                    ) else "-"),
                                    getEmptyDataDouble(
                                        scaleModel.bodyFatPct.toDouble(),
                                        FORMATTER_HELPER.decimalFormatZero!!.format(
                                            scaleModel.bodyFatPct
                                        )
                                    ),
                                    getEmptyDataDouble(
                                        scaleModel.waterPct.toDouble(),
                                        FORMATTER_HELPER.decimalFormatZero!!.format(
                                            scaleModel.waterPct
                                        )
                                    ),
                                    getEmptyDataDouble(
                                        scaleModel.musclePct.toDouble(),
                                        FORMATTER_HELPER.decimalFormatZero!!.format(
                                            scaleModel.musclePct
                                        )
                                    ),
                                    boneMass.toString(),
                                    getisAddedManuallyData(1))
                            )

                        } else {
                            val scaleDatetime: String = scaleModel.measurementTime
                            // When METRIC_FORMAT is neither "Imperial" nor "Metric", boneMass
                            // keeps the value from the previous row, or the text "null" for the
                            // first row.
                            if (METRIC_FORMAT == "Imperial") {
                                boneMass = getEmptyDataDouble(
                                    scaleModel.boneMassPound.toDouble(),
                                    FORMATTER_HELPER.decimalFormatZero!!.format(
                                        scaleModel.boneMassPound
                                    )
                                )
                            } else if (METRIC_FORMAT == "Metric") {
                                boneMass = getEmptyDataDouble(
                                    scaleModel.boneMassKg.toDouble(),
                                    FORMATTER_HELPER.decimalFormatZero!!.format(
                                        scaleModel.boneMassKg
                                    )
                                )
                            }


                            list.add(
                                    arrayOf(
                                            getDateTime(scaleDatetime,1),
                                            getDateTime(scaleDatetime,0),
                                            (FORMATTER_HELPER.decimalFormatZero!!
                                                .format(if (METRIC_FORMAT == "Imperial") scaleModel.weightPound else scaleModel.weightKg)).toString(),
                                            (if (scaleModel.bmi.toDouble() > 0) String.format(Utility.getLocale(LANGUAGE), "% ,.1f", scaleModel.bmi) else "-"),
                                            getEmptyDataDouble(
                                                scaleModel.bodyFatPct.toDouble(),
                                                FORMATTER_HELPER.decimalFormatZero!!.format(
                                                    scaleModel.bodyFatPct
                                                )
                                            ),
                                            getEmptyDataDouble(
                                                scaleModel.waterPct.toDouble(),
                                                FORMATTER_HELPER.decimalFormatZero!!.format(
                                                    scaleModel.waterPct
                                                )
                                            ),
                                            getEmptyDataDouble(
                                                scaleModel.musclePct.toDouble(),
                                                FORMATTER_HELPER.decimalFormatZero!!.format(
                                                    scaleModel.musclePct
                                                )
                                            ),
                                            boneMass.toString(),
                                            getisAddedManuallyData(0)
                                    )
                            )

                        }

                    }//end for

                    // Rows are written in one call after the loop, so a failure while building
                    // rows leaves the writer untouched.
                    try {
                        csvWriter.writeAll(list)
                    } catch (e: Exception) {
                        log.error("addScaleDetailsCSV() - ", e)
                    }
                }
            }

        } catch (e: Exception) {
            log.error("$TAG --> unable to parse date - addScaleDetailsCSV: ", e)

        }


    }

    // Values that are not positive are exported as "-"
    fun getEmptyDataDouble(stData: Double, strformat: String): String {
        // The formatted text is built by the caller before the check, so it is computed even when
        // "-" is returned.
        return if (stData > 0) strformat else "-"
    }

    /**
     * Integer counterpart of getEmptyDataDouble: zero and negatives become "-".
     */
    fun getEmptyDataInt(stData: Int, strformat: String): String {
        return if (stData > 0) strformat else "-"
    }

    /**
     * Only 0 maps to No; any other value, including negatives, maps to Yes.
     */
    fun getisAddedManuallyData(stData: Int): String {
        return if (stData == 0) this.resources.getString(R.string.btn_No) else this.resources.getString(R.string.btn_Yes)
    }

}
