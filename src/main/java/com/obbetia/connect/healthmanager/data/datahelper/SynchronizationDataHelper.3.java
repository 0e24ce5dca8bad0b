package com.obbetia.connect.healthmanager.data.datahelper;

import static com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.DeviceClassDurationSetting;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.GlucoseSettings;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges records received from synchronization into the local tables, keyed by Source; existing
 * rows are overwritten only when the server GlobalTime is strictly later than the local one.
 */
public class SynchronizationDataHelper {


    private String sync_GlucoseSettings = "GlucoseSettings";
    private String sync_DeviceClassDuration = "DeviceClassDurationSettings";
    private String sync_DeviceClientDetails = "DeviceClientDetails";
    private String sync_DeviceClientRelationship = "DeviceClientRelationship";


    private static final String TAG;
    private final Logger log = LoggerFactory.getLogger(DeviceDataHelper.class);

    //Fills Database tables with the synchronized records
    public void insertDeviceClientRelationship(ArrayList<DeviceClientRelationship> list) {
        Cursor mCursor;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            for (int i = 0; i < list.size(); i++) {

                DeviceClientRelationship obj = list.get(i);
                mCursor = db.rawQuery("Select * From DeviceClientRelationship where Source=?",
                        new String[]{String.valueOf(obj.getSource())});

                // A row with the same Source already exists, so the server record may only
                // overwrite it, never insert a second row.
                if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {

                    Date localDate = null;
                    Date serverDate = null;
                    try {
                        String localDateString = mCursor.getString(mCursor.getColumnIndex("GlobalTime"));
                        // Only the first 19 characters are kept, e.g.
                        // "2020-01-02T03:04:05.123+01:00" becomes "2020-01-02T03:04:05", so
                        // fractional seconds and any zone suffix in the stored value are dropped
                        // before parsing; a stored value shorter than 19 characters throws here.
                        localDateString = localDateString.substring(0, 19);
                        if (localDateString.contains("T")) {
                            localDate = Constants.getDateStringToDateFormationParse(localDateString,
                                    FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                        } else {
                            localDate = Constants.getDateStringToDateFormationParse(localDateString,
                                    FORMATTER_HELPER.getDF_YMDHMS_DASH(), true);
                        }
                        // The server value is parsed without trimming, so its format must match
                        // the chosen pattern as sent; only the presence of "T" decides between the
                        // two patterns.
                        String serverDateString = obj.getGlobalTime();
                        if (serverDateString.contains("T")) {
                            serverDate = Constants.getDateStringToDateFormationParse(serverDateString,
                                    FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                        } else {
                            serverDate = Constants.getDateStringToDateFormationParse(serverDateString,
                                    FORMATTER_HELPER.getDF_YMDHMS_DASH(), true);
                        }
                    } catch (ParseException e) {
                        Log.e(TAG, "insertDeviceClientRelationship()", e);
                        log.error("insertDeviceClientRelationship() - ", e);
                    }
                    // If either date failed to parse it is still null here, so this throws a
                    // NullPointerException; the outer catch then logs it and abandons the rest of
                    // the list, not just this record.
                    if (serverDate.getTime() > localDate.getTime()) {
                        ContentValues initialValues = getDeviceClientRelationshipContentValues(obj);

                        // Rows are matched by Source, the same key used in the lookup, so a server
                        // record with a newer GlobalTime replaces every matching row.
                        db.update(sync_DeviceClientRelationship, initialValues, "Source=?",
                                new String[]{String.valueOf(obj.getSource())});
                    }

                } else {
                    // A server record marked deleted that has no local row is skipped, so
                    // deletions never create rows.
                    if (!obj.isIsDeleted()) {
                        ContentValues initialValues = getDeviceClientRelationshipContentValues(obj);
                        db.insert(sync_DeviceClientRelationship, null, initialValues);
                    }
                }
                // Closing inside the loop keeps one cursor open at a time; if an exception is
                // thrown earlier in the iteration the cursor is left unclosed.
                mCursor.close();
                mCursor = null;
            }

        } catch (Exception e) {
            Log.e(TAG, "insertDeviceClientRelationship()", e);
            log.error("insertDeviceClientRelationship() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Builds the full column set for a DeviceClientRelationship row; UserId always comes from the
     * current Constants.USER_ID rather than from the server record.
     */
    private ContentValues getDeviceClientRelationshipContentValues(DeviceClientRelationship obj) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("UserId", Constants.USER_ID);
        initialValues.put("DeviceId", obj.getDeviceId());
        initialValues.put("UDID", obj.getUdid());
        initialValues.put("DeviceName", obj.getDeviceName());
        initialValues.put("RSSI", obj.getRssi());
        initialValues.put("ScaleFirmwareVersion", obj.getScaleVersion());
        initialValues.put("BTFirmwareVersion", obj.getFirmwareVersion());
        initialValues.put("BetteryLevel", obj.getBetteryLevel());
        initialValues.put("Unit", obj.getDeviceUnit());
        initialValues.put("NoOfCreatedUsers", obj.getNoOfUsers());
        initialValues.put("AdvPackagesTimeInterval", obj.getAdvPackagesTimeInterval());
        initialValues.put("TXPower", obj.getTxPower());
        initialValues.put("UserDetectionLimit", obj.getUserDetectionLimits());
        initialValues.put("Time", obj.getTime());
        //IsTrusted
        initialValues.put("IsTrusted", obj.isTrusted());
        //start base sync
        initialValues.put("CreatedDate", obj.getCreatedTime());
        initialValues.put("UpdatedDate", obj.getUpdatedDate());
        initialValues.put("Revision", obj.getRevision());
        initialValues.put("DeletedDate", obj.getDeletedDate());
        initialValues.put("IsDeleted", obj.isIsDeleted());
        initialValues.put("GlobalTime", obj.getGlobalTime());
        initialValues.put("IsNewRecord", obj.isIsNewRecord());
        initialValues.put("Source", obj.getSource());
        initialValues.put("UpdatedSource", obj.getUpdatedSource());
        initialValues.put("OptionalDeviceName", obj.getOptionalDeviceName());

        return initialValues;
    }

    /**
     * Same merge rule as insertDeviceClientRelationship, applied to DeviceClientDetails; the
     * parent relationship ID is resolved while building the values.
     */
    public void insertDeviceClientDetails(ArrayList<DeviceClientDetails> list) {
        Cursor mCursor;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            for (int i = 0; i < list.size(); i++) {
                DeviceClientDetails obj = list.get(i);
                mCursor = db.rawQuery("Select * From DeviceClientDetails where Source=?",
                        new String[]{String.valueOf(obj.getSource())});

                if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {

                    Date localDate = null;
                    Date serverDate = null;
                    try {
                        String localDateString = mCursor.getString(mCursor.getColumnIndex("GlobalTime"));
                        localDateString = localDateString.substring(0, 19);
                        if (localDateString.contains("T")) {
                            localDate = Constants.getDateStringToDateFormationParse(localDateString,
                                    FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                        } else {
                            localDate = Constants.getDateStringToDateFormationParse(localDateString,
                                    FORMATTER_HELPER.getDF_YMDHMS_DASH(), true);
                        }
                        String serverDateString = obj.getGlobalTime();
                        if (serverDateString.contains("T")) {
                            serverDate = Constants.getDateStringToDateFormationParse(serverDateString,
                                    FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                        } else {
                            serverDate = Constants.getDateStringToDateFormationParse(serverDateString,
                                    FORMATTER_HELPER.getDF_YMDHMS_DASH(), true);
                        }
                    } catch (ParseException e) {
                        Log.e(TAG, "insertDeviceClientDetails()", e);
                        log.error("insertDeviceClientDetails() - ", e);
                    }

                    // A null date left by a failed parse makes this throw, which ends processing
                    // of the whole list via the outer catch.
                    if (serverDate.getTime() > localDate.getTime()) {
                        ContentValues initialValues = getDeviceClientDetailsContentValues(obj);

                        db.update(sync_DeviceClientDetails, initialValues, "Source=?",
                                new String[]{String.valueOf(obj.getSource())});
                    }

                } else {
                    // Deleted server records with no local counterpart are not inserted.
                    if (!obj.isDeleted()) {
                        ContentValues initialValues = getDeviceClientDetailsContentValues(obj);
                        db.insert(sync_DeviceClientDetails, null, initialValues);
                    }

                }
                mCursor.close();
                mCursor = null;
            }

        } catch (Exception e) {
            Log.e(TAG, "insertDeviceClientDetails()", e);
            log.error("insertDeviceClientDetails() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }


    private ContentValues getDeviceClientDetailsContentValues
    (DeviceClientDetails obj) {

        ContentValues initialValues = new ContentValues();

        // The local relationship ID is looked up by the parent Source, so the parent
        // DeviceClientRelationship rows should be synced first; if none is found the ID stays 0.
        // The value is also written back into obj.
        obj.setDeviceClientRelationshipId(getDeviceClientRelationshipId(obj.getDeviceClientRelationshipSource()));
        initialValues.put("DeviceClientRelationshipID", obj.getDeviceClientRelationshipId());
        initialValues.put("UUID", obj.getUuid());
        initialValues.put("Initial", obj.getInitial());
        initialValues.put("DOB", obj.getDob());
        initialValues.put("Height", obj.getHeight());
        initialValues.put("Gender", obj.getGender());
        initialValues.put("ActivityLevel", obj.getActivityLevel());
        initialValues.put("Status", obj.getStatus());
        initialValues.put("Weight", obj.getWeight());
        initialValues.put("BF", obj.getBf());
        initialValues.put("LastWeightBFTime", obj.getLastWeightBfTime());

        //start base sync
        initialValues.put("CreatedDate", obj.getCreatedDate());
        initialValues.put("UpdatedDate", obj.getUpdatedDate());
        initialValues.put("Revision", obj.getRevision());
        initialValues.put("DeletedDate", obj.getDeletedDate());
        initialValues.put("IsDeleted", obj.isDeleted());
        initialValues.put("GlobalTime", obj.getGlobalTime());
        initialValues.put("IsNewRecord", obj.isNewRecord());
        initialValues.put("Source", obj.getSource());
        initialValues.put("UpdatedSource", obj.getUpdatedSource());

        // OldUUID is written only when positive, so an update never clears a stored OldUUID with
        // 0.
        if (obj.getOldUuid() > 0) {
            initialValues.put("OldUUID", obj.getOldUuid());
        }

        initialValues.put("OfflineUser", obj.isOfflineUser());

        return initialValues;
    }

    /**
     * Returns the local ID of the relationship row whose Source equals uKey, or 0 when there is no
     * match or the query fails.
     */
    private int getDeviceClientRelationshipId(String uKey) {
        // This opens the database again while a caller may hold it open, and closes it in finally;
        // this relies on DatabaseManager handling nested open and close calls.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        int id = 0;
        Cursor mCursor = null;
        try {
            mCursor = db.query("DeviceClientRelationship", null, "Source=?", new String[]{uKey}, null, null, null);
            if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {
                id = mCursor.getInt(mCursor.getColumnIndex("ID"));
            }
            mCursor.close();
            mCursor = null;
        } catch (Exception e) {
            Log.e(TAG, "getDeviceClientRelationshipId : " + e);
            log.error(TAG + ":getDeviceClientRelationshipId", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return id;
    }




    /**
     * Only updates existing GlucoseSettings rows; a server record without a local row with the
     * same Source is ignored.
     */
    public void insertGlucoseSetting(ArrayList<GlucoseSettings> list) {
        Cursor mCursor;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            for (int i = 0; i < list.size(); i++) {
                ContentValues initialValues;
            GlucoseSettings obj = list.get(i);
            mCursor = db.rawQuery("Select * From GlucoseSettings where Source=?",
                    new String[]{String.valueOf(obj.getSource())});

            if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {

                    Date localDate = null;
                    Date serverDate = null;
                    try {
                        String abc = mCursor.getString(mCursor.getColumnIndex("GlobalTime"));
                        // Both values are parsed with the zone-aware pattern; the local value is
                        // cut to 19 characters first, the server value is not.
                        localDate = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(abc.substring(0, 19));
                        serverDate = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(obj.getGlobalTime());
                    } catch (ParseException e) {
                        Log.e(TAG, "insertGlucoseSetting()", e);
                        log.error("insertGlucoseSetting() - ", e);
                    }

                    // Null dates from a failed parse throw here, and the outer catch stops the
                    // loop.
                    if (serverDate.getTime() > localDate.getTime()) {
                        initialValues = new ContentValues();

                        //UserId
                        initialValues.put("UserId", Constants.USER_ID);

                        //DisplayUnit
                        initialValues.put("DisplayUnit", obj.getDisplayUnit());
                        //Set DispalyUnit to the constant
                        Constants.DisplayUnit = obj.getDisplayUnit();


                        // mmol
                        initialValues.put("TargetStartValue_mmol", obj.getTargetStartValue_mmol());
                        Constants.TargetStartValue_mmol = obj.getTargetStartValue_mmol();
                        initialValues.put("TargetEndValue_mmol", obj.getTargetEndValue_mmol());
                        Constants.TargetEndValue_mmol = obj.getTargetEndValue_mmol();

                        // mg/dl
                        initialValues.put("TargetStartValue_mgdl", obj.getTargetStartValue_mgdl());
                        Constants.TargetStartValue_mgdl = obj.getTargetStartValue_mgdl();
                        initialValues.put("TargetEndValue_mgdl", obj.getTargetEndValue_mgdl());
                        Constants.TargetEndValue_mgdl = obj.getTargetEndValue_mgdl();

                        //start base sync
                        initialValues.put("CreatedDate", obj.getCreatedDate());
                        initialValues.put("UpdatedDate", obj.getUpdatedDate());
                        initialValues.put("Revision", obj.getRevision());
                        initialValues.put("DeletedDate", obj.getDeletedDate());
                        initialValues.put("IsDeleted", obj.getIsDeleted());
                        initialValues.put("Source", obj.getSource());
                        initialValues.put("GlobalTime", obj.getGlobalTime());
                        initialValues.put("UpdatedSource", obj.getUpdatedSource());
                        initialValues.put("IsNewRecord", obj.getIsNewRecord());

                        db.update(sync_GlucoseSettings, initialValues, "Source=?",
                                new String[]{String.valueOf(obj.getSource())});
                        // These flags are set after the update so the glucose views redraw with
                        // the new settings.
                        Constants.isGlucoseGraphNeedToUpdate = true;
                        Constants.isGlucoseRecordAddedOrUpdated = true;
                        Constants.UPDATE_GLUCOSE_GUAGE = true;
                    }
            }
            mCursor.close();
            mCursor = null;
        }
        } catch (Exception e) {
            Log.e(TAG, "insertGlucoseSetting : " + e);
            log.error(TAG + ":insertGlucoseSetting", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Only updates existing DeviceClassDurationSettings rows, and only when the stored Duration
     * equals the server Duration; new or differing records are not written.
     */
    public void insertDeviceClassDuration(ArrayList<DeviceClassDurationSetting> list) {
        Cursor mCursor;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            for (int i = 0; i < list.size(); i++) {
                ContentValues initialValues;
                DeviceClassDurationSetting obj = list.get(i);
                mCursor = db.rawQuery("Select * From DeviceClassDurationSettings where Source=?",
                        new String[]{String.valueOf(obj.getSource())});

                if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {

                        // A null Duration in the row throws here and ends the loop through the
                        // outer catch.
                        String durationFromDB = mCursor.getString(mCursor.getColumnIndex("Duration"));

                        if (durationFromDB.equals(obj.getDuration())) {
                            Date localDate = null;
                            Date serverDate = null;
                            try {
                                String abc = mCursor.getString(mCursor.getColumnIndex("GlobalTime"));
                                localDate = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(abc.substring(0, 19));
                                serverDate = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(obj.getGlobalTime());
                            } catch (ParseException e) {
                                Log.e(TAG, "insertDeviceClassDuration()", e);
                                log.error("insertDeviceClassDuration() - ", e);
                            }

                            // An update happens only when the server GlobalTime is strictly later;
                            // equal times keep the local row.
                            if (serverDate.getTime() > localDate.getTime()) {
                                initialValues = new ContentValues();
                                //UserId
                                initialValues.put("UserId", Constants.USER_ID);

                                //DeviceClassId
                                initialValues.put("DeviceClassId", obj.getDeviceClassId());

                                //Duration
                                initialValues.put("Duration", obj.getDuration());

                                //StartTime
                                initialValues.put("StartTime", obj.getStartTime());

                                //EndTime
                                initialValues.put("EndTime", obj.getEndTime());

                                //start base sync
                                initialValues.put("CreatedDate", obj.getCreatedDate());
                                initialValues.put("UpdatedDate", obj.getUpdatedDate());
                                initialValues.put("Revision", obj.getRevision());
                                initialValues.put("DeletedDate", obj.getDeletedDate());
                                initialValues.put("IsDeleted", obj.getIsDeleted());
                                initialValues.put("Source", obj.getSource());
                                initialValues.put("GlobalTime", obj.getGlobalTime());
                                initialValues.put("UpdatedSource", obj.getUpdatedSource());


                                // All rows with this Source are updated, matching the lookup key.
                                db.update(sync_DeviceClassDuration, initialValues, "Source=?",
                                        new String[]{String.valueOf(obj.getSource())});

                            }

                        }
                }
                mCursor.close();
                mCursor = null;
            }

        } catch (Exception e) {
            Log.e(TAG, "insertDeviceClassDuration : " + e);
            log.error(TAG + ":insertDeviceClassDuration", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

    }


}
