package com.cydezo.deviceClass.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorAverage;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.obbetia.connect.healthmanager.helperclasses.Constants;
import com.cydezo.common.SettingsInfoScreen;
import com.cydezo.common.utility.MathHelper;
import com.cydezo.common.utility.extendedControls.GraphView;
import com.cydezo.common.utility.extendedControls.SHCProgressIndicatorView;
import com.cydezo.common.utility.graphHelper.GraphDataKT;
import com.cydezo.targetSettings.TargetSettingScreen;

import de.elmetix.healthcoach.R;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityFragmentNew extends Fragment implements View.OnClickListener {
    private static final String TAG;
    ArrayList<GraphDataKT> graphDataArr;
    String yAxisType;
    String graphMinRange, graphMaxRange;
    int graphYGap;
    int stepSkipFromY;
    int xGapCalculate;
    int stepSkipFromX;
    int graphTargetValue;
    boolean isTargetLineDisplay;
    boolean isDayMode;
    private Runnable runnable;
    private final Logger log = LoggerFactory.getLogger(ActivityFragmentNew.class);
    private ActivitySensorDataHelper mActivitySensorDataHelper;
    private int noOfMeasurements = 0;
    private List<ActivityItem> mActivityItems;
    GraphView activityGraphView;
    private float achieved;
    private SHCProgressIndicatorView shcActivityGoalProgress;
    private String currentSelectedGraph, currentGraphModeText;
    private int goal;
    private int goalUnit;
    private Spinner spinnerActivityGraphType;
    private Typeface robotoCondensedRegular;
    private MathHelper mathHelper;
    private LinearLayout mOverviewLayout;
    private CardView mGraphLayout;
    private String strLastTimestamp;
    /**
     * Builds y-axis labels from the averages for the selected graph type, but the label lists are
     * only ever held in local variables: nothing is stored on a field or passed to the graph view,
     * so the only lasting effect is whatever the helper calls do themselves. An empty list skips
     * all work, and the factor argument is never read.
     */
    public void setYAxisLabelsAfterChange(ArrayList<ActivitySensorAverage> activitySensorAverages, String factor) {
        if (activitySensorAverages.size() > 0) {
            List<Double> yAxisLabels = new ArrayList<>();
            for (ActivitySensorAverage oneTableRecord : activitySensorAverages) {
                if (currentSelectedGraph.equals("Steps")) {
                    // A 0.0 is added after every value, so min/max always cover zero and the axis
                    // starts at 0 or lower even when every value is positive.
                    yAxisLabels.add(Double.valueOf(oneTableRecord.getStepsWalked() + oneTableRecord.getStepsRun()));
                    yAxisLabels.add(0.0);
                } else if (currentSelectedGraph.equals("Distance")) {
                    if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Metric")) {
                        yAxisLabels.add(Double.valueOf(oneTableRecord.getNormalDistanceKm() + oneTableRecord.getIntensiveDistanceKm()));
                    } else {
                        yAxisLabels.add(Double.valueOf(oneTableRecord.getNormalDistanceMiles() + oneTableRecord.getIntensiveDistanceMiles()));
                    }
                    yAxisLabels.add(0.0);
                } else if (currentSelectedGraph.equals("Duration")) {
                    // Durations are divided by 60 here, so the axis works in larger units. For
                    // example, 90 + 30 gives 120 / 60 = 2.0.
                    yAxisLabels.add(Double.valueOf((oneTableRecord.getNormalDuration() + oneTableRecord.getIntensiveDuration()) / 60.0));
                    yAxisLabels.add(0.0);
                } else if (currentSelectedGraph.equals("Calorie")) {
                    // Calorie consumption is multiplied by 1000 before scaling. For example, 0.25
                    // becomes 250.0.
                    yAxisLabels.add(Double.valueOf(oneTableRecord.getCalConsumption() * 1000.0));
                    yAxisLabels.add(0.0);
                }
            }
            // The goal is added only when its unit matches the graph shown (steps goal on the
            // Steps graph, calories goal on the Calorie graph), so the axis max is stretched far
            // enough to show the target line. The size check repeats the outer one and is always
            // true here.
            if (activitySensorAverages.size() > 0 && ((currentSelectedGraph.equals("Steps") && goalUnit == Enumeration.GoalUnit.Steps.getValue()) || (currentSelectedGraph.equals("Calorie") && goalUnit == Enumeration.GoalUnit.Calories.getValue()))) {
                yAxisLabels.add(Double.valueOf(goal));
            }
            if (currentSelectedGraph.equals("Duration")) {
                // duration gets value in minutes so yAxis Min set to 0 minutes
                int[] minMaxRange = GraphUtilities.getYAxisMaxAndMinValues(0, (int) mathHelper.minmax(yAxisLabels)[1], 0);
                if (minMaxRange != null) {
                    List<Double> yAxisHorizontalLabels = GraphUtilities.getLabels(minMaxRange[0], minMaxRange[1], minMaxRange[2]);
                    // At 11 or more labels, every other one is dropped to keep the axis readable.
                    if (yAxisHorizontalLabels.size() >= 11) {
                        yAxisHorizontalLabels = GraphUtilities.removeOddLabels(yAxisHorizontalLabels);
                    }
                }
            } else {
                double range[] = mathHelper.minmax(yAxisLabels);
                double minMaxRange[] = GraphUtilities.getYAxisMaxAndMinValues(range[0], range[1]);
                if (minMaxRange != null) {
                    // The third argument is the label count, max divided by the interval and
                    // rounded. For example, max 500 with interval 100 gives 5.
                    List<Double> yAxisHorizontalLabels = mathHelper.getLabels((double) minMaxRange[0], (double) minMaxRange[1], (int) Math.round(minMaxRange[1] / minMaxRange[2]));
                    if (yAxisHorizontalLabels.size() >= 11) {
                        yAxisHorizontalLabels = GraphUtilities.removeOddLabels(yAxisHorizontalLabels);
                    }
                    String yLabel = "";
                    List<String> tempLabels = new ArrayList<String>();
                    for (Double typeY : yAxisHorizontalLabels) {
                        yLabel = Constants.FORMATTER_HELPER.getNewDecimalFormat().format((double) typeY);

                        tempLabels.add(yLabel);
                    }
                }
            }
        }
    }

    /**
     * Does nothing until the overview layout exists. With a last timestamp it starts an async
     * fetch of up to 10 measurements; with a null or empty timestamp it shows the no-data state
     * instead.
     */
    private void initOverviewLayout() {
        if (mOverviewLayout != null) {
            noOfMeasurements = mActivitySensorDataHelper.getMeasurementsCount();
            initializeOverviewVariables();
            updateViewForOverview();
            strLastTimestamp = getLastActivityMeasurementTimestamp();
            if (strLastTimestamp != null && !strLastTimestamp.equals("")) {
                MeasurementParam mParam = new MeasurementParam();
                // The id of -1 is passed together with the last timestamp and a limit of 10 to the
                // fetch task.
                mParam.setId(-1);
                mParam.setMeasurementDate(strLastTimestamp);
                mParam.setLimit(10);
                new FetchActivityMeasurementTask().execute(mParam);
            } else {
                hideTextViewForNoData();
            }
        }
    }

    private void initFilterGraphDataListLayout() {
        initializeGraphVariables();
        updateViewForGraph();
        // The progress update is deferred into a runnable, and isAdded() is checked because it may
        // run after the fragment has been detached, when the views no longer belong to it.
        runnable = new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    shcActivityGoalProgress.setProgress(achieved, true);
                }
            }
        };
    }

    /**
     * Trims the list back to its first DEFAULT_SIZE entries and keeps those leading items.
     * Removing at index DEFAULT_SIZE each time shifts the next extra item into that slot, so the
     * loop runs exactly size - DEFAULT_SIZE times.
     */
    private void clearActivityItems() {
        if (mActivityItems != null && mActivityItems.size() > ActivityItem.DEFAULT_SIZE) {
            for (int i = mActivityItems.size(); i > ActivityItem.DEFAULT_SIZE; i--) {
                mActivityItems.remove(ActivityItem.DEFAULT_SIZE);
            }
        }
    }

    /**
     * Appends each measurement as a LIST row. The list must be non-null, and a null measurements
     * list throws.
     */
    private void addActivityItems(List<ASMeasurement> measurements) {
        for (ASMeasurement measurement : measurements) {
            ActivityItem activityItem = new ActivityItem(measurement, ActivityItem.LIST);
            mActivityItems.add(activityItem);
        }
    }

    /**
     * The spinner positions must match the order of the spinner entries: Steps 0, Calorie 1,
     * Distance 2. Any other graph, including Duration, falls to 3.
     */
    private void setSpinnerGraphType() {
        if (currentSelectedGraph.equals("Steps")) {
            spinnerActivityGraphType.setSelection(0);
        } else if (currentSelectedGraph.equals("Calorie")) {
            spinnerActivityGraphType.setSelection(1);
        } else if (currentSelectedGraph.equals("Distance")) {
            spinnerActivityGraphType.setSelection(2);
        } else {
            // set to default
            spinnerActivityGraphType.setSelection(3);
        }
    }

    public void moveNextWHOScreen() {
        try {
            Intent whoCheckList = new Intent(getActivity(), SettingsInfoScreen.class);
            // Checkpoint 3 is passed so the info screen opens at that step.
            whoCheckList.putExtra("currentCheckpoint", 3);
            startActivity(whoCheckList);
        } catch (Exception e) {
            log.error(TAG + " moveNextWHOScreen() - ", e);
        }
    }

    public void moveNextGoalScreen() {
        try {
            Intent goalIntent = new Intent(getActivity(), TargetSettingScreen.class);
            startActivity(goalIntent);
        } catch (Exception e) {
            log.error(TAG + " moveNextGoalScreen() - " + e);
        }
    }

    private class MeasurementParam {

        private int id;
        private String measurementDate;

        private int limit;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getMeasurementDate() {
            return measurementDate;
        }

        public void setMeasurementDate(String measurementDate) {
            this.measurementDate = measurementDate;
        }

        public int getLimit() {
            return limit;
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }
    }

    /**
     * View types 0 to 3 identify the list rows, and NUMBER_OF_VIEWS counts them. DEFAULT_SIZE is
     * the number of leading items kept when the list is cleared.
     */
    private class ActivityItem implements Comparable<ActivityItem> {

        public static final int OVERVIEW = 0;
        public static final int GRAPH = 1;
        public static final int LIST_HEADER = 2;
        public static final int LIST = 3;
        public static final int NUMBER_OF_VIEWS = 4;

        public static final int DEFAULT_SIZE = 3;

        public ASMeasurement measurement;
        public int viewType;

        public ActivityItem(ASMeasurement measurement, int viewType) {
            this.measurement = measurement;
            this.viewType = viewType;
        }

        @Override
        public int compareTo(ActivityItem activityItem) {
            // Orders LIST items newest first by comparing seconds. The difference is cast to int,
            // so gaps above about 68 years would overflow. Any other view type compares as 1,
            // which is neither symmetric nor a total order.
            if (activityItem.viewType == LIST) {
                return (int) (activityItem.measurement.getMeasurementTimeStamp() / 1000 - measurement.getMeasurementTimeStamp() / 1000);
            }
            return 1;
        }
    }

    private void setGraphViewProperty() {
        activityGraphView.setCurrentXAxisLoadFor(currentGraphModeText);
        activityGraphView.setArrGraphData(graphDataArr);
        activityGraphView.setColorsData(new int[]{com.dalnenor.bleapi.R.color.bp_common_bg, com.dalnenor.bleapi.R.color.common_Petrol});
        activityGraphView.setBarYAxisType(yAxisType);
        activityGraphView.setBarMinRange(graphMinRange);
        //Pass max value & interval difference of y axis
        activityGraphView.setBarMaxRange(graphMaxRange, graphYGap);
        activityGraphView.setBarStepSkipfromY(stepSkipFromY);
        activityGraphView.setHour12(true);
        activityGraphView.setGraphTitle(GraphView.GraphTitle.ACTIVITY.toString());
        activityGraphView.setyAxisNumberFormat("integer");

        // Resources and context are read only while attached, because getResources() throws on a
        // detached fragment and getActivity() may be null. When detached, the label size and
        // colour keep their previous values.
        if(getActivity()!=null && isAdded()){
            activityGraphView.setLabelDataSize(getResources().getDimension(R.dimen.graph_axis_text));
            activityGraphView.setLabelDataColor(ContextCompat.getColor(getActivity(), com.dalnenor.bleapi.R.color.graph_axis_text));
        }
        activityGraphView.setLabelTypeface(robotoCondensedRegular);

        //Pass X axis step skip and gap
        activityGraphView.setBarStepSkipfromX(this.stepSkipFromX);
        activityGraphView.setxGapCalculate(this.xGapCalculate);

        //set Target value & show line of graph
        activityGraphView.setTargetValue(graphTargetValue);
        activityGraphView.setTargetLineDisplay(isTargetLineDisplay);
        activityGraphView.setDayMode(isDayMode);
        // Hour-only x labels are used for every graph except Duration.
        activityGraphView.setOnlyHourDisplay(!currentSelectedGraph.equals("Duration"));
        // The ratios are given doubled: 10.5 * 2 = 21 and 15 * 2 = 30.
        activityGraphView.setyLineRatioData(new double[]{10.5 * 2, 0, 15 * 2});
        // This uses the layout's current height, which is 0 if it has not been measured yet.
        activityGraphView.setGraphTotalHeight(mGraphLayout.getHeight());
        activityGraphView.setBarGraphYLegendLabel(getActivityGraphLegend(currentSelectedGraph));
    }

    /**
     * Returns the y-axis legend for the graph type. Distance is labelled km or mile by the metric
     * format, and any unknown format or graph type gives an empty string.
     */
    private String getActivityGraphLegend(String currentSelectedGraph) {
        String strYLabel = "";
        if (currentSelectedGraph.equals("Steps")) {
            strYLabel = getResources().getString(com.dalnenor.bleapi.R.string.lbl_Steps);
            return strYLabel;
        } else if (currentSelectedGraph.equals("Calorie")) {
            strYLabel = getResources().getString(com.dalnenor.bleapi.R.string.ActivityDataList_Calories);
            return strYLabel;
        } else if (currentSelectedGraph.equals("Distance")) {
            if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Metric")) {
                strYLabel = getResources().getString(com.dalnenor.bleapi.R.string.lbl_Route) + " (" + getString(com.dalnenor.bleapi.R.string.lbl_Route_km) + ")";
                return strYLabel;
            } else if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Imperial")) {
                strYLabel = getResources().getString(com.dalnenor.bleapi.R.string.lbl_Route) + " (" + getString(com.dalnenor.bleapi.R.string.lbl_Route_mile) + ")";
                return strYLabel;
            } else {
                strYLabel = "";
                return strYLabel;
            }

        } else if (currentSelectedGraph.equals("Duration")) {
            strYLabel = getResources().getString(com.dalnenor.bleapi.R.string.Scale_DataEdit_Time);
            return strYLabel;
        } else {
            strYLabel = "";
            return strYLabel;
        }
    }
}
