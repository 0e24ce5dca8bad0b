package com.cydezo.common.sync;
import android.database.Cursor;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Synchronization {

	private int lastSyncQueueID;
	private final String TAG;
	private SettingsDataHelper settingsDataHelper;
	private final Logger log = LoggerFactory.getLogger(Synchronization.class);

	/**
	 * Sums the rows deleted per table; an empty list returns 0. Each table opens and closes the
	 * database separately.
	 */
	private int deleteSynchronizationQueueHistory(int userID, ArrayList<String> tables) {
		int affectedHistoryRows = 0;
		for (String table : tables) {
			affectedHistoryRows += deleteFailedTableRecords(userID, table);
		}
		return affectedHistoryRows;
	}

    /**
     * Deletes the failed records of the synchronization.
     *
     * @param userID          the user id
     * @param currentTableName the current table name
     * @return the number of deleted rows
     */
	private int deleteFailedTableRecords(int userID, String currentTableName) {
		// Every openDatabase is paired with closeDatabase in the finally block, so the manager's
		// open count stays balanced even when delete fails.
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		try {
			int result = 0;
			try {
				// Only queue rows with ID up to lastSyncQueueID are removed, so entries queued
				// after that ID survive for the next sync; the ID is bound as a string argument.
				result = database.delete("SynchronizationQueue", "UserId=? AND TableName=? AND ID<=?", new String[]{String.valueOf(userID), currentTableName, lastSyncQueueID + ""});
			} catch (Exception e) {
				Log.e(TAG, "deleteFailedTableRecords");
				log.error(TAG + "deleteFailedTableRecords" + e);
			}
			return result;
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Fetches the original version and the version number of the last Android release.
	 *
	 * @return the original version and the version number
	 */
	private String[] getLastReleaseVersion() {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		// Defaults returned when no Android row exists or the query fails: empty original version
		// and version number "0".
		String[] version = {"", "0"};
		Cursor cursor = null;
		try {
			// Ordered by ID with limit 1, so the row with the lowest ID is returned.
			cursor = database.query("ReleaseVersionMasterTable", new String[]{"OriginalVersion", "VersionNr"}, "Application=?", new String[]{"Android"}, null, null, "ID", "1");
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					version[0] = cursor.getString(cursor.getColumnIndex("OriginalVersion"));
					version[1] = cursor.getString(cursor.getColumnIndex("VersionNr"));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getLastReleaseVersion() : " + e.getMessage());
			log.error(TAG + "getLastReleaseVersion()" + e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			// The database is released only if still open, avoiding a second close of the shared
			// connection.
			if (database != null && database.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return version;
	}

	/**
	 * Formats the current client time.
	 *
	 * @return client time as a string
	 */
	private String getClientDateTime() {
		// Uses the current device time in the dash pattern with time zone.
		return com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDashwithTZ().format(new Date());
	}

	/**
	 * Update Activity Sensor Settings from JSON Data when its global time is newer than the current one.
	 *
	 * @param activitySensorSettings object in JSON Data.
	 */
	private void updateActivitySensorSettingsFromJSONData(ActivitySensorSettings activitySensorSettings) {
		Date currentGlobalTimeDate = null;
		Date insertGlobalTimeDate = null;

		try {
			// Both times must be present; if either is null, or parsing fails below, the dates
			// stay null and the incoming settings are ignored.
			if (activitySensorSettings.getGlobalTime() != null && Constants.currentUserActivitySensorSettings.getGlobalTime() != null) {
				currentGlobalTimeDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(Constants.currentUserActivitySensorSettings.getGlobalTime());
				insertGlobalTimeDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(activitySensorSettings.getGlobalTime());
			}
		} catch (ParseException e) {
			Log.e(TAG, "insertActivitySensorSettings()", e);
			log.error("insertActivitySensorSettings() - ", e);
		}

		if (currentGlobalTimeDate != null && insertGlobalTimeDate != null) {
			// Strictly newer only: an equal global time leaves the stored settings untouched, so
			// replaying the same payload does not rewrite them.
			if (insertGlobalTimeDate.getTime() > currentGlobalTimeDate.getTime()) {
				if (settingsDataHelper != null) {
					settingsDataHelper.updateASSettingsForSync(activitySensorSettings);
					// The cached settings are reloaded from the database after the update so later
					// fallbacks for BMR and goals read the stored values, not the incoming object.
					Constants.currentUserActivitySensorSettings = settingsDataHelper.getActivitySensorSettingsForUser(Constants.USER_ID);
				}
			}
		}
	}

	/**
	 * Builds new objects rather than editing the input; an empty list yields an empty list and a
	 * null list throws.
	 */
	private ArrayList<ASMeasurement> parseASMeasurement(ArrayList<ASMeasurement> asMeasurements) {
		ArrayList<ASMeasurement> result = new ArrayList<>();
		for (ASMeasurement asMeasurement : asMeasurements) {
			ASMeasurement currentASMeasurement = new ASMeasurement();
			currentASMeasurement.setASMeasurementId(asMeasurement.getASMeasurementId());
			// The user id is always taken from the current session, not from the incoming record.
			currentASMeasurement.setUserId(Constants.USER_ID);
			Date date = null;
			try {
				date = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(asMeasurement.getMeasurementDate());
			} catch (ParseException e) {
				log.error(TAG + "parseASMeasurement :- Error parsing ASmeasurement date" + e);
			}
			// If parsing failed, date is still null here and format(null) throws, so one bad
			// measurement date aborts the whole list rather than skipping the entry.
			currentASMeasurement.setMeasurementDate(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(date));
			// The condition tests getDailyCalConsumption but the value stored is getDailyKKcal;
			// when the consumption is zero the field keeps the default of a new ASMeasurement.
			if (asMeasurement.getDailyCalConsumption() != 0) {
				currentASMeasurement.setDailyCalConsumption(asMeasurement.getDailyKKcal());
			}
			currentASMeasurement.setFatBurntGram(asMeasurement.getFatBurntGram());
			currentASMeasurement.setFatBurntOunce(asMeasurement.getFatBurntOunce());
			currentASMeasurement.setSmileLevel(asMeasurement.getSmileLevel());
			currentASMeasurement.setTotalDuration(asMeasurement.getTotalDuration());
			currentASMeasurement.setTotalNormalDuration(asMeasurement.getTotalNormalDuration());
			currentASMeasurement.setTotalIntensiveDuration(asMeasurement.getTotalIntensiveDuration());
			currentASMeasurement.setTotalSteps(asMeasurement.getTotalSteps());
			currentASMeasurement.setTotalStepsWalked(asMeasurement.getTotalStepsWalked());
			currentASMeasurement.setTotalStepsRun(asMeasurement.getTotalStepsRun());
			currentASMeasurement.setTotalDistanceKm(asMeasurement.getTotalDistanceKm());
			currentASMeasurement.setTotalNormalDistanceKm(asMeasurement.getTotalNormalDistanceKm());
			currentASMeasurement.setTotalIntensiveDistanceKm(asMeasurement.getTotalIntensiveDistanceKm());
			currentASMeasurement.setTotalDistanceMiles(asMeasurement.getTotalDistanceMiles());
			currentASMeasurement.setTotalNormalDistanceMiles(asMeasurement.getTotalNormalDistanceMiles());
			currentASMeasurement.setTotalIntensiveDistanceMiles(asMeasurement.getTotalIntensiveDistanceMiles());
			currentASMeasurement.setStrideWalkCm(asMeasurement.getStrideWalkCm());
			currentASMeasurement.setStrideRunCm(asMeasurement.getStrideRunCm());
			currentASMeasurement.setDeviceId(asMeasurement.getDeviceId());
			// A zero BMR, goal, goal unit or calorie goal from the server is treated as absent and
			// replaced by the current user's activity sensor settings, so a real zero cannot be
			// stored through this path.
			if (asMeasurement.getBMR() != 0) {
				currentASMeasurement.setBMR(asMeasurement.getBMR());
			} else {
				currentASMeasurement.setBMR(Constants.currentUserActivitySensorSettings.getBMR());
			}
			if (asMeasurement.getGoal() != 0) {
				currentASMeasurement.setGoal(asMeasurement.getGoal());
			} else {
				currentASMeasurement.setGoal(Constants.currentUserActivitySensorSettings.getGoal());
			}
			if (asMeasurement.getGoalUnit() != 0) {
				currentASMeasurement.setGoalUnit(asMeasurement.getGoalUnit());
			} else {
				currentASMeasurement.setGoalUnit(Constants.currentUserActivitySensorSettings.getGoalUnit());
			}
			if (asMeasurement.getCalorieGoal() != 0) {
				currentASMeasurement.setCalorieGoal(asMeasurement.getCalorieGoal());
			} else {
				currentASMeasurement.setCalorieGoal(Constants.currentUserActivitySensorSettings.getCalorieGoal());
			}
			currentASMeasurement.setIsPartiallyTransferData(asMeasurement.isIsPartiallyTransferData());
			if (asMeasurement.getCreatedDate() != null) {
				Date createdDate = null;
				try {
					createdDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(asMeasurement.getCreatedDate());
				} catch (ParseException e) {
					log.error(TAG + "parseASMeasurement :- Error parsing ASmeasurement getCreateddate" + e);
				}
				// As with the measurement date, an unparsable created, updated or deleted date
				// leaves null and format throws; a null source string skips the field entirely.
				currentASMeasurement.setCreatedDate(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(createdDate));
			}
			if (asMeasurement.getUpdatedDate() != null) {
				Date updatedDate = null;
				try {
					updatedDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(asMeasurement.getUpdatedDate());
				} catch (ParseException e) {
					log.error(TAG + "parseASMeasurement :- Error parsing ASmeasurement getUpdatedDate" + e);
				}
				currentASMeasurement.setUpdatedDate(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(updatedDate));
			}
			currentASMeasurement.setIsDeleted(asMeasurement.isIsDeleted());
			currentASMeasurement.setRevision(asMeasurement.getRevision());
			if (asMeasurement.getDeletedDate() != null) {
				Date deletedDate = null;
				try {
					deletedDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(asMeasurement.getDeletedDate());
				} catch (ParseException e) {
					log.error(TAG + "parseASMeasurement :- Error parsing ASmeasurement getDeletedDate" + e);
				}
				currentASMeasurement.setDeletedDate(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(deletedDate));
			}
			if (asMeasurement.getGlobalTime() != null) {
				// Keeps only the first 19 characters, e.g. "2020-01-02T03:04:05.123+01:00" becomes
				// "2020-01-02T03:04:05", dropping fractions and zone; a global time shorter than
				// 19 characters throws StringIndexOutOfBoundsException.
				currentASMeasurement.setGlobalTime(asMeasurement.getGlobalTime().substring(0, 19));
			}

			if (asMeasurement.getSource() != null) {
				currentASMeasurement.setSource(asMeasurement.getSource());
			}
			if (asMeasurement.getUpdatedSource() != null) {
				currentASMeasurement.setUpdatedSource(asMeasurement.getUpdatedSource());
			}
			result.add(currentASMeasurement);
		}
		return result;
	}


	/**
	 * Produces a new list of converted details; an empty input returns an empty list.
	 */
	private ArrayList<ASMeasurementDetail> parseASMeasurementDetails(ArrayList<ASMeasurementDetail> asMeasurementDetails) {
		ArrayList<ASMeasurementDetail> result = new ArrayList<>();
		for (ASMeasurementDetail asMeasurementDetail : asMeasurementDetails) {
			ASMeasurementDetail currentASMeasurementDetail = new ASMeasurementDetail();
			currentASMeasurementDetail.setASMeasurementDetailId(asMeasurementDetail.getASMeasurementDetailId());
			currentASMeasurementDetail.setASMeasurementID(asMeasurementDetail.getASMeasurementId());
			Date measuremnetDate = null;
			currentASMeasurementDetail.setUserId(Constants.USER_ID);
			try {
				measuremnetDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(asMeasurementDetail.getMeasurementDate());
			} catch (ParseException e) {
				log.error(TAG + "parseASMeasurement :- Error parsing ASmeasurement getMeasurementDate" + e);
			}
			// Both the measurement date and the end time are required: a null or unparsable value
			// leads to format(null) and an exception for the whole batch.
			currentASMeasurementDetail.setMeasurementDate(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(measuremnetDate));
			Date currentEndMesuermnetTime = null;
			try {
				currentEndMesuermnetTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(asMeasurementDetail.getMeasurementTimeWithDate());
			} catch (ParseException e) {
				log.error(TAG + "parseASMeasurement :- Error parsing ASmeasurement getMeasurementTimeWithDate" + e);
			}
			// The time is parsed from getMeasurementTimeWithDate but stored as the measurement
			// time, converted from the T-separated pattern to the dash pattern.
			currentASMeasurementDetail.setMeasurementTime(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(currentEndMesuermnetTime));
			currentASMeasurementDetail.setNormalDuration(asMeasurementDetail.getNormalDuration());
			currentASMeasurementDetail.setIntensiveDuration(asMeasurementDetail.getIntensiveDuration());
			currentASMeasurementDetail.setStepWalked(asMeasurementDetail.getStepWalked());
			currentASMeasurementDetail.setStepRun(asMeasurementDetail.getStepRun());
			currentASMeasurementDetail.setDeviceId(asMeasurementDetail.getDeviceId());
			if (asMeasurementDetail.getComment() != null) {
				currentASMeasurementDetail.setComment(asMeasurementDetail.getComment());
			}
			currentASMeasurementDetail.setIncludeInGraph(asMeasurementDetail.isIncludeInGraph());
			currentASMeasurementDetail.setIsAddedManually(asMeasurementDetail.isIsAddedManually());
			currentASMeasurementDetail.setIsUpdatedManually(asMeasurementDetail.isIsUpdatedManually());
			if (asMeasurementDetail.getCreatedDate() != null) {
				Date createdDate = null;
				try {
					createdDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(asMeasurementDetail.getCreatedDate());
				} catch (ParseException e) {
					log.error(TAG + "parseASMeasurement :- Error parsing ASmeasurement getCreatedDate" + e);
				}
				currentASMeasurementDetail.setCreatedDate(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(createdDate));
			}
			if (asMeasurementDetail.getUpdatedDate() != null) {
				Date updatedDate = null;
				try {
					updatedDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(asMeasurementDetail.getUpdatedDate());
				} catch (ParseException e) {
					log.error(TAG + "parseASMeasurement :- Error parsing ASmeasurement getUpdatedDate" + e);
				}
				currentASMeasurementDetail.setUpdatedDate(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(updatedDate));
			}
			currentASMeasurementDetail.setRevision(asMeasurementDetail.getRevision());
			if (asMeasurementDetail.getDeletedDate() != null) {
				Date deletedDate = null;
				try {
					deletedDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(asMeasurementDetail.getDeletedDate());
				} catch (ParseException e) {
					log.error(TAG + "parseASMeasurement :- Error parsing ASmeasurement getDeletedDate" + e);
				}
				currentASMeasurementDetail.setDeletedDate(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(deletedDate));
			}
			currentASMeasurementDetail.setIsDeleted(asMeasurementDetail.isIsDeleted());

			if (asMeasurementDetail.getGlobalTime() != null) {
				// Same 19-character cut as for measurements; shorter strings throw.
				currentASMeasurementDetail.setGlobalTime(asMeasurementDetail.getGlobalTime().substring(0, 19));
			}

			if (asMeasurementDetail.getSource() != null) {
				currentASMeasurementDetail.setSource(asMeasurementDetail.getSource());
			}
			if (asMeasurementDetail.getUpdatedSource() != null) {
				currentASMeasurementDetail.setUpdatedSource(asMeasurementDetail.getUpdatedSource());
			}
			result.add(currentASMeasurementDetail);
		}
		return result;
	}

	/**
	 * Copies every numeric setting unconditionally; nullable strings are copied only when present,
	 * so the new object's defaults remain otherwise.
	 */
	private ActivitySensorSettings parseActivitySensorSettingsFromJSONData(ActivitySensorSettings activitySensorSettings) {
		ActivitySensorSettings currentActivitySensorSettings = new ActivitySensorSettings();
		currentActivitySensorSettings.setGoalSteps(activitySensorSettings.getGoalSteps());
		currentActivitySensorSettings.setStrideWalkCM(activitySensorSettings.getStrideWalkCM());
		currentActivitySensorSettings.setStrideWalkFt(activitySensorSettings.getStrideWalkFt());
		currentActivitySensorSettings.setStrideWalkInch(activitySensorSettings.getStrideWalkInch());
		currentActivitySensorSettings.setStrideRunCM(activitySensorSettings.getStrideRunCM());
		currentActivitySensorSettings.setStrideRunFt(activitySensorSettings.getStrideRunFt());
		currentActivitySensorSettings.setStrideRunInch(activitySensorSettings.getStrideRunInch());
		currentActivitySensorSettings.setWeightPound(activitySensorSettings.getWeightPound());
		currentActivitySensorSettings.setWeightKg(activitySensorSettings.getWeightKg());
		currentActivitySensorSettings.setGoalSleep(activitySensorSettings.getGoalSleep());
		currentActivitySensorSettings.setAlarmHour(activitySensorSettings.getAlarmHour());
		currentActivitySensorSettings.setAlarmMinute(activitySensorSettings.getAlarmMinute());
		currentActivitySensorSettings.setGoalUnit(activitySensorSettings.getGoalUnit());
		currentActivitySensorSettings.setBMR(activitySensorSettings.getBMR());
		currentActivitySensorSettings.setCalorieBurnedPerStep(activitySensorSettings.getCalorieBurnedPerStep());
		currentActivitySensorSettings.setActiveMode(activitySensorSettings.getActiveMode());
		currentActivitySensorSettings.setAlarmStatus(activitySensorSettings.getAlarmStatus());
		currentActivitySensorSettings.setOver100PctGoal(activitySensorSettings.getOver100PctGoal());
		currentActivitySensorSettings.setCalorieGoal(activitySensorSettings.getCalorieGoal());
		if (activitySensorSettings.getMacAddress() != null) {
			currentActivitySensorSettings.setMacAddress(activitySensorSettings.getMacAddress());
		} else {
			// A missing MAC address becomes an empty string so the copy never carries null there.
			currentActivitySensorSettings.setMacAddress("");
		}
		currentActivitySensorSettings.setRevision(activitySensorSettings.getRevision());
		currentActivitySensorSettings.setRevisionCount(activitySensorSettings.getRevisionCount());
		// Dates and global time are copied as received, without the reformatting or truncation
		// applied to measurements.
		if (activitySensorSettings.getCreatedDate() != null) {
			currentActivitySensorSettings.setCreatedDate(activitySensorSettings.getCreatedDate());
		}
		if (activitySensorSettings.getUpdatedDate() != null) {
			currentActivitySensorSettings.setUpdatedDate(activitySensorSettings.getUpdatedDate());
		}
		if (activitySensorSettings.getDeletedDate() != null) {
			currentActivitySensorSettings.setDeletedDate(activitySensorSettings.getDeletedDate());
		}
		if (activitySensorSettings.getGlobalTime() != null) {
			currentActivitySensorSettings.setGlobalTime(activitySensorSettings.getGlobalTime());
		}
		if (activitySensorSettings.getUpdatedSource() != null) {
			currentActivitySensorSettings.setUpdatedSource(activitySensorSettings.getUpdatedSource());
		}
		if (activitySensorSettings.getSource() != null) {
			currentActivitySensorSettings.setSource(activitySensorSettings.getSource());
		}
		return currentActivitySensorSettings;
	}

	/**
	 * Converts each sleep entry into a new object bound to the current user; empty input returns
	 * an empty list.
	 */
	private ArrayList<SleepMeasurements> parseSleepMeasurementsFromJSONData(ArrayList<SleepMeasurements> sleepMeasurementsList) {
		ArrayList<SleepMeasurements> result = new ArrayList<>();
		for (SleepMeasurements sleepMeasurements: sleepMeasurementsList) {
			SleepMeasurements currentSleepMeasurements = new SleepMeasurements();
			currentSleepMeasurements.setSleepMasterId(sleepMeasurements.getSleepMasterId());
			currentSleepMeasurements.setUserId(Constants.USER_ID);
			Date date = null;
			try {
				date = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(sleepMeasurements.getDate());
			} catch (ParseException e) {
				log.error(TAG + "parseSleepMeasurementsFromJSONData :- Error parsing sleepMeasurement getDate" + e);
			}
			// A null or unparsable sleep date makes format(null) throw and stops the whole
			// conversion.
			currentSleepMeasurements.setDate(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(date));
			currentSleepMeasurements.setDeepSleep(sleepMeasurements.getDeepSleep());
			currentSleepMeasurements.setTotalSleep(sleepMeasurements.getTotalSleep());
			currentSleepMeasurements.setLightSleep(sleepMeasurements.getLightSleep());
			currentSleepMeasurements.setAwake(sleepMeasurements.getAwake());
			currentSleepMeasurements.setGoalSleep(sleepMeasurements.getGoalSleep());
			// A null comment is stored as an empty string, unlike detail comments, which stay
			// unset.
			if (sleepMeasurements.getComment() != null){
				currentSleepMeasurements.setComment(sleepMeasurements.getComment());
			} else {
				currentSleepMeasurements.setComment("");
			}
			currentSleepMeasurements.setIncludeInGraph(sleepMeasurements.isIncludeInGraph());
			currentSleepMeasurements.setIsAddedManually(sleepMeasurements.isIsAddedManually());
			currentSleepMeasurements.setIsUpdatedManually(sleepMeasurements.isIsUpdatedManually());
			currentSleepMeasurements.setDeviceId(sleepMeasurements.getDeviceId());
			currentSleepMeasurements.setRevision(sleepMeasurements.getRevision());
			if (sleepMeasurements.getCreatedDate() != null){
				Date createdDate = null;
				try {
					createdDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(sleepMeasurements.getCreatedDate());
				} catch (ParseException e) {
					log.error(TAG + "parseSleepMeasurementsFromJSONData :- Error parsing sleepMeasurement getCreatedDate" + e);
				}
				currentSleepMeasurements.setCreatedDate(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(createdDate));
			}
			if (sleepMeasurements.getUpdatedDate() != null){
				Date updatedDate = null;
				try {
					updatedDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(sleepMeasurements.getUpdatedDate());
				} catch (ParseException e) {
					log.error(TAG + "parseSleepMeasurementsFromJSONData :- Error parsing sleepMeasurement getUpdatedDate" + e);
				}
				currentSleepMeasurements.setUpdatedDate(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(updatedDate));
			}
			if (sleepMeasurements.getDeletedDate() != null){
				Date deletedDate = null;
				try {
					deletedDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(sleepMeasurements.getDeletedDate());
				} catch (ParseException e) {
					log.error(TAG + "parseSleepMeasurementsFromJSONData :- Error parsing sleepMeasurement getDeletedDate" + e);
				}
				currentSleepMeasurements.setDeletedDate(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(deletedDate));
			}
			currentSleepMeasurements.setIsDeleted(sleepMeasurements.isIsDeleted());
			
			if (sleepMeasurements.getGlobalTime() != null) {
				// Sleep global times are cut to 19 characters as well; shorter strings throw.
				currentSleepMeasurements.setGlobalTime(sleepMeasurements.getGlobalTime().substring(0, 19));
			}

			if (sleepMeasurements.getSource() != null){
				currentSleepMeasurements.setSource(sleepMeasurements.getSource());
			}
			if (sleepMeasurements.getUpdatedSource() != null){
				currentSleepMeasurements.setUpdatedSource(sleepMeasurements.getUpdatedSource());
			}
			result.add(currentSleepMeasurements);
		}
		return result;
	}
}
