/*
 * Shows one scale metric at a time (weight, body fat, water or muscle) as an AChartEngine line
 * chart with text axis labels. onCreateView builds the dataset and renderer through loadChart
 * (initChart, then setRenderingStyle, then fillData) and only then wraps them in a GraphicalView.
 * Every later refresh goes through fillData, which reloads rows for currentGraph, refills the
 * single TimeSeries in place and rebuilds both label sets before a repaint. onResume reads shared
 * static flags in Constants and the landscape fields, then registers with the BleApi notification
 * bus. onPause unregisters, and while registered the two @Subscribe handlers redraw on the UI
 * thread.
 */
package com.cydezo.healthcoach.overview;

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

import com.obbetia.connect.healthmanager.core.events.UpdatePortraitGraphHeaderEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateScalePortraitGraphEvent;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.cydezo.deviceClass.ble.BleApi;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.util.MathHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeightChartFragment extends Fragment {
    private static final String TAG = "WeightChartFragment";
    private final Logger log = LoggerFactory.getLogger(WeightChartFragment.class);
    /**
     * These four keys are passed to getGewichtChartGraphData and compared in setYAxisLabels, so
     * each value must match what the data helper expects.
     */
    private final String BODY_FAT = "Bodyfat";
    private final String WEIGHT = "Weight";
    private final String WATER = "Water";
    private final String MUSCLE = "Muscle";
    /**
     * Selected metric. It is compared by equals against the four keys, and a value outside them
     * would leave the click cycle stuck.
     */
    private String currentGraph = WEIGHT;
    /**
     * Numeric mirror of currentGraph: 0 weight, 1 body fat, 2 water, 3 muscle. The click handler
     * keeps it in step, and onResume maps it back to currentGraph when fromLandscape is set.
     */
    public int currentGrapLandScape = 0;
    /**
     * One-shot flag. onResume clears it as soon as it uses currentGrapLandScape to restore the
     * metric.
     */
    public boolean fromLandscape = false;
    private LinearLayout changeGraph = null;
    private TextView graphName = null;
    private LinearLayout graphLayout = null;
    private XYMultipleSeriesDataset mDataset = null;
    private XYMultipleSeriesRenderer mRenderer = null;
    private GraphicalView mChart = null;
    private TimeSeries mCurrentSeries = null;
    private XYSeriesRenderer mSeriesRenderer = null;
    /**
     * Screen width divided by 320 px, used to scale line width, point size, text size and margins.
     * For example, a 1080 px wide display gives 3.375, so the series line is 6.75 px wide.
     */
    private float multiplicationFactor = 0F;
    private GewichtDataHelper gewichtData = null;

    public WeightChartFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_weight_chart, container, false);
        // Created before loadChart because fillData reads rows through this helper.
        gewichtData = new GewichtDataHelper(getActivity());
        graphName = (TextView) view.findViewById(R.id.lblGraphName);
        changeGraph = (LinearLayout) view.findViewById(R.id.changeGraph);

        // Cycles through weight -> body fat -> water -> muscle -> weight
        changeGraph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title and currentGrapLandScape are updated together with currentGraph, so a
                // later landscape round trip restores the same metric.
                if (currentGraph.equals(BODY_FAT)) {
                    currentGraph = WATER;
                    graphName.setText(getResources().getString(R.string.WaterGraph_YAxis_Title));
                    currentGrapLandScape = 2;
                } else if (currentGraph.equals(WATER)) {
                    currentGraph = MUSCLE;
                    graphName.setText(getResources().getString(R.string.MuscleGraph_YAxis_Title));
                    currentGrapLandScape = 3;
                } else if (currentGraph.equals(MUSCLE)) {
                    currentGraph = WEIGHT;
                    // If METRIC_FORMAT is neither "Metric" nor "Imperial", the title keeps its
                    // previous text.
                    if (Constants.METRIC_FORMAT.equals("Metric"))
                        graphName.setText(getResources().getString(R.string.graph_weight_kg));
                    else if (Constants.METRIC_FORMAT.equals("Imperial"))
                        graphName.setText(getResources().getString(R.string.graph_weight_lb));
                    currentGrapLandScape = 0;
                } else if (currentGraph.equals(WEIGHT)) {
                    currentGraph = BODY_FAT;
                    graphName.setText(getResources().getString(R.string.BodyfatGraph_YAxis_Title));
                    currentGrapLandScape = 1;
                }
                // The series and renderer are changed in place, so the chart needs an explicit
                // repaint to show the new data.
                fillData(currentGraph);
                mChart.repaint();
            }
        });
        // Must run before loadChart. initChart and setRenderingStyle multiply by this factor, and
        // its initial 0 would give zero-sized lines, points and text.
        multiplicationFactor = getMultiplicationFactor();
        graphLayout = (LinearLayout) view.findViewById(R.id.graphLayout);
        loadChart();
        // The view is created only after loadChart, because mDataset and mRenderer are null until
        // initChart has run.
        mChart = ChartFactory.getLineChartView(getActivity(), mDataset, mRenderer);
        mChart.setBackgroundResource(R.color.overview_background);
        // Touch tolerance in pixels around data points, set on the same renderer the chart already
        // holds.
        mRenderer.setSelectableBuffer(20);
        LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        graphLayout.addView(mChart, margin);
        return view;
    }

    private void loadChart() {
        initChart();
        setRenderingStyle();
        fillData(currentGraph);
    }

    private void initChart() {
        mDataset = new XYMultipleSeriesDataset();
        // The only series in the dataset. Its x values are slot positions 1..n rather than
        // timestamps, and the dates appear only as text labels.
        mCurrentSeries = new TimeSeries("Dates");
        mDataset.addSeries(mCurrentSeries);
        mRenderer = new XYMultipleSeriesRenderer();
        mSeriesRenderer = new XYSeriesRenderer();
        mSeriesRenderer.setPointStyle(PointStyle.CIRCLE);
        mSeriesRenderer.setLineWidth(2 * multiplicationFactor);
        mSeriesRenderer.setFillPoints(true);
        mSeriesRenderer.setColor(getResources().getColor(R.color.graph_datapoint));
        mRenderer.addSeriesRenderer(mSeriesRenderer);
    }

    private void setRenderingStyle() {
        mRenderer.setBackgroundColor(getResources().getColor(R.color.graph_background));
        mRenderer.setMarginsColor(getResources().getColor(R.color.graph_margin));
        mRenderer.setGridColor(getResources().getColor(R.color.graph_grid));
        mRenderer.setShowCustomTextGridY(true);
        mRenderer.setAntialiasing(true);
        mRenderer.setPanEnabled(false, false);
        mRenderer.setZoomEnabled(false, false);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setXLabelsColor(getResources().getColor(R.color.graph_axis_text));
        mRenderer.setYLabelsColor(0, getResources().getColor(R.color.graph_axis_text));
        mRenderer.setXLabelsAlign(Paint.Align.CENTER);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setYLabelsPadding(10);
        mRenderer.setPointSize(5 * multiplicationFactor);
        mRenderer.setInScroll(true);
        mRenderer.setShowLegend(false);
        mRenderer.setLabelsTextSize(10 * multiplicationFactor);
        mRenderer.setMargins(new int[]{(int) (13 * multiplicationFactor), (int) (35 * multiplicationFactor), (int) (10 * multiplicationFactor), (int) (10 * multiplicationFactor)});
        mRenderer.setShowTickMarks(false);
        mRenderer.setYLabelsVerticalPadding(-4 * multiplicationFactor);
        mRenderer.setShowAlternateLines(true);
        mRenderer.setAlternateLineHeight(15 * multiplicationFactor);
        mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(R.color.graph_alternate_lable_background));
    }

    /**
     * Clears before refilling so points from the previous metric don't remain. setXAxisLabels both
     * adds the points and labels them, then setYAxisLabels sizes the y axis to the same rows.
     */
    private void fillData(String graphType) {
        ArrayList<GraphData> graphData = gewichtData.getGewichtChartGraphData(graphType);
        mCurrentSeries.clear();
        setXAxisLabels(graphData, graphType);
        setYAxisLabels(graphData, graphType);
    }

    private void setXAxisLabels(ArrayList<GraphData> graphData, String graphType) {
        mRenderer.clearXTextLabels();
        // The fixed range 0.5 to 7.5 shows slots 1 to 7 with half a slot of padding on each side.
        // Pan and zoom are disabled, so an eighth or later point is placed outside the visible
        // range.
        mRenderer.setXAxisMin(0.5);
        mRenderer.setXAxisMax(7.5);
        int count = 1;
        for (GraphData data : graphData) {
            try {
                // Rows carry "yyyy-MM-dd HH:mm:ss" strings. A row that fails to parse is logged
                // and adds no point, but count still advances, so that slot stays empty.
                SimpleDateFormat databaseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Calendar calendar = Calendar.getInstance();
                Date date = databaseFormat.parse(data.getDate());
                calendar.setTime(date);
                mCurrentSeries.add(count, data.getValue());
                String dateStr = null;
                // Label formatting runs after the point is added. If it throws, the point stays on
                // the chart without an x label.
                dateStr = getDateStr(date, dateStr);
                mRenderer.addXTextLabel(count, dateStr);
            } catch (Exception executionException) {
                Log.e(TAG, "setXAxisLabels()", executionException);
                log.error("setXAxisLabels() - ", executionException);
            }
            count++;
        }
        // Zero automatic x labels, so only the text labels added above are drawn.
        mRenderer.setXLabels(0);
    }

    /**
     * The incoming dateStr is overwritten. When DATE_FORMAT is "yyyy-MM-dd", substring(4) gives
     * the pattern "-MM-dd", so a reading becomes "-03-15\n14:30". Otherwise the first six pattern
     * characters are used, so "dd-MM-yyyy" gives "dd-MM-" and the label "15-03-\n14:30". A
     * DATE_FORMAT shorter than six characters throws, and setXAxisLabels catches that.
     */
    private String getDateStr(Date date, String dateStr) {
        if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
            String monthName = new SimpleDateFormat(Constants.DATE_FORMAT.substring(4, Constants.DATE_FORMAT.length()), Locale.ENGLISH).format(date) + "\n";
            dateStr = monthName + (new SimpleDateFormat("HH:mm", Locale.ENGLISH)).format(date);
        } else {
            String monthName = new SimpleDateFormat(Constants.DATE_FORMAT.substring(0, 6), Locale.ENGLISH).format(date) + "\n";
            dateStr = monthName + (new SimpleDateFormat("HH:mm", Locale.ENGLISH)).format(date);
        }
        return dateStr;
    }

    /**
     * The three percentage metrics use fixed label ranges. Weight derives its range from the data.
     * With no rows, nothing in this method runs except setYLabels(0), so the previous metric's y
     * labels and axis bounds remain.
     */
    private void setYAxisLabels(ArrayList<GraphData> graphData, String graphType) {
        List<Double> labelList = null;
        if (graphData.size() > 0) {
            double minY = 0;
            double maxY = 0;
            double labelChange = 0;
            if (graphType.equals(BODY_FAT)) {
                // The returned array is read as label start, label end and label step, in that
                // order.
                double arr[] = GraphUtilities.getYAxisMaxAndMinValues(3.0, 50.0);
                minY = arr[0];
                maxY = arr[1];
                labelChange = arr[2];
                // The visible axis (0 to 55) is a little wider than the label range fed to the
                // helper, so the end labels aren't drawn on the edge.
                mRenderer.setYAxisMin(0);
                mRenderer.setYAxisMax(55);
            } else if (graphType.equals(WATER)) {
                double arr[] = GraphUtilities.getYAxisMaxAndMinValues(25.0, 75.0);
                minY = arr[0];
                maxY = arr[1];
                labelChange = arr[2];
                mRenderer.setYAxisMin(20);
                mRenderer.setYAxisMax(80);
            } else if (graphType.equals(MUSCLE)) {
                double arr[] = GraphUtilities.getYAxisMaxAndMinValues(25.0, 80.0);
                minY = arr[0];
                maxY = arr[1];
                labelChange = arr[2];
                mRenderer.setYAxisMin(20);
                mRenderer.setYAxisMax(85);
            } else if (graphType.equals(WEIGHT)) {
                List<Double> yValues = new ArrayList<Double>();
                for (GraphData data : graphData)
                    yValues.add(data.getValue());
                double minMax[] = MathHelper.minmax(yValues);
                // Min and max are truncated to int. For example, readings 72.8 and 81.4 become 72
                // and 81, and the visible axis then runs from 72 minus one step to 81 plus one
                // step.
                double arr[] = GraphUtilities.getYAxisMaxAndMinValues((int) minMax[0], (int) minMax[1]);
                minY = arr[0];
                maxY = arr[1];
                labelChange = arr[2];
                // A minimum of 0 or below pins the axis floor at 0 instead of going under it.
                if (minMax[0] > 0)
                    mRenderer.setYAxisMin((int) minMax[0] - labelChange);
                else
                    mRenderer.setYAxisMin(0);
                mRenderer.setYAxisMax((int) minMax[1] + labelChange);
            }
            // The label count is the range divided by the step, truncated to int. For example, 20
            // to 80 with a step of 5 asks for 12 labels.
            List<Double> labels = MathHelper.getLabels(minY, maxY, (int) ((maxY - minY) / labelChange));
            // A list of 11 or more labels is thinned by removeOddLabels so they don't crowd the
            // axis.
            if (labels.size() >= 11) {
                labelList = GraphUtilities.removeOddLabels(labels);
            } else {
                labelList = labels;
            }
            mRenderer.clearYTextLabels();
            for (Double yLabel : labelList) {
                // Each label sits at its exact value but shows the rounded number. The two
                // trailing spaces keep the text clear of the plot edge.
                mRenderer.addYTextLabel(yLabel, Math.round(yLabel) + "  ");
            }
        }
        // Zero automatic y labels, so only the custom text labels are drawn.
        mRenderer.setYLabels(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is first set for weight here, then the block further down resets it for
        // whatever currentGraph ends up as.
        if (getActivity() != null) {
            if (Constants.METRIC_FORMAT.equals("Metric"))
                graphName.setText(getResources().getString(R.string.graph_weight_kg));
            else if (Constants.METRIC_FORMAT.equals("Imperial"))
                graphName.setText(getResources().getString(R.string.graph_weight_lb));
            // Only isGewichtGraphNeedToUpdate is cleared here. The unit and date-format flags stay
            // set, so they trigger a reload on every resume until something else clears them.
            if (Constants.isGewichtGraphNeedToUpdate || Constants.isMetricUnit || Constants.isDateTimeFormatChange) {
                Constants.isGewichtGraphNeedToUpdate = false;
                fillData(currentGraph);
                mChart.repaint();
            }
            // This can reload a second time after the reload above, because it switches metric
            // from the landscape code. A code outside 0 to 3 keeps the current metric but still
            // reloads.
            if (fromLandscape) {
                fromLandscape = false;
                if (currentGrapLandScape == 0) {
                    currentGraph = WEIGHT;
                } else if (currentGrapLandScape == 1) {
                    currentGraph = BODY_FAT;
                } else if (currentGrapLandScape == 2) {
                    currentGraph = WATER;
                } else if (currentGrapLandScape == 3) {
                    currentGraph = MUSCLE;
                }
                fillData(currentGraph);
                mChart.repaint();
            }
            if (currentGraph.equals(BODY_FAT)) {
                graphName.setText(getResources().getString(R.string.BodyfatGraph_YAxis_Title));
            } else if (currentGraph.equals(WATER)) {
                graphName.setText(getResources().getString(R.string.WaterGraph_YAxis_Title));
            } else if (currentGraph.equals(MUSCLE)) {
                graphName.setText(getResources().getString(R.string.MuscleGraph_YAxis_Title));
            } else if (currentGraph.equals(WEIGHT)) {
                if (Constants.METRIC_FORMAT.equals("Metric"))
                    graphName.setText(getResources().getString(R.string.graph_weight_kg));
                else if (Constants.METRIC_FORMAT.equals("Imperial"))
                    graphName.setText(getResources().getString(R.string.graph_weight_lb));
            }

            // This runs after the fillData calls above, which therefore depend on onCreateView
            // having already created the helper.
            if (gewichtData == null)
                gewichtData = new GewichtDataHelper(getActivity());
        }
        // Registration happens on every resume, even without an activity. It is paired with the
        // unregister in onPause, so the Otto handlers below fire only while the fragment is
        // resumed.
        BleApi.getNotificationInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BleApi.getNotificationInstance().unregister(this);
    }

    @Subscribe
    public void onUpdateGraph(UpdateScalePortraitGraphEvent updateEvent) {
        // The event may be posted from a non-UI thread, so the series, renderer and repaint are
        // touched only inside runOnUiThread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fillData(currentGraph);
                mChart.repaint();
                // This clears the same flag onResume checks, so the next resume skips a redundant
                // reload.
                Constants.isGewichtGraphNeedToUpdate = false;
            }
        });
    }

    @Subscribe
    public void onUpdateGraphHeader(UpdatePortraitGraphHeaderEvent updateEvent) {
        // This applies a unit change without a resume. It reloads the data, then sets the title
        // for the current metric, using kg or lb only when weight is shown.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Constants.METRIC_FORMAT.equals("Metric"))
                    graphName.setText(getResources().getString(R.string.graph_weight_kg));
                else if (Constants.METRIC_FORMAT.equals("Imperial"))
                    graphName.setText(getResources().getString(R.string.graph_weight_lb));
                fillData(currentGraph);
                mChart.repaint();
                if (currentGraph.equals(BODY_FAT)) {
                    graphName.setText(getResources().getString(R.string.BodyfatGraph_YAxis_Title));
                } else if (currentGraph.equals(WATER)) {
                    graphName.setText(getResources().getString(R.string.WaterGraph_YAxis_Title));
                } else if (currentGraph.equals(MUSCLE)) {
                    graphName.setText(getResources().getString(R.string.MuscleGraph_YAxis_Title));
                } else if (currentGraph.equals(WEIGHT)) {
                    if (Constants.METRIC_FORMAT.equals("Metric"))
                        graphName.setText(getResources().getString(R.string.graph_weight_kg));
                    else if (Constants.METRIC_FORMAT.equals("Imperial"))
                        graphName.setText(getResources().getString(R.string.graph_weight_lb));
                }
            }
        });
    }

    /**
     * The ratio is taken against a 320 px baseline width. For example, 320 px gives 1.0 and 720 px
     * gives 2.25. It calls getActivity(), so it is only called from onCreateView, while the
     * fragment is attached.
     */
    private float getMultiplicationFactor() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        return width / 320f;
    }
}
