package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitySensorDataHelper {
    private final Logger log =  LoggerFactory.getLogger(ActivitySensorDataHelper.class);

    private static final String TAG;

    /**
     * Returns the current user's non-deleted day records whose MeasurementDate lies between the
     * two strings inclusive, newest first. The comparison is on text, so both bounds must use the
     * stored date format. A date-only end bound such as 2020-01-31 sorts before 2020-01-31
     * 08:00:00, so that day's rows are excluded. Returns an empty list on error.
     */
    public ArrayList<ASMeasurement> getActivityMeasurmentListFromStartDateToEndDate(String startDate, String endDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<ASMeasurement> activityList = new ArrayList<ASMeasurement>();
        try {

            String[] fromCols = new String[] { "ASMeasurementID", "UserId",
                    "MeasurementDate", "DailyCalConsumption", "FatBurntGram",
                    "FatBurntOunce", "SmileLevel",  "TotalDuration","TotalNormalDuration","TotalIntensiveDuration", "TotalSteps", "TotalStepsWalked", "TotalStepsRun",
                    "TotalDistanceKm", "TotalNormalDistanceKm", "TotalIntensiveDistanceKm", "TotalDistanceMiles", "TotalNormalDistanceMiles", "TotalIntensiveDistanceMiles", "StrideWalkCm", "StrideRunCm", "DeviceId",
                    "BMR", "Goal",
                    "GoalUnit", "CreatedDate", "UpdatedDate", "Revision",
                    "DeletedDate", "IsDeleted", "GlobalTime", "Source", "UpdatedSource", "CalorieGoal", "IsPartiallyTransferData" };
            String where = "UserId = " + Constants.USER_ID
                    + " AND ifnull(IsDeleted,0) = 0 AND MeasurementDate >= ? AND MeasurementDate <= ?";
            String[] whereArgs = new String[] { String.valueOf(startDate), String.valueOf(endDate) };
            Cursor cursor = db.query("ASMeasurements", fromCols, where,
                    whereArgs, null, null, "MeasurementDate DESC");
            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    ASMeasurement asMeasurement = new ASMeasurement();
                    asMeasurement.setASMeasurementId(cursor.getInt(cursor
                            .getColumnIndex(fromCols[0])));
                    asMeasurement.setUserId(cursor.getInt(cursor
                            .getColumnIndex(fromCols[1])));
                    asMeasurement.setMeasurementDate(cursor.getString(cursor
                            .getColumnIndex(fromCols[2])));

                    // MeasurementDate is parsed with the dashed date-time pattern. A row that
                    // fails to parse raises an exception, which ends the loop, and the rows
                    // already read are returned.
                    Date stampDate = Constants.getDateStringToDateFormationParse(
                            cursor.getString(cursor.getColumnIndex(fromCols[2])),
                            com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(),
                            false);
                    asMeasurement.setMeasurementTimeStamp(stampDate.getTime());

                    asMeasurement
                            .setDailyCalConsumption(cursor.getDouble(cursor
                                    .getColumnIndex(fromCols[3])));
                    asMeasurement.setFatBurntGram(cursor.getInt(cursor
                            .getColumnIndex(fromCols[4])));
                    asMeasurement.setFatBurntOunce(cursor.getInt(cursor
                            .getColumnIndex(fromCols[5])));
                    asMeasurement.setSmileLevel(cursor.getInt(cursor
                            .getColumnIndex(fromCols[6])));
                    asMeasurement
                            .setTotalDuration(cursor.getInt(cursor
                                    .getColumnIndex(fromCols[7])));
                    asMeasurement
                            .setTotalNormalDuration(cursor.getInt(cursor
                                    .getColumnIndex(fromCols[8])));
                    asMeasurement
                            .setTotalIntensiveDuration(cursor.getInt(cursor
                                    .getColumnIndex(fromCols[9])));
                    asMeasurement
                            .setTotalSteps(cursor.getInt(cursor
                                    .getColumnIndex(fromCols[10])));
                    asMeasurement
                            .setTotalStepsWalked(cursor.getInt(cursor
                                    .getColumnIndex(fromCols[11])));
                    asMeasurement
                            .setTotalStepsRun(cursor.getInt(cursor
                                    .getColumnIndex(fromCols[12])));
                    asMeasurement
                            .setTotalDistanceKm(cursor.getDouble(cursor
                                    .getColumnIndex(fromCols[13])));
                    asMeasurement
                            .setTotalNormalDistanceKm(cursor.getInt(cursor
                                    .getColumnIndex(fromCols[14])));
                    asMeasurement
                            .setTotalIntensiveDistanceKm(cursor.getInt(cursor
                                    .getColumnIndex(fromCols[15])));
                    asMeasurement
                            .setTotalDistanceMiles(cursor.getDouble(cursor
                                    .getColumnIndex(fromCols[16])));
                    asMeasurement
                            .setTotalNormalDistanceMiles(cursor.getInt(cursor
                                    .getColumnIndex(fromCols[17])));
                    asMeasurement
                            .setTotalIntensiveDistanceMiles(cursor.getInt(cursor
                                    .getColumnIndex(fromCols[18])));
                    asMeasurement
                            .setStrideWalkCm(cursor.getInt(cursor
                                    .getColumnIndex(fromCols[19])));
                    asMeasurement
                            .setStrideRunCm(cursor.getInt(cursor
                                    .getColumnIndex(fromCols[20])));
                    asMeasurement
                            .setDeviceId(cursor.getInt(cursor
                                    .getColumnIndex(fromCols[21])));
                    asMeasurement
                            .setBMR(cursor.getInt(cursor
                                    .getColumnIndex(fromCols[22])));
                    asMeasurement
                            .setGoal(cursor.getInt(cursor
                                    .getColumnIndex(fromCols[23])));
                    asMeasurement
                            .setGoalUnit(cursor.getInt(cursor
                                    .getColumnIndex(fromCols[24])));
                    // The date and source columns are copied only when non-null, so the object
                    // keeps its constructor default for them instead of being set to null.
                    if (cursor.getString(cursor
                            .getColumnIndex(fromCols[25])) != null)
                        asMeasurement
                                .setCreatedDate(cursor.getString(cursor
                                        .getColumnIndex(fromCols[25])));
                    if (cursor.getString(cursor
                            .getColumnIndex(fromCols[26])) != null)
                        asMeasurement
                                .setUpdatedDate(cursor.getString(cursor
                                        .getColumnIndex(fromCols[26])));

                    asMeasurement
                            .setRevision(cursor.getInt(cursor
                                    .getColumnIndex(fromCols[27])));
                    if (cursor.getString(cursor
                            .getColumnIndex(fromCols[28])) != null)
                        asMeasurement
                                .setDeletedDate(cursor.getString(cursor
                                        .getColumnIndex(fromCols[28])));
                    // IsDeleted is true only when the stored value is exactly 1. The where clause
                    // already filters deleted rows, so this is normally false.
                    asMeasurement
                            .setIsDeleted(cursor.getInt(cursor
                                    .getColumnIndex(fromCols[29])) == 1);
                    if (cursor.getString(cursor
                            .getColumnIndex(fromCols[30])) != null)
                        asMeasurement
                                .setGlobalTime(cursor.getString(cursor
                                        .getColumnIndex(fromCols[30])));

                    asMeasurement.setSource(cursor.getString(cursor
                            .getColumnIndex(fromCols[31])));
                    if (cursor.getString(cursor
                            .getColumnIndex(fromCols[32])) != null)
                        asMeasurement
                                .setUpdatedSource(cursor.getString(cursor
                                        .getColumnIndex(fromCols[32])));
                    asMeasurement
                            .setCalorieGoal(cursor.getInt(cursor
                                    .getColumnIndex(fromCols[33])));
                    asMeasurement.setIsPartiallyTransferData(cursor.getInt(cursor
                            .getColumnIndex(fromCols[34]))==1);

                    activityList.add(asMeasurement);
                }

            }
            cursor.close();

        } catch (Exception e) {
            Log.e(TAG, "getActivityMeasurmentListFromStartDateToEndDate()", e);
            log.error("getActivityMeasurmentListFromStartDateToEndDate() - ", e);

        } finally {
            // Closing is skipped when the database is already closed, so an extra closeDatabase
            // call is not made.
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return activityList;

    }
    ArrayList<ASMeasurement> newASMeasurements ;
    ArrayList<ASMeasurement> updateASMeasurements ;
    int measurementId;

    /**
     * Sorts each incoming day record for AW85. A day with no AW85 row for this user and date is
     * inserted as new, but only when the user has no non-deleted row for that date from any
     * device. A day with an existing AW85 row is reduced to the details not stored yet and merged.
     * Returns the id from insertAW85Records, or 0 when nothing new was inserted or an exception
     * was caught.
     */
    public int insertAW85ASMeasurementList(ArrayList<ASMeasurement> asMeasurementList) {
        // Reset on every call, because the field outlives the call. A run with only merges or only
        // skips must return 0, not an id left over from an earlier call.
        measurementId = 0;
        try {
            newASMeasurements = new ArrayList<ASMeasurement>();
            updateASMeasurements = new ArrayList<ASMeasurement>();
            for (ASMeasurement asMeasurement : asMeasurementList) {
                // A count above zero means an AW85 row for this user and date already exists. Rows
                // with IsDeleted set are ignored, so a soft-deleted day counts as absent and gets
                // inserted again.
                if(checkForDuplicateAW85ASMeasurementByDeviceId(asMeasurement) == 0) {
                    // A non-deleted row for the same user and date from any device blocks the
                    // insert. That record is dropped silently and is not merged either.
                    if (checkForDuplicateAW85ASMeasurementByUserId(asMeasurement) == 0)
                        newASMeasurements.add(asMeasurement);
                } else {
                    // Existing AW85 day record: keep only the details not stored yet
                    ASMeasurement existing = checkASMeasurementAlreadyExistsByUserId(asMeasurement.getUserId(), asMeasurement.getMeasurementDate());

                    ArrayList<ASMeasurementDetail> newDetailList = new ArrayList<ASMeasurementDetail>();

                    // When no row comes back, the record is neither inserted nor merged, even
                    // though the AW85 count was non-zero.
                    if(existing != null){

                        for(ASMeasurementDetail measurementDetail : asMeasurement.getASMeasurementDetails()){
                            // Details are matched on UserId and MeasurementTime only, not on the
                            // parent measurement. A detail already stored under another day or
                            // device also counts as existing.
                            if(checkASMeasurementDetailAlreadyExistsByMeasurementTime(measurementDetail) == 0){
                                newDetailList.add(measurementDetail);
                            }
                        }

                        if(newDetailList.size()>0) {

                            // The merged record takes the stored row's id and Source, so the
                            // details inserted below attach to the existing day row.
                            asMeasurement.setASMeasurementId(existing.getASMeasurementId());
                            asMeasurement.setSource(existing.getSource());
                            asMeasurement.setASMeasurementDetails(newDetailList);
                            updateASMeasurements.add(asMeasurement);
                        }
                    }

                }
            }

            if (newASMeasurements.size() > 0) {
                measurementId = insertAW85Records(newASMeasurements);
            }

            if (updateASMeasurements.size() > 0) {
                // Merged details are inserted one at a time. The day row itself is not rewritten,
                // so its totals keep their stored values.
                for(ASMeasurement updated: updateASMeasurements) {
                    for(ASMeasurementDetail detail :updated.getASMeasurementDetails()) {
                        insertASMeasurementDetailManually(detail, true);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "insertASMeasurementList : " + e);
            log.error(TAG + ":insertASMeasurementList", e);
        }
        return measurementId;
    }


    /**
     * Inserts each day row, then in a second pass its history entry and its details. Returns the
     * id of the last insert, or -1 cast to int when SQLite rejected that row. The database is
     * closed in finally even if openDatabase was the call that threw.
     */
    private int insertAW85Records(ArrayList<ASMeasurement> LIST_AS_MEASUREMENTS) {
        int idASMeasurement = 0;
        ArrayList<Integer> idASMeasurenmentList = new ArrayList<Integer>();

        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            for (ASMeasurement asMeasurement : LIST_AS_MEASUREMENTS) {
                // A fresh timestamp is taken per record. CreatedDate and GlobalTime use different
                // formats, and only the GlobalTime format is built with the boolean set to true.
                Date dateToday = new Date();
                String uniqueGlobalTime = Constants.getDateFormatting(dateToday,
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
                String uniqueGlobalTimeE = Constants.getDateFormatting(dateToday,
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);

                // Source is the app type and version, then the device id, then "ASM", then a
                // number from the current row count. It is recomputed before each insert, so each
                // row in the batch sees the count that includes the rows inserted before it.
                asMeasurement.setSource(Constants.APP_TYPE_AND_VERSION
                        + Constants.APP_DEVICE_ID
                        + "ASM"
                        + Utilities.getRecordNumber(getASMeasurementsMaxCount()));

                asMeasurement.setCreatedDate(uniqueGlobalTime);
                asMeasurement.setGlobalTime(uniqueGlobalTimeE);

                Log.e("GLOBAL TIME", "Insert createdDate " + uniqueGlobalTime);
                Log.e("GLOBAL TIME", "Insert " + uniqueGlobalTimeE);

                ContentValues initialValues = new ContentValues();
                initialValues.put("UserId", asMeasurement.getUserId());
                initialValues.put("MeasurementDate", asMeasurement.getMeasurementDate());
                initialValues.put("TotalDuration", asMeasurement.getTotalDuration());
                initialValues.put("TotalNormalDuration", asMeasurement.getTotalNormalDuration());
                initialValues.put("TotalIntensiveDuration", asMeasurement.getTotalIntensiveDuration());
                initialValues.put("TotalSteps", asMeasurement.getTotalSteps());
                initialValues.put("TotalStepsWalked", asMeasurement.getTotalStepsWalked());
                initialValues.put("TotalStepsRun", asMeasurement.getTotalStepsRun());
                initialValues.put("TotalDistanceKm", Double.valueOf(asMeasurement.getTotalDistanceKm()));
                initialValues.put("TotalNormalDistanceKm", Double.valueOf(asMeasurement.getTotalNormalDistanceKm()));
                initialValues.put("TotalIntensiveDistanceKm", Double.valueOf(asMeasurement.getTotalIntensiveDistanceKm()));
                initialValues.put("TotalDistanceMiles", Double.valueOf(asMeasurement.getTotalDistanceMiles()));
                initialValues.put("TotalNormalDistanceMiles", Double.valueOf(asMeasurement.getTotalNormalDistanceMiles()));
                initialValues.put("TotalIntensiveDistanceMiles", Double.valueOf(asMeasurement.getTotalIntensiveDistanceMiles()));
                initialValues.put("StrideWalkCm", asMeasurement.getStrideWalkCm());
                initialValues.put("StrideRunCm", asMeasurement.getStrideRunCm());
                initialValues.put("SmileLevel", asMeasurement.getSmileLevel());
                initialValues.put("DeviceId", asMeasurement.getDeviceId());
                initialValues.put("BMR", asMeasurement.getBMR());
                initialValues.put("Goal", asMeasurement.getGoal());
                initialValues.put("GoalUnit", asMeasurement.getGoalUnit());

                // DailyCalConsumption is left out when it is zero or negative, so the column gets
                // its table default instead of 0.
                if (asMeasurement.getDailyCalConsumption() > 0) {
                    initialValues.put("DailyCalConsumption", Double.valueOf(asMeasurement.getDailyCalConsumption()));
                }
                initialValues.put("FatBurntGram", Double.valueOf(asMeasurement.getFatBurntGram()));
                initialValues.put("FatBurntOunce", Double.valueOf(asMeasurement.getFatBurntOunce()));
                initialValues.put("CreatedDate", asMeasurement.getCreatedDate());
                initialValues.put("Revision", 0);
                initialValues.put("GlobalTime", asMeasurement.getGlobalTime());
                initialValues.put("Source", asMeasurement.getSource());
                initialValues.put("CalorieGoal", asMeasurement.getCalorieGoal());
                // This put writes a boolean value. The reader treats the column as true only when
                // getInt returns 1.
                initialValues.put("IsPartiallyTransferData", asMeasurement.isIsPartiallyTransferData());

                idASMeasurement = (int) db.insert("ASMeasurements", null, initialValues);

                // Only successful inserts add an id to the list. A failed insert leaves the list
                // shorter than the input, and the get(count) below then throws
                // IndexOutOfBoundsException. The history and detail rows for that record and every
                // later one are then skipped.
                if (idASMeasurement > 0) {
                    idASMeasurenmentList.add(idASMeasurement);
                    for (ASMeasurementDetail asMeasurementDetail : asMeasurement.getASMeasurementDetails()) {
                        asMeasurementDetail.setASMeasurementId(idASMeasurement);
                    }
                }
            }
            // The second pass assumes list position i matches the i-th input record, which holds
            // only when every insert succeeded.
            int count = 0;
            for (ASMeasurement asMeasurement : LIST_AS_MEASUREMENTS) {
                insertASMeasurementHistory(idASMeasurenmentList.get(count));
                insertASMeasurementDetailList(asMeasurement.getASMeasurementDetails());
                count++;
            }

        } catch (Exception e) {
            Log.e(TAG, "insertASMeasurementList : " + e);
            log.error(TAG + ":insertASMeasurementList", e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return idASMeasurement;
    }

    /**
     * Counts non-deleted rows for this user, the AW85 device id and the exact MeasurementDate
     * string. The match is on the text, so the same day written in another format is not found.
     */
    private int checkForDuplicateAW85ASMeasurementByDeviceId(ASMeasurement asMeasurement) {
        int total = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String[] params = new String[]{
                    String.valueOf(asMeasurement.getUserId()), String.valueOf(Enumeration.Device.AW85.getValue()), asMeasurement.getMeasurementDate()};
            String[] columns = {"count(*)"};
            Cursor cursor = db.query("ASMeasurements", columns,
                    "UserId=? AND DeviceId=? AND MeasurementDate=? AND ifnull(IsDeleted,0) = 0", params, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                total = cursor.getInt(cursor.getColumnIndex(columns[0]));
            }
            // This line is reached even when the cursor is null. The resulting
            // NullPointerException is caught, and the count stays 0.
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "checkForDuplicateAW85ASMeasurementByUserId() - " + e);
            log.error("checkForDuplicateAW85ASMeasurementByUserId() - " + e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return total;
    }

        /**
         * Same count as above, but with no device filter, so a record from any device for the same
         * user and date matches.
         */
        private int checkForDuplicateAW85ASMeasurementByUserId(ASMeasurement asMeasurement) {
        int total = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String[] params = new String[]{
                    String.valueOf(asMeasurement.getUserId()), asMeasurement.getMeasurementDate()};
            String[] columns = {"count(*)"};
            Cursor cursor = db.query("ASMeasurements", columns,
                    "UserId=? AND MeasurementDate=? AND ifnull(IsDeleted,0) = 0", params, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                total = cursor.getInt(cursor.getColumnIndex(columns[0]));
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "checkForDuplicateAW85ASMeasurementByUserId() - " + e);
            log.error("checkForDuplicateAW85ASMeasurementByUserId() - " + e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return total;
    }

    /**
     * Counts non-deleted detail rows for the user at the exact MeasurementTime string. Any count
     * above zero means the detail is treated as already stored.
     */
    private int checkASMeasurementDetailAlreadyExistsByMeasurementTime(ASMeasurementDetail asMeasurementDetail) {
        int total = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String[] params = new String[]{
                    String.valueOf(asMeasurementDetail.getUserId()), asMeasurementDetail.getMeasurementTime()};
            String[] columns = {"count(*)"};
            Cursor cursor = db.query("ASMeasurementDetails", columns,
                    "UserId=? AND MeasurementTime=? AND ifnull(IsDeleted,0) = 0", params, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                total = cursor.getInt(cursor.getColumnIndex(columns[0]));
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "checkASMeasurementDetailAlreadyExistsByMeasurementTime : " + e);
            log.error(TAG + ":checkASMeasurementDetailAlreadyExistsByMeasurementTime", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return total;
    }



    /**
     * Returns the distinct measurement days of the user's non-deleted details, oldest first. Rows
     * with IsDeleted NULL are excluded here, while the other queries in this class treat NULL as
     * not deleted.
     */
    public ArrayList<String> getActivitySensorDates(int userId) {
        ArrayList<String> asmDates = new ArrayList<String>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor mcursor = null;
        try {
            // userId is an int, so building it into the SQL text cannot inject other SQL.
            String query = "Select DISTINCT MeasurementDate from ASMeasurementDetails where UserId = "
                    + userId + " and IsDeleted=0 order by MeasurementDate";
            mcursor = db.rawQuery(query, null);
            if (mcursor.getCount() > 0) {
                mcursor.moveToFirst();
                while (mcursor.isAfterLast() == false) {
                    // Keeps the first 10 characters, the date part of a date-time such as
                    // 2020-01-31 08:00:00. A null MeasurementDate or a value shorter than 10
                    // characters throws. That ends the loop, and the dates collected so far are
                    // returned.
                    asmDates.add(mcursor
                            .getString(
                                    mcursor.getColumnIndex("MeasurementDate"))
                            .substring(0, 10));
                    mcursor.moveToNext();
                }
            }
            mcursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getActivitySensorDates()", e);
            log.error("getActivitySensorDates() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return asmDates;
    }

}
