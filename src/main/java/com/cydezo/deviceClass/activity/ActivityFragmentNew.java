/*
 * Shows a user's activity-sensor data in one ListView: three fixed rows (overview card, graph
 * card, list header), one row per measurement of the chosen period, and a footer with the
 * connection status. When the adapter first inflates the overview and graph rows, it calls
 * initOverviewLayout and initFilterGraphDataListLayout. These start SHCThreading tasks that load a
 * 10-record measurement page and the graph's period ranges. The graph path is: tab or picker
 * choice → FetchGraphMeasurementTask → selectTab/fillData → FetchGraphDataTask → axis builders →
 * setGraphViewProperty. All of these share mode fields such as currentGraphModeText, currentGraph,
 * currentGraphMode and currentTab. Bus events and edit-screen results reset this state and rerun
 * the same loaders.
 */
package com.cydezo.deviceClass.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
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
import android.widget.Spinner;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorAverage;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.obbetia.connect.healthmanager.helperclasses.Constants;
import com.google.android.material.tabs.TabLayout;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.common.utility.MathHelper;
import com.cydezo.common.utility.Utility;
import com.cydezo.common.utility.extendedControls.BottomsheetAddMeasurementOrDevice;
import com.cydezo.common.utility.extendedControls.GraphView;
import com.cydezo.common.utility.extendedControls.SHCDataPickerDialog;
import com.cydezo.common.utility.extendedControls.SHCProgressIndicatorView;
import com.cydezo.common.utility.extendedControls.SHCTextView;
import com.cydezo.common.utility.graphHelper.ActivityGraphDataKT;
import com.cydezo.common.utility.graphHelper.GraphDataKT;
import com.cydezo.common.utility.graphHelper.GraphDateClass;
import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.deviceClass.dashboard.SHCActivityKt;
import com.cydezo.settings.ActivityMyDevicesCategory;
import de.elmetix.healthcoach.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import android.graphics.drawable.GradientDrawable;
import android.widget.AdapterView;
import com.cydezo.common.utility.graphHelper.GraphDataClass;
import java.text.ParseException;
import java.util.Date;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.cydezo.common.utility.helperClass.GraphDatalistHelper;
import java.text.SimpleDateFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.graphics.Color;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import java.util.Collections;
import com.dalnenor.bleapi.events.ActivitySensorConnectionStatus;
import com.squareup.otto.Subscribe;
import java.util.Iterator;
import java.util.Objects;
import com.dalnenor.bleapi.events.ActivitySensorDataTransfered;
import com.cydezo.common.utility.helperClass.callbacks.OverviewDataUpdateEvent;
import androidx.core.content.ContextCompat;
import com.cydezo.common.SettingsInfoScreen;
import com.cydezo.targetSettings.TargetSettingScreen;
import com.dalnenor.bleapi.events.AS80DeviceConnectedSuccessfully;
import com.dalnenor.bleapi.events.AS80DeviceDisconnected;
import androidx.core.content.res.ResourcesCompat;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.cydezo.common.utility.extendedControls.SHCThreading;

public class ActivityFragmentNew extends Fragment implements View.OnClickListener {
    /**
     * Tag for android.util.Log and prefix for the slf4j messages; many catch blocks below log
     * through one or both of them and then carry on.
     */
    private static final String TAG = "ActivityFragmentNew";
    private final Logger log = LoggerFactory.getLogger(ActivityFragmentNew.class);
    private View activityFragment;
    private ListView mActivityList;
    /**
     * Adapter over mActivityItems. Every change to that list must be followed by
     * notifyDataSetChanged before the ListView shows it.
     */
    private ActivityListAdapter mAdapter;
    private MathHelper mathHelper;


    /**
     * Footer that holds the connection-status strip. initializeDataListingVariables inflates it,
     * and onCreateView runs that before loadData adds it to the list.
     */
    private View mDatalistFooterview;

    private LinearLayout mLayoutWhite;
    private LinearLayout mDataHeaderLayout;
    /**
     * Sticky copy of the data-list column header, laid over the list. It starts hidden, and the
     * scroll listener shows it once the list has scrolled past its first two rows.
     */
    private LinearLayout mDataGridHeader;

    private TextView tvMeasurementTimestamp;

    /**
     * Root of the graph card, assigned when the adapter inflates the GRAPH row.
     * initializeGraphVariables finds its views inside it, and setGraphViewProperty reads its
     * height.
     */
    private CardView mGraphLayout;

    private ActivitySensorDataHelper mActivitySensorDataHelper;
    private Typeface robotoCondensedRegular;

    /**
     * Found inside mGraphLayout, so it stays null until the graph row is inflated; onResume checks
     * for null before it draws an empty graph into it.
     */
    GraphView activityGraphView;
    /**
     * Series handed to the graph view. setXAxisLabels stores the combined series first and the
     * base series second; emptyGraphViewData stores a single zero series.
     */
    ArrayList<GraphDataKT> graphDataArr;
    /**
     * Points built by setXAxisLabels. In Day mode it holds the zero-valued time slots of one day
     * with values merged in; in other modes it holds one point per fetched average.
     */
    ArrayList<ActivityGraphDataKT> arrActivityGraphData;
    private SharedPreferences sharedPreferences;

    private ASMeasurement asMeasurement;

    /**
     * Created with the Looper of the thread that constructs the fragment. It posts the delayed
     * period selection after paging and the deferred adapter refreshes of the list tasks.
     */
    private final Handler mHandler = new Handler();

    /**
     * Measurements behind the overview card, loaded in pages of 10 and re-sorted by
     * setInitialData. Index 0 is the newest record, as the insert rules in onActivityResult
     * assume; currentPosition indexes into this list.
     */
    private ArrayList<ASMeasurement> mASMeasurementsList = new ArrayList<ASMeasurement>();

    /**
     * Number of measurements in the selected period, set by
     * FetchCountOfActivityMeasurementTaskForDatalistByDate. A zero count clears the measurement
     * rows instead of fetching them.
     */
    private int datalistTotalMeasurements = 0;

    private final int OVERVIEW_RECORDS_LIMIT = 10;

    /**
     * Averages from the latest FetchGraphDataTask. They are kept so that a date-format change can
     * relabel the axes without a new query, and they are cleared when no period exists at all.
     */
    private ArrayList<ActivitySensorAverage> graphDatas = new ArrayList<>();
    private Spinner spinnerActivityGraphType;
    private ArrayAdapter<String> spinnerActivityGraphTypeAdapter;
    private TabLayout tbDaysFilterGraph;

    /**
     * True only when the last graph build ran in Day mode; setGraphViewProperty passes it to the
     * graph view.
     */
    boolean isDayMode;

    /**
     * Value of the goal line, copied from goal by setGoalUnitAndValue. emptyGraphViewData sets it
     * to 1000 for Distance and Duration.
     */
    int graphTargetValue;

    /**
     * Y-axis interval handed to the graph together with graphMaxRange. Duration graphs always use
     * 1.
     */
    int graphYGap;

    /**
     * True only when the selected series matches the user's goal unit: Steps with a step goal, or
     * Calorie with a calorie goal.
     */
    boolean isTargetLineDisplay;

    /**
     * The code compares currentSelectedGraph with the literals "Steps", "Duration", "Distance" and
     * "Calorie" rather than with these constants, so their values must stay equal to those
     * literals.
     */
    private final String STEPS = "Steps";

    private final String DURATION = "Duration";

    private final String DISTANCE = "Distance";

    private final String CALORIE = "Calorie";

    /**
     * Series picked in the type spinner: "Steps", "Calorie", "Distance" or "Duration". It decides
     * which ActivitySensorAverage fields are plotted and which Y-axis scaling runs.
     */
    private String currentSelectedGraph = STEPS;

    /**
     * Period kind: "Day", "Week", "MONTH" or "Year". Comparisons are case-sensitive, so MONTH must
     * stay in upper case. The value picks the period list in selectTab and fillData, and it is
     * sent to the data helper as the query type.
     */
    private String currentGraphModeText = "Week";

    /**
     * Period kind that chooses the x-axis layout in setXAxisLabels and emptyGraphViewData. It also
     * chooses the period list used to move the picker while paging. The tab handler and loadChart
     * set it.
     */
    private String currentGraph = "Week";

    /**
     * Type passed to getActivityGraphHeaderRanges. The tab handler sets "Day" for the day, week
     * and month tabs and "MONTH" for the year tab; loadChart leaves the value as it is, which is
     * "Week" at start.
     */
    private String currentGraphType = "Week";

    /**
     * Names for the mode numbers; the code tests currentGraphMode against the literals 0 to 3 and
     * -1 directly.
     */
    private final int GRAPHWEEK = 1;
    private final int GRAPHDAY = 0;
    private final int GRAPHMONTH = 2;
    private final int GRAPHYEAR = 3;
    private final int GRAPHNONE = -1;

    /**
     * Chooses the x-label spacing: 1 gives 7 days, 2 gives 31 days, 3 gives 372 days, and any
     * other value gives 1 day. It also decides whether Year rows are accepted. After the tab
     * handler runs it is -1 for the day, week and month tabs and 2 for the year tab.
     */
    private int currentGraphMode = GRAPHNONE;

    /**
     * When true, the next setXAxisLabels rebuilds the label skeleton and format and then clears
     * the flag. With the flag false, non-Day graphs get an empty skeleton and so no points.
     */
    private boolean isGraphReset = true;

    /**
     * Position last confirmed in the period picker dialog.
     */
    private int selectedPeriodPos;


    /**
     * Period index recorded by selectTab and adjusted by FetchGraphMeasurementTask when the period
     * headers reload.
     */
    private int lastSelectedTab = 0;

    /**
     * Index into the current mode's period list and into arrSpinnerGraphDate. Both lists are
     * filled in the same reversed order, so one index serves both. When the index is past the end,
     * selectTab and fillData fall back to other ranges.
     */
    private int currentTab = 0;

    /**
     * Labels for the type spinner. Positions 0 to 3 must keep the Steps, Calorie, Distance,
     * Duration order that onItemSelected and setSpinnerGraphType rely on.
     */
    private String[] mGraphType = new String[4];

    /**
     * "time" when durations are plotted, otherwise empty; it tells the graph view how to read the
     * Y values.
     */
    String yAxisType = "";

    boolean isASMeasurementListClear = true;

    private boolean isFirstTime = true;

    /**
     * Goal value read from the user's activity-sensor settings; emptyGraphViewData uses it as the
     * top of an empty Steps or Calorie axis.
     */
    private int goal = 0;

    /**
     * Goal unit from the settings. It decides whether goal values enter the Y range and whether
     * the target line shows.
     */
    private int goalUnit = 0;

    private LinearLayout layoutActivityPrevious;
    private LinearLayout layoutActivityNext;
    /**
     * Newest stored measurement timestamp. initOverviewLayout stores it already moved to 23:59:59
     * of its day; onOverviewDataUpdate stores the raw value.
     */
    private String strLastTimestamp = "";

    /**
     * Stays null when the device lacks Bluetooth LE or getInstance throws; each later use checks
     * for null first.
     */
    private BleApi mBleApi = null;

    /**
     * Id of the measurement on the overview card when a data update began. The reload tasks search
     * for it so that the same record stays on screen; -1 means there is no record to keep.
     */
    private int overViewCurrentMeasurementId = -1;

    /**
     * Set when a data update triggers a header reload. FetchGraphMeasurementTask then keeps
     * lastSelectedTab unless it exceeds the new count, instead of moving it to the last period.
     */
    private boolean isRecordUpdatedForGraphAndDatalist = false;

    /**
     * Root of the overview card, set by the adapter; initOverviewLayout does nothing while this is
     * null.
     */
    private LinearLayout mOverviewLayout;

    private TextView tvCurrentActivityTime;
    private TextView tvCurrentActivityTimeText;
    private TextView tvCurrentCalories;
    private TextView tvCurrentCaloriesText;
    private TextView tvCurrentDistance;
    private TextView tvCurrentDistanceText;
    private TextView tvCurrentActivityValue;
    private TextView tvCurrentActivityUnit;
    private RelativeLayout goalRootLayout;
    private TextView tvCurrentAchievedTargetValue;
    private SHCProgressIndicatorView shcActivityGoalProgress;
    private TextView tvActivityDataListDate;
    private TextView tvActivityDataListSteps;
    private TextView tvActivityDataListAchieved;
    private LinearLayout llHeaderView = null;
    /**
     * Shows the chosen period; tapping it opens the picker dialog built in
     * initializeGraphVariables.
     */
    private SHCTextView tvActivityPeriodChanger;

    /**
     * To hold list of all available items, such as overview graph and listing
     */
    private List<ActivityItem> mActivityItems = new ArrayList<ActivityItem>();
    /**
     * Set after an edit or delete that may change the periods. Like
     * isRecordUpdatedForGraphAndDatalist, it keeps lastSelectedTab on the next header reload.
     */
    private boolean isRecordDateUpdated = false;

    /**
     * Views of the sticky header copy; only the third column's unit text is set, in
     * initializeStickyDataListVariable.
     */
    private TextView tvActivityDataListDateForStickyHeader = null;
    private TextView tvActivityDataListStepsForStickyHeader = null;
    private TextView tvActivityDataListAchievedForStickyHeader = null;

    // hold current position for list
    private int currentPosition = 0;

    /**
     * Records which view asked for the current measurement fetch. FetchActivityMeasurementTask
     * redraws the overview only for OVERVIEW or BOTH, and both overview fetch tasks reset this to
     * -1 when they finish.
     */
    private int requestFrom = -1;

    /**
     * JSON text of the base series: walked steps, normal distance, normal duration, or scaled
     * calories.
     */
    String strActivityGraphData1;

    /**
     * JSON text of the combined series: the base value plus the run or intensive part, or 0 for
     * calories.
     */
    String strActivityGraphData2;

    /**
     * Total number of stored measurements from the data helper, adjusted locally on edit and
     * delete. enableDisableArrows compares currentPosition with it, and
     * FetchActivityMeasurementTask stops paging once the loaded list reaches it.
     */
    private int noOfMeasurements = 0;

    /**
     * Used only to post and cancel the progress-ring runnable; mHandler handles the other posts.
     */
    private final Handler handler = new Handler();

    /**
     * Percentage of the goal reached by the shown record. The progress runnable reads it when it
     * runs, not when it is posted.
     */
    private float achieved = 0.0f;

    /**
     * Period entries for the picker dialog, filled and cleared together with the current mode's
     * period list.
     */
    private ArrayList<GraphDateClass> arrSpinnerGraphDate = new ArrayList<>();


    private RelativeLayout connectionStatusLayoutCommon;
    private TextView tvLastConnectedDeviceText;
    /**
     * Period picker built in initializeGraphVariables. Paging calls setSelection on it, so the
     * graph row must be inflated before the arrows are used.
     */
    private SHCDataPickerDialog shcDataPickerDialog;

    /**
     * Label thinning and spacing values for the graph view. Each x-axis builder sets them for its
     * mode: the X skip is 11 for Day, 6 for Month and 0 otherwise, and Duration sets the Y skip to
     * 1.
     */
    int stepSkipFromX = 0;
    int stepSkipFromY = 0;
    int xGapCalculate = 0;

    /**
     * The order of calls matters. initVariables finds mActivityList;
     * initializeDataListingVariables uses it as the layout parent for the footer; loadData then
     * adds that footer and sets the adapter. The adapter, not this method, starts the data loads
     * when it inflates the fixed rows.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        activityFragment = inflater.inflate(R.layout.activity_fragment, container, false);

        SHCActivityKt.configureWindow(requireContext(), getActivity().getWindow(), Enumeration.WindowColor.MAIN_BG_BLUEGRAY);


        // BLE setup runs only when the system reports the LE feature. Both exceptions are only
        // logged and leave mBleApi null, so the screen still builds without a sensor.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            try {
                mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
                mBleApi.setScaleDataTransferMode(0);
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
        return activityFragment;
    }

    /**
     * Creates the data helper, the preference file and the label font, and seeds mActivityItems
     * with the fixed rows before any measurement row can be added.
     */
    public void initVariables() {

        mActivitySensorDataHelper = new ActivitySensorDataHelper(getActivity());

        // Mode 0 is Context.MODE_PRIVATE. This preference file holds the connection keys read by
        // setConnectionStatus and showSelectedASDevices.
        this.sharedPreferences = getActivity().getSharedPreferences("ConnectionPreferences", 0);

        robotoCondensedRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/inter_regular.ttf");

        // Added in OVERVIEW, GRAPH, LIST_HEADER order, so their list positions 0, 1 and 2 equal
        // their view types, and measurement rows start at DEFAULT_SIZE.
        mActivityItems.add(new ActivityItem(null, ActivityItem.OVERVIEW));
        mActivityItems.add(new ActivityItem(null, ActivityItem.GRAPH));
        mActivityItems.add(new ActivityItem(null, ActivityItem.LIST_HEADER));

        mActivityList = (ListView) activityFragment.findViewById(R.id.activityList);

        mathHelper = new MathHelper();
    }



    /**
     * Adds the footer, the scroll listener and the adapter, and sets up the toolbar with callbacks
     * for adding a device or a manual record.
     */
    public void loadData() {

        // ListView required footers to be added before setAdapter on older platform versions, so
        // this call comes first.
        mActivityList.addFooterView(mDatalistFooterview);

        mActivityList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // firstVisibleItem above 1 means the overview and graph rows have scrolled away,
                // so the sticky column header takes over from the header row that is leaving the
                // screen.
                if (firstVisibleItem > 1) {
                    mDataGridHeader.setVisibility(View.VISIBLE);
                    ((ViewGroup.MarginLayoutParams) mActivityList.getLayoutParams()).setMargins(0, 20, 0, 0);
                } else {
                    mDataGridHeader.setVisibility(View.GONE);
                }
            }

        });

        mAdapter = new ActivityListAdapter(getActivity(), mActivityItems);
        mActivityList.setAdapter(mAdapter);

        // The first fetch counts as requested by both the overview and the data list, so
        // FetchActivityMeasurementTask also fills the overview card.
        requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.BOTH.getValue();

        ActivityUpdateData data = new ActivityUpdateData();

        Utility.updateToolbar(getActivity(), 2, data, getResources()
                .getString(com.dalnenor.bleapi.R.string.Btn_Activity),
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

    /**
     * Opens the device category screen filtered to the activity device class; no result comes back
     * to this fragment.
     */
    private void openDeviceScreen() {
        Intent intent = new Intent(requireActivity(), ActivityMyDevicesCategory.class);
        intent.putExtra("deviceScreenClass",
                Enumeration.DeviceScreenClass.Activity.getDeviceClass());
        startActivity(intent);
    }

    /**
     * Moves the newest stored timestamp to 23:59:59 of its day: a last record at 08:12:30 gives
     * 23:59:59 of that date. Returns "" when the helper is missing, nothing is stored, or parsing
     * or formatting throws.
     */
    private String getLastActivityMeasurementTimestamp() {
        String endOfDayTimestamp = "";
        try {
            if (mActivitySensorDataHelper != null) {
                String lastActivityMeasurementTimestamp = mActivitySensorDataHelper
                        .getLastActivityMeasurementTimestamp();

                if (lastActivityMeasurementTimestamp != null && !lastActivityMeasurementTimestamp.equals("")) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(com.obbetia.connect.healthmanager.core.util.Constants
                            .getDateStringToDateFormationParse(lastActivityMeasurementTimestamp,
                                    Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));
                    // move to the end of that day
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                    endOfDayTimestamp = com.obbetia.connect.healthmanager.core.util.Constants
                            .getDateFormatting(cal.getTime(),
                                    Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            log.error(TAG, e.getMessage());
        }
        return endOfDayTimestamp;
    }

    /**
     * Must run after mOverviewLayout is set, because every lookup is inside it. It registers this
     * fragment as click handler for the two arrows, the info icon and the goal area, and onClick
     * tells them apart by view id.
     */
    private void initializeOverviewVariables() {
        tvMeasurementTimestamp = (TextView) mOverviewLayout.findViewById(R.id.tvActivityCurrentTimestamp);
        tvCurrentActivityValue = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentActivityValue);
        tvCurrentActivityUnit = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentActivityUnit);

        tvCurrentAchievedTargetValue = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentAchievedTargetValue);

        tvCurrentCalories = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentCalories);
        tvCurrentCaloriesText = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentCaloriesText);

        tvCurrentActivityTime = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentActivityTime);
        tvCurrentActivityTimeText = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentActivityTimeText);

        goalRootLayout = (RelativeLayout) mOverviewLayout.findViewById(R.id.goalRootLayout);

        tvCurrentDistance = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentDistance);
        tvCurrentDistanceText = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentDistanceText);

        layoutActivityPrevious = (LinearLayout) mOverviewLayout.findViewById(R.id.layoutActivityPrevious);
        layoutActivityNext = (LinearLayout) mOverviewLayout.findViewById(R.id.layoutActivityNext);

        shcActivityGoalProgress = (SHCProgressIndicatorView) mOverviewLayout.findViewById(R.id.shcActivityGoalProgress);

        ImageView ivWHOInfoScreen = (ImageView) mOverviewLayout.findViewById(R.id.ivWHOInfoScreen);

        graphDataArr = new ArrayList<>();


        layoutActivityPrevious.setOnClickListener(this);
        layoutActivityNext.setOnClickListener(this);
        ivWHOInfoScreen.setOnClickListener(this);
        goalRootLayout.setOnClickListener(this);

    }

    /**
     * Lookups inside the list header row. tvActivityDataListAchieved is relabelled with the
     * distance unit each time a measurement row binds, so this must run before any measurement row
     * is drawn.
     */
    private void initializeDatalistVariables() {
        tvActivityDataListDate = (TextView) mDataHeaderLayout.findViewById(R.id.tvActivityDataListDate);
        tvActivityDataListSteps = (TextView) mDataHeaderLayout.findViewById(R.id.tvActivityDataListSteps);
        tvActivityDataListAchieved = (TextView) mDataHeaderLayout.findViewById(R.id.tvActivityDataListAchieved);
        llHeaderView = (LinearLayout) mDataHeaderLayout.findViewById(R.id.llHeaderView);
    }

    /**
     * mActivityList is used only as the layout parent; attachToRoot false keeps the footer
     * detached until loadData adds it.
     */
    private void initializeDataListingVariables() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDatalistFooterview = inflater.inflate(R.layout.footer_layout, mActivityList, false);
        connectionStatusLayoutCommon = mDatalistFooterview.findViewById(R.id.connectionStatusLayoutCommon);
        tvLastConnectedDeviceText = mDatalistFooterview.findViewById(R.id.tvLastConnectedDeviceText);
    }

    /**
     * Tab positions feed onTabSelected, so the order of addTab calls defines the position-to-mode
     * mapping there.
     */
    private void addTab(String tabName) {
        tbDaysFilterGraph.addTab(tbDaysFilterGraph.newTab().setText(tabName));
    }

    /**
     * OverView [0] GraphView [1] DataList [2]
     */

    private class ActivityItem implements Comparable<ActivityItem> {

        /**
         * OVERVIEW to LIST double as ListView view types. getItemViewType returns viewType and
         * getViewTypeCount returns NUMBER_OF_VIEWS, so every type must stay below 4. DEFAULT_SIZE
         * counts the fixed rows in front of the measurement rows.
         */
        public static final int OVERVIEW = 0;
        public static final int GRAPH = 1;
        public static final int LIST_HEADER = 2;
        public static final int LIST = 3;
        public static final int DEFAULT_SIZE = 3;

        public static final int NUMBER_OF_VIEWS = 4;

        public int viewType;

        /**
         * Null for the three fixed rows; set only for LIST rows.
         */
        public ASMeasurement measurement;

        public ActivityItem(ASMeasurement measurement, int viewType) {
            this.measurement = measurement;
            this.viewType = viewType;
        }

        /**
         * Orders LIST items newest first by whole seconds. With this at 1,000 s and other at 4,000
         * s the result is 3,000, so this sorts after other. Against a non-LIST item it returns 1,
         * which places this after that item.
         */
        @Override
        public int compareTo(ActivityItem other) {
            if (other.viewType == LIST) {
                return (int) ((other.measurement.getMeasurementTimeStamp() / 1000) - (this.measurement
                        .getMeasurementTimeStamp() / 1000));
            }
            return 1;
        }

    }

    /**
     * Period ranges per mode. FetchGraphMeasurementTask clears all four lists and refills only the
     * current mode's list, so the other three stay empty until their tab is chosen.
     */
    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    private ArrayList<GraphDateClass> graphDateClassesForDay;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;

    /**
     * True until a header fetch returns data, and again after one returns none; it decides how
     * FetchGraphMeasurementTask resets lastSelectedTab.
     */
    private boolean isNoDataForGraphAndDatalist = true;
    /**
     * Y-axis bounds as text: whole numbers, or hour:minute strings for Duration.
     */
    String graphMinRange;
    String graphMaxRange;
    /**
     * Progress-ring update, created in initFilterGraphDataListLayout and posted by callGetScale.
     */
    private Runnable runnable = null;



    /**
     * Recreates the empty period lists, rebuilds the four tabs, and wires the tab, picker and
     * type-spinner listeners. initializeChart then starts the first header fetch.
     */
    private void initializeGraphVariables() {
        initializeGraphArray();
        graphDateClassesForDay = new ArrayList<>();
        graphDateClassesForWeek = new ArrayList<>();
        graphDateClassesForMonth = new ArrayList<>();
        graphDateClassesForYear = new ArrayList<>();
        activityGraphView = mGraphLayout.findViewById(R.id.activityGraphView);
        tbDaysFilterGraph = mGraphLayout.findViewById(R.id.tbDaysFilterGraph);
        tvActivityPeriodChanger = mGraphLayout.findViewById(R.id.tvActivityPeriodChanger);
        // Removes tabs left from an earlier build so that the four added below keep positions 0 to
        // 3.
        if(tbDaysFilterGraph!=null && tbDaysFilterGraph.getTabCount()>0){
            tbDaysFilterGraph.removeAllTabs();
        }
        addTab(this.getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Day));
        addTab(this.getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Week));
        addTab(this.getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Month));
        addTab(this.getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Year));
        // Week is preselected before the tab listener is attached below, so this selection starts
        // no fetch of its own. selectTab runs directly instead, and loadChart starts the header
        // fetch.
        currentTab = 1;
        selectTab(currentTab);
        tbDaysFilterGraph.getTabAt(currentTab ).select();
        // Children of the TabLayout that are LinearLayouts, such as its tab strip, get a divider.
        // getChildAt returns null past the last child, and null fails instanceof, so letting i
        // reach getTabCount is harmless.
        for (int i = 0; i <= tbDaysFilterGraph.getTabCount(); i++) {
            if (tbDaysFilterGraph.getChildAt(i) instanceof LinearLayout) {
                ((LinearLayout) tbDaysFilterGraph.getChildAt(i)).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                // A 1-pixel-wide divider in the light petrol colour, inset 22 pixels at both ends.
                GradientDrawable drawableDev = new GradientDrawable();
                drawableDev.setColor(getResources().getColor(com.dalnenor.bleapi.R.color.common_LightPetrol,null));
                drawableDev.setSize(1, 0);
                ((LinearLayout) tbDaysFilterGraph.getChildAt(i)).setDividerPadding(22);
                ((LinearLayout) tbDaysFilterGraph.getChildAt(i)).setDividerDrawable(drawableDev);
            }
        }
        // Picker callbacks. A confirmed choice becomes currentTab and reloads that period;
        // onRefreshed updates the text, and also currentTab when it reports a real position.
        shcDataPickerDialog = new SHCDataPickerDialog(getContext(), new SHCDataPickerDialog.DataSet() {
            @Override
            public void onDataSetConfirm(String message, int position) {

            }

            @Override
            public void onDataSetConfirmWithTextView(String message, int position, TextView textView) {
                tvActivityPeriodChanger.setText(message);
                selectedPeriodPos=position;
                // selectTab reads currentTab for the date range and only stores its argument in
                // lastSelectedTab, so currentTab has to be set first.
                currentTab = selectedPeriodPos;
                selectTab(selectedPeriodPos);
            }

            @Override
            public void onDataSetCancel() {

            }

            @Override
            public void onRefreshed(String message, int position) {
                if(position!=-1){
                    currentTab = position;
                    tvActivityPeriodChanger.setText(message);
                    // The range comes from the currentTab set just above; selectedPeriodPos here
                    // only becomes lastSelectedTab.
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
                // Positions follow the addTab order: 0 is Day, 1 Week, 2 Month, 3 Year.
                int selected =Integer.valueOf(tab.getPosition());
                if(selected == 0){
                    currentGraphType="Day";
                    currentGraphModeText = "Day";
                    currentGraphMode = 0;
                    // These fields are changed on the UI thread before FetchGraphMeasurementTask
                    // starts, and currentGraphMode, which was just set, is overwritten.
                    getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            isGraphReset = true;
                            currentGraph = "Day";
                            currentGraphMode = -1;

                        }
                    });

                }else if(selected == 1){
                    currentGraphType="Day";
                    currentGraphModeText = "Week";
                    currentGraphMode = 1;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isGraphReset = true;
                            currentGraph = "Week";
                            currentGraphMode = -1;
                        }
                    });

                }else if(selected == 2){
                    currentGraphType="Day";
                    currentGraphModeText = "MONTH";
                    currentGraphMode = 2;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isGraphReset = true;
                            currentGraph = "MONTH";
                            currentGraphMode = -1;

                        }
                    });

                }else if(selected == 3){
                    // The year tab queries period headers with type "MONTH", while the other three
                    // tabs query with "Day".
                    currentGraphType="MONTH";
                    currentGraphModeText = "Year";
                    currentGraphMode = 3;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isGraphReset = true;
                            currentGraph = "Year";
                            // For the year tab the mode ends as 2. That is one of the two values
                            // for which setXAxisLabels accepts rows in Year mode, and it gives
                            // 31-day label spacing.
                            currentGraphMode = 2;
                        }
                    });
                }
                // This fetch is started after the field updates above.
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
        // The adapter wraps mGraphType; updateViewForGraph rewrites that array in place and
        // notifies the adapter.
        spinnerActivityGraphType = mGraphLayout.findViewById(R.id.spinnerActivityGraphType);
        spinnerActivityGraphTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_graph_type, mGraphType);
        spinnerActivityGraphType.setAdapter(spinnerActivityGraphTypeAdapter);
        // initializeChart runs before the item listener is set. Spinner reports its initial
        // selection to the listener once it is laid out, which causes one more fillData for the
        // Steps series.
        initializeChart();
        spinnerActivityGraphType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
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
                // A new series needs its own axis and target line, so the reset flag and goal are
                // refreshed before the data is fetched again.
                isGraphReset = true;
                setGoalUnitAndValue();
                fillData(currentSelectedGraph);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Entry 2 is set only for the "Metric" (km) and "Imperial" (miles) formats; any other format
     * leaves the entry as it was. The method runs again on language and unit changes.
     */
    private void initializeGraphArray() {
        mGraphType[0] = getResources().getString(com.dalnenor.bleapi.R.string.lbl_Steps);
        mGraphType[1] = getResources().getString(com.dalnenor.bleapi.R.string.ActivityDataList_Calories);
        if(com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals(("Metric"))){
            mGraphType[2] = new StringBuilder().append(getResources().getString(com.dalnenor.bleapi.R.string.lbl_Route)).append(" (").append(getString(com.dalnenor.bleapi.R.string.lbl_Route_km)).append(")").toString();
        }else if(com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Imperial")){
            mGraphType[2] = new StringBuilder().append(getResources().getString(com.dalnenor.bleapi.R.string.lbl_Route)).append(" (").append(getString(com.dalnenor.bleapi.R.string.lbl_Route_mile)).append(")").toString();
        }
        mGraphType[3] = getResources().getString(com.dalnenor.bleapi.R.string.Scale_DataEdit_Time);
    }

    /**
     * Goal and target line first, so the first graph build already knows whether to draw the line.
     */
    private void initializeChart() {
        setGoalUnitAndValue();
        loadChart();
    }

    /**
     * Switches to the week view and starts the header fetch that fills the period lists. The query
     * type is currentGraphType as it stands, not the Week text set here.
     */
    public void loadChart() {
        currentGraphModeText = "Week";
        isGraphReset = true;
        currentGraph = "Week";
        currentGraphMode = -1;
        FetchGraphMeasurementTask tw = new FetchGraphMeasurementTask();
        tw.execute(currentGraphType);
    }

    /**
     * Both branches read the goal unit and goal from the current user's sensor settings. The
     * target line shows only when the selected series matches that unit. With a unit other than
     * steps or calories, goal keeps its previous value and the line stays hidden.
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
        graphTargetValue = goal;
    }

    private void setTargetLineIsShow(String s) {
        try {
            // The comparison ignores case, so "steps" would also switch the line on.
            isTargetLineDisplay = currentSelectedGraph.equalsIgnoreCase(s);
        } catch (Exception e) {
            log.error(TAG + " setTargetLineIsShow() - ", e);
        }
    }

    /**
     * Builds the date range of period currentTab and starts two independent loads: the
     * count-then-list fetch for the measurement rows, and fillData for the graph. When the list
     * has no such entry the range stays unset, the count task returns 0, and the rows are cleared.
     */
    private void selectTab( int startPos) {
        GraphDateClass graphDateClass = new GraphDateClass();
        if (currentGraphModeText.equals("Day")) {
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
        isGraphReset = true;
        fillData(currentSelectedGraph);
        lastSelectedTab = startPos;
    }

    /**
     * Turns the chosen period into start and end date strings and starts FetchGraphDataTask. With
     * no matching period entry it falls back to a range around today. If a parse fails, a date
     * stays "" and no fetch starts.
     */
    public void fillData(String graphSelectType) {
        String startDate = "";
        String endDate = "";
        Boolean isShowTime = false;
        if (currentGraphModeText.equals("Day")) {
            if (graphDateClassesForDay != null && graphDateClassesForDay.size() > currentTab) {
                // get current selected tab date and time
                try {
                    // currentTab indexes the list here; a currentTab past the end of the list
                    // uses the fallback range below instead.
                    startDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForDay.get(currentTab).getStartDate()), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
                    // Both ends use the entry's start date, so a Day query covers exactly one
                    // date.
                    endDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForDay.get(currentTab).getStartDate()), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
                } catch (ParseException e) {
                    log.error("fillData() - ", e);
                }
            } else {
                // Day fallback: today for both ends.
                Date date = Calendar.getInstance().getTime();
                startDate = endDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(date, Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
            }
        } else if (currentGraphModeText.equals("Week")) {
            if (graphDateClassesForWeek != null && graphDateClassesForWeek.size() > currentTab) {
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
                // Calendar is lenient, so a day number below 1 rolls into the previous month. On
                // the 3rd, 3 − 7 = −4 resolves to the 26th of a 30-day previous month; with today
                // as the end, the span counts eight dates including both ends.
                c.set(Calendar.DATE, c.get(Calendar.DATE) - 7);
                startDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(c.getTime(), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
            }
        } else if (currentGraphModeText.equals("MONTH")) {
            if (graphDateClassesForMonth != null && graphDateClassesForMonth.size() > currentTab) {
                // get current selected tab date and time
                try {
                    startDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForMonth.get(currentTab).getStartDate()), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
                    endDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForMonth.get(currentTab).getEndDate()), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
                } catch (ParseException e) {
                    log.error("fillData() -error ", e);
                }
            } else {
                Calendar c = Calendar.getInstance();
                // Fallback for Month: the last day of the current month as end, then its first day
                // as start.
                c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
                endDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(c.getTime(), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
                c.set(Calendar.DATE, c.getActualMinimum(Calendar.DATE));
                startDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(c.getTime(), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
            }
        } else if (currentGraphModeText.equals("Year")) {
            if (graphDateClassesForYear != null && graphDateClassesForYear.size() > currentTab) {
                // get current selected tab date and time
                try {
                    startDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForYear.get(currentTab).getStartDate()), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
                    endDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForYear.get(currentTab).getEndDate()), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
                } catch (ParseException e) {
                    log.error("setXAxisLabels() - ", e);
                }
            } else {
                Calendar c = Calendar.getInstance();
                // Setting MONTH to its maximum moves to December, so the fallback runs from
                // December 31 back to January 1 of the current year.
                c.set(Calendar.MONTH, c.getActualMaximum(Calendar.MONTH));
                c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
                endDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(c.getTime(), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
                c.set(Calendar.MONTH, c.getActualMinimum(Calendar.MONTH));
                c.set(Calendar.DATE, c.getActualMinimum(Calendar.DATE));
                startDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(c.getTime(), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), isShowTime);
            }
        }
        // The query runs only when both ends are set. GraphDataClass carries the mode number, the
        // period kind, the series and the range to the task.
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

    // region Axis

    // region X-Axis

    public void setXAxisLabels(ArrayList<ActivitySensorAverage> graphDataArrList, String mode) {
        // Turns the fetched averages into the two JSON series the graph draws. It builds points
        // while walking the list from last to first, then a zero-valued label skeleton for the
        // period when isGraphReset is set. It copies point values onto skeleton entries with
        // exactly equal timestamps, and writes each entry as X label, Y value and goal. Any
        // exception inside a row is logged and the row skipped.
        SimpleDateFormat sdfX = null;

        try {
            // Init arrays
            int count = graphDataArrList.size() - 1;
            arrActivityGraphData = new ArrayList<>();
            ArrayList<ActivityGraphDataKT> dayDataSet = new ArrayList<>();

            // Only Duration rows set the Y-label skip to 1; resetting to 0 first keeps the other
            // series at no skip.
            stepSkipFromY = 0;
            for (int i = count; i >= 0; i--) {
                try {
                    ActivitySensorAverage item = graphDataArrList.get(i);

                    try {
                        if (mode.equals("Day") || mode.equals("Week") || mode.equals("MONTH")) {

                            if (mode.equals("Day")) {
                                // The first two colon-separated fields of the converted time are
                                // taken as the hour and minute of the day at which this average is
                                // placed.
                                String[] parts = Utility.convertMinutesIntoTime(item.getTotalMinutes(), false, false).split(":");
                                int hourOfDay = Integer.parseInt(parts[0]);
                                int minutes = Integer.parseInt(parts[1]);

                                Date date = Constants.FORMATTER_HELPER.getDfymdDash().parse(item.getDate());
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(date);
                                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                calendar.set(Calendar.MINUTE, minutes);
                                calendar.set(Calendar.SECOND, 0);

                                System.out.println(Constants.FORMATTER_HELPER.getDfymdDash().format(calendar.getTime()));
                                Date date1 = calendar.getTime();

                                if (currentSelectedGraph.equals("Steps")) {
                                    // Value 1 is walked steps and value 2 is walked plus run, so
                                    // the second series always contains the first.
                                    dayDataSet.add(new ActivityGraphDataKT(date1.getTime(), item.getStepsWalked(), item.getStepsWalked() + item.getStepsRun(), item.getStepsCalorieGoal()));
                                    yAxisType = "";
                                } else if (currentSelectedGraph.equals("Distance")) {

                                    if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Metric")) {
                                        dayDataSet.add(new ActivityGraphDataKT(date1.getTime(), item.getNormalDistanceKm(), item.getNormalDistanceKm() + item.getIntensiveDistanceKm(), item.getStepsCalorieGoal()));
                                    } else {
                                        dayDataSet.add(new ActivityGraphDataKT(date1.getTime(), item.getNormalDistanceMiles(), item.getNormalDistanceMiles() + item.getIntensiveDistanceMiles(), item.getStepsCalorieGoal()));
                                    }
                                    yAxisType = "";
                                } else if (currentSelectedGraph.equals("Duration")) {
                                    // Durations are divided by 60 into minutes, the unit the
                                    // minute formatting below expects: 5,400 becomes 90.0.
                                    dayDataSet.add(new ActivityGraphDataKT(date1.getTime(), (item.getNormalDuration() / 60.0), ((item.getNormalDuration() + item.getIntensiveDuration()) / 60.0), item.getStepsCalorieGoal()));
                                    yAxisType = "time";
                                    stepSkipFromY = 1;
                                } else if (currentSelectedGraph.equals("Calorie")) {
                                    // Calorie consumption is scaled by 1,000, so 0.35 plots as
                                    // 350; the second series is 0 for calories.
                                    dayDataSet.add(new ActivityGraphDataKT(date1.getTime(), (item.getCalConsumption() * 1000.0), 0.0D, item.getStepsCalorieGoal()));
                                    yAxisType = "";
                                }

                                // Empty slots covering the whole 24-hour day
                                {
                                    List<Long> list = GraphUtilities.generateTimeLables(date, date, 24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000, true);
                                    // This skeleton is rebuilt for every Day item. After the loop
                                    // it holds the slots of the last processed date, which is the
                                    // first list entry because the loop runs backwards.
                                    arrActivityGraphData = new ArrayList<>();
                                    for (long date1List : list) {
                                        arrActivityGraphData.add(new ActivityGraphDataKT(date1List, 0.0D, 0.0D, 0));
                                    }
                                }

                                isDayMode = true;
                            } else {
                                Date date = Constants.FORMATTER_HELPER.getDfymdDash().parse(item.getDate());
                                // The point's position is the first label the helper generates for
                                // the item's date. The merge below finds it only if the period
                                // skeleton contains the same millisecond value.
                                List<Long> list = GraphUtilities.generateDateLables(date, date, 24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000);

                                if (currentSelectedGraph.equals("Steps")) {
                                    arrActivityGraphData.add(new ActivityGraphDataKT(list.get(0), item.getStepsWalked(), item.getStepsWalked() + item.getStepsRun(), item.getStepsCalorieGoal()));
                                    yAxisType = "";
                                } else if (currentSelectedGraph.equals("Distance")) {
                                    if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Metric")) {
                                        arrActivityGraphData.add(new ActivityGraphDataKT(list.get(0), item.getNormalDistanceKm(), item.getNormalDistanceKm() + item.getIntensiveDistanceKm(), item.getStepsCalorieGoal()));
                                    } else {
                                        arrActivityGraphData.add(new ActivityGraphDataKT(list.get(0), item.getNormalDistanceMiles(), item.getNormalDistanceMiles() + item.getIntensiveDistanceMiles(), item.getStepsCalorieGoal()));
                                    }
                                    yAxisType = "";
                                } else if (currentSelectedGraph.equals("Duration")) {
                                    arrActivityGraphData.add(new ActivityGraphDataKT(list.get(0), (item.getNormalDuration() / 60.0), ((item.getNormalDuration() + item.getIntensiveDuration()) / 60.0), item.getStepsCalorieGoal()));
                                    yAxisType = "time";
                                    stepSkipFromY = 1;
                                } else if (currentSelectedGraph.equals("Calorie")) {
                                    arrActivityGraphData.add(new ActivityGraphDataKT(list.get(0), (item.getCalConsumption() * 1000.0), 0.0D, item.getStepsCalorieGoal()));
                                    yAxisType = "";
                                }
                                isDayMode = false;
                            }
                        } else if (mode.equals("Year")) {
                            // In Year mode rows are accepted only when currentGraphMode is 2 or
                            // -1; the year tab leaves it at 2.
                            if (currentGraphMode == 2 || currentGraphMode == -1) {
                                Date startDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(item.getDate());
                                Date endDate = startDate;

                                List<Long> list = GraphUtilities.generateDateLables(startDate, endDate, 24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000);
                                if (currentSelectedGraph.equals("Steps")) {
                                    arrActivityGraphData.add(new ActivityGraphDataKT(list.get(0), item.getStepsWalked(), item.getStepsWalked() + item.getStepsRun(), item.getStepsCalorieGoal()));
                                    yAxisType = "";
                                } else if (currentSelectedGraph.equals("Distance")) {
                                    if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Metric")) {
                                        arrActivityGraphData.add(new ActivityGraphDataKT(list.get(0), item.getNormalDistanceKm(), item.getNormalDistanceKm() + item.getIntensiveDistanceKm(), item.getStepsCalorieGoal()));
                                    } else {
                                        arrActivityGraphData.add(new ActivityGraphDataKT(list.get(0), item.getNormalDistanceMiles(), item.getNormalDistanceMiles() + item.getIntensiveDistanceMiles(), item.getStepsCalorieGoal()));
                                    }
                                    yAxisType = "";
                                } else if (currentSelectedGraph.equals("Duration")) {
                                    arrActivityGraphData.add(new ActivityGraphDataKT(list.get(0), (item.getNormalDuration() / 60.0), ((item.getNormalDuration() + item.getIntensiveDuration()) / 60.0), item.getStepsCalorieGoal()));
                                    yAxisType = "time";
                                    stepSkipFromY = 1;
                                } else if (currentSelectedGraph.equals("Calorie")) {
                                    arrActivityGraphData.add(new ActivityGraphDataKT(list.get(0), (item.getCalConsumption() * 1000.0), 0.0D, item.getStepsCalorieGoal()));
                                    yAxisType = "";
                                }
                                isDayMode = false;
                            }
                        }
                    } catch (Exception e5) {
                        Log.e(TAG, "setXAxisLabels()", e5);
                        log.error("setXAxisLabels() - ", e5);
                    }
                } catch (Exception e) {
                    log.error("setXAxisLabels() - ", e);
                    return;
                }
            }

            // Label spacing for the current graph mode
            long difference = 24 * 60 * 60 * 1000;
            // The 31L keeps the product in long arithmetic. 31 days is 2,678,400,000 ms, above
            // Integer.MAX_VALUE of 2,147,483,647, while 7 days, 604,800,000 ms, fits in an int.
            // The year spacing is 12 × 31 days = 32,140,800,000 ms.
            if (currentGraphMode == 2) {
                difference = 31L * 24 * 60 * 60 * 1000;
            } else if (currentGraphMode == 1) {
                difference = 7L * 24 * 60 * 60 * 1000;
            } else if (currentGraphMode == 3) {
                difference = 31L * 24 * 60 * 60 * 1000 * 12;
            }

            // A Day point reaches a slot only when the two timestamps are exactly equal; a point
            // that falls between slots is dropped.
            if (mode.equals("Day")) {
                for (int i = 0; i < arrActivityGraphData.size(); i++) {
                    for (int j = 0; j < dayDataSet.size(); j++) {
                        if (dayDataSet.get(j).getDate() == arrActivityGraphData.get(i).getDate()) {
                            arrActivityGraphData.set(i, new ActivityGraphDataKT(arrActivityGraphData.get(i).getDate(), dayDataSet.get(j).getActivityGraphValue1(), dayDataSet.get(j).getActivityGraphValue2(), dayDataSet.get(j).getGoalStepCalories()));
                        }
                    }
                }
            }

            ArrayList<ActivityGraphDataKT> records = new ArrayList<>();
            List<Long> listX = new ArrayList<>();
            // Each branch builds its skeleton and label format only while isGraphReset is set.
            // FetchGraphDataTask sets the flag just before calling this method.
            if (currentGraph.equals("Day")) {
                if (isGraphReset) {
                    isGraphReset = false;
                    String timeFormatter;
                    timeFormatter = Constants.FORMATTER_HELPER.getTF_HHmm();
                    // Time-only labels. The "yyyy" to "yy" replacement changes the pattern only if
                    // it contains a year.
                    sdfX = new SimpleDateFormat(timeFormatter.replace("yyyy", "yy"), Constants.FORMATTER_HELPER.getCentralLocale());

                    stepSkipFromX = 11;
                    xGapCalculate = 0;
                }
            } else if (currentGraph.equals("Week")) {
                if (isGraphReset) {
                    isGraphReset = false;

                    try {
                        // currentTab must index an entry of the week list. Otherwise the exception
                        // escapes this inner catch, and the outer catch ends the build before any
                        // series is written.
                        Date startDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForWeek.get(currentTab).getStartDate());
                        Date endDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForWeek.get(currentTab).getEndDate());

                        listX.addAll(GraphUtilities.generateDateLables(startDate, endDate, 7 * 24 * 60 * 60 * 1000, difference));
                    } catch (ParseException e) {
                        Log.e(TAG, "setXAxisLabels()", e);
                        log.error("setXAxisLabels() - ", e);
                    }

                    // A "yyyy-MM-dd" pattern, in any case, keeps "MM-dd" from index 5. Any other
                    // pattern makes the week labels show weekday abbreviations ("EEE").
                    if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                        String dfymdDash = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
                        sdfX = new SimpleDateFormat(dfymdDash.replace("yyyy", "yy"), Constants.FORMATTER_HELPER.getCentralLocale());
                    } else {
                        String patternFormat = "EEE";
                        sdfX = new SimpleDateFormat(patternFormat, Constants.FORMATTER_HELPER.getCentralLocale());
                    }

                    stepSkipFromX = 0;
                    // The X gap is 2 only when multiplicationFactor is exactly 1.0.
                    xGapCalculate = com.obbetia.connect.healthmanager.core.util.Constants.multiplicationFactor == 1.0 ? 2 : 0;

                    for (long date1 : listX) {
                        records.add(new ActivityGraphDataKT(date1, 0.0D, 0.0D, 0));
                    }
                }
            } else if (currentGraph.equals("MONTH")) {
                if (isGraphReset) {
                    isGraphReset = false;

                    Calendar calendar = Calendar.getInstance();

                    try {
                        Date startDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForMonth.get(currentTab).getStartDate());
                        Date endDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForMonth.get(currentTab).getEndDate());

                        calendar.setTime(startDate);
                        // The start is the end day minus the start month's length plus one,
                        // resolved leniently. For example, an end on the 15th with a 30-day start
                        // month gives day −14: 14 days before the previous month's last day, the
                        // 17th of a 31-day month, so the labels span 30 days.
                        int initialDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

                        calendar.setTime(endDate);
                        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - initialDay + 1);

                        listX.addAll(GraphUtilities.generateDateLables(calendar.getTime(), endDate, 31L * 24 * 60 * 60 * 1000, difference));
                    } catch (ParseException e) {
                        Log.e(TAG, "setXAxisLabels()", e);
                        log.error("setXAxisLabels() - ", e);
                    }

                    String timeFormatter;
                    if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                        timeFormatter = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
                    } else {
                        // Other patterns keep their first five characters for the month labels.
                        timeFormatter = Constants.DATE_FORMAT.substring(0, 5);
                    }
                    sdfX = new SimpleDateFormat(timeFormatter.replace("yyyy", "yy"), Constants.FORMATTER_HELPER.getCentralLocale());

                    for (long date : listX) {
                        records.add(new ActivityGraphDataKT(date, 0.0D, 0.0D, 0));
                    }

                    stepSkipFromX = 6;
                    xGapCalculate = 0;
                }
            } else if (currentGraph.equals("Year")) {
                if (isGraphReset) {
                    isGraphReset = false;

                    Calendar calendar = Calendar.getInstance();

                    try {
                        Date startDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForYear.get(currentTab).getStartDate());
                        Date endDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForYear.get(currentTab).getEndDate());

                        calendar.setTime(endDate);
                        // The end date is moved to the first day of its month before labels are
                        // generated in 31-day steps from the start.
                        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));

                        listX.addAll(GraphUtilities.generateDateLables(startDate, calendar.getTime(), 31L * 24 * 60 * 60 * 1000, difference));
                    } catch (ParseException e) {
                        log.error("setXAxisLabels() - ", e);
                    }

                    String timeFormatter = GraphDatalistHelper.getYearFormat(0, 2, 0);
                    sdfX = new SimpleDateFormat(timeFormatter, Constants.FORMATTER_HELPER.getCentralLocale());

                    for (Long date : listX) {
                        records.add(new ActivityGraphDataKT(date, 0.0D, 0.0D, 0));
                    }

                    stepSkipFromX = 0;
                    xGapCalculate = 0;
                }
            }

            // Day mode uses the merged slot list as it is; the other modes copy point values onto
            // skeleton entries with the same millisecond date.
            if (mode.equals("Day")) {
                records.clear();
                records.addAll(arrActivityGraphData);
            } else {
                for (int i = 0; i < records.size(); i++) {
                    for (int j = 0; j < arrActivityGraphData.size(); j++) {
                        if (records.get(i).getDate() == arrActivityGraphData.get(j).getDate()) {
                            records.set(i, new ActivityGraphDataKT(arrActivityGraphData.get(j).getDate(), arrActivityGraphData.get(j).getActivityGraphValue1(), arrActivityGraphData.get(j).getActivityGraphValue2(), arrActivityGraphData.get(j).getGoalStepCalories()));
                        }
                    }
                }
            }

            String dateText;
            strActivityGraphData1 = "";
            strActivityGraphData2 = "";
            JSONArray variation1Array = new JSONArray();
            JSONArray variation2Array = new JSONArray();

            for (int i = 0; i < records.size(); i++) {
                try {
                    JSONObject obj1 = new JSONObject();
                    JSONObject obj2 = new JSONObject();

                    try {
                        // The final Day slot is labelled "24:00", closing the day, instead of the
                        // formatted time of that slot.
                        if (mode.equals("Day") && i == records.size() - 1) {
                            dateText = "24:00";
                        } else {
                            dateText = sdfX.format(new Date(records.get(i).getDate()));
                        }

                        obj1.put("X", dateText);
                        if (currentSelectedGraph.equals("Duration")) {
                            // Duration values go out as hour:minute text, with "00:00" for zero,
                            // and the goal field is 0.
                            obj1.put("Yvalue", records.get(i).getActivityGraphValue1() == 0 ? "00:00" : Utility.convertMinutesIntoTime((int) records.get(i).getActivityGraphValue1(), true, false));
                            obj1.put("StepCaloriesGoalValue", 0);
                        } else {
                            obj1.put("Yvalue", records.get(i).getActivityGraphValue1());
                            obj1.put("StepCaloriesGoalValue", records.get(i).getGoalStepCalories());
                        }
                        variation1Array.put(obj1);

                        if (mode.equals("Day") && i == records.size() - 1) {
                            dateText = "24:00";
                        } else {
                            dateText = sdfX.format(new Date(records.get(i).getDate()));
                        }

                        obj2.put("X", dateText);
                        if (currentSelectedGraph.equals("Duration")) {
                            obj2.put("Yvalue", records.get(i).getActivityGraphValue2() == 0 ? "00:00" : Utility.convertMinutesIntoTime((int) records.get(i).getActivityGraphValue2(), true, false));
                            obj1.put("StepCaloriesGoalValue", 0);
                        } else {
                            obj2.put("Yvalue", records.get(i).getActivityGraphValue2());
                            obj2.put("StepCaloriesGoalValue", records.get(i).getGoalStepCalories());
                        }
                        variation2Array.put(obj2);
                    } catch (JSONException e) {
                        log.error("setXAxisLabels() - " + e);
                    }
                } catch (Exception e) {
                    log.error("setXAxisLabels() - ", e);
                    return;
                }
            }

            // Android's org.json writes "/" as "\/", so a label containing a slash would arrive
            // escaped; removing every backslash keeps the labels as formatted.
            strActivityGraphData1 = variation1Array.toString().replace("\\", "");
            strActivityGraphData2 = variation2Array.toString().replace("\\", "");

            graphDataArr = new ArrayList<>();
            try {
                // The combined series is added first and the base series second.
                graphDataArr.add(new GraphDataKT(new JSONArray(strActivityGraphData2)));
                graphDataArr.add(new GraphDataKT(new JSONArray(strActivityGraphData1)));
            } catch (JSONException e) {
                log.error("setXAxisLabels() - error", e);
            }
        } catch (Exception e) {
            log.error("setXAxisLabels() - ", e);
        }
    }


    /**
     * For each average, collects the plotted total, a 0 so the range always includes zero, and the
     * record's own goal when the series matches the goal unit. Their minimum and maximum give
     * graphMinRange, graphMaxRange and graphYGap, and setGraphViewProperty then pushes everything
     * to the graph. An empty list keeps the earlier bounds but still redraws.
     */
    public void setYAxisLabels(ArrayList<ActivitySensorAverage> activitySensorAverageList, String measurementDate) {

        if (activitySensorAverageList.size() > 0) {
            List<Double> YAxisData = new ArrayList<Double>();
            for (ActivitySensorAverage result : activitySensorAverageList) {
                if (currentSelectedGraph.equals("Steps")) {
                    YAxisData.add((double) (result.getStepsWalked() + result.getStepsRun()));
                    YAxisData.add(0.0d);
                } else if (currentSelectedGraph.equals("Distance")) {
                    if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Metric")) {
                        YAxisData.add(result.getNormalDistanceKm() + result.getIntensiveDistanceKm());
                    } else {
                        YAxisData.add(result.getNormalDistanceMiles() + result.getIntensiveDistanceMiles());
                    }
                    YAxisData.add(0.0d);
                } else if (currentSelectedGraph.equals("Duration")) {
                    YAxisData.add(((result.getNormalDuration() + result.getIntensiveDuration()) / 60.0));
                    YAxisData.add(0.0d);
                } else if (currentSelectedGraph.equals("Calorie")) {
                    YAxisData.add(result.getCalConsumption() * 1000.0);
                    YAxisData.add(0.0d);
                }

                if ((activitySensorAverageList.size() > 0) &&
                        ((currentSelectedGraph.equals("Steps") && this.goalUnit == Enumeration.GoalUnit.Steps.getValue())
                                || (currentSelectedGraph.equals("Calorie") && this.goalUnit == Enumeration.GoalUnit.Calories.getValue()))) {
                    YAxisData.add((double) result.getStepsCalorieGoal());
                }
            }

            if (currentSelectedGraph.equals("Duration")) {
                double[] slidingWindowMinAndMaxYValues = mathHelper.minmax(YAxisData);
                // The maximum is truncated to whole minutes before the time axis is derived.
                int durationMaxValue = (int) slidingWindowMinAndMaxYValues[1];
                int[] durationYAxisLabels = GraphUtilities.getYAxisMaxAndMinValues(0, durationMaxValue, 0);

                if (durationYAxisLabels != null) {
                    graphMinRange = Utility.convertMinutesIntoTime(durationYAxisLabels[0], true, false);
                    graphMaxRange = Utility.convertMinutesIntoTime(durationMaxValue, true, false);
                    String time = graphMaxRange.split(":")[0];
                    int graphTopValue = Integer.parseInt(time);
                    // After this step the top hour is always even: hour 2 becomes 6 and hour 3
                    // becomes 8.
                    if (graphTopValue % 2 == 0) {
                        graphTopValue += 4;
                    } else {
                        graphTopValue += 5;
                    }

                    graphMaxRange = graphTopValue + ":00";
                    graphYGap = 1;
                }

            } else {
                double[] slidingWindowMinAndMaxYValues = mathHelper.minmax(YAxisData);
                double[] yAxisLabelMinAndMaxValues = GraphUtilities.getYAxisMaxAndMinValues(slidingWindowMinAndMaxYValues[0], slidingWindowMinAndMaxYValues[1]);

                if (yAxisLabelMinAndMaxValues != null) {

                    try {
                        double yAxisMinValue = yAxisLabelMinAndMaxValues[0];
                        double yAxisMaxValue = yAxisLabelMinAndMaxValues[1];
                        double yAxisMajorTicks = yAxisLabelMinAndMaxValues[2];
                        // The helper returns the minimum, maximum and tick; a maximum of 12,000
                        // with a tick of 1,000 asks for 12 labels.
                        int setNumberLabels = (int) Math.round(yAxisMaxValue / yAxisMajorTicks);
                        List<Double> slidingWindowYAxisLabels = mathHelper.getLabels(yAxisMinValue, yAxisMaxValue, setNumberLabels);
                        // Eleven or more labels are thinned, and the gap is read from the first
                        // two labels that remain. Otherwise the helper's tick is the gap.
                        if (slidingWindowYAxisLabels.size() >= 11) {
                            slidingWindowYAxisLabels = GraphUtilities.removeOddLabels(slidingWindowYAxisLabels);
                            graphMinRange = String.valueOf(slidingWindowYAxisLabels.get(0).intValue());
                            graphMaxRange = String.valueOf(slidingWindowYAxisLabels.get(slidingWindowYAxisLabels.size() - 1).intValue());
                            graphYGap = (int) (slidingWindowYAxisLabels.get(1) - slidingWindowYAxisLabels.get(0));
                        } else {
                            graphMinRange = String.valueOf((int) yAxisMinValue);
                            graphMaxRange = String.valueOf((int) yAxisMaxValue);
                            graphYGap = (int) yAxisMajorTicks;
                        }

                        List<String> yAxisLabel = new ArrayList<>();
                        for (double yValue : slidingWindowYAxisLabels) {
                            yAxisLabel.add(Constants.FORMATTER_HELPER.getNewDecimalFormat().format(yValue));
                        }
                    } catch (Exception e) {
                        log.error("setYAxisLabels() - error", e);
                    }
                }
            }
        }
        setGraphViewProperty();
    }

    private void initializeConnectionStatusVariables() {
        // The sticky header lives in the fragment layout, not in the list, so it is found on
        // activityFragment and starts hidden.
        mDataGridHeader = (LinearLayout) activityFragment.findViewById(R.id.dataGridHeader);
        initializeStickyDataListVariable();
        mDataGridHeader.setVisibility(View.GONE);
    }

    private void initializeStickyDataListVariable() {
        tvActivityDataListDateForStickyHeader = mDataGridHeader.findViewById(R.id.tvActivityDataListDate);
        tvActivityDataListStepsForStickyHeader = mDataGridHeader.findViewById(R.id.tvActivityDataListSteps);
        tvActivityDataListAchievedForStickyHeader = mDataGridHeader.findViewById(R.id.tvActivityDataListAchieved);
        // Only "Metric" and "Imperial" set a unit caption; other values leave the layout's default
        // text.
        if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Metric")) {
            tvActivityDataListAchievedForStickyHeader.setText(com.dalnenor.bleapi.R.string.lbl_Route_km);
        } else if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Imperial")) {
            tvActivityDataListAchievedForStickyHeader.setText(com.dalnenor.bleapi.R.string.lbl_Route_mile);
        }
    }

    /**
     * Sorts the list and fills the overview card from the record at currentValue. An index out of
     * range, a null record or an empty list shows the no-data state instead. The method also
     * recomputes achieved and posts the progress animation.
     */
    public void setInitialData(int currentValue) {
        if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {

            //Sorting data
            Collections.sort(mASMeasurementsList);

            if (currentValue >= 0 && currentValue < mASMeasurementsList.size()) {
                asMeasurement = mASMeasurementsList.get(currentValue);
                if (asMeasurement != null) {
                    // Drops a pending progress update, so only the value posted by callGetScale
                    // below gets animated.
                    handler.removeCallbacks(runnable);

                    int totalSteps = asMeasurement.getTotalSteps();
                    float distance;
                    float calorie;

                    String mTimestamp = asMeasurement.getMeasurementDate();
                    // The stored timestamp is shown in the user's date pattern; after a parse
                    // failure the raw text is shown.
                    if (!mTimestamp.equals("")) {

                        try {
                            Date df = com.obbetia.connect.healthmanager.core.util.Constants.getDateStringToDateFormationParse(mTimestamp, Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
                            mTimestamp = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(df, Constants.DATE_FORMAT, false);
                        } catch (ParseException e) {
                            log.error("setInitialData() - ", e);
                        }
                    }
                    tvMeasurementTimestamp.setText(mTimestamp);

                    //set achieved text view
                    if (asMeasurement.getGoalUnit() == Enumeration.GoalUnit.Steps.getValue()) {
                        // A goal stored with the record wins; a goal of 0 or less falls back to
                        // the current user setting.
                        if (asMeasurement.getGoal() > 0) {
                            tvCurrentAchievedTargetValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().format(asMeasurement.getGoal()));
                        } else {
                            tvCurrentAchievedTargetValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().
                                    format(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalSteps()));
                        }
                    } else if (asMeasurement.getGoalUnit() == Enumeration.GoalUnit.Calories.getValue()) {
                        if (asMeasurement.getCalorieGoal() > 0) {
                            tvCurrentAchievedTargetValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().
                                    format(asMeasurement.getCalorieGoal()));
                        } else {
                            tvCurrentAchievedTargetValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().
                                    format(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getCalorieGoal()));
                        }
                    }
                    setTextColor();

                    if (totalSteps > 0) {
                        tvCurrentActivityValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().format(totalSteps));
                    } else {
                        tvCurrentActivityValue.setText("-");
                    }
                    // Scaled by 1,000, as in the graph: 0.4 shows as 400. Zero or less shows "-".
                    calorie = (float) asMeasurement.getDailyCalConsumption() * 1000;
                    if (calorie > 0) {
                        tvCurrentCalories.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().format(calorie));
                    } else {
                        tvCurrentCalories.setText("-");
                    }
                    // achieved must be set before callGetScale, because the posted runnable reads
                    // the field when it runs.
                    achieved = calculateAchieved();
                    callGetScale();
                    if (asMeasurement.getTotalDuration() > 0) {
                        // The total duration is divided by 60 into minutes before formatting:
                        // 3,600 becomes 60.
                        tvCurrentActivityTime.setText(Utilities.convertMinutesIntoTime(asMeasurement.getTotalDuration() / 60, false));
                    } else {
                        tvCurrentActivityTime.setText(getResources().getText(com.dalnenor.bleapi.R.string.common_lbl_zeroDefaultTune));
                    }
                    // for an unknown metric format the calorie value is kept
                    distance = calorie;
                    if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Metric")) {
                        distance = (float) asMeasurement.getTotalDistanceKm();
                        tvCurrentDistanceText.setText(com.dalnenor.bleapi.R.string.lbl_Route_km);
                    } else if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Imperial")) {
                        distance = (float) asMeasurement.getTotalDistanceMiles();
                        tvCurrentDistanceText.setText(com.dalnenor.bleapi.R.string.lbl_Route_mile);
                    }
                    if (distance > 0.0f) {
                        tvCurrentDistance.setText(Constants.FORMATTER_HELPER.getNewDecimalFormatForKm().format(distance));
                    } else {
                        tvCurrentDistance.setText("-");
                    }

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
        tvCurrentActivityTime.setTextColor(getResources().getColor(com.dalnenor.bleapi.R.color.plotting_point_broder_bg_fill, null));
        tvCurrentDistance.setTextColor(getResources().getColor(com.dalnenor.bleapi.R.color.plotting_point_broder_bg_fill, null));
        tvCurrentCalories.setTextColor(getResources().getColor(com.dalnenor.bleapi.R.color.plotting_point_broder_bg_fill, null));
    }


    /**
     * Resets the overview card to today's date, with dashes and black text. It shows the goal from
     * the settings, using the goal unit of the last shown record when there is one. It animates
     * the ring to 0 and hides both arrows. The overview views must already be looked up.
     */
    private void hideTextViewForNoData() {

        Date date = new Date();
        String timestamp = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(date, Constants.DATE_FORMAT, false);
        tvMeasurementTimestamp.setText(timestamp);
        tvCurrentActivityValue.setText("-");
        //set achieved text view
        if (asMeasurement != null) {
            if (this.asMeasurement.getGoalUnit() == Enumeration.GoalUnit.Steps.getValue()) {
                tvCurrentAchievedTargetValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().
                        format(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalSteps()));
            } else if (this.asMeasurement.getGoalUnit() == Enumeration.GoalUnit.Calories.getValue()) {
                tvCurrentAchievedTargetValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().
                        format(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getCalorieGoal()));
            }
        } else {
            if (com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalUnit() == Enumeration.GoalUnit.Steps.getValue()) {
                tvCurrentAchievedTargetValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().
                        format(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalSteps()));
            } else if (com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalUnit() == Enumeration.GoalUnit.Calories.getValue()) {
                tvCurrentAchievedTargetValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().
                        format(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getCalorieGoal()));
            }
        }

        tvCurrentActivityTime.setText("-");
        tvCurrentActivityTime.setTextColor(Color.BLACK);
        tvCurrentDistance.setText("-");
        tvCurrentDistance.setTextColor(Color.BLACK);
        tvCurrentCalories.setText("-");
        tvCurrentCalories.setTextColor(Color.BLACK);
        if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Metric")) {
            tvCurrentDistanceText.setText(com.dalnenor.bleapi.R.string.lbl_Route_km);
        } else if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Imperial")) {
            tvCurrentDistanceText.setText(com.dalnenor.bleapi.R.string.lbl_Route_mile);
        }
        achieved = 0;
        callGetScale();
        log.debug(TAG + " hideTextViewForNoData ");
        disablePreviousButton();
        disableNextButton();
    }


    /**
     * The spinner adapter was built over the mGraphType array. ArrayAdapter wraps an array with
     * Arrays.asList, which stays backed by the array, so rewriting the entries and notifying shows
     * the new labels.
     */
    private void updateViewForGraph() {
        // do nothing when the fragment is not attached
        if (getActivity() == null) {
            return;
        }
        initializeGraphArray();
        if (spinnerActivityGraphTypeAdapter != null) {
            spinnerActivityGraphTypeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reapplies the fixed overview captions after a language change; each view is null-checked
     * because the overview row may not be inflated yet.
     */
    private void updateViewForOverview() {
        // do nothing when the fragment is not attached
        if (getActivity() == null) {
            return;
        }
        if (tvCurrentActivityUnit != null) {
            tvCurrentActivityUnit.setText(com.dalnenor.bleapi.R.string.lbl_Steps);
        }
        if (tvCurrentCaloriesText != null) {
            tvCurrentCaloriesText.setText(com.dalnenor.bleapi.R.string.ActivityDataList_Calories);
        }
        if (tvCurrentActivityTimeText != null) {
            tvCurrentActivityTimeText.setText(com.dalnenor.bleapi.R.string.lbl_Time);
        }
    }


    /**
     * Reparses each shown number with the old format and prints it with the new one, skipping "-".
     * For example, with a comma as the old grouping and a dot as the new one, 1,234 becomes 1.234.
     * The first value that fails to parse stops the rest, which keep the old format.
     */
    private void changeDecimalFormatForLabels() {
        String text;
        try {
            text = tvCurrentActivityValue.getText().toString();
            if (!text.equals("-")) {
                tvCurrentActivityValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().format(
                        Constants.FORMATTER_HELPER.getOldDecimalFormat().parse(text)));
            }
            text = tvCurrentCalories.getText().toString();
            if (!text.equals("-")) {
                tvCurrentCalories.setText(Constants.FORMATTER_HELPER.getNewDecimalFormatForKm().format(
                        Constants.FORMATTER_HELPER.getOldDecimalFormatForKm().parse(text)));
            }
            text = tvCurrentAchievedTargetValue.getText().toString();
            if (!text.equals("-")) {
                tvCurrentAchievedTargetValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().format(
                        Constants.FORMATTER_HELPER.getOldDecimalFormat().parse(text)));
            }
            text = tvCurrentDistance.getText().toString();
            if (!text.equals("-")) {
                tvCurrentDistance.setText(Constants.FORMATTER_HELPER.getNewDecimalFormatForKm().format(
                        Constants.FORMATTER_HELPER.getOldDecimalFormatForKm().parse(text)));
            }
        } catch (ParseException e) {
            log.error(TAG + " changeDecimalFormatForLabels() - " + e);
        }
    }

    /**
     * Percentage of the record's own goal. 7,500 of 10,000 steps gives 75. A calorie consumption
     * of 0.45 against a 500 goal gives 0.45 × 1,000 × 100 / 500 = 90. Values above 100 are not
     * capped, and a goal of 0 or no record gives 0.
     */
    private float calculateAchieved() {
        float achievedValue = 0;
        // calculate achieved
        if (asMeasurement != null) {
            if (asMeasurement.getGoalUnit() == Enumeration.GoalUnit.Steps.getValue()) {
                if (asMeasurement.getGoal() > 0) {
                    achievedValue = (100 * ((float) asMeasurement.getTotalSteps())) / asMeasurement.getGoal();//current achieved value
                }
            } else if (asMeasurement.getGoalUnit() == Enumeration.GoalUnit.Calories.getValue()) {
                if (asMeasurement.getCalorieGoal() > 0) {
                    achievedValue = ((100 * ((float) asMeasurement.getDailyCalConsumption()) * 1000) / asMeasurement.getCalorieGoal());//current achieved value
                }
            }
        }
        achieved = achievedValue;
        return achievedValue;
    }


    @Override
    public void onResume() {
        // Registers with the sensor notification bus at the end, and onPause unregisters, so the
        // @Subscribe handlers run only while the screen is resumed.
        super.onResume();
        if (getActivity() != null) {

            updateGoalStatus();
            // The target-update flag is consumed here only when no measurement is loaded; the
            // empty graph is then redrawn with the new goal.
            if (com.obbetia.connect.healthmanager.core.util.Constants.isActivitySensorTargetUpdate) {
                if (mASMeasurementsList != null && mASMeasurementsList.size() == 0) {
                    com.obbetia.connect.healthmanager.core.util.Constants.isActivitySensorTargetUpdate = false;

                    if (activityGraphView != null) {
                        emptyGraphViewData();
                    }
                }
            }
            if (mActivitySensorDataHelper == null) {
                mActivitySensorDataHelper = new ActivitySensorDataHelper(getActivity());
            }

            if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            } else {
                try {

                    if (mBleApi == null) {
                        mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
                    }
                    if (mBleApi != null) {
                        // The transfer mode set here is switched back to 0 in onPause.
                        mBleApi.setAS80TransferMode(2);
                    }
                } catch (BleNotEnableException ex) {
                    log.error("Ble feature is not enabled." + ex.getMessage());
                } catch (BleNotSupportedException ex) {
                    log.error("Ble feature is not supported." + ex.getMessage());
                }
            }
            // Called on the main thread, so the text update inside setConnectionStatus runs at
            // once, and the width is measured from the new text.
            setConnectionStatus();
            setLastConnectedDeviceTextViewWidth();
        }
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

    /**
     * Dispatches by view id among the four views registered in initializeOverviewVariables.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layoutActivityPrevious) {
            onPreviousClick(true);
        } else if (v.getId() == R.id.layoutActivityNext) {
            onNextClick(true);
        } else if (v.getId() == R.id.ivWHOInfoScreen) {
            moveNextWHOScreen();
        } else if (v.getId() == R.id.goalRootLayout) {
            moveNextGoalScreen();
        }
    }


    /**
     * Steps one record older, to a higher index. Past the loaded end it asks for 10 more records
     * older than the last loaded one. currentPosition then equals the old size, so once the page
     * is appended it points at the first new record: with 10 loaded, position 9 becomes 10 and the
     * 11th record shows. FetchActivityMeasurementTask steps back by one when nothing comes.
     */
    private void onPreviousClick(boolean isUndoOperation) {
        if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {
            int tempPosition = 0;
            if (isUndoOperation) {
                tempPosition++;
            }

            currentPosition = currentPosition + tempPosition;

            if (currentPosition > mASMeasurementsList.size() - 1) {
                MeasurementParam measurementParam = new MeasurementParam();

                // The oldest loaded record's id and date mark where the next page starts.
                measurementParam.setId(mASMeasurementsList.get(mASMeasurementsList.size() - 1).getASMeasurementId());
                measurementParam.setMeasurementDate(
                        mASMeasurementsList.get(mASMeasurementsList.size() - 1).getMeasurementDate());
                measurementParam.setLimit(10);
                requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.BOTH.getValue();
                // The user's step wins over a measurement remembered by an earlier data update.
                overViewCurrentMeasurementId = -1;
                new FetchActivityMeasurementTask().execute(measurementParam);
            } else {

                setInitialData(currentPosition);
                enableDisableArrows();
                if (isUndoOperation) {
                    if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {
                        if (currentPosition >= 0 && currentPosition < mASMeasurementsList.size()) {
                            ASMeasurement asMeasurement = mASMeasurementsList.get(currentPosition);
                            int index;
                            // After moving, the period that contains the record's date becomes the
                            // graph's current period. The change is applied 200 ms later through
                            // the picker and selectTab, and only when the index differs.
                            if (Objects.equals(currentGraph, "Day")) {
                                index = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, asMeasurement.getMeasurementDate());
                            } else if (Objects.equals(currentGraph, "Week")) {
                                index = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, asMeasurement.getMeasurementDate());
                            } else if (Objects.equals(currentGraph, "MONTH")) {
                                index = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, asMeasurement.getMeasurementDate());
                            } else if (Objects.equals(currentGraph, "Year")) {
                                index = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, asMeasurement.getMeasurementDate());
                            } else {
                                index = 0;
                            }
                            if (index != currentTab) {
                                currentTab = index;
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        shcDataPickerDialog.setSelection(currentTab);
                                        selectTab(currentTab);
                                    }
                                }, 200);
                            }
                        }

                    }
                }

            }

        } else {
            log.debug(TAG + " onPreviousClick- mASMeasurementsList = null ");
            disableNextButton();
            disablePreviousButton();
        }
    }

    /**
     * Steps one record newer. Below 0 the position is reset to 0 without a redraw: pressing at 0
     * gives −1 and then 0.
     */
    private void onNextClick(boolean isUndoOperation) {
        if (isUndoOperation) {
            currentPosition--;
        }

        if (currentPosition > -1) {
            setInitialData(currentPosition);
            if (isUndoOperation) {
                if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {
                    if (currentPosition >= 0 && currentPosition < mASMeasurementsList.size()) {
                        ASMeasurement asMeasurement = mASMeasurementsList.get(currentPosition);
                        int index;
                        if (Objects.equals(currentGraph, "Day")) {
                            index = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, asMeasurement.getMeasurementDate());
                        } else if (Objects.equals(currentGraph, "Week")) {
                            index = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, asMeasurement.getMeasurementDate());
                        } else if (Objects.equals(currentGraph, "MONTH")) {
                            index = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, asMeasurement.getMeasurementDate());
                        } else if (Objects.equals(currentGraph, "Year")) {
                            index = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, asMeasurement.getMeasurementDate());
                        } else {
                            index = 0;
                        }
                        if (index != currentTab) {
                            currentTab = index;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    shcDataPickerDialog.setSelection(currentTab);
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

        enableDisableArrows();
    }

    /**
     * INVISIBLE rather than GONE keeps the arrow's space in the layout.
     */
    private void disablePreviousButton() {
        log.debug(TAG + " disablePreviousButton() ");
        layoutActivityPrevious.setVisibility(View.INVISIBLE);
    }

    private void enablePreviousButton() {
        log.debug(TAG + " enablePreviousButton() ");
        layoutActivityPrevious.setVisibility(View.VISIBLE);
    }

    private void disableNextButton() {
        layoutActivityNext.setVisibility(View.INVISIBLE);
    }

    private void enableNextButton() {
        layoutActivityNext.setVisibility(View.VISIBLE);
    }

    /**
     * The runnable is posted, not run, so it reads achieved at run time; setInitialData and
     * hideTextViewForNoData set the field before calling this.
     */
    private void callGetScale() {
        handler.post(runnable);
    }

    /**
     * Shows the strip only when both a device name and a MAC address are saved. A stored connected
     * flag shows the connected text; otherwise the last connection time is shown. That time
     * defaults to 0, the epoch, when none was recorded.
     */
    private void setConnectionStatus() {
        if (connectionStatusLayoutCommon != null && showSelectedASDevices()) {
            connectionStatusLayoutCommon.setVisibility(View.VISIBLE);
            if (sharedPreferences.getBoolean("ConnectionStatusActivitySensor", false)) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String text = getResources().getString(com.dalnenor.bleapi.R.string.ActivitySensorOverview_Connection_Status_Default_Message) + " " + getResources().getString(com.dalnenor.bleapi.R.string.ScaleOverview_Connection_Status_Connected);
                        tvLastConnectedDeviceText.setText(text);
                    }
                });

            } else {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String strTime = " " + Utility.getFormattedConnectionStatusTime(new Date(sharedPreferences.getLong("LastConnectionTimeStampActivitySensor", 0)), false);
                        String text = getResources().getString(com.dalnenor.bleapi.R.string.ActivitySensorOverview_Connection_Status_Default_Message) + strTime;
                        tvLastConnectedDeviceText.setText(text);
                    }
                });


            }
        } else {
            connectionStatusLayoutCommon.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Caps the caption width. With factor 1 the cap is 190: text 150 wide stays 150, text 230 wide
     * becomes 190. With factor 1.5 the cap is 225 × 1.5, cast to 337.
     */
    private void setLastConnectedDeviceTextViewWidth() {
        int desiredWidth;

        if (com.obbetia.connect.healthmanager.core.util.Constants.multiplicationFactor == 1) {
            desiredWidth = 190;
        } else {
            desiredWidth = 225;
        }

        // Measure the desired width using the text
        String text = tvLastConnectedDeviceText.getText().toString();
        double textWidth = Utility.getStringWidth(text);

        // Apply the multiplication factor to the text width
        double multiplier = com.obbetia.connect.healthmanager.core.util.Constants.multiplicationFactor;
        textWidth *= multiplier;

        // Cap the width at the desired width
        if (textWidth > desiredWidth * multiplier) {
            tvLastConnectedDeviceText.setWidth((int) (desiredWidth * multiplier));
        } else {
            tvLastConnectedDeviceText.setWidth((int) textWidth);
        }
    }

    /**
     * True only when both the device name and the MAC address keys hold a value; any exception
     * counts as false.
     */
    private boolean showSelectedASDevices() {
        try {
            if (sharedPreferences != null && sharedPreferences.getString(
                    "LastConnectedDeviceNameActivitySensor",
                    null) != null && sharedPreferences.getString("LastConnectedDeviceMacActivitySensor", null) != null) {
                return true;
            }
        } catch (Exception e) {
            log.error(TAG + "showSelectedASDevices." + e);
            Log.e(TAG, "showSelectedDevices : " + e);
        }
        return false;
    }


    /**
     * Bus events can be posted from other threads, so all view work goes through runOnUiThread. On
     * connect, the text and width are set 50 ms later; on disconnect they are set at once, from
     * the saved last-connection time.
     */
    @Subscribe
    public void onActivitySensorConnectionStatus(ActivitySensorConnectionStatus event) {
        if (event.getActivitySensorConnectionStatus()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (connectionStatusLayoutCommon != null && showSelectedASDevices()) {
                        connectionStatusLayoutCommon.setVisibility(View.VISIBLE);
                    } else {
                        connectionStatusLayoutCommon.setVisibility(View.GONE);
                    }

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String text = getResources().getString(com.dalnenor.bleapi.R.string.ActivitySensorOverview_Connection_Status_Default_Message) + " " + getResources().getString(com.dalnenor.bleapi.R.string.ScaleOverview_Connection_Status_Connected);
                            tvLastConnectedDeviceText.setText(text);
                            setLastConnectedDeviceTextViewWidth();
                        }
                    }, 50);

                }
            });


        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (connectionStatusLayoutCommon != null && showSelectedASDevices()) {
                        connectionStatusLayoutCommon.setVisibility(View.VISIBLE);
                    } else {
                        connectionStatusLayoutCommon.setVisibility(View.GONE);
                    }

                    String strTime = " " + Utility.getFormattedConnectionStatusTime(new Date(sharedPreferences.getLong("LastConnectionTimeStampActivitySensor", 0)), false);
                    String text = getResources().getString(com.dalnenor.bleapi.R.string.ActivitySensorOverview_Connection_Status_Default_Message) + strTime;
                    tvLastConnectedDeviceText.setText(text);
                    setLastConnectedDeviceTextViewWidth();
                }
            });
        }
    }

    /**
     * The editor reads the new-task flag and the context from static Constants fields. It is
     * started through the host activity with ACTIVITY_SENSOR_ADD_RECORD, which onActivityResult
     * matches.
     */
    private void openDataEditScreen() {
        com.obbetia.connect.healthmanager.core.util.Constants.IS_NEW_TASK = true;
        com.obbetia.connect.healthmanager.core.util.Constants.activityContext = getActivity();
        Intent i = new Intent(getActivity(), ActivityUpdateData.class);
        i.putExtra("isUpdatedRecord", false);
        i.putExtra("orientation", 0);
        getActivity().startActivityForResult(i, RequestIdentifier.ACTIVITY_SENSOR_ADD_RECORD);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "ActivityFragmentNew :: onActivityResult :" + "RequestCode : " + requestCode + "  ::  ResultCode : " + resultCode);


        // Cancelled or data-less results leave the screen unchanged.
        if (resultCode == Activity.RESULT_OK && data != null) {

            // ACTIVITY_SENSOR_ADD_RECORD is the request code used by openDataEditScreen; a new
            // record resets paging, tabs and the loaded list and rebuilds the overview.
            if (requestCode == RequestIdentifier.ACTIVITY_SENSOR_ADD_RECORD) {

                currentPosition = 0;
                lastSelectedTab = 0;
                currentTab = 0;
                overViewCurrentMeasurementId = -1;
                requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.OVERVIEW.getValue();
                if (mASMeasurementsList.size() > 0) {
                    mASMeasurementsList.clear();
                }
                initOverviewLayout();
                initFilterGraphDataListLayout();

            } else if (requestCode == RequestIdentifier.ACTIVITY_SENSOR_UPDATE_RECORD) {
                Bundle extra = data.getExtras();
                int position = extra.getInt("dataListPositionActivity");
                String operation = extra.getString("operation");
                if (operation.equals("Update")) {
                    ASMeasurement asMeasurement = extra.getParcelable("CurrentASMeasurement");
                    if (mASMeasurementsList != null && mASMeasurementsList.size() > 0 && asMeasurement != null) {
                        try {
                            Date newRecordDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateStringToDateFormationParse(asMeasurement.getMeasurementDate(), Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
                            Date lastRecordDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateStringToDateFormationParse(mASMeasurementsList.get(mASMeasurementsList.size() - 1).getMeasurementDate(), Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
                            Date firstRecordDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateStringToDateFormationParse(mASMeasurementsList.get(0).getMeasurementDate(), Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
                            int index = -1;
                            for (ASMeasurement measurement : mASMeasurementsList) {
                                if (measurement.getASMeasurementId() == asMeasurement.getASMeasurementId()) {
                                    index = mASMeasurementsList.indexOf(measurement);
                                    break;
                                }
                            }
                            if (index > -1) {
                                mASMeasurementsList.remove(index);
                                noOfMeasurements--;
                                if (mASMeasurementsList.size() > 0) {
                                    if (newRecordDate.getTime() > firstRecordDate.getTime()) {
                                        mASMeasurementsList.add(0, asMeasurement);
                                        noOfMeasurements++;
                                    } else
                                        //comparison last record date for backward pagination case
                                        if (newRecordDate.getTime() < lastRecordDate.getTime() && (mASMeasurementsList.size() % 10 != 0 || mASMeasurementsList.size() == noOfMeasurements)) {
                                            mASMeasurementsList.add(mASMeasurementsList.size() - 1, asMeasurement);
                                            noOfMeasurements++;
                                            Collections.sort(mASMeasurementsList);
                                        } else if (mASMeasurementsList.size() % 10 != 0) {
                                            mASMeasurementsList.add(asMeasurement);
                                            noOfMeasurements++;
                                            Collections.sort(mASMeasurementsList);
                                        }

                                } else {
                                    mASMeasurementsList.add(asMeasurement);
                                    noOfMeasurements++;
                                }

                            }

                            setInitialData(currentPosition);
                            enableDisableArrows();
                        } catch (ParseException e) {
                            log.error(TAG + "ACTIVITY_SENSOR_UPDATE_RECORD() - " + e);
                        }

                    }

                    try {
                        if (asMeasurement != null) {
                            // Same date and same id: the row is patched in place and the graph
                            // redrawn. Otherwise the periods may have changed, so the headers are
                            // fetched again.
                            if (Constants.FORMATTER_HELPER.getDfymdDash().parse(asMeasurement.getMeasurementDate()).getTime() == Constants.FORMATTER_HELPER.getDfymdDash().parse(mActivityItems.get(position).measurement.getMeasurementDate()).getTime()) {
                                if (asMeasurement.getASMeasurementId() == mActivityItems.get(position).measurement.getASMeasurementId()) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setGoalUnitAndValue();
                                            fillData(currentSelectedGraph);
                                        }
                                    });
                                    mActivityItems.get(position).measurement = asMeasurement; // set measurement to display new values on graph
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    isRecordDateUpdated = true;
                                    new FetchGraphMeasurementTask().execute(currentGraphType);
                                }
                            } else {
                                isRecordDateUpdated = true;
                                new FetchGraphMeasurementTask().execute(currentGraphType);
                            }
                        } else {
                            isRecordDateUpdated = true;
                            new FetchGraphMeasurementTask().execute(currentGraphType);
                        }
                    } catch (ParseException e) {
                        log.error(TAG + "ACTIVITY_SENSOR_UPDATE_RECORD() - " + e);
                    }


                } else if (operation.equals("Delete")) {

                    if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {
                        int id = extra.getInt("id");
                        try {
                            if (mASMeasurementsList != null) {

                                int index = -1;
                                for (ASMeasurement measurement : mASMeasurementsList) {
                                    if (measurement.getASMeasurementId() == id) {
                                        index = mASMeasurementsList.indexOf(measurement);
                                        break;
                                    }
                                }
                                if (index > -1) {
                                    mASMeasurementsList.remove(index);
                                    noOfMeasurements--;
                                }
                                // With no measurements left the no-data view replaces the detail;
                                // otherwise the detail is redrawn only when the shown record was
                                // the one deleted, stepping one newer unless it was already at
                                // index 0. A newer record deleted shifts the shown one down by
                                // one.
                                if (noOfMeasurements > 0) {

                                    if (index == currentPosition) {
                                        if (index > 0) {
                                            currentPosition = currentPosition - 1;
                                        }
                                        setInitialData(currentPosition);
                                    } else if (index > -1 && index < currentPosition) {
                                        currentPosition = currentPosition - 1;
                                    }

                                } else {
                                    hideTextViewForNoData();
                                }
                                enableDisableArrows();
                            }
                            // Deletion always refetches the period headers, with lastSelectedTab
                            // kept unless it exceeds the new count.
                            isRecordDateUpdated = true;

                            // position is the tapped row's index in mActivityItems. The adapter
                            // passes it to the editor as dataListPositionActivity, and it comes
                            // back with the result.
                            mActivityItems.remove(position);
                            mAdapter.notifyDataSetChanged();
                            new FetchGraphMeasurementTask().execute(currentGraphType);
                        } catch (Exception e) {
                            log.error(TAG + "ACTIVITY_SENSOR_UPDATE_RECORD() - " + e);
                        }
                    }
                }
            }

            // Re-selects the spinner entry that matches currentSelectedGraph.
            setSpinnerGraphType();
        }

    }

    /**
     * Next is hidden on the newest record, position 0. Previous is hidden only on the last stored
     * record, judged by noOfMeasurements rather than by the loaded count. With 25 stored and 10
     * loaded, position 9 keeps Previous visible so the next page can be fetched.
     */
    private void enableDisableArrows() {
        if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {
            log.debug(TAG + " enableDisableArrows: currentPosition - " + currentPosition);
            if (currentPosition == 0) {
                disableNextButton();
            } else {
                enableNextButton();
            }
            log.debug(TAG + " disablePreviousButton: currentPosition - " + noOfMeasurements);
            if (currentPosition + 1 == noOfMeasurements) {
                log.debug(TAG + " enableDisableArrows:");
                disablePreviousButton();

            } else {
                log.debug(TAG + " enableDisableArrows ");
                enablePreviousButton();
            }
        } else {
            log.debug(TAG + " enableDisableArrows- mASMeasurementsList = null:");
            disableNextButton();
            disablePreviousButton();
        }
    }

    /**
     * Arguments for getActivityMeasurmentListByMeasurementDate. Callers pass id -1 with an
     * end-of-day timestamp for a first page, or the oldest loaded record's id and date to page
     * further back, with a limit of 10.
     */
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

	@Subscribe
	public void onAS80DataTransferFinish(final ActivitySensorDataTransfered event) {
		// After a sensor transfer, the screen returns to the newest record and the first period
		// and reloads both the overview and the graph.
		getActivity().runOnUiThread(() -> {
			log.debug(TAG + " onAS80DataTransferFinish() called");
			currentPosition = 0;
			lastSelectedTab = 0;
			currentTab = 0;
			overViewCurrentMeasurementId = -1;
			requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.OVERVIEW.getValue();
			initOverviewLayout();
			initFilterGraphDataListLayout();
			setSpinnerGraphType();
		});
	}

	@Subscribe
	public void onOverviewDataUpdate(final OverviewDataUpdateEvent event) {
		// Bus events can be posted from other threads, so the whole handler runs through
		// runOnUiThread.
		getActivity().runOnUiThread(() -> {
			/**
			 * This will find if activity data is updated or not.
			 */
			if (event.isActivityDataUpdated()) {

				/**
				 * Overview data to call.
				 */
				requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.OVERVIEW.getValue();

				final Calendar cal = Calendar.getInstance();

				strLastTimestamp = mActivitySensorDataHelper.getLastActivityMeasurementTimestamp();
				noOfMeasurements = mActivitySensorDataHelper.getMeasurementsCount();

				// An empty store, or no timestamp, clears the list, the rows and every period
				// list, then draws the no-data state.
				if(strLastTimestamp == null || strLastTimestamp.equals("") || noOfMeasurements == 0){

					mASMeasurementsList.clear();
					clearActivityItems();
					graphDateClassesForDay.clear();
					graphDateClassesForMonth.clear();
					graphDateClassesForWeek.clear();
					graphDateClassesForYear.clear();

					// Already on the main thread here, so this runOnUiThread action runs at once.
					getActivity().runOnUiThread(() -> {
						hideTextViewForNoData();
						mAdapter.notifyDataSetChanged();
						emptyGraphViewData();
					});

				}else {
					// With records loaded, the reload runs from the last list entry (latestDate)
					// to the end of the newest stored day, so the loaded span and any newer
					// records come back in one query. The shown record's id lets the task keep
					// that record on screen.
					if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {

						String latestDate = mASMeasurementsList.get(mASMeasurementsList.size() - 1).getMeasurementDate();
						overViewCurrentMeasurementId = mASMeasurementsList.get(currentPosition).getASMeasurementId();

						/**
						 * Selecting date between datalist date and latest timestamp date.
						 */
						GraphDateClass graphDateClass = new GraphDateClass();
						try {
							cal.setTime(com.obbetia.connect.healthmanager.core.util.Constants.getDateStringToDateFormationParse(latestDate, Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));
							graphDateClass.setStartDate(com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(cal.getTime(), Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));
							cal.setTime(com.obbetia.connect.healthmanager.core.util.Constants.getDateStringToDateFormationParse(strLastTimestamp, Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));
							cal.setTime(GraphDatalistHelper.getMaximumOfDay(cal.getTime()));
							graphDateClass.setEndDate(com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(cal.getTime(), Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));

							/**
							 * Fetching measurements for the selected dates (Datalist & graph both)
							 */	
							new FetchActivityMeasurementTaskBetweenDates().execute(graphDateClass);
						} catch (Exception e) {
							log.error(TAG + "onOverviewDataUpdate :- FetchActivityMeasurementTaskBetweenDates" + e);
						}
					} else {
						/**
						 * Creating MeasurementParam object and filling details.
						 */
						MeasurementParam measurementParam = new MeasurementParam();
						// With nothing loaded, the first 10 records up to the end of the newest
						// stored day are fetched.
						measurementParam.setId(-1);
						measurementParam.setLimit(10);
						try {
							cal.setTime(com.obbetia.connect.healthmanager.core.util.Constants.getDateStringToDateFormationParse(strLastTimestamp, Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));
							cal.setTime(GraphDatalistHelper.getMaximumOfDay(cal.getTime()));
							measurementParam.setMeasurementDate(com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(cal.getTime(), Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));

							/**
							 * Executing FetchActivityMeasurementTask
							 */
							new FetchActivityMeasurementTask().execute(measurementParam);
						} catch (Exception e) {
							log.error(TAG + "onOverviewDataUpdate :- FetchActivityMeasurementTask" + e);
						}
					}

					// The header reload keeps the selected period because the update flag is set.
					isRecordUpdatedForGraphAndDatalist = true;
					new FetchGraphMeasurementTask().execute(currentGraphType);

				}
				setSpinnerGraphType();
			}

			/**
			 * This method will find if any change has been made in manage settings
			 */
			if (event.isSettingsUpdated()) {
				// Each settings flag is a global that is cleared once handled here.
				// isAdapterDataUpdate makes the measurement rows rebind with the new formats.
				boolean isAdapterDataUpdate = false;
				boolean isDateTimeUpdated = false;

				/**
				 * This will find if appLanguage is changed or not.
				 */
				if (com.obbetia.connect.healthmanager.core.util.Constants.isLanguageChanged) {
					getActivity().runOnUiThread(() -> {
						updateViewForOverview();
						updateViewForGraph();
						changeDecimalFormatForLabels();
					});
					com.obbetia.connect.healthmanager.core.util.Constants.isLanguageChanged = false;
					isAdapterDataUpdate = true;
				}

				/**
				 * This will find if dateFormat is changed or not.
				 */
				if (com.obbetia.connect.healthmanager.core.util.Constants.isDateFormatChanged) {
					getActivity().runOnUiThread(() -> {
						// arrSpinnerGraphDate is filled together with the current mode's period
						// list, so a non-empty spinner list means the get(0) calls below find an
						// entry.
						if (arrSpinnerGraphDate != null && arrSpinnerGraphDate.size() > 0) {
							ArrayList<String> measurementDates = mActivitySensorDataHelper.getActivitySensorDates(com.obbetia.connect.healthmanager.core.util.Constants.USER_ID);
							ArrayList<GraphDateClass> indexValues = new ArrayList<GraphDateClass>();

							if (currentGraphModeText.equals("Day")) {
								indexValues = GraphDatalistHelper.generateTabLabelsForRecords(
										currentGraphModeText,
										graphDateClassesForDay.get(0).getStartDate(),
										graphDateClassesForDay.get(graphDateClassesForDay.size() - 1).getEndDate(),
										measurementDates);
							}

							if (currentGraphModeText.equals("Week")) {
								indexValues = GraphDatalistHelper.generateTabLabelsForRecords(
										currentGraphModeText,
										graphDateClassesForWeek.get(0).getStartDate(),
										graphDateClassesForWeek.get(graphDateClassesForWeek.size() - 1).getEndDate(),
										measurementDates);
							}

							if (currentGraphModeText.equals("MONTH")) {
								indexValues = GraphDatalistHelper.generateTabLabelsForRecords(
										currentGraphModeText,
										graphDateClassesForMonth.get(0).getStartDate(),
										graphDateClassesForMonth.get(graphDateClassesForMonth.size() - 1).getEndDate(),
										measurementDates);
							}

							if (currentGraphModeText.equals("Year")) {
								indexValues = GraphDatalistHelper.generateTabLabelsForRecords(
										currentGraphModeText,
										graphDateClassesForYear.get(0).getStartDate(),
										graphDateClassesForYear.get(graphDateClassesForYear.size() - 1).getEndDate(),
										measurementDates);
							}

							arrSpinnerGraphDate.clear();
							for (int i = indexValues.size() - 1; i > -1; i--) {
								// The new labels replace the existing spinner entries, in the
								// same reversed order as the period lists.
								arrSpinnerGraphDate.add(indexValues.get(i));
							}

							shcDataPickerDialog.refreshValues(
									arrSpinnerGraphDate, tvActivityPeriodChanger
							);

							// Relabels from graphDatas, kept from the last fetch, without querying
							// again.
							setXLabelsAfterChange(graphDatas, currentGraphModeText);
							setYAxisLabelsAfterChange(graphDatas, currentGraphModeText);

						}
					});
					com.obbetia.connect.healthmanager.core.util.Constants.isDateFormatChanged = false;
					isAdapterDataUpdate = true;
					isDateTimeUpdated = true;
				}

				/**
				 * This will find if timeFormat is changed or not.
				 */
				if (com.obbetia.connect.healthmanager.core.util.Constants.isTimeFormatChanged) {
					com.obbetia.connect.healthmanager.core.util.Constants.isTimeFormatChanged = false;
					isAdapterDataUpdate = true;
					isDateTimeUpdated = true;
				}

				/**
				 * This will find if unit format is changed or not.
				 */
				if (com.obbetia.connect.healthmanager.core.util.Constants.isUnitFormatChanged) {
					getActivity().runOnUiThread(() -> {
						updateViewForGraph();
						// Only the Distance series depends on the unit, so only that series is
						// fetched again.
						if(Objects.equals(currentSelectedGraph, "Distance")){
							isGraphReset = true;
							fillData(currentSelectedGraph);
						}

						if(tvCurrentDistanceText != null){
							if(com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Metric")){
								tvCurrentDistanceText.setText(com.dalnenor.bleapi.R.string.lbl_Route_km);
							}else{
								tvCurrentDistanceText.setText(com.dalnenor.bleapi.R.string.lbl_Route_mile);
							}
						}
					});
					com.obbetia.connect.healthmanager.core.util.Constants.isUnitFormatChanged = false;
					isAdapterDataUpdate = true;
				}

				/**
				 * This will set new date time of User current selected activity record only if dateFormat or timeFormat is changed.
				 */
				if (isDateTimeUpdated)
					getActivity().runOnUiThread(() -> {
						// No record to show when the list is empty
						if (currentPosition >= 0 && currentPosition < mASMeasurementsList.size()) {
							// The date of the shown record is redrawn in the new pattern.
							setDate(mASMeasurementsList.get(currentPosition));
						}
					});

				// More than 3 items means measurement rows exist beyond the three fixed rows.
				if (isAdapterDataUpdate && mActivityItems != null && mActivityItems.size() > 3) {
					getActivity().runOnUiThread(() -> mAdapter.notifyDataSetChanged());
				}

			}
		});
	}
	               
	/**
	 * Parses the record date with the date-only dash pattern and shows it in the user's date
	 * pattern. An empty date leaves the text alone, and a failed parse blanks it.
	 */
	private void setDate(ASMeasurement item) {
		if (tvMeasurementTimestamp == null) return;

		String measurementDate = item.getMeasurementDate();
		if (!measurementDate.equals("")) {

			String strMDate = null;
			try {
				Date date =
						com.obbetia.connect.healthmanager.core.util.Constants.getDateStringToDateFormationParse(
								measurementDate,
								Constants.FORMATTER_HELPER.getDF_YMD_DASH(),
								false
						);
				strMDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(date, Constants.DATE_FORMAT, false);

				if (tvMeasurementTimestamp != null) {
					tvMeasurementTimestamp.setText(strMDate);
				}
			} catch (Exception e) {
				Log.e(TAG, "setDate()", e);
				tvMeasurementTimestamp.setText("");
			}
		}
	}

	/**
	 * Parses each average's date as the mode requires: a month-year pattern for mode 2, the year's
	 * start for mode 3, otherwise a plain date. It then regenerates the period labels with the
	 * same spacing rules as setXAxisLabels.
	 */
	private void setXLabelsAfterChange(ArrayList<ActivitySensorAverage> graDatas, String mode) {
		try {
			Date start = null, end = null, gangesLowerDate = null;

			// Each entry's date is parsed from last to first; parse failures are only logged
			for (int i = graDatas.size() - 1; i >= 0; i--) {

				ActivitySensorAverage group = graDatas.get(i);

				try {
					if (mode.equals("Day") || mode.equals("Week") || mode.equals("MONTH")) {
						if (currentGraphMode == 2) {
							gangesLowerDate = Constants.FORMATTER_HELPER.getDfmyDash().parse(group.getDate());
						} else if (currentGraphMode == 3) {
							gangesLowerDate = GraphUtilities.getYearsStartEndDate(group.getYear()).get(0);
						} else {
							gangesLowerDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(
									group.getDate());
						}
					} else if (mode.equals("Year")) {
						if (currentGraphMode == 2
								|| currentGraphMode == -1) {
							gangesLowerDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(
									group.getDate());
						} else if (currentGraphMode == 3) {
							gangesLowerDate = GraphUtilities.getYearsStartEndDate(group.getYear()).get(0);
						} else {
							gangesLowerDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(
									group.getDate());
						}
					}

				} catch (Exception e) {
					log.error(
							"setXLabelsAfterChange() - ",
							e
					);
				}
			}
			// 86,400,000 ms is one day; mode 2 gives 31 days, mode 1 gives 7, and mode 3 gives 372
			// days, or 32,140,800,000 ms.
			long stepInVal = 86400000; // 24 x 60 x 60 x 1000 1day
			if (currentGraphMode == 2) {
				stepInVal = stepInVal * 31; // 31 days
			} else if (currentGraphMode == 1) {
				stepInVal = stepInVal * 7; // 7 days
			} else if (currentGraphMode == 3) {
				stepInVal = stepInVal * 31; // 31 days
				stepInVal = stepInVal * 12; // 12 months
			}

			List<Long> list = new ArrayList<>();
			try {
				if (currentGraph.equals("Week")) {

					start = Constants.FORMATTER_HELPER.getDfymdDash().parse(
							graphDateClassesForWeek.get(currentTab).getStartDate());
					end = Constants.FORMATTER_HELPER.getDfymdDash().parse(
							graphDateClassesForWeek.get(currentTab).getEndDate());
					// 604,800,000 ms is 7 days; 2,678,400,000 ms, used below, is 31 days.
					list.addAll(GraphUtilities.generateDateLables(start, end, 604800000L, stepInVal));

				} else if (currentGraph.equals("MONTH")) {

					start = Constants.FORMATTER_HELPER.getDfymdDash().parse(
							graphDateClassesForMonth.get(currentTab).getStartDate());
					end = Constants.FORMATTER_HELPER.getDfymdDash().parse(
							graphDateClassesForMonth.get(currentTab).getEndDate());

					Calendar c = Calendar.getInstance();
					c.setTime(start);

					int days_in_a_month = c.getActualMaximum(Calendar.DAY_OF_MONTH);

					c.setTime(end);
					int day = c.get(Calendar.DAY_OF_MONTH);
					// Same start rule as setXAxisLabels: the end day minus the start month's
					// length plus one, resolved leniently by Calendar.
					int newday = day - days_in_a_month + 1;

					c.set(Calendar.DAY_OF_MONTH, newday);

					start = c.getTime();

					list.addAll(GraphUtilities.generateDateLables(start, end, 2678400000L, stepInVal));

				} else if (currentGraph.equals("Year")) {

					start = Constants.FORMATTER_HELPER.getDfymdDash().parse(
							graphDateClassesForYear.get(currentTab).getStartDate());
					end = Constants.FORMATTER_HELPER.getDfymdDash().parse(
							graphDateClassesForYear.get(currentTab).getEndDate());

					Calendar c = Calendar.getInstance();
					c.setTime(end);

					c.set(Calendar.DAY_OF_MONTH,
						  c.getActualMinimum(Calendar.DAY_OF_MONTH)
					);

					end = c.getTime();

					list.addAll(GraphUtilities.generateDateLables(start, end, 2678400000L, stepInVal));
				}
			} catch (ParseException e) {
				Log.e(TAG, "setXLabelsAfterChange()", e);
				log.error(
						"setXLabelsAfterChange() - ",
						e
				);
			}
		} catch (
				Exception e
		) {
			log.error(
					TAG + "setXLabelsAfterChange() - " + e);
		}
	}
    /**
     * Collects the same values as setYAxisLabels, except that the goal enters once, from the goal
     * field, rather than once per record. From them it derives the minimum, maximum and axis
     * labels for the current series.
     */
    public void setYAxisLabelsAfterChange(ArrayList<ActivitySensorAverage> activitySensorAverages, String factor) {
        if (activitySensorAverages.size() > 0) {
            List<Double> yAxisLabels = new ArrayList<>();
            for (ActivitySensorAverage oneTableRecord : activitySensorAverages) {
                if (currentSelectedGraph.equals("Steps")) {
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
                    yAxisLabels.add(Double.valueOf((oneTableRecord.getNormalDuration() + oneTableRecord.getIntensiveDuration()) / 60.0));
                    yAxisLabels.add(0.0);
                } else if (currentSelectedGraph.equals("Calorie")) {
                    yAxisLabels.add(Double.valueOf(oneTableRecord.getCalConsumption() * 1000.0));
                    yAxisLabels.add(0.0);
                }
            }
            // The goal joins the range only when the series matches the goal unit, so the target
            // line always fits inside the axis.
            if (activitySensorAverages.size() > 0 && ((currentSelectedGraph.equals("Steps") && goalUnit == Enumeration.GoalUnit.Steps.getValue()) || (currentSelectedGraph.equals("Calorie") && goalUnit == Enumeration.GoalUnit.Calories.getValue()))) {
                yAxisLabels.add(Double.valueOf(goal));
            }
            if (currentSelectedGraph.equals("Duration")) {
                // duration gets value in minutes so yAxis Min set to 0 minutes
                int[] minMaxRange = GraphUtilities.getYAxisMaxAndMinValues(0, (int) mathHelper.minmax(yAxisLabels)[1], 0);
                if (minMaxRange != null) {
                    List<Double> yAxisHorizontalLabels = GraphUtilities.getLabels(minMaxRange[0], minMaxRange[1], minMaxRange[2]);
                    if (yAxisHorizontalLabels.size() >= 11) {
                        yAxisHorizontalLabels = GraphUtilities.removeOddLabels(yAxisHorizontalLabels);
                    }
                }
            } else {
                double range[] = mathHelper.minmax(yAxisLabels);
                double minMaxRange[] = GraphUtilities.getYAxisMaxAndMinValues(range[0], range[1]);
                if (minMaxRange != null) {
                    List<Double> yAxisHorizontalLabels = mathHelper.getLabels(minMaxRange[0], minMaxRange[1], (int) Math.round(minMaxRange[1] / minMaxRange[2]));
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
     * Does nothing until the overview row exists. The total count is read first, so the arrows
     * know when paging must stop. The first page is fetched up to the end of the newest stored
     * day, and the no-data state is shown when nothing is stored.
     */
    private void initOverviewLayout() {
        if (mOverviewLayout != null) {
            noOfMeasurements = mActivitySensorDataHelper.getMeasurementsCount();
            initializeOverviewVariables();
            updateViewForOverview();
            strLastTimestamp = getLastActivityMeasurementTimestamp();
            if (strLastTimestamp != null && !strLastTimestamp.equals("")) {
                MeasurementParam mParam = new MeasurementParam();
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
        // Created here because it needs the progress view. isAdded guards against a post that runs
        // after the fragment is detached.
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
     * Removes every row after the fixed three by repeatedly deleting index 3: size 8 gives five
     * removals and leaves 3.
     */
    private void clearActivityItems() {
        if (mActivityItems != null && mActivityItems.size() > ActivityItem.DEFAULT_SIZE) {
            for (int i = mActivityItems.size(); i > ActivityItem.DEFAULT_SIZE; i--) {
                mActivityItems.remove(ActivityItem.DEFAULT_SIZE);
            }
        }
    }

    /**
     * Appends one LIST row per measurement in the given order; the caller must notify the adapter.
     */
    private void addActivityItems(List<ASMeasurement> measurements) {
        for (ASMeasurement measurement : measurements) {
            ActivityItem activityItem = new ActivityItem(measurement, ActivityItem.LIST);
            mActivityItems.add(activityItem);
        }
    }

    /**
     * Positions match the mGraphType order. "Duration", or any unknown value, selects position 3.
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

    /**
     * Opens the info screen at a fixed checkpoint; failures are only logged.
     */
    public void moveNextWHOScreen() {
        try {
            Intent whoCheckList = new Intent(getActivity(), SettingsInfoScreen.class);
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

    /**
     * Pushes every value the axis builders computed, so it must run after setXAxisLabels and
     * setYAxisLabels, or at the end of emptyGraphViewData. The card height is 0 before the graph
     * card is laid out. Duration turns off the hour-only display.
     */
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
        activityGraphView.setOnlyHourDisplay(!currentSelectedGraph.equals("Duration"));
        activityGraphView.setyLineRatioData(new double[]{10.5 * 2, 0, 15 * 2});
        activityGraphView.setGraphTotalHeight(mGraphLayout.getHeight());
        activityGraphView.setBarGraphYLegendLabel(getActivityGraphLegend(currentSelectedGraph));
    }

    /**
     * Matches the spinner labels in mGraphType; an unknown series or unit format gives "".
     */
    private String getActivityGraphLegend(String currentSelectedGraph) {
        if (currentSelectedGraph.equals("Steps")) {
            return getResources().getString(com.dalnenor.bleapi.R.string.lbl_Steps);
        } else if (currentSelectedGraph.equals("Calorie")) {
            return getResources().getString(com.dalnenor.bleapi.R.string.ActivityDataList_Calories);
        } else if (currentSelectedGraph.equals("Distance")) {
            if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Metric")) {
                return getResources().getString(com.dalnenor.bleapi.R.string.lbl_Route) + " (" + getString(com.dalnenor.bleapi.R.string.lbl_Route_km) + ")";
            } else if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Imperial")) {
                return getResources().getString(com.dalnenor.bleapi.R.string.lbl_Route) + " (" + getString(com.dalnenor.bleapi.R.string.lbl_Route_mile) + ")";
            } else {
                return "";
            }

        } else if (currentSelectedGraph.equals("Duration")) {
            return getResources().getString(com.dalnenor.bleapi.R.string.Scale_DataEdit_Time);
        } else {
            return "";
        }
    }

    /**
     * Draws an empty axis for today's period when no data exists. It builds labels for that
     * period, a single zero series, and a Y range of 0 to the goal for Steps and Calorie or 0 to
     * 1,000 otherwise. For Duration it uses a time axis built from a 480-minute preset.
     */
    private void emptyGraphViewData() {
        long targetOverFlowAdj = 0;
        // overflow adjustment per graph mode: 2 = month, 1 = week, 3 = year, otherwise day
        if (currentGraphMode == 2) {
            // In milliseconds: 31 days, 7 days, 372 days and one day.
            targetOverFlowAdj = 2678400000L;
        } else if (currentGraphMode == 1) {
            targetOverFlowAdj = 604800000L;
        } else if (currentGraphMode == 3) {
            targetOverFlowAdj = 32140800000L;
        } else {
            targetOverFlowAdj = 86400000L;
        }

        Calendar todaysCalendar = Calendar.getInstance();
        String datePattern = Constants.FORMATTER_HELPER.getDfymdDash().format(todaysCalendar.getTime());
        ArrayList<String> datesList = new ArrayList<String>();
        datesList.add(datePattern);

        ArrayList<GraphDateClass> dateInfoArr = new ArrayList<GraphDateClass>();
        // Period labels are generated for today alone; entry 0 gives the range drawn below.
        dateInfoArr.addAll(GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, datePattern, Constants.FORMATTER_HELPER.getDfymdhmsDash().format(Calendar.getInstance().getTime()), datesList));

        List<Long> updatedDateValues = new ArrayList<Long>();

        Calendar monthDate = Calendar.getInstance();
        monthDate.set(Calendar.DAY_OF_WEEK, monthDate.getFirstDayOfWeek());

        SimpleDateFormat sdf = null;

        isDayMode = false;
        stepSkipFromY = 0;
        isTargetLineDisplay = false;
        // isTargetLineDisplay is cleared first, and setGoalUnitAndValue turns it back on only for
        // a series that matches the goal unit.
        setGoalUnitAndValue();
        String newformat = "";
        try {
            if (currentGraph.equals("Day")) {
                updatedDateValues.addAll(GraphUtilities.generateTimeLables(Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfoArr.get(0).getStartDate()), Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfoArr.get(0).getStartDate()), 86400000L, targetOverFlowAdj, true));
                String format = Constants.FORMATTER_HELPER.getTF_HHmm();
                newformat = format.replace("yyyy", "yy");
                sdf = new SimpleDateFormat(newformat, Constants.FORMATTER_HELPER.getCentralLocale());
                stepSkipFromX = 11;
                xGapCalculate = 0;
                isDayMode = true;

            } else if (currentGraph.equals("Week")) {

                updatedDateValues.addAll(GraphUtilities.generateDateLables(Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfoArr.get(0).getStartDate()), Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfoArr.get(0).getEndDate()), 604800000L, targetOverFlowAdj));
                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                    newformat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
                    newformat = newformat.replace("yyyy", "yy");
                    sdf = new SimpleDateFormat(newformat, Constants.FORMATTER_HELPER.getCentralLocale());
                } else
                    sdf = new SimpleDateFormat("EEE", Constants.FORMATTER_HELPER.getCentralLocale());

                stepSkipFromX = 0;
                xGapCalculate = com.obbetia.connect.healthmanager.core.util.Constants.multiplicationFactor == 1.0 ? 2 : 0;
            } else if (currentGraph.equals("MONTH")) {

                Calendar userCal = Calendar.getInstance();
                try {
                    Date startDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfoArr.get(0).getStartDate());
                    Date endDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfoArr.get(0).getEndDate());
                    userCal.setTime(startDate);
                    int noOfDays = userCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    userCal.setTime(endDate);
                    // Same lenient start rule as the Month branch of setXAxisLabels.
                    userCal.set(Calendar.DATE, (userCal.get(Calendar.DATE) - noOfDays) + 1);
                    startDate = userCal.getTime();

                    updatedDateValues.addAll(GraphUtilities.generateDateLables(startDate, endDate, 2678400000L, targetOverFlowAdj));

                } catch (ParseException e2) {
                    Log.e(TAG, "emptyGraphViewData()", e2);
                    log.error("emptyGraphViewData() - ", e2);
                }

                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                    newformat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());

                } else
                    newformat = Constants.DATE_FORMAT.substring(0, 5);

                newformat = newformat.replace("yyyy", "yy");

                sdf = new SimpleDateFormat(newformat, Constants.FORMATTER_HELPER.getCentralLocale());
                stepSkipFromX = 6;
                xGapCalculate = 0;
            } else if (currentGraph.equals("Year")) {
                Calendar year = Calendar.getInstance();
                try {
                    Date startDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfoArr.get(0).getStartDate());
                    year.setTime(Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfoArr.get(0).getEndDate()));
                    year.set(Calendar.DATE, year.getActualMinimum(Calendar.DATE));
                    Date endDate = year.getTime();
                    updatedDateValues.addAll(GraphUtilities.generateDateLables(startDate, endDate, 2678400000L, targetOverFlowAdj));

                } catch (ParseException e2) {
                    Log.e(TAG, "emptyGraphViewData()", e2);
                    log.error("emptyGraphViewData() - ", e2);
                }
                {
                    String year_month_date = GraphDatalistHelper.getYearFormat(0, 2, 0);
                    sdf = new SimpleDateFormat(year_month_date, Constants.FORMATTER_HELPER.getCentralLocale());
                    stepSkipFromX = 0;
                    xGapCalculate = 0;
                }
            }
        } catch (ParseException e) {
            log.error("emptyGraphViewData() - error", e);
        }
        ArrayList<ActivityGraphDataKT> dailyGoalGraphDataArr = new ArrayList<ActivityGraphDataKT>();

        for (long date : updatedDateValues) {
            ActivityGraphDataKT data = new ActivityGraphDataKT(date, 0.0d, 0.0d, 0);
            dailyGoalGraphDataArr.add(data);
        }

        JSONArray no_data_Array = new JSONArray();
        for (int i = 0; i < dailyGoalGraphDataArr.size(); i++) {
            JSONObject json_data = new JSONObject(); // JSONObject to add data one by one with for loop

            try {
                String xValue;
                xValue = sdf.format(new Date(dailyGoalGraphDataArr.get(i).getDate()));

                if (currentGraph.equals("Day") && i == dailyGoalGraphDataArr.size() - 1)
                    xValue = "24:00";

                json_data.put("X", xValue);

                if (currentSelectedGraph.equals("Duration")) {

                    json_data.put("Yvalue", (dailyGoalGraphDataArr.get(i).getActivityGraphValue1() == 0.0) ? "00:00" : Utility.convertMinutesIntoTimeForGraph((int) dailyGoalGraphDataArr.get(i).getActivityGraphValue1(), true));
                    yAxisType = "time";
                } else {
                    // The goal goes with every zero point, so the graph still receives a goal
                    // value without data.
                    json_data.put("StepCaloriesGoalValue", goal);
                    json_data.put("Yvalue", dailyGoalGraphDataArr.get(i).getActivityGraphValue1());
                    yAxisType = "";
                }
                no_data_Array.put(json_data);
            } catch (JSONException e) {
                log.error("emptyGraphViewData() - error", e);
            }
        }

        String result2 = no_data_Array.toString();
        // Strips the backslashes org.json adds before "/", as in setXAxisLabels.
        result2 = result2.replace("\\", "");

        strActivityGraphData1 = result2;

        graphDataArr = new ArrayList<GraphDataKT>();
        try {
            graphDataArr.add(new GraphDataKT(new JSONArray(strActivityGraphData1)));
        } catch (JSONException e) {
            log.error("setXLabelsAfterChange() - error", e);
        }

        List<Double> yYaxis = new ArrayList<Double>();
        yYaxis.add(0.0);
        if (currentSelectedGraph.equals("Steps") || currentSelectedGraph.equals("Calorie")) {
            yYaxis.add(Double.valueOf(goal));
            graphTargetValue = goal;
        } else {
            yYaxis.add(1000.0);
            graphTargetValue = 1000;
        }
        double[] minMax = null;

        if (currentSelectedGraph.equals("Duration")) {
            graphMinRange = Utility.convertMinutesIntoTimeForGraph(0, true);
            graphMaxRange = Utility.convertMinutesIntoTimeForGraph(480, true);
            int gap = 0;

            // If the helper writes 480 minutes with hour 8, that hour is even, so the top becomes
            // 12:00.
            gap = (Integer.parseInt(Utility.convertMinutesIntoTimeForGraph(480, true).split(":")[0]) + ((Integer.parseInt(graphMaxRange.split(":")[0]) % 2 == 0) ? 4 : 5));
            graphMaxRange = gap + ":00";
            graphYGap = 1;

        } else {
            // The range is the minimum and maximum of 0 and the goal (or 1,000): a goal of 10,000
            // gives 0 to 10,000 before the helper rounds it.
            minMax = mathHelper.minmax(yYaxis);

            double[] output = GraphUtilities.getYAxisMaxAndMinValues((int) minMax[0], (int) minMax[1]);

            if (output != null && output.length > 0) {
                double minRange = output[0];
                double maxRange = output[1];
                double interval = output[2];
                List<Double> yAxisLabels = mathHelper.getLabels(minRange, maxRange, (int) Math.round(maxRange / interval));

                if (yAxisLabels.size() >= 11) {
                    yAxisLabels = GraphUtilities.removeOddLabels(yAxisLabels);
                    graphMinRange = String.valueOf(yAxisLabels.get(0).intValue());
                    graphMaxRange = String.valueOf(yAxisLabels.get(yAxisLabels.size() - 1).intValue());
                    graphYGap = (int) (yAxisLabels.get(1) - yAxisLabels.get(0));
                } else {
                    graphMinRange = String.valueOf((int) minRange);
                    graphMaxRange = String.valueOf((int) maxRange);
                    graphYGap = (int) interval;
                }
            }
        }

        setGraphViewProperty();
    }

    /**
     * The goal caption follows the new settings only while the target-update flag is set and no
     * measurement is loaded; onResume clears the flag.
     */
    public void updateGoalStatus() {
        if (com.obbetia.connect.healthmanager.core.util.Constants.isActivitySensorTargetUpdate)
            if (mASMeasurementsList != null && mASMeasurementsList.size() == 0) {
                goalUnit = com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalUnit();
                if (goalUnit == Enumeration.GoalUnit.Steps.getValue()) {
                    if (tvCurrentAchievedTargetValue != null)
                        tvCurrentAchievedTargetValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().format(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalSteps()));
                } else if (goalUnit == Enumeration.GoalUnit.Calories.getValue()) {
                    if (tvCurrentAchievedTargetValue != null)
                        tvCurrentAchievedTargetValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().format(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getCalorieGoal()));
                }
            }
    }

    @Subscribe
    public void onAS80DeviceConnected(AS80DeviceConnectedSuccessfully event) {
    }

    @Subscribe
    public void onAS80DeviceDisconnected(AS80DeviceDisconnected event) {
    }

    /**
     * Renders the three fixed rows and the measurement rows from the fragment's mActivityItems.
     * Inflating a fixed row for the first time also initializes that part of the fragment.
     */
    private class ActivityListAdapter extends ArrayAdapter<ActivityItem> implements View.OnClickListener {
        private List<ActivityItem> mItems;
        private LayoutInflater mInflater;
        private String strSteps = "";
        /**
         * Starts at MIN_VALUE, so the first header bind always differs and triggers one refresh.
         */
        private int boundHeaderItemCount = Integer.MIN_VALUE;

        public ActivityListAdapter(Context context, List<ActivityItem> items) {
            super(context, R.layout.activity_sensor_data_portrait_list_item_new, items);

            mItems = items;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            return mItems.get(position).viewType;
        }

        @Override
        public int getViewTypeCount() {
            return ActivityItem.NUMBER_OF_VIEWS;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            final String mLine = "-";
            ActivityItemHolder holder = null;
            ActivityItem item = mItems.get(position);

            if (v == null) {
                holder = new ActivityItemHolder();
                if (item.viewType == ActivityItem.OVERVIEW) {
                    v = mInflater.inflate(R.layout.activity_overview_layout, parent, false);
                    // Inflating the overview row is what starts the first overview load; a
                    // recycled overview row is not initialized again.
                    mOverviewLayout = v.findViewById(R.id.layoutOverview);
                    initOverviewLayout();
                } else if (item.viewType == ActivityItem.GRAPH) {
                    v = mInflater.inflate(R.layout.activity_graph_layout, parent, false);
                    mGraphLayout = v.findViewById(R.id.cvGraphRootLayout);
                    initFilterGraphDataListLayout();
                } else if (item.viewType == ActivityItem.LIST_HEADER) {
                    v = mInflater.inflate(R.layout.activity_list_header_layout, parent, false);
                    mDataHeaderLayout = v.findViewById(R.id.layoutDatalistHeaderActivity);
                    initializeDatalistVariables();
                } else if (item.viewType == ActivityItem.LIST) {
                    v = mInflater.inflate(R.layout.activity_sensor_data_portrait_list_item_new, parent, false);
                    holder.date = v.findViewById(R.id.label_date);
                    holder.steps = v.findViewById(R.id.label_steps);
                    holder.target = v.findViewById(R.id.label_target);
                    holder.layoutArrow = v.findViewById(R.id.layoutGridArrow);
                    holder.layout = v.findViewById(R.id.activityListRootLayout);

                }
                // On a fresh inflate only the last measurement row gets the bottom-rounded card;
                // recycled rows are restyled below on every bind.
                if (position != 0 && position == mItems.size() - 1 && item.viewType == ActivityItem.LIST) {
                    holder.layout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_cardview_bottom_list, null));
                    holder.layout.setPadding((int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt), 0, (int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt), (int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_14pt));

                }
                v.setTag(holder);

            } else if (item.viewType == ActivityItem.LIST) {
                holder = (ActivityItemHolder) v.getTag();
                if (position != 0 && position == mItems.size() - 1) {
                    holder.layout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_cardview_bottom_list, null));
                    holder.layout.setPadding((int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt), 0, (int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt), (int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_14pt));
                } else {
                    holder.layout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_cardview_center_list, null));
                    holder.layout.setPadding((int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt), 0, (int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt), 0);
                }
            }
            // Runs on every header bind, so the header's rounding follows whether measurement rows
            // exist.
            if (item.viewType == ActivityItem.LIST_HEADER) {
                bindDesignBackground(mItems);
            }

            if (item.viewType == ActivityItem.LIST) {
                String actualDate = "";
                try {
                    actualDate = item.measurement.getMeasurementDate();
                    Date date = Constants.FORMATTER_HELPER.getDfymdDash().parse(actualDate);
                    actualDate = Constants.FORMATTER_HELPER.getDateFormat().format(date);
                    String totalStep = String.valueOf(item.measurement.getTotalSteps());
                    if (totalStep != null && totalStep.length() > 0)
                        strSteps = totalStep;
                    else
                        strSteps = "-";

                } catch (ParseException e) {
                    Log.e(TAG, "getView()", e);
                    log.error("getView() - ", e);
                }
                holder.date.setText(actualDate);
                if (strSteps.equals("-")) {
                    holder.steps.setText(strSteps);
                } else {
                    // Step count is formatted with the grouping separator of the app language
                    holder.steps.setText(String.format(Utility.getLocale(com.obbetia.connect.healthmanager.core.util.Constants.LANGUAGE), "%,.0f", Double.parseDouble(strSteps)));
                }
                float distance = 0;
                if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Metric")) {
                    distance = (float) (item.measurement.getTotalDistanceKm());
                    // This caption lives in the header row, so the header must already be
                    // inflated, which initializeDatalistVariables requires.
                    tvActivityDataListAchieved.setText(com.dalnenor.bleapi.R.string.lbl_Route_km);
                } else if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Imperial")) {
                    distance = (float) (item.measurement.getTotalDistanceMiles());
                    tvActivityDataListAchieved.setText(com.dalnenor.bleapi.R.string.lbl_Route_mile);
                }
                String strDistance = distance > 0 ? Constants.FORMATTER_HELPER.getNewDecimalFormatForKm().format(distance) : mLine;
                holder.target.setText(strDistance);

                holder.layout.setOnClickListener(this);
            }
            return v;
        }


        /**
         * Only LIST rows register this listener. The list has no header views, so the position
         * from getPositionForView equals the index in mItems, fixed rows included. The editor
         * opens only when detail rows exist, and it receives the first detail's id.
         */
        @Override
        public void onClick(View view) {
            int position = -1;
            if (view.getId() == R.id.activityListRootLayout) {
                position = mActivityList.getPositionForView(view);
            }

            if (position != -1) {
                ASMeasurement measurement = mItems.get(position).measurement;

                com.obbetia.connect.healthmanager.core.util.Constants.activityContext = getActivity();
                ArrayList<ASMeasurementDetail> asMeasurementDetails = mActivitySensorDataHelper.getAllMeasurementDetailsByASMeasurementMasterId(measurement.getASMeasurementId());
                if (asMeasurementDetails != null && asMeasurementDetails.size() > 0) {
                    int id = asMeasurementDetails.get(0).getASMeasurementDetailId();
                    Intent intent = new Intent(getActivity(), ActivityUpdateData.class);
                    intent.putExtra("isUpdatedRecord", true);
                    intent.putExtra("id", id);
                    intent.putExtra("measurementId", measurement.getASMeasurementId());
                    intent.putExtra("orientation", 0);
                    intent.putExtra("measurementSource", measurement.getSource());
                    intent.putExtra("dataListPositionActivity", position);
                    // Started through the host activity, so the result for request code
                    // ACTIVITY_SENSOR_UPDATE_RECORD goes to the activity, not to this fragment.
                    getActivity().startActivityForResult(intent, RequestIdentifier.ACTIVITY_SENSOR_UPDATE_RECORD);
                }
            }

        }

        /**
         * Exactly three items means there are no measurement rows, so the header gets fully
         * rounded corners and a minimum height of 120; otherwise it gets only top rounding.
         */
        public void bindDesignBackground(List<ActivityItem> measurements) {
            if (measurements != null && measurements.size() == 3) {
                mDataHeaderLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_all_cardview, null));
                llHeaderView.setMinimumHeight(120);
            } else {
                mDataHeaderLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_cardview, null));
                llHeaderView.setMinimumHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            int itemCount = measurements != null ? measurements.size() : -1;
            // Without this check, each refresh would bind the header again and trigger another
            // refresh; an unchanged count stops the loop.
            if (itemCount == boundHeaderItemCount) {
                return;
            }
            boundHeaderItemCount = itemCount;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityListAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }

    static class ActivityItemHolder {
        TextView date;
        TextView steps;
        TextView target;
        LinearLayout layoutArrow;
        LinearLayout layout;
    }

    /**
     * Loads the period headers for a query type and rebuilds the current mode's period list and
     * the picker entries from them. After 50 ms it redraws the graph with a reset axis; with no
     * headers it draws the empty graph.
     */
    private class FetchGraphMeasurementTask extends SHCThreading<String, Void, ArrayList<GraphData>> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public ArrayList<GraphData> doInBackground(String[] strings) {
            if (mActivitySensorDataHelper != null)
                return mActivitySensorDataHelper.getActivityGraphHeaderRanges(com.obbetia.connect.healthmanager.core.util.Constants.USER_ID, strings[0]);
            else
                return null;
        }

        @Override
        public void onPostExecute(final ArrayList<GraphData> graphDataList) {
            // All four lists and the picker entries are emptied first, so a stale period from
            // another mode can never be selected.
            if (graphDateClassesForDay == null) {
                graphDateClassesForDay = new ArrayList<>();
            } else {
                graphDateClassesForDay.clear();
            }

            if (graphDateClassesForWeek == null) {
                graphDateClassesForWeek = new ArrayList<>();
            } else {
                graphDateClassesForWeek.clear();
            }

            if (graphDateClassesForMonth == null) {
                graphDateClassesForMonth = new ArrayList<>();
            } else {
                graphDateClassesForMonth.clear();
            }

            if (graphDateClassesForYear == null) {
                graphDateClassesForYear = new ArrayList<>();
            } else {
                graphDateClassesForYear.clear();
            }
            if (arrSpinnerGraphDate != null)
                arrSpinnerGraphDate.clear();

            if (graphDataList != null && graphDataList.size() > 0) {
                ArrayList<String> mActivitySensorDates = mActivitySensorDataHelper.getActivitySensorDates(com.obbetia.connect.healthmanager.core.util.Constants.USER_ID);
                ArrayList<GraphDateClass> arrGraphDate = new ArrayList<>();
                String firstSaveDate = graphDataList.get(0).getDate();
                // Labels run from the first header's date up to today.
                arrGraphDate.addAll(GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, firstSaveDate, com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(Calendar.getInstance().getTime(), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false), mActivitySensorDates));
                // Tabs are added newest first
                for (int i = arrGraphDate.size() - 1; i > -1; i--) {
                    if (currentGraphModeText.equals("Day")) {
                        graphDateClassesForDay.add(arrGraphDate.get(i));
                    } else if (currentGraphModeText.equals("Week")) {
                        graphDateClassesForWeek.add(arrGraphDate.get(i));
                    } else if (currentGraphModeText.equals("MONTH")) {
                        graphDateClassesForMonth.add(arrGraphDate.get(i));
                    } else if (currentGraphModeText.equals("Year")) {
                        graphDateClassesForYear.add(arrGraphDate.get(i));
                    }
                    arrSpinnerGraphDate.add(arrGraphDate.get(i));
                }
                shcDataPickerDialog.refreshValues(arrSpinnerGraphDate, tvActivityPeriodChanger);
                // The first load and the no-data case move lastSelectedTab to the last period;
                // after an update it is kept unless it exceeds the new count.
                if (isNoDataForGraphAndDatalist) {
                    lastSelectedTab = arrGraphDate.size() - 1;
                } else if (isRecordUpdatedForGraphAndDatalist || isRecordDateUpdated) {
                    if (lastSelectedTab > arrGraphDate.size())
                        lastSelectedTab = arrGraphDate.size() - 1;
                } else {
                    lastSelectedTab = arrGraphDate.size() - 1;
                }
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The graph is rebuilt from scratch for the refreshed periods.
                        isGraphReset = true;
                        setGoalUnitAndValue();
                        fillData(currentSelectedGraph);
                    }
                }, 50);
                isNoDataForGraphAndDatalist = false;
            } else {
                isNoDataForGraphAndDatalist = true;
                lastSelectedTab = 0;
                if (graphDatas != null)
                    graphDatas.clear();
                emptyGraphViewData();
            }
        }
    }

    /**
     * Counts the measurements in a period and, when there are any, hands the same range to
     * FetchActivityMeasurementInitialTaskForDatalist.
     */
    private class FetchCountOfActivityMeasurementTaskForDatalistByDate extends SHCThreading<GraphDateClass, Void, Integer> {

        GraphDateClass graphDateClass = null;

        @Override
        public void onPreExecute() {

        }

        @Override
        public Integer doInBackground(GraphDateClass... graphDateClass1) {
            if (mActivitySensorDataHelper != null) {
                // The range is copied into a field so that the result step can pass it to the
                // follow-up fetch.
                graphDateClass = new GraphDateClass();
                graphDateClass.setStartDate(graphDateClass1[0].getStartDate());
                graphDateClass.setEndDate(graphDateClass1[0].getEndDate());
                String startDate = graphDateClass1[0].getStartDate();
                String endDate = graphDateClass1[0].getEndDate();
                if (startDate != null && endDate != null && !startDate.equals("") && !endDate.equals(""))
                    return mActivitySensorDataHelper.countASMeasurmentsFromStartDateToEndDate(startDate, endDate);
            }
            // A missing or empty date counts as no measurements, which clears the rows.
            return 0;
        }

        @Override
        public void onPostExecute(Integer totalMeasurements) {
            datalistTotalMeasurements = totalMeasurements;
            if (datalistTotalMeasurements > 0) {
                FetchActivityMeasurementInitialTaskForDatalist fetchActivityMeasurementInitialTaskForDatalist = new FetchActivityMeasurementInitialTaskForDatalist();
                fetchActivityMeasurementInitialTaskForDatalist.execute(graphDateClass);
            } else {
                clearActivityItems();
            }
        }
    }

    /**
     * Fetches the averages for one period and series. Day mode queries by start date alone; other
     * modes use both ends. The result feeds the two axis builders, or the empty graph when nothing
     * comes.
     */
    private class FetchGraphDataTask extends SHCThreading<GraphDataClass, Void, ArrayList<ActivitySensorAverage>> {
        private GraphDataClass graphData = null;

        @Override
        public void onPreExecute() {

        }

        @Override
        public ArrayList<ActivitySensorAverage> doInBackground(GraphDataClass... graphDataClass) {
            if (mActivitySensorDataHelper != null) {
                // Kept so the result step knows which period kind to build labels for.
                graphData = graphDataClass[0];

                if (graphDataClass[0].getType().equals("Day")) {
                    return mActivitySensorDataHelper.getChartGraphDataForDayMode(graphDataClass[0].getGraphType(), graphDataClass[0].getStartDate());
                } else {
                    return mActivitySensorDataHelper.getChartGraphData(graphDataClass[0].getType(), graphDataClass[0].getGraphType(), graphDataClass[0].getStartDate(), graphDataClass[0].getEndDate());
                }
            } else
                return null;
        }

        @Override
        public void onPostExecute(ArrayList<ActivitySensorAverage> activitySensorAverages) {
            if (graphDatas != null && graphDatas.size() > 0)
                graphDatas.clear();
            if (activitySensorAverages != null && activitySensorAverages.size() > 0) {
                graphDatas.addAll(activitySensorAverages);
                isGraphReset = true;
                setXAxisLabels(graphDatas, graphData.getType());
                setYAxisLabels(graphDatas, graphData.getType());
            } else {
                emptyGraphViewData();
            }
        }
    }

    /**
     * Appends the next page of measurements to mASMeasurementsList. It redraws the overview when
     * the request came from the overview, keeping the record with overViewCurrentMeasurementId
     * when present.
     */
    private class  FetchActivityMeasurementTask  extends SHCThreading<MeasurementParam,Void,ArrayList<ASMeasurement>>{

        @Override
        public ArrayList<ASMeasurement> doInBackground(MeasurementParam... param) {

            if(mActivitySensorDataHelper != null)
            {
                 return mActivitySensorDataHelper.getActivityMeasurmentListByMeasurementDate(param[0].getId(),param[0].getMeasurementDate(),param[0].getLimit());

            }
            return null;
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onPostExecute(ArrayList<ASMeasurement> result) {
            
            if(result != null && result.size() > 0 && mASMeasurementsList != null) {

                log.debug(TAG + " onPostExecute:result.size() " + result.size());

                log.debug(TAG + " onPostExecute:OVERVIEW_RECORDS_LIMIT " + 10);

                // A page shorter than 10 means there are no older records, so Previous is hidden.
                if(result.size() < 10) {
                    disablePreviousButton();
                }

                mASMeasurementsList.addAll(result);

                log.debug(TAG + " mASMeasurementsList.size() >= noOfMeasurements " + mASMeasurementsList.size() + " - noOfMeasurements - " + noOfMeasurements);

                // noOfMeasurements is the total stored count; once the list reaches that total,
                // paging back stops.
                if(mASMeasurementsList.size() >= noOfMeasurements) {
                    disablePreviousButton();
                }

                if (requestFrom == com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.OVERVIEW.getValue() || requestFrom == com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.BOTH.getValue()){

                    // Keeps the record that was on screen before the reload, when it is still in
                    // the list.
                    if (overViewCurrentMeasurementId != -1) {

                        boolean found = false;
                        for (int i = 0; i < mASMeasurementsList.size(); i++) {

                            if (mASMeasurementsList.get(i).getASMeasurementId() == overViewCurrentMeasurementId) {
                                setInitialData(i);
                                found = true;
                                break;
                            }

                        }

                        // No matching measurement: stay at the current position
                        if (!found) {
                            setInitialData(currentPosition);
                        }

                    }
                    else{

                        setInitialData(currentPosition);

                    }
                }


            }else{

                log.debug(TAG + " onPostExecute - result = null ");

                disablePreviousButton();
                // Nothing came back, so the step made by onPreviousClick is undone: position 10
                // with 10 loaded returns to 9.
                currentPosition = currentPosition - 1;
            }

            enableDisableArrows();
            if (mASMeasurementsList.size() <= 0) {
                hideTextViewForNoData();
            }

            requestFrom = -1;
        }
    }

    /**
     * Replaces mASMeasurementsList with every record in a date range and keeps the overview on the
     * record whose id was saved before the reload.
     */
    private class  FetchActivityMeasurementTaskBetweenDates  extends SHCThreading<GraphDateClass,Void,ArrayList<ASMeasurement>>{

        @Override
        public ArrayList<ASMeasurement> doInBackground(GraphDateClass... param) {

            if(mActivitySensorDataHelper != null)
            {
                return mActivitySensorDataHelper.getActivityMeasurmentListFromStartDateToEndDate(param[0].getStartDate(),param[0].getEndDate());

            }
            return null;
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onPostExecute(ArrayList<ASMeasurement> result) {
            if(result != null && result.size() > 0) {

                int loadedCount = result.size();

                if (mASMeasurementsList == null) {
                    mASMeasurementsList = new ArrayList<ASMeasurement>();
                }
                mASMeasurementsList.clear();
                mASMeasurementsList.addAll(result);

                boolean found = false;
                for (ASMeasurement measurement : mASMeasurementsList) {
                    if(measurement.getASMeasurementId() == overViewCurrentMeasurementId){
                        currentPosition = mASMeasurementsList.indexOf(measurement);
                        setInitialData(mASMeasurementsList.indexOf(measurement));
                        found = true;
                        break;
                    }
                }

                // Without a match for the overview measurement, fall back to an adjusted position
                if (!found) {

                    // Without the saved record, a single result shows index 0. Otherwise the
                    // position moves one newer, and then is clamped to the list: position 5 with 4
                    // loaded becomes 4, then 3.
                    if (loadedCount == 1) {

                        currentPosition = 0;

                    } else if (loadedCount > 1 && currentPosition != 0) {

                        currentPosition = currentPosition - 1;

                        if(currentPosition >= loadedCount)
                        currentPosition = loadedCount -1;

                    }

                    setInitialData(currentPosition);
                }

            }
            else{
                // An empty range sets the total to 0, so enableDisableArrows hides both arrows and
                // the no-data state shows.
                noOfMeasurements = 0;

            }

            enableDisableArrows();
            if (mASMeasurementsList.size() <= 0) {
                hideTextViewForNoData();
            }

            requestFrom = -1;
        }
    }

    /**
     * Replaces the measurement rows with every record of the selected period; the adapter refresh
     * is posted through mHandler.
     */
    private class FetchActivityMeasurementInitialTaskForDatalist extends SHCThreading<GraphDateClass,Void,ArrayList<ASMeasurement>>{

        @Override
        public ArrayList<ASMeasurement> doInBackground(GraphDateClass... param) {

            if(mActivitySensorDataHelper != null && param[0].getStartDate() != null && param[0].getEndDate()!= null &&  !param[0].getStartDate().equals("") && !param[0].getEndDate().equals(""))
            {
                return mActivitySensorDataHelper.getActivityMeasurmentListFromStartDateToEndDate(param[0].getStartDate(),param[0].getEndDate());

            }
            return null;
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onPostExecute(ArrayList<ASMeasurement> result) {
            // Rows are cleared even when nothing comes back, so an empty period shows only the
            // fixed rows.
            clearActivityItems();
            if(result != null && result.size() > 0)
            {
                addActivityItems(result);
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Appends the records of a date range as LIST rows without clearing the existing rows first.
     */
    private class FetchActivityMeasurementTaskForDatalistByDate extends SHCThreading<GraphDateClass,Void,ArrayList<ASMeasurement>>{

        @Override
        public ArrayList<ASMeasurement> doInBackground(GraphDateClass... param) {

            if(mActivitySensorDataHelper != null)
            {
                String startDate = param[0].getStartDate();
                String endDate = param[0].getEndDate();

                if(startDate != null && endDate!= null &&  !startDate.equals("") && !endDate.equals(""))
                    return mActivitySensorDataHelper.getActivityMeasurmentListFromStartDateToEndDate(startDate,endDate);
            }
            return null;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onPostExecute(ArrayList<ASMeasurement> result) {

            if(result != null && result.size() > 0) {

                for (ASMeasurement measurement : result) {
                    mActivityItems.add(new ActivityItem(measurement, ActivityItem.LIST));
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });


            }
        }
    }
}
