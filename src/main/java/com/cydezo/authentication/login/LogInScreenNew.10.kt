package com.cydezo.authentication.login

import android.content.ContentValues
import android.content.Intent
import android.util.Log
import android.view.View
import com.obbetia.connect.healthmanager.core.json.ForgotPasswordModel
import com.obbetia.connect.healthmanager.core.json.GetValidateUserDetails
import com.obbetia.connect.healthmanager.core.json.PostCreateNewUserDetails
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.SynchronizationDataHelper
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.google.gson.Gson
import com.dalnenor.bleapi.R
import com.cydezo.application.ApplicationMgmt
import com.cydezo.common.sync.Synchronization
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.SHCThreading
import com.cydezo.common.utility.webService.ApiHelper
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.cydezo.deviceClass.dashboard.TabbedActivity
import net.zetetic.database.sqlcipher.SQLiteDatabase
import org.slf4j.LoggerFactory

class LogInScreenNew : BaseActivity(), View.OnClickListener {

    private val log = LoggerFactory.getLogger(LogInScreenNew::class.java)

    companion object {
        private val TAG: String = LogInScreenNew::class.java.simpleName

    }

    private lateinit var settingsDataHelper: SettingsDataHelper
    private var etLogInEmail: SHCEditText? = null
    private var progressDialog: SHCProgressDialog? = null
    private var newUserDetails: PostCreateNewUserDetails? = null
    private lateinit var validateUser: GetValidateUserDetails
    private var synchronizationDataHelper: SynchronizationDataHelper? = null


    /**
     * Converts the current guest account into the existing cloud account: fetches the account from
     * the server, rewrites the source prefix of local records to this device and updates local
     * settings, then starts synchronization.
     */
    private inner class UpdateGuestUser : SHCThreading<Void, String, Int>() {
        /**
         * START_TABBED_ACTIVITY, INVALID_USER_DETAILS, ACCOUNT_BLOCKED and ERROR are 0 to 3; a
         * result of 10 from synchronization is passed through and must not collide with these.
         */
        var START_TABBED_ACTIVITY: Int = 0
            private set
        val INVALID_USER_DETAILS: Int = 1
        val ACCOUNT_BLOCKED: Int = 2
        val ERROR: Int = 3
        public override fun onPreExecute() {
            showProgressDialog(
                this@LogInScreenNew,
                this@LogInScreenNew.resources.getString(R.string.login_dialog_desc),
                false
            )
        }

        /**
         * Without an internet connection, with IS_CLOUD false, or on any exception, the result is
         * ERROR.
         */
        override fun doInBackground(vararg params: Void?): Int {
            if (haveInternet()) {
                try {
                    if (Constants.IS_CLOUD) {
                        //Call the API to get the updated details of the user
                        val newUserData = callExistingUserWebService()
                        val gson = Gson()
                        newUserDetails =
                            gson.fromJson(newUserData, PostCreateNewUserDetails::class.java)
                        // A null body or a true sendMaxFailedPasswordAttemptEmail both end in
                        // ACCOUNT_BLOCKED, so an unparseable response is shown as a blocked
                        // account.
                        if ((newUserDetails != null) &&
                            (!newUserDetails!!.getsendMaxFailedPasswordAttemptEmail())
                        ) {
                            // A response without finalIdentifier is treated as invalid credentials
                            // before any local data is touched.
                            if (newUserDetails!!.finalIdentifier == null) {
                                return INVALID_USER_DETAILS
                            }
                            val db: SQLiteDatabase = DatabaseManager.getInstance().openDatabase()
                            val deviceId = newUserDetails!!.deviceId
                            // The password and email from the server become the global session
                            // values before the local tables are updated.
                            Constants.encryptedPassword = newUserDetails!!.encryptedPassword
                            Constants.EMAIL_ID = newUserDetails!!.email
                            val cursor = db.rawQuery(
                                "Select * from User Where UserId=" + Constants.USER_ID,
                                null
                            )
                            cursor.moveToFirst()
                            // With no device id from the server, the locally stored DeviceId is
                            // reused unless it is missing or equals the masked value, in which
                            // case a new id is requested from the server.
                            if (deviceId == null) {
                                if ((cursor.count > 0) && (cursor.getString(
                                        cursor.getColumnIndex(
                                            "DeviceId"
                                        )
                                    ) != null)
                                ) {
                                    if (cursor.getString(
                                            cursor.getColumnIndex(
                                                "DeviceId"
                                            )
                                        ) == "******"
                                    ) {
                                        Constants.APP_DEVICE_ID = getDeviceIdForDevice(
                                            validateUser.getFinalIdentifier(), "AN",
                                            synchronizationDataHelper!!.getLastReleaseVersion()
                                        )
                                    } else {
                                        Constants.APP_DEVICE_ID = cursor.getString(
                                            cursor.getColumnIndex("DeviceId")
                                        )
                                    }
                                } else {
                                    Constants.APP_DEVICE_ID = getDeviceIdForDevice(
                                        validateUser.getFinalIdentifier(), "AN",
                                        synchronizationDataHelper!!.getLastReleaseVersion()
                                    )
                                }
                            } else {
                                Constants.APP_DEVICE_ID = deviceId!!
                            }

                            val tableNames = mutableListOf<String>(
                                "User",
                                "Settings",
                                "ASSettings",
                                "DeviceClassDurationSettings",
                                "Measurements",
                                "ScaleMeasurements",
                                "Medication",
                                "UserDevices",
                                "MeasurementMedicationRef",
                                "DeviceClientRelationship",
                                "ASMeasurementDetails",
                                "ASMeasurements",
                                "SleepMaster",
                                "WeightSettings"
                            )
                            // The new prefix is the app type and version followed by the device
                            // id; it replaces the old 11-character prefix in every Source and
                            // UpdatedSource that starts with it.
                            val newData =
                                Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID
                            val existingUserData = db.query(
                                "User",
                                arrayOf("Source"),
                                "UserId=" + Constants.USER_ID,
                                null,
                                null,
                                null,
                                null
                            )
                            if ((existingUserData != null) && (existingUserData.count > 0)) {
                                existingUserData.moveToFirst()
                                val extractExistingData = existingUserData.getString(0)
                                // Only the first 11 characters of the stored Source are treated as
                                // the old prefix, so a Source shorter than 11 characters makes
                                // substring throw and the task returns ERROR.
                                val existingData =
                                    extractExistingData.substring(0, 11)
                                //Replace the old source prefix with the current app type, version and device id
                                for (i in tableNames.indices) {
                                    // Each table is limited to the current UserId and to rows
                                    // whose Source or UpdatedSource starts with the old prefix;
                                    // replace() rewrites every occurrence of the prefix, not only
                                    // the leading one.
                                    db.execSQL(
                                        "Update " + tableNames.get(i) + " Set Source" +
                                                " = replace(Source, ?, ?), " +
                                                "UpdatedSource = replace(UpdatedSource, ?, ?) where " +
                                                "UserId = " + Constants.USER_ID + " And (Source like ? " +
                                                "OR UpdatedSource like ?)",
                                        arrayOf<Any>(
                                            existingData, newData, existingData, newData,
                                            existingData + "%%", existingData + "%%"
                                        )
                                    )
                                }
                                // DeviceClientDetails has no UserId filter here, so matching rows
                                // of every user on this device are rewritten.
                                db.execSQL(
                                    "Update DeviceClientDetails Set Source" +
                                            " = replace(Source, ?, ?), " +
                                            "UpdatedSource = replace(UpdatedSource, ?, ?) where " +
                                            "(Source like ? " +
                                            "OR UpdatedSource like ?)",
                                    arrayOf<Any>(
                                        existingData, newData, existingData, newData,
                                        existingData + "%%", existingData + "%%"
                                    )
                                )

                                // SleepDetails is rewritten on Source alone, since only Source is
                                // updated for this table.
                                db.execSQL(
                                    "Update SleepDetails Set Source" +
                                            " = replace(Source, ?, ?) where " +
                                            "UserId = " + Constants.USER_ID + " And (Source like ?)",
                                    arrayOf<Any>(existingData, newData, existingData + "%%")
                                )

                                // Queued sync records are rewritten with no LIKE filter, so any
                                // occurrence of the old prefix anywhere in RecordData is replaced
                                // for this user.
                                db.execSQL(
                                    "Update SynchronizationQueue Set RecordData" +
                                            " = replace(RecordData, ?, ?) where " +
                                            "UserId = " + Constants.USER_ID,
                                    arrayOf<Any>(existingData, newData)
                                )

                                existingUserData.close()
                            }

                            // The local settings are overwritten only when a User row exists for
                            // USER_ID; otherwise the task reports INVALID_USER_DETAILS, but the
                            // Source rewrites above have already run.
                            if (cursor.count > 0) {
                                db.update(
                                    "User",
                                    getUpdateduserCV(),
                                    "UserId=" + Constants.USER_ID,
                                    null
                                )
                                db.update(
                                    "Settings",
                                    getUpdatedSystemSettingsCV(),
                                    "UserId=" + Constants.USER_ID,
                                    null
                                )
                                val deviceActivitySettings = newUserDetails!!.activitySensorSettings
                                //update the user activity settings details
                                settingsDataHelper.updateASSettingsForHC(
                                    getCurrentActivitySensorSettings(
                                        deviceActivitySettings
                                    )
                                )
                                db.update(
                                    "GlucoseSettings",
                                    getUpdatedGlucoseSettingsCV(),
                                    "UserId=" + Constants.USER_ID,
                                    null
                                )
                                settingsDataHelper.updateWeightSettingsForHC(
                                    getCurrentWeightSettings(
                                        weightSettings = newUserDetails!!.weightSettings
                                    )
                                )
                                // Each duration setting from the server updates the local row with
                                // the same Duration; a duration with no local row is not inserted.
                                if (newUserDetails!!.deviceClassDurationSetting.size != 0) {
                                    for (count in 0..<newUserDetails!!.deviceClassDurationSetting.size) {
                                        db.update(
                                            "DeviceClassDurationSettings",
                                            getUpdatedDevicesettingsCV(
                                                count
                                            ), "UserId=? and " +
                                                    "Duration=?",
                                            arrayOf<String?>(
                                                Constants.USER_ID.toString(),
                                                newUserDetails!!.deviceClassDurationSetting.get(
                                                    count
                                                ).duration
                                            )
                                        )
                                    }
                                }
                                val cursorUser = db.rawQuery(
                                    "Select * from User where " +
                                            "UserId=" + Constants.USER_ID, null
                                )
                                if (cursorUser != null && cursorUser.count > 0) {
                                    if (cursorUser.moveToFirst()) {
                                        // Marks this user as the last active one; the statement
                                        // after it clears the flag for every other user, so
                                        // exactly one row stays active.
                                        val isLastActive = ContentValues()
                                        isLastActive.put("IsLastActive", true)
                                        db.update(
                                            "User",
                                            isLastActive,
                                            "UserId=" + Constants.USER_ID,
                                            null
                                        )

                                    }
                                }
                                cursorUser.close()
                                db.execSQL("Update User set IsLastActive=0 where " +
                                        "UserId <>" + Constants.USER_ID)

                                insertSyncRecordHistory()

                                insertUserSyncSettings()
                                // The database is closed before synchronization starts, which
                                // opens it again through DatabaseManager.
                                DatabaseManager.getInstance().closeDatabase()
                                // Clearing IS_CLOUD and IS_GUEST turns the guest session into a
                                // regular account before synchronization.
                                Constants.IS_CLOUD = false
                                Constants.IS_GUEST = false
                                //This is to display the message when the synchronization starts
                                publishProgress(getString(R.string.Progress_Synchronization))
                                // Any open TabbedActivity is closed so it is recreated with the
                                // updated user data in onPostExecute.
                                ApplicationMgmt.closeTabbedActivity()
                                //Start the synchronization; 10 means the user device is not verified
                                return if (Synchronization(
                                        this@LogInScreenNew
                                    ).startSynchronization() != 10
                                ) START_TABBED_ACTIVITY else 10
                            } else {
                                //Invalid credentials
                                return INVALID_USER_DETAILS
                            }
                        } else {
                            //If the sendMaxFailedPasswordAttemptEmail of an user account is true, it means that the account is blocked.
                            return ACCOUNT_BLOCKED
                        }
                    }
                } catch (exception: Exception) {
                    log.error("performTask() - ", exception)
                    return ERROR
                }
            } else {
                //No internet connection
                return ERROR
            }
            // Reached only when IS_CLOUD is false.
            return ERROR
        }

        override fun onProgressUpdate(vararg values: String?) {
            super.onProgressUpdate(*values)
            // The first published value is the message shown in the dialog.
            progressDialog!!.setMessage(values[0])
        }

        public override fun onPostExecute(result: Int) {
            cancelProgressDialog()
            // Result 10 (unverified user device) opens no screen and shows no error; it is only
            // logged.
            if (result == START_TABBED_ACTIVITY) {
                Constants.IS_LANGUAGE = true
                val intent: Intent = Intent(this@LogInScreenNew, TabbedActivity::class.java)
                TabbedActivity.isFromOtherActivity = true
                startActivity(intent)
                finish()
            } else if (result == INVALID_USER_DETAILS) {
                // Errors are not shown while the activity is finishing, since a dialog needs a
                // live window.
                if (!isFinishing) {
                    showError(
                        resources.getString(R.string.login_error_header),
                        resources.getString(R.string.Validations_InvalidCredentials)
                    )
                }
            } else if (result == ACCOUNT_BLOCKED) {
                if (!isFinishing) {
                    showError(
                        resources.getString(R.string.login_error_header),
                        resources.getString(R.string.Account_Blocked)
                    )
                }
            } else if (result == ERROR) {
                if (!isFinishing) {
                    showError(
                        resources.getString(R.string.login_error_header),
                        resources.getString(R.string.ServerRequest_Msg_Failed)
                    )
                }
            } else if (result == 10) {
                log.debug(
                    TAG + " : UpdateGuestUser:USER_DEVICE_NOT_VERIFIED - result: " + result
                )
            }
        }
    }

    /**
     * Sends a password reset request for the address typed in the email field and reports the
     * outcome in a dialog.
     */
    private inner class ForgotPasswordTask : SHCThreading<Void, Void, String>() {
        public override fun onPreExecute() {
            showProgressDialog(
                this@LogInScreenNew,
                this@LogInScreenNew.resources.getString(R.string.login_dialog_desc),
                false
            )

        }

        override fun doInBackground(vararg params: Void?): String {
            var result = ""
            try {
                result = ApiHelper.makeAPiCall(
                    getRequestData(
                        etLogInEmail!!.getText()
                            .toString().trim { it <= ' ' }),
                    ApiHelper.ApiUrl.FORGOT_PASSWORD,
                    this@LogInScreenNew
                )
            } catch (e: Exception) {
                // On failure the result stays an empty string, which Gson parses to null, so the
                // data!! in onPostExecute then throws.
                log.error(TAG + "Error executing forgotpassword Api" + e)

            }

            Log.d(TAG, "ForgotPassword Response : " + result)

            return result
        }

        override fun onPostExecute(result: String) {
            cancelProgressDialog()
            // A true data flag means the mail was sent; otherwise the raw response text is matched
            // against the known error codes and any other text is also reported as sent.
            val msg: String = if (Gson().fromJson(
                    result,
                    ForgotPasswordModel::class.java
                ).data!!
            ) {
                getString(R.string.ForgotPassword_MailSent)
            } else {
                when (result) {
                    "UserDoesNotExist" -> getString(R.string.Validations_EmailValidationMessage)
                    "ErrorInMailSending" -> getString(R.string.ForgotPassword_MailSendingFailed)
                    else -> getString(R.string.ForgotPassword_MailSent)
                }
            }
            if (!isFinishing) {
                showError(
                    resources.getString(R.string.app_name),
                    msg
                )
            }

        }
    }

}
