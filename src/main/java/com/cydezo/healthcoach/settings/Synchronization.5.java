package com.cydezo.healthcoach.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.ObbetiaDevices;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.Devices;
import com.obbetia.connect.healthmanager.core.json.Settings;
import com.obbetia.connect.healthmanager.core.json.UploadDataCounts;
import com.obbetia.connect.healthmanager.core.json.UserDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to perform the synchronization operations - Download and Upload with server.
 *
 */
public class Synchronization {
    private final Logger log = LoggerFactory.getLogger(Synchronization.class);
    private final String TAG;

    private String sync_user;
    private String sync_SystemSettings;
    private String sync_Devices;
    private String sync_SyncHistory;
    private String sync_SyncRecordHistory;
    private String sync_DeviceClientRelationship;
    private String sync_ObbetiaDevices;

    private Context context;

    private Date downloadStartTime;

    /**
     * Inserts the synchronization record history.
     *
     * @param uploadDataCounts Refers {@link UploadDataCounts} object which contains record count of each and every table.
     */
    private void insertSyncRecordHistory(UploadDataCounts uploadDataCounts) {
        // Every table's last synced count is written for the global Constants.USER_ID, one update
        // and one database open/close per table.
        syncHistoryTableName("ASSettings", uploadDataCounts.getASSettingsLastCount(), Constants.USER_ID);
        syncHistoryTableName("DeviceClassDurationSettings",
                uploadDataCounts.getDeviceClassDurationSettingsLastCount(), Constants.USER_ID);
        syncHistoryTableName("GlucoseMeasurement", uploadDataCounts.getGlucoseMeasurementLastCount(), Constants.USER_ID);
        syncHistoryTableName("GlucoseSettings", uploadDataCounts.getGlucoseSettingsLastCount(), Constants.USER_ID);
        syncHistoryTableName("MeasurementMedicationRef", uploadDataCounts.getMeasurementMedicationRefLastCount(), Constants.USER_ID);
        syncHistoryTableName("Measurements", uploadDataCounts.getMeasurementsLastCount(), Constants.USER_ID);
        syncHistoryTableName("Medication", uploadDataCounts.getMedicationLastCount(), Constants.USER_ID);
        syncHistoryTableName("ScaleMeasurement", uploadDataCounts.getScaleMeasurementLastCount(), Constants.USER_ID);
        syncHistoryTableName("User", uploadDataCounts.getUserLastCount(), Constants.USER_ID);
        syncHistoryTableName("Settings", uploadDataCounts.getSettingsLastCount(), Constants.USER_ID);
        syncHistoryTableName("UserDevices", uploadDataCounts.getUserDevicesLastCount(), Constants.USER_ID);
        syncHistoryTableName("UserTargetWeight", uploadDataCounts.getUserTargetWeightLastCount(), Constants.USER_ID);
        syncHistoryTableName("UserWHRManagement", uploadDataCounts.getUserWHRManagementLastCount(), Constants.USER_ID);
        syncHistoryTableName("DeviceClientDetails", uploadDataCounts.getDeviceClienDetailsLastCount(), Constants.USER_ID);
        syncHistoryTableName("DeviceClientRelationship", uploadDataCounts.getDeviceClienRelationShipLastCount(), Constants.USER_ID);
        syncHistoryTableName("ASMeasurements", uploadDataCounts.getASMeasurementLastCount(), Constants.USER_ID);
        syncHistoryTableName("ASMeasurementDetails", uploadDataCounts.getASMeasurementDetailLastCount(), Constants.USER_ID);
        syncHistoryTableName("SleepDetails", uploadDataCounts.getSleepDetailsLastCount(), Constants.USER_ID);
        syncHistoryTableName("SleepMaster", uploadDataCounts.getSleepMasterLastCount(), Constants.USER_ID);
        syncHistoryTableName("PdfExportStatistics", uploadDataCounts.getPdfExportStatisticsLastCount(), Constants.USER_ID);
    }

    /**
     * Updates the synchronization record count in database.
     *
     * @param syncTableName        Name of the table which is sent with server.
     * @param lastsynchistoryCount Record count of each and every table which is synchronized with server.
     * @param UserId               UserId.
     */
    private void syncHistoryTableName(String syncTableName, int lastsynchistoryCount, int UserId) {
        SQLiteDatabase database = null;
        try {
            database = DatabaseManager.getInstance().openDatabase();
            ContentValues values = new ContentValues();
            values.put("LastsyncHistoryID", lastsynchistoryCount);
            // Each table has its own row per user in the record history, and only existing rows
            // are updated; a missing row is not created.
            database.update(sync_SyncRecordHistory, values, "UserId=? AND TableName=?", new String[]{String.valueOf(UserId), syncTableName});
        } catch (Exception e) {
            log.error(TAG + ":syncHistoryTableName:" + e.getMessage(), e);
        } finally {
            // This closes through DatabaseManager, which pairs with the open call above; a failed
            // open leaves database null, so no close happens.
            if (database != null && database.isOpen()) DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Updates the synchronization history.
     *
     * @param values A set of values. if the values contains a mapping for a field then its entry in the row.
     */
    private void updateSyncHistory(ContentValues values) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
        format1.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();
        values.put("EndTime", format1.format(date));
        // The row is chosen by the global Constants.SYNC_HISTORY_ID, so that id must belong to the
        // current sync run before this is called.
        database.update(sync_SyncHistory, values, "SyncHistoryId=" + Constants.SYNC_HISTORY_ID, null);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Inserts the sync history for download.
     *
     * @param tableName    Name of the table which is used for download operation.
     * @param recordcounts Number of records downloaded for the table.
     */
    private void insertSyncHistoryForDownload(String tableName, int recordcounts) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.query("SyncHistoryDetail", null, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", tableName}, null, null, null);

        ContentValues values = new ContentValues();
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
        format1.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();

        values.put("SyncHistoryId", Constants.SYNC_HISTORY_ID);
        // downloadStartTime must be set before this method runs, because formatting a null Date
        // throws.
        values.put("DownloadStartTime", format1.format(downloadStartTime));
        values.put("DownloadEndTime", format1.format(date));
        values.put("DownloadStatus", 5);
        values.put("TableName", tableName);
        values.put("DownloadedRecords", recordcounts);
        // The update-or-insert choice is keyed on SyncHistoryId plus TableName, so a second
        // download of the same table in one sync run overwrites its row instead of adding a new
        // one.
        if (cursor.getCount() > 0 && cursor != null) {
            database.update("SyncHistoryDetail", values, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", tableName});
        } else {
            database.insert("SyncHistoryDetail", null, values);
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Updates the {@link UserDetails} which are synchronized with backend.
     *
     * @param userdetails {@link UserDetails} object which contains user details which has to be
     *                    updated in local database.
     */
    private void insertUserDetails(UserDetails userdetails) throws ParseException {
        Cursor cursor;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        cursor = database.rawQuery("Select * From User where Source=?", new String[]{String.valueOf(userdetails.getSource())});
        // Only an existing row with the same Source is updated; when no local user matches,
        // nothing is inserted and the server record is dropped.
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            Date LastSynchedDate = new Date();
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new Locale(Constants.SYS_LOCALE));
            format1.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date dbDate = format1.parse(cursor.getString(cursor.getColumnIndex("GlobalTime")));

            Date curDate = format1.parse(userdetails.getGlobalTime());

            // Server data wins only when its GlobalTime is strictly newer than the stored one, so
            // an equal timestamp leaves the local row unchanged.
            if ((curDate.getTime() > dbDate.getTime())) {
                ContentValues values = new ContentValues();

                // The DOB is parsed in the device's default time zone, not UTC, so the stored
                // millisecond value depends on where the phone is set.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                Date date = sdf.parse(userdetails.getDOB());

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // Calendar.HOUR is the 12-hour field, so setting it to 0 leaves the AM/PM marker
                // as it was; a DOB of 15:30 becomes 12:00 noon, not midnight.
                calendar.set(Calendar.HOUR, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date resultDOB = new Date(calendar.getTimeInMillis());

                values.put("FirstName", userdetails.getFirstName());
                values.put("LastName", userdetails.getLastName());
                values.put("Gender", userdetails.getGender());
                // DOB is stored as a double holding epoch milliseconds, while the in-memory
                // Constants.DOB below keeps a formatted string.
                values.put("DOB", Double.valueOf(resultDOB.getTime()));
                values.put("HeightCM", userdetails.getHeightCm());
                values.put("HeightFeet", userdetails.getHeightFeet());
                values.put("HeightInch", userdetails.getHeightInch());
                values.put("EMailId", userdetails.getEmail());
                values.put("IsNewRecord", userdetails.getIsNewRecord());
                values.put("IsGuestUser", userdetails.getIsGuestUser());
                // GlobalTime is restamped with the local sync moment rather than the server's
                // value, so the next comparison measures against when this device applied the
                // change.
                values.put("GlobalTime", format1.format(LastSynchedDate));
                values.put("UpdatedDate", LastSynchedDate.getTime());
                values.put("Source", userdetails.getSource());
                values.put("UpdatedSource", userdetails.getUpdatedSource());
                // The static Constants mirror the stored user so that screens reading them see the
                // new values without querying the database again.
                Constants.FIRST_NAME = userdetails.getFirstName();
                Constants.LAST_NAME = userdetails.getLastName();
                Constants.HeightCM = userdetails.getHeightCm();
                Constants.HeightFeet = userdetails.getHeightFeet();
                Constants.HeightInch = userdetails.getHeightInch();
                Constants.Gender = userdetails.getGender();
                sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
                Constants.DOB = sdf.format(resultDOB);
                Log.d(TAG, "DOB : " + Constants.DOB);

                database.update(sync_user, values, "Source=?", new String[]{String.valueOf(userdetails.getSource())});
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Updates the {@link Settings} which are synchronized with backend.
     *
     * @param settings {@link Settings} object which contains system settings details which has to be
     *                 updated in local database. .
     */
    private void insertSettings(Settings settings) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery("Select * From Settings where Source=?", new String[]{String.valueOf(settings.getSource())});
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            Date LastSynchedDate = new Date();
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new Locale(Constants.SYS_LOCALE));
            format1.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date dbGlobalTime = null;
            Date curGlobalTime = null;
            try {
                // Only the first 19 characters are parsed, which drops any fractional seconds so
                // the stored value matches the "yyyy-MM-dd'T'HH:mm:ss" pattern.
                dbGlobalTime = format1.parse(cursor.getString(cursor.getColumnIndex("GlobalTime")).substring(0, 19));
                curGlobalTime = format1.parse(settings.getGlobalTime());
            } catch (ParseException e) {
                Log.e(TAG, "insertSettings()", e);
                log.error("insertSettings() - ", e);
            }

            // If either parse above failed, the matching date stays null and this comparison
            // throws a NullPointerException, which escapes because this method has no outer catch.
            if ((curGlobalTime.getTime() > dbGlobalTime.getTime())) {
                // The change flags are raised before the new values are copied into Constants,
                // because each check compares the incoming format with the old one.
                if (!settings.getDateFormat().equals(Constants.DATE_FORMAT))
                    Constants.isDateFormatChanged = true;
                if (!settings.getTimeFormat().equals(Constants.TIME_FORMAT))
                    Constants.isTimeFormatChanged = true;
                if (!settings.getMetricFormat().equals(Constants.METRIC_FORMAT))
                    Constants.isUnitFormatChanged = true;
                /**** Date format ****/
                values.put("DateFormat", settings.getDateFormat());
                Constants.DATE_FORMAT = settings.getDateFormat();
/**** Time format****/
                values.put("TimeFormat", settings.getTimeFormat());
                Constants.TIME_FORMAT = settings.getTimeFormat();
                /**** Metric Format****/
                values.put("MetricFormat", settings.getMetricFormat());
                Constants.METRIC_FORMAT = settings.getMetricFormat();
/**** Language****/
                if (!settings.getLanguage().equals(Constants.LANGUAGE)) {
                    values.put("Language", settings.getLanguage());
                    Constants.LANGUAGE = settings.getLanguage();
                    // The locale is applied through the Context held by this object, so context
                    // must be set before settings are synced.
                    com.obbetia.connect.healthmanager.core.util.Utilities.setLocale(Constants.LANGUAGE, context);
                    Constants.isLanguageChanged = true;
                    Constants.IS_LANGUAGE = true;
                    Constants.isGewichtDataFragmentUpdate = true;
                    Constants.isGlucoseDataFragmentUpdate = true;
                    Constants.isBlutDruckDataFragmentUpdate = true;
                    Constants.isMedicationDataActivityUpdate = true;
                    Constants.isActivityDataFragmentUpdate = true;
                    Constants.isSleepDataFragmentUpdate = true;
                    Constants.isSleepTimelineGraphNeedToUpdate = true;
                    Constants.isOverviewScreenUpdate = true;
                } /**** First Day of Week ****/
                // FirstDayOfWeek is saved on every newer settings record, even when the language
                // has not changed.
                values.put("FirstDayOfWeek", settings.getFirstDayOfWeek());
                Constants.FIRST_DAY_OF_WEEK = settings.getFirstDayOfWeek();

                values.put("Source", settings.getSource());
                values.put("GlobalTime", format1.format(LastSynchedDate));
                values.put("UpdatedSource", settings.getUpdatedSource());
                values.put("CreatedDate", settings.getCreatedDate());
                values.put("UpdatedDate", format1.format(LastSynchedDate));
                values.put("Revision", settings.getRevision());
                values.put("IsDeleted", settings.getIsDeleted());
                values.put("IsNewRecord", settings.getIsNewRecord());
                database.update(sync_SystemSettings, values, "Source=?", new String[]{String.valueOf(settings.getSource())});
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Updates the {@link Devices} which are synchronized with backend.
     *
     * @param devices {@link Devices} object which contains individual device details which has to be
     *                updated in local database.
     */
    private void insertDevices(ArrayList<Devices> devices) {

        Cursor cursor;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        for (int i = 0; i < devices.size(); i++) {
            Devices device = devices.get(i);
            Date dbDate = null;
            try {
                // A date that fails to parse leaves dbDate null, and formatting it in the
                // CreatedDate line below then throws.
                dbDate = format1.parse(device.getCreatedDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            ContentValues values = new ContentValues();
            values.put("DeviceID", device.getDeviceId());
            values.put("DeviceClassId", device.getDeviceClassId());
            values.put("DeviceName", device.getDeviceName());
            values.put("Unit", device.getUnit());
            values.put("NoOfSupportedUsers", device.getNoOfSupportedUsers());
            values.put("Sequence", device.getSequence());
            // CreatedDate is rewritten from the server's ISO form, with a "T", to a
            // space-separated form. For example, 2020-01-02T03:04:05 becomes 2020-01-02 03:04:05.
            values.put("CreatedDate", sdf1.format(dbDate));
            // A device is shown only when it is not deleted and is flagged as an Android device;
            // every other case stores false.
            if (!device.isIsDeleted() && device.isIsAndroidDevice()) {
                values.put("ShowDevice", true);
            } else {
                values.put("ShowDevice", false);
            }
            // DeviceID is put straight into the selection string, so it has to be a numeric value
            // for this query and the update to match.
            cursor = database.query(sync_Devices, null, "DeviceID" + "=" + device.getDeviceId(), null, null, null, null);
            if (cursor.getCount() > 0) {
                database.update(sync_Devices, values, "DeviceID=" + device.getDeviceId(), null);
            } else {
                database.insert(sync_Devices, null, values);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();

    }

    /**
     * Updates the {@link ObbetiaDevices} details which are synchronized with backend.
     *
     * @param obbetiaDevices {@link ObbetiaDevices} object which contains device details which has to be
     *                      updated in local database.
     */
    private void insertObbetiaDevices(ArrayList<ObbetiaDevices> obbetiaDevices) {
        Cursor cursor;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        for (int i = 0; i < obbetiaDevices.size(); i++) {
            ObbetiaDevices obbetiaDevice = obbetiaDevices.get(i);
            ContentValues values = new ContentValues();
            values.put("DeviceClass", obbetiaDevice.getDeviceClass());
            values.put("DeviceCategory", obbetiaDevice.getDeviceCategory());
            values.put("DeviceName", obbetiaDevice.getDeviceName());
            values.put("CreatedDate", obbetiaDevice.getCreatedDate());
            values.put("UpdatedDate", obbetiaDevice.getUpdatedDate());
            values.put("Revision", obbetiaDevice.getRevision());
            values.put("DeletedDate", obbetiaDevice.getDeletedDate());
            values.put("IsDeleted", obbetiaDevice.isIsDeleted());
            values.put("GlobalTime", obbetiaDevice.getGlobalTime());
            values.put("IsNewRecord", obbetiaDevice.isIsNewRecord());
            values.put("Source", obbetiaDevice.getSource());
            values.put("UpdatedSource", obbetiaDevice.getUpdatedSource());
            cursor = database.query(sync_ObbetiaDevices, null, "ID" + "=" + obbetiaDevice.getID(), null, null, null, null);
            if (cursor.getCount() > 0) {
                database.update(sync_ObbetiaDevices, values, "ID=" + obbetiaDevice.getID(), null);
            } else {
                // ID is added only when inserting, so an update never changes the key of an
                // existing row.
                values.put("ID", obbetiaDevice.getID());
                database.insert(sync_ObbetiaDevices, null, values);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * Updates the {@link DeviceClientRelationship} which are synchronized with backend.
     *
     * @param deviceClientRelationshipList {@link DeviceClientRelationship} object which contains
     *                                     list details of device relationship which has to be
     *                                     updated in local database.
     */
    private void insertDeviceClientRelationship(ArrayList<DeviceClientRelationship> deviceClientRelationshipList) {

        Cursor cursor;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            for (int i = 0; i < deviceClientRelationshipList.size(); i++) {
                DeviceClientRelationship dDeviceClientRelationship = deviceClientRelationshipList.get(i);
                // The lookup is by Source alone, so when several rows share a Source, the first
                // one decides whether the record is newer, and the update then writes to all of
                // them.
                cursor = database.rawQuery("Select * From DeviceClientRelationship where Source=?", new String[]{String.valueOf(dDeviceClientRelationship.getSource())});
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date dbGlobaltime = null;
                    Date curGlobaltime = null;
                    try {

                        // Stored GlobalTime values may use either the "T" or the space separator,
                        // so both patterns are tried. They are cut to 19 characters first to drop
                        // milliseconds.
                        String createDate = cursor.getString(cursor.getColumnIndex("GlobalTime")).substring(0, 19);
                        if (createDate.contains("T")) {
                            dbGlobaltime = sdf.parse(createDate);
                        } else {
                            dbGlobaltime = sdf1.parse(createDate);
                        }
                        // The incoming value is not trimmed, so any trailing fraction is simply
                        // ignored by the parser.
                        String curcreateDate = dDeviceClientRelationship.getGlobalTime();
                        if (curcreateDate.contains("T")) {
                            curGlobaltime = sdf.parse(curcreateDate);
                        } else {
                            curGlobaltime = sdf1.parse(curcreateDate);
                        }
                    } catch (ParseException e) {
                        Log.e(TAG, "insertDeviceClientRelationship()", e);
                        log.error("insertDeviceClientRelationship() - ", e);
                    }
                    // A parse failure above leaves a date null, so this throws; the outer catch
                    // then ends the whole loop, and later relationships are skipped.
                    if ((curGlobaltime.getTime() > dbGlobaltime.getTime())) {
                        ContentValues values = getDeviceClientRelationshipContentValues(dDeviceClientRelationship);

                        database.update(sync_DeviceClientRelationship, values, "Source=?", new String[]{String.valueOf(dDeviceClientRelationship.getSource())});
                    }
                } else {
                    // A relationship that is already deleted on the server is never inserted
                    // locally, but an existing local row is still updated when the record is
                    // newer.
                    if (!dDeviceClientRelationship.isIsDeleted()) {
                        ContentValues values = getDeviceClientRelationshipContentValues(dDeviceClientRelationship);

                        database.insert(sync_DeviceClientRelationship, null, values);

                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertDeviceClientRelationship()", e);
            log.error("insertDeviceClientRelationship() - ", e);
        } finally {
            // The database is closed here even when an exception skipped the loop, and a cursor
            // left open by that exception is not closed.
            if (database != null && database.isOpen()) DatabaseManager.getInstance().closeDatabase();
        }
    }

}
