package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.Date;
import java.util.HashMap;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the sync bookkeeping tables (SynchronizationQueue, SyncHistory,
 * SyncHistoryDetail) for the user in Constants.USER_ID. Each method opens the database through
 * DatabaseManager and pairs it with closeDatabase in its finally block, so open and close calls
 * stay balanced even when the query throws.
 */
public class SynchronizationDataHelper {

	private Context mContext;

	private static final String TAG = SynchronizationDataHelper.class.getSimpleName();

	/**
	 * The logger is keyed on DeviceDataHelper, so entries from this class appear under that name.
	 * The messages themselves are prefixed with TAG.
	 */
	private final Logger log = LoggerFactory.getLogger(DeviceDataHelper.class);

	private String sync_user = "User",
			sync_SystemSettings = "Settings",
			sync_Devices = "Devices",
			sync_GlucoseSettings = "GlucoseSettings",
			sync_ASSettings = "ASSettings",
			sync_DeviceClassDuration = "DeviceClassDurationSettings",
			sync_ScaleMeasuremant = "ScaleMeasurements",
			sync_BPMeasurements = "Measurements",
			sync_GlucoseMeasurement = "GlucoseMeasurements",
			sync_Medication = "Medication",
			sync_MasterMedication = "MedicationMaster",
			sync_MeasurementMedicationRef = "MeasurementMedicationRef",
			sync_BPInfo ="BPInfo",
			sync_ProductOverview = "ProductOverview",
			sync_ProductOverviewDetails = "ProductOverviewDetails",
			sync_ScaleInfo ="ScaleInfo",
			sync_GlucoseInfo ="GlucoseInfo";

	private String sync_SynchronizationQueue = "SynchronizationQueue",
			sync_SyncHistory = "SyncHistory",
			sync_SyncHistoryDetail = "SyncHistoryDetail",
			sync_SyncRecordHistory = "SyncRecordHistory";

	private String sync_DeviceClientDetails = "DeviceClientDetails",
			sync_DeviceClientRelationship = "DeviceClientRelationship",
			sync_ObbetiaDevices = "ObbetiaDevices";

	private String sync_ASMeasurementDetails = "ASMeasurementDetails",
			sync_ASMeasurements = "ASMeasurements",
			sync_SleepDetails = "SleepDetails";

	private String sync_SleepMaster = "SleepMaster";

	private String sync_ASDeviceSettings = "ASDeviceSettings";

	private String sync_POMeasurements = "POMeasurements";

	private String sync_MedicationTaken = "MedicationTaken";


	public SynchronizationDataHelper(Context context) {
		this.mContext = context;
	}

	public int insertSyncHistory(ContentValues contentValues) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		int _id = 0;
		try {
			// This stays 0 if insert throws. It is -1 if insert reports a failure, and otherwise
			// it is the new row ID narrowed to int.
			_id = (int) db.insert(sync_SyncHistory, null, contentValues);
		} catch (Exception e) {
			Log.e(TAG, "insertSyncHistory : " + e);
			log.error(TAG + ":insertSyncHistory", e);
		} finally {
			if (db != null && db.isOpen())
				DatabaseManager.getInstance().closeDatabase();
		}
		return _id;
	}

	/**
	 * Get the start time of the latest sync with status 5 for the current user,
	 * falling back to the database's last sync date
	 */
	public String getLastSynchronizationDateForUser() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String lastSyncDate = "";
		try {
			// Takes only the newest StartTime among this user's SyncHistory rows with Status 5.
			Cursor cursor = db.query(sync_SyncHistory, new String[]{"StartTime"}, "UserId=? AND Status=?", new String[]{"" + Constants.USER_ID, "5"}, null, null, "StartTime DESC", "1");
			cursor.moveToFirst();
			// When there is no matching row, or its StartTime is null, the database-wide last sync
			// date from DatabaseManager is used instead.
			if (cursor.getCount() > 0 && cursor.getString(cursor.getColumnIndex("StartTime")) != null) {
				lastSyncDate = cursor.getString(cursor.getColumnIndex("StartTime"));
			} else {
				lastSyncDate = DatabaseManager.getLastDBSyncDate(TAG, log);
			}
			Log.i(TAG, "Last " + TAG + " Date: " + lastSyncDate);
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "getLastSynchronizationDateForUser : " + e);
			log.error(TAG + ":getLastSynchronizationDateForUser", e);
		} finally {
			if (db != null && db.isOpen())
				DatabaseManager.getInstance().closeDatabase();
		}
		// Returns "" if the query throws.
		return lastSyncDate;
	}

	/**
	 * Get row count of the queued sync records of each table
	 */
	public HashMap<String, Integer> getTableRecordCountMap() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Every key that insertTableSyncHistoryDetail reads is pre-filled with 0. That method
		// unboxes get(...) directly, so a key missing from the map would throw instead of being
		// skipped. Tables absent from the query result keep their 0.
		HashMap<String, Integer> recordCountMap = initializeRecordMap();
		try {
			// Query database
			String qry = "select TableName,count(TableName) from SynchronizationQueue where UserId=" + Constants.USER_ID + " group by TableName";
			Cursor cursor = db.rawQuery(qry, null);
			if (cursor.getCount() > 0) {
				// Get column index
				int columntName = cursor.getColumnIndex("TableName");
				int columntCount = cursor.getColumnIndex("count(TableName)");
				// Loop data
				while (cursor.moveToNext()) {
					String tableName = cursor.getString(columntName);
					int recordCount = cursor.getInt(columntCount);
					// TableName values from the queue overwrite the zero defaults. Names that are
					// not pre-seeded are still added, but they are never read later.
					recordCountMap.put(tableName, recordCount);
				}
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "getTableRecordCountMap : " + e);
			log.error(TAG + ":getTableRecordCountMap", e);
		} finally {
			if (db != null && db.isOpen())
				DatabaseManager.getInstance().closeDatabase();
		}
		return recordCountMap;
	}

	/**
	 * Initialize table record count map
	 */
	private HashMap<String, Integer> initializeRecordMap() {
		HashMap<String, Integer> recordCountMap = new HashMap<String, Integer>();
		recordCountMap.put("User", 0);
		recordCountMap.put("UserDevices", 0);
		recordCountMap.put("Settings", 0);
		recordCountMap.put("ASSettings", 0);
		recordCountMap.put("GlucoseSettings", 0);
		recordCountMap.put("DeviceClassDurationSettings", 0);
		recordCountMap.put("DeviceClientRelationship", 0);
		recordCountMap.put("DeviceClientDetails", 0);
		recordCountMap.put("ScaleMeasurement", 0);
		recordCountMap.put("GlucoseMeasurement", 0);
		recordCountMap.put("Measurements", 0);
		recordCountMap.put("Medication", 0);
		recordCountMap.put("MeasurementMedicationRef", 0);
		recordCountMap.put("ASMeasurementDetails", 0);
		recordCountMap.put("ASMeasurements", 0);
		recordCountMap.put("SleepDetails", 0);
		recordCountMap.put("SleepMaster", 0);
		recordCountMap.put("ASDeviceSettings", 0);
		recordCountMap.put("POMeasurements", 0);
		recordCountMap.put("MedicationTaken", 0);

		recordCountMap.put("WeightSettings", 0);
		recordCountMap.put("PdfExportStatistics", 0);
		return recordCountMap;
	}

	/**
	 * Insert sync history detail
	 *
	 * @param recordCountMap
	 */
	public void insertTableSyncHistoryDetail(HashMap<String, Integer> recordCountMap) {

		if (recordCountMap.get("User") > 0) {
			ContentValues cv = getDefaultSyncHistoryDetailForUpload();
			cv.put("TableName", "User");
			cv.put("UploadedRecords", recordCountMap.get("User"));
			insertSyncHistoryDetail(cv);
		}
		if (recordCountMap.get("UserDevices") > 0) {
			ContentValues cv = getDefaultSyncHistoryDetailForUpload();
			cv.put("TableName", "UserDevices");
			cv.put("UploadedRecords", recordCountMap.get("UserDevices"));
			insertSyncHistoryDetail(cv);
		}
		if (recordCountMap.get("Measurements") > 0) {
			ContentValues cv = getDefaultSyncHistoryDetailForUpload();
			cv.put("TableName", "Measurements");
			cv.put("UploadedRecords", recordCountMap.get("Measurements"));
			insertSyncHistoryDetail(cv);
		}
		if (recordCountMap.get("Medication") > 0) {
			ContentValues cv = getDefaultSyncHistoryDetailForUpload();
			cv.put("TableName", "Medication");
			cv.put("UploadedRecords", recordCountMap.get("Medication"));
			insertSyncHistoryDetail(cv);
		}
		if (recordCountMap.get("MeasurementMedicationRef") > 0) {
			ContentValues cv = getDefaultSyncHistoryDetailForUpload();
			cv.put("TableName", "MeasurementMedicationRef");
			cv.put("UploadedRecords", recordCountMap.get("MeasurementMedicationRef"));
			insertSyncHistoryDetail(cv);
		}
		if (recordCountMap.get("GlucoseMeasurement") > 0) {
			ContentValues cv = getDefaultSyncHistoryDetailForUpload();
			// The map key is "GlucoseMeasurement", but the row is stored as "GlucoseMeasurements".
			// updateSyncHistoryDetail has to be called with the stored name to match this row.
			cv.put("TableName", "GlucoseMeasurements");
			cv.put("UploadedRecords", recordCountMap.get("GlucoseMeasurement"));
			insertSyncHistoryDetail(cv);
		}
		if (recordCountMap.get("GlucoseSettings") > 0) {
			ContentValues cv = getDefaultSyncHistoryDetailForUpload();
			cv.put("TableName", "GlucoseSettings");
			cv.put("UploadedRecords", recordCountMap.get("GlucoseSettings"));
			insertSyncHistoryDetail(cv);
		}
		if (recordCountMap.get("ASSettings") > 0) {
			ContentValues cv = getDefaultSyncHistoryDetailForUpload();
			cv.put("TableName", "ASSettings");
			cv.put("UploadedRecords", recordCountMap.get("ASSettings"));
			insertSyncHistoryDetail(cv);
		}
		if (recordCountMap.get("DeviceClassDurationSettings") > 0) {
			ContentValues cv = getDefaultSyncHistoryDetailForUpload();
			cv.put("TableName", "DeviceClassDurationSettings");
			cv.put("UploadedRecords", recordCountMap.get("DeviceClassDurationSettings"));
			insertSyncHistoryDetail(cv);
		}
		if (recordCountMap.get("Settings") > 0) {
			ContentValues cv = getDefaultSyncHistoryDetailForUpload();
			cv.put("TableName", "Settings");
			cv.put("UploadedRecords", recordCountMap.get("Settings"));
			insertSyncHistoryDetail(cv);
		}
		if (recordCountMap.get("ScaleMeasurement") > 0) {
			ContentValues cv = getDefaultSyncHistoryDetailForUpload();
			// The key "ScaleMeasurement" is recorded under the stored name "ScaleMeasurements".
			cv.put("TableName", "ScaleMeasurements");
			cv.put("UploadedRecords", recordCountMap.get("ScaleMeasurement"));
			insertSyncHistoryDetail(cv);
		}

		if (recordCountMap.get("DeviceClientDetails") > 0) {
			ContentValues cv = getDefaultSyncHistoryDetailForUpload();
			cv.put("TableName", "DeviceClientDetails");
			cv.put("UploadedRecords", recordCountMap.get("DeviceClientDetails"));
			insertSyncHistoryDetail(cv);
		}

		if (recordCountMap.get("DeviceClientRelationship") > 0) {
			ContentValues cv = getDefaultSyncHistoryDetailForUpload();
			cv.put("TableName", "DeviceClientRelationship");
			cv.put("UploadedRecords", recordCountMap.get("DeviceClientRelationship"));
			insertSyncHistoryDetail(cv);
		}

		if (recordCountMap.get(sync_SleepMaster) > 0) {
			ContentValues cv = getDefaultSyncHistoryDetailForUpload();
			cv.put("TableName", sync_SleepMaster);
			cv.put("UploadedRecords", recordCountMap.get(sync_SleepMaster));
			insertSyncHistoryDetail(cv);
		}

		if (recordCountMap.get(sync_SleepDetails) > 0) {
			ContentValues cv = getDefaultSyncHistoryDetailForUpload();
			cv.put("TableName", sync_SleepDetails);
			cv.put("UploadedRecords", recordCountMap.get(sync_SleepDetails));
			insertSyncHistoryDetail(cv);
		}

		if (recordCountMap.get(sync_ASMeasurements) > 0) {
			ContentValues cv = getDefaultSyncHistoryDetailForUpload();
			cv.put("TableName", sync_ASMeasurements);
			cv.put("UploadedRecords", recordCountMap.get(sync_ASMeasurements));
			insertSyncHistoryDetail(cv);
		}

		if (recordCountMap.get(sync_ASMeasurementDetails) > 0) {
			ContentValues cv = getDefaultSyncHistoryDetailForUpload();
			cv.put("TableName", sync_ASMeasurementDetails);
			cv.put("UploadedRecords", recordCountMap.get(sync_ASMeasurementDetails));
			insertSyncHistoryDetail(cv);
		}

		if (recordCountMap.get(sync_ASDeviceSettings) > 0) {
			ContentValues cv = getDefaultSyncHistoryDetailForUpload();
			cv.put("TableName", sync_ASDeviceSettings);
			cv.put("UploadedRecords", recordCountMap.get(sync_ASDeviceSettings));
			insertSyncHistoryDetail(cv);
		}

		if (recordCountMap.get(sync_POMeasurements) > 0) {
			ContentValues cv = getDefaultSyncHistoryDetailForUpload();
			cv.put("TableName", sync_POMeasurements);
			cv.put("UploadedRecords", recordCountMap.get(sync_POMeasurements));
			insertSyncHistoryDetail(cv);
		}

		if (recordCountMap.get(sync_MedicationTaken) > 0) {
			ContentValues cv = getDefaultSyncHistoryDetailForUpload();
			cv.put("TableName", sync_MedicationTaken);
			cv.put("UploadedRecords", recordCountMap.get(sync_MedicationTaken));
			insertSyncHistoryDetail(cv);
		}
	}

	/**
	 * Each call takes a fresh timestamp, so detail rows written in one pass can differ slightly in
	 * UploadStartTime. UploadStatus 1 is the starting value before updateSyncHistoryDetail writes
	 * the response.
	 */
	private ContentValues getDefaultSyncHistoryDetailForUpload() {
		String uploadDate = Constants.getDateFormatting(new Date(),
				com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true);
		ContentValues cv = new ContentValues();
		cv.put("SyncHistoryId", Constants.SYNC_HISTORY_ID);
		cv.put("UploadStartTime", uploadDate);
		cv.put("UploadStatus", 1);
		return cv;
	}

	/**
	 * Insert sync history detail
	 *
	 * @param cv
	 */
	private void insertSyncHistoryDetail(ContentValues cv) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			// This is overwritten on every insert, so after insertTableSyncHistoryDetail it holds
			// the ID of the last detail row written. SQLiteDatabase.insert returns -1 when the row
			// is rejected.
			Constants.SYNC_HISTORY_DETAIL_ID = (int) db.insert(sync_SyncHistoryDetail, null, cv);
		} catch (Exception e) {
			Log.e(TAG, "insertSyncHistoryDetail : " + e);
			log.error(TAG + ":insertSyncHistoryDetail", e);
		} finally {
			if (db != null && db.isOpen())
				DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Get upload request parameter as a JSON array of the queued records
	 */
	public String getUploadRecordsFromSynchronizationQueue() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String records = "";
		try {
			String qry = "select * from SynchronizationQueue where UserId =" + Constants.USER_ID + " ORDER BY ID ASC";
			Cursor cursor = db.rawQuery(qry, null);
			// If the query throws before this point, the method returns "" rather than "[]".
			records = "[";
			if (cursor.getCount() != 0) {
				while (cursor.moveToNext()) {
					// The rows are ordered by ID ascending, so after the loop this holds the
					// highest queued ID that went into the payload.
					// deleteRecordsFromSynchronizationQueue later uses it as the ID <= bound.
					Constants.lastSyncQueueID = cursor.getInt(cursor.getColumnIndex("ID"));//save last sync queue ID
					records += getSyncDataList(cursor) + ",";
				}
				//Remove last comma from string
				records = records.substring(0, records.length() - 1);
			}
			records += "]";
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "getUploadRecordsFromSynchronizationQueue : " + e);
			log.error(TAG + ":getUploadRecordsFromSynchronizationQueue", e);
		} finally {
			if (db != null && db.isOpen())
				DatabaseManager.getInstance().closeDatabase();
		}
		return records;
	}

	private String getSyncDataList(Cursor cursor) {
		// TableName and RecordData are concatenated into the JSON text without escaping.
		// RecordData must already be safe to sit inside a JSON string literal, for example with
		// its own quotes escaped.
		String record = "{\"TableName\":\"" + cursor.getString(cursor.getColumnIndex("TableName")) + "\",";
		record += "\"RecordData\":\"" + cursor.getString(cursor.getColumnIndex("RecordData")) + "\"";
		record += "}";
		return record;
	}

	/**
	 * Remove records from sync queue
	 *
	 * @param userID
	 * @param tableName sync table name
	 * @param lastID    sync queue ID
	 */
	public void deleteRecordsFromSynchronizationQueue(int userID, String tableName, int lastID) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			// The ID <= lastID bound removes only the rows that were read for the upload. Rows
			// queued for the same table after that snapshot stay in the queue for the next sync.
			db.delete(sync_SynchronizationQueue, "UserId=? AND TableName=? AND ID <=?", new String[]{String.valueOf(userID), tableName, String.valueOf(lastID)});
		} catch (Exception e) {
			Log.e(TAG, "deleteRecordsFromSynchronizationQueue : " + e);
			log.error(TAG + ":deleteRecordsFromSynchronizationQueue", e);
		} finally {
			if (db != null && db.isOpen())
				DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Update UploadResponse sync history detail
	 *
	 * @param cv
	 */
	public void updateSyncHistoryDetail(ContentValues cv, int SyncHistoryId, String tableName) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			// This updates every detail row with this SyncHistoryId and TableName. Rows for other
			// tables in the same sync are left unchanged.
			db.update(sync_SyncHistoryDetail, cv, "SyncHistoryId=? AND TableName=?", new String[]{String.valueOf(SyncHistoryId), tableName});
		} catch (Exception e) {
			Log.e(TAG, "updateSyncHistoryDetail : " + e);
			log.error(TAG + ":updateSyncHistoryDetail", e);
		} finally {
			if (db != null && db.isOpen())
				DatabaseManager.getInstance().closeDatabase();
		}
	}

}
