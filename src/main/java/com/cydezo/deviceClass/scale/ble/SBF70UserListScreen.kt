/*
 * Lets the app user pick one of the users stored on the connected SBF70 or choose to add a new
 * one. The list comes from Constants.BF800DeviceConfiguration.usersOnDevices. onResume asks the
 * scale for its users, the list event refreshes the screen and requests each user's details, and
 * the all-info event redraws the rows. Picking an existing user copies its fields into
 * Constants.currentBF800User and stores scale and user through storeScaleUser before the unit
 * screen opens. The new-user path opens that screen without storing anything, and a disconnect
 * closes the screen.
 */
package com.cydezo.deviceClass.scale.ble

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper
import com.dalnenor.bleapi.BleUtilities
import com.dalnenor.bleapi.events.AllInfoReceived
import com.dalnenor.bleapi.events.Bf800DeviceDisconnected
import com.dalnenor.bleapi.events.GetUsersList
import com.cydezo.application.ApplicationMgmt
import com.cydezo.common.utility.extendedControls.SHCButton
import com.cydezo.common.utility.extendedControls.SHCRadioButton
import com.cydezo.common.utility.extendedControls.SHCTextView
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.ble.BleApi
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.squareup.otto.Subscribe
import de.elmetix.healthcoach.R
import org.slf4j.LoggerFactory

/**
 * The users on the connected SBF70, read from the scale: the app user is either one of them (then
 * unit and limits, then the live weight) or is created as a new user (unit and limits, then the
 * user's settings).
 */
class SBF70UserListScreen : BaseActivity() {

    private val log = LoggerFactory.getLogger(SBF70UserListScreen::class.java)
    private var mBleApi: BleApi? = null
    private lateinit var rbAddNewUser: SHCRadioButton
    private lateinit var cvExistingUserList: CardView
    private lateinit var tvScaleInfo1: SHCTextView
    private lateinit var tvScaleInfo2: SHCTextView
    /**
     * This screen's copy of the scale's user list, refilled by showUsers and read by the adapter.
     */
    private val users = ArrayList<DeviceClientDetails>()
    /**
     * Null means "add a new user", which is also the initial choice.
     */
    private var selectedUser: DeviceClientDetails? = null
    private val userListAdapter = UserListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sbf72_create_new_user)
        // Defaults to 0 and is passed on to the unit selection screen.
        from = intent.getIntExtra("From", 0)
        tvScaleInfo1 = findViewById(R.id.tvscaleInfo1)
        tvScaleInfo2 = findViewById(R.id.tvscaleInfo2)
        cvExistingUserList = findViewById(R.id.cvExistingUserList)
        rbAddNewUser = findViewById(R.id.rbAddNewUser)
        rbAddNewUser.isChecked = true
        // Both the radio button and its row select the new-user option.
        rbAddNewUser.setOnClickListener { selectUser(null) }
        findViewById<View>(R.id.rlCreateNewUser).setOnClickListener { selectUser(null) }
        findViewById<SHCButton>(R.id.btnNextSBF72).setOnClickListener { onNextClicked() }
        val rvUserList = findViewById<RecyclerView>(R.id.rvUserList)
        rvUserList.layoutManager = LinearLayoutManager(this)
        rvUserList.adapter = userListAdapter
        // Shows the users the configuration already holds until the read started in onResume
        // refreshes them.
        showUsers()
        try {
            mBleApi = BleApi.getInstance(this)
            // If getInstance throws, mBleApi stays null and every later BLE call on this screen is
            // skipped.
            mBleApi!!.setScaleDataTransferMode(1)
        } catch (e: Exception) {
            log.error("$TAG Ble is not available", e)
        }
        displayToolbar()
        ApplicationMgmt.setBf800UserManagement(this)
    }

    private fun displayToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.idToolbar)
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
     * The checked mark is drawn per row, so the whole list is redrawn. The new-user button is
     * checked only when user is null.
     */
    private fun selectUser(user: DeviceClientDetails?) {
        selectedUser = user
        rbAddNewUser.isChecked = user == null
        userListAdapter.notifyDataSetChanged()
    }

    private fun showUsers() {
        users.clear()
        // A null configuration or user list leaves the list empty, which picks the no-user texts
        // and hides the list card.
        Constants.BF800DeviceConfiguration?.usersOnDevices?.let { users.addAll(it) }
        val hasUsers = users.isNotEmpty()
        tvScaleInfo1.text = getString(if (hasUsers) com.dalnenor.bleapi.R.string.lbl_scale_info1 else com.dalnenor.bleapi.R.string.lbl_scalNouser_info1)
        tvScaleInfo2.text = getString(if (hasUsers) com.dalnenor.bleapi.R.string.lbl_scale_info2 else com.dalnenor.bleapi.R.string.lbl_scalNouser_info2)
        cvExistingUserList.visibility = if (hasUsers) View.VISIBLE else View.GONE
        userListAdapter.notifyDataSetChanged()
    }

    private fun onNextClicked() {
        val user = selectedUser
        if (user == null) {
            // A new user needs a free slot; the scale holds eight.
            if (users.size >= 8) {
                showAlert(getString(com.dalnenor.bleapi.R.string.Validations_NoMoreSlotsOnDevice))
            } else {
                startUnitSelection("New_User", 1)
            }
            return
        }
        // The scale user becomes the app user on this scale.
        val currentUser = Constants.currentBF800User ?: DeviceClientDetails()
        currentUser.uuid = user.uuid
        currentUser.initial = user.initial
        currentUser.userIndex = user.userIndex
        currentUser.activityLevel = user.activityLevel
        currentUser.dob = user.dob
        currentUser.height = user.height
        currentUser.gender = user.gender
        currentUser.isOfflineUser = Constants.IS_GUEST
        Constants.currentBF800User = currentUser
        // Stored before the unit screen opens, in mode 0 as an existing user.
        storeScaleUser(this)
        startUnitSelection("Existing_User", 0)
    }

    private fun startUnitSelection(userType: String, mode: Int) {
        val intent = Intent(this, SBF70ImperialUnitSelectionList::class.java)
        intent.putExtra("selectedUserType", userType)
        intent.putExtra("mode", mode)
        intent.putExtra("From", from)
        startActivity(intent)
    }

    private fun showAlert(message: String) {
        AlertDialog.Builder(this).setTitle(com.dalnenor.bleapi.R.string.Alert_Header).setMessage(message)
            .setPositiveButton(com.dalnenor.resourceslibrary.R.string.lbl_OK, null).show()
    }

    @Subscribe
    fun onGetUsersList(event: GetUsersList?) {
        runOnUiThread {
            showUsers()
            // The scale tells each user's data (initials, birth date, ...) one by one.
            for (user in users) mBleApi?.getUserInfo(user.uuid)
        }
    }

    @Subscribe
    fun onAllInfoReceived(event: AllInfoReceived?) {
        // Rows are redrawn from the same user objects, and the list itself is not reread.
        runOnUiThread { userListAdapter.notifyDataSetChanged() }
    }

    @Subscribe
    fun onDeviceDisconnected(event: Bf800DeviceDisconnected?) {
        // A pick not yet confirmed with Next is not stored when the screen closes.
        runOnUiThread { finish() }
    }

    override fun onResume() {
        super.onResume()
        BleApi.registerForNotifications(this)
        // Read on every resume, so returning from a later screen refreshes the list. The name is
        // null when no configuration is set.
        mBleApi?.readUserList(Constants.BF800DeviceConfiguration?.deviceName)
    }

    override fun onPause() {
        super.onPause()
        BleApi.unRegisterForNotifications(this)
    }

    override fun finish() {
        super.finish()
        Constants.IS_NEW_TASK = true
    }

    inner class UserListAdapter : RecyclerView.Adapter<UserListAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.bf800_user_item_gender, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val user = users[position]
            // Users without initials show the generic label with their index, for example "<label>
            // - 3".
            holder.userName.text = if (user.initial.isNullOrBlank())
                getString(com.dalnenor.bleapi.R.string.ExistUserDataList_lbl_user) + " - " + user.userIndex else user.initial
            holder.userDob.text = user.dob ?: ""
            // Compared by reference, so only the very object picked shows as checked.
            holder.rbSelectUser.isChecked = user === selectedUser
            // Both the row and its radio button select the same user.
            holder.itemView.setOnClickListener { selectUser(user) }
            holder.rbSelectUser.setOnClickListener { selectUser(user) }
        }

        override fun getItemCount() = users.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val userName: TextView = view.findViewById(R.id.userName)
            val userDob: TextView = view.findViewById(R.id.userDob)
            val rbSelectUser: RadioButton = view.findViewById(R.id.rbSelectUser)
        }
    }

    companion object {
        private const val TAG = "SBF70UserListScreen"

        /**
         * Keeps the connected SBF70 and the app user on it: the relationship (trusted, with the
         * scale's address) and the user's details are stored or updated, and the scale is put on
         * the trusted list.
         */
        @JvmStatic
        fun storeScaleUser(context: Context) {
            val deviceDataHelper = DeviceDataHelper(context)
            // Null globals are replaced by new objects, which are written back at the end so later
            // screens see the stored ids.
            val scale = Constants.BF800DeviceConfiguration ?: DeviceClientRelationship()
            val user = Constants.currentBF800User ?: DeviceClientDetails()
            scale.userId = Constants.USER_ID
            scale.deviceId = Enumeration.HealthCoachDeviceId.SBF70.value
            scale.isTrusted = true
            // The id decides between insert and update. Id 0 or below inserts, then rereads the
            // row by user id and address to learn its id, which is 0 when not found.
            if (scale.id <= 0) {
                deviceDataHelper.insertIntoDeviceClientRelationship(scale)
                scale.id = deviceDataHelper.getDeviceClientRelationshipOnUserId(Constants.USER_ID, scale.udid)?.id ?: 0
            } else {
                deviceDataHelper.updateDeviceClientRelationship(scale)
            }
            user.userId = Constants.USER_ID
            // The details row points at the relationship's id, so the relationship is saved first.
            user.deviceClientRelationshipId = scale.id
            if (user.id <= 0) {
                deviceDataHelper.insertIntoDeviceClientDetails(user)
                user.id = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(scale.id)?.id ?: 0
            } else {
                deviceDataHelper.updateDeviceClientDetails(user)
            }
            Constants.BF800DeviceConfiguration = scale
            Constants.currentBF800User = user
            // The trusted entry takes the name and address currently held by the configuration.
            BleUtilities.addDeviceToTrustedList(context, scale.deviceName, scale.udid)
        }
    }
}
