/*
 * Holds the app's locale objects and its chosen date and time patterns as mutable public statics,
 * so assigning any of them changes what every reader sees from then on.
 */
package com.obbetia.connect.healthmanager.helperclasses;

import com.obbetia.connect.healthmanager.helperclasses.localeManager.FormatterHelper;
import com.obbetia.connect.healthmanager.helperclasses.localeManager.SHCLocale;

/**
 * App-wide locale and display-format state. com.obbetia.connect.healthmanager.core.util.Constants
 * extends this class, so Constants.DATE_FORMAT and Constants.TIME_FORMAT read and write the same
 * fields under either name.
 */
public class Constants {

    /** The value TIME_FORMAT holds when times are shown in 24-hour style; the other is "12-hours". */
    public static final String TIME_FORMAT_24_HOURS_VALUE = "24-hours";

    /** Shared formatters; built for a locale by SHC_LOCALE.setLocale. Declared before SHC_LOCALE, which reads it. */
    public static FormatterHelper FORMATTER_HELPER = new FormatterHelper();

    /**
     * Both locale fields are non-final, so code can swap either object after the class loads; the
     * initialisers only give the starting objects.
     */
    public static SHCLocale SHC_LOCALE = new SHCLocale();

    /** The user's date pattern: "MM.dd.yyyy" (the default the app resets to), "dd.MM.yyyy" or "yyyy-MM-dd". */
    public static String DATE_FORMAT = "MM.dd.yyyy";

    /** "24-hours" (the default the app resets to) or "12-hours". */
    public static String TIME_FORMAT = TIME_FORMAT_24_HOURS_VALUE;
}
