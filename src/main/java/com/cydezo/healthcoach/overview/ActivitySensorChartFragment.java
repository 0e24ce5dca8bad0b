/*
 * Shows the current user's activity as a seven-day bar chart. Tapping the header layout cycles the
 * chart through steps, distance, duration and calories. Each refresh runs in the same order:
 * setGoalUnitAndValue reads the goal, setTargetLine attaches or detaches the goal series, fillData
 * loads measurements and fills the bar series and axis labels, and createChart builds a new chart
 * view whose chart types match the number of series. The dataset, renderer and three time series
 * are created once in initChart and then reused, so every refill clears them first. Refreshes also
 * come from flags checked in onResume and from two bus events, which are received only between
 * onResume and onPause.
 */
package com.cydezo.healthcoach.overview;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.events.UpdateActivitySensorPortraitGraphEvent;
import com.obbetia.connect.healthmanager.core.events.UpdatePortraitGraphHeaderEvent;
import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.cydezo.deviceClass.ble.BleApi;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.CombinedXYChart.XYCombinedChartDef;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.util.MathHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitySensorChartFragment extends Fragment {

    private final Logger log = LoggerFactory.getLogger(ActivitySensorChartFragment.class);

    private static final String TAG = ActivitySensorChartFragment.class.getSimpleName();

    /**
     * Keys for currentGraph; the same string is also passed to the data helper as the selected
     * graph when measurements are queried.
     */
    private final String STEPS = "Steps";
    private final String DURATION = "Duration";
    private final String DISTANCE = "Distance";
    private final String CALORIE = "Calorie";

    /**
     * Filled by setGoalUnitAndValue. Only the Steps and Calories units draw a goal line, and only
     * while the matching graph is shown.
     */
    private int goalUnit;
    private int goal;
    /**
     * Position of currentGraph in the tap cycle: 0 steps, 1 distance, 2 duration, 3 calories.
     * onResume maps it back to currentGraph when fromLandscape is set.
     */
    public int currentGrapLandScape = 0;
    /**
     * When true, the next onResume resets it and rebuilds the chart for the graph given by
     * currentGrapLandScape.
     */
    public boolean fromLandscape = false;

    private String currentGraph = STEPS;
    private LinearLayout changeGraph = null;
    private TextView graphName = null;

    private LinearLayout graphLayout = null;

    /**
     * Series order in the dataset: index 0 is the full total (gray), index 1 the normal part
     * (blue), and index 2 the goal line when it is attached. The indices used in createChart refer
     * to this order.
     */
    private XYMultipleSeriesDataset mDataset = null;

    private XYMultipleSeriesRenderer mRenderer = null;
    /**
     * Series 1 holds the normal or walked part, series 2 the full total, and series 3 the flat
     * goal line.
     */
    private TimeSeries mTimeSeries1 = null;
    private TimeSeries mTimeSeries2 = null;
    private TimeSeries mTimeSeries3 = null;
    private XYSeriesRenderer mSeriesRenderer1 = null;
    private XYSeriesRenderer mSeriesRenderer2 = null;
    private XYSeriesRenderer mSeriesRenderer3 = null;

    private GraphicalView mChart = null;
    /**
     * Screen width in pixels divided by 320, used to scale label size, margins and padding; a 720
     * px wide screen gives 2.25. Constants.multiplicationFactor is a separate value, used for the
     * bar width and the goal line width.
     */
    private float multiplicationFactor = 0;
    private ActivitySensorDataHelper activitySensorDataHelper = null;
    private DecimalFormatSymbols newSymbols = null;
    private DecimalFormat newDecimalFormat = null;

    public ActivitySensorChartFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceSate) {
        View activitySensorFragmentView = layoutInflater.inflate(R.layout.fragment_activity_sensor_chart, container, false);

        // The helper must exist before setGoalUnitAndValue and fillData run, because both query
        // it.
        activitySensorDataHelper = new ActivitySensorDataHelper(getActivity());
        graphName = activitySensorFragmentView.findViewById(R.id.lblGraphNameAS);
        changeGraph = activitySensorFragmentView.findViewById(R.id.changeGraphAS);
        // Each tap moves STEPS to DISTANCE to DURATION to CALORIE and back to STEPS. It updates
        // the header text and currentGrapLandScape, then runs the full rebuild.
        changeGraph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (currentGraph.equals(STEPS)) {
                    currentGraph = DISTANCE;

                    // When METRIC_FORMAT is neither "Metric" nor "Imperial", the header keeps its
                    // previous text.
                    if (Constants.METRIC_FORMAT.equals("Metric")) {
                        graphName.setText(getResources().getString(R.string.DistanceGraph_YAxis_Title) + " (" + getString(R.string.lbl_Route_km) + ")");
                    } else if (Constants.METRIC_FORMAT.equals("Imperial")) {
                        graphName.setText(getResources().getString(R.string.DistanceGraph_YAxis_Title) + " (" + getString(R.string.lbl_Route_mile) + ")");
                    }

                    currentGrapLandScape = 1;

                } else if (currentGraph.equals(DISTANCE)) {
                    currentGraph = DURATION;
                    graphName.setText(getResources().getString(R.string.DurationGraph_YAxis_Title));
                    currentGrapLandScape = 2;

                } else if (currentGraph.equals(DURATION)) {
                    currentGraph = CALORIE;
                    graphName.setText(getResources().getString(R.string.CalorieGraph_YAxis_Title));
                    currentGrapLandScape = 3;

                } else if (currentGraph.equals(CALORIE)) {
                    currentGraph = STEPS;
                    graphName.setText(getResources().getString(R.string.ActivityGraph_YAxis_Title));
                    currentGrapLandScape = 0;

                }

                // setGoalUnitAndValue runs before setTargetLine, so the goal series is attached
                // or removed by the same goal unit that createChart uses.
                setGoalUnitAndValue();
                setTargetLine();
                fillData(currentGraph);
                createChart();
            }
        });
        // Must be read before loadChart, because setRenderingStyle sizes labels and margins from
        // it.
        multiplicationFactor = getMultiplicationFactor();
        graphLayout = activitySensorFragmentView.findViewById(R.id.graphLayout);

        // The decimal format and the goal must be ready before loadChart. fillData formats Y
        // labels with newDecimalFormat, and initChart's setTargetLine and the goal points read
        // goalUnit and goal.
        initDecimalFormat();
        setGoalUnitAndValue();

        loadChart();
        // loadChart only prepares data and styling; nothing is shown until createChart adds the
        // view.
        createChart();

        return activitySensorFragmentView;
    }

    /**
     * Builds a new GraphicalView from the shared dataset and renderer and replaces whatever
     * graphLayout held. Each def pairs a chart type with a dataset series index.
     */
    public void createChart() {

        XYCombinedChartDef bar = new XYCombinedChartDef("Bar", 0);
        XYCombinedChartDef bar1 = new XYCombinedChartDef("Bar", 1);
        XYCombinedChartDef line = new XYCombinedChartDef("Line", 2);
        XYCombinedChartDef[] types = null;

        // Same condition as setTargetLine. When it holds, the dataset has three series, so the
        // line def for index 2 is listed with the two bar defs. Otherwise only series 0 and 1 are
        // present, and only the two bar defs are used.
        if ((currentGraph.equals(STEPS) && goalUnit == Enumeration.GoalUnit.Steps.getValue()) || (currentGraph.equals(CALORIE) && goalUnit == Enumeration.GoalUnit.Calories.getValue())) {
            types = new XYCombinedChartDef[]{line, bar, bar1};
        } else {
            types = new XYCombinedChartDef[]{new XYCombinedChartDef("Bar", 0), new XYCombinedChartDef("Bar", 1)};
        }

        mChart = ChartFactory.getCombinedXYChartView(getActivity(), mDataset, mRenderer, types);
        mChart.setBackgroundResource(R.color.overview_background);
        mRenderer.setSelectableBuffer(20);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Removing old views first keeps repeated rebuilds from stacking several chart views in
        // the layout.
        graphLayout.removeAllViews();
        graphLayout.addView(mChart, params);
    }

    public void initDecimalFormat() {

        // Whole-number labels with grouping, using the default locale's symbols and rounding half
        // up. With English symbols, 12345.5 becomes "12,346".
        newSymbols = new DecimalFormatSymbols(Locale.getDefault());
        newDecimalFormat = new DecimalFormat("#,##0");
        newDecimalFormat.setDecimalFormatSymbols(newSymbols);
        newDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * Queries the user's measurements for the selected graph and clears all three series. It
     * refills them only when rows come back; with an empty list the series stay empty and the axis
     * text labels are not touched.
     */
    public void fillData(String selectedGraph) {
        ArrayList<ASMeasurement> activitySensorMeasurementList = activitySensorDataHelper.selectActivityMeasurementsForPortraitGraphByUserId(Constants.USER_ID, selectedGraph);

        mTimeSeries1.clear();
        mTimeSeries2.clear();
        mTimeSeries3.clear();

        if (activitySensorMeasurementList.size() > 0) {
            setXAxisLabels(activitySensorMeasurementList, selectedGraph);
            setYAxisLabels(activitySensorMeasurementList, selectedGraph);
        }
    }

    /**
     * Plots one slot per measurement at x = 1, 2, 3 and so on. The visible range from 0.5 to 7.5
     * fits seven slots with half a slot of padding on each side.
     */
    public void setXAxisLabels(ArrayList<ASMeasurement> activitySensorMeasurementList, String selectedGraph) {
        SimpleDateFormat simpleDateFormat = null;
        SimpleDateFormat outputFormat = null;

        mRenderer.clearXTextLabels();
        mRenderer.setXAxisMin(0.5);
        mRenderer.setXAxisMax(7.5);
        int count = 1;

        for (ASMeasurement measurement : activitySensorMeasurementList) {
            try {
                // Dates are parsed as "yyyy-MM-dd HH:mm:ss". A parse failure is caught below, so
                // that day gets no label and no bars, but count still advances and later days keep
                // their slots.
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date date = simpleDateFormat.parse(measurement.getMeasurementDate());

                // Builds a short label from the app date pattern. For "yyyy-MM-dd" it keeps
                // everything from index 4, giving "-MM-dd"; otherwise it keeps the first six
                // characters, so "dd.MM.yyyy" becomes "dd.MM.".
                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                    outputFormat = new SimpleDateFormat(Constants.DATE_FORMAT.substring(4, Constants.DATE_FORMAT.length()), Locale.ENGLISH);
                } else {
                    outputFormat = new SimpleDateFormat(Constants.DATE_FORMAT.substring(0, 6), Locale.ENGLISH);
                }

                mRenderer.addXTextLabel(count, outputFormat.format(date));

                // Series 1 gets the normal part and series 2 the full total. For example, 4000
                // steps walked and 1500 run give bars of 4000 and 5500.
                if (currentGraph.equals(STEPS)) {
                    mTimeSeries1.add(count, measurement.getTotalStepsWalked());
                    mTimeSeries2.add(count, measurement.getTotalStepsWalked() + measurement.getTotalStepsRun());

                } else if (currentGraph.equals(DISTANCE)) {
                    if (Constants.METRIC_FORMAT.equals("Metric")) {
                        mTimeSeries1.add(count, measurement.getTotalNormalDistanceKm());
                        mTimeSeries2.add(count, measurement.getTotalNormalDistanceKm() + measurement.getTotalIntensiveDistanceKm());
                    } else if (Constants.METRIC_FORMAT.equals("Imperial")) {
                        mTimeSeries1.add(count, measurement.getTotalNormalDistanceMiles());
                        mTimeSeries2.add(count, measurement.getTotalNormalDistanceMiles() + measurement.getTotalIntensiveDistanceMiles());
                    }

                } else if (currentGraph.equals(DURATION)) {
                    // Durations are divided by 60 here, in line with the minute values that the
                    // duration Y labels convert into time text.
                    mTimeSeries1.add(count, measurement.getTotalNormalDuration() / 60);
                    mTimeSeries2.add(count, (measurement.getTotalNormalDuration() + measurement.getTotalIntensiveDuration()) / 60);

                } else if (currentGraph.equals(CALORIE)) {
                    // The calorie value is scaled by 1000. Series 2 is set to 0, so only one bar
                    // shows per day.
                    mTimeSeries1.add(count, measurement.getDailyCalConsumption() * 1000.0);
                    mTimeSeries2.add(count, 0.0);
                }
            } catch (Exception e) {
                Log.e(TAG, "setXAxisLabels() - ", e);
                log.error(TAG, "setXAxisLabels() - ", e);
            }
            count++;
        }

        // The goal line gets points at x 0 through 8, wider than the visible 0.5 to 7.5. This
        // makes the flat line cross the full chart width at the goal height.
        if (activitySensorMeasurementList.size() > 0 && ((currentGraph.equals(STEPS) && goalUnit == Enumeration.GoalUnit.Steps.getValue()) || (currentGraph.equals(CALORIE) && goalUnit == Enumeration.GoalUnit.Calories.getValue()))) {
            for (int i = 0; i < 9; i++) {
                mTimeSeries3.add(i, goal);
            }
        }

        // Zero automatic labels means only the date text labels added above are drawn.
        mRenderer.setXLabels(0);
    }

    /**
     * Collects the value each bar reaches, plus a 0 per measurement, so the axis range always
     * includes zero. The goal is added when its line is shown so the line stays in view. Duration
     * gets time labels; the other graphs get number labels.
     */
    public void setYAxisLabels(ArrayList<ASMeasurement> activitySensorMeasurementList, String selectedGraph) {
        if (activitySensorMeasurementList.size() > 0) {
            double[] minMax = null;
            double[] yAxisMaxAndMinValues = null;
            List<Double> list = new ArrayList<Double>();

            for (ASMeasurement measurement : activitySensorMeasurementList) {

                if (currentGraph.equals(STEPS)) {
                    list.add((double) (measurement.getTotalStepsWalked() + measurement.getTotalStepsRun()));
                    list.add((double) 0);

                } else if (currentGraph.equals(DISTANCE)) {
                    if (Constants.METRIC_FORMAT.equals("Metric")) {
                        list.add(measurement.getTotalNormalDistanceKm() + measurement.getTotalIntensiveDistanceKm());
                        list.add((double) 0);
                    } else if (Constants.METRIC_FORMAT.equals("Imperial")) {
                        list.add(measurement.getTotalNormalDistanceMiles() + measurement.getTotalIntensiveDistanceMiles());
                        list.add((double) 0);
                    }

                } else if (currentGraph.equals(DURATION)) {
                    list.add((measurement.getTotalNormalDuration() + measurement.getTotalIntensiveDuration()) / 60.0);
                    list.add((double) 0);

                } else if (currentGraph.equals(CALORIE)) {
                    list.add(measurement.getDailyCalConsumption() * 1000.0);
                    list.add((double) 0);
                }
            }

            if (activitySensorMeasurementList.size() > 0 && ((currentGraph.equals(STEPS) && goalUnit == Enumeration.GoalUnit.Steps.getValue()) || (currentGraph.equals(CALORIE) && goalUnit == Enumeration.GoalUnit.Calories.getValue()))) {
                list.add((double) goal);
            }

            if (currentGraph.equals(DURATION)) {
                // The duration range is taken from the maximum only, through the int overload of
                // getYAxisMaxAndMinValues with fixed zero arguments.
                minMax = MathHelper.minmax(list);
                int[] durationAxisValues = GraphUtilities.getYAxisMaxAndMinValues(0, (int) minMax[1], 0);

                if (durationAxisValues != null) {
                    int maxValue = durationAxisValues[0];
                    int interval = durationAxisValues[1];
                    int numHorizontal = durationAxisValues[2];

                    mRenderer.setYAxisMin(maxValue);
                    mRenderer.setYAxisMax(interval);

                    List<Double> labels = GraphUtilities.getLabels(maxValue, interval, numHorizontal);

                    // Eleven or more labels are thinned with removeOddLabels so they do not crowd
                    // the axis.
                    if (labels.size() >= 11) {
                        labels = GraphUtilities.removeOddLabels(labels);
                    }

                    mRenderer.clearYTextLabels();
                    for (Double yLabels : labels) {
                        // Each label is rounded to whole minutes and shown as time text. The two
                        // trailing spaces keep the right-aligned text away from the axis.
                        mRenderer.addYTextLabel(yLabels, Utilities.convertMinutesIntoTime((int) (Math.round(yLabels)), true) + "  ");
                    }

                } else {
                    // Series 3 is not cleared in this branch. It holds no points on the duration
                    // graph, because goal points are only added for steps and calories.
                    mTimeSeries1.clear();
                    mTimeSeries2.clear();
                    mRenderer.clearXTextLabels();
                    mRenderer.clearYTextLabels();
                }

            } else {
                minMax = MathHelper.minmax(list);
                yAxisMaxAndMinValues = GraphUtilities.getYAxisMaxAndMinValues(minMax[0], minMax[1]);

                if (yAxisMaxAndMinValues != null) {
                    double maxValue = yAxisMaxAndMinValues[0];
                    double interval = yAxisMaxAndMinValues[1];
                    double numHorizontal = yAxisMaxAndMinValues[2];

                    mRenderer.setYAxisMin(maxValue);
                    mRenderer.setYAxisMax(interval);

                    // Number of labels is interval divided by numHorizontal, rounded; for example,
                    // 10000 and 2000 give 5.
                    int numberOfLabels = (int) (Math.round(interval / numHorizontal));
                    List<Double> labels = MathHelper.getLabels(maxValue, interval, numberOfLabels);

                    if (labels.size() >= 11) {
                        labels = GraphUtilities.removeOddLabels(labels);
                    }

                    List<String> newLabelsList = new ArrayList<String>();

                    // Formats each label value with newDecimalFormat, so the axis shows whole
                    // numbers with grouping.
                    for (Double oDoubleValue : labels) {
                        double doubleValue = oDoubleValue.doubleValue();
                        newLabelsList.add(newDecimalFormat.format(doubleValue));
                    }

                    mRenderer.clearYTextLabels();
                    for (String yLabels : newLabelsList) {
                        // indexOf returns the first match, so formatted texts that are equal are
                        // all placed at the first matching label's value.
                        mRenderer.addYTextLabel(labels.get(newLabelsList.indexOf(yLabels)), yLabels + "  ");
                    }

                } else {
                    mTimeSeries1.clear();
                    mTimeSeries2.clear();
                    mTimeSeries3.clear();
                    mRenderer.clearXTextLabels();
                    mRenderer.clearYTextLabels();
                }
            }
        }
        // Runs even when the list is empty, so automatic Y labels stay off and only custom text
        // labels are drawn.
        mRenderer.setYLabels(0);
    }

    /**
     * First-time setup: creates the series and renderer, styles them, then fills them. It must run
     * before fillData, setTargetLine or createChart, since those use the series and renderer it
     * creates.
     */
    public void loadChart() {
        initChart();
        setRenderingStyle();
        fillData(currentGraph);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null mChart means the chart was never built, so the refresh steps are skipped; the bus
        // registration below still happens.
        if (mChart != null) {
            graphName.setText(getResources().getString(R.string.ActivityGraph_YAxis_Title));
            // Any of the three global flags triggers a full rebuild, but only
            // isActivityGraphNeedToUpdate is reset here.
            if (Constants.isActivityGraphNeedToUpdate || Constants.isMetricUnit || Constants.isDateTimeFormatChange) {
                Constants.isActivityGraphNeedToUpdate = false;
                initDecimalFormat();
                setGoalUnitAndValue();
                setTargetLine();
                fillData(currentGraph);
                createChart();
            }

            if (fromLandscape) {
                fromLandscape = false;

                // Same 0 to 3 mapping that the tap handler writes into currentGrapLandScape.
                if (currentGrapLandScape == 0) {
                    currentGraph = STEPS;
                } else if (currentGrapLandScape == 1) {
                    currentGraph = DISTANCE;
                } else if (currentGrapLandScape == 2) {
                    currentGraph = DURATION;
                } else if (currentGrapLandScape == 3) {
                    currentGraph = CALORIE;
                }

                initDecimalFormat();
                setGoalUnitAndValue();
                setTargetLine();
                fillData(currentGraph);
                createChart();
            }

            // Sets the header from currentGraph, replacing the steps title set at the top of this
            // block.
            if (currentGraph.equals(STEPS)) {
                graphName.setText(getResources().getString(R.string.ActivityGraph_YAxis_Title));
            } else if (currentGraph.equals(DISTANCE)) {
                if (Constants.METRIC_FORMAT.equals("Metric")) {
                    graphName.setText(getResources().getString(R.string.DistanceGraph_YAxis_Title) + " (" + getString(R.string.lbl_Route_km) + ")");
                } else if (Constants.METRIC_FORMAT.equals("Imperial")) {
                    graphName.setText(getResources().getString(R.string.DistanceGraph_YAxis_Title) + " (" + getString(R.string.lbl_Route_mile) + ")");
                }
            } else if (currentGraph.equals(DURATION)) {
                graphName.setText(getResources().getString(R.string.DurationGraph_YAxis_Title));
            } else if (currentGraph.equals(CALORIE)) {
                graphName.setText(getResources().getString(R.string.CalorieGraph_YAxis_Title));
            }

            if (activitySensorDataHelper == null) {
                activitySensorDataHelper = new ActivitySensorDataHelper(getActivity());
            }
        }

        // Registering here and unregistering in onPause means the two subscribers below receive
        // events only while the fragment is resumed.
        BleApi.getNotificationInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BleApi.getNotificationInstance().unregister(this);
    }

    /**
     * The work is posted to the UI thread because it changes views and the chart. It runs the full
     * rebuild, including rereading the goal, then clears the update flag.
     */
    @Subscribe
    public void onUpdateGraph(UpdateActivitySensorPortraitGraphEvent event) {
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                setGoalUnitAndValue();
                setTargetLine();
                initDecimalFormat();
                fillData(currentGraph);
                createChart();
                Constants.isActivityGraphNeedToUpdate = false;
            }
        });
    }

    /**
     * Refills the existing series and labels, then repaints the current view. It does not rebuild
     * the view or reread the goal. It then sets the header text again for the current graph.
     */
    @Subscribe
    public void onUpdateGraphHeader(UpdatePortraitGraphHeaderEvent event) {
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                initDecimalFormat();
                fillData(currentGraph);
                mChart.repaint();

                if (currentGraph.equals(STEPS)) {
                    graphName.setText(getResources().getString(R.string.ActivityGraph_YAxis_Title));
                } else if (currentGraph.equals(DISTANCE)) {
                    if (Constants.METRIC_FORMAT.equals("Metric")) {
                        graphName.setText(getResources().getString(R.string.DistanceGraph_YAxis_Title) + " (" + getString(R.string.lbl_Route_km) + ")");
                    } else if (Constants.METRIC_FORMAT.equals("Imperial")) {
                        graphName.setText(getResources().getString(R.string.DistanceGraph_YAxis_Title) + " (" + getString(R.string.lbl_Route_mile) + ")");
                    }

                } else if (currentGraph.equals(DURATION)) {
                    graphName.setText(getResources().getString(R.string.DurationGraph_YAxis_Title));
                } else if (currentGraph.equals(CALORIE)) {
                    graphName.setText(getResources().getString(R.string.CalorieGraph_YAxis_Title));
                }
            }
        });

    }

    /**
     * Adds the total series before the normal series, so index 0 is the gray total and index 1 the
     * blue normal part. setTargetLine then attaches the goal series as index 2 when it is needed.
     */
    public void initChart() {
        mDataset = new XYMultipleSeriesDataset();
        mTimeSeries1 = new TimeSeries("Series1");
        mTimeSeries2 = new TimeSeries("Series2");
        mTimeSeries3 = new TimeSeries("StepsGoal");
        mRenderer = new XYMultipleSeriesRenderer();
        mSeriesRenderer1 = new XYSeriesRenderer();
        mSeriesRenderer1.setColor(getResources().getColor(R.color.activity_sensor_barchart_blue));
        mSeriesRenderer2 = new XYSeriesRenderer();
        mSeriesRenderer2.setColor(getResources().getColor(R.color.activity_sensor_barchart_gray));
        mSeriesRenderer3 = new XYSeriesRenderer();
        mSeriesRenderer3.setColor(Color.GREEN);
        mSeriesRenderer3.setLineWidth((float) (1.5 * Constants.multiplicationFactor));

        mDataset.addSeries(mTimeSeries2);
        mDataset.addSeries(mTimeSeries1);

        mRenderer.addSeriesRenderer(mSeriesRenderer2);
        mRenderer.addSeriesRenderer(mSeriesRenderer1);

        setTargetLine();
    }

    /**
     * Uses the series count as the marker: fewer than three means the goal series is not attached,
     * so it is attached; if it is already attached, its old points are cleared for the refill. On
     * other graphs or goal units it is detached. It must run after setGoalUnitAndValue.
     */
    public void setTargetLine() {
        if ((currentGraph.equals(STEPS) && goalUnit == Enumeration.GoalUnit.Steps.getValue()) || (currentGraph.equals(CALORIE) && goalUnit == Enumeration.GoalUnit.Calories.getValue())) {
            if (mDataset.getSeriesCount() < 3) {
                mDataset.addSeries(mTimeSeries3);
                mRenderer.addSeriesRenderer(mSeriesRenderer3);
            } else {
                mTimeSeries3.clear();
            }
        } else {
            if (mDataset.getSeriesCount() > 2) {
                mDataset.removeSeries(mTimeSeries3);
                mRenderer.removeSeriesRenderer(mSeriesRenderer3);
            }
        }

    }

    public void setRenderingStyle() {
        mRenderer.setBackgroundColor(getResources().getColor(R.color.graph_background));
        mRenderer.setMarginsColor(getResources().getColor(R.color.graph_margin));
        mRenderer.setShowCustomTextGridY(true);
        mRenderer.setGridColor(getResources().getColor(R.color.graph_grid));
        mRenderer.setAntialiasing(true);
        mRenderer.setPanEnabled(false, false);
        mRenderer.setZoomEnabled(false, false);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setXLabelsColor(getResources().getColor(R.color.graph_axis_text));
        mRenderer.setYLabelsColor(0, getResources().getColor(R.color.graph_axis_text));
        mRenderer.setXLabelsAlign(Paint.Align.CENTER);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        // Bar width comes from Constants.multiplicationFactor, not from this fragment's own
        // multiplicationFactor field.
        mRenderer.setBarSpacing(1.25);
        mRenderer.setBarWidth(Constants.multiplicationFactor * 12);
        mRenderer.setInScroll(true);
        mRenderer.setShowLegend(false);
        mRenderer.setLabelsTextSize(10 * multiplicationFactor);
        // Margins are given as top, left, bottom, right. The wider left margin leaves room for Y
        // labels; at a factor of 2.25 they come to 33, 90, 33 and 22 pixels.
        mRenderer.setMargins(new int[]{(int) (15 * multiplicationFactor),
                (int) (40 * multiplicationFactor),
                (int) (15 * multiplicationFactor),
                (int) (10 * multiplicationFactor)});
        mRenderer.setShowTickMarks(false);

        mRenderer.setYLabelsVerticalPadding(-4 * multiplicationFactor);
        mRenderer.setShowAlternateLines(true);
        mRenderer.setAlternateLineHeight(15 * multiplicationFactor);
        mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(R.color.graph_alternate_lable_background));
    }

    private float getMultiplicationFactor() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Divides the display width by 320; a 1080 px wide display gives 3.375.
        return metrics.widthPixels / 320f;
    }

    /**
     * Prefers the goal stored with the latest measurement and falls back to the user's settings
     * when there is none. If the unit is neither Steps nor Calories, goal keeps its previous
     * value, but no goal line is drawn in that case.
     */
    private void setGoalUnitAndValue() {
        ASMeasurement latestASMeasurement = activitySensorDataHelper.selectLatestASMeasurementsByUserId(Constants.USER_ID);

        if (latestASMeasurement != null) {
            goalUnit = latestASMeasurement.getGoalUnit();

            if (goalUnit == Enumeration.GoalUnit.Steps.getValue()) {
                goal = latestASMeasurement.getGoal();
            } else if (goalUnit == Enumeration.GoalUnit.Calories.getValue()) {
                goal = latestASMeasurement.getCalorieGoal();
            }
        } else {
            goalUnit = Constants.currentUserActivitySensorSettings.getGoalUnit();

            if (goalUnit == Enumeration.GoalUnit.Steps.getValue()) {
                goal = Constants.currentUserActivitySensorSettings.getGoalSteps();
            } else if (goalUnit == Enumeration.GoalUnit.Calories.getValue()) {
                goal = Constants.currentUserActivitySensorSettings.getCalorieGoal();
            }
        }
    }

}
