/*
 * Reads and writes per-user settings rows (activity sensor, weight, glucose, activity device,
 * general and sync settings) in an SQLCipher database reached through the DatabaseManager
 * singleton, mapping each row to or from a JSON model object. Local inserts and updates stamp
 * bookkeeping fields on the passed object: a Source made of the app/device prefix plus a table
 * tag, local and GMT times, a revision and a new-record flag. Activity and weight writes also copy
 * these fields to the shared settings objects held in Constants. After a successful write, the
 * matching history method serializes the current row to JSON and adds it to SynchronizationQueue,
 * but only when Constants.IS_CLOUD is set or the user is not a guest. Failures are mostly logged
 * and turned into a 0 result or a default-filled model, so callers must check return values rather
 * than catch exceptions.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import static com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.obbetia.connect.healthmanager.core.json.ASAlarm;
import com.obbetia.connect.healthmanager.core.json.ASDeviceSettings;
import com.obbetia.connect.healthmanager.core.json.ASDeviceSettingsForSync;
import com.obbetia.connect.healthmanager.core.json.ASIncomingCallPaging;
import com.obbetia.connect.healthmanager.core.json.ASUnreadMessageEmail;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.GlucoseSettings;
import com.obbetia.connect.healthmanager.core.json.Settings;
import com.obbetia.connect.healthmanager.core.json.UserSynchronizationSettings;
import com.obbetia.connect.healthmanager.core.json.WeightSettings;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;

import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no database handle or cached rows between calls. Each method obtains the database from
 * DatabaseManager and releases it through closeDatabase where it does so, so instances can be
 * created freely wherever a Context is available.
 */
public class SettingsDataHelper {

    /**
     * Prefix for every log line, followed by the method name, so entries from this class can be
     * told apart in the shared log.
     */
    private static final String TAG = "SettingsDataHelper";
    /**
     * Errors are reported here and not rethrown by the methods that catch them, so this log is the
     * only trace of a failed read or write.
     */
    private final Logger log = LoggerFactory.getLogger(SettingsDataHelper.class);
    /**
     * Used only when history methods pass the cursor to CommonDataHelper.getJSONString; the read
     * and write methods never touch it.
     */
    private Context context = null;

    /**
     * Stores the context as given. Nothing here opens the database, so construction is cheap and
     * has no ordering needs.
     */
    public SettingsDataHelper(Context paramContext) {
        context = paramContext;
    }

    /**
     * The following method is used to get the Maximum Settings id from the Database
     *
     * @return the highest SettingId, or 0
     */
    public int getMaxCountOfSettings() {
        // Stays 0 when the query throws, so 0 means either no settings rows or a failed read.
        int count = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            db = DatabaseManager.getInstance().openDatabase();
            // An aggregate with no GROUP BY returns exactly one row, so the cursor has a row to
            // read even when the table is empty.
            cursor = db.rawQuery("select max(SettingId) from Settings", null);
            if (cursor != null) {
                cursor.moveToFirst();
                // Reads column 0 of that single row, which is the max value, as an int.
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            // The message names getCountOfSettings although the method is getMaxCountOfSettings;
            // search the log for that text when tracing this method.
            log.error(TAG + " getCountOfSettings error : " + e.getMessage());
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            // closeDatabase is called only while the handle still reports open, and the cursor is
            // released first so it does not outlive the database.
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
        return count;
    }

    /**
     * The following method is used to get ASSettings for user
     *
     * @param userId
     */
    public ActivitySensorSettings getActivitySensorSettingsForUser(int userId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Created before the query and returned in every case that does not throw out of the
        // method. When no row matches, or the read fails partway, the caller gets an object whose
        // fields keep their defaults (possibly partly filled), never null.
        ActivitySensorSettings model = new ActivitySensorSettings();
        try {
            // The user id is concatenated into the SQL as an int. If several rows share the user
            // id, only the first one the cursor returns is mapped.
            String whereClause = "SELECT * FROM ASSettings where UserId =" + userId;
            db = DatabaseManager.getInstance().openDatabase();
            cursor = db.rawQuery(whereClause, null);
            // The count check skips the mapping when nothing matched, so the getColumnIndex
            // lookups below run only against a real row.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                // Columns are looked up by name. A column missing from the table gives index -1,
                // the getter throws, and the catch below returns the model with only the earlier
                // fields set.
                model.setASSettingsID(cursor.getInt(cursor.getColumnIndex("ASSettingsID")));
                model.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                model.setGoalSteps(cursor.getInt(cursor.getColumnIndex("GoalSteps")));
                // Weight is read as float in both pound and kilogram columns, while stride lengths
                // below are ints. Both unit systems are stored side by side; nothing here converts
                // one to the other.
                model.setWeightPound(cursor.getFloat(cursor.getColumnIndex("WeightPound")));
                model.setWeightKg(cursor.getFloat(cursor.getColumnIndex("WeightKg")));
                model.setStrideWalkCM(cursor.getInt(cursor.getColumnIndex("StrideWalkCm")));
                model.setStrideWalkFt(cursor.getInt(cursor.getColumnIndex("StrideWalkFt")));
                model.setStrideWalkInch(cursor.getInt(cursor.getColumnIndex("StrideWalkInch")));
                model.setStrideRunCM(cursor.getInt(cursor.getColumnIndex("StrideRunCm")));
                model.setStrideRunFt(cursor.getInt(cursor.getColumnIndex("StrideRunFt")));
                model.setStrideRunInch(cursor.getInt(cursor.getColumnIndex("StrideRunInch")));

                model.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
                model.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
                model.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));
                model.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
                // Flags are stored as integers and read as true for any value above 0, so 2 also
                // counts as true. The same rule applies to IsNewRecord, AlarmStatus and
                // Over100PctGoal.
                model.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) > 0);
                model.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                model.setIsNewRecord(cursor.getInt(cursor.getColumnIndex("IsNewRecord")) > 0);
                model.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                model.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));

                model.setGoalUnit(cursor.getInt(cursor.getColumnIndex("GoalUnit")));
                model.setGoalSleep(cursor.getInt(cursor.getColumnIndex("GoalSleep")));
                model.setAlarmStatus(cursor.getInt(cursor.getColumnIndex("AlarmStatus")) > 0);
                model.setAlarmHour(cursor.getInt(cursor.getColumnIndex("AlarmHour")));
                model.setAlarmMinute(cursor.getInt(cursor.getColumnIndex("AlarmMinute")));
                model.setMacAddress(cursor.getString(cursor.getColumnIndex("MACAddress")));

                model.setOver100PctGoal(cursor.getInt(cursor.getColumnIndex("Over100PctGoal")) > 0);
                model.setCalorieBurnedPerStep(cursor.getInt(cursor.getColumnIndex("CalorieBurnedPerStep")));
                model.setBMR(cursor.getInt(cursor.getColumnIndex("BMR")));
                model.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));
            }
            // The cursor is closed inside the try so it is released before the finally block hands
            // the database back.
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            log.error(TAG + ":getActivitySensorSettingsForUser", e);
        } finally {
            // Runs after both success and failure, pairing the openDatabase call in the try.
            DatabaseManager.getInstance().closeDatabase();
        }
        return model;
    }

    /**
     * The following method is used to get ASSettings By SettingId
     *
     * @param settingsId
     */
    public ActivitySensorSettings getActivitySensorSettingsBySettingId(int settingsId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Same column mapping as the lookup by user, but this one is keyed by the row's own
        // ASSettingsID, so it selects at most one row.
        ActivitySensorSettings model = new ActivitySensorSettings();
        try {
            // The id is concatenated as an int. When no row has that id, the default model is
            // returned, and its ASSettingsID is the model's default.
            String whereClause = "SELECT * FROM ASSettings where ASSettingsID =" + settingsId;
            db = DatabaseManager.getInstance().openDatabase();
            cursor = db.rawQuery(whereClause, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                model.setASSettingsID(cursor.getInt(cursor.getColumnIndex("ASSettingsID")));
                model.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                model.setGoalSteps(cursor.getInt(cursor.getColumnIndex("GoalSteps")));
                model.setWeightPound(cursor.getFloat(cursor.getColumnIndex("WeightPound")));
                model.setWeightKg(cursor.getFloat(cursor.getColumnIndex("WeightKg")));
                model.setStrideWalkCM(cursor.getInt(cursor.getColumnIndex("StrideWalkCm")));
                model.setStrideWalkFt(cursor.getInt(cursor.getColumnIndex("StrideWalkFt")));
                model.setStrideWalkInch(cursor.getInt(cursor.getColumnIndex("StrideWalkInch")));
                model.setStrideRunCM(cursor.getInt(cursor.getColumnIndex("StrideRunCm")));
                model.setStrideRunFt(cursor.getInt(cursor.getColumnIndex("StrideRunFt")));
                model.setStrideRunInch(cursor.getInt(cursor.getColumnIndex("StrideRunInch")));

                model.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
                model.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
                model.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));
                model.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
                model.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) > 0);
                model.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                model.setIsNewRecord(cursor.getInt(cursor.getColumnIndex("IsNewRecord")) > 0);
                model.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                model.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));

                model.setGoalUnit(cursor.getInt(cursor.getColumnIndex("GoalUnit")));
                model.setGoalSleep(cursor.getInt(cursor.getColumnIndex("GoalSleep")));
                model.setAlarmStatus(cursor.getInt(cursor.getColumnIndex("AlarmStatus")) > 0);
                model.setAlarmHour(cursor.getInt(cursor.getColumnIndex("AlarmHour")));
                model.setAlarmMinute(cursor.getInt(cursor.getColumnIndex("AlarmMinute")));
                model.setMacAddress(cursor.getString(cursor.getColumnIndex("MACAddress")));

                model.setOver100PctGoal(cursor.getInt(cursor.getColumnIndex("Over100PctGoal")) > 0);
                model.setCalorieBurnedPerStep(cursor.getInt(cursor.getColumnIndex("CalorieBurnedPerStep")));
                model.setBMR(cursor.getInt(cursor.getColumnIndex("BMR")));
                model.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));
            }
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            log.error(TAG + ":getActivitySensorSettingsBySettingId", e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return model;
    }

    /**
     * The following method is used to insert ASSettings
     *
     * @param activitySensorSettings
     * @return inserted row id
     */
    public int insertASSettingsForHC(ActivitySensorSettings activitySensorSettings) {
        SQLiteDatabase db = null;
        int insertedId = 0;
        try {
            // The handle opened here is used for the insert at the end; getASSettingsMaxCount
            // below opens and closes the database again on its own.
            db = DatabaseManager.getInstance().openDatabase();

            // Guest records get all their bookkeeping stamped locally. Source is the app/device
            // prefix plus the tag ASS plus a number derived from the current highest ASSettingsID;
            // CreatedDate is local time; GlobalTime is GMT; revision is 1 and the record is
            // flagged new. Non-guest inserts keep the caller's Source and dates and store revision
            // 0 with the new flag off.
            if (Constants.IS_GUEST) {
                /**
                 * Assign the proper source for the guest user
                 */
                String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "ASS" + Utilities.getRecordNumber(getASSettingsMaxCount());

                // Get the UTC & GMT date and time
                Date date = new Date();
                //To Local Time
                String localDatetime = FORMATTER_HELPER.getDfymdhmsDash().format(date);
                //To GMT Time
                String globalDatetime = Constants.getDateFormatting(date, FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);

                // Both the argument and Constants.currentUserActivitySensorSettings get the same
                // metadata, so the shared copy matches the stored row's bookkeeping. Goal and
                // stride fields of the shared copy are not touched here.
                activitySensorSettings.setCreatedDate(localDatetime);
                activitySensorSettings.setGlobalTime(globalDatetime);
                activitySensorSettings.setSource(source);
                activitySensorSettings.setRevision(1);
                activitySensorSettings.setIsNewRecord(true);

                Constants.currentUserActivitySensorSettings.setCreatedDate(localDatetime);
                Constants.currentUserActivitySensorSettings.setGlobalTime(globalDatetime);
                Constants.currentUserActivitySensorSettings.setSource(source);
                Constants.currentUserActivitySensorSettings.setRevision(1);
                Constants.currentUserActivitySensorSettings.setIsNewRecord(true);
            } else {
                // Only revision and the new-record flag change on this path; Source, CreatedDate
                // and GlobalTime are written exactly as the caller set them.
                activitySensorSettings.setRevision(0);
                activitySensorSettings.setIsNewRecord(false);

                Constants.currentUserActivitySensorSettings.setRevision(0);
                Constants.currentUserActivitySensorSettings.setIsNewRecord(false);
            }
            // ASSettingsID is not put, so SQLite assigns it. IsDeleted and DeletedDate are not put
            // either, so those columns take whatever the table defines for them.
            ContentValues values = new ContentValues();
            values.put("UserId", activitySensorSettings.getUserId());
            values.put("GoalSteps", activitySensorSettings.getGoalSteps());
            values.put("WeightPound", activitySensorSettings.getWeightPound());
            values.put("WeightKg", activitySensorSettings.getWeightKg());
            values.put("StrideWalkCm", activitySensorSettings.getStrideWalkCM());
            values.put("StrideWalkFt", activitySensorSettings.getStrideWalkFt());
            values.put("StrideWalkInch", activitySensorSettings.getStrideWalkInch());
            values.put("StrideRunCm", activitySensorSettings.getStrideRunCM());
            values.put("StrideRunFt", activitySensorSettings.getStrideRunFt());
            values.put("StrideRunInch", activitySensorSettings.getStrideRunInch());
            values.put("CreatedDate", activitySensorSettings.getCreatedDate());
            values.put("UpdatedDate", activitySensorSettings.getUpdatedDate());
            values.put("Revision", activitySensorSettings.getRevision());
            values.put("GlobalTime", activitySensorSettings.getGlobalTime());
            values.put("IsNewRecord", activitySensorSettings.getIsNewRecord());
            values.put("Source", activitySensorSettings.getSource());
            values.put("UpdatedSource", activitySensorSettings.getUpdatedSource());
            values.put("GoalUnit", activitySensorSettings.getGoalUnit());
            values.put("GoalSleep", activitySensorSettings.getGoalSleep());
            values.put("AlarmStatus", activitySensorSettings.getAlarmStatus());
            values.put("AlarmHour", activitySensorSettings.getAlarmHour());
            values.put("AlarmMinute", activitySensorSettings.getAlarmMinute());
            values.put("MACAddress", activitySensorSettings.getMacAddress());
            values.put("Over100PctGoal", activitySensorSettings.getOver100PctGoal());
            values.put("CalorieBurnedPerStep", activitySensorSettings.getCalorieBurnedPerStep());
            values.put("BMR", activitySensorSettings.getBMR());
            values.put("CalorieGoal", activitySensorSettings.getCalorieGoal());
            // SQLiteDatabase.insert returns the new row id as a long, or -1 when the insert fails;
            // the cast passes -1 through. insertedId stays 0 only when an exception is thrown
            // before this line finishes.
            insertedId = (int) db.insert("ASSettings", null, values);
        } catch (Exception exception) {
            log.error(TAG + ":insertASSettings", exception);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return insertedId;
    }

    /**
     * Get the Maximum count of WeightSettings from database
     *
     * @return the highest WeightSettingsID, or 0
     */
    public int getWeightSettingsMaxCount() {
        // Feeds the record number in guest weight Sources. It returns 0 when the query throws, so
        // the number is then derived from 0.
        int maxCount = 0;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // Aggregate on the primary key; an empty table yields a single row with a null max.
            Cursor cursor = db.rawQuery("select max(WeightSettingsID) from WeightSettings", null);
            if (cursor != null) {
                cursor.moveToFirst();
                maxCount = cursor.getInt(0);
            }
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }

        } catch (Exception exception) {
            log.error(TAG + ":getWeightSettingsMaxCount" + exception);
        }
        return maxCount;
    }

    /**
     * The following method is used to insert user weight settings
     *
     * @param weightSettings
     */
    public int insertWeightSettingsForHC(WeightSettings weightSettings) {
        // Passes a null handle, so the two-argument version opens the database itself.
        return insertWeightSettingsForHC(weightSettings, null);
    }

    /**
     * The following method is used to insert user weight settings
     *
     * @param weightSettings
     */
    public int insertWeightSettingsForHC(WeightSettings weightSettings, SQLiteDatabase db) {

        int insertedId = 0;
        try {
            DatabaseManager.getInstance().openDatabase();
            // Writes go to the caller's handle when one is given, letting the insert join work the
            // caller already has open on that handle; otherwise a handle comes from
            // DatabaseManager.
            SQLiteDatabase targetDb = db == null ? DatabaseManager.getInstance().openDatabase() : db;

            // Guest inserts are stamped as in the activity-sensor insert, with tag WGS and a
            // number derived from the highest WeightSettingsID. The GMT time here comes from
            // getDfymdthmssDashWithTZ directly instead of Constants.getDateFormatting.
            if (Constants.IS_GUEST) {

                /**
                 * Assign the proper source for the guest user
                 */
                String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "WGS" + Utilities.getRecordNumber(getWeightSettingsMaxCount());

                // Get the UTC & GMT date and time
                Date date = new Date();
                //To Local Time
                String localDatetime = FORMATTER_HELPER.getDfymdhmsDash().format(date);
                //To GMT Time
                String globalDatetime = FORMATTER_HELPER.getDfymdthmssDashWithTZ().format(date);

                // The argument and Constants.currentUserWeightSettings receive identical metadata,
                // keeping the shared copy in step with the row about to be written.
                weightSettings.setCreatedDate(localDatetime);
                weightSettings.setGlobalTime(globalDatetime);
                weightSettings.setSource(source);
                weightSettings.setRevision(1);
                weightSettings.setNewRecord(true);

                Constants.currentUserWeightSettings.setCreatedDate(localDatetime);
                Constants.currentUserWeightSettings.setGlobalTime(globalDatetime);
                Constants.currentUserWeightSettings.setSource(source);
                Constants.currentUserWeightSettings.setRevision(1);
                Constants.currentUserWeightSettings.setNewRecord(true);
            } else {
                // Non-guest weight settings are stored with revision 0 and not flagged new; Source
                // and dates stay as the caller set them.
                weightSettings.setRevision(0);
                weightSettings.setNewRecord(false);
                Constants.currentUserWeightSettings.setRevision(0);
                Constants.currentUserWeightSettings.setNewRecord(false);
            }
            // WeightSettingsID is left to SQLite. IsDeleted is written from the object, unlike the
            // activity-sensor insert.
            ContentValues values = new ContentValues();
            values.put("UserId", weightSettings.getUserId());
            values.put("TargetWeightKg", weightSettings.getTargetWeightKg());
            values.put("TargetWeightLb", weightSettings.getTargetWeightLb());
            values.put("CreatedDate", weightSettings.getCreatedDate());
            values.put("UpdatedDate", weightSettings.getUpdatedDate());
            values.put("Revision", weightSettings.getRevision());
            values.put("IsDeleted", weightSettings.getIsDeleted());
            values.put("GlobalTime", weightSettings.getGlobalTime());
            values.put("IsNewRecord", weightSettings.isNewRecord());
            values.put("Source", weightSettings.getSource());
            values.put("UpdatedSource", weightSettings.getUpdatedSource());

            // Returns the new row id, -1 when the insert fails, or 0 if an exception was thrown
            // before the insert completed.
            insertedId = (int) targetDb.insert("WeightSettings", null, values);
            // Only a positive id queues history. The caller's original db argument is passed
            // through, so with the one-argument overload the history method receives null and
            // opens its own handle.
            if (insertedId > 0) {

                // History is keyed by Constants.USER_ID, not by weightSettings.getUserId(), so the
                // queued JSON covers the current user's rows.
                insertWeightSettingsHistory(Constants.USER_ID, db);
            }
        } catch (Exception exception) {
            log.error(TAG + ":insertWeightSettings" + exception);
        }
        return insertedId;
    }

    /**
     * The following method is used to update user weight settings
     *
     * @param weightSettings
     */
    public int updateWeightSettingsForHC(WeightSettings weightSettings) {
        int updateCount = 0;
        try {
            // Keeps the stored Source from the tag WGS onward and swaps in the current app/device
            // prefix. For a stored Source "oldWGS12" and prefix "P", the result is "PWGS12". If
            // WGS is absent, indexOf gives -1, substring throws, the catch logs it and 0 is
            // returned with nothing written; a null Source ends the same way.
            String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + weightSettings.getSource().substring(weightSettings.getSource().indexOf("WGS"), weightSettings.getSource().length());

            // Get the UTC & GMT date and time
            Date date = new Date();
            String localDatetime = FORMATTER_HELPER.getDfymdhmsDash().format(date);
            String globalDatetime = FORMATTER_HELPER.getDfymdthmssDashWithTZ().format(date);

            weightSettings.setUpdatedDate(localDatetime);
            weightSettings.setGlobalTime(globalDatetime);
            weightSettings.setUpdatedSource(source);
            // The revision is raised on the object and copied to the shared settings, but Revision
            // is not among the column values below, so the stored Revision column is unchanged by
            // this update.
            weightSettings.setRevision(weightSettings.getRevision() + 1);

            Constants.currentUserWeightSettings.setUpdatedDate(weightSettings.getUpdatedDate());
            Constants.currentUserWeightSettings.setGlobalTime(weightSettings.getGlobalTime());
            Constants.currentUserWeightSettings.setUpdatedSource(weightSettings.getUpdatedSource());
            Constants.currentUserWeightSettings.setRevision(weightSettings.getRevision());

            // Only the targets and the update stamps are written. CreatedDate, Source and UserId
            // keep their stored values.
            ContentValues values = new ContentValues();
            values.put("TargetWeightKg", weightSettings.getTargetWeightKg());
            values.put("TargetWeightLb", weightSettings.getTargetWeightLb());
            values.put("UpdatedDate", weightSettings.getUpdatedDate());
            values.put("GlobalTime", weightSettings.getGlobalTime());
            values.put("UpdatedSource", weightSettings.getUpdatedSource());
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // Matches every WeightSettings row for Constants.USER_ID, regardless of the user id in
            // the argument; updateCount is the number of rows changed.
            updateCount = db.update("WeightSettings", values,
                    "UserId=" + Constants.USER_ID, null);

            // History is queued only when at least one row changed. The database opened at 414 is
            // not closed in this method.
            if (updateCount > 0) {
                insertWeightSettingsHistory(Constants.USER_ID);

            }
        } catch (Exception exception) {
            log.error(TAG + ":updateWeightSettings" + exception);
        }
        return updateCount;
    }

    /**
     * The following method is used insert weight settings history
     *
     * @param userId
     */
    public void insertWeightSettingsHistory(int userId) {
        // Passes a null handle, so the two-argument version opens the database itself.
        insertWeightSettingsHistory(userId, null);
    }

    /**
     * The following method is used insert weight settings history
     *
     * @param userId
     */
    public void insertWeightSettingsHistory(int userId, SQLiteDatabase dbDefault) {
        // Queuing happens for cloud mode or any non-guest user; a local guest skips the whole
        // block, so nothing is read or queued.
        if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
            // The first openDatabase runs even when a handle is passed in; when none is passed, a
            // second call supplies the handle used below.
            DatabaseManager.getInstance().openDatabase();
            if (dbDefault == null) {
                dbDefault = DatabaseManager.getInstance().openDatabase();
            }
            // Selects every WeightSettings row for the user, so the queued JSON reflects all of
            // them, not only the row just written.
            String whereClause = "SELECT * FROM WeightSettings where UserId =" + userId;
            Cursor cursor = dbDefault.rawQuery(whereClause, null);
            // CommonDataHelper turns the cursor into one JSON string, using the stored context;
            // that string becomes RecordData.
            String data = CommonDataHelper.getJSONString(context, cursor);

            ContentValues contentValues = new ContentValues();
            // The queue row is tagged with the userId argument here, whereas the activity and
            // glucose history methods tag it with Constants.USER_ID.
            contentValues.put("UserId", userId);
            contentValues.put("TableName", "WeightSettings");
            contentValues.put("RecordData", data);
            // A queue entry names the table and carries its JSON snapshot. This method closes the
            // cursor but makes no closeDatabase call.
            dbDefault.insert("SynchronizationQueue", null, contentValues);
            cursor.close();
        }
    }

    public void insertASSettingsHistory(int userId) {
        SQLiteDatabase db;
        // Same cloud-or-non-guest guard as the weight history; guests in local mode queue nothing.
        if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
            db = DatabaseManager.getInstance().openDatabase();
            // The query uses the userId argument, but the queue row's UserId at 470 comes from
            // Constants.USER_ID, so the two differ if the argument is some other user.
            String whereClause = "SELECT * FROM ASSettings where UserId =" + userId;
            Cursor cursor = db.rawQuery(whereClause, null);
            String data = CommonDataHelper.getJSONString(context, cursor);

            ContentValues contentValues = new ContentValues();
            contentValues.put("UserId", Constants.USER_ID);
            contentValues.put("TableName", "ASSettings");
            contentValues.put("RecordData", data);
            db.insert("SynchronizationQueue", null, contentValues);
            cursor.close();
            // Releases the handle opened at 464. Callers that already hold an open handle, such as
            // updateASSettings, call closeDatabase again in their own finally.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * The following method is used to update ASSettings
     *
     * @param asSettings
     * @return updated row count
     */
    public int updateASSettings(ActivitySensorSettings asSettings) {

        int updateCount = 0;
        try {
            // Keeps the stored Source from the tag ASS onward behind the current app/device
            // prefix; "oldASS3" with prefix "P" becomes "PASS3". A Source without ASS makes
            // substring(-1) throw, and the catch returns 0 without writing.
            String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID +
                    asSettings.getSource().substring(asSettings.getSource().indexOf("ASS"), asSettings.getSource().length());

            // Get the UTC & GMT date and time
            Date date = new Date();
            String localDatetime = FORMATTER_HELPER.getDfymdhmsDash().format(date);
            String globalDatetime = Constants.getDateFormatting(date, FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);

            asSettings.setUpdatedDate(localDatetime);
            asSettings.setGlobalTime(globalDatetime);
            asSettings.setUpdatedSource(source);
            // RevisionCount on the argument is raised by one and also written to the shared copy's
            // revision; no Revision column is put in the values below.
            asSettings.setRevisionCount(asSettings.getRevisionCount() + 1);

            Constants.currentUserActivitySensorSettings.setUpdatedDate(asSettings.getUpdatedDate());
            Constants.currentUserActivitySensorSettings.setGlobalTime(asSettings.getGlobalTime());
            Constants.currentUserActivitySensorSettings.setUpdatedSource(asSettings.getUpdatedSource());
            Constants.currentUserActivitySensorSettings.setRevision(asSettings.getRevisionCount());

            ContentValues values = new ContentValues();
            values.put("GoalSteps", asSettings.getGoalSteps());
            values.put("GoalUnit", asSettings.getGoalUnit());
            values.put("GoalSleep", asSettings.getGoalSleep());
            values.put("WeightPound", asSettings.getWeightPound());
            values.put("WeightKg", asSettings.getWeightKg());
            values.put("StrideWalkCm", asSettings.getStrideWalkCM());
            values.put("StrideWalkFt", asSettings.getStrideWalkFt());
            values.put("StrideWalkInch", asSettings.getStrideWalkInch());
            // This update writes the alarm as off at 0:00 and MACAddress as an empty string
            // whatever the object holds, and leaves the running stride columns out.
            // updateASSettingsForHC writes all of these from the object instead.
            values.put("AlarmStatus", false);
            values.put("AlarmHour", 0);
            values.put("AlarmMinute", 0);
            values.put("MACAddress", "");
            values.put("Over100PctGoal", asSettings.getOver100PctGoal());
            values.put("BMR", asSettings.getBMR());
            values.put("CalorieBurnedPerStep", asSettings.getCalorieBurnedPerStep());
            values.put("UpdatedDate", asSettings.getUpdatedDate());
            values.put("GlobalTime", asSettings.getGlobalTime());
            values.put("UpdatedSource", asSettings.getUpdatedSource());
            values.put("CalorieGoal", asSettings.getCalorieGoal());

            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // Every ASSettings row for Constants.USER_ID is updated; the returned count is the
            // number of rows changed.
            updateCount = db.update("ASSettings", values,
                    "UserId=" + Constants.USER_ID, null);

            // History is queued while this method's handle is still open; insertASSettingsHistory
            // opens and closes its own, and the finally below closes this one.
            if (updateCount > 0)
                insertASSettingsHistory(Constants.USER_ID);
        } catch (Exception exception) {
            log.error(TAG + ":updateASSettings", exception);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return updateCount;
    }

    /**
     * The following method is used to update ASSettings
     *
     * @param asSettings
     * @return updated row count
     */
    public int updateASSettingsForHC(ActivitySensorSettings asSettings) {

        SQLiteDatabase db = null;
        int updateCount = 0;
        try {
            // Same prefix swap and stamping as updateASSettings, including the failure when the
            // tag ASS is missing from Source.
            String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID +
                    asSettings.getSource().substring(asSettings.getSource().indexOf("ASS"), asSettings.getSource().length());

            // Get the UTC & GMT date and time
            Date date = new Date();
            String localDatetime = FORMATTER_HELPER.getDfymdhmsDash().format(date);
            String globalDatetime = Constants.getDateFormatting(date, FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);

            asSettings.setUpdatedDate(localDatetime);
            asSettings.setGlobalTime(globalDatetime);
            asSettings.setUpdatedSource(source);
            // Same revision handling as updateASSettings: the count rises on the object and the
            // shared copy, not in the column values.
            asSettings.setRevisionCount(asSettings.getRevisionCount() + 1);

            Constants.currentUserActivitySensorSettings.setUpdatedDate(asSettings.getUpdatedDate());
            Constants.currentUserActivitySensorSettings.setGlobalTime(asSettings.getGlobalTime());
            Constants.currentUserActivitySensorSettings.setUpdatedSource(asSettings.getUpdatedSource());
            Constants.currentUserActivitySensorSettings.setRevision(asSettings.getRevisionCount());

            ContentValues values = new ContentValues();
            values.put("GoalSteps", asSettings.getGoalSteps());
            values.put("GoalUnit", asSettings.getGoalUnit());
            values.put("GoalSleep", asSettings.getGoalSleep());
            values.put("WeightPound", asSettings.getWeightPound());
            values.put("WeightKg", asSettings.getWeightKg());
            values.put("StrideWalkCm", asSettings.getStrideWalkCM());
            values.put("StrideWalkFt", asSettings.getStrideWalkFt());
            values.put("StrideWalkInch", asSettings.getStrideWalkInch());
            // Unlike updateASSettings, this version writes the running stride, the real alarm
            // settings and the MAC address taken from the object.
            values.put("StrideRunCm", asSettings.getStrideRunCM());
            values.put("StrideRunFt", asSettings.getStrideRunFt());
            values.put("StrideRunInch", asSettings.getStrideRunInch());
            values.put("AlarmStatus", asSettings.getAlarmStatus());
            values.put("AlarmHour", asSettings.getAlarmHour());
            values.put("AlarmMinute", asSettings.getAlarmMinute());
            values.put("MACAddress", asSettings.getMacAddress());
            values.put("Over100PctGoal", asSettings.getOver100PctGoal());
            values.put("BMR", asSettings.getBMR());
            values.put("CalorieBurnedPerStep", asSettings.getCalorieBurnedPerStep());
            values.put("UpdatedDate", asSettings.getUpdatedDate());
            values.put("GlobalTime", asSettings.getGlobalTime());
            values.put("UpdatedSource", asSettings.getUpdatedSource());
            values.put("CalorieGoal", asSettings.getCalorieGoal());

            db = DatabaseManager.getInstance().openDatabase();
            // Matches rows by Constants.USER_ID, so the user id stored in the argument has no
            // effect on which rows change.
            updateCount = db.update("ASSettings", values,
                    "UserId=" + Constants.USER_ID, null);

            if (updateCount > 0)
                insertASSettingsHistory(Constants.USER_ID);
        } catch (Exception exception) {
            log.error(TAG + ":updateASSettings", exception);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return updateCount;
    }

    /**
     * The following method is used to update ASSettings for database sync
     *
     * @param asSettings
     */
    public void updateASSettingsForSync(ActivitySensorSettings asSettings) {

        try {
            // No stamping here: dates, Revision and UpdatedSource are written exactly as they
            // arrive on the object, so the incoming record's bookkeeping replaces the local one.
            ContentValues values = new ContentValues();
            values.put("GoalSteps", asSettings.getGoalSteps());
            values.put("GoalUnit", asSettings.getGoalUnit());
            values.put("GoalSleep", asSettings.getGoalSleep());
            values.put("WeightPound", asSettings.getWeightPound());
            values.put("WeightKg", asSettings.getWeightKg());
            values.put("StrideWalkCm", asSettings.getStrideWalkCM());
            values.put("StrideWalkFt", asSettings.getStrideWalkFt());
            values.put("StrideWalkInch", asSettings.getStrideWalkInch());
            values.put("StrideRunCm", asSettings.getStrideRunCM());
            values.put("StrideRunFt", asSettings.getStrideRunFt());
            values.put("StrideRunInch", asSettings.getStrideRunInch());
            // The alarm is written as off at 0:00 regardless of the object, while MACAddress keeps
            // the object's value.
            values.put("AlarmStatus", false);
            values.put("AlarmHour", 0);
            values.put("AlarmMinute", 0);
            values.put("MACAddress", asSettings.getMacAddress());
            values.put("Over100PctGoal", asSettings.getOver100PctGoal());
            values.put("BMR", asSettings.getBMR());
            values.put("CalorieBurnedPerStep", asSettings.getCalorieBurnedPerStep());
            values.put("UpdatedDate", asSettings.getUpdatedDate());
            values.put("Revision", asSettings.getRevision());
            values.put("GlobalTime", asSettings.getGlobalTime());
            values.put("UpdatedSource", asSettings.getUpdatedSource());
            values.put("CalorieGoal", asSettings.getCalorieGoal());

            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // Rows are matched by Source, so only the local row(s) whose Source equals the
            // incoming one change; no match means no change and no error. No history is queued,
            // and the updated count is not returned.
            db.update("ASSettings", values,
                    "Source =?", new String[]{String.valueOf(asSettings.getSource())});

        } catch (Exception exception) {
            log.error(TAG + ":updateASSettingsForSync", exception);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * This method is used to get the maximum count of Activity sensor settings
     *
     * @return the highest ASSettingsID, or 0
     */
    public int getASSettingsMaxCount() {
        // Supplies the record number for guest activity-sensor Sources; 0 when the table is empty
        // or the query fails.
        int maxCount = 0;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cursor = db.rawQuery("select max(ASSettingsID) from ASSettings", null);
            if (cursor != null) {
                cursor.moveToFirst();
                maxCount = cursor.getInt(0);
            }
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }

        } catch (Exception exception) {
            log.error(TAG + ":getASSettingsMaxCount", exception);
        } finally {
            // Closes in finally, so callers such as insertASSettingsForHC that hold their own
            // handle still have to close that one themselves.
            DatabaseManager.getInstance().closeDatabase();
        }
        return maxCount;
    }

    /**
     * This method is used to get the maximum count of Activity Device settings
     *
     * @return the highest ASDeviceSettingsId, or 0
     */
    public int getASDeviceSettingsMaxCount() {
        // Supplies the record number for device-settings Sources; it is called before every
        // device-settings insert, not only for guests.
        int maxCount = 0;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cursor = db.rawQuery("select max(ASDeviceSettingsId) from ASDeviceSettings", null);
            if (cursor != null) {
                cursor.moveToFirst();
                maxCount = cursor.getInt(0);
            }
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }

        } catch (Exception exception) {
            log.error(TAG + ":getASDeviceSettingsMaxCount", exception);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return maxCount;
    }

    /**
     * This method is used to update the Glucose Settings of user
     *
     * @param glucoseSettings
     * @return updated row count
     */
    public int updateGlucoseSettings(GlucoseSettings glucoseSettings) {

        int count = 0;
        try {
            // Keeps the stored Source from the tag GLS onward behind the current prefix. A Source
            // without GLS makes substring throw, so nothing is written and 0 is returned.
            String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID +
                    glucoseSettings.getSource().substring(glucoseSettings.getSource().indexOf("GLS"), glucoseSettings.getSource().length());

            // Get the UTC & GMT date and time
            Date date = new Date();
            String localDatetime = FORMATTER_HELPER.getDfymdhmsDash().format(date);
            String globalDatetime = Constants.getDateFormatting(date, FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);

            glucoseSettings.setUpdatedDate(localDatetime);
            glucoseSettings.setGlobalTime(globalDatetime);
            glucoseSettings.setUpdatedSource(source);
            // Raises RevisionCount on the argument; the Revision column below is filled from
            // getRevision(). Glucose writes do not update any shared settings copy in Constants.
            glucoseSettings.setRevisionCount(glucoseSettings.getRevisionCount() + 1);

            ContentValues values = new ContentValues();
            values.put("DisplayUnit", glucoseSettings.getDisplayUnit());
            // Targets are held as strings on the model and parsed here. A null or non-numeric
            // value throws, the catch logs it, and the method returns 0 with no row changed. For
            // example, "5.5" is stored as 5.5 and "abc" aborts the update.
            values.put("TargetStartValue_mmol", Float.parseFloat(glucoseSettings.getTargetStartValue_mmol()));
            values.put("TargetEndValue_mmol", Float.parseFloat(glucoseSettings.getTargetEndValue_mmol()));
            values.put("TargetStartValue_mgdl", Float.parseFloat(glucoseSettings.getTargetStartValue_mgdl()));
            values.put("TargetEndValue_mgdl", Float.parseFloat(glucoseSettings.getTargetEndValue_mgdl()));
            values.put("UpdatedDate", glucoseSettings.getUpdatedDate());
            values.put("Revision", glucoseSettings.getRevision());
            values.put("GlobalTime", glucoseSettings.getGlobalTime());
            values.put("UpdatedSource", glucoseSettings.getUpdatedSource());

            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // Matches rows by Constants.USER_ID; count is the number of rows changed.
            count = db.update("GlucoseSettings", values,
                    "UserId=" + Constants.USER_ID, null);

            // A successful update queues the current glucose rows for sync through
            // insertGlucoseHistory, which opens and closes its own handle.
            if (count > 0) insertGlucoseHistory(Constants.USER_ID);

        } catch (Exception exception) {
            log.error(TAG + ":updateGlucoseSettings", exception);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return count;
    }

    /**
     * the following method  is used to prepare json & universal queue for Glucose Settings
     *
     * @param userId
     */
    public void insertGlucoseHistory(int userId) {
        SQLiteDatabase db;
        // Only cloud mode or non-guest users queue glucose history.
        if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
            db = DatabaseManager.getInstance().openDatabase();
            String whereClause = "SELECT * FROM GlucoseSettings where UserId =" + userId;
            Cursor cursor = db.rawQuery(whereClause, null);
            String data = CommonDataHelper.getJSONString(context, cursor);

            ContentValues contentValues = new ContentValues();
            // The queue row's UserId comes from Constants.USER_ID, while the SELECT uses the
            // argument.
            contentValues.put("UserId", Constants.USER_ID);
            contentValues.put("TableName", "GlucoseSettings");
            contentValues.put("RecordData", data);
            db.insert("SynchronizationQueue", null, contentValues);
            cursor.close();
            // Releases the handle opened at 765; callers close their own handle separately in
            // their finally.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * The following method is used to get GlucoseSettingsModel for user
     */
    public GlucoseSettings getGlucoseSettingsForUser() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Returned with default fields when the current user has no glucose row or the read fails.
        GlucoseSettings model = new GlucoseSettings();
        try {
            // Keyed by Constants.USER_ID; there is no parameter for another user.
            String whereClause = "SELECT * FROM GlucoseSettings where UserId =" + Constants.USER_ID;
            db = DatabaseManager.getInstance().openDatabase();
            cursor = db.rawQuery(whereClause, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                model.setDisplayUnit(cursor.getString(cursor.getColumnIndex("DisplayUnit")));
                // Stored floats become strings through String.valueOf, so 7 reads back as "7.0"
                // and 5.5 as "5.5". updateGlucoseSettings parses these strings back into floats.
                model.setTargetStartValue_mmol(String.valueOf(cursor.getFloat(cursor.getColumnIndex("TargetStartValue_mmol"))));
                model.setTargetEndValue_mmol(String.valueOf(cursor.getFloat(cursor.getColumnIndex("TargetEndValue_mmol"))));
                model.setTargetStartValue_mgdl(String.valueOf(cursor.getFloat(cursor.getColumnIndex("TargetStartValue_mgdl"))));
                model.setTargetEndValue_mgdl(String.valueOf(cursor.getFloat(cursor.getColumnIndex("TargetEndValue_mgdl"))));

                model.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
                model.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
                model.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));
                model.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
                model.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) > 0);
                model.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                model.setIsNewRecord(cursor.getInt(cursor.getColumnIndex("IsNewRecord")) > 0);
                model.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                model.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
            }
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // The log tag says getActivitySensorSettingsBySettingId, so glucose read failures
            // appear in the log under that name.
            log.error(TAG + ":getActivitySensorSettingsBySettingId", e);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return model;
    }

    /**
     * The following method is used to update the Display Unit of Glucose Settings
     *
     * @param displayUnit
     * @return updated row count
     */
    public int updateGlucoseUnit(String displayUnit) {
        // The database is opened before the try, so the finally close pairs with it even when the
        // query throws.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Stays 0 when the user has no glucose row or any step throws; the catch below does
        // nothing with the exception.
        int updatedRow = 0;
        try {
            Cursor cursor = db.rawQuery("Select * from GlucoseSettings Where UserId=" + Constants.USER_ID, null);
            if (cursor != null) {
                // Only an existing row is updated; with no row, no insert happens and 0 is
                // returned.
                if (cursor.moveToFirst()) {

                    // Get the UTC & GMT date and time
                    Date date = new Date();
                    String source = cursor.getString(cursor.getColumnIndex("Source"));
                    // The new UpdatedSource keeps the stored Source from GLS onward behind the
                    // current prefix, and Constants.DisplayUnit is then set to the new unit before
                    // the update runs. The shared unit therefore changes even if the update itself
                    // later changes no row.
                    source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + source.substring(source.indexOf("GLS"), source.length());
                    // To set Glucose Unit
                    Constants.DisplayUnit = displayUnit;
                    // To Save in DB & Queue
                    ContentValues values = new ContentValues();
                    values.put("DisplayUnit", displayUnit);
                    // Both stamps use the same formatter on the same Date. The last flag is false
                    // for UpdatedDate and true for GlobalTime, the form the other methods label
                    // GMT.
                    values.put("UpdatedDate",
                            Constants.getDateFormatting(date, FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false));
                    values.put("GlobalTime",
                            Constants.getDateFormatting(date, FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true));

                    values.put("UpdatedSource", source);
                    // Updates the current user's row(s); a positive count queues glucose history
                    // while this handle is still open.
                    updatedRow = db.update("GlucoseSettings", values,
                            "UserId=" + Constants.USER_ID, null);

                    if (updatedRow > 0) insertGlucoseHistory(Constants.USER_ID);
                }
            }
            // Closes the cursor after the update and history steps, once the Source has been read
            // from it.
            cursor.close();
        } catch (Exception exception) {

        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return updatedRow;
    }

    /**
     * The following method is used to get the ASDeviceSettingsModel
     *
     * @param userId
     * @param deviceId
     * @return ASDeviceSettingsModel
     */
    public ASDeviceSettings getASDeviceSettingsByUserIdAndDeviceId(int userId, int deviceId) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        // One Gson instance is used for the six nested JSON columns of this row.
        ASDeviceSettings model = new ASDeviceSettings();
        Gson gson = new Gson();
        try {
            // Selects by both user and device; if several rows match, the first one the cursor
            // returns is mapped.
            String whereClause = "SELECT * FROM ASDeviceSettings where UserId = " + userId + " AND DeviceId = " + deviceId;
            database = DatabaseManager.getInstance().openDatabase();
            cursor = database.rawQuery(whereClause, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                model.setASDeviceSettingsId(cursor.getInt(cursor.getColumnIndex("ASDeviceSettingsId")));
                model.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                model.setTouchTone(cursor.getInt(cursor.getColumnIndex("TouchTone")) > 0);
                model.setNotification(cursor.getInt(cursor.getColumnIndex("Notification")) > 0);
                // Nested settings are kept as JSON text. The update path stores quotes escaped, so
                // \" is turned back into " before parsing; for example {\"on\":1} becomes
                // {"on":1}, while text with no escapes is unchanged. A null column makes replace
                // throw, and the catch returns the model with only the earlier fields set.
                String jsonUnreadMessages = cursor.getString(cursor.getColumnIndex("UnreadMessages")).replace("\\\"", "\"");
                model.setUnreadMessages(gson.fromJson(jsonUnreadMessages, ASUnreadMessageEmail.class));
                String jsonUnreadEmail = cursor.getString(cursor.getColumnIndex("UnreadEmail")).replace("\\\"", "\"");
                model.setUnreadEmail(gson.fromJson(jsonUnreadEmail, ASUnreadMessageEmail.class));
                String jsonInComingCall = cursor.getString(cursor.getColumnIndex("IncommingCall")).replace("\\\"", "\"");
                model.setIncommingCall(gson.fromJson(jsonInComingCall, ASIncomingCallPaging.class));
                String jsonLinkLoss = cursor.getString(cursor.getColumnIndex("LinkLoss")).replace("\\\"", "\"");
                model.setLinkLoss(gson.fromJson(jsonLinkLoss, ASIncomingCallPaging.class));
                String jsonPaging = cursor.getString(cursor.getColumnIndex("PagingWatch")).replace("\\\"", "\"");
                model.setPagingWatch(gson.fromJson(jsonPaging, ASIncomingCallPaging.class));
                String jsonAlarm = cursor.getString(cursor.getColumnIndex("Alarm")).replace("\\\"", "\"");
                // Alarm is parsed like the other nested columns; a row inserted without an alarm
                // has a null column here and ends the mapping through the catch.
                model.setAlarm(gson.fromJson(jsonAlarm, ASAlarm.class));
                // UDID and MACAddress are plain text columns, copied without any unescaping.
                model.setUDID(cursor.getString(cursor.getColumnIndex("UDID")));
                model.setMACAddress(cursor.getString(cursor.getColumnIndex("MACAddress")));

                model.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
                model.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
                model.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));
                model.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
                model.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) > 0);
                model.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                model.setIsNewRecord(cursor.getInt(cursor.getColumnIndex("IsNewRecord")) > 0);
                model.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                model.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
                // DeviceId is mapped last, so any failure in the JSON columns above leaves it at
                // its default.
                model.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));
            }
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception exception) {
            log.error(TAG + ":getASDeviceSettingsByUserIdAndDeviceId", exception);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return model;
    }

    /**
     * The following method is used to get the ASDeviceSettingsModel
     *
     * @param aSDeviceSettingsId
     * @return ASDeviceSettingsModel
     */
    public ASDeviceSettings getASDeviceSettingsByASSettingsDetailsId(int aSDeviceSettingsId) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        ASDeviceSettings model = new ASDeviceSettings();
        Gson gson = new Gson();
        try {
            // Same mapping as the user-and-device lookup, keyed by the primary key, with the same
            // behaviour on null JSON columns.
            String whereClause = "SELECT * FROM ASDeviceSettings where ASDeviceSettingsId =" + aSDeviceSettingsId;
            database = DatabaseManager.getInstance().openDatabase();
            cursor = database.rawQuery(whereClause, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                model.setASDeviceSettingsId(cursor.getInt(cursor.getColumnIndex("ASDeviceSettingsId")));
                model.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                model.setTouchTone(cursor.getInt(cursor.getColumnIndex("TouchTone")) > 0);
                model.setNotification(cursor.getInt(cursor.getColumnIndex("Notification")) > 0);
                String jsonUnreadMessages = cursor.getString(cursor.getColumnIndex("UnreadMessages")).replace("\\\"", "\"");
                model.setUnreadMessages(gson.fromJson(jsonUnreadMessages, ASUnreadMessageEmail.class));
                String jsonUnreadEmail = cursor.getString(cursor.getColumnIndex("UnreadEmail")).replace("\\\"", "\"");
                model.setUnreadEmail(gson.fromJson(jsonUnreadEmail, ASUnreadMessageEmail.class));
                String jsonInComingCall = cursor.getString(cursor.getColumnIndex("IncommingCall")).replace("\\\"", "\"");
                model.setIncommingCall(gson.fromJson(jsonInComingCall, ASIncomingCallPaging.class));
                String jsonLinkLoss = cursor.getString(cursor.getColumnIndex("LinkLoss")).replace("\\\"", "\"");
                model.setLinkLoss(gson.fromJson(jsonLinkLoss, ASIncomingCallPaging.class));
                String jsonPaging = cursor.getString(cursor.getColumnIndex("PagingWatch")).replace("\\\"", "\"");
                model.setPagingWatch(gson.fromJson(jsonPaging, ASIncomingCallPaging.class));
                String jsonAlarm = cursor.getString(cursor.getColumnIndex("Alarm")).replace("\\\"", "\"");
                model.setAlarm(gson.fromJson(jsonAlarm, ASAlarm.class));
                model.setUDID(cursor.getString(cursor.getColumnIndex("UDID")));
                model.setMACAddress(cursor.getString(cursor.getColumnIndex("MACAddress")));

                model.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
                model.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
                model.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));
                model.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
                model.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) > 0);
                model.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                model.setIsNewRecord(cursor.getInt(cursor.getColumnIndex("IsNewRecord")) > 0);
                model.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                model.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
                model.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));
            }
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception exception) {
            log.error(TAG + ":getASDeviceSettingsByASSettingsDetailsId", exception);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return model;
    }

    /**
     * The following method is used to insert ActivitySensorDeviceSettings
     *
     * @param aSDeviceSettings
     * @param isInsertHistory
     * @return inserted row id
     */
    public int insertASDeviceSettings(ASDeviceSettings aSDeviceSettings, boolean isInsertHistory) {
        SQLiteDatabase database = null;
        int insertedId = 0;
        Gson gson = new Gson();
        try {
            database = DatabaseManager.getInstance().openDatabase();
            // Every insert through this method gets a fresh Source: the prefix, the tag ADS and a
            // number derived from the current highest ASDeviceSettingsId. This holds for every
            // caller, guest or not.
            String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "ADS" + Utilities.getRecordNumber(getASDeviceSettingsMaxCount());

            // Get the UTC & GMT date and time
            Date date = new Date();
            //To Local Time
            String localDatetime = FORMATTER_HELPER.getDfymdhmsDash().format(date);
            //To GMT Time
            String globalDatetime = Constants.getDateFormatting(date, FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);

            aSDeviceSettings.setCreatedDate(localDatetime);
            aSDeviceSettings.setGlobalTime(globalDatetime);
            aSDeviceSettings.setSource(source);
            // Revision 1 and the new-record flag are set on every insert, overriding whatever the
            // caller set.
            aSDeviceSettings.setRevision(1);
            aSDeviceSettings.setIsNewRecord(true);

            ContentValues values = new ContentValues();
            values.put("UserId", aSDeviceSettings.getUserId());
            values.put("TouchTone", aSDeviceSettings.isTouchTone());
            values.put("Notification", aSDeviceSettings.isNotification());
            // Nested objects are serialized with plain Gson and no quote escaping. A null object
            // becomes the text "null", which the read methods turn back into null.
            values.put("UnreadMessages", gson.toJson(aSDeviceSettings.getUnreadMessages()));
            values.put("UnreadEmail", gson.toJson(aSDeviceSettings.getUnreadEmail()));
            values.put("IncommingCall", gson.toJson(aSDeviceSettings.getIncommingCall()));
            values.put("LinkLoss", gson.toJson(aSDeviceSettings.getLinkLoss()));
            values.put("PagingWatch", gson.toJson(aSDeviceSettings.getPagingWatch()));
            // Alarm is put only when present, so a missing alarm leaves the column to its table
            // definition instead of the text "null".
            if (aSDeviceSettings.getAlarm() != null) {
                values.put("Alarm", gson.toJson(aSDeviceSettings.getAlarm()));
            }
            values.put("UDID", aSDeviceSettings.getUDID());
            values.put("MACAddress", aSDeviceSettings.getMACAddress());

            values.put("CreatedDate", aSDeviceSettings.getCreatedDate());
            values.put("UpdatedDate", aSDeviceSettings.getUpdatedDate());
            values.put("Revision", aSDeviceSettings.getRevision());
            values.put("DeletedDate", aSDeviceSettings.getDeletedDate());
            values.put("IsDeleted", aSDeviceSettings.isIsDeleted());
            values.put("GlobalTime", aSDeviceSettings.getGlobalTime());
            values.put("IsNewRecord", aSDeviceSettings.isIsNewRecord());
            values.put("Source", aSDeviceSettings.getSource());
            values.put("UpdatedSource", aSDeviceSettings.getUpdatedSource());
            values.put("DeviceId", aSDeviceSettings.getDeviceId());

            // Returns the new row id, -1 when SQLite rejects the insert, or 0 when an exception
            // happened earlier.
            insertedId = (int) database.insert("ASDeviceSettings", null, values);
            // Queues history only when the insert produced an id and the caller asked for it,
            // keyed by the new row's id.
            if (insertedId > 0 && isInsertHistory) {
                insertASDeviceSettingsHistory(insertedId);
            }
        } catch (Exception exception) {
            log.error(TAG + ":insertASDeviceSettings", exception);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return insertedId;
    }

    /**
     * The following method is used to insert ActivitySensorDeviceSettings
     *
     * @param aSDeviceSettingsForSync
     * @param isInsertHistory
     * @return inserted row id
     */
    public int insertASDeviceSettings(ASDeviceSettingsForSync aSDeviceSettingsForSync, boolean isInsertHistory) {
        SQLiteDatabase database = null;
        int insertedId = 0;
        Gson gson = new Gson();
        try {
            database = DatabaseManager.getInstance().openDatabase();
            // Same Source numbering as the other overload, using the tag ADS.
            String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "ADS" + Utilities.getRecordNumber(getASDeviceSettingsMaxCount());

            // Get the UTC & GMT date and time
            Date date = new Date();
            //To Local Time
            String localDatetime = FORMATTER_HELPER.getDfymdhmsDash().format(date);
            //To GMT Time
            String globalDatetime = Constants.getDateFormatting(date, FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);

            aSDeviceSettingsForSync.setCreatedDate(localDatetime);
            aSDeviceSettingsForSync.setGlobalTime(globalDatetime);
            aSDeviceSettingsForSync.setSource(source);
            aSDeviceSettingsForSync.setRevision(1);
            aSDeviceSettingsForSync.setIsNewRecord(true);

            ContentValues values = new ContentValues();
            // UserId comes from Constants.USER_ID, not from the object, so this overload always
            // inserts for the current user.
            values.put("UserId", Constants.USER_ID);
            values.put("TouchTone", aSDeviceSettingsForSync.isTouchTone());
            values.put("Notification", aSDeviceSettingsForSync.isNotification());
            // The sync model carries nested settings already as JSON strings; each is stored as
            // given, and a null one is left out instead of stored as "null".
            if (aSDeviceSettingsForSync.getUnreadMessages() != null) {
                values.put("UnreadMessages", aSDeviceSettingsForSync.getUnreadMessages());
            }
            if (aSDeviceSettingsForSync.getUnreadEmail() != null) {
                values.put("UnreadEmail", aSDeviceSettingsForSync.getUnreadEmail());
            }
            if (aSDeviceSettingsForSync.getIncommingCall() != null) {
                values.put("IncommingCall", aSDeviceSettingsForSync.getIncommingCall());
            }
            if (aSDeviceSettingsForSync.getLinkLoss() != null) {
                values.put("LinkLoss", aSDeviceSettingsForSync.getLinkLoss());
            }
            if (aSDeviceSettingsForSync.getPagingWatch() != null) {
                values.put("PagingWatch", aSDeviceSettingsForSync.getPagingWatch());
            }
            if (aSDeviceSettingsForSync.getAlarm() != null) {
                values.put("Alarm", aSDeviceSettingsForSync.getAlarm());
            }
            values.put("UDID", aSDeviceSettingsForSync.getUDID());
            values.put("MACAddress", aSDeviceSettingsForSync.getMACAddress());

            values.put("CreatedDate", aSDeviceSettingsForSync.getCreatedDate());
            values.put("UpdatedDate", aSDeviceSettingsForSync.getUpdatedDate());
            values.put("Revision", aSDeviceSettingsForSync.getRevision());
            values.put("DeletedDate", aSDeviceSettingsForSync.getDeletedDate());
            values.put("IsDeleted", aSDeviceSettingsForSync.isIsDeleted());
            values.put("GlobalTime", aSDeviceSettingsForSync.getGlobalTime());
            values.put("IsNewRecord", aSDeviceSettingsForSync.isIsNewRecord());
            values.put("Source", aSDeviceSettingsForSync.getSource());
            values.put("UpdatedSource", aSDeviceSettingsForSync.getUpdatedSource());
            values.put("DeviceId", aSDeviceSettingsForSync.getDeviceId());

            // Same id result as the other overload; history is again queued only for a positive id
            // when the flag is true.
            insertedId = (int) database.insert("ASDeviceSettings", null, values);
            if (insertedId > 0 && isInsertHistory) {
                insertASDeviceSettingsHistory(insertedId);
            }
        } catch (Exception exception) {
            log.error(TAG + ":insertASDeviceSettings", exception);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return insertedId;
    }

    /**
     * The following method is used to update ActivitySensorDeviceSettings
     *
     * @param aSDeviceSettings
     * @param isInsertHistory
     * @return int = updated row count
     */
    public int updateASDeviceSettings(ASDeviceSettings aSDeviceSettings, boolean isInsertHistory) {
        SQLiteDatabase database = null;
        int updatedCount = 0;
        Gson gson = new Gson();
        try {
            database = DatabaseManager.getInstance().openDatabase();
            // When the tag ADS is missing, the whole stored Source is kept instead of throwing.
            // For "oldADS4" and prefix "P" the result is "PADS4"; for "xyz" it is "Pxyz".
            int indexOfADS = aSDeviceSettings.getSource().indexOf("ADS");
            if (indexOfADS == -1) {
                indexOfADS = 0;
            }
            String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + aSDeviceSettings.getSource().substring(indexOfADS, aSDeviceSettings.getSource().length());

            // Get the UTC & GMT date and time
            Date date = new Date();
            //To Local Time
            String localDatetime = FORMATTER_HELPER.getDfymdhmsDash().format(date);
            //To GMT Time
            String globalDatetime = Constants.getDateFormatting(date, FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
            aSDeviceSettings.setUpdatedDate(localDatetime);
            aSDeviceSettings.setGlobalTime(globalDatetime);
            aSDeviceSettings.setUpdatedSource(source);
            // The revision is incremented on the object and written to the Revision column.
            aSDeviceSettings.setRevision(aSDeviceSettings.getRevision() + 1);

            ContentValues values = new ContentValues();
            values.put("TouchTone", aSDeviceSettings.isTouchTone());
            values.put("Notification", aSDeviceSettings.isNotification());
            // Quotes in each nested JSON string are escaped with a backslash before storing, so
            // {"on":true} is stored as {\"on\":true}. The read methods reverse this before
            // parsing.
            values.put("UnreadMessages", gson.toJson(aSDeviceSettings.getUnreadMessages()).replace("\"", "\\\""));
            values.put("UnreadEmail", gson.toJson(aSDeviceSettings.getUnreadEmail()).replace("\"", "\\\""));
            values.put("IncommingCall", gson.toJson(aSDeviceSettings.getIncommingCall()).replace("\"", "\\\""));
            values.put("LinkLoss", gson.toJson(aSDeviceSettings.getLinkLoss()).replace("\"", "\\\""));
            values.put("PagingWatch", gson.toJson(aSDeviceSettings.getPagingWatch()).replace("\"", "\\\""));
            values.put("Alarm", gson.toJson(aSDeviceSettings.getAlarm()).replace("\"", "\\\""));
            values.put("UDID", aSDeviceSettings.getUDID());
            values.put("MACAddress", aSDeviceSettings.getMACAddress());

            values.put("UpdatedDate", aSDeviceSettings.getUpdatedDate());
            values.put("Revision", aSDeviceSettings.getRevision());
            values.put("DeletedDate", aSDeviceSettings.getDeletedDate());
            values.put("IsDeleted", aSDeviceSettings.isIsDeleted());
            values.put("GlobalTime", aSDeviceSettings.getGlobalTime());
            values.put("UpdatedSource", aSDeviceSettings.getUpdatedSource());
            values.put("DeviceId", aSDeviceSettings.getDeviceId());

            // Only a non-deleted row with the given id is updated, so a soft-deleted or unknown id
            // gives 0 and no history is queued.
            updatedCount = database.update("ASDeviceSettings", values,
                    "ASDeviceSettingsId=? AND IsDeleted=0",
                    new String[]{String.valueOf(aSDeviceSettings.getASDeviceSettingsId())});
            if (updatedCount > 0 && isInsertHistory) {
                // History is keyed by the object's id, which is the same row the update targeted.
                insertASDeviceSettingsHistory(aSDeviceSettings.getASDeviceSettingsId());
            }
        } catch (Exception exception) {
            log.error(TAG + ":insertASDeviceSettings", exception);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return updatedCount;
    }

    /**
     * The following method is used to update ActivitySensorDeviceSettings
     *
     * @param aSDeviceSettingsForSync
     * @param isInsertHistory
     * @return int = updated row count
     */
    public int updateASDeviceSettings(ASDeviceSettingsForSync aSDeviceSettingsForSync, boolean isInsertHistory) {
        SQLiteDatabase database = null;
        int updatedCount = 0;
        try {
            database = DatabaseManager.getInstance().openDatabase();
            int indexOfADS = aSDeviceSettingsForSync.getSource().indexOf("ADS");
            if (indexOfADS == -1) {
                indexOfADS = 0;
            }
            // Same prefix swap as the other update overload, keeping the whole Source when ADS is
            // absent.
            String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + aSDeviceSettingsForSync.getSource().substring(indexOfADS, aSDeviceSettingsForSync.getSource().length());

            // Get the UTC & GMT date and time
            Date date = new Date();
            //To Local Time
            String localDatetime = FORMATTER_HELPER.getDfymdhmsDash().format(date);
            //To GMT Time
            String globalDatetime = Constants.getDateFormatting(date, FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
            aSDeviceSettingsForSync.setUpdatedDate(localDatetime);
            aSDeviceSettingsForSync.setGlobalTime(globalDatetime);
            aSDeviceSettingsForSync.setUpdatedSource(source);
            aSDeviceSettingsForSync.setRevision(aSDeviceSettingsForSync.getRevision() + 1);

            ContentValues values = new ContentValues();
            values.put("TouchTone", aSDeviceSettingsForSync.isTouchTone());
            values.put("Notification", aSDeviceSettingsForSync.isNotification());
            // Null nested strings are left out of the update, so those columns keep their stored
            // JSON.
            if (aSDeviceSettingsForSync.getUnreadMessages() != null) {
                values.put("UnreadMessages", aSDeviceSettingsForSync.getUnreadMessages());
            }
            if (aSDeviceSettingsForSync.getUnreadEmail() != null) {
                values.put("UnreadEmail", aSDeviceSettingsForSync.getUnreadEmail());
            }
            if (aSDeviceSettingsForSync.getIncommingCall() != null) {
                values.put("IncommingCall", aSDeviceSettingsForSync.getIncommingCall());
            }
            if (aSDeviceSettingsForSync.getLinkLoss() != null) {
                values.put("LinkLoss", aSDeviceSettingsForSync.getLinkLoss());
            }
            if (aSDeviceSettingsForSync.getPagingWatch() != null) {
                values.put("PagingWatch", aSDeviceSettingsForSync.getPagingWatch());
            }
            if (aSDeviceSettingsForSync.getAlarm() != null) {
                values.put("Alarm", aSDeviceSettingsForSync.getAlarm());
            }
            values.put("UDID", aSDeviceSettingsForSync.getUDID());
            values.put("MACAddress", aSDeviceSettingsForSync.getMACAddress());

            values.put("UpdatedDate", aSDeviceSettingsForSync.getUpdatedDate());
            values.put("Revision", aSDeviceSettingsForSync.getRevision());
            values.put("DeletedDate", aSDeviceSettingsForSync.getDeletedDate());
            values.put("IsDeleted", aSDeviceSettingsForSync.isIsDeleted());
            values.put("GlobalTime", aSDeviceSettingsForSync.getGlobalTime());
            values.put("UpdatedSource", aSDeviceSettingsForSync.getUpdatedSource());
            values.put("DeviceId", aSDeviceSettingsForSync.getDeviceId());

            // Same filter as the other overload: the id must match and IsDeleted must be 0.
            updatedCount = database.update("ASDeviceSettings", values,
                    "ASDeviceSettingsId=? AND IsDeleted=0",
                    new String[]{String.valueOf(aSDeviceSettingsForSync.getASDeviceSettingsId())});
            if (updatedCount > 0 && isInsertHistory) {
                insertASDeviceSettingsHistory(aSDeviceSettingsForSync.getASDeviceSettingsId());
            }
        } catch (Exception exception) {
            log.error(TAG + ":insertASDeviceSettings", exception);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return updatedCount;
    }

    /**
     * The following method is used to insert activity sensor device settings history
     *
     * @param aSDeviceSettingsId
     */
    public void insertASDeviceSettingsHistory(int aSDeviceSettingsId) {
        // Opens the handle used for the read and the queue insert; it is released at the end
        // without any try/finally around it.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Gson gson = new Gson();

        String whereClause = "SELECT * FROM ASDeviceSettings where ASDeviceSettingsId =" + aSDeviceSettingsId;
        Cursor cursor = database.rawQuery(whereClause, null);
        // The cursor is handed to getJSONString first; moveToFirst below repositions it to the
        // first row wherever that call left it.
        String jsonWithoutDeserialization = CommonDataHelper.getJSONString(context, cursor);

        // If no row has this id, this default object is what gets copied into the sync model and
        // queued.
        ASDeviceSettings aSDeviceSettings = new ASDeviceSettings();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                aSDeviceSettings.setASDeviceSettingsId(cursor.getInt(cursor.getColumnIndex("ASDeviceSettingsId")));
                aSDeviceSettings.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                // Flags are stored as integers, and any value above 0 counts as true. The same
                // holds for IsDeleted and IsNewRecord below.
                aSDeviceSettings.setTouchTone(cursor.getInt(cursor.getColumnIndex("TouchTone")) > 0);
                aSDeviceSettings.setNotification(cursor.getInt(cursor.getColumnIndex("Notification")) > 0);
                // Unlike the getters, each nested column is null-checked, so a row with no alarm
                // or messages still maps fully and only those fields stay null.
                if (cursor.getString(cursor.getColumnIndex("UnreadMessages")) != null) {
                    String jsonUnreadMessages = cursor.getString(cursor.getColumnIndex("UnreadMessages")).replace("\\\"", "\"");
                    aSDeviceSettings.setUnreadMessages(gson.fromJson(jsonUnreadMessages, ASUnreadMessageEmail.class));
                }
                if (cursor.getString(cursor.getColumnIndex("UnreadEmail")) != null) {
                    String jsonUnreadEmail = cursor.getString(cursor.getColumnIndex("UnreadEmail")).replace("\\\"", "\"");
                    aSDeviceSettings.setUnreadEmail(gson.fromJson(jsonUnreadEmail, ASUnreadMessageEmail.class));
                }
                if (cursor.getString(cursor.getColumnIndex("IncommingCall")) != null) {
                    String jsonInComingCall = cursor.getString(cursor.getColumnIndex("IncommingCall")).replace("\\\"", "\"");
                    aSDeviceSettings.setIncommingCall(gson.fromJson(jsonInComingCall, ASIncomingCallPaging.class));
                }
                if (cursor.getString(cursor.getColumnIndex("LinkLoss")) != null) {
                    String jsonLinkLoss = cursor.getString(cursor.getColumnIndex("LinkLoss")).replace("\\\"", "\"");
                    aSDeviceSettings.setLinkLoss(gson.fromJson(jsonLinkLoss, ASIncomingCallPaging.class));
                }
                if (cursor.getString(cursor.getColumnIndex("PagingWatch")) != null) {
                    String jsonPaging = cursor.getString(cursor.getColumnIndex("PagingWatch")).replace("\\\"", "\"");
                    aSDeviceSettings.setPagingWatch(gson.fromJson(jsonPaging, ASIncomingCallPaging.class));
                }
                if (cursor.getString(cursor.getColumnIndex("Alarm")) != null) {
                    String jsonAlarm = cursor.getString(cursor.getColumnIndex("Alarm")).replace("\\\"", "\"");
                    aSDeviceSettings.setAlarm(gson.fromJson(jsonAlarm, ASAlarm.class));
                }
                aSDeviceSettings.setUDID(cursor.getString(cursor.getColumnIndex("UDID")));
                aSDeviceSettings.setMACAddress(cursor.getString(cursor.getColumnIndex("MACAddress")));

                aSDeviceSettings.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
                aSDeviceSettings.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
                aSDeviceSettings.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));
                aSDeviceSettings.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
                aSDeviceSettings.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) > 0);
                aSDeviceSettings.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                aSDeviceSettings.setIsNewRecord(cursor.getInt(cursor.getColumnIndex("IsNewRecord")) > 0);
                aSDeviceSettings.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                aSDeviceSettings.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
                aSDeviceSettings.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));
            }
        }

        /**
         * Serialize the model object to json
         */
        ASDeviceSettingsForSync aSDeviceSettingsForSync = new ASDeviceSettingsForSync();
        // The sync model mirrors the row, with each nested object turned back into a JSON string;
        // Revision is not among the copied fields.
        aSDeviceSettingsForSync.setASDeviceSettingsId(aSDeviceSettings.getASDeviceSettingsId());
        aSDeviceSettingsForSync.setUserId(aSDeviceSettings.getUserId());
        aSDeviceSettingsForSync.setTouchTone(aSDeviceSettings.isTouchTone());
        aSDeviceSettingsForSync.setNotification(aSDeviceSettings.isNotification());
        // Each nested object is serialized, two-character \n sequences are removed, and quotes are
        // escaped; {"on":true} becomes {\"on\":true}. A null object serializes as the text "null",
        // which has no quotes to escape.
        aSDeviceSettingsForSync.setUnreadMessages(gson.toJson(aSDeviceSettings.getUnreadMessages()).replace("\\n", "").replace("\"", "\\\""));
        aSDeviceSettingsForSync.setUnreadEmail(gson.toJson(aSDeviceSettings.getUnreadEmail()).replace("\\n", "").replace("\"", "\\\""));
        aSDeviceSettingsForSync.setIncommingCall(gson.toJson(aSDeviceSettings.getIncommingCall()).replace("\\n", "").replace("\"", "\\\""));
        aSDeviceSettingsForSync.setLinkLoss(gson.toJson(aSDeviceSettings.getLinkLoss()).replace("\\n", "").replace("\"", "\\\""));
        aSDeviceSettingsForSync.setPagingWatch(gson.toJson(aSDeviceSettings.getPagingWatch()).replace("\\n", "").replace("\"", "\\\""));
        aSDeviceSettingsForSync.setAlarm(gson.toJson(aSDeviceSettings.getAlarm()).replace("\\n", "").replace("\"", "\\\""));
        aSDeviceSettingsForSync.setUDID(aSDeviceSettings.getUDID());
        aSDeviceSettingsForSync.setMACAddress(aSDeviceSettings.getMACAddress());
        aSDeviceSettingsForSync.setCreatedDate(aSDeviceSettings.getCreatedDate());
        aSDeviceSettingsForSync.setUpdatedDate(aSDeviceSettings.getUpdatedDate());
        aSDeviceSettingsForSync.setDeletedDate(aSDeviceSettings.getDeletedDate());
        aSDeviceSettingsForSync.setIsDeleted(aSDeviceSettings.isIsDeleted());
        aSDeviceSettingsForSync.setGlobalTime(aSDeviceSettings.getGlobalTime());
        aSDeviceSettingsForSync.setIsNewRecord(aSDeviceSettings.isIsNewRecord());
        aSDeviceSettingsForSync.setSource(aSDeviceSettings.getSource());
        aSDeviceSettingsForSync.setUpdatedSource(aSDeviceSettings.getUpdatedSource());
        aSDeviceSettingsForSync.setDeviceId(aSDeviceSettings.getDeviceId());

        final String json = gson.toJson(aSDeviceSettings);
        // Escapes the outer JSON's keys. Already-escaped \": sequences are parked as @@@ so they
        // are not escaped twice, and later restored. Tracing {"UserId":5}: {" becomes {\" and ":
        // becomes \":, giving {\"UserId\":5}. A \":" sequence gains an escaped opening value
        // quote, and runs of four backslashes are cut to three.
        final String aSDeviceSettingsForSyncJSon = gson.toJson(aSDeviceSettingsForSync).replace("\\n", "").replace("\\\":", "@@@").replace("{\"", "{\\\"").replace(",\"", ",\\\"").replace("\",", "\\\",").replace("\":", "\\\":").replace("@@@", "\\\":").replace("\\\":\"", "\\\":\\\"").replace("\\\\\\\\", "\\\\\\");
        // Insert json for sync queue
        if (Constants.IS_CLOUD || !Constants.IS_GUEST) {
            ContentValues values = new ContentValues();
            // The queue row carries the current user's id and the escaped sync JSON, not the plain
            // json string built on the line above.
            values.put("UserId", Constants.USER_ID);
            values.put("TableName", "ASDeviceSettings");
            values.put("RecordData", aSDeviceSettingsForSyncJSon);
            database.insert("SynchronizationQueue", null, values);
        }

        // The cursor and database are released only on the normal path. An exception earlier in
        // this method propagates to the caller, which is inside its own try in the insert and
        // update methods.
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * The following method is used to get the number of ActivitySensorDeviceSettings
     *
     * @param userId
     * @param provider device id
     * @return deviceCount
     */
    public int getASDeviceSettingsCount(int userId, int provider) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        int deviceCount = 0;
        try {
            // Counts rows for one user and device id; the provider parameter is compared with the
            // DeviceId column.
            String whereClause = "SELECT * FROM ASDeviceSettings where UserId =" + userId + " AND DeviceId =" + provider;
            database = DatabaseManager.getInstance().openDatabase();
            cursor = database.rawQuery(whereClause, null);
            if (cursor != null && cursor.getCount() > 0) {
                // Returns the number of matching rows, which can be more than 1. It returns 0 when
                // nothing matches or the query throws.
                deviceCount = cursor.getCount();
            }
        } catch (Exception exception) {
            log.error(TAG + ":getASDeviceSettingsCount", exception);
        }
        return deviceCount;
    }

    /**
     * The following method is used to get SettingsModel for user
     *
     * @param userId
     */
    public Settings getCurrentUserSettings(int userId) {
        // Opened before the try; the finally closes it only if the handle still reports open.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        Settings model = new Settings();
        try {
            // Built with String.format using the locale from FORMATTER_HELPER instead of the
            // device default, so the %d digits do not follow the device's locale settings.
            String whereClause = String.format(FORMATTER_HELPER.getCentralLocale(), "SELECT * FROM Settings where UserId = %d", userId);
            cursor = db.rawQuery(whereClause, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                model.setSettingsId(cursor.getInt(cursor.getColumnIndex("SettingId")));
                model.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                model.setDateFormat(cursor.getString(cursor.getColumnIndex("DateFormat")));
                model.setTimeFormat(cursor.getString(cursor.getColumnIndex("TimeFormat")));
                model.setMetricFormat(cursor.getString(cursor.getColumnIndex("MetricFormat")));
                model.setLanguage(cursor.getString(cursor.getColumnIndex("Language")));
                model.setVersion(cursor.getString(cursor.getColumnIndex("Version")));
                model.setFirstDayOfWeek(cursor.getInt(cursor.getColumnIndex("FirstDayOfWeek")));
                model.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                model.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
                model.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
                model.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));
                model.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
                // These flags are true only for exactly 1, so a stored 2 reads as false here but
                // as true in the other getters, which test for values above 0.
                model.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1 ? true : false);
                model.setIsNewRecord(cursor.getInt(cursor.getColumnIndex("IsNewRecord")) == 1 ? true : false);
                model.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                model.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
            }
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception exception) {
            log.error(TAG + ":getCurrentUserSettings", exception);
        } finally {
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
        return model;
    }

    /**
     * The following method is used to get AutomaticSynchronizationSettings for user
     *
     * @return UserSynchronizationSettings
     */
    public UserSynchronizationSettings getAutomaticSynchronizationSettingsForUser() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        UserSynchronizationSettings model = new UserSynchronizationSettings();
        try {
            // Keyed by Constants.USER_ID; only the first matching row is mapped.
            String whereClause = "SELECT * FROM UserSyncSettings where UserId =" + Constants.USER_ID;
            cursor = db.rawQuery(whereClause, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                model.setSyncSettingsId(cursor.getInt(cursor.getColumnIndex("SyncSettingsId")));
                model.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                model.setIsAutoSync(cursor.getInt(cursor.getColumnIndex("IsAutoSync")) > 0);
                model.setSyncTimeInterval(cursor.getInt(cursor.getColumnIndex("SyncTimeInterval")));
                // Wireless is read as a float and tested for a value above 0, while the
                // neighbouring flags are read as ints.
                model.setWireless(cursor.getFloat(cursor.getColumnIndex("Wireless")) > 0 ? true : false);
                model.setMobileDataConnection(cursor.getInt(cursor.getColumnIndex("MobileDataConnection")) > 0 ? true : false);
                model.setRoaming(cursor.getInt(cursor.getColumnIndex("Roaming")) > 0 ? true : false);
            }
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            log.error(TAG + ":getAutomaticSynchronizationSettingsForUser", e);
        } finally {
            if (db != null) {
                if (db.isOpen()) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
        return model;
    }

    /**
     * The following method is used to set the user status as inactive while logout
     */

    public void setUserLogout() {
        // There is no try here, so a query or update failure propagates to the caller, and the
        // database and cursor are then not released by this method.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from User where UserId=" + Constants.USER_ID, null);
        if (cursor != null) {
            // The update runs only when the current user's row exists; otherwise nothing is
            // written.
            if (cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    // Clears IsLastActive for the current user, so that row no longer carries the
                    // active marker after logout.
                    values.put("IsLastActive", false);
                    db.update("User", values,
                            "UserId=" + Constants.USER_ID, null);
                }
            }
        }
        // Cursor and handle are released after the update, on the normal path.
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }
}
