/*
 * Builds the request bodies for the app's web service calls. Some functions return finished JSON
 * text, built by string concatenation, Gson or org.json. Others return maps that the caller
 * serializes. Most fill fixed platform fields such as OS and SourcePlatform, read device details
 * from Build, and take user values from the shared static fields in Constants. The three
 * database-backed settings builders copy the user's first matching row into Constants, close the
 * cursor and database, and then read their map back from those fields. createUserInfoMap calls all
 * three, so building it also rewrites the shared date, time, language and glucose settings.
 */
package com.cydezo.common.utility.webService

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.os.Build
import android.provider.Settings
import android.util.Log

import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT
import com.google.gson.Gson
import com.cydezo.application.ApplicationMgmt
import com.cydezo.common.utility.extendedControls.SHCEditText

import java.text.ParseException
import java.util.Date
import java.util.HashMap
import java.util.TimeZone

import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * TAG prefixes the messages logged by the two date-parsing fallbacks below;
 * getRequestDataForUpdatePassword logs through the Logger it is given instead of this file-level
 * one.
 */
private const val TAG = "ApiPreparation"
private val log = LoggerFactory.getLogger("ApiPreparation")

/**
 * Assembles the logout body by hand rather than with a serializer, giving six string fields in
 * this fixed order; each value goes between literal quotes as-is, and the last field has no
 * trailing comma so the closing brace can follow directly.
 */
fun getJsonDataForLogoutFromApi(currentAccessToken: String): String {
    var params = "{\"UserName\":\"" + Constants.EMAIL_ID + "\","
    params += "\"Password\":\"" + Constants.encryptedPassword + "\","
    params += "\"CurrentAccessToken\":\"" + currentAccessToken + "\","
    params += "\"LoginPlatform\":\"Android\","
    params += "\"VersionNumber\":\"" + Constants.APP_VERSION_Nr + "\","
    params += "\"SourcePlatform\":\"Android\""
    params += "}"
    return params
}

/**
 * Convenience overload that passes Constants.FINAL_IDENTIFIER as the final identifier.
 */
fun getJsonDataForLoginToApi(context: Context?, currentAccessToken: String): String {
    return getJsonDataForLoginToApi(context, currentAccessToken, Constants.FINAL_IDENTIFIER)
}

/**
 * Gson serializes a HashMap, so key order in the output follows hash order, not the order of the
 * assignments below; with Gson's default settings, entries whose value is null, such as an unset
 * device name, are left out of the JSON.
 */
@Suppress("DEPRECATION")
fun getJsonDataForLoginToApi(context: Context?, currentAccessToken: String, finalIdentifier: String): String {
    val json = HashMap<String, Any?>()
    // The upgrade flag is read before the map is built and only added when true, so a normal login
    // carries no isAppUpgrade key at all rather than false.
    var isAppUpgrade = Constants.isAppUpgradeForLoginToApi(context)
    json["PhoneModel"] = Build.BRAND + " " + Build.MODEL
    json["UserName"] = Constants.EMAIL_ID
    json["ApplicationVersion"] = "AN"
    json["OS"] = "Android"
    json["DeviceId"] = ApplicationMgmt.checkAndGetAndroidUUID()
    json["OsVersion"] = Build.VERSION.SDK_INT.toString()
    json["timeZone"] = TimeZone.getDefault().id
    json["VersionNumber"] = Constants.APP_VERSION_Nr
    // The context is used only here, to read the user-visible device name from global settings.
    json["Name"] = Settings.Global.getString(context?.contentResolver, Settings.Global.DEVICE_NAME)
    json["SourcePlatform"] = "Android"
    json["LoginPlatform"] = "Android"
    json["FinalIdentifier"] = finalIdentifier
    json["Platform"] = "Android"
    json["AccessToken"] = currentAccessToken
    json["Password"] = Constants.encryptedPassword

    if (isAppUpgrade)
        json["isAppUpgrade"] = isAppUpgrade

    return Gson().toJson(json)
}

/**
 * Unlike the login builder, this uses the lowercase keys password and userName and sends the
 * password exactly as the caller passes it, not Constants.encryptedPassword; the map is returned
 * for the caller to serialize.
 */
@Suppress("DEPRECATION")
fun getValidateUserInfoMap(context: Context?, userEmail: String, userPassword: String): Map<Any, Any?> {
    val params = HashMap<Any, Any?>()
    params["SourcePlatform"] = "Android"
    params["PhoneModel"] = Build.BRAND + " " + Build.MODEL
    params["password"] = userPassword
    params["OS"] = "Android"
    params["DeviceId"] = ApplicationMgmt.checkAndGetAndroidUUID()
    params["OsVersion"] = Build.VERSION.SDK_INT.toString()
    params["timeZone"] = TimeZone.getDefault().id
    params["PlatForm"] = "Android"
    params["userName"] = userEmail
    params["VersionNumber"] = Constants.APP_VERSION_Nr
    params["Name"] = Settings.Global.getString(context?.contentResolver, Settings.Global.DEVICE_NAME)
    return params
}

/**
 * Carries only the default time zone ID, for example "Europe/Berlin".
 */
fun getROACheckSubmitMap(): Map<Any, Any?> {
    val params = HashMap<Any, Any?>()
    params["timeZone"] = TimeZone.getDefault().id
    return params
}

/**
 * Parses the birth date with the current DATE_FORMAT and re-emits it year-month-day with dashes.
 * If parsing throws ParseException, the error is logged and a null date goes on to
 * getDateFormatting.
 */
@Suppress("DEPRECATION")
fun getNewUserInfoMap(context: Context?, userBirthDate: String?, password: String?, etSureName: SHCEditText?, selectedFeet: Int?, etFirstName: SHCEditText?, selectedCM: Int?, emailID: String?, selectedInch: Int?, imageData: String?): Map<Any, Any?> {
    val params = HashMap<Any, Any?>()
    val userDob = try {
        Constants.getDateStringToDateFormationParse(userBirthDate, DATE_FORMAT, false) as Date
    } catch (e: ParseException) {
        log.error("$TAG: getNewUserInfoMap :- Error parsing date string to date format$e")
        null
    }
    val isGmtTimeFormat = false
    // A single Date instance feeds both the newsletter timestamp and the GDPR acceptance time, so
    // the two stamps describe the same instant.
    val date = Date()
    // This call passes true as the third argument, while the birth date below passes
    // isGmtTimeFormat, which is false.
    val systemDate: String = Constants.getDateFormatting(date, FORMATTER_HELPER.DF_YMDTHMSSS_DASH, true)
    val dobValue = Constants.getDateFormatting(userDob, FORMATTER_HELPER.DF_YMD_DASH, isGmtTimeFormat)
    params["PlatForm"] = "Android"
    params["OsVersion"] = Build.VERSION.SDK_INT.toString()
    params["Password"] = password
    params["SourcePlatform"] = "Android"
    params["DOB"] = dobValue
    // Both name fields are dereferenced with !!, so a null etSureName or etFirstName throws
    // NullPointerException; the other nullable parameters are stored as they are.
    params["LastName"] = etSureName!!.text.toString()
    params["HeightFeet"] = selectedFeet
    // Settings come from the in-memory values through getSystemsSettingsMap, not from the
    // database.
    params["Settings"] = getSystemsSettingsMap()
    params["FirstName"] = etFirstName!!.text.toString()
    params["GDPRAcceptedDateTime"] = UserDataHelper.getGDPRUTCFormatValue(date)
    params["GDPRAcceptedPlatform"] = "ANDROID"
    params["Gender"] = Constants.Gender
    params["HeightCm"] = selectedCM
    params["DeviceId"] = ApplicationMgmt.checkAndGetAndroidUUID()
    params["IsAcceptedTermsOfDataProtection"] = true
    params["IsAcceptedTermsOfService"] = true
    params["OS"] = "Android"
    params["culture"] = Constants.LANGUAGE
    params["PhoneModel"] = Build.BRAND + " " + Build.MODEL
    params["VersionNumber"] = Constants.APP_VERSION_Nr
    params["IsReceiveNewsLetters"] = true
    params["IsAlreadyCloudUser"] = false
    params["Name"] = Settings.Global.getString(context?.contentResolver, Settings.Global.DEVICE_NAME)
    params["Email"] = emailID
    params["IsGDPRAccepted"] = 1
    params["HeightInch"] = selectedInch
    params["ReceiveNewsLettersGlobalTime"] = systemDate
    params["UserLevel"] = "Advanced"
    params["KeyIdentifier"] = null
    params["isDoubleOptInNewsletter"] = 1
    params["Source"] = Constants.APP_TYPE_AND_VERSION
    params["BiologicalGender"] = Constants.BiologicalGender
    // The picture is nested as its own object; a null image becomes an empty ImageData string
    // through getImageMap.
    params["UserProfilePicture"] = getImageMap(imageData)

    return params
}

/**
 * Reads only the current static fields and never touches the database. It has four keys and no
 * FirstDayOfWeek, unlike getSystemSettingsMap.
 */
fun getSystemsSettingsMap(): Map<String, String> {
    val systemSettingsMap = HashMap<String, String>()

    systemSettingsMap["TimeFormat"] = TIME_FORMAT
    systemSettingsMap["DateFormat"] = DATE_FORMAT
    systemSettingsMap["MetricFormat"] = Constants.METRIC_FORMAT
    systemSettingsMap["Language"] = Constants.LANGUAGE
    return systemSettingsMap
}

/**
 * Wraps the Base64 image under ImageData, substituting an empty string for null so the map value
 * is never null.
 */
private fun getImageMap(imageDataBase64: String?): Map<String, String> {
    val profileImageMap = HashMap<String, String>()
    profileImageMap["ImageData"] = imageDataBase64 ?: ""
    return profileImageMap
}

/**
 * Every value except OS comes from the arguments. The model goes under ClientHardwareModel,
 * whereas getSmartPhoneManagement sends it as PhoneModel inside a wrapped Data string.
 */
fun getreqdata(deviceIdToDelete: String?, currentDeviceId: String, osVersion: String, phoneModel: String, platForm: String, name: String?): Map<Any, Any?> {

    val params = HashMap<Any, Any?>()
    params["DeviceIdToDelete"] = deviceIdToDelete
    params["CurrentDeviceId"] = currentDeviceId
    params["ClientHardwareModel"] = phoneModel
    params["PlatForm"] = platForm
    params["OS"] = "Android"
    params["OsVersion"] = osVersion
    params["Name"] = name

    return params
}

/**
 * Serializes release version, software type, app version and source platform with Gson.
 */
fun getJsonDataForSourceDeviceId(finalidentifier: String, releaseVersion: String, softwareType: String): String {

    val json = HashMap<String, Any?>()
    json["ReleaseVersion"] = releaseVersion
    json["SoftwareType"] = softwareType
    json["VersionNumber"] = Constants.APP_VERSION_Nr
    json["SourcePlatform"] = "Android"
    return Gson().toJson(json)
}

/**
 * Produces a one-field object, for example {"udid":"<uuid>"}.
 */
fun getJsonDataForScaleDeviceIDFor(strUUid: String): String {
    val json = HashMap<String, Any?>()
    json["udid"] = strUUid
    return Gson().toJson(json)
}

/**
 * JSONObject.put can throw JSONException. If it does, the error is logged through the passed
 * logger and the function still returns whatever fields were added before the failure, possibly
 * just "{}".
 */
fun getRequestDataForUpdatePassword(currentPassword: String, newPassword: String, log: Logger): String {
    val requestJson = JSONObject()

    try {
        requestJson.put("VersionNumber", Constants.APP_VERSION_Nr)
        requestJson.put("currentpassword", currentPassword)
        requestJson.put("newpassword", newPassword)
        requestJson.put("SourcePlatform", "Android")
    } catch (e: JSONException) {
        log.error("GetUpdatePasswordService - getRequestData JSON error:" + Log.getStackTraceString(e))
    } catch (e: Exception) {
        log.error("GetUpdatePasswordService - getRequestData error:" + Log.getStackTraceString(e))
    }
    return requestJson.toString()
}

/**
 * Sends the email, platform and device UUID for account deletion.
 */
@SuppressLint("HardwareIds")
fun getUserDeleteData(): Map<Any, Any?> {
    val params = HashMap<Any, Any?>()

    params["Email"] = Constants.EMAIL_ID
    // The server field is filled with the device UUID
    params["UserIpAddress"] = ApplicationMgmt.checkAndGetAndroidUUID()
    params["PlatForm"] = "Android"
    return params
}

/**
 * The row is selected by concatenating Constants.USER_ID into the where clause. If no row exists,
 * the map is filled from whatever values Constants already held. Each openDatabase here is paired
 * with a closeDatabase after the cursor is closed.
 */
fun getGlucoseSettingsMap(): Map<Any, Any> {
    val glucoseSettingsHashMap = HashMap<Any, Any>()
    val sqLitedb = DatabaseManager.getInstance().openDatabase()
    val glucoseSettingsCursor: Cursor = sqLitedb.query("GlucoseSettings", null, "UserId=" + Constants.USER_ID, null, null, null, null)!!
    if (glucoseSettingsCursor != null && glucoseSettingsCursor.count != 0) {
        if (glucoseSettingsCursor.moveToFirst()) {
            // Only the first row is read
            while (!glucoseSettingsCursor.isAfterLast) {
                Constants.DisplayUnit = glucoseSettingsCursor.getString(glucoseSettingsCursor.getColumnIndex("DisplayUnit"))
                Constants.TargetStartValue_mmol = glucoseSettingsCursor.getFloat(glucoseSettingsCursor.getColumnIndex("TargetStartValue_mmol"))
                Constants.TargetEndValue_mmol = glucoseSettingsCursor.getFloat(glucoseSettingsCursor.getColumnIndex("TargetEndValue_mmol"))
                Constants.TargetStartValue_mgdl = glucoseSettingsCursor.getFloat(glucoseSettingsCursor.getColumnIndex("TargetStartValue_mgdl"))
                Constants.TargetEndValue_mgdl = glucoseSettingsCursor.getFloat(glucoseSettingsCursor.getColumnIndex("TargetEndValue_mgdl"))
                // The GlobalTime column is stored into Constants.GLOBAL_TIME and later sent under
                // the key GLOBAL_TIME, not GlobalTime.
                Constants.GLOBAL_TIME = glucoseSettingsCursor.getString(glucoseSettingsCursor.getColumnIndex("GlobalTime"))

                break
            }
        }
    }
    glucoseSettingsCursor?.close()
    DatabaseManager.getInstance().closeDatabase()

    glucoseSettingsHashMap["DisplayUnit"] = Constants.DisplayUnit
    glucoseSettingsHashMap["TargetStartValue_mmol"] = Constants.TargetStartValue_mmol
    glucoseSettingsHashMap["TargetEndValue_mmol"] = Constants.TargetEndValue_mmol
    glucoseSettingsHashMap["TargetStartValue_mgdl"] = Constants.TargetStartValue_mgdl
    glucoseSettingsHashMap["TargetEndValue_mgdl"] = Constants.TargetEndValue_mgdl
    glucoseSettingsHashMap["GLOBAL_TIME"] = Constants.GLOBAL_TIME

    return glucoseSettingsHashMap
}

/**
 * Works like getGlucoseSettingsMap but for activity sensor settings: seven integer columns from
 * the user's first ASSettings row are copied into Constants, then read back into the map.
 */
fun getASSettingsMap(): Map<Any, Any> {
    val aSSettingsHashMap = HashMap<Any, Any>()
    val sqLitedb = DatabaseManager.getInstance().openDatabase()
    val aSSettingsCursor: Cursor = sqLitedb.query("ASSettings", null, "UserId=" + Constants.USER_ID, null, null, null, null)!!
    if (aSSettingsCursor != null && aSSettingsCursor.count != 0) {
        if (aSSettingsCursor.moveToFirst()) {
            // Only the first row is read
            while (!aSSettingsCursor.isAfterLast) {
                Constants.GoalSteps = aSSettingsCursor.getInt(aSSettingsCursor.getColumnIndex("GoalSteps"))
                Constants.StrideWalkCm = aSSettingsCursor.getInt(aSSettingsCursor.getColumnIndex("StrideWalkCm"))
                Constants.StrideWalkFt = aSSettingsCursor.getInt(aSSettingsCursor.getColumnIndex("StrideWalkFt"))
                Constants.StrideWalkInch = aSSettingsCursor.getInt(aSSettingsCursor.getColumnIndex("StrideWalkInch"))
                Constants.StrideRunCm = aSSettingsCursor.getInt(aSSettingsCursor.getColumnIndex("StrideRunCm"))
                Constants.StrideRunFt = aSSettingsCursor.getInt(aSSettingsCursor.getColumnIndex("StrideRunFt"))
                Constants.StrideRunInch = aSSettingsCursor.getInt(aSSettingsCursor.getColumnIndex("StrideRunInch"))

                break
            }
        }
    }
    aSSettingsCursor?.close()
    DatabaseManager.getInstance().closeDatabase()

    aSSettingsHashMap["GoalSteps"] = Constants.GoalSteps
    aSSettingsHashMap["StrideWalkCm"] = Constants.StrideWalkCm
    aSSettingsHashMap["StrideWalkFt"] = Constants.StrideWalkFt
    aSSettingsHashMap["StrideWalkInch"] = Constants.StrideWalkInch
    aSSettingsHashMap["StrideRunCm"] = Constants.StrideRunCm
    aSSettingsHashMap["StrideRunFt"] = Constants.StrideRunFt
    aSSettingsHashMap["StrideRunInch"] = Constants.StrideRunInch
    return aSSettingsHashMap
}

/**
 * Refreshes the shared date, time, metric, language and first-day-of-week settings from the user's
 * first Settings row. With no row, the map repeats the values already held in memory.
 */
fun getSystemSettingsMap(): Map<Any, Any> {
    val systemSettingsMap = HashMap<Any, Any>()

    val sqLitedb = DatabaseManager.getInstance().openDatabase()
    val systemSettingsCursor: Cursor = sqLitedb.query("Settings", null, "UserId=" + Constants.USER_ID, null, null, null, null)!!
    if (systemSettingsCursor != null && systemSettingsCursor.count != 0) {
        if (systemSettingsCursor.moveToFirst()) {
            // Only the first row is read
            while (!systemSettingsCursor.isAfterLast) {
                DATE_FORMAT = systemSettingsCursor.getString(systemSettingsCursor.getColumnIndex("DateFormat"))
                // The formatter update runs only when a row is found, right after DATE_FORMAT has
                // been reassigned from the database.
                FORMATTER_HELPER.updateDateFormatter()
                TIME_FORMAT = systemSettingsCursor.getString(systemSettingsCursor.getColumnIndex("TimeFormat"))
                Constants.METRIC_FORMAT = systemSettingsCursor.getString(systemSettingsCursor.getColumnIndex("MetricFormat"))
                Constants.LANGUAGE = systemSettingsCursor.getString(systemSettingsCursor.getColumnIndex("Language"))
                Constants.FIRST_DAY_OF_WEEK = systemSettingsCursor.getInt(systemSettingsCursor.getColumnIndex("FirstDayOfWeek"))

                break
            }
        }
    }
    systemSettingsCursor?.close()
    DatabaseManager.getInstance().closeDatabase()

    systemSettingsMap["TimeFormat"] = TIME_FORMAT
    systemSettingsMap["DateFormat"] = DATE_FORMAT
    systemSettingsMap["MetricFormat"] = Constants.METRIC_FORMAT
    systemSettingsMap["Language"] = Constants.LANGUAGE
    // FirstDayOfWeek appears only in this database-backed map, not in getSystemsSettingsMap.
    systemSettingsMap["FirstDayOfWeek"] = Constants.FIRST_DAY_OF_WEEK
    return systemSettingsMap
}

/**
 * Builds the full profile from Constants for account creation. The three settings builders run in
 * turn, each opening and closing the database. Because getSystemSettingsMap runs first, culture
 * reads LANGUAGE after it may have been refreshed from the Settings table.
 */
fun createUserInfoMap(userEmail: String, userPassword: String): Map<Any, Any?> {
    val params = HashMap<Any, Any?>()
    params["Email"] = userEmail
    params["Password"] = userPassword
    params["FirstName"] = Constants.FIRST_NAME
    params["LastName"] = Constants.LAST_NAME
    params["Gender"] = Constants.Gender
    params["UserLevel"] = "Advanced"
    params["DOB"] = Constants.DOB
    params["HeightCm"] = Constants.HeightCM
    params["HeightFeet"] = Constants.HeightFeet
    params["HeightInch"] = Constants.HeightInch
    params["Source"] = Constants.APP_TYPE_AND_VERSION
    params["IsCreateFromIPhone"] = true
    params["IsAlreadyCloudUser"] = true
    params["KeyIdentifier"] = null
    params["Settings"] = getSystemSettingsMap()
    params["GlucoseSettings"] = getGlucoseSettingsMap()
    params["ActivitySensorSettings"] = getASSettingsMap()
    params["DeviceClassDurationSetting"] = null
    params["culture"] = Constants.LANGUAGE

    return params
}

/**
 * Parses the birth date with the current DATE_FORMAT and re-emits it with dashes; a ParseException
 * is logged and leaves a null date. Unlike the new-user map, this sends Constants.PASSWORD and the
 * stored KEY_IDENTIFIER rather than null.
 */
@Suppress("DEPRECATION")
fun getUpdateSiteUserInfoMap(userBirthDate: String, selectedCM: Int, selectedFeet: Int, selectedInch: Int): Map<Any, Any?> {
    val params = HashMap<Any, Any?>()
    val userDob = try {
        Constants.getDateStringToDateFormationParse(userBirthDate, DATE_FORMAT, false) as Date
    } catch (e: ParseException) {
        log.error("$TAG: getUpdateSiteUserInfoMap :- Error parsing date string to date format${e}")
        null
    }
    val isGmtTimeFormat = false
    val dobValue: String = Constants.getDateFormatting(userDob, FORMATTER_HELPER.DF_YMD_DASH, isGmtTimeFormat)

    params["Email"] = Constants.EMAIL_ID
    params["Password"] = Constants.PASSWORD
    params["FirstName"] = Constants.FIRST_NAME
    params["LastName"] = Constants.LAST_NAME
    params["Gender"] = Constants.Gender
    params["BiologicalGender"] = Constants.BiologicalGender
    params["DOB"] = dobValue
    params["HeightCm"] = selectedCM
    params["HeightFeet"] = selectedFeet
    params["HeightInch"] = selectedInch
    params["UserLevel"] = "Advanced"

    params["IsCreateFromIPhone"] = true
    params["Source"] = Constants.APP_TYPE_AND_VERSION

    params["KeyIdentifier"] = Constants.KEY_IDENTIFIER
    // Settings here come from memory through getSystemsSettingsMap, without the database read that
    // createUserInfoMap performs.
    params["Settings"] = getSystemsSettingsMap()
    params["culture"] = Constants.LANGUAGE

    return params
}

/**
 * Carries only the current user's email.
 */
fun getEmailConfReqData(): Map<Any, Any?> {
    val params = HashMap<Any, Any?>()
    params["Email"] = Constants.EMAIL_ID
    return params
}

/**
 * The device fields are serialized first and stored as a string under Data. When the outer map is
 * itself serialized, that value stays escaped text, for example
 * {"Data":"{\"OS\":\"Android\",...}","SourcePlatform":"Android"}.
 */
fun getSmartPhoneManagement(deviceIdToDelete: String, currentDeviceId: String, phoneModel: String, platForm: String, osVersion: String, name: String): Map<Any, Any?> {

    val params = HashMap<String, Any?>()
    params["DeviceIdToDelete"] = deviceIdToDelete
    params["CurrentDeviceId"] = currentDeviceId
    params["PhoneModel"] = phoneModel
    params["PlatForm"] = platForm
    params["OS"] = "Android"
    params["OsVersion"] = osVersion
    params["Name"] = name
    val jsonString = HashMap<Any, Any?>()
    val jsondata: String = Gson().toJson(params)
    jsonString["Data"] = jsondata
    jsonString["VersionNumber"] = Constants.APP_VERSION_Nr
    jsonString["SourcePlatform"] = "Android"
    return jsonString
}

/**
 * Sends the stored email with the encrypted password, matching the credentials used by the login
 * and logout builders.
 */
fun getDataPrivacyReqData(): Map<Any, Any?> {
    val params = HashMap<Any, Any?>()
    params["Email"] = Constants.EMAIL_ID
    params["Password"] = Constants.encryptedPassword
    return params
}
