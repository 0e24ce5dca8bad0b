package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.database.Cursor;
import com.obbetia.connect.healthmanager.core.json.SleepDetails;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Soft-deletes sleep records and rebuilds the weekly, monthly and yearly average tables from the
 * SleepMaster rows. Each public method opens the database itself and closes it in its finally
 * block, so a failure is logged and never thrown to the caller.
 */
public class SleepDataHelper {

    private final Logger log = LoggerFactory.getLogger(SleepDataHelper.class);

    /**
     * Marks one sleep measurement and its detail rows as deleted instead of removing them, stamps
     * the deletion time and the source of the change, and writes history when the master row was
     * actually changed. Returns the number of master rows updated: 1 on success, and 0 if the row
     * was already deleted, the id did not match or an exception was caught.
     */
    public int deleteSleepMeasurement(SleepMeasurements sleepMeasurements) {
        int i = 0;
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            String sleepMeasurement = sleepMeasurements.getSource();
            Date presentDate = new Date();
            // The same instant is formatted twice: DeletedDate uses the year-month-day
            // hour-minute-second pattern with dashes, and GlobalTime uses the pattern with a "T"
            // separator. Both columns therefore describe one moment.
            String presentDateWithDeletedUpdatedValues = Constants.getDateFormatting(presentDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
            String presentDateWithDeletedUpdatedValuesForInsert = Constants.getDateFormatting(presentDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
            // Keeps the source from the first "SLM" onward and drops whatever prefix the original
            // writer added. If the source has no "SLM", indexOf gives -1 and substring throws, so
            // nothing is updated and 0 is returned. A null source fails the same way.
            sleepMeasurement = sleepMeasurement.substring(sleepMeasurement.indexOf("SLM"), sleepMeasurement.length());
            // The new source is the current app and device prefix followed by the SLM part kept
            // above. This makes the row record which installation deleted it while keeping the
            // original measurement tag.
            String updatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + sleepMeasurement;
            // The model object is updated before the database is, so the caller sees the new
            // DeletedDate, GlobalTime and UpdatedSource even if the update then matches no row.
            sleepMeasurements.setDeletedDate(presentDateWithDeletedUpdatedValues);
            sleepMeasurements.setGlobalTime(presentDateWithDeletedUpdatedValuesForInsert);
            sleepMeasurements.setUpdatedSource(updatedSource);
            ContentValues realisingSleepContentVal = new ContentValues();
            realisingSleepContentVal.put("IsDeleted", true);
            realisingSleepContentVal.put("DeletedDate", sleepMeasurements.getDeletedDate());
            realisingSleepContentVal.put("GlobalTime", sleepMeasurements.getGlobalTime());
            realisingSleepContentVal.put("UpdatedSource", sleepMeasurements.getUpdatedSource());
            // The ifnull(IsDeleted,0) = 0 filter makes a repeated delete match no rows. That keeps
            // i at 0, so history is not written a second time for a row that was already deleted.
            i = sqLiteDatabase.update("SleepMaster", realisingSleepContentVal, "SleepMasterId = ? And ifnull(IsDeleted,0) = 0", new String[]{String.valueOf(sleepMeasurements.getSleepMasterId())});
            if (i > 0) {
                // History is written only when this call actually flipped the row from not deleted
                // to deleted.
                manageHistory(sleepMeasurements.getSleepMasterId());
            }
            // The detail rows are soft-deleted even when the master update matched nothing. This
            // lets a second call still catch detail rows left behind.
            deleteSleepDetail(sleepMeasurements.getSleepMasterId());
        } catch (Exception e) {
            log.error("deleteSleepMeasurement() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return i;
    }

    /**
     * Does the same as deleteSleepMeasurement, except that it writes no master history entry.
     * Detail rows are still deleted, and deleteSleepDetail writes history for them.
     */
    public int deleteSleepMeasurementForSync(SleepMeasurements sleepMeasurements) {
        int i = 0;
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            String sleepMeasurement = sleepMeasurements.getSource();
            Date presentDate = new Date();
            String presentDateWithDeletedUpdatedValues = Constants.getDateFormatting(presentDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
            String presentDateWithDeletedUpdatedValuesForInsert = Constants.getDateFormatting(presentDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
            sleepMeasurement = sleepMeasurement.substring(sleepMeasurement.indexOf("SLM"), sleepMeasurement.length());
            String updatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + sleepMeasurement;
            sleepMeasurements.setDeletedDate(presentDateWithDeletedUpdatedValues);
            sleepMeasurements.setGlobalTime(presentDateWithDeletedUpdatedValuesForInsert);
            sleepMeasurements.setUpdatedSource(updatedSource);
            ContentValues realisingSleepContentVal = new ContentValues();
            realisingSleepContentVal.put("IsDeleted", true);
            realisingSleepContentVal.put("DeletedDate", sleepMeasurements.getDeletedDate());
            realisingSleepContentVal.put("GlobalTime", sleepMeasurements.getGlobalTime());
            realisingSleepContentVal.put("UpdatedSource", sleepMeasurements.getUpdatedSource());
            i = sqLiteDatabase.update("SleepMaster", realisingSleepContentVal, "SleepMasterId = ? And ifnull(IsDeleted,0) = 0", new String[]{String.valueOf(sleepMeasurements.getSleepMasterId())});

            deleteSleepDetail(sleepMeasurements.getSleepMasterId());
        } catch (Exception e) {
            log.error("deleteSleepMeasurement() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return i;
    }

    /**
     * Soft-deletes every detail row of the given master and records a history entry for each one.
     * The update has no IsDeleted filter, so rows that are already deleted get a new GlobalTime as
     * well. The returned value is always 0.
     */
    public int deleteSleepDetail(int sleepMasterId) {
        int i = 0;
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            Date presentDate = new Date();
            String presentDateWithDeletedUpdatedValuesForInsert = Constants.getDateFormatting(presentDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
            ContentValues realisingSleepDetailContentVal = new ContentValues();
            realisingSleepDetailContentVal.put("IsDeleted", true);
            realisingSleepDetailContentVal.put("GlobalTime", presentDateWithDeletedUpdatedValuesForInsert);
            sqLiteDatabase.update("SleepDetails", realisingSleepDetailContentVal, "SleepMasterId = ?", new String[]{String.valueOf(sleepMasterId)});

            // The detail rows are read after the update, so each history entry is written for the
            // row in its deleted state.
            ArrayList<SleepDetails> sleepDetailsArrayList = selectSleepDetailsByMasterId(sleepMasterId);
            for (SleepDetails sleepDetails : sleepDetailsArrayList) {
                insertSleepDetailMeasurementHistory(sleepDetails.getSleepDetailId());
            }
        } catch (Exception e) {
            log.error("deleteSleepDetail() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return i;
    }

    /**
     * Soft-deletes only the detail rows of the master that are not yet deleted, and returns how
     * many were changed. History is written only when at least one row changed.
     */
    public int deleteSleepDetail1(SleepMeasurements sleepMeasurements) {
        int i = 0;
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            Date presentDate = new Date();
            String presentDateWithDeletedUpdatedValuesForInsert = Constants.getDateFormatting(presentDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
            ContentValues realisingSleepDetailContentVal = new ContentValues();
            realisingSleepDetailContentVal.put("IsDeleted", true);
            realisingSleepDetailContentVal.put("GlobalTime", presentDateWithDeletedUpdatedValuesForInsert);
            i = sqLiteDatabase.update("SleepDetails", realisingSleepDetailContentVal, "SleepMasterId = ? and ifnull(IsDeleted,0) = 0", new String[]{String.valueOf(sleepMeasurements.getSleepMasterId())});
            if (i > 0) {
                insertSleepDetailMeasurementHistory(sleepMeasurements.getSleepMasterId());
            }
        } catch (Exception e) {
            log.error("deleteSleepDetail() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return i;
    }

    /**
     * Removes the cached weekly averages for the weeks that contain startDate and endDate. It does
     * not touch the weeks in between. It is meant to run before insertSleepWeeklyAverageOfUser
     * with the same arguments, so that those weeks are rebuilt rather than added twice.
     */
    public void deleteSleepWeeklyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            String sqlQueryForSleepWeeklyAverage = "Select * from SleepWeeklyAverages where UserId = " + userId;
            Cursor sleepWeeklyAverageCursor = sqLiteDatabase.rawQuery(sqlQueryForSleepWeeklyAverage, null);
            // The delete is skipped when the user has no weekly rows at all.
            if (sleepWeeklyAverageCursor.getCount() > 0) {
                String sqlQueryForSleepWeeklyAverageValues;
                // When FIRST_DAY_OF_WEEK is 0, weeks run Sunday to Saturday. 'weekday 6' moves
                // forward to the next Saturday, or stays put if the day is already a Saturday, and
                // '-6 days' steps back to that week's Sunday. For example, a Wednesday maps to the
                // following Saturday, then to the Sunday three days before it. Otherwise 'weekday
                // 0' is used, giving weeks that run Monday to Sunday.
                if (Constants.FIRST_DAY_OF_WEEK == 0) {
                    sqlQueryForSleepWeeklyAverageValues = "Delete from SleepWeeklyAverages where "
                            + "WeekStartDate in (date(?, 'start of day', 'weekday 6', '-6 days'), date("
                            + "?, 'start of day', 'weekday 6', '-6 days')) and UserId = " + userId;
                } else {
                    sqlQueryForSleepWeeklyAverageValues = "Delete from SleepWeeklyAverages where "
                            + "WeekStartDate in (date(?, 'start of day', 'weekday 0', '-6 days'), date("
                            + "?, 'start of day', 'weekday 0', '-6 days')) and UserId = " + userId;
                }
                sqLiteDatabase.execSQL(sqlQueryForSleepWeeklyAverageValues, new Object[]{startDate, endDate});
            }
            sleepWeeklyAverageCursor.close();

        } catch (Exception e) {
            log.error("deleteSleepWeeklyAverageOfUser() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Removes the cached monthly averages for the month of startDate and the month of endDate
     * only. Months between the two are kept.
     */
    public void deleteSleepMonthlyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            String sqlQueryForSleepMonthlyAverage = "Select * from SleepMonthlyAverages where UserId = " + userId;
            Cursor sleepMonthlyAveragesCursor = sqLiteDatabase.rawQuery(sqlQueryForSleepMonthlyAverage, null);
            if (sleepMonthlyAveragesCursor.getCount() > 0) {
                String sqlQueryForSleepMonthlyAverageValue = "Delete from SleepMonthlyAverages where ((Year = strfTime('%Y', ?) and "
                        + "Month =strfTime('%m', ?)) or (Year == strfTime('%Y', ?) and "
                        + "Month = strfTime('%m', ?))) and UserId = " + userId;
                sqLiteDatabase.execSQL(sqlQueryForSleepMonthlyAverageValue, new Object[]{startDate, startDate, endDate, endDate});
            }
            sleepMonthlyAveragesCursor.close();

        } catch (Exception e) {
            log.error("deleteSleepMonthlyAverageOfUser() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Removes the cached yearly averages for the year of startDate and the year of endDate.
     */
    public void deleteSleepYearlyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            String sqlQueryForSleepYearlyAverages = "Select * from SleepYearlyAverages where UserId=" + userId;
            Cursor sleepYearlyAveragesCursor = sqLiteDatabase.rawQuery(sqlQueryForSleepYearlyAverages, null);
            if (sleepYearlyAveragesCursor.getCount() > 0) {
                String sqlQueryForSleepYearlyAveragesValues = "Delete from SleepYearlyAverages where Year in (strfTime('%Y', ?),"
                        + "strfTime('%Y', ?)) and UserId = " + userId;
                sqLiteDatabase.execSQL(sqlQueryForSleepYearlyAveragesValues, new Object[]{startDate, endDate});
            }
            sleepYearlyAveragesCursor.close();
        } catch (Exception e) {
            log.error("deleteSleepYearlyAverageOfUser() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Recomputes the weekly averages of the user for the week of startDate and the week of endDate
     * from SleepMaster. Only rows with IncludeInGraph = 1 that are not deleted are used. The week
     * boundaries must match the ones used in deleteSleepWeeklyAverageOfUser, or stale rows survive
     * next to the new ones.
     */
    public void insertSleepWeeklyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();

        try {
            String sqlQueryForSleepWeeklyAverageInsert;
            if (Constants.FIRST_DAY_OF_WEEK == 0) {
                // Each week yields one row. WeekEndDate is the Saturday, or the Sunday in the
                // other branch, and each measure is the average over the week. A week with no
                // usable rows yields no row at all, not a zero row.
                sqlQueryForSleepWeeklyAverageInsert = "Insert into SleepWeeklyAverages(UserId, WeekStartDate, WeekEndDate, TotalSleep, DeepSleep, LightSleep, Awake, GoalSleep) Select UserId, date(Date, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(Date, 'start of day', 'weekday 6') AS WeekEndDate,  avg(TotalSleep) AS TotalSleep, avg(DeepSleep) AS DeepSleep, avg(LightSleep) AS LightSleep, avg(Awake) AS Awake ,avg(GoalSleep) AS GoalSleep from SleepMaster where date(Date, 'start of day', 'weekday 6', '-6 days') in (date(?, 'start of day', 'weekday 6', '-6 days'),date(?, 'start of day', 'weekday 6', '-6 days'))  and UserId = ?  and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By date(Date, 'start of day', 'weekday 6', '-6 days') Order by 2,4";
            } else {
                sqlQueryForSleepWeeklyAverageInsert = "Insert into SleepWeeklyAverages(UserId, WeekStartDate, WeekEndDate, TotalSleep, DeepSleep, LightSleep, Awake, GoalSleep)  Select UserId, date(Date, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, date(Date, 'start of day', 'weekday 0') AS WeekEndDate,  avg(TotalSleep) AS TotalSleep, avg(DeepSleep) AS DeepSleep, avg(LightSleep) AS LightSleep, avg(Awake) AS Awake ,avg(GoalSleep) AS GoalSleep from SleepMaster where date(Date, 'start of day', 'weekday 0', '-6 days') in (date(?, 'start of day', 'weekday 0', '-6 days'),date(?, 'start of day', 'weekday 0', '-6 days'))  and UserId = ?  and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By date(Date, 'start of day', 'weekday 0', '-6 days') Order by 2,4";
            }
            SQLiteStatement compileForinsertSleepWeeklyAverages = sqLiteDatabase.compileStatement(sqlQueryForSleepWeeklyAverageInsert);
            // The bind order follows the placeholders: the two dates come first and the user id
            // third.
            compileForinsertSleepWeeklyAverages.bindString(1, startDate);
            compileForinsertSleepWeeklyAverages.bindString(2, endDate);
            compileForinsertSleepWeeklyAverages.bindLong(3, userId);
            compileForinsertSleepWeeklyAverages.executeInsert();
        } catch (Exception e) {
            log.error("insertSleepWeeklyAverageOfUser() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Recomputes the monthly averages for the month of startDate and the month of endDate. Rows
     * are grouped by year and month, so two dates in the same month produce a single row.
     */
    public void insertSleepMonthlyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            String sqlQueryForSleepMonthlyAverageInsert = "Insert into SleepMonthlyAverages(UserId, Year, Month, TotalSleep, DeepSleep, LightSleep, Awake, GoalSleep)  Select UserId, strfTime('%Y', Date) AS Year, strfTime('%m', Date) AS Month, avg(TotalSleep) AS TotalSleep, avg(DeepSleep) AS DeepSleep, avg(LightSleep) AS LightSleep, avg(Awake) AS Awake, avg(GoalSleep) AS GoalSleep from SleepMaster where ((strfTime('%Y',Date) = strfTime('%Y', ?) and strfTime('%m', Date) =strfTime('%m', ?)) or (strfTime('%Y', Date) == strfTime('%Y', ?) and strfTime('%m', Date) = strfTime('%m', ?))) and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y-%m', Date) Order by 2, 3, 4";
            SQLiteStatement compileForinsertSleepMonthlyAverages = sqLiteDatabase.compileStatement(sqlQueryForSleepMonthlyAverageInsert);
            // startDate and endDate are each bound twice, because every month test compares both
            // the year and the month of the given date.
            compileForinsertSleepMonthlyAverages.bindString(1, startDate);
            compileForinsertSleepMonthlyAverages.bindString(2, startDate);
            compileForinsertSleepMonthlyAverages.bindString(3, endDate);
            compileForinsertSleepMonthlyAverages.bindString(4, endDate);
            compileForinsertSleepMonthlyAverages.bindLong(5, userId);
            compileForinsertSleepMonthlyAverages.executeInsert();

        } catch (Exception e) {
            log.error("insertSleepMonthlyAverageOfUser() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Recomputes the yearly averages for the years of startDate and endDate. It returns one row
     * per year that has usable measurements.
     */
    public void insertSleepYearlyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();

        try {
            String sqlQueryForSleepYearlyAverageInsert = "Insert into SleepYearlyAverages(UserId, Year, TotalSleep, DeepSleep, LightSleep, Awake, GoalSleep) Select UserId, strfTime('%Y', Date) AS Year, avg(TotalSleep) AS TotalSleep, avg(DeepSleep) AS DeepSleep, avg(LightSleep) AS LightSleep, avg(Awake) AS Awake, avg(GoalSleep) AS GoalSleep from SleepMaster where strfTime('%Y', Date) in (strfTime('%Y', ?),strfTime('%Y', ?)) and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y', Date) Order by 2, 3";
            SQLiteStatement compileForinsertSleepYearlyAverages = sqLiteDatabase.compileStatement(sqlQueryForSleepYearlyAverageInsert);
            compileForinsertSleepYearlyAverages.bindString(1, startDate);
            compileForinsertSleepYearlyAverages.bindString(2, endDate);
            compileForinsertSleepYearlyAverages.bindLong(3, userId);
            compileForinsertSleepYearlyAverages.executeInsert();

        } catch (Exception e) {
            log.error("insertSleepYearlyAverageOfUser() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Removes all weekly averages of the user, for example before they are rebuilt in full.
     * Nothing runs when the user has no rows.
     */
    public void deleteSleepWeeklyAverageOfUser(int userId) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            String selectSqlQuery = "Select * from SleepWeeklyAverages where UserId = " + userId;
            Cursor sleepWeeklyAverages = sqLiteDatabase.rawQuery(selectSqlQuery, null);
            if (sleepWeeklyAverages.getCount() > 0) {
                String deleteSqlQuery = "Delete from SleepWeeklyAverages where UserId =  " + userId;
                sqLiteDatabase.execSQL(deleteSqlQuery);
            }
            sleepWeeklyAverages.close();

        } catch (Exception e) {
            log.error("deleteSleepWeeklyAverageOfUser() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Removes all monthly averages of the user.
     */
    public void deleteSleepMonthlyAverageOfUser(int userId) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            String selectSqlQueryForSleepMonthlyAverages = "Delete from SleepMonthlyAverages where UserId = " + userId;
            Cursor sleepMonthlyAveragesCursor = sqLiteDatabase.rawQuery(selectSqlQueryForSleepMonthlyAverages, null);
            if (sleepMonthlyAveragesCursor.getCount() > 0 && sleepMonthlyAveragesCursor != null) {
                String whereClause = "UserId=?";
                sqLiteDatabase.delete("SleepMonthlyAverages", whereClause, new String[]{userId + ""});
            }
            sleepMonthlyAveragesCursor.close();

        } catch (Exception e) {
            log.error("deleteSleepMonthlyAverageOfUser() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Removes all yearly averages of the user.
     */
    public void deleteSleepYearlyAverageOfUser(int userId) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            String selectSqlQueryForSleepYearlyAverages = "Delete from SleepYearlyAverages where UserId = " + userId;
            Cursor sleepYearlyAveragesCursor = sqLiteDatabase.rawQuery(selectSqlQueryForSleepYearlyAverages, null);
            if (sleepYearlyAveragesCursor.getCount() > 0 && sleepYearlyAveragesCursor != null) {
                String whereClause = "UserId=?";
                sqLiteDatabase.delete("SleepYearlyAverages", whereClause, new String[]{userId + ""});
            }
            sleepYearlyAveragesCursor.close();

        } catch (Exception e) {
            log.error("deleteSleepYearlyAverageOfUser() - " + e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }


}
