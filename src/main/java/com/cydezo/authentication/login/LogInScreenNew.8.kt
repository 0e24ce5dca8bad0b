package com.cydezo.authentication.login

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.ConnectivityManager
import android.text.TextUtils
import android.view.View
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings
import com.obbetia.connect.healthmanager.core.json.GetValidateUserDetails
import com.obbetia.connect.healthmanager.core.json.GlucoseSettings
import com.obbetia.connect.healthmanager.core.json.Settings
import com.obbetia.connect.healthmanager.core.json.UserDetails
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT
import com.google.gson.Gson
import com.dalnenor.bleapi.R
import com.cydezo.appLaunch.WelcomeScreenNew
import com.cydezo.common.ClientHandleActivity
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.common.utility.extendedControls.SHCInformationDialog
import com.cydezo.common.utility.extendedControls.SHCThreading
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks
import com.cydezo.common.utility.webService.ApiHelper
import com.cydezo.common.utility.webService.ApiHelper.ApiUrl
import com.cydezo.common.utility.webService.getValidateUserInfoMap
import com.cydezo.deviceClass.dashboard.BaseActivity
import java.text.ParseException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LogInScreenNew : BaseActivity(), View.OnClickListener {

    private val log: Logger = LoggerFactory.getLogger(LogInScreenNew::class.java)

    private var etLogInPassword: SHCEditText? = null
    private lateinit var settingsDataHelper: SettingsDataHelper

    private var webResponse: String? = null
    private var userEmail: String = ""
    private var userPassword: String = ""

    companion object {
        private lateinit var TAG: String
    }

    override fun onDestroy() {
        super.onDestroy()
        Constants.IS_NEW_TASK = true
    }

    override fun onResume() {
        super.onResume()
        // Fails fast if settingsDataHelper has not been initialized
        settingsDataHelper
    }

    override fun onBackPressed() {
        if (!Constants.IS_CLOUD) {
            startActivity(Intent(this, WelcomeScreenNew::class.java))
        }
        super.onBackPressed()
    }

    override fun finish() {
        super.finish()
        Constants.IS_NEW_TASK = true
    }

    /**
     * This method checks for the login user
     *
     * @param email    - EmailId entered by user
     * @param password - Password entered by user
     * @return - 1 on login success, 2 on wrong password, 0 for an unknown user without internet, 3 otherwise
     */
    private fun checkForLoginUser(email: String, password: String): Int {
        val database = DatabaseManager.getInstance().openDatabase()
        var returnvalue = 3
        try {
            var cursor: Cursor? = database.query(
                "User",
                null,
                "UPPER(EmailId)=?", arrayOf(email.uppercase(FORMATTER_HELPER.centralLocale)), null, null, null
            )
            if (cursor != null && cursor.moveToFirst() && cursor.count > 0) {
                cursor.close()
                cursor = database.query(
                    "User", null, "UPPER(EmailId)=? AND Password=?", arrayOf(email.uppercase(FORMATTER_HELPER.centralLocale), password), null, null, null
                )
                if (cursor != null && cursor.moveToFirst() && cursor.count > 0) {
                    val userID = cursor.getInt(cursor.getColumnIndex("UserId"))
                    val userDetails: UserDetails = UserDataHelper.getCurrentUserDetails(userID)
                    setUserDetails(userDetails)
                    val settings: Settings = settingsDataHelper.getCurrentUserSettings(userID)
                    setUserSettings(settings)
                    val glucoseSettings: GlucoseSettings = settingsDataHelper.glucoseSettingsForUser
                    setGlucoseSettings(glucoseSettings)
                    val activitySensorSettings: ActivitySensorSettings = settingsDataHelper.getActivitySensorSettingsForUser(userID)
                    setActivitySensorSettings(activitySensorSettings)
                    cursor.close()
                    cursor = database.query("User", null, "UserId=?", arrayOf(userID.toString()), null, null, null)
                    if (cursor != null && cursor.moveToFirst() && cursor.count > 0) {
                        val values = ContentValues()
                        values.put("IsLastActive", true)
                        database.update("User", values, "UserId=" + Constants.USER_ID, null)
                    }
                    cursor.close()
                    returnvalue = 1
                } else {
                    returnvalue = 2
                }
            } else {
                if (!haveInternet()) {
                    returnvalue = 0
                } else {
                    returnvalue = 3
                }
            }
        } catch (e: Exception) {
            log.error(
                "$TAG : checkForLoginUser",
                e
            )
        } finally {
            if (database != null && database.isOpen) {
                DatabaseManager.getInstance().closeDatabase()
            }
        }
        return returnvalue
    }

    override fun haveInternet(): Boolean {
        val info = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        return if (info == null || !info.isConnected) {
            false
        } else true
    }

    /**
     * This method take the user details from database and sets it to constants
     *
     * @param userDetails
     */
    @Throws(ParseException::class)
    private fun setUserDetails(userDetails: UserDetails) {
        Constants.USER_ID = userDetails.userId
        Constants.APP_DEVICE_ID = userDetails.deviceId
        Constants.FIRST_NAME = userDetails.firstName
        Constants.LAST_NAME = userDetails.lastName
        updateConstantDOB("setUserDetails", userDetails.dob)
        Constants.Gender = userDetails.gender
        Constants.HeightCM = userDetails.heightCm
        Constants.HeightFeet = userDetails.heightFeet
        Constants.HeightInch = userDetails.heightInch
        Constants.EMAIL_ID = userDetails.email
        Constants.PASSWORD = etLogInPassword!!.text.toString()
        Constants.encryptedPassword = userDetails.password
        Constants.FINAL_IDENTIFIER = userDetails.finalIdentifier
        Constants.BiologicalGender = userDetails.biologicalGender
    }

    /**
     * This method take the settings details from database and sets it to constants
     *
     * @param settings
     */
    private fun setUserSettings(settings: Settings) {
        Constants.LANGUAGE = settings.language
        Constants.METRIC_FORMAT = settings.metricFormat
        DATE_FORMAT = settings.dateFormat
        FORMATTER_HELPER.updateDateFormatter()
        TIME_FORMAT = settings.timeFormat
    }

    /**
     * This method take the glucose settings details from database and sets it to constants
     *
     * @param glucoseSettings
     */
    private fun setGlucoseSettings(glucoseSettings: GlucoseSettings) {
        Constants.TargetStartValue_mgdl = java.lang.Float.valueOf(glucoseSettings.targetStartValue_mgdl)
        Constants.TargetEndValue_mgdl = java.lang.Float.valueOf(glucoseSettings.targetEndValue_mgdl)
        Constants.TargetStartValue_mmol = java.lang.Float.valueOf(glucoseSettings.targetStartValue_mmol)
        Constants.TargetEndValue_mmol = java.lang.Float.valueOf(glucoseSettings.targetEndValue_mmol)
        Constants.DisplayUnit = glucoseSettings.displayUnit
    }

    /**
     * Copies the given activity sensor settings of the user to constants.
     */
    private fun setActivitySensorSettings(activitySensorSettings: ActivitySensorSettings) {
        Constants.currentUserActivitySensorSettings.userId = activitySensorSettings.userId
        Constants.currentUserActivitySensorSettings.goalSteps = activitySensorSettings.goalSteps
        Constants.currentUserActivitySensorSettings.weightKg = activitySensorSettings.weightKg
        Constants.currentUserActivitySensorSettings.weightPound = activitySensorSettings.weightPound
        Constants.currentUserActivitySensorSettings.strideWalkCM = activitySensorSettings.strideWalkCM
        Constants.currentUserActivitySensorSettings.strideWalkFt = activitySensorSettings.strideWalkFt
        Constants.currentUserActivitySensorSettings.strideWalkInch = activitySensorSettings.strideWalkInch
        Constants.currentUserActivitySensorSettings.strideRunCM = activitySensorSettings.strideRunCM
        Constants.currentUserActivitySensorSettings.strideRunFt = activitySensorSettings.strideRunFt
        Constants.currentUserActivitySensorSettings.strideRunInch = activitySensorSettings.strideRunInch
        Constants.currentUserActivitySensorSettings.createdDate = activitySensorSettings.createdDate
        Constants.currentUserActivitySensorSettings.updatedDate = activitySensorSettings.updatedDate
        Constants.currentUserActivitySensorSettings.revision = activitySensorSettings.revision
        Constants.currentUserActivitySensorSettings.deletedDate = activitySensorSettings.deletedDate
        Constants.currentUserActivitySensorSettings.isDeleted = activitySensorSettings.isDeleted
        Constants.currentUserActivitySensorSettings.globalTime = activitySensorSettings.globalTime
        Constants.currentUserActivitySensorSettings.isNewRecord = activitySensorSettings.isNewRecord
        Constants.currentUserActivitySensorSettings.source = activitySensorSettings.source
        Constants.currentUserActivitySensorSettings.updatedSource = activitySensorSettings.updatedSource
        Constants.currentUserActivitySensorSettings.goalUnit = activitySensorSettings.goalUnit
        Constants.currentUserActivitySensorSettings.goalSleep = activitySensorSettings.goalSleep
        Constants.currentUserActivitySensorSettings.alarmStatus = activitySensorSettings.alarmStatus
        Constants.currentUserActivitySensorSettings.alarmHour = activitySensorSettings.alarmHour
        Constants.currentUserActivitySensorSettings.alarmMinute = activitySensorSettings.alarmMinute
        if (activitySensorSettings.macAddress != null && activitySensorSettings.macAddress.isNotEmpty()) {
            Constants.currentUserActivitySensorSettings.macAddress = activitySensorSettings.macAddress
        } else {
            Constants.currentUserActivitySensorSettings.macAddress = ""
        }
        Constants.currentUserActivitySensorSettings.over100PctGoal = activitySensorSettings.over100PctGoal
        Constants.currentUserActivitySensorSettings.calorieBurnedPerStep = activitySensorSettings.calorieBurnedPerStep
        Constants.currentUserActivitySensorSettings.bmr = activitySensorSettings.bmr
        Constants.currentUserActivitySensorSettings.calorieGoal = activitySensorSettings.calorieGoal
        Constants.currentUserActivitySensorSettings.goal = activitySensorSettings.goalSteps
    }

    /*
     * Shows Email not Verify dialog
     */
    private fun showEmailVerifyDialog() {
        val showEmailVerifyDialog = SHCInformationDialog()
        showEmailVerifyDialog.showInformationDoubleButtonDialog(
            this@LogInScreenNew,
            resources.getString(R.string.Alert_Header),
            getString(R.string.login_lbl_EmailNotVerify),
            false,
            Enumeration.getDialogButton.doubleButtonDialog.value,
            resources.getString(R.string.Btn_Cancel), getString(com.dalnenor.resourceslibrary.R.string.lbl_OK),
            ShowEmailVerifyDialogCallback()
        )
    }

    /**
     * Start ConfirmSmartPhone
     */
    private fun startConfirmSmartPhoneScreen() {
        val intent = Intent(this@LogInScreenNew, ClientHandleActivity::class.java)
        intent.putExtra("fromWhere", "LogInScreenNew")
        startActivity(intent)
    }

    /**
     * WebService Task to login the user, getting User details and Settings details
     */
    private  inner class WebServiceTask : SHCThreading<Void?, Void?, String>() {
        override fun onPreExecute() {
            showProgressDialog(
                this@LogInScreenNew,
                resources.getString(R.string.login_dialog_desc), false
            )
        }

        override fun doInBackground(vararg voids: Void?): String? {
            try {
                log.error("Calling Webservice" + " GetValidateUserService")
                webResponse =
                    ApiHelper.makeAPiCall(getValidateUserInfoMap(this@LogInScreenNew, userEmail, userPassword), ApiUrl.GET_VALIDATE_USER.value, null, 1000, false, "POST")
            } catch (e: Exception) {
                log.error("WebServiceTask - ", e)
                runOnUiThread { cancelProgressDialog() }
            }
            return webResponse
        }

        override fun onPostExecute(result: String?) {
            try {

                val getValidateUserDetails = Gson().fromJson(result, GetValidateUserDetails::class.java)
                if (!TextUtils.isEmpty(result) && !result.equals("error", ignoreCase = true)) {

                    if (getValidateUserDetails.userStatus != null && TextUtils.equals(
                            getValidateUserDetails.userStatus,
                            "DeviceNotVerified"
                        )
                    ) {
                        cancelProgressDialog()
                        startConfirmSmartPhoneScreen()
                    } else {
                        log.error("Getting Response from Webservice")
                        userOperations()
                    }

                } else {
                    log.info("$TAG WebServiceTask - result : Login error : $result")
                    cancelProgressDialog()
                    showError(
                        resources.getString(R.string.login_error_header),
                        resources.getString(R.string.ServerRequest_Msg_Failed)
                    )
                }
            } catch (e: Exception) {
                log.error("WebServiceTask - ", e)
                cancelProgressDialog()
                if (!isFinishing) {
                    showError(
                        resources.getString(R.string.login_error_header),
                        resources.getString(R.string.ServerRequest_Msg_Failed)
                    )
                }
            }
        }
    }

    /**
     * Callback for the e-mail verification dialog
     */
    private inner class ShowEmailVerifyDialogCallback : DialogClickCallBacks {
        override fun onDialogNegativeClick(context: Context, callingClass: String) {
        }

        override fun onDialogPositiveClick(context: Context, callingClass: String) {

        }
    }


}
