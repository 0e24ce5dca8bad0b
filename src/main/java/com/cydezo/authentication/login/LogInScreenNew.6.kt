package com.cydezo.authentication.login

import android.content.ContentValues
import android.content.SharedPreferences
import android.database.Cursor
import android.view.View
import com.obbetia.connect.healthmanager.core.json.AccessToken
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings
import com.obbetia.connect.healthmanager.core.json.GetValidateUserDetails
import com.obbetia.connect.healthmanager.core.json.WeightSettings
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.SHCSecurePreferences
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.cydezo.application.ApplicationMgmt
import com.cydezo.common.utility.Utilities
import com.cydezo.deviceClass.dashboard.BaseActivity
import net.zetetic.database.sqlcipher.SQLiteDatabase
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LogInScreenNew : BaseActivity(), View.OnClickListener {

    private val log: Logger = LoggerFactory.getLogger(LogInScreenNew::class.java)

    private var isGDPRAcceptedByUser = 0

    private lateinit var validateUser: GetValidateUserDetails
    private lateinit var settingsDataHelper: SettingsDataHelper
    private var sharedPreferences: SharedPreferences? = null
    private var userDataHelper: UserDataHelper? = null
    private var synchronizationPreferences: SHCSecurePreferences? = null

    private fun getGlucoseSettingsContentValues(): ContentValues {
        val contentValues = ContentValues()
        contentValues.put("UserId", Constants.USER_ID)
        contentValues.put("DisplayUnit", validateUser.glucoseSettings.displayUnit)
        contentValues.put(
            "TargetStartValue_mmol",
            validateUser.glucoseSettings.targetStartValue_mmol
        )
        contentValues.put("TargetEndValue_mmol", validateUser.glucoseSettings.targetEndValue_mmol)
        contentValues.put(
            "TargetStartValue_mgdl",
            validateUser.glucoseSettings.targetStartValue_mgdl
        )
        contentValues.put("TargetEndValue_mgdl", validateUser.glucoseSettings.targetEndValue_mgdl)
        contentValues.put("CreatedDate", validateUser.globalTime)
        contentValues.put("Revision", validateUser.glucoseSettings.revision)
        contentValues.put("IsDeleted", validateUser.glucoseSettings.isDeleted)
        contentValues.put("IsNewRecord", validateUser.glucoseSettings.isNewRecord)
        contentValues.put("GlobalTime", validateUser.globalTime)
        // This second put overwrites the value from the server on the line above, so every glucose
        // settings row inserted here is marked as a new record.
        contentValues.put("IsNewRecord", true)
        contentValues.put("Source", validateUser.glucoseSettings.source)

        return contentValues
    }

    private fun deleteUserDetails() {
        userDataHelper!!.deleteUser(Constants.USER_ID, this)
        // Per-user preference keys are suffixed with the UserId, so they are removed before
        // USER_ID is reset to 0 below.
        synchronizationPreferences!!.removeValue("AccessToken_" + Constants.USER_ID)
        synchronizationPreferences!!.removeValue("SyncIntervalTime_" + Constants.USER_ID)

        AccessToken().setPdfExportStatisticsDate(this)
        // Resets the global session state so no previous user's identity, height, gender or device
        // configuration carries over.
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
        /* Delete the BM75 Device Configuration */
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
        // Left as an empty settings object rather than null, so later readers of the current
        // user's activity sensor settings get defaults.
        Constants.currentUserActivitySensorSettings = ActivitySensorSettings()
    }

    fun manageHistory(): Long {
        // Stays 0 when the user is a guest without cloud, so callers get 0 when nothing was
        // queued; insert returns -1 on failure.
        var result = 0
        // Queues the full User row for upload whenever the account is cloud-based or not a guest.
        if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
            // Get user Data
            val sb = StringBuilder()
            sb.append("Select * from User Where UserId=")
            sb.append(Constants.USER_ID)
            var objDB = DatabaseManager.getInstance().openDatabase()
            val cursor = objDB.rawQuery(sb.toString(), null)
            var strRecordData = CommonDataHelper.getJSONString(
                this@LogInScreenNew,
                cursor,
                "DOB@DATE@" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),
                "CreatedDate@DATE@" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),
                "UpdatedDate@DATE@" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),
                "DeviceId@String@"
            )

            val cv = ContentValues()
            cv.put("UserId", Constants.USER_ID)
            cv.put("TableName", "User")
            cv.put("RecordData", strRecordData)

            // The row lands in SynchronizationQueue as a JSON string tagged with table name
            // "User".
            result = objDB.insert("SynchronizationQueue", null, cv).toInt()
            cursor.close()
            // Pairs with openDatabase above; the cursor is closed first so nothing still reads
            // from it.
            DatabaseManager.getInstance().closeDatabase()
        }
        return result.toLong()
    }

    @Throws(Exception::class)
    fun insertLoginRespInDatabase(myDb: SQLiteDatabase) {
        myDb.insert("User", null, getUserContentValues())


        val sb = StringBuilder()
        sb.append("Select * from User Where FinalIdentifier=?")
        val cursor = myDb.rawQuery(sb.toString(), arrayOf(validateUser.finalIdentifier))
        // The row inserted just above is read back by FinalIdentifier to learn the UserId the
        // database generated; if no row matches, getInt on the empty cursor throws and the rest of
        // the login insert is skipped.
        cursor.moveToFirst()
        Constants.USER_ID = cursor.getInt(cursor.getColumnIndex("UserId"))
        cursor.close()

        /** Here we set userId so this method must be after login  */
        if (isGDPRAcceptedByUser == 1) manageHistory()

        myDb.insert("Settings", null, getSystemSettingContentValues())
        insertWeightSettings(validateUser.weightSettings)

        // Create the ActivitySensorSettings
        val activitySensorSettings = validateUser.activitySensorSettings

        insertActivitySensorSettings(activitySensorSettings)

        val arrDeviceClassSettings = validateUser.deviceClassDurationSetting
        var count = 0
        val length = arrDeviceClassSettings.size
        // One DeviceClassDurationSettings row is inserted per entry, using the entry's index to
        // build its values; an empty list inserts nothing.
        while (count < length) {
            myDb.insert(
                "DeviceClassDurationSettings",
                null,
                getDeviceClassSettingContentValues(count)
            )
            count++
        }

        myDb.insert("GlucoseSettings", null, getGlucoseSettingsContentValues())


        val queryLastLoggedInUser =
            "Select * from User where UserId=" + Constants.USER_ID
        val cursorLastLoggedInUser: Cursor =
            myDb.rawQuery(queryLastLoggedInUser, null)

        // Marks the newly logged-in user as the last active one, then the statement after the
        // close clears the flag on every other user so exactly one stays flagged.
        if (cursorLastLoggedInUser != null && cursorLastLoggedInUser.count > 0) if (cursorLastLoggedInUser.moveToFirst()) {
            val cv = ContentValues()
            cv.put("IsLastActive", true)
            myDb.update("User", cv, "UserId=" + Constants.USER_ID, null)
        }
        cursorLastLoggedInUser.close()
        myDb.execSQL("Update User set IsLastActive=0 where UserId <>" + Constants.USER_ID)
        // The database is released before the sync history and sync settings inserts, which run
        // through their own helpers.
        DatabaseManager.getInstance().closeDatabase()

        insertSyncRecordHistory()

        insertUserSyncSettings()

        log.error("Insert values in Database Finish")

        changeLocale()
        ApplicationMgmt.closeTabbedActivity()
        val sharedPref = sharedPreferences
        if (sharedPref != null) {
            val editor = sharedPref.edit()
            editor.putBoolean(
                "IsFreshLogin",
                true
            )
            // commit writes synchronously, so IsFreshLogin is stored before this method returns.
            editor.commit()
        }
        log.error("Login Finish")
    }

    private fun insertWeightSettings(weightSettings: WeightSettings?) {
        try {
            // A null weightSettings leaves the shared weight settings and the table untouched; any
            // failure inserting is logged and not rethrown.
            if (weightSettings != null) {
                // The shared current-user object is filled in place and then stored, so it ends up
                // holding the new user's values whether or not the insert succeeds.
                Constants.currentUserWeightSettings.userId = Constants.USER_ID
                Constants.currentUserWeightSettings.targetWeightKg = weightSettings.targetWeightKg
                Constants.currentUserWeightSettings.targetWeightLb = weightSettings.targetWeightLb
                Constants.currentUserWeightSettings.createdDate = weightSettings.createdDate
                Constants.currentUserWeightSettings.updatedDate = weightSettings.updatedDate
                Constants.currentUserWeightSettings.globalTime = weightSettings.globalTime
                Constants.currentUserWeightSettings.source = weightSettings.source
                Constants.currentUserWeightSettings.updatedSource = weightSettings.updatedSource

                settingsDataHelper.insertWeightSettingsForHC(Constants.currentUserWeightSettings)
            }
        } catch (ex: Exception) {
            log.error("${TAG}, insertWeightSettings : $ex")
        }
    }

    private fun sourceUpdateGuestToCloud(myDb: SQLiteDatabase) {
        try {
            val tableList: MutableList<String> = ArrayList()
            tableList.add("User")
            tableList.add("Settings")
            tableList.add("ASSettings")
            tableList.add("DeviceClassDurationSettings")
            tableList.add("Measurements")
            tableList.add("ScaleMeasurements")
            tableList.add("Medication")
            tableList.add("UserDevices")
            tableList.add("MeasurementMedicationRef")
            tableList.add("DeviceClientRelationship")
            tableList.add("ASMeasurementDetails")
            tableList.add("ASMeasurements")
            tableList.add("SleepMaster")
            tableList.add("WeightSettings")
            tableList.add("GlucoseSettings")

            // New source string is the app type and version followed by the device id; a null
            // device id is rendered as the text "null".
            val sourceAppTypeAndVersion =
                "${Constants.APP_TYPE_AND_VERSION}${Constants.APP_DEVICE_ID}"

            val cursor = myDb.query(
                "User", arrayOf<String>("Source"),
                "UserId=" + Constants.USER_ID, null, null, null, null
            )

            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()
                val strGuestSrc = cursor.getString(0)

                // Replace the stored source prefix with this app's source in every table
                val cutStr = strGuestSrc.substring(0, 11)
                var index = 0
                while (index < tableList.size) {
                    myDb.execSQL(
                        "Update " + tableList[index]
                                + " Set "
                                + "Source = replace(Source, ?, ?), "
                                + "UpdatedSource = replace(UpdatedSource, ?, ?) "
                                + "where UserId = " + Constants.USER_ID
                                + " And " + "(Source like ? || '%%' OR " + "UpdatedSource like ? || '%%')",
                        arrayOf<Any>(
                            cutStr, sourceAppTypeAndVersion,
                            cutStr, sourceAppTypeAndVersion,
                            cutStr, cutStr
                        )
                    )
                    index++
                }

                // DeviceClientDetails is updated without a UserId filter, so rows of every user
                // that start with the prefix are rewritten.
                myDb.execSQL(
                    "Update DeviceClientDetails Set "
                            + "Source = replace(Source, ?, ?),"
                            + " UpdatedSource = replace(UpdatedSource, ?, ?) "
                            + "where (Source like ? || '%%' OR UpdatedSource like ? || '%%')",
                    arrayOf<Any>(
                        cutStr, sourceAppTypeAndVersion,
                        cutStr, sourceAppTypeAndVersion,
                        cutStr, cutStr
                    )
                )

                // The cursor is closed only when it returned rows; an empty result skips both the
                // close and the sync steps below.
                cursor.close()

                insertSyncRecordHistory()
                insertUserSyncSettings()
                Utilities().createSyncQAfterGuestToCloud(this)
            }
        } catch (lException: Exception) {
            log.error(" " + TAG + " sourceUpdateGuestToCloud ", lException)
        }
    }

    companion object{
        /**
         * TAG is never assigned in this class, so reading it in the catch blocks throws
         * UninitializedPropertyAccessException unless it is set elsewhere first.
         */
        private lateinit var TAG: String
    }
}
