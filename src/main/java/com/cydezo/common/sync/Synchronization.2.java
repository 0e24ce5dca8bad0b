package com.cydezo.common.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.SHCSecurePreferences;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.HashMap;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Synchronization {

    private final Logger log = LoggerFactory.getLogger(Synchronization.class);
    private Context context;
    private final String TAG;
    private String lastSyncronizationDate;
    private SHCSecurePreferences synchronizationPreferences;
    private int lastSyncQueueID;
    private String sync_SyncHistoryDetail;
    private String sync_SyncRecordHistory;
    private String sync_ASMeasurementDetails;
    private String sync_ASMeasurements;
    private String sync_SleepDetails;
    private String sync_SleepMaster;
    private String sync_ClientManagement;
    private HashMap<String, Integer> recordCounterMap;

    /**
     * Completes the object started by getDownloadRecordCounter. The first field is added without a
     * leading comma because the counter string already ends with one or is just "{". The closing
     * brace is added only with DeviceInfo, so that field must stay last.
     */
    private String appendSyncDownloadJsonData(String jsonData, String jsonLogData) {
        String[] currentPlatformVersions = getLastReleaseVersion();

        // On a first-time sync the stored last sync date is replaced by an early fixed date, so
        // the download asks for all records and not only recent changes.
        if (synchronizationPreferences.getBoolean("IsFirstTimeSyncRequire", false)) {
            lastSyncronizationDate = "1990-01-01T00:00:00.000";
            log.info(TAG + " appendSyncDownloadJsonData - IsFirstTimeSyncRequire, Last Synchronization Date :: " + lastSyncronizationDate);
        }

        jsonData = jsonData + "\"SourcePlateform\":\"Android\"";
        jsonData = jsonData + ",\"LastSyncDateForDownlaodTables\":\"" + lastSyncronizationDate + "\"";
        // The platform version is sent with an "AN" prefix and only the first entry of
        // getLastReleaseVersion is used. That array must therefore have at least one element.
        jsonData = jsonData + ",\"CurrentPlateformVersions\":\"AN" + currentPlatformVersions[0] + "\"";
        jsonData = jsonData + ",\"SourcePrefix\":\"" + Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "\"";
        jsonData = jsonData + ",\"VersionNumber\":\"" + Constants.APP_VERSION_Nr + "\"";
        jsonData = jsonData + ",\"ImageDownloadSource\":\"IPhone\"";
        // jsonLogData begins with its own comma, so it is appended as-is between the fixed fields
        // and DeviceInfo.
        if (!TextUtils.isEmpty(jsonLogData)) {
            jsonData = jsonData + jsonLogData;
        }
        jsonData = jsonData + ",\"DeviceInfo\":\"" + Utilities.getDeviceInfo(context) + "\"}";

        return jsonData;
    }

    /**
     * Order matters: record counters first, then the log fields, and appendSyncDownloadJsonData
     * closes the object.
     */
    private String getSynchronizationDownloadJSONData() {
        String jsonData = getDownloadRecordCounter();

        // The background-sync flag is sent as the number 1 or 0, not as a JSON boolean. The
        // exception log and client time are placed inside quotes without escaping.
        String jsonLogData = ",\"FinalIdentifier\":\"" + Constants.FINAL_IDENTIFIER + "\"" + ",\"IsAutomaticSync\":" + (Constants.BACKGROUND_SYNC ? 1 : 0) + ",\"ClientDateTime\":\"" + getClientDateTime() + "\"" + ",\"exception_log\":\"" + Utilities.getUncaughtExceptionLog(context) + "\"";

        jsonData = appendSyncDownloadJsonData(jsonData, jsonLogData);

        return jsonData;
    }

    /**
     * Builds the opening of the download request: a "{" followed by one "key": value pair per
     * SyncRecordHistory row of the current user. Each pair ends with a comma, so the caller must
     * append at least one more field and the closing brace.
     */
    private String getDownloadRecordCounter() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] columns = {"TableName", "LastsyncHistoryID"};
        String whereClause = "UserId=" + Constants.USER_ID;
        Cursor cursorCounters = db.query(sync_SyncRecordHistory, columns, whereClause, null, null, null, null);
        String strRecordCounter = "{";

        if(cursorCounters !=null && cursorCounters.getCount()> 0){

            while (cursorCounters.moveToNext()) {
                // Three table names are sent under their own keys. Every other table is sent as
                // its name plus "LastCount", e.g. "Measurements" becomes "MeasurementsLastCount".
                // The value is written unquoted, so LastsyncHistoryID must hold a number for the
                // JSON to stay valid.
                if (cursorCounters.getString(cursorCounters.getColumnIndex(columns[0])).equals("UserProfilePicture"))
                    strRecordCounter += "\"UserProfilePicLastCount\": " + cursorCounters.getString(cursorCounters.getColumnIndex(columns[1])) + ",";
                else if (cursorCounters.getString(cursorCounters.getColumnIndex(columns[0])).equals("LoginActivity"))
                    strRecordCounter += "\"UserDeviceLoginHistoryLastCount\": " + cursorCounters.getString(cursorCounters.getColumnIndex(columns[1])) + ",";
                else if (cursorCounters.getString(cursorCounters.getColumnIndex(columns[0])).equals("ClientManagement"))
                    strRecordCounter += "\"DeviceLastCount\": " + cursorCounters.getString(cursorCounters.getColumnIndex(columns[1])) + ",";
                else
                    strRecordCounter += "\"" + cursorCounters.getString(cursorCounters.getColumnIndex(columns[0])) + "LastCount\": " + cursorCounters.getString(cursorCounters.getColumnIndex(columns[1])) + ",";
            }
        }
        cursorCounters.close();

        // Each openDatabase call here is paired with one closeDatabase call on the shared manager.
        DatabaseManager.getInstance().closeDatabase();
        return strRecordCounter;
    }

    /**
     * Returns the upload payload for all queued rows of the current user, or "" when nothing is
     * queued or an exception is logged. The finally block closes the cursor if it is still open
     * and releases the database once if it was opened.
     */
    private String getSynchronizationUploadJSONData() {

        String strUploadJson = "";
        Cursor cursorQueue = null;
        SQLiteDatabase db = null;

        try {

            db = DatabaseManager.getInstance().openDatabase();
            String selectQuery = "select * from SynchronizationQueue where UserId =" + Constants.USER_ID + " ORDER BY ID ASC";
            cursorQueue = db.rawQuery(selectQuery, null);
            String transactionJsonList = "[";

            if (cursorQueue != null && cursorQueue.getCount() != 0) {
                while (cursorQueue.moveToNext()) {
                    // The ID is read as an int and narrowed back to int, so queue IDs are expected
                    // to stay within int range.
                    long dataID = cursorQueue.getInt(cursorQueue.getColumnIndex("ID"));

                    // Rows are read in ascending ID order, so after the loop this holds the
                    // highest queue ID that went into this upload payload. It keeps the value from
                    // an earlier call when the queue is empty.
                    lastSyncQueueID = (int) dataID;
                    String syncDataList = getSyncDataList(cursorQueue);
                    transactionJsonList = transactionJsonList + syncDataList + ",";
                }
                // Every queued row adds a trailing comma, so the last one is dropped here before
                // the list is closed. Example: rows A and B give "[A,B," which becomes "[A,B".
                transactionJsonList = transactionJsonList.substring(0, transactionJsonList.length() - 1);
                cursorQueue.close();
            }

            transactionJsonList = transactionJsonList + "]";
            // With no queued rows the list is just "[]", length 2. An empty string then tells the
            // caller there is nothing to upload, and the wrapper object is never built.
            if (transactionJsonList.length() == 2) {
                return "";
            }


            // The record list goes first, followed by fixed identifier and platform fields. The
            // object is closed by the last field.
            strUploadJson = "{\"jsonDataRecordsList\":";
            strUploadJson = strUploadJson + transactionJsonList;
            strUploadJson = strUploadJson + ",\"FinalIdentifier\":\"" + Constants.FINAL_IDENTIFIER + "\"";
            strUploadJson = strUploadJson + ",\"SourcePlateform\":\"Android\"";
            strUploadJson = strUploadJson + ",\"DestinationPlateform\":\"Cloud\"}";

        } catch (Exception e) {
            log.error(TAG + " getSynchronizationUploadJSONData error:" + e.getMessage(), e);
        } finally {
            if (cursorQueue != null && !cursorQueue.isClosed()) {
                cursorQueue.close();
            }
            if (db != null) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return strUploadJson;
    }

    /**
     * TableName and RecordData are copied into JSON string quotes as stored. Any quotes or
     * backslashes in them must already be escaped when the queue row is written.
     */
    private String getSyncDataList(Cursor cursorQueue) {

        String jsonData = "{\"TableName\":\"" + cursorQueue.getString(cursorQueue.getColumnIndex("TableName")) + "\",";

        jsonData = jsonData + "\"RecordData\":\"" + cursorQueue.getString(cursorQueue.getColumnIndex("RecordData")) + "\"";

        jsonData = jsonData + "}";

        return jsonData;
    }

    /**
     * Writes one history entry per table whose upload counter is above zero. Every key checked
     * below must be present in recordCounterMap. A missing key returns null and throws a
     * NullPointerException when unboxed for the comparison.
     */
    private void insertTableSyncHistoryDetail() {
        ContentValues contentValues;
        if(recordCounterMap.get("User") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "User");
            contentValues.put("UploadedRecords", recordCounterMap.get("User"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        if(recordCounterMap.get("UserDevices") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "UserDevices");
            contentValues.put("UploadedRecords", recordCounterMap.get("UserDevices"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        if(recordCounterMap.get("Measurements") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "Measurements");
            contentValues.put("UploadedRecords", recordCounterMap.get("Measurements"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        if(recordCounterMap.get("Medication") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "Medication");
            contentValues.put("UploadedRecords", recordCounterMap.get("Medication"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        if(recordCounterMap.get("MeasurementMedicationRef") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "MeasurementMedicationRef");
            contentValues.put("UploadedRecords", recordCounterMap.get("MeasurementMedicationRef"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        // The counter key is "GlucoseMeasurement" but the stored TableName is
        // "GlucoseMeasurements"; both spellings must be kept in step with the code that fills the
        // map.
        if(recordCounterMap.get("GlucoseMeasurement") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "GlucoseMeasurements");
            contentValues.put("UploadedRecords", recordCounterMap.get("GlucoseMeasurement"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        if(recordCounterMap.get("GlucoseSettings") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "GlucoseSettings");
            contentValues.put("UploadedRecords", recordCounterMap.get("GlucoseSettings"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        if(recordCounterMap.get("ASSettings") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "ASSettings");
            contentValues.put("UploadedRecords", recordCounterMap.get("ASSettings"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        if(recordCounterMap.get("DeviceClassDurationSettings") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "DeviceClassDurationSettings");
            contentValues.put("UploadedRecords", recordCounterMap.get("DeviceClassDurationSettings"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        if(recordCounterMap.get("Settings") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "Settings");
            contentValues.put("UploadedRecords", recordCounterMap.get("Settings"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        // Same as above: the key is "ScaleMeasurement" and the stored name is "ScaleMeasurements".
        if(recordCounterMap.get("ScaleMeasurement") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "ScaleMeasurements");
            contentValues.put("UploadedRecords", recordCounterMap.get("ScaleMeasurement"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        if(recordCounterMap.get("DeviceClientDetails") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "DeviceClientDetails");
            contentValues.put("UploadedRecords", recordCounterMap.get("DeviceClientDetails"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        if(recordCounterMap.get("DeviceClientRelationship") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "DeviceClientRelationship");
            contentValues.put("UploadedRecords", recordCounterMap.get("DeviceClientRelationship"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        // From here on the table-name fields and "PdfExportStatistics" are passed as the second
        // argument in place of sync_SyncHistoryDetail. Each of these entries is written with its
        // own table name as that argument.
        if(recordCounterMap.get(sync_SleepMaster) > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", sync_SleepMaster);
            contentValues.put("UploadedRecords", recordCounterMap.get(sync_SleepMaster));
            insertSyncHistoryDetail(contentValues, sync_SleepMaster);
        }

        if(recordCounterMap.get(sync_SleepDetails) > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", sync_SleepDetails);
            contentValues.put("UploadedRecords", recordCounterMap.get(sync_SleepDetails));
            insertSyncHistoryDetail(contentValues, sync_SleepDetails);
        }

        if(recordCounterMap.get(sync_ASMeasurements) > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", sync_ASMeasurements);
            contentValues.put("UploadedRecords", recordCounterMap.get(sync_ASMeasurements));
            insertSyncHistoryDetail(contentValues, sync_ASMeasurements);
        }

        if(recordCounterMap.get(sync_ASMeasurementDetails) > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", sync_ASMeasurementDetails);
            contentValues.put("UploadedRecords", recordCounterMap.get(sync_ASMeasurementDetails));
            insertSyncHistoryDetail(contentValues, sync_ASMeasurementDetails);
        }

        if(recordCounterMap.get("PdfExportStatistics") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "PdfExportStatistics");
            contentValues.put("UploadedRecords", recordCounterMap.get("PdfExportStatistics"));
            insertSyncHistoryDetail(contentValues, "PdfExportStatistics");
        }

        // The profile picture entry goes back to using sync_SyncHistoryDetail as the second
        // argument, like the fixed table names above.
        if(recordCounterMap.get("UserProfilePicture") > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", "UserProfilePicture");
            contentValues.put("UploadedRecords", recordCounterMap.get("UserProfilePicture"));
            insertSyncHistoryDetail(contentValues, sync_SyncHistoryDetail);
        }

        if(recordCounterMap.get(sync_ClientManagement) > 0) {
            contentValues = getSyncContentValue();
            contentValues.put("TableName", sync_ClientManagement);
            contentValues.put("UploadedRecords", recordCounterMap.get(sync_ClientManagement));
            insertSyncHistoryDetail(contentValues, sync_ClientManagement);
        }
    }
}
