/*
 * Draws a line chart of blood pressure readings (diastolic, systolic and an optional pulse line)
 * with AChartEngine inside a fragment. onCreateView computes a screen-width scale factor, then
 * loadChart builds the dataset and renderers, styles them and fills them from BlutDruckDataHelper;
 * the chart view is created last, from those same objects. Later refreshes never rebuild the
 * chart: fillData clears and refills the existing series, then repaint redraws them. Refreshes
 * come from onResume when static Constants flags are set, and from bus events received between
 * onResume and onPause.
 */
package com.cydezo.healthcoach.overview;

import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.events.UpdateBloodPressurePortraitGraphEvent;
import com.obbetia.connect.healthmanager.core.events.UpdatePortraitGraphHeaderEvent;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.dalnenor.bleapi.events.BM85DeviceDisconnected;
import com.cydezo.deviceClass.ble.BleApi;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

public class BloodpressureChartFragment extends Fragment {

    private static final String TAG = "BloodpressureChartFragment";
    private final Logger log = LoggerFactory.getLogger(BloodpressureChartFragment.class);
    /**
     * Passed as the graph title to the data helper; nothing in this class reassigns currentGraph,
     * so every load uses this value.
     */
    final private String PULSE = "Pulse/Min";
    private String currentGraph = PULSE;
    private LinearLayout graphLayout = null;
    private LinearLayout togglePulse = null;
    private CheckBox chkPulse = null;
    private XYMultipleSeriesDataset mDataset = null;
    private XYMultipleSeriesRenderer mRenderer = null;
    private GraphicalView mChart = null;
    private TimeSeries mDiastolicSeries = null;
    private XYSeriesRenderer mDiastolicRenderer = null;
    private TimeSeries mSystolicSeries = null;
    private XYSeriesRenderer mSystolicRenderer = null;
    private TimeSeries mPulseSeries = null;
    private XYSeriesRenderer mPulseRenderer = null;
    /**
     * Stays 0 until onCreateView sets it, and initChart and setRenderingStyle multiply sizes by
     * it, so they must run after getMultiplicationFactor or every size becomes zero.
     */
    private float multiplicationFactor = 0;
    private TextView lblGraphName = null;
    private BlutDruckDataHelper blutDruckDataHelper = null;
    /**
     * Tracks whether the pulse line is on the chart; it starts false because initChart never adds
     * the pulse series.
     */
    public boolean isPulseEnabled = false;

    public BloodpressureChartFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bloodpressure_chart, container, false);
        blutDruckDataHelper = new BlutDruckDataHelper(getActivity());
        graphLayout = (LinearLayout) rootView.findViewById(R.id.graphLayout);
        togglePulse = (LinearLayout) rootView.findViewById(R.id.layoutBPChangeGraph);
        // The listener reads chkPulse, mDataset and mChart, which are all assigned later in this
        // method; this works because a click can only arrive after onCreateView returns.
        togglePulse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row drives the checkbox, and the pulse series and its renderer are added or
                // removed together, because AChartEngine pairs series and renderers by position.
                chkPulse.setChecked(!chkPulse.isChecked());
                if (chkPulse.isChecked()) {
                    mDataset.addSeries(mPulseSeries);
                    mRenderer.addSeriesRenderer(mPulseRenderer);
                    mChart.repaint();
                    isPulseEnabled = true;
                } else {
                    mDataset.removeSeries(mPulseSeries);
                    mRenderer.removeSeriesRenderer(mPulseRenderer);
                    mChart.repaint();
                    isPulseEnabled = false;
                }
            }
        });
        chkPulse = (CheckBox) rootView.findViewById(R.id.chkPulse);
        lblGraphName = (TextView) rootView.findViewById(R.id.lblGraphName);

        // Must come before loadChart, which reads the factor for line widths, point sizes and
        // margins.
        multiplicationFactor = getMultiplicationFactor();

        loadChart();

        // Created after loadChart because it binds to mDataset and mRenderer; later updates change
        // those objects in place and call repaint.
        mChart = ChartFactory.getLineChartView(getActivity(), mDataset, mRenderer);
        mChart.setBackgroundResource(R.color.overview_background);
        // Sets the touch tolerance around points that AChartEngine uses when selecting a point.
        mRenderer.setSelectableBuffer(20);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        graphLayout.addView(mChart, params);

        return rootView;
    }

    public void loadChart() {
        initChart();
        setRenderingStyle();
        fillData(currentGraph);
    }

    /**
     * Only diastolic and systolic are added here, in the same order as their renderers. The pulse
     * renderer is configured but stays detached until the pulse row is toggled on.
     */
    public void initChart() {
        mDataset = new XYMultipleSeriesDataset();

        mDiastolicSeries = new TimeSeries("Diastolic");
        mSystolicSeries = new TimeSeries("Systolic");
        mPulseSeries = new TimeSeries("Pulse");

        mDataset.addSeries(mDiastolicSeries);
        mDataset.addSeries(mSystolicSeries);

        mRenderer = new XYMultipleSeriesRenderer();

        mDiastolicRenderer = new XYSeriesRenderer();
        mDiastolicRenderer.setPointStyle(PointStyle.CIRCLE);
        mDiastolicRenderer.setFillPoints(true);
        mDiastolicRenderer.setLineWidth(multiplicationFactor * 2);
        mDiastolicRenderer.setColor(getResources().getColor(R.color.graph_diastolic_gray));
        mRenderer.addSeriesRenderer(mDiastolicRenderer);

        mSystolicRenderer = new XYSeriesRenderer();
        mSystolicRenderer.setPointStyle(PointStyle.CIRCLE);
        mSystolicRenderer.setFillPoints(true);
        mSystolicRenderer.setLineWidth(multiplicationFactor * 2);
        mSystolicRenderer.setColor(getResources().getColor(R.color.graph_systolic_blue));
        mRenderer.addSeriesRenderer(mSystolicRenderer);

        mPulseRenderer = new XYSeriesRenderer();
        mPulseRenderer.setPointStyle(PointStyle.CIRCLE);
        mPulseRenderer.setFillPoints(true);
        mPulseRenderer.setLineWidth(multiplicationFactor * 2);
        mPulseRenderer.setColor(getResources().getColor(R.color.ilink_black));
    }

    public void setRenderingStyle() {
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
        // Each base size is scaled by the factor; with a factor of 2.0 the points are 10 px and
        // the labels are 20 px.
        mRenderer.setPointSize(multiplicationFactor * 5);
        mRenderer.setInScroll(true);
        mRenderer.setShowLegend(false);
        mRenderer.setLabelsTextSize(multiplicationFactor * 10);
        // AChartEngine reads the margins as top, left, bottom, right; the wider left margin (37 at
        // factor 1.0) leaves room for the y-axis labels.
        mRenderer.setMargins(new int[]{
                (int) (multiplicationFactor * 10),
                (int) (multiplicationFactor * 37),
                (int) (multiplicationFactor * 10),
                (int) (multiplicationFactor * 10)});
        mRenderer.setShowTickMarks(false);
        mRenderer.setYLabelsVerticalPadding(multiplicationFactor * -4);
        mRenderer.setShowAlternateLines(true);
        mRenderer.setAlternateLineHeight(multiplicationFactor * 15);
        mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(R.color.graph_alternate_lable_background));
    }

    /**
     * Clears all three series, including pulse while it is hidden, so turning pulse on later shows
     * current data. setXAxisLabels refills the points, then setYAxisLabels sizes the y axis from
     * the same list.
     */
    public void fillData(String graphTitle) {

        if (blutDruckDataHelper != null) {

            ArrayList<GraphData> graphValues = blutDruckDataHelper.getBlutDruckChartGraphData(graphTitle);

            mDiastolicSeries.clear();
            mSystolicSeries.clear();
            mPulseSeries.clear();

            setXAxisLabels(graphValues, graphTitle);
            setYAxisLabels(graphValues, graphTitle);
        }
    }

    /**
     * The fixed range 0.5 to 7.5 shows x positions 1 through 7 with half a unit of padding.
     * Panning is off, so points at index 8 or higher are drawn outside the visible window.
     */
    public void setXAxisLabels(ArrayList<GraphData> graphValues, String graphTitle) {

        mRenderer.clearXTextLabels();
        mRenderer.setXAxisMin(0.5);
        mRenderer.setXAxisMax(7.5);

        SimpleDateFormat sdf = null;
        SimpleDateFormat hhmm = null;
        int index = 1;
        for (GraphData value : graphValues) {
            // A reading whose date fails to parse adds no points and no label, but index still
            // advances, so its x position stays empty.
            try {
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date dateTime = sdf.parse(value.getDate());

                mDiastolicSeries.add(index, value.getDiastolic());
                mSystolicSeries.add(index, value.getSystolic());
                mPulseSeries.add(index, value.getPulse());

                String label = null;
                // For "yyyy-MM-dd", substring(4) leaves "-MM-dd", which drops the year. Any other
                // format uses its first six characters as the pattern. The time goes on a second
                // line of the label.
                if(Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")){
                    sdf = new SimpleDateFormat(Constants.DATE_FORMAT.substring(4, Constants.DATE_FORMAT.length()), Locale.ENGLISH);
                    label = sdf.format(dateTime) + '\n';
                }
                else{
                    sdf = new SimpleDateFormat(Constants.DATE_FORMAT.substring(0, 6), Locale.ENGLISH);
                    label = sdf.format(dateTime) + '\n';
                }

                hhmm = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                label += hhmm.format(dateTime);

                mRenderer.addXTextLabel(index, label);
            } catch (Exception e) {
                Log.e(TAG, "setXAxisLabels()", e);
                log.error("setXAxisLabels() - ", e);
            }
            index++;
        }
        // Zero turns off the automatic numeric x labels, so only the text labels added above
        // appear.
        mRenderer.setXLabels(0);
    }

    /**
     * With an empty list, the earlier y range and y text labels stay in place; only the automatic
     * labels are turned off.
     */
    public void setYAxisLabels(ArrayList<GraphData> graphValues, String graphTitle) {
        if (graphValues.size() > 0) {

            List<Double> values = new ArrayList<>();
            for (GraphData value : graphValues) {
                values.add(value.getSystolic());
                values.add(value.getDiastolic());
                values.add(value.getPulse());
            }

            // minmax returns the minimum and maximum over systolic, diastolic and pulse, so the
            // range includes pulse even while pulse is hidden and does not change when it is
            // toggled.
            final double[] mxm = MathHelper.minmax(values);
            double[] yAxisValues = GraphUtilities.getYAxisMaxAndMinValues((int) mxm[0], (int) mxm[1]);
            final double yMin = yAxisValues[0];
            final double yMax = yAxisValues[1];
            final double stepValue = yAxisValues[2];
            // The axis bounds use the raw minimum and maximum padded by one step, not the helper's
            // yMin and yMax. With a minimum of 62, a maximum of 141 and a step of 20, the axis
            // runs from 42 to 161.
            mRenderer.setYAxisMin(((int) mxm[0]) - stepValue);
            mRenderer.setYAxisMax(((int) mxm[1]) + stepValue);

            // If the helper returns 60 and 160 with a step of 20, this gives 5 intervals for
            // getLabels.
            final int noOfIntervals = (int) ((yMax - yMin) / stepValue);
            List<Double> labels = MathHelper.getLabels(yMin, yMax, noOfIntervals);

            // Lists of 11 or more labels are thinned with removeOddLabels to avoid crowding. Each
            // label is rounded, and two trailing spaces keep it clear of the axis.
            List<Double> yLabelList = labels.size() >= 11 ? GraphUtilities.removeOddLabels(labels) : labels;
            mRenderer.clearYTextLabels();
            for (Double yLabel : yLabelList) {
                mRenderer.addYTextLabel(yLabel, Math.round(yLabel) + "  ");
            }
        }
        mRenderer.setYLabels(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mChart != null) {
            // Only isBlutDruckGraphNeedToUpdate is reset here. This class never resets
            // isDateTimeFormatChange, so while it stays true every resume reloads the chart.
            if (Constants.isBlutDruckGraphNeedToUpdate || Constants.isDateTimeFormatChange) {
                Constants.isBlutDruckGraphNeedToUpdate = false;
                fillData(currentGraph);
                mChart.repaint();
            }

            if(lblGraphName != null)
                lblGraphName.setText(getString(R.string.BPGraph_Pulse_YAxis_Title));

            if (blutDruckDataHelper == null)
                blutDruckDataHelper = new BlutDruckDataHelper(getActivity());
        }

        // Registration happens on every resume, whether or not the chart exists, and is paired
        // with the unregister in onPause, so events reach this fragment only while it is resumed.
        BleApi.getNotificationInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BleApi.getNotificationInstance().unregister(this);
    }

    /**
     * Otto delivers events on the thread that posted them, so the reload and repaint are moved
     * onto the UI thread.
     */
    @Subscribe
    public void onUpdateGraph(UpdateBloodPressurePortraitGraphEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fillData(currentGraph);
                mChart.repaint();
                Constants.isBlutDruckGraphNeedToUpdate = false;
            }
        });
    }

    /**
     * A BM85 disconnect is treated as the end of a data transfer, so new readings are loaded and
     * the pending-update flag is cleared.
     */
    @Subscribe
    public void onBm85DataTransferFinish(BM85DeviceDisconnected disConnected) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fillData(currentGraph);
                mChart.repaint();
                Constants.isBlutDruckGraphNeedToUpdate = false;
            }
        });
    }

    /**
     * Also resets the header label; unlike the other handlers, it leaves the update flag
     * untouched.
     */
    @Subscribe
    public void onUpdateGraphHeader(UpdatePortraitGraphHeaderEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fillData(currentGraph);
                mChart.repaint();
                if (lblGraphName != null) {
                    lblGraphName.setText(getString(R.string.BPGraph_Pulse_YAxis_Title));
                }
            }
        });
    }

    /**
     * Divides the width in pixels by 320, so a 320 px screen gives 1.0 and a 720 px screen gives
     * 2.25.
     */
    private float getMultiplicationFactor() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels / 320f;
    }
}
