/*
 * Lets the user pick the unit and user detection limit of an SBF72 or SBF73. The model is chosen
 * by the serialized Device in the intent, and the screen works on the matching shared
 * DeviceClientRelationship in Constants. Both spinners start from that configuration. Each
 * onResume then asks the scale for its settings, and the GetScaleSetting answer replaces the
 * selection. As a result, what Next compares and stores can be the scale's own values. The units
 * and limits arrays map spinner positions to scale codes in both directions. A disconnection event
 * for either model closes the screen.
 */
package com.cydezo.deviceClass.scale.ble

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.obbetia.connect.healthmanager.core.json.Device
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper
import com.dalnenor.bleapi.events.GetScaleSetting
import com.dalnenor.bleapi.events.SBF72DeviceDisconnected
import com.dalnenor.bleapi.events.SBF73DeviceDisconnected
import com.cydezo.application.ApplicationMgmt
import com.cydezo.common.utility.extendedControls.SHCButton
import com.cydezo.common.utility.extendedControls.SHCSpinner
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.ble.BleApi
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.cydezo.healthcoach.scale.SBF72UserSettings
import com.cydezo.healthcoach.scale.sbf73.SBF73UserSettings
import com.squareup.otto.Subscribe
import de.elmetix.healthcoach.R
import org.slf4j.LoggerFactory

/**
 * Unit (kg, lb, st) and user detection limit of an SBF72/SBF73. Next writes changed values to the
 * scale and keeps the shown ones in the stored relationship, then goes on by mode: 1 creating a user (to SBF72/SBF73UserSettings),
 * 0 an existing user logged in with its consent code (to the reference measurement), 2 the settings
 * screen (back to it).
 */
class SBF7xUnitAndUserAllocationLimitScreen : BaseActivity() {

    private val log = LoggerFactory.getLogger(SBF7xUnitAndUserAllocationLimitScreen::class.java)
    private var mBleApi: BleApi? = null
    private var device: Device? = null
    /**
     * Stays 0 when the intent has no extras, which routes Next to SBF7xUserAssignment.
     */
    private var mode = 0
    private lateinit var deviceDataHelper: DeviceDataHelper
    private lateinit var edUnit: SHCSpinner
    private lateinit var edUserAssignment: SHCSpinner
    private lateinit var btnNext: SHCButton

    /** The scale's unit codes (0 kg, 1 lb, 2 st) and detection limits (2, 3, 4), in list order. */
    private val units = intArrayOf(0, 1, 2)
    private val limits = intArrayOf(2, 3, 4)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bf800_imperial_unit_selection_listview)
        deviceDataHelper = DeviceDataHelper(this)
        intent.extras?.let {
            mode = it.getInt("mode")
            from = it.getInt("From")
            // API 33 and later uses the typed lookup. Older versions use a safe cast, so a missing
            // or wrong-typed extra leaves device null.
            device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializable("device", Device::class.java)
            } else {
                @Suppress("DEPRECATION") it.getSerializable("device") as? Device
            }
        }
        edUnit = findViewById(R.id.edUnit)
        edUserAssignment = findViewById(R.id.edUserAssignment)
        btnNext = findViewById(R.id.btn_next)
        // The device-information and user-settings rows belong to the SBF70 screen of this layout.
        findViewById<CardView>(R.id.crSettings).visibility = View.GONE
        findViewById<View>(R.id.ivUAInfoScreen).visibility = View.GONE
        // Mode 2 only relabels the button here. Its routing happens in onNextClicked's else
        // branch.
        if (mode == 2) {
            btnNext.text = getString(com.dalnenor.bleapi.R.string.btn_Update)
        }
        edUnit.adapter = ArrayAdapter(this, R.layout.spinner_dropdown_item, R.id.text1, listOf(
            getString(com.dalnenor.bleapi.R.string.ImperionUnit_kg),
            getString(com.dalnenor.bleapi.R.string.ImperionUnit_lb),
            getString(com.dalnenor.bleapi.R.string.ImperionUnit_st)))
        edUserAssignment.adapter = ArrayAdapter(this, R.layout.spinner_dropdown_item, R.id.text1, listOf(
            getString(R.string.SBF72_userAllocation_Limit1),
            getString(R.string.SBF72_userAllocation_Limit2),
            getString(R.string.SBF72_userAllocation_Limit3)))
        // Both calls return the same object; the first creates it if it is missing.
        showSettings(configuration().deviceUnit, configuration().userDetectionLimits)
        btnNext.setOnClickListener { onNextClicked() }
        try {
            mBleApi = BleApi.getInstance(this)
            mBleApi!!.scaleDataTransferMode = 1
        } catch (e: Exception) {
            log.error("$TAG Ble is not available", e)
        }
        displayToolbar()
        ApplicationMgmt.setSbf7xUnitAndUserAllocationLimitScreen(this)
    }

    /**
     * Anything but SBF73, including a null device, counts as SBF72.
     */
    private fun deviceName(): String = if (device?.deviceName == Constants.SBF73) Constants.SBF73 else Constants.SBF72

    private fun configuration(): DeviceClientRelationship {
        if (deviceName() == Constants.SBF73) {
            // Creating an empty relationship when none exists lets every later read and write
            // assume non-null. The object is shared through Constants, not owned by this screen.
            if (Constants.SBF73DeviceConfiguration == null) Constants.SBF73DeviceConfiguration = DeviceClientRelationship()
            return Constants.SBF73DeviceConfiguration
        }
        if (Constants.SBF72DeviceConfiguration == null) Constants.SBF72DeviceConfiguration = DeviceClientRelationship()
        return Constants.SBF72DeviceConfiguration
    }

    /** Selects the unit and limit the scale or the stored relationship holds; unknown values keep kg and the middle limit. */
    private fun showSettings(unit: Int, limit: Int) {
        // For example, unit 1 selects lb. An unknown unit 7 gives indexOf -1, which maxOf turns
        // into 0 (kg).
        edUnit.setSelection(maxOf(0, units.indexOf(unit)))
        // For example, limit 4 selects position 2. Limit 0 is not in the list and selects position
        // 1, the value 3.
        edUserAssignment.setSelection(if (limits.indexOf(limit) >= 0) limits.indexOf(limit) else 1)
    }

    private fun displayToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.add_user_toolbar)
        ToolbarManagement(this).showToolbar(this, toolbar, true, true, true,
            getString(if (deviceName() == Constants.SBF73) com.dalnenor.bleapi.R.string.DeviceList_Device_SBF73
            else com.dalnenor.bleapi.R.string.DeviceList_Device_SBF72), false, false,
            object : ToolBarClickCallBack {
                override fun clickBackButton() {
                    onBackPressed()
                }

                override fun clickSaveButton() {}
                override fun clickInfoButton() {}
            })
    }

    private fun onNextClicked() {
        val configuration = configuration()
        // coerceIn turns an invalid position (-1) into the first entry, so indexing cannot go out
        // of range.
        val unit = units[edUnit.selectedItemPosition.coerceIn(0, units.size - 1)]
        val limit = limits[edUserAssignment.selectedItemPosition.coerceIn(0, limits.size - 1)]
        if (unit != configuration.deviceUnit || limit != configuration.userDetectionLimits) {
            // For example, a stored unit of 0 with the limit changed from 3 to 4 writes both
            // values, with unitChanged false.
            val unitChanged = unit != configuration.deviceUnit
            mBleApi?.writeScaleData(limit, unit, unitChanged, deviceName())
            // The configuration is updated even when mBleApi is null and nothing was written to
            // the scale.
            configuration.deviceUnit = unit
            configuration.userDetectionLimits = limit
        }
        // A scale not stored yet keeps the values in its configuration until the user is saved; a stored one keeps
        // what the screen shows, also the scale's own settings read when it opened.
        if (configuration.id > 0) deviceDataHelper.updateDeviceClientRelationship(configuration)
        when (mode) {
            // The next screen for both models is opened in mode 1.
            1 -> startNext(if (deviceName() == Constants.SBF73) SBF73UserSettings::class.java else SBF72UserSettings::class.java, 1)
            0 -> startNext(SBF7xUserAssignment::class.java, 1)
            else -> finish()
        }
    }

    private fun startNext(screen: Class<*>, nextMode: Int) {
        val intent = Intent(this, screen)
        intent.putExtra("mode", nextMode)
        intent.putExtra("From", from)
        // The same Device is passed along so the next screen resolves the same model.
        intent.putExtra("device", device)
        startActivity(intent)
    }

    @Subscribe
    fun onGetScaleSetting(event: GetScaleSetting) {
        // This overwrites any selection the user has made, on each answer.
        runOnUiThread { showSettings(event.unit, event.detectionLimit) }
    }

    @Subscribe
    fun onDeviceDisconnected(event: SBF72DeviceDisconnected?) {
        // Handlers exist for both models, so either model's disconnection closes the screen
        // whichever scale is being shown.
        runOnUiThread { finish() }
    }

    @Subscribe
    fun onDeviceDisconnected(event: SBF73DeviceDisconnected?) {
        runOnUiThread { finish() }
    }

    override fun onResume() {
        super.onResume()
        // Registers for the scale's events; a scale no longer connected closes the screen.
        mBleApi = checkConnectionStatus(this, deviceName(), mBleApi)
        // With no connected BleApi nothing is read, and the stored configuration remains on
        // screen.
        mBleApi?.readScaleSetting(deviceName())
    }

    override fun onPause() {
        super.onPause()
        BleApi.unRegisterForNotifications(this)
    }

    override fun finish() {
        super.finish()
        // Set after every finish, including the disconnect path.
        Constants.IS_NEW_TASK = true
    }

    companion object {
        private const val TAG = "SBF7xUnitAndUserAllocationLimitScreen"
    }
}
