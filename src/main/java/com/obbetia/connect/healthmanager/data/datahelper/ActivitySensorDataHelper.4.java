package com.obbetia.connect.healthmanager.data.datahelper;

import android.database.Cursor;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads activity-sensor rows from the ASMeasurements and ASMeasurementDetails tables. Every method
 * opens the database through DatabaseManager and always calls closeDatabase in its finally block,
 * so each open is paired with a close even when a query throws.
 */
public class ActivitySensorDataHelper {
	private static final String TAG;
	private final Logger log = LoggerFactory
			.getLogger(ActivitySensorDataHelper.class);


    /**
     * Returns the user's measurements that are not soft-deleted, newest MeasurementDate first. The
     * result is never null. It is empty when there are no rows or when the query fails, because
     * the exception is only logged.
     */
    public ArrayList<ASMeasurement> selectAllASMeasurementsByUserId(int userId) {
		Cursor cursor = null;
		SQLiteDatabase database = null;
		ArrayList<ASMeasurement> asMeasurements = new ArrayList<>();
		try {
			database = DatabaseManager.getInstance().openDatabase();
			// The user id is formatted into the SQL with the locale from the formatter helper
			// rather than the device default. This keeps the number written the same way whatever
			// the device settings are.
			cursor = database
					.rawQuery(
							String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(),
                                    "Select * From ASMeasurements where UserId = %d And ifNull(IsDeleted, 0) = 0 order by MeasurementDate desc", userId),
							null);
			// Rows whose IsDeleted is NULL are treated as not deleted by ifNull in the query, so
			// they are included here.
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					ASMeasurement asMeasurement = new ASMeasurement();

                    asMeasurement.setASMeasurementId(cursor.getInt(cursor.getColumnIndex("ASMeasurementID")));
					asMeasurement.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
					asMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));

					asMeasurement.setDailyCalConsumption(cursor.getDouble(cursor.getColumnIndex("DailyCalConsumption")));
					asMeasurement.setFatBurntGram(cursor.getInt(cursor.getColumnIndex("FatBurntGram")));
					asMeasurement.setFatBurntOunce(cursor.getInt(cursor.getColumnIndex("FatBurntOunce")));
					asMeasurement.setSmileLevel(cursor.getInt(cursor.getColumnIndex("SmileLevel")));
					asMeasurement.setTotalDuration(cursor.getInt(cursor.getColumnIndex("TotalDuration")));

                    asMeasurement.setTotalNormalDuration(cursor.getInt(cursor.getColumnIndex("TotalNormalDuration")));
                    asMeasurement.setTotalIntensiveDuration(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDuration")));

					asMeasurement.setTotalSteps(cursor.getInt(cursor.getColumnIndex("TotalSteps")));
					asMeasurement.setTotalStepsWalked(cursor.getInt(cursor.getColumnIndex("TotalStepsWalked")));
					asMeasurement.setTotalStepsRun(cursor.getInt(cursor.getColumnIndex("TotalStepsRun")));

					asMeasurement.setTotalDistanceKm(cursor.getDouble(cursor.getColumnIndex("TotalDistanceKm")));
					asMeasurement.setTotalNormalDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceKm")));
					asMeasurement.setTotalIntensiveDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceKm")));

					asMeasurement.setTotalDistanceMiles(cursor.getDouble(cursor.getColumnIndex("TotalDistanceMiles")));
					asMeasurement.setTotalNormalDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceMiles")));
					asMeasurement.setTotalIntensiveDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceMiles")));

					asMeasurement.setStrideWalkCm(cursor.getInt(cursor.getColumnIndex("StrideWalkCm")));
					asMeasurement.setStrideRunCm(cursor.getInt(cursor.getColumnIndex("StrideRunCm")));

                    asMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));

                    asMeasurement.setBMR(cursor.getInt(cursor.getColumnIndex("BMR")));
                    asMeasurement.setGoal(cursor.getInt(cursor.getColumnIndex("Goal")));
                    asMeasurement.setGoalUnit(cursor.getInt(cursor.getColumnIndex("GoalUnit")));
                    asMeasurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));

					// The date and time text columns are copied only when they are not NULL.
					// Otherwise the field keeps whatever value a new ASMeasurement holds.
					if (cursor.getString(cursor.getColumnIndex("CreatedDate")) != null) {
						asMeasurement.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
					}
					if (cursor.getString(cursor.getColumnIndex("UpdatedDate")) != null) {
						asMeasurement.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
					}
					asMeasurement.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));
					if (cursor.getString(cursor.getColumnIndex("DeletedDate")) != null) {
						asMeasurement.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
					}
					// Only the stored value 1 maps to true. A 0, a NULL (read as 0) or any other
					// number maps to false.
					asMeasurement.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1);
					if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null) {
						asMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
					}
					asMeasurement.setSource(cursor.getString(cursor.getColumnIndex("Source")));
					if (cursor.getString(cursor.getColumnIndex("UpdatedSource")) != null) {
						asMeasurement.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
					}
                    asMeasurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));
                    // Same rule as IsDeleted: only 1 counts as a partial transfer.
                    asMeasurement.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex("IsPartiallyTransferData")) == 1);
					asMeasurements.add(asMeasurement);
				}
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "selectAllASMeasurementsByUserId : " + e);
			log.error(TAG + ":selectAllASMeasurementsByUserId", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return asMeasurements;
	}

	/**
	 * Returns the rows dated yesterday or today, newest first. Unlike
	 * selectAllASMeasurementsByUserId, this returns null, not an empty list, when no row matches
	 * or the query fails. Callers must check for null.
	 */
	public ArrayList<ASMeasurement> selectLastASMeasurementsForOverviewByUserId(
			int userId) {
		Cursor cursor;
		SQLiteDatabase database = null;
		ArrayList<ASMeasurement> asMeasurements = null;
		try {
			database = DatabaseManager.getInstance().openDatabase();

			//current date + previous days, not  previous date + current age(24 hours)
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // The Calendar is lenient, so setting the hour to -24 rolls back to midnight at the
            // start of the previous day. For example, 15 March 14:30 becomes 14 March 00:00:00.
            // Together with the minute and second reset, this makes the bound whole calendar days
            // rather than the last 24 hours.
            calendar.set(Calendar.HOUR_OF_DAY, -24);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            // The value is formatted as dashed year-month-day with time, so SQLite's date() can
            // parse it. Only its date part is compared in the query.
            String currentTime = Constants.getDateFormatting(calendar.getTime(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);

			// Both sides go through date(), so the time of day is ignored. Any measurement on the
			// previous or the current calendar day passes the filter.
			cursor = database.rawQuery(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(),
                    "Select * From ASMeasurements where UserId = %d And ifNull(IsDeleted, 0) = 0 And date(MeasurementDate) >= date('%s') order by MeasurementDate desc", userId, currentTime),
					null);
			if (cursor != null && cursor.getCount() > 0) {
				asMeasurements = new ArrayList<>();
				while (cursor.moveToNext()) {
					ASMeasurement asMeasurement = new ASMeasurement();
                    asMeasurement.setASMeasurementId(cursor.getInt(cursor.getColumnIndex("ASMeasurementID")));
					asMeasurement.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
					asMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));

					asMeasurement.setDailyCalConsumption(cursor.getDouble(cursor.getColumnIndex("DailyCalConsumption")));
					asMeasurement.setFatBurntGram(cursor.getInt(cursor.getColumnIndex("FatBurntGram")));
					asMeasurement.setFatBurntOunce(cursor.getInt(cursor.getColumnIndex("FatBurntOunce")));
					asMeasurement.setSmileLevel(cursor.getInt(cursor.getColumnIndex("SmileLevel")));
					asMeasurement.setTotalDuration(cursor.getInt(cursor.getColumnIndex("TotalDuration")));

                    asMeasurement.setTotalNormalDuration(cursor.getInt(cursor.getColumnIndex("TotalNormalDuration")));
                    asMeasurement.setTotalIntensiveDuration(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDuration")));

					asMeasurement.setTotalSteps(cursor.getInt(cursor.getColumnIndex("TotalSteps")));
					asMeasurement.setTotalStepsWalked(cursor.getInt(cursor.getColumnIndex("TotalStepsWalked")));
					asMeasurement.setTotalStepsRun(cursor.getInt(cursor.getColumnIndex("TotalStepsRun")));

					asMeasurement.setTotalDistanceKm(cursor.getDouble(cursor.getColumnIndex("TotalDistanceKm")));
					asMeasurement.setTotalNormalDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceKm")));
					asMeasurement.setTotalIntensiveDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceKm")));

					asMeasurement.setTotalDistanceMiles(cursor.getDouble(cursor.getColumnIndex("TotalDistanceMiles")));
					asMeasurement.setTotalNormalDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceMiles")));
					asMeasurement.setTotalIntensiveDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceMiles")));

					asMeasurement.setStrideWalkCm(cursor.getInt(cursor.getColumnIndex("StrideWalkCm")));
					asMeasurement.setStrideRunCm(cursor.getInt(cursor.getColumnIndex("StrideRunCm")));

                    asMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));

                    asMeasurement.setBMR(cursor.getInt(cursor.getColumnIndex("BMR")));
                    asMeasurement.setGoal(cursor.getInt(cursor.getColumnIndex("Goal")));
                    asMeasurement.setGoalUnit(cursor.getInt(cursor.getColumnIndex("GoalUnit")));
                    asMeasurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));

					if (cursor.getString(cursor.getColumnIndex("CreatedDate")) != null) {
						asMeasurement.setCreatedDate(cursor.getString(cursor
								.getColumnIndex("CreatedDate")));
					}
					if (cursor.getString(cursor.getColumnIndex("UpdatedDate")) != null) {
						asMeasurement.setUpdatedDate(cursor.getString(cursor
								.getColumnIndex("UpdatedDate")));
					}
					asMeasurement.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));
					if (cursor.getString(cursor.getColumnIndex("DeletedDate")) != null) {
						asMeasurement.setDeletedDate(cursor.getString(cursor
								.getColumnIndex("DeletedDate")));
					}
					asMeasurement
							.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1);
					if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null) {
						asMeasurement.setGlobalTime(cursor.getString(cursor.
								getColumnIndex("GlobalTime")));
					}
					asMeasurement.setSource(cursor.getString(cursor
							.getColumnIndex("Source")));
					if (cursor.getString(cursor.getColumnIndex("UpdatedSource")) != null) {
						asMeasurement.setUpdatedSource(cursor.getString(cursor
								.getColumnIndex("UpdatedSource")));
					}
                    asMeasurement.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex("IsPartiallyTransferData")) == 1);
					asMeasurements.add(asMeasurement);
				}
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "selectLastASMeasurementsForOverviewByUserId() : " + e);
			log.error(TAG + ":selectLastASMeasurementsForOverviewByUserId()", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return asMeasurements;
	}

    // Returns the user's measurement for the current day, or null if there is none.
    public ArrayList<ASMeasurement> selectLastASMeasurementsForOverviewByUserIdForHC(int userId) {
        Cursor cursor;
        SQLiteDatabase database = null;
        ArrayList<ASMeasurement> asMeasurements = null;
        try {
            database = DatabaseManager.getInstance().openDatabase();

            // The current moment is used unchanged. Only its date part is used, through date() in
            // the query.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            String currentTime = Constants.getDateFormatting(calendar.getTime(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);

            // The equality on date() matches any time on today's date. Because of limit 1 and the
            // absence of ORDER BY, when several rows share today's date the returned row is not
            // chosen by any fixed rule.
            cursor = database.rawQuery(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(),
                    "Select * From ASMeasurements where UserId = %d And ifNull(IsDeleted, 0) = 0 And date(MeasurementDate) == date('%s') limit 1", userId, currentTime),
                    null);
            // When no row matches, or when the query fails, the list stays null.
            if (cursor != null && cursor.getCount() > 0) {
                asMeasurements = new ArrayList<>();
                while (cursor.moveToNext()) {
                    ASMeasurement asMeasurement = new ASMeasurement();
                    asMeasurement.setASMeasurementId(cursor.getInt(cursor.getColumnIndex("ASMeasurementID")));
                    asMeasurement.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                    asMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));

                    asMeasurement.setDailyCalConsumption(cursor.getDouble(cursor.getColumnIndex("DailyCalConsumption")));
                    asMeasurement.setFatBurntGram(cursor.getInt(cursor.getColumnIndex("FatBurntGram")));
                    asMeasurement.setFatBurntOunce(cursor.getInt(cursor.getColumnIndex("FatBurntOunce")));
                    asMeasurement.setSmileLevel(cursor.getInt(cursor.getColumnIndex("SmileLevel")));
                    asMeasurement.setTotalDuration(cursor.getInt(cursor.getColumnIndex("TotalDuration")));

                    asMeasurement.setTotalNormalDuration(cursor.getInt(cursor.getColumnIndex("TotalNormalDuration")));
                    asMeasurement.setTotalIntensiveDuration(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDuration")));

                    asMeasurement.setTotalSteps(cursor.getInt(cursor.getColumnIndex("TotalSteps")));
                    asMeasurement.setTotalStepsWalked(cursor.getInt(cursor.getColumnIndex("TotalStepsWalked")));
                    asMeasurement.setTotalStepsRun(cursor.getInt(cursor.getColumnIndex("TotalStepsRun")));

                    asMeasurement.setTotalDistanceKm(cursor.getDouble(cursor.getColumnIndex("TotalDistanceKm")));
                    asMeasurement.setTotalNormalDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceKm")));
                    asMeasurement.setTotalIntensiveDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceKm")));

                    asMeasurement.setTotalDistanceMiles(cursor.getDouble(cursor.getColumnIndex("TotalDistanceMiles")));
                    asMeasurement.setTotalNormalDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceMiles")));
                    asMeasurement.setTotalIntensiveDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceMiles")));

                    asMeasurement.setStrideWalkCm(cursor.getInt(cursor.getColumnIndex("StrideWalkCm")));
                    asMeasurement.setStrideRunCm(cursor.getInt(cursor.getColumnIndex("StrideRunCm")));

                    asMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));

                    asMeasurement.setBMR(cursor.getInt(cursor.getColumnIndex("BMR")));
                    asMeasurement.setGoal(cursor.getInt(cursor.getColumnIndex("Goal")));
                    asMeasurement.setGoalUnit(cursor.getInt(cursor.getColumnIndex("GoalUnit")));
                    asMeasurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));

                    if (cursor.getString(cursor.getColumnIndex("CreatedDate")) != null) {
                        asMeasurement.setCreatedDate(cursor.getString(cursor
                                .getColumnIndex("CreatedDate")));
                    }
                    if (cursor.getString(cursor.getColumnIndex("UpdatedDate")) != null) {
                        asMeasurement.setUpdatedDate(cursor.getString(cursor
                                .getColumnIndex("UpdatedDate")));
                    }
                    asMeasurement.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));
                    if (cursor.getString(cursor.getColumnIndex("DeletedDate")) != null) {
                        asMeasurement.setDeletedDate(cursor.getString(cursor
                                .getColumnIndex("DeletedDate")));
                    }
                    asMeasurement
                            .setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1);
                    if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null) {
                        asMeasurement.setGlobalTime(cursor.getString(cursor.
                                getColumnIndex("GlobalTime")));
                    }
                    asMeasurement.setSource(cursor.getString(cursor
                            .getColumnIndex("Source")));
                    if (cursor.getString(cursor.getColumnIndex("UpdatedSource")) != null) {
                        asMeasurement.setUpdatedSource(cursor.getString(cursor
                                .getColumnIndex("UpdatedSource")));
                    }
                    asMeasurement.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex("IsPartiallyTransferData")) == 1);
                    asMeasurements.add(asMeasurement);
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "selectLastASMeasurementsForOverviewByUserIdForHC() : " + e);
            log.error(TAG + ":selectLastASMeasurementsForOverviewByUserIdForHC()", e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return asMeasurements;
    }

 	/**
 	 * Counts the other live rows for the same user, date and time as the given detail. This lets
 	 * an update detect a clash with a different record. It returns 0 when there is none, and also
 	 * when the query throws, because the error is only logged.
 	 */
 	public int checkForDuplicateASMeasurementDetailForUpdate(ASMeasurementDetail asMeasurementDetail) {
		Cursor cursor;
		SQLiteDatabase database = null;
		int duplicateRecords = 0;
		try {
			database = DatabaseManager.getInstance().openDatabase();
			// The order of the values must match the four ? placeholders in the selection below:
			// user id, date, time, then the detail's own id.
			final String[] WHERE_ARGS = { String.valueOf(asMeasurementDetail.getUserId()),
					asMeasurementDetail.getMeasurementDate(),
					asMeasurementDetail.getMeasurementTime(),
                    String.valueOf(asMeasurementDetail.getASMeasurementDetailId())};
			// The result column is read back by this same name, so the two must stay identical.
			String[] SELECT = { "count(*)" };
			cursor = database.query("ASMeasurementDetails", SELECT,
					"UserId = ? and MeasurementDate = ? AND MeasurementTime = ? and ifnull(IsDeleted,0) = 0 AND ASMeasurementDetailID <> ?",
					WHERE_ARGS, null, null, null);
			// An aggregate count(*) with no GROUP BY yields exactly one row, even when nothing
			// matches. In that case the value read is 0.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				duplicateRecords = cursor.getInt(cursor.getColumnIndex(SELECT[0]));
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "checkForDuplicateASMeasurementDetailForUpdate : " + e);
			log.error(TAG + ":checkForDuplicateASMeasurementDetailForUpdate", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return duplicateRecords;
	}

}
