/*
 * Runs one screen that either adds a manual blood pressure reading or edits or deletes a stored
 * one, chosen by the "isUpdatedRecord" and "id" intent extras. onCreate finds the views, seeds the
 * medication list, loads the stored row or fills defaults, and builds the toolbar, in that order.
 * Picker dialogs and the date and time callbacks write straight into the text fields, which hold
 * the only copy of the edited values until saving. Save and delete both run UserOperationTask,
 * whose background step calls insertRecords or updateRecords, or the delete helpers, and whose
 * post step writes medication references in edit mode, returns a result intent and finishes. The
 * fields medicationData, arrMedicationList, bloodPressureMeasurementId and insertOrUpdateDataCount
 * carry state between these steps.
 */
package com.cydezo.deviceClass.bloodPressure

import android.content.ContentValues
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar

import com.obbetia.connect.healthmanager.core.controls.OnDateCancelListener
import com.obbetia.connect.healthmanager.core.controls.OnDateSetListener
import com.obbetia.connect.healthmanager.core.controls.OnTimeSetListener
import com.obbetia.connect.healthmanager.core.json.BPMeasurements
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.Medication
import com.obbetia.connect.healthmanager.helperclasses.Constants
import com.google.gson.Gson
import com.cydezo.common.utility.Utilities
import com.cydezo.common.utility.extendedControls.BottomSheetDeleteMeasurement
import com.cydezo.common.utility.extendedControls.CommonNumberPickerDialog
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.common.utility.extendedControls.SHCInformationDialog
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.SHCTextView
import com.cydezo.common.utility.extendedControls.SHCThreading
import com.cydezo.common.utility.extendedControls.SpannableEditTextMedication
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.cydezo.medication.MedicationInfoList
import com.cydezo.models.CommonPickerListenerModel

import de.elmetix.healthcoach.R

import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class BloodPressureAddUpdateDataActivity: BaseActivity(), View.OnClickListener, NumberPicker.OnValueChangeListener, OnTimeSetListener, OnDateSetListener, OnDateCancelListener {
    /**
     * Prefix put into every log message of this class.
     */
    private val fileTAG: String = BloodPressureAddUpdateDataActivity::class.java.simpleName
    private val log: Logger = LoggerFactory.getLogger(BloodPressureAddUpdateDataActivity::class.java)
    var toolbar: Toolbar? = null
    var utilities: Utilities? = null
    private var txtPulse: EditText? = null
    private var txtSystolic: EditText? = null
    private var txtDiastolic: EditText? = null
    private var txtComment: EditText? = null
    private var txtDate: SHCEditText? = null
    private var txtTime: SHCEditText? = null
    private var btnDelete: Button? = null
    var btnUpdate: Button? = null
    private var swtHeartRythmDisorder: SwitchCompat? = null
    private var swRestingIndicator: SwitchCompat? = null
    /**
     * Row id from the "id" extra; in edit mode it is the row that is updated or deleted and the
     * MeasurementID of its medication references.
     */
    private var bloodPressureMeasurementId = 0
    /**
     * Stays false when the intent has no extras, so the screen opens in add mode by default.
     */
    private var isUpdateRecord = false
    private var bottomSheetDeleteMeasurement: BottomSheetDeleteMeasurement? = null
    /**
     * Holds the inverse of swRestingIndicator: a checked switch is saved as false and an unchecked
     * one as true.
     */
    private var restingIndicator = false
    private var blutDruckDataHelper: BlutDruckDataHelper? = null
    private var commonDataHelper: CommonDataHelper? = null
    private var shcProgressDialog: SHCProgressDialog? = null
    /**
     * Scratch reference that methods point at different shared formatters in turn; never rely on
     * what it held before the current method set it.
     */
    private var dateFormat: SimpleDateFormat? = null
    private var bpMeasurements: BPMeasurements? = null
    /**
     * Medication list sent to and returned from MedicationInfoList and iterated by
     * insertMedicationRef; in add mode it stays null until that screen returns a result.
     */
    private var medicationData: ArrayList<Medication>? = null
    private var bloodPressureDate: String? = null
    private var bloodPressureTime: String? = null
    /**
     * Must be set by clickDatePicker before the date dialog opens, because onDateSet writes into
     * it without a null check.
     */
    private var dateAndTime: Calendar? = null
    /**
     * Holds the new row id after insertRecords or the updated row count after updateRecords; a
     * value above 0 is what onPostExecute treats as success, and in add mode it is also the
     * MeasurementID for medication references.
     */
    private var insertOrUpdateDataCount = 0
    /**
     * Written only by insertRecords, so it stays 0 for an update and is passed back as 0 in that
     * case.
     */
    private var insertedRecordId = 0
    /**
     * hour, min and meridian are scratch strings shared by setCurrentTime and checkCurrentDate;
     * each call overwrites them.
     */
    private var hour: String? = null
    private var min: String? = null
    /**
     * Loaded from R.array.time_ampm; setCurrentTime uses index 0 for hours 0 to 11 and index 1 for
     * hours 12 to 23, and checkCurrentDate reads them back the same way.
     */
    private var meridianFormat: Array<String>? = null
    private var meridian: String? = null
    /**
     * Backing list of the medication field; created by bindMedicationData and refilled by
     * showSelectedMedication, and the add path checks it before writing references.
     */
    private var arrMedicationList: ArrayList<Medication>? = null
    var tvMedicationListData: SpannableEditTextMedication? = null
    private var tvMedicationLink: TextView? = null
    private var tvNotAtRest: SHCTextView? = null
    private var tvSufficientlyAtRest: SHCTextView? = null
    var vwDivider: View? = null
    /**
     * Order matters: views must be found before listeners are attached, arrMedicationList must
     * exist before an edit-mode load calls showSelectedMedication, and the toolbar title needs
     * isUpdateRecord, which initScreenIntentData sets.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_bloodpressuredata)
        initVariables()
        initClick()
        bindMedicationData()
        initScreenIntentData()
        displayToolbar()
    }

    /**
     * Applies the locale, creates the two data helpers and the delete sheet, and looks up every
     * view that later methods reach with !!.
     */
    fun initVariables() {
        utilities = Utilities()
        // Runs first in setup, before any string or array resource below is read.
        Constants.SHC_LOCALE!!.setLocale(
            com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE,
            this,
            com.obbetia.connect.healthmanager.core.util.Utilities.getSeparator(this),
            com.obbetia.connect.healthmanager.core.util.Utilities.getStringMeridian(this)
        )
        blutDruckDataHelper = BlutDruckDataHelper(this@BloodPressureAddUpdateDataActivity)
        commonDataHelper = CommonDataHelper(applicationContext)
        // The sheet only asks for confirmation; pressing its delete action calls btnBPDelete,
        // which starts the background delete.
        bottomSheetDeleteMeasurement = BottomSheetDeleteMeasurement.getInstance(
            BottomSheetDeleteMeasurement.DeleteCategory.BLOOD_PRESSURE,
            object : BottomSheetDeleteMeasurement.DeleteEventHandler {
                override fun onDeleteClick() {
                    btnBPDelete()
                }
            }
        )
        // Same array that insertRecords and updateRecords install as AM/PM symbols, so times
        // written by setCurrentTime can be parsed back.
        meridianFormat = resources.getStringArray(R.array.time_ampm)
        tvMedicationLink = findViewById(R.id.tvMedicationLink)
        txtDate = findViewById<SHCEditText>(R.id.edupdate_blutdruck_date)
        txtTime = findViewById<SHCEditText>(R.id.edupdate_blutdruck_time)
        txtSystolic = findViewById<EditText>(R.id.edupdate_blutdruck_sys)
        txtDiastolic = findViewById<EditText>(R.id.edupdate_blutdruck_dia)
        txtPulse = findViewById<EditText>(R.id.edupdate_blutdruck_pulse)
        txtComment = findViewById<EditText>(R.id.edupdate_blutdruck_comment)
        swtHeartRythmDisorder = findViewById<SwitchCompat>(R.id.toggleButtonHeartRythm)
        swRestingIndicator = findViewById(R.id.swRestingIndicator)
        btnUpdate = findViewById(R.id.blutdruck_update)
        btnDelete = findViewById(R.id.btnDelete)
        tvNotAtRest = findViewById<SHCTextView>(R.id.tvNotAtRest)
        tvSufficientlyAtRest = findViewById<SHCTextView>(R.id.tvSufficientlyAtRest)
        /*Prefixed " = " symbol*/
        val notAtRest = " = " + resources.getString(R.string.bloodPressure_lbl_notAtRest)
        tvNotAtRest!!.text = notAtRest

        val sufficientlyAtRest =
            " = " + resources.getString(R.string.bloodPressure_lbl_sufficiently)
        tvSufficientlyAtRest!!.text = sufficientlyAtRest
        vwDivider = findViewById(R.id.vwDivider)
    }

    /**
     * Every listener is this activity; onClick chooses the action by view id.
     */
    private fun initClick() {
        btnDelete!!.setOnClickListener(this)
        btnUpdate!!.setOnClickListener(this)
        txtDate!!.setOnClickListener(this)
        txtTime!!.setOnClickListener(this)
        txtSystolic!!.setOnClickListener(this)
        txtDiastolic!!.setOnClickListener(this)
        txtPulse!!.setOnClickListener(this)
        tvMedicationLink!!.setOnClickListener(this)
    }

    /**
     * Dispatches by view id; tapping the value fields opens pickers instead of the keyboard.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.blutdruck_update -> upDateBPData()
            R.id.edupdate_blutdruck_date -> clickDatePicker()
            R.id.edupdate_blutdruck_time -> clickPickerTime()
            R.id.edupdate_blutdruck_sys -> clickPickerSystolic()
            R.id.edupdate_blutdruck_dia -> clickPickerDiastolic()
            R.id.edupdate_blutdruck_pulse -> clickPickerPulse()
            // Opens the confirmation sheet; nothing is deleted until its action fires.
            R.id.btnDelete -> deleteData()
            R.id.tvMedicationLink -> openMedication()
        }
    }

    /**
     * Opens the medication picker only when at least one medication record exists; otherwise it
     * shows an error and leaves medicationData as is. The current selection, which may be null in
     * add mode, goes along so the picker can start from it.
     */
    private fun openMedication() {
        if (blutDruckDataHelper!!.countMedicationRecords() > 0) {
            // Shared flag in core Constants, also set on save and on delete.
            com.obbetia.connect.healthmanager.core.util.Constants.IS_NEW_TASK = true
            val intent = Intent(this, MedicationInfoList::class.java)
            intent.putExtra("isUpdateRecord", isUpdateRecord)
            intent.putExtra("MEDICATION_DATA", medicationData as Serializable?)
            // onActivityResult handles the edit mode and add mode codes with the same steps.
            startActivityForResult(intent, if (isUpdateRecord) RequestIdentifier.MEDICATION_REF_UPDATE_RECORD else RequestIdentifier.MEDICATION_REF_ADD_RECORD)
        } else {
            showError(resources.getString(R.string.Medicaton_alrt_msg))
        }
    }

    /**
     * Opens the time dialog on txtTime, capped at the current time when the chosen date is today;
     * the picked value comes back through onTimeSet.
     */
    private fun clickPickerTime() {
        try {
            setTimeFromDialog(
                txtTime,
                false,
                false,
                isMaxTimeLimitSet,
                this@BloodPressureAddUpdateDataActivity
            )
        } catch (e: Exception) {
            log.error(" $fileTAG clickPickerTime() : ", e)
        }
    }

    private val isMaxTimeLimitSet: Boolean
        /*True when the selected date is today, so the time picker is limited to the current time*/
        get() {
            val dateFormat = Constants.FORMATTER_HELPER.dateFormat
            try {
                // Parses the shown date with the display dateFormat; a text that fails to parse is
                // logged and leaves the cap off.
                val compareDate = com.obbetia.connect.healthmanager.core.util.Utilities.compareDate(
                    dateFormat!!.parse(txtDate!!.text.toString())
                )
                if (compareDate == 0) {
                    return true
                }
            } catch (exception: java.text.ParseException) {
                log.error(" $fileTAG isMaxTimeLimitSet() : ", exception)
            }
            return false
        }

    /**
     * Opens a number picker bound to txtSystolic with the mmHg unit label. The callback passed in
     * is empty, so this activity takes no action when a value is picked. Unlike diastolic and
     * pulse, it opens even when the field is empty.
     */
    private fun clickPickerSystolic() {
        //Shows the number picker
        try {
            CommonNumberPickerDialog().getInstance(
                txtSystolic!!,
                utilities!!.initializationPicker(
                    txtSystolic!!, arrayOf(resources.getString(R.string.mmhg)),
                    30, 281,
                    0, 0, 1,
                    0,
                    false,
                    false,
                    false,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    120,
                    0,
                    com.obbetia.connect.healthmanager.core.util.Constants.NUMBER_PICKER_FOR_BLOODPRESSURE_SYS,
                    true
                )
            ) { model: CommonPickerListenerModel? -> }.show(
                supportFragmentManager,
                "dialog"
            )
        } catch (e: Exception) {
            log.error(" $fileTAG clickPickerSystolic() picker : ", e)
        }
    }

    /**
     * Opens only when the field already holds text; in add mode setDefaultData fills it with 80
     * mmHg, so the picker is available from the start.
     */
    private fun clickPickerDiastolic() {
        if (txtDiastolic!!.text.toString().length > 0) {

            //Shows the number picker
            try {
                CommonNumberPickerDialog().getInstance(
                    txtDiastolic!!,
                    utilities!!.initializationPicker(
                        txtDiastolic!!, arrayOf(resources.getString(R.string.mmhg)),
                        30, 281,
                        0, 0, 1,
                        0,
                        false,
                        false,
                        false,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        80,
                        0,
                        com.obbetia.connect.healthmanager.core.util.Constants.NUMBER_PICKER_FOR_BLOODPRESSURE_DIA,
                        true
                    )
                ) { model: CommonPickerListenerModel? -> }.show(
                    supportFragmentManager,
                    "dialog"
                )
            } catch (e: Exception) {
                log.error(" $fileTAG clickPickerDiastolic() picker : ", e)
            }
        }
    }

    /**
     * Same guard as diastolic: an empty pulse field gets no picker; add mode starts it at 70 with
     * the bpm unit.
     */
    private fun clickPickerPulse() {
        if (txtPulse!!.text.toString().length > 0) {

            //Shows the number picker
            try {
                CommonNumberPickerDialog().getInstance(
                    txtPulse!!,
                    utilities!!.initializationPicker(
                        txtPulse!!, arrayOf(
                            resources.getString(
                                R.string.common_measurement_bpm
                            )
                        ),
                        40, 200,
                        0, 0, 1,
                        0,
                        false,
                        false,
                        false,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        1,
                        0,
                        com.obbetia.connect.healthmanager.core.util.Constants.NUMBER_PICKER_FOR_BLOODPRESSURE_PULSE,
                        true
                    )
                ) { model: CommonPickerListenerModel? -> }.show(
                    supportFragmentManager,
                    "dialog"
                )
            } catch (e: Exception) {
                log.error(" $fileTAG clickPickerPulse() picker : ", e)
            }
        }
    }

    /**
     * A save runs only after validation passes; the task is started with true, meaning save, and
     * decides insert or update from isUpdateRecord.
     */
    private fun upDateBPData() {
        if (validation()) {
            UserOperationTask().execute(true)
            com.obbetia.connect.healthmanager.core.util.Constants.IS_NEW_TASK = true
        }
    }

    /**
     * Checks only that the five fields are non-empty, not their ranges; digits are pulled out of
     * the text later when saving. Each empty field adds its label on its own line, so empty time
     * and pulse give the two labels under the required-field heading in one dialog.
     */
    private fun validation(): Boolean {
        var officialstatus: Boolean
        var message = ""
        var date = txtDate!!.text.toString()
        var time = txtTime!!.text.toString()
        var systolic = txtSystolic!!.text.toString()
        var diastolic = txtDiastolic!!.text.toString()
        var pulse = txtPulse!!.text.toString()
        if (date.length == 0) {
            message = message + getString(R.string.Datalist_lblDate) + "\n"
            officialstatus = false
        } else {
            // Only the date check can set the status to true; every later check can only clear it.
            officialstatus = true
        }
        if (time.length == 0) {
            message = message + getString(R.string.Scale_DataEdit_Time) + "\n"
            officialstatus = false
        }
        if (systolic.length == 0) {
            message = message + getString(R.string.BP_DataEdit_Systolic) + "\n"
            officialstatus = false
        }
        if (diastolic.length == 0) {
            message = message + getString(R.string.BP_DataEdit_Diastolic) + "\n"
            officialstatus = false
        }
        if (pulse.length == 0) {
            // The pulse label is last, so it gets no trailing newline.
            message = message + getString(R.string.BPGraph_Type_Pulse)
            officialstatus = false
        }
        if (officialstatus == false) {
            showError(
                """
                ${getString(R.string.Validations_RequireFieldMessage)}
                $message
                """.trimIndent()
            )
        }
        return officialstatus
    }

    /**
     * Shows a one-button alert with an OK label; msg must not be null because of the !!.
     */
    override fun showError(msg: String?) {
        SHCInformationDialog().showInformationSingleButtonDialog(
            this@BloodPressureAddUpdateDataActivity,
            resources.getString(R.string.Alert_Header),
            msg!!,
            false,
            resources.getString(R.string.lbl_OK),
            ShowErrorDialogCallBack()
        )
    }


    /**
     * Edit mode loads the stored medication and measurement and shows the delete button; add mode
     * hides delete and fills defaults.
     */
    private fun initScreenIntentData() {
        val intent = intent
        if (intent != null) {
            val bundleData = intent.extras
            if (bundleData != null) {
                isUpdateRecord = bundleData.getBoolean("isUpdatedRecord")
                bloodPressureMeasurementId = bundleData.getInt("id")
            }
            utilities!!.writeDetailLogs(
                log,
                this@BloodPressureAddUpdateDataActivity, " " + fileTAG,
                "initScreenIntentData()  Screen open as isUpdateRecord : $isUpdateRecord",
                false
            )
            if (isUpdateRecord) {
                // Loading the stored references here means a save without visiting the medication
                // screen deletes and rewrites the same references in insertSelectedMedication.
                medicationData =
                    blutDruckDataHelper!!.getMedicationName(bloodPressureMeasurementId)
                showSelectedMedication(medicationData!!)
                btnUpdate!!.text = resources.getString(R.string.btn_Update)
                btnDelete!!.text = resources.getString(R.string.profile_btn_delete)
                btnDelete!!.visibility = View.VISIBLE
                getData()
            } else {
                btnUpdate!!.text = resources.getString(R.string.lbl_AddManualData)
                btnDelete!!.visibility = View.GONE
                setDefaultData()
            }
        }
    }

    /*Display toolbar*/
    private fun displayToolbar() {
        // The title depends on isUpdateRecord, so this must run after initScreenIntentData.
        this.toolbar = findViewById(R.id.toolbar)

        val toolbarManagement = ToolbarManagement(this)
        toolbar!!.setBackgroundColor(
            resources.getColor(
                R.color.main_bg_bluegray,
                null
            )
        )
        toolbarManagement.showToolbar(
            this, toolbar!!,
            true,
            true
            , true,
            if (isUpdateRecord) resources.getString(R.string.addManualData_EditMeasurement) else resources.getString(
                R.string.lbl_AddManualData
            ),
            false,
            false,
            object : ToolBarClickCallBack {
                // The save callback is empty; saving goes through the button handled in onClick.
                override fun clickSaveButton() {

                }

                // Back goes to clickBackPress from BaseActivity; no save happens on back.
                override fun clickBackButton() {
                    clickBackPress()
                }

                override fun clickInfoButton() {}
            })
    }

    /**
     * Replaces the contents of arrMedicationList with the given list, not the list object itself,
     * pushes it to the medication field, formats it, and shows the field and divider only when the
     * list is non-empty. Any exception, including a missing arrMedicationList, is logged and the
     * view is left as it was.
     */
    private fun showSelectedMedication(medicationData: ArrayList<Medication>) {
        try {
            if (arrMedicationList != null) {
                if (arrMedicationList!!.size > 0) {
                    arrMedicationList!!.clear()
                }
            }
            utilities!!.writeDetailLogs(
                log,
                this@BloodPressureAddUpdateDataActivity,
                " $fileTAG",
                "showSelectedMedication()  Selected Medication : " + Gson().toJson(
                    medicationData
                ),
                true
            )
            // After this copy arrMedicationList and medicationData hold the same entries, which
            // the add path relies on when it checks one list and insertMedicationRef iterates the
            // other.
            arrMedicationList!!.addAll(medicationData)
            if (tvMedicationListData != null) {
                tvMedicationListData!!.addTxtValues(arrMedicationList!!)
            }
            if (tvMedicationListData != null) {
                tvMedicationListData!!.format()
            }

            if (arrMedicationList!!.size > 0) {
                tvMedicationListData!!.visibility = View.VISIBLE
                vwDivider!!.visibility = View.VISIBLE
            } else {
                tvMedicationListData!!.visibility = View.GONE
                vwDivider!!.visibility = View.GONE

            }
        } catch (exception: Exception) {
            log.error(" $fileTAG showSelectedMedication ", exception)
        }
    }

    /*Delete record*/
    private fun deleteData() {
        if (bottomSheetDeleteMeasurement != null) {
            if (bottomSheetDeleteMeasurement!!.isAdded == false)
                bottomSheetDeleteMeasurement!!.show(
                    supportFragmentManager,
                    bottomSheetDeleteMeasurement!!.tag
                )
        }
    }

    /*get selected measurement data to show on screen details*/
    private fun getData() {
        // Reads the same "id" extra as bloodPressureMeasurementId and shows the first row
        // returned; an empty result leaves the fields blank.
        val extras = intent.extras
        val deviceID = extras!!.getInt("id")
        val arrayList = blutDruckDataHelper!!.getSelectedMeasurement(deviceID)
        utilities!!.writeDetailLogs(
            log,
            this@BloodPressureAddUpdateDataActivity, " " + fileTAG,
            "getData()  DeviceID = " + deviceID + ": Update Data : " + Gson().toJson(arrayList),
            true
        )
        if (!arrayList.isEmpty() && arrayList.size > 0) {
            val measurements = arrayList[0]
            try {
                // The stored date is parsed with the dash year-month-day pattern and reformatted
                // with the display dateFormat used by the date field and its picker.
                dateFormat = Constants.FORMATTER_HELPER.dfymdDash
                bloodPressureDate = measurements.measurementDate
                var date = dateFormat!!.parse(bloodPressureDate)
                dateFormat = Constants.FORMATTER_HELPER.dateFormat
                bloodPressureDate = dateFormat!!.format(date)
                bloodPressureTime = measurements.measurementTime
                // The stored time is parsed as a full date-time and shown as hours and minutes,
                // either 24-hour or 12-hour with the app's AM/PM symbols, depending on
                // Constants.TIME_FORMAT; a stored 14:05 shows as "14:05" or "02:05" with the
                // afternoon marker.
                dateFormat = Constants.FORMATTER_HELPER.dfymdhmsDash
                date = dateFormat!!.parse(bloodPressureTime)
                dateFormat =
                    if (Constants.TIME_FORMAT == "24-hours") Constants.FORMATTER_HELPER.tfHHmm else Constants.FORMATTER_HELPER.tfhhmma
                dateFormat!!.dateFormatSymbols = Constants.FORMATTER_HELPER.dateFormatSymbols
                bloodPressureTime = dateFormat!!.format(date)
            } catch (exception: java.text.ParseException) {
                log.error(" " + fileTAG + " getData() - ", exception)
            }
            val diastolic = measurements.diastolic
            val systolic = measurements.systolic
            val pulse = measurements.pulse
            val heartRythm = measurements.heartRhythm
            // Only the stored text "1" turns the heart rhythm switch on.
            swtHeartRythmDisorder!!.isChecked = heartRythm == "1"
            val restingIndicator = measurements.restIndicator
            // A stored "0" turns the resting switch on; the field below keeps the inverse, the
            // same inversion the save methods use.
            swRestingIndicator!!.isChecked = restingIndicator == "0"
            this.restingIndicator = !swRestingIndicator!!.isChecked
            val comment = measurements.comment

            txtComment!!.setText(comment)
            txtDate!!.setText(bloodPressureDate)
            txtTime!!.setText(bloodPressureTime)
            // Values are shown with their unit label; the save methods strip every non-digit
            // before converting.
            txtSystolic!!.setText(systolic.toString() + " " + getString(R.string.mmhg))
            txtDiastolic!!.setText(diastolic.toString() + " " + getString(R.string.mmhg))
            txtPulse!!.setText(pulse.toString() + " " + getString(R.string.common_measurement_bpm))
            // Readings not added by hand have their three measured values locked, while date,
            // time, comment and switches stay editable.
            if (measurements.isIsAddedManually == false) {
                txtSystolic!!.isEnabled = false
                txtDiastolic!!.isEnabled = false
                txtPulse!!.isEnabled = false
            } else {
                txtSystolic!!.isEnabled = true
                txtDiastolic!!.isEnabled = true
                txtPulse!!.isEnabled = true
            }
        }
    }

    /**
     * Add-mode defaults: current date and time in display format, 120 over 80 mmHg, pulse 70, and
     * the resting switch on, which saves RestingIndicator as false.
     */
    private fun setDefaultData() {
        val dfymd = Constants.FORMATTER_HELPER.dateFormat
        val currentDate = Date(System.currentTimeMillis())
        val formattedDate = dfymd!!.format(currentDate)
        txtDate!!.setText(formattedDate)
        var dfymdhms: SimpleDateFormat?
        dfymdhms =
            if (Constants.TIME_FORMAT == "24-hours") Constants.FORMATTER_HELPER.tfHHmm else Constants.FORMATTER_HELPER.tfhhmma
        dfymdhms!!.dateFormatSymbols = Constants.FORMATTER_HELPER.dateFormatSymbols
        val formattedTime = dfymdhms.format(currentDate)
        txtTime!!.setText(formattedTime)
        txtSystolic!!.setText("120 " + getString(R.string.mmhg))
        txtDiastolic!!.setText("80 " + getString(R.string.mmhg))
        txtPulse!!.setText("70 " + getString(R.string.common_measurement_bpm))
        swRestingIndicator!!.isChecked = true
    }

    private fun clickDatePicker() {
        // Switches the locale for the picker; onDateSet and onDateCancel switch it back.
        commonDataHelper!!.changeLocale(true)
        val dateFormat = Constants.FORMATTER_HELPER.dateFormat!!
        try {
            // Seeds dateAndTime from the shown date so onDateSet can change only the date fields
            // and keep the rest.
            val date = dateFormat.parse(txtDate!!.text.toString())
            dateAndTime = Calendar.getInstance()
            dateAndTime!!.setTime(date)
            //Open the date picker
            showDatePicker(txtDate, dateFormat, "start", this, false)
        } catch (e: Exception) {
            log.error(" $fileTAG openDatePicker :", e)
        }
    }

    //Bind medication data
    private fun bindMedicationData() {
        if (arrMedicationList == null) {
            arrMedicationList = ArrayList<Medication>()
        }
        try {
            utilities!!.writeDetailLogs(
                log, this@BloodPressureAddUpdateDataActivity,
                " $fileTAG", "bindMedicationData()  Show medication on screen : " + Gson().toJson(
                    arrMedicationList
                ), true
            )
            tvMedicationListData = findViewById<SpannableEditTextMedication>(R.id.etMedication)
            if (tvMedicationListData != null) {
                tvMedicationListData!!.addTxtValues(arrMedicationList!!)
            }
        } catch (e: java.lang.Exception) {
            log.error(" $fileTAG bindMedicationData ", e)
        }
    }

    /*Delete BP data*/
    fun btnBPDelete() {
        UserOperationTask().execute(false)
        updateUserOperationConstants()
        com.obbetia.connect.healthmanager.core.util.Constants.IS_NEW_TASK = true
    }

    /**
     * Raises the two shared blood pressure flags in core Constants after any save or delete.
     */
    fun updateUserOperationConstants() {
        com.obbetia.connect.healthmanager.core.util.Constants.isBlutDruckGraphNeedToUpdate = true
        com.obbetia.connect.healthmanager.core.util.Constants.isBlutDruckRecordAddedOrUpdated =
            true
    }

    /**
     * Builds a new row from the form and returns the id from insertBlutDruckMeasurementRecord, or
     * 0 when anything throws. The time text is split into hour, minute and an optional AM/PM
     * marker, the current clock's value from tfss is put in the seconds slot, and the result is
     * parsed back into a date-time for the stored date and time columns.
     */
    @Throws(ParseException::class)
    fun insertRecords(): Int {
        var blutDruckMeasurementMaxValue = 0
        // Installs the app's AM/PM strings into the shared symbols and rebuilds the 12-hour
        // formatter with them, so txtTime text written by setCurrentTime parses below.
        Constants.FORMATTER_HELPER.dateFormatSymbols!!.setAmPmStrings(
            resources.getStringArray(
                R.array.time_ampm
            )
        )
        Constants.FORMATTER_HELPER.setTfhhmmaWithSymbols(
            SimpleDateFormat(
                Constants.FORMATTER_HELPER.tF_hhmm_a,
                Constants.FORMATTER_HELPER.dateFormatSymbols
            )
        )
        // The duration setting id is chosen from the time text as shown.
        val deviceClassDuration =
            blutDruckDataHelper!!.getDeviceClassDurationId(txtTime!!.text.toString())
        val isHeartRythmDisorder: Boolean?
        isHeartRythmDisorder = swtHeartRythmDisorder!!.isChecked
        restingIndicator = !swRestingIndicator!!.isChecked
        val isAddedManually = true
        blutDruckMeasurementMaxValue =
            blutDruckDataHelper!!.blutDruckMeasurementMaxValue
        // The Source value is built from the maximum value read before the insert, with the "MEA"
        // marker between the app and device prefix and the number.
        val RecordNumber = com.obbetia.connect.healthmanager.core.util.Constants.APP_TYPE_AND_VERSION + com.obbetia.connect.healthmanager.core.util.Constants.APP_DEVICE_ID + "MEA" + com.obbetia.connect.healthmanager.core.util.Utilities.getRecordNumber(
            blutDruckMeasurementMaxValue
        )
        var TFhhmmss: SimpleDateFormat?
        try {
            val values = ContentValues()
            val comment = txtComment!!.text.toString()
            // measurementTimeInsert receives the hour part and measurementDateInsert the minute
            // part.
            var measurementDateInsert = ""
            var measurementTimeInsert = ""
            var timeAMPM = ""
            val tfss = Constants.FORMATTER_HELPER.tfss
            dateFormat = tfss
            // Formatted from the current clock, not from the form, and placed in the seconds slot
            // of the composed time.
            val Iflag_s = dateFormat!!.format(Date())
            // In 24-hour mode the text is parsed with the HH:mm pattern and no marker is added;
            // the 12-hour branch also extracts the marker with tf_a.
            if (Constants.TIME_FORMAT == "24-hours") {
                val date = com.obbetia.connect.healthmanager.core.util.Constants.getDateStringToDateFormationParse(
                    txtTime!!.text.toString(),
                    Constants.FORMATTER_HELPER.tF_HHmm, false
                )
                timeAMPM = ""
                measurementTimeInsert = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(
                    date,
                    Constants.FORMATTER_HELPER.tF_HH,
                    false
                )!!
                measurementDateInsert = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(
                    date,
                    Constants.FORMATTER_HELPER.tF_mm,
                    false
                )!!
            } else {
                dateFormat = Constants.FORMATTER_HELPER.tfhhmma
                dateFormat!!.dateFormatSymbols = Constants.FORMATTER_HELPER.dateFormatSymbols
                val stringToDateFormationParse =
                    dateFormat!!.parse(txtTime!!.text.toString())
                timeAMPM = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(
                    stringToDateFormationParse,
                    Constants.FORMATTER_HELPER.tf_a, false
                )!!
                measurementTimeInsert =
                    com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(
                        stringToDateFormationParse,
                        Constants.FORMATTER_HELPER.tF_hh, false
                    )!!
                measurementDateInsert =
                    com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(
                        stringToDateFormationParse,
                        Constants.FORMATTER_HELPER.tF_mm, false
                    )!!
            }


            // With hour "14" and minute "05" in 24-hour mode this is the date text, a space,
            // "14:05:", the tfss value, then a trailing space; DateFormat.parse(String) ignores
            // unparsed trailing text, so that space is harmless.
            var FinaltimeDateInsert =
                txtDate!!.text.toString() + " " + measurementTimeInsert + ":" + measurementDateInsert + ":" + Iflag_s + " " + timeAMPM

            if (Constants.TIME_FORMAT == "24-hours") TFhhmmss =
                Constants.FORMATTER_HELPER.dF_TF_hhmmss else TFhhmmss =
                Constants.FORMATTER_HELPER.dF_TF_hhmmssa
            dateFormat = TFhhmmss
            var stringToDateFormationParse = dateFormat!!.parse(FinaltimeDateInsert)
            // Current time used for both CreatedDate and UpdatedDate.
            var DI_Date = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(
                Date(),
                Constants.FORMATTER_HELPER.dF_YMDHMS_DASH, false
            )
            // Keeps only digits, so "120 mmHg" becomes "120"; a field without digits makes toInt
            // throw, and the outer catch turns that into a return of 0.
            var Systolic = txtSystolic!!.text.toString().replace("\\D".toRegex(), "")
            var Diastolic = txtDiastolic!!.text.toString().replace("\\D".toRegex(), "")
            var Pulse = txtPulse!!.text.toString().replace("\\D".toRegex(), "")
            var GlobalTimeAdjusted =
                com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(
                    Date(),
                    Constants.FORMATTER_HELPER.dF_YMDTHMSSS_DASH, true
                )

            // Mean arterial pressure: diastolic plus one third of the pulse pressure
            val diastolicValue = Diastolic.toInt()
            // For 120 over 80 this is 80 + 40 / 3 = 93.33, truncated to 93.
            var varMAD: Int
            try {
                varMAD = (diastolicValue + (Systolic.toInt() - diastolicValue) * 0.3333333333333333).toInt()
            } catch (e: Exception) {
                log.error(" $fileTAG insertRecords() - ", e)
                // If the first computation throws, it is logged and retried with the pulse
                // pressure raised by one; a throw here goes to the outer catch.
                varMAD = (diastolicValue + (Systolic.toInt() - diastolicValue + 1) * 0.3333333333333333).toInt()
            }

            values.put("UserId", com.obbetia.connect.healthmanager.core.util.Constants.USER_ID)
            values.put("MeasurementDate", com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(
                stringToDateFormationParse, Constants.FORMATTER_HELPER.dF_YMD_DASH, false
            ))
            values.put("MeasurementTime", com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(
                stringToDateFormationParse,
                Constants.FORMATTER_HELPER.dF_YMDHMS_DASH, false
            ))
            values.put("Systolic", Systolic.toInt())
            values.put("Diastolic", Diastolic.toInt())
            values.put("Pulse", Pulse.toInt())
            values.put("Comment", comment)
            // Marks the row as entered by hand, which keeps its values editable when getData
            // reopens it.
            values.put("IsAddedManually", isAddedManually)
            values.put("IsUpdatedManually", false)
            values.put("DeviceId", 0)
            values.put("CreatedDate", DI_Date)
            values.put("UpdatedDate", DI_Date)
            values.put("MAD", varMAD)
            values.put("GlobalTime", GlobalTimeAdjusted)
            values.put("IsDeleted", false)
            values.put("IsNewRecord", true)
            values.put(
                "HeartRhythmDisorder",
                isHeartRythmDisorder
            )
            /*Resting indicator*/
            values.put("RestingIndicator", restingIndicator)
            values.put("IncludeInGraph", true)
            values.put("DeviceClassDurationSettingId", deviceClassDuration)

            /*Source column blood pressure record */
            values.put("Source", RecordNumber);

            // A positive id also gets a history entry; insertedRecordId is set even when the
            // result is 0.
            blutDruckMeasurementMaxValue =
                blutDruckDataHelper!!.insertBlutDruckMeasurementRecord(values)
            insertedRecordId = blutDruckMeasurementMaxValue
            if (blutDruckMeasurementMaxValue > 0) {
                blutDruckDataHelper!!.manageHistory(insertedRecordId)
            }
        } catch (e: Exception) {
            // Any failure returns 0, so the task treats the save as failed: no medication
            // references are written and the screen stays open.
            log.error(" $fileTAG insertRecords() - ", e)
            blutDruckMeasurementMaxValue = 0
        }
        return blutDruckMeasurementMaxValue
    }

    //If medication is selected,
    //Insert into BP measurement first to save record in DB
    //Then insert medication reference to save the reference id of the record saved into DB
    fun insertMedicationRef() {
        try {
            val date = Date()
            val medicationRefMaxValue =
                blutDruckDataHelper!!.medicationRefMaxValue
            dateFormat = Constants.FORMATTER_HELPER.dfymdthmsssDash
            // Every row of one call shares these two timestamps.
            val createdDate = dateFormat!!.format(date)
            val globalTime = Constants.FORMATTER_HELPER.dfymdthmsssDashWithTZ!!.format(date)
            for (i in medicationData!!.indices) {
                val medication = medicationData!![i]
                val values = ContentValues()
                values.put("MedicationId", medication.medicationId)
                if (isUpdateRecord) {
                    values.put("MeasurementID", bloodPressureMeasurementId)
                } else {
                    values.put("MeasurementID", insertOrUpdateDataCount)
                }
                val RecordNumber =
                    com.obbetia.connect.healthmanager.core.util.Constants.APP_TYPE_AND_VERSION + com.obbetia.connect.healthmanager.core.util.Constants.APP_DEVICE_ID + "MMR" + com.obbetia.connect.healthmanager.core.util.Utilities.getRecordNumber(
                        medicationRefMaxValue + i
                    )
                values.put("UserId", com.obbetia.connect.healthmanager.core.util.Constants.USER_ID)
                values.put("Dose", medication.doseValue)
                values.put("DoseUnit", medication.doseUnit)
                values.put("HowOftenTaken", medication.howOftenTaken)
                values.put("CreatedDate", createdDate)
                values.put("GlobalTime", globalTime)
                values.put("Revision", 0)
                values.put("Source", RecordNumber)
                val medicationRefInserted = blutDruckDataHelper!!.insertMedicationRefRecord(values)
                // Each inserted reference also gets a history entry.
                blutDruckDataHelper!!.manageMedicationRefHistory(medicationRefInserted)
            }
        } catch (e: Exception) {
            log.error(" $fileTAG insertMedicationRef() - ", e)
        }
    }

    /*Update selected measurement value*/
    @Throws(ParseException::class)
    fun updateRecords(): Int {
        val isHeartRythmDisorder = swtHeartRythmDisorder!!.isChecked
        restingIndicator = !swRestingIndicator!!.isChecked
        Constants.FORMATTER_HELPER.dateFormatSymbols!!.setAmPmStrings(
            resources.getStringArray(
                R.array.time_ampm
            )
        )
        Constants.FORMATTER_HELPER.setTfhhmmaWithSymbols(
            SimpleDateFormat(
                Constants.FORMATTER_HELPER.tF_hhmm_a,
                Constants.FORMATTER_HELPER.dateFormatSymbols
            )
        )
        var dataUpdated = 0
        val dataList = blutDruckDataHelper!!.getSelectedMeasurement(bloodPressureMeasurementId)
        // No stored row means nothing is written and 0 is returned.
        if (dataList != null && dataList.isNotEmpty() && dataList.size > 0) {
            val deviceClassDuration =
                blutDruckDataHelper!!.getDeviceClassDurationId(txtTime!!.text.toString())
            val source = dataList[0].source
            val values = ContentValues()
            val date = Date()
            dateFormat = Constants.FORMATTER_HELPER.dfymdhmsDash
            val createdDate = dateFormat!!.format(date)
            val comment = txtComment!!.text.toString()
            val I_TimeFormate: String
            val aA: String
            val hh: String
            val mm: String
            dateFormat = Constants.FORMATTER_HELPER.tfss
            var stringToDateFormationParse: Date? = null
            if (Constants.TIME_FORMAT == "24-hours") {
                stringToDateFormationParse =
                    com.obbetia.connect.healthmanager.core.util.Constants.getDateStringToDateFormationParse(
                        txtTime!!.text.toString(),
                        Constants.FORMATTER_HELPER.tF_HHmm, false
                    )
                aA = ""
                hh = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(
                    stringToDateFormationParse,
                    Constants.FORMATTER_HELPER.tF_HH,
                    false
                )!!
                mm = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(
                    stringToDateFormationParse,
                    Constants.FORMATTER_HELPER.tF_mm,
                    false
                )!!
            } else {
                dateFormat = Constants.FORMATTER_HELPER.tfhhmma
                dateFormat!!.dateFormatSymbols = Constants.FORMATTER_HELPER.dateFormatSymbols
                stringToDateFormationParse = dateFormat!!.parse(txtTime!!.text.toString())
                aA = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(
                    stringToDateFormationParse,
                    Constants.FORMATTER_HELPER.tf_a, false
                )!!
                hh = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(
                    stringToDateFormationParse,
                    Constants.FORMATTER_HELPER.tF_hh, false
                )!!
                mm = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(
                    stringToDateFormationParse,
                    Constants.FORMATTER_HELPER.tF_mm, false
                )!!
            }
            // For 2:05 in the afternoon in 12-hour mode this is the date text, " 02:05:00 ", and
            // the afternoon marker.
            I_TimeFormate =
                txtDate!!.text.toString() + " " + hh + ":" + mm + ":00" + " " + aA

            if (Constants.TIME_FORMAT == "24-hours") dateFormat =
                Constants.FORMATTER_HELPER.dF_TF_hhmmss else dateFormat =
                Constants.FORMATTER_HELPER.dF_TF_hhmmssa
            var measurementDateTime: Date? = null

            // A parse failure is only logged; measurementDateTime stays null and is still passed
            // on to getDateFormatting below.
            try {
                measurementDateTime = dateFormat!!.parse(I_TimeFormate)
                dateFormat = Constants.FORMATTER_HELPER.dfymdhmsDash
            } catch (e: ParseException) {
                log.error(" $fileTAG updateRecords() date formatting error : ", e)
            }

            val measurementDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(
                measurementDateTime,
                Constants.FORMATTER_HELPER.dF_YMD_DASH, false
            )
            val measurementTime =
                com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(
                    measurementDateTime,
                    Constants.FORMATTER_HELPER.dF_YMDHMS_DASH, false
                )
            val globalTimeAdjusted =
                com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(
                    Date(),
                    Constants.FORMATTER_HELPER.dF_YMDTHMSSS_DASH, true
                )
            val Systolic = txtSystolic!!.text.toString().replace("\\D".toRegex(), "")
            val Diastolic = txtDiastolic!!.text.toString().replace("\\D".toRegex(), "")
            val Pulse = txtPulse!!.text.toString().replace("\\D".toRegex(), "")
            // Mean arterial pressure: diastolic plus one third of the pulse pressure
            val varMAD =
                (Diastolic.toInt() + (Systolic.toInt() - Diastolic.toInt()) * 0.3333333333333333).toInt()

            // Keeps the stored Source from "MEA" onward and puts the current app and device prefix
            // in front: a stored "<old prefix>MEA<n>" becomes "<current prefix>MEA<n>".
            val PreviousSource =
                source.substring(source.indexOf("MEA"), source.length)

            val RecordNumber =
                com.obbetia.connect.healthmanager.core.util.Constants.APP_TYPE_AND_VERSION +
                        com.obbetia.connect.healthmanager.core.util.Constants.APP_DEVICE_ID +
                        PreviousSource

            values.put("MeasurementDate", measurementDate)
            values.put("MeasurementTime", measurementTime)
            values.put("UpdatedDate", createdDate)
            values.put("GlobalTime", globalTimeAdjusted)
            values.put("Systolic", Systolic.toInt())
            values.put("Diastolic", Diastolic.toInt())
            values.put("Pulse", Pulse.toInt())
            values.put("MAD", varMAD)
            values.put("Comment", comment)
            values.put("HeartRhythmDisorder", isHeartRythmDisorder)
            values.put("IncludeInGraph", true)
            // IsAddedManually is left untouched, so a device reading stays locked after an edit.
            values.put("IsUpdatedManually", true)

            /*Resting indicator*/
            values.put("RestingIndicator", this.restingIndicator)

            // UpdateSource
            values.put("UpdatedSource", RecordNumber)

            values.put("DeviceClassDurationSettingId", deviceClassDuration)
            dataUpdated = blutDruckDataHelper!!.updateBlutDruckMeasurementRecord(
                values,
                bloodPressureMeasurementId
            )
            // History is recorded for the measurement whatever count the update returned.
            blutDruckDataHelper!!.manageHistory(bloodPressureMeasurementId)
        }
        return dataUpdated
    }

    /*Insert Medication reference for selected measurement*/
    fun insertSelectedMedication(isUpdateDataRecord: Boolean) {
        try {
            if (isUpdateDataRecord) {
                blutDruckDataHelper!!.deleteMedicationRef(bloodPressureMeasurementId)
            }
            insertMedicationRef()
        } catch (exception: Exception) {
            log.error("$fileTAG insertSelectedMedication() error : ", exception.toString())
        }
    }

    /**
     * Sends back the operation name, the shown field texts with their unit labels, the id, and the
     * two list positions copied from the opening intent (0 when absent), then finishes with
     * RESULT_OK for both update and delete.
     */
    fun getUpdatedData(strOperation: String, intent: Intent) {
        try {
            intent.putExtra("operation", strOperation)
            intent.putExtra("date", txtDate!!.text.toString())
            intent.putExtra("time", txtTime!!.text.toString())
            intent.putExtra("sys", txtSystolic!!.text.toString())
            intent.putExtra("dia", txtDiastolic!!.text.toString())
            intent.putExtra("pulse", txtPulse!!.text.toString())
            intent.putExtra("id", bloodPressureMeasurementId)

            intent.putExtra("dataListPositionBP", getIntent().getIntExtra("dataListPositionBP", 0))
            intent.putExtra("currentPosition", getIntent().getIntExtra("currentPosition", 0))
            setResult(RESULT_OK, intent)
            finish()
        } catch (exception: java.lang.Exception) {
            log.error("$fileTAG getUpdatedData() error : ", exception.toString())
        }
    }

    /**
     * Runs a save (true) or delete (false) in the background between a progress dialog and the
     * result handling.
     */
    private inner class UserOperationTask : SHCThreading<Boolean?, Any?, Boolean>() {
        override fun onPreExecute() {
            // Reuses one dialog and skips showing it when it is already visible or added, so a
            // second run does not stack dialogs.
            if (shcProgressDialog == null) shcProgressDialog = SHCProgressDialog()
            if (shcProgressDialog!!.isVisible == false && shcProgressDialog!!.isAdded == false) {
                shcProgressDialog!!.setMessage(getString(R.string.login_dialog_desc))
                shcProgressDialog!!.setCancelable(false)
                shcProgressDialog!!.show(supportFragmentManager, fileTAG, true)
            }
        }

        override fun doInBackground(vararg params: Boolean?): Boolean {
            // The first argument must be present; upDateBPData passes true and btnBPDelete passes
            // false.
            val isUpdate: Boolean = params.get(0)!!
            if (isUpdate) {
                if (!isUpdateRecord) {
                    try {

                        //If blood pressure record is not update record, which means adding new manual blood pressure record
                        //Then insert blood pressure record and medication reference if medication exists
                        insertOrUpdateDataCount = insertRecords()
                        utilities!!.writeDetailLogs(
                            log,
                            this@BloodPressureAddUpdateDataActivity, " " + fileTAG,
                            "UserOperationTask()  insert Measurement Count : $insertOrUpdateDataCount",
                            false
                        )
                        // Reloads the saved row so the result intent carries it as stored.
                        if (insertOrUpdateDataCount > 0) {
                            bpMeasurements =
                                blutDruckDataHelper?.getBPMeasurementByMeasurementId(insertOrUpdateDataCount)
                        }
                        // The flags are raised even when the insert returned 0.
                        updateUserOperationConstants()
                        // Medication references are written only when the measurement was saved and
                        // at least one medication was selected. Otherwise no reference rows are created.
                        if (insertOrUpdateDataCount > 0 && arrMedicationList!!.isNotEmpty() && arrMedicationList!!.size > 0) {
                            insertMedicationRef()
                        }
                    } catch (parseException: ParseException) {
                        log.error(
                            " " + fileTAG + " UserOperationTask - insert record",
                            parseException
                        )
                    }
                } else if (isUpdateRecord) {

                    //If blood pressure record is update record, which means updating old record
                    //Then update blood pressure record
                    try {
                        // Medication references for an edited row are written in onPostExecute
                        // through insertSelectedMedication, not here.
                        insertOrUpdateDataCount = updateRecords()
                        utilities!!.writeDetailLogs(
                            log,
                            this@BloodPressureAddUpdateDataActivity, " " + fileTAG,
                            "UserOperationTask()  Update Measurement Count : $insertOrUpdateDataCount",
                            false
                        )
                        if (insertOrUpdateDataCount > 0) {
                            bpMeasurements =
                                blutDruckDataHelper?.getBPMeasurementByMeasurementId(bloodPressureMeasurementId)
                        }
                        updateUserOperationConstants()
                    } catch (parseException: ParseException) {
                        log.error(
                            fileTAG + " UserOperationTask - update record",
                            parseException
                        )
                    }
                }
            } else {
                try {

                    //If blood pressure data is being deleted
                    //Then delete blood pressure record and its medication reference
                    utilities!!.writeDetailLogs(
                        log,
                        this@BloodPressureAddUpdateDataActivity, " " + fileTAG,
                        "UserOperationTask()  Delete Measurement & manage History and delete medication reference  ID : $bloodPressureMeasurementId",
                        false
                    )
                    // The row is deleted, then its history is updated, then its medication
                    // references go; safe calls mean a null helper skips them all.
                    blutDruckDataHelper?.deleteBlutDruckMeasurementRecord(
                        bloodPressureMeasurementId
                    )
                    blutDruckDataHelper?.manageHistory(bloodPressureMeasurementId)
                    blutDruckDataHelper?.deleteMedicationRef(bloodPressureMeasurementId)
                } catch (exception: java.lang.Exception) {
                    log.error(
                        fileTAG + " UserOperationTask - delete record",
                        exception
                    )
                }
            }
            // Returns the request flag unchanged, so the post step tells save from delete by it,
            // not by success.
            return isUpdate
        }

        /**
         * Save in edit mode rewrites medication references even when the update count is 0. A
         * successful save returns "Update" and finishes; a failed save leaves the screen open with
         * no message. A delete always returns "Delete" and finishes.
         */
        override fun onPostExecute(result: Boolean) {
            if (shcProgressDialog != null) {
                if (shcProgressDialog!!.isVisible) shcProgressDialog!!.dismiss()
            }
            if (isUpdateRecord && result) {
                insertSelectedMedication(isUpdateRecord)
            }
            if (result) {
                if (insertOrUpdateDataCount > 0) {
                    val intent = Intent()
                    intent.putExtra("insertedRecordId", insertedRecordId)
                    // Sent as Parcelable; null when the reload did not happen.
                    intent.putExtra("CurrentMeasurementBP", bpMeasurements as Parcelable?)
                    getUpdatedData("Update", intent)
                }
            } else {
                val intent = Intent()
                getUpdatedData("Delete", intent)
            }
        }
    }

    override fun onDateCancel() {
        // Undoes the locale switch from clickDatePicker when the picker is dismissed.
        commonDataHelper!!.changeLocale(false)
    }

    /**
     * Changes only the date fields of dateAndTime, shows the new date, restores the locale, and
     * pulls the time back to now if the new date is today and the shown time lies later.
     */
    override fun onDateSet(year: Int, month: Int, day: Int) {
        dateAndTime!![Calendar.YEAR] = year
        dateAndTime!![Calendar.MONTH] = month
        dateAndTime!![Calendar.DAY_OF_MONTH] = day
        txtDate!!.setText(
            Constants.FORMATTER_HELPER.dateFormat!!.format(dateAndTime!!.time)
        )
        commonDataHelper!!.changeLocale(false)
        checkCurrentDate(dateAndTime!!)
        txtTime!!.requestFocus()
    }

    /**
     * Always writes to txtTime; the EditText passed in is not used.
     */
    override fun onTimeSet(hourOfDay: Int, minute: Int, etTime: EditText) {
        setCurrentTime(hourOfDay, minute)
    }

    /**
     * Writes a zero-padded time into txtTime. In 24-hour mode the text has a trailing space, which
     * checkCurrentDate trims. In 12-hour mode 0 becomes 12 with index 0, 1 to 11 keep index 0, 12
     * takes index 1, and 13 to 23 drop by 12 with index 1, so 14:5 becomes "02:05" plus the index
     * 1 marker.
     */
    private fun setCurrentTime(timeHourOfDay: Int, minute: Int) {
        var timeHourOfDay = timeHourOfDay
        hour = "$timeHourOfDay"
        min = "$minute"
        // A one-digit value gets one leading zero, so 7 becomes "07"; two-digit values are
        // unchanged.
        if (hour!!.length != 2) hour = "0$hour"
        if (min!!.length != 2) min = "0$min"
        if (Constants.TIME_FORMAT == "24-hours") {
            val str = "$hour:$min "
            txtTime!!.setText(str)
        } else {
            meridian = ""
            if (timeHourOfDay > 12) {
                timeHourOfDay = timeHourOfDay - 12
                meridian = meridianFormat!![1]
            } else if (timeHourOfDay == 0) {
                timeHourOfDay = timeHourOfDay + 12
                meridian = meridianFormat!![0]
            } else if (timeHourOfDay == 12)
                meridian = meridianFormat!![1]
            else
                meridian = meridianFormat!![0]

            hour = "$timeHourOfDay"
            min = "$minute"

            if (hour!!.length != 2) hour = "0$hour"
            if (min!!.length != 2) min = "0$min"

            val str = "$hour:$min $meridian"
            txtTime!!.setText(str)
        }
    }

    /*Change in date: time is corrected if it lies in the future*/
    private fun checkCurrentDate(selectedCalendar: Calendar) {
        try {
            var hr24 = 0;
            // Expects "HH:mm" in 24-hour mode and "hh:mm marker" in 12-hour mode, as
            // setCurrentTime writes them; other text throws and is only logged.
            val time = txtTime!!.text.toString().trim { it <= ' ' }
            var branch = 0
            if (Constants.TIME_FORMAT == "24-hours") {
                branch = time.indexOf(":")
                hour = time.substring(0, branch)
                min = time.substring(branch + 1, time.length)
            } else {
                val am_pm_idx = time.indexOf(" ")
                branch = time.indexOf(":")
                hour = time.substring(0, branch)
                min = time.substring(branch + 1, am_pm_idx)
                meridian = time.substring(am_pm_idx + 1)
                // hr24 is the offset added later: 12 for the afternoon marker except on "12",
                // which needs none, so "02:05" with marker 1 gives 14 and "12:30" with marker 1
                // gives 12.
                if (hour == "12" && meridian == meridianFormat!![1]) {
                    hr24 = 0
                } else if (meridian == meridianFormat!![1]) {
                    hr24 = 12
                }
                // "12" with the morning marker becomes "0", so "12:10" with marker 0 gives hour 0.
                if (hour == "12" && meridian == meridianFormat!![0]) {
                    hour = "" + (hour!!.toInt() - 12)
                }
            }

            val currentCalendar = Calendar.getInstance()

            // Only a date equal to today is checked; other dates keep the shown time.
            if (com.obbetia.connect.healthmanager.core.util.Utilities.isSameDay(selectedCalendar, currentCalendar)) {
                val selectedTime = Calendar.getInstance()
                selectedTime[Calendar.HOUR_OF_DAY] = hour!!.toInt()
                selectedTime[Calendar.MINUTE] = min!!.toInt()
                selectedTime[Calendar.SECOND] = 0
                if (Constants.TIME_FORMAT != "24-hours") {
                    // In 12-hour mode the hour set just above is overwritten with the offset
                    // added.
                    selectedTime[Calendar.HOUR_OF_DAY] = hour!!.toInt() + hr24
                }

                // A time later than now is replaced with the current hour and minute, written back
                // through setCurrentTime in the active format.
                if (selectedTime.after(currentCalendar)) {
                    hour = currentCalendar[Calendar.HOUR_OF_DAY].toString()
                    min = currentCalendar[Calendar.MINUTE].toString()

                    setCurrentTime(
                        currentCalendar[Calendar.HOUR_OF_DAY],
                        currentCalendar[Calendar.MINUTE]
                    )
                }
            }
        } catch (e: java.lang.Exception) {
            log.error("$fileTAG checkCurrentDate(calendar object of user selected date) $e")
        }
    }

    /**
     * Required by NumberPicker.OnValueChangeListener; this screen takes no action on value
     * changes.
     */
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {}
    /**
     * Both medication request codes are handled the same way; a cancelled picker leaves the
     * selection unchanged.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        utilities!!.writeDetailLogs(
            log,
            this@BloodPressureAddUpdateDataActivity,
            " $fileTAG",
            "onActivityResult() : requestCode (add Recorde :1009, Update :1010) : " + requestCode +
                    ", : resultCode (0: cancel, -1: OK): " + resultCode, false
        )
        // Must match the key openMedication uses when sending the current selection.
        val INTENT_EXTRAS_MEDICATION_DATA = "MEDICATION_DATA"
        if (requestCode == RequestIdentifier.MEDICATION_REF_ADD_RECORD && resultCode == RESULT_OK) {
            val extras = data!!.extras
            // On Android 13 and above the typed getSerializable overload is used, and the older
            // one below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                medicationData = extras!!.getSerializable(
                    INTENT_EXTRAS_MEDICATION_DATA,
                    ArrayList::class.java
                ) as ArrayList<Medication>?
            } else {
                medicationData = extras!!.getSerializable(INTENT_EXTRAS_MEDICATION_DATA) as ArrayList<Medication>?
            }
            //Medication data is passed back as an intent data from medication info activity
            if (medicationData!!.size > 0) {
                medicationData = blutDruckDataHelper!!.setMedicationData(medicationData)
                showSelectedMedication(medicationData!!)
            }
            else {
                showSelectedMedication(medicationData!!)
            }
        } else if (requestCode == RequestIdentifier.MEDICATION_REF_UPDATE_RECORD && resultCode == RESULT_OK) {
            val extras = data!!.extras
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                medicationData = extras!!.getSerializable(
                    INTENT_EXTRAS_MEDICATION_DATA,
                    ArrayList::class.java
                ) as ArrayList<Medication>?
            } else {
                medicationData = (extras!!.getSerializable(INTENT_EXTRAS_MEDICATION_DATA) as ArrayList<Medication>?)!!
            }
            // Same handling as the add case; in edit mode the new list replaces the stored
            // references only when the save completes.
            if (medicationData!!.size > 0) {
                medicationData = blutDruckDataHelper!!.setMedicationData(medicationData)
                showSelectedMedication(medicationData!!)
            }
            else {
                showSelectedMedication(medicationData!!)
            }
        }
    }
}
