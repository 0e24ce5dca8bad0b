package com.cydezo.authentication.login

import android.content.ContentValues
import android.database.Cursor
import android.util.Log
import android.view.View
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings
import com.obbetia.connect.healthmanager.core.json.PostCreateNewUserDetails
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.cydezo.deviceClass.dashboard.BaseActivity
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LogInScreenNew : BaseActivity(), View.OnClickListener {
    private val log: Logger = LoggerFactory.getLogger(LogInScreenNew::class.java)
    companion object{
        // lateinit with no assignment in this class; reading TAG before it is set throws
        // UninitializedPropertyAccessException, including inside the catch block.
        private lateinit var TAG: String
    }

    private var newUserDetails: PostCreateNewUserDetails? = null

    private fun getUpdatedSystemSettingsCV(): ContentValues {
        //System Settings
        val db = DatabaseManager.getInstance().openDatabase()
        val cursor =
            db.rawQuery("Select * From Settings where UserId=" + Constants.USER_ID, null)

        val cv = ContentValues()
        // Returns empty ContentValues when the user has no Settings row; the row itself is only
        // checked for existence, no column is read from it, so the values come wholly from
        // newUserDetails.
        if (cursor.count != 0) {
            if (cursor.moveToFirst()) {
                // newUserDetails must be set before this runs; every field below uses !! and
                // throws if it is still null.
                cv.put("UserId", Constants.USER_ID)
                cv.put("DateFormat", newUserDetails!!.settings.dateFormat)
                cv.put("TimeFormat", newUserDetails!!.settings.timeFormat)
                cv.put("MetricFormat", newUserDetails!!.settings.metricFormat)
                cv.put("Language", newUserDetails!!.settings.language)
                cv.put("Version", newUserDetails!!.settings.version)
                // FirstDayOfWeek is taken from the local constant, not from the downloaded
                // settings, so the server value is never applied here.
                cv.put("FirstDayOfWeek", Constants.FIRST_DAY_OF_WEEK)
                cv.put("GlobalTime", newUserDetails!!.settings.globalTime)
                cv.put("CreatedDate", newUserDetails!!.settings.createdDate)
                cv.put("UpdatedDate", newUserDetails!!.settings.updatedDate)
                cv.put("Revision", newUserDetails!!.settings.revision)
                cv.put("DeletedDate", newUserDetails!!.settings.deletedDate)
                cv.put("IsDeleted", newUserDetails!!.settings.isDeleted)
                cv.put("IsNewRecord", newUserDetails!!.settings.isNewRecord)
                cv.put("Source", newUserDetails!!.settings.source)
                // Side effect: the global language is switched only when a Settings row exists, so
                // a user without one keeps the previous Constants.LANGUAGE.
                Constants.LANGUAGE = newUserDetails!!.settings.language
            }
        }
        cursor.close()
        DatabaseManager.getInstance().closeDatabase()
        return cv
    }


    private fun getUpdatedGlucoseSettingsCV(): ContentValues {
        //Glucose Settings
        val db2 = DatabaseManager.getInstance().openDatabase()
        val cursor2 = db2.rawQuery(
            "Select * From GlucoseSettings where UserId=" + Constants.USER_ID,
            null
        )
        val cv2 = ContentValues()
        // Like the system settings, this yields empty ContentValues when no GlucoseSettings row
        // exists for the user.
        if (cursor2.count != 0) {
            if (cursor2.moveToFirst()) {
                cv2.put("UserId", Constants.USER_ID)
                cv2.put("DisplayUnit", newUserDetails!!.glucoseSettings.displayUnit)
                cv2.put("TargetStartValue_mmol", newUserDetails!!.glucoseSettings.targetStartValue_mmol)
                cv2.put("TargetEndValue_mmol", newUserDetails!!.glucoseSettings.targetEndValue_mmol)
                cv2.put("TargetStartValue_mgdl", newUserDetails!!.glucoseSettings.targetStartValue_mgdl)
                cv2.put("TargetEndValue_mgdl", newUserDetails!!.glucoseSettings.targetEndValue_mgdl)
                cv2.put("Revision", newUserDetails!!.glucoseSettings.revision)
                cv2.put("IsDeleted", newUserDetails!!.glucoseSettings.isDeleted)
                // IsNewRecord is forced to true here instead of copying
                // glucoseSettings.isNewRecord, unlike the other settings tables.
                cv2.put("IsNewRecord", true)
                cv2.put("GlobalTime", newUserDetails!!.glucoseSettings.globalTime)
                cv2.put("Source", newUserDetails!!.glucoseSettings.source)
            }
        }
        cursor2.close()
        DatabaseManager.getInstance().closeDatabase()
        return cv2
    }

    /**
     * Copies sensorSettings field by field into the shared
     * Constants.currentUserActivitySensorSettings object and returns that same object, not a new
     * one; callers see the global state change.
     */
    private fun getCurrentActivitySensorSettings(sensorSettings: ActivitySensorSettings): ActivitySensorSettings {
        //************Activity Sensor Settings************
        val activitySettingsQRY =
            "Select * From ASSettings where UserId=" + Constants.USER_ID
        val db11 = DatabaseManager.getInstance().openDatabase()
        val cursorAS: Cursor = db11.rawQuery(activitySettingsQRY, null)
        try {
            // With no ASSettings row the global object is left untouched, so the returned value
            // still holds whatever was loaded before.
            if (cursorAS.count != 0) {
                if (cursorAS.moveToFirst()) {
                    Constants.currentUserActivitySensorSettings.userId = Constants.USER_ID
                    Constants.currentUserActivitySensorSettings.goalSteps = sensorSettings.goalSteps
                    Constants.currentUserActivitySensorSettings.goalUnit = sensorSettings.goalUnit
                    Constants.currentUserActivitySensorSettings.goalSleep = sensorSettings.goalSleep
                    Constants.currentUserActivitySensorSettings.weightKg = sensorSettings.weightKg
                    Constants.currentUserActivitySensorSettings.weightPound = sensorSettings.weightPound
                    Constants.currentUserActivitySensorSettings.strideWalkCM = sensorSettings.strideWalkCM
                    Constants.currentUserActivitySensorSettings.strideWalkFt = sensorSettings.strideWalkFt
                    Constants.currentUserActivitySensorSettings.strideWalkInch = sensorSettings.strideWalkInch
                    Constants.currentUserActivitySensorSettings.strideRunCM = sensorSettings.strideRunCM
                    Constants.currentUserActivitySensorSettings.strideRunFt = sensorSettings.strideRunFt
                    Constants.currentUserActivitySensorSettings.strideRunInch = sensorSettings.strideRunInch
                    Constants.currentUserActivitySensorSettings.createdDate = sensorSettings.createdDate
                    Constants.currentUserActivitySensorSettings.revision = sensorSettings.revision
                    Constants.currentUserActivitySensorSettings.deletedDate = sensorSettings.deletedDate
                    Constants.currentUserActivitySensorSettings.isDeleted = sensorSettings.isDeleted
                    Constants.currentUserActivitySensorSettings.isNewRecord = sensorSettings.isNewRecord
                    Constants.currentUserActivitySensorSettings.source = sensorSettings.source
                    Constants.currentUserActivitySensorSettings.updatedSource = sensorSettings.updatedSource
                    Constants.currentUserActivitySensorSettings.alarmStatus = sensorSettings.alarmStatus
                    Constants.currentUserActivitySensorSettings.alarmHour = sensorSettings.alarmHour
                    Constants.currentUserActivitySensorSettings.alarmMinute = sensorSettings.alarmMinute
                    Constants.currentUserActivitySensorSettings.macAddress = sensorSettings.macAddress
                    Constants.currentUserActivitySensorSettings.over100PctGoal = sensorSettings.over100PctGoal
                    Constants.currentUserActivitySensorSettings.activeMode = sensorSettings.activeMode
                    Constants.currentUserActivitySensorSettings.calorieBurnedPerStep = sensorSettings.calorieBurnedPerStep
                }
            }
            // The cursor is closed only on the normal path; an exception skips this line, while
            // the database is still released in finally.
            cursorAS.close()
        } catch (e: Exception) {
            log.error(TAG + "getCurrentActivitySensorSettings" + e)
            Log.d(TAG, "getCurrentActivitySensorSettings : $e")
        } finally {
            DatabaseManager.getInstance().closeDatabase()
        }
        return Constants.currentUserActivitySensorSettings
    }

    private fun getUpdateduserCV(): ContentValues {
        val selectUserQRY = "Select * From User where UserId=" + Constants.USER_ID
        val db = DatabaseManager.getInstance().openDatabase()
        val cursorUser = db.rawQuery(selectUserQRY, null)
        val cv = ContentValues()
        // These globals are updated even if no User row exists, so the session reflects the new
        // user whatever the returned ContentValues hold.
        Constants.IS_GUEST = false
        Constants.FIRST_NAME = newUserDetails!!.firstName
        Constants.LAST_NAME = newUserDetails!!.lastName
        Constants.FINAL_IDENTIFIER = newUserDetails!!.finalIdentifier
        Constants.encryptedPassword = newUserDetails!!.encryptedPassword
        // Empty ContentValues are returned when the User row is missing.
        if (cursorUser.count != 0) {
            if (cursorUser.moveToFirst()) {
                cv.put("UserId", Constants.USER_ID)
                cv.put("FirstName", newUserDetails!!.firstName)
                cv.put("LastName", newUserDetails!!.lastName)
                cv.put("Gender", newUserDetails!!.gender)
                cv.put("HeightCM", newUserDetails!!.heightCm)
                cv.put("HeightFeet", newUserDetails!!.heightFeet)
                cv.put("HeightInch", newUserDetails!!.heightInch)
                cv.put("EMailId", newUserDetails!!.email)
                cv.put("Password", newUserDetails!!.encryptedPassword)
                // Written after IS_GUEST was set to false above, so the stored flag is always
                // false.
                cv.put("IsGuestUser", Constants.IS_GUEST)
                // Always marks the tutorial to be shown for this user.
                cv.put("ShowTutorial", true)
                cv.put("GlobalTime", newUserDetails!!.globalTime)
                cv.put("FinalIdentifier", newUserDetails!!.finalIdentifier)
                cv.put("DeviceId", Constants.APP_DEVICE_ID)
                cv.put("Source", newUserDetails!!.source)
            }
        }
        cursorUser.close()
        DatabaseManager.getInstance().closeDatabase()
        return cv
    }

    /**
     * i indexes deviceClassDurationSetting and must be within its bounds; Revision is taken from
     * the user record, not from the duration entry.
     */
    private fun getUpdatedDevicesettingsCV(i: Int): ContentValues {
        val cv_deviceclass = ContentValues()
        cv_deviceclass.put("UserId", Constants.USER_ID)
        cv_deviceclass.put("DeviceClassId", newUserDetails!!.deviceClassDurationSetting[i].deviceClassId)
        cv_deviceclass.put("Duration", newUserDetails!!.deviceClassDurationSetting[i].duration)
        cv_deviceclass.put("StartTime", newUserDetails!!.deviceClassDurationSetting[i].startTime)
        cv_deviceclass.put("EndTime", newUserDetails!!.deviceClassDurationSetting[i].endTime)
        cv_deviceclass.put("CreatedDate", newUserDetails!!.deviceClassDurationSetting[i].createdDate)
        cv_deviceclass.put("UpdatedDate", newUserDetails!!.deviceClassDurationSetting[i].updatedDate)
        cv_deviceclass.put("Revision", newUserDetails!!.revision)
        cv_deviceclass.put("DeletedDate", newUserDetails!!.deviceClassDurationSetting[i].deletedDate)
        cv_deviceclass.put("GlobalTime", newUserDetails!!.deviceClassDurationSetting[i].globalTime)
        cv_deviceclass.put("Source", newUserDetails!!.deviceClassDurationSetting[i].source)
        return cv_deviceclass
    }


    /**
     * Seeds one SyncRecordHistory row per synced table with LastsyncHistoryID 0; each call
     * inserts, so running this twice for a user adds duplicate rows unless the table forbids them.
     */
    private fun insertSyncRecordHistory() {

        syncHistoryTableName("ASSettings")
        syncHistoryTableName("DeviceClassDurationSettings")
        syncHistoryTableName("GlucoseMeasurement")
        syncHistoryTableName("GlucoseSettings")
        syncHistoryTableName("MeasurementMedicationRef")
        syncHistoryTableName("Measurements")
        syncHistoryTableName("Medication")
        syncHistoryTableName("ScaleMeasurement")
        syncHistoryTableName("User")
        syncHistoryTableName("Settings")
        syncHistoryTableName("UserDevices")
        syncHistoryTableName("UserTargetWeight")
        syncHistoryTableName("UserWHRManagement")
        syncHistoryTableName("ASMeasurements")
        syncHistoryTableName("ASMeasurementDetails")
        syncHistoryTableName("SleepDetails")
        syncHistoryTableName("SleepMaster")
        syncHistoryTableName("WeightSettings")
        syncHistoryTableName("PdfExportStatistics")
        syncHistoryTableName("UserProfilePicture")
        syncHistoryTableName("LoginActivity")
        syncHistoryTableName("ClientManagement")
    }


    /**
     * Opens and closes the database for each table; 22 tables means 22 open/close pairs, each
     * insert in its own implicit transaction.
     */
    private fun syncHistoryTableName(tableName: String) {
        val db = DatabaseManager.getInstance().openDatabase()
        val cv1 = ContentValues()
        cv1.put("TableName", tableName)
        cv1.put("LastsyncHistoryID", 0)
        cv1.put("UserId", Constants.USER_ID)
        // insert returns -1 on failure rather than throwing; that result is ignored.
        db.insert("SyncRecordHistory", null, cv1)
        DatabaseManager.getInstance().closeDatabase()
    }

    /**
     * Default sync preferences: auto sync on with interval 30, Wi-Fi and mobile data allowed,
     * roaming off.
     */
    private fun insertUserSyncSettings() {
        val db = DatabaseManager.getInstance().openDatabase()
        val cv = ContentValues()
        cv.put("UserId", Constants.USER_ID)
        cv.put("IsAutoSync", true)
        cv.put("SyncTimeInterval", 30)
        cv.put("IsDeleted", 0)
        cv.put("Wireless", true)
        cv.put("MobileDataConnection", true)
        cv.put("Roaming", false)
        // Inserted unconditionally, so an existing row for this user is not replaced here.
        db.insert("UserSyncSettings", null, cv)
        DatabaseManager.getInstance().closeDatabase()
    }

}
