package com.obbetia.connect.healthmanager.data.datahelper;
import android.database.Cursor;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteStatement;

public class ActivitySensorDataHelper {


/*************** To Insert the daily average of activity sensor values *********************/

    /**
     * To insert Daily average values into ASDailyAverages table for the user for the two given dates
     */
    private void insertASDailyAverageOfUser(int pmeasureUserId, String pASMeasurementDate, String pNewMeasurementDate) {
        // Each method opens through DatabaseManager and calls closeDatabase before it returns. The
        // open and close calls must stay paired.
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        // Rebuilds daily rows only for the two given calendar days. Times are stripped with
        // strftime, so any time of day on those days matches. The rows are inserted without
        // removing existing rows for those days.
        String lASDailyAveragesInsertSQL = "Insert into ASDailyAverages" +
                " (UserId, MeasurementDate, NormalDuration, IntensiveDuration, StepsWalked," +
                " StepsRun, NormalDistanceKm, IntensiveDistanceKm, NormalDistanceMiles, IntensiveDistanceMiles, CalConsumption)" +
                " Select ASD.UserId, strfTime('%Y-%m-%d', ASD.MeasurementDate)  AS MeasurementDate," +
                " SUM(ASD.NormalDuration) AS NormalDuration, SUM(ASD.IntensiveDuration) AS IntensiveDuration," +
                " SUM(ASD.StepWalked) AS StepsWalked, SUM(ASD.StepRun) AS StepsRun, " +
                " (SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) AS NormalDistanceKm, " +
                " (SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) AS IntensiveDistanceKm, " +
                " (SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) " +
                " * 0.621371192 AS NormalDistanceMiles, " +
                " (SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000)" +
                " * 0.621371192 AS IntensiveDistanceMiles, " +
                " avg(ASM.DailyCalConsumption) AS CalConsumption " +
                " from ASMeasurementDetails ASD, ASMeasurements ASM" +
                " Where strfTime('%Y-%m-%d', ASD.MeasurementDate) " +
                "in (strfTime('%Y-%m-%d', ?), strfTime('%Y-%m-%d', ?))" +
                " AND ASD.UserId = ? And ifnull(ASM.IsDeleted,0) = 0" +
                " And ifnull(ASD.IsDeleted,0) = 0  And ifnull(ASD.IncludeInGraph,0) = 1" +
                " And ASD.ASMeasurementID = ASM.ASMeasurementID" +
                " Group By ASD.MeasurementDate" +
                " Order by 2, 3";

        SQLiteStatement insertStatement = sqLiteDatabase.compileStatement(lASDailyAveragesInsertSQL);
        // Parameters 1 and 2 are the two dates and parameter 3 is the user id. They must follow
        // the order of the placeholders in the query.
        insertStatement.bindString(1, pASMeasurementDate);
        insertStatement.bindString(2, pNewMeasurementDate);
        insertStatement.bindLong(3, pmeasureUserId);
        insertStatement.executeInsert();
        DatabaseManager.getInstance().closeDatabase();
    }

    /***********To insert the weekly average of ASD table for the given user ****/

    private void insertASWeeklyAverageOfUser(int pmeasureUserId, String pWeeklyAverageStartDate,
                                             String pWeeklyAverageEndDate) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();

        // Weeks running Sunday to Saturday
        String weekStartingSundaySQL = "Insert into ASWeeklyAverages" +
                "(UserId, WeekStartDate, WeekEndDate, NormalDuration, IntensiveDuration, StepsWalked, " +
                "StepsRun, NormalDistanceKm, IntensiveDistanceKm, NormalDistanceMiles, IntensiveDistanceMiles, " +
                "CalConsumption) " +
                "Select ASD.UserId, date(ASD.MeasurementDate, 'start of day', 'weekday 6', '-6 days') " +
                "AS WeekStartDate," +
                " date(ASD.MeasurementDate, 'start of day', 'weekday 6')" +
                " AS WeekEndDate, SUM(ASD.NormalDuration) / Count(Distinct ASD.MeasurementDate) " +
                "AS NormalDuration, SUM(ASD.IntensiveDuration) / Count(Distinct ASD.MeasurementDate) " +
                "AS IntensiveDuration," +
                " SUM(ASD.StepWalked) / Count(Distinct ASD.MeasurementDate) AS StepsWalked, " +
                "SUM(ASD.StepRun) / Count(Distinct ASD.MeasurementDate) AS StepsRun, " +
                "(SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) / Count(Distinct ASD.MeasurementDate) AS NormalDistanceKm, " +
                "(SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) / Count(Distinct ASD.MeasurementDate) AS IntensiveDistanceKm, " +
                "(SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) / Count(Distinct ASD.MeasurementDate) " +
                "* 0.621371192 AS NormalDistanceMiles, " +
                "(SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) / Count(Distinct ASD.MeasurementDate) " +
                "* 0.621371192 AS IntensiveDistanceMiles, " +
                "avg(ASM.DailyCalConsumption) AS CalConsumption" +
                " from ASMeasurementDetails ASD, ASMeasurements ASM " +
                "Where date(ASD.MeasurementDate, 'start of day', 'weekday 6', '-6 days') in " +
                "(date(?, 'start of day', 'weekday 6', '-6 days'),date(?, 'start of day', 'weekday 6', '-6 days'))" +
                (" AND ASD.UserId = ? And ifnull(ASM.IsDeleted,0) = 0") +
                (" And ifnull(ASD.IsDeleted,0) = 0") +
                (" And ifnull(ASD.IncludeInGraph,0) = 1" +
                        " And ASD.ASMeasurementID = ASM.ASMeasurementID") +
                (" Group By date(ASD.MeasurementDate, 'start of day', 'weekday 6', '-6 days')" +
                        " Order by 2,4");

        // Weeks running Monday to Sunday
        String weekStartingMondaySQL = "Insert into ASWeeklyAverages(UserId, WeekStartDate, WeekEndDate, " +
                "NormalDuration, IntensiveDuration, StepsWalked, StepsRun, NormalDistanceKm, IntensiveDistanceKm, " +
                "NormalDistanceMiles, IntensiveDistanceMiles, CalConsumption) Select ASD.UserId, " +
                "date(ASD.MeasurementDate, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate," +
                " date(ASD.MeasurementDate, 'start of day', 'weekday 0') AS WeekEndDate, " +
                "SUM(ASD.NormalDuration) / Count(Distinct ASD.MeasurementDate) AS NormalDuration, " +
                "SUM(ASD.IntensiveDuration) / Count(Distinct ASD.MeasurementDate) AS IntensiveDuration," +
                " SUM(ASD.StepWalked) / Count(Distinct ASD.MeasurementDate) AS StepsWalked, " +
                "SUM(ASD.StepRun) / Count(Distinct ASD.MeasurementDate) AS StepsRun, " +
                "(SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) / Count(Distinct ASD.MeasurementDate) AS NormalDistanceKm, " +
                "(SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) / Count(Distinct ASD.MeasurementDate) AS IntensiveDistanceKm," +
                " (SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) / Count(Distinct ASD.MeasurementDate) " +
                "* 0.621371192 AS NormalDistanceMiles, " +
                "(SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) / Count(Distinct ASD.MeasurementDate) " +
                "* 0.621371192" +
                " AS IntensiveDistanceMiles, " +
                "avg(ASM.DailyCalConsumption) AS CalConsumption" +
                " from ASMeasurementDetails ASD, ASMeasurements ASM" +
                " Where date(ASD.MeasurementDate, 'start of day', 'weekday 6', '-6 days') in " +
                "(date(?, 'start of day', 'weekday 6', '-6 days')," +
                "date(?, 'start of day', 'weekday 6', '-6 days'))" +
                (" AND ASD.UserId = ? And ifnull(ASM.IsDeleted,0) = 0") +
                (" And ifnull(ASD.IsDeleted,0) = 0") +
                (" And ifnull(ASD.IncludeInGraph,0) = 1" +
                        " And ASD.ASMeasurementID = ASM.ASMeasurementID") +
                (" Group By date(ASD.MeasurementDate, 'start of day', 'weekday 0', '-6 days')" +
                        " Order by 2,4");

        // Constants.FIRST_DAY_OF_WEEK equal to 0 picks the Sunday-to-Saturday query. Any other
        // value picks the Monday-to-Sunday one. The bind order below fits both strings: two dates
        // first, then the user id.
        SQLiteStatement insertStatement = sqLiteDatabase.compileStatement(Constants.FIRST_DAY_OF_WEEK == 0 ? weekStartingSundaySQL : weekStartingMondaySQL);
        insertStatement.bindString(1, pWeeklyAverageStartDate);
        insertStatement.bindString(2, pWeeklyAverageEndDate);
        insertStatement.bindLong(3, pmeasureUserId);
        insertStatement.executeInsert();
        DatabaseManager.getInstance().closeDatabase();
    }


    /**************** To insert the monthly average of ASD table for the months of the two given dates ****/

    private void insertASMonthlyAverageOfUser(int pmeasureUserId, String pNewMeasurementDate, String pMeasurementDate) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        String lASMonthlyAveragesInsertSQL = "Insert into ASMonthlyAverages" +
                " (UserId, Year, Month, NormalDuration, IntensiveDuration, StepsWalked, " +
                "StepsRun, NormalDistanceKm, IntensiveDistanceKm, NormalDistanceMiles, IntensiveDistanceMiles, " +
                "CalConsumption)" +
                " Select ASD.UserId, strfTime('%Y', ASD.MeasurementDate) AS Year," +
                " strfTime('%m', ASD.MeasurementDate) AS Month, " +
                "SUM(ASD.NormalDuration) / Count(Distinct ASD.MeasurementDate) AS NormalDuration, " +
                "SUM(ASD.IntensiveDuration) / Count(Distinct ASD.MeasurementDate) AS IntensiveDuration," +
                " SUM(ASD.StepWalked) / Count(Distinct ASD.MeasurementDate) AS StepsWalked, " +
                "SUM(ASD.StepRun) / Count(Distinct ASD.MeasurementDate) AS StepsRun, " +
                "(SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) / Count(Distinct ASD.MeasurementDate) AS NormalDistanceKm, " +
                "(SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) / Count(Distinct ASD.MeasurementDate) AS IntensiveDistanceKm, " +
                "(SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) / Count(Distinct ASD.MeasurementDate) " +
                "* 0.621371192 AS NormalDistanceMiles, " +
                "(SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) / Count(Distinct ASD.MeasurementDate)" +
                " * 0.621371192 AS IntensiveDistanceMiles, " +
                "avg(ASM.DailyCalConsumption) AS CalConsumption" +
                " from ASMeasurementDetails ASD, ASMeasurements ASM" +
                " Where ((strfTime('%Y',ASD.MeasurementDate) = strfTime('%Y', ?) and" +
                " strfTime('%m', ASD.MeasurementDate) =strfTime('%m', ?))" +
                " or (strfTime('%Y', ASD.MeasurementDate) == strfTime('%Y', ?)" +
                " and strfTime('%m', ASD.MeasurementDate) = strfTime('%m', ?)))" +
                (" AND ASD.UserId = ? And ifnull(ASM.IsDeleted,0) = 0") +
                (" And ifnull(ASD.IsDeleted,0) = 0") +
                (" And ifnull(ASD.IncludeInGraph,0) = 1" +
                        " And ASD.ASMeasurementID = ASM.ASMeasurementID") +
                (" Group By strfTime('%Y-%m', ASD.MeasurementDate) Order by 2, 3, 4");

        SQLiteStatement insertStatement = sqLiteDatabase.compileStatement(lASMonthlyAveragesInsertSQL);
        // Parameters 1 and 2 both take the new date (its year and month). Parameters 3 and 4 both
        // take the other date. The user id must stay at parameter 5.
        insertStatement.bindString(1, pNewMeasurementDate);
        insertStatement.bindString(2, pNewMeasurementDate);
        insertStatement.bindString(3, pMeasurementDate);
        insertStatement.bindString(4, pMeasurementDate);
        insertStatement.bindLong(5, pmeasureUserId);
        insertStatement.executeInsert();
        DatabaseManager.getInstance().closeDatabase();
    }


    /******* To insert the yearly average of ASD table for the years of the two given dates ****/

    private void insertASYearlyAverageOfUser(int pmeasureUserId, String pNewMeasurementDate, String pMeasurementDate) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        String lASYearlyAveragesInsertSQL = "Insert into ASYearlyAverages" +
                " (UserId, Year, NormalDuration, IntensiveDuration, StepsWalked, StepsRun, " +
                "NormalDistanceKm, IntensiveDistanceKm, NormalDistanceMiles, IntensiveDistanceMiles, CalConsumption)" +
                " Select ASD.UserId, strfTime('%Y', ASD.MeasurementDate) AS Year, " +
                "SUM(ASD.NormalDuration) / Count(Distinct ASD.MeasurementDate) AS NormalDuration, " +
                "SUM(ASD.IntensiveDuration) / Count(Distinct ASD.MeasurementDate) AS IntensiveDuration," +
                " SUM(ASD.StepWalked) / Count(Distinct ASD.MeasurementDate)  AS StepsWalked," +
                " SUM(ASD.StepRun) / Count(Distinct ASD.MeasurementDate) AS StepsRun, " +
                "(SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) / Count(Distinct ASD.MeasurementDate) AS NormalDistanceKm, " +
                "(SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) / Count(Distinct ASD.MeasurementDate) AS IntensiveDistanceKm, " +
                "(SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) / Count(Distinct ASD.MeasurementDate) " +
                "* 0.621371192 AS NormalDistanceMiles, " +
                "(SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) / Count(Distinct ASD.MeasurementDate) " +
                "* 0.621371192 AS IntensiveDistanceMiles, " +
                "avg(ASM.DailyCalConsumption) AS CalConsumption" +
                " from ASMeasurementDetails ASD, ASMeasurements ASM" +
                " Where strfTime('%Y', ASD.MeasurementDate) in " +
                "(strfTime('%Y', ?),strfTime('%Y', ?))" +
                (" AND ASD.UserId = ? And ifnull(ASM.IsDeleted,0) = 0") +
                (" And ifnull(ASD.IsDeleted,0) = 0") +
                (" And ifnull(ASD.IncludeInGraph,0) = 1" +
                        " And ASD.ASMeasurementID = ASM.ASMeasurementID") +
                (" Group By strfTime('%Y', ASD.MeasurementDate) Order by 2, 3");

        SQLiteStatement insertStatement = sqLiteDatabase.compileStatement(lASYearlyAveragesInsertSQL);
        insertStatement.bindString(1, pNewMeasurementDate);
        insertStatement.bindString(2, pMeasurementDate);
        insertStatement.bindLong(3, pmeasureUserId);
        insertStatement.executeInsert();
        DatabaseManager.getInstance().closeDatabase();
    }


    /************************* To delete the daily average of all measurements of the user *******/

    /**
     * To delete the Daily average data of ASD table of a user
     */
    private void deleteASDailyAverageOfUser(int pmeasureUserId) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        // The user id is an int, so concatenating it into the SQL text can only produce a number.
        // The delete runs only when the count shows at least one row.
        Cursor lASDailyAverages = sqLiteDatabase.rawQuery("Select * from ASDailyAverages where UserId = " + pmeasureUserId, null);
        if(lASDailyAverages.getCount()>0) {
            sqLiteDatabase.execSQL("Delete from ASDailyAverages where UserId = " + pmeasureUserId);
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * To delete the weekly average of the ASD table for a given user
     */
    public void deleteASWeeklyAverageOfUser(int pmeasureUserId) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor lASWeeklyAverages = sqLiteDatabase.rawQuery("Select * from ASWeeklyAverages where UserId = " + pmeasureUserId, null);
        if(lASWeeklyAverages.getCount()>0) {
            sqLiteDatabase.execSQL("Delete from ASWeeklyAverages where UserId = " + pmeasureUserId);
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * To delete the monthly average of the ASD table for a given user
     */
    private void deleteASMonthlyAverageOfUser(int pmeasureUserId) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor lASMonthlyAverages = sqLiteDatabase.rawQuery("Select * from ASMonthlyAverages where UserId=" + pmeasureUserId, null);
        if(lASMonthlyAverages.getCount() > 0 && lASMonthlyAverages != null) {
            // The id is passed as a string argument bound to UserId.
            sqLiteDatabase.delete("ASMonthlyAverages", "UserId=?", new String[]{pmeasureUserId + ""});
        }
        // Closing the cursor releases its resources before the database is closed.
        lASMonthlyAverages.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * To delete the Yearly average of ASD table for a given user
     */
    private void deleteASYearlyAverageOfUser(int pmeasureUserId) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor lASYearlyAverages = sqLiteDatabase.rawQuery("Select * from ASYearlyAverages where UserId=" + pmeasureUserId, null);
        if(lASYearlyAverages.getCount() > 0 && lASYearlyAverages != null) {
            sqLiteDatabase.delete("ASYearlyAverages", "UserId=?", new String[]{pmeasureUserId + ""});
        }
        lASYearlyAverages.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * To insert Daily average values into ASDailyAverages table for all measurements of the user
     */
    private void insertASDailyAverageOfUser(int pmeasureUserId) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        String lASDailyAveragesInsertSQL = "Insert into ASDailyAverages" +
                " (UserId, MeasurementDate, NormalDuration, IntensiveDuration, StepsWalked," +
                " StepsRun, NormalDistanceKm, IntensiveDistanceKm, NormalDistanceMiles, IntensiveDistanceMiles, CalConsumption)" +
                " Select ASD.UserId, strfTime('%Y-%m-%d', ASD.MeasurementDate)  AS MeasurementDate," +
                " SUM(ASD.NormalDuration) AS NormalDuration, SUM(ASD.IntensiveDuration) AS IntensiveDuration," +
                " SUM(ASD.StepWalked) AS StepsWalked, SUM(ASD.StepRun) AS StepsRun, " +
                " (SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) AS NormalDistanceKm, " +
                " (SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) AS IntensiveDistanceKm, " +
                " (SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) " +
                " * 0.621371192 AS NormalDistanceMiles, " +
                " (SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000)" +
                " * 0.621371192 AS IntensiveDistanceMiles, " +
                " avg(ASM.DailyCalConsumption) AS CalConsumption " +
                " from ASMeasurementDetails ASD, ASMeasurements ASM" +
                " Where ASD.UserId = ? And ifnull(ASM.IsDeleted,0) = 0 And ifnull(ASD.IsDeleted,0) = 0  And ifnull(ASD.IncludeInGraph,0) = 1" +
                " And ASD.ASMeasurementID = ASM.ASMeasurementID" +
                " Group By ASD.MeasurementDate" +
                " Order by 2, 3";

        SQLiteStatement insertStatementDailyAverages = sqLiteDatabase.compileStatement(lASDailyAveragesInsertSQL);
        // The user id is the only parameter here.
        insertStatementDailyAverages.bindLong(1, pmeasureUserId);
        insertStatementDailyAverages.executeInsert();
        // The compiled statement is closed after the insert, before the database is closed.
        insertStatementDailyAverages.close();
        DatabaseManager.getInstance().closeDatabase();
    }
}
