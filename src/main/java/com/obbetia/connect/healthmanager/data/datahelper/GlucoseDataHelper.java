/*
 * Reads and writes glucose-related rows in a SQLCipher database: medication links for a glucose
 * measurement, queued copies of records for synchronization, and stored daily, weekly, monthly and
 * yearly glucose averages. Each method that opens the shared database through DatabaseManager
 * calls closeDatabase before it returns, so callers never hold a connection between calls. The
 * average tables are rebuilt by reCalculateAverages. It clears rows and then re-inserts aggregates
 * computed from GlucoseMeasurements, either for all of a user's data or only for the periods that
 * contain two given dates. Writes to MeasurementMedicationRef are copied into SynchronizationQueue
 * as a record string extended with the Source of the linked measurement and medication, but only
 * when Constants.IS_CLOUD is set or Constants.IS_GUEST is not.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Besides the Context and two loggers, instances keep no state, so every method reads the database
 * afresh and any instance can serve any call.
 */
public class GlucoseDataHelper {

    private static final String TAG = "GlucoseDataHelper";
    /**
     * Handed to CommonDataHelper.getJSONString whenever a row is turned into a record string for
     * SynchronizationQueue.
     */
    private Context context;
    private final Logger log = LoggerFactory.getLogger(GlucoseDataHelper.class);
    private final Logger log_debug = LoggerFactory.getLogger("api_log");

    /**
     * Only stores the context. Nothing touches the database until a method is called.
     */
    public GlucoseDataHelper(final Context _context) {
        this.context = _context;
    }

    /**
     * to get Medication ID (Linked from MeasurementMedicationRef Table)
     *
     * @param GlucoseMeasurementId associated with Medication
     * @return int MedicationId
     */
    public int getMedicationId(final int GlucoseMeasurementId) {

        // Stays 0 when no live link row matches, so callers get 0 for a measurement with no
        // medication.
        int medicationId = 0;

        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // Rows are limited to the current user from Constants.USER_ID and to IsDeleted equal to
        // "0". All three arguments are bound as strings.
        final Cursor MeasurementMedicationCursor =
                database.query("MeasurementMedicationRef", new String[]{"MedicationId"},
            "UserId=? AND GlucoseMeasurementId=? AND IsDeleted=?", new String[]{
                "" + Constants.USER_ID, "" + GlucoseMeasurementId, "0"},
            null, null, "GlucoseMeasurementId Desc");

        // With several matching links, the filter fixes GlucoseMeasurementId, so the sort does not
        // choose among them; the MedicationId comes from whichever row the cursor places first.
        if (MeasurementMedicationCursor.getCount() > 0) {
            if (MeasurementMedicationCursor.moveToFirst()) {
                medicationId = MeasurementMedicationCursor.getInt(MeasurementMedicationCursor.getColumnIndex("MedicationId"));
            }
        }

        // The cursor is closed before closeDatabase, so it is never read after its connection is
        // released.
        MeasurementMedicationCursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return medicationId;
    }

    /**
     * to get Medication Name
     *
     * @param medicationId associated with Medication
     * @return String Medication Name
     */
    public String getMedicationName(final int medicationId) {

        // Returned unchanged when the medication is missing, belongs to another user or is flagged
        // deleted.
        String medicationName = "";

        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // Uses the same user and IsDeleted filters as getMedicationId, so a deleted medication
        // yields an empty name, not its old one.
        final Cursor medicationCursor = database.query("Medication", new String[]{"MedicationName"},
            "UserId=? AND MedicationId=? AND IsDeleted=?", new String[]{
                "" + Constants.USER_ID, "" + medicationId, "0"},
            null, null, null);

        if (medicationCursor.getCount() > 0) {

            if (medicationCursor.moveToFirst()) {
                medicationName = medicationCursor.getString(medicationCursor.getColumnIndex("MedicationName"));
            }

        }

        medicationCursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return medicationName;
    }

    /**
     * Queues a copy of one GlucoseMeasurements row for synchronization. When the guard below is
     * false, nothing is opened or written.
     */
    public void manageHistory(final int glucoseMeasurementId) {

        // Sync records are written only when Constants.IS_CLOUD is set or Constants.IS_GUEST is
        // not; otherwise the call does nothing.
        if(Constants.IS_CLOUD || !Constants.IS_GUEST) {
            final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

            // The id is an int concatenated into the SQL, so only digits and a possible minus sign
            // can reach the statement.
            final Cursor cursor = database.rawQuery("Select * from GlucoseMeasurements Where GlucoseMeasurementID=" +
                    glucoseMeasurementId, null);
            // The whole cursor result is serialized before any row is read here, so the queued
            // text holds the row exactly as stored.
            String mRecordJSON = CommonDataHelper.getJSONString(context, cursor);

            ContentValues syncRecord = new ContentValues();

            syncRecord.put("UserId", Constants.USER_ID);
            // This label is singular, unlike the GlucoseMeasurements table queried above. Whatever
            // reads the queue sees this text, so changing it changes what is queued.
            syncRecord.put("TableName", "GlucoseMeasurement");
            syncRecord.put("RecordData", mRecordJSON);
            // The row id returned by insert is ignored, so a failed insert is not reported to the
            // caller.
            database.insert("SynchronizationQueue", null, syncRecord);

            // The source cursor stays open until the queue row is written, then it is released
            // along with the database.
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Removes stored daily averages for only two days: the day of startDate and the day of
     * endDate. It runs before insertGlucoseDailyAverageOfUser so the rebuild does not add
     * duplicate rows.
     */
    public void deleteGlucoseDailyAverageOfUser(int userId, String startDate, String endDate) {

        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // The selected rows are never read. The cursor only tells whether the user has any daily
        // rows, and the delete is skipped when there are none.
        Cursor daialyAvgCursor = database.rawQuery("Select * from GlucoseDailyAverages where UserId=" + userId, null);

        if (daialyAvgCursor.getCount() > 0) {
            // strfTime reduces each argument to yyyy-MM-dd, so a value carrying a time of day
            // still matches the stored Date. Days between startDate and endDate are not touched.
            database.execSQL("Delete from GlucoseDailyAverages where Date in (strfTime('%Y-%m-%d',?),strfTime('%Y-%m-%d',?)) and UserId = " + userId,
                    new Object[]{startDate, endDate});
        }
        daialyAvgCursor.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds daily averages for the day of startDate and the day of endDate from
     * GlucoseMeasurements, the same two days deleteGlucoseDailyAverageOfUser clears.
     */
    public void insertGlucoseDailyAverageOfUser(int userId, String startDate, String endDate) {

        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // The first SELECT yields one row per day and DeviceClassDurationSettingId. The UNION ALL
        // half yields one row per day over all settings, with DayDuration 0. A day with readings
        // under two settings therefore gets three rows. IsAddedManually is not grouped, so SQLite
        // takes its value from one row of each group.
        String dailyAverageQuery = "Insert into GlucoseDailyAverages(UserId, Date, DayDuration, AvgValuemmol, AvgValuemgdl, IsManualRecord) " +
                " Select UserId, strfTime('%Y-%m-%d', MeasurementDate) AS Date, DeviceClassDurationSettingId AS DayDuration, " +
                "avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl, IsAddedManually AS IsManualRecord " +
                " from GlucoseMeasurements Where strfTime('%Y-%m-%d', MeasurementDate) in (strfTime('%Y-%m-%d', ?), strfTime('%Y-%m-%d', ?)) and UserId = ? " +
                " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ? " +
                " Group By strfTime('%Y-%m-%d', MeasurementDate), DeviceClassDurationSettingId  " +
                " UNION ALL " +
                " Select UserId, strfTime('%Y-%m-%d', MeasurementDate) AS Date, 0 AS DayDuration, " +
                "avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl, IsAddedManually AS IsManualRecord " +
                " from GlucoseMeasurements  Where strfTime('%Y-%m-%d', MeasurementDate) in (strfTime('%Y-%m-%d', ?), strfTime('%Y-%m-%d', ?)) and UserId = ? " +
                " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ? " +
                " Group By strfTime('%Y-%m-%d', MeasurementDate) Order by 2, 3";

        // Placeholders are numbered in the order they appear in the SQL: date pair, user, lower
        // and upper limit, then the same five again for the second SELECT. Editing the query means
        // renumbering these binds.
        SQLiteStatement compiledStatement = database.compileStatement(dailyAverageQuery);
        compiledStatement.bindString(1, startDate);
        compiledStatement.bindString(2, endDate);
        compiledStatement.bindLong(3, userId);
        // Only readings with SugarLevel_mgdl from 20 to 630 inclusive enter any average. The same
        // pair of limits is bound in every average query in this helper.
        compiledStatement.bindDouble(4, 20.0);
        compiledStatement.bindDouble(5, 630.0);
        compiledStatement.bindString(6, startDate);
        compiledStatement.bindString(7, endDate);
        compiledStatement.bindLong(8, userId);
        compiledStatement.bindDouble(9, 20.0);
        compiledStatement.bindDouble(10, 630.0);
        // One executeInsert runs the whole INSERT … SELECT and adds every produced row. When no
        // reading matches, nothing is inserted and no error is raised.
        compiledStatement.executeInsert();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Removes stored weekly averages for the week containing startDate and the week containing
     * endDate, using the same week arithmetic as insertGlucoseWeeklyAverageOfUser so the keys line
     * up.
     */
    public void deleteGlucoseWeeklyAverageOfUser(int userId, String startDate, String endDate) {

        final SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
        // The result is only counted. A user with no weekly rows skips the delete.
        Cursor WeeklyAvgCursor = mDatabase.rawQuery("Select * from GlucoseWeeklyAverages where UserId=" + userId, null);

        if (WeeklyAvgCursor.getCount() > 0) {

            // The week start is computed the same way as in the insert: move forward to the next
            // week end day (Saturday, or Sunday when FIRST_DAY_OF_WEEK is not 0), or stay if the
            // day is already that day, then go back 6 days. For 2024-01-10, a Wednesday, with
            // Sunday-start weeks that gives 2024-01-13 minus 6 = 2024-01-07, a Sunday.
            String weekday = Constants.FIRST_DAY_OF_WEEK == 0 ? "'weekday 6'" : "'weekday 0'";
            // The two arguments give at most two week starts, so weeks lying strictly between the
            // two dates keep their stored rows.
            mDatabase.execSQL(
                    "Delete from GlucoseWeeklyAverages where " +
                            "WeekStartDate in (date(?, 'start of day', " + weekday + ", '-6 days'), date(?, 'start of day', " + weekday + ", '-6 days')) " +
                            "and UserId = " + userId,
                    new Object[]{startDate, endDate}
            );

        }
        WeeklyAvgCursor.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds weekly averages for the weeks containing startDate and endDate. The week layout
     * depends on Constants.FIRST_DAY_OF_WEEK, which is read at call time.
     */
    public void insertGlucoseWeeklyAverageOfUser(int userId, String startDate, String endDate) {

        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        String weeklyAverageQuery = "";

        // With 0, a week runs Sunday to Saturday. Any other value gives Monday-to-Sunday weeks
        // from the else branch.
        if (Constants.FIRST_DAY_OF_WEEK == 0) {
            // SQLite's 'weekday 6' moves forward to the next Saturday, or stays on a Saturday.
            // WeekEndDate is that day and WeekStartDate is six days earlier. The filter compares
            // week starts, so any reading in the same week as startDate or endDate is included.
            // Grouping follows the daily query: per duration setting, plus a DayDuration 0 row per
            // week.
            weeklyAverageQuery = "Insert into GlucoseWeeklyAverages(UserId, WeekStartDate, WeekEndDate, DayDuration, AvgValuemmol, AvgValuemgdl, IsManualRecord) " +
                    " Select UserId, date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, DeviceClassDurationSettingId AS " +
                    "DayDuration,  avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl, IsAddedManually AS IsManualRecord from GlucoseMeasurements " +
                    " where date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') in (date(?, 'start of day', 'weekday 6', '-6 days'),date(?, 'start of day', 'weekday 6', '-6 days')) " +
                    " and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ? Group By date(MeasurementDate, 'start of day', 'weekday 6', '-6 days'), " +
                    "DeviceClassDurationSettingId " +
                    "UNION ALL " +
                    "Select UserId, date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, 0 AS DayDuration, " +
                    " avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl, IsAddedManually AS IsManualRecord " +
                    " from GlucoseMeasurements where date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') in (date(?, 'start of day', 'weekday 6', '-6 days'),date(?, 'start of day', 'weekday 6', '-6 days')) " +
                    " and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ? " +
                    " Group By date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') " +
                    "Order by 2,4";
        } else {
            // 'weekday 0' moves forward to a Sunday, so the week ends Sunday and starts the Monday
            // six days before. A Wednesday moves four days ahead to Sunday, then back six days to
            // the Monday two days before it.
            weeklyAverageQuery = "Insert into GlucoseWeeklyAverages(UserId, WeekStartDate, WeekEndDate, DayDuration, AvgValuemmol, AvgValuemgdl, IsManualRecord) " +
                    " Select UserId, date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 0') AS WeekEndDate, DeviceClassDurationSettingId AS " +
                    "DayDuration,  avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl, IsAddedManually AS IsManualRecord from GlucoseMeasurements " +
                    " where date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') in (date(?, 'start of day', 'weekday 0', '-6 days'),date(?, 'start of day', 'weekday 0', '-6 days')) " +
                    " and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ? Group By date(MeasurementDate, 'start of day', 'weekday 0', '-6 days'), " +
                    "DeviceClassDurationSettingId " +
                    "UNION ALL " +
                    "Select UserId, date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 0') AS WeekEndDate, 0 AS DayDuration, " +
                    " avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl, IsAddedManually AS IsManualRecord " +
                    " from GlucoseMeasurements where date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') in (date(?, 'start of day', 'weekday 0', '-6 days'),date(?, 'start of day', 'weekday 0', '-6 days')) " +
                    " and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ? " +
                    " Group By date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') " +
                    "Order by 2,4";

        }

        // The two branches share one placeholder layout, so these binds serve both. Both halves of
        // the union take startDate, endDate, userId and the 20 and 630 limits in that order.
        SQLiteStatement compiledStatement = database.compileStatement(weeklyAverageQuery);
        compiledStatement.bindString(1, startDate);
        compiledStatement.bindString(2, endDate);
        compiledStatement.bindLong(3, userId);
        compiledStatement.bindDouble(4, 20.0);
        compiledStatement.bindDouble(5, 630.0);
        compiledStatement.bindString(6, startDate);
        compiledStatement.bindString(7, endDate);
        compiledStatement.bindLong(8, userId);
        compiledStatement.bindDouble(9, 20.0);
        compiledStatement.bindDouble(10, 630.0);
        compiledStatement.executeInsert();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Removes stored monthly averages for the calendar month of startDate and the month of
     * endDate. When both dates fall in the same month, the two OR branches match the same rows.
     */
    public void deleteGlucoseMonthlyAverageOfUser(int userId, String startDate, String endDate) {

        final SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor monthlyAvgCursor = mDatabase.rawQuery("Select * from GlucoseMonthlyAverages where UserId=" + userId, null);

        if (monthlyAvgCursor.getCount() > 0) {

            // Year and month are taken separately from each date, so every date is passed twice.
            // strftime gives a four-digit year and a zero-padded two-digit month as text.
            mDatabase.execSQL(
                    "Delete from GlucoseMonthlyAverages where " +
                            "((Year = strfTime('%Y',?) and Month =strfTime('%m',?)) or " +
                            "(Year == strfTime('%Y',?) and Month = strfTime('%m',?))) " +
                            "and UserId = " + userId,
                    new Object[]{startDate, startDate, endDate, endDate}
            );

        }
        monthlyAvgCursor.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds monthly averages for the months containing startDate and endDate. Months between
     * them are not recomputed.
     */
    public void insertGlucoseMonthlyAverageOfUser(int userId, String startDate, String endDate) {

        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // Groups by the combined year-month text but stores Year and Month as separate columns,
        // the same two values deleteGlucoseMonthlyAverageOfUser compares. Rows are inserted
        // ordered by Year, Month and then DayDuration.
        String monthlyAverageQuery = "Insert into GlucoseMonthlyAverages(UserId, Year, Month, DayDuration, AvgValuemmol, AvgValuemgdl, IsManualRecord) " +
                " Select UserId, strfTime('%Y', MeasurementDate) AS Year, strfTime('%m', MeasurementDate) AS Month, DeviceClassDurationSettingId AS DayDuration, " +
                "avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl, IsAddedManually AS IsManualRecord " +
                "from GlucoseMeasurements where (" +
                "(strfTime('%Y', MeasurementDate) = strfTime('%Y', ?) and strfTime('%m', MeasurementDate) =strfTime('%m', ?)) or " +
                "(strfTime('%Y', MeasurementDate) == strfTime('%Y', ?) and strfTime('%m', MeasurementDate) = strfTime('%m', ?))" +
                ") and UserId = ? " +
                "and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ? " +
                "Group By strfTime('%Y-%m', MeasurementDate), DeviceClassDurationSettingId " +
                "UNION ALL " +
                "Select UserId, strfTime('%Y', MeasurementDate) AS Year, strfTime('%m', MeasurementDate) AS Month, 0 AS DayDuration, " +
                "avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl, IsAddedManually AS IsManualRecord " +
                "from GlucoseMeasurements where (" +
                "(strfTime('%Y', MeasurementDate) = strfTime('%Y', ?) and strfTime('%m', MeasurementDate) =strfTime('%m', ?)) or " +
                "(strfTime('%Y', MeasurementDate) = strfTime('%Y', ?) and strfTime('%m', MeasurementDate) = strfTime('%m', ?))" +
                ") and UserId = ? " +
                "and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ? " +
                "Group By strfTime('%Y-%m', MeasurementDate) " +
                "Order by 2, 3, 4";


        // This query has fourteen placeholders, not ten. Each date is bound twice, once for its
        // year and once for its month, followed by userId and the two limits, and all seven repeat
        // for the second SELECT.
        SQLiteStatement compiledStatement = database.compileStatement(monthlyAverageQuery);
        compiledStatement.bindString(1, startDate);
        compiledStatement.bindString(2, startDate);
        compiledStatement.bindString(3, endDate);
        compiledStatement.bindString(4, endDate);
        compiledStatement.bindLong(5, userId);
        compiledStatement.bindDouble(6, 20.0);
        compiledStatement.bindDouble(7, 630.0);

        compiledStatement.bindString(8, startDate);
        compiledStatement.bindString(9, startDate);
        compiledStatement.bindString(10, endDate);
        compiledStatement.bindString(11, endDate);
        compiledStatement.bindLong(12, userId);
        compiledStatement.bindDouble(13, 20.0);
        compiledStatement.bindDouble(14, 630.0);

        compiledStatement.executeInsert();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Removes stored yearly averages for the year of startDate and the year of endDate; a range
     * spanning three or more years leaves the middle years untouched.
     */
    public void deleteGlucoseYearlyAverageOfUser(int userId, String startDate, String endDate) {

        final SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor yearlyAvgCursor = mDatabase.rawQuery("Select * from GlucoseYearlyAverages where UserId=" + userId, null);

        if (yearlyAvgCursor.getCount() > 0) {

            // strftime('%Y') reduces each date to its four-digit year text before the comparison.
            mDatabase.execSQL(
                    "Delete from GlucoseYearlyAverages where " +
                            "Year in (strfTime('%Y', ?),strfTime('%Y',?)) " +
                            "and UserId = " + userId,
                    new Object[]{startDate, endDate}
            );

        }
        yearlyAvgCursor.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds yearly averages for the years of startDate and endDate. As with the other periods,
     * there is one row per duration setting plus an overall row with DayDuration 0.
     */
    public void insertGlucoseYearlyAverageOfUser(int userId, String startDate, String endDate) {

        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // Rows are inserted ordered by Year, then DayDuration.
        String yearlyAverageQuery = "Insert into GlucoseYearlyAverages(UserId, Year, DayDuration, AvgValuemmol, AvgValuemgdl, IsManualRecord) " +
                "Select UserId, strfTime('%Y', MeasurementDate) AS Year, DeviceClassDurationSettingId AS DayDuration, " +
                "avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl, IsAddedManually AS IsManualRecord " +
                "from GlucoseMeasurements where strfTime('%Y', MeasurementDate) in (strfTime('%Y', ?),strfTime('%Y', ?)) and UserId = ? " +
                "and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ? " +
                "Group By strfTime('%Y', MeasurementDate), DeviceClassDurationSettingId " +
                "UNION ALL " +
                "Select UserId, strfTime('%Y', MeasurementDate) AS Year, 0 AS DayDuration, " +
                "avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl, IsAddedManually AS IsManualRecord " +
                "from GlucoseMeasurements where strfTime('%Y', MeasurementDate) in (strfTime('%Y', ?),strfTime('%Y', ?)) " +
                " and UserId = ? " +
                "and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ? " +
                "Group By strfTime('%Y', MeasurementDate) " +
                "Order by 2, 3";

        // Same ten-slot layout as the daily and weekly queries: two dates, user, the 20 and 630
        // limits, and then all five again for the second SELECT.
        SQLiteStatement compiledStatement = database.compileStatement(yearlyAverageQuery);
        compiledStatement.bindString(1, startDate);
        compiledStatement.bindString(2, endDate);
        compiledStatement.bindLong(3, userId);
        compiledStatement.bindDouble(4, 20.0);
        compiledStatement.bindDouble(5, 630.0);

        compiledStatement.bindString(6, startDate);
        compiledStatement.bindString(7, endDate);
        compiledStatement.bindLong(8, userId);
        compiledStatement.bindDouble(9, 20.0);
        compiledStatement.bindDouble(10, 630.0);

        compiledStatement.executeInsert();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns the row id from insert cast to int. SQLiteDatabase.insert returns -1 when the row
     * cannot be inserted, so a negative result means nothing was stored.
     */
    public int insertMedicationRefRecord(final ContentValues medicationRef) {

        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        final int medicationRefId =
                (int) database.insert("MeasurementMedicationRef", null, medicationRef);

        DatabaseManager.getInstance().closeDatabase();

        return medicationRefId;
    }

    /**
     * Queues one MeasurementMedicationRef row for synchronization. The record is extended with the
     * Source of its glucose measurement and of its medication.
     */
    public void manageMedicationRefHistory(final int glucoseMeasurementId) {

        if(Constants.IS_CLOUD || !Constants.IS_GUEST) {
            final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

            // Despite the parameter name, the value is matched against MeasurementMedicationId, so
            // it must be a ref row id, not a glucose measurement id.
            final Cursor cursor = database.rawQuery("Select * from MeasurementMedicationRef Where MeasurementMedicationId=" +
                    glucoseMeasurementId, null);

            // replaceAll is case-sensitive. Only the exact text MeasurementID is renamed, and keys
            // such as GlucoseMeasurementId, which end in a lowercase "Id", are left unchanged.
            String mRecordJSON = CommonDataHelper.getJSONString(context, cursor).replaceAll("MeasurementID", "BPMeasurementId");
            // The first row supplies the MedicationId and GlucoseMeasurementId that drive the two
            // Source lookups below.
            cursor.moveToFirst();
            int medicationId = cursor.getInt(cursor.getColumnIndex("MedicationId"));
            int gmId = cursor.getInt(cursor.getColumnIndex("GlucoseMeasurementId"));
            // Looks up the Source of the linked measurement without filtering on IsDeleted.
            final Cursor cursor2 = database.rawQuery("Select Source from GlucoseMeasurements Where GlucoseMeasurementID=" +
                    gmId, null);
            // Safe to close here because the needed values are already copied into locals and the
            // record string.
            cursor.close();

            // the closing character of the record is replaced to append the source fields
            cursor2.moveToFirst();
            // For a record ending in "}", the result ends with
            // ,\"GlucoseMeasurementRecordSource\":\"S\"} where S is the measurement's Source. Each
            // \" in the stored text is a backslash followed by a quote. A null Source is written
            // as the text null.
            mRecordJSON = mRecordJSON.substring(0, mRecordJSON.length() - 1) + ",";
            mRecordJSON += "\\\"GlucoseMeasurementRecordSource\\\"" + ":";
            mRecordJSON += "\\\"" + cursor2.getString(cursor2.getColumnIndex("Source")) + "\\\"";
            mRecordJSON += "}";

            // Looks up the Source of the linked medication by id only, with no IsDeleted filter.
            final Cursor cursor3 = database.rawQuery("Select Source from Medication Where MedicationId=" +
                    medicationId, null);
            cursor2.close();

            cursor3.moveToFirst();
            // The same trim-and-append step runs again on the brace added just above, so
            // MedicationRecordSource lands after GlucoseMeasurementRecordSource and the string
            // still ends in one closing brace.
            mRecordJSON = mRecordJSON.substring(0, mRecordJSON.length() - 1) + ",";
            mRecordJSON += "\\\"MedicationRecordSource\\\"" + ":";
            mRecordJSON += "\\\"" + cursor3.getString(cursor3.getColumnIndex("Source")) + "\\\"";
            mRecordJSON += "}";

            ContentValues syncRecord = new ContentValues();

            syncRecord.put("UserId", Constants.USER_ID);
            // The label matches the table name exactly, unlike the singular label used by
            // manageHistory.
            syncRecord.put("TableName", "MeasurementMedicationRef");
            syncRecord.put("RecordData", mRecordJSON);
            database.insert("SynchronizationQueue", null, syncRecord);

            // cursor3 is kept open until the queue insert, then released together with the
            // database.
            cursor3.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Soft-deletes every medication link of one glucose measurement and queues each changed link
     * for synchronization. The rows are flagged IsDeleted = 1 and are not removed.
     */
    public void deleteMedicationRef(final int glucoseMeasurementId) {

        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Fetches the live links only to borrow a Source string. When none exist, nothing is
        // updated or queued.
        Cursor measurementMedicationRefCursor = database.query("MeasurementMedicationRef",
            new String[]{"MeasurementMedicationId", "Source"},
            "GlucoseMeasurementId=? AND IsDeleted=0", new String[]{
                String.valueOf(glucoseMeasurementId)},
            null, null, null);

        if (measurementMedicationRefCursor.getCount() > 0) {

            // Only the first live link's Source is used, and the new UpdatedSource built from it
            // is written to every link of the measurement.
            measurementMedicationRefCursor.moveToFirst();
            String measurementMedicationRowSource = measurementMedicationRefCursor.getString(
                measurementMedicationRefCursor.getColumnIndex("Source"));
            measurementMedicationRefCursor.close();
            Date currentDate = new Date();
            // globalTime and source are computed once and written to every updated row. The
            // follow-up query uses this pair to find the rows just changed.
            final String globalTime =
                Constants.getDateFormatting(currentDate,
                    com.obbetia.connect.healthmanager.helperclasses.
                        Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true);
            // Keeps the part of the old Source from "MMR" onward and prefixes the app and device
            // values. If "MMR" is absent, indexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException before any row is updated.
            String source =
                Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID +
                    measurementMedicationRowSource.substring(
                        measurementMedicationRowSource.indexOf("MMR"),
                        measurementMedicationRowSource.length());
            // UpdatedDate is to the second, while globalTime comes from a separate formatter
            // pattern and is the value used to re-select the rows.
            String updatedDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.setAndGetDynamicSDF("yyyy-MM-dd HH:mm:ss").format(currentDate);
            ContentValues measurementMedicationContentValues = new ContentValues();
            measurementMedicationContentValues.put("IsDeleted", 1);
            measurementMedicationContentValues.put("UpdatedDate", updatedDate);
            measurementMedicationContentValues.put("GlobalTime",globalTime);
            measurementMedicationContentValues.put("UpdatedSource",source);
            // The where clause has no IsDeleted filter, so links already flagged deleted for this
            // measurement are stamped again and picked up by the next query.
            database.update("MeasurementMedicationRef", measurementMedicationContentValues,
                "GlucoseMeasurementId=" + glucoseMeasurementId, null);

            // Finds the rows stamped by this call through the shared UpdatedSource and GlobalTime,
            // and returns their ids for sync.
            measurementMedicationRefCursor =
                database.query("MeasurementMedicationRef",
                    new String[]{"MeasurementMedicationId"},
                    "UpdatedSource=? AND IsDeleted=1 AND GlobalTime=?", new String[] {
                        source, globalTime}, null, null, null);

            measurementMedicationRefCursor.moveToFirst();
            // Each stamped row gets the same record build as manageMedicationRefHistory:
            // serialize, rename MeasurementID, and append both Source fields.
            while (!measurementMedicationRefCursor.isAfterLast()) {

                final Cursor cursor =
                    database.rawQuery("Select * from MeasurementMedicationRef Where MeasurementMedicationId=" +
                        measurementMedicationRefCursor.getInt(measurementMedicationRefCursor.getColumnIndex("MeasurementMedicationId")), null);

                // Every row is re-read by id so the queued record shows the values after the
                // update, including IsDeleted = 1.
                String mRecordJSON = CommonDataHelper.getJSONString(context, cursor).replaceAll("MeasurementID", "BPMeasurementId");
                cursor.moveToFirst();
                int medicationId = cursor.getInt(cursor.getColumnIndex("MedicationId"));
                int gmId = cursor.getInt(cursor.getColumnIndex("GlucoseMeasurementId"));
                // The measurement's Source is read whether or not the measurement itself is
                // flagged deleted.
                final Cursor cursor2 = database.rawQuery("Select Source from GlucoseMeasurements Where GlucoseMeasurementId=" +
                    gmId, null);
                cursor.close();

                // the closing character of the record is replaced to append the source fields
                cursor2.moveToFirst();
                // Same brace trick as in manageMedicationRefHistory: the closing character is
                // dropped, the pair is appended, and a new brace closes the record.
                mRecordJSON = mRecordJSON.substring(0, mRecordJSON.length() - 1) + ",";
                mRecordJSON += "\\\"GlucoseMeasurementRecordSource\\\"" + ":";
                mRecordJSON += "\\\"" + cursor2.getString(cursor2.getColumnIndex("Source")) + "\\\"";
                mRecordJSON += "}";

                // As in manageMedicationRefHistory, the Medication Source is read whether or not
                // the medication is deleted.
                final Cursor cursor3 = database.rawQuery("Select Source from Medication Where " +
                                                             "MedicationId=" +
                    medicationId, null);
                cursor2.close();

                cursor3.moveToFirst();
                // Appends MedicationRecordSource after GlucoseMeasurementRecordSource, in the same
                // order the single-row method uses.
                mRecordJSON = mRecordJSON.substring(0, mRecordJSON.length() - 1) + ",";
                mRecordJSON += "\\\"MedicationRecordSource\\\"" + ":";
                mRecordJSON += "\\\"" + cursor3.getString(cursor3.getColumnIndex("Source")) + "\\\"";
                mRecordJSON += "}";

                // Checked per row, after the update. When the guard is false, the links are still
                // flagged deleted locally, but nothing is queued.
                if(Constants.IS_CLOUD || !Constants.IS_GUEST) {
                    ContentValues syncRecord = new ContentValues();
                    syncRecord.put("UserId", Constants.USER_ID);
                    syncRecord.put("TableName", "MeasurementMedicationRef");
                    syncRecord.put("RecordData", mRecordJSON);
                    database.insert("SynchronizationQueue", null, syncRecord);
                }
                // Advancing last means that at isAfterLast every stamped row has been queued once.
                measurementMedicationRefCursor.moveToNext();
            }
        }

        // Closes either the first cursor, when no live link was found, or the re-query cursor
        // after the loop.
        measurementMedicationRefCursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Clears all of a user's weekly averages, for the full rebuild in reCalculateAverages(int).
     */
    public void deleteGlucoseWeeklyAverageOfUser(int userId) {

        final SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor WeeklyAvgCursor = mDatabase.rawQuery("Select * from GlucoseWeeklyAverages where UserId=" + userId, null);

        // The count is read first, so the null check after it never stops a call on a null cursor.
        // Rows are removed only when the user has some.
        if (WeeklyAvgCursor.getCount() > 0 && WeeklyAvgCursor != null) {
            mDatabase.delete("GlucoseWeeklyAverages", "UserId=?", new String[]{"" + userId});
        }
        WeeklyAvgCursor.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Clears all of a user's daily averages, in the same way as the weekly version.
     */
    public void deleteGlucoseDailyAverageOfUser(int userId) {

        final SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor daialyAvgCursor = mDatabase.rawQuery("Select * from GlucoseDailyAverages where UserId=" + userId, null);

        if (daialyAvgCursor.getCount() > 0 && daialyAvgCursor != null) {
            mDatabase.delete("GlucoseDailyAverages", "UserId=?", new String[]{"" + userId});
        }
        daialyAvgCursor.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Clears all of a user's monthly averages, in the same way as the weekly version.
     */
    public void deleteGlucoseMonthlyAverageOfUser(int userId) {

        final SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor monthlyAvgCursor = mDatabase.rawQuery("Select * from GlucoseMonthlyAverages where UserId=" + userId, null);

        if (monthlyAvgCursor.getCount() > 0 && monthlyAvgCursor != null) {
            mDatabase.delete("GlucoseMonthlyAverages", "UserId=?", new String[]{"" + userId});
        }
        monthlyAvgCursor.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Clears all of a user's yearly averages, in the same way as the weekly version.
     */
    public void deleteGlucoseYearlyAverageOfUser(int userId) {

        final SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor yearlyAvgCursor = mDatabase.rawQuery("Select * from GlucoseYearlyAverages where UserId=" + userId, null);

        if (yearlyAvgCursor.getCount() > 0 && yearlyAvgCursor != null) {
            mDatabase.delete("GlucoseYearlyAverages", "UserId=?", new String[]{"" + userId});
        }
        yearlyAvgCursor.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Same aggregation as the ranged daily insert but without a date filter, so every day with
     * qualifying readings gets its per-setting rows and its DayDuration 0 row.
     */
    public void insertGlucoseDailyAverageOfUser(int userId) {

        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        String dailyAverageQuery = "Insert into GlucoseDailyAverages(UserId, Date, DayDuration, AvgValuemmol, AvgValuemgdl, IsManualRecord) " +
                " Select UserId, strfTime('%Y-%m-%d', MeasurementDate) AS Date, DeviceClassDurationSettingId AS DayDuration, " +
                "avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl, IsAddedManually AS IsManualRecord " +
                " from GlucoseMeasurements Where UserId = ? " +
                " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ? " +
                " Group By strfTime('%Y-%m-%d', MeasurementDate), DeviceClassDurationSettingId  " +
                " UNION ALL " +
                " Select UserId, strfTime('%Y-%m-%d', MeasurementDate) AS Date, 0 AS DayDuration, " +
                "avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl, IsAddedManually AS IsManualRecord " +
                " from GlucoseMeasurements  Where  UserId = ? " +
                " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ? " +
                " Group By strfTime('%Y-%m-%d', MeasurementDate) Order by 2, 3";

        // Six placeholders: userId and the 20 and 630 limits for each half of the union.
        SQLiteStatement compiledStatement = database.compileStatement(dailyAverageQuery);
        compiledStatement.bindLong(1, userId);
        compiledStatement.bindDouble(2, 20.0);
        compiledStatement.bindDouble(3, 630.0);
        compiledStatement.bindLong(4, userId);
        compiledStatement.bindDouble(5, 20.0);
        compiledStatement.bindDouble(6, 630.0);
        compiledStatement.executeInsert();
        // The statement is closed after executing, before the database is released.
        compiledStatement.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds weekly averages across all of a user's readings. It follows the same Sunday or
     * Monday week choice from Constants.FIRST_DAY_OF_WEEK as the ranged version.
     */
    public void insertGlucoseWeeklyAverageOfUser(int userId) {

        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        String weeklyAverageQuery = "";

        // Week boundaries must match deleteGlucoseWeeklyAverageOfUser(int, String, String), which
        // also reads FIRST_DAY_OF_WEEK. If the setting changes between rebuilds, later ranged
        // deletes look for week starts that the stored rows do not use.
        if (Constants.FIRST_DAY_OF_WEEK == 0) {
            weeklyAverageQuery = "Insert into GlucoseWeeklyAverages(UserId, WeekStartDate, WeekEndDate, DayDuration, AvgValuemmol, AvgValuemgdl, IsManualRecord) " +
                    " Select UserId, date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, DeviceClassDurationSettingId AS " +
                    "DayDuration,  avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl, IsAddedManually AS IsManualRecord from GlucoseMeasurements " +
                    " where  UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ? Group By date(MeasurementDate, 'start of day', 'weekday 6', '-6 days'), " +
                    "DeviceClassDurationSettingId " +
                    "UNION ALL " +
                    "Select UserId, date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, 0 AS DayDuration, " +
                    " avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl, IsAddedManually AS IsManualRecord " +
                    " from GlucoseMeasurements where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ? " +
                    " Group By date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') " +
                    "Order by 2,4";
        } else {
            weeklyAverageQuery = "Insert into GlucoseWeeklyAverages(UserId, WeekStartDate, WeekEndDate, DayDuration, AvgValuemmol, AvgValuemgdl, IsManualRecord) " +
                    " Select UserId, date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 0') AS WeekEndDate, DeviceClassDurationSettingId AS " +
                    "DayDuration,  avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl, IsAddedManually AS IsManualRecord from GlucoseMeasurements " +
                    " where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ? Group By date(MeasurementDate, 'start of day', 'weekday 0', '-6 days'), " +
                    "DeviceClassDurationSettingId " +
                    "UNION ALL " +
                    "Select UserId, date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 0') AS WeekEndDate, 0 AS DayDuration, " +
                    " avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl, IsAddedManually AS IsManualRecord " +
                    " from GlucoseMeasurements where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ? " +
                    " Group By date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') " +
                    "Order by 2,4";

        }

        // Both branches use the same six-slot layout, so one set of binds serves either query.
        SQLiteStatement compiledStatement = database.compileStatement(weeklyAverageQuery);
        compiledStatement.bindLong(1, userId);
        compiledStatement.bindDouble(2, 20.0);
        compiledStatement.bindDouble(3, 630.0);
        compiledStatement.bindLong(4, userId);
        compiledStatement.bindDouble(5, 20.0);
        compiledStatement.bindDouble(6, 630.0);
        compiledStatement.executeInsert();
        compiledStatement.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds monthly averages across all of a user's readings, grouped by year-month text and
     * stored as separate Year and Month values.
     */
    public void insertGlucoseMonthlyAverageOfUser(int userId) {

        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        String monthlyAverageQuery = "Insert into GlucoseMonthlyAverages(UserId, Year, Month, DayDuration, AvgValuemmol, AvgValuemgdl, IsManualRecord) " +
                " Select UserId, strfTime('%Y', MeasurementDate) AS Year, strfTime('%m', MeasurementDate) AS Month, DeviceClassDurationSettingId AS DayDuration, " +
                "avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl, IsAddedManually AS IsManualRecord " +
                "from GlucoseMeasurements where UserId = ? " +
                "and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ? " +
                "Group By strfTime('%Y-%m', MeasurementDate), DeviceClassDurationSettingId " +
                "UNION ALL " +
                "Select UserId, strfTime('%Y', MeasurementDate) AS Year, strfTime('%m', MeasurementDate) AS Month, 0 AS DayDuration, " +
                "avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl, IsAddedManually AS IsManualRecord " +
                "from GlucoseMeasurements where UserId = ? " +
                "and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ? " +
                "Group By strfTime('%Y-%m', MeasurementDate) " +
                "Order by 2, 3, 4";


        // Unlike the ranged monthly query, there are no date slots, so only userId and the two
        // limits are bound for each half.
        SQLiteStatement compiledStatement = database.compileStatement(monthlyAverageQuery);
        compiledStatement.bindLong(1, userId);
        compiledStatement.bindDouble(2, 20.0);
        compiledStatement.bindDouble(3, 630.0);
        compiledStatement.bindLong(4, userId);
        compiledStatement.bindDouble(5, 20.0);
        compiledStatement.bindDouble(6, 630.0);
        compiledStatement.executeInsert();
        compiledStatement.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds yearly averages across all of a user's readings. Each year gets one row per
     * duration setting plus a DayDuration 0 row.
     */
    public void insertGlucoseYearlyAverageOfUser(int userId) {

        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        String yearlyAverageQuery = "Insert into GlucoseYearlyAverages(UserId, Year, DayDuration, AvgValuemmol, AvgValuemgdl, IsManualRecord) " +
                "Select UserId, strfTime('%Y', MeasurementDate) AS Year, DeviceClassDurationSettingId AS DayDuration, " +
                "avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl, IsAddedManually AS IsManualRecord " +
                "from GlucoseMeasurements where UserId = ? and " +
                "IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ? " +
                "Group By strfTime('%Y', MeasurementDate), DeviceClassDurationSettingId " +
                "UNION ALL " +
                "Select UserId, strfTime('%Y', MeasurementDate) AS Year, 0 AS DayDuration, " +
                "avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl, IsAddedManually AS IsManualRecord " +
                "from GlucoseMeasurements where UserId = ? and " +
                "IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ? " +
                "Group By strfTime('%Y', MeasurementDate) Order by 2, 3";

        // Six binds: userId, 20 and 630 for the per-setting half, then again for the overall half.
        SQLiteStatement compiledStatement = database.compileStatement(yearlyAverageQuery);
        compiledStatement.bindLong(1, userId);
        compiledStatement.bindDouble(2, 20.0);
        compiledStatement.bindDouble(3, 630.0);

        compiledStatement.bindLong(4, userId);
        compiledStatement.bindDouble(5, 20.0);
        compiledStatement.bindDouble(6, 630.0);

        compiledStatement.executeInsert();
        compiledStatement.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Recomputes every stored average of a user from scratch. Each step opens and closes the
     * database on its own, with no shared transaction, so a failure partway leaves some tables
     * cleared and not yet refilled.
     */
    public void reCalculateAverages(int userId) {

        // All four deletes run before any insert. Running an insert first would have its fresh
        // rows wiped, and skipping a delete would leave duplicate rows beside the new ones.
        deleteGlucoseDailyAverageOfUser(userId);
        deleteGlucoseWeeklyAverageOfUser(userId);
        deleteGlucoseMonthlyAverageOfUser(userId);
        deleteGlucoseYearlyAverageOfUser(userId);

        // The order of the inserts does not matter, because each one reads only
        // GlucoseMeasurements and writes its own table.
        insertGlucoseDailyAverageOfUser(userId);
        insertGlucoseWeeklyAverageOfUser(userId);
        insertGlucoseMonthlyAverageOfUser(userId);
        insertGlucoseYearlyAverageOfUser(userId);
    }

    /**
     * Recomputes only the periods touched by startDate and endDate: their days, weeks, months and
     * years. Periods wholly between the two dates keep their stored values.
     */
    public void reCalculateAverages(int userId, String startDate, String endDate) {

        // Every ranged delete uses the same period arithmetic as its matching insert, so each
        // cleared row is replaced and none is duplicated.
        deleteGlucoseDailyAverageOfUser(userId, startDate, endDate);
        deleteGlucoseWeeklyAverageOfUser(userId, startDate, endDate);
        deleteGlucoseMonthlyAverageOfUser(userId, startDate, endDate);
        deleteGlucoseYearlyAverageOfUser(userId, startDate, endDate);

        insertGlucoseDailyAverageOfUser(userId, startDate, endDate);
        insertGlucoseWeeklyAverageOfUser(userId, startDate, endDate);
        insertGlucoseMonthlyAverageOfUser(userId, startDate, endDate);
        insertGlucoseYearlyAverageOfUser(userId, startDate, endDate);
    }

    /**
     * Lists the live medications linked to one glucose measurement. Both the link and the
     * medication must have IsDeleted = 0.
     */
    public ArrayList<Medication> getMedicationData(int glucoseMeasurementId)
        {
        ArrayList<Medication> medicationList = new ArrayList<>();

        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Unlike the other medication lookups, this join does not filter on UserId. The
        // measurement id is an int concatenated into the SQL text.
        final Cursor cursor =
                database.rawQuery("Select * From MeasurementMedicationRef mref,Medication m where "+
                        " m.IsDeleted=0 AND mref.IsDeleted=0 AND"+
                        " m.MedicationId=mref.MedicationId"+
                        " and GlucoseMeasurementId=" + glucoseMeasurementId,null);

        // When nothing matches, the loop is skipped and an empty list is returned.
        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                Medication medicationData = new Medication();
                // The join makes m.MedicationId equal mref.MedicationId, so it does not matter
                // which table's column getColumnIndex finds.
                medicationData.setMedicationId(cursor.getInt(cursor.getColumnIndex("MedicationId")));
                medicationData.setMedicationName(cursor.getString(cursor.getColumnIndex("MedicationName")));
                medicationData.setDoseUnit(cursor.getString(cursor.getColumnIndex("DoseUnit")));
                // The Dose column is read as a double into the doseValue property.
                medicationData.setDoseValue(cursor.getDouble(cursor.getColumnIndex("Dose")));
                medicationData.setStrength(cursor.getDouble(cursor.getColumnIndex("Strength")));
                medicationData.setStrengthUnit(cursor.getString(cursor.getColumnIndex("StrengthUnit")));
                medicationData.setHowTaken(cursor.getString(cursor.getColumnIndex("HowTaken")));
                medicationData.setHowOftenTaken(cursor.getString(cursor.getColumnIndex("HowOftenTaken")));
                medicationData.setReasonForTaking(cursor.getString(cursor.getColumnIndex("ReasonForTaking")));
                medicationData.setNote(cursor.getString(cursor.getColumnIndex("Note")));
                medicationData.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                medicationList.add(medicationData);
                cursor.moveToNext();
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        // A new list is built on each call, so callers may change it freely, and it is never null.
        return medicationList;
    }
}
