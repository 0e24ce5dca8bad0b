/*
 * Provides helpers for screens: email and password checks against regular expressions, a localized
 * title for a device class, an HTML wrapper, a no-internet dialog, Base64 image decoding,
 * switchable logging, a unit lookup and a kilogram-to-pound conversion. The number-picker path is
 * the one with state: initializationPicker first writes ranges and flags into the single
 * CommonNumberPickerModel held by this instance through setNumberPickerValue, then reads the
 * EditText text through getDefaultUnit and getDefaultValue to seed the defaults. It returns that
 * same model object. userLogout removes stored tokens, clears several preference files and resets
 * global Constants fields before opening the welcome screen. createSyncQAfterGuestToCloud opens
 * the database, hands each row with IsDeleted = 0 in every listed table to a per-table history
 * helper, then closes the database.
 */
package com.cydezo.common.utility

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.widget.EditText
import androidx.core.app.ActivityCompat
import com.obbetia.connect.healthmanager.core.json.AccessToken
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings
import com.obbetia.connect.healthmanager.core.json.MedicationLocalization
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.SHCSecurePreferences
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.ClientManagementDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.GlucoseDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.MedicationDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.obbetia.connect.healthmanager.helperclasses.Constants as HelperConstants
import com.dalnenor.bleapi.R
import com.cydezo.appLaunch.WelcomeScreenNew
import com.cydezo.common.utility.extendedControls.SHCInformationDialog
import com.cydezo.common.utility.helperClass.ProfileDataHelper
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks
import com.cydezo.models.CommonNumberPickerModel
import com.cydezo.settings.SettingsFragment
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.regex.Matcher
import java.util.regex.Pattern
import net.zetetic.database.sqlcipher.SQLiteDatabase
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The only per-instance state is the regex text, the tag and one picker model, so each new
 * Utilities instance gets its own model to fill.
 */
class Utilities {
    private val emailPattern =
        "^[_.!#$%&'*+-/=?^`{|}~A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"

    /**
     * Every picker call writes into and returns this one object, so a caller that kept an earlier
     * result sees later calls overwrite it.
     */
    private val commonNumberPickerModel = CommonNumberPickerModel()

    companion object {
        // Shared by all instances; it receives errors from image decoding and sync, and the
        // non-detailed messages from writeDetailLogs.
        private val log: Logger = LoggerFactory.getLogger(Utilities::class.java)
    }

    private val TAG = this@Utilities::class.java.simpleName.toString()

    /**
     * This method check user email id is valid or not
     * @param userEmail
     * @return true/false
     */
    fun verifyEmailPattern(userEmail: String): Boolean {
        // The pattern is compiled again on each call; matches() needs the whole string to fit, so
        // leading or trailing spaces make the check fail.
        val pattern: Pattern = Pattern.compile(emailPattern)
        val matcher: Matcher = pattern.matcher(userEmail)
        return matcher.matches()
    }

    /**
     * This method returns the title of the view page based on the deviceClassPrefix.
     * @param deviceClassPrefix(ex. BloodPressure...)
     * @return String (ex. Blood Pressure)
     */
    fun getTitleFromDeviceClass(
        deviceClassPrefix: String,
        context: Context,
    ): String {
        // Comparisons ignore case, so "scale" and "SCALE" give the same title; any other prefix,
        // including an empty one, falls through to the sleep title.
        return when {
            deviceClassPrefix.equals("Scale", true) -> context.resources.getString(R.string.Btn_Scale)
            deviceClassPrefix.equals("BloodPressure", true) -> context.resources.getString(R.string.Btn_BP)
            deviceClassPrefix.equals("Activity", true) -> context.resources.getString(R.string.Btn_Activity)
            else -> context.resources.getString(R.string.SleepDatalist_lblSleep)
        }
    }

    /**
     * This method is used to put body format html in Textview
     * @param bodyHTML - String - Textview content in String
     * @return HTML String - body format HTML in Textview
     */
    fun getHtmlData(bodyHTML: String): String {
        // bodyHTML is placed verbatim between the opening and closing tags, so "<b>Hi</b>" becomes
        // "<html><body style='text-align: justify;'><b>Hi</b></body></html>" with its markup kept.
        val head = "<html><body style='text-align: justify;'>"
        return "$head$bodyHTML</body></html>"
    }

    /**
     * Show information dialog when internet not available.
     * @param context - Activity Context
     */
    fun showInternetMSG(
        context: Activity,
        dialogCallBacks: DialogClickCallBacks,
    ) {
        // A new dialog object is built for each call, with one OK button; what happens on the
        // click is left entirely to dialogCallBacks.
        val showDialog = SHCInformationDialog()
        showDialog.showInformationSingleButtonDialog(
            (context),
            (context).resources.getString(R.string.Alert_Header),
            (context).resources.getString(R.string.Warning_NoInternet),
            false,
            (context).resources.getString(com.dalnenor.resourceslibrary.R.string.lbl_OK),
            dialogCallBacks,
        )
    }

    /**
     * Fills the shared model with ranges, increments and flags, then derives the default unit and
     * the first and second picker defaults from the EditText text. With empty text, both defaults
     * come from the two passed default integers. Otherwise the value part is split on the
     * separator found in the text: period, comma, colon, and a period split again as the last
     * case. Example: text "72.5 kg" with units ["kg","lb"] gives the unit "kg", the value "72.5"
     * and the defaults "72" and "5".
     */
    fun initializationPicker(
        editText: EditText,
        arrUnit: Array<String>,
        firstPickerMinValue: Int,
        firstPickerMaxValue: Int,
        firstPickerMinSecondValue: Int,
        firstPickerMaxSecondValue: Int,
        firstPickerIncrementValue: Int,
        firstPickerIncrementSecondValue: Int,
        isShowUnitPicker: Boolean,
        setShowFirstUnitTwoPicker: Boolean,
        showSecondUnitTwoPicker: Boolean,
        minFirstUnitSecondPickerValue: Int,
        maxFirstUnitSecondPickerValue: Int,
        minSecondUnitSecondPickerValue: Int,
        maxSecondUnitSecondPickerValue: Int,
        incrementFirstSecondValueSecondPickerValue: Int,
        incrementSecondValueSecondPickerValue: Int,
        defaultValueFirstUnitValue: Int,
        defaultValueSecondUnitValue: Int,
        category: String?,
        isNeedUnit: Boolean,
    ): CommonNumberPickerModel {
        // Ranges and flags are stored before the defaults are worked out; the returned model is
        // the same shared instance, so its return value is not needed here.
        setNumberPickerValue(
            arrUnit,
            firstPickerMinValue,
            firstPickerMaxValue,
            firstPickerMinSecondValue,
            firstPickerMaxSecondValue,
            firstPickerIncrementValue,
            firstPickerIncrementSecondValue,
            isShowUnitPicker,
            setShowFirstUnitTwoPicker,
            showSecondUnitTwoPicker,
            minFirstUnitSecondPickerValue,
            maxFirstUnitSecondPickerValue,
            minSecondUnitSecondPickerValue,
            maxSecondUnitSecondPickerValue,
            incrementFirstSecondValueSecondPickerValue,
            incrementSecondValueSecondPickerValue,
            isNeedUnit,
        )
        // The unit comes from the text, not from isShowUnitPicker: with one unit it is that unit,
        // with empty text it is the first unit, and otherwise it is the rest of the text from
        // where the unit is found.
        val strDefaultUnitType = getDefaultUnit(editText, arrUnit)
        // Set before the colon branch below, which reads category from the model to choose which
        // side of the colon becomes the first default.
        commonNumberPickerModel.category = category
        // When the text is empty this is the chosen integer as a string. Otherwise it is the text
        // before the unit, or the whole text when isNeedUnit is false.
        val strDefaultValue =
            getDefaultValue(
                editText,
                strDefaultUnitType,
                isNeedUnit,
                if (strDefaultUnitType === arrUnit[0]) {
                    defaultValueFirstUnitValue
                } else {
                    defaultValueSecondUnitValue
                },
            )
        commonNumberPickerModel.defaultUnitValue = strDefaultUnitType
        // Empty text means nothing has been entered yet, so both defaults come straight from the
        // passed integers and no parsing takes place.
        if (editText.text.toString().isNotEmpty()) {
            // The separator is looked for in the full text, but the split is applied to
            // strDefaultValue, the part without the unit. Index 1 needs something after the
            // separator, as in "72.5", which splits into "72" and "5".
            if (editText.text.toString().contains(".")) {
                val arrSplitWithPeriod = strDefaultValue.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                commonNumberPickerModel.defaultValue = arrSplitWithPeriod[0]
                commonNumberPickerModel.defaultSecondValue = arrSplitWithPeriod[1]
            } else if (editText.text.toString().contains(",")) {
                val arrSplitWithRoundBracket = strDefaultValue.split("\\,".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                commonNumberPickerModel.defaultValue = arrSplitWithRoundBracket[0]
                commonNumberPickerModel.defaultSecondValue = arrSplitWithRoundBracket[1]
            } else if (editText.text.toString().contains(":")) {
                val arrSplitWithColon = strDefaultValue.split("\\:".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (commonNumberPickerModel.category == Constants.NUMBER_PICKER_FOR_MINUTE) {
                    commonNumberPickerModel.defaultValue = arrSplitWithColon[1]
                } else {
                    commonNumberPickerModel.defaultValue = arrSplitWithColon[0]
                }

                commonNumberPickerModel.defaultSecondValue = arrSplitWithColon[1]
            } else {
                val arrSplitSpace = strDefaultValue.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                commonNumberPickerModel.defaultValue = arrSplitSpace[0]
                commonNumberPickerModel.defaultSecondValue =
                    if (arrSplitSpace.size > 1) {
                        arrSplitSpace[1]
                    } else {
                        arrSplitSpace[0]
                    }
            }
        } else {
            commonNumberPickerModel.defaultValue = defaultValueFirstUnitValue.toString()
            commonNumberPickerModel.defaultSecondValue = defaultValueSecondUnitValue.toString()
        }

        return commonNumberPickerModel
    }

    // To get the default unit to set number picker
    private fun getDefaultUnit(etData: EditText, arrUnit: Array<String>): String {
        // With one unit no parsing is needed. With two, the first unit is used when it is found
        // past index 0, otherwise the position of the second unit is used, and substring runs to
        // the end of the text. Example: "160 lb" with ["kg","lb"]: "kg" is absent (-1), so "lb" at
        // index 4 gives "lb". The text must contain one of the first two units.
        return if (arrUnit.size == 1)
            arrUnit[0]
        else {
            val strText = etData.text.toString()
            if (strText.isEmpty())
                arrUnit[0]
            else
                strText.substring(if (strText.indexOf(arrUnit[0]) > 0) strText.indexOf(arrUnit[0]) else strText.indexOf(arrUnit[1]))
        }
    }

    // To get the default value in unit picker
    private fun getDefaultValue(etData: EditText, strUnit: String, needUnit: Boolean, defaultValue: Int): String {
        // Empty text falls back to defaultValue. With needUnit the value ends one character before
        // the unit, which expects one separating character such as a space: "72.5 kg" gives
        // "72.5". Without needUnit the whole text is returned unchanged.
        var strDefaultValue = etData.text.toString()
        strDefaultValue = if (strDefaultValue.isEmpty()) {
            defaultValue.toString()
        } else {
            if (needUnit) {
                strDefaultValue.substring(0, strDefaultValue.indexOf(strUnit) - 1)
            } else {
                strDefaultValue.substring(0, strDefaultValue.length)
            }
        }
        return strDefaultValue
    }

    /**
     * Copies each argument onto its matching model field with no checks on ranges or increments,
     * and returns the shared model.
     */
    private fun setNumberPickerValue(
        arrUnit: Array<String>,
        firstPickerMinValue: Int,
        firstPickerMaxValue: Int,
        firstPickerMinSecondValue: Int,
        firstPickerMaxSecondValue: Int,
        firstPickerIncrementValue: Int,
        firstPickerIncrementSecondValue: Int,
        isShowUnitPicker: Boolean,
        showFirstUnitTwoPicker: Boolean,
        showSecondUnitTwoPicker: Boolean,
        minFirstUnitSecondPickerValue: Int,
        maxFirstUnitSecondPickerValue: Int,
        minSecondUnitSecondPickerValue: Int,
        maxSecondUnitSecondPickerValue: Int,
        incrementFirstValueSecondPicker: Int,
        incrementSecondValueSecondPicker: Int,
        needUnit: Boolean,
    ): CommonNumberPickerModel {
        commonNumberPickerModel.minFirstUnitPickerValue = firstPickerMinValue
        commonNumberPickerModel.maxFirstUnitPickerValue = firstPickerMaxValue
        commonNumberPickerModel.minFirstSecondUnitPickerValue = firstPickerMinSecondValue
        commonNumberPickerModel.maxFirstSecondUnitPickerValue = firstPickerMaxSecondValue
        commonNumberPickerModel.strArrUnitType = arrUnit
        commonNumberPickerModel.incrementFirstValueFirstPicker = firstPickerIncrementValue
        commonNumberPickerModel.incrementSecondValueFirstPickerValue = firstPickerIncrementSecondValue
        commonNumberPickerModel.isShowUnitPicker = isShowUnitPicker
        commonNumberPickerModel.isShowFirstUnitTwoPicker = showFirstUnitTwoPicker
        commonNumberPickerModel.isShowSecondUnitTwoPicker = showSecondUnitTwoPicker
        commonNumberPickerModel.minFirstUnitSecondPickerValue = minFirstUnitSecondPickerValue
        commonNumberPickerModel.maxFirstUnitSecondPickerValue = maxFirstUnitSecondPickerValue
        commonNumberPickerModel.minSecondUnitSecondPickerValue = minSecondUnitSecondPickerValue
        commonNumberPickerModel.maxSecondUnitSecondPickerValue = maxSecondUnitSecondPickerValue
        commonNumberPickerModel.incrementFirstSecondValueSecondPickerValue = incrementFirstValueSecondPicker
        commonNumberPickerModel.incrementSecondValueSecondPickerValue = incrementSecondValueSecondPicker
        commonNumberPickerModel.isNeedUnit = needUnit
        return commonNumberPickerModel
    }

    /**
     * Decodes Base64 text into bytes and then into a Bitmap. decodeStream can return null for
     * bytes that are not an image; the compress call then throws, and that error is caught like
     * any other failure here, logged and turned into a null result.
     */
    fun stringToBitMap(image: String?): Bitmap? {
        try {
            val encodeByte: ByteArray = Base64.decode(image, Base64.DEFAULT)
            val inputStream = ByteArrayInputStream(encodeByte)
            val bmp = BitmapFactory.decodeStream(inputStream)
            val bos = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 50, bos)
            return bmp
        } catch (e: Exception) {
            log.error("$TAG stringToBitMap :", e.toString())
            return null
        }
    }

    /**
     * A whole-string match against the password rule kept in Constants, so a partial match counts
     * as invalid.
     */
    fun isPasswordPatternValid(etPassword: String): Boolean {
        val pattern: Pattern = Pattern.compile(Constants.PASSWORD_PATTERN_HC)
        val matcher: Matcher = pattern.matcher(etPassword)
        return matcher.matches()
    }

    fun userLogout(
        actContext: Activity,
        synchronizationPreferences: SHCSecurePreferences,
    ) {
        // These keys are built from Constants.USER_ID, so they must be removed while it still
        // holds the logged-in id; USER_ID is reset to 0 only further down.
        synchronizationPreferences.removeValue("AccessToken_" + Constants.USER_ID)
        synchronizationPreferences.removeValue("SyncIntervalTime_" + Constants.USER_ID)

        // Each of the three preference files is cleared completely rather than key by key; apply()
        // saves the change in the background and does not wait for it to finish.
        val sharedPref =
            actContext.getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE)
        sharedPref.edit().clear().apply()

        val sharedPref1 =
            actContext.getSharedPreferences("ScaleBatteriesPreferences", Context.MODE_PRIVATE)
        sharedPref1.edit().clear().apply()

        val sharedPref2 =
            actContext.getSharedPreferences("DevicePreference", Context.MODE_PRIVATE)
        sharedPref2.edit().clear().apply()

        // Both calls run before the global fields below are reset.
        AccessToken().setPdfExportStatisticsDate(actContext)
        SettingsDataHelper(actContext).setUserLogout()
        // The global session fields go back to their logged-out values. These include a cleared
        // identity, zero heights, the date format from getDF_MDY_DOT, 24-hour time, Imperial units
        // and no device configurations or current device users.
        Constants.USER_ID = 0
        Constants.PASSWORD = ""
        Constants.FIRST_NAME = ""
        Constants.LAST_NAME = ""
        Constants.EMAIL_ID = ""
        Constants.DOB = ""
        Constants.HeightCM = 0
        Constants.HeightFeet = 0
        Constants.HeightInch = 0
        Constants.IS_CLOUD = false
        Constants.IS_GUEST = false
        Constants.Gender = 0
        Constants.BiologicalGender = 0
        Constants.APP_DEVICE_ID = null
        HelperConstants.DATE_FORMAT = HelperConstants.FORMATTER_HELPER.getDF_MDY_DOT()
        HelperConstants.FORMATTER_HELPER.updateDateFormatter()
        HelperConstants.TIME_FORMAT = "24-hours"
        Constants.METRIC_FORMAT = "Imperial"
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
        // It is replaced with a fresh default object rather than left null, so reads after logout
        // still find an object.
        Constants.currentUserActivitySensorSettings = ActivitySensorSettings()
        Constants.currentDeviceId = 0
        Constants.isBluetoothDevicesAdded = false
        Constants.isNfcDevicesAdded = false

        // Navigation happens only when the activity is not already finishing; the state reset
        // above runs in either case.
        if (!actContext.isFinishing) {

            val i = Intent(actContext, WelcomeScreenNew::class.java)
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            actContext.startActivity(i)

            // finishAffinity closes this activity and the ones below it in the same task, so back
            // navigation does not return to screens of the logged-out user.
            ActivityCompat.finishAffinity(actContext)

        }
    }

    /**
     * Write runtime logs
     * @param logger : org.slf4j.Logger
     * @param context : Activity Context
     * @param tag : String (Tag value)
     * @param messageLog : String (runtime Log)
     */
    fun writeDetailLogs(
        logger: Logger,
        context: Context,
        tag: String,
        messageLog: String,
        isDetailed: Boolean,
    ) {
        // The switch is read from preferences on every call and is off when unset. Detailed
        // messages are written only when it is on, through the passed logger. Non-detailed
        // messages are always written, through this class's own logger. Detailed messages with the
        // switch off are dropped.
        try {
            val isDetailLog = context.getSharedPreferences(Constants.Pref_Name_DetailedLog, Context.MODE_PRIVATE)
                .getBoolean(Constants.Pref_key_isDetailLogOnOff, false)
            if (isDetailLog && isDetailed) {
                logger.debug(" Detailed log :: $tag :: $messageLog")
            } else if (!isDetailed) {
                log.debug("$tag :: $messageLog")
            }
        } catch (e: Exception) {
            // Exceptions thrown while reading preferences or writing the log are logged here and
            // not passed on to the caller.
            log.error("writeDetailLogs Error ::", e.stackTrace.toString())
        }
    }

    // Getting index of unit array values
    fun getIndexUnitValues(
        listItemUnit: String,
        arrMedicationLocalizationData: ArrayList<MedicationLocalization>?,
    ): Int {
        // Linear search comparing medValue to listItemUnit by equality. With duplicate entries the
        // earliest index wins, and -1 means no match. A null list throws at the !! instead of
        // returning -1.
        var index = 0
        for (medicationLocalization in arrMedicationLocalizationData!!) {
            if (medicationLocalization.medValue == listItemUnit) {
                return index
            }
            index++
        }
        return -1
    }

    // Synchronize data from guest to cloud
    fun createSyncQAfterGuestToCloud(context: Context) {
        // The table list has to be set up before syncGuestUserData reads it. One database handle
        // is opened, shared by every table and closed after the walk.
        Constants.setNonMasterTablesList()
        val db = DatabaseManager.getInstance().openDatabase()
        syncGuestUserData(context, db)
        db?.close()
    }

    // Synchronize data from guest to cloud
    private fun syncGuestUserData(
        context: Context,
        db: SQLiteDatabase,
    ) {
        // Each list entry supplies a table name and the name of the id column read from each of
        // its rows.
        for (i in Constants.getNonMasterTablesList().indices) {
            val nonMasterTablesList = Constants.getNonMasterTablesList()[i]
            fetchDataFromTable(context, nonMasterTablesList.tableName, nonMasterTablesList.fieldName, db)
        }
    }

    // Fetching data of each user's table which is not marked as deleted
    private fun fetchDataFromTable(
        context: Context,
        tableName: String,
        fieldName: String,
        db: SQLiteDatabase,
    ) {
        // Only rows with IsDeleted = 0 are queued. The loop runs count times and moves on after
        // each row, so an empty table does nothing; the cursor is closed once every row is done.
        val cursor =
            db.rawQuery(
                "SELECT * FROM $tableName WHERE IsDeleted = 0",
                null,
            )
        cursor.moveToFirst()
        val totalCount = cursor.count
        for (i in 0 until totalCount) {
            insertIntoSyncQ(context, tableName, fieldName, db, cursor)
            cursor.moveToNext()
        }
        cursor.close()
    }

    private fun insertIntoSyncQ(
        context: Context,
        tableName: String,
        fieldName: String,
        db: SQLiteDatabase,
        cursor: Cursor,
    ) {
        try {
            // The fieldName column is read for every row, even where the handler does not use it:
            // User, Settings, LoginActivity and the three settings tables that pass
            // Constants.USER_ID instead.
            val recordID = cursor.getInt(cursor.getColumnIndex(fieldName))
            // Each table name selects its own helper, which writes history for that record; a
            // table name not listed here leads to no action.
            when (tableName) {
                "User" -> ProfileDataHelper().manageHistory(context)
                "DeviceClientDetails" -> DeviceDataHelper(context).insertDeviceClientDetailsHistory(recordID.toLong())
                "DeviceClientRelationship" -> DeviceDataHelper(context).insertIntoDeviceClientRelationshipHistory(recordID.toLong())
                "Settings" -> SettingsFragment().manageHistory()
                "Measurements" -> BlutDruckDataHelper(context).manageHistory(recordID)
                "ScaleMeasurements" -> GewichtDataHelper(context).manageHistory(recordID)
                "ASMeasurements" -> ActivitySensorDataHelper(context).insertASMeasurementHistory(recordID)
                "ASSettings" -> SettingsDataHelper(context).insertASSettingsHistory(Constants.USER_ID)
                "GlucoseMeasurements" -> GlucoseDataHelper(context).manageHistory(recordID)
                "ASMeasurementDetails" -> ActivitySensorDataHelper(context).insertASMeasurementDetailHistory(recordID)
                "UserProfilePicture" -> CommonDataHelper(context).manageHistory(recordID)
                "LoginActivity" -> ClientManagementDataHelper().manageHistory(context, db, "", Constants.USER_ID)
                "SleepMaster" -> SleepDataHelper(context).manageHistory(recordID)
                "SleepDetails" -> SleepDataHelper(context).insertSleepDetailMeasurementHistory(recordID)
                "Medication" -> MedicationDataHelper(context).manageHistory(recordID)
                "WeightSettings" -> SettingsDataHelper(context).insertWeightSettingsHistory(Constants.USER_ID)
                "GlucoseSettings" -> SettingsDataHelper(context).insertGlucoseHistory(Constants.USER_ID)
                "MeasurementMedicationRef" -> {
                    // A reference row is routed by the first of these ids above 0, checked in this
                    // order: ASMeasurementDetailID, ScaleMeasurementID, SleepMasterId, then
                    // MeasurementID. The matching helper receives MeasurementMedicationId, and a
                    // row with none above 0 is skipped.
                    val asMeasurementDetailID = cursor.getInt(cursor.getColumnIndex("ASMeasurementDetailID"))
                    val scaleMeasurementID = cursor.getInt(cursor.getColumnIndex("ScaleMeasurementID"))
                    val measurementID = cursor.getInt(cursor.getColumnIndex("MeasurementID"))
                    val medicationID = cursor.getInt(cursor.getColumnIndex("MedicationId"))
                    val measurementMedicationID = cursor.getInt(cursor.getColumnIndex("MeasurementMedicationId"))
                    val sleepMasterID = cursor.getInt(cursor.getColumnIndex("SleepMasterId"))

                    if (asMeasurementDetailID > 0) {
                        ActivitySensorDataHelper(context).manageMedicationRefHistory(measurementMedicationID)
                    } else if (scaleMeasurementID > 0) {
                        GewichtDataHelper(context).manageMedicationRefHistory(measurementMedicationID)
                    } else if (sleepMasterID > 0) {
                        SleepDataHelper(context).manageMedicationRefHistory(measurementMedicationID)
                    } else if (measurementID > 0) {
                        BlutDruckDataHelper(context).manageMedicationRefHistory(measurementMedicationID)
                    }
                }
            }
        } catch (e: Exception) {
            // A failure on one row is logged, and the loop in fetchDataFromTable goes on with the
            // next row.
            log.error(TAG + " insertIntoSyncQ error", e)
        }
    }

    /**
     * The product is rounded through Float, so the result carries float precision. Zero input
     * returns 0.0 with no clamping. With isWeight the result is held between 11.0 and 441.0,
     * otherwise between 3.3 and 46.5. Example: 80 kg gives about 176.37, within range, while 250
     * kg gives about 551.16 and is clamped to 441.0. Negative input ends at the lower bound.
     */
    fun convertKgToPound(weightKg: Double, isWeight: Boolean): Double {
        var weightInPound: Double
        if (weightKg != 0.0) {
            // lb
            weightInPound =
                (weightKg * 2.20462).toFloat().toDouble()

            // Clamp to the allowed pound range
            if (isWeight) {
                if (weightInPound > 441.0)
                    weightInPound = 441.0
                if (weightInPound < 11.0)
                    weightInPound = 11.0
            } else {
                if (weightInPound > 46.5)
                    weightInPound = 46.5
                if (weightInPound < 3.3)
                    weightInPound = 3.3
            }
        } else {
            weightInPound = 0.0
        }
        return weightInPound
    }
}
