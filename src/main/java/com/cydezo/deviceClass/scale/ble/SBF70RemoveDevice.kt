/*
 * Manages the paired SBF70 from My devices. onCreate loads the stored relationship and app user
 * into Constants.BF800DeviceConfiguration and Constants.currentBF800User, and the scan match, the
 * connection reads and the removal all use these fields. When no scale is connected, onResume
 * starts a search. The first found event whose address matches the stored udid issues a single
 * forceConnect, guarded by isConnecting. The completed event then shows the user and settings
 * cards and requests the user list and status. A 20-second timeout on the main-thread handler
 * shows the not-found card unless a connection started, and onPause cancels it and stops scanning.
 */
package com.cydezo.deviceClass.scale.ble

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.obbetia.connect.healthmanager.core.json.Device
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper
import com.dalnenor.bleapi.BleConstants
import com.dalnenor.bleapi.events.BF800ConnectionCompleted
import com.dalnenor.bleapi.events.SBF70ScaleFound
import com.dalnenor.bleapi.events.ScaleConnectionStatus
import com.cydezo.application.ApplicationMgmt
import com.cydezo.common.utility.Utility
import com.cydezo.common.utility.extendedControls.SHCButton
import com.cydezo.common.utility.extendedControls.SHCTextView
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.ble.BleApi
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.squareup.otto.Subscribe
import de.elmetix.healthcoach.R
import org.slf4j.LoggerFactory
import java.util.Date

/**
 * Settings of the paired SBF70, opened from My devices: the screen looks for the scale and, once
 * connected, offers the user assignment (live weight), the user's settings, unit and limits, the
 * device information, and removing the scale.
 */
class SBF70RemoveDevice : BaseActivity(), View.OnClickListener {

    private val log = LoggerFactory.getLogger(SBF70RemoveDevice::class.java)
    private var mBleApi: BleApi? = null
    private var device: Device? = null
    private lateinit var deviceDataHelper: DeviceDataHelper
    private lateinit var cardViewDeviceNotFound: CardView
    private lateinit var cardViewSettings: CardView
    private lateinit var cardViewUser: CardView
    /**
     * Set when forceConnect is issued, so later found events don't connect again and the timeout
     * leaves the cards alone. Cleared when a search starts or the scale reports a lost connection.
     */
    private var isConnecting = false
    /**
     * Uses the main looper, so the timeout changes views on the UI thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    /** No scale answered within 20 s: the "not found" card shows and the search stops. */
    private val scaleNotFound = Runnable {
        // While a connection attempt is under way, the timeout does nothing and the connection
        // events decide what shows.
        if (!isConnecting) {
            showConnected(false)
            mBleApi?.stopScanning()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sbf70_remove_device)
        deviceDataHelper = DeviceDataHelper(this)
        intent.extras?.let {
            from = it.getInt("From")
            device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializable("device", Device::class.java)
            } else {
                @Suppress("DEPRECATION") it.getSerializable("device") as? Device
            }
        }
        // The stored scale and the app user on it.
        val scale = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBF70.value)
        // Both globals are always replaced here. Without a stored scale they become empty objects
        // with default fields.
        Constants.BF800DeviceConfiguration = scale ?: DeviceClientRelationship()
        Constants.currentBF800User = (if (scale != null) deviceDataHelper.getDeviceClientDetailsOnRelationshipId(scale.id) else null)
            ?: DeviceClientDetails()

        findViewById<ImageView>(R.id.imageViewCategory).setImageResource(R.drawable.icon_sbf70)
        findViewById<SHCTextView>(R.id.tvCategoryName).text = getString(com.dalnenor.bleapi.R.string.DeviceList_Device_SBF70)
        // Reads 0 when no connection was saved, so Date(0) is formatted.
        val lastConnection = getSharedPreferences("ConnectionPreferences", MODE_PRIVATE).getLong("LastConnectionTimeStamp", 0)
        findViewById<SHCTextView>(R.id.tvLastConnectedDate).text = Utility.getFormattedConnectionStatusTime(Date(lastConnection), true)
        cardViewDeviceNotFound = findViewById(R.id.cardViewDeviceNotFound)
        cardViewSettings = findViewById(R.id.cardViewSettings)
        cardViewUser = findViewById(R.id.cardViewUser)
        findViewById<View>(R.id.tvUnKnownMeasurement).visibility = View.GONE
        findViewById<View>(R.id.divider2).visibility = View.GONE
        // All six views share onClick, which dispatches on the view id.
        for (id in intArrayOf(R.id.btnRemoveDevice, R.id.btnSearchDevice, R.id.tvUserAssignment, R.id.tvUserSetting,
            R.id.tvUnit, R.id.tvDeviceInfo)) {
            findViewById<View>(id).setOnClickListener(this)
        }
        // All three cards start hidden. While a search runs nothing shows until the timeout or a
        // connection changes them.
        showConnected(false)
        cardViewDeviceNotFound.visibility = View.GONE
        try {
            mBleApi = BleApi.getInstance(this)
        } catch (e: Exception) {
            log.error("$TAG Ble is not available", e)
        }
        displayToolbar()
        ApplicationMgmt.setBf800SelectedScaleSettings(this)
    }

    private fun displayToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.titlebarInc)
        ToolbarManagement(this).showToolbar(this, toolbar, true, true, true,
            getString(com.dalnenor.bleapi.R.string.menu_lbl_MyDevices), false, false,
            object : ToolBarClickCallBack {
                override fun clickBackButton() {
                    finish()
                }

                override fun clickSaveButton() {}
                override fun clickInfoButton() {}
            })
    }

    private fun showConnected(connected: Boolean) {
        cardViewDeviceNotFound.visibility = if (connected) View.GONE else View.VISIBLE
        cardViewUser.visibility = if (connected) View.VISIBLE else View.GONE
        cardViewSettings.visibility = if (connected) View.VISIBLE else View.GONE
    }

    /** Drops any link, then scans for the stored scale. */
    private fun searchScale() {
        // Without BleApi the search does nothing and no timeout is armed.
        val bleApi = mBleApi ?: return
        isConnecting = false
        BleApi.registerForNotifications(this)
        bleApi.forceDisconnect()
        bleApi.setScaleDataTransferMode(1)
        // The list is emptied so the match in onSBF70ScaleFound only sees entries added after this
        // point.
        BleApi.allScaleList.clear()
        bleApi.updateTrustedList()
        bleApi.startScanning()
        // Removing before posting leaves a single pending timeout when search is pressed again. 20
        // * 1000 ms is 20 s.
        mHandler.removeCallbacks(scaleNotFound)
        mHandler.postDelayed(scaleNotFound, 20 * 1000L)
    }

    @Subscribe
    fun onSBF70ScaleFound(event: SBF70ScaleFound?) {
        runOnUiThread {
            val udid = Constants.BF800DeviceConfiguration.udid
            // The address is compared ignoring case, so "aa:bb" equals "AA:BB". Entries out of
            // range or without a Bluetooth device are skipped.
            val scale = BleApi.allScaleList.firstOrNull { it.isInRange && it.bluetoothDevice != null && udid.equals(it.udid, true) }
            // Only the first match connects. Later found events are ignored while isConnecting is
            // true.
            if (scale != null && !isConnecting) {
                isConnecting = true
                mBleApi?.forceConnect(scale.bluetoothDevice)
            }
        }
    }

    @Subscribe
    fun onConnectionCompleted(event: BF800ConnectionCompleted?) {
        runOnUiThread {
            // Cancelling the timeout keeps it from reverting the cards after the connection
            // succeeds.
            mHandler.removeCallbacks(scaleNotFound)
            showConnected(true)
            // the scale's users and battery, for Device information
            mBleApi?.readUserList(Constants.BF800DeviceConfiguration.deviceName)
            mBleApi?.getScaleStatusForUser(Constants.currentBF800User.uuid)
        }
    }

    @Subscribe
    fun onScaleConnectionStatus(event: ScaleConnectionStatus) {
        runOnUiThread {
            // Only a lost connection is handled here, and resetting isConnecting lets a later
            // search connect again.
            if (!event.scaleConnectionStatus) {
                isConnecting = false
                showConnected(false)
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnRemoveDevice -> removeScale()
            R.id.btnSearchDevice -> searchScale()
            R.id.tvUserAssignment -> start(Intent(this, SBF70UserAllocation::class.java).putExtra("mode", 0))
            R.id.tvUserSetting -> start(Intent(this, SBF70UserSettings::class.java).putExtra("mode", SBF70UserSettings.EXISTING))
            R.id.tvUnit -> start(Intent(this, SBF70ImperialUnitSelectionList::class.java)
                .putExtra("selectedUserType", "Existing_User_Setting").putExtra("mode", 2))
            R.id.tvDeviceInfo -> start(Intent(this, SBF70DeviceInformation::class.java))
        }
    }

    /**
     * Every sub-screen receives the From value this screen was opened with.
     */
    private fun start(intent: Intent) {
        intent.putExtra("From", from)
        startActivity(intent)
    }

    /**
     * The app user is deleted from a connected scale, the scale leaves the trusted list and the
     * stored relationship, and the screen closes.
     */
    private fun removeScale() {
        // A configuration without a name falls back to the SBF70 constant name.
        val name = Constants.BF800DeviceConfiguration.deviceName ?: BleConstants.SANITAS_SBF70
        mBleApi?.removeDevice(this, BleConstants.mIsScaleConnected, name)
        // The globals are cleared only after the name was read and removeDevice called. Clearing
        // them first would lose the name.
        Constants.BF800DeviceConfiguration = DeviceClientRelationship()
        Constants.currentBF800User = DeviceClientDetails()
        Utility.checkAddedBluetoothDevices()
        // Avoids a second finish while the screen is already closing.
        if (!isFinishing) finish()
    }

    override fun onResume() {
        super.onResume()
        // When a scale is already connected, no search or timeout starts. The cards show at once
        // and events are still received.
        if (!BleConstants.mIsScaleConnected) searchScale() else {
            BleApi.registerForNotifications(this)
            showConnected(true)
        }
    }

    override fun onPause() {
        super.onPause()
        // The timeout is cancelled so it cannot change the cards or stop scanning while the screen
        // is paused.
        mHandler.removeCallbacks(scaleNotFound)
        mBleApi?.stopScanning()
        BleApi.unRegisterForNotifications(this)
    }

    override fun finish() {
        super.finish()
        Constants.IS_NEW_TASK = true
    }

    companion object {
        private const val TAG = "SBF70RemoveDevice"
    }
}
