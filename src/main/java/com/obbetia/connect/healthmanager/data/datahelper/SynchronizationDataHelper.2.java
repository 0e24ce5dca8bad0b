package com.obbetia.connect.healthmanager.data.datahelper;

import static com.obbetia.connect.healthmanager.core.util.Constants.FIRST_DAY_OF_WEEK;
import static com.obbetia.connect.healthmanager.core.util.Constants.IS_LANGUAGE;
import static com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE;
import static com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT;
import static com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting;
import static com.obbetia.connect.healthmanager.core.util.Constants.getDateStringToDateFormationParse;
import static com.obbetia.connect.healthmanager.core.util.Constants.isActivityDataFragmentUpdate;
import static com.obbetia.connect.healthmanager.core.util.Constants.isBlutDruckDataFragmentUpdate;
import static com.obbetia.connect.healthmanager.core.util.Constants.isGewichtDataFragmentUpdate;
import static com.obbetia.connect.healthmanager.core.util.Constants.isGlucoseDataFragmentUpdate;
import static com.obbetia.connect.healthmanager.core.util.Constants.isMedicationDataActivityUpdate;
import static com.obbetia.connect.healthmanager.core.util.Constants.isOverviewScreenUpdate;
import static com.obbetia.connect.healthmanager.core.util.Constants.isSleepDataFragmentUpdate;
import static com.obbetia.connect.healthmanager.core.util.Constants.isSleepTimelineGraphNeedToUpdate;
import static com.obbetia.connect.healthmanager.core.util.Utilities.getSeparator;
import static com.obbetia.connect.healthmanager.core.util.Utilities.getStringMeridian;
import static com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT;
import static com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER;
import static com.obbetia.connect.healthmanager.helperclasses.Constants.SHC_LOCALE;
import static com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.ObbetiaDevices;
import com.obbetia.connect.healthmanager.core.json.Devices;
import com.obbetia.connect.healthmanager.core.json.Settings;
import com.obbetia.connect.healthmanager.core.json.UserDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes data received from the server during synchronization into the local SQLCipher database.
 * Every public method opens the shared database through DatabaseManager and closes it in its
 * finally block, so an open is always paired with a close, even when an exception is caught.
 */
public class SynchronizationDataHelper {
    private static final String TAG;
    
    private String sync_user = "User";
    private String sync_SyncRecordHistory = "SyncRecordHistory";
    private String sync_SystemSettings = "Settings";
    private String sync_Devices = "Devices";
    private String sync_ObbetiaDevices = "ObbetiaDevices";
    
    private final Logger log = LoggerFactory.getLogger(DeviceDataHelper.class);
    
    private Context mContext;
    
    //Builds a JSON-like string with the last sync counter of each table.
    public String getDownloadRecordCounter() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String counterString = "{";
        try {
            Cursor dbCursor;
            String columns[] = new String[]{"TableName", "LastsyncHistoryID"};
            String selection = "UserId=" + Constants.USER_ID;
            dbCursor = db.query(sync_SyncRecordHistory, columns, selection, null, null, null, null);
            if (dbCursor != null && dbCursor.getCount() > 0) {
                while (dbCursor.moveToNext()) {
                    // Both values are copied into the text as they are, so the id appears unquoted
                    // in the output.
                    counterString += "\"" + dbCursor.getString(dbCursor.getColumnIndex(columns[0])) + "LastCount\": " + dbCursor.getString(dbCursor.getColumnIndex(columns[1])) + ",";
                }
            }
            dbCursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getDownloadRecordCounter : " + e);
            log.error(TAG + ":" + "getDownloadRecordCounter", e);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return counterString;
    }
    
    /**
     * Keeps one SyncHistoryDetail row per sync history id and table name. An existing row is
     * updated in place; otherwise a new one is inserted.
     */
    public void insertSyncHistoryForDownload(String tableName, int itemcount, Date downloadStartTime, int syncHistoryId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            Cursor dbCursor;
            String[] whereValues = new String[]{String.valueOf(syncHistoryId), tableName};
            String whereClause = "SyncHistoryId=? AND TableName=?";
            dbCursor = db.query("SyncHistoryDetail", null, whereClause, whereValues, null, null, null);
            
            ContentValues cval = new ContentValues();
            cval.put("SyncHistoryId", Constants.SYNC_HISTORY_ID);
            cval.put("DownloadStartTime", Constants.getDateFormatting(downloadStartTime, FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true));
            // The end time is taken when this method runs, not passed in, so callers should record
            // a table's download only after it has finished.
            cval.put("DownloadEndTime", Constants.getDateFormatting(new Date(), FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true));
            cval.put("DownloadStatus", 5);
            cval.put("TableName", tableName);
            cval.put("DownloadedRecords", itemcount);
            
            // The lookup only decides between update and insert. The written values come from cval
            // in both branches.
            if (dbCursor != null && dbCursor.getCount() > 0) {
                db.update("SyncHistoryDetail", cval, whereClause, new String[]{Constants.SYNC_HISTORY_ID + "", tableName});
            } else {
                db.insert("SyncHistoryDetail", null, cval);
            }
        } catch (Exception e) {
            Log.e(TAG, "insertSyncHistoryForDownload : " + e);
            log.error(TAG + ":" + "insertSyncHistoryForDownload", e);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
    }
    
    
    /**
     * Updates only a User row that already has the same Source. No row is ever inserted here, so
     * nothing happens if the user has not been stored locally yet.
     */
    public void insertUserDetails(UserDetails userDetails) throws ParseException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            
            String UsersqlQuery = "Select * From User where Source=?";
            
            Cursor cursor = db.rawQuery(UsersqlQuery, new String[]{String.valueOf(userDetails.getSource())});
            
            if (cursor.getCount() > 0) {
                
                if (cursor.moveToFirst()) {
                    Date dateObj = new Date();
                    
                    String User_DbUpdatedDate = cursor.getString(cursor.getColumnIndex("GlobalTime"));
                    // The stored GlobalTime is parsed with the space-separated pattern, while the
                    // server value below uses the "T" pattern. Both must keep these formats for
                    // the comparison to work.
                    Date User_DbUpdatedDateFinal = Constants.getDateStringToDateFormationParse(User_DbUpdatedDate, FORMATTER_HELPER.getDF_YMDHMS_DASH(), true);
                    
                    Date srvUpdatedDateFinal = Constants.getDateStringToDateFormationParse(userDetails.getGlobalTime(), FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                    
                    // Only apply server data that is newer than the stored user record
                    if (srvUpdatedDateFinal.getTime() > User_DbUpdatedDateFinal.getTime()) {
                        ContentValues cval = new ContentValues();
                        
                        
                        // Time zone conversion is disabled here (false), unlike the GlobalTime
                        // parses above.
                        Date dtAfterParse = Constants.getDateStringToDateFormationParse(userDetails.getDOB(), FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);
                        
                        // Clear the time of day from the date of birth.
                        Calendar c = Calendar.getInstance();
                        c.setTime(dtAfterParse);
                        c.set(Calendar.HOUR, 0);
                        c.set(Calendar.MINUTE, 0);
                        c.set(Calendar.SECOND, 0);
                        c.set(Calendar.MILLISECOND, 0);
                        Date dtFinal = new Date(c.getTimeInMillis());
                        
                        cval.put("FirstName", userDetails.getFirstName());
                        cval.put("LastName", userDetails.getLastName());
                        cval.put("Gender", userDetails.getGender());
                        cval.put("BiologicalGender", userDetails.getBiologicalGender());
                        
                        // DOB is stored as epoch milliseconds in a floating-point column.
                        cval.put("DOB", Long.valueOf(dtFinal.getTime()).doubleValue());
                        
                        cval.put("HeightCM", userDetails.getHeightCm());
                        cval.put("HeightFeet", userDetails.getHeightFeet());
                        cval.put("HeightInch", userDetails.getHeightInch());
                        
                        cval.put("EMailId", userDetails.getEmail());
                        cval.put("IsNewRecord", userDetails.getIsNewRecord());
                        cval.put("IsGuestUser", userDetails.getIsGuestUser());
                        // GlobalTime is set to the local time of this write, not to the server's
                        // GlobalTime. The next comparison is therefore against this moment.
                        cval.put("GlobalTime", Constants.getDateFormatting(dateObj, FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true));
                        cval.put("UpdatedDate", dateObj.getTime());
                        cval.put("Source", userDetails.getSource());
                        
                        cval.put("UpdatedSource", userDetails.getUpdatedSource());
                        // The in-memory profile in Constants is changed together with the database
                        // row, so screens reading Constants see the new values before any reload.
                        Constants.FIRST_NAME = userDetails.getFirstName();
                        Constants.LAST_NAME = userDetails.getLastName();
                        
                        Constants.HeightCM = userDetails.getHeightCm();
                        Constants.HeightFeet = userDetails.getHeightFeet();
                        Constants.HeightInch = userDetails.getHeightInch();
                        
                        Constants.Gender = userDetails.getGender();
                        Constants.BiologicalGender = userDetails.getBiologicalGender();
                        Constants.DOB = Constants.getDateFormatting(dtFinal, FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), false);
                        // The update is matched by Source, the same key that was used for the
                        // lookup.
                        db.update(sync_user, cval, "Source=?", new String[]{String.valueOf(userDetails.getSource())});
                    }
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "insertUserDetails : " + e);
            log.error(TAG + ":" + "insertUserDetails", e);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
    }
    
    /**
     * Updates only an existing Settings row with the same Source, and only when the server copy is
     * newer. Each changed field is written to the row and also to its global constant.
     */
    public void insertSettings(Settings settings) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        
        try {
            Date simpleDf = null;
            String settingsqlQuery = "Select * From Settings where Source=?";
            
            Cursor cursor = db.rawQuery(settingsqlQuery, new String[]{String.valueOf(settings.getSource())});
            
            if (cursor.getCount() > 0) {
                
                if (cursor.moveToFirst()) {
                    ContentValues cval = new ContentValues();
                    
                    Date dateObj = new Date();
                    
                    Date dbTime = null;
                    try {
                        // substring(0, 19) keeps exactly "yyyy-MM-ddTHH:mm:ss". Any fractional
                        // seconds or zone suffix in the stored value are cut off so it fits the
                        // pattern. A stored value shorter than 19 characters throws, and the outer
                        // catch handles it.
                        dbTime = Constants.getDateStringToDateFormationParse(cursor.getString(cursor.getColumnIndex("GlobalTime")).substring(0, 19), FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                        simpleDf = Constants.getDateStringToDateFormationParse(settings.getGlobalTime(), FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                    } catch (ParseException e) {
                        Log.e(TAG, "insertSettings()", e);
                        log.error("insertSettings() - ", e);
                        simpleDf = null;
                    }
                    
                    // Only apply server settings that are newer than the stored ones
                    if (simpleDf.getTime() > dbTime.getTime()) {
                        cval.put("DateFormat", settings.getDateFormat());
                        // DATE_FORMAT must be assigned before updateDateFormatter() runs, so the
                        // formatter is rebuilt from the new pattern.
                        DATE_FORMAT = settings.getDateFormat();
                        FORMATTER_HELPER.updateDateFormatter();
                        cval.put("TimeFormat", settings.getTimeFormat());
                        TIME_FORMAT = settings.getTimeFormat();
                        cval.put("MetricFormat", settings.getMetricFormat());
                        METRIC_FORMAT = settings.getMetricFormat();
                        // The locale is switched only when the language actually changes. This
                        // avoids resetting the locale and forcing every screen to reload on each
                        // sync.
                        if (!settings.getLanguage().equals(LANGUAGE)) {
                            cval.put("Language", settings.getLanguage());
                            LANGUAGE = settings.getLanguage();
                            // The locale is set after LANGUAGE is assigned, so it picks up the new
                            // value.
                            SHC_LOCALE.setLocale(LANGUAGE, mContext, getSeparator(mContext), getStringMeridian(mContext));
                            // These flags mark each data screen for a refresh, so that text and
                            // numbers already shown are redrawn in the new language.
                            IS_LANGUAGE = true;
                            isGewichtDataFragmentUpdate = true;
                            isGlucoseDataFragmentUpdate = true;
                            isBlutDruckDataFragmentUpdate = true;
                            isMedicationDataActivityUpdate = true;
                            isActivityDataFragmentUpdate = true;
                            isSleepDataFragmentUpdate = true;
                            isSleepTimelineGraphNeedToUpdate = true;
                            isOverviewScreenUpdate = true;
                        }
                        cval.put("FirstDayOfWeek", settings.getFirstDayOfWeek());
                        FIRST_DAY_OF_WEEK = settings.getFirstDayOfWeek();
                        cval.put("Source", settings.getSource());
                        // As with the user record, GlobalTime and UpdatedDate get the local write
                        // time, not the server's time.
                        cval.put("GlobalTime", getDateFormatting(dateObj, FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true));
                        cval.put("UpdatedSource", settings.getUpdatedSource());
                        cval.put("CreatedDate", settings.getCreatedDate());
                        cval.put("UpdatedDate", getDateFormatting(dateObj, FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true));
                        cval.put("Revision", settings.getRevision());
                        cval.put("IsDeleted", settings.getIsDeleted());
                        cval.put("IsNewRecord", settings.getIsNewRecord());
                        db.update(sync_SystemSettings, cval, "Source=?", new String[]{String.valueOf(settings.getSource())});
                    }
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "insertSettings : " + e);
            log.error(TAG + ":" + "insertSettings", e);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
    }
    
    /**
     * Upserts each device by DeviceID. Devices are handled in list order, and a failure on one
     * device ends the loop for the rest, because the catch is outside the loop.
     */
    public void insertDevices(ArrayList<Devices> mArrayDevice) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            for (int i = 0; i < mArrayDevice.size(); i++) {
                Devices devices = mArrayDevice.get(i);
                Date simpleDf = null;
                ContentValues cval;
                
                // An AW85 that arrives marked as deleted is changed to not deleted and Android,
                // which makes it visible below. The change is made to the passed-in object as
                // well.
                if (devices.getDeviceName().equalsIgnoreCase("AW85") && devices.isIsDeleted() == true) {
                    devices.setIsDeleted(false);
                    devices.setIsAndroidDevice(true);
                }
                
                try {
                    // If the created date cannot be parsed, the error is logged and simpleDf stays
                    // null. That null is then handed to getDateFormatting for CreatedDate.
                    simpleDf = getDateStringToDateFormationParse(devices.getCreatedDate(), FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false);
                    
                } catch (ParseException e) {
                    log.error(TAG + "insertDevices:- Error parsing created date" + e);
                }
                cval = new ContentValues();
                cval.put("DeviceID", devices.getDeviceId());
                cval.put("DeviceClassId", devices.getDeviceClassId());
                cval.put("DeviceName", devices.getDeviceName());
                cval.put("Unit", devices.getUnit());
                cval.put("NoOfSupportedUsers", devices.getNoOfSupportedUsers());
                cval.put("Sequence", devices.getSequence());
                cval.put("CreatedDate", getDateFormatting(simpleDf, FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), false));
                // A device is shown only when it is both not deleted and an Android device.
                if (!devices.isIsDeleted() && devices.isIsAndroidDevice()) {
                    cval.put("ShowDevice", true);
                } else {
                    cval.put("ShowDevice", false);
                }
                // DeviceID is joined directly into the where clause, so it is compared as a
                // number.
                Cursor cursor = db.query(sync_Devices, null, "DeviceID=" + devices.getDeviceId(), null, null, null, null);
                if (cursor.getCount() > 0) {
                    db.update(sync_Devices, cval, "DeviceID=" + devices.getDeviceId(), null);
                } else {
                    db.insert(sync_Devices, null, cval);
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertDevices : " + e);
            log.error(TAG + ":" + "insertDevices", e);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
    }
    
    /**
     * Upserts each ObbetiaDevices entry by ID. The server values are copied as they are, with no
     * timestamp comparison, so the server always wins.
     */
    public void insertObbetiaDevices(ArrayList<ObbetiaDevices> mArrayObbetiaDevice) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            for (int i = 0; i < mArrayObbetiaDevice.size(); i++) {
                ObbetiaDevices ObbetiaDevice = mArrayObbetiaDevice.get(i);
                ContentValues cval;
                
                cval = new ContentValues();
                cval.put("DeviceClass", ObbetiaDevice.getDeviceClass());
                cval.put("DeviceCategory", ObbetiaDevice.getDeviceCategory());
                cval.put("DeviceName", ObbetiaDevice.getDeviceName());
                cval.put("CreatedDate", ObbetiaDevice.getCreatedDate());
                cval.put("UpdatedDate", ObbetiaDevice.getUpdatedDate());
                cval.put("Revision", ObbetiaDevice.getRevision());
                cval.put("DeletedDate", ObbetiaDevice.getDeletedDate());
                cval.put("IsDeleted", ObbetiaDevice.isIsDeleted());
                cval.put("GlobalTime", ObbetiaDevice.getGlobalTime());
                cval.put("IsNewRecord", ObbetiaDevice.isIsNewRecord());
                cval.put("Source", ObbetiaDevice.getSource());
                cval.put("UpdatedSource", ObbetiaDevice.getUpdatedSource());
                Cursor cursor = db.query(sync_ObbetiaDevices, null, "ID=" + ObbetiaDevice.getID(), null, null, null, null);
                if (cursor.getCount() > 0) {
                    db.update(sync_ObbetiaDevices, cval, "ID=" + ObbetiaDevice.getID(), null);
                } else {
                    // ID is added only on insert, so an update never changes an existing row's
                    // key.
                    cval.put("ID", ObbetiaDevice.getID());
                    db.insert(sync_ObbetiaDevices, null, cval);
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertObbetiaDevices : " + e);
            log.error(TAG + ":" + "insertObbetiaDevices", e);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
    }
    
}
