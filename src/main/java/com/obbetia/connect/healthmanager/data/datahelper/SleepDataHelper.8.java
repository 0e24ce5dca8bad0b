package com.obbetia.connect.healthmanager.data.datahelper;
import android.database.Cursor;

import com.obbetia.connect.healthmanager.core.json.SleepAverage;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.ArrayList;
import java.util.HashMap;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SleepDataHelper {
    private final Logger log = LoggerFactory.getLogger(SleepDataHelper.class);

    private double maxValue;

    /**
     * This method is responsible to return list of sleep measurements dates
     */
    public ArrayList<String> getSleepDates(int UserId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<String> dates = new ArrayList<>();
        try {
            // DISTINCT works on the full stored Date value. Two measurements on the same day at
            // different times therefore both appear here after the cut to the day.
            String query = "Select DISTINCT Date from SleepMaster where UserId = " + UserId
                    + " and IsDeleted=0 order by Date";
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // The first 10 characters keep only the 'YYYY-MM-DD' part. If a value is
                    // shorter, an exception is thrown, and the dates collected so far are
                    // returned.
                    String gd = cursor.getString(cursor.getColumnIndex("Date")).substring(0,10);
                    dates.add(gd);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            log.error("getSleepDates() - ", e);
        } finally {
            // The database is handed back only while it is still open. The finally block runs this
            // on both the success path and the error path.
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return dates;
    }


    /**
     * Returns the id and full Date of every SleepMaster row for the user that is not deleted,
     * oldest first. These rows mark where each night begins on the timeline.
     */
    public ArrayList<GraphData> getSleepTimelineHeaderRangesByUserId(int UserId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<GraphData> records = new ArrayList<>();
        try {
            String[] columns={"SleepMasterId","Date"};
            Cursor cursor = db.query("SleepMaster", columns,
                    "UserId=" + UserId + " AND IsDeleted = 0", null, null, null, "Date");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    GraphData graphData = new GraphData();
                    graphData.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                    graphData.setDate(cursor.getString(cursor.getColumnIndex(columns[1])));
                    records.add(graphData);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            log.error("getSleepTimelineHeaderRanges() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return records;
    }

    public ArrayList<SleepAverage> getSleepHourlyGraphData(int UserId, String mDate) {
        maxValue = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        JSONArray responseArray = new JSONArray();
        JSONArray beedsActiveArray = new JSONArray();
        JSONArray beedsWeakactiveArray = new JSONArray();
        JSONArray wakeupArray = new JSONArray();
        ArrayList<SleepAverage> records = new ArrayList<>();
        HashMap<String,Object> map=new HashMap<>();
        try {
            // Joins each SleepMaster row of the user to its SleepDetails rows for the one day
            // given by mDate. Deleted rows on either side are skipped, and a NULL IsDeleted counts
            // as 0.
            String query="select sm.SleepMasterId, strftime('%Y-%m-%d',sm.Date ) as Date"
                    +", sm.DeepSleep, sm.LightSleep, sm.Awake, sm.IsAddedManually"
                    +", sd.SleepMode, sd.ByteValue, sd.Datetime, strftime ('%s', sd."
                    +"Datetime)*1000 as DateTimeMills,sm.GoalSleep"+
                    " from sleepMaster sm" +
                    " join sleepDetails sd on sd.sleepMasterid = sm.sleepMasterid and ifnull(sd.IsDeleted,0)=0"+
                    " where sm.UserId="+UserId+" AND ifnull(sm.IsDeleted,0)=0 AND strftime('%Y-%m-%d',sm."+
                    "date ) = strftime('%Y-%m-%d','" +
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash()
                            .format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(mDate))+"') "+
                    "Group by DateTimeMills"+
                    " Order By DateTimeMills asc ";
            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null){
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        SleepAverage sleepData=new SleepAverage();
                        sleepData.setDatetime(cursor.getString(cursor.getColumnIndex("Datetime")));
                        sleepData.setSleepMode(cursor.getInt(cursor.getColumnIndex("SleepMode")));
                        sleepData.setDate(cursor.getString(cursor.getColumnIndex("Date")));
                        sleepData.setByteValue(cursor.getInt(cursor.getColumnIndex("ByteValue")));
                        sleepData.setDeepSleep(cursor.getInt(cursor.getColumnIndex("DeepSleep")));
                        sleepData.setLightSleep(cursor.getInt(cursor.getColumnIndex("LightSleep")));
                        sleepData.setAwake(cursor.getInt(cursor.getColumnIndex("Awake")));
                        // IsAddedManually is stored as an integer, and only the value 1 counts as
                        // manual.
                        sleepData.setIsManualRecord(cursor.getInt(cursor.getColumnIndex("IsAddedManually"))==1);
                        sleepData.setGoalSleepValue(cursor.getInt(cursor.getColumnIndex("GoalSleep")));
                        records.add(sleepData);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            log.error("getSleepHourlyGraphData() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return records;
    }

    //This method is responsible for gettings sleep values according to the startDate and endDate of a desired frame(day, week, month or a year)
    //Vars:
    //tFrame - a time interval (Day, Week, MONTH or Year)
    //interval - grouping of the values within the frame
    //startDate - the most ancient date in an interval
    //endDate - the latest date in an interval
    public ArrayList<SleepAverage> getChartGraphData(String tFrame, int interval, String startDate, String endDate) {
        // Builds one SleepAverage per row for the chart. Day, Week and MONTH read raw SleepMaster
        // rows between the bounds; Year averages the rows per calendar month. Returns an empty
        // list when nothing matches or a query step fails.
        try {
            ArrayList<SleepAverage> dataRanges = new ArrayList<SleepAverage>();
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            String[] columns = null;
            String WHERE = "";
            String[] whereArgs = null;
            String tableName = "";
            String groupBy = "";
            try {
                //If a time frame is Day, Week or Month
                if (tFrame.equals("Day") || tFrame.equals("Week") || tFrame.equals("MONTH")) {
                    columns = new String[]{"DeepSleep", "LightSleep", "Awake", "Date", "date(Date)", "GoalSleep"};
                    WHERE = "UserId=" + Constants.USER_ID + " AND IsDeleted=0 " +
                            "AND Date >= ? AND Date <= ?";
                    whereArgs = new String[]{startDate, endDate};
                    tableName = "SleepMaster";
                } else {
                    //If a time frame is a Year reformat startDate and endDate and group the values by year and month
                    if (tFrame.equals("Year")) {
                        startDate = Constants.getDateFormatting(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(startDate), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH(),false);
                        endDate = Constants.getDateFormatting(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(endDate), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH(),false);

                        // For Year the columns are, in order: the three averages, the year, the
                        // month, the first day of that month, and the average goal. Column 5 pads
                        // the month to two digits, so year 2023 and month 7 give '00'||'07', then
                        // '07', then '2023-07-01'.
                        columns = new String[]{"avg(DeepSleep)", "avg(LightSleep)", "avg(Awake)", "strfTime('%Y', Date)", "strfTime('%m', Date)", "date(strfTime('%Y', Date) || '-' || substr('00' || strfTime('%m', Date), -2, 2) || '-01') AS Date","avg(GoalSleep)"};
                        // The Year bounds are written straight into the SQL text, not bound as
                        // arguments, which is why the Year query below passes null for whereArgs.
                        WHERE = "UserId=" + Constants.USER_ID + " AND IsDeleted=0 " +
                                "AND Date >= \"" + startDate + "\" AND Date <= \"" + endDate + "\"";
                        // Grouping on '%Y-%m' gives one averaged row per month. For example, ten
                        // nights in March 2023 become a single row.
                        groupBy = "strfTime('%Y-%m', Date)";
                        tableName = "SleepMaster";
                    }
                }
                // Rows are returned newest first, sorted by the fourth column. That column is the
                // raw Date for Day, Week and MONTH, and the year for Year.
                String sortOrder = columns[3] + " DESC";
                // When months are shown, a second key on the fifth column orders them within each
                // year. For Year that column is the month, so December comes before November.
                if(interval == 2 || (tFrame.equals("Year") && (interval == 2 || interval == -1))) {
                    sortOrder = columns[3] + " DESC, " + columns[4] + " DESC";
                }
                Cursor cursor;
                // Only the Year query groups rows. It must not receive whereArgs, because its
                // WHERE clause has no placeholders.
                if(tFrame.equals("Year")) {
                     cursor = db.query(tableName, columns,
                            WHERE, null, groupBy, null,sortOrder);
                }
                else{
                     cursor = db.query(tableName, columns,
                            WHERE, whereArgs, null, null,sortOrder);
                }
                //If Cursor's size greater then 0
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        SleepAverage week = new SleepAverage();
                        // Which columns are read depends on both tFrame and interval. The index
                        // used for each getter must match the positions in the columns array built
                        // above.
                        if (tFrame.equals("Day") || tFrame.equals("Week") || tFrame.equals("MONTH")) {
                            if (interval == 3) {
                                week.setDeepSleep(cursor.getDouble(cursor.getColumnIndex(columns[0])));
                                week.setLightSleep(cursor.getDouble(cursor.getColumnIndex(columns[1])));
                                week.setAwake(cursor.getDouble(cursor.getColumnIndex(columns[2])));
                                week.setYear(cursor.getInt(cursor.getColumnIndex(columns[3])));
                                week.setGoalSleepValue(cursor.getInt(cursor.getColumnIndex(columns[4])));
                            } else if (interval == 2) {
                                week.setDeepSleep(cursor.getDouble(cursor.getColumnIndex(columns[0])));
                                week.setLightSleep(cursor.getDouble(cursor.getColumnIndex(columns[1])));
                                week.setAwake(cursor.getDouble(cursor.getColumnIndex(columns[2])));
                                week.setYear(cursor.getInt(cursor.getColumnIndex(columns[3])));
                                week.setMonth(cursor.getInt(cursor.getColumnIndex(columns[4])));
                                week.setGoalSleepValue(cursor.getInt(cursor.getColumnIndex(columns[5])));
                            } else {
                                week.setDeepSleep(cursor.getDouble(cursor.getColumnIndex(columns[0])));
                                week.setLightSleep(cursor.getDouble(cursor.getColumnIndex(columns[1])));
                                week.setAwake(cursor.getDouble(cursor.getColumnIndex(columns[2])));
                                week.setDate(cursor.getString(cursor.getColumnIndex(columns[3])));
                                week.setGoalSleepValue(cursor.getInt(cursor.getColumnIndex(columns[5])));
                            }
                        }else if (tFrame.equals("Year")) {//if Year
                            if (interval == 3) {
                                week.setDeepSleep(cursor.getDouble(cursor.getColumnIndex(columns[0])));
                                week.setLightSleep(cursor.getDouble(cursor.getColumnIndex(columns[1])));
                                week.setAwake(cursor.getDouble(cursor.getColumnIndex(columns[2])));
                                week.setYear(cursor.getInt(cursor.getColumnIndex(columns[3])));
                                week.setGoalSleepValue(cursor.getInt(cursor.getColumnIndex(columns[4])));
                            } else if (interval == 2 || interval == -1) {
                                week.setDeepSleep(cursor.getDouble(cursor.getColumnIndex(columns[0])));
                                week.setLightSleep(cursor.getDouble(cursor.getColumnIndex(columns[1])));
                                week.setAwake(cursor.getDouble(cursor.getColumnIndex(columns[2])));
                                week.setYear(cursor.getInt(cursor.getColumnIndex(columns[3])));
                                week.setMonth(Integer.parseInt(cursor.getString(cursor.getColumnIndex(columns[4]))));
                                // For Year the average goal sits at index 6, because index 5 is
                                // the first-of-month date.
                                week.setGoalSleepValue(cursor.getInt(cursor.getColumnIndex(columns[6])));
                            } else {
                                week.setDeepSleep(cursor.getDouble(cursor.getColumnIndex(columns[0])));
                                week.setLightSleep(cursor.getDouble(cursor.getColumnIndex(columns[1])));
                                week.setAwake(cursor.getDouble(cursor.getColumnIndex(columns[2])));
                                week.setDate(cursor.getString(cursor.getColumnIndex(columns[3])));
                                week.setGoalSleepValue(cursor.getInt(cursor.getColumnIndex(columns[5])));
                            }
                        }
                        dataRanges.add(week);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            } catch (Exception e) {
                log.error("getChartGraphData() - " + e);
            } finally {
                if (db != null && db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
            return dataRanges;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * Counts the current user's rows that are not deleted and whose Date lies within both bounds,
     * inclusive. Returns 0 when nothing matches or the query fails.
     */
    public int countSleepMeasurmentsFromStartDateToEndDate(String startDate, String endDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int count = 0;
        try {
            // The bounds are bound as text, so they must use the same format as the stored Date to
            // compare correctly.
            Cursor cur = db.query("SleepMaster", new String[]{"COUNT(*) as count"},
                    "UserId = " + Constants.USER_ID + " AND ifnull(IsDeleted,0) = 0 " + "AND Date >= ? AND Date <= ?",
                    new String[]{startDate, endDate},
                    null,
                    null,
                    null,
                    null);
            if(cur != null &&  cur.getCount() > 0) {
                if (cur.moveToFirst()) {
                    count = cur.getInt(cur.getColumnIndex("count"));
                }
            }
            cur.close();
        } catch (Exception e) {
            log.error("countSleepMeasurementsFromStartDateToEndDate() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return count;
    }

    /**
     * Lists the current user's measurements within the inclusive bounds, newest first.
     */
    public ArrayList<SleepMeasurements> getSleepMeasurmentListFromStartDateToEndDate(String startDate, String endDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<SleepMeasurements> sleepMeasurementList = new ArrayList<SleepMeasurements>();
        try {

            String[] columns={"SleepMasterId","Date","TotalSleep","DeepSleep","LightSleep","Awake","GoalSleep","Comment","IncludeInGraph","IsAddedManually","IsPartiallyTransferData"};
            Cursor cur = db.query("SleepMaster", columns,
                    "UserId = " + Constants.USER_ID + " AND ifnull(IsDeleted,0) = 0 " +
                            "AND Date >= ? AND Date <= ?",
                    new String[]{startDate, endDate},
                    null,
                    null,
                    "Date DESC");
            if (cur != null && cur.getCount() > 0) {
                // A new cursor sits before the first row, so moveToNext alone visits every row.
                while (cur.moveToNext()) {
                    SleepMeasurements graphData = new SleepMeasurements();
                    graphData.setSleepMasterId(cur.getInt(cur.getColumnIndex(columns[0])));
                    graphData.setDate(cur.getString(cur.getColumnIndex(columns[1])));
                    // The timestamp is taken from the same Date text, which must carry a time
                    // part. If a Date fails to parse, reading stops and the rows read so far are
                    // returned.
                    graphData.setMeasurementTimeStamp(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(cur.getString(cur.getColumnIndex(columns[1]))).getTime());
                    graphData.setTotalSleep(cur.getInt(cur.getColumnIndex(columns[2])));
                    graphData.setDeepSleep(cur.getInt(cur.getColumnIndex(columns[3])));
                    graphData.setLightSleep(cur.getInt(cur.getColumnIndex(columns[4])));
                    graphData.setAwake(cur.getInt(cur.getColumnIndex(columns[5])));
                    graphData.setGoalSleep(cur.getInt(cur.getColumnIndex(columns[6])));
                    graphData.setComment(cur.getString(cur.getColumnIndex(columns[7])));
                    // Flags stored as integers count as true only when they equal 1.
                    graphData.setIncludeInGraph(cur.getInt(cur.getColumnIndex(columns[8])) == 1);
                    graphData.setIsAddedManually(cur.getInt(cur.getColumnIndex(columns[9])) == 1);
                    graphData.setIsPartiallyTransferData(cur.getInt(cur.getColumnIndex(columns[10])) == 1);
                    sleepMeasurementList.add(graphData);
                }
            }
            cur.close();
        } catch (Exception e) {
            log.error("getSleepMeasurmentListFromStartDateToEndDate() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return sleepMeasurementList;
    }

}
