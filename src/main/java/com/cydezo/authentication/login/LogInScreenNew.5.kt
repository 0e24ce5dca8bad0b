package com.cydezo.authentication.login

import android.content.ContentValues
import android.content.pm.PackageManager
import android.util.Log
import android.view.View
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings
import com.obbetia.connect.healthmanager.core.json.DeviceClassDurationSetting
import com.obbetia.connect.healthmanager.core.json.GetValidateUserDetails
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import com.cydezo.common.utility.Utilities
import com.cydezo.deviceClass.dashboard.BaseActivity
import java.util.Date
import org.slf4j.LoggerFactory

class LogInScreenNew : BaseActivity(), View.OnClickListener
{

    companion object {
        private val TAG = Utilities.createTag(Logging.RELEASE_LEVEL, "LogInScreenNew: ")
    }


    private lateinit var validateUser: GetValidateUserDetails
    private lateinit var settingsDataHelper: SettingsDataHelper
    private val log = LoggerFactory.getLogger(LogInScreenNew::class.java)
    private var isGDPRAcceptedByUser:Int = 0


    private fun getUserContentValues(): ContentValues
    {
        // Has the side effect of setting the shared encrypted password before any parsing, so it
        // is set even if a parse below throws.
        Constants.encryptedPassword=validateUser.encryptedPassword
        val userContentValues = ContentValues()
        // Throws if dob or globalTime does not match the dfymdthmssDash pattern, and the !! throws
        // if the formatter is null; there is no catch in this method.
        val date= FORMATTER_HELPER.dfymdthmssDash!!.parse(validateUser.dob) as Date
        val createdDate= FORMATTER_HELPER.dfymdthmssDash!!.parse(validateUser.globalTime) as Date
        userContentValues.put("FirstName", validateUser.firstName)
        userContentValues.put("LastName", validateUser.lastName)
        userContentValues.put("Gender", validateUser.gender)
        // Dates are stored as epoch milliseconds converted to Double.
        userContentValues.put("DOB", date.time.toDouble())
        userContentValues.put("HeightCM", validateUser.heightCm)
        userContentValues.put("HeightFeet", validateUser.heightFeet)
        userContentValues.put("HeightInch", validateUser.heightInch)
        userContentValues.put("EMailId", validateUser.email)
        userContentValues.put("Password", validateUser.encryptedPassword)
        userContentValues.put("IsEmailVerified", validateUser.isEmailVerified)
        userContentValues.put("isDoubleOptInNewsletter", validateUser.isDoubleOptInNewsletter)
        userContentValues.put("BiologicalGender", validateUser.biologicalGender)
        // If accepted now set new GDPR details, else take them from the web service
        if(isGDPRAcceptedByUser==1)
        {
            // Uses the current device time as the acceptance time, not a time from the web
            // service.
            val date=Date()
            userContentValues.put("GDPRAcceptedDateTime", UserDataHelper.getGDPRUTCFormatValue(date))
            userContentValues.put("GDPRAcceptedPlatform", "ANDROID")
            // Value to be set 1
            userContentValues.put("IsGDPRAccepted", isGDPRAcceptedByUser)
            userContentValues.put("GlobalTime", Constants.getDateFormatting(date, FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true))
        }
        else
        {
            userContentValues.put("GDPRAcceptedDateTime", UserDataHelper.getGDPRUTCFormatValue(validateUser.gdprAcceptedDateTime))
            userContentValues.put("GDPRAcceptedPlatform", validateUser.gdprAcceptedPlatform)
            userContentValues.put("IsGDPRAccepted", validateUser.isGDPRAccepted)
            userContentValues.put("GlobalTime", validateUser.globalTime.toString())
        }
        userContentValues.put("CreatedDate", createdDate.time.toDouble())
        // A user stored at login is always marked as a new record with the tutorial shown.
        userContentValues.put("ShowTutorial", true)
        userContentValues.put("IsNewRecord", true)
        userContentValues.put("IsGuestUser",Constants.IS_GUEST)
        // GlobalTime was already put in both branches above; this second put overwrites it, so the
        // stored value is always the web service's globalTime, even when GDPR is accepted now.
        userContentValues.put("GlobalTime", validateUser.globalTime.toString())
        userContentValues.put("FinalIdentifier", validateUser.finalIdentifier)
        userContentValues.put("DeviceId", Constants.APP_DEVICE_ID)
        userContentValues.put("Source",validateUser.source)
        return userContentValues
    }


    private fun getSystemSettingContentValues(): ContentValues
    {
        val systemSettingContentValues = ContentValues()
        systemSettingContentValues.put("UserId", Constants.USER_ID)
        systemSettingContentValues.put("DateFormat",validateUser.settings.dateFormat)
        systemSettingContentValues.put("TimeFormat",validateUser.settings.timeFormat)
        systemSettingContentValues.put("MetricFormat", validateUser.settings.metricFormat)
        systemSettingContentValues.put("Language", validateUser.settings.language)
        systemSettingContentValues.put("Version", validateUser.settings.version)
        systemSettingContentValues.put("FirstDayOfWeek",Constants.FIRST_DAY_OF_WEEK)
        systemSettingContentValues.put("GlobalTime", validateUser.settings.globalTime)
        // Created Date
        systemSettingContentValues.put("CreatedDate",validateUser.globalTime)
        systemSettingContentValues.put("UpdatedDate", validateUser.settings.updatedDate)
        systemSettingContentValues.put("Revision", validateUser.settings.revision)
        systemSettingContentValues.put("DeletedDate", validateUser.settings.deletedDate)
        systemSettingContentValues.put("IsDeleted", validateUser.settings.isDeleted)
        systemSettingContentValues.put("IsNewRecord", validateUser.settings.isNewRecord)
        systemSettingContentValues.put("Source", validateUser.settings.source)
        // Get App Version
        var appVersion: String? = ""
        val pm = packageManager
        try {
            // Flags 0 requests only the basic package info, which is enough to read versionName.
            val pInfo = pm.getPackageInfo(packageName, 0)
            appVersion = "Version " + pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            log.error(TAG + "systemSettingContentValues" + e)
        }
        // Overwrites the "Version" put from the settings above, so the stored version is always
        // the app's own version string, or "" if the package lookup fails.
        systemSettingContentValues.put("Version", appVersion)
        return systemSettingContentValues
    }


    private fun insertActivitySensorSettings(asSettings: ActivitySensorSettings)
    {
        try
        {
            Constants.currentUserActivitySensorSettings.userId = Constants.USER_ID
            // Goal Steps
            Constants.currentUserActivitySensorSettings.goalSteps = asSettings.goalSteps
            // Stride walk Cm
            Constants.currentUserActivitySensorSettings.strideWalkCM = asSettings.strideWalkCM
            // Stride walk feet
            Constants.currentUserActivitySensorSettings.strideWalkFt = asSettings.strideWalkFt
            // Stride walk inch
            Constants.currentUserActivitySensorSettings.strideWalkInch = asSettings.strideWalkInch
            // Stride run cm
            Constants.currentUserActivitySensorSettings.strideRunCM = asSettings.strideRunCM
            // Stride run feet
            Constants.currentUserActivitySensorSettings.strideRunFt = asSettings.strideRunFt
            // Stride run inch
            Constants.currentUserActivitySensorSettings.strideRunInch = asSettings.strideRunInch
            // Goal Unit
            Constants.currentUserActivitySensorSettings.goalUnit = asSettings.goalUnit
            // Goal
            Constants.currentUserActivitySensorSettings.goal = 0
            // goalSleep
            Constants.currentUserActivitySensorSettings.goalSleep = asSettings.goalSleep
            // Alarm status
            Constants.currentUserActivitySensorSettings.alarmStatus = asSettings.alarmStatus
            // Alarm hour
            Constants.currentUserActivitySensorSettings.alarmHour = asSettings.alarmHour
            // Alarm minute
            Constants.currentUserActivitySensorSettings.alarmMinute = asSettings.alarmMinute
            // Mac address
            Constants.currentUserActivitySensorSettings.macAddress = asSettings.macAddress
            // Over100pctGoal
            Constants.currentUserActivitySensorSettings.over100PctGoal = asSettings.over100PctGoal
            // weightKG
            Constants.currentUserActivitySensorSettings.weightKg = asSettings.weightKg
            // weightPound
            Constants.currentUserActivitySensorSettings.weightPound = asSettings.weightPound
            // CaloriesBurnedPerStep
            Constants.currentUserActivitySensorSettings.calorieBurnedPerStep = (693 * Constants.currentUserActivitySensorSettings.weightKg) - 4500
            // bmr calories
            var calorieConsumedBasedOnBodyMetabolism = 0
            // The inner catch keeps bmr at 0 when calculateBMR throws, so the remaining fields are
            // still copied and the insert still runs.
            try
            {
                calorieConsumedBasedOnBodyMetabolism = com.obbetia.connect.healthmanager.core.util.Utilities.calculateBMR( Constants.currentUserActivitySensorSettings.weightKg)
            }
            catch (e: Exception)
            {
                log.error(TAG + "insertActivitySensorSettings" + e)
            }
            //Created date
            Constants.currentUserActivitySensorSettings.createdDate = asSettings.createdDate
            // Updated Date
            Constants.currentUserActivitySensorSettings.updatedDate = asSettings.createdDate
            // Global time
            Constants.currentUserActivitySensorSettings.globalTime =asSettings.globalTime
            // Source
            Constants.currentUserActivitySensorSettings.source = asSettings.source
            Constants.currentUserActivitySensorSettings.updatedSource = asSettings.updatedSource
            Constants.currentUserActivitySensorSettings.bmr = calorieConsumedBasedOnBodyMetabolism
            Constants.currentUserActivitySensorSettings.calorieGoal = asSettings.calorieGoal
            // The shared Constants.currentUserActivitySensorSettings object is both filled and
            // inserted, so the in-memory values stay as the current user's settings after the
            // insert.
            settingsDataHelper.insertASSettingsForHC(Constants.currentUserActivitySensorSettings)
        }
        catch (e: Exception)
        {
            Log.d(TAG, "insertActivitySensorSettings : $e")
            log.error(TAG + "insertActivitySensorSettings" + e)
        }
    }



    // i must be a valid index into deviceClassDurationSetting, otherwise get(i) throws.
    private fun getDeviceClassSettingContentValues(i: Int): ContentValues
    {
        val deviceClassSettingContentValues = ContentValues()
        deviceClassSettingContentValues.put("UserId", Constants.USER_ID)
        // Each element is cast to DeviceClassDurationSetting; a different element type throws
        // ClassCastException.
        deviceClassSettingContentValues.put("DeviceClassId",(validateUser.deviceClassDurationSetting.get(i) as DeviceClassDurationSetting).deviceClassId)
        deviceClassSettingContentValues.put("Duration", (validateUser.deviceClassDurationSetting.get(i) as DeviceClassDurationSetting).duration)
        deviceClassSettingContentValues.put("StartTime", (validateUser.deviceClassDurationSetting.get(i) as DeviceClassDurationSetting).startTime)
        deviceClassSettingContentValues.put("EndTime", (validateUser.deviceClassDurationSetting.get(i) as DeviceClassDurationSetting).endTime)
        // Created Date
        deviceClassSettingContentValues.put("CreatedDate", validateUser.globalTime)
        deviceClassSettingContentValues.put("UpdatedDate", (validateUser.deviceClassDurationSetting.get(i) as DeviceClassDurationSetting).updatedDate)
        // Revision comes from the user record, not from the device class entry.
        deviceClassSettingContentValues.put("Revision", validateUser.revision)
        deviceClassSettingContentValues.put("DeletedDate", (validateUser.deviceClassDurationSetting.get(i) as DeviceClassDurationSetting).deletedDate)
        deviceClassSettingContentValues.put("GlobalTime", (validateUser.deviceClassDurationSetting.get(i) as DeviceClassDurationSetting).globalTime)
        deviceClassSettingContentValues.put("Source", (validateUser.deviceClassDurationSetting.get(i) as DeviceClassDurationSetting).source)
        return deviceClassSettingContentValues
    }

}
