/*
 * Runs the search-and-pair step for an SBF73 scale. On creation it resets the shared BLE API and
 * loads the current user's stored SBF73 relationship into the Constants globals. A button click,
 * or a delayed check on resume, then starts a BLE scan behind a progress dialog. Scan and
 * connection results arrive through Otto @Subscribe handlers: a found scale is connected, and a
 * completed connection fills Constants.SBF73DeviceConfiguration and opens
 * SBF7xCreateNewUserScreen, while a 20-second runnable ends a fruitless scan with a not-found
 * dialog. pairingScreenActive, set in onStart and cleared in onStop, decides whether the dialogs
 * are shown and whether the next screen is opened.
 */
package com.cydezo.deviceClass.scale.ble.sbf73

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button

import androidx.appcompat.widget.Toolbar

import com.obbetia.connect.healthmanager.core.json.Device
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration.HealthCoachDeviceId
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper
import com.dalnenor.bleapi.events.DeviceDisconnected
import com.dalnenor.bleapi.events.SBF73ConnectionCompleted
import com.dalnenor.bleapi.events.SBF73DeviceDisconnected
import com.dalnenor.bleapi.events.SBF73ScaleFound
import com.dalnenor.bleapi.exceptions.BleNotEnableException
import com.dalnenor.bleapi.exceptions.BleNotSupportedException
import com.cydezo.common.utility.extendedControls.SHCButton
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.ble.BleApi
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.cydezo.deviceClass.scale.ble.SBF7xCreateNewUserScreen
import com.squareup.otto.Subscribe

import de.elmetix.healthcoach.R

import java.io.Serializable

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SBF73PairingScaleSelectionList : BaseActivity(), View.OnClickListener {

    /**
     * Assigned in onCreate. Its label, compared case-insensitively with string resources, chooses
     * what a click does; the code here reads the label but never sets it.
     */
    private lateinit var btnCommonSbf73: SHCButton
    private var log: Logger? = null
    /**
     * Last device delivered by onSBF73ScaleFound; onSBF73ConnectionCompleted reads its address to
     * become the stored udid.
     */
    private var bluetoothDevice: BluetoothDevice? = null
    private var deviceDataHelper: DeviceDataHelper? = null
    /**
     * Stays null when BleApi.getInstance throws in onCreate; the Bluetooth state receiver tries
     * again to create it once Bluetooth reports on.
     */
    private var mBleApi: BleApi? = null
    /**
     * The current user's stored SBF73 relationship, reloaded on each resume; when present it
     * replaces the global configuration once a connection completes.
     */
    var deviceClient: DeviceClientRelationship? = null
    var toolbar: Toolbar? = null
    private var shcProgressDialog: SHCProgressDialog? = null
    /**
     * Created on the activity's construction thread, the main thread, so the posted runnables run
     * where the dialogs can be touched.
     */
    private val mHandler = Handler()
    private var device: Device? = null
    private var sharedPreferences: SharedPreferences? = null
    /**
     * Set while the not-found dialog is open so that no new searching dialog is stacked on it;
     * only that dialog's dismiss button clears it.
     */
    private var isAlertDialogVisible = false
    /**
     * True between onStart and onStop; late events and timeouts check it before showing dialogs or
     * starting the next screen.
     */
    private var pairingScreenActive = false
    private val bluetoothStateChangeReceiver = BluetoothStateChangeReceiver()

    /**
     * Uses the typed getSerializableExtra on API 33 and later; earlier versions use the untyped
     * call with a safe cast, so a value of the wrong type yields null.
     */
    private inline fun <reified T : Serializable> Intent.serializable(key: String): T? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getSerializableExtra(
            key, T::class.java
        ) else @Suppress("DEPRECATION") getSerializableExtra(key) as? T
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bf800_pairing_scale_selection)
        sharedPreferences = getSharedPreferences("ConnectionPreferences", MODE_PRIVATE)
        log = LoggerFactory.getLogger(SBF73PairingScaleSelectionList::class.java)
        // Both branches read the same "device" extra, one from the Bundle and one through the
        // extension above.
        intent.extras?.let {
            from = it.getInt("From")
            device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) it.getSerializable(
                "device", Device::class.java
            )
            else intent.serializable<Device>("device")
        }
        // Requires the "device" extra; if it is absent or of another type, this line throws.
        Constants.currentDeviceId = device!!.deviceId
        Log.d(Companion.TAG, "DeviceId : " + Constants.currentDeviceId)

        deviceDataHelper = DeviceDataHelper(this)
        // Drops any previous link, sets transfer mode 1 and empties the shared static scale list
        // before a new search. If getInstance throws, mBleApi stays null and onStart hands over to
        // the receiver.
        try {
            mBleApi = BleApi.getInstance(this)
            mBleApi!!.disconnectDevice()
            mBleApi!!.setScaleDataTransferMode(1)
            BleApi.allScaleList.clear()
        } catch (e: BleNotEnableException) {
            log?.error("Ble feature is not enabled.", e)
        } catch (e: BleNotSupportedException) {
            log?.error("Ble feature is not supported.", e)
        }
        btnCommonSbf73 = findViewById(R.id.btnSearchNewDevice)
        btnCommonSbf73.setOnClickListener(this)
        // Marks trusted scales as out of range so that only a new scan can bring them back. The
        // list is empty here unless the setup above threw before clear().
        for (scale in BleApi.allScaleList) {
            if (scale.isTrusted) {
                scale.isInRange = false
            }
        }
        Constants.USER_ID = currentUserId
        deviceClient = deviceDataHelper?.getDeviceClientRelationshipForUserId(
            Constants.USER_ID,
            HealthCoachDeviceId.SBF73.value
        )
        // With a stored relationship, it and its details become the globals. Otherwise fresh empty
        // objects are used, so later code can read and write their fields without null checks.
        if (deviceClient != null) {
            Constants.SBF73DeviceConfiguration = deviceClient
            Constants.currentSBF73User =
                deviceDataHelper?.getDeviceClientDetailsOnRelationshipId(Constants.SBF73DeviceConfiguration.id)
        } else {
            Constants.SBF73DeviceConfiguration = DeviceClientRelationship()
            Constants.currentSBF73User = DeviceClientDetails()
        }
        displayToolbar()
    }

    /**
     * The toolbar's title comes from a string resource; the callbacks are empty, so its buttons
     * trigger nothing from this screen.
     */
    private fun displayToolbar() {
        toolbar = findViewById(R.id.toolbar)
        val toolbarManagement = ToolbarManagement(this)
        toolbarManagement.showToolbar(this,
            toolbar!!,
            true,
            false,
            true,
            this.resources.getString(com.dalnenor.bleapi.R.string.DeviceList_Device_SBF73),
            false,
            false,
            object : ToolBarClickCallBack {
                override fun clickBackButton() {}
                override fun clickSaveButton() {}
                override fun clickInfoButton() {}
            })
    }

    /**
     * The listener is removed first so that repeated taps cannot start a second scan. It comes
     * back when mBleApi is null, on resume, or when the not-found dialog is dismissed.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnSearchNewDevice -> {
                btnCommonSbf73.setOnClickListener(null)
                if (btnCommonSbf73.text.toString().equals(
                        resources.getString(com.dalnenor.bleapi.R.string.common_btn_searchDevice),
                        true
                    )
                ) {
                    // Registering before scanning lets the found and connected events reach this
                    // activity; onPause unregisters again.
                    BleApi.registerForNotifications(this)
                    if (mBleApi != null) {
                        showScaleSearchingProgressDialog()
                        mBleApi!!.disconnectDevice()
                        mBleApi!!.startScanning()
                    } else {
                        btnCommonSbf73.setOnClickListener(this)
                    }
                } else if (btnCommonSbf73.text.toString().equals(
                        resources.getString(com.dalnenor.bleapi.R.string.ExistUserDataList_lbl_RemoveScale),
                        true
                    )
                ) {
                    try {
                        if (!isFinishing) {
                            // Skipped while the activity is finishing; any exception is only
                            // logged, and the listener is not restored in this branch.
                            mBleApi!!.removeDevice(this, false, "SBF73")
                        }
                    } catch (e: Exception) {
                        log?.error(Companion.TAG + " :  Error : " + e.message)
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Re-registers for events after onPause removed them and reloads the relationship. After 1000
     * ms, if the screen is still active and the button reads Next, it clears the list, updates the
     * trusted list and scans again.
     */
    override fun onResume() {
        super.onResume()
        try {
            BleApi.registerForNotifications(this)
            deviceClient =
                deviceDataHelper?.getDeviceClientRelationshipForUserId(
                    Constants.USER_ID,
                    HealthCoachDeviceId.SBF73.value
                )
            btnCommonSbf73.setOnClickListener(this)
            btnCommonSbf73.let {
                mHandler.postDelayed({
                    if (pairingScreenActive) {
                        if (btnCommonSbf73.text.toString().equals(
                                resources.getString(com.dalnenor.bleapi.R.string.Btn_Next),
                                true
                            )
                        ) {
                            if (mBleApi != null) {
                                BleApi.allScaleList.clear()
                                mBleApi!!.updateTrustedList()
                                showScaleSearchingProgressDialog()
                                mBleApi!!.disconnectDevice()
                                mBleApi!!.startScanning()
                            }
                        }
                    }
                }, 1000)
            }
        } catch (e: Exception) {
            log?.let {
                it.error(Companion.TAG + " onResume - error:" + e.message, e)
            }
        }
    }

    override fun onPause() {
        stopDeviceConnectionProcess("onPause")
        super.onPause()
    }

    /**
     * Otto delivers on the posting thread, which may not be the main thread, so the dismiss is
     * moved there.
     */
    @Subscribe
    fun onDeviceDisconnected(event: SBF73DeviceDisconnected?) {
        runOnUiThread {
            if (shcProgressDialog != null && shcProgressDialog!!.isShowing) shcProgressDialog!!.dismiss()
        }
    }

    /**
     * Posted for 20000 ms each time the searching dialog is shown, and removed when a scale is
     * found or the screen pauses. When it fires, it stops the scan and reports not-found only if
     * the screen is still active and not destroyed.
     */
    private val hideScaleSearchProgressDialogOnRequestTimeOut =
        Runnable {
            BleApi.unRegisterForNotifications(this)
            mBleApi!!.stopScanning()
            if (shcProgressDialog != null) {
                if (shcProgressDialog!!.isShowing && pairingScreenActive) {
                    shcProgressDialog!!.dismiss()
                }
            }
            if (pairingScreenActive && !isDestroyed) {
                showDialogAfterScanningScale()
            }
        }

    /**
     * When the stored configuration is trusted and has a udid, only a scale whose address matches
     * it, ignoring letter case, goes on. Otherwise the first SBF73 found is taken.
     */
    @Subscribe
    fun onSBF73ScaleFound(event: SBF73ScaleFound) {
        log!!.debug("_onSBF73ScaleFound--> " + device!!.deviceId)
        runOnUiThread {
            bluetoothDevice = event.bluetoothDevice
            if (bluetoothDevice != null && bluetoothDevice!!.address != null) {
                if (Constants.SBF73DeviceConfiguration.isTrusted && Constants.SBF73DeviceConfiguration.udid != null && bluetoothDevice!!.address != null) {
                    if (!Constants.SBF73DeviceConfiguration.udid.equals(
                            bluetoothDevice!!.address,
                            ignoreCase = true
                        )
                    ) {
                        return@runOnUiThread
                    }
                }
                // Scanning stops before connecting, and the timeout is cancelled so that the
                // not-found dialog cannot appear during the connection.
                mBleApi!!.stopScanning()
                mBleApi!!.forceConnect(bluetoothDevice)
                mHandler.removeCallbacks(hideScaleSearchProgressDialogOnRequestTimeOut)
                // Reuses the searching dialog if it exists, and a reused dialog keeps its message;
                // only a dialog created here gets the login message.
                if (shcProgressDialog == null) {
                    shcProgressDialog = SHCProgressDialog()
                    shcProgressDialog!!.isCancelable = false
                    shcProgressDialog!!.setMessage(getString(com.dalnenor.bleapi.R.string.login_dialog_desc))
                }
                if (pairingScreenActive) shcProgressDialog!!.show(
                    supportFragmentManager,
                    TAG,
                    true
                )
            }
        }
    }

    @Subscribe
    fun onSBF73ConnectionCompleted(event: SBF73ConnectionCompleted) {
        runOnUiThread {
            if (pairingScreenActive) {
                if (shcProgressDialog != null && shcProgressDialog!!.isShowing) {
                    shcProgressDialog!!.dismiss()
                }
                if (shcProgressDialog != null && shcProgressDialog!!.isShowing && pairingScreenActive) {
                    shcProgressDialog!!.dismiss()
                }
                // Without an address there is nothing to store, so the event is only logged and
                // the screen stays.
                if (bluetoothDevice == null || bluetoothDevice!!.address == null)
                    log!!.debug(Companion.TAG + " : onSBF73ConnectionCompleted : bluetoothDevice || bluetoothDevice.getAddress is NULL ")
                else {
                    // Takes the stored relationship if there is one; otherwise it keeps the empty
                    // global from onCreate and marks it untrusted. The fields below are then
                    // overwritten either way.
                    if (deviceClient != null) {
                        Constants.SBF73DeviceConfiguration = deviceClient!!
                    } else {
                        Constants.SBF73DeviceConfiguration.isTrusted = false
                    }
                    Constants.SBF73DeviceConfiguration.deviceId = HealthCoachDeviceId.SBF73.value
                    Constants.SBF73DeviceConfiguration.udid =
                        bluetoothDevice!!.address
                    Constants.SBF73DeviceConfiguration.deviceName = "SBF73"
                    Constants.SBF73DeviceConfiguration.userId = Constants.USER_ID
                    Constants.isBluetoothDevicesAdded = true
                    // Passes on the count of unknown measurements from the event, the original
                    // From value and the device.
                    val intent =
                        Intent(this, SBF7xCreateNewUserScreen::class.java)
                    intent.putExtra(
                        "UnknownMeasurement",
                        event.unknownmeasurementCount
                    )
                    intent.putExtra("From", from)
                    intent.putExtra("device", device)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * IS_NEW_TASK is set after super.finish(), on every finish of this screen.
     */
    override fun finish() {
        super.finish()
        Constants.IS_NEW_TASK = true
    }

    /**
     * After a general device disconnect, scanning resumes if the API exists.
     */
    @Subscribe
    fun onDeviceDisconnect(event: DeviceDisconnected?) {
        runOnUiThread {
            if (mBleApi != null) {
                mBleApi!!.startScanning()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        pairingScreenActive = true
        bluetoothStateChangeReceiver.let {
            val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            // Registered on every onStart and unregistered again in onStop. Bluetooth turned on
            // while the screen was stopped is taken up here, as the receiver would have done.
            registerReceiver(it, filter)
            // The receiver reads the Bluetooth state from Settings rather than from the intent's
            // extras, so this bare intent is enough to create the API when Bluetooth is already
            // on.
            if (mBleApi == null) it.onReceive(this, Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        }
    }

    /**
     * The flag is cleared first so that any event still arriving shows nothing. A failed
     * unregister is logged instead of ending onStop.
     */
    override fun onStop() {
        pairingScreenActive = false
        bluetoothStateChangeReceiver?.let {
            try {
                unregisterReceiver(bluetoothStateChangeReceiver)
            } catch (e: Exception) {
                log!!.error(
                    Companion.TAG + "unregisterReceiver(bluetoothStateChangeReceiver)" + e
                )
            }
        }
        super.onStop()
    }

    /**
     * A value above 0 in Settings.System.BLUETOOTH_ON counts as on. With BLE present, the API is
     * created lazily, then registration and a scan follow. Right after creation, startScanning is
     * therefore called twice in a row.
     */
    private inner class BluetoothStateChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                Log.d(Companion.TAG, "Bluetooth State Changed")
                val btState = Settings.System.getInt(
                    context.contentResolver,

                    Settings.System.BLUETOOTH_ON, 0
                )
                if (btState > 0) {
                    Log.d(Companion.TAG, "Bluetooth on")
                    if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        try {
                            if (mBleApi == null) {
                                mBleApi =
                                    BleApi.getInstance(this@SBF73PairingScaleSelectionList)
                                mBleApi!!.setScaleDataTransferMode(1)
                                mBleApi!!.startScanning()
                            }
                        } catch (e: BleNotEnableException) {
                            log!!.error("Ble feature is not enabled.", e)
                        } catch (e: BleNotSupportedException) {
                            log!!.error("Ble feature is not supported.", e)
                        }
                        BleApi.registerForNotifications(this@SBF73PairingScaleSelectionList)
                        if (mBleApi != null) mBleApi!!.startScanning()
                    }
                } else {
                    Log.d(Companion.TAG, "Bluetooth off")
                }
            }
        }
    }

    /**
     * The custom layout has no cancel path: the dialog is not cancelable, and only its dismiss
     * button closes it, clears the flag and re-enables the search button. The transparent window
     * background lets the layout draw its own shape.
     */
    private fun showDialogAfterScanningScale() {
        isAlertDialogVisible = true
        val context: Context = this
        val layoutInflater = LayoutInflater.from(context)
        val deviceNotFound = layoutInflater.inflate(R.layout.bf800_device_not_found, null)
        val dismissButton = deviceNotFound.findViewById<Button>(R.id.dismissbtn)
        val notFoundDialog = AlertDialog.Builder(context)
            .setView(deviceNotFound)
            .setCancelable(false)
            .create()
        dismissButton.setOnClickListener {
            isAlertDialogVisible = false
            btnCommonSbf73.setOnClickListener(this)
            notFoundDialog.dismiss()
        }
        notFoundDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        notFoundDialog.show()
    }

    /**
     * The dialog is created once and reused for later searches. It is shown, and the timeout
     * posted, only while no not-found dialog is open and the screen is active, so otherwise the
     * scan runs without a timeout.
     */
    private fun showScaleSearchingProgressDialog() {
        if (shcProgressDialog == null) {
            shcProgressDialog = SHCProgressDialog()
            shcProgressDialog!!.isCancelable = false
            shcProgressDialog!!.setMessage(getString(com.dalnenor.bleapi.R.string.Scale_Pairing_searchScale))
        }
        if (!isAlertDialogVisible){
            if (pairingScreenActive) {
                shcProgressDialog!!.show(supportFragmentManager, TAG, true)
                mHandler.postDelayed(
                    hideScaleSearchProgressDialogOnRequestTimeOut,
                    20000
                )
            }
        }
    }

    /**
     * Two separate try blocks, so that a failure while removing the timeout does not skip stopping
     * the scan and unregistering; the from string only labels the log.
     */
    private fun stopDeviceConnectionProcess(from: String) {
        try {
            mHandler.removeCallbacks(hideScaleSearchProgressDialogOnRequestTimeOut)
        } catch (e: Exception) {
            log?.error(Companion.TAG + " " + from + " - error:" + e.message, e)
        }
        try {
            if (mBleApi != null) mBleApi!!.stopScanning()
            BleApi.unRegisterForNotifications(this)
        } catch (e: Exception) {
            log?.error(Companion.TAG + " " + from + " - error:" + e.message, e)
        }
    }

    /**
     * Stops scanning and event delivery before the activity is left.
     */
    override fun onBackPressed() {
        stopDeviceConnectionProcess("onBackPressed")
        super.onBackPressed()
    }


    companion object {
        private const val TAG = "SBF73PairingScaleSelectionList"
    }
}
