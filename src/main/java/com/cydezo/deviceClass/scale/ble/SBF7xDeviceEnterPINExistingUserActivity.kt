/*
 * Runs the PIN step for an existing user of an SBF72 or SBF73 Bluetooth scale: the user types the
 * consent code the scale displays and the app reconnects with it. onCreate reads the device and
 * the user profile from the intent, asks BleApi to show the code for the user slot, and links the
 * four single-digit fields so focus moves forward and back. The button joins the fields, copies
 * the profile and code into the shared current user for that model and calls reconnectService,
 * while a progress dialog and a waiting thread hold on isEnteredPin. Otto events then settle the
 * outcome: CheckAssignUserStatus opens the allocation screen or shows a wrong-PIN dialog, and a
 * disconnect event closes the screen.
 */
package com.cydezo.deviceClass.scale.ble

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.obbetia.connect.healthmanager.core.json.Device
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper
import com.obbetia.connect.healthmanager.helperclasses.Constants
import com.dalnenor.bleapi.BleConstants
import com.dalnenor.bleapi.enums.ScaleCurrentOperation
import com.dalnenor.bleapi.events.CheckAssignUserStatus
import com.dalnenor.bleapi.events.SBF72DeviceDisconnected
import com.dalnenor.bleapi.events.SBF73DeviceDisconnected
import com.cydezo.application.ApplicationMgmt
import com.cydezo.common.utility.Utility
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.ble.BleApi
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.cydezo.deviceClass.dashboard.BaseFragmentActivity
import com.squareup.otto.Subscribe

import de.elmetix.healthcoach.R

import java.io.Serializable
import java.util.Date

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Keeps the profile read in getData until reconnectService copies it out, plus two flags for the
 * PIN round trip: isEnteredPin while waiting and isEnteredPinCorrect once the scale accepts.
 */
class SBF7xDeviceEnterPINExistingUserActivity : BaseActivity() {

    /**
     * Slot of the scale user, from the UserIndex extra; it goes to showConsentCodeForExistingUser
     * and, with the consent code, to reconnectService.
     */
    private var userIndex: Int = 0
    /**
     * onResume replaces this with the result of checkConnectionStatus, and a null result there is
     * handled as a disconnect that finishes the screen.
     */
    private var bleApi: BleApi? = null
    private lateinit var log: Logger
    var toolbar: Toolbar? = null
    private var bndArgs: Bundle? = null
    private lateinit var editTextEnterPin: SHCEditText
    private lateinit var editTextEnterPin2: SHCEditText
    private lateinit var editTextEnterPin3: SHCEditText
    private lateinit var editTextEnterPin4: SHCEditText
    private lateinit var btnCommonSbf72: Button
    private lateinit var ivScaleImage: ImageView
    private lateinit var scaleDatahelper: GewichtDataHelper
    private lateinit var mDeviceDataHelper: DeviceDataHelper
    /**
     * Volatile because the waiting thread from startEnterPinProcess reads it while the UI thread
     * clears it.
     */
    @Volatile private var isEnteredPin: Boolean = false
    private var device: Device? = null
    /**
     * Set once the scale confirms the PIN; while false, onBackPressed clears the shared current
     * user for this model.
     */
    private var isEnteredPinCorrect: Boolean = false
    /**
     * Set in initViews to SBF72 for a device named SBF72 and to SBF73 for any other name, so it
     * always holds one of these two values.
     */
    private var currentScaleName: String = ""
    private var dob: String? = null
    private var gender: Int = 0
    /**
     * Defaults to 3, the same fallback getData uses when the ActivityLevel extra is missing.
     */
    private var activityLevel: Int = 3
    private var height: Int = 0
    private var userInitial: String? = ""
    var deviceData = DeviceClientDetails()
    private var isScaleUserSelected: Boolean = false
    /**
     * Starts at 2, but initVariables overwrites it with the From extra, or 0, whenever the intent
     * has any extras; it is passed on unchanged to the allocation screen.
     */
    private var from: Int = 2

    companion object {
        private const val TAG = "SBF7xDeviceEnterPINExistingUserActivity"
        /**
         * Lives in the companion object, so every instance shares one dialog reference; each
         * initVariables call replaces it with a new dialog.
         */
        var shcProgressDialog: SHCProgressDialog? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_enter_pinexisting_user)
        // Order matters: initViews dereferences device, and loadData needs the bundle and bleApi,
        // all of which initVariables sets up first.
        initVariables()
        initViews()
        postInitViews()
        addListeners()
        loadData()
    }

    fun initVariables() {
        bndArgs = intent.extras
        if (bndArgs != null) {
            // When extras exist but the From key does not, from becomes 0 rather than its starting
            // value of 2.
            from = intent.getIntExtra("From", 0)
            // initViews, onResume and onBackPressed read device with !!, so the screen needs a
            // device extra to start.
            device = intent.serializable<Device>("device")
        }
        log = LoggerFactory.getLogger("scale_log")
        mDeviceDataHelper = DeviceDataHelper(this)
        shcProgressDialog = SHCProgressDialog()
        scaleDatahelper = GewichtDataHelper(this)
        // Marks the current scale operation as the one started from settings before any BLE call
        // is made.
        BleConstants.currentScaleOperation = ScaleCurrentOperation.OperationFromSettings.getScaleCurrentOperation()
        try {
            // If obtaining BleApi throws, the error is logged and bleApi stays null until onResume
            // fetches it again.
            bleApi = BleApi.getInstance(this)
        } catch (e: Exception) {
            log.error(" " + TAG + " initVariables() ", e)
        }
        if (shcProgressDialog != null && shcProgressDialog!!.isShowing) {
            shcProgressDialog!!.dismiss()
        }
        ApplicationMgmt.setSbf7xEnterPinExistingUser(this)
    }

    /**
     * Android 13 (TIRAMISU) added the typed getSerializableExtra; earlier versions use the
     * deprecated untyped call, and the safe cast returns null when the stored value is not a T.
     */
    private inline fun <reified T : Serializable> Intent.serializable(key: String): T? = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> getSerializableExtra(key, T::class.java)
        else -> @Suppress("DEPRECATION") getSerializableExtra(key) as? T
    }

    private fun addListeners() {
        addTextWatcher()
    }

    fun loadData() {
        getData()
    }

    /**
     * Called at the end of initViews, after btnCommonSbf72 is found, because the button's click
     * handler is attached here; the title is blank with no device, the SBF72 string for an SBF72
     * and the SBF73 string for any other name.
     */
    private fun displayToolbar() {
        toolbar = findViewById<Toolbar>(R.id.toolbar)

        val context: Context = this
        val toolbarManagement = ToolbarManagement(context)
        btnCommonSbf72.setOnClickListener(View.OnClickListener { startEnterPinProcess() })
        val toolBarClickCallBack: ToolBarClickCallBack = object : ToolBarClickCallBack {
            // Back in the toolbar goes through onBackPressed, so the shared-user reset applies
            // there too.
            override fun clickBackButton() {
                onBackPressed()
            }

            override fun clickInfoButton() {}
            override fun clickSaveButton() {}
        }
        toolbarManagement.showToolbar(
            context, toolbar!!, true, true, true,
            if (device == null) " " else if ("SBF72" == device!!.deviceName) resources.getString(com.dalnenor.bleapi.R.string.DeviceList_Device_SBF72) else resources.getString(
                com.dalnenor.bleapi.R.string.DeviceList_Device_SBF73
            ),
            false, false, toolBarClickCallBack
        )
    }

    private fun initViews() {
        editTextEnterPin = findViewById(R.id.editText_enterPin_pin)
        editTextEnterPin2 = findViewById(R.id.editText_enterPin_pin2)
        editTextEnterPin3 = findViewById(R.id.editText_enterPin_pin3)
        editTextEnterPin4 = findViewById(R.id.editText_enterPin_pin4)
        btnCommonSbf72 = findViewById(R.id.btnCommonSbf72)
        ivScaleImage = findViewById(R.id.ivScaleImage)
        // The model check picks both the scale image and currentScaleName, which later selects
        // which shared user and snackbar type are used.
        if ("SBF72" == (device!!.deviceName)) {
            ivScaleImage.setImageResource(R.drawable.icon_sbf72)
            currentScaleName = "SBF72"
        } else {
            ivScaleImage.setImageResource(R.drawable.icon_sbf73)
            currentScaleName = "SBF73"
        }
        displayToolbar()
    }

    private fun addTextWatcher() {
        // The array order sets the focus chain: field i passes focus to i+1 and back to i-1.
        val texts = arrayOf(editTextEnterPin, editTextEnterPin2, editTextEnterPin3, editTextEnterPin4)
        for (i in texts.indices) {
            val text = texts[i]
            text.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    //Nothing required to write
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    //Nothing required to write
                }

                // Typing one character (count 1) moves focus to the next field, and emptying a
                // field (before > 0) moves it to the previous one; in the last field, index 3,
                // typing keeps focus there since 3 is not below size - 1 = 3.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    if (s.isEmpty() && before > 0) {
                        if (i > 0) texts[i - 1].requestFocus()
                    } else if (s.isNotEmpty() && count == 1) {
                        if (i < texts.size - 1) texts[i + 1].requestFocus()
                    }
                }
            })
            // Delete pressed on an already empty field changes no text, so the watcher never
            // fires; this listener moves focus back instead, and returning false lets the field
            // still handle the key.
            text.setOnKeyListener(View.OnKeyListener { view, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
                    if (text.text!!.isEmpty() && i > 0) {
                        texts[i - 1].requestFocus()
                    }
                }
                false
            })
        }
    }

    fun getData() {
        // Nothing is read unless the bundle has UserIndex; otherwise the profile fields keep their
        // defaults and the scale is not asked to show a code.
        if (bndArgs != null && bndArgs!!.containsKey("UserIndex")) {
            userIndex = bndArgs!!.getInt("UserIndex", 0)
            dob = bndArgs!!.getString("DateOfBirth")
            if (dob != null) {
                try {
                    // The DateOfBirth text is parsed with one Constants formatter and rewritten
                    // with another; if parsing fails the error is logged and dob keeps the raw
                    // string.
                    val date = Constants.FORMATTER_HELPER.dfymdthmsssDash!!.parse(dob)
                    dob = Constants.FORMATTER_HELPER.dfymdtzerozero!!.format((date as Date))
                } catch (e: Exception) {
                    log.error("$TAG ${e.message}")
                }
            }
            gender = bndArgs!!.getInt("Gender", 0)
            activityLevel = bndArgs!!.getInt("ActivityLevel", 3).toInt()
            height = bndArgs!!.getInt(
                "Height",
                0
            )
            userInitial = bndArgs!!.getString("UserInitial")
            // Asks the scale to show the consent code for this slot, which the user then types
            // into the four fields.
            bleApi!!.showConsentCodeForExistingUser(userIndex)
        }
    }

    // Collects the entered PIN and reconnects with it, or asks for a PIN when none was entered
    private fun startEnterPinProcess() {
        val stringBuilder = StringBuilder()
        stringBuilder.append(editTextEnterPin.text.toString().trim { it <= ' ' })
        stringBuilder.append(editTextEnterPin2.text.toString().trim { it <= ' ' })
        stringBuilder.append(editTextEnterPin3.text.toString().trim { it <= ' ' })
        stringBuilder.append(editTextEnterPin4.text.toString().trim { it <= ' ' })
        // Trimming drops spaces and control characters, so fields that hold only whitespace count
        // as empty and lead to the enter-PIN dialog.
        if (stringBuilder.toString().isNotEmpty()) {
            isEnteredPin = true
            shcProgressDialog!!.setMessage(resources.getString(com.dalnenor.bleapi.R.string.MoreScreen_Menu_Synchronization))
            // Non-cancelable, so the dialog stays until onCheckAssignUserStatus or onPause
            // dismisses it.
            shcProgressDialog!!.isCancelable = false;
            shcProgressDialog!!.show(supportFragmentManager, TAG, true)

            // This background thread sleeps in one-second steps while isEnteredPin stays true.
            // It is set back to false when the assign user status arrives, on a response value
            // of 5, or when the screen is destroyed; until then the thread keeps running.
            val runnable = Runnable {
                try {
                    while (isEnteredPin) {
                        Thread.sleep(1000)
                    }
                } catch (e: Exception) {
                    log.error(" " + TAG + " startEnterPinProcess() ", e)
                }
            }

            val workflowThread = Thread(runnable)
            workflowThread.start()

            var stringBuilder = StringBuilder()
            stringBuilder.append(editTextEnterPin.text.toString().trim { it <= ' ' })
            stringBuilder.append(editTextEnterPin2.text.toString().trim { it <= ' ' })
            stringBuilder.append(editTextEnterPin3.text.toString().trim { it <= ' ' })
            stringBuilder.append(editTextEnterPin4.text.toString().trim { it <= ' ' })
            // The joined text is parsed as a decimal integer: fields 0, 4, 2, 7 give the string
            // 0427 and the consent code 427.
            val consentCode = Integer.parseInt(stringBuilder.toString())
            // The same user index that showed the code is sent back with the typed code.
            reconnectService(userIndex, consentCode)
        } else {
            enterPinDialog()
        }
    }

    /**
     * Shown when all four fields are empty after trimming; OK just closes it.
     */
    private fun enterPinDialog() {
        val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        builder.setTitle(resources.getString(com.dalnenor.bleapi.R.string.SBF72_enter_PIN)).setMessage(resources.getString(com.dalnenor.bleapi.R.string.SBF72_EnterPIN_message))
        builder.setCancelable(false)
        builder.setPositiveButton(resources.getString(com.dalnenor.resourceslibrary.R.string.lbl_OK), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                // Nothing required to write
            }
        })
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Shown when the scale reports isPinRight false; nothing here clears the fields, so the user
     * can correct the digits and press the button again.
     */
    private fun showWrongPinDialog() {
        val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        builder.setTitle(resources.getString(com.dalnenor.bleapi.R.string.SBF72_wrong_PIN)).setMessage(resources.getString(com.dalnenor.bleapi.R.string.SBF72_wrongPIN_Message))
        builder.setCancelable(false)
        builder.setPositiveButton(resources.getString(com.dalnenor.resourceslibrary.R.string.lbl_OK), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                // Nothing required to write
            }
        })
        //Creating dialog box
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Fetches BleApi again and checks the link to currentScaleName; the two branches differ only
     * in which disconnect event is passed when the check returns null, and either one finishes the
     * screen.
     */
    override fun onResume() {
        super.onResume()
        bleApi = BleApi.getInstance(this)
        val isShowSnackBar = "SBF72" == device!!.deviceName
        if (isShowSnackBar) {
            bleApi = checkConnectionStatus(this, currentScaleName, bleApi)
            if (bleApi == null) {
                onDeviceDisconnected(SBF72DeviceDisconnected())
            }
        } else {
            bleApi = checkConnectionStatus(this, currentScaleName, bleApi)
            if (bleApi == null) {
                onDeviceDisconnected(SBF73DeviceDisconnected())
            }
        }
    }

    override fun onDestroy() {
        // Clearing the flag lets the waiting thread leave its loop within about one second of the
        // screen being destroyed.
        isEnteredPin = false
        super.onDestroy()
    }

    override fun onPause() {
        // Stops BleApi notifications to this screen while paused and hides any open progress
        // dialog.
        BleApi.unRegisterForNotifications(this)
        if (shcProgressDialog != null && shcProgressDialog!!.isShowing) {
            shcProgressDialog!!.dismiss()
        }
        super.onPause()
    }

    // Resets the PIN state when the scale reports a response value of 5
    private fun receiveTakeMeasurementResponse(intent: Intent) {
        /** Hold Response Value for Start Measurement for Scale */
        val responseValue = intent.getIntExtra("ResponseValue", -1)
        log.debug(TAG + " : =>  ReceiveTakeMeasurementResponse : responseValue => " + responseValue)
        // The -1 default, or any value other than 5, leaves both flags as they are.
        when (responseValue) {
            5 -> {
                isEnteredPinCorrect = false
                isEnteredPin = false
            }
        }
    }

    /**
     * Otto subscriber for the assign-user result; the work runs on the UI thread because it
     * touches dialogs, snackbars and a main-looper Handler.
     */
    @Subscribe
    fun onCheckAssignUserStatus(event: CheckAssignUserStatus) {
        log.debug(TAG + " SBF72 Workflow assign user successfully")
        runOnUiThread {
            // Cleared before any branch, so the waiting thread ends whether the PIN was right or
            // wrong.
            isEnteredPin = false
            // The SBF72 and SBF73 branches match apart from the snackbar type they pass.
            if ("SBF72".equals(currentScaleName, ignoreCase = true)) {
                if (shcProgressDialog != null && shcProgressDialog!!.isShowing) {
                    shcProgressDialog!!.dismiss()
                }
                if (event.isPinRight) {
                    BaseFragmentActivity.showSnackbarOnDeviceTransmitsRecords(1, Enumeration.SnackbarHelper.SBF72Added, this@SBF7xDeviceEnterPINExistingUserActivity as AppCompatActivity)
                    isScaleUserSelected = true
                    isEnteredPinCorrect = true
                    log.debug(TAG + " SBF72 Workflow after assign user move to Scale setting screen")
                    // This screen is not finished after the move, so going back from the
                    // allocation screen returns here with isEnteredPinCorrect true, which skips
                    // the reset in onBackPressed.
                    val handler = Handler(mainLooper)
                    handler.postDelayed({
                        moveToAllocationScreen()
                    }, 300)
                } else {
                    showWrongPinDialog()
                }
            } else if ("SBF73".equals(currentScaleName, ignoreCase = true)) {
                if (shcProgressDialog != null && shcProgressDialog!!.isShowing) {
                    shcProgressDialog!!.dismiss()
                }
                if (event.isPinRight) {
                    BaseFragmentActivity.showSnackbarOnDeviceTransmitsRecords(1, Enumeration.SnackbarHelper.SBF73Added, this@SBF7xDeviceEnterPINExistingUserActivity as AppCompatActivity)
                    isScaleUserSelected = true
                    isEnteredPinCorrect = true
                    log.debug(TAG + " SBF73 Workflow after assign user move to Scale setting screen")
                    val handler = Handler(mainLooper)
                    handler.postDelayed({
                        moveToAllocationScreen()
                    }, 300)
                } else {
                    showWrongPinDialog()
                }
            }
        }
    }

    /**
     * Opens the allocation screen in mode 0, passing on the From value and the device received by
     * this screen.
     */
    private fun moveToAllocationScreen() {
        val intent = Intent(this, SBF7xUnitAndUserAllocationLimitScreen::class.java)
        intent.putExtra("mode", 0)
        intent.putExtra("From", from)
        intent.putExtra("device", device as Serializable?)
        startActivity(intent)
    }

    override fun onBackPressed() {
        // Leaving before the scale accepted the PIN replaces the shared current user for this
        // model with an empty DeviceClientDetails, dropping the profile and code that
        // reconnectService wrote.
        if (!isEnteredPinCorrect) {
            if ("SBF72" == (device!!.deviceName)) {
                com.obbetia.connect.healthmanager.core.util.Constants.currentSBF72User = DeviceClientDetails()
            } else com.obbetia.connect.healthmanager.core.util.Constants.currentSBF73User = DeviceClientDetails()
        }
        super.onBackPressed()
    }

    /**
     * Both disconnect handlers finish the screen on the UI thread; onResume also calls them
     * directly when the connection check fails.
     */
    @Subscribe
    fun onDeviceDisconnected(event: SBF72DeviceDisconnected?) {
        runOnUiThread { finish() }
    }

    @Subscribe
    fun onDeviceDisconnected(event: SBF73DeviceDisconnected?) {
        runOnUiThread { finish() }
    }

    /**
     * Tells the base activity whether the internet may be used, as decided by Utility.
     */
    override fun haveInternet(): Boolean {
        return Utility.isInternetTobeUsed(this)
    }

    /**
     * Copies dob, gender, height, activity level, initial, user index and consent code into the
     * shared current user for the model, then calls BleApi.reconnectService; the name check here
     * is case-sensitive, unlike the one in onCheckAssignUserStatus.
     */
    fun reconnectService(
        userIndex: Int,
        consentCode: Int
    ) {
        if ("SBF72".equals(currentScaleName, ignoreCase = false)) {
            com.obbetia.connect.healthmanager.core.util.Constants.currentSBF72User.setDob(dob)
            com.obbetia.connect.healthmanager.core.util.Constants.currentSBF72User.setGender(gender)
            com.obbetia.connect.healthmanager.core.util.Constants.currentSBF72User.setHeight(height)
            com.obbetia.connect.healthmanager.core.util.Constants.currentSBF72User.setConsentCode(consentCode)
            com.obbetia.connect.healthmanager.core.util.Constants.currentSBF72User.setUserIndex(userIndex)
            com.obbetia.connect.healthmanager.core.util.Constants.currentSBF72User.setActivityLevel(activityLevel)
            com.obbetia.connect.healthmanager.core.util.Constants.currentSBF72User.setInitial(userInitial)
            bleApi!!.reconnectService(userIndex, consentCode)
        } else if ("SBF73".equals(
                currentScaleName,
                ignoreCase = false
            )
        ) {
            com.obbetia.connect.healthmanager.core.util.Constants.currentSBF73User.setDob(dob)
            com.obbetia.connect.healthmanager.core.util.Constants.currentSBF73User.setGender(gender)
            com.obbetia.connect.healthmanager.core.util.Constants.currentSBF73User.setHeight(height)
            com.obbetia.connect.healthmanager.core.util.Constants.currentSBF73User.setConsentCode(consentCode)
            com.obbetia.connect.healthmanager.core.util.Constants.currentSBF73User.setUserIndex(userIndex)
            com.obbetia.connect.healthmanager.core.util.Constants.currentSBF73User.setActivityLevel(activityLevel)
            com.obbetia.connect.healthmanager.core.util.Constants.currentSBF73User.setInitial(userInitial)
            bleApi!!.reconnectService(userIndex, consentCode)
        }
    }

    private fun postInitViews() {

    }
}
