/*
 * Turns language strings into Locale objects and applies a chosen locale to the JVM default, to a
 * copied Android Configuration and to the shared FORMATTER_HELPER. Both setLocale overloads follow
 * the same steps in the same order: store centralLocale, set the default, then pass the locale,
 * separator and meridian strings to FORMATTER_HELPER before its date and decimal formats are set.
 * Any exception is caught and logged.
 */
package com.obbetia.connect.healthmanager.helperclasses.localeManager

import android.content.Context
import android.content.res.Configuration
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Locale

class SHCLocale {
    /** The tag for logging */
    private val TAG = SHCLocale::class.java.simpleName
        private val log: Logger = LoggerFactory.getLogger(SHCLocale::class.java)

    /**
     * Starts from FORMATTER_HELPER's current locale and is overwritten by each setLocale call.
     */
    var centralLocale = FORMATTER_HELPER.getCentralLocale()

    fun getLocale(languageName:String): Locale {

        // "-" is checked before "_", and trailing empty parts are dropped. So "de-DE" becomes
        // ["de","DE"], "en_US" becomes ["en","US"], "fr" becomes ["fr",""] and "de-" becomes
        // ["de"]. Only the first two parts are ever used, so "zh-Hant-TW" gives language "zh" and
        // country "Hant".
        var formArray = if (languageName.contains("-")) {
            languageName.split("-").dropLastWhile { it.isEmpty() }.toTypedArray()
        }
        else if (languageName.contains("_")){
            languageName.split("_").dropLastWhile { it.isEmpty() }.toTypedArray()
        }else{
            // If the string has no separator
            arrayOf(languageName, "")
        }
        // The lastIndex check covers one-part arrays such as ["de"], which then get an empty
        // country.
        return Locale(formArray[0], if (1 <= formArray.lastIndex) formArray[1] else "")
    }

    fun setLocale(language: String, context: Context, strSeparator: String,strMeridian: Array<String>) {
        try {
            // centralLocale is assigned before the later steps, so it keeps the new value even if
            // one of them throws.
            centralLocale = getLocale(language)
            Locale.setDefault(centralLocale)
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(centralLocale)
            context.createConfigurationContext(configuration)
            FORMATTER_HELPER.setContextAndGlobalLocale(context,centralLocale,strSeparator,strMeridian)
            FORMATTER_HELPER.setSimpleDateFormat()
            FORMATTER_HELPER.setDecimalFormat()

    } catch (e: Exception) {
        log.error(
            "$TAG : setLocale() language: $language Constants.LANGUAGE: "
        )
    }
    }

    /**
     * Same steps as the String overload, but it uses the given Locale as is, without parsing.
     */
    fun setLocale(locale: Locale,context: Context,strSeparator: String,strMeridian: Array<String>) {
        try {
            centralLocale = locale
            Locale.setDefault(centralLocale)
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(centralLocale)
            context.createConfigurationContext(configuration)
            FORMATTER_HELPER.setContextAndGlobalLocale(context,centralLocale,strSeparator,strMeridian)
            FORMATTER_HELPER.setSimpleDateFormat()
            FORMATTER_HELPER.setDecimalFormat()

        } catch (e: Exception) {
            log.error(
                "$TAG : setLocale() locale: $centralLocale Constants.LANGUAGE: "
            )
        }
    }
}
