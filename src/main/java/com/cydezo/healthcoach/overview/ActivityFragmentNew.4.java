package com.cydezo.healthcoach.overview;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorAverage;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.GraphDateClass;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.achartengine.model.TimeSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityFragmentNew extends Fragment implements View.OnClickListener {

// constants ///////////////////////////////////////////////////////////////////////////////////


    private static final String TAG = ActivityFragmentNew.class.getSimpleName();

// fields //////////////////////////////////////////////////////////////////////////////////////

    private final Logger log = LoggerFactory.getLogger(ActivityFragmentNew.class);

    private ArrayList<GraphDateClass> graphDateClassesForYear;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForWeek;

    private TimeSeries mTimeSeries1;
    private TimeSeries mTimeSeries2;
    private TimeSeries mTimeSeries3;

    private XYMultipleSeriesRenderer mRenderer;
    private boolean isNotificationReceived;

    private String currentSelectedGraph;
    private String currentGraph;
    private int currentGraphMode;
    private boolean isGraphReset;
    private int currentTab;
    private int goal;


// public methods //////////////////////////////////////////////////////////////////////////////

    /**
     * Set X axis labels for current selected graph
     *
     * @param activities List of activity data.
     * @param graphName  Name of graph
     */
    public void setXAxisLabels(
            ArrayList<ActivitySensorAverage> activities, String graphName
    ) {

        try {

            mRenderer.clearXTextLabels();

            Date startDate = null, endDate = null;

            // This walks the list from the last element to the first. The last element supplies
            // startDate (index 1), and each later pass overwrites endDate, so endDate ends up
            // taken from element 0.
            for (
                    int x = activities.size() - 1, index = 1; x >= 0; x--, index++
            ) {
                // An entry that fails to parse or plot is logged and skipped, and the loop goes on
                // with the rest. Its date stays null, so if it is the entry at index 1, startDate
                // is null.
                try {

                    ActivitySensorAverage activityAverage = activities.get(x);
                    Date date = null;

                    //Day, week and month graphs
                    if (
                            graphName.equals("Day") || graphName.equals("Week") || graphName.equals("MONTH")
                    ) {

                        //Current graph mode is MONTH
                        if (currentGraphMode == 2) {

                            // Month mode keys each point to the first day of its month. For
                            // example, "03-2024" parses to 1 March 2024 at local midnight.
                            date = new SimpleDateFormat(
                                    "MM-yyyy", Locale.getDefault()
                            ).parse(activityAverage.getDate());

                            if (currentSelectedGraph.equals("Steps")) {

                                mTimeSeries1.add(date, activityAverage.getStepsWalked());
                                //Total steps ( walked & run )
                                mTimeSeries2.add(date, activityAverage.getStepsWalked() + activityAverage.getStepsRun());

                            } else if (currentSelectedGraph.equals("Distance")) {

                                //Check metric format
                                if (Constants.METRIC_FORMAT.equals("Metric")) {

                                    mTimeSeries1.add(date, activityAverage.getNormalDistanceKm());
                                    mTimeSeries2.add(date, activityAverage.getNormalDistanceKm() + activityAverage.getIntensiveDistanceKm());

                                } else {
                                    mTimeSeries1.add(date, activityAverage.getNormalDistanceMiles());
                                    mTimeSeries2.add(date, activityAverage.getNormalDistanceMiles() + activityAverage.getIntensiveDistanceMiles());

                                }
                            } else if (currentSelectedGraph.equals("Duration")) {

                                // Durations are divided by 60 before plotting. For example, 90
                                // becomes 1.5.
                                mTimeSeries1.add(date, activityAverage.getNormalDuration() / 60D);
                                mTimeSeries2.add(date, (activityAverage.getNormalDuration() + activityAverage.getIntensiveDuration()) / 60D);

                            } else if (currentSelectedGraph.equals("Calorie")) {

                                // Calorie values are multiplied by 1000, and only the first series
                                // is filled for calories.
                                mTimeSeries1.add(date, activityAverage.getCalConsumption() * 1000D);
                            }

                        } else if (currentGraphMode == 3) {

                            // Year mode anchors each point on the first date returned for that
                            // entry's year.
                            List<Date> yearsList = GraphUtilities.getYearsStartEndDate(activityAverage.getYear());

                            if (currentSelectedGraph.equals("Steps")) {

                                mTimeSeries1.add(yearsList.get(0), activityAverage.getStepsWalked());

                                //Total steps ( walked & run )
                                mTimeSeries2.add(yearsList.get(0), activityAverage.getStepsWalked() + activityAverage.getStepsRun());
                            } else if (currentSelectedGraph.equals("Distance")) {

                                //Check metric format
                                if (Constants.METRIC_FORMAT.equals("Metric")) {

                                    mTimeSeries1.add(yearsList.get(0), activityAverage.getNormalDistanceKm());
                                    mTimeSeries2.add(yearsList.get(0), activityAverage.getNormalDistanceKm() + activityAverage.getIntensiveDistanceKm());

                                } else {

                                    mTimeSeries1.add(yearsList.get(0), activityAverage.getNormalDistanceMiles());
                                    mTimeSeries2.add(yearsList.get(0), activityAverage.getNormalDistanceMiles() + activityAverage.getIntensiveDistanceMiles());
                                }
                            } else if (currentSelectedGraph.equals("Duration")) {

                                mTimeSeries1.add(yearsList.get(0), activityAverage.getNormalDuration() / 60D);
                                mTimeSeries2.add(yearsList.get(0), (activityAverage.getNormalDuration() + activityAverage.getIntensiveDuration()) / 60D);

                            } else if (currentSelectedGraph.equals("Calorie")) {

                                mTimeSeries1.add(yearsList.get(0), activityAverage.getCalConsumption() * 1000D);
                            }
                            // The date is taken from the year's first date so that the start and
                            // end bookkeeping below matches the plotted x values.
                            date = yearsList.get(0);

                        } else {

                            // Day and week modes parse a full "yyyy-MM-dd" date, which places each
                            // point at local midnight.
                            date = new SimpleDateFormat(
                                    "yyyy-MM-dd", Locale.getDefault()
                            ).parse(activityAverage.getDate());

                            if (currentSelectedGraph.equals("Steps")) {

                                mTimeSeries1.add(date, activityAverage.getStepsWalked());
                                //Total steps ( walked & run )
                                mTimeSeries2.add(date, activityAverage.getStepsWalked() + activityAverage.getStepsRun());

                            } else if (currentSelectedGraph.equals("Distance")) {

                                //Check metric format
                                if (Constants.METRIC_FORMAT.equals("Metric")) {

                                    mTimeSeries1.add(date, activityAverage.getNormalDistanceKm());
                                    mTimeSeries2.add(date, activityAverage.getNormalDistanceKm() + activityAverage.getIntensiveDistanceKm());

                                } else {
                                    mTimeSeries1.add(date, activityAverage.getNormalDistanceMiles());
                                    mTimeSeries2.add(date, activityAverage.getNormalDistanceMiles() + activityAverage.getIntensiveDistanceMiles());
                                }
                            } else if (currentSelectedGraph.equals("Duration")) {

                                mTimeSeries1.add(date, activityAverage.getNormalDuration() / 60D);
                                mTimeSeries2.add(date, (activityAverage.getNormalDuration() + activityAverage.getIntensiveDuration()) / 60D);
                            } else if (currentSelectedGraph.equals("Calorie")) {

                                mTimeSeries1.add(date, activityAverage.getCalConsumption() * 1000D);
                            }
                        }
                    } else if (graphName.equals("Year")) {

                        //Current graph mode is YEAR
                        if (currentGraphMode == 3) {

                            List<Date> yearsList = GraphUtilities.getYearsStartEndDate(activityAverage.getYear());

                            if (currentSelectedGraph.equals("Steps")) {

                                mTimeSeries1.add(yearsList.get(0), activityAverage.getStepsWalked());

                                //Total steps ( walked & run )
                                mTimeSeries2.add(yearsList.get(0), activityAverage.getStepsWalked() + activityAverage.getStepsRun());
                            } else if (currentSelectedGraph.equals("Distance")) {

                                //Check metric format
                                if (Constants.METRIC_FORMAT.equals("Metric")) {

                                    mTimeSeries1.add(yearsList.get(0), activityAverage.getNormalDistanceKm());
                                    mTimeSeries2.add(yearsList.get(0), activityAverage.getNormalDistanceKm() + activityAverage.getIntensiveDistanceKm());

                                } else {

                                    mTimeSeries1.add(yearsList.get(0), activityAverage.getNormalDistanceMiles());
                                    mTimeSeries2.add(yearsList.get(0), activityAverage.getNormalDistanceMiles() + activityAverage.getIntensiveDistanceMiles());
                                }
                            } else if (currentSelectedGraph.equals("Duration")) {

                                mTimeSeries1.add(yearsList.get(0), activityAverage.getNormalDuration() / 60D);
                                mTimeSeries2.add(yearsList.get(0), (activityAverage.getNormalDuration() + activityAverage.getIntensiveDuration()) / 60D);

                            } else if (currentSelectedGraph.equals("Calorie")) {

                                mTimeSeries1.add(yearsList.get(0), activityAverage.getCalConsumption() * 1000D);
                            }
                            date = yearsList.get(0);

                        } else {

                            date = new SimpleDateFormat(
                                    "yyyy-MM-dd", Locale.getDefault()
                            ).parse(activityAverage.getDate());

                            if (currentSelectedGraph.equals("Steps")) {

                                mTimeSeries1.add(date, activityAverage.getStepsWalked());
                                //Total steps ( walked & run )
                                mTimeSeries2.add(date, activityAverage.getStepsWalked() + activityAverage.getStepsRun());

                            } else if (currentSelectedGraph.equals("Distance")) {

                                //Check metric format
                                if (Constants.METRIC_FORMAT.equals("Metric")) {

                                    mTimeSeries1.add(date, activityAverage.getNormalDistanceKm());
                                    mTimeSeries2.add(date, activityAverage.getNormalDistanceKm() + activityAverage.getIntensiveDistanceKm());

                                } else {
                                    mTimeSeries1.add(date, activityAverage.getNormalDistanceMiles());
                                    mTimeSeries2.add(date, activityAverage.getNormalDistanceMiles() + activityAverage.getIntensiveDistanceMiles());
                                }
                            } else if (currentSelectedGraph.equals("Duration")) {

                                mTimeSeries1.add(date, activityAverage.getNormalDuration() / 60D);
                                mTimeSeries2.add(date, (activityAverage.getNormalDuration() + activityAverage.getIntensiveDuration()) / 60D);
                            } else if (currentSelectedGraph.equals("Calorie")) {

                                mTimeSeries1.add(date, activityAverage.getCalConsumption() * 1000D);
                            }
                        }
                    }

                    if (index == 1) {

                        //Sets start date timestamp
                        startDate = date;

                    } else {

                        //Sets end date timestamp
                        endDate = date;
                    }
                } catch (Exception e) {

                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }
            }

            //Single entry: end date is the same as the start date
            if (activities.size() == 1) {

                endDate = startDate;
            }

            long millisecondsInterval;

            //Check current graph mode
            if (currentGraphMode == 2) {

                // A month step is a fixed 31 days, or 2,678,400,000 ms, whatever the calendar
                // length of the month.
                millisecondsInterval = 31 * 86400000L;

            } else if (currentGraphMode == 1) {

                millisecondsInterval = 7 * 86400000L;

            } else if (currentGraphMode == 3) {

                // A year step is 372 days, which is twelve 31-day months.
                millisecondsInterval = 372 * 86400000L;

            } else {

                // Any mode other than 1, 2 or 3 falls back to a one-day step of 86,400,000 ms.
                millisecondsInterval = 86400000L;
            }

            if (currentGraph.equals("Day")) {

                //Set day format
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                //Check reset graph
                if (isGraphReset) {

                    //Change flag
                    isGraphReset = !isGraphReset;

                    Date endDate2;

                    try {

                        // Formatting and then re-parsing with a date-only pattern drops the time
                        // of day, so endDate2 is local midnight of the end date.
                        endDate2 = simpleDateFormat.parse(simpleDateFormat.format(endDate));

                    } catch (ParseException e) {

                        Log.e(TAG, "setXAxisLabels()", e);
                        log.error("setXAxisLabels() - ", e);
                        endDate2 = null;
                    }

                    //Check notifications date is received
                    if (!isNotificationReceived) {

                        // 4.32E07 ms is 12 hours, so the visible window is a 24-hour span centred
                        // on midnight of the end day.
                        mRenderer.setXAxisMin(endDate2.getTime() - 4.32E07);
                        mRenderer.setXAxisMax(endDate2.getTime() + 4.32E07);
                    }

                    //Generate data labels list in between start & end date
                    List<Long> list = GraphUtilities.generateDateLables(
                            startDate, endDate2, 86400000L, millisecondsInterval
                    );

                    // For the "yyyy-MM-dd" format this keeps the last five characters, "MM-dd".
                    // For any other format it keeps the first five, so "dd.MM.yyyy" becomes
                    // "dd.MM".
                    String formatProfile = Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")
                            ? Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length()) : Constants.DATE_FORMAT.substring(0, 5);
                    // The replacement shortens a four-digit year only when one is left in the
                    // pattern after the cut.
                    SimpleDateFormat dayFormat = new SimpleDateFormat(
                            formatProfile.replace("yyyy", "yy"), Locale.getDefault()
                    );

                    //Iterate data labels
                    for (Long aLong : list) {

                        mRenderer.addXTextLabel(aLong.doubleValue(), dayFormat.format(new Date(aLong)));

                        //Check goal
                        if (goal > 0) {

                            // The goal line gets one point per label so that it stays flat across
                            // the whole axis.
                            mTimeSeries3.add(aLong.doubleValue(), goal);
                        }
                    }

                    //Check goal
                    if (goal > 0) {

                        //Check list size
                        if (list.size() == 1) {

                            mTimeSeries3.add(endDate2.getTime() - 4.32E07, goal);
                            mTimeSeries3.add(endDate2.getTime() + 4.32E07, goal);

                        } else {

                            mTimeSeries3.add(list.get(1) - list.get(0), goal);
                            mTimeSeries3.add(list.get(list.size() - 1) + (list.get(1) - list.get(0)), goal);
                        }
                    }

                } else {

                    //Sets zoom data
                    setZoomData(startDate, endDate, millisecondsInterval);
                }

            } else if (currentGraph.equals("Week")) {

                //Set day format
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd", Locale.getDefault()
                );

                //Check reset graph
                if (isGraphReset) {

                    //Change flag
                    isGraphReset = !isGraphReset;

                    Date startDate2 = null, endDate2 = null;
                    List<Long> list = new ArrayList<>();

                    try {

                        //Sets current week start & end data index data
                        startDate2 = simpleDateFormat.parse(graphDateClassesForWeek.get(currentTab).getStartDate());
                        endDate2 = simpleDateFormat.parse(graphDateClassesForWeek.get(currentTab).getEndDate());

                        //Generate data label in between start & end date with one week interval
                        list.addAll(GraphUtilities.generateDateLables(
                                startDate2, endDate2, 7 * 86400000L, millisecondsInterval
                        ));

                    } catch (ParseException e) {

                        Log.e(TAG, "setXAxisLabels()", e);
                        log.error("setXAxisLabels() - ", e);
                    }

                    String formatProfile = Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")
                            ? Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length()) : Constants.DATE_FORMAT.substring(0, 5);
                    SimpleDateFormat weekFormat = new SimpleDateFormat(
                            formatProfile.replace("yyyy", "yy"), Locale.getDefault()
                    );

                    //Check multiplication factor
                    if (Constants.multiplicationFactor == 1) {

                        // When the factor is 1, only every second tick gets text and the others
                        // get an empty label, which keeps the ticks and thins the captions.
                        for (int x = 0; x < list.size(); x++) {

                            if (x % 2 == 0) {

                                mRenderer.addXTextLabel(
                                        list.get(x), weekFormat.format(new Date(list.get(x)))
                                );

                            } else {

                                mRenderer.addXTextLabel(list.get(x), "");
                            }

                            //Check goal
                            if (goal > 0) {

                                mTimeSeries3.add(x, goal);
                            }
                        }

                    } else {

                        //Iterate labels
                        for (Long aLong : list) {

                            mRenderer.addXTextLabel(aLong, weekFormat.format(new Date(aLong)));

                            if (goal > 0) {

                                mTimeSeries3.add(aLong, goal);
                            }
                        }
                    }

                    //Check goal
                    if (goal > 0) {

                        // One extra step before the first label and one after the last extend the
                        // goal line past the edges. This needs at least two labels in the list.
                        mTimeSeries3.add(list.get(0) - (list.get(1) - list.get(0)), goal);
                        mTimeSeries3.add(list.get(list.size() - 1) + (list.get(1) - list.get(0)), goal);
                    }

                    //Check notification date received
                    if (!isNotificationReceived) {

                        // 43,200,000 ms, or 12 hours, of margin on each side keeps the first and
                        // last points off the plot border.
                        mRenderer.setXAxisMin(startDate2.getTime() - 43200000L);
                        mRenderer.setXAxisMax(endDate2.getTime() + 43200000L);
                    }

                } else {

                    setZoomData(startDate, endDate, millisecondsInterval);
                }

            } else if (currentGraph.equals("MONTH")) {

                //Set month format
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                //Check reset graph
                if (isGraphReset) {

                    //Change flag
                    isGraphReset = !isGraphReset;

                    Date startDate2 = null, endDate2 = null;
                    List<Long> list = new ArrayList<>();

                    Calendar calendar = Calendar.getInstance();

                    try {

                        //Sets current month start & end data index data
                        startDate2 = simpleDateFormat.parse(graphDateClassesForMonth.get(currentTab).getStartDate());
                        endDate2 = simpleDateFormat.parse(graphDateClassesForMonth.get(currentTab).getEndDate());

                        calendar.setTime(startDate2);
                        // maxDay is the number of days in the start date's month.
                        int maxDay = calendar.getActualMaximum(Calendar.DATE);

                        calendar.setTime(endDate2);
                        // The start is moved back from the end date by maxDay minus 1 days. For
                        // example, with an end date on the 31st and a 31-day month, the result is
                        // day 1. Calendar days start at 1, hence the plus 1.
                        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - maxDay + 1); // in java, day starts with 1
                        startDate2 = calendar.getTime();

                        //Generate data label in between start & end date with one month interval
                        list.addAll(GraphUtilities.generateDateLables(
                                startDate2, endDate2, 31 * 86400000L, millisecondsInterval
                        ));

                    } catch (ParseException e) {

                        Log.e(TAG, "setXAxisLabels()", e);
                        log.error("setXAxisLabels() - ", e);
                    }

                    String formatProfile = Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")
                            ? Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length()) : Constants.DATE_FORMAT.substring(0, 5);
                    SimpleDateFormat monthFormat = new SimpleDateFormat(formatProfile.replace("yyyy", "yy"), Locale.getDefault());

                    //Iterate data labels
                    for (int x = 0; x < list.size(); x++) {

                        // Only every sixth tick is captioned, to limit crowding on the month axis.
                        if (x % 6 == 0) {

                            mRenderer.addXTextLabel(list.get(x), monthFormat.format(new Date(list.get(x))));

                        } else {

                            mRenderer.addXTextLabel(list.get(x), "");
                        }
                    }

                    //Check goal
                    if (goal > 0) {

                        // The goal line is padded by three label steps on each side so that it
                        // spans the wider margins of the month view.
                        mTimeSeries3.add(list.get(0) - (list.get(1) - list.get(0)) * 3, goal);
                        mTimeSeries3.add(list.get(list.size() - 1) + (list.get(1) - list.get(0)) * 3, goal);
                    }

                    //Check notification date is receive
                    if (!isNotificationReceived) {

                        // The axis gets three days of margin on each side of the month range.
                        mRenderer.setXAxisMin(startDate2.getTime() - 3 * 86400000L);
                        mRenderer.setXAxisMax(endDate2.getTime() + 3 * 86400000L);
                    }

                } else {
                    setZoomData(startDate, endDate, millisecondsInterval);
                }

            } else if (currentGraph.equals("Year")) {

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                //Set year format
                SimpleDateFormat yearFormat;

                //Check reset grah
                if (isGraphReset) {

                    //Change flags
                    isGraphReset = !isGraphReset;

                    Date startDate2 = null, endDate2 = null;
                    List<Long> list = new ArrayList<>();

                    Calendar calendar = Calendar.getInstance();

                    try {

                        //Parse current year start & date
                        startDate2 = simpleDateFormat.parse(graphDateClassesForYear.get(currentTab).getStartDate());

                        // The year's end date is pulled back to the first day of its month, so the
                        // last label falls on the start of the last month.
                        calendar.setTime(simpleDateFormat.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                        calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
                        endDate2 = calendar.getTime();

                        //Generate data labels list in between start & end date
                        list.addAll(GraphUtilities.generateDateLables(
                                startDate2, endDate2, 31 * 86400000L, millisecondsInterval
                        ));

                    } catch (ParseException e) {

                        Log.e(TAG, "setXAxisLabels()", e);
                        log.error("setXAxisLabels() - ", e);
                    }

                    // Year captions use the pattern from GraphDatalistHelper.getYearFormat with
                    // these arguments, not the profile date format.
                    yearFormat = new SimpleDateFormat(
                            GraphDatalistHelper.getYearFormat(2, 2, 0), Locale.getDefault()
                    );

                    //Iterate data labels
                    for (int x = 0; x < list.size(); x++) {

                        //Label every second entry, leave the others blank
                        if (x % 2 == 0) {

                            mRenderer.addXTextLabel(list.get(x), yearFormat.format(new Date(list.get(x))));

                        } else {

                            mRenderer.addXTextLabel(list.get(x), "");
                        }

                        //Check goal
                        if (goal > 0) {

                            mTimeSeries3.add(x, goal);
                        }
                    }

                    //Check goal
                    if (goal > 0) {

                        // The goal line is padded by two label steps on each side in the year
                        // view.
                        mTimeSeries3.add(list.get(0) - (list.get(1) - list.get(0)) * 2, goal);
                        mTimeSeries3.add(list.get(list.size() - 1) + (list.get(1) - list.get(0)) * 2, goal);
                    }

                    //Check notification date is available
                    if (!isNotificationReceived) {

                        // The axis gets 31 days, one month step, of margin on each side of the
                        // year range.
                        mRenderer.setXAxisMin(startDate2.getTime() - (31 * 86400000L));
                        mRenderer.setXAxisMax(endDate2.getTime() + (31 * 86400000L));
                    }

                } else {

                    setZoomData(startDate, endDate, millisecondsInterval);
                }
            }

            //Renders view
            mRenderer.setXLabels(0);

        } catch (Exception e) {

            // Any failure after the per-entry loop is logged here, and the labels and series stay
            // in whatever state they reached.
            e.printStackTrace();
            Log.e(TAG, "SetXAxisLabels", e);
        }
    }

}
