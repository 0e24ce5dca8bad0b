package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitySensorDataHelper {

    private static final String TAG = ActivitySensorDataHelper.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger(ActivitySensorDataHelper.class);

    private Context context;


    /**
     * Rebuilds the weekly rows of ASWeeklyAverages for one user in a single INSERT ... SELECT, one
     * row per week. Existing rows are not removed here, so callers clear the user's weekly rows
     * first (reCalculateAverages does this) or the weeks appear twice.
     */
    public void insertASWeeklyAverageOfUser(int userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        StringBuilder str = new StringBuilder();
        // The week layout depends on Constants.FIRST_DAY_OF_WEEK. 0 gives Sunday to Saturday
        // weeks; any other value gives Monday to Sunday weeks. The two queries differ only in the
        // weekday modifier.
        if (Constants.FIRST_DAY_OF_WEEK == 0) {

            str.append("Insert into ASWeeklyAverages");
            str.append("(UserId, WeekStartDate, WeekEndDate, NormalDuration, IntensiveDuration, StepsWalked, StepsRun, NormalDistanceKm, IntensiveDistanceKm, ");
            str.append("NormalDistanceMiles, IntensiveDistanceMiles, CalConsumption) ");

            str.append("Select ");
            str.append("ASD.UserId, ");

            // 'weekday 6' moves the date forward to the next Saturday, or keeps it if it already
            // is one. Going back 6 days gives that week's Sunday. A Wednesday therefore maps to
            // the Sunday three days before and the Saturday three days after.
            str.append("date(ASD.MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, "); //sunday
            str.append("date(ASD.MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, "); //saturday

            // Each value is a per-day average: the sum over the week divided by the number of
            // distinct measurement dates that had data, not by 7. With integer columns SQLite
            // divides as integers. For example, 10000 steps over 3 days gives 3333.
            str.append("SUM(ASD.NormalDuration) / Count(Distinct ASD.MeasurementDate) AS NormalDuration, ");

            str.append("SUM(ASD.IntensiveDuration) / Count(Distinct ASD.MeasurementDate) AS IntensiveDuration, ");

            str.append("SUM(ASD.StepWalked) / Count(Distinct ASD.MeasurementDate) AS StepsWalked, ");
            str.append("SUM(ASD.StepRun) / Count(Distinct ASD.MeasurementDate) AS StepsRun, ");

            // Stride is in centimetres, and 100000 cm make 1 km. For example, 10000 steps at a 70
            // cm stride give 7 km. The miles columns repeat the same value times the km-to-mile
            // factor, so 7 km becomes about 4.35 miles.
            str.append("(SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) / Count(Distinct ASD.MeasurementDate) AS NormalDistanceKm, ");
            str.append("(SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) / Count(Distinct ASD.MeasurementDate) AS IntensiveDistanceKm, ");
            str.append("(SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) / Count(Distinct ASD.MeasurementDate) * 0.621371192 AS NormalDistanceMiles, ");
            str.append("(SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) / Count(Distinct ASD.MeasurementDate) * 0.621371192 AS IntensiveDistanceMiles, ");
            str.append("avg(ASM.DailyCalConsumption) AS CalConsumption ");

            str.append("from ASMeasurementDetails ASD, ASMeasurements ASM ");
            str.append("Where ");
            str.append("ASD.UserId = ? ");
            // ifnull treats a NULL flag as 0. Rows with NULL IsDeleted still count, and rows with
            // NULL IncludeInGraph are left out.
            str.append("And ifnull(ASM.IsDeleted,0) = 0 ");
            str.append("And ifnull(ASD.IsDeleted,0) = 0  ");
            str.append("And ifnull(ASD.IncludeInGraph,0) = 1 ");
            str.append("And ASD.ASMeasurementID = ASM.ASMeasurementID ");
            // The grouping must use the same expression as WeekStartDate so each week yields
            // exactly one row. Order by 2,4 refers to the select-list positions WeekStartDate and
            // NormalDuration.
            str.append("Group By date(ASD.MeasurementDate, 'start of day', 'weekday 6', '-6 days') Order by 2,4");

        } else {
            str.append("Insert into ASWeeklyAverages");
            str.append("(UserId, WeekStartDate, WeekEndDate, NormalDuration, IntensiveDuration, StepsWalked, StepsRun, NormalDistanceKm, IntensiveDistanceKm, ");
            str.append("NormalDistanceMiles, IntensiveDistanceMiles, CalConsumption) ");

            str.append("Select ");
            str.append("ASD.UserId, ");

            // 'weekday 0' moves forward to the next Sunday, or keeps the date if it is one. Going
            // back 6 days gives the Monday that starts the week.
            str.append("date(ASD.MeasurementDate, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, "); //monday
            str.append("date(ASD.MeasurementDate, 'start of day', 'weekday 0') AS WeekEndDate, "); //sunday

            str.append("SUM(ASD.NormalDuration) / Count(Distinct ASD.MeasurementDate) AS NormalDuration, ");

            str.append("SUM(ASD.IntensiveDuration) / Count(Distinct ASD.MeasurementDate) AS IntensiveDuration, ");

            str.append("SUM(ASD.StepWalked) / Count(Distinct ASD.MeasurementDate) AS StepsWalked, ");
            str.append("SUM(ASD.StepRun) / Count(Distinct ASD.MeasurementDate) AS StepsRun, ");

            str.append("(SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) / Count(Distinct ASD.MeasurementDate) AS NormalDistanceKm, ");
            str.append("(SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) / Count(Distinct ASD.MeasurementDate) AS IntensiveDistanceKm, ");
            str.append("(SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) / Count(Distinct ASD.MeasurementDate) * 0.621371192 AS NormalDistanceMiles, ");
            str.append("(SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) / Count(Distinct ASD.MeasurementDate) * 0.621371192 AS IntensiveDistanceMiles, ");
            str.append("avg(ASM.DailyCalConsumption) AS CalConsumption ");

            str.append("from ASMeasurementDetails ASD, ASMeasurements ASM ");
            str.append("Where ");
            str.append("ASD.UserId = ? ");
            str.append("And ifnull(ASM.IsDeleted,0) = 0 ");
            str.append("And ifnull(ASD.IsDeleted,0) = 0  ");
            str.append("And ifnull(ASD.IncludeInGraph,0) = 1 ");
            str.append("And ASD.ASMeasurementID = ASM.ASMeasurementID ");
            // Grouped on the Monday start date so each Monday to Sunday week yields one row.
            str.append("Group By date(ASD.MeasurementDate, 'start of day', 'weekday 0', '-6 days') Order by 2,4");

        }
        SQLiteStatement insertStmt = db.compileStatement(str.toString());
        insertStmt.bindLong(1, userId);
        // A single execution inserts every grouped row for the user.
        insertStmt.executeInsert();
        insertStmt.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds monthly averages for one user. The averaging and distance rules match the weekly
     * query, with Year and Month stored as separate text parts of MeasurementDate.
     */
    private void insertASMonthlyAverageOfUser(int userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        StringBuilder str = new StringBuilder();
        str.append("Insert into ASMonthlyAverages");
        str.append("(UserId, Year, Month, NormalDuration, IntensiveDuration, StepsWalked, StepsRun, NormalDistanceKm, IntensiveDistanceKm, ");
        str.append("NormalDistanceMiles, IntensiveDistanceMiles, CalConsumption) ");

        str.append("Select ");
        str.append("ASD.UserId, ");

        str.append("strfTime('%Y', ASD.MeasurementDate) AS Year, ");
        str.append("strfTime('%m', ASD.MeasurementDate) AS Month, ");

        str.append("SUM(ASD.NormalDuration) / Count(Distinct ASD.MeasurementDate) AS NormalDuration, ");

        str.append("SUM(ASD.IntensiveDuration) / Count(Distinct ASD.MeasurementDate) AS IntensiveDuration, ");

        str.append("SUM(ASD.StepWalked) / Count(Distinct ASD.MeasurementDate) AS StepsWalked, ");
        str.append("SUM(ASD.StepRun) / Count(Distinct ASD.MeasurementDate) AS StepsRun, ");

        str.append("(SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) / Count(Distinct ASD.MeasurementDate) AS NormalDistanceKm, ");
        str.append("(SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) / Count(Distinct ASD.MeasurementDate) AS IntensiveDistanceKm, ");
        str.append("(SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) / Count(Distinct ASD.MeasurementDate) * 0.621371192 AS NormalDistanceMiles, ");
        str.append("(SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) / Count(Distinct ASD.MeasurementDate) * 0.621371192 AS IntensiveDistanceMiles, ");
        str.append("avg(ASM.DailyCalConsumption) AS CalConsumption ");

        str.append("from ASMeasurementDetails ASD, ASMeasurements ASM ");
        str.append("Where ");
        str.append("ASD.UserId = ? ");
        str.append("And ifnull(ASM.IsDeleted,0) = 0 ");
        str.append("And ifnull(ASD.IsDeleted,0) = 0  ");
        str.append("And ifnull(ASD.IncludeInGraph,0) = 1 ");
        str.append("And ASD.ASMeasurementID = ASM.ASMeasurementID ");
        // Grouping on '%Y-%m' keeps the same month of different years apart.
        str.append("Group By strfTime('%Y-%m', ASD.MeasurementDate) Order by 2, 3, 4");

        SQLiteStatement insertStmt = db.compileStatement(str.toString());
        insertStmt.bindLong(1, userId);
        insertStmt.executeInsert();
        insertStmt.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds yearly averages for one user, one row per calendar year of MeasurementDate.
     */
    private void insertASYearlyAverageOfUser(int userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        StringBuilder str = new StringBuilder();
        str.append("Insert into ASYearlyAverages");
        str.append("(UserId, Year, NormalDuration, IntensiveDuration, StepsWalked, StepsRun, NormalDistanceKm, IntensiveDistanceKm, ");
        str.append("NormalDistanceMiles, IntensiveDistanceMiles, CalConsumption) ");

        str.append("Select ");
        str.append("ASD.UserId, ");

        str.append("strfTime('%Y', ASD.MeasurementDate) AS Year, ");

        str.append("SUM(ASD.NormalDuration) / Count(Distinct ASD.MeasurementDate) AS NormalDuration, ");

        str.append("SUM(ASD.IntensiveDuration) / Count(Distinct ASD.MeasurementDate) AS IntensiveDuration, ");

        str.append("SUM(ASD.StepWalked) / Count(Distinct ASD.MeasurementDate) AS StepsWalked, ");
        str.append("SUM(ASD.StepRun) / Count(Distinct ASD.MeasurementDate) AS StepsRun, ");

        str.append("(SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) / Count(Distinct ASD.MeasurementDate) AS NormalDistanceKm, ");
        str.append("(SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) / Count(Distinct ASD.MeasurementDate) AS IntensiveDistanceKm, ");
        str.append("(SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) / Count(Distinct ASD.MeasurementDate) * 0.621371192 AS NormalDistanceMiles, ");
        str.append("(SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) / Count(Distinct ASD.MeasurementDate) * 0.621371192 AS IntensiveDistanceMiles, ");
        str.append("avg(ASM.DailyCalConsumption) AS CalConsumption ");

        str.append("from ASMeasurementDetails ASD, ASMeasurements ASM ");
        str.append("Where ");
        str.append("ASD.UserId = ? ");
        str.append("And ifnull(ASM.IsDeleted,0) = 0 ");
        str.append("And ifnull(ASD.IsDeleted,0) = 0  ");
        str.append("And ifnull(ASD.IncludeInGraph,0) = 1 ");
        str.append("And ASD.ASMeasurementID = ASM.ASMeasurementID ");
        str.append("Group By strfTime('%Y', ASD.MeasurementDate) Order by 2, 3");

        SQLiteStatement insertStmt = db.compileStatement(str.toString());
        insertStmt.bindLong(1, userId);
        insertStmt.executeInsert();
        insertStmt.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * All four deletes run before any insert so that the rebuilt rows never sit next to stale
     * ones. Each step opens and closes the database on its own, so the sequence is not one
     * transaction.
     */
    public void reCalculateAverages(int userId) {
        deleteASDailyAverageOfUser(userId);
        deleteASWeeklyAverageOfUser(userId);
        deleteASMonthlyAverageOfUser(userId);
        deleteASYearlyAverageOfUser(userId);

        insertASDailyAverageOfUser(userId);
        insertASWeeklyAverageOfUser(userId);
        insertASMonthlyAverageOfUser(userId);
        insertASYearlyAverageOfUser(userId);
    }

    /**
     * Same delete-then-insert order, limited to the given date range.
     */
    public void reCalculateAverages(int userId, String dateFrom, String dateTo) {
        deleteASDailyAverageOfUser(userId, dateFrom, dateTo);
        deleteASWeeklyAverageOfUser(userId, dateFrom, dateTo);
        deleteASMonthlyAverageOfUser(userId, dateFrom, dateTo);
        deleteASYearlyAverageOfUser(userId, dateFrom, dateTo);

        insertASDailyAverageOfUser(userId, dateFrom, dateTo);
        insertASWeeklyAverageOfUser(userId, dateFrom, dateTo);
        insertASMonthlyAverageOfUser(userId, dateFrom, dateTo);
        insertASYearlyAverageOfUser(userId, dateFrom, dateTo);
    }


/**
 * Returns the non-deleted medications linked to one measurement detail. The list is empty, never
 * null, when none match.
 */
public ArrayList<Medication> getMedicationName(int asMeasurementDetailID) {
    ArrayList<Medication> lstMedication = new ArrayList<Medication>();
    SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
    Cursor localCursor = db.rawQuery("Select m.MedicationId, m.MedicationName From MeasurementMedicationRef mref,Medication m where m.IsDeleted=0 AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId and ASMeasurementDetailID=" + asMeasurementDetailID,
            null);
    if (localCursor.getCount() != 0) {
        localCursor.moveToFirst();
        while (!localCursor.isAfterLast()) {
            Medication medication = new Medication();
            medication.setMedicationId(localCursor.getInt(localCursor.getColumnIndex("MedicationId")));
            medication.setMedicationName(localCursor.getString(localCursor.getColumnIndex("MedicationName")));
            lstMedication.add(medication);
            localCursor.moveToNext();
        }
    }
    localCursor.close();
    DatabaseManager.getInstance().closeDatabase();
    return lstMedication;
}

/**
 * Returns the row id from insert cast to int, or 0 when an exception is thrown. Errors are logged,
 * not rethrown.
 */
public int insertMedicationRefRecord(com.obbetia.connect.healthmanager.core.json.Medication medication) {
    int localLong = 0;
    SQLiteDatabase localSQLiteDatabase = DatabaseManager.getInstance().openDatabase();
    try {
        ContentValues refRecord = new ContentValues();
        refRecord.put("UserId", medication.getUserId());
        refRecord.put("Dose", Double.valueOf(medication.getDose()));
        refRecord.put("DoseUnit", medication.getDoseUnit());
        refRecord.put("HowOftenTaken", medication.getHowOftenTaken());
        refRecord.put("CreatedDate", medication.getCreatedDate());
        refRecord.put("GlobalTime", medication.getGlobalTime());
        refRecord.put("Revision", Integer.valueOf(medication.getRevision()));
        refRecord.put("Source", medication.getSource());
        refRecord.put("ASMeasurementDetailID", Integer.valueOf(medication.getASMeasurementDetailID()));
        refRecord.put("MedicationId", Integer.valueOf(medication.getMedicationId()));
        localLong = (int) localSQLiteDatabase.insert("MeasurementMedicationRef", null, refRecord);

    } catch (Exception exception) {
        Log.e(TAG, "insertMedicationRefRecord() - " + exception);
        log.error("insertMedicationRefRecord() - " + exception);

    } finally {
        // The database is released only if it is still open, which keeps the open and close counts
        // paired in the normal path.
        if (localSQLiteDatabase != null && localSQLiteDatabase.isOpen())
            DatabaseManager.getInstance().closeDatabase();

    }
    return localLong;
}

/**
 * Queues one medication reference for sync. This runs only when IS_CLOUD is set or the user is not
 * a guest; otherwise nothing is read or written. The row is expected to exist, because moveToFirst
 * is not checked.
 */
public void manageMedicationRefHistory(int measurementMedicationId) {
    if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        StringBuilder jsonToInsert = new StringBuilder();
        int medicationId = 0;
        String selectQuery = "Select * from MeasurementMedicationRef"
                + " Where MeasurementMedicationId=" + measurementMedicationId;

        Cursor cursor = db.rawQuery(selectQuery, null);
        // The JSON is built from the whole row, with the key text MeasurementID renamed to
        // BPMeasurementId wherever it occurs.
        String json = CommonDataHelper.getJSONString(context, cursor).replaceAll("MeasurementID", "BPMeasurementId");
        cursor.moveToFirst();
        medicationId = cursor.getInt(cursor.getColumnIndex("MedicationId"));


        // The cursor is still read here for ASMeasurementDetailID, so it must be closed only after
        // this query string is built.
        selectQuery = "Select Source from ASMeasurementDetails"
                + " Where ASMeasurementDetailID=" + cursor.getInt(cursor.getColumnIndex("ASMeasurementDetailID"));

        cursor.close();
        cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();


        // drop the closing brace of the JSON object and append the source fields
        jsonToInsert.append(json.substring(0, json.length() - 1)).append(",");
        // The added pairs are written with backslash-escaped quotes, then the closing brace is
        // restored.
        jsonToInsert.append("\\\"ASMeasurementDetailsRecordSource\\\":")
                .append("\\\"")
                .append(cursor.getString(cursor.getColumnIndex("Source")))
                .append("\\\"")
                .append("}");

        selectQuery = "Select Source from Medication"
                + " Where MedicationId=" + medicationId;
        cursor.close();
        cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        // The trailing brace is swapped for a comma so that a second field can be appended to the
        // same object.
        jsonToInsert.replace(0, jsonToInsert.length(), jsonToInsert.substring(0, jsonToInsert.length() - 1) + ",");


        jsonToInsert.append("\\\"MedicationRecordSource\\\":")
                .append("\\\"")
                .append(cursor.getString(cursor.getColumnIndex("Source")))
                .append("\\\"")
                .append("}");

        ContentValues synchronizationRecord = new ContentValues();
        // The queue entry belongs to the signed-in user from Constants.USER_ID, not to the UserId
        // stored in the row.
        synchronizationRecord.put("UserId", Constants.USER_ID);
        synchronizationRecord.put("TableName", "MeasurementMedicationRef");
        synchronizationRecord.put("RecordData", jsonToInsert.toString());
        db.insert("SynchronizationQueue", null, synchronizationRecord);
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }
}

/**
 * Soft-deletes every reference of one measurement detail and, for cloud or non-guest users, queues
 * each changed row for sync.
 */
public void deleteMedicationRef(int asMeasurementDetailID) {
    SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

    Cursor cursor = db.query("MeasurementMedicationRef", new String[]{"MeasurementMedicationId", "Source"},
            "ASMeasurementDetailID=? AND IsDeleted=0",
            new String[]{String.valueOf(asMeasurementDetailID)},
            null, null, null);

    if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        // The Source of the first matching row is reused for all rows that get updated.
        String currentSourceOfInsertedRecord = cursor.getString(cursor.getColumnIndex("Source"));
        cursor.close();

        Date todaysDate = new Date();
        //updated date
        String todaysSQLiteDate = Constants.getDateFormatting(todaysDate,
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
        //globaltime
        String todaysDBTimeDate = Constants.getDateFormatting(todaysDate,
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);


        // The stored Source must contain "MMR". The new UpdatedSource keeps the text from "MMR"
        // onward and prefixes it with this app's type, version and device id. Without "MMR",
        // indexOf returns -1 and substring throws.
        String updatedSourceToInsert = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID
                + currentSourceOfInsertedRecord.substring(currentSourceOfInsertedRecord.indexOf("MMR"), currentSourceOfInsertedRecord.length());

        //mark the records as deleted
        ContentValues editLocationRecord = new ContentValues();
        editLocationRecord.put("IsDeleted", true);
        editLocationRecord.put("UpdatedDate", todaysSQLiteDate);
        editLocationRecord.put("GlobalTime", todaysDBTimeDate);
        editLocationRecord.put("UpdatedSource", updatedSourceToInsert);


        // This filter has no IsDeleted condition, so rows that were already deleted get the new
        // timestamps too.
        db.update("MeasurementMedicationRef",
                editLocationRecord,
                "ASMeasurementDetailID=" + asMeasurementDetailID, null);

        if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
            // The just-updated rows are found again by their exact UpdatedSource and GlobalTime
            // pair. Both values must stay identical to the ones written above.
            cursor = db.query("MeasurementMedicationRef", new String[]{"MeasurementMedicationId"},
                    "UpdatedSource=? AND IsDeleted=1 AND GlobalTime=?",
                    new String[]{updatedSourceToInsert, todaysDBTimeDate},
                    null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                StringBuilder jsonToInsert = new StringBuilder();
                int medicationId = 0;
                String selectQuery = "Select * from MeasurementMedicationRef"
                        + " Where MeasurementMedicationId=" + cursor.getInt(cursor.getColumnIndex("MeasurementMedicationId"));

                Cursor cursorBPJSON = db.rawQuery(selectQuery, null);

                // Each row is turned into JSON the same way as in manageMedicationRefHistory.
                String bpJSON = CommonDataHelper.getJSONString(context, cursorBPJSON).replaceAll("MeasurementID", "BPMeasurementId");
                cursorBPJSON.moveToFirst();
                medicationId = cursorBPJSON.getInt(cursorBPJSON.getColumnIndex("MedicationId"));


                selectQuery = "Select Source from ASMeasurementDetails"
                        + " Where ASMeasurementDetailId=" + cursorBPJSON.getInt(cursorBPJSON.getColumnIndex("ASMeasurementDetailID"));

                cursorBPJSON.close();
                cursorBPJSON = db.rawQuery(selectQuery, null);
                cursorBPJSON.moveToFirst();


                // drop the closing brace of the JSON object and append the source fields
                jsonToInsert.append(bpJSON.substring(0, bpJSON.length() - 1)).append(",");
                jsonToInsert.append("\\\"ASMeasurementDetailsRecordSource\\\":")
                        .append("\\\"")
                        .append(cursorBPJSON.getString(cursorBPJSON.getColumnIndex("Source")))
                        .append("\\\"")
                        .append("}");

                // Unlike manageMedicationRefHistory, only a non-deleted medication supplies its
                // Source here.
                selectQuery = "Select Source from Medication"
                        + " Where IsDeleted=0 AND MedicationId=" + medicationId;
                cursorBPJSON.close();
                cursorBPJSON = db.rawQuery(selectQuery, null);
                cursorBPJSON.moveToFirst();
                jsonToInsert.replace(0, jsonToInsert.length(), jsonToInsert.substring(0, jsonToInsert.length() - 1) + ",");


                jsonToInsert.append("\\\"MedicationRecordSource\\\":")
                        .append("\\\"")
                        .append(cursorBPJSON.getString(cursorBPJSON.getColumnIndex("Source")))
                        .append("\\\"")
                        .append("}");

                ContentValues synchronizationRecord = new ContentValues();
                synchronizationRecord.put("UserId", Constants.USER_ID);
                synchronizationRecord.put("TableName", "MeasurementMedicationRef");
                synchronizationRecord.put("RecordData", jsonToInsert.toString());
                db.insert("SynchronizationQueue", null, synchronizationRecord);
                cursor.moveToNext();
            }
        }

    }
    // When no rows matched, the first cursor is closed here. Otherwise this closes the last cursor
    // opened inside the branch.
    cursor.close();
    DatabaseManager.getInstance().closeDatabase();
}
}
