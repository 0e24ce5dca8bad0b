package com.cydezo.healthcoach.settings;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.SleepDetails;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Synchronization {

    private final String TAG;
    private SyncIntervalTime syncIntervalTime;

    /**
     * Copies server settings into a new object. A null MAC address becomes an empty string, and
     * null date, time and source fields are left unset instead of copied.
     */
    private ActivitySensorSettings parseActivitySensorSettingsFromJSONData(ActivitySensorSettings activitySensorSettingsSRV) {
        final ActivitySensorSettings activitySensorSettings = new ActivitySensorSettings();
        activitySensorSettings.setGoalSteps(activitySensorSettingsSRV.getGoalSteps());
        activitySensorSettings.setStrideWalkCM(activitySensorSettingsSRV.getStrideWalkCM());
        activitySensorSettings.setStrideWalkFt(activitySensorSettingsSRV.getStrideWalkFt());
        activitySensorSettings.setStrideWalkInch(activitySensorSettingsSRV.getStrideWalkInch());
        activitySensorSettings.setStrideRunCM(activitySensorSettingsSRV.getStrideRunCM());
        activitySensorSettings.setStrideRunFt(activitySensorSettingsSRV.getStrideRunFt());
        activitySensorSettings.setStrideRunInch(activitySensorSettingsSRV.getStrideRunInch());
        activitySensorSettings.setWeightPound(activitySensorSettingsSRV.getWeightPound());
        activitySensorSettings.setWeightKg(activitySensorSettingsSRV.getWeightKg());
        activitySensorSettings.setGoalSleep(activitySensorSettingsSRV.getGoalSleep());
        activitySensorSettings.setAlarmHour(activitySensorSettingsSRV.getAlarmHour());
        activitySensorSettings.setAlarmMinute(activitySensorSettingsSRV.getAlarmMinute());
        activitySensorSettings.setGoalUnit(activitySensorSettingsSRV.getGoalUnit());
        activitySensorSettings.setBMR(activitySensorSettingsSRV.getBMR());
        activitySensorSettings.setCalorieBurnedPerStep(activitySensorSettingsSRV.getCalorieBurnedPerStep());
        activitySensorSettings.setActiveMode(activitySensorSettingsSRV.getActiveMode());
        activitySensorSettings.setAlarmStatus(activitySensorSettingsSRV.getAlarmStatus());
        activitySensorSettings.setOver100PctGoal(activitySensorSettingsSRV.getOver100PctGoal());
        activitySensorSettings.setCalorieGoal(activitySensorSettingsSRV.getCalorieGoal());

        // The MAC address is never stored as null.
        if (activitySensorSettingsSRV.getMacAddress() != null)
            activitySensorSettings.setMacAddress(activitySensorSettingsSRV.getMacAddress());
        else
            activitySensorSettings.setMacAddress("");

        activitySensorSettings.setRevision(activitySensorSettingsSRV.getRevision());
        activitySensorSettings.setRevisionCount(activitySensorSettingsSRV.getRevisionCount());

        if (activitySensorSettingsSRV.getCreatedDate() != null)
            activitySensorSettings.setCreatedDate(activitySensorSettingsSRV.getCreatedDate());

        if (activitySensorSettingsSRV.getUpdatedDate() != null)
            activitySensorSettings.setUpdatedDate(activitySensorSettingsSRV.getUpdatedDate());

        if (activitySensorSettingsSRV.getDeletedDate() != null)
            activitySensorSettings.setDeletedDate(activitySensorSettingsSRV.getDeletedDate());

        if (activitySensorSettingsSRV.getGlobalTime() != null)
            activitySensorSettings.setGlobalTime(activitySensorSettingsSRV.getGlobalTime());

        if (activitySensorSettingsSRV.getUpdatedSource() != null)
            activitySensorSettings.setUpdatedSource(activitySensorSettingsSRV.getUpdatedSource());

        if (activitySensorSettingsSRV.getSource() != null)
            activitySensorSettings.setSource(activitySensorSettingsSRV.getSource());

        return activitySensorSettings;

    }

    /**
     * Converts server sleep summaries into local objects, one output item per input item and in
     * the same order.
     */
    private ArrayList<SleepMeasurements> parseSleepMeasurementsFromJSONData(ArrayList<SleepMeasurements> listSleepMeasurements) {
        final ArrayList<SleepMeasurements> listSleepMeasurement = new ArrayList<>();
        // The server sends timestamps with a 'T' separator. They are re-formatted into the
        // space-separated form used locally.
        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat serverParseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // This single variable is reused for each date field in turn, so each parse overwrites the
        // previous result.
        Date createdDateParseMaster = null;
        for (SleepMeasurements sleepMeasurementSRV : listSleepMeasurements) {
            SleepMeasurements sleepMeasurement = new SleepMeasurements();
            sleepMeasurement.setSleepMasterId(sleepMeasurementSRV.getSleepMasterId());
            // The user id comes from Constants.USER_ID rather than from the server record, so
            // every converted row belongs to the current user.
            sleepMeasurement.setUserId(Constants.USER_ID);

            try {
                createdDateParseMaster = serverFormat.parse(sleepMeasurementSRV.getDate());

            } catch (ParseException e) {
                createdDateParseMaster = null;
                e.printStackTrace();
            }
            sleepMeasurement.setDate(serverParseFormat.format(createdDateParseMaster));
            sleepMeasurement.setDeepSleep(sleepMeasurementSRV.getDeepSleep());
            sleepMeasurement.setTotalSleep(sleepMeasurementSRV.getTotalSleep());
            sleepMeasurement.setLightSleep(sleepMeasurementSRV.getLightSleep());
            sleepMeasurement.setAwake(sleepMeasurementSRV.getAwake());
            sleepMeasurement.setGoalSleep(sleepMeasurementSRV.getGoalSleep());
            // A missing comment is stored as an empty string, never as null.
            if (sleepMeasurementSRV.getComment() != null) {
                sleepMeasurement.setComment(sleepMeasurementSRV.getComment());
            } else {
                sleepMeasurement.setComment("");
            }

            sleepMeasurement.setIncludeInGraph(sleepMeasurementSRV.isIncludeInGraph());
            sleepMeasurement.setIsAddedManually(sleepMeasurementSRV.isIsAddedManually());
            sleepMeasurement.setIsUpdatedManually(sleepMeasurementSRV.isIsUpdatedManually());
            sleepMeasurement.setDeviceId(sleepMeasurementSRV.getDeviceId());
            sleepMeasurement.setRevision(sleepMeasurementSRV.getRevision());

            // The created, updated and deleted dates are only set when the server sent them;
            // otherwise they keep the defaults of a new SleepMeasurements.
            if (sleepMeasurementSRV.getCreatedDate() != null) {

                try {
                    createdDateParseMaster = serverFormat.parse(sleepMeasurementSRV.getCreatedDate());

                } catch (ParseException e) {
                    createdDateParseMaster = null;
                    e.printStackTrace();
                }
                sleepMeasurement.setCreatedDate(serverParseFormat.format(createdDateParseMaster));

            }

            if (sleepMeasurementSRV.getUpdatedDate() != null) {

                try {
                    createdDateParseMaster = serverFormat.parse(sleepMeasurementSRV.getUpdatedDate());

                } catch (ParseException e) {
                    createdDateParseMaster = null;
                    e.printStackTrace();
                }

                sleepMeasurement.setUpdatedDate(serverParseFormat.format(createdDateParseMaster));

            }
            if (sleepMeasurementSRV.getDeletedDate() != null) {

                try {
                    createdDateParseMaster = serverFormat.parse(sleepMeasurementSRV.getDeletedDate());
                } catch (ParseException e) {
                    createdDateParseMaster = null;
                    e.printStackTrace();
                }

                sleepMeasurement.setDeletedDate(serverParseFormat.format(createdDateParseMaster));
            }

            sleepMeasurement.setIsDeleted(sleepMeasurementSRV.isIsDeleted());

            if (sleepMeasurementSRV.getGlobalTime() != null) {
                // Keeps the first 19 characters, the length of a yyyy-MM-ddTHH:mm:ss timestamp, so
                // any fractional seconds or zone suffix from the server is dropped. The string
                // must hold at least 19 characters.
                String globalTime = sleepMeasurementSRV.getGlobalTime().substring(0, 19);
                sleepMeasurement.setGlobalTime(globalTime);

            }

            if (sleepMeasurementSRV.getSource() != null)
                sleepMeasurement.setSource(sleepMeasurementSRV.getSource());

            if (sleepMeasurementSRV.getUpdatedSource() != null)
                sleepMeasurement.setUpdatedSource(sleepMeasurementSRV.getUpdatedSource());

            listSleepMeasurement.add(sleepMeasurement);
        }

        return listSleepMeasurement;
    }

    /**
     * Converts server sleep detail rows into local objects, one output item per input item and in
     * the same order.
     */
    private ArrayList<SleepDetails> parseSleepDetailMeasurementsFromJSONData(ArrayList<SleepDetails> listSleepDetails) {

        final ArrayList<SleepDetails> listSleepDetail = new ArrayList<>();

        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat serverParseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        Date createdDateParseDetail = null;

        for (SleepDetails sleepDetailSRV : listSleepDetails) {

            SleepDetails sleepDetail = new SleepDetails();
            sleepDetail.setUserId(Constants.USER_ID);
            sleepDetail.setSleepDetailId(sleepDetailSRV.getSleepDetailId());
            sleepDetail.setSleepMasterId(sleepDetailSRV.getSleepMasterId());

            if (sleepDetailSRV.getDatetime() != null) {
                try {

                    // Detail timestamps may arrive either with a 'T' separator or with a space, so
                    // the format is chosen by looking for 'T'. The stored value always uses the
                    // space form.
                    if (sleepDetailSRV.getDatetime().indexOf('T') == -1) {
                        createdDateParseDetail = serverParseFormat.parse(sleepDetailSRV.getDatetime());
                    } else {
                        createdDateParseDetail = serverFormat.parse(sleepDetailSRV.getDatetime());
                    }

                } catch (Exception e) {
                    Log.e(TAG, "parseSleepDetailMeasurementsFromJSONData : getDatetime : " + sleepDetailSRV.getDatetime());
                    createdDateParseDetail = null;
                    e.printStackTrace();
                }

                sleepDetail.setDatetime(serverParseFormat.format(createdDateParseDetail));
            }

            sleepDetail.setByteValue(sleepDetailSRV.getByteValue());
            sleepDetail.setSleepMode(sleepDetailSRV.getSleepMode());
            sleepDetail.setDeviceId(sleepDetailSRV.getDeviceId());

            if (sleepDetailSRV.getCreatedDate() != null) {

                try {

                    // Created dates accept the same two forms as the detail datetime.
                    if (sleepDetailSRV.getCreatedDate().indexOf('T') == -1) {
                        createdDateParseDetail = serverParseFormat.parse(sleepDetailSRV.getCreatedDate());
                    } else {
                        createdDateParseDetail = serverFormat.parse(sleepDetailSRV.getCreatedDate());
                    }

                } catch (Exception e) {
                    Log.e(TAG, "parseSleepDetailMeasurementsFromJSONData : getCreatedDate : " + sleepDetailSRV.getCreatedDate());
                    createdDateParseDetail = null;
                    e.printStackTrace();
                }

                sleepDetail.setCreatedDate(serverParseFormat.format(createdDateParseDetail));
            }

            if (sleepDetailSRV.getGlobalTime() != null) {

                // Trimmed to 19 characters for the same reason as the sleep measurement global
                // time.
                String globalTime = sleepDetailSRV.getGlobalTime().substring(0, 19);
                sleepDetail.setGlobalTime(globalTime);
            }

            if (sleepDetailSRV.getSource() != null)
                sleepDetail.setSource(sleepDetailSRV.getSource());

            listSleepDetail.add(sleepDetail);

        }

        return listSleepDetail;

    }

    /**
     * Returns true only when the server time is strictly later than the local time. Equal times
     * return false. Both strings must be in the form yyyy-MM-dd'T'HH:mm:ss and are read in the
     * device's default locale.
     */
    private boolean compareGlobalTime(String gTimeLocal, String gTimeSRV) {
        final SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        Date gTimeLoc = null, gTimeSer = null;

        try {
            gTimeLoc = serverFormat.parse(gTimeLocal);
            gTimeSer = serverFormat.parse(gTimeSRV);

        } catch (Exception e) {

            e.printStackTrace();
        }

        if (gTimeSer.getTime() > gTimeLoc.getTime()) {
            return true;
        } else {
            return false;
        }
    }


    // Wraps unquoted Comment values of queued records in quotes
    private void removeInvalidCommentData(String tableID) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Picks queued rows whose RecordData mentions Comment but has neither a null value nor an
        // opening escaped quote after the key, which are the rows whose value is unquoted. The
        // backslashes in the pattern match the escaped quotes stored inside RecordData.
        String searchQuery = "SELECT * FROM SynchronizationQueue where RecordData like '%Comment%' AND RecordData not like '%\\\"Comment\\\":null%' AND RecordData not like '%\\\"Comment\\\":\\\"%'";

        Cursor cursor = db.rawQuery(searchQuery, null);

        if (cursor.getCount() > 0) {
            // Walks the cursor from the last row back to the first. The loop ends when
            // moveToPrevious leaves the cursor before the first row.
            cursor.moveToLast();

            while (!cursor.isBeforeFirst()) {
                Log.d("Invalid Records : ", "" + cursor.getCount());
                String recordData = cursor.getString(cursor.getColumnIndex("RecordData"));
                int id = cursor.getInt(cursor.getColumnIndex("ID"));
                Log.d("RecordData : ", recordData + " ID : " + id);
                int commentIndex = -1;
                int lastIndex = 0;
                // Scans every occurrence of the escaped key and keeps the start of the last one,
                // so when a record holds several Comment keys only the final one decides which
                // value is taken; if the key is never found, lastIndex stays 0.
                while ((commentIndex = recordData.indexOf("\\\"Comment\\\":", commentIndex + 1)) != -1) {
                    System.out.println(commentIndex);
                    lastIndex = commentIndex;
                }
                Log.d("Index of Comment", "" + lastIndex);
                String searchString = "\\\"Comment\\\":";
                int searchStringLength = searchString.length();
                // Moves past the key to the first character of its value. The key text is
                // backslash, quote, Comment, backslash, quote, colon, which is 12 characters, so a
                // key found at index 40 puts the value at index 52.
                lastIndex = lastIndex + searchStringLength;
                String updatedRecord = recordData.substring(lastIndex);
                Log.d("UpdatedRecord", updatedRecord);
                // The raw value is taken to run up to the next comma, so a value holding its own
                // comma is cut at that comma.
                String incorrectString = updatedRecord.substring(0, updatedRecord.indexOf(","));
                Log.d("incorrectString", incorrectString);
                // The value is wrapped in escaped quotes to match the backslash-escaped JSON form
                // that RecordData is stored in.
                String correctString = "\\\"Comment\\\":\\\"" + incorrectString + "\\\"";
                // replace() rewrites every occurrence of the key followed by this exact value, not
                // only the last one that was located.
                String finalString = recordData.replace("\\\"Comment\\\":" + incorrectString, correctString);
                Log.d("FinalString", finalString);

                ContentValues cv = new ContentValues();
                cv.put("RecordData", finalString);
                // Each row is updated by its own ID, so rows are repaired one at a time and the
                // cursor's snapshot is not re-queried.
                db.update("SynchronizationQueue", cv, "ID = ?", new String[]{String.valueOf(id)});

                cursor.moveToPrevious();

            }

        }

    }

    // Wraps unquoted Note values of queued records in quotes
    private void removeInvalidNoteData(String tableID) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Same selection as the Comment repair, keyed on Note.
        String searchQuery = "SELECT * FROM SynchronizationQueue where RecordData like '%Note%' AND RecordData not like '%\\\"Note\\\":null%' AND RecordData not like '%\\\"Note\\\":\\\"%'";

        Cursor cursor = db.rawQuery(searchQuery, null);

        if (cursor.getCount() > 0) {
            cursor.moveToLast();

            while (!cursor.isBeforeFirst()) {
                Log.d("Invalid Records : ", "" + cursor.getCount());
                String recordData = cursor.getString(cursor.getColumnIndex("RecordData"));
                int id = cursor.getInt(cursor.getColumnIndex("ID"));
                Log.d("RecordData : ", recordData + " ID : " + id);
                int commentIndex = -1;
                int lastIndex = 0;
                // Keeps the last escaped Note key. The key is 9 characters long, so the value
                // starts 9 characters after the index kept here.
                while ((commentIndex = recordData.indexOf("\\\"Note\\\":", commentIndex + 1)) != -1) {
                    System.out.println(commentIndex);
                    lastIndex = commentIndex;
                }
                Log.d("Index of Note", "" + lastIndex);
                String searchString = "\\\"Note\\\":";
                int searchStringLength = searchString.length();
                lastIndex = lastIndex + searchStringLength;
                String updatedRecord = recordData.substring(lastIndex);
                Log.d("UpdatedRecord", updatedRecord);
                // The value ends at the next comma, as in the Comment repair.
                String incorrectString = updatedRecord.substring(0, updatedRecord.indexOf(","));
                Log.d("incorrectString", incorrectString);
                String correctString = "\\\"Note\\\":\\\"" + incorrectString + "\\\"";
                String finalString = recordData.replace("\\\"Note\\\":" + incorrectString, correctString);
                Log.d("FinalString", finalString);

                ContentValues cv = new ContentValues();
                cv.put("RecordData", finalString);
                db.update("SynchronizationQueue", cv, "ID = ?", new String[]{String.valueOf(id)});

                cursor.moveToPrevious();

            }

        }

    }

    // Wraps unquoted ReasonForTaking values of queued records in quotes
    private void removeInvalidReasonForTakingData(String tableID) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Same selection as the Comment repair, keyed on ReasonForTaking.
        String searchQuery = "SELECT * FROM SynchronizationQueue where RecordData like '%ReasonForTaking%' AND RecordData not like '%\\\"ReasonForTaking\\\":null%' AND RecordData not like '%\\\"ReasonForTaking\\\":\\\"%'";

        Cursor cursor = db.rawQuery(searchQuery, null);

        if (cursor.getCount() > 0) {
            cursor.moveToLast();

            while (!cursor.isBeforeFirst()) {
                Log.d("Invalid Records : ", "" + cursor.getCount());
                String recordData = cursor.getString(cursor.getColumnIndex("RecordData"));
                int id = cursor.getInt(cursor.getColumnIndex("ID"));
                Log.d("RecordData : ", recordData + " ID : " + id);
                int commentIndex = -1;
                int lastIndex = 0;
                // Keeps the last escaped ReasonForTaking key. The key is 21 characters long, which
                // is added to this index to reach the value.
                while ((commentIndex = recordData.indexOf("\\\"ReasonForTaking\\\":", commentIndex + 1)) != -1) {
                    System.out.println(commentIndex);
                    lastIndex = commentIndex;
                }
                Log.d(TAG, "Index of ReasonForTaking :" + lastIndex);
                String searchString = "\\\"ReasonForTaking\\\":";
                int searchStringLength = searchString.length();
                lastIndex = lastIndex + searchStringLength;
                String updatedRecord = recordData.substring(lastIndex);
                Log.d("UpdatedRecord", updatedRecord);
                String incorrectString = updatedRecord.substring(0, updatedRecord.indexOf(","));
                Log.d("incorrectString", incorrectString);
                String correctString = "\\\"ReasonForTaking\\\":\\\"" + incorrectString + "\\\"";
                String finalString = recordData.replace("\\\"ReasonForTaking\\\":" + incorrectString, correctString);
                Log.d("FinalString", finalString);

                ContentValues cv = new ContentValues();
                cv.put("RecordData", finalString);
                db.update("SynchronizationQueue", cv, "ID = ?", new String[]{String.valueOf(id)});

                cursor.moveToPrevious();

            }

        }

    }

    // Wraps unquoted MedicationName values of queued records in quotes
    private void removeInvalidMedicationNameData(String tableID) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Same selection as the Comment repair, keyed on MedicationName.
        String searchQuery = "SELECT * FROM SynchronizationQueue where RecordData like '%MedicationName%' AND RecordData not like '%\\\"MedicationName\\\":null%' AND RecordData not like '%\\\"MedicationName\\\":\\\"%'";

        Cursor cursor = db.rawQuery(searchQuery, null);

        if (cursor.getCount() > 0) {
            cursor.moveToLast();

            while (!cursor.isBeforeFirst()) {
                Log.d("Invalid Records : ", "" + cursor.getCount());
                String recordData = cursor.getString(cursor.getColumnIndex("RecordData"));
                int id = cursor.getInt(cursor.getColumnIndex("ID"));
                Log.d("RecordData : ", recordData + " ID : " + id);
                int commentIndex = -1;
                int lastIndex = 0;
                // Keeps the last escaped MedicationName key. The key is 20 characters long, which
                // is added to this index to reach the value.
                while ((commentIndex = recordData.indexOf("\\\"MedicationName\\\":", commentIndex + 1)) != -1) {
                    System.out.println(commentIndex);
                    lastIndex = commentIndex;
                }
                Log.d("Index of MedicationName", "" + lastIndex);
                String searchString = "\\\"MedicationName\\\":";
                int searchStringLength = searchString.length();
                lastIndex = lastIndex + searchStringLength;
                String updatedRecord = recordData.substring(lastIndex);
                Log.d("UpdatedRecord", updatedRecord);
                String incorrectString = updatedRecord.substring(0, updatedRecord.indexOf(","));
                Log.d("incorrectString", incorrectString);
                String correctString = "\\\"MedicationName\\\":\\\"" + incorrectString + "\\\"";
                String finalString = recordData.replace("\\\"MedicationName\\\":" + incorrectString, correctString);
                Log.d("FinalString", finalString);

                ContentValues cv = new ContentValues();
                cv.put("RecordData", finalString);
                db.update("SynchronizationQueue", cv, "ID = ?", new String[]{String.valueOf(id)});

                cursor.moveToPrevious();

            }

        }

    }

    // Wraps unquoted HowOftenTaken values of queued records in quotes
    private void removeInvalidHowOftenTakenData(String tableID) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Same selection as the Comment repair, keyed on HowOftenTaken.
        String searchQuery = "SELECT * FROM SynchronizationQueue where RecordData like '%HowOftenTaken%' AND RecordData not like '%\\\"HowOftenTaken\\\":null%' AND RecordData not like '%\\\"HowOftenTaken\\\":\\\"%'";

        Cursor cursor = db.rawQuery(searchQuery, null);

        if (cursor.getCount() > 0) {
            cursor.moveToLast();

            while (!cursor.isBeforeFirst()) {
                Log.d("Invalid Records : ", "" + cursor.getCount());
                String recordData = cursor.getString(cursor.getColumnIndex("RecordData"));
                int id = cursor.getInt(cursor.getColumnIndex("ID"));
                Log.d("RecordData : ", recordData + " ID : " + id);
                int commentIndex = -1;
                int lastIndex = 0;
                // Keeps the last escaped HowOftenTaken key. The key is 19 characters long, which
                // is added to this index to reach the value.
                while ((commentIndex = recordData.indexOf("\\\"HowOftenTaken\\\":", commentIndex + 1)) != -1) {
                    System.out.println(commentIndex);
                    lastIndex = commentIndex;
                }
                Log.d("Index of HowOftenTaken", "" + lastIndex);
                String searchString = "\\\"HowOftenTaken\\\":";
                int searchStringLength = searchString.length();
                lastIndex = lastIndex + searchStringLength;
                String updatedRecord = recordData.substring(lastIndex);
                Log.d("UpdatedRecord", updatedRecord);
                String incorrectString = updatedRecord.substring(0, updatedRecord.indexOf(","));
                Log.d("incorrectString", incorrectString);
                String correctString = "\\\"HowOftenTaken\\\":\\\"" + incorrectString + "\\\"";
                String finalString = recordData.replace("\\\"HowOftenTaken\\\":" + incorrectString, correctString);
                Log.d("FinalString", finalString);

                ContentValues cv = new ContentValues();
                cv.put("RecordData", finalString);
                db.update("SynchronizationQueue", cv, "ID = ?", new String[]{String.valueOf(id)});

                cursor.moveToPrevious();

            }

        }

    }

    /**
     * Callback fired when the API login step finishes.
     */
    public interface SyncIntervalTime {
        void onLoginToAPICompleted();
    }

    /**
     * Only one listener is held; a later call replaces the earlier one.
     */
    public void setSyncIntervalTimeListener(SyncIntervalTime sync) {
        this.syncIntervalTime = sync;
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
