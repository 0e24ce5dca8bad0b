/*
 * Stores a user's activity sensor data in two SQLCipher tables and derives the average tables and
 * chart series from them. ASMeasurements holds a summary row per measurement date, and
 * ASMeasurementDetails holds the timed entries under it. Inserts, updates and soft deletes stamp
 * CreatedDate or UpdatedDate, GlobalTime and a Source or UpdatedSource made of the app and device
 * prefix plus an "ASM" or "ASD" record part, then queue a JSON copy of the row in
 * SynchronizationQueue when cloud sync applies. When the manual and sync paths edit or delete
 * details, the parent's live details are reloaded, its totals are recomputed with
 * Utilities.getASMeasurementsToInsert and written back, or the parent is soft deleted when no
 * detail remains. Downloaded records are merged by Source, date and GlobalTime in
 * processASMeasurementsForSync, and selectActivityInitialValuesByUserId leaves its results in
 * instance fields that are read through the getters.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.obbetia.connect.healthmanager.core.util.Constants;
import java.util.Calendar;
import net.zetetic.database.sqlcipher.SQLiteStatement;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorAverage;
import android.annotation.SuppressLint;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import android.text.TextUtils;
import java.text.ParseException;

/**
 * Holds no connection of its own: each method asks DatabaseManager for the database, works on it
 * and hands it back, so an instance is cheap to create per screen or task. The fields that do
 * carry state between calls are the graph reference values and the AW85 work lists. Two callers
 * that share one instance therefore see each other's values in those fields.
 */
public class ActivitySensorDataHelper {

    /**
     * Tag for android.util.Log. The slf4j logger below records the same failures, in most methods
     * with the exception attached so the stack trace is kept.
     */
    private static final String TAG = "ActivitySensorDataHelper";
    private final Logger log = LoggerFactory.getLogger(ActivitySensorDataHelper.class);

    /**
     * Data type labels. Their text matches the literals that the graph methods compare against,
     * such as "Steps" and "Calorie" in selectActivityMeasurementsForPortraitGraphByUserId and
     * getChartGraphData.
     */
    private final String STEPS = "Steps";
    private final String DURATION = "Duration";
    private final String DISTANCE = "Distance";
    private final String CALORIE = "Calorie";
    /**
     * Period labels compared by getActivityGraphHeaderRanges and getChartGraphData. A caller must
     * pass exactly these strings, because those methods test with equals and have no case folding.
     */
    private final String WEEK = "Week";
    private final String DAY = "Day";
    /**
     * Upper case, unlike the other period labels. getActivityGraphHeaderRanges and
     * getChartGraphData test for exactly "MONTH", so the value "Month" matches none of their
     * branches and yields an empty or null result.
     */
    private final String MONTH = "MONTH";
    private final String YEAR = "Year";

    /**
     * Period codes in the numbering that filterRadioGroup uses in
     * selectActivityInitialValuesByUserId and selectActivityMeasurementsForLandscapeGraphByUserId:
     * 0 day, 1 week, 2 month and 3 year. Both methods treat -1 like the day code.
     */
    private final int GRAPHWEEK = 1;
    private final int GRAPHDAY = 0;
    private final int GRAPHMONTH = 2;
    private final int GRAPHYEAR = 3;
    private final int GRAPHNONE = -1;

    /**
     * Filled by selectActivityInitialValuesByUserId with the earliest period start date of the
     * chosen average table. It starts empty and keeps its previous value when that query finds no
     * row or fails, so stale values can survive a data type change.
     */
    private String referenceDate = "";

    /**
     * Passed to CommonDataHelper.getJSONString whenever a row is serialised for the
     * synchronization queue.
     */
    private Context context = null;
    /**
     * Work list rebuilt at the start of each insertAW85ASMeasurementList call. It holds the
     * summaries that already have an AW85 row for their date and bring details not stored yet.
     */
    ArrayList<ASMeasurement> updateASMeasurements;
    /**
     * Summaries whose date has no live row from any device; insertAW85Records inserts them as new
     * rows.
     */
    ArrayList<ASMeasurement> newASMeasurements;

    /**
     * Largest and smallest value of the chosen column, as found by
     * selectActivityInitialValuesByUserId. Because that method reads them with getInt they hold
     * whole numbers even though the type is double.
     */
    private double maxValue = 0;
    private double minValue = 0;

    /**
     * Result of the last insertAW85ASMeasurementList call. It is reset to 0 at its start, so it
     * stays 0 when a call only adds details to dates that already exist.
     */
    int measurementId = 0;

    /**
     * Bound to the main looper, so a Runnable posted here runs on the Android UI thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());


    // Constructor
    public ActivitySensorDataHelper(Context context) {
        // The context is kept for JSON serialisation of history rows. The constructor opens no
        // database.
        this.context = context;
    }


    /**
     * Inserts one summary row with the totals exactly as the caller filled them, after stamping
     * CreatedDate, GlobalTime and Source onto the passed object, which the caller therefore sees
     * changed. Returns the new ASMeasurementID, or 0 when an exception occurs. No duplicate check
     * is made here. insertASMeasurementDetailManually and updateASMeasurementDetailManually call
     * it only after finding no live summary for the date, and a direct caller must do the same to
     * keep one summary per day.
     */
    public int insertASMeasurement(ASMeasurement pASMeasurement) {
        int id = 0;
        try {
            // Source is the app type and version, the app device id, the marker "ASM" and a record
            // number derived from the current highest ASMeasurementID. Update and delete methods
            // later cut this string at "ASM" and put the then current prefix in front, so the
            // marker must stay in the value.
            String source = com.obbetia.connect.healthmanager.core.util.Constants.APP_TYPE_AND_VERSION
                    + com.obbetia.connect.healthmanager.core.util.Constants.APP_DEVICE_ID + "ASM"
                    + Utilities.getRecordNumber(getASMeasurementsMaxCount());
            // One Date feeds both formatted stamps, so CreatedDate and GlobalTime describe the
            // same instant in the two formats that the rest of the class parses back.
            Date date = new Date();
            String createdDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
            String globalDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
            pASMeasurement.setGlobalTime(globalDate);
            pASMeasurement.setCreatedDate(createdDate);
            pASMeasurement.setSource(source);

            // Obtained after the max-id query above, which opened and released its own connection,
            // so the record number is read before this insert starts.
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            ContentValues fvalues = new ContentValues();
            fvalues.put("UserId", pASMeasurement.getUserId());
            fvalues.put("MeasurementDate", pASMeasurement.getMeasurementDate());
            fvalues.put("TotalDuration", pASMeasurement.getTotalDuration());
            fvalues.put("TotalNormalDuration", pASMeasurement.getTotalNormalDuration());
            fvalues.put("TotalIntensiveDuration", pASMeasurement.getTotalIntensiveDuration());
            fvalues.put("TotalSteps", pASMeasurement.getTotalSteps());
            fvalues.put("TotalStepsWalked", pASMeasurement.getTotalStepsWalked());
            fvalues.put("TotalStepsRun", pASMeasurement.getTotalStepsRun());
            fvalues.put("TotalDistanceKm", pASMeasurement.getTotalDistanceKm());
            fvalues.put("TotalNormalDistanceKm", pASMeasurement.getTotalNormalDistanceKm());
            fvalues.put("TotalIntensiveDistanceKm", pASMeasurement.getTotalIntensiveDistanceKm());
            fvalues.put("TotalDistanceMiles", pASMeasurement.getTotalDistanceMiles());
            fvalues.put("TotalNormalDistanceMiles", pASMeasurement.getTotalNormalDistanceMiles());
            fvalues.put("TotalIntensiveDistanceMiles", pASMeasurement.getTotalIntensiveDistanceMiles());
            fvalues.put("StrideWalkCm", pASMeasurement.getStrideWalkCm());
            fvalues.put("StrideRunCm", pASMeasurement.getStrideRunCm());
            fvalues.put("SmileLevel", pASMeasurement.getSmileLevel());
            fvalues.put("DeviceId", pASMeasurement.getDeviceId());
            fvalues.put("BMR", pASMeasurement.getBMR());
            fvalues.put("Goal", pASMeasurement.getGoal());
            fvalues.put("GoalUnit", pASMeasurement.getGoalUnit());
            // DailyCalConsumption is left out of the row when it is zero or negative, so the
            // column keeps its table default instead of a stored 0. The Calorie portrait query
            // then finds such rows through its ifNULL(DailyCalConsumption, 0) > 0 filter only when
            // a positive value was written.
            if (pASMeasurement.getDailyCalConsumption() > 0) {
                fvalues.put("DailyCalConsumption", pASMeasurement.getDailyCalConsumption());
            }
            fvalues.put("FatBurntGram", pASMeasurement.getFatBurntGram());
            fvalues.put("FatBurntOunce", pASMeasurement.getFatBurntOunce());
            fvalues.put("CreatedDate", pASMeasurement.getCreatedDate());
            fvalues.put("Revision", pASMeasurement.getRevision());
            fvalues.put("GlobalTime", pASMeasurement.getGlobalTime());
            fvalues.put("Source", pASMeasurement.getSource());
            fvalues.put("CalorieGoal", pASMeasurement.getCalorieGoal());

            // The long row id is narrowed to int. Only a positive id leads to a history row, so a
            // failed insert queues nothing for sync.
            id = (int) db.insert("ASMeasurements", null, fvalues);
            if (id > 0) {
                insertASMeasurementHistory(id);
            }
        } catch (Exception e) {
            Log.e(TAG, "insertASMeasurement : " + e);
            log.error(TAG + ":insertASMeasurement", e);
        } finally {
            // Runs on success and on failure alike, handing back the connection taken from
            // DatabaseManager above.
            DatabaseManager.getInstance().closeDatabase();
        }
        return id;
    }


    /**
     * Returns the start date left by the last selectActivityInitialValuesByUserId call, or the
     * empty string before any call has found data.
     */
    public String getReferenceDate() {
        return referenceDate;
    }

    public void setReferenceDate(String referenceDate) {
        this.referenceDate = referenceDate;
    }

    /**
     * Maximum of the chosen column from the last selectActivityInitialValuesByUserId call, or 0
     * until one finds data.
     */
    public double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Minimum counterpart of getMaxValue, filled by the same query.
     */
    public double getMinValue() {
        return minValue;
    }

    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    /*
     * Description getting count by selected date range
     * @Param : startDate, endDate
     * Return: count
     * */

    public int countASMeasurmentsFromStartDateToEndDate(String startDate, String endDate) {
        // Counts the live summaries of Constants.USER_ID, not of a user passed in, whose
        // MeasurementDate text lies between startDate and endDate inclusive. The test is a string
        // comparison, so the bounds need the stored layout. An end bound holding only a day sorts
        // before that day's values with a time part and leaves them out. Returns 0 when nothing
        // matches or the query fails.
        int count = 0;
        Cursor cursor = null;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            // The user id is concatenated into the SQL text, while the two dates are bound as
            // arguments. ifnull makes a NULL IsDeleted count as not deleted.
            String selectionString = "UserId = " + com.obbetia.connect.healthmanager.core.util.Constants.USER_ID + " AND ifnull(IsDeleted,0) = 0 AND MeasurementDate >= ? AND MeasurementDate <= ?";
            String fields[] = new String[]{"COUNT(*) as count"};
            String selectionArgs[] = new String[]{String.valueOf(startDate), String.valueOf(endDate)};
            cursor = database.query("ASMeasurements", fields, selectionString, selectionArgs, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // COUNT(*) without grouping returns one row, so the value is read from the
                    // first row through the alias count.
                    count = cursor.getInt(cursor.getColumnIndex("count"));
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "countASMeasurmentsFromStartDateToEndDate()", e);
            log.error("countASMeasurmentsFromStartDateToEndDate() - ", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return count;
    }


    /*
     * Description inserting and updating manually added measurement details based on date
     * @Param : ASMeasurementDetail
     * Return: row id
     * */

    public int insertASMeasurementDetailManually(ASMeasurementDetail pASMeasurementDetail, boolean shouldUpdateFlag) {
        // Stores a detail entered by hand, with the path chosen by the live details already
        // present for that user and day. If some exist and shouldUpdateFlag is true, the detail
        // joins their summary and the summary is rebuilt. If some exist and the flag is false,
        // nothing is stored and 0 is returned. If none exist, a new summary is created from this
        // detail alone and the detail is stored under it. The result is the summary update count
        // on the first path and the new ASMeasurementID on the last.
        ASMeasurement asMeasurement = null;
        // Start and end are the same date, and selectASMeasurementDetailsByUserId compares only
        // the day part. The call therefore returns the live details of that whole calendar day
        // whose summary is also live, whatever their time.
        ArrayList<ASMeasurementDetail> asMeasurementDetailsList = selectASMeasurementDetailsByUserId(pASMeasurementDetail.getUserId(), pASMeasurementDetail.getMeasurementDate(), pASMeasurementDetail.getMeasurementDate());
        int id = 0;
        if (asMeasurementDetailsList != null && asMeasurementDetailsList.size() > 0) {
            if (shouldUpdateFlag) {
                //update case
                pASMeasurementDetail.setASMeasurementId(asMeasurementDetailsList.get(0).getASMeasurementId());
                // insertASMeasurementDetail returns 0 when a live detail with the same date and
                // time exists. In that case the summary is left as it was and 0 is returned.
                id = insertASMeasurementDetail(pASMeasurementDetail);
                if (id > 0) {
                    // The stored detail is appended to the list read before the insert, so the
                    // recomputation covers the old entries plus the new one. For example, two
                    // stored entries and one new entry give a summary built from all three.
                    asMeasurementDetailsList.add(pASMeasurementDetail);
                    asMeasurement = Utilities.getASMeasurementsToInsert(asMeasurementDetailsList, pASMeasurementDetail.getMeasurementDate());
                    if (asMeasurement != null) {
                        asMeasurement.setASMeasurementId(asMeasurementDetailsList.get(0).getASMeasurementId());
                        // ASMeasurementSource is the parent row's Source taken from the join.
                        // updateASMeasurement needs it to rebuild UpdatedSource from the "ASM"
                        // marker onward.
                        asMeasurement.setSource(asMeasurementDetailsList.get(0).getASMeasurementSource());
                        id = updateASMeasurement(asMeasurement);
                    }
                }
            } else {
                id = 0;
            }

        } else {
            ArrayList<ASMeasurementDetail> asMeasurementDetailList = new ArrayList<>();
            asMeasurementDetailList.add(pASMeasurementDetail);
            // Totals come from this single detail. The detail has no ASMeasurementId yet; it is
            // set below once the summary row exists.
            asMeasurement = Utilities.getASMeasurementsToInsert(asMeasurementDetailList, pASMeasurementDetail.getMeasurementDate());
            //insert case
            id = insertASMeasurement(asMeasurement);
            // Only a nonzero summary id lets the detail be stored, with that id as its parent. The
            // result of the detail insert is not checked.
            if (id != 0) {
                pASMeasurementDetail.setASMeasurementId(id);
                insertASMeasurementDetail(pASMeasurementDetail);
            }
        }
        return id;
    }

    /*
     * Description insert activity sensor details.
     * @param pASMeasurementDetail ASMeasurementDetail
     * return id
     * */

    public int insertASMeasurementDetail(ASMeasurementDetail pASMeasurementDetail) {
        // Inserts one detail row unless a live detail with the same user, MeasurementDate and
        // MeasurementTime exists. Both strings must match exactly, so the same moment written in
        // another layout is not seen as a duplicate. The caller must have set ASMeasurementId.
        // Stamps CreatedDate, GlobalTime and an "ASD" Source onto the passed object, queues sync
        // history, and returns the new row id, or 0 for a duplicate or a failure.
        int id = 0;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            if (checkForDuplicateASMeasurementDetailByUserId(pASMeasurementDetail.getUserId(), pASMeasurementDetail.getMeasurementDate(), pASMeasurementDetail.getMeasurementTime()) == 0) {
                // The record number comes from the highest ASMeasurementDetailId, deleted rows
                // included, so two details inserted one after the other get successive numbers.
                String source = com.obbetia.connect.healthmanager.core.util.Constants.APP_TYPE_AND_VERSION
                        + com.obbetia.connect.healthmanager.core.util.Constants.APP_DEVICE_ID + "ASD"
                        + Utilities.getRecordNumber(getASMeasurementDetailsMaxCount());
                Date date = new Date();
                String createdDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
                String globalDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                pASMeasurementDetail.setGlobalTime(globalDate);
                pASMeasurementDetail.setCreatedDate(createdDate);
                pASMeasurementDetail.setSource(source);

                ContentValues fvalues = new ContentValues();
                fvalues.put("ASMeasurementID", pASMeasurementDetail.getASMeasurementId());
                fvalues.put("UserId", pASMeasurementDetail.getUserId());
                fvalues.put("MeasurementDate", pASMeasurementDetail.getMeasurementDate());
                fvalues.put("MeasurementTime", pASMeasurementDetail.getMeasurementTime());
                fvalues.put("NormalDuration", pASMeasurementDetail.getNormalDuration());
                // IntensiveDuration, StepWalked and StepRun are put only when positive; otherwise
                // these columns keep their table defaults. insertASMeasurementDetailList writes an
                // explicit 0 in the same case, so rows from the two paths can differ in these
                // columns when the default is not 0.
                if (pASMeasurementDetail.getIntensiveDuration() > 0) {
                    fvalues.put("IntensiveDuration", pASMeasurementDetail.getIntensiveDuration());
                }
                if (pASMeasurementDetail.getStepWalked() > 0) {
                    fvalues.put("StepWalked", pASMeasurementDetail.getStepWalked());
                }
                if (pASMeasurementDetail.getStepRun() > 0) {
                    fvalues.put("StepRun", pASMeasurementDetail.getStepRun());
                }
                fvalues.put("Comment", pASMeasurementDetail.getComment());
                // ContentValues stores the boolean flags as SQLite integers. The readers turn them
                // back into booleans with == 1, and the average queries keep only details where
                // ifnull(IncludeInGraph,0) = 1.
                fvalues.put("IncludeInGraph", pASMeasurementDetail.isIncludeInGraph());
                fvalues.put("IsAddedManually", pASMeasurementDetail.isIsAddedManually());  //it will be 1 if added manually else 0
                fvalues.put("IsUpdatedManually", pASMeasurementDetail.isIsUpdatedManually());//  it will be 1 if updated manually else 0
                fvalues.put("DeviceId", pASMeasurementDetail.getDeviceId());
                fvalues.put("CreatedDate", pASMeasurementDetail.getCreatedDate());
                // New details start at revision 0. The update methods write the revision carried
                // by the object as it is and do not increment it.
                fvalues.put("Revision", 0);
                fvalues.put("GlobalTime", pASMeasurementDetail.getGlobalTime());
                fvalues.put("Source", pASMeasurementDetail.getSource());

                // The row id is narrowed to int. A non-positive result skips the history queue,
                // and the method then returns that value.
                id = (int) db.insert("ASMeasurementDetails", null, fvalues);
                if (id > 0) {
                    insertASMeasurementDetailHistory(id);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "insertASMeasurementDetail : " + e);
            log.error(TAG + ":insertASMeasurementDetail", e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return id;
    }

    /**
     * Inserts a batch of summaries, each with its details, in three passes. The first pass drops
     * summaries whose user already has a live row for the same MeasurementDate. The second inserts
     * the rest with totals recomputed from their details, and the third queues history and inserts
     * the details. Returns the id of the last inserted summary, or 0 when none was inserted or an
     * exception stopped the batch; rows inserted before an exception stay in the table.
     */
    public int insertASMeasurementList(ArrayList<ASMeasurement> pASMeasurementList) {
        int id = 0;
        getASMeasurementsMaxCount();
        ArrayList<Integer> insertIds = new ArrayList<>();


        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            ArrayList<ASMeasurement> checkedASMealList = new ArrayList<>();
            for (ASMeasurement pASMeasurement : pASMeasurementList) {
                // The duplicate test is an exact string match on MeasurementDate among live rows.
                // Two incoming summaries for the same new date therefore both pass, because
                // neither exists in the table yet.
                int asMealId = checkForDuplicateASMeasurementByUserId(pASMeasurement.getUserId(), pASMeasurement.getMeasurementDate());
                if (asMealId == 0) {
                    checkedASMealList.add(pASMeasurement);
                }
            }

            // Each summary gets its own timestamp pair and its own record number inside the loop.
            for (ASMeasurement pASMeasurement : checkedASMealList) {
                Date date = new Date();
                String createdDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
                String globalDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                // getASMeasurementsMaxCount runs for each row and sees the rows inserted earlier
                // in this loop, so the record number advances. With a highest id of 40, the first
                // row's Source is built from 40 and the second from 41.
                String source = com.obbetia.connect.healthmanager.core.util.Constants.APP_TYPE_AND_VERSION
                        + com.obbetia.connect.healthmanager.core.util.Constants.APP_DEVICE_ID + "ASM"
                        + Utilities.getRecordNumber(getASMeasurementsMaxCount());

                // Totals are recomputed from the incoming details by
                // Utilities.getASMeasurementsToInsert; only the fields copied below come from the
                // incoming summary itself.
                ASMeasurement pASMeasurementNew = Utilities.getASMeasurementsToInsert(pASMeasurement.getASMeasurementDetails(), pASMeasurement.getMeasurementDate());
                pASMeasurementNew.setGoal(pASMeasurement.getGoal());
                pASMeasurementNew.setGoalUnit(pASMeasurement.getGoalUnit());
                pASMeasurementNew.setCalorieGoal(pASMeasurement.getCalorieGoal());
                pASMeasurementNew.setBMR(pASMeasurement.getBMR());
                pASMeasurementNew.setDailyCalConsumption(pASMeasurement.getDailyCalConsumption());
                pASMeasurementNew.setDeviceId(pASMeasurement.getDeviceId());
                pASMeasurementNew.setTotalDistanceKm(pASMeasurement.getTotalDistanceKm());
                // The normal distance columns take the incoming total distance values, in
                // kilometres and in miles, in place of the values that the recomputation produced.
                pASMeasurementNew.setTotalNormalDistanceKm(pASMeasurement.getTotalDistanceKm());
                pASMeasurementNew.setTotalDistanceMiles(pASMeasurement.getTotalDistanceMiles());
                pASMeasurementNew.setTotalNormalDistanceMiles(pASMeasurement.getTotalDistanceMiles());
                // The smile level is derived from the recomputed total steps and the copied goal,
                // so it follows the details rather than the level sent with the incoming summary.
                pASMeasurementNew.setSmileLevel(Utilities.getSmileRewadBasedOnTotalStepsWalked(pASMeasurementNew.getTotalSteps(), pASMeasurementNew.getGoal()));
                pASMeasurementNew.setSource(source);
                pASMeasurementNew.setCreatedDate(createdDate);
                pASMeasurementNew.setGlobalTime(globalDate);
                pASMeasurementNew.setIsPartiallyTransferData(pASMeasurement.isIsPartiallyTransferData());
                pASMeasurementNew.setStrideWalkCm(pASMeasurement.getStrideWalkCm());

                ContentValues fvalues = new ContentValues();
                fvalues.put("UserId", pASMeasurementNew.getUserId());
                fvalues.put("MeasurementDate", pASMeasurementNew.getMeasurementDate());
                fvalues.put("TotalDuration", pASMeasurementNew.getTotalDuration());
                fvalues.put("TotalNormalDuration", pASMeasurementNew.getTotalNormalDuration());
                fvalues.put("TotalIntensiveDuration", pASMeasurementNew.getTotalIntensiveDuration());
                fvalues.put("TotalSteps", pASMeasurementNew.getTotalSteps());
                fvalues.put("TotalStepsWalked", pASMeasurementNew.getTotalStepsWalked());
                fvalues.put("TotalStepsRun", pASMeasurementNew.getTotalStepsRun());
                fvalues.put("TotalDistanceKm", pASMeasurementNew.getTotalDistanceKm());
                fvalues.put("TotalNormalDistanceKm", pASMeasurementNew.getTotalNormalDistanceKm());
                fvalues.put("TotalIntensiveDistanceKm", pASMeasurementNew.getTotalIntensiveDistanceKm());
                fvalues.put("TotalDistanceMiles", pASMeasurementNew.getTotalDistanceMiles());
                fvalues.put("TotalNormalDistanceMiles", pASMeasurementNew.getTotalNormalDistanceMiles());
                fvalues.put("TotalIntensiveDistanceMiles", pASMeasurementNew.getTotalIntensiveDistanceMiles());
                fvalues.put("StrideWalkCm", pASMeasurementNew.getStrideWalkCm());
                fvalues.put("StrideRunCm", pASMeasurementNew.getStrideRunCm());
                fvalues.put("SmileLevel", pASMeasurementNew.getSmileLevel());
                fvalues.put("DeviceId", pASMeasurementNew.getDeviceId());
                fvalues.put("BMR", pASMeasurementNew.getBMR());
                fvalues.put("Goal", pASMeasurementNew.getGoal());
                fvalues.put("GoalUnit", pASMeasurementNew.getGoalUnit());
                if (pASMeasurementNew.getDailyCalConsumption() > 0) {
                    fvalues.put("DailyCalConsumption", pASMeasurementNew.getDailyCalConsumption());
                }
                fvalues.put("FatBurntGram", pASMeasurementNew.getFatBurntGram());
                fvalues.put("FatBurntOunce", pASMeasurementNew.getFatBurntOunce());
                fvalues.put("CreatedDate", pASMeasurementNew.getCreatedDate());
                fvalues.put("Revision", 0);
                fvalues.put("GlobalTime", pASMeasurementNew.getGlobalTime());
                fvalues.put("Source", pASMeasurementNew.getSource());
                fvalues.put("CalorieGoal", pASMeasurementNew.getCalorieGoal());
                fvalues.put("IsPartiallyTransferData", pASMeasurementNew.isIsPartiallyTransferData());

                id = (int) db.insert("ASMeasurements", null, fvalues);
                // Each detail is stamped with its new parent id here, before the detail pass below
                // reads it. A summary whose insert fails keeps its details unstamped and gets no
                // entry in insertIds.
                if (id > 0) {
                    insertIds.add(id);
                    for (ASMeasurementDetail asMealDetail : pASMeasurement.getASMeasurementDetails()) {
                        asMealDetail.setASMeasurementId(id);
                    }
                }
            }
            // insertIds is read by position, pairing the nth checked summary with the nth
            // successful insert. The details of each summary go through
            // insertASMeasurementDetailList, which repeats the date and time duplicate check for
            // every entry.
            int count = 0;
            for (ASMeasurement asMealDetail : checkedASMealList) {
                insertASMeasurementHistory(insertIds.get(count));
                insertASMeasurementDetailList(asMealDetail.getASMeasurementDetails());
                count++;

            }

        } catch (Exception e) {
            Log.e(TAG, "insertASMeasurementList : " + e);
            log.error(TAG + ":insertASMeasurementList", e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return id;
    }


    // Insert AS Measurement Detail
    public int insertASMeasurementDetailList(ArrayList<ASMeasurementDetail> tempASMeasurementDetailList) {
        // Inserts the given details, skipping any whose user, date and time match a live detail,
        // and returns the row id of the last insert, or 0 when none was inserted. Each row gets
        // its own CreatedDate, GlobalTime and "ASD" Source, with the record number taken from the
        // highest ASMeasurementDetailId at that moment, and its own sync history entry. The
        // details must already carry their parent's ASMeasurementId.
        int returnMeasurmentId = 0;
        getASMeasurementDetailsMaxCount();

        // Declared outside the try so the finally block can release the connection whether or not
        // the inserts succeed.
        SQLiteDatabase db = null;
        try {

            db = DatabaseManager.getInstance().openDatabase();

            ArrayList<ASMeasurementDetail> asNewASMeasurementDetailList = new ArrayList<>();
            for (ASMeasurementDetail tempASMeasurementDetail : tempASMeasurementDetailList) {
                // Duplicates are filtered before any insert. Two identical entries inside the same
                // list are therefore both kept when no matching row exists yet.
                int isExists = checkForDuplicateASMeasurementDetailByUserId(tempASMeasurementDetail.getUserId(), tempASMeasurementDetail.getMeasurementDate(), tempASMeasurementDetail.getMeasurementTime());
                if (isExists == 0) {
                    asNewASMeasurementDetailList.add(tempASMeasurementDetail);
                }
            }

            for (ASMeasurementDetail activeSensorMeasurementDetail : asNewASMeasurementDetailList) {
                Date date = new Date();

                // Built per detail, so entries inserted in one call can carry CreatedDate and
                // GlobalTime values that differ by the time the loop takes.
                String currentDateTime = Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
                String globalTime = Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                // The record number is read again for each row and sees the rows inserted earlier
                // in this loop, so the Source values of one batch are distinct.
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

                // Non-positive values are written as explicit zeros, so these columns never take
                // the table default on this path.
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
                contentValues.put("Revision", 0);

                contentValues.put("GlobalTime", activeSensorMeasurementDetail.getGlobalTime());
                contentValues.put("Source", activeSensorMeasurementDetail.getSource());

                // Each successful insert overwrites returnMeasurmentId, which is why only the last
                // id is returned.
                returnMeasurmentId = (int) db.insert("ASMeasurementDetails", null, contentValues);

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

        return returnMeasurmentId;
    }



    // Get AS Measurement by AS Measurement Id
    public ASMeasurement selectASMeasurementByMeasurementId(int asMeasurementId) {
        // Loads one summary by id without filtering on IsDeleted, so a soft-deleted row is
        // returned with isDeleted true. When no row matches, or the query throws, the result is
        // the freshly constructed ASMeasurement rather than null. A found row is therefore told
        // apart by the ASMeasurementId read into it.
        ASMeasurement activeSensorMeasurement = new ASMeasurement();
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // The id is formatted with the fixed locale from FORMATTER_HELPER.getCentralLocale()
            // rather than the device default, so the digits in the SQL text do not depend on the
            // user's locale setting.
            String query = String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "Select * From ASMeasurements where ASMeasurementID = %d", asMeasurementId);

            Cursor cursor = db.rawQuery(query, null); // Execute the query
            // When the id matches nothing, getCount is 0 and the new object is returned without
            // any field read from the table.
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
                // stay in place for NULL values; getString returns null for a NULL column.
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

                // A NULL IsDeleted reads as 0 and maps to false, matching the ifnull(IsDeleted,0)
                // tests used elsewhere.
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
            // Runs only when no exception occurred; the connection is released in finally either
            // way.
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
        // Returns the user's live details whose summary is also live and whose day lies between
        // the days of the two timestamps, ordered by date and then time. Each detail carries its
        // summary's Source as ASMeasurementSource. Both arguments are parsed with the
        // DF_YMDHMS_DASH pattern. Any exception is logged and ends the method with the rows
        // gathered so far, which is an empty list, because rows are collected only after both
        // dates are formatted.
        ArrayList<ASMeasurementDetail> tempList = new ArrayList<>();
        try {

            // Start Date
            Date tabStartDate;
            tabStartDate = Constants.getDateStringToDateFormationParse(strTabStartDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);

            Calendar calendarTabStartDt = Calendar.getInstance();
            calendarTabStartDt.setTime(tabStartDate);
            calendarTabStartDt.set(Calendar.HOUR_OF_DAY, 0);
            calendarTabStartDt.set(Calendar.MINUTE, 0);
            calendarTabStartDt.set(Calendar.SECOND, 0);
            // The text passed to SQL is the parsed timestamp reformatted with its time. Wrapping
            // both sides in SQLite date() drops the time, so a start of 18:30 on day D still
            // includes D's 08:00 entries.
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
            // The user id is concatenated into the SQL text, and the two dates come from the
            // formatter rather than straight from the caller. A row is kept only when both the
            // detail and its summary are live.
            String query = "Select ASD.*, ASM.Source as ASMeasurementSource From ASMeasurementDetails ASD, ASMeasurements ASM " +
                    "where ASD.ASMeasurementID = ASM.ASMeasurementID And ASD.UserId =" + userId +
                    " And date(ASD.MeasurementDate) >= date('" + tabstartDate1 + "') And date(ASD.MeasurementDate) <= date('" + tabEndDate1 + "')" +
                    " And ifNull(ASM.IsDeleted, 0) = 0 And ifNull(ASD.IsDeleted, 0) = 0 Order By ASD.MeasurementDate, ASD.MeasurementTime";

            // Rows arrive ordered by MeasurementDate and then MeasurementTime, both compared as
            // text.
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

                    // ASMeasurementSource is the alias of the summary's Source in the join.
                    // Callers hand it to updateASMeasurement, which needs the "ASM" marker in it.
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
     * Queues a JSON copy of the current ASMeasurements row in SynchronizationQueue when IS_CLOUD
     * is set or the user is not a guest, and does nothing otherwise. The row is read as it is
     * after the preceding write, so callers invoke this once their insert, update or soft delete
     * has been applied. Always returns 0. Exceptions are not caught here and reach the caller's
     * catch block.
     */
    public int insertASMeasurementHistory(int asMeasurementId) {
        int returnValue = 0;
        if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // The cursor is handed to CommonDataHelper.getJSONString unpositioned; turning the
            // matching row into JSON text is left to that helper.
            Cursor cursor = db.rawQuery("Select * From ASMeasurements where ASMeasurementID =" + asMeasurementId, null);
            String recordData = CommonDataHelper.getJSONString(context,cursor);
            ContentValues contentValues = new ContentValues();
            contentValues.put("UserId", Constants.USER_ID);
            contentValues.put("TableName", "ASMeasurements");
            contentValues.put("RecordData", recordData);
            // The queue row keeps the acting user from Constants.USER_ID, the table name and the
            // JSON text.
            db.insert("SynchronizationQueue", null, contentValues);
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        return returnValue;
    }

    /**
     * Same gate as insertASMeasurementHistory. The detail row is serialised and extended with the
     * parent summary's Source, which is looked up through selectASMeasurementByMeasurementId. If
     * the detail id matches no row, moveToFirst fails and reading ASMeasurementID throws to the
     * caller. Always returns 0.
     */
    public int insertASMeasurementDetailHistory(int asMeasurementDetailId) {
        int returnValue = 0;
        if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cursor = db.rawQuery("Select * From ASMeasurementDetails where ASMeasurementDetailID =" + asMeasurementDetailId, null);
            cursor.moveToFirst();
            // The parent id read from the detail drives the lookup of the summary's Source.
            int measurementId = cursor.getInt(cursor.getColumnIndex("ASMeasurementID"));
            ASMeasurement activeSensorMeasurement = selectASMeasurementByMeasurementId(measurementId);
            String recordData = CommonDataHelper.getJSONString(context,cursor);
            // The last character of the serialised text is replaced by a comma, an
            // ASMeasurementSource pair and a closing brace. The pair is written with a backslash
            // before each quote, so text ending in X} becomes
            // X,\"ASMeasurementSource\":\"<source>\"}.
            String recordDataNew = recordData.substring(0, recordData.length() - 1);
            recordData = recordDataNew + ",";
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
     * Returns how many live details share the user, MeasurementDate and MeasurementTime, so 0
     * means the entry is new. Values are bound as arguments and compared as exact strings. A
     * failure is logged and reported as 0, which callers read as no duplicate.
     */
    public int checkForDuplicateASMeasurementDetailByUserId(int userId, String measurementDate, String measurementTime) {
        int recCount = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String selection = "UserId=? AND MeasurementDate=? AND MeasurementTime = ? AND ifnull(IsDeleted,0) = 0";
            String[] selectionArgs = {String.valueOf(userId), measurementDate, measurementTime};
            String[] fields = {"count(*)"};
            Cursor cursor = db.query("ASMeasurementDetails", fields, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The column is looked up by its expression text count(*), because the query gives
                // it no alias.
                recCount = cursor.getInt(cursor.getColumnIndex(fields[0]));
            }
            cursor.close();

        } catch (Exception e) {
            Log.e(TAG,"checkForDuplicateASMeasurementDetailByUserId() - " + e);
            log.error("checkForDuplicateASMeasurementDetailByUserId() - " + e);
        } finally {

            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return recCount;
    }

    // Check for duplicate MeasurementDate
    public int checkForDuplicateASMeasurementByUserId(int userId, String measurementDate) {
        // Counts the live summaries of the user with exactly this MeasurementDate string. 0 means
        // the date has no summary yet; errors also yield 0.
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

	/**
	 * Returns the highest ASMeasurementID in the table, deleted rows included, and is used to
	 * build the record numbers of new Source values. On an empty table MAX returns NULL, which
	 * getInt reads as 0. On failure 0 is returned as well.
	 */
	public int getASMeasurementsMaxCount() {

		int getASMeasurementsMaxCount = 0;
		try {
			SQLiteDatabase dbs = DatabaseManager.getInstance().openDatabase();
			String strSQL = "select max(ASMeasurementID) from ASMeasurements";
			Cursor c = dbs.rawQuery(strSQL, null);
			if (c != null) {
				// An aggregate without grouping returns one row, so moveToFirst finds it even when
				// the table is empty.
				c.moveToFirst();
				getASMeasurementsMaxCount = c.getInt(0);
			}

			if (c != null && !c.isClosed()) {
				c.close();
			}

		} catch (Exception e) {
			Log.e(TAG, "getASMeasurementsMaxCount : " + e);
			log.error(TAG + ":getASMeasurementsMaxCount", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return getASMeasurementsMaxCount;
	}

	/**
	 * Detail counterpart of getASMeasurementsMaxCount: the highest ASMeasurementDetailId with
	 * deleted rows included, 0 for an empty table or a failure. It feeds the record numbers of
	 * "ASD" Source values.
	 */
	public int getASMeasurementDetailsMaxCount() {

		int getASMeasurementDetailsMaxCount = 0;
		try {
			SQLiteDatabase dbs = DatabaseManager.getInstance().openDatabase();
			String strSQL = "select max(ASMeasurementDetailId) from ASMeasurementDetails";
			Cursor c = dbs.rawQuery(strSQL, null);
			if (c != null) {
				c.moveToFirst();
				getASMeasurementDetailsMaxCount = c.getInt(0);
			}

			if (c != null && !c.isClosed()) {
				c.close();
			}

		} catch (Exception e) {
			Log.e(TAG, "getASMeasurementDetailsMaxCount : " + e);
			log.error(TAG + ":getASMeasurementDetailsMaxCount", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return getASMeasurementDetailsMaxCount;
	}

	/**
	 * Loads one live detail by its ASMeasurementDetailId, joined to its live summary so that
	 * ASMeasurementSource can be filled from the alias ASMSource. A missing or deleted detail, or
	 * a deleted summary, yields a freshly constructed object instead of null.
	 */
	public ASMeasurementDetail selectASMeasurementDetailByMeasurementId(int asMeasurementDetailId) {

		ASMeasurementDetail objASMeasurementDetail = new ASMeasurementDetail();
		try {
			SQLiteDatabase dbs = DatabaseManager.getInstance().openDatabase();
			// The WHERE clause names ASMeasurementDetailId without a table prefix; only
			// ASMeasurementDetails has that column in this join.
			String strSQL = String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(),
					"Select ASD.*, ASM.Source AS ASMSource From ASMeasurementDetails ASD, ASMeasurements ASM where ASD.ASMeasurementID = ASM.ASMeasurementID And ifNull(ASD.IsDeleted, 0) = 0 And ifNull(ASM.IsDeleted, 0) = 0 And ASMeasurementDetailId = %d",
					asMeasurementDetailId);

			Cursor c = dbs.rawQuery(strSQL, null);
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				objASMeasurementDetail.setASMeasurementDetailId(
						c.getInt(c.getColumnIndex("ASMeasurementDetailId")));
				objASMeasurementDetail.setASMeasurementId(
						c.getInt(c.getColumnIndex("ASMeasurementID")));
				objASMeasurementDetail
						.setUserId(c.getInt(c.getColumnIndex("UserId")));
				objASMeasurementDetail.setMeasurementDate(c.getString(
						c.getColumnIndex("MeasurementDate")));

				if (c.getString(c.getColumnIndex("MeasurementTime"))
						!= null) {
					objASMeasurementDetail.setMeasurementTime(c.getString(
							c.getColumnIndex("MeasurementTime")));
				}
				objASMeasurementDetail.setNormalDuration(
						c.getInt(c.getColumnIndex("NormalDuration")));
				objASMeasurementDetail.setIntensiveDuration(
						c.getInt(c.getColumnIndex("IntensiveDuration")));
				objASMeasurementDetail
						.setStepWalked(c.getInt(c.getColumnIndex("StepWalked")));
				objASMeasurementDetail
						.setStepRun(c.getInt(c.getColumnIndex("StepRun")));
				objASMeasurementDetail
						.setDeviceId(c.getInt(c.getColumnIndex("DeviceId")));
				objASMeasurementDetail.setComment(
						c.getString(c.getColumnIndex("Comment")));

				objASMeasurementDetail.setIncludeInGraph(
						c.getInt(c.getColumnIndex("IncludeInGraph")) == 1);
				objASMeasurementDetail.setIsAddedManually(
						c.getInt(c.getColumnIndex("IsAddedManually")) == 1);
				objASMeasurementDetail
						.setIsUpdatedManually(c.getInt(
								c.getColumnIndex("IsUpdatedManually")) == 1);

				if (c.getString(c.getColumnIndex("CreatedDate"))
						!= null) {
					objASMeasurementDetail.setCreatedDate(
							c.getString(c.getColumnIndex("CreatedDate")));
				}
				if (c.getString(c.getColumnIndex("UpdatedDate"))
						!= null) {
					objASMeasurementDetail.setUpdatedDate(
							c.getString(c.getColumnIndex("UpdatedDate")));
				}
				objASMeasurementDetail
						.setRevision(c.getInt(c.getColumnIndex("Revision")));
				if (c.getString(c.getColumnIndex("DeletedDate"))
						!= null) {
					objASMeasurementDetail.setDeletedDate(
							c.getString(c.getColumnIndex("DeletedDate")));
				}
				objASMeasurementDetail.setIsDeleted(
						c.getInt(c.getColumnIndex("IsDeleted")) == 1);

				if (c.getString(c
						.getColumnIndex("GlobalTime")) != null) {
					objASMeasurementDetail.setGlobalTime(c.getString(
							c.getColumnIndex("GlobalTime")));
				}
				objASMeasurementDetail.setSource(
						c.getString(c.getColumnIndex("Source")));

				if (c.getString(c.getColumnIndex("UpdatedSource"))
						!= null) {
					objASMeasurementDetail.setUpdatedSource(c.getString(
							c.getColumnIndex("UpdatedSource")));
				}
				// Read through the alias ASMSource, which differs from the ASMeasurementSource
				// alias used by the list readers.
				objASMeasurementDetail.setASMeasurementSource(c.getString(c.getColumnIndex("ASMSource")));
			}

			if (c != null && !c.isClosed()) {
				c.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "selectASMeasurementDetailByMeasurementId : " + e);
			log.error(TAG + ":selectASMeasurementDetailByMeasurementId", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return objASMeasurementDetail;
	}

	/**
	 * Returns every live detail of the user whose summary is also live, ordered by date and then
	 * time ascending, each with its summary's Source. An empty list means no rows or a failed
	 * query.
	 */
	public ArrayList<ASMeasurementDetail> selectAllASMeasurementDetailByUserId(int userId) {

		ArrayList<ASMeasurementDetail> asMeasurementDetailList = new ArrayList<>();
		try {
			SQLiteDatabase dbs = DatabaseManager.getInstance().openDatabase();
			// The user id is formatted into the SQL text with the fixed locale; nothing is bound
			// as an argument.
			String strSQL = String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(),
					"Select ASD.*, ASM.Source as ASMeasurementSource From ASMeasurementDetails ASD, ASMeasurements ASM where ASD.ASMeasurementID = ASM.ASMeasurementID And ASD.UserId = %d And ifNull(ASD.IsDeleted, 0) = 0 And ifNull(ASM.IsDeleted, 0) = 0 Order By ASD.MeasurementDate, ASD.MeasurementTime",
					userId);

			Cursor c = dbs.rawQuery(strSQL, null);
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					ASMeasurementDetail objASMeasurementDetail = new ASMeasurementDetail();
					objASMeasurementDetail.setASMeasurementDetailId(
							c.getInt(c.getColumnIndex("ASMeasurementDetailId")));
					objASMeasurementDetail.setASMeasurementId(
							c.getInt(c.getColumnIndex("ASMeasurementID")));
					objASMeasurementDetail
							.setUserId(c.getInt(c.getColumnIndex("UserId")));
					objASMeasurementDetail.setMeasurementDate(c.getString(
							c.getColumnIndex("MeasurementDate")));

					if (c.getString(c.getColumnIndex("MeasurementTime"))
							!= null) {
						objASMeasurementDetail.setMeasurementTime(c.getString(
								c.getColumnIndex("MeasurementTime")));
					}
					objASMeasurementDetail.setNormalDuration(
							c.getInt(c.getColumnIndex("NormalDuration")));
					objASMeasurementDetail.setIntensiveDuration(
							c.getInt(c.getColumnIndex("IntensiveDuration")));
					objASMeasurementDetail
							.setStepWalked(c.getInt(c.getColumnIndex("StepWalked")));
					objASMeasurementDetail
							.setStepRun(c.getInt(c.getColumnIndex("StepRun")));
					objASMeasurementDetail
							.setDeviceId(c.getInt(c.getColumnIndex("DeviceId")));
					objASMeasurementDetail.setComment(
							c.getString(c.getColumnIndex("Comment")));

					objASMeasurementDetail.setIncludeInGraph(
							c.getInt(c.getColumnIndex("IncludeInGraph")) == 1);
					objASMeasurementDetail.setIsAddedManually(
							c.getInt(c.getColumnIndex("IsAddedManually")) == 1);
					objASMeasurementDetail
							.setIsUpdatedManually(c.getInt(
									c.getColumnIndex("IsUpdatedManually")) == 1);

					if (c.getString(c.getColumnIndex("CreatedDate"))
							!= null) {
						objASMeasurementDetail.setCreatedDate(
								c.getString(c.getColumnIndex("CreatedDate")));
					}
					if (c.getString(c.getColumnIndex("UpdatedDate"))
							!= null) {
						objASMeasurementDetail.setUpdatedDate(
								c.getString(c.getColumnIndex("UpdatedDate")));
					}
					objASMeasurementDetail
							.setRevision(c.getInt(c.getColumnIndex("Revision")));
					if (c.getString(c.getColumnIndex("DeletedDate"))
							!= null) {
						objASMeasurementDetail.setDeletedDate(
								c.getString(c.getColumnIndex("DeletedDate")));
					}
					objASMeasurementDetail.setIsDeleted(
							c.getInt(c.getColumnIndex("IsDeleted")) == 1);

					if (c.getString(c
							.getColumnIndex("GlobalTime")) != null) {
						objASMeasurementDetail.setGlobalTime(c.getString(
								c.getColumnIndex("GlobalTime")));
					}
					objASMeasurementDetail.setSource(
							c.getString(c.getColumnIndex("Source")));

					if (c.getString(c.getColumnIndex("UpdatedSource"))
							!= null) {
						objASMeasurementDetail.setUpdatedSource(c.getString(
								c.getColumnIndex("UpdatedSource")));
					}
					objASMeasurementDetail.setASMeasurementSource(c.getString(c.getColumnIndex("ASMeasurementSource")));
					asMeasurementDetailList.add(objASMeasurementDetail);
				}
			}
			c.close();
		} catch (Exception e) {
			Log.e(TAG, "selectAllASMeasurementDetailByUserId : " + e);
			log.error(TAG + ":selectAllASMeasurementDetailByUserId", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return asMeasurementDetailList;
	}

	/**
	 * @param mASMeasurementId measurement master id
	 * @return The ArrayList of measurement detail object
	 */
	public ArrayList<ASMeasurementDetail> getAllMeasurementDetailsByASMeasurementMasterId(int mASMeasurementId) {

		// Lists the live details of one live summary. The DESC in the ORDER BY applies only to
		// MeasurementTime, so rows come by date ascending and, within a date, latest time first.
		// Callers take element 0 for the summary's Source and date, which the elements share, and
		// treat an empty list as a summary with no details left.
		ArrayList<ASMeasurementDetail> objMeasurementDetails = new ArrayList<>();
		try {
			SQLiteDatabase dbs = DatabaseManager.getInstance().openDatabase();
			// The summary id is formatted into the SQL text; the join requires the summary itself
			// to be live, so a deleted summary returns no details even if its details are still
			// live.
			String strSQL = String.format(
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(),
					"Select ASD.*, ASM.Source as ASMeasurementSource From ASMeasurementDetails ASD, ASMeasurements ASM where ASD.ASMeasurementID = %d And ASD.ASMeasurementID = ASM.ASMeasurementID And ifNull(ASM.IsDeleted, 0) = 0 And ifNull(ASD.IsDeleted, 0) = 0 Order By ASD.MeasurementDate, ASD.MeasurementTime desc",
					mASMeasurementId);

			Cursor c = dbs.rawQuery(strSQL, null);
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					ASMeasurementDetail objASMeasurementDetail = new ASMeasurementDetail();
					objASMeasurementDetail.setASMeasurementDetailId(
							c.getInt(c.getColumnIndex("ASMeasurementDetailId")));
					objASMeasurementDetail.setASMeasurementId(
							c.getInt(c.getColumnIndex("ASMeasurementID")));
					objASMeasurementDetail.setUserId(
							c.getInt(c.getColumnIndex("UserId")));
					objASMeasurementDetail.setMeasurementDate(c.getString(
							c.getColumnIndex("MeasurementDate")));

					if (c.getString(c.getColumnIndex("MeasurementTime"))
							!= null) {
						objASMeasurementDetail.setMeasurementTime(c.getString(
								c.getColumnIndex("MeasurementTime")));
					}
					objASMeasurementDetail.setNormalDuration(
							c.getInt(c.getColumnIndex("NormalDuration")));
					objASMeasurementDetail.setIntensiveDuration(c.getInt(
							c.getColumnIndex("IntensiveDuration")));
					objASMeasurementDetail
							.setStepWalked(c.getInt(c.getColumnIndex("StepWalked")));
					objASMeasurementDetail.setStepRun(
							c.getInt(c.getColumnIndex("StepRun")));
					objASMeasurementDetail.setDeviceId(
							c.getInt(c.getColumnIndex("DeviceId")));
					objASMeasurementDetail.setComment(
							c.getString(c.getColumnIndex("Comment")));

					objASMeasurementDetail.setIncludeInGraph(c.getInt(
							c.getColumnIndex("IncludeInGraph")) == 1);
					objASMeasurementDetail.setIsAddedManually(
							c.getInt(c.getColumnIndex("IsAddedManually")) == 1);
					objASMeasurementDetail.setIsUpdatedManually(c.getInt(
							c.getColumnIndex("IsUpdatedManually")) == 1);

					if (c.getString(c.getColumnIndex("CreatedDate"))
							!= null) {
						objASMeasurementDetail.setCreatedDate(c.getString(
								c.getColumnIndex("CreatedDate")));
					}
					if (c.getString(c.getColumnIndex("UpdatedDate"))
							!= null) {
						objASMeasurementDetail.setUpdatedDate(c.getString(
								c.getColumnIndex("UpdatedDate")));
					}
					objASMeasurementDetail
							.setRevision(c.getInt(c.getColumnIndex("Revision")));
					if (c.getString(c.getColumnIndex("DeletedDate"))
							!= null) {
						objASMeasurementDetail.setDeletedDate(c.getString(
								c.getColumnIndex("DeletedDate")));
					}
					objASMeasurementDetail.setIsDeleted(
							c.getInt(c.getColumnIndex("IsDeleted")) == 1);

					if (c.getString(c
							.getColumnIndex("GlobalTime")) != null) {
						objASMeasurementDetail.setGlobalTime(c.getString(
								c.getColumnIndex("GlobalTime")));
					}
					objASMeasurementDetail.setSource(
							c.getString(c.getColumnIndex("Source")));

					if (c.getString(c.getColumnIndex("UpdatedSource"))
							!= null) {
						objASMeasurementDetail.setUpdatedSource(c.getString(
								c.getColumnIndex("UpdatedSource")));
					}
					objASMeasurementDetail
							.setASMeasurementSource(c.getString(c.getColumnIndex("ASMeasurementSource")));
					objMeasurementDetails.add(objASMeasurementDetail);
				}
			}

			c.close();
		} catch (Exception e) {
			Log.e(TAG, "getAllMeasurementDetailsByASMeasurementMasterId : " + e);
			log.error(TAG + ":getAllMeasurementDetailsByASMeasurementMasterId", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return objMeasurementDetails;
	}

	/**
	 * Finds the live summary of a user for an exact MeasurementDate string. Without a match it
	 * returns a new ASMeasurement rather than null, so callers such as
	 * updateASMeasurementDetailManually test getASMeasurementId() > 0. CalorieGoal is not read
	 * here, unlike in selectAllASMeasurementsByUserId.
	 */
	public ASMeasurement selectASMeasurementByUserId(int userId, String dateLocal) {

		ASMeasurement objASMeasurement = new ASMeasurement();
		try {
			SQLiteDatabase dbs = DatabaseManager.getInstance().openDatabase();
			String strSQL = String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(),
					"Select * From ASMeasurements where UserId = %d And MeasurementDate = ? And ifNull(IsDeleted, 0) = 0 order by MeasurementDate desc", userId);

			// the date is bound as a parameter; a null date matches the text "null"
			Cursor c = dbs.rawQuery(strSQL, new String[] { String.valueOf(dateLocal) });
			// With the date matched exactly the ORDER BY has no effect, and the first row is taken
			// if several exist.
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				objASMeasurement
						.setASMeasurementId(c.getInt(c.getColumnIndex("ASMeasurementID")));
				objASMeasurement.setUserId(c.getInt(c.getColumnIndex("UserId")));
				objASMeasurement.setMeasurementDate(
						c.getString(c.getColumnIndex("MeasurementDate")));
				objASMeasurement.setDailyCalConsumption(
						c.getInt(c.getColumnIndex("DailyCalConsumption")));
				objASMeasurement
						.setFatBurntGram(c.getInt(c.getColumnIndex("FatBurntGram")));
				objASMeasurement.setFatBurntOunce(
						c.getInt(c.getColumnIndex("FatBurntOunce")));
				objASMeasurement
						.setSmileLevel(c.getInt(c.getColumnIndex("SmileLevel")));
				objASMeasurement
						.setTotalDuration(c.getInt(c.getColumnIndex("TotalDuration")));
				objASMeasurement.setTotalNormalDuration(
						c.getInt(c.getColumnIndex("TotalNormalDuration")));
				objASMeasurement.setTotalIntensiveDuration(
						c.getInt(c.getColumnIndex("TotalIntensiveDuration")));
				objASMeasurement
						.setTotalSteps(c.getInt(c.getColumnIndex("TotalSteps")));
				objASMeasurement
						.setTotalStepsWalked(c.getInt(c.getColumnIndex("TotalStepsWalked")));
				objASMeasurement
						.setTotalStepsRun(c.getInt(c.getColumnIndex("TotalStepsRun")));
				objASMeasurement
						.setTotalDistanceKm(c.getInt(c.getColumnIndex("TotalDistanceKm")));
				objASMeasurement.setTotalNormalDistanceKm(
						c.getInt(c.getColumnIndex("TotalNormalDistanceKm")));
				objASMeasurement.setTotalIntensiveDistanceKm(
						c.getInt(c.getColumnIndex("TotalIntensiveDistanceKm")));
				objASMeasurement.setTotalDistanceMiles(
						c.getInt(c.getColumnIndex("TotalDistanceMiles")));
				objASMeasurement.setTotalNormalDistanceMiles(
						c.getInt(c.getColumnIndex("TotalNormalDistanceMiles")));
				objASMeasurement.setTotalIntensiveDistanceMiles(
						c.getInt(c.getColumnIndex("TotalIntensiveDistanceMiles")));
				objASMeasurement
						.setStrideWalkCm(c.getInt(c.getColumnIndex("StrideWalkCm")));
				objASMeasurement
						.setStrideRunCm(c.getInt(c.getColumnIndex("StrideRunCm")));
				objASMeasurement.setDeviceId(c.getInt(c.getColumnIndex("DeviceId")));
				objASMeasurement.setBMR(c.getInt(c.getColumnIndex("BMR")));
				objASMeasurement.setGoal(c.getInt(c.getColumnIndex("Goal")));
				objASMeasurement.setGoalUnit(c.getInt(c.getColumnIndex("GoalUnit")));

				if (c.getString(c.getColumnIndex("CreatedDate"))
						!= null) {
					objASMeasurement.setCreatedDate(
							c.getString(c.getColumnIndex("CreatedDate")));
				}
				if (c.getString(c.getColumnIndex("UpdatedDate"))
						!= null) {
					objASMeasurement.setUpdatedDate(
							c.getString(c.getColumnIndex("UpdatedDate")));
				}
				objASMeasurement.setRevision(c.getInt(c.getColumnIndex("Revision")));
				if (c.getString(c.getColumnIndex("DeletedDate"))
						!= null) {
					objASMeasurement.setDeletedDate(
							c.getString(c.getColumnIndex("DeletedDate")));
				}
				objASMeasurement
						.setIsDeleted(c.getInt(c.getColumnIndex("IsDeleted")) == 1);

				if (c.getString(c.getColumnIndex("GlobalTime"))
						!= null) {
					objASMeasurement.setGlobalTime(
							c.getString(c.getColumnIndex("GlobalTime")));
				}
				objASMeasurement.setSource(c.getString(c.getColumnIndex("Source")));

				if (c.getString(c.getColumnIndex("UpdatedSource"))
						!= null) {
					objASMeasurement.setUpdatedSource(
							c.getString(c.getColumnIndex("UpdatedSource")));
				}
				objASMeasurement.setIsPartiallyTransferData(
						c.getInt(c.getColumnIndex("IsPartiallyTransferData"))
								== 1);
			}
			c.close();
		} catch (Exception e) {
			Log.e(TAG, "selectASMeasurementByUserId : " + e);
			log.error(TAG + ":selectASMeasurementByUserId", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return objASMeasurement;
	}


    /**
     * Returns every live summary of the user, newest MeasurementDate first, or an empty list.
     * DailyCalConsumption and the two total distances are read as doubles, while the normal and
     * intensive distance parts are read with getInt.
     */
    public ArrayList<ASMeasurement> selectAllASMeasurementsByUserId(int userId) {
		Cursor cursor = null;
		SQLiteDatabase database = null;
		ArrayList<ASMeasurement> asMeasurements = new ArrayList<>();
		try {
			database = DatabaseManager.getInstance().openDatabase();
			cursor = database
					.rawQuery(
							String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(),
                                    "Select * From ASMeasurements where UserId = %d And ifNull(IsDeleted, 0) = 0 order by MeasurementDate desc", userId),
							null);
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					ASMeasurement asMeasurement = new ASMeasurement();

                    asMeasurement.setASMeasurementId(cursor.getInt(cursor.getColumnIndex("ASMeasurementID")));
					asMeasurement.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
					asMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));

					// getDouble keeps the fraction of the calorie value, unlike the readers that
					// use getInt for the same column.
					asMeasurement.setDailyCalConsumption(cursor.getDouble(cursor.getColumnIndex("DailyCalConsumption")));
					asMeasurement.setFatBurntGram(cursor.getInt(cursor.getColumnIndex("FatBurntGram")));
					asMeasurement.setFatBurntOunce(cursor.getInt(cursor.getColumnIndex("FatBurntOunce")));
					asMeasurement.setSmileLevel(cursor.getInt(cursor.getColumnIndex("SmileLevel")));
					asMeasurement.setTotalDuration(cursor.getInt(cursor.getColumnIndex("TotalDuration")));

                    asMeasurement.setTotalNormalDuration(cursor.getInt(cursor.getColumnIndex("TotalNormalDuration")));
                    asMeasurement.setTotalIntensiveDuration(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDuration")));

					asMeasurement.setTotalSteps(cursor.getInt(cursor.getColumnIndex("TotalSteps")));
					asMeasurement.setTotalStepsWalked(cursor.getInt(cursor.getColumnIndex("TotalStepsWalked")));
					asMeasurement.setTotalStepsRun(cursor.getInt(cursor.getColumnIndex("TotalStepsRun")));

					asMeasurement.setTotalDistanceKm(cursor.getDouble(cursor.getColumnIndex("TotalDistanceKm")));
					asMeasurement.setTotalNormalDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceKm")));
					asMeasurement.setTotalIntensiveDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceKm")));

					asMeasurement.setTotalDistanceMiles(cursor.getDouble(cursor.getColumnIndex("TotalDistanceMiles")));
					asMeasurement.setTotalNormalDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceMiles")));
					asMeasurement.setTotalIntensiveDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceMiles")));

					asMeasurement.setStrideWalkCm(cursor.getInt(cursor.getColumnIndex("StrideWalkCm")));
					asMeasurement.setStrideRunCm(cursor.getInt(cursor.getColumnIndex("StrideRunCm")));

                    asMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));

                    asMeasurement.setBMR(cursor.getInt(cursor.getColumnIndex("BMR")));
                    asMeasurement.setGoal(cursor.getInt(cursor.getColumnIndex("Goal")));
                    asMeasurement.setGoalUnit(cursor.getInt(cursor.getColumnIndex("GoalUnit")));
                    asMeasurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));

					if (cursor.getString(cursor.getColumnIndex("CreatedDate")) != null) {
						asMeasurement.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
					}
					if (cursor.getString(cursor.getColumnIndex("UpdatedDate")) != null) {
						asMeasurement.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
					}
					asMeasurement.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));
					if (cursor.getString(cursor.getColumnIndex("DeletedDate")) != null) {
						asMeasurement.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
					}
					asMeasurement.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1);
					if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null) {
						asMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
					}
					asMeasurement.setSource(cursor.getString(cursor.getColumnIndex("Source")));
					if (cursor.getString(cursor.getColumnIndex("UpdatedSource")) != null) {
						asMeasurement.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
					}
                    asMeasurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));
                    asMeasurement.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex("IsPartiallyTransferData")) == 1);
					asMeasurements.add(asMeasurement);
				}
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "selectAllASMeasurementsByUserId : " + e);
			log.error(TAG + ":selectAllASMeasurementsByUserId", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return asMeasurements;
	}

	/**
	 * Returns the user's live summaries dated yesterday or later, newest first. The result is null
	 * when there are none or the query fails, so callers must handle null.
	 */
	public ArrayList<ASMeasurement> selectLastASMeasurementsForOverviewByUserId(
			int userId) {
		Cursor cursor;
		SQLiteDatabase database = null;
		ArrayList<ASMeasurement> asMeasurements = null;
		try {
			database = DatabaseManager.getInstance().openDatabase();

			//current date + previous days, not  previous date + current age(24 hours)
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // Calendar is lenient by default, so an hour of -24 rolls back to the previous day. At
            // 15:40 today the value becomes yesterday 00:40, and zeroing minutes and seconds gives
            // yesterday 00:00. date() in the query then keeps only the day.
            calendar.set(Calendar.HOUR_OF_DAY, -24);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            String currentTime = Constants.getDateFormatting(calendar.getTime(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);

			// Both the user id and the formatted boundary are formatted into the SQL text; no
			// argument is bound.
			cursor = database.rawQuery(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(),
                    "Select * From ASMeasurements where UserId = %d And ifNull(IsDeleted, 0) = 0 And date(MeasurementDate) >= date('%s') order by MeasurementDate desc", userId, currentTime),
					null);
			if (cursor != null && cursor.getCount() > 0) {
				// The list is created only when rows were found, which is why an empty result is
				// null rather than an empty list.
				asMeasurements = new ArrayList<>();
				while (cursor.moveToNext()) {
					ASMeasurement asMeasurement = new ASMeasurement();
                    asMeasurement.setASMeasurementId(cursor.getInt(cursor.getColumnIndex("ASMeasurementID")));
					asMeasurement.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
					asMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));

					asMeasurement.setDailyCalConsumption(cursor.getDouble(cursor.getColumnIndex("DailyCalConsumption")));
					asMeasurement.setFatBurntGram(cursor.getInt(cursor.getColumnIndex("FatBurntGram")));
					asMeasurement.setFatBurntOunce(cursor.getInt(cursor.getColumnIndex("FatBurntOunce")));
					asMeasurement.setSmileLevel(cursor.getInt(cursor.getColumnIndex("SmileLevel")));
					asMeasurement.setTotalDuration(cursor.getInt(cursor.getColumnIndex("TotalDuration")));

                    asMeasurement.setTotalNormalDuration(cursor.getInt(cursor.getColumnIndex("TotalNormalDuration")));
                    asMeasurement.setTotalIntensiveDuration(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDuration")));

					asMeasurement.setTotalSteps(cursor.getInt(cursor.getColumnIndex("TotalSteps")));
					asMeasurement.setTotalStepsWalked(cursor.getInt(cursor.getColumnIndex("TotalStepsWalked")));
					asMeasurement.setTotalStepsRun(cursor.getInt(cursor.getColumnIndex("TotalStepsRun")));

					asMeasurement.setTotalDistanceKm(cursor.getDouble(cursor.getColumnIndex("TotalDistanceKm")));
					asMeasurement.setTotalNormalDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceKm")));
					asMeasurement.setTotalIntensiveDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceKm")));

					asMeasurement.setTotalDistanceMiles(cursor.getDouble(cursor.getColumnIndex("TotalDistanceMiles")));
					asMeasurement.setTotalNormalDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceMiles")));
					asMeasurement.setTotalIntensiveDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceMiles")));

					asMeasurement.setStrideWalkCm(cursor.getInt(cursor.getColumnIndex("StrideWalkCm")));
					asMeasurement.setStrideRunCm(cursor.getInt(cursor.getColumnIndex("StrideRunCm")));

                    asMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));

                    asMeasurement.setBMR(cursor.getInt(cursor.getColumnIndex("BMR")));
                    asMeasurement.setGoal(cursor.getInt(cursor.getColumnIndex("Goal")));
                    asMeasurement.setGoalUnit(cursor.getInt(cursor.getColumnIndex("GoalUnit")));
                    asMeasurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));

					if (cursor.getString(cursor.getColumnIndex("CreatedDate")) != null) {
						asMeasurement.setCreatedDate(cursor.getString(cursor
								.getColumnIndex("CreatedDate")));
					}
					if (cursor.getString(cursor.getColumnIndex("UpdatedDate")) != null) {
						asMeasurement.setUpdatedDate(cursor.getString(cursor
								.getColumnIndex("UpdatedDate")));
					}
					asMeasurement.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));
					if (cursor.getString(cursor.getColumnIndex("DeletedDate")) != null) {
						asMeasurement.setDeletedDate(cursor.getString(cursor
								.getColumnIndex("DeletedDate")));
					}
					asMeasurement
							.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1);
					if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null) {
						asMeasurement.setGlobalTime(cursor.getString(cursor.
								getColumnIndex("GlobalTime")));
					}
					asMeasurement.setSource(cursor.getString(cursor
							.getColumnIndex("Source")));
					if (cursor.getString(cursor.getColumnIndex("UpdatedSource")) != null) {
						asMeasurement.setUpdatedSource(cursor.getString(cursor
								.getColumnIndex("UpdatedSource")));
					}
                    asMeasurement.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex("IsPartiallyTransferData")) == 1);
					asMeasurements.add(asMeasurement);
				}
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "selectLastASMeasurementsForOverviewByUserId() : " + e);
			log.error(TAG + ":selectLastASMeasurementsForOverviewByUserId()", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return asMeasurements;
	}

    // Returns the user's measurement for the current day, or null if there is none.
    public ArrayList<ASMeasurement> selectLastASMeasurementsForOverviewByUserIdForHC(int userId) {
        Cursor cursor;
        SQLiteDatabase database = null;
        ArrayList<ASMeasurement> asMeasurements = null;
        try {
            database = DatabaseManager.getInstance().openDatabase();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // Uses today's date with its time. date() on both sides reduces the test to the
            // calendar day, and LIMIT 1 keeps the list to one summary at most.
            String currentTime = Constants.getDateFormatting(calendar.getTime(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);

            cursor = database.rawQuery(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(),
                    "Select * From ASMeasurements where UserId = %d And ifNull(IsDeleted, 0) = 0 And date(MeasurementDate) == date('%s') limit 1", userId, currentTime),
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                asMeasurements = new ArrayList<>();
                while (cursor.moveToNext()) {
                    ASMeasurement asMeasurement = new ASMeasurement();
                    asMeasurement.setASMeasurementId(cursor.getInt(cursor.getColumnIndex("ASMeasurementID")));
                    asMeasurement.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                    asMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));

                    asMeasurement.setDailyCalConsumption(cursor.getDouble(cursor.getColumnIndex("DailyCalConsumption")));
                    asMeasurement.setFatBurntGram(cursor.getInt(cursor.getColumnIndex("FatBurntGram")));
                    asMeasurement.setFatBurntOunce(cursor.getInt(cursor.getColumnIndex("FatBurntOunce")));
                    asMeasurement.setSmileLevel(cursor.getInt(cursor.getColumnIndex("SmileLevel")));
                    asMeasurement.setTotalDuration(cursor.getInt(cursor.getColumnIndex("TotalDuration")));

                    asMeasurement.setTotalNormalDuration(cursor.getInt(cursor.getColumnIndex("TotalNormalDuration")));
                    asMeasurement.setTotalIntensiveDuration(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDuration")));

                    asMeasurement.setTotalSteps(cursor.getInt(cursor.getColumnIndex("TotalSteps")));
                    asMeasurement.setTotalStepsWalked(cursor.getInt(cursor.getColumnIndex("TotalStepsWalked")));
                    asMeasurement.setTotalStepsRun(cursor.getInt(cursor.getColumnIndex("TotalStepsRun")));

                    asMeasurement.setTotalDistanceKm(cursor.getDouble(cursor.getColumnIndex("TotalDistanceKm")));
                    asMeasurement.setTotalNormalDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceKm")));
                    asMeasurement.setTotalIntensiveDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceKm")));

                    asMeasurement.setTotalDistanceMiles(cursor.getDouble(cursor.getColumnIndex("TotalDistanceMiles")));
                    asMeasurement.setTotalNormalDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceMiles")));
                    asMeasurement.setTotalIntensiveDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceMiles")));

                    asMeasurement.setStrideWalkCm(cursor.getInt(cursor.getColumnIndex("StrideWalkCm")));
                    asMeasurement.setStrideRunCm(cursor.getInt(cursor.getColumnIndex("StrideRunCm")));

                    asMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));

                    asMeasurement.setBMR(cursor.getInt(cursor.getColumnIndex("BMR")));
                    asMeasurement.setGoal(cursor.getInt(cursor.getColumnIndex("Goal")));
                    asMeasurement.setGoalUnit(cursor.getInt(cursor.getColumnIndex("GoalUnit")));
                    asMeasurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));

                    if (cursor.getString(cursor.getColumnIndex("CreatedDate")) != null) {
                        asMeasurement.setCreatedDate(cursor.getString(cursor
                                .getColumnIndex("CreatedDate")));
                    }
                    if (cursor.getString(cursor.getColumnIndex("UpdatedDate")) != null) {
                        asMeasurement.setUpdatedDate(cursor.getString(cursor
                                .getColumnIndex("UpdatedDate")));
                    }
                    asMeasurement.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));
                    if (cursor.getString(cursor.getColumnIndex("DeletedDate")) != null) {
                        asMeasurement.setDeletedDate(cursor.getString(cursor
                                .getColumnIndex("DeletedDate")));
                    }
                    asMeasurement
                            .setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1);
                    if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null) {
                        asMeasurement.setGlobalTime(cursor.getString(cursor.
                                getColumnIndex("GlobalTime")));
                    }
                    asMeasurement.setSource(cursor.getString(cursor
                            .getColumnIndex("Source")));
                    if (cursor.getString(cursor.getColumnIndex("UpdatedSource")) != null) {
                        asMeasurement.setUpdatedSource(cursor.getString(cursor
                                .getColumnIndex("UpdatedSource")));
                    }
                    asMeasurement.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex("IsPartiallyTransferData")) == 1);
                    asMeasurements.add(asMeasurement);
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "selectLastASMeasurementsForOverviewByUserIdForHC() : " + e);
            log.error(TAG + ":selectLastASMeasurementsForOverviewByUserIdForHC()", e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return asMeasurements;
    }

 	/**
 	 * Counts the live details of the same user, date and time other than the one being edited,
 	 * which is identified by its ASMeasurementDetailId. A nonzero count means saving the edit
 	 * would put two entries at the same moment. Errors are logged and give 0.
 	 */
 	public int checkForDuplicateASMeasurementDetailForUpdate(ASMeasurementDetail asMeasurementDetail) {
		Cursor cursor;
		SQLiteDatabase database = null;
		int duplicateRecords = 0;
		try {
			database = DatabaseManager.getInstance().openDatabase();
			// Bound in the order of the placeholders: user, date, time, and the id excluded by the
			// <> test.
			final String[] WHERE_ARGS = { String.valueOf(asMeasurementDetail.getUserId()),
					asMeasurementDetail.getMeasurementDate(),
					asMeasurementDetail.getMeasurementTime(),
                    String.valueOf(asMeasurementDetail.getASMeasurementDetailId())};
			String[] SELECT = { "count(*)" };
			cursor = database.query("ASMeasurementDetails", SELECT,
					"UserId = ? and MeasurementDate = ? AND MeasurementTime = ? and ifnull(IsDeleted,0) = 0 AND ASMeasurementDetailID <> ?",
					WHERE_ARGS, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				duplicateRecords = cursor.getInt(cursor.getColumnIndex(SELECT[0]));
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "checkForDuplicateASMeasurementDetailForUpdate : " + e);
			log.error(TAG + ":checkForDuplicateASMeasurementDetailForUpdate", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return duplicateRecords;
	}

	/**
	 * Method used for update measurement data in local database.
	 * @param mMeasurement ASMeasurement that has to be updated in local database.
	 * @return int as number of affected rows.
	 */
	public int updateASMeasurement(ASMeasurement mMeasurement) {
		// Rewrites the totals, stride values, smile level and DailyCalConsumption of a live
		// summary, leaving user, date, goals and BMR untouched. A soft-deleted or missing row
		// gives 0 and no history. The object's Source must contain "ASM". A null Source, or one
		// without the marker, throws inside the try, and the method returns 0 without updating.
		int updatedId = 0;
		try {
			Date dt = new Date();
			String formattedFullDate = Constants.getDateFormatting(dt,
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(),
					false);
			String formattedGlobalTime = Constants.getDateFormatting(dt,
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
					true);

			// UpdatedSource keeps the part of the original Source from "ASM" onward and puts the
			// current app type, version and device id in front. For example, a Source of P + "ASM"
			// + N becomes Q + "ASM" + N, where P and Q are the creating and the current prefixes.
			String source = mMeasurement.getSource();
			String updatedSource = Constants.APP_TYPE_AND_VERSION
					+ Constants.APP_DEVICE_ID
					+ source.substring(source.indexOf("ASM"), source.length());
			
			// The stamps are set on the caller's object first and written from it below, so the
			// caller sees the new GlobalTime, UpdatedDate and UpdatedSource.
			mMeasurement.setGlobalTime(formattedGlobalTime);
			mMeasurement.setUpdatedDate(formattedFullDate);
			mMeasurement.setUpdatedSource(updatedSource);
			
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			ContentValues cv = new ContentValues();
			cv.put("SmileLevel", mMeasurement.getSmileLevel());
			cv.put("TotalDuration", mMeasurement.getTotalDuration());
			cv.put("TotalNormalDuration", mMeasurement.getTotalNormalDuration());
			cv.put("TotalIntensiveDuration", mMeasurement.getTotalIntensiveDuration());
			cv.put("TotalSteps", mMeasurement.getTotalSteps());
			cv.put("TotalStepsWalked", mMeasurement.getTotalStepsWalked());
			cv.put("TotalStepsRun", mMeasurement.getTotalStepsRun());
			cv.put("TotalDistanceKm", mMeasurement.getTotalDistanceKm());
			cv.put("TotalNormalDistanceKm", mMeasurement.getTotalNormalDistanceKm());
			cv.put("TotalIntensiveDistanceKm", mMeasurement.getTotalIntensiveDistanceKm());
			cv.put("TotalDistanceMiles", mMeasurement.getTotalDistanceMiles());
			cv.put("TotalNormalDistanceMiles", mMeasurement.getTotalNormalDistanceMiles());
			cv.put("TotalIntensiveDistanceMiles", mMeasurement.getTotalIntensiveDistanceMiles());
			cv.put("StrideWalkCm", mMeasurement.getStrideWalkCm());
			cv.put("StrideRunCm", mMeasurement.getStrideRunCm());
			cv.put("UpdatedDate", mMeasurement.getUpdatedDate());
			// Revision is written as the object carries it and is not incremented here.
			cv.put("Revision", mMeasurement.getRevision());
			cv.put("GlobalTime", mMeasurement.getGlobalTime());
			cv.put("UpdatedSource", mMeasurement.getUpdatedSource());
			cv.put("DailyCalConsumption", mMeasurement.getDailyCalConsumption());
			Log.e("GLOBAL TIME","Update inside updatedDate "+formattedFullDate);
			Log.e("GLOBAL TIME","Update inside "+mMeasurement.getGlobalTime());
			// The IsDeleted test turns an update of a soft-deleted summary into a no-op that
			// returns 0.
			updatedId = db.update("ASMeasurements", cv, "ASMeasurementID=? And ifNull(IsDeleted, 0) = 0",
					new String[]{String.valueOf(mMeasurement.getASMeasurementId())});
			// History is queued only when a row actually changed.
			if (updatedId > 0)
				insertASMeasurementHistory(mMeasurement.getASMeasurementId());
		} catch(Exception e) {
			Log.e(TAG, "updateASMeasurement : " + e);
			log.error(TAG + ":updateASMeasurement", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return updatedId;
	}

	/**
	 * Method used to update measurement detail in local database.
	 * @param mASMeasurementDetail ASMeasurementDetail that has to be updated.
	 * @return int as number of affected rows.
	 */
	public int updateASMeasurementDetail(ASMeasurementDetail mASMeasurementDetail) {
		// Rewrites the editable columns of a live detail, marks it IsUpdatedManually and queues
		// its history. The parent's totals are not touched, so callers follow up with a summary
		// recomputation. The Source must contain "ASD"; otherwise the substring throws and 0 is
		// returned.
		int updatedId = 0;
		try {
			Date dt = new Date();
			String formattedFullDate = Constants.getDateFormatting(dt,
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(),
					false);
			String formattedGlobalTime = Constants.getDateFormatting(dt,
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
					true);
			// Revision is taken from the object unchanged, as in updateASMeasurement.
			int revision = mASMeasurementDetail.getRevision();
			String source = mASMeasurementDetail.getSource();
			String updatedSource = Constants.APP_TYPE_AND_VERSION
					+ Constants.APP_DEVICE_ID
					+ source.substring(source.indexOf("ASD"), source.length());


			mASMeasurementDetail.setGlobalTime(formattedGlobalTime);
			mASMeasurementDetail.setUpdatedDate(formattedFullDate);
			mASMeasurementDetail.setUpdatedSource(updatedSource);
			
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			ContentValues cv = new ContentValues();
			// ASMeasurementID is written too. This is how updateASMeasurementDetailManually moves
			// a detail under another summary when its date changes.
			cv.put("ASMeasurementID", mASMeasurementDetail.getASMeasurementId());
			cv.put("MeasurementDate", mASMeasurementDetail.getMeasurementDate());
			cv.put("MeasurementTime", mASMeasurementDetail.getMeasurementTime());
			cv.put("NormalDuration", mASMeasurementDetail.getNormalDuration());
			// A zero or negative IntensiveDuration or StepRun is not written, so the stored value
			// of that column stays as it was. StepWalked is written in every case.
			if (mASMeasurementDetail.getIntensiveDuration()>0) {
				cv.put("IntensiveDuration", mASMeasurementDetail.getIntensiveDuration());
			}
			cv.put("StepWalked", mASMeasurementDetail.getStepWalked());
			if (mASMeasurementDetail.getStepRun()>0) {
				cv.put("StepRun", mASMeasurementDetail.getStepRun());
			}
			cv.put("Comment", mASMeasurementDetail.getComment());
			cv.put("IncludeInGraph", mASMeasurementDetail.isIncludeInGraph());
			// IsUpdatedManually is set to true whatever the object holds.
			cv.put("IsUpdatedManually", true);
			cv.put("UpdatedDate", mASMeasurementDetail.getUpdatedDate());
			cv.put("Revision", revision);
			cv.put("GlobalTime", mASMeasurementDetail.getGlobalTime());
			cv.put("UpdatedSource", mASMeasurementDetail.getUpdatedSource());
			

			// Only a live detail is changed; the row count returned is 1 or 0 because the id is
			// the key.
			updatedId = db.update("ASMeasurementDetails", cv, "ASMeasurementDetailID=? And ifNull(IsDeleted, 0) = 0",
					new String[]{String.valueOf(mASMeasurementDetail.getASMeasurementDetailId())});
			if (updatedId > 0)
				insertASMeasurementDetailHistory(mASMeasurementDetail.getASMeasurementDetailId());
			
		} catch(Exception e) {
			Log.e(TAG, "updateASMeasurementDetail : " + e);
			log.error(TAG + ":updateASMeasurementDetail", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		
		
		return updatedId;
	}
	/**
	 * Method that is used to insert & update the measurement details manually that data normal or intensive duration,comment etc.
	 * Nothing is stored when the detail would duplicate an existing one.
	 * @param mEditASMeasurementDetails ASMeasurementDetail having modified data
	 * @param isEdit when true the detail is attached to the measurement of its date and the old measurement is recalculated
	 * @return result of the measurement update, or 0, the newly inserted measurement id or 1 when the old measurement was not found
	 */
	public int updateASMeasurementDetailManually(ASMeasurementDetail mEditASMeasurementDetails,boolean isEdit){
		int result = 0;
		try {
			// The old parent id is saved before the isEdit path may point the detail at another
			// summary, so the summary it leaves can be recalculated afterwards.
			int oldASMeasurementId = mEditASMeasurementDetails.getASMeasurementId();
			// An edit that would put two live entries at the same date and time is dropped, and 0
			// is returned.
			boolean isDuplicate = (checkForDuplicateASMeasurementDetailForUpdate(mEditASMeasurementDetails)!=0);
			if(!isDuplicate){
				if(!isEdit){
					// Without isEdit the detail stays under its current summary. After the update,
					// that summary's totals are rebuilt from its live details and the summary
					// update count is returned.
					updateASMeasurementDetail(mEditASMeasurementDetails);
					ASMeasurement asMeasurement = new ASMeasurement();
					ArrayList<ASMeasurementDetail> asMeasurementDetails = getAllMeasurementDetailsByASMeasurementMasterId(mEditASMeasurementDetails.getASMeasurementId());
					asMeasurement = Utilities.getASMeasurementsToInsert(asMeasurementDetails, mEditASMeasurementDetails.getMeasurementDate());
					asMeasurement.setASMeasurementId(mEditASMeasurementDetails.getASMeasurementId());

					// Element 0 supplies the summary's Source. If the summary has no live details
					// left, get throws and the catch leaves the result at 0.
					String aSMeasurementSource = asMeasurementDetails.get(0).getASMeasurementSource();
					String updatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + aSMeasurementSource.substring(aSMeasurementSource.indexOf("ASM"),aSMeasurementSource.length());
					asMeasurement.setSource(aSMeasurementSource);
					mEditASMeasurementDetails.setUpdatedSource(updatedSource);
					
					
					return updateASMeasurement(asMeasurement);
				}else{
					int savedResult;
					// With isEdit the detail's date may have changed, so the live summary of that
					// date is looked up. selectASMeasurementByUserId returns an object with no id
					// read when there is none.
					ASMeasurement asMeasurement = selectASMeasurementByUserId(mEditASMeasurementDetails.getUserId(), mEditASMeasurementDetails.getMeasurementDate());
					if(asMeasurement!=null && asMeasurement.getASMeasurementId()>0){
						mEditASMeasurementDetails.setASMeasurementId(asMeasurement.getASMeasurementId());
						// The detail is moved under the found summary and saved before that
						// summary's totals are recomputed, so the recomputation includes it.
						updateASMeasurementDetail(mEditASMeasurementDetails);
						asMeasurement = new ASMeasurement();
						ArrayList<ASMeasurementDetail> asMeasurementDetails = getAllMeasurementDetailsByASMeasurementMasterId(mEditASMeasurementDetails.getASMeasurementId());
						asMeasurement = Utilities.getASMeasurementsToInsert(asMeasurementDetails, mEditASMeasurementDetails.getMeasurementDate());
						asMeasurement.setASMeasurementId(mEditASMeasurementDetails.getASMeasurementId());
						asMeasurement.setSource(asMeasurementDetails.get(0).getASMeasurementSource());
						updateASMeasurement(asMeasurement);
						// Success on this path reports 0 unless the old summary's recalculation
						// below returns first.
						savedResult = 0;
					}else{
						// No summary exists for the new date, so one is created from this detail
						// alone and the detail is moved under it. savedResult then holds the new
						// summary id.
						asMeasurement = new ASMeasurement();
						ArrayList<ASMeasurementDetail> asMeasurementDetails = new ArrayList<>();
						asMeasurementDetails.add(mEditASMeasurementDetails);
						ASMeasurement mMeasurement = Utilities.getASMeasurementsToInsert(asMeasurementDetails, mEditASMeasurementDetails.getMeasurementDate());
						int measurementId = insertASMeasurement(mMeasurement);
						savedResult = measurementId;
						mEditASMeasurementDetails.setASMeasurementId(measurementId);
						updateASMeasurementDetail(mEditASMeasurementDetails);
					}

					// Recalculate or remove the measurement the detail belonged to before
					ArrayList<ASMeasurementDetail> mGetOldASMeasurementDetailsList = new ArrayList<>();
					// The old summary is rebuilt from the details still under it. For example,
					// when a detail leaves a day whose summary had two entries, the summary is
					// recomputed from the remaining one and its update count is returned. When
					// none remain, the old summary is soft deleted with history.
					mGetOldASMeasurementDetailsList.addAll(getAllMeasurementDetailsByASMeasurementMasterId(oldASMeasurementId));
					ASMeasurement mGetOldASMeasurement = selectASMeasurementByMeasurementId(oldASMeasurementId);
					if (mGetOldASMeasurementDetailsList.size() > 0) {
						ASMeasurement mAsAsMeasurement = Utilities.getASMeasurementsToInsert(mGetOldASMeasurementDetailsList,mGetOldASMeasurementDetailsList.get(0).getMeasurementDate());
						mAsAsMeasurement.setASMeasurementId(oldASMeasurementId);
						mAsAsMeasurement.setSource(mGetOldASMeasurementDetailsList.get(0).getASMeasurementSource());
						return updateASMeasurement(mAsAsMeasurement);
					}else{
						if(mGetOldASMeasurement != null) {
							deleteASMeasurement(mGetOldASMeasurement);
						}else{
							savedResult = 1;
						}
					}

					// Reached when the old summary was deleted or not rebuilt; the value is the
					// new summary id, 0, or 1 from the branch above.
					result = savedResult;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "updateASMeasurementDetailManually : " + e);
			log.error(TAG + ":updateASMeasurementDetailManually", e);
		}
		// Exceptions anywhere in the flow end here with result still 0, even if some writes had
		// already been applied.
		return result;
	}

	/**
	 * Method used for delete measurement using ASMeasurementId.
	 * Here mark as IsDeleted and write the measurement history.
	 * @param mASMeasurement ASMeasurement that has to be deleted.
	 */
	public void deleteASMeasurement(ASMeasurement mASMeasurement) {
		// Soft deletes a summary by setting IsDeleted, DeletedDate and GlobalTime; its details are
		// not touched, and history is queued when a row changed. The WHERE clause does not test
		// IsDeleted, so deleting an already deleted summary refreshes its dates. A Source without
		// "ASM" throws before the update, and the row stays as it was.
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			Date dt = new Date();
			String formattedFullDate = Constants.getDateFormatting(dt,
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(),
					false);
			String formattedGlobalTime = Constants.getDateFormatting(dt,
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
					true);

			String source = mASMeasurement.getSource();
			String updatedSource = Constants.APP_TYPE_AND_VERSION
					+ Constants.APP_DEVICE_ID
					+ source.substring(source.indexOf("ASM"), source.length());

			// An UpdatedSource already on the object is kept; a fresh one is built only when it is
			// null.
			if(mASMeasurement.getUpdatedSource()==null)
				mASMeasurement.setUpdatedSource(updatedSource);
			
			ContentValues cv = new ContentValues();
			cv.put("IsDeleted", true);
			cv.put("DeletedDate", formattedFullDate);
			cv.put("GlobalTime", formattedGlobalTime);
			cv.put("UpdatedSource", mASMeasurement.getUpdatedSource());
			Log.e("GLOBAL TIME","Delete inside deletedDate "+formattedFullDate);
			Log.e("GLOBAL TIME","Delete inside "+formattedGlobalTime);
			// The id is concatenated into the WHERE text rather than bound.
			int deletedId = db.update("ASMeasurements", cv,
					"ASMeasurementID="
							+ mASMeasurement.getASMeasurementId(), null);
			if(deletedId>0)
			insertASMeasurementHistory(mASMeasurement.getASMeasurementId());
		} catch (Exception e) {
			Log.e(TAG, "deleteASMeasurement : " + e);
			log.error(TAG + ":deleteASMeasurement", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	/**
	 * Method used for delete measurement using ASMeasurementId.
	 * Marks the measurement as IsDeleted without writing history.
	 * @param mASMeasurement ASMeasurement that has to be deleted.
	 */
	public void deleteASMeasurementAfterSync(ASMeasurement mASMeasurement) {
		// processASMeasurementsForSync calls this to retire a local summary replaced by a
		// downloaded one, and to retire an overwritten summary left without live details. Like
		// deleteASMeasurement, it needs "ASM" in the Source.
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			Date dt = new Date();
			String formattedFullDate = Constants.getDateFormatting(dt,
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(),
					false);
			String formattedGlobalTime = Constants.getDateFormatting(dt,
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
					true);

			String source = mASMeasurement.getSource();
			String updatedSource = Constants.APP_TYPE_AND_VERSION
					+ Constants.APP_DEVICE_ID
					+ source.substring(source.indexOf("ASM"), source.length());

			if(mASMeasurement.getUpdatedSource()==null)
				mASMeasurement.setUpdatedSource(updatedSource);
			
			ContentValues cv = new ContentValues();
			cv.put("IsDeleted", true);
			cv.put("DeletedDate", formattedFullDate);
			cv.put("GlobalTime", formattedGlobalTime);
			cv.put("UpdatedSource", mASMeasurement.getUpdatedSource());
			
			db.update("ASMeasurements", cv,
					"ASMeasurementID="
							+ mASMeasurement.getASMeasurementId(), null);
		} catch (Exception e) {
			Log.e(TAG, "deleteASMeasurementAfterSync : " + e);
			log.error(TAG + ":deleteASMeasurementAfterSync", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}


	/**
	 * Method that has to be used for delete measurement detail using ASMeasurementDetailId.
	 * Here change as IsDeleted = 1, then the parent measurement is recalculated or deleted when no details remain.
	 */
	public void deleteASMeasurementDetail(ASMeasurementDetail mDeleteASMeasurementDetail) {
		// The detail must carry a Source containing "ASD" and the ASMeasurementId of its parent.
		// If the Source lacks the marker, substring throws before the update and nothing changes.
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			Date dt = new Date();
			String formattedFullDate = Constants.getDateFormatting(dt,
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(),
					false);
			String formattedGlobalTime = Constants.getDateFormatting(dt,
					com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
					true);

			String source = mDeleteASMeasurementDetail.getSource();
			String updatedSource = Constants.APP_TYPE_AND_VERSION
					+ Constants.APP_DEVICE_ID
					+ source.substring(source.indexOf("ASD"), source.length());
			
			mDeleteASMeasurementDetail.setUpdatedSource(updatedSource);

			ContentValues cv = new ContentValues();
			cv.put("IsDeleted", true);
			cv.put("DeletedDate", formattedFullDate);
			cv.put("GlobalTime", formattedGlobalTime);
			cv.put("UpdatedSource", mDeleteASMeasurementDetail.getUpdatedSource());
			Log.e("GLOBAL TIME","Update OutSide deletedDate"+formattedFullDate);
			Log.e("GLOBAL TIME","Update OutSide"+formattedGlobalTime);
			// The detail row is updated whatever its current IsDeleted value, so a repeated delete
			// refreshes its dates and queues history again.
			int deletedId = db.update("ASMeasurementDetails", cv,
					"ASMeasurementDetailID"
							+ "="
							+ mDeleteASMeasurementDetail
							.getASMeasurementDetailId(), null);
			if(deletedId>0){
				insertASMeasurementDetailHistory(mDeleteASMeasurementDetail.getASMeasurementDetailId());
				// The parent's remaining live details are read after the soft delete, so the
				// deleted entry is no longer among them.
				ArrayList<ASMeasurementDetail> asMeasurementDetails = getAllMeasurementDetailsByASMeasurementMasterId(mDeleteASMeasurementDetail.getASMeasurementId());
				if(asMeasurementDetails!=null && asMeasurementDetails.size()>0){
					ASMeasurement asAsMeasurement = Utilities.getASMeasurementsToInsert(asMeasurementDetails, asMeasurementDetails.get(0).getMeasurementDate());
					asAsMeasurement.setASMeasurementId(mDeleteASMeasurementDetail.getASMeasurementId());
					asAsMeasurement.setSource(asMeasurementDetails.get(0).getASMeasurementSource());
					updateASMeasurement(asAsMeasurement);
				}else{
					ASMeasurement asAsMeasurement = new ASMeasurement();
					asAsMeasurement.setASMeasurementId(mDeleteASMeasurementDetail.getASMeasurementId());
					// With no details left, the parent's Source is taken from the detail's
					// ASMeasurementSource. The passed detail must therefore carry it, as objects
					// read through the joined select methods do.
					asAsMeasurement.setSource(mDeleteASMeasurementDetail.getASMeasurementSource());
					deleteASMeasurement(asAsMeasurement);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "deleteASMeasurementDetail : " + e);
			log.error(TAG + ":deleteASMeasurementDetail", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	//===================== Delete average for day,week,month and year

	/**
	 * Removes the user's ASDailyAverages of the days of fromDate and toDate, if the user has any daily averages.
	 * @param userId
	 * @param fromDate
	 * @param toDate
	 */
	private void deleteASDailyAverageOfUser(int userId, String fromDate, String toDate) {
		// Only the two endpoint days are removed, not the days between them. For a range from day
		// D to day D+3, rows for D and D+3 are deleted while D+1 and D+2 stay.
		// strfTime('%Y-%m-%d', ?) reduces each bound timestamp to its day so that it matches the
		// stored MeasurementDate.
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		Cursor mCursor = database.rawQuery("Select * from "
				+ "ASDailyAverages" + " where "
				+ "UserId"
				+ " = " + userId, null);
		// The preceding SELECT only decides whether the user has any daily averages; with none,
		// the delete is skipped.
		if(mCursor.getCount()>0){
			String sqlQueryDeleteDailyAve = "Delete from ASDailyAverages where MeasurementDate in " +
					"(strfTime('%Y-%m-%d', ?)," +
					"strfTime('%Y-%m-%d', ?)) and UserId = " + userId;

			database.execSQL(sqlQueryDeleteDailyAve, new Object[]{fromDate, toDate});
		}
		mCursor.close();

		DatabaseManager.getInstance().closeDatabase();
	}


	/**
	 * Removes the user's ASWeeklyAverages of the weeks of fromDate and toDate, if the user has any weekly averages.
	 * @param userId
	 * @param fromDate
	 * @param toDate
	 */
	private void deleteASWeeklyAverageOfUser(int userId, String fromDate, String toDate) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		Cursor mCursor = database.rawQuery("Select * from "
				+ "ASWeeklyAverages" + " where "
				+ "UserId"
				+ " = " + userId, null);
		if(mCursor.getCount()>0){
			String sqlQuery = "";
			// FIRST_DAY_OF_WEEK 0 selects Sunday-based weeks. 'weekday 6' moves forward to the
			// next Saturday, or stays on a Saturday, and '-6 days' goes back to that week's
			// Sunday, so a Wednesday maps to the Sunday three days before it. The other branch
			// reaches Sunday with 'weekday 0' and so lands on a Monday.
			if (Constants.FIRST_DAY_OF_WEEK == 0) {
				sqlQuery = "Delete from ASWeeklyAverages where WeekStartDate in " +
						"(date(?,'start of day', 'weekday 6', '-6 days'), " +
						"date(?,'start of day', 'weekday 6', '-6 days')) and UserId =" + userId;
			}else{
				sqlQuery = "Delete from ASWeeklyAverages where WeekStartDate in " +
						"(date(?,'start of day', 'weekday 0', '-6 days'), " +
						"date(?,'start of day', 'weekday 0', '-6 days')) and UserId =" + userId;
			}
			// The same bind values serve both WeekStartDate expressions, so at most the two weeks
			// containing the endpoint dates are removed.
			database.execSQL(sqlQuery, new Object[]{fromDate, toDate});
		}
		mCursor.close();

		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Removes the user's ASMonthlyAverages of the months of fromDate and toDate, if the user has any monthly averages.
	 * @param userId
	 * @param fromDate
	 * @param toDate
	 */
	private void deleteASMonthlyAverageOfUser(int userId, String fromDate, String toDate) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		Cursor mCursor = database.rawQuery("Select * from "
				+ "ASMonthlyAverages" + " where "
				+ "UserId"
				+ " = " + userId, null);
		if(mCursor.getCount()>0){
			// A row is removed when its Year and Month equal the year and month of either bound
			// date. Each bound is passed twice because each month test uses it in two strfTime
			// calls.
			String sqlQueryDeleteMonthlyAve = "Delete from ASMonthlyAverages where " +
					"((Year = strfTime('%Y', ?) and Month =strfTime('%m',?))" +
					" or " + "(Year == strfTime('%Y',?) and Month = strfTime('%m',?)))" +
					" and " + "UserId = " + userId;

			database.execSQL(sqlQueryDeleteMonthlyAve, new Object[]{fromDate, fromDate, toDate, toDate});
		}
		mCursor.close();

		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Removes the user's ASYearlyAverages of the years of fromDate and toDate, if the user has any yearly averages.
	 * @param userId
	 * @param fromDate
	 * @param toDate
	 */
	private void deleteASYearlyAverageOfUser(int userId, String fromDate, String toDate) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		Cursor mCursor = database.rawQuery("Select * from "
				+ "ASYearlyAverages" + " where "
				+ "UserId"
				+ "=" + userId, null);
		if(mCursor.getCount()>0){
			// strfTime('%Y', ?) reduces each bound to its year, so at most the two endpoint years
			// are removed.
			String sqlQueryDeleteYearlyAve = "Delete from ASYearlyAverages where Year in " +
					"(strfTime('%Y',?),strfTime('%Y',?)) and UserId =" + userId;

			database.execSQL(sqlQueryDeleteYearlyAve, new Object[]{fromDate, toDate});
		}
		mCursor.close();

		DatabaseManager.getInstance().closeDatabase();
	}


/*************** To Insert the daily average of activity sensor values *********************/

    /**
     * To insert Daily average values into ASDailyAverages table for the user for the two given dates
     */
    private void insertASDailyAverageOfUser(int pmeasureUserId, String pASMeasurementDate, String pNewMeasurementDate) {
        // Rebuilds daily rows for the days of the two given dates from the user's live,
        // graph-included details whose summary is live. Durations and steps are daily sums.
        // Distance multiplies summed steps by the average stride in centimetres and divides by
        // 100000 for kilometres, then multiplies by 0.621371192 for miles: 8000 walked steps at 70
        // cm give 5.6 km, about 3.48 miles. CalConsumption averages the summaries'
        // DailyCalConsumption.
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        String lASDailyAveragesInsertSQL = "Insert into ASDailyAverages" +
                " (UserId, MeasurementDate, NormalDuration, IntensiveDuration, StepsWalked," +
                " StepsRun, NormalDistanceKm, IntensiveDistanceKm, NormalDistanceMiles, IntensiveDistanceMiles, CalConsumption)" +
                " Select ASD.UserId, strfTime('%Y-%m-%d', ASD.MeasurementDate)  AS MeasurementDate," +
                " SUM(ASD.NormalDuration) AS NormalDuration, SUM(ASD.IntensiveDuration) AS IntensiveDuration," +
                " SUM(ASD.StepWalked) AS StepsWalked, SUM(ASD.StepRun) AS StepsRun, " +
                " (SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) AS NormalDistanceKm, " +
                " (SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) AS IntensiveDistanceKm, " +
                " (SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) " +
                " * 0.621371192 AS NormalDistanceMiles, " +
                " (SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000)" +
                " * 0.621371192 AS IntensiveDistanceMiles, " +
                " avg(ASM.DailyCalConsumption) AS CalConsumption " +
                " from ASMeasurementDetails ASD, ASMeasurements ASM" +
                " Where strfTime('%Y-%m-%d', ASD.MeasurementDate) " +
                "in (strfTime('%Y-%m-%d', ?), strfTime('%Y-%m-%d', ?))" +
                " AND ASD.UserId = ? And ifnull(ASM.IsDeleted,0) = 0" +
                " And ifnull(ASD.IsDeleted,0) = 0  And ifnull(ASD.IncludeInGraph,0) = 1" +
                " And ASD.ASMeasurementID = ASM.ASMeasurementID" +
                " Group By ASD.MeasurementDate" +
                " Order by 2, 3";

        // Bind order follows the placeholders: the two dates, then the user. executeInsert runs
        // the INSERT ... SELECT once, adding one row per MeasurementDate value grouped; nothing is
        // inserted when no detail qualifies.
        SQLiteStatement insertStatement = sqLiteDatabase.compileStatement(lASDailyAveragesInsertSQL);
        insertStatement.bindString(1, pASMeasurementDate);
        insertStatement.bindString(2, pNewMeasurementDate);
        insertStatement.bindLong(3, pmeasureUserId);
        insertStatement.executeInsert();
        DatabaseManager.getInstance().closeDatabase();
    }

    /***********To insert the weekly average of ASD table for the given user ****/

    private void insertASWeeklyAverageOfUser(int pmeasureUserId, String pWeeklyAverageStartDate,
                                             String pWeeklyAverageEndDate) {
        // Rebuilds weekly rows for the weeks containing the two given dates. Values are per-day
        // averages: each sum is divided by the number of distinct MeasurementDate values in the
        // week. When each day's entries share one value, 14000 walked steps over two recorded days
        // give 7000, whatever the other days hold. SQLite divides integers by truncation, so 14001
        // also gives 7000 when the summed column holds integers.
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();

        // Weeks running Sunday to Saturday
        String weekStartingSundaySQL = "Insert into ASWeeklyAverages" +
                "(UserId, WeekStartDate, WeekEndDate, NormalDuration, IntensiveDuration, StepsWalked, " +
                "StepsRun, NormalDistanceKm, IntensiveDistanceKm, NormalDistanceMiles, IntensiveDistanceMiles, " +
                "CalConsumption) " +
                "Select ASD.UserId, date(ASD.MeasurementDate, 'start of day', 'weekday 6', '-6 days') " +
                "AS WeekStartDate," +
                " date(ASD.MeasurementDate, 'start of day', 'weekday 6')" +
                " AS WeekEndDate, SUM(ASD.NormalDuration) / Count(Distinct ASD.MeasurementDate) " +
                "AS NormalDuration, SUM(ASD.IntensiveDuration) / Count(Distinct ASD.MeasurementDate) " +
                "AS IntensiveDuration," +
                " SUM(ASD.StepWalked) / Count(Distinct ASD.MeasurementDate) AS StepsWalked, " +
                "SUM(ASD.StepRun) / Count(Distinct ASD.MeasurementDate) AS StepsRun, " +
                "(SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) / Count(Distinct ASD.MeasurementDate) AS NormalDistanceKm, " +
                "(SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) / Count(Distinct ASD.MeasurementDate) AS IntensiveDistanceKm, " +
                "(SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) / Count(Distinct ASD.MeasurementDate) " +
                "* 0.621371192 AS NormalDistanceMiles, " +
                "(SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) / Count(Distinct ASD.MeasurementDate) " +
                "* 0.621371192 AS IntensiveDistanceMiles, " +
                "avg(ASM.DailyCalConsumption) AS CalConsumption" +
                " from ASMeasurementDetails ASD, ASMeasurements ASM " +
                "Where date(ASD.MeasurementDate, 'start of day', 'weekday 6', '-6 days') in " +
                "(date(?, 'start of day', 'weekday 6', '-6 days'),date(?, 'start of day', 'weekday 6', '-6 days'))" +
                (" AND ASD.UserId = ? And ifnull(ASM.IsDeleted,0) = 0") +
                (" And ifnull(ASD.IsDeleted,0) = 0") +
                (" And ifnull(ASD.IncludeInGraph,0) = 1" +
                        " And ASD.ASMeasurementID = ASM.ASMeasurementID") +
                (" Group By date(ASD.MeasurementDate, 'start of day', 'weekday 6', '-6 days')" +
                        " Order by 2,4");

        // Weeks running Monday to Sunday
        String weekStartingMondaySQL = "Insert into ASWeeklyAverages(UserId, WeekStartDate, WeekEndDate, " +
                "NormalDuration, IntensiveDuration, StepsWalked, StepsRun, NormalDistanceKm, IntensiveDistanceKm, " +
                "NormalDistanceMiles, IntensiveDistanceMiles, CalConsumption) Select ASD.UserId, " +
                "date(ASD.MeasurementDate, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate," +
                " date(ASD.MeasurementDate, 'start of day', 'weekday 0') AS WeekEndDate, " +
                "SUM(ASD.NormalDuration) / Count(Distinct ASD.MeasurementDate) AS NormalDuration, " +
                "SUM(ASD.IntensiveDuration) / Count(Distinct ASD.MeasurementDate) AS IntensiveDuration," +
                " SUM(ASD.StepWalked) / Count(Distinct ASD.MeasurementDate) AS StepsWalked, " +
                "SUM(ASD.StepRun) / Count(Distinct ASD.MeasurementDate) AS StepsRun, " +
                "(SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) / Count(Distinct ASD.MeasurementDate) AS NormalDistanceKm, " +
                "(SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) / Count(Distinct ASD.MeasurementDate) AS IntensiveDistanceKm," +
                " (SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) / Count(Distinct ASD.MeasurementDate) " +
                "* 0.621371192 AS NormalDistanceMiles, " +
                "(SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) / Count(Distinct ASD.MeasurementDate) " +
                "* 0.621371192" +
                " AS IntensiveDistanceMiles, " +
                "avg(ASM.DailyCalConsumption) AS CalConsumption" +
                " from ASMeasurementDetails ASD, ASMeasurements ASM" +
                " Where date(ASD.MeasurementDate, 'start of day', 'weekday 0', '-6 days') in " +
                "(date(?, 'start of day', 'weekday 0', '-6 days')," +
                "date(?, 'start of day', 'weekday 0', '-6 days'))" +
                (" AND ASD.UserId = ? And ifnull(ASM.IsDeleted,0) = 0") +
                (" And ifnull(ASD.IsDeleted,0) = 0") +
                (" And ifnull(ASD.IncludeInGraph,0) = 1" +
                        " And ASD.ASMeasurementID = ASM.ASMeasurementID") +
                (" Group By date(ASD.MeasurementDate, 'start of day', 'weekday 0', '-6 days')" +
                        " Order by 2,4");

        // Constants.FIRST_DAY_OF_WEEK is read when the statement is built. Rows inserted here and
        // rows removed by deleteASWeeklyAverageOfUser share week boundaries only while that
        // setting is unchanged.
        SQLiteStatement insertStatement = sqLiteDatabase.compileStatement(Constants.FIRST_DAY_OF_WEEK == 0 ? weekStartingSundaySQL : weekStartingMondaySQL);
        // Bound in placeholder order: the two dates go into the WeekStartDate test and the user id
        // goes last.
        insertStatement.bindString(1, pWeeklyAverageStartDate);
        insertStatement.bindString(2, pWeeklyAverageEndDate);
        insertStatement.bindLong(3, pmeasureUserId);
        insertStatement.executeInsert();
        DatabaseManager.getInstance().closeDatabase();
    }


    /**************** To insert the monthly average of ASD table for the months of the two given dates ****/

    private void insertASMonthlyAverageOfUser(int pmeasureUserId, String pNewMeasurementDate, String pMeasurementDate) {
        // Rebuilds rows for the months of the two dates, keyed by strfTime year text and two-digit
        // month text, with per-day averages computed as in the weekly table. The first date is
        // bound to the first month test, the second date to the other, and the user id follows.
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        String lASMonthlyAveragesInsertSQL = "Insert into ASMonthlyAverages" +
                " (UserId, Year, Month, NormalDuration, IntensiveDuration, StepsWalked, " +
                "StepsRun, NormalDistanceKm, IntensiveDistanceKm, NormalDistanceMiles, IntensiveDistanceMiles, " +
                "CalConsumption)" +
                " Select ASD.UserId, strfTime('%Y', ASD.MeasurementDate) AS Year," +
                " strfTime('%m', ASD.MeasurementDate) AS Month, " +
                "SUM(ASD.NormalDuration) / Count(Distinct ASD.MeasurementDate) AS NormalDuration, " +
                "SUM(ASD.IntensiveDuration) / Count(Distinct ASD.MeasurementDate) AS IntensiveDuration," +
                " SUM(ASD.StepWalked) / Count(Distinct ASD.MeasurementDate) AS StepsWalked, " +
                "SUM(ASD.StepRun) / Count(Distinct ASD.MeasurementDate) AS StepsRun, " +
                "(SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) / Count(Distinct ASD.MeasurementDate) AS NormalDistanceKm, " +
                "(SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) / Count(Distinct ASD.MeasurementDate) AS IntensiveDistanceKm, " +
                "(SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) / Count(Distinct ASD.MeasurementDate) " +
                "* 0.621371192 AS NormalDistanceMiles, " +
                "(SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) / Count(Distinct ASD.MeasurementDate)" +
                " * 0.621371192 AS IntensiveDistanceMiles, " +
                "avg(ASM.DailyCalConsumption) AS CalConsumption" +
                " from ASMeasurementDetails ASD, ASMeasurements ASM" +
                " Where ((strfTime('%Y',ASD.MeasurementDate) = strfTime('%Y', ?) and" +
                " strfTime('%m', ASD.MeasurementDate) =strfTime('%m', ?))" +
                " or (strfTime('%Y', ASD.MeasurementDate) == strfTime('%Y', ?)" +
                " and strfTime('%m', ASD.MeasurementDate) = strfTime('%m', ?)))" +
                (" AND ASD.UserId = ? And ifnull(ASM.IsDeleted,0) = 0") +
                (" And ifnull(ASD.IsDeleted,0) = 0") +
                (" And ifnull(ASD.IncludeInGraph,0) = 1" +
                        " And ASD.ASMeasurementID = ASM.ASMeasurementID") +
                (" Group By strfTime('%Y-%m', ASD.MeasurementDate) Order by 2, 3, 4");

        SQLiteStatement insertStatement = sqLiteDatabase.compileStatement(lASMonthlyAveragesInsertSQL);
        insertStatement.bindString(1, pNewMeasurementDate);
        insertStatement.bindString(2, pNewMeasurementDate);
        insertStatement.bindString(3, pMeasurementDate);
        insertStatement.bindString(4, pMeasurementDate);
        insertStatement.bindLong(5, pmeasureUserId);
        insertStatement.executeInsert();
        DatabaseManager.getInstance().closeDatabase();
    }


    /******* To insert the yearly average of ASD table for the years of the two given dates ****/

    private void insertASYearlyAverageOfUser(int pmeasureUserId, String pNewMeasurementDate, String pMeasurementDate) {
        // Applies the same per-day averaging over the years of the two dates. A year with 200
        // recorded days divides each sum by 200, not by the number of days in the year.
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        String lASYearlyAveragesInsertSQL = "Insert into ASYearlyAverages" +
                " (UserId, Year, NormalDuration, IntensiveDuration, StepsWalked, StepsRun, " +
                "NormalDistanceKm, IntensiveDistanceKm, NormalDistanceMiles, IntensiveDistanceMiles, CalConsumption)" +
                " Select ASD.UserId, strfTime('%Y', ASD.MeasurementDate) AS Year, " +
                "SUM(ASD.NormalDuration) / Count(Distinct ASD.MeasurementDate) AS NormalDuration, " +
                "SUM(ASD.IntensiveDuration) / Count(Distinct ASD.MeasurementDate) AS IntensiveDuration," +
                " SUM(ASD.StepWalked) / Count(Distinct ASD.MeasurementDate)  AS StepsWalked," +
                " SUM(ASD.StepRun) / Count(Distinct ASD.MeasurementDate) AS StepsRun, " +
                "(SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) / Count(Distinct ASD.MeasurementDate) AS NormalDistanceKm, " +
                "(SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) / Count(Distinct ASD.MeasurementDate) AS IntensiveDistanceKm, " +
                "(SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) / Count(Distinct ASD.MeasurementDate) " +
                "* 0.621371192 AS NormalDistanceMiles, " +
                "(SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) / Count(Distinct ASD.MeasurementDate) " +
                "* 0.621371192 AS IntensiveDistanceMiles, " +
                "avg(ASM.DailyCalConsumption) AS CalConsumption" +
                " from ASMeasurementDetails ASD, ASMeasurements ASM" +
                " Where strfTime('%Y', ASD.MeasurementDate) in " +
                "(strfTime('%Y', ?),strfTime('%Y', ?))" +
                (" AND ASD.UserId = ? And ifnull(ASM.IsDeleted,0) = 0") +
                (" And ifnull(ASD.IsDeleted,0) = 0") +
                (" And ifnull(ASD.IncludeInGraph,0) = 1" +
                        " And ASD.ASMeasurementID = ASM.ASMeasurementID") +
                (" Group By strfTime('%Y', ASD.MeasurementDate) Order by 2, 3");

        SQLiteStatement insertStatement = sqLiteDatabase.compileStatement(lASYearlyAveragesInsertSQL);
        insertStatement.bindString(1, pNewMeasurementDate);
        insertStatement.bindString(2, pMeasurementDate);
        insertStatement.bindLong(3, pmeasureUserId);
        insertStatement.executeInsert();
        DatabaseManager.getInstance().closeDatabase();
    }


    /************************* To delete the daily average of all measurements of the user *******/

    /**
     * To delete the Daily average data of ASD table of a user
     */
    private void deleteASDailyAverageOfUser(int pmeasureUserId) {
        // Removes every daily average of the user before a full rebuild by reCalculateAverages.
        // The SELECT only checks that some row exists first.
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor lASDailyAverages = sqLiteDatabase.rawQuery("Select * from ASDailyAverages where UserId = " + pmeasureUserId, null);
        if(lASDailyAverages.getCount()>0) {
            sqLiteDatabase.execSQL("Delete from ASDailyAverages where UserId = " + pmeasureUserId);
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * To delete the weekly average of the ASD table for a given user
     */
    public void deleteASWeeklyAverageOfUser(int pmeasureUserId) {
        // Public counterpart for the weekly table, removing the user's rows whatever week
        // boundaries they were built with.
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor lASWeeklyAverages = sqLiteDatabase.rawQuery("Select * from ASWeeklyAverages where UserId = " + pmeasureUserId, null);
        if(lASWeeklyAverages.getCount()>0) {
            sqLiteDatabase.execSQL("Delete from ASWeeklyAverages where UserId = " + pmeasureUserId);
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * To delete the monthly average of the ASD table for a given user
     */
    private void deleteASMonthlyAverageOfUser(int pmeasureUserId) {
        // Deletes through SQLiteDatabase.delete with the user id bound as an argument, unlike the
        // daily and weekly variants that concatenate it into execSQL text.
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor lASMonthlyAverages = sqLiteDatabase.rawQuery("Select * from ASMonthlyAverages where UserId=" + pmeasureUserId, null);
        if(lASMonthlyAverages.getCount() > 0 && lASMonthlyAverages != null) {
            sqLiteDatabase.delete("ASMonthlyAverages", "UserId=?", new String[]{pmeasureUserId + ""});
        }
        lASMonthlyAverages.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * To delete the Yearly average of ASD table for a given user
     */
    private void deleteASYearlyAverageOfUser(int pmeasureUserId) {
        // Yearly counterpart of deleteASMonthlyAverageOfUser with the same existence check and
        // bound delete.
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor lASYearlyAverages = sqLiteDatabase.rawQuery("Select * from ASYearlyAverages where UserId=" + pmeasureUserId, null);
        if(lASYearlyAverages.getCount() > 0 && lASYearlyAverages != null) {
            sqLiteDatabase.delete("ASYearlyAverages", "UserId=?", new String[]{pmeasureUserId + ""});
        }
        lASYearlyAverages.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * To insert Daily average values into ASDailyAverages table for all measurements of the user
     */
    private void insertASDailyAverageOfUser(int pmeasureUserId) {
        // Runs the same aggregation as the two-date variant over all of the user's qualifying
        // details, producing one row per distinct MeasurementDate value.
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        String lASDailyAveragesInsertSQL = "Insert into ASDailyAverages" +
                " (UserId, MeasurementDate, NormalDuration, IntensiveDuration, StepsWalked," +
                " StepsRun, NormalDistanceKm, IntensiveDistanceKm, NormalDistanceMiles, IntensiveDistanceMiles, CalConsumption)" +
                " Select ASD.UserId, strfTime('%Y-%m-%d', ASD.MeasurementDate)  AS MeasurementDate," +
                " SUM(ASD.NormalDuration) AS NormalDuration, SUM(ASD.IntensiveDuration) AS IntensiveDuration," +
                " SUM(ASD.StepWalked) AS StepsWalked, SUM(ASD.StepRun) AS StepsRun, " +
                " (SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) AS NormalDistanceKm, " +
                " (SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) AS IntensiveDistanceKm, " +
                " (SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) " +
                " * 0.621371192 AS NormalDistanceMiles, " +
                " (SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000)" +
                " * 0.621371192 AS IntensiveDistanceMiles, " +
                " avg(ASM.DailyCalConsumption) AS CalConsumption " +
                " from ASMeasurementDetails ASD, ASMeasurements ASM" +
                " Where ASD.UserId = ? And ifnull(ASM.IsDeleted,0) = 0 And ifnull(ASD.IsDeleted,0) = 0  And ifnull(ASD.IncludeInGraph,0) = 1" +
                " And ASD.ASMeasurementID = ASM.ASMeasurementID" +
                " Group By ASD.MeasurementDate" +
                " Order by 2, 3";

        // The compiled statement is closed after use, before the connection is handed back.
        SQLiteStatement insertStatementDailyAverages = sqLiteDatabase.compileStatement(lASDailyAveragesInsertSQL);
        insertStatementDailyAverages.bindLong(1, pmeasureUserId);
        insertStatementDailyAverages.executeInsert();
        insertStatementDailyAverages.close();
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * Public full rebuild of the weekly table for one user. The week start follows
     * FIRST_DAY_OF_WEEK as in the two-date variant, and each row carries a WeekStartDate and
     * WeekEndDate six days apart.
     */
    public void insertASWeeklyAverageOfUser(int userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        StringBuilder str = new StringBuilder();
        if (Constants.FIRST_DAY_OF_WEEK == 0) {

            str.append("Insert into ASWeeklyAverages");
            str.append("(UserId, WeekStartDate, WeekEndDate, NormalDuration, IntensiveDuration, StepsWalked, StepsRun, NormalDistanceKm, IntensiveDistanceKm, ");
            str.append("NormalDistanceMiles, IntensiveDistanceMiles, CalConsumption) ");

            str.append("Select ");
            str.append("ASD.UserId, ");

            str.append("date(ASD.MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, "); //sunday
            str.append("date(ASD.MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, "); //saturday

            // Dividing by the count of distinct MeasurementDate values gives the average per
            // recorded day in the week, not per calendar day.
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
            // Grouping by the computed week start puts every detail of a week into one group
            // whatever its day.
            str.append("Group By date(ASD.MeasurementDate, 'start of day', 'weekday 6', '-6 days') Order by 2,4");

        } else {
            str.append("Insert into ASWeeklyAverages");
            str.append("(UserId, WeekStartDate, WeekEndDate, NormalDuration, IntensiveDuration, StepsWalked, StepsRun, NormalDistanceKm, IntensiveDistanceKm, ");
            str.append("NormalDistanceMiles, IntensiveDistanceMiles, CalConsumption) ");

            str.append("Select ");
            str.append("ASD.UserId, ");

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
            str.append("Group By date(ASD.MeasurementDate, 'start of day', 'weekday 0', '-6 days') Order by 2,4");

        }
        SQLiteStatement insertStmt = db.compileStatement(str.toString());
        insertStmt.bindLong(1, userId);
        insertStmt.executeInsert();
        insertStmt.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Full rebuild of the monthly table. Year and Month hold strfTime text, for example '03' for
     * the third month, which the graph queries pad again with substr('00' || Month, -2, 2) before
     * building a date.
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
        // Grouping by the year-month text keeps equal months of different years apart.
        str.append("Group By strfTime('%Y-%m', ASD.MeasurementDate) Order by 2, 3, 4");

        SQLiteStatement insertStmt = db.compileStatement(str.toString());
        insertStmt.bindLong(1, userId);
        insertStmt.executeInsert();
        insertStmt.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Full rebuild of the yearly table, with per-day averages over each year's recorded days.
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
     * Full rebuild for one user: the four average tables are emptied for the user and then
     * refilled from the current live details. Deletion comes first, because inserting first would
     * leave the old period rows beside the new ones, or fail if the tables reject duplicates.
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
     * Partial rebuild limited to the periods that contain dateFrom or dateTo, that is the day,
     * week, month and year of each endpoint. Periods lying strictly between the endpoints keep
     * their existing rows, such as the middle week of a three-week range.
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
 * Lists the id and name of the live medications linked to one detail through live
 * MeasurementMedicationRef rows. IsDeleted is compared with = 0, so rows whose flag is NULL are
 * not listed. Returns an empty list when no medication is linked.
 */
public ArrayList<Medication> getMedicationName(int asMeasurementDetailID) {
    ArrayList<Medication> lstMedication = new ArrayList<Medication>();
    SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
    // The detail id is concatenated into the SQL text; ASMeasurementDetailID is unprefixed and
    // belongs to the reference table.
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
 * Inserts one link between a detail and a medication with the given dose values. The caller's
 * CreatedDate, GlobalTime, Revision and Source are used as they are. Returns the new row id, or 0
 * on an exception. No sync history is written here; manageMedicationRefHistory does that for a
 * given link id.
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
        if (localSQLiteDatabase != null && localSQLiteDatabase.isOpen())
            DatabaseManager.getInstance().closeDatabase();

    }
    return localLong;
}

/**
 * Queues one MeasurementMedicationRef row in SynchronizationQueue, extended with the Source of the
 * linked detail as ASMeasurementDetailsRecordSource and the Source of the linked medication as
 * MedicationRecordSource. It uses the same IS_CLOUD or non-guest gate as the measurement history
 * methods. Nothing here catches exceptions, so a missing link, detail or medication row makes a
 * cursor read throw out of the method.
 */
public void manageMedicationRefHistory(int measurementMedicationId) {
    if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        StringBuilder jsonToInsert = new StringBuilder();
        int medicationId = 0;
        String selectQuery = "Select * from MeasurementMedicationRef"
                + " Where MeasurementMedicationId=" + measurementMedicationId;

        Cursor cursor = db.rawQuery(selectQuery, null);
        // replaceAll takes a regular expression and renames each occurrence of the text
        // MeasurementID in the serialised row to BPMeasurementId before the source fields are
        // appended.
        String json = CommonDataHelper.getJSONString(context, cursor).replaceAll("MeasurementID", "BPMeasurementId");
        cursor.moveToFirst();
        medicationId = cursor.getInt(cursor.getColumnIndex("MedicationId"));


        // The medication id and the detail id are read from the link row before its cursor is
        // closed and replaced.
        selectQuery = "Select Source from ASMeasurementDetails"
                + " Where ASMeasurementDetailID=" + cursor.getInt(cursor.getColumnIndex("ASMeasurementDetailID"));

        cursor.close();
        cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();


        // drop the closing brace of the JSON object and append the source fields
        jsonToInsert.append(json.substring(0, json.length() - 1)).append(",");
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
        // Second splice: the closing brace just appended is removed again and replaced by a comma,
        // so the medication pair can follow and the text ends with one closing brace. The result
        // ends with
        // ,\"ASMeasurementDetailsRecordSource\":\"<a>\",\"MedicationRecordSource\":\"<b>\"}.
        jsonToInsert.replace(0, jsonToInsert.length(), jsonToInsert.substring(0, jsonToInsert.length() - 1) + ",");


        jsonToInsert.append("\\\"MedicationRecordSource\\\":")
                .append("\\\"")
                .append(cursor.getString(cursor.getColumnIndex("Source")))
                .append("\\\"")
                .append("}");

        ContentValues synchronizationRecord = new ContentValues();
        synchronizationRecord.put("UserId", Constants.USER_ID);
        synchronizationRecord.put("TableName", "MeasurementMedicationRef");
        synchronizationRecord.put("RecordData", jsonToInsert.toString());
        db.insert("SynchronizationQueue", null, synchronizationRecord);
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }
}

/**
 * Soft deletes the link rows of one detail and, under the usual sync gate, queues each of them.
 * The UpdatedSource is built from the first live link's Source, from its "MMR" marker onward, and
 * shared by all rows updated here. When the detail has no live link, nothing changes. A Source
 * without "MMR" throws out of the method before any update.
 */
public void deleteMedicationRef(int asMeasurementDetailID) {
    SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

    Cursor cursor = db.query("MeasurementMedicationRef", new String[]{"MeasurementMedicationId", "Source"},
            "ASMeasurementDetailID=? AND IsDeleted=0",
            new String[]{String.valueOf(asMeasurementDetailID)},
            null, null, null);

    if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        String currentSourceOfInsertedRecord = cursor.getString(cursor.getColumnIndex("Source"));
        cursor.close();

        // One Date feeds both the UpdatedDate and the GlobalTime values, which the lookup further
        // down relies on.
        Date todaysDate = new Date();
        //updated date
        String todaysSQLiteDate = Constants.getDateFormatting(todaysDate,
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
        //globaltime
        String todaysDBTimeDate = Constants.getDateFormatting(todaysDate,
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);


        String updatedSourceToInsert = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID
                + currentSourceOfInsertedRecord.substring(currentSourceOfInsertedRecord.indexOf("MMR"), currentSourceOfInsertedRecord.length());

        //mark the records as deleted
        ContentValues editLocationRecord = new ContentValues();
        editLocationRecord.put("IsDeleted", true);
        editLocationRecord.put("UpdatedDate", todaysSQLiteDate);
        editLocationRecord.put("GlobalTime", todaysDBTimeDate);
        editLocationRecord.put("UpdatedSource", updatedSourceToInsert);


        // The update matches by detail id only, without the IsDeleted test of the first query, so
        // links deleted earlier are stamped again with the new dates and UpdatedSource.
        db.update("MeasurementMedicationRef",
                editLocationRecord,
                "ASMeasurementDetailID=" + asMeasurementDetailID, null);

        if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
            // The rows just updated are found again by the exact UpdatedSource and GlobalTime
            // written above; both values came from one Date, so every row of this update carries
            // them.
            cursor = db.query("MeasurementMedicationRef", new String[]{"MeasurementMedicationId"},
                    "UpdatedSource=? AND IsDeleted=1 AND GlobalTime=?",
                    new String[]{updatedSourceToInsert, todaysDBTimeDate},
                    null, null, null);

            // Each row found is serialised and extended with the detail and medication sources in
            // the same two splices as manageMedicationRefHistory. Here the medication lookup also
            // requires IsDeleted = 0.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                StringBuilder jsonToInsert = new StringBuilder();
                int medicationId = 0;
                String selectQuery = "Select * from MeasurementMedicationRef"
                        + " Where MeasurementMedicationId=" + cursor.getInt(cursor.getColumnIndex("MeasurementMedicationId"));

                Cursor cursorBPJSON = db.rawQuery(selectQuery, null);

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
    cursor.close();
    DatabaseManager.getInstance().closeDatabase();
}
    /**
     * Returns the seven most recent dates for one data type, or fewer, oldest first, for the
     * portrait chart. Steps, Duration and Distance sum the live, graph-included details per
     * MeasurementDate. Calorie takes each live summary with a positive DailyCalConsumption. The
     * query binds Constants.USER_ID. An unrecognised type leaves the SQL empty, so the query
     * throws before the list exists and null is returned.
     */
    public ArrayList<ASMeasurement> selectActivityMeasurementsForPortraitGraphByUserId(int userId, String measurementGraphDataType) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        String SQL_SELECT = "";
        ArrayList<ASMeasurement> activitySensorMeasurements = null;
        try {
            if(measurementGraphDataType.equals("Steps"))
            {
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
                // Distance per day is summed steps times the average stride in centimetres,
                // divided by 100000 for kilometres and multiplied by 0.621371192 for miles. The
                // total is the run part plus the walk part.
                SQL_SELECT = "Select ASD.MeasurementDate AS MeasurementDate" +", (SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) + (SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) AS TotalDistanceKm, (SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) AS TotalIntensiveDistanceKm, (SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) AS TotalNormalDistanceKm, ((SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) + (SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000)) * 0.621371192 AS TotalDistanceMiles, ((SUM(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) * 0.621371192) AS TotalIntensiveDistanceMiles, ((SUM(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) * 0.621371192) AS TotalNormalDistanceMiles" +
                        " from ASMeasurementDetails ASD, ASMeasurements ASM" +
                        " Where ASD.UserId = ? And ifnull(ASM.IsDeleted,0) = 0 And ifnull(ASD.IsDeleted,0) = 0  And ifnull(ASD.IncludeInGraph,0) = 1 And ASD.ASMeasurementID = ASM.ASMeasurementID" +
                        " Group By ASD.MeasurementDate Order By 1 desc limit 7";
            }
            else if (measurementGraphDataType.equals("Calorie"))
            {
                // Calorie reads the summaries directly and not the details, so the IncludeInGraph
                // flag plays no part for this type.
                SQL_SELECT = "select MeasurementDate, DailyCalConsumption from ASMeasurements where UserId = ? and ifnull(IsDeleted,0) = 0  And ifNULL(DailyCalConsumption, 0) > 0 Order By date(MeasurementDate) desc limit 7";
            }
            String[] whereArgs = new String[] {String.valueOf(Constants.USER_ID)};
            cursor = db.rawQuery(SQL_SELECT, whereArgs);
            activitySensorMeasurements = new ArrayList<ASMeasurement>();
            if (cursor != null && cursor.getCount() > 0)
            {
                // Rows arrive newest first because of the LIMIT 7 ordering. Walking the cursor
                // from last to first puts the dates in ascending order in the list, for example
                // D-6 up to D.
                cursor.moveToLast();
                while(!cursor.isBeforeFirst())
                {
                    ASMeasurement item = new ASMeasurement();
                    // Columns are read by position, so they must follow the SELECT list order of
                    // the matching branch: for Steps, 1 is the total, 2 walked and 3 run.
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
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return activitySensorMeasurements;
    }



    public void selectActivityInitialValuesByUserId(int userId, String measurementGraphDataType, int filterRadioGroup)
    {
        // Sets referenceDate, maxValue and minValue for the given data type and period instead of
        // returning them, and callers read the getters afterwards. Period codes 0 and -1 use the
        // daily table, 1 the weekly, 2 the monthly and 3 the yearly. referenceDate is the earliest
        // period start stored for the user, and the limits are the maximum and minimum of one
        // column over all of that user's rows.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        String SQL_SELECT = "";
        try
        {
           if(filterRadioGroup==0 || filterRadioGroup==-1)
            {
                // Only the walked or normal part of each measure is ranged: StepsWalked for Steps,
                // NormalDuration for Duration, and for Distance the kilometre or mile column,
                // depending on whether METRIC_FORMAT equals "Metric".
                String columnName="";
                if (measurementGraphDataType.equals("Steps"))
                    columnName="StepsWalked";
                if (measurementGraphDataType.equals("Duration"))
                    columnName = "NormalDuration";
                if (measurementGraphDataType.equals("Distance"))
                    columnName = Constants.METRIC_FORMAT.equals("Metric") ? "NormalDistanceKm" : "NormalDistanceMiles";

                if (measurementGraphDataType.equals("Calorie"))
                    columnName = "CalConsumption";
                // GROUP BY UserId gives one row when the user has averages and none otherwise, and
                // HAVING also drops a row whose dates are all NULL. Without a row the fields keep
                // their previous values.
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
                // Weekly rows already store WeekStartDate as a date, so its minimum is used
                // directly as the reference.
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
                // Month is zero-padded with substr('00' || Month, -2, 2): a Month of 3 gives
                // '003', whose last two characters '03' form the first of that month together with
                // the Year.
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
            // A filterRadioGroup outside -1 to 3 leaves the SQL empty. The query then throws, the
            // error is logged, and the fields keep their values.
            String[] whereArgs = new String[] {String.valueOf(userId)};
            cursor = db.rawQuery(SQL_SELECT, whereArgs);
            if (cursor != null && cursor.getCount() > 0)
            {
                while(cursor.moveToNext())
                {
                    // The loop overwrites the fields on each row, and the grouping above allows
                    // one row at most. The limits are read with getInt, so a distance maximum of
                    // 5.6 is stored as 5.
                    referenceDate=cursor.getString(0);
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
     * Returns the stored averages of one period table for the user, newest first. Only periods
     * starting on or after the start of the year three years before the current one are kept. Each
     * row carries its offset from referenceDate in that period's unit. An exception before the
     * list is created returns null; otherwise the list may be empty.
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
                // Day offset is the difference of the two dates in Unix seconds divided by 86400
                // (24*60*60). A row two days after the reference gives 2, and one two days before
                // gives -2.
                datediff = "(strfTime('%s', date(MeasurementDate)) - strfTime('%s', '" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(referenceDate) + "'))/(24*60*60) Datediff";
                selects = new String[]{"date(MeasurementDate), " + datediff, "StepsWalked", "StepsRun", "NormalDuration", "IntensiveDuration", "NormalDistanceKm", "IntensiveDistanceKm", "NormalDistanceMiles", "IntensiveDistanceMiles", "CalConsumption"};
                filter = "UserId= ? AND MeasurementDate >= (SELECT date('now', 'start of year', '-3 year'))";
                orderBy = "MeasurementDate DESC";
            }

            if(filterRadioGroup==1)
            {
                tableName = "ASWeeklyAverages";
                // Week offset divides the seconds by 604800, seven days. Week starts a multiple of
                // seven days apart give whole numbers, and other differences are truncated by the
                // integer division.
                datediff = "(strfTime('%s',WeekStartDate) - strfTime('%s','" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(referenceDate) + "'))/(7*24*60*60) Datediff";
                selects = new String[]{"date(WeekStartDate) as Date, " + datediff, " StepsWalked", "StepsRun", "NormalDuration", "IntensiveDuration", "NormalDistanceKm", "IntensiveDistanceKm", "NormalDistanceMiles", "IntensiveDistanceMiles", "CalConsumption"};
                filter = "UserId= ? AND WeekStartDate >= (SELECT date('now', 'start of year', '-3 year'))";
                orderBy = "Date DESC";
            }

            if(filterRadioGroup==2)
            {
                tableName = "ASMonthlyAverages";
                // Month offset counts months on a year*12+month scale. A row for month 5 of year Y
                // against a reference in month 2 of year Y gives (12Y+5)-(12Y+2) = 3.
                datediff = "((Year * 12) + Month) - (strftime( '%Y', '" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(referenceDate) + "') * 12 + strftime('%m','" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(referenceDate) + "')) DateDiff";
                selects = new String[]{"date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date, " + datediff, " StepsWalked", "StepsRun", "NormalDuration", "IntensiveDuration", "NormalDistanceKm", "IntensiveDistanceKm", "NormalDistanceMiles", "IntensiveDistanceMiles", "CalConsumption"};
                filter = "UserId= ? AND date(Year || '-' || substr('00' || Month, -2, 2) || '-01') >= (SELECT date('now', 'start of year', '-3 year'))";
                orderBy = "Date DESC";
            }

            if(filterRadioGroup==3)
            {
                tableName = "ASYearlyAverages";
                // Year offset is the plain difference of the year numbers.
                datediff = "Year - strfTime('%Y','" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(referenceDate) + "') Datediff";
                selects = new String[]{"date(YEAR || '-01-01') as Date, " + datediff, " StepsWalked", "StepsRun", "NormalDuration", "IntensiveDuration", "NormalDistanceKm", "IntensiveDistanceKm", "NormalDistanceMiles", "IntensiveDistanceMiles", "CalConsumption"};
                filter = "UserId= ? AND date(YEAR || '-01-01') >= (SELECT date('now', 'start of year', '-3 year'))";
                orderBy = "Date DESC";
            }

            whereArgs = new String[]{String.valueOf(userId)};
            // filterRadioGroup selects the table name, the column list and the filter together.
            // Columns 0 and 1, the date and the offset, are read by position and the rest by name.
            cursor = db.query(tableName, selects, filter, whereArgs, null, null, orderBy);

            activitySensorAverages = new ArrayList<ActivitySensorAverage>();
            if (cursor != null && cursor.getCount() > 0)
            {
                while (cursor.moveToNext())
                {
                    ActivitySensorAverage activitySensorAverage = new ActivitySensorAverage();
                    activitySensorAverage.setDate(cursor.getString(0));
                    activitySensorAverage.setDiffFromStartDate(cursor.getInt(1));

                    if(filterRadioGroup==0 || filterRadioGroup==-1)
                    {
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



	/**
	 * Process AsMeasurement for sync.
	 *
	 * @param asMeasurementList The as measurement list.
	 */
	public void processASMeasurementsForSync(ArrayList<ASMeasurement> asMeasurementList) {

		// Merges summaries downloaded from the cloud into the local tables. Each download is
		// matched first by Source, then by user and date, and matched rows are compared on the
		// first 19 characters of GlobalTime. Results go into three lists: summaries to insert,
		// summaries to overwrite, and details of overwritten summaries. The lists are applied in
		// that order, and every touched summary is rebuilt from its live details. A null list does
		// nothing, and an exception ends the whole batch with the later steps skipped.
		if(asMeasurementList != null) {

			try {

				ArrayList<ASMeasurement> newAsMeasurementList = new ArrayList<>();
				ArrayList<ASMeasurement> updateAsMeasurementList = new ArrayList<>();

				//List of Measurements details for updating
				ArrayList<ASMeasurementDetail> measurementDetailList = new ArrayList<>();

				for(ASMeasurement downloadAsMeasurement : asMeasurementList) {

					Date measurementDate = null;
					Date existingMeasurementDate = null;

					//Checking existing asMeasurement by usrId and source of device.
					ASMeasurement existingAsMeasurement = this.checkASMeasurementAlreadyExistsByUserId(downloadAsMeasurement.getUserId(),downloadAsMeasurement.getSource(),0);
					if(existingAsMeasurement != null) {

						try {

							//Parse existing asMeasurement globaltime
							existingMeasurementDate = Constants.getDateStringToDateFormationParse(existingAsMeasurement.getGlobalTime().substring(0,19),com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),false);

							//Parse download asMeasurement globaltime
							measurementDate = Constants.getDateStringToDateFormationParse(downloadAsMeasurement.getGlobalTime().substring(0,19),com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),false);

						} catch (Exception e) {
							log.error(TAG+"processASMeasurementsForSync :- Error parsing existing/download date of asMeasurement"+e);
						}

						// If either timestamp failed to parse, its Date stays null and this
						// comparison throws. The outer catch then ends the batch.
						if (measurementDate.getTime() != existingMeasurementDate.getTime()) {
							//Takes all asmeasurement details for updation, if the global time of asMeasurement does't match with existing one.
							downloadAsMeasurement.setASMeasurementId(existingAsMeasurement.getASMeasurementId());
							updateAsMeasurementList.add(downloadAsMeasurement);

							for(ASMeasurementDetail downloadAsMeasurementDetail: downloadAsMeasurement.getASMeasurementDetails()){
								// The details take the local summary id, so they attach to the
								// existing row when they are inserted or updated below.
								downloadAsMeasurementDetail.setASMeasurementId(downloadAsMeasurement.getASMeasurementId());
								measurementDetailList.add(downloadAsMeasurementDetail);
							}
						}
					} else {

						//Checking existing asMeasurement by usrId and date.
						existingAsMeasurement = this.checkASMeasurementAlreadyExistsByUserId(downloadAsMeasurement.getUserId(), downloadAsMeasurement.getMeasurementDate());

						// No Source match: the same user may still have a summary for this date
						// that was created elsewhere. A strictly newer download retires it through
						// deleteASMeasurementAfterSync, without history.
						if (existingAsMeasurement != null) {

						try {

							//Parse existing asMeasurement globaltime
							existingMeasurementDate = Constants.getDateStringToDateFormationParse(existingAsMeasurement.getGlobalTime().substring(0,19),com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),false);

							//Parse download asMeasurement globaltime
							measurementDate = Constants.getDateStringToDateFormationParse(downloadAsMeasurement.getGlobalTime().substring(0, 19), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);

							} catch (Exception e) {
								log.error(TAG+"processASMeasurementsForSync :- Error parsing existing/download date of asMeasurement"+e);
							}
						}

						if(existingAsMeasurement != null){

							if(measurementDate.getTime() > existingMeasurementDate.getTime()){

								//Delete existing asmeasurement
								this.deleteASMeasurementAfterSync(existingAsMeasurement);
							}
						}

						// This repeats the soft-delete time test above, so a record is inserted only when no
						// local row exists or the download is strictly newer. When the times are
						// equal or the local row is newer, the download is dropped.
						if(existingAsMeasurement == null || (measurementDate.getTime() > existingMeasurementDate.getTime())) {
							newAsMeasurementList.add(downloadAsMeasurement);
						}
					}
				}

				// insertASMeasurementListForSync stamps the new local summary ids onto the details
				// of each inserted summary, and the detail pass below relies on that.
				if(newAsMeasurementList.size() > 0) {

					//Insert data synced from cloud.
					this.insertASMeasurementListForSync(newAsMeasurementList);
				}

				for(ASMeasurement assMeasurement : newAsMeasurementList){

					// The details are inserted with their server values. The summary totals are
					// then rebuilt from what was stored, because
					// insertASMeasurementDetailListForSync may skip entries whose local copy has
					// the same or a newer GlobalTime.
					if(assMeasurement.getASMeasurementDetails().size() > 0){

						//Insert the asmeasurement details.
						this.insertASMeasurementDetailListForSync(assMeasurement.getASMeasurementDetails());

						ASMeasurement newASMeasurement = new ASMeasurement();
						ArrayList<ASMeasurementDetail> measurementDetails = new ArrayList<>();

						//Get all measurement details by id.
						measurementDetails = this.getAllMeasurementDetailsByASMeasurementMasterId(assMeasurement.getASMeasurementDetails().get(0).getASMeasurementId());

						// The rebuild needs the downloaded Source to contain "ASM"; with false,
						// this recomputation writes no sync history.
						if (measurementDetails != null && measurementDetails.size() > 0) {

							//Get asmeasurement by details.
							newASMeasurement = Utilities.getASMeasurementsToInsert(measurementDetails, assMeasurement.getASMeasurementDetails().get(0).getMeasurementDate());
							newASMeasurement.setASMeasurementId(assMeasurement.getASMeasurementDetails().get(0).getASMeasurementId());
							newASMeasurement.setSource(measurementDetails.get(0).getASMeasurementSource());

							//Updating asMeasurement.
							this.updateASMeasurement(newASMeasurement, false);
						}
					}
				}

				// Overwrites local summaries matched by Source with the downloaded values,
				// including their IsDeleted flag.
				if(updateAsMeasurementList.size() > 0) {

					//Updating AsMeasurement data sync from the cloud
					this.updateASMeasurementListForSync(updateAsMeasurementList);
				}
				
				if(measurementDetailList.size() > 0) {

					ArrayList<ASMeasurementDetail> insertASMeasurementDetails = new ArrayList<>();

					ArrayList<ASMeasurementDetail> updateASMeasurementDetails = new ArrayList<>();

					for (ASMeasurementDetail measurementDetail : measurementDetailList) {

						// Details are matched by Source among all local rows, deleted ones
						// included. A match is overwritten only when the download's GlobalTime is
						// strictly newer, and equal or older downloads are ignored.
						ASMeasurementDetail existingAsMeasurementDetail = this.checkASMeasurementDetailAlreadyExistsByUserId(measurementDetail.getUserId(),measurementDetail.getSource());

						if (existingAsMeasurementDetail == null) {
							insertASMeasurementDetails.add(measurementDetail);
						} else {

							Date measurementDate = null;

							// Only the first 19 characters, date and time to the second, take part
							// in the comparison.
							String existingDate = existingAsMeasurementDetail.getGlobalTime();

							existingDate = existingDate.substring(0, 19);

							Date existingMeasurementDate = this.getUTCFormatedDate(existingDate);

							String downloadSyncDate = measurementDetail.getGlobalTime().substring(0, 19);

							measurementDate = this.getUTCFormatedDate(downloadSyncDate);

							if (measurementDate.getTime() > existingMeasurementDate.getTime()) {

								measurementDetail.setASMeasurementDetailId(existingAsMeasurementDetail.getASMeasurementDetailId());

								updateASMeasurementDetails.add(measurementDetail);
							}
						}

						//Insert new asmeasurementdetails
						this.insertASMeasurementDetailListForSync(insertASMeasurementDetails);

						//Update asmeasurementdetails
						this.updateASMeasurementDetailListForSync(updateASMeasurementDetails);

						insertASMeasurementDetails.clear();

						updateASMeasurementDetails.clear();
					}
				}

				// Overwritten summaries are rebuilt from their live details, or soft deleted
				// without history when none remain, for example after the server deleted the last
				// entry of that day.
				for(ASMeasurement asMeasurement : updateAsMeasurementList) {

					ASMeasurement oldAsMeasurement = new ASMeasurement();
					ArrayList<ASMeasurementDetail> measurementDetails = new ArrayList<>();

					//Get all details by id for updation
					measurementDetails = this.getAllMeasurementDetailsByASMeasurementMasterId(asMeasurement.getASMeasurementId());

					if(measurementDetails != null && measurementDetails.size() > 0) {

						oldAsMeasurement = Utilities.getASMeasurementsToInsert(measurementDetails, asMeasurement.getMeasurementDate());

						oldAsMeasurement.setASMeasurementId(asMeasurement.getASMeasurementId());

						oldAsMeasurement.setSource(measurementDetails.get(0).getASMeasurementSource());

						//Updating asmeasurements for the parent table if details exist for the parent table.
						this.updateASMeasurement(oldAsMeasurement,false);

					} else {

						//Deleting the asmeasuremenet if parent table exist without any details.
						this.deleteASMeasurementAfterSync(asMeasurement);
					}
				}
			} catch(Exception e) {
				log.error("processASMeasurementsForSync() - " + e);
			}
		}
	}

	/**
	 * Inserts downloaded summaries as they arrive, keeping their server dates, Source,
	 * UpdatedSource and IsDeleted, with no duplicate check and no sync history. Returns the id of
	 * the last insert, or 0 when an exception stopped the batch; earlier rows stay inserted.
	 */
	public int insertASMeasurementListForSync(ArrayList<ASMeasurement> asMeasurementList) {

		SQLiteDatabase writeDB = null;
		int insertId = 0;
		try {

			writeDB = DatabaseManager.getInstance().openDatabase();

			for(ASMeasurement asMeasurement : asMeasurementList) {

				ContentValues cv = new ContentValues();

				cv.put("UserId", asMeasurement.getUserId());
				cv.put("MeasurementDate", asMeasurement.getMeasurementDate());
				cv.put("DailyCalConsumption", asMeasurement.getDailyCalConsumption());
				cv.put("FatBurntGram", asMeasurement.getFatBurntGram());
				cv.put("FatBurntOunce", asMeasurement.getFatBurntOunce());
				cv.put("SmileLevel", asMeasurement.getSmileLevel());
				cv.put("TotalDuration", asMeasurement.getTotalDuration());
				cv.put("TotalNormalDuration", asMeasurement.getTotalNormalDuration());
				cv.put("TotalIntensiveDuration", asMeasurement.getTotalIntensiveDuration());
				cv.put("TotalSteps", asMeasurement.getTotalSteps());
				cv.put("TotalStepsWalked", asMeasurement.getTotalStepsWalked());
				cv.put("TotalStepsRun", asMeasurement.getTotalStepsRun());
				cv.put("TotalDistanceKm", asMeasurement.getTotalDistanceKm());
				cv.put("TotalNormalDistanceKm", asMeasurement.getTotalNormalDistanceKm());
				cv.put("TotalIntensiveDistanceKm", asMeasurement.getTotalIntensiveDistanceKm());
				cv.put("TotalDistanceMiles", asMeasurement.getTotalDistanceMiles());
				cv.put("TotalNormalDistanceMiles", asMeasurement.getTotalNormalDistanceMiles());
				cv.put("TotalIntensiveDistanceMiles", asMeasurement.getTotalIntensiveDistanceMiles());
				cv.put("StrideWalkCm", asMeasurement.getStrideWalkCm());
				cv.put("StrideRunCm", asMeasurement.getStrideRunCm());
				cv.put("DeviceId", asMeasurement.getDeviceId());

				// BMR and Goal fall back to the current user's activity settings when the
				// downloaded value is zero or negative, or when reading it throws.
				try {
					if (asMeasurement.getBMR() > 0) {
						cv.put("BMR", asMeasurement.getBMR());
					} else {
						cv.put("BMR", Constants.currentUserActivitySensorSettings.getBMR());
					}
				} catch (Exception e){
					cv.put("BMR", Constants.currentUserActivitySensorSettings.getBMR());
				}

				try {
					if (asMeasurement.getGoal() > 0) {
						cv.put("Goal", asMeasurement.getGoal());
					} else {
						cv.put("Goal", Constants.currentUserActivitySensorSettings.getGoalSteps());
					}
				} catch (Exception e){
					cv.put("Goal", Constants.currentUserActivitySensorSettings.getGoalSteps());
				}

				// GoalUnit is copied as sent; the settings value is used only when the getter
				// throws.
				try {
					cv.put("GoalUnit", asMeasurement.getGoalUnit());
				} catch (Exception e){
					cv.put("GoalUnit", Constants.currentUserActivitySensorSettings.getGoalUnit());
				}

				cv.put("CreatedDate", asMeasurement.getCreatedDate());
				cv.put("UpdatedDate", asMeasurement.getUpdatedDate());
				cv.put("DeletedDate", asMeasurement.getDeletedDate());
				// The server's soft-delete state is kept, so a summary that is already deleted on
				// the server arrives deleted here too.
				cv.put("IsDeleted", asMeasurement.isIsDeleted());

				cv.put("Revision", asMeasurement.getRevision());
				cv.put("GlobalTime", asMeasurement.getGlobalTime());
				cv.put("Source", asMeasurement.getSource());
				cv.put("UpdatedSource", asMeasurement.getUpdatedSource());

				// CalorieGoal comes from the current user's settings and not from the download.
				cv.put("CalorieGoal", Constants.currentUserActivitySensorSettings.getCalorieGoal());

				cv.put("IsPartiallyTransferData", asMeasurement.isIsPartiallyTransferData());

				insertId = (int) writeDB.insert("ASMeasurements", null, cv);

				// Each downloaded detail receives the new local id, replacing the server's parent
				// id before the details are inserted.
				if(insertId > 0) {

					for(ASMeasurementDetail asMeasurementDetail : asMeasurement.getASMeasurementDetails()) {
						asMeasurementDetail.setASMeasurementId(insertId);
					}
				}
			}

		} catch(Exception e) {
			log.error(TAG+":"+"insertASMeasurementListForSync"+e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}

		return insertId;
	}

	/**
	 * Inserts downloaded details and resolves clashes with live local details of the same user,
	 * date and time. A local detail with an older GlobalTime is soft deleted with history and
	 * replaced by the download. A local detail with the same or a newer time keeps its place, and
	 * the download is dropped. Returns the last inserted id, or 0.
	 */
	public int insertASMeasurementDetailListForSync(ArrayList<ASMeasurementDetail> asMeasurementDetailList) {

		SQLiteDatabase writeDB = null;
		int insertId = 0;
		ArrayList<ASMeasurementDetail> downloadDetailsList = new ArrayList<>();
		try {

			writeDB = DatabaseManager.getInstance().openDatabase();

			for(ASMeasurementDetail asMeasurementDetail : asMeasurementDetailList) {


				// The lookup returns the local detail's id, GlobalTime and Source, which is all
				// that deleteASMeasurementDetail needs when it is called without parent
				// recalculation.
				ASMeasurementDetail asMeasurementDetailOld = this.checkASMeasurementDetailAlreadyExistsByUserId(asMeasurementDetail.getUserId(),asMeasurementDetail.getMeasurementDate(), asMeasurementDetail.getMeasurementTime());

				Date measurementDate = null;
				Date existingMeasurementDate = null;

				if(asMeasurementDetailOld != null){

					// Only the first 19 characters are compared. getUTCFormatedDate returns null
					// when they do not parse, and the comparison below then throws into the catch,
					// ending the batch.
					String oldDate = asMeasurementDetailOld.getGlobalTime();
					oldDate = oldDate.substring(0,19);
					existingMeasurementDate = this.getUTCFormatedDate(oldDate);

					String syncDate = asMeasurementDetail.getGlobalTime().substring(0,19);
					measurementDate = this.getUTCFormatedDate(syncDate);
				}

				if(asMeasurementDetailOld != null && existingMeasurementDate.getTime() < measurementDate.getTime()){

					this.deleteASMeasurementDetail(asMeasurementDetailOld, false);

				}

				// The same strict test as the delete above, so a download is inserted exactly when
				// no local clash exists or the local copy was just retired.
				if(asMeasurementDetailOld == null || existingMeasurementDate.getTime() < measurementDate.getTime()) {
					downloadDetailsList.add(asMeasurementDetail);
				}
			}

			for(ASMeasurementDetail asMeasurementDetail : downloadDetailsList) {

				ContentValues cv = new ContentValues();

				cv.put("UserId", asMeasurementDetail.getUserId());
				cv.put("ASMeasurementID", asMeasurementDetail.getASMeasurementId());
				cv.put("MeasurementDate", asMeasurementDetail.getMeasurementDate());
				cv.put("MeasurementTime", asMeasurementDetail.getMeasurementTime());
				cv.put("NormalDuration", asMeasurementDetail.getNormalDuration());
				cv.put("IntensiveDuration", asMeasurementDetail.getIntensiveDuration());
				cv.put("StepWalked", asMeasurementDetail.getStepWalked());
				cv.put("StepRun", asMeasurementDetail.getStepRun());
				cv.put("Comment", asMeasurementDetail.getComment());
				cv.put("IncludeInGraph", asMeasurementDetail.isIncludeInGraph());
				cv.put("IsAddedManually", asMeasurementDetail.isIsAddedManually());
				cv.put("IsUpdatedManually", asMeasurementDetail.isIsUpdatedManually());
				cv.put("DeviceId", asMeasurementDetail.getDeviceId());
				cv.put("CreatedDate", asMeasurementDetail.getCreatedDate());
				cv.put("UpdatedDate", asMeasurementDetail.getUpdatedDate());
				cv.put("DeletedDate", asMeasurementDetail.getDeletedDate());
				// The server's IsDeleted value is written as it is, so a detail deleted remotely
				// is stored already deleted.
				cv.put("IsDeleted", asMeasurementDetail.isIsDeleted());

				cv.put("Revision", asMeasurementDetail.getRevision());
				cv.put("GlobalTime", asMeasurementDetail.getGlobalTime());
				cv.put("Source", asMeasurementDetail.getSource());
				cv.put("UpdatedSource", asMeasurementDetail.getUpdatedSource());

				insertId = (int) writeDB.insert("ASMeasurementDetails", null, cv);
			}

		} catch(Exception e) {
			log.error(TAG+":"+"insertASMeasurementDetailListForSync"+e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}

		return insertId;
	}

	/**
	 * Soft deletes one detail and queues its history. With isUpdate true, the parent summary is
	 * then rebuilt from its remaining live details, or soft deleted with history when none remain.
	 * With false the parent is left alone; insertASMeasurementDetailListForSync uses false and
	 * passes an object that holds only the id, GlobalTime and Source.
	 */
	public void deleteASMeasurementDetail(ASMeasurementDetail asMeasurementDetailObj, boolean isUpdate) {

		SQLiteDatabase writeDB = null;
		try {

			writeDB = DatabaseManager.getInstance().openDatabase();

			Date date = new Date();
			String dateCreated = Constants.getDateFormatting(date,com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
			String globalTimeDate = Constants.getDateFormatting(date,com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
			String source = asMeasurementDetailObj.getSource();
			// A Source without "ASD" makes substring throw, and nothing is deleted.
			asMeasurementDetailObj.setUpdatedSource(Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + source.substring(source.indexOf("ASD"), source.length()));

			ContentValues cv = new ContentValues();

			cv.put("IsDeleted", true);
			cv.put("DeletedDate", dateCreated);
			cv.put("GlobalTime", globalTimeDate);
			cv.put("UpdatedSource", asMeasurementDetailObj.getUpdatedSource());

			// updating row
			int row = writeDB.update("ASMeasurementDetails", cv, "ASMeasurementDetailID=" + asMeasurementDetailObj.getASMeasurementDetailId(), null);

			// History and parent handling run only when a row changed; the update has no IsDeleted
			// test, so an already deleted detail is stamped again.
			if(row > 0){

				//Insert ASMeasurement details History
				this.insertASMeasurementDetailHistory(asMeasurementDetailObj.getASMeasurementDetailId());

				if(isUpdate) {

					ArrayList<ASMeasurementDetail> measurementDetails;

					//Get all measurement details by id for updation.
					measurementDetails = this.getAllMeasurementDetailsByASMeasurementMasterId(asMeasurementDetailObj.getASMeasurementId());

					if (measurementDetails != null && measurementDetails.size() > 0) {

						//Get asmeasurement by details for updation
						ASMeasurement newASMeasurement = Utilities.getASMeasurementsToInsert(measurementDetails, measurementDetails.get(0).getMeasurementDate());
						newASMeasurement.setASMeasurementId(asMeasurementDetailObj.getASMeasurementId());
						newASMeasurement.setSource(measurementDetails.get(0).getASMeasurementSource());

						//Updating the asmeasurement table.
						this.updateASMeasurement(newASMeasurement);

					} else {

						//Deleting the asmeasurement if details data does't exist.
						ASMeasurement newASMeasurement = new ASMeasurement();
						// With no live detail left, the parent's Source comes from the detail's
						// ASMeasurementSource, which must contain "ASM" for the delete to proceed.
						newASMeasurement.setASMeasurementId(asMeasurementDetailObj.getASMeasurementId());
						newASMeasurement.setSource(asMeasurementDetailObj.getASMeasurementSource());
						this.deleteASMeasurement(newASMeasurement);
					}
				}
			}
		} catch(Exception e) {
			Log.e(TAG, "deleteASMeasurementDetail : " + e);
			log.error(TAG+":"+"deleteASMeasurementDetail"+e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

    /**
     * Two-argument variant of updateASMeasurement. It writes the same totals except
     * DailyCalConsumption and queues history only when isUpdateHistory is true. On success it
     * returns the summary's ASMeasurementID instead of a row count. 0 means the row was missing or
     * deleted, or the update failed.
     */
    public int updateASMeasurement(ASMeasurement objASMeasurement, boolean isUpdateHistory) {
        int nResultCount = 0;
        try {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            int asMeasurementId = 0;
            Date dtToday = new Date();
            String updatedDate = Constants.getDateFormatting(dtToday, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
            String globalTime = Constants.getDateFormatting(dtToday, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
            String source = objASMeasurement.getSource();
            // Same "ASM" rule as the one-argument variant: a Source without the marker throws here
            // and the method returns 0.
            source = source.substring(source.indexOf("ASM"), source.length());
            String updatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + source;
            objASMeasurement.setGlobalTime(globalTime);
            objASMeasurement.setUpdatedDate(updatedDate);
            objASMeasurement.setUpdatedSource(updatedSource);
            ContentValues values = new ContentValues();
            values.put("SmileLevel", objASMeasurement.getSmileLevel());
            values.put("TotalDuration", objASMeasurement.getTotalDuration());
            values.put("TotalNormalDuration", objASMeasurement.getTotalNormalDuration());
            values.put("TotalIntensiveDuration", objASMeasurement.getTotalIntensiveDuration());
            values.put("TotalSteps", objASMeasurement.getTotalSteps());
            values.put("TotalStepsWalked", objASMeasurement.getTotalStepsWalked());
            values.put("TotalStepsRun", objASMeasurement.getTotalStepsRun());
            values.put("TotalDistanceKm", objASMeasurement.getTotalDistanceKm());
            values.put("TotalNormalDistanceKm", objASMeasurement.getTotalNormalDistanceKm());
            values.put("TotalIntensiveDistanceKm", objASMeasurement.getTotalIntensiveDistanceKm());
            values.put("TotalDistanceMiles", objASMeasurement.getTotalDistanceMiles());
            values.put("TotalNormalDistanceMiles", objASMeasurement.getTotalNormalDistanceMiles());
            values.put("TotalIntensiveDistanceMiles", objASMeasurement.getTotalIntensiveDistanceMiles());
            values.put("StrideWalkCm", objASMeasurement.getStrideWalkCm());
            values.put("StrideRunCm", objASMeasurement.getStrideRunCm());
            values.put("UpdatedDate", objASMeasurement.getUpdatedDate());
            values.put("Revision", objASMeasurement.getRevision());
            values.put("GlobalTime", objASMeasurement.getGlobalTime());
            values.put("UpdatedSource", objASMeasurement.getUpdatedSource());
            nResultCount = database.update("ASMeasurements", values, "ASMeasurementID=? And ifNull(IsDeleted, 0) = 0", new String[]{String.valueOf(objASMeasurement.getASMeasurementId())});
            if (nResultCount > 0) {
                if (isUpdateHistory) {
                    insertASMeasurementHistory(objASMeasurement.getASMeasurementId());
                }
                // The row count is replaced by the summary id, so callers can tell success by a
                // positive result.
                asMeasurementId = objASMeasurement.getASMeasurementId();
                nResultCount = asMeasurementId;
            } else {
                nResultCount = 0;
            }
        } catch (Exception e) {
            Log.e(TAG, "updateASMeasurement : " + e);
            log.error(TAG + ":updateASMeasurement" + e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        return nResultCount;
    }

    /**
     * Returns a partial summary holding only the id, GlobalTime and Source of the user's live
     * summary for an exact MeasurementDate string. Without a match it returns null, unlike
     * selectASMeasurementByUserId, which returns an empty object.
     */
    public ASMeasurement checkASMeasurementAlreadyExistsByUserId(int userId, String sMeasurementDate) {
        ASMeasurement objASMeasurement = null;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            Cursor cursor = null;
            cursor = database.rawQuery(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "Select " +
                    "ASMeasurementID, GlobalTime, Source " +
                    " From ASMeasurements" +
                    " where UserId = %d And MeasurementDate = ? And ifNull(IsDeleted, 0) = 0 order by MeasurementDate desc", userId), new String[]{sMeasurementDate});

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                objASMeasurement = new ASMeasurement();
                objASMeasurement.setASMeasurementId(cursor.getInt(cursor.getColumnIndex("ASMeasurementID")));
                objASMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                objASMeasurement.setSource(cursor.getString(cursor.getColumnIndex("Source")));
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "checkASMeasurementAlreadyExistsByUserId : " + e);
            log.error(TAG + ":checkASMeasurementAlreadyExistsByUserId", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return objASMeasurement;
    }

    /**
     * Looks up a live summary by its Source and returns a partial object holding only the id and
     * GlobalTime; the Source is not set on it. Returns null when no live row has that Source.
     */
    public ASMeasurement checkASMeasurementAlreadyExistsByUserId(int userId, String sSource, int isDeleted) {
        ASMeasurement objASMeasurement = null;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            Cursor cursor = database.rawQuery(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "Select " +
                    "ASMeasurementID, GlobalTime " +
                    " From ASMeasurements" +
                    " where UserId = %d And Source = ? And ifNull(IsDeleted, 0) = 0 order by MeasurementDate desc", userId), new String[]{sSource});

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                objASMeasurement = new ASMeasurement();
                objASMeasurement.setASMeasurementId(cursor.getInt(cursor.getColumnIndex("ASMeasurementID")));
                objASMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "checkASMeasurementAlreadyExistsByUserId : " + e);
            log.error(TAG + ":checkASMeasurementAlreadyExistsByUserId", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return objASMeasurement;
    }

    /**
     * Looks up a detail by Source without an IsDeleted filter, so a soft-deleted local detail
     * still counts as existing and is then updated rather than inserted. Returns only the id and
     * GlobalTime, or null.
     */
    public ASMeasurementDetail checkASMeasurementDetailAlreadyExistsByUserId(int userId, String sSource) {
        ASMeasurementDetail objASMeasurementDetail = null;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            Cursor cursor = database.rawQuery(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "SELECT " +
                    "ASMeasurementDetailId, GlobalTime FROM ASMeasurementDetails" +
                    " where UserId = %d And Source = ?", userId), new String[]{sSource});

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                objASMeasurementDetail = new ASMeasurementDetail();
                objASMeasurementDetail.setASMeasurementDetailId(cursor.getInt(cursor.getColumnIndex("ASMeasurementDetailId")));
                objASMeasurementDetail.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "checkASMeasurementDetailAlreadyExistsByUserId : " + e);
            log.error(TAG + ":checkASMeasurementDetailAlreadyExistsByUserId", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return objASMeasurementDetail;
    }

    /**
     * Finds the live detail of the user at an exact date and time, or returns null. The returned
     * object carries the id, GlobalTime and Source.
     */
    public ASMeasurementDetail checkASMeasurementDetailAlreadyExistsByUserId(int userId, String sMeasurementDate, String sMeasurementTime) {
        ASMeasurementDetail objASMeasurementDetail = null;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            Cursor cursor = database.rawQuery(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "SELECT " +
                            "ASMeasurementDetailId, GlobalTime, Source FROM ASMeasurementDetails" +
                            " where UserId = %d And MeasurementDate = ? And MeasurementTime = ? And ifNull(IsDeleted, 0) = 0 order by MeasurementDate desc",
                    userId), new String[]{sMeasurementDate, sMeasurementTime});

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                objASMeasurementDetail = new ASMeasurementDetail();
                // The detail id is read from the ASMeasurementDetailId column.
                objASMeasurementDetail.setASMeasurementDetailId(cursor.getInt(cursor.getColumnIndex("ASMeasurementDetailId")));
                objASMeasurementDetail.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                objASMeasurementDetail.setSource(cursor.getString(cursor.getColumnIndex("Source")));
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "checkASMeasurementDetailAlreadyExistsByUserId : " + e);
            log.error(TAG + ":checkASMeasurementDetailAlreadyExistsByUserId", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return objASMeasurementDetail;
    }

    /**
     * Points every live detail of the user with an exact MeasurementDate string at the given
     * summary. Summary totals are not rebuilt here. Failures are logged and otherwise ignored.
     */
    public void updateASMeasurementDetailId(int iActiveitySensorMeasurementId, int iUserId, String sMeasurementDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            ContentValues activityMeasurementDetailValues = new ContentValues();
            activityMeasurementDetailValues.put("ASMeasurementID", iActiveitySensorMeasurementId);

            // update the ASMeasurementDetails rows of the same user and date.
            database.update("ASMeasurementDetails", activityMeasurementDetailValues, "UserId=? AND MeasurementDate = ?  And ifNull(IsDeleted, 0) = 0",
                    new String[]{String.valueOf(iUserId), sMeasurementDate});

        } catch (Exception e) {
            Log.e(TAG, "updateASMeasurementDetailId : " + e);
            log.error(TAG + ":updateASMeasurementDetailId", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Parses a GlobalTime prefix with the DF_YMDTHMSS_DASH pattern. It returns null instead of
     * throwing when the text does not parse, so callers check for null before calling getTime.
     */
    public Date getUTCFormatedDate(String utcFormatedDate) {
        Date dt = null;
        try {
            dt = Constants.getDateStringToDateFormationParse(utcFormatedDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
        } catch (Exception e) {
            Log.e(TAG, "getUTCFormatedDate : " + e);
            log.error(TAG + ":getUTCFormatedDate" + e);
        }
        return dt;
    }

    /**
     * Overwrites local summaries matched by Source with downloaded values, including
     * MeasurementDate, IsDeleted and the server's UpdatedDate and GlobalTime, without history.
     * Returns the row count of the last update only. A Source with no local row changes nothing.
     */
    public int updateASMeasurementListForSync(ArrayList<ASMeasurement> listASMeasurement) {
        int nResultCount = 0;
        try {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            for (ASMeasurement measurement : listASMeasurement){
                ContentValues objContentValues = new ContentValues();
                objContentValues.put("MeasurementDate", measurement.getMeasurementDate());
                objContentValues.put("SmileLevel", measurement.getSmileLevel());
                objContentValues.put("TotalDuration", measurement.getTotalDuration());
                objContentValues.put("TotalNormalDuration", measurement.getTotalNormalDuration());
                objContentValues.put("TotalIntensiveDuration", measurement.getTotalIntensiveDuration());
                objContentValues.put("TotalSteps", measurement.getTotalSteps());
                objContentValues.put("TotalStepsWalked", measurement.getTotalStepsWalked());
                objContentValues.put("TotalStepsRun", measurement.getTotalStepsRun());
                objContentValues.put("TotalDistanceKm", measurement.getTotalDistanceKm());
                objContentValues.put("TotalNormalDistanceKm", measurement.getTotalNormalDistanceKm());
                objContentValues.put("TotalIntensiveDistanceKm", measurement.getTotalIntensiveDistanceKm());
                objContentValues.put("TotalDistanceMiles", measurement.getTotalDistanceMiles());
                objContentValues.put("TotalNormalDistanceMiles", measurement.getTotalNormalDistanceMiles());
                objContentValues.put("TotalIntensiveDistanceMiles", measurement.getTotalIntensiveDistanceMiles());
                objContentValues.put("StrideWalkCm", measurement.getStrideWalkCm());
                objContentValues.put("StrideRunCm", measurement.getStrideRunCm());
                objContentValues.put("DeviceId", measurement.getDeviceId());
                objContentValues.put("FatBurntOunce", measurement.getFatBurntOunce());
                objContentValues.put("FatBurntGram", measurement.getFatBurntGram());
                objContentValues.put("DailyCalConsumption", measurement.getDailyCalConsumption());
                objContentValues.put("UpdatedDate", measurement.getUpdatedDate());
                objContentValues.put("DeletedDate", measurement.getDeletedDate());
                objContentValues.put("Revision", measurement.getRevision());
                objContentValues.put("IsDeleted", measurement.isIsDeleted());
                objContentValues.put("GlobalTime", measurement.getGlobalTime());
                objContentValues.put("UpdatedSource", measurement.getUpdatedSource());

                // The match is on Source alone, so a summary with that Source is overwritten
                // whether or not it is deleted.
                nResultCount = database.update("ASMeasurements", objContentValues, "Source=?",
                  new String[]{String.valueOf(measurement.getSource())});
            }
        } catch (Exception e) {
            Log.e(TAG, "updateASMeasurementDetailId : " + e);
            log.error(TAG + ":updateASMeasurementDetailId", e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return nResultCount;
    }

    /**
     * Detail counterpart of updateASMeasurementListForSync. It overwrites rows by Source,
     * including ASMeasurementID and IsDeleted, and returns the row count of the last update.
     */
    public int updateASMeasurementDetailListForSync(ArrayList<ASMeasurementDetail> listObjASMDetail) {
        int nResultCount = 0;
        try {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            ContentValues objContentValues = null;
            ASMeasurementDetail objASmd = null;
            for (ASMeasurementDetail measurementDetail : listObjASMDetail) {
                objContentValues = new ContentValues();
                objASmd = measurementDetail;

                objContentValues.put("ASMeasurementID", objASmd.getASMeasurementId());
                objContentValues.put("MeasurementDate", objASmd.getMeasurementDate());
                objContentValues.put("MeasurementTime", objASmd.getMeasurementTime());
                objContentValues.put("NormalDuration", objASmd.getNormalDuration());
                objContentValues.put("IntensiveDuration", objASmd.getIntensiveDuration());
                objContentValues.put("StepWalked", objASmd.getStepWalked());
                objContentValues.put("StepRun", objASmd.getStepRun());
                objContentValues.put("Comment", objASmd.getComment());
                objContentValues.put("IncludeInGraph", objASmd.isIncludeInGraph());
                objContentValues.put("IsAddedManually", objASmd.isIsAddedManually());
                objContentValues.put("IsUpdatedManually", objASmd.isIsUpdatedManually());
                objContentValues.put("DeviceId", objASmd.getDeviceId());
                objContentValues.put("UpdatedDate", objASmd.getUpdatedDate());
                objContentValues.put("DeletedDate", objASmd.getDeletedDate());
                objContentValues.put("Revision", objASmd.getRevision());
                objContentValues.put("IsDeleted", objASmd.isIsDeleted());
                objContentValues.put("GlobalTime", objASmd.getGlobalTime());
                objContentValues.put("UpdatedSource", objASmd.getUpdatedSource());
                nResultCount = database.update("ASMeasurementDetails", objContentValues, "Source=?",
                        new String[]{objASmd.getSource()});
            }

        } catch (Exception e) {
            Log.e(TAG, "updateASMeasurementDetailListForSync : " + e);
            log.error(TAG + ":updateASMeasurementDetailListForSync", e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return nResultCount;
    }

    /**
     * Returns the user's live summaries flagged IsPartiallyTransferData and dated from the start
     * of yesterday onward, newest first. The list is empty when there are none or the query fails.
     */
    @SuppressLint("Range")
    public ArrayList<ASMeasurement> SelectPartiallyTransferASMeasurementsByUserId(int userId) {
        ArrayList<ASMeasurement> arrayListASMeasurement = new ArrayList<>();
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            // Start of yesterday
            Calendar tempCal = Calendar.getInstance();
            // Setting DATE to today minus one relies on Calendar leniency: on the first of a
            // month, day 0 rolls back to the last day of the previous month. Seconds are not
            // cleared, but date() in the query drops the time anyway.
            tempCal.set(Calendar.HOUR_OF_DAY, 0);
            tempCal.set(Calendar.MINUTE, 0);
            tempCal.set(Calendar.MILLISECOND, 0);
            tempCal.set(Calendar.DATE, tempCal.get(Calendar.DATE) - 1);

            Cursor cursor;
            cursor = db.rawQuery("Select * From ASMeasurements" +
                    " where UserId =" + userId + " And ifNull(IsDeleted, 0) = 0 And date(MeasurementDate) >= date('" +
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(tempCal.getTime()) + "') and ifNull(IsPartiallyTransferData" +
                    ", 0) = 1 "+ " order by MeasurementDate desc", null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {

                        ASMeasurement asMeasurement = new ASMeasurement();
                        asMeasurement.setASMeasurementId(cursor.getInt(cursor.getColumnIndex("ASMeasurementID")));
                        asMeasurement.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                        asMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));
                        asMeasurement.setDailyCalConsumption(cursor.getInt(cursor.getColumnIndex("DailyCalConsumption")));
                        asMeasurement.setFatBurntGram(cursor.getInt(cursor.getColumnIndex("FatBurntGram")));
                        asMeasurement.setFatBurntOunce(cursor.getInt(cursor.getColumnIndex("FatBurntOunce")));
                        asMeasurement.setSmileLevel(cursor.getInt(cursor.getColumnIndex("SmileLevel")));

                        asMeasurement.setTotalDuration(cursor.getInt(cursor.getColumnIndex("TotalDuration")));
                        asMeasurement.setTotalNormalDuration(cursor.getInt(cursor.getColumnIndex("TotalNormalDuration")));
                        asMeasurement.setTotalIntensiveDuration(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDuration")));

                        asMeasurement.setTotalSteps(cursor.getInt(cursor.getColumnIndex("TotalSteps")));
                        asMeasurement.setTotalStepsWalked(cursor.getInt(cursor.getColumnIndex("TotalStepsWalked")));
                        asMeasurement.setTotalStepsRun(cursor.getInt(cursor.getColumnIndex("TotalStepsRun")));

                        asMeasurement.setTotalDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalDistanceKm")));
                        asMeasurement.setTotalNormalDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceKm")));
                        asMeasurement.setTotalIntensiveDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceKm")));

                        asMeasurement.setTotalDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalDistanceMiles")));
                        asMeasurement.setTotalNormalDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceMiles")));
                        asMeasurement.setTotalIntensiveDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceMiles")));

                        asMeasurement.setStrideWalkCm(cursor.getInt(cursor.getColumnIndex("StrideWalkCm")));
                        asMeasurement.setStrideRunCm(cursor.getInt(cursor.getColumnIndex("StrideRunCm")));
                        asMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));

                        asMeasurement.setBMR(cursor.getInt(cursor.getColumnIndex("BMR")));
                        asMeasurement.setGoal(cursor.getInt(cursor.getColumnIndex("Goal")));
                        asMeasurement.setGoalUnit(cursor.getInt(cursor.getColumnIndex("GoalUnit")));
                        asMeasurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));

                        asMeasurement.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex("IsPartiallyTransferData")) == 1);

                        if (cursor.getString(cursor.getColumnIndex("CreatedDate")) != null) {
                            asMeasurement.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
                        }

                        if (cursor.getString(cursor.getColumnIndex("UpdatedDate")) != null) {
                            asMeasurement.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
                        }

                        asMeasurement.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));

                        if (cursor.getString(cursor.getColumnIndex("DeletedDate")) != null) {
                            asMeasurement.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
                        }

                        asMeasurement.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1);

                        if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null) {
                            asMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                        }

                        asMeasurement.setSource(cursor.getString(cursor.getColumnIndex("Source")));

                        if (cursor.getString(cursor.getColumnIndex("UpdatedSource")) != null) {
                            asMeasurement.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
                        }

                        arrayListASMeasurement.add(asMeasurement);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "SelectPartiallyTransferASMeasurementsByUserId : " + e);
            log.error(TAG + ":SelectPartiallyTransferASMeasurementsByUserId", e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return arrayListASMeasurement;
    }

    /**
     * Same selection without the date limit: every live summary of the user that is still flagged
     * IsPartiallyTransferData.
     */
    public ArrayList<ASMeasurement> SelectPartiallyTransferASMeasurementsByUserIdForAW85(int userId) {
        ArrayList<ASMeasurement> arrayListASMeasurement = new ArrayList<>();
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cursor;
            cursor = db.rawQuery("Select * From ASMeasurements" +
                    " where UserId =" + userId + " And ifNull(IsDeleted, 0) = 0 and ifNull(IsPartiallyTransferData" +
                    ", 0) = 1 "+ " order by MeasurementDate desc", null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {

                        ASMeasurement asMeasurement = new ASMeasurement();
                        asMeasurement.setASMeasurementId(cursor.getInt(cursor.getColumnIndex("ASMeasurementID")));
                        asMeasurement.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                        asMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));
                        asMeasurement.setDailyCalConsumption(cursor.getInt(cursor.getColumnIndex("DailyCalConsumption")));
                        asMeasurement.setFatBurntGram(cursor.getInt(cursor.getColumnIndex("FatBurntGram")));
                        asMeasurement.setFatBurntOunce(cursor.getInt(cursor.getColumnIndex("FatBurntOunce")));
                        asMeasurement.setSmileLevel(cursor.getInt(cursor.getColumnIndex("SmileLevel")));

                        asMeasurement.setTotalDuration(cursor.getInt(cursor.getColumnIndex("TotalDuration")));
                        asMeasurement.setTotalNormalDuration(cursor.getInt(cursor.getColumnIndex("TotalNormalDuration")));
                        asMeasurement.setTotalIntensiveDuration(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDuration")));

                        asMeasurement.setTotalSteps(cursor.getInt(cursor.getColumnIndex("TotalSteps")));
                        asMeasurement.setTotalStepsWalked(cursor.getInt(cursor.getColumnIndex("TotalStepsWalked")));
                        asMeasurement.setTotalStepsRun(cursor.getInt(cursor.getColumnIndex("TotalStepsRun")));

                        asMeasurement.setTotalDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalDistanceKm")));
                        asMeasurement.setTotalNormalDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceKm")));
                        asMeasurement.setTotalIntensiveDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceKm")));

                        asMeasurement.setTotalDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalDistanceMiles")));
                        asMeasurement.setTotalNormalDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceMiles")));
                        asMeasurement.setTotalIntensiveDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceMiles")));

                        asMeasurement.setStrideWalkCm(cursor.getInt(cursor.getColumnIndex("StrideWalkCm")));
                        asMeasurement.setStrideRunCm(cursor.getInt(cursor.getColumnIndex("StrideRunCm")));
                        asMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));

                        asMeasurement.setBMR(cursor.getInt(cursor.getColumnIndex("BMR")));
                        asMeasurement.setGoal(cursor.getInt(cursor.getColumnIndex("Goal")));
                        asMeasurement.setGoalUnit(cursor.getInt(cursor.getColumnIndex("GoalUnit")));
                        asMeasurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));

                        asMeasurement.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex("IsPartiallyTransferData")) == 1);

                        if (cursor.getString(cursor.getColumnIndex("CreatedDate")) != null) {
                            asMeasurement.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
                        }

                        if (cursor.getString(cursor.getColumnIndex("UpdatedDate")) != null) {
                            asMeasurement.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
                        }

                        asMeasurement.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));

                        if (cursor.getString(cursor.getColumnIndex("DeletedDate")) != null) {
                            asMeasurement.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
                        }

                        asMeasurement.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1);

                        if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null) {
                            asMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                        }

                        asMeasurement.setSource(cursor.getString(cursor.getColumnIndex("Source")));

                        if (cursor.getString(cursor.getColumnIndex("UpdatedSource")) != null) {
                            asMeasurement.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
                        }

                        arrayListASMeasurement.add(asMeasurement);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "SelectPartiallyTransferASMeasurementsByUserId : " + e);
            log.error(TAG + ":SelectPartiallyTransferASMeasurementsByUserId", e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return arrayListASMeasurement;
    }


    /**
     * Returns the Goal, GoalUnit and CalorieGoal of the summary whose date is latest among those
     * with a live, graph-included detail. Without such a row the object comes back holding its
     * defaults. It is null only when the query itself throws.
     */
    @SuppressLint("Range")
    public ASMeasurement selectLatestASMeasurementsByUserId(int userId) {
        ASMeasurement asMeasurement = null;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cursor;

            cursor = db.rawQuery("Select ASD.UserId, ASM.Goal, ASM.GoalUnit" +
                    ", ASM.CalorieGoal  From ASMeasurementDetails ASD, ASMeasurements ASM " +
                    "where ASD.ASMeasurementID = ASM.ASMeasurementID And ASD.UserId" +
                    " = ? And ifNull(ASD.IsDeleted, 0) = 0 And ifNull(ASM.IsDeleted, 0) = 0 " +
                    " And ifNull(ASD.IncludeInGraph,0) = 1 Order By ASM.MeasurementDate desc limit 1",
                    new String[]{String.valueOf(userId)});

            asMeasurement = new ASMeasurement();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // Positions 1 to 3 follow the SELECT list after ASD.UserId at position 0;
                        // the LIMIT 1 makes the loop run once at most.
                        asMeasurement.setGoal(cursor.getInt(1));
                        asMeasurement.setGoalUnit(cursor.getInt(2));
                        asMeasurement.setCalorieGoal(cursor.getInt(3));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "selectLatestASMeasurementsByUserId()" + e);
            log.error(TAG, "selectLatestASMeasurementsByUserId()", e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        return asMeasurement;
    }

    /**
     * Works out how many days of data to request, starting from the latest live summary with a
     * positive DeviceId. The day count between that summary's date and today's midnight comes from
     * GraphUtilities.getDaysBetweenTwoDates and is raised by one unless it equals 1: 4 becomes 5,
     * 0 becomes 1, and 1 stays 1. Without any summary, the caller's dayCount comes back unchanged.
     */
    public int selectLastASMeasurementsFordataTransferByUserId(int userId, int dayCount) {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor c = null;
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // Midnight of today is the fixed end point of the day count; seconds are cleared but
            // milliseconds are not.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            Date firstDate = cal.getTime();

            c = db.rawQuery(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "Select * From ASMeasurements where UserId = %d " +
                    "AND ifNull(IsDeleted, 0) = 0  AND DeviceId > 0 order by MeasurementDate desc", userId), null);

            if (c != null) {
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        ASMeasurement asMeasurement = new ASMeasurement();
                        asMeasurement.setMeasurementDate(c.getString(c.getColumnIndex("MeasurementDate")));
                        dayCount = GraphUtilities.getDaysBetweenTwoDates(Constants.getDateStringToDateFormationParse(asMeasurement.getMeasurementDate(),
                                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false), firstDate);
                        if (dayCount != 1) {
                            dayCount = dayCount + 1;
                        }
                    }
                }
            }
            c.close();
        } catch (Exception e) {
            Log.e(TAG, "selectLastASMeasurementsFordataTransferByUserId : " + e);
            log.error(TAG + ":selectLastASMeasurementsFordataTransferByUserId", e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return dayCount;
    }

    /**
     * Same computation restricted to summaries whose DeviceId equals the Enumeration.Device AS80
     * or AS81 value.
     */
    public int selectLastASMeasurementsFordataTransferByUserId_New(int userId, int dayCount) {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor c = null;
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            Date firstDate = cal.getTime();

            c = db.rawQuery(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "Select * From ASMeasurements where UserId = %d " +
                    "AND ifNull(IsDeleted, 0) = 0 AND (DeviceId = %d OR DeviceId = %d) order by " +
                    "MeasurementDate desc", userId, Enumeration.Device.AS80.getValue(), Enumeration.Device.AS81.getValue()), null);

            if (c != null) {
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        ASMeasurement asMeasurement = new ASMeasurement();
                        asMeasurement.setMeasurementDate(c.getString(c.getColumnIndex("MeasurementDate")));
                        dayCount = GraphUtilities.getDaysBetweenTwoDates(Constants.getDateStringToDateFormationParse(asMeasurement.getMeasurementDate(),
                                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false), firstDate);
                        if (dayCount != 1) {
                            dayCount = dayCount + 1;
                        }
                    }
                }
            }
            c.close();
        } catch (Exception e) {
            Log.e(TAG, "selectLastASMeasurementsFordataTransferByUserId : " + e);
            log.error(TAG + ":selectLastASMeasurementsFordataTransferByUserId", e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return dayCount;
    }

    /**
     * Same computation restricted to summaries with DeviceId 5.
     */
    public int selectHCLastASMeasurementsFordataTransferByUserId(int userId, int dayCount) {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor c = null;
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            Date firstDate = cal.getTime();

            c = db.rawQuery(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "Select * From ASMeasurements where UserId = %d " +
                    "AND ifNull(IsDeleted, 0) = 0  AND DeviceId = 5 order by MeasurementDate desc", userId), null);

            if (c != null) {
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        ASMeasurement asMeasurement = new ASMeasurement();
                        asMeasurement.setMeasurementDate(c.getString(c.getColumnIndex("MeasurementDate")));
                        dayCount = GraphUtilities.getDaysBetweenTwoDates(Constants.getDateStringToDateFormationParse(asMeasurement.getMeasurementDate(),
                                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false), firstDate);
                        if (dayCount != 1) {
                            dayCount = dayCount + 1;
                        }
                    }
                }
            }
            c.close();
        } catch (Exception e) {
            Log.e(TAG, "selectHCLastASMeasurementsFordataTransferByUserId : " + e);
            log.error(TAG + ":selectHCLastASMeasurementsFordataTransferByUserId", e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return dayCount;
    }

    public ArrayList<ASMeasurement> getActivityMeasurmentListByMeasurementDate(int userId, int days) {
        // Delegates with an empty date, which removes the upper date bound, and uses the day count
        // as the row limit.
        return getActivityMeasurmentListByMeasurementDate(userId, "", days);
    }
  // get ActivitySensorMeasurement data list by measurementDateTime
  public ArrayList<ASMeasurement> getActivityMeasurmentListByMeasurementDate(int asMeasurementID, String measurementDate, int setLimit)
  {
    // Returns up to setLimit live summaries of Constants.USER_ID, newest first, excluding the one
    // with asMeasurementID and, when a date is given, those dated after it. MeasurementTimeStamp
    // is filled with the stored date parsed into milliseconds.
    SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
    ArrayList<ASMeasurement> asmeasurementArr = new ArrayList<ASMeasurement>();
    try {
      String tableName = "ASMeasurements";
      String[] columns = {"ASMeasurementID", "UserId", "MeasurementDate", "DailyCalConsumption", "FatBurntGram", "FatBurntOunce", "SmileLevel", "TotalDuration", "TotalNormalDuration", "TotalIntensiveDuration", "TotalSteps", "TotalStepsWalked",
          "TotalStepsRun", "TotalDistanceKm", "TotalNormalDistanceKm", "TotalIntensiveDistanceKm", "TotalDistanceMiles", "TotalNormalDistanceMiles", "TotalIntensiveDistanceMiles", "StrideWalkCm", "StrideRunCm", "DeviceId", "BMR",
          "Goal", "GoalUnit", "CreatedDate", "UpdatedDate", "Revision", "DeletedDate", "IsDeleted", "GlobalTime", "Source", "UpdatedSource", "CalorieGoal", "IsPartiallyTransferData"};

      String filter = "";
      String[] filterArgs = null;
      // With a date, only rows up to and including it are kept, compared as strings.
      if (measurementDate != null && !TextUtils.isEmpty(measurementDate)) {
        filter = "UserId = " + Constants.USER_ID + " AND ASMeasurementID != " + asMeasurementID + " AND ifnull(IsDeleted,0) = 0 AND" + " MeasurementDate <= ?";
        filterArgs = new String[] { measurementDate };
      } else {
        filter = "UserId = " + Constants.USER_ID + " AND ASMeasurementID != " + asMeasurementID + " AND ifnull(IsDeleted,0) = 0";
      }
      // The limit is passed as text; a limit of 0 returns no rows.
      Cursor cursor = database.query(tableName, columns, filter, filterArgs, null, null, "MeasurementDate DESC", String.valueOf(setLimit));

      if (cursor != null && cursor.getCount() > 0) {
        while (cursor.moveToNext()) {
          ASMeasurement ASMeasurementsDO = new ASMeasurement();
          ASMeasurementsDO.setASMeasurementId(cursor.getInt(cursor.getColumnIndex(columns[0])));
          ASMeasurementsDO.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
          ASMeasurementsDO.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[2])));
          ASMeasurementsDO.setMeasurementTimeStamp(Constants.getDateStringToDateFormationParse(cursor.getString(cursor.getColumnIndex(columns[2])), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false).getTime());
          ASMeasurementsDO.setDailyCalConsumption(cursor.getDouble(cursor.getColumnIndex(columns[3])));
          ASMeasurementsDO.setFatBurntGram(cursor.getInt(cursor.getColumnIndex(columns[4])));
          ASMeasurementsDO.setFatBurntOunce(cursor.getInt(cursor.getColumnIndex(columns[5])));
          ASMeasurementsDO.setSmileLevel(cursor.getInt(cursor.getColumnIndex(columns[6])));
          ASMeasurementsDO.setTotalDuration(cursor.getInt(cursor.getColumnIndex(columns[7])));
          ASMeasurementsDO.setTotalNormalDuration(cursor.getInt(cursor.getColumnIndex(columns[8])));
          ASMeasurementsDO.setTotalIntensiveDuration(cursor.getInt(cursor.getColumnIndex(columns[9])));
          ASMeasurementsDO.setTotalSteps(cursor.getInt(cursor.getColumnIndex(columns[10])));
          ASMeasurementsDO.setTotalStepsWalked(cursor.getInt(cursor.getColumnIndex(columns[11])));
          ASMeasurementsDO.setTotalStepsRun(cursor.getInt(cursor.getColumnIndex(columns[12])));
          ASMeasurementsDO.setTotalDistanceKm(cursor.getDouble(cursor.getColumnIndex(columns[13])));
          ASMeasurementsDO.setTotalNormalDistanceKm(cursor.getInt(cursor.getColumnIndex(columns[14])));
          ASMeasurementsDO.setTotalIntensiveDistanceKm(cursor.getInt(cursor.getColumnIndex(columns[15])));
          ASMeasurementsDO.setTotalDistanceMiles(cursor.getDouble(cursor.getColumnIndex(columns[16])));
          ASMeasurementsDO.setTotalNormalDistanceMiles(cursor.getInt(cursor.getColumnIndex(columns[17])));
          ASMeasurementsDO.setTotalIntensiveDistanceMiles(cursor.getInt(cursor.getColumnIndex(columns[18])));
          ASMeasurementsDO.setStrideWalkCm(cursor.getInt(cursor.getColumnIndex(columns[19])));
          ASMeasurementsDO.setStrideRunCm(cursor.getInt(cursor.getColumnIndex(columns[20])));
          ASMeasurementsDO.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[21])));
          ASMeasurementsDO.setBMR(cursor.getInt(cursor.getColumnIndex(columns[22])));
          ASMeasurementsDO.setGoal(cursor.getInt(cursor.getColumnIndex(columns[23])));
          ASMeasurementsDO.setGoalUnit(cursor.getInt(cursor.getColumnIndex(columns[24])));
          if (cursor.getString(cursor.getColumnIndex(columns[25])) != null) ASMeasurementsDO.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[25])));
          if (cursor.getString(cursor.getColumnIndex(columns[26])) != null) ASMeasurementsDO.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[26])));
          ASMeasurementsDO.setRevision(cursor.getInt(cursor.getColumnIndex(columns[27])));
          if (cursor.getString(cursor.getColumnIndex(columns[28])) != null) ASMeasurementsDO.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[28])));
          ASMeasurementsDO.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[29])) == 1 ? true : false);
          if (cursor.getString(cursor.getColumnIndex(columns[30])) != null) ASMeasurementsDO.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[30])));
          ASMeasurementsDO.setSource(cursor.getString(cursor.getColumnIndex(columns[31])));
          if (cursor.getString(cursor.getColumnIndex(columns[32])) != null) ASMeasurementsDO.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columns[32])));
          ASMeasurementsDO.setCalorieGoal(cursor.getInt(cursor.getColumnIndex(columns[33])));
          ASMeasurementsDO.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex(columns[34])) == 1 ? true : false);
          asmeasurementArr.add(ASMeasurementsDO);
        }
      }
      cursor.close();
    } catch (Exception e) {
      Log.e(TAG, "getActivityMeasurmentListByMeasurementDate()", e);
      log.error("getActivityMeasurmentListByMeasurementDate() - ", e);
    } finally {
      if (database != null && database.isOpen()) {
        DatabaseManager.getInstance().closeDatabase();
      }
    }
    return asmeasurementArr;
  }
  // get measurement list count
  public int getMeasurementsCount() {
    // Counts the live summaries of Constants.USER_ID; returns 0 on failure.
    SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
    int count = 0;
    try {
      String query = "SELECT COUNT(*) as count FROM ASMeasurements WHERE UserId = ? AND ifnull(IsDeleted,0) = 0";
      String args[] = new String[] { String.valueOf(Constants.USER_ID) };
      Cursor cursor = database.rawQuery(query, args);

      if (cursor != null && cursor.getCount() > 0) {
        if (cursor.moveToFirst()) {
          count = cursor.getInt(cursor.getColumnIndex("count"));
        }
      }
      if (cursor != null) {
        cursor.close();
      }
    } catch (Exception e) {
      Log.e(TAG, "getMeasurementsCount()", e);
      log.error("getMeasurementsCount() - ", e);
    } finally {
      if (database != null && database.isOpen()) {
        DatabaseManager.getInstance().closeDatabase();
      }
    }
    return count;
  }
  // get last measurement
  public String getLastActivityMeasurementTimestamp() {
    // Returns the newest MeasurementDate string of Constants.USER_ID, or the empty string when
    // there is none. The filter is IsDeleted = 0 without ifnull, so rows whose flag is NULL are
    // not considered.
    String measurementTimestamp = "";
    final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
    try {
      final String TABLE_NAME = "ASMeasurements";
      final String[] COLUMNS = { "MeasurementDate" };
      final String SELECTION = "UserId= ? AND IsDeleted = 0";
      final String[] SELECTION_ARGS = { String.valueOf(Constants.USER_ID) };
      final String ORDER_BY = "MeasurementDate DESC";
      final String LIMIT = "1";
      final String GROUP_BY = null;
      Cursor cursor = database.query(TABLE_NAME, COLUMNS, SELECTION, SELECTION_ARGS, GROUP_BY, null, ORDER_BY, LIMIT);
      if (cursor != null && cursor.getCount() > 0) {
        if (cursor.moveToFirst()) {
          measurementTimestamp = cursor.getString(cursor.getColumnIndex(COLUMNS[0]));
        }
      }
      if (cursor != null) {
        cursor.close();
      }
    } catch (Exception e) {
      Log.e(TAG, "getLastActivityMeasurementTimestamp()", e);
      log.error("getLastActivityMeasurementTimestamp() - ", e);
    } finally {
      if (database != null && database.isOpen()) {
        DatabaseManager.getInstance().closeDatabase();
      }
    }
    return measurementTimestamp;
  }
  // get graph header dates
  public ArrayList<GraphData> getActivityGraphHeaderRanges(int UserId, String Tag) {
    // Builds period headers for the chart from the user's detail rows dated from the start of the
    // year ten years before the current one. Tag chooses the period: "Day", "Week" with
    // Sunday-based bounds, "MONTH" in upper case, or "Year". Any other tag leaves the table name
    // empty, the query fails, and an empty list is returned.
    ArrayList<GraphData> arrAciHeader = new ArrayList<>();
    final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
    try {
      final String tableName;
      final String[] columns;
      final String filter;
      final String orderBy;
      if (Tag.equals("Day")) {
        tableName = "ASMeasurementDetails";
        columns = new String[] { "strfTime('%Y-%m-%d', MeasurementDate)", "date(MeasurementDate)" };
        orderBy = "strfTime('%Y-%m-%d', MeasurementDate)";
      } else if (Tag.equals("Week")) {
        tableName = "ASMeasurementDetails";
        // The week start and week end expressions are the Sunday-based ones, whatever
        // FIRST_DAY_OF_WEEK holds.
        columns = new String[] { "date(MeasurementDate, 'start of day', 'weekday 6', '-6 days')", "date(MeasurementDate, 'start of day', 'weekday 6')", "date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') as Date" };
        orderBy = "date(MeasurementDate, 'start of day', 'weekday 6', '-6 days')";
      } else if (Tag.equals("MONTH")) {
        tableName = "ASMeasurementDetails";
        // The month header date is rebuilt as the first of the month from the year and the
        // zero-padded month text, and rows are sorted by it.
        columns = new String[] { "strfTime('%m', MeasurementDate)", "strfTime('%Y', MeasurementDate)", "date(strfTime('%Y', MeasurementDate) || '-' || substr('00' || strfTime('%m', MeasurementDate), -2, 2) || '-01') AS Date" };
        orderBy = "Date";
      } else if (Tag.equals("Year")) {
        tableName = "ASMeasurementDetails";
        columns = new String[] { "strfTime('%Y', MeasurementDate)", "date(strfTime('%Y', MeasurementDate) || '-01-01') as Date" };
        orderBy = "strfTime('%Y', MeasurementDate)";
      } else {
        tableName = "";
        columns = null;
        orderBy = "";
      }
      filter = "UserId=" + UserId + " AND strfTime('%Y-%m-%d', MeasurementDate) >= (SELECT date('now', 'start of year', '-10 year'))";
      final Cursor cursor = database.query(tableName, columns, filter, null, null, null, orderBy);
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          GraphData rangeDO = new GraphData();
          if (Tag.equals("Day")) {
            // Day reads its first column by expression text, because that column has no alias.
            // Week, MONTH and Year read the aliased Date column plus their parts.
            rangeDO.setDate(cursor.getString(cursor.getColumnIndex(columns[0])));
          } else if (Tag.equals("Week")) {
            rangeDO.setDate(cursor.getString(cursor.getColumnIndex("Date")));
            rangeDO.setWeekStartDate(cursor.getString(cursor.getColumnIndex(columns[0])));
            rangeDO.setWeekEndDate(cursor.getString(cursor.getColumnIndex(columns[1])));
          } else if (Tag.equals("MONTH")) {
            rangeDO.setDate(cursor.getString(cursor.getColumnIndex("Date")));
            rangeDO.setMonth(cursor.getInt(cursor.getColumnIndex(columns[0])));
            rangeDO.setYear(cursor.getInt(cursor.getColumnIndex(columns[1])));
          } else if (Tag.equals("Year")) {
            rangeDO.setDate(cursor.getString(cursor.getColumnIndex("Date")));
            rangeDO.setYear(cursor.getInt(cursor.getColumnIndex(columns[0])));
          }
          arrAciHeader.add(rangeDO);
          cursor.moveToNext();
        }
      }
      cursor.close();
    } catch (Exception e) {
      Log.e(TAG, "getActivityGraphHeaderRanges()", e);
      log.error("getActivityGraphHeaderRanges() - ", e);
    } finally {
      if (database != null && database.isOpen()) {
        DatabaseManager.getInstance().closeDatabase();
      }
    }
    return arrAciHeader;
  }
  // get latest measurement
  public String selectLastASMeasurementsFordataTransferByUserIdDeviceId(int UserId, int DeviceId) {
    // Returns the newest live MeasurementDate recorded for the given device, reformatted with
    // DF_yyMMdd_DASH, or the empty string when that device has none.
    String sDate = "";
    try {
      String query = String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(),"Select * From ASMeasurements where UserId = %d AND ifNull(IsDeleted, 0) = 0  AND DeviceId = %d order by MeasurementDate desc", UserId, DeviceId);
      final Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(query, null);
      if (cursor != null && cursor.getCount() > 0) {
        if (cursor.moveToFirst()) {
          sDate = cursor.getString(cursor.getColumnIndex("MeasurementDate"));
          sDate = Constants.getDateFormatting(Constants.getDateStringToDateFormationParse(sDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_yyMMdd_DASH(), false);
        }
      }
      cursor.close();
    } catch (Exception e) {
      Log.e(TAG, "selectLastASMeasurementsFordataTransferByUserIdDeviceId : " + e);
      log.error(TAG+":"+"selectLastASMeasurementsFordataTransferByUserIdDeviceId", e);
    } finally {
      DatabaseManager.getInstance().closeDatabase();
    }
    return sDate;
  }


    //get a single, not deleted activity measurement of the current user
    public ASMeasurement getActivityMeasurementByASMeasurementID(int asMeasurementId) {
        // Returns the live summary with this id only if it belongs to Constants.USER_ID, and null
        // otherwise. IsDeleted must equal 0 exactly, so a NULL flag does not qualify.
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
            Cursor cursor = db.query("ASMeasurements", columns, "ASMeasurementID=? AND UserId = ? AND IsDeleted = ?",
                    new String[]{String.valueOf(asMeasurementId), String.valueOf(Constants.USER_ID), String.valueOf(0)}, null, null,
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                measurement = new ASMeasurement();
                measurement.setASMeasurementId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                measurement.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
                measurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                // MeasurementTimeStamp is the stored date parsed with DF_YMDHMS_DASH and expressed
                // in milliseconds.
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
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return measurement;
    }

    //get graph Data
    public ArrayList<ActivitySensorAverage> getChartGraphData(String selectedPeriod, String selectedDataType, String serverMinFrom, String serverMaxTo) {
        // Aggregates the details joined to their summaries between two day strings for one period
        // and data type. Day, Week and MONTH give one point per day, and Year gives one point per
        // month dated the first of that month. Steps and Distance use the average per entry, not
        // sums. Calorie on the daily periods is not grouped and yields one point per detail row.
        // IncludeInGraph is not tested here.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        selectedDataType.equals("Calorie");
        String dateFormat = null;
        // The point's date is the first entry of each column list, so it is read by position as
        // column 0.
        if (selectedPeriod.equals("Day") || selectedPeriod.equals("Week") || selectedPeriod.equals("MONTH")) {
            dateFormat = "strfTime('%Y-%m-%d', ASD.MeasurementDate)";
        } else if (selectedPeriod.equals("Year")) {
            // first day of the month of the measurement
            dateFormat = "date(strfTime('%Y', ASD.MeasurementDate) || '-' || substr('00' || strfTime('%m', ASD.MeasurementDate), -2, 2) || '-01')";
        }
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
                // Duration divides the day's average by the number of distinct MeasurementDate
                // values in the day group, which is 1 when all entries of that day share one
                // MeasurementDate string.
                columnParams = new String[]{dateFormat,
                        "Avg(ASD.NormalDuration) / Count(Distinct ASD.MeasurementDate) AS NormalDuration",
                        "Avg(ASD.IntensiveDuration) / Count(Distinct ASD.MeasurementDate) AS IntensiveDuration"
                };
            } else if (selectedDataType.equals("Distance")) {
                groupBy = "strfTime('%Y-%m-%d', ASD.MeasurementDate)";
                columnParams = new String[]{dateFormat,
                        "(Avg(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000) AS NormalDistanceKm",
                        "(Avg(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) AS IntensiveDistanceKm",
                        "(Avg(ASD.StepWalked) * avg(ASM.StrideWalkCm) / 100000)  * 0.621371192 AS NormalDistanceMiles",
                        "(Avg(ASD.StepRun) * avg(ASM.StrideRunCm) / 100000) * 0.621371192 AS IntensiveDistanceMiles"
                };
            } else if (selectedDataType.equals("Calorie")) {
                groupBy = "";
                columnParams = new String[]{dateFormat,
                        "ASM.DailyCalConsumption AS CalConsumption",
                        "ASM.CalorieGoal AS CalorieGoal"
                };
            } else {
                groupBy = "";
                orderBy = "";
                columnParams = null;
            }
        } else if (selectedPeriod.equals("Year")) {
            // Year groups by year and month text, so each point is a monthly average of entries.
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
        // Both bounds are compared with the day part of MeasurementDate and are inclusive. The
        // user is Constants.USER_ID, concatenated into the text, and IsDeleted must be exactly 0
        // on both tables.
        String whereClause = "ASD.UserId = " + Constants.USER_ID
                + " AND ASD.IsDeleted=0 AND ASM.IsDeleted=0 AND strfTime('%Y-%m-%d', ASD.MeasurementDate) >= ?"
                + " AND strfTime('%Y-%m-%d', ASD.MeasurementDate) <= ?";
        String[] whereArgs = new String[]{String.valueOf(serverMinFrom), String.valueOf(serverMaxTo)};
        // Each detail row is joined to its summary through ASMeasurementID =
        // ASMeasurementID. Rows deleted on either side are filtered out in the where clause.
        String selectTables = "ASMeasurementDetails ASD JOIN ASMeasurements ASM ON ASD.ASMeasurementID = ASM.ASMeasurementID";
        ArrayList<ActivitySensorAverage> activitySensorAverageArrayList = null;

        try {
            Cursor cursor;

            if (selectedDataType.equals("Calorie") && (selectedPeriod.equals("Day") || selectedPeriod.equals("Week") || selectedPeriod.equals("MONTH"))) {
                //no group by
                cursor = db.query(selectTables, columnParams, whereClause, whereArgs, null, null, orderBy);
            } else {
                cursor = db.query(selectTables, columnParams, whereClause, whereArgs, groupBy, null, orderBy);
            }

            // The list is created only after the query succeeded, so a failed query returns null,
            // while a query without rows returns an empty list.
            activitySensorAverageArrayList = new ArrayList<>();
            ActivitySensorAverage aAverage;
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {

                    aAverage = new ActivitySensorAverage();
                    aAverage.setDate(cursor.getString(0));

                    // Values are read by alias, so each branch must match the aliases of the
                    // column list chosen for the same data type.
                    if (selectedDataType.equals("Steps")) {
                        aAverage.setStepsWalked(cursor.getInt(cursor.getColumnIndex("StepsWalked")));
                        aAverage.setStepsRun(cursor.getInt(cursor.getColumnIndex("StepsRun")));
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
        // Returns one point per live, graph-included detail of the given day for
        // Constants.USER_ID, ordered by time of day. Grouping by ASMeasurementDetailId makes each
        // group a single detail, so the Avg() distance expressions reduce to that entry's steps
        // times its summary's stride: 1200 walked steps at 70 cm give 0.84 km.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // TotalMinutes counts minutes since midnight from MeasurementTime: 14:35 gives 14*60 + 35
        // = 875.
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
                         " Group By ASD.ASMeasurementDetailId Order by 2" +
                         ", 3";
        ArrayList<ActivitySensorAverage> activitySensorAverageArrayList = null;
        ActivitySensorAverage sensorAverage;

        try {
            // The day string is bound to the strfTime test, so it must be in the form the query
            // compares against, year-month-day with dashes.
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(selectedDate)});
            activitySensorAverageArrayList = new ArrayList<>();
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {

                    sensorAverage = new ActivitySensorAverage();
                    sensorAverage.setDate(cursor.getString(0));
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

    /**
     * Returns the live summaries of Constants.USER_ID whose MeasurementDate lies between the two
     * strings inclusive, newest first, each with MeasurementTimeStamp set from the parsed date. It
     * uses the same string bounds as countASMeasurmentsFromStartDateToEndDate, so the two agree on
     * which rows count.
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
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return activityList;

    }

    public int insertAW85ASMeasurementList(ArrayList<ASMeasurement> asMeasurementList) {
        // Stores downloaded AW85 day summaries. A date without an AW85 summary is inserted only
        // when it has no live summary from any device; if another device already owns that date,
        // the incoming summary is dropped. For a date with an AW85 summary, only the incoming
        // details whose MeasurementTime is new for the user are added, each through
        // insertASMeasurementDetailManually with the update flag, which also rebuilds the summary
        // totals.
        measurementId = 0;
        try {
            newASMeasurements = new ArrayList<ASMeasurement>();
            updateASMeasurements = new ArrayList<ASMeasurement>();
            for (ASMeasurement asMeasurement : asMeasurementList) {
                if(checkForDuplicateAW85ASMeasurementByDeviceId(asMeasurement) == 0) {
                    if (checkForDuplicateAW85ASMeasurementByUserId(asMeasurement) == 0)
                        newASMeasurements.add(asMeasurement);
                } else {
                    // Existing AW85 day record: keep only the details not stored yet
                    ASMeasurement existing = checkASMeasurementAlreadyExistsByUserId(asMeasurement.getUserId(), asMeasurement.getMeasurementDate());

                    ArrayList<ASMeasurementDetail> newDetailList = new ArrayList<ASMeasurementDetail>();

                    if(existing != null){

                        for(ASMeasurementDetail measurementDetail : asMeasurement.getASMeasurementDetails()){
                            // The time check matches user and MeasurementTime without
                            // MeasurementDate.
                            if(checkASMeasurementDetailAlreadyExistsByMeasurementTime(measurementDetail) == 0){
                                newDetailList.add(measurementDetail);
                            }
                        }

                        if(newDetailList.size()>0) {

                            asMeasurement.setASMeasurementId(existing.getASMeasurementId());
                            // The stored Source replaces the incoming one, so later updates derive
                            // UpdatedSource from the stored record's "ASM" part.
                            asMeasurement.setSource(existing.getSource());
                            asMeasurement.setASMeasurementDetails(newDetailList);
                            updateASMeasurements.add(asMeasurement);
                        }
                    }

                }
            }

            // measurementId receives the last id inserted by insertAW85Records. It stays 0 when
            // only existing dates received details.
            if (newASMeasurements.size() > 0) {
                measurementId = insertAW85Records(newASMeasurements);
            }

            if (updateASMeasurements.size() > 0) {
                for(ASMeasurement updated: updateASMeasurements) {
                    for(ASMeasurementDetail detail :updated.getASMeasurementDetails()) {
                        // Each new detail is added one at a time, and the summary is recomputed
                        // after each addition.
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


    private int insertAW85Records(ArrayList<ASMeasurement> LIST_AS_MEASUREMENTS) {
        // Inserts AW85 summaries with their totals as received, then queues history and inserts
        // the details of each one. As in insertASMeasurementList, ids are paired with summaries by
        // position in idASMeasurenmentList. Returns the last inserted summary id.
        int idASMeasurement = 0;
        ArrayList<Integer> idASMeasurenmentList = new ArrayList<Integer>();

        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            for (ASMeasurement asMeasurement : LIST_AS_MEASUREMENTS) {
                Date dateToday = new Date();
                String uniqueGlobalTime = Constants.getDateFormatting(dateToday,
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
                String uniqueGlobalTimeE = Constants.getDateFormatting(dateToday,
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);

                // Source is assigned here, with a record number from the current highest id,
                // replacing any Source the summary arrived with.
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

                // As in insertASMeasurement, a non-positive DailyCalConsumption is left out of the
                // row.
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
                initialValues.put("IsPartiallyTransferData", asMeasurement.isIsPartiallyTransferData());

                idASMeasurement = (int) db.insert("ASMeasurements", null, initialValues);

                if (idASMeasurement > 0) {
                    idASMeasurenmentList.add(idASMeasurement);
                    for (ASMeasurementDetail asMeasurementDetail : asMeasurement.getASMeasurementDetails()) {
                        asMeasurementDetail.setASMeasurementId(idASMeasurement);
                    }
                }
            }
            // The second pass runs after all summaries are inserted, so each detail already
            // carries its parent id when insertASMeasurementDetailList checks for duplicates.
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

    private int checkForDuplicateAW85ASMeasurementByDeviceId(ASMeasurement asMeasurement) {
        // Counts the live summaries of the user for an exact MeasurementDate whose DeviceId is the
        // Enumeration.Device.AW85 value. 0 means that date has no AW85 summary yet.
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

        private int checkForDuplicateAW85ASMeasurementByUserId(ASMeasurement asMeasurement) {
        // Counts the live summaries of the user for the date, whatever device produced them.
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

    private int checkASMeasurementDetailAlreadyExistsByMeasurementTime(ASMeasurementDetail asMeasurementDetail) {
        // Counts the live details of the user with exactly this MeasurementTime, whatever their
        // date.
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



    public ArrayList<String> getActivitySensorDates(int userId) {
        // Returns the distinct MeasurementDate strings of the user's details in ascending order,
        // cut to their first ten characters. Rows whose IsDeleted is NULL are excluded by the = 0
        // test.
        ArrayList<String> asmDates = new ArrayList<String>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor mcursor = null;
        try {
            String query = "Select DISTINCT MeasurementDate from ASMeasurementDetails where UserId = "
                    + userId + " and IsDeleted=0 order by MeasurementDate";
            mcursor = db.rawQuery(query, null);
            if (mcursor.getCount() > 0) {
                mcursor.moveToFirst();
                while (mcursor.isAfterLast() == false) {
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

    /**
     * Static count of the live summaries of Constants.USER_ID between two date strings inclusive.
     * It loads the matching rows and takes the cursor's row count.
     */
    public static int getActivityCount(String startDate, String endDate) {
        Cursor cursor = null;
        String selectQuery = "SELECT  * FROM  ASMeasurements  WHERE " +
                "UserId = " + Constants.USER_ID + " and  ifNull(IsDeleted, 0) = 0  " +
                "AND  MeasurementDate BETWEEN ? AND ?";
        cursor = DatabaseManager.getInstance().openDatabase().rawQuery(selectQuery,
                new String[]{String.valueOf(startDate), String.valueOf(endDate)});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns the live summaries of every user whose MeasurementDate lies between dob, bound as
     * the lower limit, and dateString, bound as the upper limit. No UserId condition is applied.
     */
    public ArrayList<ASMeasurement> getASMeasurementData(String dateString, String dob) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ASMeasurement measurement = null;
        Cursor cursor = null;
        ArrayList<ASMeasurement> asMeasurementArrayList = new ArrayList<>();
        String selectQuery = "Select * From ASMeasurements WHERE ifnull(IsDeleted,0) = 0 AND MeasurementDate " +
                "BETWEEN ? AND ?";
        cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(dob), String.valueOf(dateString)});

        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                measurement = new ASMeasurement();
                measurement.setASMeasurementId(cursor.getInt(cursor.getColumnIndex("ASMeasurementID")));
                measurement.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                measurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));
                measurement.setDailyCalConsumption(cursor.getInt(cursor.getColumnIndex("DailyCalConsumption")));
                measurement.setFatBurntGram(cursor.getInt(cursor.getColumnIndex("FatBurntGram")));
                measurement.setFatBurntOunce(cursor.getInt(cursor.getColumnIndex("FatBurntOunce")));
                measurement.setSmileLevel(cursor.getInt(cursor.getColumnIndex("SmileLevel")));
                measurement.setTotalDuration(cursor.getInt(cursor.getColumnIndex("TotalDuration")));
                measurement.setTotalNormalDuration(cursor.getInt(cursor.getColumnIndex("TotalNormalDuration")));
                measurement.setTotalIntensiveDuration(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDuration")));
                measurement.setTotalSteps(cursor.getInt(cursor.getColumnIndex("TotalSteps")));
                measurement.setTotalStepsWalked(cursor.getInt(cursor.getColumnIndex("TotalStepsWalked")));
                measurement.setTotalStepsRun(cursor.getInt(cursor.getColumnIndex("TotalStepsRun")));
                measurement.setTotalDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalDistanceKm")));
                measurement.setTotalNormalDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceKm")));
                measurement.setTotalIntensiveDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceKm")));
                measurement.setTotalDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalDistanceMiles")));
                measurement.setTotalNormalDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceMiles")));
                measurement.setTotalIntensiveDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceMiles")));
                measurement.setStrideWalkCm(cursor.getInt(cursor.getColumnIndex("StrideWalkCm")));
                measurement.setStrideRunCm(cursor.getInt(cursor.getColumnIndex("StrideRunCm")));
                measurement.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));
                measurement.setBMR(cursor.getInt(cursor.getColumnIndex("BMR")));
                measurement.setGoal(cursor.getInt(cursor.getColumnIndex("Goal")));
                measurement.setGoalUnit(cursor.getInt(cursor.getColumnIndex("GoalUnit")));
                measurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));
                if (cursor.getString(cursor.getColumnIndex("CreatedDate")) != null)
                    measurement.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
                if (cursor.getString(cursor.getColumnIndex("UpdatedDate")) != null)
                    measurement.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
                measurement.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));
                if (cursor.getString(cursor.getColumnIndex("DeletedDate")) != null)
                    measurement.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
                measurement.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1);
                if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null)
                    measurement.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                measurement.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                if (cursor.getString(cursor.getColumnIndex("UpdatedSource")) != null)
                    measurement.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
                measurement.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex("IsPartiallyTransferData")) == 1);
                asMeasurementArrayList.add(measurement);
            }
        }
        cursor.close();
        return asMeasurementArrayList;
    }

    public ArrayList<String> getActivitySensorDatesForDiary(int userId) {
        // Returns the distinct MeasurementDate values of the user's live summaries in the order
        // SQLite produces them; the query has no ORDER BY.
        ArrayList<String> activityDateList = new ArrayList<>();
        // SQL query String
        String query = "SELECT DISTINCT MeasurementDate FROM ASMeasurements where "
                + "UserId = '" + userId + "' and ifnull(IsDeleted,0) = 0";

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // perform a SQL query
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                activityDateList.add(cursor.getString(0));
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return activityDateList;
    }

    public ArrayList<Medication> getMedicationData(int ASMeasurementDetailID) {
        // Lists the live medications linked to one detail, with the dose, strength and usage
        // fields read from the joined row.
        ArrayList<Medication> medicationList = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery = "Select * From MeasurementMedicationRef mref,Medication m where m.IsDeleted" +
                "=0 AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId"
                + " and ASMeasurementDetailID=" + ASMeasurementDetailID;

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (!(cursor.getCount() == 0))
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
                    cursor.moveToNext();
                }
            }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return medicationList;
    }

    public ArrayList<ASMeasurement> SelectAllASMeasurementDetailByDate(String measurementDate, int currentUserId) {
        // A full timestamp is reduced to its day and matched with LIKE day%, so each live summary
        // of the user whose date text starts with that day is returned, whatever its time part,
        // newest first. If the input does not parse with the timestamp pattern, it is used
        // unchanged as the prefix, so a bare day string also works.
        Date parseDate = new Date();
        try {
            parseDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(measurementDate);
            measurementDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(parseDate);
            Log.e("parsedDate", "parsedDate : " + measurementDate);
        } catch (ParseException pe) {
            log.error(TAG + "Unable to parse date or measurementDate" + pe);
        }
        Log.e("ASCurrent User", "Current User => " + currentUserId + " MeasurementDate => " + measurementDate);
        ArrayList<ASMeasurement> aSMeasurements = new ArrayList<>();

        ASMeasurement measurement = null;
        try {
            SQLiteDatabase dbSQLiteDatabase = DatabaseManager.getInstance().openDatabase();
            String selectQuery = "Select * From ASMeasurements where UserId"
                    + " = " + currentUserId + " and MeasurementDate " +
                    "LIKE ?" + " And ifNull(IsDeleted, 0) = 0"
                    + " Order by MeasurementDate desc";
            // The trailing % makes LIKE a prefix match on the stored date text.
            Cursor cursor = dbSQLiteDatabase.rawQuery(selectQuery, new String[]{measurementDate + "%"});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    measurement = new ASMeasurement();
                    measurement.setASMeasurementId(cursor.getInt(cursor.getColumnIndex("ASMeasurementID")));
                    measurement.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                    measurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));
                    measurement.setDailyCalConsumption(cursor.getDouble(cursor.getColumnIndex("DailyCalConsumption")));
                    measurement.setFatBurntGram(cursor.getInt(cursor.getColumnIndex("FatBurntGram")));
                    measurement.setFatBurntOunce(cursor.getInt(cursor.getColumnIndex("FatBurntOunce")));
                    measurement.setSmileLevel(cursor.getInt(cursor.getColumnIndex("SmileLevel")));
                    measurement.setTotalDuration(cursor.getInt(cursor.getColumnIndex("TotalDuration")));
                    measurement.setTotalNormalDuration(cursor.getInt(cursor.getColumnIndex("TotalNormalDuration")));
                    measurement.setTotalIntensiveDuration(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDuration")));
                    measurement.setTotalSteps(cursor.getInt(cursor.getColumnIndex("TotalSteps")));
                    measurement.setTotalStepsWalked(cursor.getInt(cursor.getColumnIndex("TotalStepsWalked")));
                    measurement.setTotalStepsRun(cursor.getInt(cursor.getColumnIndex("TotalStepsRun")));
                    measurement.setTotalDistanceKm(cursor.getDouble(cursor.getColumnIndex("TotalDistanceKm")));
                    measurement.setTotalNormalDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceKm")));
                    measurement.setTotalIntensiveDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceKm")));
                    measurement.setTotalDistanceMiles(cursor.getDouble(cursor.getColumnIndex("TotalDistanceMiles")));
                    measurement.setTotalNormalDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceMiles")));
                    measurement.setTotalIntensiveDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceMiles")));
                    measurement.setStrideWalkCm(cursor.getInt(cursor.getColumnIndex("StrideWalkCm")));
                    measurement.setStrideRunCm(cursor.getInt(cursor.getColumnIndex("StrideRunCm")));
                    measurement.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));
                    measurement.setBMR(cursor.getInt(cursor.getColumnIndex("BMR")));
                    measurement.setGoal(cursor.getInt(cursor.getColumnIndex("Goal")));
                    measurement.setGoalUnit(cursor.getInt(cursor.getColumnIndex("GoalUnit")));
                    measurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));
                    if (cursor.getString(cursor.getColumnIndex("CreatedDate")) != null)
                        measurement.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
                    if (cursor.getString(cursor.getColumnIndex("UpdatedDate")) != null)
                        measurement.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
                    measurement.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));
                    if (cursor.getString(cursor.getColumnIndex("DeletedDate")) != null)
                        measurement.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
                    measurement.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1);
                    if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null)
                        measurement.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                    measurement.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                    if (cursor.getString(cursor.getColumnIndex("UpdatedSource")) != null)
                        measurement.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
                    measurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));
                    measurement.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex("IsPartiallyTransferData")) == 1);
                    aSMeasurements.add(measurement);
                }
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e(TAG, "selectASMeasurementDetailsByUserDate : " + ex);
            log.error(TAG + ":selectASMeasurementDetailsByUserDate", ex);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return aSMeasurements;
    }

    /**
     * Reads the user's live rows whose MeasurementDate lies between the two dates, newest first.
     */
    public ArrayList<ASMeasurement> selectAllASMeasurementsByUserIdDate(final int userId, final String dateFromStr, final String dateToStr) {
        // BETWEEN compares the strings inclusively. With an upper bound that holds only a day,
        // summaries of that day stored with a time part sort after it and are left out.
        final ArrayList<ASMeasurement> aSMeasurementList = new ArrayList<>();
        Cursor cursor = null;
        try {
            ASMeasurement measurement = null;
            String selectQuery = String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "Select * From ASMeasurements where "
                            + "UserId = %d And ifNull(IsDeleted, 0) = 0 And MeasurementDate BETWEEN " + "?" +
                            " AND ?" + " order by MeasurementDate desc ", userId);
            cursor = DatabaseManager.getInstance().openDatabase().rawQuery(selectQuery,
                    new String[]{String.valueOf(dateFromStr), String.valueOf(dateToStr)});
            if (null != cursor && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    measurement = new ASMeasurement();
                    measurement.setASMeasurementId(cursor.getInt(cursor.getColumnIndex("ASMeasurementID")));
                    measurement.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                    measurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));
                    measurement.setDailyCalConsumption(cursor.getDouble(cursor.getColumnIndex("DailyCalConsumption")));
                    measurement.setFatBurntGram(cursor.getInt(cursor.getColumnIndex("FatBurntGram")));
                    measurement.setFatBurntOunce(cursor.getInt(cursor.getColumnIndex("FatBurntOunce")));
                    measurement.setSmileLevel(cursor.getInt(cursor.getColumnIndex("SmileLevel")));
                    measurement.setTotalDuration(cursor.getInt(cursor.getColumnIndex("TotalDuration")));
                    measurement.setTotalNormalDuration(cursor.getInt(cursor.getColumnIndex("TotalNormalDuration")));
                    measurement.setTotalIntensiveDuration(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDuration")));
                    measurement.setTotalSteps(cursor.getInt(cursor.getColumnIndex("TotalSteps")));
                    measurement.setTotalStepsWalked(cursor.getInt(cursor.getColumnIndex("TotalStepsWalked")));
                    measurement.setTotalStepsRun(cursor.getInt(cursor.getColumnIndex("TotalStepsRun")));
                    measurement.setTotalDistanceKm(cursor.getDouble(cursor.getColumnIndex("TotalDistanceKm")));
                    measurement.setTotalNormalDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceKm")));
                    measurement.setTotalIntensiveDistanceKm(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceKm")));
                    measurement.setTotalDistanceMiles(cursor.getDouble(cursor.getColumnIndex("TotalDistanceMiles")));
                    measurement.setTotalNormalDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalNormalDistanceMiles")));
                    measurement.setTotalIntensiveDistanceMiles(cursor.getInt(cursor.getColumnIndex("TotalIntensiveDistanceMiles")));
                    measurement.setStrideWalkCm(cursor.getInt(cursor.getColumnIndex("StrideWalkCm")));
                    measurement.setStrideRunCm(cursor.getInt(cursor.getColumnIndex("StrideRunCm")));
                    measurement.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));
                    measurement.setBMR(cursor.getInt(cursor.getColumnIndex("BMR")));
                    measurement.setGoal(cursor.getInt(cursor.getColumnIndex("Goal")));
                    measurement.setGoalUnit(cursor.getInt(cursor.getColumnIndex("GoalUnit")));
                    measurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));
                    if (cursor.getString(cursor.getColumnIndex("CreatedDate")) != null)
                        measurement.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
                    if (cursor.getString(cursor.getColumnIndex("UpdatedDate")) != null)
                        measurement.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
                    measurement.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));
                    if (cursor.getString(cursor.getColumnIndex("DeletedDate")) != null)
                        measurement.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
                    measurement.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1);
                    if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null)
                        measurement.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                    measurement.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                    if (cursor.getString(cursor.getColumnIndex("UpdatedSource")) != null)
                        measurement.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
                    measurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));
                    measurement.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex("IsPartiallyTransferData")) == 1);
                    // adding the measurement to ASMeasurement array list
                    aSMeasurementList.add(measurement);
                }
            }
            cursor.close();
        } catch (Exception ex) {
            log.error(TAG + ":selectAllASMeasurementsByUserId", ex);
        }
        return aSMeasurementList;
    }

    public void SelectGraphInitialValuesByUserId() {

    }
}
