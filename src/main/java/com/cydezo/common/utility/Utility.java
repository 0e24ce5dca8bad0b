/*
 * Collects static helpers for an Android health app. They turn database cursor rows into escaped
 * JSON object text, format numbers, times and locales, convert units, and compute BMR, daily
 * activity totals and reward levels. They also check connectivity and sync rules, record in shared
 * Constants whether certain devices are linked, and set up toolbar, drawer and snackbar UI. Many
 * methods read process-wide user state in Constants (user id, date of birth, gender, height,
 * language, activity sensor settings), so that state must be filled before they run. Database
 * helpers pair each DatabaseManager.openDatabase call with closeDatabase, and a lazily built Otto
 * bus is the shared channel for event subscribers.
 */
package com.cydezo.common.utility;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.Enumeration.SmileReward;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.android.material.snackbar.Snackbar;
import com.dalnenor.bleapi.R;
import com.cydezo.common.utility.extendedControls.BottomsheetAddMeasurementOrDevice;
import com.cydezo.common.utility.extendedControls.ToolbarManagement;
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.joda.time.DateTime;
import org.joda.time.Years;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.obbetia.connect.healthmanager.core.util.Constants.DOB;
import static com.obbetia.connect.healthmanager.core.util.Constants.Gender;
import static com.obbetia.connect.healthmanager.core.util.Constants.HeightCM;
import static com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE;
import static com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT;
import static com.obbetia.connect.healthmanager.core.util.Constants.USER_ID;
import static com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting;
import static com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER;

/**
 * Holds only static members and no per-instance state, so callers never need to construct it.
 */
public class Utility {

    /**
     * Tag for android.util.Log calls; several methods also log through the slf4j logger below, so
     * one error can appear in both outputs.
     */
    private static final String TAG = "Utility";
    private static final Logger log = LoggerFactory.getLogger(Utility.class);

    // region OTTO Bus
    private static Bus eventBus = null;

    // region OTTO It's used to share data between two different page.
    public static Bus getEventBusInstance() {
        // The bus is created on first use; ThreadEnforcer.ANY lets events be posted and
        // subscribers registered from any thread, not only the main one.
        if (eventBus == null)
            eventBus = new Bus(ThreadEnforcer.ANY);

        return eventBus;
    }

    // It's used to register data on event class.
    public static void registerForEvents(Object classObject) {
        // Goes through getEventBusInstance so the bus exists before the first subscriber is added;
        // each registered object should later be passed to unRegisterForEvents.
        getEventBusInstance().register(classObject);
    }

    // It's used to unregister data on event class.
    public static void unRegisterForEvents(Object classObject) {
        // Must receive the same object instance that was given to registerForEvents, since Otto
        // tracks subscribers by instance.
        getEventBusInstance().unregister(classObject);
    }
    // endregion

    /**
     * This method returns an escaped JSON string built from the cursor rows
     *
     * @param cursor (object of {@link Cursor} class)
     * @return JSON string
     */
    public static String getJSONString(Context context, Cursor cursor) {
        // Returns null when the cursor is null or has no rows, so callers must handle a missing
        // result. Every row's columns are appended into one single object, and each quote is
        // written as backslash-quote, so the text is ready to embed inside another quoted string.
        if (cursor != null && cursor.getCount() >= 1) {

            // Reading always starts from the first row, whatever position the cursor had when it
            // was passed in.
            cursor.moveToFirst();
            String fieldDataString = "{";
            while (!cursor.isAfterLast()) {
                int columnCount = cursor.getColumnCount();
                for (int idx = 0; idx < columnCount; idx++) {
                    String fieldName = cursor.getColumnName(idx);
                    if (fieldName != null) {
                        String fieldData = cursor.getString(idx);
                        if (fieldData != null) {
                            // Values matching isNumeric are written bare as JSON numbers, and some
                            // column names are renamed on the way. For example, a SugarLevel_mgdl
                            // of 95 becomes SugarLevelMgDL 95 plus IsInvalidData 0.
                            if (isNumeric(fieldData)) {
                                if (fieldName.equals("DeviceClassDurationSettingId")) {
                                    // Besides the raw id, a DeviceDuration string is added by
                                    // looking the id up in the database; id 0 yields RESTOFTHEDAY
                                    // without a query.
                                    fieldDataString = fieldDataString + "\\\""
                                            + fieldName + "\\\":" + fieldData + ",";
                                    fieldDataString = fieldDataString + "\\\"DeviceDuration\\\":\\\"" + getDeviceDurationBP(Integer.parseInt(fieldData), context)
                                            + "\\\",";
                                } else if (fieldName
                                        .equals("SugarLevel_mgdl")) {
                                    // The mg/dL value stays a number, and the extra IsInvalidData
                                    // field is 1 when the value lies outside 20 to 630.
                                    fieldDataString = fieldDataString + "\\\"SugarLevelMgDL\\\":" + fieldData + ",";
                                    fieldDataString = fieldDataString + "\\\"IsInvalidData\\\":" + isInvalidValue(Integer.parseInt(fieldData)) + ",";
                                } else if (fieldName
                                        .equals("SugarLevel_mmol")) {
                                    fieldDataString = fieldDataString + "\\\"SugarLevelMMOLL\\\":" + fieldData + ",";
                                } else if (fieldName
                                        .equals("IsTrusted")) {
                                    fieldDataString = fieldDataString + "\\\"isTrusted\\\":" + fieldData + ",";
                                } else if (fieldName
                                        .equals("ScaleFirmwareVersion")) {
                                    fieldDataString = fieldDataString + "\\\"scaleVersion\\\":" + fieldData + ",";
                                } else if (fieldName
                                        .equals("BTFirmwareVersion")) {
                                    fieldDataString = fieldDataString + "\\\"firmwareVersion\\\":" + fieldData + ",";
                                } else if (fieldName
                                        .equals("BetteryLevel")) {
                                    fieldDataString = fieldDataString + "\\\"batteryLevel\\\":" + fieldData + ",";
                                } else if (fieldName
                                        .equals("NoOfCreatedUsers")) {
                                    fieldDataString = fieldDataString + "\\\"NoOfUsers\\\":" + fieldData + ",";
                                } else if (fieldName
                                        .equals("BetteryLevel")) {
                                    fieldDataString = fieldDataString + "\\\"batteryLevel\\\":" + fieldData + ",";
                                }else if (fieldName
                                        .equals("DailyCalConsumption")) {
                                    fieldDataString = fieldDataString + "\\\"DailyKKcal\\\":" + fieldData + ",";
                                } else {
                                    // Any other numeric column keeps its own name; for example,
                                    // column Weight with text 72.5 is written as the escaped key
                                    // Weight followed by :72.5 and a comma.
                                    fieldDataString = fieldDataString + "\\\"" + fieldName + "\\\":" + fieldData + ",";
                                }
                            } else {
                                // Non-numeric text is quoted, except MeasurementTime, which is
                                // written as null and added again as a reformatted
                                // MeasurementTimeWithDate string. An empty string counts as
                                // non-numeric because the pattern needs at least one digit.
                                if (fieldName.equals("MeasurementTime")) {
                                    fieldDataString = fieldDataString + "\\\"" + fieldName + "\\\":null,";
                                    fieldDataString = fieldDataString + "\\\"MeasurementTimeWithDate\\\":\\\"" + getMeasurementTimeWithDate(fieldData)
                                            + "\\\",";
                                } else if (fieldName.equals("DeviceName")) {
                                    fieldDataString = fieldDataString + "\\\"deviceName\\\":\\\"" + fieldData
                                            + "\\\",";
                                } else if (fieldName.equals("DailyCalConsumption")) {
                                    // DailyCalConsumption text that fails the numeric pattern is
                                    // still written unquoted, under the key DailyKKcal.
                                    fieldDataString = fieldDataString + "\\\"DailyKKcal\\\":" + fieldData + ",";
                                } else {
                                    fieldDataString = fieldDataString + "\\\"" + fieldName + "\\\":\\\"" + fieldData
                                            + "\\\",";
                                }
                            }
                        } else {
                            // This is a SQL NULL column. Concatenating a null reference prints
                            // null, so both DailyKKcal and every other column end up as JSON null.
                            if (fieldName.equals("DailyCalConsumption")) {
                                fieldDataString = fieldDataString + "\\\"DailyKKcal\\\":" + fieldData + ",";
                            } else {
                                fieldDataString = fieldDataString + "\\\"" + fieldName + "\\\":null,";
                            }
                        }
                    }
                }
                // Advancing here ends the isAfterLast loop; rows after the first add more keys to
                // the same object rather than starting a new one.
                cursor.moveToNext();
            }

            // Every field ends in a comma, so the last one is trimmed. A cursor whose columns all
            // have null names leaves the text as an empty object, {}.
            if (fieldDataString.endsWith(",")) {
                fieldDataString = fieldDataString.substring(0,
                        fieldDataString.length() - 1);
            }

            fieldDataString = fieldDataString + "}";

            return fieldDataString;
        }
        return null;
    }

    /**
     * This method returns an escaped JSON string built from the cursor rows
     *
     * @param cursor (object of {@link Cursor} class)
     * @param list   (String
     *               value,format,isTrusted)-@Number@,@String@,@DATE@
     * @return JSON string
     */
    public static String getJSONString(Context context, Cursor cursor, String... list) {
        // Produces the same output as the two-argument overload, but entries in list can force a
        // column's type first. Each entry is a string holding a column name plus one of the
        // TYPE_NUMBER, TYPE_STRING or TYPE_DATE markers; a date entry also carries its pattern
        // after the marker.
        if (cursor != null && cursor.getCount() >= 1) {

            cursor.moveToFirst();
            String fieldDataString = "{";
            while (!cursor.isAfterLast()) {
                int columnCount = cursor.getColumnCount();
                for (int idx = 0; idx < columnCount; idx++) {
                    String fieldName = cursor.getColumnName(idx);
                    if (fieldName != null) {
                        String fieldData = cursor.getString(idx);
                        if (fieldData != null) {
                            // Stays true when no list entry claims this column, which sends the
                            // value on to the default numeric or string rules below.
                            boolean isElseRequired = true;
                            /* To check if the field has an explicit type in the list */
                            for (String key : list) {
                                // Matching uses contains for both the column name and the marker,
                                // and the first matching entry wins, so an entry such as
                                // Weight@Number@ claims every column whose name appears inside
                                // that entry text.
                                if (key.contains(fieldName) && key.contains(TYPE_NUMBER)) {
                                    fieldDataString = fieldDataString + "\\\"" + fieldName + "\\\":" + fieldData + ",";
                                    isElseRequired = false;
                                    break;
                                } else if (key.contains(fieldName) && key.contains(TYPE_STRING)) {
                                    fieldDataString = fieldDataString + "\\\"" + fieldName + "\\\":\\\"" + fieldData + "\\\",";
                                    isElseRequired = false;
                                    break;
                                } else if (key.contains(fieldName) && key.contains(TYPE_DATE)) {
                                    // For an entry like MeasurementDate@DATE@yyyy-MM-dd, the split
                                    // yields the name and the pattern, and formatValue[1] is the
                                    // pattern handed to FORMATTER_HELPER.
                                    String formatValue[] = key.split(TYPE_DATE);
                                    try {
                                        if (fieldName.equals("DOB")) {
                                            //The DOB value already a format which is send it directly
                                            fieldData = com.obbetia.connect.healthmanager.core.util.Constants.DOB;
                                        } else {
                                            // The stored text is read as milliseconds since the
                                            // epoch. Parsing through Double accepts exponent text
                                            // such as 1.6E12 as well as plain digits.
                                            Date date = new Date(Double.valueOf(fieldData).longValue());
                                            fieldData = FORMATTER_HELPER.setAndGetDynamicSDF(formatValue[1]).format(date);
                                        }
                                    } catch (Exception e) {
                                        // Any formatting failure is only logged; the field is
                                        // still written by the finally block below.
                                        Log.e(TAG, "getJSONString()", e);
                                        log.error("getJSONString() - ", e);
                                    } finally {
                                        // Runs whether or not formatting succeeded, so the date
                                        // field is always emitted, quoted, as either the formatted
                                        // text or, after an error, the unchanged stored text.
                                        fieldDataString = fieldDataString + "\\\"" + fieldName + "\\\":\\\"" + fieldData + "\\\",";
                                    }
                                    isElseRequired = false;
                                    break;
                                }
                            }

                            // Default rules for unclaimed columns; they match the two-argument
                            // overload except that fewer column names are renamed here.
                            if (isElseRequired) {
                                /* To check if we need to convert field value to double format */
                                if (isNumeric(fieldData)) {
                                    if (fieldName.equals("DeviceClassDurationSettingId")) {
                                        fieldDataString = fieldDataString + "\\\""
                                                + fieldName + "\\\":" + fieldData
                                                + ",";
                                        fieldDataString = fieldDataString
                                                + "\\\"DeviceDuration\\\":\\\""
                                                + getDeviceDurationBP(
                                                Integer.parseInt(fieldData), context)
                                                + "\\\",";
                                    } else if (fieldName.equals("SugarLevel_mgdl")) {
                                        fieldDataString = fieldDataString + "\\\"SugarLevelMgDL\\\":" + fieldData + ",";
                                        fieldDataString = fieldDataString + "\\\"IsInvalidData\\\":" + isInvalidValue(Integer.parseInt(fieldData)) + ",";
                                    } else if (fieldName
                                            .equals("SugarLevel_mmol")) {
                                        fieldDataString = fieldDataString + "\\\"SugarLevelMMOLL\\\":" + fieldData + ",";
                                    } else {
                                        fieldDataString = fieldDataString + "\\\"" + fieldName + "\\\":" + fieldData + ",";
                                    }
                                } else {
                                    if (fieldName.equals("MeasurementTime")) {
                                        fieldDataString = fieldDataString + "\\\"" + fieldName + "\\\":null,";
                                        fieldDataString = fieldDataString + "\\\"MeasurementTimeWithDate\\\":\\\"" + getMeasurementTimeWithDate(fieldData)
                                                + "\\\",";
                                    } else {
                                        fieldDataString = fieldDataString + "\\\"" + fieldName + "\\\":\\\"" + fieldData
                                                + "\\\",";
                                    }
                                }
                            }
                        } else {
                            // Null column values are always written as JSON null in this overload,
                            // with no DailyKKcal renaming.
                            fieldDataString = fieldDataString + "\\\"" + fieldName + "\\\":null,";
                        }
                    }
                }
                cursor.moveToNext();
            }

            if (fieldDataString.endsWith(",")) {
                fieldDataString = fieldDataString.substring(0,
                        fieldDataString.length() - 1);
            }

            fieldDataString = fieldDataString + "}";

            return fieldDataString;
        }
        return null;
    }


    /**
     * Checking string is numeric or not
     *
     * @param str
     * @return true/false
     */
    private static boolean isNumeric(String str) {
        // Accepts an optional sign, optional integer digits, an optional dot and at least one
        // trailing digit. So 12, -3.5 and .5 match, while 5., 1e3 and an empty string do not.
        return str.matches("[-+]?\\d*\\.?\\d+");
    }

    /**
     * Builds a six-digit, zero-padded record number from a zero-based index; for example, 41
     * becomes 42 and then 000042. A number of seven or more digits gets no padding.
     */
    public static String getRecordNumber(int recordNumber) {
        recordNumber = recordNumber + 1;
        int requiredZeros = 6;
        String recordNumberString = String.valueOf(recordNumber);
        int length = recordNumberString.length();
        recordNumberString = "";
        for (int idx = 0; idx < requiredZeros - length; idx++) {
            recordNumberString = recordNumberString + "0";
        }
        recordNumberString = recordNumberString + recordNumber;
        return recordNumberString;
    }

    /**
     * Pads to three digits and prefixes AN; for example, 7 gives AN007, and 1234 gives AN1234 with
     * no padding.
     */
    public static String getVersionNumber(int versionNumber) {
        int requiredZeros = 3;
        String versionNumberString = String.valueOf(versionNumber);
        int length = versionNumberString.length();
        versionNumberString = "";
        for (int idx = 0; idx < requiredZeros - length; idx++) {
            versionNumberString = versionNumberString + "0";
        }
        versionNumberString = versionNumberString + versionNumber;

        String endChar = "AN";
        versionNumberString = endChar + versionNumberString;
        return versionNumberString;
    }

    /**
     * Getting Device Duration for Bloodpressure measurement
     *
     * @return
     */
    private static String getDeviceDurationBP(int durationId, Context context) {
        // Id 0 is answered without touching the database. Any other id returns the Duration column
        // of the matching DeviceClassDurationSettings row for the current user, or null when no
        // row exists.
        String deviceDuration = null;
        if (durationId == 0) {
            deviceDuration = "RESTOFTHEDAY";
        } else {
            String[] columns = new String[]{"Duration"};
            String selection = "UserId=? and "
                    + "DeviceClassDurationSettingId=?";
            // USER_ID comes from Constants, so the lookup is always scoped to the user active at
            // call time.
            String[] selectionArg = new String[]{"" + USER_ID, "" + durationId};

            SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
            Cursor cursor = sqLiteDatabase.query(
                    "DeviceClassDurationSettings", columns, selection,
                    selectionArg, null, null, null, null);
            if (cursor.getCount() > 0 && cursor != null) {
                cursor.moveToFirst();
                deviceDuration = cursor.getString(cursor
                        .getColumnIndex("Duration"));
            }
            // Balances the openDatabase call above; DatabaseManager is shared, so every open must
            // be matched by exactly one close.
            DatabaseManager.getInstance().closeDatabase();
        }
        return deviceDuration;
    }

    /**
     * Reparses a dash-separated date-time text into the alternate FORMATTER_HELPER layout. A parse
     * failure is logged and yields an empty string, which getJSONString then writes as an empty
     * quoted value.
     */
    private static String getMeasurementTimeWithDate(String measurementTime) {
        String measurementdate = "";
        try {
            Date measurementStartTime = Constants
                    .getDateStringToDateFormationParse(measurementTime,
                            FORMATTER_HELPER.getDF_YMDHMS_DASH(),
                            false);
            measurementdate = Constants
                    .getDateFormatting(measurementStartTime,
                            FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
                            false);
        } catch (ParseException e) {
            Log.e(TAG, "getMeasurementTimeWithDate()", e);
            log.error("getMeasurementTimeWithDate() - ", e);
        }
        return measurementdate;
    }

    /**
     * Builds one '#'-separated text of Key:value pairs in a fixed order. The app locale is written
     * with a hyphen, so en_US becomes en-US, and the Wi-Fi and mobile flags are written as true or
     * false.
     */
    public static String getDeviceInfo(Context context) {
        String details = "Manufacturer:" + Build.MANUFACTURER;
        details = details + "#Model:" + Build.MODEL;
        details = details + "#Android Version:" + Build.VERSION.RELEASE;
        details = details + "#App Culture:" + FORMATTER_HELPER.getCentralLocale().toString().replace("_", "-");
        details = details + "#Device Culture:" + getDefaultLocale();
        details = details + "#Wi-fi:" + haveWifi(context);
        details = details + "#Mobile Data:" + haveMobileDataConnection(context);
        return details;
    }

    /**
     * Reports whether the active network is connected. If the ConnectivityManager call throws, it
     * falls back to the per-type Wi-Fi and mobile checks, so true is still returned when either of
     * those is up.
     */
    public static boolean isInternetAvailable(Context context) {
        boolean isAvailable = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // A null active network counts as no connection, as does one that exists but is not
            // connected.
            isAvailable = !(activeNetworkInfo == null || !activeNetworkInfo.isConnected());
        } catch (Exception e) {
            Log.e(TAG, " isInternetAvailable error:", e);
            if (haveWifi(context) || haveMobileDataConnection(context))
                isAvailable = true;
            else
                isAvailable = false;
        }
        return isAvailable;
    }

    /**
     * Looks only at the Wi-Fi network type; any exception, including a missing connectivity
     * service, yields false.
     */
    public static boolean haveWifi(Context context) {
        boolean status = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            status = !(networkInfo == null || !networkInfo.isConnected());
        } catch (Exception e) {
            Log.e(TAG, " haveWifi error:", e);
            status = false;
        }
        return status;
    }

    /**
     * Uses the same logic as haveWifi, applied to the mobile network type.
     */
    public static boolean haveMobileDataConnection(Context context) {
        boolean status = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            status = !(networkInfo == null || !networkInfo.isConnected());
        } catch (Exception e) {
            Log.e(TAG, " haveMobileDataConnection error:", e);
            status = false;
        }
        return status;
    }

    /**
     * Reads the system language and country properties by running getprop twice and joins them
     * with a hyphen; for example, en and US give en-US. An IOException gives an empty string.
     */
    public static String getDefaultLocale() {
        final String propName1 = "persist.sys.language";
        final String propName2 = "persist.sys.country";

        String lang = "";
        Process p = null;
        try {

            p = Runtime.getRuntime().exec(new String[]{"getprop", propName1});
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            lang = reader.readLine();

            p = Runtime.getRuntime().exec(new String[]{"getprop", propName2});
            BufferedReader reader2 = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String lang2 = reader2.readLine();

            lang = lang + "-" + lang2;

        } catch (IOException e) {
            log.error(TAG + "getDefaultLocale" + e);
            lang = "";
        }
        p.destroy();
        return lang;
    }

    /**
     * Computes basal metabolic rate from the user globals in Constants: DOB for age, plus Gender
     * and HeightCM. In Metric mode the argument is used directly as weight; otherwise it is
     * multiplied by 2.205 and height is divided by 2.54 for the imperial coefficients. A gender
     * matching neither value returns 0, and the result is truncated toward zero.
     */
    public static int getBMRKCal(double pounds) throws ParseException {

        double BMR = 0;
        boolean metricFormat = METRIC_FORMAT.equals("Metric");
        // Age counts only completed years, from midnight of the birth date up to now.
        int age = Years.yearsBetween(new DateTime(DOB).toDateMidnight(), new DateTime()).getYears();

        if (metricFormat) {
            if (Gender == Enumeration.Gender.Male.getGender()) {
                // Worked example for a male aged 30, argument 70 and HeightCM 175: 962.57 + 66.473
                // + 875.5775 - 202.65 = 1701.97, returned as 1701.
                BMR = (13.751 * pounds) + (66.473) + (5.0033 * HeightCM) - (6.755 * age);
            } else if (Gender == Enumeration.Gender.Female.getGender()) {
                BMR = (9.463 * pounds) + (655.0955) + (1.8496 * HeightCM) - (4.6756 * age);
            }
        } else {
            if (Gender == Enumeration.Gender.Male.getGender()) {
                BMR = (6.23 * (pounds * 2.205)) + (66.473) + (12.7 * (HeightCM / 2.54)) - (6.755 * age);
            } else if (Gender == Enumeration.Gender.Female.getGender()) {
                BMR = (4.35 * (pounds * 2.205)) + (655.0955) + (4.7 * (HeightCM / 2.54)) - (4.6756 * age);
            }
        }
        return (int) BMR;
    }

    /**
     * Convert Time HH:mm into minutes
     *
     * @param time
     * @return
     */
    public static int convertTimeIntoMinutes(String time) {
        // Turns an HH:mm text into minutes past midnight; for example, 07:30 gives 7 * 60 + 30 =
        // 450. A null or empty text gives 0.
        int minutes = 0;
        if (time != null && time.length() > 0) {
            Date date = null;
            try {
                date = Constants.getDateStringToDateFormationParse(time, FORMATTER_HELPER.getTF_HHmm(), false);
            } catch (Exception e) {
                log.error(TAG + "convertTimeIntoMinutes" + e);
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
            hourOfDay = hourOfDay * 60;
            int minute = cal.get(Calendar.MINUTE);
            minutes = minute + hourOfDay;
        }
        return minutes;
    }

    /**
     * Converts a minute count to H:mm or HH:mm, wrapping hours into 0 to 23. For example, 1530
     * minutes is 25 h 30 min; the loop reduces 25 to 1, giving 01:30 with isTwoDigit or 1:30
     * without. Minutes are always padded to two digits.
     */
    public static String convertMinutesIntoTimeForGraph(int minutes, boolean isTwoDigit) {
        int num = minutes / 60;
        int hours = num;
        int minutes1 = minutes % 60;

        while (hours > 23) {
            hours = hours - 24;
        }

        String hh = String.valueOf(hours);
        String mm = String.valueOf(minutes1);

        if (hh.length() != 2 && isTwoDigit) {
            hh = "0" + hh;
        }

        if (mm.length() != 2) {
            mm = "0" + mm;
        }

        return hh + ":" + mm;
    }

    /**
     * Performs the same conversion as convertMinutesIntoTimeForGraph, with an optional trailing h;
     * for example, 450 gives 07:30h when both flags are true.
     */
    public static String convertMinutesIntoTime(int minutes, boolean isTwoDigit, boolean isLetterRequired) {
        int num = minutes / 60;
        int hours = num;
        int minutes1 = minutes % 60;

        while (hours > 23) {
            hours = hours - 24;
        }

        String hh = String.valueOf(hours);
        String mm = String.valueOf(minutes1);

        if (hh.length() != 2 && isTwoDigit) {
            hh = "0" + hh;
        }

        if (mm.length() != 2) {
            mm = "0" + mm;
        }

        if (isLetterRequired)
            return hh + ":" + mm + "h";
        else
            return hh + ":" + mm;
    }

    /**
     * Gettting ASMeasurement model to be inserted into local db
     *
     * @param list
     * @return
     */
    public static ASMeasurement getASMeasurementsToInsert(ArrayList<ASMeasurementDetail> list, String MeasrementDate) {
        // Sums walked and run steps and normal and intensive durations over the details whose date
        // equals MeasrementDate. It then derives totals, distances, reward level and calorie
        // figures from the current activity sensor settings in Constants. The id and user id come
        // from the first list entry whatever its date, so the list must hold at least one entry.
        ASMeasurement measurement = new ASMeasurement();
        for (ASMeasurementDetail asMeasurementDetail : list) {
            // Uses an exact string comparison, so detail dates must use the same text format as
            // MeasrementDate to be counted.
            if (asMeasurementDetail.getMeasurementDate().equals(MeasrementDate)) {
                measurement.setTotalStepsWalked(measurement.getTotalStepsWalked() + asMeasurementDetail.getStepWalked());
                measurement.setTotalStepsRun(measurement.getTotalStepsRun() + asMeasurementDetail.getStepRun());
                measurement.setTotalIntensiveDuration(measurement.getTotalIntensiveDuration() + asMeasurementDetail.getIntensiveDuration());
                measurement.setTotalNormalDuration(measurement.getTotalNormalDuration() + asMeasurementDetail.getNormalDuration());
            }
        }
        int steps = measurement.getTotalStepsRun() + measurement.getTotalStepsWalked();
        int duration = measurement.getTotalNormalDuration() + measurement.getTotalIntensiveDuration();

        // The reward level compares the combined walked-and-run steps against the step goal,
        // whatever goal unit is stored below.
        measurement.setSmileLevel(getSmileRewadBasedOnTotalStepsWalked(steps, com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalSteps()));
        measurement.setTotalSteps(steps);
        measurement.setTotalDuration(duration);
        measurement.setASMeasurementId(list.get(0).getASMeasurementID());
        measurement.setUserId(list.get(0).getUserId());
        // Walking distance uses the walking stride and running distance the running stride, both
        // in km; the mile figures are then converted from those km values.
        measurement.setTotalNormalDistanceKm(getDistanceBasedOnStepsWalked(measurement.getTotalStepsWalked(), com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getStrideWalkCM()));
        measurement.setTotalIntensiveDistanceKm(getDistanceBasedOnStepsWalked(measurement.getTotalStepsRun(), com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getStrideRunCM()));
        measurement.setTotalDistanceKm(measurement.getTotalNormalDistanceKm() + measurement.getTotalIntensiveDistanceKm());
        measurement.setTotalNormalDistanceMiles(convertKmToMiles(measurement.getTotalNormalDistanceKm()));
        measurement.setTotalIntensiveDistanceMiles(convertKmToMiles(measurement.getTotalIntensiveDistanceKm()));
        measurement.setTotalDistanceMiles(convertKmToMiles(measurement.getTotalDistanceKm()));
        measurement.setStrideWalkCm(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getStrideWalkCM());
        measurement.setStrideRunCm(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getStrideRunCM());
        measurement.setMeasurementDate(MeasrementDate);
        // Fat burnt is not computed here and is always stored as zero in both units.
        measurement.setFatBurntGram(0);
        measurement.setFatBurntOunce(0);
        measurement.setGoalUnit(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalUnit());

        // The calorie goal is copied only when the goal unit is calories; otherwise this method
        // leaves it unset.
        if (com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalUnit() == Enumeration.GoalUnit.Calories.getValue()) {
            measurement.setCalorieGoal(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getCalorieGoal());
        }
        measurement.setGoal(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalSteps());
        measurement.setBMR(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getBMR());

        //Calculation of DailyCalConsumption from BMR and steps.
        long bmrValue = (long) (measurement.getBMR() * 144000 / 18.0) * 125;
        // Since 144000 / 18.0 * 125 equals 1,000,000, bmrValue is BMR scaled by a million,
        // truncated to a long before the final multiply by 125. Dividing by 1e6 and 1e3 then gives
        // BMR / 1000 plus the per-step term on the same scale. For example, BMR 1800 with zero
        // calories per step gives 1.8.
        measurement.setDailyCalConsumption((com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getCalorieBurnedPerStep() * measurement.getTotalSteps() + bmrValue) / 1e6f / 1e3);

        return measurement;
    }

    /**
     * Type markers that callers embed after the column name in the list entries of the varargs
     * getJSONString; TYPE_DATE is also the split point before a date pattern.
     */
    public static final String TYPE_NUMBER = "@Number@";
    public static final String TYPE_STRING = "@String@";
    public static final String TYPE_DATE = "@DATE@";

    /**
     * Getting Smile Reward based on steps walked
     *
     * @param totalStepsWalked
     * @param goalStep
     * @return
     */
    public static int getSmileRewadBasedOnTotalStepsWalked(int totalStepsWalked, int goalStep) {
        // The integer third of the goal splits the range. With goal 9000: below 3000 is Level0,
        // 3000 to 6000 is Level1, 6001 to 9000 is Level2 and above 9000 is Level3. A goal of 0
        // makes the third 0, so 0 steps already falls in Level1.
        int oneThirdstep = goalStep / 3;
        int smileRewardLevel = SmileReward.Level0.getValue();
        if (totalStepsWalked < oneThirdstep) {
            smileRewardLevel = SmileReward.Level0.getValue();
        } else if (totalStepsWalked >= oneThirdstep && totalStepsWalked <= oneThirdstep * 2) {
            smileRewardLevel = SmileReward.Level1.getValue();
        } else if (totalStepsWalked > oneThirdstep * 2 && totalStepsWalked <= oneThirdstep * 3) {
            smileRewardLevel = SmileReward.Level2.getValue();
        } else if (totalStepsWalked > goalStep) {
            smileRewardLevel = SmileReward.Level3.getValue();
        }
        return smileRewardLevel;
    }

    /**
     * Repeats the computation of getBMRKCal with the same globals and coefficients, so both return
     * the same truncated value for the same input.
     */
    public static int calculateBMR(double pounds) throws ParseException {
        double BMR = 0;

        int age = Years.yearsBetween(new DateTime(DOB).toDateMidnight(), new DateTime()).getYears();

        if (METRIC_FORMAT.equals("Metric")) {
            if (Gender == Enumeration.Gender.Male.getGender()) {
                BMR = (13.751 * pounds) + (66.473) + (5.0033 * HeightCM) - (6.755 * age);
            } else if (Gender == Enumeration.Gender.Female.getGender()) {
                BMR = (9.463 * pounds) + (655.0955) + (1.8496 * HeightCM) - (4.6756 * age);
            }
        } else {
            if (Gender == Enumeration.Gender.Male.getGender()) {
                BMR = (6.23 * (pounds * 2.205)) + (66.473) + (12.7 * (HeightCM / 2.54)) - (6.755 * age);
            } else if (Gender == Enumeration.Gender.Female.getGender()) {
                BMR = (4.35 * (pounds * 2.205)) + (655.0955) + (4.7 * (HeightCM / 2.54)) - (4.6756 * age);
            }
        }
        return (int) BMR;

    }

    /**
     * Returns the consumer visible device name.
     */
    public static String getDeviceName() {
        // Avoids repeating the maker's name. A model that already starts with the manufacturer
        // text (case-sensitive) is returned alone, capitalized; otherwise maker and model are
        // joined by a space.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns the Android OS version.
     */
    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Uppercases only the first character and leaves the rest untouched; null or empty input gives
     * an empty string.
     */
    private static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * Used for getting application version
     */
    public static String getCurrentApplicationVersion(Context context) {
        // Reads versionName of this app's own package; any failure, such as the package lookup
        // throwing, leaves an empty string.
        PackageManager manager = context.getPackageManager();
        String versionNumber = "";
        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            versionNumber = info.versionName;
        } catch (Exception e) {
            log.error(TAG + "getCurrentApplicationVersion" + e);
        }
        return versionNumber;
    }

    /**
     * Any unit other than mg_dL is treated as mmol/L. For mg/dL, values up to 20 get the low label
     * and values above 630 the high label; in between, the value is rounded to a whole number, so
     * 95.6 gives 96.
     */
    public static String getLocalizedTextForGlucoseSugarLevel(Context context, double sugarLevel, String unit) {
        String returnString;
        if (unit.equals("mg_dL")) {

            if (sugarLevel <= 20) {
                returnString = context.getString(R.string.Glucose_SugarLevel_Low);
            } else if (sugarLevel > 630) {
                returnString = context.getString(R.string.Glucose_SugarLevel_High);
            } else {
                returnString = String.valueOf(Math.round(sugarLevel));
            }
        } else {

            // Rounds to one decimal before the 1.1 and 35 limits are checked. For example, 5.46
            // becomes 54.6, rounds to 55 and gives 5.5, which is formatted with grouping and one
            // decimal in the locale built from LANGUAGE.
            double temp = Math.round(sugarLevel * 10) / 10.0d;
            if (temp <= 1.1) {
                returnString = context.getString(R.string.Glucose_SugarLevel_Low);
            } else if (temp > 35) {
                returnString = context.getString(R.string.Glucose_SugarLevel_High);
            } else {
                returnString = String.format(getLocale(LANGUAGE), "%,.1f", temp);
            }
        }

        return returnString;
    }

    public static Locale getLocale(String language)
    {
        // Splits a tag on a hyphen or an underscore, so de-DE and de_DE both give language de and
        // country DE; a tag with no separator keeps an empty country.
        String[] temp = new String[]{language, ""};
        if (language.contains("-"))
            temp = language.split("-");
        else if (language.contains("_"))
            temp = language.split("_");
        return  new Locale(temp[0], temp[1]);
    }


    /**
     * This method is used to check if any Bluetooth Device is added or not.
     */
    public static void checkAddedBluetoothDevices() {
        // Sets Constants.isBluetoothDevicesAdded. It is true when any trusted device linked to the
        // current user has one of the listed names; otherwise it is true only if the activity
        // sensor settings hold a non-empty MAC address. The query keeps only relations whose
        // IsTrusted is 1, treating NULL as 0.
        Cursor cursor;
        SQLiteDatabase sqLiteDatabase;
        try {
            String selectBluetoothDevices = "SELECT Distinct D.DeviceID, D.DeviceName, D.DeviceClassId, D.Unit, D.NoOfSupportedUsers FROM Devices as D join DeviceClientRelationship DCR on D.DeviceId = DCR.DeviceId " +
                    "Where DCR.UserId = " + com.obbetia.connect.healthmanager.core.util.Constants.USER_ID + "  And ifNull(DCR.IsTrusted, 0) = 1  Order By D.DeviceID";

            sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
            cursor = sqLiteDatabase.rawQuery(selectBluetoothDevices, null);

            boolean isBluetoothDeviceAdded = false;

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String deviceName = cursor.getString(cursor.getColumnIndex("DeviceName"));
                    // Uses an exact, case-sensitive name match, and the loop stops at the first
                    // hit.
                    if (deviceName.equals("SBF70") ||
                            deviceName.equals("SAS75") || deviceName.equals("SBM67") ||
                            deviceName.equals("SBM37") || deviceName.equals("SBC53") ||
                            deviceName.equals("SBF72") || deviceName.equals("SBF73")) {
                        isBluetoothDeviceAdded = true;
                        com.obbetia.connect.healthmanager.core.util.Constants.isBluetoothDevicesAdded = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            // A non-empty MAC address in the activity sensor settings also sets the flag, even
            // without a matching Devices row.
            if (!isBluetoothDeviceAdded) {
                if (com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getMacAddress() != null &&
                        com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getMacAddress().length() > 0) {
                    com.obbetia.connect.healthmanager.core.util.Constants.isBluetoothDevicesAdded = true;
                } else {
                    com.obbetia.connect.healthmanager.core.util.Constants.isBluetoothDevicesAdded = false;
                }
            }
        } catch (Exception exception) {
            Log.e(TAG, "showSelectedDevices : " + exception);
        } finally {
            // Closing in finally keeps DatabaseManager's open and close calls balanced even when
            // the query or a column lookup throws.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * This method is used to check if any NFC Device is added or not.
     */
    public static void checkAddedNfcDevices() {
        // Uses the same trusted-device query as checkAddedBluetoothDevices.
        // Constants.isNfcDevicesAdded becomes true only when a device with the single listed name
        // is found, and false otherwise, with no MAC-address fallback.
        Cursor cursor;
        SQLiteDatabase sqLiteDatabase;
        try {
            String selectNFCDevices = "SELECT Distinct D.DeviceID, D.DeviceName, D.DeviceClassId, D.Unit, D.NoOfSupportedUsers FROM Devices as D join DeviceClientRelationship DCR on D.DeviceId = DCR.DeviceId " +
                    "Where DCR.UserId = " + com.obbetia.connect.healthmanager.core.util.Constants.USER_ID + "  And ifNull(DCR.IsTrusted, 0) = 1  Order By D.DeviceID";

            sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
            cursor = sqLiteDatabase.rawQuery(selectNFCDevices, null);

            boolean isNfcDeviceAdded = false;

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String deviceName = cursor.getString(cursor.getColumnIndex("DeviceName"));
                    if (deviceName.equals("BM75")) {
                        isNfcDeviceAdded = true;
                        com.obbetia.connect.healthmanager.core.util.Constants.isNfcDevicesAdded = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            if (!isNfcDeviceAdded) {
                com.obbetia.connect.healthmanager.core.util.Constants.isNfcDevicesAdded = false;
            }
        } catch (Exception exception) {
            Log.e(TAG, "showSelectedDevices : " + exception);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Measures the pixel width of the text's tight bounds at text size 12 with the default
     * typeface; null or empty text gives 0. Paint text size is in raw pixels, so the result is not
     * scaled for screen density.
     */
    public static int getStringWidth(String mText) {
        Rect bounds = new Rect();
        int width = 0;
        if (mText != null && mText.length() > 0) {
            Paint textPaint = new Paint();
            textPaint.setTextSize(12);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.getTextBounds(mText, 0, mText.length(), bounds);
            width = bounds.width();
        }
        return width;
    }

    /**
     * Checks whether the battery level alert needs to be shown when Impedance value is High(gt 1000ohms) or weight is greater than zero.
     *
     * @param weight
     * @param impedance
     * @param scaleMeasurement
     * @return
     */
    public static boolean isBatteryLevelDialogNeedToShow(float weight, int impedance, ScaleMeasurement scaleMeasurement) {
        boolean showDialog = false;

        // Shows the dialog only when there is a previous measurement and the global battery level
        // is between 6 and 75 inclusive. It then also needs either no impedance with a positive
        // weight, or an impedance above 1000 that is at least 300 above the previous one. For
        // example, 800 then 1150 qualifies, while 900 then 1150 does not.
        if (scaleMeasurement != null &&
                com.obbetia.connect.healthmanager.core.util.Constants.currentBatteryLevel >= 6 &&
                com.obbetia.connect.healthmanager.core.util.Constants.currentBatteryLevel <= 75 &&
                ((impedance == 0 && weight > 0) || ((impedance - scaleMeasurement.getImpedance() >= 300) && impedance > 1000))) {
            showDialog = true;
        } else {
            showDialog = false;
        }
        return showDialog;
    }

    /**
     * Dates at or after now give an empty string. The day difference counts whole elapsed 24-hour
     * spans, so anything under 24 hours old counts as today even across midnight and shows only
     * the time unless the date is requested. The time uses the 24-hour pattern when TIME_FORMAT
     * starts with 24, else the 12-hour pattern with marker.
     */
    public static String getFormattedConnectionStatusTime(Date date, boolean isToInsludeCurrentDate) {
        String lastTime = "";
        Date currentDate = new Date();
        if (date.getTime() < currentDate.getTime()) {
            long diffInDays = (currentDate.getTime() - date.getTime())
                    / (1000 * 60 * 60 * 24);
            if (diffInDays == 0) {
                if (isToInsludeCurrentDate) {
                    lastTime = ""
                            + getDateFormatting(
                            date,
                            com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT
                                    + ", "
                                    + (com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT
                                    .startsWith("24") ? FORMATTER_HELPER.getTF_HHmm()
                                    : FORMATTER_HELPER.getTF_hhmm_a()), false);
                } else {
                    lastTime = ""
                            + getDateFormatting(
                            date,
                            (com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT
                                    .startsWith("24") ? FORMATTER_HELPER.getTF_HHmm()
                                    : FORMATTER_HELPER.getTF_hhmm_a()), false);
                }
            } else {
                if (isToInsludeCurrentDate) {
                    lastTime = getDateFormatting(
                            date,
                            com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT
                                    + ", "
                                    + (com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT
                                    .startsWith("24") ? FORMATTER_HELPER.getTF_HHmm()
                                    : FORMATTER_HELPER.getTF_hhmm_a()), false);
                } else {
                    lastTime = getDateFormatting(date, com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT, false);
                }
            }
        } else {
            lastTime = "";
        }
        return lastTime;
    }

    /**
     * To check if we need to upgrade the app using WIFI and Mobile Data network.
     *
     * @param context
     * @return
     */
    public static boolean isInternetTobeUsedForAppUpgrade(Context context) {
        // Returns true when Wi-Fi, mobile data or any active connection is up; the last check can
        // also catch connected network types other than those two.
        boolean status = false;
        //Check wifi is connected
        if (haveWifi(context)) {
            status = true;
        }

        //If NOT connected wifi - check the mobile data network is enabled or not.
        else if (haveMobileDataConnection(context)) {
            status = true;
        }
        //If NOT connected mobile Data network - check the internet is available or not.
        else if (isInternetAvailable(context)) {
            status = true;
        } else {
            status = false;
        }
        return status;
    }

    /**
     * To check if we need to use Internet Connection for Syncing or Not.
     *
     * @param context (Context instance)
     * @return true if the internet connection is to be used, false otherwise.
     */
    public static boolean isInternetTobeUsed(Context context) {
        // Requires the user's UserSyncSettings row with IsAutoSync on, plus a matching connection:
        // the Wireless flag with Wi-Fi up, or the MobileDataConnection flag with mobile data up.
        // With no settings row, user ids 1 to 9 fall back to general connectivity and all others
        // get false. Any exception also gives false.
        boolean status = false;
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
            cursor = sqLiteDatabase.rawQuery("SELECT * FROM UserSyncSettings WHERE UserId=" + com.obbetia.connect.healthmanager.core.util.Constants.USER_ID, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                if (cursor.getInt(cursor.getColumnIndex("IsAutoSync")) > 0) {

                    if (cursor.getInt(cursor.getColumnIndex("Wireless")) > 0) {
                        if (haveWifi(context)) {
                            status = true;
                        }
                    }

                    if (cursor.getInt(cursor.getColumnIndex("MobileDataConnection")) > 0) {
                        if (haveMobileDataConnection(context)) {
                            status = true;
                        }
                    }
                }
            } else {
                // To Handle for Intro Module, Switching Between Users
                if (com.obbetia.connect.healthmanager.core.util.Constants.USER_ID > 0 && com.obbetia.connect.healthmanager.core.util.Constants.USER_ID < 10) {
                    status = isInternetAvailable(context) ? true : false;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, " isInternetTobeUsed - error:", e);
            status = false;
        } finally {
            // Cursor and database are released in finally. closeDatabase runs only if openDatabase
            // returned, which keeps DatabaseManager's opens and closes paired.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (sqLiteDatabase != null) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return status;
    }

    /**
     * Sets up the toolbar with a back button and an add-measurement-or-device action.
     */
    public static void updateToolbar(Activity activity, int toolbarBackgroundColor, Activity mainActivity, String title, BottomsheetAddMeasurementOrDevice.OnAddMeasurementorDeviceClickListener
            onAddMeasurementAndDeviceClickListener) {
        // Installs the activity's toolbar as the support action bar, paints it with the
        // common_BlueGray color resource, and clears the home-as-up options before
        // ToolbarManagement shows it with the given title. Back calls onBackPressed, and save does
        // nothing. Info opens the add-measurement-or-device bottom sheet with the supplied
        // listener. The activity must be an AppCompatActivity with an R.id.toolbar view.
        ToolbarManagement toolbarManagement = new ToolbarManagement(activity);
        BottomsheetAddMeasurementOrDevice bottomsheetAddMeasurementOrDevice = new BottomsheetAddMeasurementOrDevice();

        Toolbar _Toolbar = activity.findViewById(R.id.toolbar);

        ((AppCompatActivity) activity).setSupportActionBar(_Toolbar);
        _Toolbar.setBackgroundColor(activity.getResources().getColor(R.color.common_BlueGray, null));
        setSupportActionBarWithOptions(activity, _Toolbar, false, false, null);

        toolbarManagement.showToolbar(activity, _Toolbar, true, true, true, title, true, false, new ToolBarClickCallBack() {
            @Override
            public void clickBackButton() {
                activity.onBackPressed();
            }

            @Override
            public void clickSaveButton() {

            }

            @Override
            public void clickInfoButton() {
                // The isAdded check stops a second tap from adding the same sheet fragment again
                // while it is still attached.
                if (!bottomsheetAddMeasurementOrDevice.isAdded()) {
                    bottomsheetAddMeasurementOrDevice.setMeasurementClickListener(onAddMeasurementAndDeviceClickListener);
                    bottomsheetAddMeasurementOrDevice.show(((AppCompatActivity) activity).getSupportFragmentManager(), bottomsheetAddMeasurementOrDevice.getTag());
                }
            }
        });
    }

    /**
     * Both the context and the toolbar's own context must be AppCompatActivity instances, normally
     * the same one, and the options are applied after the toolbar is attached as action bar.
     * Passing null as indicator makes the action bar use the theme's default up indicator.
     */
    public static void setSupportActionBarWithOptions(Context context, Toolbar toolbar, boolean isDisplayHomeAsUpEnable, boolean isHomeButtonEnabled, Drawable homeAsUpIndicator) {
        ((AppCompatActivity) context).setSupportActionBar(toolbar);
        ((AppCompatActivity) toolbar.getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(isDisplayHomeAsUpEnable);
        ((AppCompatActivity) toolbar.getContext()).getSupportActionBar().setHomeButtonEnabled(isHomeButtonEnabled);
        ((AppCompatActivity) toolbar.getContext()).getSupportActionBar().setHomeAsUpIndicator(homeAsUpIndicator);
    }


    public static void setLeftDrawer(Activity activity, int lockedMode) {
        // lockedMode is one of DrawerLayout's lock mode constants, such as
        // LOCK_MODE_LOCKED_CLOSED, which keeps the drawer from being swiped open; the activity
        // layout must contain the drawer_layout view.
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(de.elmetix.healthcoach.R.id.drawer_layout);
        drawer.setDrawerLockMode(lockedMode);
    }

    /**
     * This method is used to get uri from path
     *
     * @param mContext
     * @param path
     * @return
     */

    public static Uri getUri(Context mContext, String path) {

        File file = new File(path);
        // The authority must match a FileProvider declared in the app manifest, and the file must
        // lie under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(mContext, "de.elmetix.healthcoach.fileprovider", file);
    }

    public static void showSnackbar(AppCompatActivity appCompatActivity, String message) {
        try {
            // The snackbar is anchored to the activity's content view for a short duration; any
            // failure here is logged rather than thrown.
            Snackbar.make(appCompatActivity.getWindow().getDecorView().findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
        } catch (Exception e) {
            log.error(TAG + " : showSnackbar : Error : " + e);
        }
    }

    public static String setSnackbarMsg(Context context, Enumeration.SnackbarHelper snackbarHelper, int selectedDeviceId) {
        // All three measurement classes share one added message, while each device-added value
        // formats its fixed model name into the device-added string; any other value gives an
        // empty string.
        if (snackbarHelper.equals(Enumeration.SnackbarHelper.BloodPressureClass)) {
            return (context.getResources().getString(R.string.msg_lbl_MeasurementAdded));
        } else if (snackbarHelper.equals(Enumeration.SnackbarHelper.ScaleClass)) {
            return (context.getResources().getString(R.string.msg_lbl_MeasurementAdded));
        } else if (snackbarHelper.equals(Enumeration.SnackbarHelper.TrackerClass)) {
            return (context.getResources().getString(R.string.msg_lbl_MeasurementAdded));
        } else if (snackbarHelper.equals(Enumeration.SnackbarHelper.SBM67Added)) {
            return (String.format(context.getResources().getString(R.string.msg_lbl_DeviceAdded), "SBM67"));
        } else if (snackbarHelper.equals(Enumeration.SnackbarHelper.SBM37Added)) {
            return (String.format(context.getResources().getString(R.string.msg_lbl_DeviceAdded), "SBM37"));
        } else if (snackbarHelper.equals(Enumeration.SnackbarHelper.SBC53Added)) {
            return (String.format(context.getResources().getString(R.string.msg_lbl_DeviceAdded), "SBC53"));
        } else if (snackbarHelper.equals(Enumeration.SnackbarHelper.SBF70Added)) {
            return (String.format(context.getResources().getString(R.string.msg_lbl_DeviceAdded), "SBF70"));
        } else if (snackbarHelper.equals(Enumeration.SnackbarHelper.SBF72Added)) {
            return (String.format(context.getResources().getString(R.string.msg_lbl_DeviceAdded), "SBF72"));
        } else if (snackbarHelper.equals(Enumeration.SnackbarHelper.SBF73Added)) {
            return (String.format(context.getResources().getString(R.string.msg_lbl_DeviceAdded), "SBF73"));
        } else if (snackbarHelper.equals(Enumeration.SnackbarHelper.SAS75Added)) {
            return (String.format(context.getResources().getString(R.string.msg_lbl_DeviceAdded), "SAS75"));
        } else {
            return "";
        }
    }

    /**
     * The method is used to get the formatted imprint url with language currently app set.
     * Falls back to en-US when no language is set.
     *
     * @return the formatted input string
     */
    public static String getFormattedImprintUrl() {
        try {
            String url = "https://portal.health-app.example/%s/#/authentication/privacy";
            // Inserts the current LANGUAGE into the fixed address pattern, using en-US when the
            // language is null or empty; the literal below is returned only if formatting throws.
            return String.format(url, TextUtils.isEmpty(LANGUAGE) ? "en-US" : LANGUAGE);
        } catch (Exception e) {
            log.error(TAG + " : getFormattedImprintUrl Error: " + e);
        }
        return "https://portal.health-app.example/en-US/#/authentication/privacy";
    }

    public static double convertKgToPound(double weighKG, boolean isRDAdevice) {
        double pound = 0;
        if (weighKG != 0) {
            // The product is cast through float, which keeps only about seven significant digits.
            // The result is clamped to 11 to 441 for RDA devices and to 3.3 to 46.5 otherwise, so
            // 100 kg gives about 220.46 for an RDA device but 46.5 otherwise. Zero input stays
            // zero without clamping.
            pound = (float) (2.20462 * weighKG);
            if (isRDAdevice) {
                if (pound > 441.0) {
                    pound = 441.0;
                }
                if (pound < 11) {
                    pound = 11;
                }
            } else {
                if (pound > 46.5) {
                    pound = 46.5;
                }
                if (pound < 3.3) {
                    pound = 3.3;
                }
            }
        }
        return pound;
    }

    public static double convertKmToMiles(double distanceInKm) {
        double distanceInMiles = 0;
        if (distanceInKm != 0) {
            // For example, 10 km gives 6.21371192 miles; zero returns zero directly.
            distanceInMiles = distanceInKm * 0.621371192;
        }
        return distanceInMiles;
    }

    public static double convertMilesToKm(double distanceInMiles) {
        double distanceInKm = 0;
        if (distanceInMiles != 0) {
            // This is the inverse of convertKmToMiles; for example, 5 miles gives 8.04672 km.
            distanceInKm = distanceInMiles * 1.609344;
        }
        return distanceInKm;
    }

    public static double getDistanceBasedOnStepsWalked(int stepsWalked, int strideWalkCm) {
        double distance = 0;
        double strideWalkM = 0;
        // Distance in km is steps times stride. For example, 10000 steps at 75 cm is 10000 * 0.75
        // m = 7500 m, which divided by 1000 gives 7.5. A stride of 0 leaves strideWalkM at 0, so
        // the distance is 0.
        if (stepsWalked != 0) {
            if (strideWalkCm != 0) {
                strideWalkM = strideWalkCm / 100.0;
            }
            distance = (stepsWalked * strideWalkM) / 1000;
        }
        return distance;
    }


    private static int isInvalidValue(int value) {
        // Returns 0 for values from 20 to 630 inclusive and 1 otherwise; getJSONString writes the
        // result as IsInvalidData next to the mg/dL value.
        if (value >= 20 && value <= 630) {
            return 0;
        }
        return 1;
    }


}
