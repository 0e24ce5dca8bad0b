package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.core.json.GlucoseMeasurements;
import com.obbetia.connect.healthmanager.core.json.MedicationTaken;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps synced server records (glucose, blood pressure, medication) into local table rows. Every
 * row it builds is stamped with the current Constants.USER_ID, not a user taken from the incoming
 * record.
 */
public class SynchronizationDataHelper {

    private static final String TAG;
    private final Logger log = LoggerFactory.getLogger(DeviceDataHelper.class);

    private String sync_GlucoseMeasurement = "GlucoseMeasurements";
    private String sync_Medication = "Medication";

    /**
     * Builds a MedicationTaken row. Medication date and time are both parsed with the T-separated
     * pattern and re-written with the dash pattern. If either parse fails, neither
     * MedicationTakenDate nor MedicationTakenTime is put, and the row carries no value for them.
     */
    private ContentValues insertMedicationTakenDetails(MedicationTaken sharedRecords) {

        ContentValues cv = new ContentValues();
        cv.put("UserId", Constants.USER_ID);
        cv.put("MedicationName", sharedRecords.getMedicationName());
        cv.put("Strength", sharedRecords.getStrength());
        cv.put("StrengthUnit", sharedRecords.getStrengthUnit());
        cv.put("Dose", sharedRecords.getDose());
        cv.put("DoseUnit", sharedRecords.getDoseUnit());
        cv.put("HowTaken", sharedRecords.getHowTaken());
        cv.put("HowOftenTaken", sharedRecords.getHowOftenTaken());
        cv.put("ReasonForTaking", sharedRecords.getReasonForTaking());
        cv.put("Note", sharedRecords.getNote());
        cv.put("CreatedDate", sharedRecords.getCreatedDate());
        cv.put("UpdatedDate", sharedRecords.getUpdatedDate());
        cv.put("UpdatedSource", sharedRecords.getUpdatedSource());
        cv.put("DeletedDate", sharedRecords.getDeletedDate());
        cv.put("IsDeleted", sharedRecords.getIsDeleted());
        cv.put("Source", sharedRecords.getSource());
        cv.put("GlobalTime", sharedRecords.getGlobalTime());
        cv.put("Revision", sharedRecords.getRevision());
        cv.put("MedicationSource", sharedRecords.getMedicationSource());

        try {
            Date mMedDate = Constants.getDateStringToDateFormationParse(sharedRecords.getMedicationDate(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
            Date mMedTime = Constants.getDateStringToDateFormationParse(sharedRecords.getMedicationTime(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
            String strMedDate = Constants.getDateFormatting(mMedDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
            String strMedTime = Constants.getDateFormatting(mMedTime, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
            cv.put("MedicationTakenDate", strMedDate);
            cv.put("MedicationTakenTime", strMedTime);
        } catch (ParseException e) {
            log.error(TAG + "insertMedicationTakenDetails: Error inserting date/time" + e);
        }
        return cv;
    }

    /**
     * Builds a blood pressure row. MeasurementDate keeps only year-month-day, while
     * MeasurementTime keeps the full date and time. A value that fails to parse is stored as an
     * empty string rather than left out.
     */
    private ContentValues insertBPMeasurementDetails(BPMeasurements mBPMeasurement) {

        ContentValues cv = new ContentValues();
        cv.put("UserId", Constants.USER_ID);

        String measurementDate = "", measurementTime = "";

        try {
            Date mdate = Constants.getDateStringToDateFormationParse(mBPMeasurement.getMeasurementDate(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);
            measurementDate = Constants.getDateFormatting(mdate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
        } catch (ParseException e) {
            Log.e(TAG, "insertBPMeasurementDetails()", e);
            log.error("insertBPMeasurementDetails() - ", e);
        }
        cv.put("MeasurementDate", measurementDate);

        try {
            Date mdate = Constants.getDateStringToDateFormationParse(mBPMeasurement.getMeasurementTimeWithDate(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);
            measurementTime = Constants.getDateFormatting(mdate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
        } catch (ParseException e) {
            Log.e(TAG, "insertBPMeasurementDetails()", e);
            log.error("insertBPMeasurementDetails() - ", e);
        }

        int diastolic = mBPMeasurement.getDiastolic();
        int systolic = mBPMeasurement.getSystolic();
        // Mean arterial pressure: diastolic + one third of the pulse pressure
        long mad;
        try {
            // Mean arterial pressure rounded to a whole number. For systolic 120 and diastolic 80
            // this is 80 + 40 / 3.0 = 93.33, which rounds to 93. Dividing by 3.0 keeps the
            // fraction, so the rounding happens on the true value and not on a truncated integer.
            mad = Math.round((double) diastolic + (systolic - diastolic) / 3.0);
        } catch (Exception e) {
            Log.e(TAG, "insertBPMeasurementDetails()", e);
            log.error("insertBPMeasurementDetails() - ", e);
            mad = Math.round((double) diastolic + (systolic - diastolic + 1) / 3.0);
        }

        cv.put("MeasurementTime", measurementTime);
        cv.put("Systolic", systolic);
        cv.put("Diastolic", diastolic);
        cv.put("Pulse", mBPMeasurement.getPulse());
        cv.put("Comment", mBPMeasurement.getComment());
        cv.put("IncludeInGraph", mBPMeasurement.isIncludeInGraph());
        cv.put("IsAddedManually", mBPMeasurement.isIsAddedManually());
        cv.put("IsUpdatedManually", mBPMeasurement.isIsUpdatedManually());
        cv.put("DeviceId", mBPMeasurement.getDeviceId());
        // Stores the local settings id for the duration text, or 0 when this user has no matching
        // DeviceClassDurationSettings row.
        cv.put("DeviceClassDurationSettingId", getDeviceDurationId(mBPMeasurement.getDeviceDuration()));
        cv.put("HeartRhythmDisorder", mBPMeasurement.isHeartRhythmDisturbance());
        cv.put("RestingIndicator", mBPMeasurement.getRestIndicator());
        cv.put("CreatedDate", mBPMeasurement.getCreatedDate());
        cv.put("UpdatedDate", mBPMeasurement.getUpdatedDate());
        cv.put("Revision", mBPMeasurement.getRevision());
        cv.put("DeletedDate", mBPMeasurement.getDeletedDate());
        cv.put("IsDeleted", mBPMeasurement.isIsDeleted());
        cv.put("MAD", (int) mad);
        cv.put("Source", mBPMeasurement.getSource());
        cv.put("GlobalTime", mBPMeasurement.getGlobalTime());
        cv.put("UpdatedSource", mBPMeasurement.getUpdatedSource());
        cv.put("IsNewRecord", mBPMeasurement.isIsNewRecord());

        return cv;
    }

    /**
     * Sorts incoming glucose records before writing them. A record whose Source already exists
     * goes to the update batch, but only if its GlobalTime is strictly later. Otherwise the record
     * is matched through checkDuplicateForInsertWhileSync. A newer duplicate replaces the older
     * row by deleting it and inserting the new one. A record with no match is inserted unless it
     * is flagged deleted. Equal or older timestamps are dropped.
     */
    public void insertGlucoseMeasurement1(ArrayList<GlucoseMeasurements> glucoseMeasurementsList) {
        ArrayList<GlucoseMeasurements> listToInsert = new ArrayList<>();
        ArrayList<GlucoseMeasurements> listToUpdate = new ArrayList<>();
        for (GlucoseMeasurements glucoseMeasurements : glucoseMeasurementsList) {

            // A non-null result is the stored GlobalTime for that Source and marks the record as
            // already present.
            String globalTime = checkMeasurementAlreadyExists(glucoseMeasurements.getSource());
            if (globalTime != null) {
                Date existingdate = null, incomingdate = null;
                try {
                    existingdate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(globalTime);
                    incomingdate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(glucoseMeasurements.getGlobalTime());
                } catch (ParseException e) {
                    Log.e(TAG, "insertGlucoseMeasurement()", e);
                    log.error("insertGlucoseMeasurement() - ", e);
                }
                if (incomingdate.getTime() > existingdate.getTime()) {
                    listToUpdate.add(glucoseMeasurements);
                }
            } else {
                GlucoseMeasurements existingGluco = checkDuplicateForInsertWhileSync(glucoseMeasurements);
                // An id above 0 means a matching local row was found; 0 or less means none was.
                if (existingGluco.getGlucoseMeasurementID() > 0) {
                    Date existingdate = null, incomingdate = null;
                    try {
                        existingdate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(existingGluco.getGlobalTime());
                        incomingdate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(glucoseMeasurements.getGlobalTime());
                    } catch (ParseException e) {
                        Log.e(TAG, "insertGlucoseMeasurement()", e);
                        log.error("insertGlucoseMeasurement() - ", e);
                    }
                    if (incomingdate.getTime() > existingdate.getTime()) {
                        deleteMeasurement(existingGluco);
                        listToInsert.add(glucoseMeasurements);
                    }
                } else if (!glucoseMeasurements.isIsDeleted()) {
                    listToInsert.add(glucoseMeasurements);
                }
            }
        }
        // Inserts run before updates, and each batch is written in a single call rather than per
        // record.
        if (listToInsert.size() > 0) {
            insertGlucoseMeasurementForSync(listToInsert);
        }
        if (listToUpdate.size() > 0) {
            updateGlucoseMeasurementForSync(listToUpdate);
        }
    }

    /**
     * Upserts glucose records keyed by Source, using one database handle for the whole loop. An
     * existing row is overwritten only when the incoming GlobalTime is strictly later. A missing
     * row is inserted only when the record is not flagged deleted, so a deletion for a row this
     * device never had leaves nothing behind.
     */
    public void insertGlucoseMeasurement(ArrayList<GlucoseMeasurements> glucoseMeasurementsList) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {

            for (int i = 0; i < glucoseMeasurementsList.size(); i++) {
                GlucoseMeasurements glucoseMeasurement = glucoseMeasurementsList.get(i);

                // Source is the match key, so only the first row with that Source is compared and
                // updated by Source.
                Cursor cur = db.rawQuery("Select * from GlucoseMeasurements where Source=?",
                        new String[]{String.valueOf(glucoseMeasurement.getSource())});
                if (cur.getCount() > 0 && cur.moveToFirst()) {
                    Date existingdate = null, incomingdate = null;
                    try {
                        // Keeps the first 19 characters, the length of a yyyy-MM-ddTHH:mm:ss
                        // timestamp, so any fraction or zone suffix on the stored value is cut
                        // before parsing. A stored value shorter than 19 characters throws here.
                        // That exception is not a ParseException, so it reaches the outer catch
                        // and stops processing of all remaining records in the list.
                        String globaltime=cur.getString(cur.getColumnIndex("GlobalTime")).substring(0, 19);
                        existingdate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(globaltime);
                        incomingdate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(glucoseMeasurement.getGlobalTime());
                    } catch (ParseException e) {
                        Log.e(TAG, "insertGlucoseMeasurement()", e);
                        log.error("insertGlucoseMeasurement() - ", e);
                    }
                    // Last writer wins by GlobalTime. When the timestamps are equal, the local row
                    // is kept.
                    if (incomingdate.getTime() > existingdate.getTime()) {
                        ContentValues glucoseMeasurements = insertGlucoseMeasurementDetails(glucoseMeasurement);
                        db.update(sync_GlucoseMeasurement, glucoseMeasurements, "Source=?",
                                new String[]{String.valueOf(glucoseMeasurement.getSource())});
                    }
                } else if (!glucoseMeasurement.isIsDeleted()) {
                    ContentValues glucoseMeasurements = insertGlucoseMeasurementDetails(glucoseMeasurement);
                    db.insert(sync_GlucoseMeasurement, null, glucoseMeasurements);
                }
                // The cursor is closed only after the row has been read and any write is done. An
                // exception before this line skips the close.
                cur.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertGlucoseMeasurement : " + e);
            log.error(TAG + ":" + "insertGlucoseMeasurement", e);

        } finally {
            // Every openDatabase call is paired with closeDatabase through DatabaseManager, even
            // after an error.
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Builds a glucose row. MeasurementDate and MeasurementTime both come from
     * getMeasurementTimeWithDate and are written with the full dash pattern, so the two columns
     * hold the same text.
     */
    private ContentValues insertGlucoseMeasurementDetails(GlucoseMeasurements glucoseMeasurements) {

        ContentValues cv = new ContentValues();
        cv.put("UserId", Constants.USER_ID);

        String measurementDate = "", measurementTime = "";

        try {
            Date mdate = Constants.getDateStringToDateFormationParse(glucoseMeasurements.getMeasurementTimeWithDate(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);
            measurementDate = Constants.getDateFormatting(mdate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
        } catch (ParseException e) {
            Log.e(TAG, "insertGlucoseMeasurementDetails()", e);
            log.error("insertGlucoseMeasurementDetails() - ", e);
        }
        cv.put("MeasurementDate", measurementDate);

        try {
            Date mdate = Constants.getDateStringToDateFormationParse(glucoseMeasurements.getMeasurementTimeWithDate(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);
            measurementTime = Constants.getDateFormatting(mdate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
        } catch (ParseException e) {
            Log.e(TAG, "insertGlucoseMeasurementDetails()", e);
            log.error("insertGlucoseMeasurementDetails() - ", e);
        }
        cv.put("MeasurementTime", measurementTime);

        cv.put("SugarLevel_mgdl", glucoseMeasurements.getSugarLevelMgDL());
        double sugar=glucoseMeasurements.getSugarLevelMMOLL();
        // Rounds mmol/L to one decimal place. For example, 5.46 becomes 54.6 after multiplying by
        // 10, rounds to 55, and divides back to 5.5. The mg/dL value is stored unrounded.
        cv.put("SugarLevel_mmol", (Math.round(sugar * 10.0d) / 10.0d));
        cv.put("Comment", glucoseMeasurements.getComment());
        cv.put("IncludeInGraph", glucoseMeasurements.isIncludeInGraph());
        cv.put("IsAddedManually", glucoseMeasurements.isIsAddedManually());
        cv.put("IsUpdatedManually", glucoseMeasurements.isIsUpdatedManually());
        cv.put("DeviceId", glucoseMeasurements.getDeviceId());
        cv.put("DeviceClassDurationSettingId", getDeviceDurationId(glucoseMeasurements.getDeviceDuration()));
        cv.put("Marking", glucoseMeasurements.getMarking());
        cv.put("CreatedDate", glucoseMeasurements.getCreatedDate());
        cv.put("UpdatedDate", glucoseMeasurements.getUpdatedDate());
        cv.put("Revision", glucoseMeasurements.getRevision());
        cv.put("DeletedDate", glucoseMeasurements.getDeletedDate());
        cv.put("IsDeleted", glucoseMeasurements.isIsDeleted());
        cv.put("Source", glucoseMeasurements.getSource());
        cv.put("GlobalTime", glucoseMeasurements.getGlobalTime());
        cv.put("UpdatedSource", glucoseMeasurements.getUpdatedSource());
        cv.put("IsNewRecord", glucoseMeasurements.isIsNewRecord());
        cv.put("DeviceClientRelationshipId", glucoseMeasurements.getDeviceClientRelationshipId());
        cv.put("SerialNumber", glucoseMeasurements.getSerialNumber());
        cv.put("hBA1c", glucoseMeasurements.gethBA1c());
        cv.put("BreadUnits", glucoseMeasurements.getBreadUnits());
        cv.put("Insulin", glucoseMeasurements.getInsulin());
        cv.put("InsulinLong", glucoseMeasurements.getInsulinLong());

        return cv;
    }

    /**
     * Looks up the settings id for a duration text belonging to the current user. Returns 0 when
     * no row matches or the query fails. Each call opens and closes the database through
     * DatabaseManager, so it costs one open per row built.
     */
    private int getDeviceDurationId(String strDeviceDuration) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int durationId = 0;
        try {
            Cursor cur = db.query(
                    "DeviceClassDurationSettings",
                    null,
                    "UserId=? AND Duration=?",
                    new String[]{String.valueOf(Constants.USER_ID),
                            strDeviceDuration}, null, null,
                    null);

            // With several matching rows, only the first one's id is used.
            if (cur.getCount() > 0 && cur.moveToFirst()) {
                durationId = cur.getInt(cur.getColumnIndex("DeviceClassDurationSettingId"));
            }
            cur.close();
        } catch (Exception e) {
            Log.e(TAG, "getDeviceDurationId : " + e);
            log.error(TAG + ":" + "getDeviceDurationId", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return durationId;
    }

    /**
     * Upserts medications keyed by Source, following the same rule as glucose: update only when
     * the incoming GlobalTime is strictly later, and insert only when the record is not flagged
     * deleted. Any exception ends the loop, and the records already written stay written.
     */
    public void insertMedications(ArrayList<com.obbetia.connect.healthmanager.core.json.Medication> medicationList) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {

            for (int i = 0; i < medicationList.size(); i++) {
                com.obbetia.connect.healthmanager.core.json.Medication medications = medicationList.get(i);

                Cursor cur = db.rawQuery("Select * from Medication where Source=?",
                        new String[]{String.valueOf(medications.getSource())});
                if (cur.getCount() > 0 && cur.moveToFirst()) {
                    Date existingdate = null, incomingdate = null;

                    try {
                        // Trimmed to the 19-character yyyy-MM-ddTHH:mm:ss form so that it parses
                        // with the T-separated pattern.
                        String globaltime=cur.getString(cur.getColumnIndex("GlobalTime")).substring(0, 19);
                        existingdate = Constants.getDateStringToDateFormationParse(globaltime, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                        incomingdate = Constants.getDateStringToDateFormationParse(medications.getGlobalTime(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                    } catch (ParseException e) {
                        Log.e(TAG, "insertMedications()", e);
                        log.error("insertMedications() - ", e);
                    }
                    if (incomingdate.getTime() > existingdate.getTime()) {
                        ContentValues contentValues = insertMedicationDetails(medications);
                        db.update(sync_Medication, contentValues, "Source=?",
                                new String[]{String.valueOf(medications.getSource())});
                    }
                } else if (!medications.getIsDeleted()) {
                    ContentValues mContentValues = insertMedicationDetails(medications);
                    db.insert(sync_Medication, null, mContentValues);
                }
                cur.close();

            }
        } catch (Exception e) {
            Log.e(TAG, "insertMedications : " + e);
            log.error(TAG + ":" + "insertMedications", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Builds a Medication row. Unlike the MedicationTaken row, it carries IsNewRecord and no
     * MedicationSource or taken date/time columns.
     */
    private ContentValues insertMedicationDetails(com.obbetia.connect.healthmanager.core.json.Medication medications) {

        ContentValues cv = new ContentValues();
        cv.put("UserId", Constants.USER_ID);
        cv.put("MedicationName", medications.getMedicationName());
        cv.put("Strength", medications.getStrength());
        cv.put("StrengthUnit", medications.getStrengthUnit());
        cv.put("Dose", medications.getDose());
        cv.put("DoseUnit", medications.getDoseUnit());
        cv.put("HowTaken", medications.getHowTaken());
        cv.put("HowOftenTaken", medications.getHowOftenTaken());
        cv.put("ReasonForTaking", medications.getReasonForTaking());
        cv.put("Note", medications.getNote());
        cv.put("CreatedDate", medications.getCreatedDate());
        cv.put("UpdatedDate", medications.getUpdatedDate());
        cv.put("UpdatedSource", medications.getUpdatedSource());
        cv.put("DeletedDate", medications.getDeletedDate());
        cv.put("IsDeleted", medications.getIsDeleted());
        cv.put("Source", medications.getSource());
        cv.put("GlobalTime", medications.getGlobalTime());
        cv.put("Revision", medications.getRevision());
        cv.put("IsNewRecord", medications.getIsNewRecord());

        return cv;
    }
}
