/*
 * Collects a medication's name, strength and dose with a unit for each, and four free-text fields,
 * then writes them as a ContentValues record through MedicationDataHelper. onCreate reads the
 * intent extras and fills both unit spinners from the one units list. It shows the delete button
 * and preloads the stored values only when editing. The toolbar's save button runs saveMedication,
 * and a confirmed delete in the bottom sheet runs deleteMedication. After a successful save or a
 * delete, both paths call manageHistory with the record's id, return RESULT_OK and leave through
 * the overridden finish.
 */
package com.cydezo.medication

import android.content.ContentValues
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import com.obbetia.connect.healthmanager.core.json.MedicationLocalization
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Utilities
import com.obbetia.connect.healthmanager.data.datahelper.LookupDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.MedicationDataHelper
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import com.cydezo.common.utility.extendedControls.BottomSheetDeleteMeasurement
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.dashboard.BaseActivity
import de.elmetix.healthcoach.R
import org.slf4j.LoggerFactory
import java.util.Date

/**
 * Adds a medication of the current user or edits or deletes one, opened from MedicationDataListFragment
 * with "isUpdatedRecord" and, for an edit, the "id" of the record. A saved change sets
 * Constants.isMedicationRecordAddedOrUpdated, so the list reloads and syncs when it resumes.
 */
class MedicationUpdateData : BaseActivity() {
    private val log = LoggerFactory.getLogger(MedicationUpdateData::class.java)
    private val TAG = "MedicationUpdateData"

    private lateinit var medicationDataHelper: MedicationDataHelper
    private lateinit var etMedicationName: EditText
    private lateinit var etMedicationStrength: EditText
    private lateinit var spStrengthUnit: Spinner
    private lateinit var etMedicationDose: EditText
    private lateinit var spDoseUnit: Spinner
    private lateinit var etHowTaken: EditText
    private lateinit var etHowOftenTaken: EditText
    private lateinit var etReasonForTaking: EditText
    private lateinit var etMedicationNote: EditText
    private lateinit var btnDeleteMedication: Button
    /**
     * Index-aligned with the entries of both spinners, so a spinner position maps straight to
     * units[position]; it is empty until onCreate fills it.
     */
    private var units: List<MedicationLocalization> = ArrayList()

    private var isUpdatedRecord = false
    /**
     * Stays 0 when the intent has no "id" extra, as for a new record.
     */
    private var medicationId = 0
    /**
     * The name as loaded for editing, passed to updateMedicationRecord along with the new values;
     * it stays "" for a new record or when no stored row is found.
     */
    private var storedName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_medication_update_data)
        medicationDataHelper = MedicationDataHelper(this)
        isUpdatedRecord = intent.getBooleanExtra("isUpdatedRecord", false)
        medicationId = intent.getIntExtra("id", 0)
        etMedicationName = findViewById(R.id.etMedicationName)
        etMedicationStrength = findViewById(R.id.etMedicationStrength)
        spStrengthUnit = findViewById(R.id.spStrengthUnit)
        etMedicationDose = findViewById(R.id.etMedicationDose)
        spDoseUnit = findViewById(R.id.spDoseUnit)
        etHowTaken = findViewById(R.id.etHowTaken)
        etHowOftenTaken = findViewById(R.id.etHowOftenTaken)
        etReasonForTaking = findViewById(R.id.etReasonForTaking)
        etMedicationNote = findViewById(R.id.etMedicationNote)
        btnDeleteMedication = findViewById(R.id.btnDeleteMedication)

        // The units shown are the medication units (LookUp rows named MedicationUnit) that have a
        // text; getLookUpData returns no item without one.
        units = LookupDataHelper().getLookUpData("MedicationUnit", this)
            .mapNotNull { runCatching { MedicationLocalization(it.value, it.text, null) }.getOrNull() }
        // Built in the same order as units, so spinner positions and units indices match.
        val unitTexts = units.map { it.medDisplayText!! }
        spStrengthUnit.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, unitTexts)
        spDoseUnit.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, unitTexts)

        // Only an edit has a record to delete; a new entry has medicationId 0.
        btnDeleteMedication.visibility = if (isUpdatedRecord) View.VISIBLE else View.GONE
        btnDeleteMedication.setOnClickListener {
            // Nothing is deleted until the user confirms in the bottom sheet, whose onDeleteClick
            // calls deleteMedication.
            BottomSheetDeleteMeasurement.getInstance(BottomSheetDeleteMeasurement.DeleteCategory.MEDICATION,
                object : BottomSheetDeleteMeasurement.DeleteEventHandler {
                    override fun onDeleteClick() {
                        deleteMedication()
                    }
                }).show(supportFragmentManager, TAG)
        }
        // A new record starts blank, with both spinners on the first unit.
        if (isUpdatedRecord) showStoredMedication()
        displayToolbar()
    }

    private fun displayToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Of the callbacks, only back and save act; the info button does nothing.
        ToolbarManagement(this).showToolbar(this, toolbar, true, true, true,
            resources.getString(com.dalnenor.bleapi.R.string.title_Medication), false, true,
            object : ToolBarClickCallBack {
                override fun clickBackButton() {
                    finish()
                }

                override fun clickInfoButton() {}

                override fun clickSaveButton() {
                    saveMedication()
                }
            })
    }

    /**
     * Fills the form from the first row for medicationId; a null or empty result leaves the form
     * blank and storedName "".
     */
    private fun showStoredMedication() {
        val stored = medicationDataHelper.getSelectedMedicationData(medicationId)
        if (stored == null || stored.isEmpty()) return
        val medication = stored[0]
        storedName = medication.medicationName ?: ""
        etMedicationName.setText(storedName)
        // A strength of 0 or less shows as an empty field, so a 0.0 saved from a blank field comes
        // back blank rather than as "0".
        etMedicationStrength.setText(if (medication.strength > 0) FORMATTER_HELPER.decimalFormatHastag!!.format(medication.strength) else "")
        etMedicationDose.setText(if (medication.doseValue > 0) FORMATTER_HELPER.decimalFormatHastag!!.format(medication.doseValue) else "")
        // indexOfFirst gives -1 when the stored unit is not among units, and maxOf clamps that to
        // 0, so an unknown unit shows as the first unit.
        spStrengthUnit.setSelection(maxOf(0, units.indexOfFirst { it.medValue == medication.strengthUnit }))
        spDoseUnit.setSelection(maxOf(0, units.indexOfFirst { it.medValue == medication.doseUnit }))
        etHowTaken.setText(medication.howTaken)
        etHowOftenTaken.setText(medication.howOftenTaken)
        etReasonForTaking.setText(medication.reasonForTaking)
        etMedicationNote.setText(medication.note)
    }

    /**
     * Gives "" when nothing is selected (position -1), when units is empty, or when the chosen
     * unit has no value.
     */
    private fun unitAt(spinner: Spinner): String =
        if (spinner.selectedItemPosition in units.indices) units[spinner.selectedItemPosition].medValue ?: "" else ""

    /**
     * Accepts a comma as the decimal mark: "2,5" gives 2.5, while blank text, "abc" or "1.000,5"
     * (which becomes "1.000.5") all give 0.0.
     */
    private fun numberOf(editText: EditText): Double =
        editText.text.toString().trim().replace(',', '.').toDoubleOrNull() ?: 0.0

    /**
     * Rejects a blank name before building anything; the name is stored trimmed, so "  Aspirin "
     * is saved as "Aspirin".
     */
    private fun saveMedication() {
        val name = etMedicationName.text.toString().trim()
        if (name.isEmpty()) {
            showError(resources.getString(R.string.medication_msg_nameEmpty))
            return
        }
        // One Date feeds UpdatedDate, GlobalTime and, for a new record, CreatedDate, so all of
        // them hold the same instant.
        val date = Date()
        val values = ContentValues()
        values.put("MedicationName", name)
        values.put("Strength", numberOf(etMedicationStrength))
        values.put("StrengthUnit", unitAt(spStrengthUnit))
        values.put("Dose", numberOf(etMedicationDose))
        values.put("DoseUnit", unitAt(spDoseUnit))
        values.put("HowTaken", etHowTaken.text.toString().trim())
        values.put("HowOftenTaken", etHowOftenTaken.text.toString().trim())
        values.put("ReasonForTaking", etReasonForTaking.text.toString().trim())
        values.put("Note", etMedicationNote.text.toString().trim())
        values.put("UpdatedDate", Constants.getDateFormatting(date, FORMATTER_HELPER.dF_YMDTHMSSS_DASH, false))
        values.put("GlobalTime", Constants.getDateFormatting(date, FORMATTER_HELPER.dF_YMDTHMSSS_DASH, true))
        val savedId: Int
        if (isUpdatedRecord) {
            // Rereads the record's Source and keeps it from "MED" onward behind the current app
            // and device prefix, so "xyzMED12" gives APP_TYPE_AND_VERSION + APP_DEVICE_ID +
            // "MED12"; without "MED" no UpdatedSource is written.
            val source = medicationDataHelper.getSelectedMedicationData(medicationId)?.get(0)?.source ?: ""
            val index = source.indexOf("MED")
            if (index >= 0) values.put("UpdatedSource", Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + source.substring(index))
            // An affected-row count above 0 counts as success and keeps medicationId; otherwise
            // savedId is 0 and the name-exists error follows.
            savedId = if (medicationDataHelper.updateMedicationRecord(medicationId, values, storedName) > 0) medicationId else 0
        } else {
            // A new record gets the owner, creation time, flags and revision 0, and a Source built
            // from the prefix, "MED" and a number derived from medicationMaxValue.
            values.put("UserId", Constants.USER_ID)
            values.put("CreatedDate", Constants.getDateFormatting(date, FORMATTER_HELPER.dF_YMDTHMSSS_DASH, false))
            values.put("IsDeleted", 0)
            values.put("IsNewRecord", 1)
            values.put("Revision", 0)
            values.put("Source", Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "MED" +
                    Utilities.getRecordNumber(medicationDataHelper.medicationMaxValue))
            savedId = medicationDataHelper.insertMedicationRecord(values)
        }
        // 0 is what the helper returns for a name another medication already has.
        if (savedId <= 0) {
            log.info("$TAG saveMedication - not saved, name exists: $name")
            showError(resources.getString(R.string.medication_msg_nameExists))
            return
        }
        // History is updated only after a successful save, with the id that was written.
        medicationDataHelper.manageHistory(savedId)
        Constants.isMedicationRecordAddedOrUpdated = true
        setResult(RESULT_OK)
        finish()
    }

    private fun deleteMedication() {
        // Runs the delete and then the history update for the same id, and leaves the same way a
        // save does.
        medicationDataHelper.deleteMedicationRecord(medicationId)
        medicationDataHelper.manageHistory(medicationId)
        Constants.isMedicationRecordAddedOrUpdated = true
        setResult(RESULT_OK)
        finish()
    }

    /**
     * The back button, save and delete all leave through this, so each of them sets IS_NEW_TASK.
     */
    override fun finish() {
        Constants.IS_NEW_TASK = true
        super.finish()
    }
}
