package com.cydezo.export

import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.widget.RadioGroup
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.core.util.Utilities
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.MoreDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper
import com.dalnenor.bleapi.R.string.DataExport_PDF_PersonalInfoHeader
import com.dalnenor.bleapi.R.string.GeneralInfo_Lbl_FirstName
import com.dalnenor.bleapi.R.string.GeneralInfo_Lbl_LastName
import com.dalnenor.bleapi.R.string.PersonalInfo_Lbl_BirthDate
import com.dalnenor.bleapi.R.string.PersonalInfo_Lbl_Gender
import com.dalnenor.bleapi.R.string.PersonalInfo_Lbl_Height
import com.dalnenor.bleapi.R.string.PersonalInfo_Segment_Female
import com.dalnenor.bleapi.R.string.PersonalInfo_Segment_Male
import com.dalnenor.bleapi.R.string.Warning_NoInternet
import com.dalnenor.bleapi.R.string.app_name
import com.dalnenor.bleapi.R.string.exportData_lbl_from
import com.dalnenor.bleapi.R.string.exportData_lbl_timePeriod
import com.dalnenor.bleapi.R.string.exportData_lbl_to
import com.dalnenor.bleapi.R.string.export_details
import com.dalnenor.bleapi.R.string.menu_lbl_ExportData
import com.cydezo.common.utility.extendedControls.PDFDocument
import com.cydezo.common.utility.extendedControls.SHCButton
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.SHCRadioButton
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.dashboard.BaseActivity
import de.elmetix.healthcoach.R
import java.text.ParseException
import java.util.Calendar
import java.util.Date
import org.slf4j.LoggerFactory
import android.graphics.Paint
import com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import org.slf4j.Logger
import android.graphics.Paint.Align
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import com.obbetia.connect.healthmanager.core.json.BPMeasurements
import com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting
import com.obbetia.connect.healthmanager.core.util.Constants.getDateStringToDateFormationParse
import com.cydezo.common.utility.extendedControls.PDFDocument.PDFTableColumn
import com.cydezo.common.utility.extendedControls.PDFDocument.PDFTableRow
import com.cydezo.common.utility.Utility
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT
import com.cydezo.common.utility.csvHelper.CSVWriterDemo
import com.cydezo.common.utility.extendedControls.SHCThreading
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.io.IOException
import com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE
import com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT
import com.obbetia.connect.healthmanager.core.json.ASMeasurement
import java.util.ArrayList
import kotlin.math.roundToLong
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.widget.Toast
import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.obbetia.connect.healthmanager.core.json.AccessToken
import com.obbetia.connect.healthmanager.data.datahelper.PdfExportStatisticsDataHelper
import com.cydezo.common.utility.extendedControls.SHCCheckBox
import com.cydezo.common.utility.extendedControls.SHCTextView

/**
 * Holds the screen state in fields: the helpers, views and calendars are assigned in onCreate
 * before any listener can fire. The four category objects are kept both in their own fields and
 * inside exportCategoryData, so the fetch methods can find them in the list by reference.
 */
class Export : BaseActivity() {

    /**
     * Assigned in onCreate but not read anywhere else in this class.
     */
    private lateinit var utilities: Utilities
    private lateinit var mMoreDataHelper: MoreDataHelper
    private lateinit var mActivitySensorDataHelper: ActivitySensorDataHelper
    private lateinit var mSleepDataHelper: SleepDataHelper
    /**
     * Used as a prefix in log messages and as the fragment tag when ExportTask shows the progress
     * dialog.
     */
    private val TAG = "Export"
    private val log = LoggerFactory.getLogger(Export::class.java)
    private lateinit var toolbar: Toolbar

    //fonts
    private var typefaceFreeSans: Typeface? = null
    private var typefaceFreeSansBold: Typeface? = null

    /**
     * The text of this field and of lblEndDate, in DATE_FORMAT, defines the export range. The PDF
     * time-period block and the CSV date block print it as typed, and the category builders parse
     * it again for their queries.
     */
    private lateinit var lblStartDate: SHCEditText
    private lateinit var lblEndDate: SHCEditText
    /**
     * These three calendars are created from Constants.getCalendar in onCreate. The start and end
     * calendars hold the chosen range, and calStartEndCheck is a scratch calendar that receives a
     * picked day so it can be compared with the other end before anything is changed.
     */
    private lateinit var calStartDate: Calendar
    private lateinit var calEndDate: Calendar
    private lateinit var calStartEndCheck: Calendar
    private lateinit var rvExportCategory: RecyclerView
    /**
     * Created by prepareExportCategory, which runs before setInitialChecked. setInitialChecked
     * dereferences it with !!, so that order has to be kept.
     */
    private var exportCategoryAdapter: Export.ExportCategoryAdapter? = null
    /**
     * Lists scale, blood pressure, activity and sleep in that order. This order decides the
     * section order in both the PDF and the CSV. Its items are changed in place by the adapter's
     * checkbox listener and by the fetch methods.
     */
    private val exportCategoryData: MutableList<ExportCategoryData> = ArrayList()
    /**
     * Each of these four fields points at the same object that addCategoryIntoArray puts into
     * exportCategoryData. Because ExportCategoryData does not override equals, contains and
     * indexOf match these exact instances.
     */
    private var activityExportCategoryData: Export.ExportCategoryData? = null
    private var bpExportCategoryData: Export.ExportCategoryData? = null
    private var sleepExportCategoryData: Export.ExportCategoryData? = null
    private var scaleExportCategoryData: Export.ExportCategoryData? = null
    /**
     * 0 means no type is chosen, 1 means PDF and 2 means CSV. The radio group listener sets it,
     * and the Export click does nothing but log while it is 0.
     */
    private var exportDocumentType = 0
    /**
     * Created lazily by ExportTask.onPreExecute and reused by later exports.
     */
    private var shcProgressDialog: SHCProgressDialog? = null
    /**
     * Kept so that a repeated Export click or finish() can cancel the previous statistics task
     * through checkCloseAsync.
     */
    private var pdfExportStatisticsAsync: Export.PdfExportStatisticsAsync? = null
    /**
     * Set by createPDFDocument at the start of each PDF export. The add*New methods dereference it
     * with !!, so they throw if they are called before it is set.
     */
    private var pdfDocument: PDFDocument? = null

    /**
     * The order of steps matters. The calendars and date fields have to exist before
     * setInitialStartEndDate writes the default range. prepareExportCategory has to build the list
     * and adapter before setInitialChecked reads the dates, runs the count queries and refreshes
     * the adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_export)
        displayToolbar()
        //Only for Assigning Variable
        this.utilities = Utilities()
        this.mMoreDataHelper = MoreDataHelper()
        mActivitySensorDataHelper = ActivitySensorDataHelper(this)
        this.mSleepDataHelper = SleepDataHelper(this)
        // A missing asset makes createFromAsset throw, which ends onCreate. If a typeface were
        // null instead, the export would still run and the null would be passed on to PDFDocument
        // and the table cells.
        this.typefaceFreeSans = Typeface.createFromAsset(assets, "fonts/FreeSans.ttf")
        this.typefaceFreeSansBold = Typeface.createFromAsset(assets, "fonts/FreeSansBold.ttf")
        val btnEXPORT = findViewById<SHCButton>(R.id.btnExport)
        lblStartDate = findViewById<SHCEditText>(R.id.lbl_StartDate)
        lblEndDate = findViewById<SHCEditText>(R.id.lbl_EndDate)
        // Three separate calendar instances, so moving the start date back or filling the scratch
        // calendar does not change the end date.
        calStartDate = Constants.getCalendar()
        calEndDate = Constants.getCalendar()
        calStartEndCheck = Constants.getCalendar()
        val rbDocumentTypePdf = findViewById<SHCRadioButton>(R.id.rbExportDocumentTypePdf)
        val rgExportDocumentType = findViewById<RadioGroup>(R.id.rgExportDocumentType)
        rvExportCategory = findViewById<RecyclerView>(R.id.rvExportCategory)
        // Sets the end date to now and the start date to 30 days earlier in both calendars and
        // both text fields.
        setInitialStartEndDate()
        // Creates the four unticked category items and attaches the adapter to the RecyclerView.
        prepareExportCategory()
        // Reads back the text written by setInitialStartEndDate, so it must come after it. It
        // ticks a category when that category has at least one record in the default range.
        setInitialChecked()

        /* document type check change listener */
        rgExportDocumentType.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                when (checkedId) {
                    R.id.rbExportDocumentTypeCsv -> exportDocumentType = 2
                    R.id.rbExportDocumentTypePdf -> exportDocumentType = 1
                }
            }
        })

        /* default check pdf file type*/
        rbDocumentTypePdf.setChecked(true)

        // Opens the start-date picker. dateStart rejects a day that lies after the current end
        // date.
        lblStartDate.setOnClickListener {
            dateStart(lblStartDate)
        }

        // Opens the end-date picker. dateEnd rejects a day that lies before the current start
        // date.
        lblEndDate.setOnClickListener {
            dateEnd(lblEndDate)
        }

        ///To set on click event on btnEXPORT
        btnEXPORT.setOnClickListener {
            // With no document type chosen, the click only writes a log line.
            if (exportDocumentType > 0) {
                // Both PDF and CSV export need haveInternet(false) to return true. Otherwise the
                // no-internet warning is shown and no file is built.
                if (haveInternet(false)) {
                    try {
                        if (exportDocumentType == 1) {
                            log.info(TAG + " ExportTask for UserId:" + Constants.USER_ID + (if (typefaceFreeSans != null) "" else "," + " typefaceFreeSans is null") + if (typefaceFreeSansBold != null) "" else "," + " typefaceFreeSansBold is null")
                            // Cancels an earlier statistics task if it is still running, so
                            // repeated clicks do not leave more than one counter update pending.
                            checkCloseAsync(pdfExportStatisticsAsync)
                            // The statistics counter and the PDF build are started one after the
                            // other. This code does not make one wait for the other.
                            pdfExportStatisticsAsync = PdfExportStatisticsAsync(this)
                            pdfExportStatisticsAsync!!.execute()
                            ExportTask().execute()
                        } else {
                            // The CSV path runs in the click listener itself, so its database
                            // queries and file writes happen on the thread that delivers the
                            // click.
                            createCSV()
                        }
                    } catch (e: Exception) {
                        // Catches failures raised while starting the tasks or from createCSV. The
                        // user sees no message here, only a log entry.
                        log.error(TAG + " ExportTask : " + e.message)
                    }
                } else {
                    showError(resources.getString(Warning_NoInternet))
                }
            } else {
                log.info(TAG + " ExportTask : " + "exportDocumentType is: " + exportDocumentType)
            }
        }
        com.obbetia.connect.healthmanager.helperclasses.Constants.SHC_LOCALE!!.setLocale(Constants.LANGUAGE, this, Utilities.getSeparator(this), Utilities.getStringMeridian(this))
    }

    /**
     * Back closes the screen through the overridden finish(), which also cancels the statistics
     * task. The info and save callbacks do nothing on this screen.
     */
    private fun displayToolbar() {
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        val toolbarManagement = ToolbarManagement(this)
        val toolBarClickCallBack = object : ToolBarClickCallBack {
            override fun clickBackButton() {
                finish()
            }

            override fun clickInfoButton() {}
            override fun clickSaveButton() {}
        }
        // The toolbar title is the same export-data menu label that is used elsewhere in the app.
        val title = resources.getString(menu_lbl_ExportData)
        toolbarManagement.showToolbar(this, toolbar, true, true, true, title, false, false, toolBarClickCallBack)
    }

    /**
     * Creates a new PDFDocument for each export, so content from an earlier export is not carried
     * over. Line height and paragraph size both come from pdf_title_textSize, and margins of 40
     * and 80 are set before the page is created.
     */
    private fun createPDFDocument() {
        pdfDocument = PDFDocument(this, TAG, typefaceFreeSans, typefaceFreeSansBold)
        pdfDocument!!.setLineHeight(getResources().getInteger(R.integer.pdf_title_textSize))
        pdfDocument!!.setParagraphTextSize(getResources().getInteger(R.integer.pdf_title_textSize))
        pdfDocument!!.setMargin(40f, 80f)
        // The header text pairs the app name with the export-details label.
        pdfDocument!!.setHeaderOfPage(-1, resources.getString(app_name), resources.getString(export_details))
        // Starts a single A4 page named HealthCoachApp_DataExport.pdf. The float A4 size is
        // truncated to whole numbers.
        pdfDocument!!.createPdfPage(PDFDocument.PDF_A4.width.toInt(), PDFDocument.PDF_A4.height.toInt(), 1, "HealthCoachApp_DataExport.pdf", this)

    }

    /*
      * Set personal details
      * */
    private fun addUserDetailsNew() {
        // Writes a bold personal-information heading followed by label-and-value lines for first
        // name, last name, birth date, gender and height.
        pdfDocument!!.addEmptyLine(1)
        var strUserHeader = resources.getString(DataExport_PDF_PersonalInfoHeader)
        var textSize = getResources().getInteger(R.integer.pdf_title_textSize)
        pdfDocument!!.addParagraph(strUserHeader, textSize, pdfDocument!!.getTypefaceParagraphTextBold())

        pdfDocument!!.addEmptyLine(1)
        var strGender: String
        // Any Gender value other than the Male enumeration value gets the female label, so an
        // unset gender is printed as female.
        strGender = if (Constants.Gender == Enumeration.Gender.Male.gender) {
            // Male
            resources.getString(PersonalInfo_Segment_Male)
        } else {
            //Female
            resources.getString(PersonalInfo_Segment_Female)
        }
        var convrtedDOB: Date? = null
        try {
            // An empty DOB is only logged. The parse below still runs, and its failure is caught,
            // leaving the birth date blank.
            if (TextUtils.isEmpty(Constants.DOB)) {
                log.info(TAG + "addUserDetails DOB is null or empty")
            }
            // DOB has to match the dfymdthmssDash pattern. On a ParseException or any other
            // exception, convrtedDOB stays null and the birth-date line ends after " : ".
            convrtedDOB = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dfymdthmssDash!!.parse(Constants.DOB) as Date
        } catch (e: ParseException) {
            log.error("addUserDetails() - ", e)
        } catch (e: Exception) {
            log.error("addUserDetails() - ", e)
        }
        // A null first or last name still prints the label, followed by " : " and nothing else.
        if (Constants.FIRST_NAME != null) {
            pdfDocument!!.addParagraph(resources.getString(GeneralInfo_Lbl_FirstName) + " : " + Constants.FIRST_NAME)
        } else {
            pdfDocument!!.addParagraph(resources.getString(GeneralInfo_Lbl_FirstName) + " : ")
        }
        if (Constants.LAST_NAME != null) {
            pdfDocument!!.addParagraph(resources.getString(GeneralInfo_Lbl_LastName) + " : " + Constants.LAST_NAME)
        } else {
            pdfDocument!!.addParagraph(resources.getString(GeneralInfo_Lbl_LastName) + " : ")
        }
        // The parsed birth date is reprinted with FORMATTER_HELPER.dateFormat, so only its date
        // part reaches the PDF.
        pdfDocument!!.addParagraph(resources.getString(PersonalInfo_Lbl_BirthDate) + " : " + if (convrtedDOB != null) com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dateFormat!!.format(convrtedDOB) else "")
        pdfDocument!!.addParagraph(resources.getString(PersonalInfo_Lbl_Gender) + " : " + strGender)
        // Only the exact value "Imperial" prints feet and inches, for example 5' 11''. Any other
        // METRIC_FORMAT prints HeightCM followed by " cm".
        if (Constants.METRIC_FORMAT == "Imperial") {
            pdfDocument!!.addParagraph(resources.getString(PersonalInfo_Lbl_Height) + " : " + Constants.HeightFeet + "' " + Constants.HeightInch + "''")
        } else {
            pdfDocument!!.addParagraph(resources.getString(PersonalInfo_Lbl_Height) + " : " + Constants.HeightCM + " cm")
        }
    }

    /**
     * Set time period details
     */
    private fun addTimePeriodDetails() {
        // Prints the two date fields exactly as displayed, without parsing them, under a bold
        // time-period heading.
        pdfDocument!!.addEmptyLine(1)
        pdfDocument!!.addParagraph(resources.getString(exportData_lbl_timePeriod), resources.getInteger(R.integer.pdf_title_textSize), pdfDocument!!.getTypefaceParagraphTextBold())
        pdfDocument!!.addEmptyLine(1)
        pdfDocument!!.addParagraph(resources.getString(exportData_lbl_from) + " : " + lblStartDate.getText())
        pdfDocument!!.addParagraph(resources.getString(exportData_lbl_to) + " : " + lblEndDate.getText())
    }

    /**
     * Writes one line per ticked category, in list order, with the number of records its query
     * returns for the range, for example "Sleep : 12".
     */
    private fun addSelectedCategoryDetails() {
        val stDate = lblStartDate.text.toString()
        val endDate = lblEndDate.text.toString()

        var startDate: String
        var endDate1: String
        try {
            // All four count queries here receive the YMDHMS dash form of the range ends.
            startDate = Constants.getDateFormatting(Constants.getDateStringToDateFormationParse(stDate, DATE_FORMAT, false),
                    FORMATTER_HELPER.getDF_YMDHMS_DASH(), false)
            endDate1 = Constants.getDateFormatting(Constants.getDateStringToDateFormationParse(endDate, DATE_FORMAT, false),
                    FORMATTER_HELPER.getDF_YMDHMS_DASH(), false)
        } catch (e: ParseException) {
            // If either field cannot be parsed, both ends become the current moment and the error
            // is logged.
            startDate = Constants.getDateFormatting(Date(), FORMATTER_HELPER.getDF_YMDHMS_DASH(), false)
            endDate1 = Constants.getDateFormatting(Date(), FORMATTER_HELPER.getDF_YMDHMS_DASH(), false)
            log.error("$TAG --> unable to parse date - addScaleDetailsCSV: Error: ", e)
        }

        pdfDocument!!.addEmptyLine(1)
        pdfDocument!!.addParagraph(resources.getString(com.dalnenor.bleapi.R.string.exportData_lbl_SelectedCategories),
                resources.getInteger(R.integer.pdf_title_textSize),
                pdfDocument!!.typefaceParagraphTextBold)
        pdfDocument!!.addEmptyLine(1)
        // Categories are matched by their display name against the string resources, so a renamed
        // resource must stay equal to the name stored in ExportCategoryData.
        for (currentCategoryData in exportCategoryData) {
            if (currentCategoryData!!.isCategorySelected && currentCategoryData.exportCategoryName == resources.getString(com.dalnenor.bleapi.R.string.Btn_Scale)) {
                val scaleMeasurements = mMoreDataHelper!!.getScaleMeasurementListDate(startDate, endDate1)
                // A null result is counted as 0, so a ticked category with no data still gets a
                // line ending in ": 0".
                pdfDocument!!.addParagraph("${currentCategoryData.exportCategoryName} : ${scaleMeasurements?.size ?: 0}")
            } else if (currentCategoryData.isCategorySelected && currentCategoryData.exportCategoryName == resources.getString(com.dalnenor.bleapi.R.string.Btn_BP)) {
                val bloodPressureMeasurements = mMoreDataHelper!!.getBloodPressureMeasurementListStartDate(startDate, endDate1)
                pdfDocument!!.addParagraph("${currentCategoryData.exportCategoryName} : ${bloodPressureMeasurements?.size ?: 0}")
            } else if (currentCategoryData.isCategorySelected && currentCategoryData.exportCategoryName == resources.getString(com.dalnenor.bleapi.R.string.Btn_Activity)) {
                val activityMeasurements = mActivitySensorDataHelper!!.selectAllASMeasurementsByUserIdDate(Constants.USER_ID, startDate, endDate1)
                pdfDocument!!.addParagraph("${currentCategoryData.exportCategoryName} : ${activityMeasurements?.size ?: 0}")
            } else if (currentCategoryData.isCategorySelected && currentCategoryData.exportCategoryName == resources.getString(com.dalnenor.bleapi.R.string.SleepDatalist_lblSleep)) {
                // Only the sleep query is guarded here. If it throws, the sleep line is left out
                // and the lines already written stay.
                try {
                    val sleepMeasurements = mSleepDataHelper!!.selectSleepMeasurementsByUserIdDate(Constants.USER_ID, startDate, endDate1)
                    pdfDocument!!.addParagraph("${currentCategoryData.exportCategoryName} : ${sleepMeasurements?.size ?: 0}")
                } catch (e: Exception) {
                    log.error("$TAG --> unable to parse date - addScaleDetailsCSV: Error: ", e)
                }
            }
        }
    }

    /**
     * Adds the scale table, with a bold heading and nine columns, or adds nothing when the range
     * has no scale measurements.
     */
    private fun addScaleDetailsNew() {
        val stDate = lblStartDate.text.toString()
        val endDate = lblEndDate.text.toString()

        var startDate: String
        var endDate1: String
        try {
            // The scale query receives the date-only YMD dash form of the range ends.
            startDate = Constants.getDateFormatting(Constants.getDateStringToDateFormationParse(stDate, DATE_FORMAT, false),
                    FORMATTER_HELPER.getDF_YMD_DASH(), false)
            endDate1 = Constants.getDateFormatting(Constants.getDateStringToDateFormationParse(endDate, DATE_FORMAT, false),
                    FORMATTER_HELPER.getDF_YMD_DASH(), false)
        } catch (e: ParseException) {
            startDate = Constants.getDateFormatting(Date(), FORMATTER_HELPER.getDF_YMD_DASH(), false)
            endDate1 = Constants.getDateFormatting(Date(), FORMATTER_HELPER.getDF_YMD_DASH(), false)
            log.error("$TAG --> unable to parse date - addScaleDetailsCSV: Error: ", e)
        }

        if (mMoreDataHelper != null) {
            val scaleMeasurements = mMoreDataHelper!!.getScaleMeasurementListDate(startDate, endDate1)
            if (scaleMeasurements != null && scaleMeasurements.isNotEmpty()) {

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

                // Only the exact value "Metric" selects the kg header. Any other value selects the
                // lb header, and the weight cells below follow the same test.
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

                // The header array is spread into the row's varargs, so the row gets its nine
                // header cells.
                rows[0] = PDFDocument.PDFTableRow(*columns)

                for (i in scaleMeasurements.indices) {
                    val scaleMeasurement = scaleMeasurements[i]
                    // Populate each row with column data
                    // Row Index for table row starts at 1
                    val rowIndex = i + 1
                    val columnsForEachRow = arrayOfNulls<PDFDocument.PDFTableColumn>(9)
                    // getDateTime with flag 1 prints the date column and flag 0 prints the time
                    // column. An unparsable value is printed as stored.
                    columnsForEachRow[0] = PDFDocument.PDFTableColumn(getDateTime(scaleMeasurement.measurementDate, 1), Paint.Align.LEFT, typefaceFreeSans)
                    columnsForEachRow[1] = PDFDocument.PDFTableColumn(getDateTime(scaleMeasurement.measurementTime, 0), Paint.Align.LEFT, typefaceFreeSans)

                    if (Constants.METRIC_FORMAT == "Metric") {
                        // getEmptyDataDouble prints "-" for a value that is not positive, so a
                        // weight of 0 shows as "-" instead of the formatted zero.
                        columnsForEachRow[2] = PDFDocument.PDFTableColumn(getEmptyDataDouble(scaleMeasurement.weightKg.toDouble(), FORMATTER_HELPER.getDecimalFormatZero()!!.format(scaleMeasurement.weightKg.toDouble())), Paint.Align.RIGHT, typefaceFreeSans)
                    } else {
                        columnsForEachRow[2] = PDFDocument.PDFTableColumn(getEmptyDataDouble(scaleMeasurement.weightPound.toDouble(), FORMATTER_HELPER.getDecimalFormatZero()!!.format(scaleMeasurement.weightPound.toDouble())), Paint.Align.RIGHT, typefaceFreeSans)
                    }

                    // BMI, body fat, water and muscle all use the same rule: a positive value is
                    // printed with decimalFormatZero, and anything else is printed as "-".
                    columnsForEachRow[3] = PDFDocument.PDFTableColumn(getEmptyDataDouble(scaleMeasurement.bmi.toDouble(), FORMATTER_HELPER.getDecimalFormatZero()!!.format(scaleMeasurement.bmi.toDouble())), Paint.Align.RIGHT, typefaceFreeSans)
                    columnsForEachRow[4] = PDFDocument.PDFTableColumn(getEmptyDataDouble(scaleMeasurement.bodyFatPct.toDouble(), FORMATTER_HELPER.getDecimalFormatZero()!!.format(scaleMeasurement.bodyFatPct.toDouble())), Paint.Align.RIGHT, typefaceFreeSans)
                    columnsForEachRow[5] = PDFDocument.PDFTableColumn(getEmptyDataDouble(scaleMeasurement.waterPct.toDouble(), FORMATTER_HELPER.getDecimalFormatZero()!!.format(scaleMeasurement.waterPct.toDouble())), Paint.Align.RIGHT, typefaceFreeSans)
                    columnsForEachRow[6] = PDFDocument.PDFTableColumn(getEmptyDataDouble(scaleMeasurement.musclePct.toDouble(), FORMATTER_HELPER.getDecimalFormatZero()!!.format(scaleMeasurement.musclePct.toDouble())), Paint.Align.RIGHT, typefaceFreeSans)
                    // The bone mass value is chosen by the same "Metric" test as the weight
                    // column.
                    if (Constants.METRIC_FORMAT == "Metric") {
                        columnsForEachRow[7] = PDFDocument.PDFTableColumn(getEmptyDataDouble(scaleMeasurement.boneMassKg.toDouble(), FORMATTER_HELPER.getDecimalFormatZero()!!.format(scaleMeasurement.boneMassKg.toDouble())), Paint.Align.RIGHT, typefaceFreeSans)
                    } else {
                        columnsForEachRow[7] = PDFDocument.PDFTableColumn(getEmptyDataDouble(scaleMeasurement.boneMassKg.toDouble(), FORMATTER_HELPER.getDecimalFormatZero()!!.format(scaleMeasurement.boneMassPound.toDouble())), Paint.Align.RIGHT, typefaceFreeSans)
                    }
                    // getisAddedManuallyData turns 1 into the Yes label and 0 into the No label.
                    columnsForEachRow[8] = if (scaleMeasurement.isAddedManually) {
                        PDFDocument.PDFTableColumn(getisAddedManuallyData(1), Paint.Align.RIGHT, typefaceFreeSans)
                    } else {
                        PDFDocument.PDFTableColumn(getisAddedManuallyData(0), Paint.Align.RIGHT, typefaceFreeSans)
                    }

                    rows[rowIndex] = PDFDocument.PDFTableRow(*columnsForEachRow)
                }
                // The widths and the row array, header first, are passed to PDFDocument to draw
                // the table.
                pdfDocument!!.createTable(columnWidth, *rows)
            }
        }
    }

    // Adds the blood pressure table for the selected date range to the PDF export.
    private fun addBloodPressureDetailsNew() {
        // Adds the blood pressure table for the range, followed by the mean-arterial-pressure
        // note, or adds nothing when there are no readings.
        val startDateStr = lblStartDate.text.toString()
        val endDateStr = lblEndDate.text.toString()
        var startDate: String
        var endDate: String
        try {
            // Like the scale table, this query receives the date-only YMD dash form.
            val sDateNDAte = getDateFormatting(getDateStringToDateFormationParse(startDateStr, DATE_FORMAT, false), FORMATTER_HELPER.getDF_YMD_DASH(), false)
            val eDateNDAte = getDateFormatting(getDateStringToDateFormationParse(endDateStr, DATE_FORMAT, false), FORMATTER_HELPER.getDF_YMD_DASH(), false)
            startDate = sDateNDAte
            endDate = eDateNDAte
        } catch (pe: ParseException) {
            val sDateNDAte = getDateFormatting(Date(), FORMATTER_HELPER.getDF_YMD_DASH(), false)
            val eDateNDAte = getDateFormatting(Date(), FORMATTER_HELPER.getDF_YMD_DASH(), false)
            startDate = sDateNDAte
            endDate = eDateNDAte
            log.error(TAG + " --> unable to parse date - addScaleDetailsCSV: Error: ", pe)
        }
        // A null helper or a null result is treated the same as an empty list.
        val bpList = mMoreDataHelper?.getBloodPressureMeasurementListStartDate(startDate, endDate)
        if (bpList != null && bpList.size > 0) {
            pdfDocument!!.addEmptyLine(2)
            pdfDocument!!.addParagraph(
                resources.getString(com.dalnenor.bleapi.R.string.Btn_BP), resources.getInteger(R.integer.pdf_title_textSize), pdfDocument!!.getTypefaceParagraphTextBold())

            // Nine relative column widths, filled in the same order as the header cells below.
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

            // Index 0 holds the header, and readings fill indices 1 to n.
            val rows = arrayOfNulls<PDFTableRow>(bpList.size + 1)

            val strDate = resources.getString(com.dalnenor.bleapi.R.string.Datalist_lblDate)
            val strTime = resources.getString(com.dalnenor.bleapi.R.string.Scale_DataEdit_Time)
            val strSys = resources.getString(com.dalnenor.bleapi.R.string.sys)
            val strDia = resources.getString(com.dalnenor.bleapi.R.string.dia)
            val strPulse = resources.getString(com.dalnenor.bleapi.R.string.BPGraph_Type_Pulse)
            val strMAD = resources.getString(com.dalnenor.bleapi.R.string.DataExport_PDF_BPMAD)
            val strWHO = resources.getString(com.dalnenor.bleapi.R.string.DataExport_PDF_WHO)
            val strHeartRhythm = resources.getString(com.dalnenor.bleapi.R.string.BP_DataEdit_Heart)

            // The header is built in one call: date and time on the left, numbers on the right,
            // and the WHO and heart-rhythm image columns centred.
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

            // rowIndex is increased before it is used, so the first reading lands in rows[1] and
            // the header in rows[0] is kept.
            var rowIndex = 0
            for (itemBP in bpList) {
                // The column cursor is reset for each reading, so every row fills its nine cells
                // from 0.
                index = 0
                rowIndex++
                val cols = arrayOfNulls<PDFTableColumn>(9)
                val mDate = getDateTime(itemBP.measurementDate, 1)

                cols[index++] = PDFTableColumn(mDate, Align.LEFT, typefaceFreeSans)

                val mTime = getDateTime(itemBP.measurementTime, 0)

                cols[index++] = PDFTableColumn(mTime, Align.LEFT, typefaceFreeSans)
                // getEmptyDataInt prints "-" for values that are not positive. A pulse of 0 shows
                // as "-", and a pulse of 72 shows as "72".
                cols[index++] = PDFTableColumn(getEmptyDataInt(itemBP.systolic, "" + itemBP.systolic), Align.RIGHT, typefaceFreeSans)
                cols[index++] = PDFTableColumn(getEmptyDataInt(itemBP.diastolic, "" + itemBP.diastolic), Align.RIGHT, typefaceFreeSans)
                cols[index++] = PDFTableColumn(getEmptyDataInt(itemBP.pulse, "" + itemBP.pulse), Align.RIGHT, typefaceFreeSans)
                cols[index++] = PDFTableColumn(getEmptyDataInt(itemBP.mad, "" + itemBP.mad), Align.RIGHT, typefaceFreeSans)
                // The WHO column holds an image instead of text. getWHO picks a coloured icon from
                // the systolic and diastolic values.
                cols[index++] = PDFTableColumn(getWHO(itemBP), 10, 10, Align.CENTER)
                // A heartRhythm of 1 shows the rhythm icon. Any other value passes a null
                // drawable, which leaves the cell without an image.
                val hRhythm: Drawable? = if (itemBP.heartRhythm.toInt() == 1) {
                    ResourcesCompat.getDrawable(resources, R.drawable.heart_rhythm_disorder_black, null)
                } else {
                    null
                }
                cols[index++] = PDFTableColumn(hRhythm, 15, 10, Align.CENTER)
                cols[index++] = PDFTableColumn(if(itemBP.isIsAddedManually) getisAddedManuallyData(1) else getisAddedManuallyData(0), Align.RIGHT, typefaceFreeSans)
                rows[rowIndex] = PDFTableRow(*cols)
            }

            // The explanation paragraph comes right after the table and uses the bold paragraph
            // face at title size.
            pdfDocument!!.createTable(relative, *rows)
            pdfDocument!!.addParagraph(resources.getString(com.dalnenor.bleapi.R.string.DataExport_PDF_MAD_String), resources.getInteger(R.integer.pdf_title_textSize),
                pdfDocument!!.getTypefaceParagraphTextBold())
        }
    }

    /**
     * method used to add Activity/Sensor details in pdf Notes
     */
    private fun addActivitySensorDetailsNew() {
        // Adds the activity table with six columns (date, steps, route, duration, goal percentage
        // and manual flag), or adds nothing when the range has no records.
        var fromDate: String
        var toDate: String
        try {
            fromDate = lblStartDate.text.toString()
            // The activity query receives the YMDHMS dash form of the range ends.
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
            // The query is filtered by Constants.USER_ID as well as by the range.
            var asMeasurementArrangedList = mActivitySensorDataHelper!!.selectAllASMeasurementsByUserIdDate(Constants.USER_ID, fromDate, toDate)

            if (asMeasurementArrangedList != null && asMeasurementArrangedList.isNotEmpty()) {
                pdfDocument!!.addEmptyLine(2)

                // add activity header
                pdfDocument!!.addParagraph(
                    resources.getString(com.dalnenor.bleapi.R.string.Btn_Activity),
                    resources.getInteger(R.integer.pdf_title_textSize),
                    pdfDocument!!.typefaceParagraphTextBold
                )

                // set column widths
                var columnWidth = floatArrayOf(3f, 3f, 3f, 3f, 3f, 3.30f)

                // The route unit follows the same "Metric" test as the distance value printed in
                // each row.
                val routeaUnit = if ((Constants.METRIC_FORMAT == "Metric"))
                    resources.getString(com.dalnenor.bleapi.R.string.lbl_Route_km)
                else resources.getString(com.dalnenor.bleapi.R.string.lbl_Route_mile)

                // Create Table rows and add cells to it.
                val tableRows: Array<PDFDocument.PDFTableRow?> = arrayOfNulls(asMeasurementArrangedList.size + 1)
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
                    PDFDocument.PDFTableRow(*headerRowCells) // add header row

                // withIndex gives the position, so record i is stored at tableRows[i + 1] after
                // the header.
                asMeasurementArrangedList.withIndex().forEach {
                    // With a step goal the percentage is steps times 100 divided by the goal in
                    // integer arithmetic, for example 7500 of 10000 gives 75. Otherwise it uses
                    // calorie consumption scaled by 1000 against calorieGoal, truncated by toInt.
                    // A goal of 0 gives 0.
                    var progressPercent = if (it.value.goalUnit == Enumeration.GoalUnit.Steps.value) {
                        if (it.value.goal > 0) ((it.value.totalSteps * 100) / it.value.goal) else 0

                    } else {
                        if (it.value.calorieGoal > 0)
                            ((it.value.dailyCalConsumption * 100 * 1000) / it.value.calorieGoal).toInt()
                        else 0
                    }

                    // The percentage is padded to two digits: 0 becomes "00 %", 5 becomes "05 %"
                    // and 75 stays "75 %".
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

                    tableRows[it.index + 1] = PDFDocument.PDFTableRow(*contentRowCells) // add content row
                }

                pdfDocument!!.createTable(columnWidth, *tableRows) // add the created table data to PDF
            }
        }
    }

    /**
     * method used to add sleep details in pdf Notes
     */
    private fun addSleepMasterDetailsNew() {
        // Adds the sleep table with seven columns: date, total, deep, light and awake sleep, goal
        // percentage and manual flag.
        var fromDate: String
        var toDate: String
        try {
            fromDate = lblStartDate.text.toString()
            // The sleep query receives the YMDHMS dash form of the range ends.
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
            var sleepMeasurementArrangedList = mSleepDataHelper!!.selectSleepMeasurementsByUserIdDate(Constants.USER_ID, fromDate, toDate)
            if (sleepMeasurementArrangedList != null && sleepMeasurementArrangedList.isNotEmpty()) {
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

                tableRows[0] = PDFDocument.PDFTableRow(*headerRowCells) // add header row

                sleepMeasurementArrangedList.withIndex().forEach {
                    // Integer percentage of totalSleep against goalSleep, using 1 as the divisor
                    // when goalSleep is 0 so the division cannot fail. For example, 400 of 480
                    // gives 83.
                    var progressPercent = (it.value.totalSleep * 100) / (if (it.value.goalSleep == 0) 1 else it.value.goalSleep)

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

                    tableRows[it.index + 1] = PDFDocument.PDFTableRow(*contentRowCells) // add content row
                }

                pdfDocument!!.createTable(columnWidth, *tableRows) // add the created table data to PDF
            }
        }
    }

    /**
     * method written to create PDF document
     */
    private fun createPDF() {
        // Writes the document top to bottom: personal details, time period, counts, then one table
        // per ticked category in the order of exportCategoryData.
        try {
            // create new PDF document
            createPDFDocument()

            // add user details
            addUserDetailsNew()

            // add time period details
            addTimePeriodDetails()

            // add category details
            addSelectedCategoryDetails()

            // The continue statements stop a category from also being tested against the later
            // names, so each list entry adds at most one table.
            if (exportCategoryData != null && exportCategoryData.isNotEmpty()) {
                for (data in exportCategoryData) {
                    if (data!!.exportCategoryName == resources.getString(com.dalnenor.bleapi.R.string.Btn_Scale) && data.isCategorySelected) {
                        addScaleDetailsNew()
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

            // The email is only sent when every earlier step succeeded; any exception skips it,
            // is logged and is shown to the user as a failure.
            sendEmail(pdfDocument!!.pdfFile)
        } catch (exp: Exception) {
            // createPDF is run from ExportTask.doInBackground, so the failure message is posted
            // through runOnUiThread.
            log.error("$TAG createPDF - error : ${exp.message}")
            runOnUiThread { showError(resources.getString(R.string.ServerRequest_Msg_Failed)) }
        }
    }

    /**
     * Builds an ACTION_SEND intent of type message/rfc822. The subject comes from
     * DataExport_Subject, whose "[FirstName]" and "[LastName]" placeholders are filled in, and the
     * file is attached as a stream.
     */
    private fun sendEmail(filelocation: File?) {

        val intentShareFile = Intent(Intent.ACTION_SEND)
        intentShareFile.type = "message/rfc822"

        // When both names are null, a guest gets "Guest" in place of the placeholder pair. A
        // non-guest keeps the subject text with its placeholders unchanged.
        if (Constants.FIRST_NAME == null && Constants.LAST_NAME == null) {

            var mEmailSubject = resources.getString(com.dalnenor.bleapi.R.string.DataExport_Subject)
            if (Constants.IS_GUEST) {
                mEmailSubject = mEmailSubject.replace("[FirstName] [LastName]", "Guest")
            }
            intentShareFile.putExtra(Intent.EXTRA_SUBJECT, mEmailSubject)
        } else {
            var mEmailSubject = resources.getString(com.dalnenor.bleapi.R.string.DataExport_Subject)

            // When both names are empty strings and the user is a guest, the placeholder pair is
            // replaced with "Guest". If only one name is empty, the placeholders are replaced with
            // the names as they are.
            if (Constants.FIRST_NAME == "" && Constants.LAST_NAME == "" && Constants.IS_GUEST) {
                mEmailSubject = mEmailSubject.replace("[FirstName] [LastName]", "Guest")
                intentShareFile.putExtra(Intent.EXTRA_SUBJECT, mEmailSubject)
            } else {
                // Constants.FIRST_NAME or LAST_NAME can still be null here when only one of them
                // is null; a null name leaves a blank, as in the PDF's personal details.
                mEmailSubject =
                    mEmailSubject.replace("[FirstName]", Constants.FIRST_NAME ?: "").replace(
                        "[LastName]",
                        Constants.LAST_NAME ?: ""
                    )
            }
            intentShareFile.putExtra(Intent.EXTRA_SUBJECT,
                mEmailSubject)
        }

        // The message body is a fixed English sentence, not a string resource.
        intentShareFile.putExtra(Intent.EXTRA_TEXT, "Sent from my android")

        // FileProvider turns the file into a content Uri that the receiving app can read. The
        // authority must match a provider declared in the manifest, and a null file throws at the
        // !! before the chooser opens.
        val outputFileUri =
            FileProvider.getUriForFile(
                this,
                "de.elmetix.healthcoach.fileprovider", filelocation!!
            )

        intentShareFile.putExtra(Intent.EXTRA_STREAM, outputFileUri)
        // The chooser lets the user pick the app that sends the attachment.
        startActivity(Intent.createChooser(intentShareFile, "Email:"))
    }

    /**
     * Flag 1 parses the stored string with the date-only dash pattern and reprints it in
     * DATE_FORMAT. Any other flag parses it as a full date-time and prints only the time, in
     * 24-hour form when TIME_FORMAT starts with "24" and with an AM/PM marker otherwise.
     */
    private fun getDateTime(measureDetail: String,
                                dateTimeFlag: Int): String {

        return try {

            val f: SimpleDateFormat = if (dateTimeFlag == 1) {
                FORMATTER_HELPER.dfymdDash!!
            } else {
                FORMATTER_HELPER.dfymdhmsDash!!
            }

            val date = f.parse(measureDetail)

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
     * Cancels a running statistics task before the activity closes. The back button in the toolbar
     * also comes through here.
     */
    override fun finish() {
        checkCloseAsync(pdfExportStatisticsAsync)
        Constants.IS_NEW_TASK = true
        super.finish()
    }

    override fun onResume() {
        super.onResume()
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

    /**
     * Accepts null and tasks that are already cancelled. A failure while cancelling is logged and
     * not rethrown, so finish() can still go ahead.
     */
    private fun checkCloseAsync(shcThreading: SHCThreading<*, *, *>?) {
        try {
            if (shcThreading != null && !shcThreading.isSHCThreadingCancelled)
                shcThreading.cancelSHCThreading()
        } catch (ex: Exception) {
            log.error(TAG + " checkCloseAsync - error:" + ex.message + ", " + ex.cause)
        }

    }

    /**
     * All four categories start unticked. setInitialChecked ticks the ones that have data once the
     * list and adapter exist.
     */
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

        // Fills the shared list in a fixed order that later decides the section order in the
        // exports.
        addCategoryIntoArray(exportCategoryData)
        // The adapter receives the same list object, so checkbox changes and fetch results update
        // the data that the exports read.
        rvExportCategory!!.setHasFixedSize(true)
        rvExportCategory!!.layoutManager = LinearLayoutManager(this)
        exportCategoryAdapter =
            ExportCategoryAdapter(exportCategoryData, this)
        rvExportCategory!!.adapter = exportCategoryAdapter
    }

    /**
     * Appends without clearing, so a second call would list each category twice.
     */
    private fun addCategoryIntoArray(exportCategoryData: MutableList<ExportCategoryData>) {
        exportCategoryData.add(scaleExportCategoryData!!)
        exportCategoryData.add(bpExportCategoryData!!)
        exportCategoryData.add(activityExportCategoryData!!)
        exportCategoryData.add(sleepExportCategoryData!!)
    }

    private fun setInitialStartEndDate() {
        try {
            // setTime copies the milliseconds into each calendar, so moving the start back 30 days
            // leaves the end at now.
            val calendar = Date(System.currentTimeMillis())
            calEndDate!!.time = calendar
            calStartDate!!.time = calendar
            // The default range runs from 30 days ago to today, and both ends are shown in
            // DATE_FORMAT.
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

    /**
     * Converts the displayed range into two string forms. The T-separated form with fractional
     * seconds is used for the scale and blood pressure counts, and the YMDHMS dash form for the
     * activity and sleep counts.
     */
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

            // After a parse failure at least one converted string stays empty, which leads to the
            // "empty" branch below, and no category is pre-ticked.
            log.error(TAG + " --> unable to parse date - ", pe)
        }

        // All four strings must be non-empty before any count query runs.
        if (TextUtils.isEmpty(convertedStartDateWithMilisecond) || TextUtils.isEmpty(
                convertedEndDateWithMilisecond)
            || TextUtils.isEmpty(convertedStartDate) || TextUtils.isEmpty(convertedEndDate)) {
            log.info(TAG + " --> Start or End Date is empty")
        } else {
            fetchScaleData(convertedStartDateWithMilisecond, convertedEndDateWithMilisecond)

            fetchBloodpressureData(convertedStartDateWithMilisecond, convertedEndDateWithMilisecond)

            fetchActivityData(convertedStartDate, convertedEndDate)

            fetchSleepData(convertedStartDate, convertedEndDate)

            // The same list object is passed back, so this call mainly redraws the checkboxes with
            // the new selection flags.
            exportCategoryAdapter!!.updateCurrentArray(exportCategoryData)
        }
    }

    /**
     * Ticks the scale entry when getScaleCount finds at least one record in the range and unticks
     * it when it finds none. If the query throws, the flag keeps its previous value.
     */
    private fun fetchScaleData(startDate: String, endDate: String) {

        try {
            if (mMoreDataHelper!!.getScaleCount(startDate, endDate) > 0) {
                // contains and indexOf use reference equality here, so they find the exact object
                // stored in scaleExportCategoryData.
                if (exportCategoryData != null && exportCategoryData.size > 0 && exportCategoryData.contains(
                        scaleExportCategoryData)) {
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

    /**
     * Same rule as fetchScaleData, applied to the blood pressure count.
     */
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

    /**
     * Same rule, applied to the activity count returned by the MoreDataHelper instance.
     */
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

    /**
     * Same rule for sleep, but the count comes from a call on the MoreDataHelper type rather than
     * on the mMoreDataHelper instance.
     */
    private fun fetchSleepData(startDate: String, endDate: String) {

        try {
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

    /**
     * Writes the CSV in order: personal details, time period, the non-zero category counts, then
     * one section per ticked category in list order. The file is shared once the writer is closed.
     */
    private fun createCSV() {
        // Recreates an empty HealthCoachApp_DataExport.csv in the external cache directory.
        val file = generateFile(false)
        try {
            // FileWriter uses the platform default character set for the exported text.
            val fw = FileWriter(file)
            var dataList = CSVWriterDemo(fw)

            addUserDetailsCSV(dataList)

            addDateCSV(dataList)

            columnDataCSV(dataList)

            // The if/else chain runs at most one section writer for each list entry, chosen by its
            // display name.
            if (exportCategoryData != null && exportCategoryData.size > 0) {

                for (data in exportCategoryData) {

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

            // The rows are flushed and the file closed before the chooser is started, so the
            // attachment is complete. Any exception thrown by the section writers skips both close
            // and sendEmail, and the writer is left open.
            dataList.flush()
            // Closing the CSVWriterDemo happens before sendEmail, so the shared file is complete.
            dataList.close()
            sendEmail(file)
        } catch (details: Exception) {
            // A CSV failure is only logged, and the user gets no message. The PDF path, by
            // contrast, shows ServerRequest_Msg_Failed.
            log.error(TAG + " createCSV - error:" + Log.getStackTraceString(details))
        }

    }

    /**
     * Returns the file object even when an IOException was logged, so sendEmail may receive a path
     * that was not created.
     */
    private fun generateFile(isPdf: Boolean): File? {
        var file: File? = null
        try {
            // The name depends on isPdf. Only the CSV path in this class calls this method.
            val myFile = File(externalCacheDir, if (isPdf) "HealthCoachApp_DataExport.pdf" else "HealthCoachApp_DataExport.csv")
            file = myFile

            myFile.getParentFile()?.mkdirs()
            // An existing file is deleted first, so rows from an earlier export cannot remain at
            // its end.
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
     * Collects the rows in a list and writes them in one writeAll call: the export title, a blank
     * row, the personal-info heading, a blank row, five label/value pairs and a closing blank row.
     */
    private fun addUserDetailsCSV(csvWriter: CSVWriterDemo) {
        var string: Array<String>
        val personalInfoDetailsCSV: MutableList<Array<String>> = mutableListOf()
        string = arrayOf("" + resources.getString(R.string.export_details))
        personalInfoDetailsCSV.add(string)
        // An empty array is added as a separator row between blocks.
        personalInfoDetailsCSV.add(arrayOf())
        string = arrayOf("" + resources.getString(R.string.DataExport_PDF_PersonalInfoHeader))
        personalInfoDetailsCSV.add(string)
        personalInfoDetailsCSV.add(arrayOf())
        var gender: String
        // As in the PDF, any gender other than the Male value is written as female.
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
            // The birth date has to match the same pattern as in the PDF. On failure it stays null
            // and the value cell is empty.
            birthDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash()!!.parse(Constants.DOB)
        } catch (e: ParseException) {
            log.error("addUserDetails() - ", e)
            birthDate = null
        } catch (e: Exception) {
            log.error("addUserDetails() - ", e)
            birthDate = null
        }

        // A null name gives an empty second cell, so each label row always has two cells.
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

        // Only "Imperial" writes feet and inches. Any other format writes centimetres.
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

        personalInfoDetailsCSV.add(arrayOf <String>())
        try {
            // A write failure is logged and not rethrown, so the following sections are still
            // attempted.
            csvWriter.writeAll(personalInfoDetailsCSV)
        } catch (e: Exception) {
            log.error("addUserDetailsCSV() - ", e)
        }
    }

    /**
     * Writes the time-period heading, a blank row, the from and to dates exactly as displayed, and
     * a closing blank row.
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
     * Writes one count row per ticked category. Unlike the PDF, a category with a count of 0 gets
     * no row.
     */
    private fun columnDataCSV(csvWriter: CSVWriterDemo) {
        // Always false here and passed as the last argument of each formatting and parsing call.
        var IsAM: Boolean
        var string: Array<String>
        val selectedCategoryDetailsCSV: MutableList<Array<String>> = mutableListOf()
        string = arrayOf("" + resources.getString(R.string.exportData_lbl_SelectedCategories))
        selectedCategoryDetailsCSV.add(string)
        selectedCategoryDetailsCSV.add(arrayOf <String>())
        var startDate: Date
        var endDate: Date
        var tmpDateForm: String?
        var tmpStartStr: String?
        var tmpEndDate: String?
        IsAM = false
        val selStartDate = lblStartDate.text.toString()
        val selEndDate = lblEndDate.text.toString()
        try {
            // The parsed Date objects are kept, because the activity and sleep counts below format
            // them again in the YMDHMS dash form.
            startDate = Constants.getDateStringToDateFormationParse(
                selStartDate,
                com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT,
                false
            )
            
            // Scale and blood pressure counts use the T-separated form with fractional seconds,
            // matching setInitialChecked.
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
        if (exportCategoryData.size > 0) {
            for (data in exportCategoryData) {
                if (data.exportCategoryName == "" + resources.getString(R.string.Btn_Scale)
                    && data.isCategorySelected
                ) {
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
                        // The activity count is called on the ActivitySensorDataHelper type with
                        // the YMDHMS dash range.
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

                        // The sleep count is called on the SleepDataHelper type with the same
                        // YMDHMS dash range.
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
            // The count block is written once, after the loop, even when it holds only the heading
            // and a blank row.
            csvWriter.writeAll(selectedCategoryDetailsCSV)
        } catch (e: Exception) {
            log.error("columnDataCSV() - ", e)
        }
    }

    // Adds the scale measurements between the start date and the end date
    // as a section of the CSV export
    private fun addScaleDetailsCSV(csvWriter: CSVWriterDemo) {
        // Adds a blank row, the scale heading, a nine-column header and one row per measurement.
        // Nothing is written when the query returns no rows.
        val list: MutableList<Array<String?>> = ArrayList()

        val startDate = lblStartDate.text.toString()
        val endDate = lblEndDate.text.toString()

        try {

            var startDated: String? = ""
            var endDated: String? = ""
            try {

                // The scale query receives the date-only YMD dash form, as in the PDF table.
                startDated = Constants.getDateFormatting(Constants.getDateStringToDateFormationParse(startDate, DATE_FORMAT, false), FORMATTER_HELPER.DF_YMD_DASH,false)
                endDated = Constants.getDateFormatting(Constants.getDateStringToDateFormationParse(endDate, DATE_FORMAT, false), FORMATTER_HELPER.DF_YMD_DASH,false)
            } catch (mEX: ParseException) {
                val date = Date()
                val date2 = Date()
                startDated = Constants.getDateFormatting(date, FORMATTER_HELPER.DF_YMD_DASH,false)
                endDated = Constants.getDateFormatting(date2, FORMATTER_HELPER.DF_YMD_DASH,false)
                log.error("$TAG --> unable to parse date - addScaleDetailsCSV: Error: ", mEX)

            }

            if (mMoreDataHelper != null) {
                val scaleMeasurementList = mMoreDataHelper?.getScaleMeasurementListDate(startDated, endDated)
                if (scaleMeasurementList != null && scaleMeasurementList.size > 0) {
                    list.add(arrayOfNulls(0))
                    list.add(arrayOf(this.resources.getString(R.string.Btn_Scale)))
                    // The weight header uses lb only for "Imperial". The water, muscle and bone
                    // labels come from other resources than the PDF header.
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

                        // The manual and non-manual branches build the same row except for the
                        // last cell, which is Yes or No.
                        if (scaleModel.isAddedManually) {
                            // measurementTime feeds both the date and the time cells. getDateTime
                            // with flag 1 and flag 0 extracts each part.
                            val scaleDatetime: String = scaleModel.measurementTime

                            if (METRIC_FORMAT == "Imperial") {
                                val boneMassPound = scaleModel.boneMassPound.toDouble()
                                val s: String = getEmptyDataDouble(
                                    boneMassPound,
                                    FORMATTER_HELPER.decimalFormatZero!!.format(
                                        scaleModel.boneMassPound
                                    )
                                )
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

                            // Weight is not passed through getEmptyDataDouble, so 0 is written as
                            // a formatted number, not "-".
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

                    try {
                        // The whole scale section is written in one call, after every row has been
                        // built.
                        csvWriter.writeAll(list)
                    } catch (e: Exception) {
                        log.error("addScaleDetailsCSV() - ", e)
                    }
                }
            }

        } catch (e: Exception) {
            // Catches anything thrown while querying or building rows, and leaves the section out.
            log.error("$TAG --> unable to parse date - addScaleDetailsCSV: ", e)

        }

    }

    // Values that are not positive are exported as "-"
    fun getEmptyDataDouble(stData: Double, strformat: String): String {
        return if (stData > 0) strformat else "-"
    }

    /**
     * Like getEmptyDataDouble but for Int values. Callers build the text before the check, so 0
     * gives "-" and 72 gives "72".
     */
    fun getEmptyDataInt(stData: Int, strformat: String): String {
        return if (stData > 0) strformat else "-"
    }

    /**
     * 0 gives the No label and any other value gives Yes. The blood pressure CSV also uses it for
     * the heart-rhythm column, so a rhythm of 1 is written as Yes.
     */
    fun getisAddedManuallyData(stData: Int): String {
        return if (stData == 0) this.resources.getString(R.string.btn_No) else this.resources.getString(R.string.btn_Yes)
    }

    /**
     * Writes a blank row, the heading, an eight-column header (the WHO column is left out) and the
     * readings, then a blank row and the mean-arterial-pressure note.
     */
    private fun addBloodPressureDetailsCSV(csvWrite: CSVWriterDemo) {
        val line = ArrayList<Array<String?>>()
        val mStartDate = lblStartDate.text.toString()
        val mEndDate = lblEndDate.text.toString()
        try {
            var startDate: String
            var endDate: String
            try {
                // The blood pressure query receives the date-only YMD dash form.
                val mDateStart: Date = Constants.getDateStringToDateFormationParse(mStartDate, DATE_FORMAT, false)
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

            if (mMoreDataHelper != null) {
                val tableName: List<BPMeasurements>? =
                    mMoreDataHelper!!.getBloodPressureMeasurementListStartDate(startDate, endDate)
                // A null result and an empty result both leave the section out.
                if (tableName != null) {
                    if (tableName!!.size > 0) {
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
                        for (item: BPMeasurements in tableName!!) {
                            // Prints each reading's manual flag to standard output while the rows
                            // are built.
                            println("Is Added Mannually : " + item.isIsAddedManually())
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
                        // The note row follows the readings, as in the PDF.
                        line.add(arrayOfNulls(0))
                        line.add(arrayOf(resources.getString(R.string.DataExport_PDF_MAD_String)))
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
     * Writes a blank row, the activity heading, a seven-column header with a calories column the
     * PDF lacks, and one row per record.
     */
    private fun addActivitySensorDetailsCsv(csvWrite: CSVWriterDemo) {
        val line = ArrayList<Array<String?>>()
        val mStartDate = lblStartDate.text.toString()
        val mEndDate = lblEndDate.text.toString()
        try {
            var startDate: String
            var endDate: String
            try {
                // The activity query receives the YMDHMS dash form.
                val mDateStart: Date = Constants.getDateStringToDateFormationParse(mStartDate, DATE_FORMAT, false)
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
                        // Stays "00 %" when the computed percentage is 0.
                        var achived = "00 %"
                        // A positive deviceId marks a record as recorded by a device, and its row
                        // ends in No.
                        if (item.getDeviceId() > 0) {

                            val distance: Double =
                                if (Constants.METRIC_FORMAT == "Metric") item.getTotalDistanceKm() else item.getTotalDistanceMiles()

                            // Seconds are divided by 60, so 5400 becomes 90 minutes before
                            // formatting.
                            val timeStartTime = (item.getTotalDuration() / 60).toString()
                            var activeGoal = 0
                            if (item.getGoalUnit() == Enumeration.GoalUnit.Steps.getValue()) {
                                // With a step goal the percentage is integer steps times 100 over
                                // the goal, so 4500 of 10000 gives 45.
                                activeGoal = if (item.getGoal() > 0) {
                                    (item.getTotalSteps() * 100) / item.getGoal()
                                } else {
                                    0
                                }
                            } else {
                                // Consumption is kept in thousands of kilocalories, as in the PDF;
                                // the quotient is truncated by toInt, e.g. 1.2345 of 2000 gives 61.
                                activeGoal = if (item.getCalorieGoal() > 0) {
                                    ((item.getDailyCalConsumption() * 100 * 1000) / item.getCalorieGoal()).toInt()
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
                                    (item.getDailyCalConsumption() * 1000).toString(),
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
                                    ((item.getDailyCalConsumption() * 100 * 1000) / item.getCalorieGoal()).toInt()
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
                                    (item.getDailyCalConsumption() * 1000).roundToLong().toDouble()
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
                    // Write errors are logged and the rest of the CSV is still attempted.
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

    /**
     * Wraps createPDF. The progress dialog is shown before the work starts and dismissed after it
     * returns.
     */
    private inner class ExportTask : SHCThreading<Void?, Void?, Void?>() {
        override fun onPreExecute() {
            // The dialog is created once and kept in the field. It is shown only when it is
            // neither visible nor already added, which prevents a second show of the same
            // fragment.
            if (shcProgressDialog == null) shcProgressDialog = SHCProgressDialog()
            if (!shcProgressDialog!!.isVisible && !shcProgressDialog!!.isAdded) {
                shcProgressDialog!!.setMessage(getString(com.dalnenor.bleapi.R.string.login_dialog_desc))
                // Not cancelable, so the user cannot dismiss it while the PDF is being built.
                shcProgressDialog!!.isCancelable = false
                shcProgressDialog!!.show(supportFragmentManager, TAG, true)
            }
        }

        override fun onPostExecute(aVoid: Void?) {
            // Dismissed only while it is visible, so a dialog that is not on screen is left as it
            // is.
            if (shcProgressDialog != null && shcProgressDialog!!.isVisible) {
                shcProgressDialog!!.dismiss()
            }
        }

        override fun doInBackground(vararg voids: Void?): Void? {
            // createPDF handles its own exceptions, so this step always returns null.
            createPDF()
            return null
        }
    }

    /**
     * Writes a blank row, the sleep heading, a seven-column header and one row per night, with
     * durations converted from minutes.
     */
    private fun addSleepMasterDetailsCSV(csvWriter: CSVWriterDemo) {
        val data = ArrayList<Array<String?>>()
        var strStartDate = lblStartDate.text.toString()
        var strEndDate = lblEndDate.text.toString()
        try {
            var date: Date? = null
            var date1: Date? = null
            try {
                // Both Date values are kept nullable, and the range strings are overwritten with
                // the YMDHMS dash form.
                date = Constants.getDateStringToDateFormationParse(strStartDate, DATE_FORMAT, false)
                strStartDate = Constants.getDateFormatting(date, FORMATTER_HELPER.dF_YMDHMS_DASH, false)
                date1 = Constants.getDateStringToDateFormationParse(strEndDate, DATE_FORMAT, false)
                strEndDate = Constants.getDateFormatting(date1, FORMATTER_HELPER.dF_YMDHMS_DASH, false)
            } catch (e: ParseException) {
                date = Date()
                date1 = Date()
                strStartDate = Constants.getDateFormatting(date, FORMATTER_HELPER.dF_YMDHMS_DASH, false)
                strEndDate = Constants.getDateFormatting(date1, FORMATTER_HELPER.dF_YMDHMS_DASH, false)
                log.error("$TAG --> unable to parse date - addSleepMasterDetailsCSV: Error: ", e)
            }
            if (mSleepDataHelper != null) {
                // The sleep query is filtered by Constants.USER_ID and the converted range.
                val detailsArrlst = mSleepDataHelper!!.selectSleepMeasurementsByUserIdDate(Constants.USER_ID, strStartDate, strEndDate)
                if (detailsArrlst != null && detailsArrlst.size > 0) {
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
                            // goalSleep of 0 gives 0, which is written as "00 %".
                            var achieved = if (sleepMeasurementsDetails.goalSleep != 0) sleepMeasurementsDetails.totalSleep * 100 / sleepMeasurementsDetails.goalSleep else 0
                            var value: String
                            if (achieved != 0) {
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
                            var value: String
                            // Same truncated percentage as the manual branch. A goal of 0 gives 0,
                            // which is written as "00 %".
                            val achieved = if (sleepMeasurementsDetails.goalSleep != 0) sleepMeasurementsDetails.totalSleep * 100 / sleepMeasurementsDetails.goalSleep else 0
                            if (achieved != 0) {
                                value = if (achieved < 10) {
                                    "0" + achieved + " %"
                                } else {
                                    achieved.toString() + " %"
                                }
                            } else {
                                value = "00 %"
                            }
                            // The rows of this branch end in No, while manual rows end in Yes.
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
                    try {
                        // The section is written only after every night has been converted.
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
                // The time-of-day fields of calStartEndCheck are left as they are. Only year,
                // month and day change before the comparison.
                calStartEndCheck!![Calendar.YEAR] = year
                calStartEndCheck!![Calendar.MONTH] = monthOfYear
                calStartEndCheck!![Calendar.DAY_OF_MONTH] = dayOfMonth
                if (calStartEndCheck!!.timeInMillis <= calEndDate!!.timeInMillis) {
                    calStartDate!![Calendar.YEAR] = year
                    calStartDate!![Calendar.MONTH] = monthOfYear
                    calStartDate!![Calendar.DAY_OF_MONTH] = dayOfMonth
                    setDateOnView(calStartDate!!, FORMATTER_HELPER.dateFormat!!, lblStartDate, year, monthOfYear, dayOfMonth)
                } else {
                    Toast.makeText(this@Export, com.dalnenor.bleapi.R.string.export_toast_msg, Toast.LENGTH_SHORT).show()
                }
            } else {
                // Used when either calendar is null, so no range check is made.
                setDateOnView(calStartDate!!, FORMATTER_HELPER.dateFormat!!, lblStartDate, year, monthOfYear, dayOfMonth)
            }
        }, false)
    }

    /**
     * Mirrors dateStart for the end date: the picked day is accepted only when calStartDate is not
     * later than it.
     */
    fun dateEnd(lblEndDate: SHCEditText) {
        calEndDate = showDatePicker(lblEndDate, FORMATTER_HELPER.dateFormat!!, "start", { year, monthOfYear, dayOfMonth ->
            if (calStartDate != null && calEndDate != null) {
                calStartEndCheck!![Calendar.YEAR] = year
                calStartEndCheck!![Calendar.MONTH] = monthOfYear
                calStartEndCheck!![Calendar.DAY_OF_MONTH] = dayOfMonth
                // A day equal to the start day passes this test, so a one-day range is allowed.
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
        // A band is reached only when both values are below its limits. For example, 125/82 gives
        // 1 and 145/85 gives 3.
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
        // The level is mapped to an icon, then redrawn at a fixed size for the table cell.
        val info = addPDFImageCellbloodpressure(status)
        return getIconWHO(info)
    }

    /**
     * Draws the icon into a 10 by 10 ARGB bitmap, stretching it to those bounds, and wraps the
     * bitmap for use as a table image.
     */
    private fun getIconWHO(icon: Drawable): BitmapDrawable? {
        var bitmapOrg: Bitmap? = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmapOrg!!)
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
            0, 1 -> icon = ResourcesCompat.getDrawable(resources, R.drawable.icon_who_green, null)!!
            2 -> icon = ResourcesCompat.getDrawable(resources, R.drawable.icon_who_green, null)!!
            3 -> icon = ResourcesCompat.getDrawable(resources, R.drawable.icon_who_yellow, null)!!
            4 -> icon = ResourcesCompat.getDrawable(resources, R.drawable.icon_who_yellow, null)!!
            5 -> icon = ResourcesCompat.getDrawable(resources, R.drawable.icon_who_red, null)!!
            else -> icon = ResourcesCompat.getDrawable(resources, R.drawable.icon_who_red, null)!!
        }
        return icon
    }
    /**
     * Looks up the row's views once. The item_list_export layout must contain these four ids, or
     * the casts fail.
     */
    private class ExportCategoryViewHolder(var view: View) : RecyclerView.ViewHolder(
        view
    ) {
        var tvListExportCategory: SHCTextView =
            itemView.findViewById<View>(R.id.tvListExportCategory) as SHCTextView
        var chkListExportCategory: SHCCheckBox =
            itemView.findViewById<View>(R.id.chkListExportCategory) as SHCCheckBox
        var ivListExportCategory: ImageView = itemView.findViewById<View>(
            R.id.ivListExportCategory
        ) as ImageView
        var vwDivider: View = itemView.findViewById(R.id.vwDivider)
    }

    /**
     * Counts a PDF export for Constants.USER_ID on today's date, but only while the current date
     * lies within the period returned by getPdfExportStatisticsDate.
     */
    inner class PdfExportStatisticsAsync(var context: Context) :
        SHCThreading<Void?, Void?, Void?>() {
        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: Void?): Void? {
            try {
                val pdfExportStatisticsDate =
                    AccessToken().getPdfExportStatisticsDate(context)
                // Both period bounds must be non-empty. Otherwise the task only logs. A shorter
                // array or a parse failure ends in the catch below.
                if (!TextUtils.isEmpty(pdfExportStatisticsDate[0]) && !TextUtils.isEmpty(
                        pdfExportStatisticsDate[1]
                    )
                ) {
                    // The from and to bounds are parsed with the dfymdhmsDash pattern.
                    var dfymdhmsDash =
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash()!!
                    val fromDate = dfymdhmsDash.parse(pdfExportStatisticsDate[0])
                    dfymdhmsDash =
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash()!!
                    val toDate = dfymdhmsDash.parse(pdfExportStatisticsDate[1])
                    val currentDate = Date()
                    // Exports are only counted while the current date lies within the statistics period
                    if (fromDate.compareTo(currentDate) <= 0 && toDate.compareTo(currentDate) >= 0) {
                        // The compareTo tests include both bounds, so an export exactly at the
                        // start or end of the period is counted.
                        val dataHelper = PdfExportStatisticsDataHelper(context)
                        val pdfExportStatistics = dataHelper.getPdfExportStatistics(currentDate)
                        // An existing row for today is updated, and a new row is inserted when
                        // none exists.
                        if (pdfExportStatistics != null) {
                            dataHelper.updateDayExportCount(
                                pdfExportStatistics,
                                Constants.USER_ID,
                                currentDate
                            )
                        } else {
                            dataHelper.insertDayExportCount(Constants.USER_ID, currentDate)
                        }
                    } else {
                        dfymdhmsDash =
                            com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash()!!
                        log.info(
                            TAG + " PdfExportStatisticsAsync - current date (" + dfymdhmsDash.format(
                                currentDate
                            ) + ") pdfExportStatisticsDates not fall (" + pdfExportStatisticsDate.contentToString() + ")"
                        )
                    }
                } else {
                    log.info(TAG + " PdfExportStatisticsAsync - pdfExportStatisticsDates is empty")
                }
            } catch (e: Exception) {
                // Any failure is logged, so the export itself is not affected by the counter.
                log.error(
                    TAG + " PdfExportStatisticsAsync - doInBackground error:" + e.message + ", " + e.cause
                )
            }
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
        }
    }

    /**
     * A plain class without its own equals, so two items with the same fields are still different
     * list entries.
     */
    private class ExportCategoryData(
        var exportCategoryIcon: Int,
        var exportCategoryName: String,
        var isCategorySelected: Boolean
    )

    /**
     * list is nullable, but getItemCount and onBindViewHolder dereference it with !!, so it must
     * be set before the RecyclerView asks for items.
     */
    private inner class ExportCategoryAdapter(
        var list: List<ExportCategoryData>?,
        var context: Context
    ) : RecyclerView.Adapter<ExportCategoryViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ExportCategoryViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(
                R.layout.item_list_export,
                parent,
                false
            )
            return ExportCategoryViewHolder(
                v
            )
        }

        override fun onBindViewHolder(
            viewHolder: ExportCategoryViewHolder,
            @SuppressLint("RecyclerView") position: Int
        ) {
            // The position is captured at bind time, and the checkbox listener below writes to
            // this index later.
            val adapterPosition = viewHolder.adapterPosition
            val exportCategoryData = list!![adapterPosition]

            //region - vwDivider

            if (adapterPosition > 0) {
                viewHolder.vwDivider.visibility = View.VISIBLE
            } else {
                viewHolder.vwDivider.visibility = View.GONE
            }

            // endregion

            // region - tvListExportCategory

            viewHolder.tvListExportCategory.text = exportCategoryData.exportCategoryName

            // endregion

            // region - ivListExportCategory

            viewHolder.ivListExportCategory.setImageResource(exportCategoryData.exportCategoryIcon)

            // endregion

            // region - chkListExportCategory

            viewHolder.chkListExportCategory.isChecked = exportCategoryData.isCategorySelected
            // The item is stored in the checkbox tag, so the click listener changes the object
            // this row was bound to.
            viewHolder.chkListExportCategory.tag = exportCategoryData
            // Re-registered on every bind so it refers to the current item. A tap on the row view
            // is forwarded here through performClick, and the checkbox state is written to both
            // the tagged item and list at the captured position.
            viewHolder.chkListExportCategory.setOnClickListener { view ->
                val chkListExportCategory = view as SHCCheckBox
                val exportCategoryData1 = chkListExportCategory.tag as ExportCategoryData
                exportCategoryData1.isCategorySelected = chkListExportCategory.isChecked
                list!![adapterPosition].isCategorySelected =
                    chkListExportCategory.isChecked
            }

            // endregion

            // region - view

            viewHolder.view.setOnClickListener { viewHolder.chkListExportCategory.performClick() }

            // endregion
        }

        /**
         * Throws if list has been set to null.
         */
        override fun getItemCount(): Int {
            return list!!.size
        }

        /**
         * Replaces the list and redraws every row, so the checkboxes show the current
         * isCategorySelected values.
         */
        fun updateCurrentArray(updatedList: List<ExportCategoryData>?) {
            list = updatedList
            notifyDataSetChanged()
        }
    }
}
