/*
 * Shows device screens in one container: onCreate uses the intent's deviceScreenClass to choose a
 * category fragment or a device fragment for flDeviceCategory, then sets up the toolbar and
 * registers with ApplicationMgmt. selectedClass and selectedDevice are filled elsewhere before a
 * permission request, and onRequestPermissionsResult reads them to start that screen once.
 */
package com.cydezo.settings

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.obbetia.connect.healthmanager.core.json.Device
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.cydezo.application.ApplicationMgmt
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.dashboard.BaseActivity
import de.elmetix.healthcoach.R

class ActivityMyDevicesCategory : BaseActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var deviceClass: String
    /**
     * Fixed value passed to FragmentDevices under the key selectedClass; it is never reassigned.
     */
    private val selectedClasses: Class<*> = FragmentDevices::class.java

    /** The device screen FragmentDevices was about to open when it had to ask for a permission first. */
    var selectedClass: Class<*>? = null
    var selectedDevice: Device? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_devices_category)
        // The launching intent must carry a deviceScreenClass string; without it the !! throws
        // NullPointerException and the screen never shows.
        deviceClass = intent.getStringExtra("deviceScreenClass")!!

        // Only the OtherScreen value gets the category fragment, which receives no arguments;
        // every other value goes to the device fragment with a bundle.
        if (deviceClass == Enumeration.DeviceScreenClass.OtherScreen.deviceClass) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            val fragmentDeviceCategory = FragmentDevicesCategory.getInstance(this)
            fragmentTransaction.replace(
                R.id.flDeviceCategory,
                fragmentDeviceCategory,
                fragmentDeviceCategory.javaClass.simpleName
            ).commit()
        } else {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            val fragmentDeviceCategory = FragmentDevices.getInstance(this)
            val bundle = Bundle()
            bundle.putSerializable("selectedClass", selectedClasses)
            bundle.putSerializable("deviceScreenClass", deviceClass)
            bundle.putInt("From", from)
            // Arguments are attached before commit so the fragment can read them when it is
            // created.
            fragmentDeviceCategory.arguments = bundle
            fragmentTransaction.replace(
                R.id.flDeviceCategory,
                fragmentDeviceCategory,
                fragmentDeviceCategory.javaClass.simpleName
            ).commit()
        }
        displayToolbar()
        ApplicationMgmt.setActivityMyDevicesCategory(this)
    }

    /** Once the asked permission is granted, the device screen chosen before the request opens. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked and the request code is not looked at, so any
        // granted request with a pending selectedClass and a passing Bluetooth check launches the
        // screen; a denial leaves selectedClass set.
        if (selectedClass != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            && isEnableBluetoothPermission(this)
        ) {
            val intent = Intent(this, selectedClass)
            intent.putExtra("device", selectedDevice)
            intent.putExtra("From", from)
            intent.putExtra("deviceClass", selectedDeviceClass)
            // Clearing it before startActivity keeps a later permission callback from opening the
            // same screen again.
            selectedClass = null
            startActivity(intent)
        }
    }

    private fun displayToolbar() {
        toolbar = findViewById(R.id.toolbar)
        // set toolbar
        val toolbarMgmt = ToolbarManagement(this)
        toolbarMgmt.showToolbar(
            this,
            toolbar,
            true,
            true,
            true,
            resources.getString(R.string.lbl_adddevice_cockpit_title),
            false,
            false,
            object : ToolBarClickCallBack {
                override fun clickSaveButton() {
                    // no save action here
                }

                // Back closes this activity; save and info taps do nothing here.
                override fun clickBackButton() {
                    finish()
                }

                override fun clickInfoButton() {
                    // no info action here
                }
            }
        )

    }
}
