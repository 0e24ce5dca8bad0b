/*
 * Checks whether the server has confirmed the current user's email, and reports the answer through
 * EmailVerificationInterface. A check is made only for a registered user with an unverified email
 * who chose the double opt-in newsletter, and only once 24 hours have passed since GDPR
 * acceptance. performTaskOfCheckIsEmailConfirm reads the User row for Constants.USER_ID and either
 * answers at once or starts EmailVerificationTask, which calls the API in the background. A
 * confirmed email updates the User row and queues a copy of it for synchronization. A refusal
 * deletes the local user and resets the global session values in Constants.
 */
package com.cydezo.authentication.registration

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.net.ConnectivityManager
import android.util.Log

import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.obbetia.connect.healthmanager.helperclasses.Constants as HelperConstants
import com.cydezo.common.utility.extendedControls.SHCThreading
import com.cydezo.common.utility.webService.ApiHelper
import com.cydezo.common.utility.webService.getEmailConfReqData

import java.util.Calendar
import java.util.Date

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The Activity serves as context for preferences, the database helpers and the connectivity check;
 * the listener may be null, in which case every result is dropped.
 */
class EmailVerification(act: Activity, interfaceEmailVerify: EmailVerificationInterface?) {

    companion object {
        val TAG = "EmailVerification"
        const val INTENT_TAG_DIFFMILLS: String = "diffMills_EmailVerify"

    }

    var context: Context
    private val interfaceEmailVerify: EmailVerificationInterface? = interfaceEmailVerify
    private var userDataHelper: UserDataHelper? = null
    private val log : Logger = LoggerFactory.getLogger(EmailVerification::class.java)

    init {
        context = act
        context.getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE)
        userDataHelper = UserDataHelper()
        SettingsDataHelper(context)
    }

    /**
     * To check if EmailId is Verified/Confirmed
     */
    @Throws(Exception::class)
    fun performTaskOfCheckIsEmailConfirm() {
        // Reads the current user's row; if there is no row, no callback fires and the caller gets
        // no answer.
        val db = DatabaseManager.getInstance().openDatabase()
        val userSelect = db.rawQuery("Select * from User Where UserId=" + Constants.USER_ID, null)
        userSelect.moveToFirst()
        if (userSelect.count > 0) {
            val isEmailVerify: Boolean = userSelect.getInt(userSelect.getColumnIndex("IsEmailVerified")) == 1
            val isDoubleOptIn: Boolean = userSelect.getInt(userSelect.getColumnIndex("isDoubleOptInNewsletter")) == 1
            // Only this case needs the server: a registered user who has not verified yet but
            // asked for the double opt-in. Every other row counts as verified with no time left.
            if (!Constants.IS_GUEST && !isEmailVerify && isDoubleOptIn) {

                //Need to delete account if the registration is cancel
                val gdprDate: Date = UserDataHelper.getGDPRFormatValue(userSelect.getString(userSelect.getColumnIndex("GDPRAcceptedDateTime")))
                // Time since GDPR acceptance, taken as an absolute value so a stored time later
                // than now also counts. Example: acceptance 20 hours ago gives 72,000,000 ms.
                val diffMills: Long = Math.abs(Calendar.getInstance(HelperConstants.FORMATTER_HELPER.centralLocale).time.time - gdprDate.time)

                // 24 hours in milliseconds
                if (diffMills >= 86400000L) {
                    //Check if i have internet i would call API for, //if API Call return with 'false' I have to delete user record from local database
                    if (haveInternet()) {
                        // Starts the server check; its result reaches the listener later from
                        // onPostExecute, so this method returns before the answer is known.
                        try {
                            val emailverif = EmailVerificationTask()
                            emailverif.execute()
                        } catch (e: Exception) {
                            Log.e(TAG, "EmailVerificationTask()", e)
                            log.error("EmailVerificationTask() - ", e)
                        }

                    } else {
                        // Without a connection the server cannot be asked, so the account is kept
                        // and reported as not verified, as when the server call fails.
                        interfaceEmailVerify?.isEmailVerify(false, 0)
                    }
                } else {
                    // Still inside the 24-hour window, so it is reported as verified with the time
                    // left. For the example above this is 86,400,000 - 72,000,000 = 14,400,000 ms
                    // (4 hours).
                    interfaceEmailVerify?.isEmailVerify(true, 86400000L - diffMills)
                }
            } else {
                // Guest, already verified, or no double opt-in: nothing to check.
                interfaceEmailVerify?.isEmailVerify(true, 0)
            }
        }
        // Reached in every branch, including the case with no row.
        if (!userSelect.isClosed) {
            userSelect.close()
        }
    }

    /**
     * diffMills is the time in milliseconds left before the server check is due, or 0 when no wait
     * applies.
     */
    interface EmailVerificationInterface {
        fun isEmailVerify(isEmailVerify: Boolean, diffMills: Long)
    }

    private inner class EmailVerificationTask : SHCThreading<Void?, Void?, Boolean>() {
        override fun onPreExecute() {

        }

        override fun doInBackground(vararg params: Void?): Boolean {
            return try {
                // Any reply other than "true" (ignoring case) counts as not confirmed and deletes
                // the local user. A null reply throws at !! and, like any exception here, ends in
                // false without deleting.
                val responseUserEmailVerification = ApiHelper.makeAPiCall(getEmailConfReqData(), ApiHelper.ApiUrl.USER_EMAIL_VERIFICATION)

                // The row must be updated before manageHistory runs, because the queued snapshot
                // reads the row back and should carry IsEmailVerified.
                responseUserEmailVerification!!.toBoolean().let { bool ->
                    if (!bool) {
                        // Delete Entry from db
                        deleteUser()
                        false
                    } else {
                        //Update emailId verified
                        updateUserDataInDatabase()
                        //For History
                        manageHistory()
                        true
                    }
                }
            } catch (e: Exception) {
                log.error(TAG + "EmailVerificationTask" + e)
                false
            }
        }

        override fun onPostExecute(bool: Boolean) {
            // The result is always passed with diffMills 0, since the waiting time only matters
            // before the server is asked.
            interfaceEmailVerify?.isEmailVerify(bool, 0)
        }
    }

    private inner class DeletionTask : SHCThreading<Void?, Void?, Void?>() {
        override fun onPreExecute() {

        }

        override fun doInBackground(vararg p0: Void?): Void? {
            deleteUser()
            return null
        }

        override fun onPostExecute(result: Void?) {
            interfaceEmailVerify?.isEmailVerify(false, 0)
        }
    }

    /**
     * Deletes the current user's row first, because the delete uses Constants.USER_ID. It then
     * clears the session globals so no other code keeps acting on the removed account.
     */
    private fun deleteUser() {
        userDataHelper!!.deleteUser(Constants.USER_ID, context)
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
        Constants.FINAL_IDENTIFIER = ""
        Constants.APP_DEVICE_ID = null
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
        Constants.currentUserActivitySensorSettings = ActivitySensorSettings()
    }

    /**
     * Marks the current user's email as verified and stamps the update time and source. Returns
     * the number of rows updated, which is 0 when the row is missing.
     */
    fun updateUserDataInDatabase(): Long {
        val db = DatabaseManager.getInstance().openDatabase()
        val sDate = Date()
        val gblDate = Date()
        val select = "Select * From User where UserId=${Constants.USER_ID}"
        val c = db.rawQuery(select, null)
        var okay: Long = 0
        if (c.count != 0) {
            if (c.moveToFirst()) {
                val oldSource = c.getString(c.getColumnIndex("Source"))
                var appTypeAndVersion = Constants.APP_TYPE_AND_VERSION
                var FINALIDENTIFIER = Constants.APP_DEVICE_ID

                // Keeps the old Source from its first case-sensitive "USE" to the end and prefixes
                // Constants.APP_TYPE_AND_VERSION and APP_DEVICE_ID. A Source without "USE" makes
                // indexOf return -1, and substring then throws.
                val oldString = oldSource.substring(oldSource.indexOf("USE", 0, false), oldSource.length)
                appTypeAndVersion = appTypeAndVersion + FINALIDENTIFIER + oldString
                // Current epoch milliseconds, kept globally as a Double and written as
                // UpdatedDate.
                Constants.UPDATE_DATE = gblDate.time.toString().toDouble()
                val values = ContentValues()
                values.put("UserId", Constants.USER_ID)
                values.put("IsEmailVerified", true)
                values.put("GlobalTime", Constants.getDateFormatting(sDate, HelperConstants.FORMATTER_HELPER.df_ymdthmsss_dash, true))
                values.put("UpdatedDate", Constants.UPDATE_DATE)
                values.put("UpdatedSource", appTypeAndVersion)
                okay = db.update("User", values, "UserId=" + Constants.USER_ID, null).toLong()
            }
        }
        c.close()
        // Releases the database opened above through DatabaseManager.
        DatabaseManager.getInstance().closeDatabase()
        return okay
    }

    /**
     * Queues a JSON copy of the current User row in SynchronizationQueue for a cloud or registered
     * user. Returns the new queue row id, or 0 when nothing is queued.
     */
    fun manageHistory(): Long {
        val lastPK: Long
        if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
            val db = DatabaseManager.getInstance().openDatabase()
            val cursor = db.rawQuery("Select * from User Where UserId=" + Constants.USER_ID, null)

            val jsonString = CommonDataHelper.getJSONString(context, cursor, "DOB@DATE@" + HelperConstants.FORMATTER_HELPER.df_ymdthmsss_dash,
                    "CreatedDate@DATE@" + HelperConstants.FORMATTER_HELPER.df_ymdthmsss_dash, "UpdatedDate@DATE@" + HelperConstants.FORMATTER_HELPER.df_ymdthmsss_dash, "DeviceId@String@")

            val initialValues = ContentValues()
            initialValues.put("UserId", Constants.USER_ID)
            initialValues.put("TableName", "User")
            initialValues.put("RecordData", jsonString)

            // SQLite insert returns -1 on failure, and that value is passed back unchanged.
            lastPK = db.insert("SynchronizationQueue", null, initialValues).toInt().toLong()
            cursor.close()
            DatabaseManager.getInstance().closeDatabase()
        } else {
            lastPK = 0
        }
        return lastPK
    }

    /**
     * With no active network the result is null, which counts as offline.
     */
    fun haveInternet(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }
}
