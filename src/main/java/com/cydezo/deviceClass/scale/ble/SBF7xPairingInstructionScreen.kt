/*
 * Runs the pairing screen for one scale, named "SBF72" or "SBF73" in the device record passed in
 * the launching intent, and drives the search, connection and bonding steps through BleApi.
 * onCreate loads the device and the user's stored client relationship into the static Constants
 * fields. A search started from the button or from onResume shows a progress dialog and arms a
 * 20-second timeout on mHandler. Bus events from the BLE layer, delivered to the @Subscribe
 * methods, then stop the scan, connect to an acceptable scale and write its address into
 * Constants. When bonding succeeds, the screen opens the new-user screen. scaleSearchRunning and
 * shcProgressDialog carry the search state between the lifecycle callbacks, button clicks and
 * event handlers.
 */
package com.cydezo.deviceClass.scale.ble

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
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar

import com.obbetia.connect.healthmanager.core.json.Device
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper
import com.dalnenor.bleapi.events.DeviceBondedSuccessfully
import com.dalnenor.bleapi.events.DeviceDisconnected
import com.dalnenor.bleapi.events.SBF72ConnectionCompleted
import com.dalnenor.bleapi.events.SBF72DeviceDisconnected
import com.dalnenor.bleapi.events.SBF72ScaleFound
import com.dalnenor.bleapi.events.SBF73ConnectionCompleted
import com.dalnenor.bleapi.events.SBF73DeviceDisconnected
import com.dalnenor.bleapi.events.SBF73ScaleFound
import com.dalnenor.bleapi.exceptions.BleNotEnableException
import com.dalnenor.bleapi.exceptions.BleNotSupportedException
import com.cydezo.application.ApplicationMgmt
import com.cydezo.common.utility.extendedControls.SHCButton
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.ble.BleApi
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.squareup.otto.Subscribe

import de.elmetix.healthcoach.R

import java.io.Serializable

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Implements View.OnClickListener so that the single search/remove button is handled in onClick.
 */
class SBF7xPairingInstructionScreen : BaseActivity(), View.OnClickListener {

    /**
     * Stays null when BleApi.getInstance throws in onCreate; the Bluetooth state receiver retries
     * creating it once the adapter is turned on.
     */
    private var mBleApi: BleApi? = null
    private var btnSearchSbf72: SHCButton? = null
    private var deviceImage: ImageView? = null

    /**
     * Created while the activity is constructed on the main thread, so the timeout and the delayed
     * onResume work run on the main thread.
     */
    private val mHandler = Handler()
    /**
     * Set to true by showScaleSearchingProgressDialog and back to false by the timeout or by an
     * accepted found event; onResume restarts scanning only while it is still true.
     */
    private var scaleSearchRunning = false
    /**
     * One dialog instance serves both searching and connecting, and its message is set only when
     * it is first created, so it keeps whichever message the first creator gave it.
     */
    private var shcProgressDialog: SHCProgressDialog? = null
    private var log: Logger? = null
    private var sharedPreferences: SharedPreferences? = null
    private var device: Device? = null
    private var deviceDataHelper: DeviceDataHelper? = null
    /**
     * Relationship loaded for the current user and model; it is null when none is stored, and the
     * connection-completed handlers then fall back to the object held in Constants.
     */
    public var deviceClient: DeviceClientRelationship? = null
    /**
     * Scale from the most recent found event; the connection-completed handlers store its address
     * as the udid.
     */
    private var bluetoothDevice: BluetoothDevice? = null
    private val bluetoothStateChangeReceiver = BluetoothStateChangeReceiver()
    /**
     * Fires 20000 ms after the search dialog is shown unless it is removed first: it stops
     * listening and scanning, closes the dialog and shows the not-found dialog.
     */
    private val hideScaleSearchProgressDialogOnRequestTimeOut = Runnable {
        scaleSearchRunning = false
        BleApi.unRegisterForNotifications(this@SBF7xPairingInstructionScreen)
        mBleApi!!.stopScanning()
        if (shcProgressDialog != null) {
            if (shcProgressDialog!!.isShowing) {
                shcProgressDialog!!.dismiss()
            }
        }
        showDialogAfterScanningScale()
    }
    var toolbar: Toolbar? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sbf72_pairing_scale_selection)
        sharedPreferences = getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE)
        log = LoggerFactory.getLogger(SBF7xPairingInstructionScreen::class.java)
        val extra = intent.extras
        if (extra != null) {
            // The integer passed as "From" is forwarded unchanged to the new-user screen after
            // bonding.
            from = extra.getInt("From")

            // From API 33 the typed Bundle.getSerializable is used; older versions go through the
            // serializable helper below.
            device = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                extra.getSerializable("device", Device::class.java)
            } else {
                intent.serializable("device")
            }
        }
        // Publishes the device id globally for other screens that read Constants.currentDeviceId.
        Constants.currentDeviceId = device!!.deviceId

        Log.d(TAG, "DeviceId : " + Constants.currentDeviceId)
        deviceDataHelper = DeviceDataHelper(this)
        try {
            // Drops any current connection, sets transfer mode 1 and empties the shared scale list
            // before this screen's first search. Either exception is only logged, which leaves
            // mBleApi null.
            mBleApi = BleApi.getInstance(this)
            mBleApi!!.disconnectDevice()
            mBleApi!!.setScaleDataTransferMode(1)
            BleApi.allScaleList.clear()
        } catch (e: BleNotEnableException) {
            log!!.error("Ble feature is not enabled.", e)
        } catch (e: BleNotSupportedException) {
            log!!.error("Ble feature is not supported.", e)
        }


        deviceImage = findViewById(R.id.deviceImage)
        // The comparison is case sensitive, and every name other than "SBF72" gets the SBF73
        // image.
        if ("SBF72".equals(device!!.deviceName, ignoreCase = false)) {
            deviceImage!!.setImageResource(R.drawable.icon_sbf72)
        } else {
            deviceImage!!.setImageResource(R.drawable.icon_sbf73)
        }
        btnSearchSbf72 = findViewById(R.id.btnSearchSBF72)
        btnSearchSbf72!!.setOnClickListener(this)
        // The common button stays hidden here; this screen only uses btnSearchSBF72.
        findViewById<View>(R.id.btnCommonSbf72).visibility = View.GONE
        // Sets trusted entries as out of range. The list only holds entries here if an exception
        // skipped the clear above.
        for (downloadSbf72DeviceConfiguration in BleApi.allScaleList) {
            if (downloadSbf72DeviceConfiguration.isTrusted) {
                downloadSbf72DeviceConfiguration.setInRange(false)
            }
        }
        // Loads the stored relationship and its details into the model's Constants fields. When
        // none is stored, they are reset to new empty objects, so values from an earlier pairing
        // do not carry over.
        if ("SBF72".equals(device!!.deviceName, ignoreCase = false)) {
            Constants.USER_ID = currentUserId
            deviceClient = deviceDataHelper!!.getDeviceClientRelationshipForUserId(
                Constants.USER_ID,
                Enumeration.HealthCoachDeviceId.SBF72.value
            )
            if (deviceClient != null) {
                Constants.SBF72DeviceConfiguration = deviceClient!!
                Constants.currentSBF72User =
                    deviceDataHelper!!.getDeviceClientDetailsOnRelationshipId(Constants.SBF72DeviceConfiguration.id)
            } else {
                Constants.SBF72DeviceConfiguration = DeviceClientRelationship()
                Constants.currentSBF72User = DeviceClientDetails()
            }
        } else if ("SBF73".equals(device!!.deviceName, ignoreCase = false)) {
            Constants.USER_ID = currentUserId
            deviceClient = deviceDataHelper!!.getDeviceClientRelationshipForUserId(
                Constants.USER_ID,
                Enumeration.HealthCoachDeviceId.SBF73.value
            )
            if (deviceClient != null) {
                Constants.SBF73DeviceConfiguration = deviceClient!!
                Constants.currentSBF73User =
                    deviceDataHelper!!.getDeviceClientDetailsOnRelationshipId(Constants.SBF73DeviceConfiguration.id)
            } else {
                Constants.SBF73DeviceConfiguration = DeviceClientRelationship()
                Constants.currentSBF73User = DeviceClientDetails()
            }
        }
        displayToolbar()
        // Registers this instance so that onDeviceBondedSuccessfully can later close it through
        // ApplicationMgmt.closeSbf7xPairingSelectionActivity.
        ApplicationMgmt.setSbf7xPairingScaleSelectionActivity(this)
    }

    /* Reads a serializable extra with the API suited to the running Android version */
    private inline fun <reified T : Serializable> Intent.serializable(key: String): T? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.getSerializableExtra(key, T::class.java)
        } else {
            // The safe cast returns null instead of throwing when the stored value is not a T.
            @Suppress("DEPRECATION") this.getSerializableExtra(key) as? T
        }
    }

    private fun displayToolbar() {
        toolbar = findViewById(R.id.tool_bar)
        val toolbarManagement = ToolbarManagement(this)
        // Back calls finish, which also sets Constants.IS_NEW_TASK; the save and info callbacks do
        // nothing.
        val toolBarClickCallBack: ToolBarClickCallBack = object : ToolBarClickCallBack {
            override fun clickBackButton() {
                finish()
            }

            override fun clickSaveButton() {
            }

            override fun clickInfoButton() {
            }
        }

        // The title is a single blank when there is no device, the SBF72 string when the name
        // equals "SBF72", and the SBF73 string for any other name.
        toolbarManagement.showToolbar(
            this,
            toolbar!!,
            true,
            true,
            true,
            if (device == null) " " else if ("SBF72" == device!!.deviceName) resources.getString(R.string.DeviceList_Device_SBF72) else resources.getString(
                R.string.DeviceList_Device_SBF73
            ),
            false,
            false,
            toolBarClickCallBack
        )
    }

    override fun onClick(v: View) {
        if (v.id == R.id.btnSearchSBF72) {
            // The button's current text chooses the action. It is compared case-insensitively with
            // the localized "search" and "remove scale" strings, and any other text does nothing
            // here.
            if (btnSearchSbf72!!.text.toString().equals(resources.getString(R.string.common_btn_searchDevice), ignoreCase = true)) {
                // Registers before scanning so that found events reach this screen's subscribers.
                BleApi.registerForNotifications(this)
                if (mBleApi != null) {
                    // Empties the list and refreshes the trusted entries before the scan. The
                    // dialog is shown first so that the timeout is armed before any found event
                    // can remove it.
                    BleApi.allScaleList.clear()
                    mBleApi!!.updateTrustedList()
                    showScaleSearchingProgressDialog()
                    mBleApi!!.forceDisconnect()
                    mBleApi!!.startScanning()
                }
            } else if (btnSearchSbf72!!.text.toString().equals(resources.getString(R.string.ExistUserDataList_lbl_RemoveScale), ignoreCase = true)) {
                if (!isFinishing) {
                    try {
                        // Removes the scale by model name; any exception is only logged, and the
                        // screen stays open.
                        if ("SBF72" == device!!.deviceName) {
                            mBleApi!!.removeDevice(
                                this,
                                false,
                                "SBF72"
                            )
                        } else {
                            mBleApi!!.removeDevice(
                                this,
                                false,
                                "SBF73"
                            )
                        }
                    } catch (e: Exception) {
                        log!!.error("$TAG :  Error : " + e.message)
                    }
                }
            }
        }
    }

    public override fun onResume() {
        super.onResume()
        // onPause stopped the scan and removed the timeout, so both are restarted. The new timeout
        // runs a full 20000 ms from now.
        if (scaleSearchRunning && mBleApi != null) {
            mBleApi!!.startScanning()
            mHandler.postDelayed(hideScaleSearchProgressDialogOnRequestTimeOut, 20000)
        }
        // SBF72 path: resets IsUserListReceived and shows the search dialog only when the button
        // is hidden. After 1000 ms it refreshes the trusted list and re-registers for
        // notifications that onStop removed.
        if ("SBF72" == device!!.deviceName) {
            BleApi.IsUserListReceived = false
            try {
                if (btnSearchSbf72 != null && btnSearchSbf72!!.visibility == View.GONE
                ) {
                    showScaleSearchingProgressDialog()
                }
                mHandler.postDelayed(
                    {
                        if (mBleApi != null) {
                            BleApi.allScaleList.clear()
                            mBleApi!!.updateTrustedList()
                        }
                        BleApi.registerForNotifications(this@SBF7xPairingInstructionScreen)
                    },
                    1000
                )
            } catch (e: Exception) {
                if (log != null) {
                    log!!.error("$TAG onResume - error:" + e.message, e)
                }
            }
        } else {
            // SBF73 path: registers at once and reloads the relationship. After 1000 ms it starts
            // a search automatically only when the button reads the "Next" string.
            try {
                BleApi.registerForNotifications(this@SBF7xPairingInstructionScreen)
                deviceClient = deviceDataHelper!!.getDeviceClientRelationshipForUserId(
                    Constants.USER_ID,
                    Enumeration.HealthCoachDeviceId.SBF73.value
                )
                btnSearchSbf72!!.setOnClickListener(this)
                if (btnSearchSbf72 != null) {
                    mHandler.postDelayed(
                        {
                            if (btnSearchSbf72!!.text.toString().equals(resources.getString(R.string.Btn_Next), ignoreCase = true)) {
                                if (mBleApi != null) {
                                    BleApi.allScaleList.clear()
                                    mBleApi!!.updateTrustedList()
                                    showScaleSearchingProgressDialog()
                                    mBleApi!!.disconnectDevice()
                                    mBleApi!!.startScanning()
                                }
                            }
                        },
                        1000
                    )
                }
            } catch (e: Exception) {
                if (log != null) {
                    log!!.error("$TAG onResume - error:" + e.message, e)
                }
            }
        }
    }

    /**
     * Cancels the pending timeout and stops scanning. scaleSearchRunning is left as it is, so
     * onResume can tell that a search was interrupted.
     */
    override fun onPause() {
        super.onPause()
        try {
            mHandler.removeCallbacks(hideScaleSearchProgressDialogOnRequestTimeOut)
        } catch (e: Exception) {
            if (log != null) {
                log!!.error("$TAG onPause - error:" + e.message, e)
            }
        }
        try {
            if (mBleApi != null) {
                mBleApi!!.stopScanning()
            }
        } catch (e: Exception) {
            if (log != null) {
                log!!.error("$TAG onPause - error:" + e.message, e)
            }
        }
    }

    @Subscribe
    fun onDeviceDisconnected(sbf72DeviceDisconnected: SBF72DeviceDisconnected?) {
        runOnUiThread {
            if (shcProgressDialog != null) {
                if (shcProgressDialog!!.isShowing) {
                    shcProgressDialog!!.dismiss()
                }
            }
        }
    }

    @Subscribe
    fun onSBF73DeviceDisconnected(sbf73DeviceDisconnected: SBF73DeviceDisconnected) {
        runOnUiThread {
            if (shcProgressDialog != null) {
                if (shcProgressDialog!!.isShowing) {
                    Log.e("PairingDebug", "7")
                    shcProgressDialog!!.dismiss()
                }
            }
            Log.e("PairingDebug", "6")
        }
    }

    @Subscribe
    fun onSBF72ScaleFound(sbf72ScaleFound: SBF72ScaleFound) {
        // Found events for the other model are ignored, because the shared bus delivers both kinds
        // to this screen.
        if ("SBF72" == device!!.deviceName) {
            log!!.debug("_onSBF72ScaleFound--> " + device!!.deviceId)
            runOnUiThread {
                bluetoothDevice = sbf72ScaleFound.bluetoothDevice
                if (bluetoothDevice != null) {
                    if (bluetoothDevice!!.address != null) {

                        /**
                         * When scale is trusted device check for the new device udid is same as _already paired
                         * device udid If checking Fails  Returns symply w/ out any action
                         */
                        if (Constants.SBF72DeviceConfiguration.isTrusted) {
                            // Addresses are compared ignoring case, so "aa:bb:…" matches
                            // "AA:BB:…".
                            if (!Constants.SBF72DeviceConfiguration.udid.equals(
                                    bluetoothDevice!!.address,
                                    ignoreCase = true
                                )
                            ) {
                                return@runOnUiThread
                            }
                        }
                        // Order matters: stop the scan before connecting, then remove the timeout
                        // so the not-found dialog cannot appear during the connection, and clear
                        // the flag so onResume does not rescan.
                        mBleApi!!.stopScanning()
                        mBleApi!!.forceConnect(bluetoothDevice)
                        mHandler.removeCallbacks(hideScaleSearchProgressDialogOnRequestTimeOut)
                        scaleSearchRunning = false

                        // When the search dialog already exists, it is reused and keeps its search
                        // message.
                        if (shcProgressDialog == null) {
                            shcProgressDialog = SHCProgressDialog()
                            shcProgressDialog!!.isCancelable = false
                            shcProgressDialog!!.setMessage(getString(R.string.login_dialog_desc))
                        }
                        // Shows the dialog only if it is not already up and the activity is still
                        // alive.
                        if (!shcProgressDialog!!.isVisible && !shcProgressDialog!!.isShowing && !isFinishing && !isDestroyed) {
                            shcProgressDialog!!.show(supportFragmentManager, TAG, true)
                        }
                    }
                }
            }
        }
    }

    @Subscribe
    fun onSBF73ScaleFound(sbf73ScaleFound: SBF73ScaleFound) {
        if ("SBF73" == device!!.deviceName) {
            log!!.debug("_onSBF73ScaleFound--> " + device!!.deviceId)
            runOnUiThread {
                bluetoothDevice = sbf73ScaleFound.bluetoothDevice
                if (bluetoothDevice != null) {
                    if (bluetoothDevice!!.address != null) {

                        /**
                         * When scale is trusted device check for the new device udid is same as _already paired
                         * device udid If checking Fails  Returns symply w/ out any action
                         */
                        if (Constants.SBF73DeviceConfiguration.isTrusted && Constants.SBF73DeviceConfiguration.udid != null && bluetoothDevice!!.address != null) {
                            if (!Constants.SBF73DeviceConfiguration.udid.equals(
                                    bluetoothDevice!!.address, ignoreCase = true
                                )
                            ) {
                                return@runOnUiThread
                            }
                        }
                        mBleApi!!.stopScanning()
                        mBleApi!!.forceConnect(bluetoothDevice)
                        mHandler.removeCallbacks(hideScaleSearchProgressDialogOnRequestTimeOut)
                        scaleSearchRunning = false

                        if (shcProgressDialog == null) {
                            shcProgressDialog = SHCProgressDialog()
                            shcProgressDialog!!.isCancelable = false
                            shcProgressDialog!!.setMessage(getString(R.string.login_dialog_desc))
                        }
                        // Shown without the visibility and lifecycle checks used in the SBF72
                        // handler.
                        shcProgressDialog!!.show(supportFragmentManager, TAG, true)
                    }
                }
            }
        }
    }

    @Subscribe
    fun onSBF72ConnectionCompleted(sbf72ConnectionCompleted: SBF72ConnectionCompleted) {
        runOnUiThread {
            if (deviceClient != null) {
                Constants.SBF72DeviceConfiguration = deviceClient!!
            } else {
                Constants.SBF72DeviceConfiguration.setTrusted(false)
            }
            Constants.SBF72DeviceConfiguration.setDeviceId(Enumeration.HealthCoachDeviceId.SBF72.value)
            Constants.SBF72DeviceConfiguration.setUdid(bluetoothDevice!!.address)
            Constants.SBF72DeviceConfiguration.setDeviceName("SBF72")
            Constants.SBF72DeviceConfiguration.setUserId(Constants.USER_ID)
            Constants.isBluetoothDevicesAdded = true
        }
    }

    @Subscribe
    fun onDeviceBondedSuccessfully(deviceBondedSuccessfully: DeviceBondedSuccessfully?) {
        runOnUiThread {
            if (shcProgressDialog != null) {
                if (shcProgressDialog!!.isShowing) {
                    shcProgressDialog!!.dismiss()
                }
            }
            val createNewUserScreenIntent =
                Intent(this@SBF7xPairingInstructionScreen, SBF7xCreateNewUserScreen::class.java)
            createNewUserScreenIntent.putExtra("From", from)
            createNewUserScreenIntent.putExtra("device", device as Serializable?)
            if (Constants.SBF73DeviceConfiguration.isTrusted) {
                ApplicationMgmt.closeSbf7xPairingSelectionActivity()
            }
            startActivity(createNewUserScreenIntent)
        }
    }

    @Subscribe
    fun onSBF73ConnectionCompleted(sbf73ConnectionCompleted: SBF73ConnectionCompleted) {
        runOnUiThread {
            if (bluetoothDevice != null && bluetoothDevice!!.address != null) {
                if (deviceClient != null) {
                    Constants.SBF73DeviceConfiguration = deviceClient!!
                } else {
                    Constants.SBF73DeviceConfiguration.setTrusted(false)
                }
                Constants.SBF73DeviceConfiguration.setDeviceId(Enumeration.HealthCoachDeviceId.SBF73.value)
                Constants.SBF73DeviceConfiguration.setUdid(bluetoothDevice!!.address)
                Constants.SBF73DeviceConfiguration.setDeviceName("SBF73")
                Constants.SBF73DeviceConfiguration.setUserId(Constants.USER_ID)
                Constants.isBluetoothDevicesAdded = true
            } else {
                log!!.debug("$TAG : onSBF73ConnectionCompleted : bluetoothDevice || bluetoothDevice.getAddress is NULL ")
            }
        }
    }

    /**
     * Every finish, including the toolbar's back button, sets Constants.IS_NEW_TASK after the
     * activity is finished.
     */
    override fun finish() {
        super.finish()
        Constants.IS_NEW_TASK = true
    }

    @Subscribe
    fun onDeviceDisconnect(deviceDisconnected: DeviceDisconnected?) {
        runOnUiThread{
            if (mBleApi != null) {
                mBleApi!!.startScanning()
            }
        }
    }

    /**
     * Listens for adapter on/off broadcasts; the receiver is unregistered in onDestroy.
     */
    override fun onStart() {
        super.onStart()
        if (bluetoothStateChangeReceiver != null) {
            val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            registerReceiver(bluetoothStateChangeReceiver, filter)
        }
    }

    private inner class BluetoothStateChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                Log.d(TAG, "Bluetooth State Changed")
                // Bluetooth counts as on when the stored setting is above 0; the value 0 is used
                // when it is missing.
                if (Settings.System.getInt(
                        context.contentResolver,
                        Settings.Global.BLUETOOTH_ON,
                        0
                    ) > 0
                ) {
                    Log.d(TAG, "Bluetooth on")
                    // Scanning is only attempted on hardware that reports Bluetooth LE support.
                    if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        try {
                            // Creates BleApi only if onCreate failed to. Whenever Bluetooth turns
                            // on, notifications are then registered and scanning is started.
                            if (mBleApi == null) {
                                mBleApi = BleApi.getInstance(this@SBF7xPairingInstructionScreen)
                                mBleApi!!.setScaleDataTransferMode(1)
                                mBleApi!!.startScanning()
                            }
                        } catch (e: BleNotEnableException) {
                            log!!.error("Ble feature is not enabled.", e)
                        } catch (e: BleNotSupportedException) {
                            log!!.error("Ble feature is not supported.", e)
                        }
                        BleApi.registerForNotifications(this@SBF7xPairingInstructionScreen)
                        if (mBleApi != null) {
                            mBleApi!!.startScanning()
                        }
                    }
                } else {
                    Log.d(TAG, "Bluetooth off")
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (bluetoothStateChangeReceiver != null) {
            try {
                // An exception, for example from a receiver that is not registered, is only
                // logged.
                unregisterReceiver(bluetoothStateChangeReceiver)
            } catch (e: Exception) {
                log!!.error("${TAG}unregisterReceiver$e")
            }
        }
    }

    /**
     * Builds a non-cancelable not-found dialog that closes only through its dismiss button. Its
     * window background is transparent so the inflated layout's own background shows.
     */
    private fun showDialogAfterScanningScale() {
        AlertDialog.Builder(this).run {
            val dialogView =
                LayoutInflater.from(this@SBF7xPairingInstructionScreen).inflate(R.layout.bf800_device_not_found, null)
            val button = dialogView.findViewById<Button>(R.id.dismissbtn)
            setView(dialogView)
            setCancelable(false)
            val deviceNotFoundDialog = create()
            button.setOnClickListener(
                View.OnClickListener {
                    deviceNotFoundDialog.dismiss()
                })
            deviceNotFoundDialog.run {
                window!!.apply {
                    setBackgroundDrawableResource(android.R.color.transparent)
                }
                show()
            }
        }
    }

    /**
     * Creating the dialog is lazy, so its search message is set only on first use. Removing the
     * timeout before posting it leaves exactly one pending timeout, 20000 ms after the latest
     * call.
     */
    private fun showScaleSearchingProgressDialog() {
        if (shcProgressDialog == null) {
            shcProgressDialog = SHCProgressDialog()
            shcProgressDialog!!.isCancelable = false
            shcProgressDialog!!.setMessage(getString(R.string.lblScale_Pairing_searchScale))
        }
        shcProgressDialog!!.show(supportFragmentManager, TAG, true)
        scaleSearchRunning = true
        mHandler.removeCallbacks(hideScaleSearchProgressDialogOnRequestTimeOut)
        mHandler.postDelayed(hideScaleSearchProgressDialogOnRequestTimeOut, 20000)
    }

    /**
     * While stopped, bus events are not delivered here; onResume, onClick or the Bluetooth
     * receiver register again.
     */
    override fun onStop() {
        super.onStop()
        try {
            BleApi.unRegisterForNotifications(this@SBF7xPairingInstructionScreen)
        } catch (e: Exception) {
            if (log != null) {
                log!!.error("$TAG onStop - error:" + e.message, e)
            }
        }
    }

    companion object {
        /**
         * Used as the log prefix and as the fragment tag of the progress dialog.
         */
        private const val TAG = "SBF7xPairingInstructionScreen"
    }
}
