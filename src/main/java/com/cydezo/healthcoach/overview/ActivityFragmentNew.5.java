package com.cydezo.healthcoach.overview;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorAverage;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.cydezo.util.Utilities;

import de.elmetix.healthcoach.R;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.achartengine.model.TimeSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.util.MathHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityFragmentNew extends Fragment implements View.OnClickListener {
    private static final String TAG;
    private final Logger log=LoggerFactory.getLogger(ActivityFragmentNew.class);
    private View activityFragment;
    private DecimalFormat newDecimalFormat;

    private String currentGraph, currentSelectedGraph;

    private TimeSeries mTimeSeries1,mTimeSeries2,mTimeSeries3;
    private XYMultipleSeriesRenderer mRenderer;

    private int currentGraphMode, fromWhichGraph;
    private boolean isNotificationReceived;
    private int goal;
    private int goalUnit;

    private ListView mActivityList;
    private ImageView imgScrollToTop;

    //View references for sticky header.
    private LinearLayout mDataGridHeader;
    private TextView tvActivityDataListDateForStickyHeader,tvActivityDataListStepsForStickyHeader,tvActivityDataListAchievedForStickyHeader;
    private RelativeLayout connectionStatusLayoutActivity;
    private TextView tvLastConnectedDeviceText,tvLastConnectedDeviceTimestamp;
    private ImageView imgLastConnectedDeviceIndicator;


    /**
     * Sets the y-axis range and labels from the summary rows for the graph named by
     * currentSelectedGraph. Each row adds its value plus a 0.0, so the computed minimum never
     * rises above zero. An empty list clears the series and all labels instead.
     */
    public void setYAxisLabels(ArrayList<ActivitySensorAverage> mSummaryArrayListForGraph, String pViewMode) {
        if (mSummaryArrayListForGraph.size() > 0) {
            List<Double> values = new ArrayList<Double>();
            for (ActivitySensorAverage activitySensorAverage : mSummaryArrayListForGraph) {
                if(currentSelectedGraph.equals("Steps"))
                {
                    // Walked and run steps are summed so the axis fits the full bar height.
                    values.add((double) (activitySensorAverage.getStepsWalked()+activitySensorAverage.getStepsRun()));
                    values.add(0.00);
                }
                else if(currentSelectedGraph.equals("Distance"))
                {
                    if(Constants.METRIC_FORMAT.equals("Metric")) {
                        values.add(activitySensorAverage.getNormalDistanceKm()+activitySensorAverage.getIntensiveDistanceKm());
                        values.add(0.00);
                    }
                    else{
                        values.add(activitySensorAverage.getNormalDistanceMiles()+activitySensorAverage.getIntensiveDistanceMiles());
                        values.add(0.00);
                    }
                }

                else if(currentSelectedGraph.equals("Duration"))
                {
                    // Duration is divided by 60 before plotting; for example, a 5400 + 1800 total
                    // becomes 120.0.
                    values.add((double)(activitySensorAverage.getNormalDuration() + activitySensorAverage.getIntensiveDuration())/60);
                    values.add(0.00);
                }
                else if(currentSelectedGraph.equals("Calorie"))
                {
                    // Calorie consumption is scaled by 1000 before plotting, so the axis uses the
                    // scaled value.
                    values.add(activitySensorAverage.getCalConsumption() * 1000);
                    values.add(0.00);
                }


            }
            if(mSummaryArrayListForGraph.size() > 0){
                // The goal is included in the range only when its unit matches the graph. This
                // keeps the goal line inside the visible axis.
                if((currentSelectedGraph.equals("Steps") && goalUnit == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Steps.getValue())
                        ||(currentGraph.equals("Calorie") && goalUnit == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Calories.getValue())){
                    values.add((double)goal);
                }
            }
            if(currentSelectedGraph.equals("Duration")) {
                // Duration uses the integer overload with a fixed minimum of 0. Only the maximum
                // of the values is passed, truncated to int.
                int[] minmax = GraphUtilities.getYAxisMaxAndMinValues(0, (int) (MathHelper.minmax(values))[1],0);
                if(minmax != null) {
                    int minimum = minmax[0];
                    int maximum = minmax[1];
                    int stepValue = minmax[2];

                    mRenderer.setYAxisMin(minimum);
                    mRenderer.setYAxisMax(maximum);
                    List<Double> yAxisLabelArray = GraphUtilities.getLabels(minimum, maximum, stepValue);
                    // Eleven or more labels are thinned so the axis stays readable.
                    if (yAxisLabelArray.size() >= 11) {
                        yAxisLabelArray = GraphUtilities.removeOddLabels(yAxisLabelArray);
                    }

                    //Duration labels are shown as time values.
                    mRenderer.clearYTextLabels();
                    for (Double label : yAxisLabelArray) {
                        // Each label keeps its numeric position but is drawn as a time string. The
                        // trailing spaces keep the text away from the axis line.
                        mRenderer.addYTextLabel(label, Utilities.convertMinutesIntoTime((int) Math.round(label), true) + "  ");
                    }
                }
                else {
                    // When no axis range can be computed, the graph is emptied rather than drawn
                    // with stale labels.
                    mTimeSeries1.clear();
                    mTimeSeries2.clear();
                    mRenderer.clearXTextLabels();
                    mRenderer.clearYTextLabels();
                }
            }
            else{
                double [] minmax = MathHelper.minmax(values);
                double [] yAxisMaxAndMinValues = GraphUtilities.getYAxisMaxAndMinValues(minmax[0], minmax[1]);
                if(yAxisMaxAndMinValues != null){
                    double minimum = yAxisMaxAndMinValues[0];
                    double maximum = yAxisMaxAndMinValues[1];
                    double stepValue = yAxisMaxAndMinValues[2];

                    mRenderer.setYAxisMin(minimum);
                    mRenderer.setYAxisMax(maximum);
                    // The label count is derived from maximum / step. For example, max 10000 with
                    // step 2000 gives 5.
                    List<Double> yAxisLabelArray = MathHelper.getLabels(minimum, maximum, (int)Math.round(maximum / stepValue));
                    if (yAxisLabelArray.size() >= 11) {
                        yAxisLabelArray = GraphUtilities.removeOddLabels(yAxisLabelArray);
                    }

                    List<String> yAxisLableFormatsArrayList = new ArrayList<String>();
                    for (double myTargetsValue : yAxisLabelArray) {
                        String yAxisLabelFormat = newDecimalFormat.format(myTargetsValue);
                        yAxisLableFormatsArrayList.add(yAxisLabelFormat);
                    }

                    mRenderer.clearYTextLabels();

                    for (String label : yAxisLableFormatsArrayList) {
                        // Each text is placed at the value it came from. indexOf returns the first
                        // match, so two values that format to the same text share the first one's
                        // position.
                        mRenderer.addYTextLabel(yAxisLabelArray.get(yAxisLableFormatsArrayList.indexOf(label)), label + "  ");
                    }
                }
                else{
                    mTimeSeries1.clear();
                    mTimeSeries2.clear();
                    mTimeSeries3.clear();
                    mRenderer.clearXTextLabels();
                    mRenderer.clearYTextLabels();
                }
            }
        }
        else {
            mTimeSeries1.clear();
            mTimeSeries2.clear();
            mTimeSeries3.clear();
            mRenderer.clearXTextLabels();
            mRenderer.clearYTextLabels();
        }
        // Automatic y labels are turned off, so only the text labels added above are shown.
        mRenderer.setYLabels(0);
    }

    /**
     * Builds the x-axis labels and the visible x window, and adds the goal line for the current
     * graph mode. Modes: 0 is daily, 1 is weekly, 2 is monthly and 3 is yearly. All constants are
     * in milliseconds: a day is 86400000, a week is 604800000, and a "month" is 31 days
     * (2678400000).
     */
    private void setZoomData(Date start, Date end, long interval){
        if (currentGraphMode == 0){
            // One day after the end date.
            Date showEnd = new Date(end.getTime() + 86400000L);
            Date newShowStart = null;
            if(fromWhichGraph == 1)
                newShowStart = new Date(showEnd.getTime() - 2592000000L);

            List<Long> xLabels = GraphUtilities.generateDateLables(start, showEnd, 86400000L, interval);
            // The window is only moved when no notification has been received. Otherwise the
            // current zoom is kept and only the labels are rebuilt.
            if (!isNotificationReceived&&fromWhichGraph == 1) {
                // Half a day of padding on each side.
                if (mRenderer.getXAxisMin() > showEnd.getTime()) {
                    mRenderer.setXAxisMin(newShowStart.getTime() - 43200000L);
                    mRenderer.setXAxisMax(showEnd.getTime() + 43200000L);
                    if (mRenderer.getXAxisMin() < xLabels.get(0)) {
                        mRenderer.setXAxisMin(xLabels.get(0) - 43200000L);
                        mRenderer.setXAxisMax(showEnd.getTime() + 43200000L);
                    }
                    else if (mRenderer.getXAxisMax() > xLabels.get(xLabels.size() - 1)) {
                        mRenderer.setXAxisMin(xLabels.get(xLabels.size() - 1) - 43200000L);
                        mRenderer.setXAxisMax(showEnd.getTime() + 43200000L);
                    }
                }
                else {
                    // Otherwise the existing window is widened by half a day and then clamped to
                    // the label range on both sides.
                    mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 43200000L);
                    if (mRenderer.getXAxisMin() < xLabels.get(0))
                        mRenderer.setXAxisMin(xLabels.get(0) - 43200000L);
                    // The window length is 30 days plus half a day of padding.
                    mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 2592000000L + 43200000L);
                    if (mRenderer.getXAxisMax() > xLabels.get(xLabels.size() - 1))
                        mRenderer.setXAxisMax(xLabels.get(xLabels.size() - 1) + 43200000L);
                }
            }
            SimpleDateFormat xLabelFormat = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
            for(Long time : xLabels){
                mRenderer.addXTextLabel(time, xLabelFormat.format(new Date(time)));
            }

            if(goal>0) {
                if(xLabels.size() == 1){
                    // With a single label, the goal line spans from half a day before showEnd to
                    // half a day after it.
                    mTimeSeries3.add(showEnd.getTime() - 43200000L, goal);
                    mTimeSeries3.add(showEnd.getTime() + 43200000L, goal);
                }else {
                    // The goal line runs from one label step past zero to one step past the last
                    // label. It needs at least two labels here.
                    mTimeSeries3.add(xLabels.get(1)-xLabels.get(0), goal);
                    mTimeSeries3.add(xLabels.get((xLabels.size() - 1))
                        + (xLabels.get(1) - xLabels.get(0)), goal);
                }
            }
        }
        else if(currentGraphMode == 1){
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date showStart = start;
            Date showEnd = null;
            Date newShowStart = null;
            try{
                Calendar startColendar = Calendar.getInstance();
                startColendar.setTime(end);
                // Formatting and parsing again as yyyy-MM-dd drops the time of day, so the week
                // bounds fall on midnight.
                showEnd = format.parse(format.format(GraphUtilities.getLastDayOfWeek(startColendar).getTime()));
                // One week after the last day of the end week.
                showEnd = new Date(showEnd.getTime() + 604800000L);
                if(fromWhichGraph == 0){
                    // Weekly windows show 6 weeks (3628800000) or 12 weeks (7257600000), depending
                    // on fromWhichGraph.
                    newShowStart = new Date(showEnd.getTime() - 3628800000L);
                }
                else if(fromWhichGraph == 2){
                    newShowStart = new Date(showEnd.getTime() - 7257600000L);
                }
                startColendar.setTime(newShowStart);
                newShowStart = format.parse(format.format(GraphUtilities.getFirstDayOfWeek(startColendar).getTime()));
                startColendar.setTime(start);
                // Labels start one week before the first day of the start week, so the first bar
                // has room.
                showStart = format.parse(format.format(new Date(GraphUtilities.getFirstDayOfWeek(startColendar).getTimeInMillis() - 604800000L)));
            }
            catch (ParseException e) {
                // On a parse failure, the dates keep whatever values were already assigned before
                // the error.
                Log.e(TAG, "setZoomData()" , e);
                log.error("setZoomData() - ",e);
            }

            // Labels are generated with a 31-day base step and the caller's interval.
            List<Long> xLabels = GraphUtilities.generateDateLables(showStart, showEnd, 2678400000L, interval);
            if (!isNotificationReceived) {
                // Half a week of padding on each side.
                if (fromWhichGraph == 0) {
                    if (mRenderer.getXAxisMin() > showEnd.getTime()) {
                        // 302400000 is half a week (3.5 days) of padding on each side.
                        mRenderer.setXAxisMin(newShowStart.getTime() - 302400000L);
                        mRenderer.setXAxisMax(showEnd.getTime() + 302400000L);
                        if (mRenderer.getXAxisMin() < xLabels.get(0)) {
                            mRenderer.setXAxisMin(xLabels.get(0) - 302400000L);
                            mRenderer.setXAxisMax(showEnd.getTime() + 302400000L);
                        }
                    }
                    else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 302400000L);
                        if (mRenderer.getXAxisMin() < xLabels.get(0))
                            mRenderer.setXAxisMin(xLabels.get(0) - 302400000L);
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 3628800000L + 302400000L);
                        if (mRenderer.getXAxisMax() > xLabels.get(xLabels.size() - 1))
                            mRenderer.setXAxisMax(xLabels.get(xLabels.size() - 1) + 302400000L);
                    }
                }
                else if (fromWhichGraph == 2) {
                    if (mRenderer.getXAxisMin() > showEnd.getTime()) {
                        mRenderer.setXAxisMin(newShowStart.getTime() - 302400000L);
                        mRenderer.setXAxisMax(showEnd.getTime() + 302400000L);
                        if (mRenderer.getXAxisMin() < xLabels.get(0)) {
                            mRenderer.setXAxisMin(xLabels.get(0) - 302400000L);
                            mRenderer.setXAxisMax(showEnd.getTime() + 302400000L);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 302400000L);
                        if (mRenderer.getXAxisMin() < xLabels.get(0))
                            mRenderer.setXAxisMin(xLabels.get(0) - 302400000L);
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 7257600000L + 302400000L);
                        if (mRenderer.getXAxisMax() > xLabels.get(xLabels.size() - 1))
                            mRenderer.setXAxisMax(xLabels.get(xLabels.size() - 1) + 302400000L);
                    }
                }
            }
            SimpleDateFormat xLabelFormat = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
            for(Long time : xLabels){
                mRenderer.addXTextLabel(time, xLabelFormat.format(new Date(time)));
            }

            if(goal>0) {
                // The goal line extends one label step beyond both the first and the last label,
                // so it spans the whole padded window.
                mTimeSeries3.add(xLabels.get(0) - (xLabels.get(1) - xLabels.get(0)), goal);
                mTimeSeries3.add(xLabels.get((xLabels.size()-1)) + (xLabels.get(1) - xLabels.get(0)), goal);
            }

        }
        else if(currentGraphMode == 2){
            Calendar startCalendar = Calendar.getInstance();
            // Sunday is set as the first day of the week, so week fields do not depend on the
            // device locale.
            startCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
            Date showStart = null;
            Date showEnd = null;
            Date newShowStart = null;
            startCalendar.setTime(start);
            // showStart is January 1 of the start year.
            startCalendar.set(Calendar.MONTH, Calendar.JANUARY);
            startCalendar.set(Calendar.DAY_OF_MONTH, 1);
            showStart = startCalendar.getTime();
            startCalendar.setTime(end);
            // The end calendar is set to November 31, and the month-based span that follows is
            // measured from that calendar value.
            startCalendar.set(Calendar.MONTH, Calendar.NOVEMBER);
            startCalendar.set(Calendar.DAY_OF_MONTH, 31);
            showEnd = startCalendar.getTime();
            // One 31-day month is added as room after the last month.
            showEnd = new Date(showEnd.getTime() + 2678400000L);
            // The visible start is measured from the calendar date, not from the padded end.
            if(fromWhichGraph == 3){
                // The monthly window is 24 months (744 days, 64281600000) when fromWhichGraph is
                // 3, or 5 months (155 days, 13392000000) when it is 1.
                newShowStart = new Date(startCalendar.getTimeInMillis() - 64281600000L);
            }
            else if(fromWhichGraph == 1){
                newShowStart = new Date(startCalendar.getTimeInMillis() - 13392000000L);
            }


            List<Long> xLabels = GraphUtilities.generateDateLables(showStart, showEnd, 2678400000L, 2678400000L);
            if (!isNotificationReceived) {
                // Half a month of padding on each side.
                if (fromWhichGraph == 3) {
                    if (mRenderer.getXAxisMin() > showEnd.getTime()) {
                        // 1339200000 is half of a 31-day month (15.5 days) of padding.
                        mRenderer.setXAxisMin(newShowStart.getTime() - 1339200000L);
                        mRenderer.setXAxisMax(showEnd.getTime() + 1339200000L);
                        if (mRenderer.getXAxisMin() < xLabels.get(0)) {
                            mRenderer.setXAxisMin(xLabels.get(0) - 1339200000L);
                            mRenderer.setXAxisMax(showEnd.getTime() + 1339200000L);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 1339200000L);
                        if (mRenderer.getXAxisMin() < xLabels.get(0))
                            mRenderer.setXAxisMin(xLabels.get(0) - 1339200000L);
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 64281600000L + 1339200000L);
                        if (mRenderer.getXAxisMax() > xLabels.get(xLabels.size() - 1))
                            mRenderer.setXAxisMax(xLabels.get(xLabels.size() - 1) + 1339200000L);
                    }
                }
                else if (fromWhichGraph == 1) {
                    if (mRenderer.getXAxisMin() > showEnd.getTime()) {
                        mRenderer.setXAxisMin(newShowStart.getTime() - 1339200000L);
                        mRenderer.setXAxisMax(showEnd.getTime() + 1339200000L);
                        if (mRenderer.getXAxisMin() < xLabels.get(0)) {
                            mRenderer.setXAxisMin(xLabels.get(0) - 1339200000L);
                            mRenderer.setXAxisMax(showEnd.getTime() + 1339200000L);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 1339200000L);
                        if (mRenderer.getXAxisMin() < xLabels.get(0))
                            mRenderer.setXAxisMin(xLabels.get(0) - 1339200000L);
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 13392000000L + 1339200000L);
                        if (mRenderer.getXAxisMax() > xLabels.get(xLabels.size() - 1))
                            mRenderer.setXAxisMax(xLabels.get(xLabels.size() - 1) + 1339200000L);
                    }
                }
            }
            SimpleDateFormat xLabelFormat = new SimpleDateFormat("MMM-yy", Locale.getDefault());
            for(Long time : xLabels){
                mRenderer.addXTextLabel(time, xLabelFormat.format(new Date(time)));
            }
            if(goal>0) {
                // The goal line extends two label steps beyond each end, wider than the half-month
                // padding, so it always reaches the window edges.
                mTimeSeries3.add(xLabels.get(0) - (xLabels.get(1)-xLabels.get(0)) * 2, goal);
                mTimeSeries3.add(xLabels.get((xLabels.size()-1))+(xLabels.get(1)-xLabels.get(0)) * 2, goal);
            }
        }
        else if(currentGraphMode == 3){
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
            Date showStart = null;
            Date showEnd = null;
            Date newShowStart = null;
            startCalendar.setTime(start);
            startCalendar.set(Calendar.MONTH, Calendar.JANUARY);
            startCalendar.set(Calendar.DAY_OF_MONTH, 1);
            showStart = startCalendar.getTime();
            startCalendar.setTime(end);
            // showEnd is January 1 of the end year, so the yearly labels fall on year starts.
            startCalendar.set(Calendar.MONTH, Calendar.JANUARY);
            startCalendar.set(Calendar.DAY_OF_MONTH, 1);
            showEnd = startCalendar.getTime();
            showEnd = new Date(showEnd.getTime());
            // The yearly window covers 36 months of 31 days (1116 days, 96422400000).
            newShowStart = new Date(showEnd.getTime() - 96422400000L);

            // The label step is 12 months of 31 days (372 days). currentGraphMode is passed as the
            // interval argument.
            List<Long> xLabels = GraphUtilities.generateDateLables(showStart, showEnd, 32140800000L, currentGraphMode);
            if (!isNotificationReceived) {
                // Half a label step of padding on each side.
                if (mRenderer.getXAxisMin() > showEnd.getTime()) {
                    // 16070400000 is half a 372-day step (186 days) of padding.
                    mRenderer.setXAxisMin(newShowStart.getTime() - 16070400000L);
                    mRenderer.setXAxisMax(showEnd.getTime() + 16070400000L);
                    if (mRenderer.getXAxisMin() < xLabels.get(0)) {
                        mRenderer.setXAxisMin(xLabels.get(0) - 16070400000L);
                        mRenderer.setXAxisMax(showEnd.getTime() + 16070400000L);
                    }
                }
                else {
                    mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 16070400000L);
                    if (mRenderer.getXAxisMin() < xLabels.get(0))
                        mRenderer.setXAxisMin(xLabels.get(0) - 16070400000L);
                    mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 96422400000L + 16070400000L);
                    if (mRenderer.getXAxisMax() > xLabels.get(xLabels.size() - 1))
                        mRenderer.setXAxisMax(xLabels.get(xLabels.size() - 1) + 16070400000L);
                }
            }
            // Yearly labels show only the four-digit year.
            SimpleDateFormat xLabelFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
            for(Long time : xLabels){
                mRenderer.addXTextLabel(time, xLabelFormat.format(new Date(time)));
            }
            if(goal>0) {
                // As in the monthly mode, the goal line reaches two steps past both ends. It needs
                // at least two labels.
                mTimeSeries3.add(xLabels.get(0) - (xLabels.get(1)-xLabels.get(0)) * 2, goal);
                mTimeSeries3.add(xLabels.get((xLabels.size()-1))+(xLabels.get(1)-xLabels.get(0)) * 2, goal);
            }
        }
    }

    /*
	 * This method initializes the connection status views and the sticky header views
	 * of the activity screen.
	 */
    private void initializeConnectionStatusVariables()
    {
        //Connection status layout for activity screen.
        connectionStatusLayoutActivity = (RelativeLayout)activityFragment.findViewById(R.id.connectionStatusLayoutActivity);
        tvLastConnectedDeviceText = (TextView)activityFragment.findViewById(R.id.tvLastConnectedDeviceText);
        tvLastConnectedDeviceTimestamp = (TextView)activityFragment.findViewById(R.id.tvLastConnectedDeviceTimeStamp);
        imgLastConnectedDeviceIndicator = (ImageView)activityFragment.findViewById(R.id.imgConnectionIndicatorDevice);
        mDataGridHeader = (LinearLayout)activityFragment.findViewById(R.id.dataGridHeader);
        imgScrollToTop = (ImageView)activityFragment.findViewById(R.id.img_scroll_to_top);

        // This must run after mDataGridHeader is found, because the sticky header views are looked
        // up inside it.
        initializeStickyDataListVariable();

        // The sticky header and the scroll-to-top button start hidden.
        mDataGridHeader.setVisibility(View.GONE);
        imgScrollToTop.setVisibility(View.GONE);
        imgScrollToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the button jumps the list back to its first row.
                mActivityList.setSelection(0);
            }
        });
    }

    /*
    * This method will initialize the data grid header for sticky header.
    */
    private void initializeStickyDataListVariable()
    {
        // The sticky header reuses the list row's view ids, but they are looked up inside
        // mDataGridHeader.
        tvActivityDataListDateForStickyHeader = (TextView)mDataGridHeader.findViewById(R.id.tvActivityDataListDate);
        tvActivityDataListStepsForStickyHeader = (TextView)mDataGridHeader.findViewById(R.id.tvActivityDataListSteps);
        tvActivityDataListAchievedForStickyHeader = (TextView)mDataGridHeader.findViewById(R.id.tvActivityDataListAchieved);
        // Fills the sticky header right after its views are bound.
        updateViewForStickyHeader();
    }

}
