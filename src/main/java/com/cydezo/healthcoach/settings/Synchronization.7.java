package com.cydezo.healthcoach.settings;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.core.json.GlucoseMeasurements;
import com.obbetia.connect.healthmanager.core.json.MasterMedication;
import com.obbetia.connect.healthmanager.core.json.Medication;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges records received from the server into the local SQLite tables. Existing rows are matched
 * by Source, or by MasterMedicationId for master medications, and new rows are inserted only when
 * they are not marked deleted.
 */
public class Synchronization {

    private final Logger log = LoggerFactory.getLogger(Synchronization.class);
    private final String TAG;
    private String sync_BPMeasurements;
    private String sync_MasterMedication;
    private String sync_GlucoseMeasurement;

    private String sync_Medication;

    /**
     * Maps one scale measurement to column values for the scale table, with UserId taken from
     * Constants.USER_ID rather than from the record.
     */
    private ContentValues insertScaleMeasurementDetails(ScaleMeasurement scalemeasurement) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("UserId", Constants.USER_ID);
        contentValues.put("MeasurementDate", scalemeasurement.getMeasurementDate());
        // Parsing and formatting use the device default locale. The stored MeasurementTime uses a
        // space instead of "T". If parsing fails, an empty string is stored.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        String strMeasuredTime = "";
        try {
            Date dateMeasureTime = simpleDateFormat.parse(scalemeasurement.getMeasurementTimeWithDate());
            strMeasuredTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(dateMeasureTime);
        } catch (ParseException e) {
            Log.e(TAG, "insertScaleMeasurementDetails()", e);
            log.error("insertScaleMeasurementDetails() - ", e);
        }
        contentValues.put("MeasurementTime", strMeasuredTime);
        contentValues.put("WeightKg", scalemeasurement.getWeightKg());
        contentValues.put("WeightPound", scalemeasurement.getWeightPound());
        // The body-composition values are only put when they are greater than zero. A zero or
        // negative value leaves the column out of the ContentValues, so the insert or update does
        // not set it at all.
        if (scalemeasurement.getBodyFatPct() > 0) {
            contentValues.put("BodyFatPct", scalemeasurement.getBodyFatPct());
        }
        if (scalemeasurement.getBodyFatPctUpper() > 0) {
            contentValues.put("BodyFatPctUpper", scalemeasurement.getBodyFatPctUpper());
        }

        if (scalemeasurement.getBodyFatPctLower() > 0) {
            contentValues.put("BodyFatPctLower", scalemeasurement.getBodyFatPctLower());
        }

        if (scalemeasurement.getWaterPct() > 0) {
            contentValues.put("WaterPct", scalemeasurement.getWaterPct());
        }

        if (scalemeasurement.getMusclePct() > 0) {
            contentValues.put("MusclePct", scalemeasurement.getMusclePct());
        }

        if (scalemeasurement.getMusclePctUpper() > 0) {
            contentValues.put("MusclePctUpper", scalemeasurement.getMusclePctUpper());
        }

        if (scalemeasurement.getMusclePctLower() > 0) {
            contentValues.put("MusclePctLower", scalemeasurement.getMusclePctLower());
        }

        if (scalemeasurement.getBoneMassKg() > 0) {
            contentValues.put("BoneMassKg", scalemeasurement.getBoneMassKg());
        }

        if (scalemeasurement.getBoneMassPound() > 0) {
            contentValues.put("BoneMassPound", scalemeasurement.getBoneMassPound());
        }

        // BMI, the calorie values and the activity grade are always written, including when they
        // are zero.
        contentValues.put("BMI", scalemeasurement.getBMI());
        contentValues.put("BMRKCal", scalemeasurement.getBMRKCal());
        contentValues.put("AMRKCal", scalemeasurement.getAMRKCal());
        contentValues.put("ActivityGrade", scalemeasurement.getActivityGrade());
        contentValues.put("Comment", scalemeasurement.getComment());
        contentValues.put("IncludeInGraph", scalemeasurement.getIncludeInGraph());
        contentValues.put("IsAddedManually", scalemeasurement.getIsAddedManually());
        contentValues.put("IsUpdatedManually", scalemeasurement.getIsUpdatedManually());
        contentValues.put("DeviceId", scalemeasurement.getDeviceId());
        contentValues.put("CreatedDate", scalemeasurement.getCreatedDate());
        contentValues.put("UpdatedDate", scalemeasurement.getUpdatedDate());
        contentValues.put("DeletedDate", scalemeasurement.getDeletedDate());
        contentValues.put("Revision", scalemeasurement.getRevision());
        contentValues.put("IsDeleted", scalemeasurement.getIsDeleted());
        contentValues.put("Impedance", scalemeasurement.getImpedance());
        contentValues.put("Source", scalemeasurement.getSource());
        contentValues.put("GlobalTime", scalemeasurement.getGlobalTime());
        contentValues.put("UpdatedSource", scalemeasurement.getUpdatedSource());
        contentValues.put("IsNewRecord", scalemeasurement.getIsNewRecord());


        return contentValues;

    }

    /**
     * Syncs blood pressure measurements. A known Source is updated only when the server GlobalTime
     * is later than the stored one; an unknown Source is inserted unless it is deleted.
     */
    private void insertMeasurements(ArrayList<BPMeasurements> arrBpMeasurements) {
        // Each open is paired with exactly one closeDatabase call after the loop. Code that
        // returns early from this method would leave that count unbalanced.
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();

        for (int i = 0; i < arrBpMeasurements.size(); i++) {
            BPMeasurements measurements = arrBpMeasurements.get(i);
            String[] sourceArgs = new String[]{String.valueOf(measurements.getSource())};
            Cursor cursor = sqLiteDatabase.rawQuery("Select * from Measurements where Source=?", sourceArgs);
            // Rows are matched on Source, not on a local id. A server record with a Source that is
            // already known becomes an update, and any other becomes an insert.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    // Both timestamps are parsed in UTC so that they are read on the same clock;
                    // only their order matters, not the zone itself.
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                    String localGlobalTime = cursor.getString(cursor.getColumnIndex("GlobalTime"));
                    Date date1 = null, date2 = null;
                    try {
                        // The stored GlobalTime is cut to its first 19 characters, the length of
                        // "yyyy-MM-ddTHH:mm:ss", so any extra suffix such as fractional seconds or
                        // an offset is dropped before parsing. The stored value must therefore be
                        // at least 19 characters long.
                        date1 = simpleDateFormat.parse(localGlobalTime.substring(0, 19));
                        // The server GlobalTime is parsed as it is, so it must already match the
                        // 19-character pattern. Only its leading part is read, because
                        // SimpleDateFormat.parse stops at the end of the pattern.
                        date2 = simpleDateFormat.parse(measurements.getGlobalTime());

                    } catch (ParseException e) {
                        Log.e(TAG, "insertMeasurements()", e);
                        log.error("insertMeasurements() - ", e);
                    }
                    // Only overwrite the local row when the server copy is newer
                    if (date2.getTime() > date1.getTime()) {
                        // If the two timestamps are equal, the local row is left untouched, so a
                        // sync that is run again changes nothing.
                        ContentValues contentValues = insertBPMeasurementDetails(measurements);
                        // The update targets every row with this Source. Only the first row was
                        // used for the time check.
                        sqLiteDatabase.update(sync_BPMeasurements, contentValues, "Source=?", sourceArgs);
                    }
                }
            } else {
                // A server record that is already marked deleted and has no local copy is skipped,
                // so deletions never create new rows.
                if (!measurements.isIsDeleted()) {
                    ContentValues contentValues = insertBPMeasurementDetails(measurements);
                    sqLiteDatabase.insert(sync_BPMeasurements, null, contentValues);
                }
            }
            // The cursor is closed on every iteration before the next query opens a new one.
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Maps one blood pressure measurement to column values. The date and time are reformatted and
     * MAD is derived from systolic and diastolic.
     */
    private ContentValues insertBPMeasurementDetails(BPMeasurements measurements) {

        ContentValues contentValues = new ContentValues();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        contentValues.put("UserId", Constants.USER_ID);
        // MeasurementDate keeps only the yyyy-MM-dd part of the server value. If parsing fails, an
        // empty string is stored.
        String strMeasureDate = "";
        try {
            Date dateMeasureTime = simpleDateFormat.parse(measurements.getMeasurementDate());
            strMeasureDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(dateMeasureTime);
        } catch (ParseException e) {
            Log.e(TAG, "insertBPMeasurementDetails()", e);
            log.error("insertBPMeasurementDetails() - ", e);
        }
        contentValues.put("MeasurementDate", strMeasureDate);
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        // MeasurementTime is rewritten from the ISO "T" form to a space-separated date and time.
        // If parsing fails, it stays an empty string and is still written.
        String strMeasuredTime = "";
        try {
            Date dateMeasureTime = simpleDateFormat1.parse(measurements.getMeasurementTimeWithDate());
            strMeasuredTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(dateMeasureTime);
        } catch (ParseException e) {
            Log.e(TAG, "insertBPMeasurementDetails()", e);
            log.error("insertBPMeasurementDetails() - ", e);
        }

        // Mean arterial pressure: diastolic plus a third of the pulse pressure
        long lMAD = 0;
        int systolic = measurements.getSystolic();
        int diastolic = measurements.getDiastolic();
        try {
            // Example of the MAD calculation: systolic 120 and diastolic 80 give 80 + 40/3 =
            // 93.33, which rounds to 93. When systolic is below diastolic, the result falls under
            // diastolic.
            double noThreeXSub = (systolic - diastolic) * 0.3333333333333333;
            double mad = diastolic + noThreeXSub;
            lMAD = Math.round(mad);
        } catch (Exception ex) {
            Log.e(TAG, "insertBPMeasurementDetails()", ex);
            log.error("insertBPMeasurementDetails() - ", ex);
            // The fallback adds 1 to the pulse pressure before taking a third. For 120/80 it gives
            // 80 + 41/3 = 93.67, which rounds to 94.
            double noThreeXSub = (systolic - diastolic + 1) * 0.3333333333333333;
            double mad = diastolic + noThreeXSub;
            lMAD = Math.round(mad);
        }
        // Math.round returns a long; the MAD column stores it as an int.
        int intMAD = (int) lMAD;

        contentValues.put("MeasurementTime", strMeasuredTime);
        contentValues.put("Systolic", systolic);
        contentValues.put("Diastolic", diastolic);
        contentValues.put("Pulse", measurements.getPulse());
        contentValues.put("Comment", measurements.getComment());
        contentValues.put("IncludeInGraph", measurements.isIncludeInGraph());
        contentValues.put("IsAddedManually", measurements.isIsAddedManually());
        contentValues.put("IsUpdatedManually", measurements.isIsUpdatedManually());
        contentValues.put("DeviceId", measurements.getDeviceId());
        String durationType = measurements.getDeviceDuration();
        // The text duration from the server is turned into the local setting id through
        // getDeviceDurationId before it is stored.
        int intDeviceDurationId = getDeviceDurationId(durationType);
        contentValues.put("DeviceClassDurationSettingId", intDeviceDurationId);
        contentValues.put("HeartRhythmDisorder", measurements.isHeartRhythmDisturbance());
        contentValues.put("RestingIndicator", measurements.getRestIndicator());
        contentValues.put("CreatedDate", measurements.getCreatedDate());
        contentValues.put("UpdatedDate", measurements.getUpdatedDate());
        contentValues.put("Revision", measurements.getRevision());
        contentValues.put("DeletedDate", measurements.getDeletedDate());
        contentValues.put("IsDeleted", measurements.isIsDeleted());
        contentValues.put("MAD", intMAD);
        contentValues.put("Source", measurements.getSource());
        contentValues.put("GlobalTime", measurements.getGlobalTime());
        contentValues.put("UpdatedSource", measurements.getUpdatedSource());
        contentValues.put("IsNewRecord", measurements.isIsNewRecord());

        return contentValues;
    }

    /**
     * Syncs glucose measurements with the same Source and GlobalTime rules used for blood
     * pressure.
     */
    private void insertGlucoseMeasurement(ArrayList<GlucoseMeasurements> arrGlucoseMeasurements) {

        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < arrGlucoseMeasurements.size(); i++) {
            GlucoseMeasurements glucoseMeasurements = arrGlucoseMeasurements.get(i);
            String[] sourceArgs = new String[]{String.valueOf(glucoseMeasurements.getSource())};
            Cursor cursor = sqLiteDatabase.rawQuery("Select * from GlucoseMeasurements where Source=?", sourceArgs);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                    String localGlobalTime = cursor.getString(cursor.getColumnIndex("GlobalTime"));
                    Date date1 = null, date2 = null;
                    try {
                        date1 = simpleDateFormat.parse(localGlobalTime.substring(0, 19));
                        date2 = simpleDateFormat.parse(glucoseMeasurements.getGlobalTime());

                    } catch (ParseException e) {
                        Log.e(TAG, "insertGlucoseMeasurement()", e);
                        log.error("insertGlucoseMeasurement() - ", e);
                    }
                    // Only overwrite the local row when the server copy is newer
                    if (date2.getTime() > date1.getTime()) {
                        ContentValues contentValues = insertGlucoseMeasurementDetails(glucoseMeasurements);
                        sqLiteDatabase.update(sync_GlucoseMeasurement, contentValues, "Source=?", sourceArgs);
                    }
                }

            } else {
                if (!glucoseMeasurements.isIsDeleted()) {
                    ContentValues contentValues = insertGlucoseMeasurementDetails(glucoseMeasurements);
                    sqLiteDatabase.insert(sync_GlucoseMeasurement, null, contentValues);
                }
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Maps one glucose measurement to column values, storing both the mg/dL and mmol/L sugar
     * levels as supplied.
     */
    private ContentValues insertGlucoseMeasurementDetails(GlucoseMeasurements glucoseMeasurements) {
        ContentValues contentValues = new ContentValues();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        contentValues.put("UserId", Constants.USER_ID);
        // Unlike the blood pressure path, MeasurementDate here is built from
        // MeasurementTimeWithDate and keeps the full date and time, so it holds the same string as
        // MeasurementTime.
        String strMeasureDate = "";
        try {
            Date dateMeasureTime = simpleDateFormat.parse(glucoseMeasurements.getMeasurementTimeWithDate());
            strMeasureDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(dateMeasureTime);
        } catch (ParseException e) {
            Log.e(TAG, "insertGlucoseMeasurementDetails()", e);
            log.error("insertGlucoseMeasurementDetails() - ", e);
        }
        contentValues.put("MeasurementDate", strMeasureDate);
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        String strMeasuredTime = "";
        try {
            Date dateMeasureTime = simpleDateFormat1.parse(glucoseMeasurements.getMeasurementTimeWithDate());
            strMeasuredTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(dateMeasureTime);
        } catch (ParseException e) {
            Log.e(TAG, "insertGlucoseMeasurementDetails()", e);
            log.error("insertGlucoseMeasurementDetails() - ", e);
        }
        contentValues.put("MeasurementTime", strMeasuredTime);
        contentValues.put("SugarLevel_mgdl", glucoseMeasurements.getSugarLevelMgDL());
        contentValues.put("SugarLevel_mmol", glucoseMeasurements.getSugarLevelMMOLL());
        contentValues.put("Comment", glucoseMeasurements.getComment());
        contentValues.put("IncludeInGraph", glucoseMeasurements.isIncludeInGraph());
        contentValues.put("IsAddedManually", glucoseMeasurements.isIsAddedManually());
        contentValues.put("IsUpdatedManually", glucoseMeasurements.isIsUpdatedManually());
        contentValues.put("DeviceId", glucoseMeasurements.getDeviceId());
        int intDeviceDurationId = getDeviceDurationId(glucoseMeasurements.getDeviceDuration());
        contentValues.put("DeviceClassDurationSettingId", intDeviceDurationId);
        contentValues.put("Marking", glucoseMeasurements.getMarking());
        contentValues.put("CreatedDate", glucoseMeasurements.getCreatedDate());
        contentValues.put("UpdatedDate", glucoseMeasurements.getUpdatedDate());
        contentValues.put("Revision", glucoseMeasurements.getRevision());
        contentValues.put("DeletedDate", glucoseMeasurements.getDeletedDate());
        contentValues.put("IsDeleted", glucoseMeasurements.isIsDeleted());
        contentValues.put("Source", glucoseMeasurements.getSource());
        contentValues.put("GlobalTime", glucoseMeasurements.getGlobalTime());
        contentValues.put("UpdatedSource", glucoseMeasurements.getUpdatedSource());
        contentValues.put("IsNewRecord", glucoseMeasurements.isIsNewRecord());
        return contentValues;
    }

    /**
     * Syncs medications with the same Source and GlobalTime rules used for measurements.
     */
    private void insertMedications(ArrayList<Medication> arrMedications) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < arrMedications.size(); i++) {
            Medication mMedication = arrMedications.get(i);
            String[] sourceArgs = new String[]{String.valueOf(mMedication.getSource())};
            Cursor cursor = sqLiteDatabase.rawQuery("Select * from Medication where Source=?", sourceArgs);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                    String localGlobalTime = cursor.getString(cursor.getColumnIndex("GlobalTime"));
                    Date date1 = null, date2 = null;
                    try {
                        date1 = simpleDateFormat.parse(localGlobalTime.substring(0, 19));
                        date2 = simpleDateFormat.parse(mMedication.getGlobalTime());

                    } catch (ParseException e) {
                        Log.e(TAG, "insertMedications()", e);
                        log.error("insertMedications() - ", e);
                    }
                    // Only overwrite the local row when the server copy is newer
                    if (date2.getTime() > date1.getTime()) {
                        ContentValues contentValues = insertMedicationDetails(mMedication);
                        sqLiteDatabase.update(sync_Medication, contentValues, "Source=?", sourceArgs);
                    }

                }
            } else {
                if (!mMedication.getIsDeleted()) {
                    ContentValues contentValues = insertMedicationDetails(mMedication);
                    sqLiteDatabase.insert(sync_Medication, null, contentValues);
                }

            }

            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Maps one medication to column values; every field is copied as supplied, with no date
     * reformatting.
     */
    private ContentValues insertMedicationDetails(Medication mMedication) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("UserId", Constants.USER_ID);
        contentValues.put("MedicationName", mMedication.getMedicationName());
        contentValues.put("Strength", mMedication.getStrength());
        contentValues.put("StrengthUnit", mMedication.getStrengthUnit());
        contentValues.put("Dose", mMedication.getDose());
        contentValues.put("DoseUnit", mMedication.getDoseUnit());
        contentValues.put("HowTaken", mMedication.getHowTaken());
        contentValues.put("HowOftenTaken", mMedication.getHowOftenTaken());
        contentValues.put("ReasonForTaking", mMedication.getReasonForTaking());
        contentValues.put("Note", mMedication.getNote());
        contentValues.put("CreatedDate", mMedication.getCreatedDate());
        contentValues.put("UpdatedDate", mMedication.getUpdatedDate());
        contentValues.put("UpdatedSource", mMedication.getUpdatedSource());
        contentValues.put("DeletedDate", mMedication.getDeletedDate());
        contentValues.put("IsDeleted", mMedication.getIsDeleted());
        contentValues.put("Source", mMedication.getSource());
        contentValues.put("GlobalTime", mMedication.getGlobalTime());
        contentValues.put("Revision", mMedication.getRevision());
        contentValues.put("IsNewRecord", mMedication.getIsNewRecord());
        return contentValues;
    }

    /**
     * Syncs the master medication list by id. Existing entries are always overwritten, and new
     * entries are inserted only when they are not deleted.
     */
    private void insertMasterMedication(ArrayList<MasterMedication> arrMasterMedications) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        for (int i = 0; i < arrMasterMedications.size(); i++) {
            MasterMedication mMasterMedications = arrMasterMedications.get(i);
            // One ContentValues is built per record and used for either the update or the insert.
            ContentValues contentValues = new ContentValues();
            contentValues.put("MasterMedicationId", mMasterMedications.getMedicationId());
            contentValues.put("MedicationName", mMasterMedications.getMedicationName());
            contentValues.put("CreatedDate", mMasterMedications.getCreatedDate());
            contentValues.put("UpdatedDate", mMasterMedications.getUpdatedDate());
            contentValues.put("Revision", mMasterMedications.getRevision());
            contentValues.put("DeletedDate", mMasterMedications.getDeletedDate());
            contentValues.put("IsDeleted", mMasterMedications.getIsDeleted());

            // Master medications are matched on MasterMedicationId, with the id concatenated into
            // the SQL text rather than bound as an argument.
            Cursor cursor = sqLiteDatabase.rawQuery("select * from MedicationMaster where MasterMedicationId=" + mMasterMedications.getMedicationId(), null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // Unlike the other sync methods, an existing master medication is overwritten
                    // with no GlobalTime comparison, and its IsDeleted and DeletedDate come from
                    // the server.
                    sqLiteDatabase.update(sync_MasterMedication, contentValues, "MasterMedicationId=" + mMasterMedications.getMedicationId(), null);

                }
            } else {

                // As in the other tables, a record that is already deleted is not inserted when no
                // local copy exists.
                if (!mMasterMedications.getIsDeleted()) {
                    sqLiteDatabase.insert(sync_MasterMedication, null, contentValues);
                }

            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

}
