package com.obbetia.connect.healthmanager.data.datahelper;
import android.annotation.SuppressLint;
import android.database.Cursor;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds queries that read activity sensor measurements from the local database and return them
 * as lists or as day counts for data transfer.
 */
public class ActivitySensorDataHelper {

    private static final String TAG;
    private final Logger log = LoggerFactory.getLogger(ActivitySensorDataHelper.class);

    /**
     * Returns the user's non-deleted measurements flagged as partially transferred, dated
     * yesterday or today, newest first. The list is empty when nothing matches, and holds only the
     * rows read so far if an exception occurs.
     */
    @SuppressLint("Range")
    public ArrayList<ASMeasurement> SelectPartiallyTransferASMeasurementsByUserId(int userId) {
        ArrayList<ASMeasurement> arrayListASMeasurement = new ArrayList<>();
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            // Start of yesterday
            Calendar tempCal = Calendar.getInstance();
            tempCal.set(Calendar.HOUR_OF_DAY, 0);
            tempCal.set(Calendar.MINUTE, 0);
            tempCal.set(Calendar.MILLISECOND, 0);
            // Calendar is lenient, so on the first of a month DATE becomes 0 and rolls back to the
            // last day of the previous month, and on the first of January into the previous year.
            // Seconds are not cleared, but the query compares only the date part, so they have no
            // effect.
            tempCal.set(Calendar.DATE, tempCal.get(Calendar.DATE) - 1);

            Cursor cursor;
            // date() on both sides compares calendar days only, so any row from yesterday at 00:00
            // onward is included whatever its time. ifNull counts a NULL IsDeleted as not deleted,
            // but a NULL IsPartiallyTransferData as not partial, so such rows are left out. Rows
            // come newest first.
            cursor = db.rawQuery("Select * From ASMeasurements" +
                    " where UserId =" + userId + " And ifNull(IsDeleted, 0) = 0 And date(MeasurementDate) >= date('" +
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(tempCal.getTime()) + "') and ifNull(IsPartiallyTransferData" +
                    ", 0) = 1 "+ " order by MeasurementDate desc", null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // getCount() > 0 only skips the loop early; moveToNext() on an empty cursor
                    // would return false anyway.
                    while (cursor.moveToNext()) {

                        ASMeasurement asMeasurement = new ASMeasurement();
                        // getColumnIndex returns -1 for a column that is not in the result; the
                        // Range lint warning about this is suppressed on the method.
                        asMeasurement.setASMeasurementId(cursor.getInt(cursor.getColumnIndex("ASMeasurementID")));
                        asMeasurement.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                        asMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));
                        asMeasurement.setDailyCalConsumption(cursor.getInt(cursor.getColumnIndex("DailyCalConsumption")));
                        asMeasurement.setFatBurntGram(cursor.getInt(cursor.getColumnIndex("FatBurntGram")));
                        asMeasurement.setFatBurntOunce(cursor.getInt(cursor.getColumnIndex("FatBurntOunce")));
                        asMeasurement.setSmileLevel(cursor.getInt(cursor.getColumnIndex("SmileLevel")));

                        asMeasurement.setTotalDuration(cursor.getInt(cursor.getColumnIndex("TotalDuration")));
                        asMeasurement.setTotalNormalDuration(cursor.getInt(cursor.getColumnIndex("TotalNormalDuration")));
                        asMeasurement.setTotalIntensiveDuration(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDuration")));

                        asMeasurement.setTotalSteps(cursor.getInt(cursor.getColumnIndex("TotalSteps")));
                        asMeasurement.setTotalStepsWalked(cursor.getInt(cursor.getColumnIndex("TotalStepsWalked")));
                        asMeasurement.setTotalStepsRun(cursor.getInt(cursor.getColumnIndex("TotalStepsRun")));

                        asMeasurement.setTotalDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalDistanceKm")));
                        asMeasurement.setTotalNormalDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceKm")));
                        asMeasurement.setTotalIntensiveDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceKm")));

                        asMeasurement.setTotalDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalDistanceMiles")));
                        asMeasurement.setTotalNormalDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceMiles")));
                        asMeasurement.setTotalIntensiveDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceMiles")));

                        asMeasurement.setStrideWalkCm(cursor.getInt(cursor.getColumnIndex("StrideWalkCm")));
                        asMeasurement.setStrideRunCm(cursor.getInt(cursor.getColumnIndex("StrideRunCm")));
                        asMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));

                        asMeasurement.setBMR(cursor.getInt(cursor.getColumnIndex("BMR")));
                        asMeasurement.setGoal(cursor.getInt(cursor.getColumnIndex("Goal")));
                        asMeasurement.setGoalUnit(cursor.getInt(cursor.getColumnIndex("GoalUnit")));
                        asMeasurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));

                        // Any stored value other than 1, including NULL read as 0, becomes false.
                        asMeasurement.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex("IsPartiallyTransferData")) == 1);

                        // Nullable text columns are set only when present, so the measurement's
                        // own defaults stay in place for NULLs. Source below is set even when it
                        // is NULL.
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

                        asMeasurement.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1);

                        if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null) {
                            asMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                        }

                        asMeasurement.setSource(cursor.getString(cursor.getColumnIndex("Source")));

                        if (cursor.getString(cursor.getColumnIndex("UpdatedSource")) != null) {
                            asMeasurement.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
                        }

                        arrayListASMeasurement.add(asMeasurement);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "SelectPartiallyTransferASMeasurementsByUserId : " + e);
            log.error(TAG + ":SelectPartiallyTransferASMeasurementsByUserId", e);
        } finally {
            // Pairs with openDatabase() above and runs on success and on failure, so every call
            // leaves one open and one close.
            DatabaseManager.getInstance().closeDatabase();
        }
        return arrayListASMeasurement;
    }

    /**
     * Same result as SelectPartiallyTransferASMeasurementsByUserId, but with no date limit: every
     * non-deleted, partially transferred row for the user is returned, newest first.
     */
    public ArrayList<ASMeasurement> SelectPartiallyTransferASMeasurementsByUserIdForAW85(int userId) {
        ArrayList<ASMeasurement> arrayListASMeasurement = new ArrayList<>();
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cursor;
            cursor = db.rawQuery("Select * From ASMeasurements" +
                    " where UserId =" + userId + " And ifNull(IsDeleted, 0) = 0 and ifNull(IsPartiallyTransferData" +
                    ", 0) = 1 "+ " order by MeasurementDate desc", null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {

                        ASMeasurement asMeasurement = new ASMeasurement();
                        asMeasurement.setASMeasurementId(cursor.getInt(cursor.getColumnIndex("ASMeasurementID")));
                        asMeasurement.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                        asMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));
                        asMeasurement.setDailyCalConsumption(cursor.getInt(cursor.getColumnIndex("DailyCalConsumption")));
                        asMeasurement.setFatBurntGram(cursor.getInt(cursor.getColumnIndex("FatBurntGram")));
                        asMeasurement.setFatBurntOunce(cursor.getInt(cursor.getColumnIndex("FatBurntOunce")));
                        asMeasurement.setSmileLevel(cursor.getInt(cursor.getColumnIndex("SmileLevel")));

                        asMeasurement.setTotalDuration(cursor.getInt(cursor.getColumnIndex("TotalDuration")));
                        asMeasurement.setTotalNormalDuration(cursor.getInt(cursor.getColumnIndex("TotalNormalDuration")));
                        asMeasurement.setTotalIntensiveDuration(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDuration")));

                        asMeasurement.setTotalSteps(cursor.getInt(cursor.getColumnIndex("TotalSteps")));
                        asMeasurement.setTotalStepsWalked(cursor.getInt(cursor.getColumnIndex("TotalStepsWalked")));
                        asMeasurement.setTotalStepsRun(cursor.getInt(cursor.getColumnIndex("TotalStepsRun")));

                        asMeasurement.setTotalDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalDistanceKm")));
                        asMeasurement.setTotalNormalDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceKm")));
                        asMeasurement.setTotalIntensiveDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceKm")));

                        asMeasurement.setTotalDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalDistanceMiles")));
                        asMeasurement.setTotalNormalDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceMiles")));
                        asMeasurement.setTotalIntensiveDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceMiles")));

                        asMeasurement.setStrideWalkCm(cursor.getInt(cursor.getColumnIndex("StrideWalkCm")));
                        asMeasurement.setStrideRunCm(cursor.getInt(cursor.getColumnIndex("StrideRunCm")));
                        asMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));

                        asMeasurement.setBMR(cursor.getInt(cursor.getColumnIndex("BMR")));
                        asMeasurement.setGoal(cursor.getInt(cursor.getColumnIndex("Goal")));
                        asMeasurement.setGoalUnit(cursor.getInt(cursor.getColumnIndex("GoalUnit")));
                        asMeasurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));

                        asMeasurement.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex("IsPartiallyTransferData")) == 1);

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

                        asMeasurement.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1);

                        if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null) {
                            asMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                        }

                        asMeasurement.setSource(cursor.getString(cursor.getColumnIndex("Source")));

                        if (cursor.getString(cursor.getColumnIndex("UpdatedSource")) != null) {
                            asMeasurement.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
                        }

                        arrayListASMeasurement.add(asMeasurement);
                    }
                }
            }
        } catch (Exception e) {
            // The log text names the other method, so failures from both queries share one label.
            Log.e(TAG, "SelectPartiallyTransferASMeasurementsByUserId : " + e);
            log.error(TAG + ":SelectPartiallyTransferASMeasurementsByUserId", e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return arrayListASMeasurement;
    }


    @SuppressLint("Range")
    public ASMeasurement selectLatestASMeasurementsByUserId(int userId) {
        ASMeasurement asMeasurement = null;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cursor;

            // userId is bound as a parameter here, unlike the string-built queries in this class.
            // The join with the IncludeInGraph filter means a measurement whose details are all
            // excluded from graphs is skipped.
            cursor = db.rawQuery("Select ASD.UserId, ASM.Goal, ASM.GoalUnit" +
                    ", ASM.CalorieGoal  From ASMeasurementDetails ASD, ASMeasurements ASM " +
                    "where ASD.ASMeasurementID = ASM.ASMeasurementID And ASD.UserId" +
                    " = ? And ifNull(ASD.IsDeleted, 0) = 0 And ifNull(ASM.IsDeleted, 0) = 0 " +
                    " And ifNull(ASD.IncludeInGraph,0) = 1 Order By ASM.MeasurementDate desc limit 1",
                    new String[]{String.valueOf(userId)});

            asMeasurement = new ASMeasurement();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // limit 1 means this loop runs at most once.
                    while (cursor.moveToNext()) {
                        // The indexes follow the SELECT order: 0 is ASD.UserId, which is not read,
                        // and 1 to 3 are Goal, GoalUnit and CalorieGoal. Reordering the SELECT
                        // list would shift them.
                        asMeasurement.setGoal(cursor.getInt(1));
                        asMeasurement.setGoalUnit(cursor.getInt(2));
                        asMeasurement.setCalorieGoal(cursor.getInt(3));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "selectLatestASMeasurementsByUserId()" + e);
            log.error(TAG, "selectLatestASMeasurementsByUserId()", e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        return asMeasurement;
    }

    /**
     * Returns a day count based on the user's newest non-deleted measurement from any device with
     * DeviceId above 0. The dayCount argument is returned unchanged when there is no such row or
     * when an exception occurs.
     */
    public int selectLastASMeasurementsFordataTransferByUserId(int userId, int dayCount) {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor c = null;
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // firstDate is today at 00:00:00 in local time. Milliseconds are not cleared, so it
            // may be up to a second past midnight.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            Date firstDate = cal.getTime();

            // The fixed locale keeps %d written as plain digits, so the SQL stays valid under any
            // device locale. DeviceId > 0 also leaves out rows with a NULL DeviceId.
            c = db.rawQuery(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "Select * From ASMeasurements where UserId = %d " +
                    "AND ifNull(IsDeleted, 0) = 0  AND DeviceId > 0 order by MeasurementDate desc", userId), null);

            if (c != null) {
                if (c.getCount() > 0) {
                    // Only the first row is used; with descending order that is the newest
                    // measurement.
                    if (c.moveToFirst()) {
                        ASMeasurement asMeasurement = new ASMeasurement();
                        asMeasurement.setMeasurementDate(c.getString(c.getColumnIndex("MeasurementDate")));
                        dayCount = GraphUtilities.getDaysBetweenTwoDates(Constants.getDateStringToDateFormationParse(asMeasurement.getMeasurementDate(),
                                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false), firstDate);
                        // A result n other than 1 is increased by one: 3 becomes 4 and 0 becomes
                        // 1, while 1 stays 1. This means results of 0 and 1 both return 1.
                        if (dayCount != 1) {
                            dayCount = dayCount + 1;
                        }
                    }
                }
            }
            // This is reached only on success. If the query or parsing throws, the cursor is not
            // closed here, but the finally block still closes the database.
            c.close();
        } catch (Exception e) {
            Log.e(TAG, "selectLastASMeasurementsFordataTransferByUserId : " + e);
            log.error(TAG + ":selectLastASMeasurementsFordataTransferByUserId", e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return dayCount;
    }

    /**
     * Same as selectLastASMeasurementsFordataTransferByUserId, but only AS80 and AS81 rows are
     * considered. The device ids come from Enumeration.Device, so they follow any change to those
     * values.
     */
    public int selectLastASMeasurementsFordataTransferByUserId_New(int userId, int dayCount) {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor c = null;
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            Date firstDate = cal.getTime();

            // Both device ids are formatted with the same fixed locale as userId.
            c = db.rawQuery(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "Select * From ASMeasurements where UserId = %d " +
                    "AND ifNull(IsDeleted, 0) = 0 AND (DeviceId = %d OR DeviceId = %d) order by " +
                    "MeasurementDate desc", userId, Enumeration.Device.AS80.getValue(), Enumeration.Device.AS81.getValue()), null);

            if (c != null) {
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        ASMeasurement asMeasurement = new ASMeasurement();
                        asMeasurement.setMeasurementDate(c.getString(c.getColumnIndex("MeasurementDate")));
                        dayCount = GraphUtilities.getDaysBetweenTwoDates(Constants.getDateStringToDateFormationParse(asMeasurement.getMeasurementDate(),
                                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false), firstDate);
                        // Same adjustment as in the method above: 1 stays 1, and any other n
                        // becomes n + 1.
                        if (dayCount != 1) {
                            dayCount = dayCount + 1;
                        }
                    }
                }
            }
            c.close();
        } catch (Exception e) {
            Log.e(TAG, "selectLastASMeasurementsFordataTransferByUserId : " + e);
            log.error(TAG + ":selectLastASMeasurementsFordataTransferByUserId", e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return dayCount;
    }

    /**
     * Same day count calculation, limited to rows whose DeviceId is the literal 5. Unlike the AS80
     * and AS81 variant, this id is not taken from Enumeration.Device.
     */
    public int selectHCLastASMeasurementsFordataTransferByUserId(int userId, int dayCount) {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor c = null;
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            Date firstDate = cal.getTime();

            c = db.rawQuery(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "Select * From ASMeasurements where UserId = %d " +
                    "AND ifNull(IsDeleted, 0) = 0  AND DeviceId = 5 order by MeasurementDate desc", userId), null);

            if (c != null) {
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        ASMeasurement asMeasurement = new ASMeasurement();
                        asMeasurement.setMeasurementDate(c.getString(c.getColumnIndex("MeasurementDate")));
                        dayCount = GraphUtilities.getDaysBetweenTwoDates(Constants.getDateStringToDateFormationParse(asMeasurement.getMeasurementDate(),
                                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false), firstDate);
                        // Same adjustment as in the methods above: 1 stays 1, and any other n
                        // becomes n + 1.
                        if (dayCount != 1) {
                            dayCount = dayCount + 1;
                        }
                    }
                }
            }
            c.close();
        } catch (Exception e) {
            Log.e(TAG, "selectHCLastASMeasurementsFordataTransferByUserId : " + e);
            log.error(TAG + ":selectHCLastASMeasurementsFordataTransferByUserId", e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return dayCount;
    }

    /**
     * Forwards to the three-argument overload with "" as the middle argument. The meaning of that
     * argument is defined by the overload.
     */
    public ArrayList<ASMeasurement> getActivityMeasurmentListByMeasurementDate(int userId, int days) {
        return getActivityMeasurmentListByMeasurementDate(userId, "", days);
    }
}
