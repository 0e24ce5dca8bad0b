package com.obbetia.connect.healthmanager.core.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.R;
import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;

import org.joda.time.DateTime;
import org.joda.time.Years;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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

/**
 * Shared helpers of the app: record and version numbers, locale, connectivity, device
 * information, unit and time conversions, and the body calculations (BMR, AMR, age). The
 * methods it shares with com.cydezo.util.Utilities carry the same bodies.
 */
public class Utilities {

    private static final Logger log = LoggerFactory.getLogger(Utilities.class);
    private static final String TAG = "Utilities";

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
     * Method is used to get the device information, which include device model, android version,app
     * culture,device culture etc
     * @param context instance of application context
     * @return device information details
     */
    public static String getDeviceInfo(Context context ){
        // Fields are joined with '#', so the receiver can split on that character.
        String strAppInfo = "";
        strAppInfo = "Manufacturer:" + Build.MANUFACTURER;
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
    public static int calculateBMR(float fInputWeightValue) throws ParseException {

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

    /**
     * Expects "ll-CC" or "ll_CC", e.g. "de-DE". Text without a separator leaves both parts null,
     * and a language-only value such as "de" causes an ArrayIndexOutOfBoundsException.
     */
    public static Locale getLocale(String localeText){
        String lang="";
        String country="";
        String[] locale=new String[2];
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

    /** The same conversion for a weight held as float. */
    public static double convertKgToPound(float kgValue, boolean isLargeRange) {
        return convertKgToPound((double) kgValue, isLargeRange);
    }

    public static double convertKmToMiles(double kmValue)
    {
        double milesValue=0;
        if(kmValue!=0) {
            // 1 km is 0.621371192 miles, so 10 km gives about 6.214 miles.
            milesValue = (double) ( kmValue *  0.621371192);
        }
        return milesValue;
    }

    public static  double getDistanceBasedOnStepsWalked(int totalStepsWalked,int strideInCMS)
    {
        double distanceTotalInKms = 0;
        if (totalStepsWalked != 0) {

            double TotalStridesCMS = 0;
            // Per Step Variable is in cm's
            if (strideInCMS != 0) {
                // Despite the name, this holds the stride in metres, e.g. 75 cm gives 0.75.
                TotalStridesCMS = (double) ((double)strideInCMS / 100);
            }
            // Steps times stride in metres divided by 1000 gives km, e.g. 10000 steps at 75 cm is
            // 7.5 km. A stride of 0 gives 0 km.
            distanceTotalInKms = (double) (totalStepsWalked * TotalStridesCMS) / 1000d;

        }
        return  distanceTotalInKms;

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
