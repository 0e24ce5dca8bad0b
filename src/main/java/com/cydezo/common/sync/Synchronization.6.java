package com.cydezo.common.sync;

import static com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.DeviceClassDurationSetting;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.GlucoseSettings;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Synchronization {

    private final Logger log = LoggerFactory.getLogger(Synchronization.class);
    private final String TAG;

    // Table names used for synchronization
    private String sync_DeviceClientDetails;
    private String sync_ASSettings;
    private String sync_GlucoseSettings;
    private String sync_DeviceClassDuration;
    private String sync_ScaleMeasuremant;

    private ContentValues getDeviceClientRelationshipContentValues(DeviceClientRelationship deviceClientRelationship) {

        ContentValues values = new ContentValues();
        values.put("UserId", Constants.USER_ID);
        values.put("DeviceId", deviceClientRelationship.getDeviceId());
        values.put("UDID", deviceClientRelationship.getUdid());
        values.put("DeviceName", deviceClientRelationship.getDeviceName());
        values.put("RSSI", deviceClientRelationship.getRssi());
        values.put("ScaleFirmwareVersion", deviceClientRelationship.getScaleVersion());
        values.put("BTFirmwareVersion", deviceClientRelationship.getFirmwareVersion());
        values.put("BetteryLevel", deviceClientRelationship.getBetteryLevel());
        values.put("Unit", deviceClientRelationship.getDeviceUnit());
        values.put("NoOfCreatedUsers", deviceClientRelationship.getNoOfUsers());
        values.put("AdvPackagesTimeInterval", deviceClientRelationship.getAdvPackagesTimeInterval());
        values.put("TXPower", deviceClientRelationship.getTxPower());
        values.put("UserDetectionLimit", deviceClientRelationship.getUserDetectionLimits());
        values.put("Time", deviceClientRelationship.getTime());
        values.put("IsTrusted", deviceClientRelationship.isTrusted());
        values.put("CreatedDate", deviceClientRelationship.getCreatedTime());
        values.put("UpdatedDate", deviceClientRelationship.getUpdatedDate());
        values.put("Revision", deviceClientRelationship.getRevision());
        values.put("DeletedDate", deviceClientRelationship.getDeletedDate());
        values.put("IsDeleted", deviceClientRelationship.isIsDeleted());
        values.put("GlobalTime", deviceClientRelationship.getGlobalTime());
        values.put("IsNewRecord", deviceClientRelationship.isIsNewRecord());
        values.put("Source", deviceClientRelationship.getSource());
        values.put("UpdatedSource", deviceClientRelationship.getUpdatedSource());
        values.put("OptionalDeviceName", deviceClientRelationship.getOptionalDeviceName());
        return values;
    }

    private void insertDeviceClientDetails(ArrayList<DeviceClientDetails> deviceClientDetails) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            for (int i = 0; i < deviceClientDetails.size(); i++) {
                DeviceClientDetails deviceClientDetail = deviceClientDetails.get(i);
                String sql = "Select * From DeviceClientDetails where Source=?";
                Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(deviceClientDetail.getSource())});
                ContentValues values;
                // Rows are matched by Source, not by a local id. When several rows share a Source,
                // only the first one's GlobalTime is compared, but the update below rewrites every
                // row with that Source.
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    Date date = null;
                    try {
                        int columnIndex = cursor.getColumnIndex("GlobalTime");
                        String globalTime = cursor.getString(columnIndex);
                        // Only the stored value is cut to its first 19 characters, so anything
                        // after the seconds is dropped before parsing. The incoming value below is
                        // parsed as it arrives. A stored value shorter than 19 characters throws
                        // an index exception, not a ParseException. That exception reaches the
                        // outer catch and ends the loop for every remaining item.
                        globalTime = globalTime.substring(0, 19);
                        // The stored time may use either of two layouts, and the presence of "T"
                        // picks the parser. The incoming time below gets the same choice.
                        if (globalTime.contains("T")) {
                            date = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(globalTime);
                        } else {
                            date = FORMATTER_HELPER.getDfymdhmsDashWithUTC().parse(globalTime);
                        }
                        Date date1 = null;

                        globalTime = deviceClientDetail.getGlobalTime();
                        if (globalTime.contains("T")) {
                            date1 = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(globalTime);
                        } else {
                            date1 = FORMATTER_HELPER.getDfymdhmsDashWithUTC().parse(globalTime);
                        }
                        // The server copy wins only when it is strictly newer. Equal times leave
                        // the local row untouched, so running the same batch again changes
                        // nothing.
                        if (date1.getTime() > date.getTime()) {
                            values = getDeviceClientDetailsContentValues(deviceClientDetail);
                            db.update(sync_DeviceClientDetails, values, "Source=?", new String[]{String.valueOf(deviceClientDetail.getSource())});
                        }
                    } catch (ParseException e) {
                        Log.e(TAG, "insertDeviceClientDetails()", e);
                        log.error("insertDeviceClientDetails() - ", e);
                    }
                } else {
                    // Deleted records that were never stored locally are skipped, so a deletion
                    // never creates a row.
                    if (!deviceClientDetail.isDeleted()) {
                        values = getDeviceClientDetailsContentValues(deviceClientDetail);
                        db.insert(sync_DeviceClientDetails, null, values);
                    }
                }
                // The cursor is closed only on the normal path. An exception thrown before this
                // line leaves it open until the connection closes.
                cursor.close();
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

    /**
     * This method also writes to the given object: it resolves the relationship's local id from
     * its Source and stores it on the detail before copying it. That lookup runs before the value
     * is put, so the row gets the resolved id, not the one that came in.
     */
    private ContentValues getDeviceClientDetailsContentValues(final DeviceClientDetails deviceClientDetail) {
        ContentValues values = new ContentValues();
        deviceClientDetail.setDeviceClientRelationshipId(getDeviceClientRelationshipId(deviceClientDetail.getDeviceClientRelationshipSource()));
        values.put("DeviceClientRelationshipID", deviceClientDetail.getDeviceClientRelationshipId());
        values.put("UUID", deviceClientDetail.getUuid());
        values.put("Initial", deviceClientDetail.getInitial());
        values.put("DOB", deviceClientDetail.getDob());
        values.put("Height", deviceClientDetail.getHeight());
        values.put("Gender", deviceClientDetail.getGender());
        values.put("ActivityLevel", deviceClientDetail.getActivityLevel());
        values.put("Status", deviceClientDetail.getStatus());
        values.put("Weight", deviceClientDetail.getWeight());
        values.put("BF", deviceClientDetail.getBf());
        values.put("LastWeightBFTime", deviceClientDetail.getLastWeightBfTime());
        values.put("CreatedDate", deviceClientDetail.getCreatedDate());
        values.put("UpdatedDate", deviceClientDetail.getUpdatedDate());
        values.put("Revision", deviceClientDetail.getRevision());
        values.put("DeletedDate", deviceClientDetail.getDeletedDate());
        values.put("IsDeleted", deviceClientDetail.isDeleted());
        values.put("GlobalTime", deviceClientDetail.getGlobalTime());
        values.put("IsNewRecord", deviceClientDetail.isNewRecord());
        values.put("Source", deviceClientDetail.getSource());
        values.put("UpdatedSource", deviceClientDetail.getUpdatedSource());
        // OldUUID is set only for positive values. An update with zero or less keeps whatever
        // OldUUID the row already holds.
        if (deviceClientDetail.getOldUuid() > 0) {
            values.put("OldUUID", deviceClientDetail.getOldUuid());
        }
        values.put("OfflineUser", deviceClientDetail.isOfflineUser());
        return values;
    }

    /**
     * Only existing rows are updated here. A setting whose Source has no local row is dropped, not
     * inserted.
     */
    private void insertGlucoseSetting(ArrayList<GlucoseSettings> glucoseSettings) {

        // There is no try/finally here. Any exception other than a ParseException skips the close
        // below and leaves the shared connection held.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < glucoseSettings.size(); i++) {
            GlucoseSettings glucoseSetting = glucoseSettings.get(i);
            String sql = "Select * From GlucoseSettings where Source=?";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(glucoseSetting.getSource())});
            ContentValues values;

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    Date date = null;
                    try {
                        int nUTCColumnIndex = cursor.getColumnIndex("GlobalTime");
                        String utcTime = cursor.getString(nUTCColumnIndex);
                        utcTime = utcTime.substring(0, 19);
                        date = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(utcTime);
                        // Unlike the device-client path, both sides must use the "T" layout. A
                        // stored or incoming time in the other layout throws ParseException, and
                        // that one item is skipped.
                        Date date1 = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(glucoseSetting.getGlobalTime());

                        if (date1.getTime() > date.getTime()) {

                            values = new ContentValues();
                            values.put("UserId", Constants.USER_ID);
                            values.put("DisplayUnit", glucoseSetting.getDisplayUnit());
                            // The in-memory copies are updated together with the row so that
                            // screens reading the constants see the new targets without reloading.
                            Constants.DisplayUnit = glucoseSetting.getDisplayUnit();
                            values.put("TargetStartValue_mmol", glucoseSetting.getTargetStartValue_mmol());
                            Constants.TargetStartValue_mmol = glucoseSetting.getTargetStartValue_mmol();
                            values.put("TargetEndValue_mmol", glucoseSetting.getTargetEndValue_mmol());
                            Constants.TargetEndValue_mmol = glucoseSetting.getTargetEndValue_mmol();
                            values.put("TargetStartValue_mgdl", glucoseSetting.getTargetStartValue_mgdl());
                            Constants.TargetStartValue_mgdl = glucoseSetting.getTargetStartValue_mgdl();
                            values.put("TargetEndValue_mgdl", glucoseSetting.getTargetEndValue_mgdl());
                            Constants.TargetEndValue_mgdl = glucoseSetting.getTargetEndValue_mgdl();
                            values.put("CreatedDate", glucoseSetting.getCreatedDate());
                            values.put("UpdatedDate", glucoseSetting.getUpdatedDate());
                            values.put("Revision", glucoseSetting.getRevision());
                            values.put("DeletedDate", glucoseSetting.getDeletedDate());
                            values.put("IsDeleted", glucoseSetting.getIsDeleted());
                            values.put("Source", glucoseSetting.getSource());
                            values.put("GlobalTime", glucoseSetting.getGlobalTime());
                            values.put("UpdatedSource", glucoseSetting.getUpdatedSource());
                            values.put("IsNewRecord", glucoseSetting.getIsNewRecord());
                            db.update(sync_GlucoseSettings, values, "Source=?", new String[]{String.valueOf(glucoseSetting.getSource())});
                            // These flags are raised only after the update call. Nothing here
                            // checks how many rows the update changed.
                            Constants.isGlucoseGraphNeedToUpdate = true;
                            Constants.isGlucoseRecordAddedOrUpdated = true;
                            Constants.UPDATE_GLUCOSE_GUAGE = true;
                        }
                    } catch (ParseException e) {
                        Log.e(TAG, "insertGlucoseSetting()", e);
                        log.error("insertGlucoseSetting() - ", e);
                    }
                }
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * This handles a single settings object. As with glucose settings, a Source that is not stored
     * locally is ignored.
     */
    private void insertActivitySensorSettings(final ActivitySensorSettings activitySensorSettings) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sql = "Select * From ASSettings where Source=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(activitySensorSettings.getSource())});
        ContentValues values;
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                Date date = null;
                try {
                    int nUTCColumnIndex = cursor.getColumnIndex("GlobalTime");
                    String utcTime = cursor.getString(nUTCColumnIndex);
                    utcTime = utcTime.substring(0, 19);
                    date = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(utcTime);
                    Date date1 = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(activitySensorSettings.getGlobalTime());

                    if (date1.getTime() > date.getTime()) {
                        values = new ContentValues();
                        values.put("UserId", Constants.USER_ID);
                        values.put("GoalSteps", activitySensorSettings.getGoalSteps());
                        values.put("WeightPound", activitySensorSettings.getWeightPound());
                        values.put("WeightKg", activitySensorSettings.getWeightKg());
                        values.put("StrideWalkCM", activitySensorSettings.getStrideWalkCM());
                        values.put("StrideWalkFt", activitySensorSettings.getStrideWalkFt());
                        values.put("StrideWalkInch", activitySensorSettings.getStrideWalkInch());
                        values.put("StrideRunCM", activitySensorSettings.getStrideRunCM());
                        values.put("StrideRunFt", activitySensorSettings.getStrideRunFt());
                        values.put("StrideRunInch", activitySensorSettings.getStrideRunInch());
                        values.put("CreatedDate", activitySensorSettings.getCreatedDate());
                        values.put("UpdatedDate", activitySensorSettings.getUpdatedDate());
                        values.put("Revision", activitySensorSettings.getRevision());
                        values.put("DeletedDate", activitySensorSettings.getDeletedDate());
                        values.put("IsDeleted", activitySensorSettings.getIsDeleted());
                        values.put("Source", activitySensorSettings.getSource());
                        values.put("GlobalTime", activitySensorSettings.getGlobalTime());
                        values.put("UpdatedSource", activitySensorSettings.getUpdatedSource());
                        values.put("IsNewRecord", activitySensorSettings.getIsNewRecord());
                        db.update(sync_ASSettings, values, "Source=?", new String[]{String.valueOf(activitySensorSettings.getSource())});
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "insertActivitySensorSettings()", e);
                    log.error("insertActivitySensorSettings() - ", e);
                }
            }
        }
        cursor.close();
        // This close runs only if nothing above threw an exception other than ParseException.
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * Existing rows are matched by Source and updated only if they are found. New sources are
     * never inserted.
     */
    private void insertDeviceClassDuration(ArrayList<DeviceClassDurationSetting> deviceClassDurationSettings) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        for (int i = 0; i < deviceClassDurationSettings.size(); i++) {
            DeviceClassDurationSetting deviceClassDurationSetting = deviceClassDurationSettings.get(i);
            String sql = "Select * From DeviceClassDurationSettings where Source=?";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(deviceClassDurationSetting.getSource())});
            ContentValues values;

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // The time check runs only when the stored Duration equals the incoming one. A
                    // changed Duration therefore never reaches the update, even when the server
                    // copy is newer. A null stored Duration throws here.
                    if (cursor.getString(cursor.getColumnIndex("Duration")).equals(deviceClassDurationSetting.getDuration())) {
                        Date date = null;
                        try {
                            int nUTCColumnIndex = cursor.getColumnIndex("GlobalTime");
                            String utcTime = cursor.getString(nUTCColumnIndex);
                            utcTime = utcTime.substring(0, 19);
                            date = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(utcTime);
                            Date date1 = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(deviceClassDurationSetting.getGlobalTime());

                            if (date1.getTime() > date.getTime()) {
                                values = new ContentValues();

                                values.put("UserId", Constants.USER_ID);
                                values.put("DeviceClassId", deviceClassDurationSetting.getDeviceClassId());
                                values.put("Duration", deviceClassDurationSetting.getDuration());
                                values.put("StartTime", deviceClassDurationSetting.getStartTime());
                                values.put("EndTime", deviceClassDurationSetting.getEndTime());
                                values.put("CreatedDate", deviceClassDurationSetting.getCreatedDate());
                                values.put("UpdatedDate", deviceClassDurationSetting.getUpdatedDate());
                                values.put("Revision", deviceClassDurationSetting.getRevision());
                                values.put("DeletedDate", deviceClassDurationSetting.getDeletedDate());
                                values.put("IsDeleted", deviceClassDurationSetting.getIsDeleted());
                                values.put("Source", deviceClassDurationSetting.getSource());
                                values.put("GlobalTime", deviceClassDurationSetting.getGlobalTime());
                                values.put("UpdatedSource", deviceClassDurationSetting.getUpdatedSource());
                                // IsNewRecord is not written, so an updated row keeps its local
                                // value.
                                db.update(sync_DeviceClassDuration, values, "Source=?", new String[]{String.valueOf(deviceClassDurationSetting.getSource())});
                            }
                        } catch (ParseException e) {
                            Log.e(TAG, "insertDeviceClassDuration()", e);
                            log.error("insertDeviceClassDuration() - ", e);
                        }
                    }
                }
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Matching, the strictly-newer rule and skip-if-deleted-when-absent follow the device-client
     * path. Only the "T" layout is accepted for GlobalTime.
     */
    private void insertScaleMeasurement(ArrayList<ScaleMeasurement> scaleMeasurements) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        for (int i = 0; i < scaleMeasurements.size(); i++) {
            ScaleMeasurement scaleMeasurement = scaleMeasurements.get(i);
            String sql = "Select * from ScaleMeasurements where Source=?";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(scaleMeasurement.getSource())});
            ContentValues values;
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                Date date = null;

                try {
                    int nGTColumnIndex = cursor.getColumnIndex("GlobalTime");
                    String GTTime = cursor.getString(nGTColumnIndex);
                    GTTime = GTTime.substring(0, 19);
                    date = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(GTTime);
                    Date date1 = FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(scaleMeasurement.getGlobalTime());

                    if (date1.getTime() > date.getTime()) {
                        // The values builder also reparses the measurement time. If that parse
                        // fails, the row is still written, with an empty MeasurementTime.
                        values = insertScaleMeasurementDetails(scaleMeasurement);
                        db.update(sync_ScaleMeasuremant, values, "Source=?", new String[]{String.valueOf(scaleMeasurement.getSource())});
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "insertScaleMeasurement()", e);
                    log.error("insertScaleMeasurement() - ", e);
                }
            } else {
                if (!scaleMeasurement.getIsDeleted()) {
                    values = insertScaleMeasurementDetails(scaleMeasurement);
                    db.insert(sync_ScaleMeasuremant, null, values);
                }
            }
            cursor.close();
        }
        // The connection is released only when the loop ends without an unchecked exception.
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * This builds column values only and does not write to the database.
     */
    private ContentValues insertScaleMeasurementDetails(final ScaleMeasurement scaleMeasurement) {
        ContentValues values = new ContentValues();

        values.put("UserId", Constants.USER_ID);
        values.put("MeasurementDate", scaleMeasurement.getMeasurementDate());
        String mTime = "";

        try {
            // The measurement time is read in the "T" layout and stored in the space-separated
            // layout. It stays an empty string if parsing fails, and the failure is only logged.
            Date date = FORMATTER_HELPER.getDfymdthmssDash().parse(scaleMeasurement.getMeasurementTimeWithDate());
            mTime = FORMATTER_HELPER.getDfymdhmsDash().format(date);
        } catch (ParseException e) {
            Log.e(TAG, "insertScaleMeasurementDetails()", e);
            log.error("insertScaleMeasurementDetails() - ", e);
        }
        values.put("MeasurementTime", mTime);

        values.put("WeightKg", scaleMeasurement.getWeightKg());
        values.put("WeightPound", scaleMeasurement.getWeightPound());

        // Composition fields are put only when they are positive. Zero or less means "not
        // measured", and the column is left out. On update, that keeps the old value. On insert,
        // it leaves the column default.
        if (scaleMeasurement.getBodyFatPct() > 0)
            values.put("BodyFatPct", scaleMeasurement.getBodyFatPct());
        if (scaleMeasurement.getBodyFatPctUpper() > 0)
            values.put("BodyFatPctUpper", scaleMeasurement.getBodyFatPctUpper());
        if (scaleMeasurement.getBodyFatPctLower() > 0)
            values.put("BodyFatPctLower", scaleMeasurement.getBodyFatPctLower());
        if (scaleMeasurement.getWaterPct() > 0)
            values.put("WaterPct", scaleMeasurement.getWaterPct());
        if (scaleMeasurement.getMusclePct() > 0)
            values.put("MusclePct", scaleMeasurement.getMusclePct());
        if (scaleMeasurement.getMusclePctUpper() > 0)
            values.put("MusclePctUpper", scaleMeasurement.getMusclePctUpper());
        if (scaleMeasurement.getMusclePctLower() > 0)
            values.put("MusclePctLower", scaleMeasurement.getMusclePctLower());
        if (scaleMeasurement.getBoneMassKg() > 0)
            values.put("BoneMassKg", scaleMeasurement.getBoneMassKg());
        if (scaleMeasurement.getBoneMassPound() > 0)
            values.put("BoneMassPound", scaleMeasurement.getBoneMassPound());

        // BMI and the energy values are always written, zero included.
        values.put("BMI", scaleMeasurement.getBMI());
        values.put("BMRKCal", scaleMeasurement.getBMRKCal());
        values.put("AMRKCal", scaleMeasurement.getAMRKCal());
        values.put("ActivityGrade", scaleMeasurement.getActivityGrade());
        values.put("Comment", scaleMeasurement.getComment());
        values.put("IncludeInGraph", scaleMeasurement.getIncludeInGraph());
        values.put("IsAddedManually", scaleMeasurement.getIsAddedManually());
        values.put("IsUpdatedManually", scaleMeasurement.getIsUpdatedManually());
        values.put("DeviceId", scaleMeasurement.getDeviceId());
        values.put("CreatedDate", scaleMeasurement.getCreatedDate());
        values.put("UpdatedDate", scaleMeasurement.getUpdatedDate());
        values.put("DeletedDate", scaleMeasurement.getDeletedDate());
        values.put("Revision", scaleMeasurement.getRevision());
        values.put("IsDeleted", scaleMeasurement.getIsDeleted());
        values.put("Impedance", scaleMeasurement.getImpedance());
        values.put("Source", scaleMeasurement.getSource());
        values.put("GlobalTime", scaleMeasurement.getGlobalTime());
        values.put("UpdatedSource", scaleMeasurement.getUpdatedSource());
        values.put("IsNewRecord", scaleMeasurement.getIsNewRecord());
        values.put("WeightGoalKg", scaleMeasurement.getWeightGoalKg());
        values.put("WeightGoalLb", scaleMeasurement.getWeightGoalLb());
        return values;
    }

}
