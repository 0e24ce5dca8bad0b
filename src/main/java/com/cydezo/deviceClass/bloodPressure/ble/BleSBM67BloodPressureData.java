/*
 * Stores blood pressure readings received over BLE in the encrypted Measurements table. Each
 * public insert method records the incoming count in static counters, filters out readings already
 * stored through removeDuplicates, then re-checks each one with checkForDuplicates. Readings are
 * kept according to the current device user and handed to insertRecords, which derives a Source
 * tag, a mean value and a duration setting id, inserts the row and queues it for synchronization
 * through manageHistory. Every helper opens and closes the database through DatabaseManager's
 * shared instance, and exceptions are logged rather than thrown to the caller.
 */
package com.cydezo.deviceClass.bloodPressure.ble;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.dalnenor.bleapi.BloodPressureMeasurement;
import com.cydezo.common.utility.Utility;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BleSBM67BloodPressureData {

	/**
	 * Kept for manageHistory, which passes it to Utility.getJSONString when serializing an
	 * inserted row.
	 */
	private Context mContext = null;
	private static final String TAG = BleSBM67BloodPressureData.class
			.getSimpleName();
	private BlutDruckDataHelper bloodPressureDataHelper = null;
	private final Logger log = LoggerFactory.getLogger("api_log");
	/**
	 * Static, so it is shared by every instance; each insert method overwrites it with the raw
	 * size of the list it receives.
	 */
	public static int totalBloodPressureRecords = 0;
	/**
	 * Incremented by insertRecords after each successful insert and never reset in this class, so
	 * the logged value adds up across calls and across instances.
	 */
	public static int totalBloodPressureInsertedRecords = 0;
	/**
	 * Counts only readings dropped by removeDuplicates; readings skipped later by
	 * checkForDuplicates or by the user-slot checks are not included.
	 */
	public static int totalBloodPressureDuplicateRecords = 0;

	public BleSBM67BloodPressureData(Context context) {
		this.mContext = context;
		bloodPressureDataHelper = new BlutDruckDataHelper(mContext);
		log.info("Initializing BloodPressure device class");
	}

	public void insertSBM67BloodPressureMeasurements(
			ArrayList<BloodPressureMeasurement> bloodPressureMeasurements) {

		// Set before the try so it reflects the unfiltered input; a null list fails here, outside
		// the catch below.
		totalBloodPressureRecords = bloodPressureMeasurements.size();

		try {
			log.info("BloodPressue DataTransfer : SBM67 : Checking duplicate records.");
			// From here on the method works on the new filtered list that removeDuplicates
			// returns, and the caller's list is left as it was.
			bloodPressureMeasurements = removeDuplicates(bloodPressureMeasurements);
			
			log.info("BloodPressue DataTransfer : SBM67 : Duplicate check complete.");
			log.info("BloodPressue DataTransfer : SBM67 : Transfered measurements :"+totalBloodPressureRecords);
			// Example: 10 readings transferred and 7 left after filtering gives 3 duplicates.
			totalBloodPressureDuplicateRecords = (totalBloodPressureRecords - bloodPressureMeasurements
					.size());
			log.info("BloodPressue DataTransfer : SBM67 : Duplicate measurements :"+totalBloodPressureDuplicateRecords);
			log.info("BloodPressue DataTransfer : SBM67 : New measurements :"+bloodPressureMeasurements.size());

			log.info("BloodPressue DataTransfer : SBM67 : Storing measurements in database.");
			{
				boolean user1ProfileExists = false;
				boolean user2ProfileExists = false;
				boolean user3ProfileExists = false;
				boolean user4ProfileExists = false;
				// A uuid of 99 stores every reading whatever its memory slot, so profile flags are
				// only worked out for other values.
				if (Constants.currentSBM67User.getUuid() != 99) {

					// digits after the first two of the uuid list the user profiles present on the device
					String users = ""
							+ Constants.currentSBM67User
									.getUuid();
					// Example: uuid 1213 becomes "1213", and the digits at index 2 and 3 set the
					// flags for profiles 1 and 3; digits outside 1 to 4 set nothing. A uuid of
					// fewer than three digits, other than 99, sets no flag, and the chain below
					// then stores nothing.
					for (int i = 2; i < users.length(); i++) {
						if (Integer.parseInt(users.substring(i, i + 1)) == 1) {
							user1ProfileExists = true;
						}
						if (Integer.parseInt(users.substring(i, i + 1)) == 2) {
							user2ProfileExists = true;
						}
						if (Integer.parseInt(users.substring(i, i + 1)) == 3) {
							user3ProfileExists = true;
						}
						if (Integer.parseInt(users.substring(i, i + 1)) == 4) {
							user4ProfileExists = true;
						}
					}

				}

				for (BloodPressureMeasurement measurement : bloodPressureMeasurements) {
					// Needed even after removeDuplicates: two identical readings in one transfer
					// both pass the first filter because neither is stored yet, but once the first
					// is inserted this query finds it and the second is skipped.
					boolean duplicate = checkForDuplicates(measurement);
					if (!duplicate) {
						Date measureDate = measurement.getMeasurementDate();
						// Date and time go to insertRecords as text, which re-joins them with a
						// space and parses them with the same slash pattern, so both strings must
						// match the patterns used here.
						String date = Constants
								.getDateFormatting(
										measureDate,
										com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
												.getDF_MDYHMA_SLASH(), false);
						String time = Constants
								.getDateFormatting(
										measureDate,
										com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
												.getTF_hhmm_a(), false);

						// getUserOnMemory is zero-based, so slot 0 pairs with profile 1 and so on
						// up to slot 3 with profile 4. A reading whose slot has no flagged profile
						// falls through every branch and is dropped without a log entry. All five
						// branches pass the same arguments and differ only in which readings reach
						// them.
						if (Constants.currentSBM67User.getUuid() == 99) {
							insertRecords(
									date,
									time,
									"",
									measurement.getSystolic(),
									measurement.getDiastolic(),
									measurement.getPulse(),
									measurement.isRestingIndicator(),measurement.isHeartRhythmDisorder(),
									Enumeration.HealthCoachDeviceId.SBM67
											.getValue());
						} else if (user1ProfileExists
								&& measurement.getUserOnMemory() == 0) {
							insertRecords(
									date,
									time,
									"",
									measurement.getSystolic(),
									measurement.getDiastolic(),
									measurement.getPulse(),
									measurement.isRestingIndicator(),measurement.isHeartRhythmDisorder(),
									Enumeration.HealthCoachDeviceId.SBM67
											.getValue());
						} else if (user2ProfileExists
								&& measurement.getUserOnMemory() == 1) {
							insertRecords(
									date,
									time,
									"",
									measurement.getSystolic(),
									measurement.getDiastolic(),
									measurement.getPulse(),
									measurement.isRestingIndicator(),measurement.isHeartRhythmDisorder(),
									Enumeration.HealthCoachDeviceId.SBM67
											.getValue());
						} else if (user3ProfileExists
								&& measurement.getUserOnMemory() == 2) {
							insertRecords(
									date,
									time,
									"",
									measurement.getSystolic(),
									measurement.getDiastolic(),
									measurement.getPulse(),
									measurement.isRestingIndicator(),measurement.isHeartRhythmDisorder(),
									Enumeration.HealthCoachDeviceId.SBM67
											.getValue());
						} else if (user4ProfileExists
								&& measurement.getUserOnMemory() == 3) {
							insertRecords(
									date,
									time,
									"",
									measurement.getSystolic(),
									measurement.getDiastolic(),
									measurement.getPulse(),
									measurement.isRestingIndicator(),measurement.isHeartRhythmDisorder(),
									Enumeration.HealthCoachDeviceId.SBM67
											.getValue());
						}

					} else {
						// Only logged; the reading is not counted in any static counter.
						log.debug(TAG + " insertSBM67BloodPressureMeasurements duplicate measurement date time: "+ measurement.getMeasurementDate());
					}

				}
			}
			log.info("BloodPressue DataTransfer : SBM67 : Measurements stored into database.");
			log.info("BloodPressue DataTransfer : SBM67 : Stored measurements :"+totalBloodPressureInsertedRecords);
			Log.d(TAG,"BloodPressue DataTransfer : SBM67 : Stored measurements :"+totalBloodPressureInsertedRecords);

			if (bloodPressureMeasurements.size() > 0) {
				log.info("BloodPressue DataTransfer : SBM67 : Updating average tables.");
				log.info("BloodPressue DataTransfer : SBM67 : Average tables updated.");
			}
		} catch (Exception e) {
			// Any exception ends the loop, but rows already inserted stay in the database and the
			// counters keep the partial totals.
			Log.e(TAG, "insertSBM67BloodPressureMeasurements()", e);
			log.error("insertSBM67BloodPressureMeasurements() - ", e);
		}
	}

	/**
	 * Follows the same flow as the method above, but the current user's uuid itself picks the
	 * slot, and duplicates found by the second check are skipped without logging.
	 */
	public void insertSBM37BloodPressureMeasurements(
			ArrayList<BloodPressureMeasurement> bloodPressureMeasurements) {

		totalBloodPressureRecords = bloodPressureMeasurements.size();

		try {
			
			log.info("BloodPressue DataTransfer : SBM37 : Checking duplicate records.");
			bloodPressureMeasurements = removeDuplicates(bloodPressureMeasurements);
			
			log.info("BloodPressue DataTransfer : SBM37 : Duplicate check complete.");
			log.info("BloodPressue DataTransfer : SBM37 : Transfered measurements :"+totalBloodPressureRecords);
			totalBloodPressureDuplicateRecords = (totalBloodPressureRecords - bloodPressureMeasurements
					.size());
			log.info("BloodPressue DataTransfer : SBM37 : Duplicate measurements :"+totalBloodPressureDuplicateRecords);
			log.info("BloodPressue DataTransfer : SBM37 : New measurements :"+bloodPressureMeasurements.size());
			log.info("BloodPressue DataTransfer : SBM37 : Storing measurements in database.");
			
			{

				for (BloodPressureMeasurement measurement : bloodPressureMeasurements) {
					boolean duplicate = checkForDuplicates(measurement);
					if (!duplicate) {
						Date measureDate = measurement.getMeasurementDate();
						String date = Constants
								.getDateFormatting(
										measureDate,
										com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
												.getDF_MDYHMA_SLASH(), false);
						String time = Constants
								.getDateFormatting(
										measureDate,
										com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
												.getTF_hhmm_a(), false);

						// uuid 1 keeps slot 0 and uuid 2 keeps slot 1; any uuid other than 1, 2 or
						// 3 stores nothing.
						if (Constants.currentSBM37User.getUuid() == 1
								&& measurement.getUserOnMemory() == 0) {
							insertRecords(
									date,
									time,
									"",
									measurement.getSystolic(),
									measurement.getDiastolic(),
									measurement.getPulse(),
									measurement.isRestingIndicator(),measurement.isHeartRhythmDisorder(),
									Enumeration.HealthCoachDeviceId.SBM37
											.getValue());
						} else if (Constants.currentSBM37User.getUuid() == 2
								&& measurement.getUserOnMemory() == 1) {
							insertRecords(
									date,
									time,
									"",
									measurement.getSystolic(),
									measurement.getDiastolic(),
									measurement.getPulse(),
									measurement.isRestingIndicator(),measurement.isHeartRhythmDisorder(),
									Enumeration.HealthCoachDeviceId.SBM37
											.getValue());
						} else if (Constants.currentSBM37User.getUuid() == 3) {
							insertRecords(
									date,
									time,
									"",
									measurement.getSystolic(),
									measurement.getDiastolic(),
									measurement.getPulse(),
									measurement.isRestingIndicator(),measurement.isHeartRhythmDisorder(),
									Enumeration.HealthCoachDeviceId.SBM37
											.getValue());
						}

					}

				}
			}
			log.info("BloodPressue DataTransfer : SBM37 : Measurements stored into database.");
			log.info("BloodPressue DataTransfer : SBM37 : Stored measurements :"+totalBloodPressureInsertedRecords);
			Log.d(TAG,"BloodPressue DataTransfer : SBM37 : Stored measurements :"+totalBloodPressureInsertedRecords);

			if (bloodPressureMeasurements.size() > 0) {
				log.info("BloodPressue DataTransfer : SBM37 : Updating average tables.");
				log.info("BloodPressue DataTransfer : SBM37 : Average tables updated.");
			}
		} catch (Exception e) {
			Log.e(TAG, "insertSBM37BloodPressureMeasurements()", e);
			log.error("insertSBM37BloodPressureMeasurements() - ", e);
		}
	}

	/**
	 * Same flow and user mapping as the method above, using its own current user and device id.
	 */
	public void insertSBC53BloodPressureMeasurements(
			ArrayList<BloodPressureMeasurement> bloodPressureMeasurements) {

		totalBloodPressureRecords = bloodPressureMeasurements.size();

		try {
			
			log.info("BloodPressue DataTransfer : SBC53 : Checking duplicate records.");
			bloodPressureMeasurements = removeDuplicates(bloodPressureMeasurements);
			
			log.info("BloodPressue DataTransfer : SBC53 : Duplicate check complete.");
			log.info("BloodPressue DataTransfer : SBC53 : Transfered measurements :"+totalBloodPressureRecords);
			totalBloodPressureDuplicateRecords = (totalBloodPressureRecords - bloodPressureMeasurements
					.size());
			log.info("BloodPressue DataTransfer : SBC53 : Duplicate measurements :"+totalBloodPressureDuplicateRecords);
			log.info("BloodPressue DataTransfer : SBC53 : New measurements :"+bloodPressureMeasurements.size());
			log.info("BloodPressue DataTransfer : SBC53 : Storing measurements in database.");
			
			{

				for (BloodPressureMeasurement measurement : bloodPressureMeasurements) {
					boolean duplicate = checkForDuplicates(measurement);
					if (!duplicate) {
						Date measureDate = measurement.getMeasurementDate();
						String date = Constants
								.getDateFormatting(
										measureDate,
										com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
												.getDF_MDYHMA_SLASH(), false);
						String time = Constants
								.getDateFormatting(
										measureDate,
										com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
												.getTF_hhmm_a(), false);

						// uuid 1 keeps slot 0, uuid 2 keeps slot 1, and uuid 3 (next branch) keeps
						// all slots.
						if (Constants.currentSBC53User
								.getUuid() == 1
								&& measurement.getUserOnMemory() == 0) {
							insertRecords(
									date,
									time,
									"",
									measurement.getSystolic(),
									measurement.getDiastolic(),
									measurement.getPulse(),
									measurement.isRestingIndicator(),measurement.isHeartRhythmDisorder(),
									Enumeration.HealthCoachDeviceId.SBC53
											.getValue());
						} else if (Constants.currentSBC53User
								.getUuid() == 2
								&& measurement.getUserOnMemory() == 1) {
							insertRecords(
									date,
									time,
									"",
									measurement.getSystolic(),
									measurement.getDiastolic(),
									measurement.getPulse(),
									measurement.isRestingIndicator(),measurement.isHeartRhythmDisorder(),
									Enumeration.HealthCoachDeviceId.SBC53
											.getValue());
						} else if (Constants.currentSBC53User
								.getUuid() == 3) {
							insertRecords(
									date,
									time,
									"",
									measurement.getSystolic(),
									measurement.getDiastolic(),
									measurement.getPulse(),
									measurement.isRestingIndicator(),measurement.isHeartRhythmDisorder(),
									Enumeration.HealthCoachDeviceId.SBC53
											.getValue());
						}

					}

				}
			}
			log.info("BloodPressue DataTransfer : SBC53 : Measurements stored into database.");
			log.info("BloodPressue DataTransfer : SBC53 : Stored measurements :"+totalBloodPressureInsertedRecords);
			Log.d(TAG,"BloodPressue DataTransfer : SBC53 : Stored measurements :"+totalBloodPressureInsertedRecords);
			if (bloodPressureMeasurements.size() > 0) {
				log.info("BloodPressue DataTransfer : SBC53 : Updating average tables.");
				log.info("BloodPressue DataTransfer : SBC53 : Average tables updated.");
			}
		} catch (Exception e) {
			Log.e(TAG, "insertSBC53BloodPressureMeasurements()", e);
			log.error("insertSBC53BloodPressureMeasurements() - ", e);
		}
	}

	/**
	 * Returns the id that db.insert gives for the new row. If an exception is caught before that
	 * assignment, the value returned is still the earlier maximum MeasurementID. The shown callers
	 * ignore the result.
	 */
	private int insertRecords(String strRecordDate, String strRecordTime,
			String comment, int systolicValue, int diastolicValue,
			int pulseValue, boolean restingIndicator,boolean heartRhythmDisorder, int deviceId) throws ParseException {
		int recordId = 0;
		SQLiteDatabase db = DatabaseManager.getInstance()
				.openDatabase();
		// getDeviceDurationId opens and closes the database itself, nested inside the handle
		// opened just above, which the finally block closes last.
		int deviceClassDuration = getDeviceDurationId(strRecordTime);
		Boolean DEFAULTFALSE = false;

		// The highest id before this insert feeds the Source tag, so the tag carries the previous
		// maximum rather than the new row's id. Example: with a maximum of 41, the tag ends in
		// Utility.getRecordNumber(41).
		Cursor numberOfRecords = db
				.rawQuery("select max(MeasurementID) from Measurements", null);
		if (numberOfRecords != null) {
			numberOfRecords.moveToFirst();
			recordId = numberOfRecords.getInt(0);
		}
		numberOfRecords.close();
		// Built from the app type and version, the device id, the literal MEA and the record
		// number, with no separators.
		String source = Constants.APP_TYPE_AND_VERSION
				+ Constants.APP_DEVICE_ID + "MEA"
				+ Utility.getRecordNumber(recordId);

		Log.i("BlutDruckUpdatedata", "Source :: " + source);
		try {
			ContentValues bloodPressureValues = new ContentValues();
			// Re-joins the two strings from the caller and parses them back into one Date, which
			// is then written to both measurement columns below.
			Date formattedDate = Constants
					.getDateStringToDateFormationParse(
							(strRecordDate + " " + strRecordTime),
							com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
									.getDF_MDYHMA_SLASH(), DEFAULTFALSE);
			String CurrentDateTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
					.getDfymdhmsDash().format(formattedDate);

			// CreatedDate and GlobalTime come from the current clock, not from the reading.
			Date createdDate = new Date();
			String createdFDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
					.getDfymdhmsDash().format(createdDate);

			// Formatted with the flag set to true, whereas the measurement fields in this class
			// pass false.
			String strGlobalTime = Constants.getDateFormatting(new Date(),
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
							.getDF_MDYHMA_SLASH(), true);
			bloodPressureValues.put("UserId", Constants.USER_ID);
			// MeasurementDate holds only the day and MeasurementTime the full date and time. These
			// are the columns the duplicate queries match with the same two patterns, so changing
			// a format here stops those queries from finding rows stored this way.
			bloodPressureValues
					.put("MeasurementDate",
							com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
									.getDfymdDash().format(formattedDate));
			bloodPressureValues
					.put("MeasurementTime",
							com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
									.getDfymdhmsDash().format(formattedDate));
			bloodPressureValues.put("Systolic", systolicValue);
			bloodPressureValues.put("Diastolic", diastolicValue);
			bloodPressureValues.put("Pulse", pulseValue);
			bloodPressureValues.put("Comment", comment);
			bloodPressureValues.put("IsAddedManually", DEFAULTFALSE);
			bloodPressureValues.put("IsUpdatedManually", DEFAULTFALSE);
			bloodPressureValues.put("DeviceId", deviceId);
			bloodPressureValues.put("CreatedDate", createdFDate);

			// Diastolic plus one third of the pulse pressure, truncated by the int cast. Example:
			// 120/80 gives 80 + 40/3 = 93.33, stored as 93.
			double MAD = (diastolicValue + (systolicValue - diastolicValue)
					* (1.0 / 3.0));
			bloodPressureValues.put("MAD", (int) MAD);
			bloodPressureValues.put("GlobalTime", strGlobalTime);
			bloodPressureValues.put("IsDeleted", DEFAULTFALSE);
			bloodPressureValues.put("IsNewRecord", true);
			bloodPressureValues.put("HeartRhythmDisorder",
					heartRhythmDisorder); 
			bloodPressureValues.put("RestingIndicator", restingIndicator);
			bloodPressureValues.put("IncludeInGraph", true);
			bloodPressureValues.put("DeviceClassDurationSettingId",
					deviceClassDuration);
			bloodPressureValues.put("Source", source);
			// The counter and the sync queue entry below are reached only when nothing above
			// threw.
			recordId = (int) db.insert("Measurements", null,
					bloodPressureValues);
			
			totalBloodPressureInsertedRecords++;
			// Reads the new row back by the id just returned so the whole stored record is what
			// gets queued.
			manageHistory(recordId);

		} catch (Exception e) {
			Log.e(TAG, "insertRecords()", e);
			log.error("insertRecords() - ", e);
		} finally {
			// Runs even when the insert failed, matching the openDatabase call at the top of the
			// method.
			DatabaseManager.getInstance().closeDatabase();
		}
		return recordId;
	}

	/**
	 * Returns early only when IS_CLOUD is false and IS_GUEST is true; in every other combination
	 * the row is read back, turned into JSON with Utility.getJSONString, and added to
	 * SynchronizationQueue with the user id and table name.
	 */
	private void manageHistory(int id) {
		if (!Constants.IS_CLOUD && Constants.IS_GUEST)
			return;
		SQLiteDatabase db = DatabaseManager.getInstance()
				.openDatabase();
		Cursor cursor = db
				.rawQuery(
						"Select * from Measurements Where IsDeleted=0 AND MeasurementID="
								+ id, null);
		String jsonString = Utility.getJSONString(mContext, cursor);
		ContentValues cv = new ContentValues();
		cv.put("UserId", Constants.USER_ID);
		cv.put("TableName", "Measurements");
		cv.put("RecordData", jsonString);
		db.insert("SynchronizationQueue", null, cv);
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Returns the id of the first Morning or Evening setting for the current user and
	 * DeviceClassId 1 whose hour range holds the reading's hour, or 0 if none does.
	 */
	private int getDeviceDurationId(String strRecordTime) throws ParseException {
		SQLiteDatabase db = DatabaseManager.getInstance()
				.openDatabase();
		String formatterTF = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
				.getTF_hhmm_a();
		Boolean DEFAULTFALSE = false;
		Date dateRecordTime = Constants
				.getDateStringToDateFormationParse(strRecordTime, formatterTF,
						DEFAULTFALSE);
		String nowTime = Constants
				.getDateFormatting(
						dateRecordTime,
						com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
								.getTF_hhmmss(), DEFAULTFALSE);
		// Only the hour field is used, so minutes never affect which setting matches.
		String timeNow[] = nowTime.split(":");
		int hoursNow = Integer.parseInt(timeNow[0]);
		Cursor cursor = db.query("DeviceClassDurationSettings", new String[] {
				"StartTime", "EndTime", "DeviceClassDurationSettingId",
				"Duration" }, "UserId=? and DeviceClassId=? AND IsDeleted=0",
				new String[] { "" + Constants.USER_ID, "1" },
				null, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String duration = cursor.getString(cursor
						.getColumnIndex("Duration"));
				// Rows with any other Duration value are passed over without checking their times.
				if (duration.equals("Morning") || duration.equals("Evening")) {

					String startTime = cursor.getString(cursor
							.getColumnIndex("StartTime"));
					String endTime = cursor.getString(cursor
							.getColumnIndex("EndTime"));
					String formatterYMDTHMS = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
							.getDF_YMDTHMSS_DASH();
					// The start time is parsed with the flag true and the end time with false, so
					// the two ends go through different conversions before their hours are
					// compared.
					Date dateStartTime = Constants
							.getDateStringToDateFormationParse(startTime,
									formatterYMDTHMS, true);
					Date dateEndTime = Constants
							.getDateStringToDateFormationParse(endTime,
									formatterYMDTHMS, DEFAULTFALSE);
					String startTimeLocal = Constants
							.getDateFormatting(
									dateStartTime,
									com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
											.getTF_hhmmss(), DEFAULTFALSE);
					String endTimeLocal = Constants
							.getDateFormatting(
									dateEndTime,
									com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
											.getTF_hhmmss(), DEFAULTFALSE);
					String timesStartLocal[] = startTimeLocal.split(":");
					String timesEndLocal[] = endTimeLocal.split(":");
					int hoursStart = Integer.parseInt(timesStartLocal[0]);
					int hoursEnd = Integer.parseInt(timesEndLocal[0]);
					// Inclusive on both ends and by hour only. Example: with a range starting at
					// 06:xx and ending at 10:xx, a reading at 10:59 matches because hour 10 is not
					// above 10. A range whose end hour is below its start hour, such as 20 to 2,
					// matches no hour.
					if ((hoursNow >= hoursStart) && (hoursNow <= hoursEnd)) {
						int duration_id = cursor.getInt(cursor
								.getColumnIndex("DeviceClassDurationSettingId"));
						// The early return closes the cursor and database itself because the
						// cleanup after the loop is skipped.
						cursor.close();
						DatabaseManager.getInstance().closeDatabase();
						return duration_id;
					}
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();

		return 0;
	}

	/**
	 * Returns a new list holding only the measurements with no non-deleted row matching the same
	 * user, date, timestamp to the minute, systolic, diastolic and pulse. The input order is preserved. If
	 * an exception occurs, only the measurements checked before it are returned, so the rest are
	 * treated as duplicates and skipped.
	 */
	public ArrayList<BloodPressureMeasurement> removeDuplicates(
			ArrayList<BloodPressureMeasurement> bloodPressureMeasurements) {

		ArrayList<BloodPressureMeasurement> bloodPressureMeasurementsToSave = new ArrayList<BloodPressureMeasurement>();

		SQLiteDatabase db = DatabaseManager.getInstance()
				.openDatabase();
		try {

			for (BloodPressureMeasurement measurement : bloodPressureMeasurements) {

				Date measureDate = measurement.getMeasurementDate();

				String dateString = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
						.getDfymdDash().format(measureDate);
				String dateTimeString = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
						.getDfymdhmsDash().format(new Date(measureDate.getTime() / 60000L * 60000L));

				StringBuilder q = new StringBuilder();
				q.append("UserId=" + Constants.USER_ID
						+ " AND MeasurementDate='" + dateString + "'");
				q.append(" AND MeasurementTime='" + dateTimeString + "'");
				q.append(" AND Systolic=" + measurement.getSystolic());
				q.append(" AND Diastolic=" + measurement.getDiastolic());
				q.append(" AND Pulse=" + measurement.getPulse());
				q.append(" AND" + " IsDeleted=" + "0");
				// The empty column list means only the row count is used, which decides whether
				// the reading exists.
				Cursor cursor = db.query("Measurements", new String[] {}, q
						.toString(), null, null, null, null);
				boolean exist = false;
				if (cursor != null && cursor.getCount() > 0) {
					exist = true;
				}
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}

				if (!exist) {
					bloodPressureMeasurementsToSave.add(measurement);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "removeDuplicates", e);
			log.error("removeDuplicates - ", e);
		} finally {
			// Closes only if the handle is still open, balancing the openDatabase call before the
			// try.
			if (db != null && db.isOpen()) {

				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return bloodPressureMeasurementsToSave;
	}
	
	/**
	 * Runs the same user, day, minute-truncated time, systolic, diastolic, pulse and IsDeleted
	 * match as removeDuplicates, but for one reading. If an exception is caught, it returns false,
	 * so the reading goes on to be inserted.
	 */
	private boolean checkForDuplicates(BloodPressureMeasurement bloodPressureMeasurement) {
		boolean measurementFound = false;
		SQLiteDatabase db = DatabaseManager.getInstance()
				.openDatabase();
		try {
			Date measureDate = bloodPressureMeasurement.getMeasurementDate();

			String dateString = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
					.getDfymdDash().format(measureDate);
			String dateTimeString = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
					.getDfymdhmsDash().format(new Date(measureDate.getTime() / 60000L * 60000L));
			StringBuilder q = new StringBuilder();
			q.append("UserId="
							+ Constants.USER_ID
							+ " AND MeasurementDate='" + dateString + "'");
			q.append(" AND MeasurementTime='"+dateTimeString+"'");
			q.append(" AND Systolic=" + bloodPressureMeasurement.getSystolic());
			q.append(" AND Diastolic=" + bloodPressureMeasurement.getDiastolic());
			q.append(" AND Pulse=" + bloodPressureMeasurement.getPulse());
			q.append(" AND" + " IsDeleted="
							+ "0");
			Cursor cursor = db.query("Measurements", new String[] {}, q.toString(), null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				measurementFound = true;
			}
			if(cursor!=null && !cursor.isClosed()){
				cursor.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "removeDuplicates", e);
			log.error("removeDuplicates - ", e);
		} finally {
			if (db != null && db.isOpen()) {

				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return measurementFound;
	
	}

}
