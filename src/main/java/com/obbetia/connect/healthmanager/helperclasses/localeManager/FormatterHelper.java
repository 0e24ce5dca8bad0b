package com.obbetia.connect.healthmanager.helperclasses.localeManager;

import android.content.Context;

import com.obbetia.connect.healthmanager.helperclasses.Constants;

import java.math.RoundingMode;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's shared date, time and number formats. A Java class: its callers use the Java accessor
 * names (getDF_YMDHMS_DASH(), and from Kotlin dF_YMDHMS_DASH) as well as the fields.
 */
public class FormatterHelper {
    public Locale centralLocale = Locale.getDefault();
    public Context context;
    public String strResourceSeparator;
    public String[] arrayResourceMeridianFormat;
    public SimpleDateFormat dateFormat;
    public String DF_YMDTHMSSS_DASH = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    /**
     * The 'Z' is quoted, so it is a literal letter rather than an offset: parsing ignores any zone
     * in the text and formatting writes "Z" even when the formatter's own zone is not UTC, which
     * is why the WithTZ variant sets UTC explicitly.
     */
    public String DF_YMDTHMSSZ_DASH = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public String DF_YMDTHMSSz_DASH = "yyyy-MM-dd'T'HH:mm:ssz";
    public String DF_YMDTHMSS_DASH = "yyyy-MM-dd'T'HH:mm:ss";
    public String DF_MDYHMA_SLASH = "MM/dd/yyyy hh:mm a";
    public String DF_YMD_ZEROZERO = "yyyy-MM-dd 00:00:00";
    public String Df_YMDT_ZEROZERO = "yyyy-MM-dd'T'00:00:00.000";
    public String DF_YMD_DASH = "yyyy-MM-dd";
    public String DF_yyMMdd_DASH = "yy-MM-dd";
    public String DF_MDY_DOT = "MM.dd.yyyy";
    public String DF_yyyy = "yyyy";
    public String DF_MM = "MM";
    public String DF_yy = "yy";
    public String TF_hhmm_a = "hh:mm a";
    public SimpleDateFormat dfymdthmsssDash;
    public SimpleDateFormat dfymdthmsssDashWithTZ;
    public SimpleDateFormat dfymdthmssZDash;
    public SimpleDateFormat dfymdthmssZDashWithTZ;
    public SimpleDateFormat dfymdthmsszDash;
    public SimpleDateFormat dfymdthmssDash;
    public SimpleDateFormat dfymdthmssDashWithTZ;
    public String DF_YMDHMS_DASH = "yyyy-MM-dd HH:mm:ss";
    public SimpleDateFormat dfymdhmsDash;
    public SimpleDateFormat dfymdhmsDashWithUTC;
    public SimpleDateFormat dfymdhmsDashwithTZ;
    public SimpleDateFormat dfmdyhmaSlash;
    public String DF_YMDHM_DASH = "yyyy-MM-dd HH:mm";
    public SimpleDateFormat dfymdhmDash;
    public SimpleDateFormat dfymdDash;
    public SimpleDateFormat dfyyMMddDash;
    public SimpleDateFormat dfymdzerozero;
    public SimpleDateFormat dfymdtzerozero;
    public String DF_MDY_SLASH = "MM/dd/yyyy";
    public SimpleDateFormat dfmdyDot;
    public SimpleDateFormat dfmdySlash;
    public String DF_DMY_SLASH = "dd/MM/yyyy";
    public String DF_DMY_DOT = "dd.MM.yyyy";
    public SimpleDateFormat dfdmySlash;
    public SimpleDateFormat dfdmyDot;
    public String DF_MY_DASH = "MM-yyyy";
    public SimpleDateFormat dfmyDash;
    public String DF_eee = "EEE";
    public String TF_hhmmss = "HH:mm:ss";
    public String TF_hhmmss_a = "hh:mm:ss a";
    public String TF_HHmm = "HH:mm";
    public String Tf_hMMa = "h:MM a";
    public String TF_HH = "HH";
    public String TF_hh = "hh";
    public String TF_mm = "mm";
    public String TF_ss = "ss";
    public String Tf_a = "a";
    public SimpleDateFormat tfhhmmss;
    public SimpleDateFormat tfhhmma;
    public SimpleDateFormat tfHHmm;
    public SimpleDateFormat tfhhmmaWithSymbols;
    public SimpleDateFormat tfHHmmWithSymbols;
    public SimpleDateFormat tfhMMa;
    public SimpleDateFormat tfHH;
    public SimpleDateFormat tfhh;
    public SimpleDateFormat tfmm;
    public SimpleDateFormat tfss;
    public SimpleDateFormat tfa;
    public SimpleDateFormat dfyyyy;
    public SimpleDateFormat dynamicSdf;
    public SimpleDateFormat dfMM;
    public SimpleDateFormat dfyy;
    public String dateFormatString;
    public SimpleDateFormat tf_hhmmss_a;
    public SimpleDateFormat DF_TF_hhmmss;
    public SimpleDateFormat DF_TF_hhmmssa;
    public String DCF_Zero = "0.0";
    public String DCF_Hastag = "#.#";
    public String DCF_Hastag_Zero = "#,##0";
    public String DCF_Hastag_doubleZero = "#,##0.00";
    public String DCF_Hastag_ZeroDotZero = "#,##0.0";
    public DecimalFormatSymbols newSymbols;
    public DecimalFormatSymbols newSymbolsForKm;
    public DecimalFormatSymbols oldSymbols;
    public DecimalFormatSymbols oldSymbolsForKm;
    public String separator;
    public DecimalFormat newDecimalFormat;
    public DecimalFormat newDecimalFormatForKm;
    public DecimalFormat oldDecimalFormat;
    public DecimalFormat oldDecimalFormatForKm;
    public DecimalFormat decimalFormatZero;
    public DecimalFormat decimalFormatDotZero;
    public DecimalFormat decimalFormat;
    public DecimalFormat decimalFormatHastag;
    public DecimalFormat decimalFormatHastagForSpace;
    public DecimalFormatSymbols decimalFormatSymbols;
    public DecimalFormatSymbols decimalFormatSymbolsForSpace;
    public String Spaceseparator = "";
    public DecimalFormat decimalFormatWoSymbol;
    public DecimalFormat decimalFormatWP;
    public DecimalFormat decimalFormatOnePrecision;
    public DateFormatSymbols dateFormatSymbols;
    public String[] meridianFormat;
    public SimpleDateFormat displayLastLoginDateTimeFormat;
    /**
     * Stores the locale and resource values used by setSimpleDateFormat and setDecimalFormat; call
     * this first, since both read these fields and neither re-reads them afterward.
     */

    /**
     * Stores the locale and resource values used by setSimpleDateFormat and setDecimalFormat; call
     * this first, since both read these fields and neither re-reads them afterward.
     */
    public void setContextAndGlobalLocale(Context context, Locale centralLocale, String strResourceSeparator, String[] stringArray) {
        this.context = context;
        this.centralLocale = centralLocale;
        this.strResourceSeparator = strResourceSeparator;
        arrayResourceMeridianFormat = stringArray;
    }

    /**
     * Builds every date and time formatter from centralLocale. Formatters without an explicit zone
     * use the device default zone. SimpleDateFormat is not thread-safe, so each shared instance
     * should be used by one thread at a time.
     */
    public void setSimpleDateFormat() {
        dfymdthmsssDash = new SimpleDateFormat(DF_YMDTHMSSS_DASH, centralLocale);
        dfymdthmsssDashWithTZ = new SimpleDateFormat(DF_YMDTHMSSS_DASH, centralLocale);
        dfymdthmsssDashWithTZ.setTimeZone(TimeZone.getTimeZone("UTC"));
        dfymdthmssZDash = new SimpleDateFormat(DF_YMDTHMSSZ_DASH, centralLocale);
        dfymdthmssZDashWithTZ = new SimpleDateFormat(DF_YMDTHMSSZ_DASH, centralLocale);
        dfymdthmssZDashWithTZ.setTimeZone(TimeZone.getTimeZone("UTC"));
        dfymdthmsszDash = new SimpleDateFormat(DF_YMDTHMSSz_DASH, centralLocale);
        dfymdthmssDash = new SimpleDateFormat(DF_YMDTHMSS_DASH, centralLocale);
        dfymdthmssDashWithTZ = new SimpleDateFormat(DF_YMDTHMSS_DASH, centralLocale);
        dfymdthmssDashWithTZ.setTimeZone(TimeZone.getTimeZone("UTC"));
        dfymdhmsDash = new SimpleDateFormat(DF_YMDHMS_DASH, centralLocale);
        dfymdhmsDashWithUTC = new SimpleDateFormat(DF_YMDHMS_DASH, centralLocale);
        dfymdhmsDashWithUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        dfymdhmsDashwithTZ = new SimpleDateFormat(DF_YMDHMS_DASH, centralLocale);
        // GMT and UTC give the same offset here; this formatter and dfymdhmsDashWithUTC produce
        // identical text.
        dfymdhmsDashwithTZ.setTimeZone(TimeZone.getTimeZone("GMT"));
        dfmdyhmaSlash = new SimpleDateFormat(DF_MDYHMA_SLASH, centralLocale);
        dfymdhmDash = new SimpleDateFormat(DF_YMDHM_DASH, centralLocale);
        dfymdDash = new SimpleDateFormat(DF_YMD_DASH, centralLocale);
        dfyyMMddDash = new SimpleDateFormat(DF_yyMMdd_DASH, centralLocale);
        dfymdzerozero = new SimpleDateFormat(DF_YMD_ZEROZERO, centralLocale);
        dfymdtzerozero = new SimpleDateFormat(Df_YMDT_ZEROZERO, centralLocale);
        dfmdyDot = new SimpleDateFormat(DF_MDY_DOT, centralLocale);
        dfmdySlash = new SimpleDateFormat(DF_MDY_SLASH, centralLocale);
        dfdmySlash = new SimpleDateFormat(DF_DMY_SLASH, centralLocale);
        dfdmyDot = new SimpleDateFormat(DF_DMY_DOT, centralLocale);
        dfmyDash = new SimpleDateFormat(DF_MY_DASH, centralLocale);
        tfhhmmss = new SimpleDateFormat(TF_hhmmss, centralLocale);
        tfhhmma = new SimpleDateFormat(TF_hhmm_a, centralLocale);
        tfHHmm = new SimpleDateFormat(TF_HHmm, centralLocale);
        tfhMMa = new SimpleDateFormat(Tf_hMMa, centralLocale);
        tfHH = new SimpleDateFormat(TF_HH, centralLocale);
        tfhh = new SimpleDateFormat(TF_hh, centralLocale);
        tfmm = new SimpleDateFormat(TF_mm, centralLocale);
        tfss = new SimpleDateFormat(TF_ss, centralLocale);
        tfa = new SimpleDateFormat(Tf_a, centralLocale);
        dfyyyy = new SimpleDateFormat(DF_yyyy, centralLocale);
        dfMM = new SimpleDateFormat(DF_MM, centralLocale);
        dfyy = new SimpleDateFormat(DF_yy, centralLocale);
        dynamicSdf = new SimpleDateFormat(Constants.DATE_FORMAT, centralLocale);
        tf_hhmmss_a = new SimpleDateFormat(TF_hhmmss_a, centralLocale);
        dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, centralLocale);
        DF_TF_hhmmss = new SimpleDateFormat(Constants.DATE_FORMAT + " " + TF_hhmmss, centralLocale);
        DF_TF_hhmmssa = new SimpleDateFormat(Constants.DATE_FORMAT + " " + TF_hhmmss_a, centralLocale);
        meridianFormat = arrayResourceMeridianFormat;
        tfhhmmaWithSymbols = new SimpleDateFormat(TF_hhmm_a, centralLocale);
        dateFormatSymbols = new DateFormatSymbols(centralLocale);
        // The AM/PM labels come from the resource array passed to setContextAndGlobalLocale;
        // setSimpleDateFormat must therefore run after it, and the array is expected to hold the
        // AM label then the PM label.
        dateFormatSymbols.setAmPmStrings(meridianFormat);
        tfhhmmaWithSymbols.setDateFormatSymbols(dateFormatSymbols);
        tfHHmmWithSymbols = new SimpleDateFormat(TF_HHmm, centralLocale);
        // The HH:mm pattern prints no AM/PM marker, so these shared symbols only change other
        // locale names (months, weekdays), not the hour output.
        tfHHmmWithSymbols.setDateFormatSymbols(dateFormatSymbols);
        // Uses the 24-hour pattern only when TIME_FORMAT equals the 24-hour constant; any other
        // value falls back to the 12-hour pattern with a marker. The choice is fixed when this is
        // built, so a later TIME_FORMAT change needs updateDateFormatter.
        displayLastLoginDateTimeFormat = new SimpleDateFormat(Constants.DATE_FORMAT + " " + (Constants.TIME_FORMAT_24_HOURS_VALUE.equals(Constants.TIME_FORMAT) ? TF_hhmmss : TF_hhmmss_a), centralLocale);
    }

    /**
     * Builds the number formatters. newSymbols and oldSymbols both come from centralLocale, so the
     * "new" and "old" formats currently print the same way.
     */
    public void setDecimalFormat() {
        newSymbols = new DecimalFormatSymbols(centralLocale);
        newSymbolsForKm = new DecimalFormatSymbols(centralLocale);
        oldSymbols = new DecimalFormatSymbols(centralLocale);
        oldSymbolsForKm = new DecimalFormatSymbols(centralLocale);
        decimalFormatSymbols = new DecimalFormatSymbols(centralLocale);
        separator = strResourceSeparator;
        // Only the first character of the resource string is used; an empty or null separator
        // string (setContextAndGlobalLocale not called first) throws here.
        decimalFormatSymbols.setDecimalSeparator(separator.charAt(0));
        newDecimalFormat = new DecimalFormat(DCF_Hastag_Zero, newSymbols);
        oldDecimalFormat = new DecimalFormat(DCF_Hastag_Zero, oldSymbols);

        newDecimalFormatForKm = new DecimalFormat(DCF_Hastag_doubleZero, newSymbols);
        newDecimalFormatForKm.setMaximumFractionDigits(2);
        newDecimalFormatForKm.setMinimumFractionDigits(1);
        // FLOOR truncates toward negative infinity instead of rounding, e.g. 1.239 formats as
        // "1.23" and -1.231 as "-1.24"; with minimum one fraction digit, 2.0 shows as "2.0".
        newDecimalFormatForKm.setRoundingMode(RoundingMode.FLOOR);
        oldDecimalFormatForKm = new DecimalFormat(DCF_Hastag_doubleZero, oldSymbols);
        decimalFormatHastag = new DecimalFormat(DCF_Hastag, decimalFormatSymbols);
        // A grouping size of 0 turns digit grouping off, e.g. 12345.6 prints as "12345.6" rather
        // than with a thousands mark.
        decimalFormatHastag.setGroupingSize(0);
        decimalFormatWoSymbol = new DecimalFormat(DCF_Hastag);
        decimalFormatSymbolsForSpace = new DecimalFormatSymbols(centralLocale);
        // The separator read from the locale's symbols is written straight back, so
        // decimalFormatHastagForSpace keeps the locale's own decimal separator, while
        // decimalFormatHastag uses the resource separator.
        Spaceseparator = String.valueOf(decimalFormatSymbolsForSpace.getDecimalSeparator());
        decimalFormatSymbolsForSpace.setDecimalSeparator(Spaceseparator.charAt(0));
        decimalFormatHastagForSpace = new DecimalFormat(DCF_Hastag, decimalFormatSymbolsForSpace);
        decimalFormatHastagForSpace.setGroupingSize(0);
        decimalFormatZero = new DecimalFormat(DCF_Zero, decimalFormatSymbols);
        decimalFormatDotZero = new DecimalFormat(DCF_Hastag_ZeroDotZero, newSymbols);
        // HALF_UP rounds ties away from zero, e.g. 2.25 gives "2.3" where the default HALF_EVEN
        // would give "2.2".
        decimalFormatDotZero.setRoundingMode(RoundingMode.HALF_UP);
        decimalFormat = new DecimalFormat(DCF_Zero, decimalFormatSymbols);
        decimalFormat.setGroupingSize(0);
        decimalFormatZero.setDecimalFormatSymbols(decimalFormatSymbols);
        // The no-argument constructor takes the default locale's pattern; its symbols are then
        // replaced by the ones carrying the resource decimal separator.
        decimalFormatWP = new DecimalFormat();
        decimalFormatWP.setRoundingMode(RoundingMode.HALF_UP);
        decimalFormatWP.setMaximumFractionDigits(1);
        decimalFormatWP.setMinimumFractionDigits(1);
        decimalFormatWP.setDecimalFormatSymbols(decimalFormatSymbols);
        // Unlike decimalFormatWP, this one keeps default-locale symbols and HALF_EVEN rounding,
        // e.g. 0.25 gives "0.2".
        decimalFormatOnePrecision = new DecimalFormat();
        decimalFormatOnePrecision.setMinimumFractionDigits(1);
        decimalFormatOnePrecision.setMaximumFractionDigits(1);
    }

    /**
     * Replaces the shared dynamicSdf each call, so a formatter returned earlier is no longer the
     * one held in dynamicSdf.
     */
    public SimpleDateFormat setAndGetDynamicSDF(String userFormat) {
        dynamicSdf = new SimpleDateFormat(userFormat, centralLocale);
        return dynamicSdf;
    }

    /**
     * Rebuilds only the formatters that depend on Constants.DATE_FORMAT or TIME_FORMAT; the
     * fixed-pattern formatters and symbols are left as they are. Call this after either constant
     * changes.
     */
    public SimpleDateFormat updateDateFormatter() {
        dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, centralLocale);
        dynamicSdf = new SimpleDateFormat(Constants.DATE_FORMAT, centralLocale);
        DF_TF_hhmmss = new SimpleDateFormat(Constants.DATE_FORMAT + " " + TF_hhmmss, centralLocale);
        DF_TF_hhmmssa = new SimpleDateFormat(Constants.DATE_FORMAT + " " + TF_hhmmss_a, centralLocale);
        displayLastLoginDateTimeFormat = new SimpleDateFormat(Constants.DATE_FORMAT + " " + (Constants.TIME_FORMAT_24_HOURS_VALUE.equals(Constants.TIME_FORMAT) ? TF_hhmmss : TF_hhmmss_a), centralLocale);
        return dateFormat;
    }

    public Locale getCentralLocale() { return centralLocale; }
    public void setCentralLocale(Locale centralLocale) { this.centralLocale = centralLocale; }
    public Context getContext() { return context; }
    public void setContext(Context context) { this.context = context; }
    public String getStrResourceSeparator() { return strResourceSeparator; }
    public void setStrResourceSeparator(String strResourceSeparator) { this.strResourceSeparator = strResourceSeparator; }
    public String[] getArrayResourceMeridianFormat() { return arrayResourceMeridianFormat; }
    public void setArrayResourceMeridianFormat(String[] arrayResourceMeridianFormat) { this.arrayResourceMeridianFormat = arrayResourceMeridianFormat; }
    public SimpleDateFormat getDateFormat() { return dateFormat; }
    public void setDateFormat(SimpleDateFormat dateFormat) { this.dateFormat = dateFormat; }
    public String getDF_YMDTHMSSS_DASH() { return DF_YMDTHMSSS_DASH; }
    public void setDF_YMDTHMSSS_DASH(String DF_YMDTHMSSS_DASH) { this.DF_YMDTHMSSS_DASH = DF_YMDTHMSSS_DASH; }
    public String getDF_YMDTHMSSZ_DASH() { return DF_YMDTHMSSZ_DASH; }
    public void setDF_YMDTHMSSZ_DASH(String DF_YMDTHMSSZ_DASH) { this.DF_YMDTHMSSZ_DASH = DF_YMDTHMSSZ_DASH; }
    public String getDF_YMDTHMSSz_DASH() { return DF_YMDTHMSSz_DASH; }
    public void setDF_YMDTHMSSz_DASH(String DF_YMDTHMSSz_DASH) { this.DF_YMDTHMSSz_DASH = DF_YMDTHMSSz_DASH; }
    public String getDF_YMDTHMSS_DASH() { return DF_YMDTHMSS_DASH; }
    public void setDF_YMDTHMSS_DASH(String DF_YMDTHMSS_DASH) { this.DF_YMDTHMSS_DASH = DF_YMDTHMSS_DASH; }
    public String getDF_MDYHMA_SLASH() { return DF_MDYHMA_SLASH; }
    public void setDF_MDYHMA_SLASH(String DF_MDYHMA_SLASH) { this.DF_MDYHMA_SLASH = DF_MDYHMA_SLASH; }
    public String getDF_YMD_ZEROZERO() { return DF_YMD_ZEROZERO; }
    public void setDF_YMD_ZEROZERO(String DF_YMD_ZEROZERO) { this.DF_YMD_ZEROZERO = DF_YMD_ZEROZERO; }
    public String getDf_YMDT_ZEROZERO() { return Df_YMDT_ZEROZERO; }
    public void setDf_YMDT_ZEROZERO(String Df_YMDT_ZEROZERO) { this.Df_YMDT_ZEROZERO = Df_YMDT_ZEROZERO; }
    public String getDF_YMD_DASH() { return DF_YMD_DASH; }
    public void setDF_YMD_DASH(String DF_YMD_DASH) { this.DF_YMD_DASH = DF_YMD_DASH; }
    public String getDF_yyMMdd_DASH() { return DF_yyMMdd_DASH; }
    public void setDF_yyMMdd_DASH(String DF_yyMMdd_DASH) { this.DF_yyMMdd_DASH = DF_yyMMdd_DASH; }
    public String getDF_MDY_DOT() { return DF_MDY_DOT; }
    public void setDF_MDY_DOT(String DF_MDY_DOT) { this.DF_MDY_DOT = DF_MDY_DOT; }
    public String getDF_yyyy() { return DF_yyyy; }
    public void setDF_yyyy(String DF_yyyy) { this.DF_yyyy = DF_yyyy; }
    public String getDF_MM() { return DF_MM; }
    public void setDF_MM(String DF_MM) { this.DF_MM = DF_MM; }
    public String getDF_yy() { return DF_yy; }
    public void setDF_yy(String DF_yy) { this.DF_yy = DF_yy; }
    public String getTF_hhmm_a() { return TF_hhmm_a; }
    public void setTF_hhmm_a(String TF_hhmm_a) { this.TF_hhmm_a = TF_hhmm_a; }
    public SimpleDateFormat getDfymdthmsssDash() { return dfymdthmsssDash; }
    public void setDfymdthmsssDash(SimpleDateFormat dfymdthmsssDash) { this.dfymdthmsssDash = dfymdthmsssDash; }
    public SimpleDateFormat getDfymdthmsssDashWithTZ() { return dfymdthmsssDashWithTZ; }
    public void setDfymdthmsssDashWithTZ(SimpleDateFormat dfymdthmsssDashWithTZ) { this.dfymdthmsssDashWithTZ = dfymdthmsssDashWithTZ; }
    public SimpleDateFormat getDfymdthmssZDash() { return dfymdthmssZDash; }
    public void setDfymdthmssZDash(SimpleDateFormat dfymdthmssZDash) { this.dfymdthmssZDash = dfymdthmssZDash; }
    public SimpleDateFormat getDfymdthmssZDashWithTZ() { return dfymdthmssZDashWithTZ; }
    public void setDfymdthmssZDashWithTZ(SimpleDateFormat dfymdthmssZDashWithTZ) { this.dfymdthmssZDashWithTZ = dfymdthmssZDashWithTZ; }
    public SimpleDateFormat getDfymdthmsszDash() { return dfymdthmsszDash; }
    public void setDfymdthmsszDash(SimpleDateFormat dfymdthmsszDash) { this.dfymdthmsszDash = dfymdthmsszDash; }
    public SimpleDateFormat getDfymdthmssDash() { return dfymdthmssDash; }
    public void setDfymdthmssDash(SimpleDateFormat dfymdthmssDash) { this.dfymdthmssDash = dfymdthmssDash; }
    public SimpleDateFormat getDfymdthmssDashWithTZ() { return dfymdthmssDashWithTZ; }
    public void setDfymdthmssDashWithTZ(SimpleDateFormat dfymdthmssDashWithTZ) { this.dfymdthmssDashWithTZ = dfymdthmssDashWithTZ; }
    public String getDF_YMDHMS_DASH() { return DF_YMDHMS_DASH; }
    public void setDF_YMDHMS_DASH(String DF_YMDHMS_DASH) { this.DF_YMDHMS_DASH = DF_YMDHMS_DASH; }
    public SimpleDateFormat getDfymdhmsDash() { return dfymdhmsDash; }
    public void setDfymdhmsDash(SimpleDateFormat dfymdhmsDash) { this.dfymdhmsDash = dfymdhmsDash; }
    public SimpleDateFormat getDfymdhmsDashWithUTC() { return dfymdhmsDashWithUTC; }
    public void setDfymdhmsDashWithUTC(SimpleDateFormat dfymdhmsDashWithUTC) { this.dfymdhmsDashWithUTC = dfymdhmsDashWithUTC; }
    public SimpleDateFormat getDfymdhmsDashwithTZ() { return dfymdhmsDashwithTZ; }
    public void setDfymdhmsDashwithTZ(SimpleDateFormat dfymdhmsDashwithTZ) { this.dfymdhmsDashwithTZ = dfymdhmsDashwithTZ; }
    public SimpleDateFormat getDfmdyhmaSlash() { return dfmdyhmaSlash; }
    public void setDfmdyhmaSlash(SimpleDateFormat dfmdyhmaSlash) { this.dfmdyhmaSlash = dfmdyhmaSlash; }
    public String getDF_YMDHM_DASH() { return DF_YMDHM_DASH; }
    public void setDF_YMDHM_DASH(String DF_YMDHM_DASH) { this.DF_YMDHM_DASH = DF_YMDHM_DASH; }
    public SimpleDateFormat getDfymdhmDash() { return dfymdhmDash; }
    public void setDfymdhmDash(SimpleDateFormat dfymdhmDash) { this.dfymdhmDash = dfymdhmDash; }
    public SimpleDateFormat getDfymdDash() { return dfymdDash; }
    public void setDfymdDash(SimpleDateFormat dfymdDash) { this.dfymdDash = dfymdDash; }
    public SimpleDateFormat getDfyyMMddDash() { return dfyyMMddDash; }
    public void setDfyyMMddDash(SimpleDateFormat dfyyMMddDash) { this.dfyyMMddDash = dfyyMMddDash; }
    public SimpleDateFormat getDfymdzerozero() { return dfymdzerozero; }
    public void setDfymdzerozero(SimpleDateFormat dfymdzerozero) { this.dfymdzerozero = dfymdzerozero; }
    public SimpleDateFormat getDfymdtzerozero() { return dfymdtzerozero; }
    public void setDfymdtzerozero(SimpleDateFormat dfymdtzerozero) { this.dfymdtzerozero = dfymdtzerozero; }
    public String getDF_MDY_SLASH() { return DF_MDY_SLASH; }
    public void setDF_MDY_SLASH(String DF_MDY_SLASH) { this.DF_MDY_SLASH = DF_MDY_SLASH; }
    public SimpleDateFormat getDfmdyDot() { return dfmdyDot; }
    public void setDfmdyDot(SimpleDateFormat dfmdyDot) { this.dfmdyDot = dfmdyDot; }
    public SimpleDateFormat getDfmdySlash() { return dfmdySlash; }
    public void setDfmdySlash(SimpleDateFormat dfmdySlash) { this.dfmdySlash = dfmdySlash; }
    public String getDF_DMY_SLASH() { return DF_DMY_SLASH; }
    public void setDF_DMY_SLASH(String DF_DMY_SLASH) { this.DF_DMY_SLASH = DF_DMY_SLASH; }
    public String getDF_DMY_DOT() { return DF_DMY_DOT; }
    public void setDF_DMY_DOT(String DF_DMY_DOT) { this.DF_DMY_DOT = DF_DMY_DOT; }
    public SimpleDateFormat getDfdmySlash() { return dfdmySlash; }
    public void setDfdmySlash(SimpleDateFormat dfdmySlash) { this.dfdmySlash = dfdmySlash; }
    public SimpleDateFormat getDfdmyDot() { return dfdmyDot; }
    public void setDfdmyDot(SimpleDateFormat dfdmyDot) { this.dfdmyDot = dfdmyDot; }
    public String getDF_MY_DASH() { return DF_MY_DASH; }
    public void setDF_MY_DASH(String DF_MY_DASH) { this.DF_MY_DASH = DF_MY_DASH; }
    public SimpleDateFormat getDfmyDash() { return dfmyDash; }
    public void setDfmyDash(SimpleDateFormat dfmyDash) { this.dfmyDash = dfmyDash; }
    public String getDF_eee() { return DF_eee; }
    public void setDF_eee(String DF_eee) { this.DF_eee = DF_eee; }
    public String getTF_hhmmss() { return TF_hhmmss; }
    public void setTF_hhmmss(String TF_hhmmss) { this.TF_hhmmss = TF_hhmmss; }
    public String getTF_hhmmss_a() { return TF_hhmmss_a; }
    public void setTF_hhmmss_a(String TF_hhmmss_a) { this.TF_hhmmss_a = TF_hhmmss_a; }
    public String getTF_HHmm() { return TF_HHmm; }
    public void setTF_HHmm(String TF_HHmm) { this.TF_HHmm = TF_HHmm; }
    public String getTf_hMMa() { return Tf_hMMa; }
    public void setTf_hMMa(String Tf_hMMa) { this.Tf_hMMa = Tf_hMMa; }
    public String getTF_HH() { return TF_HH; }
    public void setTF_HH(String TF_HH) { this.TF_HH = TF_HH; }
    public String getTF_hh() { return TF_hh; }
    public void setTF_hh(String TF_hh) { this.TF_hh = TF_hh; }
    public String getTF_mm() { return TF_mm; }
    public void setTF_mm(String TF_mm) { this.TF_mm = TF_mm; }
    public String getTF_ss() { return TF_ss; }
    public void setTF_ss(String TF_ss) { this.TF_ss = TF_ss; }
    public String getTf_a() { return Tf_a; }
    public void setTf_a(String Tf_a) { this.Tf_a = Tf_a; }
    public SimpleDateFormat getTfhhmmss() { return tfhhmmss; }
    public void setTfhhmmss(SimpleDateFormat tfhhmmss) { this.tfhhmmss = tfhhmmss; }
    public SimpleDateFormat getTfhhmma() { return tfhhmma; }
    public void setTfhhmma(SimpleDateFormat tfhhmma) { this.tfhhmma = tfhhmma; }
    public SimpleDateFormat getTfHHmm() { return tfHHmm; }
    public void setTfHHmm(SimpleDateFormat tfHHmm) { this.tfHHmm = tfHHmm; }
    public SimpleDateFormat getTfhhmmaWithSymbols() { return tfhhmmaWithSymbols; }
    public void setTfhhmmaWithSymbols(SimpleDateFormat tfhhmmaWithSymbols) { this.tfhhmmaWithSymbols = tfhhmmaWithSymbols; }
    public SimpleDateFormat getTfHHmmWithSymbols() { return tfHHmmWithSymbols; }
    public void setTfHHmmWithSymbols(SimpleDateFormat tfHHmmWithSymbols) { this.tfHHmmWithSymbols = tfHHmmWithSymbols; }
    public SimpleDateFormat getTfhMMa() { return tfhMMa; }
    public void setTfhMMa(SimpleDateFormat tfhMMa) { this.tfhMMa = tfhMMa; }
    public SimpleDateFormat getTfHH() { return tfHH; }
    public void setTfHH(SimpleDateFormat tfHH) { this.tfHH = tfHH; }
    public SimpleDateFormat getTfhh() { return tfhh; }
    public void setTfhh(SimpleDateFormat tfhh) { this.tfhh = tfhh; }
    public SimpleDateFormat getTfmm() { return tfmm; }
    public void setTfmm(SimpleDateFormat tfmm) { this.tfmm = tfmm; }
    public SimpleDateFormat getTfss() { return tfss; }
    public void setTfss(SimpleDateFormat tfss) { this.tfss = tfss; }
    public SimpleDateFormat getTfa() { return tfa; }
    public void setTfa(SimpleDateFormat tfa) { this.tfa = tfa; }
    public SimpleDateFormat getDfyyyy() { return dfyyyy; }
    public void setDfyyyy(SimpleDateFormat dfyyyy) { this.dfyyyy = dfyyyy; }
    public SimpleDateFormat getDynamicSdf() { return dynamicSdf; }
    public void setDynamicSdf(SimpleDateFormat dynamicSdf) { this.dynamicSdf = dynamicSdf; }
    public SimpleDateFormat getDfMM() { return dfMM; }
    public void setDfMM(SimpleDateFormat dfMM) { this.dfMM = dfMM; }
    public SimpleDateFormat getDfyy() { return dfyy; }
    public void setDfyy(SimpleDateFormat dfyy) { this.dfyy = dfyy; }
    public String getDateFormatString() { return dateFormatString; }
    public void setDateFormatString(String dateFormatString) { this.dateFormatString = dateFormatString; }
    public SimpleDateFormat getTf_hhmmss_a() { return tf_hhmmss_a; }
    public void setTf_hhmmss_a(SimpleDateFormat tf_hhmmss_a) { this.tf_hhmmss_a = tf_hhmmss_a; }
    public SimpleDateFormat getDF_TF_hhmmss() { return DF_TF_hhmmss; }
    public void setDF_TF_hhmmss(SimpleDateFormat DF_TF_hhmmss) { this.DF_TF_hhmmss = DF_TF_hhmmss; }
    public SimpleDateFormat getDF_TF_hhmmssa() { return DF_TF_hhmmssa; }
    public void setDF_TF_hhmmssa(SimpleDateFormat DF_TF_hhmmssa) { this.DF_TF_hhmmssa = DF_TF_hhmmssa; }
    public String getDCF_Zero() { return DCF_Zero; }
    public void setDCF_Zero(String DCF_Zero) { this.DCF_Zero = DCF_Zero; }
    public String getDCF_Hastag() { return DCF_Hastag; }
    public void setDCF_Hastag(String DCF_Hastag) { this.DCF_Hastag = DCF_Hastag; }
    public String getDCF_Hastag_Zero() { return DCF_Hastag_Zero; }
    public void setDCF_Hastag_Zero(String DCF_Hastag_Zero) { this.DCF_Hastag_Zero = DCF_Hastag_Zero; }
    public String getDCF_Hastag_doubleZero() { return DCF_Hastag_doubleZero; }
    public void setDCF_Hastag_doubleZero(String DCF_Hastag_doubleZero) { this.DCF_Hastag_doubleZero = DCF_Hastag_doubleZero; }
    public String getDCF_Hastag_ZeroDotZero() { return DCF_Hastag_ZeroDotZero; }
    public void setDCF_Hastag_ZeroDotZero(String DCF_Hastag_ZeroDotZero) { this.DCF_Hastag_ZeroDotZero = DCF_Hastag_ZeroDotZero; }
    public DecimalFormatSymbols getNewSymbols() { return newSymbols; }
    public void setNewSymbols(DecimalFormatSymbols newSymbols) { this.newSymbols = newSymbols; }
    public DecimalFormatSymbols getNewSymbolsForKm() { return newSymbolsForKm; }
    public void setNewSymbolsForKm(DecimalFormatSymbols newSymbolsForKm) { this.newSymbolsForKm = newSymbolsForKm; }
    public DecimalFormatSymbols getOldSymbols() { return oldSymbols; }
    public void setOldSymbols(DecimalFormatSymbols oldSymbols) { this.oldSymbols = oldSymbols; }
    public DecimalFormatSymbols getOldSymbolsForKm() { return oldSymbolsForKm; }
    public void setOldSymbolsForKm(DecimalFormatSymbols oldSymbolsForKm) { this.oldSymbolsForKm = oldSymbolsForKm; }
    public String getSeparator() { return separator; }
    public void setSeparator(String separator) { this.separator = separator; }
    public DecimalFormat getNewDecimalFormat() { return newDecimalFormat; }
    public void setNewDecimalFormat(DecimalFormat newDecimalFormat) { this.newDecimalFormat = newDecimalFormat; }
    public DecimalFormat getNewDecimalFormatForKm() { return newDecimalFormatForKm; }
    public void setNewDecimalFormatForKm(DecimalFormat newDecimalFormatForKm) { this.newDecimalFormatForKm = newDecimalFormatForKm; }
    public DecimalFormat getOldDecimalFormat() { return oldDecimalFormat; }
    public void setOldDecimalFormat(DecimalFormat oldDecimalFormat) { this.oldDecimalFormat = oldDecimalFormat; }
    public DecimalFormat getOldDecimalFormatForKm() { return oldDecimalFormatForKm; }
    public void setOldDecimalFormatForKm(DecimalFormat oldDecimalFormatForKm) { this.oldDecimalFormatForKm = oldDecimalFormatForKm; }
    public DecimalFormat getDecimalFormatZero() { return decimalFormatZero; }
    public void setDecimalFormatZero(DecimalFormat decimalFormatZero) { this.decimalFormatZero = decimalFormatZero; }
    public DecimalFormat getDecimalFormatDotZero() { return decimalFormatDotZero; }
    public void setDecimalFormatDotZero(DecimalFormat decimalFormatDotZero) { this.decimalFormatDotZero = decimalFormatDotZero; }
    public DecimalFormat getDecimalFormat() { return decimalFormat; }
    public void setDecimalFormat(DecimalFormat decimalFormat) { this.decimalFormat = decimalFormat; }
    public DecimalFormat getDecimalFormatHastag() { return decimalFormatHastag; }
    public void setDecimalFormatHastag(DecimalFormat decimalFormatHastag) { this.decimalFormatHastag = decimalFormatHastag; }
    public DecimalFormat getDecimalFormatHastagForSpace() { return decimalFormatHastagForSpace; }
    public void setDecimalFormatHastagForSpace(DecimalFormat decimalFormatHastagForSpace) { this.decimalFormatHastagForSpace = decimalFormatHastagForSpace; }
    public DecimalFormatSymbols getDecimalFormatSymbols() { return decimalFormatSymbols; }
    public void setDecimalFormatSymbols(DecimalFormatSymbols decimalFormatSymbols) { this.decimalFormatSymbols = decimalFormatSymbols; }
    public DecimalFormatSymbols getDecimalFormatSymbolsForSpace() { return decimalFormatSymbolsForSpace; }
    public void setDecimalFormatSymbolsForSpace(DecimalFormatSymbols decimalFormatSymbolsForSpace) { this.decimalFormatSymbolsForSpace = decimalFormatSymbolsForSpace; }
    public String getSpaceseparator() { return Spaceseparator; }
    public void setSpaceseparator(String Spaceseparator) { this.Spaceseparator = Spaceseparator; }
    public DecimalFormat getDecimalFormatWoSymbol() { return decimalFormatWoSymbol; }
    public void setDecimalFormatWoSymbol(DecimalFormat decimalFormatWoSymbol) { this.decimalFormatWoSymbol = decimalFormatWoSymbol; }
    public DecimalFormat getDecimalFormatWP() { return decimalFormatWP; }
    public void setDecimalFormatWP(DecimalFormat decimalFormatWP) { this.decimalFormatWP = decimalFormatWP; }
    public DecimalFormat getDecimalFormatOnePrecision() { return decimalFormatOnePrecision; }
    public void setDecimalFormatOnePrecision(DecimalFormat decimalFormatOnePrecision) { this.decimalFormatOnePrecision = decimalFormatOnePrecision; }
    public DateFormatSymbols getDateFormatSymbols() { return dateFormatSymbols; }
    public void setDateFormatSymbols(DateFormatSymbols dateFormatSymbols) { this.dateFormatSymbols = dateFormatSymbols; }
    public String[] getMeridianFormat() { return meridianFormat; }
    public void setMeridianFormat(String[] meridianFormat) { this.meridianFormat = meridianFormat; }
    public SimpleDateFormat getDisplayLastLoginDateTimeFormat() { return displayLastLoginDateTimeFormat; }
    public void setDisplayLastLoginDateTimeFormat(SimpleDateFormat displayLastLoginDateTimeFormat) { this.displayLastLoginDateTimeFormat = displayLastLoginDateTimeFormat; }
}
