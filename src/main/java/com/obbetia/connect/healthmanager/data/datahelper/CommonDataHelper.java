/*
 * Reads and writes the app's SQLCipher database through the shared DatabaseManager: profile
 * picture rows, AppConfig values used for app rating and locale choice, device classes and row
 * counts. Most query methods open the database, run one query, then close the cursor and call
 * closeDatabase in a finally block, so that open and close come in pairs. The getJSONString
 * variants and getJSONStringForProfilePic turn cursor rows into hand-built JSON text in which
 * every quote is written as backslash-quote. manageHistory places such text in
 * SynchronizationQueue. changeLocale resolves a Locale from AppConfig and hands it to the shared
 * locale holder in Constants.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.UserProfilePicture;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.obbetia.connect.healthmanager.helperclasses.Constants;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This methods used for getting the data from the db table and return that data
 * to caller
 */
public class CommonDataHelper {

    /**
     * Tag string for debug
     */
    private final static String TAG = CommonDataHelper.class.getSimpleName();
    /**
     * SLF4J logger used alongside android Log; most catch blocks write to both, and some write to
     * only one of them.
     */
    private final static Logger log = LoggerFactory.getLogger(CommonDataHelper.class);
    public static final String TYPE_NUMBER = "@Number@";
    public static final String TYPE_STRING = "@String@";
    public static final String TYPE_DATE = "@DATE@";
    /**
     * Context kept for manageHistory, which passes it on to the JSON builder, and for
     * changeLocale, which reads the separator and meridian strings from it.
     */
    private Context mContext;

    public CommonDataHelper(Context context) {
        this.mContext = context;
    }

    /**
     * Counts the rows of the given table whose column matches the profile id
     * @param profileID Profile id to check.
     * @param tableName table in which the rows are counted
     * @param userDevicecolName column compared with the profile id
     * @return number of matching rows, 0 on failure
     */
    public int getCounterForTable(int profileID, String tableName, String userDevicecolName) {
        int counter = 0;
        SQLiteDatabase db = null;
        Cursor cur = null;
        db = DatabaseManager.getInstance().openDatabase();
        try {
            // Only the ID column is selected because just the number of rows is needed. The
            // profile id is bound as a string argument, while the column name is joined into the
            // selection text.
            cur = db.query(tableName, new String[]{"ID"}, userDevicecolName + "=?",
                    new String[]{profileID + ""}, null, null, null);
            // moveToFirst is false for an empty result, so counter stays 0 without calling
            // getCount.
            if (cur != null && cur.moveToFirst()) {
                counter = cur.getCount();
            }
        } catch (Exception e) {
            Log.e(TAG, "getCounterForTable()", e);
            log.error("getCounterForTable() - ", e);
            counter = 0;
        } finally {
            if (cur != null && cur.isClosed() == false) {
                cur.close();
            }
            // closeDatabase pairs with the openDatabase above and is skipped when the handle is no
            // longer open.
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return counter;
    }


    /**
     * Returns the ImageData text of the first non-deleted picture row for the user, or an empty
     * string when there is none or the query fails.
     */
    public static String getUserProfilePicbyUserId(int UserId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        String[] columns = {"ImageData"};
        String ImageData = "";
        try {
            cursor = db.query("UserProfilePicture", columns, "UserId=" + UserId + " AND IsDeleted=0", null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                Log.d(TAG, "Cursor has data: " + cursor.getCount());
                cursor.moveToFirst();
                // The break ends the loop after the first row, so only that row's value is
                // returned even when the user has several.
                while (!cursor.isAfterLast()) {
                    ImageData = cursor.getString(cursor.getColumnIndex(columns[0]));
                    break;
                }
            }
            if (cursor != null )
                cursor.close();
        } catch (Exception e) {
            log.error(TAG + ":getUserProfilePicbyUserId", e);
        }
        return ImageData;

    }

    /**
     * Counts every row in DeviceClientDetails with no filter and returns that count.
     */
    public int getCounterForDeviceClientDetail(int profileID, String tableName, String userDevicecolName) {

        int count = 0;
        String selectQuery = "select DeviceClientRelationshipID from DeviceClientDetails";
        // The database is opened and queried in one expression; the closeDatabase below is its
        // matching close.
        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(selectQuery, null);
        if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getCount();
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return count;
    }

    /**
     * Get use app count
     * @return Rate application use count.
     */
    public int getRateAppUseCount() {
        int useCount = 0;
        SQLiteDatabase db = null;
        Cursor cur = null;
        db = DatabaseManager.getInstance().openDatabase();
        try {
            // Reads the AppConfig row whose Key is UseCount and takes its Value as an int. The
            // result is 0 when no such row exists or when the query fails.
            cur = db.query("AppConfig", new String[]{"Value"},
                    "Key=?", new String[]{"UseCount"}, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                useCount = cur.getInt(cur.getColumnIndex("Value"));
            }
        } catch (Exception e) {
            Log.e(TAG, "getRateAppUseCount()", e);
            log.error("getRateAppUseCount() - ", e);
            useCount = 0;
        } finally {
            if (cur != null && cur.isClosed() == false) {
                cur.close();
            }
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return useCount;
    }

    /**
     * Inserts the profile picture of a user or updates the existing one
     * @param Userprofile profile picture to store
     * @return row id of the insert or number of updated rows, 0 on failure
     */
    public int insertUserprofilepicture(UserProfilePicture Userprofile) {
        int lastRowId = 0;
        try {
            String GlobalTime;

            Date date = new Date();
            // Both timestamps are formatted from the same Date, so CreatedDate and GlobalTime name
            // one instant in two formats. The GlobalTime format includes the time zone.
            String CurrentDateTime = Constants.FORMATTER_HELPER.getDfymdhmsDash().format(date);
            GlobalTime = Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().format(date);
            // The timestamps are also written back into the passed object, so the caller holds
            // what is stored.
            Userprofile.setCreatedDate(CurrentDateTime);
            Userprofile.setGlobalTime(GlobalTime);
            String source=Userprofile.getSource();
            ContentValues cv = new ContentValues();
            cv.put("UserId", Userprofile.getUserId());
            cv.put("ImageData", Userprofile.getImageData());
            cv.put("ImageBlob", Userprofile.getImageBlob());
            cv.put("CreatedDate", Userprofile.getCreatedDate());
            cv.put("IsDeleted", 0);
            cv.put("GlobalTime", Userprofile.getGlobalTime());
            cv.put("Source", source);


            SQLiteDatabase _db = DatabaseManager.getInstance().openDatabase();

            String[] columns = {"ImageData"};
            String Where = "UserId=" + Userprofile.getUserId();
            // Any row of this user counts here, deleted or not. So this method inserts only when
            // the user has no picture row at all, and otherwise overwrites the existing one.
            Cursor cursor = _db.query("UserProfilePicture", columns, Where, null, null, null, null);

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();
                // UpdatedSource keeps the part of the original Source from its "UPP" marker onward
                // and puts this app's type, version and device id in front. For example, a source
                // ending in "UPP0007" keeps "UPP0007". A Source without "UPP" makes indexOf return
                // -1, substring then throws, and the method returns 0 from the catch.
                String UpdatedSource=com.obbetia.connect.healthmanager.core.util.Constants.APP_TYPE_AND_VERSION+com.obbetia.connect.healthmanager.core.util.Constants.APP_DEVICE_ID+source.substring(source.indexOf("UPP"),source.length());
                cv.put("UpdatedSource",UpdatedSource);
                cv.put("UpdatedDate", Constants.FORMATTER_HELPER.getDfymdhmsDash().format(new Date()));

                // update returns the number of changed rows, not a row id. The value can be above
                // 1 when several rows share the user id.
                lastRowId = _db.update("UserProfilePicture", cv, Where, null);
            } else {
                // On the empty cursor moveToFirst only returns false; the insert does not depend
                // on it.
                cursor.moveToFirst();

                // insert returns the new row id, or -1 when the insert fails, and that -1 is
                // returned as is.
                lastRowId = (int) _db.insert("UserProfilePicture", null, cv);
            }
            cursor.close();
        } catch (Exception e) {
            log.error(TAG + ":insertUserProfilePicture" , e);
        }
        return lastRowId;


    }

    /**
     * Runs only in cloud mode or when the user is not a guest. It turns the picture row with the
     * given id into JSON and adds it to SynchronizationQueue, tagged with the current user id and
     * the table name.
     */
    public void manageHistory(int  UserProfilePictureId) {
        if (com.obbetia.connect.healthmanager.core.util.Constants.IS_CLOUD
                || com.obbetia.connect.healthmanager.core.util.Constants.IS_GUEST == false) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            Cursor cur = db.rawQuery("Select * from UserProfilePicture Where UserProfilePictureId="+ UserProfilePictureId, null);
            // getJSONStringForProfilePic returns null when no row has this id, and the queue row
            // is then still inserted with a null RecordData.
            String deviceMeasurementJSON = getJSONStringForProfilePic(mContext,cur);
            ContentValues cv1 = new ContentValues();
            cv1.put("UserId", com.obbetia.connect.healthmanager.core.util.Constants.USER_ID);
            cv1.put("TableName", "UserProfilePicture");
            cv1.put("RecordData", deviceMeasurementJSON);
            db.insert("SynchronizationQueue", null, cv1);
            cur.close();
        }
    }
    /**
     * Builds one flat JSON object from all rows of the cursor, with every quote escaped as
     * backslash-quote. Values that pass isNumeric are written unquoted and all others quoted, and
     * some columns are renamed or get an extra derived field. With several rows, later rows add
     * their keys to the same object, so keys repeat. Returns null for a null or empty cursor.
     */
    public static String getJSONStringForProfilePic(Context con, Cursor cur) {
        if (cur != null && cur.getCount() >= 1) {
            cur.moveToFirst();
            String no = "{";
            while (!cur.isAfterLast()) {
                int total_colm = cur.getColumnCount();
                for (int i = 0; i < total_colm; i++) {
                    String temp = cur.getColumnName(i);
                    // The ImageBlob column is left out of the JSON entirely.
                    if (temp != null && (temp.equals("ImageBlob"))) {
                        continue;
                    }
                    if (temp != null) {
                        String value = cur.getString(i);
                        if (value != null) {
                            // isNumeric decides quoting. For example, "12.5" and "-3" go unquoted,
                            // while "1e3" and "4." are quoted.
                            if (isNumeric(value)) {
                                if (temp.equals("DeviceClassDurationSettingId")) {
                                    // A DeviceDuration text is added next to the id; id 0 gives
                                    // RESTOFTHEDAY. parseInt needs a whole number here, so a
                                    // decimal value passes isNumeric but then makes parseInt throw
                                    // out of this method.
                                    no = no + "\\\"" + temp + "\\\":" + value + ",";
                                    no = no + "\\\"DeviceDuration\\\":\\\"" + getDeviceDurationBP(Integer.parseInt(value), con) + "\\\",";
                                } else if (temp.equals("SugarLevel_mgdl")) {
                                    no = no + "\\\"SugarLevelMgDL\\\":" + value + ",";
                                    // IsInvalidData is 1 outside the range 20 to 630 mg/dL. For
                                    // example, 15 gives 1 and 120 gives 0.
                                    no = no + ("\\\"IsInvalidData\\\":" + isInvalidValue(Integer.parseInt(value)) + ",");
                                } else if (temp.equals("SugarLevel_mmol")) {
                                    no = no + "\\\"SugarLevelMMOLL\\\":" + value + ",";
                                } else if (temp.equals("IsTrusted")) {
                                    no = no + "\\\"isTrusted\\\":" + (value + ",");
                                } else if (temp.equals("ScaleFirmwareVersion")) {
                                    no = no + "\\\"scaleVersion\\\":" + value + ",";
                                } else if (temp.equals("BTFirmwareVersion")) {
                                    no = no + "\\\"firmwareVersion\\\":" + value + ",";
                                } else if (temp.equals("BetteryLevel")) {
                                    no = no + "\\\"batteryLevel\\\":" + value + ",";
                                } else if (temp.equals("NoOfCreatedUsers")) {
                                    no = no + "\\\"NoOfUsers\\\":" + value + ",";
                                } else if (temp.equals("BetteryLevel")) {
                                    no = no + "\\\"batteryLevel\\\":" + value + ",";
                                } else if (temp.equals("DailyCalConsumption")) {
                                    no = no + "\\\"DailyKKcal\\\":" + value + ",";
                                } else {
                                    // Line breaks are stripped from values in this method;
                                    // getJSONString below keeps them.
                                    no = no + "\\\"" + temp + "\\\":" + value.replace("\n", "") + ",";
                                }
                            } else {
                                // MeasurementTime itself is sent as null, and its value moves into
                                // MeasurementTimeWithDate in the other date format. The field is
                                // empty when the text does not parse.
                                if (temp.equals("MeasurementTime") ) {
                                    no = no + "\\\"" + temp + "\\\":null,";
                                    no = no + "\\\"MeasurementTimeWithDate\\\":\\\"" + getMeasurementTimeWithDate(value) + "\\\",";
                                } else if (temp.equals("DeviceName")) {
                                    no = no + "\\\"deviceName\\\":\\\"" + value + "\\\",";
                                } else if (temp.equals("DailyCalConsumption")) {
                                    // A non-numeric DailyCalConsumption is written without quotes,
                                    // exactly as stored.
                                    no = no + "\\\"DailyKKcal\\\":" + value + ",";
                                } else {
                                    no = no + "\\\"" + temp + "\\\":\\\"" + value.replace("\n", "") + "\\\",";
                                }
                            }

                        } else {
                            if (temp.equals("DailyCalConsumption")) {
                                // value is null on this branch, so DailyKKcal gets the text null
                                // just like the other null columns.
                                no = no + "\\\"DailyKKcal\\\":" + value + ",";
                            } else {
                                no = no + "\\\"" + temp + "\\\":null,";
                            }

                        }

                    }
                }
                cur.moveToNext();
            }
            // Each field ends in a comma, so the last one is cut before the closing brace; with no
            // fields, the result is "{}".
            if (no.endsWith(",")) {
                no = no.substring(0, no.length() - 1);
            }
            no = no + "}";
            // A final pass removes any line break left over, for example from a column name.
            return no.replace("\n", "");
        } else {
            return null;
        }

    }

    /**
     * Get use app reminder day
     * @return Reminder day count.
     */
    public int getRateAppReminderDay() {
        int reminderDay = 0;
        SQLiteDatabase db = null;
        Cursor cur = null;
        db = DatabaseManager.getInstance().openDatabase();
        try {
            // Reads the AppConfig row keyed ReminderDay in the same way as getRateAppUseCount. The
            // result is 0 when there is no row or the query fails.
            cur = db.query("AppConfig", new String[]{"Value"},
                    "Key=?",
                    new String[]{"ReminderDay"}, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                reminderDay = cur.getInt(cur.getColumnIndex("Value"));
            }
        } catch (Exception e) {
            Log.e(TAG, "getRateAppReminderDay()", e);
            log.error("getRateAppReminderDay() - ", e);
            reminderDay = 0;
        } finally {
            if (cur != null && cur.isClosed() == false) {
                cur.close();
            }
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return reminderDay;
    }

    /**
     * Get rate app table's value
     * @param type rate app date type
     * @param key rate app date key
     * @return app config table value
     */
    public String getRateAppValue(String type, String key) {
        String val = "";
        SQLiteDatabase db = null;
        Cursor cur = null;
        db = DatabaseManager.getInstance().openDatabase();
        try {
            // Both Type and Key must match, and rows flagged deleted are ignored. The result is an
            // empty string when nothing matches.
            cur = db.query("AppConfig", new String[]{"Value"},
                    "Type=? AND Key=? AND IsDeleted=0",
                    new String[]{type, key}, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                val = cur.getString(cur.getColumnIndex("Value"));
            }
        } catch (Exception e) {
            Log.e(TAG, "getRateAppValue()", e);
            log.error("getRateAppValue() - ", e);
            val = "";
        } finally {
            if (cur != null && cur.isClosed() == false) {
                cur.close();
            }
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return val;
    }

    /**
     * Change the locale
     * @param isServer true to resolve the locale from the date format and language
     */
    public void changeLocale(boolean isServer) {
        Locale locale = null;
        // With isServer set, the locale is looked up in AppConfig from the date format and the
        // language; otherwise it is built from the language alone.
        if (isServer) {
            locale = getLocaleFromDateFormat(com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT,
                    com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE);
        } else {
            locale = com.obbetia.connect.healthmanager.core.util.Utilities.getLocale(
                    com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE);
        }
        // Nothing is changed when no locale could be built. The separator and meridian strings are
        // read from the context when the new locale is set.
        if (locale != null)
            Constants.SHC_LOCALE.setLocale(locale, mContext,
                    com.obbetia.connect.healthmanager.core.util.Utilities.getSeparator(mContext),
                    com.obbetia.connect.healthmanager.core.util.Utilities.getStringMeridian(mContext));
    }

    /**
     * Get locale from date format string
     * @param title date format string
     * @param language app language
     * @return return Locale value
     */
    private Locale getLocaleFromDateFormat(String title, String language) {
        // Dashes become underscores before Utilities.getLocale is called; for example, "hr-HR"
        // becomes "hr_HR".
        String val = selectLocaleByDateFormat(title, language);
        if (val != null) {
            val = val.replace("-", "_");
        }
        Locale locale = com.obbetia.connect.healthmanager.core.util.Utilities.getLocale(val);
        Log.d(TAG, "AppConfig Locale " + val);
        return locale;
    }

    /**
     * Get locale from date format string
     * @param title date format string
     * @param language locale value
     * @return return Locale value
     */
    private String selectLocaleByDateFormat(String title, String language) {
        String val = "";
        // Only the first kind of separator found is removed. "dd/MM/yyyy" becomes "ddMMyyyy", but
        // a format holding both "/" and "." keeps its dots.
        if (title.contains("/"))
            title = title.replace("/", "");
        else if (title.contains("."))
            title = title.replace(".", "");
        else if (title.contains("-"))
            title = title.replace("-", "");

        // Croatian is returned directly without any AppConfig lookup.
        if (language.equals("hr-HR") ) {
            val="hr-HR";
            return val;
        }

        SQLiteDatabase db = null;
        Cursor cur = null;
        db = DatabaseManager.getInstance().openDatabase();
        try {
            // Type holds the separator-free date format and Key holds the language, both compared
            // in lower case. Value is the locale text, and the result is an empty string when no
            // row matches.
            cur = db.query("AppConfig", new String[]{"Value"},
                    "LOWER(Type)=? AND LOWER(Key)=? AND IsDeleted = 0", new String[]{
                            title.toLowerCase(), language.toLowerCase()}, null,
                    null, null);
            if (cur != null && cur.moveToFirst()) {
                val = cur.getString(cur.getColumnIndex("Value"));
            }
        } catch (Exception e) {
            Log.e(TAG, "selectLocaleByDateFormat()", e);
            log.error("selectLocaleByDateFormat() - ", e);
            val = "";
        } finally {
            if (cur != null && cur.isClosed() == false) {
                cur.close();
            }
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return val;
    }

    /**
     * Check device locale is supported or not
     * @param locale app locale
     * @return true if the locale is configured in the app config
     */
    public boolean checkDeviceLocaleSupported(String locale) {
        boolean isSupported = false;
        int count = 0;
        SQLiteDatabase db = null;
        Cursor cur = null;
        db = DatabaseManager.getInstance().openDatabase();
        try {
            // The locale is compared, ignoring case, with the Value of any non-deleted AppConfig
            // row, whatever its Type or Key.
            cur = db.query("AppConfig", new String[]{"Value"},
                    "LOWER(Value)=? AND IsDeleted = 0",
                    new String[]{locale.toLowerCase()}, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                count = cur.getCount();
            }
        } catch (Exception e) {
            Log.e(TAG, "checkDeviceLocaleSupported()", e);
            log.error("checkDeviceLocaleSupported() - ", e);
            count = 0;
        } finally {
            if (cur != null && cur.isClosed() == false) {
                cur.close();
            }
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        if (count > 0) {
            isSupported = true;
        }
        return isSupported;
    }

    /**
     * Shows in the language list (LookupDetails group 9) only the languages the app config names
     * as supported; the others are marked deleted. Nothing changes while the app config is empty.
     */
    public void updateLookUpDetailsForHCLanguages() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            // In one statement, each language row of group 9 gets IsDeleted 0 when its value,
            // ignoring case, is among the non-deleted AppConfig values, and 1 otherwise. The
            // Exists clause stops the whole update when no such AppConfig row exists, so the list
            // is not emptied.
            db.execSQL("Update LookupDetails Set IsDeleted = Case When LOWER(Value) In "
                    + "(Select LOWER(Value) From AppConfig Where IsDeleted = 0) Then 0 Else 1 End "
                    + "Where LookupMasterId = ? And Exists (Select 1 From AppConfig Where IsDeleted = 0)",
                    new Object[]{9});
        } catch (Exception e) {
            Log.e(TAG, "updateLookUpDetailsForHCLanguages()", e);
            log.error("updateLookUpDetailsForHCLanguages() - ", e);
        } finally {
            // closeDatabase runs in every case, even after a failed statement, to match the open
            // above.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Returns the DeviceClassPrefix of each device class with ShowInPlatform 1, in Sequence order.
     * The list is empty when there are none or the query fails.
     */
    public ArrayList<String> getDeviceClasses() {
        SQLiteDatabase db = null;
        Cursor cur = null;
        ArrayList<String> deviceClasses = new ArrayList<String>();
        db = DatabaseManager.getInstance().openDatabase();
        try {
            cur = db.query("DeviceClasses", new String[]{"DeviceClassPrefix",
                            "DeviceClassName"
                    }, "ShowInPlatform=?",
                    new String[]{String.valueOf(1)}, null, null, "Sequence");
            if (null != cur && cur.moveToFirst()) {
                while (!cur.isAfterLast()) {
                    String deviceClass = cur.getString(cur.getColumnIndex("DeviceClassPrefix"));
                    deviceClasses.add(deviceClass);
                    cur.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getDeviceClasses()", e);
            log.error("getDeviceClasses() - ", e);
        } finally {
            if (cur != null && cur.isClosed() == false) {
                cur.close();
            }
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return deviceClasses;
    }

    /**
     * Create a JSON string from a Cursor
     * @param con context used for value lookups
     * @param cur the Cursor to be convert into JSON
     * @return Return a JSON String, or null if the cursor is empty
     */
    public static String getJSONString(Context con, Cursor cur) {
        // Uses the same column mapping as getJSONStringForProfilePic, except that ImageBlob is not
        // skipped and line breaks in values are kept.
        if (cur != null && cur.getCount() >= 1) {
            cur.moveToFirst();
            String no = "{";
            while (!cur.isAfterLast()) {
                int total_colm = cur.getColumnCount();
                for (int i = 0; i < total_colm; i++) {
                    String temp = cur.getColumnName(i);
                    if (temp != null) {
                        String value = cur.getString(i);
                        if (value != null) {
                            if (isNumeric(value)) {
                                if (temp.equals("DeviceClassDurationSettingId")) {
                                    no = no + "\\\"" + temp + "\\\":" + value + ",";
                                    no = no + "\\\"DeviceDuration\\\":\\\"" + getDeviceDurationBP(Integer.parseInt(value), con) + "\\\",";
                                } else if (temp.equals("SugarLevel_mgdl")) {
                                    no = no + "\\\"SugarLevelMgDL\\\":" + value + ",";
                                    no = no + ("\\\"IsInvalidData\\\":" + isInvalidValue(Integer.parseInt(value)) + ",");
                                } else if (temp.equals("SugarLevel_mmol")) {
                                    no = no + "\\\"SugarLevelMMOLL\\\":" + value + ",";
                                } else if (temp.equals("IsTrusted")) {
                                    no = no + "\\\"isTrusted\\\":" + (value + ",");
                                } else if (temp.equals("ScaleFirmwareVersion")) {
                                    no = no + "\\\"scaleVersion\\\":" + value + ",";
                                } else if (temp.equals("BTFirmwareVersion")) {
                                    no = no + "\\\"firmwareVersion\\\":" + value + ",";
                                } else if (temp.equals("BetteryLevel")) {
                                    no = no + "\\\"batteryLevel\\\":" + value + ",";
                                } else if (temp.equals("NoOfCreatedUsers")) {
                                    no = no + "\\\"NoOfUsers\\\":" + value + ",";
                                } else if (temp.equals("BetteryLevel")) {
                                    no = no + "\\\"batteryLevel\\\":" + value + ",";
                                } else if (temp.equals("DailyCalConsumption")) {
                                  no = no + "\\\"DailyKKcal\\\":" + value + ",";
                                 } else {
                                    no = no + "\\\"" + temp + "\\\":" + value + ",";
                                }
                            } else {
                                if (temp.equals("MeasurementTime") ) {
                                    no = no + "\\\"" + temp + "\\\":null,";
                                    no = no + "\\\"MeasurementTimeWithDate\\\":\\\"" + getMeasurementTimeWithDate(value) + "\\\",";
                                } else if (temp.equals("DeviceName")) {
                                    no = no + "\\\"deviceName\\\":\\\"" + value + "\\\",";
                                } else if (temp.equals("DailyCalConsumption")) {
                                    no = no + "\\\"DailyKKcal\\\":" + value + ",";
                                } else {
                                    no = no + "\\\"" + temp + "\\\":\\\"" + value + "\\\",";
                                }
                            }

                        } else {
                            if (temp.equals("DailyCalConsumption")) {
                                no = no + "\\\"DailyKKcal\\\":" + value + ",";
                            } else {
                                no = no + "\\\"" + temp + "\\\":null,";
                            }

                        }

                    }
                }
                cur.moveToNext();
            }
            if (no.endsWith(",")) {
                no = no.substring(0, no.length() - 1);
            }
            no = no + "}";
            return no;
        } else {
            return null;
        }
    }

    /**
     * Create a JSON string from a Cursor
     * @param con context used for value lookups
     * @param cur the Cursor to be convert into JSON
     * @param format the format @Number@ \" or @String@ //"@String@UserProfileId" " or @DATE@Format
     * @return Return a JSON String, or null if the cursor is empty
     */
    public static String getJSONString(Context con, Cursor cur, String... format) {
        if (cur != null && cur.getCount() >= 1) {
            cur.moveToFirst();
            String no = "{";
            while (!cur.isAfterLast()) {
                int total_colm = cur.getColumnCount();
                // The label lets a matched format entry skip the default mapping and go straight
                // to the next column.
                COLUMN:
                for (int i = 0; i < total_colm; i++) {
                    String temp = cur.getColumnName(i);

                    if (temp != null) {
                        String value = cur.getString(i);
                        if (value != null) {
                            // Entries are matched with contains, so a short column name also
                            // matches an entry that names a longer column. For example, "Id"
                            // matches "@Number@UserId". With no format arguments, every column
                            // falls through to the default mapping.
                            for (String f1 : format) {
                                boolean isDone = false;
                                if (f1.contains(temp) && f1.contains(TYPE_NUMBER)) {
                                    no = no + "\\\"" + temp + "\\\":" + value + ",";
                                    isDone = true;
                                } else if (f1.contains(temp) && f1.contains(TYPE_STRING)) {
                                    no = no + "\\\"" + temp + "\\\":\\\"" + value + "\\\",";
                                    isDone = true;
                                } else if (f1.contains(temp) && f1.contains(TYPE_DATE)) {
                                    isDone = true;
                                    // The pattern is the text after the marker:
                                    // "CreatedDate@DATE@yyyy-MM-dd" splits into "CreatedDate" and
                                    // "yyyy-MM-dd".
                                    String[] formatParts = f1.split(TYPE_DATE);
                                    try {
                                        // DOB is not formatted from the row; the shared
                                        // Constants.DOB text is written in its place.
                                        if (temp.equals("DOB")) {
                                            value = com.obbetia.connect.healthmanager.core.util.Constants.DOB;
                                            Log.d("Alex", value);
                                        } else {
                                            // The stored value is read as milliseconds since the
                                            // epoch. Going through Double also accepts a decimal
                                            // or exponent form.
                                            Date d = new Date(Double.valueOf(value).longValue());
                                            value = Constants.FORMATTER_HELPER.setAndGetDynamicSDF(formatParts[1]).format(d);
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "getJSONString()", e);
                                    } finally {
                                        no = no + "\\\"" + temp + "\\\":\\\"" + value + "\\\",";
                                    }
                                }
                                if (isDone) {
                                    continue COLUMN;
                                }
                            }
                            // No format entry matched this column

                            if (isNumeric(value)) {
                                // This fallback renames only the duration and sugar columns. Other
                                // columns, such as IsTrusted, keep their own names here.
                                if (temp.equals("DeviceClassDurationSettingId")) {
                                    no = no + "\\\"" + temp + "\\\":" + value + ",";
                                    no = no + "\\\"DeviceDuration\\\":\\\"" + getDeviceDurationBP(Integer.parseInt(value), con) + "\\\",";
                                } else if (temp.equals("SugarLevel_mgdl")) {
                                    no = no + "\\\"SugarLevelMgDL\\\":" + value + ",";
                                    no = no + ("\\\"IsInvalidData\\\":" + isInvalidValue(Integer.parseInt(value)) + ",");
                                } else if (temp.equals("SugarLevel_mmol")) {
                                    no = no + "\\\"SugarLevelMMOLL\\\":" + value + ",";
                                } else
                                    no = no + "\\\"" + temp + "\\\":" + value + ",";
                            } else {
                                if (temp.equals("MeasurementTime")) {
                                    no = no + "\\\"" + temp + "\\\":null,";
                                    no = no + "\\\"MeasurementTimeWithDate\\\":\\\"" + getMeasurementTimeWithDate(value) + "\\\",";
                                } else {
                                    no = no + "\\\"" + temp + "\\\":\\\"" + value + "\\\",";
                                }
                            }

                        } else {
                            // Null columns are written as null before the format entries are
                            // checked, so a format entry never applies to them.
                            no = no + "\\\"" + temp + "\\\":null,";
                        }

                    }
                }
                cur.moveToNext();
            }
            if (no.endsWith(",")) {
                no = no.substring(0, no.length() - 1);
            }
            no = no + "}";
            return no;
        } else {
            return null;
        }
    }

    /**
     * Whether the String is numeric or not
     * @param str String to check
     * @return true if the given String is a number otherwise false
     */
    private static boolean isNumeric(String str) {
        // Accepts an optional sign, digits, at most one dot and at least one digit after it. So
        // ".5" and "-3" match, while "4.", "1e3" and "" do not.
        return str.matches("[-+]?\\d*\\.?\\d+");
    }

    /**
     * Get the Device Duration for Blood Pressure Device
     * @param ID device class duration setting id
     * @param con Current activity context
     * @return Return Device Duration value.
     */
    private static String getDeviceDurationBP(int ID, Context con) {
        String name = "";

        // Id 0 is answered without a query. Other ids are looked up for the current user, and the
        // result is an empty string when no row matches.
        if (ID == 0) {
            name = "RESTOFTHEDAY";
        } else {
            String[] columns = {"Duration"};
            Cursor cursor = DatabaseManager.getInstance().openDatabase().query("DeviceClassDurationSettings",
                    columns, "UserId=? and DeviceClassDurationSettingId=?",
                    new String[]{com.obbetia.connect.healthmanager.core.util.Constants.USER_ID + "", ID + ""}, null, null, null, null);

            if (cursor.getCount() > 0 && cursor != null) {
                cursor.moveToFirst();
                name = cursor.getString(cursor.getColumnIndex("Duration"));
            }
            // Paired with the openDatabase in the query above. The cursor is closed first.
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        return name;
    }

    /**
     * Get Date Time in string for BPM device.
     * @param time The Date time as stored in the DB.
     * @return Return the Date time in JSON format, or an empty string if it cannot be parsed.
     */
    private static String getMeasurementTimeWithDate(String time) {
        String dateTimeJSON = "";
        try {
            // Parses with the dash date-time format and re-formats with the T-separated dash
            // format used in the JSON.
            Date d1 = Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(time);
            dateTimeJSON = Constants.FORMATTER_HELPER.getDfymdthmssDash().format(d1);
        } catch (ParseException e) {
            Log.e(TAG, "getMeasurementTimeWithDate()", e);
            dateTimeJSON = "";
        }
        return dateTimeJSON;
    }

    /**
     * Check AppConfig Language supported or not
     * @param Language language key
     * @return true if the key exists in the app config
     */
    public boolean isAppConfigLanguageSupported(String Language) {
        Log.d(TAG, "Language => " + Language );
        // Key is compared exactly and is case-sensitive, unlike the lower-case comparison in
        // checkDeviceLocaleSupported.
        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery("Select * from AppConfig where Key=?",
                new String[]{String.valueOf(Language)});

        // Both branches close the cursor and the database before returning.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
            return true;
        } else {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }
            DatabaseManager.getInstance().closeDatabase();
            return false;
        }
    }

    /**
     * Inserts a new profile picture record with a generated source
     * @param pdata profile picture to insert
     * @return row id of the inserted record, 0 on failure
     */
    public int insertUserProfilePictureForHC(UserProfilePicture pdata) {
        int lastRowId = 0;
        try {
            SQLiteDatabase _db = DatabaseManager.getInstance().openDatabase();
            // The new Source is built from the app type and version, the device id, "UPP" and a
            // record number derived from the current highest UserProfilePictureId.
            // insertUserprofilepicture and deleteProfileimagebyUser later cut Source from that
            // "UPP" onward.
            String Source = com.obbetia.connect.healthmanager.core.util.Constants.APP_TYPE_AND_VERSION + com.obbetia.connect.healthmanager.core.util.Constants.APP_DEVICE_ID+"UPP"+Utilities.getRecordNumber(getUserProfilePicMaxCount());
            Date date = new Date();
            String currentDateTime = Constants.FORMATTER_HELPER.getDfymdhmsDash().format(date);
            String GlobalTime = Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().format(date);

            pdata.setCreatedDate(currentDateTime);
            pdata.setGlobalTime(GlobalTime);
            pdata.setSource(Source);
            // The same timestamps and source are also copied into the shared
            // currentUserProfilePicture, so it matches the stored row.
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserProfilePicture.setCreatedDate(currentDateTime);
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserProfilePicture.setGlobalTime(GlobalTime);
            com.obbetia.connect.healthmanager.core.util.Constants.currentUserProfilePicture.setSource(Source);
            ContentValues cv = new ContentValues();
            cv.put("UserId", pdata.getUserId());
            cv.put("ImageBlob",  pdata.getImageBlob());
            cv.put("ImageData",  pdata.getImageData());
            cv.put("IsDeleted",  pdata.isDeleted());
            cv.put("DeletedDate",  pdata.getDeletedDate());
            cv.put("CreatedDate",  pdata.getCreatedDate());
            cv.put("UpdatedDate",  pdata.getUpdatedDate());
            cv.put("GlobalTime",  pdata.getGlobalTime());
            cv.put("Source",  pdata.getSource());
            cv.put("UpdatedSource",  pdata.getUpdatedSource());
            // insert returns -1 on failure, and that -1 is returned as is; only an exception gives
            // 0.
            lastRowId = (int) _db.insert("UserProfilePicture", null, cv);
        } catch (Exception e) {
            log.error(TAG + ":insertUserProfilePictureForHC" , e);
            lastRowId = 0;
        }
        return lastRowId;
    }


    /**
     * Returns the highest UserProfilePictureId, which feeds the record number in new sources, or 0
     * when the query throws.
     */
    public int getUserProfilePicMaxCount(){
        int mmax=0;
        try {
            Cursor cur = DatabaseManager.getInstance().openDatabase().rawQuery("select max(UserProfilePictureId) from UserProfilePicture", null);
            if (cur != null) {
                cur.moveToFirst();
                mmax = cur.getInt(0);
            }
            if(cur != null && !cur.isClosed()) {
                cur.close();
            }
        } catch (Exception e) {
            log.error(TAG + ":getUserProfilePicMaxCount" , e);
        }
        return mmax;
    }

    /**
     * Fills a new object from the first row of the user, deleted or not. When there is no such
     * row, an empty object is returned instead of null.
     */
    public UserProfilePicture geUserProfilePictureDataForUser(int UserId) {
        UserProfilePicture userprofilepicture = new UserProfilePicture();
        String selectQuery = "SELECT * FROM UserProfilePicture where UserId ="+UserId;
        try {
            Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(selectQuery, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                userprofilepicture.setUserProfilePictureId(cursor.getInt(cursor.getColumnIndex("UserProfilePictureId")));
                userprofilepicture.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                userprofilepicture.setImageBlob(cursor.getBlob(cursor.getColumnIndex("ImageBlob")));
                userprofilepicture.setImageData(cursor.getString(cursor.getColumnIndex("ImageData")));
                // Any IsDeleted value above 0 is read as deleted.
                userprofilepicture.setDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted"))>0);
                userprofilepicture.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
                userprofilepicture.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
                userprofilepicture.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
                userprofilepicture.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                userprofilepicture.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                userprofilepicture.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
            }
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            log.error(TAG + ":geUserProfilePictureForUser" , e);
        }
        return userprofilepicture;
    }

    /**
     * Soft delete: every row of the user gets IsDeleted 1, a new UpdatedDate, GlobalTime and
     * UpdatedSource, and the rows stay in the table. Returns the number of changed rows, or 0 when
     * an exception occurs.
     */
    public int deleteProfileimagebyUser(UserProfilePicture pdata) {
        int lastRowId = 0;
        try {
            // UpdatedSource keeps the "UPP" tail of the object's Source. A null Source, or one
            // without "UPP", throws here, and the method then returns 0.
            String Source = com.obbetia.connect.healthmanager.core.util.Constants.APP_TYPE_AND_VERSION + com.obbetia.connect.healthmanager.core.util.Constants.APP_DEVICE_ID+pdata.getSource().substring(pdata.getSource().indexOf("UPP"),pdata.getSource().length());
            Date date = new Date();
            String currentDateTime = Constants.FORMATTER_HELPER.getDfymdhmsDash().format(date);
            String GlobalTime = Constants.FORMATTER_HELPER.getDfymdthmssDashWithTZ().format(date);

            pdata.setUpdatedDate(currentDateTime);
            pdata.setGlobalTime(GlobalTime);
            ContentValues cv = new ContentValues();
            cv.put("UserId", pdata.getUserId());
            cv.put("ImageData",  pdata.getImageData());
            // CreatedDate and ImageData are rewritten from the passed object, so they must hold
            // the stored values to stay unchanged.
            cv.put("CreatedDate",  pdata.getCreatedDate());
            cv.put("IsDeleted",  1);
            cv.put("UpdatedDate",  pdata.getUpdatedDate());
            cv.put("GlobalTime",  pdata.getGlobalTime());
            cv.put("UpdatedSource",  Source);
            String Where="UserId="+pdata.getUserId();
            lastRowId = DatabaseManager.getInstance().openDatabase().update("UserProfilePicture", cv, Where , null);
        } catch (Exception e) {
            log.error(TAG + ":insertUserProfilePicture" , e);
            lastRowId = 0;
        }
        return lastRowId;
    }

    private static int isInvalidValue(int value) {
        // Both bounds are valid, so 20 and 630 give 0 while 19 and 631 give 1.
        if (value < 20 || value > 630) {
            return 1;
        }
        return 0;
    }
}
