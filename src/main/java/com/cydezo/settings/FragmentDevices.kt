/*
 * Shows the devices of one device class, taken from the local device store, marks the ones the
 * user already has set up, and sends a tapped Bluetooth LE device on to its pairing, settings or
 * removal screen. The fragment's arguments supply the entry point ("From") and the device class,
 * and onViewCreated builds the toolbar, the list and the adapter from them. A tap goes from
 * onRecyclerItemClick to startSelectedDevice, which stores the chosen device and target screen in
 * fields. showBluetoothAlertDialog then checks permissions and the Bluetooth state. When a check
 * is still pending, it copies those fields into the host ActivityMyDevicesCategory so the host can
 * continue; otherwise nextScreenAddFlow opens the screen, and for SBF70 it first asks addedDevices
 * for a trusted device in the database.
 */
package com.cydezo.settings

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obbetia.connect.healthmanager.core.json.Device
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.dalnenor.bleapi.BleUtilities
import com.dalnenor.bleapi.exceptions.BleNotEnableException
import com.cydezo.common.adapters.CategoryAndDeviceAdapter
import com.cydezo.common.utility.GPSTracker
import com.cydezo.common.utility.Utilities
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.activity.ble.ActivitySensorActivitySettings
import com.cydezo.deviceClass.bloodPressure.ble.SbXDeviceSettingsScreen
import com.cydezo.deviceClass.scale.ble.SBF70PairingInstructionScreen
import com.cydezo.deviceClass.scale.ble.SBF70RemoveDevice
import com.cydezo.deviceClass.scale.ble.SBF7xPairingInstructionScreen
import com.cydezo.deviceClass.scale.ble.SBF7xRemoveDevice

import de.elmetix.healthcoach.R

import java.io.Serializable

import org.slf4j.LoggerFactory

class FragmentDevices : Fragment(), CategoryAndDeviceAdapter.OnRecyclerItemClick {
    private var view: View? = null
    private lateinit var toolbar: Toolbar
    private var extras: Bundle? = null
    private lateinit var rvCategoryDevice: RecyclerView
    private var deviceDataHelper: DeviceDataHelper? = null
    /**
     * Devices the user has already set up, from settingScreenDeviceData; prepareSectionList
     * matches them against deviceItemList by name only.
     */
    private var selectedDevices: ArrayList<Device>? = null
    private var deviceItemList: ArrayList<Device>? = null
    private var deviceListAdapter: CategoryAndDeviceAdapter? = null
    private var selectedDeviceClass: String? = null
    /**
     * selectedDevice and selectedClass are filled by startSelectedDevice before any permission
     * check, and are read again by nextScreenAddFlow or by the host activity after a permission
     * result.
     */
    var selectedDevice: Device? = null
    var selectedClass: Class<*>? = null
    var gps: GPSTracker? = null
    private val log = LoggerFactory.getLogger("api_log")
    /**
     * Blocks a second tap from starting another flow; it is set on the first accepted click and
     * cleared only inside the matched branches of startSelectedDevice.
     */
    private var isClickedDevice: Boolean = false
    private var isOpenDeviceScreenOnNo: Boolean = false

    /**
     * Default for from, used when the arguments carry no "From" entry.
     */
    val FROM_PERSONAL_INFO: Int = 0
    var from: Int = FROM_PERSONAL_INFO
    private var sectionList: List<String>? = null
    private var parentActivity: Activity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        view = inflater.inflate(R.layout.fragment_category_device, container, false)

        // Keeps the arguments in extras because onViewCreated reads "deviceScreenClass" from them
        // later; with no arguments, from stays at FROM_PERSONAL_INFO.
        extras = arguments
        if (extras != null) {
            if (this.extras!!.containsKey("From")) {
                this.from = extras!!.getInt("From")
            }
        }
        return view
    }

    override fun onViewCreated(deviceView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(deviceView, savedInstanceState)
        // Requires arguments: extras is assigned in onCreateView, which runs first, and the !!
        // throws if the fragment was created without them.
        selectedDeviceClass = this.extras!!.getString("deviceScreenClass")

        rvCategoryDevice = deviceView.findViewById(R.id.rvCategoryDevice)

        // The toolbar title is derived from selectedDeviceClass, so this call must follow the read
        // above.
        displayToolbar()

        deviceDataHelper = DeviceDataHelper(activity as Context?)
        // Must run before the adapter is built, since it fills deviceItemList, which the adapter
        // takes with !!.
        prepareSectionList()
        deviceListAdapter = CategoryAndDeviceAdapter(null , deviceItemList!!, requireActivity(), this)
        rvCategoryDevice.setAdapter(deviceListAdapter)
        rvCategoryDevice.setLayoutManager(LinearLayoutManager(requireContext()))
    }

    private fun displayToolbar() {
        // The toolbar belongs to the host activity's layout, not this fragment's view, so it is
        // looked up through requireActivity().
        toolbar = requireActivity().findViewById(R.id.toolbar)
        val toolbarManagement = ToolbarManagement(requireContext())

        val toolBarClickCallBack: ToolBarClickCallBack = object : ToolBarClickCallBack {
            override fun clickBackButton() {
                // Back goes through the activity's OnBackPressedDispatcher, so any callbacks the
                // host registered still apply.
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }

            override fun clickInfoButton() {}
            override fun clickSaveButton() {}
        }
        toolbarManagement.showToolbar(
            requireContext(), toolbar,
            true, true, true,
            Utilities().getTitleFromDeviceClass(selectedDeviceClass!!, requireContext()),
            false, false, toolBarClickCallBack
        )
    }

    private fun prepareSectionList() {
        // sectionList holds only one blank entry and is not passed to the adapter, which gets null
        // in its place.
        sectionList = ArrayList()

        val space = "   "
        (sectionList as ArrayList<String>).add(space)
        selectedDevices = deviceDataHelper!!.settingScreenDeviceData

        // A null device class loads devices of all classes; otherwise only that class is loaded.
        if (selectedDeviceClass != null) {
            deviceItemList = deviceDataHelper!!.getDeviceData(selectedDeviceClass!!)
        } else {
            deviceItemList = deviceDataHelper!!.getDeviceData()
        }

        // Mark devices that are already set up as checked
        if (selectedDevices!!.size > 0) {
            // Example: selectedDevices named "sbf70", deviceItemList "SBF70" and "SBM67" gives
            // SBF70 checked by the case-insensitive match, while SBM67 keeps whatever isChecked it
            // already had, because only the else branch clears flags.
            for (i in deviceItemList!!.indices) {
                for (j in selectedDevices!!.indices) {
                    if (selectedDevices!!.get(j).deviceName.equals(deviceItemList!!.get(i).deviceName, ignoreCase = true)) {
                        deviceItemList!!.get(i).isChecked = true
                        break
                    }
                }
            }
        } else {
            for (i in deviceItemList!!.indices) {
                deviceItemList!!.get(i).isChecked = false
            }
        }
    }

    override fun onRecyclerItemClick(position: Int) {
        // -1 is RecyclerView's NO_POSITION, sent when the item is no longer bound; such clicks are
        // ignored.
        if (position != -1) {
            val device = if (deviceItemList != null) deviceItemList!!.get(position) else null
            if (!isClickedDevice) {
                isClickedDevice = true
                // device!! throws if deviceItemList is null at click time.
                startSelectedDevice(device!!.deviceName, position)
            }
        }
    }

    private fun startSelectedDevice(deviceName: String, position: Int) {
        // Names must match exactly, including case; a name not listed here starts nothing.
        when (deviceName) {
            "SAS75" -> {
                isClickedDevice = false
                // On hardware without Bluetooth LE, the tap does nothing beyond clearing the click
                // guard.
                if (requireActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    selectedDevice =
                        if (deviceItemList != null) deviceItemList!!.get(position) else null
                    selectedClass = ActivitySensorActivitySettings::class.java
                    isOpenDeviceScreenOnNo = false
                    showBluetoothAlertDialog()
                }
            }

            "SBF72" -> {
                isClickedDevice = false
                if (requireActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    selectedDevice =
                        if (deviceItemList != null) deviceItemList!!.get(position) else null
                    // A trusted stored SBF72 configuration leads to the removal screen; a missing
                    // or untrusted one leads to the pairing instructions.
                    selectedClass = if (Constants.SBF72DeviceConfiguration != null && Constants.SBF72DeviceConfiguration.isTrusted) {
                        SBF7xRemoveDevice::class.java
                    } else {
                        SBF7xPairingInstructionScreen::class.java
                    }
                    isOpenDeviceScreenOnNo = true
                    showBluetoothAlertDialog()
                }
            }

            "SBF73" -> {
                isClickedDevice = false
                if (requireActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    selectedDevice =
                        if (deviceItemList != null) deviceItemList!!.get(position) else null
                    // Same choice as for SBF72, based on the SBF73 configuration.
                    selectedClass = if (Constants.SBF73DeviceConfiguration != null && Constants.SBF73DeviceConfiguration.isTrusted) {
                        SBF7xRemoveDevice::class.java
                    } else {
                        SBF7xPairingInstructionScreen::class.java
                    }
                    isOpenDeviceScreenOnNo = true
                    showBluetoothAlertDialog()
                }
            }

            "SBF70" -> {
                isClickedDevice = false
                if (requireActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    selectedDevice =
                        if (deviceItemList != null) deviceItemList!!.get(position) else null
                    // SBF70 always targets the pairing instructions here; nextScreenAddFlow may
                    // still send it to the removal screen instead.
                    selectedClass = SBF70PairingInstructionScreen::class.java
                    isOpenDeviceScreenOnNo = true
                    showBluetoothAlertDialog()
                }
            }

            "SBC53", "SBM37", "SBM67" -> {
                isClickedDevice = false
                if (requireActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    selectedDevice =
                        if (deviceItemList != null) deviceItemList!!.get(position) else null
                    selectedClass = SbXDeviceSettingsScreen::class.java
                    isOpenDeviceScreenOnNo = true
                    showBluetoothAlertDialog()
                }
            }

        }
    }

    private fun showBluetoothAlertDialog() {
        // From Android 12 (API 31), nearby-devices permission takes the place of the location
        // check used on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Each cast requires the host to be ActivityMyDevicesCategory and throws otherwise.
            if ((activity as ActivityMyDevicesCategory).isNearByDeviceStatus(
                    activity
                )
            ) {
                log.debug("TabbedActivity:  onClick isNearByDeviceStatus permission on")
                if ((activity as ActivityMyDevicesCategory).isEnableBluetoothPermission(
                        activity
                    )
                ) {
                    nextScreenAddFlow()
                }
            } else {
                // The selection is handed to the host because the permission result comes back to
                // the activity, which must then resume the flow without this fragment.
                log.debug("TabbedActivity:  onClick isNearByDeviceStatus ask permission")
                (activity as ActivityMyDevicesCategory).selectedClass = selectedClass
                (activity as ActivityMyDevicesCategory).selectedDevice = selectedDevice
                (activity as ActivityMyDevicesCategory).from = from
                (activity as ActivityMyDevicesCategory).selectedDeviceClass = selectedDeviceClass
                (activity as ActivityMyDevicesCategory).nearByDeviceRequestPermission(activity)
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // getAdapter() returns null on devices without Bluetooth, which leads to the enable
            // request below.
            val bluetoothAdapter =
                (requireActivity().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).getAdapter()
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    gps = GPSTracker(requireContext())
                    // 0 is PackageManager.PERMISSION_GRANTED; the screen opens only when the
                    // permission is granted and GPSTracker reports that location can be obtained.
                    val out_res = requireActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    Log.d(TAG, "check location permission status : " + out_res)
                    if (out_res == 0) {
                        if (gps!!.canGetLocation()) {
                            nextScreenAddFlow()
                            return
                        }
                    }
                    (activity as ActivityMyDevicesCategory).selectedClass = selectedClass
                    (activity as ActivityMyDevicesCategory).selectedDevice = selectedDevice
                    (activity as ActivityMyDevicesCategory).from = from
                    (activity as ActivityMyDevicesCategory).selectedDeviceClass = selectedDeviceClass
                    (activity as ActivityMyDevicesCategory).checkLocationService()
                } else {
                    nextScreenAddFlow()
                }
            } else {
                // The flag is set before the enable request. The result comes back to the activity
                // under request code ENABLE_BLUETOOTH, not to this fragment.
                Constants.isBluetoothOpenedRecently = true
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                requireActivity().startActivityForResult(enableBtIntent, RequestIdentifier.ENABLE_BLUETOOTH)
            }
        }
    }

    fun nextScreenAddFlow() {
        // Checked for every device, but used only in the SBF70 branch below.
        val isSBF70Trusted = BleUtilities.isTrustedDeviceSBF70(activity as Context?, "SANITAS SBF70", "SBF70")
        val previousDeviceList =   addedDevices()

        // This check is case-sensitive, unlike the name matching in prepareSectionList.
        if ((selectedDevice != null) && ((selectedDevice!!.deviceName.equals("SBF70")) || (selectedDevice!!.deviceName.equals("SANITAS SBF70")))) {
            // A trusted SBF70 must pass both BleUtilities and the database lookup; if either
            // fails, the pairing flow opens instead.
            if (previousDeviceList != null  && isSBF70Trusted){
                val intent = Intent(requireContext(), SBF70RemoveDevice::class.java)
                intent.putExtra("From",  1)
                // Passes the stored device and From=1, not the tapped list item and the fragment's
                // from.
                intent.putExtra("device", previousDeviceList as Serializable?)
                startActivity(intent)
            }
            else{
                // Extras "device", "From" and "deviceClass" are what the target screens receive
                // here.
                val intent = Intent(requireContext(), selectedClass)
                intent.putExtra("device", selectedDevice as Serializable?)
                intent.putExtra("From", from)
                intent.putExtra("deviceClass", selectedDeviceClass)
                startActivity(intent)
            }
        }
        else {
            val intent = Intent(requireContext(), selectedClass)
            intent.putExtra("device", selectedDevice as Serializable?)
            intent.putExtra("From", from)
            intent.putExtra("deviceClass", selectedDeviceClass)
            startActivity(intent)
        }
    }

    // Returns the trusted SBF70 of the current user, or null if there is none
    fun addedDevices(): Device? {
        // This local list is never filled; only device is returned.
        val deviceItemList = ArrayList<Device>()
        var device: Device? = null
        try {
            val db = DatabaseManager.getInstance().openDatabase()
            // Joins each device to its user link, keeping rows of Constants.USER_ID whose
            // IsTrusted is 1, with NULL counted as 0.
            val cursor =
                db.rawQuery("SELECT Distinct D.DeviceID, D.DeviceName, D.DeviceClassId, D.Unit, D.NoOfSupportedUsers FROM Devices as D " +
                        "join DeviceClientRelationship DCR on D.DeviceId = DCR.DeviceId Where DCR.UserId = " + Constants.USER_ID + "" +
                        "  And ifNull(DCR.IsTrusted, 0) = 1 Order By D.DeviceID", null
                )
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val deviceName = cursor.getString(cursor.getColumnIndex("DeviceName"))
                    val dev = Device()
                    dev.deviceName = deviceName
                    // When several trusted rows are named exactly "SBF70", each one overwrites
                    // device, so the one with the highest DeviceID is returned because of the
                    // ORDER BY.
                    if(dev.getDeviceName() == "SBF70") {
                        device = Device()
                        device.setDeviceClassId(cursor.getInt(cursor.getColumnIndex("DeviceClassId")))
                        device.setDeviceName(deviceName)
                        device.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceID")))
                        device.setDeviceUnit(cursor.getString(cursor.getColumnIndex("Unit")))
                    }
                    cursor.moveToNext()
                }
            }
            cursor!!.close()
            // Pairs with openDatabase above; this call is skipped if an exception leaves the try
            // block.
            DatabaseManager.getInstance().closeDatabase()
        } catch (e: BleNotEnableException) {
            log.error("ActivityMyDevices : showSelectedDevices() :" + e.message)
        }
        return device
    }

    companion object {
        const val TAG: String = "FragmentDevices"

        /**
         * Sets no arguments, so the caller must still supply them with "deviceScreenClass" before
         * the view is created.
         */
        fun getInstance(parentActivity: Activity? = null): FragmentDevices {
            val f = FragmentDevices()
            f.parentActivity = parentActivity
            return f
        }
    }
}
