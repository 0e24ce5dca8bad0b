/*
 * Runs a BLE scale's reference measurement and routes the user onward when it ends. onCreate reads
 * mode, From and device from the extras, gets the shared BleApi and requests a reference
 * measurement after 700 ms. Otto @Subscribe handlers then react to scale events. A response of 2
 * or 3 offers a restart. Any other response, or an inserted measurement, opens TabbedActivity. A
 * status check requests the measurement again, and a disconnect closes the screen. The mode,
 * device and mBleApi fields are shared by all these paths, and onResume replaces mBleApi from a
 * connection check.
 */
package com.cydezo.deviceClass.scale.ble

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.widget.Toolbar
import com.obbetia.connect.healthmanager.core.json.Device
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper
import com.dalnenor.bleapi.events.CheckAssignUserStatus
import com.dalnenor.bleapi.events.MeasurementInsert
import com.dalnenor.bleapi.events.ReceivedMeasurement
import com.dalnenor.bleapi.events.SBF72DeviceDisconnected
import com.dalnenor.bleapi.events.SBF73DeviceDisconnected
import com.dalnenor.bleapi.events.TakeMeasurementResponse
import com.dalnenor.bleapi.exceptions.BleNotEnableException
import com.dalnenor.bleapi.exceptions.BleNotSupportedException
import com.cydezo.application.ApplicationMgmt
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.ble.BleApi
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.cydezo.deviceClass.dashboard.BaseFragmentActivity
import com.cydezo.deviceClass.dashboard.TabbedActivity
import com.squareup.otto.Subscribe
import de.elmetix.healthcoach.R
import java.io.Serializable
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SBF7xUserAssignment : BaseActivity() {
    private lateinit var log: Logger
    private lateinit var deviceDataHelper: DeviceDataHelper
    private var alertDialog: AlertDialog? = null
    private var device: Device? = null
    private var mBleApi: BleApi? = null
    /**
     * -1 means the extras were incomplete. 0 makes openTabActivity keep the connection and lets
     * back press behave normally. 2 makes back press open the tabs, and any other value closes the
     * PIN and new-user screens on back.
     */
    private var mode = -1

    var toolbar: Toolbar? = null
    var shcProgressDialog: SHCProgressDialog? = null

    companion object {
        private const val TAG = "SBF7xUserAssignment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sbf72_user_allocation)
        log = LoggerFactory.getLogger(SBF7xUserAssignment::class.java)
        deviceDataHelper = DeviceDataHelper(this)
        shcProgressDialog = SHCProgressDialog()

        // Throws if the activity was started without extras, so callers must always pass a bundle.
        val bundle = intent.extras!!
        if (bundle.containsKey("mode") && bundle.containsKey("From") && bundle.containsKey(
                "device")) {
            mode = bundle.getInt("mode")
            from = bundle.getInt("From")
            device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getSerializable("device", Device::class.java)
            } else {
                intent.serializable("device")
            }
        }

        // finish() only schedules the close, so the rest of onCreate still runs with mode -1.
        if (mode == -1) finish()

        // If either exception is thrown, mBleApi stays null and the delayed request below is
        // skipped by the safe call.
        try {
            mBleApi = BleApi.getInstance(applicationContext)
        } catch (e: BleNotEnableException) {
            log.error(TAG + "Ble feature is not enabled.", e)
        } catch (e: BleNotSupportedException) {
            log.error(TAG + "Ble feature is not supported.", e)
        }
        displayToolbar()

        // Handler() binds to the current thread's looper, which is the main thread here, so the
        // request runs 700 ms after onCreate.
        Handler().postDelayed({
            mBleApi?.takeRefMeasurement()
        }, 700)
    }

    // Reads a serializable extra using the typed API where available; yields null on type mismatch
    private inline fun <reified T : Serializable> Intent.serializable(key: String): T? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getSerializableExtra(key, T::class.java)
        } else {
            @Suppress("DEPRECATION") getSerializableExtra(key) as? T
        }

    /**
     * The title is " " when there is no device. A deviceName of "SBF72", in any letter case, gives
     * the SBF72 string, and any other name gives the SBF73 string. Back in the toolbar simply
     * finishes.
     */
    private fun displayToolbar() {
        toolbar = this.findViewById(R.id.toolbar)
        ToolbarManagement(this).showToolbar(this,
            toolbar!!,
            true,
            true,
            true,
            if (device == null) " " else if ("SBF72".equals(device!!.deviceName,
                    true)) resources.getString(
                com.dalnenor.bleapi.R.string.DeviceList_Device_SBF72) else resources.getString(
                com.dalnenor.bleapi.R.string.DeviceList_Device_SBF73),
            false,
            false,
            object : ToolBarClickCallBack {
                override fun clickBackButton() {
                    finish()
                }

                override fun clickInfoButton() {}
                override fun clickSaveButton() {}
            })
    }

    /**
     * Switches to the UI thread because both outcomes touch the UI. For example, responseValue 2
     * shows the restart dialog, while 1 or 0 goes straight to the tabs.
     */
    @Subscribe
    fun onTakeMeasurementResponse(takeMeasurementResponse: TakeMeasurementResponse) {
        runOnUiThread {
            if (takeMeasurementResponse.responseValue == 3 || takeMeasurementResponse.responseValue == 2) {
                showRestartScaleDialog()
            } else {
                openTabActivity()
            }
        }
    }

    @Subscribe
    fun onMeasurementInsert(measurementInsert: MeasurementInsert?) {
        log.debug("$TAG SBF72 Workflow open tab activity")
        runOnUiThread {
            openTabActivity() }
    }

    /**
     * Runs on the posting thread and is a no-op if BleApi could not be obtained.
     */
    @Subscribe
    fun onCheckAssignUserStatus(event: CheckAssignUserStatus?) {
        if (mBleApi != null) {
            log.debug(TAG + " SBF72 Workflow onCheckAssignUserStatus takeRefMeasurement again")
            mBleApi!!.takeRefMeasurement()
        }
    }

    /**
     * Only shows progress and a snackbar for the measurement id; navigation waits for
     * MeasurementInsert or a measurement response.
     */
    @Subscribe
    fun onReceivedMeasurement(receivedMeasurement: ReceivedMeasurement) {
        log.debug("$TAG SBF72 Workflow open tab activity")
        shcProgressDialog?.show(supportFragmentManager, TAG, true)
        BaseFragmentActivity.showSnackbarOnDeviceTransmitsRecords(receivedMeasurement.measurementId,
            Enumeration.SnackbarHelper.ScaleClass,
            this)
    }

    /**
     * Needs a non-null device. Outside mode 0 it disconnects the scale and sets the transfer mode
     * back to 0. It also rebuilds the static allScaleList from the database for Constants.USER_ID,
     * clearing it first so no entry is doubled.
     */
    private fun openTabActivity() {
        if (mode != 0) {
            mBleApi!!.disconnectDevice()
            mBleApi!!.scaleDataTransferMode = 0
            BleApi.allScaleList.clear()
            BleApi.allScaleList.addAll(deviceDataHelper.getAllDeviceClientRelationshipForUserId(
                Constants.USER_ID))
        }
        Constants.isGotoScale = true
        // Exact, case-sensitive name match; both branches close the same five screens.
        if (device!!.deviceName == "SBF72") {
            ApplicationMgmt.closeSbf7xPairingSelectionActivity()
            ApplicationMgmt.closeSbf7xCreateNewUserScreen()
            ApplicationMgmt.closeSbf7xUnitAndUserAllocationLimitScreen()
            ApplicationMgmt.closeSbf7xUserSettings()
            ApplicationMgmt.closeDeviceInfoScreenActivity()
        } else {
            ApplicationMgmt.closeSbf7xPairingSelectionActivity()
            ApplicationMgmt.closeSbf7xCreateNewUserScreen()
            ApplicationMgmt.closeSbf7xUnitAndUserAllocationLimitScreen()
            ApplicationMgmt.closeSbf7xUserSettings()
            ApplicationMgmt.closeDeviceInfoScreenActivity()
        }
        // The static flag is set before startActivity so TabbedActivity can read it when it
        // starts.
        val intent = Intent(this@SBF7xUserAssignment, TabbedActivity::class.java)
        TabbedActivity.isFromOtherActivity = true
        startActivity(intent)
    }


    /**
     * Not cancelable, so the user must pick a button. Restart dismisses the dialog and requests a
     * new reference measurement, and Cancel only dismisses it.
     */
    private fun showRestartScaleDialog() {

        val mBuilder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        mBuilder.setTitle(resources.getString(com.dalnenor.bleapi.R.string.SBF72_initial_measurement))
            .setMessage(resources.getString(com.dalnenor.bleapi.R.string.SBF72_initialMeasurement_Message))
        mBuilder.setCancelable(false)
        mBuilder.setPositiveButton(resources.getString(com.dalnenor.bleapi.R.string.SBF72_Restart)) { dialog, id ->
            alertDialog!!.dismiss()
            mBleApi!!.takeRefMeasurement()
        }
        mBuilder.setNegativeButton(resources.getString(com.dalnenor.bleapi.R.string.Btn_Cancel)) { dialog, id -> alertDialog!!.dismiss() }

        // A dialog that is still showing is dismissed before the field is replaced, so at most one
        // is on screen.
        if (alertDialog != null) if (alertDialog!!.isShowing) alertDialog!!.dismiss()
        alertDialog = mBuilder.create()
        alertDialog!!.show()
    }


    /**
     * Closes the user settings screen along with this one on the UI thread.
     */
    @Subscribe
    fun onDeviceDisconnected(sbf72DeviceDisconnected: SBF72DeviceDisconnected?) {
        runOnUiThread {
            ApplicationMgmt.closeSbf7xUserSettings()
            finish()
        }
    }

    /**
     * Same handling as for SBF72, for the SBF73 disconnect event.
     */
    @Subscribe
    fun onDeviceDisconnected(sbf73DeviceDisconnected: SBF73DeviceDisconnected?) {
        runOnUiThread {
            ApplicationMgmt.closeSbf7xUserSettings()
            finish()
        }
    }

    /**
     * Needs a non-null device. A null result from the connection check is handled like a
     * disconnect event and closes the screen.
     */
    override fun onResume() {
        super.onResume()
        if (device!!.deviceName == "SBF72") {
            mBleApi = checkConnectionStatus(this, "SBF72", mBleApi)
            if (mBleApi == null) onDeviceDisconnected(SBF72DeviceDisconnected())
        } else {
            mBleApi = checkConnectionStatus(this, "SBF73", mBleApi)
            if (mBleApi == null) onDeviceDisconnected(SBF73DeviceDisconnected())
        }
    }

    /**
     * Stops BLE notifications for this activity whenever it leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        BleApi.unRegisterForNotifications(this)
    }

    /**
     * In mode 2, back opens the tabs and leaves this activity on the stack. In other modes except
     * 0, it closes the PIN and new-user screens and sets isFromUserAllocation before going back.
     */
    override fun onBackPressed() {
        if (mode == 0) super.onBackPressed()
        else if (mode == 2) openTabActivity()
        else {
            ApplicationMgmt.closeSbf7xEnterPinExistingUser()
            ApplicationMgmt.closeSbf7xCreateNewUserScreen()
            Constants.isFromUserAllocation = true
            super.onBackPressed()
        }
    }

    /**
     * Every close path sets IS_NEW_TASK, including the toolbar back button, disconnects and the
     * mode -1 exit.
     */
    override fun finish() {
        super.finish()
        Constants.IS_NEW_TASK = true
    }

}
