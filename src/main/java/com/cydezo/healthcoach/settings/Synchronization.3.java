package com.cydezo.healthcoach.settings;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.CloudUUID;
import com.obbetia.connect.healthmanager.core.json.UploadDataCounts;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to handle the synchronization workflow for the application
 */
public class Synchronization {

    /**
     * Per-instance logger, used only for the PdfExportStatistics reset message, which is prefixed
     * with TAG.
     */
    private final Logger log = LoggerFactory.getLogger(Synchronization.class);
    private final String TAG;
    /**
     * uploadStatus is overwritten by every table block that runs, so it holds the outcome of the
     * last table with a positive count, not a combined result. uploadComplete is set once the
     * method has run to the end.
     */
    private boolean uploadStatus, uploadComplete;
    private DeviceDataHelper deviceDataHelper;
    /**
     * Upper bound for queue deletion. Only SynchronizationQueue rows with ID up to this value are
     * removed after a matching upload, so entries queued after that point stay for the next sync.
     */
    private int lastSyncQueueID;
    /**
     * Expected per-table record counts, keyed by names such as "User" or "ScaleMeasurement". Each
     * value is unboxed in an int comparison, so every key whose uploaded count is positive must be
     * present.
     */
    private HashMap<String, Integer> recordCounterMap;
    private String sync_user, sync_SystemSettings, sync_GlucoseSettings, sync_ASSettings, sync_DeviceClassDuration,
            sync_Medication, sync_MeasurementMedicationRef, sync_UserDevices, sync_SynchronizationQueue,
            sync_SyncHistoryDetail,  sync_DeviceClientDetails, sync_DeviceClientRelationship, sync_ASMeasurementDetails,
            sync_ASMeasurements, sync_SleepDetails, sync_SleepMaster;

    /**
     * Method to update the SynchronizationQueue and SyncHistoryDetail table based on the JSON returned by the webservice
     * @param jsonReturned JSON string with the uploaded record counts returned by the webservice
     */
    private void updateTableSyncHistoryDetail(String jsonReturned) {
        //Build Sync end timestamp
        SimpleDateFormat utcDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
        // Forces UTC so the end time does not depend on the device time zone. The pattern keeps
        // milliseconds, for example 08:15:30.042.
        utcDF.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A single end timestamp is taken up front, so every SyncHistoryDetail row updated in this
        // pass gets the same UploadEndTime.
        String endTimeStamp = utcDF.format(new Date());

        // Collects the name of every table whose uploaded count did not match its expected count.
        ArrayList<String> failedTables = new ArrayList<>();
        //Open the database connection to perform the DB queries
        SQLiteDatabase sysdb = DatabaseManager.getInstance().openDatabase();

        //Extract the values to populate the ContentValues list from the JSON string
        Gson gson = new Gson();
        // The webservice JSON is mapped straight onto UploadDataCounts. A count missing from the
        // JSON keeps the field's default, and the block below skips any count that is not greater
        // than zero.
        UploadDataCounts lastUploadCounts = gson.fromJson(jsonReturned, UploadDataCounts.class);

        //Check if User records were uploaded
        if (lastUploadCounts.getUserLastCount() > 0) {
            // Each table block follows the same pattern. When the count is zero or less, nothing
            // is touched for that table. When the uploaded count equals the expected count,
            // UploadStatus 5 is written and that table's queue rows up to lastSyncQueueID are
            // deleted. Otherwise UploadStatus 4 is written, the queue rows stay, and the table is
            // added to failedTables.
            ContentValues entryUserContainer;
            //Check if the count matches between the upload and the record counter
            if (lastUploadCounts.getUserLastCount() == recordCounterMap.get("User")) { //Upload of User records are successful
                entryUserContainer = new ContentValues();
                entryUserContainer.put("TableName", "User");
                entryUserContainer.put("UploadStatus", 5);
                entryUserContainer.put("UploadEndTime", endTimeStamp);

                // Deleting only rows with ID <= lastSyncQueueID keeps changes made after the
                // upload snapshot. For example, with lastSyncQueueID 120, queue rows 1 to 120 are
                // removed and row 121 is kept.
                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_user, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryUserContainer = new ContentValues();
                entryUserContainer.put("TableName", "User");
                entryUserContainer.put("UploadStatus", 4);
                entryUserContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add("User");

                uploadStatus = false;
            }
            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryUserContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "User"});
        }

        //Check if Device records were uploaded
        if (lastUploadCounts.getUserDevicesLastCount() > 0) {
            ContentValues entryDeviceContainer;
            if (lastUploadCounts.getUserDevicesLastCount() == recordCounterMap.get("UserDevices")) { //Upload of Device records are successful
                entryDeviceContainer = new ContentValues();
                entryDeviceContainer.put("TableName", "UserDevices");
                entryDeviceContainer.put("UploadStatus", 5);
                entryDeviceContainer.put("UploadEndTime", endTimeStamp);

                // The queue is filtered by the sync_UserDevices value, while the history row uses
                // the literal "UserDevices". Both names must refer to the same table for the two
                // records to line up.
                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_UserDevices, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryDeviceContainer = new ContentValues();
                entryDeviceContainer.put("TableName", "UserDevices");
                entryDeviceContainer.put("UploadStatus", 4);
                entryDeviceContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add("UserDevices");

                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryDeviceContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "UserDevices"});
        }

        //Check if System settings were uploaded
        if (lastUploadCounts.getSettingsLastCount() > 0) {
            ContentValues entrySettingsContainer;
            if (lastUploadCounts.getSettingsLastCount() == recordCounterMap.get("Settings")) { //Upload of System settings are successful
                entrySettingsContainer = new ContentValues();
                entrySettingsContainer.put("TableName", "Settings");
                entrySettingsContainer.put("UploadStatus", 5);
                entrySettingsContainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_SystemSettings, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entrySettingsContainer = new ContentValues();
                entrySettingsContainer.put("TableName", "Settings");
                entrySettingsContainer.put("UploadStatus", 4);
                entrySettingsContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add("Settings");

                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entrySettingsContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "Settings"});
        }

        //Check if AS device settings were uploaded
        if (lastUploadCounts.getASSettingsLastCount() > 0) {
            ContentValues entryASsettingsContainer;
            if (lastUploadCounts.getASSettingsLastCount() == recordCounterMap.get("ASSettings")) { //Upload of AS device settings are successful
                entryASsettingsContainer = new ContentValues();
                entryASsettingsContainer.put("TableName", "ASSettings");
                entryASsettingsContainer.put("UploadStatus", 5);
                entryASsettingsContainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_ASSettings, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryASsettingsContainer = new ContentValues();
                entryASsettingsContainer.put("TableName", "ASSettings");
                entryASsettingsContainer.put("UploadStatus", 4);
                entryASsettingsContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add("ASSettings");

                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryASsettingsContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "ASSettings"});
        }

        //Check if Glucometer device settings were uploaded
        if (lastUploadCounts.getGlucoseSettingsLastCount() > 0) {
            ContentValues entryGlucometeRsettingContainer;
            if (lastUploadCounts.getGlucoseSettingsLastCount() == recordCounterMap.get("GlucoseSettings")) { //Upload of Glucometer device settings are successful
                entryGlucometeRsettingContainer = new ContentValues();
                entryGlucometeRsettingContainer.put("TableName", "GlucoseSettings");
                entryGlucometeRsettingContainer.put("UploadStatus", 5);
                entryGlucometeRsettingContainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_GlucoseSettings, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryGlucometeRsettingContainer = new ContentValues();
                entryGlucometeRsettingContainer.put("TableName", "GlucoseSettings");
                entryGlucometeRsettingContainer.put("UploadStatus", 4);
                entryGlucometeRsettingContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add("GlucoseSettings");

                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryGlucometeRsettingContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "GlucoseSettings"});
        }

        //Check if device class duration settings were uploaded
        if (lastUploadCounts.getDeviceClassDurationSettingsLastCount() > 0) {
            ContentValues entryWeightscaleDurationContainer;
            if (lastUploadCounts.getDeviceClassDurationSettingsLastCount() == recordCounterMap.get("DeviceClassDurationSettings")) { //Upload of device class duration settings are successful
                entryWeightscaleDurationContainer = new ContentValues();
                entryWeightscaleDurationContainer.put("TableName", "DeviceClassDurationSettings");
                entryWeightscaleDurationContainer.put("UploadStatus", 5);
                entryWeightscaleDurationContainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_DeviceClassDuration, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryWeightscaleDurationContainer = new ContentValues();
                entryWeightscaleDurationContainer.put("TableName", "DeviceClassDurationSettings");
                entryWeightscaleDurationContainer.put("UploadStatus", 4);
                entryWeightscaleDurationContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add("DeviceClassDurationSettings");

                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail,entryWeightscaleDurationContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "DeviceClassDurationSettings"});
        }

        //Check if weight measurements were uploaded
        if (lastUploadCounts.getScaleMeasurementLastCount() > 0) {
            ContentValues entryWeightscaleMeasurements;
            // Three names are in play here: the counter key is "ScaleMeasurement", the queue
            // filter is "ScaleMeasurement", and the history row is "ScaleMeasurements". Renaming
            // any one of them detaches it from the others.
            if (lastUploadCounts.getScaleMeasurementLastCount() == recordCounterMap.get("ScaleMeasurement")) { //Upload of weight measurements are successful
                entryWeightscaleMeasurements = new ContentValues();
                entryWeightscaleMeasurements.put("TableName", "ScaleMeasurements");
                entryWeightscaleMeasurements.put("UploadStatus", 5);
                entryWeightscaleMeasurements.put("UploadEndTime", endTimeStamp);

                // Uses a literal table name rather than a sync_ field, unlike the settings blocks.
                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", "ScaleMeasurement", lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryWeightscaleMeasurements = new ContentValues();
                entryWeightscaleMeasurements.put("TableName", "ScaleMeasurements");
                entryWeightscaleMeasurements.put("UploadStatus", 4);
                entryWeightscaleMeasurements.put("UploadEndTime", endTimeStamp);
                failedTables.add("ScaleMeasurements");


                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryWeightscaleMeasurements, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "ScaleMeasurements"});
        }

        //Check if Glucometer measurements were uploaded
        if (lastUploadCounts.getGlucoseMeasurementLastCount() > 0) {
            ContentValues entryGlucoseMetercontainer;
            // The counter key and queue name are singular "GlucoseMeasurement", while the history
            // row name is plural "GlucoseMeasurements".
            if (lastUploadCounts.getGlucoseMeasurementLastCount() == recordCounterMap.get("GlucoseMeasurement")) { //Upload of Glucometer measurements are successful
                entryGlucoseMetercontainer = new ContentValues();
                entryGlucoseMetercontainer.put("TableName", "GlucoseMeasurements");
                entryGlucoseMetercontainer.put("UploadStatus", 5);
                entryGlucoseMetercontainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", "GlucoseMeasurement", lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryGlucoseMetercontainer = new ContentValues();
                entryGlucoseMetercontainer.put("TableName", "GlucoseMeasurements");
                entryGlucoseMetercontainer.put("UploadStatus", 4);
                entryGlucoseMetercontainer.put("UploadEndTime", endTimeStamp);
                failedTables.add("GlucoseMeasurements");


                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryGlucoseMetercontainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "GlucoseMeasurements"});
        }

        //Check if Measurements records were uploaded
        if (lastUploadCounts.getMeasurementsLastCount() > 0) {
            ContentValues entryASMeasurementContainer;
            // The local variable name says AS, but this block handles the "Measurements" table.
            if (lastUploadCounts.getMeasurementsLastCount() == recordCounterMap.get("Measurements")) { //Upload of Measurements records are successful
                entryASMeasurementContainer = new ContentValues();
                entryASMeasurementContainer.put("TableName", "Measurements");
                entryASMeasurementContainer.put("UploadStatus", 5);
                entryASMeasurementContainer.put("UploadEndTime", endTimeStamp);

                // Matches queue rows whose TableName is the literal "Measurements".
                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", "Measurements", lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryASMeasurementContainer = new ContentValues();
                entryASMeasurementContainer.put("TableName", "Measurements");
                entryASMeasurementContainer.put("UploadStatus", 4);
                entryASMeasurementContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add("Measurements");


                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryASMeasurementContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "Measurements"});
        }

        //Check if Medication records were uploaded
        if (lastUploadCounts.getMedicationLastCount() > 0) {
            ContentValues entryMedicationContainer;
            if (lastUploadCounts.getMedicationLastCount() == recordCounterMap.get("Medication")) { //Upload of Medication records are successful
                entryMedicationContainer = new ContentValues();
                entryMedicationContainer.put("TableName", "Medication");
                entryMedicationContainer.put("UploadStatus", 5);
                entryMedicationContainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_Medication, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryMedicationContainer = new ContentValues();
                entryMedicationContainer.put("TableName", "Medication");
                entryMedicationContainer.put("UploadStatus", 4);
                entryMedicationContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add("Medication");


                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryMedicationContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "Medication"});
        }

        //Check if Medication measurement records were uploaded
        if (lastUploadCounts.getMeasurementMedicationRefLastCount() > 0) {
            ContentValues entryMeasurementMedicationRefContainer;
            if (lastUploadCounts.getMeasurementMedicationRefLastCount() == recordCounterMap.get("MeasurementMedicationRef")) { //Upload of Medication measurement records are successful
                entryMeasurementMedicationRefContainer = new ContentValues();
                entryMeasurementMedicationRefContainer.put("TableName", "MeasurementMedicationRef");
                entryMeasurementMedicationRefContainer.put("UploadStatus", 5);
                entryMeasurementMedicationRefContainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_MeasurementMedicationRef, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryMeasurementMedicationRefContainer = new ContentValues();
                entryMeasurementMedicationRefContainer.put("TableName", "MeasurementMedicationRef");
                entryMeasurementMedicationRefContainer.put("UploadStatus", 4);
                entryMeasurementMedicationRefContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add("MeasurementMedicationRef");


                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryMeasurementMedicationRefContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "MeasurementMedicationRef"});
        }

        //Check if Device record details were uploaded
        if (lastUploadCounts.getDeviceClienDetailsLastCount() > 0) {
            ContentValues entryDeviceClientDetailsContainer;
            // The getter spelling "DeviceClien" is used as it stands.
            if (lastUploadCounts.getDeviceClienDetailsLastCount() == recordCounterMap.get("DeviceClientDetails")) { //Upload of Device record details are successful
                entryDeviceClientDetailsContainer = new ContentValues();
                entryDeviceClientDetailsContainer.put("TableName", "DeviceClientDetails");
                entryDeviceClientDetailsContainer.put("UploadStatus", 5);
                entryDeviceClientDetailsContainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_DeviceClientDetails, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryDeviceClientDetailsContainer = new ContentValues();
                entryDeviceClientDetailsContainer.put("TableName", "DeviceClientDetails");
                entryDeviceClientDetailsContainer.put("UploadStatus", 4);
                entryDeviceClientDetailsContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add("DeviceClientDetails");

                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryDeviceClientDetailsContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "DeviceClientDetails"});
        }

        //Check if Device record relationships were uploaded
        if (lastUploadCounts.getDeviceClienRelationShipLastCount() > 0) {
            ContentValues entryDeviceClientRelationshipContainer;
            if (lastUploadCounts.getDeviceClienRelationShipLastCount() == recordCounterMap.get("DeviceClientRelationship")) { //Upload of Device record  relationships are successful
                entryDeviceClientRelationshipContainer = new ContentValues();
                entryDeviceClientRelationshipContainer.put("TableName", "DeviceClientRelationship");
                entryDeviceClientRelationshipContainer.put("UploadStatus", 5);
                entryDeviceClientRelationshipContainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_DeviceClientRelationship, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryDeviceClientRelationshipContainer = new ContentValues();
                entryDeviceClientRelationshipContainer.put("TableName", "DeviceClientRelationship");
                entryDeviceClientRelationshipContainer.put("UploadStatus", 4);
                entryDeviceClientRelationshipContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add("DeviceClientRelationship");

                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryDeviceClientRelationshipContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "DeviceClientRelationship"});
        }

        //Check if AS measurement details were uploaded
        if (lastUploadCounts.getASMeasurementDetailLastCount() > 0) {
            ContentValues entryASMeasurementDetailContainer;
            if (lastUploadCounts.getASMeasurementDetailLastCount() == recordCounterMap.get("ASMeasurementDetails")) { //Upload of AS measurement details are successful
                entryASMeasurementDetailContainer = new ContentValues();
                // From this block on, the history TableName, the queue filter and the failedTables
                // entry all come from the same sync_ field, so they stay consistent with each
                // other. The counter key is still a separate literal.
                entryASMeasurementDetailContainer.put("TableName", sync_ASMeasurementDetails);
                entryASMeasurementDetailContainer.put("UploadStatus", 5);
                entryASMeasurementDetailContainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_ASMeasurementDetails, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryASMeasurementDetailContainer = new ContentValues();
                entryASMeasurementDetailContainer.put("TableName", sync_ASMeasurementDetails);
                entryASMeasurementDetailContainer.put("UploadStatus", 4);
                entryASMeasurementDetailContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add(sync_ASMeasurementDetails);


                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryASMeasurementDetailContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", sync_ASMeasurementDetails});
        }

        //Check if AS measurement records were uploaded
        if (lastUploadCounts.getASMeasurementLastCount() > 0) {
            ContentValues entryASMeasurementContainer;
            if (lastUploadCounts.getASMeasurementLastCount() == recordCounterMap.get("ASMeasurements")) { //Upload of AS measurements are successful
                entryASMeasurementContainer = new ContentValues();
                entryASMeasurementContainer.put("TableName", sync_ASMeasurements);
                entryASMeasurementContainer.put("UploadStatus", 5);
                entryASMeasurementContainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_ASMeasurements, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entryASMeasurementContainer = new ContentValues();
                entryASMeasurementContainer.put("TableName", sync_ASMeasurements);
                entryASMeasurementContainer.put("UploadStatus", 4);
                entryASMeasurementContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add(sync_ASMeasurements);


                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entryASMeasurementContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", sync_ASMeasurements});
        }

        //Check if Sleep details were uploaded
        if (lastUploadCounts.getSleepDetailsLastCount() > 0) {
            ContentValues entrySleepDetailContainer;
            if (lastUploadCounts.getSleepDetailsLastCount() == recordCounterMap.get("SleepDetails")) { //Upload of Sleep details are successful
                entrySleepDetailContainer = new ContentValues();
                entrySleepDetailContainer.put("TableName", sync_SleepDetails);
                entrySleepDetailContainer.put("UploadStatus", 5);
                entrySleepDetailContainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_SleepDetails, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entrySleepDetailContainer = new ContentValues();
                entrySleepDetailContainer.put("TableName", sync_SleepDetails);
                entrySleepDetailContainer.put("UploadStatus", 4);
                entrySleepDetailContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add(sync_SleepDetails);


                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entrySleepDetailContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", sync_SleepDetails});
        }

        //Check if Sleep master records were uploaded
        if (lastUploadCounts.getSleepMasterLastCount() > 0) {
            ContentValues entrySleepMasterContainer;
            if (lastUploadCounts.getSleepMasterLastCount() == recordCounterMap.get("SleepMaster")) { //Upload of Sleep master records are successful
                entrySleepMasterContainer = new ContentValues();
                entrySleepMasterContainer.put("TableName", sync_SleepMaster);
                entrySleepMasterContainer.put("UploadStatus", 5);
                entrySleepMasterContainer.put("UploadEndTime", endTimeStamp);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", sync_SleepMaster, lastSyncQueueID +""});

                uploadStatus = true;
            } else { //If the uploaded counts don't match the record counter, don't delete from SynchronizationQueue table and make an entry in the failed table arraylist
                entrySleepMasterContainer = new ContentValues();
                entrySleepMasterContainer.put("TableName", sync_SleepMaster);
                entrySleepMasterContainer.put("UploadStatus", 4);
                entrySleepMasterContainer.put("UploadEndTime", endTimeStamp);
                failedTables.add(sync_SleepMaster);


                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, entrySleepMasterContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", sync_SleepMaster});
        }

        //Check if pdf export statistic records were uploaded
        if (lastUploadCounts.getPdfExportStatisticsLastCount() > 0) {
            // TableName and UploadEndTime are shared by both outcomes, so only UploadStatus is set
            // in the branches below.
            ContentValues pdfExportStatisticContainer = new ContentValues();
            pdfExportStatisticContainer.put("TableName", "PdfExportStatistics");
            pdfExportStatisticContainer.put("UploadEndTime", endTimeStamp);
            // Upload of Pdf Export statistic records are successful
            if (lastUploadCounts.getPdfExportStatisticsLastCount() == recordCounterMap.get("PdfExportStatistics")) {
                pdfExportStatisticContainer.put("UploadStatus", 5);

                sysdb.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{Constants.USER_ID + "", "PdfExportStatistics", lastSyncQueueID +""});

                // After a matching upload, the export statistics are reset as well as dequeued.
                uploadStatus = true;
                // change the value of TotalCount in the PdfExportStatistics table to 0 for all rows
                ContentValues contentValues = new ContentValues();
                // Sets TotalCount to zero on every row of PdfExportStatistics, because the update
                // is given no where clause.
                contentValues.put("TotalCount", 0);
                // set the new global time of last update
                SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String utcTimeString = utcDateFormat.format(new Date());
                contentValues.put("GlobalTime", utcTimeString);
                // Written directly to the literal table "PdfExportStatistics", not through a sync_
                // field.
                int updatedRows = sysdb.update("PdfExportStatistics", contentValues, null, null);
                // Logs how many rows the reset touched. A value of zero means the table was empty.
                log.info(TAG + " PdfExportStatisticsLastCount - set TotalCount to 0 for all synced measurement, updated row count:" + updatedRows);

            } else {
                //Upload of Pdf Export statistic records failed
                pdfExportStatisticContainer.put("UploadStatus", 4);
                // On mismatch, TotalCount and GlobalTime are left as they are, so the statistics
                // carry over to the next attempt.
                failedTables.add("PdfExportStatistics");
                uploadStatus = false;
            }

            //Update the synchronization history details record
            sysdb.update(sync_SyncHistoryDetail, pdfExportStatisticContainer, "SyncHistoryId=? AND TableName=?", new String[]{Constants.SYNC_HISTORY_ID + "", "PdfExportStatistics"});
        }

        //UUID fields for updating
        if(lastUploadCounts.getCloudUUIDList() != null && lastUploadCounts.getCloudUUIDList().size()>0){
            // The null check comes first because a JSON response without the list leaves it null.
            Log.d(TAG, "CloudUUIDList found :: "+lastUploadCounts.getCloudUUIDList().size());
            // Persists the server-assigned UUID changes before the in-memory user is updated.
            deviceDataHelper.updateDeviceClientDetailsForUUID(lastUploadCounts.getCloudUUIDList());

            //Update the in-memory user details
            if(Constants.currentBF800User != null){
                // Every entry is written to the same user object in turn, so after the loop it
                // holds the new and old UUIDs of the last entry in the list.
                for(CloudUUID cloudUUID : lastUploadCounts.getCloudUUIDList()){
                    Constants.currentBF800User.setUuid(cloudUUID.getNewUUID());
                    Constants.currentBF800User.setOldUuid(cloudUUID.getOldUUID());
                }
            }
        }

        // Set even when some tables failed. Callers need uploadStatus and the history rows to see
        // whether an upload succeeded.
        uploadComplete = true;

        //Close the connection to the database for performing the DB queries
        DatabaseManager.getInstance().closeDatabase();
    }
}
