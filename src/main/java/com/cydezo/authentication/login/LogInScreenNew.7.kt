package com.cydezo.authentication.login

import android.content.ContentValues
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.util.Log
import android.view.View
import com.obbetia.connect.healthmanager.core.json.DeviceClassDurationSetting
import com.obbetia.connect.healthmanager.core.json.GetValidateUserDetails
import com.obbetia.connect.healthmanager.core.json.WeightSettings
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.cydezo.appLaunch.WelcomeScreenNew
import com.cydezo.application.ApplicationMgmt
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.cydezo.deviceClass.dashboard.TabbedActivity
import java.util.Date
import net.zetetic.database.sqlcipher.SQLiteDatabase
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Login screen that writes the validated login response into the local database, then hands off to
 * the dashboard or back to the welcome screen depending on the data privacy result.
 */
class LogInScreenNew : BaseActivity(), View.OnClickListener {
    private val log: Logger = LoggerFactory.getLogger(LogInScreenNew::class.java)
    private var sharedPreferences: SharedPreferences? = null
    private var gdprRequestCode: Int = -1;


    //region variable declaration
    private var isGDPRAcceptedByUser: Int = 0

    private lateinit var validateUser: GetValidateUserDetails

    companion object {
        private val TAG: String = LogInScreenNew::class.java.simpleName

        private var START_DATA_PRIVACY_SCREEN_ESUSER = 104

        private var userCusrsorEU: Cursor? = null
    }


    private fun insertLoginRespOfExsistingUserIntoDatabase(
        myDb: SQLiteDatabase, usercursor: Cursor?, isValidUser: Boolean
    ) {
        try {
            var isGDPR = false
            // The column is read before moveToFirst is called, so the cursor must already be
            // positioned on a row when passed in; a null cursor throws here and lands in the catch
            // below, skipping every step after it.
            Constants.USER_ID =
                usercursor!!.getInt(usercursor.getColumnIndex("UserId"))
            val userID = Constants.USER_ID
            // A user id of zero or less skips every table update, but the IsLastActive handling
            // after this block still runs with that id.
            if (usercursor.moveToFirst() && userID > 0) {
                log.error("Insert values in Database Start")
                val userValues = ContentValues()
                userValues.put("UserId", userID)
                userValues.put("DeviceId", Constants.APP_DEVICE_ID)
                userValues.put(
                    "Password",
                    validateUser.encryptedPassword
                )
                // When GDPR is accepted below, this GlobalTime is overwritten in the same
                // ContentValues with the acceptance time, so the later put wins.
                userValues.put(
                    "GlobalTime", validateUser.globalTime.toString()
                )

                if (isValidUser) {
                    userValues.put(
                        "IsEmailVerified",
                        validateUser.isEmailVerified
                    )
                    userValues.put("isGuestToCloud", 0)
                    userValues.put("IsGuestUser", false)
                    userValues.put(
                        "FinalIdentifier",
                        validateUser.finalIdentifier
                    )
                }
                /**
                 * GDPR agreed
                 */
                if (isGDPRAcceptedByUser == 1) {
                    isGDPR = true
                    // One Date instance feeds both GDPRAcceptedDateTime and GlobalTime, so the two
                    // columns hold the same moment.
                    val d = Date()
                    userValues.put(
                        "GDPRAcceptedDateTime",
                        UserDataHelper.getGDPRUTCFormatValue(
                            d
                        )
                    )
                    userValues.put(
                        "GDPRAcceptedPlatform",
                        "ANDROID"
                    )
                    userValues.put(
                        "IsGDPRAccepted",
                        isGDPRAcceptedByUser
                    )
                    userValues.put(
                        "GlobalTime",
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dfymdthmsssDashWithTZ!!.format(
                            d
                        )
                    )
                }

                // UserId is concatenated into the WHERE clause; it is an Int, so the clause stays
                // numeric.
                myDb.update(
                    "User",
                    userValues,
                    "UserId=" + userID,
                    null
                )
                // History is only managed after the User row already carries the GDPR acceptance
                // values.
                if (isGDPR) {
                    manageHistory()
                }
                // The caller's cursor is closed here, so it cannot be reused after this method,
                // including when it is also held in the companion field.
                usercursor.close()

                var cursor = myDb.rawQuery(
                    "Select * from Settings Where UserId=" + userID, null
                )
                if (cursor != null && cursor.moveToFirst()) {
                    val settingsID =
                        cursor.getInt(cursor.getColumnIndex("UserId"))
                    val settingsGlobalTime =
                        cursor.getString(cursor.getColumnIndex("GlobalTime"))

                    // Only a differing server time on a row with a positive UserId triggers the
                    // update; equal strings leave the row untouched.
                    if (settingsGlobalTime != validateUser.settings.globalTime && settingsID > 0) {
                        val settingsValues = ContentValues()
                        settingsValues.put("UserId", userID)
                        // The server time is parsed with the Z-style pattern and rewritten with
                        // the local pattern, so the stored text differs in format from the value
                        // it was compared against.
                        settingsValues.put(
                            "GlobalTime",
                            com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dfymdthmsssDashWithTZ!!.format(
                                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dfymdthmssZDashWithTZ!!.parse(
                                    validateUser.settings.globalTime
                                )
                            )
                        )

                        myDb.update(
                            "Settings",
                            settingsValues,
                            "UserId=" + userID,
                            null
                        )
                    }
                    cursor.close()
                }

                cursor = myDb.rawQuery(
                    "Select * from GlucoseSettings Where UserId=" + userID, null
                )
                if (cursor != null && cursor.moveToFirst()) {
                    val glucoseSettingsID =
                        cursor.getInt(cursor.getColumnIndex("UserId"))
                    val glucoseSettingsGlobalTime =
                        cursor.getString(cursor.getColumnIndex("GlobalTime"))

                    // This update only rewrites UserId with the same value, so the row content
                    // does not change.
                    if (glucoseSettingsGlobalTime != validateUser.glucoseSettings.globalTime && glucoseSettingsID > 0) {
                        val glucoseSettingsValues = ContentValues()
                        glucoseSettingsValues.put("UserId", userID)


                        myDb.update(
                            "GlucoseSettings",
                            glucoseSettingsValues,
                            "UserId=" + userID,
                            null
                        )
                    }
                    cursor.close()
                }

                cursor = myDb.rawQuery(
                    "Select * from ASSettings Where UserId=" + userID, null
                )
                if (cursor != null && cursor.moveToFirst()) {
                    val assSettingsID =
                        cursor.getInt(cursor.getColumnIndex("UserId"))
                    val assSettingsGlobalTime =
                        cursor.getString(cursor.getColumnIndex("GlobalTime"))

                    // The comparison and the stored value both use the glucose settings time, not
                    // a separate activity sensor time.
                    if (assSettingsGlobalTime != validateUser.glucoseSettings.globalTime && assSettingsID > 0) {
                        val assSettingsValues = ContentValues()
                        assSettingsValues.put("UserId", userID)
                        // Stored with the pattern without time zone, unlike the Settings table,
                        // which keeps the zone.
                        assSettingsValues.put(
                            "GlobalTime",
                            com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dfymdthmssDash!!.format(
                                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dfymdthmssZDashWithTZ!!.parse(
                                    validateUser.glucoseSettings.globalTime
                                )
                            )
                        )

                        myDb.update(
                            "ASSettings",
                            assSettingsValues,
                            "UserId=" + userID,
                            null
                        )
                    }
                    cursor.close()
                }
                // Runs after the ASSettings update so the in-memory settings reflect the row as
                // just written.
                setAsSettingsDetails()

                cursor = myDb.rawQuery(
                    "Select * from DeviceClassDurationSettings Where UserId=" + userID, null
                )
                if (cursor != null && cursor.moveToFirst()) {
                    val ddsID =
                        cursor.getInt(cursor.getColumnIndex("UserId"))
                    val ddsGlobalTime =
                        cursor.getString(cursor.getColumnIndex("GlobalTime"))
                    // Only the first duration setting is compared; an empty list throws here and
                    // ends the method through the catch.
                    if (validateUser.deviceClassDurationSetting != null) {
                        if (ddsGlobalTime != (validateUser.deviceClassDurationSetting[0] as DeviceClassDurationSetting).globalTime && ddsID > 0) {
                            val ddsValues = ContentValues()
                            ddsValues.put("UserId", userID)

                            myDb.update(
                                "DeviceClassDurationSettings",
                                ddsValues,
                                "UserId=" + userID,
                                null
                            )
                        }
                    }
                    cursor.close()
                }
            }
            // Runs whether or not the block above did, using the global user id set at the top.
            val cursor =
                myDb.rawQuery(
                    "Select * from User where UserId=" + Constants.USER_ID,
                    null
                )
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                val userValues = ContentValues()
                userValues.put(
                    "IsLastActive",
                    java.lang.Boolean.valueOf(true)
                )
                myDb.update(
                    "User",
                    userValues,
                    "UserId=" + Constants.USER_ID,
                    null
                )
                // The guest-to-cloud source update only applies on the valid user path; the GDPR
                // callers pass false.
                if (isValidUser) sourceUpdateGuestToCloud(myDb)
            }
            // A null cursor would throw here; the catch below then swallows it along with the
            // skipped steps that follow.
            cursor.close()
            // The database is closed and reopened so the bulk reset runs on a fresh handle from
            // the manager.
            DatabaseManager.getInstance().closeDatabase()
            DatabaseManager.getInstance().openDatabase()
                .execSQL("Update User set IsLastActive=0 where UserId <>" + Constants.USER_ID)
            DatabaseManager.getInstance().closeDatabase()
            log.error("Insert values in Database Finish")


            changeLocale()

            ApplicationMgmt.closeTabbedActivity()
            // commit writes synchronously so the flag is stored before the dashboard starts.
            if (sharedPreferences != null) {
                val editor = sharedPreferences!!.edit()
                editor.putBoolean("IsFreshLogin", false)
                editor.commit()
            }
        } catch (e: Exception) {
            // Any failure is only logged; callers still go on to open the dashboard.
            log.error(" " + TAG + " insertLoginRespOfExsistingUserIntoDatabase", e)
        }

    }

    fun startTabbedActivity() {
        // Start Dashboard Screen
        val intent = Intent(this, TabbedActivity::class.java).apply {
            // The flag is set on the TabbedActivity class, not on the intent, so it affects any
            // instance that reads it afterwards.
            TabbedActivity.isFromOtherActivity = true

        }
        startActivity(intent)
        // Finishing removes the login screen from the back stack.
        finish()
    }

    private fun gdprResultHandler() {
        // The listener is tied to this activity's lifecycle and reacts to the "gdpr_result" key;
        // result code 1 means accepted and 2 means declined.
        supportFragmentManager.setFragmentResultListener(
            "gdpr_result",
            this
        ) { _, bundle ->
            when (bundle.getInt("result_code", -1)) {
                1 -> {

                    isGDPRAcceptedByUser = 1
                    val myDb: SQLiteDatabase = DatabaseManager.getInstance().openDatabase()
                    // The stored request code picks the existing-user path, which reuses the
                    // cursor kept in the companion field.
                    if (gdprRequestCode == START_DATA_PRIVACY_SCREEN_ESUSER) {
                        insertLoginRespOfExsistingUserIntoDatabase(myDb, userCusrsorEU, false)
                    } else
                        insertLoginRespInDatabase(myDb)

                    // The dashboard opens even if the database write failed, because that method
                    // catches its own errors.
                    startTabbedActivity()

                }
                // A decline drops the login and returns to the welcome screen without writing
                // anything.
                2 -> {
                    val intent = Intent(this, WelcomeScreenNew::class.java)
                    startActivity(intent)
                    finish()
                }
            }
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 101 and 104 are the data privacy requests; 104 matches START_DATA_PRIVACY_SCREEN_ESUSER
        // and takes the existing-user path.
        if (requestCode == 101 || requestCode == 104) {
            when (resultCode) {
                // Acceptance is recorded before the insert so the GDPR columns get written.
                1 -> {
                    try {
                        isGDPRAcceptedByUser = 1
                        val myDb: SQLiteDatabase = DatabaseManager.getInstance().openDatabase()
                        if (requestCode == 104) {
                            insertLoginRespOfExsistingUserIntoDatabase(myDb, userCusrsorEU, false)
                        } else
                            insertLoginRespInDatabase(myDb)

                        startTabbedActivity()
                    } catch (e: Exception) {
                        log.error(TAG + "Error in insertLoginResponseIntoDatabase or Starting Welcome Screen  " + e)
                    }
                }
                2 -> {
                    try {
                        val intent = Intent(this, WelcomeScreenNew::class.java)
                        startActivity(intent)
                        finish()
                    } catch (e: Exception) {
                        log.error(TAG + "Error in insertLoginResponseIntoDatabase or Starting Welcome Screen  " + e)
                    }
                }
            }
        }
    }

    /**
     * Copies the current user's ASSettings row into the global Constants fields used elsewhere in
     * the app.
     */
    private fun setAsSettingsDetails() {
        val asIssue = "Select * from ASSettings where UserId=" + Constants.USER_ID
        val cursor = DatabaseManager.getInstance().openDatabase().rawQuery(asIssue, null)
        // With no row, the globals keep their earlier values, which may belong to another user.
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            Constants.GoalSteps =
                cursor.getInt(cursor.getColumnIndex("GoalSteps"))
            Constants.StrideWalkFt =
                cursor.getInt(cursor.getColumnIndex("StrideWalkFt"))
            Constants.StrideWalkCm =
                cursor.getInt(cursor.getColumnIndex("StrideWalkCm"))
            Constants.StrideRunInch =
                cursor.getInt(cursor.getColumnIndex("StrideRunInch"))
            Constants.StrideRunCm =
                cursor.getInt(cursor.getColumnIndex("StrideRunCm"))
            Constants.StrideRunFt =
                cursor.getInt(cursor.getColumnIndex("StrideRunFt"))
            // This repeats the StrideRunInch assignment above.
            Constants.StrideRunInch =
                cursor.getInt(cursor.getColumnIndex("StrideRunInch"))

            Constants.currentUserActivitySensorSettings.userId = Constants.USER_ID
            Constants.currentUserActivitySensorSettings.goalSteps =
                cursor.getInt(cursor.getColumnIndex("GoalSteps"))
            Constants.currentUserActivitySensorSettings.weightKg =
                cursor.getInt(cursor.getColumnIndex("WeightKg"))
            Constants.currentUserActivitySensorSettings.weightPound =
                cursor.getInt(cursor.getColumnIndex("WeightPound"))
            Constants.currentUserActivitySensorSettings.strideWalkCM =
                cursor.getInt(cursor.getColumnIndex("StrideWalkCm"))
            Constants.currentUserActivitySensorSettings.strideWalkFt =
                cursor.getInt(cursor.getColumnIndex("StrideWalkFt"))
            Constants.currentUserActivitySensorSettings.strideWalkInch =
                cursor.getInt(cursor.getColumnIndex("StrideWalkInch"))
            Constants.currentUserActivitySensorSettings.strideRunCM =
                cursor.getInt(cursor.getColumnIndex("StrideRunCm"))
            Constants.currentUserActivitySensorSettings.strideRunFt =
                cursor.getInt(cursor.getColumnIndex("StrideRunFt"))
            Constants.currentUserActivitySensorSettings.strideRunInch =
                cursor.getInt(cursor.getColumnIndex("StrideRunInch"))
            Constants.currentUserActivitySensorSettings.createdDate =
                cursor.getString(cursor.getColumnIndex("CreatedDate"))
            Constants.currentUserActivitySensorSettings.updatedDate =
                cursor.getString(cursor.getColumnIndex("UpdatedDate"))
            Constants.currentUserActivitySensorSettings.revision =
                cursor.getInt(cursor.getColumnIndex("Revision"))
            Constants.currentUserActivitySensorSettings.deletedDate =
                cursor.getString(cursor.getColumnIndex("DeletedDate"))
            Constants.currentUserActivitySensorSettings.isDeleted =
                cursor.getInt(cursor.getColumnIndex("IsDeleted")) > 0
            Constants.currentUserActivitySensorSettings.globalTime =
                cursor.getString(cursor.getColumnIndex("GlobalTime"))
            Constants.currentUserActivitySensorSettings.isNewRecord =
                cursor.getInt(cursor.getColumnIndex("IsNewRecord")) > 0
            Constants.currentUserActivitySensorSettings.source =
                cursor.getString(cursor.getColumnIndex("Source"))
            Constants.currentUserActivitySensorSettings.updatedSource =
                cursor.getString(cursor.getColumnIndex("UpdatedSource"))
            Constants.currentUserActivitySensorSettings.goalUnit =
                cursor.getInt(cursor.getColumnIndex("GoalUnit"))
            Constants.currentUserActivitySensorSettings.goalSleep =
                cursor.getInt(cursor.getColumnIndex("GoalSleep"))
            Constants.currentUserActivitySensorSettings.alarmStatus =
                cursor.getInt(cursor.getColumnIndex("AlarmStatus")) > 0
            Constants.currentUserActivitySensorSettings.alarmHour =
                cursor.getInt(cursor.getColumnIndex("AlarmHour"))
            Constants.currentUserActivitySensorSettings.alarmMinute =
                cursor.getInt(cursor.getColumnIndex("AlarmMinute"))
            Constants.currentUserActivitySensorSettings.macAddress =
                cursor.getString(cursor.getColumnIndex("MACAddress"))
            Constants.currentUserActivitySensorSettings.over100PctGoal =
                cursor.getInt(cursor.getColumnIndex("Over100PctGoal")) > 0
            Constants.currentUserActivitySensorSettings.calorieBurnedPerStep =
                cursor.getInt(cursor.getColumnIndex("CalorieBurnedPerStep"))
            // BMR goes through a setter while the other fields are assigned directly.
            Constants.currentUserActivitySensorSettings.setBMR(
                cursor.getInt(cursor.getColumnIndex("BMR")))
            Constants.currentUserActivitySensorSettings.calorieGoal =
                cursor.getInt(cursor.getColumnIndex("CalorieGoal"))
            // goal and goalSteps are both filled from the GoalSteps column.
            Constants.currentUserActivitySensorSettings.goal =
                cursor.getInt(cursor.getColumnIndex("GoalSteps"))


        }
        // A null cursor throws here, and the database stays open because the close below is never
        // reached.
        cursor.close()
        DatabaseManager.getInstance().closeDatabase()
    }

    /**
     * Fills the global weight settings from the given object, but only when a WeightSettings row
     * exists for the user; otherwise the global is returned unchanged.
     */
    private fun getCurrentWeightSettings(weightSettings: WeightSettings): WeightSettings {
        val asIssue =
            "Select * From WeightSettings where UserId=" + Constants.USER_ID
        val cursor = DatabaseManager.getInstance().openDatabase().rawQuery(asIssue, null)
        try {
            if (cursor != null && cursor.count != 0 && cursor.moveToFirst()) {
                Constants.currentUserWeightSettings.userId = Constants.USER_ID
                Constants.currentUserWeightSettings.targetWeightKg = weightSettings.targetWeightKg
                Constants.currentUserWeightSettings.targetWeightLb = weightSettings.targetWeightLb
                Constants.currentUserWeightSettings.createdDate = weightSettings.createdDate
                Constants.currentUserWeightSettings.revision = weightSettings.revision
                Constants.currentUserWeightSettings.deletedDate = weightSettings.deletedDate
                Constants.currentUserWeightSettings.isDeleted = weightSettings.isDeleted
                Constants.currentUserWeightSettings.isNewRecord = weightSettings.isNewRecord
                Constants.currentUserWeightSettings.source = weightSettings.source
                Constants.currentUserWeightSettings.updatedSource = weightSettings.updatedSource
            }
            // If an exception is thrown first, the cursor is never closed and the database stays
            // open.
            cursor.close()
        } catch (e: Exception) {
            log.error(TAG + "getCurrentWeightSettings" + e)
            Log.d(TAG, "getCurrentWeightSettings : " + e)
        }
        return Constants.currentUserWeightSettings
    }

    /**
     * Builds the JSON body sent with the email address; on a JSON error the partly filled object
     * is still returned.
     */
    private fun getRequestData(emailID: String): String {
        val reqObject = JSONObject()
        try {
            reqObject.put("emailAddress", emailID)
            reqObject.put("VersionNumber", Constants.APP_VERSION_Nr)
            reqObject.put("SourcePlatform", "Android")
        } catch (e: JSONException) {
            log.error("GetUpdatePasswordService - getRequestData JSON error:" + Log.getStackTraceString(e))
        } catch (e: Exception) {
            log.error("GetUpdatePasswordService - getRequestData error:" + Log.getStackTraceString(e))
        }
        return reqObject.toString()
    }
}
