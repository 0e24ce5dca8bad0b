package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.obbetia.connect.healthmanager.core.json.SleepAverage;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SleepDataHelper {


	private Context context;
	private final Logger log = LoggerFactory.getLogger(SleepDataHelper.class);
	private double maxValue;
	private String referenceDate;
	private double minValue;
	

	/**
	 * Method to manage MeasurementMedicationRef history data in SynchronizationQueue table
	 * 
	 * @param measurementMedicationId
	 */
	public void manageMedicationRefHistory(int measurementMedicationId) {
		// Skips queueing only for a guest user who is not using the cloud; every other combination
		// writes to SynchronizationQueue.
		if (!Constants.IS_CLOUD && Constants.IS_GUEST)
			return;

		SQLiteDatabase mDatabase = DatabaseManager.getInstance()
				.openDatabase();

		Cursor medicationReferenceForSync = mDatabase
				.rawQuery(
						"Select * from MeasurementMedicationRef Where MeasurementMedicationId="
								+ measurementMedicationId, null);

		String txtJsonMedicationRef = CommonDataHelper.getJSONString(
				context, medicationReferenceForSync);
		// Renames the column key in the serialized record so the sync payload uses BPMeasurementId
		// instead of MeasurementID.
		txtJsonMedicationRef = txtJsonMedicationRef.replaceAll(
				"MeasurementID",
				"BPMeasurementId");

		// Only the first reference row is used for the source lookups; with no row, moveToFirst
		// fails and the getInt calls throw.
		medicationReferenceForSync.moveToFirst();
		int medicationId = medicationReferenceForSync
				.getInt(medicationReferenceForSync
						.getColumnIndex("MedicationId"));

		String queryForSleepSource = "Select Source from SleepMaster Where SleepMasterId="
				+ medicationReferenceForSync.getInt(medicationReferenceForSync
						.getColumnIndex("SleepMasterId"));

		// Both values needed from this cursor are read before closing it, since the sleep source
		// query is built from SleepMasterId.
		medicationReferenceForSync.close();

		Cursor sleepSource = mDatabase.rawQuery(queryForSleepSource, null);

		sleepSource.moveToFirst();

		// Drops the closing brace of the JSON text and appends a comma so another field can be
		// added; this assumes the string ends with exactly one trailing character to remove.
		txtJsonMedicationRef = txtJsonMedicationRef.substring(0,
				txtJsonMedicationRef.length() - 1) + ",";
		// The added keys and value are wrapped in escaped quotes to match the escaped form of the
		// JSON text produced by getJSONString.
		txtJsonMedicationRef += "\\\"SleepMasterRecordSource\\\":\\\""
				+ sleepSource.getString(sleepSource
						.getColumnIndex("Source"))
				+ "\\\"}";

		String queryForMedicationSource = "Select Source from Medication Where MedicationId=" + medicationId;

		sleepSource.close();
		Cursor medicationSource = mDatabase.rawQuery(
				queryForMedicationSource, null);
		medicationSource.moveToFirst();

		// Repeats the brace-strip-and-append step, so this must run after the
		// SleepMasterRecordSource field has been closed with its brace.
		txtJsonMedicationRef = txtJsonMedicationRef.substring(0,
				txtJsonMedicationRef.length() - 1) + ",";
		txtJsonMedicationRef += "\\\"MedicationRecordSource\\\":\\\""
				+ medicationSource
						.getString(medicationSource
								.getColumnIndex("Source"))
				+ "\\\"}";

		ContentValues sleepMedicationHistoryValues = new ContentValues();
		sleepMedicationHistoryValues.put(
				"UserId",
				Integer.valueOf(Constants.USER_ID));
		sleepMedicationHistoryValues.put(
				"TableName",
				"MeasurementMedicationRef");
		sleepMedicationHistoryValues.put(
				"RecordData",
				txtJsonMedicationRef);

		mDatabase.insert("SynchronizationQueue", null,
				sleepMedicationHistoryValues);

		medicationSource.close();
		
		// This method has no try/finally, so an exception before this line leaves the opened
		// database reference unreleased.
		DatabaseManager.getInstance().closeDatabase();
	}


	/**
	 * Method to select SleepEntry initial values data for graph by UserId
	 * 
	 * @param userId
	 * @param timeModeViewId
	 * @param viewTypeID2
	 */
	public void selectSleepInitialValuesByUserId(int userId, int timeModeViewId, int viewTypeID2) {
		SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
		try {
			// timeModeViewId selects the source table and date expression; values outside -1..3
			// fall through to SleepMaster with minDate left empty.
			String strQuery = null;
			String minDate = "";
			String sqlQuery = "";

			// 0 and -1 read the single entries, 1 the weekly, 2 the monthly and 3 the yearly averages
			if (timeModeViewId == 0
					|| timeModeViewId == -1) {
				minDate = "date(Min(Date))";
				sqlQuery = " where UserId = ? AND ifnull(IsDeleted,0) = 0 Group By UserId having Date is not null";
			} else {
				sqlQuery = " where UserId = ? Group By UserId having Date is not null";
			}
			if (timeModeViewId == 1) {
				strQuery = "SleepWeeklyAverages";
				minDate = "Min(WeekStartDate)";
			} else {
				strQuery = "SleepMaster";
			}
			if (timeModeViewId == 2) {
				strQuery = "SleepMonthlyAverages";
				// Builds a YYYY-MM-01 date from Year and Month; padding '00' || Month and keeping
				// the last two characters turns month 3 into '03'.
				minDate = "Min(date(Year || '-' || substr('00' || Month, -2, 2) || '-01'))";
			}
			if (timeModeViewId == 3) {
				strQuery = "SleepYearlyAverages";
				minDate = "Min(date(YEAR || '-01-01'))";
			}
			if (timeModeViewId != 0
					&& timeModeViewId != -1) {
				sqlQuery = " where UserId = ? Group By UserId having Date is not null";
			}

			// SQLite's multi-argument Max/Min pick the largest and smallest of the three
			// per-column aggregates, giving one range across all sleep phases.
			Cursor sleepdata = mDatabase.rawQuery("Select "
					+ minDate
					+ " AS Date, "
					+ "Max(Max(DeepSleep), Max(LightSleep), Max(Awake)) MaxValue, "
					+ "Min(Min(DeepSleep), Min(LightSleep), Min(Awake)) MinValue From " + strQuery + sqlQuery,
					new String[] { String.valueOf(userId) });

			if (sleepdata != null && sleepdata.getCount() > 0) {
				// Grouping by UserId yields at most one row, so the loop sets the fields from that
				// single row; with no rows the previous values stay unchanged.
				while (sleepdata.moveToNext()) {
					referenceDate = sleepdata.getString(sleepdata
							.getColumnIndex(sleepdata.getColumnName(0)));
					maxValue = sleepdata.getInt(sleepdata
							.getColumnIndex(sleepdata.getColumnName(1)));
					minValue = sleepdata.getInt(sleepdata
							.getColumnIndex(sleepdata.getColumnName(2)));
				}
			}
			sleepdata.close();
		} catch (Exception e) {
			log.error("selectSleepInitialValuesByUserId() - " + e);
		} finally {
			if (mDatabase != null && mDatabase.isOpen())
				DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Method to select SleepEntry measurements data for portrait graph by UserId
	 * 
	 * @param int userId
	 * @return ArrayList<SleepMeasurements>
	 */
	public ArrayList<SleepMeasurements> selectSleepMeasurementsForPortraitGraphByUserId(int userId) {
		ArrayList<SleepMeasurements> snedataArray = null;
		SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
		try {
			String[] columns = {
					"Date",
					"DeepSleep",
					"LightSleep",
					"Awake"
			};
			String whereClause = "UserId=? AND ifNull(IncludeInGraph,0) = 1 AND ifnull(IsDeleted,0) = 0";
			// Filters on Constants.USER_ID, not the userId parameter, so the argument has no
			// effect on which rows are read.
			Cursor sleepdata = mDatabase.query("SleepMaster", columns, whereClause,
					new String[]{String.valueOf(Constants.USER_ID)}, null, null, "date(Date) DESC", "7");

			snedataArray = new ArrayList<SleepMeasurements>();
			if (sleepdata != null) {
				if (sleepdata.getCount() > 0) {
					// The query returns the newest 7 rows descending; walking from last to first
					// builds the list in ascending date order for the graph.
					sleepdata.moveToLast();
					while (!sleepdata.isBeforeFirst()) {
						SleepMeasurements sleepEntryMeasurements = new SleepMeasurements();

						sleepEntryMeasurements.setDate(sleepdata.getString(sleepdata.getColumnIndex(columns[0])));
						sleepEntryMeasurements.setDeepSleep(sleepdata.getInt(sleepdata.getColumnIndex(columns[1])));
						sleepEntryMeasurements.setLightSleep(sleepdata.getInt(sleepdata.getColumnIndex(columns[2])));
						sleepEntryMeasurements.setAwake(sleepdata.getInt(sleepdata.getColumnIndex(columns[3])));

						snedataArray.add(sleepEntryMeasurements);

						sleepdata.moveToPrevious();
					}
				}
			}
			sleepdata.close();
		} catch (Exception e) {
			log.error("selectSleepMeasurementsForPortraitGraphByUserId() - " + e);
		} finally {
			if (mDatabase != null && mDatabase.isOpen())
				DatabaseManager.getInstance().closeDatabase();
		}
		return snedataArray;
	}

	/**
	 * Method to select SleepEntry measurements data for landscape graph by UserId
	 * 
	 * @param int userId
	 * @return ArrayList<SleepAverage>
	 */
	public ArrayList<SleepAverage> selectSleepMeasurementsForLandscapeGraphByUserId(int userId,
																				   int timeModeViewId, int viewTypeID2,
																				   Date selectedDate) {

		ArrayList<SleepAverage> snedataArray = null;
		SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
		try {
			String strQuery = null;
			String[] columns = new String[0];
			String whereClause = "";
			String dateWhereClause = "";
			// This local referenceDate shadows the field; it is the selected date formatted as
			// year-month-day and is inlined into the Datediff expressions.
			String referenceDate = Constants.getDateFormatting(
					selectedDate,
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH(),
					false);

			if (timeModeViewId == 0
					|| timeModeViewId == -1) {
				strQuery = "SleepMaster";
				columns = new String[] {
						"date(Date)",
						"(strfTime('%%s',date(Date)) - strfTime('%%s','"+referenceDate+"'))/(24*60*60) Datediff",
						"DeepSleep",
						"LightSleep",
						"Awake"
				};
				// Limits results to entries from the start of the year three years before the
				// current year onward.
				dateWhereClause = " AND Date >= (SELECT date('now', 'start of year', '-3 year'))";

				whereClause = "UserId=? AND ifnull(IsDeleted,0) = 0";
			}

			if (timeModeViewId == 1) {
				strQuery = "SleepWeeklyAverages";
				columns = new String[] {
						"date(WeekStartDate) as Date",
						"(strfTime('%%s',WeekStartDate) - strfTime('%%s','"+referenceDate+"'))/(7*24*60*60) Datediff",
						"DeepSleep",
						"LightSleep",
						"Awake"
				};
				dateWhereClause = " AND WeekStartDate >= (SELECT date('now', 'start of year', '-3 year'))";

				whereClause = "UserId=?";
			}
			if (timeModeViewId == 2) {
				strQuery = "SleepMonthlyAverages";
				columns = new String[] {
						"date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date",
						"((Year * 12) + Month) - (strftime( '%%Y', '"+referenceDate+"') * 12 + strftime('%%m','"+referenceDate+"')) DateDiff",
						"DeepSleep",
						"LightSleep",
						"Awake"
				};
				dateWhereClause = " AND date(Year || '-' || substr('00' || Month, -2, 2) || '-01') >= (SELECT date('now', 'start of year', '-3 year'))";
				whereClause = "UserId=?";
			}
			if (timeModeViewId == 3) {
				strQuery = "SleepYearlyAverages";
				columns = new String[] {
						"date(YEAR || '-01-01') as Date",
						"Year - strfTime('%%Y','"+referenceDate+"') Datediff",
						"DeepSleep",
						"LightSleep",
						"Awake"
				};

				dateWhereClause = " AND date(YEAR || '-01-01') >= (SELECT date('now', 'start of year', '-3 year'))";
				whereClause = "UserId=?";
			}
			// For timeModeViewId outside 0..3, strQuery stays null and columns empty, so the query
			// throws and is only logged.
			whereClause += dateWhereClause;

			Cursor sleepdata = mDatabase.query(strQuery, columns, whereClause,
					new String[] { String.valueOf(userId) }, null, null, "date(Date) DESC");

			snedataArray = new ArrayList<SleepAverage>();
			if (sleepdata != null) {
				if (sleepdata.getCount() > 0) {
					while (sleepdata.moveToNext()) {
						SleepAverage sleepAverage = new SleepAverage();
						// Columns are read by position, so each column list must keep the order
						// date, Datediff, DeepSleep, LightSleep, Awake.
						sleepAverage.setDate(sleepdata.getString(0));
						sleepAverage.setDiffFromStartDate(sleepdata.getInt(1));
						sleepAverage.setDeepSleep(sleepdata.getInt(2));
						sleepAverage.setLightSleep(sleepdata.getInt(3));
						sleepAverage.setAwake(sleepdata.getInt(4));

						snedataArray.add(sleepAverage);
					}
				}
			}
			sleepdata.close();
		} catch (Exception e) {
			log.error("selectSleepMeasurementsForLandscapeGraphByUserId() - " + e);
		} finally {
			if (mDatabase != null && mDatabase.isOpen())
				DatabaseManager.getInstance().closeDatabase();
		}
		return snedataArray;
	}

	/**
	 * Method to return the number of measurements to transfer, based on the date of the last transferred measurement
	 * 
	 * @param userId
	 * @param deepSleepValue value returned when no such measurement exists
	 * @return
	 */
	public int selectLastSleepMeasurementsFordataTransferByUserId(int userId,
			int deepSleepValue) {
		SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
		try {
			String[] columns = { "Date" };
			final String whereClause = "UserId=? AND ifNull(IncludeInGraph,0)" +
					" = 1 AND ifnull(IsDeleted,0) = 0" +
					" AND DeviceId > 0" +
					" AND ifnull(IsAddedManually,0) = 0";
			Cursor sleepdata = mDatabase.query("SleepMaster", columns, whereClause,
					new String[]{String.valueOf(userId)}, null, null, "date(Date) DESC", "1");

			Calendar tempCalendar = Calendar.getInstance();
			tempCalendar.setTime(new Date());
			// Midnight today is the end point, so the day count does not depend on the current
			// time of day.
			tempCalendar.set(Calendar.HOUR_OF_DAY, 0);
			tempCalendar.set(Calendar.MINUTE, 0);
			tempCalendar.set(Calendar.SECOND, 0);

			if (sleepdata != null && sleepdata.getCount() > 0) {
				if (sleepdata.moveToFirst()) {
					SleepMeasurements sleepEntryMeasurements = new SleepMeasurements();
					
					sleepEntryMeasurements.setDate(sleepdata.getString(sleepdata.getColumnIndex(columns[0])));

					int daysInPeriod = GraphUtilities.getDaysBetweenTwoDates(
							Constants.getDateStringToDateFormationParse(sleepEntryMeasurements.getDate(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false),
							tempCalendar.getTime());
					// 144 measurements per day
					if (daysInPeriod == 0)
						deepSleepValue = (daysInPeriod+2) * 144;
					else
						deepSleepValue = (daysInPeriod+1) * 144;

				}
			}
			sleepdata.close();
		} catch (Exception e) {
			log.error("selectLastSleepMeasurementsFordataTransferByUserId() - " + e);
		} finally {
			if (mDatabase != null && mDatabase.isOpen())
				DatabaseManager.getInstance().closeDatabase();
		}  
		return deepSleepValue;
	}
	
	/**
	 * Method to return the number of measurements to transfer for Historical record data transfer,
	 * based on the date of the last transferred measurement
	 * 
	 * @param userId
	 * @param deepSleepValue value returned when no such measurement exists
	 * @return
	 */
	public int selectHCLastSleepMeasurementsFordataTransferByUserId(int userId,
			int deepSleepValue) {
		SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
		try {
			String[] columns = { "Date" };
			// Same calculation as the method above, limited to DeviceId 5 plus partially
			// transferred rows.
			final String whereClause = "UserId=? AND ifNull(IncludeInGraph,0)" +
					" = 1 AND ifnull(IsDeleted,0) = 0" +
					" AND DeviceId = 5" +
					" AND ifnull(IsAddedManually,0) = 0" +
					" OR ifnull(IsPartiallyTransferData,0) = 1";
			Cursor sleepdata = mDatabase.query("SleepMaster", columns, whereClause,
					new String[]{String.valueOf(userId)}, null, null, "date(Date) DESC", "1");

			Calendar tempCalendar = Calendar.getInstance();
			tempCalendar.setTime(new Date());
			tempCalendar.set(Calendar.HOUR_OF_DAY, 0);
			tempCalendar.set(Calendar.MINUTE, 0);
			tempCalendar.set(Calendar.SECOND, 0);

			if (sleepdata != null && sleepdata.getCount() > 0) {
				if (sleepdata.moveToFirst()) {
					SleepMeasurements sleepEntryMeasurements = new SleepMeasurements();
					
					sleepEntryMeasurements.setDate(sleepdata.getString(sleepdata.getColumnIndex(columns[0])));

					int daysInPeriod = GraphUtilities.getDaysBetweenTwoDates(
							Constants.getDateStringToDateFormationParse(sleepEntryMeasurements.getDate(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false),
							tempCalendar.getTime());
					// 144 measurements per day
					if (daysInPeriod == 0)
						deepSleepValue = (daysInPeriod+2) * 144;
					else
						deepSleepValue = (daysInPeriod+1) * 144;
				}
			}
			sleepdata.close();
		} catch (Exception e) {
			log.error("selectHCLastSleepMeasurementsFordataTransferByUserId() - " + e);
		} finally {
			if (mDatabase != null && mDatabase.isOpen())
				DatabaseManager.getInstance().closeDatabase();
		}
		return deepSleepValue;
	}

	/**
	 * Method to get SleepEntry last measurements by UserId
	 *
	 * @param int userId
	 * @return ArrayList<SleepMeasurements>
	 */
	public ArrayList<SleepMeasurements> selectLastSleepMeasurementForOverviewByUserId(int userId) {
		ArrayList<SleepMeasurements> sleepMeasurementsArrayList = null;
		SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
		try {
			Cursor cursor = null;
			Calendar calendarTemp = Calendar.getInstance();
			calendarTemp.setTime(new Date());
			// Setting HOUR_OF_DAY to -24 is lenient and rolls back to midnight of the previous
			// day, so the query keeps entries from yesterday and today.
			calendarTemp.set(Calendar.HOUR_OF_DAY, -24);
			calendarTemp.set(Calendar.MINUTE, 0);
			calendarTemp.set(Calendar.SECOND, 0);
			String strCreatedDateTime = Constants.getDateFormatting(
					calendarTemp.getTime(),
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(),
					false);
			
			// userId is formatted into the SQL here; the central locale keeps %d output as plain
			// digits.
			String query = String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(),
					"Select * From SleepMaster"
							+ " where UserId = %d"
							+ " And ifNull(IsDeleted, 0) = 0"
							+ " And date(Date) >= date("
							+ "'%s') order by Date desc limit 2",
					new Object[] { userId,
							strCreatedDateTime });
			
			String[] columns = new String[] {
					"SleepMasterId",
					"UserId",
					"Date",
					"TotalSleep",
					"DeepSleep",
					"LightSleep",
					"Awake",
					"GoalSleep",
					"Comment",
					"IncludeInGraph",
					"IsAddedManually",
					"IsUpdatedManually",
					"DeviceId",
					"CreatedDate",
					"UpdatedDate",
					"Revision",
					"DeletedDate",
					"IsDeleted",
					"GlobalTime",
					"Source",
					"UpdatedSource"
			};

			cursor = mDatabase.rawQuery(query, null);

			// The list stays null when no rows match, so callers must handle null as well as the
			// error case.
			if (cursor != null && cursor.getCount() > 0) {
				sleepMeasurementsArrayList = new ArrayList<>();
				while (cursor.moveToNext()) {
					SleepMeasurements sleepMeasurements = new SleepMeasurements();
					
					sleepMeasurements.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[0])));
					sleepMeasurements.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
					sleepMeasurements.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));

					sleepMeasurements.setTotalSleep(cursor.getInt(cursor.getColumnIndex(columns[3])));
					sleepMeasurements.setDeepSleep(cursor.getInt(cursor.getColumnIndex(columns[4])));
					sleepMeasurements.setLightSleep(cursor.getInt(cursor.getColumnIndex(columns[5])));

					sleepMeasurements.setAwake(cursor.getInt(cursor.getColumnIndex(columns[6])));
					sleepMeasurements.setGoalSleep(cursor.getInt(cursor.getColumnIndex(columns[7])));
					sleepMeasurements.setComment(cursor.getString(cursor.getColumnIndex(columns[8])));
					sleepMeasurements.setIncludeInGraph((cursor.getInt(cursor.getColumnIndex(columns[9])) == 1) ? true : false);

					sleepMeasurements.setIsAddedManually((cursor.getInt(cursor.getColumnIndex(columns[10])) == 1) ? true : false);
					sleepMeasurements.setIsUpdatedManually((cursor.getInt(cursor.getColumnIndex(columns[11])) == 1) ? true : false);
					sleepMeasurements.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[12])));

					// Nullable text columns are copied only when present, leaving the model's
					// defaults otherwise.
					if (cursor.getString(cursor.getColumnIndex(columns[13])) != null)
						sleepMeasurements.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[13])));

					if (cursor.getString(cursor.getColumnIndex(columns[14])) != null)
						sleepMeasurements.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[14])));

					sleepMeasurements.setRevision(cursor.getInt(cursor.getColumnIndex(columns[15])));

					if (cursor.getString(cursor.getColumnIndex(columns[16])) != null) {
						sleepMeasurements.setDeletedDate(cursor.getString(cursor
								.getColumnIndex(columns[16])));
					}

					sleepMeasurements.setIsDeleted((cursor.getInt(cursor.getColumnIndex(columns[17])) == 1) ? true : false);

					if (cursor.getString(cursor.getColumnIndex(columns[18])) != null)
						sleepMeasurements.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[18])));

					sleepMeasurements.setSource(cursor.getString(cursor.getColumnIndex(columns[19])));

					if (cursor.getString(cursor.getColumnIndex(columns[20])) != null)
						sleepMeasurements.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columns[20])));

					sleepMeasurementsArrayList.add(sleepMeasurements);
				}
			}
			// If rawQuery threw earlier, cursor close is skipped and the error is only logged.
			cursor.close();
		} catch (Exception e) {
			log.error("selectLastSleepMeasurementForOverviewByUserId() - " + e);
		} finally {
			if (mDatabase != null && mDatabase.isOpen())
				DatabaseManager.getInstance().closeDatabase();
		}
		return sleepMeasurementsArrayList;
	}
}
