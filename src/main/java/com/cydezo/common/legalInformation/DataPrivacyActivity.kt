/*
 * Shows the stored GDPR consent text in a web view and sends the user onward based on the
 * "isComingFrom" extra from the screen that opened it. onCreate wires the views and helpers, then
 * selectGDPRData loads the newest matching LegalInformation row. Accepting opens registration or
 * profile setup, returns result code 1, or, for "TabbedActivity", asks the user to object and
 * delete the account; backing out of a login path offers cancel or delete instead. Deletion runs
 * in a background task: guests only lose local data through deletionTask, while other users first
 * re-authenticate and call the removal API. Both paths can end in logoutUser, which resets the
 * shared Constants session and returns to the welcome screen.
 */
package com.cydezo.common.legalInformation

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button

import androidx.appcompat.widget.Toolbar

import com.obbetia.connect.healthmanager.core.json.AccessToken
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.SHCSecurePreferences
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.google.gson.Gson
import com.cydezo.appLaunch.WelcomeScreenNew
import com.cydezo.application.ApplicationMgmt
import com.cydezo.authentication.registration.RegistrationScreen
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.SHCThreading
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.extendedControls.WebViews
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.common.utility.webService.ApiHelper
import com.cydezo.common.utility.webService.getDataPrivacyReqData
import com.cydezo.common.utility.webService.getJsonDataForLoginToApi
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.cydezo.user.ProfileUpdateScreen

import de.elmetix.healthcoach.R

import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DataPrivacyActivity : BaseActivity(), View.OnClickListener {
    private lateinit var toolbar: Toolbar
    private var shcProgressDialog: SHCProgressDialog? = null
    private var synchronizationPreferences: SHCSecurePreferences? = null
    /**
     * Filled with the stored token for the current user while PerformDeleteUserAPITask runs, and
     * replaced if the login call returns a different one; the removal request is authorised with
     * this value.
     */
    private var currentAccessToken: String = ""

    var btnDataPrivacyAccept: Button? = null
    private var webViewDataPrivacy: WebViews? = null
    /**
     * A null value leaves the accept button inert and sends back presses to the welcome screen; an
     * unrecognised value only logs on accept.
     */
    private var isComingFrom: String? = null
    private var userDataHelper: UserDataHelper? = null
    private var commonDataHelper: CommonDataHelper? = null
    /**
     * The "DevicePreference" file, which deletionTask rewrites after a user is removed.
     */
    private var deviceClassSharedPreferences: SharedPreferences? = null
    /**
     * Assigned only in showError; its neutral button dismisses the most recently created error
     * dialog.
     */
    private lateinit var alertDialog: AlertDialog
    private val log: Logger = LoggerFactory.getLogger(DataPrivacyActivity::class.java)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_data_privacy)
        displayToolbar()
        webViewDataPrivacy = findViewById(R.id.webViewDataPrivacy)
        isComingFrom = intent.getStringExtra("isComingFrom")
        userDataHelper = UserDataHelper()
        commonDataHelper = CommonDataHelper(this)
        deviceClassSharedPreferences =
            getSharedPreferences("DevicePreference", Context.MODE_PRIVATE)
        // Holds the per-user "AccessToken_<userId>" and "SyncIntervalTime_<userId>" entries that
        // the deletion API task reads and updates.
        synchronizationPreferences =
            SHCSecurePreferences(this, "Synchronization", "WmTfYa?anLG", true)
        // Order matters here: the button must be bound before listener() dereferences it, and the
        // web view must already be found before selectGDPRData loads into it.
        bindControles()
        listener()
        selectGDPRData()
    }

    private fun displayToolbar() {
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        ToolbarManagement(this).showToolbar(
            this, toolbar, true, true, true,
            resources.getString(com.dalnenor.bleapi.R.string.menu_lbl_Consent), false, false,
            object : ToolBarClickCallBack {
                // The toolbar back arrow calls finish() directly, so it skips the
                // isComingFrom-dependent warnings in onBackPressed.
                override fun clickBackButton() {
                    finish()
                }

                override fun clickInfoButton() {}
                override fun clickSaveButton() {}
            }
        )
    }

    override fun onDestroy() {
        // The web view is torn down before super.onDestroy so its resources are released while the
        // activity still exists.
        if (webViewDataPrivacy != null) {
            webViewDataPrivacy!!.destroy()
        }
        super.onDestroy()
    }

    private fun selectGDPRData() {
        val projection = arrayOf("Info")
        val sharedDatabaseManager = DatabaseManager.getInstance()
        val database = sharedDatabaseManager!!.openDatabase()
        // Matches Culture to Constants.LANGUAGE case-insensitively by lowercasing both sides, so
        // "de-DE" matches a stored "DE-de". It keeps only non-deleted GDPR rows and returns at
        // most one, the newest by CreatedDate.
        val cursor = database!!.query(
            "LegalInformation", projection,
            "Lower(Culture)=? AND Type=? AND IsDeleted=?",
            arrayOf(
                Constants.LANGUAGE.lowercase(
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.centralLocale
                ), "GDPR", "0"
            ), null, null,
            "CreatedDate DESC", "1"
        )
        // Stays empty when no row matches, and the web view then shows a blank page.
        var data = ""
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                data += cursor.getString(cursor.getColumnIndex("Info"))
                cursor.moveToNext()
            }
            cursor.close()
        }
        sharedDatabaseManager.closeDatabase()
        webViewDataPrivacy!!.loadDataWithBaseURL(null, data, "text/html", "utf-8", null)
        // A fully transparent background lets the layout behind the web view show through.
        webViewDataPrivacy!!.setBackgroundColor(0x00000000)
        webViewDataPrivacy!!.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * Only the accept button is handled; where it leads depends entirely on isComingFrom.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.btndataprivacyaccept) {
            if (isComingFrom != null) {
                if (isComingFrom == "Registration") {
                    startActivity(Intent(this, RegistrationScreen::class.java))
                    finish()
                } else if (isComingFrom == "Login" || isComingFrom == "LoggedInUser" || isComingFrom == "LoggedInGuestUser") {
                    // Result code 1 tells the calling screen that consent was given; the cancel
                    // and delete paths return 2 instead.
                    setResult(1, Intent())
                    finish()
                } else if (isComingFrom == "ContWithoutGuest") {
                    val intent = Intent(this, ProfileUpdateScreen::class.java)
                    intent.putExtra("From", "DataPrivacyActivity")
                    startActivity(intent)
                    finish()
                } else if (isComingFrom == "TabbedActivity") {
                    // When opened from the tabbed screen, this button acts as an objection and
                    // leads to the account-deletion confirmation rather than to acceptance.
                    consentDisagreeConfirmationDialog()
                } else {
                    Log.d(TAG, "Error onClick Object to consent")
                }
            }
        }
    }

    /**
     * super is never called, so every back press ends in one of these three routes.
     */
    override fun onBackPressed() {
        if (isComingFrom == "Login" || isComingFrom == "LoggedInUser" || isComingFrom == "LoggedInGuestUser") {
            showWarningPopupToUser()
        } else if (isComingFrom == "TabbedActivity") {
            clickBackPress()
        } else {
            openWelcomeScreen()
        }
    }

    /**
     * Not cancelable, so the user must choose one button. Cancel leaves with result 2, and Delete
     * starts account removal.
     */
    private fun showWarningPopupToUser() {
        if (isComingFrom == "Login" || isComingFrom == "LoggedInUser" || isComingFrom == "LoggedInGuestUser") {
            val alertDialogBuilder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
            alertDialogBuilder.setTitle(com.dalnenor.bleapi.R.string.Alert_Header)
            alertDialogBuilder.setMessage(com.dalnenor.bleapi.R.string.data_privacy_warningmsg)
            alertDialogBuilder.setCancelable(false)
            alertDialogBuilder.setPositiveButton(com.dalnenor.bleapi.R.string.Btn_Cancel) { dialog, _ ->
                dialog.dismiss()
                // A plain "Login" caller has no active session yet, so only the already-logged-in
                // callers are logged out here.
                if (isComingFrom == "LoggedInUser" || isComingFrom == "LoggedInGuestUser") {
                    logoutUser()
                }
                setResult(2, Intent())
                finish()
            }
            alertDialogBuilder.setNegativeButton(com.dalnenor.bleapi.R.string.profile_btn_delete) { dialog, _ ->
                dialog.dismiss()
                // Start Delete Process
                if (Constants.IS_GUEST) {
                    // Guests are removed locally only, with no server call and no internet check.
                    DeletionTask().execute()
                } else if (haveInternet()) {
                    PerformDeleteUserAPITask().execute()
                } else {
                    showError(resources.getString(com.dalnenor.bleapi.R.string.Warning_NoInternet))
                }
            }
            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()
        } else {
            openWelcomeScreen()
        }
    }

    override fun showError(msg: String) {
        val alertDialogBuilder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        alertDialogBuilder.setTitle(com.dalnenor.bleapi.R.string.Alert_Header)
        alertDialogBuilder.setMessage(msg)
        // The lambda dismisses the alertDialog field, which is the dialog created on the next
        // lines.
        alertDialogBuilder.setNeutralButton(resources.getString(com.dalnenor.bleapi.R.string.Ok)) { _, _ -> alertDialog.dismiss() }
        alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    private fun listener() {
        btnDataPrivacyAccept!!.setOnClickListener(this)
    }

    fun openWelcomeScreen() {
        startActivity(Intent(this, WelcomeScreenNew::class.java))
        finish()
    }

    private fun logoutUser() {
        // This must run before USER_ID is reset, because updateActiveUser finds the row by
        // Constants.USER_ID.
        updateActiveUser()
        // Reset the session state to its defaults
        Constants.USER_ID = 0
        Constants.PASSWORD = ""
        Constants.FIRST_NAME = ""
        Constants.LAST_NAME = ""
        Constants.DOB = ""
        Constants.HeightCM = 0
        Constants.HeightFeet = 0
        Constants.HeightInch = 0
        Constants.IS_CLOUD = false
        Constants.IS_GUEST = false
        Constants.Gender = 0
        Constants.BiologicalGender = 0
        Constants.APP_DEVICE_ID = null
        com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT = "MM.dd.yyyy"
        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.updateDateFormatter()
        com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
        Constants.METRIC_FORMAT = "Imperial"
        Constants.BM75DeviceConfiguration = null
        Constants.SBM67DeviceConfiguration = null
        Constants.SBM37DeviceConfiguration = null
        Constants.SBC53DeviceConfiguration = null
        Constants.GL50DeviceConfiguration = null
        Constants.currentBm75User = null
        Constants.currentSBM67User = null
        Constants.currentSBM37User = null
        Constants.currentSBC53User = null
        Constants.currentUserActivitySensorSettings = null
        // Leaves a fresh default settings object in place of the cleared one.
        Constants.currentUserActivitySensorSettings = ActivitySensorSettings()
        Constants.currentDeviceId = 0
        Constants.isBluetoothDevicesAdded = false
        Constants.isNfcDevicesAdded = false
        startActivity(Intent(this, WelcomeScreenNew::class.java))
        ApplicationMgmt.closeTabbedActivity()
        // The welcome screen is started first, then finishAffinity closes this activity and those
        // below it in the task.
        finishAffinity()
    }

    /**
     * A local-only deletion used for guests; it does no network work.
     */
    private inner class DeletionTask : SHCThreading<Int, Void, Int>() {
        override fun onPreExecute() {

        }

        @Deprecated("Deprecated in Java")
        override fun doInBackground(vararg params: Int?): Int {
            deletionTask()
            return 0
        }

        @Deprecated("Deprecated in Java")
        override fun onPostExecute(result: Int) {
            // Only the tabbed-screen path logs out here; other callers just receive result 2 and
            // handle it themselves.
            if (isComingFrom == "TabbedActivity") logoutUser()
            val intent = Intent()
            setResult(2, intent)
            finish()
        }
    }

    /**
     * Clears IsLastActive on the current user's row, if that row exists, and always returns 0L.
     */
    override fun updateActiveUser(): Long {
        val sharedDatabaseManager = DatabaseManager.getInstance()

        // Open database
        val user_database = sharedDatabaseManager!!.openDatabase()
        val databaseSelecterQuary = ("Select * from User where UserId="
                + Constants.USER_ID)
        val selectUserCursor = user_database!!.rawQuery(databaseSelecterQuary, null)
        if (selectUserCursor != null && selectUserCursor.count != 0) {
            if (selectUserCursor.moveToFirst()) {
                val usrData = ContentValues()
                usrData.put("IsLastActive", false)
                user_database.update(
                    "User", usrData,
                    "UserId=" + Constants.USER_ID, null
                )
            }
        }

        // Close Cursor
        selectUserCursor!!.close()

        // Close database
        sharedDatabaseManager.closeDatabase()
        return 0L
    }

    /**
     * Called from the doInBackground of both tasks, so the database delete, the Constants resets
     * and the preference commit run off the main thread.
     */
    fun deletionTask() {
        // A USER_ID of 0 or less means there is no stored user, so the database delete is skipped
        // while the session fields are still reset.
        if (Constants.USER_ID > 0) userDataHelper!!.deleteUser(
            Constants.USER_ID, this@DataPrivacyActivity
        )
        // Reset the session state to its defaults
        Constants.USER_ID = 0
        Constants.PASSWORD = ""
        Constants.FIRST_NAME = ""
        Constants.LAST_NAME = ""
        Constants.DOB = ""
        Constants.HeightCM = 0
        Constants.HeightFeet = 0
        Constants.HeightInch = 0
        Constants.IS_CLOUD = false
        Constants.IS_GUEST = false
        Constants.Gender = 0
        Constants.BiologicalGender = 0
        // Unlike logoutUser, this also clears FINAL_IDENTIFIER and the BF800 entries and leaves
        // the date, time and metric formats unchanged.
        Constants.FINAL_IDENTIFIER = ""
        Constants.APP_DEVICE_ID = null
        Constants.BM75DeviceConfiguration = null
        Constants.SBM67DeviceConfiguration = null
        Constants.SBM37DeviceConfiguration = null
        Constants.SBC53DeviceConfiguration = null
        Constants.GL50DeviceConfiguration = null
        Constants.BF800DeviceConfiguration = null
        Constants.BF800DeviceConfiguration = DeviceClientRelationship()
        Constants.currentBm75User = null
        Constants.currentSBM67User = null
        Constants.currentSBM37User = null
        Constants.currentSBC53User = null
        Constants.currentBF800User = null
        Constants.currentBF800User = DeviceClientDetails()
        Constants.currentUserActivitySensorSettings = null
        Constants.currentUserActivitySensorSettings = ActivitySensorSettings()
        run {
            // Every known device class name is set to true in DevicePreference.
            val connectedDeviceList = commonDataHelper!!.deviceClasses
            val editor = deviceClassSharedPreferences!!.edit()
            for (deviceName in connectedDeviceList) {
                editor.putBoolean(deviceName, true)
            }
            // Keys "0" to "4" are written with values one higher, so "2" maps to 3.
            editor.putInt("0", 1)
            editor.putInt("1", 2)
            editor.putInt("2", 3)
            editor.putInt("3", 4)
            editor.putInt("4", 5)
            // commit writes synchronously, which is acceptable because this runs on a background
            // thread.
            editor.commit()
        }
    }

    private fun bindControles() {
        btnDataPrivacyAccept = findViewById(R.id.btndataprivacyaccept)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.data_privacy, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        return if (id == R.id.action_settings) {
            true
        } else super.onOptionsItemSelected(item)
    }


    /**
     * Cancel only closes the dialog; Object deletes the account, locally for guests and through
     * the API otherwise.
     */
    private fun consentDisagreeConfirmationDialog() {
        val builder = AlertDialog.Builder(this@DataPrivacyActivity)
        builder.setTitle(com.dalnenor.bleapi.R.string.alert_delete_account)

        builder.setMessage(com.dalnenor.bleapi.R.string.lbl_data_privacy_delete_disagree)
        builder.setCancelable(false)

        // Set up the buttons
        builder.setPositiveButton(com.dalnenor.bleapi.R.string.lbl_object) { dialog, _ ->
            // Dismiss the dialog
            dialog.dismiss()
            // Start Delete Process
            if (Constants.IS_GUEST) {
                // DeletionTask runs in the background; logoutUser runs from its onPostExecute once
                // the delete has finished, so deleteUser still sees the current USER_ID.
                DeletionTask().execute()
            } else if (haveInternet()) {
                PerformDeleteUserAPITask().execute()
            } else {
                showError(resources.getString(com.dalnenor.bleapi.R.string.Warning_NoInternet))
            }
        }
        builder.setNegativeButton(com.dalnenor.bleapi.R.string.Btn_Cancel) { dialog, _ ->
            // Dismiss the dialog
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * Re-authenticates with the stored token, asks the server to remove the user, and then logs
     * out on success or shows an error.
     */
    inner class PerformDeleteUserAPITask : SHCThreading<Void, Void, Int>() {
        override fun onPreExecute() {
            if (shcProgressDialog == null) {
                shcProgressDialog =
                    SHCProgressDialog()
            }
            // This guard keeps a second progress dialog from stacking on one already shown.
            if (!shcProgressDialog!!.isVisible && !shcProgressDialog!!.isAdded) {
                shcProgressDialog!!.setMessage(getString(com.dalnenor.bleapi.R.string.login_dialog_desc))
                shcProgressDialog!!.isCancelable = false
                shcProgressDialog!!.show(supportFragmentManager, TAG, true)
            }
        }

        @Deprecated("Deprecated in Java")
        override fun doInBackground(vararg voids: Void): Int {
            // Stays ERROR unless the server confirms the removal, so any failed step reports an
            // error.
            var result = ERROR
            try {
                // string response
                val mAPiCalling = ApiHelper.makeAPiCall(
                    getJsonDataForLoginToApi(
                        applicationContext,
                        synchronizationPreferences!!.getString("AccessToken_" + Constants.USER_ID).also {
                            // Keeps the token that was sent so it can be compared with the one the
                            // login call returns.
                            currentAccessToken = it
                        },
                        Constants.FINAL_IDENTIFIER
                    ),
                    ApiHelper.ApiUrl.LOGIN_TO_API, applicationContext
                )
                val data = Gson().fromJson(mAPiCalling, AccessToken::class.java)
                // Any userStatus other than "Valid" skips the removal request and leaves the
                // result at ERROR.
                if (data.userStatus == "Valid") {
                    if (currentAccessToken != data.accessToken) {
                        synchronizationPreferences!!.putString(
                            "AccessToken_" + Constants.USER_ID, data.accessToken
                        )
                        currentAccessToken = data.accessToken
                    }
                    synchronizationPreferences!!.putInt(
                        "SyncIntervalTime_" + Constants.USER_ID,
                        data.syncIntervalTime
                    )

                    val res = ApiHelper.makeAPiCall(
                        getDataPrivacyReqData(),
                        ApiHelper.ApiUrl.USER_REMOVE.value, currentAccessToken,
                        0, false, "POST"
                    )
                    // A null response or a false flag leaves ERROR. A missing "isUserRemoved" key
                    // throws and is caught below, which also gives ERROR.
                    if (res != null && JSONObject(res).getBoolean("isUserRemoved")) {
                        // "LoggedInGuestUser" is not listed, so local data is kept in that case,
                        // but logoutUser still runs on SUCCESS.
                        if (isComingFrom == "LoggedInUser" || isComingFrom == "Login" || isComingFrom == "TabbedActivity") {
                            deletionTask()
                        }
                        result = SUCCESS
                    }
                }
            } catch (exception: Exception) {
                // Any exception from the two calls or from the JSON parsing ends up here and
                // returns ERROR.
                Log.e(TAG, "PerformDeleteUserAPITask", exception)
                log.error("PerformDeleteUserAPITask - ", exception)
            }
            return result
        }

        @Deprecated("Deprecated in Java")
        override fun onPostExecute(status: Int) {
            // The dialog is non-null here because onPreExecute always creates it.
            if (shcProgressDialog!!.isShowing) {
                shcProgressDialog!!.dismiss()
            }
            when (status) {
                SUCCESS -> {
                    logoutUser()
                }
                ERROR -> {
                    showError(resources.getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed))
                }
            }
        }
    }

    companion object {
        private const val TAG = "DataPrivacyActivity"
        /**
         * SUCCESS and ERROR are the only results PerformDeleteUserAPITask returns, and they select
         * the branch in its onPostExecute.
         */
        const val SUCCESS = 3
        const val ERROR = 4
    }
}
