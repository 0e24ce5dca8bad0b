package com.cydezo.deviceClass.activity;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.obbetia.connect.healthmanager.helperclasses.Constants;
import com.google.android.material.tabs.TabLayout;
import com.cydezo.common.utility.extendedControls.GraphView;
import com.cydezo.common.utility.extendedControls.SHCDataPickerDialog;
import com.cydezo.common.utility.extendedControls.SHCTextView;
import com.cydezo.common.utility.graphHelper.GraphDataClass;
import com.cydezo.common.utility.graphHelper.GraphDateClass;

import de.elmetix.healthcoach.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityFragmentNew extends Fragment implements View.OnClickListener {
    private static final String TAG;

    private CardView mGraphLayout;
    private final Logger log = org.slf4j.LoggerFactory.getLogger(ActivityFragmentNew.class);


    private Spinner spinnerActivityGraphType;
    private ArrayAdapter<String> spinnerActivityGraphTypeAdapter;
    private TabLayout tbDaysFilterGraph;
    private int lastSelectedTab;
    private int currentTab;
    private ArrayList<GraphDateClass> arrSpinnerGraphDate;
    private ArrayList<GraphDateClass> graphDateClassesForDay;
    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;
    private SHCDataPickerDialog shcDataPickerDialog;
    private SHCTextView tvActivityPeriodChanger;
    private int selectedPeriodPos;
    private boolean isGraphReset;

    private String currentSelectedGraph;
    private String currentGraph;
    private String currentGraphType;
    private String currentGraphModeText;
    private int goal;
    int graphTargetValue;
    boolean isTargetLineDisplay;
    private String[] mGraphType;
    private int currentGraphMode;
    private int goalUnit;
    GraphView activityGraphView;

    private ActivitySensorDataHelper mActivitySensorDataHelper;



    private void initializeGraphVariables() {
        initializeGraphArray();
        graphDateClassesForDay = new ArrayList<>();
        graphDateClassesForWeek = new ArrayList<>();
        graphDateClassesForMonth = new ArrayList<>();
        graphDateClassesForYear = new ArrayList<>();
        activityGraphView = mGraphLayout.findViewById(R.id.activityGraphView);
        tbDaysFilterGraph = mGraphLayout.findViewById(R.id.tbDaysFilterGraph);
        tvActivityPeriodChanger = mGraphLayout.findViewById(R.id.tvActivityPeriodChanger);
        // Old tabs are cleared before the four period tabs are added, so calling this again does
        // not produce duplicate tabs.
        if(tbDaysFilterGraph!=null && tbDaysFilterGraph.getTabCount()>0){
            tbDaysFilterGraph.removeAllTabs();
        }
        addTab(this.getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Day));
        addTab(this.getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Week));
        addTab(this.getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Month));
        addTab(this.getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Year));
        // The screen opens on the week tab, matching the "Week" mode that loadChart sets.
        currentTab = 1;
        selectTab(currentTab);
        tbDaysFilterGraph.getTabAt(currentTab ).select();
        // The loop goes to getTabCount() inclusive, one step past the last tab; the instanceof
        // check skips any child that is not a LinearLayout, including a missing one.
        for (int i = 0; i <= tbDaysFilterGraph.getTabCount(); i++) {
            if (tbDaysFilterGraph.getChildAt(i) instanceof LinearLayout) {
                ((LinearLayout) tbDaysFilterGraph.getChildAt(i)).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                GradientDrawable drawableDev = new GradientDrawable();
                drawableDev.setColor(getResources().getColor(com.dalnenor.bleapi.R.color.common_LightPetrol,null));
                // A width of 1 and height 0 gives a one-pixel vertical divider; the LinearLayout
                // stretches it to its own height minus the padding set below.
                drawableDev.setSize(1, 0);
                ((LinearLayout) tbDaysFilterGraph.getChildAt(i)).setDividerPadding(22);
                ((LinearLayout) tbDaysFilterGraph.getChildAt(i)).setDividerDrawable(drawableDev);
            }
        }
        shcDataPickerDialog = new SHCDataPickerDialog(getContext(), new SHCDataPickerDialog.DataSet() {
            @Override
            public void onDataSetConfirm(String message, int position) {

            }

            @Override
            public void onDataSetConfirmWithTextView(String message, int position, TextView textView) {
                // A confirmed picker entry becomes both the period position and currentTab, and
                // selectTab then loads the date range at that index.
                tvActivityPeriodChanger.setText(message);
                selectedPeriodPos=position;
                currentTab = selectedPeriodPos;
                selectTab(selectedPeriodPos);
            }

            @Override
            public void onDataSetCancel() {

            }

            @Override
            public void onRefreshed(String message, int position) {
                // Position -1 updates only the label. Otherwise currentTab takes the new position,
                // but selectTab is passed selectedPeriodPos, the position last confirmed in the
                // picker.
                if(position!=-1){
                    currentTab = position;
                    tvActivityPeriodChanger.setText(message);
                    selectTab(selectedPeriodPos);
                }else{
                    tvActivityPeriodChanger.setText(message);
                }
            }
        },arrSpinnerGraphDate,tvActivityPeriodChanger,true);
        tvActivityPeriodChanger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shcDataPickerDialog.showDataPicker(tvActivityPeriodChanger);

            }
        });
        tbDaysFilterGraph.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position picks the mode: 0 day, 1 week, 2 month, 3 year. The year tab
                // sets currentGraphType to "MONTH" and the other three set it to "Day", and that
                // value goes to FetchGraphMeasurementTask.
                int selected =Integer.valueOf(tab.getPosition());
                if(selected == 0){
                    currentGraphType="Day";
                    currentGraphModeText = "Day";
                    currentGraphMode = 0;
                    // These fields are changed on a new thread without synchronisation, and the
                    // thread also overwrites currentGraphMode, which was just set on the UI
                    // thread. Whether FetchGraphMeasurementTask sees the old or the new values is
                    // not fixed.
                    Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                            isGraphReset = true;
                            currentGraph = "Day";
                            currentGraphMode = -1;

                        }
                    });
                    thread.start();

                }else if(selected == 1){
                    currentGraphType="Day";
                    currentGraphModeText = "Week";
                    currentGraphMode = 1;
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            isGraphReset = true;
                            currentGraph = "Week";
                            currentGraphMode = -1;
                        }
                    });
                    thread.start();

                }else if(selected == 2){
                    currentGraphType="Day";
                    currentGraphModeText = "MONTH";
                    currentGraphMode = 2;
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            isGraphReset = true;
                            currentGraph = "MONTH";
                            currentGraphMode = -1;

                        }
                    });
                    thread.start();

                }else if(selected == 3){
                    currentGraphType="MONTH";
                    currentGraphModeText = "Year";
                    currentGraphMode = 3;
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            isGraphReset = true;
                            currentGraph = "Year";
                            currentGraphMode = 2;
                        }
                    });
                    thread.start();
                }
                // This fetch is started right after the thread, not after it finishes, so it can
                // run before or after the thread's field updates.
                FetchGraphMeasurementTask tfmt = new FetchGraphMeasurementTask();
                tfmt.execute(currentGraphType);


            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        spinnerActivityGraphType = mGraphLayout.findViewById(R.id.spinnerActivityGraphType);
        spinnerActivityGraphTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_graph_type, mGraphType);
        spinnerActivityGraphType.setAdapter(spinnerActivityGraphTypeAdapter);
        initializeChart();
        spinnerActivityGraphType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The spinner position is tied to the order of mGraphType set in initializeGraphArray;
            // positions above 3 leave currentSelectedGraph unchanged.
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {                /*        0 = Steps
                                                                                                                    1 = Calorie
                                                                                                                    2 = Distance
                                                                                                                    3 = Time (duration) */
                int index = pos;
                if (index == 0) {
                    currentSelectedGraph = "Steps";
                }
                else if (index == 1) {
                    currentSelectedGraph = "Calorie";
                } else if (index == 2) {
                    currentSelectedGraph = "Distance";
                } else if (index == 3) {
                    currentSelectedGraph = "Duration";
                }
                // Changing the measure recalculates the goal first, so the target line shows only
                // when the chosen measure matches the goal unit.
                isGraphReset = true;
                setGoalUnitAndValue();
                fillData(currentSelectedGraph);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    private void initializeGraphArray() {
        // mGraphType must already be allocated with at least four entries; this method fills
        // entries and does not create the array.
        mGraphType[0] = getResources().getString(com.dalnenor.bleapi.R.string.lbl_Steps);
        mGraphType[1] = getResources().getString(com.dalnenor.bleapi.R.string.ActivityDataList_Calories);
        // The distance label gets km or mile from the unit format; if the format is neither
        // "Metric" nor "Imperial", entry 2 keeps whatever it already held.
        if(com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals(("Metric"))){
            mGraphType[2] = new StringBuilder().append(getResources().getString(com.dalnenor.bleapi.R.string.lbl_Route)).append(" (").append(getString(com.dalnenor.bleapi.R.string.lbl_Route_km)).append(")").toString();
        }else if(com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Imperial")){
            mGraphType[2] = new StringBuilder().append(getResources().getString(com.dalnenor.bleapi.R.string.lbl_Route)).append(" (").append(getString(com.dalnenor.bleapi.R.string.lbl_Route_mile)).append(")").toString();
        }
        mGraphType[3] = getResources().getString(com.dalnenor.bleapi.R.string.Scale_DataEdit_Time);
    }

    private void initializeChart() {
        setGoalUnitAndValue();
        loadChart();
    }

    public void loadChart() {
        // Resets the chart to week mode. currentGraphType is passed unchanged and is null if no
        // tab has set it yet.
        currentGraphModeText = "Week";
        isGraphReset = true;
        currentGraph = "Week";
        currentGraphMode = -1;
        FetchGraphMeasurementTask tw = new FetchGraphMeasurementTask();
        tw.execute(currentGraphType);
    }

    /**
     * Both branches read the goal from the current user's activity sensor settings. If the goal
     * unit is neither steps nor calories, goal keeps its previous value (0 at first) and the
     * target line stays hidden.
     */
    private void setGoalUnitAndValue() {
        isTargetLineDisplay = false;
        // the latest activity measurement of the user decides which branch is taken
        if(mActivitySensorDataHelper.selectLatestASMeasurementsByUserId(com.obbetia.connect.healthmanager.core.util.Constants.USER_ID)!=null) {
            goalUnit = com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalUnit();
            if (goalUnit == (Enumeration.GoalUnit.Steps.getValue())) {
                setTargetLineIsShow("Steps");
                goal = com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalSteps();
            } else if (goalUnit == Enumeration.GoalUnit.Calories.getValue()) {
                setTargetLineIsShow("Calorie");
                goal = com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getCalorieGoal();
            }
        }else{
            goalUnit = com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalUnit();
            if (goalUnit == (Enumeration.GoalUnit.Steps.getValue())) {
                goal = com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalSteps();
                setTargetLineIsShow("Steps");
            } else if (goalUnit == Enumeration.GoalUnit.Calories.getValue()) {
                setTargetLineIsShow("Calorie");
                goal = com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getCalorieGoal();
            }
        }
        // The target line uses the goal in the same unit as the settings, e.g. 10000 for a steps
        // goal.
        graphTargetValue = goal;
    }

    private void setTargetLineIsShow(String s) {
        try {
            // currentSelectedGraph is null until the spinner selects an item; the resulting
            // NullPointerException is caught and logged, so the target line stays hidden.
            isTargetLineDisplay = currentSelectedGraph.equalsIgnoreCase(s);
        } catch (Exception e) {
            log.error(TAG + " setTargetLineIsShow() - ", e);
        }
    }

    private void selectTab( int startPos) {
        GraphDateClass graphDateClass = new GraphDateClass();
        if (currentGraphModeText.equals("Day")) {
            // currentTab indexes into the period list for the mode, and the size check skips
            // out-of-range positions; in that case the count task gets a GraphDateClass whose
            // start and end dates were never set.
            if (graphDateClassesForDay != null && graphDateClassesForDay.size() > currentTab) {
                graphDateClass.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());
                graphDateClass.setEndDate(graphDateClassesForDay.get(currentTab).getEndDate());
            }
        }else if (currentGraphModeText.equals("Week")) {
            if (graphDateClassesForWeek != null && graphDateClassesForWeek.size() > currentTab) {
                graphDateClass.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
                graphDateClass.setEndDate(graphDateClassesForWeek.get(currentTab).getEndDate());
            }
        }else if (currentGraphModeText.equals("MONTH")) {
            if (graphDateClassesForMonth != null && graphDateClassesForMonth.size() > currentTab) {
                graphDateClass.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());
                graphDateClass.setEndDate(graphDateClassesForMonth.get(currentTab).getEndDate());
            }
        }else if (currentGraphModeText.equals("Year")) {
            if (graphDateClassesForYear != null && graphDateClassesForYear.size() > currentTab) {
                graphDateClass.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());
                graphDateClass.setEndDate(graphDateClassesForYear.get(currentTab).getEndDate());
            }
        }
        FetchCountOfActivityMeasurementTaskForDatalistByDate tcbd = new FetchCountOfActivityMeasurementTaskForDatalistByDate();
        tcbd.execute(graphDateClass);
        // The reset flag is set before fillData, so the redraw for the new period replaces the old
        // graph instead of adding to it.
        isGraphReset = true;
        fillData(currentSelectedGraph);
        // lastSelectedTab takes the argument, which the callers do not always keep in step with
        // currentTab; onRefreshed passes selectedPeriodPos after assigning position to currentTab.
        lastSelectedTab = startPos;
    }

    public void fillData(String graphSelectType) {
        String startDate = "";
        String endDate = "";
        Boolean isShowTime = false;
        if (currentGraphModeText.equals("Day")) {
            if (graphDateClassesForDay != null && graphDateClassesForDay.size() > 0) {
                // get current selected tab date and time
                try {
                    // currentTab indexes the list here, but only size() > 0 is checked; a
                    // currentTab past the end of the list throws IndexOutOfBoundsException, which
                    // the ParseException catch does not handle.
                    startDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForDay.get(currentTab).getStartDate()), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
                    // Both ends are parsed from getStartDate, so a day range always starts and
                    // ends on the same date.
                    endDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForDay.get(currentTab).getStartDate()), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
                } catch (ParseException e) {
                    log.error("fillData() - ", e);
                }
            } else {
                Date date = Calendar.getInstance().getTime();
                startDate = endDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(date, Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
            }
        } else if (currentGraphModeText.equals("Week")) {
            if (graphDateClassesForWeek != null && graphDateClassesForWeek.size() > 0) {
                // get current selected tab date and time
                try {
                    startDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForWeek.get(currentTab).getStartDate()), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
                    endDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForWeek.get(currentTab).getEndDate()), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
                } catch (ParseException e) {
                    log.error("fillData() -error ", e);
                }
            } else {
                Date date = Calendar.getInstance().getTime();
                endDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(date, Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
                Calendar c = Calendar.getInstance();
                // The week fallback ends today and starts seven days earlier, so it covers eight
                // calendar days, e.g. the 10th back to the 3rd; Calendar.set normalises a negative
                // or zero day into the previous month.
                c.set(Calendar.DATE, c.get(Calendar.DATE) - 7);
                startDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(c.getTime(), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
            }
        } else if (currentGraphModeText.equals("MONTH")) {
            if (graphDateClassesForMonth != null && graphDateClassesForMonth.size() > 0) {
                // get current selected tab date and time
                try {
                    startDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForMonth.get(currentTab).getStartDate()), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
                    endDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForMonth.get(currentTab).getEndDate()), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
                } catch (ParseException e) {
                    log.error("fillData() -error ", e);
                }
            } else {
                Calendar c = Calendar.getInstance();
                // With no stored month ranges, the graph falls back to the calendar month that
                // contains today, from its last day back to its first, e.g. the 30th then the 1st
                // for a 30-day month.
                c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
                endDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(c.getTime(), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
                c.set(Calendar.DATE, c.getActualMinimum(Calendar.DATE));
                startDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(c.getTime(), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
            }
        } else if (currentGraphModeText.equals("Year")) {
            if (graphDateClassesForYear != null && graphDateClassesForYear.size() > 0) {
                // get current selected tab date and time
                try {
                    startDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForYear.get(currentTab).getStartDate()), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
                    endDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForYear.get(currentTab).getEndDate()), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
                } catch (ParseException e) {
                    log.error("setXAxisLabels() - ", e);
                }
            } else {
                Calendar c = Calendar.getInstance();
                // Calendar.MONTH is zero-based, so its actual maximum is 11 (December) and its
                // minimum 0 (January); with the day then set to the month's last or first day, the
                // fallback spans the whole current year, e.g. 2023-12-31 back to 2023-01-01.
                c.set(Calendar.MONTH, c.getActualMaximum(Calendar.MONTH));
                c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
                endDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(c.getTime(), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
                c.set(Calendar.MONTH, c.getActualMinimum(Calendar.MONTH));
                c.set(Calendar.DATE, c.getActualMinimum(Calendar.DATE));
                startDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(c.getTime(), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
            }
        }
        // The graph fetch runs only when both dates were set; a ParseException leaves one or both
        // empty, and then no fetch is started.
        if (!startDate.equals("") && !endDate.equals("")) {
            GraphDataClass graphDataClass = new GraphDataClass();
            graphDataClass.setCurrentGraphMode(currentGraphMode);
            graphDataClass.setType(currentGraphModeText);
            graphDataClass.setGraphType(currentSelectedGraph);
            graphDataClass.setStartDate(startDate);
            graphDataClass.setEndDate(endDate);
            FetchGraphDataTask tpaq = new FetchGraphDataTask();
            tpaq.execute(graphDataClass);
        }
    }

}
