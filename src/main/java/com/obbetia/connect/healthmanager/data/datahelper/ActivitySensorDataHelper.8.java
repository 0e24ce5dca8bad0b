package com.obbetia.connect.healthmanager.data.datahelper;
import android.database.Cursor;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorAverage;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitySensorDataHelper {

    private static final String TAG;
    private final Logger log = LoggerFactory.getLogger(ActivitySensorDataHelper.class);
    //region Selection
    private double maxValue,minValue;
    private String referenceDate;
    public ArrayList<ASMeasurement> selectActivityMeasurementsForPortraitGraphByUserId(int userId, String measurementGraphDataType) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        String SQL_SELECT = "";
        // This method returns up to seven points, one per date, for the portrait graph. Which
        // columns are filled depends on measurementGraphDataType.
        ArrayList<ASMeasurement> activitySensorMeasurements = null;
        try {
            // Any data type other than the four handled here leaves the SQL empty; rawQuery then
            // throws, the error is logged, and null is returned.
            if(measurementGraphDataType.equals("Steps"))
            {
                // Details are joined to their parent measurement so that a detail row is skipped
                // when either it or its parent is flagged as deleted. A NULL flag counts as not
                // deleted, and a NULL IncludeInGraph counts as excluded.
                SQL_SELECT = "Select ASD.MeasurementDate AS MeasurementDate" +", SUM(ASD.StepRun) + SUM(ASD.StepWalked) AS TotalSteps, SUM(ASD.StepWalked) AS TotalStepsWalked, SUM(ASD.StepRun) AS TotalStepsRun" +
                        " from ASMeasurementDetails ASD, ASMeasurements ASM" +
                        " Where ASD.UserId = ? And ifnull(ASM.IsDeleted,0) = 0 And ifnull(ASD.IsDeleted,0) = 0  And ifnull(ASD.IncludeInGraph,0) = 1 And ASD.ASMeasurementID = ASM.ASMeasurementID" +
                        " Group By ASD.MeasurementDate Order By 1 desc limit 7";
            }
            else if (measurementGraphDataType.equals("Duration"))
            {
                SQL_SELECT = "Select ASD.MeasurementDate AS MeasurementDate" +", SUM(ASD.IntensiveDuration) + SUM(ASD.NormalDuration) AS TotalDuration, SUM(ASD.IntensiveDuration) AS TotalIntensiveDuration, SUM(ASD.NormalDuration) AS TotalNormalDuration" +
                        " from ASMeasurementDetails ASD, ASMeasurements ASM" +
                        " Where ASD.UserId = ? And ifnull(ASM.IsDeleted,0) = 0 And ifnull(ASD.IsDeleted,0) = 0  And ifnull(ASD.IncludeInGraph,0) = 1 And ASD.ASMeasurementID = ASM.ASMeasurementID" +
                        " Group By ASD.MeasurementDate Order By 1 desc limit 7";
            }
            else if (measurementGraphDataType.equals("Distance"))
            {
                // Stride columns are in centimetres, so steps times stride divided by 100000 gives
                // kilometres; for example, 5000 steps at 70 cm is 350000 cm, or 3.5 km.
                // Multiplying by 0.621371192 turns kilometres into miles, so 3.5 km becomes about
                // 2.17 miles.
                SQL_SELECT = "Select ASD.MeasurementDate AS MeasurementDate" +", (SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) + (SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) AS TotalDistanceKm, (SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) AS TotalIntensiveDistanceKm, (SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) AS TotalNormalDistanceKm, ((SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) + (SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000)) * 0.621371192 AS TotalDistanceMiles, ((SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) * 0.621371192) AS TotalIntensiveDistanceMiles, ((SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) * 0.621371192) AS TotalNormalDistanceMiles" +
                        " from ASMeasurementDetails ASD, ASMeasurements ASM" +
                        " Where ASD.UserId = ? And ifnull(ASM.IsDeleted,0) = 0 And ifnull(ASD.IsDeleted,0) = 0  And ifnull(ASD.IncludeInGraph,0) = 1 And ASD.ASMeasurementID = ASM.ASMeasurementID" +
                        " Group By ASD.MeasurementDate Order By 1 desc limit 7";
            }
            else if (measurementGraphDataType.equals("Calorie"))
            {
                // Calorie rows come straight from ASMeasurements, one row per measurement with no
                // grouping, and rows whose DailyCalConsumption is NULL or zero are left out.
                SQL_SELECT = "select MeasurementDate, DailyCalConsumption from ASMeasurements where UserId = ? and ifnull(IsDeleted,0) = 0  And ifNULL(DailyCalConsumption, 0) > 0 Order By date(MeasurementDate) desc limit 7";
            }
            String[] whereArgs = new String[] {String.valueOf(Constants.USER_ID)};
            cursor = db.rawQuery(SQL_SELECT, whereArgs);
            // The list is created before the rows are read, so an empty result gives an empty
            // list. If the query throws before this point, null is returned.
            activitySensorMeasurements = new ArrayList<ASMeasurement>();
            if (cursor != null && cursor.getCount() > 0)
            {
                // The query returns the newest seven dates first, so reading from the last row
                // back to the first gives the caller a list in ascending date order, oldest on the
                // left of the graph.
                cursor.moveToLast();
                // The loop ends once moveToPrevious steps past the first row; isBeforeFirst is the
                // only exit condition.
                while(!cursor.isBeforeFirst())
                {
                    ASMeasurement item = new ASMeasurement();
                    item.setMeasurementDate(cursor.getString(0));
                    if(measurementGraphDataType.equals("Steps"))
                    {
                        item.setTotalSteps(cursor.getInt(1));
                        item.setTotalStepsWalked(cursor.getInt(2));
                        item.setTotalStepsRun(cursor.getInt(3));
                    }
                    else if (measurementGraphDataType.equals("Duration"))
                    {
                        item.setTotalDuration(cursor.getInt(1));
                        item.setTotalIntensiveDuration(cursor.getInt(2));
                        item.setTotalNormalDuration(cursor.getInt(3));
                    }
                    else if (measurementGraphDataType.equals("Distance"))
                    {
                        item.setTotalDistanceKm(cursor.getFloat(1));
                        item.setTotalIntensiveDistanceKm(cursor.getFloat(2));
                        item.setTotalNormalDistanceKm(cursor.getFloat(3));
                        item.setTotalDistanceMiles(cursor.getFloat(4));
                        item.setTotalIntensiveDistanceMiles(cursor.getFloat(5));
                        item.setTotalNormalDistanceMiles(cursor.getFloat(6));
                    }
                    else if (measurementGraphDataType.equals("Calorie"))
                    {
                        item.setDailyCalConsumption(cursor.getFloat(1));
                    }
                    activitySensorMeasurements.add(item);
                    cursor.moveToPrevious();
                }
            }
            cursor.close();
        } catch (Exception e)
        {
            Log.e(TAG, "selectActivityMeasurementsForPortraitGraphByUserId() - " + e);
            log.error("selectActivityMeasurementsForPortraitGraphByUserId() - " + e);
        } finally
        {
            // The database is opened and closed through the shared DatabaseManager in every path,
            // including after an exception, so each openDatabase here is paired with one
            // closeDatabase.
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return activitySensorMeasurements;
    }



    /**
     * This method fills referenceDate, maxValue and minValue for the chosen period table: 0 or -1
     * is daily, 1 is weekly, 2 is monthly and 3 is yearly. The results go into fields instead of
     * being returned, so callers read them after this call.
     */
    public void selectActivityInitialValuesByUserId(int userId, String measurementGraphDataType, int filterRadioGroup)
    {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        String SQL_SELECT = "";
        try
        {
           // Each branch picks the walked or normal column for the data type. For distance, that
           // column follows Constants.METRIC_FORMAT, so the range matches the unit being shown.
           if(filterRadioGroup==0 || filterRadioGroup==-1)
            {
                String columnName="";
                if (measurementGraphDataType.equals("Steps"))
                    columnName="StepsWalked";
                if (measurementGraphDataType.equals("Duration"))
                    columnName = "NormalDuration";
                if (measurementGraphDataType.equals("Distance"))
                    columnName = Constants.METRIC_FORMAT.equals("Metric") ? "NormalDistanceKm" : "NormalDistanceMiles";

                if (measurementGraphDataType.equals("Calorie"))
                    columnName = "CalConsumption";
                // Grouping by UserId gives at most one row. The HAVING clause removes the row that
                // would come back with a NULL date when the user has no data.
                SQL_SELECT = "Select date(Min(MeasurementDate)) AS Date, Max("+columnName+") MaxValue, Min("+columnName+") MinValue From ASDailyAverages where UserId = ? Group By UserId having Date is not null";
            }

            if(filterRadioGroup==1)
            {
                String columnName="";
                if (measurementGraphDataType.equals("Steps"))
                    columnName="StepsWalked";
                if (measurementGraphDataType.equals("Duration"))
                    columnName = "NormalDuration";
                if (measurementGraphDataType.equals("Distance"))
                    columnName = Constants.METRIC_FORMAT.equals("Metric") ? "NormalDistanceKm" : "NormalDistanceMiles";

                if (measurementGraphDataType.equals("Calorie"))
                    columnName = "CalConsumption";
                SQL_SELECT = "Select Min(WeekStartDate) AS Date, Max("+columnName+") MaxValue, Min("+columnName+") MinValue From ASWeeklyAverages where UserId = ? Group By UserId having Date is not null";
            }

            if(filterRadioGroup==2)
            {
                String columnName="";
                if (measurementGraphDataType.equals("Steps"))
                    columnName="StepsWalked";
                if (measurementGraphDataType.equals("Duration"))
                    columnName = "NormalDuration";
                if (measurementGraphDataType.equals("Distance"))
                    columnName = Constants.METRIC_FORMAT.equals("Metric") ? "NormalDistanceKm" : "NormalDistanceMiles";
                if (measurementGraphDataType.equals("Calorie"))
                    columnName = "CalConsumption";
                // The month is left-padded to two digits, so Year 2021 and Month 3 become
                // 2021-03-01, a form date() accepts. Without the padding, date() returns NULL for
                // single-digit months.
                SQL_SELECT = "Select Min(date(Year || '-' || substr('00' || Month, -2, 2) || '-01')) AS Date, Max("+columnName+") MaxValue, Min("+columnName+") MinValue From ASMonthlyAverages where UserId = ? Group By UserId having Date is not null";
            }

            if(filterRadioGroup==3)
            {
                String columnName="";
                if (measurementGraphDataType.equals("Steps"))
                    columnName="StepsWalked";
                if (measurementGraphDataType.equals("Duration"))
                    columnName = "NormalDuration";
                if (measurementGraphDataType.equals("Distance"))
                    columnName = Constants.METRIC_FORMAT.equals("Metric") ? "NormalDistanceKm" : "NormalDistanceMiles";
                if (measurementGraphDataType.equals("Calorie"))
                    columnName = "CalConsumption";
                SQL_SELECT = "Select Min(date(YEAR || '-01-01')) AS Date, Max("+columnName+") MaxValue, Min("+columnName+") MinValue From ASYearlyAverages where UserId = ? Group By UserId having Date is not null";
            }
            String[] whereArgs = new String[] {String.valueOf(userId)};
            cursor = db.rawQuery(SQL_SELECT, whereArgs);
            // If no row matches, the three fields keep whatever values they held from an earlier
            // call.
            if (cursor != null && cursor.getCount() > 0)
            {
                while(cursor.moveToNext())
                {
                    referenceDate=cursor.getString(0);
                    // getInt truncates, so a fractional maximum such as a distance of 4.8 is
                    // stored as 4.0.
                    maxValue=cursor.getInt(1);
                    minValue=cursor.getInt(2);
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "selectActivityInitialValuesByUserId() - " + e);
            log.error("selectActivityInitialValuesByUserId() - " + e);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * This method returns period averages from the last three calendar years through today, newest
     * first. Each row carries its offset in periods from referenceDate, which the landscape graph
     * uses as its x position.
     */
    public ArrayList<ActivitySensorAverage> selectActivityMeasurementsForLandscapeGraphByUserId(int userId, int filterRadioGroup, Date referenceDate) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        String filter = "";
        String orderBy = "";
        String[] selects = null;
        String[] whereArgs = null;
        String datediff = "";
        String tableName = "ASDailyAverages";
        ArrayList<ActivitySensorAverage> activitySensorAverages = null;
        try {
            if(filterRadioGroup==0 || filterRadioGroup==-1)
            {
                tableName = "ASDailyAverages";
                // The difference in seconds is divided by one day, so a row two days after
                // referenceDate gets 2. The division is done on integers, which truncates the
                // result.
                datediff = "(strfTime('%%s', date(MeasurementDate)) - strfTime('%%s', '" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(referenceDate) + "'))/(24*60*60) Datediff";
                selects = new String[]{"date(MeasurementDate), " + datediff, "StepsWalked", "StepsRun", "NormalDuration", "IntensiveDuration", "NormalDistanceKm", "IntensiveDistanceKm", "NormalDistanceMiles", "IntensiveDistanceMiles", "CalConsumption"};
                // date('now','start of year','-3 year') is January 1st three years before the
                // current year, so in a given year the window starts three full years earlier.
                filter = "UserId= ? AND MeasurementDate >= (SELECT date('now', 'start of year', '-3 year'))";
                orderBy = "MeasurementDate DESC";
            }

            if(filterRadioGroup==1)
            {
                tableName = "ASWeeklyAverages";
                // This is the same calculation divided by one week: a week starting 14 days after
                // the reference gets 1... rather, 2.
                datediff = "(strfTime('%%s',WeekStartDate) - strfTime('%%s','" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(referenceDate) + "'))/(7*24*60*60) Datediff";
                selects = new String[]{"date(WeekStartDate) as Date, " + datediff, " StepsWalked", "StepsRun", "NormalDuration", "IntensiveDuration", "NormalDistanceKm", "IntensiveDistanceKm", "NormalDistanceMiles", "IntensiveDistanceMiles", "CalConsumption"};
                filter = "UserId= ? AND WeekStartDate >= (SELECT date('now', 'start of year', '-3 year'))";
                orderBy = "Date DESC";
            }

            if(filterRadioGroup==2)
            {
                tableName = "ASMonthlyAverages";
                // Months are counted as Year*12+Month on both sides, so the gap from December 2020
                // to February 2021 is (24252+2)-(24240+12)=2 and carries across year boundaries.
                datediff = "((Year * 12) + Month) - (strftime( '%%Y', '" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(referenceDate) + "') * 12 + strftime('%%m','" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(referenceDate) + "')) DateDiff";
                selects = new String[]{"date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date, " + datediff, " StepsWalked", "StepsRun", "NormalDuration", "IntensiveDuration", "NormalDistanceKm", "IntensiveDistanceKm", "NormalDistanceMiles", "IntensiveDistanceMiles", "CalConsumption"};
                filter = "UserId= ? AND date(Year || '-' || substr('00' || Month, -2, 2) || '-01') >= (SELECT date('now', 'start of year', '-3 year'))";
                orderBy = "Date DESC";
            }

            if(filterRadioGroup==3)
            {
                tableName = "ASYearlyAverages";
                // For years, the offset is simply the difference between the two year numbers.
                datediff = "Year - strfTime('%%Y','" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(referenceDate) + "') Datediff";
                selects = new String[]{"date(YEAR || '-01-01') as Date, " + datediff, " StepsWalked", "StepsRun", "NormalDuration", "IntensiveDuration", "NormalDistanceKm", "IntensiveDistanceKm", "NormalDistanceMiles", "IntensiveDistanceMiles", "CalConsumption"};
                filter = "UserId= ? AND date(YEAR || '-01-01') >= (SELECT date('now', 'start of year', '-3 year'))";
                orderBy = "Date DESC";
            }

            whereArgs = new String[]{String.valueOf(userId)};
            // Unlike the portrait query, this uses db.query, so the user id is bound as an
            // argument while the table, columns and order come from the branch chosen above.
            cursor = db.query(tableName, selects, filter, whereArgs, null, null, orderBy);

            activitySensorAverages = new ArrayList<ActivitySensorAverage>();
            if (cursor != null && cursor.getCount() > 0)
            {
                while (cursor.moveToNext())
                {
                    ActivitySensorAverage activitySensorAverage = new ActivitySensorAverage();
                    activitySensorAverage.setDate(cursor.getString(0));
                    // Column 1 is the Datediff expression that was appended to the first select
                    // entry, so it always sits right after the date column.
                    activitySensorAverage.setDiffFromStartDate(cursor.getInt(1));

                    if(filterRadioGroup==0 || filterRadioGroup==-1)
                    {
                        // Columns are looked up by name because the select entries for the weekly,
                        // monthly and yearly tables start with a space, so the column positions in
                        // the list cannot be relied on.
                        activitySensorAverage.setStepsWalked(cursor.getInt(cursor.getColumnIndex("StepsWalked")));
                        activitySensorAverage.setStepsRun(cursor.getInt(cursor.getColumnIndex("StepsRun")));
                        activitySensorAverage.setNormalDuration(cursor.getDouble(cursor.getColumnIndex("NormalDuration")));
                        activitySensorAverage.setIntensiveDuration(cursor.getDouble(cursor.getColumnIndex("IntensiveDuration")));
                        activitySensorAverage.setNormalDistanceKm(cursor.getDouble(cursor.getColumnIndex("NormalDistanceKm")));
                        activitySensorAverage.setNormalDistanceMiles(cursor.getDouble(cursor.getColumnIndex("NormalDistanceMiles")));
                        activitySensorAverage.setIntensiveDistanceKm(cursor.getDouble(cursor.getColumnIndex("IntensiveDistanceKm")));
                        activitySensorAverage.setIntensiveDistanceMiles(cursor.getDouble(cursor.getColumnIndex("IntensiveDistanceMiles")));
                        activitySensorAverage.setCalConsumption(cursor.getDouble(cursor.getColumnIndex("CalConsumption")));
                    }
                    else{
                        activitySensorAverage.setStepsWalked(cursor.getInt(cursor.getColumnIndex("StepsWalked")));
                        activitySensorAverage.setStepsRun(cursor.getInt(cursor.getColumnIndex("StepsRun")));
                        activitySensorAverage.setNormalDuration(cursor.getDouble(cursor.getColumnIndex("NormalDuration")));
                        activitySensorAverage.setIntensiveDuration(cursor.getDouble(cursor.getColumnIndex("IntensiveDuration")));
                        activitySensorAverage.setNormalDistanceKm(cursor.getDouble(cursor.getColumnIndex("NormalDistanceKm")));
                        activitySensorAverage.setNormalDistanceMiles(cursor.getDouble(cursor.getColumnIndex("NormalDistanceMiles")));
                        activitySensorAverage.setIntensiveDistanceKm(cursor.getDouble(cursor.getColumnIndex("IntensiveDistanceKm")));
                        activitySensorAverage.setIntensiveDistanceMiles(cursor.getDouble(cursor.getColumnIndex("IntensiveDistanceMiles")));
                        activitySensorAverage.setCalConsumption(cursor.getDouble(cursor.getColumnIndex("CalConsumption")));
                    }
                    if(activitySensorAverage.getStepsWalked()==0) activitySensorAverage.setStepsWalked(0);
                    if(activitySensorAverage.getStepsRun()==0) activitySensorAverage.setStepsRun(0);
                    if(activitySensorAverage.getNormalDuration()==0.0) activitySensorAverage.setNormalDuration(0.0);
                    if(activitySensorAverage.getIntensiveDuration()==0.0) activitySensorAverage.setIntensiveDuration(0.0);
                    if(activitySensorAverage.getNormalDistanceKm()==0.0) activitySensorAverage.setNormalDistanceKm(0.0);
                    if(activitySensorAverage.getNormalDistanceMiles()==0.0) activitySensorAverage.setNormalDistanceMiles(0.0);
                    if(activitySensorAverage.getIntensiveDistanceKm()==0.0) activitySensorAverage.setIntensiveDistanceKm(0.0);
                    if(activitySensorAverage.getIntensiveDistanceMiles()==0.0) activitySensorAverage.setIntensiveDistanceMiles(0.0);
                    activitySensorAverages.add(activitySensorAverage);
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "selectActivityMeasurementsForLandscapeGraphByUserId() - " + e);
            log.error("selectActivityMeasurementsForLandscapeGraphByUserId() - " + e);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return activitySensorAverages;
    }
    //endregion

}
