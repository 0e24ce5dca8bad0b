/*
 * Runs a screen that prepares the BLE layer for an activity sensor and reacts to its @Subscribe
 * events. onCreate, onResume and the Bluetooth-on broadcast each obtain BleApi and set both
 * transfer modes to 1. onResume and onPause pair notification registration with starting and
 * stopping the scan. The state receiver is registered in onStart and unregistered in onDestroy.
 * The alarm-set event ends the flow: it records where to navigate, resets the AS80 transfer mode,
 * closes related screens and finishes.
 */
package com.cydezo.deviceClass.activity.ble

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.dalnenor.bleapi.R as BleR
import com.dalnenor.bleapi.events.AS80DeviceDisconnected
import com.dalnenor.bleapi.events.AS80UserSettingSetSuccessfully
import com.dalnenor.bleapi.events.ASSettingsUpdated
import com.dalnenor.bleapi.events.AlarmSetSuccessfully
import com.dalnenor.bleapi.exceptions.BleNotEnableException
import com.dalnenor.bleapi.exceptions.BleNotSupportedException
import com.cydezo.application.ApplicationMgmt
import com.cydezo.common.utility.Utility
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.ble.BleApi
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.cydezo.deviceClass.dashboard.TabbedActivity
import com.squareup.otto.Subscribe

import de.elmetix.healthcoach.R

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ActivitySensorSyncSettings : BaseActivity() {

    private val TAG = "ActivitySensorSyncSettings"

    /**
     * Reassigned on every getInstance call that succeeds in onCreate, onResume or the Bluetooth-on
     * receiver. onResume and onPause test isInitialized before they start or stop scanning.
     */
    private lateinit var mBleApi: BleApi

    private var activitySensorSettings: ActivitySensorSettings = ActivitySensorSettings()

    private lateinit var log: Logger
    private val bluetoothStateChangeReceiver: BluetoothStateChangeReceiver =
        BluetoothStateChangeReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sensor_sync_settings)

        // From and deviceClass are read only when extras exist; otherwise both keep their current
        // values. From later decides whether TabbedActivity is opened, and deviceClass decides
        // which navigation flag is set.
        val extras = intent.extras
        if (extras != null) {
            from = extras.getInt("From")
            selectedDeviceClass = extras.getString("deviceClass")
        }

        log = LoggerFactory.getLogger(ActivitySensorSyncSettings::class.java)
        activitySensorSettings = Constants.currentUserActivitySensorSettings
        // Only a stored MAC address that is neither null nor empty marks the settings trusted, and
        // in-range is then reset to false. An empty string counts as a missing address.
        if (Constants.currentUserActivitySensorSettings.macAddress != null && Constants.currentUserActivitySensorSettings.macAddress != "") {
            activitySensorSettings.setTrusted(true)
            activitySensorSettings.setInRange(false)
        }

        // mBleApi is only assigned on BLE hardware and when getInstance does not throw; otherwise
        // it stays uninitialized until a later getInstance call succeeds.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            try {
                mBleApi = BleApi.getInstance(applicationContext)
                // Both modes are set to 1 here and again on every onResume. Only the AS80 mode is
                // set back to 0, in onAS80AlarmSetSuccessfully.
                mBleApi.setAS80TransferMode(1)
                mBleApi.setScaleDataTransferMode(1)
            } catch (e: BleNotEnableException) {
                log.error("Ble feature is not enabled.", e)
            } catch (e: BleNotSupportedException) {
                log.error("Ble feature is not supported.", e)
            }
        }

        displayToolbar()
    }

    /**
     * Only the back button acts, through onBackPressed; the info and save callbacks are empty. The
     * title comes from the BLE library's string resources rather than the app's R.
     */
    private fun displayToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        val toolbarManagement = ToolbarManagement(this)
        val toolbarClickCallBack = object : ToolBarClickCallBack {
            override fun clickBackButton() {
                onBackPressed()
            }

            override fun clickInfoButton() {

            }

            override fun clickSaveButton() {

            }
        }
        toolbarManagement.showToolbar(this, toolbar, true, true, true, resources.getString(BleR.string.DeviceList_Device_SAS75), false, false, toolbarClickCallBack)
    }

    @Subscribe
    fun onAS80DeviceDisconnected(as80DeviceDisconnected: AS80DeviceDisconnected?) {
        runOnUiThread {
        }
    }

    @Subscribe
    fun onASSettingsUpdated(assettingsUpdated: ASSettingsUpdated?) {
        val snackbarMsg = Utility.setSnackbarMsg(this, Enumeration.SnackbarHelper.SAS75Added, 0)
        Utility.showSnackbar(this as AppCompatActivity, snackbarMsg)

    }

    @Subscribe
    fun onAS80UserSettingsSetSuccessfully(as80UserSettingSetSuccessfully: AS80UserSettingSetSuccessfully?) {

    }

    @Subscribe
    fun onAS80AlarmSetSuccessfully(alarmSetSuccessfully: AlarmSetSuccessfully?) {
        // The case-insensitive equals on the nullable deviceClass returns false for null. So
        // "sleep" sets isGotoSleep, while null or any other class sets neither flag.
        runOnUiThread(Runnable {
            if (selectedDeviceClass.equals("Activity", ignoreCase = true)) {
                Constants.isGotoActivity = true
            } else if (selectedDeviceClass.equals("Sleep", ignoreCase = true)) {
                Constants.isGotoSleep = true
            }
            // The AS80 mode goes back to 0 before the other screens close; the scale mode stays at
            // 1.
            mBleApi.setAS80TransferMode(0)
            ApplicationMgmt.closeAS80ActivitySettings()
            ApplicationMgmt.closeDeviceInfoScreenActivity()
            // finish is overridden, so Constants.IS_NEW_TASK is already true when the launch below
            // runs. Example: From 0 with deviceClass "Activity" sets isGotoActivity, finishes,
            // then starts TabbedActivity with From 3 and isFromOtherActivity true.
            finish()
            if (from == 0) {
                val launch = Intent(this, TabbedActivity::class.java)
                TabbedActivity.isFromOtherActivity = true
                launch.putExtra("From", 3)
                startActivity(launch)
            }
        })
    }

    override fun finish() {
        super.finish()
        Constants.IS_NEW_TASK = true
    }

    override fun onDestroy() {
        super.onDestroy()
        if (bluetoothStateChangeReceiver != null) {
            try {
                // Android throws IllegalArgumentException when a receiver that is not registered
                // is unregistered. The catch only logs it, so onDestroy still completes.
                unregisterReceiver(bluetoothStateChangeReceiver)
            } catch (ex: Exception) {
                log.error(TAG + "onDestroy :- unregisterReceiver" + ex)
            }

        }
    }

    override fun onResume() {
        super.onResume()

        // Obtains BleApi again each time the screen resumes, so Bluetooth turned on while paused
        // is picked up here.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            try {
                // Obtains the instance, which throws when Bluetooth is not available, and sets
                // the transfer modes that onCreate could not set then
                mBleApi = BleApi.getInstance(applicationContext)
                mBleApi.setAS80TransferMode(1)
                mBleApi.setScaleDataTransferMode(1)
            } catch (e: BleNotEnableException) {
                log.error("Ble feature is not enabled.", e)
            } catch (e: BleNotSupportedException) {
                log.error("Ble feature is not supported.", e)
            }
        }

        // Notification registration happens even without BLE support, but scanning starts only
        // once some getInstance call has succeeded. The isInitialized test prevents
        // UninitializedPropertyAccessException when none has.
        BleApi.registerForNotifications(this)
        if (::mBleApi.isInitialized) mBleApi.startScanning()
    }

    override fun onStart() {
        super.onStart()
        if (bluetoothStateChangeReceiver != null) {
            val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            registerReceiver(bluetoothStateChangeReceiver, filter)
        }
    }

    override fun onPause() {
        super.onPause()
        BleApi.unRegisterForNotifications(this)
        if (::mBleApi.isInitialized) mBleApi.stopScanning()
    }

    /**
     * Declared inner so it can reassign the activity's mBleApi and use its packageManager, log and
     * TAG.
     */
    private inner class BluetoothStateChangeReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                Log.d(TAG, "Bluetooth State Changed")
                // Reads the BLUETOOTH_ON setting with 0 as the default, so a missing setting
                // counts as off and any positive value counts as on.
                val bleStatus = Settings.System.getInt(
                    context.contentResolver,
                    Settings.Global.BLUETOOTH_ON, 0
                )
                // Only the on branch restarts scanning and notification registration; turning
                // Bluetooth off just logs.
                if (bleStatus > 0) {
                    Log.d(TAG, "Bluetooth on")
                    if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        try {
                            // Obtains the instance, which throws when Bluetooth is not available
                            mBleApi = BleApi.getInstance(applicationContext)
                            mBleApi.setAS80TransferMode(1)
                            mBleApi.setScaleDataTransferMode(1)
                        } catch (e: BleNotEnableException) {
                            log.error("Ble feature is not enabled.", e)
                        } catch (e: BleNotSupportedException) {
                            log.error("Ble feature is not supported.", e)
                        }

                        mBleApi.startScanning()
                        BleApi.registerForNotifications(this@ActivitySensorSyncSettings)
                    }
                } else
                    Log.d(TAG, "Bluetooth off")
            }
        }
    }

}
