/*
 * Edits the shared Constants.currentUserActivitySensorSettings in place. The fields are filled
 * from it on create and copied back into it on Next, before it is stored through
 * SettingsDataHelper. The screen registers itself with ApplicationMgmt so that other screens can
 * close it, and every finish raises Constants.IS_NEW_TASK.
 */
package com.cydezo.deviceClass.activity.ble

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper
import com.cydezo.application.ApplicationMgmt
import com.cydezo.common.utility.Utility
import com.cydezo.common.utility.extendedControls.SHCButton
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.dashboard.BaseActivity
import de.elmetix.healthcoach.R
import com.dalnenor.bleapi.R as BleR

/**
 * The activity sensor's (SAS75) settings: daily step goal, stride lengths when walking and
 * running, and sleep goal. Next keeps them and goes on to the sync screen, which hands them to the
 * sensor; a paired sensor can also be removed here.
 */
class ActivitySensorActivitySettings : BaseActivity() {

    private lateinit var etGoalSteps: SHCEditText
    private lateinit var etStrideWalk: SHCEditText
    private lateinit var etStrideRun: SHCEditText
    private lateinit var etGoalSleep: SHCEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sensor_activity_settings)
        // The extras fill the inherited from and selectedDeviceClass, which saveAndSync forwards.
        // Without extras, both keep their inherited values.
        intent.extras?.let {
            from = it.getInt("From")
            selectedDeviceClass = it.getString("deviceClass")
        }
        // A fresh settings object is created when none is loaded, so the fields below always have
        // values to show.
        if (Constants.currentUserActivitySensorSettings == null) {
            Constants.currentUserActivitySensorSettings = ActivitySensorSettings()
        }
        val settings = Constants.currentUserActivitySensorSettings
        etGoalSteps = findViewById(R.id.etGoalSteps)
        etStrideWalk = findViewById(R.id.etStrideWalk)
        etStrideRun = findViewById(R.id.etStrideRun)
        etGoalSleep = findViewById(R.id.etGoalSleep)
        etGoalSteps.setText(settings.goalSteps.toString())
        etStrideWalk.setText(settings.strideWalkCM.toString())
        etStrideRun.setText(settings.strideRunCM.toString())
        etGoalSleep.setText(settings.goalSleep.toString())
        findViewById<SHCButton>(R.id.btnNext).setOnClickListener { saveAndSync() }
        val btnRemoveDevice = findViewById<SHCButton>(R.id.btnRemoveDevice)
        // The remove button shows only once a sensor address is stored. BleApi stores that address
        // when a sensor accepts the settings on the sync screen.
        btnRemoveDevice.visibility = if (settings.macAddress.isNullOrEmpty()) View.GONE else View.VISIBLE
        btnRemoveDevice.setOnClickListener { removeSensor() }
        displayToolbar()
        // Registered under the key that closeAS80ActivitySettings removes.
        ApplicationMgmt.setAS80ActivitySettings(this)
    }

    private fun displayToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ToolbarManagement(this).showToolbar(this, toolbar, true, true, true, getString(BleR.string.DeviceList_Device_SAS75),
            false, false, object : ToolBarClickCallBack {
                override fun clickBackButton() {
                    onBackPressed()
                }

                override fun clickSaveButton() {}
                override fun clickInfoButton() {}
            })
    }

    /**
     * Parses the trimmed text. Blank or non-numeric input keeps the current value, so " 8000 "
     * gives 8000 and "80a" keeps the old number; no range is checked.
     */
    private fun number(field: SHCEditText, current: Int): Int = field.text.toString().trim().toIntOrNull() ?: current

    /** Stores the entered settings in the user's settings record and opens the sync screen. */
    private fun saveAndSync() {
        val settings = Constants.currentUserActivitySensorSettings
        // Ties the record to the signed-in user before it is stored.
        settings.userId = Constants.USER_ID
        settings.goalSteps = number(etGoalSteps, settings.goalSteps)
        settings.strideWalkCM = number(etStrideWalk, settings.strideWalkCM)
        settings.strideRunCM = number(etStrideRun, settings.strideRunCM)
        settings.goalSleep = number(etGoalSleep, settings.goalSleep)
        // Saved before the sync screen opens, so that screen and BleApi read the new values from
        // the same shared object.
        SettingsDataHelper(this).updateASSettingsForHC(settings)
        val intent = Intent(this, ActivitySensorSyncSettings::class.java)
        intent.putExtra("From", from)
        intent.putExtra("deviceClass", selectedDeviceClass)
        startActivity(intent)
    }

    /** The sensor is forgotten: its address is cleared from the user's settings. */
    private fun removeSensor() {
        val settings = Constants.currentUserActivitySensorSettings
        settings.userId = Constants.USER_ID
        // With the address cleared, BleApi's onAsDeviceFound no longer matches this sensor, so it
        // is not connected in the background.
        settings.macAddress = ""
        settings.setTrusted(false)
        SettingsDataHelper(this).updateASSettingsForHC(settings)
        Utility.checkAddedBluetoothDevices()
        finish()
    }

    override fun finish() {
        super.finish()
        // Runs on every close: back, after removal, or any other.
        Constants.IS_NEW_TASK = true
    }
}
