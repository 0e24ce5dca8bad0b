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
import static com.obbetia.connect.healthmanager.core.util.Constants.FIRST_DAY_OF_WEEK;
import static com.obbetia.connect.healthmanager.core.util.Constants.IS_LANGUAGE;
import static com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE;
import static com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT;
import static com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting;
import static com.obbetia.connect.healthmanager.core.util.Constants.getDateStringToDateFormationParse;
import static com.obbetia.connect.healthmanager.core.util.Constants.isActivityDataFragmentUpdate;
import static com.obbetia.connect.healthmanager.core.util.Constants.isBlutDruckDataFragmentUpdate;
import static com.obbetia.connect.healthmanager.core.util.Constants.isGewichtDataFragmentUpdate;
import static com.obbetia.connect.healthmanager.core.util.Constants.isGlucoseDataFragmentUpdate;
import static com.obbetia.connect.healthmanager.core.util.Constants.isMedicationDataActivityUpdate;
import static com.obbetia.connect.healthmanager.core.util.Constants.isOverviewScreenUpdate;
import static com.obbetia.connect.healthmanager.core.util.Constants.isSleepDataFragmentUpdate;
import static com.obbetia.connect.healthmanager.core.util.Constants.isSleepTimelineGraphNeedToUpdate;
import static com.obbetia.connect.healthmanager.core.util.Utilities.getSeparator;
import static com.obbetia.connect.healthmanager.core.util.Utilities.getStringMeridian;
import static com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT;
import static com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER;
import static com.obbetia.connect.healthmanager.helperclasses.Constants.SHC_LOCALE;
import static com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT;
import com.obbetia.connect.healthmanager.core.json.ObbetiaDevices;
import com.obbetia.connect.healthmanager.core.json.Devices;
import com.obbetia.connect.healthmanager.core.json.Settings;
import com.obbetia.connect.healthmanager.core.json.UserDetails;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import com.obbetia.connect.healthmanager.core.json.DeviceClassDurationSetting;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.GlucoseSettings;
import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.core.json.MedicationTaken;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.dalnenor.bleapi.enums.POMeasurements;
import com.obbetia.connect.healthmanager.core.json.GlucoseMeasurements;
import com.obbetia.connect.healthmanager.core.json.MasterMedication;
import com.obbetia.connect.healthmanager.core.json.MeasurementMedicationRef;
import com.obbetia.connect.healthmanager.core.json.ProductOverview;
import com.obbetia.connect.healthmanager.core.json.ProductOverviewDetails;
import com.obbetia.connect.healthmanager.core.json.AppConfig;
import com.obbetia.connect.healthmanager.core.json.BPInfo;
import com.obbetia.connect.healthmanager.core.json.GlucoseInfo;
import com.obbetia.connect.healthmanager.core.json.LegalInformation;
import com.obbetia.connect.healthmanager.core.json.ScaleInfo;
import com.obbetia.connect.healthmanager.core.json.UploadDataCounts;
import com.obbetia.connect.healthmanager.core.json.ASDeviceSettings;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.google.gson.Gson;

/**
 * Holds no sync state of its own apart from the Context. Callers create an instance and use its
 * upload-side methods (queue reading, history logging) and download-side merge methods, while the
 * current user and run ids are read from static Constants fields.
 */
public class SynchronizationDataHelper {

	/**
	 * Used by the language switch in insertSettings and by the row-to-JSON conversion in
	 * glucoseManageHistory; no other method reads it.
	 */
	private Context mContext;

	private static final String TAG = SynchronizationDataHelper.class.getSimpleName();

	/**
	 * SLF4J logger that receives most caught exceptions with their stack traces, next to the
	 * shorter Android Log output.
	 */
	private final Logger log = LoggerFactory.getLogger(DeviceDataHelper.class);

	/**
	 * Local table names passed to update and insert calls. Some methods spell the same tables as
	 * string literals instead, so renaming a table means changing both the field and those
	 * literals.
	 */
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

	/**
	 * Bookkeeping tables: the outgoing record queue, one row per sync run, one row per table
	 * within a run, and the per-table counters that getDownloadRecordCounter reads.
	 */
	private String sync_SynchronizationQueue = "SynchronizationQueue",
			sync_SyncHistory = "SyncHistory",
			sync_SyncHistoryDetail = "SyncHistoryDetail",
			sync_SyncRecordHistory = "SyncRecordHistory";

	/**
	 * Device tables merged from downloaded records; DeviceClientRelationship rows must exist
	 * before DeviceClientDetails rows can be given their local relationship id.
	 */
	private String sync_DeviceClientDetails = "DeviceClientDetails",
			sync_DeviceClientRelationship = "DeviceClientRelationship",
			sync_ObbetiaDevices = "ObbetiaDevices";

	/**
	 * These names are used both as table names and as keys of the record count map in
	 * insertTableSyncHistoryDetail, so their text must equal the TableName values written to the
	 * queue.
	 */
	private String sync_ASMeasurementDetails = "ASMeasurementDetails",
			sync_ASMeasurements = "ASMeasurements",
			sync_SleepDetails = "SleepDetails";

	/**
	 * Also a count map key and the table searched by getSleepMeasurementID when a medication
	 * reference links a sleep record.
	 */
	private String sync_SleepMaster = "SleepMaster";

	/**
	 * Used by insertActivityDeviceSettings for its update and as a count map key for the upload
	 * detail row.
	 */
	private String sync_ASDeviceSettings = "ASDeviceSettings";

	/**
	 * Plural here and in the queue counts, while insertSyncRecordHistory stores its counter under
	 * the singular POMeasurement.
	 */
	private String sync_POMeasurements = "POMeasurements";

	/**
	 * Serves as table name, count map key and SyncRecordHistory table name.
	 */
	private String sync_MedicationTaken = "MedicationTaken";


	/**
	 * Only keeps the context; no database work happens when the helper is created.
	 */
	public SynchronizationDataHelper(Context context) {
		this.mContext = context;
	}

	/**
	 * Inserts one SyncHistory row and returns its row id narrowed to int. SQLiteDatabase.insert
	 * reports a failed insert as -1, while an exception leaves the initial 0, so callers can see
	 * either value on failure.
	 */
	public int insertSyncHistory(ContentValues contentValues) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		int _id = 0;
		try {
			_id = (int) db.insert(sync_SyncHistory, null, contentValues);
		} catch (Exception e) {
			Log.e(TAG, "insertSyncHistory : " + e);
			log.error(TAG + ":insertSyncHistory", e);
		} finally {
			// Release goes through DatabaseManager.closeDatabase rather than db.close, pairing the
			// openDatabase call at the top of the method; the same pattern ends nearly every
			// method below.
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
			// Filters on the current Constants.USER_ID and Status 5, sorts by StartTime descending
			// and limits to one row, so at most the latest matching start time is read.
			Cursor cursor = db.query(sync_SyncHistory, new String[]{"StartTime"}, "UserId=? AND Status=?", new String[]{"" + Constants.USER_ID, "5"}, null, null, "StartTime DESC", "1");
			// moveToFirst runs before the count check; on an empty result it simply returns false
			// and the else branch supplies the value.
			cursor.moveToFirst();
			// A matching row whose StartTime is null is treated like no row and also falls back to
			// the database-wide date.
			if (cursor.getCount() > 0 && cursor.getString(cursor.getColumnIndex("StartTime")) != null) {
				lastSyncDate = cursor.getString(cursor.getColumnIndex("StartTime"));
			} else {
				// The fallback comes from DatabaseManager.getLastDBSyncDate; if the query itself
				// throws, neither branch runs and the empty string is returned.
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
		return lastSyncDate;
	}

	/**
	 * Get row count of the queued sync records of each table
	 */
	public HashMap<String, Integer> getTableRecordCountMap() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Starts from initializeRecordMap, so each seeded table name maps to 0 even with nothing
		// queued, and a queued TableName outside the seed is simply added as an extra key.
		HashMap<String, Integer> recordCountMap = initializeRecordMap();
		try {
			// Query database
			String qry = "select TableName,count(TableName) from SynchronizationQueue where UserId=" + Constants.USER_ID + " group by TableName";
			// Groups the current user's queue rows by TableName. For example three queued
			// Medication rows and one User row give Medication=3 and User=1, and every other
			// seeded key stays 0.
			Cursor cursor = db.rawQuery(qry, null);
			if (cursor.getCount() > 0) {
				// Get column index
				int columntName = cursor.getColumnIndex("TableName");
				// The count column is found by its expression text, which is the name SQLite gives
				// an aggregate column that has no alias.
				int columntCount = cursor.getColumnIndex("count(TableName)");
				// Loop data
				while (cursor.moveToNext()) {
					String tableName = cursor.getString(columntName);
					int recordCount = cursor.getInt(columntCount);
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
		// Seeds the keys that insertTableSyncHistoryDetail reads. That method unboxes each lookup
		// with a > 0 test, so it needs every one of its keys present in the map it receives.
		HashMap<String, Integer> recordCountMap = new HashMap<String, Integer>();
		recordCountMap.put("User", 0);
		recordCountMap.put("UserDevices", 0);
		recordCountMap.put("Settings", 0);
		recordCountMap.put("ASSettings", 0);
		recordCountMap.put("GlucoseSettings", 0);
		recordCountMap.put("DeviceClassDurationSettings", 0);
		recordCountMap.put("DeviceClientRelationship", 0);
		recordCountMap.put("DeviceClientDetails", 0);
		// Keys follow the TableName strings of queued rows, which can differ from local table
		// names: the keys are ScaleMeasurement and GlucoseMeasurement while the tables are
		// ScaleMeasurements and GlucoseMeasurements.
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

		// WeightSettings and PdfExportStatistics are counted, but insertTableSyncHistoryDetail
		// writes no detail row for them.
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

		// Writes one SyncHistoryDetail row per table whose queued count is above 0; tables at 0
		// get no row. Every row starts from getDefaultSyncHistoryDetailForUpload, so all share the
		// current run id while each gets the time of its own insert as UploadStartTime.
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
			// The map key GlucoseMeasurement is stored under the table name GlucoseMeasurements,
			// so a later updateSyncHistoryDetail call must pass the plural name to reach this row.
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
			// Same rename as above: the count read under ScaleMeasurement is stored under
			// ScaleMeasurements.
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

		// From here on the key and the TableName come from the same sync_ field, so the stored
		// name equals the count map key.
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
	 * Builds the shared part of an upload detail row: run id from Constants.SYNC_HISTORY_ID, the
	 * current time as UploadStartTime and UploadStatus 1. SYNC_HISTORY_ID has to hold the active
	 * run id before this is called, otherwise the detail rows attach to another run.
	 */
	private ContentValues getDefaultSyncHistoryDetailForUpload() {
		// Uses the T-separated pattern with milliseconds, the same pattern updateSyncHistory uses
		// for EndTime.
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
		// Opens and releases the database once per detail row, so a run touching many tables
		// performs one open/close pair per table.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			// Overwritten by every insert, so after insertTableSyncHistoryDetail it holds the id
			// of the last detail row written, or -1 if that last insert failed.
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
		// Reads the whole queue of the current user and returns it as one JSON array text,
		// recording the highest queue id read in Constants.lastSyncQueueID.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String records = "";
		try {
			// Ascending ID order means the final loop iteration sees the largest queued ID of this
			// user.
			String qry = "select * from SynchronizationQueue where UserId =" + Constants.USER_ID + " ORDER BY ID ASC";
			Cursor cursor = db.rawQuery(qry, null);
			// The array is built as text: an opening bracket, each record object followed by a
			// comma, then, only when at least one row was appended, the trailing comma is cut off
			// before the closing bracket is added. With no queued rows the result is [].
			records = "[";
			if (cursor.getCount() != 0) {
				while (cursor.moveToNext()) {
					// Overwritten on every row, so when the loop ends it holds the largest ID
					// included in the payload, which can serve as the ID <= bound of the queue
					// delete methods below to remove exactly the rows read here.
					Constants.lastSyncQueueID = cursor.getInt(cursor.getColumnIndex("ID"));//save last sync queue ID
					records += getSyncDataList(cursor) + ",";
				}
				//Remove last comma from string
				records = records.substring(0, records.length() - 1);
			}
			records += "]";
			// If an exception is thrown after the opening bracket, the partly built text is what
			// the method returns.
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

	/**
	 * Wraps one queue row as an object with TableName and RecordData; a row with TableName
	 * Medication and RecordData abc yields {"TableName":"Medication","RecordData":"abc"}.
	 * RecordData is placed between quotes as stored, with no escaping added here.
	 */
	private String getSyncDataList(Cursor cursor) {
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
			// Removes only rows of this user and table whose ID is at most lastID; rows of other
			// tables, or queued later with higher IDs, stay in the queue.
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
			// Matches on run id and TableName; when no row matches, the update changes nothing and
			// no row is created.
			db.update(sync_SyncHistoryDetail, cv, "SyncHistoryId=? AND TableName=?", new String[]{String.valueOf(SyncHistoryId), tableName});
		} catch (Exception e) {
			Log.e(TAG, "updateSyncHistoryDetail : " + e);
			log.error(TAG + ":updateSyncHistoryDetail", e);
		} finally {
			if (db != null && db.isOpen())
				DatabaseManager.getInstance().closeDatabase();
		}
	}

    
    //Builds a JSON-like string with the last sync counter of each table.
    public String getDownloadRecordCounter() {
        // Builds a counter text from SyncRecordHistory, the rows that syncHistoryTableName keeps
        // up to date after an upload.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String counterString = "{";
        try {
            Cursor dbCursor;
            // TableName supplies the key prefix and LastsyncHistoryID the number for each entry.
            String columns[] = new String[]{"TableName", "LastsyncHistoryID"};
            String selection = "UserId=" + Constants.USER_ID;
            dbCursor = db.query(sync_SyncRecordHistory, columns, selection, null, null, null, null);
            if (dbCursor != null && dbCursor.getCount() > 0) {
                while (dbCursor.moveToNext()) {
                    // Each row becomes "<TableName>LastCount": <value> followed by a comma. With
                    // rows (Medication, 40) and (User, 2) the result is {"MedicationLastCount":
                    // 40,"UserLastCount": 2, exactly as built, and with no rows it is just {.
                    counterString += "\"" + dbCursor.getString(dbCursor.getColumnIndex(columns[0])) + "LastCount\": " + dbCursor.getString(dbCursor.getColumnIndex(columns[1])) + ",";
                }
            }
            dbCursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getDownloadRecordCounter : " + e);
            log.error(TAG + ":" + "getDownloadRecordCounter", e);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return counterString;
    }
    
    /**
     * Records the download of one table in SyncHistoryDetail: it updates the row for that run and
     * table when one exists, otherwise inserts one, stamping DownloadStatus 5, the downloaded
     * count, and the start and end times.
     */
    public void insertSyncHistoryForDownload(String tableName, int itemcount, Date downloadStartTime, int syncHistoryId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            Cursor dbCursor;
            String[] whereValues = new String[]{String.valueOf(syncHistoryId), tableName};
            String whereClause = "SyncHistoryId=? AND TableName=?";
            // The existence check filters on the syncHistoryId argument, while the written values
            // and the update filter use Constants.SYNC_HISTORY_ID, so both must name the same run
            // for the update branch to reach the row that was found.
            dbCursor = db.query("SyncHistoryDetail", null, whereClause, whereValues, null, null, null);
            
            ContentValues cval = new ContentValues();
            cval.put("SyncHistoryId", Constants.SYNC_HISTORY_ID);
            cval.put("DownloadStartTime", Constants.getDateFormatting(downloadStartTime, FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true));
            // DownloadEndTime is simply the moment this method runs.
            cval.put("DownloadEndTime", Constants.getDateFormatting(new Date(), FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true));
            cval.put("DownloadStatus", 5);
            cval.put("TableName", tableName);
            cval.put("DownloadedRecords", itemcount);
            
            if (dbCursor != null && dbCursor.getCount() > 0) {
                // Updating keeps the Upload columns already written for this table, because an
                // update only changes the keys present in the ContentValues.
                db.update("SyncHistoryDetail", cval, whereClause, new String[]{Constants.SYNC_HISTORY_ID + "", tableName});
            } else {
                db.insert("SyncHistoryDetail", null, cval);
            }
        } catch (Exception e) {
            Log.e(TAG, "insertSyncHistoryForDownload : " + e);
            log.error(TAG + ":" + "insertSyncHistoryForDownload", e);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
    }
    
    
    /**
     * Applies a downloaded user profile to the local User row with the same Source, refreshing the
     * cached profile fields in Constants along the way.
     */
    public void insertUserDetails(UserDetails userDetails) throws ParseException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            
            // Only an existing User row with this Source is considered; a server user with no
            // local match is not inserted here.
            String UsersqlQuery = "Select * From User where Source=?";
            
            Cursor cursor = db.rawQuery(UsersqlQuery, new String[]{String.valueOf(userDetails.getSource())});
            
            if (cursor.getCount() > 0) {
                
                if (cursor.moveToFirst()) {
                    Date dateObj = new Date();
                    
                    String User_DbUpdatedDate = cursor.getString(cursor.getColumnIndex("GlobalTime"));
                    // The stored GlobalTime is parsed with the "T" pattern when it contains "T",
                    // otherwise with the space-separated pattern. The server value below uses the
                    // "T" pattern.
                    Date User_DbUpdatedDateFinal = Constants.getDateStringToDateFormationParse(User_DbUpdatedDate, User_DbUpdatedDate.contains("T") ? FORMATTER_HELPER.getDF_YMDTHMSS_DASH() : FORMATTER_HELPER.getDF_YMDHMS_DASH(), true);
                    
                    Date srvUpdatedDateFinal = Constants.getDateStringToDateFormationParse(userDetails.getGlobalTime(), FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                    
                    // Only apply server data that is newer than the stored user record
                    if (srvUpdatedDateFinal.getTime() > User_DbUpdatedDateFinal.getTime()) {
                        ContentValues cval = new ContentValues();
                        
                        
                        // The date of birth arrives in the server's T-separated layout and is
                        // parsed before its time fields are reset below.
                        Date dtAfterParse = Constants.getDateStringToDateFormationParse(userDetails.getDOB(), FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);
                        
                        // Clear the time of day from the date of birth.
                        Calendar c = Calendar.getInstance();
                        c.setTime(dtAfterParse);
                        c.set(Calendar.HOUR, 0);
                        c.set(Calendar.MINUTE, 0);
                        c.set(Calendar.SECOND, 0);
                        c.set(Calendar.MILLISECOND, 0);
                        Date dtFinal = new Date(c.getTimeInMillis());
                        
                        cval.put("FirstName", userDetails.getFirstName());
                        cval.put("LastName", userDetails.getLastName());
                        cval.put("Gender", userDetails.getGender());
                        cval.put("BiologicalGender", userDetails.getBiologicalGender());
                        
                        // DOB is stored as epoch milliseconds converted to a double, not as
                        // formatted text.
                        cval.put("DOB", Long.valueOf(dtFinal.getTime()).doubleValue());
                        
                        cval.put("HeightCM", userDetails.getHeightCm());
                        cval.put("HeightFeet", userDetails.getHeightFeet());
                        cval.put("HeightInch", userDetails.getHeightInch());
                        
                        cval.put("EMailId", userDetails.getEmail());
                        cval.put("IsNewRecord", userDetails.getIsNewRecord());
                        cval.put("IsGuestUser", userDetails.getIsGuestUser());
                        // GlobalTime is set to the device's current time, not the server value, so
                        // the stored row now counts as newer than the record just applied and the
                        // same server record is not applied a second time.
                        cval.put("GlobalTime", Constants.getDateFormatting(dateObj, FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true));
                        // UpdatedDate holds raw epoch milliseconds, unlike GlobalTime which is
                        // formatted text.
                        cval.put("UpdatedDate", dateObj.getTime());
                        cval.put("Source", userDetails.getSource());
                        
                        cval.put("UpdatedSource", userDetails.getUpdatedSource());
                        // The static profile fields are refreshed before db.update runs, so they
                        // change even when the update itself then fails.
                        Constants.FIRST_NAME = userDetails.getFirstName();
                        Constants.LAST_NAME = userDetails.getLastName();
                        
                        Constants.HeightCM = userDetails.getHeightCm();
                        Constants.HeightFeet = userDetails.getHeightFeet();
                        Constants.HeightInch = userDetails.getHeightInch();
                        
                        Constants.Gender = userDetails.getGender();
                        Constants.BiologicalGender = userDetails.getBiologicalGender();
                        // Constants.DOB receives the millisecond T-separated text, a different
                        // form from the number stored in the DOB column.
                        Constants.DOB = Constants.getDateFormatting(dtFinal, FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), false);
                        db.update(sync_user, cval, "Source=?", new String[]{String.valueOf(userDetails.getSource())});
                    }
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "insertUserDetails : " + e);
            log.error(TAG + ":" + "insertUserDetails", e);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
    }
    
    /**
     * Applies downloaded settings to the local Settings row with the same Source and mirrors each
     * value into the static setting fields the app reads.
     */
    public void insertSettings(Settings settings) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        
        try {
            Date simpleDf = null;
            // Like the user merge, this only updates an existing row; a server settings record
            // without a local match is not inserted.
            String settingsqlQuery = "Select * From Settings where Source=?";
            
            Cursor cursor = db.rawQuery(settingsqlQuery, new String[]{String.valueOf(settings.getSource())});
            
            if (cursor.getCount() > 0) {
                
                if (cursor.moveToFirst()) {
                    ContentValues cval = new ContentValues();
                    
                    Date dateObj = new Date();
                    
                    Date dbTime = null;
                    try {
                        // Only the first 19 characters of the stored GlobalTime are parsed,
                        // dropping anything stored beyond that length, while the server value is
                        // parsed whole; a stored value shorter than 19 characters throws and ends
                        // in the outer catch.
                        dbTime = Constants.getDateStringToDateFormationParse(cursor.getString(cursor.getColumnIndex("GlobalTime")).substring(0, 19), FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                        simpleDf = Constants.getDateStringToDateFormationParse(settings.getGlobalTime(), FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                    } catch (ParseException e) {
                        Log.e(TAG, "insertSettings()", e);
                        log.error("insertSettings() - ", e);
                        simpleDf = null;
                    }
                    
                    // Only apply server settings that are newer than the stored ones
                    if (simpleDf.getTime() > dbTime.getTime()) {
                        cval.put("DateFormat", settings.getDateFormat());
                        // Each setting goes both into the row values and into its static field, so
                        // the running app sees the new value without reading the table again.
                        DATE_FORMAT = settings.getDateFormat();
                        // Called straight after DATE_FORMAT is reassigned and before the
                        // GlobalTime and UpdatedDate values further down are formatted.
                        FORMATTER_HELPER.updateDateFormatter();
                        cval.put("TimeFormat", settings.getTimeFormat());
                        TIME_FORMAT = settings.getTimeFormat();
                        cval.put("MetricFormat", settings.getMetricFormat());
                        METRIC_FORMAT = settings.getMetricFormat();
                        // The locale change and the flags below happen only when the language
                        // actually differs; an unchanged language is also left out of the update
                        // values.
                        if (!settings.getLanguage().equals(LANGUAGE)) {
                            cval.put("Language", settings.getLanguage());
                            LANGUAGE = settings.getLanguage();
                            SHC_LOCALE.setLocale(LANGUAGE, mContext, getSeparator(mContext), getStringMeridian(mContext));
                            // Sets IS_LANGUAGE and each of the update flags to true; nothing in
                            // this class sets them back to false.
                            IS_LANGUAGE = true;
                            isGewichtDataFragmentUpdate = true;
                            isGlucoseDataFragmentUpdate = true;
                            isBlutDruckDataFragmentUpdate = true;
                            isMedicationDataActivityUpdate = true;
                            isActivityDataFragmentUpdate = true;
                            isSleepDataFragmentUpdate = true;
                            isSleepTimelineGraphNeedToUpdate = true;
                            isOverviewScreenUpdate = true;
                        }
                        cval.put("FirstDayOfWeek", settings.getFirstDayOfWeek());
                        FIRST_DAY_OF_WEEK = settings.getFirstDayOfWeek();
                        cval.put("Source", settings.getSource());
                        // GlobalTime and UpdatedDate get the local current time, so the row now
                        // counts as newer than the settings just applied.
                        cval.put("GlobalTime", getDateFormatting(dateObj, FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true));
                        cval.put("UpdatedSource", settings.getUpdatedSource());
                        // CreatedDate, Revision and the flag columns are copied from the server
                        // object as they are.
                        cval.put("CreatedDate", settings.getCreatedDate());
                        cval.put("UpdatedDate", getDateFormatting(dateObj, FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true));
                        cval.put("Revision", settings.getRevision());
                        cval.put("IsDeleted", settings.getIsDeleted());
                        cval.put("IsNewRecord", settings.getIsNewRecord());
                        db.update(sync_SystemSettings, cval, "Source=?", new String[]{String.valueOf(settings.getSource())});
                    }
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "insertSettings : " + e);
            log.error(TAG + ":" + "insertSettings", e);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
    }
    
    public void insertDevices(ArrayList<Devices> mArrayDevice) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            // Upserts by DeviceID with no time comparison, so the server values replace the local
            // row on every call.
            for (int i = 0; i < mArrayDevice.size(); i++) {
                Devices devices = mArrayDevice.get(i);
                Date simpleDf = null;
                ContentValues cval;
                
                // A device with this one name that arrives flagged deleted is switched back to not
                // deleted and marked as an Android device before its values are built, so it stays
                // visible.
                if (devices.getDeviceName().equalsIgnoreCase("AW85") && devices.isIsDeleted() == true) {
                    devices.setIsDeleted(false);
                    devices.setIsAndroidDevice(true);
                }
                
                try {
                    // A CreatedDate that fails to parse is only logged; the loop carries on with
                    // the same device.
                    simpleDf = getDateStringToDateFormationParse(devices.getCreatedDate(), FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);
                    
                } catch (ParseException e) {
                    log.error(TAG + "insertDevices:- Error parsing created date" + e);
                }
                cval = new ContentValues();
                cval.put("DeviceID", devices.getDeviceId());
                cval.put("DeviceClassId", devices.getDeviceClassId());
                cval.put("DeviceName", devices.getDeviceName());
                cval.put("Unit", devices.getUnit());
                cval.put("NoOfSupportedUsers", devices.getNoOfSupportedUsers());
                cval.put("Sequence", devices.getSequence());
                cval.put("CreatedDate", getDateFormatting(simpleDf, FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false));
                // ShowDevice is true only for a device that is not deleted and is flagged as an
                // Android device; every other combination stores false.
                if (!devices.isIsDeleted() && devices.isIsAndroidDevice()) {
                    cval.put("ShowDevice", true);
                } else {
                    cval.put("ShowDevice", false);
                }
                // The cursor serves only for its row count, which chooses between update and
                // insert.
                Cursor cursor = db.query(sync_Devices, null, "DeviceID=" + devices.getDeviceId(), null, null, null, null);
                if (cursor.getCount() > 0) {
                    db.update(sync_Devices, cval, "DeviceID=" + devices.getDeviceId(), null);
                } else {
                    db.insert(sync_Devices, null, cval);
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertDevices : " + e);
            log.error(TAG + ":" + "insertDevices", e);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
    }
    
    /**
     * Upserts each ObbetiaDevices entry by ID. The server values are copied as they are, with no
     * timestamp comparison, so the server always wins.
     */
    public void insertObbetiaDevices(ArrayList<ObbetiaDevices> mArrayObbetiaDevice) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            for (int i = 0; i < mArrayObbetiaDevice.size(); i++) {
                ObbetiaDevices ObbetiaDevice = mArrayObbetiaDevice.get(i);
                ContentValues cval;
                
                cval = new ContentValues();
                cval.put("DeviceClass", ObbetiaDevice.getDeviceClass());
                cval.put("DeviceCategory", ObbetiaDevice.getDeviceCategory());
                cval.put("DeviceName", ObbetiaDevice.getDeviceName());
                cval.put("CreatedDate", ObbetiaDevice.getCreatedDate());
                cval.put("UpdatedDate", ObbetiaDevice.getUpdatedDate());
                cval.put("Revision", ObbetiaDevice.getRevision());
                cval.put("DeletedDate", ObbetiaDevice.getDeletedDate());
                cval.put("IsDeleted", ObbetiaDevice.isIsDeleted());
                cval.put("GlobalTime", ObbetiaDevice.getGlobalTime());
                cval.put("IsNewRecord", ObbetiaDevice.isIsNewRecord());
                cval.put("Source", ObbetiaDevice.getSource());
                cval.put("UpdatedSource", ObbetiaDevice.getUpdatedSource());
                // The ID is the lookup key and the update filter; it is added to the values only
                // on insert, so an update never rewrites the key column.
                Cursor cursor = db.query(sync_ObbetiaDevices, null, "ID=" + ObbetiaDevice.getID(), null, null, null, null);
                if (cursor.getCount() > 0) {
                    db.update(sync_ObbetiaDevices, cval, "ID=" + ObbetiaDevice.getID(), null);
                } else {
                    cval.put("ID", ObbetiaDevice.getID());
                    db.insert(sync_ObbetiaDevices, null, cval);
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertObbetiaDevices : " + e);
            log.error(TAG + ":" + "insertObbetiaDevices", e);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
    }



    //Fills Database tables with the synchronized records
    public void insertDeviceClientRelationship(ArrayList<DeviceClientRelationship> list) {
        // Merges downloaded device relationships: match by Source, overwrite when the server time
        // is strictly newer, insert when there is no local row and the record is not deleted.
        Cursor mCursor;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            for (int i = 0; i < list.size(); i++) {

                DeviceClientRelationship obj = list.get(i);
                // Rows are matched by Source, the key shared with the server, not by the local ID.
                mCursor = db.rawQuery("Select * From DeviceClientRelationship where Source=?",
                        new String[]{String.valueOf(obj.getSource())});

                if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {

                    Date localDate = null;
                    Date serverDate = null;
                    try {
                        String localDateString = mCursor.getString(mCursor.getColumnIndex("GlobalTime"));
                        // The stored text is cut to its first 19 characters before the T check,
                        // while the server text is parsed whole; either side may use the T or the
                        // space-separated layout, and the pattern is chosen from its own text.
                        localDateString = localDateString.substring(0, 19);
                        if (localDateString.contains("T")) {
                            localDate = Constants.getDateStringToDateFormationParse(localDateString,
                                    FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                        } else {
                            localDate = Constants.getDateStringToDateFormationParse(localDateString,
                                    FORMATTER_HELPER.getDF_YMDHMS_DASH(), true);
                        }
                        String serverDateString = obj.getGlobalTime();
                        if (serverDateString.contains("T")) {
                            serverDate = Constants.getDateStringToDateFormationParse(serverDateString,
                                    FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                        } else {
                            serverDate = Constants.getDateStringToDateFormationParse(serverDateString,
                                    FORMATTER_HELPER.getDF_YMDHMS_DASH(), true);
                        }
                    } catch (ParseException e) {
                        Log.e(TAG, "insertDeviceClientRelationship()", e);
                        log.error("insertDeviceClientRelationship() - ", e);
                    }
                    // Equal times leave the local row untouched; only a strictly newer server time
                    // overwrites it.
                    if (serverDate.getTime() > localDate.getTime()) {
                        ContentValues initialValues = getDeviceClientRelationshipContentValues(obj);

                        db.update(sync_DeviceClientRelationship, initialValues, "Source=?",
                                new String[]{String.valueOf(obj.getSource())});
                    }

                } else {
                    // A server record flagged deleted with no local counterpart is skipped instead
                    // of being stored as a deleted row.
                    if (!obj.isIsDeleted()) {
                        ContentValues initialValues = getDeviceClientRelationshipContentValues(obj);
                        db.insert(sync_DeviceClientRelationship, null, initialValues);
                    }
                }
                mCursor.close();
                mCursor = null;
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

    /**
     * UserId comes from Constants.USER_ID, the local user, not from the server object; the same
     * values feed both the update and the insert.
     */
    private ContentValues getDeviceClientRelationshipContentValues(DeviceClientRelationship obj) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("UserId", Constants.USER_ID);
        initialValues.put("DeviceId", obj.getDeviceId());
        initialValues.put("UDID", obj.getUdid());
        initialValues.put("DeviceName", obj.getDeviceName());
        initialValues.put("RSSI", obj.getRssi());
        // Column names do not follow the getters one to one: ScaleFirmwareVersion takes
        // getScaleVersion, BTFirmwareVersion takes getFirmwareVersion and NoOfCreatedUsers takes
        // getNoOfUsers.
        initialValues.put("ScaleFirmwareVersion", obj.getScaleVersion());
        initialValues.put("BTFirmwareVersion", obj.getFirmwareVersion());
        initialValues.put("BetteryLevel", obj.getBetteryLevel());
        initialValues.put("Unit", obj.getDeviceUnit());
        initialValues.put("NoOfCreatedUsers", obj.getNoOfUsers());
        initialValues.put("AdvPackagesTimeInterval", obj.getAdvPackagesTimeInterval());
        initialValues.put("TXPower", obj.getTxPower());
        initialValues.put("UserDetectionLimit", obj.getUserDetectionLimits());
        initialValues.put("Time", obj.getTime());
        //IsTrusted
        initialValues.put("IsTrusted", obj.isTrusted());
        //start base sync
        initialValues.put("CreatedDate", obj.getCreatedTime());
        initialValues.put("UpdatedDate", obj.getUpdatedDate());
        initialValues.put("Revision", obj.getRevision());
        initialValues.put("DeletedDate", obj.getDeletedDate());
        initialValues.put("IsDeleted", obj.isIsDeleted());
        initialValues.put("GlobalTime", obj.getGlobalTime());
        initialValues.put("IsNewRecord", obj.isIsNewRecord());
        initialValues.put("Source", obj.getSource());
        initialValues.put("UpdatedSource", obj.getUpdatedSource());
        initialValues.put("OptionalDeviceName", obj.getOptionalDeviceName());

        return initialValues;
    }

    /**
     * Same merge flow as insertDeviceClientRelationship, applied to DeviceClientDetails.
     * Relationship records should be merged first, because each detail row stores the local ID of
     * its relationship.
     */
    public void insertDeviceClientDetails(ArrayList<DeviceClientDetails> list) {
        Cursor mCursor;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            for (int i = 0; i < list.size(); i++) {
                DeviceClientDetails obj = list.get(i);
                // Match by Source; the 19-character cut and the T check below work as in the
                // relationship merge.
                mCursor = db.rawQuery("Select * From DeviceClientDetails where Source=?",
                        new String[]{String.valueOf(obj.getSource())});

                if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {

                    Date localDate = null;
                    Date serverDate = null;
                    try {
                        String localDateString = mCursor.getString(mCursor.getColumnIndex("GlobalTime"));
                        localDateString = localDateString.substring(0, 19);
                        if (localDateString.contains("T")) {
                            localDate = Constants.getDateStringToDateFormationParse(localDateString,
                                    FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                        } else {
                            localDate = Constants.getDateStringToDateFormationParse(localDateString,
                                    FORMATTER_HELPER.getDF_YMDHMS_DASH(), true);
                        }
                        String serverDateString = obj.getGlobalTime();
                        if (serverDateString.contains("T")) {
                            serverDate = Constants.getDateStringToDateFormationParse(serverDateString,
                                    FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                        } else {
                            serverDate = Constants.getDateStringToDateFormationParse(serverDateString,
                                    FORMATTER_HELPER.getDF_YMDHMS_DASH(), true);
                        }
                    } catch (ParseException e) {
                        Log.e(TAG, "insertDeviceClientDetails()", e);
                        log.error("insertDeviceClientDetails() - ", e);
                    }

                    // Strictly newer server time required; equal or older leaves the local row as
                    // it is.
                    if (serverDate.getTime() > localDate.getTime()) {
                        ContentValues initialValues = getDeviceClientDetailsContentValues(obj);

                        db.update(sync_DeviceClientDetails, initialValues, "Source=?",
                                new String[]{String.valueOf(obj.getSource())});
                    }

                } else {
                    // Deleted server records with no local row are not inserted.
                    if (!obj.isDeleted()) {
                        ContentValues initialValues = getDeviceClientDetailsContentValues(obj);
                        db.insert(sync_DeviceClientDetails, null, initialValues);
                    }

                }
                mCursor.close();
                mCursor = null;
            }

        } catch (Exception e) {
            Log.e(TAG, "insertDeviceClientDetails()", e);
            log.error("insertDeviceClientDetails() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }


    private ContentValues getDeviceClientDetailsContentValues
    (DeviceClientDetails obj) {

        ContentValues initialValues = new ContentValues();

        // Looks up the local relationship ID from the relationship's Source and writes it back
        // onto obj; when that relationship is not stored yet the ID becomes 0.
        obj.setDeviceClientRelationshipId(getDeviceClientRelationshipId(obj.getDeviceClientRelationshipSource()));
        initialValues.put("DeviceClientRelationshipID", obj.getDeviceClientRelationshipId());
        initialValues.put("UUID", obj.getUuid());
        initialValues.put("Initial", obj.getInitial());
        initialValues.put("DOB", obj.getDob());
        initialValues.put("Height", obj.getHeight());
        initialValues.put("Gender", obj.getGender());
        initialValues.put("ActivityLevel", obj.getActivityLevel());
        initialValues.put("Status", obj.getStatus());
        initialValues.put("Weight", obj.getWeight());
        initialValues.put("BF", obj.getBf());
        initialValues.put("LastWeightBFTime", obj.getLastWeightBfTime());

        //start base sync
        initialValues.put("CreatedDate", obj.getCreatedDate());
        initialValues.put("UpdatedDate", obj.getUpdatedDate());
        initialValues.put("Revision", obj.getRevision());
        initialValues.put("DeletedDate", obj.getDeletedDate());
        initialValues.put("IsDeleted", obj.isDeleted());
        initialValues.put("GlobalTime", obj.getGlobalTime());
        initialValues.put("IsNewRecord", obj.isNewRecord());
        initialValues.put("Source", obj.getSource());
        initialValues.put("UpdatedSource", obj.getUpdatedSource());

        // OldUUID is only included when above 0, so an update keeps the stored OldUUID when the
        // server sends 0 or less, and an insert leaves the column at its default.
        if (obj.getOldUuid() > 0) {
            initialValues.put("OldUUID", obj.getOldUuid());
        }

        initialValues.put("OfflineUser", obj.isOfflineUser());

        return initialValues;
    }

    /**
     * Opens and releases the database as its own pair, nested inside the caller's open session;
     * returns 0 when no relationship has the given Source or the query fails.
     */
    private int getDeviceClientRelationshipId(String uKey) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        int id = 0;
        Cursor mCursor = null;
        try {
            mCursor = db.query("DeviceClientRelationship", null, "Source=?", new String[]{uKey}, null, null, null);
            if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {
                id = mCursor.getInt(mCursor.getColumnIndex("ID"));
            }
            mCursor.close();
            mCursor = null;
        } catch (Exception e) {
            Log.e(TAG, "getDeviceClientRelationshipId : " + e);
            log.error(TAG + ":getDeviceClientRelationshipId", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return id;
    }




    /**
     * Applies downloaded glucose settings to the local row with the same Source and mirrors the
     * target ranges into Constants.
     */
    public void insertGlucoseSetting(ArrayList<GlucoseSettings> list) {
        Cursor mCursor;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            for (int i = 0; i < list.size(); i++) {
                ContentValues initialValues;
            GlucoseSettings obj = list.get(i);
            // Only existing GlobalSettings rows with a matching Source are updated; there is no
            // insert branch.
            mCursor = db.rawQuery("Select * From GlucoseSettings where Source=?",
                    new String[]{String.valueOf(obj.getSource())});

            if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {

                    Date localDate = null;
                    Date serverDate = null;
                    try {
                        String abc = mCursor.getString(mCursor.getColumnIndex("GlobalTime"));
                        // The stored text is cut to 19 characters, and both sides go through the
                        // same zone-aware T formatter.
                        localDate = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(abc.substring(0, 19));
                        serverDate = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(obj.getGlobalTime());
                    } catch (ParseException e) {
                        Log.e(TAG, "insertGlucoseSetting()", e);
                        log.error("insertGlucoseSetting() - ", e);
                    }

                    if (serverDate.getTime() > localDate.getTime()) {
                        initialValues = new ContentValues();

                        //UserId
                        initialValues.put("UserId", Constants.USER_ID);

                        //DisplayUnit
                        initialValues.put("DisplayUnit", obj.getDisplayUnit());
                        //Set DispalyUnit to the constant
                        Constants.DisplayUnit = obj.getDisplayUnit();


                        // mmol
                        initialValues.put("TargetStartValue_mmol", obj.getTargetStartValue_mmol());
                        // Each target is converted to Float for the static cache while it is added
                        // to the row values, so the static fields change before db.update runs.
                        Constants.TargetStartValue_mmol = Float.valueOf(obj.getTargetStartValue_mmol());
                        initialValues.put("TargetEndValue_mmol", obj.getTargetEndValue_mmol());
                        Constants.TargetEndValue_mmol = Float.valueOf(obj.getTargetEndValue_mmol());

                        // mg/dl
                        initialValues.put("TargetStartValue_mgdl", obj.getTargetStartValue_mgdl());
                        Constants.TargetStartValue_mgdl = Float.valueOf(obj.getTargetStartValue_mgdl());
                        initialValues.put("TargetEndValue_mgdl", obj.getTargetEndValue_mgdl());
                        Constants.TargetEndValue_mgdl = Float.valueOf(obj.getTargetEndValue_mgdl());

                        //start base sync
                        initialValues.put("CreatedDate", obj.getCreatedDate());
                        initialValues.put("UpdatedDate", obj.getUpdatedDate());
                        initialValues.put("Revision", obj.getRevision());
                        initialValues.put("DeletedDate", obj.getDeletedDate());
                        initialValues.put("IsDeleted", obj.getIsDeleted());
                        initialValues.put("Source", obj.getSource());
                        initialValues.put("GlobalTime", obj.getGlobalTime());
                        initialValues.put("UpdatedSource", obj.getUpdatedSource());
                        initialValues.put("IsNewRecord", obj.getIsNewRecord());

                        db.update(sync_GlucoseSettings, initialValues, "Source=?",
                                new String[]{String.valueOf(obj.getSource())});
                        // Raised after the update call, and only when a newer setting was applied.
                        Constants.isGlucoseGraphNeedToUpdate = true;
                        Constants.isGlucoseRecordAddedOrUpdated = true;
                        Constants.UPDATE_GLUCOSE_GUAGE = true;
                    }
            }
            mCursor.close();
            mCursor = null;
        }
        } catch (Exception e) {
            Log.e(TAG, "insertGlucoseSetting : " + e);
            log.error(TAG + ":insertGlucoseSetting", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Updates duration settings that already exist locally; this method contains no insert.
     */
    public void insertDeviceClassDuration(ArrayList<DeviceClassDurationSetting> list) {
        Cursor mCursor;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            for (int i = 0; i < list.size(); i++) {
                ContentValues initialValues;
                DeviceClassDurationSetting obj = list.get(i);
                mCursor = db.rawQuery("Select * From DeviceClassDurationSettings where Source=?",
                        new String[]{String.valueOf(obj.getSource())});

                if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {

                        // A row is only touched when the stored Duration text equals the incoming
                        // one and the server time is strictly newer; a row with different Duration
                        // text is left alone, so a changed duration is never written here.
                        String durationFromDB = mCursor.getString(mCursor.getColumnIndex("Duration"));

                        if (durationFromDB.equals(obj.getDuration())) {
                            Date localDate = null;
                            Date serverDate = null;
                            try {
                                String abc = mCursor.getString(mCursor.getColumnIndex("GlobalTime"));
                                localDate = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(abc.substring(0, 19));
                                serverDate = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(obj.getGlobalTime());
                            } catch (ParseException e) {
                                Log.e(TAG, "insertDeviceClassDuration()", e);
                                log.error("insertDeviceClassDuration() - ", e);
                            }

                            // Newer server time replaces every column listed below for the row
                            // with this Source.
                            if (serverDate.getTime() > localDate.getTime()) {
                                initialValues = new ContentValues();
                                //UserId
                                initialValues.put("UserId", Constants.USER_ID);

                                //DeviceClassId
                                initialValues.put("DeviceClassId", obj.getDeviceClassId());

                                //Duration
                                initialValues.put("Duration", obj.getDuration());

                                //StartTime
                                initialValues.put("StartTime", obj.getStartTime());

                                //EndTime
                                initialValues.put("EndTime", obj.getEndTime());

                                //start base sync
                                initialValues.put("CreatedDate", obj.getCreatedDate());
                                initialValues.put("UpdatedDate", obj.getUpdatedDate());
                                initialValues.put("Revision", obj.getRevision());
                                initialValues.put("DeletedDate", obj.getDeletedDate());
                                initialValues.put("IsDeleted", obj.getIsDeleted());
                                initialValues.put("Source", obj.getSource());
                                initialValues.put("GlobalTime", obj.getGlobalTime());
                                initialValues.put("UpdatedSource", obj.getUpdatedSource());


                                db.update(sync_DeviceClassDuration, initialValues, "Source=?",
                                        new String[]{String.valueOf(obj.getSource())});

                            }

                        }
                }
                mCursor.close();
                mCursor = null;
            }

        } catch (Exception e) {
            Log.e(TAG, "insertDeviceClassDuration : " + e);
            log.error(TAG + ":insertDeviceClassDuration", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

    }

    // Local table names of the synchronized records

    public void insertScaleMeasurement(ArrayList<ScaleMeasurement> arrScaleMeasurement) {
        // Despite their names, globalTimeServer holds the parsed local database time and
        // globalTimeCloud the incoming server time.
        Date globalTimeServer, globalTimeCloud;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            for (int i = 0; i < arrScaleMeasurement.size(); i++) {
                ScaleMeasurement scalemeasure = arrScaleMeasurement.get(i);
                boolean check_scale_source=false;
                boolean check_scale_globaltime=false;
                Cursor c = database.rawQuery("Select * from " + sync_ScaleMeasuremant + " where Source=?",
                        new String[]{String.valueOf(scalemeasure.getSource())});

                // The two flags record whether a local row exists and whether the incoming copy is
                // strictly newer; both start false for each record.
                if (c.getCount() > 0) /* Search in local database */
                {
                    check_scale_source=true;
                } else {
                    check_scale_source=false;

                }
                if (check_scale_source == true && (c.moveToFirst())) {
                    try {
                        globalTimeServer = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ()
                                .parse(c.getString(c.getColumnIndex("GlobalTime")).substring(0, 19));
                        globalTimeCloud = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ()
                                .parse(scalemeasure.getGlobalTime());
                        // Equal times count as not newer, so the local row is kept.
                        if (globalTimeCloud.getTime() > globalTimeServer.getTime()) {
                            check_scale_globaltime = true;
                        } else {
                            check_scale_globaltime = false;
                        }
                    } catch (ParseException e) {
                        Log.e(TAG, "insertScaleMeasurement()", e);
                        log.error("insertScaleMeasurement() - ", e);
                    }

                    if ((check_scale_globaltime == true)) {
                        ContentValues scalemeasuremantvalues = insertScaleMeasurementDetails(scalemeasure);
                        // To Update the scale measurement record if
                        // synon time in server(sync) is greater then the local
                        database.update(sync_ScaleMeasuremant,
                                scalemeasuremantvalues, "Source=?",
                                new String[]{String.valueOf(scalemeasure.getSource())});
                    }
                }

                else {
                    // A deleted server record with no local row is not inserted.
                    if (scalemeasure.getIsDeleted() == false) {
                        // To Insert the scale measurement record if
                        // not present on the local query DB
                        ContentValues scalemeasuremantvalues = insertScaleMeasurementDetails(scalemeasure);
                        database.insert(sync_ScaleMeasuremant, null,
                                scalemeasuremantvalues);
                    }

                }

                c.close();
                c = null;

            }
        } catch (Exception e) {
            Log.e(TAG, "insertScaleMeasurement : " + e);
            log.error(TAG + ":" + "insertScaleMeasurement", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    private ContentValues insertScaleMeasurementDetails(
            ScaleMeasurement scalemeasure) {

        ContentValues scalemeasuremantvalues = new ContentValues();

        // The same values serve both update and insert; UserId is set from Constants.USER_ID.
        scalemeasuremantvalues.put("UserId", Constants.USER_ID);
        // MeasurementDate is stored as the server sends it, while MeasurementTime is reformatted
        // below.
        scalemeasuremantvalues.put("MeasurementDate",
                scalemeasure.getMeasurementDate());

        String MeasurementTime = "";
        try {
            // The T-separated time with date is rewritten in the space-separated layout; on a
            // parse failure MeasurementTime stays an empty string and is stored that way.
            Date date = Constants.getDateStringToDateFormationParse(scalemeasure.getMeasurementTimeWithDate(),
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);
            MeasurementTime = Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);

        } catch (ParseException e) {
            Log.e(TAG, "insertScaleMeasurementDetails()", e);
            log.error("insertScaleMeasurementDetails() - ", e);
        }

        scalemeasuremantvalues.put("MeasurementTime", MeasurementTime);
        scalemeasuremantvalues.put("WeightKg", scalemeasure.getWeightKg());
        scalemeasuremantvalues.put("WeightPound", scalemeasure.getWeightPound());
        // Body composition values are added only when above 0: on an update a 0 from the server
        // keeps the stored value, and on an insert the column keeps its default. For example
        // BodyFatPct 0 with WaterPct 55 writes WaterPct only.
        if (scalemeasure.getBodyFatPct() > 0)
            scalemeasuremantvalues.put("BodyFatPct",
                    scalemeasure.getBodyFatPct());
        if (scalemeasure.getBodyFatPctUpper() > 0)
            scalemeasuremantvalues.put("BodyFatPctUpper",
                    scalemeasure.getBodyFatPctUpper());
        if (scalemeasure.getBodyFatPctLower() > 0)
            scalemeasuremantvalues.put("BodyFatPctLower",
                    scalemeasure.getBodyFatPctLower());
        if (scalemeasure.getWaterPct() > 0)
            scalemeasuremantvalues.put("WaterPct", scalemeasure.getWaterPct());
        if (scalemeasure.getMusclePct() > 0)
            scalemeasuremantvalues.put("MusclePct",
                    scalemeasure.getMusclePct());
        if (scalemeasure.getMusclePctUpper() > 0)
            scalemeasuremantvalues.put("MusclePctUpper",
                    scalemeasure.getMusclePctUpper());
        if (scalemeasure.getMusclePctLower() > 0)
            scalemeasuremantvalues.put("MusclePctLower",
                    scalemeasure.getMusclePctLower());
        if (scalemeasure.getBoneMassKg() > 0)
            scalemeasuremantvalues.put("BoneMassKg",
                    scalemeasure.getBoneMassKg());
        if (scalemeasure.getBoneMassPound() > 0)
            scalemeasuremantvalues.put("BoneMassPound",
                    scalemeasure.getBoneMassPound());

        // BMI, energy values and the remaining fields are written even when 0.
        scalemeasuremantvalues.put("BMI", scalemeasure.getBMI());
        scalemeasuremantvalues.put("BMRKCal", scalemeasure.getBMRKCal());
        scalemeasuremantvalues.put("AMRKCal", scalemeasure.getAMRKCal());
        scalemeasuremantvalues.put("ActivityGrade", scalemeasure.getActivityGrade());

        scalemeasuremantvalues.put("Comment", scalemeasure.getComment());
        scalemeasuremantvalues.put("IncludeInGraph",
                scalemeasure.getIncludeInGraph());
        scalemeasuremantvalues
                .put("IsAddedManually", scalemeasure.getIsAddedManually());
        scalemeasuremantvalues.put("IsUpdatedManually",
                scalemeasure.getIsUpdatedManually());
        scalemeasuremantvalues.put("DeviceId", scalemeasure.getDeviceId());
        scalemeasuremantvalues.put("CreatedDate", scalemeasure.getCreatedDate());
        scalemeasuremantvalues.put("UpdatedDate", scalemeasure.getUpdatedDate());
        scalemeasuremantvalues.put("DeletedDate", scalemeasure.getDeletedDate());
        scalemeasuremantvalues.put("Revision", scalemeasure.getRevision());
        scalemeasuremantvalues.put("IsDeleted", scalemeasure.getIsDeleted());
        scalemeasuremantvalues.put("Impedance", scalemeasure.getImpedance());
        scalemeasuremantvalues.put("Source", scalemeasure.getSource());
        scalemeasuremantvalues.put("GlobalTime", scalemeasure.getGlobalTime());
        scalemeasuremantvalues.put("UpdatedSource", scalemeasure.getUpdatedSource());
        scalemeasuremantvalues.put("IsNewRecord", scalemeasure.getIsNewRecord());
        return scalemeasuremantvalues;
    }

    /**
     * Merges downloaded blood pressure measurements with the same flow as insertScaleMeasurement.
     */
    public void insertMeasurements(ArrayList<BPMeasurements> arrMeasurements) {

        Date globalTimeServer, globalTimeCloud;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            for (int i = 0; i < arrMeasurements.size(); i++) {
                BPMeasurements measurements = arrMeasurements.get(i);
                boolean check_measure_source=false;
                boolean check_measure_globaltime=false;
                Cursor c = database.rawQuery("Select * from " + sync_BPMeasurements + " where Source=?",
                        new String[]{String.valueOf(measurements.getSource())});

                if (c.getCount() > 0) /* Search in local database */
                {
                    check_measure_source=true;
                } else {
                    check_measure_source=false;

                }
                // Update when the server time is strictly newer, otherwise leave the row; insert
                // only records that have no local row and are not deleted.
                if (check_measure_source == true && (c.moveToFirst())) {

                    try {
                        globalTimeServer = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ()
                                .parse(c.getString(c.getColumnIndex("GlobalTime")).substring(0, 19));
                        globalTimeCloud = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(
                                measurements.getGlobalTime());
                        if (globalTimeCloud.getTime() > globalTimeServer.getTime()) {
                            check_measure_globaltime = true;
                        } else {
                            check_measure_globaltime = false;
                        }
                    } catch (ParseException e) {
                        Log.e(TAG, "insertMeasurements()", e);
                        log.error("insertMeasurements() - ", e);
                    }

                    if ((check_measure_globaltime == true)) {
                        ContentValues meausermentvalues = insertBPMeasurementDetails(measurements);
                        database.update(sync_BPMeasurements, meausermentvalues,
                                "Source=?", new String[]{String.valueOf(measurements.getSource())});
                    }
                }

                else {
                    if (!measurements.isIsDeleted()) {
                        ContentValues meausermentvalues = insertBPMeasurementDetails(measurements);
                        database.insert(sync_BPMeasurements, null,
                                meausermentvalues);
                    }

                }

                c.close();
                c = null;

            }
        } catch (Exception e) {
            Log.e(TAG, "insertMeasurements : " + e);
            log.error(TAG + ":" + "insertMeasurements", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Merges downloaded pulse oximeter measurements by Source with the same update-or-insert flow
     * as the other measurement merges.
     */
    public void insertPOMeasurements(ArrayList<POMeasurements> arrPOMeasurements) {

        Date globalTimeServer, globalTimeCloud;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            for (int i = 0; i < arrPOMeasurements.size(); i++) {
                POMeasurements measurements = arrPOMeasurements.get(i);

                boolean check_measure_source = false;
                boolean check_measure_globaltime = false;
                Cursor c = database.rawQuery("Select * from " + sync_POMeasurements + " where Source=?",
                        new String[]{String.valueOf(measurements.getSource())});

                if (c.getCount() > 0) /* Search in local database */
                {
                    check_measure_source = true;
                } else {
                    check_measure_source = false;
                }
                if (check_measure_source == true && (c.moveToFirst())) {

                    try {
                        // The stored GlobalTime here is in the space-separated layout, because
                        // insertPOMeasurementDetails converts the server's T value before saving,
                        // so it is parsed with that pattern and without the 19-character cut.
                        globalTimeServer = Constants.getDateStringToDateFormationParse(c.getString(c.getColumnIndex("GlobalTime")),
                                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), true);
                        // Formatting and reparsing through the zone-aware T formatter puts the
                        // local time through the same formatter that reads the server value, so
                        // both sides are compared on one basis.
                        String date=com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().format(globalTimeServer);
                        globalTimeServer=com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(date);
                        globalTimeCloud = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(
                                measurements.getGlobalTime());
                        if (globalTimeCloud.getTime() > globalTimeServer.getTime()) {
                            check_measure_globaltime = true;
                        } else {
                            check_measure_globaltime = false;
                        }
                    } catch (ParseException e) {
                        Log.e(TAG, "insertMeasurements()", e);
                        log.error("insertMeasurements() - ", e);
                    }

                    if ((check_measure_globaltime == true)) {
                        ContentValues measurementValues = insertPOMeasurementDetails(measurements);
                        database.update(sync_POMeasurements, measurementValues,
                                "Source=?", new String[]{String.valueOf(measurements.getSource())});
                    }
                }

                else {
                    if (!measurements.isIsDeleted()) {
                        ContentValues measurementValues = insertPOMeasurementDetails(measurements);
                        database.insert(sync_POMeasurements, null,
                                measurementValues);
                    }

                }

                c.close();
                c = null;

            }
        } catch (Exception e) {
            Log.e(TAG, "insertPOMeasurements : " + e);
            log.error(TAG + ":" + "insertPOMeasurements", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    private ContentValues insertPOMeasurementDetails(
            POMeasurements po_measurements) {
        ContentValues meausermentvalues = new ContentValues();
        try {

            // Start and end dates are parsed from the T layout and reformatted with
            // getDfymdzerozero. Dates and times sit in separate try blocks, so a bad date still
            // lets the times be stored and the other way round.
            Date startdate = Constants.getDateStringToDateFormationParse(po_measurements.getStartDate(),
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);
            Date endtdate = Constants.getDateStringToDateFormationParse(po_measurements.getEndDate(),
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);
            String startDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdzerozero()
                    .format(startdate);
            String endDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdzerozero()
                    .format(endtdate);

            meausermentvalues.put("StartDate", startDate);
            meausermentvalues.put("EndDate", endDate);
        } catch (ParseException e) {
            Log.e(TAG, "insertBPMeasurementDetails()", e);
            log.error("insertBPMeasurementDetails() - ", e);
        }

        try {
            Date endtime = Constants.getDateStringToDateFormationParse(po_measurements.getEndTime(),
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);
            Date starttime = Constants.getDateStringToDateFormationParse(po_measurements.getStartTime(),
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);
            // Start and end times keep both date and time in the space-separated layout.
            String endTime = Constants.getDateFormatting(endtime, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(),
                    false);
            String startTime = Constants.getDateFormatting(starttime, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(),
                    false);

            meausermentvalues.put("EndTime", endTime);
            meausermentvalues.put("StartTime", startTime);
        } catch (ParseException e) {
            Log.e(TAG, "insertBPMeasurementDetails()", e);
            log.error("insertBPMeasurementDetails() - ", e);
        }

        meausermentvalues.put("UserId", Constants.USER_ID);
        meausermentvalues.put("DeviceClientRelationshipID",
                po_measurements.getDeviceClientRelationshipId());
        meausermentvalues.put("PulseAvgVal", po_measurements.getPulseAvgVal());
        meausermentvalues.put("PulseMinVal", po_measurements.getPulseMinVal());
        meausermentvalues.put("PulseMaxVal", po_measurements.getPulseMaxVal());
        meausermentvalues.put("SPO2MinVal", po_measurements.getSPO2MinVal());
        meausermentvalues.put("SPO2MaxVal", po_measurements.getSPO2MaxVal());
        meausermentvalues.put("SPO2AvgVal", po_measurements.getSPO2AvgVal());
        meausermentvalues.put("DeletedDate", po_measurements.getDeletedDate());

        Date dateString = null;
        try {
            // The server GlobalTime is converted from the T layout to the space-separated one
            // before storing, which is why insertPOMeasurements reads the stored value with that
            // pattern.
            dateString = Constants.getDateStringToDateFormationParse(po_measurements.getGlobalTime(),
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);
        }catch (ParseException e) {
            log.error(TAG+"insertPOMeasurementDetails: Error parsing date" + e);
        }
        meausermentvalues.put("GlobalTime", Constants.getDateFormatting(dateString,
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), true));
        meausermentvalues.put("UpdatedDate", po_measurements.getUpdatedDate());
        meausermentvalues.put("CreatedDate", po_measurements.getCreatedDate());
        meausermentvalues.put("IsDeleted", po_measurements.isIsDeleted());

        meausermentvalues.put("Revision", po_measurements.getRevision());
        meausermentvalues.put("Duration", po_measurements.getDuration());
        meausermentvalues.put("Comment", po_measurements.getComment());
        meausermentvalues.put("Source", po_measurements.getSource());
        meausermentvalues.put("IncludeInGraph",
                po_measurements.isIncludeInGraph());
        meausermentvalues.put("IsAddedManually",
                po_measurements.isIsAddedManually());
        meausermentvalues.put("IsUpdatedManually",
                po_measurements.isIsUpdatedManually());
        meausermentvalues.put("DeviceId", po_measurements.getDeviceId());
        meausermentvalues.put("UpdatedSource",
                po_measurements.getUpdatedSource());


        return meausermentvalues;
    }

    /**
     * Merges downloaded medication intake records by Source, updating on a strictly newer server
     * time and inserting non-deleted records that have no local row.
     */
    public void insertMedicationTaken(
            ArrayList<MedicationTaken> arrMedicationTaken) {
        Date globalTimeServer, globalTimeCloud;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            for (int i = 0; i < arrMedicationTaken.size(); i++) {
                MedicationTaken medicationTaken = arrMedicationTaken.get(i);

                boolean check_medication_source=false;
                boolean check_medication_globaltime=false;
                Cursor c = database.rawQuery("Select * from " + sync_MedicationTaken + " where Source=?",
                        new String[]{String.valueOf(medicationTaken.getSource())});

                if (c.getCount() > 0) /* Search in local database */
                {
                    check_medication_source=true;
                } else {
                    check_medication_source=false;

                }
                if (check_medication_source == true && (c.moveToFirst())) {

                    try {

                        // The local value is cut to 19 characters and both sides use the T pattern
                        // through getDateStringToDateFormationParse rather than the zone-aware
                        // formatter of the scale and BP merges.
                        globalTimeServer = Constants.getDateStringToDateFormationParse(
                                c.getString(c.getColumnIndex("GlobalTime")).substring(0, 19),
                                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                        globalTimeCloud = Constants.getDateStringToDateFormationParse(
                                medicationTaken.getGlobalTime(),
                                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);

                        if (globalTimeCloud.getTime() > globalTimeServer.getTime()) {
                            check_medication_globaltime = true;
                        } else {
                            check_medication_globaltime = false;
                        }
                    } catch (ParseException e) {
                        Log.e(TAG, "insertMedications()", e);
                        log.error("insertMedications() - ", e);
                    }

                    if ((check_medication_globaltime == true)) {
                        ContentValues doctorValues = insertMedicationTakenDetails(
                                medicationTaken);
                        database.update(sync_MedicationTaken, doctorValues,
                                "Source=?", new String[]{String.valueOf(medicationTaken.getSource())});
                    }
                }

                else {
                    // A deleted server record without a local row is skipped.
                    if (!medicationTaken.getIsDeleted()) {
                        ContentValues doctorValues = insertMedicationTakenDetails(
                                medicationTaken);
                        database.insert(sync_MedicationTaken, null, doctorValues);
                    }

                }

                c.close();
                c = null;

            }
        } catch (Exception e) {
            Log.e(TAG, "insertMedications : " + e);
            log.error(TAG + ":" + "insertMedications", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

    }


    private ContentValues insertMedicationTakenDetails(MedicationTaken sharedRecords) {

        ContentValues cv = new ContentValues();
        cv.put("UserId", Constants.USER_ID);
        cv.put("MedicationName", sharedRecords.getMedicationName());
        cv.put("Strength", sharedRecords.getStrength());
        cv.put("StrengthUnit", sharedRecords.getStrengthUnit());
        cv.put("Dose", sharedRecords.getDose());
        cv.put("DoseUnit", sharedRecords.getDoseUnit());
        cv.put("HowTaken", sharedRecords.getHowTaken());
        cv.put("HowOftenTaken", sharedRecords.getHowOftenTaken());
        cv.put("ReasonForTaking", sharedRecords.getReasonForTaking());
        cv.put("Note", sharedRecords.getNote());
        cv.put("CreatedDate", sharedRecords.getCreatedDate());
        cv.put("UpdatedDate", sharedRecords.getUpdatedDate());
        cv.put("UpdatedSource", sharedRecords.getUpdatedSource());
        cv.put("DeletedDate", sharedRecords.getDeletedDate());
        cv.put("IsDeleted", sharedRecords.getIsDeleted());
        cv.put("Source", sharedRecords.getSource());
        cv.put("GlobalTime", sharedRecords.getGlobalTime());
        cv.put("Revision", sharedRecords.getRevision());
        // MedicationSource links the intake to its medication by Source text; no local id is
        // looked up here.
        cv.put("MedicationSource", sharedRecords.getMedicationSource());

        try {
            // Date and time are converted together, so if either parse fails neither
            // MedicationTakenDate nor MedicationTakenTime is added, and an update then keeps the
            // stored values of both columns.
            Date mMedDate = Constants.getDateStringToDateFormationParse(sharedRecords.getMedicationDate(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
            Date mMedTime = Constants.getDateStringToDateFormationParse(sharedRecords.getMedicationTime(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
            String strMedDate = Constants.getDateFormatting(mMedDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
            String strMedTime = Constants.getDateFormatting(mMedTime, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
            cv.put("MedicationTakenDate", strMedDate);
            cv.put("MedicationTakenTime", strMedTime);
        } catch (ParseException e) {
            log.error(TAG + "insertMedicationTakenDetails: Error inserting date/time" + e);
        }
        return cv;
    }

    /**
     * Builds the BP row values, deriving the stored date and time layouts, the MAD value and the
     * local duration setting id.
     */
    private ContentValues insertBPMeasurementDetails(BPMeasurements mBPMeasurement) {

        ContentValues cv = new ContentValues();
        cv.put("UserId", Constants.USER_ID);

        String measurementDate = "", measurementTime = "";

        try {
            // MeasurementDate keeps only the date part in the dash layout while MeasurementTime
            // below keeps date and time; a failed parse stores an empty string for that column.
            Date mdate = Constants.getDateStringToDateFormationParse(mBPMeasurement.getMeasurementDate(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);
            measurementDate = Constants.getDateFormatting(mdate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
        } catch (ParseException e) {
            Log.e(TAG, "insertBPMeasurementDetails()", e);
            log.error("insertBPMeasurementDetails() - ", e);
        }
        cv.put("MeasurementDate", measurementDate);

        try {
            Date mdate = Constants.getDateStringToDateFormationParse(mBPMeasurement.getMeasurementTimeWithDate(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);
            measurementTime = Constants.getDateFormatting(mdate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
        } catch (ParseException e) {
            Log.e(TAG, "insertBPMeasurementDetails()", e);
            log.error("insertBPMeasurementDetails() - ", e);
        }

        int diastolic = mBPMeasurement.getDiastolic();
        int systolic = mBPMeasurement.getSystolic();
        // Mean arterial pressure: diastolic + one third of the pulse pressure
        long mad;
        try {
            // With systolic 120 and diastolic 80 this is 80 + 40 / 3.0 = 93.33, rounded to 93;
            // dividing by 3.0 keeps the fraction that integer division would drop.
            mad = Math.round((double) diastolic + (systolic - diastolic) / 3.0);
        } catch (Exception e) {
            Log.e(TAG, "insertBPMeasurementDetails()", e);
            log.error("insertBPMeasurementDetails() - ", e);
            mad = Math.round((double) diastolic + (systolic - diastolic + 1) / 3.0);
        }

        cv.put("MeasurementTime", measurementTime);
        cv.put("Systolic", systolic);
        cv.put("Diastolic", diastolic);
        cv.put("Pulse", mBPMeasurement.getPulse());
        cv.put("Comment", mBPMeasurement.getComment());
        cv.put("IncludeInGraph", mBPMeasurement.isIncludeInGraph());
        cv.put("IsAddedManually", mBPMeasurement.isIsAddedManually());
        cv.put("IsUpdatedManually", mBPMeasurement.isIsUpdatedManually());
        cv.put("DeviceId", mBPMeasurement.getDeviceId());
        // The duration text is mapped to the current user's DeviceClassDurationSettings id, 0 when
        // none matches, so duration settings should be merged before measurements.
        cv.put("DeviceClassDurationSettingId", getDeviceDurationId(mBPMeasurement.getDeviceDuration()));
        cv.put("HeartRhythmDisorder", mBPMeasurement.isHeartRhythmDisturbance());
        cv.put("RestingIndicator", mBPMeasurement.getRestIndicator());
        cv.put("CreatedDate", mBPMeasurement.getCreatedDate());
        cv.put("UpdatedDate", mBPMeasurement.getUpdatedDate());
        cv.put("Revision", mBPMeasurement.getRevision());
        cv.put("DeletedDate", mBPMeasurement.getDeletedDate());
        cv.put("IsDeleted", mBPMeasurement.isIsDeleted());
        cv.put("MAD", (int) mad);
        cv.put("Source", mBPMeasurement.getSource());
        cv.put("GlobalTime", mBPMeasurement.getGlobalTime());
        cv.put("UpdatedSource", mBPMeasurement.getUpdatedSource());
        cv.put("IsNewRecord", mBPMeasurement.isIsNewRecord());

        return cv;
    }

    /**
     * Two-pass glucose merge: each incoming record is sorted into an insert list or an update
     * list, then each list is written in one database session.
     */
    public void insertGlucoseMeasurement1(ArrayList<GlucoseMeasurements> glucoseMeasurementsList) {
        ArrayList<GlucoseMeasurements> listToInsert = new ArrayList<>();
        ArrayList<GlucoseMeasurements> listToUpdate = new ArrayList<>();
        for (GlucoseMeasurements glucoseMeasurements : glucoseMeasurementsList) {

            // Looks for a non-deleted local row with the same Source; a locally deleted row with
            // that Source is not found, so the record goes on to the duplicate check below.
            String globalTime = checkMeasurementAlreadyExists(glucoseMeasurements.getSource());
            if (globalTime != null) {
                Date existingdate = null, incomingdate = null;
                try {
                    // The stored GlobalTime is parsed whole here, without the 19-character cut
                    // used by most merges.
                    existingdate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(globalTime);
                    incomingdate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(glucoseMeasurements.getGlobalTime());
                } catch (ParseException e) {
                    Log.e(TAG, "insertGlucoseMeasurement()", e);
                    log.error("insertGlucoseMeasurement() - ", e);
                }
                // A record that is not strictly newer goes into neither list.
                if (incomingdate.getTime() > existingdate.getTime()) {
                    listToUpdate.add(glucoseMeasurements);
                }
            } else {
                // Without a Source match, a local row counts as the same measurement when user,
                // date, time and the rounded mmol value agree.
                GlucoseMeasurements existingGluco = checkDuplicateForInsertWhileSync(glucoseMeasurements);
                // An ID above 0 is how a match from checkDuplicateForInsertWhileSync is
                // recognised.
                if (existingGluco.getGlucoseMeasurementID() > 0) {
                    Date existingdate = null, incomingdate = null;
                    try {
                        existingdate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(existingGluco.getGlobalTime());
                        incomingdate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(glucoseMeasurements.getGlobalTime());
                    } catch (ParseException e) {
                        Log.e(TAG, "insertGlucoseMeasurement()", e);
                        log.error("insertGlucoseMeasurement() - ", e);
                    }
                    if (incomingdate.getTime() > existingdate.getTime()) {
                        // When the incoming copy is newer, the local duplicate is soft-deleted and
                        // queued for upload by deleteMeasurement, and the incoming record is
                        // inserted as a new row; when it is not newer, the incoming record is
                        // dropped.
                        deleteMeasurement(existingGluco);
                        listToInsert.add(glucoseMeasurements);
                    }
                } else if (!glucoseMeasurements.isIsDeleted()) {
                    // Records with no match at all are inserted unless flagged deleted.
                    listToInsert.add(glucoseMeasurements);
                }
            }
        }
        // Inserts are written before updates; a record lands in at most one list because each is
        // classified once.
        if (listToInsert.size() > 0) {
            insertGlucoseMeasurementForSync(listToInsert);
        }
        if (listToUpdate.size() > 0) {
            updateGlucoseMeasurementForSync(listToUpdate);
        }
    }

    /**
     * Single-pass glucose merge: matches any local row by Source, including rows marked deleted,
     * and updates or inserts within one database session.
     */
    public void insertGlucoseMeasurement(ArrayList<GlucoseMeasurements> glucoseMeasurementsList) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {

            for (int i = 0; i < glucoseMeasurementsList.size(); i++) {
                GlucoseMeasurements glucoseMeasurement = glucoseMeasurementsList.get(i);

                // A local row is updated only when the server time is strictly newer; an unmatched
                // record is inserted unless flagged deleted.
                Cursor cur = db.rawQuery("Select * from GlucoseMeasurements where Source=?",
                        new String[]{String.valueOf(glucoseMeasurement.getSource())});
                if (cur.getCount() > 0 && cur.moveToFirst()) {
                    Date existingdate = null, incomingdate = null;
                    try {
                        String globaltime=cur.getString(cur.getColumnIndex("GlobalTime")).substring(0, 19);
                        existingdate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(globaltime);
                        incomingdate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(glucoseMeasurement.getGlobalTime());
                    } catch (ParseException e) {
                        Log.e(TAG, "insertGlucoseMeasurement()", e);
                        log.error("insertGlucoseMeasurement() - ", e);
                    }
                    if (incomingdate.getTime() > existingdate.getTime()) {
                        ContentValues glucoseMeasurements = insertGlucoseMeasurementDetails(glucoseMeasurement);
                        db.update(sync_GlucoseMeasurement, glucoseMeasurements, "Source=?",
                                new String[]{String.valueOf(glucoseMeasurement.getSource())});
                    }
                } else if (!glucoseMeasurement.isIsDeleted()) {
                    ContentValues glucoseMeasurements = insertGlucoseMeasurementDetails(glucoseMeasurement);
                    db.insert(sync_GlucoseMeasurement, null, glucoseMeasurements);
                }
                cur.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertGlucoseMeasurement : " + e);
            log.error(TAG + ":" + "insertGlucoseMeasurement", e);

        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    private ContentValues insertGlucoseMeasurementDetails(GlucoseMeasurements glucoseMeasurements) {

        ContentValues cv = new ContentValues();
        cv.put("UserId", Constants.USER_ID);

        String measurementDate = "", measurementTime = "";

        try {
            // MeasurementDate and MeasurementTime are both derived from MeasurementTimeWithDate
            // with the same patterns, so the two columns hold identical text; a parse failure
            // leaves that column an empty string.
            Date mdate = Constants.getDateStringToDateFormationParse(glucoseMeasurements.getMeasurementTimeWithDate(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);
            measurementDate = Constants.getDateFormatting(mdate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
        } catch (ParseException e) {
            Log.e(TAG, "insertGlucoseMeasurementDetails()", e);
            log.error("insertGlucoseMeasurementDetails() - ", e);
        }
        cv.put("MeasurementDate", measurementDate);

        try {
            Date mdate = Constants.getDateStringToDateFormationParse(glucoseMeasurements.getMeasurementTimeWithDate(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);
            measurementTime = Constants.getDateFormatting(mdate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
        } catch (ParseException e) {
            Log.e(TAG, "insertGlucoseMeasurementDetails()", e);
            log.error("insertGlucoseMeasurementDetails() - ", e);
        }
        cv.put("MeasurementTime", measurementTime);

        cv.put("SugarLevel_mgdl", glucoseMeasurements.getSugarLevelMgDL());
        double sugar=glucoseMeasurements.getSugarLevelMMOLL();
        // mmol is rounded to one decimal: 5.47 becomes 54.7, rounds to 55 and is stored as 5.5;
        // checkDuplicateForInsertWhileSync rounds the same way before comparing.
        cv.put("SugarLevel_mmol", (Math.round(sugar * 10.0d) / 10.0d));
        cv.put("Comment", glucoseMeasurements.getComment());
        cv.put("IncludeInGraph", glucoseMeasurements.isIncludeInGraph());
        cv.put("IsAddedManually", glucoseMeasurements.isIsAddedManually());
        cv.put("IsUpdatedManually", glucoseMeasurements.isIsUpdatedManually());
        cv.put("DeviceId", glucoseMeasurements.getDeviceId());
        // The duration text becomes the local setting id through getDeviceDurationId, 0 when none
        // exists.
        cv.put("DeviceClassDurationSettingId", getDeviceDurationId(glucoseMeasurements.getDeviceDuration()));
        cv.put("Marking", glucoseMeasurements.getMarking());
        cv.put("CreatedDate", glucoseMeasurements.getCreatedDate());
        cv.put("UpdatedDate", glucoseMeasurements.getUpdatedDate());
        cv.put("Revision", glucoseMeasurements.getRevision());
        cv.put("DeletedDate", glucoseMeasurements.getDeletedDate());
        cv.put("IsDeleted", glucoseMeasurements.isIsDeleted());
        cv.put("Source", glucoseMeasurements.getSource());
        cv.put("GlobalTime", glucoseMeasurements.getGlobalTime());
        cv.put("UpdatedSource", glucoseMeasurements.getUpdatedSource());
        cv.put("IsNewRecord", glucoseMeasurements.isIsNewRecord());
        cv.put("DeviceClientRelationshipId", glucoseMeasurements.getDeviceClientRelationshipId());
        cv.put("SerialNumber", glucoseMeasurements.getSerialNumber());
        cv.put("hBA1c", glucoseMeasurements.gethBA1c());
        cv.put("BreadUnits", glucoseMeasurements.getBreadUnits());
        cv.put("Insulin", glucoseMeasurements.getInsulin());
        cv.put("InsulinLong", glucoseMeasurements.getInsulinLong());

        return cv;
    }

    /**
     * Finds the current user's DeviceClassDurationSettings row with exactly this Duration text and
     * returns its id, or 0 when none matches or the query fails; its open and release form their
     * own pair inside the caller's session.
     */
    private int getDeviceDurationId(String strDeviceDuration) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int durationId = 0;
        try {
            Cursor cur = db.query(
                    "DeviceClassDurationSettings",
                    null,
                    "UserId=? AND Duration=?",
                    new String[]{String.valueOf(Constants.USER_ID),
                            strDeviceDuration}, null, null,
                    null);

            if (cur.getCount() > 0 && cur.moveToFirst()) {
                durationId = cur.getInt(cur.getColumnIndex("DeviceClassDurationSettingId"));
            }
            cur.close();
        } catch (Exception e) {
            Log.e(TAG, "getDeviceDurationId : " + e);
            log.error(TAG + ":" + "getDeviceDurationId", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return durationId;
    }

    /**
     * Merges downloaded medications by Source: update on a strictly newer server time, insert when
     * no local row exists and the record is not deleted.
     */
    public void insertMedications(ArrayList<com.obbetia.connect.healthmanager.core.json.Medication> medicationList) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {

            for (int i = 0; i < medicationList.size(); i++) {
                com.obbetia.connect.healthmanager.core.json.Medication medications = medicationList.get(i);

                Cursor cur = db.rawQuery("Select * from Medication where Source=?",
                        new String[]{String.valueOf(medications.getSource())});
                if (cur.getCount() > 0 && cur.moveToFirst()) {
                    Date existingdate = null, incomingdate = null;

                    try {
                        // The stored value is cut to 19 characters, and both sides are parsed with
                        // the T pattern.
                        String globaltime=cur.getString(cur.getColumnIndex("GlobalTime")).substring(0, 19);
                        existingdate = Constants.getDateStringToDateFormationParse(globaltime, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                        incomingdate = Constants.getDateStringToDateFormationParse(medications.getGlobalTime(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                    } catch (ParseException e) {
                        Log.e(TAG, "insertMedications()", e);
                        log.error("insertMedications() - ", e);
                    }
                    if (incomingdate.getTime() > existingdate.getTime()) {
                        ContentValues contentValues = insertMedicationDetails(medications);
                        db.update(sync_Medication, contentValues, "Source=?",
                                new String[]{String.valueOf(medications.getSource())});
                    }
                } else if (!medications.getIsDeleted()) {
                    ContentValues mContentValues = insertMedicationDetails(medications);
                    db.insert(sync_Medication, null, mContentValues);
                }
                cur.close();

            }
        } catch (Exception e) {
            Log.e(TAG, "insertMedications : " + e);
            log.error(TAG + ":" + "insertMedications", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Shared by update and insert; UserId comes from Constants.USER_ID and every other column is
     * copied from the server object.
     */
    private ContentValues insertMedicationDetails(com.obbetia.connect.healthmanager.core.json.Medication medications) {

        ContentValues cv = new ContentValues();
        cv.put("UserId", Constants.USER_ID);
        cv.put("MedicationName", medications.getMedicationName());
        cv.put("Strength", medications.getStrength());
        cv.put("StrengthUnit", medications.getStrengthUnit());
        cv.put("Dose", medications.getDose());
        cv.put("DoseUnit", medications.getDoseUnit());
        cv.put("HowTaken", medications.getHowTaken());
        cv.put("HowOftenTaken", medications.getHowOftenTaken());
        cv.put("ReasonForTaking", medications.getReasonForTaking());
        cv.put("Note", medications.getNote());
        cv.put("CreatedDate", medications.getCreatedDate());
        cv.put("UpdatedDate", medications.getUpdatedDate());
        cv.put("UpdatedSource", medications.getUpdatedSource());
        cv.put("DeletedDate", medications.getDeletedDate());
        cv.put("IsDeleted", medications.getIsDeleted());
        cv.put("Source", medications.getSource());
        cv.put("GlobalTime", medications.getGlobalTime());
        cv.put("Revision", medications.getRevision());
        cv.put("IsNewRecord", medications.getIsNewRecord());

        return cv;
    }


    /**
     * Keyed by MasterMedicationId with no time comparison, so an existing row takes the server
     * values including IsDeleted, while a new id is stored only when not deleted.
     */
    public void insertMasterMedication(ArrayList<MasterMedication> mastermedicationinfo) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {

            for (int i = 0; i < mastermedicationinfo.size(); i++) {

                MasterMedication mastermedications = mastermedicationinfo.get(i);

                ContentValues masterMedication_cv = new ContentValues();
                masterMedication_cv.put("MasterMedicationId",
                        mastermedications.getMedicationId());
                masterMedication_cv.put("MedicationName",
                        mastermedications.getMedicationName());
                masterMedication_cv.put("CreatedDate",
                        mastermedications.getCreatedDate());
                masterMedication_cv.put("UpdatedDate",
                        mastermedications.getUpdatedDate());
                masterMedication_cv.put("Revision",
                        mastermedications.getRevision());
                masterMedication_cv.put("DeletedDate",
                        mastermedications.getDeletedDate());
                masterMedication_cv.put("IsDeleted",
                        mastermedications.getIsDeleted());

                String query = "select * from MedicationMaster where MasterMedicationId=" + mastermedications.getMedicationId();
                Cursor cursor = db.rawQuery(query, null);

                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    db.update(sync_MasterMedication,
                            masterMedication_cv,
                            "MasterMedicationId" + "=" + mastermedications.getMedicationId(),
                            null);
                } else {
                    if (!mastermedications.getIsDeleted()) {
                        db.insert(sync_MasterMedication, null, masterMedication_cv);
                    }
                }
                cursor.close();

            }
        } catch (Exception e) {
            Log.e(TAG, "insertMasterMedication : " + e);
            log.error(TAG + ":" + "insertMasterMedication", e);
        }finally {
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
    }


    /**
     * Merges links between medications and measurements by Source, updating on a strictly newer
     * remote time and inserting non-deleted records that have no local row.
     */
    public void insertMeasurementMedicationRef(ArrayList<MeasurementMedicationRef> info) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {

            for (int i = 0; i < info.size(); i++) {

                MeasurementMedicationRef infodetails = info.get(i);

                String query = "Select * from MeasurementMedicationRef where Source=?";
                Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(infodetails.getSource())});

                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    Date entityDateRemote = null;
                    Date entityDateExist = null;

                    try {
                        String entityDate = cursor.getString(cursor.getColumnIndex("GlobalTime"));

                        // The local value is cut to 19 characters and both sides use the T
                        // pattern; a failed parse leaves a date null, and the null checks below
                        // then skip the update.
                        entityDateExist = Constants.getDateStringToDateFormationParse(entityDate.substring(0, 19), FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                        entityDateRemote = Constants.getDateStringToDateFormationParse(infodetails.getGlobalTime(), FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);

                    } catch (ParseException e) {
                        Log.e(TAG, "insertMeasurementMedicationRef()", e);
                        log.error("insertMeasurementMedicationRef() - ", e);
                    }

                    // Only overwrite the local row when the remote one is newer
                    if (entityDateRemote != null && entityDateExist != null
                            && entityDateRemote.getTime() > entityDateExist.getTime()) {
                        ContentValues DoctorConnect_cv = insertMeasurementMedicationRefDetails(infodetails);
                        db.update(sync_MeasurementMedicationRef,
                                DoctorConnect_cv,
                                "Source" + "=?",
                                new String[]{String.valueOf(infodetails.getSource())});
                    }
                } else {
                    if (!infodetails.isIsDeleted()) {
                        ContentValues DoctorConnect_cv = insertMeasurementMedicationRefDetails(infodetails);
                        db.insert(sync_MeasurementMedicationRef, null, DoctorConnect_cv);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertMeasurementMedicationRef : " + e);
            log.error(TAG + ":" + "insertMeasurementMedicationRef", e);
        }finally {
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
    }

    /**
     * Turns server references into local row ids: each linked record arrives as a Source string
     * and is looked up in its own table, giving 0 when that record is not stored yet. The
     * referenced medications, measurements and sleep rows therefore need to be merged before these
     * links.
     */
    private ContentValues insertMeasurementMedicationRefDetails(MeasurementMedicationRef details) {
        ContentValues db = new ContentValues();

        // MedicationId is looked up only when the server's medication id is above 0; otherwise 0
        // is stored.
        db.put("MedicationId", details.getMedicationId() > 0 ?
                getMedicationID(
                        details.getMedicationRecordSource()) : 0);

        // Each link column is set only when its source text is not empty, so an update keeps an
        // existing link when the server sends none for it.
        if (details.getGlucoseMeasurementRecordSource().length() > 0) {

            db.put("GlucoseMeasurementId",
                    getGlucoseMeasurementID(details.getGlucoseMeasurementRecordSource()));
        }

        if (details.getPulseOximeterRecordSource() != null && details.getPulseOximeterRecordSource().length() > 0) {
            db.put("POMeasurementId",
                    getPOMeasurementID(details.getPulseOximeterRecordSource()));
        }

        if (details.getBPMeasurementsRecordSource().length() > 0) {
            db.put("MeasurementID",
                    getBPMeasurementID(details.getBPMeasurementsRecordSource()));
        }
        if (details.getScaleMeasurementRecordSource().length() > 0) {
            db.put("ScaleMeasurementID",
                    getScaleMeasurementID(details.getScaleMeasurementRecordSource()));
        }

        if (details.getASMeasurementDetailsRecordSource() != null && details.getASMeasurementDetailsRecordSource().length() > 0) {
            db.put("ASMeasurementDetailID",
                    getASMeasurementDetailID(details.getASMeasurementDetailsRecordSource()));
        }

        if (details.getSleepMasterRecordSource() != null && details.getSleepMasterRecordSource().length() > 0) {
            db.put("SleepMasterId",
                    getSleepMeasurementID(details.getSleepMasterRecordSource()));
        }




        db.put("UserId", Constants.USER_ID);

        db.put("Dose",
                details.getDose());
        db.put("DoseUnit",
                details.getDoseUnit());
        db.put("HowOftenTaken",
                details.getHowOftenTaken());
        db.put("CreatedDate",
                details.getCreatedDate());
        db.put("UpdatedDate",
                details.getUpdatedDate());
        db.put("UpdatedSource",
                details.getUpdatedSource());
        db.put("DeletedDate",
                details.getDeletedDate());
        db.put("IsDeleted",
                details.isIsDeleted());
        db.put("Source",
                details.getSource());
        db.put("GlobalTime",
                details.getGlobalTime());
        db.put("Revision",
                details.getRevision());
        db.put("IsNewRecord",
                details.isIsNewRecord());

        return db;
    }

    /**
     * Returns the local MedicationId of the Medication row with this Source, or 0 when absent or
     * on failure; the lookups below follow the same pattern for their own tables, each opening and
     * releasing the database inside the caller's session.
     */
    private int getMedicationID(String Source) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int Glucose_last_id = 0;
        try {

            String query = "Source=?";
            String Columns[] = new String[]{"MedicationId"};
            Cursor cursor = db.query("Medication", Columns, query, new String[]{Source}, null, null, null);

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    Glucose_last_id = cursor.getInt(cursor.getColumnIndex("MedicationId"));
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getMedicationID : " + e);
            log.error(TAG + ":" + "getMedicationID", e);
        }finally {
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
        return Glucose_last_id;
    }

    /**
     * Local ScaleMeasurementID for a Source, 0 when the scale measurement is not stored.
     */
    private int getScaleMeasurementID(String Source) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int Glucose_last_id = 0;
        try {

            String query = "Source=?";
            String Columns[] = new String[]{"ScaleMeasurementID"};
            Cursor cursor = db.query("ScaleMeasurements", Columns, query, new String[]{Source}, null, null, null);

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    Glucose_last_id = cursor.getInt(cursor.getColumnIndex("ScaleMeasurementID"));
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getScaleMeasurementID : " + e);
            log.error(TAG + ":" + "getScaleMeasurementID", e);
        }finally {
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
        return Glucose_last_id;
    }

    /**
     * Local ASMeasurementDetailId for a Source, 0 when absent.
     */
    private int getASMeasurementDetailID(String Source) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int Glucose_last_id = 0;
        try {

            String query = "Source=?";
            String Columns[] = new String[]{"ASMeasurementDetailId"};
            Cursor cursor = db.query("ASMeasurementDetails", Columns, query, new String[]{Source}, null, null, null);

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    Glucose_last_id = cursor.getInt(cursor.getColumnIndex("ASMeasurementDetailId"));
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getASMeasurementDetailID : " + e);
            log.error(TAG + ":" + "getASMeasurementDetailID", e);
        }finally {
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
        return Glucose_last_id;
    }

    /**
     * Local SleepMasterId for a Source, 0 when absent.
     */
    private int getSleepMeasurementID(String Source) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int Glucose_last_id = 0;
        try {

            String query = "Source=?";
            String Columns[] = new String[]{"SleepMasterId"};
            Cursor cursor = db.query("SleepMaster", Columns, query, new String[]{Source}, null, null, null);

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    Glucose_last_id = cursor.getInt(cursor.getColumnIndex("SleepMasterId"));
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getSleepMeasurementID : " + e);
            log.error(TAG + ":" + "getSleepMeasurementID", e);
        }finally {
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
        return Glucose_last_id;
    }

    /**
     * Local POMeasurementID for a Source, 0 when absent.
     */
    private int getPOMeasurementID(String Source) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int Glucose_last_id = 0;
        try {

            String query = "Source=?";
            String Columns[] = new String[]{"POMeasurementID"};
            Cursor cursor = db.query("POMeasurements", Columns, query, new String[]{Source}, null, null, null);

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    Glucose_last_id = cursor.getInt(cursor.getColumnIndex("POMeasurementID"));
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getPOMeasurementID : " + e);
            log.error(TAG + ":" + "getPOMeasurementID", e);
        }finally {
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
        return Glucose_last_id;
    }

    /**
     * Local MeasurementID of the BP measurement with this Source, 0 when absent.
     */
    private int getBPMeasurementID(String Source) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int Glucose_last_id = 0;
        try {

            String query = "Source=?";
            String Columns[] = new String[]{"MeasurementID"};
            Cursor cursor = db.query("Measurements", Columns, query, new String[]{Source}, null, null, null);

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    Glucose_last_id = cursor.getInt(cursor.getColumnIndex("MeasurementID"));
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getBPMeasurementID : " + e);
            log.error(TAG + ":" + "getBPMeasurementID", e);
        }finally {
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
        return Glucose_last_id;
    }

    /**
     * Local GlucoseMeasurementID for a Source, 0 when absent.
     */
    private int getGlucoseMeasurementID(String Source) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int Glucose_last_id = 0;
        try {

            String query = "Source=?";
            String Columns[] = new String[]{"GlucoseMeasurementID"};
            Cursor cursor = db.query("GlucoseMeasurements", Columns, query, new String[]{Source}, null, null, null);

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    Glucose_last_id = cursor.getInt(cursor.getColumnIndex("GlucoseMeasurementID"));
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getGlucoseMeasurementID : " + e);
            log.error(TAG + ":" + "getGlucoseMeasurementID", e);
        }finally {
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
        return Glucose_last_id;
    }

    /**
     * Upserts product overview entries by ProductOverviewId without a time check.
     */
    public void insertProductOverview(ArrayList<ProductOverview> info) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {

            for (int i = 0; i < info.size(); i++) {

                ProductOverview productoverview = info.get(i);

                ContentValues productOverview_cv = new ContentValues();
                productOverview_cv.put("ProductOverviewValue", productoverview.getProductOverviewValue());
                productOverview_cv.put("ProductCategoryName", productoverview.getProductCategoryName());
                productOverview_cv.put("ImageName", productoverview.getImageName());
                productOverview_cv.put("Culture", productoverview.getCulture());
                productOverview_cv.put("CreatedDate", productoverview.getCreatedDate());
                productOverview_cv.put("UpdatedDate", productoverview.getUpdatedDate());
                productOverview_cv.put("Revision", productoverview.getRevision());
                productOverview_cv.put("DeletedDate", productoverview.getDeletedDate());
                productOverview_cv.put("IsDeleted", productoverview.isIsDeleted());
                productOverview_cv.put("CreatedBy", productoverview.getCreatedBy());
                productOverview_cv.put("UpdatedBy", productoverview.getUpdatedBy());
                productOverview_cv.put("Sequence", productoverview.getSequence());

                Cursor cursor = db.query(sync_ProductOverview, null, "ProductOverviewId" + "=" + productoverview.getProductOverviewId(), null, null, null, null);

                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    db.update(sync_ProductOverview,
                            productOverview_cv,
                            "ProductOverviewId" + "=" + productoverview.getProductOverviewId(),
                            null);
                } else {
                    if (!productoverview.isIsDeleted()) {
                        // The id joins the values only on insert, so an update never rewrites the
                        // key column.
                        productOverview_cv.put("ProductOverviewId", productoverview.getProductOverviewId());
                        db.insert(sync_ProductOverview, null, productOverview_cv);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertProductOverview : " + e);
            log.error(TAG + ":" + "insertProductOverview", e);
        }finally {
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
    }

    /**
     * Upserts product detail entries by Id without a time check; deleted entries are only skipped
     * when new.
     */
    public void insertProductOverviewDetails(ArrayList<ProductOverviewDetails> info) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {

            for (int i = 0; i < info.size(); i++) {

                ProductOverviewDetails productOvwDetails = info.get(i);

                ContentValues productOvwDetails_cv = new ContentValues();
                productOvwDetails_cv.put("ProductOverviewValue", productOvwDetails.getProductOverviewValue());
                productOvwDetails_cv.put("ProductName", productOvwDetails.getProductName());
                productOvwDetails_cv.put("ShortDescription", productOvwDetails.getShortDescription());
                productOvwDetails_cv.put("DetailDescription", productOvwDetails.getDetailDescription());
                productOvwDetails_cv.put("Culture", productOvwDetails.getCulture());
                productOvwDetails_cv.put("IsActive", productOvwDetails.isIsActive());
                productOvwDetails_cv.put("SmallImageName", productOvwDetails.getSmallImageName());
                productOvwDetails_cv.put("BigImageName", productOvwDetails.getBigImageName());
                productOvwDetails_cv.put("CreatedDate", productOvwDetails.getCreatedDate());
                productOvwDetails_cv.put("UpdatedDate", productOvwDetails.getUpdatedDate());
                productOvwDetails_cv.put("Revision", productOvwDetails.getRevision());
                productOvwDetails_cv.put("DeletedDate", productOvwDetails.getDeletedDate());
                productOvwDetails_cv.put("IsDeleted", productOvwDetails.isIsDeleted());
                productOvwDetails_cv.put("CreatedBy", productOvwDetails.getCreatedBy());
                productOvwDetails_cv.put("UpdatedBy", productOvwDetails.getUpdatedBy());
                productOvwDetails_cv.put("Sequence", productOvwDetails.getSequence());

                Cursor cursor = db.query(
                        sync_ProductOverviewDetails, null, "Id" + "=" + productOvwDetails.getId(), null, null, null, null);

                if (cursor.getCount() > 0 && cursor.moveToFirst()) {

                    // Unlike ProductOverview, Id is written in both branches; on update it sets
                    // the key to the value it already has.
                    productOvwDetails_cv.put("Id", productOvwDetails.getId());

                    db.update(sync_ProductOverviewDetails,
                            productOvwDetails_cv,
                            "Id" + "=" + productOvwDetails.getId(),
                            null);
                } else {

                    if (!productOvwDetails.isIsDeleted()) {
                        productOvwDetails_cv.put("Id", productOvwDetails.getId());

                        db.insert(sync_ProductOverviewDetails, null, productOvwDetails_cv);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertProductOverviewDetails : " + e);
            log.error(TAG + ":" + "insertProductOverviewDetails", e);
        }finally {
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
    }


    /**
     * Reference text rows keyed by Id: existing ids are overwritten with whatever the server
     * sends, including the deleted flag, and new ids are stored only when not deleted.
     */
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
                // Id is also part of the values, so an update writes the key back unchanged.
                String checkBPData = "select * from BPInfo where Id="
                        + bpInfo.getId();
                Cursor cBPInfoData = database.rawQuery(checkBPData, null);

                // Existing rows are updated; new rows are inserted only when not marked deleted
                if (cBPInfoData.getCount() > 0) {
                    // No time comparison is made, so the server copy wins whenever the id exists.
                    database.update(sync_BPInfo, bpvalues,
                            "Id=" + bpInfo.getId(), null);
                } else {
                    if (!bpInfo.getIsDeleted()) {
                        database.insert(sync_BPInfo, null, bpvalues);
                    }
                }
                cBPInfoData.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertBPInfo : " + e);
            log.error(TAG + ":insertBPInfo", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Same Id-keyed upsert as insertBPInfo, with an extra Type column.
     */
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

    /**
     * Same Id-keyed upsert as insertGlucoseInfo, applied to ScaleInfo.
     */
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

    /**
     * Same Id-keyed upsert pattern for the LegalInformation table.
     */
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
                // LegalInformation also keeps GlobalTime, which the other Id-keyed info tables
                // here do not store.
                legalValues.put("GlobalTime", legalInformation.getGlobalTime());
                String checkData = "select * from LegalInformation where Id="
                        + legalInformation.getId();
                Cursor gmData = database.rawQuery(checkData, null);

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

    /**
     * Upserts configuration entries by AppConfigID with no time check; a deleted entry is only
     * skipped when it is new.
     */
    public void insertAppConfigSettings(ArrayList<AppConfig> appConfigList) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            for (int k = 0; k < appConfigList.size(); k++) {
                AppConfig appConfig = appConfigList.get(k);
                ContentValues values = getAppConfigContentValues(appConfig);
                String checkData = "select * from AppConfig where AppConfigID="
                        + appConfig.getAppConfigID();
                Cursor gmData = database.rawQuery(checkData, null);
                if (gmData.getCount() > 0) {
                    database.update("AppConfig", values, "AppConfigID=" + appConfig.getAppConfigID(), null);
                } else {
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
     * Only the id, Type, Key, Value and IsDeleted are stored, so an update replaces all five.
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
     * Adds EndTime to the caller's ContentValues before updating, so that object also carries the
     * key afterwards; the run is chosen by SyncHistoryId.
     */
    public void updateSyncHistory(ContentValues values, int SyncHistoryId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            Date today = new Date();
            // Uses the same T-separated millisecond pattern as the upload start times.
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
     * Stamps EndTime and Status 4 on one run; no other columns change.
     */
    public void updateSyncHistoryUnsuccess(int syncHistoryId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            Date today = new Date();
            String endDate = Constants.getDateFormatting(today, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true);
            ContentValues values = new ContentValues();
            values.put("EndTime", endDate);
            values.put("Status", 4);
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
     * Stores the per-table counters reported back after upload. getDownloadRecordCounter later
     * turns each stored counter into a "<TableName>LastCount" entry, which is how these table
     * names pair with the getters read here.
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
        // This counter row is named POMeasurement, while the queue counts and detail rows use
        // POMeasurements.
        syncHistoryTableName("POMeasurement", uploadData.getPOMeasurementsLastCount(), Constants.USER_ID);
        syncHistoryTableName(sync_MedicationTaken, uploadData.getMedicationTakenLastCount(), Constants.USER_ID);
        syncHistoryTableName("PdfExportStatistics", uploadData.getPdfExportStatisticsLastCount(), Constants.USER_ID);

    }

    // Stores the last synced record id of a table for the given user
    private void syncHistoryTableName(String TableName, int lastCount, int userID) {
        // Update only: with no SyncRecordHistory row for this user and table nothing changes and
        // no row is created. One open/close pair is spent per table.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("LastsyncHistoryID", lastCount);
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
     * Same filter as deleteRecordsFromSynchronizationQueue, but returns the number of rows
     * removed, 0 when an exception occurs.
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
     * Reads OriginalVersion from the Android row with the lowest ID, since the query sorts by ID
     * ascending and limits to one row; returns an empty string when there is none.
     */
    public String getLastReleaseVersion() {
        String lastReleaseVersion = "";
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor releaseVersionCursor = null;
        try {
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
            // The cursor is closed in finally here, so it is released even when reading fails.
            if (releaseVersionCursor != null && !releaseVersionCursor.isClosed()) {
                releaseVersionCursor.close();
            }
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return lastReleaseVersion;
    }


    /**
     * Updates the stored activity sensor settings with the same source
     * when the given settings have a newer global time.
     *
     * @param mActivitySensorSettings - ActivitySensorSettings
     */
    private void insertActivitySensorSettings(ActivitySensorSettings mActivitySensorSettings) {
        // Only updates an existing ASSettings row with the same Source; a missing row is not
        // created.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sql = "Select * From ASSettings where Source=?";
        Cursor cursor = db.rawQuery(sql,new String[]{mActivitySensorSettings.getSource()});
        if(cursor.getCount() > 0){
            if (cursor.moveToFirst()) {
                Date previousTime = null, syncTime = null;
                try {
                    previousTime = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(cursor.getString(cursor.getColumnIndex("GlobalTime")).substring(0, 19));
                    syncTime = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(mActivitySensorSettings.getGlobalTime());
                } catch (ParseException e) {
                    Log.e(TAG, "insertActivitySensorSettings()", e);
                    log.error("insertActivitySensorSettings() - ", e);
                }
                // A strictly newer server time is required; UserId is reset to the current user
                // along with the copied columns.
                if (syncTime.getTime() > previousTime.getTime()) {
                    ContentValues contentValuesAS = new ContentValues();
                    contentValuesAS.put("UserId",Constants.USER_ID);
                    contentValuesAS.put("GoalSteps",mActivitySensorSettings.getGoalSteps());
                    contentValuesAS.put("WeightPound",mActivitySensorSettings.getWeightPound());
                    contentValuesAS.put("WeightKg",mActivitySensorSettings.getWeightKg());
                    contentValuesAS.put("StrideWalkCM",mActivitySensorSettings.getStrideWalkCM());
                    contentValuesAS.put("StrideWalkFt",mActivitySensorSettings.getStrideWalkFt());
                    contentValuesAS.put("StrideWalkInch",mActivitySensorSettings.getStrideWalkInch());
                    contentValuesAS.put("StrideRunCM",mActivitySensorSettings.getStrideRunCM());
                    contentValuesAS.put("StrideRunFt",mActivitySensorSettings.getStrideRunFt());
                    contentValuesAS.put("StrideRunInch",mActivitySensorSettings.getStrideRunInch());
                    contentValuesAS.put("CreatedDate",mActivitySensorSettings.getCreatedDate());
                    contentValuesAS.put("UpdatedDate",mActivitySensorSettings.getUpdatedDate());
                    contentValuesAS.put("Revision",mActivitySensorSettings.getRevision());
                    contentValuesAS.put("DeletedDate",mActivitySensorSettings.getDeletedDate());
                    contentValuesAS.put("IsDeleted",mActivitySensorSettings.getIsDeleted());
                    contentValuesAS.put("Source",mActivitySensorSettings.getSource());
                    contentValuesAS.put("GlobalTime",mActivitySensorSettings.getGlobalTime());
                    contentValuesAS.put("UpdatedSource",mActivitySensorSettings.getUpdatedSource());
                    contentValuesAS.put("IsNewRecord",mActivitySensorSettings.getIsNewRecord());
                    db.update(sync_ASSettings, contentValuesAS,"Source=?",new String[]{mActivitySensorSettings.getSource()});

                }
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * Updates the stored activity sensor device settings with the same source
     * when the given settings have a newer global time.
     *
     * @param mAcitivitySensorDeviceSettings - ArrayList<ASDeviceSettings>
     */
    public void insertActivityDeviceSettings(ArrayList<ASDeviceSettings> mAcitivitySensorDeviceSettings) {
        // Updates existing activity device settings by Source when the server copy is strictly
        // newer; records without a local row are not inserted.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // One Gson instance serialises the nested notification settings of every record.
        Gson gsonObj = new Gson();
        String sql;
        Cursor cursor = null;
        // kept across iterations: a failed parse reuses the previous values
        Date previousTime = null, syncTime = null;
        for(ASDeviceSettings activityDeviceSettings : mAcitivitySensorDeviceSettings){
            sql = "Select * From ASDeviceSettings where Source=?";
            cursor = db.rawQuery(sql,new String[]{activityDeviceSettings.getSource()});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    try {
                        previousTime = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(cursor.getString(cursor.getColumnIndex("GlobalTime")).substring(0, 19));
                        syncTime = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(activityDeviceSettings.getGlobalTime());
                    } catch (ParseException e) {
                        Log.e(TAG, "insertActivityDeviceSettings()", e);
                        log.error("insertActivityDeviceSettings() - ", e);
                    }
                    // Equal times leave the stored settings untouched.
                    if (syncTime.getTime() > previousTime.getTime()) {
                        ContentValues contentValuesDS = new ContentValues();
                        contentValuesDS.put("UserId",Constants.USER_ID);
                        contentValuesDS.put("TouchTone",activityDeviceSettings.isTouchTone());
                        contentValuesDS.put("Notification",activityDeviceSettings.isNotification());
                        // Each nested setting is serialised to JSON and every double quote is
                        // escaped with a backslash before storing; for example {"on":true} is
                        // stored as {\"on\":true}.
                        contentValuesDS.put("UnreadMessages",gsonObj.toJson(activityDeviceSettings.getUnreadMessages()).replace("\"", "\\\""));
                        contentValuesDS.put("UnreadEmail",gsonObj.toJson(activityDeviceSettings.getUnreadEmail()).replace("\"", "\\\""));
                        contentValuesDS.put("IncommingCall",gsonObj.toJson(activityDeviceSettings.getIncommingCall()).replace("\"", "\\\""));
                        contentValuesDS.put("LinkLoss",gsonObj.toJson(activityDeviceSettings.getLinkLoss()).replace("\"", "\\\""));
                        contentValuesDS.put("PagingWatch",gsonObj.toJson(activityDeviceSettings.getPagingWatch()).replace("\"", "\\\""));
                        contentValuesDS.put("UDID",activityDeviceSettings.getUDID());
                        contentValuesDS.put("MACAddress",activityDeviceSettings.getMACAddress());
                        contentValuesDS.put("CreatedDate",activityDeviceSettings.getCreatedDate());
                        contentValuesDS.put("UpdatedDate",activityDeviceSettings.getUpdatedDate());
                        contentValuesDS.put("Revision",activityDeviceSettings.getRevision());
                        contentValuesDS.put("DeletedDate",activityDeviceSettings.getDeletedDate());
                        contentValuesDS.put("IsDeleted",activityDeviceSettings.isIsDeleted());
                        contentValuesDS.put("IsNewRecord",activityDeviceSettings.isIsNewRecord());
                        contentValuesDS.put("Source",activityDeviceSettings.getSource());
                        contentValuesDS.put("GlobalTime",activityDeviceSettings.getGlobalTime());
                        contentValuesDS.put("UpdatedSource",activityDeviceSettings.getUpdatedSource());
                        contentValuesDS.put("DeviceId",activityDeviceSettings.getDeviceId());
                        db.update(sync_ASDeviceSettings, contentValuesDS,"Source=?", new String[]{activityDeviceSettings.getSource()});
                    }
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Reads the GlobalTime of a non-deleted glucose measurement found by source.
     *
     * @param globalTime - String
     * @return String - previousTime
     */
    public String checkMeasurementAlreadyExists(String globalTime) {
        // The parameter carries a Source value, not a time: it is bound to the Source placeholder.
        // The method returns that row's GlobalTime as stored, or null when no non-deleted row
        // matches or the query fails.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String previousTime = null;
        try {
            Cursor cursor = db.query("GlucoseMeasurements", null,
                    "Source=? AND ifnull(IsDeleted,0) = 0", new String[]{globalTime},
                    null, null, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                previousTime = cursor.getString(cursor.getColumnIndex("GlobalTime"));
            }
            cursor.close();
        }
        catch (Exception e) {
            Log.e(TAG, "checkMeasurementAlreadyExists - ", e);
            log.error("checkMeasurementAlreadyExists - ", e);
        }
        finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return previousTime;
    }

    /**
     * Used while inserting the synced measurement details into DB
     * This method is used to check if the record which was synced from the web is already available in DB.
     *
     * @param mGlucoseMeasurement GlucoseMeasurements
     * @return GlucoseMeasurements
     */
    public GlucoseMeasurements checkDuplicateForInsertWhileSync(GlucoseMeasurements mGlucoseMeasurement) {
        // A fresh object is returned either way; callers tell a match from no match by a
        // GlucoseMeasurementID above 0.
        GlucoseMeasurements duplicateGlucoseMeasurement = new GlucoseMeasurements();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String[] glucoseMeasurementKeys = { "GlucoseMeasurementID",
                    "UserId", "MeasurementDate", "MeasurementTime",
                    "SugarLevel_mgdl", "SugarLevel_mmol", "Comment",
                    "IncludeInGraph", "IsAddedManually",
                    "IsUpdatedManually", "DeviceId",
                    "DeviceClassDurationSettingId", "Marking", "CreatedDate",
                    "UpdatedDate", "Revision", "DeletedDate", "IsDeleted",
                    "GlobalTime","IsNewRecord", "Source", "UpdatedSource","DeviceClientRelationshipId","SerialNumber" };
            // A stored row counts as a duplicate when it matches the current user, is not deleted,
            // and has the same measurement date, time and mmol value. Both the date and the time
            // placeholders are bound to the MeasurementTimeWithDate value in its stored layout. The
            // mmol value is rounded to one decimal place, as it is stored.
            String storedTime = Constants.getDateFormatting(Constants.getDateStringToDateFormationParse(mGlucoseMeasurement.getMeasurementTimeWithDate(), FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false), FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
            // Example: an incoming mmol of 5.47 is rounded to 5.5 and bound as the text 5.5, the
            // value a row stored through the same rounding holds.
            double storedMmol = (double) Math.round(mGlucoseMeasurement.getSugarLevelMMOLL() * 10.0) / 10.0;
            Cursor cursor = db.query("GlucoseMeasurements",
                    glucoseMeasurementKeys, "UserId"
                            + " = ? and " + "MeasurementDate" + " = ? AND "
                            + "MeasurementTime" + " = ? and ifnull("+"IsDeleted"+",0) = 0 and "+"SugarLevel_mmol"+" = ?",
                    new String[] { String.valueOf(Constants.USER_ID),
                            storedTime,
                            storedTime,String.valueOf(storedMmol) }, null, null, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    duplicateGlucoseMeasurement.setGlucoseMeasurementID(cursor.getInt(cursor.getColumnIndex(glucoseMeasurementKeys[0])));
                    duplicateGlucoseMeasurement.setUserId(cursor.getInt(cursor.getColumnIndex(glucoseMeasurementKeys[1])));
                    duplicateGlucoseMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex(glucoseMeasurementKeys[2])));
                    // The MeasurementTime column is copied into MeasurementTimeWithDate, so the
                    // result carries the stored space-separated layout rather than the server's T
                    // layout.
                    duplicateGlucoseMeasurement.setMeasurementTimeWithDate(cursor.getString(cursor.getColumnIndex(glucoseMeasurementKeys[3])));
                    duplicateGlucoseMeasurement.setSugarLevelMgDL(cursor.getFloat(cursor.getColumnIndex(glucoseMeasurementKeys[4])));
                    duplicateGlucoseMeasurement.setSugarLevelMMOLL(cursor.getFloat(cursor.getColumnIndex(glucoseMeasurementKeys[5])));
                    duplicateGlucoseMeasurement.setComment(cursor.getString(cursor.getColumnIndex(glucoseMeasurementKeys[6])));
                    // Integer flag columns become booleans by testing for a value above 0.
                    duplicateGlucoseMeasurement.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(glucoseMeasurementKeys[7])) > 0 ? true : false);
                    duplicateGlucoseMeasurement.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(glucoseMeasurementKeys[8])) > 0 ? true : false);
                    duplicateGlucoseMeasurement.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(glucoseMeasurementKeys[9])) > 0 ? true : false);
                    duplicateGlucoseMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex(glucoseMeasurementKeys[10])));
                    duplicateGlucoseMeasurement.setDeviceClassDurationSettingId(cursor.getInt(cursor.getColumnIndex(glucoseMeasurementKeys[11])));
                    duplicateGlucoseMeasurement.setMarking(cursor.getInt(cursor.getColumnIndex(glucoseMeasurementKeys[12])));
                    duplicateGlucoseMeasurement.setCreatedDate(cursor.getString(cursor.getColumnIndex(glucoseMeasurementKeys[13])));
                    duplicateGlucoseMeasurement.setUpdatedDate(cursor.getString(cursor.getColumnIndex(glucoseMeasurementKeys[14])));
                    duplicateGlucoseMeasurement.setRevisionCount(cursor.getInt(cursor.getColumnIndex(glucoseMeasurementKeys[15])));
                    duplicateGlucoseMeasurement.setDeletedDate(cursor.getString(cursor.getColumnIndex(glucoseMeasurementKeys[16])));
                    duplicateGlucoseMeasurement.setIsDeleted(cursor.getInt(cursor.getColumnIndex(glucoseMeasurementKeys[17])) > 0 ? true : false);
                    duplicateGlucoseMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex(glucoseMeasurementKeys[18])));
                    duplicateGlucoseMeasurement.setIsNewRecord(cursor.getInt(cursor.getColumnIndex(glucoseMeasurementKeys[19])) > 0 ? true : false);
                    duplicateGlucoseMeasurement.setSource(cursor.getString(cursor.getColumnIndex(glucoseMeasurementKeys[20])));
                    duplicateGlucoseMeasurement.setUpdatedSource(cursor.getString(cursor.getColumnIndex(glucoseMeasurementKeys[21])));
                    duplicateGlucoseMeasurement.setDeviceClientRelationshipId(cursor.getInt(cursor.getColumnIndex(glucoseMeasurementKeys[22])));
                }
            }
            cursor.close();
        }
        catch (Exception e) {
            Log.e(TAG, "checkDuplicateForInsertWhileSync - ", e);
            log.error("checkDuplicateForInsertWhileSync - ", e);
        }
        finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return duplicateGlucoseMeasurement;
    }

    /**
     * Used to insert the synced glucose measurements from web to local db
     *
     * @param mGlucoseMeasurementsList ArrayList<GlucoseMeasurements>
     */
    public void insertGlucoseMeasurementForSync(ArrayList<GlucoseMeasurements> mGlucoseMeasurementsList) {
        // Inserts every record of the list in one session without checking for existing rows;
        // insertGlucoseMeasurement1 sorts the records before calling it. An exception stops the
        // loop, so records after the failing one are not inserted.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            for (GlucoseMeasurements mGlucoseMeasurement : mGlucoseMeasurementsList) {
                db.insert("GlucoseMeasurements", null, getGlucoseMeasurementContentvalue(mGlucoseMeasurement));
            }
        }
        catch (Exception e) {
            Log.e(TAG, "insertGlucoseMeasurementForSync - ", e);
            log.error("insertGlucoseMeasurementForSync - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Used to update the synced glucose measurements from web to local db
     *
     * @param mGlucoseMeasurementsList ArrayList<GlucoseMeasurements>
     */
    public void updateGlucoseMeasurementForSync(ArrayList<GlucoseMeasurements> mGlucoseMeasurementsList) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            for (GlucoseMeasurements mGlucoseMeasurement : mGlucoseMeasurementsList) {
            // Each record overwrites the row with its Source, whether or not that row is marked
            // deleted.
            db.update("GlucoseMeasurements", getGlucoseMeasurementContentvalue(mGlucoseMeasurement), "Source"
                    + "=?", new String[]{mGlucoseMeasurement.getSource()});
            }
        }
        catch (Exception e) {
            Log.e(TAG, "updateGlucoseMeasurementForSync - ", e);
            log.error("updateGlucoseMeasurementForSync - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Used to insert/update the synced glucose measurements from web to local db
     *
     * @param mGlucoseMeasurement GlucoseMeasurements
     */
    private ContentValues getGlucoseMeasurementContentvalue(GlucoseMeasurements mGlucoseMeasurement) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("UserId",Constants.USER_ID);
        String glucose_date = "";
        try {
            // MeasurementDate and MeasurementTime come out identical, both taken from
            // MeasurementTimeWithDate in the space-separated layout;
            // checkDuplicateForInsertWhileSync binds one value to both columns for this reason.
            glucose_date = Constants.getDateFormatting(Constants.getDateStringToDateFormationParse(mGlucoseMeasurement.getMeasurementTimeWithDate(), FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),false), FORMATTER_HELPER.getDF_YMDHMS_DASH(),false);
        } catch (ParseException e) {
            Log.e(TAG, "insertGlucoseMeasurementDetails()", e);
            log.error("insertGlucoseMeasurementDetails() - ", e);
        }
        contentValues.put("MeasurementDate", glucose_date);
        String one_time = "";
        try {
            one_time = Constants.getDateFormatting(Constants.getDateStringToDateFormationParse(mGlucoseMeasurement.getMeasurementTimeWithDate(), FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),false),FORMATTER_HELPER.getDF_YMDHMS_DASH(),false);
        } catch (ParseException e) {
            Log.e(TAG, "insertGlucoseMeasurementDetails()", e);
            log.error("insertGlucoseMeasurementDetails() - ", e);
        }
        contentValues.put("MeasurementTime", one_time);
        contentValues.put("SugarLevel_mgdl", mGlucoseMeasurement.getSugarLevelMgDL());
        // Same one-decimal rounding as insertGlucoseMeasurementDetails, so duplicates are found by
        // equal stored values.
        contentValues.put("SugarLevel_mmol", (double) Math.round(mGlucoseMeasurement.getSugarLevelMMOLL() * 10.0) / 10.0);
        contentValues.put("Comment", mGlucoseMeasurement.getComment());
        contentValues.put("IncludeInGraph", mGlucoseMeasurement.isIncludeInGraph());
        contentValues.put("IsAddedManually", mGlucoseMeasurement.isIsAddedManually());
        contentValues.put("IsUpdatedManually", mGlucoseMeasurement.isIsUpdatedManually());
        contentValues.put("DeviceId", mGlucoseMeasurement.getDeviceId());
        // Uses getDeviceDurationIdByDeviceDuration, which runs the same query as
        // getDeviceDurationId.
        contentValues.put("DeviceClassDurationSettingId", getDeviceDurationIdByDeviceDuration(mGlucoseMeasurement.getDeviceDuration()));
        contentValues.put("Marking", mGlucoseMeasurement.getMarking());
        contentValues.put("CreatedDate", mGlucoseMeasurement.getCreatedDate());
        contentValues.put("UpdatedDate", mGlucoseMeasurement.getUpdatedDate());
        contentValues.put("Revision", mGlucoseMeasurement.getRevision());
        contentValues.put("DeletedDate", mGlucoseMeasurement.getDeletedDate());
        contentValues.put("IsDeleted", mGlucoseMeasurement.isIsDeleted());
        contentValues.put("Source", mGlucoseMeasurement.getSource());
        contentValues.put("GlobalTime", mGlucoseMeasurement.getGlobalTime());
        contentValues.put("UpdatedSource", mGlucoseMeasurement.getUpdatedSource());
        contentValues.put("IsNewRecord",mGlucoseMeasurement.isIsNewRecord());
        contentValues.put("DeviceClientRelationshipId",mGlucoseMeasurement.getDeviceClientRelationshipId());
        // SerialNumber is added only when non-empty, so an update keeps the stored serial when the
        // server sends none.
        if(mGlucoseMeasurement.getSerialNumber() != null && !mGlucoseMeasurement.getSerialNumber().equals("")){
            contentValues.put("SerialNumber",mGlucoseMeasurement.getSerialNumber());
        }

        return  contentValues;
    }

    /**
     * Looks up the id of the current user's device duration setting with the given duration.
     *
     * @param duration
     * @return the duration setting id, or 0 if none matches
     */
    public int getDeviceDurationIdByDeviceDuration(String duration) {
        // Returns the current user's setting id for this exact Duration text, or 0 when none
        // matches.
        int deviceDurationId = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db
                .query("DeviceClassDurationSettings", null,
                        "UserId" + "=? AND " + "Duration" + "=?",
                        new String[]{"" + Constants.USER_ID, duration}, null,
                        null, null);
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                deviceDurationId = cursor.getInt(cursor
                        .getColumnIndex("DeviceClassDurationSettingId"));
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return deviceDurationId;
    }

    /**
     * Marks the measurement with the given measurement id as deleted
     *
     * @param mGlucoseMeasurement GlucoseMeasurements
     */
    public void deleteMeasurement(GlucoseMeasurements mGlucoseMeasurement){
        // Soft-deletes by setting IsDeleted to 1 on the row with this GlucoseMeasurementID; the
        // row stays in the table so the change can be queued for upload.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String source = mGlucoseMeasurement.getSource();
            Date date = new Date();
            // UpdatedDate and GlobalTime take the same instant in two layouts: space-separated for
            // UpdatedDate, T-separated with milliseconds for GlobalTime.
            String currentDate = Constants.getDateFormatting(date,FORMATTER_HELPER.getDF_YMDHMS_DASH(),false);
            String updatedOn = Constants.getDateFormatting(date,FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),true);
            // UpdatedSource is this app's type and version plus its device id, followed by the
            // part of the record's Source from the first GLM onward; a Source without GLM makes
            // substring throw, the catch logs it and nothing is updated.
            String updatedSource = Constants.APP_TYPE_AND_VERSION+Constants.APP_DEVICE_ID+source.substring(source.indexOf("GLM"), source.length());
            ContentValues cv = new ContentValues();
            cv.put("IsDeleted",1);
            cv.put("UpdatedDate",currentDate);
            cv.put("GlobalTime",updatedOn);
            cv.put("UpdatedSource",updatedSource);
            long i = db.update("GlucoseMeasurements", cv,"GlucoseMeasurementID"+"=?",new String[]{String.valueOf(mGlucoseMeasurement.getGlucoseMeasurementID())});
            // Only a row that actually changed is queued for upload.
            if (i>0){
                glucoseManageHistory(mGlucoseMeasurement.getGlucoseMeasurementID());
            }
        }
        catch (Exception e) {
            Log.e(TAG, "updateGlucoseMeasurementForSync - ", e);
            log.error("updateGlucoseMeasurementForSync - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Inserts the given glucose measurement record into the SynchronizationQueue table to sync with the server
     *
     * @param mGMID int
     */
    public void glucoseManageHistory(int mGMID) {
        // Queues when IS_CLOUD is true or IS_GUEST is false; with IS_CLOUD false and IS_GUEST true
        // nothing is queued.
        if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // Called from deleteMeasurement while that method's database is still open, so this is
            // a nested open and release.
            Cursor c = db.rawQuery("Select * from " + "GlucoseMeasurements" + " Where " + "GlucoseMeasurementID" + "=" + mGMID, null);

            // The row is turned into text by CommonDataHelper.getJSONString and stored as
            // RecordData, which getUploadRecordsFromSynchronizationQueue later wraps together with
            // its TableName.
            String recordData = CommonDataHelper.getJSONString(mContext, c);
            ContentValues contentValues = new ContentValues();
            contentValues.put("UserId", Constants.USER_ID);
            // Queued under GlucoseMeasurement, the key under which getTableRecordCountMap counts
            // these rows and which initializeRecordMap seeds.
            contentValues.put("TableName", "GlucoseMeasurement");
            contentValues.put("RecordData", recordData);
            db.insert("SynchronizationQueue", null, contentValues);
            c.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }
}
