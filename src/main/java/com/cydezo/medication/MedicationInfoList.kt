/*
 * Every stored medication from MedicationDataHelper is shown in a multiple-choice list. Rows whose
 * ids appear in the passed list start ticked. Save walks the list positions, marks each ticked
 * medication and returns those. List positions and the medications list share one index; both the
 * initial ticks and the result depend on this. "isUpdateRecord" is only logged. Back finishes with
 * no result, so the caller sees RESULT_CANCELED.
 */
package com.cydezo.medication

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.data.datahelper.Medication
import com.obbetia.connect.healthmanager.data.datahelper.MedicationDataHelper
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.dashboard.BaseActivity
import de.elmetix.healthcoach.R
import org.slf4j.LoggerFactory
import java.io.Serializable

/**
 * Lets the user tick the medications taken with a measurement. Opened by the *UpdateData screens with
 * "isUpdateRecord" and the medications chosen so far in "MEDICATION_DATA"; saving returns RESULT_OK
 * with the ticked medications in "MEDICATION_DATA".
 */
class MedicationInfoList : BaseActivity() {
    private val log = LoggerFactory.getLogger(MedicationInfoList::class.java)
    private lateinit var lvMedicationInfo: ListView
    /**
     * Index i here is row i in the list view.
     */
    private var medications = ArrayList<Medication>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_medication_info_list)
        val isUpdateRecord = intent.getBooleanExtra("isUpdateRecord", false)
        // API 33 and later uses the typed lookup. A missing extra gives null, and then nothing
        // starts ticked.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val chosen = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getSerializableExtra("MEDICATION_DATA", ArrayList::class.java)
        else intent.getSerializableExtra("MEDICATION_DATA")) as ArrayList<Medication>?
        log.info("MedicationInfoList opened for " + (if (isUpdateRecord) "an edited" else "a new") +
                " measurement with " + (chosen?.size ?: 0) + " medications chosen")

        // This replaces the initial empty list; the chosen list is only used for matching.
        medications = MedicationDataHelper(this).medicationData
        lvMedicationInfo = findViewById(R.id.lvMedicationInfo)
        lvMedicationInfo.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        lvMedicationInfo.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice,
            medications.map { it.medicationName })
        // Matching is by medicationId, so the objects passed in need not be the ones loaded here.
        val chosenIds = chosen?.map { it.medicationId } ?: emptyList()
        for (i in medications.indices) {
            // For example, chosen ids {3, 7} against loaded ids [7, 5, 3] tick rows 0 and 2.
            lvMedicationInfo.setItemChecked(i, chosenIds.contains(medications[i].medicationId))
        }
        ToolbarManagement(this).showToolbar(this, findViewById<Toolbar>(R.id.toolbar), true, true, true,
            resources.getString(com.dalnenor.bleapi.R.string.title_Medication), false, true,
            object : ToolBarClickCallBack {
                override fun clickBackButton() {
                    finish()
                }

                override fun clickInfoButton() {}

                override fun clickSaveButton() {
                    returnChosenMedication()
                }
            })
    }

    private fun returnChosenMedication() {
        val result = ArrayList<Medication>()
        // Positions the user never touched read as false.
        val checked = lvMedicationInfo.checkedItemPositions
        for (i in medications.indices) {
            if (checked.get(i)) {
                // Flags are set only on ticked rows. Unticked medications keep whatever flags they
                // were loaded with and are left out of the result.
                medications[i].isSelectedMedication = true
                medications[i].isChecked = true
                result.add(medications[i])
            }
        }
        // The Serializable cast selects the matching putExtra overload. If nothing is ticked, an
        // empty list is returned.
        setResult(RESULT_OK, Intent().putExtra("MEDICATION_DATA", result as Serializable))
        finish()
    }

    override fun finish() {
        Constants.IS_NEW_TASK = true
        super.finish()
    }
}
