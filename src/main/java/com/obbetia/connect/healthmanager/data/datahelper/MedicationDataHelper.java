/*
 * Reads and writes rows of the Medication and MedicationTaken tables in a SQLCipher database
 * reached through the DatabaseManager singleton. Every method opens the database with
 * openDatabase() and calls closeDatabase() before returning, so callers hold no connection between
 * calls. Medication inserts and updates first go through isNameExistsCheck and return 0 when the
 * name clashes with a stored one. manageHistory copies a stored Medication row as JSON into
 * SynchronizationQueue. Deletes are soft: IsDeleted becomes 1 and update stamps plus a rebuilt
 * source string are written, and several reads filter on IsDeleted.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.obbetia.connect.healthmanager.core.json.MedicationTaken;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Keeps only the Context, which manageHistory passes to CommonDataHelper.getJSONString; no other
 * method uses it.
 */
public class MedicationDataHelper {
    private Context context;
    public MedicationDataHelper(Context context){
        this.context = context;
    }

    /**
     * Lists the current user's non-deleted medications, sorted by name ignoring case, so "aspirin"
     * comes before "Ibuprofen". Returns an empty list, not null, when nothing matches. HowTaken,
     * HowOftenTaken and Source are not read here; setMedicationData can fill in the dose and
     * frequency fields later.
     */
    public ArrayList<Medication> getMedicationData() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String[] medicationColumns = new String[]{"MedicationId", "MedicationName", "ReasonForTaking", "Note", "Dose", "DoseUnit","Strength", "StrengthUnit"};
        // Appending "" turns the int Constants.USER_ID into the string form that the bind
        // arguments need.
        Cursor cursor = database.query("Medication", medicationColumns, "UserId=? AND IsDeleted=?", new String[]{Constants.USER_ID + "", "0"}, null, null, "MedicationName" + " COLLATE NOCASE");
        ArrayList<Medication> mArrayList = new ArrayList<>();
        if (cursor != null && cursor.getCount() > 0) {
            mArrayList = new ArrayList<>();
            while (cursor.moveToNext()) {
                Medication medicationModel = new Medication();
                medicationModel.setMedicationId(cursor.getInt(cursor.getColumnIndex(medicationColumns[0])));
                medicationModel.setMedicationName(cursor.getString(cursor.getColumnIndex(medicationColumns[1])));
                medicationModel.setReasonForTaking(cursor.getString(cursor.getColumnIndex(medicationColumns[2])));
                medicationModel.setNote(cursor.getString(cursor.getColumnIndex(medicationColumns[3])));
                medicationModel.setDoseValue(cursor.getDouble(cursor.getColumnIndex(medicationColumns[4])));
                medicationModel.setDoseUnit(cursor.getString(cursor.getColumnIndex(medicationColumns[5])));
                medicationModel.setStrength(cursor.getDouble(cursor.getColumnIndex(medicationColumns[6])));
                medicationModel.setStrengthUnit(cursor.getString(cursor.getColumnIndex(medicationColumns[7])));
                mArrayList.add(medicationModel);
            }
        }
        // The cursor is closed before the database is released, so no open cursor outlives the
        // connection.
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return mArrayList;
    }


    /**
     * Loads one Medication by id with no IsDeleted filter, so a soft-deleted row is still
     * returned. Returns null, not an empty list, when the id is absent, so callers must check for
     * null. The id itself is not set on the model, and only the first matching row is read.
     */
    public ArrayList<Medication> getSelectedMedicationData(int pMedicationId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String[] medicationColumns = new String[]{"MedicationName", "Strength", "StrengthUnit","Dose", "DoseUnit","HowTaken","HowOftenTaken", "ReasonForTaking", "Note","Source"};
        Cursor cursor = database.query("Medication", medicationColumns, "MedicationId=?", new String[]{pMedicationId + ""}, null, null, null);
        ArrayList<Medication> mArrayList = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            mArrayList = new ArrayList<>();
            Medication mModel = new Medication();
            mModel.setMedicationName(cursor.getString(cursor.getColumnIndex(medicationColumns[0])));
            mModel.setStrength(cursor.getDouble(cursor.getColumnIndex(medicationColumns[1])));
            mModel.setStrengthUnit(cursor.getString(cursor.getColumnIndex(medicationColumns[2])));
            mModel.setDoseValue(cursor.getDouble(cursor.getColumnIndex(medicationColumns[3])));
            mModel.setDoseUnit(cursor.getString(cursor.getColumnIndex(medicationColumns[4])));
            mModel.setHowTaken(cursor.getString(cursor.getColumnIndex(medicationColumns[5])));
            mModel.setHowOftenTaken(cursor.getString(cursor.getColumnIndex(medicationColumns[6])));
            mModel.setReasonForTaking(cursor.getString(cursor.getColumnIndex(medicationColumns[7])));
            mModel.setNote(cursor.getString(cursor.getColumnIndex(medicationColumns[8])));
            mModel.setSource(cursor.getString(cursor.getColumnIndex(medicationColumns[9])));
            mArrayList.add(mModel);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return mArrayList;
    }


    /**
     * Returns 0 when the name clashes. Otherwise it returns the count from database.update, which
     * is also 0 when no row has this id, so the return value alone does not separate the two
     * cases. selectedRecName is passed to the check so that keeping the record's current name
     * unchanged is not reported as a clash.
     */
    public int updateMedicationRecord(int pMedicationId,ContentValues mContentValues,String selectedRecName) {
        int i;
        if(isNameExistsCheck(mContentValues,selectedRecName)){
            i=0;
        }else {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            i = database.update("Medication", mContentValues, "MedicationId=" + pMedicationId, null);
            DatabaseManager.getInstance().closeDatabase();
        }
        return i;
    }



    /**
     * Returns false at once when the new MedicationName equals selectedRecName exactly, including
     * case. Otherwise it scans the names of all non-deleted rows, with no UserId filter, and
     * compares them in lower case. Example: renaming "Aspirin" to "aspirin" fails the exact match,
     * then the scan finds the record's own "Aspirin", so the result is true. mContentValues must
     * contain MedicationName, because ContentValues.get returns null for a missing key and
     * toString() would then throw.
     */
    public boolean isNameExistsCheck(ContentValues mContentValues,String selectedRecName) {
        boolean isRecNameExists = false;
        if(mContentValues.get("MedicationName").toString().equals(selectedRecName)){
            isRecNameExists = false;
        }else {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            Cursor mCursor = database.query("Medication", new String[]{"MedicationName"}, "IsDeleted=?", new String[]{"0"}, null, null, null);
            while (mCursor.moveToNext()) {
                if (mCursor.getString(0).toLowerCase().equals(mContentValues.get("MedicationName").toString().toLowerCase())) {
                    isRecNameExists = true;
                    break;
                }
            }
            DatabaseManager.getInstance().closeDatabase();
        }
        return isRecNameExists;
    }


    /**
     * Runs unless the app is a local guest session, meaning IS_CLOUD is false and IS_GUEST is
     * true. It reads the row from the table at call time, so call it after the insert or update
     * has been written. The JSON is queued with the user id and the table name so the sync side
     * knows where the row belongs.
     */
    public void manageHistory(int insertedPrimKey) {
        if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            Cursor cursor=database.rawQuery("Select * from Medication Where MedicationId=" + insertedPrimKey, null);
            String jsonString = CommonDataHelper.getJSONString(context,cursor);
            ContentValues historyConVal = new ContentValues();
            historyConVal.put("UserId", Constants.USER_ID);
            historyConVal.put("TableName", "Medication");
            historyConVal.put("RecordData", jsonString);
            database.insert("SynchronizationQueue", null, historyConVal);
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }



    /**
     * Passing "" as the current name means the shortcut in isNameExistsCheck applies only to an
     * empty name, so every other name gets the full scan. Returns 0 for a name clash. Otherwise it
     * returns the value of SQLiteDatabase.insert cast to int, which is the new rowid or -1 on
     * failure.
     */
    public int insertMedicationRecord(ContentValues mContentValues) {
        int i;
        SQLiteDatabase database;
        if(isNameExistsCheck(mContentValues,"")){
            i=0;
        }else{
            database = DatabaseManager.getInstance().openDatabase();
            i = (int) database.insert("Medication", null, mContentValues);
            DatabaseManager.getInstance().closeDatabase();
        }
        return i;
    }

    /**
     * A max() aggregate always yields exactly one row. Soft-deleted rows count, because there is
     * no IsDeleted filter.
     */
    public int getMedicationMaxValue() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery("select max(MedicationId) from Medication", null);
        int maxPrimaryKey = 0;
        if (cursor != null) {
            cursor.moveToFirst();
            maxPrimaryKey = cursor.getInt(0);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return maxPrimaryKey;
    }


    /**
     * Soft-deletes only if a non-deleted row with this id exists; otherwise nothing is written.
     * UpdatedDate and GlobalTime come from the same Date, so both stamps describe the same
     * instant.
     */
    public void deleteMedicationRecord(int pMedicationId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.query("Medication", new String[]{"MedicationId","Source"}, "MedicationId=? AND IsDeleted=0", new String[]{String.valueOf(pMedicationId)}, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String prevSource = cursor.getString(cursor.getColumnIndex("Source"));
            Date date = new Date();
            String mUpdatedDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(date);
            String mGlobalTime =  Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true);
            // UpdatedSource is the app type and version, then the device id, then the old Source
            // from its first "MED" onward. For example, an old Source of "abcMED7" keeps the tail
            // "MED7". The old Source must contain "MED": with no match, indexOf gives -1 and
            // substring throws.
            String mSrc=     Constants.APP_TYPE_AND_VERSION+Constants.APP_DEVICE_ID + prevSource.substring(prevSource.indexOf("MED"), prevSource.length());

            ContentValues mContentValues = new ContentValues();
            mContentValues.put("IsDeleted", 1);
            mContentValues.put("UpdatedDate", mUpdatedDate);
            mContentValues.put("GlobalTime", mGlobalTime);
            mContentValues.put("UpdatedSource", mSrc);
            database.update("Medication", mContentValues, "MedicationId=" + pMedicationId, null);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }
    /**
     * Uses the same UserId and IsDeleted filter as getMedicationData, so the count matches the
     * size of that list.
     */
    public int countMedicationRecords() {
        int getTotalCount = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String[] medicationColumns = new String[]{"MedicationId"};
        Cursor cursor = database.query("Medication", medicationColumns, "UserId=? AND IsDeleted=?", new String[]{Constants.USER_ID + "", "0"}, null, null, null);
        getTotalCount = cursor.getCount();
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return getTotalCount;
    }

    /**
     * Fills in dose, dose unit and frequency on each given model from its stored row. The same
     * list and objects are updated in place and returned. Models whose id has no non-deleted row
     * are left unchanged. The database is opened once for the whole loop, and a new cursor is
     * opened and closed for each item.
     */
    public ArrayList<Medication> setMedicationData(ArrayList<Medication> mMeasurementModelList) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        for(Medication mMeasurementModelTemp: mMeasurementModelList) {
            Cursor cursor = database.rawQuery("Select * from Medication where IsDeleted=0 AND MedicationId=" + mMeasurementModelTemp.getMedicationId(), null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Dose is read with getDouble, so a stored 2.5 arrives as 2.5, the same as in
                // getMedicationData.
                mMeasurementModelTemp.setDoseValue(cursor.getDouble(cursor.getColumnIndex("Dose")));
                mMeasurementModelTemp.setDoseUnit(cursor.getString(cursor.getColumnIndex("DoseUnit")));
                mMeasurementModelTemp.setHowOftenTaken(cursor.getString(cursor.getColumnIndex("HowOftenTaken")));
                cursor.moveToNext();
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
        return mMeasurementModelList;
    }

    /**
     * Returns the highest MeasurementMedicationId in MeasurementMedicationRef. Soft-deleted rows
     * are not excluded.
     */
    public int getMedicationRefMaxValue() {


        int refMedicationMax=0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery("select max(MeasurementMedicationId) from MeasurementMedicationRef",null);
        if (cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();
            refMedicationMax = cursor.getInt(0);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return refMedicationMax;
    }


    /**
     * Uses the same single-row max() pattern as getMedicationMaxValue, here for MedicationTakenId
     * over every MedicationTaken row.
     */
    public int getMedicationTakenMaxValue() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery("select max(MedicationTakenId) from MedicationTaken", null);
        int maxPrimaryKey = 0;
        if (cursor != null) {
            cursor.moveToFirst();
            maxPrimaryKey = cursor.getInt(0);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return maxPrimaryKey;
    }

    /**
     * Loads one MedicationTaken by id, including its id, date and time, with no IsDeleted filter.
     * Returns null when the id is absent, and only the first row is read.
     */
    public ArrayList<MedicationTaken> getMedicationTakenById(int pMedicationTakenId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String[] medicationColumns = new String[]{"MedicationName", "Strength", "StrengthUnit","Dose", "DoseUnit","HowTaken","HowOftenTaken","ReasonForTaking", "Note","Source","MedicationTakenId",
                "MedicationTakenDate","MedicationTakenTime"};
        Cursor cursor = database.query("MedicationTaken", medicationColumns, "MedicationTakenId=?", new String[]{pMedicationTakenId +""}, null, null, null);
        ArrayList<MedicationTaken> mArrayList = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            mArrayList = new ArrayList<>();
            MedicationTaken mModel = new MedicationTaken();
            mModel.setMedicationTakenId(cursor.getInt(cursor.getColumnIndex(medicationColumns[10])));
            mModel.setMedicationName(cursor.getString(cursor.getColumnIndex(medicationColumns[0])));
            mModel.setStrength(cursor.getDouble(cursor.getColumnIndex(medicationColumns[1])));
            mModel.setStrengthUnit(cursor.getString(cursor.getColumnIndex(medicationColumns[2])));
            mModel.setDose(cursor.getDouble(cursor.getColumnIndex(medicationColumns[3])));
            mModel.setDoseUnit(cursor.getString(cursor.getColumnIndex(medicationColumns[4])));
            mModel.setHowTaken(cursor.getString(cursor.getColumnIndex(medicationColumns[5])));
            mModel.setHowOftenTaken(cursor.getString(cursor.getColumnIndex(medicationColumns[6])));
            mModel.setReasonForTaking(cursor.getString(cursor.getColumnIndex(medicationColumns[7])));
            mModel.setNote(cursor.getString(cursor.getColumnIndex(medicationColumns[8])));
            mModel.setSource(cursor.getString(cursor.getColumnIndex(medicationColumns[9])));
            mModel.setMedicationDate(cursor.getString(cursor.getColumnIndex(medicationColumns[11])));
            mModel.setMedicationTime(cursor.getString(cursor.getColumnIndex(medicationColumns[12])));
            mArrayList.add(mModel);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return mArrayList;
    }


    /**
     * Uses the same soft delete as deleteMedicationRecord, with two differences. UpdatedDate goes
     * through Constants.getDateFormatting with false instead of using the formatter directly. The
     * old Source is cut from its first "MET" onward and must contain "MET", or substring throws.
     */
    public void deleteMedicationTakenRecord(int pMedicationTakenId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.query("MedicationTaken", new String[]{"MedicationTakenId","Source"}, "MedicationTakenId=? AND IsDeleted=0", new String[]{String.valueOf(pMedicationTakenId)}, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String prevSource = cursor.getString(cursor.getColumnIndex("Source"));
            Date date = new Date();
            String mUpdatedDate =     Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(),false);
            String mGlobalTime =  Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true);
            String mSrc=     Constants.APP_TYPE_AND_VERSION+Constants.APP_DEVICE_ID +prevSource.substring(prevSource.indexOf("MET"), prevSource.length());

            ContentValues mContentValues = new ContentValues();
            mContentValues.put("IsDeleted", 1);
            mContentValues.put("UpdatedDate", mUpdatedDate);
            mContentValues.put("GlobalTime", mGlobalTime);
                mContentValues.put("UpdatedSource", mSrc);
            database.update("MedicationTaken", mContentValues, "MedicationTakenId=" + pMedicationTakenId, null);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Has no selection, so it returns rows for every user, including soft-deleted ones, in
     * whatever order the database yields them. The moveToFirst plus do-while form reads every row
     * exactly once and returns an empty list for an empty table.
     */
    public ArrayList<MedicationTaken> getMedicationTakenData() {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String[] columns = new String[]{"MedicationName", "Strength", "StrengthUnit","Dose", "DoseUnit","HowTaken","HowOftenTaken","ReasonForTaking", "Note","Source","MedicationTakenId",

                "MedicationTakenDate","MedicationTakenTime"};
        Cursor cursor = database.query("MedicationTaken", columns,null,null, null, null, null);
        ArrayList<MedicationTaken> mArrayList = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                MedicationTaken medicationTaken = new MedicationTaken();
                medicationTaken.setMedicationTakenId(cursor.getInt(cursor.getColumnIndex(columns[10])));
                medicationTaken.setMedicationName(cursor.getString(cursor.getColumnIndex(columns[0])));
                medicationTaken.setStrength(cursor.getDouble(cursor.getColumnIndex(columns[1])));
                medicationTaken.setStrengthUnit(cursor.getString(cursor.getColumnIndex(columns[2])));
                medicationTaken.setDose(cursor.getDouble(cursor.getColumnIndex(columns[3])));
                medicationTaken.setDoseUnit(cursor.getString(cursor.getColumnIndex(columns[4])));
                medicationTaken.setHowTaken(cursor.getString(cursor.getColumnIndex(columns[5])));
                medicationTaken.setHowOftenTaken(cursor.getString(cursor.getColumnIndex(columns[6])));
                medicationTaken.setReasonForTaking(cursor.getString(cursor.getColumnIndex(columns[7])));
                medicationTaken.setNote(cursor.getString(cursor.getColumnIndex(columns[8])));
                medicationTaken.setSource(cursor.getString(cursor.getColumnIndex(columns[9])));
                medicationTaken.setMedicationDate(cursor.getString(cursor.getColumnIndex(columns[11])));
                medicationTaken.setMedicationTime(cursor.getString(cursor.getColumnIndex(columns[12])));
                mArrayList.add(medicationTaken);
            } while (cursor.moveToNext());
        }


        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return mArrayList;
    }

    /**
     * Returns the non-deleted MedicationTaken rows of one user on one date. ifnull(IsDeleted,0)
     * treats a NULL flag as not deleted. The date is compared as an exact string, so it must be
     * passed in the same format as the stored MedicationTakenDate.
     */
    public ArrayList<MedicationTaken> getMedicationTakenbyDate(String pMedicationTakenDate,int pUserId) {

        // The int pUserId is joined into the SQL text, while the date is bound through the "?"
        // parameter.
        String medicationTakenQuery = "Select * From MedicationTaken where UserId = "+pUserId+" and MedicationTakenDate= ? and ifnull(IsDeleted,0) = 0 Order By date(MedicationTakenDate) desc";

        ArrayList<MedicationTaken> mArrayList = new ArrayList<>();
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery(medicationTakenQuery, new String[]{String.valueOf(pMedicationTakenDate)});

        if (cursor != null && cursor.moveToFirst()) {
            do {
                MedicationTaken medicationTaken = new MedicationTaken();
                medicationTaken.setMedicationTakenId(cursor.getInt(cursor.getColumnIndex("MedicationTakenId")));
                medicationTaken.setMedicationName(cursor.getString(cursor.getColumnIndex("MedicationName")));
                medicationTaken.setStrength(cursor.getDouble(cursor.getColumnIndex("Strength")));
                medicationTaken.setStrengthUnit(cursor.getString(cursor.getColumnIndex("StrengthUnit")));
                medicationTaken.setDose(cursor.getDouble(cursor.getColumnIndex("Dose")));
                medicationTaken.setDoseUnit(cursor.getString(cursor.getColumnIndex("DoseUnit")));
                medicationTaken.setHowTaken(cursor.getString(cursor.getColumnIndex("HowTaken")));
                medicationTaken.setHowOftenTaken(cursor.getString(cursor.getColumnIndex("HowOftenTaken")));
                medicationTaken.setReasonForTaking(cursor.getString(cursor.getColumnIndex("ReasonForTaking")));
                medicationTaken.setNote(cursor.getString(cursor.getColumnIndex("Note")));
                medicationTaken.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                medicationTaken.setMedicationDate(cursor.getString(cursor.getColumnIndex("MedicationTakenDate")));
                medicationTaken.setMedicationTime(cursor.getString(cursor.getColumnIndex("MedicationTakenTime")));
                mArrayList.add(medicationTaken);
            } while (cursor.moveToNext());
        }


        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return mArrayList;
    }


}
