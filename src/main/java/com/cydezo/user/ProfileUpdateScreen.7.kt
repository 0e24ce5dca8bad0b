package com.cydezo.user

import android.content.ContentValues
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.view.View
import com.obbetia.connect.healthmanager.core.controls.OnDateCancelListener
import com.obbetia.connect.healthmanager.core.controls.OnDateSetListener
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.core.util.Utilities
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.cydezo.common.utility.Utility
import com.cydezo.common.utility.extendedControls.SHCStringPickerDialog
import com.cydezo.deviceClass.dashboard.BaseActivity
import java.util.Date
import kotlin.math.roundToInt
import org.slf4j.LoggerFactory

class ProfileUpdateScreen : BaseActivity(), View.OnClickListener, OnDateSetListener,
    OnDateCancelListener, SHCStringPickerDialog.DataSet {
    private var settingsDataHelper: SettingsDataHelper? = null

    private var isSetProfile = false
    private var isDeleteImageConfirmed = false
    private var isProfileInitialSet = false

    private var deviceLocale: String? = null


    private val log = LoggerFactory.getLogger(ProfileUpdateScreen::class.java)
    private val TAG = javaClass.simpleName

    /**
     * Inserts the default weight settings of the current user.
     * @return the id returned by the insert, or 0 on failure
     */

    private fun insertWeightSettingsForGuest(): Int {
        var userSettingsId = 0

        try {

            Constants.currentUserWeightSettings.setUserId(Constants.USER_ID)
            Constants.currentUserWeightSettings.setTargetWeightKg(0f)
            Constants.currentUserWeightSettings.setTargetWeightLb(0f)

            Constants.currentUserWeightSettings.setCreatedDate(
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dfymdthmsssDash!!.format(
                    Date()
                )
            )

            Constants.currentUserWeightSettings.setIsDeleted(false)

            // Any exception, including a null settingsDataHelper, is logged and the method returns
            // 0.
            userSettingsId =
                settingsDataHelper!!.insertWeightSettingsForHC(Constants.currentUserWeightSettings)

        } catch (e: Exception) {
            log.error(TAG, "insertWeightSettings : $e")
        }

        return userSettingsId
    }

    /**
     * Deletes the stored profile image if its deletion was confirmed,
     * and stores the new profile image if one was set
     */
    private fun setAndRemoveProfilePicture() {
        // The stored image is deleted only when a profile image had been set initially and its
        // deletion was confirmed. Deletion runs before storing, so a new image set at the same
        // time is not removed.
        if (isDeleteImageConfirmed && isProfileInitialSet) {
            deleteImageFromDb()
        }

        if (isSetProfile) {
            storeProfilePicture()
        }

    }

    /**
     * Inserts the system settings of the current user into the Settings table
     * @return the row id of the inserted settings
     */
    private fun insertSystemSettingDetails(): Int {
        val contentValues = ContentValues()
        val localDbConnection = DatabaseManager.getInstance().openDatabase()
        var totalCount = 0


        // Must run before the values below are read, because it sets TIME_FORMAT, METRIC_FORMAT,
        // LANGUAGE and FIRST_DAY_OF_WEEK from deviceLocale.
        setSystemSettingsConstants()
        //Update GLOBAL_TIME by current time of devices
        val date = Date()
        // GLOBAL_TIME gets the same instant as CreatedDate but is formatted with the flag set to
        // true, and insertGlucoseSettingsDetails later reuses this GLOBAL_TIME.
        Constants.GLOBAL_TIME = Constants.getDateFormatting(
            date,
            com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dF_YMDTHMSSS_DASH,
            true
        )

        // Reads the current highest SettingId. It is 0 when the table is empty, because MAX over
        // no rows is NULL and getInt reads NULL as 0. The value feeds the record number in Source.
        val cursor = localDbConnection.rawQuery("select max(SettingId) from Settings", null)

        if (cursor != null) {
            cursor.moveToFirst()
            totalCount = cursor.getInt(0)
        }
        cursor!!.close()

        // Source is built from the app type and version, the device id, the "SET" tag and a record
        // number derived from the highest existing id.
        val source: String =
            Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "SET" + Utilities.getRecordNumber(
                totalCount
            )

        contentValues.put("UserId", Constants.USER_ID)
        contentValues.put("DateFormat", com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT)
        contentValues.put("TimeFormat", com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT)
        contentValues.put("MetricFormat", Constants.METRIC_FORMAT)
        contentValues.put("Language", Constants.LANGUAGE)
        contentValues.put("FirstDayOfWeek", Constants.FIRST_DAY_OF_WEEK)
        contentValues.put("GlobalTime", Constants.GLOBAL_TIME)
        contentValues.put("Source", source)

        val manager: PackageManager = packageManager
        var packageInfo: PackageInfo?
        var version = ""
        // If the package lookup fails, the row is still inserted with an empty Version.
        try {
            packageInfo = manager.getPackageInfo(packageName, 0)
            version = "Version " + packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            log.error("$TAG$e")
        }

        contentValues.put("Version", version)
        contentValues.put(
            "CreatedDate",
            Constants.getDateFormatting(
                date,
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dF_YMDTHMSSS_DASH,
                false
            )
        )
        // SQLiteDatabase.insert returns −1 on failure, so callers get −1 here rather than 0.
        val userSettingsId = localDbConnection.insert("Settings", null, contentValues).toInt()

        DatabaseManager.getInstance().closeDatabase()
        return userSettingsId
    }

    /**
     * Sets the default system settings (time format, units, language,
     * first day of week) according to the device locale
     */
    private fun setSystemSettingsConstants() {
       // Comparisons ignore case. A null or unlisted locale falls through to the final else, which
       // uses the en-US defaults.
       if (deviceLocale.equals("en-US", true)) {

            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "12-hours"
            Constants.METRIC_FORMAT = "Imperial"
            Constants.LANGUAGE = "en-US" // In English
            Constants.FIRST_DAY_OF_WEEK = 0 // Sunday
        } else if (deviceLocale.equals("en-GB", true)) {

            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "12-hours"
            Constants.METRIC_FORMAT = "Imperial"
            Constants.LANGUAGE = "en-US"
            Constants.FIRST_DAY_OF_WEEK = 0
        } else if (deviceLocale.equals("de-DE", true)) {

            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "de-DE" // In German
            Constants.FIRST_DAY_OF_WEEK = 1 // Monday
        } else if (deviceLocale.equals("fr-FR", true)) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "fr-FR" // In French
            Constants.FIRST_DAY_OF_WEEK = 1 //Monday
        } else if (deviceLocale.equals("es-ES", true)) {

            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "es-ES" // In Spanish
            Constants.FIRST_DAY_OF_WEEK = 1 // Monday
        } else if (deviceLocale.equals("it-IT", true)) {

            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "it-IT" // In Italian
            Constants.FIRST_DAY_OF_WEEK = 1 // Monday
        } else if (deviceLocale.equals("nl-NL", true)) {

            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "nl-NL" // In Dutch
            Constants.FIRST_DAY_OF_WEEK = 1 // Monday
        } else if (deviceLocale.equals("sv-SE", true)) {

            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "sv-SE" // In Swedish
            Constants.FIRST_DAY_OF_WEEK = 1 // Monday
        } else if (deviceLocale.equals("pl-PL", true)) {

            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "pl-PL" // In Polish
            Constants.FIRST_DAY_OF_WEEK = 1 // Monday
        } else if (deviceLocale.equals("pt-PT", true)) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "pt-PT" // In Portuguese
            Constants.FIRST_DAY_OF_WEEK = 0 // Sunday
        } else if (deviceLocale.equals("el-GR", true)) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "12-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "el-GR" //In Greek
            Constants.FIRST_DAY_OF_WEEK = 1 // 1 = Monday
        } else if (deviceLocale.equals("da-DK", true)) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "da-DK" //In Danish
            Constants.FIRST_DAY_OF_WEEK = 1 // 1 = Monday
        } else if (deviceLocale.equals("fi-FI", true)) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "fi-FI" //In Finnish
            Constants.FIRST_DAY_OF_WEEK = 1 // 1 = Monday
        } else if (deviceLocale.equals("cs-CZ", true)) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "cs-CZ" //In Czech
            Constants.FIRST_DAY_OF_WEEK = 1 // 1 = Monday
        } else if (deviceLocale.equals("sl-SI", true)) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "sl-SI" //In Slovenian
            Constants.FIRST_DAY_OF_WEEK = 1 // 1 = Monday
        } else if (deviceLocale.equals("hu-HU", true)) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "hu-HU" //In Hungarian
            Constants.FIRST_DAY_OF_WEEK = 1 // 1 = Monday
        } else if (deviceLocale.equals("ro-RO", true)) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "ro-RO" //In Romanian
            Constants.FIRST_DAY_OF_WEEK = 1 // 1 = Monday
        } else if (deviceLocale.equals("sk-SK", true)) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "sk-SK" //In Slovak
            Constants.FIRST_DAY_OF_WEEK = 1 // 1 = Monday
        } else if (deviceLocale.equals("bg-BG", true)) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "bg-BG" //In Bulgarian
            Constants.FIRST_DAY_OF_WEEK = 1 // 1 = Monday
        } else if (deviceLocale.equals("hr-HR", true)) {
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "24-hours"
            Constants.METRIC_FORMAT = "Metric"
            Constants.LANGUAGE = "hr-HR" //In Croatian
            Constants.FIRST_DAY_OF_WEEK = 1 // 1 = Monday
        } else {
            Constants.LANGUAGE = "en-US"
            Constants.METRIC_FORMAT = "Imperial"
            Constants.FIRST_DAY_OF_WEEK = 0
            com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = "12-hours"
        }

    }


    /**
     * insert glucoseSettingsDetails  details
     */
    private fun insertGlucoseSettingsDetails(): Int {
        val localDbConnection = DatabaseManager.getInstance().openDatabase()
        val contentValues = ContentValues()
        // These defaults overwrite the global glucose constants before they are written, so the
        // in-memory values match the inserted row.
        Constants.DisplayUnit = "mg_dL"
        Constants.TargetStartValue_mmol = 6.0f
        Constants.TargetEndValue_mmol = 8.8f
        Constants.TargetStartValue_mgdl = 110.0f
        Constants.TargetEndValue_mgdl = 160.0f
        val cursor = localDbConnection.rawQuery(
            "select max(GlucoseSettingId) from GlucoseSettings",
            null
        )
        var totalCount = 0
        if (cursor != null) {
            cursor.moveToFirst()
            totalCount = cursor.getInt(0)
        }
        cursor!!.close()
        val source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "GLS" + Utilities.getRecordNumber(totalCount)
        contentValues.put("UserId", Constants.USER_ID)
        contentValues.put("DisplayUnit", Constants.DisplayUnit)
        contentValues.put("TargetStartValue_mmol", Constants.TargetStartValue_mmol)
        contentValues.put("TargetEndValue_mmol", Constants.TargetEndValue_mmol)
        contentValues.put("TargetStartValue_mgdl", Constants.TargetStartValue_mgdl)
        contentValues.put("TargetEndValue_mgdl", Constants.TargetEndValue_mgdl)
        contentValues.put("isDeleted", false)
        // Depends on GLOBAL_TIME having been set beforehand, as insertSystemSettingDetails does.
        contentValues.put("GlobalTime", Constants.GLOBAL_TIME)
        contentValues.put("Source", source)
        contentValues.put(
            "CreatedDate",
            Constants.getDateFormatting(
                Date(),
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dF_YMDTHMSSS_DASH,
                false
            )
        )
        // Returns −1 if the insert fails.
        val userSettingsId = localDbConnection.insert("GlucoseSettings", null, contentValues).toInt()
        DatabaseManager.getInstance().closeDatabase()
        return userSettingsId
    }

    private fun updateLanguage(language: String) {
        val localDbConnection = DatabaseManager.getInstance().openDatabase()
        val userSettingsCursor =
            localDbConnection.rawQuery("Select * from Settings Where UserId=${Constants.USER_ID}", null)
        val date = Date()
        // Uses the non-short-circuit `and`, so moveToFirst runs even when the count is zero; the
        // update happens only when a row exists and the cursor could be positioned on it.
        if ((userSettingsCursor!!.count != 0) and userSettingsCursor.moveToFirst()) {
            // Source is expected to contain "SET". Without it, indexOf returns −1 and substring
            // throws, so this only works on rows created by insertSystemSettingDetails.
            val oldSourceValue = userSettingsCursor.getString(userSettingsCursor.getColumnIndex("Source"))
            // The old app/device prefix is swapped for the current one, while the "SET" tag and
            // record number are kept.
            val updatedSource =
                Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + oldSourceValue
                    .substring(oldSourceValue.indexOf("SET", 0, false), oldSourceValue.length)
            val contentValues = ContentValues()
            contentValues.put("Language", language)
            contentValues.put(
                "UpdatedDate",
                Constants.getDateFormatting(
                    date,
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dF_YMDTHMSSS_DASH,
                    false
                )
            )
            contentValues.put(
                "GlobalTime",
                Constants.getDateFormatting(
                    date,
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dF_YMDTHMSSS_DASH,
                    true
                )
            )
            contentValues.put("UpdatedSource", updatedSource)
            localDbConnection.update("Settings", contentValues, "UserId=${Constants.USER_ID}", null)
        }
        // The in-memory language changes even when no Settings row exists for the user.
        Constants.LANGUAGE = language
        userSettingsCursor.close()
        DatabaseManager.getInstance().closeDatabase()

        /**
         * Manage language sync
         */
        languageManageHistory()
    }

    private fun languageManageHistory() {
        // A sync record is queued for cloud mode or for any non-guest user; a local guest gets no
        // queue entry.
        if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
            val localDbConnection = DatabaseManager.getInstance().openDatabase()
            val userSettingsCursor =
                localDbConnection.rawQuery("Select * from Settings Where UserId=${Constants.USER_ID}", null)

            // The whole Settings row set of the user is serialised into the queue record, not just
            // the changed language.
            val jsonString = Utility.getJSONString(this@ProfileUpdateScreen, userSettingsCursor)
            val contentValues = ContentValues()
            contentValues.put("UserId", Constants.USER_ID)
            contentValues.put("TableName", "Settings")
            contentValues.put("RecordData", jsonString)
            localDbConnection.insert("SynchronizationQueue", null, contentValues)

            userSettingsCursor!!.close()
            DatabaseManager.getInstance().closeDatabase()
        }

    }

    /**
     * Inserts the default activity sensor settings of the current user.
     * @return the id returned by the insert, or 0 on failure
     */

    private fun insertActivitySensorSettingsForGuest(): Int {
        var userSettingId = 0

        try {

            Constants.currentUserActivitySensorSettings.setUserId(Constants.USER_ID)
            Constants.currentUserActivitySensorSettings.setGoalSteps(10000)

            // The walking stride is 40% of the stored height, rounded to whole centimetres; for
            // example 175 cm gives 70 cm.
            val strideWalkCM = (Constants.HeightCM * 0.4f).roundToInt()
            Constants.currentUserActivitySensorSettings.setStrideWalkCM(strideWalkCM)

            //convert cm to inches
            val cm2Ft: Double = Constants.currentUserActivitySensorSettings.strideWalkCM * 0.3937008
            //round to whole inches
            val roundCM2Ft = cm2Ft.roundToInt()
            //convert inches to feet
            val roundFeet = roundCM2Ft / 12f

            // Truncating 28 / 12 = 2.33 gives 2 feet; the next statement turns the leftover 0.33
            // feet back into 4 inches, so feet and inches always add up to the rounded inch value.
            val feet = roundFeet.toInt()
            Constants.currentUserActivitySensorSettings.setStrideWalkFt(feet)
            Constants.currentUserActivitySensorSettings
                .setStrideWalkInch(((roundFeet - Constants.currentUserActivitySensorSettings.strideWalkFt) * 12).roundToInt())

            // The running stride uses fixed defaults, 75 cm or 2 ft 6 in, and does not depend on
            // height.
            Constants.currentUserActivitySensorSettings.setStrideRunCM(75)
            Constants.currentUserActivitySensorSettings.setStrideRunFt(2)
            Constants.currentUserActivitySensorSettings.setStrideRunInch(6)

            Constants.currentUserActivitySensorSettings.setGoalUnit(Enumeration.GoalUnit.Steps.value)
            Constants.currentUserActivitySensorSettings.goal = 0

            // 480 minutes, which is 8 hours of sleep.
            Constants.currentUserActivitySensorSettings.setGoalSleep(480)
            Constants.currentUserActivitySensorSettings.setAlarmStatus(false)

            Constants.currentUserActivitySensorSettings.setAlarmHour(8)
            Constants.currentUserActivitySensorSettings.setAlarmMinute(0)


            Constants.currentUserActivitySensorSettings.macAddress = ""

            Constants.currentUserActivitySensorSettings.setOver100PctGoal(true)

            Constants.currentUserActivitySensorSettings.setWeightKg(70F)
            Constants.currentUserActivitySensorSettings.setWeightPound(
                Utilities.convertKgToPound(
                    Constants.currentUserActivitySensorSettings.weightKg,
                    true
                ).toFloat()
            )

            // Computed from the 70 kg weight set just above as 70 × 693 − 4500 = 44010, so
            // weightKg must be assigned before this line.
            Constants.currentUserActivitySensorSettings
                .setCalorieBurnedPerStep(
                    Constants.currentUserActivitySensorSettings.weightKg * 693 - 4500
                )

            // Stays 0 if calculateBMR throws, so the settings are still inserted with a BMR of 0
            // instead of aborting the whole insert.
            var bmr = 0

            try {
                bmr = Utilities.calculateBMR(Constants.currentUserActivitySensorSettings.weightKg)
            } catch (e: Exception) {
                log.error("$TAG" + "insertActivitySensorSettingsForGuest" + e)
            }

            Constants.currentUserActivitySensorSettings.setCreatedDate(
                Constants.getDateFormatting(
                    Date(),
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dF_YMDTHMSSS_DASH,
                    false
                )
            )

            Constants.currentUserActivitySensorSettings.setBMR(bmr)

            // Keeps only the remainder of (calories per step × goal steps) after division by 100,
            // scaled by 100 and truncated. Example: 44010 × 10000 = 440100000, whose remainder mod
            // 100 is 0, so the goal becomes 0 here; other weights or step goals give values from 0
            // to 9999.
            Constants.currentUserActivitySensorSettings.setCalorieGoal(
                (((Constants.currentUserActivitySensorSettings.calorieBurnedPerStep
                    .times(Constants.currentUserActivitySensorSettings.getGoalSteps())) % 100f) * 100).toInt()
            )

            userSettingId =
                settingsDataHelper!!.insertASSettingsForHC(Constants.currentUserActivitySensorSettings)

        } catch (e: Exception) {
            log.error("$TAG" + "insertActivitySensorSettingsForGuest" + e)
        }

        return userSettingId

    }

}
