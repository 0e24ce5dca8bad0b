/*
 * Builds and holds one shared set of SimpleDateFormat and DecimalFormat instances, all tied to a
 * single locale and to app-supplied separator and AM/PM strings. setContextAndGlobalLocale must
 * run first, because setSimpleDateFormat reads the meridian array it stores and setDecimalFormat
 * reads the separator it stores. Until those builders run, every formatter field stays null, and
 * the accessors that use !! throw. The pattern strings are read only when an instance is built, so
 * changing one later has no effect until the matching builder runs again. updateDateFormatter
 * rebuilds only the instances that depend on Constants.DATE_FORMAT and Constants.TIME_FORMAT.
 */
package com.obbetia.connect.healthmanager.helperclasses.localeManager

import android.content.Context
import com.obbetia.connect.healthmanager.helperclasses.Constants
import java.math.RoundingMode
import java.text.DateFormatSymbols
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class FormatterHelper {
    /**
     * Starts as the JVM default locale and only changes through setContextAndGlobalLocale; every
     * instance built afterwards takes the locale in force when its builder runs.
     */
    var centralLocale = Locale.getDefault()
    var context: Context? = null
    var strResourceSeparator: String? = null
    var arrayResourceMeridianFormat: Array<String>? = null
    var dateFormat: SimpleDateFormat? = null
    var DF_YMDTHMSSS_DASH = "yyyy-MM-dd'T'HH:mm:ss.SSS"
    var DF_YMDTHMSSZ_DASH = "yyyy-MM-dd'T'HH:mm:ss'Z'"
    var DF_YMDTHMSSz_DASH = "yyyy-MM-dd'T'HH:mm:ssz"
    var DF_YMDTHMSS_DASH = "yyyy-MM-dd'T'HH:mm:ss"
    var DF_MDYHMA_SLASH = "MM/dd/yyyy hh:mm a"
    /**
     * Digits are not pattern letters in SimpleDateFormat, so 00:00:00 is copied literally, and any
     * time of day formats as the date followed by midnight.
     */
    var DF_YMD_ZEROZERO = "yyyy-MM-dd 00:00:00"
    var Df_YMDT_ZEROZERO = "yyyy-MM-dd'T'00:00:00.000"
    var DF_YMD_DASH = "yyyy-MM-dd"
    var DF_yyMMdd_DASH = "yy-MM-dd"
    var DF_MDY_DOT = "MM.dd.yyyy"
    var DF_yyyy = "yyyy"
    var DF_MM = "MM"
    var DF_yy = "yy"
    var TF_hhmm_a = "hh:mm a"
    var dfymdthmsssDash: SimpleDateFormat? = null
    var dfymdthmsssDashWithTZ: SimpleDateFormat? = null
    var dfymdthmssZDash: SimpleDateFormat? = null
    var dfymdthmssZDashWithTZ: SimpleDateFormat? = null
    var dfymdthmsszDash: SimpleDateFormat? = null
    var dfymdthmssDash: SimpleDateFormat? = null
    var dfymdthmssDashWithTZ: SimpleDateFormat? = null
    var DF_YMDHMS_DASH = "yyyy-MM-dd HH:mm:ss"
    var dfymdhmsDash: SimpleDateFormat? = null
    var dfymdhmsDashWithUTC: SimpleDateFormat? = null
    var dfymdhmsDashwithTZ: SimpleDateFormat? = null
    var dfmdyhmaSlash: SimpleDateFormat? = null
    var DF_YMDHM_DASH = "yyyy-MM-dd HH:mm"
    var dfymdhmDash: SimpleDateFormat? = null
    var dfymdDash: SimpleDateFormat? = null
    var dfyyMMddDash: SimpleDateFormat? = null
    var dfymdzerozero: SimpleDateFormat? = null
    var dfymdtzerozero: SimpleDateFormat? = null
    var DF_MDY_SLASH = "MM/dd/yyyy"
    var dfmdyDot: SimpleDateFormat? = null
    var dfmdySlash: SimpleDateFormat? = null
    var DF_DMY_SLASH = "dd/MM/yyyy"
    var DF_DMY_DOT = "dd.MM.yyyy"
    var dfdmySlash: SimpleDateFormat? = null
    var dfdmyDot: SimpleDateFormat? = null
    var DF_MY_DASH = "MM-yyyy"
    var dfmyDash: SimpleDateFormat? = null
    var DF_eee = "EEE"
    var TF_hhmmss = "HH:mm:ss"
    var TF_hhmmss_a = "hh:mm:ss a"
    var TF_HHmm = "HH:mm"
    var Tf_hMMa = "h:mm a"
    var TF_HH = "HH"
    var TF_hh = "hh"
    var TF_mm = "mm"
    var TF_ss = "ss"
    var Tf_a = "a"
    var tfhhmmss: SimpleDateFormat? = null
    var tfhhmma: SimpleDateFormat? = null
    var tfHHmm: SimpleDateFormat? = null
    var tfhhmmaWithSymbols: SimpleDateFormat? = null
    var tfHHmmWithSymbols: SimpleDateFormat? = null
    var tfhMMa: SimpleDateFormat? = null
    var tfHH: SimpleDateFormat? = null
    var tfhh: SimpleDateFormat? = null
    var tfmm: SimpleDateFormat? = null
    var tfss: SimpleDateFormat? = null
    var tfa: SimpleDateFormat? = null
    var dfyyyy: SimpleDateFormat? = null
    var dynamicSdf: SimpleDateFormat? = null
    var dfMM: SimpleDateFormat? = null
    var dfyy: SimpleDateFormat? = null
    var dateFormatString: String? = null
    var tf_hhmmss_a: SimpleDateFormat? = null
    var DF_TF_hhmmss: SimpleDateFormat? = null
    var DF_TF_hhmmssa: SimpleDateFormat? = null
    /**
     * DecimalFormat patterns: 0 forces a digit, # drops leading and trailing zeros, and the comma
     * marks a grouping of three digits.
     */
    var DCF_Zero = "0.0"
    var DCF_Hastag = "#.#"
    var DCF_Hastag_Zero = "#,##0"
    var DCF_Hastag_doubleZero = "#,##0.00"
    var DCF_Hastag_ZeroDotZero = "#,##0.0"
    var newSymbols: DecimalFormatSymbols? = null
    var newSymbolsForKm: DecimalFormatSymbols? = null
    var oldSymbols: DecimalFormatSymbols? = null
    var oldSymbolsForKm: DecimalFormatSymbols? = null
    var separator: String? = null
    var newDecimalFormat: DecimalFormat? = null
    var newDecimalFormatForKm: DecimalFormat? = null
    var oldDecimalFormat: DecimalFormat? = null
    var oldDecimalFormatForKm: DecimalFormat? = null
    var decimalFormatZero: DecimalFormat? = null
    var decimalFormatDotZero: DecimalFormat? = null
    var decimalFormat: DecimalFormat? = null
    var decimalFormatHastag: DecimalFormat? = null
    var decimalFormatHastagForSpace: DecimalFormat? = null
    var decimalFormatSymbols: DecimalFormatSymbols? = null
    var decimalFormatSymbolsForSpace: DecimalFormatSymbols? = null
    /**
     * Filled by setDecimalFormat with the locale's own decimal separator, as one character turned
     * into a string.
     */
    var Spaceseparator = ""
    var decimalFormatWoSymbol: DecimalFormat? = null
    var decimalFormatWP: DecimalFormat? = null
    var decimalFormatOnePrecision: DecimalFormat? = null
    var dateFormatSymbols: DateFormatSymbols? = null
    var meridianFormat: Array<String>? = null
    var displayLastLoginDateTimeFormat: SimpleDateFormat? = null
    /**
     * Only stores its arguments and builds nothing; the separator is used by setDecimalFormat and
     * the array by setSimpleDateFormat, so call this before either of them.
     */
    fun setContextAndGlobalLocale(context: Context, centralLocale: Locale, strResourceSeparator: String, stringArray: Array<String>) {
        this.context = context
        this.centralLocale = centralLocale
        this.strResourceSeparator = strResourceSeparator
        arrayResourceMeridianFormat = stringArray
    }

    /**
     * Rebuilds every date and time instance from the current pattern strings and centralLocale,
     * replacing any earlier objects, so references callers took before this call keep the old
     * settings.
     */
    fun setSimpleDateFormat() {
        dfymdthmsssDash = SimpleDateFormat(DF_YMDTHMSSS_DASH, centralLocale)
        dfymdthmsssDashWithTZ = SimpleDateFormat(DF_YMDTHMSSS_DASH, centralLocale)
        // The WithTZ and WithUTC copies format in UTC, while the plain copies keep the default
        // time zone. In the Z patterns the Z is a quoted literal, so only this zone setting
        // decides which clock time is printed.
        dfymdthmsssDashWithTZ!!.timeZone = TimeZone.getTimeZone("UTC")
        dfymdthmssZDash = SimpleDateFormat(DF_YMDTHMSSZ_DASH, centralLocale)
        dfymdthmssZDashWithTZ = SimpleDateFormat(DF_YMDTHMSSZ_DASH, centralLocale)
        dfymdthmssZDashWithTZ!!.timeZone = TimeZone.getTimeZone("UTC")
        dfymdthmsszDash = SimpleDateFormat(DF_YMDTHMSSz_DASH, centralLocale)
        dfymdthmssDash = SimpleDateFormat(DF_YMDTHMSS_DASH, centralLocale)
        dfymdthmssDashWithTZ = SimpleDateFormat(DF_YMDTHMSS_DASH, centralLocale)
        dfymdthmssDashWithTZ!!.timeZone = TimeZone.getTimeZone("UTC")
        dfymdhmsDash = SimpleDateFormat(DF_YMDHMS_DASH, centralLocale)
        dfymdhmsDashWithUTC = SimpleDateFormat(DF_YMDHMS_DASH, centralLocale)
        dfymdhmsDashWithUTC!!.timeZone = TimeZone.getTimeZone("UTC")
        dfymdhmsDashwithTZ = SimpleDateFormat(DF_YMDHMS_DASH, centralLocale)
        // Unlike its siblings, this copy is set to GMT.
        dfymdhmsDashwithTZ!!.timeZone = TimeZone.getTimeZone("GMT")
        dfmdyhmaSlash = SimpleDateFormat(DF_MDYHMA_SLASH, centralLocale)
        dfymdhmDash = SimpleDateFormat(DF_YMDHM_DASH, centralLocale)
        dfymdDash = SimpleDateFormat(DF_YMD_DASH, centralLocale)
        dfyyMMddDash = SimpleDateFormat(DF_yyMMdd_DASH, centralLocale)
        dfymdzerozero = SimpleDateFormat(DF_YMD_ZEROZERO, centralLocale)
        dfymdtzerozero = SimpleDateFormat(Df_YMDT_ZEROZERO, centralLocale)
        dfmdyDot = SimpleDateFormat(DF_MDY_DOT, centralLocale)
        dfmdySlash = SimpleDateFormat(DF_MDY_SLASH, centralLocale)
        dfdmySlash = SimpleDateFormat(DF_DMY_SLASH, centralLocale)
        dfdmyDot = SimpleDateFormat(DF_DMY_DOT, centralLocale)
        dfmyDash = SimpleDateFormat(DF_MY_DASH, centralLocale)
        tfhhmmss = SimpleDateFormat(TF_hhmmss, centralLocale)
        tfhhmma = SimpleDateFormat(TF_hhmm_a, centralLocale)
        tfHHmm = SimpleDateFormat(TF_HHmm, centralLocale)
        tfhMMa = SimpleDateFormat(Tf_hMMa, centralLocale)
        tfHH = SimpleDateFormat(TF_HH, centralLocale)
        tfhh = SimpleDateFormat(TF_hh, centralLocale)
        tfmm = SimpleDateFormat(TF_mm, centralLocale)
        tfss = SimpleDateFormat(TF_ss, centralLocale)
        tfa = SimpleDateFormat(Tf_a, centralLocale)
        dfyyyy = SimpleDateFormat(DF_yyyy, centralLocale)
        dfMM = SimpleDateFormat(DF_MM, centralLocale)
        dfyy = SimpleDateFormat(DF_yy, centralLocale)
        // dynamicSdf starts on the app date format and can later be replaced by
        // setAndGetDynamicSDF or updateDateFormatter.
        dynamicSdf = SimpleDateFormat(Constants.DATE_FORMAT, centralLocale)
        tf_hhmmss_a = SimpleDateFormat(TF_hhmmss_a, centralLocale)
        dateFormat = SimpleDateFormat(Constants.DATE_FORMAT, centralLocale)
        DF_TF_hhmmss = SimpleDateFormat("${Constants.DATE_FORMAT} $TF_hhmmss", centralLocale)
        DF_TF_hhmmssa = SimpleDateFormat("${Constants.DATE_FORMAT} $TF_hhmmss_a", centralLocale)
        meridianFormat = arrayResourceMeridianFormat
        tfhhmmaWithSymbols = SimpleDateFormat(TF_hhmm_a, centralLocale)
        dateFormatSymbols = DateFormatSymbols(centralLocale)
        // The AM/PM strings come from the array given to setContextAndGlobalLocale, so the a field
        // in tfhhmmaWithSymbols prints those strings instead of the locale's own.
        dateFormatSymbols!!.amPmStrings = meridianFormat
        tfhhmmaWithSymbols!!.dateFormatSymbols = dateFormatSymbols
        tfHHmmWithSymbols = SimpleDateFormat(TF_HHmm, centralLocale)
        tfHHmmWithSymbols!!.dateFormatSymbols = dateFormatSymbols
        // Picks the 24-hour seconds pattern when TIME_FORMAT equals the 24-hour value and the
        // 12-hour pattern with a meridian otherwise. For example, a date format of dd.MM.yyyy on
        // the 24-hour setting gives dd.MM.yyyy HH:mm:ss.
        displayLastLoginDateTimeFormat = SimpleDateFormat("${Constants.DATE_FORMAT} ${if(Constants.TIME_FORMAT_24_HOURS_VALUE==Constants.TIME_FORMAT) TF_hhmmss else TF_hhmmss_a}", centralLocale)
    }

    /**
     * Builds the number formatters. A null strResourceSeparator fails at the !! below, and an
     * empty one fails at index 0, so setContextAndGlobalLocale must have supplied a non-empty
     * string.
     */
    fun setDecimalFormat() {
        newSymbols = DecimalFormatSymbols(centralLocale)
        newSymbolsForKm = DecimalFormatSymbols(centralLocale)
        oldSymbols = DecimalFormatSymbols(centralLocale)
        oldSymbolsForKm = DecimalFormatSymbols(centralLocale)
        decimalFormatSymbols = DecimalFormatSymbols(centralLocale)
        separator = strResourceSeparator
        // Only the first character of the separator is used. With "," the value 3.25 is formatted
        // by decimalFormatHastag as 3,2, because the default HALF_EVEN rounding keeps the even
        // digit.
        decimalFormatSymbols!!.decimalSeparator = separator!![0]
        newDecimalFormat = DecimalFormat(DCF_Hastag_Zero, newSymbols)
        oldDecimalFormat = DecimalFormat(DCF_Hastag_Zero, oldSymbols)

        // FLOOR with one to two fraction digits truncates toward negative infinity. In a locale
        // with comma grouping and dot decimals, 3.456 becomes 3.45, 3.0 becomes 3.0, 1234.5
        // becomes 1,234.5 and -1.234 becomes -1.24.
        newDecimalFormatForKm = DecimalFormat(DCF_Hastag_doubleZero, newSymbols)
        newDecimalFormatForKm!!.maximumFractionDigits = 2
        newDecimalFormatForKm!!.minimumFractionDigits = 1
        newDecimalFormatForKm!!.roundingMode = RoundingMode.FLOOR
        oldDecimalFormatForKm = DecimalFormat(DCF_Hastag_doubleZero, oldSymbols)
        // groupingSize 0 turns off thousands grouping, so 12345.6 becomes 12345.6 with the
        // resource separator, and 3.0 becomes 3.
        decimalFormatHastag = DecimalFormat(DCF_Hastag, decimalFormatSymbols)
        decimalFormatHastag!!.groupingSize = 0
        // Built without symbols, so it uses the JVM default locale instead of centralLocale, and
        // the resource separator does not apply.
        decimalFormatWoSymbol = DecimalFormat(DCF_Hastag)
        // This copy keeps the locale's own decimal separator, read and written back unchanged, so
        // decimalFormatHastagForSpace works like decimalFormatHastag but ignores the resource
        // separator.
        decimalFormatSymbolsForSpace = DecimalFormatSymbols(centralLocale)
        Spaceseparator = decimalFormatSymbolsForSpace!!.decimalSeparator.toString()
        decimalFormatSymbolsForSpace!!.decimalSeparator = Spaceseparator[0]
        decimalFormatHastagForSpace = DecimalFormat(DCF_Hastag, decimalFormatSymbolsForSpace)
        decimalFormatHastagForSpace!!.groupingSize = 0
        decimalFormatZero = DecimalFormat(DCF_Zero, decimalFormatSymbols)
        decimalFormatDotZero = DecimalFormat(DCF_Hastag_ZeroDotZero, newSymbols)
        // HALF_UP with grouping and one digit: 2.25 becomes 2.3 and 1234.56 becomes 1,234.6 in a
        // comma-grouping locale.
        decimalFormatDotZero!!.roundingMode = RoundingMode.HALF_UP
        decimalFormat = DecimalFormat(DCF_Zero, decimalFormatSymbols)
        decimalFormat!!.groupingSize = 0
        decimalFormatZero!!.decimalFormatSymbols = decimalFormatSymbols
        // Starts from the default locale's pattern, then forces exactly one fraction digit with
        // HALF_UP and swaps in the symbols that carry the resource separator. For example, 7
        // becomes 7,0 when the separator is a comma.
        decimalFormatWP = DecimalFormat()
        decimalFormatWP!!.roundingMode = RoundingMode.HALF_UP
        decimalFormatWP!!.maximumFractionDigits = 1
        decimalFormatWP!!.minimumFractionDigits = 1
        decimalFormatWP!!.decimalFormatSymbols = decimalFormatSymbols
        // Exactly one fraction digit, with the default locale, its symbols and the default
        // HALF_EVEN rounding: 2.25 becomes 2.2 and 2.35 becomes 2.4.
        decimalFormatOnePrecision = DecimalFormat()
        decimalFormatOnePrecision!!.minimumFractionDigits = 1
        decimalFormatOnePrecision!!.maximumFractionDigits = 1
    }

    /**
     * Replaces the shared dynamicSdf, so anyone who later reads that field gets this pattern until
     * updateDateFormatter resets it to Constants.DATE_FORMAT.
     */
    fun setAndGetDynamicSDF(userFormat: String): SimpleDateFormat {
        dynamicSdf = SimpleDateFormat(userFormat, centralLocale)
        return dynamicSdf!!
    }

    /**
     * Call after Constants.DATE_FORMAT or TIME_FORMAT changes: it rebuilds the five instances
     * built from those constants with the current centralLocale and returns the new dateFormat,
     * leaving every other instance as it was.
     */
    fun updateDateFormatter():SimpleDateFormat {
        dateFormat = SimpleDateFormat(Constants.DATE_FORMAT, centralLocale)
        dynamicSdf = SimpleDateFormat(Constants.DATE_FORMAT, centralLocale)
        DF_TF_hhmmss = SimpleDateFormat("${Constants.DATE_FORMAT} $TF_hhmmss", centralLocale)
        DF_TF_hhmmssa = SimpleDateFormat("${Constants.DATE_FORMAT} $TF_hhmmss_a", centralLocale)
        displayLastLoginDateTimeFormat = SimpleDateFormat("${Constants.DATE_FORMAT} ${if(Constants.TIME_FORMAT_24_HOURS_VALUE==Constants.TIME_FORMAT) TF_hhmmss else TF_hhmmss_a}", centralLocale)

        return dateFormat as SimpleDateFormat
    }

    // The callers reach these values under Java-style accessor names as well as under the property
    // names: the functions and read-only views below give each such name, under JVM names of their own.
    @JvmName("fnGetCentralLocale") fun getCentralLocale(): Locale = centralLocale
    /**
     * These accessors use !!, so calling them before setSimpleDateFormat or setDecimalFormat
     * throws instead of returning null.
     */
    @JvmName("fnGetDateFormat") fun getDateFormat() = dateFormat!!
    @JvmName("fnGetDecimalFormatZero") fun getDecimalFormatZero() = decimalFormatZero!!
    @JvmName("fnGetDF_YMD_DASH") fun getDF_YMD_DASH() = DF_YMD_DASH
    @JvmName("fnGetDF_YMDHMS_DASH") fun getDF_YMDHMS_DASH() = DF_YMDHMS_DASH
    @JvmName("fnGetDF_YMDTHMSS_DASH") fun getDF_YMDTHMSS_DASH() = DF_YMDTHMSS_DASH
    @JvmName("fnGetDF_YMDTHMSSS_DASH") fun getDF_YMDTHMSSS_DASH() = DF_YMDTHMSSS_DASH
    @JvmName("fnGetDF_MDY_DOT") fun getDF_MDY_DOT() = DF_MDY_DOT
    @JvmName("fnGetTF_HH") fun getTF_HH() = TF_HH
    @JvmName("fnGetTF_HHmm") fun getTF_HHmm() = TF_HHmm
    @JvmName("fnGetDfymdhmsDash") fun getDfymdhmsDash() = dfymdhmsDash!!
    @JvmName("fnGetDfymdthmssDash") fun getDfymdthmssDash() = dfymdthmssDash!!
    @JvmName("fnGetDfymdthmsssDash") fun getDfymdthmsssDash() = dfymdthmsssDash!!
    @JvmName("fnSetTfhhmmaWithSymbols") fun setTfhhmmaWithSymbols(format: SimpleDateFormat?) { tfhhmmaWithSymbols = format }
    /**
     * Returns dfymdhmDash as nullable without !!; its JVM name differs from the property getter of
     * dfymdhmDash, so it needs no JvmName.
     */
    fun getDfymhmDash() = dfymdhmDash
    @get:JvmName("viewDF_YMD_DASH") val dF_YMD_DASH get() = DF_YMD_DASH
    @get:JvmName("viewDF_YMDHMS_DASH") val dF_YMDHMS_DASH get() = DF_YMDHMS_DASH
    @get:JvmName("viewDF_YMDTHMSS_DASH") val dF_YMDTHMSS_DASH get() = DF_YMDTHMSS_DASH
    @get:JvmName("viewDF_YMDTHMSSS_DASH") val dF_YMDTHMSSS_DASH get() = DF_YMDTHMSSS_DASH
    /**
     * Its getter name differs in case from the getter of DF_YMDTHMSSS_DASH, so no JvmName is
     * needed.
     */
    val df_ymdthmsss_dash get() = DF_YMDTHMSSS_DASH
    @get:JvmName("viewDF_TF_hhmmss") val dF_TF_hhmmss get() = DF_TF_hhmmss
    @get:JvmName("viewDF_TF_hhmmssa") val dF_TF_hhmmssa get() = DF_TF_hhmmssa
    @get:JvmName("viewTF_hh") val tF_hh get() = TF_hh
    @get:JvmName("viewTF_HH") val tF_HH get() = TF_HH
    @get:JvmName("viewTF_HHmm") val tF_HHmm get() = TF_HHmm
    @get:JvmName("viewTF_hhmm_a") val tF_hhmm_a get() = TF_hhmm_a
    @get:JvmName("viewTF_mm") val tF_mm get() = TF_mm
    @get:JvmName("viewTf_a") val tf_a get() = Tf_a
}
