package com.cydezo.deviceClass.scale.ble

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.obbetia.connect.healthmanager.core.json.Device
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper
import com.dalnenor.bleapi.BleConstants
import com.dalnenor.bleapi.events.CreateNewUserResponse
import com.dalnenor.bleapi.events.SBF72DeviceDisconnected
import com.dalnenor.bleapi.events.SBF73DeviceDisconnected
import com.dalnenor.bleapi.events.WriteUserDataSuccess
import com.cydezo.application.ApplicationMgmt
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.ble.BleApi
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.cydezo.deviceClass.dashboard.BaseFragmentActivity
import com.squareup.otto.Subscribe
import de.elmetix.healthcoach.R
import org.slf4j.LoggerFactory

/**
 * The app user on an SBF72/SBF73: activity level (and initials on the SBF73). Mode 1 creates the
 * user on the scale with the profile's birth date, gender and height and goes on to the reference
 * measurement; mode 0 shows the user's settings and writes changes to the scale on back.
 */
class SBF7xUserSettings : BaseActivity(), SeekBar.OnSeekBarChangeListener {

    private val log = LoggerFactory.getLogger(SBF7xUserSettings::class.java)
    private var mBleApi: BleApi? = null
    private var device: Device? = null
    private var mode = -1
    private lateinit var sbActivityLevel: SeekBar
    private lateinit var tvActivityLevelDesc: TextView
    private lateinit var etInitials: EditText
    private lateinit var btnNext: Button
    private var shcProgressDialog: SHCProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sbf72_user_settings)
        intent.extras?.let {
            mode = it.getInt("mode", -1)
            from = it.getInt("From")
            device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializable("device", Device::class.java)
            } else {
                @Suppress("DEPRECATION") it.getSerializable("device") as? Device
            }
        }
        sbActivityLevel = findViewById(R.id.sbActivityLevel)
        tvActivityLevelDesc = findViewById(R.id.tvActivityLevelDesc)
        etInitials = findViewById(R.id.etInitials)
        btnNext = findViewById(R.id.btnCommonSbf72)
        // Only the SBF73 shows initials on its display.
        findViewById<View>(R.id.llSbfInitials).visibility = if (isSbf73()) View.VISIBLE else View.GONE
        // Progress 0..4 is activity level 1..5; a new user starts at level 3.
        sbActivityLevel.max = 4
        sbActivityLevel.setOnSeekBarChangeListener(this)
        if (mode == EXISTING) {
            sbActivityLevel.progress = currentUser().activityLevel - 1
            etInitials.setText(currentUser().initial)
            btnNext.visibility = View.GONE
        } else {
            sbActivityLevel.progress = 2
            btnNext.visibility = View.VISIBLE
            btnNext.setOnClickListener { createUser() }
        }
        setActivityLevelDescription(sbActivityLevel.progress + 1)
        try {
            mBleApi = BleApi.getInstance(this)
            mBleApi!!.scaleDataTransferMode = 1
        } catch (e: Exception) {
            log.error("$TAG Ble is not available", e)
        }
        displayToolbar()
        ApplicationMgmt.setSbf7xUserSettings(this)
    }

    private fun isSbf73() = device?.deviceName == Constants.SBF73

    private fun deviceName() = if (isSbf73()) Constants.SBF73 else Constants.SBF72

    private fun currentUser(): DeviceClientDetails {
        if (isSbf73()) {
            if (Constants.currentSBF73User == null) Constants.currentSBF73User = DeviceClientDetails()
            return Constants.currentSBF73User
        }
        if (Constants.currentSBF72User == null) Constants.currentSBF72User = DeviceClientDetails()
        return Constants.currentSBF72User
    }

    /** Up to three letters, upper case, as the scale shows them. */
    private fun initials(): String = if (isSbf73()) etInitials.text.toString().trim().uppercase().take(3) else ""

    private fun displayToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ToolbarManagement(this).showToolbar(this, toolbar, true, true, true,
            getString(if (isSbf73()) com.dalnenor.bleapi.R.string.DeviceList_Device_SBF73
            else com.dalnenor.bleapi.R.string.DeviceList_Device_SBF72), false, false,
            object : ToolBarClickCallBack {
                override fun clickBackButton() {
                    onBackPressed()
                }

                override fun clickSaveButton() {}
                override fun clickInfoButton() {}
            })
    }

    /** Registers a new user on the scale; the answer (CreateNewUserResponse) writes its data. */
    private fun createUser() {
        if (shcProgressDialog == null) {
            shcProgressDialog = SHCProgressDialog()
            shcProgressDialog!!.isCancelable = false
            shcProgressDialog!!.setMessage(getString(com.dalnenor.bleapi.R.string.login_dialog_desc))
        }
        shcProgressDialog!!.show(supportFragmentManager, TAG, true)
        // A user stored before for this scale (recreate flow) keeps its row; the scale gives it a new slot.
        val user = currentUser()
        user.gender = Constants.Gender
        user.height = Constants.HeightCM
        user.dob = Constants.DOB
        user.activityLevel = sbActivityLevel.progress + 1
        user.isOfflineUser = Constants.IS_GUEST
        mBleApi?.creteNewUser(sbActivityLevel.progress + 1, deviceName(), initials())
    }

    @Subscribe
    fun onCreateNewUserResponse(event: CreateNewUserResponse) {
        runOnUiThread {
            if (event.responseValue == BleConstants.STATUS_SUCCESS) {
                mBleApi?.writeUserData(initials(), Constants.HeightCM, Constants.Gender, sbActivityLevel.progress + 1,
                    Constants.DOB, deviceName(), 1)
            } else {
                dismissProgress()
                showAlert(getString(com.dalnenor.bleapi.R.string.Validations_NoMoreSlotsOnDevice))
            }
        }
    }

    @Subscribe
    fun onWriteUserDataSuccess(event: WriteUserDataSuccess?) {
        runOnUiThread {
            dismissProgress()
            // The new user is stored with the scale; the reference measurement finishes the pairing.
            if (mode != EXISTING) {
                val intent = Intent(this, SBF7xUserAssignment::class.java)
                intent.putExtra("mode", mode)
                intent.putExtra("From", from)
                intent.putExtra("device", device)
                startActivity(intent)
            }
        }
    }

    private fun showAlert(message: String) {
        android.app.AlertDialog.Builder(this).setTitle(com.dalnenor.bleapi.R.string.Alert_Header)
            .setMessage(message).setPositiveButton(com.dalnenor.resourceslibrary.R.string.lbl_OK, null).show()
    }

    private fun dismissProgress() {
        if (shcProgressDialog != null && shcProgressDialog!!.isShowing) shcProgressDialog!!.dismiss()
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        setActivityLevelDescription(progress + 1)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

    private fun setActivityLevelDescription(level: Int) {
        tvActivityLevelDesc.text = activityLevelDescription(this, level)
    }

    @Subscribe
    fun onDeviceDisconnected(event: SBF72DeviceDisconnected?) {
        runOnUiThread {
            dismissProgress()
            finish()
        }
    }

    @Subscribe
    fun onDeviceDisconnected(event: SBF73DeviceDisconnected?) {
        runOnUiThread {
            dismissProgress()
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        BaseFragmentActivity.isRecreateUserFlow = false
        mBleApi = checkConnectionStatus(this, deviceName(), mBleApi)
    }

    override fun onPause() {
        dismissProgress()
        super.onPause()
        BleApi.unRegisterForNotifications(this)
    }

    /**
     * For an existing user, a changed activity level, initials or profile (birth date, height,
     * gender) is written to the scale and kept with the user.
     */
    override fun onBackPressed() {
        if (mode == EXISTING) {
            val user = currentUser()
            val level = sbActivityLevel.progress + 1
            if (level != user.activityLevel || initials() != (user.initial ?: "") || user.dob != Constants.DOB
                || user.height != Constants.HeightCM || user.gender != Constants.Gender
            ) {
                mBleApi?.writeUserData(initials(), Constants.HeightCM, Constants.Gender, level, Constants.DOB,
                    deviceName(), user.databaseChangeIncrement + 1)
                if (user.id > 0) DeviceDataHelper(this).updateDeviceClientDetails(user)
            }
        } else {
            Constants.isFromUserAllocation = true
        }
        super.onBackPressed()
    }

    override fun finish() {
        super.finish()
        Constants.IS_NEW_TASK = true
    }

    companion object {
        private const val TAG = "SBF7xUserSettings"
        const val EXISTING = 0
    }
}
