/*
 * Runs the Bluetooth LE search for an SBF70 scale and hands a connected scale to
 * SBF70UserListScreen. onCreate needs a Device extra. It forces any connected scale to disconnect,
 * empties the shared BleApi.allScaleList and loads the user's SBF70 relationship into the global
 * Constants. The search button and the Bluetooth-on broadcast both register the activity for
 * BleApi notifications and start scanning. The @Subscribe handlers then rebuild
 * allDevicesForSelectedCategory from BleApi.allScaleList, filtered by device id and range, while a
 * 20 s timeout shows a not-found dialog if that list is still empty. onPause undoes the scan work:
 * it stops scanning, unregisters from notifications and cancels the pending timeouts and the 30 s
 * refresh timer.
 */
package com.cydezo.deviceClass.scale.ble

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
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
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.Toolbar

import com.obbetia.connect.healthmanager.core.json.Device
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper
import com.dalnenor.bleapi.events.BF700ScaleFound
import com.dalnenor.bleapi.events.BF800ConnectionCompleted
import com.dalnenor.bleapi.events.BF800ScaleFound
import com.dalnenor.bleapi.events.BTDeviceConnectionStatusEvent
import com.dalnenor.bleapi.events.Bf800DeviceDisconnected
import com.dalnenor.bleapi.events.DeviceDisconnected
import com.dalnenor.bleapi.events.SBF70ScaleFound
import com.dalnenor.bleapi.events.ScaleDeviceFound
import com.dalnenor.bleapi.events.ScaleDeviceFoundForSettings
import com.dalnenor.bleapi.exceptions.BleNotEnableException
import com.dalnenor.bleapi.exceptions.BleNotSupportedException
import com.cydezo.application.ApplicationMgmt
import com.cydezo.common.utility.extendedControls.SHCInformationDialog
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.ble.BleApi
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.squareup.otto.Subscribe

import de.elmetix.healthcoach.R

import java.io.Serializable
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import org.slf4j.LoggerFactory

class SBF70PairingInstructionScreen : BaseActivity(), View.OnClickListener {
    private var shcProgressDialog: SHCProgressDialog? = null

    private lateinit var toolbar: Toolbar
    private var device: Device? = null
    var deviceClient: DeviceClientRelationship? = null
    /**
     * Rebuilt by every scale-found handler and refresh tick from BleApi.allScaleList, keeping only
     * in-range entries with this screen's device id; when it is empty at the search timeout, the
     * not-found dialog opens.
     */
    var allDevicesForSelectedCategory: ArrayList<DeviceClientRelationship> = ArrayList()
    private var timer: Timer? = null
    private var refreshDeviceListTimerTask: TimerTask? = null

    // All members declarations
    private var footerView: LinearLayout? = null
    private var sharedPreferences: SharedPreferences? = null
    /**
     * Holds one entry per Bluetooth address; onScaleDeviceFound overwrites the entry in place when
     * an address is seen again.
     */
    private val scannedDeviceInfo: MutableList<BF800ScannedDeviceInfo> =
        ArrayList()
    private val log = LoggerFactory.getLogger(
        SBF70PairingInstructionScreen::class.java
    )
    private var deviceDataHelper: DeviceDataHelper? = null
    private var sectionList: ArrayList<String>? = null
    private var mBleApi: BleApi? = null
    /**
     * Created as the activity is constructed on the main thread, so the delayed runnables posted
     * here run on the UI thread and may touch views and dialogs.
     */
    private val mHandler = Handler()
    private var btnSearchSbf70: Button? = null
    private var alertDialog: AlertDialog? = null
    /**
     * Set while the not-found dialog is open and cleared only by that dialog's dismiss button; it
     * stops the progress dialog and a second not-found dialog from appearing on top of it.
     */
    private var isAlertDialogVisible = false
    private val bluetoothStateChangeReceiver: BluetoothStateChangeReceiver =
        BluetoothStateChangeReceiver()
    private var layoutFooter: RelativeLayout? = null

    // Reads a serializable extra with the API matching the running Android version
    private inline fun <reified T : Serializable> Intent.serializable(key: String): T? {
        return when {
            // On older versions the safe cast gives null instead of throwing when the extra holds
            // another type.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> getSerializableExtra(
                key,
                T::class.java
            )

            else -> @Suppress("DEPRECATION") getSerializableExtra(key) as? T
        }
    }


    // Public Methods overridden
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bf800_pairing_scale_selection)

        sharedPreferences = getSharedPreferences(
            "ConnectionPreferences",
            MODE_PRIVATE
        )
        val extraBundle = intent.extras
        if (extraBundle != null) {
            // from is not declared in this class; onConnectionCompleted forwards it unchanged to
            // SBF70UserListScreen.
            from = extraBundle.getInt("From")
            // From Tiramisu on, the typed getSerializable is used on the bundle; older versions go
            // through the serializable extension above.
            device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                extraBundle.getSerializable("device", Device::class.java)
            } else {
                intent.serializable<Device>("device")
            }
        }
        // If the "device" extra is missing or of another type, device stays null and the !! throws
        // here, so every caller must supply it.
        Constants.currentDeviceId = device!!.getDeviceId()
        Log.d("SBF70PairingInstructionScreen", "DeviceId : " + Constants.currentDeviceId)
        //Initialize the variables
        deviceDataHelper = DeviceDataHelper(this)
        try {
            // If getInstance throws, mBleApi stays null, the two calls below are skipped, and
            // every later use is guarded by a null check; the Bluetooth receiver retries
            // getInstance when Bluetooth is turned on.
            mBleApi = BleApi.getInstance(this)
            // Force disconnect device if it is connected
            mBleApi!!.forceDisconnect()
            mBleApi!!.setScaleDataTransferMode(1)
            BleApi.allScaleList.clear()
        } catch (e: BleNotEnableException) {
            log.error("Ble feature is not enabled.", e)
        } catch (e: BleNotSupportedException) {
            log.error("Ble feature is not supported.", e)
        }

        //Initiating the UI elements
        btnSearchSbf70 = findViewById<View>(R.id.btnSearchNewDevice) as Button
        btnSearchSbf70!!.setOnClickListener(this)
        for (scale in BleApi.allScaleList) {
            if (scale.isTrusted) {
                scale.isInRange = false
            }
        }
        Constants.USER_ID = currentUserId
        // With an existing relationship, the global configuration and user details come from the
        // database by its id; otherwise blank objects are stored, so later readers of those
        // constants never see the values of a previous device.
        deviceClient = deviceDataHelper!!.getDeviceClientRelationshipForUserId(
            Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBF70.value
        )
        if (deviceClient != null) {
            // Set the user configuration and the deviceClient information
            Constants.BF800DeviceConfiguration = deviceClient!!
            // Get the user details
            Constants.currentBF800User =
                deviceDataHelper!!.getDeviceClientDetailsOnRelationshipId(
                    Constants.BF800DeviceConfiguration.id
                )
        } else {
            Constants.BF800DeviceConfiguration = DeviceClientRelationship()
            Constants.currentBF800User = DeviceClientDetails()
        }
        displayToolbar()
        ApplicationMgmt.setBf800PairingSelcetionActivity(this)
    }

    private fun displayToolbar() {
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        // Of the three toolbar callbacks only back does anything: it calls finish, which also sets
        // Constants.IS_NEW_TASK.
        ToolbarManagement(this)
            .showToolbar(
                this@SBF70PairingInstructionScreen,
                toolbar,
                true,
                true,
                true,
                getResources().getString(com.dalnenor.bleapi.R.string.DeviceList_Device_SBF70),
                false,
                false,
                object : ToolBarClickCallBack {
                    override fun clickBackButton() {
                        finish()
                    }

                    override fun clickSaveButton() {
                    }

                    override fun clickInfoButton() {
                    }
                }
            )
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnSearchNewDevice -> {
                btnSearchSbf70!!.setOnClickListener(this)
                // The search runs only while the button text equals the search-device string,
                // ignoring case; any other text makes the click a no-op.
                if (btnSearchSbf70!!.text.toString()
                        .equals(resources.getString(com.dalnenor.bleapi.R.string.common_btn_searchDevice), true)
                ) {
                    // Registration comes before scanning so the found events from this scan reach
                    // the handlers. The list is cleared so results of an earlier scan cannot
                    // count. The dialog is shown before startScanning so its 20 s timeout runs
                    // together with the scan.
                    BleApi.registerForNotifications(this)
                    if (mBleApi != null) {
                        BleApi.allScaleList.clear()
                        mBleApi!!.updateTrustedList()
                        mBleApi!!.disconnectDevice()
                        showScaleSearchingProgressDialog()
                        mBleApi!!.startScanning()
                    }
                }
            }
        }
    }

    /**
     * Called again whenever a scale-found handler calls invalidateOptionsMenu, so the edit item's
     * title follows the footer's current visibility.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.edit_mode_menu, menu)
        val edit = menu.findItem(R.id.action_edit)
        // Without a footer (this screen has no scale list) the item keeps the menu's own title.
        if (layoutFooter?.visibility == View.VISIBLE) {
            edit.setTitle(com.dalnenor.bleapi.R.string.Btn_Cancel)
        } else if (layoutFooter?.visibility == View.GONE) {
            edit.setTitle(com.dalnenor.bleapi.R.string.ScalePairing_EditButton)
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Reschedule of timer task
     */
    fun reScheduleTimerTask() {
        if (timer != null) {
            timer!!.cancel()
            timer!!.purge()
            timer = null
        }
        if (refreshDeviceListTimerTask != null) {
            refreshDeviceListTimerTask!!.cancel()
            refreshDeviceListTimerTask = null
        }
        refreshDeviceListTimerTask = object : TimerTask() {
            override fun run() {
                // Runs on the Timer thread and prunes the shared scale list by the age of
                // lastFoundTime.
                val lstTempScaleList = ArrayList<DeviceClientRelationship>()
                for (device in BleApi.allScaleList) {
                    val currentTime = Date().time
                    val timeElapse = currentTime - device.lastFoundTime
                    // The age is cut to whole seconds. For example, 25.9 s gives 25, so the entry
                    // is kept; 40 s gives 40, so a trusted entry is kept but marked out of range,
                    // and an untrusted one is dropped.
                    if (timeElapse / 1000 <= 25) {
                        lstTempScaleList.add(device)
                    } else if (timeElapse / 1000 >= 25 && device.isTrusted) {
                        device.isInRange = false
                        lstTempScaleList.add(device)
                    }
                }
                // The list is emptied and refilled, so the list object other code holds stays the
                // same.
                BleApi.allScaleList.clear()
                BleApi.allScaleList.addAll(lstTempScaleList)
                // The UI-facing list is rebuilt on the main thread, because the handlers and
                // timeout runnables read it there.
                runOnUiThread {
                    allDevicesForSelectedCategory.clear()
                    allDevicesForSelectedCategory.addAll(getDeviceListByDeviceId(device!!.getDeviceId()))
                    if (allDevicesForSelectedCategory.size == 0 && device != null && device!!.getDeviceId() == Enumeration.Device.BF800.value) {
                        footerView?.visibility = View.INVISIBLE
                    }
                }
            }
        }
        timer = Timer()
        // The first run comes 30 s after scheduling, then every 30 s until onPause or the next
        // reschedule cancels it.
        timer!!.scheduleAtFixedRate(refreshDeviceListTimerTask, 30000, 30000.toLong())
    }

    // Public Methods overridden
    override fun onResume() {
        super.onResume()

        //reset the variable to receive new information from the service about the user list
        BleApi.IsUserListReceived = false
        deviceClient = deviceDataHelper!!.getDeviceClientRelationshipForUserId(
            Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBF70.value
        )
        btnSearchSbf70!!.setOnClickListener(this)

        if (btnSearchSbf70 != null) {
            // After 1 s, if the button still shows the search text, the scale list is reset, the
            // trusted list refreshed and any connection dropped before the activity registers for
            // notifications again.
            mHandler.postDelayed({
                if (btnSearchSbf70!!.getText().toString().equals(
                        getResources().getString(com.dalnenor.bleapi.R.string.common_btn_searchDevice),
                        true
                    )
                ) {
                    if (mBleApi != null) {
                        BleApi.allScaleList.clear()
                        mBleApi!!.updateTrustedList()
                        mBleApi!!.forceDisconnect()
                    }
                    BleApi.registerForNotifications(this@SBF70PairingInstructionScreen)
                }
            }, 1000)
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            // Removing the timeouts keeps the not-found dialog from opening while the activity is
            // paused; Handler.removeCallbacks does not throw for runnables that are not queued.
            mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut)
            mHandler.removeCallbacks(hideScaleSearchProgressDialogOnRequestTimeOut)
        } catch (e: Exception) {
            log.error(" " + TAG + " onPause() ", e)
        }
        if (mBleApi != null) mBleApi!!.stopScanning()
        // After unregistering, no @Subscribe method of this activity is called until the next
        // registration.
        BleApi.unRegisterForNotifications(this@SBF70PairingInstructionScreen)
        if (refreshDeviceListTimerTask != null) {
            refreshDeviceListTimerTask!!.cancel()
            refreshDeviceListTimerTask = null
        }
        if (timer != null) {
            timer!!.cancel()
            timer!!.purge()
            timer = null
        }
    }


    @Subscribe
    fun onDeviceDisconnected(event: Bf800DeviceDisconnected?) {
        runOnUiThread(
            Runnable {
                try {
                    mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut)
                } catch (e: Exception) {
                    log.error(" " + TAG + " onDeviceDisconnected() ", e)
                }
                if (shcProgressDialog != null && shcProgressDialog!!.isShowing) {
                    shcProgressDialog!!.dismiss()
                }
            }
        )
    }

    /**
     * this event is used to handle the event for a scale found and to show it on the view
     */
    @Subscribe
    fun onBF800ScaleFound(event: BF800ScaleFound?) {
        // Otto delivers on the thread that posts, so the work is moved to the UI thread.
        runOnUiThread(object : Runnable {
            override fun run() {
                allDevicesForSelectedCategory.clear()
                allDevicesForSelectedCategory.addAll(getDeviceListByDeviceId(device!!.getDeviceId()))

                //removing checked property from the device
                for (device in BleApi.allScaleList) {
                    // The filtered list holds the same objects as BleApi.allScaleList, so these
                    // flags reset the shared entries too.
                    device.setChecked(false)
                }
                for (device in allDevicesForSelectedCategory) {
                    device.setChecked(false)
                }

                invalidateOptionsMenu()
                if (allDevicesForSelectedCategory.size > 0) {
                    if (shcProgressDialog != null && shcProgressDialog!!.isShowing) {
                        shcProgressDialog!!.dismiss()
                    }
                    if (alertDialog != null && alertDialog!!.isShowing) {
                        alertDialog!!.cancel()
                    }
                    // Once any in-range entry is trusted, the footer is left as it is; the return
                    // leaves only this Runnable.
                    if (isTrustedScaleFound) {
                        return
                    }
                    if (device != null && device!!.getDeviceId() == Enumeration.Device.BF800.value) {
                        footerView?.visibility = View.VISIBLE
                    } else {
                        footerView?.visibility = View.INVISIBLE
                    }
                }
            }
        })
    }

    /**
     * this event is used to handle the event for a scale found and to show it on the view
     */
    @Subscribe
    fun onBF700ScaleFound(event: BF700ScaleFound?) {
        // Same rebuild as the BF800 handler, without the footer and trusted-scale logic.
        runOnUiThread {
            allDevicesForSelectedCategory.clear()
            allDevicesForSelectedCategory.addAll(getDeviceListByDeviceId(device!!.getDeviceId()))

            //removing checked property from the device
            for (device in BleApi.allScaleList) {
                device.setChecked(false)
            }
            for (device in allDevicesForSelectedCategory) {
                device.setChecked(false)
            }
            invalidateOptionsMenu()
            if (allDevicesForSelectedCategory.size > 0) {
                if (shcProgressDialog != null && shcProgressDialog!!.isShowing) {
                    shcProgressDialog!!.dismiss()
                }
                if (alertDialog != null && alertDialog!!.isShowing) {
                    alertDialog!!.cancel()
                }
            }
        }
    }

    /**
     * this event is used to handle the event for a scale found and to show it on the view
     */
    @Subscribe
    fun onSBF70ScaleFound(event: SBF70ScaleFound?) {
        // Unlike the other found handlers, this one closes no dialog, so the search progress
        // dialog stays until its 20 s timeout; that timeout then sees a non-empty list and shows
        // no not-found dialog.
        runOnUiThread {
            allDevicesForSelectedCategory.clear()
            allDevicesForSelectedCategory.addAll(getDeviceListByDeviceId(device!!.getDeviceId()))

            //removing checked property from the device
            for (device in BleApi.allScaleList) {
                device.setChecked(false)
            }
            for (device in allDevicesForSelectedCategory) {
                device.setChecked(false)
            }
            invalidateOptionsMenu()
            if (allDevicesForSelectedCategory.size > 0) {
                for (i in 0..<allDevicesForSelectedCategory.size) {
                    val DeviceName: String?
                    DeviceName = allDevicesForSelectedCategory[i].getDeviceName()
                    // substring(5) drops the first five characters of the SBF71 string and throws
                    // if it is shorter than that.
                    var DeviceList_Device_SBF70 = getString(com.dalnenor.bleapi.R.string.DeviceList_Device_SBF70)
                    val DeviceList_Device_SBF71 =
                        getString(com.dalnenor.bleapi.R.string.DeviceList_Device_SBF71).substring(5)
                    // The suffix is appended only when the name does not already end with it, so
                    // repeated events do not stack it. For example, with SBF70 text A and trimmed
                    // SBF71 text B, name X becomes XA/B; the next event sees the ending A/B and
                    // leaves it unchanged.
                    if (DeviceName?.endsWith("$DeviceList_Device_SBF70/$DeviceList_Device_SBF71") != true) {
                        DeviceList_Device_SBF70 = "$DeviceName$DeviceList_Device_SBF70/$DeviceList_Device_SBF71"
                        allDevicesForSelectedCategory[i].setDeviceName(DeviceList_Device_SBF70)
                    }
                }
            }
        }
    }

    @Subscribe
    fun onScaleDeviceFoundForSettings(event: ScaleDeviceFoundForSettings?) {
        runOnUiThread(
            Runnable {

            }
        )
    }

    @Subscribe
    fun onScaleDeviceFound(event: ScaleDeviceFound) {
        if (scannedDeviceInfo.size > 0) {
            var isExist = false
            for (info in scannedDeviceInfo) {
                if (info.getDevice().getAddress() == event.device.getAddress()) {
                    info.setDevice(event.device)
                    info.setRssi(event.rssi)
                    info.setAdvertisementRecords(event.advertisementRecord)
                    isExist = true
                    break
                }
            }
            if (!isExist) {
                val scannedDeviceInfo1 = BF800ScannedDeviceInfo()
                scannedDeviceInfo1.setDevice(event.device)
                scannedDeviceInfo1.setRssi(event.rssi)
                scannedDeviceInfo1.setAdvertisementRecords(event.advertisementRecord)
                scannedDeviceInfo.add(scannedDeviceInfo1)
            }
        } else {
            val scannedDeviceInfo1 = BF800ScannedDeviceInfo()
            scannedDeviceInfo1.setDevice(event.device)
            scannedDeviceInfo1.setRssi(event.rssi)
            scannedDeviceInfo1.setAdvertisementRecords(event.advertisementRecord)
            scannedDeviceInfo.add(scannedDeviceInfo1)
        }
    }


    @Subscribe
    fun onConnectionCompleted(event: BF800ConnectionCompleted) {
        runOnUiThread {
            try {
                mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut)
            } catch (e: Exception) {
                log.error("Error in onConnectionCompleted() method error", e)
            }
            if (shcProgressDialog != null && shcProgressDialog!!.isShowing) {
                shcProgressDialog!!.dismiss()
            }
            val bf800UserListIntent = Intent(this@SBF70PairingInstructionScreen, SBF70UserListScreen::class.java)
            bf800UserListIntent.putExtra("UnknownMeasurement", event.unknownmeasurementCount)
            bf800UserListIntent.putExtra("From", from)
            Constants.isBluetoothDevicesAdded = true
            startActivity(bf800UserListIntent)
        }
    }

    override fun finish() {
        super.finish()
        // Set after super.finish for every way this screen closes, including the toolbar back
        // button.
        Constants.IS_NEW_TASK = true
    }

    /**
     * Returns DeviceClientRelationship list filter by deviceId
     */
    private fun getDeviceListByDeviceId(deviceId: Int): ArrayList<DeviceClientRelationship> {
        val deviceList = ArrayList<DeviceClientRelationship>()
        for (deviceConfiguration in BleApi.allScaleList) {
            if (deviceConfiguration.deviceId == deviceId && deviceConfiguration.isInRange) {
                deviceList.add(deviceConfiguration)
            }
        }
        return deviceList
    }

    /**
     * The receiver is registered on every start and unregistered only in onDestroy.
     */
    override fun onStart() {
        super.onStart()
        if (bluetoothStateChangeReceiver != null) {
            val bluetoothChangeFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            registerReceiver(bluetoothStateChangeReceiver, bluetoothChangeFilter)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (bluetoothStateChangeReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, so the failure is only logged.
                unregisterReceiver(bluetoothStateChangeReceiver)
            } catch (e: java.lang.Exception) {
                log.error("${TAG}unregisterReceiver$e")
            }
        }
    }

    private fun showDialogAfterScanningScale() {
        // The flag is set before the isFinishing check, so a finishing activity leaves it true.
        isAlertDialogVisible = true
        val context: Context = this@SBF70PairingInstructionScreen
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.bf800_device_not_found, null)
        val dismissbtn = dialogView.findViewById<Button>(R.id.dismissbtn)
        if (!this@SBF70PairingInstructionScreen.isFinishing) {
            // create alert dialog
            val dialogBuilder = AlertDialog.Builder(context)
            // The dialog cannot be cancelled, so only the dismiss button closes it, and that
            // button also clears isAlertDialogVisible.
            dialogBuilder.setView(dialogView).setCancelable(false)
            val alertDialog = dialogBuilder.create()
            dismissbtn.setOnClickListener { v ->
                alertDialog.dismiss()
                isAlertDialogVisible = false
            }

            // show it
            try {
                alertDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                alertDialog.show()
                // Scanning stops and the connection drops only after show succeeds;
                // BadTokenException means the activity window is already gone, and those calls are
                // then skipped.
                mBleApi!!.stopScanning()
                mBleApi!!.disconnectDevice()
            } catch (bad: WindowManager.BadTokenException) {
                log.error("${TAG}showDialogAfterScanningScale$bad")
            }
        }
    }

    /**
     * Shows progressdialog for scale search request
     */
    private fun showScaleSearchingProgressDialog() {
        // One progress dialog is created lazily and reused for later searches.
        if (shcProgressDialog == null) {
            shcProgressDialog = SHCProgressDialog()
            shcProgressDialog!!.setCancelable(false)
            shcProgressDialog!!.setMessage(getString(com.dalnenor.bleapi.R.string.lblScale_Pairing_searchScale))
        }
        // While the not-found dialog is open, neither the progress dialog nor a new timeout is
        // posted; otherwise every call posts another 20 s timeout.
        if (!isAlertDialogVisible) {
            shcProgressDialog!!.show(supportFragmentManager, TAG, true)
            mHandler.postDelayed(hideScaleSearchProgressDialogOnRequestTimeOut, 20000)
        }
    }

    /**
     * To check if trusted scale found
     */
    private val isTrustedScaleFound: Boolean
        get() {
            for (deviceClientRelationship in allDevicesForSelectedCategory) {
                if (deviceClientRelationship.isTrusted) {
                    return true
                }
            }
            return false
        }

    @Subscribe
    fun onBTDeviceConnectionStatusEvent(btDeviceConnectionStatusEvent: BTDeviceConnectionStatusEvent) {
        log.debug("$TAG BT Device Status is Off")
        if (shcProgressDialog != null && shcProgressDialog!!.isShowing) {
            shcProgressDialog!!.dismiss()
        }
        showDialogBTDeviceOff()
    }

    // To show Dialog if Device Status state is Off
    private fun showDialogBTDeviceOff() {
        // Both button callbacks are empty, so the dialog only informs; any exception while showing
        // it is logged and ignored.
        try {
            val shcInformationDialog = SHCInformationDialog()
            shcInformationDialog.showInformationSingleButtonDialog(
                this@SBF70PairingInstructionScreen,
                resources.getString(com.dalnenor.bleapi.R.string.Scale_Connectionlost_titleLbl),
                resources.getString(com.dalnenor.bleapi.R.string.Scale_Connectionlost_Lbl),
                false,
                resources.getString(com.dalnenor.resourceslibrary.R.string.lbl_OK),
                object : DialogClickCallBacks {
                    override fun clickDialogButtonYes() {}

                    override fun clickDialogButtonCancel() {}
                }
            )
        } catch (e: Exception) {
            log.error(TAG + " showDialogBTDeviceOff() ", e)
        }
    }

    @Subscribe
    fun onDeviceDisconnect(deviceDisconnected: DeviceDisconnected) {
    }

    /**
     * Only closes the progress dialog; onPause, onDeviceDisconnected and onConnectionCompleted
     * remove it from the handler.
     */
    private val hideProgressBarOnRequestTimeOut = Runnable {
        if (shcProgressDialog != null && shcProgressDialog!!.isShowing) {
            shcProgressDialog!!.dismiss()
        }
    }

    /**
     * Runnable used to hide the progress dialog for scale search and to show the
     * not-found dialog if no scale was found
     */
    private val hideScaleSearchProgressDialogOnRequestTimeOut = Runnable {
        if (shcProgressDialog != null && shcProgressDialog!!.isShowing) {
            shcProgressDialog!!.dismiss()
        }
        // Runs 20 s after the search starts. For example, if one SBF70 was found in range, the
        // size is 1 and no dialog opens; the flag check keeps a second not-found dialog from
        // stacking.
        if (allDevicesForSelectedCategory.size == 0 && !isAlertDialogVisible) {
            showDialogAfterScanningScale()
        }
    }

    /**
     * Declared inner so it can reach mBleApi, packageManager and the refresh timer of the
     * enclosing activity.
     */
    private inner class BluetoothStateChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                Log.d(TAG, "Bluetooth State Changed")
                // Instead of the broadcast's state extra, it reads the system setting bluetooth_on
                // with a default of 0; any positive value counts as on.
                val value = Settings.System.getInt(
                    context.contentResolver, "bluetooth_on",
                    0
                )
                if (value > 0) {
                    // Bluetooth ON
                    Log.d(TAG, "Bluetooth on")
                    // Devices without Bluetooth LE are ignored. Otherwise a missing BleApi is
                    // created and set to the same transfer mode as in onCreate before scanning
                    // resumes.
                    if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        try {
                            if (mBleApi == null) {
                                mBleApi =
                                    BleApi.getInstance(this@SBF70PairingInstructionScreen)
                                mBleApi!!.setScaleDataTransferMode(1)
                            }
                        } catch (e: BleNotEnableException) {
                            log.error("Ble feature is not enabled.", e)
                        } catch (e: BleNotSupportedException) {
                            log.error("Ble feature is not supported.", e)
                        }
                        BleApi.registerForNotifications(this@SBF70PairingInstructionScreen)
                        // The refresh timer and the scan start without the progress dialog or its
                        // timeout, so no not-found dialog follows a scan started here.
                        if (mBleApi != null) {
                            reScheduleTimerTask()
                            mBleApi!!.startScanning()
                        }
                    }
                } else {
                    // Bluetooth OFF
                    Log.d(TAG, "Bluetooth off")
                }
            }
        }
    }

    companion object {
        private const val TAG = "SBF70PairingInstructionScreen"
    }
}
