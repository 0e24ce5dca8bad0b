package com.cydezo.healthcoach.overview;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.GraphDataClass;
import com.cydezo.util.GraphDateClass;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.achartengine.model.AnnotationSeries;
import org.achartengine.model.TimeSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blood pressure overview screen. It fetches readings for the selected period and plots diastolic,
 * systolic and pulse series, with a WHO grade annotation for each plotted point.
 */
public class BloodPressureFragmentNew extends Fragment implements View.OnClickListener {

    private static final String TAG;
    private final Logger log = LoggerFactory.getLogger(BloodPressureFragmentNew.class);

    private BlutDruckDataHelper mBlutDruckDataHelper;


    private ArrayList<GraphDateClass> graphDateClassesForDay = null;
    private ArrayList<GraphDateClass> graphDateClassesForWeek = null;
    private ArrayList<GraphDateClass> graphDateClassesForMonth = null;
    private ArrayList<GraphDateClass> graphDateClassesForYear = null;



    private String currentGraph;
    private String currentSelectedGraph;
    private int currentTab;
    private String currentGraphModeText;

    private int currentGraphMode;
    private boolean isNotificationReceived;
    private boolean isGraphReset;


    private XYMultipleSeriesRenderer mRenderer = null;
    private TimeSeries mDiastolicSeries = null;
    private TimeSeries mSystolicSeries = null;
    private TimeSeries mPulseSeries = null;
    private AnnotationSeries mAnnotationSeries = null;



    /**
     * Builds a yyyy-MM-dd start and end date for the current mode and tab, then loads the data in
     * the background. If the mode text matches none of "Day", "Week", "MONTH" or "Year", or a
     * parse fails, both dates stay empty and no task is started. The mode strings are
     * case-sensitive, so "MONTH" is upper case here and must match the caller exactly.
     */
    public void fillData(String pStartEndDateOld) {
        String startDate = "";
        String endDate = "";
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        if (currentGraphModeText.equals("Day")) {

            if (graphDateClassesForDay != null && graphDateClassesForDay.size() > 0) {
                try {

                    // Parsing and then formatting normalises the stored date to yyyy-MM-dd.
                    // SimpleDateFormat.parse(String) ignores trailing text, so "2020-01-05 10:00"
                    // becomes "2020-01-05".
                    startDate = dateFormat.format(dateFormat
                            .parse(graphDateClassesForDay.get(currentTab).getStartDate()));
                    endDate = dateFormat
                            .format(dateFormat.parse(graphDateClassesForDay.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } else {
                String currentDate = dateFormat.format(calendar.getTime());
                startDate = currentDate;
                endDate = currentDate;
            }
        } else if (currentGraphModeText.equals("Week")) {

            // Unlike the other modes, this checks that currentTab is a valid index. The other
            // branches only check that the list is non-empty, so there get(currentTab) relies on
            // the tab being in range.
            if (graphDateClassesForWeek != null && graphDateClassesForWeek.size() > currentTab) {
                try {

                    startDate = dateFormat.format(dateFormat
                            .parse(graphDateClassesForWeek.get(currentTab).getStartDate()));
                    endDate = dateFormat
                            .format(dateFormat.parse(graphDateClassesForWeek.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                endDate = dateFormat.format(calendar.getTime());
                // The calendar is lenient by default, so a day below 1 rolls back into the
                // previous month. For example, day 3 minus 7 gives day -4, which becomes the
                // fourth-last day of the prior month.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 7);
                startDate = dateFormat.format(calendar.getTime());
            }
        } else if (currentGraphModeText.equals("MONTH")) {
            if (graphDateClassesForMonth != null && graphDateClassesForMonth.size() > 0) {
                try {

                    startDate = dateFormat.format(dateFormat
                            .parse(graphDateClassesForMonth.get(currentTab).getStartDate()));
                    endDate = dateFormat
                            .format(dateFormat.parse(graphDateClassesForMonth.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                // Without saved tabs, the range is the whole current month, from its first day to
                // its last.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                endDate = dateFormat.format(calendar.getTime());
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                startDate = dateFormat.format(calendar.getTime());
            }
        } else if (currentGraphModeText.equals("Year")) {

            if (graphDateClassesForYear != null && graphDateClassesForYear.size() > 0) {
                try {
                    startDate = dateFormat.format(dateFormat
                            .parse(graphDateClassesForYear.get(currentTab).getStartDate()));
                    endDate = dateFormat
                            .format(dateFormat.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {

                // The month is set before the day, so the day maximum is taken for December (31)
                // and not for the current month. The start date is built the same way, using
                // January and day 1.
                calendar.set(Calendar.MONTH, calendar.getActualMaximum(Calendar.MONTH));
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                endDate = dateFormat.format(calendar.getTime());
                calendar.set(Calendar.MONTH, calendar.getActualMinimum(Calendar.MONTH));
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                startDate = dateFormat.format(calendar.getTime());
            }
        }
        // Empty strings mean no range could be determined, so no query is run.
        if (!startDate.equals("") && !endDate.equals("")) {
            GraphDataClass graphDataClass = new GraphDataClass();
            graphDataClass.setType(currentGraphModeText);
            graphDataClass.setCurrentGraphMode(currentGraphMode);
            graphDataClass.setGraphType(currentSelectedGraph);
            graphDataClass.setStartDate(startDate);
            graphDataClass.setEndDate(endDate);
            FetchGraphDataTask fetchGraphDataTask = new FetchGraphDataTask();
            // THREAD_POOL_EXECUTOR lets this fetch run alongside other AsyncTasks instead of
            // queuing behind them on the serial executor.
            fetchGraphDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDataClass);
        }
    }

    /**
     * Adds the readings to the series (newest entry last in the list) and sets the x-axis
     * labels and range for the currently shown graph.
     */
    public void setXAxisLabels(ArrayList<GraphData> pGraphData, String pMode) {
        // Adds each reading to the series and records the first and last axis dates. It then sets
        // the x-axis text labels and visible range for the current graph. It expects mRenderer and
        // all four series to be set up already.
        SimpleDateFormat dateFormat;
        SimpleDateFormat dateFormatDay = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat dateFormatMonth = new SimpleDateFormat("MM-yyyy", Locale.getDefault());

        mRenderer.clearXTextLabels();
        Date startDate = null;
        Date endDate = null;

        int j = 1;
        // The list is walked from its last element to its first. So startDate comes from the last
        // element and endDate from element 0, the last one visited.
        for (int i = pGraphData.size() - 1; i >= 0; i--, j++) {
            Date mAxisLabel = null;
            GraphData graphData = pGraphData.get(i);
            try {
                if (pMode.equals("Day") || pMode.equals("Week") || pMode.equals("MONTH")) {
                    if (currentGraphMode == 2) {
                        mAxisLabel = dateFormatMonth
                                .parse(graphData.getMonth() + "-" + graphData.getYear());
                        // Only entries with dayDuration 0 are plotted in the aggregated modes.
                        // Entries with a non-zero dayDuration are plotted only in mode 4, at their
                        // time of day.
                        if (graphData.getDayDuration() == 0) {
                            mDiastolicSeries.add(mAxisLabel, graphData.getDiastolic());
                            mSystolicSeries.add(mAxisLabel, graphData.getSystolic());
                            mPulseSeries.add(mAxisLabel, graphData.getPulse());
                            mAnnotationSeries.add(mAxisLabel, mBlutDruckDataHelper.getBloodPressureWhoGrade(
                                    graphData.getSystolic(), graphData.getDiastolic()));
                        }
                    } else if (currentGraphMode == 3) {
                        // In the yearly mode each reading is placed at the first date returned for
                        // its year.
                        List<Date> axisLabelsYear = GraphUtilities
                                .getYearsStartEndDate(graphData.getYear());
                        if (graphData.getDayDuration() == 0) {
                            mDiastolicSeries.add(axisLabelsYear.get(0), graphData.getDiastolic());
                            mSystolicSeries.add(axisLabelsYear.get(0), graphData.getSystolic());
                            mPulseSeries.add(axisLabelsYear.get(0), graphData.getPulse());
                            mAnnotationSeries.add(axisLabelsYear.get(0), mBlutDruckDataHelper.getBloodPressureWhoGrade(
                                    graphData.getSystolic(), graphData.getDiastolic()));
                        }
                        mAxisLabel = axisLabelsYear.get(0);
                    } else if (currentGraphMode == 4) {
                        String dateString = graphData.getDate();
                        String durationTimeString = mBlutDruckDataHelper.getDayDurationTime(graphData.getDayDuration());

                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                Locale.getDefault());
                        // The date and the time derived from dayDuration are joined into one
                        // timestamp, so readings within the same day get separate x positions.
                        Date mDayCheckedDate = format.parse(dateString + " " + durationTimeString);
                        if (graphData.getDayDuration() != 0) {
                            mDiastolicSeries.add(mDayCheckedDate, graphData.getDiastolic());
                            mSystolicSeries.add(mDayCheckedDate, graphData.getSystolic());
                            mPulseSeries.add(mDayCheckedDate, graphData.getPulse());
                            mAnnotationSeries.add(mDayCheckedDate, mBlutDruckDataHelper.getBloodPressureWhoGrade(
                                    graphData.getSystolic(), graphData.getDiastolic()));
                        }
                        mAxisLabel = dateFormatDay.parse(graphData.getDate());
                    } else {
                        mAxisLabel = dateFormatDay.parse(graphData.getDate());
                        if (graphData.getDayDuration() == 0) {
                            mDiastolicSeries.add(mAxisLabel, graphData.getDiastolic());
                            mSystolicSeries.add(mAxisLabel, graphData.getSystolic());
                            mPulseSeries.add(mAxisLabel, graphData.getPulse());
                            mAnnotationSeries.add(mAxisLabel, mBlutDruckDataHelper.getBloodPressureWhoGrade(
                                    graphData.getSystolic(), graphData.getDiastolic()));
                        }
                    }
                } else if (pMode.equals("Year")) {
                    if (currentGraphMode == 2 || currentGraphMode == -1) {

                        mAxisLabel = new SimpleDateFormat("MM-yyyy", Locale.getDefault())
                                .parse(graphData.getMonth() + "-" + graphData.getYear());
                        if (graphData.getDayDuration() == 0) {
                            mDiastolicSeries.add(mAxisLabel, graphData.getDiastolic());
                            mSystolicSeries.add(mAxisLabel, graphData.getSystolic());
                            mPulseSeries.add(mAxisLabel, graphData.getPulse());
                            mAnnotationSeries.add(mAxisLabel, mBlutDruckDataHelper.getBloodPressureWhoGrade(
                                    graphData.getSystolic(), graphData.getDiastolic()));
                        }
                    } else if (currentGraphMode == 3) {
                        List<Date> axisLabelsYear = GraphUtilities
                                .getYearsStartEndDate(graphData.getYear());
                        if (graphData.getDayDuration() == 0) {
                            mDiastolicSeries.add(axisLabelsYear.get(0), graphData.getDiastolic());
                            mSystolicSeries.add(axisLabelsYear.get(0), graphData.getSystolic());
                            mPulseSeries.add(axisLabelsYear.get(0), graphData.getPulse());
                            mAnnotationSeries.add(axisLabelsYear.get(0), mBlutDruckDataHelper.getBloodPressureWhoGrade(
                                    graphData.getSystolic(), graphData.getDiastolic()));
                        }
                        mAxisLabel = axisLabelsYear.get(0);
                    } else if (currentGraphMode == 4) {
                        String dateString = graphData.getDate();
                        String durationTimeString = mBlutDruckDataHelper
                                .getDayDurationTime(graphData.getDayDuration());

                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                Locale.getDefault());
                        Date axisLabelTemp = format.parse(dateString + " " + durationTimeString);
                        if (graphData.getDayDuration() != 0) {
                            mDiastolicSeries.add(axisLabelTemp, graphData.getDiastolic());
                            mSystolicSeries.add(axisLabelTemp, graphData.getSystolic());
                            mPulseSeries.add(axisLabelTemp, graphData.getPulse());
                            mAnnotationSeries.add(axisLabelTemp, mBlutDruckDataHelper.getBloodPressureWhoGrade(
                                    graphData.getSystolic(), graphData.getDiastolic()));
                        }
                        mAxisLabel = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                                .parse(graphData.getDate());
                    } else {
                        mAxisLabel = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                                .parse(graphData.getDate());
                        if (graphData.getDayDuration() == 0) {
                            mDiastolicSeries.add(mAxisLabel, graphData.getDiastolic());
                            mSystolicSeries.add(mAxisLabel, graphData.getSystolic());
                            mPulseSeries.add(mAxisLabel, graphData.getPulse());
                            mAnnotationSeries.add(mAxisLabel, mBlutDruckDataHelper.getBloodPressureWhoGrade(
                                    graphData.getSystolic(), graphData.getDiastolic()));
                        }
                    }

                }

                // The first visited element sets startDate, and every later one overwrites
                // endDate. If an element throws, its label is null and can leave endDate null.
                if (j == 1) {
                    startDate = mAxisLabel;
                } else {
                    endDate = mAxisLabel;
                }

            } catch (Exception e) {
                Log.e(TAG, "setXAxisLabels()", e);
                log.error("setXAxisLabels() - ", e);
            }

        }
        // With exactly one reading, endDate is never assigned in the loop, so it takes startDate.
        // With no readings, both stay null.
        if (pGraphData.size() - 1 == 0) {
            endDate = startDate;
        }
        long days;
        if (currentGraphMode == 2) {
            // The span length in milliseconds is passed to label generation and zooming. For
            // example, 31 days is 2,678,400,000 ms.
            days = 31 * 24 * 60 * 60 * 1000L;// 31 days
        } else if (currentGraphMode == 1) {
            days = 7 * 24 * 60 * 60 * 1000L;// 7 days
        } else if (currentGraphMode == 3) {
            // The trailing L turns only the last multiplication into long arithmetic.
            // 12*31*24*60*60 = 32,140,800 still fits in an int, so the product is 32,140,800,000
            // ms without overflow.
            days = 12 * 31 * 24 * 60 * 60 * 1000L;
        } else {
            days = 24 * 60 * 60 * 1000L;//1day
        }
        if (currentGraph.equals("Day")) {

            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            if (isGraphReset) {
                isGraphReset = false;
                try {
                    // Round-tripping through yyyy-MM-dd drops the time of day, leaving midnight of
                    // the last reading's day.
                    endDate = dateFormat.parse(dateFormat.format(endDate));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                    endDate = null;
                }
                // the visible range covers the day of the last reading
                if (!isNotificationReceived) {
                    // Each side adds 12 hours, or 43,200,000 ms, which still fits in an int. This
                    // gives a one-day window centred on that midnight. The range is left unchanged
                    // when a notification has been received.
                    mRenderer.setXAxisMin(endDate.getTime() - (12 * 60 * 60 * 1000));
                    mRenderer.setXAxisMax(endDate.getTime() + (12 * 60 * 60 * 1000));
                }


                List<Long> dateList = GraphUtilities.generateDateLables(startDate, endDate, 24 * 60 * 60 * 1000L, days);

                String tempDateFormat = Constants.DATE_FORMAT;
                if (tempDateFormat.equalsIgnoreCase("yyyy-MM-dd")) {
                    // "yyyy-MM-dd" becomes "MM-dd". Any other format keeps its first five
                    // characters, so "dd.MM.yyyy" becomes "dd.MM". The year is dropped from the
                    // day labels either way.
                    tempDateFormat = tempDateFormat.substring(5, tempDateFormat.length());
                } else {
                    tempDateFormat = tempDateFormat.substring(0, 5);
                }

                SimpleDateFormat sdf = new SimpleDateFormat(tempDateFormat.replace("yyyy", "yy"), Locale.getDefault());
                for (long axisLabel : dateList) {
                    mRenderer.addXTextLabel(axisLabel, sdf.format(new Date(axisLabel)));
                }
            } else {
                // When the graph was not reset, the current zoom is kept and only adjusted through
                // setZoomData.
                setZoomData(startDate, endDate, days);
            }
        } else if (currentGraph.equals("Week")) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                List<Long> dateList = new ArrayList<>();
                startDate = null;
                endDate = null;
                try {
                    // On reset, the week range comes from the selected tab and not from the
                    // readings. If the tab is missing, dateList stays empty and both dates stay
                    // null.
                    if (graphDateClassesForWeek != null && graphDateClassesForWeek.size() > currentTab) {
                        startDate = dateFormat.parse(graphDateClassesForWeek.get(currentTab).getStartDate());
                        endDate = dateFormat.parse(graphDateClassesForWeek.get(currentTab).getEndDate());
                        dateList.addAll(GraphUtilities.generateDateLables(startDate, endDate, 7 * 24 * 60 * 60 * 1000L, days));
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }
                SimpleDateFormat sdf;
                String tempDateFormat = Constants.DATE_FORMAT;
                if (tempDateFormat.equalsIgnoreCase("yyyy-MM-dd")) {
                    tempDateFormat = tempDateFormat.substring(5, tempDateFormat.length());
                } else {
                    tempDateFormat = tempDateFormat.substring(0, 5);
                }

                sdf = new SimpleDateFormat(tempDateFormat.replace("yyyy", "yy"), Locale.getDefault());
                // With a multiplication factor of 1, only every second label gets text, which
                // halves label density. Blank entries still hold their positions.
                if (Constants.multiplicationFactor == 1) {
                    for (int i = 0; i < dateList.size(); i++) {

                        if (i % 2 == 0) {
                            mRenderer.addXTextLabel(dateList.get(i), sdf.format(new Date(dateList.get(i))));
                        } else {
                            mRenderer.addXTextLabel(dateList.get(i), "");
                        }
                    }
                } else {
                    for (long axisLabel : dateList) {
                        Log.d("Week Labels", axisLabel + " " + sdf.format(new Date(axisLabel)));
                        mRenderer.addXTextLabel(axisLabel, sdf.format(new Date(axisLabel)));
                    }
                }
                // The padding is 17,280,000 ms, or 4.8 hours, on each side. This keeps the first
                // and last points clear of the axis edges.
                mRenderer.setXAxisMin(startDate.getTime() - 17280000L);
                mRenderer.setXAxisMax(endDate.getTime() + 17280000L);
            } else {
                setZoomData(startDate, endDate, days);
            }
        } else if (currentGraph.equals("MONTH")) {
            Calendar c = Calendar.getInstance();
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                List<Long> dateList = new ArrayList<>();
                startDate = null;
                endDate = null;
                try {
                    // The month range is taken from the selected tab's saved start and end dates.
                    startDate = dateFormat.parse(graphDateClassesForMonth.get(currentTab).getStartDate());
                    endDate = dateFormat.parse(graphDateClassesForMonth.get(currentTab).getEndDate());
                    c.setTime(startDate);
                    int d = c.getActualMaximum(Calendar.DATE);
                    c.setTime(endDate);

                    // labels start one month length (of the start month) before the end date
                    c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) - d + 1);
                    startDate = c.getTime();
                    dateList.addAll(GraphUtilities.generateDateLables(startDate, endDate, 31 * 24 * 60 * 60 * 1000L, days));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }
                SimpleDateFormat sdf;

                String tempDateFormat = Constants.DATE_FORMAT;
                if (tempDateFormat.equalsIgnoreCase("yyyy-MM-dd")) {
                    tempDateFormat = tempDateFormat.substring(5, tempDateFormat.length());
                } else {
                    tempDateFormat = tempDateFormat.substring(0, 5);
                }

                sdf = new SimpleDateFormat(tempDateFormat.replace("yyyy", "yy"), Locale.getDefault());
                for (int i = 0; i < dateList.size(); i++) {

                    // Only every sixth label is drawn, to avoid crowding about 31 daily positions.
                    // The others are blank placeholders.
                    if (i % 6 == 0) {
                        mRenderer.addXTextLabel(dateList.get(i), sdf.format(new Date(dateList.get(i))));
                    } else {
                        mRenderer.addXTextLabel(dateList.get(i), "");
                    }
                }

                // The padding is one day (86,400,000 ms) on each side of the month range.
                mRenderer.setXAxisMin(startDate.getTime() - (24 * 60 * 60 * 1000));
                mRenderer.setXAxisMax(endDate.getTime() + (24 * 60 * 60 * 1000));
            } else {
                setZoomData(startDate, endDate, days);
            }
        } else if (currentGraph.equals("Year")) {

            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                List<Long> dateList = new ArrayList<>();
                startDate = null;
                endDate = null;
                try {
                    startDate = dateFormat.parse(graphDateClassesForYear.get(currentTab).getStartDate());
                    Calendar calendarReadings = Calendar.getInstance();
                    calendarReadings.setTime(dateFormat.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                    // The end is moved to the first day of its month, so the monthly labels line
                    // up with the month starts beginning at startDate.
                    calendarReadings.set(Calendar.DAY_OF_MONTH, calendarReadings.getActualMinimum(Calendar.DAY_OF_MONTH));
                    endDate = calendarReadings.getTime();
                    dateList.addAll(GraphUtilities.generateDateLables(startDate, endDate, 31 * 24 * 60 * 60 * 1000L, days));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                // Monthly labels alternate between text and blank, so six of twelve months are
                // named.
                SimpleDateFormat sdf = new SimpleDateFormat(GraphDatalistHelper.getYearFormat(2, 2, 0), Locale.getDefault());
                for (int i = 0; i < dateList.size(); i++) {
                    if (i % 2 == 0) {
                        mRenderer.addXTextLabel(dateList.get(i), sdf.format(new Date(dateList.get(i))));
                    } else {
                        mRenderer.addXTextLabel(dateList.get(i), "");
                    }
                }
                // The padding is 892,800,000 ms, which is 10 days and 8 hours, on each side of the
                // year range.
                mRenderer.setXAxisMin(startDate.getTime() - 892800000L);
                mRenderer.setXAxisMax(endDate.getTime() + 892800000L);
            } else {
                setZoomData(startDate, endDate, days);
            }
        }
        // A count of 0 switches off the renderer's automatic numeric x labels, so only the text
        // labels added above are shown.
        mRenderer.setXLabels(0);
    }


}
