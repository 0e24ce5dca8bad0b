package com.cydezo.common.sync;

import static com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER;
import static com.obbetia.connect.healthmanager.helperclasses.Constants.SHC_LOCALE;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.ObbetiaDevices;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.Devices;
import com.obbetia.connect.healthmanager.core.json.Settings;
import com.obbetia.connect.healthmanager.core.json.UploadDataCounts;
import com.obbetia.connect.healthmanager.core.json.UserDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
    private Date downloadStartTime;
    private Context context;

    /**
     * Records the last uploaded history id for each synced table of the current user, so the next
     * upload can continue from there. The table name strings must match the TableName values
     * stored in the record history table exactly, or the update matches no row.
     */
    private void insertSyncRecordHistory(UploadDataCounts uploadCounts) {
        syncHistoryTableName("ASSettings", uploadCounts.getASSettingsLastCount(), Constants.USER_ID);
        syncHistoryTableName("DeviceClassDurationSettings", uploadCounts.getDeviceClassDurationSettingsLastCount(), Constants.USER_ID);
        syncHistoryTableName("GlucoseMeasurement", uploadCounts.getGlucoseMeasurementLastCount(), Constants.USER_ID);
        syncHistoryTableName("GlucoseSettings", uploadCounts.getGlucoseSettingsLastCount(), Constants.USER_ID);
        syncHistoryTableName("MeasurementMedicationRef", uploadCounts.getMeasurementMedicationRefLastCount(), Constants.USER_ID);
        syncHistoryTableName("Measurements", uploadCounts.getMeasurementsLastCount(), Constants.USER_ID);
        syncHistoryTableName("Medication", uploadCounts.getMedicationLastCount(), Constants.USER_ID);
        syncHistoryTableName("ScaleMeasurement", uploadCounts.getScaleMeasurementLastCount(), Constants.USER_ID);
        syncHistoryTableName("User", uploadCounts.getUserLastCount(), Constants.USER_ID);
        syncHistoryTableName("Settings", uploadCounts.getSettingsLastCount(), Constants.USER_ID);
        syncHistoryTableName("UserDevices", uploadCounts.getUserDevicesLastCount(), Constants.USER_ID);
        syncHistoryTableName("UserTargetWeight", uploadCounts.getUserTargetWeightLastCount(), Constants.USER_ID);
        syncHistoryTableName("UserWHRManagement", uploadCounts.getUserWHRManagementLastCount(), Constants.USER_ID);
        syncHistoryTableName("DeviceClientDetails", uploadCounts.getDeviceClienDetailsLastCount(), Constants.USER_ID);
        syncHistoryTableName("DeviceClientRelationship", uploadCounts.getDeviceClienRelationShipLastCount(), Constants.USER_ID);
        syncHistoryTableName("ASMeasurements", uploadCounts.getASMeasurementLastCount(), Constants.USER_ID);
        syncHistoryTableName("ASMeasurementDetails", uploadCounts.getASMeasurementDetailLastCount(), Constants.USER_ID);
        syncHistoryTableName("SleepDetails", uploadCounts.getSleepDetailsLastCount(), Constants.USER_ID);
        syncHistoryTableName("SleepMaster", uploadCounts.getSleepMasterLastCount(), Constants.USER_ID);
        syncHistoryTableName("WeightSettings", uploadCounts.getWeightSettingsLastCount(), Constants.USER_ID);
        syncHistoryTableName("PdfExportStatistics", uploadCounts.getPdfExportStatisticsLastCount(), Constants.USER_ID);
        syncHistoryTableName("UserProfilePicture", uploadCounts.getUserProfilePicLastCount(), Constants.USER_ID);
        syncHistoryTableName("LoginActivity", uploadCounts.getUserDeviceLoginHistoryLastCount(), Constants.USER_ID);
        syncHistoryTableName("ClientManagement", uploadCounts.getDeviceLastCount(), Constants.USER_ID);
    }

    /**
     * Updates only existing rows; if no row exists for this user and table, nothing is written and
     * no error is raised.
     */
    private void syncHistoryTableName(String tableName, int lastCount, int userId) {
        SQLiteDatabase db = null;

        try {
            db = DatabaseManager.getInstance().openDatabase();

            ContentValues cv = new ContentValues();
            cv.put("LastsyncHistoryID", lastCount);

            db.update(sync_SyncRecordHistory,
                    cv,
                    "UserId=? AND TableName=?",
                    new String[]{String.valueOf(userId), tableName});

        } catch (Exception e) {
            // Failures are logged and swallowed so one table's failure does not stop the remaining
            // tables in insertSyncRecordHistory.
            log.error(TAG + ":syncHistoryTableName:" + e.getMessage(), e);
        } finally {
            // The database is released only if it was opened, so a failure inside openDatabase
            // does not trigger an unmatched close.
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Stamps the current time as EndTime onto the caller's values and writes them to the current
     * run's history row.
     */
    private void updateSyncHistory(ContentValues cvSyncHistory) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        cvSyncHistory.put("EndTime", Constants.getDateFormatting(new Date(),
                FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true));

        // Only the sync history row for the current run, identified by Constants.SYNC_HISTORY_ID,
        // receives the end time.
        db.update(sync_SyncHistory, cvSyncHistory, "SyncHistoryId=" + Constants.SYNC_HISTORY_ID, null);

        DatabaseManager.getInstance().closeDatabase();
    }

    private void insertSyncHistoryForDownload(String tableName, int totalSynced) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // One detail row is kept per sync run and table: an existing row for this SyncHistoryId
        // and TableName is updated, otherwise a new one is inserted.
        Cursor syncHistoryDetail = db.query("SyncHistoryDetail",
                null,
                "SyncHistoryId=? AND TableName=?",
                new String[]{Constants.SYNC_HISTORY_ID + "", tableName},
                null, null, null);

        ContentValues cv_syncHistoryDetail = new ContentValues();
        cv_syncHistoryDetail.put("SyncHistoryId", Constants.SYNC_HISTORY_ID);
        // The download start time is the one recorded for the whole download phase in
        // downloadStartTime, and the end time is now, so each table's row spans from the shared
        // start to its own finish.
        cv_syncHistoryDetail.put("DownloadStartTime", Constants.getDateFormatting(downloadStartTime,
                FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true));
        cv_syncHistoryDetail.put("DownloadEndTime", Constants.getDateFormatting(new Date(),
                FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true));
        cv_syncHistoryDetail.put("DownloadStatus", 5);
        cv_syncHistoryDetail.put("TableName", tableName);
        cv_syncHistoryDetail.put("DownloadedRecords", totalSynced);
        if (syncHistoryDetail.getCount() > 0 && syncHistoryDetail != null) {
            db.update("SyncHistoryDetail", cv_syncHistoryDetail, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", tableName});
        } else {
            db.insert("SyncHistoryDetail", null, cv_syncHistoryDetail);
        }

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Applies the server's user profile to the local User row with the same Source, if one exists;
     * no row is ever inserted here.
     */
    private void insertUserDetails(UserDetails response) throws ParseException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Date currentDate;
        Date globalDate;

        Cursor cursor = db.rawQuery("Select * From User where Source=?", new String[]{String.valueOf(response.getSource())});
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            currentDate = new Date();
            globalDate = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(cursor.getString(cursor.getColumnIndex("GlobalTime")));
            // Server data replaces the local user only when its GlobalTime is strictly later than
            // the stored one; otherwise nothing is written and the in-memory profile fields stay
            // as they were.
            if (FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(response.getGlobalTime()).getTime() > globalDate.getTime()) {
                ContentValues cv = new ContentValues();
                Date dob = FORMATTER_HELPER.getDfymdthmssDash().parse(response.getDOB());
                // DOB is truncated to the start of its day in the default time zone before
                // storing, so a server DOB such as 1980-05-12T14:30:00 is saved as the millisecond
                // value of that date at 00:00.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dob);
                calendar.set(Calendar.HOUR, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                dob = new Date(calendar.getTimeInMillis());
                cv.put("FirstName", response.getFirstName());
                cv.put("LastName", response.getLastName());
                cv.put("Gender", response.getGender());
                cv.put("BiologicalGender", response.getBiologicalGender());
                // DOB is stored as the millisecond count converted to a double, not as a formatted
                // string.
                cv.put("DOB", Long.valueOf(dob.getTime()).doubleValue());
                cv.put("HeightCM", response.getHeightCm());
                cv.put("HeightFeet", response.getHeightFeet());
                cv.put("HeightInch", response.getHeightInch());
                cv.put("EMailId", response.getEmail());
                cv.put("IsNewRecord", response.getIsNewRecord());
                cv.put("IsGuestUser", response.getIsGuestUser());
                // GlobalTime and UpdatedDate are set to the local device's current time, not to
                // the server's timestamp, so the next comparison is against when this device
                // applied the change.
                cv.put("GlobalTime", FORMATTER_HELPER.getDfymdthmssDashWithTZ().format(currentDate));
                cv.put("UpdatedDate", currentDate.getTime());
                cv.put("Source", response.getSource());
                cv.put("UpdatedSource", response.getUpdatedSource());
                // The in-memory profile in Constants is updated together with the row so screens
                // reading these fields see the new values without reloading from the database.
                Constants.FIRST_NAME = response.getFirstName();
                Constants.LAST_NAME = response.getLastName();
                Constants.HeightCM = response.getHeightCm();
                Constants.HeightFeet = response.getHeightFeet();
                Constants.HeightInch = response.getHeightInch();
                Constants.Gender = response.getGender();
                Constants.BiologicalGender = response.getBiologicalGender();
                Constants.DOB = Constants.getDateFormatting(dob, FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), false);
                Log.d(TAG, "DOB : " + Constants.DOB);
                db.update(sync_user, cv, "Source=?", new String[]{String.valueOf(response.getSource())});
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Applies server settings to the local Settings row with the same Source and refreshes the
     * matching in-memory values and change flags; no row is ever inserted here.
     */
    private void insertSettings(Settings response) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Date currentDate;
        Date globalDate = null;
        Date serverDate;

        Cursor cursor = db.rawQuery("Select * From Settings where Source=?", new String[]{String.valueOf(response.getSource())});
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            currentDate = new Date();
            try {
                // The stored GlobalTime is cut to 19 characters before parsing, while the server
                // value is parsed whole.
                globalDate = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(cursor.getString(cursor.getColumnIndex("GlobalTime")).substring(0, 19));

                serverDate = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(response.getGlobalTime());
            } catch (ParseException e) {
                Log.e(TAG, "insertSettings()", e);
                log.error("insertSettings() - ", e);
                serverDate = null;
            }
            // Settings follow the same rule as the user row: apply only when the server GlobalTime
            // is strictly newer than the local one.
            if (serverDate.getTime() > globalDate.getTime()) {
                String dateFmt = response.getDateFormat();
                // Each changed flag is raised by comparing against the current in-memory value
                // before it is overwritten below; moving the assignments above these checks would
                // leave the flags never set.
                if (!dateFmt.equals(com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT)) {
                    Constants.isDateFormatChanged = true;
                }

                String timeFmt = response.getTimeFormat();
                if (!timeFmt.equals(com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT)) {
                    Constants.isTimeFormatChanged = true;
                }

                String unitFmt = response.getMetricFormat();
                if (!unitFmt.equals(Constants.METRIC_FORMAT)) {
                    Constants.isUnitFormatChanged = true;
                }

                cv.put("DateFormat", response.getDateFormat());
                // The date formatter helper is rebuilt right after DATE_FORMAT changes so later
                // formatting in this run already uses the new pattern.
                com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT = response.getDateFormat();
                FORMATTER_HELPER.updateDateFormatter();
                cv.put("TimeFormat", response.getTimeFormat());
                com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT = response.getTimeFormat();
                cv.put("MetricFormat", response.getMetricFormat());
                Constants.METRIC_FORMAT = response.getMetricFormat();

                String langCode = response.getLanguage();
                // Language is written, and the locale plus every screen refresh flag set, only
                // when the code actually differs, avoiding a full UI refresh for an unchanged
                // language.
                if (!langCode.equals(Constants.LANGUAGE)) {
                    cv.put("Language", response.getLanguage());
                    Constants.LANGUAGE = response.getLanguage();
                    SHC_LOCALE.setLocale(Constants.LANGUAGE, context, Utilities.getSeparator(context), Utilities.getStringMeridian(context));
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
                }

                cv.put("FirstDayOfWeek", response.getFirstDayOfWeek());
                Constants.FIRST_DAY_OF_WEEK = response.getFirstDayOfWeek();
                cv.put("Source", response.getSource());
                // GlobalTime and UpdatedDate take the local apply time; CreatedDate, Revision and
                // the delete and new-record flags come straight from the server.
                cv.put("GlobalTime", FORMATTER_HELPER.getDfymdthmssDashWithTZ().format(currentDate));
                cv.put("UpdatedSource", response.getUpdatedSource());
                cv.put("CreatedDate", response.getCreatedDate());
                cv.put("UpdatedDate", FORMATTER_HELPER.getDfymdthmssDashWithTZ().format(currentDate));
                cv.put("Revision", response.getRevision());
                cv.put("IsDeleted", response.getIsDeleted());
                cv.put("IsNewRecord", response.getIsNewRecord());
                db.update(sync_SystemSettings, cv, "Source=?", new String[]{String.valueOf(response.getSource())});
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Upserts each server device into the device table, one query per device, and opens and closes
     * the database once for the whole list.
     */
    private void insertDevices(ArrayList<Devices> devicesList) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Boolean isdeleted = false;
        for (int i = 0; i < devicesList.size(); i++) {
            Devices device20 = devicesList.get(i);
            Date createdDate = null;
            try {
                createdDate = FORMATTER_HELPER.getDfymdthmssDash().parse(device20.getCreatedDate());
            } catch (ParseException e) {
                log.error(TAG + "insertDevices :- Error parsing createdDate" + e);
            }

            ContentValues cv = new ContentValues();
            cv.put("DeviceID", device20.getDeviceId());
            cv.put("DeviceClassId", device20.getDeviceClassId());
            cv.put("DeviceName", device20.getDeviceName());
            cv.put("Unit", device20.getUnit());
            cv.put("NoOfSupportedUsers", device20.getNoOfSupportedUsers());
            cv.put("Sequence", device20.getSequence());
            // The isdeleted local is always false here, so the date is formatted with a false
            // flag.
            cv.put("CreatedDate", Constants.getDateFormatting(createdDate, FORMATTER_HELPER.getDF_YMDHMS_DASH(), isdeleted));

            // A device is shown only when it is not deleted and is marked as an Android device; in
            // every other case ShowDevice is false.
            if (!device20.isIsDeleted() && device20.isIsAndroidDevice())
                cv.put("ShowDevice", true);
            else
                cv.put("ShowDevice", isdeleted);

            // Upsert keyed on DeviceID: update if a row exists, otherwise insert. DeviceID is
            // written into the values in both cases.
            Cursor cursor = db.query(sync_Devices, null, "DeviceID=" + device20.getDeviceId(), null, null, null, null);
            if (cursor.getCount() > 0) {
                db.update(sync_Devices, cv, "DeviceID=" + device20.getDeviceId(), null);
            } else {
                db.insert(sync_Devices, null, cv);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    private void insertObbetiaDevices(ArrayList<ObbetiaDevices> devicesList) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < devicesList.size(); i++) {
            ObbetiaDevices bd = devicesList.get(i);
            ContentValues cv = new ContentValues();
            cv.put("DeviceClass", bd.getDeviceClass());
            cv.put("DeviceCategory", bd.getDeviceCategory());
            cv.put("DeviceName", bd.getDeviceName());

            cv.put("CreatedDate", bd.getCreatedDate());
            cv.put("UpdatedDate", bd.getUpdatedDate());
            cv.put("Revision", bd.getRevision());
            cv.put("DeletedDate", bd.getDeletedDate());
            cv.put("IsDeleted", bd.isIsDeleted());
            cv.put("GlobalTime", bd.getGlobalTime());
            cv.put("IsNewRecord", bd.isIsNewRecord());
            cv.put("Source", bd.getSource());
            cv.put("UpdatedSource", bd.getUpdatedSource());

            // Upsert keyed on ID; the ID column is added to the values only on insert, so an
            // update never changes the key.
            Cursor cursor = db.query(sync_ObbetiaDevices, null, "ID=" + bd.getID(), null, null, null, null);
            if (cursor.getCount() > 0) {
                db.update(sync_ObbetiaDevices, cv, "ID=" + bd.getID(), null);
            } else {
                cv.put("ID", bd.getID());
                db.insert(sync_ObbetiaDevices, null, cv);
            }
            cursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Any exception stops processing of the remaining relationships, is logged, and the database
     * is still released.
     */
    private void insertDeviceClientRelationship(ArrayList<DeviceClientRelationship> deviceClientRelationshiplist) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            for (int i = 0; i < deviceClientRelationshiplist.size(); i++) {
                DeviceClientRelationship deviceClientRel = deviceClientRelationshiplist.get(i);
                // The lookup keys on Source alone, so the match is the first row sharing that
                // Source value, not a row matched by relationship id.
                Cursor cursor = db.rawQuery("Select * From DeviceClientRelationship where Source=?", new String[]{String.valueOf(deviceClientRel.getSource())});
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    Date localGlobalTime = null;
                    Date serverGlobalTime = null;
                    try {
                        String globalTime = cursor.getString(cursor.getColumnIndex("GlobalTime")).substring(0, 19);
                        // Stored GlobalTime may be in either of two layouts; a "T" selects the
                        // ISO-style parser with zone, otherwise the value is read as a plain UTC
                        // "yyyy-MM-dd HH:mm:ss" style string. Only the first 19 characters are
                        // kept, which drops any fraction or zone suffix from the stored value.
                        localGlobalTime = globalTime.contains("T") ? FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(globalTime) : FORMATTER_HELPER.getDfymdhmsDashWithUTC().parse(globalTime);

                        globalTime = deviceClientRel.getGlobalTime();
                        // The server value is not trimmed to 19 characters, so the chosen parser
                        // must accept whatever suffix it carries.
                        serverGlobalTime = globalTime.contains("T") ? FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(globalTime) : FORMATTER_HELPER.getDfymdhmsDashWithUTC().parse(globalTime);
                    } catch (ParseException e) {
                        Log.e(TAG, "insertDeviceClientRelationship()", e);
                        log.error("insertDeviceClientRelationship() - ", e);
                    }

                    // Last-write-wins by GlobalTime: the local row is overwritten only when the
                    // server copy is strictly newer; equal timestamps keep the local row.
                    if (serverGlobalTime.getTime() > localGlobalTime.getTime()) {
                        ContentValues cv = getDeviceClientRelationshipContentValues(deviceClientRel);
                        db.update(sync_DeviceClientRelationship, cv, "Source=?", new String[]{String.valueOf(deviceClientRel.getSource())});
                    }
                } else {
                    // A server row that does not yet exist locally is inserted only if it is not
                    // flagged deleted, so a deletion never creates a new local record.
                    if (!deviceClientRel.isIsDeleted()) {
                        ContentValues cv = getDeviceClientRelationshipContentValues(deviceClientRel);
                        db.insert(sync_DeviceClientRelationship, null, cv);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertDeviceClientRelationship()", e);
            log.error("insertDeviceClientRelationship() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

}
