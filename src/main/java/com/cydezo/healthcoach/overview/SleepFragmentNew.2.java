package com.cydezo.healthcoach.overview;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.google.android.material.tabs.TabLayout;
import com.cydezo.healthcoach.controls.CenteringTabLayout;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.GraphDateClass;
import com.cydezo.util.Utilities;

import de.elmetix.healthcoach.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SleepFragmentNew extends Fragment implements View.OnClickListener {
    private static final String TAG;
    private final Logger log = LoggerFactory.getLogger(SleepFragmentNew.class);
    private View sleepFragment;

    private TextView tvMeasurementTimestamp, tvCurrentSleepValue,
            tvCurrentTargetSleepValue, tvCurrentTargetPercentage, tvCurrentDeepSleepTime,
            tvCurrentLightSleepTime, tvCurrentAwakeTime, tvSleepDataListDate,
            tvSleepDataListTimeLine, tvSleepDataListTarget, tvSleepDataListDateForStickyHeader, tvSleepDataListTimeLineForStickyHeader, tvSleepDataListTargetForStickyHeader;
    private ImageView ivCurrentSleepPercent;

    private RelativeLayout connectionStatusLayout;
    private TextView tvLastConnectedDeviceText, tvLastConnectedDeviceTimestamp;
    private ImageView imgLastConnectedDeviceIndicator;

    private LinearLayout graphLayout;
    private LinearLayout mGraphLayout;
    private ListView mSleepList;
    private String[] mGraphMode;
    private CenteringTabLayout mTabLayout;
    private Spinner spinnerSleepGraphMode;
    private ArrayAdapter<String> spinnerSleepGraphModeAdapter;
    private ArrayList<GraphDateClass> graphDateClassesForDay, graphDateClassesForWeek,
            graphDateClassesForMonth, graphDateClassesForYear;
    private ArrayList<Integer> timeLineMasterIdList;

    private int currentPosition, achieved, currentGraphMode;
    private String currentGraphModeText, currentGraph, currentGraphType;
    private boolean isGraphReset;

    private String recordDate;
    private int currentTab;
    private SleepDataHelper mSleepDataHelper;
    private Handler mHandler;
    private final Handler handler;
    private int startAngle;

    private LinearLayout graphLayoutSleepTimeLine;
    private XYMultipleSeriesDataset mDatasetTimeline;
    private XYMultipleSeriesRenderer mRendererTimeline;
    private GraphicalView mChartTimeline;
    private List<GraphData> sleepTimelineDetails;
    private int timelineTabPosition, masterId;
    private CenteringTabLayout mTabLayoutTimeline;
    private TextView tvNoDataTimeline;

    private boolean isRecordUpdatedForGraphAndDatalist, isRecordDateUpdated;

    private int barWidth;
    private Runnable runnable;
    private ArrayList<SleepMeasurements> mSleepMeasurementList;
    private LinearLayout mDataGridHeader;
    private boolean isFirstTime;
    private ImageView imgScrollToTop;

    boolean isOriginalClick;

    private void initializeGraphVariables() {

        // Initialize Graph Mode Array
        initializeGraphArray();

        // Graph Date classes
        graphDateClassesForDay = new ArrayList<GraphDateClass>();
        graphDateClassesForWeek = new ArrayList<GraphDateClass>();
        graphDateClassesForMonth = new ArrayList<GraphDateClass>();
        graphDateClassesForYear = new ArrayList<GraphDateClass>();

        graphLayout = (LinearLayout) mGraphLayout
                .findViewById(R.id.graphLayout);

        // called when tab state is changed
        mTabLayout = (CenteringTabLayout) mGraphLayout.
                findViewById(R.id.slidingTabsSleep);
        mTabLayout
                .setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {

                        currentTab = tab.getPosition();
                        selectTab(currentTab);
                    }

                    // Reselecting a tab reloads only when the record or its date has changed since
                    // the last load. Both flags are then cleared, so the next reselect does
                    // nothing until another change.
                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        // reload only when the record data has changed
                        if (isRecordDateUpdated || isRecordUpdatedForGraphAndDatalist) {
                            selectTab(currentTab);
                            isRecordDateUpdated = false;
                            isRecordUpdatedForGraphAndDatalist = false;
                        }
                    }
                });

        // Spinner for operation Selection of Graph
        spinnerSleepGraphMode = (Spinner) mGraphLayout
                .findViewById(R.id.spinnerSleepGraphMode);
        spinnerSleepGraphModeAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_graph_mode, mGraphMode);
        spinnerSleepGraphMode.setAdapter(spinnerSleepGraphModeAdapter);

        initializeChart();

        spinnerSleepGraphMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {

                // Once isFirstTime is false, every spinner selection starts a fetch, including the
                // setSelection(1) call at the end of initializeGraphVariables.
                if (!isFirstTime) {
                    if (pos == 0) // Day
                    {
                        // currentGraphType is the value passed to FetchGraphMeasurementTask. Day,
                        // Week and Month all pass "Day", and only Year passes "MONTH".
                        currentGraphType = "Day";
                        currentGraphModeText = "Day";
                        currentGraphMode = 0;

                        // The worker thread sets currentGraph and then overwrites
                        // currentGraphMode, so the mode set just above holds only until this
                        // thread runs. The same pattern repeats for each position.
                        new Thread(new Runnable() {
                            public void run() {
                                isGraphReset = true;
                                currentGraph = "Day";
                                currentGraphMode = -1;
                            }
                        }).start();
                    } else if (pos == 1) // Week
                    {
                        currentGraphType = "Day";
                        currentGraphModeText = "Week";
                        currentGraphMode = 1;

                        new Thread(new Runnable() {
                            public void run() {
                                isGraphReset = true;
                                currentGraph = "Week";
                                currentGraphMode = -1;
                            }
                        }).start();
                    } else if (pos == 2) // Month
                    {
                        currentGraphType = "Day";
                        currentGraphModeText = "MONTH";
                        currentGraphMode = 2;

                        new Thread(new Runnable() {
                            public void run() {
                                isGraphReset = true;
                                currentGraph = "MONTH";
                                currentGraphMode = -1;
                            }
                        }).start();
                    } else if (pos == 3) // Year
                    {
                        currentGraphType = "MONTH";
                        currentGraphModeText = "Year";
                        currentGraphMode = 3;

                        // For Year the thread leaves currentGraphMode at 2, not -1 as in the other
                        // branches.
                        new Thread(new Runnable() {
                            public void run() {
                                isGraphReset = true;
                                currentGraph = "Year";
                                currentGraphMode = 2;
                            }
                        }).start();
                    }
                    // The fetch runs on the thread pool with no ordering against the worker thread
                    // above, so it may start before currentGraph has changed.
                    new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // This must stay before setSelection(1) so that the initial Week selection passes the
        // isFirstTime check and loads data.
        isFirstTime = false;
        spinnerSleepGraphMode.setSelection(1);
    }

    /**
     * This method is for setting data to the graph and datalist when user select a tab
     *
     * @param mSelectedTab position of the measurement in the sleep measurement list
     */
    void setDataChart(int mSelectedTab) {
        currentPosition = mSelectedTab;
        // mSelectedTab must be a valid index into mSleepMeasurementList; this method does no range
        // check of its own.
        SleepMeasurements mSleepMeasurements = mSleepMeasurementList.get(mSelectedTab);

        int index = GraphDatalistHelper.getLabelIndexForGraphData(sleepTimelineDetails, mSleepMeasurements.getDate());
        // sync the timeline tab with the date of the measurement
        if (index != timelineTabPosition) {
            timelineTabPosition = index;
            // The select happens after 200 ms and rechecks the bounds against timeLineMasterIdList
            // at that moment, since the list may have changed in between.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (timeLineMasterIdList != null) {
                        if (timelineTabPosition < timeLineMasterIdList.size()) {
                            int tabCount = timelineTabPosition;
                            mTabLayoutTimeline.getTabAt(tabCount).select();
                            masterId = timeLineMasterIdList.get(tabCount);
                            loadTimelineChartData(masterId);
                        }
                    }
                }
            }, 200);
        }
        // currentGraph holds one of the literals assigned in the spinner listener. Any other value
        // leaves the index at 0.
        int currentSelectedIndex = 0;

        if (currentGraph == "Day") {
            currentSelectedIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, mSleepMeasurements.getDate());
        } else if (currentGraph == "Week") {
            currentSelectedIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, mSleepMeasurements.getDate());
        } else if (currentGraph == "MONTH") {
            currentSelectedIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, mSleepMeasurements.getDate());
        } else if (currentGraph == "Year") {
            currentSelectedIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, mSleepMeasurements.getDate());
        }

        if (currentSelectedIndex != currentTab) {
            currentTab = currentSelectedIndex;

            // The delayed select also calls selectTab directly, so the graph loads even if the tab
            // was already selected and onTabSelected does not fire.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTabLayout.getTabAt(currentTab).select();
                    selectTab(currentTab);
                }
            }, 200);
        }

        // Enable-Disable Previous and Next Buttons
        enableDisableArrows();
    }

    private void initializeTimeLineVariables() {
        // Time Line Graph
        graphLayoutSleepTimeLine = (LinearLayout) mGraphLayout
                .findViewById(R.id.graphLayoutSleepTimeLine);

        // tabs for graph time line
        mTabLayoutTimeline = (CenteringTabLayout) mGraphLayout.
                findViewById(R.id.slidingTabsSleepTimeLine);
        tvNoDataTimeline = (TextView) mGraphLayout.findViewById(R.id.tvNoDataTimeline);

        //pass "0,0" width & height in measure for wrap_content
        graphLayoutSleepTimeLine.measure(0, 0);
        barWidth = graphLayoutSleepTimeLine.getMeasuredWidth();

        mTabLayoutTimeline
                .setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        timelineTabPosition = tab.getPosition();
                        if (timeLineMasterIdList != null) {
                            if (timelineTabPosition < timeLineMasterIdList.size()) {
                                masterId = timeLineMasterIdList.get(timelineTabPosition);
                                loadTimelineChartData(masterId);

                                // isOriginalClick swallows exactly one selection. A tab selected
                                // by that path loads the chart but does not move the overview and
                                // graph to the matching measurement.
                                if (isOriginalClick) {
                                    isOriginalClick = false;
                                } else {
                                    if (mSleepMeasurementList != null && mSleepMeasurementList.size() > 0) {
                                        if (timelineTabPosition >= 0 && timelineTabPosition < mSleepMeasurementList.size()) {
                                            // Timeline tabs run in the opposite order to
                                            // mSleepMeasurementList. For example, with 5
                                            // measurements, tab 0 maps to index 4 and tab 4 to
                                            // index 0.
                                            int tabCount = mSleepMeasurementList.size() - (timelineTabPosition) - 1;
                                            setInitialData(tabCount);
                                            // setDataChart can in turn move this timeline tab
                                            // again after 200 ms. That happens only when the index
                                            // it computes differs from the current one.
                                            setDataChart(tabCount);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });

        generateSleepTimelineTab();
        loadTimelineChart();

        // Creating bar chart
        mChartTimeline = ChartFactory.getBarChartView(
                getActivity().getApplicationContext(), mDatasetTimeline,
                mRendererTimeline, BarChart.Type.STACKED);

        mChartTimeline.setBackgroundResource(R.color.ilink_white);

        // Sets the renderer's selectable buffer to 20 for the timeline bar chart.
        mRendererTimeline.setSelectableBuffer(20);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        graphLayoutSleepTimeLine.addView(mChartTimeline, params);
        // The first timeline load uses whatever masterId holds at this point. Later loads come
        // from tab selection.
        loadTimelineChartData(masterId);
    }

    /**
     * This method will initialize graph mode array.
     */
    private void initializeGraphArray() {
        // mGraphMode must already hold at least four slots. The order Day, Week, Month, Year
        // matches the spinner positions 0 to 3 handled in the listener.
        mGraphMode[0] = getResources().getString(R.string.GlucoseGraph_Sgmt_Day);
        mGraphMode[1] = getResources().getString(R.string.GlucoseGraph_Sgmt_Week);
        mGraphMode[2] = getResources().getString(R.string.GlucoseGraph_Sgmt_Month);
        mGraphMode[3] = getResources().getString(R.string.GlucoseGraph_Sgmt_Year);
    }

    private void initializeConnectionStatusVariables() {
        connectionStatusLayout = (RelativeLayout) sleepFragment
                .findViewById(R.id.connectionStatusLayoutSleep);
        tvLastConnectedDeviceText = (TextView) sleepFragment
                .findViewById(R.id.tvLastConnectedDeviceTextSleep);
        tvLastConnectedDeviceTimestamp = (TextView) sleepFragment
                .findViewById(R.id.tvLastConnectedDeviceTimeStampSleep);
        imgLastConnectedDeviceIndicator = (ImageView) sleepFragment
                .findViewById(R.id.imgConnectionIndicatorDeviceSleep);

        mDataGridHeader = (LinearLayout) sleepFragment.findViewById(R.id.dataGridHeader);
        imgScrollToTop = (ImageView) sleepFragment.findViewById(R.id.img_scroll_to_top);
        initializeStickyDataListVariable();
        // The sticky header and scroll-to-top button start hidden. The header texts are still
        // filled first, so they are ready when the header is shown.
        mDataGridHeader.setVisibility(View.GONE);
        imgScrollToTop.setVisibility(View.GONE);
        imgScrollToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps the list back to its first row.
                mSleepList.setSelection(0);
            }
        });
    }

    /**
     * This method will initialise the view, which we are using as sticky
     * header.
     */
    private void initializeStickyDataListVariable() {
        tvSleepDataListDateForStickyHeader = (TextView) mDataGridHeader.findViewById(R.id.tvSleepDataListDate);
        tvSleepDataListTimeLineForStickyHeader = (TextView) mDataGridHeader.findViewById(R.id.tvSleepDataListTimeline);
        tvSleepDataListTargetForStickyHeader = (TextView) mDataGridHeader.findViewById(R.id.tvSleepDataListTarget);
        updateViewForStickyHeader();
    }

    /**
     * This method returns the timestamp of the last sleep measurement,
     * moved to the end of that day.
     *
     * @return timestamp, or an empty string if there is none
     */
    private String getLastSleepMeasurementTimestamp() {
        String toReturn = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            if (mSleepDataHelper != null) {
                String tempString = mSleepDataHelper.getLastSleepMeasurementTimestamp();
                // The != "" test compares references, so an empty string that is not the interned
                // literal still reaches the parse step. There the exception handler returns the
                // empty result.
                if (tempString != null && tempString != "") {
                    Calendar tempCald = Calendar.getInstance();
                    tempCald.setTime(sdf.parse(tempString));
                    // Any time on the measured day becomes 23:59:59 of that same day, so the
                    // result covers that whole day. For example, 07:15:00 turns into 23:59:59 on
                    // the same date.
                    tempCald.set(Calendar.HOUR_OF_DAY, 23);
                    tempCald.set(Calendar.MINUTE, 59);
                    tempCald.set(Calendar.SECOND, 59);
                    toReturn = sdf.format(tempCald.getTime());
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            log.error(TAG, e.getMessage());
        }

        return toReturn;
    }

    /**
     * Fills the overview with the measurement at dataPosition. A null or empty list, an index out
     * of range, or a null entry all fall back to the no-data view.
     */
    public void setInitialData(int dataPosition) {
        if (mSleepMeasurementList != null && mSleepMeasurementList.size() > 0) {
            if (dataPosition >= 0 && dataPosition < mSleepMeasurementList.size()) {
                SleepMeasurements msm = mSleepMeasurementList.get(dataPosition);
                Log.e("CALLING", "CALLIONG");
                if (msm != null) {
                    // Any pending runnable on handler is cancelled before the new values are
                    // shown.
                    handler.removeCallbacks(runnable);
                    recordDate = msm.getDate();
                    // If the stored date cannot be parsed, recordDate keeps the raw stored text
                    // and that text is displayed.
                    if (!recordDate.equals("")) {
                        Date tempD = null;
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        try {
                            tempD = sdf.parse(recordDate);
                            sdf = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
                            recordDate = sdf.format(tempD);
                        } catch (ParseException e) {
                            Log.e(TAG, "setInitialData()", e);
                            log.error("setInitialData() - " , e);
                        }
                    }

                    tvMeasurementTimestamp.setText(recordDate);

                    tvCurrentSleepValue.setText(Utilities.convertMinutesIntoTime(msm.getTotalSleep(), false));
                    // The deep-sleep field is set to the total here and then replaced with the
                    // real deep-sleep value further down.
                    tvCurrentDeepSleepTime.setText(Utilities.convertMinutesIntoTime(msm.getTotalSleep(), false));

                    // Calculating Percentage
                    achieved = (int) ((msm.getTotalSleep() * 100.0) / msm.getGoalSleep());
                    // startAngle is reset before callGetScale, so the scale is drawn from the
                    // start for the new value.
                    startAngle = 0;
                    callGetScale();

                    tvCurrentTargetPercentage.setText(achieved + " %");

                    // The colours are set again here because hideTextViewForNoData switches them
                    // to black.
                    setTextColor();

                    tvCurrentTargetSleepValue.setText(Utilities.convertMinutesIntoTime(msm.getGoalSleep(), false));
                    tvCurrentDeepSleepTime.setText(Utilities.convertMinutesIntoTime(msm.getDeepSleep(), false));
                    tvCurrentLightSleepTime.setText(Utilities.convertMinutesIntoTime(msm.getLightSleep(), false));
                    tvCurrentAwakeTime.setText(Utilities.convertMinutesIntoTime(msm.getAwake(), false));
                } else {
                    hideTextViewForNoData();
                }
            } else {
                hideTextViewForNoData();
            }
        } else {
            hideTextViewForNoData();
        }
    }

    private void setTextColor() {

        // setting the proper color for overview
        tvCurrentTargetPercentage.setTextColor(getResources().getColor(R.color.sleep_target_value_color));

        tvCurrentDeepSleepTime.setTextColor(getResources().getColor(R.color.overview_status_unit));
        tvCurrentLightSleepTime.setTextColor(getResources().getColor(R.color.overview_status_unit));
        tvCurrentAwakeTime.setTextColor(getResources().getColor(R.color.overview_status_unit));
    }

    /**
     * this method will clear the measured values,
     * reset the target value and target percentage.
     */
    private void hideTextViewForNoData() {
        tvMeasurementTimestamp.setText("");
        tvCurrentSleepValue.setText("-");
        // With no measurement to show, the target comes from the current user's sensor settings
        // rather than from a record.
        tvCurrentTargetSleepValue.setText(Utilities.convertMinutesIntoTime(Constants.currentUserActivitySensorSettings.getGoalSleep(), false));
        tvCurrentTargetPercentage.setText("-");
        tvCurrentTargetPercentage.setTextColor(Color.BLACK);
        tvCurrentDeepSleepTime.setText("-");
        tvCurrentDeepSleepTime.setTextColor(Color.BLACK);
        tvCurrentLightSleepTime.setText("-");
        tvCurrentLightSleepTime.setTextColor(Color.BLACK);
        tvCurrentAwakeTime.setText("-");
        tvCurrentAwakeTime.setTextColor(Color.BLACK);
        // achieved and startAngle are zeroed before callGetScale, so the scale shows an empty
        // value.
        achieved = 0;
        startAngle = 0;
        callGetScale();
        ivCurrentSleepPercent.setVisibility(View.INVISIBLE);

        // Both arrows are disabled because there is no measurement to step from.
        disablePreviousButton();
        disableNextButton();
    }

    /**
     * This method resets the target value after target change when there are no measurements
     */
    private void resetTextAfterTargetChange() {
        // This runs only when the list is null. With measurements present, the target shown comes
        // from the selected record instead.
        if (mSleepMeasurementList == null) {
            tvCurrentTargetSleepValue.setText(Utilities.convertMinutesIntoTime(
                    Constants.currentUserActivitySensorSettings.getGoalSleep(), false));
        }
    }

    private void updateViewForStickyHeader() {
        // Without an attached activity the resources are not reached, so the header is left
        // unchanged. Each view is also checked because it may not have been looked up yet.
        if (getActivity() != null) {
            if (tvSleepDataListDateForStickyHeader != null) {
                tvSleepDataListDateForStickyHeader.setText(R.string.SleepDatalist_lblDate);
            }

            if (tvSleepDataListTimeLineForStickyHeader != null) {
                tvSleepDataListTimeLineForStickyHeader.setText(R.string.SleepDatalist_lblTimeLine);
            }

            if (tvSleepDataListTargetForStickyHeader != null) {
                // The label gets a literal " (%)" appended, so the unit stays the same in every
                // language.
                tvSleepDataListTargetForStickyHeader.setText(getResources().getString(R.string.SleepDatalist_lblTarget) + " (%)");
            }
        }
    }

    /**
     * Method to refresh the header texts of the data list
     */
    public void updateViewForDataList() {

        if (getActivity() != null) {
            if (tvSleepDataListDate != null) {
                tvSleepDataListDate.setText(R.string.SleepDatalist_lblDate);
            }

            if (tvSleepDataListTimeLine != null) {
                tvSleepDataListTimeLine.setText(R.string.SleepDatalist_lblTimeLine);
            }

            if (tvSleepDataListTarget != null) {
                tvSleepDataListTarget.setText(getResources().getString(R.string.SleepDatalist_lblTarget) + " (%)");
            }
        }
    }

}
