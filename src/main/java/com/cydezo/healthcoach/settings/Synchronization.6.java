package com.cydezo.healthcoach.settings;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.DeviceClassDurationSetting;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.GlucoseSettings;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes synced settings, device and measurement records into the local
 * database, comparing global times to decide whether a row is updated.
 */
public class Synchronization {
	/**
	 * Tag used with android.util.Log; every failure here is also sent to the slf4j logger below.
	 */
	private final String TAG;

	/** slf4j logger */
	private final Logger log = LoggerFactory.getLogger(Synchronization.class);

	/**
	 * Table name used by insertDeviceClientDetails for both update and insert.
	 */
	private String sync_DeviceClientDetails;
	private String sync_GlucoseSettings;
	private String sync_ASSettings;
	private String sync_DeviceClassDuration;
	private String sync_ScaleMeasuremant;

	/**
	 * Builds the column map for one DeviceClientRelationship row. UserId comes from
	 * Constants.USER_ID, not from the record.
	 */
	private ContentValues getDeviceClientRelationshipContentValues(
			DeviceClientRelationship deviceClientRelationship) {
		ContentValues values = new ContentValues();

		values.put("UserId", Constants.USER_ID);
		values.put("DeviceId", deviceClientRelationship.getDeviceId());
		values.put("UDID", deviceClientRelationship.getUdid());
		values.put("DeviceName", deviceClientRelationship.getDeviceName());
		values.put("RSSI", deviceClientRelationship.getRssi());
		values.put("ScaleFirmwareVersion",
				deviceClientRelationship.getScaleVersion());
		values.put("BTFirmwareVersion",
				deviceClientRelationship.getFirmwareVersion());
		values.put("BetteryLevel", deviceClientRelationship.getBetteryLevel());
		values.put("Unit", deviceClientRelationship.getDeviceUnit());
		values.put("NoOfCreatedUsers", deviceClientRelationship.getNoOfUsers());
		values.put("AdvPackagesTimeInterval",
				deviceClientRelationship.getAdvPackagesTimeInterval());
		values.put("TXPower", deviceClientRelationship.getTxPower());
		values.put("UserDetectionLimit",
				deviceClientRelationship.getUserDetectionLimits());
		values.put("Time", deviceClientRelationship.getTime());

		values.put("IsTrusted", deviceClientRelationship.isTrusted());
		values.put("CreatedDate", deviceClientRelationship.getCreatedTime());
		values.put("UpdatedDate", deviceClientRelationship.getUpdatedDate());
		values.put("Revision", deviceClientRelationship.getRevision());
		values.put("DeletedDate", deviceClientRelationship.getDeletedDate());
		values.put("IsDeleted", deviceClientRelationship.isIsDeleted());

		values.put("GlobalTime", deviceClientRelationship.getGlobalTime());
		values.put("IsNewRecord", deviceClientRelationship.isIsNewRecord());
		values.put("Source", deviceClientRelationship.getSource());
		values.put("UpdatedSource", deviceClientRelationship.getUpdatedSource());
		values.put("OptionalDeviceName",
				deviceClientRelationship.getOptionalDeviceName());

		return values;
	}

	/**
	 * Upserts each detail row keyed by Source. An existing row is overwritten only when the
	 * incoming GlobalTime is strictly later. A missing row is inserted unless the record is
	 * flagged deleted, so deletions of rows never stored locally are dropped.
	 */
	private void insertDeviceClientDetails(
			ArrayList<DeviceClientDetails> deviceClientdetailsList) {
		SQLiteDatabase database = DatabaseManager.getInstance()
				.openDatabase();
		try {
			for (int i = 0; i < deviceClientdetailsList.size(); i++) {
				DeviceClientDetails deviceClientDetails = deviceClientdetailsList
						.get(i);
				// Source is the match key for both the lookup and the later update, so it must
				// identify one row per record.
				Cursor cursor = database.rawQuery(
						"Select * From DeviceClientDetails where Source=?",
						new String[] { String.valueOf(deviceClientDetails.getSource()) });
				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
					SimpleDateFormat Format = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
					SimpleDateFormat Format1 = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					// Both formats parse in UTC. Without this, the same stored string would give
					// different instants on devices in different zones, and the newer-than check
					// could flip.
					Format.setTimeZone(TimeZone.getTimeZone("UTC"));
					Format1.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date databaseDate = null;
					Date responseDate = null;
					try {
						String currentDate = "";
						String remoteDate = "";
						// Stored GlobalTime is cut to its first 19 characters, the length of
						// "yyyy-MM-ddTHH:mm:ss". For example, "2020-01-02T03:04:05.123" becomes
						// "2020-01-02T03:04:05", so fractional seconds never count in the
						// comparison. A stored value shorter than 19 characters throws here; in
						// this method the outer catch handles it and ends the whole batch.
						currentDate = cursor
								.getString(cursor
										.getColumnIndex("GlobalTime"))
								.substring(0, 19);

						// Global times may be stored with or without the 'T' separator
						if(currentDate.contains("T")){
							databaseDate = Format.parse(currentDate);
						}else{
							databaseDate = Format1.parse(currentDate);
						}

						// The remote value is not trimmed. DateFormat.parse reads from the start
						// of the string and ignores trailing text, so a fractional or zone suffix
						// is still accepted.
						remoteDate = deviceClientDetails.getGlobalTime();

						if(remoteDate.contains("T")){
							responseDate = Format.parse(remoteDate);
						}else{
							responseDate = Format1.parse(remoteDate);
						}

					} catch (ParseException e) {
						Log.e(TAG, "insertDeviceClientDetails()", e);

						log.error("insertDeviceClientDetails() - ", e);
					}

					// Only overwrite the local row when the remote record is newer
					if (responseDate != null && databaseDate != null
							&& responseDate.getTime() > databaseDate.getTime()) {
						ContentValues contentValues = getDeviceClientDetailsContentValues(deviceClientDetails);
						database.update(
								sync_DeviceClientDetails, contentValues,
								"Source=?",
								new String[] { String.valueOf(deviceClientDetails.getSource()) });
					}
				} else if (!deviceClientDetails.isDeleted()) {
					ContentValues contentValues = getDeviceClientDetailsContentValues(deviceClientDetails);
					database.insert(
							sync_DeviceClientDetails, null,
							contentValues);
				}
				// The cursor is closed per record. An exception earlier in the loop skips this
				// close.
				cursor.close();
			}

		} catch (Exception e) {
			Log.e(TAG, "insertDeviceClientDetails()", e);

			log.error("insertDeviceClientDetails() - ", e);
		} finally {
			// Releases the shared DatabaseManager handle only while the database is still open.
			if (database != null) {
				if (database.isOpen()) {
					DatabaseManager.getInstance().closeDatabase();
				}
			}
		}
	}

	/**
	 * Builds the DeviceClientDetails column map. As a side effect, it writes the resolved
	 * relationship id back into the passed object.
	 */
	private ContentValues getDeviceClientDetailsContentValues(
			DeviceClientDetails deviceClientDetails) {
		ContentValues values = new ContentValues();

		// The relationship id is looked up locally from the relationship's Source, so the
		// relationship row should be synced before its details.
		deviceClientDetails.setDeviceClientRelationshipId(getDeviceClientRelationshipId(deviceClientDetails.getDeviceClientRelationshipSource()));

		values.put("DeviceClientRelationshipID",
				deviceClientDetails.getDeviceClientRelationshipId());
		values.put("UUID", deviceClientDetails.getUuid());
		values.put("Initial", deviceClientDetails.getInitial());
		values.put("DOB", deviceClientDetails.getDob());
		values.put("Height", deviceClientDetails.getHeight());
		values.put("Gender", deviceClientDetails.getGender());
		values.put("ActivityLevel", deviceClientDetails.getActivityLevel());
		values.put("Status", deviceClientDetails.getStatus());
		values.put("Weight", deviceClientDetails.getWeight());
		values.put("BF", deviceClientDetails.getBf());
		values.put("LastWeightBFTime",
				deviceClientDetails.getLastWeightBfTime());
		values.put("CreatedDate", deviceClientDetails.getCreatedDate());
		values.put("UpdatedDate", deviceClientDetails.getUpdatedDate());
		values.put("Revision", deviceClientDetails.getRevision());
		values.put("DeletedDate", deviceClientDetails.getDeletedDate());
		values.put("IsDeleted", deviceClientDetails.isDeleted());
		values.put("GlobalTime", deviceClientDetails.getGlobalTime());
		values.put("IsNewRecord", deviceClientDetails.isNewRecord());
		values.put("Source", deviceClientDetails.getSource());
		values.put("UpdatedSource", deviceClientDetails.getUpdatedSource());

		// OldUUID is written only when positive. Otherwise the column is left out, and an update
		// keeps whatever value the row already has.
		if (deviceClientDetails.getOldUuid() > 0) {
			values.put("OldUUID", deviceClientDetails.getOldUuid());
		}

		values.put("OfflineUser", deviceClientDetails.isOfflineUser());
		return values;

	}

	/**
	 * Updates existing glucose setting rows only; a Source with no local row is not inserted.
	 */
	private void insertGlucoseSetting(
			ArrayList<GlucoseSettings> glucoseSettingList) {
		SQLiteDatabase database = DatabaseManager.getInstance()
				.openDatabase();
		for (int i = 0; i < glucoseSettingList.size(); i++) {
			GlucoseSettings glucoseSettings = glucoseSettingList.get(i);
			Cursor cursor = database.rawQuery(
					"Select * From GlucoseSettings where Source=?",
					new String[] { String.valueOf(glucoseSettings.getSource()) });
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					// Unlike the device details path, only the 'T'-separated form is accepted
					// here. A value with a space separator fails to parse and is skipped.
					SimpleDateFormat Format = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
					Format.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date databaseDate = null;
					Date responseDate = null;
					try {
						String currentDate = cursor
								.getString(cursor
										.getColumnIndex("GlobalTime"))
								.substring(0, 19);
						databaseDate = Format.parse(currentDate);
						responseDate = Format.parse(glucoseSettings
								.getGlobalTime());

					} catch (ParseException e) {
						Log.e(TAG, "insertGlucoseSetting()", e);

						log.error("insertGlucoseSetting() - ", e);
					}
					if (responseDate != null && databaseDate != null
							&& responseDate.getTime() > databaseDate.getTime()) {
						ContentValues values = new ContentValues();
						values.put("UserId", Constants.USER_ID);
						values.put("DisplayUnit",
								glucoseSettings.getDisplayUnit());
						// The in-memory Constants copies are changed together with the row values,
						// so screens read the new settings without reloading from the database.
						Constants.DisplayUnit = glucoseSettings
								.getDisplayUnit();
						values.put(
								"TargetStartValue_mmol",
								glucoseSettings.getTargetStartValue_mmol());
						Constants.TargetStartValue_mmol = glucoseSettings
								.getTargetStartValue_mmol();
						values.put(
								"TargetEndValue_mmol",
								glucoseSettings.getTargetEndValue_mmol());
						Constants.TargetEndValue_mmol = glucoseSettings
								.getTargetEndValue_mmol();
						values.put(
								"TargetStartValue_mgdl",
								glucoseSettings.getTargetStartValue_mgdl());
						Constants.TargetStartValue_mgdl = glucoseSettings
								.getTargetStartValue_mgdl();
						values.put(
								"TargetEndValue_mgdl",
								glucoseSettings.getTargetEndValue_mgdl());
						Constants.TargetEndValue_mgdl = glucoseSettings
								.getTargetEndValue_mgdl();
						values.put("CreatedDate",
								glucoseSettings.getCreatedDate());
						values.put("UpdatedDate",
								glucoseSettings.getUpdatedDate());
						values.put("Revision",
								glucoseSettings.getRevision());
						values.put("DeletedDate",
								glucoseSettings.getDeletedDate());
						values.put("IsDeleted",
								glucoseSettings.getIsDeleted());
						values.put("Source",
								glucoseSettings.getSource());
						values.put("GlobalTime",
								glucoseSettings.getGlobalTime());
						values.put("UpdatedSource",
								glucoseSettings.getUpdatedSource());
						values.put("IsNewRecord",
								glucoseSettings.getIsNewRecord());

						database.update(
								sync_GlucoseSettings, values,
								"Source=?",
								new String[] { String.valueOf(glucoseSettings.getSource()) });
						// These flags are raised only after an actual update, which tells the
						// glucose graph and gauge to refresh.
						Constants.isGlucoseGraphNeedToUpdate = true;
						Constants.isGlucoseRecordAddedOrUpdated = true;
						Constants.UPDATE_GLUCOSE_GUAGE = true;
					}

				}
			}
			cursor.close();
		}
		// Unlike insertDeviceClientDetails, there is no try/finally, so an exception in the loop
		// leaves the handle opened above unreleased.
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Handles a single settings object rather than a list. It updates an existing ASSettings row
	 * when the remote record is newer and never inserts.
	 */
	private void insertActivitySensorSettings(
			ActivitySensorSettings activitySensorSettings) {
		SQLiteDatabase database = DatabaseManager.getInstance()
				.openDatabase();
		Cursor cursor = database.rawQuery(
				"Select * From ASSettings where Source=?",
				new String[] { String.valueOf(activitySensorSettings.getSource()) });
		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				SimpleDateFormat Format = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
				Format.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date databaseDate = null;
				Date responseDate = null;
				try {
					String currentDate = cursor
							.getString(cursor
									.getColumnIndex("GlobalTime"))
							.substring(0, 19);
					databaseDate = Format.parse(currentDate);

					responseDate = Format.parse(activitySensorSettings
							.getGlobalTime());
				} catch (ParseException e) {
					Log.e(TAG, "insertActivitySensorSettings()", e);

					log.error("insertActivitySensorSettings() - ", e);
				}
				if (responseDate != null && databaseDate != null
						&& responseDate.getTime() > databaseDate.getTime()) {
					ContentValues values = new ContentValues();
					values.put("UserId", Constants.USER_ID);
					values.put(
							"GoalSteps",
							activitySensorSettings.getGoalSteps());
					values.put(
							"WeightPound",
							activitySensorSettings.getWeightPound());
					values.put(
							"WeightKg",
							activitySensorSettings.getWeightKg());
					values.put(
							"StrideWalkCM",
							activitySensorSettings.getStrideWalkCM());
					values.put(
							"StrideWalkFt",
							activitySensorSettings.getStrideWalkFt());
					values.put(
							"StrideWalkInch",
							activitySensorSettings.getStrideWalkInch());
					values.put(
							"StrideRunCM",
							activitySensorSettings.getStrideRunCM());
					values.put(
							"StrideRunFt",
							activitySensorSettings.getStrideRunFt());
					values.put(
							"StrideRunInch",
							activitySensorSettings.getStrideRunInch());
					values.put(
							"CreatedDate",
							activitySensorSettings.getCreatedDate());
					values.put(
							"UpdatedDate",
							activitySensorSettings.getUpdatedDate());
					values.put(
							"Revision",
							activitySensorSettings.getRevision());
					values.put(
							"DeletedDate",
							activitySensorSettings.getDeletedDate());
					values.put(
							"IsDeleted",
							activitySensorSettings.getIsDeleted());
					values.put(
							"Source",
							activitySensorSettings.getSource());
					values.put(
							"GlobalTime",
							activitySensorSettings.getGlobalTime());
					values.put(
							"UpdatedSource",
							activitySensorSettings.getUpdatedSource());
					values.put(
							"IsNewRecord",
							activitySensorSettings.getIsNewRecord());
					database.update(sync_ASSettings,
							values,
							"Source=?",
							new String[] { String.valueOf(activitySensorSettings.getSource()) });
				}

			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Updates existing duration settings, but only when the stored Duration equals the incoming
	 * one. A row whose duration differs is left as is, whatever its GlobalTime.
	 */
	private void insertDeviceClassDuration(
			ArrayList<DeviceClassDurationSetting> deviceClassDuration) {
		SQLiteDatabase database = DatabaseManager.getInstance()
				.openDatabase();

		for (int i = 0; i < deviceClassDuration.size(); i++) {
			DeviceClassDurationSetting deviceClassDurationSetting = deviceClassDuration
					.get(i);
			Cursor cursor = database.rawQuery(
					"Select * From DeviceClassDurationSettings where Source=?",
					new String[] { String.valueOf(deviceClassDurationSetting.getSource()) });
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					String duration = cursor
							.getString(cursor
									.getColumnIndex("Duration"));
					// The stored value is the receiver, so a null Duration column throws here,
					// while a null incoming duration just compares as unequal.
					if (duration
							.equals(deviceClassDurationSetting.getDuration())) {
						SimpleDateFormat Format = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
						Format.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date databaseDate = null;
						Date responseDate = null;
						try {
							String currentDate = cursor
									.getString(
											cursor.getColumnIndex("GlobalTime"))
									.substring(0, 19);
							databaseDate = Format.parse(currentDate);
							responseDate = Format
									.parse(deviceClassDurationSetting.getGlobalTime());
						} catch (ParseException e) {
							Log.e(TAG, "insertDeviceClassDuration()", e);

							log.error("insertDeviceClassDuration() - ", e);
						}
						if (responseDate != null && databaseDate != null
								&& responseDate.getTime() > databaseDate.getTime()) {
							ContentValues values = new ContentValues();
							values.put("UserId", Constants.USER_ID);

							values.put(
									"DeviceClassId",
									deviceClassDurationSetting.getDeviceClassId());
							values.put("Duration",
									deviceClassDurationSetting.getDuration());
							values.put("StartTime",
									deviceClassDurationSetting.getStartTime());
							values.put("EndTime",
									deviceClassDurationSetting.getEndTime());
							values.put("CreatedDate",
									deviceClassDurationSetting.getCreatedDate());
							values.put("UpdatedDate",
									deviceClassDurationSetting.getUpdatedDate());
							values.put("Revision",
									deviceClassDurationSetting.getRevision());
							values.put("DeletedDate",
									deviceClassDurationSetting.getDeletedDate());
							values.put("IsDeleted",
									deviceClassDurationSetting.getIsDeleted());
							values.put("Source",
									deviceClassDurationSetting.getSource());
							values.put("GlobalTime",
									deviceClassDurationSetting.getGlobalTime());
							values.put("UpdatedSource",
									deviceClassDurationSetting.getUpdatedSource());

							database.update(
									sync_DeviceClassDuration,
									values,
									"Source=?",
									new String[] { String.valueOf(deviceClassDurationSetting.getSource()) });
						}
					}
				}
			}
			cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Same upsert rule as the device details: a newer GlobalTime updates the row, and an unknown
	 * Source is inserted unless the measurement is flagged deleted.
	 */
	private void insertScaleMeasurement(
			ArrayList<ScaleMeasurement> scaleMeasurement) {
		SQLiteDatabase database = DatabaseManager.getInstance()
				.openDatabase();

		for (int i = 0; i < scaleMeasurement.size(); i++) {
			ScaleMeasurement scaleMeasurements = scaleMeasurement.get(i);

			Cursor cursor = database.rawQuery(
					"Select * from ScaleMeasurements where Source=?",
					new String[] { String.valueOf(scaleMeasurements.getSource()) });
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				SimpleDateFormat Format = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
				Format.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date databaseDate = null;
				Date responseDate = null;
				try {
					String currentDate = cursor
							.getString(cursor
									.getColumnIndex("GlobalTime"))
							.substring(0, 19);
					databaseDate = Format.parse(currentDate);
					responseDate = Format.parse(scaleMeasurements
							.getGlobalTime());
				} catch (ParseException e) {
					Log.e(TAG, "insertScaleMeasurement()", e);

					log.error("insertScaleMeasurement() - ", e);
				}
				if (responseDate != null && databaseDate != null
						&& responseDate.getTime() > databaseDate.getTime()) {
					// The same column map from insertScaleMeasurementDetails serves both the
					// update and the insert, so both paths write identical columns.
					ContentValues values = insertScaleMeasurementDetails(scaleMeasurements);
					database.update(
							sync_ScaleMeasuremant,
							values,
							"Source=?",
							new String[] { String.valueOf(scaleMeasurements.getSource()) });
				}
			} else if (!scaleMeasurements.getIsDeleted()) {
				ContentValues values = insertScaleMeasurementDetails(scaleMeasurements);
				database.insert(sync_ScaleMeasuremant, null,
						values);
			}
			cursor.close();

		}

		DatabaseManager.getInstance().closeDatabase();
	}
}
