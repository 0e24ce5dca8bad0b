package com.cydezo.healthcoach.overview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.healthcoach.controls.CenteringTabLayout;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.BleApi;
import com.cydezo.util.Enumeration;
import com.cydezo.util.GraphDateClass;

import de.elmetix.healthcoach.R;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.CombinedXYChart;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SleepFragmentNew extends Fragment implements View.OnClickListener {

    private static int slider_bg_half_height;
    private static int slider_bg_width;
    private static int slider_status_width;
    private static int slider_status_half_height;
    private static int slider_indicator_width;
    private final Logger log = LoggerFactory.getLogger(SleepFragmentNew.class);
    private TextView tvModuleName;

    // Target Sleep
    private TextView tvCurrentTargetSleepText;
    // Deep Sleep Time/[Time Unit]
    private TextView tvCurrentDeepSleepText;
    // Light Sleep Time/[Time Unit]
    private TextView tvCurrentLightSleepText;
    // Awake
    private TextView tvCurrentAwakeText;

    private ImageView imgSleepNext;
    private ImageView imgSleepPrevious;

    private LinearLayout layoutSleepPrevious;
    private LinearLayout layoutSleepNext;
    private LinearLayout graphLayout;
    private CenteringTabLayout mTabLayout;

    private ArrayAdapter<String> spinnerSleepGraphModeAdapter;

    private ArrayList<GraphDateClass> graphDateClassesForDay;
    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;

    private ArrayList<Integer> timeLineMasterIdList;
    private int currentPosition;
    private String currentGraphModeText;
    private String currentGraph;
    private String currentGraphType;
    /**
     * Sleep Graph values
     **/
    private int currentGraphMode;
    private TimeSeries mDeepSleepSeries;
    private TimeSeries mLightSleepSeries;
    private TimeSeries mAwakeSeries;
    private TimeSeries mGoalSleepSeries;
    private XYSeriesRenderer mGoalSleepSeriesRenderer;
    private XYMultipleSeriesDataset mDataset;

    private XYMultipleSeriesRenderer mRenderer;
    private GraphicalView mChart;
    private boolean isGraphReset;
    private int currentTab;
    private SleepDataHelper mSleepDataHelper;

    private ArrayList<SleepMeasurements> mSleepMeasurementList;
    private int requestFrom;
    private int noOfMeasurements;
    private BleApi mBleApi;
    private Handler mHandler;
    private final Handler handler;
    private Bitmap slider_bg;
    private Bitmap slider_status;
    private Bitmap slider_indicator;
    private int startAngle;
    private List<GraphData> sleepTimelineDetails;
    private int timelineTabPosition;
    private int masterId;
    private CenteringTabLayout mTabLayoutTimeline;
    private int overview_indicator_height;

    private int overview_indicator_half_height;
    private Runnable runnable;
    boolean isOriginalClick;
    private int goal;

    /**
     * Only rebuilds when the fragment is attached to an activity.
     */
    public void updateViewForGraph() {
        if (getActivity() != null) {
            initializeGraphArray();
            if (spinnerSleepGraphModeAdapter != null)
                spinnerSleepGraphModeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes the overview labels, for example after a language change. Each view is
     * null-checked because this can run before the views exist.
     */
    public void updateViewForOverview() {
        if (getActivity() != null) {
            if (tvCurrentTargetSleepText != null)
                tvCurrentTargetSleepText.setText(getString(R.string.lbl_Target)); // Target
            if (tvModuleName != null)
                tvModuleName.setText(R.string.SleepDatalist_lblSleep);
            // Deep Sleep Time/[Time Unit]
            if (tvCurrentDeepSleepText != null)
                tvCurrentDeepSleepText.setText(getResources().getString(R.string.lbl_Time) + " / "
                        + getResources().getString(R.string.lbl_DeepSleep));
            if (tvCurrentLightSleepText != null)
                tvCurrentLightSleepText.setText(getResources().getString(R.string.lbl_Time) + " / "
                        + getResources().getString(R.string.lbl_LightSleep));
            if (tvCurrentAwakeText != null)
                tvCurrentAwakeText.setText(getResources().getString(R.string.lbl_Time) + " / "
                        + getResources().getString(R.string.lbl_Awake));
        }
    }

    private void disablePreviousButton() {
        layoutSleepPrevious.setEnabled(false);
        imgSleepPrevious.setImageResource(R.drawable.white_arrow_pre_disable);
    }

    private void enablePreviousButton() {
        layoutSleepPrevious.setEnabled(true);
        imgSleepPrevious.setImageResource(R.drawable.white_arrow_pre);
    }

    private void disableNextButton() {
        layoutSleepNext.setEnabled(false);
        imgSleepNext.setImageResource(R.drawable.white_arrow_disable);
    }

    private void enableNextButton() {
        layoutSleepNext.setEnabled(true);
        imgSleepNext.setImageResource(R.drawable.white_arrow);
    }

    /**
     * Arrow state follows the list order. At index 0, the newest, "next" is disabled. At index
     * noOfMeasurements - 1, the oldest known, "previous" is disabled. For example, with 5
     * measurements and position 4, only "next" is enabled. An empty or null list disables both.
     */
    private void enableDisableArrows() {
        if (mSleepMeasurementList != null && mSleepMeasurementList.size() > 0) {
            if (currentPosition == 0) {
                disableNextButton();
            } else {
                enableNextButton();
            }
            // This uses noOfMeasurements, not the list size, so "previous" can stay enabled while
            // more records can still be fetched.
            if (currentPosition + 1 == noOfMeasurements) {
                disablePreviousButton();
            } else {
                enablePreviousButton();
            }
        } else {
            disableNextButton();
            disablePreviousButton();
        }
    }

    /**
     * Starts the add screen for a new record. The request code 1017 goes through the host
     * activity, so the result arrives in the activity and not in this fragment.
     */
    private void openDataEditScreen() {
        Constants.IS_NEW_TASK = true;
        Constants.activityContext = getActivity();
        Intent mIntent = new Intent(getActivity(), SleepUpdateData.class);
        mIntent.putExtra("isUpdatedRecord", false);
        mIntent.putExtra("orientation", 0);
        mIntent.putExtra("TimelineTabPosition", timelineTabPosition);
        (getActivity()).startActivityForResult(mIntent, 1017);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.layoutSleepNext:
                onNextClick(true);
                break;

            case R.id.layoutSleepPrevious:
                onPreviousClick(true);
                break;
            case R.id.button_add:
                openDataEditScreen();
                break;
        }
    }

    /**
     * Moves to an older measurement. The list is ordered so that index 0 is the newest and higher
     * indices are older. With isOriginalClick false the current position is shown again without
     * stepping or syncing the tabs.
     */
    private void onPreviousClick(boolean isOriginalClick) {
        this.isOriginalClick = isOriginalClick;
        if (mSleepMeasurementList != null && mSleepMeasurementList.size() > 0) {
            if (isOriginalClick)
                currentPosition++;
            // Stepping past the last loaded item fetches the next page of up to 50 older records.
            // The page is keyed by the id and date of the oldest record now held.
            if (currentPosition > mSleepMeasurementList.size() - 1) {
                MeasurementParam param = new MeasurementParam();
                param.setId(mSleepMeasurementList.get(mSleepMeasurementList.size() - 1).getSleepMasterId());
                param.setMeasurementDate(String.valueOf(mSleepMeasurementList.get(mSleepMeasurementList.size() - 1)
                        .getDate()));
                param.setLimit(50);
                requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
                new FetchSleepMeasurementTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, param);
            } else {
                setInitialData(currentPosition);
                enableDisableArrows();
                if (isOriginalClick) {
                    if (mSleepMeasurementList != null && mSleepMeasurementList.size() > 0) {
                        if ((currentPosition >= 0) && (currentPosition < mSleepMeasurementList.size())) {
                            SleepMeasurements mSleep = mSleepMeasurementList.get(currentPosition);
                            int timeLinePosition = GraphDatalistHelper.getLabelIndexForGraphData(sleepTimelineDetails,
                                    mSleep.getDate());
                            if (timeLinePosition != timelineTabPosition) {
                                timelineTabPosition = timeLinePosition;
                                // The tab change is posted with a 200 ms delay. The runnable
                                // checks the index again, because the master id list may have
                                // changed by the time it runs.
                                mHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (timeLineMasterIdList != null
                                                && timelineTabPosition < timeLineMasterIdList.size()) {
                                            mTabLayoutTimeline.getTabAt(timelineTabPosition).select();
                                            masterId = timeLineMasterIdList.get(timelineTabPosition);
                                            loadTimelineChartData(masterId);
                                        }
                                    }
                                }, 200);
                            }
                            // Falls back to tab 0 when currentGraph matches none of the four
                            // modes.
                            int tabPosition = 0;
                            if (currentGraph == "Day") {
                                tabPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, mSleep.getDate());
                            } else if (currentGraph == "Week") {
                                tabPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, mSleep.getDate());
                            } else if (currentGraph == "MONTH") {
                                tabPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, mSleep.getDate());
                            } else if (currentGraph == "Year") {
                                tabPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, mSleep.getDate());
                            }
                            if (tabPosition != currentTab) {
                                currentTab = tabPosition;
                                mHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        mTabLayout.getTabAt(currentTab).select();
                                        selectTab(currentTab);
                                    }
                                }, 200);
                            }
                        }
                    }
                }
            }
        } else {
            disableNextButton();
            disablePreviousButton();
        }
    }

    /**
     * Moves to a newer measurement by decrementing the index toward 0, the newest.
     */
    private void onNextClick(boolean isOriginalClick) {
        this.isOriginalClick = isOriginalClick;
        if (isOriginalClick)
            currentPosition--;
        // Going below 0 clamps back to 0, so the newest record stays shown and no load happens.
        if (currentPosition > -1) {
            setInitialData(currentPosition);
            if (isOriginalClick) {
                if (mSleepMeasurementList != null && mSleepMeasurementList.size() > 0) {
                    if ((currentPosition >= 0) && (currentPosition < mSleepMeasurementList.size())) {
                        SleepMeasurements mSleep = mSleepMeasurementList.get(currentPosition);
                        int timeLinePosition = GraphDatalistHelper.getLabelIndexForGraphData(sleepTimelineDetails,
                                mSleep.getDate());
                        if (timeLinePosition != timelineTabPosition) {
                            timelineTabPosition = timeLinePosition;
                            mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (timeLineMasterIdList != null
                                            && timelineTabPosition < timeLineMasterIdList.size()) {
                                        mTabLayoutTimeline.getTabAt(timelineTabPosition).select();
                                        masterId = timeLineMasterIdList.get(timelineTabPosition);
                                        loadTimelineChartData(masterId);
                                    }
                                }
                            }, 200);
                        }
                        int tabPosition = 0;
                        if (currentGraph == "Day") {
                            tabPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, mSleep.getDate());
                        } else if (currentGraph == "Week") {
                            tabPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, mSleep.getDate());
                        } else if (currentGraph == "MONTH") {
                            tabPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, mSleep.getDate());
                        } else if (currentGraph == "Year") {
                            tabPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, mSleep.getDate());
                        }
                        if (tabPosition != currentTab) {
                            currentTab = tabPosition;
                            mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    mTabLayout.getTabAt(currentTab).select();
                                    selectTab(currentTab);
                                }
                            }, 200);
                        }
                    }
                }
            }
        } else {
            currentPosition = 0;
        }
        // Runs on both paths, so the arrows always match the final position.
        enableDisableArrows();
    }

    /**
     * Query for one page of older sleep records: the anchor record id, its date as a string, and
     * the page size.
     */
    private class MeasurementParam {
        private int id;
        private int limit;
        private String measurementDate;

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
     * Each resume switches the BLE transfer mode to 2. onPause sets it back to 0, so the two calls
     * must stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            if (Constants.isActivitySensorSleepTargetUpdate) {
                Constants.isActivitySensorSleepTargetUpdate = false;
                resetTextAfterTargetChange();
            }
            if (!Constants.IS_LANGUAGE) {
                boolean isDateTimeFormatChange = Constants.isDateTimeFormatChange;
            }
            // The helper is created lazily and kept across resumes.
            if (mSleepDataHelper == null) {
                mSleepDataHelper = new SleepDataHelper(getActivity());
            }
            // BleApi is only requested on devices that report BLE. A disabled or unsupported
            // adapter is logged and the resume carries on.
            if (getActivity().getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                try {
                    if (mBleApi == null) {
                        mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
                    }
                    if (mBleApi != null) {
                        mBleApi.setAS80TransferMode(2);
                    }
                } catch (BleNotEnableException e) {
                    log.error("Ble feature is not enabled." + e.getMessage());
                    e.printStackTrace();
                } catch (BleNotSupportedException e) {
                    log.error("Ble feature is not supported." + e.getMessage());
                    e.printStackTrace();
                }
            }
            setConnectionStatus();
            setLastConnectedDeviceTextViewWidth();
        }
        // Registered on every resume, including when there is no activity. It must match the
        // unregister in onPause so no second registration is left behind.
        BleApi.getNotificationInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mBleApi != null) {
            mBleApi.setAS80TransferMode(0);
        }
        BleApi.getNotificationInstance().unregister(this);
    }

    private void callGetScale() {
        // Runs the scale runnable after 20 ms on the final handler.
        handler.postDelayed(runnable, 20L);
    }

    /**
     * Draws the slider background and progress status; the indicator is drawn
     * only for a positive position.
     */
    public Bitmap getScaleBitmap(int indicatorPosition) {
        Bitmap bitmap = null;
        if (isAdded()) {
            // The status bar width is a percentage of the full status bitmap, taken from
            // startAngle (0 to 100). For example, a width of 200 with startAngle 40 gives 80 px.
            // The multiply comes before the divide so integer division does not truncate to 0.
            slider_status_width = slider_status.getWidth() * startAngle / 100;
            // The result is only as wide as the background and as tall as the indicator. Returns
            // null when the fragment is not added.
            bitmap = Bitmap.createBitmap(slider_bg.getWidth(), overview_indicator_height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Rect bgSource = new Rect(0, 0, slider_bg.getWidth(), slider_bg.getHeight());
            Rect statusSource = new Rect(0, 0, slider_status_width, slider_status.getHeight());
            // Background and status are both centred vertically on the indicator's half height.
            Rect bgTarget = new Rect(0, overview_indicator_half_height - slider_bg_half_height, slider_bg.getWidth(),
                    overview_indicator_half_height + slider_bg_half_height);
            Rect statusTarget = new Rect(0, overview_indicator_half_height - slider_status_half_height,
                    slider_status_width, overview_indicator_half_height + slider_status_half_height);
            canvas.drawBitmap(slider_bg, bgSource, bgTarget, null);
            canvas.drawBitmap(slider_status, statusSource, statusTarget, null);
            int indicatorLeft = slider_status_width;
            // Keep the indicator inside the background
            if (indicatorLeft + slider_indicator_width > slider_bg_width) {
                // For example, a background of 300 px, an indicator of 20 px and a left edge of
                // 290 give 280, so the right edge sits on the background's end.
                indicatorLeft = slider_bg_width - slider_indicator_width;
            }
            if (indicatorPosition > 0) {
                canvas.drawBitmap(slider_indicator, indicatorLeft, 0.0F, null);
            }
        }
        return bitmap;
    }

    /**
     * Scale relative to a 320 px wide screen. For example, 1080 px wide gives 3.375.
     */
    private float getMultiplicationFactor() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels / 320.0F;
    }

    private void setGoalValue() {
        if (mSleepDataHelper
                .selectLastSleepMeasurementByUserId(Constants.USER_ID) != null) {
            goal = Constants.currentUserActivitySensorSettings
                    .getGoalSleep();
        } else {
            goal = Constants.currentUserActivitySensorSettings
                    .getGoalSleep();
        }
    }

    /**
     * Rebuilds the chart view on every call. The first call goes through loadChart to create the
     * dataset and renderer.
     */
    private void initializeChart() {
        setGoalValue();
        if (mChart == null) {
            loadChart();
        }
        // The series index in each definition must match the order used in initChart: awake 0,
        // light sleep 1, deep sleep 2, goal line 3. The bars come first and the goal line is drawn
        // over them.
        CombinedXYChart.XYCombinedChartDef[] types = new CombinedXYChart.XYCombinedChartDef[4];
        CombinedXYChart.XYCombinedChartDef line = new CombinedXYChart.XYCombinedChartDef(
                "Line", 3);
        CombinedXYChart.XYCombinedChartDef awake = new CombinedXYChart.XYCombinedChartDef(
                "Bar", 0);
        CombinedXYChart.XYCombinedChartDef lightSleep = new CombinedXYChart.XYCombinedChartDef(
                "Bar", 1);
        CombinedXYChart.XYCombinedChartDef deepSleep = new CombinedXYChart.XYCombinedChartDef(
                "Bar", 2);
        types[0] = line;
        types[1] = awake;
        types[2] = lightSleep;
        types[3] = deepSleep;
        // Render the chart on a software layer.
        mChart = ChartFactory.getCombinedXYChartView(
                getActivity(), mDataset, mRenderer, types);
        // Drawn on a software layer rather than with hardware acceleration.
        mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mChart.setBackgroundResource(R.color.ilink_white);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Clears the container first so only one chart view is ever attached.
        graphLayout.removeAllViews();
        graphLayout.addView(mChart, layoutParams);
    }

    /**
     * Load the chart
     */
    public void loadChart() {
        initChart();

        setRenderingStyle();

        currentGraphModeText = "Week";
        isGraphReset = true;
        currentGraph = "Week";
        // -1 means no mode has been applied yet.
        currentGraphMode = -1;
        new FetchGraphMeasurementTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
    }

    /**
     * Initialize chart
     */
    public void initChart() {
        // Fresh dataset and renderer each time, so any old series data is dropped.
        mDataset = new XYMultipleSeriesDataset();
        mDeepSleepSeries = new TimeSeries("DeepSleep");
        mLightSleepSeries = new TimeSeries("LightSleep");
        mAwakeSeries = new TimeSeries("Awake");
        mGoalSleepSeries = new TimeSeries("GoalSleep");

        mRenderer = new XYMultipleSeriesRenderer();
        // The order of these series sets their indices, which the chart type definitions and the
        // renderer order rely on.
        mDataset.addSeries(mAwakeSeries);
        mDataset.addSeries(mLightSleepSeries);
        mDataset.addSeries(mDeepSleepSeries);
        mDataset.addSeries(mGoalSleepSeries);
        mGoalSleepSeriesRenderer = new XYSeriesRenderer();
        mGoalSleepSeriesRenderer.setColor(getResources().getColor(R.color.sleep_graph_target_line));
        // The goal line width scales with the screen. For example, a factor of 2 gives 3 px.
        mGoalSleepSeriesRenderer.setLineWidth((float) (Constants.multiplicationFactor * 1.5));

        int[] colors = new int[]{
                getResources().getColor(R.color.sleep_graph_awake_bar),
                getResources().getColor(R.color.sleep_graph_light_sleep_bar),
                getResources().getColor(R.color.sleep_graph_deep_sleep_bar)
        };
        // One renderer for each bar series, added in the same order as the series: awake, light
        // sleep, deep sleep.
        for (int color : colors) {
            XYSeriesRenderer renderer = new XYSeriesRenderer();
            renderer.setColor(color);
            mRenderer.addSeriesRenderer(renderer);
        }
        // The goal renderer goes last to pair with the goal series at index 3.
        mRenderer.addSeriesRenderer(mGoalSleepSeriesRenderer);
    }

}
