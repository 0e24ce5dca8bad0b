package com.cydezo.deviceClass.scale.ble

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.obbetia.connect.healthmanager.core.json.Device
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper
import com.dalnenor.bleapi.events.GetScaleWithBatteryLevel
import com.dalnenor.bleapi.events.SBF72DeviceDisconnected
import com.dalnenor.bleapi.events.SBF73DeviceDisconnected
import com.cydezo.common.utility.extendedControls.SHCButton
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.ble.BleApi
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.squareup.otto.Subscribe
import de.elmetix.healthcoach.R
import org.slf4j.LoggerFactory

/**
 * Device information of the connected SBF72/SBF73: name, battery level (read from the scale when
 * the screen opens), users on the scale, firmware and software versions, and the optional name the
 * user gives the scale.
 */
class SBF7xDeviceInformation : BaseActivity() {

    private val log = LoggerFactory.getLogger(SBF7xDeviceInformation::class.java)
    private var mBleApi: BleApi? = null
    private var device: Device? = null
    private lateinit var deviceDataHelper: DeviceDataHelper
    private lateinit var tvDeviceNameData: TextView
    private lateinit var tvBatteryLevelData: TextView
    private lateinit var tvNoOfActiveUserData: TextView
    private lateinit var tvFwVersionData: TextView
    private lateinit var tvSwVersionData: TextView
    private lateinit var tvValidation: TextView
    private lateinit var edScaleNameOptionalData: SHCEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_information_screen)
        device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("device", Device::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getSerializableExtra("device") as? Device
        }
        deviceDataHelper = DeviceDataHelper(this)
        tvDeviceNameData = findViewById(R.id.tvDeviceNameData)
        tvBatteryLevelData = findViewById(R.id.tvBatteryLevelData)
        tvNoOfActiveUserData = findViewById(R.id.tvNoOfActiveUserData)
        tvFwVersionData = findViewById(R.id.tvFwVersionData)
        tvSwVersionData = findViewById(R.id.tvSwVersionData)
        tvValidation = findViewById(R.id.tvValidation)
        edScaleNameOptionalData = findViewById(R.id.edScaleNameOptionalData)
        val btnSaveDeviceInfo = findViewById<SHCButton>(R.id.btnSaveDeviceInfo)
        btnSaveDeviceInfo.setText(com.dalnenor.bleapi.R.string.btn_Update)
        btnSaveDeviceInfo.setOnClickListener { saveOptionalName() }
        edScaleNameOptionalData.setText(configuration().optionalDeviceName)
        try {
            mBleApi = BleApi.getInstance(this)
        } catch (e: Exception) {
            log.error("$TAG Ble is not available", e)
        }
        displayToolbar()
    }

    private fun deviceName() = if (device?.deviceName == Constants.SBF73) Constants.SBF73 else Constants.SBF72

    private fun configuration(): DeviceClientRelationship {
        val configuration = if (deviceName() == Constants.SBF73) Constants.SBF73DeviceConfiguration else Constants.SBF72DeviceConfiguration
        return configuration ?: DeviceClientRelationship()
    }

    private fun displayToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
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

    private fun showInformation() {
        val configuration = configuration()
        val locale = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale()
        tvDeviceNameData.text = getString(com.dalnenor.bleapi.R.string.BF800Settings_DeviceInfo_lblDeviceName) + ": " + deviceName()
        tvBatteryLevelData.text = String.format(locale, "%s: %d%%",
            getString(com.dalnenor.bleapi.R.string.BF800Settings_DeviceInfo_lblBatteryLevel), configuration.betteryLevel.toInt())
        tvNoOfActiveUserData.text = getString(com.dalnenor.bleapi.R.string.BF800Settings_DeviceInfo_lblNoOfActiveUser) + ": " +
            (configuration.usersOnDevices?.size ?: 0)
        tvFwVersionData.text = String.format(locale, "%s: %.1f",
            getString(com.dalnenor.bleapi.R.string.BF800Settings_DeviceInfo_lblFwVersion), configuration.firmwareVersion)
        tvSwVersionData.text = String.format(locale, "%s: %.1f",
            getString(com.dalnenor.bleapi.R.string.BF800Settings_DeviceInfo_lblSwVersion), configuration.scaleVersion)
    }

    /** An optional name is kept only when no other scale of the user has it; an empty one clears it. */
    private fun saveOptionalName() {
        val configuration = configuration()
        val name = edScaleNameOptionalData.text.toString()
        if (name.isNotEmpty() && deviceDataHelper.getOptionalDeviceNameByUserIdandDeviceName(Constants.USER_ID, name, configuration.id) > 0) {
            tvValidation.visibility = View.VISIBLE
            tvValidation.text = getString(com.dalnenor.bleapi.R.string.BF800_Scale_SameOptionalNameForDifferentScale)
            return
        }
        tvValidation.visibility = View.INVISIBLE
        if (name != (configuration.optionalDeviceName ?: "")) {
            configuration.optionalDeviceName = name
            if (configuration.id > 0) deviceDataHelper.updateDeviceClientRelationship(configuration)
        }
        onBackPressed()
    }

    @Subscribe
    fun onGetScaleWithBatteryLevel(event: GetScaleWithBatteryLevel?) {
        runOnUiThread {
            showInformation()
            if (configuration().id > 0) deviceDataHelper.updateDeviceClientRelationship(configuration())
        }
    }

    @Subscribe
    fun onDeviceDisconnected(event: SBF72DeviceDisconnected?) {
        runOnUiThread { finish() }
    }

    @Subscribe
    fun onDeviceDisconnected(event: SBF73DeviceDisconnected?) {
        runOnUiThread { finish() }
    }

    override fun onResume() {
        super.onResume()
        showInformation()
        mBleApi = checkConnectionStatus(this, deviceName(), mBleApi)
        // The scale answers with its battery level (GetScaleWithBatteryLevel).
        val user = if (deviceName() == Constants.SBF73) Constants.currentSBF73User else Constants.currentSBF72User
        mBleApi?.getScaleStatusForUser(user?.uuid ?: 0)
    }

    override fun onPause() {
        super.onPause()
        BleApi.unRegisterForNotifications(this)
    }

    override fun finish() {
        super.finish()
        Constants.IS_NEW_TASK = true
    }

    companion object {
        private const val TAG = "SBF7xDeviceInformation"
    }
}
