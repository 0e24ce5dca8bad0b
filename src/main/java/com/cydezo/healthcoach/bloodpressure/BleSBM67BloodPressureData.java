/*
 * Imports blood pressure readings received from SBM67, SBM37 and SBC53 devices into the
 * Measurements table of the local database for the current user. Each insert method first drops
 * readings that already exist, then rechecks each reading before storing it, and uses the
 * device-specific user selection in Constants to pick which memory slots are stored. insertRecords
 * writes one row, tags it with a morning/evening duration setting from getDeviceDurationId, and
 * hands it to manageHistory, which queues the stored row as JSON for synchronization. The static
 * counters are shared across instances and record the size, duplicate count and insert count of
 * the imports.
 */
package com.cydezo.healthcoach.bloodpressure;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.dalnenor.bleapi.BloodPressureMeasurement;
import com.obbetia.connect.healthmanager.core.util.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BleSBM67BloodPressureData {

    /**
     * Two loggers are used side by side: this slf4j logger named "api_log" and android.util.Log
     * with TAG, so most events reach both.
     */
    private final Logger log = LoggerFactory.getLogger("api_log");
    private static final String TAG = BleSBM67BloodPressureData.class.getSimpleName();
    private Context mContext = null;
    /**
     * Set to the size of the incoming list at the start of each insert method, before any
     * filtering.
     */
    public static int totalBloodPressureRecords = 0;
    /**
     * Incremented by insertRecords after each insert call and not reset by any method of this
     * class, so it accumulates across imports and instances.
     */
    public static int totalBloodPressureInsertedRecords = 0;
    /**
     * Incoming size minus the size left after removeDuplicates; readings skipped later by
     * checkForDuplicates or the user filter are not counted here.
     */
    public static int totalBloodPressureDuplicateRecords = 0;


    /**
     * Used only to recalculate the averages after a non-empty import.
     */
    private BlutDruckDataHelper bloodPressureDataHelper = null;


    /**
     * Constructor
     *
     * @param context
     */
    public BleSBM67BloodPressureData(Context context) {

        // The context is kept for manageHistory, which needs it to turn a cursor into JSON.
        mContext = context;
        bloodPressureDataHelper = new BlutDruckDataHelper(context);
        log.info("Initializing BloodPressure device class");

    }


    /**
     * Method to insert SBM67 into Device Database
     *
     * @param _measurementsList
     */
    public void insertSBM67BloodPressureMeasurements(
            ArrayList<BloodPressureMeasurement> _measurementsList) {
        // Recorded before the try block, so the total is updated even if the rest of the import
        // throws.
        totalBloodPressureRecords = _measurementsList.size();
        try {
            log.info("BloodPressue DataTransfer : SBM67 : Checking duplicate records.");
            // removeDuplicates only compares against rows already stored, so two equal readings
            // within the same list both survive here; the per-reading checkForDuplicates call in
            // the loop catches the second one after the first is inserted.
            ArrayList<BloodPressureMeasurement> measurementsList = removeDuplicates(_measurementsList);
            log.info("BloodPressue DataTransfer : SBM67 : Duplicate check complete.");

            log.info("BloodPressue DataTransfer : SBM67 : Transfered measurements :" + totalBloodPressureRecords);
            // For example, 10 received readings of which 3 already exist leaves 7, so 3 is
            // recorded as duplicates.
            totalBloodPressureDuplicateRecords = totalBloodPressureRecords - measurementsList.size();
            log.info("BloodPressue DataTransfer : SBM67 : Duplicate measurements :" + totalBloodPressureDuplicateRecords);
            log.info("BloodPressue DataTransfer : SBM67 : New measurements :" + measurementsList.size());

            log.info("BloodPressue DataTransfer : SBM67 : Storing measurements in database.");

            boolean enabled1 = false;
            boolean enabled2 = false;
            boolean enabled3 = false;
            boolean enabled4 = false;

            // A uuid of 99 stores every reading regardless of memory slot, so the digit flags are
            // only built for other values.
            if (Constants.currentSBM67User.getUuid() != 99) {
                String selectedUserName = String.valueOf(Constants.currentSBM67User.getUuid());
                // Digits from index 2 onward each enable one memory slot: digit 1 enables slot 0,
                // 2 slot 1, 3 slot 2 and 4 slot 3; other digits change nothing. For example, uuid
                // 10134 gives the characters 1, 3 and 4, so readings from slots 0, 2 and 3 are
                // stored. The first two characters are never examined.
                for (int i = 2; i < selectedUserName.length(); i++) {
                    int numberToCheck = Integer.parseInt(selectedUserName.substring(i, i + 1));

                    if (numberToCheck == 1) {
                        enabled1 = true;
                    }
                    if (numberToCheck == 2) {
                        enabled2 = true;
                    }
                    if (numberToCheck == 3) {
                        enabled3 = true;
                    }
                    if (numberToCheck == 4) {
                        enabled4 = true;
                    }
                }
            }

            for (BloodPressureMeasurement bloodPressureMeasurement : measurementsList) {
                // Rechecks against the database, which now includes rows inserted earlier in this
                // loop.
                if (checkForDuplicates(bloodPressureMeasurement))
                {
                    log.debug(TAG + " insertSBM67BloodPressureMeasurements duplicate measurement date time: " + bloodPressureMeasurement.getMeasurementDate());
                    continue;
                }

                // The date string carries the time at minute precision; seconds are dropped here,
                // so every stored MeasurementTime ends in :00.
                Date measuredDateTime = bloodPressureMeasurement.getMeasurementDate();
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault());
                String csv_date = formatter.format(measuredDateTime);

                // csv_time is used by getDeviceDurationId to find the morning or evening setting
                // for the reading.
                formatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                String csv_time = formatter.format(measuredDateTime);
                    // All branches store the same fields and differ only in which readings they
                    // admit; a reading whose slot is not enabled is skipped without being logged
                    // or counted.
                    if (Constants.currentSBM67User.getUuid() == 99) {
                        insertRecords(csv_date, csv_time, "",
                                bloodPressureMeasurement.getSystolic(),
                                bloodPressureMeasurement.getDiastolic(),
                                bloodPressureMeasurement.getPulse(),
                                bloodPressureMeasurement.isRestingIndicator(),
                                bloodPressureMeasurement.isHeartRhythmDisorder(),
                                Enumeration.HealthCoachDeviceId.SBM67.getValue());

                    }else if(enabled1 &&  bloodPressureMeasurement.getUserOnMemory() == 0){

                        // Slot checks use getUserOnMemory values 0 to 3, one lower than the uuid
                        // digits that enable them.
                        insertRecords(csv_date, csv_time, "",
                                bloodPressureMeasurement.getSystolic(),
                                bloodPressureMeasurement.getDiastolic(),
                                bloodPressureMeasurement.getPulse(),
                                bloodPressureMeasurement.isRestingIndicator(),
                                bloodPressureMeasurement.isHeartRhythmDisorder(),
                                Enumeration.HealthCoachDeviceId.SBM67.getValue());
                    }else if(enabled2 &&   bloodPressureMeasurement.getUserOnMemory() == 1){
                        insertRecords(csv_date, csv_time, "",
                                bloodPressureMeasurement.getSystolic(),
                                bloodPressureMeasurement.getDiastolic(),
                                bloodPressureMeasurement.getPulse(),
                                bloodPressureMeasurement.isRestingIndicator(),
                                bloodPressureMeasurement.isHeartRhythmDisorder(),
                                Enumeration.HealthCoachDeviceId.SBM67.getValue());
                    }else if(enabled3 &&   bloodPressureMeasurement.getUserOnMemory() == 2){
                        insertRecords(csv_date, csv_time, "",
                                bloodPressureMeasurement.getSystolic(),
                                bloodPressureMeasurement.getDiastolic(),
                                bloodPressureMeasurement.getPulse(),
                                bloodPressureMeasurement.isRestingIndicator(),
                                bloodPressureMeasurement.isHeartRhythmDisorder(),
                                Enumeration.HealthCoachDeviceId.SBM67.getValue());
                    }else if(enabled4 &&  bloodPressureMeasurement.getUserOnMemory() == 3){
                        insertRecords(csv_date, csv_time, "",
                                bloodPressureMeasurement.getSystolic(),
                                bloodPressureMeasurement.getDiastolic(),
                                bloodPressureMeasurement.getPulse(),
                                bloodPressureMeasurement.isRestingIndicator(),
                                bloodPressureMeasurement.isHeartRhythmDisorder(),
                                Enumeration.HealthCoachDeviceId.SBM67.getValue());
                    }
            }

            log.info("BloodPressue DataTransfer : SBM67 : Measurements stored into database.");
            log.info("BloodPressue DataTransfer : SBM67 : Stored measurements :" + totalBloodPressureInsertedRecords);
            Log.d(TAG, "BloodPressue DataTransfer : SBM67 : Stored measurements :" + totalBloodPressureInsertedRecords);
            // Averages are recalculated whenever any reading passed removeDuplicates, even if the
            // user filter stored none of them.
            if (measurementsList.size() > 0) {
                log.info("BloodPressue DataTransfer : SBM67 : Updating average tables.");
                bloodPressureDataHelper.reCalculateAverages(Constants.USER_ID);
                log.info("BloodPressue DataTransfer : SBM67 : Average tables updated.");
            }

        } catch (Exception e) {
            // Any exception ends the import at that reading; rows already inserted and queued stay
            // in the database.
            Log.e(TAG, "insertSBM67BloodPressureMeasurements()", e);
            log.error("insertSBM67BloodPressureMeasurements() - ", e);
        }
    }

    /**
     * Method to insert SBM37 into Device Database
     *
     * @param _measurementsList
     */
    public void insertSBM37BloodPressureMeasurements(
            ArrayList<BloodPressureMeasurement> _measurementsList) {
        // Same flow as the SBM67 import, but the user selection is a single uuid instead of a
        // digit list.
        totalBloodPressureRecords = _measurementsList.size();
        try {
            log.info("BloodPressue DataTransfer : SBM37 : Checking duplicate records.");
            ArrayList<BloodPressureMeasurement> measurementsList = removeDuplicates(_measurementsList);
            log.info("BloodPressue DataTransfer : SBM37 : Duplicate check complete.");

            log.info("BloodPressue DataTransfer : SBM37 : Transfered measurements :" + totalBloodPressureRecords);
            totalBloodPressureDuplicateRecords = totalBloodPressureRecords - measurementsList.size();
            log.info("BloodPressue DataTransfer : SBM37 : Duplicate measurements :" + totalBloodPressureDuplicateRecords);
            log.info("BloodPressue DataTransfer : SBM37 : New measurements :" + measurementsList.size());

            log.info("BloodPressue DataTransfer : SBM37 : Storing measurements in database.");

            for (BloodPressureMeasurement bloodPressureMeasurement : measurementsList) {
                if (checkForDuplicates(bloodPressureMeasurement))
                    continue;
                Date measuredDateTime = bloodPressureMeasurement.getMeasurementDate();
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault());
                String csv_date = formatter.format(measuredDateTime);

                formatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                String csv_time = formatter.format(measuredDateTime);
                // Uuid 1 stores only readings from memory slot 0 and uuid 2 only those from slot
                // 1; any other uuid except 3 stores nothing.
                if ((Constants.currentSBM37User.getUuid() == 1) && (bloodPressureMeasurement.getUserOnMemory() == 0)) {

                    insertRecords(csv_date, csv_time, "",
                            bloodPressureMeasurement.getSystolic(),
                            bloodPressureMeasurement.getDiastolic(),
                            bloodPressureMeasurement.getPulse(),
                            bloodPressureMeasurement.isRestingIndicator(),
                            bloodPressureMeasurement.isHeartRhythmDisorder(),
                            Enumeration.HealthCoachDeviceId.SBM37.getValue());

                } else if ((Constants.currentSBM37User.getUuid() == 2) && (bloodPressureMeasurement.getUserOnMemory() == 1)) {
                    insertRecords(csv_date, csv_time, "",
                            bloodPressureMeasurement.getSystolic(),
                            bloodPressureMeasurement.getDiastolic(),
                            bloodPressureMeasurement.getPulse(),
                            bloodPressureMeasurement.isRestingIndicator(),
                            bloodPressureMeasurement.isHeartRhythmDisorder(),
                            Enumeration.HealthCoachDeviceId.SBM37.getValue());
                } else if (Constants.currentSBM37User.getUuid() == 3) {
                    // Uuid 3 stores every reading regardless of its memory slot.
                    insertRecords(csv_date, csv_time, "",
                            bloodPressureMeasurement.getSystolic(),
                            bloodPressureMeasurement.getDiastolic(),
                            bloodPressureMeasurement.getPulse(),
                            bloodPressureMeasurement.isRestingIndicator(),
                            bloodPressureMeasurement.isHeartRhythmDisorder(),
                            Enumeration.HealthCoachDeviceId.SBM37.getValue());
                }


            }

            log.info("BloodPressue DataTransfer : SBM37 : Measurements stored into database.");
            log.info("BloodPressue DataTransfer : SBM37 : Stored measurements :" + totalBloodPressureInsertedRecords);
            Log.d(TAG, "BloodPressue DataTransfer : SBM37 : Stored measurements :" + totalBloodPressureInsertedRecords);
            // As with SBM67, this runs whenever readings survived removeDuplicates, not only when
            // rows were inserted.
            if (measurementsList.size() > 0) {
                log.info("BloodPressue DataTransfer : SBM37 : Updating average tables.");
                bloodPressureDataHelper.reCalculateAverages(Constants.USER_ID);
                log.info("BloodPressue DataTransfer : SBM37 : Average tables updated.");
            }

        } catch (Exception e) {
            Log.e(TAG, "insertSBM37BloodPressureMeasurements()", e);
            log.error("insertSBM37BloodPressureMeasurements() - ", e);
        }
    }


    /**
     * Method to insert SBC53 into Device Database
     *
     * @param _measurementsList
     */
    public void insertSBC53BloodPressureMeasurements(
            ArrayList<BloodPressureMeasurement> _measurementsList) {
        totalBloodPressureRecords = _measurementsList.size();
        try {
            log.info("BloodPressue DataTransfer : SBC53 : Checking duplicate records.");
            ArrayList<BloodPressureMeasurement> measurementsList = removeDuplicates(_measurementsList);
            log.info("BloodPressue DataTransfer : SBC53 : Duplicate check complete.");

            log.info("BloodPressue DataTransfer : SBC53 : Transfered measurements :" + totalBloodPressureRecords);
            totalBloodPressureDuplicateRecords = totalBloodPressureRecords - measurementsList.size();
            log.info("BloodPressue DataTransfer : SBC53 : Duplicate measurements :" + totalBloodPressureDuplicateRecords);
            log.info("BloodPressue DataTransfer : SBC53 : New measurements :" + measurementsList.size());

            log.info("BloodPressue DataTransfer : SBC53 : Storing measurements in database.");

            for (BloodPressureMeasurement bloodPressureMeasurement : measurementsList) {
                if (checkForDuplicates(bloodPressureMeasurement))
                    continue;
                Date measuredDateTime = bloodPressureMeasurement.getMeasurementDate();
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault());
                String csv_date = formatter.format(measuredDateTime);

                formatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                String csv_time = formatter.format(measuredDateTime);

                // Same selection rule as SBM37: uuid 1 maps to slot 0, uuid 2 to slot 1, uuid 3
                // takes all slots, and other values store nothing.
                if (Constants.currentSBC53User.getUuid() == 1 && (bloodPressureMeasurement.getUserOnMemory() == 0)) {

                    insertRecords(csv_date, csv_time, "",
                            bloodPressureMeasurement.getSystolic(),
                            bloodPressureMeasurement.getDiastolic(),
                            bloodPressureMeasurement.getPulse(),
                            bloodPressureMeasurement.isRestingIndicator(),
                            bloodPressureMeasurement.isHeartRhythmDisorder(),
                            Enumeration.HealthCoachDeviceId.SBC53.getValue());

                } else if (Constants.currentSBC53User.getUuid() == 2 && (bloodPressureMeasurement.getUserOnMemory() == 1)) {
                    insertRecords(csv_date, csv_time, "",
                            bloodPressureMeasurement.getSystolic(),
                            bloodPressureMeasurement.getDiastolic(),
                            bloodPressureMeasurement.getPulse(),
                            bloodPressureMeasurement.isRestingIndicator(),
                            bloodPressureMeasurement.isHeartRhythmDisorder(),
                            Enumeration.HealthCoachDeviceId.SBC53.getValue());
                } else if (Constants.currentSBC53User.getUuid() == 3) {
                    // Readings from any slot are accepted on this branch.
                    insertRecords(csv_date, csv_time, "",
                            bloodPressureMeasurement.getSystolic(),
                            bloodPressureMeasurement.getDiastolic(),
                            bloodPressureMeasurement.getPulse(),
                            bloodPressureMeasurement.isRestingIndicator(),
                            bloodPressureMeasurement.isHeartRhythmDisorder(),
                            Enumeration.HealthCoachDeviceId.SBC53.getValue());
                }


            }

            log.info("BloodPressue DataTransfer : SBC53 : Measurements stored into database.");
            log.info("BloodPressue DataTransfer : SBC53 : Stored measurements :" + totalBloodPressureInsertedRecords);
            Log.d(TAG, "BloodPressue DataTransfer : SBC53 : Stored measurements :" + totalBloodPressureInsertedRecords);
            if (measurementsList.size() > 0) {
                log.info("BloodPressue DataTransfer : SBC53 : Updating average tables.");
                bloodPressureDataHelper.reCalculateAverages(Constants.USER_ID);
                log.info("BloodPressue DataTransfer : SBC53 : Average tables updated.");
            }

        } catch (Exception e) {
            Log.e(TAG, "insertSBC53BloodPressureMeasurements()", e);
            log.error("insertSBC53BloodPressureMeasurements() - ", e);
        }
    }


    /**
     * Method to insert records into Device database
     *
     * @param csv_date
     * @param csv_time
     * @param comment
     * @param systolic
     * @param diastolic
     * @param pulse
     * @param RestingIndicator
     * @param HeartRhythmDisorder
     */
    private int insertRecords(String csv_date, String csv_time, String comment,
                              int systolic, int diastolic, int pulse, boolean RestingIndicator,
                              boolean HeartRhythmDisorder, int deviceId)
            throws ParseException {

        // Each helper opens and closes the database through DatabaseManager in matched pairs;
        // getDeviceDurationId does so inside this method's own open and close.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int MeasurementID = 0;
        // Looked up before the insert; it is 0 when no morning or evening setting covers the
        // reading's hour.
        int DeviceClassDurationSettingId = getDeviceDurationId(csv_time);
        // The highest existing MeasurementID is read before the insert and passed to
        // Utilities.getRecordNumber to build the Source value, so Source is derived from the row
        // count state just before this row is added.
        Cursor cur = db.rawQuery(
                "select max(MeasurementID) from Measurements", null);
        if (cur != null) {
            cur.moveToFirst();
            MeasurementID = cur.getInt(0);
        }
        cur.close();

        // Source joins the app type and version, the app device id, the text MEA and the record
        // number.
        String source = (Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID
                + "MEA" + Utilities.getRecordNumber(MeasurementID));
        Log.i("BlutDruckUpdatedata", "Source :: " + source);
        Boolean boolValue = false;
        try {
            ContentValues cv = new ContentValues();
            // csv_date already contains the time, so the joined text holds the time twice; parse
            // reads the leading date and time and ignores the appended csv_time.
            String dte = csv_date + " " + csv_time;
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "MM/dd/yyyy hh:mm a", Locale.getDefault());
            Date myDate = formatter.parse(dte);
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String formattedDate = formatter.format(myDate);
            // CreatedDate is the current local time, while GlobalTime below is the current time in
            // UTC with milliseconds, formatted with the system locale from Constants.
            Date dt = new Date();
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String CreatedDate = formatter.format(dt);
            Date today = new Date();
            formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String globaltime = formatter.format(today);
            cv.put("UserId", Constants.USER_ID);
            // MeasurementDate keeps only the day and MeasurementTime the full local timestamp;
            // removeDuplicates and checkForDuplicates match on both strings in these same formats.
            cv.put("MeasurementDate", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    .format(myDate));
            cv.put("MeasurementTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .format(myDate));
            cv.put("Systolic", systolic);
            cv.put("Diastolic", diastolic);
            cv.put("Pulse", pulse);
            cv.put("Comment", comment);
            // The same false value is used for the added-manually, updated-manually and deleted
            // flags, marking the row as a live device reading.
            cv.put("IsAddedManually", boolValue);
            cv.put("IsUpdatedManually", boolValue);
            cv.put("DeviceId", deviceId);
            cv.put("CreatedDate", CreatedDate);
            // Diastolic plus one third of the pulse pressure, truncated to an int. For 120/80: 80
            // + 40 × 0.333… = 93.33, stored as 93.
            cv.put("MAD", (int) (diastolic + (systolic - diastolic) * 0.3333333333333333));
            cv.put("GlobalTime", globaltime);
            cv.put("IsDeleted", boolValue);
            cv.put("IsNewRecord", true);
            cv.put("HeartRhythmDisorder", HeartRhythmDisorder);
            cv.put("RestingIndicator", RestingIndicator);
            cv.put("IncludeInGraph", true);
            cv.put("DeviceClassDurationSettingId", DeviceClassDurationSettingId);
            cv.put("Source", source);

            // The value returned by the insert replaces the max id read earlier and becomes this
            // method's result and the id used to look up the row for the sync queue.
            MeasurementID = (int) db.insert("Measurements", null, cv);
            totalBloodPressureInsertedRecords++;
            // Runs inside the try, so a failure while queuing is logged by the catch below and the
            // row and the incremented counter stay.
            manageHistory(MeasurementID);

        } catch (Exception e) {
            Log.e(TAG, "insertRecords()", e);
            log.error("insertRecords() - ", e);
        } finally {
            // Closes the connection opened at the start on every path, including after the
            // ParseException-free catch.
            DatabaseManager.getInstance().closeDatabase();
        }

        return MeasurementID;
    }

    /**
     * Queues the stored measurement for synchronization.
     *
     * @param MeasurementID
     */
    private void manageHistory(int MeasurementID) {

        // Reads the row just inserted back from the database so the queued JSON holds every column
        // as stored, including defaults.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Rows flagged as deleted are excluded, so a deleted id produces an empty cursor for the
        // JSON conversion.
        Cursor csr = db.rawQuery("Select * from Measurements Where IsDeleted=0 AND MeasurementID="
                + MeasurementID, null);
        String recordString = Utilities.getJSONString(mContext, csr);
        ContentValues cv = new ContentValues();
        cv.put("UserId", Constants.USER_ID);
        cv.put("TableName", "Measurements");
        cv.put("RecordData", recordString);
        // Each queue entry records the user, the source table name and the row serialized as JSON.
        db.insert("SynchronizationQueue", null, cv);
        csr.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Method to find current user's  device class duration settings timings
     *
     * @param csv_time
     * @return
     */
    private int getDeviceDurationId(String csv_time) throws ParseException {
        // Stays 0 when no setting matches, and 0 is then stored in the measurement row.
        int DeviceClassDurationSettingId = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Parses the 12-hour time written by the insert methods with the same default locale, so
        // the round trip back to a 24-hour hour is consistent.
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        Date myDate = formatter.parse(csv_time);
        formatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String formattedDate = formatter.format(myDate);
        String[] chekHours = formattedDate.split(":");
        // The hour is taken as 0 to 23; for 07:45 PM the 24-hour text is 19:45:00 and the hour is
        // 19.
        int updatedHour = Integer.parseInt(chekHours[0]);
        String[] columnsToReturn = {"StartTime", "EndTime", "DeviceClassDurationSettingId", "Duration"};
        String whereClause = "UserId=? and DeviceClassId=? AND IsDeleted=0";
        // Only settings for this user with DeviceClassId 1 that are not deleted are considered.
        String[] whereValues = {Constants.USER_ID + "", "1",};

        Cursor c = db.query("DeviceClassDurationSettings", columnsToReturn,
                whereClause, whereValues, null, null, null, null);

        // An empty result skips the loop and returns 0.
        if (c.getCount() > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String duration = c.getString(c.getColumnIndex("Duration"));
                // Rows whose Duration is anything other than Morning or Evening are ignored.
                if (duration.equals("Morning")
                        || duration.equals("Evening")) {
                    String startTime = c.getString(c.getColumnIndex("StartTime"));
                    String endTime = c.getString(c.getColumnIndex("EndTime"));
                    // StartTime and EndTime are stored as date-time text with a T separator; only
                    // their hour is used.
                    formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new Locale(Constants.SYS_LOCALE));
                    Date date = formatter.parse(startTime);
                    formatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                    String startDate = formatter.format(date);

                    formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new Locale(Constants.SYS_LOCALE));
                    date = formatter.parse(endTime);
                    formatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                    String endDate = formatter.format(date);
                    String[] startTimeHour = startDate.split(":");
                    String[] endTimeHour = endDate.split(":");
                    int startHour = Integer.parseInt(startTimeHour[0]);
                    int endHour = Integer.parseInt(endTimeHour[0]);
                    // Hours are compared inclusively at hour precision, so with an Evening setting
                    // from 18:00 to 21:00 a reading at 19:45 matches, and so does one at 21:59,
                    // since its hour is 21. A range whose start hour is greater than its end hour
                    // can never match. The first matching row wins.
                    if ((updatedHour >= startHour && updatedHour <= endHour)) {
                        DeviceClassDurationSettingId = c.getInt(c.getColumnIndex("DeviceClassDurationSettingId"));
                        break;
                    }
                }
                c.moveToNext();
            }
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        // The cursor and database are closed only on the normal path; a ParseException from the
        // time fields propagates to insertRecords' caller.
        return DeviceClassDurationSettingId;
    }

    /**
     * Returns a new list holding the readings for which no live row with the same user, date,
     * minute, systolic, diastolic and pulse exists; the input list is not changed and its order is
     * kept.
     */
    public ArrayList<BloodPressureMeasurement> removeDuplicates(ArrayList<BloodPressureMeasurement> measurements) {
        ArrayList<BloodPressureMeasurement> newList = new ArrayList<BloodPressureMeasurement>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            for (BloodPressureMeasurement bloodPressureMeasurement : measurements) {
                boolean isDuplicate = false;
                Date measuredDateTime = bloodPressureMeasurement.getMeasurementDate();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String measurementDate = formatter.format(measuredDateTime);

                // Seconds are written as the literal 00 because insertRecords stores times at
                // minute precision; a reading at 08:15:42 is therefore matched against 08:15:00.
                formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:'00'", Locale.getDefault());
                String measuredTime = formatter.format(measuredDateTime);

                String selectQuery = "UserId=" + Constants.USER_ID + " AND MeasurementDate='"
                        + measurementDate + "' AND MeasurementTime='"
                        + measuredTime + "' AND Systolic="
                        + bloodPressureMeasurement.getSystolic() + " AND Diastolic="
                        + bloodPressureMeasurement.getDiastolic() + " AND Pulse="
                        + bloodPressureMeasurement.getPulse() + " AND IsDeleted=0";
                Cursor cur = db.query("Measurements", new String[]{},
                        selectQuery, null, null, null, null);
                // Any matching row counts as a duplicate; only the count of the result is used.
                if (cur != null && cur.getCount() > 0) {
                    isDuplicate = true;
                }

                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
                // Readings equal to one another within the input are all kept, since only stored
                // rows are compared.
                if (!isDuplicate) {
                    newList.add(bloodPressureMeasurement);
                }
            }
        } catch (Exception e) {
            // On an exception the readings checked so far are returned and the rest are dropped
            // from this import.
            Log.e(TAG, "removeDuplicates", e);
            log.error("removeDuplicates - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        // The database is closed in the finally block only if it is still open, so the caller
        // always receives a list, possibly empty.
        return newList;
    }

    /*
     * Checks for an existing, not deleted record with the same MeasurementDate, MeasurementTime,
     * Systolic, Diastolic and Pulse
     */
    private boolean checkForDuplicates(BloodPressureMeasurement bloodPressureMeasurement) {
        // Starts false, so a failure during the lookup reports the reading as new and the caller
        // will insert it.
        boolean isDuplicate = false;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            Date measuredDateTime = bloodPressureMeasurement.getMeasurementDate();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String measurementDate = formatter.format(measuredDateTime);

            // Uses the same date and minute-level time formats as removeDuplicates, so both checks
            // match the same stored rows.
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:'00'", Locale.getDefault());
            String measuredTime = formatter.format(measuredDateTime);

            String selectQuery = "UserId=" + Constants.USER_ID + " AND MeasurementDate='"
                    + measurementDate + "' AND MeasurementTime='"
                    + measuredTime + "' AND Systolic="
                    + bloodPressureMeasurement.getSystolic() + " AND Diastolic="
                    + bloodPressureMeasurement.getDiastolic() + " AND Pulse="
                    + bloodPressureMeasurement.getPulse() + " AND IsDeleted=0";
            Cursor cur = db.query("Measurements", new String[]{},
                    selectQuery, null, null, null, null);

            if (cur != null && cur.getCount() > 0) {
                isDuplicate = true;
            }

            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        } catch (Exception e) {
            // Errors here are logged under the removeDuplicates label.
            Log.e(TAG, "removeDuplicates", e);
            log.error("removeDuplicates - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        // True only when the query returned at least one live row for the current user with
        // identical values.
        return isDuplicate;
    }
}
