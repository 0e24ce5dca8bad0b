package com.cydezo.user

import android.content.ContentValues
import android.text.TextUtils
import android.view.View
import com.obbetia.connect.healthmanager.core.controls.OnDateCancelListener
import com.obbetia.connect.healthmanager.core.controls.OnDateSetListener
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings
import com.obbetia.connect.healthmanager.core.json.DeviceClassDurationSetting
import com.obbetia.connect.healthmanager.core.json.PostUpdateRegistrationDetails
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.core.util.Utilities
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.common.utility.extendedControls.SHCStringPickerDialog
import com.cydezo.deviceClass.dashboard.BaseActivity
import java.text.ParseException
import java.util.Calendar
import java.util.Date
import net.zetetic.database.sqlcipher.SQLiteDatabase
import org.slf4j.LoggerFactory

class ProfileUpdateScreen : BaseActivity(), View.OnClickListener, OnDateSetListener,
    OnDateCancelListener, SHCStringPickerDialog.DataSet {
    private val log = LoggerFactory.getLogger(ProfileUpdateScreen::class.java)
    private val TAG = this::class.java.simpleName
    private var etBirthDate: SHCEditText? = null

    private var settingsDataHelper: SettingsDataHelper? = null

    private var updateDetails: PostUpdateRegistrationDetails? = null

    @Throws(ParseException::class)
    private fun setDetailsForUpdateSiteUser() {
        Constants.FIRST_NAME = updateDetails!!.firstName
        Constants.LAST_NAME = updateDetails!!.lastName
        updateConstantDOB("setDetailsForUpdateSiteUser",updateDetails!!.getDOB())
        // Only when the received DOB left Constants.DOB empty is the on-screen birth date
        // reformatted from DATE_FORMAT into DF_YMDTHMSS_DASH.
        if (TextUtils.isEmpty(Constants.DOB))
            try {
                // Uses DATE_FORMAT before it is overwritten below, so the field is read in the
                // format in effect before this update.
                updateConstantDOB("setDetailsForUpdateSiteUser 2",Constants.getDateFormatting(Constants.getDateStringToDateFormationParse(etBirthDate!!.text.toString(),
                    DATE_FORMAT,false),FORMATTER_HELPER.DF_YMDTHMSS_DASH,false))
            } catch (e: Exception) {
                log.error("$TAG setDetailsForUpdateSiteUser: error- ${e.message}")
            }
        Constants.Gender = updateDetails!!.gender
        Constants.EMAIL_ID = updateDetails!!.getEmail()
        Constants.PASSWORD = updateDetails!!.getPassword()
        Constants.FINAL_IDENTIFIER = updateDetails!!.getFinalIdentifier()
        Constants.HeightCM = updateDetails!!.getHeightCm()
        Constants.HeightFeet = updateDetails!!.getHeightFeet()
        Constants.HeightInch = updateDetails!!.getHeightInch()
        Constants.LANGUAGE = updateDetails!!.settings.language
        Constants.METRIC_FORMAT = updateDetails!!.settings.metricFormat
        // The formatter is refreshed right after DATE_FORMAT changes so later formatting uses the
        // new pattern.
        DATE_FORMAT = updateDetails!!.settings.dateFormat
        FORMATTER_HELPER.updateDateFormatter()
        TIME_FORMAT = updateDetails!!.settings.timeFormat
        // Target values are kept as floats in memory, while the glucose row below stores them as
        // received.
        Constants.TargetStartValue_mgdl = updateDetails!!.glucoseSettings.targetStartValue_mgdl.toFloat()
        Constants.TargetEndValue_mgdl = updateDetails!!.glucoseSettings.targetEndValue_mgdl.toFloat()
        Constants.TargetStartValue_mmol = updateDetails!!.glucoseSettings.targetStartValue_mmol.toFloat()
        Constants.TargetEndValue_mmol = updateDetails!!.glucoseSettings.targetEndValue_mmol.toFloat()
        Constants.APP_DEVICE_ID = updateDetails!!.sourceDeviceID
    }

    /**
     * Adds one SyncRecordHistory row per table for the current user, each starting at
     * LastsyncHistoryID 0. Running this again for the same user adds duplicate rows unless the
     * table forbids them.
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

    }


    private fun syncHistoryTableName(tableName: String) {
        
        // Each row opens and closes the database through the shared manager, so every openDatabase
        // is paired with a closeDatabase; an exception from insert would skip the close.
        val mDataBase = DatabaseManager.getInstance().openDatabase()
        val values = ContentValues()
        values.put("TableName", tableName)
        // A zero history ID means nothing of this table has been synced yet.
        values.put("LastsyncHistoryID", 0)
        // USER_ID must already be set, or the rows are written for whatever value it still holds.
        values.put("UserId", Constants.USER_ID)
        mDataBase.insert("SyncRecordHistory", null, values)
        DatabaseManager.getInstance().closeDatabase()
        
    }


    

    /**
     * Writes default sync settings: auto sync on, a 30 interval, Wi-Fi and mobile data allowed,
     * roaming off.
     */
    private fun insertUserSyncSettings() {
        
        val mDataBase: SQLiteDatabase = DatabaseManager.getInstance().openDatabase()
        val values = ContentValues()
        values.put("UserId", Constants.USER_ID)
        values.put("IsAutoSync", true)
        values.put("SyncTimeInterval", 30)
        values.put("IsDeleted", 0)
        values.put("Wireless", true)
        values.put("MobileDataConnection", true)
        values.put("Roaming", false)
        mDataBase.insert("UserSyncSettings", null, values)
        DatabaseManager.getInstance().closeDatabase()
        
    }


    /**
     * Builds a GlucoseSettings row from the update details; CreatedDate comes from the top-level
     * globalTime, while GlobalTime comes from glucoseSettings.
     */
    private fun getUpdateSiteUserGlucoseSettingsContentValues(): ContentValues {
        val mContentValues = ContentValues()
        mContentValues.put("UserId", Constants.USER_ID)
        mContentValues.put(
            "DisplayUnit",
            updateDetails!!.glucoseSettings.getDisplayUnit()
        )
        mContentValues.put(
            "TargetStartValue_mmol",
            updateDetails!!.glucoseSettings.targetStartValue_mmol
        )
        mContentValues.put(
            "TargetEndValue_mmol",
            updateDetails!!.glucoseSettings.targetEndValue_mmol
        )
        mContentValues.put(
            "TargetStartValue_mgdl",
            updateDetails!!.glucoseSettings.targetStartValue_mgdl
        )
        mContentValues.put(
            "TargetEndValue_mgdl",
            updateDetails!!.glucoseSettings.targetEndValue_mgdl
        )
        mContentValues.put("CreatedDate", updateDetails!!.globalTime)
        mContentValues.put(
            "Revision",
            updateDetails!!.glucoseSettings.revision
        )
        mContentValues.put(
            "IsDeleted",
            updateDetails!!.glucoseSettings.isDeleted
        )
        // Marked as a new record for the local sync logic.
        mContentValues.put("IsNewRecord", true)
        mContentValues.put(
            "GlobalTime",
            updateDetails!!.glucoseSettings.globalTime
        )
        mContentValues.put(
            "Source",
            updateDetails!!.glucoseSettings.source
        )
        return mContentValues
    }
    /**
     * Builds the row for entry i of deviceClassDurationSetting; i must be a valid index.
     */
    private fun getUpdateSiteUserDeviceClassSettingsContentValues(i: Int): ContentValues {
        
        val mContentValues = ContentValues()
        mContentValues.put("UserId", Constants.USER_ID)
        mContentValues.put(
            "DeviceClassId",
            (updateDetails!!.deviceClassDurationSetting[i] as DeviceClassDurationSetting).deviceClassId
        )
        mContentValues.put(
            "Duration",
            (updateDetails!!.deviceClassDurationSetting[i] as DeviceClassDurationSetting).getDuration()
        )
        mContentValues.put(
            "StartTime",
            (updateDetails!!.deviceClassDurationSetting[i] as DeviceClassDurationSetting).getStartTime()
        )
        mContentValues.put(
            "EndTime",
            (updateDetails!!.deviceClassDurationSetting[i] as DeviceClassDurationSetting).getEndTime()
        )
        mContentValues.put("CreatedDate", updateDetails!!.globalTime)
        mContentValues.put(
            "UpdatedDate",
            (updateDetails!!.deviceClassDurationSetting[i] as DeviceClassDurationSetting).getUpdatedDate()
        )
        // Revision comes from the top-level details, not from the entry itself.
        mContentValues.put(
            "Revision",
            updateDetails!!.revision
        )
        mContentValues.put(
            "DeletedDate",
            (updateDetails!!.deviceClassDurationSetting[i] as DeviceClassDurationSetting).getDeletedDate()
        )
        mContentValues.put(
            "GlobalTime",
            (updateDetails!!.deviceClassDurationSetting[i] as DeviceClassDurationSetting).getGlobalTime()
        )
        mContentValues.put(
            "Source",
            (updateDetails!!.deviceClassDurationSetting[i] as DeviceClassDurationSetting).getSource()
        )
        return mContentValues
    }
    /**
     * Most activity-sensor values are fixed defaults; only dates, global time and source come from
     * asSettings, and the stride comes from the current height.
     */
    private fun insertActivitySensorSettings(asSettings: ActivitySensorSettings) {
        try {
            Constants.currentUserActivitySensorSettings.userId = Constants.USER_ID
            Constants.currentUserActivitySensorSettings.setGoalSteps(10000)
            // Walking stride is 40% of body height, rounded to whole centimetres. For example, 175
            // cm gives round(70.0) = 70 cm.
            Constants.currentUserActivitySensorSettings.setStrideWalkCM(
                Math.round(Constants.HeightCM * 0.4f)
            )
            // stride length converted from cm to inches, then to feet
            var strideWalkFt =
                Math.round(Constants.currentUserActivitySensorSettings.strideWalkCM * 0.3937008)
                    .toFloat() / 12
            // Truncating toInt keeps only whole feet; the remainder goes into the inch field
            // below.
            Constants.currentUserActivitySensorSettings.setStrideWalkFt(strideWalkFt.toInt())
            // The inch part is the fractional foot times 12, rounded. For example, 27 in gives
            // 2.25 ft, so 2 ft and round(0.25 * 12) = 3 in.
            Constants.currentUserActivitySensorSettings.setStrideWalkInch(
                Math.round(
                    (strideWalkFt - Constants.currentUserActivitySensorSettings.strideWalkFt) * 12
                )
            )
            // Running stride defaults to 75 cm, given separately as 2 ft 6 in rather than derived
            // from the cm value.
            Constants.currentUserActivitySensorSettings.setStrideRunCM(75)
            Constants.currentUserActivitySensorSettings.setStrideRunFt(2)
            Constants.currentUserActivitySensorSettings.setStrideRunInch(6)
            Constants.currentUserActivitySensorSettings.setGoalUnit(
                Enumeration.GoalUnit.Steps.value
            )
            Constants.currentUserActivitySensorSettings.setGoal(0)
            // 480 minutes of sleep equals 8 hours.
            Constants.currentUserActivitySensorSettings.setGoalSleep(480)
            Constants.currentUserActivitySensorSettings.setAlarmStatus(false)
            Constants.currentUserActivitySensorSettings.setAlarmHour(8)
            Constants.currentUserActivitySensorSettings.setAlarmMinute(0)
            Constants.currentUserActivitySensorSettings.setMacAddress("")
            Constants.currentUserActivitySensorSettings.setOver100PctGoal(true)
            Constants.currentUserActivitySensorSettings.setWeightKg(70f)
            Constants.currentUserActivitySensorSettings.setWeightPound(
                Utilities.convertKgToPound(
                    Constants.currentUserActivitySensorSettings.weightKg, true
                )
                    .toFloat()
            )
            // Uses the fixed 70 kg set just above, so 70 * 693 - 4500 = 44010 for every new user
            // regardless of real weight.
            Constants.currentUserActivitySensorSettings.setCalorieBurnedPerStep(
                Constants.currentUserActivitySensorSettings.weightKg * 693 - 4500
            )
            // Stays 0 if calculateBMR throws, and that 0 is stored as the BMR.
            var mBMR = 0
            try {
                mBMR = Utilities.calculateBMR(Constants.currentUserActivitySensorSettings.weightKg)
            } catch (e: Exception) {
                log.error("${TAG}Unable to Calculate BMR$e")
            }
            Constants.currentUserActivitySensorSettings.setCreatedDate(asSettings.createdDate)
            Constants.currentUserActivitySensorSettings.setGlobalTime(asSettings.globalTime)
            Constants.currentUserActivitySensorSettings.setSource(asSettings.source)
            Constants.currentUserActivitySensorSettings.updatedSource = ""
            Constants.currentUserActivitySensorSettings.setBMR(mBMR)
            // The parse as written is ((perStep * goalSteps) % 100) * 100, because % and * share
            // precedence and group left to right, so only the last two digits of the product
            // survive before scaling. For example, a product of 12345.6 gives 45.6 * 100 = 4560.
            Constants.currentUserActivitySensorSettings.setCalorieGoal(
                (Constants.currentUserActivitySensorSettings.getCalorieBurnedPerStep() * Constants.currentUserActivitySensorSettings.goalSteps % 100 * 100).toInt()
            )
            settingsDataHelper!!.insertASSettingsForHC(Constants.currentUserActivitySensorSettings)

        } catch (e: Exception) {
            log.error("${TAG}Unable to insertASSettingsForHC$e")
        }
    }

    /**
     * Clears the time part of the DOB; any parse failure is logged and leaves Constants.DOB
     * unchanged.
     */
    @Throws(ParseException::class)
    private fun setDOBForUpdateSiteUser() {
        var date: Date
        try {
            // falls back to the entered birth date when the received one cannot be parsed
            date = try {
                // The received DOB is expected in DF_YMDTHMSS_DASH; the fallback below parses the
                // field with the user's DATE_FORMAT instead.
                Constants.getDateStringToDateFormationParse(updateDetails!!.getDOB(), FORMATTER_HELPER.DF_YMDTHMSS_DASH, false) as Date
            } catch (e: Exception) {
                Constants.getDateStringToDateFormationParse(etBirthDate!!.text.toString(), DATE_FORMAT, false) as Date
            }
            val mCalendar = Calendar.getInstance()
            mCalendar.time = date
            // Calendar.HOUR is the 12-hour field, so for a PM time this sets 12:00 rather than
            // midnight; HOUR_OF_DAY would be needed to clear the whole day.
            mCalendar[Calendar.HOUR] = 0
            mCalendar[Calendar.MINUTE] = 0
            mCalendar[Calendar.SECOND] = 0
            mCalendar[Calendar.MILLISECOND] = 0
            date = Date(mCalendar.timeInMillis)
            // Output uses DF_YMDTHMSSS_DASH, while the incoming DOB is parsed with
            // DF_YMDTHMSS_DASH, so the stored string may differ in form from what was received.
            Constants.DOB = Constants.getDateFormatting(date,
                    FORMATTER_HELPER.DF_YMDTHMSSS_DASH,false)
        }catch (e: Exception) {
            log.error("${TAG}setDOBForUpdateSiteUser$e")
        }
    }

}
