/*
 * Edits the app user's profile on an SBF70 scale. Mode and "From" come from the intent. The
 * controls are filled either from Constants.currentBF800User (edit) or from defaults (create), and
 * the screen registers itself with ApplicationMgmt. Creating sends createUser over BleApi and
 * keeps the pending user in newUser until the scale answers with a UserCreated event on the Otto
 * bus. That event, like the disconnection event, is only received between onResume and onPause,
 * because registration happens there. activityLevelDescription is a top-level helper that turns a
 * level into display text.
 */
package com.cydezo.deviceClass.scale.ble

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper
import com.dalnenor.bleapi.BleConstants
import com.dalnenor.bleapi.events.Bf800DeviceDisconnected
import com.dalnenor.bleapi.events.UserCreated
import com.cydezo.application.ApplicationMgmt
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.ble.BleApi
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.squareup.otto.Subscribe
import de.elmetix.healthcoach.R
import org.slf4j.LoggerFactory

/**
 * The app user on an SBF70: initials and activity level. Mode 1 creates the user on the scale with
 * the profile's birth date, gender and height, stores the scale and goes on to the live weight;
 * mode 0 shows the user's settings and writes changes to the scale on back.
 */
class SBF70UserSettings : BaseActivity(), SeekBar.OnSeekBarChangeListener {

    private val log = LoggerFactory.getLogger(SBF70UserSettings::class.java)
    private var mBleApi: BleApi? = null
    /**
     * Stays -1 when the intent has no "mode" extra. Any value other than EXISTING takes the create
     * path in both onCreate and onBackPressed.
     */
    private var mode = -1
    private lateinit var deviceDataHelper: DeviceDataHelper
    private lateinit var sbActivityLevel: SeekBar
    private lateinit var tvActivityLevelDesc: TextView
    private lateinit var etInitials: EditText
    /**
     * Set only by createUser and read only by onUserCreated. An answer that arrives with no
     * pending user is ignored.
     */
    private var newUser: DeviceClientDetails? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sbf72_user_settings)
        mode = intent.getIntExtra("mode", -1)
        // from belongs to BaseActivity. It is forwarded unchanged to the allocation screen after a
        // successful creation.
        from = intent.getIntExtra("From", 0)
        deviceDataHelper = DeviceDataHelper(this)
        sbActivityLevel = findViewById(R.id.sbActivityLevel)
        tvActivityLevelDesc = findViewById(R.id.tvActivityLevelDesc)
        etInitials = findViewById(R.id.etInitials)
        findViewById<View>(R.id.llSbfInitials).visibility = View.VISIBLE
        val btnNext = findViewById<Button>(R.id.btnCommonSbf72)
        // Progress 0..4 is activity level 1..5; a new user starts at level 3.
        sbActivityLevel.max = 4
        sbActivityLevel.setOnSeekBarChangeListener(this)
        val user = Constants.currentBF800User
        // In EXISTING mode with no current user, the screen falls through to the create path and
        // shows the Next button.
        if (mode == EXISTING && user != null) {
            // For example, level 4 gives progress 3. SeekBar clamps any out-of-range result to
            // 0..4.
            sbActivityLevel.progress = user.activityLevel - 1
            etInitials.setText(user.initial)
            btnNext.visibility = View.GONE
        } else {
            // Progress 2 is level 3.
            sbActivityLevel.progress = 2
            btnNext.visibility = View.VISIBLE
            btnNext.setOnClickListener { createUser() }
        }
        // Needed because the listener only fires when progress changes. An existing user at level
        // 1 sets progress 0, which is already the current value, so without this call the
        // description would stay blank.
        setActivityLevelDescription(sbActivityLevel.progress + 1)
        try {
            mBleApi = BleApi.getInstance(this)
            // If getInstance throws, mBleApi stays null. Later createUser and updateUser calls go
            // through ?. and do nothing.
            mBleApi!!.setScaleDataTransferMode(1)
        } catch (e: Exception) {
            log.error("$TAG Ble is not available", e)
        }
        displayToolbar()
        ApplicationMgmt.setBf800UserSettings(this)
    }

    /** Up to three letters, upper case, as the scale shows them. */
    private fun initials(): String = etInitials.text.toString().trim().uppercase().take(3)

    private fun displayToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ToolbarManagement(this).showToolbar(this, toolbar, true, true, true,
            getString(com.dalnenor.bleapi.R.string.DeviceList_Device_SBF70), false, false,
            object : ToolBarClickCallBack {
                override fun clickBackButton() {
                    onBackPressed()
                }

                override fun clickSaveButton() {}
                override fun clickInfoButton() {}
            })
    }

    /**
     * The user's uuid is the one the app user already has on another scale, else the next free one
     * on this scale (from 101 for a guest, from 1001 otherwise); the scale answers with UserCreated.
     */
    private fun createUser() {
        // A scale with no configuration counts as having no users.
        val usersOnScale = Constants.BF800DeviceConfiguration?.usersOnDevices ?: emptyList<DeviceClientDetails>()
        // A result of 0 or below means the user has no uuid on any scale yet.
        var uuid = deviceDataHelper.GetUuidIfAlreadyExists(Constants.USER_ID).toLong()
        if (uuid <= 0) {
            uuid = if (Constants.IS_GUEST) 101 else 1001
        }
        // This applies to a reused uuid as well. For example, a guest on a scale that holds 101
        // and 102 gets 103.
        while (usersOnScale.any { it.uuid == uuid }) uuid++
        val user = Constants.currentBF800User ?: DeviceClientDetails()
        user.uuid = uuid
        user.initial = initials()
        user.dob = Constants.DOB
        user.height = Constants.HeightCM
        user.gender = Constants.Gender
        user.activityLevel = sbActivityLevel.progress + 1
        user.isOfflineUser = true
        newUser = user
        // With no BleApi, nothing is sent and no UserCreated arrives, so the screen just stays
        // open.
        mBleApi?.createUser(uuid, user.initial, Constants.DOB, Constants.HeightCM, Constants.Gender, user.activityLevel)
    }

    @Subscribe
    fun onUserCreated(event: UserCreated) {
        // The handler switches to the UI thread because it touches dialogs and starts activities.
        runOnUiThread {
            val user = newUser ?: return@runOnUiThread
            when (event.status) {
                BleConstants.USER_CREATION_SUCCESS -> {
                    Constants.currentBF800User = user
                    SBF70UserListScreen.storeScaleUser(this)
                    val intent = Intent(this, SBF70UserAllocation::class.java)
                    // Mode and "From" are passed on unchanged.
                    intent.putExtra("mode", mode)
                    intent.putExtra("From", from)
                    startActivity(intent)
                }
                // After a failure newUser stays set. Pressing Next again rebuilds it and retries
                // with a freshly computed uuid.
                BleConstants.USER_CREATION_NO_MORE_SLOTS -> showAlert(getString(com.dalnenor.bleapi.R.string.Validations_NoMoreSlotsOnDevice))
                else -> showAlert(getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed))
            }
        }
    }

    private fun showAlert(message: String) {
        AlertDialog.Builder(this).setTitle(com.dalnenor.bleapi.R.string.Alert_Header).setMessage(message)
            .setPositiveButton(com.dalnenor.resourceslibrary.R.string.lbl_OK, null).show()
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // fromUser is ignored, so programmatic progress changes update the text too.
        setActivityLevelDescription(progress + 1)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

    private fun setActivityLevelDescription(level: Int) {
        tvActivityLevelDesc.text = activityLevelDescription(this, level)
    }

    @Subscribe
    fun onDeviceDisconnected(event: Bf800DeviceDisconnected?) {
        runOnUiThread {
            // A disconnection closes the whole user-management flow, not only this screen.
            ApplicationMgmt.closeBf800UserManagement()
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Subscribes this screen to the Otto events above. UserCreated and disconnection are only
        // received while the screen is resumed.
        BleApi.registerForNotifications(this)
    }

    override fun onPause() {
        super.onPause()
        // After this, events sent while the screen is paused are not handled here.
        BleApi.unRegisterForNotifications(this)
    }

    /**
     * For an existing user, changed initials, activity level or profile (birth date, height,
     * gender) are written to the scale and kept with the user.
     */
    override fun onBackPressed() {
        val user = Constants.currentBF800User
        if (mode == EXISTING && user != null) {
            val level = sbActivityLevel.progress + 1
            // A null stored initial compares as empty text, so empty initials alone do not trigger
            // an update. A change in any one field sends all of them.
            if (level != user.activityLevel || initials() != (user.initial ?: "") || user.dob != Constants.DOB
                || user.height != Constants.HeightCM || user.gender != Constants.Gender
            ) {
                // For example, changing level 3 to 4 sends one updateUser carrying all five values
                // and the existing uuid.
                mBleApi?.updateUser(user.uuid, initials(), Constants.DOB, Constants.HeightCM, Constants.Gender, level)
                user.initial = initials()
                user.activityLevel = level
                user.dob = Constants.DOB
                user.height = Constants.HeightCM
                user.gender = Constants.Gender
                // Only a user with a database id is persisted. Otherwise the change is kept in
                // memory through currentBF800User.
                if (user.id > 0) deviceDataHelper.updateDeviceClientDetails(user)
            }
        } else {
            // In create mode, back sends nothing to the scale; it only sets the shared flag.
            Constants.isFromUserAllocation = true
        }
        super.onBackPressed()
    }

    override fun finish() {
        super.finish()
        // Runs on every finish, including the one triggered by disconnection.
        Constants.IS_NEW_TASK = true
    }

    companion object {
        private const val TAG = "SBF70UserSettings"
        /**
         * Compared with the "mode" extra.
         */
        const val EXISTING = 0
    }
}

/** The description of a scale user's activity level (1 to 5) that the scales' user-settings screens show. */
internal fun activityLevelDescription(context: Context, level: Int): String = when (level) {
    // Any level outside 1 to 5 falls through to the empty string.
    1 -> context.getString(R.string.DeviceSettings_lblActivityLevel1)
    2 -> context.getString(R.string.DeviceSettings_lblActivityLevel2)
    3 -> context.getString(R.string.DeviceSettings_lblActivityLevel3)
    4 -> context.getString(R.string.DeviceSettings_lblActivityLevel4)
    5 -> context.getString(R.string.DeviceSettings_lblActivityLevel5)
    else -> ""
}
