/*
 * Stores and reads body-scale measurements for the current user in a SQLCipher database. It also
 * keeps the per-day, per-week, per-month and per-year average tables built from those
 * measurements, and turns both into chart series. New readings arrive either as ContentValues or
 * as raw byte arrays from the scale; insertMeasurementReceivedByScale decodes the bytes into a
 * record and hands it to the batch insertScaleMeasurementRecord. That batch insert drops
 * duplicates, stamps a Source id and goal weights, inserts, and queues a JSON copy in
 * SynchronizationQueue through manageHistory. Most methods open the database through
 * DatabaseManager and call closeDatabase when done, often nested inside another method's open
 * call. The current user, unit system, week start and sync mode are read from static Constants
 * fields at call time.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import static com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.dalnenor.bleapi.ReceivedMeasurementPackage;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Besides its query methods, it holds scratch fields that each scale decode overwrites and the id
 * list of the latest batch insert, so every call through one instance replaces what the previous
 * call left there.
 */
public class GewichtDataHelper {

    /**
     * Keys compared with equals to pick the measurement column in getUserData,
     * getGewichtChartGraphData and getChartGraphData; not every method accepts every key, and
     * callers must pass these exact strings.
     */
    public static final String BMI = "BMI";
    public static final String BODY_FAT = "Bodyfat";
    public static final String WATER = "Water";
    public static final String MUSCLE = "Muscle";
    public static final String WEIGHT = "Weight";
    /**
     * Handed to CommonDataHelper.getJSONString whenever a sync record is built; no database call
     * uses it directly.
     */
    private Context context = null;


    /**
     * Filled by insertMeasurementReceivedByScale on every scale reading (amrKCal by
     * getScaleMeasurementRecord) and left holding the last reading's values afterwards.
     */
    private double weightKg;
    private int bmrJoule;
    private int amrKCal;

    private double bmi;
    private double bodyFatPercentage;
    private double musclePercentage;
    private double softLeanMass;
    private double bodyWaterMass;
    private double height;
    private double impedance;
    private int userIndexOnScale;
    private long timeStampMeasurement;

    /**
     * Raw arrays of the last received package; the decode reads up to index 14 of weightScaleData
     * and index 13 of bodyCompositionData, so they must hold at least 15 and 14 bytes.
     */
    private byte[] weightScaleData;
    private byte[] bodyCompositionData;
    private byte[] flagsWeightMeasurement;
    private byte[] flagsBodyComposition;


    /**
     * Tab names matched with equals against the date, graph and tabFor arguments of the chart
     * methods; MONTH is spelled in capitals while the others are not, so callers must use the
     * constants rather than retyping the words.
     */
    private final String WEEK = "Week";
    private final String DAY = "Day";
    private final String MONTH = "MONTH";
    private final String YEAR = "Year";
    /**
     * Granularity codes for the int graph and graphFormat arguments; GRAPHNONE (-1) is handled
     * like GRAPHDAY on the Day, Week and Month tabs and like GRAPHMONTH on the Year tab.
     */
    private final int GRAPHWEEK = 1;
    private final int GRAPHDAY = 0;
    private final int GRAPHMONTH = 2;
    private final int GRAPHYEAR = 3;
    private final int GRAPHNONE = -1;
    private static final String TAG = "GewichtDataHelper";
    /**
     * Ids of rows inserted by the latest batch insertScaleMeasurementRecord call; it is cleared
     * before each batch's insert phase and handed out as the same list object by
     * getScaleMeasurementIds.
     */
    private ArrayList<Integer> scaleMeasurementIds = new ArrayList<>();



    /**
     * All slf4j output of this class goes to the logger named api_log, in addition to the
     * android.util.Log calls tagged with TAG.
     */
    private final Logger log = LoggerFactory.getLogger("api_log");


    /**
     * No database work happens here; the context is kept only for building sync JSON later.
     */
    public GewichtDataHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns {MeasurementDate, MeasurementTime} of the current user's newest live measurement,
     * picked with MeasurementTime DESC and LIMIT 1; when the user has no live rows both entries
     * are empty strings rather than null.
     */
    public String[] getUserDateTime(){
        String dateTime[] = new String[2];
        int currentUserId = Constants.USER_ID;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery = "UserId=" + currentUserId + " AND IsDeleted=0";
        String columns[] = {"MeasurementDate","MeasurementTime"};
        // The user id is concatenated into the selection text, while the LIMIT of 1 keeps the
        // cursor to a single row.
        Cursor cursor = db.query("ScaleMeasurements",
                columns,
                selectQuery,
                null,
                null,
                null,
                "MeasurementTime DESC",
                "1");
        // With one row present, moveToFirst lands on it, so the inner isAfterLast check always
        // passes in this branch.
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            if(!cursor.isAfterLast()){
                dateTime[0] = cursor.getString(cursor.getColumnIndex(columns[0]));
                dateTime[1] = cursor.getString(cursor.getColumnIndex(columns[1]));

            }
        } else {
            dateTime[0] = "";
            dateTime[1] = "";
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return dateTime;
    }


    /**
     * Reads one body-composition value from the current user's newest live measurement: BODY_FAT
     * maps to BodyFatPct, BMI to BMI, WATER to WaterPct and MUSCLE to MusclePct. Any other key
     * leaves columns null, so only these four keys are valid. Returns 0 when the user has no live
     * measurements.
     */
    public double getUserData(String column){
        int currentUserId = Constants.USER_ID;
        double value = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery = "UserId=" + currentUserId + " AND IsDeleted=0";
        String columns[] = null;
        if(column.equals(BODY_FAT)){
            columns = new String[]{"BodyFatPct"};
        } else if(column.equals(BMI)){
            columns = new String[]{"BMI"};
        } else if(column.equals(WATER)){
            columns = new String[]{"WaterPct"};
        } else if(column.equals(MUSCLE)){
            columns = new String[]{"MusclePct"};
        }
        // No limit is given, so every matching row is loaded into the cursor, but only the first
        // in MeasurementTime DESC order is read.
        Cursor cursor = db.query("ScaleMeasurements",
                columns,
                selectQuery,
                null,
                null,
                null,
                "MeasurementTime DESC");
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            if(!cursor.isAfterLast()){
                value = cursor.getDouble(cursor.getColumnIndex(columns[0]));
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return value;
    }


    /**
     * Same lookup as getUserData for body weight: METRIC_FORMAT Metric reads WeightKg and Imperial
     * reads WeightPound, so the number returned is already in the user's display unit; any other
     * METRIC_FORMAT value leaves columns null.
     */
    public double getUserWeight(){
        int currentUserId = Constants.USER_ID;
        double value = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery = "UserId=" + currentUserId + " AND IsDeleted=0";
        String columns[] = null;
        if(Constants.METRIC_FORMAT.equals("Metric")){
            columns = new String[]{"WeightKg"};
        } else if(Constants.METRIC_FORMAT.equals("Imperial")){
            columns = new String[]{"WeightPound"};
        }
        // Newest first by MeasurementTime, which is compared as text, so the stored format decides
        // what counts as newest.
        Cursor cursor = db.query("ScaleMeasurements",
                columns,
                selectQuery,
                null,
                null,
                null,
                "MeasurementTime DESC");
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            if(!cursor.isAfterLast()){
                value = cursor.getDouble(cursor.getColumnIndex(columns[0]));
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return value;
    }


    /**
     * Counts the current user's live Medication rows by loading their ids and taking the cursor
     * size; both selection arguments are bound as strings.
     */
    public int countMedicationRecords(){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String query = "UserId=? AND IsDeleted=?";

        // IsDeleted is matched with = 0, so a row with NULL in IsDeleted is not counted here,
        // unlike queries that use ifnull(IsDeleted,0).
        Cursor cursor = db.query(
                "Medication",
                new String[]{"MedicationId"},
                query,
                new String[]{Constants.USER_ID+"","0"},
                null, null, null
        );
        // getCount forces the whole result to be read, so the count is exact even though only ids
        // are fetched.
        int count = cursor.getCount();

        cursor.close();

        DatabaseManager.getInstance().closeDatabase();
        return count;


    }


    /**
     * Inserts one measurement unless checkForDuplicateByUserId finds a live row with the same
     * user, MeasurementDate and MeasurementTime. Returns the new row id, 0 for a duplicate, or -1
     * cast to int when the insert fails. Unlike the batch overload it neither sets Source nor
     * queues a sync entry through manageHistory.
     */
    public int insertScaleMeasurementRecord(ContentValues scaleMeasurementRecord){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int scaleMeasurementID = 0;
        // UserId, MeasurementDate, MeasurementTime, WeightKg and WeightPound are read from the
        // record; the boxed UserId and weights are unboxed for the call, so those three must be
        // present. The duplicate check opens and closes the database itself while db is still held
        // here.
        int duplicateRecordsCount = checkForDuplicateByUserId(scaleMeasurementRecord.getAsInteger("UserId"),
                scaleMeasurementRecord.getAsString("MeasurementDate"),scaleMeasurementRecord.getAsString("MeasurementTime"),
                scaleMeasurementRecord.getAsFloat("WeightKg"),scaleMeasurementRecord.getAsFloat("WeightPound"));
        if(duplicateRecordsCount==0){
            // Goal weights from the user's settings are copied only when positive; with no goal
            // set this method adds no WeightGoalKg or WeightGoalLb, and the null check lets it run
            // before any settings are loaded.
            if(Constants.currentUserWeightSettings !=null && Constants.currentUserWeightSettings.getTargetWeightKg()>0){
                scaleMeasurementRecord.put("WeightGoalKg", Constants.currentUserWeightSettings.getTargetWeightKg());
            }
            if(Constants.currentUserWeightSettings !=null && Constants.currentUserWeightSettings.getTargetWeightLb()>0){
                scaleMeasurementRecord.put("WeightGoalLb", Constants.currentUserWeightSettings.getTargetWeightLb());
            }
            // insert returns the new rowid as a long; the cast to int assumes ids stay within int
            // range.
            scaleMeasurementID = (int) db.insert("ScaleMeasurements", null, scaleMeasurementRecord);
        }

        DatabaseManager.getInstance().closeDatabase();
        return scaleMeasurementID;
    }

    /**
     * Inserts the non-duplicate records of a batch and returns how many were inserted, with the
     * exception described below. All records are first checked against rows already stored; each
     * survivor then gets a Source id and goal weights and is inserted. On success its id is added
     * to scaleMeasurementIds and queued for sync. Two records with the same user, date and time
     * inside one batch are both kept, because every check runs before the first insert.
     */
    public int insertScaleMeasurementRecord(ArrayList<ContentValues> scaleMeasurementRecords) {
        SQLiteDatabase db = null;
        int duplicateRecordsCount = 0;
        int measurementRecords = 0;
        ArrayList<ContentValues> scaleRecords = new ArrayList<>();
        db = DatabaseManager.getInstance().openDatabase();
        try {
            for (ContentValues scaleMeasurementRecord : scaleMeasurementRecords) {
                duplicateRecordsCount = checkForDuplicateByUserId(scaleMeasurementRecord.getAsInteger("UserId"),
                        scaleMeasurementRecord.getAsString("MeasurementDate"), scaleMeasurementRecord.getAsString("MeasurementTime"),
                        scaleMeasurementRecord.getAsFloat("WeightKg"), scaleMeasurementRecord.getAsFloat("WeightPound"));
                if (duplicateRecordsCount == 0) {
                    scaleRecords.add(scaleMeasurementRecord);

                }
            }
            // The id list is reset only after the filtering loop, so an exception during filtering
            // leaves the previous batch's ids in place.
            scaleMeasurementIds.clear();
            // Source numbers start from the current maximum ScaleMeasurementID over all users,
            // deleted rows included, and advance by one per successful insert. Example: maximum 41
            // and three inserted records give getRecordNumber(41), (42) and (43), in input order;
            // a failed insert does not advance the number.
            int scaleMeasurementId = getScaleMeasurementMaxValue();
            for (ContentValues scaleRecord : scaleRecords) {
                // This overwrites any Source the caller put in the record, including the one
                // getScaleMeasurementRecord builds.
                scaleRecord.put("Source", Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "SCM" + Utilities.getRecordNumber(scaleMeasurementId));
                // currentUserWeightSettings is dereferenced without the null check used by the
                // single-record overload, so it must be set whenever a record reaches this loop;
                // otherwise the exception is caught below and the remaining records are not
                // inserted.
                if(Constants.currentUserWeightSettings.getTargetWeightKg()>0){
                    scaleRecord.put("WeightGoalKg", Constants.currentUserWeightSettings.getTargetWeightKg());
                }
                if(Constants.currentUserWeightSettings.getTargetWeightLb()>0){
                    scaleRecord.put("WeightGoalLb", Constants.currentUserWeightSettings.getTargetWeightLb());
                }
                // insert returns -1 on failure; that fails the check below, so the record is not
                // counted, not listed in scaleMeasurementIds and not queued.
                int scaleID = (int) db.insert("ScaleMeasurements", null, scaleRecord);
                if(scaleID>0){
                    scaleMeasurementIds.add(scaleID);
                    scaleMeasurementId++;
                    measurementRecords++;
                    // manageHistory opens and closes the database again while db is still held
                    // here, and writes its queue row only when Constants.IS_CLOUD is set or
                    // IS_GUEST is not.
                    manageHistory(scaleID);
                }
            }
            // When the batch was non-empty but every record was a duplicate, the method returns 1
            // instead of 0; an empty input list still returns 0. Example: three transferred
            // records that all match stored rows leave scaleRecords empty, and the result is 1.
            if(scaleMeasurementRecords.size()>0 && scaleRecords.size() == 0 && measurementRecords == 0) {
                log.debug("insertScaleMeasurementRecord : New Delete Measurement Condition");
                measurementRecords = 1;
            }
            log.debug("insertScaleMeasurementRecord : Total Transfered Records : " + scaleMeasurementRecords.size());
            log.debug("insertScaleMeasurementRecord : Duplicate Records : " + ((scaleMeasurementRecords.size() - scaleRecords.size())));
            log.debug("insertScaleMeasurementRecord : Inserted Records : " + measurementRecords);
        } catch (Exception ex) {
            Log.e(TAG, "insertScaleMeasurementRecord() - " + ex);
            log.error("insertScaleMeasurementRecord() - " + ex);
        } finally {
            // closeDatabase is skipped when the handle already reports closed.
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return measurementRecords;
    }


    /**
     * Returns the field itself, so its contents change on the next batch insert through this
     * instance.
     */
    public ArrayList<Integer> getScaleMeasurementIds(){
        return scaleMeasurementIds;
    }


    /**
     * Overwrites the given columns of one row by id and returns the number of rows changed, 0 when
     * the id is absent. This method neither recomputes averages nor queues a sync entry.
     */
    public int updateScaleMeasurementRecord(ContentValues scaleMeasurementRecord, int scaleMeasurementRecordId){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The id is concatenated into the where clause, and IsDeleted is not checked, so a
        // soft-deleted row is updated too.
        int affectedRows = db.update("ScaleMeasurements", scaleMeasurementRecord, "ScaleMeasurementID="+scaleMeasurementRecordId, null);
        DatabaseManager.getInstance().closeDatabase();
        return affectedRows;
    }


    /**
     * Returns the highest ScaleMeasurementID in the table, counting every user and deleted rows,
     * since the query has no filter; the batch insert and getScaleMeasurementRecord use it as the
     * base of Source record numbers.
     */
    public int getScaleMeasurementMaxValue(){
        SQLiteDatabase db = null;
        int id = 0;
        db = DatabaseManager.getInstance().openDatabase();
        String MAXQUERY = "select max(ScaleMeasurementID) from ScaleMeasurements";
        Cursor cursor = db.rawQuery(MAXQUERY, null);
        // An aggregate without GROUP BY always yields exactly one row, so moveToFirst succeeds
        // even on an empty table, where that row holds NULL.
        if (cursor != null) {
            cursor.moveToFirst();  // Moves to first row
            id = cursor.getInt(0);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * Same as getScaleMeasurementMaxValue, for MeasurementMedicationRef.MeasurementMedicationId.
     */
    public int getMedicationRefMaxValue(){
        SQLiteDatabase db = null;
        int id = 0;
        db = DatabaseManager.getInstance().openDatabase();
        String MAXQUERY = "select max(MeasurementMedicationId) from MeasurementMedicationRef";
        Cursor cursor = db.rawQuery(MAXQUERY, null);
        if (cursor != null) {
            cursor.moveToFirst();  // Moves to first row
            id = cursor.getInt(0);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * Serializes the row with the given id through CommonDataHelper.getJSONString and adds it to
     * SynchronizationQueue with TableName ScaleMeasurement and the current Constants.USER_ID,
     * whatever UserId the row itself holds. For a guest user nothing is queued unless IS_CLOUD is
     * set.
     */
    public void manageHistory(int scaleID) {
        if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
            String sql = null;
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // The id is concatenated into the SQL; Select * hands every column of the row to the
            // JSON builder.
            sql = "Select * from ScaleMeasurements " + "Where ScaleMeasurementID=" + scaleID;
            Cursor c = db.rawQuery(sql, null);
            String json = CommonDataHelper.getJSONString(context, c);

            ContentValues values = new ContentValues();
            values.put("UserId", Constants.USER_ID);
            values.put("TableName", "ScaleMeasurement");
            values.put("RecordData", json);
            // One queue row per call, so calling it twice for the same id queues the record twice.
            db.insert("SynchronizationQueue", null, values);

            c.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Builds the sync JSON for one MeasurementMedicationRef row and queues it like manageHistory,
     * adding the Source strings of the linked scale measurement and of the medication. The
     * reference row and both linked rows must exist, since each cursor is read right after
     * moveToFirst.
     */
    public void manageMedicationRefHistory(int measurementMedicationId) {
        if (Constants.IS_CLOUD || !Constants.IS_GUEST) {

            //first select the data from local DB
            String sql = null;
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // Looked up by its own id, so the row is read whether or not it is soft-deleted.
            sql = "Select * from MeasurementMedicationRef " + "Where MeasurementMedicationId=" + measurementMedicationId;
            Cursor c = db.rawQuery(sql, null);
            String json = CommonDataHelper.getJSONString(context, c);

            // replaceAll takes a regular expression and rewrites every match, including the
            // MeasurementID inside longer names such as ScaleMeasurementID.
            json = json.replaceAll("MeasurementID", "BPMeasurementId");

            // Repositions the cursor on the row, whatever position getJSONString left it in,
            // before reading the linked ids.
            c.moveToFirst();
            int medicationId = c.getInt(c.getColumnIndex("MedicationId"));
            // The ScaleMeasurementID is read before c is closed and reused, because the value
            // comes from the old cursor.
            sql = "Select Source from ScaleMeasurements " + "Where ScaleMeasurementID=" + c.getInt(c.getColumnIndex("ScaleMeasurementID"));
            c.close();
            c = db.rawQuery(sql, null);
            c.moveToFirst();

            // Drops the last character of the JSON text, then appends a comma, the key
            // ScaleMeasurementRecordSource and the Source value, with each quote written as
            // backslash-quote, and a new closing brace. The text therefore has to end with the
            // character being replaced.
            json = json.substring(0,json.length()-1);
            json += ",";
            json += "\\\"ScaleMeasurementRecordSource\\\":\\\"";
            json += c .getString(c.getColumnIndex("Source"));
            json += "\\\"}";



            // Same splice for MedicationRecordSource; it removes the brace added above, so both
            // keys end up inside one object.
            sql = "Select Source from Medication " + "Where MedicationId=" + medicationId;
            c.close();
            c = db.rawQuery(sql, null);
            c.moveToFirst();

            json = json.substring(0,json.length()-1);
            json += ",";
            json += "\\\"MedicationRecordSource\\\":\\\"";
            json += c .getString(c.getColumnIndex("Source"));
            json += "\\\"}";


            // Queued under the current user id, as in manageHistory.
            ContentValues values = new ContentValues();
            values.put("UserId", Constants.USER_ID);
            values.put("TableName", "MeasurementMedicationRef");
            values.put("RecordData", json);
            db.insert("SynchronizationQueue", null, values);

            c.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }


    /**
     * Inserts a measurement-medication link and returns its rowid as an int, or -1 on failure; no
     * sync entry is queued here, which manageMedicationRefHistory does when called.
     */
    public int insertMedicationRefRecord(ContentValues medicationRefRecord){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int scaleMeasurementID = (int) db.insert("MeasurementMedicationRef", null, medicationRefRecord);
        DatabaseManager.getInstance().closeDatabase();
        return scaleMeasurementID;
    }

    /**
     * Returns how many live rows carry this ScaleMeasurementID: 1 means the measurement exists and
     * is not deleted, 0 means it is missing or soft-deleted.
     */
    public int checkScaleMeasurementRecord(int scaleMeasurementRecordId){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int scaleMeasurementID = 0;

        // Select * loads every column just to count, and the id is concatenated into the text.
        Cursor cursorScaleMeasurement = db.rawQuery("Select * From ScaleMeasurements where IsDeleted=0 AND ScaleMeasurementID="+scaleMeasurementRecordId, null);
        scaleMeasurementID = cursorScaleMeasurement.getCount();

        cursorScaleMeasurement.close();

        DatabaseManager.getInstance().closeDatabase();
        return scaleMeasurementID;
    }


    /**
     * Lists id and name of each live medication linked to the measurement through a live
     * MeasurementMedicationRef row; the list is empty when there are none.
     */
    public ArrayList<Medication> getMedicationName(int scaleMeasuremtId){

        ArrayList<Medication> medicationArrayList = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Both tables are filtered on IsDeleted, so deleting either the medication or the link
        // hides the pair.
        Cursor cursorScaleMeasurement = db.rawQuery("Select m.MedicationId, m.MedicationName From MeasurementMedicationRef " +
                "mref,Medication m where m.IsDeleted=0 AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId and " +
                "ScaleMeasurementID="+scaleMeasuremtId, null);

        // The count check and moveToFirst both guard the loop; with no rows the empty list is
        // returned.
        if (cursorScaleMeasurement.getCount() != 0){


            if (cursorScaleMeasurement.moveToFirst()) {
                while (!cursorScaleMeasurement.isAfterLast()) {
                    Medication medication = new Medication();
                    medication.setMedicationId(cursorScaleMeasurement.getInt(cursorScaleMeasurement.getColumnIndex("MedicationId")));
                    medication.setMedicationName(cursorScaleMeasurement.getString(cursorScaleMeasurement.getColumnIndex("MedicationName")));
                    medicationArrayList.add(medication);
                    cursorScaleMeasurement.moveToNext();
                }
            }

        }
        cursorScaleMeasurement.close();
        DatabaseManager.getInstance().closeDatabase();
        return medicationArrayList;

    }

    /**
     * Hard-deletes the ScaleDailyAverages rows of two days only, the day of startDate and the day
     * of endDate, not the days between. insertScaleDailyAverageOfUser with the same arguments
     * rebuilds the same two days. Example: a Monday and the Friday after it remove and rebuild
     * Monday and Friday, and leave Tuesday to Thursday alone.
     */
    public void deleteScaleDailyAverageOfUser(int userId, String startDate, String endDate){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // This lookup only serves to skip the delete when the user has no daily rows at all.
        Cursor cursor = db.rawQuery("Select * from ScaleDailyAverages "+
                "where UserId="+userId,null);
        if(cursor.getCount()>0){
            // Each argument passes through strftime('%Y-%m-%d'), so a value carrying a time part
            // still selects its day.
            String delete_Query = "Delete from ScaleDailyAverages where Date in (strfTime('%Y-%m-%d', ?) ,strfTime('%Y-%m-%d', ?)) and UserId = "+userId;
            db.execSQL(delete_Query, new Object[]{startDate, endDate});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

    }

    /**
     * Rebuilds the daily averages of the two days named by startDate and endDate from the user's
     * live measurements with IncludeInGraph = 1, one row per calendar day. The matching delete has
     * to run first, because this insert adds rows without removing old ones.
     */
    public void insertScaleDailyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // IsAddedManually is not aggregated, so IsManualRecord takes its value from one row of
        // each group, as SQLite does for bare columns.
        String stmt = "Insert into ScaleDailyAverages(" +
                "UserId, " +
                "Date, " +
                "AvgWeightKg, " +
                "AvgWeightPound, " +
                "AvgBodyFatPct, " +
                "AvgBodyFatPctUpper, " +
                "AvgBodyFatPctLower, " +
                "AvgWaterPct, " +
                "AvgMusclePct, " +
                "AvgMusclePctUpper, " +
                "AvgMusclePctLower, " +
                "IsManualRecord)" +
                " Select UserId," +
                " strfTime('%Y-%m-%d', MeasurementDate) AS Date, " +
                "avg(WeightKg) AS AvgWeightKg, " +
                "avg(WeightPound) AS AvgWeightPound, " +
                "avg(BodyFatPct) AS AvgBodyFatPct, " +
                "avg(BodyFatPctUpper) AS AvgBodyFatPctUpper, " +
                "avg(BodyFatPctLower) AS AvgBodyFatPctLower, " +
                "avg(WaterPct) AS AvgWaterPct, " +
                "avg(MusclePct) AS AvgMusclePct, " +
                "avg(MusclePctUpper) AS AvgMusclePctUpper, " +
                "avg(MusclePctLower) AS AvgMusclePctLower," +
                " IsAddedManually AS IsManualRecord" +
                " from ScaleMeasurements" +
                " Where strfTime('%Y-%m-%d', MeasurementDate) in (strfTime('%Y-%m-%d', ?), strfTime('%Y-%m-%d', ?))" +
                " and UserId = ?" +
                " and IncludeInGraph = 1" +
                " and ifnull(IsDeleted,0) = 0" +
                " Group By strfTime('%Y-%m-%d', MeasurementDate)" +
                " Order by 2, 3";

        // Placeholders are bound as 1 start, 2 end, 3 user id. A day with no qualifying
        // measurements forms no group, so no row is inserted for it.
        SQLiteStatement statement = db.compileStatement(stmt);
        statement.bindString(1, startDate);
        statement.bindString(2, endDate);
        statement.bindLong(3, userId);
        statement.executeInsert();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Deletes the weekly rows whose WeekStartDate is the week start of startDate or of endDate.
     * With FIRST_DAY_OF_WEEK 0, 'weekday 6' moves a date forward to the next Saturday (a Saturday
     * stays put) and '-6 days' steps back to the Sunday opening that week. With any other value,
     * 'weekday 0' finds the Sunday and '-6 days' gives the Monday.
     */
    public void deleteScaleWeeklyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The user id is bound here but concatenated into the delete below; both forms select the
        // same user.
        Cursor cursor = db.rawQuery("Select * from ScaleWeeklyAverages where UserId = ?",
                new String[]{String.valueOf(userId)});
        if (cursor.getCount() > 0) {
            // Example: a Wednesday moves forward three days to Saturday, then back six days to the
            // Sunday before that Wednesday, and that Sunday is the week key.
            String delete_Query = "Delete from ScaleWeeklyAverages where WeekStartDate in (date(?, 'start of day', 'weekday 6', '-6 days'), date(?, 'start of day', 'weekday 6', '-6 days')) and UserId = " + userId;
            // weeks are keyed the same way as in insertScaleWeeklyAverageOfUser
            if (Constants.FIRST_DAY_OF_WEEK != 0) {
                // Example for this branch: a Wednesday moves forward to Sunday and back six days
                // to the Monday before it.
                delete_Query = "Delete from ScaleWeeklyAverages where WeekStartDate in (date(?, 'start of day', 'weekday 0', '-6 days'), date(?, 'start of day', 'weekday 0', '-6 days')) and UserId = " + userId;
            }
            db.execSQL(delete_Query, new Object[]{startDate, endDate});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds at most two weekly rows, for the weeks containing startDate and endDate, storing
     * both the week start and its last day (Saturday, or Sunday when FIRST_DAY_OF_WEEK is not 0).
     * The week arithmetic must match deleteScaleWeeklyAverageOfUser, or the old row for a week is
     * not removed before the new one is added.
     */
    public void insertScaleWeeklyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String stmt = "Insert into ScaleWeeklyAverages(" +
                "UserId, " +
                "WeekStartDate, " +
                "WeekEndDate, " +
                "AvgWeightKg, " +
                "AvgWeightPound, " +
                "AvgBodyFatPct, " +
                "AvgBodyFatPctUpper, " +
                "AvgBodyFatPctLower, " +
                "AvgWaterPct, " +
                "AvgMusclePct, " +
                "AvgMusclePctUpper," +
                " AvgMusclePctLower, " +
                "IsManualRecord) " +

                " Select " +
                "UserId, " +
                "date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, " +
                "date(MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, " +

                " avg(WeightKg) AS AvgWeightKg, " +
                "avg(WeightPound) AS AvgWeightPound, " +
                "avg(BodyFatPct) AS AvgBodyFatPct, " +
                "avg(BodyFatPctUpper) AS AvgBodyFatPctUpper, " +
                "avg(BodyFatPctLower) AS AvgBodyFatPctLower, " +
                "avg(WaterPct) AS AvgWaterPct, " +
                "avg(MusclePct) AS AvgMusclePct, " +
                "avg(MusclePctUpper) AS AvgMusclePctUpper, " +
                "avg(MusclePctLower) AS AvgMusclePctLower, " +
                "IsAddedManually AS IsManualRecord " +

                "from ScaleMeasurements " +

                "where date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') in " +
                "(date(?, 'start of day', 'weekday 6', '-6 days')," +
                "date(?, 'start of day', 'weekday 6', '-6 days')) " +
                " and UserId = ? " +

                " and IncludeInGraph = 1 " +
                "and ifnull(IsDeleted,0) = 0 " +

                "Group By date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') Order by 2,4";
        // Any non-zero FIRST_DAY_OF_WEEK selects Monday-to-Sunday weeks; only 0 gives
        // Sunday-to-Saturday.
        if (Constants.FIRST_DAY_OF_WEEK != 0) {
            stmt = "Insert into ScaleWeeklyAverages(" +
                    "UserId, " +
                    "WeekStartDate, " +
                    "WeekEndDate, " +
                    "AvgWeightKg, " +
                    "AvgWeightPound, " +
                    "AvgBodyFatPct, " +
                    "AvgBodyFatPctUpper, " +
                    "AvgBodyFatPctLower, " +
                    "AvgWaterPct, " +
                    "AvgMusclePct, " +
                    "AvgMusclePctUpper," +
                    " AvgMusclePctLower, " +
                    "IsManualRecord) " +
                    " Select " +
                    "UserId, " +
                    "date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, " +
                    "date(MeasurementDate, 'start of day', 'weekday 0') AS WeekEndDate, " +

                    " avg(WeightKg) AS AvgWeightKg, " +
                    "avg(WeightPound) AS AvgWeightPound, " +
                    "avg(BodyFatPct) AS AvgBodyFatPct, " +
                    "avg(BodyFatPctUpper) AS AvgBodyFatPctUpper, " +
                    "avg(BodyFatPctLower) AS AvgBodyFatPctLower, " +
                    "avg(WaterPct) AS AvgWaterPct, " +
                    "avg(MusclePct) AS AvgMusclePct, " +
                    "avg(MusclePctUpper) AS AvgMusclePctUpper, " +
                    "avg(MusclePctLower) AS AvgMusclePctLower, " +
                    "IsAddedManually AS IsManualRecord " +

                    "from ScaleMeasurements " +

                    "where date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') in " +
                    "(date(?, 'start of day', 'weekday 0', '-6 days')," +
                    "date(?, 'start of day', 'weekday 0', '-6 days')) " +
                    " and UserId = ? " +

                    " and IncludeInGraph = 1 " +
                    "and ifnull(IsDeleted,0) = 0 " +

                    "Group By date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') Order by 2,4";
        }
        // Placeholders are 1 start date, 2 end date and 3 user id in both statement variants.
        SQLiteStatement statement = db.compileStatement(stmt);
        statement.bindString(1, startDate);
        statement.bindString(2, endDate);
        statement.bindLong(3, userId);
        statement.executeInsert();
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * Deletes the monthly rows for the month of startDate and the month of endDate, comparing Year
     * and Month with the text strftime gives: a four-digit year and a two-digit month from 01 to
     * 12. Months between the two are untouched.
     */
    public void deleteScaleMonthlyAverageOfUser(int userId, String startDate, String endDate){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from ScaleMonthlyAverages "+
                "where UserId="+userId,null);
        if(cursor.getCount()>0){
            // == is SQLite's alternative spelling of =, so both halves compare the same way.
            String delete_Query = "Delete from ScaleMonthlyAverages " +
                    "where (" +
                    "(Year = strfTime('%Y', ?) and Month =strfTime('%m', ?))" +
                    " or (Year == strfTime('%Y', ?) and Month = strfTime('%m', ?))" +
                    ")" +
                    " and UserId = "+userId;
            // Each date is bound twice, once for its year and once for its month, matching the
            // four placeholders in order.
            db.execSQL(delete_Query, new Object[]{startDate, startDate, endDate, endDate});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

    }

    /**
     * Rebuilds the monthly rows for the month containing startDate and the month containing
     * endDate; months in between keep their old rows. Year and Month are stored as strftime text,
     * so Month carries a leading zero below ten, such as 03.
     */
    public void insertScaleMonthlyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String stmt = "Insert into ScaleMonthlyAverages(UserId, Year, Month, AvgWeightKg, AvgWeightPound, AvgBodyFatPct, AvgBodyFatPctUpper, AvgBodyFatPctLower, AvgWaterPct, AvgMusclePct, AvgMusclePctUpper, AvgMusclePctLower, IsManualRecord) " +
                " Select " +
                "UserId, " +
                "strfTime('%Y', MeasurementDate) AS Year, " +
                "strfTime('%m', MeasurementDate) AS Month, " +

                "avg(WeightKg) AS AvgWeightKg, " +
                "avg(WeightPound) AS AvgWeightPound, " +
                "avg(BodyFatPct) AS AvgBodyFatPct, " +
                "avg(BodyFatPctUpper) AS AvgBodyFatPctUpper, " +
                "avg(BodyFatPctLower) AS AvgBodyFatPctLower, " +
                "avg(WaterPct) AS AvgWaterPct, " +
                "avg(MusclePct) AS AvgMusclePct, " +
                "avg(MusclePctUpper) AS AvgMusclePctUpper, " +
                "avg(MusclePctLower) AS AvgMusclePctLower, " +
                "IsAddedManually AS IsManualRecord " +
                "from ScaleMeasurements " +
                "where ( (strfTime('%Y', MeasurementDate) = strfTime('%Y', ?) and strfTime('%m', MeasurementDate) =strfTime('%m', ?)) or (strfTime('%Y', MeasurementDate) == strfTime('%Y', ?) and strfTime('%m', MeasurementDate) = strfTime('%m', ?)) ) " +
                "and UserId = ? " +
                "and IncludeInGraph = 1 " +
                "and ifnull(IsDeleted,0) = 0 " +
                "Group By strfTime('%Y-%m', MeasurementDate) " +
                "Order by 2, 3, 4";
        // Placeholders 1 to 4 take start, start, end, end; placeholder 5 takes the user id.
        SQLiteStatement statement = db.compileStatement(stmt);
        statement.bindString(1, startDate);
        statement.bindString(2, startDate);
        statement.bindString(3, endDate);
        statement.bindString(4, endDate);
        statement.bindLong(5, userId);
        statement.executeInsert();
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * Deletes the yearly rows for the year of startDate and the year of endDate only; for a range
     * spanning three calendar years the middle year is left alone.
     */
    public void deleteScaleYearlyAverageOfUser(int userId, String startDate, String endDate){

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // This lookup only decides whether the delete runs at all.
        Cursor cursor = db.rawQuery("Select * from ScaleYearlyAverages "+
                "where UserId="+userId,null);
        if(cursor.getCount()>0){
            // Year is compared with the four-digit text strftime('%Y') gives, the form the yearly
            // insert stores.
            String delete_Query = "Delete from ScaleYearlyAverages " +
                    "where Year in (strfTime('%Y', ?),strfTime('%Y', ?)) and UserId = "+userId;
            db.execSQL(delete_Query, new Object[]{startDate, endDate});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

    }

    /**
     * Rebuilds the yearly rows for the years of startDate and endDate from live, charted
     * measurements; a single year forms one row even when both dates fall in it.
     */
    public void insertScaleYearlyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String stmt = "Insert into ScaleYearlyAverages(UserId, Year, AvgWeightKg, AvgWeightPound, AvgBodyFatPct, AvgBodyFatPctUpper, AvgBodyFatPctLower, AvgWaterPct, AvgMusclePct, AvgMusclePctUpper, AvgMusclePctLower, IsManualRecord) " +
                "Select " +
                "UserId, " +
                "strfTime('%Y', MeasurementDate) AS Year, " +

                "avg(WeightKg) AS AvgWeightKg, " +
                "avg(WeightPound) AS AvgWeightPound, " +
                "avg(BodyFatPct) AS AvgBodyFatPct, " +
                "avg(BodyFatPctUpper) AS AvgBodyFatPctUpper, " +
                "avg(BodyFatPctLower) AS AvgBodyFatPctLower, " +
                "avg(WaterPct) AS AvgWaterPct, " +
                "avg(MusclePct) AS AvgMusclePct, " +
                "avg(MusclePctUpper) AS AvgMusclePctUpper, " +
                "avg(MusclePctLower) AS AvgMusclePctLower, " +
                "IsAddedManually AS IsManualRecord " +

                "from ScaleMeasurements " +
                "where strfTime('%Y', MeasurementDate) in (strfTime('%Y', ?),strfTime('%Y', ?)) " +
                "and UserId = ? " +
                "and IncludeInGraph = 1 " +
                "and ifnull(IsDeleted,0) = 0 " +
                "Group By strfTime('%Y', MeasurementDate) " +
                "Order by 2, 3";
        // Placeholders are 1 start, 2 end, 3 user id.
        SQLiteStatement statement = db.compileStatement(stmt);
        statement.bindString(1, startDate);
        statement.bindString(2, endDate);
        statement.bindLong(3, userId);
        statement.executeInsert();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns a list with at most one measurement, holding the fields named in columns. IsDeleted
     * is not filtered, so a soft-deleted row is returned too.
     */
    public ArrayList<ScaleMeasurement> getSelectedMeasurement(int scaleMeasurementId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] columns = {"MeasurementDate",
                "MeasurementTime",
                "WeightKg",
                "WeightPound",
                "BoneMassKg",
                "BoneMassPound",
                "BodyFatPct",
                "WaterPct",
                "MusclePct",
                "BMRKCal",
                "AMRKCal",
                "Comment",
                "Source",
                "IsAddedManually",
                "ActivityGrade"};
        // The id is bound as a string parameter; ScaleMeasurementID is assumed unique, and only
        // the first row is read.
        Cursor cursor = db.query("ScaleMeasurements", columns, "ScaleMeasurementID=?", new String[]{String.valueOf(scaleMeasurementId)}, null, null, null);
        ArrayList<ScaleMeasurement> scaleMeasurements = new ArrayList<ScaleMeasurement>();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            ScaleMeasurement scaleMeasurement = new ScaleMeasurement();
            scaleMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[0])));
            scaleMeasurement.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[1])));
            scaleMeasurement.setWeightKg(cursor.getFloat(cursor.getColumnIndex(columns[2])));
            scaleMeasurement.setWeightPound(cursor.getFloat(cursor.getColumnIndex(columns[3])));
            scaleMeasurement.setBoneMassKg(cursor.getFloat(cursor.getColumnIndex(columns[4])));
            scaleMeasurement.setBoneMassPound(cursor.getFloat(cursor.getColumnIndex(columns[5])));
            scaleMeasurement.setBodyFatPct(cursor.getFloat(cursor.getColumnIndex(columns[6])));
            scaleMeasurement.setWaterPct(cursor.getFloat(cursor.getColumnIndex(columns[7])));
            scaleMeasurement.setMusclePct(cursor.getFloat(cursor.getColumnIndex(columns[8])));
            scaleMeasurement.setBMRKCal(cursor.getInt(cursor.getColumnIndex(columns[9])));
            scaleMeasurement.setAMRKCal(cursor.getInt(cursor.getColumnIndex(columns[10])));
            scaleMeasurement.setComment(cursor.getString(cursor.getColumnIndex(columns[11])));
            scaleMeasurement.setSource(cursor.getString(cursor.getColumnIndex(columns[12])));
            // Only the stored value 1 becomes true; NULL or any other number gives false.
            scaleMeasurement.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[13])) == 1);
            scaleMeasurement.setActivityGrade(cursor.getInt(cursor.getColumnIndex(columns[14])));
            scaleMeasurements.add(scaleMeasurement);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return scaleMeasurements;
    }

    /**
     * Soft-deletes the MeasurementMedicationRef rows of a measurement and, for a synced user,
     * queues one sync record per deleted row. The first live row's Source must contain MMR; the
     * part from MMR onward is kept and prefixed with this device's APP_TYPE_AND_VERSION and
     * APP_DEVICE_ID to form UpdatedSource. Nothing happens when the measurement has no live links.
     */
    public void deleteMedicationRef(int scaleId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Only live rows are looked for here, but only the first row's Source is used.
        Cursor cursor = db.query("MeasurementMedicationRef", new String[]{"MeasurementMedicationId", "Source"}, "ScaleMeasurementID=? AND IsDeleted=0", new String[]{String.valueOf(scaleId)}, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // The cursor is closed right after reading Source and reopened below only on the sync
            // path.
            String source = cursor.getString(cursor.getColumnIndex("Source"));
            cursor.close();
            Date date = new Date();
            // Both stamps are formatted from one Date, so they name the same instant; GlobalTime
            // also serves below to find the rows this update touches.
            String updatedDate = Constants.getDateFormatting(date, FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
            String globalTime = Constants.getDateFormatting(date, FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true);
            // indexOf returns -1 when MMR is absent, and substring(-1, ...) then throws, which is
            // why the Source must contain MMR.
            String id = source.substring(source.indexOf("MMR"), source.length());
            String updatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + id;
            ContentValues values = new ContentValues();
            values.put("IsDeleted", 1);
            values.put("UpdatedDate", updatedDate);
            values.put("GlobalTime", globalTime);
            values.put("UpdatedSource", updatedSource);
            // The update matches all rows of the measurement, including ones already deleted, and
            // all of them get the same UpdatedSource and GlobalTime.
            db.update("MeasurementMedicationRef", values, "ScaleMeasurementID=" + scaleId, null);
            if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
                // The rows are found again by the UpdatedSource and GlobalTime just written, which
                // picks out exactly this update's rows as long as no other row shares both values.
                cursor = db.query("MeasurementMedicationRef", new String[]{"MeasurementMedicationId"}, "UpdatedSource=? AND IsDeleted=1 AND GlobalTime=?", new String[]{updatedSource, globalTime,}, null, null, null);

                // Each row's JSON is built and spliced the same way as in
                // manageMedicationRefHistory, so a change to that format has to be made in both
                // places.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    //then prepare sync json
                    String sql = "Select * from MeasurementMedicationRef " + "Where MeasurementMedicationId=" + cursor.getInt(cursor.getColumnIndex("MeasurementMedicationId"));
                    Cursor c = db.rawQuery(sql, null);
                    String json = CommonDataHelper.getJSONString(context, c);

                    json = json.replaceAll("MeasurementID", "BPMeasurementId");

                    c.moveToFirst();
                    int medicationId = c.getInt(c.getColumnIndex("MedicationId"));
                    sql = "Select Source from ScaleMeasurements " + "Where ScaleMeasurementID=" + c.getInt(c.getColumnIndex("ScaleMeasurementID"));
                    c.close();
                    c = db.rawQuery(sql, null);
                    c.moveToFirst();

                    json = json.substring(0, json.length() - 1);
                    json += ",";
                    json += "\\\"ScaleMeasurementRecordSource\\\":\\\"";
                    json += c.getString(c.getColumnIndex("Source"));
                    json += "\\\"}";


                    // The medication is looked up whether or not it was deleted.
                    sql = "Select Source from Medication " + "Where MedicationId=" + medicationId;
                    c.close();
                    c = db.rawQuery(sql, null);
                    c.moveToFirst();

                    json = json.substring(0, json.length() - 1);
                    json += ",";
                    json += "\\\"MedicationRecordSource\\\":\\\"";
                    json += c.getString(c.getColumnIndex("Source"));
                    json += "\\\"}";


                    ContentValues value = new ContentValues();
                    value.put("UserId", Constants.USER_ID);
                    value.put("TableName", "MeasurementMedicationRef");
                    value.put("RecordData", json);
                    db.insert("SynchronizationQueue", null, value);
                }
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Soft-deletes one live measurement: it sets IsDeleted, UpdatedDate, GlobalTime, and an
     * UpdatedSource built from the part of its Source starting at SCM, behind this device's
     * prefix. This method queues no sync entry and rebuilds no averages. A row that is missing or
     * already deleted is left as it is.
     */
    public void deleteScaleMeasurementRecord(int scaleId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Restricted to live rows, so a second call for the same id does nothing.
        Cursor cursor = db.query("ScaleMeasurements", new String[]{"ScaleMeasurementID", "Source"}, "ScaleMeasurementID=? AND IsDeleted=0", new String[]{String.valueOf(scaleId)}, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            String source = cursor.getString(cursor.getColumnIndex("Source"));

            Date date = new Date();
            String updatedDate = Constants.getDateFormatting(date, FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
            String globalTime = Constants.getDateFormatting(date, FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true);
            // Source must contain SCM, as the Source written by the batch insert does; without it,
            // indexOf gives -1 and substring throws.
            String id = source.substring(source.indexOf("SCM"), source.length());
            String updatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + id;
            ContentValues values = new ContentValues();
            values.put("IsDeleted", 1);
            values.put("UpdatedDate", updatedDate);
            values.put("GlobalTime", globalTime);
            values.put("UpdatedSource", updatedSource);
            // The update targets the id only; the IsDeleted filter was applied by the lookup
            // above.
            db.update("ScaleMeasurements", values, "ScaleMeasurementID=" + scaleId, null);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Marks average rows as deleted (IsDeleted = 1) for the current user instead of removing them.
     * The monthly and yearly rows are matched by the year and month of scaleMeasuredDate, which is
     * parsed with FORMATTER_HELPER.getDfmdySlash().
     */
    public void deleteScaleMeasurementAverageRecords(String scaleMeasuredDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put("IsDeleted", 1);
        String date = "";
        try {
            // A ParseException is logged and execution continues with the remaining updates.
            date = Constants.getDateFormatting((FORMATTER_HELPER.getDfmdySlash().parse(scaleMeasuredDate)), FORMATTER_HELPER.getDF_YMD_DASH(), false);
        } catch (ParseException e) {
            Log.e(TAG, "deleteScaleMeasurementAverageRecords()", e);
            log.error("deleteScaleMeasurementAverageRecords() - ", e);
        }
        String selection = "UserId=? and Date=?";
        String[] selectionArgs = {String.valueOf(Constants.USER_ID), ""};
        int count = db.update("ScaleDailyAverages", values, selection, selectionArgs);

        String month = "";
        String year = "";
        try {
            // The date is parsed a second time, so a failure is logged again in this block.
            Date parsedDate = FORMATTER_HELPER.getDfmdySlash().parse(scaleMeasuredDate);
            year = FORMATTER_HELPER.getDfyyyy().format(parsedDate);
            month = FORMATTER_HELPER.getDfMM().format(parsedDate);
        } catch (ParseException e) {
            Log.e(TAG, "deleteScaleMeasurementAverageRecords()", e);
            log.error("deleteScaleMeasurementAverageRecords() - ", e);
        }
        selection = "UserId=? and Year=? and Month=?";
        selectionArgs = new String[]{String.valueOf(Constants.USER_ID), year, month};
        // Month is formatted with getDfMM, which must yield the same two-digit text that the
        // monthly inserts store through strftime('%m') for rows to match.
        count = db.update("ScaleMonthlyAverages", values, selection, selectionArgs);

        // The weekly update matches a row when either of its boundary columns equals the bound
        // value.
        selection = "UserId=? and (WeekStartDate=? or WeekEndDate=?)";
        selectionArgs = new String[]{String.valueOf(Constants.USER_ID), "", ""};
        count = db.update("ScaleWeeklyAverages", values, selection, selectionArgs);

        selection = "UserId=? and Year=?";
        selectionArgs = new String[]{String.valueOf(Constants.USER_ID), year};
        count = db.update("ScaleYearlyAverages", values, selection, selectionArgs);

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Fills Dose, DoseUnit and HowOftenTaken of each medication in place from its live Medication
     * row and returns the same list; entries whose row is missing or deleted keep their previous
     * values.
     */
    public ArrayList<Medication> setMedicationData(ArrayList<Medication> medications) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (Medication medication: medications) {
            String sql = null;
            Cursor cursor = null;
            // The id is concatenated into the SQL and one query runs per medication, all on the
            // same open handle.
            sql = "Select * from Medication where IsDeleted=0 AND MedicationId=" + medication.getMedicationId();
            cursor = db.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                medication.setDoseValue(cursor.getDouble(cursor.getColumnIndex("Dose")));
                medication.setDoseUnit(cursor.getString(cursor.getColumnIndex("DoseUnit")));
                medication.setHowOftenTaken(cursor.getString(cursor.getColumnIndex("HowOftenTaken")));
                cursor.moveToNext();
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
        return medications;
    }

    /**
     * Loads every live measurement of the current user, newest day first, then newest time, then
     * highest id, and fills only id, date, time, weights, BMI, the three percentages, bone mass
     * and the manual flag.
     */
    public ArrayList<ScaleMeasurement> getGewichtData(){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] columns = {"ScaleMeasurementID","MeasurementDate",
                "MeasurementTime","WeightKg","WeightPound","BMI","BodyFatPct",
                "WaterPct","MusclePct","BoneMassKg","ActivityGrade","Comment",
                "IncludeInGraph","IsAddedManually","BoneMassPound" };
        String selectQuery = "UserId=" + Constants.USER_ID + " AND IsDeleted=0";
        //creating the select query
        String query = "Select * From " + "ScaleMeasurements" +" where UserId = "
                +Constants.USER_ID+" and ifnull(IsDeleted,0) = 0 Order By date(MeasurementDate) desc, MeasurementTime desc, ScaleMeasurementID desc";
        // Select * returns all columns; each is then located by name, so the order of the columns
        // array does not matter.
        Cursor cursor = db.rawQuery(query, null);
        ArrayList<ScaleMeasurement> scaleMeasurements = new ArrayList<ScaleMeasurement>();
        // moveToNext on a fresh cursor moves to the first row, so the loop covers every row and
        // none when the result is empty.
        while (cursor.moveToNext()){
            ScaleMeasurement scaleMeasurement = new ScaleMeasurement();

            scaleMeasurement.setScaleMeasurementID(cursor.getInt(cursor.getColumnIndex(columns[0])));
            scaleMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[1])));
            scaleMeasurement.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[2])));

            scaleMeasurement.setWeightKg(cursor.getFloat(cursor.getColumnIndex(columns[3])));
            scaleMeasurement.setWeightPound(cursor.getFloat(cursor.getColumnIndex(columns[4])));
            scaleMeasurement.setBMI(cursor.getFloat(cursor.getColumnIndex(columns[5])));
            scaleMeasurement.setBodyFatPct(cursor.getFloat(cursor.getColumnIndex(columns[6])));
            scaleMeasurement.setWaterPct(cursor.getFloat(cursor.getColumnIndex(columns[7])));
            scaleMeasurement.setMusclePct(cursor.getFloat(cursor.getColumnIndex(columns[8])));
            scaleMeasurement.setBoneMassKg(cursor.getFloat(cursor.getColumnIndex(columns[9])));
            // IsAddedManually is passed on as a string here, unlike the boolean setter used by
            // getSelectedMeasurement.
            scaleMeasurement.setAddedManually(cursor.getString(cursor.getColumnIndex(columns[13])));
            scaleMeasurement.setBoneMassPound(cursor.getFloat(cursor.getColumnIndex(columns[14])));
            scaleMeasurements.add(scaleMeasurement);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return scaleMeasurements ;
    }


    /**
     * Returns up to seven recent charted values of one metric for the current user, oldest first.
     * WEIGHT reads WeightPound or WeightKg according to METRIC_FORMAT, and BMI is not accepted.
     * Only rows with IncludeInGraph = 1 and a positive, non-null value count.
     */
    public ArrayList<GraphData> getGewichtChartGraphData(String column){

        ArrayList<GraphData> graphDataPoints = new ArrayList<GraphData>();
        int currentUserId = Constants.USER_ID;
        String columns[] = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        if(column.equals(BODY_FAT)){
            columns = new String[]{"BodyFatPct","MeasurementTime"};
        } else if(column.equals(WATER)){
            columns = new String[]{"WaterPct","MeasurementTime"};
        } else if(column.equals(MUSCLE)){
            columns = new String[]{"MusclePct","MeasurementTime"};
        } else if(column.equals(WEIGHT)){
            if(Constants.METRIC_FORMAT.equals("Imperial")){
                columns = new String[]{"WeightPound","MeasurementTime"};
            } else if(Constants.METRIC_FORMAT.equals("Metric")){
                columns = new String[]{"WeightKg","MeasurementTime"};
            }
        }
        // The chosen column name appears in the selection text twice; a key other than BODY_FAT,
        // WATER, MUSCLE or WEIGHT, or an unknown METRIC_FORMAT for WEIGHT, leaves columns null.
        Cursor cursor = db.query("ScaleMeasurements",
                columns,
                "UserId="+currentUserId+" AND IncludeInGraph=1 AND "+
                        columns[0]+" IS NOT NULL AND IsDeleted=0 AND "+columns[0]+" > 0",
                null,
                null,
                null,
                columns[1]+" DESC",
                "7");
        if(cursor.getCount()>0){
            // The query returns the seven newest rows newest first, and walking from last to first
            // reverses them. Example: rows at times t9 down to t3 come back as t3 to t9.
            for(cursor.moveToLast(); !cursor.isBeforeFirst(); cursor.moveToPrevious()){
                GraphData graphData = new GraphData();
                graphData.setValue(cursor.getDouble(cursor.getColumnIndex(columns[0])));
                graphData.setDate(cursor.getString(cursor.getColumnIndex(columns[1])));
                graphDataPoints.add(graphData);
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return graphDataPoints;
    }

    /**
     * Reads stored weight averages for a chart. date names the tab (Day, Week, MONTH or Year) and
     * graph the granularity; together they pick the daily, weekly, monthly or yearly table and the
     * kg or pound column. Only rows from the start of the year three years back onward are
     * returned, newest first.
     */
    public ArrayList<GraphData> getWeightChartGraphData(String date, int graph){
        ArrayList<GraphData> graphDataPoints = new ArrayList<GraphData>();

        int currentUserId = Constants.USER_ID;
        String tableName = "";
        String column[] = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // On the Day, Week and Month tabs, GRAPHYEAR is served from the monthly table, and each of
        // its rows is read as a year and a value only.
        if(date.equals(DAY) || date.equals(WEEK) || date.equals(MONTH)){
            if(graph==GRAPHNONE || graph==GRAPHDAY){
                tableName = "ScaleDailyAverages";

                if(Constants.METRIC_FORMAT.equals("Imperial")){
                    column = new String[]{"AvgWeightPound", "Date", "date(Date)"};
                } else if(Constants.METRIC_FORMAT.equals("Metric")){
                    column = new String[]{"AvgWeightKg", "Date", "date(Date)"};
                }
            }else if(graph==GRAPHWEEK){
                tableName = "ScaleWeeklyAverages";

                if(Constants.METRIC_FORMAT.equals("Imperial")){
                    column = new String[]{"AvgWeightPound", "WeekStartDate", "date(WeekStartDate) as Date"};
                } else if(Constants.METRIC_FORMAT.equals("Metric")){
                    column = new String[]{"AvgWeightKg", "WeekStartDate", "date(WeekStartDate) as Date"};
                }
            }else if(graph==GRAPHMONTH || graph==GRAPHYEAR){
                tableName = "ScaleMonthlyAverages";

                if(Constants.METRIC_FORMAT.equals("Imperial")){
                    // The Date alias pads Month to two digits with substr('00' || Month, -2, 2),
                    // which keeps the last two characters: month 3 gives 003, then 03; month 11
                    // gives 0011, then 11. The result is the first day of that month.
                    column = new String[]{"AvgWeightPound", "Year", "Month","date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date"};
                } else if(Constants.METRIC_FORMAT.equals("Metric")){
                    column = new String[]{"AvgWeightKg", "Year", "Month","date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date"};
                }
            }
        } else if(date.equals(YEAR)){
            // On the Year tab GRAPHNONE falls back to the monthly table, and only this tab with
            // GRAPHYEAR reads ScaleYearlyAverages.
            if(graph==GRAPHNONE || graph == GRAPHMONTH){
                tableName = "ScaleMonthlyAverages";
                if(Constants.METRIC_FORMAT.equals("Imperial")){
                    column = new String[]{"AvgWeightPound", "Year", "Month","date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date"};
                } else if(Constants.METRIC_FORMAT.equals("Metric")){
                    column = new String[]{"AvgWeightKg", "Year", "Month","date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date"};
                }
            } else if(graph == GRAPHWEEK) {
                tableName = "ScaleWeeklyAverages";
                if(Constants.METRIC_FORMAT.equals("Imperial")){
                    column = new String[]{"AvgWeightPound", "WeekStartDate", "date(WeekStartDate) as Date"};
                } else if(Constants.METRIC_FORMAT.equals("Metric")){
                    column = new String[]{"AvgWeightKg", "WeekStartDate", "date(WeekStartDate) as Date"};
                }
            } else if(graph == GRAPHDAY) {
                tableName = "ScaleDailyAverages";
                if(Constants.METRIC_FORMAT.equals("Imperial")){
                    column = new String[]{"AvgWeightPound", "Date", "date(Date)"};
                } else if(Constants.METRIC_FORMAT.equals("Metric")){
                    column = new String[]{"AvgWeightKg", "Date", "date(Date)"};
                }
            } else if(graph == GRAPHYEAR) {
                tableName = "ScaleYearlyAverages";
                if(Constants.METRIC_FORMAT.equals("Imperial")){
                    // The yearly Date is the first day of Year; SQLite column names ignore case,
                    // so YEAR here refers to the Year column.
                    column = new String[]{"AvgWeightPound", "Year", "date(YEAR || '-01-01') as Date"};
                } else if(Constants.METRIC_FORMAT.equals("Metric")){
                    column = new String[]{"AvgWeightKg", "Year", "date(YEAR || '-01-01') as Date"};
                }
            }
        }
        // Date in the filter resolves either to a Date column of the table or to the AS Date alias
        // built in the column list. In any year Y the cutoff is the start of year Y minus 3.
        // Combinations of date and graph not handled above, or METRIC_FORMAT values other than
        // Metric and Imperial, leave tableName and column unset, so only those inputs are valid.
        Cursor cursor = db.query(tableName,
                column,
                "UserId="+currentUserId+" AND "+column[0]+" IS NOT NULL AND "+
                        "IsDeleted=0 AND "+ column[0]+" > 0" +
                        " AND Date >= (SELECT date('now', 'start of year', '-3 year'))",
                null,
                null,
                null,
                graph==GRAPHMONTH || (date.equals(YEAR) && (graph == GRAPHMONTH || graph == GRAPHNONE)) ?  column[1]+" DESC, "+column[2]+" DESC" : column[1]+" DESC" );
        // Rows arrive newest first; month rows are sorted by Year, then Month, both descending,
        // for GRAPHMONTH and for the Year tab with GRAPHNONE.
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                GraphData graphData = new GraphData();

                // The fields set mirror the table choice: monthly rows set year and month, rows
                // keyed by year set the year, and daily or weekly rows set the date string from
                // the key column.
                if(date.equals(DAY) || date.equals(WEEK) || date.equals(MONTH)){
                    if(graph==GRAPHYEAR){
                        graphData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                        graphData.setYear(cursor.getInt(cursor.getColumnIndex(column[1])));
                    }
                    else if(graph==GRAPHMONTH){
                        graphData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                        graphData.setYear(cursor.getInt(cursor.getColumnIndex(column[1])));
                        graphData.setMonth(cursor.getInt(cursor.getColumnIndex(column[2])));
                    }else{
                        graphData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                        graphData.setDate(cursor.getString(cursor.getColumnIndex(column[1])));
                    }
                } else if(date.equals(YEAR)){
                    if(graph == GRAPHYEAR){
                        graphData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                        graphData.setYear(cursor.getInt(cursor.getColumnIndex(column[1])));
                    } else if(graph == GRAPHNONE || graph == GRAPHMONTH){
                        graphData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                        graphData.setYear(cursor.getInt(cursor.getColumnIndex(column[1])));
                        graphData.setMonth(cursor.getInt(cursor.getColumnIndex(column[2])));
                    } else {
                        graphData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                        graphData.setDate(cursor.getString(cursor.getColumnIndex(column[1])));
                    }
                }
                graphDataPoints.add(graphData);
                cursor.moveToNext();
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return graphDataPoints;
    }
    /**
     * Same table choice, filter, ordering and row mapping as getWeightChartGraphData, reading
     * AvgBodyFatPct with no unit choice; the four chart methods share this branching, so a change
     * to one has to be repeated in the others.
     */
    public ArrayList<GraphData> getBodyFatChartGraphData(String date, int graph){
        ArrayList<GraphData> graphDataPoints = new ArrayList<GraphData>();
        int currentUserId = Constants.USER_ID;
        String tableName = "";
        String column[] = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        if(date.equals(DAY) || date.equals(WEEK) || date.equals(MONTH)){
            if(graph==GRAPHNONE || graph==GRAPHDAY){
                tableName = "ScaleDailyAverages";
                // The third entry only adds a computed date column; the key column Date is the one
                // read into GraphData.
                column = new String[]{"AvgBodyFatPct", "Date", "date(Date)"};
            }else if(graph==GRAPHWEEK){
                tableName = "ScaleWeeklyAverages";
                column = new String[]{"AvgBodyFatPct", "WeekStartDate", "date(WeekStartDate) as Date"};
            }else if(graph==GRAPHMONTH || graph==GRAPHYEAR){
                tableName = "ScaleMonthlyAverages";
                // Month rows carry a first-of-month Date so the three-year filter works on the
                // monthly table too.
                column = new String[]{"AvgBodyFatPct", "Year", "Month","date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date"};
            }
        } else if(date.equals(YEAR)){
            if(graph==GRAPHNONE || graph == GRAPHMONTH){
                tableName = "ScaleMonthlyAverages";
                column = new String[]{"AvgBodyFatPct", "Year", "Month","date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date"};
            } else if(graph == GRAPHWEEK) {
                tableName = "ScaleWeeklyAverages";
                column = new String[]{"AvgBodyFatPct", "WeekStartDate", "date(WeekStartDate) as Date"};
            } else if(graph == GRAPHDAY) {
                tableName = "ScaleDailyAverages";
                column = new String[]{"AvgBodyFatPct", "Date", "date(Date)"};
            } else if(graph == GRAPHYEAR) {
                tableName = "ScaleYearlyAverages";
                // The yearly Date alias gives the first day of Year, which the three-year cutoff
                // compares against.
                column = new String[]{"AvgBodyFatPct", "Year", "date(YEAR || '-01-01') as Date"};
            }
        }
        Cursor cursor = db.query(tableName,
                column,
                "UserId="+currentUserId+" AND "+column[0]+" IS NOT NULL AND "+
                        "IsDeleted=0 AND "+ column[0]+" > 0" +
                        " AND Date >= (SELECT date('now', 'start of year', '-3 year'))",
                null,
                null,
                null,
                graph==GRAPHMONTH || (date.equals(YEAR) && (graph == GRAPHMONTH || graph == GRAPHNONE)) ?  column[1]+" DESC, "+column[2]+" DESC" : column[1]+" DESC" );
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                GraphData graphData = new GraphData();

                if(date.equals(DAY) || date.equals(WEEK) || date.equals(MONTH)){
                    if(graph==GRAPHYEAR){
                        graphData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                        graphData.setYear(cursor.getInt(cursor.getColumnIndex(column[1])));
                    }
                    else if(graph==GRAPHMONTH){
                        graphData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                        graphData.setYear(cursor.getInt(cursor.getColumnIndex(column[1])));
                        graphData.setMonth(cursor.getInt(cursor.getColumnIndex(column[2])));
                    }else{
                        graphData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                        graphData.setDate(cursor.getString(cursor.getColumnIndex(column[1])));
                    }
                } else if(date.equals(YEAR)){
                    if(graph == GRAPHYEAR){
                        graphData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                        graphData.setYear(cursor.getInt(cursor.getColumnIndex(column[1])));
                    } else if(graph == GRAPHNONE || graph == GRAPHMONTH){
                        graphData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                        graphData.setYear(cursor.getInt(cursor.getColumnIndex(column[1])));
                        graphData.setMonth(cursor.getInt(cursor.getColumnIndex(column[2])));
                    } else {
                        graphData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                        graphData.setDate(cursor.getString(cursor.getColumnIndex(column[1])));
                    }
                }
                graphDataPoints.add(graphData);
                cursor.moveToNext();
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return graphDataPoints;
    }
    /**
     * Water-percentage version of getWeightChartGraphData, reading AvgWaterPct from the same
     * tables with the same filter and ordering.
     */
    public ArrayList<GraphData> getWaterChartGraphData(String date, int graph){
        ArrayList<GraphData> graphDataPoints = new ArrayList<GraphData>();

        int currentUserId = Constants.USER_ID;
        String tableName = "";
        String column[] = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        if(date.equals(DAY) || date.equals(WEEK) || date.equals(MONTH)){
            if(graph==GRAPHNONE || graph==GRAPHDAY){
                tableName = "ScaleDailyAverages";
                column = new String[]{"AvgWaterPct", "Date", "date(Date)"};
            }else if(graph==GRAPHWEEK){
                tableName = "ScaleWeeklyAverages";
                column = new String[]{"AvgWaterPct", "WeekStartDate", "date(WeekStartDate) as Date"};
            }else if(graph==GRAPHMONTH || graph==GRAPHYEAR){
                tableName = "ScaleMonthlyAverages";
                column = new String[]{"AvgWaterPct", "Year", "Month","date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date"};
            }
        } else if(date.equals(YEAR)){
            if(graph==GRAPHNONE || graph == GRAPHMONTH){
                tableName = "ScaleMonthlyAverages";
                column = new String[]{"AvgWaterPct", "Year", "Month","date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date"};
            } else if(graph == GRAPHWEEK) {
                tableName = "ScaleWeeklyAverages";
                column = new String[]{"AvgWaterPct", "WeekStartDate", "date(WeekStartDate) as Date"};
            } else if(graph == GRAPHDAY) {
                tableName = "ScaleDailyAverages";
                column = new String[]{"AvgWaterPct", "Date", "date(Date)"};
            } else if(graph == GRAPHYEAR) {
                tableName = "ScaleYearlyAverages";
                column = new String[]{"AvgWaterPct", "Year", "date(YEAR || '-01-01') as Date"};
            }
        }
        Cursor cursor = db.query(tableName,
                column,
                "UserId="+currentUserId+" AND "+column[0]+" IS NOT NULL AND "+
                        "IsDeleted=0 AND "+ column[0]+" > 0" +
                        " AND Date >= (SELECT date('now', 'start of year', '-3 year'))",
                null,
                null,
                null,
                graph==GRAPHMONTH || (date.equals(YEAR) && (graph == GRAPHMONTH || graph == GRAPHNONE)) ?  column[1]+" DESC, "+column[2]+" DESC" : column[1]+" DESC" );
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                GraphData graphData = new GraphData();
                if(date.equals(DAY) || date.equals(WEEK) || date.equals(MONTH)){
                    if(graph==GRAPHYEAR){
                        graphData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                        graphData.setYear(cursor.getInt(cursor.getColumnIndex(column[1])));
                    }
                    else if(graph==GRAPHMONTH){
                        graphData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                        graphData.setYear(cursor.getInt(cursor.getColumnIndex(column[1])));
                        graphData.setMonth(cursor.getInt(cursor.getColumnIndex(column[2])));
                    }else{
                        graphData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                        graphData.setDate(cursor.getString(cursor.getColumnIndex(column[1])));
                    }
                } else if(date.equals(YEAR)){
                    if(graph == GRAPHYEAR){
                        graphData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                        graphData.setYear(cursor.getInt(cursor.getColumnIndex(column[1])));
                    } else if(graph == GRAPHNONE || graph == GRAPHMONTH){
                        graphData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                        graphData.setYear(cursor.getInt(cursor.getColumnIndex(column[1])));
                        graphData.setMonth(cursor.getInt(cursor.getColumnIndex(column[2])));
                    } else {
                        graphData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                        graphData.setDate(cursor.getString(cursor.getColumnIndex(column[1])));
                    }
                }
                graphDataPoints.add(graphData);
                cursor.moveToNext();
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return graphDataPoints;
    }
    /**
     * Muscle-percentage version of getWeightChartGraphData, reading AvgMusclePct from the same
     * tables with the same filter and ordering.
     */
    public ArrayList<GraphData> getMuscleChartGraphData(String date, int graph){
        ArrayList<GraphData> graphDataPoints = new ArrayList<GraphData>();
        int currentUserId = Constants.USER_ID;
        String tableName = "";
        String column[] = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        if(date.equals(DAY) || date.equals(WEEK) || date.equals(MONTH)){
            if(graph==GRAPHNONE || graph==GRAPHDAY){
                tableName = "ScaleDailyAverages";
                column = new String[]{"AvgMusclePct", "Date", "date(Date)"};
            }else if(graph==GRAPHWEEK){
                tableName = "ScaleWeeklyAverages";
                column = new String[]{"AvgMusclePct", "WeekStartDate", "date(WeekStartDate) as Date"};
            }else if(graph==GRAPHMONTH || graph==GRAPHYEAR){
                tableName = "ScaleMonthlyAverages";
                column = new String[]{"AvgMusclePct", "Year", "Month","date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date"};
            }
        } else if(date.equals(YEAR)){
            if(graph==GRAPHNONE || graph == GRAPHMONTH){
                tableName = "ScaleMonthlyAverages";
                column = new String[]{"AvgMusclePct", "Year", "Month","date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date"};
            } else if(graph == GRAPHWEEK) {
                tableName = "ScaleWeeklyAverages";
                column = new String[]{"AvgMusclePct", "WeekStartDate", "date(WeekStartDate) as Date"};
            } else if(graph == GRAPHDAY) {
                tableName = "ScaleDailyAverages";
                column = new String[]{"AvgMusclePct", "Date", "date(Date)"};
            } else if(graph == GRAPHYEAR) {
                tableName = "ScaleYearlyAverages";
                column = new String[]{"AvgMusclePct", "Year", "date(YEAR || '-01-01') as Date"};
            }
        }
        Cursor cursor = db.query(tableName,
                column,
                "UserId="+currentUserId+" AND "+column[0]+" IS NOT NULL AND "+
                        "IsDeleted=0 AND "+ column[0]+" > 0" +
                        " AND Date >= (SELECT date('now', 'start of year', '-3 year'))",
                null,
                null,
                null,
                graph==GRAPHMONTH || (date.equals(YEAR) && (graph == GRAPHMONTH || graph == GRAPHNONE)) ?  column[1]+" DESC, "+column[2]+" DESC" : column[1]+" DESC" );
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                GraphData graphData = new GraphData();
                if(date.equals(DAY) || date.equals(WEEK) || date.equals(MONTH)){
                    if(graph==GRAPHYEAR){
                        graphData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                        graphData.setYear(cursor.getInt(cursor.getColumnIndex(column[1])));
                    } else if(graph==GRAPHMONTH){
                        graphData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                        graphData.setYear(cursor.getInt(cursor.getColumnIndex(column[1])));
                        graphData.setMonth(cursor.getInt(cursor.getColumnIndex(column[2])));
                    } else{
                        graphData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                        graphData.setDate(cursor.getString(cursor.getColumnIndex(column[1])));
                    }
                } else if(date.equals(YEAR)){
                    if(graph == GRAPHYEAR){
                        graphData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                        graphData.setYear(cursor.getInt(cursor.getColumnIndex(column[1])));
                    } else if(graph == GRAPHNONE || graph == GRAPHMONTH){
                        graphData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                        graphData.setYear(cursor.getInt(cursor.getColumnIndex(column[1])));
                        graphData.setMonth(cursor.getInt(cursor.getColumnIndex(column[2])));
                    } else {
                        graphData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                        graphData.setDate(cursor.getString(cursor.getColumnIndex(column[1])));
                    }
                }
                graphDataPoints.add(graphData);
                cursor.moveToNext();
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return graphDataPoints;
    }

    /**
     * Counts live rows of the user with exactly the same MeasurementDate and MeasurementTime
     * strings; both insert overloads treat a positive result as a duplicate. The match is on text,
     * so the same instant written in another format is not found.
     */
    public int checkForDuplicateByUserId(int userId, String MeasurementDate, String MeasurementTime, double weightKg, double weightPound){
        int duplicateRecordsCount = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String selection = "UserId=? AND MeasurementDate=? AND MeasurementTime=? AND ifnull(IsDeleted,0) = 0";
        String[] selectionArgs = {String.valueOf(userId), MeasurementDate, MeasurementTime};

        // A null column list loads every column even though only the row count is used.
        Cursor cursor = db.query("ScaleMeasurements",null,selection,selectionArgs,null,null,null);


        if(cursor.getCount()>0){
            duplicateRecordsCount = cursor.getCount();
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return duplicateRecordsCount;
    }


    /**
     * Hard-deletes every weekly average row of the user; reCalculateAverages(int) calls it before
     * rebuilding.
     */
    public void deleteScaleWeeklyAverageOfUser(int userId){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from ScaleWeeklyAverages "+
                "where UserId="+userId,null);
        if(cursor.getCount()>0 && cursor != null){
            db.delete("ScaleWeeklyAverages", "UserId=?", new String[]{String.valueOf(userId)});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds all weekly averages of the user from live, charted measurements, with the same week
     * boundaries as the ranged version. Order by 2,4 sorts by week start and then by average kg,
     * which only fixes the order in which rows are added.
     */
    public void insertScaleWeeklyAverageOfUser(int userId ) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String stmt = "Insert into ScaleWeeklyAverages(" +
                "UserId, " +
                "WeekStartDate, " +
                "WeekEndDate, " +
                "AvgWeightKg, " +
                "AvgWeightPound, " +
                "AvgBodyFatPct, " +
                "AvgBodyFatPctUpper, " +
                "AvgBodyFatPctLower, " +
                "AvgWaterPct, " +
                "AvgMusclePct, " +
                "AvgMusclePctUpper," +
                " AvgMusclePctLower, " +
                "IsManualRecord) " +

                " Select " +
                "UserId, " +
                "date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, " +
                "date(MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, " +

                " avg(WeightKg) AS AvgWeightKg, " +
                "avg(WeightPound) AS AvgWeightPound, " +
                "avg(BodyFatPct) AS AvgBodyFatPct, " +
                "avg(BodyFatPctUpper) AS AvgBodyFatPctUpper, " +
                "avg(BodyFatPctLower) AS AvgBodyFatPctLower, " +
                "avg(WaterPct) AS AvgWaterPct, " +
                "avg(MusclePct) AS AvgMusclePct, " +
                "avg(MusclePctUpper) AS AvgMusclePctUpper, " +
                "avg(MusclePctLower) AS AvgMusclePctLower, " +
                "IsAddedManually AS IsManualRecord " +

                "from ScaleMeasurements " +

                "where " +
                " UserId = ? " +

                "and IncludeInGraph = 1 " +
                "and ifnull(IsDeleted,0) = 0 " +
                "Group By date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') Order by 2,4";
        if (Constants.FIRST_DAY_OF_WEEK != 0) {
            stmt = "Insert into ScaleWeeklyAverages(" +
                    "UserId, " +
                    "WeekStartDate, " +
                    "WeekEndDate, " +
                    "AvgWeightKg, " +
                    "AvgWeightPound, " +
                    "AvgBodyFatPct, " +
                    "AvgBodyFatPctUpper, " +
                    "AvgBodyFatPctLower, " +
                    "AvgWaterPct, " +
                    "AvgMusclePct, " +
                    "AvgMusclePctUpper," +
                    " AvgMusclePctLower, " +
                    "IsManualRecord) " +
                    " Select " +
                    "UserId, " +
                    "date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, " +
                    "date(MeasurementDate, 'start of day', 'weekday 0') AS WeekEndDate, " +

                    " avg(WeightKg) AS AvgWeightKg, " +
                    "avg(WeightPound) AS AvgWeightPound, " +
                    "avg(BodyFatPct) AS AvgBodyFatPct, " +
                    "avg(BodyFatPctUpper) AS AvgBodyFatPctUpper, " +
                    "avg(BodyFatPctLower) AS AvgBodyFatPctLower, " +
                    "avg(WaterPct) AS AvgWaterPct, " +
                    "avg(MusclePct) AS AvgMusclePct, " +
                    "avg(MusclePctUpper) AS AvgMusclePctUpper, " +
                    "avg(MusclePctLower) AS AvgMusclePctLower, " +
                    "IsAddedManually AS IsManualRecord " +

                    "from ScaleMeasurements " +

                    "where " +
                    " UserId = ? " +

                    "and IncludeInGraph = 1 " +
                    "and ifnull(IsDeleted,0) = 0 " +
                    "Group By date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') Order by 2,4";
        }
        // Only the user id is bound; there is no date limit, so every week with data gets a row.
        SQLiteStatement statement = db.compileStatement(stmt);
        statement.bindLong(1, userId);
        statement.executeInsert();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Hard-deletes every daily average row of the user.
     */
    public void deleteScaleDailyAverageOfUser(int userId){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from ScaleDailyAverages "+
                "where UserId="+userId,null);
        if(cursor.getCount()>0 && cursor != null){
            db.delete("ScaleDailyAverages", "UserId=?", new String[]{String.valueOf(userId)});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Hard-deletes every monthly average row of the user.
     */
    public void deleteScaleMonthlyAverageOfUser(int userId){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from ScaleMonthlyAverages "+
                "where UserId="+userId,null);
        if(cursor.getCount()>0 && cursor != null){
            db.delete("ScaleMonthlyAverages", "UserId=?", new String[]{String.valueOf(userId)});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Hard-deletes every yearly average row of the user.
     */
    public void deleteScaleYearlyAverageOfUser(int userId){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from ScaleYearlyAverages "+
                "where UserId="+userId,null);
        if(cursor.getCount()>0 && cursor != null){
            db.delete("ScaleYearlyAverages", "UserId=?", new String[]{String.valueOf(userId)});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }
    /**
     * Rebuilds all daily averages of the user from live, charted measurements, grouped by the
     * YYYY-MM-DD form of MeasurementDate, so several readings on one day become a single row.
     */
    public void insertScaleDailyAverageOfUser(int userId ) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String stmt = "Insert into ScaleDailyAverages(" +
                "UserId, " +
                "Date, " +
                "AvgWeightKg, " +
                "AvgWeightPound, " +
                "AvgBodyFatPct, " +
                "AvgBodyFatPctUpper, " +
                "AvgBodyFatPctLower, " +
                "AvgWaterPct, " +
                "AvgMusclePct, " +
                "AvgMusclePctUpper, " +
                "AvgMusclePctLower, " +
                "IsManualRecord)" +

                " Select " +
                "UserId," +
                " strfTime('%Y-%m-%d', MeasurementDate) AS Date, " +

                "avg(WeightKg) AS AvgWeightKg, " +
                "avg(WeightPound) AS AvgWeightPound, " +
                "avg(BodyFatPct) AS AvgBodyFatPct, " +
                "avg(BodyFatPctUpper) AS AvgBodyFatPctUpper, " +
                "avg(BodyFatPctLower) AS AvgBodyFatPctLower, " +
                "avg(WaterPct) AS AvgWaterPct, " +
                "avg(MusclePct) AS AvgMusclePct, " +
                "avg(MusclePctUpper) AS AvgMusclePctUpper, " +
                "avg(MusclePctLower) AS AvgMusclePctLower," +
                " IsAddedManually AS IsManualRecord" +

                " from ScaleMeasurements" +

                " Where UserId = ?" +

                " and IncludeInGraph = 1" +
                " and ifnull(IsDeleted,0) = 0" +
                " Group By strfTime('%Y-%m-%d', MeasurementDate)" +
                " Order by 2, 3";

        SQLiteStatement statement = db.compileStatement(stmt);
        statement.bindLong(1, userId);
        statement.executeInsert();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds all monthly averages of the user, one row per year and month, storing Year and
     * Month as strftime text.
     */
    public void insertScaleMonthlyAverageOfUser(int userId ) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String stmt = "Insert into ScaleMonthlyAverages(" +
                "UserId, " +
                "Year, " +
                "Month, " +
                "AvgWeightKg, " +
                "AvgWeightPound, " +
                "AvgBodyFatPct, " +
                "AvgBodyFatPctUpper, " +
                "AvgBodyFatPctLower, " +
                "AvgWaterPct, " +
                "AvgMusclePct, " +
                "AvgMusclePctUpper, " +
                "AvgMusclePctLower, " +
                "IsManualRecord) " +

                " Select " +
                "UserId, " +
                "strfTime('%Y', MeasurementDate) AS Year, " +
                "strfTime('%m', MeasurementDate) AS Month, " +

                "avg(WeightKg) AS AvgWeightKg, " +
                "avg(WeightPound) AS AvgWeightPound, " +
                "avg(BodyFatPct) AS AvgBodyFatPct, " +
                "avg(BodyFatPctUpper) AS AvgBodyFatPctUpper, " +
                "avg(BodyFatPctLower) AS AvgBodyFatPctLower, " +
                "avg(WaterPct) AS AvgWaterPct, " +
                "avg(MusclePct) AS AvgMusclePct, " +
                "avg(MusclePctUpper) AS AvgMusclePctUpper, " +
                "avg(MusclePctLower) AS AvgMusclePctLower, " +
                "IsAddedManually AS IsManualRecord " +

                "from ScaleMeasurements " +

                "where UserId = ? " +

                "and IncludeInGraph = 1 " +
                "and ifnull(IsDeleted,0) = 0 " +
                "Group By strfTime('%Y-%m', MeasurementDate) " +
                "Order by 2, 3, 4";
        SQLiteStatement statement = db.compileStatement(stmt);
        statement.bindLong(1, userId);
        statement.executeInsert();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds all yearly averages of the user, one row per four-digit year.
     */
    public void insertScaleYearlyAverageOfUser(int userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String stmt = "Insert into ScaleYearlyAverages(" +
                "UserId, " +
                "Year, " +
                "AvgWeightKg, " +
                "AvgWeightPound, " +
                "AvgBodyFatPct, " +
                "AvgBodyFatPctUpper, " +
                "AvgBodyFatPctLower, " +
                "AvgWaterPct, " +
                "AvgMusclePct, " +
                "AvgMusclePctUpper, " +
                "AvgMusclePctLower, " +
                "IsManualRecord) " +

                "Select " +
                "UserId, " +
                "strfTime('%Y', MeasurementDate) AS Year, " +

                "avg(WeightKg) AS AvgWeightKg, " +
                "avg(WeightPound) AS AvgWeightPound, " +
                "avg(BodyFatPct) AS AvgBodyFatPct, " +
                "avg(BodyFatPctUpper) AS AvgBodyFatPctUpper, " +
                "avg(BodyFatPctLower) AS AvgBodyFatPctLower, " +
                "avg(WaterPct) AS AvgWaterPct, " +
                "avg(MusclePct) AS AvgMusclePct, " +
                "avg(MusclePctUpper) AS AvgMusclePctUpper, " +
                "avg(MusclePctLower) AS AvgMusclePctLower, " +
                "IsAddedManually AS IsManualRecord " +

                "from ScaleMeasurements " +

                "where UserId = ? " +
                "and IncludeInGraph = 1 " +
                "and ifnull(IsDeleted,0) = 0 " +
                "Group By strfTime('%Y', MeasurementDate) " +
                "Order by 2, 3";
        SQLiteStatement statement = db.compileStatement(stmt);
        statement.bindLong(1, userId);
        statement.executeInsert();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }
    /**
     * Full rebuild: all four deletes run before any insert, so every period of the user is
     * recomputed from scratch. The deletes come first because the inserts do not replace existing
     * rows. Each step opens and closes the database on its own, and no transaction wraps the eight
     * steps.
     */
    public void reCalculateAverages(int userId){
        deleteScaleDailyAverageOfUser(userId);
        deleteScaleWeeklyAverageOfUser(userId);
        deleteScaleMonthlyAverageOfUser(userId);
        deleteScaleYearlyAverageOfUser(userId);
        insertScaleDailyAverageOfUser(userId);
        insertScaleWeeklyAverageOfUser(userId);
        insertScaleMonthlyAverageOfUser(userId);
        insertScaleYearlyAverageOfUser(userId);
    }

    /**
     * Partial rebuild for the periods touching startDate and endDate only; each step gets the same
     * pair, so the deleted and reinserted periods match. Example: two dates in different months of
     * one year refresh two days, up to two weeks, two months and one year.
     */
    public void reCalculateAverages(int userId, String startDate, String endDate){
        deleteScaleDailyAverageOfUser(userId, startDate, endDate);
        deleteScaleWeeklyAverageOfUser(userId, startDate, endDate);
        deleteScaleMonthlyAverageOfUser(userId, startDate, endDate);
        deleteScaleYearlyAverageOfUser(userId, startDate, endDate);
        insertScaleDailyAverageOfUser(userId, startDate, endDate);
        insertScaleWeeklyAverageOfUser(userId, startDate, endDate);
        insertScaleMonthlyAverageOfUser(userId, startDate, endDate);
        insertScaleYearlyAverageOfUser(userId, startDate, endDate);
    }

    /**
     * Returns a ScaleMeasurement holding only Impedance, taken from the current user's newest live
     * measurement that came from the scale (IsAddedManually = 0) by MeasurementTime. Returns null
     * when there is none or the query throws.
     */
    public ScaleMeasurement getLastScaleMeasurementImpedence() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ScaleMeasurement measurementImpedence = null;

        try {
            String[] columns = {"Impedance"};
            String selection = "UserId= ?" + " AND " +
                    "IsAddedManually" + " = " + "0" + " AND " +
                    "IsDeleted" + " = " + "0" + " ";

            //Running the select query
            Cursor cursor = db.query("ScaleMeasurements", columns, selection, new String[]{String.valueOf(Constants.USER_ID)}, null, null, "MeasurementTime DESC", "1");
            // getInt drops any fraction; getScaleMeasurementRecord stores impedance as an int
            // anyway.
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    measurementImpedence = new ScaleMeasurement();
                    measurementImpedence.setImpedance(cursor.getInt(cursor.getColumnIndex(columns[0])));
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            Log.e(TAG, "getLastScaleMeasurementImpedence()", ex);
            log.error("getLastScaleMeasurementImpedence() - ", ex);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return measurementImpedence;
    }

    /**
     * Returns one new GraphData per live row of the chosen average table for the user, so the list
     * size equals the row count. The Year tab reads ScaleMonthlyAverages.
     */
    public ArrayList<GraphData> selectScaleWeeklyAveragesByUserId(int userId, String graph) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ArrayList<GraphData> graphDataPoints = new ArrayList<GraphData>();
        String[] columns = null;
        String tableName = "";

        // An unknown graph string leaves tableName empty and columns null.
        if (graph.equals(DAY)) {
            tableName = "ScaleDailyAverages";
            columns = new String[]{"Date"};
        } else if (graph.equals(WEEK)) {
            tableName = "ScaleWeeklyAverages";
            columns = new String[]{"WeekStartDate", "WeekEndDate"};
        } else if (graph.equals(MONTH)) {
            tableName = "ScaleMonthlyAverages";
            columns = new String[]{"Year", "Month"};
        } else if (graph.equals(YEAR)) {
            tableName = "ScaleMonthlyAverages";
            columns = new String[]{"Year"};
        }
        // The user id is concatenated; no ORDER BY is given, so row order is left to SQLite.
        Cursor cursor = db.query(tableName,
                columns,
                "UserId=" + userId + " AND  IsDeleted=0",
                null,
                null,
                null,
                null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                GraphData graphData = new GraphData();
                graphDataPoints.add(graphData);
                cursor.moveToNext();
            }
        }
        cursor.close();

        DatabaseManager.getInstance().closeDatabase();
        return graphDataPoints;
    }

    /**
     * Returns MeasurementTime of the current user's newest live measurement, ordered by date and
     * then time, or an empty string when there is none or the query throws.
     */
    public String getLastScaleMeasurementTimestamp() {
        String measurementTimeStamp = "";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String[] columns = {"MeasurementTime"};
            String selection = "UserId= ?" + " AND " +
                    "IsDeleted" + " = " + "0";

            //Running the select query
            Cursor cursor = db.query("ScaleMeasurements", columns, selection, new String[]{String.valueOf(Constants.USER_ID)}, null, null, "MeasurementDate DESC, MeasurementTime DESC", "1");
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    measurementTimeStamp = cursor.getString(cursor.getColumnIndex(columns[0]));
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception ex) {
            Log.e(TAG, "getLastScaleMeasurementTimestamp()", ex);
            log.error("getLastScaleMeasurementTimestamp() - ", ex);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return measurementTimeStamp;
    }

    /**
     * Lists up to allRecords live measurements of the current user taken at or before
     * weightMeasuredDateTime, newest first, skipping currentScaleMeasurmentId. MeasurementTime is
     * compared as text, so the argument must use the stored format. Example: allRecords 1 returns
     * only the nearest earlier reading, or an empty list when there is none.
     */
    public ArrayList<ScaleMeasurement> getScaleMeasurmentListByMeasurementTime(int currentScaleMeasurmentId, String weightMeasuredDateTime, int allRecords) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ArrayList<ScaleMeasurement> scaleMeasurmentList = new ArrayList<>();

        try {
            //Columns to fetch in select query
            String[] columns = {"ScaleMeasurementID", "MeasurementDate", "MeasurementTime", "WeightKg", "WeightPound",
                    "BMI", "BodyFatPct", "WaterPct", "MusclePct", "BoneMassKg", "ActivityGrade", "Comment",
                    "IncludeInGraph", "IsAddedManually", "BoneMassPound"};

            // The limit is passed as the string form of allRecords, and the excluded id keeps an
            // edited measurement from appearing as its own predecessor.
            Cursor cursor = db.query("ScaleMeasurements", columns,
                    "UserId = " + Constants.USER_ID + " AND " +
                            "ScaleMeasurementID != " + currentScaleMeasurmentId + " AND " +
                            "ifnull(IsDeleted,0) = 0 AND " +
                            "MeasurementTime <= ?",
                    new String[]{String.valueOf(weightMeasuredDateTime)},
                    null,
                    null,
                    "MeasurementTime DESC",
                    String.valueOf(allRecords));

            if (cursor != null && cursor.getCount() > 0) {

                // moveToNext from the initial position reaches the first row, so no row is
                // skipped.
                while (cursor.moveToNext()) {
                    ScaleMeasurement scaleMeasurement = new ScaleMeasurement();

                    scaleMeasurement.setScaleMeasurementID(cursor.getInt(cursor.getColumnIndex(columns[0])));
                    scaleMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[1])));
                    scaleMeasurement.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[2])));

                    // Each MeasurementTime is also parsed with getDF_YMDHMS_DASH into epoch
                    // milliseconds; if that throws, the catch below returns the entries collected
                    // so far.
                    scaleMeasurement.setMeasurementTimeStamp(Constants.getDateStringToDateFormationParse(cursor.getString(cursor.getColumnIndex(columns[2])), FORMATTER_HELPER.getDF_YMDHMS_DASH(), false).getTime());

                    scaleMeasurement.setWeightKg(cursor.getFloat(cursor.getColumnIndex(columns[3])));
                    scaleMeasurement.setWeightPound(cursor.getFloat(cursor.getColumnIndex(columns[4])));
                    scaleMeasurement.setBMI(cursor.getFloat(cursor.getColumnIndex(columns[5])));
                    scaleMeasurement.setBodyFatPct(cursor.getFloat(cursor.getColumnIndex(columns[6])));
                    scaleMeasurement.setWaterPct(cursor.getFloat(cursor.getColumnIndex(columns[7])));
                    scaleMeasurement.setMusclePct(cursor.getFloat(cursor.getColumnIndex(columns[8])));
                    scaleMeasurement.setBoneMassKg(cursor.getFloat(cursor.getColumnIndex(columns[9])));
                    scaleMeasurement.setAddedManually(cursor.getString(cursor.getColumnIndex(columns[13])));
                    scaleMeasurement.setBoneMassPound(cursor.getFloat(cursor.getColumnIndex(columns[14])));
                    scaleMeasurmentList.add(scaleMeasurement);
                }
            }


            cursor.close();

        } catch (Exception ex) {
            Log.e(TAG, "getScaleMeasurmentListByMeasurementTime()", ex);
            log.error("getScaleMeasurmentListByMeasurementTime() - ", ex);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return scaleMeasurmentList;
    }

    /**
     * Returns the number of the current user's live measurements, counting NULL IsDeleted as live;
     * 0 when there are none or the query throws.
     */
    public int getMeasurementsCount() {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int countOfRecords = 0;
        try {
            // COUNT(*) always yields one row, so the count check only guards against an empty
            // cursor.
            String query = "SELECT COUNT(*) as count FROM ScaleMeasurements WHERE UserId = ? AND ifnull(IsDeleted,0) = 0";

            Cursor cursor = db.rawQuery(query,
                    new String[]{String.valueOf(Constants.USER_ID)});

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    countOfRecords = cursor.getInt(cursor.getColumnIndex("count"));
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception ex) {
            Log.e(TAG, "getMeasurementsCount()", ex);
            log.error("getMeasurementsCount() - ", ex);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return countOfRecords;

    }

    /**
     * Returns one GraphData per live measurement of the user from the start of the year ten years
     * back, with tabFor choosing which date parts are read. The query has no GROUP BY or DISTINCT,
     * so several measurements in one period give repeated entries, in ascending period order.
     */
    public ArrayList<GraphData> getScaleGraphHeaderRanges(int userId, String tabFor, String tabFilter) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<GraphData> graphDataPoints = new ArrayList<GraphData>();
        try {
            String tableName = "";

            String column[] = null;
            String orderBy = "";
            if (tabFor.equals(DAY)) {
                // On the Day tab the second column differs with tabFilter, but only column[0], the
                // YYYY-MM-DD date, is read below.
                if (tabFilter.equals(DAY))
                    column = new String[]{"strfTime('%Y-%m-%d', MeasurementDate)", "strftime('%H',MeasurementTime)"};
                else
                    column = new String[]{"strfTime('%Y-%m-%d', MeasurementDate)", "date(MeasurementDate)"};
                orderBy = "strfTime('%Y-%m-%d', MeasurementDate)";
                tableName = "ScaleMeasurements";
            } else if (tabFor.equals(WEEK)) {
                column = new String[]{"WeekStartDate", "WeekEndDate", "date(WeekEndDate) as Date"};
                orderBy = "WeekStartDate";
                tableName = "ScaleMeasurements";
            } else if (tabFor.equals(MONTH)) {
                // The Month tab builds the first day of each month the same way the average
                // queries do, padding the month to two digits.
                column = new String[]{"strfTime('%m', MeasurementDate)", "strfTime('%Y', MeasurementDate)", "date(strfTime('%Y', MeasurementDate) || '-' || substr('00' || strfTime('%m', MeasurementDate), -2, 2) || '-01') AS Date"};
                orderBy = "Date";
                tableName = "ScaleMeasurements";
            } else if (tabFor.equals(YEAR)) {
                // The Year tab yields the four-digit year and the first day of that year as Date.
                column = new String[]{"strfTime('%Y', MeasurementDate)", "date(strfTime('%Y', MeasurementDate) || '-01-01') as Date"};
                orderBy = "strfTime('%Y', MeasurementDate)";
                tableName = "ScaleMeasurements";
            }


            // The ten-year cutoff compares YYYY-MM-DD text, so in any year Y it starts at the
            // beginning of year Y minus 10.
            Cursor cursor = db.query(tableName,
                    column,
                    "UserId=" + userId + " AND " +
                            "IsDeleted=0 AND " +
                            "strfTime('%Y-%m-%d', MeasurementDate) >= (SELECT date('now', 'start of year', '-10 year'))",
                    null,
                    null,
                    null,
                    orderBy);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    GraphData graphData = new GraphData();

                    if (tabFor.equals(DAY)) {

                        // Unaliased expressions are looked up by their exact text, which is the
                        // name SQLite gives such result columns.
                        graphData.setDate(cursor.getString(cursor.getColumnIndex(column[0])));


                    } else if (tabFor.equals(WEEK)) {

                        // Aliased columns are read by their alias, Date here, rather than by the
                        // expression.
                        graphData.setDate(cursor.getString(cursor.getColumnIndex("Date")));
                        graphData.setWeekStartDate(cursor.getString(cursor.getColumnIndex(column[0])));
                        graphData.setWeekEndDate(cursor.getString(cursor.getColumnIndex(column[1])));
                    } else if (tabFor.equals(MONTH)) {


                        graphData.setDate(cursor.getString(cursor.getColumnIndex("Date")));
                        graphData.setMonth(cursor.getInt(cursor.getColumnIndex(column[0])));
                        graphData.setYear(cursor.getInt(cursor.getColumnIndex(column[1])));
                    } else if (tabFor.equals(YEAR)) {

                        graphData.setDate(cursor.getString(cursor.getColumnIndex("Date")));
                        graphData.setYear(cursor.getInt(cursor.getColumnIndex(column[0])));
                    }
                    graphDataPoints.add(graphData);
                    cursor.moveToNext();
                }
            }
            cursor.close();

        } catch (Exception ex) {
            Log.e(TAG, "getScaleGraphHeaderRanges()", ex);
            log.error("getScaleGraphHeaderRanges() - ", ex);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return graphDataPoints;
    }

    /**
     * Loads every listed column of one live measurement into a ScaleMeasurement, including
     * MeasurementTime parsed to epoch milliseconds. Returns null when the id is missing or
     * soft-deleted; if a later step throws, the partly filled object is returned.
     */
    public ScaleMeasurement getScaleMeasurementByMeasurementId(int scaleMeasurementId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ScaleMeasurement scaleMeasurement = null;
        try {
            String[] column = {"ScaleMeasurementID", "UserId", "MeasurementDate", "MeasurementTime", "WeightKg",
                    "WeightPound", "BodyFatPct", "BodyFatPctUpper", "BodyFatPctLower", "WaterPct", "MusclePct",
                    "MusclePctUpper", "MusclePctLower", "BoneMassKg", "BoneMassPound", "BMI",
                    "BMRKCal", "AMRKCal", "ActivityGrade", "Comment", "IncludeInGraph",
                    "IsAddedManually", "IsUpdatedManually", "DeviceId", "CreatedDate",
                    "UpdatedDate", "DeletedDate", "Revision", "IsDeleted", "GlobalTime", "IsNewRecord", "Impedance",
                    "Source", "UpdatedSource", "DeviceClientRelationshipId"};
            // Both the id and the IsDeleted value 0 are bound as strings.
            Cursor cursor = db.query("ScaleMeasurements", column, "ScaleMeasurementID=? AND " + "IsDeleted = ?",
                    new String[]{String.valueOf(scaleMeasurementId),
                            String.valueOf(0)},null,null,null);
            if (cursor.getCount() > 0) {

                cursor.moveToFirst();
                scaleMeasurement = new ScaleMeasurement();
                scaleMeasurement.setScaleMeasurementID(cursor.getInt(cursor.getColumnIndex(column[0])));
                scaleMeasurement.setUserId(cursor.getInt(cursor.getColumnIndex(column[1])));
                scaleMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex(column[2])));
                scaleMeasurement.setMeasurementTime(cursor.getString(cursor.getColumnIndex(column[3])));

                // The stored MeasurementTime must parse with getDF_YMDHMS_DASH, or the exception
                // stops the copy at this point.
                scaleMeasurement.setMeasurementTimeStamp(Constants.getDateStringToDateFormationParse(cursor.getString(cursor.getColumnIndex(column[3])), FORMATTER_HELPER.getDF_YMDHMS_DASH(), false).getTime());

                scaleMeasurement.setWeightKg(cursor.getFloat(cursor.getColumnIndex(column[4])));
                scaleMeasurement.setWeightPound(cursor.getFloat(cursor.getColumnIndex(column[5])));

                scaleMeasurement.setBodyFatPct(cursor.getFloat(cursor.getColumnIndex(column[6])));
                scaleMeasurement.setBodyFatPctUpper(cursor.getFloat(cursor.getColumnIndex(column[7])));
                scaleMeasurement.setBodyFatPctLower(cursor.getFloat(cursor.getColumnIndex(column[8])));
                scaleMeasurement.setWaterPct(cursor.getFloat(cursor.getColumnIndex(column[9])));
                scaleMeasurement.setMusclePct(cursor.getFloat(cursor.getColumnIndex(column[10])));
                scaleMeasurement.setMusclePctUpper(cursor.getFloat(cursor.getColumnIndex(column[11])));
                scaleMeasurement.setMusclePctLower(cursor.getFloat(cursor.getColumnIndex(column[12])));
                scaleMeasurement.setBoneMassKg(cursor.getFloat(cursor.getColumnIndex(column[13])));
                scaleMeasurement.setBoneMassPound(cursor.getFloat(cursor.getColumnIndex(column[14])));

                scaleMeasurement.setBMI(cursor.getFloat(cursor.getColumnIndex(column[15])));
                scaleMeasurement.setBMRKCal(cursor.getInt(cursor.getColumnIndex(column[16])));
                scaleMeasurement.setAMRKCal(cursor.getInt(cursor.getColumnIndex(column[17])));
                scaleMeasurement.setActivityGrade(cursor.getInt(cursor.getColumnIndex(column[18])));
                scaleMeasurement.setComment(cursor.getString(cursor.getColumnIndex(column[19])));

                // Flag columns become booleans only for the value 1.
                scaleMeasurement.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(column[20])) == 1);
                scaleMeasurement.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(column[21])) == 1);
                scaleMeasurement.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(column[22])) == 1);
                scaleMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex(column[23])));
                scaleMeasurement.setCreatedDate(cursor.getString(cursor.getColumnIndex(column[24])));
                scaleMeasurement.setUpdatedDate(cursor.getString(cursor.getColumnIndex(column[25])));
                scaleMeasurement.setDeletedDate(cursor.getString(cursor.getColumnIndex(column[26])));
                scaleMeasurement.setRevision(cursor.getInt(cursor.getColumnIndex(column[27])));
                scaleMeasurement.setIsDeleted(cursor.getInt(cursor.getColumnIndex(column[28])) == 1);
                scaleMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex(column[29])));

                scaleMeasurement.setIsNewRecord(cursor.getInt(cursor.getColumnIndex(column[30])) == 1);
                scaleMeasurement.setImpedance(cursor.getInt(cursor.getColumnIndex(column[31])));
                scaleMeasurement.setSource(cursor.getString(cursor.getColumnIndex(column[32])));
                scaleMeasurement.setUpdatedSource(cursor.getString(cursor.getColumnIndex(column[33])));
                scaleMeasurement.setDeviceClientRelationshipId(cursor.getInt(cursor.getColumnIndex(column[34])));
            }
        } catch (Exception ex) {
            Log.e(TAG, "getScaleMeasurementByMeasurementId()", ex);
            log.error("getScaleMeasurementByMeasurementId() - ", ex);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return scaleMeasurement;
    }

    /**
     * Lists the current user's live measurements with MeasurementTime between the two arguments
     * inclusive, newest first. The bounds are compared as text, so they must share the stored
     * format; a range given as a day's first and last second returns that day's readings.
     */
    public ArrayList<ScaleMeasurement> getScaleMeasurmentListFromStartDateToEndDate(String startDateTime, String endDateTime) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ArrayList<ScaleMeasurement> scaleMeasurmentList = new ArrayList<>();

        try {
            //Columns to fetch in select query
            String[] columns = {"ScaleMeasurementID", "MeasurementDate", "MeasurementTime", "WeightKg", "WeightPound",
                    "BMI", "BodyFatPct", "WaterPct", "MusclePct", "BoneMassKg", "ActivityGrade", "Comment",
                    "IncludeInGraph", "IsAddedManually", "BoneMassPound"};

            // Both bounds are bound parameters, while the user id is concatenated.
            Cursor cursor = db.query("ScaleMeasurements", columns,
                    "UserId = " + Constants.USER_ID + " AND " +
                            "ifnull(IsDeleted,0) = 0 AND " +
                            "MeasurementTime >= ? AND " +
                            "MeasurementTime <= ?",
                    new String[]{String.valueOf(startDateTime), String.valueOf(endDateTime)},
                    null,
                    null,
                    "MeasurementTime DESC");

            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    ScaleMeasurement scaleMeasurement = new ScaleMeasurement();

                    scaleMeasurement.setScaleMeasurementID(cursor.getInt(cursor.getColumnIndex(columns[0])));
                    scaleMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[1])));
                    scaleMeasurement.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[2])));

                    scaleMeasurement.setMeasurementTimeStamp(Constants.getDateStringToDateFormationParse(cursor.getString(cursor.getColumnIndex(columns[2])), FORMATTER_HELPER.getDF_YMDHMS_DASH(), false).getTime());

                    scaleMeasurement.setWeightKg(cursor.getFloat(cursor.getColumnIndex(columns[3])));
                    scaleMeasurement.setWeightPound(cursor.getFloat(cursor.getColumnIndex(columns[4])));
                    scaleMeasurement.setBMI(cursor.getFloat(cursor.getColumnIndex(columns[5])));
                    scaleMeasurement.setBodyFatPct(cursor.getFloat(cursor.getColumnIndex(columns[6])));
                    scaleMeasurement.setWaterPct(cursor.getFloat(cursor.getColumnIndex(columns[7])));
                    scaleMeasurement.setMusclePct(cursor.getFloat(cursor.getColumnIndex(columns[8])));
                    scaleMeasurement.setBoneMassKg(cursor.getFloat(cursor.getColumnIndex(columns[9])));
                    scaleMeasurement.setAddedManually(cursor.getString(cursor.getColumnIndex(columns[13])));
                    scaleMeasurement.setBoneMassPound(cursor.getFloat(cursor.getColumnIndex(columns[14])));
                    scaleMeasurmentList.add(scaleMeasurement);
                }
            }


            cursor.close();

        } catch (Exception ex) {
            Log.e(TAG, "getScaleMeasurmentListFromStartDateToEndDate()", ex);
            log.error("getScaleMeasurmentListFromStartDateToEndDate() - ", ex);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return scaleMeasurmentList;

    }

    /**
     * Builds chart points by averaging raw ScaleMeasurements on the fly, without the average
     * tables. graphType picks the averaged column, graph the tab and graphFormat the grouping;
     * startDate and endDate bound the rows. Most paths return groups newest first, while the Year
     * tab with GRAPHNONE or GRAPHMONTH uses its own query and returns months oldest first. Any
     * exception is logged and the points gathered so far are returned.
     */
    public ArrayList<GraphData> getChartGraphData(String graph, int graphFormat, String graphType, String startDate, String endDate) {
        ArrayList<GraphData> groupedGraphData = new ArrayList<GraphData>();
        try {

            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            String tableName = "ScaleMeasurements";

            String selectAverage = "";
            String column[] = null;
            String orderBy = "";
            String groupBy = "";
            String selectQuery = "";
            // selectQuery becomes the HAVING clause, which drops groups whose average is NULL,
            // that is, groups where every value of the column is NULL.
            if (graphType.equals(WEIGHT)) {
                if (Constants.METRIC_FORMAT.equals("Imperial")) {
                    selectAverage = "avg(WeightPound)";
                    selectQuery = "NOT(avg(WeightPound) IS NULL)";
                } else if (Constants.METRIC_FORMAT.equals("Metric")) {
                    selectAverage = "avg(WeightKg)";
                    selectQuery = "NOT(avg(WeightKg) IS NULL)";
                }
            } else if (graphType.equals(BODY_FAT)) {
                selectAverage = "avg(BodyFatPct)";
                selectQuery = "NOT(avg(BodyFatPct) IS NULL)";
            } else if (graphType.equals(WATER)) {
                selectAverage = "avg(WaterPct)";
                selectQuery = "NOT(avg(WaterPct) IS NULL)";
            } else if (graphType.equals(MUSCLE)) {
                selectAverage = "avg(MusclePct)";
                selectQuery = "NOT(avg(MusclePct) IS NULL)";
            }

            String query = "";
            String selectQueryList = "";
            if (graph.equals(DAY) || graph.equals(WEEK) || graph.equals(MONTH)) {
                if (graphFormat == GRAPHNONE || graphFormat == GRAPHDAY) {
                    // The Day tab groups by hour of MeasurementTime across the whole range. It
                    // adds the goal weights of the newest measurement in the range through scalar
                    // subqueries, so every hour carries the same goal values.
                    if (graph.equals(DAY)) {
                        column = new String[]{selectAverage, "strfTime('%Y-%m-%d', MeasurementDate)", "date(MeasurementDate)",
                                "strftime('%H',MeasurementTime)","WeightGoalKg", "WeightGoalLb",
                                "(SELECT WeightGoalKg FROM ScaleMeasurements "+
                                        "WHERE UserId = "+Constants.USER_ID+" AND IsDeleted = 0 AND date(strftime('%Y-%m-%d', MeasurementDate)) >= \"" + startDate + "\" AND date(strftime('%Y-%m-%d', MeasurementDate)) <= \"" + endDate + "\" ORDER BY MeasurementTime DESC LIMIT 1) AS WeightGoalKg",
                                "(SELECT WeightGoalLb FROM ScaleMeasurements WHERE UserId = "+Constants.USER_ID+" AND IsDeleted = 0 AND date(strftime('%Y-%m-%d', MeasurementDate)) >= \"" + startDate + "\" AND date(strftime('%Y-%m-%d', MeasurementDate)) <= \"" + endDate + "\" ORDER BY MeasurementTime DESC LIMIT 1) AS WeightGoalLb"};
                    } else {
                        // Week and Month tabs with daily grouping read the goal columns from one
                        // row of each day's group, as SQLite does for bare columns.
                        column = new String[]{selectAverage, "strfTime('%Y-%m-%d', MeasurementDate)", "date(MeasurementDate)","WeightGoalKg","WeightGoalLb"};
                    }
                } else if (graphFormat == GRAPHWEEK) {
                    // Weeks here always run Monday to Sunday ('weekday 0', then '-6 days'),
                    // whatever FIRST_DAY_OF_WEEK holds, unlike the weekly average tables.
                    column = new String[]{selectAverage, "date(MeasurementDate, 'start of day', 'weekday 0', '-6 days')", "date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') as Date"};
                } else if (graphFormat == GRAPHMONTH || graphFormat == GRAPHYEAR) {
                    column = new String[]{selectAverage, "strfTime('%Y', MeasurementDate)", "strfTime('%m', MeasurementDate)", "date(strfTime('%Y', MeasurementDate) || '-' || substr('00' || strfTime('%m', MeasurementDate), -2, 2) || '-01') AS Date"};
                }
            } else if (graph.equals(YEAR)) {
                if (graphFormat == GRAPHNONE || graphFormat == GRAPHMONTH) {
                    column = new String[]{selectAverage, "Year", "Month", "Date", "WeightGoalKg", "WeightGoalLb"};
                    // Groups the range by month and keeps only months with a non-zero average.
                    // Each month's goal is the average, over the days of that month, of the goal
                    // on that day's latest charted measurement with a non-zero goal. Example: if
                    // one day's latest goal is 70 and another day's is 68, the month's goal is 69.
                    selectQueryList = "SELECT     " + selectAverage + ",    " +
                            "strftime('%Y', sm.MeasurementDate) AS Year,    " +
                            "strftime('%m', sm.MeasurementDate) AS Month,    " +
                            "strftime('%Y-%m-%d', sm.MeasurementDate) AS Date,    " +
                            "(SELECT AVG(WeightGoalKg) FROM ScaleMeasurements sm2     WHERE strftime('%Y-%m', sm2.MeasurementDate) = strftime('%Y-%m', sm.MeasurementDate)     AND sm2.UserId = "+Constants.USER_ID+"     AND sm2.IncludeInGraph = 1     AND IFNULL(sm2.IsDeleted, 0) = 0     AND sm2.MeasurementTime = (SELECT MAX(MeasurementTime) FROM ScaleMeasurements sm3 WHERE strftime('%Y-%m-%d', sm3.MeasurementDate) = strftime('%Y-%m-%d', sm2.MeasurementDate) AND sm3.UserId = "+ Constants.USER_ID+" AND sm3.IncludeInGraph = 1 AND WeightGoalKg != 0 AND IFNULL(sm3.IsDeleted, 0) = 0)) AS WeightGoalKg,    (SELECT AVG(WeightGoalLb) FROM ScaleMeasurements sm2     WHERE strftime('%Y-%m', sm2.MeasurementDate) = strftime('%Y-%m', sm.MeasurementDate)     AND sm2.UserId = "+Constants.USER_ID+"     AND sm2.IncludeInGraph = 1     AND IFNULL(sm2.IsDeleted, 0) = 0     AND sm2.MeasurementTime = (SELECT MAX(MeasurementTime) FROM ScaleMeasurements sm3 WHERE strftime('%Y-%m-%d', sm3.MeasurementDate) = strftime('%Y-%m-%d', sm2.MeasurementDate) AND sm3.UserId = "+Constants.USER_ID+" AND sm3.IncludeInGraph = 1 AND WeightGoalLb != 0 AND IFNULL(sm3.IsDeleted, 0) = 0)) AS WeightGoalLb " +
                            "FROM ScaleMeasurements sm " +
                            "WHERE sm.UserId = "+Constants.USER_ID+"    " +
                            "AND sm.IncludeInGraph = 1    " +
                            "AND IFNULL(sm.IsDeleted, 0) = 0    " +
                            "AND sm.MeasurementDate BETWEEN \"" + startDate + "\" AND \"" + endDate + "\"  " +
                            "GROUP BY strftime('%Y-%m', sm.MeasurementDate)" +
                            " HAVING " + selectAverage + " IS NOT NULL AND " + selectAverage + " != 0" +
                            " ORDER BY sm.MeasurementDate";
                } else if (graphFormat == GRAPHWEEK) {
                    column = new String[]{selectAverage, "date(MeasurementDate, 'start of day', 'weekday 0', '-6 days')", "date(MeasurementDate, 'start of day', 'weekday 0', '-6 days')) as Date"};
                } else if (graphFormat == GRAPHDAY) {
                    // A daily grouping keyed by the YYYY-MM-DD form of MeasurementDate.
                    column = new String[]{selectAverage, "strfTime('%Y-%m-%d', MeasurementDate)", "date(MeasurementDate)"};
                } else if (graphFormat == GRAPHYEAR) {
                    // A yearly grouping keyed by the four-digit year, with the first day of that
                    // year as Date.
                    column = new String[]{selectAverage, "strfTime('%Y', MeasurementDate)", "date(strfTime('%Y', MeasurementDate) || '-01-01') as Date"};
                }
            }

            Cursor cursor;
            if (graph.equals(YEAR)) {
                // The Year tab runs the hand-built statement through db.query(String); the other
                // tabs go through the structured query with groupBy and orderBy chosen below.
                cursor = db.query(selectQueryList);
            } else {
                // startDate and endDate are pasted into the SQL inside double quotes. SQLite reads
                // a double-quoted token as a string literal when no column has that name, and the
                // comparison is textual, so both must be in YYYY-MM-DD form.
                query = "UserId=" + Constants.USER_ID + " AND " +
                        "IsDeleted=0 AND " +
                        "date(strftime('%Y-%m-%d', MeasurementDate)) >= \"" + startDate + "\" AND " +
                        "date(strftime('%Y-%m-%d', MeasurementDate)) <= \"" + endDate + "\"";

                // The Day tab groups by hour and orders by the date text. Other formats except
                // GRAPHMONTH group by column[1] and order by each group's latest MeasurementTime.
                // GRAPHMONTH groups by year and month and orders both descending. Example: the
                // Week tab with GRAPHWEEK groups by the Monday of each week and lists the week
                // with the latest reading first.
                if (graphFormat != GRAPHMONTH) {
                    if (graph.equals(DAY)) {
                        orderBy = column[1] + " DESC";
                        groupBy = column[3];
                    } else {
                        // max(MeasurementTime) orders groups by their newest reading rather than
                        // by the group key.
                        orderBy = "max(MeasurementTime) DESC";
                        groupBy = column[1];
                    }
                } else {
                    // Year and month text are both descending, so the newest month comes first.
                    orderBy = column[1] + " DESC, " + column[2] + " DESC";
                    groupBy = column[1] + " , " + column[2];
                }

                cursor = db.query(tableName,
                        column,
                        query,
                        null,
                        groupBy,
                        selectQuery,
                        orderBy);
            }

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    GraphData groupData = new GraphData();

                    if (graph.equals(DAY) || graph.equals(WEEK) || graph.equals(MONTH)) {
                        if (graphFormat == GRAPHYEAR) {
                            groupData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                            // Year and month come back as strftime text, so they go through
                            // Integer.valueOf: a month of 03 becomes 3.
                            groupData.setYear(Integer.valueOf(cursor.getString(cursor.getColumnIndex(column[1]))));
                        } else if (graphFormat == GRAPHMONTH) {
                            groupData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                            groupData.setYear(Integer.valueOf(cursor.getString(cursor.getColumnIndex(column[1]))));
                            groupData.setMonth(Integer.valueOf(cursor.getString(cursor.getColumnIndex(column[2]))));
                        } else if (graph.equals(DAY)) {
                            groupData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                            groupData.setDate(cursor.getString(cursor.getColumnIndex(column[1])));
                            // The hour text, 00 to 23, becomes an int the same way.
                            groupData.setHour(Integer.valueOf(cursor.getString(cursor.getColumnIndex(column[3]))));
                            groupData.setWeightGoalKg(cursor.getDouble(cursor.getColumnIndex(column[4])));
                            groupData.setWeightGoalLb(cursor.getDouble(cursor.getColumnIndex(column[5])));
                        } else {
                            groupData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                            groupData.setDate(cursor.getString(cursor.getColumnIndex(column[1])));
                            groupData.setWeightGoalKg(cursor.getDouble(cursor.getColumnIndex(column[3])));
                            groupData.setWeightGoalLb(cursor.getDouble(cursor.getColumnIndex(column[4])));
                        }
                    } else if (graph.equals(YEAR)) {
                        // On the Year tab with GRAPHYEAR, column[1] holds the four-digit year
                        // text.
                        if (graphFormat == GRAPHYEAR) {
                            groupData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                            groupData.setYear(Integer.valueOf(cursor.getString(cursor.getColumnIndex(column[1]))));
                        } else if (graphFormat == GRAPHNONE || graphFormat == GRAPHMONTH) {
                            groupData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                            groupData.setYear(Integer.valueOf(cursor.getString(cursor.getColumnIndex(column[1]))));
                            groupData.setMonth(Integer.valueOf(cursor.getString(cursor.getColumnIndex(column[2]))));
                            // Goal values sit at indexes 4 and 5, the WeightGoalKg and
                            // WeightGoalLb aliases of the hand-built query.
                            groupData.setWeightGoalKg(cursor.getDouble(cursor.getColumnIndex(column[4])));
                            groupData.setWeightGoalLb(cursor.getDouble(cursor.getColumnIndex(column[5])));
                        } else {
                            groupData.setValue(cursor.getDouble(cursor.getColumnIndex(column[0])));
                            groupData.setDate(cursor.getString(cursor.getColumnIndex(column[1])));
                        }
                    }

                    groupedGraphData.add(groupData);
                    cursor.moveToNext();
                }
            }
            cursor.close();


            DatabaseManager.getInstance().closeDatabase();
        } catch (Exception ex) {
            log.error("getChartGraphData() - ", ex);
        }
        return groupedGraphData;
    }

    /**
     * Counts the current user's live measurements with MeasurementTime between the bounds
     * inclusive, compared as text; 0 when there are none or the query throws.
     */
    public int countScaleMeasurmentsFromStartDateToEndDate(String startDateTime, String endDateTime) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int countOfRecords = 0;
        try {
            //Columns to fetch in select query
            String[] columns = {"COUNT(*) as count"};

            // COUNT(*) is aliased to count so it can be read by name below.
            Cursor cursor = db.query("ScaleMeasurements", columns,
                    "UserId = " + Constants.USER_ID + " AND " +
                            "ifnull(IsDeleted,0) = 0 AND " +
                            "MeasurementTime >= ? AND " +
                            "MeasurementTime <= ?",
                    new String[]{String.valueOf(startDateTime), String.valueOf(endDateTime)},
                    null,
                    null,
                    null,
                    null);

            // The count condition and moveToFirst guard the read; the aggregate yields one row
            // even when nothing matches.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                countOfRecords = cursor.getInt(cursor.getColumnIndex("count"));
            }


            cursor.close();

        } catch (Exception ex) {
            Log.e(TAG, "countScaleMeasurmentsFromStartDateToEndDate()", ex);
            log.error("countScaleMeasurmentsFromStartDateToEndDate() - ", ex);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return countOfRecords;
    }

    /**
     * Returns the distinct MeasurementDate values of the user's live measurements in ascending
     * text order, cut to their first ten characters. Each stored value needs at least ten
     * characters, and DISTINCT compares whole values, so two values differing only after the tenth
     * character give the same entry twice.
     */
    public ArrayList<String> getWeightDates(int userId) {
        ArrayList<String> weightDates = new ArrayList<String>();
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            // IsDeleted is compared with = 0, so rows with NULL there are left out.
            String query = "Select DISTINCT MeasurementDate from ScaleMeasurements where UserId = " + userId + " and IsDeleted=0 order by MeasurementDate";
            Cursor c = sqLiteDatabase.rawQuery(query, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // substring(0, 10) keeps the first ten characters of each value.
                    weightDates.add(c.getString(c.getColumnIndex("MeasurementDate")).substring(0, 10));
                    c.moveToNext();
                }
            }
            c.close();
        } catch (Exception e) {
            Log.e(TAG, "getWeightDates()", e);
            log.error("getWeightDates() - ", e);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return weightDates;
    }


    /**
     * Returns the given user's live measurements whose MeasurementDate starts with the day of
     * MeasurementDate, newest first. The argument is parsed as a full date-time and reduced to its
     * day; on a ParseException the raw argument is used as the LIKE prefix instead.
     */
    public ArrayList<ScaleMeasurement> SelectScaleMeasurementsByDate(String MeasurementDate, int currentUser) {
        String date = MeasurementDate;
        Log.e("WeiCurrent User", "Current User => " + currentUser + " MeasurementDate => " + MeasurementDate);
        try {
            // On success, date becomes the day part, and the query appends % to match every stored
            // value beginning with it.
            Date parsedDate = Constants.getDateStringToDateFormationParse(MeasurementDate, FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
            date = Constants.getDateFormatting(parsedDate, FORMATTER_HELPER.getDF_YMD_DASH(), false);
        } catch (ParseException e) {
            log.error(TAG + "Error in parsing date and measurementDate" + e);
        }

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] columns = {"ScaleMeasurementID","UserId","MeasurementDate",
                "MeasurementTime","WeightKg","WeightPound","BodyFatPct",
                "BodyFatPctUpper","BodyFatPctLower","WaterPct","MusclePct",
                "MusclePctUpper","MusclePctLower","BoneMassKg","BoneMassPound",
                "BMI","BMRKCal","AMRKCal","ActivityGrade","Comment",
                "IncludeInGraph","IsAddedManually","IsUpdatedManually",
                "DeviceId","CreatedDate","UpdatedDate","DeletedDate",
                "Revision","IsDeleted","GlobalTime","IsNewRecord",
                "Impedance","Source","UpdatedSource","DeviceClientRelationshipId"};
        // The date prefix is bound as a parameter, while currentUser is concatenated into the
        // text.
        Cursor cursor = db.rawQuery("Select * From " + "ScaleMeasurements" +
                " where UserId = " + currentUser + " and MeasurementDate LIKE ?"
                + " and ifnull(IsDeleted,0) = 0 Order By date(MeasurementDate) desc, MeasurementTime desc", new String[]{date + "%"});
        ArrayList<ScaleMeasurement> scaleMeasurements = new ArrayList<ScaleMeasurement>();
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    ScaleMeasurement scaleMeasurement = new ScaleMeasurement();
                    scaleMeasurement.setScaleMeasurementID(cursor.getInt(cursor.getColumnIndex(columns[0])));
                    scaleMeasurement.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
                    scaleMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                    scaleMeasurement.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[3])));

                    scaleMeasurement.setWeightKg(cursor.getFloat(cursor.getColumnIndex(columns[4])));
                    scaleMeasurement.setWeightPound(cursor.getFloat(cursor.getColumnIndex(columns[5])));
                    scaleMeasurement
                            .setBodyFatPct(cursor.getFloat(cursor.getColumnIndex(columns[6])));
                    scaleMeasurement
                            .setBodyFatPctUpper(cursor.getFloat(cursor.getColumnIndex(columns[7])));
                    scaleMeasurement
                            .setBodyFatPctLower(cursor.getFloat(cursor.getColumnIndex(columns[8])));
                    scaleMeasurement.setWaterPct(cursor.getFloat(cursor.getColumnIndex(columns[9])));
                    scaleMeasurement.setMusclePct(cursor.getFloat(cursor.getColumnIndex(columns[10])));
                    scaleMeasurement
                            .setMusclePctUpper(cursor.getFloat(cursor.getColumnIndex(columns[11])));
                    scaleMeasurement
                            .setMusclePctLower(cursor.getFloat(cursor.getColumnIndex(columns[12])));
                    scaleMeasurement.setBoneMassKg(cursor.getFloat(cursor.getColumnIndex(columns[13])));
                    scaleMeasurement
                            .setBoneMassPound(cursor.getFloat(cursor.getColumnIndex(columns[14])));

                    scaleMeasurement.setBMI(cursor.getFloat(cursor.getColumnIndex(columns[15])));
                    scaleMeasurement.setBMRKCal(cursor.getInt(cursor.getColumnIndex(columns[16])));
                    scaleMeasurement.setAMRKCal(cursor.getInt(cursor.getColumnIndex(columns[17])));
                    scaleMeasurement
                            .setActivityGrade(cursor.getInt(cursor.getColumnIndex(columns[18])));
                    scaleMeasurement.setComment(cursor.getString(cursor.getColumnIndex(columns[19])));
                    scaleMeasurement.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[20])) == 1);
                    scaleMeasurement.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[21])) == 1);
                    scaleMeasurement.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(columns[22])) == 1);
                    scaleMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[23])));
                    // NULL date fields are skipped, so the setter is not called for them.
                    if (cursor.getString(cursor.getColumnIndex(columns[24])) != null) {
                        scaleMeasurement
                                .setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[24])));
                    }
                    if (cursor.getString(cursor.getColumnIndex(columns[25])) != null) {
                        scaleMeasurement
                                .setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[25])));
                    }
                    scaleMeasurement.setRevision(cursor.getInt(cursor.getColumnIndex(columns[27])));
                    if (cursor.getString(cursor.getColumnIndex(columns[26])) != null) {
                        scaleMeasurement.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[26])));
                    }
                    scaleMeasurement.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[28])) == 1);
                    if (cursor.getString(cursor.getColumnIndex(columns[29])) != null) {
                        scaleMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[29])));
                    }
                    scaleMeasurement.setIsNewRecord(cursor.getInt(cursor.getColumnIndex(columns[30])) == 1);

                    scaleMeasurements.add(scaleMeasurement);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return scaleMeasurements;
    }

    /**
     * Returns live measurements of every user with MeasurementDate between startDate and endDate
     * inclusive. The parameters arrive as (endDate, startDate) and are bound in start, end order.
     */
    public ArrayList<ScaleMeasurement> getScaleMeasurementData(String endDate, String startDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] columns = {"ScaleMeasurementID","UserId","MeasurementDate",
                "MeasurementTime","WeightKg","WeightPound","BodyFatPct",
                "BodyFatPctUpper","BodyFatPctLower","WaterPct","MusclePct",
                "MusclePctUpper","MusclePctLower","BoneMassKg","BoneMassPound",
                "BMI","BMRKCal","AMRKCal","ActivityGrade","Comment",
                "IncludeInGraph","IsAddedManually","IsUpdatedManually",
                "DeviceId","CreatedDate","UpdatedDate","DeletedDate",
                "Revision","IsDeleted","GlobalTime","IsNewRecord",
                "Impedance","Source","UpdatedSource","DeviceClientRelationshipId"};
        // BETWEEN compares MeasurementDate as text against the two bounds, and no UserId condition
        // is applied.
        Cursor cursor = db.rawQuery("Select * From " + "ScaleMeasurements" +
                " WHERE ifnull(IsDeleted,0) = 0 AND " +
                "MeasurementDate BETWEEN ? AND ?", new String[]{String.valueOf(startDate), String.valueOf(endDate)});
        ArrayList<ScaleMeasurement> scaleMeasurements = new ArrayList<>();
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    ScaleMeasurement scaleMeasurement = new ScaleMeasurement();
                    scaleMeasurement.setScaleMeasurementID(cursor.getInt(cursor.getColumnIndex(columns[0])));
                    scaleMeasurement.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
                    scaleMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                    scaleMeasurement.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[3])));

                    scaleMeasurement.setWeightKg(cursor.getFloat(cursor.getColumnIndex(columns[4])));
                    scaleMeasurement.setWeightPound(cursor.getFloat(cursor.getColumnIndex(columns[5])));
                    scaleMeasurement
                            .setBodyFatPct(cursor.getFloat(cursor.getColumnIndex(columns[6])));
                    scaleMeasurement
                            .setBodyFatPctUpper(cursor.getFloat(cursor.getColumnIndex(columns[7])));
                    scaleMeasurement
                            .setBodyFatPctLower(cursor.getFloat(cursor.getColumnIndex(columns[8])));
                    scaleMeasurement.setWaterPct(cursor.getFloat(cursor.getColumnIndex(columns[9])));
                    scaleMeasurement.setMusclePct(cursor.getFloat(cursor.getColumnIndex(columns[10])));
                    scaleMeasurement
                            .setMusclePctUpper(cursor.getFloat(cursor.getColumnIndex(columns[11])));
                    scaleMeasurement
                            .setMusclePctLower(cursor.getFloat(cursor.getColumnIndex(columns[12])));
                    scaleMeasurement.setBoneMassKg(cursor.getFloat(cursor.getColumnIndex(columns[13])));
                    scaleMeasurement
                            .setBoneMassPound(cursor.getFloat(cursor.getColumnIndex(columns[14])));

                    scaleMeasurement.setBMI(cursor.getFloat(cursor.getColumnIndex(columns[15])));
                    scaleMeasurement.setBMRKCal(cursor.getInt(cursor.getColumnIndex(columns[16])));
                    scaleMeasurement.setAMRKCal(cursor.getInt(cursor.getColumnIndex(columns[17])));
                    scaleMeasurement
                            .setActivityGrade(cursor.getInt(cursor.getColumnIndex(columns[18])));
                    scaleMeasurement.setComment(cursor.getString(cursor.getColumnIndex(columns[19])));
                    scaleMeasurement.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[20])) == 1);
                    scaleMeasurement.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[21])) == 1);
                    scaleMeasurement.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(columns[22])) == 1);
                    scaleMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[23])));
                    if (cursor.getString(cursor.getColumnIndex(columns[24])) != null) {
                        scaleMeasurement
                                .setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[24])));
                    }
                    if (cursor.getString(cursor.getColumnIndex(columns[25])) != null) {
                        scaleMeasurement
                                .setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[25])));
                    }
                    scaleMeasurement.setRevision(cursor.getInt(cursor.getColumnIndex(columns[27])));
                    if (cursor.getString(cursor.getColumnIndex(columns[26])) != null) {
                        scaleMeasurement.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[26])));
                    }
                    scaleMeasurement.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[28])) == 1);
                    if (cursor.getString(cursor.getColumnIndex(columns[29])) != null) {
                        scaleMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[29])));
                    }
                    scaleMeasurement.setIsNewRecord(cursor.getInt(cursor.getColumnIndex(columns[30])) == 1);

                    scaleMeasurements.add(scaleMeasurement);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return scaleMeasurements;
    }

    /**
     * Returns every distinct MeasurementDate of the user's live measurements, exactly as stored
     * and in no specified order.
     */
    public ArrayList<String> getScaleDatesForDiary(int userId) {

        SQLiteDatabase sqLiteDatabase;
        sqLiteDatabase = DatabaseManager.getInstance().openDatabase();

        // The user id is written into the SQL as a quoted literal.
        String MEASURE_QUERY = "SELECT DISTINCT MeasurementDate FROM ScaleMeasurements where UserId = '" + userId + "' and ifnull(IsDeleted,0) = 0";
        Cursor cursor = sqLiteDatabase.rawQuery(MEASURE_QUERY, null);
        ArrayList<String> scaleDates = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                scaleDates.add(cursor.getString(0));
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return scaleDates;
    }

    /**
     * Loads full medication details for each live medication linked to the measurement through a
     * live reference row, selecting all columns of both joined tables.
     */
    public ArrayList<Medication> getMedicationData(int scaleId) {
        ArrayList<Medication> medications = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // The join condition and both IsDeleted filters match getMedicationName, so both methods
        // see the same set of medications.
        Cursor cursor = db.rawQuery("Select * From " + "MeasurementMedicationRef" +
                " mref,Medication m where m.IsDeleted=0 AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId and ScaleMeasurementID=" + scaleId, null);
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
                    medications.add(medication);
                    cursor.moveToNext();
                }
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return medications;
    }


    /**
     * Decodes one package from the scale into a record, stores it through the batch insert and
     * returns that call's count. Multi-byte values are little-endian: the low byte sits at the
     * lower index, and each byte is masked with 0xff so negative Java bytes read as 0 to 255.
     * Example: 0x10 at [1] and 0x27 at [2] form 0x2710, which is 10000.
     */
    public int insertMeasurementReceivedByScale(int activityLevel, ReceivedMeasurementPackage measurementPackage, int deviceId) {
        log.debug(TAG + " insertMeasurementReceivedByScale => " + "ActivityLevel : " + activityLevel +
                ", measurements.bodyCompositionData:" + measurementPackage.bodyCompositionData +
                ", measurements.weightMeasurementData:" + measurementPackage.weightMeasurementData);
        int insertCount;
        ArrayList<ContentValues> scaleRecords = new ArrayList<>();
        // Both arrays are kept in fields, so they remain readable after this call returns.
        weightScaleData = measurementPackage.weightMeasurementData;
        bodyCompositionData = measurementPackage.bodyCompositionData;
        Calendar cal = Calendar.getInstance();
        flagsWeightMeasurement = new byte[1];
        flagsWeightMeasurement[0] = weightScaleData[0];

        // The formula below reduces to raw * 5 / 1000 kg: raw 10000 gives 10 * 5 = 50.0 kg.
        log.debug(TAG + " insertMeasurementReceivedByScale => " +
                "weight Kg: weightScaleData[2]" + weightScaleData[2] + "-weightScaleData[1]-" + weightScaleData[1]);
        // weight comes in steps of 5 g
        weightKg = (((weightScaleData[1] & 0xff)
                + ((weightScaleData[2] << 8) & 0xff00)) / 1000.0) * 5.0 * 1000.0 / 1000.0;

        // Two flag bytes come from the body-composition array before its values, which start at
        // index 2.
        flagsBodyComposition = new byte[2];
        flagsBodyComposition[0] = bodyCompositionData[0];
        flagsBodyComposition[1] = bodyCompositionData[1];

        // Year is the only date field stored in two bytes; Calendar months count from 0, so the
        // month byte is reduced by one. Milliseconds are never set and keep the value
        // Calendar.getInstance() took from the current time.
        cal.set(Calendar.YEAR, (((weightScaleData[4] << 8) & 0xff00)
                + ((weightScaleData[3]) & 0xff)));
        cal.set(Calendar.MONTH, ((weightScaleData[5]) & 0xff) - 1);
        cal.set(Calendar.DAY_OF_MONTH, ((weightScaleData[6]) & 0xff));
        cal.set(Calendar.HOUR_OF_DAY, ((weightScaleData[7]) & 0xff));
        cal.set(Calendar.MINUTE, ((weightScaleData[8]) & 0xff));
        cal.set(Calendar.SECOND, ((weightScaleData[9]) & 0xff));

        // Calendar uses the device's default time zone, so the same bytes map to different
        // instants in different zones.
        timeStampMeasurement = cal.getTimeInMillis();

        // A single byte, read as 0 to 255.
        userIndexOnScale = (weightScaleData[10] & 0xff);

        // BMI and the other values divided by 10.0 carry one decimal: raw 235 gives 23.5.
        bmi = ((((weightScaleData[12] << 8) & 0xff00)
                + ((weightScaleData[11]) & 0xff)) / 10.0);

        // Height uses the same one-decimal scaling from bytes 13 and 14.
        height = ((((weightScaleData[14] << 8) & 0xff00)
                + ((weightScaleData[13]) & 0xff)) / 10.0);

        // Body fat percent with one decimal: raw 250 gives 25.0.
        bodyFatPercentage = (((bodyCompositionData[3] << 8) & 0xff00)
                + ((bodyCompositionData[2]) & 0xff)) / 10.0;
        log.debug(TAG + " insertMeasurementReceivedByScale => " +
                "bmrJoule: bodyCompositionData[5]" + bodyCompositionData[5] + "-bodyCompositionData[4]-" + bodyCompositionData[4]
                + "--bmrJoule" + ((bodyCompositionData[5] << 8) & 0xff00)
                + ((bodyCompositionData[4]) & 0xff));
        // bmrJoule keeps the raw 16-bit value; it is scaled only for bmrCal below.
        bmrJoule = (((bodyCompositionData[5] << 8) & 0xff00)
                + ((bodyCompositionData[4]) & 0xff));
        // Muscle percent uses the same one-decimal scaling.
        musclePercentage = (((bodyCompositionData[7] << 8) & 0xff00)
                + ((bodyCompositionData[6]) & 0xff)) / 10.0;
        // Both soft lean mass values equal raw * 5 / 1000 kg; the field is rounded to three
        // decimals, while the local used for bone mass is not. Raw 11000 gives 55.0 kg.
        softLeanMass = Math.round((((bodyCompositionData[9] << 8) & 0xff00)
                + ((bodyCompositionData[8]) & 0xff)) / 1000.0 * 5.0 * 1000.0) / 1000.0d; // (0.1 * 5 kg)
        double softLeanMassKG = (((bodyCompositionData[9] << 8) & 0xff00)
                + ((bodyCompositionData[8]) & 0xff)) / 1000.0 * 5.0 * 1000.0 / 1000.0d;
        // Raw 8800 gives 44.0 kg; it becomes a percentage of body weight when the record is built.
        bodyWaterMass = Math.round((((bodyCompositionData[11] << 8) & 0xff00)
                + ((bodyCompositionData[10]) & 0xff)) / 1000.0 * 5.0 * 1000.0) / 1000.0d; // (0.1 * 5 kg)
        // Divided by 10 here and cast to int when passed on, so the decimal is dropped: raw 5017
        // gives 501.7 and then 501.
        impedance = (((bodyCompositionData[13] << 8) & 0xff00)
                + ((bodyCompositionData[12]) & 0xff)) / 10.0;

        log.debug(TAG + " insertMeasurementReceivedByScale => " +
                "bmrJoule: " + bmrJoule + "-bmrCal-" + (int) Math.round(bmrJoule / 4.1868));
        // Rounded to the nearest int: 7000 / 4.1868 is about 1671.9, giving 1672.
        int bmrCal = (int) Math.round(bmrJoule / 4.1868);


        // Bone mass is what remains of the weight after fat and soft lean mass. It stays 0 when no
        // body fat arrived, and a result of 0 or less is not stored. Example: 80 kg with 25.0 %
        // fat and 55.0 kg soft lean mass gives 80 - 20 - 55 = 5.0 kg.
        double boneMassKg = 0.0f;
        if (bodyFatPercentage > 0) {
            boneMassKg = weightKg;
            boneMassKg -= (bodyFatPercentage * weightKg) / 100.0f; //Fat
            boneMassKg -= softLeanMassKG; //Muscle
        }

        log.debug(TAG + " insertMeasurementReceivedByScale => " +
                "Weight KG: " + weightKg);

        // Water is passed as a percentage of weight: 44.0 kg of 80.0 kg gives 55.0.
        // Constants.USER_ID at this moment becomes the record's user.
        scaleRecords.add(getScaleMeasurementRecord(timeStampMeasurement, weightKg, (int) impedance, bmi, bodyFatPercentage, (bodyWaterMass / weightKg) * 100.0d, musclePercentage, boneMassKg, bmrCal, activityLevel, Constants.USER_ID, deviceId));
        // The batch insert replaces Source, applies the duplicate check, records the id and queues
        // the sync entry.
        insertCount = insertScaleMeasurementRecord(scaleRecords);

        return insertCount;
    }

    /**
     * Builds the ContentValues for one scale reading. MeasurementDate and MeasurementTime come
     * from the reading's timestamp, while UpdatedDate, CreatedDate and GlobalTime use the current
     * time. Body-composition values and bone mass are added only when positive, so missing
     * readings are left out of the record.
     */
    private ContentValues getScaleMeasurementRecord(long timeStampMeasurement, double weightKg, int impedance, double bmi, double bodyFatPercentage, double bodyWaterMassPercentage, double musclePercentage, double boneMass, int bmrCal, int activityLevel, int currentUserId, int deviceId) {
        Date newDate;
        newDate = new Date(timeStampMeasurement);
        Calendar c = Calendar.getInstance();
        c.setTime(newDate);

        // A timestamp before the year 2000 is replaced with the current time, which then becomes
        // the measurement's date and time.
        if (c.get(Calendar.YEAR) < 2000) {
            newDate = new Date();
        }

        // The date and date-time strings formatted here are what checkForDuplicateByUserId later
        // compares.
        String sDate = Constants.getDateFormatting(newDate, FORMATTER_HELPER.getDF_YMD_DASH(),false);
        String sDateTime = Constants.getDateFormatting(newDate, FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
        // UpdatedDate is stamped with the current time, not the measurement time.
        String duplicateDateTime = Constants.getDateFormatting(new Date(), FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
        int scaleMeasurementId = getScaleMeasurementMaxValue();
        // This Source is replaced by the batch insert before the row is written.
        String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "SCM" + Utilities.getRecordNumber(scaleMeasurementId);
        String userCreatedDate = Constants.getDateFormatting(new Date(), FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), false);
        String userGlobalCreatedTime = Constants.getDateFormatting(new Date(), FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true);

        ContentValues scaleMeasurement = new ContentValues();
        scaleMeasurement.put("UserId",currentUserId );
        scaleMeasurement.put("MeasurementDate", sDate);
        scaleMeasurement.put("MeasurementTime", sDateTime);
        scaleMeasurement.put("UpdatedDate", duplicateDateTime);
        scaleMeasurement.put("WeightKg", weightKg);
        // WeightPound is derived from the kg value by Utilities.convertKgToPound; the second
        // argument differs between weight and bone mass.
        scaleMeasurement.put("WeightPound", Utilities.convertKgToPound(weightKg, true));
        // Each optional value is checked separately, so a reading can carry fat without water or
        // muscle.
        if (bodyFatPercentage > 0) {
            scaleMeasurement.put("BodyFatPct", bodyFatPercentage);
        }

        if (bodyWaterMassPercentage > 0) {
            scaleMeasurement.put("WaterPct", bodyWaterMassPercentage);
        }
        if (musclePercentage > 0) {
            scaleMeasurement.put("MusclePct", musclePercentage);
        }
        // Bone mass in kg and pounds is written together or not at all.
        if (boneMass > 0) {
            scaleMeasurement.put("BoneMassKg", boneMass);
            scaleMeasurement.put("BoneMassPound", Utilities.convertKgToPound(boneMass, false));
        }
        log.debug(TAG + " getScaleMeasurementRecord => " + "Weight KG: " + weightKg);
        // BMRKCal comes from Utilities.calculateMifflinBMRWithWeightKG applied to the weight, and
        // AMRKCal is derived from it and the activity level.
        int bmrKCal = Utilities.calculateMifflinBMRWithWeightKG(weightKg, false);
        scaleMeasurement.put("BMI", bmi);
        scaleMeasurement.put("BMRKCal", bmrKCal);
        // The result is also left in the amrKCal field of this instance.
        amrKCal = Utilities.calculateAMRPalWithActivityLevel(activityLevel, bmrKCal);
        log.debug(TAG + " getScaleMeasurementRecord => " + "amrKCal: " + amrKCal + "--bmrKCal: " + bmrKCal + "--activityLevel--" + activityLevel);
        scaleMeasurement.put("AMRKCal", amrKCal);

        // CreatedDate and GlobalTime use the same formatter; only the boolean passed to
        // getDateFormatting differs.
        scaleMeasurement.put("CreatedDate", userCreatedDate);
        scaleMeasurement.put("GlobalTime", userGlobalCreatedTime);
        scaleMeasurement.put("ActivityGrade", activityLevel);
        // IncludeInGraph true lets the average-table inserts and several chart queries, which
        // filter on IncludeInGraph = 1, use this reading; IsAddedManually false lets
        // getLastScaleMeasurementImpedence pick it up.
        scaleMeasurement.put("IncludeInGraph", true);
        scaleMeasurement.put("IsAddedManually", false);
        scaleMeasurement.put("IsUpdatedManually", false);
        scaleMeasurement.put("Impedance", impedance);
        scaleMeasurement.put("Source", source);
        scaleMeasurement.put("DeviceId", deviceId);

        return scaleMeasurement;
    }

}
