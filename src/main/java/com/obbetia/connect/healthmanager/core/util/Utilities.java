package com.obbetia.connect.healthmanager.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.cydezo.common.SettingsInfoScreen;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import de.elmetix.healthcoach.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.joda.time.DateTime;
import org.joda.time.Years;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utilities {
    public static final String TYPE_NUMBER =
            "@Number@";
    public static final String TYPE_STRING =
            "@String@";
    public static final String TYPE_DATE =
            "@DATE@";

    private static final Logger log = LoggerFactory.getLogger(Utilities.class);
    private static final String TAG = "Utilities";
    private static Bus eventBus = null;

    /**
     * Static method is used to get the instance of otto event
     * @return eventBus instance
     */
    public static Bus getEventBusInstance() {
        if (eventBus == null) {
            eventBus = new Bus(ThreadEnforcer.ANY);
        }
        return eventBus;
    }

    /**
     * Method is used to register the event bus
     * @param caller object
     */
    public static void registerForEvents(Object caller){
        getEventBusInstance().register(caller);
    }

    /**
     * Method is used to unregister the event bus
     * @param caller object
     */
    public static void unRegisterForEvents(Object caller){
        getEventBusInstance().unregister(caller);
    }

    /**
     * Method is used to convert cursor data to json data
     * @param cursor input cursor data
     * @return cursor data converted to json
     */
    public static String getJSONString(Context context,Cursor cursor){
        // Builds one flat object from every row: columns of later rows are appended under the same
        // keys, so a cursor with several rows yields repeated keys. Returns null for a null or
        // empty cursor.
        if(cursor != null && cursor.getCount() >= 1){
            cursor.moveToFirst();
            // Quotes are written as backslash-quote, so the result is already escaped for
            // embedding inside another JSON string value, not parsed directly as JSON.
            String json = "{" ;
            while (!cursor.isAfterLast()){
                int cTotal = cursor.getColumnCount(); // number of columns the cursor have
                for(int x=0;x<cTotal;x++){ // loop they all and
                    String cName = cursor.getColumnName(x);
                    if(( cName != null)){
                        String value = cursor.getString(x);
                        if (value != null) {
                            // A value counts as numeric only when it matches isNumeric; such
                            // values are written unquoted, all others quoted.
                            if (isNumeric(value)) {
                                if(cName.equals("DeviceClassDurationSettingId")){
                                    json += "\\\"" + cName + "\\\":" + value + "," ;
                                    // Adds a derived "DeviceDuration" next to the id; value 0 maps
                                    // to "RESTOFTHEDAY", other ids are looked up in the database.
                                    json += "\\\"" + "DeviceDuration" + "\\\":" + "\\\"" + getDeviceDurationBP(Integer.parseInt(value),context)  + "\\\"" + ",";
                                }else if(cName.equals("SugarLevel_mgdl")){
                                    json += "\\\"" + "SugarLevelMgDL" + "\\\":" + value + "," ;
                                    // IsInvalidData is 0 when the mg/dL value lies in 20..630
                                    // inclusive and 1 otherwise. Integer.parseInt throws on a
                                    // decimal value such as "95.5", which isNumeric accepts.
                                    json += "\\\"" + "IsInvalidData" + "\\\":" +  isInvalidValue(Integer.parseInt(value)) + "," ;
                                }else if(cName.equals("SugarLevel_mmol")){
                                    json += "\\\"" + "SugarLevelMMOLL" + "\\\":" + value + "," ;
                                }else if(cName.equals("IsTrusted")){
                                    json += "\\\"" + "isTrusted" + "\\\":" + value + "," ;
                                }else if (cName.equals("ScaleFirmwareVersion")) {
                                    json += "\\\"" + "scaleVersion" + "\\\":" + value + "," ;
                                }else if (cName.equals("BTFirmwareVersion")) {
                                    json += "\\\"" + "firmwareVersion" + "\\\":" + value + "," ;
                                }  else if (cName.equals("BetteryLevel")) {
                                    json += "\\\"" + "batteryLevel" + "\\\":" + value + "," ;
                                }  else if(cName.equals("NoOfCreatedUsers")) {
                                    json += "\\\"" + "NoOfUsers" + "\\\":" + value + "," ;
                                }  else if (cName.equals("BetteryLevel")) {
                                    json += "\\\"" + "batteryLevel" + "\\\":" + value + "," ;
                                }else if(cName.equals("DailyCalConsumption")){
                                    json += "\\\"" + "DailyKKcal" + "\\\":" + value + ","  ;
                                }
                                else {
                                    json += "\\\"" + cName + "\\\":" + value + ","  ;
                                }
                            } else {
                                 if(cName.equals("MeasurementTime")) {
                                // The raw MeasurementTime is emitted as null and the reformatted
                                // "yyyy-MM-dd'T'HH:mm:ss" value is added under
                                // MeasurementTimeWithDate; an unparseable time gives an empty
                                // string.
                                json += "\\\"" + cName + "\\\":null," ;
                                json += "\\\"" + "MeasurementTimeWithDate" + "\\\":" +  "\\\"" + getMeasurementTimeWithDate(value)  + "\\\"" + "," ;
                            }else if(cName.equals("DeviceName")){
                                json += "\\\"" + "deviceName" + "\\\":" + "\\\"" + value  + "\\\""  + "," ;
                            }
                                 else if(cName.equals("DailyCalConsumption")){
                                     // Written unquoted even though the value is not numeric here,
                                     // so the output holds a bare non-numeric token.
                                     json += "\\\"" + "DailyKKcal" + "\\\":" + value + ","  ;
                                 }else{
                                json += "\\\"" + cName + "\\\":" + "\\\"" + value  + "\\\""  + "," ;
                            }
                            }
                        } else {
                            if(cName.equals("DailyCalConsumption")){
                                // value is null in this branch, so this writes "DailyKKcal":null
                                // under the renamed key.
                                json += "\\\"" + "DailyKKcal" + "\\\":" + value + ","  ;
                            }else{
                                json += "\\\"" + cName + "\\\":null,"  ;
                            }
                        }
                    }
                }
                cursor.moveToNext();
            }
            // Drops the trailing comma left by the last field; with no columns the result is just
            // "{}".
            if(json.endsWith(",")){
                json = json.substring(0, json.length()-1);
            }
            json += "}";
            return json;
        }
        return null;
    }

    /**
     * Variant where each key is a column name combined with one of the TYPE_ markers. A matching
     * key decides how that column is written; unmatched columns fall back to the same
     * numeric/string rules as the overload above.
     */
    public static String getJSONString(Context context,Cursor cursor,String... keys) {
        if (cursor != null && cursor.getCount() >= 1) {
            cursor.moveToFirst();
            String json = "{";
            while (!cursor.isAfterLast()) {
                int cTotal = cursor.getColumnCount(); // number of columns the cursor have
                for (int x = 0; x < cTotal; x++) { // loop they all and
                    String cName = cursor.getColumnName(x);
                    if (cName != null) {
                        String value = cursor.getString(x);
                        if (value != null) {
                            boolean isPerfMatched=false;
                            for(String keyName:keys){
                                // Matching uses contains, so a column name that is a substring of
                                // a key (e.g. "Id" inside "UserId@Number@") also matches; the
                                // first matching key wins.
                                if(keyName.contains(cName) && keyName.contains(TYPE_NUMBER)){
                                    json += "\\\"" + cName + "\\\":" + value + ","  ;
                                    isPerfMatched=true;
                                    break;
                                }else if(keyName.contains(cName) && keyName.contains(TYPE_STRING)){
                                    json += "\\\"" + cName + "\\\":" + "\\\"" + value  + "\\\""  + ","  ;
                                    isPerfMatched=true;
                                    break;
                                }else if(keyName.contains(cName) && keyName.contains(TYPE_DATE)){
                                    String[] splitedString=keyName.split(TYPE_DATE);
                                    try {
                                        if (cName.equals("DOB")) {
                                            // DOB is never formatted from the column; the value
                                            // held in Constants.DOB is used instead.
                                            value = Constants.DOB;
                                        } else {
                                            // The column is read as epoch milliseconds; a
                                            // fractional string such as "1.5E12" is truncated to a
                                            // long.
                                            long dateFrom1970 = Double.valueOf(value).longValue();
                                            Date date = new Date(dateFrom1970);
                                            SimpleDateFormat outputFormatFinal = new SimpleDateFormat(splitedString[1], Locale.getDefault());
                                            value = outputFormatFinal.format(date);
                                        }
                                    }catch (Exception ex){
                                        Log.e(TAG,"getJSONString()",ex);
                                        log.error("getJSONString() - ",ex);
                                    }
                                    json += "\\\"" + cName + "\\\":" + "\\\"" + value  + "\\\""  + ","  ;
                                    isPerfMatched=true;
                                    break;
                                }
                            }
                            if(!isPerfMatched){
                                if (isNumeric(value)) {
                                    if(cName.equals("DeviceClassDurationSettingId")){
                                        json += "\\\"" + cName + "\\\":" + value + ","  ;
                                        json += "\\\"" + "DeviceDuration" + "\\\":" + "\\\"" + getDeviceDurationBP(Integer.parseInt(value),context) + "\\\"" + ","  ;
                                    }else if(cName.equals("SugarLevel_mgdl")){
                                        json += "\\\"" + "SugarLevelMgDL" + "\\\":" + value + ","  ;
                                        json += "\\\"" + "IsInvalidData" + "\\\":" +  isInvalidValue(Integer.parseInt(value)) + ","  ;
                                    }else if(cName.equals("SugarLevel_mmol")){
                                        json += "\\\"" + "SugarLevelMMOLL" + "\\\":" + value + ","  ;
                                    }else{
                                        json += "\\\"" + cName + "\\\":" + value + ","  ;
                                    }
                                } else {
                                    if(cName.equals("MeasurementTime")) {
                                        json += "\\\"" + cName + "\\\":null," ;
                                        json += "\\\"" + "MeasurementTimeWithDate" + "\\\":" +  "\\\"" + getMeasurementTimeWithDate(value)  + "\\\"" + "," ;
                                    }else{
                                        json += "\\\"" + cName + "\\\":" + "\\\"" + value  + "\\\""  + "," ;
                                    }
                                }
                            }
                        } else {
                            json += "\\\"" + cName + "\\\":null,"  ;
                        }
                    }
                }
                cursor.moveToNext();
            }
            if(json.endsWith(",")){
                json = json.substring(0, json.length()-1);
            }
            json += "}";
            return json;
        }
        return null;
    }

    /**
     * This method is used to check whether the given values are numeric or not
     * @param str value to check
     * @return true, if the value is numeric
     */
    private static boolean isNumeric(String str) {
        // Accepts optional sign, optional integer part and optional decimal point, but needs at
        // least one trailing digit: "5", "-.5" and "3.14" match; "5." and "1e3" do not.
        return str.matches("[-+]?\\d*\\.?\\d+");
    }

    /**
     * Method is used to get Record number, which is ID
     * @param lastServerResultID id which used for getting sub string
     * @return record number
     */
    public static String getRecordNumber(int lastServerResultID){

        // Pads to six digits using the incremented id, e.g. 41 gives "000042". Ids of seven or
        // more digits are returned unpadded.
        String version=String.valueOf(lastServerResultID + 1);
        int len = version.length();
        String appendStr="";
        for(int i=0;i<6 - len;i++){
            appendStr= appendStr+"0";
        }
        // The pre-increment makes the returned number one greater than the argument, matching the
        // length computed above.
        return appendStr+ ++lastServerResultID;
    }

    /**
     * Method is used to get version number which is ID
     * @param lastServerAppVersion  Id which used for getting sub string
     * @return version number
     */
    public static String getVersionNumber(int lastServerAppVersion){
        // Pads to three digits after the "AN" prefix, e.g. 7 gives "AN007" and 1234 gives
        // "AN1234".
        String version=String.valueOf(lastServerAppVersion);
        int len = version.length();
        String zeroteStr="";
        for(int i=0;i<3 - len;i++){
            zeroteStr= zeroteStr+"0";
        }
        return "AN"+zeroteStr+lastServerAppVersion;
    }

    /**
     * Method is used to get the duration of a blood pressure duration setting
     * @param deviceClassDurationSettingId device class duration setting id
     * @param context instance of application context
     * @return device class duration settings
     */
    private static String getDeviceDurationBP(int deviceClassDurationSettingId,Context context){
        String durationDeviceName=null;
        // Id 0 is not stored in the table; it stands for the rest-of-the-day setting. Returns null
        // when no row is found for the current user.
        if(deviceClassDurationSettingId==0) {
            durationDeviceName = "RESTOFTHEDAY";
        } else{
            String[] durationColumn = new String[] { "Duration" };
            Cursor durationCursor = DatabaseManager.getInstance().openDatabase().query("DeviceClassDurationSettings",
                    durationColumn, "UserId=? and DeviceClassDurationSettingId=?",
                    new String[] {""+Constants.USER_ID,""+deviceClassDurationSettingId }, null, null,
                    null, null);
            // getCount is called before the null check, so a null cursor would already throw here.
            // The cursor is not closed before the database is released.
            if (durationCursor.getCount() > 0 && durationCursor != null) {
                durationCursor.moveToFirst();
                durationDeviceName = durationCursor.getString(durationCursor.getColumnIndex("Duration"));
            }
            DatabaseManager.getInstance().closeDatabase();
        }
        return durationDeviceName;
    }

    /**
     * Method is used to get measurement time with date
     * @param measureMentTime measurement time in the format yyyy-MM-dd HH:mm:ss
     * @return measurement date
     */
    private static String getMeasurementTimeWithDate(String measureMentTime){
        // Expects "yyyy-MM-dd HH:mm:ss" and returns the same instant with a 'T' separator, e.g.
        // "2020-01-02 03:04:05" becomes "2020-01-02T03:04:05". Returns "" on a parse failure.
        SimpleDateFormat objSdfInputDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date objMeasurementDate = null;
        String strFormattedMeasurementDate = "";
        try {
            objMeasurementDate = objSdfInputDate.parse(measureMentTime);
            SimpleDateFormat objSdfDisplayDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            strFormattedMeasurementDate = objSdfDisplayDate.format(objMeasurementDate);
        } catch (ParseException objParseEx) {
            Log.e(TAG,"getMeasurementTimeWithDate()",objParseEx);
            log.error("getMeasurementTimeWithDate() - ",objParseEx);
        }
        return strFormattedMeasurementDate;
    }

    /**
     * Method is used to get the device information, which include device model, android version,app
     * culture,device culture etc
     * @param context instance of application context
     * @return device information details
     */
    public static String getDeviceInfo(Context context ){
        // Fields are joined with '#', so the receiver can split on that character.
        String strAppInfo = "Manufacturer:" + Build.MANUFACTURER;
        strAppInfo += "#Model:" + Build.MODEL;
        strAppInfo += "#Android Version:" + Build.VERSION.RELEASE;
        Locale currentLocale=Locale.getDefault();
        // App culture comes from the process default locale, which setLocale changes; device
        // culture is read from system properties instead.
        strAppInfo += "#App Culture:" + currentLocale.toString().replace("_", "-");
        strAppInfo += "#Device Culture:" + getDefaultLocale();
        strAppInfo += "#Wi-fi:" + haveWifi(context);
        strAppInfo += "#Mobile Data:" + haveMobileDataConnection(context);
        return strAppInfo;
    }

    /**
     * Method is used to check whether the internet is available or not
     * @param context instance of application context
     * @return true, if internet is available, else return false
     */
    public static boolean isInternetAvailable(Context context ) {
        boolean isInternetAvailable=false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no default network, which counts as
            // offline.
            isInternetAvailable=networkInfo != null && networkInfo.isConnected();
        } catch (Exception ex) {
            isInternetAvailable=false;
            Log.e(TAG," isInternetAvailable error:",ex);
            // If the connectivity service itself fails, falls back to asking about wifi and mobile
            // networks individually.
            if(haveWifi(context) || haveMobileDataConnection(context)){
                isInternetAvailable=true;
            }
        }
        return isInternetAvailable;
    }

    /**
     * Method is used to check whether the wifi connection is available or not
     * @param context instance of application context
     * @return true, if &quot;wifi&quot; connection is available, else return false
     */
    public static boolean haveWifi(Context context) {
        boolean connected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nwkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            connected = nwkInfo != null && nwkInfo.isConnected();
        } catch (Exception ex) {
            connected = false;
            Log.e(TAG," haveWifi error:",ex);
        }
        return connected;
    }

    /**
     * Method is used to check whether the mobile connectivity available or not
     * @param context instance of application context
     * @return true, if mobile connection supports, else return false
     */
    public static boolean haveMobileDataConnection(Context context) {
        boolean connected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nwkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            connected = nwkInfo != null && nwkInfo.isConnected();
        } catch (Exception ex) {
            connected = false;
            Log.e(TAG," haveMobileDataConnection error:",ex);
        }
        return connected;
    }

    /**
     * Method is used to get the default language settings of device
     * @return locale name of device
     */
    public static String getDefaultLocale(){
        Process process = null;
        String localeName = "";
        try {
            // Reads system properties through the getprop command. When a property is unset,
            // readLine may return null or "", so the result can be "-" or contain "null".
            process = Runtime.getRuntime().exec(new String[]{"getprop", "persist.sys.language"});
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            localeName = bufferedReader.readLine();
            process = Runtime.getRuntime().exec(new String[]{"getprop", "persist.sys.country"});
            bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            localeName += "-"+bufferedReader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
            localeName = "";
        }
        if (process != null) {
            // Only the second process is destroyed; the first reference has already been replaced.
            process.destroy();
        }
        return localeName;
    }

    /**
     * Method is used to calculate kilocalorie value
     * @param fInputWeightValue weight value which is used to calculate kkcal
     * @return kilocalorie value
     */
    public static int getBMRKCal(double fInputWeightValue) throws ParseException {
        // Harris–Benedict style estimate; the metric and US branches use different coefficient
        // sets on the same kilogram and centimetre inputs, which are converted to pounds and
        // inches in the US branch.
        double dBMRKCal = 0.0d;
        int iMeasurementUnit = 0;
        // Assigned but never read below.
        iMeasurementUnit = Constants.METRIC_FORMAT.equals("Metric") ? 1 : 2;
        // Age in whole years from Constants.DOB to now. Whole-year truncation means a birthday
        // changes the result.
        int iAgeYears = Years.yearsBetween(new DateTime(Constants.DOB).toDateMidnight(), new DateTime()).getYears();

        // Measurement Unit Selected is Metric.
        if (Constants.METRIC_FORMAT.equals("Metric")) {
            // Calculate BMR, if Selected Gender is Male.
            if (Constants.Gender == 1) {// Male.
                // Example, male, metric, 80 kg, 180 cm, 40 years: 66.473 + 1100.08 + 900.594 -
                // 270.2 = 1796.9, returned as 1796.
                dBMRKCal = 66.473d + (13.751 * fInputWeightValue)
                        + (5.0033 * Constants.HeightCM)
                        - (6.755 * iAgeYears);

            } // if (Constants.Gender == 1).
            // Calculate BMR, if Selected Gender is Female.
            else if (Constants.Gender == 2) { // Female.
                dBMRKCal = 655.0955d + (9.463 * fInputWeightValue)
                        + (1.8496 * Constants.HeightCM)
                        - (4.6756 * iAgeYears);

            } // if (Constants.Gender == 2).
        }
        // Measurement Unit Selected is US.
        else {
            // Calculate BMR, if Selected Gender is Male.
            if (Constants.Gender == 1) {// Male.
                dBMRKCal = 66.473d + (6.23 * (fInputWeightValue * 2.205))
                        + (12.7 * (Constants.HeightCM / 2.54))
                        - (6.755 * iAgeYears);
            } // if (Constants.Gender == 1).
            // Calculate BMR, if Selected Gender is Female.
            else if (Constants.Gender == 2) { // Female.
                dBMRKCal = 655.0955d + (4.35 * (fInputWeightValue * 2.205))
                        + (4.7 * (Constants.HeightCM / 2.54))
                        - (4.6756 * iAgeYears);

            } // if (Constants.Gender == 2).
        } // else
        // Truncates toward zero rather than rounding.
        return (int) dBMRKCal;
    }

    /**
     * Converts "HH:mm" into minutes since midnight, e.g. "07:30" gives 450. Null or empty input
     * gives 0.
     */
    public static  int convertTimeIntoMinutes(String selectedTime)
    {
        int selectedTimeInMinutes = 0;

        String strTimeFormat = "HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(strTimeFormat, Locale.getDefault());

        Date dtSelectedTime = null;
        if (selectedTime != null && selectedTime.length() > 0) {
            try {
                // On a parse failure dtSelectedTime stays null and setTime below throws a
                // NullPointerException, which is not caught.
                dtSelectedTime = sdf.parse(selectedTime);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Calendar mCalendar = Calendar.getInstance();
            mCalendar.setTime(dtSelectedTime);
            int hours = mCalendar.get(Calendar.HOUR_OF_DAY);
            int minutes = mCalendar.get(Calendar.MINUTE);
            selectedTimeInMinutes = hours * 60 + minutes;
        }

        return selectedTimeInMinutes;
    }

    /**
     * Inverse of convertTimeIntoMinutes; hours wrap past 23, so 1530 minutes gives "01:30" with
     * padding. Minutes are always padded, hours only on request.
     */
    public static  String convertMinutesIntoTime(int minutes, boolean addLeadingZeroToLessThanTen) {

        int hours = minutes / 60;
        int remainingMin = minutes % 60;

        // In case of hours is greater than 24.
        while (hours > 23) {
            hours = hours - 24;
        }

        String strHour = String.valueOf(hours);
        String strMin = String.valueOf(remainingMin);
        if(addLeadingZeroToLessThanTen){
            if (strHour.length() ==2 ) {
                // Do Nothing.
            } else {
                strHour= "0" + strHour;
            }

        }
        if (strMin.length() ==2 ) {
            // Do Nothing.
        } else {
            strMin= "0" + strMin;
        }

        return strHour + ":" + strMin;
    }

    /**
     * Sums the detail rows belonging to one date into a daily ASMeasurement. The list must be
     * non-empty, because the id and user are taken from its first element even when no row matches
     * the date.
     */
    public static ASMeasurement getASMeasurementsToInsert(ArrayList<ASMeasurementDetail> objASMeasurementDetailsList,String measurementDate)
    {
        ASMeasurement objASMeasurement=new ASMeasurement();

        for (ASMeasurementDetail objASMeasurementDetail : objASMeasurementDetailsList)
        {
            if(objASMeasurementDetail.getMeasurementDate().equals(measurementDate))
            {
                objASMeasurement.setTotalStepsWalked(objASMeasurement.getTotalStepsWalked()+objASMeasurementDetail.getStepWalked()) ;
                objASMeasurement.setTotalStepsRun(objASMeasurement.getTotalStepsRun()+objASMeasurementDetail.getStepRun());
                objASMeasurement.setTotalIntensiveDuration(objASMeasurement.getTotalIntensiveDuration()+objASMeasurementDetail.getIntensiveDuration()) ;
                objASMeasurement.setTotalNormalDuration(objASMeasurement.getTotalNormalDuration()+objASMeasurementDetail.getNormalDuration());
            }

        }

        int totalSteps=objASMeasurement.getTotalStepsRun()+objASMeasurement.getTotalStepsWalked();
        int totalDuration=objASMeasurement.getTotalNormalDuration()+objASMeasurement.getTotalIntensiveDuration();
        // Reward level is computed from walked plus run steps against the step goal held in the
        // current user's settings.
        objASMeasurement.setSmileLevel(getSmileRewadBasedOnTotalStepsWalked(totalSteps,Constants.currentUserActivitySensorSettings.getGoalSteps()));

        objASMeasurement.setTotalSteps(totalSteps);
        objASMeasurement.setTotalDuration(totalDuration);

        objASMeasurement.setASMeasurementId(objASMeasurementDetailsList.get(0).getASMeasurementID());
        objASMeasurement.setUserId(objASMeasurementDetailsList.get(0).getUserId());
        // Walked and run distances use separate stride lengths; total distance is their sum and
        // the mile values are derived from the kilometre values.
        objASMeasurement.setTotalNormalDistanceKm(Utilities.getDistanceBasedOnStepsWalked(objASMeasurement.getTotalStepsWalked(),Constants.currentUserActivitySensorSettings.getStrideWalkCM()));
        objASMeasurement.setTotalIntensiveDistanceKm(Utilities.getDistanceBasedOnStepsWalked(objASMeasurement.getTotalStepsRun(),Constants.currentUserActivitySensorSettings.getStrideRunCM()));
        objASMeasurement.setTotalDistanceKm(objASMeasurement.getTotalNormalDistanceKm() + objASMeasurement.getTotalIntensiveDistanceKm());
        objASMeasurement.setTotalNormalDistanceMiles( Utilities.convertKmToMiles(objASMeasurement.getTotalNormalDistanceKm()));
        objASMeasurement.setTotalIntensiveDistanceMiles( Utilities.convertKmToMiles(objASMeasurement.getTotalIntensiveDistanceKm()));
        objASMeasurement.setTotalDistanceMiles( Utilities.convertKmToMiles(objASMeasurement.getTotalDistanceKm()));

        objASMeasurement.setStrideWalkCm(Constants.currentUserActivitySensorSettings.getStrideWalkCM());
        objASMeasurement.setStrideRunCm(Constants.currentUserActivitySensorSettings.getStrideRunCM());

        objASMeasurement.setMeasurementDate(measurementDate);
        objASMeasurement.setFatBurntGram(0.0);
        objASMeasurement.setFatBurntOunce(0.0);


        objASMeasurement.setGoalUnit(Constants.currentUserActivitySensorSettings.getGoalUnit());

        // The calorie goal is copied only when the goal unit is Calories; otherwise it keeps the
        // ASMeasurement default.
        if(Constants.currentUserActivitySensorSettings.getGoalUnit()== Enumeration.GoalUnit.Calories.getValue()){
            objASMeasurement.setCalorieGoal(Constants.currentUserActivitySensorSettings.getCalorieGoal());
        }

        objASMeasurement.setGoal(Constants.currentUserActivitySensorSettings.getGoalSteps());
        objASMeasurement.setBMR(Constants.currentUserActivitySensorSettings.getBMR());
        // Scales BMR by 100 * 1440 / 18 and then by 125, all as an integer; the cast to long
        // truncates before the multiply by 125.
        long BMRDailyCal = (long) (objASMeasurement.getBMR() * 100 * 1440 / 18.00d) * 125L;
        // Per-step calories times steps plus the BMR term, divided by 1,000,000 and by 1,000. The
        // float divisor makes the intermediate float precision before the final double division.
        objASMeasurement.setDailyCalConsumption((Constants.currentUserActivitySensorSettings.getCalorieBurnedPerStep() * objASMeasurement.getTotalSteps() + BMRDailyCal) / 1000000.00f / 1000.0);

        return objASMeasurement;
    }


    /**
     * Splits the goal into thirds using integer division, e.g. goal 10000 gives 3333. Then 0..3332
     * gives Level0, 3333..6666 Level1, 6667..9999 Level2, above 10000 Level3.
     */
    public static  int getSmileRewadBasedOnTotalStepsWalked(int totalSteps,int goalCount)
    {
        int smileRewardValue=Enumeration.SmileReward.Level0.getValue();
        int oneThirdOfGoal=goalCount/3;

        if(totalSteps<oneThirdOfGoal)
            smileRewardValue=Enumeration.SmileReward.Level0.getValue();
        else if(totalSteps>=oneThirdOfGoal && totalSteps<=(oneThirdOfGoal*2))
            smileRewardValue=Enumeration.SmileReward.Level1.getValue();
        else if(totalSteps>(oneThirdOfGoal*2) && totalSteps<=(oneThirdOfGoal*3))
            smileRewardValue=Enumeration.SmileReward.Level2.getValue();
        else if(totalSteps>goalCount)
            smileRewardValue=Enumeration.SmileReward.Level3.getValue();

        return  smileRewardValue;
    }

    /**
     * Method is used to calculate the basal metabolic rate
     * @param fInputWeightValue input weight value
     * @return value of BMR
     */
    public static int calculateBMR(double fInputWeightValue) throws ParseException {

        double dBMRKCal = 0.0d;
        int iAgeYears = Years.yearsBetween(new DateTime(Constants.DOB).toDateMidnight(), new DateTime()).getYears();

        // Measurement Unit Selected is Metric.
        if (Constants.METRIC_FORMAT.equals("Metric")) {
            // Calculate BMR, if Selected Gender is Male.
            if (Constants.Gender == 1) // Male.
                dBMRKCal = 66.473d + (13.751 * fInputWeightValue)
                        + (5.0033 * Constants.HeightCM)
                        - (6.755 * iAgeYears);

                // Calculate BMR, if Selected Gender is Female.
            else if (Constants.Gender == 2) // Female.
                dBMRKCal = 655.0955d + (9.463 * fInputWeightValue)
                        + (1.8496 * Constants.HeightCM)
                        - (4.6756 * iAgeYears);
        }
        // Measurement Unit Selected is US.
        else {
            // Calculate BMR, if Selected Gender is Male.
            if (Constants.Gender == 1) // Male.
                dBMRKCal = 66.473d + (6.23 * (fInputWeightValue * 2.205))
                        + (12.7 * (Constants.HeightCM / 2.54))
                        - (6.755 * iAgeYears);

                // Calculate BMR, if Selected Gender is Female.
            else if (Constants.Gender == 2) // Female.
                dBMRKCal = 655.0955d + (4.35 * (fInputWeightValue * 2.205))
                        + (4.7 * (Constants.HeightCM / 2.54))
                        - (4.6756 * iAgeYears);
        }

        return (int) dBMRKCal;
    }



    /**
     * Method is used to get the device name
     * @return device name
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the manufacturer when the model already starts with it. The comparison
        // is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Method is used to get the android version
     * @return android version
     */
    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Method is used to capitalize the device model
     * @param strDeviceText device name
     * @return text with a capitalized first letter
     */
    private static String capitalize(String strDeviceText) {
        // Null or empty input gives "" rather than throwing.
        if (strDeviceText == null || strDeviceText.length() == 0) {
            return "";
        }
        char first = strDeviceText.charAt(0);
        if (Character.isUpperCase(first)) {
            return strDeviceText;
        } else {
            return Character.toUpperCase(first) + strDeviceText.substring(1);
        }
    }

    /**
     * Method is used to get current application version name
     * @param context instance of application context
     * @return application version name
     */
    public static String getCurrentApplicationVersion(Context context) {
        String strCurrentAppVersion="";
        PackageManager objPackageManager = context.getPackageManager();
        PackageInfo objPkgInfo;
        try{
            objPkgInfo = objPackageManager.getPackageInfo(context.getPackageName(), 0);
            // Returns "" when the package lookup fails.
            strCurrentAppVersion = objPkgInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strCurrentAppVersion;
    }

    public static String getLocalizedTextForGlucoseSugarLevel(Context context,double fSugarLevel,String strMeasurementUnit) {
        String strMGBusMMOL="";
        // Readings outside the meter range are shown as Low/High text: mg/dL at or below 20 or
        // above 630, mmol/L at or below 1.1 or above 35.0.
        if( strMeasurementUnit.equals("mg_dL")){
            // A value of exactly 20 mg/dL shows as Low here, while isInvalidValue treats 20 as
            // valid.
            if(fSugarLevel<=20.0)
                strMGBusMMOL= context.getString(R.string.Glucose_SugarLevel_Low);
            else if (fSugarLevel>630.0)
                strMGBusMMOL=  context.getString(R.string.Glucose_SugarLevel_High);
            else
                strMGBusMMOL=Math.round(fSugarLevel)+"";

        }else{
            // Rounds to one decimal before the range checks, so 1.14 becomes 1.1 and shows as Low.
            Double dSugarLevel= Math.round(fSugarLevel * 10.0) / 10.0;
            if(dSugarLevel<=1.1)
                strMGBusMMOL= context.getString(R.string.Glucose_SugarLevel_Low);
            else if (dSugarLevel>35.0)
                strMGBusMMOL=  context.getString(R.string.Glucose_SugarLevel_High);
            else
                strMGBusMMOL=String.format(getLocale(Constants.LANGUAGE), "%,.1f",dSugarLevel);
        }
        return strMGBusMMOL;
    }

    /**
     * Expects "ll-CC" or "ll_CC", e.g. "de-DE". Text without a separator, such as "de", is taken
     * as the language alone.
     */
    public static Locale getLocale(String localeText){
        String lang="";
        String country="";
        String[] locale=new String[]{localeText, ""};
        if(localeText.contains("-")){
            locale=  localeText.split("-");
        }
        else if(localeText.contains("_")){
            locale=   localeText.split("_");
        }
        lang=locale[0];
        country=locale[1];
        return new Locale(lang, country);
    }

    /**
     * Method is used to the locality
     * @param localeText language text
     * @param context instance of application context
     */
    public static void setLocale(String localeText,Context context){
        Locale locale = getLocale(localeText);
        // Changes both the JVM default locale and the resource configuration, so later
        // Locale.getDefault() calls and string resources follow it.
        Locale.setDefault(locale);
        Configuration config = context.getResources().getConfiguration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /**
     * Method is used to set the locality
     * @param locale language value
     * @param context instance of application context
     */
    public static void setLocale(Locale locale,Context context){
        Locale.setDefault(locale);
        Configuration config = context.getResources().getConfiguration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public static void checkAddedBluetoothDevices(){
        Cursor deviceCursor = null;
        try{
            // Lists devices trusted by the current user; USER_ID is concatenated into the SQL as a
            // number.
            String selectQuery="SELECT Distinct D.DeviceID, D.DeviceName, D.DeviceClassId, D.Unit, D.NoOfSupportedUsers FROM "
                    + "Devices"
                    + " as D join "+ "DeviceClientRelationship"
                    +" DCR on D.DeviceId = DCR.DeviceId Where DCR."
                    + "UserId" + " = " + Constants.USER_ID + "  And ifNull(DCR."
                    + "IsTrusted" + ", 0) = 1  Order By D." + "DeviceID";
                    deviceCursor = DatabaseManager.getInstance().openDatabase().rawQuery(selectQuery, null);
            boolean bIsBtDevicesAvailable = false;
            if (deviceCursor != null) {
                if (deviceCursor.moveToFirst()) {
                    while (!deviceCursor.isAfterLast()) {
                        String deviceName = deviceCursor.getString(deviceCursor.getColumnIndex("DeviceName"));
                        // Any one of these model names counts as an added Bluetooth device; the
                        // loop stops at the first match.
                        if (deviceName.equals("SBF70")
                                || deviceName.equals("SAS75")
                                || deviceName.equals("SBM67")
                                || deviceName.equals("SBM37")
                                || deviceName.equals("SBC53")
                                || deviceName.equals("SBF72")
                                || deviceName.equals("SBF73") ) {
                            bIsBtDevicesAvailable = true;
                            Constants.isBluetoothDevicesAdded = true;
                            break;
                        }
                        deviceCursor.moveToNext();
                    }
                }
            }
            // Reached only when the query succeeded; a null cursor throws here and is handled by
            // the catch.
            deviceCursor.close();
            if(!bIsBtDevicesAvailable){
               // With no listed model, an activity sensor with a stored MAC address still counts
               // as an added Bluetooth device.
               if( Constants.currentUserActivitySensorSettings.getMacAddress()!=null && Constants.currentUserActivitySensorSettings.getMacAddress().length()>0){
                   Constants.isBluetoothDevicesAdded=true;
               }else{
                   Constants.isBluetoothDevicesAdded=false;
               }
            }
        }
        catch (Exception ex){
            // On failure Constants.isBluetoothDevicesAdded keeps its previous value.
            Log.e(TAG,"showSelectedDevices : " + ex);
        }
        finally {
            // Releases the database on every path, matching the openDatabase call above.
            DatabaseManager.getInstance().closeDatabase();
        }
    }



    /**
     * Same query as checkAddedBluetoothDevices; only the model "BM75" counts as an NFC device.
     */
    public static void checkAddedNfcDevices(){
        Cursor deviceCursor = null;
        try{
            String selectQuery="SELECT Distinct D.DeviceID, D.DeviceName, D.DeviceClassId, D.Unit, D.NoOfSupportedUsers FROM "
                    + "Devices"
                    + " as D join "+ "DeviceClientRelationship"
                    +" DCR on D.DeviceId = DCR.DeviceId Where DCR."
                    + "UserId" + " = " + Constants.USER_ID + "  And ifNull(DCR."
                    + "IsTrusted" + ", 0) = 1  Order By D." + "DeviceID";
            deviceCursor = DatabaseManager.getInstance().openDatabase().rawQuery(selectQuery, null);
            boolean bIsNfcDevicesAvailable = false;
            if (deviceCursor != null) {
                if (deviceCursor.moveToFirst()) {
                    while (!deviceCursor.isAfterLast()) {
                        String deviceName = deviceCursor.getString(deviceCursor.getColumnIndex("DeviceName"));
                        if(deviceName.equals("BM75")){
                            bIsNfcDevicesAvailable = true;
                            Constants.isNfcDevicesAdded=true;
                            break;
                        }

                        deviceCursor.moveToNext();
                    }
                }
            }
            deviceCursor.close();
            if(!bIsNfcDevicesAvailable){
                Constants.isNfcDevicesAdded=false;
            }
        }
        catch (Exception ex){
            // On failure Constants.isNfcDevicesAdded keeps its previous value.
            Log.e(TAG,"showSelectedDevices : " + ex);
        }
        finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * method is used to measure the width of a text
     * @param stringtoGetWidth input string
     * @return width of the text bounds in pixels
     */
    public static int getStringWidth(String stringtoGetWidth){
        int width=0;
        if(stringtoGetWidth!=null && stringtoGetWidth.length()>0) {
            Rect bounds = new Rect();
            Paint textPaint = new Paint();
            // Measures at a fixed size of 12 px with the default typeface, not at the size of any
            // particular view.
            textPaint.setTextSize(12.0F);
            textPaint.setTypeface(Typeface.DEFAULT);
            // getTextBounds gives the inked bounds, which can be narrower than the advance width
            // from measureText.
            textPaint.getTextBounds(stringtoGetWidth, 0, stringtoGetWidth.length(), bounds);
            width = bounds.width();
        }

        return width;
    }



    /**
     * Method is used to check the battery value, based on this view will be updated
     * @param weightMeasurmentAverage weight measurement average value
     * @param impedenceAverage impedence average value
     * @param objScaleMeasurement scale measurement
     * @return true, if battery value is between 6 and 75 and the measurement points to a weak battery, else return false
     */
    public static boolean isBatteryLevelDialogNeedToShow(float weightMeasurmentAverage,int impedenceAverage,ScaleMeasurement objScaleMeasurement){

        // Shows the dialog only for a battery level of 6 to 75, and only when impedance is missing
        // while weight is present, or when the average impedance is over 1000 and at least 300
        // above this measurement's impedance.
        if(objScaleMeasurement!=null && Constants.currentBatteryLevel>=6.0F && Constants.currentBatteryLevel<=75.0F &&
                ((impedenceAverage == 0 && weightMeasurmentAverage > 0) || (impedenceAverage - objScaleMeasurement.getImpedance() >= 300 && impedenceAverage > 1000))){

            return true;
        }
        return false;
    }

    /**
     * Dates earlier than now today show only the time; older dates show the configured date
     * format. Dates at or after now return "".
     */
    public static String getFormattedConnectionStatusTime(Date strFormattedDate) {
        String strTime = "";

        String strTimeFormat = null;
        Date dCurrentDate = new Date();

        long lStoredDate = strFormattedDate.getTime();
        long lCurrentDate = dCurrentDate.getTime();
        if (lStoredDate<lCurrentDate) {
            long difference = dCurrentDate.getTime() - strFormattedDate.getTime();
            // Whole 24-hour periods, not calendar days: a time from yesterday evening less than 24
            // hours ago still counts as 0 and shows only the time.
            long daysBetween = (difference / (1000 * 60 * 60 * 24));
            if (daysBetween==0)
            {
                if(Constants.TIME_FORMAT.startsWith("24"))
                    strTimeFormat = "HH:mm";
                else if(Constants.TIME_FORMAT.startsWith("12"))
                    strTimeFormat = "hh:mm a";

                // If TIME_FORMAT starts with neither "24" nor "12", the pattern is null and the
                // SimpleDateFormat constructor throws.
                SimpleDateFormat sdf = new SimpleDateFormat(strTimeFormat, Locale.getDefault());
                strTime =  sdf.format(strFormattedDate);
            }
            else
            {
                strTimeFormat = Constants.DATE_FORMAT;
                SimpleDateFormat sdf = new SimpleDateFormat(strTimeFormat,Locale.getDefault());
                strTime =  sdf.format(strFormattedDate);
            }
        }
        return strTime;
    }

    /*
    * This method checks whether the internet connection may be used according to the user's sync settings
    * */
    public static boolean isInternetTobeUsed(Context context) {
        // Despite the name, true means the internet may be used.
        boolean isBlockedInternet = false;
        Cursor cursor = null;
        SQLiteDatabase oObbetiaDatabase = null;
        try {
            oObbetiaDatabase = DatabaseManager.getInstance().openDatabase();
            String qryUserSyncSettings = "SELECT * FROM " + "UserSyncSettings" + " WHERE UserId=" + Constants.USER_ID;
            cursor = oObbetiaDatabase.rawQuery(qryUserSyncSettings, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                int isAutoSync = cursor.getInt(cursor.getColumnIndex(
                        "IsAutoSync"));
                // With auto sync off, the result stays false whatever the connection.
                if (isAutoSync > 0) {
                    int isWireless = cursor.getInt(cursor.getColumnIndex(
                            "Wireless"));
                    if ((isWireless > 0 && haveWifi(context))
                            || (cursor.getInt(cursor.getColumnIndex("MobileDataConnection")) > 0 && haveMobileDataConnection(context)))
                        isBlockedInternet = true;
                }
            } else {
                // Without a sync-settings row, user ids 1 to 9 may use any available connection;
                // other ids may not.
                if (Constants.USER_ID > 0 && Constants.USER_ID < 10 && isInternetAvailable(context)) {
                    isBlockedInternet = true;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG," isInternetTobeUsed - error:",ex);
        }finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // closeDatabase is called only when openDatabase succeeded, keeping the open and close
            // calls balanced.
            if (oObbetiaDatabase != null)
                DatabaseManager.getInstance().closeDatabase();
        }
        return isBlockedInternet;
    }

    public static String getAccessTokenJsonData(boolean isAccessToken,String accessToken)
    {
        // Uses the identifier held in Constants.FINAL_IDENTIFIER.
        return getAccessTokenJsonData(isAccessToken,accessToken,Constants.FINAL_IDENTIFIER);
    }

    /**
     * Method is used to get the json data, which contains identifier, access token information
     * @param isAccessToken based on the value, can select the accessToken or CurrentAccessToken
     * @param accessToken access token
     * @param FINAL_IDENTIFIER identifier used for the service response decryption
     * @return json data, which contains accessToken information
     */
    public static String getAccessTokenJsonData(boolean isAccessToken,String accessToken,String FINAL_IDENTIFIER)
    {
        // Values are inserted without escaping, so a quote or backslash in any of them breaks the
        // JSON. Unlike getJSONString, quotes here are plain, not backslash-escaped.
        String requestJSONData = "{"; // JSON string to be passed.
        // Add User Name.
        requestJSONData += "\"UserName\":" + "\""
                + Constants.EMAIL_ID + "\"" + ",";
        // Add Encrypted Password.
        requestJSONData += "\"Password\":" + "\""
                + Constants.encryptedPassword + "\"" + ",";

        // Add Final Identifier for service response decryption.
        requestJSONData += "\"FinalIdentifier\":" + "\""
                + FINAL_IDENTIFIER + "\"" + ",";

        // Access Token.
        if(isAccessToken)
            requestJSONData += "\"AccessToken\":" + "\""+ accessToken + "\"" + ",";
        else
            requestJSONData += "\"CurrentAccessToken\":" + "\""+ accessToken + "\"" + ",";

        // Application Version
        requestJSONData += "\"ApplicationVersion\":" + "\"" + Constants.APP_TYPE_AND_ORIGINAL_VERSION+ "\"" + ",";

        // Login Platform.
        requestJSONData += "\"LoginPlatform\":" + "\"" + "Android" + "\"";

        requestJSONData += "}";
        return requestJSONData;
    }

    public static void updateToolbar(final Activity context, final int currentCheckpoint) {
        if (context != null) {
            // Expects the activity layout to contain R.id.toolbar with ivInfo and tvSave inside
            // it; otherwise this throws a NullPointerException.
            Toolbar mToolbar = (Toolbar) context.findViewById(R.id.toolbar);
            mToolbar.setVisibility(View.VISIBLE);
            ImageView infoBtn = (ImageView) mToolbar.findViewById(R.id.ivInfo);
            infoBtn.setVisibility(View.VISIBLE);
            infoBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.nv_info));
            ((TextView) mToolbar.findViewById(R.id.tvSave)).setVisibility(View.GONE);
            infoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent objIntent = new Intent(context, SettingsInfoScreen.class);
                    // Passes the checkpoint so the info screen knows which step it was opened
                    // from.
                    objIntent.putExtra("currentCheckpoint", currentCheckpoint);
                    context.startActivity(objIntent);
                }
            });
        }

    }

    /**
     * Method is used to convert kilogram to pound value
     * @param kgValue kilogram value
     * @param isLargeRange true to clamp to 11 - 441 lbs, false to clamp to 3.3 - 46.5 lbs
     * @return pound value
     */
    public static double convertKgToPound(double kgValue,boolean isLargeRange)
    {
        double poundValue=0;
        // Zero stays 0 and skips clamping, so it can fall below the 3.3 and 11 lb minimums.
        if(kgValue!=0) {
            // The float cast drops precision, e.g. 70 kg gives about 154.32 lb.
            poundValue =(float) ( kgValue * 2.20462d);
            if(isLargeRange) {
                //So that it must not exceed the Pound value 441.0f lbs.
                if (poundValue > 441.0f)
                    poundValue = 441.0f;
                //So that it must not go below the Pound value 11.0f lbs.
                if (poundValue < 11.0f)
                    poundValue = 11.0d;
            }else
            {
                //So that it must not exceed the Pound value 46.5 lbs.
                if (poundValue > 46.5f)
                    poundValue = 46.5f;
                //So that it must not go below the Pound value 3.3 lbs.
                if (poundValue < 3.3d)
                    poundValue = 3.3d;
            }
        }
        return poundValue;
    }


    public static double convertKmToMiles(double kmValue)
    {
        double milesValue=0;
        if(kmValue!=0) {
            // 1 km is 0.621371192 miles, so 10 km gives about 6.214 miles.
            milesValue = kmValue *  0.621371192;
        }
        return milesValue;
    }

    public static double convertMilesToKm(double miles)
    {
        double kmValue=0;
        if(miles!=0) {
            // 1 mile is exactly 1.609344 km.
            kmValue = miles * 1.609344d;
        }
        return kmValue;
    }

    public static  double getDistanceBasedOnStepsWalked(int totalStepsWalked,int strideInCMS)
    {
        double distanceTotalInKms = 0;
        if (totalStepsWalked != 0) {

            double TotalStridesCMS = 0;
            // Per Step Variable is in cm's
            if (strideInCMS != 0) {
                // Despite the name, this holds the stride in metres, e.g. 75 cm gives 0.75.
                TotalStridesCMS = (double)strideInCMS / 100;
            }
            // Steps times stride in metres divided by 1000 gives km, e.g. 10000 steps at 75 cm is
            // 7.5 km. A stride of 0 gives 0 km.
            distanceTotalInKms = totalStepsWalked * TotalStridesCMS / 1000d;

        }
        return  distanceTotalInKms;

    }

    /**
     * Returns 0 for 20..630 mg/dL inclusive and 1 otherwise; it is written into the JSON as
     * IsInvalidData.
     */
    private static int isInvalidValue(int value){
        if(value>=20 && value<=630)
            return 0;
        else
            return 1;
    }

    /** calculateBMR for a weight held as float. */
    public static int calculateBMR(float fInputWeightValue) throws ParseException {
        return calculateBMR((double) fInputWeightValue);
    }

    /** convertKgToPound for a weight held as float. */
    public static double convertKgToPound(float kgValue, boolean isLargeRange) {
        return convertKgToPound((double) kgValue, isLargeRange);
    }

    /**
     * Reads the whole stream as UTF-8 text. A gzip body (the web calls ask for gzip themselves,
     * so it is not unpacked for them) is recognised by its magic bytes and unpacked.
     */
    public static String readInputStream(InputStream inputStream) throws IOException {
        BufferedInputStream buffered = new BufferedInputStream(inputStream);
        buffered.mark(2);
        int first = buffered.read();
        int second = buffered.read();
        buffered.reset();
        InputStream source = (first == 0x1f && second == 0x8b) ? new GZIPInputStream(buffered) : buffered;
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            copy(source, text);
            return new String(text.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            source.close();
        }
    }

    /** The decimal separator of the app's language. */
    public static String getSeparator(Context context) {
        return context.getString(R.string.separator);
    }

    /** The AM and PM texts of the app's language. */
    public static String[] getStringMeridian(Context context) {
        return context.getResources().getStringArray(R.array.time_ampm);
    }

    /**
     * Height factor of the overview slides for the screen height. The overview knows the factors
     * 1.47 to 7.7; the height bands they are chosen for are a plain choice.
     */
    public static float getMultiplicationFactorForHeight(Context context) {
        int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
        if (heightPixels <= 800) {
            return 1.47f;
        } else if (heightPixels <= 1280) {
            return 2.5f;
        } else if (heightPixels <= 1920) {
            return 3.7f;
        } else if (heightPixels <= 2160) {
            return 4.0f;
        } else if (heightPixels <= 2560) {
            return 5.55f;
        } else if (heightPixels <= 2960) {
            return 5.7f;
        }
        return 7.7f;
    }

    /**
     * Copies the database file databaseName (the plain copy DatabaseHelper.decryptDataBase writes)
     * into the app's external files folder as targetName, where the log export zips it.
     */
    public static void copyDatabaseToSdCard(Context context, String databaseName, String targetName) {
        File database = context.getDatabasePath(databaseName);
        File target = new File(context.getExternalFilesDir(null), targetName);
        try (InputStream in = new FileInputStream(database); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        } catch (IOException e) {
            Log.e(TAG, "copyDatabaseToSdCard()", e);
            log.error("copyDatabaseToSdCard() - ", e);
        }
    }

    /**
     * The crash report the crash dialog appends to (crash_report.txt in the external files
     * folder), escaped to sit inside a JSON string; "" when there is none.
     */
    public static String getUncaughtExceptionLog(Context context) {
        File report = new File(context.getExternalFilesDir(null), "crash_report.txt");
        if (!report.exists()) {
            return "";
        }
        try (InputStream in = new FileInputStream(report)) {
            String quoted = JSONObject.quote(readInputStream(in));
            return quoted.substring(1, quoted.length() - 1);
        } catch (IOException e) {
            Log.e(TAG, "getUncaughtExceptionLog()", e);
            log.error("getUncaughtExceptionLog() - ", e);
            return "";
        }
    }

    /** The day of date against today: negative before, 0 today, positive after. */
    public static int compareDate(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        return startOfDay(day).compareTo(startOfDay(Calendar.getInstance()));
    }

    /** The date and time against now: negative before, 0 now, positive later. */
    public static int compareTime(Date date) {
        return date.compareTo(new Date());
    }

    public static boolean isSameDay(Calendar first, Calendar second) {
        return first.get(Calendar.ERA) == second.get(Calendar.ERA)
                && first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /** The user's age in whole years from Constants.DOB; 0 while no birth date is known. */
    public static int getAge() {
        if (TextUtils.isEmpty(Constants.DOB)) {
            return 0;
        }
        return Years.yearsBetween(new DateTime(Constants.DOB).toLocalDate(), new DateTime().toLocalDate()).getYears();
    }

    /**
     * Basal metabolic rate in kcal by Mifflin-St Jeor: 10 x kg + 6.25 x cm - 5 x age, plus 5 for
     * men and minus 161 for women. The gender is the user's, or the biological gender for a user
     * of diverse gender; with neither male nor female the result is 0, as in calculateBMR.
     *
     * @param weightValue body weight
     * @param isWeightInPound true when weightValue is in pounds
     */
    public static int calculateMifflinBMRWithWeightKG(double weightValue, boolean isWeightInPound) {
        double weightKg = isWeightInPound ? weightValue / 2.20462d : weightValue;
        int gender = Constants.Gender == Enumeration.Gender.Diverse.getGender() ? Constants.BiologicalGender : Constants.Gender;
        double bmr = 10.0d * weightKg + 6.25d * Constants.HeightCM - 5.0d * getAge();
        if (gender == Enumeration.Gender.Male.getGender()) {
            return (int) Math.round(bmr + 5.0d);
        } else if (gender == Enumeration.Gender.Female.getGender()) {
            return (int) Math.round(bmr - 161.0d);
        }
        return 0;
    }

    /**
     * Active metabolic rate: the BMR times the physical activity level of the scale's activity
     * level 1 (little exercise, 1.2) to 5 (very high, 1.9); 0 for any other level.
     */
    public static int calculateAMRPalWithActivityLevel(int activityLevel, int bmrKCal) {
        double[] pal = {1.2d, 1.375d, 1.55d, 1.725d, 1.9d};
        if (activityLevel < 1 || activityLevel > pal.length) {
            return 0;
        }
        return (int) Math.round(bmrKCal * pal[activityLevel - 1]);
    }

    private static Calendar startOfDay(Calendar calendar) {
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
