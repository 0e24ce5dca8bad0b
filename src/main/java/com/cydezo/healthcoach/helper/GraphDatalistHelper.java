/*
 * Builds the period labels for a date-based chart, one per day, week, month or year, and maps a
 * timestamp back to the position of the label that holds it; it also provides day, month and year
 * boundary helpers and a bar-width calculation. The two range-based generators walk one Calendar
 * backwards from the maximum date to the minimum. Each period becomes a GraphDateClass with
 * display text and inclusive start and end strings in yyyy-MM-dd HH:mm:ss, so the list comes out
 * newest first. The records variant also drops periods that contain none of the supplied day
 * strings, while the GraphData-based generator derives its periods from the records themselves.
 * getLabelIndex and getLabelIndexForGraphData scan such lists for the first entry whose inclusive
 * range holds a timestamp, and most display patterns are cut from Constants.DATE_FORMAT.
 */
package com.cydezo.healthcoach.helper;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.cydezo.common.utility.graphHelper.GraphDateClass;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds no state: every method creates its own Calendar and SimpleDateFormat, so calls do not
 * affect one another. The generators format with the default locale and time zone, while the index
 * lookups parse with Locale.ENGLISH.
 */
public class GraphDatalistHelper {
    /**
     * Tab selectors compared with equals, which is case-sensitive, so callers must pass these
     * exact constants. MONTH's value is upper case while the other three are not, and any other
     * string makes the generators return an empty list.
     */
    public static final String DAY = "Day";
    public static final String WEEK = "Week";
    public static final String MONTH = "MONTH";
    public static final String YEAR = "Year";

    /**
     * Builds labels from maxDate back to minDate, both yyyy-MM-dd. Only each period's end is
     * tested against minDate at the top of the loop, so the last period's start may fall before
     * minDate. Failures are printed and swallowed rather than thrown.
     */
    public static ArrayList<GraphDateClass> generateTabLabels(String selectedTab,
                                                              String minDate, String maxDate) {
        ArrayList<GraphDateClass> tempTabLabels = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        GraphDateClass graphDateClass = new GraphDateClass();
        Calendar calMinDate = Calendar.getInstance();
        // getMinimumOfDay(String) falls back to the current moment when minDate does not parse, so
        // the lower bound then becomes now.
        calMinDate.setTime(getMinimumOfDay(minDate));
        SimpleDateFormat formatterDay = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat formatterKey = new SimpleDateFormat(Constants.DATE_FORMAT);
        try {
            // maxDate must begin with yyyy-MM-dd; if it does not, parse throws and an empty list
            // is returned.
            Date maxDateDate = formatterDay.parse(maxDate);
            // The walk starts at midnight of maxDate, so day, week and month periods end at
            // 23:59:59 of that day.
            maxDateDate = getMinimumOfDay(maxDateDate);
            cal.setTime(maxDateDate);
            long millisecondsDate = calMinDate.getTimeInMillis();
            if (selectedTab.equals(DAY)) {
                // Short month-day display pattern: for yyyy-MM-dd the year and separator are cut
                // off (substring from index 5 gives MM-dd); for any other pattern the first five
                // characters are kept, e.g. dd/MM/yyyy gives dd/MM. Same rule as
                // getWeekOrMonthFormat.
                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd"))
                    formatterKey.applyPattern(Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length()));
                else
                    formatterKey.applyPattern(Constants.DATE_FORMAT.substring(0, 5));

                // Each pass emits one day and steps back a day; the lenient Calendar turns day 0
                // into the last day of the previous month, so month and year boundaries need no
                // special case.
                while (cal.getTimeInMillis() >= millisecondsDate) {
                    Date newDate = cal.getTime();
                    graphDateClass = new GraphDateClass();
                    String formattedOldDate = formatterKey.format(newDate);
                    graphDateClass.setShowDate(formattedOldDate);
                    String startDate = formatter.format(getMinimumOfDay(newDate));
                    graphDateClass.setStartDate(startDate);
                    String endDate = formatter.format(getMaximumOfDay(newDate));
                    graphDateClass.setEndDate(endDate);
                    tempTabLabels.add(graphDateClass);
                    cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 1);
                }
            } else if (selectedTab.equals(WEEK) || selectedTab.equals(MONTH)) {
                // Same month-day pattern as the day tab; each label reads first day - last day.
                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd"))
                    formatterKey.applyPattern(Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length()));
                else
                    formatterKey.applyPattern(Constants.DATE_FORMAT.substring(0, 5));

                // One pass per period: the end is taken from the current day, the calendar is
                // moved back to the period's first day, and after the label is stored it steps one
                // more day back so the next period ends the day before this one starts.
                while (cal.getTimeInMillis() >= millisecondsDate) {
                    Date newDate = cal.getTime();
                    graphDateClass = new GraphDateClass();
                    // Captured before the calendar moves, so this is the period's last day and
                    // becomes the right half of the display text.
                    String formattedOldDate = formatterKey.format(newDate);

                    String endDate = formatter.format(getMaximumOfDay(newDate));
                    graphDateClass.setEndDate(endDate);
                    // A week spans seven days: from day 20 the calendar moves to day 14, giving
                    // the label 14 - 20.
                    if (selectedTab.equals(WEEK))
                        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 6);
                    else if (cal.get(Calendar.DAY_OF_MONTH) - cal.getActualMaximum(Calendar.DAY_OF_MONTH) < 0) {
                        // The month is stepped back and forth around getActualMaximum so the
                        // previous month's length is read while the calendar ends up in the
                        // current month again.
                        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 1);
                        int fD = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
                        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - fD + 1);
                    } else {
                        // On the month's last day the day number becomes 0, which the lenient
                        // calendar reads as the last day of the previous month; from the 31st, for
                        // example, the start lands on that previous last day.
                        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)
                                - cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                    }
                    // The start is the period's first day at 00:00:00, formatted after the
                    // calendar move so it reflects the new position.
                    String startDate = formatter.format(getMinimumOfDay(cal.getTime()));
                    graphDateClass.setStartDate(startDate);
                    graphDateClass.setShowDate(formatterKey.format(cal.getTime()) + " - " + formattedOldDate);
                    tempTabLabels.add(graphDateClass);

                    // Step to the day before this period's start, which becomes the next period's
                    // last day.
                    cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 1);
                }
            } else if (selectedTab.equals(YEAR)) {
                // Year tab shows month and year only, e.g. MM-yyyy for dd-MM-yyyy or yyyy-MM for
                // yyyy-MM-dd, following the field order of Constants.DATE_FORMAT.
                formatterKey.applyPattern(getYearFormat(4, 2, 0));
                // Each pass covers twelve calendar months ending with the month the calendar is
                // in. The end is that month's last second, the calendar moves back eleven months
                // to day 1 for the start, and the final one-day step lands on the last day of the
                // month before, where the next pass ends.
                while (cal.getTimeInMillis() >= millisecondsDate) {
                    Date newDate = cal.getTime();
                    Date maxDate1;
                    Date minDate1;
                    graphDateClass = new GraphDateClass();
                    String formattedOldDate = formatterKey.format(newDate);

                    // The first period's end is stretched to the end of maxDate's month even when
                    // maxDate lies earlier in that month.
                    maxDate1 = getMaximumOfMonth(cal.getTime());
                    String endDate = formatter.format(maxDate1);
                    graphDateClass.setEndDate(endDate);
                    // Calendar.MONTH is zero-based and set is lenient, so going back eleven months
                    // from index 3 gives -8, i.e. index 4 of the previous year; a period ending in
                    // month index 3 therefore starts at month index 4 a year earlier.
                    cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 11);
                    // Day 1 is set after the month change, so the start is the first day of the
                    // target month.
                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                    minDate1 = getMinimumOfMonth(cal.getTime());
                    String startDate = formatter.format(minDate1);
                    graphDateClass.setStartDate(startDate);
                    graphDateClass.setShowDate(formatterKey.format(cal.getTime()) + " - " + formattedOldDate);
                    tempTabLabels.add(graphDateClass);

                    cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tempTabLabels;
    }

    /**
     * Same periods and stepping as generateTabLabels(String, String, String), but only periods
     * that contain at least one entry of dates (yyyy-MM-dd strings) are kept, so the list can have
     * gaps and be shorter than the range.
     */
    public static ArrayList<GraphDateClass> generateTabLabelsForRecords(String selectedTab,
                                                                        String minDate, String maxDate, ArrayList<String> dates) {
        ArrayList<GraphDateClass> tempTabLabels = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        GraphDateClass graphDateClass = new GraphDateClass();
        Calendar calMinDate = Calendar.getInstance();
        calMinDate.setTime(getMinimumOfDay(minDate));
        SimpleDateFormat formatterDay = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat formatterKey = new SimpleDateFormat(Constants.DATE_FORMAT);
        try {
            Date maxDateDate = formatterDay.parse(maxDate);
            maxDateDate = getMinimumOfDay(maxDateDate);
            cal.setTime(maxDateDate);
            long millisecondsDate = calMinDate.getTimeInMillis();
            if (selectedTab.equals(DAY)) {
                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd"))
                    formatterKey.applyPattern(Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length()));
                else
                    formatterKey.applyPattern(Constants.DATE_FORMAT.substring(0, 5));

                while (cal.getTimeInMillis() >= millisecondsDate) {
                    Date newDate = cal.getTime();
                    // The day is keyed in yyyy-MM-dd so it can be looked up in dates by plain
                    // string equality; entries in any other format never match.
                    String formattedOldDate = formatterDay.format(newDate);
                    if (dates.contains(formattedOldDate)) {
                        graphDateClass = new GraphDateClass();
                        // Only a kept day is reformatted to the short display pattern.
                        formattedOldDate = formatterKey.format(newDate);
                        graphDateClass.setShowDate(formattedOldDate);
                        String startDate = formatter.format(getMinimumOfDay(newDate));
                        graphDateClass.setStartDate(startDate);
                        String endDate = formatter.format(getMaximumOfDay(newDate));
                        graphDateClass.setEndDate(endDate);
                        tempTabLabels.add(graphDateClass);
                    }

                    // The calendar steps back every day whether or not a label was added, so
                    // filtering does not shift later periods.
                    cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 1);
                }
            } else if (selectedTab.equals(WEEK) || selectedTab.equals(MONTH)) {
                Date maxDate1;
                Date minDate1;
                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd"))
                    formatterKey.applyPattern(Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length()));
                else
                    formatterKey.applyPattern(Constants.DATE_FORMAT.substring(0, 5));

                // Stepping is identical to the unfiltered generator, so both lists share the same
                // period boundaries.
                while (cal.getTimeInMillis() >= millisecondsDate) {
                    Date newDate = cal.getTime();
                    graphDateClass = new GraphDateClass();
                    String formattedOldDate = formatterKey.format(newDate);

                    // maxDate1 and minDate1 keep the Date values of the period ends so the filter
                    // can compare them with the record days.
                    maxDate1 = getMaximumOfDay(newDate);
                    String endDate = formatter.format(maxDate1);
                    graphDateClass.setEndDate(endDate);
                    if (selectedTab.equals(WEEK))
                        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 6);
                    else if (cal.get(Calendar.DAY_OF_MONTH) - cal.getActualMaximum(Calendar.DAY_OF_MONTH) < 0) {
                        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 1);
                        int fD = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
                        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - fD + 1);
                    } else {
                        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)
                                - cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                    }
                    minDate1 = getMinimumOfDay(cal.getTime());
                    String startDate = formatter.format(minDate1);
                    graphDateClass.setStartDate(startDate);
                    graphDateClass.setShowDate(formatterKey.format(cal.getTime()) + " - " + formattedOldDate);
                    // A period is kept when any record day falls between its first and last day
                    // inclusive; the calendar still steps on below either way.
                    if (isBetweenTwoDates(dates, minDate1, maxDate1))
                        tempTabLabels.add(graphDateClass);

                    cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 1);
                }
            } else if (selectedTab.equals(YEAR)) {
                formatterKey.applyPattern(getYearFormat(4, 2, 0));
                while (cal.getTimeInMillis() >= millisecondsDate) {
                    Date newDate = cal.getTime();
                    Date maxDate1;
                    Date minDate1;
                    graphDateClass = new GraphDateClass();
                    String formattedOldDate = formatterKey.format(newDate);

                    maxDate1 = getMaximumOfMonth(cal.getTime());
                    String endDate = formatter.format(maxDate1);
                    graphDateClass.setEndDate(endDate);
                    cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 11);
                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                    minDate1 = getMinimumOfMonth(cal.getTime());
                    String startDate = formatter.format(minDate1);
                    graphDateClass.setStartDate(startDate);
                    graphDateClass.setShowDate(formatterKey.format(cal.getTime()) + " - " + formattedOldDate);
                    // Kept when any record day lies within the twelve-month span.
                    if (isBetweenTwoDates(dates, minDate1, maxDate1))
                        tempTabLabels.add(graphDateClass);

                    cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tempTabLabels;
    }

    /**
     * Returns the index of the first label whose start and end, inclusive, contain time
     * (yyyy-MM-dd HH:mm:ss). No match, an empty list or a parse failure all return 0, which is
     * also the value for a match on the first label.
     */
    public static int getLabelIndex(ArrayList<GraphDateClass> tempTabLabels, String time) {
        int pos = 0;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date date = formatter.parse(time);
            for (int i = 0; i < tempTabLabels.size(); i++) {
                GraphDateClass dateClass = tempTabLabels.get(i);
                // Bounds are re-parsed from the stored strings on every pass; a label with an
                // unparsable bound ends the scan and yields 0.
                Date d = formatter.parse(dateClass.getStartDate());
                Date d1 = formatter.parse(dateClass.getEndDate());
                if (date.getTime() >= d.getTime()
                        && date.getTime() <= d1.getTime()) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pos;
    }


    /**
     * Finds the first record whose calendar day contains time. Each record's getDate is parsed
     * with the same full pattern as time, so it must carry a time part; a record that fails ends
     * the scan and 0 is returned, as when nothing matches.
     */
    public static int getLabelIndexForGraphData(List<GraphData> tempTabLabels,
                                                String time) {
        int pos = 0;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.ENGLISH);
            Date date = formatter.parse(time);
            for (int i = 0; i < tempTabLabels.size(); i++) {
                Date d2 = formatter.parse(tempTabLabels.get(i).getDate());
                // Only the record's day matters: its range is widened to 00:00:00 through 23:59:59
                // of that day, so any time on the same day matches.
                Date d = getMinimumOfDay(d2);
                Date d1 = getMaximumOfDay(d2);
                if (date.getTime() >= d.getTime()
                        && date.getTime() <= d1.getTime())
                    return i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pos;
    }

    /**
     * Truncates both bounds to their day, then returns true on the first date string within them
     * inclusive. An empty list yields false, and a date entry that does not parse stops the scan
     * and also yields false.
     */
    private static boolean isBetweenTwoDates(ArrayList<String> dates, Date target, Date now) {
        boolean isBetweenTwo = false;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String targetString = formatter.format(target);
            String nowString = formatter.format(now);
            // The format and parse round trip drops the time of day, so both bounds sit at
            // midnight; record days, also parsed at midnight, then compare by day alone, and a
            // record on the last day still counts.
            target = formatter.parse(targetString);
            now = formatter.parse(nowString);
            for (String date : dates) {
                Date d = formatter.parse(date);
                if (d.getTime() >= target.getTime() && d.getTime() <= now.getTime())
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isBetweenTwo;
    }

    /**
     * Builds labels from the records themselves rather than a date range. dataRecords must not be
     * empty: the first record's week start is read before the try block, so an empty list throws
     * instead of returning an empty result. Labels come out in reverse index order, so with
     * records sorted oldest first the newest label is first.
     */
    public static ArrayList<GraphDateClass> generateTabLabels(String selectedTab,
                                                              ArrayList<GraphData> dataRecords) {
        ArrayList<GraphDateClass> tempTabLabels = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        // Today at 00:00:00 is the starting point read by the year tab; the week and month tab
        // overwrite it before it is first read.
        cal.setTime(getMinimumOfDay(cal.getTime()));
        Calendar calMinDate = Calendar.getInstance();
        // The first record's week start is the lower bound, read only by the year tab.
        calMinDate.setTime(getMinimumOfDay(dataRecords.get(0).getWeekStartDate()));
        SimpleDateFormat formatterKey = new SimpleDateFormat(Constants.DATE_FORMAT);
        GraphDateClass graphDateClass = new GraphDateClass();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            long millisecondsDate = calMinDate.getTimeInMillis();
            if (selectedTab.equals(DAY)) {
                // One label per record with no merging: the display uses the full
                // Constants.DATE_FORMAT and the range covers the record's whole day.
                // getMinimumOfDay(String) parses only the leading yyyy-MM-dd, so a trailing time
                // in getDate is ignored.
                for (int i = dataRecords.size() - 1; i > -1;i--) {
                    graphDateClass = new GraphDateClass();
                    String newDate = dataRecords.get(i)
                            .getDate();
                    String startDate1 = formatterKey.format(getMinimumOfDay(newDate));
                    graphDateClass.setShowDate(startDate1);
                    startDate1 = formatter.format(getMinimumOfDay(newDate));
                    graphDateClass.setStartDate(startDate1);
                    startDate1 = formatter.format(getMaximumOfDay(newDate));
                    graphDateClass.setEndDate(startDate1);
                    tempTabLabels.add(graphDateClass);
                }
            } else if (selectedTab.equals(WEEK) || selectedTab.equals(MONTH)) {
                // Here the cut starts at index 4, so for yyyy-MM-dd the separator stays at the
                // front (-MM-dd); other patterns keep their first five characters.
                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd"))
                    formatterKey.applyPattern(Constants.DATE_FORMAT.substring(4, Constants.DATE_FORMAT.length()));
                else
                    formatterKey.applyPattern(Constants.DATE_FORMAT.substring(0, 5));
                for (int i = dataRecords.size() - 1; i > -1; i--) {
                    // A record opens a new window only if it is the newest one or ends before the
                    // current window's first day. After a window is built, cal sits on its first
                    // day at 23:59:59, so a record on that day or later is folded into it. Week
                    // example: the newest record on day 20 gives 14 - 20; a record on day 15 is
                    // skipped, and one on day 13 opens 7 - 13.
                    if(i == dataRecords.size() -1
                            || cal.getTimeInMillis() > getMaximumOfDay(dataRecords.get(i).getDate()).getTime()) {
                        graphDateClass = new GraphDateClass();
                        String startDate1 = formatter.format(getMaximumOfDay(dataRecords.get(i).getDate()));
                        graphDateClass.setEndDate(startDate1);
                        cal.setTime(getMaximumOfDay(dataRecords.get(i).getDate()));
                        if (selectedTab.equals(WEEK))
                            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 6);
                        else {
                            // The month tab uses a fixed 30-day window, the end day plus 29 days
                            // back, not a calendar month.
                            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 29);
                        }
                        String endDate = formatterKey.format(getMaximumOfDay(dataRecords.get(i).getDate()));
                        startDate1 = formatterKey.format(getMinimumOfDay(cal.getTime())) + " - "
                                + endDate;
                        graphDateClass.setShowDate(startDate1);
                        startDate1 = formatter.format(getMinimumOfDay(cal.getTime()));
                        graphDateClass.setStartDate(startDate1);
                        tempTabLabels.add(graphDateClass);
                    }
                }

            } else if (selectedTab.equals(YEAR)) {
                formatterKey.applyPattern("yyyy");
                // One label per calendar year, from the current year back to the year of the first
                // record's week start; each shows yyyy and spans January 1 00:00:00 to December 31
                // 23:59:59.
                while (cal.getTimeInMillis() >= millisecondsDate) {
                    graphDateClass = new GraphDateClass();
                    Date newDate = cal.getTime();
                    String startDate2 = formatterKey.format(newDate);
                    graphDateClass.setShowDate(startDate2);
                    // cal is moved to the year's last second for the end, then to its first moment
                    // for the start; the one-day step that follows lands on December 31 of the
                    // previous year.
                    cal.setTime(getMaximumOfYear(cal.getTime()));
                    startDate2 = formatter.format(cal.getTime());
                    graphDateClass.setEndDate(startDate2);
                    cal.setTime(getMinimumOfYear(cal.getTime()));
                    startDate2 = formatter.format(cal.getTime());
                    graphDateClass.setStartDate(startDate2);
                    tempTabLabels.add(graphDateClass);
                    cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tempTabLabels;
    }

    /**
     * Same instant at 00:00:00 of its day, with the input's milliseconds carried over. A null date
     * makes setTime throw; that is caught and the current moment is returned unchanged.
     */
    public static Date getMinimumOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(date);
            cal.set(Calendar.AM_PM, 10);
            // HOUR_OF_DAY is set after AM_PM, and Calendar resolves the hour from the most
            // recently set field, so the result is midnight.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cal.getTime();
    }

    /**
     * Parses yyyy-MM-dd in the default time zone, then truncates as above. If parsing fails the
     * exception skips setTime, so the current moment is returned unchanged rather than a midnight.
     */
    public static Date getMinimumOfDay(String date) {
        Calendar cal = Calendar.getInstance();
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            cal.setTime(formatter.parse(date));
            cal.set(Calendar.AM_PM, 10);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cal.getTime();
    }

    /**
     * Same instant moved to 23:59:59 of its day, keeping the input's milliseconds; on null the
     * current moment comes back.
     */
    public static Date getMaximumOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(date);
            cal.set(Calendar.AM_PM, 10);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cal.getTime();
    }

    /**
     * Parses yyyy-MM-dd and returns 23:59:59 of that day; an unparsable string returns the current
     * moment.
     */
    public static Date getMaximumOfDay(String date) {
        Calendar cal = Calendar.getInstance();
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            cal.setTime(formatter.parse(date));
            cal.set(Calendar.AM_PM, 10);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cal.getTime();
    }

    /**
     * Moves to the last month of the date's year (December in the Gregorian calendar), then to
     * that month's last day at 23:59:59.
     */
    public static Date getMaximumOfYear(Date date) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(date);
            // The month is set before the day so getActualMaximum(DAY_OF_MONTH) reads the last
            // month's length, 31, rather than the input month's.
            cal.set(Calendar.MONTH, cal.getActualMaximum(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.AM_PM, 10);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cal.getTime();
    }

    /**
     * String form of getMaximumOfYear; on a parse failure the current moment is returned
     * unchanged.
     */
    public static Date getMaximumOfYear(String date) {
        Calendar cal = Calendar.getInstance();
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            cal.setTime(formatter.parse(date));
            cal.set(Calendar.MONTH, cal.getActualMaximum(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.AM_PM, 10);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cal.getTime();
    }

    /**
     * January 1 at 00:00:00 of the date's year; the month is set before the day, as in
     * getMaximumOfYear.
     */
    public static Date getMinimumOfYear(Date date) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(date);
            cal.set(Calendar.MONTH, cal.getActualMinimum(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.AM_PM, 10);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cal.getTime();
    }

    /**
     * String form; a parse failure returns the current moment unchanged.
     */
    public static Date getMinimumOfYear(String date) {
        Calendar cal = Calendar.getInstance();
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            cal.setTime(formatter.parse(date));
            cal.set(Calendar.MONTH, cal.getActualMinimum(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.AM_PM, 10);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cal.getTime();
    }

    /**
     * Last day of the date's month at 23:59:59; getActualMaximum reads the month's real length,
     * e.g. 29 for February in a leap year.
     */
    public static Date getMaximumOfMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(date);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.AM_PM, 10);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cal.getTime();
    }

    /**
     * String form; unparsable input returns the current moment.
     */
    public static Date getMaximumOfMonth(String date) {
        Calendar cal = Calendar.getInstance();
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            cal.setTime(formatter.parse(date));
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.AM_PM, 10);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cal.getTime();
    }

    /**
     * First day of the date's month at 00:00:00.
     */
    public static Date getMinimumOfMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(date);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.AM_PM, 10);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cal.getTime();
    }

    /**
     * String form; unparsable input returns the current moment.
     */
    public static Date getMinimumOfMonth(String date) {
        Calendar cal = Calendar.getInstance();
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            cal.setTime(formatter.parse(date));
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.AM_PM, 10);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cal.getTime();
    }

    /**
     * Builds a SimpleDateFormat pattern from Constants.DATE_FORMAT that keeps its field order and
     * separator but sets how many y, M and d letters appear; a count of 0 drops that field. The
     * separators -, . and / are tried in turn, and the first that splits the pattern into exactly
     * three parts is used. Example: dd.MM.yyyy with (4, 2, 0) fails on -, splits on ., skips dd
     * and gives MM.yyyy. If no separator gives three parts, the result is empty.
     */
    public static String getYearFormat(int noOfYears, int noOfMonths, int noOfDays) {
        // The dot is escaped because String.split takes a regular expression; substring(length -
        // 1) later turns each entry back into its literal character.
        String[] splitters = {"-", "\\.", "/"};
        boolean isSeparatorAppended = false;
        String formatter = "";
        for (int i = 0; i < 3; i++) {
            String[] dateSeparator = Constants.DATE_FORMAT.split(splitters[i]);
            if (dateSeparator != null && dateSeparator.length == 3) {
                for (int a = 0; a < dateSeparator.length; a++) {
                    // A part is classified by the first letter it contains, checked in the order
                    // y, M, d; parts matching none, or whose count is 0, are skipped and leave the
                    // separator flag unchanged.
                    if (dateSeparator[a].length() > 0 && dateSeparator[a].contains("y") && noOfYears > 0) {
                        if (isSeparatorAppended) { //No need to append if it is first element. Otherwise, it will append separator at first position
                            formatter += (splitters[i]).substring((splitters[i]).length() - 1);
                        }
                        for (int j = 0; j < noOfYears; j++)
                            formatter += "y";
                    } else if (dateSeparator[a].length() > 0 && dateSeparator[a].contains("M") && noOfMonths > 0) {
                        if (isSeparatorAppended) { //No need to append if it is first element. Otherwise, it will append separator at first position
                            formatter += (splitters[i]).substring((splitters[i]).length() - 1);
                        }
                        for (int j = 0; j < noOfMonths; j++)
                            formatter += "M";
                    } else if (dateSeparator[a].length() > 0 && dateSeparator[a].contains("d") && noOfDays > 0) {
                        if (isSeparatorAppended) {
                            formatter += (splitters[i]).substring((splitters[i]).length() - 1);
                        }
                        for (int j = 0; j < noOfDays; j++)
                            formatter += "d";
                    } else {
                        continue;
                    }
                    isSeparatorAppended = true;
                }
            }
            // Stop after the first separator that produced output; if every count is 0, the
            // remaining separators are tried and the result stays empty.
            if (isSeparatorAppended)
                break;
        }

        return formatter;
    }

    /**
     * Month-and-day pattern matching the week and month labels: for yyyy-MM-dd it returns MM-dd,
     * otherwise the first five characters, e.g. MM/dd for MM/dd/yyyy.
     */
    public static String getWeekOrMonthFormat() {
        String dateFormat;
        if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd"))
            dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
        else
            dateFormat = Constants.DATE_FORMAT.substring(0, 5);

        return dateFormat;
    }

    /**
     * Width of one bar on a timeline: the screen width is adjusted by a constant chosen from the
     * interval and the widthfocus band [1, 1.5), [1.5, 2), [2, 3) or 3 and above, then divided by
     * the interval. Each constant times widthfocus is truncated to an int before it is applied,
     * and widthfocus below 1 leaves the width unadjusted.
     */
    public static float setTimelineBarWidth(int selectedTimelineInterval, int ScreenWidth,
                                     float widthfocus) {
        double bWidth = ScreenWidth;
        // Example in this branch: interval 48, width 1080, widthfocus 1.2 gives 1080 × 0.83 =
        // 896.4, minus (int)(46.75 × 1.2) = 56, so 840.4, and 840.4 / 48 ≈ 17.51 per bar.
        if (selectedTimelineInterval > 47) {
            // The two lower bands shrink the width to 83 percent and then subtract; intervals not
            // listed fall back to 40.
            if (widthfocus >= 1f && widthfocus < 1.5) {
                bWidth = (bWidth * .83);
                if (selectedTimelineInterval == 48)
                    bWidth = bWidth - (int) (46.75 * widthfocus);
                else if (selectedTimelineInterval == 54)
                    bWidth = bWidth - (int) (42.5 * widthfocus);
                else if (selectedTimelineInterval == 60)
                    bWidth = bWidth - (int) (40f * widthfocus);
                else if (selectedTimelineInterval == 66)
                    bWidth = bWidth - (int) (35f * widthfocus);
                else if (selectedTimelineInterval == 72 || selectedTimelineInterval == 78
                        || selectedTimelineInterval == 84)
                    bWidth = bWidth - (int) (30f * widthfocus);
                else if (selectedTimelineInterval == 90 || selectedTimelineInterval == 96
                        || selectedTimelineInterval == 102 || selectedTimelineInterval == 108
                        || selectedTimelineInterval == 114 || selectedTimelineInterval == 126
                        || selectedTimelineInterval == 132 || selectedTimelineInterval == 138
                        || selectedTimelineInterval == 144)
                    bWidth = bWidth - (int) (25f * widthfocus);
                else
                    bWidth = bWidth - (int) (40f * widthfocus);
            } else if (widthfocus >= 1.5f && widthfocus < 2.0f) {
                bWidth = (bWidth * .83);
                if (selectedTimelineInterval == 48)
                    bWidth = bWidth - (int) (46.75 * widthfocus);
                else if (selectedTimelineInterval == 54)
                    bWidth = bWidth - (int) (42.5 * widthfocus);
                else if (selectedTimelineInterval == 60)
                    bWidth = bWidth - (int) (40f * widthfocus);
                else if (selectedTimelineInterval == 66 || selectedTimelineInterval == 72)
                    bWidth = bWidth - (int) (35f * widthfocus);
                else if (selectedTimelineInterval == 78 || selectedTimelineInterval == 84)
                    bWidth = bWidth - (int) (30f * widthfocus);
                else if (selectedTimelineInterval == 90 || selectedTimelineInterval == 96
                        || selectedTimelineInterval == 102 || selectedTimelineInterval == 108
                        || selectedTimelineInterval == 114 || selectedTimelineInterval == 126
                        || selectedTimelineInterval == 132 || selectedTimelineInterval == 138
                        || selectedTimelineInterval == 144)
                    bWidth = bWidth - (int) (25f * widthfocus);
                else
                    bWidth = bWidth - (int) (40f * widthfocus);
            } else if (widthfocus >= 2.0f && widthfocus < 3.0f) {
                // From widthfocus 2 up, the width grows instead and is not scaled by 0.83;
                // unlisted intervals add 60.
                if (selectedTimelineInterval == 48)
                    bWidth = bWidth + (int) (55f * widthfocus);
                else if (selectedTimelineInterval == 54)
                    bWidth = bWidth + (int) (60f * widthfocus);
                else if (selectedTimelineInterval == 60)
                    bWidth = bWidth + (int) (70f * widthfocus);
                else if (selectedTimelineInterval == 66)
                    bWidth = bWidth + (int) (55f * widthfocus);
                else if (selectedTimelineInterval == 72)
                    bWidth = bWidth + (int) (65f * widthfocus);
                else if (selectedTimelineInterval == 84)
                    bWidth = bWidth + (int) (70f * widthfocus);
                else if (selectedTimelineInterval == 90)
                    bWidth = bWidth + (int) (80f * widthfocus);
                else if (selectedTimelineInterval == 96)
                    bWidth = bWidth + (int) (85f * widthfocus);
                else if (selectedTimelineInterval == 102)
                    bWidth = bWidth + (int) (80f * widthfocus);
                else if (selectedTimelineInterval == 108)
                    bWidth = bWidth + (int) (75f * widthfocus);
                else if (selectedTimelineInterval == 114)
                    bWidth = bWidth + (int) (55f * widthfocus);
                else if (selectedTimelineInterval == 126)
                    bWidth = bWidth + (int) (70f * widthfocus);
                else if (selectedTimelineInterval == 132)
                    bWidth = bWidth + (int) (75f * widthfocus);
                else if (selectedTimelineInterval == 138)
                    bWidth = bWidth + (int) (85f * widthfocus);
                else if (selectedTimelineInterval == 144)
                    bWidth = bWidth + (int) (92f * widthfocus);
                else
                    bWidth = bWidth + (int) (60f * widthfocus);
            } else if (widthfocus >= 3f) {
                // From widthfocus 3, intervals 48, 54 and 60 and any unlisted value add 60 times
                // widthfocus.
                if (selectedTimelineInterval == 66)
                    bWidth = bWidth + (int) (65f * widthfocus);
                else if (selectedTimelineInterval == 72)
                    bWidth = bWidth + (int) (70f * widthfocus);
                else if (selectedTimelineInterval == 78)
                    bWidth = bWidth + (int) (60f * widthfocus);
                else if (selectedTimelineInterval == 84)
                    bWidth = bWidth + (int) (70f * widthfocus);
                else if (selectedTimelineInterval == 90)
                    bWidth = bWidth + (int) (80f * widthfocus);
                else if (selectedTimelineInterval == 96)
                    bWidth = bWidth + (int) (80f * widthfocus);
                else if (selectedTimelineInterval == 102)
                    bWidth = bWidth + (int) (90f * widthfocus);
                else if (selectedTimelineInterval == 108)
                    bWidth = bWidth + (int) (80f * widthfocus);
                else if (selectedTimelineInterval == 114)
                    bWidth = bWidth + (int) (60f * widthfocus);
                else if (selectedTimelineInterval == 126)
                    bWidth = bWidth + (int) (80f * widthfocus);
                else if (selectedTimelineInterval == 132)
                    bWidth = bWidth + (int) (80f * widthfocus);
                else
                    bWidth = bWidth + (int) (60f * widthfocus);
            }
        } else {
            // Here one constant per band applies whatever the interval. Example: interval 24,
            // width 1080, widthfocus 2.5 gives 1080 + (int)(40 × 2.5) = 1180, and 1180 / 48 ≈
            // 24.58.
            if (widthfocus >= 1f && widthfocus < 1.5 || widthfocus >= 1.5f && widthfocus < 2.0f)
                bWidth = (bWidth * .83) - (int) (45f * widthfocus);
            else if (widthfocus >= 2.0f && widthfocus < 3.0f)
                bWidth = bWidth + (int) (40f * widthfocus);
            else if (widthfocus >= 3f)
                bWidth = bWidth + (int) (50f * widthfocus);
            // Intervals of 47 or less are divided into 48 slots
            selectedTimelineInterval = 48;
        }

        // The cast applies to bWidth before the division, so the quotient is computed in floating
        // point rather than as an integer division.
        return (float) bWidth / selectedTimelineInterval;
    }
}
