/*
 * An Android screen that shows the stored details of a BLE scale held in BF800DeviceConfiguration
 * and lets the user edit its optional name. onCreate binds the views, asks BleApi for the module
 * version and wires the update button. onResume fills the fields from the configuration and
 * registers the Otto @Subscribe handlers, and onPause unregisters them, so bus events reach this
 * screen only while it is in the foreground. A ModuleVersionReceived event refreshes the fields
 * and saves the reported firmware version through DeviceDataHelper, while a disconnect event
 * closes the screen.
 */
package com.cydezo.deviceClass.scale.ble

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.obbetia.connect.healthmanager.core.util.Constants.BF800DeviceConfiguration
import com.obbetia.connect.healthmanager.core.util.Constants.IS_NEW_TASK
import com.obbetia.connect.healthmanager.core.util.Constants.USER_ID
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper
import com.dalnenor.bleapi.events.Bf800DeviceDisconnected
import com.dalnenor.bleapi.events.ModuleVersionReceived
import com.dalnenor.bleapi.exceptions.BleNotEnableException
import com.dalnenor.bleapi.exceptions.BleNotSupportedException
import com.cydezo.application.ApplicationMgmt
import com.cydezo.common.utility.extendedControls.SHCButton
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.ble.BleApi
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.squareup.otto.Subscribe

import de.elmetix.healthcoach.R

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SBF70DeviceInformation : BaseActivity() {
    private lateinit var log: Logger
    /**
     * Stays null if getInstance throws; after the version request in onCreate it is not used
     * again.
     */
    private var mBleApi: BleApi? = null
    private lateinit var tvDeviceNameData: TextView
    private lateinit var tvBatteryLevelData: TextView
    private lateinit var tvNoOfActiveUserData: TextView
    private lateinit var tvFwVersionData: TextView
    private lateinit var tvSwVersionData: TextView
    private lateinit var tvValidation: TextView
    private lateinit var btnSaveDeviceInfo: SHCButton
    private lateinit var edScaleNameOptionalData: SHCEditText
    var toolbar: Toolbar? = null
    /**
     * The non-null assertions below rely on this being set in onCreate, and onResume recreates it
     * if it is null.
     */
    private var deviceDataHelper: DeviceDataHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_information_screen)
        log = LoggerFactory.getLogger(com.cydezo.deviceClass.scale.ble.SBF70DeviceInformation::class.java)
        deviceDataHelper = DeviceDataHelper(this)
        tvDeviceNameData = findViewById<TextView>(R.id.tvDeviceNameData)
        tvBatteryLevelData = findViewById<TextView>(R.id.tvBatteryLevelData)
        tvNoOfActiveUserData = findViewById<TextView>(R.id.tvNoOfActiveUserData)
        tvFwVersionData = findViewById<TextView>(R.id.tvFwVersionData)
        tvSwVersionData = findViewById<TextView>(R.id.tvSwVersionData)
        tvValidation = findViewById<TextView>(R.id.tvValidation)
        btnSaveDeviceInfo = findViewById<SHCButton>(R.id.btnSaveDeviceInfo)
        edScaleNameOptionalData = findViewById<SHCEditText>(R.id.edScaleNameOptionalData)

        // If BLE is disabled or unsupported, the error is logged and the screen still opens,
        // showing only the stored values because no version event will arrive.
        try {
            mBleApi = BleApi.getInstance(applicationContext)
            // The reply arrives in onModuleVersionReceived
            mBleApi!!.getModuleVersion()
        } catch (e: BleNotEnableException) {
            log.error(TAG + "Ble feature is not enabled.(Device Information)", e)
        } catch (e: BleNotSupportedException) {
            log.error(TAG + "Ble feature is not enabled.(Device Information)", e)
        }
        displayToolbar()
        btnSaveDeviceInfo.setVisibility(View.VISIBLE)
        btnSaveDeviceInfo.setText(com.dalnenor.bleapi.R.string.btn_Update)
        btnSaveDeviceInfo.setOnClickListener(View.OnClickListener {
            saveDeviceInformationData()
        })
    }

    private fun saveDeviceInformationData() {
        try {
            IS_NEW_TASK = true
            // The lookup uses the current user, the typed name and the configured device id, and a
            // result above zero is treated as the name already being taken.
            val result = deviceDataHelper!!.getOptionalDeviceNameByUserIdandDeviceName(
                    USER_ID,
                    edScaleNameOptionalData!!.getText().toString(),
                    BF800DeviceConfiguration.getId())


            // Empty text is saved without looking at the lookup result, so clearing the name is
            // never rejected as a duplicate.
            if (edScaleNameOptionalData!!.getText().toString().equals("")) {
                tvValidation!!.setVisibility(View.INVISIBLE)
                updateOptionalScaleName(edScaleNameOptionalData!!.getText().toString())
            } else if (result > 0) {
                tvValidation!!.setVisibility(View.VISIBLE)
                tvValidation!!.setText(resources.getString(com.dalnenor.bleapi.R.string.BF800_Scale_SameOptionalNameForDifferentScale))
                // The screen stays open, so the flag set above is cleared again.
                IS_NEW_TASK = false
                return
            } else {
                tvValidation!!.setVisibility(View.INVISIBLE)
                updateOptionalScaleName(edScaleNameOptionalData!!.getText().toString())
            }
            // Runs only after a save, so the screen stays open while the duplicate message is
            // shown.
            onBackPressed()


        } catch (e: Exception) {
            log.error(TAG + "", e)
        }

    }

    private fun displayToolbar() {
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The title is the SBF70 device-name string, and only the back callback does anything,
        // because the save and info callbacks are empty.
        ToolbarManagement(this).showToolbar(
                this,
                toolbar!!, true, true, true, resources.getString(com.dalnenor.bleapi.R.string.DeviceList_Device_SBF70), false, false,
                object : ToolBarClickCallBack {

                    override fun clickSaveButton() {


                    }

                    override fun clickBackButton() {
                        onBackPressed()
                    }

                    override fun clickInfoButton() {

                    }
                })
    }

    private fun setInitialData(isEventData: Boolean) {
        try {

            // The device-name row is filled only when the configured name is exactly "SANITAS
            // SBF70"; otherwise the view keeps its layout text.
            if (BF800DeviceConfiguration.getDeviceName() == "SANITAS SBF70") {
                tvDeviceNameData!!.setText(resources.getString(com.dalnenor.bleapi.R.string.BF800Settings_DeviceInfo_lblDeviceName) + ": " + BF800DeviceConfiguration.getDeviceName())
            }
            // The %% in the pattern prints a literal percent sign, so a level of 87 is shown as
            // "label: 87%", formatted with the central locale from FORMATTER_HELPER.
            val betteryLevel = String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER!!.getCentralLocale(),
                    "%s: %d%%",
                    resources.getString(com.dalnenor.bleapi.R.string.BF800Settings_DeviceInfo_lblBatteryLevel),
                    BF800DeviceConfiguration.getBetteryLevel().toInt())
            tvBatteryLevelData!!.setText(betteryLevel)
            // Shows how many entries getUsersOnDevices() holds, not a value read from the scale.
            tvNoOfActiveUserData!!.setText(resources.getString(com.dalnenor.bleapi.R.string.BF800Settings_DeviceInfo_lblNoOfActiveUser) + ": " + BF800DeviceConfiguration.getUsersOnDevices().size)
            // On the event path this is skipped because onModuleVersionReceived writes the
            // firmware field itself right afterwards; from onResume the stored version is shown
            // with one decimal, so 2 becomes "2.0".
            if (!isEventData) {
                var firmwareVersion = String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER!!.getCentralLocale(),
                        "%s: %.1f",
                        resources.getString(com.dalnenor.bleapi.R.string.BF800Settings_DeviceInfo_lblFwVersion),
                        BF800DeviceConfiguration.getFirmwareVersion())
                tvFwVersionData!!.setText(firmwareVersion)
            }
            var swVersion = String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER!!.getCentralLocale(),
                    "%s: %.1f",
                    resources.getString(com.dalnenor.bleapi.R.string.BF800Settings_DeviceInfo_lblSwVersion),
                    BF800DeviceConfiguration.getScaleVersion())
            tvSwVersionData!!.setText(swVersion)
            // The edit field is overwritten on every call, both in onResume and on each version
            // event, so any unsaved text the user typed is replaced.
            edScaleNameOptionalData!!.setText(BF800DeviceConfiguration.getOptionalDeviceName())
        } catch (e: Exception) {
            log.error(TAG + " setInitialData - error:", e);
        }

    }


    @Subscribe
    fun onModuleVersionReceived(event: ModuleVersionReceived) {
        // View updates have to run on the UI thread, so the handler posts its work there.
        runOnUiThread(Runnable
        {
            setInitialData(true)
            // The raw status text is shown first, then it is parsed with toFloat(), so "1.5" is
            // stored as 1.5f and saved together with the rest of the configuration.
            tvFwVersionData!!.setText(resources.getString(com.dalnenor.bleapi.R.string.BF800Settings_DeviceInfo_lblFwVersion) + ": " + event.status)
            BF800DeviceConfiguration.setFirmwareVersion(event.status.toFloat())
            deviceDataHelper!!.updateDeviceClientRelationship(BF800DeviceConfiguration)
        })
    }

    @Subscribe
    fun onDeviceDisconnected(event: Bf800DeviceDisconnected) {
        runOnUiThread(Runnable
        {
            // Closes the scale-settings screens through ApplicationMgmt before this activity
            // finishes itself.
            ApplicationMgmt.closebf800SelectedScaleSettings()
            finish()
        })
    }

    private fun updateOptionalScaleName(optionalScaleName: String) {
        // Writes only when the name has changed, so saving an unchanged name causes no database
        // update.
        if (optionalScaleName != BF800DeviceConfiguration.getOptionalDeviceName()) {
            BF800DeviceConfiguration.setOptionalDeviceName(optionalScaleName)
            deviceDataHelper!!.updateDeviceClientRelationship(BF800DeviceConfiguration)
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the fields before registering, so the stored values are already on screen
        // before any event can change them.
        setInitialData(false)
        BleApi.registerForNotifications(this)
        if (deviceDataHelper == null) {
            deviceDataHelper = DeviceDataHelper(this)
        }
    }

    override fun onPause() {
        super.onPause()
        // Mirrors the registration in onResume, so no events are delivered to a paused activity.
        BleApi.unRegisterForNotifications(this)
    }

    companion object {
        private const val TAG = "SBF70DeviceInformation"
    }
}
