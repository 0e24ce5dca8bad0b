package com.cydezo.authentication.login

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.view.View
import com.obbetia.connect.healthmanager.core.json.GetValidateUserDetails
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.data.datahelper.SynchronizationDataHelper
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.google.gson.Gson
import com.dalnenor.bleapi.R
import com.cydezo.application.ApplicationMgmt
import com.cydezo.authentication.registration.DeviceInfoListScreen
import com.cydezo.common.utility.extendedControls.GDPRDialog
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.SHCThreading
import com.cydezo.common.utility.webService.ApiHelper
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.cydezo.deviceClass.dashboard.TabbedActivity
import com.cydezo.user.ProfileUpdateScreen
import org.slf4j.LoggerFactory

// This file shows part of the class LogInScreenNew: the login user-operation task,
// the sync-version check task, and the handling of their results.
// Members used here but declared in other parts of the class:
//   fun showError(header: String, msg: String)
//   private fun cancelProgressDialog()
//   private fun showProgressDialog(context: Context, message: String, isCancelable: Boolean)
//   private fun getDeviceIdForDevice(finalIdentifier: String, softwareType: String, releaseVersion: String): String
//   private fun setDetails()
//   private fun setUpdatesiteUserDetails()
//   private fun deleteUserDetails()
//   fun insertLoginRespInDatabase(myDb: SQLiteDatabase)
//   private fun insertLoginRespOfExsistingUserIntoDatabase(myDb: SQLiteDatabase, usercursor: Cursor, isValidUser: Boolean)
//   override fun finish()
//   private inner class WebServiceTask : SHCThreading<Void, Void, String>
class LogInScreenNew : BaseActivity(), View.OnClickListener {
    private var progressDialog :SHCProgressDialog?=null
    private var synchronizationDataHelper: SynchronizationDataHelper?=null
    private lateinit var validateUser :GetValidateUserDetails
    private  var webResponse: String?=null
    companion object
    {
        private var userCusrsorEU: Cursor?=null
    }

    private val log = LoggerFactory.getLogger(LogInScreenNew::class.java)
    private var flag = true
    private var gdprRequestCode = -1

    //<editor-fold desc="UserOperationTask">
    private inner class UserOperationTask: SHCThreading<Boolean?, String?, Int>()
    {
        /**
         * Result codes returned by doInBackground and switched on in onPostExecute;
         * START_DEVICE_SCREEN is handled there but never returned.
         */
        val START_TABBED_ACTIVITY = 0
        val START_DEVICE_SCREEN = 1
        val UPDATE_SITE_USER = 2
        val INVALID_USER_DETAILS = 3
        val ERROR = 4
        val START_DATA_PRIVACY_SCREEN = 5
        val START_DATA_PRIVACY_SCREEN_ESUSER = 6

        var validUser = false

        override fun onPreExecute()
        {
            // Reset on each run so a failed parse cannot leave an earlier true value in place.
            validUser = false
            showProgressDialog(this@LogInScreenNew, resources.getString(R.string.login_dialog_desc), false)
        }

        public override fun doInBackground(vararg params: Boolean?): Int
        {
            // params[0] must be non-null; true clears stored user details before the response is
            // applied.
            if (params[0]!!) {
                deleteUserDetails()
            }
            var status = 0
            try
            {
                val jsonMgmt = Gson()
                // webResponse is expected to be filled by WebServiceTask before this task runs; a
                // null or malformed body throws and ends as ERROR.
                validateUser = jsonMgmt.fromJson(webResponse, GetValidateUserDetails ::class.java)

                // Boolean.valueOf yields true only for the text "true", ignoring case; anything
                // else, including null, counts as false.
                validUser = java.lang.Boolean.valueOf(validateUser.isValidUser)
                val isUpdateSiteUser = java.lang.Boolean.valueOf(validateUser.isUpdateSiteUser)
                var deviceId = validateUser.deviceId
                if (validUser)
                {
                    if (!isUpdateSiteUser)
                    {
                        setDetails()
                        val database = DatabaseManager.getInstance().openDatabase()
                        val userCursor = database.rawQuery("Select * from User Where EmailId=? AND isGuestToCloud=1", arrayOf(validateUser.email))
                        // moveToFirst is needed before any getString/getInt below; with zero rows
                        // those reads are skipped because every read is guarded by count > 0.
                        userCursor.moveToFirst()
                        // The server's deviceId wins; only when it is null is one taken from the
                        // stored guest-to-cloud row, or derived from finalIdentifier when that row
                        // is missing or its DeviceId is empty.
                        if (deviceId == null)
                        {
                            if (userCursor.count > 0)
                            {
                                // A null DeviceId column would throw on isNotEmpty; the catch
                                // below then turns it into ERROR.
                                val deviceIds = userCursor.getString(userCursor.getColumnIndex("DeviceId"))
                                if (deviceIds.isNotEmpty())
                                {
                                    deviceId = userCursor.getString(userCursor.getColumnIndex("DeviceId"))
                                }
                                else
                                {
                                    val finalIdentifier = validateUser.finalIdentifier
                                    deviceId = getDeviceIdForDevice(finalIdentifier, "AN", synchronizationDataHelper!!.getLastReleaseVersion())
                                }
                            }
                            else
                            {
                                val finalIdentifier = validateUser.finalIdentifier
                                deviceId = getDeviceIdForDevice(finalIdentifier, "AN", synchronizationDataHelper!!.getLastReleaseVersion())
                            }
                        }
                        // Set before the insert/update calls so they and later requests see the
                        // resolved id.
                        Constants.APP_DEVICE_ID = deviceId
                        if (userCursor.count == 0)
                        {
                            log.error("Insert values in Database Start")

                            // A new user is written to the database only after GDPR acceptance;
                            // otherwise the dialog is shown first and nothing is inserted here.
                            if (validateUser.isGDPRAccepted == 1)
                            {
                                insertLoginRespInDatabase(database)
                                status = START_TABBED_ACTIVITY
                            }
                            else
                            {
                                status = START_DATA_PRIVACY_SCREEN
                            }
                        }
                        else
                        {
                            log.error("Update data values in Database Start")
                            // For a known user the stored IsGDPRAccepted flag decides, not the one
                            // in the response.
                            if (userCursor.getInt(userCursor.getColumnIndex("IsGDPRAccepted")) == 1)
                            {
                                insertLoginRespOfExsistingUserIntoDatabase(database, userCursor, true)
                                status = START_TABBED_ACTIVITY
                            }
                            else
                            {
                                // The open cursor is kept in the companion so the GDPR dialog
                                // result can finish the existing-user update; it is not closed
                                // here and stays shared across instances.
                                userCusrsorEU = userCursor
                                status = START_DATA_PRIVACY_SCREEN_ESUSER
                            }
                        }
                    }
                    else
                    {
                        setUpdatesiteUserDetails()
                        status = UPDATE_SITE_USER
                    }
                }
                else
                {
                    log.error("UserOperationTask : INVALID_USER_DETAILS")
                    status = INVALID_USER_DETAILS
                }
            }
            catch (e: Exception)
            {
                log.error("UserOperationTask - ", e)
                status = ERROR
            }
            return status
        }

        override fun onProgressUpdate(vararg values: String?)
        {
            super.onProgressUpdate(*values)
            // Assumes the progress dialog exists and at least one message is published.
            progressDialog!!.setMessage(values[0])
        }

        override fun onPostExecute(result: Int)
        {
            cancelProgressDialog()
            if (result == START_TABBED_ACTIVITY) {
                val intent = Intent(this@LogInScreenNew, TabbedActivity::class.java)
                // Set before starting so TabbedActivity knows it was opened from another screen.
                TabbedActivity.isFromOtherActivity = true
                startActivity(intent)
                finish()
            }
            else if (result == START_DEVICE_SCREEN) {
                val intent = Intent(this@LogInScreenNew, DeviceInfoListScreen::class.java)
                startActivity(intent)
                finish()
            }
            else if (result == UPDATE_SITE_USER) {
                val intent = Intent(this@LogInScreenNew, ProfileUpdateScreen::class.java)
                // Flag is set before starting ProfileUpdateScreen, which reads it.
                Constants.IS_UPDATE_SITE_USER = true
                startActivity(intent)
                finish()
                // Any running TabbedActivity is closed so an update-site user cannot go back into
                // it.
                ApplicationMgmt.closeTabbedActivity()
            }
            else if (result == INVALID_USER_DETAILS)
            {
                // No dialog is shown once the activity is finishing, to avoid attaching it to a
                // closing window.
                if (!isFinishing) {
                    // userStatus is compared by value; "reset" means the password was reset on the
                    // server side, so a different message is shown.
                    if (!validUser && ("reset" == validateUser.userStatus || validateUser.userStatus === "reset")) {
                        showError(resources.getString(R.string.login_error_header), resources.getString(R.string.sync_reset_password_serverside))
                    } else {
                        showError(resources.getString(R.string.login_error_header), resources.getString(R.string.Validations_InvalidCredentials))
                    }
                }
            }
            else if (result == START_DATA_PRIVACY_SCREEN || result == START_DATA_PRIVACY_SCREEN_ESUSER) {
                // Kept so the GDPR outcome can tell a new user (insert) from an existing one
                // (update via userCusrsorEU).
                gdprRequestCode = result
                with(GDPRDialog.setGDPRDialogContext(this@LogInScreenNew!!)) {
                    val args = Bundle()
                    // "Login" marks a new user, "LoggedInUser" a stored user who has not yet
                    // accepted.
                    args.putString("isComingFrom",
                        if (result == START_DATA_PRIVACY_SCREEN)
                            "Login" else "LoggedInUser")
                    arguments = args
                    show(supportFragmentManager, "GDPRDialog")
                }
            }
            else
            {
                // Any code not handled above that is not ERROR is silently ignored.
                if (result == ERROR &&
                    !isFinishing)
                    showError(resources.getString(R.string.login_error_header), resources.getString(R.string.ServerRequest_Msg_Failed))
            }
        }
    }
    //</editor-fold>
    // Result codes: 7 = version matches, 8 = version does not match, 9 = request failed
    private inner class CheckSyncVersion : SHCThreading<Void?, Any?, Int>()
    {
        //<editor-fold desc="Override Methods">
        override fun onPreExecute() {
            log.error("Check Synchronization Version")
        }

        override fun doInBackground(vararg params: Void?): Int
        {
            var result: Int
            try
            {
                // Sync version check with a 10000 timeout; a null response throws on the !! below
                // and is reported as 9.
                val response: String? = ApiHelper.makeAPiCall(ApiHelper.ApiUrl.GET_CHECK_SYNC_VERSION.value + Constants.getEncodeSyncVersion(), null, 10000, false, "GET")
                log.error("Synchronization Version Response : $response")
                // An empty body is treated as a failed request, not as a mismatch.
                result = if (response!!.isEmpty())
                {
                    log.error("Getting Other Error")
                    9
                }
                else
                {
                    // A body holding a "Message" key is taken as a server error object rather than
                    // a boolean answer, and is reported as a failed request.
                    if (!response.contains("\"Message\""))
                    {
                        // Kotlin's String.toBoolean() is true only for "true", ignoring case; any
                        // other non-empty text without "Message" falls to the not-matched branch,
                        // so the 9 under it is never reached.
                        if (response.toBoolean())
                        {
                            log.error("Synchronization Version Match")
                            7
                        }
                        else
                        {
                            if (!response.toBoolean())
                            {
                                log.error("Synchronization Version Not Match")
                                8
                            }
                            else
                            {
                                log.error("Getting Other Error")
                                9
                            }
                        }
                    }
                    else
                    {
                        log.error("Response contain message : Other Error")
                        9
                    }
                }
            }
            catch (e: Exception)
            {
                log.error("CheckSyncVersion - ", e)
                result = 9
            }
            return result
        }

        override fun onPostExecute(result: Int) {
            when (result) {
                // Only on a version match does the login request go on; 8 and 9 stop with an error
                // dialog.
                7 -> WebServiceTask().execute()
                8 -> if (!isFinishing) {
                    showError(resources.getString(R.string.login_error_header), resources.getString(R.string.Synchronization_Version_NotMatched))
                }
                9 -> if (!isFinishing) {
                    showError(resources.getString(R.string.login_error_header), resources.getString(R.string.ServerRequest_Msg_Failed))
                }
            }
        }
    }
}
