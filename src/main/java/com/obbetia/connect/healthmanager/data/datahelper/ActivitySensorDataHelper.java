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

/**
 * Reads and writes activity sensor daily totals (ASMeasurements) and their per-entry rows
 * (ASMeasurementDetails) for the current user through the shared DatabaseManager connection.
 */
public class ActivitySensorDataHelper {

    private static final String TAG = "ActivitySensorDataHelper";
    private final Logger log = LoggerFactory.getLogger(ActivitySensorDataHelper.class);

    private final String STEPS = "Steps";
    private final String DURATION = "Duration";
    private final String DISTANCE = "Distance";
    private final String CALORIE = "Calorie";
    private final String WEEK = "Week";
    private final String DAY = "Day";
    private final String MONTH = "MONTH";
    private final String YEAR = "Year";

    private final int GRAPHWEEK = 1;
    private final int GRAPHDAY = 0;
    private final int GRAPHMONTH = 2;
    private final int GRAPHYEAR = 3;
    private final int GRAPHNONE = -1;

    private String referenceDate = "";

    private Context context = null;
    ArrayList<ASMeasurement> updateASMeasurements;
    ArrayList<ASMeasurement> newASMeasurements;

    private double maxValue = 0;
    private double minValue = 0;

    int measurementId = 0;

    Handler mHandler = new Handler(Looper.getMainLooper());


    // Constructor
    public ActivitySensorDataHelper(Context context) {
        this.context = context;
    }


    public int insertASMeasurement(ASMeasurement pASMeasurement) {
        int id = 0;
        try {
            // Source is built from the app type, device id, the "ASM" tag and a record number
            // derived from the current maximum count, so it has to be computed before this row is
            // inserted or the number would shift.
            String source = com.obbetia.connect.healthmanager.core.util.Constants.APP_TYPE_AND_VERSION
                    + com.obbetia.connect.healthmanager.core.util.Constants.APP_DEVICE_ID + "ASM"
                    + Utilities.getRecordNumber(getASMeasurementsMaxCount());
            Date date = new Date();
            String createdDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
            String globalDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
            // The same Date instance feeds both CreatedDate and GlobalTime, so the two stamps
            // always describe the same instant even though they use different formats.
            pASMeasurement.setGlobalTime(globalDate);
            pASMeasurement.setCreatedDate(createdDate);
            pASMeasurement.setSource(source);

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
            // DailyCalConsumption is written only when positive; a zero or negative value leaves
            // the column out of the insert so the table default applies instead of storing zero.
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

            // db.insert returns -1 on failure, and the cast keeps that, so only an id above zero
            // counts as a stored row and gets a history entry.
            id = (int) db.insert("ASMeasurements", null, fvalues);
            if (id > 0) {
                insertASMeasurementHistory(id);
            }
        } catch (Exception e) {
            Log.e(TAG, "insertASMeasurement : " + e);
            log.error(TAG + ":insertASMeasurement", e);
        } finally {
            // Every path, including a thrown exception, releases the database handle taken from
            // DatabaseManager so the open and close calls stay paired.
            DatabaseManager.getInstance().closeDatabase();
        }
        return id;
    }


    public String getReferenceDate() {
        return referenceDate;
    }

    public void setReferenceDate(String referenceDate) {
        this.referenceDate = referenceDate;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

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
        int count = 0;
        Cursor cursor = null;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            // Only the user id from Constants is concatenated into the clause; the two dates go
            // through selection arguments. Rows whose IsDeleted is null are treated as not
            // deleted.
            String selectionString = "UserId = " + com.obbetia.connect.healthmanager.core.util.Constants.USER_ID + " AND ifnull(IsDeleted,0) = 0 AND MeasurementDate >= ? AND MeasurementDate <= ?";
            String fields[] = new String[]{"COUNT(*) as count"};
            // Both bounds are inclusive, so passing the same date twice counts that single day.
            String selectionArgs[] = new String[]{String.valueOf(startDate), String.valueOf(endDate)};
            cursor = database.query("ASMeasurements", fields, selectionString, selectionArgs, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(cursor.getColumnIndex("count"));
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "countASMeasurmentsFromStartDateToEndDate()", e);
            log.error("countASMeasurmentsFromStartDateToEndDate() - ", e);
        } finally {
            // The handle is closed only if it is still open, so a failed query does not close it
            // twice.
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
        ASMeasurement asMeasurement = null;
        ArrayList<ASMeasurementDetail> asMeasurementDetailsList = selectASMeasurementDetailsByUserId(pASMeasurementDetail.getUserId(), pASMeasurementDetail.getMeasurementDate(), pASMeasurementDetail.getMeasurementDate());
        int id = 0;
        if (asMeasurementDetailsList != null && asMeasurementDetailsList.size() > 0) {
            if (shouldUpdateFlag) {
                //update case
                pASMeasurementDetail.setASMeasurementId(asMeasurementDetailsList.get(0).getASMeasurementId());
                id = insertASMeasurementDetail(pASMeasurementDetail);
                if (id > 0) {
                    // The daily totals are recomputed from all stored details of the day plus this
                    // new one, then written back over the existing parent row with its original
                    // Source kept.
                    asMeasurementDetailsList.add(pASMeasurementDetail);
                    asMeasurement = Utilities.getASMeasurementsToInsert(asMeasurementDetailsList, pASMeasurementDetail.getMeasurementDate());
                    if (asMeasurement != null) {
                        asMeasurement.setASMeasurementId(asMeasurementDetailsList.get(0).getASMeasurementId());
                        asMeasurement.setSource(asMeasurementDetailsList.get(0).getASMeasurementSource());
                        // On the update path the returned value is the result of
                        // updateASMeasurement, not the detail row id.
                        id = updateASMeasurement(asMeasurement);
                    }
                }
            } else {
                id = 0;
            }

        } else {
            ArrayList<ASMeasurementDetail> asMeasurementDetailList = new ArrayList<>();
            asMeasurementDetailList.add(pASMeasurementDetail);
            asMeasurement = Utilities.getASMeasurementsToInsert(asMeasurementDetailList, pASMeasurementDetail.getMeasurementDate());
            //insert case
            id = insertASMeasurement(asMeasurement);
            // A failed parent insert returns 0, so no orphan detail is written.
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
        int id = 0;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            if (checkForDuplicateASMeasurementDetailByUserId(pASMeasurementDetail.getUserId(), pASMeasurementDetail.getMeasurementDate(), pASMeasurementDetail.getMeasurementTime()) == 0) {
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
                // IntensiveDuration, StepWalked and StepRun are stored only when above zero; zero
                // values leave those columns to their defaults.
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
                fvalues.put("IncludeInGraph", pASMeasurementDetail.isIncludeInGraph());
                fvalues.put("IsAddedManually", pASMeasurementDetail.isIsAddedManually());  //it will be 1 if added manually else 0
                fvalues.put("IsUpdatedManually", pASMeasurementDetail.isIsUpdatedManually());//  it will be 1 if updated manually else 0
                fvalues.put("DeviceId", pASMeasurementDetail.getDeviceId());
                fvalues.put("CreatedDate", pASMeasurementDetail.getCreatedDate());
                // Revision always starts at 0 for a new detail, unlike insertASMeasurement which
                // copies the revision from the object.
                fvalues.put("Revision", 0);
                fvalues.put("GlobalTime", pASMeasurementDetail.getGlobalTime());
                fvalues.put("Source", pASMeasurementDetail.getSource());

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
     * Inserts a batch of daily measurements, skipping any whose user and date already exist.
     * Returns the id of the last insert attempted, or 0 if every entry was a duplicate.
     */
    public int insertASMeasurementList(ArrayList<ASMeasurement> pASMeasurementList) {
        int id = 0;
        getASMeasurementsMaxCount();
        ArrayList<Integer> insertIds = new ArrayList<>();


        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            ArrayList<ASMeasurement> checkedASMealList = new ArrayList<>();
            // All duplicate checks run before any insert, so entries repeated inside the same list
            // are not filtered against each other.
            for (ASMeasurement pASMeasurement : pASMeasurementList) {
                int asMealId = checkForDuplicateASMeasurementByUserId(pASMeasurement.getUserId(), pASMeasurement.getMeasurementDate());
                if (asMealId == 0) {
                    checkedASMealList.add(pASMeasurement);
                }
            }

            for (ASMeasurement pASMeasurement : checkedASMealList) {
                Date date = new Date();
                String createdDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
                String globalDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                String source = com.obbetia.connect.healthmanager.core.util.Constants.APP_TYPE_AND_VERSION
                        + com.obbetia.connect.healthmanager.core.util.Constants.APP_DEVICE_ID + "ASM"
                        + Utilities.getRecordNumber(getASMeasurementsMaxCount());

                // Daily totals are rebuilt from the entry's details rather than copied, and only
                // selected fields such as goals, BMR, distances and stride are carried over from
                // the incoming object.
                ASMeasurement pASMeasurementNew = Utilities.getASMeasurementsToInsert(pASMeasurement.getASMeasurementDetails(), pASMeasurement.getMeasurementDate());
                pASMeasurementNew.setGoal(pASMeasurement.getGoal());
                pASMeasurementNew.setGoalUnit(pASMeasurement.getGoalUnit());
                pASMeasurementNew.setCalorieGoal(pASMeasurement.getCalorieGoal());
                pASMeasurementNew.setBMR(pASMeasurement.getBMR());
                pASMeasurementNew.setDailyCalConsumption(pASMeasurement.getDailyCalConsumption());
                pASMeasurementNew.setDeviceId(pASMeasurement.getDeviceId());
                pASMeasurementNew.setTotalDistanceKm(pASMeasurement.getTotalDistanceKm());
                // The normal distance is set to the overall total distance, so intensive distance
                // is not separated here for either unit.
                pASMeasurementNew.setTotalNormalDistanceKm(pASMeasurement.getTotalDistanceKm());
                pASMeasurementNew.setTotalDistanceMiles(pASMeasurement.getTotalDistanceMiles());
                pASMeasurementNew.setTotalNormalDistanceMiles(pASMeasurement.getTotalDistanceMiles());
                // The smile level is derived from the recomputed total steps against the goal,
                // after the goal has been copied over.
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
                // After a successful insert every detail of the entry is given the new parent id
                // so that the detail insert below links to it.
                if (id > 0) {
                    insertIds.add(id);
                    for (ASMeasurementDetail asMealDetail : pASMeasurement.getASMeasurementDetails()) {
                        asMealDetail.setASMeasurementId(id);
                    }
                }
            }
            // History rows and details are written in a second pass. insertIds is indexed by
            // position in checkedASMealList, so the two stay aligned only while every insert in
            // the first pass succeeded.
            int count = 0;
            for (ASMeasurement asMealDetail : checkedASMealList) {
                insertASMeasurementHistory(insertIds.get(count));
                // Details are inserted after all parents exist, so each one already carries the id
                // assigned in the first pass.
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

  
}
