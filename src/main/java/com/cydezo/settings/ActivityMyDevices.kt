/*
 * Lists the devices the current user has a trusted pairing with, and sends a tap on one of them to
 * that model's settings screen after Bluetooth and location checks pass. onCreate wires the views,
 * binds the RecyclerView adapter to addedDeviceArray, obtains BleApi and sets the add-device
 * button. Each onResume drops any BLE connection and starts FetchDataSHCThreading: its background
 * step runs showSelectedDevices and its post step refills the shared list and switches between
 * list and empty-state views. The query also fills one Device field per model, and
 * startSelectedDevice attaches that field as the "device" extra, so a tap relies on a finished
 * load.
 */
package com.cydezo.settings

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obbetia.connect.healthmanager.core.json.Device
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.dalnenor.bleapi.exceptions.BleNotEnableException
import com.dalnenor.bleapi.exceptions.BleNotSupportedException
import com.cydezo.application.ApplicationMgmt
import com.cydezo.common.adapters.AddedDeviceListAdapter
import com.cydezo.common.utility.GPSTracker
import com.cydezo.common.utility.extendedControls.SHCButton
import com.cydezo.common.utility.extendedControls.SHCTextView
import com.cydezo.common.utility.extendedControls.SHCThreading
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.activity.ble.ActivitySensorActivitySettings
import com.cydezo.deviceClass.ble.BleApi
import com.cydezo.deviceClass.bloodPressure.ble.SbXDeviceSettingsScreen
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.cydezo.deviceClass.scale.ble.SBF70RemoveDevice
import com.cydezo.deviceClass.scale.ble.SBF7xRemoveDevice

import de.elmetix.healthcoach.R

import java.util.ArrayList

import org.slf4j.LoggerFactory

/** Lists the devices paired by the current user
 *  and opens the settings screen of a selected device
 */
class ActivityMyDevices : BaseActivity(), AddedDeviceListAdapter.OnRecyclerItemClick {

    companion object {
        const val TAG = "ActivityMyDevices"
    }

    private var sharedPreferences: SharedPreferences? = null
    private val log = LoggerFactory.getLogger(ActivityMyDevices::class.java)

    /**
     * One full Device per known model name (class id, id, unit), written by showSelectedDevices
     * and read by startSelectedDevice when building the matching intent.
     */
    private var deviceSBF70: Device? = null
    private var deviceSBF72: Device? = null
    private var deviceSBF73: Device? = null
    private var deviceSBM67: Device? = null
    private var deviceSBC53: Device? = null
    private var deviceSBM37: Device? = null
    /**
     * Unlike the other per-model fields this one does not come from the database; it is created
     * only when the current user's activity sensor settings carry a non-empty MAC address, and
     * only its name is set.
     */
    private var deviceSAS75: Device? = null

    /**
     * Holds only the latest load task; onDestroy uses it to cancel a load still in progress.
     */
    private var fetchDataSHCThreading: FetchDataSHCThreading? = null
    private lateinit var deviceDataHelper: DeviceDataHelper
    /**
     * The same list instance is handed to the adapter in setUpAdapter, so loads change its
     * contents in place instead of replacing the reference; a new list here would leave the
     * adapter showing the old one.
     */
    private var addedDeviceArray: ArrayList<Device>? = null

    /**
     * Set by the first accepted tap and cleared in onResume, so repeated taps before the activity
     * is next resumed open no second settings screen.
     */
    private var isClickedDevice: Boolean = false

    private var addedDeviceListAdapter: AddedDeviceListAdapter? = null

    /*===============================
     *       Global Variables
     *-------------------------------*/
    // View Objects
    private var activityMyDevicesCategory: Intent? = null

    /**
     * True when the last load returned at least one device; setDeviceList reads it to pick between
     * the list and the empty-state views.
     */
    var isRequiredToShowDevice: Boolean = false
    private lateinit var btnAddNewDevice: SHCButton
    private lateinit var toolbar: Toolbar
    private lateinit var progressBar: ProgressBar
    private lateinit var ivAddDevice: ImageView
    private lateinit var tvInstructionDevice: SHCTextView
    private lateinit var rvAddedDeviceList: RecyclerView

    //BLE API
    private var mBleApi: BleApi? = null

    /*===============================
     *         Constants
     *-------------------------------*/
    val FROM_SETTINGS = 1

    /*===============================
     *        Life Cycle Methods
     *-------------------------------*/
    /**
     * {@inheritDoc}
     *
     * initialization of all global objects
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_devices)
        sharedPreferences = getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE)

        // Must run before btnAddNewDevice(), which reads the lateinit button this call assigns.
        initializeViewObject()

        // Also assigns rvAddedDeviceList, which setDeviceList uses after every load.
        setUpAdapter()

        // If getInstance throws either exception, mBleApi stays null and the BLE calls in onResume
        // and onPause are skipped.
        try {

            mBleApi = BleApi.getInstance(this)

        } catch (e: BleNotEnableException) {
            log.error("Ble feature is not enabled. : " + e.message)

        } catch (e: BleNotSupportedException) {
            log.error("Ble feature is not supported. : " + e.message)
        }
        displayToolbar()

        btnAddNewDevice()
        // Registers this instance with ApplicationMgmt.
        ApplicationMgmt.setActivityMyDevices(this)
    }

    /*===============================
     *            Methods
     *-------------------------------*/

    /**
     *  Display Toolbar
     */
    private fun displayToolbar() {
        toolbar = findViewById(R.id.toolbar)
        // Only the back callback acts: it finishes the activity. The save and info callbacks are
        // empty.
        ToolbarManagement(this).showToolbar(this,
            toolbar,
            true,
            true,
            true,
            resources.getString(com.dalnenor.bleapi.R.string.menu_lbl_MyDevices),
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

    /**
     * A position of -1 (no adapter position) is ignored. Otherwise the device name at that
     * position decides the screen, and isClickedDevice lets only the first tap through until the
     * next onResume.
     */
    override fun onRecyclerItemClick(position: Int) {
        if (position != -1) {
            val selectedDevice = addedDeviceArray?.get(position)
            if (!isClickedDevice) {
                isClickedDevice = true
                startSelectedDevice(selectedDevice!!.deviceName!!)
            }
        }
    }

    /**
     * To Set Up the adapter for recyclerview
     */
    private fun setUpAdapter() {
        deviceDataHelper = DeviceDataHelper(this)
        addedDeviceArray = ArrayList()
        // The adapter gets this activity both as context and as the click listener, so row taps
        // arrive in onRecyclerItemClick.
        rvAddedDeviceList = findViewById(R.id.rvAddDevice)
        addedDeviceListAdapter = AddedDeviceListAdapter(addedDeviceArray, this, this)
        rvAddedDeviceList.adapter = addedDeviceListAdapter
        rvAddedDeviceList.layoutManager = LinearLayoutManager(this)

    }

    /**
     * Creates a new task on every call; the field keeps only the most recent one, which is what
     * onDestroy checks.
     */
    fun loadData() {
        fetchDataSHCThreading = FetchDataSHCThreading()
        fetchDataSHCThreading?.execute()
    }

    /**
     * To initialize the view objects
     */
    private fun initializeViewObject() {
        btnAddNewDevice = findViewById(R.id.btnAddNewDevice)
        progressBar = findViewById(R.id.progressBar)
        ivAddDevice = findViewById(R.id.ivAddDevice)
        tvInstructionDevice = findViewById(R.id.tvInstructionDevice)

    }

    /**
     * To Add New Device
     */
    fun btnAddNewDevice() {
        // Opens the device category screen, passing the OtherScreen device class under
        // "deviceScreenClass".
        btnAddNewDevice.setOnClickListener {
            activityMyDevicesCategory = Intent(this, ActivityMyDevicesCategory::class.java)
            activityMyDevicesCategory!!.putExtra(
                "deviceScreenClass", Enumeration.DeviceScreenClass
                    .OtherScreen.deviceClass
            )
            startActivity(activityMyDevicesCategory)
        }
    }

    /**
     * Ends any BLE connection or scan left by a child screen, then reloads the list so it reflects
     * changes made while another screen was in front.
     */
    override fun onResume() {
        super.onResume()
        // Destroy the connection between device and phone. while coming from any screen, Need to disconnect current device
        if (mBleApi != null) {
            mBleApi!!.forceDisconnect()  // force disconnect device
            mBleApi!!.stopScanning()
        }
        // Load the paired devices of the current user in the background
        loadData()
        // Accepts taps again now that the activity is back in front.
        isClickedDevice = false
    }

    /**
     * Cancels the current load only if it has not already been cancelled.
     */
    override fun onDestroy() {
        if (fetchDataSHCThreading != null) {
            if (!fetchDataSHCThreading?.isSHCThreadingCancelled!!) {
                fetchDataSHCThreading!!.cancelSHCThreading()
            }
        }
        super.onDestroy()
    }

    /**
     * Stops scanning and unregisters notifications for this context when leaving, but only when a
     * BleApi instance was obtained in onCreate.
     */
    override fun onPause() {
        super.onPause()
        if (mBleApi != null) {
            mBleApi!!.stopScanning();// Stop scanning if user get connected with the device and move to another screen
            BleApi.unRegisterForNotifications(this)
        }
    }

    /**
     * Every branch first requires the BLE system feature and returns without starting anything if
     * it is missing. SBC53, SBM37 and SBM67 share SbXDeviceSettingsScreen; SBF72 and SBF73 share
     * SBF7xRemoveDevice. A name matching no branch does nothing. Example: tapping an "SBF73" row
     * builds an SBF7xRemoveDevice intent with deviceSBF73 as "device".
     */
    private fun startSelectedDevice(deviceName: String) {

        run {
            when (deviceName) {
                "SAS75" -> {
                    if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        return
                    }
                    val activitySensorActivitySettings = Intent(
                        this,
                        ActivitySensorActivitySettings::class.java
                    )
                    activitySensorActivitySettings.putExtra("From", FROM_SETTINGS)
                    activitySensorActivitySettings.putExtra("device", deviceSAS75)
                    checkBleLocationStartAddedDeviceNextScreen(activitySensorActivitySettings)
                }
                "SBC53" -> {
                    if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        return
                    }
                    val intentSBP = Intent(this, SbXDeviceSettingsScreen::class.java)
                    intentSBP.putExtra("From", FROM_SETTINGS)
                    intentSBP.putExtra("device", deviceSBC53)
                    checkBleLocationStartAddedDeviceNextScreen(intentSBP)
                }
                "SBF70" -> {
                    if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        return
                    }
                    val intentSBF70 = Intent(this, SBF70RemoveDevice::class.java)
                    intentSBF70.putExtra("From", FROM_SETTINGS)
                    intentSBF70.putExtra("device", deviceSBF70)
                    checkBleLocationStartAddedDeviceNextScreen(intentSBF70)
                }
                "SBF72", "SBF73" -> {
                    if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        return
                    }
                    val intentScaleXX = Intent(this, SBF7xRemoveDevice::class.java)
                    intentScaleXX.putExtra("From", FROM_SETTINGS)
                    // Both names reach this branch, so the name picks which stored Device is
                    // attached.
                    if (deviceName == "SBF72")
                        intentScaleXX.putExtra("device", deviceSBF72)
                    else
                        intentScaleXX.putExtra("device", deviceSBF73)

                    checkBleLocationStartAddedDeviceNextScreen(intentScaleXX)
                }
                "SBM37" -> {
                    if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        return
                    }
                    val intentSBM37 = Intent(this, SbXDeviceSettingsScreen::class.java)
                    intentSBM37.putExtra("From", FROM_SETTINGS)
                    intentSBM37.putExtra("device", deviceSBM37)
                    checkBleLocationStartAddedDeviceNextScreen(intentSBM37)
                }
                "SBM67" -> {
                    if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        return
                    }
                    val intentSBM67 = Intent(this, SbXDeviceSettingsScreen::class.java)
                    intentSBM67.putExtra("From", FROM_SETTINGS)
                    intentSBM67.putExtra("device", deviceSBM67)
                    checkBleLocationStartAddedDeviceNextScreen(intentSBM67)
                }
            }
        }
    }

    /**
     * Loads the device list in two steps: doInBackground only queries, and onPostExecute makes
     * every list and view change.
     */
    inner class FetchDataSHCThreading : SHCThreading<Void, Void, ArrayList<Device>>() {

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg p0: Void?): ArrayList<Device> {
            return showSelectedDevices()
        }

        override fun onPostExecute(result: ArrayList<Device>) {

            // Worked through: a result of size 0 gives false, which hides the list and shows the
            // image and instruction text; a result of size 3 gives true and the reverse. The flag
            // is taken from the result because addedDeviceArray still holds the previous load at
            // this point.
            isRequiredToShowDevice = result.size > 0
            setDeviceList()
            // Clears and refills the adapter's own list, then notifyDataSetChanged redraws every
            // row.
            addedDeviceArray?.clear()
            addedDeviceArray?.addAll(result)
            addedDeviceListAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * The list is shown only when devices exist, while the image and instruction text are shown
     * only when none do. The button text switches between the add-more and add-new strings in
     * step.
     */
    private fun setDeviceList() {
        rvAddedDeviceList.visibility = if (isRequiredToShowDevice) {
            btnAddNewDevice.text = resources.getString(com.dalnenor.bleapi.R.string.btn_Add_MoreDevies)
            View.VISIBLE

        } else {
            btnAddNewDevice.text = resources.getString(com.dalnenor.bleapi.R.string.btn_add_newDevice)
            View.GONE
        }
        ivAddDevice.visibility = if (isRequiredToShowDevice) {
            View.GONE

        } else {
            View.VISIBLE
        }
        tvInstructionDevice.visibility = if (isRequiredToShowDevice) {
            View.GONE

        } else {
            View.VISIBLE
        }
    }

    /**
     * Joins Devices with DeviceClientRelationship for Constants.USER_ID and keeps only rows whose
     * IsTrusted is 1, with ifNull counting a null as 0. Rows are distinct and ordered by DeviceID.
     */
    fun showSelectedDevices(): ArrayList<Device> {
        val deviceList = ArrayList<Device>()
        try {
            var device: Device
            val databaseManager = DatabaseManager.getInstance()
            val sqliteDatabase = databaseManager.openDatabase()
            val selectQuery =
                "SELECT Distinct D.DeviceID, D.DeviceName, D.DeviceClassId, D.Unit, D.NoOfSupportedUsers FROM Devices as D join DeviceClientRelationship DCR on D.DeviceId = DCR.DeviceId Where DCR.UserId = " + Constants.USER_ID + "  And ifNull(DCR.IsTrusted, 0) = 1 Order By D.DeviceID"
            val cursor = sqliteDatabase.rawQuery(selectQuery, null)

            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    var deviceName: String? = null
                    // The row added to the returned list carries only the name; the fuller copy
                    // for the matching model goes into that model's field below.
                    device = Device()
                    deviceName = cursor.getString(cursor.getColumnIndex("DeviceName"))

                    device.deviceName = deviceName

                    // If two rows share a name, the later row overwrites the field, so with
                    // ordering by DeviceID the highest id wins. Example: rows (3, "SBF72") and (7,
                    // "SBF72") give two list rows, and deviceSBF72 ends with id 7.
                    if (device.deviceName == "SBF70") {
                        this.deviceSBF70 = Device()
                        this.deviceSBF70!!.deviceClassId =
                            cursor.getInt(cursor.getColumnIndex("DeviceClassId"))
                        this.deviceSBF70!!.deviceName = deviceName
                        this.deviceSBF70!!.deviceId =
                            cursor.getInt(cursor.getColumnIndex("DeviceID"))
                        this.deviceSBF70!!.deviceUnit =
                            cursor.getString(cursor.getColumnIndex("Unit"))
                    } else if (device.deviceName == "SBM67") {
                        deviceSBM67 = Device()
                        this.deviceSBM67!!.deviceClassId =
                            cursor.getInt(cursor.getColumnIndex("DeviceClassId"))
                        this.deviceSBM67!!.deviceName = deviceName
                        this.deviceSBM67!!.deviceId =
                            cursor.getInt(cursor.getColumnIndex("DeviceID"))
                        this.deviceSBM67!!.deviceUnit =
                            cursor.getString(cursor.getColumnIndex("Unit"))
                    } else if( device.deviceName == "SBM37") {
                        deviceSBM37 = Device()
                        this.deviceSBM37!!.deviceClassId =
                            cursor.getInt(cursor.getColumnIndex("DeviceClassId"))
                        this.deviceSBM37!!.deviceName = deviceName
                        this.deviceSBM37!!.deviceId =
                            cursor.getInt(cursor.getColumnIndex("DeviceID"))
                        this.deviceSBM37!!.deviceUnit =
                            cursor.getString(cursor.getColumnIndex("Unit"))
                    } else if (device.deviceName == "SBC53") {
                        this.deviceSBC53 = Device()
                        this.deviceSBC53!!.deviceClassId =
                            cursor.getInt(cursor.getColumnIndex("DeviceClassId"))
                        this.deviceSBC53!!.deviceName = deviceName
                        this.deviceSBC53!!.deviceId =
                            cursor.getInt(cursor.getColumnIndex("DeviceID"))
                        this.deviceSBC53!!.deviceUnit =
                            cursor.getString(cursor.getColumnIndex("Unit"))
                    } else if (device.deviceName == "SBF72") {
                        this.deviceSBF72 = Device()
                        this.deviceSBF72!!.deviceClassId =
                            cursor.getInt(cursor.getColumnIndex("DeviceClassId"))
                        this.deviceSBF72!!.deviceName = deviceName
                        this.deviceSBF72!!.deviceId =
                            cursor.getInt(cursor.getColumnIndex("DeviceID"))
                        this.deviceSBF72!!.deviceUnit = cursor.getString(cursor.getColumnIndex("Unit"))
                    } else if (device.deviceName == "SBF73") {
                        this.deviceSBF73 = Device()
                        this.deviceSBF73!!.deviceClassId =
                            cursor.getInt(cursor.getColumnIndex("DeviceClassId"))
                        this.deviceSBF73!!.deviceName = deviceName
                        this.deviceSBF73!!.deviceId =
                            cursor.getInt(cursor.getColumnIndex("DeviceID"))
                        this.deviceSBF73!!.deviceUnit = cursor.getString(cursor.getColumnIndex("Unit"))
                    }
                    deviceList.add(device)
                    cursor.moveToNext()
                }
            }
            //SAS75 Device
            if (Constants.currentUserActivitySensorSettings != null &&
                Constants.currentUserActivitySensorSettings.macAddress != null &&
                Constants.currentUserActivitySensorSettings.macAddress != ""
            ) {
                deviceSAS75 = Device()
                this.deviceSAS75!!.deviceName = "SAS75"
                deviceList.add(deviceSAS75!!)
            }
            // Cursor and database are closed only on the normal path.
            cursor.close()
            databaseManager.closeDatabase()
        } catch (e: BleNotEnableException) {
            log.error("ActivityMyDevices : showSelectedDevices() :" + e.message)
        }
        return deviceList
    }

    /**
     * Starts the given screen only when the platform's BLE requirements hold; in every other
     * branch the intent is dropped and the user must tap again.
     */
    private fun checkBleLocationStartAddedDeviceNextScreen(intentNextScreen: Intent) {

        // On API level S and above, nearby-device access is checked first; when it is missing, the
        // permission is requested. When it is granted, isEnableBluetoothPermission must also pass
        // before the screen starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (isNearByDeviceStatus(this)) {
                if (isEnableBluetoothPermission(this)) {
                    startActivity(intentNextScreen)
                }
            } else {
                nearByDeviceRequestPermission(this)
            }

        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val mBluetoothManager =
                this.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            // Below API level S, Bluetooth must be present and switched on, and then fine-location
            // permission must be granted and GPSTracker must report a usable location.
            val mBluetoothAdapter = mBluetoothManager.adapter
            // check for Bluetooth adaptor is available or not
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled) {

                gps = GPSTracker(this)
                // check for location permission and whether location is on
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && gps.canGetLocation()) {
                    startActivity(intentNextScreen)
                } else {
                    // check for location is on
                    checkLocationService()
                }
            } else {

                // The flag is set before the system enable-Bluetooth dialog is launched with
                // RequestIdentifier.ENABLE_BLUETOOTH as its request code.
                Constants.isBluetoothOpenedRecently = true
                // ask the user to turn Bluetooth on
                val enableBleIntent =
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(
                    enableBleIntent,
                    RequestIdentifier.ENABLE_BLUETOOTH
                )
            }
        }
    }
}
