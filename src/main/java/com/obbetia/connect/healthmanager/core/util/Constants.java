/*
 * Gathers the app's shared state in public static fields that any class reads and writes directly,
 * with no locking or change notification; values live only as long as the process and start from
 * the defaults below after a restart. The boolean flags have no logic here, so their effect lies
 * entirely in the code that sets and reads them. Alongside the state sit helpers: the ordered list
 * of user tables for a guest-to-cloud upload, date formatting and parsing in the app's locale, URL
 * parts for sync requests, and one upgrade flag persisted in SharedPreferences.
 */
package com.obbetia.connect.healthmanager.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.LookUpUpgrade;
import com.obbetia.connect.healthmanager.core.json.UserProfilePicture;
import com.obbetia.connect.healthmanager.core.json.WeightSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Process-wide state of the app: the signed-in user's profile and settings, the devices in use,
 * refresh flags the screens hand to each other, and a few fixed values. The locale and display
 * formats (FORMATTER_HELPER, SHC_LOCALE, DATE_FORMAT, TIME_FORMAT) are inherited from
 * helperclasses.Constants, so both names reach the same fields.
 */
public class Constants extends com.obbetia.connect.healthmanager.helperclasses.Constants {

    // region fixed values
    /** Passphrase whose MD5 digest is the 3DES key for passwords sent to the server (our own value; the server uses the same). */
    public static final String MD5_HASH_KEY = "HealthCoach-Password-Key";
    /** 12 to 80 characters, as the password screens check; the letter-and-digit rule is a plain choice, the original is not known. */
    public static final String PASSWORD_PATTERN_HC = "^(?=.*[A-Za-z])(?=.*[0-9]).{12,80}$";
    /** Locale for stored (machine-read) date strings. */
    public static final String SYS_LOCALE = "en";
    public static final String SBF72 = "SBF72";
    public static final String SBF73 = "SBF73";
    /** Minimum message length of the contact form ("12/50" counter). */
    public static final int CONTACT_CHAR_MIN_LIMIT = 50;
    /**
     * Name of the SharedPreferences file and the key inside it for the detailed-log switch; both
     * are needed to reach the same stored value.
     */
    public static final String Pref_Name_DetailedLog = "DetailedLog";
    public static final String Pref_key_isDetailLogOnOff = "isDetailLogOnOff";
    /** Date the download-only tables are fetched from after the upgrade to version 19; not known, so everything is fetched (the first-sync date). */
    public static final String APP_UPGRADE_DATE_FOR_V19 = "1990-01-01T00:00:00.000";
    /**
     * As static final ints with constant values they are copied into callers at compile time, so
     * changing 10000 or 1000 needs the callers rebuilt too.
     */
    public static final int STEP_DEFAULT_VALUE = 10000;
    public static final int CALORIES_DEFAULT_VALUE = 1000;
    // Categories of the common number picker dialog.
    public static final String NUMBER_PICKER_FOR_TIME = "Time";
    public static final String NUMBER_PICKER_FOR_MINUTE = "Minute";
    public static final String NUMBER_PICKER_FOR_WEIGHT = "Weight";
    public static final String NUMBER_PICKER_FOR_WEIGHT_BONES = "WeightBones";
    public static final String NUMBER_PICKER_FOR_WEIGHT_BODY_FAT = "WeightBodyFat";
    public static final String NUMBER_PICKER_FOR_WEIGHT_WATER_PCT = "WeightWaterPct";
    public static final String NUMBER_PICKER_FOR_WEIGHT_MUSCLE = "WeightMuscle";
    public static final String NUMBER_PICKER_FOR_ACTIVITY = "Activity";
    public static final String NUMBER_PICKER_FOR_ACTIVITY_SETTING_WEIGHT = "ActivitySettingWeight";
    public static final String NUMBER_PICKER_FOR_BLOODPRESSURE_SYS = "BloodPressureSys";
    public static final String NUMBER_PICKER_FOR_BLOODPRESSURE_DIA = "BloodPressureDia";
    public static final String NUMBER_PICKER_FOR_BLOODPRESSURE_PULSE = "BloodPressurePulse";
    // endregion

    // region app and session
    public static String APP_TYPE_AND_VERSION = "";
    public static String APP_TYPE_AND_ORIGINAL_VERSION = "";
    public static int APP_VERSION_Nr = 0;
    public static String syncVersion = "";
    /**
     * APP_DEVICE_ID starts as null while UDID starts empty, so a check for an unset value differs
     * between the two.
     */
    public static String APP_DEVICE_ID = null;
    public static String UDID = "";
    public static String SystemLanguage = "";
    public static String LANGUAGE = "";
    /**
     * Unit system as text, Imperial at start; isMetricUnit below is a separate flag and this class
     * does not keep the two in agreement.
     */
    public static String METRIC_FORMAT = "Imperial";
    /**
     * Starts at 1, the value of Calendar.SUNDAY.
     */
    public static int FIRST_DAY_OF_WEEK = 1;
    public static float multiplicationFactor = 1.0f;
    public static int heightFactor = 0;
    public static Context activityContext = null;
    /**
     * One Calendar created at class load and shared by every caller, so a change made through it
     * is seen by all, unlike getCalendar, which returns a new one each call.
     */
    public static Calendar calendar = Calendar.getInstance();
    /**
     * The shared list starts empty; the field is not final, so it can also be replaced whole.
     */
    public static ArrayList<LookUpUpgrade> LOOKUP_JSON_ARRAY = new ArrayList<>();
    public static int SYNC_HISTORY_ID = 0;
    public static int SYNC_HISTORY_DETAIL_ID = 0;
    public static int lastSyncQueueID = 0;
    /**
     * GLOBAL_TIME is separate from GlobalTime in the user settings region; the two names differ
     * only in case and style.
     */
    public static String GLOBAL_TIME = "";
    public static double UPDATE_DATE = 0;
    // endregion

    // region user
    public static int USER_ID = 0;
    public static String EMAIL_ID = "";
    /**
     * PASSWORD and encryptedPassword are separate fields; nothing in this class derives one from
     * the other.
     */
    public static String PASSWORD = "";
    public static String encryptedPassword = "";
    public static String FIRST_NAME = "";
    public static String LAST_NAME = "";
    public static String DOB = "";
    public static int Gender = 0;
    public static int BiologicalGender = 0;
    /**
     * Height is kept both in centimetres and in feet plus inches; this class does not convert
     * between them, so whoever sets one must set the others.
     */
    public static int HeightCM = 0;
    public static int HeightFeet = 0;
    public static int HeightInch = 0;
    public static String FINAL_IDENTIFIER = "";
    public static String KEY_IDENTIFIER = "";
    /**
     * Guest and cloud states are two independent flags; this class does not keep them exclusive.
     */
    public static boolean IS_GUEST = false;
    public static boolean IS_CLOUD = false;
    public static boolean IS_UPDATE_SITE_USER = false;
    /**
     * Created at class load, so this field is non-null from the start, unlike the device
     * configuration and user fields below.
     */
    public static UserProfilePicture currentUserProfilePicture = new UserProfilePicture();
    // endregion

    // region settings of the user
    public static ActivitySensorSettings currentUserActivitySensorSettings = new ActivitySensorSettings();
    /**
     * Starts as a WeightSettings with all defaults; TargetWeightKG and TargetWeightLB below are
     * separate values, not linked to its fields.
     */
    public static WeightSettings currentUserWeightSettings = new WeightSettings();
    public static float TargetWeightKG = 0;
    public static float TargetWeightLB = 0;
    /**
     * Unit text, mg_dL at start; the glucose targets below exist once per unit, mg/dl and mmol,
     * and are not converted into each other here.
     */
    public static String DisplayUnit = "mg_dL";
    public static float TargetStartValue_mgdl = 0;
    public static float TargetEndValue_mgdl = 0;
    public static float TargetStartValue_mmol = 0;
    public static float TargetEndValue_mmol = 0;
    public static int DEVICE_CLASS_ID = 0;
    public static String DURATION = "";
    public static String START_TIME = "";
    public static String END_TIME = "";
    // ASSettings row of the user, as read at registration.
    public static String MACAddress = "";
    /**
     * Weight and each stride length are kept in metric and imperial fields side by side, so a walk
     * stride needs StrideWalkCm as well as StrideWalkFt plus StrideWalkInch.
     */
    public static float WeightKg = 0;
    public static float WeightPound = 0;
    public static int StrideWalkCm = 0;
    public static int StrideWalkFt = 0;
    public static int StrideWalkInch = 0;
    public static int StrideRunCm = 0;
    public static int StrideRunFt = 0;
    public static int StrideRunInch = 0;
    public static int GoalSteps = 0;
    public static int GoalSleep = 0;
    public static int GoalUnit = 0;
    public static int CalorieGoal = 0;
    public static float CalorieBurnedPerStep = 0;
    public static int BMR = 0;
    public static int AlarmHour = 0;
    public static int AlarmMinute = 0;
    public static boolean AlarmStatus = false;
    public static boolean Over100PctGoal = false;
    /**
     * These four belong to the ASSettings row and are unrelated to fields of the same names on
     * other classes.
     */
    public static boolean IsDeleted = false;
    public static String Source = "";
    public static String GlobalTime = "";
    public static String CreatedDate = "";
    // endregion

    // region devices
    public static int currentDeviceId = 0;
    public static float currentBatteryLevel = 0;
    /**
     * Shared mutable list of Integer values; being static, its entries stay until some code clears
     * it.
     */
    public static ArrayList<Integer> mInsertedMeasurmentList = new ArrayList<>();
    /**
     * One configuration per device model, null until that device is set, so callers must check for
     * null.
     */
    public static DeviceClientRelationship BF800DeviceConfiguration = null;
    public static DeviceClientRelationship SBF72DeviceConfiguration = null;
    public static DeviceClientRelationship SBF73DeviceConfiguration = null;
    public static DeviceClientRelationship SBM37DeviceConfiguration = null;
    public static DeviceClientRelationship SBM67DeviceConfiguration = null;
    public static DeviceClientRelationship SBC53DeviceConfiguration = null;
    public static DeviceClientRelationship BM75DeviceConfiguration = null;
    public static DeviceClientRelationship BM85DeviceConfiguration = null;
    public static DeviceClientRelationship GL50DeviceConfiguration = null;
    /**
     * The current user of each model starts as null; GL50 has a configuration above but no current
     * user field here.
     */
    public static DeviceClientDetails currentBF800User = null;
    public static DeviceClientDetails currentSBF72User = null;
    public static DeviceClientDetails currentSBF73User = null;
    public static DeviceClientDetails currentSBM37User = null;
    public static DeviceClientDetails currentSBM67User = null;
    public static DeviceClientDetails currentSBC53User = null;
    public static DeviceClientDetails currentBm75User = null;
    public static DeviceClientDetails currentBm85User = null;
    // endregion

    // region flags
    public static boolean IS_NEW_TASK = false;
    public static boolean IS_IN_BACKGROUNG = false;
    public static boolean IS_LANGUAGE = false;
    public static boolean IS_MANUAL_SYNC_RUNNING = false;
    public static boolean BACKGROUND_SYNC = false;
    public static boolean isFirstTimeLaunch = true;
    public static boolean isAutomaticSyncStart = false;
    public static boolean isAutomaticSyncWifiSelected = false;
    public static boolean isAutomaticSyncMobileDataSelected = false;
    public static boolean isGuestUserSynchronizationCompleted = false;
    public static boolean isPasswordUpdated = false;
    public static boolean isCodeLockActive = false;
    public static boolean isMetricUnit = false;
    public static boolean isEditModeChanged = false;
    public static boolean isLanguageChanged = false;
    public static boolean isDateFormatChanged = false;
    public static boolean isTimeFormatChanged = false;
    public static boolean isUnitFormatChanged = false;
    public static boolean isDateTimeFormatChange = false;
    public static boolean isBluetoothOpenedRecently = false;
    public static boolean isBluetoothDevicesAdded = false;
    public static boolean isNfcOpenedRecently = false;
    public static boolean isNfcDevicesAdded = false;
    public static boolean isScaleBatteryDialogVisible = false;
    public static boolean isFromUserAllocation = false;
    public static boolean isFromLiveWeightScreen = false;
    public static boolean isGotoBloodPressure = false;
    public static boolean isGotoScale = false;
    public static boolean isGotoActivity = false;
    public static boolean isGotoSleep = false;
    public static boolean isGotoTabActivity = false;
    public static boolean isOverviewScreenUpdate = false;
    public static boolean isActivitySensorTargetUpdate = false;
    public static boolean isActivitySensorSleepTargetUpdate = false;
    public static boolean UPDATE_GEWICHT_GUAGE = false;
    public static boolean UPDATE_BLUTDRUCK_GUAGE = false;
    public static boolean UPDATE_ACTIVITY_GUAGE = false;
    public static boolean UPDATE_SLEEP_GUAGE = false;
    public static boolean UPDATE_GLUCOSE_GUAGE = false;
    public static boolean isGewichtRecordAddedOrUpdated = false;
    public static boolean isBlutDruckRecordAddedOrUpdated = false;
    public static boolean isActivityRecordAddedOrUpdated = false;
    public static boolean isSleepRecordAddedOrUpdated = false;
    public static boolean isGlucoseRecordAddedOrUpdated = false;
    public static boolean isMedicationRecordAddedOrUpdated = false;
    public static boolean isGewichtGraphNeedToUpdate = false;
    public static boolean isBlutDruckGraphNeedToUpdate = false;
    public static boolean isActivityGraphNeedToUpdate = false;
    public static boolean isSleepGraphNeedToUpdate = false;
    public static boolean isSleepTimelineGraphNeedToUpdate = false;
    public static boolean isGlucoseGraphNeedToUpdate = false;
    public static boolean isPulsetGraphNeedToUpdate = false;
    public static boolean isScaleLandscapeGraphNeedToUpdate = false;
    public static boolean isBPLandscapeGraphNeedToUpdate = false;
    public static boolean isActivityLandscapeGraphNeedToUpdate = false;
    public static boolean isSleepLandscapeGraphNeedToUpdate = false;
    public static boolean isGlucoseLandscapeGraphNeedToUpdate = false;
    public static boolean isGewichtDataFragmentUpdate = false;
    public static boolean isBlutDruckDataFragmentUpdate = false;
    public static boolean isActivityDataFragmentUpdate = false;
    public static boolean isSleepDataFragmentUpdate = false;
    public static boolean isGlucoseDataFragmentUpdate = false;
    public static boolean isMedicationDataActivityUpdate = false;
    // endregion

    /** A user table whose rows are queued for upload when a guest moves to the cloud, with its id column. */
    public static class NonMasterTable {
        /**
         * Both values are fixed at construction and there are no setters, so an entry never
         * changes once made.
         */
        private final String tableName;
        private final String fieldName;

        public NonMasterTable(String tableName, String fieldName) {
            this.tableName = tableName;
            this.fieldName = fieldName;
        }

        public String getTableName() {
            return tableName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }

    /**
     * Starts empty; getNonMasterTablesList returns this same list object, not a copy, so a change
     * made through it alters the list for every caller.
     */
    private static final List<NonMasterTable> nonMasterTablesList = new ArrayList<>();

    public static List<NonMasterTable> getNonMasterTablesList() {
        return nonMasterTablesList;
    }

    /** Fills the list with the user's own tables, parents before the rows that refer to them. */
    public static void setNonMasterTablesList() {
        // Clearing first makes repeated calls give the same 18 entries instead of adding a second
        // set.
        nonMasterTablesList.clear();
        // Each pair is a table name then its id column; ASSettings, WeightSettings and
        // GlucoseSettings use UserId as that column, and entries are added in the order written,
        // so a new table must go after the tables it refers to.
        String[][] tables = {
                {"User", "UserId"}, {"DeviceClientDetails", "ID"}, {"DeviceClientRelationship", "ID"},
                {"Settings", "SettingId"}, {"Measurements", "MeasurementID"},
                {"ScaleMeasurements", "ScaleMeasurementID"}, {"ASMeasurements", "ASMeasurementID"},
                {"ASSettings", "UserId"}, {"GlucoseMeasurements", "GlucoseMeasurementID"},
                {"ASMeasurementDetails", "ASMeasurementDetailID"}, {"UserProfilePicture", "UserProfilePictureId"},
                {"LoginActivity", "ID"}, {"SleepMaster", "SleepMasterId"}, {"SleepDetails", "SleepDetailId"},
                {"Medication", "MedicationId"}, {"WeightSettings", "UserId"}, {"GlucoseSettings", "UserId"},
                {"MeasurementMedicationRef", "MeasurementMedicationId"}};
        for (String[] table : tables) {
            nonMasterTablesList.add(new NonMasterTable(table[0], table[1]));
        }
    }

    /** A new calendar at the current time for each call. */
    public static Calendar getCalendar() {
        return Calendar.getInstance();
    }

    /** Formats the date with the pattern in the app locale; utc formats in UTC instead of the device zone. */
    public static String getDateFormatting(Date date, String pattern, boolean utc) {
        // A new formatter is built for each call, so concurrent callers never share
        // SimpleDateFormat state; with pattern yyyy-MM-dd and utc true, the result is the calendar
        // date in UTC.
        return dateFormat(pattern, utc).format(date);
    }

    /** Parses the text with the pattern in the app locale; utc reads it as UTC. */
    public static Date getDateStringToDateFormationParse(String date, String pattern, boolean utc) throws ParseException {
        // Throws ParseException when the start of the text does not match the pattern;
        // DateFormat.parse(String) ignores any text left over after a match.
        return dateFormat(pattern, utc).parse(date);
    }

    private static SimpleDateFormat dateFormat(String pattern, boolean utc) {
        // getCentralLocale is asked on every call, not cached here.
        SimpleDateFormat format = new SimpleDateFormat(pattern, FORMATTER_HELPER.getCentralLocale());
        if (utc) {
            // Without utc the formatter keeps the device's default time zone.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return format;
    }

    /** The sync version as a URL query value. */
    public static String getEncodeSyncVersion() {
        // URL-encodes syncVersion as UTF-8, so a space becomes + and a dot stays a dot.
        return encode(syncVersion);
    }

    /** The path of the server's UTC time, sent as is, so its slashes stay route separators. */
    public static String getEncodedURLTime() {
        return "Synchronization/GetServerUTCTime/";
    }

    private static String encode(String value) {
        try {
            // Every Java runtime supports UTF-8, so the catch only satisfies the checked
            // exception, and it rethrows unchecked rather than returning an unencoded value.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Name of the preferences file and its single key; changing either loses the stored answer,
     * and the flag reads as true again.
     */
    private static final String APP_UPGRADE_PREFERENCES = "AppUpgradeTo19";
    private static final String KEY_APP_UPGRADE_FOR_LOGIN_TO_API = "IsAppUpgradeForLoginToApi";

    /** True until a login to the API after the upgrade has been answered "Valid". */
    public static boolean isAppUpgradeForLoginToApi(Context context) {
        // Without a context the flag reads as false, the opposite of the stored default.
        if (context == null) {
            return false;
        }
        // Reads true while the key has never been written, that is, before any call to
        // updateIsAppUpgradeForLoginToApi.
        return appUpgradePreferences(context).getBoolean(KEY_APP_UPGRADE_FOR_LOGIN_TO_API, true);
    }

    public static void updateIsAppUpgradeForLoginToApi(Context context, boolean isAppUpgrade) {
        // A null context is ignored and nothing is written.
        if (context != null) {
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so an isAppUpgradeForLoginToApi call right after already sees the new value.
            appUpgradePreferences(context).edit().putBoolean(KEY_APP_UPGRADE_FOR_LOGIN_TO_API, isAppUpgrade).apply();
        }
    }

    private static SharedPreferences appUpgradePreferences(Context context) {
        // MODE_PRIVATE makes the file readable only by this app.
        return context.getSharedPreferences(APP_UPGRADE_PREFERENCES, Context.MODE_PRIVATE);
    }
}
