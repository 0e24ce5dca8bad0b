package com.obbetia.connect.healthmanager.data.datahelper;

import android.database.Cursor;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SleepDataHelper {

    private static final String TAG;
    private final Logger log = LoggerFactory.getLogger(SleepDataHelper.class);


    public ArrayList<SleepMeasurements> SelectSleepMeasurementsByDate(String strSelectedDate, int UserId) {
        Date parsed = new Date();
        try {
            // Accepts a full date-time string, then keeps only its day part so the LIKE below
            // matches every row of that day by prefix.
            parsed = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(strSelectedDate);
            Log.e("parsedDate", "parsedDate : " + parsed.toString());
            strSelectedDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(parsed);
            Log.e("parsedDate", "parsedDate : " + strSelectedDate);
        } catch (ParseException e) {
            log.error(TAG + "SelectSleepMeasurementsByDate" + e);
        }
        // Each openDatabase is paired with the closeDatabase in the finally block below, so the
        // DatabaseManager count stays balanced even when the query throws.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Stays null if an exception is thrown before the list is created, so callers can get null
        // rather than an empty list.
        ArrayList<SleepMeasurements> sleepList = null;
        try {

            String[] columns = new String[]{
                    "SleepMasterId", "UserId", "Date",
                    "TotalSleep", "DeepSleep", "LightSleep",
                    "Awake", "GoalSleep", "Comment", "IncludeInGraph",
                    "IsAddedManually", "IsUpdatedManually", "DeviceId",
                    "CreatedDate", "UpdatedDate", "Revision", "DeletedDate",
                    "IsDeleted", "GlobalTime", "Source", "UpdatedSource"
            };
            //Sorted By Date Descending
            Cursor cursor = database.rawQuery("Select * From SleepMaster where UserId = " + UserId + " and Date LIKE ? and ifnull(IsDeleted,0) = 0 Order By date(Date) desc, SleepMasterId desc", new String[]{strSelectedDate + "%"});
            // An empty result gives an empty list, not null.
            sleepList = new ArrayList<SleepMeasurements>();
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // sqlite does not have a 'boolean' datatype, so we store them
                    // as integer and convert them as boolean while reading.
                    SleepMeasurements measurementsMaster = new SleepMeasurements();
                    measurementsMaster.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                    measurementsMaster.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
                    measurementsMaster.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                    measurementsMaster.setTotalSleep(cursor.getInt(cursor.getColumnIndex(columns[3])));
                    measurementsMaster.setDeepSleep(cursor.getInt(cursor.getColumnIndex(columns[4])));
                    measurementsMaster.setLightSleep(cursor.getInt(cursor.getColumnIndex(columns[5])));
                    measurementsMaster.setAwake(cursor.getInt(cursor.getColumnIndex(columns[6])));
                    measurementsMaster.setGoalSleep(cursor.getInt(cursor.getColumnIndex(columns[7])));
                    measurementsMaster.setComment(cursor.getString(cursor.getColumnIndex(columns[8])));
                    // Only a stored 1 reads as true; 0, NULL or any other value reads as false,
                    // because getInt returns 0 for NULL.
                    measurementsMaster.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[9])) == 1);
                    measurementsMaster.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[10])) == 1);
                    measurementsMaster.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(columns[11])) == 1);
                    measurementsMaster.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[12])));
                    // Optional text columns are set only when non-null, so a NULL column leaves
                    // the object's own default in place.
                    if (cursor.getString(cursor.getColumnIndex(columns[13])) != null) {
                        measurementsMaster.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[13])));
                    }
                    if (cursor.getString(cursor.getColumnIndex(columns[14])) != null) {
                        measurementsMaster.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[14])));
                    }
                    measurementsMaster.setRevision(cursor.getInt(cursor.getColumnIndex(columns[15])));
                    if (cursor.getString(cursor.getColumnIndex(columns[16])) != null) {
                        measurementsMaster.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[16])));
                    }
                    measurementsMaster.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[17])) == 1);

                    if (cursor.getString(cursor.getColumnIndex(columns[18])) != null) {
                        measurementsMaster.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[18])));
                    }
                    measurementsMaster.setSource(cursor.getString(cursor.getColumnIndex(columns[19])));

                    if (cursor.getString(cursor.getColumnIndex(columns[20])) != null) {
                        measurementsMaster.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columns[20])));
                    }
                    sleepList.add(measurementsMaster);
                }
            }
            cursor.close();
        } catch (Exception e) {
            log.error("selectSleepMeasurementsByUserId() - " + e);
        } finally {
            if (database != null && database.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }

        return sleepList;
    }


    /**
     * Get Sleep Measurement records for given date range
     */
    public ArrayList<SleepMeasurements> getSleepMeasurementData(String EndDate, String StartDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        ArrayList<SleepMeasurements> sleepList = null;
        try {

            // columns to read
            String[] columns = new String[]{
                    "SleepMasterId", "UserId", "Date",
                    "TotalSleep", "DeepSleep", "LightSleep",
                    "Awake", "GoalSleep", "Comment", "IncludeInGraph",
                    "IsAddedManually", "IsUpdatedManually", "DeviceId",
                    "CreatedDate", "UpdatedDate", "Revision", "DeletedDate",
                    "IsDeleted", "GlobalTime", "Source", "UpdatedSource"
            };
            // Rows are not filtered by user here, so the result spans every UserId in SleepMaster.
            // BETWEEN is inclusive on both ends.
            Cursor cursor = database.rawQuery("Select * From SleepMaster" +
                    " WHERE ifnull(IsDeleted,0) = 0 AND Date BETWEEN ? AND ?", new String[]{String.valueOf(StartDate), String.valueOf(EndDate)});

            // An empty result gives an empty list, not null.
            sleepList = new ArrayList<SleepMeasurements>();
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // sqlite does not have a 'boolean' datatype, so we store them
                    // as integer and convert them as boolean while reading.
                    SleepMeasurements measurementsMaster = new SleepMeasurements();
                    measurementsMaster.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                    measurementsMaster.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
                    measurementsMaster.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                    measurementsMaster.setTotalSleep(cursor.getInt(cursor.getColumnIndex(columns[3])));
                    measurementsMaster.setDeepSleep(cursor.getInt(cursor.getColumnIndex(columns[4])));
                    measurementsMaster.setLightSleep(cursor.getInt(cursor.getColumnIndex(columns[5])));
                    measurementsMaster.setAwake(cursor.getInt(cursor.getColumnIndex(columns[6])));
                    measurementsMaster.setGoalSleep(cursor.getInt(cursor.getColumnIndex(columns[7])));
                    measurementsMaster.setComment(cursor.getString(cursor.getColumnIndex(columns[8])));
                    measurementsMaster.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[9])) == 1);
                    measurementsMaster.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[10])) == 1);
                    measurementsMaster.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(columns[11])) == 1);
                    measurementsMaster.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[12])));
                    if (cursor.getString(cursor.getColumnIndex(columns[13])) != null) {
                        measurementsMaster.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[13])));
                    }
                    if (cursor.getString(cursor.getColumnIndex(columns[14])) != null) {
                        measurementsMaster.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[14])));
                    }
                    measurementsMaster.setRevision(cursor.getInt(cursor.getColumnIndex(columns[15])));
                    if (cursor.getString(cursor.getColumnIndex(columns[16])) != null) {
                        measurementsMaster.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[16])));
                    }
                    measurementsMaster.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[17])) == 1);

                    if (cursor.getString(cursor.getColumnIndex(columns[18])) != null) {
                        measurementsMaster.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[18])));
                    }
                    measurementsMaster.setSource(cursor.getString(cursor.getColumnIndex(columns[19])));

                    if (cursor.getString(cursor.getColumnIndex(columns[20])) != null) {
                        measurementsMaster.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columns[20])));
                    }
                    sleepList.add(measurementsMaster);
                }
            }
            cursor.close();
        } catch (Exception e) {
            log.error("selectSleepMeasurementsByUserId() - " + e);
        } finally {
            // Closes through the manager so its open count stays balanced with the openDatabase
            // call above.
            if (database != null && database.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }

        return sleepList;
    }

    /**
     * Get distinct sleep dates for Diary
     */
    public ArrayList<String> getSleepDatesForDiary(int UserId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Returns each stored Date value once. Values that differ only in their time part count as
        // separate entries.
        Cursor cursor = database.rawQuery("SELECT DISTINCT Date FROM SleepMaster where UserId = '" + UserId + "'" + " and ifnull(IsDeleted,0) = 0", null);
        ArrayList<String> dateList = new ArrayList<>();
        String date;
        // moveToFirst is false on an empty cursor, so no rows give an empty list.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                date = cursor.getString(0);
                dateList.add(date);
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return dateList;
    }

    /**
     * Returns medications linked to one sleep record through MeasurementMedicationRef. A row is
     * kept only when it is not deleted in either table.
     */
    public ArrayList<Medication> getMedicationData(int sleepMasterId) {
        ArrayList<Medication> medicationList = new ArrayList<Medication>();
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery("Select * From MeasurementMedicationRef mref,Medication m where m.IsDeleted=0 AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId and SleepMasterId=" + sleepMasterId, null);
        // No matching rows give an empty list.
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
                    medicationList.add(medication);
                    // Advancing here is what ends the loop through isAfterLast.
                    cursor.moveToNext();
                }
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return medicationList;
    }

    /**
     * Counts the non-deleted rows of the user in Constants.USER_ID whose Date falls in the
     * inclusive text range from start to end.
     */
    public static int getSleepCount(String strStartDate, String strEndDate) {
        String selectQuery = "SELECT  * FROM SleepMaster WHERE UserId = " + Constants.USER_ID + " and ifnull(IsDeleted,0) = 0 AND Date BETWEEN ? AND ?";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(strStartDate), String.valueOf(strEndDate)});
        // getCount walks the whole result, so this costs as much as reading every matching row.
        int cnt = cursor.getCount();
        cursor.close();
        return cnt;
    }

    public ArrayList<SleepMeasurements> selectSleepMeasurementsByUserIdDate(int UserId, String strStartDate, String strEndDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        ArrayList<SleepMeasurements> sleepList = null;
        try {

            // The placeholders are bound in order: user, range start, range end.
            String selection = "UserId=? AND ifnull(IsDeleted,0) = 0 AND Date BETWEEN ? AND ?";
            String[] args = new String[]{String.valueOf(Constants.USER_ID), String.valueOf(strStartDate), String.valueOf(strEndDate)};
            // columns to read
            String[] columns = new String[]{
                    "SleepMasterId", "UserId", "Date",
                    "TotalSleep", "DeepSleep", "LightSleep",
                    "Awake", "GoalSleep", "Comment", "IncludeInGraph",
                    "IsAddedManually", "IsUpdatedManually", "DeviceId",
                    "CreatedDate", "UpdatedDate", "Revision", "DeletedDate",
                    "IsDeleted", "GlobalTime", "Source", "UpdatedSource"
            };

            // Same ordering as the by-date query: newest day first, then highest SleepMasterId
            // first.
            Cursor cursor = database.query("SleepMaster", columns, selection, args, null, null, "date(Date) DESC, SleepMasterId DESC");
            // An empty result gives an empty list. The list stays null only if an exception is
            // thrown before this line.
            sleepList = new ArrayList<SleepMeasurements>();
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // sqlite does not have a 'boolean' datatype, so we store them
                    // as integer and convert them as boolean while reading.
                    SleepMeasurements measurementsMaster = new SleepMeasurements();
                    measurementsMaster.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                    measurementsMaster.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
                    measurementsMaster.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                    measurementsMaster.setTotalSleep(cursor.getInt(cursor.getColumnIndex(columns[3])));
                    measurementsMaster.setDeepSleep(cursor.getInt(cursor.getColumnIndex(columns[4])));
                    measurementsMaster.setLightSleep(cursor.getInt(cursor.getColumnIndex(columns[5])));
                    measurementsMaster.setAwake(cursor.getInt(cursor.getColumnIndex(columns[6])));
                    measurementsMaster.setGoalSleep(cursor.getInt(cursor.getColumnIndex(columns[7])));
                    measurementsMaster.setComment(cursor.getString(cursor.getColumnIndex(columns[8])));
                    // Only a stored 1 reads as true. NULL reads as 0 and so as false.
                    measurementsMaster.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[9])) == 1);
                    measurementsMaster.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[10])) == 1);
                    measurementsMaster.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(columns[11])) == 1);
                    measurementsMaster.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[12])));

                    // Optional text columns are copied only when non-null, keeping the object's
                    // own default otherwise.
                    if (cursor.getString(cursor.getColumnIndex(columns[13])) != null) {
                        measurementsMaster.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[13])));
                    }
                    if (cursor.getString(cursor.getColumnIndex(columns[14])) != null) {
                        measurementsMaster.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[14])));
                    }
                    measurementsMaster.setRevision(cursor.getInt(cursor.getColumnIndex(columns[15])));
                    if (cursor.getString(cursor.getColumnIndex(columns[16])) != null) {
                        measurementsMaster.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[16])));
                    }
                    measurementsMaster.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[17])) == 1);

                    if (cursor.getString(cursor.getColumnIndex(columns[18])) != null) {
                        measurementsMaster.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[18])));
                    }
                    measurementsMaster.setSource(cursor.getString(cursor.getColumnIndex(columns[19])));

                    if (cursor.getString(cursor.getColumnIndex(columns[20])) != null) {
                        measurementsMaster.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columns[20])));
                    }
                    sleepList.add(measurementsMaster);
                }
            }
            cursor.close();
        } catch (Exception e) {
            log.error("selectSleepMeasurementsByUserId() - " + e);
        }

        return sleepList;
    }


}
