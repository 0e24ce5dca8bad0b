package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.obbetia.connect.healthmanager.core.json.SleepDetails;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.ArrayList;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SleepDataHelper {

    private final Logger log = LoggerFactory.getLogger(SleepDataHelper.class);
    private Context context;

    //-----------------------------------------------------------------------------------------------------------------
    public int insertSleepMeasurements(ArrayList<SleepMeasurements> sleepMeasurementsList) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        int measurementsInsertedSuccessfully = 0;
        try {
            // The result is discarded; it is read again per row when the Source is built.
            getSleepMeasurementMaxValue();

            ArrayList<SleepMeasurements> newMeasurements = new ArrayList<>();
            ArrayList<SleepDetails> newSleepDetails = new ArrayList<>();

            log.debug("Sleep DataTransfer : Checking duplicate records.");
            //Checking duplicate records
            for (SleepMeasurements measurement : sleepMeasurementsList) {
                // A measurement counts as new only when the check finds no stored match for its
                // user; matched ones are skipped and not counted.
                int checkCounter = checkForDuplicateByUserId(measurement);
                if (checkCounter == 0) {
                    newMeasurements.add(measurement);
                }
            }
            log.debug("Sleep DataTransfer : Duplicate check complete.");
            log.debug("Sleep DataTransfer : Transfered measurements : " + sleepMeasurementsList.size());
            log.debug("Sleep DataTransfer : Duplicate measurements : " + (sleepMeasurementsList.size() - newMeasurements.size()));
            log.debug("Sleep DataTransfer : New measurements : " + newMeasurements.size());
            log.debug("Sleep DataTransfer : Storing measurements in database.");

            for (SleepMeasurements measurement : newMeasurements) {
                ContentValues contentValues = new ContentValues();
                int myMeasurementId = 0;

                // Locally inserted measurements start at revision 1.
                measurement.setRevision(1);
                String deviceId = Constants.APP_DEVICE_ID;
                // The max value is read again for every row, so each new row gets a record number
                // after the rows already inserted in this loop. The tag "SLM" marks sleep master
                // rows in the Source string.
                String source = Constants.APP_TYPE_AND_VERSION + deviceId + "SLM" + Utilities.getRecordNumber(getSleepMeasurementMaxValue());
                measurement.setSource(source);

                Date dateForDF = new Date();
                String createdDate = Constants.getDateFormatting(dateForDF, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
                String globalTime = Constants.getDateFormatting(dateForDF, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);

                contentValues.put("UserId", measurement.getUserId());
                contentValues.put("Date", measurement.getDate());
                contentValues.put("TotalSleep", measurement.getTotalSleep());
                contentValues.put("DeepSleep", measurement.getDeepSleep());
                contentValues.put("LightSleep", measurement.getLightSleep());
                contentValues.put("Awake", measurement.getAwake());
                contentValues.put("GoalSleep", measurement.getGoalSleep());
                contentValues.put("Comment", measurement.getComment());
                contentValues.put("IncludeInGraph", measurement.isIncludeInGraph());
                contentValues.put("IsAddedManually", measurement.isIsAddedManually());
                contentValues.put("IsUpdatedManually", measurement.isIsUpdatedManually());
                contentValues.put("DeviceId", measurement.getDeviceId());
                contentValues.put("CreatedDate", createdDate);
                // Measurements from a device are always stored as not deleted, stamped with the
                // local current time.
                contentValues.put("IsDeleted", false);
                contentValues.put("GlobalTime", globalTime);
                contentValues.put("Source", measurement.getSource());
                contentValues.put("IsPartiallyTransferData", measurement.isIsPartiallyTransferData());

                myMeasurementId = (int) sqLiteDatabase.insert("SleepMaster", null, contentValues);

                // insert returns -1 on failure, so only positive ids are counted and given
                // details.
                if (myMeasurementId > 0) {
                    measurementsInsertedSuccessfully++;
                    // Each stored master row is queued for sync right after its insert and before
                    // its details are queued.
                    manageHistory(myMeasurementId);
                    // getSleepDetails() must not be null here. A null list throws inside the try,
                    // so the remaining measurements in the batch are skipped, and the count
                    // returned covers only those stored so far.
                    for (SleepDetails values : measurement.getSleepDetails()) {
                        values.setSleepMasterId(myMeasurementId);
                        newSleepDetails.add(values);
                    }
                    // Details are inserted only for a master row that got an id. The shared list
                    // is cleared after each master, so a detail is never inserted twice or linked
                    // to the wrong master.
                    insertSleepDetails(newSleepDetails);
                    // Without this clear, the next master's insert would repeat the earlier
                    // details with the previous SleepMasterId.
                    newSleepDetails.clear();
                }
            }

            log.debug("Sleep DataTransfer : Measurements stored into database.");
            log.debug("Sleep DataTransfer : Stored measurements : " + measurementsInsertedSuccessfully);
            log.debug("Sleep DataTransfer : Storing Sleep Details in database.");
            log.debug("Sleep DataTransfer : Sleep Details stored into database.");

        } catch (Exception exp) {
            log.error("InsertSleepMeasurements() - " + exp);
        } finally {
            // Every public method opens the database on entry and closes it here. Nested calls
            // such as insertSleepDetails rely on DatabaseManager counting these open and close
            // calls.
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return measurementsInsertedSuccessfully;
    }

    //-----------------------------------------------------------------------------------------------------------------
    public int insertSleepMeasurementForSync(ArrayList<SleepMeasurements> sleepMeasurementsList) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        int measurementsInsertedSuccessfully = 0;
        try {
            ArrayList<SleepMeasurements> newSleepMeasurements = new ArrayList<>();
            ArrayList<SleepDetails> NewSleepDetailsList = new ArrayList<>();

            //Skip measurements that are already stored for the user
            for (SleepMeasurements measurements : sleepMeasurementsList) {
                int checkCounter = checkForDuplicateByUserId(measurements);
                if (checkCounter == 0) {
                    newSleepMeasurements.add(measurements);
                }
            }

            for (SleepMeasurements measurements : newSleepMeasurements) {
                ContentValues contentValues = new ContentValues();
                int myMeasurementId = 0;

                contentValues.put("UserId", measurements.getUserId());
                contentValues.put("Date", measurements.getDate());
                contentValues.put("TotalSleep", measurements.getTotalSleep());
                contentValues.put("DeepSleep", measurements.getDeepSleep());
                contentValues.put("LightSleep", measurements.getLightSleep());
                contentValues.put("Awake", measurements.getAwake());
                contentValues.put("GoalSleep", measurements.getGoalSleep());
                contentValues.put("Comment", measurements.getComment());
                contentValues.put("IncludeInGraph", measurements.isIncludeInGraph());
                contentValues.put("IsAddedManually", measurements.isIsAddedManually());
                contentValues.put("IsUpdatedManually", measurements.isIsUpdatedManually());
                contentValues.put("DeviceId", measurements.getDeviceId());
                // Sync rows keep the server's CreatedDate, GlobalTime, IsDeleted and Source as
                // given. No new Source is generated, so later sync updates can find the row by
                // Source.
                contentValues.put("CreatedDate", measurements.getCreatedDate());
                contentValues.put("IsDeleted", measurements.isIsDeleted());
                contentValues.put("GlobalTime", measurements.getGlobalTime());
                contentValues.put("Source", measurements.getSource());

                myMeasurementId = (int) sqLiteDatabase.insert("SleepMaster", null, contentValues);

                if (myMeasurementId > 0) {
                    measurementsInsertedSuccessfully++;
                    // Unlike the local insert path, sync measurements may come without details, so
                    // null is tolerated here.
                    if (measurements.getSleepDetails() != null) {
                        ArrayList<SleepDetails> newSleepDetailList = new ArrayList<>();
                        newSleepDetailList.addAll(measurements.getSleepDetails());

                        for (SleepDetails values : newSleepDetailList) {
                            values.setSleepMasterId(myMeasurementId);
                            NewSleepDetailsList.add(values);
                        }
                    }
                    // The list is cleared after each master so details stay tied to the id just
                    // inserted.
                    if (NewSleepDetailsList.size() > 0) {
                        insertSleepDetailForSync(NewSleepDetailsList);
                        NewSleepDetailsList.clear();
                    }
                }
            }
        } catch (Exception exp) {
            log.error("insertSleepMeasurementForSync() - " + exp);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return measurementsInsertedSuccessfully;
    }

    //-----------------------------------------------------------------------------------------------------------------
    public int insertSleepDetails(ArrayList<SleepDetails> sleepDetailsList) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();

        // The result is discarded; the per-row call inside the loop is the one that feeds the
        // Source.
        getSleepDetailMaxValue();

        Date date = new Date();
        int detailsInsertedSuccessfully = 0;
        // All details in one call share the same CreatedDate and GlobalTime, taken once before the
        // loop.
        String createdDate = Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
        String globalTime = Constants.getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
        try{
            String sourceId;
            int mySleepDetailId = 0;

            for (SleepDetails detail : sleepDetailsList) {
                String deviceId = Constants.APP_DEVICE_ID;
                // Like the master Source, the record number is read again per row so each detail
                // gets its own number; "SLD" marks detail rows. The Source string is the key the
                // sync updates match on.
                sourceId = Constants.APP_TYPE_AND_VERSION + deviceId + "SLD" + Utilities.getRecordNumber(getSleepDetailMaxValue());
                detail.setSource(sourceId);

                ContentValues contentValues = new ContentValues();
                contentValues.put("SleepMasterId", detail.getSleepMasterId());
                contentValues.put("UserId", detail.getUserId());
                contentValues.put("Datetime", detail.getDatetime());
                contentValues.put("ByteValue", detail.getByteValue());
                contentValues.put("SleepMode", detail.getSleepMode());
                contentValues.put("DeviceId", detail.getDeviceId());
                contentValues.put("CreatedDate", createdDate);
                contentValues.put("GlobalTime", globalTime);
                contentValues.put("Source", detail.getSource());

                mySleepDetailId = (int) sqLiteDatabase.insert("SleepDetails", null, contentValues);
                if (mySleepDetailId > 0) {
                    // History is written per detail, opening and closing the database again inside
                    // this method's own open block. That relies on DatabaseManager tolerating
                    // nested open and close calls.
                    insertSleepDetailMeasurementHistory(mySleepDetailId);
                    detailsInsertedSuccessfully++;
                }
            }
        } catch (Exception exp) {
            log.error("insertSleepDetails() - " + exp);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return detailsInsertedSuccessfully;
    }

    //-----------------------------------------------------------------------------------------------------------------
    public int insertSleepDetailForSync(ArrayList<SleepDetails> sleepDetailsList) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        int detailsInsertedSuccessfully = 0;
        try{
            ContentValues contentValues;
            for (SleepDetails detail : sleepDetailsList) {
                contentValues = new ContentValues();
                contentValues.put("SleepMasterId", detail.getSleepMasterId());
                contentValues.put("UserId", detail.getUserId());
                contentValues.put("Datetime", detail.getDatetime());
                contentValues.put("ByteValue", detail.getByteValue());
                contentValues.put("SleepMode", detail.getSleepMode());
                contentValues.put("DeviceId", detail.getDeviceId());
                contentValues.put("CreatedDate", detail.getCreatedDate());
                contentValues.put("GlobalTime", detail.getGlobalTime());
                contentValues.put("Source", detail.getSource());

                if ((int) sqLiteDatabase.insert("SleepDetails", null, contentValues) > 0)
                    detailsInsertedSuccessfully++;
            }
        } catch (Exception exp) {
            log.error("insertSleepDetailForSync() - " + exp);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return detailsInsertedSuccessfully;
    }

    //-----------------------------------------------------------------------------------------------------------------
    public void insertSleepDetailMeasurementHistory(int mySleepDetailId) {

        // A history entry is queued in cloud mode, or whenever the user is not a guest; a guest
        // who is not in cloud mode gets no sync entry.
        if(Constants.IS_CLOUD || !Constants.IS_GUEST) {
            SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
            try {
                Cursor cursor = sqLiteDatabase.query(
                        "SleepDetails",
                        null,
                        "SleepDetailId =?",
                        new String[]{String.valueOf(mySleepDetailId)},
                        null,
                        null,
                        null);

                // The detail row is serialized from the cursor just after its insert or update, so
                // the queued JSON holds the stored values.
                String mySleepDetailJSON = CommonDataHelper.getJSONString(context, cursor);

                ContentValues values = new ContentValues();
                values.put("UserId", Constants.USER_ID);
                values.put("TableName", "SleepDetails");
                values.put("RecordData", mySleepDetailJSON);

                sqLiteDatabase.insert("SynchronizationQueue", null, values);
                // The cursor is closed only on success; if an exception is thrown first, it stays
                // open until collected.
                cursor.close();
            } catch (Exception exp) {
                log.error("insertSleepDetailMeasurementHistory() - " + exp);
            } finally {
                if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    public int updateSleepMeasurement(SleepMeasurements sleepMeasurements, boolean updateDays, int selectedDays) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();

        int msAffectedRows = 0;

        try{
            // The update runs only when no other record clashes. On a clash nothing is written and
            // 0 is returned, the same result as a failed update.
            int checkCounter = checkDuplicateForUpdate(sleepMeasurements);
            if(checkCounter == 0)
            {
                ContentValues values = new ContentValues();
                values.put("Date", sleepMeasurements.getDate());
                values.put("TotalSleep", sleepMeasurements.getTotalSleep());
                values.put("DeepSleep", sleepMeasurements.getDeepSleep());
                values.put("LightSleep", sleepMeasurements.getLightSleep());
                values.put("Awake", sleepMeasurements.getAwake());
                values.put("GoalSleep", sleepMeasurements.getGoalSleep());
                values.put("Comment", sleepMeasurements.getComment());
                values.put("IncludeInGraph", sleepMeasurements.isIncludeInGraph());
                values.put("IsUpdatedManually", sleepMeasurements.isIsUpdatedManually());
                values.put("UpdatedDate", sleepMeasurements.getUpdatedDate());
                values.put("Revision", sleepMeasurements.getRevision());
                values.put("GlobalTime", sleepMeasurements.getGlobalTime());
                values.put("UpdatedSource", sleepMeasurements.getUpdatedSource());

                // msAffectedRows reflects only the master update; the detail shift below does not
                // change the returned count.
                msAffectedRows = sqLiteDatabase.update(
                        "SleepMaster",
                        values,
                        "SleepMasterId=?",
                        new String[]{String.valueOf(sleepMeasurements.getSleepMasterId()) });

                if(updateDays)
                {
                    // Shift the detail timestamps by the selected number of days
                    String strSelectedDays = String.valueOf(selectedDays);
                    // SQLite's datetime modifier needs a signed day count; a positive value gets a
                    // leading '+', so 3 becomes '+3 day' and -2 stays '-2 day'. A zero value
                    // yields '0 day', which leaves DateTime unchanged.
                    strSelectedDays = (selectedDays > 0) ? String.valueOf("+" + selectedDays) : strSelectedDays;

                    // The day count is an int and SleepMasterId is read from the measurement, so
                    // both are concatenated as plain numbers. The same GlobalTime is stamped on
                    // every shifted detail.
                    String queryUpdateDetails = "update SleepDetails " +
                            "Set DateTime = datetime(DateTime, '" + strSelectedDays + " day'), " +
                            "GlobalTime = '" + Constants.getDateFormatting(new Date(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true) + "' " +
                            "where SleepMasterId = " + sleepMeasurements.getSleepMasterId();
                    sqLiteDatabase.execSQL(queryUpdateDetails);

                    // Insert Sleep Details into History
                    ArrayList<SleepDetails> myExistingSleepDetails = selectSleepDetailsByMasterId(sleepMeasurements.getSleepMasterId());

                    for(SleepDetails sleepDetail : myExistingSleepDetails)
                        insertSleepDetailMeasurementHistory(sleepDetail.getSleepDetailId());
                }
            }
        } catch (Exception exp) {
            log.error("updateSleepMeasurement() - " + exp);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return msAffectedRows;
    }

    //-----------------------------------------------------------------------------------------------------------------
    public void updateSleepMeasurementForSync(ArrayList<SleepMeasurements> sleepMeasurementsList) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try{
            ArrayList<SleepDetails> SleepDetailsList = new ArrayList<>();
            ContentValues values;
            for(SleepMeasurements sleepMeasurements : sleepMeasurementsList) {
                values = new ContentValues();
                values.put("Date", sleepMeasurements.getDate());
                values.put("TotalSleep", sleepMeasurements.getTotalSleep());
                values.put("DeepSleep", sleepMeasurements.getDeepSleep());
                values.put("LightSleep", sleepMeasurements.getLightSleep());
                values.put("Awake", sleepMeasurements.getAwake());
                values.put("GoalSleep", sleepMeasurements.getGoalSleep());
                values.put("Comment", sleepMeasurements.getComment());
                values.put("IncludeInGraph", sleepMeasurements.isIncludeInGraph());
                values.put("IsUpdatedManually", sleepMeasurements.isIsUpdatedManually());
                values.put("UpdatedDate", sleepMeasurements.getUpdatedDate());
                values.put("DeletedDate", sleepMeasurements.getDeletedDate());
                values.put("IsDeleted", sleepMeasurements.isIsDeleted());
                values.put("Revision", sleepMeasurements.getRevision());
                values.put("GlobalTime", sleepMeasurements.getGlobalTime());
                values.put("UpdatedSource", sleepMeasurements.getUpdatedSource());

                // Rows are matched by Source, not by id, because ids are local to this database. A
                // Source with no matching row updates nothing and raises no error. A null Source
                // in the selection args is not bound as an IS NULL match.
                sqLiteDatabase.update(
                        "SleepMaster",
                        values,
                        "Source = ?",
                        new String[]{sleepMeasurements.getSource()});

                if(sleepMeasurements.getSleepDetails() != null) {
                    SleepDetailsList.addAll(sleepMeasurements.getSleepDetails());
                }
            }
            // All details from the batch are collected and updated in one pass after the masters.
            // Each detail row is matched by its own Source, not by master.
            if(SleepDetailsList.size() > 0)
                updateSleepDetailsForSync(SleepDetailsList);
        } catch (Exception exp) {
            log.error("updateSleepMeasurementForSync() - " + exp);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    public void updateSleepDetailsForSync(ArrayList<SleepDetails> sleepDetailsList) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try{
            ContentValues values;
            for(SleepDetails sleepDetails : sleepDetailsList) {
                values = new ContentValues();
                values.put("DateTime", sleepDetails.getDatetime());
                values.put("ByteValue", sleepDetails.getByteValue());
                values.put("SleepMode", sleepDetails.getSleepMode());
                values.put("DeviceId", sleepDetails.getDeviceId());
                values.put("CreatedDate", sleepDetails.getCreatedDate());
                values.put("GlobalTime", sleepDetails.getGlobalTime());

                // Match by Source. SleepMasterId and UserId are not changed, so a detail stays
                // with its original master.
                sqLiteDatabase.update(
                        "SleepDetails",
                        values,
                        "Source = ?",
                        new String[]{sleepDetails.getSource()});
            }
        } catch (Exception exp) {
            log.error("updateSleepDetailsForSync() - " + exp);
        } finally {
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }
}
