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

class Export : BaseActivity() {

    private lateinit var utilities: Utilities
    private lateinit var mMoreDataHelper: MoreDataHelper
    private lateinit var mActivitySensorDataHelper: ActivitySensorDataHelper
    private lateinit var mSleepDataHelper: SleepDataHelper
    private val TAG = "Export"
    private val log = LoggerFactory.getLogger(Export::class.java)
    private lateinit var toolbar: Toolbar

    //fonts
    private var typefaceFreeSans: Typeface? = null
    private var typefaceFreeSansBold: Typeface? = null

    private lateinit var lblStartDate: SHCEditText
    private lateinit var lblEndDate: SHCEditText
    private lateinit var calStartDate: Calendar
    private lateinit var calEndDate: Calendar
    private lateinit var calStartEndCheck: Calendar
    private lateinit var rvExportCategory: RecyclerView
    private var exportCategoryAdapter: Export.ExportCategoryAdapter? = null
    private val exportCategoryData: MutableList<ExportCategoryData> = ArrayList()
    private var activityExportCategoryData: Export.ExportCategoryData? = null
    private var bpExportCategoryData: Export.ExportCategoryData? = null
    private var sleepExportCategoryData: Export.ExportCategoryData? = null
    private var scaleExportCategoryData: Export.ExportCategoryData? = null
    private var exportDocumentType = 0
    private var shcProgressDialog: SHCProgressDialog? = null
    private var pdfExportStatisticsAsync: Export.PdfExportStatisticsAsync? = null
    private var pdfDocument: PDFDocument? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_export)
        displayToolbar()
        //Only for Assigning Variable
        this.utilities = Utilities()
        this.mMoreDataHelper = MoreDataHelper()
        mActivitySensorDataHelper = ActivitySensorDataHelper(this)
        this.mSleepDataHelper = SleepDataHelper(this)
        this.typefaceFreeSans = Typeface.createFromAsset(assets, "fonts/FreeSans.ttf")
        this.typefaceFreeSansBold = Typeface.createFromAsset(assets, "fonts/FreeSansBold.ttf")
        val btnEXPORT = findViewById<SHCButton>(R.id.btnExport)
        lblStartDate = findViewById<SHCEditText>(R.id.lbl_StartDate)
        lblEndDate = findViewById<SHCEditText>(R.id.lbl_EndDate)
        // Each calendar comes from its own Constants.getCalendar() call.
        calStartDate = Constants.getCalendar()
        calEndDate = Constants.getCalendar()
        calStartEndCheck = Constants.getCalendar()
        val rbDocumentTypePdf = findViewById<SHCRadioButton>(R.id.rbExportDocumentTypePdf)
        val rgExportDocumentType = findViewById<RadioGroup>(R.id.rgExportDocumentType)
        rvExportCategory = findViewById<RecyclerView>(R.id.rvExportCategory)
        // Order matters: the start and end dates are set before the categories are prepared and
        // the initial checks are applied.
        setInitialStartEndDate()
        prepareExportCategory()
        setInitialChecked()

        /* document type check change listener */
        rgExportDocumentType.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                when (checkedId) {
                    // Codes the listener keeps: 1 means PDF and 2 means CSV; any other checked id
                    // leaves the previous value.
                    R.id.rbExportDocumentTypeCsv -> exportDocumentType = 2
                    R.id.rbExportDocumentTypePdf -> exportDocumentType = 1
                }
            }
        })

        /* default check pdf file type*/
        rbDocumentTypePdf.setChecked(true)

        lblStartDate.setOnClickListener {
            dateStart(lblStartDate)
        }

        lblEndDate.setOnClickListener {
            dateEnd(lblEndDate)
        }

        ///To set on click event on btnEXPORT
        btnEXPORT.setOnClickListener {
            // exportDocumentType stays 0 until the radio group reports a checked button, so an
            // export click is only logged and ignored while no type is selected.
            if (exportDocumentType > 0) {
                // Both PDF and CSV export need a connection; without one only the no-internet
                // warning is shown and nothing is started.
                if (haveInternet(false)) {
                    try {
                        if (exportDocumentType == 1) {
                            log.info(TAG + " ExportTask for UserId:" + Constants.USER_ID + (if (typefaceFreeSans != null) "" else "," + " typefaceFreeSans is null") + if (typefaceFreeSansBold != null) "" else "," + " typefaceFreeSansBold is null")
                            // Any running statistics task is handed to checkCloseAsync before a
                            // new one replaces the reference, so repeated clicks do not leave the
                            // old task referenced here.
                            checkCloseAsync(pdfExportStatisticsAsync)
                            pdfExportStatisticsAsync = PdfExportStatisticsAsync(this)
                            // The statistics task and ExportTask are started one after the other
                            // on the same click; both run for a single PDF export request.
                            pdfExportStatisticsAsync!!.execute()
                            ExportTask().execute()
                        } else {
                            createCSV()
                        }
                    } catch (e: Exception) {
                        log.error(TAG + " ExportTask : " + e.message)
                    }
                } else {
                    showError(resources.getString(Warning_NoInternet))
                }
            } else {
                log.info(TAG + " ExportTask : " + "exportDocumentType is: " + exportDocumentType)
            }
        }
        // The locale is applied at the end of onCreate with the current language, separator and
        // meridian strings.
        com.obbetia.connect.healthmanager.helperclasses.Constants.SHC_LOCALE!!.setLocale(Constants.LANGUAGE, this, Utilities.getSeparator(this), Utilities.getStringMeridian(this))
    }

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
        val title = resources.getString(menu_lbl_ExportData)
        toolbarManagement.showToolbar(this, toolbar, true, true, true, title, false, false, toolBarClickCallBack)
    }

    /**
     * Builds a new PDFDocument on each call, replacing any earlier one; every add method below
     * dereferences pdfDocument with !!, so this must run first.
     */
    private fun createPDFDocument() {
        pdfDocument = PDFDocument(this, TAG, typefaceFreeSans, typefaceFreeSansBold)
        pdfDocument!!.setLineHeight(getResources().getInteger(R.integer.pdf_title_textSize))
        pdfDocument!!.setParagraphTextSize(getResources().getInteger(R.integer.pdf_title_textSize))
        // Margins are 40 and 80 units in PDFDocument's own coordinate system; the page is A4 sized
        // from PDFDocument.PDF_A4.
        pdfDocument!!.setMargin(40f, 80f)
        // The header is registered with -1 as its first argument, before the page is created.
        pdfDocument!!.setHeaderOfPage(-1, resources.getString(app_name), resources.getString(export_details))
        pdfDocument!!.createPdfPage(PDFDocument.PDF_A4.width.toInt(), PDFDocument.PDF_A4.height.toInt(), 1, "HealthCoachApp_DataExport.pdf", this)

    }

    /*
      * Set personal details
      * */
    private fun addUserDetailsNew() {
        pdfDocument!!.addEmptyLine(1)
        var strUserHeader = resources.getString(DataExport_PDF_PersonalInfoHeader)
        var textSize = getResources().getInteger(R.integer.pdf_title_textSize)
        pdfDocument!!.addParagraph(strUserHeader, textSize, pdfDocument!!.getTypefaceParagraphTextBold())

        pdfDocument!!.addEmptyLine(1)
        var strGender: String
        // Any gender value other than Male prints the female label.
        strGender = if (Constants.Gender == Enumeration.Gender.Male.gender) {
            // Male
            resources.getString(PersonalInfo_Segment_Male)
        } else {
            //Female
            resources.getString(PersonalInfo_Segment_Female)
        }
        var convrtedDOB: Date? = null
        try {
            // An empty DOB is only logged; the parse is still attempted, and a failure is caught
            // below so the birth date line is printed blank.
            if (TextUtils.isEmpty(Constants.DOB)) {
                log.info(TAG + "addUserDetails DOB is null or empty")
            }
            // DOB is parsed with the dash year-month-day time pattern and later reprinted with the
            // general dateFormat.
            convrtedDOB = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dfymdthmssDash!!.parse(Constants.DOB) as Date
        } catch (e: ParseException) {
            log.error("addUserDetails() - ", e)
        } catch (e: Exception) {
            log.error("addUserDetails() - ", e)
        }
        // A null first or last name still prints the label followed by " : ", so the layout of the
        // personal details block stays the same.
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
        pdfDocument!!.addParagraph(resources.getString(PersonalInfo_Lbl_BirthDate) + " : " + if (convrtedDOB != null) com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dateFormat!!.format(convrtedDOB) else "")
        pdfDocument!!.addParagraph(resources.getString(PersonalInfo_Lbl_Gender) + " : " + strGender)
        // Only the exact string "Imperial" selects feet and inches, for example 5' 11''; any other
        // value prints HeightCM followed by " cm".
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
        pdfDocument!!.addEmptyLine(1)
        pdfDocument!!.addParagraph(resources.getString(exportData_lbl_timePeriod), resources.getInteger(R.integer.pdf_title_textSize), pdfDocument!!.getTypefaceParagraphTextBold())
        pdfDocument!!.addEmptyLine(1)
        // The period is taken from the text shown in the date fields, not from calStartDate and
        // calEndDate, so it appears exactly as displayed.
        pdfDocument!!.addParagraph(resources.getString(exportData_lbl_from) + " : " + lblStartDate.getText())
        pdfDocument!!.addParagraph(resources.getString(exportData_lbl_to) + " : " + lblEndDate.getText())
    }


}
