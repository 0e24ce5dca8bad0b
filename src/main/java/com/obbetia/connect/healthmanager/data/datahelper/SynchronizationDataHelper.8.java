package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.ASDeviceSettings;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.GlucoseMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER;

/**
 * This SynchronizationDataHelper class manages all database operation for the synchronization
 * class like inserting glucose details, device details, insert or update UserDetails,
 * duplicate record validation on insert, etc.
 */
public class SynchronizationDataHelper {
    private static final String TAG;
    private final Logger log = LoggerFactory.getLogger(DeviceDataHelper.class);
    private Context mContext;

    private String sync_ASSettings = "ASSettings";
    private String sync_ASDeviceSettings = "ASDeviceSettings";

    /**
     * Updates the stored activity sensor settings with the same source
     * when the given settings have a newer global time.
     *
     * @param mActivitySensorSettings - ActivitySensorSettings
     */
    private void insertActivitySensorSettings(ActivitySensorSettings mActivitySensorSettings) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sql = "Select * From ASSettings where Source=?";
        Cursor cursor = db.rawQuery(sql,new String[]{mActivitySensorSettings.getSource()});
        // When no row has this Source, nothing is written. The method only updates an existing row
        // and never inserts a new one.
        if(cursor.getCount() > 0){
            if (cursor.moveToFirst()) {
                Date previousTime = null, syncTime = null;
                try {
                    // Only the first 19 characters of the stored GlobalTime are parsed, so
                    // anything stored after the seconds is dropped before the comparison. A stored
                    // value shorter than 19 characters throws StringIndexOutOfBoundsException,
                    // which the ParseException handler does not catch.
                    previousTime = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(cursor.getString(cursor.getColumnIndex("GlobalTime")).substring(0, 19));
                    syncTime = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(mActivitySensorSettings.getGlobalTime());
                } catch (ParseException e) {
                    Log.e(TAG, "insertActivitySensorSettings()", e);
                    log.error("insertActivitySensorSettings() - ", e);
                }
                // The row is replaced only when the incoming time is strictly later. An equal
                // timestamp leaves the stored settings untouched.
                if (syncTime.getTime() > previousTime.getTime()) {
                    ContentValues contentValuesAS = new ContentValues();
                    contentValuesAS.put("UserId",Constants.USER_ID);
                    contentValuesAS.put("GoalSteps",mActivitySensorSettings.getGoalSteps());
                    contentValuesAS.put("WeightPound",mActivitySensorSettings.getWeightPound());
                    contentValuesAS.put("WeightKg",mActivitySensorSettings.getWeightKg());
                    contentValuesAS.put("StrideWalkCM",mActivitySensorSettings.getStrideWalkCM());
                    contentValuesAS.put("StrideWalkFt",mActivitySensorSettings.getStrideWalkFt());
                    contentValuesAS.put("StrideWalkInch",mActivitySensorSettings.getStrideWalkInch());
                    contentValuesAS.put("StrideRunCM",mActivitySensorSettings.getStrideRunCM());
                    contentValuesAS.put("StrideRunFt",mActivitySensorSettings.getStrideRunFt());
                    contentValuesAS.put("StrideRunInch",mActivitySensorSettings.getStrideRunInch());
                    contentValuesAS.put("CreatedDate",mActivitySensorSettings.getCreatedDate());
                    contentValuesAS.put("UpdatedDate",mActivitySensorSettings.getUpdatedDate());
                    contentValuesAS.put("Revision",mActivitySensorSettings.getRevision());
                    contentValuesAS.put("DeletedDate",mActivitySensorSettings.getDeletedDate());
                    contentValuesAS.put("IsDeleted",mActivitySensorSettings.getIsDeleted());
                    contentValuesAS.put("Source",mActivitySensorSettings.getSource());
                    contentValuesAS.put("GlobalTime",mActivitySensorSettings.getGlobalTime());
                    contentValuesAS.put("UpdatedSource",mActivitySensorSettings.getUpdatedSource());
                    contentValuesAS.put("IsNewRecord",mActivitySensorSettings.getIsNewRecord());
                    // The update matches on Source alone, so every ASSettings row with that Source
                    // receives these values.
                    db.update(sync_ASSettings, contentValuesAS,"Source=?",new String[]{mActivitySensorSettings.getSource()});

                }
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * Updates the stored activity sensor device settings with the same source
     * when the given settings have a newer global time.
     *
     * @param mAcitivitySensorDeviceSettings - ArrayList<ASDeviceSettings>
     */
    public void insertActivityDeviceSettings(ArrayList<ASDeviceSettings> mAcitivitySensorDeviceSettings) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Gson gsonObj = new Gson();
        String sql;
        Cursor cursor = null;
        // kept across iterations: a failed parse reuses the previous values
        Date previousTime = null, syncTime = null;
        for(ASDeviceSettings activityDeviceSettings : mAcitivitySensorDeviceSettings){
            sql = "Select * From ASDeviceSettings where Source=?";
            cursor = db.rawQuery(sql,new String[]{activityDeviceSettings.getSource()});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    try {
                        previousTime = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(cursor.getString(cursor.getColumnIndex("GlobalTime")).substring(0, 19));
                        syncTime = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(activityDeviceSettings.getGlobalTime());
                    } catch (ParseException e) {
                        Log.e(TAG, "insertActivityDeviceSettings()", e);
                        log.error("insertActivityDeviceSettings() - ", e);
                    }
                    if (syncTime.getTime() > previousTime.getTime()) {
                        ContentValues contentValuesDS = new ContentValues();
                        contentValuesDS.put("UserId",Constants.USER_ID);
                        contentValuesDS.put("TouchTone",activityDeviceSettings.isTouchTone());
                        contentValuesDS.put("Notification",activityDeviceSettings.isNotification());
                        // The Gson output has each double quote prefixed with a backslash, so
                        // {"a":1} is stored as {\"a\":1}. Readers of these columns must reverse
                        // that escaping before parsing the JSON.
                        contentValuesDS.put("UnreadMessages",gsonObj.toJson(activityDeviceSettings.getUnreadMessages()).replace("\"", "\\\""));
                        contentValuesDS.put("UnreadEmail",gsonObj.toJson(activityDeviceSettings.getUnreadEmail()).replace("\"", "\\\""));
                        contentValuesDS.put("IncommingCall",gsonObj.toJson(activityDeviceSettings.getIncommingCall()).replace("\"", "\\\""));
                        contentValuesDS.put("LinkLoss",gsonObj.toJson(activityDeviceSettings.getLinkLoss()).replace("\"", "\\\""));
                        contentValuesDS.put("PagingWatch",gsonObj.toJson(activityDeviceSettings.getPagingWatch()).replace("\"", "\\\""));
                        contentValuesDS.put("UDID",activityDeviceSettings.getUDID());
                        contentValuesDS.put("MACAddress",activityDeviceSettings.getMACAddress());
                        contentValuesDS.put("CreatedDate",activityDeviceSettings.getCreatedDate());
                        contentValuesDS.put("UpdatedDate",activityDeviceSettings.getUpdatedDate());
                        contentValuesDS.put("Revision",activityDeviceSettings.getRevision());
                        contentValuesDS.put("DeletedDate",activityDeviceSettings.getDeletedDate());
                        contentValuesDS.put("IsDeleted",activityDeviceSettings.isIsDeleted());
                        contentValuesDS.put("IsNewRecord",activityDeviceSettings.isIsNewRecord());
                        contentValuesDS.put("Source",activityDeviceSettings.getSource());
                        contentValuesDS.put("GlobalTime",activityDeviceSettings.getGlobalTime());
                        contentValuesDS.put("UpdatedSource",activityDeviceSettings.getUpdatedSource());
                        contentValuesDS.put("DeviceId",activityDeviceSettings.getDeviceId());
                        // The update matches on Source alone, so all device-settings rows sharing
                        // that Source are overwritten together.
                        db.update(sync_ASDeviceSettings, contentValuesDS,"Source=?", new String[]{activityDeviceSettings.getSource()});
                    }
                }
            }
        }
        // The cursor stays null when the list is empty and the loop never runs, so the close is
        // guarded.
        if (cursor != null) {
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Reads the given column of a non-deleted glucose measurement found by source.
     *
     * @param globalTime - String
     * @return String - previousTime
     */
    public String checkMeasurementAlreadyExists(String globalTime) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String previousTime = null;
        try {
            Cursor cursor = db.query("GlucoseMeasurements", null,
                    "Source=? AND ifnull(IsDeleted,0) = 0", new String[]{"GlobalTime"},
                    null, null, null);
            if (cursor.getCount() > 0) {
                previousTime = cursor.getString(cursor.getColumnIndex(globalTime));
            }
            cursor.close();
        }
        catch (Exception e) {
            Log.e(TAG, "checkMeasurementAlreadyExists - ", e);
            log.error("checkMeasurementAlreadyExists - ", e);
        }
        finally {
            // The database is released only when it is still open, so a failure during
            // openDatabase does not trigger an extra close.
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return previousTime;
    }

    /**
     * Used while inserting the synced measurement details into DB
     * This method is used to check if the record which was synced from the web is already available in DB.
     *
     * @param mGlucoseMeasurement GlucoseMeasurements
     * @return GlucoseMeasurements
     */
    public GlucoseMeasurements checkDuplicateForInsertWhileSync(GlucoseMeasurements mGlucoseMeasurement) {
        GlucoseMeasurements duplicateGlucoseMeasurement = new GlucoseMeasurements();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String[] glucoseMeasurementKeys = { "GlucoseMeasurementID",
                    "UserId", "MeasurementDate", "MeasurementTime",
                    "SugarLevel_mgdl", "SugarLevel_mmol", "Comment",
                    "IncludeInGraph", "IsAddedManually",
                    "IsUpdatedManually", "DeviceId",
                    "DeviceClassDurationSettingId", "Marking", "CreatedDate",
                    "UpdatedDate", "Revision", "DeletedDate", "IsDeleted",
                    "GlobalTime","IsNewRecord", "Source", "UpdatedSource","DeviceClientRelationshipId","SerialNumber" };
            // A stored row counts as a duplicate when it matches the current user, is not deleted,
            // and has the same measurement date, time and mmol value. Both the date and the time
            // placeholders are bound to the same MeasurementTimeWithDate string. The mmol value is
            // compared as the String form of the float.
            Cursor cursor = db.query("GlucoseMeasurements",
                    glucoseMeasurementKeys, "UserId"
                            + " = ? and " + "MeasurementDate" + " = ? AND "
                            + "MeasurementTime" + " = ? and ifnull("+"IsDeleted"+",0) = 0 and "+"SugarLevel_mmol"+" = ?",
                    new String[] { String.valueOf(Constants.USER_ID),
                            mGlucoseMeasurement.getMeasurementTimeWithDate(),
                            mGlucoseMeasurement.getMeasurementTimeWithDate(),String.valueOf(mGlucoseMeasurement.getSugarLevelMMOLL()) }, null, null, null);
            // Only the first matching row is copied. Any further duplicates are ignored.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    duplicateGlucoseMeasurement.setGlucoseMeasurementID(cursor.getInt(cursor.getColumnIndex(glucoseMeasurementKeys[0])));
                    duplicateGlucoseMeasurement.setUserId(cursor.getInt(cursor.getColumnIndex(glucoseMeasurementKeys[1])));
                    duplicateGlucoseMeasurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex(glucoseMeasurementKeys[2])));
                    duplicateGlucoseMeasurement.setMeasurementTimeWithDate(cursor.getString(cursor.getColumnIndex(glucoseMeasurementKeys[3])));
                    duplicateGlucoseMeasurement.setSugarLevelMgDL(cursor.getFloat(cursor.getColumnIndex(glucoseMeasurementKeys[4])));
                    duplicateGlucoseMeasurement.setSugarLevelMMOLL(cursor.getFloat(cursor.getColumnIndex(glucoseMeasurementKeys[5])));
                    duplicateGlucoseMeasurement.setComment(cursor.getString(cursor.getColumnIndex(glucoseMeasurementKeys[6])));
                    duplicateGlucoseMeasurement.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(glucoseMeasurementKeys[7])) > 0 ? true : false);
                    duplicateGlucoseMeasurement.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(glucoseMeasurementKeys[8])) > 0 ? true : false);
                    duplicateGlucoseMeasurement.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(glucoseMeasurementKeys[9])) > 0 ? true : false);
                    duplicateGlucoseMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex(glucoseMeasurementKeys[10])));
                    duplicateGlucoseMeasurement.setDeviceClassDurationSettingId(cursor.getInt(cursor.getColumnIndex(glucoseMeasurementKeys[11])));
                    duplicateGlucoseMeasurement.setMarking(cursor.getInt(cursor.getColumnIndex(glucoseMeasurementKeys[12])));
                    duplicateGlucoseMeasurement.setCreatedDate(cursor.getString(cursor.getColumnIndex(glucoseMeasurementKeys[13])));
                    duplicateGlucoseMeasurement.setUpdatedDate(cursor.getString(cursor.getColumnIndex(glucoseMeasurementKeys[14])));
                    duplicateGlucoseMeasurement.setRevisionCount(cursor.getInt(cursor.getColumnIndex(glucoseMeasurementKeys[15])));
                    duplicateGlucoseMeasurement.setDeletedDate(cursor.getString(cursor.getColumnIndex(glucoseMeasurementKeys[16])));
                    duplicateGlucoseMeasurement.setIsDeleted(cursor.getInt(cursor.getColumnIndex(glucoseMeasurementKeys[17])) > 0 ? true : false);
                    duplicateGlucoseMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex(glucoseMeasurementKeys[18])));
                    duplicateGlucoseMeasurement.setIsNewRecord(cursor.getInt(cursor.getColumnIndex(glucoseMeasurementKeys[19])) > 0 ? true : false);
                    duplicateGlucoseMeasurement.setSource(cursor.getString(cursor.getColumnIndex(glucoseMeasurementKeys[20])));
                    duplicateGlucoseMeasurement.setUpdatedSource(cursor.getString(cursor.getColumnIndex(glucoseMeasurementKeys[21])));
                    duplicateGlucoseMeasurement.setDeviceClientRelationshipId(cursor.getInt(cursor.getColumnIndex(glucoseMeasurementKeys[22])));
                }
            }
            cursor.close();
        }
        catch (Exception e) {
            Log.e(TAG, "checkDuplicateForInsertWhileSync - ", e);
            log.error("checkDuplicateForInsertWhileSync - ", e);
        }
        finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        // The result is never null. When no duplicate exists, or the query fails, the caller
        // receives a freshly constructed object with none of the columns copied into it.
        return duplicateGlucoseMeasurement;
    }

    /**
     * Used to insert the synced glucose measurements from web to local db
     *
     * @param mGlucoseMeasurementsList ArrayList<GlucoseMeasurements>
     */
    public void insertGlucoseMeasurementForSync(ArrayList<GlucoseMeasurements> mGlucoseMeasurementsList) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            for (GlucoseMeasurements mGlucoseMeasurement : mGlucoseMeasurementsList) {
                // SQLiteDatabase.insert reports a failed row through its return value instead of
                // throwing, so one rejected measurement does not stop the remaining ones from
                // being inserted.
                db.insert("GlucoseMeasurements", null, getGlucoseMeasurementContentvalue(mGlucoseMeasurement));
            }
        }
        catch (Exception e) {
            Log.e(TAG, "insertGlucoseMeasurementForSync - ", e);
            log.error("insertGlucoseMeasurementForSync - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Used to update the synced glucose measurements from web to local db
     *
     * @param mGlucoseMeasurementsList ArrayList<GlucoseMeasurements>
     */
    public void updateGlucoseMeasurementForSync(ArrayList<GlucoseMeasurements> mGlucoseMeasurementsList) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            for (GlucoseMeasurements mGlucoseMeasurement : mGlucoseMeasurementsList) {
            // Rows are matched by Source, so each synced measurement overwrites every local row
            // carrying the same Source.
            db.update("GlucoseMeasurements", getGlucoseMeasurementContentvalue(mGlucoseMeasurement), "Source"
                    + "=?", new String[]{mGlucoseMeasurement.getSource()});
            }
        }
        catch (Exception e) {
            Log.e(TAG, "updateGlucoseMeasurementForSync - ", e);
            log.error("updateGlucoseMeasurementForSync - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Used to insert/update the synced glucose measurements from web to local db
     *
     * @param mGlucoseMeasurement GlucoseMeasurements
     */
    private ContentValues getGlucoseMeasurementContentvalue(GlucoseMeasurements mGlucoseMeasurement) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("UserId",Constants.USER_ID);
        String glucose_date = "";
        try {
            // If parsing fails, the catch leaves the value as an empty string, and that empty
            // string is still stored.
            glucose_date = Constants.getDateFormatting(Constants.getDateStringToDateFormationParse(mGlucoseMeasurement.getMeasurementTimeWithDate(), FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),false), FORMATTER_HELPER.getDF_YMDHMS_DASH(),false);
        } catch (ParseException e) {
            Log.e(TAG, "insertGlucoseMeasurementDetails()", e);
            log.error("insertGlucoseMeasurementDetails() - ", e);
        }
        contentValues.put("MeasurementDate", glucose_date);
        String one_time = "";
        try {
            // This produces the same reformatted string as MeasurementDate, so both columns hold
            // the full date and time.
            one_time = Constants.getDateFormatting(Constants.getDateStringToDateFormationParse(mGlucoseMeasurement.getMeasurementTimeWithDate(), FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),false),FORMATTER_HELPER.getDF_YMDHMS_DASH(),false);
        } catch (ParseException e) {
            Log.e(TAG, "insertGlucoseMeasurementDetails()", e);
            log.error("insertGlucoseMeasurementDetails() - ", e);
        }
        contentValues.put("MeasurementTime", one_time);
        contentValues.put("SugarLevel_mgdl", mGlucoseMeasurement.getSugarLevelMgDL());
        // The mmol value is rounded to one decimal place before storing. For example, 6.23 becomes
        // 62.3, which rounds to 62 and is stored as 6.2. The duplicate check compares against this
        // stored column.
        contentValues.put("SugarLevel_mmol", (double) Math.round(mGlucoseMeasurement.getSugarLevelMMOLL() * 10.0) / 10.0);
        contentValues.put("Comment", mGlucoseMeasurement.getComment());
        contentValues.put("IncludeInGraph", mGlucoseMeasurement.isIncludeInGraph());
        contentValues.put("IsAddedManually", mGlucoseMeasurement.isIsAddedManually());
        contentValues.put("IsUpdatedManually", mGlucoseMeasurement.isIsUpdatedManually());
        contentValues.put("DeviceId", mGlucoseMeasurement.getDeviceId());
        // A duration with no matching setting for the current user stores 0.
        contentValues.put("DeviceClassDurationSettingId", getDeviceDurationIdByDeviceDuration(mGlucoseMeasurement.getDeviceDuration()));
        contentValues.put("Marking", mGlucoseMeasurement.getMarking());
        contentValues.put("CreatedDate", mGlucoseMeasurement.getCreatedDate());
        contentValues.put("UpdatedDate", mGlucoseMeasurement.getUpdatedDate());
        contentValues.put("Revision", mGlucoseMeasurement.getRevision());
        contentValues.put("DeletedDate", mGlucoseMeasurement.getDeletedDate());
        contentValues.put("IsDeleted", mGlucoseMeasurement.isIsDeleted());
        contentValues.put("Source", mGlucoseMeasurement.getSource());
        contentValues.put("GlobalTime", mGlucoseMeasurement.getGlobalTime());
        contentValues.put("UpdatedSource", mGlucoseMeasurement.getUpdatedSource());
        contentValues.put("IsNewRecord",mGlucoseMeasurement.isIsNewRecord());
        contentValues.put("DeviceClientRelationshipId",mGlucoseMeasurement.getDeviceClientRelationshipId());
        // SerialNumber is written only when it is non-empty. On an update, this means a missing
        // serial leaves the existing column value in place.
        if(mGlucoseMeasurement.getSerialNumber() != null && !mGlucoseMeasurement.getSerialNumber().equals("")){
            contentValues.put("SerialNumber",mGlucoseMeasurement.getSerialNumber());
        }

        return  contentValues;
    }

    /**
     * Looks up the id of the current user's device duration setting with the given duration.
     *
     * @param duration
     * @return the duration setting id, or 0 if none matches
     */
    public int getDeviceDurationIdByDeviceDuration(String duration) {
        int deviceDurationId = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db
                .query("DeviceClassDurationSettings", null,
                        "UserId" + "=? AND " + "Duration" + "=?",
                        new String[]{"" + Constants.USER_ID, duration}, null,
                        null, null);
        // The first matching setting wins when several share the same duration.
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                deviceDurationId = cursor.getInt(cursor
                        .getColumnIndex("DeviceClassDurationSettingId"));
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return deviceDurationId;
    }

    /**
     * Marks the measurement with the given measurement id as deleted
     *
     * @param mGlucoseMeasurement GlucoseMeasurements
     */
    public void deleteMeasurement(GlucoseMeasurements mGlucoseMeasurement){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String source = mGlucoseMeasurement.getSource();
            Date date = new Date();
            // A single Date instance feeds both strings, so UpdatedDate and GlobalTime describe
            // the same moment. Only GlobalTime is formatted with the flag set to true.
            String currentDate = Constants.getDateFormatting(date,FORMATTER_HELPER.getDF_YMDHMS_DASH(),false);
            String updatedOn = Constants.getDateFormatting(date,FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),true);
            // UpdatedSource keeps the part of Source from "GLM" onwards and prefixes it with this
            // app's type, version and device id. When "GLM" is absent, indexOf returns -1 and
            // substring throws, so the exception handler is reached and nothing is updated.
            String updatedSource = Constants.APP_TYPE_AND_VERSION+Constants.APP_DEVICE_ID+source.substring(source.indexOf("GLM"), source.length());
            ContentValues cv = new ContentValues();
            // This is a soft delete: the row is kept and only flagged, which is why the other
            // queries filter on ifnull(IsDeleted,0) = 0.
            cv.put("IsDeleted",1);
            cv.put("UpdatedDate",currentDate);
            cv.put("GlobalTime",updatedOn);
            cv.put("UpdatedSource",updatedSource);
            long i = db.update("GlucoseMeasurements", cv,"GlucoseMeasurementID"+"=?",new String[]{String.valueOf(mGlucoseMeasurement.getGlucoseMeasurementID())});
            // The change is queued for sync only when a row was actually updated, so an unknown id
            // adds nothing to SynchronizationQueue.
            if (i>0){
                glucoseManageHistory(mGlucoseMeasurement.getGlucoseMeasurementID());
            }
        }
        catch (Exception e) {
            Log.e(TAG, "updateGlucoseMeasurementForSync - ", e);
            log.error("updateGlucoseMeasurementForSync - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Inserts the given glucose measurement record into the SynchronizationQueue table to sync with the server
     *
     * @param mGMID int
     */
    public void glucoseManageHistory(int mGMID) {
        // Sync history is recorded when cloud mode is on or when the user is not a guest. Only a
        // guest without cloud mode skips queuing.
        if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor c = db.rawQuery("Select * from " + "GlucoseMeasurements" + " Where " + "GlucoseMeasurementID" + "=" + mGMID, null);

            // The queued RecordData is built from the row as it exists after the update, so it
            // already carries the deleted flag and the new GlobalTime.
            String recordData = CommonDataHelper.getJSONString(mContext, c);
            ContentValues contentValues = new ContentValues();
            contentValues.put("UserId", Constants.USER_ID);
            // The TableName is the singular "GlucoseMeasurement", not the table name
            // "GlucoseMeasurements".
            contentValues.put("TableName", "GlucoseMeasurement");
            contentValues.put("RecordData", recordData);
            db.insert("SynchronizationQueue", null, contentValues);
            c.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

}
