package com.cydezo.deviceClass.sleep;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.cydezo.common.SettingsInfoScreen;
import com.cydezo.common.utility.Utility;
import com.cydezo.common.utility.extendedControls.BottomsheetAddMeasurementOrDevice;
import com.cydezo.common.utility.extendedControls.GraphView;
import com.cydezo.common.utility.extendedControls.SHCDataPickerDialog;
import com.cydezo.common.utility.extendedControls.SHCProgressIndicatorView;
import com.cydezo.common.utility.extendedControls.SHCTextView;
import com.cydezo.common.utility.extendedControls.SHCThreading;
import com.cydezo.common.utility.graphHelper.GraphDataClass;
import com.cydezo.common.utility.graphHelper.GraphDataKT;
import com.cydezo.common.utility.graphHelper.GraphDateClass;
import com.cydezo.common.utility.helperClass.GraphDatalistHelper;
import com.cydezo.common.utility.helperClass.callbacks.OverviewDataUpdateEvent;
import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.deviceClass.dashboard.SHCActivityKt;
import com.cydezo.settings.ActivityMyDevicesCategory;
import com.cydezo.targetSettings.TargetSettingScreen;
import com.dalnenor.bleapi.events.ActivitySensorDataTransfered;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.google.android.material.tabs.TabLayout;
import com.obbetia.connect.healthmanager.core.json.SleepAverage;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.obbetia.connect.healthmanager.helperclasses.Constants;
import com.squareup.otto.Subscribe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import de.elmetix.healthcoach.R;

/**
 * Sleep screen of the overview: the selected night (total, deep, light and awake time against the
 * sleep target, with previous/next), a Day/Week/Month/Year chart with a period picker and the list
 * of the nights in the chosen period. A row opens SleepUpdateData for editing; the toolbar's add
 * button opens it for a new night.
 */
public class SleepFragmentNew extends Fragment implements View.OnClickListener {

    private static final String TAG = "SleepFragmentNew";
    private final Logger log = LoggerFactory.getLogger(SleepFragmentNew.class);

    /** Request codes of SleepUpdateData: a new night, and an edited or deleted one. */
    public static final int REQUEST_ADD_SLEEP = 1017;
    public static final int REQUEST_UPDATE_SLEEP = 1018;

    private static final long ONE_DAY = 24L * 60 * 60 * 1000;
    private final int OVERVIEW_RECORDS_LIMIT = 10;

    private View sleepFragment;
    private ListView mSleepList;
    private LinearLayout mDataGridHeader;
    private View mDatalistFooterview;
    private RelativeLayout connectionStatusLayoutCommon;
    private TextView tvLastConnectedDeviceText;

    private LinearLayout mOverviewLayout;
    private CardView mGraphLayout;
    private LinearLayout mDataHeaderLayout;
    private LinearLayout llHeaderView;

    private TextView tvMeasurementTimestamp;
    private TextView tvCurrentSleepValue;
    private TextView tvCurrentTargetSleepValue;
    private TextView tvCurrentDeepSleepTime;
    private TextView tvCurrentLightSleepTime;
    private TextView tvCurrentAwakeTime;
    private LinearLayout layoutSleepPrevious;
    private LinearLayout layoutSleepNext;
    private SHCProgressIndicatorView shcSleepGoalProgress;

    private GraphView sleepGraphView;
    private TabLayout tbDaysFilterGraph;
    private SHCTextView tvSleepPeriodChanger;
    private SHCDataPickerDialog shcDataPickerDialog;

    private SleepDataHelper mSleepDataHelper;
    private SharedPreferences sharedPreferences;
    private Typeface robotoCondensedRegular;
    private BleApi mBleApi = null;
    private final Handler mHandler = new Handler();
    private Runnable runnable = null;

    private SleepListAdapter mAdapter;
    private final List<SleepItem> mSleepItems = new ArrayList<>();
    private ArrayList<SleepMeasurements> mSleepMeasurementList = new ArrayList<>();

    private ArrayList<GraphDateClass> graphDateClassesForDay = new ArrayList<>();
    private ArrayList<GraphDateClass> graphDateClassesForWeek = new ArrayList<>();
    private ArrayList<GraphDateClass> graphDateClassesForMonth = new ArrayList<>();
    private ArrayList<GraphDateClass> graphDateClassesForYear = new ArrayList<>();
    private final ArrayList<GraphDateClass> arrSpinnerGraphDate = new ArrayList<>();
    private final ArrayList<SleepAverage> graphDatas = new ArrayList<>();
    ArrayList<GraphDataKT> graphDataArr = new ArrayList<>();

    /** "Day", "Week", "MONTH" or "Year", the spelling GraphDatalistHelper and SleepDataHelper use. */
    private String currentGraphModeText = "Week";
    /** Grouping handed to SleepDataHelper.getChartGraphData: 2 groups the year by month, -1 none. */
    private int currentGraphMode = -1;
    private int currentTab = 0;
    private int selectedPeriodPos = 0;
    private int lastSelectedTab = 0;
    private boolean isNoDataForGraphAndDatalist = true;
    private boolean isRecordUpdatedForGraphAndDatalist = false;

    private boolean isDayMode = false;
    private String yAxisType = "time";
    private String graphMinRange = "0";
    private String graphMaxRange = "0";
    private int graphYGap = 1;
    private int stepSkipFromX = 0;
    private int xGapCalculate = 0;
    private int goal = 0;

    private int currentPosition = 0;
    private int noOfMeasurements = 0;
    private int overViewCurrentMeasurementId = -1;
    private float achieved = 0.0f;

    /**
     * One row of the screen's list: the OVERVIEW, GRAPH and LIST_HEADER rows come first and carry
     * no measurement, each LIST row carries one night.
     */
    private class SleepItem implements Comparable<SleepItem> {
        public static final int OVERVIEW = 0;
        public static final int GRAPH = 1;
        public static final int LIST_HEADER = 2;
        public static final int LIST = 3;
        public static final int NUMBER_OF_VIEWS = 4;
        public static final int DEFAULT_SIZE = 3;

        public SleepMeasurements measurement;
        public int viewType;

        public SleepItem(SleepMeasurements measurement, int viewType) {
            this.measurement = measurement;
            this.viewType = viewType;
        }

        @Override
        public int compareTo(SleepItem item) {
            if (item.viewType == LIST) {
                return (int) ((item.measurement.getMeasurementTimeStamp() / 1000) - (measurement.getMeasurementTimeStamp() / 1000));
            }
            return 1;
        }
    }

    /** Paging request for the overview: nights before the given date, up to limit. */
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

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        sleepFragment = inflater.inflate(R.layout.sleep_fragment, container, false);
        SHCActivityKt.configureWindow(requireContext(), getActivity().getWindow(), Enumeration.WindowColor.MAIN_BG_BLUEGRAY);

        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            try {
                mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
            } catch (BleNotEnableException e) {
                log.error("Ble feature is not enabled." + e.getMessage());
            } catch (BleNotSupportedException e) {
                log.error("Ble feature is not supported. " + e.getMessage());
            }
        }
        initVariables();
        initializeConnectionStatusVariables();
        initializeDataListingVariables();
        loadData();
        return sleepFragment;
    }

    public void initVariables() {
        mSleepDataHelper = new SleepDataHelper(getActivity());
        sharedPreferences = getActivity().getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);
        robotoCondensedRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/inter_regular.ttf");

        mSleepItems.add(new SleepItem(null, SleepItem.OVERVIEW));
        mSleepItems.add(new SleepItem(null, SleepItem.GRAPH));
        mSleepItems.add(new SleepItem(null, SleepItem.LIST_HEADER));
        mSleepList = sleepFragment.findViewById(R.id.sleepList);
    }

    public void loadData() {
        mSleepList.addFooterView(mDatalistFooterview);
        mSleepList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Once the overview and the chart have scrolled away, the list header stays pinned.
                if (firstVisibleItem > 1) {
                    mDataGridHeader.setVisibility(View.VISIBLE);
                } else {
                    mDataGridHeader.setVisibility(View.GONE);
                }
            }
        });
        mAdapter = new SleepListAdapter(getActivity(), mSleepItems);
        mSleepList.setAdapter(mAdapter);

        Utility.updateToolbar(getActivity(), 3, new SleepUpdateData(), getResources().getString(R.string.SleepDatalist_lblSleep),
                new BottomsheetAddMeasurementOrDevice.OnAddMeasurementorDeviceClickListener() {
                    @Override
                    public void onAddDeviceClicked() {
                        openDeviceScreen();
                    }

                    @Override
                    public void onAddMeasurementClicked() {
                        openDataEditScreen();
                    }
                });
    }

    private void openDeviceScreen() {
        Intent intent = new Intent(requireActivity(), ActivityMyDevicesCategory.class);
        // Sleep is recorded by the activity sensor, so the activity device class is offered.
        intent.putExtra("deviceScreenClass", Enumeration.DeviceScreenClass.Activity.getDeviceClass());
        startActivity(intent);
    }

    private void initializeConnectionStatusVariables() {
        mDataGridHeader = sleepFragment.findViewById(R.id.dataGridHeader);
        mDataGridHeader.setVisibility(View.GONE);
    }

    private void initializeDataListingVariables() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDatalistFooterview = inflater.inflate(R.layout.footer_layout, mSleepList, false);
        connectionStatusLayoutCommon = mDatalistFooterview.findViewById(R.id.connectionStatusLayoutCommon);
        tvLastConnectedDeviceText = mDatalistFooterview.findViewById(R.id.tvLastConnectedDeviceText);
    }

    private void initializeOverviewVariables() {
        tvMeasurementTimestamp = mOverviewLayout.findViewById(R.id.tvSleepCurrentTimestamp);
        tvCurrentSleepValue = mOverviewLayout.findViewById(R.id.tvCurrentSleepValue);
        tvCurrentTargetSleepValue = mOverviewLayout.findViewById(R.id.tvCurrentTargetSleepValue);
        tvCurrentDeepSleepTime = mOverviewLayout.findViewById(R.id.tvCurrentDeepSleepTime);
        tvCurrentLightSleepTime = mOverviewLayout.findViewById(R.id.tvCurrentLightSleepTime);
        tvCurrentAwakeTime = mOverviewLayout.findViewById(R.id.tvCurrentAwakeTime);
        layoutSleepPrevious = mOverviewLayout.findViewById(R.id.layoutSleepPrevious);
        layoutSleepNext = mOverviewLayout.findViewById(R.id.layoutSleepNext);
        shcSleepGoalProgress = mOverviewLayout.findViewById(R.id.shcSleepGoalProgress);
        RelativeLayout goalRootLayout = mOverviewLayout.findViewById(R.id.goalRootLayout);
        ImageView ivWHOInfoScreen = mOverviewLayout.findViewById(R.id.ivWHOInfoScreen);

        layoutSleepPrevious.setOnClickListener(this);
        layoutSleepNext.setOnClickListener(this);
        ivWHOInfoScreen.setOnClickListener(this);
        goalRootLayout.setOnClickListener(this);
    }

    private void initializeDatalistVariables() {
        llHeaderView = mDataHeaderLayout.findViewById(R.id.llHeaderView);
    }

    private void addTab(String tabName) {
        tbDaysFilterGraph.addTab(tbDaysFilterGraph.newTab().setText(tabName));
    }

    private void initializeGraphVariables() {
        sleepGraphView = mGraphLayout.findViewById(R.id.sleepGraphView);
        tbDaysFilterGraph = mGraphLayout.findViewById(R.id.tbDaysFilterGraph);
        tvSleepPeriodChanger = mGraphLayout.findViewById(R.id.tvSleepPeriodChanger);
        if (tbDaysFilterGraph.getTabCount() > 0) {
            tbDaysFilterGraph.removeAllTabs();
        }
        tbDaysFilterGraph.clearOnTabSelectedListeners();
        addTab(getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Day));
        addTab(getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Week));
        addTab(getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Month));
        addTab(getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Year));
        for (int i = 0; i < tbDaysFilterGraph.getChildCount(); i++) {
            if (tbDaysFilterGraph.getChildAt(i) instanceof LinearLayout) {
                LinearLayout strip = (LinearLayout) tbDaysFilterGraph.getChildAt(i);
                strip.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                GradientDrawable divider = new GradientDrawable();
                divider.setColor(getResources().getColor(com.dalnenor.bleapi.R.color.common_LightPetrol, null));
                divider.setSize(1, 0);
                strip.setDividerPadding(22);
                strip.setDividerDrawable(divider);
            }
        }
        shcDataPickerDialog = new SHCDataPickerDialog(getContext(), new SHCDataPickerDialog.DataSet() {
            @Override
            public void onDataSetConfirm(String message, int position) {
            }

            @Override
            public void onDataSetConfirmWithTextView(String message, int position, TextView textView) {
                tvSleepPeriodChanger.setText(message);
                selectedPeriodPos = position;
                currentTab = position;
                selectTab(position);
            }

            @Override
            public void onDataSetCancel() {
            }

            @Override
            public void onRefreshed(String message, int position) {
                tvSleepPeriodChanger.setText(message);
                if (position != -1) {
                    currentTab = position;
                    selectTab(position);
                }
            }
        }, arrSpinnerGraphDate, tvSleepPeriodChanger, true);
        tvSleepPeriodChanger.setOnClickListener(view -> shcDataPickerDialog.showDataPicker(tvSleepPeriodChanger));

        tbDaysFilterGraph.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setGraphMode(tab.getPosition());
                new FetchGraphMeasurementTask().execute(currentGraphModeText);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The screen opens on the week, as its siblings do; selecting the tab loads its periods.
        tbDaysFilterGraph.getTabAt(1).select();
    }

    /**
     * Tab position 0 day, 1 week, 2 month, 3 year. The year chart asks for one average per month
     * (grouping 2); the other periods list the nights themselves (-1).
     */
    private void setGraphMode(int tabPosition) {
        if (tabPosition == 0) {
            currentGraphModeText = GraphDatalistHelper.DAY;
            currentGraphMode = -1;
        } else if (tabPosition == 2) {
            currentGraphModeText = GraphDatalistHelper.MONTH;
            currentGraphMode = -1;
        } else if (tabPosition == 3) {
            currentGraphModeText = GraphDatalistHelper.YEAR;
            currentGraphMode = 2;
        } else {
            currentGraphModeText = GraphDatalistHelper.WEEK;
            currentGraphMode = -1;
        }
        isDayMode = tabPosition == 0;
    }

    private ArrayList<GraphDateClass> periodsOfCurrentMode() {
        switch (currentGraphModeText) {
            case GraphDatalistHelper.DAY:
                return graphDateClassesForDay;
            case GraphDatalistHelper.MONTH:
                return graphDateClassesForMonth;
            case GraphDatalistHelper.YEAR:
                return graphDateClassesForYear;
            default:
                return graphDateClassesForWeek;
        }
    }

    /**
     * The period shown: the picked one, or with no stored periods the current day, week (the
     * last seven days), month or year. Both ends are full timestamps, as the sleep dates are.
     */
    GraphDateClass getSelectedPeriod() {
        ArrayList<GraphDateClass> periods = periodsOfCurrentMode();
        if (periods != null && periods.size() > currentTab && currentTab >= 0) {
            return periods.get(currentTab);
        }
        Calendar cal = Calendar.getInstance();
        Date end = GraphDatalistHelper.getMaximumOfDay(cal.getTime());
        Date start;
        if (currentGraphModeText.equals(GraphDatalistHelper.DAY)) {
            start = GraphDatalistHelper.getMinimumOfDay(cal.getTime());
        } else if (currentGraphModeText.equals(GraphDatalistHelper.MONTH)) {
            start = GraphDatalistHelper.getMinimumOfMonth(cal.getTime());
            end = GraphDatalistHelper.getMaximumOfMonth(cal.getTime());
        } else if (currentGraphModeText.equals(GraphDatalistHelper.YEAR)) {
            start = GraphDatalistHelper.getMinimumOfYear(cal.getTime());
            end = GraphDatalistHelper.getMaximumOfYear(cal.getTime());
        } else {
            cal.add(Calendar.DATE, -6);
            start = GraphDatalistHelper.getMinimumOfDay(cal.getTime());
        }
        GraphDateClass period = new GraphDateClass();
        period.setShowDate("");
        period.setStartDate(Constants.FORMATTER_HELPER.getDfymdhmsDash().format(start));
        period.setEndDate(Constants.FORMATTER_HELPER.getDfymdhmsDash().format(end));
        return period;
    }

    /** Shows the period at startPos: its nights in the list and in the chart. */
    private void selectTab(int startPos) {
        GraphDateClass period = getSelectedPeriod();
        new FetchCountOfSleepMeasurementTaskForDatalistByDate().execute(period);
        fillData();
        lastSelectedTab = startPos;
    }

    public void fillData() {
        GraphDateClass period = getSelectedPeriod();
        goal = com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalSleep();
        GraphDataClass graphDataClass = new GraphDataClass();
        graphDataClass.setType(currentGraphModeText);
        graphDataClass.setCurrentGraphMode(currentGraphMode);
        graphDataClass.setGraphType("Sleep");
        graphDataClass.setStartDate(period.getStartDate());
        graphDataClass.setEndDate(period.getEndDate());
        new FetchGraphDataTask().execute(graphDataClass);
    }

    /**
     * Level of a sleep sample in the day chart, from its byte value as the activity sensor sends
     * it: below 16 deep sleep, below 32 light sleep, else awake. The chart draws level 1 tallest
     * in the deep colour, 2 light, 3 awake (3 minus the SleepType value).
     */
    static int getSleepLevel(int byteValue) {
        Enumeration.SleepType type;
        if (byteValue < 16) {
            type = Enumeration.SleepType.DEEPSLEEP;
        } else if (byteValue < 32) {
            type = Enumeration.SleepType.LIGHTSLEEP;
        } else {
            type = Enumeration.SleepType.AWAKE;
        }
        return 3 - type.getValue();
    }

    /** First instant of the chart column a night or month average belongs to. */
    private long getColumnDate(SleepAverage item) throws ParseException {
        if (item.getDate() != null && !item.getDate().equals("")) {
            Date date = Constants.FORMATTER_HELPER.getDfymdDash().parse(item.getDate());
            return GraphDatalistHelper.getMinimumOfDay(date).getTime();
        }
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(item.getYear(), item.getMonth() - 1, 1);
        return cal.getTimeInMillis();
    }

    /**
     * Builds the chart series. Day: one point per sleep sample with its level. Week, month and
     * year: one column per day (per month for the year) stacked from three series, total
     * (awake on top), light plus deep, and deep, as times "HH:mm"; days without a night stay
     * "00:00".
     */
    public void setXAxisLabels(ArrayList<SleepAverage> sleepAverages, String mode) {
        graphDataArr = new ArrayList<>();
        try {
            if (mode.equals(GraphDatalistHelper.DAY)) {
                isDayMode = true;
                yAxisType = "";
                stepSkipFromX = 11;
                xGapCalculate = 0;
                SimpleDateFormat sdfX = new SimpleDateFormat("HH:mm", Constants.FORMATTER_HELPER.getCentralLocale());
                JSONArray levels = new JSONArray();
                for (SleepAverage sample : sleepAverages) {
                    JSONObject point = new JSONObject();
                    Date time = Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(sample.getDatetime());
                    point.put("X", sdfX.format(time));
                    point.put("Yvalue", getSleepLevel(sample.getByteValue()));
                    point.put("SleepGoalValue", 0);
                    levels.put(point);
                }
                graphDataArr.add(new GraphDataKT(levels));
                return;
            }

            isDayMode = false;
            yAxisType = "time";
            GraphDateClass period = getSelectedPeriod();
            Date startDate = Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(period.getStartDate());
            Date endDate = Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(period.getEndDate());
            List<Long> columns = new ArrayList<>();
            SimpleDateFormat sdfX;
            if (mode.equals(GraphDatalistHelper.YEAR)) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(GraphDatalistHelper.getMinimumOfMonth(startDate));
                while (!cal.getTime().after(endDate)) {
                    columns.add(cal.getTimeInMillis());
                    cal.add(Calendar.MONTH, 1);
                }
                sdfX = new SimpleDateFormat(GraphDatalistHelper.getYearFormat(0, 2, 0), Constants.FORMATTER_HELPER.getCentralLocale());
                stepSkipFromX = 0;
            } else {
                Calendar cal = Calendar.getInstance();
                cal.setTime(GraphDatalistHelper.getMinimumOfDay(startDate));
                while (!cal.getTime().after(endDate)) {
                    columns.add(cal.getTimeInMillis());
                    cal.add(Calendar.DATE, 1);
                }
                if (mode.equals(GraphDatalistHelper.WEEK)) {
                    sdfX = new SimpleDateFormat("EEE", Constants.FORMATTER_HELPER.getCentralLocale());
                    stepSkipFromX = 0;
                } else {
                    sdfX = new SimpleDateFormat("dd", Constants.FORMATTER_HELPER.getCentralLocale());
                    stepSkipFromX = 6;
                }
            }
            xGapCalculate = 0;

            JSONArray totalArray = new JSONArray();
            JSONArray lightArray = new JSONArray();
            JSONArray deepArray = new JSONArray();
            for (long column : columns) {
                double deep = 0;
                double light = 0;
                double awake = 0;
                int goalOfColumn = goal;
                for (SleepAverage item : sleepAverages) {
                    if (getColumnDate(item) == column) {
                        deep = item.getDeepSleep();
                        light = item.getLightSleep();
                        awake = item.getAwake();
                        goalOfColumn = item.getGoalSleepValue();
                    }
                }
                String x = sdfX.format(new Date(column));
                totalArray.put(sleepPoint(x, deep + light + awake, goalOfColumn));
                lightArray.put(sleepPoint(x, deep + light, goalOfColumn));
                deepArray.put(sleepPoint(x, deep, goalOfColumn));
            }
            graphDataArr.add(new GraphDataKT(totalArray));
            graphDataArr.add(new GraphDataKT(lightArray));
            graphDataArr.add(new GraphDataKT(deepArray));
        } catch (ParseException | JSONException e) {
            log.error("setXAxisLabels() - ", e);
        }
    }

    private JSONObject sleepPoint(String x, double minutes, int goalMinutes) throws JSONException {
        JSONObject point = new JSONObject();
        point.put("X", x);
        point.put("Yvalue", minutes <= 0 ? "00:00" : Utilities.convertMinutesIntoTime((int) Math.round(minutes), true));
        point.put("SleepGoalValue", goalMinutes);
        return point;
    }

    /**
     * The time axis runs from 0 to the whole hour above the longest night or the target (at least
     * 8 h), one grid line an hour. The day chart has the three fixed sleep levels.
     */
    public void setYAxisLabels(ArrayList<SleepAverage> sleepAverages, String mode) {
        graphYGap = 1;
        graphMinRange = "0";
        if (mode.equals(GraphDatalistHelper.DAY)) {
            graphMaxRange = "3";
            return;
        }
        graphMaxRange = String.valueOf(getMaxHours(sleepAverages, goal));
    }

    /** Whole hours the time axis needs for the given nights and target in minutes. */
    static int getMaxHours(List<SleepAverage> sleepAverages, int goalMinutes) {
        double maxMinutes = goalMinutes;
        for (SleepAverage item : sleepAverages) {
            maxMinutes = Math.max(maxMinutes, item.getDeepSleep() + item.getLightSleep() + item.getAwake());
        }
        return Math.max(8, (int) Math.ceil(maxMinutes / 60.0) + 1);
    }

    private void setGraphViewProperty() {
        if (sleepGraphView == null) {
            return;
        }
        sleepGraphView.setCurrentXAxisLoadFor(currentGraphModeText);
        sleepGraphView.setColorsData(new int[]{R.color.sleep_graph_awake_bar, R.color.sleep_graph_light_sleep_bar, R.color.sleep_graph_deep_sleep_bar});
        sleepGraphView.setGraphTitle(GraphView.GraphTitle.SLEEP.toString());
        sleepGraphView.setBarYAxisType(yAxisType);
        sleepGraphView.setBarMinRange(graphMinRange);
        sleepGraphView.setBarMaxRange(graphMaxRange, graphYGap);
        sleepGraphView.setBarStepSkipfromY(0);
        sleepGraphView.setHour12(true);
        sleepGraphView.setyAxisNumberFormat("integer");
        if (getActivity() != null && isAdded()) {
            sleepGraphView.setLabelDataSize(getResources().getDimension(R.dimen.graph_axis_text));
            sleepGraphView.setLabelDataColor(ContextCompat.getColor(getActivity(), com.dalnenor.bleapi.R.color.graph_axis_text));
        }
        sleepGraphView.setLabelTypeface(robotoCondensedRegular);
        sleepGraphView.setBarStepSkipfromX(stepSkipFromX);
        sleepGraphView.setxGapCalculate(xGapCalculate);
        sleepGraphView.setTargetValue(goal);
        sleepGraphView.setTargetLineDisplay(!isDayMode && goal > 0);
        sleepGraphView.setDayMode(isDayMode);
        sleepGraphView.setOnlyHourDisplay(true);
        sleepGraphView.setyLineRatioData(new double[]{10.5 * 2, 0, 15 * 2});
        sleepGraphView.setGraphTotalHeight(mGraphLayout.getHeight());
        sleepGraphView.setArrGraphData(graphDataArr);
    }

    /** An empty chart over the shown period, so its axes and columns still show. */
    private void emptyGraphViewData() {
        graphDatas.clear();
        setXAxisLabels(graphDatas, currentGraphModeText);
        setYAxisLabels(graphDatas, currentGraphModeText);
        setGraphViewProperty();
    }

    private String getLastSleepMeasurementTimestamp() {
        String endOfDay = "";
        try {
            String last = mSleepDataHelper.getLastSleepMeasurementTimestamp();
            if (last != null && !last.equals("")) {
                endOfDay = Constants.FORMATTER_HELPER.getDfymdhmsDash().format(
                        GraphDatalistHelper.getMaximumOfDay(Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(last)));
            }
        } catch (Exception e) {
            log.error(TAG + " getLastSleepMeasurementTimestamp() - ", e);
        }
        return endOfDay;
    }

    /** Shows the night at position in the overview: date, total, the three phases and the target. */
    public void setInitialData(int position) {
        if (mSleepMeasurementList == null || position < 0 || position >= mSleepMeasurementList.size()) {
            hideTextViewForNoData();
            return;
        }
        SleepMeasurements night = mSleepMeasurementList.get(position);
        overViewCurrentMeasurementId = night.getSleepMasterId();
        String recordDate = night.getDate();
        try {
            recordDate = Constants.FORMATTER_HELPER.getDateFormat().format(Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(recordDate));
        } catch (ParseException e) {
            log.error("setInitialData() - ", e);
        }
        tvMeasurementTimestamp.setText(recordDate);
        tvCurrentSleepValue.setText(Utilities.convertMinutesIntoTime(night.getTotalSleep(), false));
        tvCurrentTargetSleepValue.setText(Utilities.convertMinutesIntoTime(night.getGoalSleep(), false));
        tvCurrentDeepSleepTime.setText(Utilities.convertMinutesIntoTime(night.getDeepSleep(), false));
        tvCurrentLightSleepTime.setText(Utilities.convertMinutesIntoTime(night.getLightSleep(), false));
        tvCurrentAwakeTime.setText(Utilities.convertMinutesIntoTime(night.getAwake(), false));
        achieved = getAchievedPercentage(night.getTotalSleep(), night.getGoalSleep());
        setTextColor();
        callGetScale();
    }

    /** Share of the target slept, in percent; 0 without a target. */
    static float getAchievedPercentage(int totalSleepMinutes, int goalMinutes) {
        if (goalMinutes <= 0) {
            return 0;
        }
        return (totalSleepMinutes * 100.0f) / goalMinutes;
    }

    private void setTextColor() {
        int color = ContextCompat.getColor(requireContext(), com.dalnenor.bleapi.R.color.common_Petrol);
        tvCurrentDeepSleepTime.setTextColor(color);
        tvCurrentLightSleepTime.setTextColor(color);
        tvCurrentAwakeTime.setTextColor(color);
    }

    private void hideTextViewForNoData() {
        tvMeasurementTimestamp.setText(com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(new Date(), Constants.DATE_FORMAT, false));
        tvCurrentSleepValue.setText("-");
        tvCurrentTargetSleepValue.setText(Utilities.convertMinutesIntoTime(
                com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalSleep(), false));
        tvCurrentDeepSleepTime.setText("-");
        tvCurrentDeepSleepTime.setTextColor(Color.BLACK);
        tvCurrentLightSleepTime.setText("-");
        tvCurrentLightSleepTime.setTextColor(Color.BLACK);
        tvCurrentAwakeTime.setText("-");
        tvCurrentAwakeTime.setTextColor(Color.BLACK);
        achieved = 0;
        callGetScale();
        disablePreviousButton();
        disableNextButton();
    }

    private void callGetScale() {
        if (runnable != null) {
            mHandler.post(runnable);
        }
    }

    private void disablePreviousButton() {
        layoutSleepPrevious.setEnabled(false);
        layoutSleepPrevious.setAlpha(0.3f);
    }

    private void enablePreviousButton() {
        layoutSleepPrevious.setEnabled(true);
        layoutSleepPrevious.setAlpha(1f);
    }

    private void disableNextButton() {
        layoutSleepNext.setEnabled(false);
        layoutSleepNext.setAlpha(0.3f);
    }

    private void enableNextButton() {
        layoutSleepNext.setEnabled(true);
        layoutSleepNext.setAlpha(1f);
    }

    /** Next is off on the newest night, previous on the oldest of all stored nights. */
    private void enableDisableArrows() {
        if (mSleepMeasurementList != null && mSleepMeasurementList.size() > 0) {
            if (currentPosition == 0) {
                disableNextButton();
            } else {
                enableNextButton();
            }
            if (currentPosition + 1 >= noOfMeasurements) {
                disablePreviousButton();
            } else {
                enablePreviousButton();
            }
        } else {
            disableNextButton();
            disablePreviousButton();
        }
    }

    private void onPreviousClick() {
        if (mSleepMeasurementList == null || mSleepMeasurementList.isEmpty()) {
            return;
        }
        currentPosition++;
        if (currentPosition > mSleepMeasurementList.size() - 1) {
            // Past the loaded nights: load the next older ones.
            SleepMeasurements oldest = mSleepMeasurementList.get(mSleepMeasurementList.size() - 1);
            MeasurementParam param = new MeasurementParam();
            param.setId(oldest.getSleepMasterId());
            param.setMeasurementDate(oldest.getDate());
            param.setLimit(OVERVIEW_RECORDS_LIMIT);
            new FetchSleepMeasurementTask().execute(param);
        } else {
            setInitialData(currentPosition);
            enableDisableArrows();
        }
    }

    private void onNextClick() {
        if (currentPosition > 0) {
            currentPosition--;
            setInitialData(currentPosition);
        }
        enableDisableArrows();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layoutSleepPrevious) {
            onPreviousClick();
        } else if (v.getId() == R.id.layoutSleepNext) {
            onNextClick();
        } else if (v.getId() == R.id.ivWHOInfoScreen) {
            moveNextWHOScreen();
        } else if (v.getId() == R.id.goalRootLayout) {
            moveNextGoalScreen();
        }
    }

    public void moveNextWHOScreen() {
        Intent intent = new Intent(getActivity(), SettingsInfoScreen.class);
        intent.putExtra("currentCheckpoint", 3);
        startActivity(intent);
    }

    public void moveNextGoalScreen() {
        startActivity(new Intent(getActivity(), TargetSettingScreen.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            if (mSleepDataHelper == null) {
                mSleepDataHelper = new SleepDataHelper(getActivity());
            }
            setConnectionStatus();
        }
        BleApi.getNotificationInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BleApi.getNotificationInstance().unregister(this);
    }

    private void setConnectionStatus() {
        if (connectionStatusLayoutCommon == null) {
            return;
        }
        if (sharedPreferences != null && sharedPreferences.getString("LastConnectedDeviceNameActivitySensor", null) != null
                && sharedPreferences.getString("LastConnectedDeviceMacActivitySensor", null) != null) {
            connectionStatusLayoutCommon.setVisibility(View.VISIBLE);
            String status;
            if (sharedPreferences.getBoolean("ConnectionStatusActivitySensor", false)) {
                status = getResources().getString(com.dalnenor.bleapi.R.string.ScaleOverview_Connection_Status_Connected);
            } else {
                status = Utility.getFormattedConnectionStatusTime(new Date(sharedPreferences.getLong("LastConnectionTimeStampActivitySensor", 0)), false);
            }
            tvLastConnectedDeviceText.setText(getResources().getString(com.dalnenor.bleapi.R.string.ActivitySensorOverview_Connection_Status_Default_Message) + " " + status);
        } else {
            connectionStatusLayoutCommon.setVisibility(View.INVISIBLE);
        }
    }

    /** Opens SleepUpdateData for a new night; its result comes back through the host activity. */
    private void openDataEditScreen() {
        com.obbetia.connect.healthmanager.core.util.Constants.IS_NEW_TASK = true;
        com.obbetia.connect.healthmanager.core.util.Constants.activityContext = getActivity();
        Intent intent = new Intent(getActivity(), SleepUpdateData.class);
        intent.putExtra("isUpdatedRecord", false);
        intent.putExtra("orientation", 0);
        getActivity().startActivityForResult(intent, REQUEST_ADD_SLEEP);
    }

    private void openDataUpdateScreen(SleepMeasurements measurement, int position) {
        com.obbetia.connect.healthmanager.core.util.Constants.IS_NEW_TASK = true;
        com.obbetia.connect.healthmanager.core.util.Constants.activityContext = getActivity();
        Intent intent = new Intent(getActivity(), SleepUpdateData.class);
        intent.putExtra("isUpdatedRecord", true);
        intent.putExtra("id", measurement.getSleepMasterId());
        intent.putExtra("orientation", 0);
        intent.putExtra("dataListPositionSleep", position);
        intent.putExtra("currentPosition", currentPosition);
        getActivity().startActivityForResult(intent, REQUEST_UPDATE_SLEEP);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != -1 || data == null) {
            return;
        }
        if (requestCode == REQUEST_ADD_SLEEP) {
            // A new night is shown first and the newest period is selected.
            currentPosition = 0;
            overViewCurrentMeasurementId = -1;
            isRecordUpdatedForGraphAndDatalist = false;
            reload();
        } else if (requestCode == REQUEST_UPDATE_SLEEP) {
            if ("Delete".equals(data.getStringExtra("operation"))) {
                overViewCurrentMeasurementId = -1;
                if (currentPosition > 0) {
                    currentPosition--;
                }
            }
            // The edited night keeps its place in the overview and the period stays selected.
            isRecordUpdatedForGraphAndDatalist = true;
            reload();
        }
    }

    private void reload() {
        mSleepMeasurementList.clear();
        initOverviewLayout();
        if (mGraphLayout != null) {
            new FetchGraphMeasurementTask().execute(currentGraphModeText);
        }
    }

    @Subscribe
    public void onAS80DataTransferFinish(final ActivitySensorDataTransfered event) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            currentPosition = 0;
            overViewCurrentMeasurementId = -1;
            isRecordUpdatedForGraphAndDatalist = false;
            reload();
        });
    }

    @Subscribe
    public void onOverviewDataUpdate(final OverviewDataUpdateEvent event) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            if (event.isSleepDataUpdated()) {
                currentPosition = 0;
                overViewCurrentMeasurementId = -1;
                isRecordUpdatedForGraphAndDatalist = false;
                reload();
            } else if (event.isSettingsUpdated()) {
                isRecordUpdatedForGraphAndDatalist = true;
                reload();
            }
        });
    }

    private void initOverviewLayout() {
        if (mOverviewLayout == null) {
            return;
        }
        noOfMeasurements = mSleepDataHelper.getMeasurementsCount();
        initializeOverviewVariables();
        String lastTimestamp = getLastSleepMeasurementTimestamp();
        if (!lastTimestamp.equals("")) {
            MeasurementParam param = new MeasurementParam();
            param.setId(-1);
            param.setMeasurementDate(lastTimestamp);
            param.setLimit(Math.max(OVERVIEW_RECORDS_LIMIT, currentPosition + 1));
            new FetchSleepMeasurementTask().execute(param);
        } else {
            hideTextViewForNoData();
        }
    }

    private void initFilterGraphDataListLayout() {
        initializeGraphVariables();
        runnable = () -> {
            if (isAdded() && shcSleepGoalProgress != null) {
                shcSleepGoalProgress.setProgress(achieved, true);
            }
        };
    }

    private void clearSleepItems() {
        while (mSleepItems.size() > SleepItem.DEFAULT_SIZE) {
            mSleepItems.remove(SleepItem.DEFAULT_SIZE);
        }
    }

    private void addSleepItems(List<SleepMeasurements> measurements) {
        for (SleepMeasurements measurement : measurements) {
            mSleepItems.add(new SleepItem(measurement, SleepItem.LIST));
        }
    }

    /**
     * The screen's list adapter: the overview, chart and list header rows, then one row per
     * night with its date, total sleep and the share of the target reached.
     */
    private class SleepListAdapter extends ArrayAdapter<SleepItem> implements View.OnClickListener {
        private final List<SleepItem> mItems;
        private final LayoutInflater mInflater;

        public SleepListAdapter(Context context, List<SleepItem> items) {
            super(context, R.layout.sleep_portrait_list_item_new, items);
            mItems = items;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            return mItems.get(position).viewType;
        }

        @Override
        public int getViewTypeCount() {
            return SleepItem.NUMBER_OF_VIEWS;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            SleepItem item = mItems.get(position);
            SleepItemHolder holder;
            if (v == null) {
                holder = new SleepItemHolder();
                if (item.viewType == SleepItem.OVERVIEW) {
                    v = mInflater.inflate(R.layout.sleep_overview_layout, parent, false);
                    mOverviewLayout = v.findViewById(R.id.layoutOverview);
                    initOverviewLayout();
                } else if (item.viewType == SleepItem.GRAPH) {
                    v = mInflater.inflate(R.layout.sleep_graph_layout, parent, false);
                    mGraphLayout = v.findViewById(R.id.cvGraphRootLayout);
                    initFilterGraphDataListLayout();
                } else if (item.viewType == SleepItem.LIST_HEADER) {
                    v = mInflater.inflate(R.layout.sleep_list_header_layout, parent, false);
                    mDataHeaderLayout = v.findViewById(R.id.layoutDatalistHeaderSleep);
                    initializeDatalistVariables();
                } else {
                    v = mInflater.inflate(R.layout.sleep_portrait_list_item_new, parent, false);
                    holder.date = v.findViewById(R.id.label_date);
                    holder.hours = v.findViewById(R.id.label_hours);
                    holder.target = v.findViewById(R.id.label_target);
                    holder.layout = v.findViewById(R.id.sleepListRootLayout);
                }
                v.setTag(holder);
            } else {
                holder = (SleepItemHolder) v.getTag();
            }

            if (item.viewType == SleepItem.LIST_HEADER) {
                boolean empty = mItems.size() == SleepItem.DEFAULT_SIZE;
                mDataHeaderLayout.setBackground(ResourcesCompat.getDrawable(getResources(),
                        empty ? R.drawable.round_corner_all_cardview : R.drawable.round_corner_cardview, null));
            } else if (item.viewType == SleepItem.LIST) {
                String date = item.measurement.getDate();
                try {
                    date = Constants.FORMATTER_HELPER.getDateFormat().format(Constants.FORMATTER_HELPER.getDfymdDash().parse(date));
                } catch (ParseException e) {
                    log.error("getView() - ", e);
                }
                holder.date.setText(date);
                holder.hours.setText(Utilities.convertMinutesIntoTime(item.measurement.getTotalSleep(), false));
                if (item.measurement.getGoalSleep() > 0) {
                    holder.target.setText((int) getAchievedPercentage(item.measurement.getTotalSleep(), item.measurement.getGoalSleep()) + "%");
                } else {
                    holder.target.setText("-");
                }
                boolean last = position == mItems.size() - 1;
                holder.layout.setBackground(ResourcesCompat.getDrawable(getResources(),
                        last ? R.drawable.round_corner_cardview_bottom_list : R.drawable.round_corner_cardview_center_list, null));
                holder.layout.setOnClickListener(this);
            }
            return v;
        }

        @Override
        public void onClick(View view) {
            int position = mSleepList.getPositionForView(view);
            if (position >= SleepItem.DEFAULT_SIZE && position < mItems.size()) {
                openDataUpdateScreen(mItems.get(position).measurement, position);
            }
        }
    }

    static class SleepItemHolder {
        TextView date;
        TextView hours;
        TextView target;
        LinearLayout layout;
    }

    /** Loads the periods (days, weeks, months or years) that hold nights, newest first, into the picker. */
    private class FetchGraphMeasurementTask extends SHCThreading<String, Void, ArrayList<SleepAverage>> {
        private String mode;

        @Override
        public ArrayList<SleepAverage> doInBackground(String... modes) {
            mode = modes[0];
            if (mSleepDataHelper == null) {
                return null;
            }
            return mSleepDataHelper.getSleepGraphHeaderRanges(com.obbetia.connect.healthmanager.core.util.Constants.USER_ID, mode);
        }

        @Override
        public void onPostExecute(ArrayList<SleepAverage> ranges) {
            if (!isAdded() || !mode.equals(currentGraphModeText)) {
                return;
            }
            ArrayList<GraphDateClass> periods = periodsOfCurrentMode();
            periods.clear();
            arrSpinnerGraphDate.clear();
            if (ranges != null && ranges.size() > 0) {
                ArrayList<String> sleepDates = mSleepDataHelper.getSleepDates(com.obbetia.connect.healthmanager.core.util.Constants.USER_ID);
                ArrayList<GraphDateClass> labels = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, ranges.get(0).getDate(),
                        Constants.FORMATTER_HELPER.getDfymdDash().format(Calendar.getInstance().getTime()), sleepDates);
                // The labels come newest first; the picker lists them oldest first and shows the
                // newest, its last entry.
                for (int i = labels.size() - 1; i >= 0; i--) {
                    periods.add(labels.get(i));
                    arrSpinnerGraphDate.add(labels.get(i));
                }
                if (!isRecordUpdatedForGraphAndDatalist || isNoDataForGraphAndDatalist || currentTab >= periods.size()) {
                    currentTab = periods.size() - 1;
                }
                isRecordUpdatedForGraphAndDatalist = false;
                isNoDataForGraphAndDatalist = false;
            } else {
                isNoDataForGraphAndDatalist = true;
                currentTab = 0;
            }
            if (periods.isEmpty()) {
                tvSleepPeriodChanger.setText("");
                selectTab(currentTab);
            } else {
                // The picker reports the selection back through onRefreshed, which shows the period.
                shcDataPickerDialog.refreshValues(arrSpinnerGraphDate, tvSleepPeriodChanger, false);
                shcDataPickerDialog.setSelection(currentTab);
            }
        }
    }

    /** Chart data of one period: the samples of a night for a day, else nights or month averages. */
    private class FetchGraphDataTask extends SHCThreading<GraphDataClass, Void, ArrayList<SleepAverage>> {
        private GraphDataClass graphData;

        @Override
        public ArrayList<SleepAverage> doInBackground(GraphDataClass... params) {
            graphData = params[0];
            if (mSleepDataHelper == null) {
                return null;
            }
            if (graphData.getType().equals(GraphDatalistHelper.DAY)) {
                return mSleepDataHelper.getSleepHourlyGraphData(com.obbetia.connect.healthmanager.core.util.Constants.USER_ID,
                        graphData.getStartDate().substring(0, 10));
            }
            return mSleepDataHelper.getChartGraphData(graphData.getType(), graphData.getCurrentGraphMode(),
                    graphData.getStartDate(), graphData.getEndDate());
        }

        @Override
        public void onPostExecute(ArrayList<SleepAverage> result) {
            if (!isAdded() || !graphData.getType().equals(currentGraphModeText)) {
                return;
            }
            graphDatas.clear();
            if (result != null) {
                graphDatas.addAll(result);
            }
            setXAxisLabels(graphDatas, graphData.getType());
            setYAxisLabels(graphDatas, graphData.getType());
            setGraphViewProperty();
        }
    }

    /** Counts the nights of a period, then lists them, or empties the list when there are none. */
    private class FetchCountOfSleepMeasurementTaskForDatalistByDate extends SHCThreading<GraphDateClass, Void, Integer> {
        private GraphDateClass period;

        @Override
        public Integer doInBackground(GraphDateClass... params) {
            period = params[0];
            if (mSleepDataHelper == null || period.getStartDate() == null || period.getEndDate() == null) {
                return 0;
            }
            return mSleepDataHelper.countSleepMeasurmentsFromStartDateToEndDate(period.getStartDate(), period.getEndDate());
        }

        @Override
        public void onPostExecute(Integer count) {
            if (count != null && count > 0) {
                new FetchSleepMeasurementInitialTaskForDatalist().execute(period);
            } else {
                clearSleepItems();
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /** Replaces the list rows with the nights of a period, newest first. */
    private class FetchSleepMeasurementInitialTaskForDatalist extends SHCThreading<GraphDateClass, Void, ArrayList<SleepMeasurements>> {

        @Override
        public ArrayList<SleepMeasurements> doInBackground(GraphDateClass... params) {
            if (mSleepDataHelper == null) {
                return null;
            }
            return mSleepDataHelper.getSleepMeasurmentListFromStartDateToEndDate(params[0].getStartDate(), params[0].getEndDate());
        }

        @Override
        public void onPostExecute(ArrayList<SleepMeasurements> result) {
            clearSleepItems();
            if (result != null) {
                addSleepItems(result);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /** Loads the overview's nights up to a date (the first page) or before a night (older pages). */
    private class FetchSleepMeasurementTask extends SHCThreading<MeasurementParam, Void, ArrayList<SleepMeasurements>> {

        @Override
        public ArrayList<SleepMeasurements> doInBackground(MeasurementParam... params) {
            if (mSleepDataHelper == null) {
                return null;
            }
            return mSleepDataHelper.getSleepMeasurmentListByMeasurementDate(params[0].getId(), params[0].getMeasurementDate(), params[0].getLimit());
        }

        @Override
        public void onPostExecute(ArrayList<SleepMeasurements> result) {
            if (!isAdded()) {
                return;
            }
            if (result != null && result.size() > 0) {
                mSleepMeasurementList.addAll(result);
                int position = currentPosition;
                if (overViewCurrentMeasurementId != -1) {
                    for (int i = 0; i < mSleepMeasurementList.size(); i++) {
                        if (mSleepMeasurementList.get(i).getSleepMasterId() == overViewCurrentMeasurementId) {
                            position = i;
                            break;
                        }
                    }
                }
                currentPosition = Math.min(position, mSleepMeasurementList.size() - 1);
                setInitialData(currentPosition);
            } else if (mSleepMeasurementList.isEmpty()) {
                currentPosition = 0;
                hideTextViewForNoData();
            } else {
                // No older night: stay on the oldest one.
                currentPosition = mSleepMeasurementList.size() - 1;
            }
            enableDisableArrows();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHandler.removeCallbacksAndMessages(null);
        Log.d(TAG, "onDestroyView");
    }
}
