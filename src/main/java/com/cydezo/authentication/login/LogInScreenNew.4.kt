package com.cydezo.authentication.login

import android.text.TextUtils
import android.util.Log
import android.view.View
import com.obbetia.connect.healthmanager.core.json.AccessToken
import com.obbetia.connect.healthmanager.core.json.GetValidateUserDetails
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.SHCSecurePreferences
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper
import com.google.gson.Gson
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.common.utility.webService.ApiHelper
import com.cydezo.common.utility.webService.getJsonDataForLoginToApi
import com.cydezo.common.utility.webService.getJsonDataForLogoutFromApi
import com.cydezo.common.utility.webService.getJsonDataForSourceDeviceId
import com.cydezo.deviceClass.dashboard.BaseActivity
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LogInScreenNew : BaseActivity(), View.OnClickListener {
    private val log: Logger = LoggerFactory.getLogger(LogInScreenNew::class.java)
    private lateinit var validateUser: GetValidateUserDetails
    private lateinit var settingsDataHelper: SettingsDataHelper
    private var synchronizationPreferences: SHCSecurePreferences? = null
    private var etLogInPassword: SHCEditText? = null

    /**
     * Returns "0" when the service reports DeviceNotVerified, an empty string when the status is
     * anything else or any step throws, and otherwise the device id. Callers can tell these three
     * cases apart only by the value.
     */
    private fun getDeviceIdForDevice(
        finalIdentifier: String,
        softwareType: String,
        releaseVersion: String
    ): String {
        var deviceId = ""

        try {
            // Reads the cached token keyed by the current user id; the login call below may return
            // a fresh one, which then replaces it under the same key.
            var accessToken = synchronizationPreferences!!.getString("AccessToken_" + Constants.USER_ID)
            var objApiHelper = ApiHelper
            var jsonData = getJsonDataForLoginToApi(this, accessToken, finalIdentifier)
            var apiUrl = ApiHelper.ApiUrl.LOGIN_TO_API
            val response = objApiHelper.makeAPiCall(jsonData, apiUrl, this)
            Log.i(TAG, "Get Access Token Response : received")
            val accessTokenRefresh = Gson().fromJson<AccessToken>(
                response,
                AccessToken::class.java!!
            )
            if (accessTokenRefresh.userStatus == "Valid") {
                // Writes the token back only when it changed, and switches the local copy so the
                // device-id and logout calls below use the refreshed token.
                if (accessToken != accessTokenRefresh.accessToken) {
                    synchronizationPreferences!!.putString(
                        "AccessToken_" + Constants.USER_ID,
                        accessTokenRefresh.accessToken
                    )
                    accessToken = accessTokenRefresh.accessToken
                }

                synchronizationPreferences!!.putInt(
                    "SyncIntervalTime_" + Constants.USER_ID,
                    accessTokenRefresh.syncIntervalTime
                )

                objApiHelper = ApiHelper
                jsonData = getJsonDataForSourceDeviceId(
                    finalIdentifier,
                    releaseVersion,
                    softwareType
                )
                apiUrl = ApiHelper.ApiUrl.GET_DEVICE_ID_FOR_DEVICE
                // Logout is called after the device-id request but before its response is parsed,
                // so the session is closed even if parsing fails.
                val response = objApiHelper.makeAPiCall(jsonData, apiUrl, accessToken, this)

                objApiHelper = ApiHelper
                // Logs out with the token that was just used, which may be the refreshed one
                // rather than the one read from preferences.
                jsonData = getJsonDataForLogoutFromApi(accessToken)
                apiUrl = ApiHelper.ApiUrl.LOGOUT_FROM_API
                val logoutfrom = objApiHelper.makeAPiCall(jsonData, apiUrl, this)
                Log.i(TAG, "Generate DeviceID Response : " + logoutfrom)

                val jObject = JSONObject(response)

                // the device id comes back wrapped in one leading and one trailing character
                val deviceIdTmp: Any = jObject["deviceId"]
                // Assumes the value's string form has exactly one wrapper character at each end;
                // for a quoted value like "abc" (five characters) this keeps indices 1..3, giving
                // abc. A string shorter than two characters makes substring throw, which the catch
                // below turns into an empty result.
                deviceId =
                    deviceIdTmp.toString().substring(1, deviceIdTmp.toString().length - 1)
            } else if (accessTokenRefresh.userStatus != null && TextUtils.equals(
                    accessTokenRefresh.userStatus,
                    "DeviceNotVerified"
                )
            ) {
                log.debug("$TAG : " + "UpdateGuestUser:" + "USER_DEVICE_NOT_VERIFIED" + " - result: " + accessTokenRefresh.userStatus)
                return "0"
            }

        } catch (e: Exception) {
            log.error("getDeviceIdForDevice() - ", e)
        }

        return deviceId
    }

    private fun setDetails() {

        Constants.FIRST_NAME = validateUser.firstName
        Constants.LAST_NAME = validateUser.lastName
        updateConstantDOB("setDetails", validateUser.dob)
        Constants.Gender = validateUser.gender
        Constants.HeightCM = validateUser.heightCm
        Constants.HeightFeet = validateUser.heightFeet
        Constants.HeightInch = validateUser.heightInch
        Constants.EMAIL_ID = validateUser.email
        // Stores the password exactly as typed in the field, alongside the encrypted form sent by
        // the server.
        Constants.PASSWORD = etLogInPassword!!.text.toString()
        Constants.encryptedPassword = validateUser.encryptedPassword
        Constants.FINAL_IDENTIFIER = validateUser.finalIdentifier
        Constants.BiologicalGender = validateUser.biologicalGender

        // When the user details carry no settings, the locally stored settings, glucose settings
        // and activity sensor settings all replace whatever the details held, even if the glucose
        // or activity parts were present.
        if (validateUser?.settings == null) {
            // no settings in the user details, fall back to the locally stored ones
            validateUser.Settings = settingsDataHelper.getCurrentUserSettings(Constants.USER_ID)
            setUserSettings(validateUser.Settings)
            validateUser.GlucoseSettings = settingsDataHelper.glucoseSettingsForUser
            setGlucoseSettings(validateUser.GlucoseSettings)
            validateUser.ActivitySensorSettings = settingsDataHelper.getActivitySensorSettingsForUser(Constants.USER_ID)
            setActivitySensorSettings(validateUser.ActivitySensorSettings)
        }
        // From here on the settings objects must be non-null. The fallback above only runs when
        // settings were missing, so glucose or activity settings that are missing on their own are
        // not filled in.
        Constants.LANGUAGE = validateUser.settings.language

        Constants.METRIC_FORMAT = validateUser.settings.metricFormat


        com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT = validateUser.settings.dateFormat


        // Runs after DATE_FORMAT is assigned so the formatter is rebuilt from the new format.
        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.updateDateFormatter()
        com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = validateUser.settings.timeFormat

        //Glucose Settings
        Constants.TargetStartValue_mgdl = java.lang.Float.valueOf(
            validateUser.glucoseSettings.targetStartValue_mgdl
        )
        Constants.TargetEndValue_mgdl = java.lang.Float.valueOf(
            validateUser.glucoseSettings.targetEndValue_mgdl
        )
        Constants.TargetStartValue_mmol = java.lang.Float.valueOf(
            validateUser.glucoseSettings.targetStartValue_mmol
        )
        Constants.TargetEndValue_mmol = java.lang.Float.valueOf(
            validateUser.glucoseSettings.targetEndValue_mmol
        )

        Constants.DisplayUnit = validateUser.glucoseSettings.displayUnit

        //Activity Tracker Settings
        Constants.currentUserActivitySensorSettings.goalSteps = validateUser.activitySensorSettings.goalSteps

        Constants.currentUserActivitySensorSettings.goalSleep = validateUser.activitySensorSettings.goalSleep

        Constants.currentUserActivitySensorSettings.goal = validateUser.activitySensorSettings.goal
    }

    private fun setUpdatesiteUserDetails() {
        Constants.FIRST_NAME = validateUser.firstName
        Constants.LAST_NAME = validateUser.lastName
        Constants.EMAIL_ID = validateUser.email
        Constants.PASSWORD = etLogInPassword!!.text.toString()
        Constants.KEY_IDENTIFIER = validateUser.keyIdentifier
    }

    companion object {
        /**
         * lateinit with no assignment in this class; any log line above that reads TAG before it
         * is set throws UninitializedPropertyAccessException, and inside the try block that ends
         * in the catch.
         */
        private lateinit var TAG: String
    }

}
