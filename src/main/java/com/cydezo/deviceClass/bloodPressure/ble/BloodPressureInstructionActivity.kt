/*
 * Pairs a blood pressure monitor whose model comes from the Device passed in the intent extras.
 * The configuration and user memory for that model are read from the shared Constants fields,
 * which are filled before this screen opens. While the screen is resumed, it is registered for
 * BleApi events and BleApi scans. The found event stores the relationship and user details. Any of
 * the three disconnect events records the last connection and opens the dashboard. Scanning and
 * registration start in onResume and stop in onPause.
 */
package com.cydezo.deviceClass.bloodPressure.ble

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.obbetia.connect.healthmanager.core.json.Device
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper
import com.dalnenor.bleapi.BluetoothLeApi
import com.dalnenor.bleapi.events.BloodPressureDeviceFound
import com.dalnenor.bleapi.events.SBC53DeviceDisconnected
import com.dalnenor.bleapi.events.SBM37DeviceDisconnected
import com.dalnenor.bleapi.events.SBM67DeviceDisconnected
import com.cydezo.common.utility.Utility
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.ble.BleApi
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.cydezo.deviceClass.dashboard.TabbedActivity
import com.squareup.otto.Subscribe
import de.elmetix.healthcoach.R
import org.slf4j.LoggerFactory
import java.util.Date

/**
 * Pairing of a blood pressure monitor (SBM67, SBM37, SBC53) after its user memory was chosen: the
 * user starts the transfer on the monitor; the first monitor of that model found is stored as the
 * user's trusted device (BleApi then connects it and stores its records), and when it has sent its
 * records the dashboard opens on blood pressure.
 */
class BloodPressureInstructionActivity : BaseActivity() {

    private val log = LoggerFactory.getLogger(BloodPressureInstructionActivity::class.java)
    private var mBleApi: BleApi? = null
    private var device: Device? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bloodpressure_instruction)
        // Both extras are optional. Without a device, kind() falls to the SBC53 branch and the
        // toolbar title is empty.
        intent.extras?.let {
            from = it.getInt("From")
            // API 33 offers the typed getSerializable. Older releases use the untyped call, and
            // the safe cast leaves device null when the extra is not a Device.
            device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializable("device", Device::class.java)
            } else {
                @Suppress("DEPRECATION") it.getSerializable("device") as? Device
            }
        }
        // Every kind other than SBM67 and SBC53, SBM37 included, shows the SBM37 picture.
        findViewById<ImageView>(R.id.ivBpDevice).setImageResource(when (kind()) {
            BluetoothLeApi.DeviceKind.SBM67 -> R.drawable.icon_sbm67_new
            BluetoothLeApi.DeviceKind.SBC53 -> R.drawable.icon_sbc53
            else -> R.drawable.icon_sbm37
        })
        // If BleApi cannot be created, mBleApi stays null and the scan calls in onResume and
        // onPause are skipped, but the screen still shows.
        try {
            mBleApi = BleApi.getInstance(this)
        } catch (e: Exception) {
            log.error("$TAG Ble is not available", e)
        }
        displayToolbar()
    }

    /**
     * The device name is compared upper-cased and mapped to a name getDeviceKind understands. For
     * example, "sbm37" becomes "Sanitas SBM37", and a missing or unknown name is treated as SBC53.
     */
    private fun kind(): BluetoothLeApi.DeviceKind = BluetoothLeApi.getDeviceKind(when (device?.deviceName?.uppercase()) {
        "SBM67" -> "BPM Smart"
        "SBM37" -> "Sanitas SBM37"
        else -> "SBC53"
    })

    private fun displayToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ToolbarManagement(this).showToolbar(this, toolbar, true, true, true, device?.deviceName ?: "", false, false,
            object : ToolBarClickCallBack {
                override fun clickBackButton() {
                    onBackPressed()
                }

                override fun clickSaveButton() {}
                override fun clickInfoButton() {}
            })
    }

    /** The monitor's configuration and user memory chosen on the settings screen. */
    private fun configuration(): Pair<DeviceClientRelationship?, DeviceClientDetails?> = when (kind()) {
        BluetoothLeApi.DeviceKind.SBM67 -> Pair(Constants.SBM67DeviceConfiguration, Constants.currentSBM67User)
        BluetoothLeApi.DeviceKind.SBM37 -> Pair(Constants.SBM37DeviceConfiguration, Constants.currentSBM37User)
        else -> Pair(Constants.SBC53DeviceConfiguration, Constants.currentSBC53User)
    }

    /**
     * Handled on the thread that posts it (BleApi's scan), so the monitor is stored before BleApi
     * looks at the configuration to connect it.
     */
    @Subscribe
    fun onBloodPressureDeviceFound(event: BloodPressureDeviceFound) {
        // Events without a device, or for a different model from the one being paired, are
        // ignored.
        val found = event.device ?: return
        if (BluetoothLeApi.getDeviceKind(found.name) != kind()) return
        val (configuration, user) = configuration()
        // && binds tighter than ||, so nothing is stored when the configuration or user memory is
        // missing. Nothing is stored either when the configuration already has both an address and
        // a positive id, so a stored monitor is not overwritten by later scan results.
        if (configuration == null || user == null || configuration.udid != null && configuration.id > 0) return
        val deviceDataHelper = DeviceDataHelper(this)
        configuration.userId = Constants.USER_ID
        // Requires the device extra, since device!! throws when it is null.
        configuration.deviceId = device!!.deviceId
        configuration.deviceName = found.name
        configuration.udid = found.address
        configuration.isTrusted = true
        // A configuration with id 0 or below is inserted and then reread by user id and address to
        // learn its row id, which falls back to 0 when no row is found. Otherwise the existing row
        // is updated.
        if (configuration.id <= 0) {
            deviceDataHelper.insertIntoDeviceClientRelationship(configuration)
            configuration.id = deviceDataHelper.getDeviceClientRelationshipOnUserId(Constants.USER_ID, found.address)?.id ?: 0
        } else {
            deviceDataHelper.updateDeviceClientRelationship(configuration)
        }
        user.userId = Constants.USER_ID
        // The user memory row points at the configuration's id, so the configuration has to be
        // saved first.
        user.deviceClientRelationshipId = configuration.id
        if (user.id <= 0) {
            deviceDataHelper.insertIntoDeviceClientDetails(user)
            user.id = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(configuration.id)?.id ?: 0
        } else {
            deviceDataHelper.updateDeviceClientDetails(user)
        }
        Constants.isBluetoothDevicesAdded = true
        log.debug("$TAG ${found.name} stored as trusted")
    }

    @Subscribe
    fun onSBM67DeviceDisconnected(event: SBM67DeviceDisconnected?) {
        // The event may arrive off the main thread, so the screen work runs on the UI thread. A
        // disconnect of any of the three models ends the pairing, whichever model is being paired.
        runOnUiThread { transferFinished() }
    }

    @Subscribe
    fun onSBM37DeviceDisconnected(event: SBM37DeviceDisconnected?) {
        runOnUiThread { transferFinished() }
    }

    @Subscribe
    fun onSBC53DeviceDisconnected(event: SBC53DeviceDisconnected?) {
        runOnUiThread { transferFinished() }
    }

    /** The monitor has sent its records: the connection is noted and the dashboard shows blood pressure. */
    private fun transferFinished() {
        // The name and address are those stored by onBloodPressureDeviceFound, or null if no
        // configuration is set.
        val configuration = configuration().first
        getSharedPreferences("ConnectionPreferences", MODE_PRIVATE).edit()
            .putLong("LastConnectionTimeStampBP", Date().time)
            .putString("LastConnectedDeviceNameBP", configuration?.deviceName)
            .putString("LastConnectedDeviceMacBP", configuration?.udid)
            .apply()
        Utility.checkAddedBluetoothDevices()
        // Both flags are set before the start, so TabbedActivity opens on blood pressure.
        Constants.isGotoBloodPressure = true
        TabbedActivity.isFromOtherActivity = true
        startActivity(Intent(this, TabbedActivity::class.java))
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Registration comes before startScanning so that found events from this scan reach the
        // subscriber.
        BleApi.registerForNotifications(this)
        mBleApi?.startScanning()
    }

    override fun onPause() {
        super.onPause()
        mBleApi?.stopScanning()
        BleApi.unRegisterForNotifications(this)
    }

    override fun finish() {
        super.finish()
        // Set after every finish, including the one after the dashboard opens.
        Constants.IS_NEW_TASK = true
    }

    companion object {
        private const val TAG = "BloodPressureInstructionActivity"
    }
}
