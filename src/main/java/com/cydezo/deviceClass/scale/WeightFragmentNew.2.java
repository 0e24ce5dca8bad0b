package com.cydezo.deviceClass.scale;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.google.android.material.tabs.TabLayout;
import com.cydezo.common.SettingsInfoScreen;
import com.cydezo.common.utility.Utilities;
import com.cydezo.common.utility.extendedControls.GraphView;
import com.cydezo.common.utility.extendedControls.SHCDataPickerDialog;
import com.cydezo.common.utility.extendedControls.SHCProgressIndicatorView;
import com.cydezo.common.utility.extendedControls.SHCTextView;
import com.cydezo.common.utility.graphHelper.GraphDataKT;
import com.cydezo.common.utility.graphHelper.GraphDateClass;
import com.cydezo.targetSettings.TargetSettingScreen;

import de.elmetix.healthcoach.R;
import java.util.ArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment with three parts: the latest scale readings, the data list header and a graph with a
 * period filter. It also handles clicks on the target, previous/next and WHO info views that
 * initializeOverviewVariables registers.
 */
public class WeightFragmentNew extends Fragment implements View.OnClickListener {
    private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);

    private static final String TAG;

    private LinearLayout mOverviewLayout;
    private TextView tvMeasurementTimestamp;
    private TextView tvCurrentWeightValue;
    private TextView tvCurrentWeightUnit;
    private TextView tvCurrentBMIValue;
    private TextView tvCurrentBMIText;
    private TextView tvCurrentBodyfatValue;
    private TextView tvCurrentBodyfatText;
    private TextView tvCurrentWaterValue;
    private TextView tvCurrentWaterText;
    private TextView tvCurrentMuscleValue;
    private TextView tvCurrentMuscleText;

    private LinearLayout mDataHeaderLayout;
    private TextView tvWeightDataListWeightUnit;
    private LinearLayout layoutWeightPrevious;
    private LinearLayout layoutWeightNext;
    private LinearLayout llHeaderView;

    private ImageView ivWHOInfoScreen;

    private Spinner spinnerWeightGraphType;
    private ArrayAdapter<String> spinnerGraphTypeAdapter;

    GraphView weightGraphView;
    ArrayList<GraphDataKT> graphDataArr;
    private String[] mGraphType;
    private String[] mGraphMode;
    private TabLayout tbDaysFilterGraph;
    private SHCTextView tvWeightPeriodChanger;
    private String currentGraphType;
    private ArrayList<GraphDateClass> graphDateClassesForDay;
    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;
    private String currentGraphModeText;
    private String currentGraph;
    private boolean isGraphReset;
    private int currentGraphMode;
    private int currentTab;

    private CardView mGraphLayout;

    private LinearLayout lllayoutTargetWeight;

    private ImageView ivWaterPercentage;
    private ImageView ivMusclePercentage;
    private ImageView ivBodyfatPercentage;
    private ImageView ivBMIPercentage;

    private boolean isFirstTime;

    private View vwFirstYellowBF;
    private View vwGreenBF;
    private View vwSecondYellowBF;
    private View vwRedBF;
    private View vwFirstYellowBMI;
    private View vwGreenBMI;
    private View vwSecondYellowBMI;
    private View vwRedBmi;
    private View vwFirstYellowWater;
    private View vwGreenWater;
    private View vwSecondYellowWater;
    private View vwFirstYellowMuscle;
    private View vwGreenMuscle;
    private View vwSecondYellowMuscle;

    private SHCDataPickerDialog shcDataPickerDialog;
    private int selectedPeriodPos;
    private int selectedValuePos;
    private String currentSelectedGraph;

    private ArrayList<GraphDateClass> arrSpinnerGraphDate;

    private SHCTextView tvGoalValue;
    private SHCTextView tvGoalSelectedValue;
    private SHCTextView tvGoalSelectedTitle;
    private SHCTextView tvCurrentTargetWeight;
    private SHCTextView txtWeightTargetDesc;
    private SHCProgressIndicatorView shcWeightProgressIndicatorView;

    private Utilities utilities;

    /**
     * Sets the static labels of the overview. The unit is pounds only when METRIC_FORMAT is
     * exactly "Imperial"; any other value shows kilograms. Nothing happens while the fragment is
     * detached, and each view is null-checked so this can run before the views are bound.
     */
    private void updateViewForOverview() {
        if (getActivity() != null) {
            if (tvCurrentWeightUnit != null) {
                if (Constants.METRIC_FORMAT.equals("Imperial")) {
                    tvCurrentWeightUnit.setText(com.dalnenor.bleapi.R.string.Unit_lb);
                } else {
                    tvCurrentWeightUnit.setText(com.dalnenor.bleapi.R.string.Unit_Kg);
                }
            }

            if (tvCurrentBMIText != null) {
                tvCurrentBMIText.setText(com.dalnenor.bleapi.R.string.lbl_BMI);
            }

            if (tvCurrentWaterText != null) {
                tvCurrentWaterText.setText(com.dalnenor.bleapi.R.string.ScaleGraph_Type_Water);
            }

            if (tvCurrentBodyfatText != null) {
                tvCurrentBodyfatText.setText(com.dalnenor.bleapi.R.string.ScaleGraph_Type_Bodyfat);
            }

            if (tvCurrentMuscleText != null) {
                tvCurrentMuscleText.setText(com.dalnenor.bleapi.R.string.ScaleGraph_Type_Muscle);
            }
        }
    }

    /**
     * mOverviewLayout must already be inflated. Every view below is looked up inside it, and the
     * listener calls at the end would throw if one of those ids were absent.
     */
    private void initializeOverviewVariables() {
        graphDataArr = new ArrayList<>();
        tvMeasurementTimestamp = mOverviewLayout.findViewById(R.id.tvWeightCurrentTimestamp);
        tvCurrentWeightValue = mOverviewLayout.findViewById(R.id.tvCurrentWeightValue);
        tvCurrentWeightUnit = mOverviewLayout.findViewById(R.id.tvCurrentWeightUnit);
        tvCurrentBMIValue = mOverviewLayout.findViewById(R.id.tvCurrentBMIValue);
        tvCurrentBMIText = mOverviewLayout.findViewById(R.id.tvCurrentBMIText);
        tvCurrentBodyfatValue = mOverviewLayout.findViewById(R.id.tvCurrentBodyfatValue);
        tvCurrentBodyfatText = mOverviewLayout.findViewById(R.id.tvCurrentBodyfatText);
        tvCurrentWaterValue = mOverviewLayout.findViewById(R.id.tvCurrentWaterValue);
        tvCurrentWaterText = mOverviewLayout.findViewById(R.id.tvCurrentWaterText);
        tvCurrentMuscleValue = mOverviewLayout.findViewById(R.id.tvCurrentMuscleValue);
        tvCurrentMuscleText = mOverviewLayout.findViewById(R.id.tvCurrentMuscleText);

        ivWHOInfoScreen = mOverviewLayout.findViewById(R.id.ivWHOInfoScreen);
        layoutWeightPrevious = mOverviewLayout.findViewById(R.id.layoutWeightPrevious);
        layoutWeightNext = mOverviewLayout.findViewById(R.id.layoutWeightNext);

        ivBMIPercentage = mOverviewLayout.findViewById(R.id.ivCurrentBMIPercent);
        ivBodyfatPercentage = mOverviewLayout.findViewById(R.id.ivCurrentBodyfatPercent);
        ivWaterPercentage = mOverviewLayout.findViewById(R.id.ivCurrentWaterPercent);
        ivMusclePercentage = mOverviewLayout.findViewById(R.id.ivCurrentMusclePercent);

        lllayoutTargetWeight = mOverviewLayout.findViewById(R.id.layoutTargetWeight);

        vwFirstYellowBMI = mOverviewLayout.findViewById(R.id.vwFirstYellowBMI);
        vwGreenBMI = mOverviewLayout.findViewById(R.id.vwGreenBMI);
        vwSecondYellowBMI = mOverviewLayout.findViewById(R.id.vwSecondYellowBMI);
        vwRedBmi = mOverviewLayout.findViewById(R.id.vwRedBmi);

        vwFirstYellowBF = mOverviewLayout.findViewById(R.id.vwFirstYellowBF);
        vwGreenBF = mOverviewLayout.findViewById(R.id.vwGreenBF);
        vwSecondYellowBF = mOverviewLayout.findViewById(R.id.vwSecondYellowBF);
        vwRedBF = mOverviewLayout.findViewById(R.id.vwRedBF);

        vwFirstYellowWater = mOverviewLayout.findViewById(R.id.vwFirstYellowWater);
        vwGreenWater = mOverviewLayout.findViewById(R.id.vwGreenWater);
        vwSecondYellowWater = mOverviewLayout.findViewById(R.id.vwSecondYellowWater);

        vwFirstYellowMuscle = mOverviewLayout.findViewById(R.id.vwFirstYellowMuscle);
        vwGreenMuscle = mOverviewLayout.findViewById(R.id.vwGreenMuscle);
        vwSecondYellowMuscle = mOverviewLayout.findViewById(R.id.vwSecondYellowMuscle);

        shcWeightProgressIndicatorView = mOverviewLayout.findViewById(R.id.shcWeightProgressView);
        tvCurrentTargetWeight = mOverviewLayout.findViewById(R.id.tvCurrentTargetWeight);
        tvGoalValue = mOverviewLayout.findViewById(R.id.tvGoalValue);
        tvGoalSelectedValue = mOverviewLayout.findViewById(R.id.tvGoalSelectedValue);
        txtWeightTargetDesc = mOverviewLayout.findViewById(R.id.txtWeightTargetDesc);
        tvGoalSelectedTitle = mOverviewLayout.findViewById(R.id.tvGoalSelectedTitle);

        // The label text is built from the string resource with a colon appended, so the
        // translations themselves carry no colon.
        txtWeightTargetDesc.setText(getResources().getString(com.dalnenor.bleapi.R.string.goal_title_toTheGoal) + ":");
        tvGoalSelectedTitle.setText(getResources().getString(com.dalnenor.bleapi.R.string.common_lbl_target) + ":");

        graphDataArr = new ArrayList<>();

        // This fragment is the click listener for these four views, so its onClick has to tell
        // them apart.
        lllayoutTargetWeight.setOnClickListener(this);
        layoutWeightPrevious.setOnClickListener(this);
        layoutWeightNext.setOnClickListener(this);
        ivWHOInfoScreen.setOnClickListener(this);
    }

    /**
     * mDataHeaderLayout must be inflated first. The unit rule matches updateViewForOverview:
     * "Imperial" gives lb, anything else kg.
     */
    private void initializeDatalistVariables() {
        tvWeightDataListWeightUnit = (TextView) mDataHeaderLayout.findViewById(R.id.tvWeightDataListWeightUnit);
        llHeaderView = (LinearLayout) mDataHeaderLayout.findViewById(R.id.llHeaderView);

        if (tvWeightDataListWeightUnit != null) {
            if (Constants.METRIC_FORMAT.equals("Imperial")) {
                tvWeightDataListWeightUnit.setText(com.dalnenor.bleapi.R.string.Unit_lb);
            } else {
                tvWeightDataListWeightUnit.setText(com.dalnenor.bleapi.R.string.Unit_Kg);
            }
        }
    }

    private void addTab(String title) {
        tbDaysFilterGraph.addTab(tbDaysFilterGraph.newTab().setText(title));
    }

    /**
     * Order matters here. initializeGraphArray fills mGraphType before the spinner adapter below
     * wraps it. initializeChart starts the first fetch before the tab listener exists.
     */
    private void initializeGraphVariables() {
        initializeGraphArray();
        graphDateClassesForDay = new ArrayList<>();
        graphDateClassesForWeek = new ArrayList<>();
        graphDateClassesForMonth = new ArrayList<>();
        graphDateClassesForYear = new ArrayList<>();

        weightGraphView = (GraphView) mGraphLayout.findViewById(R.id.weightGraphView);
        initializeChart();

        tbDaysFilterGraph = (TabLayout) mGraphLayout.findViewById(R.id.tbDaysFilterGraph);
        tvWeightPeriodChanger = (SHCTextView) mGraphLayout.findViewById(R.id.tvWeightPeriodChanger);

        // Clearing old tabs stops a second initialisation from giving eight tabs; the position
        // checks in onTabSelected assume exactly four.
        if (tbDaysFilterGraph.getTabCount() > 0) {
            tbDaysFilterGraph.removeAllTabs();
        }

        // Tab order sets the positions used in onTabSelected: 0 Day, 1 Week, 2 Month, 3 Year.
        addTab(getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Day));
        addTab(getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Week));
        addTab(getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Month));
        addTab(getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Year));

        // Week is the default, matching the "Week" mode that initializeChart loads. The tab
        // listener is added later, so selecting here triggers no second fetch.
        currentTab = 1;
        selectTab(currentTab);
        tbDaysFilterGraph.getTabAt(currentTab).select();

        // DataPicker Settings
        shcDataPickerDialog = new SHCDataPickerDialog(getContext(), new SHCDataPickerDialog.DataSet() {
            @Override
            public void onDataSetConfirm(String strData, int position) {
            }

            @Override
            public void onDataSetCancel() {
            }

            @Override
            public void onRefreshed(String strData, int position) {
                // A position of -1 only updates the shown text and keeps the current period.
                if (position != -1) {
                    currentTab = position;
                    tvWeightPeriodChanger.setText(strData);
                    // This selects by selectedPeriodPos, the last confirmed position, not by the
                    // refreshed position.
                    selectTab(selectedPeriodPos);
                } else {
                    tvWeightPeriodChanger.setText(strData);
                }
            }

            @Override
            public void onDataSetConfirmWithTextView(String strData, int position, TextView textView) {
                // Confirming a picker entry keeps selectedPeriodPos and currentTab in step, so
                // later refreshes return to this period.
                tvWeightPeriodChanger.setText(strData);
                selectedPeriodPos = position;
                currentTab = selectedPeriodPos;
                selectTab(selectedPeriodPos);
            }
        }, arrSpinnerGraphDate, tvWeightPeriodChanger, true);

        tvWeightPeriodChanger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shcDataPickerDialog.showDataPicker(tvWeightPeriodChanger);
            }
        });

        // The tab strip is a LinearLayout child of the TabLayout. Only such children get the
        // vertical divider between tabs.
        for (int i = 0; i <= tbDaysFilterGraph.getTabCount(); i++) {

            if (tbDaysFilterGraph.getChildAt(i) instanceof LinearLayout) {

                ((LinearLayout) tbDaysFilterGraph.getChildAt(i)).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(getResources().getColor(com.dalnenor.bleapi.R.color.common_LightPetrol, null));
                // The drawable is 1 px wide with no intrinsic height, so the divider spans the
                // strip height minus 22 px of padding at each end.
                drawable.setSize(1, 0);

                ((LinearLayout) tbDaysFilterGraph.getChildAt(i)).setDividerPadding(22);
                ((LinearLayout) tbDaysFilterGraph.getChildAt(i)).setDividerDrawable(drawable);
            }
        }

        tbDaysFilterGraph.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The first field is the data grouping and the second the visible range. Day, Week
                // and Month group by "Day"; Year groups by "MONTH", giving one point per month.
                Integer position = Integer.valueOf(tab.getPosition());

                if (position == 0) {
                    currentGraphType = "Day";
                    currentGraphModeText = "Day";
                    currentGraphMode = 0;
                    new Thread(new Runnable() {
                        public void run() {
                            isGraphReset = true;
                            currentGraph = "Day";
                            currentGraphMode = -1;
                        }
                    }).start();
                } else if (position == 1) {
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
                } else if (position == 2) {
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
                } else if (position == 3) {
                    currentGraphType = "MONTH";
                    currentGraphModeText = "Year";
                    currentGraphMode = 3;
                    new Thread(new Runnable() {
                        public void run() {
                            isGraphReset = true;
                            currentGraph = "Year";
                            currentGraphMode = 2;
                        }
                    }).start();
                }

                utilities.writeDetailLogs(
                        log, getActivity(), TAG,
                        "Graph : User selected day filter (day = 0,Month =1, Week = 2, Year = 3) : " + position,
                        true);

                // The task receives one pair {grouping, range}, e.g. {"MONTH", "Year"} for the
                // Year tab.
                new FetchGraphMeasurementTask().execute(new String[][]{{currentGraphType, currentGraphModeText}});
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        spinnerWeightGraphType = mGraphLayout.findViewById(R.id.spinnerWeightGraphType);
        spinnerGraphTypeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_graph_type, mGraphType);
        spinnerWeightGraphType.setAdapter(spinnerGraphTypeAdapter);
        spinnerWeightGraphType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first selection event fired on setup is skipped
                if (!isFirstTime) {
                    selectedValuePos = position;

                    if (position == 0) {
                        currentSelectedGraph = "Weight";
                    } else if (position == 1) {
                        currentSelectedGraph = "Bodyfat";
                    } else if (position == 2) {
                        currentSelectedGraph = "Water";
                    } else if (position == 3) {
                        currentSelectedGraph = "Muscle";
                    }

                    // The reset flag and the goal values are set before fillData, so the new
                    // series is drawn with the right goal and from an unscrolled view.
                    isGraphReset = true;
                    setGoalUnitAndValue();
                    fillData(currentSelectedGraph);

                } else {
                    isFirstTime = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Opens the info screen at checkpoint 0.
     */
    public void moveNextWHOScreen() {
        Intent intent = new Intent(getActivity(), SettingsInfoScreen.class);
        intent.putExtra("currentCheckpoint", 0);
        startActivity(intent);
    }

    /**
     * Errors, such as a null activity after detaching, are logged and the navigation is dropped.
     */
    public void moveGoalScreen() {
        try {
            Intent intent = new Intent(getActivity(), TargetSettingScreen.class);
            getActivity().startActivity(intent);
        } catch (Exception ex) {
            log.error(TAG + " moveGoalScreen() - " + ex);
        }
    }

    /**
     * mGraphMode and mGraphType must already hold at least four slots. If METRIC_FORMAT is neither
     * "Metric" nor "Imperial", mGraphType[0] keeps its earlier value.
     */
    private void initializeGraphArray() {

        mGraphMode[0] = getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Day);
        mGraphMode[1] = getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Week);
        mGraphMode[2] = getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Month);
        mGraphMode[3] = getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Year);

        if (Constants.METRIC_FORMAT.equals("Metric")) {
            mGraphType[0] = getResources().getString(com.dalnenor.bleapi.R.string.graph_weight_kg);
        } else if (Constants.METRIC_FORMAT.equals("Imperial")){
            mGraphType[0] = getResources().getString(com.dalnenor.bleapi.R.string.graph_weight_lb);
        }
        mGraphType[1] = getResources().getString(com.dalnenor.bleapi.R.string.BodyfatGraph_YAxis_Title);
        mGraphType[2] = getResources().getString(com.dalnenor.bleapi.R.string.WaterGraph_YAxis_Title);
        mGraphType[3] = getResources().getString(com.dalnenor.bleapi.R.string.MuscleGraph_YAxis_Title);
    }

    /**
     * Resets the graph to the Week range and loads it. currentGraphType is not set here, so the
     * fetch uses whatever grouping is current at the call.
     */
    private void initializeChart() {
        currentGraphModeText = "Week";
        isGraphReset = true;
        currentGraph = "Week";
        currentGraphMode = -1;
        setGoalUnitAndValue();
        new FetchGraphMeasurementTask().execute(new String[][]{{currentGraphType, currentGraphModeText}});
    }

    /**
     * Rewrites the labels in place, for example after a language or unit change. ArrayAdapter
     * built from an array reads through to that same array, so notifyDataSetChanged is enough to
     * show the new texts.
     */
    private void updateViewForGraph() {
        if (getActivity() != null) {
            initializeGraphArray();
            if (spinnerGraphTypeAdapter != null) {
                spinnerGraphTypeAdapter.notifyDataSetChanged();
            }
        }

    }

}
