package com.obbetia.connect.healthmanager.data.datahelper;
import android.database.Cursor;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorAverage;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.ArrayList;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads activity sensor summaries and per-interval details for the current user
 * (Constants.USER_ID) from the encrypted database and maps them into ASMeasurement and
 * ActivitySensorAverage objects.
 */
public class ActivitySensorDataHelper {

    private static final String TAG;

    final private Logger log = LoggerFactory.getLogger(ActivitySensorDataHelper.class);


    //get a single, not deleted activity measurement of the current user
    public ASMeasurement getActivityMeasurementByASMeasurementID(int asMeasurementId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ASMeasurement measurement = null;
        try {
            String[] columns = new String[]{
                    "ASMeasurementID",
                    "UserId",
                    "MeasurementDate",
                    "DailyCalConsumption",
                    "FatBurntGram",
                    "FatBurntOunce",
                    "SmileLevel",
                    "TotalDuration",
                    "TotalNormalDuration",
                    "TotalIntensiveDuration",
                    "TotalSteps",
                    "TotalStepsWalked",
                    "TotalStepsRun",
                    "TotalDistanceKm",
                    "TotalNormalDistanceKm",
                    "TotalIntensiveDistanceKm",
                    "TotalDistanceMiles",
                    "TotalNormalDistanceMiles",
                    "TotalIntensiveDistanceMiles",
                    "StrideWalkCm",
                    "StrideRunCm",
                    "DeviceId",
                    "BMR",
                    "Goal",
                    "GoalUnit",
                    "CreatedDate",
                    "UpdatedDate",
                    "Revision",
                    "DeletedDate",
                    "IsDeleted",
                    "GlobalTime",
                    "Source",
                    "UpdatedSource",
                    "CalorieGoal",
                    "IsPartiallyTransferData"
            };
            // All three filter values are bound as strings. IsDeleted is compared with "0", so
            // only rows explicitly stored as 0 match; a NULL IsDeleted is excluded here.
            Cursor cursor = db.query("ASMeasurements", columns, "ASMeasurementID=? AND UserId = ? AND IsDeleted = ?",
                    new String[]{String.valueOf(asMeasurementId), String.valueOf(Constants.USER_ID), String.valueOf(0)}, null, null,
                    null);
            // Only the first row is read. The ID, user and deleted filters are expected to narrow
            // the result to one row.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                measurement = new ASMeasurement();
                // Each setter reads its column through columns[i], so the order of the columns
                // array must stay in step with these indexes. Inserting a name in the middle
                // shifts every later field.
                measurement.setASMeasurementId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                measurement.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
                measurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                // MeasurementDate is read twice: once as the raw string, and once parsed with the
                // year-month-day hour-minute-second dash pattern into epoch milliseconds. A value
                // that does not parse lands in the catch, and the method returns null.
                measurement.setMeasurementTimeStamp(Constants.getDateStringToDateFormationParse(cursor.getString(cursor.getColumnIndex(columns[2])),
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(),
                        false).getTime());
                measurement.setDailyCalConsumption(cursor.getDouble(cursor.getColumnIndex(columns[3])));
                measurement.setFatBurntGram(cursor.getInt(cursor.getColumnIndex(columns[4])));
                measurement.setFatBurntOunce(cursor.getInt(cursor.getColumnIndex(columns[5])));
                measurement.setSmileLevel(cursor.getInt(cursor.getColumnIndex(columns[6])));
                measurement.setTotalDuration(cursor.getInt(cursor.getColumnIndex(columns[7])));
                measurement.setTotalNormalDuration(cursor.getInt(cursor.getColumnIndex(columns[8])));
                measurement.setTotalIntensiveDuration(cursor.getInt(cursor.getColumnIndex(columns[9])));
                measurement.setTotalSteps(cursor.getInt(cursor.getColumnIndex(columns[10])));
                measurement.setTotalStepsWalked(cursor.getInt(cursor.getColumnIndex(columns[11])));
                measurement.setTotalStepsRun(cursor.getInt(cursor.getColumnIndex(columns[12])));
                measurement.setTotalDistanceKm(cursor.getDouble(cursor.getColumnIndex(columns[13])));
                measurement.setTotalNormalDistanceKm(cursor.getInt(cursor.getColumnIndex(columns[14])));
                measurement.setTotalIntensiveDistanceKm(cursor.getInt(cursor.getColumnIndex(columns[15])));
                measurement.setTotalDistanceMiles(cursor.getDouble(cursor.getColumnIndex(columns[16])));
                measurement.setTotalNormalDistanceMiles(cursor.getInt(cursor.getColumnIndex(columns[17])));
                measurement.setTotalIntensiveDistanceMiles(cursor.getInt(cursor.getColumnIndex(columns[18])));
                measurement.setStrideWalkCm(cursor.getInt(cursor.getColumnIndex(columns[19])));
                measurement.setStrideRunCm(cursor.getInt(cursor.getColumnIndex(columns[20])));
                measurement.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[21])));
                measurement.setBMR(cursor.getInt(cursor.getColumnIndex(columns[22])));
                measurement.setGoal(cursor.getInt(cursor.getColumnIndex(columns[23])));
                measurement.setGoalUnit(cursor.getInt(cursor.getColumnIndex(columns[24])));
                // The date and text columns below are copied only when non-null, so the object
                // keeps its own defaults for missing values instead of receiving null.
                if (cursor.getString(cursor.getColumnIndex(columns[25])) != null) {
                    measurement.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[25])));
                }
                if (cursor.getString(cursor.getColumnIndex(columns[26])) != null) {
                    measurement.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[26])));
                }
                measurement.setRevision(cursor.getInt(cursor.getColumnIndex(columns[27])));
                if (cursor.getString(cursor.getColumnIndex(columns[28])) != null) {
                    measurement.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[28])));
                }
                // Integer flags are stored as 0 or 1. Only the exact value 1 maps to true.
                measurement.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[29])) == 1);
                if (cursor.getString(cursor.getColumnIndex(columns[30])) != null) {
                    measurement.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[30])));
                }
                measurement.setSource(cursor.getString(cursor.getColumnIndex(columns[31])));
                if (cursor.getString(cursor.getColumnIndex(columns[32])) != null) {
                    measurement.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columns[32])));
                }
                measurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex(columns[33])));
                measurement.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex(columns[34])) == 1);
            }
        } catch (Exception exception) {
            Log.e(TAG, "getActivityMeasurementByASMeasurementID()", exception);
            log.error("getActivityMeasurementByASMeasurementID() - ", exception);
        } finally {
            // The database is closed on every path, including after an exception, so that
            // DatabaseManager's open and close calls stay paired.
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return measurement;
    }

    //get graph Data
    public ArrayList<ActivitySensorAverage> getChartGraphData(String selectedPeriod, String selectedDataType, String serverMinFrom, String serverMaxTo) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        selectedDataType.equals("Calorie");
        String dateFormat = null;
        // The period names are matched case-sensitively and exactly as written, including the
        // upper-case "MONTH". Any other period leaves dateFormat null.
        if (selectedPeriod.equals("Day") || selectedPeriod.equals("Week") || selectedPeriod.equals("MONTH")) {
            dateFormat = "strfTime('%Y-%m-%d', ASD.MeasurementDate)";
        } else if (selectedPeriod.equals("Year")) {
            // first day of the month of the measurement
            dateFormat = "date(strfTime('%Y', ASD.MeasurementDate) || '-' || substr('00' || strfTime('%m', ASD.MeasurementDate), -2, 2) || '-01')";
        }
        // Newest day first. The same ordering applies to the yearly buckets, because each month's
        // rows share their month prefix.
        String orderBy = "strfTime('%Y-%m-%d', ASD.MeasurementDate) DESC";
        String groupBy;
        String[] columnParams;
        if (selectedPeriod.equals("Day") || selectedPeriod.equals("Week") || selectedPeriod.equals("MONTH")) {
            if (selectedDataType.equals("Steps")) {
                groupBy = "strfTime('%Y-%m-%d', ASD.MeasurementDate)";
                columnParams = new String[]{dateFormat,
                        "Avg(ASD.StepWalked) AS StepsWalked",
                        "Avg(ASD.StepRun) AS StepsRun",
                        "ASM.Goal"
                };
            } else if (selectedDataType.equals("Duration")) {
                groupBy = "strfTime('%Y-%m-%d', ASD.MeasurementDate)";
                columnParams = new String[]{dateFormat,
                        "Avg(ASD.NormalDuration) / Count(Distinct ASD.MeasurementDate) AS NormalDuration",
                        "Avg(ASD.IntensiveDuration) / Count(Distinct ASD.MeasurementDate) AS IntensiveDuration"
                };
            } else if (selectedDataType.equals("Distance")) {
                groupBy = "strfTime('%Y-%m-%d', ASD.MeasurementDate)";
                // Average steps times average stride in centimetres, divided by 100000 cm per km.
                // For example, 10000 steps × 70 cm / 100000 = 7 km, and 7 × 0.621371192 ≈ 4.35
                // miles.
                columnParams = new String[]{dateFormat,
                        "(Avg(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) AS NormalDistanceKm",
                        "(Avg(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) AS IntensiveDistanceKm",
                        "(Avg(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000)  * 0.621371192 AS NormalDistanceMiles",
                        "(Avg(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) * 0.621371192 AS IntensiveDistanceMiles"
                };
            } else if (selectedDataType.equals("Calorie")) {
                // Calorie values come straight from the summary table, one output row per joined
                // detail row, with no aggregation.
                groupBy = "";
                columnParams = new String[]{dateFormat,
                        "ASM.DailyCalConsumption AS CalConsumption",
                        "ASM.CalorieGoal AS CalorieGoal"
                };
            } else {
                // An unknown data type or period leaves columnParams null, which makes the query
                // select every column of the join. Only the date in column 0 is then copied into
                // each result.
                groupBy = "";
                orderBy = "";
                columnParams = null;
            }
        } else if (selectedPeriod.equals("Year")) {
            // Yearly charts form one bucket per calendar month. The first column maps every day of
            // that month to its first day; for example, a measurement on the 15th of March becomes
            // the 1st of March.
            groupBy = "strfTime('%Y', ASD.MeasurementDate),strfTime('%m', ASD.MeasurementDate)";
            if (selectedDataType.equals("Steps")) {
                columnParams = new String[]{dateFormat,
                        "Avg(ASD.StepWalked) AS StepsWalked",
                        "Avg(ASD.StepRun) AS StepsRun",
                        "Avg(ASM.Goal) AS Goal"
                };
            } else if (selectedDataType.equals("Duration")) {
                columnParams = new String[]{dateFormat,
                        "Avg(ASD.NormalDuration) AS NormalDuration",
                        "Avg(ASD.IntensiveDuration) AS IntensiveDuration"
                };
            } else if (selectedDataType.equals("Distance")) {
                columnParams = new String[]{dateFormat,
                        "(Avg(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) AS NormalDistanceKm",
                        "(Avg(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) AS IntensiveDistanceKm",
                        "(Avg(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000)  * 0.621371192 AS NormalDistanceMiles",
                        "(Avg(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) * 0.621371192 AS IntensiveDistanceMiles"
                };
            } else if (selectedDataType.equals("Calorie")) {
                columnParams = new String[]{dateFormat,
                        "Avg(ASM.DailyCalConsumption) AS CalConsumption",
                        "Avg(ASM.CalorieGoal) AS CalorieGoal"
                };
            } else {
                groupBy = "";
                orderBy = "";
                columnParams = null;
            }
        } else {
            groupBy = "";
            orderBy = "";
            columnParams = null;
        }
        // The user ID is concatenated into the SQL, while the date bounds are bound as parameters.
        // The bounds are compared as text against 'YYYY-MM-DD', so they must use that same
        // zero-padded format for the range to be correct.
        String whereClause = "ASD.UserId = " + Constants.USER_ID
                + " AND ASD.IsDeleted=0 AND ASM.IsDeleted=0 AND strfTime('%Y-%m-%d', ASD.MeasurementDate) >= ?"
                + " AND strfTime('%Y-%m-%d', ASD.MeasurementDate) <= ?";
        String[] whereArgs = new String[]{String.valueOf(serverMinFrom), String.valueOf(serverMaxTo)};
        // Each detail row is joined to its summary through ASMeasurementDetailId =
        // ASMeasurementId. Rows deleted on either side are filtered out in the where clause.
        String selectTables = "ASMeasurementDetails ASD JOIN ASMeasurements ASM ON ASD.ASMeasurementDetailId = ASM.ASMeasurementId";
        ArrayList<ActivitySensorAverage> activitySensorAverageArrayList = null;

        try {
            Cursor cursor;

            // Calorie rows for daily periods are queried without GROUP BY, as noted for the
            // calorie columns.
            if (selectedDataType.equals("Calorie") && (selectedPeriod.equals("Day") || selectedPeriod.equals("Week") || selectedPeriod.equals("MONTH"))) {
                //no group by
                cursor = db.query(selectTables, columnParams, whereClause, whereArgs, null, null, orderBy);
            } else {
                cursor = db.query(selectTables, columnParams, whereClause, whereArgs, groupBy, null, orderBy);
            }

            // The list is created before any row is read, so callers get an empty list on no data
            // and null only when an exception occurred.
            activitySensorAverageArrayList = new ArrayList<>();
            ActivitySensorAverage aAverage;
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {

                    aAverage = new ActivitySensorAverage();
                    // Column 0 is always the date expression chosen above: a day for daily
                    // periods, or the first day of the month for "Year".
                    aAverage.setDate(cursor.getString(0));

                    if (selectedDataType.equals("Steps")) {
                        aAverage.setStepsWalked(cursor.getInt(cursor.getColumnIndex("StepsWalked")));
                        aAverage.setStepsRun(cursor.getInt(cursor.getColumnIndex("StepsRun")));
                        // The steps goal and, below, the calorie goal are both stored through
                        // setStepsCalorieGoal. Which goal the field holds depends on
                        // selectedDataType.
                        aAverage.setStepsCalorieGoal(cursor.getInt(cursor.getColumnIndex("Goal")));

                    } else if (selectedDataType.equals("Duration")) {
                        aAverage.setNormalDuration(cursor.getDouble(cursor.getColumnIndex("NormalDuration")));
                        aAverage.setIntensiveDuration(cursor.getDouble(cursor.getColumnIndex("IntensiveDuration")));

                    } else if (selectedDataType.equals("Distance")) {
                        aAverage.setNormalDistanceKm(cursor.getDouble(cursor.getColumnIndex("NormalDistanceKm")));
                        aAverage.setNormalDistanceMiles(cursor.getDouble(cursor.getColumnIndex("NormalDistanceMiles")));
                        aAverage.setIntensiveDistanceKm(cursor.getDouble(cursor.getColumnIndex("IntensiveDistanceKm")));
                        aAverage.setIntensiveDistanceMiles(cursor.getDouble(cursor.getColumnIndex("IntensiveDistanceMiles")));

                    } else if (selectedDataType.equals("Calorie")) {
                        aAverage.setCalConsumption(cursor.getDouble(cursor.getColumnIndex("CalConsumption")));
                        aAverage.setStepsCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));

                    }
                    activitySensorAverageArrayList.add(aAverage);
                }
                cursor.close();
            }
        } catch (Exception exception) {
            Log.e(TAG, "getChartGraphData()", exception);
            log.error("getChartGraphData() - ", exception);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return activitySensorAverageArrayList;
    }

    //get graph Data
    public ArrayList<ActivitySensorAverage> getChartGraphDataForDayMode(String selectedDataType, String selectedDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // TotalMinutes is the minute of the day; for example, 14:30 gives 14 × 60 + 30 = 870. Rows
        // are ordered by that value (column 2), then by walked steps (column 3).
        String query =

                "Select date(ASD.MeasurementDate) AS MeasurementDate," +
                        "((strftime('%H',ASD.MeasurementTime)*60) + strftime('%M',ASD.MeasurementTime)) As TotalMinutes, " +
                        "ASD.StepWalked AS StepsWalked," +
                        "ASD.StepRun AS StepsRun, " +
                        "ASD.NormalDuration AS NormalDuration, " +
                        "ASD.IntensiveDuration AS IntensiveDuration, " +
                        "(Avg(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) AS NormalDistanceKm, " +
                        "(Avg(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) AS IntensiveDistanceKm, " +
                        "(Avg(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000)  * 0.621371192 AS NormalDistanceMiles, " +
                        "(Avg(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) * 0.621371192 AS IntensiveDistanceMiles, " +
                        "ASM.DailyCalConsumption AS CalConsumption, " +
                        "ASM.Goal AS Goal, " +
                        "ASM.CalorieGoal AS CalorieGoal" +

                        " from ASMeasurementDetails ASD, ASMeasurements ASM" +
                        " where ASD.UserId = " + Constants.USER_ID + " And ifnull(ASM.IsDeleted,0) = 0 " + "And ifnull(ASD.IsDeleted,0) = 0 " + "And ifnull(ASD.IncludeInGraph,0) = 1 " + "And ASD.ASMeasurementID = ASM.ASMeasurementID" + " And " + "strfTime('%Y-%m-%d',ASD.MeasurementDate)" + " == ?" +
                         " Order by 2" +
                         ", 3";
        ArrayList<ActivitySensorAverage> activitySensorAverageArrayList = null;
        ActivitySensorAverage sensorAverage;

        try {
            // The day is matched with == against the formatted MeasurementDate, so selectedDate
            // must be zero-padded, exactly as strfTime produces it.
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(selectedDate)});
            activitySensorAverageArrayList = new ArrayList<>();
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {

                    sensorAverage = new ActivitySensorAverage();
                    sensorAverage.setDate(cursor.getString(0));
                    // Column 1 is always TotalMinutes, which places each point on the day's time
                    // axis whatever the data type.
                    sensorAverage.setTotalMinutes(cursor.getInt(1));

                    if (selectedDataType.equals("Steps")) {
                        sensorAverage.setStepsWalked(cursor.getInt(cursor.getColumnIndex("StepsWalked")));
                        sensorAverage.setStepsRun(cursor.getInt(cursor.getColumnIndex("StepsRun")));
                        sensorAverage.setStepsCalorieGoal(cursor.getInt(cursor.getColumnIndex("Goal")));

                    } else if (selectedDataType.equals("Duration")) {
                        sensorAverage.setNormalDuration(cursor.getDouble(cursor.getColumnIndex("NormalDuration")));
                        sensorAverage.setIntensiveDuration(cursor.getDouble(cursor.getColumnIndex("IntensiveDuration")));

                    } else if (selectedDataType.equals("Distance")) {
                        sensorAverage.setNormalDistanceKm(cursor.getDouble(cursor.getColumnIndex("NormalDistanceKm")));
                        sensorAverage.setNormalDistanceMiles(cursor.getDouble(cursor.getColumnIndex("NormalDistanceMiles")));
                        sensorAverage.setIntensiveDistanceKm(cursor.getDouble(cursor.getColumnIndex("IntensiveDistanceKm")));
                        sensorAverage.setIntensiveDistanceMiles(cursor.getDouble(cursor.getColumnIndex("IntensiveDistanceMiles")));

                    } else if (selectedDataType.equals("Calorie")) {
                        sensorAverage.setCalConsumption(cursor.getDouble(cursor.getColumnIndex("CalConsumption")));
                        sensorAverage.setStepsCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));

                    }

                    activitySensorAverageArrayList.add(sensorAverage);
                }
                cursor.close();
            }
        } catch (Exception exception) {
            Log.e(TAG, "getChartGraphData()", exception);
            log.error("getChartGraphData() - ", exception);
        }
        return activitySensorAverageArrayList;
    }

}
