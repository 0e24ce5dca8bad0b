package com.obbetia.connect.healthmanager.data.datahelper;

import android.database.Cursor;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads activity sensor rows from the ASMeasurements table and medication rows linked to a
 * measurement detail, mapping each row onto ASMeasurement or Medication objects. Rows whose
 * IsDeleted is NULL or 0 count as live; every query here filters on that.
 */
public class ActivitySensorDataHelper {
    private final Logger log = LoggerFactory.getLogger(ActivitySensorDataHelper.class);
    private static final String TAG;

    /**
     * Counts live rows of the current Constants.USER_ID whose MeasurementDate lies between
     * startDate and endDate, both ends included. The count is taken from a cursor over all
     * matching rows, so the rows are selected as well as counted.
     */
    public static int getActivityCount(String startDate, String endDate) {
        Cursor cursor = null;
        String selectQuery = "SELECT  * FROM  ASMeasurements  WHERE " +
                "UserId = " + Constants.USER_ID + " and  ifNull(IsDeleted, 0) = 0  " +
                "AND  MeasurementDate BETWEEN ? AND ?";
        // startDate binds to the first "?" and endDate to the second. Swapping them gives an empty
        // range and a count of 0.
        cursor = DatabaseManager.getInstance().openDatabase().rawQuery(selectQuery,
                new String[]{String.valueOf(startDate), String.valueOf(endDate)});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public ArrayList<ASMeasurement> getASMeasurementData(String dateString, String dob) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ASMeasurement measurement = null;
        Cursor cursor = null;
        ArrayList<ASMeasurement> asMeasurementArrayList = new ArrayList<>();
        String selectQuery = "Select * From ASMeasurements WHERE ifnull(IsDeleted,0) = 0 AND MeasurementDate " +
                "BETWEEN ? AND ?";
        // The first bound value is the lower bound and the second the upper, so dob comes before
        // dateString. BETWEEN is inclusive at both ends and compares text here, so both bounds
        // must use the same date format as MeasurementDate for the order to hold. This query has
        // no UserId condition, so it returns rows for every user in the range.
        cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(dob), String.valueOf(dateString)});

        // The cursor starts before the first row, so moveToNext() visits every row from the first.
        // An empty result returns an empty list.
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                measurement = new ASMeasurement();
                measurement.setASMeasurementId(cursor.getInt(cursor.getColumnIndex("ASMeasurementID")));
                measurement.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                measurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));
                measurement.setDailyCalConsumption(cursor.getInt(cursor.getColumnIndex("DailyCalConsumption")));
                measurement.setFatBurntGram(cursor.getInt(cursor.getColumnIndex("FatBurntGram")));
                measurement.setFatBurntOunce(cursor.getInt(cursor.getColumnIndex("FatBurntOunce")));
                measurement.setSmileLevel(cursor.getInt(cursor.getColumnIndex("SmileLevel")));
                measurement.setTotalDuration(cursor.getInt(cursor.getColumnIndex("TotalDuration")));
                measurement.setTotalNormalDuration(cursor.getInt(cursor.getColumnIndex("TotalNormalDuration")));
                measurement.setTotalIntensiveDuration(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDuration")));
                measurement.setTotalSteps(cursor.getInt(cursor.getColumnIndex("TotalSteps")));
                measurement.setTotalStepsWalked(cursor.getInt(cursor.getColumnIndex("TotalStepsWalked")));
                measurement.setTotalStepsRun(cursor.getInt(cursor.getColumnIndex("TotalStepsRun")));
                // getInt drops any fractional part of the stored distance or consumption. The
                // other selects read DailyCalConsumption, TotalDistanceKm and TotalDistanceMiles
                // with getDouble, so a stored 3.7 is 3 here and 3.7 there.
                measurement.setTotalDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalDistanceKm")));
                measurement.setTotalNormalDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceKm")));
                measurement.setTotalIntensiveDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceKm")));
                measurement.setTotalDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalDistanceMiles")));
                measurement.setTotalNormalDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceMiles")));
                measurement.setTotalIntensiveDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceMiles")));
                measurement.setStrideWalkCm(cursor.getInt(cursor.getColumnIndex("StrideWalkCm")));
                measurement.setStrideRunCm(cursor.getInt(cursor.getColumnIndex("StrideRunCm")));
                measurement.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));
                measurement.setBMR(cursor.getInt(cursor.getColumnIndex("BMR")));
                measurement.setGoal(cursor.getInt(cursor.getColumnIndex("Goal")));
                measurement.setGoalUnit(cursor.getInt(cursor.getColumnIndex("GoalUnit")));
                measurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));
                // A NULL date or source column skips the setter, so the field keeps whatever
                // default ASMeasurement gives it.
                if (cursor.getString(cursor.getColumnIndex("CreatedDate")) != null)
                    measurement.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
                if (cursor.getString(cursor.getColumnIndex("UpdatedDate")) != null)
                    measurement.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
                measurement.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));
                if (cursor.getString(cursor.getColumnIndex("DeletedDate")) != null)
                    measurement.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
                // Only a stored 1 maps to true; 0, NULL (read as 0) or any other number maps to
                // false.
                measurement.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1);
                if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null)
                    measurement.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                measurement.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                if (cursor.getString(cursor.getColumnIndex("UpdatedSource")) != null)
                    measurement.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
                // Same rule as IsDeleted: only a stored 1 marks the row as partially transferred.
                measurement.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex("IsPartiallyTransferData")) == 1);
                asMeasurementArrayList.add(measurement);
            }
        }
        cursor.close();
        return asMeasurementArrayList;
    }

    /**
     * Returns each distinct MeasurementDate text of the user's live rows once. Two times on the
     * same day are different texts and both appear.
     */
    public ArrayList<String> getActivitySensorDatesForDiary(int userId) {
        ArrayList<String> activityDateList = new ArrayList<>();
        // SQL query String
        String query = "SELECT DISTINCT MeasurementDate FROM ASMeasurements where "
                + "UserId = '" + userId + "' and ifnull(IsDeleted,0) = 0";

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // perform a SQL query
        Cursor cursor = db.rawQuery(query, null);
        // moveToFirst() is false on an empty result, so the do-while body never runs and the list
        // stays empty.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Column 0 is MeasurementDate, the only selected column.
                activityDateList.add(cursor.getString(0));
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        // Pairs with the openDatabase() call above.
        DatabaseManager.getInstance().closeDatabase();
        return activityDateList;
    }

    /**
     * Joins each live medication to its live reference rows for one measurement detail. A
     * medication linked twice to the same detail appears twice.
     */
    public ArrayList<Medication> getMedicationData(int ASMeasurementDetailID) {
        ArrayList<Medication> medicationList = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery = "Select * From MeasurementMedicationRef mref,Medication m where m.IsDeleted" +
                "=0 AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId"
                + " and ASMeasurementDetailID=" + ASMeasurementDetailID;

        Cursor cursor = db.rawQuery(selectQuery, null);
        // Both the count check and moveToFirst() must pass before rows are read. Otherwise the
        // empty list is returned.
        if (!(cursor.getCount() == 0))
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Medication medication = new Medication();
                    medication.setMedicationId(cursor.getInt(cursor.getColumnIndex("MedicationId")));
                    medication.setMedicationName(cursor.getString(cursor.getColumnIndex("MedicationName")));
                    medication.setDoseUnit(cursor.getString(cursor.getColumnIndex("DoseUnit")));
                    // The Dose column is stored in doseValue.
                    medication.setDoseValue(cursor.getDouble(cursor.getColumnIndex("Dose")));
                    medication.setStrength(cursor.getDouble(cursor.getColumnIndex("Strength")));
                    medication.setStrengthUnit(cursor.getString(cursor.getColumnIndex("StrengthUnit")));
                    medication.setHowTaken(cursor.getString(cursor.getColumnIndex("HowTaken")));
                    medication.setHowOftenTaken(cursor.getString(cursor.getColumnIndex("HowOftenTaken")));
                    medication.setReasonForTaking(cursor.getString(cursor.getColumnIndex("ReasonForTaking")));
                    medication.setNote(cursor.getString(cursor.getColumnIndex("Note")));
                    medication.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                    medicationList.add(medication);
                    // Advancing at the end of the body makes isAfterLast() true after the last
                    // row, which ends the loop.
                    cursor.moveToNext();
                }
            }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return medicationList;
    }

    /**
     * Returns the user's live rows recorded on the day of measurementDate, newest MeasurementDate
     * first. Any exception is logged and the rows read so far are returned.
     */
    public ArrayList<ASMeasurement> SelectAllASMeasurementDetailByDate(String measurementDate, int currentUserId) {
        Date parseDate = new Date();
        try {
            // Reduces a "yyyy-MM-dd HH:mm:ss" value to its "yyyy-MM-dd" part for the prefix match
            // below. Both formatters must use the same separators as the stored MeasurementDate
            // text.
            parseDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(measurementDate);
            measurementDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(parseDate);
            Log.e("parsedDate", "parsedDate : " + measurementDate);
        } catch (ParseException pe) {
            // On a parse failure measurementDate keeps its incoming value and the query still
            // runs.
            log.error(TAG + "Unable to parse date or measurementDate" + pe);
        }
        Log.e("ASCurrent User", "Current User => " + currentUserId + " MeasurementDate => " + measurementDate);
        ArrayList<ASMeasurement> aSMeasurements = new ArrayList<>();

        ASMeasurement measurement = null;
        try {
            SQLiteDatabase dbSQLiteDatabase = DatabaseManager.getInstance().openDatabase();
            String selectQuery = "Select * From ASMeasurements where UserId"
                    + " = " + currentUserId + " and MeasurementDate " +
                    "LIKE ?" + " And ifNull(IsDeleted, 0) = 0"
                    + " Order by MeasurementDate desc";
            // The trailing "%" turns LIKE into a prefix match, so a "yyyy-MM-dd" value matches
            // every stored MeasurementDate on that day whatever its time part. If the parse above
            // failed, the whole incoming string is the prefix, and only dates starting with that
            // exact text match.
            Cursor cursor = dbSQLiteDatabase.rawQuery(selectQuery, new String[]{measurementDate + "%"});
            if (cursor != null && cursor.getCount() > 0) {
                // moveToNext() from the start position visits every row, beginning with the first.
                while (cursor.moveToNext()) {
                    measurement = new ASMeasurement();
                    measurement.setASMeasurementId(cursor.getInt(cursor.getColumnIndex("ASMeasurementID")));
                    measurement.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                    measurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));
                    measurement.setDailyCalConsumption(cursor.getDouble(cursor.getColumnIndex("DailyCalConsumption")));
                    measurement.setFatBurntGram(cursor.getInt(cursor.getColumnIndex("FatBurntGram")));
                    measurement.setFatBurntOunce(cursor.getInt(cursor.getColumnIndex("FatBurntOunce")));
                    measurement.setSmileLevel(cursor.getInt(cursor.getColumnIndex("SmileLevel")));
                    measurement.setTotalDuration(cursor.getInt(cursor.getColumnIndex("TotalDuration")));
                    measurement.setTotalNormalDuration(cursor.getInt(cursor.getColumnIndex("TotalNormalDuration")));
                    measurement.setTotalIntensiveDuration(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDuration")));
                    measurement.setTotalSteps(cursor.getInt(cursor.getColumnIndex("TotalSteps")));
                    measurement.setTotalStepsWalked(cursor.getInt(cursor.getColumnIndex("TotalStepsWalked")));
                    measurement.setTotalStepsRun(cursor.getInt(cursor.getColumnIndex("TotalStepsRun")));
                    measurement.setTotalDistanceKm(cursor.getDouble(cursor.getColumnIndex("TotalDistanceKm")));
                    measurement.setTotalNormalDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceKm")));
                    measurement.setTotalIntensiveDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceKm")));
                    measurement.setTotalDistanceMiles(cursor.getDouble(cursor.getColumnIndex("TotalDistanceMiles")));
                    measurement.setTotalNormalDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceMiles")));
                    measurement.setTotalIntensiveDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceMiles")));
                    measurement.setStrideWalkCm(cursor.getInt(cursor.getColumnIndex("StrideWalkCm")));
                    measurement.setStrideRunCm(cursor.getInt(cursor.getColumnIndex("StrideRunCm")));
                    measurement.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));
                    measurement.setBMR(cursor.getInt(cursor.getColumnIndex("BMR")));
                    measurement.setGoal(cursor.getInt(cursor.getColumnIndex("Goal")));
                    measurement.setGoalUnit(cursor.getInt(cursor.getColumnIndex("GoalUnit")));
                    measurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));
                    if (cursor.getString(cursor.getColumnIndex("CreatedDate")) != null)
                        measurement.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
                    if (cursor.getString(cursor.getColumnIndex("UpdatedDate")) != null)
                        measurement.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
                    measurement.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));
                    if (cursor.getString(cursor.getColumnIndex("DeletedDate")) != null)
                        measurement.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
                    measurement.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1);
                    if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null)
                        measurement.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                    measurement.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                    if (cursor.getString(cursor.getColumnIndex("UpdatedSource")) != null)
                        measurement.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
                    measurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));
                    measurement.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex("IsPartiallyTransferData")) == 1);
                    aSMeasurements.add(measurement);
                }
            }
            // Reached only when no exception was thrown while reading rows.
            cursor.close();
        } catch (Exception ex) {
            Log.e(TAG, "selectASMeasurementDetailsByUserDate : " + ex);
            log.error(TAG + ":selectASMeasurementDetailsByUserDate", ex);
        } finally {
            // Runs on both the normal and the exception path, so the database is released once per
            // call.
            DatabaseManager.getInstance().closeDatabase();
        }
        return aSMeasurements;
    }

    /**
     * Reads the user's live rows. The two dates are bound into the ORDER BY expression, not into
     * the WHERE clause.
     */
    public ArrayList<ASMeasurement> selectAllASMeasurementsByUserIdDate(final int userId, final String dateFromStr, final String dateToStr) {
        final ArrayList<ASMeasurement> aSMeasurementList = new ArrayList<>();
        Cursor cursor = null;
        try {
            ASMeasurement measurement = null;
            // The fixed locale keeps %d from producing locale-specific digits, which SQLite would
            // not read as a number. The two "?" placeholders are bound in order: dateFromStr
            // first, then dateToStr.
            String selectQuery = String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "Select * From ASMeasurements where "
                            + "UserId = %d And ifNull(IsDeleted, 0) = 0 order by MeasurementDate BETWEEN " + "?" +
                            " AND ?" + " desc ", userId);
            cursor = DatabaseManager.getInstance().openDatabase().rawQuery(selectQuery,
                    new String[]{String.valueOf(dateFromStr), String.valueOf(dateToStr)});
            // An empty result skips the loop and returns an empty list.
            if (null != cursor && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    measurement = new ASMeasurement();
                    measurement.setASMeasurementId(cursor.getInt(cursor.getColumnIndex("ASMeasurementID")));
                    measurement.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                    measurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));
                    measurement.setDailyCalConsumption(cursor.getDouble(cursor.getColumnIndex("DailyCalConsumption")));
                    measurement.setFatBurntGram(cursor.getInt(cursor.getColumnIndex("FatBurntGram")));
                    measurement.setFatBurntOunce(cursor.getInt(cursor.getColumnIndex("FatBurntOunce")));
                    measurement.setSmileLevel(cursor.getInt(cursor.getColumnIndex("SmileLevel")));
                    measurement.setTotalDuration(cursor.getInt(cursor.getColumnIndex("TotalDuration")));
                    measurement.setTotalNormalDuration(cursor.getInt(cursor.getColumnIndex("TotalNormalDuration")));
                    measurement.setTotalIntensiveDuration(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDuration")));
                    measurement.setTotalSteps(cursor.getInt(cursor.getColumnIndex("TotalSteps")));
                    measurement.setTotalStepsWalked(cursor.getInt(cursor.getColumnIndex("TotalStepsWalked")));
                    measurement.setTotalStepsRun(cursor.getInt(cursor.getColumnIndex("TotalStepsRun")));
                    measurement.setTotalDistanceKm(cursor.getDouble(cursor.getColumnIndex("TotalDistanceKm")));
                    measurement.setTotalNormalDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceKm")));
                    measurement.setTotalIntensiveDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceKm")));
                    measurement.setTotalDistanceMiles(cursor.getDouble(cursor.getColumnIndex("TotalDistanceMiles")));
                    measurement.setTotalNormalDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceMiles")));
                    measurement.setTotalIntensiveDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceMiles")));
                    measurement.setStrideWalkCm(cursor.getInt(cursor.getColumnIndex("StrideWalkCm")));
                    measurement.setStrideRunCm(cursor.getInt(cursor.getColumnIndex("StrideRunCm")));
                    measurement.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));
                    measurement.setBMR(cursor.getInt(cursor.getColumnIndex("BMR")));
                    measurement.setGoal(cursor.getInt(cursor.getColumnIndex("Goal")));
                    measurement.setGoalUnit(cursor.getInt(cursor.getColumnIndex("GoalUnit")));
                    measurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));
                    if (cursor.getString(cursor.getColumnIndex("CreatedDate")) != null)
                        measurement.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
                    if (cursor.getString(cursor.getColumnIndex("UpdatedDate")) != null)
                        measurement.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
                    measurement.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));
                    if (cursor.getString(cursor.getColumnIndex("DeletedDate")) != null)
                        measurement.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
                    measurement.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1);
                    if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null)
                        measurement.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                    measurement.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                    if (cursor.getString(cursor.getColumnIndex("UpdatedSource")) != null)
                        measurement.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
                    measurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));
                    measurement.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex("IsPartiallyTransferData")) == 1);
                    // adding the measurement to ASMeasurement array list
                    aSMeasurementList.add(measurement);
                }
            }
            cursor.close();
        } catch (Exception ex) {
            // The exception is only logged. The caller gets the rows added before the failure,
            // with no sign that the read stopped early.
            log.error(TAG + ":selectAllASMeasurementsByUserId", ex);
        }
        return aSMeasurementList;
    }

    public void SelectGraphInitialValuesByUserId() {

    }
}
