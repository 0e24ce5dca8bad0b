/*
 * Builds lists of date ranges (GraphDateClass) that cover single days, seven-day windows,
 * month-length windows or twelve-month windows. The ranges run back from the current time to a
 * registration date, and a range is kept only if it holds at least one of the caller's recorded
 * date strings. Lookup methods then find which range, or which GraphData day, a date-time string
 * falls in. Static helpers clamp a Date to the first or last second of its day, month or year, and
 * the range builder uses them for its bounds. All text goes through the shared FORMATTER_HELPER
 * formatters, and most methods log exceptions and return a default instead of throwing.
 */
package com.cydezo.common.utility.helperClass;

import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.obbetia.connect.healthmanager.helperclasses.Constants;
import com.cydezo.common.utility.graphHelper.GraphDateClass;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphDatalistHelper {

    private static final Logger log = LoggerFactory.getLogger(GraphDatalistHelper.class);
    private static final String TAG = "GraphDatalistHelper";

    /**
     * Type keys for generateTabLabelsForRecords, compared with case-sensitive equals. MONTH's
     * value is all capitals while the others are capitalised words, so callers should pass these
     * constants rather than retype the words.
     */
    public static final String WEEK = "Week";
    public static final String MONTH = "MONTH";
    public static final String YEAR = "Year";
    public static final String DAY = "Day";

    /**
     * Returns the labels newest first, one per period, walking backwards until the period's end
     * falls before the start of the registration day. The arrayList holds dash-format day strings.
     * For WEEK, MONTH and YEAR it is modified: one matching string is removed per kept period. Any
     * type other than the four keys yields an empty list.
     */
    public static ArrayList<GraphDateClass> generateTabLabelsForRecords(String type, String registrationDate, String presentDate, ArrayList<String> arrayList) {
        ArrayList<GraphDateClass> labels = new ArrayList<>();
        Calendar c;
        Calendar regDate;
        long registrationTimeInMillis;
        try {
            c = Calendar.getInstance();
            regDate = Calendar.getInstance();

            // getMinimumOfDay(String) logs a bad registrationDate and returns the current time.
            // With that as the lower bound, each loop examines at most one period.
            regDate.setTime(getMinimumOfDay(registrationDate));
            // An unparseable presentDate throws here, before any loop runs, so the catch below
            // returns an empty list.
            c.setTime(getMinimumOfDay(Constants.FORMATTER_HELPER.getDfymdDash().parse(presentDate)));

            registrationTimeInMillis = regDate.getTimeInMillis();
            if (type.equals(DAY)) {
                GraphDateClass graphDateClass;
                // Starts at the current time and keeps its time of day. That time is never before
                // midnight, so the registration day itself still passes the >= test.
                Calendar cal = Calendar.getInstance();
                while (cal.getTimeInMillis() >= registrationTimeInMillis) {
                    String formattedCalendarTime = Constants.FORMATTER_HELPER.getDfymdDash().format(cal.getTime());
                    // Exact string match, so entries must be in the same dash day format that
                    // formats cal here.
                    boolean present = arrayList.contains(formattedCalendarTime);
                    if (present) {
                        graphDateClass = new GraphDateClass();
                        graphDateClass.setShowDate(Constants.FORMATTER_HELPER.getDateFormat().format(cal.getTime()));
                        graphDateClass.setStartDate(Constants.FORMATTER_HELPER.getDfymdhmsDash().format(getMinimumOfDay(cal.getTime())));
                        graphDateClass.setEndDate(Constants.FORMATTER_HELPER.getDfymdhmsDash().format(getMaximumOfDay(cal.getTime())));
                        labels.add(graphDateClass);
                    }

                    // Calendar is lenient by default, so day 0 becomes the last day of the
                    // previous month. For example, 1 March steps to 28 or 29 February.
                    cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 1);
                }
            } else if (type.equals(WEEK)) {
                Calendar cal = Calendar.getInstance();
                while (cal.getTimeInMillis() >= registrationTimeInMillis) {
                    GraphDateClass graphDateClass = new GraphDateClass();
                    String showDate = Constants.FORMATTER_HELPER.getDateFormat().format(cal.getTime());
                    Date toDate = getMaximumOfDay(cal.getTime());
                    graphDateClass.setEndDate(Constants.FORMATTER_HELPER.getDfymdhmsDash().format(toDate));
                    // Moving back 6 days gives a 7-day inclusive window. Run on 15 June, the
                    // window is 9–15 June; after the extra step below, the next window is 2–8
                    // June.
                    cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 6);
                    Date fromDate = getMinimumOfDay(cal.getTime());
                    graphDateClass.setStartDate(Constants.FORMATTER_HELPER.getDfymdhmsDash().format(fromDate));
                    graphDateClass.setShowDate(Constants.FORMATTER_HELPER.getDateFormat().format(cal.getTime()) + " - " + showDate);
                    // Only the first in-range string in list order is returned and removed. Other
                    // strings dated inside the same window stay in the list, and the caller sees
                    // the removal.
                    String collectedDate = isBetweenTwoDates(arrayList, fromDate, toDate);
                    if (collectedDate != null && collectedDate.length() > 1) {
                        arrayList.remove(collectedDate);
                        labels.add(graphDateClass);
                    }

                    // Steps to the day before the window's start, so windows never overlap. The
                    // loop test uses this day, so the last window can begin before the
                    // registration day.
                    cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 1);
                }
            } else if (type.equals(MONTH)) {
                Calendar cal = Calendar.getInstance();
                while (cal.getTimeInMillis() >= registrationTimeInMillis) {
                    GraphDateClass graphDateClass = new GraphDateClass();
                    String showDate = Constants.FORMATTER_HELPER.getDateFormat().format(cal.getTime());
                    Date toDate = getMaximumOfDay(cal.getTime());
                    graphDateClass.setEndDate(Constants.FORMATTER_HELPER.getDfymdhmsDash().format(toDate));
                    // Negative unless today is the last day of its month. That value picks how far
                    // back the window start goes.
                    int difDays = cal.get(Calendar.DAY_OF_MONTH) - cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    if (difDays < 0) {
                        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 1);
                        int previousMonthDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
                        // Steps back by the previous month's length minus one. On 15 March in a
                        // non-leap year, 15 - 28 + 1 = -12, which the lenient calendar reads as 16
                        // February, giving the 28-day window 16 February–15 March.
                        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - previousMonthDay + 1);
                    } else {
                        int actualMaximum = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                        // On the last day of a month this sets the day to 0, which becomes the
                        // previous month's last day. For example, 31 March starts the window on 28
                        // February in a non-leap year.
                        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - actualMaximum);
                    }

                    Date fromDate = getMinimumOfDay(cal.getTime());
                    graphDateClass.setStartDate(Constants.FORMATTER_HELPER.getDfymdhmsDash().format(fromDate));
                    graphDateClass.setShowDate(Constants.FORMATTER_HELPER.getDateFormat().format(cal.getTime()) + " - " + showDate);
                    String collectedDate = isBetweenTwoDates(arrayList, fromDate, toDate);
                    if (collectedDate != null && collectedDate.length() > 1) {
                        arrayList.remove(collectedDate);
                        labels.add(graphDateClass);
                    }

                    cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 1);
                }
            } else if (type.equals(YEAR)) {
                Calendar cal = Calendar.getInstance();
                while (cal.getTimeInMillis() >= registrationTimeInMillis) {
                    GraphDateClass graphDateClass = new GraphDateClass();
                    // getYearFormat(4, 2, 0) yields a year-and-month pattern in DATE_FORMAT's
                    // field order, so each end of the window shows only month and year.
                    String showDate = Constants.FORMATTER_HELPER.setAndGetDynamicSDF(getYearFormat(4, 2, 0)).format(cal.getTime());
                    Date toDate = getMaximumOfMonth(cal.getTime());
                    graphDateClass.setEndDate(Constants.FORMATTER_HELPER.getDfymdhmsDash().format(toDate));
                    // With toDate at the end of the current month and the start moved back 11
                    // months to day 1, a June run covers 1 July of the prior year through 30 June.
                    cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 11);
                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                    Date fromDate = getMinimumOfMonth(cal.getTime());
                    graphDateClass.setStartDate(Constants.FORMATTER_HELPER.getDfymdhmsDash().format(fromDate));
                    graphDateClass.setShowDate(Constants.FORMATTER_HELPER.setAndGetDynamicSDF(getYearFormat(4, 2, 0)).format(cal.getTime()) + " - " + showDate);
                    String collectedDate = isBetweenTwoDates(arrayList, fromDate, toDate);
                    if (collectedDate != null && collectedDate.length() > 1) {
                        arrayList.remove(collectedDate);
                        labels.add(graphDateClass);
                    }

                    // From day 1 this lands on the last day of the previous month, so the next
                    // twelve-month window ends there.
                    cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 1);
                }
            }
        } catch (Exception e) {
            // Any exception ends the walk, and the labels gathered so far are still returned.
            log.error(TAG + "generateTabLabelsForRecords" + e);
        }

        return labels;
    }

    /**
     * Parses givenDate and each label's start and end with the dash date-time formatter, and
     * returns the first label whose range holds it, bounds inclusive. It returns 0 when the first
     * label matches, when none does, and when any parse fails, so callers cannot tell these cases
     * apart from the result alone.
     */
    public static int getLabelIndex(final ArrayList<GraphDateClass> originList, final String givenDate) {
        try {
            Date convertedDate = Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(givenDate);
            for (int i = 0; i < originList.size(); i++) {
                final GraphDateClass item = originList.get(i);
                Date startDate = Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(item.getStartDate());
                Date endDate = Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(item.getEndDate());
                if (convertedDate.getTime() >= startDate.getTime() && convertedDate.getTime() <= endDate.getTime()) {
                    return i;
                }
            }
        } catch (Exception e) {
            log.error(TAG + "getLabelIndex" + e);
        }

        return 0;
    }

    /**
     * Like getLabelIndex, but each GraphData has a single date-time. An item matches when
     * givenDate falls anywhere on that item's calendar day, from 00:00:00 to 23:59:59.
     */
    public static int getLabelIndexForGraphData(final List<GraphData> originList, final String givenDate) {
        try {
            Date convertedDate = Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(givenDate);
            for (int i = 0; i < originList.size(); i++) {
                final GraphData item = originList.get(i);
                Date startDate = Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(item.getDate());
                Date minimumOfDay = getMinimumOfDay(startDate);
                Date maximumOfDay = getMaximumOfDay(startDate);
                if (convertedDate.getTime() >= minimumOfDay.getTime() && convertedDate.getTime() <= maximumOfDay.getTime()) {
                    return i;
                }
            }
        } catch (Exception e) {
            log.error(TAG + "getLabelIndexForGraphData" + e);
        }

        // Returns 0 for no match, for an empty list and for parse errors, as well as for a match
        // on the first item.
        return 0;
    }

    /**
     * Returns the first string in list order whose day lies between the days of fromDate and
     * toDate, inclusive, or "" if none does. Callers test length() > 1 to tell a hit from the
     * empty result.
     */
    private static String isBetweenTwoDates(ArrayList<String> arrayList, Date fromDate, Date toDate) {
        try {
            String dateStringFrom = Constants.FORMATTER_HELPER.getDfymdDash().format(fromDate);
            String dateStringTo = Constants.FORMATTER_HELPER.getDfymdDash().format(toDate);
            // Formatting and re-parsing drops the time of day. Without it, a toDate of 23:59:59
            // and a parsed midnight entry would still compare right, but a fromDate later than
            // midnight would wrongly exclude entries from its own day.
            Date from = Constants.FORMATTER_HELPER.getDfymdDash().parse(dateStringFrom);
            Date to = Constants.FORMATTER_HELPER.getDfymdDash().parse(dateStringTo);
            for (String dateString : arrayList) {
                try {
                    Date date = Constants.FORMATTER_HELPER.getDfymdDash().parse(dateString);
                    boolean isDateInBounds = !date.before(from) && !date.after(to); // Inclusive
                    if (isDateInBounds) {
                        return dateString;
                    }
                } catch (ParseException e) {
                    // An entry that does not parse is reported and skipped, and the scan goes on
                    // with the next entry.
                    System.err.println("Error parsing date: " + dateString + " - " + e.getMessage());
                }
            }
        } catch (Exception e) {
            log.error(TAG + "isBetweenTwoDates" + e);
        }
        return "";
    }

    /**
     * Clears hour, minute and second but leaves the input's milliseconds in place. If anything
     * throws, such as a null date, the time of the call is returned instead.
     */
    public static Date getMinimumOfDay(Date date) {
        Date minHr = new Date();
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.AM_PM, Calendar.HOUR);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            minHr = cal.getTime();
        } catch (Exception e) {
            log.error(TAG + "getMinimumOfDay :- Date as parameter for date" + e);
        }

        return minHr;
    }

    /**
     * Same as the Date overload, but first parses the text with the dash day formatter.
     * Unparseable or null text gives the current time.
     */
    public static Date getMinimumOfDay(String date) {
        Date minHr = new Date();
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(Constants.FORMATTER_HELPER.getDfymdDash().parse(date));
            cal.set(Calendar.AM_PM, Calendar.HOUR);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            minHr = cal.getTime();
        } catch (Exception e) {
            log.error(TAG + "getMinimumOfDay :- String as parameter for date" + e);
        }

        return minHr;
    }

    /**
     * Sets the time to 23:59:59 and keeps the input's milliseconds. Day-range checks elsewhere
     * compare against this as an inclusive upper bound.
     */
    public static Date getMaximumOfDay(Date date) {
        Date maxHr = new Date();
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.AM_PM, Calendar.HOUR);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            maxHr = cal.getTime();
        } catch (Exception e) {
            log.error(TAG + "getMaximumOfDay :- Date as parameter for date" + e);
        }

        return maxHr;
    }

    /**
     * Parses with the dash day formatter, then sets 23:59:59. On failure it returns the current
     * time.
     */
    public static Date getMaximumOfDay(String date) {
        Date maxHour = new Date();
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(Constants.FORMATTER_HELPER.getDfymdDash().parse(date));
            cal.set(Calendar.AM_PM, Calendar.HOUR);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            maxHour = cal.getTime();
        } catch (Exception e) {
            log.error(TAG + "getMaximumOfDay :- String as parameter for date" + e);
        }

        return maxHour;
    }

    /**
     * Moves to the last month and its last day, then 23:59:59. In the Gregorian calendar that is
     * 31 December of the input's year.
     */
    public static Date getMaximumOfYear(Date date) {
        Date maxHr = new Date();
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.MONTH, cal.getActualMaximum(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.AM_PM, Calendar.HOUR);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            maxHr = cal.getTime();
        } catch (Exception e) {
            log.error(TAG + "getMaximumOfDay :- Date as parameter for date" + e);
        }

        return maxHr;
    }

    /**
     * Text version of getMaximumOfYear. It parses with the dash day formatter and falls back to
     * the current time on failure.
     */
    public static Date getMaximumOfYear(String date) {
        Date maxHour = new Date();
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(Constants.FORMATTER_HELPER.getDfymdDash().parse(date));
            cal.set(Calendar.MONTH, cal.getActualMaximum(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.AM_PM, Calendar.HOUR);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            maxHour = cal.getTime();
        } catch (Exception e) {
            log.error(TAG + "getMaximumOfYear :- String as parameter for date" + e);
        }

        return maxHour;
    }

    /**
     * Moves to the first month and day at 00:00:00, that is 1 January of the input's year, with
     * milliseconds unchanged.
     */
    public static Date getMinimumOfYear(Date date) {
        Date minHr = new Date();
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.MONTH, cal.getActualMinimum(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.AM_PM, Calendar.HOUR);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            minHr = cal.getTime();
        } catch (Exception e) {
            log.error(TAG + "getMinimumOfYear :- Date as parameter for date" + e);
        }

        return minHr;
    }

    /**
     * Text version of getMinimumOfYear, with the same parse step and the same current-time
     * fallback.
     */
    public static Date getMinimumOfYear(String date) {
        Date minHour = new Date();
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(Constants.FORMATTER_HELPER.getDfymdDash().parse(date));
            cal.set(Calendar.MONTH, cal.getActualMinimum(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.AM_PM, Calendar.HOUR);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            minHour = cal.getTime();
        } catch (Exception e) {
            log.error(TAG + "getMinimumOfYear :- String as parameter for date" + e);
        }

        return minHour;
    }

    /**
     * Sets the day to the month's real length, so February 2024 ends on the 29th.
     * generateTabLabelsForRecords uses this for the YEAR window ends.
     */
    public static Date getMaximumOfMonth(Date date) {
        Date maxHr = new Date();
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.AM_PM, Calendar.HOUR);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            maxHr = cal.getTime();
        } catch (Exception e) {
            log.error(TAG + "getMaximumOfMonth :- Date as parameter for date" + e);
        }

        return maxHr;
    }

    /**
     * Text version of getMaximumOfMonth. It parses with the dash day formatter and returns the
     * current time on failure.
     */
    public static Date getMaximumOfMonth(String date) {
        Date maxHour = new Date();
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(Constants.FORMATTER_HELPER.getDfymdDash().parse(date));
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.AM_PM, Calendar.HOUR);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            maxHour = cal.getTime();
        } catch (Exception e) {
            log.error(TAG + "getMaximumOfMonth :- String as parameter for date" + e);
        }

        return maxHour;
    }

    /**
     * Sets day 1 at 00:00:00. It gives the start of each YEAR window in
     * generateTabLabelsForRecords.
     */
    public static Date getMinimumOfMonth(Date date) {
        Date minHr = new Date();
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.AM_PM, Calendar.HOUR);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            minHr = cal.getTime();
        } catch (Exception e) {
            log.error(TAG + "getMinimumOfMonth :- Date as parameter for date" + e);
        }

        return minHr;
    }

    /**
     * Text version of getMinimumOfMonth, with the same parse step and current-time fallback.
     */
    public static Date getMinimumOfMonth(String date) {
        Date minHour = new Date();
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(Constants.FORMATTER_HELPER.getDfymdDash().parse(date));
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.AM_PM, Calendar.HOUR);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            minHour = cal.getTime();
        } catch (Exception e) {
            log.error(TAG + "getMinimumOfMonth :- String as parameter for date" + e);
        }

        return minHour;
    }

    /**
     * Builds a date pattern in the field order and separator of DATE_FORMAT,
     * using the given number of year, month and day letters (0 leaves the field out).
     */
    public static String getYearFormat(int increaseYear, int increaseMonth, int increaseDay) {
        // These are split regexes, which is why the dot is escaped. The separator written into the
        // result is the last character of the regex, so "\\." writes ".".
        String[] splitWords = {"-", "\\.", "/"};
        String buildYearFormat = "";
        boolean isFirst = false;
        // Separators are tried in order, and only one that splits DATE_FORMAT into exactly three
        // parts is used. For "dd/MM/yyyy" with (4, 2, 0), "-" and "." fail, "/" gives dd, MM and
        // yyyy; dd is skipped and the result is "MM/yyyy".
        for (int j = 0; j < splitWords.length; j++) {
            String[] splitDates = Constants.DATE_FORMAT.split(splitWords[j]);
            if (splitDates != null && splitDates.length == 3) {
                for (int i = 0; i < splitDates.length; i++) {
                    // A part is judged by which letter it contains, and the year test runs first.
                    // A field is written only if its count is above zero.
                    if (splitDates[i].length() > 0 && splitDates[i].contains("y") && increaseYear > 0) {
                        if (isFirst)
                            buildYearFormat += "" + splitWords[j].substring(splitWords[j].length() - 1);
                        for (int k = 0; k < increaseYear; k++) {
                            buildYearFormat += "y";
                        }
                        isFirst = true;
                    } else if (splitDates[i].length() > 0 && splitDates[i].contains("M") && increaseMonth > 0) {
                        if (isFirst)
                            buildYearFormat += "" + splitWords[j].substring(splitWords[j].length() - 1);
                        for (int k = 0; k < increaseMonth; k++) {
                            buildYearFormat += "M";
                        }
                        isFirst = true;
                    } else if (splitDates[i].length() > 0 && splitDates[i].contains("d") && increaseDay > 0) {
                        if (isFirst)
                            buildYearFormat += "" + splitWords[j].substring(splitWords[j].length() - 1);
                        for (int k = 0; k < increaseDay; k++) {
                            buildYearFormat += "d";
                        }
                        isFirst = true;
                    }
                }
            }

            // Stops after the first separator that wrote any field. If none did, the next
            // separator is tried.
            if (isFirst)
                break;
        }

        // Empty when DATE_FORMAT has no three-part form under any of the separators, or when all
        // three counts are zero.
        return buildYearFormat;
    }

    /**
     * Cuts the year out of DATE_FORMAT by position and returns a slice of DATE_FORMAT itself, so
     * its case is kept. A DATE_FORMAT shorter than five characters makes substring throw, as
     * nothing here catches it.
     */
    public static String getWeekOrMonthFormat() {
        // For a year-first format, "yyyy-MM-dd" becomes "MM-dd".
        if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
            int pathEnd = Constants.DATE_FORMAT.length();
            return Constants.DATE_FORMAT.substring(5, pathEnd);
        } else {
            // Any other format keeps its first five characters, so "dd/MM/yyyy" becomes "dd/MM".
            // This assumes the year comes last.
            return Constants.DATE_FORMAT.substring(0, 5);
        }
    }

    /**
     * Width of one timeline bar, adjusted by zoom level and by list size.
     */
    public static float setTimelineBarWidth(int listSize, int width, float zoomLevel) {
        // The width is adjusted first and divided by a bar count at the end, in float.
        double calculatedWidth = width;
        // Above 47 bars the adjustment depends on the exact listSize within each zoom tier. Sizes
        // not named fall to each tier's else value, and a zoom below 1.0 leaves the width
        // unchanged.
        if (listSize > 47) {
            int decreaseValue;
            float value;
            if (zoomLevel >= 1.0F && zoomLevel < 1.5) {
                if (listSize == 48) {
                    decreaseValue = (int) ((double) zoomLevel * 46.75);
                } else if (listSize == 54) {
                    decreaseValue = (int) ((double) zoomLevel * 42.5);
                } else if (listSize == 60) {
                    decreaseValue = (int) (40.0F * zoomLevel);
                } else if (listSize == 66) {
                    decreaseValue = (int) (35.0F * zoomLevel);
                } else if (listSize == 72 || listSize == 78 || listSize == 84) {
                    decreaseValue = (int) (zoomLevel * 30.0F);
                } else if (listSize == 90 || listSize == 96 || listSize == 102 || listSize == 108 || listSize == 114
                        || listSize == 126 || listSize == 132 || listSize == 138 || listSize == 144) {
                    decreaseValue = (int) (zoomLevel * 25.0F);
                } else {
                    decreaseValue = (int) (40.0F * zoomLevel);
                }
                // For the two lower zoom tiers the width shrinks. With width 1000, listSize 60 and
                // zoom 1.2, the decrease is (int)(40 × 1.2) = 48, the width becomes 830 - 48 =
                // 782, and each bar is 782 / 60 ≈ 13.03.
                calculatedWidth = (calculatedWidth * 0.83) - decreaseValue;
            } else if (zoomLevel >= 1.5 && zoomLevel < 2.0F) {
                if (listSize == 48) {
                    decreaseValue = (int) ((double) zoomLevel * 46.75);
                } else if (listSize == 54) {
                    decreaseValue = (int) ((double) zoomLevel * 42.5);
                } else if (listSize == 60) {
                    decreaseValue = (int) (40.0F * zoomLevel);
                } else if (listSize == 66 || listSize == 72) {
                    decreaseValue = (int) (35.0F * zoomLevel);
                } else if (listSize == 78 || listSize == 84) {
                    decreaseValue = (int) (zoomLevel * 30.0F);
                } else if (listSize == 90 || listSize == 96 || listSize == 102 || listSize == 108 || listSize == 114
                        || listSize == 126 || listSize == 132 || listSize == 138 || listSize == 144) {
                    decreaseValue = (int) (zoomLevel * 25.0F);
                } else {
                    decreaseValue = (int) (40.0F * zoomLevel);
                }
                calculatedWidth = (calculatedWidth * 0.83) - decreaseValue;
            } else if (zoomLevel >= 2.0F && zoomLevel < 3.0F) {
                // From zoom 2.0 upward the width grows instead, by a per-size factor times zoom,
                // truncated to int.
                if (listSize == 48) {
                    value = 55.0F * zoomLevel;
                } else if (listSize == 54) {
                    value = 60.0F * zoomLevel;
                } else if (listSize == 60) {
                    value = zoomLevel * 70.0F;
                } else if (listSize == 66) {
                    value = 55.0F * zoomLevel;
                } else if (listSize == 72) {
                    value = 65.0F * zoomLevel;
                } else if (listSize == 72) {
                    value = 75.0F * zoomLevel;
                } else if (listSize == 84) {
                    value = zoomLevel * 70.0F;
                } else if (listSize == 90) {
                    value = zoomLevel * 80.0F;
                } else if (listSize == 96) {
                    value = 85.0F * zoomLevel;
                } else if (listSize == 102) {
                    value = zoomLevel * 80.0F;
                } else if (listSize == 108) {
                    value = 75.0F * zoomLevel;
                } else if (listSize == 114) {
                    value = 55.0F * zoomLevel;
                } else if (listSize == 126) {
                    value = zoomLevel * 70.0F;
                } else if (listSize == 132) {
                    value = 75.0F * zoomLevel;
                } else if (listSize == 138) {
                    value = 85.0F * zoomLevel;
                } else if (listSize == 144) {
                    value = 92.0F * zoomLevel;
                } else {
                    value = 60.0F * zoomLevel;
                }
                calculatedWidth = calculatedWidth + (int) value;
            } else if (zoomLevel >= 3.0F) {
                if (listSize == 66) {
                    value = 65.0F * zoomLevel;
                } else if (listSize == 72 || listSize == 84) {
                    value = zoomLevel * 70.0F;
                } else if (listSize == 90 || listSize == 96) {
                    value = zoomLevel * 80.0F;
                } else if (listSize == 102) {
                    value = 90.0F * zoomLevel;
                } else if (listSize == 108 || listSize == 126 || listSize == 132) {
                    value = zoomLevel * 80.0F;
                } else {
                    value = 60.0F * zoomLevel;
                }
                calculatedWidth = calculatedWidth + (int) value;
            }
        } else {
            // Small lists use fixed ratios by zoom tier only. A zoom below 1.0 matches no tier and
            // keeps the raw width.
            if (zoomLevel >= 1.0F && zoomLevel < 1.5 || zoomLevel >= 1.5 && zoomLevel < 2.0F) {
                int increaseRatio = 45;
                double decreaseValue = calculatedWidth * 0.83;
                float value = increaseRatio * zoomLevel;

                calculatedWidth = decreaseValue - (int) value;
            } else if (zoomLevel >= 2.0F && zoomLevel < 3.0F) {
                float value = zoomLevel * 40.0F;
                calculatedWidth = calculatedWidth + (int) value;
            } else if (zoomLevel >= 3.0F) {
                float value = 50.0F * zoomLevel;
                calculatedWidth = calculatedWidth + (int) value;
            }
            // Every listSize of 47 or less, including 0 or negative values, divides by 48, so the
            // result never divides by zero. For example, width 960 at zoom 2.5 gives (960 + 100) /
            // 48 ≈ 22.08.
            listSize = 48;
        }

        // The cast applies to calculatedWidth before division, so the division is done in float.
        return (float) calculatedWidth / listSize;
    }
}
