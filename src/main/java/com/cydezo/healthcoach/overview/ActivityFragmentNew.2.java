package com.cydezo.healthcoach.overview;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.google.android.material.tabs.TabLayout;
import com.cydezo.healthcoach.controls.CenteringTabLayout;
import com.cydezo.util.GraphDateClass;

import de.elmetix.healthcoach.R;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Activity fragment showing the activity graph and the list of activity measurements.
 */
public class ActivityFragmentNew extends Fragment
        implements View.OnClickListener {

    private TextView mFooterButton;
    private LinearLayout mLayoutWhite;

    private ListView mActivityList;
    private View mDatalistFooterview;

    private List<ActivityItem> mActivityItems;

    private LinearLayout mGraphLayout;

    // Activity Sensor Variables
    private ActivitySensorDataHelper mActivitySensorDataHelper;

    // Activity Sensor Graph Variables
    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    private ArrayList<GraphDateClass> graphDateClassesForDay;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;
    private GraphicalView mChart;
    private TimeSeries mTimeSeries1, mTimeSeries2, mTimeSeries3;
    private XYMultipleSeriesDataset mDataset;
    private XYMultipleSeriesRenderer mRenderer;
    private XYSeriesRenderer mSeriesRenderer1, mSeriesRenderer2, mSeriesRenderer3;
    private int currentTab;
    private Spinner spinnerActivityGraphMode;
    private Spinner spinnerActivityGraphType;
    private ArrayAdapter<String> spinnerActivityGraphModeAdapter;
    private ArrayAdapter<String> spinnerActivityGraphTypeAdapter;
    private String[] mGraphMode;
    private String[] mGraphType;
    private boolean isFirstTime;
    private String currentGraphType;
    private int currentGraphMode;
    private boolean isGraphReset;
    private String currentGraph;
    private String currentGraphModeText;
    private int goalUnit, goal;
    private String currentSelectedGraph;
    private CenteringTabLayout mTabLayout;
    private float multiplicationFactor;
    private LinearLayout graphLayout;
    private boolean isRecordDateUpdated;
    private boolean isRecordUpdatedForGraphAndDatalist;

    /* List item holding a measurement and its view type */
    private class ActivityItem implements Comparable<ActivityItem> {
        public static final int DEFAULT_SIZE = 3;
        public static final int GRAPH = 1;
        public static final int OVERVIEW = 0;
        public static final int LIST = 3;
        public static final int LIST_HEADER = 2;

        public ASMeasurement measurement;
        public int viewType;
        public static final int NUMBER_OF_VIEWS = 4;

        public ActivityItem(ASMeasurement measurement, int viewType) {
            this.measurement = measurement;
            this.viewType = viewType;
        }

        @Override
        public int compareTo(ActivityFragmentNew.ActivityItem activityItem) {
            // Sorts LIST items newest first by comparing whole seconds; any comparison against a
            // non-LIST item returns 1, so graph, overview and header rows stay ahead of list rows
            // only as far as the sort's ordering of those pairs allows.
            return activityItem.viewType == LIST ?
                    (int) (activityItem.measurement.getMeasurementTimeStamp() / 1000
                            - measurement.getMeasurementTimeStamp() / 1000) : 1;
        }
    }

    /**
     * initializing datalisting related variables
     */
    private void initializeDataListingVariables() {
        mDatalistFooterview = ((LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_layout, mActivityList, false);
        mFooterButton = mDatalistFooterview.findViewById(R.id.tvFooterView);
        mLayoutWhite = mDatalistFooterview.findViewById(R.id.layoutWhite);
        mDatalistFooterview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only list rows come after the first three items (overview, graph, header), so
                // the footer loads more only when at least one measurement row is shown.
                if (mActivityItems.size() > 3) {
                    SimpleDateFormat mydate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    GraphDateClass graphDateClass = new GraphDateClass();
                    Calendar lastItemCal = Calendar.getInstance();
                    try {
                        lastItemCal.setTime(mydate.parse(mActivityItems.get(mActivityItems.size() - 1).measurement.getMeasurementDate()));
                        // Stepping back one second from the oldest shown measurement makes the
                        // next fetch end strictly before it, so that row is not returned twice;
                        // Calendar rolls the minute over when SECOND goes to -1.
                        lastItemCal.set(Calendar.SECOND, lastItemCal.get(Calendar.SECOND) - 1);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    graphDateClass.setEndDate(mydate.format(lastItemCal.getTime()));
                    // These strings must match the values set by the graph mode spinner, including
                    // the upper-case "MONTH"; an unmatched value leaves the start date null and
                    // the fetch below is skipped.
                    if (currentGraphModeText.equals("Day")) {
                        // currentTab indexes the period list of the active mode, so it must be
                        // within that list's size or get() throws.
                        graphDateClass.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());
                    } else if (currentGraphModeText.equals("Week")) {
                        graphDateClass.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
                    } else if (currentGraphModeText.equals("MONTH")) {
                        graphDateClass.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());
                    } else if (currentGraphModeText.equals("Year")) {
                        graphDateClass.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());
                    }

                    // Both bounds must be present and non-empty; otherwise no fetch is started and
                    // tapping the footer does nothing.
                    if (graphDateClass.getStartDate() != null
                            && graphDateClass.getEndDate() != null
                            && !graphDateClass.getStartDate().equals("")
                            && !graphDateClass.getEndDate().equals("")) {
                        new FetchActivityMeasurementTaskForDatalistByDate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);
                    }
                }
            }
        });
    }

    /**
     * initializing graph related variables
     */
    private void initializeGraphVariables() {
        initializeGraphArray();
        graphDateClassesForDay = new ArrayList<>();
        graphDateClassesForWeek = new ArrayList<>();
        graphDateClassesForMonth = new ArrayList<>();
        graphDateClassesForYear = new ArrayList<>();
        graphLayout = mGraphLayout.findViewById(R.id.graphLayout);
        mTabLayout = (CenteringTabLayout) mGraphLayout.findViewById(R.id.slidingTabsActivity);
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position is the index into the graphDateClassesFor* list of the current
                // mode.
                currentTab = Integer.valueOf(tab.getPosition());
                selectTab(currentTab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting the same tab only refreshes when a record changed, and both flags
                // are cleared so the next reselect is a no-op again.
                if (isRecordDateUpdated || isRecordUpdatedForGraphAndDatalist) {
                    selectTab(currentTab);
                    isRecordDateUpdated = false;
                    isRecordUpdatedForGraphAndDatalist = false;
                }
            }
        });

        spinnerActivityGraphMode = (Spinner) mGraphLayout.findViewById(R.id.spinnerActivityGraphMode);
        spinnerActivityGraphType = (Spinner) mGraphLayout.findViewById(R.id.spinnerActivityGraphType);
        spinnerActivityGraphModeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_graph_mode, mGraphMode);
        spinnerActivityGraphTypeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_graph_type, mGraphType);
        spinnerActivityGraphMode.setAdapter(spinnerActivityGraphModeAdapter);
        spinnerActivityGraphType.setAdapter(spinnerActivityGraphTypeAdapter);

        initializeChart();

        spinnerActivityGraphMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The type spinner's first selection callback clears isFirstTime; until then mode
                // selections made during setup are ignored and start no fetch.
                if (!isFirstTime) {
                    if (position == 0) {
                        // currentGraphType is the data granularity passed to the fetch: day data
                        // for Day, Week and Month views, month data for the Year view.
                        currentGraphType = "Day";
                        currentGraphModeText = "Day";
                        currentGraphMode = 0;

                        // The thread sets the shared fields without synchronization, so it may run
                        // before or after FetchGraphMeasurementTask reads them; the fetch is
                        // started right after without waiting.
                        new Thread(new Runnable() {

                            @Override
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

                            @Override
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

                            @Override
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

                            @Override
                            public void run() {
                                isGraphReset = true;
                                currentGraph = "Year";
                                // Year view sets currentGraphMode to 2 here, while the other modes
                                // set -1.
                                currentGraphMode = 2;
                            }
                        }).start();
                    }
                    new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerActivityGraphType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                if (!isFirstTime) {
                    if (position == 0) {
                        currentSelectedGraph = "Steps";
                    } else if (position == 1) {
                        currentSelectedGraph = "Calorie";
                    } else if (position == 2) {
                        currentSelectedGraph = "Distance";
                    } else if (position == 3) {
                        currentSelectedGraph = "Duration";
                    }
                    // Changing the measure forces the chart to rebuild: the goal is reread, the
                    // target line is added or removed, and the data is refilled before the chart
                    // is redrawn.
                    isGraphReset = true;
                    setGoalUnitAndValue();
                    setTargetLine();
                    fillData(currentSelectedGraph);
                    createChart();
                } else {
                    // On the first type callback the mode spinner is moved to Week; isFirstTime is
                    // cleared afterwards, so whether that selection triggers a fetch depends on
                    // when its callback is delivered.
                    spinnerActivityGraphMode.setSelection(1);
                    isFirstTime = false;
                }
                // Runs on every type callback, including the first, so the target line series
                // matches currentSelectedGraph.
                setTargetLine();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Formats the given date and returns it in String format
     *
     * @param format     - format of the given date string
     * @param beforeDate - unused
     * @param afterDate  - date string to format
     * @return - Formatted date string, or an empty string
     */
    private String getFormattedDate(String format, String beforeDate, String afterDate) {
        // Returns "" when afterDate is null or empty or cannot be parsed with the given format.
        String strDate = "";
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());

        try {

            if (afterDate != null && !afterDate.equals("")) {

                if (afterDate.length() > 0) {
                    Date date = sdf.parse(afterDate);
                    String afterFormat = "";

                    // Keeps only the month/day part of the app date format: drops the leading
                    // "yyyy-" for year-first formats, otherwise keeps the first five characters,
                    // such as "dd.MM" of "dd.MM.yyyy".
                    if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                        afterFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
                    } else {
                        afterFormat = Constants.DATE_FORMAT.substring(0, 5);
                    }
                    SimpleDateFormat sdfAfter = new SimpleDateFormat(afterFormat, Locale.getDefault());

                    strDate = sdfAfter.format(date);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return strDate;
    }

    /**
     * Initialize graph array
     */
    private void initializeGraphArray() {
        // mGraphMode and mGraphType must already be arrays of at least four elements; their
        // positions match the spinner positions handled in the selection listeners.
        mGraphMode[0] = getResources().getString(R.string.GlucoseGraph_Sgmt_Day);
        mGraphMode[1] = getResources().getString(R.string.GlucoseGraph_Sgmt_Week);
        mGraphMode[2] = getResources().getString(R.string.GlucoseGraph_Sgmt_Month);
        mGraphMode[3] = getResources().getString(R.string.GlucoseGraph_Sgmt_Year);

        mGraphType[0] = getResources().getString(R.string.ActivityGraph_YAxis_Title);
        mGraphType[1] = getResources().getString(R.string.CalorieGraph_YAxis_Title);
        // When METRIC_FORMAT is neither "Metric" nor "Imperial", entry 2 keeps its earlier value.
        if (Constants.METRIC_FORMAT.equals("Metric")) {
            mGraphType[2] = getResources().getString(R.string.DistanceGraph_YAxis_Title) + " (" + getString(R.string.lbl_Route_km) + ")";
        } else if (Constants.METRIC_FORMAT.equals("Imperial")) {
            mGraphType[2] = getResources().getString(R.string.DistanceGraph_YAxis_Title) + " (" + getString(R.string.lbl_Route_mile) + ")";
        }
        mGraphType[3] = getResources().getString(R.string.DurationGraph_YAxis_Title);
    }

    /**
     * chart initialization
     */
    private void initializeChart() {
        // The chart and goal are set up only once; later calls only rebuild the view.
        if (mChart == null) {
            initDecimalFormat(true);
            setGoalUnitAndValue();
            loadChart();
        }
        createChart();
        // Software layer rendering is applied to the chart view each time it is created.
        mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * get chart data
     */
    public void loadChart() {
        initChart();
        setRenderingStyle();
        currentGraphModeText = "Week";
        isGraphReset = true;
        currentGraph = "Week";
        currentGraphMode = -1;
        // currentGraphType is passed as the fetch granularity and must already be set before the
        // first load.
        new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
    }

    /**
     * intialize chart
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
        mSeriesRenderer3.setColor(getResources().getColor(R.color.sleep_graph_target_line));
        mSeriesRenderer3.setLineWidth((float) (Constants.multiplicationFactor * 1.5));

        // Series order matters: gray Series2 is drawn first and blue Series1 over it, and each
        // renderer is added in the same order as its series so that index i pairs series with
        // renderer.
        mDataset.addSeries(mTimeSeries2);
        mDataset.addSeries(mTimeSeries1);
        mRenderer.addSeriesRenderer(mSeriesRenderer2);
        mRenderer.addSeriesRenderer(mSeriesRenderer1);

        // currentSelectedGraph must be non-null here or equals() throws.
        setTargetLine();
    }

    /**
     * Shows or hides the target line based on the selected graph (event type)
     */
    public void setTargetLine() {

        // The goal line is shown only when the displayed measure matches the user's goal unit:
        // steps with a steps goal, or calories with a calorie goal.
        if (((currentSelectedGraph.equals("Steps") &&
                goalUnit == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Steps.getValue()) ||
                (currentSelectedGraph.equals("Calorie") &&
                        goalUnit == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Calories.getValue()))) {
            // The dataset has two base series, so fewer than three means the goal series is
            // absent; it is added along with its renderer to keep the indices paired.
            if (mDataset.getSeriesCount() < 3) {
                mDataset.addSeries(mTimeSeries3);
                mRenderer.addSeriesRenderer(mSeriesRenderer3);
            } else {
                // When already present the goal series is only cleared, so its points must be
                // refilled afterwards.
                mTimeSeries3.clear();
            }
        } else {
            if (mDataset.getSeriesCount() > 2) {
                mDataset.removeSeries(mTimeSeries3);
                mRenderer.removeSeriesRenderer(mSeriesRenderer3);
            }
        }
    }

    /**
     * setting Renderer
     */
    public void setRenderingStyle() {

        // Match the graph background with the app color.
        mRenderer.setBackgroundColor(getResources().getColor(R.color.ilink_white));
        mRenderer.setMarginsColor(getResources().getColor(R.color.ilink_white));

        mRenderer.setGridColor(getResources().getColor(R.color.graph_grid));
        mRenderer.setShowCustomTextGridY(true);
        mRenderer.setAntialiasing(true);
        mRenderer.setPanEnabled(false, false);
        mRenderer.setZoomEnabled(false, false);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setXLabelsColor(getResources().getColor(R.color.graph_axis_text));
        mRenderer.setYLabelsColor(0, getResources().getColor(R.color.graph_axis_text));
        mRenderer.setLabelsColor(getResources().getColor(R.color.graph_axis_text));
        mRenderer.setXLabelsAlign(Paint.Align.CENTER);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setInScroll(true);
        mRenderer.setBarSpacing(0);
        // The bar width is tuned per density factor; for example a factor of 1.5 gives 9 px.
        if (Constants.multiplicationFactor == 1) {
            mRenderer.setBarWidth((float) Constants.multiplicationFactor * 5.975f);
        } else if (Constants.multiplicationFactor == 1.5) {
            mRenderer.setBarWidth((float) Constants.multiplicationFactor * 6f);
        } else {
            mRenderer.setBarWidth((float) Constants.multiplicationFactor * 6.05f);
        }
        mRenderer.setShowLegend(false);
        mRenderer.setLabelsTextSize(getResources().getDimension(R.dimen.graph_axis_text));
        mRenderer.setAxisTitleTextSize(getResources().getDimension(R.dimen.graph_axis_text));
        if (Constants.multiplicationFactor == 1) {
            // Margins are top, left, bottom, right, scaled by the fragment's own
            // multiplicationFactor field while the branch tests Constants.multiplicationFactor;
            // for example a factor of 2 in the else branch gives 20 and 90.
            mRenderer.setMargins(new int[]{(int) (15 * multiplicationFactor), (int) (50 * multiplicationFactor), (int) (0 * multiplicationFactor), (int) (0 * multiplicationFactor)});
        } else {
            mRenderer.setMargins(new int[]{(int) (10 * multiplicationFactor), (int) (45 * multiplicationFactor), (int) (0 * multiplicationFactor), (int) (0 * multiplicationFactor)});
        }

        // Hide the tick marks.
        mRenderer.setShowTickMarks(false);

        // A negative padding moves the Y labels slightly upward onto their grid lines.
        mRenderer.setYLabelsVerticalPadding(-2 * multiplicationFactor);

        // Show alternating background lines
        mRenderer.setShowAlternateLines(true);
        mRenderer.setAlternateLineHeight(20 * multiplicationFactor);
        mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(R.color.graph_alternate_line));
    }

    /**
     * Sets the goal and goal unit for the graph from the current user's
     * activity sensor settings.
     */
    private void setGoalUnitAndValue() {
        // Both branches read the same settings; when the goal unit is neither steps nor calories,
        // goal keeps its previous value.
        if (mActivitySensorDataHelper.selectLatestASMeasurementsByUserId(Constants.USER_ID) != null) {
            goalUnit = Constants.currentUserActivitySensorSettings.getGoalUnit();
            if (goalUnit == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Steps.getValue()) {
                goal = Constants.currentUserActivitySensorSettings.getGoalSteps();
            } else if (goalUnit == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Calories.getValue()) {
                goal = Constants.currentUserActivitySensorSettings.getCalorieGoal();
            }
        } else {
            goalUnit = Constants.currentUserActivitySensorSettings.getGoalUnit();
            if (goalUnit == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Steps.getValue()) {
                goal = Constants.currentUserActivitySensorSettings.getGoalSteps();
            } else if (goalUnit == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Calories.getValue()) {
                goal = Constants.currentUserActivitySensorSettings.getCalorieGoal();
            }
        }
    }

}
