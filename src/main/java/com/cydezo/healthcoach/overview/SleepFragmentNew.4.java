package com.cydezo.healthcoach.overview;

import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.SleepAverage;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.GraphDataClass;
import com.cydezo.util.GraphDateClass;

import de.elmetix.healthcoach.R;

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

public class SleepFragmentNew extends Fragment implements View.OnClickListener {
	private final static String TAG = SleepFragmentNew.class.getName();
	private final Logger log = LoggerFactory.getLogger(SleepFragmentNew.class);

	private int    goal;
    private TimeSeries mDeepSleepSeries;
    private TimeSeries mLightSleepSeries;
    private TimeSeries mAwakeSeries;
	private TimeSeries mGoalSleepSeries;
    private XYMultipleSeriesRenderer mRenderer;
    private boolean isGraphReset           = false;
    private boolean isNotificationReceived = false;

    private String currentGraph;
    private float multiplicationFactor;

    private int currentGraphMode;
    private int currentTab = 0;

    private ArrayList<GraphDateClass> graphDateClassesForDay;
    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;
    private String currentGraphModeText;

    public void setRenderingStyle() {
        mRenderer.setBackgroundColor(getResources().getColor(R.color.ilink_white));
        mRenderer.setMarginsColor(getResources().getColor(R.color.ilink_white));
        mRenderer.setGridColor(getResources().getColor(R.color.graph_grid));
        mRenderer.setShowCustomTextGridY(true);
        mRenderer.setAntialiasing(true);
        mRenderer.setPanEnabled(false, false);
        mRenderer.setZoomEnabled(false, false);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setXLabelsColor(getResources().getColor(R.color.graph_axis_text));
        mRenderer.setYLabelsColor(0, getResources().getColor(R.color.graph_axis_text));
        mRenderer.setLabelsColor(getResources().getColor(R.color.graph_axis_text));
        mRenderer.setXLabelsAlign(Paint.Align.CENTER);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setInScroll(true);
        mRenderer.setBarSpacing(0);
        // The bar width scales with the global Constants factor, while the margins and padding
        // below use this fragment's own multiplicationFactor field.
        mRenderer.setBarWidth((float) Constants.multiplicationFactor * 5.95f);
        mRenderer.setShowLegend(false);
        mRenderer.setLabelsTextSize(getResources().getDimension(R.dimen.graph_axis_text));
        mRenderer.setAxisTitleTextSize(getResources().getDimension(R.dimen.graph_axis_text));
        // At a global factor of 1 the top and left margins are a little wider (15/40 rather than
        // 10/35 before scaling).
        if(Constants.multiplicationFactor == 1){
            mRenderer.setMargins(new int[]{(int) (15 * multiplicationFactor), (int) (40 * multiplicationFactor), (int) (0 * multiplicationFactor), (int) (0 * multiplicationFactor)});
        }else{
            mRenderer.setMargins(new int[]{(int) (10 * multiplicationFactor), (int) (35 * multiplicationFactor), (int) (0 * multiplicationFactor), (int) (0 * multiplicationFactor)});
        }
        mRenderer.setShowTickMarks(false);
        mRenderer.setYLabelsVerticalPadding(-2* multiplicationFactor);
        mRenderer.setShowAlternateLines(true);
        mRenderer.setAlternateLineHeight(20*multiplicationFactor);
        mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(R.color.graph_alternate_line));
    }

    /**
     * Works out the date range for the current mode and tab and starts a background fetch for it;
     * when the tab list for the mode is empty, it falls back to a range around today.
     */
    public void fillData() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startDate = "";
        String endDate = "";
        // Mode text is compared case-sensitively: "Day", "Week", "MONTH" and "Year". Any other
        // value leaves both dates empty, so no fetch starts.
        if (currentGraphModeText.equals("Day")) {

            if (graphDateClassesForDay != null && graphDateClassesForDay.size() > 0) {
                try {
                    // Parsing and reformatting normalises the stored string to "yyyy-MM-dd
                    // HH:mm:ss"; on a parse error the date stays empty and no fetch starts.
                    startDate = sdf.format(sdf.parse(graphDateClassesForDay.get(currentTab).getStartDate()));
                    endDate = sdf.format(sdf.parse(graphDateClassesForDay.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Calendar cal = Calendar.getInstance();
                endDate = sdf.format(cal.getTime());
                startDate = endDate;
            }
        } else if (currentGraphModeText.equals("Week")) {

            if (graphDateClassesForWeek != null && graphDateClassesForWeek.size() > 0) {
                try {
                    startDate = sdf.format(sdf.parse(graphDateClassesForWeek.get(currentTab).getStartDate()));
                    endDate = sdf.format(sdf.parse(graphDateClassesForWeek.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Calendar cal = Calendar.getInstance();
                endDate = sdf.format(cal.getTime());
                // Setting a day of month below 1 is allowed because Calendar is lenient by default
                // and rolls back into the previous month, e.g. the 3rd minus 7 gives a date in the
                // month before.
                cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 7);
                startDate = sdf.format(cal.getTime());
            }
        } else if (currentGraphModeText.equals("MONTH")) {

            if (graphDateClassesForMonth != null && graphDateClassesForMonth.size() > 0) {
                try {
                    startDate = sdf.format(sdf.parse(graphDateClassesForMonth.get(currentTab).getStartDate()));
                    endDate = sdf.format(sdf.parse(graphDateClassesForMonth.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                endDate = sdf.format(cal.getTime());
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                startDate = sdf.format(cal.getTime());
            }
        } else if (currentGraphModeText.equals("Year")) {

            if (graphDateClassesForYear != null && graphDateClassesForYear.size() > 0) {
                try {
                    startDate = sdf.format(sdf.parse(graphDateClassesForYear.get(currentTab).getStartDate()));
                    endDate = sdf.format(sdf.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Calendar cal = Calendar.getInstance();
                // The latest month of the current year is set first, then its last day; the order
                // matters because the month's maximum day depends on which month is set.
                cal.set(Calendar.MONTH, cal.getActualMaximum(Calendar.MONTH));
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                endDate = sdf.format(cal.getTime());
                cal.set(Calendar.MONTH, cal.getActualMinimum(Calendar.MONTH));
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                startDate = sdf.format(cal.getTime());
            }
        }
        // Only starts the task when both ends are known; a failed parse above leaves one empty.
        if (!startDate.equals("") && !endDate.equals("")) {
            GraphDataClass graphDataclass = new GraphDataClass();
            graphDataclass.setType(currentGraphModeText);
            graphDataclass.setCurrentGraphMode(currentGraphMode);
            graphDataclass.setStartDate(startDate);
            graphDataclass.setEndDate(endDate);
            // fill data
            new FetchGraphDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDataclass);
        }
    }


    public void setXAxisLabels(ArrayList<SleepAverage> graphDailyAverages, String graphType) {
        mRenderer.clearXTextLabels();
        Date startxLable = null;
        Date endxLable   = null;
        int count = 1;
        // Walks the averages from the last entry back to the first; the first entry visited (count
        // 1) becomes startxLable and every later one overwrites endxLable, so endxLable ends as
        // the date of index 0.
        for (int i=graphDailyAverages.size()-1;i>=0;i--) {
            SleepAverage sleepAverage = graphDailyAverages.get(i);
            try {
                Date date = null;
                if (graphType.equals("Day") ||
                        graphType.equals("Week") ||
                        graphType.equals("MONTH")) {

                    if (currentGraphMode == 2) {
                        date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(sleepAverage.getDate());
                        mDeepSleepSeries.add(date, sleepAverage.getDeepSleep());
                        // Light-sleep points are plotted as deep plus light, and awake as the sum
                        // of all three, so each series is a running total and the bars stack when
                        // drawn over each other; plotting raw values would hide the shorter bars
                        // behind the taller ones.
                        mLightSleepSeries.add(date, sleepAverage.getLightSleep() + sleepAverage.getDeepSleep());
                        mAwakeSeries.add(date, sleepAverage.getDeepSleep() + sleepAverage.getLightSleep() + sleepAverage.getAwake());
                    } else if (currentGraphMode == 3) {
                        List<Date> dates = GraphUtilities.getYearsStartEndDate(sleepAverage.getYear());
                        date = dates.get(0);
                        mDeepSleepSeries.add(dates.get(0), sleepAverage.getDeepSleep());
                        mLightSleepSeries.add(dates.get(0), sleepAverage.getLightSleep() + sleepAverage.getDeepSleep());
                        mAwakeSeries.add(dates.get(0), sleepAverage.getDeepSleep() + sleepAverage.getLightSleep() + sleepAverage.getAwake());
                    } else {
                        date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(sleepAverage.getDate());
                        mDeepSleepSeries.add(date, sleepAverage.getDeepSleep());
                        mLightSleepSeries.add(date, sleepAverage.getLightSleep() + sleepAverage.getDeepSleep());
                        mAwakeSeries.add(date, sleepAverage.getDeepSleep() + sleepAverage.getLightSleep() + sleepAverage.getAwake());
                    }
                } else if (graphType.equals("Year")) {
                    if (currentGraphMode == 3) {
                        List<Date> dates = GraphUtilities.getYearsStartEndDate(sleepAverage.getYear());
                        date = dates.get(0);
                        mDeepSleepSeries.add(dates.get(0), sleepAverage.getDeepSleep());
                        mLightSleepSeries.add(dates.get(0), sleepAverage.getLightSleep() + sleepAverage.getDeepSleep());
                        mAwakeSeries.add(dates.get(0), sleepAverage.getDeepSleep() + sleepAverage.getLightSleep() + sleepAverage.getAwake());
                    } else if (currentGraphMode == 2 || currentGraphMode == -1) {
                        date = new SimpleDateFormat("MM-yyyy", Locale.getDefault()).parse(sleepAverage.getMonth() + "-" + sleepAverage.getYear());
                        mDeepSleepSeries.add(date, sleepAverage.getDeepSleep());
                        mLightSleepSeries.add(date, sleepAverage.getLightSleep() + sleepAverage.getDeepSleep());
                        mAwakeSeries.add(date, sleepAverage.getDeepSleep() + sleepAverage.getLightSleep() + sleepAverage.getAwake());
                    } else {
                        date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(sleepAverage.getDate());
                        mDeepSleepSeries.add(date, sleepAverage.getDeepSleep());
                        mLightSleepSeries.add(date, sleepAverage.getLightSleep() + sleepAverage.getDeepSleep());
                        mAwakeSeries.add(date, sleepAverage.getDeepSleep() + sleepAverage.getLightSleep() + sleepAverage.getAwake());
                    }
                }
                // If the entry visited first fails to parse, count still advances, so startxLable
                // stays null while later entries keep filling endxLable.
                if (count == 1)
                    startxLable = date;
                else
                    endxLable = date;
            } catch (Exception e) {
                Log.e(TAG,"setXAxisLabels()",e);
                log.error("setXAxisLabels() - ",e);
            }
            count++;
        }
        // With a single entry endxLable would stay null, so it is set to the start date to give
        // the axis one point to span.
        if (graphDailyAverages.size() == 1)
            endxLable = startxLable;
        // Interval in milliseconds per graph mode: mode 2 uses 31 days (2678400000 = 31 *
        // 86400000), mode 1 uses 7 days (604800000), mode 3 uses 372 days (32140800000 = 12 * 31
        // days), and anything else uses one day (86400000).
        long interval;
        if (currentGraphMode == 2)
            interval = 2678400000L;
        else if (currentGraphMode == 1)
            interval = 604800000L;
        else if (currentGraphMode == 3)
            interval = 32140800000L;
        else
            interval = 86400000L;
        if (currentGraph.equals("Day")) {
            Date endAxisDate = null;
                SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                if (isGraphReset) {
                    isGraphReset = false;
                    try {
                        // Formatting and reparsing with "yyyy-MM-dd" drops the time of day, so
                        // endAxisDate is midnight of the last plotted day.
                        String date = sdFormat.format(endxLable);
                        endAxisDate = sdFormat.parse(date);
                    } catch (ParseException e) {
                        Log.e(TAG,"setXAxisLabels()",e);
                        log.error("setXAxisLabels() - ",e);
                    }
                    // A received notification leaves the current axis range as it is; only the
                    // labels and goal line are rebuilt.
                    if (!isNotificationReceived) {
                        // keep half a day of space on each side of the last day
                        mRenderer.setXAxisMin(endAxisDate.getTime() - 12 * 60 * 60 * 1000);
                        mRenderer.setXAxisMax(endAxisDate.getTime() + 12 * 60 * 60 * 1000);
                    }
                    List<Long> labels = GraphUtilities.generateDateLables(startxLable, endAxisDate, 24 * 60 * 60 * 1000, interval);
                    // For "yyyy-MM-dd" the year prefix is cut off, leaving "MM-dd"; for any other
                    // DATE_FORMAT the first five characters are kept, e.g. "dd.MM" from
                    // "dd.MM.yyyy".
                    String dateFormat = Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd") ? Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length()) : Constants.DATE_FORMAT.substring(0, 5);
                    SimpleDateFormat dateFormatForGraph = new SimpleDateFormat(
                            dateFormat.replace("yyyy", "yy"), Locale.getDefault());
                    for (long label : labels) {
                        mRenderer.addXTextLabel(label, dateFormatForGraph.format(new Date(label)));
                        mGoalSleepSeries.add(label, this.goal);
                    }
                    // A single label gives no spacing to extend from, so the goal line is drawn
                    // out half a day either side of the last day instead.
                    if (labels.size() == 1) {
                        mGoalSleepSeries.add(endAxisDate.getTime() - 12 * 60 * 60 * 1000, this.goal);
                        mGoalSleepSeries.add(endAxisDate.getTime() + 12 * 60 * 60 * 1000, this.goal);
                    } else {
                        // The goal line is extended one label step past each end so it reaches the
                        // axis padding; this reads labels.get(1) and so needs at least two labels.
                        mGoalSleepSeries.add(labels.get(0) - (labels.get(1) - labels.get(0)), this.goal);
                        mGoalSleepSeries.add(labels.get(labels.size() - 1) + (labels.get(1) - labels.get(0)), this.goal);
                    }

                } else {
                    setZoomData(startxLable, endxLable, interval);
                }
        } else if (currentGraph.equals("Week")) {
            SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                Date startDate = null, endDate = null;
                List<Long> labels = new ArrayList<Long>();
                try {
                    // Week labels come from the selected tab's stored range, not from the plotted
                    // data, so an empty week still shows its full set of days.
                    startDate = sdFormat.parse(graphDateClassesForWeek.get(currentTab).getStartDate());
                    endDate = sdFormat.parse(graphDateClassesForWeek.get(currentTab).getEndDate());
                    labels.addAll(GraphUtilities.generateDateLables(startDate, endDate, 7 * 24 * 60 * 60 * 1000, interval));
                } catch (ParseException e) {
                    Log.e(TAG,"setXAxisLabels()",e);
                    log.error("setXAxisLabels() - ",e);

                }
                String dateFormat = Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd") ? Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length()) : Constants.DATE_FORMAT.substring(0, 5);
                SimpleDateFormat dateFormatForGraph = new SimpleDateFormat(
                        dateFormat.replace("yyyy", "yy"), Locale.getDefault());
                // At a multiplication factor of 1 only every second label gets text, so that day
                // labels do not overlap on the narrower axis; blank labels keep the tick
                // positions.
                if (Constants.multiplicationFactor == 1) {
                    for (int i = 0; i < labels.size(); i++) {
                        if (i % 2 == 0) {
                            mRenderer.addXTextLabel(labels.get(i), dateFormatForGraph.format(new Date(labels.get(i))));
                        } else {
                            mRenderer.addXTextLabel(labels.get(i), "");
                        }
                        // The goal point is added at the loop index i, not at the label's
                        // timestamp, unlike the branch below.
                        mGoalSleepSeries.add(i, this.goal);
                    }
                } else {
                    for (long label : labels) {
                        mRenderer.addXTextLabel(label, dateFormatForGraph.format(new Date(label)));
                        mGoalSleepSeries.add(label, this.goal);
                    }
                }
                // Needs at least two labels; the goal line is extended one step beyond the first
                // and last label.
                mGoalSleepSeries.add(labels.get(0) - (labels.get(1) - labels.get(0)), this.goal);
                mGoalSleepSeries.add(labels.get(labels.size() - 1) + (labels.get(1) - labels.get(0)), this.goal);
                // Half a day of padding on each side keeps the first and last bars from being
                // clipped at the axis edges.
                mRenderer.setXAxisMin(startDate.getTime() - 12 * 60 * 60 * 1000);
                mRenderer.setXAxisMax(endDate.getTime() + 12 * 60 * 60 * 1000);
            } else {
                setZoomData(startxLable, endxLable, interval);
            }

        } else if (currentGraph.equals("MONTH")) {
            SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                Date sDate = null, eDate = null;
                Calendar calendar = Calendar.getInstance();
                List<Long> labels = new ArrayList<Long>();
                try {
                    sDate = sdFormat.parse(graphDateClassesForMonth.get(currentTab).getStartDate());
                    eDate = sdFormat.parse(graphDateClassesForMonth.get(currentTab).getEndDate());
                    calendar.setTime(sDate);
                    int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    calendar.setTime(eDate);
                    // Moves the start back so the range covers as many days as the start month
                    // has, ending on eDate; e.g. a start in a 30-day month and an end on the 30th
                    // gives a start on the 1st.
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - max + 1);
                    sDate = calendar.getTime();
                    labels.addAll(GraphUtilities.generateDateLables(sDate, eDate, 2678400000L, interval));
                } catch (Exception e) {
                    Log.e(TAG,"setXAxisLabels()",e);
                    log.error(TAG + " setXAxisLabels() - "+ Log.getStackTraceString(e));
                }
                String dateFormat = Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd") ? Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length()) : Constants.DATE_FORMAT.substring(0, 5);
                SimpleDateFormat dateFormatForGraph = new SimpleDateFormat(
                        dateFormat.replace("yyyy", "yy"), Locale.getDefault());
                for (int i = 0; i < labels.size(); i++) {
                    // Only every sixth label in the month view gets text; the others are blank so
                    // the ticks stay spaced evenly.
                    if (i % 6 == 0) {
                        mRenderer.addXTextLabel(labels.get(i), dateFormatForGraph.format(new Date(labels.get(i))));
                    } else {
                        mRenderer.addXTextLabel(labels.get(i), "");
                    }
                    mGoalSleepSeries.add(i, this.goal);
                }
                // Wrapped in a try because sDate or eDate stays null after a failed parse, and
                // labels may hold fewer than two entries.
                try {
                    mRenderer.setXAxisMin(sDate.getTime() - 3 * 24 * 60 * 60 * 1000);
                    mRenderer.setXAxisMax(eDate.getTime() + 3 * 24 * 60 * 60 * 1000);
                    // The goal line extends three label steps past each end, matching the three
                    // days of padding on the axis.
                    mGoalSleepSeries.add(labels.get(0) - (labels.get(1) - labels.get(0)) * 3, this.goal);
                    mGoalSleepSeries.add(labels.get(labels.size() - 1) + (labels.get(1) - labels.get(0)) * 3, this.goal);
                } catch (Exception e) {
                    log.error(TAG +" setXAxisMin() - setXAxisMax() Error -" + e);
                }
            } else {
                setZoomData(startxLable, endxLable, interval);
            }

        } else if (currentGraph.equals("Year")) {
            SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                Date startDate = null, endDate = null;
                List<Long> labels = new ArrayList<Long>();
                Calendar calendar = Calendar.getInstance();
                try {
                    startDate = sdFormat.parse(graphDateClassesForYear.get(currentTab).getStartDate());
                    // The year view's end is moved to the first day of its month so the last
                    // monthly label sits at the start of that month.
                    calendar.setTime(sdFormat.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                    endDate = calendar.getTime();
                    labels.addAll(GraphUtilities.generateDateLables(startDate, endDate, 2678400000L, interval));
                } catch (ParseException e) {
                    Log.e(TAG,"setXAxisLabels()",e);
                    log.error("setXAxisLabels() - ",e);
                }
                // The year labels use a format from GraphDatalistHelper rather than DATE_FORMAT.
                String dateFormat = GraphDatalistHelper.getYearFormat(2, 2, 0);
                SimpleDateFormat dateFormatForGraph = new SimpleDateFormat(
                        dateFormat, Locale.getDefault());
                for (int i = 0; i < labels.size(); i++) {
                    if (i % 2 == 0) {
                        mRenderer.addXTextLabel(labels.get(i), dateFormatForGraph.format(new Date(labels.get(i))));
                    } else {
                        mRenderer.addXTextLabel(labels.get(i), "");
                    }
                    mGoalSleepSeries.add(i, this.goal);
                }
                // One 31-day step of padding either side of the year range; the goal line below
                // extends two label steps past each end.
                mRenderer.setXAxisMin(startDate.getTime() - 2678400000L);
                mRenderer.setXAxisMax(endDate.getTime() + 2678400000L);
                mGoalSleepSeries.add(labels.get(0) - (labels.get(1) - labels.get(0)) * 2, this.goal);
                mGoalSleepSeries.add(labels.get(labels.size() - 1) + (labels.get(1) - labels.get(0)) * 2, this.goal);
            } else {
                setZoomData(startxLable, endxLable, interval);
            }


        }
        // Zero automatic X labels, so only the custom text labels added above are shown.
        mRenderer.setXLabels(0);
    }

}
