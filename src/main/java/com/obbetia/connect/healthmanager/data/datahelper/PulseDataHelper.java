/*
 * Stores pulse-oximetry readings (pulse and SpO2 minimum, maximum and average over a start/end
 * interval) in the POMeasurements table of an SQLCipher database, and reads them back for lists,
 * diary dates and charts. Inserts first check for an overlapping reading with the same averages;
 * deletes are soft and set IsDeleted. Changed rows are queued as JSON in SynchronizationQueue when
 * the app is in cloud or non-guest mode. Daily, weekly, monthly and yearly average tables are
 * rebuilt by deleting and then re-inserting rows, and the chart queries read those tables, so they
 * show new readings only after a recalculation. Shared state lives in the static Constants
 * (current user, mode flags, first day of week, graph-refresh flag) and in the DatabaseManager
 * singleton, which each method opens and closes around its own work.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import com.dalnenor.bleapi.enums.POMeasurements;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each public method gets the database from the DatabaseManager singleton and calls closeDatabase
 * on its normal exit path, so callers never hold a connection between calls. The fields below are
 * fixed names and codes, apart from the mutable gson, referenceDate and min/max values.
 */
public class PulseDataHelper {
    private static final String TAG = "PulseDataHelper";
    private double maxValue;
    /**
     * Graph mode names compared with case-sensitive equals in getPOChartLandscapeGraphData. MONTH
     * holds all capitals while the others are capitalised words, so a caller must pass exactly
     * these strings or no table is chosen.
     */
    private final String WEEK = "Week";
    private final String DAY = "Day";
    private final String MONTH = "MONTH";
    private final String YEAR = "Year";
    /**
     * Graph type codes that pick the average table in getPOChartLandscapeGraphData: 0 day, 1 week,
     * 2 month, 3 year, and -1 for none, which falls back to daily or monthly depending on the
     * mode.
     */
    private final int GRAPHWEEK = 1;
    private final int GRAPHDAY = 0;
    private final int GRAPHMONTH = 2;
    private final int GRAPHYEAR = 3;
    private final int GRAPHNONE = -1;
    private final int GRAPHDAYDURATION = 4;
    private String referenceDate = "";
    private double minValue = 0.0;

    private final Logger log = LoggerFactory.getLogger(PulseDataHelper.class);
    Gson gson = new Gson();

    /**
     * Table and column names used to build SQL and to find cursor columns by name. Several readers
     * below use fixed column positions instead, so the physical column order of POMeasurements
     * must match those positions as well.
     */
    String TAB_POMeasurements = "POMeasurements";
    String COL_POMeasurementID = "POMeasurementID";
    String COL_UserId = "UserId";
    String COL_StartDate = "StartDate";
    String COL_StartTime = "StartTime";
    String COL_EndDate = "EndDate";
    String COL_EndTime = "EndTime";
    String COL_PulseMaxVal = "PulseMaxVal";
    String COL_PulseMinVal = "PulseMinVal";
    String COL_PulseAvgVal = "PulseAvgVal";
    String COL_SPO2MaxVal = "SPO2MaxVal";
    String COL_SPO2MinVal = "SPO2MinVal";
    String COL_SPO2AvgVal = "SPO2AvgVal";
    String COL_Duration = "Duration";
    String COL_Comment = "Comment";
    String COL_IncludeInGraph = "IncludeInGraph";
    String COL_IsAddedManually = "IsAddedManually";
    String COL_IsUpdatedManually = "IsUpdatedManually";
    String COL_DeviceId = "DeviceId";
    String COL_CreatedDate = "CreatedDate";
    String COL_UpdatedDate = "UpdatedDate";
    String COL_DeletedDate = "DeletedDate";
    String COL_Revision = "Revision";
    String COL_IsDeleted = "IsDeleted";
    String COL_GlobalTime = "GlobalTime";
    String COL_Source = "Source";
    String COL_UpdatedSource = "UpdatedSource";
    String COL_DeviceClientRelationshipId = "DeviceClientRelationshipId";

    /**
     * Copies one measurement row into SynchronizationQueue as JSON so a later sync can send it.
     * Call it after the row has been written, because the JSON is built from what is currently
     * stored.
     */
    public void insertIntoSyncQ(int measurementid, Context context) {
        // Rows are queued only when cloud mode is on or the user is not a guest; otherwise the
        // method does nothing and does not open the database.
        if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // The id is an int concatenated into the SQL, so no quoting is needed; an id with no
            // row yields a cursor with no rows, which is passed on to the JSON builder as it is.
            Cursor cursor = db.rawQuery("Select * from " + TAB_POMeasurements + " Where " + COL_POMeasurementID + "=" + measurementid, null);
            try {

                // CommonDataHelper turns the cursor's row into the JSON text stored in RecordData;
                // the queue row records the current user and the table name so the sync side knows
                // where the record belongs.
                String recordData = CommonDataHelper.getJSONString(context, cursor);
                ContentValues cv = new ContentValues();
                cv.put(COL_UserId, Constants.USER_ID);
                cv.put("TableName", TAB_POMeasurements);
                cv.put("RecordData", recordData);

                // Any exception from building or inserting the queue row is swallowed, so a failed
                // queue insert is silent to the caller.
                db.insert("SynchronizationQueue", null, cv);
            } catch (Exception ex) {
            } finally {
                // closeDatabase runs in finally, so the open from above is balanced even when the
                // insert throws.
                DatabaseManager.getInstance().closeDatabase();
            }

        }


    }

    /**
     * Returns the newest graph-included, undeleted reading for the user, or null when there is
     * none or the query throws. Newest means latest StartDate day, then latest StartTime text;
     * null IncludeInGraph and IsDeleted count as 0, so a row with null IncludeInGraph is excluded.
     */
    public POMeasurements getLastPOMeasurementByUserId(int userId) {
        POMeasurements poMeasurement = null;
        Cursor cursor = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            // limit 1 means the do/while below runs at most once; it only copies that single row
            // into the object.
            cursor = db.rawQuery("Select * From " + TAB_POMeasurements + " where UserId = ? and ifNull(IncludeInGraph,0) = 1 and ifnull(IsDeleted,0) = 0 Order By date(StartDate) desc, StartTime desc limit 1", new String[]{String.valueOf(userId)});

            // poMeasurement is created only when a row exists, which is why the method can return
            // null, unlike getPOMeasurementById.
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                poMeasurement = new POMeasurements();
                do {
                    // Columns are read by position (0 id, 1 user, 2–5 start/end date and time,
                    // 6–11 pulse and SpO2 values, 12 duration, 13 comment, 14–17 flags and device,
                    // 18–23 dates, revision, deleted flag and global time, then 25–27), so adding
                    // or reordering table columns shifts every value.
                    poMeasurement.POMeasurementId = cursor.getInt(0);
                    poMeasurement.UserId = cursor.getInt(1);
                    poMeasurement.StartDate = cursor.getString(2);
                    poMeasurement.StartTime = cursor.getString(3);
                    poMeasurement.EndDate = cursor.getString(4);
                    poMeasurement.EndTime = cursor.getString(5);
                    poMeasurement.PulseMaxVal = cursor.getInt(6);
                    poMeasurement.PulseMinVal = cursor.getInt(7);
                    poMeasurement.PulseAvgVal = cursor.getInt(8);
                    poMeasurement.SPO2MaxVal = cursor.getInt(9);
                    poMeasurement.SPO2MinVal = cursor.getInt(10);
                    poMeasurement.SPO2AvgVal = cursor.getInt(11);
                    poMeasurement.Duration = cursor.getInt(12);
                    poMeasurement.Comment = cursor.getString(13);
                    // Flags are stored as integers; any non-zero value becomes true.
                    poMeasurement.IncludeInGraph = (cursor.getInt(14) != 0);
                    poMeasurement.IsAddedManually = (cursor.getInt(15) != 0);
                    poMeasurement.IsUpdatedManually = (cursor.getInt(16) != 0);
                    poMeasurement.DeviceId = cursor.getInt(17);

                    // Text columns are copied only when not null, so a null leaves the field at
                    // whatever the POMeasurements constructor set.
                    if (cursor.getString(18) != null) {
                        poMeasurement.CreatedDate = cursor.getString(18);
                    }
                    if (cursor.getString(19) != null) {
                        poMeasurement.UpdatedDate = cursor.getString(19);
                    }
                    if (cursor.getString(20) != null) {
                        poMeasurement.DeletedDate = cursor.getString(20);
                    }
                    poMeasurement.Revision = cursor.getInt(21);
                    poMeasurement.IsDeleted = (cursor.getInt(22) != 0);

                    if (cursor.getString(23) != null) {
                        poMeasurement.GlobalTime = cursor.getString(23);
                    }
                    if (cursor.getString(25) != null) {
                        poMeasurement.Source = cursor.getString(25);
                    }
                    if (cursor.getString(26) != null) {
                        poMeasurement.UpdatedSource = cursor.getString(26);
                    }
                    poMeasurement.deviceClientRelationshipId = cursor.getInt(27);

                } while (cursor.moveToNext());
            }
            // Any Throwable from the query or the reads is swallowed, and the method still closes
            // the database and returns what it has so far.
            cursor.close();
        } catch (Throwable ex) {

        }
        DatabaseManager.getInstance().closeDatabase();
        return poMeasurement;
    }

    /**
     * Returns every undeleted reading for the user, graph-included or not, newest first; equal
     * StartDate and StartTime are broken by higher POMeasurementId first. Returns an empty list
     * when there are no rows or the query throws.
     */
    public ArrayList<POMeasurements> SelectPOMeasurementsByUserId(int userId) {
        POMeasurements poMeasurement = null;
        ArrayList<POMeasurements> poMeasurements = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            // Unlike the positional readers, this one looks up each column by name, so it keeps
            // working if the column order changes, as long as the names exist.
            cursor = db.rawQuery("Select * From " + TAB_POMeasurements + " where UserId = ? and ifnull(IsDeleted,0) = 0 Order By date(StartDate) desc, StartTime desc, POMeasurementId desc", new String[]{String.valueOf(userId)});

            if (cursor.moveToFirst()) {

                do {
                    poMeasurement = new POMeasurements();
                    poMeasurement.POMeasurementId = cursor.getInt(cursor.getColumnIndex(COL_POMeasurementID));
                    poMeasurement.UserId = cursor.getInt(cursor.getColumnIndex(COL_UserId));
                    poMeasurement.StartDate = cursor.getString(cursor.getColumnIndex(COL_StartDate));
                    poMeasurement.StartTime = cursor.getString(cursor.getColumnIndex(COL_StartTime));
                    poMeasurement.EndDate = cursor.getString(cursor.getColumnIndex(COL_EndDate));
                    poMeasurement.EndTime = cursor.getString(cursor.getColumnIndex(COL_EndTime));
                    poMeasurement.PulseMaxVal = cursor.getInt(cursor.getColumnIndex(COL_PulseMaxVal));
                    poMeasurement.PulseMinVal = cursor.getInt(cursor.getColumnIndex(COL_PulseMinVal));
                    poMeasurement.PulseAvgVal = cursor.getInt(cursor.getColumnIndex(COL_PulseAvgVal));
                    poMeasurement.SPO2MaxVal = cursor.getInt(cursor.getColumnIndex(COL_SPO2MaxVal));
                    poMeasurement.SPO2MinVal = cursor.getInt(cursor.getColumnIndex(COL_SPO2MinVal));
                    poMeasurement.SPO2AvgVal = cursor.getInt(cursor.getColumnIndex(COL_SPO2AvgVal));
                    poMeasurement.Duration = cursor.getInt(cursor.getColumnIndex(COL_Duration));
                    poMeasurement.Comment = cursor.getString(cursor.getColumnIndex(COL_Comment));
                    poMeasurement.IsAddedManually = (cursor.getInt(cursor.getColumnIndex(COL_IsAddedManually)) != 0);
                    poMeasurement.IsUpdatedManually = (cursor.getInt(cursor.getColumnIndex(COL_IsUpdatedManually)) != 0);
                    poMeasurement.DeviceId = (cursor.getInt(cursor.getColumnIndex(COL_DeviceId)));

                    int dateColumn;
                    if (cursor.getString(1) != null) {
                        poMeasurement.CreatedDate = cursor.getString(cursor.getColumnIndex(COL_CreatedDate));
                        dateColumn = 1;
                    } else {
                        dateColumn = 2;
                    }
                    if (cursor.getString(dateColumn) != null) {
                        poMeasurement.UpdatedDate = cursor.getString(cursor.getColumnIndex(COL_UpdatedDate));
                    } else {
                        dateColumn++;
                    }
                    if (cursor.getString(dateColumn) != null) {
                        poMeasurement.DeletedDate = cursor.getString(cursor.getColumnIndex(COL_DeletedDate));
                    }
                    poMeasurement.Revision = cursor.getInt(cursor.getColumnIndex(COL_Revision));
                    poMeasurement.IsDeleted = (cursor.getInt(cursor.getColumnIndex(COL_IsDeleted)) != 0);

                    if (cursor.getString(cursor.getColumnIndex(COL_GlobalTime)) != null) {
                        poMeasurement.GlobalTime = cursor.getString(cursor.getColumnIndex(COL_GlobalTime));
                    }
                    if (cursor.getString(cursor.getColumnIndex(COL_Source)) != null) {
                        poMeasurement.Source = cursor.getString(cursor.getColumnIndex(COL_Source));
                    }
                    if (cursor.getString(cursor.getColumnIndex(COL_UpdatedSource)) != null) {
                        poMeasurement.UpdatedSource = cursor.getString(cursor.getColumnIndex(COL_UpdatedSource));
                    }
                    poMeasurement.deviceClientRelationshipId = cursor.getInt(cursor.getColumnIndex(COL_DeviceClientRelationshipId));
                    // IncludeInGraph is read in its own try, so a failure there leaves the field
                    // at its default and the row is still added to the list.
                    try {
                        poMeasurement.IncludeInGraph = (cursor.getInt(cursor.getColumnIndex(COL_IncludeInGraph)) != 0);
                    } catch (Exception ex) {
                    }


                    // A new object is created per row, so the list entries are independent of each
                    // other.
                    poMeasurements.add(poMeasurement);
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (Throwable ex) {

        }
        DatabaseManager.getInstance().closeDatabase();
        return poMeasurements;
    }

    /**
     * Parses a timestamp with the helper's dash formatter that includes a time zone. Returns null
     * for null input and for any text that does not parse; exceptions never reach the caller.
     */
    public Date dateFromString(String strDate) {
        if (strDate != null) {
            try {
                // The formatter comes from a shared helper on each call rather than being stored
                // in a field.
                DateFormat simpleDateFormat = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ();
                return simpleDateFormat.parse(strDate);
            } catch (Exception e) { }
        }
        return null;
    }

    /**
     * Formats a date with the dash formatter without time zone; returns an empty string for null
     * or on any formatting error.
     */
    public String stringFromDateFull(Date date) {
        String strVal = "";
        if (date != null) {
            try {
                // The Calendar round trip gives back the same instant, so the output is the input
                // date in the formatter's pattern.
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                Date formatedDate = cal.getTime();
                DateFormat sdf = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDash();
                return sdf.format(formatedDate);
            } catch (Exception e) { }
        }
        return strVal;
    }

    /**
     * Inserts a reading unless a matching one already exists. Returns -1 for a duplicate, the new
     * row id on success, and 0 if the insert throws.
     */
    public int insertPOMeasurement(POMeasurements poMeasurements) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The duplicate check runs on the same open connection before anything is written, so
        // nothing is inserted when it reports a match.
        if (isPoMeasurementDataDuplicate(db, poMeasurements.getStartTime(), poMeasurements.getEndTime(), poMeasurements.getPulseAvgVal(), poMeasurements.getSPO2AvgVal())) {
            return -1;
        }
        int ret = 0;

        // true marks the row as added manually; the values object also computes the duration and
        // writes it back into poMeasurements.
        ContentValues cv = getContentValuesForPoMeasurement(poMeasurements, true);
        try {
            ret = (int) db.insert(TAB_POMeasurements, null, cv);
            // Tells the graph screen to reload; it is set only when the insert call returns
            // without throwing, whatever id it returned.
            Constants.isPulsetGraphNeedToUpdate = true;
        } catch (Throwable e) { }
        DatabaseManager.getInstance().closeDatabase();
        return ret;
    }

    /**
     * Reports whether the current user already has an undeleted reading whose interval overlaps
     * [startTime, endTime] and whose average pulse and SpO2 are exactly the given values. Overlap
     * is tested four ways: either new endpoint inside an existing interval, or either existing
     * endpoint inside the new one.
     */
    public boolean isPoMeasurementDataDuplicate(SQLiteDatabase db, String startTime, String endTime, int pulse, int spo2) {
        boolean isDuplicate = false;
        // The user is Constants.USER_ID, not a value from the reading, and the comparison is on
        // the stored text, so times must share one sortable format for BETWEEN to order them
        // correctly. Example: an existing 10:00–10:05 row with pulse 72 and SpO2 97 makes a new
        // 10:03–10:08 reading with the same averages a duplicate; with pulse 73 it is not.
        String query = "Select count(*) FROM " + TAB_POMeasurements + " WHERE " + COL_UserId + " = " + Constants.USER_ID + " AND ifnull(" + COL_IsDeleted + ",0) = 0 AND (? BETWEEN " + COL_StartTime + " AND " + COL_EndTime + " OR ? BETWEEN " + COL_StartTime + " AND " + COL_EndTime + " OR StartTime BETWEEN ? AND ? OR EndTime BETWEEN ? AND ?) AND " + COL_PulseAvgVal + " = " + pulse + " And "+ COL_SPO2AvgVal + " = " + spo2;
        String start = String.valueOf(startTime);
        String end = String.valueOf(endTime);
        // Parameters bind in the order start, end, start, end, start, end to fill the six
        // placeholders; String.valueOf turns a null time into the text "null".
        Cursor cursor1 = db.rawQuery(query, new String[]{start, end, start, end, start, end});
        cursor1.moveToFirst();
        // count(*) always returns exactly one row, so reading column 0 after moveToFirst is valid
        // even when nothing matches.
        int count = cursor1.getInt(0);
        if (count > 0) {
            isDuplicate = true;
        }
        cursor1.close();
        return isDuplicate;
    }

    /**
     * Overwrites every column of the row with the given id from the object and returns the number
     * of rows changed (0 when the id is missing or the update throws). The id is copied into the
     * object first so it matches the row being written.
     */
    public int updatePOMeasurement(POMeasurements poMeasurements, int poMeasurementId) {
        poMeasurements.setPOMeasurementId(poMeasurementId);
        // The update values also recompute the duration from the start and end times and force
        // IsUpdatedManually to 1.
        ContentValues cv = getContentValuesForPoMeasurementUpdate(poMeasurements);

        int ret = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String whereCluase = COL_POMeasurementID + " = ?";
            // Only the POMeasurementID placeholder is bound, so exactly that row is targeted.
            ret = db.update(TAB_POMeasurements, cv, whereCluase, new String[]{String.valueOf(poMeasurementId)});
            Constants.isPulsetGraphNeedToUpdate = true;
        } catch (Throwable e) { }


        DatabaseManager.getInstance().closeDatabase();
        return ret;
    }

    /**
     * Builds the column values for a new row. Times must parse with the dash date-time formatter,
     * because the duration is derived from them. Fixed values are set here: IncludeInGraph 1,
     * IsDeleted 0, an empty UpdatedDate, relationship id 0, and the PO60 device id.
     */
    public ContentValues getContentValuesForPoMeasurement(POMeasurements poMeasurement, boolean isAddedManually) {
        ContentValues cv = new ContentValues();

        // The owner is always the current global user, whatever UserId the object carries.
        cv.put(COL_UserId, Constants.USER_ID);
        cv.put(COL_StartDate, poMeasurement.getStartDate());
        cv.put(COL_StartTime, poMeasurement.getStartTime());
        cv.put(COL_EndDate, poMeasurement.getEndDate());
        cv.put(COL_EndTime, poMeasurement.getEndTime());
        cv.put(COL_PulseMaxVal, poMeasurement.getPulseMaxVal());
        cv.put(COL_PulseMinVal, poMeasurement.getPulseMinVal());
        cv.put(COL_PulseAvgVal, poMeasurement.getPulseAvgVal());
        cv.put(COL_SPO2AvgVal, poMeasurement.getSPO2AvgVal());
        cv.put(COL_SPO2MaxVal, poMeasurement.getSPO2MaxVal());
        cv.put(COL_SPO2MinVal, poMeasurement.getSPO2MinVal());
        // Both times have their seconds set to zero before subtracting, so the duration counts
        // minute boundaries crossed. Example: start 10:02:45 and end 10:07:10 become 10:02:00 and
        // 10:07:00, a difference of 300000 ms, which is 300 seconds and 5 minutes.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getDate(poMeasurement.getEndTime()));
        calendar.set(Calendar.SECOND, 0);
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(getDate(poMeasurement.getStartTime()));
        calendar1.set(Calendar.SECOND, 0);
        // Integer division truncates toward zero, so an end before the start gives a negative
        // whole number of minutes.
        long milis = calendar.getTimeInMillis() - calendar1.getTimeInMillis();
        long seconds = milis / 1000;
        long minutes = seconds / 60;
        // The computed duration is stored back on the passed object as well as in the values.
        poMeasurement.setDuration((int) minutes);

        cv.put(COL_Duration, poMeasurement.getDuration());

        // A null or empty comment is stored as an empty string, so the column never receives null
        // from this path.
        if (poMeasurement.getComment() != null && !poMeasurement.getComment().equalsIgnoreCase("")) {
            cv.put(COL_Comment, poMeasurement.getComment());
        } else {
            cv.put(COL_Comment, "");
        }
        cv.put(COL_IncludeInGraph, 1);
        cv.put(COL_IsAddedManually, isAddedManually ? 1 : 0);
        cv.put(COL_IsUpdatedManually, poMeasurement.isIsUpdatedManually() ? 1 : 0);
        cv.put(COL_DeviceId, Enumeration.Device.PO60.getValue());
        cv.put(COL_CreatedDate, poMeasurement.getCreatedDate());
        cv.put(COL_UpdatedDate, "");
        cv.put(COL_DeletedDate, poMeasurement.getDeletedDate());
        cv.put(COL_Revision, poMeasurement.getRevision());
        cv.put(COL_IsDeleted, 0);
        cv.put(COL_GlobalTime, poMeasurement.getGlobalTime());
        // The source key uses the highest POMeasurementID currently in the table. It is read
        // before the new row exists, so the value is that of the last existing row, not of the row
        // being inserted.
        int tempRecordNumber = getMeasurementMaxValue();
        String tempSource = getSourceString(tempRecordNumber);
        cv.put(COL_Source, tempSource);
        cv.put(COL_UpdatedSource, poMeasurement.getUpdatedSource());
        cv.put(COL_DeviceClientRelationshipId, 0);
        return cv;
    }

    /**
     * Parses with the dash date-time formatter without a time zone and returns null when the text
     * does not parse; only ParseException is caught here.
     */
    public Date getDate(String strDate) {
        Date parsedDate = null;
        try {
            DateFormat simpleDateFormat = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash();
            parsedDate = simpleDateFormat.parse(strDate);
        } catch (ParseException e) {
            return null;
        }
        return parsedDate;
    }

    /**
     * Builds values for an update from the object's own fields, including UserId, DeviceId, Source
     * and the deleted flag, so the caller must pass a fully loaded reading or the blanks overwrite
     * stored data.
     */
    public ContentValues getContentValuesForPoMeasurementUpdate(POMeasurements poMeasurements) {
        ContentValues cv = new ContentValues();

        cv.put(COL_UserId, poMeasurements.getUserId());
        cv.put(COL_StartDate, poMeasurements.getStartDate());
        cv.put(COL_StartTime, poMeasurements.getStartTime());
        cv.put(COL_EndDate, poMeasurements.getEndDate());
        cv.put(COL_EndTime, poMeasurements.getEndTime());
        cv.put(COL_PulseMaxVal, poMeasurements.getPulseMaxVal());
        cv.put(COL_PulseMinVal, poMeasurements.getPulseMinVal());
        cv.put(COL_PulseAvgVal, poMeasurements.getPulseAvgVal());
        cv.put(COL_SPO2AvgVal, poMeasurements.getSPO2AvgVal());
        cv.put(COL_SPO2MaxVal, poMeasurements.getSPO2MaxVal());
        cv.put(COL_SPO2MinVal, poMeasurements.getSPO2MinVal());

        // Same minute-truncated duration as for an insert, for example 10:02:45 to 10:07:10 gives
        // 5, written back to the object.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getDate(poMeasurements.getEndTime()));
        calendar.set(Calendar.SECOND, 0);
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(getDate(poMeasurements.getStartTime()));
        calendar1.set(Calendar.SECOND, 0);
        long milis = calendar.getTimeInMillis() - calendar1.getTimeInMillis();
        long seconds = milis / 1000;
        long minutes = seconds / 60;
        poMeasurements.setDuration((int) minutes);

        cv.put(COL_Duration, poMeasurements.getDuration());
        if (poMeasurements.getComment() != null && !poMeasurements.getComment().equalsIgnoreCase("")) {
            cv.put(COL_Comment, poMeasurements.getComment());
        } else {
            cv.put(COL_Comment, "");
        }
        // Boolean fields are put as Boolean values, whereas the insert path writes 1 or 0
        // integers.
        cv.put(COL_IncludeInGraph, poMeasurements.isIncludeInGraph());
        cv.put(COL_IsAddedManually, poMeasurements.isIsAddedManually());
        // Every update through this builder marks the row as manually updated, including the soft
        // delete in deleteMeasurement.
        cv.put(COL_IsUpdatedManually, 1);
        cv.put(COL_DeviceId, poMeasurements.getDeviceId());
        cv.put(COL_CreatedDate, poMeasurements.getCreatedDate());
        cv.put(COL_UpdatedDate, poMeasurements.getUpdatedDate());
        cv.put(COL_DeletedDate, poMeasurements.getDeletedDate());
        cv.put(COL_Revision, poMeasurements.getRevision());
        cv.put(COL_IsDeleted, poMeasurements.isIsDeleted());
        cv.put(COL_GlobalTime, poMeasurements.getGlobalTime());
        cv.put(COL_Source, poMeasurements.getSource());
        cv.put(COL_UpdatedSource, poMeasurements.getUpdatedSource());
        cv.put(COL_DeviceClientRelationshipId, poMeasurements.getDeviceClientRelationshipId());
        return cv;
    }

    /**
     * Returns the RecordNumber stored in LastUsedIdentity for a user and table name. If several
     * rows match, the last one read wins; with no row or on any error the result is 0.
     */
    public int getCounterForTable(int userId, String TableName) {

        int counter = 0;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            String[] sel = {String.valueOf(userId), TableName};
            // The user id and table name are bound as parameters, so the table name is compared as
            // text, not placed into the SQL.
            Cursor cursor = db.rawQuery("SELECT RecordNumber FROM LastUsedIdentity where UserId= ? and TableName = ?", sel);
            counter = 0;
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    counter = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }

        } catch (Throwable ex) {

            // The error path closes the database and returns what was read so far, so the
            // connection is not left open after a failed query.
            DatabaseManager.getInstance().closeDatabase();
            return counter;
        }

        DatabaseManager.getInstance().closeDatabase();

        return counter;
    }

    /**
     * Builds a record key from the app type and version, the device id, the "POM" tag and the
     * record number as formatted by Utilities.getRecordNumber; the same prefix plus "MMR" text is
     * used for medication references in deleteMedicationRef.
     */
    public String getSourceString(int recordNumber) {
        return (Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID +
                "POM" + Utilities.getRecordNumber(recordNumber));
    }

    /**
     * Looks up one graph-included, undeleted reading by id. It always returns a non-null object:
     * when no row matches, the fields keep their constructor defaults, which deleteMeasurement
     * relies on by checking EndTime.
     */
    public POMeasurements getPOMeasurementById(int measurementid) {
        POMeasurements poMeasurement = null;
        Cursor cursor = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            // The object is created before the query, which is why a missing row still returns an
            // object, unlike getLastPOMeasurementByUserId.
            poMeasurement = new POMeasurements();
            // The ordering and limit matter little for a primary-key match, but they keep the loop
            // below to a single row.
            cursor = db.rawQuery("Select * From " + TAB_POMeasurements + " where " + COL_POMeasurementID + " = ? and ifNull(IncludeInGraph,0) = 1 and ifnull(IsDeleted,0) = 0 Order By date(StartDate) desc, StartTime desc limit 1", new String[]{String.valueOf(measurementid)});

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    poMeasurement.POMeasurementId = cursor.getInt(0);
                    poMeasurement.UserId = cursor.getInt(1);
                    poMeasurement.StartDate = cursor.getString(2);
                    poMeasurement.StartTime = cursor.getString(3);
                    poMeasurement.EndDate = cursor.getString(4);
                    poMeasurement.EndTime = cursor.getString(5);
                    poMeasurement.PulseMaxVal = cursor.getInt(6);
                    poMeasurement.PulseMinVal = cursor.getInt(7);
                    poMeasurement.PulseAvgVal = cursor.getInt(8);
                    poMeasurement.SPO2MaxVal = cursor.getInt(9);
                    poMeasurement.SPO2MinVal = cursor.getInt(10);
                    poMeasurement.SPO2AvgVal = cursor.getInt(11);
                    poMeasurement.Duration = cursor.getInt(12);
                    poMeasurement.Comment = cursor.getString(13);
                    poMeasurement.IncludeInGraph = (cursor.getInt(14) != 0);
                    poMeasurement.IsAddedManually = (cursor.getInt(15) != 0);
                    poMeasurement.IsUpdatedManually = (cursor.getInt(16) != 0);
                    poMeasurement.DeviceId = cursor.getInt(17);

                    if (cursor.getString(18) != null) {
                        poMeasurement.CreatedDate = cursor.getString(18);
                    }
                    if (cursor.getString(19) != null) {
                        poMeasurement.UpdatedDate = cursor.getString(19);
                    }
                    if (cursor.getString(20) != null) {
                        poMeasurement.DeletedDate = cursor.getString(20);
                    }
                    poMeasurement.Revision = cursor.getInt(21);
                    poMeasurement.IsDeleted = (cursor.getInt(22) != 0);

                    if (cursor.getString(23) != null) {
                        poMeasurement.GlobalTime = cursor.getString(23);
                    }

                    if (cursor.getString(25) != null) {
                        poMeasurement.Source = cursor.getString(25);
                    }

                    if (cursor.getString(26) != null) {
                        poMeasurement.UpdatedSource = cursor.getString(26);
                    }

                    poMeasurement.deviceClientRelationshipId = cursor.getInt(27);

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Throwable ex) {

        }

        DatabaseManager.getInstance().closeDatabase();
        return poMeasurement;
    }

    /**
     * Same as the id lookup but matches on the Source key built by getSourceString. Returns an
     * empty object when no graph-included, undeleted row has that key.
     */
    public POMeasurements getPOMeasurementById(String measurementkey) {
        POMeasurements poMeasurement = null;
        Cursor cursor = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            poMeasurement = new POMeasurements();
            // If several rows share a Source, only the one with the latest StartDate day and
            // StartTime is returned.
            cursor = db.rawQuery("Select * From " + TAB_POMeasurements + " where " + COL_Source + " = ? and ifNull(IncludeInGraph,0) = 1 and ifnull(IsDeleted,0) = 0 Order By date(StartDate) desc, StartTime desc limit 1", new String[]{String.valueOf(measurementkey)});

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    poMeasurement.POMeasurementId = cursor.getInt(0);
                    poMeasurement.UserId = cursor.getInt(1);
                    poMeasurement.StartDate = cursor.getString(2);
                    poMeasurement.StartTime = cursor.getString(3);
                    poMeasurement.EndDate = cursor.getString(4);
                    poMeasurement.EndTime = cursor.getString(5);
                    poMeasurement.PulseMaxVal = cursor.getInt(6);
                    poMeasurement.PulseMinVal = cursor.getInt(7);
                    poMeasurement.PulseAvgVal = cursor.getInt(8);
                    poMeasurement.SPO2MaxVal = cursor.getInt(9);
                    poMeasurement.SPO2MinVal = cursor.getInt(10);
                    poMeasurement.SPO2AvgVal = cursor.getInt(11);
                    poMeasurement.Duration = cursor.getInt(12);
                    poMeasurement.Comment = cursor.getString(13);
                    poMeasurement.IncludeInGraph = (cursor.getInt(14) != 0);
                    poMeasurement.IsAddedManually = (cursor.getInt(15) != 0);
                    poMeasurement.IsUpdatedManually = (cursor.getInt(16) != 0);
                    poMeasurement.DeviceId = cursor.getInt(17);

                    if (cursor.getString(18) != null) {
                        poMeasurement.CreatedDate = cursor.getString(18);
                    }
                    if (cursor.getString(19) != null) {
                        poMeasurement.UpdatedDate = cursor.getString(19);
                    }
                    if (cursor.getString(20) != null) {
                        poMeasurement.DeletedDate = cursor.getString(20);
                    }
                    poMeasurement.Revision = cursor.getInt(21);
                    poMeasurement.IsDeleted = (cursor.getInt(22) != 0);

                    if (cursor.getString(23) != null) {
                        poMeasurement.GlobalTime = cursor.getString(23);
                    }
                    if (cursor.getString(25) != null) {
                        poMeasurement.Source = cursor.getString(25);
                    }
                    if (cursor.getString(26) != null) {
                        poMeasurement.UpdatedSource = cursor.getString(26);
                    }

                    poMeasurement.deviceClientRelationshipId = cursor.getInt(27);

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Throwable ex) {

        }

        DatabaseManager.getInstance().closeDatabase();
        return poMeasurement;
    }

    /**
     * Formats a date with the helper's UTC formatter, optionally moving it to local midnight
     * first. Returns an empty string if anything throws, for example a null date.
     */
    public String getUtcFormat(Date date, boolean resetTime) {
        String currentDate = "";
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Only hour, minute and second are cleared; milliseconds stay as they were, which
            // matters only if the formatter prints them.
            if (resetTime) {
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
            }
            Date formatedDate = cal.getTime();
            // Clearing happens in the default time zone, so after formatting in UTC the printed
            // hour is the local midnight's UTC offset, not 00.
            DateFormat sdf = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDashWithUTC();
            currentDate = sdf.format(formatedDate);
        } catch (Exception e) {

        }
        return currentDate;
    }

    /**
     * Marks a reading as deleted instead of removing the row, so syncs and the deleted-row filters
     * used by the readers can see the change.
     */
    public void deleteMeasurement(int measurementId) {
        POMeasurements poMeasurements = getPOMeasurementById(measurementId);
        // Deletion is a soft delete: IsDeleted is set and GlobalTime is stamped in UTC, and the
        // full row is rewritten through the update values. If no graph-included, undeleted row has
        // this id, only IsDeleted and GlobalTime are written.
        poMeasurements.setIsDeleted(true);
        // The deletion time is stamped without clearing the time of day.
        poMeasurements.setGlobalTime(getUtcFormat(new Date(), false));
        ContentValues cv;
        // A loaded reading always has EndTime from the row; an empty object from a missed lookup
        // has none, and that chooses the minimal update.
        if (poMeasurements.getEndTime() != null) {
            cv = getContentValuesForPoMeasurementUpdate(poMeasurements);
        } else {
            cv = new ContentValues();
            cv.put(COL_IsDeleted, 1);
            cv.put(COL_GlobalTime, poMeasurements.getGlobalTime());
        }
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String whereCause = COL_POMeasurementID + " = ?";
            // The update targets the caller's id directly, not the id on the loaded object.
            db.update(TAB_POMeasurements, cv, whereCause, new String[]{String.valueOf(measurementId)});
            Constants.isPulsetGraphNeedToUpdate = true;
        } catch (Exception e) {

        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

    }

    /**
     * Returns max(POMeasurementID) over all rows, deleted and of any user; insert uses it to
     * number the Source key.
     */
    public int getMeasurementMaxValue() {
        int value = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String command = "select max(" + COL_POMeasurementID + ") from " + TAB_POMeasurements;
        Cursor cursor = db.rawQuery(command, null);
        if (cursor != null) {
            cursor.moveToFirst();
            value = cursor.getInt(0);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return value;
    }

    /**
     * Inserts one medication reference row and returns its row id; insertOrThrow errors are
     * caught, so the caller gets 0 on failure.
     */
    public int insertMedicationRefRecord(ContentValues cv) {

        int ret = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            ret = (int) db.insertOrThrow("MeasurementMedicationRef", null, cv);
        } catch (Exception e) {

        }

        DatabaseManager.getInstance().closeDatabase();

        return ret;
    }

    /**
     * Returns the highest MeasurementMedicationId in MeasurementMedicationRef, read the same way
     * as getMeasurementMaxValue.
     */
    public int getMedicationRefMaxValue() {
        int value = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String command = "select max(MeasurementMedicationId) from MeasurementMedicationRef";
        Cursor cursor = db.rawQuery(command, null);
        if (cursor != null) {
            cursor.moveToFirst();
            value = cursor.getInt(0);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return value;
    }

    /**
     * Queues one medication reference as JSON for sync, with the Source keys of its measurement
     * and its medication appended, so the receiver can link them by key rather than by local ids.
     * It runs only in cloud or non-guest mode.
     */
    public void manageMedicationRefHistory(int MeasurementMedicationIdRef, Context context) {

        if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            Cursor cursor = db.rawQuery("Select * from MeasurementMedicationRef Where MeasurementMedicationId=" + MeasurementMedicationIdRef, null);

            String recordData = CommonDataHelper.getJSONString(context, cursor);

            // replaceAll takes a regular expression, but this pattern has no special characters,
            // so every literal occurrence of "MeasurementID" is renamed.
            recordData = recordData.replaceAll("MeasurementID", "BPMeasurementId");


            // The reference row must exist: its MedicationId and POMeasurementId drive the two
            // Source lookups that follow.
            cursor.moveToFirst();
            int measureMedicationRefID = cursor.getInt(cursor.getColumnIndex("MedicationId"));
            int poMeasure = cursor.getInt(cursor.getColumnIndex("POMeasurementId"));
            String q1 = "Select Source from POMeasurements Where POMeasurementID=" + poMeasure;
            cursor.close();
            cursor = db.rawQuery(q1, null);
            cursor.moveToFirst();
            // The JSON's last character is dropped and an extra key is appended with escaped
            // quotes, then the closing brace is restored. Example: text ending in 1} becomes text
            // ending in 1,\"POMeasurementRecordSource\":\"<source>\"}.
            recordData = recordData.substring(0, recordData.length() - 1);
            recordData = recordData + ",";
            recordData = recordData + "\\\"POMeasurementRecordSource\\\":\\\"" + cursor.getString(cursor.getColumnIndex("Source")) + "\\\"}";

            String q3 = "Select Source from Medication Where MedicationId=" + measureMedicationRefID;
            cursor.close();
            cursor = db.rawQuery(q3, null);
            cursor.moveToFirst();
            // The same trim-and-append step adds MedicationRecordSource after the measurement key,
            // so the result carries two extra keys in that order.
            recordData = recordData.substring(0, recordData.length() - 1);
            recordData = recordData + ",";
            recordData = recordData + "\\\"MedicationRecordSource\\\":\\\"" + cursor.getString(cursor.getColumnIndex("Source")) + "\\\"}";

            ContentValues cv = new ContentValues();
            cv.put(COL_UserId, Constants.USER_ID);
            cv.put("TableName", "MeasurementMedicationRef");
            cv.put("RecordData", recordData);

            // The queue row stores the current user and the table name next to the JSON, matching
            // insertIntoSyncQ.
            db.insert("SynchronizationQueue", null, cv);
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }


    }


    /**
     * Returns the id and name of each undeleted medication linked to a reading through undeleted
     * MeasurementMedicationRef rows; the list is empty when there are none.
     */
    public ArrayList<Medication> getMedicationName(int measurementID) {
        ArrayList<Medication> medicationName = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The join and the IsDeleted filters on both tables mean a link or a medication that has
        // been soft deleted is left out.
        Cursor cursor = db.rawQuery("Select m.MedicationId, m.MedicationName From MeasurementMedicationRef mref,Medication m where m.IsDeleted=0 AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId and POMeasurementId=" + measurementID, null);
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Medication medication = new Medication();
                    medication.setMedicationId(cursor.getInt(cursor.getColumnIndex("MedicationId")));
                    medication.setMedicationName(cursor.getString(cursor.getColumnIndex("MedicationName")));
                    medicationName.add(medication);
                    cursor.moveToNext();
                }
            }
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return medicationName;
    }

    /**
     * Soft deletes every medication link of a reading, stamping the update time and a new
     * UpdatedSource, then queues each changed link for sync in cloud or non-guest mode. Nothing
     * happens when the reading has no undeleted links.
     */
    public void deleteMedicationRef(int measurementID, Context context) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Only the first undeleted link's Source is used below, to build the UpdatedSource shared
        // by all links of this reading.
        Cursor cursor = db.query("MeasurementMedicationRef", new String[]{"MeasurementMedicationId", "Source"}, "POMeasurementId=? AND IsDeleted=0", new String[]{String.valueOf(measurementID)}, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // The Source must contain "MMR"; the key from that marker on is kept and given this
            // device's app and device prefix.
            String MedicationRef = cursor.getString(cursor.getColumnIndex("Source"));
            cursor.close();
            Date now = new Date();
            // Both stamps come from the same now, so the update and the follow-up query agree on
            // GlobalTime.
            String createDate = Constants.getDateFormatting(now, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
            String update = Constants.getDateFormatting(now, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true);
            String source = MedicationRef.substring(MedicationRef.indexOf("MMR"), MedicationRef.length());
            String tempSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + source;
            ContentValues cv = new ContentValues();
            cv.put("IsDeleted", 1);
            cv.put("UpdatedDate", createDate);
            cv.put("GlobalTime", update);
            cv.put("UpdatedSource", tempSource);

            // The update matches every link of the reading by POMeasurementId alone, so links
            // already deleted are stamped again as well.
            db.update("MeasurementMedicationRef", cv, "POMeasurementId=" + measurementID, null);

            if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
                // Selecting by the new UpdatedSource and the exact GlobalTime finds the rows this
                // call just changed, without keeping their ids from the update.
                cursor = db.query("MeasurementMedicationRef", new String[]{"MeasurementMedicationId"}, "UpdatedSource=? AND IsDeleted=1 AND GlobalTime=?", new String[]{tempSource, update}, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    int ID = cursor.getInt(cursor.getColumnIndex("MeasurementMedicationId"));
                    Cursor cursor3 = db.rawQuery("Select * from MeasurementMedicationRef Where MeasurementMedicationId=" + ID, null);
                    String recordData = CommonDataHelper.getJSONString(context, cursor3);
                    // Each changed link is serialised and extended with the measurement and
                    // medication Source keys in the same way as in manageMedicationRefHistory.
                    recordData = recordData.replaceAll("MeasurementID", "BPMeasurementId");

                    cursor3.moveToFirst();
                    int measureMedicationRefID = cursor3.getInt(cursor3.getColumnIndex("MedicationId"));
                    int poMeasure = cursor3.getInt(cursor3.getColumnIndex("POMeasurementId"));
                    String q1 = "Select Source from POMeasurements Where POMeasurementID=" + poMeasure;
                    cursor3.close();
                    cursor3 = db.rawQuery(q1, null);
                    cursor3.moveToFirst();
                    recordData = recordData.substring(0, recordData.length() - 1);
                    recordData = recordData + ",";
                    recordData = recordData + "\\\"POMeasurementRecordSource\\\":\\\"" + cursor3.getString(cursor3.getColumnIndex("Source")) + "\\\"}";

                    String q3 = "Select Source from Medication Where MedicationId=" + measureMedicationRefID;
                    cursor3.close();
                    cursor3 = db.rawQuery(q3, null);
                    cursor3.moveToFirst();
                    recordData = recordData.substring(0, recordData.length() - 1);
                    recordData = recordData + ",";
                    recordData = recordData + "\\\"MedicationRecordSource\\\":\\\"" + cursor3.getString(cursor3.getColumnIndex("Source")) + "\\\"}";


                    ContentValues cv3 = new ContentValues();
                    cv3.put(COL_UserId, Constants.USER_ID);
                    cv3.put("TableName", "MeasurementMedicationRef");
                    cv3.put("RecordData", recordData);


                    // One queue row is added per changed link, so deleting a reading with three
                    // links queues three records.
                    db.insert("SynchronizationQueue", null, cv3);
                    cursor.moveToNext();

                }

            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds PODailyAverages rows for at most two days, the day of tempStartDate and the day of
     * tempEndDate, not the days between them. Each day's row averages SPO2AvgVal and PulseAvgVal
     * over the user's graph-included, undeleted readings.
     */
    public void insertPODailyAverageOfUser(int userId, String tempStartDate, String tempEndDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Rows are chosen by the day of EndDate and grouped by the day of StartDate.
        // IsManualRecord is a bare column in a grouped query, so SQLite takes it from one row of
        // each group.
        String insertPODailyAverageOfUser = "Insert into PODailyAverages(UserId, Date, AvgSPO2, AvgPulse, IsManualRecord) Select UserId, strfTime('%Y-%m-%d', StartDate) AS Date, " +
                "avg(SPO2AvgVal) AS AvgSPO2, avg(PulseAvgVal) AS AvgPulse, IsAddedManually AS IsManualRecord from POMeasurements where strfTime('%Y-%m-%d',EndDate) in " +
                "(strfTime('%Y-%m-%d',?), strfTime('%Y-%m-%d',?)) " +
                "and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y,%m,%d', StartDate) order by 2,3";
        // The three placeholders bind start, end and user id in that order; the matching delete
        // must run first or the days are inserted twice.
        SQLiteStatement insertStoryStmt = db.compileStatement(insertPODailyAverageOfUser);
        insertStoryStmt.bindString(1, tempStartDate);
        insertStoryStmt.bindString(2, tempEndDate);
        insertStoryStmt.bindLong(3, userId);

        Log.e("inside PODaily", tempStartDate + tempEndDate);
        insertStoryStmt.executeInsert();
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * Deletes all of the user's daily average rows, used before a full rebuild; the count query
     * only decides whether the delete runs.
     */
    public void deletePODailyAverageOfUser(int userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from PODailyAverages where UserId=" + userId, null);

        // With no rows the delete is skipped; either way the cursor and database are closed.
        if (cursor.getCount() > 0 && cursor != null) {
            db.delete("PODailyAverages", "UserId=?", new String[]{userId + ""});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Deletes the user's daily rows for the day of startDate and the day of endDate only, the same
     * keys insertPODailyAverageOfUser(range) writes back.
     */
    public void deletePODailyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from PODailyAverages where UserId=" + userId, null);
        if (cursor.getCount() > 0) {
            // The dates are bound as parameters and reduced to their day with strfTime, so full
            // timestamps match stored day values.
            db.execSQL("Delete from PODailyAverages where Date in (strfTime('%Y-%m-%d', ?),strfTime('%Y-%m-%d', ?)) and UserId = " + userId, new Object[]{startDate, endDate});
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * Rebuilds weekly averages for at most the two weeks that contain tempStartDate and
     * tempEndDate. The week rule follows FIRST_DAY_OF_WEEK, so the insert and the matching delete
     * must use the same setting.
     */
    public void insertPOWeeklyAverageOfUser(int userId, String tempStartDate, String tempEndDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String insertPODailyAverageOfUser = "";
        if (Constants.FIRST_DAY_OF_WEEK == 0) {
            // With FIRST_DAY_OF_WEEK 0, 'weekday 6' moves to the coming Saturday (or stays on a
            // Saturday) and '-6 days' goes back to Sunday, so weeks run Sunday to Saturday. A
            // Wednesday reading falls in the week from the previous Sunday to the next Saturday.
            insertPODailyAverageOfUser = "Insert into POWeeklyAverages(UserId, WeekStartDate, WeekEndDate, AvgSPO2, AvgPulse, IsManualRecord) Select UserId, date(StartDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(StartDate, 'start of day', 'weekday 6') AS WeekEndDate, avg(SPO2AvgVal) AS AvgSPO2, avg(PulseAvgVal) AS AvgPulse, IsAddedManually AS IsManualRecord from POMeasurements where date(StartDate, 'start of day', 'weekday 6', '-6 days') in (date(?, 'start of day', 'weekday 6', '-6 days'),date(?, 'start of day', 'weekday 6', '-6 days'))  and UserId = ?  and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By date(StartDate, 'start of day', 'weekday 6', '-6 days') Order by 2,4";
        } else {
            // Otherwise 'weekday 0' moves to the coming Sunday and '-6 days' gives Monday, so
            // weeks run Monday to Sunday; a Sunday reading stays in the week ending that day.
            insertPODailyAverageOfUser = "Insert into POWeeklyAverages(UserId, WeekStartDate, WeekEndDate, AvgSPO2, AvgPulse, IsManualRecord) Select UserId, date(StartDate, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, date(StartDate, 'start of day', 'weekday 0') AS WeekEndDate, avg(SPO2AvgVal) AS AvgSPO2, avg(PulseAvgVal) AS AvgPulse, IsAddedManually AS IsManualRecord from POMeasurements where date(StartDate, 'start of day', 'weekday 0', '-6 days') in (date(?, 'start of day', 'weekday 0', '-6 days'),date(?, 'start of day', 'weekday 0', '-6 days'))  and UserId = ?  and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By date(StartDate, 'start of day', 'weekday 0', '-6 days') Order by 2,4";
        }
        SQLiteStatement insertStoryStmt = db.compileStatement(insertPODailyAverageOfUser);
        insertStoryStmt.bindString(1, tempStartDate);
        insertStoryStmt.bindString(2, tempEndDate);
        insertStoryStmt.bindLong(3, userId);

        Log.e("inside POWeekly", tempStartDate + tempEndDate);
        insertStoryStmt.executeInsert();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Deletes the user's weekly rows for the weeks that contain startDate and endDate, found with
     * the same date arithmetic as the insert.
     */
    public void deletePOWeeklyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from POWeeklyAverages where UserId=" + userId, null);
        if (cursor.getCount() > 0) {
            // The weeks removed here follow FIRST_DAY_OF_WEEK, the same way as the matching insert.
            String weekday = Constants.FIRST_DAY_OF_WEEK == 0 ? "weekday 6" : "weekday 0";
            db.execSQL("Delete From POWeeklyAverages where WeekStartDate in (date(?,'start of day', '" + weekday + "', '-6 days'), date(?,'start of day', '" + weekday + "', '-6 days')) and UserId =" + userId, new Object[]{startDate, endDate});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds monthly averages for at most the two year-and-month pairs of tempStartDate and
     * tempEndDate, grouping the user's graph-included, undeleted readings by the year and month of
     * StartDate.
     */
    public void insertPOMonthlyAverageOfUser(int userId, String tempStartDate, String tempEndDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String insertPODailyAverageOfUser = "Insert into POMonthlyAverages(UserId, Year, Month, AvgSPO2, AvgPulse, IsManualRecord) Select UserId, strfTime('%Y', StartDate) AS Year, strfTime('%m',StartDate) AS Month, avg(SPO2AvgVal) AS AvgSPO2, avg(PulseAvgVal) AS AvgPulse, IsAddedManually AS IsManualRecord from POMeasurements where ((strfTime('%Y', StartDate) = strfTime('%Y', ?) and strfTime('%m', StartDate) = strfTime('%m', ?)) or (strfTime('%Y', StartDate) == strfTime('%Y', ?) and strfTime('%m', StartDate) == strfTime('%m', ?))) " +
                "and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0)=0 Group By strfTime('%Y-%m',StartDate) Order by 2,3,4";
        SQLiteStatement insertStoryStmt = db.compileStatement(insertPODailyAverageOfUser);

        // Each date is bound twice, once for the year test and once for the month test, in the
        // order start, start, end, end, then the user id fifth.
        insertStoryStmt.bindString(1, tempStartDate);
        insertStoryStmt.bindString(2, tempStartDate);
        insertStoryStmt.bindString(3, tempEndDate);
        insertStoryStmt.bindString(4, tempEndDate);
        insertStoryStmt.bindLong(5, userId);

        Log.e("inside POMonthly", tempStartDate + tempEndDate);
        insertStoryStmt.executeInsert();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Deletes the user's monthly rows whose Year and Month match those of startDate or endDate,
     * using the same start, start, end, end binding order as the insert.
     */
    public void deletePOMonthlyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from POMonthlyAverages where UserId=" + userId, null);
        if (cursor.getCount() > 0) {
            db.execSQL("Delete from POMonthlyAverages where ((Year = strfTime('%Y', ?) and Month =strfTime('%m',?)) or (Year == strfTime('%Y',?) and Month = strfTime('%m',?))) and UserId = " + userId, new Object[]{startDate, startDate, endDate, endDate});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds yearly averages for at most the two years of tempStartDate and tempEndDate; one row
     * per year averages the user's graph-included, undeleted readings.
     */
    public void insertPOYearlyAverageOfUser(int userId, String tempStartDate, String tempEndDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String insertPODailyAverageOfUser = "Insert into POYearlyAverages(UserId, Year, AvgSPO2, AvgPulse, IsManualRecord) Select UserId, strfTime('%Y', StartDate) AS Year, avg(SPO2AvgVal) AS AvgSPO2, avg(PulseAvgVal) AS AvgPulse, IsAddedManually AS IsManualRecord from POMeasurements " +
                "where strfTime('%Y',StartDate) in (strfTime('%Y',?),strfTime('%Y',?)) " +
                "and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0)=0 Group By strfTime('%Y',StartDate) Order by 2,3";
        SQLiteStatement insertStoryStmt = db.compileStatement(insertPODailyAverageOfUser);
        insertStoryStmt.bindString(1, tempStartDate);
        insertStoryStmt.bindString(2, tempEndDate);
        insertStoryStmt.bindLong(3, userId);
        Log.e("inside POYearly", tempStartDate + tempEndDate);
        insertStoryStmt.executeInsert();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Deletes the user's yearly rows for the year of startDate and the year of endDate, the keys
     * the ranged yearly insert writes.
     */
    public void deletePOYearlyAverageOfUser(int userId, String startDate, String endDate) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from POYearlyAverages where UserId=" + userId, null);
        if (cursor.getCount() > 0) {
            db.execSQL("Delete from POYearlyAverages where Year in (strfTime('%Y',?),strfTime('%Y',?)) and UserId =" + userId, new Object[]{startDate, endDate});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Deletes all of the user's monthly average rows before a full rebuild.
     */
    public void deletePOMonthlyAverageOfUser(int userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from POMonthlyAverages where UserId=" + userId, null);
        if (cursor.getCount() > 0 && cursor != null) {
            db.delete("POMonthlyAverages", "UserId=?", new String[]{userId + ""});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Deletes all of the user's yearly average rows before a full rebuild.
     */
    public void deletePOYearlyAverageOfUser(int userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from POYearlyAverages where UserId=" + userId, null);

        if (cursor.getCount() > 0 && cursor != null) {
            db.delete("POYearlyAverages", "UserId=?", new String[]{userId + ""});
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Deletes all of the user's weekly average rows before a full rebuild.
     */
    public void deletePOWeeklyAverageOfUser(int userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from POWeeklyAverages where UserId=" + userId, null);
        if (cursor.getCount() > 0 && cursor != null) {
            db.delete("POWeeklyAverages", "UserId=?", new String[]{userId + ""});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds weekly averages from every graph-included, undeleted reading of the user, one row
     * per week of EndDate, with the week start day taken from FIRST_DAY_OF_WEEK as in the ranged
     * version.
     */
    public void insertPOWeeklyAverageOfUser(int userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String insertPODailyAverageOfUser = "";
        // In this branch WeekStartDate is computed from StartDate while grouping and WeekEndDate
        // use EndDate; the two are the same week whenever a reading starts and ends in one week.
        if (Constants.FIRST_DAY_OF_WEEK == 0) {
            insertPODailyAverageOfUser = "Insert into POWeeklyAverages(UserId, WeekStartDate, WeekEndDate, AvgSPO2, AvgPulse, IsManualRecord)" +
                    "Select UserId, date(StartDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(EndDate, 'start of day', 'weekday 6') AS WeekEndDate, " +
                    "avg(SPO2AvgVal) AS AvgSPO2, avg(PulseAvgVal) AS AvgPulse, IsAddedManually AS IsManualRecord from POMeasurements " +
                    "Where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By date(EndDate, 'start of day', 'weekday 6', '-6 days') Order by 2,4";
        } else {
            // In the Monday-based branch both week bounds and the grouping use EndDate.
            insertPODailyAverageOfUser = "Insert into POWeeklyAverages(UserId, WeekStartDate, WeekEndDate, AvgSPO2, AvgPulse, IsManualRecord) " +
                    "Select UserId, date(EndDate, 'start of day','weekday 0','-6 days') AS WeekStartDate, date(EndDate,'start of day','weekday 0') AS WeekEndDate, avg(SPO2AvgVal) AS AvgSPO2, " +
                    "avg(PulseAvgVal) AS AvgPulse, IsAddedManually AS IsManualRecord from POMeasurements " +
                    "Where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By date(EndDate, 'start of day', 'weekday 0', '-6 days') Order by 2,4";
        }

        SQLiteStatement insertStoryStmt = db.compileStatement(insertPODailyAverageOfUser);
        insertStoryStmt.bindLong(1, userId);
        insertStoryStmt.executeInsert();
        insertStoryStmt.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds daily averages from all of the user's graph-included, undeleted readings, one row
     * per day of EndDate, after deletePODailyAverageOfUser(userId) has cleared the old rows.
     */
    public void insertPODailyAverageOfUser(int userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String insertPODailyAverageOfUser = "Insert into PODailyAverages(UserId, Date, AvgSPO2, AvgPulse, IsManualRecord) " +
                "Select UserId, strfTime('%Y-%m-%d',EndDate) AS Date, avg(SPO2AvgVal) AS AvgSPO2, avg(PulseAvgVal) AS AvgPulse, IsAddedManually AS IsManualRecord from POMeasurements " +
                "Where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y-%m-%d', EndDate) order by 2, 3";
        SQLiteStatement insertStoryStmt = db.compileStatement(insertPODailyAverageOfUser);
        insertStoryStmt.bindLong(1, userId);
        insertStoryStmt.executeInsert();
        insertStoryStmt.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds monthly averages from all graph-included, undeleted readings, with year and month
     * taken from EndDate and stored as separate text values from strfTime.
     */
    public void insertPOMonthlyAverageOfUser(int userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();


        String insertPODailyAverageOfUser = "Insert into POMonthlyAverages(UserId, Year, Month, AvgSPO2, AvgPulse, IsManualRecord) " +
                "Select UserId, strfTime('%Y', EndDate) AS Year, strfTime('%m', EndDate) AS Month, avg(SPO2AvgVal)  AS AvgSPO2, " +
                "avg(PulseAvgVal) AS AvgPulse, IsAddedManually As IsManualRecord from POMeasurements Where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 " +
                "Group By strfTime('%Y-%m', EndDate) Order by 2,3,4";
        SQLiteStatement insertStoryStmt = db.compileStatement(insertPODailyAverageOfUser);
        insertStoryStmt.bindLong(1, userId);
        insertStoryStmt.executeInsert();
        insertStoryStmt.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds yearly averages from all graph-included, undeleted readings, one row per year of
     * EndDate.
     */
    public void insertPOYearlyAverageOfUser(int userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();


        String insertPODailyAverageOfUser = "Insert into POYearlyAverages(UserId, Year, AvgSPO2, AvgPulse, IsManualRecord) " +
                "Select UserId, strfTime('%Y', EndDate) AS Year, avg(SPO2AvgVal) AS AvgSPO2, avg(PulseAvgVal) AS AvgPulse, IsAddedManually AS IsManualRecord " +
                "from POMeasurements Where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted, 0) = 0 Group By strfTime('%Y', EndDate) Order by 2, 3";
        SQLiteStatement insertStoryStmt = db.compileStatement(insertPODailyAverageOfUser);
        insertStoryStmt.bindLong(1, userId);
        insertStoryStmt.executeInsert();
        insertStoryStmt.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Recomputes all four average tables for the user. Each table is emptied before any insert, so
     * a rebuild never leaves two rows for one period.
     */
    public void reCalculateAverages(int userId) {

        // Each delete and insert opens and closes the database on its own; the eight steps are
        // separate calls, not one transaction.
        deletePODailyAverageOfUser(userId);
        deletePOWeeklyAverageOfUser(userId);
        deletePOMonthlyAverageOfUser(userId);
        deletePOYearlyAverageOfUser(userId);

        // Inserts run after all deletes; calling an insert alone would add a second set of rows
        // next to the existing ones.
        insertPODailyAverageOfUser(userId);
        insertPOWeeklyAverageOfUser(userId);
        insertPOMonthlyAverageOfUser(userId);
        insertPOYearlyAverageOfUser(userId);
    }

    /**
     * Recomputes only the periods that contain startDate and endDate in each table: the two days,
     * weeks, months and years, deleting each table's keys before re-inserting them.
     */
    public void reCalculateAverages(int userId, String startDate, String endDate) {
        Log.e("Recalculate", "Recalculate");
        deletePODailyAverageOfUser(userId, startDate, endDate);
        deletePOWeeklyAverageOfUser(userId, startDate, endDate);
        deletePOMonthlyAverageOfUser(userId, startDate, endDate);
        deletePOYearlyAverageOfUser(userId, startDate, endDate);

        insertPODailyAverageOfUser(userId, startDate, endDate);
        insertPOWeeklyAverageOfUser(userId, startDate, endDate);
        insertPOMonthlyAverageOfUser(userId, startDate, endDate);
        insertPOYearlyAverageOfUser(userId, startDate, endDate);
    }

    /**
     * Reads chart points from one average table chosen by mode and type, limited to the current
     * user, rows not deleted, non-null values and dates from the start of the year three years
     * back. Each point carries truncated integer averages plus a date, or a year and month, or a
     * year alone.
     */
    public ArrayList<POMeasurements> getPOChartLandscapeGraphData(String currentGraphMode, int currentGraphType) {
        ArrayList<POMeasurements> poMeasurementsArrayList = new ArrayList<>();
        int userId = Constants.USER_ID;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String tableName = "";
        String[] columns = {"", "AvgSPO2", "AvgPulse"};
        String whereClause = "";
        Log.e("getPOChartLandscapeGraphData", "getPOChartLandscapeGraphData");
        // For DAY, WEEK and MONTH modes: type NONE or DAY reads daily rows, WEEK weekly rows, and
        // MONTH or YEAR monthly rows. Any other mode or type leaves tableName empty.
        if (currentGraphMode.equals(DAY) || currentGraphMode.equals(WEEK) || currentGraphMode.equals(MONTH)) {


            // Each column list ends with an expression named or aliased Date, so the shared where
            // clause below can filter on Date for every table.
            if (currentGraphType == GRAPHNONE || currentGraphType == GRAPHDAY) {
                tableName = "PODailyAverages";
                columns = new String[]{"AvgSPO2", "AvgPulse", "Date", "date(Date)"};
            } else if (currentGraphType == GRAPHWEEK) {
                tableName = "POWeeklyAverages";
                columns = new String[]{"AvgSPO2", "AvgPulse", "WeekStartDate", "date(WeekStartDate) as Date"};
            } else if (currentGraphType == GRAPHMONTH ||
                    currentGraphType == GRAPHYEAR) {
                // Month is padded to two digits so Year, Month and day 1 form a valid date; month
                // 3 becomes '03' and the first of that month.
                tableName = "POMonthlyAverages";
                columns = new String[]{"AvgSPO2", "AvgPulse", "YEAR", "MONTH", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date"};
            }

        } else if (currentGraphMode.equals(YEAR)) {
            Log.e("currentGraphMode", "" + currentGraphType);
            // In YEAR mode NONE defaults to monthly rows, while DAY, WEEK and YEAR types read
            // daily, weekly and yearly rows.
            if (currentGraphType == GRAPHMONTH || currentGraphType == GRAPHNONE) {
                tableName = "POMonthlyAverages";
                columns = new String[]{"AvgSPO2", "AvgPulse", "YEAR", "MONTH", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date"};
            } else if (currentGraphType == GRAPHWEEK) {
                tableName = "POWeeklyAverages";
                columns = new String[]{"AvgSPO2", "AvgPulse", "WeekStartDate", "date(WeekStartDate) as Date"};
            } else if (currentGraphType == GRAPHDAY) {
                tableName = "PODailyAverages";
                columns = new String[]{"AvgSPO2", "AvgPulse", "Date", "date(Date)"};
            } else if (currentGraphType == GRAPHYEAR) {
                // Yearly rows get a Date on the first of January of their year so the same cutoff
                // applies.
                tableName = "POYearlyAverages";
                columns = new String[]{"AvgSPO2", "AvgPulse", "YEAR", "date(YEAR || '-01-01') as Date"};
            }
        }
        // date('now', 'start of year', '-3 year') is the first of January three years before the
        // current year, so with the current year Y the chart keeps periods from the start of Y-3
        // onward.
        whereClause = "UserId=" + userId + " AND IsDeleted=0 AND NOT(" + columns[0] + " IS NULL OR " + columns[1] + " IS NULL OR " + columns[2] + " IS NULL) AND Date >= (SELECT date('now', 'start of year', '-3 year'))";

        // Ordering is by the third column alone, unless the type is MONTH or YEAR mode uses NONE;
        // then it is by year and then month, both descending. Example: YEAR mode with NONE gives
        // "YEAR DESC, MONTH DESC", while DAY mode with YEAR type gives just "YEAR DESC".
        String orderBy = (currentGraphType != GRAPHMONTH && !(currentGraphMode.equals(YEAR) && (currentGraphType == GRAPHMONTH || currentGraphType == GRAPHNONE))) ? columns[2] + " DESC" : columns[2] + " DESC, " + columns[3] + " DESC";
        Cursor cursor = db.query(tableName, columns, whereClause, null, null, null, orderBy);


        // Rows come back newest first; the list keeps that order, and an empty result returns an
        // empty list.
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    POMeasurements poMeasurement = new POMeasurements();

                    if (currentGraphMode.equals(DAY) || currentGraphMode.equals(WEEK) || currentGraphMode.equals(MONTH)) {
                        if (currentGraphType == GRAPHYEAR) {
                            // Averages are stored as reals and cast to int, which truncates: 97.6
                            // becomes 97. With the YEAR type in these modes only the year is set,
                            // although the rows come from the monthly table.
                            poMeasurement.setSPO2AvgVal((int)cursor.getDouble(cursor.getColumnIndex(columns[0])));
                            poMeasurement.setPulseAvgVal((int)cursor.getDouble(cursor.getColumnIndex(columns[1])));
                            poMeasurement.setYear(cursor.getInt(cursor.getColumnIndex(columns[2])));
                        } else if (currentGraphType == GRAPHMONTH) {
                            poMeasurement.setSPO2AvgVal((int)cursor.getDouble(cursor.getColumnIndex(columns[0])));
                            poMeasurement.setPulseAvgVal((int)cursor.getDouble(cursor.getColumnIndex(columns[1])));
                            poMeasurement.setYear(cursor.getInt(cursor.getColumnIndex(columns[2])));
                            poMeasurement.setMonth(cursor.getInt(cursor.getColumnIndex(columns[3])));
                        } else {
                            poMeasurement.setSPO2AvgVal((int)cursor.getDouble(cursor.getColumnIndex(columns[0])));
                            poMeasurement.setPulseAvgVal((int)cursor.getDouble(cursor.getColumnIndex(columns[1])));
                            poMeasurement.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                        }
                    } else if (currentGraphMode.equals(YEAR)) {
                        if (currentGraphType == GRAPHMONTH || currentGraphType == GRAPHNONE) {
                            poMeasurement.setSPO2AvgVal((int)cursor.getDouble(cursor.getColumnIndex(columns[0])));
                            poMeasurement.setPulseAvgVal((int)cursor.getDouble(cursor.getColumnIndex(columns[1])));
                            poMeasurement.setYear(cursor.getInt(cursor.getColumnIndex(columns[2])));
                            poMeasurement.setMonth(cursor.getInt(cursor.getColumnIndex(columns[3])));
                        } else if (currentGraphType == GRAPHYEAR) {
                            poMeasurement.setSPO2AvgVal((int)cursor.getDouble(cursor.getColumnIndex(columns[0])));
                            poMeasurement.setPulseAvgVal((int)cursor.getDouble(cursor.getColumnIndex(columns[1])));
                            poMeasurement.setYear(cursor.getInt(cursor.getColumnIndex(columns[2])));
                        } else {
                            poMeasurement.setSPO2AvgVal((int)cursor.getDouble(cursor.getColumnIndex(columns[0])));
                            poMeasurement.setPulseAvgVal((int)cursor.getDouble(cursor.getColumnIndex(columns[1])));
                            poMeasurement.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                        }
                    }
                    poMeasurementsArrayList.add(poMeasurement);
                    cursor.moveToNext();
                }
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return poMeasurementsArrayList;
    }

    /**
     * Returns up to seven of the user's most recent graph-included, undeleted readings, ordered
     * oldest to newest, each with truncated average SpO2 and pulse and its StartTime text.
     */
    public ArrayList<POMeasurements> getPO60GraphData(String currentGraphMode) {
        ArrayList<POMeasurements> poMeasurementsArrayList = new ArrayList<>();
        int userId = Constants.USER_ID;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] columns = {"SPO2AvgVal", "PulseAvgVal", "StartTime"};
        String whereClause = "UserId=" + userId + " AND IsDeleted=0 AND IncludeInGraph=1 AND NOT(" + columns[0] + " IS NULL OR " + columns[1] + " IS NULL)";
        String orderBy = columns[2] + " DESC";

        // The query sorts by StartTime descending with limit "7" to get the newest seven, and the
        // loop below walks the cursor backwards to reverse them.
        Cursor cursor = db.query("POMeasurements", columns, whereClause, null, null, null, orderBy, "7");


        if (cursor.getCount() > 0) {
            // moveToLast then moveToPrevious until before the first row visits each of the seven
            // rows once, so the first list entry is the oldest.
            if (cursor.moveToLast()) {
                while (!cursor.isBeforeFirst()) {
                    POMeasurements poMeasurement = new POMeasurements();

                    poMeasurement.setSPO2AvgVal((int)cursor.getDouble(cursor.getColumnIndex(columns[0])));
                    poMeasurement.setPulseAvgVal((int)cursor.getDouble(cursor.getColumnIndex(columns[1])));
                    String starttime = cursor.getString(cursor.getColumnIndex(columns[2]));
                    poMeasurement.setStartTime(starttime);

                    // The parse result is discarded and a ParseException is ignored, so a
                    // StartTime that does not parse is still added unchanged.
                    try {
                        DateFormat dateFormatter = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash();
                        dateFormatter.parse(starttime);
                    } catch (ParseException ex) {
                    }


                    poMeasurementsArrayList.add(poMeasurement);
                    cursor.moveToPrevious();
                }
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return poMeasurementsArrayList;
    }

    /**
     * Returns every undeleted reading whose StartDate starts with the day of measurementDate,
     * newest first. A full timestamp is reduced to its day form first; text that does not parse is
     * used as the prefix as given.
     */
    public ArrayList<POMeasurements> SelectPOMeasurementsByDate(String measurementDate, int userId) {
        Date date = new Date();


        // The timestamp is parsed with the dash date-time formatter and reformatted with the
        // day-only formatter, so only the date part is kept for the prefix match.
        try {
            DateFormat sdf = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash();
            date = sdf.parse(measurementDate);

            DateFormat dateFormat = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash();
            String parsedDate = dateFormat.format(date);
            measurementDate = parsedDate;
            Log.e("parsedDate", "parsedDate : " + parsedDate);
        } catch (ParseException ex) {

        }

        Log.e("PulseCurrent User", "Current User => " + userId + " MeasurementDate => " + measurementDate);
        POMeasurements poMeasurement = null;
        ArrayList<POMeasurements> poMeasurements = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            // LIKE with the day plus "%" matches any StartDate beginning with that day, whatever
            // time part follows; the user id is an int placed into the SQL.
            String query = "select * from " + TAB_POMeasurements + " where UserId = " + userId + " and StartDate LIKE ? and ifnull(IsDeleted,0) = 0 Order By date(StartDate) desc, StartTime desc";
            cursor = db.rawQuery(query, new String[]{measurementDate + "%"});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    poMeasurement = new POMeasurements();
                    poMeasurement.POMeasurementId = cursor.getInt(cursor.getColumnIndex(COL_POMeasurementID));
                    poMeasurement.UserId = cursor.getInt(cursor.getColumnIndex(COL_UserId));
                    poMeasurement.StartDate = cursor.getString(cursor.getColumnIndex(COL_StartDate));
                    poMeasurement.StartTime = cursor.getString(cursor.getColumnIndex(COL_StartTime));
                    poMeasurement.EndDate = cursor.getString(cursor.getColumnIndex(COL_EndDate));
                    poMeasurement.EndTime = cursor.getString(cursor.getColumnIndex(COL_EndTime));
                    poMeasurement.PulseMaxVal = cursor.getInt(cursor.getColumnIndex(COL_PulseMaxVal));
                    poMeasurement.PulseMinVal = cursor.getInt(cursor.getColumnIndex(COL_PulseMinVal));
                    poMeasurement.PulseAvgVal = cursor.getInt(cursor.getColumnIndex(COL_PulseAvgVal));
                    poMeasurement.SPO2MaxVal = cursor.getInt(cursor.getColumnIndex(COL_SPO2MaxVal));
                    poMeasurement.SPO2MinVal = cursor.getInt(cursor.getColumnIndex(COL_SPO2MinVal));
                    poMeasurement.SPO2AvgVal = cursor.getInt(cursor.getColumnIndex(COL_SPO2AvgVal));
                    poMeasurement.Duration = cursor.getInt(cursor.getColumnIndex(COL_Duration));
                    poMeasurement.Comment = cursor.getString(cursor.getColumnIndex(COL_Comment));
                    poMeasurement.IsAddedManually = (cursor.getInt(cursor.getColumnIndex(COL_IsAddedManually)) != 0);
                    poMeasurement.IsUpdatedManually = (cursor.getInt(cursor.getColumnIndex(COL_IsUpdatedManually)) != 0);
                    poMeasurement.DeviceId = (cursor.getInt(cursor.getColumnIndex(COL_DeviceId)));

                    int dateColumn;
                    if (cursor.getString(1) != null) {
                        poMeasurement.CreatedDate = cursor.getString(cursor.getColumnIndex(COL_CreatedDate));
                        dateColumn = 1;
                    } else {
                        dateColumn = 2;
                    }
                    if (cursor.getString(dateColumn) != null) {
                        poMeasurement.UpdatedDate = cursor.getString(cursor.getColumnIndex(COL_UpdatedDate));
                    } else {
                        dateColumn++;
                    }
                    if (cursor.getString(dateColumn) != null) {
                        poMeasurement.DeletedDate = cursor.getString(cursor.getColumnIndex(COL_DeletedDate));
                    }
                    poMeasurement.Revision = cursor.getInt(cursor.getColumnIndex(COL_Revision));
                    poMeasurement.IsDeleted = (cursor.getInt(cursor.getColumnIndex(COL_IsDeleted)) != 0);

                    if (cursor.getString(cursor.getColumnIndex(COL_GlobalTime)) != null) {
                        poMeasurement.GlobalTime = cursor.getString(cursor.getColumnIndex(COL_GlobalTime));
                    }
                    if (cursor.getString(cursor.getColumnIndex(COL_Source)) != null) {
                        poMeasurement.Source = cursor.getString(cursor.getColumnIndex(COL_Source));
                    }
                    if (cursor.getString(cursor.getColumnIndex(COL_UpdatedSource)) != null) {
                        poMeasurement.UpdatedSource = cursor.getString(cursor.getColumnIndex(COL_UpdatedSource));
                    }
                    poMeasurement.deviceClientRelationshipId = cursor.getInt(cursor.getColumnIndex(COL_DeviceClientRelationshipId));
                    try {
                        poMeasurement.IncludeInGraph = cursor.getInt(cursor.getColumnIndex(COL_IncludeInGraph)) != 0;
                    } catch (Exception ex) {
                    }


                    poMeasurements.add(poMeasurement);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {

        }

        return poMeasurements;
    }


    /**
     * Returns every undeleted reading of the user whose StartDate lies between firstDate and
     * lastDate inclusive, in the order SQLite returns them. The first parameter is the upper bound
     * and the second the lower.
     */
    public ArrayList<POMeasurements> getPulseOxiData(String lastDate, String firstDate, int userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // BETWEEN compares the stored text, so both bounds must use the same sortable format as
        // StartDate; firstDate is bound as the lower bound and lastDate as the upper.
        String query = "Select * from POMeasurements WHERE UserId = " + userId + " and ifnull(IsDeleted,0) = 0 AND StartDate BETWEEN ? AND ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(firstDate), String.valueOf(lastDate)});
        ArrayList<POMeasurements> poMeasurements = new ArrayList<>();
        ArrayList<Medication> medications = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                POMeasurements poMeasurement = new POMeasurements();
                poMeasurement.setPOMeasurementId(cursor.getInt(0));
                poMeasurement.setUserId(cursor.getInt(1));
                poMeasurement.setStartDate(cursor.getString(2));
                poMeasurement.setStartTime(cursor.getString(3));
                poMeasurement.setEndDate(cursor.getString(4));
                poMeasurement.setEndTime(cursor.getString(5));
                poMeasurement.setPulseMaxVal(cursor.getInt(6));
                poMeasurement.setPulseMinVal(cursor.getInt(7));
                poMeasurement.setPulseAvgVal(cursor.getInt(8));
                poMeasurement.setSPO2MaxVal(cursor.getInt(9));
                poMeasurement.setSPO2MinVal(cursor.getInt(10));
                poMeasurement.setSPO2AvgVal(cursor.getInt(11));
                poMeasurement.setDuration(cursor.getInt(12));
                poMeasurement.setComment(cursor.getString(13));
                poMeasurement.setIncludeInGraph(cursor.getInt(14) != 0);
                poMeasurement.setIsAddedManually(cursor.getInt(15) != 0);
                poMeasurement.setIsUpdatedManually(cursor.getInt(16) != 0);
                poMeasurement.setDeviceId(cursor.getInt(17));
                if (cursor.getString(18) != null) {
                    poMeasurement.setCreatedDate(cursor.getString(18));
                }
                if (cursor.getString(19) != null) {
                    poMeasurement.setUpdatedDate(cursor.getString(19));
                }
                if (cursor.getString(20) != null) {
                    poMeasurement.setDeletedDate(cursor.getString(20));
                }
                poMeasurement.setRevision(cursor.getInt(21));
                poMeasurement.setIsDeleted(cursor.getInt(22) != 0);
                if (cursor.getString(23) != null) {
                    poMeasurement.setGlobalTime(cursor.getString(23));
                }


                if (cursor.getString(25) != null) {
                    poMeasurement.setSource(cursor.getString(25));
                }
                if (cursor.getString(26) != null) {
                    poMeasurement.setUpdatedSource(cursor.getString(26));
                }

                poMeasurement.setDeviceClientRelationshipId(cursor.getInt(27));

                poMeasurements.add(poMeasurement);
            } while (cursor.moveToNext());
        }
        return poMeasurements;
    }

    /**
     * Returns the full details of each undeleted medication linked to a reading by an undeleted
     * reference row, read from the joined reference and medication columns by name.
     */
    public ArrayList<Medication> getMedicationData(int measurementID) {
        ArrayList<Medication> medications = new ArrayList<>();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Select * over the join returns columns from both tables, and each value below is looked
        // up by name with getColumnIndex.
        Cursor cursor = db.rawQuery("Select * From MeasurementMedicationRef mref,Medication m where m.IsDeleted=0 AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId and POMeasurementId=" + measurementID, null);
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
     * Returns each distinct StartDate of the user's undeleted readings, in no set order, for
     * marking diary days; an empty list when there are none.
     */
    public ArrayList<String> getPulseOxiDatesForDiary(int userId) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        // The user id is placed in quotes, so it is compared as text against the UserId column.
        String selectQuery = "SELECT DISTINCT StartDate FROM POMeasurements where UserId = '" + userId + "' and ifnull(IsDeleted,0) = 0";
        Cursor cursor = sqLiteDatabase.rawQuery(selectQuery, null);
        ArrayList<String> bpmeasurements = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                bpmeasurements.add(cursor.getString(0));
            } while (cursor.moveToNext());

        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return bpmeasurements;
    }
}
