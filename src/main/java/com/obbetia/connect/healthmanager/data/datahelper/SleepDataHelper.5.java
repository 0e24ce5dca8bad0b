package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database access for sleep measurements, their weekly, monthly and yearly averages
 * and the medication references linked to sleep records.
 */
public class SleepDataHelper { 

    private final Logger log = LoggerFactory.getLogger(SleepDataHelper.class);

    private Context context;

    /**
     * Rebuilds the weekly averages of one user from SleepMaster. Each call appends rows and never
     * replaces any, so the user's old weekly rows must be deleted first, as reCalculateAverages
     * does. Errors are only logged.
     */
    public void insertSleepWeeklyAverageOfUser(int userID) {
        SQLiteStatement insertSleepWeeklyAverageStatement;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        
        try {
            // A value of 0 means weeks run Sunday to Saturday. 'weekday 6' moves a date forward to
            // the next Saturday, or keeps it if it is already Saturday, and '-6 days' then steps
            // back to that week's Sunday. A Wednesday therefore falls in the week from the Sunday
            // before it to the Saturday after it. The else branch does the same with 'weekday 0',
            // which gives Monday to Sunday weeks.
            if (Constants.FIRST_DAY_OF_WEEK == 0) // Sunday
                insertSleepWeeklyAverageStatement = database.compileStatement("Insert into SleepWeeklyAverages(UserId, WeekStartDate, WeekEndDate, TotalSleep, DeepSleep, LightSleep, Awake, GoalSleep) Select UserId, date(Date, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(Date, 'start of day', 'weekday 6') AS WeekEndDate,  avg(TotalSleep) AS TotalSleep, avg(DeepSleep) AS DeepSleep, avg(LightSleep) AS LightSleep, avg(Awake) AS Awake ,avg(GoalSleep) AS GoalSleep from SleepMaster where UserId = ?  and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By date(Date, 'start of day', 'weekday 6', '-6 days') Order by 2,4");
            else
                insertSleepWeeklyAverageStatement = database.compileStatement("Insert into SleepWeeklyAverages(UserId, WeekStartDate, WeekEndDate, TotalSleep, DeepSleep, LightSleep, Awake, GoalSleep)  Select UserId, date(Date, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, date(Date, 'start of day', 'weekday 0') AS WeekEndDate,  avg(TotalSleep) AS TotalSleep, avg(DeepSleep) AS DeepSleep, avg(LightSleep) AS LightSleep, avg(Awake) AS Awake, avg(GoalSleep) AS GoalSleep from SleepMaster where UserId = ?  and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By date(Date, 'start of day', 'weekday 0', '-6 days') Order by 2,4");
            // Only rows with IncludeInGraph = 1 that are not deleted are averaged. A null
            // IsDeleted counts as not deleted.
            insertSleepWeeklyAverageStatement.bindLong(1, userID);
            insertSleepWeeklyAverageStatement.executeInsert();
        } catch (Exception e) {
            log.error("insertSleepWeeklyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Adds one row per calendar month of the user's sleep data. The rows are appended, so the old
     * ones must be removed first.
     */
    public void insertSleepMonthlyAverageOfUser(int userID) {
        SQLiteStatement insertSleepMonthlyAverageStatement;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            // Grouping uses '%Y-%m', so the same month in different years stays separate.
            insertSleepMonthlyAverageStatement = database.compileStatement("Insert into SleepMonthlyAverages(UserId, Year, Month, TotalSleep, DeepSleep, LightSleep, Awake, GoalSleep)  Select UserId, strfTime('%Y', Date) AS Year, strfTime('%m', Date) AS Month, avg(TotalSleep) AS TotalSleep, avg(DeepSleep) AS DeepSleep, avg(LightSleep) AS LightSleep, avg(Awake) AS Awake, avg(GoalSleep) AS GoalSleep from SleepMaster where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y-%m', Date) Order by 2, 3, 4");
            insertSleepMonthlyAverageStatement.bindLong(1, userID);
            insertSleepMonthlyAverageStatement.executeInsert();
        } catch (Exception e) {
            log.error("insertSleepMonthlyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Adds one row per calendar year. Like the weekly and monthly versions, it appends and does
     * not replace.
     */
    public void insertSleepYearlyAverageOfUser(int userID) {
        SQLiteStatement insertSleepYearlyAverageStatement;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            insertSleepYearlyAverageStatement = database.compileStatement("Insert into SleepYearlyAverages(UserId, Year, TotalSleep, DeepSleep, LightSleep, Awake, GoalSleep) Select UserId, strfTime('%Y', Date) AS Year, avg(TotalSleep) AS TotalSleep, avg(DeepSleep) AS DeepSleep, avg(LightSleep) AS LightSleep, avg(Awake) AS Awake, avg(GoalSleep) AS GoalSleep from SleepMaster where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y', Date) Order by 2, 3");
            insertSleepYearlyAverageStatement.bindLong(1, userID);
            insertSleepYearlyAverageStatement.executeInsert();
        } catch (Exception e) {
            log.error("insertSleepYearlyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * The deletes must run before the inserts, because the inserts only append. Reversing the
     * order or skipping a delete leaves duplicate average rows.
     */
    public void reCalculateAverages(int userId) {

        deleteSleepWeeklyAverageOfUser(userId);
        deleteSleepMonthlyAverageOfUser(userId);
        deleteSleepYearlyAverageOfUser(userId);

        insertSleepWeeklyAverageOfUser(userId);
        insertSleepMonthlyAverageOfUser(userId);
        insertSleepYearlyAverageOfUser(userId);
    }

    /**
     * Same order as the full rebuild: delete, then insert. Here each step gets the old and new
     * date of an edited record.
     */
    public void reCalculateAverages(int userId, String OldDate, String NewDate) {

        deleteSleepWeeklyAverageOfUser(userId, OldDate, NewDate);
        deleteSleepMonthlyAverageOfUser(userId, OldDate, NewDate);
        deleteSleepYearlyAverageOfUser(userId, OldDate, NewDate);

        insertSleepWeeklyAverageOfUser(userId, OldDate, NewDate);
        insertSleepMonthlyAverageOfUser(userId, OldDate, NewDate);
        insertSleepYearlyAverageOfUser(userId, OldDate, NewDate);
    }

    /**
     * Returns at most seven rows, ordered oldest to newest. The filter uses Constants.USER_ID, not
     * the userId argument. Rows where any of the three columns is null are excluded.
     */
    public ArrayList<GraphData> getSleepData(String userId) {
        ArrayList<GraphData> graphFilteredData = new ArrayList<GraphData>();

        int LastSevenMeasurementsUserId = Constants.USER_ID;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        String[] columns = {"Systolic", "Diastolic", "MeasurementTime"};
        String whereClause = "UserId=" + LastSevenMeasurementsUserId + " AND IsDeleted=0 "
                + "AND IncludeInGraph=1 " +
                "AND NOT(" + columns[0] + " IS NULL OR " + columns[1] + " IS NULL OR " + columns[2] + " IS NULL)";
        // Sorting descending with a limit of 7 picks the newest seven rows. The loop below then
        // reverses them.
        Cursor cursor = database.query("Measurements", columns, whereClause, null, null, null, columns[2] + " DESC", "7");

        if (cursor.getCount() > 0) {
            // walk from the oldest to the newest of the last seven rows
            cursor.moveToLast();
            // The loop stops once moveToPrevious passes the first row. If there are no rows, the
            // list stays empty.
            while (!cursor.isBeforeFirst()) {
                GraphData aGraphData = new GraphData();
                aGraphData.setSystolic(cursor.getDouble(cursor.getColumnIndex(columns[0])));
                aGraphData.setDiastolic(cursor.getDouble(cursor.getColumnIndex(columns[1])));
                aGraphData.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                graphFilteredData.add(aGraphData);
                cursor.moveToPrevious();
            }
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return graphFilteredData;
    }

    /**
     * Returns the StartTime of the matching setting, formatted as a time of day. If no row
     * matches, it returns "00:00:00". Only the first row is read.
     */
    public String getDayDurationTime(int DeviceClassDurationSettingId) {
        String time = "00:00:00";
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String tableName = "DeviceClassDurationSettings";
        String[] columns = {"Duration", "StartTime"};
        String selection = "DeviceClassDurationSettingId=" + DeviceClassDurationSettingId;
        Cursor cursor = database.query(tableName, columns, selection, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String startTime = cursor.getString(cursor.getColumnIndex(columns[1]));
            Date date = null;
            try {
                // If parsing fails, date stays null and is still passed to the formatter below.
                date = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash().parse(startTime);
            } catch (ParseException e) {
                log.error("getDayDurationTime() - ", e);
            }
            time = Constants.getDateFormatting(date,
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getTF_hhmmss(), false);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return time;
    }

    /**
     * Returns the highest SleepMasterId. If the query throws, the result is 0.
     */
    public int getSleepMeasurementMaxValue() {
        int maxValueOfId = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String query = "select max(SleepMasterId) from SleepMaster";
        try {
            Cursor cursor = database.rawQuery(query, null);
            if (cursor != null) {
                cursor.moveToFirst();
                maxValueOfId = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {

            log.error("SleepDataHelper -- getSleepMeasurementMaxValue --> " + e.getMessage());
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return maxValueOfId;
    }

    /**
     * Returns the highest SleepDetailId. If the query throws, the result is 0.
     */
    public int getSleepDetailMaxValue() {
        int maxValueOfId = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String query = "select max(SleepDetailId) from SleepDetails";
        try {
            Cursor cursor = database.rawQuery(query, null);
            if (cursor != null) {
                cursor.moveToFirst();
                maxValueOfId = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {

            log.error("SleepDataHelper -- getSleepDetailMaxValue --> " + e.getMessage());
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return maxValueOfId;
    }

    /**
     * Queues a JSON snapshot of one SleepMaster row for synchronization. Nothing is queued for a
     * guest who is not using the cloud.
     */
    public void manageHistory(int sleepMasterId) {
        if (!Constants.IS_CLOUD && Constants.IS_GUEST)
            return;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        String queryForSleepMeasurements = "Select * from SleepMaster Where SleepMasterId=" + sleepMasterId;
        Cursor cursor = database.rawQuery(queryForSleepMeasurements, null);
        // The whole row is serialized as it is now, so call this after the row has been written.
        String columns = CommonDataHelper.getJSONString(context, cursor);
        ContentValues contentValues = new ContentValues();
        contentValues.put("UserId", Constants.USER_ID);
        contentValues.put("TableName", "SleepMaster");
        contentValues.put("RecordData", columns);
        database.insert("SynchronizationQueue", null, contentValues);

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Reads the current user's sleep goal from ASSettings. If the user has no settings row, it
     * returns 0.
     */
    public int getGoalSleep() {
        int goalSleep = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String tableName = "ASSettings";
        String[] columns = {"GoalSleep"};
        String selection = "UserId=?";
        String[] selectionArgs = {String.valueOf(Constants.USER_ID)};
        Cursor cursor = database.query(tableName, columns, selection, selectionArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            goalSleep = cursor.getInt(cursor.getColumnIndex(columns[0]));
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return goalSleep;
    }

    /**
     * Stores a link between a medication and a sleep record. Returns the new row id cast to int.
     * The result is 0 if an exception was thrown, and -1 if SQLiteDatabase.insert reports a failed
     * insert.
     */
    public int insertMedicationRefRecord(com.obbetia.connect.healthmanager.core.json.Medication objMedicine) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        int insertedId = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("UserId",objMedicine.getUserId());
            values.put("Dose",objMedicine.getDose());
            values.put("DoseUnit",objMedicine.getDoseUnit());
            values.put("HowOftenTaken",objMedicine.getHowOftenTaken());
            values.put("CreatedDate",objMedicine.getCreatedDate());
            values.put("GlobalTime",objMedicine.getGlobalTime());
            values.put("Revision",objMedicine.getRevision());
            values.put("Source",objMedicine.getSource());
            values.put("SleepMasterId",objMedicine.getSleepMasterId());
            values.put("MedicationId",objMedicine.getMedicationId());
            insertedId = (int) database.insert("MeasurementMedicationRef",null,values);
        }catch (Exception ex){
            log.error("insertMedicationRefRecord() - "+ex);
        }finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return insertedId;
    }

    /**
     * Soft-deletes every active medication link of the sleep record with this id. It sets
     * IsDeleted, stamps the update time and source, and, except for local guests, queues each
     * affected row for synchronization.
     */
    public void deleteMedicationRef(int id) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String source = "";
        String tableName = "MeasurementMedicationRef";
        String[] columns = {"MeasurementMedicationId", "Source"};
        String selection = "SleepMasterId=? AND IsDeleted=0";
        String[] selectionArgs = {String.valueOf(id)};
        Cursor cursor = database.query(tableName, columns, selection, selectionArgs, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // The Source of the first matching row is used for every updated row.
            source = cursor.getString(cursor.getColumnIndex("Source"));
            cursor.close();
            ContentValues values = new ContentValues();
            Date currentDate = new Date();
            String dateTime = Constants.getDateFormatting(currentDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
            String globalTime = Constants.getDateFormatting(currentDate,com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),true);
            // Source must contain "MMR". Otherwise indexOf returns -1 and substring throws. The
            // new source is the app type and version, then the device id, then the old source from
            // "MMR" on.
            String source1 = (new StringBuilder(Constants.APP_TYPE_AND_VERSION)).append(Constants.APP_DEVICE_ID).append(source.substring(source.indexOf("MMR"), source.length())).toString();
            values.put("IsDeleted", Boolean.valueOf(true));
            values.put("UpdatedDate", dateTime);
            values.put("GlobalTime", globalTime);
            values.put("UpdatedSource", source1);
            // The where clause has no IsDeleted filter, so links that were already deleted are
            // stamped again as well.
            database.update("MeasurementMedicationRef", values, (new StringBuilder("SleepMasterId=")).append(id).toString(), null);
            if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
                tableName = "MeasurementMedicationRef";
                columns = (new String[]{"MeasurementMedicationId"});
                // UpdatedSource and GlobalTime together pick out the rows stamped by the update
                // above.
                selection = "UpdatedSource=? AND IsDeleted=1 AND GlobalTime=?";
                String[] selectionArgs1 = {source1, globalTime};
                cursor = database.query(tableName, columns, selection, selectionArgs1, null, null, null);
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    String queryForMedicationRef = (new StringBuilder("Select * from MeasurementMedicationRef Where MeasurementMedicationId=")).append(cursor.getInt(cursor.getColumnIndex("MeasurementMedicationId"))).toString();
                    Cursor medicationRefCursor = database.rawQuery(queryForMedicationRef, null);
                    // The snapshot uses the key BPMeasurementId in place of MeasurementID.
                    String recordData = CommonDataHelper.getJSONString(context,medicationRefCursor).replaceAll("MeasurementID","BPMeasurementId");
                    medicationRefCursor.moveToFirst();
                    int medicationId = medicationRefCursor.getInt(medicationRefCursor.getColumnIndex("MedicationId"));
                    String querySleep = (new StringBuilder("Select Source from SleepMaster Where SleepMasterId=")).append(medicationRefCursor.getInt(medicationRefCursor.getColumnIndex("SleepMasterId"))).toString();
                    medicationRefCursor.close();
                    Cursor sleepCursor = database.rawQuery(querySleep,null);
                    sleepCursor.moveToFirst();
                    // append the sources of the linked sleep record and medication to the JSON record
                    recordData = (recordData.substring(0, recordData.length() - 1)) + ",";
                    recordData = recordData + "\\\"SleepMasterRecordSource\\\":\\\"" + sleepCursor.getString(sleepCursor.getColumnIndex("Source")) + "\\\"}";
                    // The medication's Source is read only if the medication is not deleted. If no
                    // row matches, getString runs on an empty cursor.
                    String queryMedication = "Select Source from Medication Where IsDeleted=0 AND MedicationId="+medicationId;
                    sleepCursor.close();
                    Cursor medicationCursor = database.rawQuery(queryMedication,null);
                    medicationCursor.moveToFirst();
                    recordData = (recordData.substring(0, recordData.length() - 1)) + ",";
                    recordData = recordData + "\\\"MedicationRecordSource\\\":\\\"" + medicationCursor.getString(medicationCursor.getColumnIndex("Source")) + "\\\"}";
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("UserId", Constants.USER_ID);
                    contentValues.put("TableName", "MeasurementMedicationRef");
                    contentValues.put("RecordData", recordData);
                    database.insert("SynchronizationQueue", null, contentValues);
                }
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns the medications linked to one sleep record. Links or medications that are
     * soft-deleted are left out. If nothing matches, the list is empty.
     */
    public ArrayList<Medication> getMedicationName(int sleepMasterId) {
        ArrayList<Medication> medicationArrayList = new ArrayList<>();
        // Both tables are read with *, so columns that exist in both tables, such as Source,
        // resolve to one of them by getColumnIndex.
        String medicationQuery = "Select * From MeasurementMedicationRef mref,Medication m where m.IsDeleted=0 AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId and SleepMasterId=" + sleepMasterId;
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(medicationQuery, null);
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Medication medication = new Medication();
                    medication.setMedicationId(cursor.getInt(cursor.getColumnIndex("MedicationId")));
                    medication.setMedicationName(cursor.getString(cursor.getColumnIndex("MedicationName")));
                    medication.setDoseUnit(cursor.getString(cursor.getColumnIndex("DoseUnit")));
                    medication.setDoseValue(cursor.getDouble(cursor.getColumnIndex("Dose")));
                    medication.setStrength(cursor.getDouble(cursor.getColumnIndex("Strength")));
                    medication.setStrengthUnit(cursor.getString(cursor.getColumnIndex("StrengthUnit")));
                    medication.setHowTaken(cursor.getString(cursor.getColumnIndex("HowTaken")));
                    medication.setHowOftenTaken(cursor.getString(cursor.getColumnIndex("HowOftenTaken")));
                    medication.setReasonForTaking(cursor.getString(cursor.getColumnIndex("ReasonForTaking")));
                    medication.setNote(cursor.getString(cursor.getColumnIndex("Note")));
                    medication.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                    medicationArrayList.add(medication);
                    cursor.moveToNext();
                }
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return medicationArrayList;
    }
}
