package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.core.json.MedicationTaken;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.dalnenor.bleapi.enums.POMeasurements;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges records pulled from sync into the local tables. Each record is matched on Source; an
 * existing row is overwritten only when the incoming GlobalTime is strictly later than the stored
 * one. A missing row is inserted only if the record is not flagged deleted. Each public method
 * opens the database once per batch and closes it in finally.
 */
public class SynchronizationDataHelper {

    /**
     * The logger is obtained under DeviceDataHelper's name, so entries from this class appear
     * under that logger.
     */
    private final Logger log = LoggerFactory.getLogger(DeviceDataHelper.class);
    private static final String TAG = SynchronizationDataHelper.class
            .getSimpleName();

    // Local table names of the synchronized records
    private String sync_ScaleMeasuremant = "ScaleMeasurements";
    private String sync_BPMeasurements = "Measurements";
    private String sync_POMeasurements = "POMeasurements";
    private String sync_MedicationTaken = "MedicationTaken";

    /**
     * Upserts scale measurements keyed by Source. Any exception other than ParseException stops
     * the whole loop, so later records in the list are skipped, and rows already written stay
     * written. A null list throws inside the try and is only logged.
     */
    public void insertScaleMeasurement(ArrayList<ScaleMeasurement> arrScaleMeasurement) {
        Date globalTimeServer, globalTimeCloud;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            for (int i = 0; i < arrScaleMeasurement.size(); i++) {
                ScaleMeasurement scalemeasure = arrScaleMeasurement.get(i);
                boolean check_scale_source=false;
                boolean check_scale_globaltime=false;
                // Source is bound as a parameter. Only the table name is concatenated, and it
                // comes from a field of this class.
                Cursor c = database.rawQuery("Select * from " + sync_ScaleMeasuremant + " where Source=?",
                        new String[]{String.valueOf(scalemeasure.getSource())});

                if (c.getCount() > 0) /* Search in local database */
                {
                    check_scale_source=true;
                } else {
                    check_scale_source=false;

                }
                // The first matching row is the one compared. If several local rows share a
                // Source, the update below still rewrites all of them.
                if (check_scale_source == true && (c.moveToFirst())) {
                    try {
                        // Only the first 19 characters of the stored GlobalTime are parsed, which
                        // drops anything after the seconds. A stored value shorter than 19
                        // characters throws StringIndexOutOfBoundsException, which is not a
                        // ParseException, so it ends the whole batch.
                        globalTimeServer = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ()
                                .parse(c.getString(c.getColumnIndex("GlobalTime")).substring(0, 19));
                        globalTimeCloud = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ()
                                .parse(scalemeasure.getGlobalTime());
                        // The comparison is strict. Equal timestamps leave the local row
                        // untouched, so replaying the same sync payload changes nothing.
                        if (globalTimeCloud.getTime() > globalTimeServer.getTime()) {
                            check_scale_globaltime = true;
                        } else {
                            check_scale_globaltime = false;
                        }
                    } catch (ParseException e) {
                        Log.e(TAG, "insertScaleMeasurement()", e);
                        log.error("insertScaleMeasurement() - ", e);
                    }

                    if ((check_scale_globaltime == true)) {
                        ContentValues scalemeasuremantvalues = insertScaleMeasurementDetails(scalemeasure);
                        // To Update the scale measurement record if
                        // synon time in server(sync) is greater then the local
                        database.update(sync_ScaleMeasuremant,
                                scalemeasuremantvalues, "Source=?",
                                new String[]{String.valueOf(scalemeasure.getSource())});
                    }
                }

                else {
                    // A deleted record that has no local row is never inserted. A deleted record
                    // that does have an older local row reaches the update above and is stored
                    // with IsDeleted set.
                    if (scalemeasure.getIsDeleted() == false) {
                        // To Insert the scale measurement record if
                        // not present on the local query DB
                        ContentValues scalemeasuremantvalues = insertScaleMeasurementDetails(scalemeasure);
                        database.insert(sync_ScaleMeasuremant, null,
                                scalemeasuremantvalues);
                    }

                }

                // The cursor is closed only on the normal path. If an exception escapes the loop
                // body, this cursor is left open.
                c.close();
                c = null;

            }
        } catch (Exception e) {
            Log.e(TAG, "insertScaleMeasurement : " + e);
            log.error(TAG + ":" + "insertScaleMeasurement", e);
        } finally {
            // The release happens only when the database is still open. Every return path,
            // including the catch, ends here.
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Builds the column values for one scale row. Nothing is written to the database here.
     */
    private ContentValues insertScaleMeasurementDetails(
            ScaleMeasurement scalemeasure) {

        ContentValues scalemeasuremantvalues = new ContentValues();

        scalemeasuremantvalues.put("UserId", Constants.USER_ID);
        scalemeasuremantvalues.put("MeasurementDate",
                scalemeasure.getMeasurementDate());

        // If the time cannot be parsed, MeasurementTime is stored as an empty string instead of
        // aborting the row.
        String MeasurementTime = "";
        try {
            // The time is parsed in the DF_YMDTHMSS_DASH pattern and re-formatted as
            // DF_YMDHMS_DASH, so the stored text uses a different layout from the incoming one.
            Date date = Constants.getDateStringToDateFormationParse(scalemeasure.getMeasurementTimeWithDate(),
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);
            MeasurementTime = Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);

        } catch (ParseException e) {
            Log.e(TAG, "insertScaleMeasurementDetails()", e);
            log.error("insertScaleMeasurementDetails() - ", e);
        }

        scalemeasuremantvalues.put("MeasurementTime", MeasurementTime);
        scalemeasuremantvalues.put("WeightKg", scalemeasure.getWeightKg());
        scalemeasuremantvalues.put("WeightPound", scalemeasure.getWeightPound());
        // Body composition columns are written only when positive. On insert, a zero or negative
        // value leaves the column at its table default. On update, the column keeps its old value,
        // so a later value of zero cannot clear an earlier reading.
        if (scalemeasure.getBodyFatPct() > 0)
            scalemeasuremantvalues.put("BodyFatPct",
                    scalemeasure.getBodyFatPct());
        if (scalemeasure.getBodyFatPctUpper() > 0)
            scalemeasuremantvalues.put("BodyFatPctUpper",
                    scalemeasure.getBodyFatPctUpper());
        if (scalemeasure.getBodyFatPctLower() > 0)
            scalemeasuremantvalues.put("BodyFatPctLower",
                    scalemeasure.getBodyFatPctLower());
        if (scalemeasure.getWaterPct() > 0)
            scalemeasuremantvalues.put("WaterPct", scalemeasure.getWaterPct());
        if (scalemeasure.getMusclePct() > 0)
            scalemeasuremantvalues.put("MusclePct",
                    scalemeasure.getMusclePct());
        if (scalemeasure.getMusclePctUpper() > 0)
            scalemeasuremantvalues.put("MusclePctUpper",
                    scalemeasure.getMusclePctUpper());
        if (scalemeasure.getMusclePctLower() > 0)
            scalemeasuremantvalues.put("MusclePctLower",
                    scalemeasure.getMusclePctLower());
        if (scalemeasure.getBoneMassKg() > 0)
            scalemeasuremantvalues.put("BoneMassKg",
                    scalemeasure.getBoneMassKg());
        if (scalemeasure.getBoneMassPound() > 0)
            scalemeasuremantvalues.put("BoneMassPound",
                    scalemeasure.getBoneMassPound());

        // Unlike the fields above, BMI, the calorie values and ActivityGrade are always written,
        // including when they are zero.
        scalemeasuremantvalues.put("BMI", scalemeasure.getBMI());
        scalemeasuremantvalues.put("BMRKCal", scalemeasure.getBMRKCal());
        scalemeasuremantvalues.put("AMRKCal", scalemeasure.getAMRKCal());
        scalemeasuremantvalues.put("ActivityGrade", scalemeasure.getActivityGrade());

        scalemeasuremantvalues.put("Comment", scalemeasure.getComment());
        scalemeasuremantvalues.put("IncludeInGraph",
                scalemeasure.getIncludeInGraph());
        scalemeasuremantvalues
                .put("IsAddedManually", scalemeasure.getIsAddedManually());
        scalemeasuremantvalues.put("IsUpdatedManually",
                scalemeasure.getIsUpdatedManually());
        scalemeasuremantvalues.put("DeviceId", scalemeasure.getDeviceId());
        scalemeasuremantvalues.put("CreatedDate", scalemeasure.getCreatedDate());
        scalemeasuremantvalues.put("UpdatedDate", scalemeasure.getUpdatedDate());
        scalemeasuremantvalues.put("DeletedDate", scalemeasure.getDeletedDate());
        scalemeasuremantvalues.put("Revision", scalemeasure.getRevision());
        scalemeasuremantvalues.put("IsDeleted", scalemeasure.getIsDeleted());
        scalemeasuremantvalues.put("Impedance", scalemeasure.getImpedance());
        // Source is also the key used for matching, so changing it here would split one record
        // into two rows on the next sync.
        scalemeasuremantvalues.put("Source", scalemeasure.getSource());
        // For scale rows, GlobalTime is stored exactly as received. The comparison reads it back
        // through its first 19 characters.
        scalemeasuremantvalues.put("GlobalTime", scalemeasure.getGlobalTime());
        scalemeasuremantvalues.put("UpdatedSource", scalemeasure.getUpdatedSource());
        scalemeasuremantvalues.put("IsNewRecord", scalemeasure.getIsNewRecord());
        return scalemeasuremantvalues;
    }

    /**
     * Upserts blood pressure measurements using the same Source and GlobalTime rules as
     * insertScaleMeasurement.
     */
    public void insertMeasurements(ArrayList<BPMeasurements> arrMeasurements) {

        Date globalTimeServer, globalTimeCloud;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            for (int i = 0; i < arrMeasurements.size(); i++) {
                BPMeasurements measurements = arrMeasurements.get(i);
                boolean check_measure_source=false;
                boolean check_measure_globaltime=false;
                Cursor c = database.rawQuery("Select * from " + sync_BPMeasurements + " where Source=?",
                        new String[]{String.valueOf(measurements.getSource())});

                if (c.getCount() > 0) /* Search in local database */
                {
                    check_measure_source=true;
                } else {
                    check_measure_source=false;

                }
                if (check_measure_source == true && (c.moveToFirst())) {

                    try {
                        globalTimeServer = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ()
                                .parse(c.getString(c.getColumnIndex("GlobalTime")).substring(0, 19));
                        globalTimeCloud = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(
                                measurements.getGlobalTime());
                        if (globalTimeCloud.getTime() > globalTimeServer.getTime()) {
                            check_measure_globaltime = true;
                        } else {
                            check_measure_globaltime = false;
                        }
                    } catch (ParseException e) {
                        Log.e(TAG, "insertMeasurements()", e);
                        log.error("insertMeasurements() - ", e);
                    }

                    // The flag is false when either time fails to parse, so the local row wins.
                    if ((check_measure_globaltime == true)) {
                        ContentValues meausermentvalues = insertBPMeasurementDetails(measurements);
                        database.update(sync_BPMeasurements, meausermentvalues,
                                "Source=?", new String[]{String.valueOf(measurements.getSource())});
                    }
                }

                else {
                    // A deleted record with no local row is skipped.
                    if (!measurements.isIsDeleted()) {
                        ContentValues meausermentvalues = insertBPMeasurementDetails(measurements);
                        database.insert(sync_BPMeasurements, null,
                                meausermentvalues);
                    }

                }

                c.close();
                c = null;

            }
        } catch (Exception e) {
            Log.e(TAG, "insertMeasurements : " + e);
            log.error(TAG + ":" + "insertMeasurements", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Upserts pulse oximeter measurements using the Source and GlobalTime rules. Their stored
     * GlobalTime layout differs from the other tables.
     */
    public void insertPOMeasurements(ArrayList<POMeasurements> arrPOMeasurements) {

        Date globalTimeServer, globalTimeCloud;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            for (int i = 0; i < arrPOMeasurements.size(); i++) {
                POMeasurements measurements = arrPOMeasurements.get(i);

                boolean check_measure_source = false;
                boolean check_measure_globaltime = false;
                Cursor c = database.rawQuery("Select * from " + sync_POMeasurements + " where Source=?",
                        new String[]{String.valueOf(measurements.getSource())});

                if (c.getCount() > 0) /* Search in local database */
                {
                    check_measure_source = true;
                } else {
                    check_measure_source = false;
                }
                if (check_measure_source == true && (c.moveToFirst())) {

                    try {
                        // Stored PO GlobalTime is in DF_YMDHMS_DASH form, as written by
                        // insertPOMeasurementDetails. It is parsed with the true flag and then
                        // formatted and re-parsed in the timezone pattern, so both sides are
                        // compared through the same formatter.
                        globalTimeServer = Constants.getDateStringToDateFormationParse(c.getString(c.getColumnIndex("GlobalTime")),
                                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), true);
                        String date=com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().format(globalTimeServer);
                        globalTimeServer=com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(date);
                        globalTimeCloud = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().parse(
                                measurements.getGlobalTime());
                        if (globalTimeCloud.getTime() > globalTimeServer.getTime()) {
                            check_measure_globaltime = true;
                        } else {
                            check_measure_globaltime = false;
                        }
                    } catch (ParseException e) {
                        // The log tags name insertMeasurements, although this method handles PO
                        // records.
                        Log.e(TAG, "insertMeasurements()", e);
                        log.error("insertMeasurements() - ", e);
                    }

                    if ((check_measure_globaltime == true)) {
                        ContentValues measurementValues = insertPOMeasurementDetails(measurements);
                        database.update(sync_POMeasurements, measurementValues,
                                "Source=?", new String[]{String.valueOf(measurements.getSource())});
                    }
                }

                else {
                    if (!measurements.isIsDeleted()) {
                        ContentValues measurementValues = insertPOMeasurementDetails(measurements);
                        database.insert(sync_POMeasurements, null,
                                measurementValues);
                    }

                }

                // As in the other methods, the cursor stays open if the loop body throws.
                c.close();
                c = null;

            }
        } catch (Exception e) {
            Log.e(TAG, "insertPOMeasurements : " + e);
            log.error(TAG + ":" + "insertPOMeasurements", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Builds one PO row. Each try block is independent, so a bad date leaves out only its own pair
     * of columns and the row is still produced.
     */
    private ContentValues insertPOMeasurementDetails(
            POMeasurements po_measurements) {
        ContentValues meausermentvalues = new ContentValues();
        try {

            Date startdate = Constants.getDateStringToDateFormationParse(po_measurements.getStartDate(),
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);
            Date endtdate = Constants.getDateStringToDateFormationParse(po_measurements.getEndDate(),
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);
            // StartDate and EndDate are reduced through getDfymdzerozero, so only the date part of
            // the parsed value is kept. If either parse fails, neither column is put.
            String startDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdzerozero()
                    .format(startdate);
            String endDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdzerozero()
                    .format(endtdate);

            meausermentvalues.put("StartDate", startDate);
            meausermentvalues.put("EndDate", endDate);
        } catch (ParseException e) {
            Log.e(TAG, "insertBPMeasurementDetails()", e);
            log.error("insertBPMeasurementDetails() - ", e);
        }

        try {
            // EndTime and StartTime are put together. A parse failure in either one leaves out
            // both.
            Date endtime = Constants.getDateStringToDateFormationParse(po_measurements.getEndTime(),
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);
            Date starttime = Constants.getDateStringToDateFormationParse(po_measurements.getStartTime(),
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);
            String endTime = Constants.getDateFormatting(endtime, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(),
                    false);
            String startTime = Constants.getDateFormatting(starttime, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(),
                    false);

            meausermentvalues.put("EndTime", endTime);
            meausermentvalues.put("StartTime", startTime);
        } catch (ParseException e) {
            Log.e(TAG, "insertBPMeasurementDetails()", e);
            log.error("insertBPMeasurementDetails() - ", e);
        }

        meausermentvalues.put("UserId", Constants.USER_ID);
        meausermentvalues.put("DeviceClientRelationshipID",
                po_measurements.getDeviceClientRelationshipId());
        meausermentvalues.put("PulseAvgVal", po_measurements.getPulseAvgVal());
        meausermentvalues.put("PulseMinVal", po_measurements.getPulseMinVal());
        meausermentvalues.put("PulseMaxVal", po_measurements.getPulseMaxVal());
        meausermentvalues.put("SPO2MinVal", po_measurements.getSPO2MinVal());
        meausermentvalues.put("SPO2MaxVal", po_measurements.getSPO2MaxVal());
        meausermentvalues.put("SPO2AvgVal", po_measurements.getSPO2AvgVal());
        meausermentvalues.put("DeletedDate", po_measurements.getDeletedDate());

        // If GlobalTime cannot be parsed, dateString stays null and is passed on to
        // getDateFormatting.
        Date dateString = null;
        try {
            dateString = Constants.getDateStringToDateFormationParse(po_measurements.getGlobalTime(),
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);
        }catch (ParseException e) {
            log.error(TAG+"insertPOMeasurementDetails: Error parsing date" + e);
        }
        // Here GlobalTime is converted to DF_YMDHMS_DASH with the true flag. That is the layout
        // insertPOMeasurements expects when it reads the value back.
        meausermentvalues.put("GlobalTime", Constants.getDateFormatting(dateString,
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), true));
        meausermentvalues.put("UpdatedDate", po_measurements.getUpdatedDate());
        meausermentvalues.put("CreatedDate", po_measurements.getCreatedDate());
        meausermentvalues.put("IsDeleted", po_measurements.isIsDeleted());

        meausermentvalues.put("Revision", po_measurements.getRevision());
        meausermentvalues.put("Duration", po_measurements.getDuration());
        meausermentvalues.put("Comment", po_measurements.getComment());
        meausermentvalues.put("Source", po_measurements.getSource());
        meausermentvalues.put("IncludeInGraph",
                po_measurements.isIncludeInGraph());
        meausermentvalues.put("IsAddedManually",
                po_measurements.isIsAddedManually());
        meausermentvalues.put("IsUpdatedManually",
                po_measurements.isIsUpdatedManually());
        meausermentvalues.put("DeviceId", po_measurements.getDeviceId());
        meausermentvalues.put("UpdatedSource",
                po_measurements.getUpdatedSource());


        return meausermentvalues;
    }

    /**
     * Upserts medication intake entries using the same Source and GlobalTime rules.
     */
    public void insertMedicationTaken(
            ArrayList<MedicationTaken> arrMedicationTaken) {
        Date globalTimeServer, globalTimeCloud;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            for (int i = 0; i < arrMedicationTaken.size(); i++) {
                MedicationTaken medicationTaken = arrMedicationTaken.get(i);

                boolean check_medication_source=false;
                boolean check_medication_globaltime=false;
                Cursor c = database.rawQuery("Select * from " + sync_MedicationTaken + " where Source=?",
                        new String[]{String.valueOf(medicationTaken.getSource())});

                if (c.getCount() > 0) /* Search in local database */
                {
                    check_medication_source=true;
                } else {
                    check_medication_source=false;

                }
                if (check_medication_source == true && (c.moveToFirst())) {

                    try {

                        // Both sides are parsed through getDateStringToDateFormationParse with
                        // DF_YMDTHMSS_DASH and the true flag. The stored value is still cut to 19
                        // characters first, so a shorter value aborts the batch.
                        globalTimeServer = Constants.getDateStringToDateFormationParse(
                                c.getString(c.getColumnIndex("GlobalTime")).substring(0, 19),
                                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                        globalTimeCloud = Constants.getDateStringToDateFormationParse(
                                medicationTaken.getGlobalTime(),
                                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);

                        // The time must be strictly later to replace the local entry. A parse
                        // failure keeps the local one.
                        if (globalTimeCloud.getTime() > globalTimeServer.getTime()) {
                            check_medication_globaltime = true;
                        } else {
                            check_medication_globaltime = false;
                        }
                    } catch (ParseException e) {
                        Log.e(TAG, "insertMedications()", e);
                        log.error("insertMedications() - ", e);
                    }

                    if ((check_medication_globaltime == true)) {
                        ContentValues doctorValues = insertMedicationTakenDetails(
                                medicationTaken);
                        database.update(sync_MedicationTaken, doctorValues,
                                "Source=?", new String[]{String.valueOf(medicationTaken.getSource())});
                    }
                }

                else {
                    // A deleted entry is inserted only if it was already present locally, in which
                    // case it takes the update path above.
                    if (!medicationTaken.getIsDeleted()) {
                        ContentValues doctorValues = insertMedicationTakenDetails(
                                medicationTaken);
                        database.insert(sync_MedicationTaken, null, doctorValues);
                    }

                }

                c.close();
                c = null;

            }
        } catch (Exception e) {
            Log.e(TAG, "insertMedications : " + e);
            log.error(TAG + ":" + "insertMedications", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

    }

}
