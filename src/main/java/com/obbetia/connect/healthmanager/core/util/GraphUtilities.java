/*
 * Builds the numbers that chart code plots: x-axis time labels as epoch milliseconds for day,
 * week, month and year graphs, calendar helpers that move a Calendar to week or month boundaries
 * or count days and weeks, and rounded y-axis start, end and step values. Each y-axis overload,
 * double and int, rounds the data minimum down and the maximum up to a coarse unit, then calls its
 * matching start and end helpers to add a margin of whole steps. Calendar work uses the default
 * time zone and locale, and the Calendar-taking helpers mutate and return the caller's instance.
 * No state is shared between calls.
 */
package com.obbetia.connect.healthmanager.core.util;

import static com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import java.text.SimpleDateFormat;
import java.util.Locale;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphUtilities {
    private static final Logger log = LoggerFactory.getLogger(GraphUtilities.class);

    public static final float TEXT_SIZE = 8f;
    public static final int POINT_SIZE = 3;
    public static final int ANNOTATION_POINT_SIZE = 2;
    public static final float LINE_WIDHT = 2f;

    private static final int GRAPHDAY = 0;
    private static final int GRAPHWEEK = 1;
    private static final int GRAPHMONTH = 2;
    private static final int GRAPHDAYDURATION = 4;

    private static final String TYPE_DAY = "Day";
    private static final String TYPE_WEEK = "Week";
    private static final String TYPE_MONTH = "MONTH";
    private static final String TYPE_YEAR = "Year";

    /**
     * Durations in milliseconds; MONTH is a fixed 31 days and YEAR is twelve of those, 372 days,
     * so repeated YEAR steps drift later than calendar years. The graphType and graphDuration
     * arguments below are compared against these exact values.
     */
    public static final long DAY = 86400000;
    public static final long WEEK = DAY * 7;
    public static final long MONTH = DAY * 31;
    public static final long YEAR = MONTH * 12;
    private static final String TAG = "GraphUtilities";

    //Compare two dates and return no.of days between two dates
    public static int getDaysBetweenTwoDates(Date fromDate, Date toDate) {
        // Both dates are taken in the default zone; Days.daysBetween counts whole days, so 47
        // hours gives 1, and the result is negative when toDate is before fromDate.
        DateTime datetimeFirst = new DateTime(fromDate);
        DateTime dateTimeSecond = new DateTime(toDate);
        return Days.daysBetween(datetimeFirst, dateTimeSecond).getDays();
    }

    /**
     * Returns label times from fromDate up to toDate inclusive, keeping fromDate's time of day;
     * graphType DAY, WEEK or MONTH steps by graphDuration, YEAR steps by the fixed YEAR length,
     * and any other graphType gives an empty list.
     */
    public static List<Long> generateDateLables(Date fromDate, Date toDate, long graphType, long graphDuration) {
        List<Long> listTimeLables = new ArrayList<>();

        long fromDateTime = fromDate.getTime();
        long toDateTime = toDate.getTime();
        //day
        if (graphType == DAY || graphType == WEEK || graphType == MONTH) {
            // The WEEK, YEAR and default daily branches add fixed millisecond lengths, so a
            // daylight-saving change shifts a label's clock time by an hour.
            if (graphDuration == WEEK) {
                while (fromDateTime <= toDateTime) {
                    listTimeLables.add(fromDateTime);
                    fromDateTime = fromDateTime + WEEK;
                }
            } else if (graphDuration == MONTH) {
                // Extending the end by 31 days lets the loop reach one more month; e.g. from the
                // 15th of January to the 10th of March the end moves near the 10th of April,
                // giving labels for the 1st of January, February and March, since the 15th of
                // April is past it.
                toDateTime = toDateTime + MONTH;//to get second month
                while (fromDateTime <= toDateTime) {
                    // Each label is moved to day 1 of its month, still with fromDate's time of
                    // day.
                    listTimeLables.add(getMonthStartEndDate(new Date(fromDateTime)).get(0).getTime());//get start date of month
                    fromDateTime = addOneMonth(fromDateTime);
                }
            } else if (graphDuration == YEAR) {
                while (fromDateTime <= toDateTime) {
                    listTimeLables.add(fromDateTime);
                    fromDateTime = fromDateTime + YEAR;
                }
            } else {
                while (fromDateTime <= toDateTime) {
                    listTimeLables.add(fromDateTime);
                    fromDateTime = fromDateTime + DAY;
                }
            }
        } else if (graphType == YEAR) {
            // Extending by one YEAR length yields one label beyond the span, so equal from and to
            // dates give two labels a YEAR apart.
            toDateTime = toDateTime + YEAR;//to get second year
            while (fromDateTime <= toDateTime) {
                listTimeLables.add(fromDateTime);
                fromDateTime = fromDateTime + YEAR;
            }
        }
        return listTimeLables;
    }

    /**
     * Matches generateDateLables for the YEAR type; for DAY, WEEK or MONTH it steps one calendar
     * day whatever graphDuration is, and passes each label through getMonthStart, which only
     * zeroes the hour field.
     */
    public static List<Long> generateLabelDate(Date fromDate, Date toDate, long graphType, long graphDuration) {
        List<Long> listTimeLables = new ArrayList<>();

        long fromDateTime = fromDate.getTime();
        long toDateTime = toDate.getTime();
        //day
        if (graphType == DAY || graphType == WEEK || graphType == MONTH) {
            while (fromDateTime <= toDateTime) {
                listTimeLables.add(getMonthStart(new Date(fromDateTime)));
                // Calendar-based, so each step keeps the same clock time across daylight-saving
                // changes, unlike adding DAY milliseconds.
                fromDateTime = addOneDay(fromDateTime);
            }
        } else if (graphType == YEAR) {
            toDateTime = toDateTime + YEAR;//to get second year
            while (fromDateTime <= toDateTime) {
                listTimeLables.add(fromDateTime);
                fromDateTime = fromDateTime + YEAR;
            }
        }
        return listTimeLables;
    }

    private static long addOneDay(long cDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(cDate);
        cal.add(Calendar.DATE, 1);
        return cal.getTimeInMillis();
    }

    /**
     * Adds one calendar month in the default zone, clamping the day to the new month's length, so
     * the 31st of January becomes the 28th or 29th of February and later steps stay on that day.
     */
    private static long addOneMonth(long cDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(cDate);
        cal.add(Calendar.MONTH, 1);
        return cal.getTimeInMillis();
    }


    /**
     * Only HOUR_OF_DAY is set to 0; day, minutes, seconds and milliseconds are kept, so 14:35 on
     * the 20th becomes 00:35 on the 20th.
     */
    public static long getMonthStart(Date cDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(cDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Returns two Dates, the first and last day of currentDate's month, both with currentDate's
     * time of day; the last-day number comes from Joda's month length, e.g. 29 for February in a
     * leap year.
     */
    public static List<Date> getMonthStartEndDate(Date currentDate) {
        List<Date> monthStartEndDate = new ArrayList<Date>();
        //Get no.of days in a month
        DateTime datetime = new DateTime(currentDate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        calendar.set(Calendar.DAY_OF_MONTH, datetime.dayOfMonth().getMinimumValue());
        monthStartEndDate.add(new Date(calendar.getTimeInMillis()));

        calendar.set(Calendar.DAY_OF_MONTH, datetime.dayOfMonth().getMaximumValue());
        monthStartEndDate.add(new Date(calendar.getTimeInMillis()));
        return monthStartEndDate;
    }

    /**
     * Returns the 1st of January and 31st of December of year, each carrying the current time of
     * day, because the Calendar starts at now and only date fields are set.
     */
    public static List<Date> getYearsStartEndDate(int year) {
        List<Date> monthStartEndDate = new ArrayList<Date>();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.YEAR, year);
        monthStartEndDate.add(new Date(calendar.getTimeInMillis()));

        calendar.set(Calendar.DAY_OF_MONTH, 31);
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        calendar.set(Calendar.YEAR, year);
        monthStartEndDate.add(new Date(calendar.getTimeInMillis()));
        return monthStartEndDate;
    }

    /**
     * Length of currentDate's month in days, e.g. 30 for April.
     */
    public static long getNoOfDaysInMonth(Date currentDate) {
        //Get no.of days in a month
        DateTime datetime = new DateTime(currentDate);
        return datetime.dayOfMonth().getMaximumValue();
    }

    public static long getNoOfWeeksInMonth(Date currentDate) {
        DateTime datetime = new DateTime(currentDate);
        // Returns the number of calendar weeks that the month of the date spans, with weeks
        // starting as FIRST_DAY_OF_WEEK says (see getFirstDayOfTheWeek).
        Calendar calendar = datetime.toGregorianCalendar();
        calendar.setFirstDayOfWeek(Constants.FIRST_DAY_OF_WEEK == 0 ? Calendar.SUNDAY : Calendar.MONDAY);
        // Minimal days 1 makes a partial first week count, so a 31-day month starting on Saturday
        // with Sunday-start weeks spans 6 weeks.
        calendar.setMinimalDaysInFirstWeek(1);
        return calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
    }

    /**
     * Moves the caller's Calendar back to Sunday of its week, whatever its own first-day setting,
     * and returns that same instance. Lenient field handling makes this work: Wednesday the 10th
     * (4) becomes the 7th, and Tuesday the 2nd gives day 0, which rolls back to the previous
     * month's last day.
     */
    public static Calendar getFirstDayOfWeek(Calendar date) {
        if (date.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            date.set(Calendar.DATE, date.get(Calendar.DATE) - date.get(Calendar.DAY_OF_WEEK) + 1);
        }
        return date;
    }

    /**
     * Moves the Calendar forward to Saturday: Wednesday the 10th becomes the 13th, and a result
     * past the month's end rolls into the next month.
     */
    public static Calendar getLastDayOfWeek(Calendar date) {
        if (date.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
            date.set(Calendar.DATE, date.get(Calendar.DATE) + (7 - date.get(Calendar.DAY_OF_WEEK)));
        }
        return date;
    }

    /**
     * Moves the given Calendar to the 1st of its month.
     */
    public static Calendar getFirstDayOfMonth(Calendar date) {
        // The time of day is left as it was.
        date.set(Calendar.DAY_OF_MONTH, 1);
        return date;
    }

    /**
     * Moves the Calendar back to the start of its week, Sunday when Constants.FIRST_DAY_OF_WEEK is
     * 0 and Monday otherwise, mutating and returning the caller's instance.
     */
    public static Calendar getFirstDayOfTheWeek(Calendar date) {
        int dayOfTheWeek = date.get(Calendar.DAY_OF_WEEK);
        int noOfDaysToAdd = 0;
        if (Constants.FIRST_DAY_OF_WEEK == 0) {
            noOfDaysToAdd = (dayOfTheWeek - 1) * -1;
        } else {
            // With Monday-start weeks a Sunday (1) belongs to the week that began six days
            // earlier; any other day goes back DAY_OF_WEEK minus 2, so Wednesday (4) moves back 2
            // days to Monday.
            if (dayOfTheWeek == 1) {
                noOfDaysToAdd = (7 - dayOfTheWeek) * -1;
            } else {
                noOfDaysToAdd = (dayOfTheWeek - 2) * -1;
            }
        }
        date.set(Calendar.DATE, date.get(Calendar.DATE) + noOfDaysToAdd);
        return date;
    }

    /**
     * Start of the week plus six days: Saturday for Sunday-start weeks, Sunday for Monday-start
     * weeks.
     */
    public static Calendar getLastDayOfTheWeek(Calendar date) {
        getFirstDayOfTheWeek(date);
        date.set(Calendar.DATE, date.get(Calendar.DATE) + 6);
        return date;
    }

    /**
     * Returns {axis start, axis end, step} for a y axis covering minDataValues to maxDataValues,
     * or null when both are 0. Worked case 62 to 180: the range 118 picks rounding unit 10, giving
     * 60 and 180; diff is 50, so the step is 50; GetFinalEndValue gives 250 and GetFinalStartValue
     * gives 0, returning {0, 250, 50}.
     */
    public static double[] getYAxisMaxAndMinValues(double minDataValues, double maxDataValues) {
        double[] finalValues = new double[3];
        double interval = 5;
        double finalStartValue = 0;
        double finalEndValue = 0;

        // Equal nonzero values get one unit either side with step 1, e.g. 3 gives {2, 4, 1}.
        if (maxDataValues == minDataValues) {
            finalStartValue = minDataValues - 1;
            finalEndValue = maxDataValues + 1;
            if (maxDataValues == 0) {
                return null;
            }
            interval = 1;
        } else {
            double sort = maxDataValues - minDataValues;
            // Ranges under 30 round to multiples of 5, larger ones to multiples of 10; the minimum
            // is rounded down and floored at 0, the maximum rounded up.
            int differenceValue = sort < 30 ? 5 : 10;
            double startValue = minDataValues % differenceValue;
            double finalMinDataValue = startValue == 0 ? minDataValues : (minDataValues - startValue);
            if (finalMinDataValue < 0) {
                finalMinDataValue = 0;
            }
            double endValue = maxDataValues % differenceValue;
            double finalMaxDataValue = endValue == 0 ? maxDataValues : maxDataValues + (differenceValue - endValue);
            // Small ranges get step 1, e.g. 70 to 73 becomes {69, 75, 1}: 70 stays, 73 rounds up
            // to 75, then the helpers add one step below and trim the top back to within two steps
            // of the data.
            if (sort < 5) {
                finalStartValue = finalStartValue = GetFinalStartValue(finalMinDataValue, 1, minDataValues);
                interval = 1;
                finalEndValue = GetFinalEndValue(finalMaxDataValue, 1, maxDataValues);
            } else if (sort >= 5 && sort < 10) {
                interval = 2;
                finalEndValue = GetFinalEndValue(finalMaxDataValue, interval, maxDataValues);
                finalStartValue = finalStartValue = GetFinalStartValue(finalMinDataValue, interval, minDataValues);
            } else {
                // diff is the range halved and cut down to a multiple of 10 (range 118 gives 50);
                // the ladder picks the largest step that diff exceeds, with 50, 25 and 10 also
                // taken when equal, and 5 as the floor.
                int n = 25000;
                double diff = (int) ((sort) / 20);
                diff = (int) diff * 10;
                if (diff > n) {
                    interval = n;
                } else {
                    n = 10000;
                    if (diff > n) {
                        interval = n;
                    } else {
                        n = 5000;
                        if (diff > n) {
                            interval = n;
                        } else {
                            n = 1000;
                            if (diff > n) {
                                interval = n;
                            } else {
                                n = 500;
                                if (diff > n) {
                                    interval = n;
                                } else {
                                    n = 100;
                                    if (diff > n) {
                                        interval = n;
                                    } else {
                                        n = 50;
                                        if (diff >= n) {
                                            interval = n;
                                        } else {
                                            n = 25;
                                            if (diff >= n) {
                                                interval = n;
                                            } else {
                                                n = 10;
                                                if (diff >= n) {
                                                    interval = n;
                                                } else {
                                                    n = 5;
                                                    diff = 5;
                                                    interval = n;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The step is truncated to int here; every ladder value is already a whole number.
                finalEndValue = GetFinalEndValue(finalMaxDataValue, (int) interval, maxDataValues);
                finalStartValue = GetFinalStartValue(finalMinDataValue, (int) interval, minDataValues);
            }

        }

        // A start at or below 0 is reported as 0, and for steps below 5 an odd end is lowered by
        // one: 1 to 3 would end at 5 and becomes {0, 4, 1}.
        if (finalStartValue <= 0) {
            finalValues[0] = 0;
            if (interval < 5) {
                if ((finalEndValue % 2) != 0) {
                    finalEndValue = finalEndValue - 1;
                }
            }
        } else {
            finalValues[0] = finalStartValue;
        }

        finalValues[1] = finalEndValue;
        finalValues[2] = interval;

        return finalValues;
    }

    /**
     * Starts one interval below the rounded minimum and rounds down to a multiple of interval; for
     * intervals below 5 it then steps back up while start plus two intervals is still under
     * orignalMinValue, leaving at most two steps below the data. With 60 and interval 50 it
     * returns 0 (60 - 50 = 10, rounded down).
     */
    public static double GetFinalStartValue(double finalMaxDataValue, double interval, double orignalMinValue) {
        finalMaxDataValue = finalMaxDataValue - interval;
        double endValue = finalMaxDataValue % interval;
        finalMaxDataValue = endValue == 0 ? finalMaxDataValue : finalMaxDataValue - endValue;
        if (interval < 5) {
            while (true) {
                double temp = finalMaxDataValue + (interval * 2);
                if (temp < orignalMinValue) {
                    finalMaxDataValue = finalMaxDataValue + interval;
                } else {
                    break;
                }
            }
        }

        return finalMaxDataValue;

    }


    /**
     * Mirror of GetFinalStartValue: one interval above, rounded up to a multiple, then for
     * intervals below 5 stepped down while end minus two intervals still exceeds orignalMinValue,
     * which here carries the data maximum. With 180 and interval 50 it returns 250.
     */
    public static double GetFinalEndValue(double finalMaxDataValue, double interval, double orignalMinValue) {
        finalMaxDataValue = finalMaxDataValue + interval;
        double endValue = finalMaxDataValue % interval;
        finalMaxDataValue = endValue == 0 ? finalMaxDataValue : finalMaxDataValue + (interval - endValue);
        if (interval < 5) {
            while (true) {
                double temp = finalMaxDataValue - (interval * 2);
                if (temp > orignalMinValue) {
                    finalMaxDataValue = finalMaxDataValue - interval;
                } else {
                    break;
                }
            }
        }
        return finalMaxDataValue;

    }


    /**
     * Integer version whose steps are multiples of 60; returns {start, end, step} or null when
     * both values are 0. Worked case 45 to 400: range 355 picks unit 120, giving 0 and 480; the
     * step is 60 × (355 / 300 + 1) = 120; the end becomes 600 and the start -120, reported as 0,
     * so {0, 600, 120}.
     */
    public static int[] getYAxisMaxAndMinValues(int minDataValues, int maxDataValues, int divisableFactor) {
        int[] finalValues = new int[3];
        int interval = 60;
        int finalStartValue = 0;
        int finalEndValue = 0;

        // Equal nonzero values get 120 either side with the default step 60, e.g. 200 gives {80,
        // 320, 60}.
        if (maxDataValues == minDataValues) {
            finalStartValue = minDataValues - 120;
            finalEndValue = maxDataValues + 120;
            if (maxDataValues == 0) {
                return null;
            }
        } else {
            int sort = maxDataValues - minDataValues;
            int differenceValue = sort < 300 ? 60 : 120;
            int startValue = minDataValues % differenceValue;
            int finalMinDataValue = startValue == 0 ? minDataValues : (minDataValues - startValue);
            if (finalMinDataValue < 0) {
                finalMinDataValue = 0;
            }
            int endValue = maxDataValues % differenceValue;
            int finalMaxDataValue = endValue == 0 ? maxDataValues : (maxDataValues + (differenceValue - endValue));
            // Ranges above 300 use step 60 × (range / 300 + 1) with integer division, so 700 gives
            // 180; a range of exactly 300 keeps step 60 though its rounding unit is 120.
            if (sort > 300) {
                finalEndValue = getFinalEndValue(finalMaxDataValue, (60 * (sort / 300 + 1)), maxDataValues);
                finalStartValue = getFinalStartValue(finalMinDataValue, (60 * (sort / 300 + 1)), minDataValues);
                interval = (60 * (sort / 300 + 1));
            } else {
                finalEndValue = getFinalEndValue(finalMaxDataValue, 60, maxDataValues);
                finalStartValue = getFinalStartValue(finalMinDataValue, 60, minDataValues);
            }
        }
        if (finalStartValue <= 0) {
            finalValues[0] = 0;
            if (interval < 5) {
                if ((finalEndValue % 2) != 0) {
                    finalEndValue = finalEndValue - 1;
                }
            }
        } else {
            finalValues[0] = finalStartValue;
        }

        finalValues[1] = finalEndValue;
        finalValues[2] = interval;

        return finalValues;
    }


    /**
     * Integer form of GetFinalStartValue. Java's % keeps the dividend's sign, so a negative start
     * rounds toward zero: 30 with interval 60 gives -30, remainder -30, result 0.
     */
    public static int getFinalStartValue(int finalMaxDataValue, int interval, int orignalMinValue) {

        finalMaxDataValue = finalMaxDataValue - (interval);
        int endValue = finalMaxDataValue % interval;
        finalMaxDataValue = endValue == 0 ? finalMaxDataValue : (finalMaxDataValue - endValue);
        if (interval < 5) {
            while ((finalMaxDataValue + (interval * 2)) < orignalMinValue) {
                finalMaxDataValue = finalMaxDataValue + interval;
            }
        }

        return finalMaxDataValue;
    }


    /**
     * Integer form of GetFinalEndValue: 480 with interval 120 gives 600.
     */
    public static int getFinalEndValue(int finalMaxDataValue, int interval, int orignalMinValue) {
        finalMaxDataValue = finalMaxDataValue + interval;
        int endValue = finalMaxDataValue % interval;
        finalMaxDataValue = endValue == 0 ? finalMaxDataValue : finalMaxDataValue + (interval - endValue);
        if (interval < 5) {
            while (finalMaxDataValue - (interval * 2) > orignalMinValue) {
                finalMaxDataValue = finalMaxDataValue - interval;
            }
        }
        return finalMaxDataValue;
    }

    /**
     * Values from min to max inclusive in steps of step, as doubles; step must be positive for the
     * loop to end, e.g. (0, 10, 4) gives 0, 4, 8.
     */
    public static List<Double> getLabels(int min, int max, int step) {
        List<Double> labels = new ArrayList<>();
        for (double i = min; i <= max; i = (i + step))
            labels.add(i);
        return labels;
    }

    /**
     * Drops every second entry in place, keeping positions 0, 2, 4 and so on, and returns the same
     * list; [0, 5, 10, 15, 20] becomes [0, 10, 20]. The list must support Iterator.remove.
     */
    public static List<Double> removeOddLabels(List<Double> labels) {
        int count = 0;
        Iterator<Double> iterator = labels.iterator();
        while (iterator.hasNext()) {
            iterator.next();
            if (count % 2 != 0) {
                iterator.remove();
            }
            count++;
        }
        return labels;
    }

    /**
     * Hourly labels without half-hour marks.
     */
    public static List<Long> generateTimeLables(Date fromDate, Date toDate, long graphType, long graphDuration) {
        return generateTimeLables(fromDate, toDate, graphType, graphDuration, false);
    }

    /**
     * Returns 150 labels, six 10-minute marks for each hour 0 through 24 on fromDate's day; hour
     * 24 rolls over to the next day's midnight through lenient Calendar handling, and milliseconds
     * stay as in fromDate. Each mark is also printed to standard output.
     */
    public static List<Long> generateTimeLablesDay(Date fromDate) {
        List<Long> listTimeLables1 = new ArrayList<>();
        List<Long> listTimeLables = new ArrayList<>();
        for (int hour = 0; hour <= 24; hour++) {
            Calendar calendar = Calendar.getInstance();
            for (int j = 0; j < 6; j++) {
                calendar.setTime(fromDate);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                // j * 10 already yields 0 for j = 0, so minutes run 0, 10, up to 50.
                calendar.set(Calendar.MINUTE, j == 0 ? 0 : j * 10);
                calendar.set(Calendar.SECOND, 0);
                System.out.println(FORMATTER_HELPER.getDfymdhmDash().format(calendar.getTime()));
                listTimeLables.add(calendar.getTime().getTime());
            }

        }
        return listTimeLables;
    }

    /**
     * Create Xaxis lable for day graph
     *
     * @param fromDate
     * @param toDate
     * @return listTimeLables
     */
    public static List<Long> createDayGraphXAxisLable(String fromDate, String toDate) {
        // Both strings must parse with FORMATTER_HELPER.getDfymdhmsDash(); a parse failure is
        // printed and whatever was collected, possibly nothing, is returned.
        List<Long> listTimeLables = new ArrayList<>();
        try {
            Calendar fromClendar = Calendar.getInstance();
            fromClendar.setTime(FORMATTER_HELPER.getDfymdhmsDash().parse(fromDate));
            Calendar toCalendar = Calendar.getInstance();
            toCalendar.setTime(FORMATTER_HELPER.getDfymdhmsDash().parse(toDate));
            // Marks every 10 minutes from fromDate through toDate inclusive, e.g. 00:00 to 06:00
            // gives 37.
            while (fromClendar.getTime().compareTo(toCalendar.getTime()) <= 0) {
                listTimeLables.add(fromClendar.getTime().getTime());
                fromClendar.add(Calendar.MINUTE, 10);
            }
            // Pads to exactly 67 labels when fewer were made, continuing the 10-minute sequence,
            // so the 37 above grow to 67.
            while (listTimeLables.size() <= 66) {
                listTimeLables.add(fromClendar.getTime().getTime());
                fromClendar.add(Calendar.MINUTE, 10);
            }
            // A count of 68 to 72 is padded up to 73, since the loop keeps adding while the size
            // stays in that band.
            if (listTimeLables.size() > 67 && listTimeLables.size() <= 72) {
                while ((listTimeLables.size() > 67) && (listTimeLables.size() <= 72)) {
                    listTimeLables.add(fromClendar.getTime().getTime());
                    fromClendar.add(Calendar.MINUTE, 10);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listTimeLables;
    }

    /**
     * Builds hour marks from 00:00 through hour 24 on toDate's day, which the lenient Calendar
     * turns into the next day's midnight; seconds are zeroed but milliseconds are kept. With
     * is30Min a half-hour mark follows each hour except the last, giving 49 labels instead of 25.
     */
    public static List<Long> generateTimeLables(Date fromDate, Date toDate, long graphType, long graphDuration, boolean is30Min) {
        List<Long> listTimeLables = new ArrayList<>();
        for (int hour = 0; hour <= 24; hour++) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(toDate);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            // Each label is printed to standard output and logged twice; these calls do not change
            // the result.
            System.out.println(FORMATTER_HELPER.getDfymdhmDash().format(calendar.getTime()));
            Log.i("-timeLable-", FORMATTER_HELPER.getDfymdhmDash().format(calendar.getTime())+" "+FORMATTER_HELPER.getDfymdhmDash().format(10));
            Date date = calendar.getTime();
            Log.i("-timeLable-", FORMATTER_HELPER.getDfymdhmDash().format(calendar.getTime())+" "+FORMATTER_HELPER.getTfHHmm().format(date));
            listTimeLables.add(date.getTime());
            if (is30Min) {
                if (hour < 24) {
                    // A new Calendar is made each iteration, so adding 30 minutes here does not
                    // shift the next hour.
                    calendar.add(Calendar.MINUTE, 30);
                    listTimeLables.add(calendar.getTimeInMillis());
                }
            }
        }
        return listTimeLables;
    }


    /** The number of x labels that lie inside the chart's visible range [xMin, xMax]. */
    public static int getVisiblePointsCount(Double[] labels, double xMin, double xMax) {
        int count = 0;
        for (Double label : labels) {
            // Bounds are inclusive; a null entry throws on unboxing.
            if (label >= xMin && label <= xMax) {
                count++;
            }
        }
        return count;
    }

    /**
     * The dates of the first and last x labels inside the renderer's visible range, as "from - to" (the one
     * date for a day graph), formatted for the graph mode (0 day, 1 week, 2 month, 3 year); empty when no
     * label is visible.
     */
    public static String getDateRangeLabels(Double[] labels, XYMultipleSeriesRenderer renderer, String graph, int graphMode) {
        // first and last are the earliest and latest visible labels only when labels is in
        // ascending order; otherwise they are the first and last visible in array order.
        Double first = null, last = null;
        for (Double label : labels) {
            if (label >= renderer.getXAxisMin() && label <= renderer.getXAxisMax()) {
                if (first == null) {
                    first = label;
                }
                last = label;
            }
        }
        if (first == null) {
            return "";
        }
        // Modes 3 and 2 format as year and as month with year; modes 0, 1 and any other value use
        // Constants.DATE_FORMAT.
        String pattern = graphMode == 3 ? "yyyy" : graphMode == 2 ? "MMM yyyy" : Constants.DATE_FORMAT;
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        String from = format.format(new Date(first.longValue()));
        // graph is matched to "Day" ignoring case, and labels are read as epoch milliseconds.
        return "Day".equalsIgnoreCase(graph) ? from : from + " - " + format.format(new Date(last.longValue()));
    }
}
