/*
 * Stores and reads a user's login history (the LoginActivity table) and registered devices (the
 * ClientManagement table) in an SQLCipher database obtained from the DatabaseManager singleton.
 * Records arrive through insertUserDeviceLoginHistory and insertSmartPhoneManagement. These turn
 * each model into ContentValues with getClientInformationCV or getDeviceInformationCV and keep
 * whichever copy has the later GlobalTime, matching rows on the Source column. Display reads
 * return only rows of Constants.USER_ID that are not flagged IsDeleted. Deletions mostly set
 * IsDeleted=1 with a fresh GlobalTime and UpdatedSource, and login-history deletions are also
 * queued in SynchronizationQueue by manageHistory, while delete(exceptLimit) removes rows
 * outright. Each public method that touches the database catches its own exceptions, logs them and
 * reports failure through its return value or a partial result.
 */
package com.obbetia.connect.healthmanager.data.datahelper

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.text.TextUtils
import com.obbetia.connect.healthmanager.core.json.ClientInformationModel
import com.obbetia.connect.healthmanager.core.json.LoginActivityModel
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import com.google.gson.Gson
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import net.zetetic.database.sqlcipher.SQLiteDatabase
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Keeps no database handle of its own: every method asks DatabaseManager for the database. Between
 * calls, only Constants.USER_ID, the app constants and FORMATTER_HELPER carry shared state.
 */
class ClientManagementDataHelper {

    /**
     * Names that other code can read without an instance. Some repeat instance fields below with
     * identical text, so either spelling refers to the same table or column.
     */
    companion object {
        /**
         * Marker that deleteRecord searches for inside a source value. The source is kept from its
         * first occurrence onward, so a source of abcULH42 contributes ULH42 to UpdatedSource.
         */
        const val TABLE_PREFIX = "ULH"
        const val TABLE_NAMEE = "ClientManagement"
        /**
         * Same text as loginActivityTable. insertUserDeviceLoginHistory uses this name for the
         * table, and manageHistory writes it as the TableName of each queued row.
         */
        const val TABLE_NAME = "LoginActivity"
        const val FIELD_GLOBAL_TIME = "GlobalTime"
        const val FIELD_SOURCE = "Source"
        const val FIELD_USER_ID = "UserId"
    }

    /**
     * Note that the stored text differs from the constant name for two entries: Ios maps to IPhone
     * and Web maps to WEB. Compare against platformValue, not name.
     */
    enum class Platform(var platformValue: String) {
        Android("Android"), Ios("IPhone"), Web("WEB")
    }

    private val log: Logger = LoggerFactory.getLogger(ClientManagementDataHelper::class.java)
    /**
     * Row cap applied by clientInformationForDisplay, so the display list holds at most 20 login
     * entries.
     */
    private val limitClientInformation = 20

    /**
     * Column names of the LoginActivity and ClientManagement tables. Most queries, ContentValues
     * and update clauses below refer to columns through these fields, so renaming a column means
     * changing it here.
     */
    private val FIELD_ID = "ID"
    private val FIELD_LoginDateTime = "LoginDateTime"
    private val FIELD_Platform = "Platform"
    private val FIELD_UserAgent = "UserAgent"
    private val FIELD_IsTrusted = "IsTrusted"
    private val FIELD_TrustedDateTime = "TrustedDateTime"
    private val FIELD_DeviceId = "DeviceId"
    private val FIELD_ClientHardwareModel = "ClientHardwareModel"
    private val FIELD_Browser = "Browser"
    private val FIELD_CreatedDate = "CreatedDate"
    private val FIELD_IsDeleted = "IsDeleted"
    private val FIELD_UserAgreement_IP = "UserAgreement_IP"
    private val FIELD_UserAgreement_UserAgent = "UserAgreement_UserAgent"
    private val FIELD_UserAgreement_FingerPrint = "UserAgreement_FingerPrint"
    private val FIELD_UpdatedSource = "UpdatedSource"
    private val FIELD_DeletedDate = "DeletedDate"
    private val FIELD_IsAddedManually = "IsAddedManually"
    private val FIELD_IncludeInGraph = "IncludeInGraph"
    private val FIELD_IsUpdatedManually = "IsUpdatedManually"
    private val FIELD_UpdatedDate = "UpdatedDate"
    private val FIELD_IsNewRecord = "IsNewRecord"
    private val FIELD_Revision = "Revision"
    /**
     * Same text as the companion's TABLE_NAME. The read, delete and history methods use this field
     * for the LoginActivity table.
     */
    private val loginActivityTable = "LoginActivity"
    private val FIELD_LoginAttemptStatus = "LoginAttemptStatus"
    private val TAG = ClientManagementDataHelper::class.java.simpleName
    /**
     * Carries the same text as the companion constant of the same name; getSmartphoneInformation,
     * deleteSmartPhoneDetail, deleteRecordd and insertSmartPhoneManagement use it for the device
     * table.
     */
    val TABLE_NAMEE = "ClientManagement"
    /**
     * Same marker as TABLE_PREFIX; deleteRecordd uses this copy when trimming a device source.
     */
    val TABLE_WEB_PREFIX = "ULH"
    /**
     * Public column names, several shared by both tables. UserId, Source, GlobalTime, OS and
     * OSVersion appear in both the login and device ContentValues.
     */
    val FIELD_UserId = "UserId"
    val FIELD_Name = "Name"
    val FIELD_OS = "OS"
    val FIELD_OSVersion = "OSVersion"
    val FIELD_LastLoggedInDate = "LastLoggedInDate"
    val FIELD_IsVerified = "IsVerified"
    val FIELD_GlobalTime = "GlobalTime"
    val FIELD_Source = "Source"
    val FIELD_DeletedFromDevice = "DeletedFromDevice"

    /**
     * Not cached: every read runs a fresh query through getClientInformation. Two reads can
     * therefore differ if rows changed in between.
     */
    val clientInformationForDisplay: ArrayList<LoginActivityModel>
        get() = getClientInformation(limitClientInformation)

    /**
     * Builds the full LoginActivity row that insertUserDeviceLoginHistory both inserts and updates
     * with. Because put stores nulls too, an update overwrites every listed column, including with
     * null values from the model. ID is not part of the row.
     */
    fun getClientInformationCV(userDeviceLoginHistory: LoginActivityModel): ContentValues {
        val contentValues = ContentValues()
        contentValues.put(FIELD_LoginDateTime, userDeviceLoginHistory.loginDateTime)
        contentValues.put(FIELD_Platform, userDeviceLoginHistory.platform)
        contentValues.put(FIELD_UserAgent, userDeviceLoginHistory.userAgent)
        contentValues.put(FIELD_IsTrusted, userDeviceLoginHistory.isTrusted)
        contentValues.put(FIELD_TrustedDateTime, userDeviceLoginHistory.trustedDateTime)
        contentValues.put(FIELD_DeviceId, userDeviceLoginHistory.deviceId)
        contentValues.put(FIELD_ClientHardwareModel, userDeviceLoginHistory.clientHardwareModel)
        contentValues.put(FIELD_Browser, userDeviceLoginHistory.browser)
        contentValues.put(FIELD_Source, userDeviceLoginHistory.source)
        contentValues.put(FIELD_GlobalTime, userDeviceLoginHistory.globalTime)
        contentValues.put(FIELD_CreatedDate, userDeviceLoginHistory.createdDate)
        contentValues.put(FIELD_IsDeleted, userDeviceLoginHistory.isDeleted)
        contentValues.put(FIELD_UserAgreement_IP, userDeviceLoginHistory.userAgreement_IP)
        contentValues.put(
            FIELD_UserAgreement_UserAgent,
            userDeviceLoginHistory.userAgreement_UserAgent
        )
        contentValues.put(
            FIELD_UserAgreement_FingerPrint,
            userDeviceLoginHistory.userAgreement_FingerPrint
        )
        // The owner comes from Constants.USER_ID rather than from the model, so every merged row
        // is attributed to the current user.
        contentValues.put(FIELD_UserId, Constants.USER_ID)
        contentValues.put(FIELD_UpdatedSource, userDeviceLoginHistory.updatedSource)
        contentValues.put(FIELD_DeletedDate, userDeviceLoginHistory.deletedDate)
        contentValues.put(FIELD_IsAddedManually, userDeviceLoginHistory.isAddedManually)
        contentValues.put(FIELD_IncludeInGraph, userDeviceLoginHistory.isIncludeInGraph)
        contentValues.put(FIELD_IsUpdatedManually, userDeviceLoginHistory.isUpdatedManually)
        contentValues.put(FIELD_UpdatedDate, userDeviceLoginHistory.updatedDate)
        contentValues.put(FIELD_IsNewRecord, userDeviceLoginHistory.isNewRecord)
        contentValues.put(FIELD_Revision, userDeviceLoginHistory.revision)
        contentValues.put(FIELD_LoginAttemptStatus, userDeviceLoginHistory.loginAttemptStatus)
        contentValues.put(FIELD_OS, userDeviceLoginHistory.os)
        contentValues.put(FIELD_OSVersion, userDeviceLoginHistory.osVersion)
        return contentValues
    }

    /**
     * Builds the ClientManagement row used by insertSmartPhoneManagement for both insert and
     * update. The owner comes from Constants.USER_ID, as in getClientInformationCV.
     */
    fun getDeviceInformationCV(userDeviceLoginHistory: ClientInformationModel): ContentValues {
        val contentValues = ContentValues()
        contentValues.put(FIELD_UserId, Constants.USER_ID)
        contentValues.put(FIELD_DeviceId, userDeviceLoginHistory.deviceId)
        contentValues.put(FIELD_Name, userDeviceLoginHistory.name)
        contentValues.put(FIELD_ClientHardwareModel, userDeviceLoginHistory.clientHardwareModel)
        contentValues.put(FIELD_OS, userDeviceLoginHistory.os)
        contentValues.put(FIELD_OSVersion, userDeviceLoginHistory.osVersion)
        contentValues.put(FIELD_LastLoggedInDate, userDeviceLoginHistory.lastLoggedInDate)
        contentValues.put(FIELD_IsVerified, userDeviceLoginHistory.isVerified)
        contentValues.put(FIELD_IsDeleted, userDeviceLoginHistory.isDeleted)
        contentValues.put(FIELD_Platform, userDeviceLoginHistory.platForm)
        contentValues.put(FIELD_GlobalTime, userDeviceLoginHistory.globalTime)
        contentValues.put(FIELD_CreatedDate, userDeviceLoginHistory.createdDate)
        contentValues.put(FIELD_DeletedDate, userDeviceLoginHistory.isDeleted)
        contentValues.put(FIELD_UpdatedSource, userDeviceLoginHistory.updatedSource)
        // Source receives recordIdentifier, not the model's source field.
        // insertSmartPhoneManagement looks rows up by this same value, so both must stay in step.
        contentValues.put(FIELD_Source, userDeviceLoginHistory.recordIdentifier)
        // DeletedFromDevice is added only when present, serialized to JSON by Gson. When it is
        // absent, an update leaves the stored column as it was, because update writes only the
        // keys it is given.
        if (userDeviceLoginHistory.deletedFromDevice != null) {
            val gson = Gson()
            contentValues.put(
                FIELD_DeletedFromDevice,
                gson.toJson(userDeviceLoginHistory.deletedFromDevice)
            )
        }
        contentValues.put(FIELD_Browser, userDeviceLoginHistory.browser)
        return contentValues
    }

    /**
     * Returns up to limit non-deleted login rows of the current user, newest LoginDateTime first.
     * Only the eight columns in columnArray are filled on each model. The list is empty when there
     * are no rows, and after an exception it holds whatever rows were read before the failure.
     */
    fun getClientInformation(limit: Int): ArrayList<LoginActivityModel> {
        val arrCI = ArrayList<LoginActivityModel>()
        var cursor: Cursor? = null
        try {
            val myDb = DatabaseManager.getInstance()!!.openDatabase()
            // Reads below address columns by position in this array (columnArray[0] is Platform,
            // [5] is ID and so on). Reordering the array without changing those indexes assigns
            // values to the wrong model fields.
            var columnArray = arrayOf(
                FIELD_Platform, FIELD_Browser, FIELD_LoginDateTime,
                FIELD_ClientHardwareModel, FIELD_Source, FIELD_ID, FIELD_LoginAttemptStatus,
                FIELD_OS
            )

            // The user id is written into the SQL text here, while getSmartphoneInformation binds
            // it as an argument; both select the same owner.
            val whereClause = FIELD_UserId + " = " + Constants.USER_ID + " AND " + FIELD_IsDeleted + " = 0"
            val orderByClause = FIELD_LoginDateTime + " DESC"

            // The limit goes to SQLite as text, so a limit of 20 becomes LIMIT 20 after the ORDER
            // BY.
            cursor = myDb!!.query(
                loginActivityTable,
                columnArray,
                whereClause,
                null,
                null,
                null,
                orderByClause,
                limit.toString()
            )

            // With zero rows the loop is skipped and the empty list is returned.
            if (cursor != null && cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val clientInformation = LoginActivityModel()
                    clientInformation.platform =
                        cursor.getString(cursor.getColumnIndex(columnArray[0]))
                    clientInformation.browser =
                        cursor.getString(cursor.getColumnIndex(columnArray[1]))
                    clientInformation.loginDateTime =
                        cursor.getString(cursor.getColumnIndex(columnArray[2]))
                    clientInformation.clientHardwareModel =
                        cursor.getString(cursor.getColumnIndex(columnArray[3]))
                    clientInformation.source =
                        cursor.getString(cursor.getColumnIndex(columnArray[4]))
                    clientInformation.ID = cursor.getString(cursor.getColumnIndex(columnArray[5]))
                    // loginAttemptStatus is the only column read as an integer; all the others are
                    // read as strings.
                    clientInformation.loginAttemptStatus =
                        cursor.getInt(cursor.getColumnIndex(columnArray[6]))
                    clientInformation.os = cursor.getString(cursor.getColumnIndex(columnArray[7]))
                    arrCI.add(clientInformation)
                }

                // Closed here on the normal path; the finally block closes it only when an
                // exception left it open.
                cursor.close()
            }
        } catch (e: Exception) {
            // The exception is swallowed, so callers cannot tell a failure from a short result.
            log.error(TAG + "getClientInformation() " + e.message + "" + ", " + e.cause)
        }finally {
            try {
                if (cursor != null) {
                    if (!cursor!!.isClosed) {
                        cursor.close()
                    }
                }
            } catch (e: Exception) {
                log.error(TAG + " Finally : getClientInformation() - error:" + e.message + ", " + e.cause)
            }
        }
        return arrCI
    }


    /**
     * Returns every device of the current user that is not deleted and is verified, with the most
     * recently changed device (highest GlobalTime) first. There is no row limit. After an
     * exception, the list holds whatever rows were read before the failure.
     */
    fun getSmartphoneInformation(): ArrayList<ClientInformationModel> {
        val deviceinfoSmartphoneManagementModelList = java.util.ArrayList<ClientInformationModel>()
        var cursor: Cursor? = null
        try {
            val myDb = DatabaseManager.getInstance().openDatabase()
            var columnArray = arrayOf(
                FIELD_Platform,
                FIELD_Name,
                FIELD_OSVersion,
                FIELD_LastLoggedInDate,
                FIELD_ClientHardwareModel,
                FIELD_Source,
                FIELD_DeviceId,
                FIELD_OS,
                FIELD_Browser
            )
            //get the smartphone information which is not deleted and verifed
            val whereClause =
                FIELD_UserId + "= ? AND " + FIELD_IsDeleted + " = 0 AND " + FIELD_IsVerified + " = 1"
            // Ordering uses GlobalTime, which the merge and delete paths refresh on every change,
            // rather than LastLoggedInDate.
            val orderByClause = FIELD_GlobalTime + " desc"

            // The null last argument means no LIMIT, so all matching devices are returned.
            cursor = myDb.query(
                TABLE_NAMEE,
                columnArray,
                whereClause,
                arrayOf(Constants.USER_ID.toString()),
                null,
                null,
                orderByClause,
                null
            )

            if (cursor != null && cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val deviceinfoSmartphoneManagemetModel = ClientInformationModel()
                    deviceinfoSmartphoneManagemetModel.platForm =
                        cursor.getString(cursor.getColumnIndex(columnArray[0]))

                    deviceinfoSmartphoneManagemetModel.name =
                        cursor.getString(cursor.getColumnIndex(columnArray[1]))
                    deviceinfoSmartphoneManagemetModel.osVersion =
                        cursor.getString(cursor.getColumnIndex(columnArray[2]))
                    deviceinfoSmartphoneManagemetModel.lastLoggedInDate =
                        cursor.getString(cursor.getColumnIndex(columnArray[3]))
                    deviceinfoSmartphoneManagemetModel.clientHardwareModel =
                        cursor.getString(cursor.getColumnIndex(columnArray[4]))
                    // This column holds the recordIdentifier written by getDeviceInformationCV, so
                    // model.source here carries that identifier.
                    deviceinfoSmartphoneManagemetModel.source =
                        cursor.getString(cursor.getColumnIndex(columnArray[5]))
                    deviceinfoSmartphoneManagemetModel.deviceId =
                        cursor.getString(cursor.getColumnIndex(columnArray[6]))
                    deviceinfoSmartphoneManagemetModel.os =
                        cursor.getString(cursor.getColumnIndex(columnArray[7]))
                    deviceinfoSmartphoneManagemetModel.browser =
                        cursor.getString(cursor.getColumnIndex(columnArray[8]))
                    deviceinfoSmartphoneManagementModelList.add(deviceinfoSmartphoneManagemetModel)
                }
                cursor.close()
            }
        } catch (e: Exception) {
            log.error(TAG + "getSmartphoneInformation() " + e.message + "" + ", " + e.cause)
        } finally {
            try {
                if (cursor != null) {
                    if (!cursor!!.isClosed) {
                        cursor.close()
                    }
                }
                // Runs after the cursor is closed and inside its own try, so a failure here is
                // logged without changing the returned list.
                DatabaseManager.getInstance().closeDatabase()
            } catch (e: Exception) {
                log.error(TAG + " Finally : getSmartphoneInformation() - error:" + e.message + ", " + e.cause)
            }
        }
        return deviceinfoSmartphoneManagementModelList
    }


    /**
     * Soft-deletes every non-deleted device of userId whose DeviceId starts with
     * deleteItemDeviceId, by calling deleteRecordd for each match. Returns false only when an
     * exception is thrown; a row that deleteRecordd fails to update still leaves the result true.
     */
    fun deleteSmartPhoneDetail(
        context: Context,
        userId: Int,
        userDeviceLoginHistoryList: List<ClientInformationModel>?,
        deleteItemDeviceId: String?
    ): Boolean {
        var cursor: Cursor? = null
        try {
            val myDb = DatabaseManager.getInstance().openDatabase()

            //Getting data from database
            val rawquery =
                "select " + FIELD_DeviceId + ", " + FIELD_Source + " from " + TABLE_NAMEE + " where " + FIELD_UserId + " = " + userId + " AND (" + FIELD_DeviceId + " like ?) AND " + FIELD_IsDeleted + " = 0 "
            // In LIKE, % matches any run of characters, so the pattern is a prefix match. An id of
            // abc selects abc, abc1 and abcdef alike.
            cursor = myDb.rawQuery(rawquery, arrayOf(deleteItemDeviceId + "%%"))

            if (cursor != null && cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val deviceId = cursor.getString(cursor.getColumnIndex(FIELD_DeviceId))
                    val source = cursor.getString(cursor.getColumnIndex(FIELD_Source))

                    // The formatters are read again on every row. If FORMATTER_HELPER has not set
                    // them, the !! throws, and the catch turns that into a false result.
                    val DATE_FORMAT_FOR_SAVE_SOURCE =
                        FORMATTER_HELPER.dfymdhmsDash!!
                    val DATE_FORMAT_FOR_SAVE_GLOABALTIME =
                        FORMATTER_HELPER.dfymdthmssZDashWithTZ!!

                    // Updates go to the same table the open cursor is reading, one device row at a
                    // time. Unlike the login-history path, nothing is queued for synchronization.
                    deleteRecordd(
                        context,
                        myDb,
                        deviceId,
                        userId,
                        source,
                        DATE_FORMAT_FOR_SAVE_SOURCE,
                        DATE_FORMAT_FOR_SAVE_GLOABALTIME
                    )
                }
            }
        } catch (e: java.lang.Exception) {
            log.error(TAG + "deleteSmartPhoneDetail Error: " + e.message + "" + ", " + e.cause)
            return false
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed) {
                    cursor.close()
                }
            }
        }
        return true
    }

    /**
     * Hard-deletes the current user's login rows whose Source is not among the exceptLimit newest
     * non-deleted rows by LoginDateTime. For example, with 25 non-deleted rows, 3 already-deleted
     * rows and exceptLimit 20, the 5 oldest live rows and the 3 deleted rows are removed, unless
     * they share a Source with a kept row. No sync entries are queued.
     */
    fun delete(exceptLimit: Int): Boolean {
        try {
            val myDb = DatabaseManager.getInstance()!!.openDatabase()!!
            val sb = StringBuilder()
            // Edge cases of the built SQL: exceptLimit 0 gives LIMIT 0, an empty subquery, and so
            // removes all of the user's rows. In SQLite a negative limit means no limit, which
            // keeps everything. If any kept Source is NULL, NOT IN yields NULL for every row and
            // nothing is deleted.
            sb.append("delete from ")
                .append(loginActivityTable)
                .append(" where ")
                .append(FIELD_UserId)
                .append(" = ")
                .append(Constants.USER_ID)
                .append(" AND ")
                .append(FIELD_Source)
                .append(" not in (select ")
                .append(FIELD_Source)
                .append(" from ")
                .append(loginActivityTable)
                .append(" where ")
                .append(FIELD_UserId)
                .append(" = ")
                .append(Constants.USER_ID)
                .append(" AND ")
                .append(FIELD_IsDeleted)
                .append(" = 0 order by ")
                .append(FIELD_LoginDateTime)
                .append(" desc limit ")
                .append(exceptLimit)
                .append(')')

            // execSQL reports no row count, so true only means the statement ran without throwing.
            myDb.execSQL(sb.toString())
        } catch (e: Exception) {
            log.error(TAG + "delete error:" + e.message + ", " + e.cause)
            return false
        }
        return true
    }

    /**
     * Soft-deletes all non-deleted login rows of userId, one at a time through deleteRecord, which
     * also queues each changed row for synchronization. Returns false only when an exception is
     * thrown; the results of the individual deleteRecord calls are ignored.
     */
    fun deleteUserDeviceLoginHistoryByUser(
        context: Context,
        userId: Int,
        userDeviceLoginHistoryList: List<LoginActivityModel>?
    ): Boolean {
        var cursor: Cursor? = null
        try {
            val myDb = DatabaseManager.getInstance()!!.openDatabase()!!

            //Getting data from database
            val rawquery =
                "select " + FIELD_ID + ", " + FIELD_Source + " from " + loginActivityTable + " where " + FIELD_UserId + " = " + userId + " AND " + FIELD_IsDeleted + " = 0 "
            // Selects the rows before any update. Each iteration then changes a row that this
            // cursor has already returned.
            cursor = myDb.rawQuery(rawquery, null)

            if (cursor != null && cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val ID = cursor.getString(cursor.getColumnIndex(FIELD_ID))
                    val source = cursor.getString(cursor.getColumnIndex(FIELD_Source))
                    val DATE_FORMAT_FOR_SAVE_SOURCE =
                        FORMATTER_HELPER.dfymdhmsDash!!
                    val DATE_FORMAT_FOR_SAVE_GLOABALTIME =
                        FORMATTER_HELPER.dfymdthmssZDashWithTZ!!
                    // A row already deleted by another caller simply makes deleteRecord return
                    // false here; the loop continues.
                    deleteRecord(
                        context,
                        myDb,
                        ID,
                        userId,
                        source,
                        DATE_FORMAT_FOR_SAVE_SOURCE,
                        DATE_FORMAT_FOR_SAVE_GLOABALTIME
                    )
                }
                cursor.close()
            }
        } catch (e: java.lang.Exception) {
            log.error(TAG + "deleteUserDeviceLoginHistoryByUser Error: " + e.message + "" + ", " + e.cause)
            return false
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed) {
                    cursor.close()
                }
            }
        }
        return true
    }

    /**
     * Stamps the row with ID as deleted, using the current time in two formats: DeletedDate in the
     * source format and GlobalTime in the global format. Returns manageHistory's result when a row
     * changed, and false when no row had that ID.
     */
    private fun deleteRecord(
        context: Context,
        myDb: SQLiteDatabase,
        ID: String,
        userId: Int,
        source: String,
        DATE_FORMAT_FOR_SAVE_SOURCE: SimpleDateFormat,
        DATE_FORMAT_FOR_SAVE_GLOABALTIME: SimpleDateFormat
    ): Boolean {
        //Mark the user device login data as deleted in the local db
        val currentDate = Date()
        val sourceDate = DATE_FORMAT_FOR_SAVE_SOURCE.format(currentDate)
        val globalTime = DATE_FORMAT_FOR_SAVE_GLOABALTIME.format(currentDate)
        val values = ContentValues()
        values.put(FIELD_IsDeleted, 1)
        values.put(FIELD_DeletedDate, sourceDate)
        values.put(FIELD_GlobalTime, globalTime)
        // UpdatedSource is the app type and version, then the device id, then the trimmed source.
        // With source abcULH42 the suffix is ULH42; an empty source adds nothing; a source without
        // the marker is appended whole.
        values.put(
            FIELD_UpdatedSource,
            Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + if (TextUtils.isEmpty(
                    source
                )
            ) source else if (source.contains(TABLE_PREFIX)) source.substring(
                source.indexOf(TABLE_PREFIX)
            ) else source
        )

        // manageHistory must run after the update, because it reads the row back with Select * and
        // queues that snapshot, so the queued data already carries IsDeleted=1.
        return if (myDb.update(loginActivityTable, values, "$FIELD_ID=?", arrayOf(ID)) > 0) {
            //Manage History to synchronize remotely
            manageHistory(context, myDb, ID, userId)
        } else {
            false
        }
    }

    /**
     * Device counterpart of deleteRecord. It also clears IsVerified, which drops the device from
     * getSmartphoneInformation. The update is matched on DeviceId and UserId, and the row is not
     * queued for synchronization.
     */
    private fun deleteRecordd(
        context: Context,
        myDb: SQLiteDatabase,
        deviceId: String,
        userId: Int,
        source: String,
        DATE_FORMAT_FOR_SAVE_SOURCE: SimpleDateFormat,
        DATE_FORMAT_FOR_SAVE_GLOABALTIME: SimpleDateFormat
    ): Boolean {
        //Mark the device as deleted and unverified in the local db
        val currentDate = Date()
        val globalTime = DATE_FORMAT_FOR_SAVE_GLOABALTIME.format(currentDate)
        val values = ContentValues()
        values.put(FIELD_IsDeleted, 1)
        values.put(FIELD_IsVerified, 0)
        // Unlike deleteRecord, DeletedDate here is written in the GlobalTime format. The two
        // tables therefore hold deletion dates in different formats.
        values.put(FIELD_DeletedDate, DATE_FORMAT_FOR_SAVE_GLOABALTIME.format(currentDate))
        values.put(FIELD_GlobalTime, globalTime)
        // As in deleteRecord, a source without TABLE_WEB_PREFIX is appended whole.
        values.put(
            FIELD_UpdatedSource,
            Constants.APP_TYPE_AND_VERSION +
                    Constants.APP_DEVICE_ID + if (source.contains(TABLE_WEB_PREFIX)) source.substring(source.indexOf(TABLE_WEB_PREFIX), source.length) else source
        )

        // Succeeds when at least one row matches. Duplicate rows with the same DeviceId and UserId
        // are all updated together.
        if (myDb.update(
                TABLE_NAMEE,
                values,
                "$FIELD_DeviceId=? And $FIELD_UserId=?",
                arrayOf(deviceId, userId.toString())
            ) > 0
        ) {
            log.info(TAG + " deleteRecord - remove device: success fully one device ")
            return true
        } else {
            return false
        }
    }

    /**
     * Copies one LoginActivity row into SynchronizationQueue as UserId, TableName and RecordData.
     * Returns false in guest mode without cloud, or when any step throws. Callers pass the same
     * database they just updated, so the snapshot reflects that update.
     */
    fun manageHistory(context: Context?, myDb: SQLiteDatabase, userDeviceLoginHistoryId: String, userId: Int): Boolean {
        var cursor: Cursor? = null
        try {
            //In guest mode without cloud nothing is queued for synchronization
            if (!Constants.IS_CLOUD && Constants.IS_GUEST) {
                return false
            }
            val selectQuery =
                "Select * from " + loginActivityTable + " Where " + FIELD_ID + " = ? "
            // Selects all columns so the queued RecordData captures the whole row, not just the
            // changed fields.
            cursor = myDb.rawQuery(selectQuery, arrayOf(userDeviceLoginHistoryId))

            // The cursor is handed to CommonDataHelper.getJSONString as is. A null result trips
            // the !!, and the catch turns that into false.
            val recordData = CommonDataHelper.getJSONString(context, cursor)!!

            val values = ContentValues()
            values.put("UserId", userId)
            values.put(
                "TableName",
                ClientManagementDataHelper.TABLE_NAME
            )
            values.put("RecordData", recordData)
            // insert reports failure by return value rather than by throwing. That value is not
            // checked, so true means only that nothing threw.
            myDb.insert("SynchronizationQueue", null, values)
            cursor.close()
        } catch (e: java.lang.Exception) {
            log.error(TAG + "manageHistory Error: " + e.message + "" + ", " + e.cause)
            return false
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed) {
                    cursor.close()
                }
            }
        }
        return true
    }

    /**
     * Merges incoming login records into LoginActivity, keyed on Source and the current user. A
     * stored row is overwritten only when the incoming GlobalTime is strictly later. A missing row
     * is inserted unless the incoming record is already flagged deleted.
     */
    fun insertUserDeviceLoginHistory(userDeviceLoginHistoryArrayList: ArrayList<LoginActivityModel>) {
        var cursor: Cursor? = null
        try {
            val myDb = DatabaseManager.getInstance().openDatabase()
            log.debug(
                TAG + " insertUserDeviceLoginHistory, no of records:" + userDeviceLoginHistoryArrayList.size
            )
            for (userDeviceLoginHistory in userDeviceLoginHistoryArrayList) {
                //look up the locally stored record with the same source
                cursor = myDb.rawQuery(
                    "Select " + FIELD_GlobalTime + " from " + TABLE_NAME + " where " +
                            FIELD_Source + "=? and UserId=" + Constants.USER_ID,
                    arrayOf(userDeviceLoginHistory.source.toString())
                )
                // The first matching row alone decides whether an update happens. The update
                // itself then applies to every row with that Source and user.
                if (cursor.count > 0 && cursor.moveToFirst()) {
                    try {
                        val df =
                            FORMATTER_HELPER.dfymdthmssDashWithTZ!!
                        val dateString: String =
                            cursor.getString(cursor.getColumnIndex(FIELD_GlobalTime))
                        // sdt starts as the current time but is overwritten with the stored time.
                        // A stored GlobalTime shorter than 19 characters makes the substring throw
                        // an index exception, not a ParseException, so the outer catch ends the
                        // whole batch.
                        val sdt = Date()
                        // keep only the date-time part without the time zone
                        val s = dateString.substring(0, 19)
                        //getting local date
                        sdt.time = df.parse(s).time
                        // update only if the record from the server is newer than the local one
                        if ((FORMATTER_HELPER.dfymdthmssDashWithTZ!!).parse(
                                userDeviceLoginHistory.globalTime
                            )
                                .getTime() > sdt.time
                        ) {
                            // Example: if the stored time parses to 1000 ms and the incoming one
                            // to 2000 ms, the row is rewritten. If both are 1000 ms, the incoming
                            // record is discarded.
                            val recordsUpdatedCI = myDb.update(
                                TABLE_NAME, getClientInformationCV(userDeviceLoginHistory),
                                "" + FIELD_Source + "=? and " + FIELD_UserId + "=" + Constants.USER_ID,
                                arrayOf(userDeviceLoginHistory.source.toString())
                            )
                            log.debug(TAG + "insertUserDeviceLoginHistory, Record updated:$recordsUpdatedCI")
                        } else {
                            log.debug(
                                TAG
                                        + " insertUserDeviceLoginHistory record already there as updated, so discard API record for source:"
                                        + userDeviceLoginHistory.source
                            )
                        }
                    } catch (e: ParseException) {
                        // Only this record is skipped. The loop then closes its cursor and
                        // continues with the next one.
                        log.error(TAG + " insertUserDeviceLoginHistory - ParseException:" + e.message, e)
                    }
                } else {
                    //not stored yet: insert it unless it is already deleted
                    if (!userDeviceLoginHistory.isDeleted) {
                        // The row is built by getClientInformationCV, so the insert and the later
                        // updates store the same column set.
                        val recordsUpdatedCI = myDb.insert(
                            TABLE_NAME,
                            null,
                            getClientInformationCV(userDeviceLoginHistory)
                        )
                        log.debug("$TAG insertUserDeviceLoginHistory Record inserted: $recordsUpdatedCI")
                    } else {
                        log.debug(
                            TAG
                                    + " insertUserDeviceLoginHistory, record already deleted, so discard API record for source: "
                                    + userDeviceLoginHistory.source
                        )
                    }
                }
                // Each iteration closes its own cursor before the variable is reassigned. The
                // finally block covers only the one left open by an exception.
                cursor.close()
            }
        } catch (e: Exception) {
            // An exception here abandons the remaining records. Rows already written stay, because
            // no transaction wraps the loop.
            log.error(TAG + " insertUserDeviceLoginHistory - error:" + e.message, e)
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed) {
                    cursor.close()
                }
            }
        }
    }

    /**
     * Device counterpart of insertUserDeviceLoginHistory. The ClientManagement row is matched on
     * its Source column against the incoming recordIdentifier. The row is updated only when the
     * incoming GlobalTime is strictly later, and inserted only when it is absent and not flagged
     * deleted.
     */
    fun insertSmartPhoneManagement(deviceinfoSmartphoneManagemetArrayList: ArrayList<ClientInformationModel>) {
        var cursor: Cursor? = null
        try {
            val myDb = DatabaseManager.getInstance().openDatabase()
            for (deviceinfoSmartphoneManagemetModel in deviceinfoSmartphoneManagemetArrayList) {
                //look up the locally stored device with the same record identifier
                cursor = myDb.rawQuery(
                    "Select " + FIELD_GlobalTime + " from " + TABLE_NAMEE +
                            " where " + FIELD_Source + "=? and "
                            + FIELD_UserId + "=" + Constants.USER_ID,
                    arrayOf(deviceinfoSmartphoneManagemetModel.recordIdentifier.toString())
                )

                // As in the login merge, a stored GlobalTime shorter than 19 characters throws
                // outside the ParseException catch and ends the whole batch.
                if (cursor.count > 0 && cursor.moveToFirst()) {
                    try {
                        val df =
                            FORMATTER_HELPER.dfymdthmssDashWithTZ!!

                        val dateString: String =
                            cursor.getString(cursor.getColumnIndex(FIELD_GlobalTime))

                        val sdt = Date()

                        // keep only the date-time part without the time zone
                        val s = dateString.substring(0, 19)

                        //getting local date
                        sdt.time = df.parse(s).time
                        // update only if the record from the server is newer than the local one
                        if ((FORMATTER_HELPER.dfymdthmssDashWithTZ!!).parse(
                                deviceinfoSmartphoneManagemetModel.globalTime
                            ).time > sdt.time
                        ) {
                            // The key is recordIdentifier, matching the value
                            // getDeviceInformationCV writes into Source, so the updated row keeps
                            // its key.
                            val recordsUpdatedCI = myDb.update(
                                TABLE_NAMEE,
                                getDeviceInformationCV(deviceinfoSmartphoneManagemetModel),
                                ""  + FIELD_Source + "=? and "
                                        + FIELD_UserId + "=" + Constants.USER_ID,
                                arrayOf(deviceinfoSmartphoneManagemetModel.recordIdentifier.toString())
                            )
                            log.debug(
                                TAG + " insertSmartPhoneManagement",
                                "Record updated:$recordsUpdatedCI"
                            )
                        } else {
                            log.debug(
                                TAG + " insertSmartPhoneManagement",
                                " record already there as updated, so discard API record for source:"
                                        + deviceinfoSmartphoneManagemetModel.source
                            )
                        }
                    } catch (e: ParseException) {
                        log.error(TAG + " insertSmartPhoneManagement - ParseException:" + e.message, e)
                    }
                } else {
                    //row is not present yet: insert it unless it is already deleted
                    if (!deviceinfoSmartphoneManagemetModel.isDeleted) {
                        // Devices that are not yet stored arrive here; a record already flagged
                        // deleted is never inserted, so deleted devices do not reappear.
                        val recordsUpdatedCI = myDb.insert(
                            TABLE_NAMEE,
                            null,
                            getDeviceInformationCV(deviceinfoSmartphoneManagemetModel)
                        )
                        log.debug(
                            TAG + " insertSmartPhoneManagement",
                            "Record inserted:$recordsUpdatedCI"
                        )

                    } else {
                        log.debug(
                            TAG + " insertSmartPhoneManagement",
                            " record already remove, so discard API record for source:"
                                    + deviceinfoSmartphoneManagemetModel.source
                        )
                    }
                }
                // Closed at the end of each pass, as in the login merge; the finally block handles
                // a cursor left open by an exception.
                cursor.close()
            }
        } catch (e: Exception) {
            log.error(TAG + " insertSmartPhoneManagement - error:" + e.message, e)
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed) {
                    cursor.close()
                }
            }
        }
    }
}
