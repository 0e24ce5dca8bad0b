package com.cydezo.common.sync;

import android.content.ContentValues;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.CloudUUID;
import com.obbetia.connect.healthmanager.core.json.UploadDataCounts;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Synchronization {

    private final Logger log = LoggerFactory.getLogger(Synchronization.class);
    private String sync_user, sync_SystemSettings, sync_GlucoseSettings, sync_ASSettings, sync_DeviceClassDuration;
    private String sync_Medication, sync_MeasurementMedicationRef, sync_UserDevices, sync_SynchronizationQueue, sync_SyncHistoryDetail, sync_DeviceClientDetails;
    private String  sync_DeviceClientRelationship;
    private String sync_ASMeasurementDetails, sync_ASMeasurements, sync_SleepDetails, sync_SleepMaster;
    private String sync_WeightSettings, sync_UserProfilePictureCount;
    private final String TAG;
    private int lastSyncQueueID;
    private boolean uploadComplete;
    private boolean uploadStatus;

    private DeviceDataHelper deviceDataHelper;

    private String sync_ClientManagement;

    private HashMap<String, Integer> recordCounterMap;

    /**
     * Records, per table, the upload result reported by the server: fully uploaded tables are
     * cleared from the sync queue and marked as synced in the sync history, others are flagged
     * for a restart.
     */
    private void updateTableSyncHistoryDetail(String responseStr) {
        Date currentTime = new Date();
        // One timestamp is taken up front so that every table updated in this pass gets the same
        // UploadEndTime.
        String dateTime = Constants.getDateFormatting(currentTime, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true);
        // Names of tables whose counts disagree are collected here, one entry per flagged table.
        ArrayList<String> errorTables = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The response must be a non-empty JSON object; Gson yields null for an empty string, and
        // every block below reads countData without a null check.
        UploadDataCounts countData = new Gson().fromJson(responseStr, UploadDataCounts.class);
        // These two values are the sync history states written per table: 4 marks a table whose
        // counts disagree and must be uploaded again, 5 marks a table as fully synced.
        int uploadStatusRestart = 4;
        int uploadStatusSync = 5;
        // A count of zero or less means the server reports nothing for this table, so its queue
        // rows and its history row are left untouched.
        if (countData.getUserLastCount() > 0) {
            ContentValues contentValue;
            // The server count is compared with what this client sent for the table.
            // recordCounterMap must hold an entry for every table the server reports a positive
            // count for, because unboxing a missing entry throws NullPointerException.
            if (countData.getUserLastCount() == recordCounterMap.get("User")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "User");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                // Only queue rows with ID up to lastSyncQueueID are removed, so rows queued after
                // the upload snapshot stay for the next run. For example, with lastSyncQueueID 120
                // and queued User rows 118 to 125, rows 118 to 120 are deleted and 121 to 125
                // remain.
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_user, lastSyncQueueID + ""});
                // uploadStatus is overwritten by each table block, so after the method it reflects
                // only the last table that reported a positive count, not the whole upload.
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "User");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("User");
                uploadStatus = false;
            }
            // The history row is matched by the current SYNC_HISTORY_ID and the literal table
            // name, so that row must already exist for this sync run; otherwise the update changes
            // nothing.
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "User"});
        }

        if (countData.getUserDevicesLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getUserDevicesLastCount() == recordCounterMap.get("UserDevices")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "UserDevices");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_UserDevices, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "UserDevices");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("UserDevices");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "UserDevices"});
        }

        if (countData.getSettingsLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getSettingsLastCount() == recordCounterMap.get("Settings")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "Settings");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_SystemSettings, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "Settings");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("Settings");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "Settings"});
        }

        if (countData.getASSettingsLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getASSettingsLastCount() == recordCounterMap.get("ASSettings")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "ASSettings");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_ASSettings, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "ASSettings");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("ASSettings");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "ASSettings"});
        }

        if (countData.getGlucoseSettingsLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getGlucoseSettingsLastCount() == recordCounterMap.get("GlucoseSettings")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "GlucoseSettings");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_GlucoseSettings, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "GlucoseSettings");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("GlucoseSettings");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "GlucoseSettings"});
        }
        if (countData.getDeviceClassDurationSettingsLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getDeviceClassDurationSettingsLastCount() == recordCounterMap.get("DeviceClassDurationSettings")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "DeviceClassDurationSettings");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_DeviceClassDuration, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "DeviceClassDurationSettings");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("DeviceClassDurationSettings");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "DeviceClassDurationSettings"});
        }

        if (countData.getWeightSettingsLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getWeightSettingsLastCount() == recordCounterMap.get("WeightSettings")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "WeightSettings");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_WeightSettings, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "WeightSettings");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("WeightSettings");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "WeightSettings"});
        }

        if (countData.getScaleMeasurementLastCount() > 0) {
            ContentValues contentValue;
            // The counter key and queue name are "ScaleMeasurement", but the history row is
            // "ScaleMeasurements". Each spelling must match the table it is used against.
            if (countData.getScaleMeasurementLastCount() == recordCounterMap.get("ScaleMeasurement")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "ScaleMeasurements");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", "ScaleMeasurement", lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "ScaleMeasurements");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("ScaleMeasurements");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "ScaleMeasurements"});
        }

        if (countData.getGlucoseMeasurementLastCount() > 0) {
            ContentValues contentValue;
            // As with scale data, the queue and counter use "GlucoseMeasurement", while the
            // history row uses the plural "GlucoseMeasurements".
            if (countData.getGlucoseMeasurementLastCount() == recordCounterMap.get("GlucoseMeasurement")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "GlucoseMeasurements");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", "GlucoseMeasurement", lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "GlucoseMeasurements");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("GlucoseMeasurements");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "GlucoseMeasurements"});
        }

        if (countData.getMeasurementsLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getMeasurementsLastCount() == recordCounterMap.get("Measurements")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "Measurements");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", "Measurements", lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "Measurements");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("Measurements");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "Measurements"});
        }
        if (countData.getMedicationLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getMedicationLastCount() == recordCounterMap.get("Medication")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "Medication");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_Medication, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "Medication");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("Medication");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "Medication"});
        }
        if (countData.getMeasurementMedicationRefLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getMeasurementMedicationRefLastCount() == recordCounterMap.get("MeasurementMedicationRef")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "MeasurementMedicationRef");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_MeasurementMedicationRef, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "MeasurementMedicationRef");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("MeasurementMedicationRef");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "MeasurementMedicationRef"});
        }

        // The response getter names are spelled as the JSON model declares them; the counter key
        // is "DeviceClientDetails".
        if (countData.getDeviceClienDetailsLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getDeviceClienDetailsLastCount() == recordCounterMap.get("DeviceClientDetails")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "DeviceClientDetails");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_DeviceClientDetails, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "DeviceClientDetails");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("DeviceClientDetails");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "DeviceClientDetails"});
        }

        if (countData.getDeviceClienRelationShipLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getDeviceClienRelationShipLastCount() == recordCounterMap.get("DeviceClientRelationship")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", "DeviceClientRelationship");
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_DeviceClientRelationship, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", "DeviceClientRelationship");
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add("DeviceClientRelationship");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "DeviceClientRelationship"});
        }

        if (countData.getASMeasurementDetailLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getASMeasurementDetailLastCount() == recordCounterMap.get("ASMeasurementDetails")) {
                contentValue = new ContentValues();
                // From here on, the history row name comes from a field rather than a literal, so
                // the field must hold the same name that was used when the history row was
                // created.
                contentValue.put("TableName", sync_ASMeasurementDetails);
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_ASMeasurementDetails, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", sync_ASMeasurementDetails);
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add(sync_ASMeasurementDetails);
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", sync_ASMeasurementDetails});
        }

        if (countData.getASMeasurementLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getASMeasurementLastCount() == recordCounterMap.get("ASMeasurements")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", sync_ASMeasurements);
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_ASMeasurements, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", sync_ASMeasurements);
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add(sync_ASMeasurements);
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", sync_ASMeasurements});
        }

        if (countData.getSleepDetailsLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getSleepDetailsLastCount() == recordCounterMap.get("SleepDetails")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", sync_SleepDetails);
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_SleepDetails, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", sync_SleepDetails);
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add(sync_SleepDetails);
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", sync_SleepDetails});
        }

        if (countData.getSleepMasterLastCount() > 0) {
            ContentValues contentValue;
            if (countData.getSleepMasterLastCount() == recordCounterMap.get("SleepMaster")) {
                contentValue = new ContentValues();
                contentValue.put("TableName", sync_SleepMaster);
                contentValue.put("UploadStatus", uploadStatusSync);
                contentValue.put("UploadEndTime", dateTime);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_SleepMaster, lastSyncQueueID + ""});
                uploadStatus = true;
            } else {
                contentValue = new ContentValues();
                contentValue.put("TableName", sync_SleepMaster);
                contentValue.put("UploadStatus", uploadStatusRestart);
                contentValue.put("UploadEndTime", dateTime);
                errorTables.add(sync_SleepMaster);
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", sync_SleepMaster});
        }


        // Unlike the other tables, the common values are put before the branch and only
        // UploadStatus differs between outcomes.
        if (countData.getPdfExportStatisticsLastCount() > 0) {
            ContentValues contentValue = new ContentValues();
            contentValue.put("TableName", "PdfExportStatistics");
            contentValue.put("UploadEndTime", dateTime);
            if (countData.getPdfExportStatisticsLastCount() == recordCounterMap.get("PdfExportStatistics")) {
                contentValue.put("UploadStatus", uploadStatusSync);
                db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", "PdfExportStatistics", lastSyncQueueID + ""});
                uploadStatus = true;
                // After a full upload, every PdfExportStatistics row is reset. The update has no
                // WHERE clause, so TotalCount goes to 0 and GlobalTime is stamped on all rows, not
                // only those that were queued.
                ContentValues cv = new ContentValues();
                cv.put("TotalCount", 0);
                // This uses a different date pattern than the UploadEndTime stamp above.
                cv.put("GlobalTime", Constants.getDateFormatting(new Date(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true));
                int res = db.update("PdfExportStatistics", cv, null, null);
                log.info(TAG + " PdfExportStatisticsLastCount - set TotalCount to 0 for all synced measurement, updated row count:" + res);

            } else {
                contentValue.put("UploadStatus", uploadStatusRestart);
                errorTables.add("PdfExportStatistics");
                uploadStatus = false;
            }
            db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?",
                    new String[]{Constants.SYNC_HISTORY_ID + "", "PdfExportStatistics"});

        }
        /*update uuid list*/
        if (countData.getCloudUUIDList() != null && countData.getCloudUUIDList().size() > 0) {
            // Everything up to the end of this if block, including the profile picture, login
            // history and client management results, is evaluated only when the server returns a
            // non-empty UUID list.
            Log.d(TAG, "CloudUUIDList found :: " + countData.getCloudUUIDList().size());
            // Device client details are updated with the new UUIDs before the global user object
            // is touched.
            deviceDataHelper.updateDeviceClientDetailsForUUID(countData.getCloudUUIDList());
            if(Constants.currentBF800User != null) {
                // Each entry overwrites the same global user, so when several mappings are
                // returned, the last one in the list is the one kept.
                for (CloudUUID cloudUUID : countData.getCloudUUIDList()
                ) {
                    //Allocating values to global
                    Constants.currentBF800User.setUuid(cloudUUID.getNewUUID());
                    Constants.currentBF800User.setOldUuid(cloudUUID.getOldUUID());
                }
            }

            if (countData.getUserProfilePicLastCount() > 0) {
                ContentValues contentValue;
                // The counter key is "UserProfilePicture", and the queue rows are matched through
                // sync_UserProfilePictureCount, which must hold the queue's table name.
                if (countData.getUserProfilePicLastCount() == recordCounterMap.get("UserProfilePicture")) {
                    contentValue = new ContentValues();
                    contentValue.put("TableName", "UserProfilePicture");
                    contentValue.put("UploadStatus", uploadStatusSync);
                    contentValue.put("UploadEndTime", dateTime);
                    db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_UserProfilePictureCount, lastSyncQueueID + ""});
                    uploadStatus = true;
                } else {
                    contentValue = new ContentValues();
                    contentValue.put("TableName", "UserProfilePicture");
                    contentValue.put("UploadStatus", uploadStatusRestart);
                    contentValue.put("UploadEndTime", dateTime);
                    errorTables.add("UserProfilePicture");
                    uploadStatus = false;
                }
                db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "UserProfilePicture"});
            }


            if (countData.getUserDeviceLoginHistoryLastCount() > 0) {
                ContentValues contentValue = new ContentValues();
                contentValue.put("TableName", "LoginActivity");
                contentValue.put("UploadEndTime", dateTime);
                // The server's device login history count is checked against the "LoginActivity"
                // counter, and the queue and history rows also use "LoginActivity".
                if (countData.getUserDeviceLoginHistoryLastCount() == recordCounterMap.get("LoginActivity")) {
                    contentValue.put("UploadStatus", uploadStatusSync);
                    db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", "LoginActivity", lastSyncQueueID + ""});
                    uploadStatus = true;
                } else {
                    contentValue.put("UploadStatus", uploadStatusRestart);
                    errorTables.add("LoginActivity");
                    uploadStatus = false;
                }
                db.update(sync_SyncHistoryDetail, contentValue, "SyncHistoryId=? AND TableName=?",
                        new String[]{Constants.SYNC_HISTORY_ID + "", "LoginActivity"});

            }



            if (countData.getDeviceLastCount() > 0) {
                ContentValues contentValue = new ContentValues();
                contentValue.put("TableName", "ClientManagement");
                contentValue.put("UploadEndTime", dateTime);
                // The server's device count is compared with the "ClientManagement" counter.
                if (countData.getDeviceLastCount() == recordCounterMap.get("ClientManagement")) {
                    contentValue.put("UploadStatus", uploadStatusSync);
                    db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", "ClientManagement", lastSyncQueueID + ""});
                    uploadStatus = true;
                } else {
                    contentValue.put("UploadStatus", uploadStatusRestart);
                    errorTables.add("ClientManagement");
                    uploadStatus = false;
                }
                // The target table here is sync_ClientManagement, with the same SyncHistoryId and
                // TableName filter as the other blocks.
                db.update(sync_ClientManagement, contentValue, "SyncHistoryId=? AND TableName=?",
                        new String[]{Constants.SYNC_HISTORY_ID + "", "ClientManagement"});

            }
        }
        // uploadComplete is set even when some tables were flagged for restart, so it signals that
        // this response has been processed, not that every table synced.
        uploadComplete = true;
        // This pairs with openDatabase at the start of the method; every path through the method
        // reaches this call unless an exception is thrown earlier.
        DatabaseManager.getInstance().closeDatabase();
    }

}
