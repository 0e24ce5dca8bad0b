/*
 * Runs the screen where the user either creates a new user on a connected SBF72 or SBF73 scale or
 * picks one of the scale's existing users to assign. onCreate builds the views, shows a progress
 * dialog and posts a read of the scale's user list. The Otto @Subscribe handlers, which are
 * registered only between onResume and onPause, take the BLE answers. They parse or read the user
 * records into the shared Constants device configuration, and updateDatalist mirrors that
 * configuration into usersList and the adapter. Tapping a row stores its details in dcd. Next then
 * either opens the creation flow or confirms an assignment and opens the PIN screen. Global state
 * in Constants and BleConstants is read and written throughout.
 */
package com.cydezo.deviceClass.scale.ble

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obbetia.connect.healthmanager.core.json.Device
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import com.dalnenor.bleapi.BleConstants
import com.dalnenor.bleapi.events.AllInfoReceived
import com.dalnenor.bleapi.events.GetUserList
import com.dalnenor.bleapi.events.GetUsersList
import com.dalnenor.bleapi.events.SBF72DeviceDisconnected
import com.dalnenor.bleapi.events.SBF73DeviceDisconnected
import com.dalnenor.bleapi.exceptions.BleNotEnableException
import com.dalnenor.bleapi.exceptions.BleNotSupportedException
import com.cydezo.application.ApplicationMgmt
import com.cydezo.common.utility.extendedControls.SHCButton
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.SHCRadioButton
import com.cydezo.common.utility.extendedControls.SHCTextView
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.ble.BleApi
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.squareup.otto.Subscribe

import de.elmetix.healthcoach.R

import java.io.Serializable
import java.util.Calendar

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SBF7xCreateNewUserScreen : BaseActivity(), View.OnClickListener{
    /**
     * The two info labels switch between the "no user" strings and the "scale info" strings,
     * depending on whether the scale reports any users.
     */
    private var tvScalInfo1: SHCTextView? = null
    private var tvScalInfo2: SHCTextView? = null
    private lateinit var rlCreateNewUser: RelativeLayout
    private lateinit var cvExistingUserList: CardView
    /**
     * These are the rows the adapter shows. updateUsersList rebuilds them from the current model's
     * usersOnDevices, and onGetUserList replaces this field with a fresh empty list before parsing
     * records.
     */
    var usersList: ArrayList<UserListItem>? = null
    /**
     * The adapter is built once in prepareListItems and keeps the list object it was given.
     * updateDatalist copies into that list whenever usersList has since been replaced.
     */
    private var userListAdapter: UserListAdapter? = null
    private lateinit var rbAddNewUser: SHCRadioButton
    /**
     * These are the details of the row tapped last. onCreate sets them to an empty
     * DeviceClientDetails, so pressing Next with the radio unchecked and no row tapped passes that
     * empty object to the assign methods.
     */
    private lateinit var dcd: DeviceClientDetails
    private lateinit var btnNextSBF72: SHCButton
    /**
     * Each assign call rebuilds this list with zero entries or one entry. The confirm handlers
     * read index 0, and they are only reachable when the list has one entry.
     */
    private lateinit var  usersToAssign: ArrayList<DeviceClientDetails>
    private var rvUserList: RecyclerView? = null
    var toolbar: Toolbar? = null
    var tvSave: TextView? = null
    private var device: Device? = null
    /**
     * Handler() with no Looper binds to the thread that constructs the activity. Every delayed BLE
     * request and the timeout below run on that thread.
     */
    private val mHandler = Handler()
    private var shcProgressDialog: SHCProgressDialog? = null
    private lateinit var deviceDataHelper: DeviceDataHelper
    /**
     * onGetUsersList and onBindViewHolder set this to true, and nothing here sets it back to
     * false. In this class it is only read in the log lines of the creation methods.
     */
    private var userExists = false
    /**
     * This is recomputed on each AllInfoReceived event. It is true only when every user of the
     * current model has a non-empty birth date.
     */
    private var allInfoReceived = false
    private var scaleBatteriesSharedPreferences : SharedPreferences ?= null
    private lateinit var log : Logger
    /**
     * This stays uninitialised when BleApi.getInstance throws, and onResume and onPause both
     * depend on that state.
     */
    private lateinit var mBleApi: BleApi
    /**
     * This is set only after BLE initialisation succeeds, so a null value in onPause means the
     * user-list runnable was never posted.
     */
    private var userListHandler: Handler? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sbf72_create_new_user)
        scaleBatteriesSharedPreferences = getSharedPreferences("ScaleBatteriesPreferences", Context.MODE_PRIVATE)
        log  = LoggerFactory.getLogger(SBF7xCreateNewUserScreen::class.java)
        // The extras carry the calling screen's "From" code and the serialized Device. Both are
        // forwarded unchanged to the next activities.
        intent.extras?.let {
            from = it.getInt("From")
            device = intent.serializable("device")
        }
        deviceDataHelper =  DeviceDataHelper(this)
        dcd = DeviceClientDetails()
        tvScalInfo1 = findViewById(R.id.tvscaleInfo1)
        tvScalInfo2 = findViewById(R.id.tvscaleInfo2)
        rlCreateNewUser = findViewById(R.id.rlCreateNewUser)
        cvExistingUserList = findViewById(R.id.cvExistingUserList)
        tvScalInfo1!!.text = resources.getString(com.dalnenor.bleapi.R.string.lbl_scalNouser_info1)
        tvScalInfo2!!.text = resources.getString(com.dalnenor.bleapi.R.string.lbl_scalNouser_info2)
        rlCreateNewUser.setOnClickListener(this)
        // This creates usersList and the adapter for the model named by device.deviceName, before
        // the RecyclerView is set up.
        prepareListItems()
        rbAddNewUser = findViewById(R.id.rbAddNewUser)
        btnNextSBF72 = findViewById(R.id.btnNextSBF72)
        // The add-new radio starts checked, so Next starts user creation until a row is tapped.
        rbAddNewUser.isChecked = true
        rbAddNewUser.setOnClickListener(this)
        btnNextSBF72.setOnClickListener(this)
        rvUserList = findViewById(R.id.rvUserList)
        rvUserList!!.layoutManager = LinearLayoutManager(this)
        rvUserList!!.adapter = userListAdapter

        // Initialize Ble Api
        try {
            mBleApi = BleApi.getInstance(this)
            // The transfer mode is set before the search dialog is shown. If Bluetooth is off or
            // unsupported, mBleApi stays uninitialised and onResume closes the screen.
            mBleApi.scaleDataTransferMode = 1
            showSearchingProgressDialog()
            // The scale's users are read once the screen is shown; the answer fills the list.
            userListHandler = mHandler
            userListHandler!!.post(runnable)
        } catch (e: BleNotEnableException) {
            log.error( "Ble feature is not enabled.", e)
        }catch (e2: BleNotSupportedException) {
            log.error("Ble feature is not supported.",e2)
        }
        displayToolbar()
        // A global reference to this screen is stored in ApplicationMgmt.
        ApplicationMgmt.Sbf7xCreateNewUserScreen = this

    }

    /**
     * On API 33 and above, the typed getSerializableExtra is used. Below that, the untyped call is
     * cast with as?, so an extra of another type yields null instead of throwing.
     */
    private inline fun <reified T : Serializable> Intent.serializable(key: String): T? = when {
        Build.VERSION.SDK_INT >= 33 -> getSerializableExtra(key, T::class.java)
        else -> @Suppress("DEPRECATION") getSerializableExtra(key) as? T
    }

    /**
     * This reselects the add-new radio and clears isChecked on every row's DeviceClientDetails, so
     * no list row stays marked. Any exception, such as a null usersList, is logged and the UI is
     * left as it was.
     */
    private fun createNewUserButtonClick(){
        try {
            rbAddNewUser.isChecked = true
            for (item in usersList!!) {
                item.deviceClientDetails!!.isChecked = false
            }
            userListAdapter!!.notifyDataSetChanged()
        }catch (e: Exception){
            log.error("$TAG createNewUserButtonClick() :", e)
        }
    }

    /**
     * The dialog is created once and reused on later calls. It cannot be cancelled by the user, so
     * the 20000 ms timeout posted at the end is what dismisses it if no user-list answer arrives.
     * The event handlers remove that timeout once they run.
     */
    private fun showSearchingProgressDialog() {
        if (shcProgressDialog == null) {
            shcProgressDialog = SHCProgressDialog()
            shcProgressDialog!!.isCancelable = false
            shcProgressDialog!!.setMessage(getString(com.dalnenor.bleapi.R.string.login_dialog_desc))
        }
        shcProgressDialog!!.show(
            supportFragmentManager,
            TAG,
            true
        )
        mHandler.postDelayed(hideProgressBarOnRequestTimeOut, 20000L)
    }

    /**
     * The toolbar title uses the SBF72 label only when deviceName equals Constants.SBF72; any
     * other name gets the SBF73 label. The back button goes through onBackPressed, which also
     * disconnects the scale.
     */
    private fun displayToolbar() {
        toolbar = findViewById(R.id.idToolbar)
        ToolbarManagement(this).showToolbar(
            this,
            toolbar!!, true, true, true,
            if(device!!.deviceName == Constants.SBF72){
                resources.getString(com.dalnenor.bleapi.R.string.DeviceList_Device_SBF72)
            }else{
                resources.getString(com.dalnenor.bleapi.R.string.DeviceList_Device_SBF73)
            },
            false,
            false,
            object : ToolBarClickCallBack {
                override fun clickBackButton() {
                    onBackPressed()
                }

                override fun clickSaveButton() {
                }

                override fun clickInfoButton() {

                }
            })
    }
    /**
     * On an SBF72 disconnect this runs on the UI thread: it cancels the pending timeout, dismisses
     * the dialog and closes the screen. The overridden finish then resets the global flags.
     */
    @Subscribe
    fun onDeviceDisconnected(event: SBF72DeviceDisconnected?) {
        runOnUiThread {
            try {
                mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut)
            }catch (e: Exception){
                log.error("$TAG onDeviceDisconnected() :",e)
            }
            if (shcProgressDialog != null) {
                if (shcProgressDialog!!.isShowing) {
                    shcProgressDialog!!.dismiss()
                }
            }
            finish()
        }
    }

    /**
     * This matches the SBF72 handler for SBF73 disconnect events. Because both are subscribed,
     * either model's disconnect closes this screen, whichever model it shows.
     */
    @Subscribe
    fun onDeviceDisconnected(event: SBF73DeviceDisconnected?) {
        runOnUiThread {
            try {
                mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut)
            }catch (e: Exception){
                log.error("$TAG onDeviceDisconnected() :",e)
            }
            if (shcProgressDialog != null) {
                if (shcProgressDialog!!.isShowing) {
                    shcProgressDialog!!.dismiss()
                }
            }
            finish()
        }
    }
    override fun onResume() {
        super.onResume()
        // Without Bluetooth the scale counts as disconnected, which closes this screen.
        if (!::mBleApi.isInitialized) {
            finish()
            return
        }
        if(device!!.deviceName == Constants.SBF72) {
            // The BleApi returned by checkConnectionStatus replaces the held instance, and the
            // later calls use it.
            mBleApi = checkConnectionStatus(this, Constants.SBF72,mBleApi)
            if (Constants.isFromUserAllocation) {
                Constants.isFromUserAllocation = false
                mBleApi.readUserList(Constants.SBF72)
            } else {
                if (Constants.SBF72DeviceConfiguration != null && Constants.SBF72DeviceConfiguration.usersOnDevices != null) {
                    Constants.SBF72DeviceConfiguration.usersOnDevices.sort()
                    updateDatalist()
                }
            }
        }else{
            mBleApi = checkConnectionStatus(this, Constants.SBF73,mBleApi)
            if (Constants.isFromUserAllocation) {
                Constants.isFromUserAllocation = false
                mBleApi.readUserList(Constants.SBF73)
            } else {
                if (Constants.SBF73DeviceConfiguration != null && Constants.SBF73DeviceConfiguration.usersOnDevices != null) {
                    Constants.SBF73DeviceConfiguration.usersOnDevices.sort()
                    updateDatalist()
                }
            }
        }
        BleApi.registerForNotifications(this)
    }
    /**
     * Because this handler runs on every AllInfoReceived event, it can be driven several times
     * while missing birth dates are filled in one request at a time.
     */
    @Subscribe
    fun onAllInfoReceived(event: AllInfoReceived?) {
        runOnUiThread {
            // This reads the configuration of the connected model.
            val usersOnDevices = if(device!!.deviceName == Constants.SBF72) {
                Constants.SBF72DeviceConfiguration.usersOnDevices
            }else{
                Constants.SBF73DeviceConfiguration.usersOnDevices
            }
            // An empty user list on the scale hides the card of existing users and shows the "no
            // user" texts.
            if ( usersOnDevices.size == 0) {
                tvScalInfo1!!.text = resources.getString(com.dalnenor.bleapi.R.string.lbl_scalNouser_info1)
                tvScalInfo2!!.text = resources.getString(com.dalnenor.bleapi.R.string.lbl_scalNouser_info2)
                cvExistingUserList.visibility = View.GONE
            } else {
                tvScalInfo1!!.text = resources.getString(com.dalnenor.bleapi.R.string.lbl_scale_info1)
                tvScalInfo2!!.text = resources.getString(com.dalnenor.bleapi.R.string.lbl_scale_info2)
                cvExistingUserList.visibility = View.VISIBLE
            }
            // The flag is reset to true before the loop, so the loop can only lower it. For
            // example, with three users where the second has an empty birth date, the flag ends
            // false. A single getUserInfo for that user's uuid is posted, and sorting, refreshing
            // and the status request wait for a later event.
            allInfoReceived = true
            usersOnDevices.forEach {
                Log.d(
                    TAG, "onAllInfoReceived-> Initial :" + it.initial +", isSelcted: "+ it.isSelected
                            +", DOB: "+it.dob
                )
                // allInfoReceived stays true only if every user has a birth date. A user with no
                // birth date gets a getUserInfo request, spaced 100 ms after this pass.
                allInfoReceived = if(it.dob.isNullOrEmpty()){
                    val uuid = it.uuid
                    mHandler.postDelayed({
                        mBleApi.getUserInfo(uuid)
                    }, 100)
                    false
                }else{
                    allInfoReceived
                }
            }
            // Once every user has a birth date, the list is sorted, the rows are rebuilt, and the
            // scale status for the current user is requested 500 ms later.
            if(allInfoReceived){
                Log.d(TAG,"allInfoReceived")
                // Clearing the global flag before the status request stops other code that reads
                // BleConstants.mIsAllInfoReceived from treating the user-info round as still
                // running.
                BleConstants.mIsAllInfoReceived = false
                usersOnDevices.sort()
                updateDatalist()
                // The uuid is taken now, so the delayed status request uses the current user as it
                // is at this moment, even if Constants changes within the 500 ms.
                val statusUuid = if(device!!.deviceName == Constants.SBF72) Constants.currentSBF72User.uuid else Constants.currentSBF73User.uuid
                mHandler.postDelayed({
                    mBleApi.getScaleStatusForUser(statusUuid)
                }, 500)
            }
        }
    }
    /**
     * This handles GetUsersList, which is a different event from GetUserList. Here the model's
     * configuration is already filled, and this method only reads it and starts the per-user info
     * requests.
     */
    @Subscribe
    fun onGetUsersList(event: GetUsersList?) {
        runOnUiThread {
            try {
                mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut)
            }catch (e: Exception){
                log.error(" $TAG onGetUsersList() ",e)
            }
            val usersOnDevices = if(device!!.deviceName == Constants.SBF72) {
                Constants.SBF72DeviceConfiguration.usersOnDevices
            }else{
                Constants.SBF73DeviceConfiguration.usersOnDevices
            }
            // The loop stops at the first user flagged isSelected. If no user is flagged,
            // userExists keeps its earlier value.
            for (details in usersOnDevices) {
                Log.d(
                    TAG, "OnGetUsersList-> Initial :" + details.initial +", isSelected: "+ details.isSelected
                )
                if(details.isSelected){
                    userExists = true
                    break
                }
            }
            allInfoReceived = false
            if(usersOnDevices.size > 0){
                tvScalInfo1!!.text = resources.getString(com.dalnenor.bleapi.R.string.lbl_scale_info1)
                tvScalInfo2!!.text = resources.getString(com.dalnenor.bleapi.R.string.lbl_scale_info2)
                updateDatalist()
                // Setting the global flag and asking for the first user's info starts the chain
                // that onAllInfoReceived continues. That handler requests info for any users still
                // missing a birth date.
                BleConstants.mIsAllInfoReceived = true
                mBleApi.getUserInfo(usersOnDevices[0].uuid)
            }else{
                if (shcProgressDialog != null) {
                    if (shcProgressDialog!!.isShowing) shcProgressDialog!!.dismiss()
                }
                tvScalInfo1!!.text = resources.getString(com.dalnenor.bleapi.R.string.lbl_scalNouser_info1)
                tvScalInfo2!!.text = resources.getString(com.dalnenor.bleapi.R.string.lbl_scalNouser_info2)
                cvExistingUserList.visibility = View.GONE
            }
        }
    }
    /**
     * This always creates a new empty usersList. The adapter is only built on the first call and
     * is bound to whichever list existed then.
     */
    private fun prepareListItems() {
        usersList = ArrayList<UserListItem>()
        if(userListAdapter == null) {

            userListAdapter = if(device!!.deviceName == Constants.SBF72) {
                UserListAdapter(Constants.SBF72, usersList)
            }else{
                UserListAdapter(Constants.SBF73, usersList)

            }
        }
    }
    /**
     * This clears usersList and refills it with one item per DeviceClientDetails of the current
     * model, using the initial as the item name. The items hold the same objects as the shared
     * configuration, so a row's isChecked change is visible in Constants.
     */
    private fun updateUsersList() {
        if (usersList == null) {
            usersList = ArrayList<UserListItem>()
        }
        if (usersList!!.size > 0) usersList!!.clear()
        if(device!!.deviceName == Constants.SBF72) {
            for( details in Constants.SBF72DeviceConfiguration.usersOnDevices){
                try {
                    val item = UserListItem()
                    item.deviceClientDetails = details
                    item.name = details.initial
                    usersList!!.add(item)
                }catch (e: java.lang.Exception){
                    log.error(TAG + "updateUsersList" +e)
                }
            }
        }else{
            for( details in Constants.SBF73DeviceConfiguration.usersOnDevices){
                try {
                    val item = UserListItem()
                    item.deviceClientDetails = details
                    item.name = details.initial
                    usersList!!.add(item)
                }catch (e: java.lang.Exception){
                    log.error(TAG + "updateUsersList" +e)
                }
            }
        }

    }

    /**
     * Only the add-new radio and the Next button have branches; any other view id that reaches
     * this listener does nothing.
     */
    override fun onClick(v: View) {
        when(v.id){
            R.id.rbAddNewUser -> {
                createNewUserButtonClick()
            }
            R.id.btnNextSBF72 ->{
                nextButtonClick()
            }
        }
    }

    /**
     * After updateUsersList, if the adapter holds a different list object than usersList, its
     * contents are replaced by copying. This happens once onGetUserList has swapped usersList for
     * a new list. If it is the same object, only a redraw is requested.
     */
    private fun updateDatalist() {
        updateUsersList()
        if (userListAdapter!!.userListItems != null && userListAdapter!!.userListItems !== usersList) {
            userListAdapter!!.userListItems?.clear()
            userListAdapter!!.userListItems!!.addAll(usersList!!)
        }
        userListAdapter!!.notifyDataSetChanged()
    }
    /**
     * With the add-new radio checked, Next starts user creation for the current model. Otherwise
     * it offers to assign the last tapped row held in dcd. Exceptions are logged and the screen
     * stays as it is.
     */
    private fun nextButtonClick(){
        try {
            if(rbAddNewUser.isChecked){
                if(device!!.deviceName == Constants.SBF72) {
                    startUserCreationProcessForSBF72()
                }else{
                    startUserCreationProcessForSBF73()
                }
            }else{
                if(device!!.deviceName == Constants.SBF72) {
                    assignUserForSBF72(dcd)
                }else{
                    assignUserForSBF73(dcd)

                }
            }
        }catch (e: Exception){
            log.error("$TAG nextButtonClick() :", e)
        }
    }

    /**
     * This reads the user list for the current model; onCreate posts it, onPause removes it.
     */
    var runnable = Runnable {
        if(device!!.deviceName == Constants.SBF72) {
            mBleApi.readUserList(Constants.SBF72)
        }else{
            mBleApi.readUserList(Constants.SBF73)
        }
    }

    /**
     * This stores the confirmed user as Constants.currentSBF72User and opens the PIN screen in
     * mode 0. The user's index, gender, height, activity level, birth date and initial are passed
     * in a Bundle, which putExtras merges into the intent extras next to "mode", "From" and
     * "device".
     */
    private fun assignExistingUser(){
        Constants.currentSBF72User = usersToAssign[0]
        val intent = Intent(
            this,
            SBF7xDeviceEnterPINExistingUserActivity::class.java
        )
        intent.putExtra("mode", 0)
        intent.putExtra("From", from)
        intent.putExtra("device",device)

        val b = Bundle()
        b.putInt("UserIndex", Constants.currentSBF72User.userIndex)
        b.putInt("Gender", Constants.currentSBF72User.gender)
        b.putInt("Height", Constants.currentSBF72User.height)
        b.putInt("ActivityLevel", Constants.currentSBF72User.activityLevel)
        b.putString("DateOfBirth", Constants.currentSBF72User.dob)
        b.putString("UserInitial", Constants.currentSBF72User.initial)
        intent.putExtras(b)
        startActivity(intent)
    }

    /**
     * A uuid above 1000000 gets the cloud-user message, and nothing is added to usersToAssign, so
     * only an OK dialog appears. Any other uuid is marked offline when Constants.IS_GUEST is set
     * and added to the list. The confirm dialog then calls assignExistingUser on Yes.
     */
    private fun assignUserForSBF72(deviceClientDetails: DeviceClientDetails ) {
        /* If the user is a cloud user, display error message */
        usersToAssign = ArrayList()

        val message : String
        if(deviceClientDetails.uuid > 1000000){
            message = resources.getString(com.dalnenor.bleapi.R.string.BF800_Assignuser_Message_UUIDOfCloudUser)
        }else{
            message = resources.getString(com.dalnenor.bleapi.R.string.BF800_Assignuser_Message_AssignConfirmation)
            if(Constants.IS_GUEST) deviceClientDetails.isOfflineUser = true
            usersToAssign.add(deviceClientDetails)
        }

        if(usersToAssign.size > 0) {
            val builder = AlertDialog.Builder(this)
            builder.setPositiveButton(getString(com.dalnenor.bleapi.R.string.BF800_Deleteuser_btn_YES)) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
                assignExistingUser()
            }
            builder.setNegativeButton(getString(com.dalnenor.bleapi.R.string.BF800_Deleteuser_btn_NO)) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
            builder.setTitle(getString(com.dalnenor.bleapi.R.string.ScaleUserManagement_UserMapping))
            builder.setMessage(message)
            builder.create().show()
        }else{
            val builder = AlertDialog.Builder(this)
            builder.setPositiveButton(getString(com.dalnenor.resourceslibrary.R.string.lbl_OK)) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
            builder.setTitle(getString(com.dalnenor.bleapi.R.string.Alert_Header))
            builder.setMessage(message)
            builder.create().show()
        }
    }
    /**
     * This follows the same rules as assignUserForSBF72 but builds its dialogs with
     * R.style.AlertDialogTheme. On Yes it hands the user to assignExistingUserForSBF73.
     */
    private fun assignUserForSBF73(deviceClientDetails: DeviceClientDetails ) {
        /* If the user is a cloud user, display error message */
        usersToAssign = ArrayList()

        val message : String
        if(deviceClientDetails.uuid > 1000000){
            message = resources.getString(com.dalnenor.bleapi.R.string.BF800_Assignuser_Message_UUIDOfCloudUser)
        }else{
            message = resources.getString(com.dalnenor.bleapi.R.string.BF800_Assignuser_Message_AssignConfirmation)
            if(Constants.IS_GUEST) deviceClientDetails.isOfflineUser = true
            usersToAssign.add(deviceClientDetails)
        }

        if(usersToAssign.size > 0) {
            val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
            builder.setPositiveButton(getString(com.dalnenor.bleapi.R.string.BF800_Deleteuser_btn_YES)) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
                assignExistingUserForSBF73()
            }
            builder.setNegativeButton(getString(com.dalnenor.bleapi.R.string.BF800_Deleteuser_btn_NO)) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
            builder.setTitle(getString(com.dalnenor.bleapi.R.string.ScaleUserManagement_UserMapping))
            builder.setMessage(message)
            builder.create().show()
        }else{
            val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
            builder.setPositiveButton(getString(com.dalnenor.resourceslibrary.R.string.lbl_OK)) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
            builder.setTitle(getString(com.dalnenor.bleapi.R.string.Alert_Header))
            builder.setMessage(message)
            builder.create().show()
        }
    }

    /**
     * This matches assignExistingUser, but it sets Constants.currentSBF73User and reads the Bundle
     * values from that field.
     */
    private fun assignExistingUserForSBF73(){
        Constants.currentSBF73User = usersToAssign[0]
        val intent = Intent(
            this,
            SBF7xDeviceEnterPINExistingUserActivity::class.java
        )
        intent.putExtra("mode", 0)
        intent.putExtra("From", from)
        intent.putExtra("device",device)

        val b = Bundle()
        b.putInt("UserIndex", Constants.currentSBF73User.userIndex)
        b.putInt("Gender", Constants.currentSBF73User.gender)
        b.putInt("Height", Constants.currentSBF73User.height)
        b.putInt("ActivityLevel", Constants.currentSBF73User.activityLevel)
        b.putString("DateOfBirth", Constants.currentSBF73User.dob)
        b.putString("UserInitial", Constants.currentSBF73User.initial)
        intent.putExtras(b)
        startActivity(intent)
    }
    /**
     * A stored user count of exactly 8 shows the Validations_NoMoreSlotsOnDevice alert. Any other
     * count opens SBF7xUnitAndUserAllocationLimitScreen in mode 1, with "From" and "device"
     * forwarded.
     */
    private fun startUserCreationProcessForSBF72() {
        log.debug(TAG +
                " startUserCreationProcessForSBF72() User on device:" + Constants.SBF72DeviceConfiguration.usersOnDevices.size + ", Uuid:" + Constants.currentSBF72User.uuid + ", isExists:" + userExists)
        if (Constants.SBF72DeviceConfiguration.usersOnDevices.size == 8) {
            val message = applicationContext.resources
                    .getString(com.dalnenor.bleapi.R.string.Validations_NoMoreSlotsOnDevice)
            showAlertDialog(message)
        } else {
            val intent = Intent(
                    this,
                    SBF7xUnitAndUserAllocationLimitScreen::class.java
            )
            intent.putExtra("mode", 1)
            intent.putExtra("From", from)
            intent.putExtra("device",device)
            startActivity(intent)
        }
    }

    /**
     * This is the SBF73 counterpart, with the same count check against 8 and the same target
     * screen and extras.
     */
    private fun startUserCreationProcessForSBF73() {
        log.debug(TAG +
            " User on device:" + Constants.SBF73DeviceConfiguration.usersOnDevices.size + ", Uuid:" + Constants.currentSBF73User.uuid + ", isExists:" + userExists)
        if (Constants.SBF73DeviceConfiguration.usersOnDevices.size == 8) {
            val message = resources
                .getString(com.dalnenor.bleapi.R.string.Validations_NoMoreSlotsOnDevice)
            showAlertDialog(message)
        } else {
            val intent = Intent(
                this,
                SBF7xUnitAndUserAllocationLimitScreen::class.java
            )
            intent.putExtra("mode", 1)
            intent.putExtra("From", from)
            intent.putExtra("device",device)
            startActivity(intent)
        }
    }


    /**
     * As an inner class, the adapter reads and writes the activity's rbAddNewUser, usersList, dcd
     * and userExists directly. deviceName is fixed when the adapter is created and picks how row
     * titles are built.
     */
    inner class UserListAdapter(private val deviceName: String, var userListItems: ArrayList<UserListItem>?) :
        RecyclerView.Adapter<UserListAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(this@SBF7xCreateNewUserScreen)
                    .inflate(R.layout.bf800_user_item_gender, parent, false)
            )
        }

        /**
         * Any exception while binding is caught and logged, which can leave a recycled row showing
         * values from an earlier position.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            try {
                val deviceClientDetails = userListItems!![position].deviceClientDetails
                // Only the last row hides its divider; for example, with 3 rows, position 2 hides
                // it.
                if (position == userListItems!!.size-1) holder.vwDividerView.visibility = View.GONE else holder.vwDividerView.visibility = View.VISIBLE
                if(deviceName == Constants.SBF72){
                    // SBF72 rows show the user label followed by the scale user index, for example
                    // "<label> - 3". SBF73 rows show the stored initials instead.
                    holder.txtUserName.text = resources.getString(com.dalnenor.bleapi.R.string.ExistUserDataList_lbl_user) + " - " +deviceClientDetails!!.userIndex
                }else{
                    holder.txtUserName.text =  userListItems!![position].deviceClientDetails!!.initial
                }
                // A tap unchecks the add-new radio and clears isChecked on every item in the
                // activity's usersList. It then checks the tapped item and redraws, so exactly one
                // row shows as selected. The tapped details are then stored in dcd for
                // nextButtonClick.
                holder.rlRootListItem.setOnClickListener { view: View ->
                    rbAddNewUser.isChecked = false
                    for (item in usersList!!) {
                        item.deviceClientDetails!!.isChecked = false
                    }
                    userListItems!![position].deviceClientDetails!!.isChecked = true
                    notifyDataSetChanged()
                    val deviceClientDetails = if (userListItems != null && userListItems!![position].deviceClientDetails!!.isChecked && position < userListItems!!.size) userListItems!![position].deviceClientDetails else null
                    if (deviceClientDetails != null) {
                        dcd = deviceClientDetails
                    } else {
                        log.error("${TAG}onClick deviceClientDetails = null")
                    }
                }
                holder.rbSelectUser.isChecked = deviceClientDetails!!.isChecked
                // The birth date is stored in the getDfymdthmsssDash format, which is the same one
                // onGetUserList writes. It is reformatted for display with getDateFormat. If
                // parsing fails, the raw string is shown in parentheses, and a null or empty value
                // shows nothing.
                if (deviceClientDetails!!.dob != null) {
                    val dob = deviceClientDetails.dob
                    if (dob.length > 0) {
                        try {
                            val dateFormat =
                                FORMATTER_HELPER.getDateFormat()!!.format(
                                    FORMATTER_HELPER.getDfymdthmsssDash()!!.parse(deviceClientDetails.dob)!!
                                )
                            holder.txtUserDob.text = "(" + dateFormat + ")"
                        } catch (e: Exception) {
                            holder.txtUserDob.text = "(" + deviceClientDetails.dob + ")"
                            log.error("${TAG}Error parsing dateformat$e")
                        }
                    } else {
                        holder.txtUserDob.text = ""
                    }
                } else {
                    holder.txtUserDob.text = ""
                }

                // Matching the current SBF72 user's uuid marks userExists; the flag is never
                // cleared here.
                if (deviceClientDetails.uuid == Constants.currentSBF72User.uuid) {
                    userExists = true
                }
            } catch (e: Exception) {
                log.error("$TAG" + "_onBindViewHolder error:" + e)
            }
        }

        /**
         * This uses !!, so the adapter expects a non-null list, which prepareListItems always
         * supplies.
         */
        override fun getItemCount(): Int {
            return userListItems!!.size
        }

        /**
         * The five row views are looked up once per inflated row and reused when the holder is
         * recycled.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val txtUserName: TextView
            val txtUserDob: TextView
            val vwDividerView: View
            val rlRootListItem: RelativeLayout
            val rbSelectUser: RadioButton

            init {
                txtUserName = view.findViewById(R.id.userName)
                txtUserDob = view.findViewById(R.id.userDob)
                vwDividerView = view.findViewById(R.id.vwDividerView)
                rlRootListItem = view.findViewById(R.id.rlRootListItem)
                rbSelectUser = view.findViewById(R.id.rbSelectUser)
            }
        }

    }
    /**
     * This turns each raw record of a GetUserList event into a DeviceClientDetails and stores the
     * result as the model's usersOnDevices. It first updates the header texts from the record
     * count. Parsing only happens when event.isUserExitOnScale is true. The SBF72 and SBF73
     * branches parse identically, but only the SBF73 branch creates a missing configuration and
     * catches parse errors.
     */
    @Subscribe
    fun onGetUserList(event: GetUserList) {
        if(device!!.deviceName == Constants.SBF72) {
            log.debug(
                TAG + "SBF72 onGetUserList response User on scale : " + event.userArrayList.size
            )
            runOnUiThread {
                try {
                    // Once an answer arrives, the 20 s timeout is cancelled and the progress
                    // dialog is closed straight away.
                    mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut)
                }catch (e: Exception){
                    log.error("$TAG onGetUserList() ",e)
                }
                if (shcProgressDialog != null) {
                    if (shcProgressDialog!!.isShowing) shcProgressDialog!!.dismiss()
                }
                if (event.userArrayList.size == 0) {
                    tvScalInfo1!!.text = resources.getString(com.dalnenor.bleapi.R.string.lbl_scalNouser_info1)
                    tvScalInfo2!!.text = resources.getString(com.dalnenor.bleapi.R.string.lbl_scalNouser_info2)
                    cvExistingUserList.visibility = View.GONE
                } else {
                    tvScalInfo1!!.text = resources.getString(com.dalnenor.bleapi.R.string.lbl_scale_info1)
                    tvScalInfo2!!.text = resources.getString(com.dalnenor.bleapi.R.string.lbl_scale_info2)
                    cvExistingUserList.visibility = View.VISIBLE
                }
                if (event.isUserExitOnScale) {
                    log.debug(TAG + "SBF72 readUserList response User on scale : " + event.userArrayList.size)
                    usersList = ArrayList<UserListItem>()
                    // userOnDevice is set to the raw record count before any records are dropped
                    // by the index check below.
                    Constants.SBF72DeviceConfiguration.userOnDevice = event.userArrayList.size
                    val usersOnDevices: MutableList<DeviceClientDetails> = ArrayList()
                    Constants.SBF72DeviceConfiguration.usersOnDevices = usersOnDevices
                    if (event.userArrayList.size > 0) {
                        val userArrayList = ArrayList<ByteArray>()
                        userArrayList.addAll(event.userArrayList)
                        for (data in userArrayList){
                            var isUserFound = false
                            // Calendar.getInstance starts at the current time, and only year,
                            // month and day are overwritten, so the stored birth date keeps the
                            // current time of day.
                            val cal: Calendar = Calendar.getInstance()
                            // Byte 1 is masked to 0 to 255 and used as both userIndex and userId.
                            // A record is parsed only if no row in usersList already has that
                            // index.
                            var userIndex = data[1].toInt() and 0xFF
                            for( i in 0 until usersList!!.size){
                                if(usersList!![i].deviceClientDetails!!.userIndex == userIndex){
                                    isUserFound = true
                                    break
                                }
                            }
                            if(!isUserFound){
                                // The year is little-endian, with byte 5 low and byte 6 high. For
                                // example, bytes 0xD0 and 0x07 give 0x0700 + 0xD0 = 2000.
                                val Year = ((data[6].toInt() shl 8) and 0xFF00) + (data[5].toInt() and 0xFF)
                                // The month byte is reduced by 1 because Calendar.MONTH counts
                                // from 0; a raw 3 becomes 2, which is March.
                                val Month = (data[7].toInt() and 0xff) - 1
                                val day_date = data[8].toInt() and 0xff
                                cal.set(Calendar.YEAR, Year)
                                cal.set(Calendar.MONTH, Month)
                                cal.set(Calendar.DAY_OF_MONTH, day_date)
                                val dob = cal.time
                                // A raw value of 1 is stored as gender 2 (female), and any other
                                // value as 1 (male); assignExistingUser passes it on as it is.
                                var gender = if((data[10].toInt() and 0xff) == 1) 2 else 1
                                val activity_level = data[11].toInt() and 0xff
                                // Height (byte 9) and activity level (byte 11) are masked to 0 to
                                // 255 and stored as they are.
                                val height = data[9].toInt() and 0xff
                                val name : String
                                // 0xFF in all three initial bytes means no initials are set
                                name = if (data[2].toInt() == -1 && data[3].toInt() == -1 && data[4].toInt() == -1) {
                                    ""
                                } else {
                                    // The three initial bytes are decoded as UTF-8; a byte that is
                                    // not valid UTF-8 becomes a replacement character.
                                    String(byteArrayOf(data[2], data[3], data[4]), Charsets.UTF_8)
                                }
                                val item = UserListItem()
                                item.deviceClientDetails = DeviceClientDetails()
                                item.deviceClientDetails!!.userId = userIndex
                                item.deviceClientDetails!!.userIndex = userIndex
                                // The birth date is written with the same formatter that
                                // onBindViewHolder parses, so the row shows it in the display
                                // format.
                                item.deviceClientDetails!!.dob = FORMATTER_HELPER.getDfymdthmsssDash()!!.format(dob)
                                item.deviceClientDetails!!.gender = gender
                                item.deviceClientDetails!!.activityLevel = activity_level
                                item.deviceClientDetails!!.height = height
                                item.deviceClientDetails!!.initial = name
                                // Only the shared configuration list grows here; the rows appear
                                // once updateDatalist copies it into usersList and the adapter.
                                usersOnDevices.add(item.deviceClientDetails!!)
                            }
                        }
                        Constants.SBF72DeviceConfiguration.usersOnDevices = usersOnDevices
                        updateDatalist()
                        if(Constants.SBF72DeviceConfiguration.userOnDevice <= 0){
                            startUserCreationProcessForSBF72()

                        }
                    }
                }
            }
        }else{
            log.debug(
                TAG + "SBF73 onGetUserList response User on scale : " + event.userArrayList.size
            )
            runOnUiThread {
                try {
                    mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut)
                }catch (e: Exception){
                    log.error(" $TAG onGetUserList() ",e)
                }
                try{

                    if (shcProgressDialog != null) {
                        if (shcProgressDialog!!.isShowing) shcProgressDialog!!.dismiss()
                    }
                    if (event.userArrayList.size == 0) {
                        tvScalInfo1!!.text = resources.getString(com.dalnenor.bleapi.R.string.lbl_scalNouser_info1)
                        tvScalInfo2!!.text = resources.getString(com.dalnenor.bleapi.R.string.lbl_scalNouser_info2)
                        cvExistingUserList.visibility = View.GONE
                    } else {
                        tvScalInfo1!!.text = resources.getString(com.dalnenor.bleapi.R.string.lbl_scale_info1)
                        tvScalInfo2!!.text = resources.getString(com.dalnenor.bleapi.R.string.lbl_scale_info2)
                        cvExistingUserList.visibility = View.VISIBLE
                    }
                    if (event.isUserExitOnScale) {
                        log.debug(
                            "onGetUserList readUserList response User on scale : ${event.userArrayList.size}${if (Constants.SBF73DeviceConfiguration != null) "" else ", Constants.SBF73DeviceConfiguration is null"}"
                        )
                        usersList = ArrayList()
                        // Unlike the SBF72 branch, this branch creates the SBF73 configuration
                        // when it is null before writing to it.
                        if(Constants.SBF73DeviceConfiguration == null){
                            Constants.SBF73DeviceConfiguration = DeviceClientRelationship()
                        }
                        Constants.SBF73DeviceConfiguration.userOnDevice = event.userArrayList.size
                        val usersOnDevices: MutableList<DeviceClientDetails> = ArrayList()
                        Constants.SBF73DeviceConfiguration.usersOnDevices = usersOnDevices
                        if (event.userArrayList.size > 0) {
                            val userArrayList = ArrayList<ByteArray>()
                            userArrayList.addAll(event.userArrayList)
                            for (data in userArrayList){
                                var isUserFound = false
                                val cal: Calendar = Calendar.getInstance()
                                var userIndex = data[1].toInt() and 0xFF
                                for( i in 0 until usersList!!.size){
                                    if(usersList!![i].deviceClientDetails!!.userIndex == userIndex){
                                        isUserFound = true
                                        break
                                    }
                                }
                                if(!isUserFound){
                                    val Year = ((data[6].toInt() shl 8) and 0xFF00) + (data[5].toInt() and 0xFF)
                                    val Month = (data[7].toInt() and 0xff) - 1
                                    val day_date = data[8].toInt() and 0xff
                                    cal.set(Calendar.YEAR, Year)
                                    cal.set(Calendar.MONTH, Month)
                                    cal.set(Calendar.DAY_OF_MONTH, day_date)
                                    val dob = cal.time
                                    var gender = if((data[10].toInt() and 0xff) == 1) 2 else 1
                                    val activity_level = data[11].toInt() and 0xff
                                    val height = data[9].toInt() and 0xff
                                    val name : String
                                    // 0xFF in all three initial bytes means no initials are set
                                    name = if (data[2].toInt() == -1 && data[3].toInt() == -1 && data[4].toInt() == -1) {
                                        ""
                                    } else {
                                        String(byteArrayOf(data[2], data[3], data[4]), Charsets.UTF_8)
                                    }
                                    val item = UserListItem()
                                    item.deviceClientDetails = DeviceClientDetails()
                                    item.deviceClientDetails!!.userId = userIndex
                                    item.deviceClientDetails!!.userIndex = userIndex
                                    // This is the same formatter the SBF72 branch uses, reached
                                    // through Kotlin property syntax instead of the getter call.
                                    item.deviceClientDetails!!.dob = FORMATTER_HELPER.dfymdthmsssDash!!.format(dob)
                                    item.deviceClientDetails!!.gender = gender
                                    item.deviceClientDetails!!.activityLevel = activity_level
                                    item.deviceClientDetails!!.height = height
                                    item.deviceClientDetails!!.initial = name
                                    usersOnDevices.add(item.deviceClientDetails!!)
                                }
                            }
                            Constants.SBF73DeviceConfiguration.usersOnDevices = usersOnDevices
                            updateDatalist()
                            if (Constants.SBF73DeviceConfiguration.userOnDevice <= 0) {
                                startUserCreationProcessForSBF73()
                            }
                        }
                    }
                }catch (e: Exception){
                    log.debug("onGetUserList error:" + Log.getStackTraceString(e))
                }
            }
        }
    }
    /**
     * This shows a single-button alert with the shared header; the user creation methods use it
     * when the scale has 8 users.
     */
    private fun showAlertDialog(message: String) {
        val builder = AlertDialog.Builder(this,R.style.AlertDialogTheme)
        builder.setPositiveButton(getString(com.dalnenor.resourceslibrary.R.string.lbl_OK)) { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
        }
        builder.setTitle(getString(com.dalnenor.bleapi.R.string.Alert_Header))
        builder.setMessage(message)
        builder.create().show()
    }


    /**
     * When the 20 s runs out, this only closes the dialog. The screen stays open with whatever
     * list it has.
     */
    private val hideProgressBarOnRequestTimeOut = Runnable {
        if (shcProgressDialog != null) {
            if (shcProgressDialog!!.isShowing) {
                shcProgressDialog!!.dismiss()
            }
        }
    }

    /**
     * The try block covers stopping the BLE timer, cancelling a pending user-list read and the
     * timeout, and closing the dialog. If mBleApi was never initialised, the first call throws,
     * the rest of the block is skipped and the error is logged. Unregistering from notifications
     * still runs after the catch.
     */
    override fun onPause() {
        super.onPause()
        try {
            mBleApi.stopTimer()
            if (userListHandler != null) userListHandler!!.removeCallbacks(runnable)
            mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut)
            if (shcProgressDialog != null) {
                if (shcProgressDialog!!.isShowing) shcProgressDialog!!.dismiss()
            }
        }catch (e: Exception){
            log.error("$TAG onPause() ",e)
        }
        BleApi.unRegisterForNotifications(this)
    }
    /**
     * The global info flag is cleared and the scale disconnected after the default back handling
     * closes the screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        BleConstants.mIsAllInfoReceived = false
        mBleApi.disconnectDevice()
    }
    /**
     * Every close of this screen, including the disconnect handlers, sets Constants.IS_NEW_TASK
     * and clears the global info flag.
     */
    override fun finish() {
        super.finish()
        Constants.IS_NEW_TASK = true
        BleConstants.mIsAllInfoReceived = false
    }
    companion object {
        private const val TAG = "SBF7xCreateNewUserScreen"
    }

    /**
     * Each item pairs a scale user's details with a display name. The adapter builds row text from
     * deviceClientDetails, and updateUsersList fills name from the initial.
     */
    class UserListItem {
        var deviceClientDetails: DeviceClientDetails? = null
        var name: String? = null
    }
}
