package com.cydezo.deviceClass.activity;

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

public class ActivityFragmentNew extends Fragment implements View.OnClickListener {
    private static final String TAG = "ActivityFragmentNew";
    private final Logger log = LoggerFactory.getLogger(ActivityFragmentNew.class);
    private View activityFragment;
    private ListView mActivityList;
    private ActivityListAdapter mAdapter;
    private MathHelper mathHelper;


    private View mDatalistFooterview;

    private LinearLayout mLayoutWhite;
    private LinearLayout mDataHeaderLayout;
    private LinearLayout mDataGridHeader;

    private TextView tvMeasurementTimestamp;

    private CardView mGraphLayout;

    private ActivitySensorDataHelper mActivitySensorDataHelper;
    private Typeface robotoCondensedRegular;

    GraphView activityGraphView;
    ArrayList<GraphDataKT> graphDataArr;
    ArrayList<ActivityGraphDataKT> arrActivityGraphData;
    private SharedPreferences sharedPreferences;

    private ASMeasurement asMeasurement;

    private final Handler mHandler = new Handler();

    private ArrayList<ASMeasurement> mASMeasurementsList = new ArrayList<ASMeasurement>();

    private int datalistTotalMeasurements = 0;

    /**
     * The maximum number of records shown in the overview.
     */
    private final int OVERVIEW_RECORDS_LIMIT = 10;

    private ArrayList<ActivitySensorAverage> graphDatas = new ArrayList<>();
    private Spinner spinnerActivityGraphType;
    private ArrayAdapter<String> spinnerActivityGraphTypeAdapter;
    private TabLayout tbDaysFilterGraph;

    boolean isDayMode;

    int graphTargetValue;

    int graphYGap;

    boolean isTargetLineDisplay;

    private final String STEPS = "Steps";

    private final String DURATION = "Duration";

    private final String DISTANCE = "Distance";

    private final String CALORIE = "Calorie";

    private String currentSelectedGraph = STEPS;

    private String currentGraphModeText = "Week";

    private String currentGraph = "Week";

    private String currentGraphType = "Week";

    /**
     * Graph mode codes. GRAPHNONE (-1) is the starting value, meaning no period has been drawn
     * yet.
     */
    private final int GRAPHWEEK = 1;
    private final int GRAPHDAY = 0;
    private final int GRAPHMONTH = 2;
    private final int GRAPHYEAR = 3;
    private final int GRAPHNONE = -1;

    private int currentGraphMode = GRAPHNONE;

    /**
     * Starts true so the first graph draw is treated as a reset.
     */
    private boolean isGraphReset = true;

    private int selectedPeriodPos;


    private int lastSelectedTab = 0;

    private int currentTab = 0;

    private String[] mGraphType = new String[4];

    String yAxisType = "";

    boolean isASMeasurementListClear = true;

    private boolean isFirstTime = true;

    private int goal = 0;

    private int goalUnit = 0;

    private LinearLayout layoutActivityPrevious;
    private LinearLayout layoutActivityNext;
    private String strLastTimestamp = "";

    private BleApi mBleApi = null;

    /**
     * -1 means no measurement is selected in the overview yet.
     */
    private int overViewCurrentMeasurementId = -1;

    private boolean isRecordUpdatedForGraphAndDatalist = false;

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
    private SHCTextView tvActivityPeriodChanger;

    /**
     * To hold list of all available items, such as overview graph and listing
     */
    private List<ActivityItem> mActivityItems = new ArrayList<ActivityItem>();
    private boolean isRecordDateUpdated = false;

    private TextView tvActivityDataListDateForStickyHeader = null;
    private TextView tvActivityDataListStepsForStickyHeader = null;
    private TextView tvActivityDataListAchievedForStickyHeader = null;

    // hold current position for list
    private int currentPosition = 0;

    private int requestFrom = -1;

    String strActivityGraphData1, strActivityGraphData2;

    private int noOfMeasurements = 0;

    private final Handler handler = new Handler();

    private float achieved = 0.0f;

    private ArrayList<GraphDateClass> arrSpinnerGraphDate = new ArrayList<>();


    private RelativeLayout connectionStatusLayoutCommon;
    private TextView tvLastConnectedDeviceText;
    private SHCDataPickerDialog shcDataPickerDialog;

    int stepSkipFromX = 0;
    int stepSkipFromY = 0;
    int xGapCalculate = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        activityFragment = inflater.inflate(R.layout.activity_fragment, container, false);

        SHCActivityKt.configureWindow(requireContext(), getActivity().getWindow(), Enumeration.WindowColor.MAIN_BG_BLUEGRAY);


        // The BLE singleton is only requested on devices that report Bluetooth LE. On other
        // devices, or when either exception is caught, mBleApi stays null, so later users must
        // null-check it.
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
        // The order matters. initVariables assigns mActivityList, which is the parent the footer
        // is inflated against. initializeDataListingVariables creates mDatalistFooterview, which
        // loadData then adds. Reordering would hand a null view to the list.
        initVariables();
        initializeConnectionStatusVariables();
        initializeDataListingVariables();
        // loadData sets the adapter, so the footer must already be attached when it runs. A
        // ListView footer added after the adapter is set may not appear.
        loadData();
        return activityFragment;
    }

    public void initVariables() {

        mActivitySensorDataHelper = new ActivitySensorDataHelper(getActivity());

        // Mode 0 is Context.MODE_PRIVATE, so the preferences file is only readable by this app.
        this.sharedPreferences = getActivity().getSharedPreferences("ConnectionPreferences", 0);

        robotoCondensedRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/inter_regular.ttf");

        // These three rows always occupy positions 0, 1 and 2 ahead of any measurement rows. This
        // matches DEFAULT_SIZE and the scroll threshold in loadData.
        mActivityItems.add(new ActivityItem(null, ActivityItem.OVERVIEW));
        mActivityItems.add(new ActivityItem(null, ActivityItem.GRAPH));
        mActivityItems.add(new ActivityItem(null, ActivityItem.LIST_HEADER));

        mActivityList = (ListView) activityFragment.findViewById(R.id.activityList);

        mathHelper = new MathHelper();
    }



    public void loadData() {

        mActivityList.addFooterView(mDatalistFooterview);

        mActivityList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Positions 0 and 1 are the overview and graph rows added in initVariables. Once
                // both have scrolled out of view, the grid header is pinned in place of the
                // scrolled-away list header row.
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

        // The data request is marked as coming from both sources, and requestFrom keeps this value
        // for later loads.
        requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.BOTH.getValue();

        ActivityUpdateData data = new ActivityUpdateData();

        // The toolbar's add menu routes its two choices back to this fragment: adding a device
        // opens the device list, and adding a measurement opens the edit screen.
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

    private void openDeviceScreen() {
        Intent intent = new Intent(requireActivity(), ActivityMyDevicesCategory.class);
        // The receiving screen uses this extra to restrict the device categories it shows to the
        // activity class.
        intent.putExtra("deviceScreenClass",
                Enumeration.DeviceScreenClass.Activity.getDeviceClass());
        startActivity(intent);
    }

    /**
     * This returns the last stored measurement's date moved to 23:59:59 of the same day, in the
     * dash-separated year-month-day-hour-minute-second format. For example, a measurement at
     * 08:15:00 yields that day at 23:59:59. It returns an empty string when there is no helper, no
     * stored timestamp, or parsing throws.
     */
    private String getLastActivityMeasurementTimestamp() {
        String endOfDayTimestamp = "";
        try {
            if (mActivitySensorDataHelper != null) {
                String lastActivityMeasurementTimestamp = mActivitySensorDataHelper
                        .getLastActivityMeasurementTimestamp();

                // Both null and empty results from the helper mean no measurement exists, and the
                // method keeps the empty-string result.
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
     * These lookups assume mOverviewLayout has already been inflated. All four clickable views
     * report to this fragment's onClick.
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

        // The graph data list is recreated here, so each call to this method drops any previously
        // collected graph points.
        graphDataArr = new ArrayList<>();


        layoutActivityPrevious.setOnClickListener(this);
        layoutActivityNext.setOnClickListener(this);
        ivWHOInfoScreen.setOnClickListener(this);
        goalRootLayout.setOnClickListener(this);

    }

    /**
     * The lookups need mDataHeaderLayout to be inflated first. llHeaderView stays null until this
     * runs.
     */
    private void initializeDatalistVariables() {
        tvActivityDataListDate = (TextView) mDataHeaderLayout.findViewById(R.id.tvActivityDataListDate);
        tvActivityDataListSteps = (TextView) mDataHeaderLayout.findViewById(R.id.tvActivityDataListSteps);
        tvActivityDataListAchieved = (TextView) mDataHeaderLayout.findViewById(R.id.tvActivityDataListAchieved);
        llHeaderView = (LinearLayout) mDataHeaderLayout.findViewById(R.id.llHeaderView);
    }

    /**
     * The footer is inflated with the list as parent only for layout parameters and is not
     * attached here. loadData attaches it.
     */
    private void initializeDataListingVariables() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDatalistFooterview = inflater.inflate(R.layout.footer_layout, mActivityList, false);
        connectionStatusLayoutCommon = mDatalistFooterview.findViewById(R.id.connectionStatusLayoutCommon);
        tvLastConnectedDeviceText = mDatalistFooterview.findViewById(R.id.tvLastConnectedDeviceText);
    }

    private void addTab(String tabName) {
        tbDaysFilterGraph.addTab(tbDaysFilterGraph.newTab().setText(tabName));
    }

    /**
     * OverView [0] GraphView [1] DataList [2]
     */

    private class ActivityItem implements Comparable<ActivityItem> {

        public static final int OVERVIEW = 0;
        public static final int GRAPH = 1;
        public static final int LIST_HEADER = 2;
        public static final int LIST = 3;
        /**
         * DEFAULT_SIZE counts the fixed rows (OVERVIEW, GRAPH, LIST_HEADER). NUMBER_OF_VIEWS also
         * counts LIST, so it must stay equal to the number of distinct viewType values.
         */
        public static final int DEFAULT_SIZE = 3;

        public static final int NUMBER_OF_VIEWS = 4;

        public int viewType;

        public ASMeasurement measurement;

        public ActivityItem(ASMeasurement measurement, int viewType) {
            this.measurement = measurement;
            this.viewType = viewType;
        }

        @Override
        public int compareTo(ActivityItem other) {
            // Only the other item's type is checked, but this item's measurement is read too. Both
            // items must therefore be LIST entries with a non-null measurement. The three fixed
            // rows are built with a null measurement.
            if (other.viewType == LIST) {
                return (int) ((other.measurement.getMeasurementTimeStamp() / 1000) - (this.measurement
                        .getMeasurementTimeStamp() / 1000));
            }
            // Any comparison against a non-LIST item reports this item as greater. This keeps the
            // fixed overview, graph and header rows ahead of the measurements only when they are
            // never the left-hand side of a comparison.
            return 1;
        }

    }

    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    private ArrayList<GraphDateClass> graphDateClassesForDay;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;

    private boolean isNoDataForGraphAndDatalist = true;
    String graphMinRange, graphMaxRange;
    private Runnable runnable = null;
}
