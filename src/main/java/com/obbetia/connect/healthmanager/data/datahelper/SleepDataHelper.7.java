package com.obbetia.connect.healthmanager.data.datahelper;
import android.database.Cursor;
import android.text.TextUtils;

import com.obbetia.connect.healthmanager.core.json.SleepAverage;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SleepDataHelper {

    private final Logger log = LoggerFactory.getLogger(SleepDataHelper.class);


    /**
     * Returns the non-deleted SleepMaster row of the given user whose calendar day matches
     * today's. The result is null, not an empty list, when nothing matches or the query fails, so
     * callers must check for null.
     */
    public ArrayList<SleepMeasurements> selectLastSleepMeasurementForOverviewByUserIdForHC(int pId) {
        ArrayList<SleepMeasurements> SleepMeasurementValueList = null;
        SQLiteDatabase sqldb = DatabaseManager.getInstance().openDatabase();

        try {
            String columnNames[] = {"SleepMasterId", "UserId", "Date", "TotalSleep", "DeepSleep", "LightSleep", "Awake", "GoalSleep", "Comment",
                    "IncludeInGraph", "IsAddedManually", "IsUpdatedManually", "DeviceId", "CreatedDate",
                    "UpdatedDate", "Revision", "DeletedDate", "IsDeleted", "GlobalTime", "Source", "UpdatedSource"};

            // The current time is formatted with the same dash-separated
            // year-month-day-hour-minute-second pattern the Date column uses, so SQLite's date()
            // can read both sides.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            String nowDate = Constants.getDateFormatting(cal.getTime(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);

            // date() on both sides drops the time of day, so any entry made today matches,
            // whatever its hour. The central locale keeps the %d user id in plain ASCII digits,
            // which the SQL needs. "limit 1" means the list holds at most one element.
            String sqlstmt = String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "Select * From SleepMaster where " + "UserId = %d And " +
                            "ifNull(IsDeleted, 0) = 0 And date(Date) == date('%s') limit 1",
                    pId, nowDate);
            Cursor cursorSleepValues = sqldb.rawQuery(sqlstmt, null);
            // The list is created only once a row exists, which is why an empty result stays null.
            if (cursorSleepValues != null)
                if (cursorSleepValues.getCount() > 0) {
                    SleepMeasurementValueList = new ArrayList<SleepMeasurements>();
                    while (cursorSleepValues.moveToNext()) {
                        SleepMeasurements components = new SleepMeasurements();

                        components.setSleepMasterId(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[0])));
                        components.setUserId(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[1])));
                        components.setDate(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[2])));
                        components.setTotalSleep(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[3])));
                        components.setDeepSleep(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[4])));
                        components.setLightSleep(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[5])));
                        components.setAwake(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[6])));
                        components.setGoalSleep(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[7])));
                        components.setComment(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[8])));
                        components.setIncludeInGraph(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[9])) == 1);
                        components.setIsAddedManually(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[10])) == 1);
                        components.setIsUpdatedManually(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[11])) == 1);
                        components.setDeviceId(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[12])));

                        // The CreatedDate, UpdatedDate, DeletedDate, GlobalTime and UpdatedSource
                        // setters run only for non-null columns, so the object keeps its own
                        // default for NULL values instead of receiving null.
                        if (cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[13])) != null)
                            components.setCreatedDate(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[13])));
                        if (cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[14])) != null)
                            components.setUpdatedDate(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[14])));
                        components.setRevision(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[15])));
                        if (cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[16])) != null)
                            components.setDeletedDate(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[16])));
                        components.setIsDeleted(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[17])) == 1);
                        if (cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[18])) != null)
                            components.setGlobalTime(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[18])));
                        components.setSource(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[19])));
                        if (cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[20])) != null)
                            components.setUpdatedSource(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[20])));
                        SleepMeasurementValueList.add(components);
                    }
                }
            cursorSleepValues.close();
        } catch (Exception e) {
            log.error("selectLastSleepMeasurementForOverviewByUserIdForHC() - " + e);
        } finally {
            // The shared database is released only while it is still open, which pairs this
            // method's close with the openDatabase call above.
            if (sqldb != null && sqldb.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return SleepMeasurementValueList;
    }

    /**
     * An empty "now" means no upper date bound is applied.
     */
    public ArrayList<SleepMeasurements> getSleepMeasurmentListByMeasurementDate(int sleepMasterId, int limit) {
        return getSleepMeasurmentListByMeasurementDate(sleepMasterId, "", limit);
    }

    /**
     * Returns up to "limit" non-deleted rows of the current user, newest first, leaving out the
     * row with sleepMasterId. When "now" is given, only rows dated at or before it are included.
     * The Date column and "now" are compared as text, so "now" has to use the same dash-separated
     * pattern to sort correctly. The result is never null. On an error it holds whatever rows were
     * read before the failure.
     */
    public ArrayList<SleepMeasurements> getSleepMeasurmentListByMeasurementDate(int sleepMasterId, String now, int limit) {
        ArrayList<SleepMeasurements> SleepMeasurementValueList = new ArrayList<SleepMeasurements>();
        SQLiteDatabase sqldb = DatabaseManager.getInstance().openDatabase();
        try {
            String columnNames[] = {"SleepMasterId", "UserId", "Date", "TotalSleep", "DeepSleep", "LightSleep", "Awake", "GoalSleep", "Comment",
                    "IncludeInGraph", "IsAddedManually", "IsUpdatedManually", "DeviceId", "CreatedDate",
                    "UpdatedDate", "Revision", "DeletedDate", "IsDeleted", "GlobalTime", "Source", "UpdatedSource"};
            String selection = "";
            String[] selectionArgs = null;
            // Both null and "" count as absent, so the Date filter and its bound argument are left
            // out together. selectionArgs stays null, which matches a selection that has no
            // placeholder.
            boolean nowIsNull = (now == null || TextUtils.isEmpty(now));
            if (!nowIsNull) {
                // the date is bound as an argument instead of being concatenated into the SQL
                selection = "UserId = " + Constants.USER_ID + " AND SleepMasterId != "
                        + sleepMasterId + " AND ifnull(IsDeleted,0) = 0 AND Date <= ?";
                selectionArgs = new String[]{now};
            } else {
                selection = "UserId = " + Constants.USER_ID + " AND SleepMasterId != "
                        + sleepMasterId + " AND ifnull(IsDeleted,0) = 0";
            }
            // Sorting on "Date DESC" gives newest first only because the stored text sorts the
            // same way as time. The limit is passed as a string, as SQLiteDatabase.query requires.
            Cursor cursorSleepValues = sqldb.query("SleepMaster", columnNames, selection, selectionArgs, null, null, "Date DESC", String.valueOf(limit));
            if (cursorSleepValues != null)
                if (cursorSleepValues.getCount() > 0) {
                    while (cursorSleepValues.moveToNext()) {
                        SleepMeasurements components = new SleepMeasurements();

                        components.setSleepMasterId(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[0])));
                        components.setUserId(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[1])));
                        components.setDate(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[2])));
                        // MeasurementTimeStamp is the parsed Date in epoch milliseconds. A Date
                        // that fails to parse ends the loop through the catch block, and the rows
                        // already added are still returned.
                        Date d = Constants.getDateStringToDateFormationParse(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[2]))
                                , com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
                        components.setMeasurementTimeStamp(d.getTime());
                        components.setTotalSleep(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[3])));
                        components.setDeepSleep(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[4])));
                        components.setLightSleep(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[5])));
                        components.setAwake(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[6])));
                        components.setGoalSleep(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[7])));
                        components.setComment(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[8])));
                        components.setIncludeInGraph(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[9])) == 1);
                        components.setIsAddedManually(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[10])) == 1);
                        components.setIsUpdatedManually(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[11])) == 1);
                        components.setDeviceId(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[12])));

                        if (cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[13])) != null)
                            components.setCreatedDate(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[13])));
                        if (cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[14])) != null)
                            components.setUpdatedDate(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[14])));
                        components.setRevision(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[15])));
                        if (cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[16])) != null)
                            components.setDeletedDate(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[16])));
                        components.setIsDeleted(cursorSleepValues.getInt(cursorSleepValues.getColumnIndex(columnNames[17])) == 1);
                        if (cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[18])) != null)
                            components.setGlobalTime(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[18])));
                        components.setSource(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[19])));
                        if (cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[20])) != null)
                            components.setUpdatedSource(cursorSleepValues.getString(cursorSleepValues.getColumnIndex(columnNames[20])));
                        SleepMeasurementValueList.add(components);
                    }
                }
            cursorSleepValues.close();
        } catch (Exception e) {
            log.error("getSleepMeasurmentListByMeasurementDate() - ", e);
        } finally {
            if (sqldb != null && sqldb.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return SleepMeasurementValueList;
    }


    /**
     * Counts the current user's rows where IsDeleted is 0 or NULL. Returns 0 when there are none
     * or the query fails.
     */
    public int getMeasurementsCount() {
        SQLiteDatabase sqldb = DatabaseManager.getInstance().openDatabase();
        int count = 0;
        try {
            String sql = "SELECT COUNT(*) as count FROM SleepMaster WHERE " +
                    "UserId = ? " +
                    "AND " +
                    "ifnull(IsDeleted,0) = 0";
            Cursor c = sqldb.rawQuery(sql, new String[]{String.valueOf(Constants.USER_ID)});
            if (c != null && c.getCount() > 0) {
                if (c.moveToFirst()) {
                    // The column is read by its alias "count" from the SQL above.
                    count = c.getInt(c.getColumnIndex("count"));
                }
            }
            if (c != null)
                c.close();
        } catch (Exception e) {
            log.error("getMeasurementsCount() - ", e);
        } finally {
            if (sqldb != null && sqldb.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }

        return count;
    }

    /**
     * Returns the Date text of the newest row of the current user. It returns "" when there is
     * none or on error, never null.
     */
    public String getLastSleepMeasurementTimestamp() {
        String timestamp = "";
        SQLiteDatabase sqldb = DatabaseManager.getInstance().openDatabase();

        try {
            String columnName[] = {"Date"};
            // "IsDeleted = 0" does not match rows whose IsDeleted is NULL, whereas the ifnull form
            // used elsewhere would.
            Cursor c = sqldb.query("SleepMaster", columnName, "UserId= ? AND IsDeleted = 0", new String[]{String.valueOf(Constants.USER_ID)}, null, null, "Date DESC", "1");
            if (c != null && c.getCount() > 0) {
                if (c.moveToFirst()) {
                    timestamp = c.getString(c.getColumnIndex(columnName[0]));
                }
            }
            if (c != null)
                c.close();

        } catch (Exception e) {
            log.error("getLastSleepMeasurementTimestamp() - ", e);
        } finally {
            if (sqldb != null && sqldb.isOpen())
                DatabaseManager.getInstance().closeDatabase();

        }
        return timestamp;
    }

    /**
     * Loads one non-deleted row of the current user by its id, including IsPartiallyTransferData.
     * Returns null if there is no such row or reading fails.
     */
    public SleepMeasurements getSleepMeasurementBySleepMasterId(int sleepMasterId) {
        SQLiteDatabase sqldb = DatabaseManager.getInstance().openDatabase();
        SleepMeasurements components = null;

        try {
            String[] columnName = {"SleepMasterId", "UserId", "Date", "TotalSleep", "DeepSleep", "LightSleep", "Awake",
                    "GoalSleep", "Comment", "IncludeInGraph", "IsAddedManually", "IsUpdatedManually", "DeviceId", "CreatedDate",
                    "UpdatedDate", "Revision", "DeletedDate", "IsDeleted", "GlobalTime", "Source", "UpdatedSource",
                    "IsPartiallyTransferData"};

            // IsDeleted is bound as the string "0". SQLite's column affinity still compares it as
            // the number 0, and NULL rows are not matched.
            Cursor cursor = sqldb.query("SleepMaster", columnName, "SleepMasterId=? AND UserId = ? AND IsDeleted = ?",
                    new String[]{String.valueOf(sleepMasterId), String.valueOf(Constants.USER_ID), String.valueOf(0)}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                components = new SleepMeasurements();

                components.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columnName[0])));
                components.setUserId(cursor.getInt(cursor.getColumnIndex(columnName[1])));
                components.setDate(cursor.getString(cursor.getColumnIndex(columnName[2])));

                // The parse can throw for a malformed Date. The catch then returns the partly
                // filled object, because components was already assigned.
                Date d = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(cursor.getString(cursor.getColumnIndex(columnName[2])));
                components.setMeasurementTimeStamp(d.getTime());
                components.setTotalSleep(cursor.getInt(cursor.getColumnIndex(columnName[3])));
                components.setDeepSleep(cursor.getInt(cursor.getColumnIndex(columnName[4])));
                components.setLightSleep(cursor.getInt(cursor.getColumnIndex(columnName[5])));
                components.setAwake(cursor.getInt(cursor.getColumnIndex(columnName[6])));
                components.setGoalSleep(cursor.getInt(cursor.getColumnIndex(columnName[7])));
                components.setComment(cursor.getString(cursor.getColumnIndex(columnName[8])));
                components.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columnName[9])) == 1);
                components.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columnName[10])) == 1);
                components.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(columnName[11])) == 1);
                components.setDeviceId(cursor.getInt(cursor.getColumnIndex(columnName[12])));

                if (cursor.getString(cursor.getColumnIndex(columnName[13])) != null)
                    components.setCreatedDate(cursor.getString(cursor.getColumnIndex(columnName[13])));
                if (cursor.getString(cursor.getColumnIndex(columnName[14])) != null)
                    components.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columnName[14])));
                components.setRevision(cursor.getInt(cursor.getColumnIndex(columnName[15])));
                if (cursor.getString(cursor.getColumnIndex(columnName[16])) != null)
                    components.setDeletedDate(cursor.getString(cursor.getColumnIndex(columnName[16])));
                components.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columnName[17])) == 1);
                if (cursor.getString(cursor.getColumnIndex(columnName[18])) != null)
                    components.setGlobalTime(cursor.getString(cursor.getColumnIndex(columnName[18])));
                components.setSource(cursor.getString(cursor.getColumnIndex(columnName[19])));
                if (cursor.getString(cursor.getColumnIndex(columnName[20])) != null)
                    components.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columnName[20])));
                components.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex(columnName[21])) == 1);
            }
        } catch (Exception e) {
            log.error("getSleepMeasurementBySleepMasterId() - ", e);
        } finally {
            if (sqldb != null && sqldb.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return components;
    }

    /**
     * Builds one header entry per matching row, for the Day, Week, MONTH or Year view. The period
     * strings are matched exactly, including the upper-case "MONTH". Any other value, including
     * null, ends in the catch block and returns an empty list.
     */
    public ArrayList<SleepAverage> getSleepGraphHeaderRanges(int userId, String period) {
        ArrayList<SleepAverage> categoryList = new ArrayList<>();
        SQLiteDatabase sqldb = DatabaseManager.getInstance().openDatabase();

        String categoryTableName = "";
        String categoryColumns[] = null;
        String orderby = "";

        try {
            if (period.equals("Day")) {
                categoryColumns = new String[]{"Date", "date(Date)"};
                categoryTableName = "SleepMaster";
                orderby = "Date";
            } else if (period.equals("Week")) { // Start Of Week
                // 'weekday 6' moves forward to the next Saturday, or stays put if the day is
                // already a Saturday. Going back 6 days from there gives the Sunday that starts
                // the week, so a Wednesday maps to the previous Sunday and the following Saturday.
                // The third column repeats the week start under the alias Date so it can be read
                // by that name.
                categoryColumns = new String[]{"date(Date, 'start of day', 'weekday 6', '-6 days')", "date(Date, 'start of day', 'weekday 6')",
                        "date(Date, 'start of day', 'weekday 6', '-6 days') as Date"};
                categoryTableName = "SleepMaster";
                orderby = "date(Date, 'start of day', 'weekday 6', '-6 days')";
            } else if (period.equals("MONTH")) {
                // substr('00' || m, -2, 2) keeps the last two characters, padding a month to two
                // digits ("3" becomes "03"). The built value is the first day of that month,
                // aliased as Date.
                categoryColumns = new String[]{"strfTime('%m', Date)", "strfTime('%Y', Date)",
                        "date(strfTime('%Y', Date) || '-' || substr('00' || strfTime('%m', Date), -2, 2) || '-01') AS Date"};
                categoryTableName = "SleepMaster";
                orderby = "Date";
            } else if (period.equals("Year")) {
                // The aliased Date is the first of January of the row's year.
                categoryColumns = new String[]{"strfTime('%Y', Date)", "date(strfTime('%Y', Date) || '-01-01') as Date"};
                categoryTableName = "SleepMaster";
                orderby = "strfTime('%Y', Date)";
            }

            // Only rows dated from the start of the year ten years before the current one are
            // included. SQLite's 'now' is evaluated in UTC. No GROUP BY is applied, so every
            // matching row produces its own entry, even when several share the same week, month or
            // year.
            Cursor categorycursor = sqldb.query(categoryTableName, categoryColumns, "UserId=" + userId + " AND IsDeleted=0 AND Date >= (SELECT date('now', 'start of year', '-10 year'))", null, null, null, orderby);

            if (categorycursor.getCount() > 0) {
                categorycursor.moveToFirst();
                while (!categorycursor.isAfterLast()) {
                    SleepAverage components = new SleepAverage();
                    if (period.equals("Day")) {
                        // For Day, the column named "Date" is read, which holds the full stored
                        // timestamp rather than date(Date).
                        components.setDate(categorycursor.getString(categorycursor.getColumnIndex(categoryColumns[0])));
                    } else if (period.equals("Week")) {
                        components.setDate(categorycursor.getString(categorycursor.getColumnIndex("Date")));
                        components.setWeekStartDate(categorycursor.getString(categorycursor.getColumnIndex(categoryColumns[0])));
                        components.setWeekEndDate(categorycursor.getString(categorycursor.getColumnIndex(categoryColumns[1])));
                    } else if (period.equals("MONTH")) {
                        components.setDate(categorycursor.getString(categorycursor.getColumnIndex("Date")));
                        // strfTime('%m') yields text such as "03". getInt reads it as the number
                        // 3.
                        components.setMonth(categorycursor.getInt(categorycursor.getColumnIndex(categoryColumns[0])));
                        components.setYear(categorycursor.getInt(categorycursor.getColumnIndex(categoryColumns[1])));
                    } else if (period.equals("Year")) {
                        components.setDate(categorycursor.getString(categorycursor.getColumnIndex("Date")));
                        components.setYear(categorycursor.getInt(categorycursor.getColumnIndex(categoryColumns[0])));
                    }
                    categoryList.add(components);
                    categorycursor.moveToNext();
                }
            }
            categorycursor.close();
        } catch (Exception e) {
            log.error("getSleepGraphHeaderRanges() - ", e);
        } finally {
            if (sqldb != null && sqldb.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return categoryList;
    }
}
