package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes activity sensor measurements and their per-time details. Every method opens the
 * shared database through DatabaseManager and closes it in finally, so opens and closes stay
 * paired.
 */
public class ActivitySensorDataHelper {
    private static final String TAG;
    private final Logger log = LoggerFactory.getLogger(ActivitySensorDataHelper.class);

    /**
     * Writes the daily totals of one measurement and stamps its update metadata. Returns the
     * measurement id on success and 0 when no live row matched or any step failed, so an id of 0
     * cannot be told apart from failure.
     */
    public int updateASMeasurement(ASMeasurement objASMeasurement, boolean isUpdateHistory) {
        int nResultCount = 0;
        try {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            int asMeasurementId = 0;
            // One timestamp feeds both UpdatedDate (dash-separated local form) and GlobalTime (the
            // T-separated form with the UTC flag set), so the two columns always describe the same
            // instant.
            Date dtToday = new Date();
            String updatedDate = Constants.getDateFormatting(dtToday, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
            String globalTime = Constants.getDateFormatting(dtToday, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
            String source = objASMeasurement.getSource();
            // Keeps the Source from the first "ASM" onward and drops any prefix; if "ASM" is
            // absent, indexOf returns -1 and substring throws, which the catch turns into a return
            // of 0.
            source = source.substring(source.indexOf("ASM"), source.length());
            // The new UpdatedSource is the app type/version, then the device id, then the trimmed
            // "ASM..." suffix, so the row's origin suffix survives while the prefix reflects this
            // device.
            String updatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + source;
            // The object is stamped before the ContentValues are built because the values are read
            // back from it; the caller's object keeps these stamps even if the update matches no
            // row.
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
            // The update skips rows whose IsDeleted is set (NULL counts as 0), so a soft-deleted
            // measurement returns 0 and gets no history row.
            nResultCount = database.update("ASMeasurements", values, "ASMeasurementID=? And ifNull(IsDeleted, 0) = 0", new String[]{String.valueOf(objASMeasurement.getASMeasurementId())});
            if (nResultCount > 0) {
                if (isUpdateHistory) {
                    // History is written only after the update matched a row, so a failed or
                    // skipped update never leaves an orphan history entry.
                    insertASMeasurementHistory(objASMeasurement.getASMeasurementId());
                }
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
     * Looks up the live measurement of a user for one date. Returns only the id, GlobalTime and
     * Source of the first row, or null when none exists or the query fails.
     */
    public ASMeasurement checkASMeasurementAlreadyExistsByUserId(int userId, String sMeasurementDate) {
        ASMeasurement objASMeasurement = null;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            Cursor cursor = null;
            // The user id is formatted in with a fixed locale so the digits stay ASCII; the date
            // is bound as a parameter instead.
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
            // Reached only when the cursor is non-null here; a null cursor would throw and be
            // logged by the catch.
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
     * Looks up the live measurement of a user by its Source. The isDeleted argument is not used;
     * the query always excludes soft-deleted rows.
     */
    public ASMeasurement checkASMeasurementAlreadyExistsByUserId(int userId, String sSource, int isDeleted) {
        ASMeasurement objASMeasurement = null;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            Cursor cursor = null;

            cursor = database.rawQuery(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "Select " +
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
     * Looks up a detail row by user and Source. Unlike the date lookup, this query does not filter
     * on IsDeleted, so soft-deleted details are found too.
     */
    public ASMeasurementDetail checkASMeasurementDetailAlreadyExistsByUserId(int userId, String sSource) {
        ASMeasurementDetail objASMeasurementDetail = null;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            Cursor cursor = null;
            cursor = database.rawQuery(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "SELECT " +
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
     * Looks up the live detail row of a user at one date and time.
     */
    public ASMeasurementDetail checkASMeasurementDetailAlreadyExistsByUserId(int userId, String sMeasurementDate, String sMeasurementTime) {
        ASMeasurementDetail objASMeasurementDetail = null;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            Cursor cursor = null;
            cursor = database.rawQuery(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "SELECT " +
                            "ASMeasurementID, GlobalTime, Source FROM ASMeasurementDetails" +
                            " where UserId = %d And MeasurementDate = ? And MeasurementTime = ? And ifNull(IsDeleted, 0) = 0 order by MeasurementDate desc",
                    userId), new String[]{sMeasurementDate, sMeasurementTime});

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                objASMeasurementDetail = new ASMeasurementDetail();
                // The value stored as the detail id is the parent ASMeasurementID column, not
                // ASMeasurementDetailId, so callers get the owning measurement's id here.
                objASMeasurementDetail.setASMeasurementDetailId(cursor.getInt(cursor.getColumnIndex("ASMeasurementID")));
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
     * Links every live detail row of the user on that date to the given measurement id; rows
     * already soft-deleted keep their old link.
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
     * Parses a GlobalTime-style string in the T-separated format with the UTC flag set. Returns
     * null when parsing fails.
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
     * Applies server-side measurement values to the rows matching each Source. Unlike the single
     * update, it also writes IsDeleted and DeletedDate, so a sync can soft-delete or restore a
     * row.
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

                // Each iteration overwrites the count, so the result is the rows matched for the
                // last list entry only; an empty list returns 0. An exception stops the loop, and
                // earlier updates stay applied because no transaction wraps them.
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
     * Applies synced detail values to the rows matching each Source, including the parent link,
     * soft-delete state and manual-edit flags.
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
                // As with measurements, only the last entry's match count is returned, and there
                // is no transaction, so a failure part-way leaves earlier rows updated.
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


}
