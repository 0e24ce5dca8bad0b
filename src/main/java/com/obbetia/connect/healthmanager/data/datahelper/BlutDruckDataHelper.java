/*
 * Reads and writes the current user's (Constants.USER_ID) blood-pressure data in an SQLCipher
 * database. Raw readings live in Measurements, chart rows are pre-aggregated into BPDailyAverages,
 * BPWeeklyAverages, BPMonthlyAverages and BPYearlyAverages, medication links live in
 * MeasurementMedicationRef, and change records are queued in SynchronizationQueue. The database
 * methods get their handle from DatabaseManager.getInstance().openDatabase() and pair it with a
 * closeDatabase() call at their end. After Measurements changes, reCalculateAverages brings the
 * average tables back in line by deleting and then reinserting either all of a user's rows or only
 * the buckets that contain two given dates. The chart readers use either the stored averages or
 * averages computed live from Measurements, and the span label and graph mode they are given
 * decide the table, columns, grouping and order.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER;
import static com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT;

public class BlutDruckDataHelper {

    /**
     * Two loggers are used side by side: this slf4j logger and android.util.Log tagged with TAG.
     * Most catch blocks write the same error to both.
     */
    private final Logger log = LoggerFactory.getLogger(BlutDruckDataHelper.class);
    private static final String TAG = BlutDruckDataHelper.class.getSimpleName();

    /**
     * Read only when sync JSON is built through CommonDataHelper.getJSONString.
     */
    private Context context;

    /**
     * Span labels compared with equals against the caller's timeSpanString, so a match must be
     * exact and case-sensitive. MONTH is the only label spelled in capitals, so callers must pass
     * "MONTH", not "Month".
     */
    private final String WEEK = "Week";
    private final String DAY = "Day";
    private final String MONTH = "MONTH";
    private final String YEAR = "Year";
    /**
     * Graph-mode codes matched against the graphMode argument of the chart readers. GRAPHNONE (-1)
     * is handled like GRAPHDAY for the DAY, WEEK and MONTH spans and like GRAPHMONTH for the YEAR
     * span. GRAPHDAYDURATION (4) switches to rows split per DeviceClassDurationSettingId.
     */
    private final int GRAPHWEEK = 1;
    private final int GRAPHDAY = 0;
    private final int GRAPHMONTH = 2;
    private final int GRAPHYEAR = 3;
    private final int GRAPHNONE = -1;
    private final int GRAPHDAYDURATION = 4;

    public BlutDruckDataHelper(Context context) {
        this.context = context;
    }

    /**
     * WHO grade of a reading as the chart annotation number: 1 Optimal, 2 Normal, 3 HighNormal,
     * 4 Grade1, 5 Grade2, 6 Grade3, and 0 for 0/0 (no measurement). The first bound that either
     * value reaches decides the grade.
     */
    public int getBloodPressureWhoGrade(double systolic, double diastolic) {
        // A single zero does not count as "no measurement". 0/85 passes this test and returns 3
        // because diastolic reaches 85. Worked case: 135/95 misses 180/110 and 160/100, then meets
        // diastolic >= 90, so the result is 4.
        if (systolic == 0 && diastolic == 0)
            return 0;
        if (systolic >= 180 || diastolic >= 110)
            return 6;
        if (systolic >= 160 || diastolic >= 100)
            return 5;
        if (systolic >= 140 || diastolic >= 90)
            return 4;
        if (systolic >= 130 || diastolic >= 85)
            return 3;
        if (systolic >= 120 || diastolic >= 80)
            return 2;
        return 1;
    }

    public String[] getUserDateTime() {
        // Returns {date, time} of the newest non-deleted reading by MeasurementTime. Both entries
        // are "" when the user has no rows. Otherwise they hold the stored text, which is null for
        // an SQL NULL.
        String[] mDateTime = new String[2];
        int userId = Constants.USER_ID;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // The user id is concatenated into the SQL text. A row whose IsDeleted is NULL does not
        // satisfy IsDeleted=0, so such rows are skipped here.
        String selection = "UserId" + "=" + userId + " AND " + "IsDeleted" + "=" + "0";
        String columns[] = {"MeasurementDate", "MeasurementTime"};
        // Only MeasurementTime decides which row is first. The date is taken from that same row,
        // not from a separate newest-date lookup.
        Cursor my_cursor = db.query("Measurements", columns, selection, null, null, null, "MeasurementTime DESC");

        if (my_cursor.getCount() > 0) {
            my_cursor.moveToFirst();
            if (!my_cursor.isAfterLast()) {
                mDateTime[0] = my_cursor.getString(my_cursor.getColumnIndex(columns[0]));//Date
                mDateTime[1] = my_cursor.getString(my_cursor.getColumnIndex(columns[1]));//Time
            }
        } else {
            mDateTime[0] = "";
            mDateTime[1] = "";

        }
        my_cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return mDateTime;
    }

    public int getUserData(String mUserField) {

        String[] columns = null;
        int userId = Constants.USER_ID;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String selection = "UserId" + "=" + userId + " AND " + "IsDeleted" + "=" + "0";
        // The result stays 0 when no row exists, so a stored value of 0 and an empty table look
        // the same to the caller.
        int mUserValue = 0;

        // "sys", "dia" and "puls" pick the value column. Any other string leaves columns null, so
        // the query returns every column. On a non-empty result, columns[1] then throws a
        // NullPointerException, which the catch below logs, and 0 is returned.
        if (mUserField.equals("sys")) {
            columns = new String[]{"MeasurementTime", "Systolic"};
        } else if (mUserField.equals("dia")) {
            columns = new String[]{"MeasurementTime", "Diastolic"};
        } else if (mUserField.equals("puls")) {
            columns = new String[]{"MeasurementTime", "Pulse"};
        }

        Cursor my_cursor = db.query("Measurements", columns, selection, null, null, null, "MeasurementTime DESC");

        if (my_cursor.getCount() > 0) {
            my_cursor.moveToFirst();
        }

        try {
            if (my_cursor.getCount() > 0) {
                my_cursor.moveToFirst();
                if (!my_cursor.isAfterLast()) {
                    // Reads the chosen value from the row with the latest MeasurementTime, as an
                    // int.
                    mUserValue = my_cursor.getInt(my_cursor.getColumnIndex(columns[1]));
                }
            }
        } catch (Exception e) {

            log.error(TAG + "getUserData: - Error in display of date records" + e);
        }
        my_cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return mUserValue;
    }

    /**
     * Returns at most the seven newest graph-enabled readings, oldest first, as GraphData with the
     * raw systolic, diastolic, pulse and MeasurementTime.
     */
    public ArrayList<GraphData> getBlutDruckChartGraphData(String timeSpanString) {
        GraphData data = null;
        ArrayList<GraphData> graphDataList = new ArrayList<GraphData>();
        int userId = Constants.USER_ID;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String columns[] = {"Systolic", "Diastolic", "Pulse", "MeasurementTime"};
        // Rows with IncludeInGraph other than 1, and rows with any of the three vitals NULL, never
        // reach the chart.
        String selection = "UserId" + "=" + userId + " AND " + "IsDeleted" + "=" + "0" + " AND " + "IncludeInGraph" + "=" + "1" + " AND " +
                "NOT(" + columns[0] + " IS NULL OR " + columns[1] + " IS NULL OR " + columns[2] + " IS NULL)";
        String orderBy = columns[3] + " DESC"; // make sure we always read the latest measurements
        String limit = "7"; // reading only the latest seven entries from the database

        Cursor chartValueCursor = db.query("Measurements", columns, selection, null, null, null, orderBy, limit);
        if (chartValueCursor.getCount() > 0) {
            // The query delivers newest first. Walking from the last row back to the first
            // reverses that order. With nine readings t1..t9, the query yields t9..t3 and the list
            // comes out t3, t4, ..., t9.
            chartValueCursor.moveToLast();

            while (!chartValueCursor.isBeforeFirst()) {
                data = new GraphData();
                data.setSystolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[0])));//Systolic
                data.setDiastolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[1])));//Diastolic
                data.setPulse(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[2])));//Pulse
                data.setDate(chartValueCursor.getString(chartValueCursor.getColumnIndex(columns[3])));//Time
                graphDataList.add(data);
                chartValueCursor.moveToPrevious();
            }
        }
        chartValueCursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return graphDataList;
    }

    public String getDayDurationTime(int deviceClassDurationId) {
        // The default stays "00:00:00" only when no non-deleted setting row has this id. When rows
        // exist, only the first one is read.
        String dayDuration = "00:00:00";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String columns[] = {"Duration", "StartTime"};
        String selection = "DeviceClassDurationSettingId" + "=" + deviceClassDurationId + " AND " + "IsDeleted" + "=" + "0";

        Cursor my_cursor = db.query("DeviceClassDurationSettings", columns, selection, null, null, null, null);
        if (my_cursor.getCount() > 0) {
            my_cursor.moveToFirst();
            // StartTime is parsed with the dash date-time formatter and reformatted with
            // getTF_hhmmss, so only its time-of-day part comes back. A parse failure is logged and
            // leaves startTime null before the formatting call.
            String mDayDuration = my_cursor.getString(my_cursor.getColumnIndex(columns[1]));
            Date startTime = null;
            try {
                startTime = FORMATTER_HELPER.getDfymdthmssDash().parse(mDayDuration);
            } catch (ParseException e) {
                Log.e(TAG, "getDayDurationTime()", e);
                log.error("getDayDurationTime() - ", e);
            }
            dayDuration = Constants.getDateFormatting(startTime, FORMATTER_HELPER.getTF_hhmmss(), false);
        }
        my_cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return dayDuration;
    }

    //Day Duration Time as well
    public ArrayList<GraphData> getBlutDruckChartLandscapeGraphData(String timeSpanString, int graphMode) {
        GraphData data = null;
        int userId = Constants.USER_ID;
        ArrayList<GraphData> graphData = new ArrayList<GraphData>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selection;
        String columns[] = null;
        String tables = "";
        String groupBy = null;
        String orderBy = null;

        if (timeSpanString.equals(DAY) || timeSpanString.equals(WEEK) || timeSpanString.equals(MONTH)) {
            if (graphMode == GRAPHDAYDURATION) {
                tables = "BPDailyAverages";
                // Daily layout: columns[3] is the Date key and columns[4] is DayDuration. The
                // trailing date(Date) expression is selected but never read back.
                columns = new String[]{"AvgSystolic", "AvgDiastolic", "AvgPulse", "Date", "DayDuration", "date(Date)"};
            } else if (graphMode == GRAPHNONE || graphMode == GRAPHDAY) {
                tables = "BPDailyAverages";
                columns = new String[]{"AvgSystolic", "AvgDiastolic", "AvgPulse", "Date", "DayDuration", "date(Date)"};
            } else if (graphMode == GRAPHWEEK) {
                tables = "BPWeeklyAverages";
                // Weekly layout keyed by WeekStartDate. The trailing alias gives this table a Date
                // name for the shared three-year filter below, which SQLite lets a WHERE clause
                // use.
                columns = new String[]{"AvgSystolic", "AvgDiastolic", "AvgPulse", "WeekStartDate", "DayDuration", "date(WeekStartDate) as Date"};
            } else if (graphMode == GRAPHMONTH || graphMode == GRAPHYEAR) {
                tables = "BPMonthlyAverages";
                // Monthly layout: the Date key pads Month to two characters. Month 3 becomes
                // '003', substr(..., -2, 2) keeps '03', giving Y-03-01. Month 11 gives '0011' and
                // then '11'.
                columns = new String[]{"AvgSystolic", "AvgDiastolic", "AvgPulse", "Year", "Month", "DayDuration", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date"};
            }
        } else if (timeSpanString.equals(YEAR)) {
            if (graphMode == GRAPHDAYDURATION) {
                tables = "BPDailyAverages";
                columns = new String[]{"AvgSystolic", "AvgDiastolic", "AvgPulse", "Date", "DayDuration", "date(Date)"};
            } else if (graphMode == GRAPHNONE || graphMode == GRAPHMONTH) {
                tables = "BPMonthlyAverages";
                columns = new String[]{"AvgSystolic", "AvgDiastolic", "AvgPulse", "Year", "Month", "DayDuration", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date"};
            } else if (graphMode == GRAPHWEEK) {
                tables = "BPWeeklyAverages";
                columns = new String[]{"AvgSystolic", "AvgDiastolic", "AvgPulse", "WeekStartDate", "DayDuration", "date(WeekStartDate) as Date"};
            } else if (graphMode == GRAPHDAY) {
                tables = "BPDailyAverages";
                columns = new String[]{"AvgSystolic", "AvgDiastolic", "AvgPulse", "Date", "DayDuration", "date(Date)"};
            } else if (graphMode == GRAPHYEAR) {
                tables = "BPYearlyAverages";
                // Yearly layout: the key is January 1 of the stored Year. This layout has no
                // DayDuration column in its result, but the filter below still tests the table's
                // DayDuration.
                columns = new String[]{"AvgSystolic", "AvgDiastolic", "AvgPulse", "Year", "date(YEAR || '-01-01') as Date"};
            }
        }

        // DayDuration holds the DeviceClassDurationSettingId in the per-duration rows and 0 in the
        // overall rows that the insert methods add through UNION ALL. Day-duration mode keeps only
        // the former, and every other mode keeps only the latter. Taking both would return an
        // overall row next to the per-duration rows of the same bucket.
        if (graphMode == GRAPHDAYDURATION) {
            selection = "UserId" + "=" + userId + " AND " + "IsDeleted" + "=" + "0" + " AND " + "DayDuration" + "!=" + "0" + " AND " + "NOT(" + columns[0] + " IS NULL OR " + columns[1] + " IS NULL OR " + columns[2] + " IS NULL)" + " AND " + "Date" + " >= (SELECT date('now', 'start of year', '-3 year'))";
        } else {
            selection = "UserId" + "=" + userId + " AND " + "IsDeleted" + "=" + "0" + " AND " + "DayDuration" + "=" + "0" + " AND " + "NOT(" + columns[0] + " IS NULL OR " + columns[1] + " IS NULL OR " + columns[2] + " IS NULL)" + " AND " + "Date" + " >= (SELECT date('now', 'start of year', '-3 year'))";
        }

        // Monthly layouts sort by year, then by month inside the year, both descending. In this
        // layout columns[3] and columns[4] are Year and Month.
        if (graphMode == GRAPHMONTH || (timeSpanString.equals(YEAR) && (graphMode == GRAPHMONTH || graphMode == GRAPHNONE))) {
            orderBy = columns[3] + " DESC" + ", " + columns[4] + " DESC"; // make sure we always read the latest measurements
        } else {
            // columns[3] is Date, WeekStartDate, Year or, for GRAPHYEAR in a short span, Year of
            // the monthly table. The keys are ISO-like text or numbers, so descending order is
            // newest first.
            orderBy = columns[3] + " DESC"; // make sure we always read the latest measurements
        }

        // groupBy stays null, so each stored row becomes one GraphData. The forward walk keeps the
        // newest-first order, which is the reverse of getBlutDruckChartGraphData.
        Cursor chartValueCursor = db.query(tables, columns, selection, null, groupBy, null, orderBy);
        if (chartValueCursor.getCount() > 0) {
            chartValueCursor.moveToFirst();

            while (!chartValueCursor.isAfterLast()) {
                data = new GraphData();
                if (timeSpanString.equals(DAY) || timeSpanString.equals(WEEK) || timeSpanString.equals(MONTH)) {
                    // For a DAY, WEEK or MONTH span, GRAPHYEAR reads the monthly layout but sets
                    // only the year. There is one entry per stored month, each carrying just its
                    // Year.
                    if (graphMode == GRAPHYEAR) {
                        data.setSystolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[0])));//Systolic
                        data.setDiastolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[1])));//Diastolic
                        data.setPulse(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[2])));//Pulse
                        data.setYear(chartValueCursor.getInt(chartValueCursor.getColumnIndex(columns[3])));//YEAR
                    } else if (graphMode == GRAPHMONTH) {
                        data.setSystolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[0])));//Systolic
                        data.setDiastolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[1])));//Diastolic
                        data.setPulse(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[2])));//Pulse
                        data.setYear(chartValueCursor.getInt(chartValueCursor.getColumnIndex(columns[3])));//Year
                        data.setMonth(chartValueCursor.getInt(chartValueCursor.getColumnIndex(columns[4])));//Month
                    } else if (graphMode == GRAPHDAYDURATION) {
                        data.setSystolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[0])));//Systolic
                        data.setDiastolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[1])));//Diastolic
                        data.setPulse(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[2])));//Pulse
                        data.setDate(chartValueCursor.getString(chartValueCursor.getColumnIndex(columns[3])));//Time
                        // DayDuration is the row's DeviceClassDurationSettingId, which is never 0
                        // in this mode because of the filter above.
                        data.setDayDuration(chartValueCursor.getInt(chartValueCursor.getColumnIndex(columns[4])));

                    } else {
                        // Covers GRAPHDAY, GRAPHNONE and GRAPHWEEK. columns[3] is Date or
                        // WeekStartDate, and both are stored through setDate.
                        data.setSystolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[0])));//Systolic
                        data.setDiastolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[1])));//Diastolic
                        data.setPulse(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[2])));//Pulse
                        data.setDate(chartValueCursor.getString(chartValueCursor.getColumnIndex(columns[3])));//Time
                    }
                } else if (timeSpanString.equals(YEAR)) {
                    if (graphMode == GRAPHYEAR) {
                        // YEAR span with GRAPHYEAR: columns[3] is Year from BPYearlyAverages.
                        data.setSystolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[0])));//Systolic
                        data.setDiastolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[1])));//Diastolic
                        data.setPulse(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[2])));//Pulse
                        data.setYear(chartValueCursor.getInt(chartValueCursor.getColumnIndex(columns[3])));//Year
                    } else if (graphMode == GRAPHNONE || graphMode == GRAPHMONTH) {
                        data.setSystolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[0])));//Systolic
                        data.setDiastolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[1])));//Diastolic
                        data.setPulse(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[2])));//Pulse
                        data.setYear(chartValueCursor.getInt(chartValueCursor.getColumnIndex(columns[3])));//Year
                        data.setMonth(chartValueCursor.getInt(chartValueCursor.getColumnIndex(columns[4])));//month
                    } else if (graphMode == GRAPHDAYDURATION) {
                        data.setSystolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[0])));//Systolic
                        data.setDiastolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[1])));//Diastolic
                        data.setPulse(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[2])));//Pulse
                        data.setDate(chartValueCursor.getString(chartValueCursor.getColumnIndex(columns[3])));//Time
                        data.setDayDuration(chartValueCursor.getInt(chartValueCursor.getColumnIndex(columns[4])));
                    } else {
                        // Covers GRAPHDAY and GRAPHWEEK in the YEAR span. The day or week start
                        // date goes into setDate.
                        data.setSystolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[0])));//Systolic
                        data.setDiastolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[1])));//Diastolic
                        data.setPulse(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[2])));//Pulse
                        data.setDate(chartValueCursor.getString(chartValueCursor.getColumnIndex(columns[3])));//Time
                    }
                }
                graphData.add(data);
                chartValueCursor.moveToNext();
            }
        }
        chartValueCursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return graphData;
    }

    /**
     * Returns every non-deleted reading of the current user, newest first. An empty list is
     * returned when there are none.
     */
    public ArrayList<BPMeasurements> getBlutDruckData() {
        ArrayList<BPMeasurements> bpMeasurementsList = new ArrayList<BPMeasurements>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        /*columns for creating list*/
        String columns[] = {"MeasurementID", "MeasurementDate", "MeasurementTime", "Systolic", "Diastolic", "Pulse", "MAD", "IsAddedManually", "HeartRhythmDisorder"};
        // The columns array here only names the fields to read back. The raw query below selects
        // every column and builds its own filter.
        String selection = "UserId" + "=" + Constants.USER_ID + " AND " + "IsDeleted" + "=" + "0";

        // ifnull treats a NULL IsDeleted as not deleted. Sorting goes by calendar day, then by
        // MeasurementTime, then by descending MeasurementID, which breaks ties between identical
        // timestamps.
        Cursor cursor = db.rawQuery("Select * From Measurements where UserId = " + Constants.USER_ID + " and ifnull(IsDeleted,0) = 0 Order By date(MeasurementDate) desc, MeasurementTime desc, MeasurementID desc", null);

        BPMeasurements data;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                bpMeasurementsList = new ArrayList<BPMeasurements>();
                // A fresh cursor sits before the first row, so this moveToNext loop visits every
                // row exactly once.
                while (cursor.moveToNext()) {
                    data = new BPMeasurements();
                    data.setMeasurementID(cursor.getInt(cursor.getColumnIndex(columns[0])));//0 MeasurementID
                    data.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[1])));//1 Date
                    data.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[2])));//2 Time
                    data.setSystolic(cursor.getInt(cursor.getColumnIndex(columns[3])));//3 Sys
                    data.setDiastolic(cursor.getInt(cursor.getColumnIndex(columns[4])));//4 Dia
                    data.setPulse(cursor.getInt(cursor.getColumnIndex(columns[5])));//5 Puls
                    data.setMAD(cursor.getInt(cursor.getColumnIndex(columns[6])));//6 MAD
                    // These two flags are read as text, so an integer 1 stored in SQLite comes
                    // back as "1".
                    data.setAddedManually(cursor.getString(cursor.getColumnIndex(columns[7])));//7 AddOrUpdate
                    data.setHeartRhythm(cursor.getString(cursor.getColumnIndex(columns[8])));//8 HeartRhythmDisorder
                    bpMeasurementsList.add(data);
                }
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return bpMeasurementsList;
    }

    /**
     * Maps a clock-time string to the current user's Morning or Evening
     * DeviceClassDurationSettings row (DeviceClassId 1) whose hour range contains it. Returns that
     * row's DeviceClassDurationSettingId, or 0 when no row matches. Throws ParseException when
     * dateString or a stored start or end time does not parse.
     */
    public int getDeviceClassDurationId(String dateString) throws ParseException {
        int deviceClassDurationSettingId = 0;
        Date currentTime = null;
        int currentHourInt = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // dateString must match the formatter that TIME_FORMAT selects. "24-hours" picks one
        // pattern, and any other value picks the other.
        if (TIME_FORMAT.equals("24-hours")) {
            currentTime = FORMATTER_HELPER.getTfHHmmWithSymbols().parse(dateString);
        } else {
            currentTime = FORMATTER_HELPER.getTfhhmmaWithSymbols().parse(dateString);
        }
        // The hour is the text before the first ':' of the reformatted time. A formatted
        // "07:30:00" gives 7.
        String currentHours = Constants.getDateFormatting(currentTime, FORMATTER_HELPER.getTF_hhmmss(), false);
        String ch[] = currentHours.split(":");
        currentHourInt = Integer.parseInt(ch[0]);

        String selection = "UserId" + "=? and " + "DeviceClassId" + "=? AND " + "IsDeleted" + "=0";
        String selection_args[] = {"" + Constants.USER_ID, "1"};
        String columns[] = new String[]{"StartTime", "EndTime", "DeviceClassDurationSettingId", "Duration"};
        Cursor dayDurationCursor = db.query("DeviceClassDurationSettings", columns, selection, selection_args, null, null, null);

        String startHour, endHour = "";
        int startHourInt, endHourInt;

        if (dayDurationCursor.getCount() > 0) {
            dayDurationCursor.moveToFirst();

            while (!dayDurationCursor.isAfterLast()) {
                String name = dayDurationCursor.getString(dayDurationCursor.getColumnIndex(columns[3]));
                // Only rows whose Duration column holds "Morning" or "Evening" take part, and
                // other labels are passed over. A NULL Duration makes equals throw a
                // NullPointerException.
                if (name.equals("Morning") || name.equals("Evening")) {
                    //check currentTime hour in between of startTime and endTime hour
                    String startTimeStr = dayDurationCursor.getString(dayDurationCursor.getColumnIndex(columns[0]));
                    String endTimeStr = dayDurationCursor.getString(dayDurationCursor.getColumnIndex(columns[1]));
					/* getting hour from startTime and endTime */
                    Date startTime = FORMATTER_HELPER.getDfymdthmssDash().parse(startTimeStr);
                    Date endTime = FORMATTER_HELPER.getDfymdthmssDash().parse(endTimeStr);
                    String start_time = Constants.getDateFormatting(startTime, FORMATTER_HELPER.getTF_hhmmss(), false);
                    String end_time = Constants.getDateFormatting(endTime, FORMATTER_HELPER.getTF_hhmmss(), false);
                    String s[] = start_time.split(":");
                    startHour = s[0];
                    startHourInt = Integer.parseInt(startHour);
                    String e[] = end_time.split(":");
                    endHour = e[0];
                    endHourInt = Integer.parseInt(endHour);
                    // The test compares whole hours only and includes both ends. With a Morning
                    // range of 06:00–09:00, a reading at 09:45 has hour 9 <= 9 and still matches.
                    // The first matching row in cursor order wins through the break.
                    if (currentHourInt >= startHourInt && currentHourInt <= endHourInt) {
                    		/*assigning DeviceClassDurationSettingId for Morning or Evening */
                        deviceClassDurationSettingId = dayDurationCursor.getInt(dayDurationCursor.getColumnIndex(columns[2]));
                        break;
                    }
                }
                dayDurationCursor.moveToNext();
            }
        }
        dayDurationCursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return deviceClassDurationSettingId;
    }

    /**
     * Returns the highest MeasurementID across the whole table, for every user and including
     * deleted rows. An aggregate query always yields one row, so moveToFirst has a row even when
     * the table is empty and max is NULL.
     */
    public int getBlutDruckMeasurementMaxValue() {
        int maxMeasurementId = 0;
        SQLiteDatabase myDataBase = DatabaseManager.getInstance().openDatabase();

        Cursor mCursor = myDataBase.rawQuery("select max(MeasurementID) from Measurements", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
            maxMeasurementId = mCursor.getInt(0);
        }
        mCursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return maxMeasurementId;

    }

    /**
     * Inserts only when checkForDuplicateByUserId finds no non-deleted row with the same user,
     * date, time and three readings. Returns the new row id as an int, 0 for a duplicate, or the
     * failure value insert reports (-1 for SQLiteDatabase.insert). initialValues must hold UserId,
     * Systolic, Diastolic and Pulse: getAsInteger returns null for a missing key, and unboxing
     * null into the int parameters throws. The averages are not recomputed here.
     */
    public int insertBlutDruckMeasurementRecord(ContentValues initialValues) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int identity = 0;
        int count = checkForDuplicateByUserId(initialValues.getAsInteger("UserId"), initialValues.getAsString("MeasurementDate"), initialValues.getAsString("MeasurementTime"), initialValues.getAsInteger("Systolic"), initialValues.getAsInteger("Diastolic"), initialValues.getAsInteger("Pulse"));
        if (count == 0) {
            identity = (int) db.insert("Measurements", null, initialValues);
        }
        DatabaseManager.getInstance().closeDatabase();
        return identity;
    }

    /**
     * Queues a snapshot of one Measurements row for sync, but only for a cloud user or a
     * non-guest. A non-cloud guest does nothing, and not even the database is opened. The snapshot
     * reads the row as currently stored, so calling this before an insert or update would queue
     * the old values. The JSON comes from CommonDataHelper.getJSONString over the row cursor and
     * is stored with UserId and TableName "Measurements".
     */
    public void manageHistory(int measurementId) {
        boolean isCloudUser = Constants.IS_CLOUD;
        boolean isGuest = Constants.IS_GUEST;
        if (isCloudUser || !isGuest) {
            SQLiteDatabase myDataBase = DatabaseManager.getInstance().openDatabase();
            String selectQuery = "Select * from Measurements Where MeasurementID=" + measurementId;
            Cursor c = myDataBase.rawQuery(selectQuery, null);
            String JSONString = "";
            JSONString = CommonDataHelper.getJSONString(context, c);

            ContentValues initialValues = new ContentValues();
            initialValues.put("UserId", Constants.USER_ID);//Key
            initialValues.put("TableName", "Measurements");
            initialValues.put("RecordData", JSONString);
            myDataBase.insert("SynchronizationQueue", null, initialValues);
            c.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Removes the daily rows whose Date text equals either argument exactly. Unlike the matching
     * insert, the arguments are not passed through strftime, so a date-time argument such as "D
     * 08:00:00" matches no stored "D" row. The delete runs only when the user has at least one
     * daily row.
     */
    public void deleteBPDailyAverageOfUser(int userId, String mOldMeasurementDate, String mCurrentMeasurementDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor mBloodPressureCursor = db.rawQuery("Select * from BPDailyAverages where UserId" + "=" + userId, null);
        if (mBloodPressureCursor.getCount() > 0) {
            String where = "Delete from BPDailyAverages where Date in(?,?) and UserId" + "=" + userId;
            db.execSQL(where, new Object[]{mOldMeasurementDate, mCurrentMeasurementDate});
        }
        mBloodPressureCursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    public void insertBPDailyAverageOfUser(int userId, String mOldMeasurementDate, String mCurrentMeasurementDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Rebuilds the daily rows for the one or two days named by the arguments. The first SELECT
        // gives one row per day and DeviceClassDurationSettingId > 0, and the second gives one
        // overall row per day with DayDuration 0. Example: on one day, readings at setting 5 with
        // systolic 120 and 130 and a reading at setting 0 with 140 yield (day, 5, 125) and (day,
        // 0, 130). IsAddedManually is a bare column in a grouped select, so SQLite takes it from
        // one row of the group.
        SQLiteStatement statementDailyAverage = db.compileStatement("Insert into BPDailyAverages(UserId, Date, DayDuration, AvgSystolic, AvgDiastolic, AvgPulse, AvgMAD, IsManualRecord) Select UserId, strfTime('%Y-%m-%d', MeasurementDate) AS Date, DeviceClassDurationSettingId AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements Where strfTime('%Y-%m-%d', MeasurementDate) in (strfTime('%Y-%m-%d', ?), strfTime('%Y-%m-%d', ?)) and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and DeviceClassDurationSettingId > 0 Group By strfTime('%Y-%m-%d', MeasurementDate), DeviceClassDurationSettingId " +
                " UNION ALL " +
                "Select UserId, strfTime('%Y-%m-%d', MeasurementDate) AS Date, 0 AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements  Where strfTime('%Y-%m-%d', MeasurementDate) in (strfTime('%Y-%m-%d', ?), strfTime('%Y-%m-%d', ?)) and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y-%m-%d', MeasurementDate) Order by 2, 3");

        // Each half of the UNION has the placeholders in the order old date, current date, user.
        // Positions 4–6 therefore repeat the values of 1–3.
        statementDailyAverage.bindString(1, mOldMeasurementDate);
        statementDailyAverage.bindString(2, mCurrentMeasurementDate);
        statementDailyAverage.bindLong(3, userId);
        statementDailyAverage.bindString(4, mOldMeasurementDate);
        statementDailyAverage.bindString(5, mCurrentMeasurementDate);
        statementDailyAverage.bindLong(6, userId);
        statementDailyAverage.executeInsert();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Removes the weekly rows of the week or weeks containing either date. The WeekStartDate
     * expression is the same one insertBPWeeklyAverageOfUser stores for the current
     * FIRST_DAY_OF_WEEK, so this clears exactly the buckets that the insert rebuilds.
     */
    public void deleteBPWeeklyAverageOfUser(int userId, String mOldMeasurementDate, String mCurrentMeasurementDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor mBloodPressureCursor = db.rawQuery("Select * from BPWeeklyAverages where UserId" + "=" + userId, null);
        if (mBloodPressureCursor.getCount() > 0) {
            // 'weekday 6' moves forward to the next Saturday (or keeps a Saturday), and '-6 days'
            // steps back to that week's Sunday. A Wednesday therefore maps to the Sunday three
            // days earlier. With Monday weeks 'weekday 0' is used, giving the Monday start instead.
            String weekday = Constants.FIRST_DAY_OF_WEEK == 0 ? "6" : "0";
            String where = "Delete From BPWeeklyAverages where WeekStartDate in (date(?,'start of day', 'weekday " + weekday + "', '-6 days'), date(?,'start of day', 'weekday " + weekday + "', '-6 days')) and UserId" + " =" + userId;
            db.execSQL(where, new Object[]{mOldMeasurementDate, mCurrentMeasurementDate});
        }
        mBloodPressureCursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    public void insertBPWeeklyAverageOfUser(int userId, String mOldMeasurementDate, String mCurrentMeasurementDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        SQLiteStatement statementWeeklyAverage;
        // With FIRST_DAY_OF_WEEK 0, weeks end on the Saturday reached by 'weekday 6' and start six
        // days earlier. Otherwise 'weekday 0' ends them on Sunday and starts them on Monday: a
        // Wednesday moves forward four days to Sunday, then back six days to the Monday two days
        // before it. Rows are picked when their week start equals the week start of either
        // argument. The result is ordered by WeekStartDate, then DayDuration.
        if (Constants.FIRST_DAY_OF_WEEK == 0) {
            statementWeeklyAverage = db.compileStatement("Insert into BPWeeklyAverages(UserId, WeekStartDate, WeekEndDate, DayDuration, AvgSystolic, AvgDiastolic, AvgPulse, AvgMAD, IsManualRecord) Select UserId, date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, DeviceClassDurationSettingId AS DayDuration,  avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') in (date(?, 'start of day', 'weekday 6', '-6 days'),date(?, 'start of day', 'weekday 6', '-6 days')) " +
                    " and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and DeviceClassDurationSettingId > 0 Group By date(MeasurementDate, 'start of day', 'weekday 6', '-6 days'), DeviceClassDurationSettingId " +
                    "UNION ALL " +
                    "Select UserId, date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, 0 AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') in (date(?, 'start of day', 'weekday 6', '-6 days'),date(?, 'start of day', 'weekday 6', '-6 days')) " +
                    " and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') Order by 2,4");
        } else {
            statementWeeklyAverage = db.compileStatement("Insert into BPWeeklyAverages(UserId, WeekStartDate, WeekEndDate, DayDuration, AvgSystolic, AvgDiastolic, AvgPulse, AvgMAD, IsManualRecord) Select UserId, date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 0') AS WeekEndDate, DeviceClassDurationSettingId AS DayDuration,  avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') in (date(?, 'start of day', 'weekday 0', '-6 days'),date(?, 'start of day', 'weekday 0', '-6 days')) " +
                    " and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and DeviceClassDurationSettingId > 0 Group By date(MeasurementDate, 'start of day', 'weekday 0', '-6 days'), DeviceClassDurationSettingId " +
                    "UNION ALL " +
                    "Select UserId, date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 0') AS WeekEndDate, 0 AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') in (date(?, 'start of day', 'weekday 0', '-6 days'),date(?, 'start of day', 'weekday 0', '-6 days')) " +
                    " and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') Order by 2,4");

        }
        // Both compiled variants take the same six placeholders (old, current, user, then again
        // for the second half), so one binding sequence serves either string.
        statementWeeklyAverage.bindString(1, mOldMeasurementDate);
        statementWeeklyAverage.bindString(2, mCurrentMeasurementDate);
        statementWeeklyAverage.bindLong(3, userId);
        statementWeeklyAverage.bindString(4, mOldMeasurementDate);
        statementWeeklyAverage.bindString(5, mCurrentMeasurementDate);
        statementWeeklyAverage.bindLong(6, userId);
        statementWeeklyAverage.executeInsert();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Deletes the monthly rows whose Year and Month equal the strftime parts of either date.
     * strftime('%m') gives two-digit text such as '03'. The argument array supplies the old date
     * twice, then the current date twice, following the two (Year, Month) pairs.
     */
    public void deleteBPMonthlyAverageOfUser(int userId, String mOldMeasurementDate, String mCurrentMeasurementDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor mBloodPressureCursor = db.rawQuery("Select * from BPMonthlyAverages where UserId" + "=" + userId, null);
        if (mBloodPressureCursor.getCount() > 0) {
            String where = "Delete from BPMonthlyAverages where ((Year = strfTime('%Y', ?) and Month =strfTime('%m',?)) or (Year == strfTime('%Y',?) and Month = strfTime('%m',?))) and UserId = " + userId;
            db.execSQL(where, new Object[]{mOldMeasurementDate, mOldMeasurementDate, mCurrentMeasurementDate, mCurrentMeasurementDate});
        }
        mBloodPressureCursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    public void insertBPMonthlyAverageOfUser(int userId, String mOldMeasurementDate, String mCurrentMeasurementDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Groups by year and month together ('%Y-%m'), and stores Year and Month as the separate
        // strftime texts. Ordering is by Year, Month, then DayDuration. The per-duration half
        // again skips DeviceClassDurationSettingId 0, and the UNION ALL half adds the DayDuration
        // 0 total per month.
        SQLiteStatement statementMonthlyAverage = db.compileStatement("Insert into BPMonthlyAverages(UserId, Year, Month, DayDuration, AvgSystolic, AvgDiastolic, AvgPulse, AvgMAD, IsManualRecord) Select UserId, strfTime('%Y', MeasurementDate) AS Year, strfTime('%m', MeasurementDate) AS Month, DeviceClassDurationSettingId AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where ((strfTime('%Y', MeasurementDate) = strfTime('%Y', ?) and strfTime('%m', MeasurementDate) =strfTime('%m', ?)) or (strfTime('%Y', MeasurementDate) == strfTime('%Y', ?) and strfTime('%m', MeasurementDate) = strfTime('%m', ?))) and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and DeviceClassDurationSettingId > 0 Group By strfTime('%Y-%m', MeasurementDate), DeviceClassDurationSettingId " +
                "UNION ALL " +
                "Select UserId, strfTime('%Y', MeasurementDate) AS Year, strfTime('%m', MeasurementDate) AS Month, 0 AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where ((strfTime('%Y', MeasurementDate) = strfTime('%Y', ?) and strfTime('%m', MeasurementDate) =strfTime('%m', ?)) or (strfTime('%Y', MeasurementDate) == strfTime('%Y', ?) and strfTime('%m', MeasurementDate) = strfTime('%m', ?))) and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y-%m', MeasurementDate) Order by 2, 3, 4");

        // Ten placeholders: old, old, current, current and user for the per-duration half, then
        // the same five for the overall half.
        statementMonthlyAverage.bindString(1, mOldMeasurementDate);
        statementMonthlyAverage.bindString(2, mOldMeasurementDate);
        statementMonthlyAverage.bindString(3, mCurrentMeasurementDate);
        statementMonthlyAverage.bindString(4, mCurrentMeasurementDate);
        statementMonthlyAverage.bindLong(5, userId);
        statementMonthlyAverage.bindString(6, mOldMeasurementDate);
        statementMonthlyAverage.bindString(7, mOldMeasurementDate);
        statementMonthlyAverage.bindString(8, mCurrentMeasurementDate);
        statementMonthlyAverage.bindString(9, mCurrentMeasurementDate);
        statementMonthlyAverage.bindLong(10, userId);
        statementMonthlyAverage.executeInsert();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Deletes the yearly rows for the year of each date, again only when the user already has
     * yearly rows.
     */
    public void deleteBPYearlyAverageOfUser(int userId, String mOldMeasurementDate, String mCurrentMeasurementDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor mBloodPressureCursor = db.rawQuery("Select * from BPYearlyAverages where UserId" + "=" + userId, null);

        if (mBloodPressureCursor.getCount() > 0) {
            String where = "Delete from BPYearlyAverages where Year in (strfTime('%Y',?),strfTime('%Y',?)) and UserId" + " =" + userId;
            db.execSQL(where, new Object[]{mOldMeasurementDate, mCurrentMeasurementDate});
        }
        mBloodPressureCursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    public void insertBPYearlyAverageOfUser(int userId, String mOldMeasurementDate, String mCurrentMeasurementDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Same per-duration plus overall pattern as the daily rebuild, grouped by strftime('%Y').
        // When both arguments fall in one year, a single year's rows are produced.
        SQLiteStatement statementYearlyAverage = db.compileStatement("Insert into BPYearlyAverages(UserId, Year, DayDuration, AvgSystolic, AvgDiastolic, AvgPulse, AvgMAD, IsManualRecord) Select UserId, strfTime('%Y', MeasurementDate) AS Year, DeviceClassDurationSettingId AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where strfTime('%Y', MeasurementDate) in (strfTime('%Y', ?),strfTime('%Y', ?)) and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and DeviceClassDurationSettingId > 0 Group By strfTime('%Y', MeasurementDate), DeviceClassDurationSettingId " +
                "UNION ALL " +
                "Select UserId, strfTime('%Y', MeasurementDate) AS Year, 0 AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where strfTime('%Y', MeasurementDate) in (strfTime('%Y', ?),strfTime('%Y', ?))  and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y', MeasurementDate) Order by 2, 3");
        statementYearlyAverage.bindString(1, mOldMeasurementDate);
        statementYearlyAverage.bindString(2, mCurrentMeasurementDate);
        statementYearlyAverage.bindLong(3, userId);
        statementYearlyAverage.bindString(4, mOldMeasurementDate);
        statementYearlyAverage.bindString(5, mCurrentMeasurementDate);
        statementYearlyAverage.bindLong(6, userId);
        statementYearlyAverage.executeInsert();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Updates by MeasurementID with no IsDeleted check and returns the number of rows changed,
     * which is 0 when no row has that id. Averages and sync records are left alone;
     * reCalculateAverages and manageHistory are separate calls.
     */
    public int updateBlutDruckMeasurementRecord(ContentValues newValues, int measurementId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int recordExist = db.update("Measurements", newValues, "MeasurementID" + "=" + measurementId, null);
        DatabaseManager.getInstance().closeDatabase();
        return recordExist;
    }

    public int countMedicationRecords() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String selection = "UserId=? AND IsDeleted=?";
        // Both arguments are bound as text ("0" for IsDeleted). Only the row count of the cursor
        // is used.
        String[] selectionArgs = {Constants.USER_ID + "", 0 + ""};

        Cursor my_cursor = db.query("Medication", new String[]{"MedicationId"}, selection, selectionArgs, null, null, null);
        int mRowCount = my_cursor.getCount();
        my_cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return mRowCount;
    }

    /**
     * Returns id and name of every non-deleted medication linked to the measurement through a
     * non-deleted MeasurementMedicationRef row. An empty list is returned when there are none.
     */
    public ArrayList<Medication> getMedicationName(int measurementID) {
        ArrayList<Medication> medicineList = new ArrayList<Medication>();
        Medication med;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String query = "Select m.MedicationId, m.MedicationName " +
                "From MeasurementMedicationRef mref,Medication m " +
                "where m.IsDeleted=0 AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId and MeasurementID=" + measurementID;
        Cursor mCursor = db.rawQuery(query, null);

        if (mCursor.getCount() != 0) {
            if (mCursor.moveToFirst()) {
                while (!mCursor.isAfterLast()) {
                    med = new Medication();
                    med.setMedicationId(mCursor.getInt(mCursor.getColumnIndex("MedicationId")));
                    med.setMedicationName(mCursor.getString(mCursor.getColumnIndex("MedicationName")));
                    medicineList.add(med);
                    mCursor.moveToNext();
                }
            }
        }
        mCursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return medicineList;
    }

    /**
     * Returns null, not an empty list, when no row has this MeasurementID. Otherwise it returns a
     * one-element list built from the first row. IsDeleted is not filtered, so a soft-deleted
     * measurement is still returned.
     */
    public ArrayList<BPMeasurements> getSelectedMeasurement(int measurementID) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<BPMeasurements> mList = null;
        String[] columnsToRetrieve = new String[]{"MeasurementDate", "MeasurementTime", "Systolic", "Diastolic", "Pulse",
                "HeartRhythmDisorder", "Comment", "RestingIndicator", "Source", "IsAddedManually"};
        String sql_Statement = "MeasurementID=?";
        String sqlSelectionArgs[] = new String[]{measurementID + ""};
        Cursor bpCursor = db.query("Measurements", columnsToRetrieve, sql_Statement, sqlSelectionArgs, null, null, "MeasurementTime DESC");

        if (bpCursor != null && bpCursor.getCount() > 0) {
            bpCursor.moveToFirst();
            mList = new ArrayList<BPMeasurements>();

            BPMeasurements mData = new BPMeasurements();
            mData.setMeasurementDate(bpCursor.getString(bpCursor.getColumnIndex(columnsToRetrieve[0])));
            mData.setMeasurementTime(bpCursor.getString(bpCursor.getColumnIndex(columnsToRetrieve[1])));
            mData.setSystolic(bpCursor.getInt(bpCursor.getColumnIndex(columnsToRetrieve[2])));
            mData.setDiastolic(bpCursor.getInt(bpCursor.getColumnIndex(columnsToRetrieve[3])));
            mData.setPulse(bpCursor.getInt(bpCursor.getColumnIndex(columnsToRetrieve[4])));
            mData.setHeartRhythm(bpCursor.getString(bpCursor.getColumnIndex(columnsToRetrieve[5])));
            mData.setComment(bpCursor.getString(bpCursor.getColumnIndex(columnsToRetrieve[6])));
            mData.setRestIndicator(bpCursor.getString(bpCursor.getColumnIndex(columnsToRetrieve[7])));
            mData.setSource(bpCursor.getString(bpCursor.getColumnIndex(columnsToRetrieve[8])));
            // IsAddedManually becomes true only for the integer 1, and any other value is false.
            mData.setIsAddedManually(bpCursor.getInt(bpCursor.getColumnIndex(columnsToRetrieve[9])) == 1);
            mList.add(mData);
        }
        bpCursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return mList;
    }

    //    Deleting Blood Pressure Measurement data
    public void deleteBlutDruckMeasurementRecord(int measurementID) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String columnsToRetrieve[] = {"MeasurementID", "Source"};
        String selection = "MeasurementID=? AND IsDeleted=0";
        String[] selectionArgs = {String.valueOf(measurementID)};
        Cursor my_cursor = db.query("Measurements", columnsToRetrieve, selection, selectionArgs, null, null, null);
        String updateSource = "";
        String updatedDateTime = "";
        String globalTime = "";

        if (my_cursor.getCount() > 0) {
            my_cursor.moveToFirst();
            String source = my_cursor.getString(my_cursor.getColumnIndex("Source"));

            final Date currentTime = new Date();
            updatedDateTime = Constants.getDateFormatting(currentTime, FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
            globalTime = Constants.getDateFormatting(currentTime, FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true);
            // The token runs from the first "MEA" in Source to its end: Source "ab-MEA12" gives
            // "MEA12", which is then prefixed with APP_TYPE_AND_VERSION and APP_DEVICE_ID. If
            // Source lacks "MEA", indexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException. A NULL Source throws NullPointerException.
            String token = source.substring(source.indexOf("MEA"), source.length());

            updateSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + token;
            ContentValues cv = new ContentValues();
            cv.put("IsDeleted", 1);
            cv.put("UpdatedDate", updatedDateTime);
            cv.put("GlobalTime", globalTime);
            cv.put("UpdatedSource", updateSource);

            String whereClaues = "MeasurementID=?";
            String[] whereArgs = {String.valueOf(measurementID)};
            db.update("Measurements", cv, whereClaues, whereArgs);
        }
        my_cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Queues one MeasurementMedicationRef row for sync, with the Source of its measurement and of
     * its medication added to the JSON. The lookups run for every caller, but the
     * SynchronizationQueue insert happens only for a cloud user or a non-guest. The ref row, its
     * measurement and its medication must all exist, because each cursor is read right after
     * moveToFirst without checking it.
     */
    public void manageMedicationRefHistory(int measurementMedicationID) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery = "Select * from MeasurementMedicationRef Where MeasurementMedicationId=" + measurementMedicationID;
        Cursor c = db.rawQuery(selectQuery, null);
        String JSONString = CommonDataHelper.getJSONString(context, c);
        // replaceAll applies a regex to the whole JSON text, so every "MeasurementID", including
        // any inside a value, becomes "BPMeasurementId".
        JSONString = JSONString.replaceAll("MeasurementID", "BPMeasurementId");
        // Puts c back on its single row, wherever getJSONString left it, before MedicationId and
        // MeasurementID are read.
        c.moveToFirst();
        int medicationId = c.getInt(c.getColumnIndex("MedicationId"));
        selectQuery = "Select Source from Measurements Where MeasurementID=" + c.getInt(c.getColumnIndex("MeasurementID"));
        c.close();
        c = db.rawQuery(selectQuery, null);
        c.moveToFirst();
        // Drops the last character, which must be the closing brace, adds a comma and a key/value
        // pair in backslash-escaped quotes, then closes the brace again. A text ending in
        // \"A\":\"1\"} becomes \"A\":\"1\",\"BPMeasurementsRecordSource\":\"S\"}.
        JSONString = JSONString.substring(0, JSONString.length() - 1);
        JSONString += ",";
        JSONString += "\\\"BPMeasurementsRecordSource\\\":\\\"" + c.getString(c.getColumnIndex("Source")) + "\\\"}";

        // The medication's Source is read with no IsDeleted filter, and the same
        // drop-brace-and-append step follows.
        selectQuery = "Select Source from Medication Where MedicationId=" + medicationId;
        c.close();
        c = db.rawQuery(selectQuery, null);
        c.moveToFirst();
        JSONString = JSONString.substring(0, JSONString.length() - 1);
        JSONString += ",";
        JSONString += "\\\"MedicationRecordSource\\\":\\\"" + c.getString(c.getColumnIndex("Source")) + "\\\"}";

        boolean isCloudUser = Constants.IS_CLOUD;
        boolean isGuest = Constants.IS_GUEST;
        if (isCloudUser || !isGuest) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("UserId", Constants.USER_ID);//Key
            initialValues.put("TableName", "MeasurementMedicationRef");
            initialValues.put("RecordData", JSONString);
            db.insert("SynchronizationQueue", null, initialValues);
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns the highest MeasurementMedicationId over the whole table, for all users and
     * including deleted links.
     */
    public int getMedicationRefMaxValue() {
        int maxMeasurementId = 0;
        SQLiteDatabase myDataBase = DatabaseManager.getInstance().openDatabase();
        Cursor mCursor = myDataBase.rawQuery("select max(MeasurementMedicationId) from MeasurementMedicationRef", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
            maxMeasurementId = mCursor.getInt(0);
        }
        mCursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return maxMeasurementId;
    }

    /**
     * Returns the row id of the new link, or the failure value insert reports (-1 for
     * SQLiteDatabase.insert).
     */
    public int insertMedicationRefRecord(ContentValues values) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int count = (int) db.insert("MeasurementMedicationRef", null, values);
        DatabaseManager.getInstance().closeDatabase();
        return count;
    }

    /**
     * Soft-deletes every MeasurementMedicationRef row of one measurement and, for a cloud user or
     * a non-guest, queues each one for sync. Nothing happens when the measurement has no
     * non-deleted link.
     */
    public void deleteMedicationRef(int measurementID) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String columnsToRetrieve[] = {"MeasurementMedicationId", "Source"};
        String selection = "MeasurementID=? AND IsDeleted=0";
        String[] selectionArgs = {String.valueOf(measurementID)};
        String updateSource = "";
        String updatedDateTime = "";
        String globalTime = "";

        Cursor my_cursor = db.query("MeasurementMedicationRef", columnsToRetrieve, selection, selectionArgs, null, null, null);
        if (my_cursor.getCount() > 0) {
            my_cursor.moveToFirst();
            String source = my_cursor.getString(my_cursor.getColumnIndex("Source"));
            my_cursor.close();
            final Date currentTime = new Date();
            updatedDateTime = FORMATTER_HELPER.getDfymdhmsDash().format(currentTime);
            globalTime = Constants.getDateFormatting(currentTime, FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true);
            // The token runs from the first "MMR" in the first found link's Source to its end. All
            // updated links share the resulting UpdatedSource. A Source without "MMR" makes
            // substring throw.
            String token = source.substring(source.indexOf("MMR"), source.length());
            updateSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + token;
            ContentValues cv = new ContentValues();
            cv.put("IsDeleted", 1);
            cv.put("UpdatedDate", updatedDateTime);
            cv.put("GlobalTime", globalTime);
            cv.put("UpdatedSource", updateSource);

            // The filter is MeasurementID alone, so links already marked deleted are restamped
            // along with the live ones.
            String whereClaues = "MeasurementID" + "=" + measurementID;
            db.update("MeasurementMedicationRef", cv, whereClaues, null);

            boolean isCloudUser = Constants.IS_CLOUD;
            boolean isGuest = Constants.IS_GUEST;
            if (isCloudUser || !isGuest) {
                //Insert for sync
                selection = "UpdatedSource=? AND IsDeleted=1 AND GlobalTime=?";
                selectionArgs = new String[]{updateSource, globalTime};

                columnsToRetrieve = new String[]{"MeasurementMedicationId"};
                my_cursor = db.query("MeasurementMedicationRef", columnsToRetrieve, selection, selectionArgs, null, null, null);
                my_cursor.moveToFirst();
                // On an empty result, moveToFirst leaves the cursor after the last row, so the
                // loop is skipped.
                while (!my_cursor.isAfterLast()) {

                    String selectQuery = "Select * from MeasurementMedicationRef Where MeasurementMedicationId=" + my_cursor.getInt(my_cursor.getColumnIndex("MeasurementMedicationId"));

                    Cursor c = db.rawQuery(selectQuery, null);
                    // Each link is serialised and enriched the same way as in
                    // manageMedicationRefHistory: the key is renamed, and the measurement Source
                    // and then the medication Source are appended before the final brace.
                    String JSONString = CommonDataHelper.getJSONString(context, c);
                    JSONString = JSONString.replaceAll("MeasurementID", "BPMeasurementId");
                    c.moveToFirst();
                    int medicationId = c.getInt(c.getColumnIndex("MedicationId"));
                    selectQuery = "Select Source from Measurements Where MeasurementID=" + c.getInt(c.getColumnIndex("MeasurementID"));
                    c.close();
                    c = db.rawQuery(selectQuery, null);
                    c.moveToFirst();
                    JSONString = JSONString.substring(0, JSONString.length() - 1);
                    JSONString += ",";
                    JSONString += "\\\"BPMeasurementsRecordSource\\\":\\\"" + c.getString(c.getColumnIndex("Source")) + "\\\"}";
                    // As in manageMedicationRefHistory, the medication is read whether or not it
                    // is deleted.
                    selectQuery = "Select Source from Medication Where MedicationId=" + medicationId;
                    c.close();
                    c = db.rawQuery(selectQuery, null);
                    c.moveToFirst();
                    JSONString = JSONString.substring(0, JSONString.length() - 1);
                    JSONString += ",";
                    JSONString += "\\\"MedicationRecordSource\\\":\\\"" + c.getString(c.getColumnIndex("Source")) + "\\\"}";

                    ContentValues initialValues = new ContentValues();
                    initialValues.put("UserId", Constants.USER_ID);//Key
                    initialValues.put("TableName", "MeasurementMedicationRef");
                    initialValues.put("RecordData", JSONString);

                    db.insert("SynchronizationQueue", null, initialValues);
                    my_cursor.moveToNext();
                }
            }
        }
        my_cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * For each Medication that still has a non-deleted row, fills in dose value, dose unit and
     * frequency in place. Others are left untouched. The same list object is returned.
     */
    public ArrayList<Medication> setMedicationData(ArrayList<Medication> medicationDataList) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        for (Medication med : medicationDataList) {
            Cursor mCursor = db.rawQuery("Select * from Medication where IsDeleted=0 AND MedicationId=" + med.getMedicationId(), null);
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                med.setDoseValue(mCursor.getDouble(mCursor.getColumnIndex("Dose")));
                med.setDoseUnit(mCursor.getString(mCursor.getColumnIndex("DoseUnit")));
                med.setHowOftenTaken(mCursor.getString(mCursor.getColumnIndex("HowOftenTaken")));
                mCursor.moveToNext();
            }
            mCursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
        return medicationDataList;
    }

    /**
     * Counts the non-deleted rows matching user, date, time and all three readings. Example:
     * storing 120/80/70 again at an existing date and time gives 1, and
     * insertBlutDruckMeasurementRecord then skips the insert. Returns 0 when there is no match.
     * Date and time are compared as exact text.
     */
    public int checkForDuplicateByUserId(int userId, String measurementDate, String measurementTime, int systolic,
                                         int diastolic, int pulse) {
        SQLiteDatabase myDataBase = DatabaseManager.getInstance().openDatabase();
        String sql_Statement = "UserId=? AND MeasurementDate=? AND " +
                "MeasurementTime=? AND Systolic = ? AND Diastolic = ? AND Pulse = ? " +
                "AND ifnull(IsDeleted,0) = 0";
        String[] sqlSelectionArgs = {
                String.valueOf(userId),
                measurementDate,
                measurementTime,
                String.valueOf(systolic),
                String.valueOf(diastolic),
                String.valueOf(pulse)};

        Cursor mCursor = myDataBase.query("Measurements", null, sql_Statement, sqlSelectionArgs, null, null, null);

        int duplicate = 0;
        if (mCursor.getCount() > 0) {
            duplicate = mCursor.getCount();
        }
        mCursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return duplicate;
    }

    /**
     * Removes all of the user's weekly rows. Together with the three deletes that follow, this is
     * the first half of the full rebuild in reCalculateAverages.
     */
    public void deleteBPWeeklyAverageOfUser(int userId) {
        SQLiteDatabase myDataBase = DatabaseManager.getInstance().openDatabase();
        Cursor mbpDailyCursor = myDataBase.rawQuery("Select * from BPWeeklyAverages where UserId" + "=" + userId, null);
        if (mbpDailyCursor.getCount() > 0 && mbpDailyCursor != null) {
            myDataBase.delete("BPWeeklyAverages", "UserId" + "=?", new String[]{userId + ""});
        }
        mbpDailyCursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds weekly rows over the user's whole history. reCalculateAverages clears the user's
     * weekly rows first, because this INSERT adds a row for every week and duration the history
     * contains.
     */
    public void insertBPWeeklyAverageOfUser(int userId) {
        SQLiteDatabase myDataBase = DatabaseManager.getInstance().openDatabase();
        String str;
        if (Constants.FIRST_DAY_OF_WEEK == 0) {
            // Full rebuild over all the user's graph rows. In both branches the per-duration SELECT
            // keeps only DeviceClassDurationSettingId > 0, so measurements without a duration do
            // not produce a second row under DayDuration 0.
            str = "Insert into BPWeeklyAverages(UserId, WeekStartDate, WeekEndDate, DayDuration, AvgSystolic, AvgDiastolic, AvgPulse, AvgMAD, IsManualRecord) " +
                    "Select UserId, date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, DeviceClassDurationSettingId AS DayDuration,  avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and DeviceClassDurationSettingId > 0 Group By date(MeasurementDate, 'start of day', 'weekday 6', '-6 days'), DeviceClassDurationSettingId " +
                    "UNION ALL " +
                    "Select UserId, date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, 0 AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') Order by 2,4";
        } else {
            str = "Insert into BPWeeklyAverages(UserId, WeekStartDate, WeekEndDate, DayDuration, AvgSystolic, AvgDiastolic, AvgPulse, AvgMAD, IsManualRecord) " +
                    "Select UserId, date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 0') AS WeekEndDate, DeviceClassDurationSettingId AS DayDuration,  avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and DeviceClassDurationSettingId > 0 Group By date(MeasurementDate, 'start of day', 'weekday 0', '-6 days'), DeviceClassDurationSettingId " +
                    "UNION ALL " +
                    "Select UserId, date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 0') AS WeekEndDate, 0 AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') Order by 2,4";

        }
        // Both halves of the UNION take only the user id, bound at positions 1 and 2.
        SQLiteStatement statementWeeklyAverage = myDataBase.compileStatement(str);
        statementWeeklyAverage.bindLong(1, userId);
        statementWeeklyAverage.bindLong(2, userId);
        statementWeeklyAverage.executeInsert();
        statementWeeklyAverage.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Removes all of the user's daily rows, and only runs the delete when some exist.
     */
    public void deleteBPDailyAverageOfUser(int userId) {
        SQLiteDatabase myDataBase = DatabaseManager.getInstance().openDatabase();
        Cursor mbpDailyCursor = myDataBase.rawQuery("Select * from BPDailyAverages where UserId" + "=" + userId, null);
        if (mbpDailyCursor.getCount() > 0 && mbpDailyCursor != null) {
            myDataBase.delete("BPDailyAverages", "UserId" + "=?", new String[]{userId + ""});
        }
        mbpDailyCursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Removes all of the user's monthly rows, with the same existence check.
     */
    public void deleteBPMonthlyAverageOfUser(int userId) {
        SQLiteDatabase myDataBase = DatabaseManager.getInstance().openDatabase();
        Cursor mbpMonthlyCursor = myDataBase.rawQuery("Select * from BPMonthlyAverages where UserId" + "=" + userId, null);
        if (mbpMonthlyCursor.getCount() > 0 && mbpMonthlyCursor != null) {
            myDataBase.delete("BPMonthlyAverages", "UserId" + "=?", new String[]{userId + ""});
        }
        mbpMonthlyCursor.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Removes all of the user's yearly rows, with the same existence check.
     */
    public void deleteBPYearlyAverageOfUser(int userId) {
        SQLiteDatabase myDataBase = DatabaseManager.getInstance().openDatabase();
        Cursor mbpYearlyCursor = myDataBase.rawQuery("Select * from BPYearlyAverages where UserId" + "=" + userId, null);
        if (mbpYearlyCursor.getCount() > 0 && mbpYearlyCursor != null) {
            myDataBase.delete("BPYearlyAverages", "UserId" + "=?", new String[]{userId + ""});
        }
        mbpYearlyCursor.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Full daily rebuild: per-day averages per DeviceClassDurationSettingId > 0, plus one
     * DayDuration 0 row per day over every graph-enabled, non-deleted reading. Rows are ordered by
     * Date and then DayDuration.
     */
    public void insertBPDailyAverageOfUser(int userId) {
        SQLiteDatabase myDataBase = DatabaseManager.getInstance().openDatabase();
        SQLiteStatement statementDailyAverage = myDataBase.compileStatement("Insert into BPDailyAverages(UserId, Date, DayDuration, AvgSystolic, AvgDiastolic, AvgPulse, AvgMAD, IsManualRecord) Select UserId, strfTime('%Y-%m-%d', MeasurementDate) AS Date, DeviceClassDurationSettingId AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements Where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and DeviceClassDurationSettingId > 0 Group By strfTime('%Y-%m-%d', MeasurementDate), DeviceClassDurationSettingId  UNION ALL Select UserId, strfTime('%Y-%m-%d', MeasurementDate) AS Date, 0 AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements  Where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0  Group By strfTime('%Y-%m-%d', MeasurementDate) Order by 2, 3");
        statementDailyAverage.bindLong(1, userId);
        statementDailyAverage.bindLong(2, userId);
        statementDailyAverage.executeInsert();
        statementDailyAverage.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Full monthly rebuild, grouped by year and month. Year and Month are stored as strftime text
     * such as '03'.
     */
    public void insertBPMonthlyAverageOfUser(int userId) {
        SQLiteDatabase myDataBase = DatabaseManager.getInstance().openDatabase();
        SQLiteStatement statementMonthlyAverage = myDataBase.compileStatement("Insert into BPMonthlyAverages(UserId, Year, Month, DayDuration, AvgSystolic, AvgDiastolic, AvgPulse, AvgMAD, IsManualRecord) Select UserId, strfTime('%Y', MeasurementDate) AS Year, strfTime('%m', MeasurementDate) AS Month, DeviceClassDurationSettingId AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and DeviceClassDurationSettingId > 0 Group By strfTime('%Y-%m', MeasurementDate), DeviceClassDurationSettingId " +
                "UNION ALL " +
                "Select UserId, strfTime('%Y', MeasurementDate) AS Year, strfTime('%m', MeasurementDate) AS Month, 0 AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y-%m', MeasurementDate) Order by 2, 3, 4");
        statementMonthlyAverage.bindLong(1, userId);
        statementMonthlyAverage.bindLong(2, userId);
        statementMonthlyAverage.executeInsert();
        statementMonthlyAverage.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Full yearly rebuild, grouped by strftime('%Y') and split the same way into per-duration rows
     * and a DayDuration 0 total.
     */
    public void insertBPYearlyAverageOfUser(int userId) {
        SQLiteDatabase myDataBase = DatabaseManager.getInstance().openDatabase();
        SQLiteStatement statementYearlyAverage = myDataBase.compileStatement("Insert into BPYearlyAverages(UserId, Year, DayDuration, AvgSystolic, AvgDiastolic, AvgPulse, AvgMAD, IsManualRecord) Select UserId, strfTime('%Y', MeasurementDate) AS Year, DeviceClassDurationSettingId AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and DeviceClassDurationSettingId > 0 Group By strfTime('%Y', MeasurementDate), DeviceClassDurationSettingId " +
                "UNION ALL " +
                "Select UserId, strfTime('%Y', MeasurementDate) AS Year, 0 AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y', MeasurementDate) Order by 2, 3");
        statementYearlyAverage.bindLong(1, userId);
        statementYearlyAverage.bindLong(2, userId);
        statementYearlyAverage.executeInsert();
        statementYearlyAverage.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Clears all four average tables of the user before any rebuild starts, then refills daily,
     * weekly, monthly and yearly from Measurements. Each helper opens and closes the database on
     * its own.
     */
    public void reCalculateAverages(int userId) {
        deleteBPDailyAverageOfUser(userId);
        deleteBPWeeklyAverageOfUser(userId);
        deleteBPMonthlyAverageOfUser(userId);
        deleteBPYearlyAverageOfUser(userId);

        insertBPDailyAverageOfUser(userId);
        insertBPWeeklyAverageOfUser(userId);
        insertBPMonthlyAverageOfUser(userId);
        insertBPYearlyAverageOfUser(userId);
    }

    /**
     * Rebuilds only the buckets containing the two dates, such as the day, week, month and year on
     * each side of a changed measurement date. When both dates fall in the same bucket, the IN
     * lists collapse and that bucket is rebuilt once.
     */
    public void reCalculateAverages(int userId, String mOldMeasurementDate, String mCurrentMeasurementDate) {
        deleteBPDailyAverageOfUser(userId, mOldMeasurementDate, mCurrentMeasurementDate);
        deleteBPWeeklyAverageOfUser(userId, mOldMeasurementDate, mCurrentMeasurementDate);
        deleteBPMonthlyAverageOfUser(userId, mOldMeasurementDate, mCurrentMeasurementDate);
        deleteBPYearlyAverageOfUser(userId, mOldMeasurementDate, mCurrentMeasurementDate);

        insertBPDailyAverageOfUser(userId, mOldMeasurementDate, mCurrentMeasurementDate);
        insertBPWeeklyAverageOfUser(userId, mOldMeasurementDate, mCurrentMeasurementDate);
        insertBPMonthlyAverageOfUser(userId, mOldMeasurementDate, mCurrentMeasurementDate);
        insertBPYearlyAverageOfUser(userId, mOldMeasurementDate, mCurrentMeasurementDate);
    }

    /**
     * Builds one header entry per day, week, month or year in which the user has non-deleted
     * readings, for the last ten years, oldest first. Errors are caught and logged, and the list
     * collected so far is returned. An unrecognised selectedTimeSpan leaves tables empty, so the
     * query fails and the list comes back empty.
     */
    public ArrayList<GraphData> getBloodpressureGraphHeaderRanges(int userId, String selectedTimeSpan, String timeSpan) {
        ArrayList<GraphData> list = new ArrayList<GraphData>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {

            GraphData data = null;
            String selection = "";
            String columns[] = null;
            String tables = "";
            String groupBy = null;

            if (selectedTimeSpan.equals(DAY)) {
                if (timeSpan.equals(DAY)) {
                    // The hour column is not grouped, so SQLite takes it from one reading of the
                    // day. Only columns[0] is read back for the DAY span.
                    columns = new String[]{"strfTime('%Y-%m-%d', MeasurementDate)", "strftime('%H',MeasurementTime)"};
                } else {
                    columns = new String[]{"strfTime('%Y-%m-%d', MeasurementDate)", "date(MeasurementDate)"};
                }
                tables = "Measurements";
                groupBy = columns[0];
            } else if (selectedTimeSpan.equals(WEEK)) {
                //  GraphWEEK
                columns = new String[]{"date(MeasurementDate, 'start of day', 'weekday 6', '-6 days')", "date(MeasurementDate, 'start of day', 'weekday 6')", "date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') as Date"};
                tables = "Measurements";
                groupBy = "date(MeasurementDate, 'start of day', 'weekday 6', '-6 days')";
            } else if (selectedTimeSpan.equals(MONTH)) {
                // GraphMONTH
                columns = new String[]{"strfTime('%m', MeasurementDate)", "strfTime('%Y', MeasurementDate)", "date(strfTime('%Y', MeasurementDate) || '-' || substr('00' || strfTime('%m', MeasurementDate), -2, 2) || '-01') AS Date"};
                tables = "Measurements";
                groupBy = "Date";
            } else if (selectedTimeSpan.equals(YEAR)) {
                //   GraphYEAR
                columns = new String[]{"strfTime('%Y', MeasurementDate)", "date(strfTime('%Y', MeasurementDate) || '-01-01') as Date"};
                tables = "Measurements";
                groupBy = "strfTime('%Y', MeasurementDate)";
            }

            // IsDeleted=0 leaves out rows where it is NULL. In year Y the cutoff is January 1 of
            // Y-10.
            selection = "UserId" + "=" + userId + " AND " + "IsDeleted" + "=" + "0" + " AND " + "strfTime('%Y-%m-%d', MeasurementDate)" + " >= " + "(SELECT date('now', 'start of year', '-10 year'))";
            // The grouping expression is used for both GROUP BY and ORDER BY, so there is one
            // header entry per group, in ascending date order.
            Cursor chartValueCursor = db.query(tables, columns, selection, null, groupBy, null, groupBy);

            if (chartValueCursor.getCount() > 0) {
                chartValueCursor.moveToFirst();

                while (!chartValueCursor.isAfterLast()) {
                    data = new GraphData();
                    if (selectedTimeSpan.equals(DAY)) {
                        // An expression column without an alias is named by its own text, so
                        // getColumnIndex(columns[0]) finds the day key by that exact string.
                        data.setDate(chartValueCursor.getString(chartValueCursor.getColumnIndex(columns[0])));//0
                    } else if (selectedTimeSpan.equals(WEEK)) {
                        data.setDate(chartValueCursor.getString(chartValueCursor.getColumnIndex("Date")));//2
                        data.setWeekStartDate(chartValueCursor.getString(chartValueCursor.getColumnIndex(columns[0])));//0
                        data.setWeekEndDate(chartValueCursor.getString(chartValueCursor.getColumnIndex(columns[1])));//1
                    } else if (selectedTimeSpan.equals(MONTH)) {
                        data.setDate(chartValueCursor.getString(chartValueCursor.getColumnIndex("Date")));//2
                        data.setMonth(chartValueCursor.getInt(chartValueCursor.getColumnIndex(columns[0])));//0
                        data.setYear(chartValueCursor.getInt(chartValueCursor.getColumnIndex(columns[1])));//1
                    } else if (selectedTimeSpan.equals(YEAR)) {
                        data.setDate(chartValueCursor.getString(chartValueCursor.getColumnIndex("Date")));//1
                        data.setYear(chartValueCursor.getInt(chartValueCursor.getColumnIndex(columns[0])));//0
                    }
                    list.add(data);
                    chartValueCursor.moveToNext();
                }
            }
            chartValueCursor.close();

        } catch (Exception e) {

            Log.e(TAG, "getBloodpressureGraphHeaderRanges()", e);
            log.error("getBloodpressureGraphHeaderRanges() - ", e);
        } finally {
            // Closes only when the handle is still open. A failure inside openDatabase itself
            // happens before the try and is not caught here.
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return list;
    }

    /**
     * Returns the MeasurementTime of the newest non-deleted reading, sorted by date and then time.
     * Returns "" when there is none or on any error. IsDeleted = 0 excludes rows where it is NULL,
     * unlike the ifnull filters used elsewhere here.
     */
    public String getLastBPMeasurementTimestamp() {
        String lastBPMeasurementTimestamp = "";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {

            String columns[] = new String[]{"MeasurementTime"};
            String selection = "UserId= ? AND IsDeleted = 0";
            String whereArgs[] = new String[]{Constants.USER_ID + ""};
            String orderBy = "MeasurementDate DESC, MeasurementTime DESC";
            String limit = "1";

            Cursor my_cursor = db.query("Measurements", columns, selection, whereArgs, null, null, orderBy, limit);
            if (my_cursor != null && my_cursor.getCount() > 0) {
                if (my_cursor.moveToFirst()) {
                    log.debug(TAG, "getLastBPMeasurementTimestamp() => Date => " + my_cursor.getString(my_cursor.getColumnIndex(columns[0])));
                    lastBPMeasurementTimestamp = my_cursor.getString(my_cursor.getColumnIndex(columns[0]));
                }
            }
            if (my_cursor != null) {
                my_cursor.close();
            }
        } catch (Exception e) {

            Log.e(TAG, "getLastBPMeasurementTimestamp()", e);
            log.error("getLastBPMeasurementTimestamp() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return lastBPMeasurementTimestamp;
    }

    /**
     * Returns up to limit of the current user's non-deleted readings other than measurementId
     * whose MeasurementTime is at or before the given one, newest first. limit goes straight into
     * LIMIT: 0 yields nothing and a negative value means no upper bound in SQLite. Any exception
     * is logged, and the rows collected before it are returned.
     */
    public ArrayList<BPMeasurements> getBPMeasurmentListByMeasurementTime(int measurementId, String measurementTime, int limit) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        BPMeasurements measurement;
        ArrayList<BPMeasurements> measurementList = new ArrayList<>();

        try {

            String columns[] = new String[]{
                    "MeasurementID",
                    "UserId",
                    "MeasurementDate",
                    "MeasurementTime",
                    "Systolic",
                    "Diastolic",
                    "Pulse",
                    "Comment",
                    "IncludeInGraph",
                    "IsAddedManually",
                    "IsUpdatedManually",
                    "DeviceId",
                    "DeviceClassDurationSettingId",
                    "HeartRhythmDisorder",
                    "RestingIndicator",
                    "CreatedDate",
                    "UpdatedDate",
                    "Revision",
                    "DeletedDate",
                    "IsDeleted",
                    "MAD",
                    "GlobalTime",
                    "IsNewRecord",
                    "Source",
                    "UpdatedSource",
                    "DeviceClientRelationshipId"
            };

            // MeasurementTime is compared as text, so the bound is chronological only when the
            // stored and passed strings share one sortable format.
            String selection = "UserId" + " = " + Constants.USER_ID + " AND "
                    + "MeasurementID" + " != " + measurementId + " AND "
                    + "ifnull(IsDeleted,0)" + " = 0 AND "
                    + "MeasurementTime" + " <= ?";
            String[] selectionArgs = new String[]{String.valueOf(measurementTime)};

            measurementList = new ArrayList<BPMeasurements>();
            String orderBy = "MeasurementTime DESC";
            String limitStr = String.valueOf(limit);
            Cursor my_cursor = db.query("Measurements", columns, selection, selectionArgs, null, null, orderBy, limitStr);
            if (my_cursor != null && my_cursor.getCount() > 0) {
                while (my_cursor.moveToNext()) {
                    measurement = new BPMeasurements();

                    measurement.setMeasurementID(my_cursor.getInt(my_cursor.getColumnIndex(columns[0])));
                    measurement.setUserId(my_cursor.getInt(my_cursor.getColumnIndex(columns[1])));
                    measurement.setMeasurementDate(my_cursor.getString(my_cursor.getColumnIndex(columns[2])));
                    measurement.setMeasurementTime(my_cursor.getString(my_cursor.getColumnIndex(columns[3])));
                    // A MeasurementTime that getDfymdhmsDash cannot parse throws ParseException.
                    // The catch then ends the loop and keeps the rows already added.
                    Date dateAndTime = FORMATTER_HELPER.getDfymdhmsDash().parse(my_cursor.getString(my_cursor.getColumnIndex(columns[3])));
                    measurement.setMeasurementTimeStamp(dateAndTime.getTime());
                    measurement.setSystolic(my_cursor.getInt(my_cursor.getColumnIndex(columns[4])));
                    measurement.setDiastolic(my_cursor.getInt(my_cursor.getColumnIndex(columns[5])));
                    measurement.setPulse(my_cursor.getInt(my_cursor.getColumnIndex(columns[6])));
                    measurement.setComment(my_cursor.getString(my_cursor.getColumnIndex(columns[7])));
                    // Flags become true only for the integer 1. NULL and every other value give
                    // false.
                    measurement.setIncludeInGraph(my_cursor.getInt(my_cursor.getColumnIndex(columns[8])) == 1 ? true : false);
                    measurement.setIsAddedManually(my_cursor.getInt(my_cursor.getColumnIndex(columns[9])) == 1 ? true : false);
                    measurement.setIsUpdatedManually(my_cursor.getInt(my_cursor.getColumnIndex(columns[10])) == 1 ? true : false);
                    measurement.setDeviceId(my_cursor.getInt(my_cursor.getColumnIndex(columns[11])));
                    measurement.setDeviceClassDurationSettingId(my_cursor.getInt(my_cursor.getColumnIndex(columns[12])));
                    measurement.setHeartRhythmDisturbance(my_cursor.getInt(my_cursor.getColumnIndex(columns[13])) == 1 ? true : false);
                    measurement.setRestingIndicator(my_cursor.getInt(my_cursor.getColumnIndex(columns[14])) == 1 ? true : false);
                    measurement.setCreatedDate(my_cursor.getString(my_cursor.getColumnIndex(columns[15])));
                    measurement.setUpdatedDate(my_cursor.getString(my_cursor.getColumnIndex(columns[16])));
                    measurement.setRevision(my_cursor.getInt(my_cursor.getColumnIndex(columns[17])));
                    measurement.setDeletedDate(my_cursor.getString(my_cursor.getColumnIndex(columns[18])));
                    measurement.setIsDeleted(my_cursor.getInt(my_cursor.getColumnIndex(columns[19])) == 1);
                    measurement.setMAD(my_cursor.getInt(my_cursor.getColumnIndex(columns[20])));
                    measurement.setGlobalTime(my_cursor.getString(my_cursor.getColumnIndex(columns[21])));
                    measurement.setIsNewRecord(my_cursor.getInt(my_cursor.getColumnIndex(columns[22])) == 1);
                    measurement.setSource(my_cursor.getString(my_cursor.getColumnIndex(columns[23])));
                    measurement.setUpdatedSource(my_cursor.getString(my_cursor.getColumnIndex(columns[24])));
                    measurement.setDeviceClientRelationshipId(my_cursor.getInt(my_cursor.getColumnIndex(columns[25])));

                    measurementList.add(measurement);
                }
            }
            my_cursor.close();
        } catch (Exception e) {

            Log.e(TAG, "getBPMeasurmentListByMeasurementTime()", e);
            log.error("getBPMeasurmentListByMeasurementTime() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return measurementList;
    }

    /**
     * Counts the current user's readings, treating a NULL IsDeleted as not deleted. Returns 0 on
     * error.
     */
    public int getMeasurementsCount() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int count = 0;
        try {

            Cursor my_cursor = db.rawQuery("SELECT COUNT(*) as count FROM Measurements WHERE UserId = ? AND ifnull(IsDeleted,0) = 0",
                    new String[]{Constants.USER_ID + ""});
            if (my_cursor != null && my_cursor.getCount() > 0) {
                if (my_cursor.moveToFirst()) {
                    count = my_cursor.getInt(my_cursor.getColumnIndex("count"));
                }
            }
            if (my_cursor != null) {
                my_cursor.close();
            }
        } catch (Exception e) {

            Log.e(TAG, "getMeasurementsCount()", e);
            log.error("getMeasurementsCount() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return count;
    }

    /**
     * Returns the reading with this id when IsDeleted equals 0 (a NULL IsDeleted does not match),
     * otherwise null. If parsing MeasurementTime fails, the object already exists, so the partly
     * filled measurement (id, user, date and time set) is returned after the error is logged.
     */
    public BPMeasurements getBPMeasurementByMeasurementId(int measurementId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        BPMeasurements measurement = null;
        try {

            String columns[] = new String[]{
                    "MeasurementID",
                    "UserId",
                    "MeasurementDate",
                    "MeasurementTime",
                    "Systolic",
                    "Diastolic",
                    "Pulse",
                    "Comment",
                    "IncludeInGraph",
                    "IsAddedManually",
                    "IsUpdatedManually",
                    "DeviceId",
                    "DeviceClassDurationSettingId",
                    "HeartRhythmDisorder",
                    "RestingIndicator",
                    "CreatedDate",
                    "UpdatedDate",
                    "Revision",
                    "DeletedDate",
                    "IsDeleted",
                    "MAD",
                    "GlobalTime",
                    "IsNewRecord",
                    "Source",
                    "UpdatedSource",
                    "DeviceClientRelationshipId"
            };

            String selection = "MeasurementID" + "=? AND " + "IsDeleted" + " = ?";
            String[] selectionArgs = new String[]{String.valueOf(measurementId), String.valueOf(0)};
            Cursor my_cursor = db.query("Measurements", columns, selection, selectionArgs, null, null, null);
            if (my_cursor != null && my_cursor.getCount() > 0) {
                if (my_cursor.moveToFirst()) {
                    measurement = new BPMeasurements();
                    measurement.setMeasurementID(my_cursor.getInt(my_cursor.getColumnIndex(columns[0])));
                    measurement.setUserId(my_cursor.getInt(my_cursor.getColumnIndex(columns[1])));
                    measurement.setMeasurementDate(my_cursor.getString(my_cursor.getColumnIndex(columns[2])));
                    measurement.setMeasurementTime(my_cursor.getString(my_cursor.getColumnIndex(columns[3])));
                    Date dateAndTime = FORMATTER_HELPER.getDfymdhmsDash().parse(my_cursor.getString(my_cursor.getColumnIndex(columns[3])));
                    measurement.setMeasurementTimeStamp(dateAndTime.getTime());
                    measurement.setSystolic(my_cursor.getInt(my_cursor.getColumnIndex(columns[4])));
                    measurement.setDiastolic(my_cursor.getInt(my_cursor.getColumnIndex(columns[5])));
                    measurement.setPulse(my_cursor.getInt(my_cursor.getColumnIndex(columns[6])));
                    measurement.setComment(my_cursor.getString(my_cursor.getColumnIndex(columns[7])));
                    measurement.setIncludeInGraph(my_cursor.getInt(my_cursor.getColumnIndex(columns[8])) == 1 ? true : false);
                    measurement.setIsAddedManually(my_cursor.getInt(my_cursor.getColumnIndex(columns[9])) == 1 ? true : false);
                    measurement.setIsUpdatedManually(my_cursor.getInt(my_cursor.getColumnIndex(columns[10])) == 1 ? true : false);
                    measurement.setDeviceId(my_cursor.getInt(my_cursor.getColumnIndex(columns[11])));
                    measurement.setDeviceClassDurationSettingId(my_cursor.getInt(my_cursor.getColumnIndex(columns[12])));
                    measurement.setHeartRhythmDisturbance(my_cursor.getInt(my_cursor.getColumnIndex(columns[13])) == 1 ? true : false);
                    measurement.setRestingIndicator(my_cursor.getInt(my_cursor.getColumnIndex(columns[14])) == 1 ? true : false);
                    measurement.setCreatedDate(my_cursor.getString(my_cursor.getColumnIndex(columns[15])));
                    measurement.setUpdatedDate(my_cursor.getString(my_cursor.getColumnIndex(columns[16])));
                    measurement.setRevision(my_cursor.getInt(my_cursor.getColumnIndex(columns[17])));
                    measurement.setDeletedDate(my_cursor.getString(my_cursor.getColumnIndex(columns[18])));
                    measurement.setIsDeleted(my_cursor.getInt(my_cursor.getColumnIndex(columns[19])) == 1);
                    measurement.setMAD(my_cursor.getInt(my_cursor.getColumnIndex(columns[20])));
                    measurement.setGlobalTime(my_cursor.getString(my_cursor.getColumnIndex(columns[21])));
                    measurement.setIsNewRecord(my_cursor.getInt(my_cursor.getColumnIndex(columns[22])) == 1);
                    measurement.setSource(my_cursor.getString(my_cursor.getColumnIndex(columns[23])));
                    measurement.setUpdatedSource(my_cursor.getString(my_cursor.getColumnIndex(columns[24])));
                    measurement.setDeviceClientRelationshipId(my_cursor.getInt(my_cursor.getColumnIndex(columns[25])));
                }
            }
        } catch (Exception e) {

            Log.e(TAG, "getBPMeasurementByMeasurementId()", e);
            log.error("getBPMeasurementByMeasurementId() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return measurement;
    }

    /**
     * Counts the current user's non-deleted readings whose MeasurementTime lies between the two
     * bounds, both included. Returns 0 on error.
     */
    public int countBloodPressureMeasurmentsFromStartDateToEndDate(String startDate, String endDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int count = 0;

        try {

            String columns[] = new String[]{"COUNT(*) as count"};

            // The bounds compare as text. If MeasurementTime holds date and time, a date-only
            // endDate such as "D" sorts before "D 08:00:00" and leaves that day's readings out.
            String selection = "UserId" + " = " + Constants.USER_ID + " AND "
                    + "ifnull(IsDeleted" + ",0)" + " = 0 AND "
                    + "MeasurementTime" + " >= ? AND "
                    + "MeasurementTime" + " <= ?";
            String[] selectionArgs = new String[]{String.valueOf(startDate), String.valueOf(endDate)};
            Cursor my_cursor = db.query("Measurements", columns, selection, selectionArgs, null, null, null, null);
            if (my_cursor != null && my_cursor.getCount() > 0) {
                if (my_cursor.moveToFirst()) {
                    count = my_cursor.getInt(my_cursor.getColumnIndex("count"));
                }
            }
            my_cursor.close();
        } catch (Exception e) {

            Log.e(TAG, "countBloodPressureMeasurmentsFromStartDateToEndDate()", e);
            log.error("countBloodPressureMeasurmentsFromStartDateToEndDate() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return count;
    }

    /**
     * Lists the same readings that the count above covers, newest first, with parsed timestamps
     * and the main flags. On an error, the rows read so far are returned.
     */
    public ArrayList<BPMeasurements> getBloodPressureMeasurmentListFromStartDateToEndDate(String
                                                                                                  startDate, String endDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<BPMeasurements> measurementList = new ArrayList<>();

        try {

            String columns[] = new String[]{
                    "MeasurementID",
                    "MeasurementDate",
                    "MeasurementTime",
                    "Systolic",
                    "Diastolic",
                    "Pulse",
                    "Comment",
                    "IncludeInGraph",
                    "IsAddedManually",
                    "HeartRhythmDisorder",
                    "RestingIndicator",
                    "MAD"
            };//12

            String selection = "UserId" + " = " + Constants.USER_ID + " AND "
                    + "ifnull(IsDeleted" + ",0)" + " = 0 AND "
                    + "MeasurementTime" + " >= ? AND "
                    + "MeasurementTime" + " <= ?";
            String[] selectionArgs = new String[]{String.valueOf(startDate), String.valueOf(endDate)};
            String orderBy = "MeasurementTime" + " DESC";
            Cursor my_cursor = db.query("Measurements", columns, selection, selectionArgs, null, null, orderBy);
            if (my_cursor != null && my_cursor.getCount() > 0) {
                while (my_cursor.moveToNext()) {
                    BPMeasurements measurement = new BPMeasurements();

                    measurement.setMeasurementID(my_cursor.getInt(my_cursor.getColumnIndex(columns[0])));
                    measurement.setMeasurementDate(my_cursor.getString(my_cursor.getColumnIndex(columns[1])));
                    measurement.setMeasurementTime(my_cursor.getString(my_cursor.getColumnIndex(columns[2])));
                    Date dateAndTime = FORMATTER_HELPER.getDfymdhmsDash().parse(my_cursor.getString(my_cursor.getColumnIndex(columns[2])));
                    measurement.setMeasurementTimeStamp(dateAndTime.getTime());
                    measurement.setSystolic(my_cursor.getInt(my_cursor.getColumnIndex(columns[3])));
                    measurement.setDiastolic(my_cursor.getInt(my_cursor.getColumnIndex(columns[4])));
                    measurement.setPulse(my_cursor.getInt(my_cursor.getColumnIndex(columns[5])));
                    measurement.setComment(my_cursor.getString(my_cursor.getColumnIndex(columns[6])));
                    // Indexes 8 to 11 skip IncludeInGraph at index 7, which is fetched but not set
                    // on the measurement.
                    measurement.setIsAddedManually(my_cursor.getInt(my_cursor.getColumnIndex(columns[8])) == 1);
                    measurement.setHeartRhythmDisturbance(my_cursor.getInt(my_cursor.getColumnIndex(columns[9])) == 1);
                    measurement.setRestingIndicator(my_cursor.getInt(my_cursor.getColumnIndex(columns[10])) == 1);
                    measurement.setMAD(my_cursor.getInt(my_cursor.getColumnIndex(columns[11])));

                    measurementList.add(measurement);
                }
            }
            my_cursor.close();
        } catch (Exception e) {

            Log.e(TAG, "getBloodPressureMeasurmentListFromStartDateToEndDate()", e);
            log.error("getBloodPressureMeasurmentListFromStartDateToEndDate() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return measurementList;
    }

    /**
     * Returns the user's distinct MeasurementDate values in ascending order, each cut to its first
     * ten characters. DISTINCT is applied before the cut, so two stored values that differ only
     * after the tenth character yield the same string twice. A shorter or NULL value throws inside
     * the try, and the list built so far is returned.
     */
    public ArrayList<String> getBloodPressureDates(int userId) {
        ArrayList<String> mDateTime = new ArrayList<String>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {

            Cursor cursor = db.rawQuery("Select DISTINCT MeasurementDate from Measurements where UserId = " + userId + " and IsDeleted=0 order by MeasurementDate", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    mDateTime.add(cursor.getString(cursor.getColumnIndex("MeasurementDate")).substring(0, 10));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {

            Log.e(TAG, "getBloodPressureDates()", e);
            log.error("getBloodPressureDates() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return mDateTime;
    }

    //Day Duration Time as well
    public ArrayList<GraphData> getChartGraphData(String timeSpanString, int graphMode, String startDate, String endDate) {
        GraphData data = null;
        ArrayList<GraphData> graphData = new ArrayList<GraphData>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selection;
        String columns[] = null;
        String tables = "";
        String groupBy = null;
        String orderBy = null;

        if (timeSpanString.equals(DAY) || timeSpanString.equals(WEEK) || timeSpanString.equals(MONTH)) {
            if (graphMode == GRAPHDAYDURATION) {
                tables = "Measurements";
                columns = new String[]{"avg(Systolic)", "avg(Diastolic)", "avg(Pulse)", "strfTime('%Y-%m-%d', MeasurementDate)", "DeviceClassDurationSettingId", "dateTime(MeasurementDate)"};
            } else if (graphMode == GRAPHNONE || graphMode == GRAPHDAY) {
                tables = "Measurements";
                if (timeSpanString.equals(DAY)) {
                    // The DAY span groups by hour only across the whole range. Readings at 08:10
                    // on one day and 08:50 on the next average into one hour-8 entry, whose date
                    // comes from one of them.
                    columns = new String[]{"avg(Systolic)", "avg(Diastolic)", "avg(Pulse)", "strfTime('%Y-%m-%d', MeasurementDate)", "dateTime(MeasurementTime)", "strftime('%H',MeasurementTime)"};
                } else {
                    columns = new String[]{"avg(Systolic)", "avg(Diastolic)", "avg(Pulse)", "strfTime('%Y-%m-%d', MeasurementDate)", "DeviceClassDurationSettingId", "dateTime(MeasurementDate)"};
                }
            } else if (graphMode == GRAPHWEEK) {
                //  GraphWEEK
                columns = new String[]{"avg(Systolic)", "avg(Diastolic)", "avg(Pulse)", "date(MeasurementDate, 'start of day', 'weekday 0', '-6 days')", "DeviceClassDurationSettingId", "date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') as Date"};
                tables = "Measurements";
            } else if (graphMode == GRAPHMONTH || graphMode == GRAPHYEAR) {
                // GraphMONTH
                columns = new String[]{"avg(Systolic)", "avg(Diastolic)", "avg(Pulse)", "strfTime('%Y', MeasurementDate)", "strfTime('%m', MeasurementDate)", "DeviceClassDurationSettingId", "date(strfTime('%Y', MeasurementDate) || '-' || substr('00' || strfTime('%m', MeasurementDate), -2, 2) || '-01') AS Date"};
                tables = "Measurements";
            }
        } else if (timeSpanString.equals(YEAR)) {
            if (graphMode == GRAPHDAYDURATION) {
                tables = "Measurements";
                columns = new String[]{"avg(Systolic)", "avg(Diastolic)", "avg(Pulse)", "strfTime('%Y-%m-%d', MeasurementDate)", "DeviceClassDurationSettingId", "dateTime(MeasurementDate)"};
            } else if (graphMode == GRAPHNONE || graphMode == GRAPHMONTH) {
                // GraphMONTH
                columns = new String[]{"avg(Systolic)", "avg(Diastolic)", "avg(Pulse)", "strfTime('%Y', MeasurementDate)", "strfTime('%m', MeasurementDate)", "DeviceClassDurationSettingId", "date(strfTime('%Y', MeasurementDate) || '-' || substr('00' || strfTime('%m', MeasurementDate), -2, 2) || '-01') AS Date"};
                tables = "Measurements";
            } else if (graphMode == GRAPHWEEK) {
                //  GraphWEEK
                columns = new String[]{"avg(Systolic)", "avg(Diastolic)", "avg(Pulse)", "date(MeasurementDate, 'start of day', 'weekday 0', '-6 days')", "DeviceClassDurationSettingId", "date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') as Date"};
                tables = "Measurements";
            } else if (graphMode == GRAPHDAY) {
                // GraphDAY
                columns = new String[]{"avg(Systolic)", "avg(Diastolic)", "avg(Pulse)", "strfTime('%Y-%m-%d', MeasurementDate)", "DeviceClassDurationSettingId", "dateTime(MeasurementDate)"};
                tables = "Measurements";
            } else if (graphMode == GRAPHYEAR) {
                //   GraphYEAR
                columns = new String[]{"avg(Systolic)", "avg(Diastolic)", "avg(Pulse)", "strfTime('%Y', MeasurementDate)", "date(strfTime('%Y', MeasurementDate) || '-01-01') as Date"};
                tables = "Measurements";

            }
        }

        // Both sides are normalised to yyyy-mm-dd by date(strftime(...)), so startDate and endDate
        // must be in that text form to compare in calendar order.
        selection = "UserId" + "=" + Constants.USER_ID + " AND " + "IsDeleted" + "=" + "0" +
                " AND " + "date(strftime('%Y-%m-%d', MeasurementDate))" + " >= ?" + " AND " + "date(strftime('%Y-%m-%d', MeasurementDate))" + " <= ?";
        String[] selectionArgs = new String[]{String.valueOf(startDate), String.valueOf(endDate)};

        // Month layouts group and order by Year and Month text, newest first. Otherwise the
        // grouping is by the day or week key in columns[3], or by the hour in columns[5] for the
        // DAY span. Day-duration mode groups by the day and DeviceClassDurationSettingId.
        if (graphMode == GRAPHMONTH || (timeSpanString.equals(YEAR) && (graphMode == GRAPHMONTH || graphMode == GRAPHNONE))) {
            orderBy = columns[3] + " DESC" + ", " + columns[4] + " DESC"; // make sure we always read the latest measurements
            groupBy = columns[3] + "," + columns[4];
        } else {
            if (timeSpanString.equals(DAY)) {
                orderBy = columns[3] + " DESC"; // make sure we always read the latest measurements
                groupBy = columns[5];
            } else {
                orderBy = columns[3] + " DESC"; // make sure we always read the latest measurements
                groupBy = columns[3];
            }
            if (graphMode == GRAPHDAYDURATION) {
                groupBy = columns[3] + "," + columns[4];
            }
        }

        // HAVING drops any group in which one of the averages is NULL, which avg gives when every
        // value in the group is NULL. The unaliased avg(...) columns are named by their text,
        // which is what getColumnIndex(columns[0]) and the others look up.
        Cursor chartValueCursor = db.query(tables, columns, selection, selectionArgs, groupBy, "NOT(avg(Systolic) IS NULL  OR avg(Diastolic) IS NULL OR avg(Pulse) IS NULL)", orderBy);
        if (chartValueCursor.getCount() > 0) {
            chartValueCursor.moveToFirst();

            while (!chartValueCursor.isAfterLast()) {
                data = new GraphData();
                if (timeSpanString.equals(DAY) || timeSpanString.equals(WEEK) || timeSpanString.equals(MONTH)) {
                    if (graphMode == GRAPHYEAR) {
                        data.setSystolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[0])));//0 Systolic
                        data.setDiastolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[1])));//1 Diastolic
                        data.setPulse(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[2])));//2 Pulse
                        // The year arrives as strftime text and is turned into an int, so '2020'
                        // becomes 2020. A month such as '07' becomes 7.
                        data.setYear(Integer.valueOf(chartValueCursor.getString(chartValueCursor.getColumnIndex(columns[3]))));//3 Year
                    } else if (graphMode == GRAPHMONTH) {
                        data.setSystolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[0])));//0 Systolic
                        data.setDiastolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[1])));//1 Diastolic
                        data.setPulse(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[2])));//2 Pulse
                        data.setYear(Integer.valueOf(chartValueCursor.getString(chartValueCursor.getColumnIndex(columns[3]))));//3 Year
                        data.setMonth(Integer.valueOf(chartValueCursor.getString(chartValueCursor.getColumnIndex(columns[4]))));//4 Month
                    } else if (graphMode == GRAPHDAYDURATION) {
                        data.setSystolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[0])));//0 Systolic
                        data.setDiastolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[1])));//1 Diastolic
                        data.setPulse(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[2])));//2 Pulse
                        data.setDate(chartValueCursor.getString(chartValueCursor.getColumnIndex(columns[3])));//3 Date
                        // Here DayDuration is the raw DeviceClassDurationSettingId of the group,
                        // and it can be 0.
                        data.setDayDuration(chartValueCursor.getInt(chartValueCursor.getColumnIndex(columns[4])));
                    } else {
                        if (timeSpanString.equals(DAY)) {
                            data.setSystolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[0])));//0 Systolic
                            data.setDiastolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[1])));//1 Diastolic
                            data.setPulse(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[2])));//2 Pulse
                            data.setDate(chartValueCursor.getString(chartValueCursor.getColumnIndex(columns[3])));//3 Time
                            // The hour text from strftime('%H') becomes an int, so '08' gives 8.
                            data.setHour(Integer.valueOf(chartValueCursor.getString(chartValueCursor.getColumnIndex(columns[5]))));//5 Hour
                        } else {
                            data.setSystolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[0])));//0 Systolic
                            data.setDiastolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[1])));//1 Diastolic
                            data.setPulse(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[2])));//2 Pulse
                            data.setDate(chartValueCursor.getString(chartValueCursor.getColumnIndex(columns[3])));//3 Time
                        }
                    }
                } else if (timeSpanString.equals(YEAR)) {
                    if (graphMode == GRAPHYEAR) {
                        data.setSystolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[0])));//0 Systolic
                        data.setDiastolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[1])));//1 Diastolic
                        data.setPulse(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[2])));//2 Pulse
                        data.setYear(Integer.valueOf(chartValueCursor.getString(chartValueCursor.getColumnIndex(columns[3]))));//3 Year
                    } else if (graphMode == GRAPHNONE || graphMode == GRAPHMONTH) {
                        data.setSystolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[0])));//0 Systolic
                        data.setDiastolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[1])));//1 Diastolic
                        data.setPulse(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[2])));//2 Pulse
                        data.setYear(Integer.valueOf(chartValueCursor.getString(chartValueCursor.getColumnIndex(columns[3]))));//3 Year
                        data.setMonth(Integer.valueOf(chartValueCursor.getString(chartValueCursor.getColumnIndex(columns[4]))));//4 month
                    } else if (graphMode == GRAPHDAYDURATION) {
                        data.setSystolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[0])));//0 Systolic
                        data.setDiastolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[1])));//1 Diastolic
                        data.setPulse(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[2])));//2 Pulse
                        data.setDate(chartValueCursor.getString(chartValueCursor.getColumnIndex(columns[3])));//3 Date
                        data.setDayDuration(chartValueCursor.getInt(chartValueCursor.getColumnIndex(columns[4])));
                    } else {
                        if (graphMode == GRAPHDAY) {
                            data.setSystolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[0])));//0 Systolic
                            data.setDiastolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[1])));//1 Diastolic
                            data.setPulse(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[2])));//2 Pulse
                            data.setDate(chartValueCursor.getString(chartValueCursor.getColumnIndex(columns[3])));//3 Time
                        } else {
                            data.setSystolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[0])));//0 Systolic
                            data.setDiastolic(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[1])));//1 Diastolic
                            data.setPulse(chartValueCursor.getDouble(chartValueCursor.getColumnIndex(columns[2])));//2 Pulse
                            data.setDate(chartValueCursor.getString(chartValueCursor.getColumnIndex(columns[3])));//3 Time
                        }
                    }
                }
                graphData.add(data);
                chartValueCursor.moveToNext();
            }
        }
        chartValueCursor.close();

        DatabaseManager.getInstance().closeDatabase();

        return graphData;
    }

    /**
     * Returns the full details of every non-deleted medication linked to the measurement through a
     * non-deleted link, using the same join as getMedicationName. An empty list is returned when
     * there are none.
     */
    public ArrayList<Medication> getMedicationData(int measurementId) {
        ArrayList<Medication> medicineList = new ArrayList<Medication>();
        Medication med;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String query = "Select * From MeasurementMedicationRef mref,Medication m where m.IsDeleted=0 AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId" + " and MeasurementID=" + measurementId;
        Cursor mCursor = db.rawQuery(query, null);

        if (mCursor.getCount() != 0) {
            if (mCursor.moveToFirst()) {
                while (!mCursor.isAfterLast()) {
                    med = new Medication();
                    med.setMedicationId(mCursor.getInt(mCursor.getColumnIndex("MedicationId")));
                    med.setMedicationName(mCursor.getString(mCursor.getColumnIndex("MedicationName")));
                    med.setDoseUnit(mCursor.getString(mCursor.getColumnIndex("DoseUnit")));
                    med.setDoseValue(mCursor.getDouble(mCursor.getColumnIndex("Dose")));
                    med.setStrength(mCursor.getDouble(mCursor.getColumnIndex("Strength")));
                    med.setStrengthUnit(mCursor.getString(mCursor.getColumnIndex("StrengthUnit")));
                    med.setHowTaken(mCursor.getString(mCursor.getColumnIndex("HowTaken")));
                    med.setHowOftenTaken(mCursor.getString(mCursor.getColumnIndex("HowOftenTaken")));
                    med.setReasonForTaking(mCursor.getString(mCursor.getColumnIndex("ReasonForTaking")));
                    med.setNote(mCursor.getString(mCursor.getColumnIndex("Note")));
                    med.setSource(mCursor.getString(mCursor.getColumnIndex("Source")));
                    medicineList.add(med);
                    mCursor.moveToNext();
                }
            }
        }
        mCursor.close();

        DatabaseManager.getInstance().closeDatabase();

        return medicineList;
    }
}
