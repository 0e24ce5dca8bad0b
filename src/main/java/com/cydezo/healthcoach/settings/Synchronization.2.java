package com.cydezo.healthcoach.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.webservices.PostProcessSyncService;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.cydezo.util.Utilities;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Synchronization {
	private final Logger log = LoggerFactory.getLogger(Synchronization.class);

	private final String TAG;
	private Context context;
	private String sync_SyncRecordHistory;
	private String sync_SyncHistoryDetail;
	
	private String currentAccessToken;
	
	private HashMap<String, Integer> recordCounterMap;
	private String lastSyncronizationDate;
	private SharedPreferences synchronizationPreferences;
	private int lastSyncQueueID;

	private String sync_SleepMaster;
	private String sync_SleepDetails;
	private String sync_ASMeasurements;
	private String sync_ASMeasurementDetails;
	
	/**
	 * Performs request to do App Synchronization
	 * 
	 * @param requestData
	 *            JSON formatted data.
	 * @return JSON formatted response on Success. otherwise null on Exception.
	 */
	private String sendSynchronizationRequestWithData(String requestData, int syncId) {
		// A new service object is created for each request. The access token comes from the field
		// and is not checked here.
		PostProcessSyncService mPostProcess = new PostProcessSyncService();
		String responseString = null;
		try {
			Log.d(TAG, requestData);

			responseString = mPostProcess.callWebErvice(requestData, currentAccessToken, syncId);

		} catch (Exception e) {
			Log.e(TAG, "sendSynchronizationRequestWithData()", e);
			log.error("sendSynchronizationRequestWithData() - ", e);
		}
		return responseString;
	}

	/**
	 * Append Download Synchronization Json Data
	 * 
	 * @param dataParameters
	 *            Opening part of the request holding the record counters
	 * @param dynamicJsonData
	 *            Optional Dynamic data for Process sync
	 * @return Append data with JSONRequest based on Dynamic data Json
	 *         parameters
	 */
	private String appendSyncDownloadJsonData(String dataParameters, String dynamicJsonData) {
		// The version array is read before the first-time check, so it is fetched on every
		// request.
		String[] lastReleaseVersion = getLastReleaseVersion();
		// When the first-time flag is set, the fixed early date replaces the stored last sync
		// date, so the download asks for all data. The flag is only read here, never cleared.
		if (synchronizationPreferences.getBoolean("IsFirstTimeSyncRequire", false)) {
			lastSyncronizationDate = "1990-01-01T00:00:00.000";
			log.info(TAG + " appendSyncDownloadJsonData - IsFirstTimeSyncRequire, Last Synchronization Date :: "
					+ lastSyncronizationDate);
		}
		// The record counter part ends with a comma after its last entry, so this field has no
		// leading comma. Every later field starts with its own comma, and the closing brace is
		// added last.
		dataParameters += "\"SourcePlateform\":\"Android\"";
		dataParameters += ",\"LastSyncDateForDownlaodTables\":\"" + lastSyncronizationDate + "\"";
		// "AN" is prefixed to the first element of the release version array; only index 0 is
		// sent, so the array must never be empty.
		dataParameters += ",\"CurrentPlateformVersions\":\"AN" + lastReleaseVersion[0] + "\"";
		dataParameters += ",\"SourcePrefix\":\"" + Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "\"";
		dataParameters += ",\"ImageDownloadSource\":\"IPhone\"";
		// Dynamic data is spliced in as it is, so it must begin with a comma and hold complete
		// "key":value pairs.
		if (!TextUtils.isEmpty(dynamicJsonData))
			dataParameters += dynamicJsonData;
		dataParameters += ",\"DeviceInfo\":\"" + com.obbetia.connect.healthmanager.core.util.Utilities.getDeviceInfo(context) + "\"";
		dataParameters += "}";
		return dataParameters;
	}
	
	/**
	 * Builds the JSON request for the download synchronization
	 *
	 * @return JSON formatted download request data
	 */
	private String getSynchronizationDownloadJSONData() {
		String syncParameters = getDownloadRecordCounter();
		// Every dynamic field starts with a comma, as appendSyncDownloadJsonData requires.
		// IsAutomaticSync is sent as 1 or 0, not as a boolean.
		String dynamicParameters = ",\"FinalIdentifier\":\"" + Constants.FINAL_IDENTIFIER + "\"";
		dynamicParameters += ",\"IsAutomaticSync\":" + (Constants.BACKGROUND_SYNC?1:0);
		dynamicParameters += ",\"ClientDateTime\":\""+ getClientDateTime() + "\"";
		// The uncaught exception log is placed inside a quoted string with no escaping.
		dynamicParameters += ",\"exception_log\":\""+ com.obbetia.connect.healthmanager.core.util.Utilities.getUncaughtExceptionLog(context) + "\"";
		return appendSyncDownloadJsonData(syncParameters, dynamicParameters);
	}

	/**
	 * Collect DowmloadRecordCounter
	 *
	 * @return download record counter data in recordCounter format
	 */
	private String getDownloadRecordCounter() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] columns = new String[] { "TableName", "LastsyncHistoryID" };
		Cursor cursor = db.query(sync_SyncRecordHistory, columns, "UserId=" + Constants.USER_ID, null, null, null, null);
		// The brace is left open and each entry ends with a comma, for example {"UserLastCount":
		// 12,MeasurementsLastCount": 5, with quotes around each name. appendSyncDownloadJsonData
		// closes the object. With no rows this is just "{".
		String jsonArray = "{";
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				// The column value is used as it stands and is not quoted, so it must already be a
				// valid JSON number.
				jsonArray += "\"" + cursor.getString(cursor.getColumnIndex(columns[0])) + "LastCount\": "
						+ cursor.getString(cursor.getColumnIndex(columns[1])) + ",";
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return jsonArray;
	}

	/**
	 * Builds the upload request from the synchronization queue of the user
	 * 
	 * @return JSON formatted upload data, or an empty string if the queue is empty
	 */
	private String getSynchronizationUploadJSONData() {
		String synchronizeDataParameters = "";
		Cursor cursor = null;
		SQLiteDatabase database = null;
		try {
			database = DatabaseManager.getInstance().openDatabase();
			cursor = database.rawQuery("select * from SynchronizationQueue where UserId =" + Constants.USER_ID
					+ " ORDER BY ID ASC", null);
			// Records are joined in ascending ID order. After the loop, lastSyncQueueID holds the
			// highest queue ID that was sent.
			String jsonDataRecordsList = "[";
			if (cursor != null && cursor.getCount() != 0) {
				while (cursor.moveToNext()) {
					lastSyncQueueID = cursor.getInt(cursor.getColumnIndex("ID"));
					jsonDataRecordsList += getSyncDataList(cursor) + ",";
				}
				// This removes the comma after the last record. It runs only when at least one row
				// was read, so "[" alone is never cut.
				jsonDataRecordsList = jsonDataRecordsList.substring(0, jsonDataRecordsList.length() - 1);
				cursor.close();
			}
			jsonDataRecordsList += "]";
			// A length of 2 means the list is "[]", so the queue is empty. An empty string is
			// returned in that case, and no request body is built.
			if (jsonDataRecordsList.length() != 2) {
				synchronizeDataParameters = "{\"jsonDataRecordsList\":" + jsonDataRecordsList;
				synchronizeDataParameters += ",\"FinalIdentifier\":\"" + Constants.FINAL_IDENTIFIER + "\"";
				synchronizeDataParameters += ",\"SourcePlateform\":\"Android\"";
				synchronizeDataParameters += ",\"DestinationPlateform\":\"Cloud\"}";				
			} else {
				return "";
			}
		} catch (Exception e) {
			log.error(TAG + " getSynchronizationUploadJSONData error:" + e.getMessage(), e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (database != null) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return synchronizeDataParameters;
	}
	/**
	 * Collect sync data in Json record data format
	 *
	 * @param cursor
	 * @return
	 */
	private String getSyncDataList(Cursor cursor) {
		// TableName and RecordData are inserted without escaping. RecordData is wrapped in quotes,
		// so it is sent as one JSON string.
		String singleRecord = "{\"TableName\":\"" + cursor.getString(cursor.getColumnIndex("TableName")) + "\",";
		singleRecord += "\"RecordData\":\""	+ cursor.getString(cursor.getColumnIndex("RecordData")) + "\"}";
		return singleRecord;
	}

	/**
	 * Insert on sync history detail
	 */
	private void insertTableSyncHistoryDetail() {

		// Every key checked here must be in recordCounterMap, because get() returns null for a
		// missing key and unboxing null throws. Only tables with a count above zero get a detail
		// row.
		if (recordCounterMap.get("User") > 0) {
			// Each table gets a fresh ContentValues from getSyncContentValue, so values from one
			// table do not carry over to the next.
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "User");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("User"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		if (recordCounterMap.get("UserDevices") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "UserDevices");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("UserDevices"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		if (recordCounterMap.get("Measurements") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "Measurements");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("Measurements"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		if (recordCounterMap.get("Medication") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "Medication");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("Medication"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		if (recordCounterMap.get("MeasurementMedicationRef") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "MeasurementMedicationRef");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("MeasurementMedicationRef"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		// The map key is "GlucoseMeasurement", but the row is stored under the table name
		// "GlucoseMeasurements". The same applies to ScaleMeasurement below.
		if (recordCounterMap.get("GlucoseMeasurement") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "GlucoseMeasurements");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("GlucoseMeasurement"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		if (recordCounterMap.get("GlucoseSettings") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "GlucoseSettings");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("GlucoseSettings"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		if (recordCounterMap.get("ASSettings") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "ASSettings");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("ASSettings"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		if (recordCounterMap.get("DeviceClassDurationSettings") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "DeviceClassDurationSettings");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("DeviceClassDurationSettings"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		if (recordCounterMap.get("Settings") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "Settings");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("Settings"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		if (recordCounterMap.get("ScaleMeasurement") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "ScaleMeasurements");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("ScaleMeasurement"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		if (recordCounterMap.get("DeviceClientDetails") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "DeviceClientDetails");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("DeviceClientDetails"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		if (recordCounterMap.get("DeviceClientRelationship") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "DeviceClientRelationship");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("DeviceClientRelationship"));
			insertSyncHistoryDetail(syncContentValue, sync_SyncHistoryDetail);
		}

		// The sleep, AS measurement and PdfExportStatistics entries pass their own name as the
		// insert target, not sync_SyncHistoryDetail. Their keys are read from the fields, so those
		// fields must match the map keys.
		if (recordCounterMap.get(sync_SleepMaster) > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", sync_SleepMaster);
			syncContentValue.put("UploadedRecords", recordCounterMap.get(sync_SleepMaster));
			insertSyncHistoryDetail(syncContentValue, sync_SleepMaster);
		}

		if (recordCounterMap.get(sync_SleepDetails) > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", sync_SleepDetails);
			syncContentValue.put("UploadedRecords", recordCounterMap.get(sync_SleepDetails));
			insertSyncHistoryDetail(syncContentValue, sync_SleepDetails);
		}

		if (recordCounterMap.get(sync_ASMeasurements) > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", sync_ASMeasurements);
			syncContentValue.put("UploadedRecords", recordCounterMap.get(sync_ASMeasurements));
			insertSyncHistoryDetail(syncContentValue, sync_ASMeasurements);
		}

		if (recordCounterMap.get(sync_ASMeasurementDetails) > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", sync_ASMeasurementDetails);
			syncContentValue.put("UploadedRecords", recordCounterMap.get(sync_ASMeasurementDetails));
			insertSyncHistoryDetail(syncContentValue, sync_ASMeasurementDetails);
		}
			
		if (recordCounterMap.get("PdfExportStatistics") > 0) {
			ContentValues syncContentValue = getSyncContentValue();
			syncContentValue.put("TableName", "PdfExportStatistics");
			syncContentValue.put("UploadedRecords", recordCounterMap.get("PdfExportStatistics"));
			insertSyncHistoryDetail(syncContentValue, "PdfExportStatistics");
		}
	}



}
