package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitySensorDataHelper {

    private static final String TAG;

    private final Logger log = LoggerFactory.getLogger(ActivitySensorDataHelper.class);

    private Context context;

    // Insert AS Measurement Detail
    public int insertASMeasurementDetailList(ArrayList<ASMeasurementDetail> tempASMeasurementDetailList) {
        int returnMeasurmentId = 0;
        getASMeasurementDetailsMaxCount();

        SQLiteDatabase db = null;
        try {

            db = DatabaseManager.getInstance().openDatabase();

            // The duplicate check runs against the table before any insert here, so it cannot
            // filter two equal entries inside the same input list.
            ArrayList<ASMeasurementDetail> asNewASMeasurementDetailList = new ArrayList<>();
            for (ASMeasurementDetail tempASMeasurementDetail : tempASMeasurementDetailList) {
                // Only a count of 0 is treated as new. Any count of 1 or more means the row is
                // dropped.
                int isExists = checkForDuplicateASMeasurementDetailByUserId(tempASMeasurementDetail.getUserId(), tempASMeasurementDetail.getMeasurementDate(), tempASMeasurementDetail.getMeasurementTime());
                if (isExists == 0) {
                    asNewASMeasurementDetailList.add(tempASMeasurementDetail);
                }
            }

            for (ASMeasurementDetail activeSensorMeasurementDetail : asNewASMeasurementDetailList) {
                // Each row takes one instant, so its CreatedDate and GlobalTime describe the same
                // moment and differ only in format.
                Date date = new Date();

                String currentDateTime = Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
                String globalTime = Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                // Source is the app type and version, the device id, the "ASD" tag and a record
                // number. It is built once per row, so the number reflects the table state before
                // this row's insert.
                String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "ASD" + Utilities.getRecordNumber(getASMeasurementDetailsMaxCount());
                activeSensorMeasurementDetail.setGlobalTime(globalTime);
                activeSensorMeasurementDetail.setCreatedDate(currentDateTime);
                activeSensorMeasurementDetail.setSource(source);
                ContentValues contentValues = new ContentValues();
                contentValues.put("UserId", activeSensorMeasurementDetail.getUserId());
                contentValues.put("ASMeasurementID", activeSensorMeasurementDetail.getASMeasurementId());
                contentValues.put("MeasurementDate", activeSensorMeasurementDetail.getMeasurementDate());
                contentValues.put("MeasurementTime", activeSensorMeasurementDetail.getMeasurementTime());
                contentValues.put("NormalDuration", activeSensorMeasurementDetail.getNormalDuration());

                // Zero or negative values are stored as 0, so the column never holds a negative
                // count or duration.
                if (activeSensorMeasurementDetail.getIntensiveDuration() > 0)
                    contentValues.put("IntensiveDuration", activeSensorMeasurementDetail.getIntensiveDuration());
                else
                    contentValues.put("IntensiveDuration", 0);

                if (activeSensorMeasurementDetail.getStepWalked() > 0)
                    contentValues.put("StepWalked", activeSensorMeasurementDetail.getStepWalked());
                else
                    contentValues.put("StepWalked", 0);

                if (activeSensorMeasurementDetail.getStepRun() > 0)
                    contentValues.put("StepRun", activeSensorMeasurementDetail.getStepRun());
                else
                    contentValues.put("StepRun", 0);

                contentValues.put("Comment", activeSensorMeasurementDetail.getComment());
                contentValues.put("IncludeInGraph", activeSensorMeasurementDetail.isIncludeInGraph());
                contentValues.put("IsAddedManually", activeSensorMeasurementDetail.isIsAddedManually());
                contentValues.put("IsUpdatedManually", activeSensorMeasurementDetail.isIsUpdatedManually());
                contentValues.put("DeviceId", activeSensorMeasurementDetail.getDeviceId());
                contentValues.put("CreatedDate", activeSensorMeasurementDetail.getCreatedDate());
                // A freshly inserted row always starts at revision 0.
                contentValues.put("Revision", 0);

                contentValues.put("GlobalTime", activeSensorMeasurementDetail.getGlobalTime());
                contentValues.put("Source", activeSensorMeasurementDetail.getSource());

                // insert returns the new rowid, or -1 on failure. Either result is kept as the
                // method's result.
                returnMeasurmentId = (int) db.insert("ASMeasurementDetails", null, contentValues);

                // Only a real rowid is queued for sync. A failed insert (-1) leaves no queue
                // entry.
                if (returnMeasurmentId > 0) {
                    insertASMeasurementDetailHistory(returnMeasurmentId);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "insertASMeasurementDetailList : " + e);
            log.error(TAG + ":insertASMeasurementDetailList", e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        // With several inserts, earlier ids are not returned.
        return returnMeasurmentId;
    }



    // Get AS Measurement by AS Measurement Id
    public ASMeasurement selectASMeasurementByMeasurementId(int asMeasurementId) {
        ASMeasurement activeSensorMeasurement = new ASMeasurement();
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            String query = String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "Select * From ASMeasurements where ASMeasurementID = %d", asMeasurementId);

            Cursor cursor = db.rawQuery(query, null); // Execute the query
            // Only the first matching row is read.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                activeSensorMeasurement.setASMeasurementId(cursor.getInt(cursor.getColumnIndex("ASMeasurementID")));
                activeSensorMeasurement.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                activeSensorMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));
                activeSensorMeasurement.setDailyCalConsumption(cursor.getInt(cursor.getColumnIndex("DailyCalConsumption")));
                activeSensorMeasurement.setFatBurntGram(cursor.getInt(cursor.getColumnIndex("FatBurntGram")));
                activeSensorMeasurement.setFatBurntOunce(cursor.getInt(cursor.getColumnIndex("FatBurntOunce")));
                activeSensorMeasurement.setSmileLevel(cursor.getInt(cursor.getColumnIndex("SmileLevel")));
                activeSensorMeasurement.setTotalDuration(cursor.getInt(cursor.getColumnIndex("TotalDuration")));
                activeSensorMeasurement.setTotalNormalDuration(cursor.getInt(cursor.getColumnIndex("TotalNormalDuration")));
                activeSensorMeasurement.setTotalIntensiveDuration(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDuration")));
                activeSensorMeasurement.setTotalSteps(cursor.getInt(cursor.getColumnIndex("TotalSteps")));
                activeSensorMeasurement.setTotalStepsWalked(cursor.getInt(cursor.getColumnIndex("TotalStepsWalked")));
                activeSensorMeasurement.setTotalStepsRun(cursor.getInt(cursor.getColumnIndex("TotalStepsRun")));
                activeSensorMeasurement.setTotalDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalDistanceKm")));
                activeSensorMeasurement.setTotalNormalDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceKm")));
                activeSensorMeasurement.setTotalIntensiveDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceKm")));
                activeSensorMeasurement.setTotalDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalDistanceMiles")));
                activeSensorMeasurement.setTotalNormalDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceMiles")));
                activeSensorMeasurement.setTotalIntensiveDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceMiles")));
                activeSensorMeasurement.setStrideWalkCm(cursor.getInt(cursor.getColumnIndex("StrideWalkCm")));
                activeSensorMeasurement.setStrideRunCm(cursor.getInt(cursor.getColumnIndex("StrideRunCm")));
                activeSensorMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));
                activeSensorMeasurement.setBMR(cursor.getInt(cursor.getColumnIndex("BMR")));
                activeSensorMeasurement.setGoal(cursor.getInt(cursor.getColumnIndex("Goal")));
                activeSensorMeasurement.setGoalUnit(cursor.getInt(cursor.getColumnIndex("GoalUnit")));
                activeSensorMeasurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));

                // Nullable text columns are copied only when present, so the object's own defaults
                // stay in place for NULL.
                if (cursor.getString(cursor.getColumnIndex("CreatedDate")) != null) {
                    activeSensorMeasurement.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
                }
                if (cursor.getString(cursor.getColumnIndex("UpdatedDate")) != null) {
                    activeSensorMeasurement.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
                }

                activeSensorMeasurement.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));

                if (cursor.getString(cursor.getColumnIndex("DeletedDate")) != null) {
                    activeSensorMeasurement.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
                }

                // Any stored value other than 1, including NULL, reads as false.
                activeSensorMeasurement.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1); // Convert 0/1 to boolean

                if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null) {
                    activeSensorMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                }

                activeSensorMeasurement.setSource(cursor.getString(cursor.getColumnIndex("Source")));

                if (cursor.getString(cursor.getColumnIndex("UpdatedSource")) != null) {
                    activeSensorMeasurement.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
                }

                activeSensorMeasurement.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex("IsPartiallyTransferData")) == 1);
            }
            // If rawQuery threw, this line is skipped and the catch logs the error. The finally
            // block still closes the database.
            cursor.close(); // Clean up the cursor
        } catch (Exception e) {
            Log.e(TAG, "selectASMeasurementByMeasurementId : " + e);
            log.error(TAG + ":selectASMeasurementByMeasurementId", e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return activeSensorMeasurement; // Return the activeSensorMeasurement
    }


    // Get AS Measurements using between two dates with time part ignored
    public ArrayList<ASMeasurementDetail> selectASMeasurementDetailsByUserId(int userId, String strTabStartDate, String strTabEndDate) {
        ArrayList<ASMeasurementDetail> tempList = new ArrayList<>();
        try {

            // Start Date
            Date tabStartDate;
            tabStartDate = Constants.getDateStringToDateFormationParse(strTabStartDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);

            Calendar calendarTabStartDt = Calendar.getInstance();
            calendarTabStartDt.setTime(tabStartDate);
            // These Calendar adjustments do not feed the query. The SQL date() calls below drop
            // the time part instead.
            calendarTabStartDt.set(Calendar.HOUR_OF_DAY, 0);
            calendarTabStartDt.set(Calendar.MINUTE, 0);
            calendarTabStartDt.set(Calendar.SECOND, 0);
            String tabstartDate1 = Constants.getDateFormatting(tabStartDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);

            // End Date
            Date tabEndDate;
            tabEndDate = Constants.getDateStringToDateFormationParse(strTabEndDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
            Calendar calendarTabEndDt = Calendar.getInstance();
            calendarTabEndDt.setTime(tabEndDate);
            calendarTabEndDt.set(Calendar.HOUR_OF_DAY, 0);
            calendarTabEndDt.set(Calendar.MINUTE, 0);
            calendarTabEndDt.set(Calendar.SECOND, 0);
            String tabEndDate1 = Constants.getDateFormatting(tabEndDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);

            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // The inner join keeps only details whose parent ASMeasurements row exists.
            // Soft-deleted rows in either table are left out, with NULL IsDeleted counted as not
            // deleted. The parent's Source is returned under the alias ASMeasurementSource.
            String query = "Select ASD.*, ASM.Source as ASMeasurementSource From ASMeasurementDetails ASD, ASMeasurements ASM " +
                    "where ASD.ASMeasurementID = ASM.ASMeasurementID And ASD.UserId =" + userId +
                    " And date(ASD.MeasurementDate) >= date('" + tabstartDate1 + "') And date(ASD.MeasurementDate) <= date('" + tabEndDate1 + "')" +
                    " And ifNull(ASM.IsDeleted, 0) = 0 And ifNull(ASD.IsDeleted, 0) = 0 Order By ASD.MeasurementDate, ASD.MeasurementTime";

            Cursor cursor = db.rawQuery(query, null); // Execute the query
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ASMeasurementDetail activeSensorMeasurementDetail = new ASMeasurementDetail();
                    activeSensorMeasurementDetail.setASMeasurementDetailId(cursor.getInt(cursor.getColumnIndex("ASMeasurementDetailId")));
                    activeSensorMeasurementDetail.setASMeasurementId(cursor.getInt(cursor.getColumnIndex("ASMeasurementID")));
                    activeSensorMeasurementDetail.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                    activeSensorMeasurementDetail.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));

                    if (cursor.getString(cursor.getColumnIndex("MeasurementTime")) != null) {
                        activeSensorMeasurementDetail.setMeasurementTime(cursor.getString(cursor.getColumnIndex("MeasurementTime")));
                    }

                    activeSensorMeasurementDetail.setNormalDuration(cursor.getInt(cursor.getColumnIndex("NormalDuration")));
                    activeSensorMeasurementDetail.setIntensiveDuration(cursor.getInt(cursor.getColumnIndex("IntensiveDuration")));
                    activeSensorMeasurementDetail.setStepWalked(cursor.getInt(cursor.getColumnIndex("StepWalked")));
                    activeSensorMeasurementDetail.setStepRun(cursor.getInt(cursor.getColumnIndex("StepRun")));
                    activeSensorMeasurementDetail.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));
                    activeSensorMeasurementDetail.setComment(cursor.getString(cursor.getColumnIndex("Comment")));
                    activeSensorMeasurementDetail.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex("IncludeInGraph")) == 1);
                    activeSensorMeasurementDetail.setIsAddedManually(cursor.getInt(cursor.getColumnIndex("IsAddedManually")) == 1);
                    activeSensorMeasurementDetail.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex("IsUpdatedManually")) == 1);

                    if (cursor.getString(cursor.getColumnIndex("CreatedDate")) != null) {
                        activeSensorMeasurementDetail.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
                    }
                    if (cursor.getString(cursor.getColumnIndex("UpdatedDate")) != null) {
                        activeSensorMeasurementDetail.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
                    }

                    activeSensorMeasurementDetail.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));

                    if (cursor.getString(cursor.getColumnIndex("DeletedDate")) != null) {
                        activeSensorMeasurementDetail.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
                    }

                    activeSensorMeasurementDetail.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1); // Convert 0/1 to boolean

                    if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null) {
                        activeSensorMeasurementDetail.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                    }

                    activeSensorMeasurementDetail.setSource(cursor.getString(cursor.getColumnIndex("Source")));

                    if (cursor.getString(cursor.getColumnIndex("UpdatedSource")) != null) {
                        activeSensorMeasurementDetail.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
                    }

                    activeSensorMeasurementDetail.setASMeasurementSource(cursor.getString(cursor.getColumnIndex("ASMeasurementSource")));

                    tempList.add(activeSensorMeasurementDetail);
                }
            }
            cursor.close(); // Clean up the cursor
        } catch (Exception e) {
            Log.e(TAG, "selectASMeasurementDetailsByUserId : " + e);
            log.error(TAG + ":selectASMeasurementDetailsByUserId", e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return tempList; // Return the tempList
    }

    /**
     * Queues a JSON snapshot of one ASMeasurements row for synchronization. Nothing is queued for
     * a guest unless IS_CLOUD is set. Always returns 0.
     */
    public int insertASMeasurementHistory(int asMeasurementId) {
        int returnValue = 0;
        // The same gate appears in insertASMeasurementDetailHistory. Keep the two in step.
        if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cursor = db.rawQuery("Select * From ASMeasurements where ASMeasurementID =" + asMeasurementId, null);
            String recordData = CommonDataHelper.getJSONString(context,cursor);
            ContentValues contentValues = new ContentValues();
            contentValues.put("UserId", Constants.USER_ID);
            contentValues.put("TableName", "ASMeasurements");
            contentValues.put("RecordData", recordData);
            db.insert("SynchronizationQueue", null, contentValues);
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        return returnValue;
    }

    /**
     * Queues a JSON snapshot of one detail row, extended with its parent's Source, for
     * synchronization. It shares the gate of insertASMeasurementHistory and always returns 0.
     */
    public int insertASMeasurementDetailHistory(int asMeasurementDetailId) {
        int returnValue = 0;
        if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cursor = db.rawQuery("Select * From ASMeasurementDetails where ASMeasurementDetailID =" + asMeasurementDetailId, null);
            // The row must exist. The parent id is read from it before the JSON is built.
            cursor.moveToFirst();
            int measurementId = cursor.getInt(cursor.getColumnIndex("ASMeasurementID"));
            // This call opens and closes the database itself while this method still holds its own
            // open.
            ASMeasurement activeSensorMeasurement = selectASMeasurementByMeasurementId(measurementId);
            String recordData = CommonDataHelper.getJSONString(context,cursor);
            // The last character of the JSON, its closing brace, is cut off so one more key can be
            // appended. For example, {"A":1} becomes {"A":1, and then
            // {"A":1,\"ASMeasurementSource\":\"X\"} with a parent source of X.
            String recordDataNew = recordData.substring(0, recordData.length() - 1);
            recordData = recordDataNew + ",";
            // The appended key and value are written with backslash-escaped quotes. The source
            // text is inserted unescaped.
            recordDataNew = recordData + "\\\"ASMeasurementSource\\\":\\\"" + activeSensorMeasurement.getSource() + "\\\"}";
            ContentValues contentValues = new ContentValues();
            contentValues.put("UserId", Constants.USER_ID);
            contentValues.put("TableName", "ASMeasurementDetails");
            contentValues.put("RecordData", recordDataNew);
            db.insert("SynchronizationQueue", null, contentValues);
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        return returnValue;
    }

    /**
     * Counts live detail rows with exactly the same user, date and time. The comparison is on the
     * strings, so the same moment written in a different format is not seen as a duplicate.
     * Returns 0 on error.
     */
    public int checkForDuplicateASMeasurementDetailByUserId(int userId, String measurementDate, String measurementTime) {
        int recCount = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            // Rows with NULL IsDeleted count as live.
            String selection = "UserId=? AND MeasurementDate=? AND MeasurementTime = ? AND ifnull(IsDeleted,0) = 0";
            String[] selectionArgs = {String.valueOf(userId), measurementDate, measurementTime};
            String[] fields = {"count(*)"};
            Cursor cursor = db.query("ASMeasurementDetails", fields, selection, selectionArgs, null, null, null);
            // count(*) always yields one row, so this only guards against a null cursor.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                recCount = cursor.getInt(cursor.getColumnIndex(fields[0]));
            }
            cursor.close();

        } catch (Exception e) {
            Log.e(TAG,"checkForDuplicateASMeasurementDetailByUserId() - " + e);
            log.error("checkForDuplicateASMeasurementDetailByUserId() - " + e);
        } finally {

            // Closes only while the handle is still open.
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return recCount;
    }

    // Check for duplicate MeasurementDate
    public int checkForDuplicateASMeasurementByUserId(int userId, String measurementDate) {
        int recCount = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String[] selectionArgs = {String.valueOf(userId), measurementDate};
            String selection = "UserId=? AND MeasurementDate=? AND ifnull(IsDeleted,0) = 0";
            String[] tableColumns = {"count(*)"};
            Cursor cursor = db.query("ASMeasurements", tableColumns, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                recCount = cursor.getInt(cursor.getColumnIndex(tableColumns[0]));
            }
            cursor.close();

        } catch (Exception e) {
            Log.e(TAG,"checkForDuplicateASMeasurementByUserId() - " + e);
            log.error("checkForDuplicateASMeasurementByUserId() - " + e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return recCount;
    }



}
