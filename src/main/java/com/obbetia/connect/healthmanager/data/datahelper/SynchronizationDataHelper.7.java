package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.AppConfig;
import com.obbetia.connect.healthmanager.core.json.BPInfo;
import com.obbetia.connect.healthmanager.core.json.GlucoseInfo;
import com.obbetia.connect.healthmanager.core.json.LegalInformation;
import com.obbetia.connect.healthmanager.core.json.ScaleInfo;
import com.obbetia.connect.healthmanager.core.json.UploadDataCounts;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynchronizationDataHelper {

    private static final String TAG;
    private final Logger log = LoggerFactory.getLogger(DeviceDataHelper.class);

    private String sync_BPInfo = "BPInfo";
    private String sync_ScaleInfo = "ScaleInfo";
    private String sync_GlucoseInfo = "GlucoseInfo";
    private String sync_SyncHistory = "SyncHistory";
    private String sync_SyncRecordHistory = "SyncRecordHistory";
    private String sync_MedicationTaken = "MedicationTaken";

    public void insertBPInfo(ArrayList<BPInfo> bpInfolist) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            for (int k = 0; k < bpInfolist.size(); k++) {
                BPInfo bpInfo = bpInfolist.get(k);
                ContentValues bpvalues = new ContentValues();
                bpvalues.put("Id", bpInfo.getId());
                bpvalues.put("Info", bpInfo.getInfo());
                bpvalues.put("Culture", bpInfo.getCulture());
                bpvalues.put("CreatedDate", bpInfo.getCreatedDate());
                bpvalues.put("UpdatedDate", bpInfo.getUpdatedDate());
                bpvalues.put("Revision", bpInfo.getRevision());
                bpvalues.put("DeletedDate", bpInfo.getDeletedDate());
                bpvalues.put("IsDeleted", bpInfo.getIsDeleted());
                bpvalues.put("CreatedBy", bpInfo.getCreatedBy());
                bpvalues.put("UpdatedBy", bpInfo.getUpdatedBy());
                bpvalues.put("DeletedBy", bpInfo.getDeletedBy());
                String checkBPData = "select * from BPInfo where Id="
                        + bpInfo.getId();
                // The existence check and the write run per item without a surrounding
                // transaction; if an exception is thrown partway, the items before it stay written
                // and the rest of the list is dropped.
                Cursor cBPInfoData = database.rawQuery(checkBPData, null);

                // Existing rows are updated; new rows are inserted only when not marked deleted
                if (cBPInfoData.getCount() > 0) {
                    // Upsert keyed on Id: a row already present is overwritten even when the
                    // incoming item is marked deleted, so a server-side delete is kept as a
                    // soft-deleted row with IsDeleted set rather than being removed.
                    database.update(sync_BPInfo, bpvalues,
                            "Id=" + bpInfo.getId(), null);
                } else {
                    // A deleted item that was never stored locally is skipped, so a first sync
                    // never creates rows that only record a deletion.
                    if (!bpInfo.getIsDeleted()) {
                        database.insert(sync_BPInfo, null, bpvalues);
                    }
                }
                // The cursor is closed only on the normal path; an exception between rawQuery and
                // here leaves it open until the finally block releases the database.
                cBPInfoData.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertBPInfo : " + e);
            log.error(TAG + ":insertBPInfo", e);
        } finally {
            // The database is released only while it is still open, so each openDatabase is paired
            // with at most one closeDatabase.
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    public void insertGlucoseInfo(
            ArrayList<GlucoseInfo> glucoseInfoArrayList) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            for (int k = 0; k < glucoseInfoArrayList.size(); k++) {
                GlucoseInfo glucoseInfo = glucoseInfoArrayList.get(k);
                ContentValues bpvalues = new ContentValues();
                bpvalues.put("Id", glucoseInfo.getId());
                bpvalues.put("Info", glucoseInfo.getInfo());
                bpvalues.put("Culture", glucoseInfo.getCulture());
                bpvalues.put("Type", glucoseInfo.getType());
                bpvalues.put("CreatedDate", glucoseInfo.getCreatedDate());
                bpvalues.put("UpdatedDate", glucoseInfo.getUpdatedDate());
                bpvalues.put("Revision", glucoseInfo.getRevision());
                bpvalues.put("DeletedDate", glucoseInfo.getDeletedDate());
                bpvalues.put("IsDeleted", glucoseInfo.getIsDeleted());
                bpvalues.put("CreatedBy", glucoseInfo.getCreatedBy());
                bpvalues.put("UpdatedBy", glucoseInfo.getUpdatedBy());
                bpvalues.put("DeletedBy", glucoseInfo.getDeletedBy());
                String checkData = "select * from GlucoseInfo where Id="
                        + glucoseInfo.getId();
                Cursor gmData = database.rawQuery(checkData, null);

                // Same upsert rule as the blood pressure list: update when the Id exists, insert
                // only items not marked deleted.
                if (gmData.getCount() > 0) {
                    database.update(sync_GlucoseInfo, bpvalues,
                            "Id=" + glucoseInfo.getId(), null);
                } else {
                    if (!glucoseInfo.getIsDeleted()) {
                        database.insert(sync_GlucoseInfo, null, bpvalues);
                    }
                }
                gmData.close();
            }

        } catch (Exception e) {
            Log.e(TAG, "insertGlucoseInfo : " + e);
            log.error(TAG + ":insertGlucoseInfo", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    public void insertScaleInfo(ArrayList<ScaleInfo> scaleInfoArrayList) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            for (int k = 0; k < scaleInfoArrayList.size(); k++) {
                ScaleInfo scaleInfo = scaleInfoArrayList.get(k);
                ContentValues bpvalues = new ContentValues();
                bpvalues.put("Id", scaleInfo.getId());
                bpvalues.put("Info", scaleInfo.getInfo());
                bpvalues.put("Culture", scaleInfo.getCulture());
                bpvalues.put("Type", scaleInfo.getType());
                bpvalues.put("CreatedDate", scaleInfo.getCreatedDate());
                bpvalues.put("UpdatedDate", scaleInfo.getUpdatedDate());
                bpvalues.put("Revision", scaleInfo.getRevision());
                bpvalues.put("DeletedDate", scaleInfo.getDeletedDate());
                bpvalues.put("IsDeleted", scaleInfo.getIsDeleted());
                bpvalues.put("CreatedBy", scaleInfo.getCreatedBy());
                bpvalues.put("UpdatedBy", scaleInfo.getUpdatedBy());
                bpvalues.put("DeletedBy", scaleInfo.getDeletedBy());
                String checkData = "select * from ScaleInfo where Id="
                        + scaleInfo.getId();
                Cursor gmData = database.rawQuery(checkData, null);

                // Same upsert rule as the other info tables, keyed on Id.
                if (gmData.getCount() > 0) {
                    database.update(sync_ScaleInfo, bpvalues,
                            "Id=" + scaleInfo.getId(), null);
                } else {
                    if (!scaleInfo.getIsDeleted()) {
                        database.insert(sync_ScaleInfo, null, bpvalues);
                    }
                }
                gmData.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertScaleInfo : " + e);
            log.error(TAG + ":insertScaleInfo", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    public void insertLegalInformationList(ArrayList<LegalInformation> legalInformationList) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            for (int k = 0; k < legalInformationList.size(); k++) {
                LegalInformation legalInformation = legalInformationList.get(k);
                ContentValues legalValues = new ContentValues();
                legalValues.put("Id", legalInformation.getId());
                legalValues.put("Info", legalInformation.getInfo());
                legalValues.put("Culture", legalInformation.getCulture());
                legalValues.put("Type", legalInformation.getType());
                legalValues.put("CreatedDate", legalInformation.getCreatedDate());
                legalValues.put("CreatedBy", legalInformation.getCreatedBy());
                legalValues.put("UpdatedDate", legalInformation.getUpdatedDate());
                legalValues.put("UpdatedBy", legalInformation.getUpdatedBy());
                legalValues.put("DeletedDate", legalInformation.getDeletedDate());
                legalValues.put("DeletedBy", legalInformation.getDeletedBy());
                legalValues.put("IsDeleted", legalInformation.isIsDeleted());
                legalValues.put("Revision", legalInformation.getRevision());
                legalValues.put("GlobalTime", legalInformation.getGlobalTime());
                String checkData = "select * from LegalInformation where Id="
                        + legalInformation.getId();
                Cursor gmData = database.rawQuery(checkData, null);

                // Same upsert rule, keyed on Id; GlobalTime is written here in addition to the
                // common audit columns.
                if (gmData.getCount() > 0) {
                    database.update("LegalInformation", legalValues, "Id=" + legalInformation.getId(), null);
                } else {
                    if (!legalInformation.isIsDeleted()) {
                        database.insert("LegalInformation", null, legalValues);
                    }
                }
                gmData.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertLegalInformationList : " + e);
            log.error(TAG + ":insertLegalInformationList", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    public void insertAppConfigSettings(ArrayList<AppConfig> appConfigList) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            for (int k = 0; k < appConfigList.size(); k++) {
                AppConfig appConfig = appConfigList.get(k);
                ContentValues values = getAppConfigContentValues(appConfig);
                String checkData = "select * from AppConfig where AppConfigID="
                        + appConfig.getAppConfigID();
                Cursor gmData = database.rawQuery(checkData, null);
                // Keyed on AppConfigID rather than Id; an existing entry is overwritten with the
                // incoming Type, Key, Value and IsDeleted.
                if (gmData.getCount() > 0) {
                    database.update("AppConfig", values, "AppConfigID=" + appConfig.getAppConfigID(), null);
                } else {
                    // A deleted config entry with no local row is not inserted.
                    if (!appConfig.isIsDeleted()) {
                        database.insert("AppConfig", null, values);
                    }
                }
                gmData.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertAppConfigSettings : " + e);
            log.error(TAG + ":insertAppConfigSettings", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Builds the column set shared by the insert and the update paths, so both write exactly the
     * same five columns.
     */
    private ContentValues getAppConfigContentValues(AppConfig appConfigData) {
        ContentValues values = new ContentValues();
        values.put("AppConfigID", appConfigData.getAppConfigID());
        values.put("Type", appConfigData.getType());
        values.put("Key", appConfigData.getKey());
        values.put("Value", appConfigData.getValue());
        values.put("IsDeleted", appConfigData.isIsDeleted());
        return values;
    }

    /**
     * Stamps EndTime with the current time onto the caller's values before updating; the caller's
     * ContentValues object is changed as a side effect.
     */
    public void updateSyncHistory(ContentValues values, int SyncHistoryId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            Date today = new Date();
            // EndTime uses the same date pattern as updateSyncHistoryUnsuccess, so rows closed by
            // either path sort and compare alike.
            values.put("EndTime", Constants.getDateFormatting(today, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true));
            database.update(sync_SyncHistory, values, "SyncHistoryId=" + String.valueOf(SyncHistoryId), null);
        } catch (Exception e) {
            Log.e(TAG, "updateSyncHistory : " + e);
            log.error(TAG + ":updateSyncHistory", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Closes a sync history row as unsuccessful by setting EndTime to now and Status to 4.
     */
    public void updateSyncHistoryUnsuccess(int syncHistoryId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            Date today = new Date();
            String endDate = Constants.getDateFormatting(today, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true);
            ContentValues values = new ContentValues();
            values.put("EndTime", endDate);
            values.put("Status", 4);
            // Only the row with this SyncHistoryId changes; if no such row exists, nothing is
            // written and no error is raised.
            database.update("SyncHistory", values, "SyncHistoryId=" + String.valueOf(syncHistoryId), null);
        } catch (Exception e) {
            Log.e(TAG, "updateSyncHistoryUnsuccess : " + e);
            log.error(TAG + ":updateSyncHistoryUnsuccess", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Records, per synced table, the last record id sent for the current user. Each call opens and
     * closes the database on its own, so a failure on one table does not stop the remaining
     * tables.
     */
    public void insertSyncRecordHistory(UploadDataCounts uploadData) {

        syncHistoryTableName("ASSettings", uploadData.getASSettingsLastCount(), Constants.USER_ID);
        syncHistoryTableName("DeviceClassDurationSettings", uploadData.getDeviceClassDurationSettingsLastCount(), Constants.USER_ID);
        syncHistoryTableName("GlucoseMeasurement", uploadData.getGlucoseMeasurementLastCount(), Constants.USER_ID);
        syncHistoryTableName("GlucoseSettings", uploadData.getGlucoseSettingsLastCount(), Constants.USER_ID);
        syncHistoryTableName("MeasurementMedicationRef", uploadData.getMeasurementMedicationRefLastCount(), Constants.USER_ID);
        syncHistoryTableName("Measurements", uploadData.getMeasurementsLastCount(), Constants.USER_ID);
        syncHistoryTableName("Medication", uploadData.getMedicationLastCount(), Constants.USER_ID);
        syncHistoryTableName("ScaleMeasurement", uploadData.getScaleMeasurementLastCount(), Constants.USER_ID);
        syncHistoryTableName("User", uploadData.getUserLastCount(), Constants.USER_ID);
        syncHistoryTableName("Settings", uploadData.getSettingsLastCount(), Constants.USER_ID);
        syncHistoryTableName("UserDevices", uploadData.getUserDevicesLastCount(), Constants.USER_ID);
        syncHistoryTableName("UserTargetWeight", uploadData.getUserTargetWeightLastCount(), Constants.USER_ID);
        syncHistoryTableName("UserWHRManagement", uploadData.getUserWHRManagementLastCount(), Constants.USER_ID);
        syncHistoryTableName("DeviceClientDetails", uploadData.getDeviceClienDetailsLastCount(), Constants.USER_ID);
        syncHistoryTableName("DeviceClientRelationship", uploadData.getDeviceClienRelationShipLastCount(), Constants.USER_ID);
        syncHistoryTableName("ASMeasurements", uploadData.getASMeasurementLastCount(), Constants.USER_ID);
        syncHistoryTableName("ASMeasurementDetails", uploadData.getASMeasurementDetailLastCount(), Constants.USER_ID);
        syncHistoryTableName("SleepDetails", uploadData.getSleepDetailsLastCount(), Constants.USER_ID);
        syncHistoryTableName("SleepMaster", uploadData.getSleepMasterLastCount(), Constants.USER_ID);
        syncHistoryTableName("ASDeviceSettings", uploadData.getASDeviceSettingsLastCount(), Constants.USER_ID);
        syncHistoryTableName("WeightSettings", uploadData.getWeightSettingsLastCount(), Constants.USER_ID);
        syncHistoryTableName("POMeasurement", uploadData.getPOMeasurementsLastCount(), Constants.USER_ID);
        // Uses the field holding "MedicationTaken", so the TableName matches the string used for
        // that table elsewhere in this class.
        syncHistoryTableName(sync_MedicationTaken, uploadData.getMedicationTakenLastCount(), Constants.USER_ID);
        syncHistoryTableName("PdfExportStatistics", uploadData.getPdfExportStatisticsLastCount(), Constants.USER_ID);

    }

    // Stores the last synced record id of a table for the given user
    private void syncHistoryTableName(String TableName, int lastCount, int userID) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("LastsyncHistoryID", lastCount);
            // Bound arguments keep the table name out of the SQL text, unlike the Id concatenation
            // in the insert methods.
            database.update(sync_SyncRecordHistory, values, "UserId=? AND TableName=?",
                    new String[]{String.valueOf(userID), TableName});
        } catch (Exception e) {
            log.error(TAG + ":syncHistoryTableName:" + e.getMessage(), e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Removes this user's queue entries for one table whose ID is at most maxId, for example all
     * entries with ID 1 to 50 when maxId is 50. Returns the number of rows deleted, or 0 when the
     * delete throws.
     */
    public int deleteFailedTableRecords(int userId, String tableName, int maxId) {
        int isDeleted = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            isDeleted = database.delete("SynchronizationQueue", "UserId=? AND TableName=? AND ID<=?",
                    new String[]{String.valueOf(userId), tableName, String.valueOf(maxId)});
        } catch (Exception e) {
            Log.e(TAG, "deleteFailedTableRecords : " + e);
            log.error(TAG + ":deleteFailedTableRecords", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return isDeleted;
    }


    /**
     * Returns the OriginalVersion of the Android row with the lowest ID, or an empty string when
     * there is no such row or the query fails.
     */
    public String getLastReleaseVersion() {
        String lastReleaseVersion = "";
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor releaseVersionCursor = null;
        try {
            // The order by ID with a limit of 1 makes the result the row with the smallest ID.
            releaseVersionCursor = database.query("ReleaseVersionMasterTable",
                    new String[]{
                            "OriginalVersion"
                    },
                    "Application=?", new String[]{"Android"},
                    null, null, "ID", "1");
            if (releaseVersionCursor != null && releaseVersionCursor.getCount() > 0) {
                if (releaseVersionCursor.moveToFirst()) {
                    lastReleaseVersion = releaseVersionCursor.getString(releaseVersionCursor
                            .getColumnIndex("OriginalVersion"));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getLastReleaseVersion() : " + e.getMessage());
            log.error(TAG + "getLastReleaseVersion()" + e);
        } finally {
            // The cursor is closed before the database is released, because it reads from that
            // connection.
            if (releaseVersionCursor != null && !releaseVersionCursor.isClosed()) {
                releaseVersionCursor.close();
            }
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return lastReleaseVersion;
    }
}
