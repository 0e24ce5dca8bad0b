/*
 * Shows a user's activity-sensor records in one scrolling list. The first three rows are an
 * overview card, a chart with period tabs and a column header, followed by one row per stored
 * record. Records come from the data helper through background tasks. The overview pages through
 * them ten at a time, newest first. The chart asks for period ranges, turns them into tabs and
 * loads averages for the selected tab into three time series. Selecting a tab counts the records
 * in its range and loads rows fifty at a time, with a footer to fetch more; event-bus messages
 * (received only between onResume and onPause) and results from the edit screens reload or patch
 * the lists and the many fields they share.
 */
package com.cydezo.healthcoach.overview;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorAverage;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.healthcoach.controls.CenteringTabLayout;
import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.util.Enumeration;
import com.cydezo.common.utility.graphHelper.GraphDateClass;
import com.obbetia.connect.healthmanager.core.util.Utilities;

import de.elmetix.healthcoach.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.widget.AdapterView;
import com.google.android.material.tabs.TabLayout;
import java.text.ParseException;
import java.util.Date;
import android.util.DisplayMetrics;
import com.cydezo.common.utility.graphHelper.GraphDataClass;
import org.achartengine.ChartFactory;
import org.achartengine.chart.CombinedXYChart;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import org.achartengine.util.MathHelper;
import android.graphics.Color;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import com.dalnenor.bleapi.events.ActivitySensorConnectionStatus;
import com.dalnenor.bleapi.events.ActivitySensorDataTransfered;
import com.squareup.otto.Subscribe;
import java.util.Collections;
import java.util.Iterator;
import com.cydezo.common.utility.helperClass.callbacks.OverviewDataUpdateEvent;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.core.util.Enumeration.Device;
import com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit;
import com.obbetia.connect.healthmanager.core.util.Enumeration.HealthCoachDeviceId;
import com.dalnenor.bleapi.events.AS80DeviceConnectedSuccessfully;
import com.dalnenor.bleapi.events.AS80DeviceDisconnected;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import java.util.Arrays;

/**
 * The fragment is its own click listener for the overview's previous and next arrows and the add
 * button; onClick tells them apart by view id.
 */
public class ActivityFragmentNew extends Fragment implements
		View.OnClickListener  {

    /**
     * One row of the list. viewType picks which of four layouts the adapter inflates. measurement
     * is null for the three fixed rows (overview, graph, header) and is set only for LIST rows.
     */
    private class ActivityItem implements Comparable<ActivityItem>
    {
        public static final int OVERVIEW = 0;
        public static final int GRAPH = 1;
        public static final int LIST_HEADER = 2;
        public static final int LIST = 3;
        /**
         * Returned by getViewTypeCount, so it must equal the number of distinct viewType values
         * above; the list recycles a row view only into a row of the same type.
         */
        public static final int NUMBER_OF_VIEWS = 4;
        /**
         * Number of fixed rows added in onCreateView. clearActivityItems trims the list back to
         * this size, and the footer and paging code subtract it (written there as 3) to count
         * record rows.
         */
        public final static int DEFAULT_SIZE = 3;

        public ASMeasurement measurement;

        public int viewType;

        public ActivityItem(ASMeasurement measurement, int viewType )
        {
            super();
            this.measurement = measurement;
            this.viewType = viewType;
        }

        /**
         * Orders by measurement time, newest first, when the other item is a LIST row. For this at
         * 2,000,000 ms and another at 5,000,000 ms the result is 5000 − 2000 = 3000, a positive
         * value that puts this after another. Dividing by 1000 before subtracting keeps the
         * difference, now in seconds, inside int range for timestamps decades apart. Against any
         * other row type it returns 1.
         */
        @Override
        public int compareTo(ActivityItem another)
        {
            if((another.viewType) == ActivityItem.LIST)
                return (int) ((another.measurement.getMeasurementTimeStamp() / 1000L) - (this.measurement.getMeasurementTimeStamp() / 1000L));
            return 1;
        }

    }

    /**
     * TAG is used for the platform log; most failures are written both there and to the SLF4J
     * logger below.
     */
    private static final String TAG = "ActivityFragmentNew";
    private final Logger log = LoggerFactory.getLogger(ActivityFragmentNew.class);
    private View activityFragment;
    private RelativeLayout connectionStatusLayoutActivity;
    private LinearLayout layoutActivityPrevious;

    private LinearLayout layoutActivityNext;
    private LinearLayout graphLayout;
    private LinearLayout mGraphLayout;
    private LinearLayout mOverviewLayout;
    private LinearLayout mDataGridHeader;
    private LinearLayout mDataHeaderLayout;
    private TextView tvModuleName;

    private TextView tvMeasurementTimestamp;
    private ImageButton addRecord;
    private TextView tvCurrentActivityValue;
    private TextView tvCurrentActivityUnit;
    private TextView tvCurrentAchievedPercentage;
    private TextView tvCurrentAchievedActivityText;
    private TextView tvCurrentAchievedTargetValue;
    private TextView tvCurrentDistance;
    private TextView tvCurrentDistanceText;
    private TextView tvCurrentCalories;
    private TextView tvCurrentCaloriesText;
    private TextView tvCurrentActivityTime;
    private TextView tvCurrentActivityTimeText;

    /**
     * The chart view. createChart replaces it with a new instance each time and swaps it into
     * graphLayout, so a reference to an older instance no longer points at what is on screen.
     */
    private GraphicalView mChart;
    /**
     * X positions of the text labels from the last graph load, sorted ascending in
     * FetchGraphDataTask.
     */
    private Double[] dateLabels;
    private ImageView imgActivityPrevious;
    private ImageView imgActivityNext;
    private Typeface mDigitalTypeFace;
    private ListView mActivityList;
    private ImageView ivCurrentTargetActivityBackground;
    private ImageView ivCurrentActivityPercent;
    /**
     * Slider geometry, filled from the decoded bitmaps in initializeOverviewVariables and read by
     * getScaleBitmap. Because these are static, the values are shared by every instance of this
     * fragment.
     */
    private static int slider_status_width;
    private static int slider_bg_width;
    private static int slider_indicator_width;
    private static int slider_status_half_height;
    private static int slider_bg_half_height;
    /**
     * Background bar, filled bar and indicator images of the goal slider that getScaleBitmap
     * composes into one bitmap.
     */
    private Bitmap slider_bg;
    private Bitmap slider_status;
    private Bitmap slider_indicator;
    /**
     * Opened in onCreateView. It holds the last connected sensor's name, address, connection flag
     * and last connection time, which the status methods read.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Footer row that loads the next block of list rows when tapped; mFooterButton and
     * mLayoutWhite inside it are shown alternately by setFooterView.
     */
    private View mDatalistFooterview;
    private ActivityListAdapter mAdapter;
    private LinearLayout mLayoutWhite;
    private TextView mFooterButton;
    private TextView tvLastConnectedDeviceText;
    private TextView tvLastConnectedDeviceTimestamp;
    private ImageView imgLastConnectedDeviceIndicator;
    private final String dataListTargetPercentage = " (%)";
    private TextView tvActivityDataListDate = null;
    private TextView tvActivityDataListDateForStickyHeader = null;
    private TextView tvActivityDataListSteps = null;
    private TextView tvActivityDataListStepsForStickyHeader = null;
    private TextView tvActivityDataListAchieved = null;
    private TextView tvActivityDataListAchievedForStickyHeader = null;
    /**
     * Index into mASMeasurementsList of the record shown in the overview. 0 is the newest; the
     * previous arrow increments it (older) and the next arrow decrements it (newer).
     */
    private int currentPosition = 0;
    /**
     * Records who asked for the next overview fetch, as an Enumeration.DataRequestedFrom value.
     * FetchActivityMeasurementTask refreshes the overview only for OVERVIEW or BOTH, and both
     * overview fetch tasks reset it to -1 when they finish.
     */
    private int requestFrom = -1;
    /**
     * Total number of stored records, from the helper's count. enableDisableArrows disables the
     * previous arrow when currentPosition + 1 equals it, and the page task stops offering older
     * pages once the list holds that many.
     */
    private int noOfMeasurements = 0;
    /**
     * Runs delayed tab selections and adapter refreshes on the main thread, separate from the
     * slider's handler below.
     */
    private Handler mHandler = new Handler();


    /**
     * The record currently shown in the overview; calculateAchieved and hideTextViewForNoData read
     * its goal unit and targets.
     */
    private ASMeasurement asMeasurement;


    /**
     * Date ranges of the graph tabs for each period mode, with index k holding the range of tab k.
     * FetchGraphMeasurementTask clears all four lists and refills only the one for the current
     * mode.
     */
    private ArrayList<GraphDateClass>graphDateClassesForDay;
    private ArrayList<GraphDateClass>graphDateClassesForWeek;
    private ArrayList<GraphDateClass>graphDateClassesForMonth;
    private ArrayList<GraphDateClass>graphDateClassesForYear;

    /**
     * Carries the slider animation. setInitialData removes pending posts of runnable from this
     * handler before starting a new run, so callGetScale must post on this same handler.
     */
    private final Handler handler = new Handler();
    /**
     * Measurement date of the shown record, reformatted to the user's date format in
     * setInitialData.
     */
    private String recordDate = "";

    /**
     * Records for the overview, index 0 being the newest. FetchActivityMeasurementTask fills it
     * one page of 10 at a time; FetchActivityMeasurementTaskBetweenDates replaces it with a whole
     * date range.
     */
    private ArrayList<ASMeasurement> mASMeasurementsList = new ArrayList<ASMeasurement>();
    /**
     * Number of records in the selected tab's range. setFooterView compares it with the loaded
     * rows to decide whether the load-more button shows.
     */
    private int datalistTotalMeasurements = 0;


    private final int OVERVIEW_RECORDS_LIMIT = 10;
    private final int RECORDS_LIMIT 			   	= 50;


    /**
     * Percentage of the goal reached by the shown record; the slider animation stops when
     * startAngle reaches it or 99, whichever is lower.
     */
    private int achieved = 0;

    /**
     * Chart model. Series 2 (gray) holds the total, series 1 (blue) the normal part and series 3
     * the goal line. initChart adds series 2 before series 1, so they are dataset indexes 0 and 1,
     * and setTargetLine appends series 3 as index 2. createChart's chart definitions refer to
     * these indexes.
     */
    private XYMultipleSeriesDataset mDataset = null;
    private XYMultipleSeriesRenderer mRenderer = null;
    private TimeSeries mTimeSeries1 = null;
    private TimeSeries mTimeSeries2 = null;
    private TimeSeries mTimeSeries3 = null;
    private XYSeriesRenderer mSeriesRenderer1 = null;
    private XYSeriesRenderer mSeriesRenderer2 = null;
    private XYSeriesRenderer mSeriesRenderer3 = null;
    /**
     * Screen width divided by 320, from getMultiplicationFactor. It scales the renderer's margins,
     * padding and band height, while the branches in setRenderingStyle test
     * Constants.multiplicationFactor instead.
     */
    private float multiplicationFactor = 0f;

    // ArrayList to contain the graph data
    private ArrayList<ActivitySensorAverage> graphDatas = new ArrayList<ActivitySensorAverage>();

    // Graph value types
    private final String 			STEPS = "Steps";
    /**
     * The measure plotted is one of "Steps", "Calorie", "Distance" or "Duration"; the code
     * compares these literal strings rather than the constants, and type spinner positions 0 to 3
     * map to Steps, Calorie, Distance, Duration in that order.
     */
    private final String 			DURATION = "Duration";
    private final String 			DISTANCE = "Distance";
    private final String 			CALORIE	 = "Calorie";

    // Default current graph
    private String currentSelectedGraph = STEPS;

    /**
     * Period mode of the tabs: "Day", "Week", "MONTH" or "Year". The month value is upper case and
     * every comparison in this class uses that exact spelling, so a new value must follow it.
     */
    private String currentGraphModeText = "Week";

    /**
     * Selects the label branch in setXAxisLabels and setXLabelsAfterChange; it uses the same four
     * spellings as currentGraphModeText.
     */
    private String currentGraph = "Week";
    /**
     * Mode passed to getActivityGraphHeaderRanges: "Day" for the day, week and month spinner
     * positions and "MONTH" for year.
     */
    private String currentGraphType = "Week";

    private final int GRAPHWEEK 				   		= 1;
    private final int GRAPHDAY 				       		= 0;
    private final int GRAPHMONTH 						= 2;
    private final int GRAPHYEAR 						= 3;
    private final int GRAPHNONE 						= -1;
    /**
     * Granularity used to parse averages and space labels: 0 day, 1 week, 2 month, 3 year, -1
     * none, matching the constants above; the code compares the literal numbers.
     */
    private int currentGraphMode = GRAPHNONE;

    /**
     * Chooses how wide a window setZoomData shows for each mode; it starts at 0.
     */
    private int fromWhichGraph = 0;
    /**
     * When true, the next setXAxisLabels call rebuilds all labels and axis bounds for the tab and
     * sets it back to false; when false, setZoomData lays out the labels instead.
     */
    private boolean isGraphReset = true;

    /**
     * Tab strip of the graph row; tab positions match the indexes of the current mode's range
     * list.
     */
    private CenteringTabLayout mTabLayout;
    /**
     * Tab to select after FetchGraphMeasurementTask rebuilds the tabs, while currentTab is the tab
     * now shown and the index into the graphDateClassesFor lists.
     */
    private int lastSelectedTab = 0;
    private int currentTab = 0;
    /**
     * Backing arrays of the two spinner adapters. initializeGraphArray overwrites their entries in
     * place, so notifyDataSetChanged can show new text; assigning new arrays would leave the
     * adapters on the old ones.
     */
    private String[] mGraphType = new String[4];
    private String[] mGraphMode = new String[4];
    /**
     * While false, the label and zoom code set the x axis bounds themselves; while true, they
     * leave the renderer's current bounds alone.
     */
    private boolean isNotificationReceived = false;
    /**
     * The type spinner's first selection callback, fired after its adapter is set, picks the week
     * mode and clears this flag. Until then both spinner listeners skip their reload.
     */
    private boolean isFirstTime =true;
    /**
     * Target from the user's settings, set by setGoalUnitAndValue; goal points are added only when
     * goal > 0.
     */
    private int goal = 0;
    private int goalUnit = 0;
    private String strLastTimestamp = "";

    /**
     * Current animated slider position in percent, raised by 1 per frame from 0 toward achieved.
     */
    private int startAngle = 0;
    /**
     * Two sets of formats. The new ones format everything, and initDecimalFormat(false) first
     * moves them to the old slots, so changeDecimalFormatForLabels can parse text written with the
     * previous locale's symbols and rewrite it with the current ones.
     */
    private DecimalFormatSymbols newSymbols;
    private DecimalFormat newDecimalFormat;
    private DecimalFormatSymbols newSymbolsForKm;
    private DecimalFormat newDecimalFormatForKm;
    private DecimalFormatSymbols oldSymbols;
    private DecimalFormat oldDecimalFormat;
    private DecimalFormatSymbols oldSymbolsForKm;
    private DecimalFormat oldDecimalFormatForKm;
    /**
     * Stays null when the device has no Bluetooth LE or when getInstance throws.
     */
    private BleApi mBleApi = null;
    /**
     * Height of the indicator image, used as the slider bitmap's height; the half value centres
     * the bars vertically.
     */
    private int overview_indicator_height = 0;
    /**
     * Id of the record to show again after a reload, or -1 for none; the fetch tasks look it up by
     * id to restore the overview position.
     */
    private int overViewCurrentMeasurementId = -1;
    /**
     * Set after data changes, so that reselecting the same tab reloads it and
     * FetchGraphMeasurementTask keeps the selected tab instead of jumping to the last one.
     */
    private boolean isRecordUpdatedForGraphAndDatalist = false;
    /**
     * Backing list of the adapter: the three fixed rows, then one LIST row per record. The adapter
     * holds this same instance, so adds and removes appear after notifyDataSetChanged.
     */
    private List<ActivityItem> mActivityItems = new ArrayList<ActivityItem>();

    private boolean isRecordDateUpdated = false;
    /**
     * True until a range fetch returns data, and again when one returns none; while true the next
     * tab rebuild selects the last tab.
     */
    private boolean isNoDataForGraphAndDatalist = true;


    private Spinner spinnerActivityGraphType;
    private ArrayAdapter<String> spinnerActivityGraphTypeAdapter;
    private Spinner spinnerActivityGraphMode;
    private ArrayAdapter<String> spinnerActivityGraphModeAdapter;
    private ActivitySensorDataHelper mActivitySensorDataHelper;
    private int overview_indicator_half_height = 0;
    /**
     * Slider animation step, created in initFilterGraphDataListLayout and posted through handler.
     */
    private Runnable runnable = null;


    /**
     * Scroll-to-top button; its click jumps back to list position 0, the overview row.
     */
    private ImageView imgScrollToTop = null;

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public ActivityFragmentNew()
    {
    }

    /**
     * Builds the list and its footer, then lets the adapter create the overview, graph and header
     * rows. Creating those rows runs initOverviewLayout and initFilterGraphDataListLayout, which
     * start the first data loads, so most fields are still unset when this method returns.
     */
    @Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState)
	{
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        activityFragment = inflater.inflate(R.layout.activity_fragment, container,
				false);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Creates both format sets as equal copies, so a later initDecimalFormat(false) has a new
        // set to move into the old slots.
        this.initDecimalFormat(true);

        // The BLE API is set up only on devices with Bluetooth LE; either exception is logged and
        // mBleApi stays null.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            try {
                mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
                mBleApi.setScaleDataTransferMode(0);
            } catch (BleNotEnableException e) {
                log.error("Ble feature is not enabled." + e.getMessage());
                e.printStackTrace();
            } catch (BleNotSupportedException e) {
                log.error("Ble feature is not supported. " + e.getMessage());
                e.printStackTrace();
            }
        }

        // The local width factor is read by setRenderingStyle, which runs once the graph row is
        // created.
        multiplicationFactor = getMultiplicationFactor();

        // The four range queries here run on the main thread and their results are discarded; the
        // tabs come from FetchGraphMeasurementTask.
        mActivitySensorDataHelper = new ActivitySensorDataHelper(getActivity());
        mActivitySensorDataHelper.getActivityGraphHeaderRanges(Constants.USER_ID,"Day");
        mActivitySensorDataHelper.getActivityGraphHeaderRanges(Constants.USER_ID,"Week");
        mActivitySensorDataHelper.getActivityGraphHeaderRanges(Constants.USER_ID,"MONTH");
        mActivitySensorDataHelper.getActivityGraphHeaderRanges(Constants.USER_ID,"Year");

        // Private preferences read here only for the connection status of the last sensor.
        sharedPreferences = getActivity().getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);

        // Numeric overview values use this bundled font; initializeOverviewVariables applies it.
        mDigitalTypeFace 			= Typeface.createFromAsset(getActivity().getAssets(), "fonts/digital-7.ttf");


      // Must run before addFooterView below, since it creates mDatalistFooterview and its button
      // and filler views.
      initializeDataListingVariables();
     // Finds the sticky header and scroll-to-top views that the scroll listener below uses.
     initializeConnectionStatusVariables();

        // The three fixed rows; their layouts are inflated by the adapter the first time each row
        // is drawn.
        mActivityItems.add(new ActivityItem(null, ActivityItem.OVERVIEW));
        mActivityItems.add(new ActivityItem(null, ActivityItem.GRAPH));
        mActivityItems.add(new ActivityItem(null, ActivityItem.LIST_HEADER));


        mActivityList = (ListView) activityFragment.findViewById(R.id.activityList);
        // The footer is added before setAdapter, the order older platform versions require.
        mActivityList.addFooterView(mDatalistFooterview);

        // Until a tab's record count is known the footer shows only white space; setFooterView
        // switches it later.
        mFooterButton.setVisibility(View.GONE);
        mLayoutWhite.setVisibility(View.VISIBLE);

        mActivityList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Show the sticky data list header once the list header has scrolled away
                if (firstVisibleItem > 1) {
                    mDataGridHeader.setVisibility(View.VISIBLE);
                    imgScrollToTop.setVisibility( View.GONE );
                } else
			    {
                    // While the overview or graph row is at the top (firstVisibleItem 0 or 1) the
                    // sticky copy stays hidden and only the in-list header is seen; from the
                    // header row on (2 or more) the copy shows. The scroll-to-top button is hidden
                    // in both branches.
                    mDataGridHeader.setVisibility(View.GONE);
                    imgScrollToTop.setVisibility( View.GONE );
                }
            }
        });

        // getView inflates the fixed rows on their first draw, which is where the overview and
        // graph setup actually happen.
        mAdapter = new ActivityListAdapter(getActivity(), mActivityItems);
        mActivityList.setAdapter(mAdapter);

        // BOTH makes the first page fetch fill the overview.
        requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();

        Utilities.updateToolbar(getActivity(), 2 );

		return activityFragment;
	}

    /**
     * Returns the newest record's timestamp moved to 23:59:59 of the same day (08:15:00 becomes
     * 23:59:59), as yyyy-MM-dd HH:mm:ss. It returns an empty string when there is no helper or
     * record, or when the value fails to parse. Used as the upper bound of the first overview
     * page, so every record of that day is no later than it.
     */
    private String getLastActivityMeasurementTimestamp() {

        String strReturnDate = "";

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        try {

            if (mActivitySensorDataHelper != null) {

                String strDate = mActivitySensorDataHelper.getLastActivityMeasurementTimestamp();

                if (strDate != null && strDate != "") {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dateFormat.parse(strDate));

                    // Moving to the last second of the day makes the result an inclusive end of
                    // that day rather than the time of the last record.
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                    strReturnDate = dateFormat.format(cal.getTime());
                }

            }
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
            log.error(TAG, ex.getMessage());
        }

        return strReturnDate;

    }

    /**
     * Builds the integer format "#,##0" and the distance format "#,##0.00" with the default
     * locale's symbols. With true both new and old sets are built fresh. With false the current
     * new set becomes the old one and a new set is built, so it must have been called with true
     * once before.
     */
    private void initDecimalFormat(boolean isNewOldDefintion) {

        if (isNewOldDefintion) {
            this.newSymbols = new DecimalFormatSymbols(Locale.getDefault());
            this.newSymbolsForKm = new DecimalFormatSymbols(Locale.getDefault());
            // Grouping with no decimals: 12345.6 is shown as 12,346 with English symbols.
            this.newDecimalFormat = new DecimalFormat("#,##0");
            this.newDecimalFormat.setDecimalFormatSymbols(newSymbols);

            this.oldSymbols = new DecimalFormatSymbols(Locale.getDefault());
            this.oldDecimalFormat = new DecimalFormat("#,##0");
            this.oldDecimalFormat.setDecimalFormatSymbols(oldSymbols);

            this.newDecimalFormatForKm = new DecimalFormat("#,##0.00");
            this.newDecimalFormatForKm.setDecimalFormatSymbols(newSymbols);
            // One to two decimals, always rounded down: 3.456 becomes 3.45, 3.0 becomes 3.0 and
            // 1.999 becomes 1.99.
            this.newDecimalFormatForKm.setMaximumFractionDigits(2);
            this.newDecimalFormatForKm.setMinimumFractionDigits(1);
            this.newDecimalFormatForKm.setRoundingMode(RoundingMode.FLOOR);

            this.oldSymbolsForKm = new DecimalFormatSymbols(Locale.getDefault());
            this.oldDecimalFormatForKm = new DecimalFormat("#,##0.00");
            this.oldDecimalFormatForKm.setDecimalFormatSymbols(oldSymbolsForKm);
            this.oldDecimalFormatForKm.setMaximumFractionDigits(2);
            this.oldDecimalFormatForKm.setMinimumFractionDigits(1);
            this.oldDecimalFormatForKm.setRoundingMode(RoundingMode.FLOOR);
        } else {
            // The previous new formats become the old ones before fresh ones are built from the
            // current default locale.
            this.oldSymbols = this.newSymbols;
            this.oldDecimalFormat = this.newDecimalFormat;

            this.oldSymbolsForKm = this.newSymbolsForKm;
            this.oldDecimalFormatForKm = this.newDecimalFormatForKm;

            this.newSymbols = new DecimalFormatSymbols(Locale.getDefault());
            this.newSymbolsForKm = new DecimalFormatSymbols(Locale.getDefault());
            this.newDecimalFormat = new DecimalFormat("#,##0");
            this.newDecimalFormat.setDecimalFormatSymbols(newSymbols);

            this.newDecimalFormatForKm = new DecimalFormat("#,##0.00");
            this.newDecimalFormatForKm.setDecimalFormatSymbols(newSymbolsForKm);
            this.newDecimalFormatForKm.setMaximumFractionDigits(2);
            this.newDecimalFormatForKm.setMinimumFractionDigits(1);
            this.newDecimalFormatForKm.setRoundingMode(RoundingMode.FLOOR);
        }
    }

    /**
     * Binds the overview row's views, wires the arrows and add button to onClick, and decodes the
     * slider bitmaps. mOverviewLayout must already be set by the adapter, and each call decodes
     * the bitmaps again.
     */
    private void initializeOverviewVariables() {
        tvModuleName 			= (TextView) mOverviewLayout.findViewById(R.id.tvModuleName);

        tvMeasurementTimestamp = (TextView) mOverviewLayout.findViewById(R.id.tvActivityCurrentTimestamp);
        addRecord = (ImageButton) mOverviewLayout.findViewById(R.id.button_add);
        tvCurrentActivityValue = (TextView) mOverviewLayout.findViewById( R.id.tvCurrentActivityValue );
        tvCurrentActivityUnit = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentActivityUnit);
        tvCurrentAchievedPercentage = (TextView) mOverviewLayout.findViewById( R.id.tvCurrentAchievedPercentage);
        tvCurrentAchievedActivityText = (TextView) mOverviewLayout.findViewById( R.id.tvCurrentAchievedActivityText);
        tvCurrentAchievedTargetValue = (TextView) mOverviewLayout.findViewById( R.id.tvCurrentAchievedTargetValue);
        tvCurrentCalories = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentCalories);
        tvCurrentCaloriesText = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentCaloriesText);
        tvCurrentActivityTime = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentActivityTime);
        tvCurrentActivityTimeText = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentActivityTimeText);
        tvCurrentDistance = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentDistance);
        tvCurrentDistanceText = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentDistanceText);

        imgActivityPrevious = (ImageView) mOverviewLayout.findViewById(R.id.imgActivityPrevious);
        imgActivityNext = (ImageView) mOverviewLayout.findViewById(R.id.imgActivityNext);

        layoutActivityPrevious = (LinearLayout) mOverviewLayout.findViewById(R.id.layoutActivityPrevious);
        layoutActivityNext = (LinearLayout) mOverviewLayout.findViewById(R.id.layoutActivityNext);


        ivCurrentTargetActivityBackground = (ImageView) mOverviewLayout.findViewById(R.id.ivCurrentTargetActivityBackground);
        ivCurrentActivityPercent = (ImageView) mOverviewLayout.findViewById(R.id.ivCurrentActivityPercent);

        tvCurrentActivityValue.setTypeface(mDigitalTypeFace);
        tvCurrentAchievedPercentage.setTypeface(mDigitalTypeFace);

        tvCurrentCalories.setTypeface(mDigitalTypeFace);
        tvCurrentActivityTime.setTypeface(mDigitalTypeFace);
        tvCurrentDistance.setTypeface(mDigitalTypeFace);

        addRecord.setOnClickListener(this);
        layoutActivityPrevious.setOnClickListener(this);
        layoutActivityNext.setOnClickListener(this);

        // Slider bitmaps and their dimensions
        slider_bg = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_slider_light_green);
        slider_status = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_slider_green);
        slider_indicator = BitmapFactory.decodeResource(getResources(), R.drawable.indicator_normal);
        slider_bg_width = slider_bg.getWidth();
        slider_indicator_width = slider_indicator.getWidth();

        // Bars are centred on the indicator's height: with an indicator 40 px high and a
        // background 10 px high, getScaleBitmap draws the background from y 15 to y 25.
        overview_indicator_height = slider_indicator.getHeight();
        overview_indicator_half_height = overview_indicator_height / 2;

        slider_status_half_height = slider_status.getHeight() / 2;
        slider_bg_half_height = slider_bg.getHeight() / 2;
    }

    /**
     * Binds the list header row's column titles and fills them with localized text; runs when the
     * adapter first creates that row.
     */
    private void initializeDatalistVariables() {

        tvActivityDataListDate = (TextView) mDataHeaderLayout.findViewById(R.id.tvActivityDataListDate);
        tvActivityDataListSteps = (TextView) mDataHeaderLayout.findViewById(R.id.tvActivityDataListSteps);
        tvActivityDataListAchieved = (TextView) mDataHeaderLayout.findViewById(R.id.tvActivityDataListAchieved);
        updateViewForDataList();


    }

    /**
     * initializing datalisting related variables
     */
    private void initializeDataListingVariables() {
        // Tapping the footer fetches the next block of up to 50 rows, from the current tab's start
        // up to one second before the last row already listed.
        mDatalistFooterview = ((LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_layout, mActivityList, false);
        mFooterButton = mDatalistFooterview.findViewById(R.id.tvFooterView);
        mLayoutWhite = mDatalistFooterview.findViewById(R.id.layoutWhite);
        mDatalistFooterview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // More than the three fixed rows means at least one record row exists to page
                // from.
                if (mActivityItems.size() > 3) {
                    SimpleDateFormat mydate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    GraphDateClass graphDateClass = new GraphDateClass();
                    Calendar lastItemCal = Calendar.getInstance();
                    try {
                        lastItemCal.setTime(mydate.parse(mActivityItems.get(mActivityItems.size() - 1).measurement.getMeasurementDate()));
                        // A second of 0 becomes -1, which the lenient Calendar rolls back into the
                        // previous minute: 10:00:00 becomes 09:59:59. If the date fails to parse,
                        // both steps are skipped and the end stays at the current time.
                        lastItemCal.set(Calendar.SECOND, lastItemCal.get(Calendar.SECOND) - 1);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    graphDateClass.setEndDate(mydate.format(lastItemCal.getTime()));
                    // The start comes from the selected tab's range, so paging never goes past the
                    // tab's first day.
                    if (currentGraphModeText.equals("Day")) {
                        graphDateClass.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());
                    } else if (currentGraphModeText.equals("Week")) {
                        graphDateClass.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
                    } else if (currentGraphModeText.equals("MONTH")) {
                        graphDateClass.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());
                    } else if (currentGraphModeText.equals("Year")) {
                        graphDateClass.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());
                    }

                    // Nothing is fetched if either bound is missing or empty, for example when the
                    // mode text matches none of the four cases.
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
        // Runs each time the graph row is set up, including after a new record or a data transfer.
        // It renews the range lists, listeners and spinner adapters, and initializeChart reuses
        // the existing dataset once the chart exists.
        initializeGraphArray();
        graphDateClassesForDay = new ArrayList<>();
        graphDateClassesForWeek = new ArrayList<>();
        graphDateClassesForMonth = new ArrayList<>();
        graphDateClassesForYear = new ArrayList<>();
        graphLayout = mGraphLayout.findViewById(R.id.graphLayout);
        mTabLayout = (CenteringTabLayout) mGraphLayout.findViewById(R.id.slidingTabsActivity);
        // Selecting a tab loads its chart data and its record rows; unselecting needs no work.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position is also the index into the current mode's range list.
                currentTab = Integer.valueOf(tab.getPosition());
                selectTab(currentTab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting a tab reloads it only after a data change; both flags are cleared so
                // a further reselect does nothing.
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

        // The chart exists before the spinner listeners below can ask for a redraw.
        initializeChart();

        spinnerActivityGraphMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Mode positions 0 to 3 are day, week, month and year, matching mGraphMode. Each
                // branch sets the mode fields at once, and a separate thread then sets
                // currentGraph and resets currentGraphMode to -1 (2 for year) whenever it runs.
                if (!isFirstTime) {
                    if (position == 0) {
                        currentGraphType = "Day";
                        currentGraphModeText = "Day";
                        currentGraphMode = 0;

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
                        // The year view asks for month ranges; its mode is set to 3 here and then
                        // to 2 by the thread.
                        currentGraphType = "MONTH";
                        currentGraphModeText = "Year";
                        currentGraphMode = 3;
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                isGraphReset = true;
                                currentGraph = "Year";
                                currentGraphMode = 2;
                            }
                        }).start();
                    }
                    // Rebuilds the tabs for the new mode; that task then selects a tab and redraws
                    // the chart.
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
                // Type positions 0 to 3 are steps, calorie, distance and duration, matching
                // mGraphType.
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
                    // Order matters: the goal must be known before setTargetLine adds or removes
                    // the goal series, and the series count must be final before createChart
                    // builds chart definitions for it. Both methods test the same condition, so
                    // the counts agree.
                    isGraphReset = true;
                    setGoalUnitAndValue();
                    setTargetLine();
                    fillData(currentSelectedGraph);
                    createChart();
                } else {
                    spinnerActivityGraphMode.setSelection(1);
                    isFirstTime = false;
                }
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
        String strDate = "";
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());

        try {

            if (afterDate != null && !afterDate.equals("")) {

                if (afterDate.length() > 0) {
                    Date date = sdf.parse(afterDate);
                    String afterFormat = "";

                    // Keeps only the day and month part of the user's date format. For
                    // "yyyy-MM-dd" the first five characters are dropped, leaving "MM-dd"; for any
                    // other format the first five are kept, so "dd.MM.yyyy" gives "dd.MM".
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
        // Entries are written into the existing arrays that the spinner adapters display.
        mGraphMode[0] = getResources().getString(R.string.GlucoseGraph_Sgmt_Day);
        mGraphMode[1] = getResources().getString(R.string.GlucoseGraph_Sgmt_Week);
        mGraphMode[2] = getResources().getString(R.string.GlucoseGraph_Sgmt_Month);
        mGraphMode[3] = getResources().getString(R.string.GlucoseGraph_Sgmt_Year);

        mGraphType[0] = getResources().getString(R.string.ActivityGraph_YAxis_Title);
        mGraphType[1] = getResources().getString(R.string.CalorieGraph_YAxis_Title);
        // The distance label carries the unit; if METRIC_FORMAT is neither value the entry keeps
        // whatever it held before.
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
        // Only the first call builds the dataset and renderer and starts the range fetch; later
        // calls reuse them and only rebuild the view.
        if (mChart == null) {
            initDecimalFormat(true);
            setGoalUnitAndValue();
            loadChart();
        }
        createChart();
        // Draws the chart view in a software layer rather than with hardware acceleration.
        mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * get chart data
     */
    public void loadChart() {
        // Builds the series, styles the renderer and starts in week mode; currentGraphType is
        // passed as it stands ("Week" at first).
        initChart();
        setRenderingStyle();
        currentGraphModeText = "Week";
        isGraphReset = true;
        currentGraph = "Week";
        currentGraphMode = -1;
        new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
    }

    /**
     * intialize chart
     */
    public void initChart() {
        // Three series with fixed dataset indexes: Series2 is added first (index 0, gray, the
        // total) and Series1 second (index 1, blue, the normal part). StepsGoal is appended by
        // setTargetLine only when a goal line applies.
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
        // The goal line's width scales with the screen factor: 1.5 px at factor 1, 3 px at factor
        // 2.
        mSeriesRenderer3.setLineWidth((float) (Constants.multiplicationFactor * 1.5));

        mDataset.addSeries(mTimeSeries2);
        mDataset.addSeries(mTimeSeries1);
        mRenderer.addSeriesRenderer(mSeriesRenderer2);
        mRenderer.addSeriesRenderer(mSeriesRenderer1);

        setTargetLine();
    }

    /**
     * Shows or hides the target line based on the selected graph (event type)
     */
    public void setTargetLine() {

        // The goal series is present only when the plotted measure matches the goal unit: steps
        // with a steps goal, or calories with a calorie goal. A count below 3 means it is absent,
        // so it is added; at 3 its old points are cleared for the label code to refill. Otherwise
        // it is removed if present, so at most one copy exists.
        if (((currentSelectedGraph.equals("Steps") &&
                goalUnit == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Steps.getValue()) ||
                (currentSelectedGraph.equals("Calorie") &&
                        goalUnit == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Calories.getValue()))) {
            if (mDataset.getSeriesCount() < 3) {
                mDataset.addSeries(mTimeSeries3);
                mRenderer.addSeriesRenderer(mSeriesRenderer3);
            } else {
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
        // Pan and zoom are disabled, so the visible range comes only from the label and zoom code.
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
        // Bar width depends on the screen factor stored in Constants: 5.975 px at 1, 9 px at 1.5,
        // and 6.05 px per unit otherwise, e.g. 12.1 px at 2.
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
        // Margins are top, left, bottom, right. At factor 1 they are 15 and 50 times the local
        // width factor, otherwise 10 and 45, leaving room for the right-aligned y labels.
        if (Constants.multiplicationFactor == 1) {
            mRenderer.setMargins(new int[]{(int) (15 * multiplicationFactor), (int) (50 * multiplicationFactor), (int) (0 * multiplicationFactor), (int) (0 * multiplicationFactor)});
        } else {
            mRenderer.setMargins(new int[]{(int) (10 * multiplicationFactor), (int) (45 * multiplicationFactor), (int) (0 * multiplicationFactor), (int) (0 * multiplicationFactor)});
        }

        // Hide the tick marks.
        mRenderer.setShowTickMarks(false);

        mRenderer.setYLabelsVerticalPadding(-2 * multiplicationFactor);

        // Show alternating background lines
        mRenderer.setShowAlternateLines(true);
        // Alternating background bands are 20 units high scaled by the width factor, e.g. 45 px on
        // a 720 px wide screen.
        mRenderer.setAlternateLineHeight(20 * multiplicationFactor);
        mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(R.color.graph_alternate_line));
    }

    /**
     * Sets the goal and goal unit for the graph from the current user's
     * activity sensor settings.
     */
    private void setGoalUnitAndValue() {
        // Both branches read the goal unit and target from the user's settings. goal changes only
        // for a steps or calorie unit; for any other unit it keeps its previous value.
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


    /**
     * Builds the combined chart and puts it into the graph layout.
     * A goal line is added only when the selected graph matches the goal unit.
     */
    private void createChart() {
        // Each definition names a chart kind and the dataset index it draws: the line draws index
        // 2 (goal), and the bars draw indexes 0 (total) and 1 (normal part). In this order the
        // total bar is drawn before the normal bar.
        CombinedXYChart.XYCombinedChartDef line = new CombinedXYChart.XYCombinedChartDef(
                "Line", 2);
        CombinedXYChart.XYCombinedChartDef bar = new CombinedXYChart.XYCombinedChartDef(
                "Bar", 0);
        CombinedXYChart.XYCombinedChartDef bar1 = new CombinedXYChart.XYCombinedChartDef(
                "Bar", 1);
        CombinedXYChart.XYCombinedChartDef[] combinedXYChartDefs;
        // Same condition as setTargetLine, so there are three definitions only when the goal
        // series exists and the definitions match the dataset's series count.
        if ((currentSelectedGraph.equals("Steps") && goalUnit == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Steps
                .getValue())
                || (currentSelectedGraph.equals("Calorie") && goalUnit == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Calories
                .getValue())) {
            combinedXYChartDefs = new CombinedXYChart.XYCombinedChartDef[3];
            combinedXYChartDefs[0] = line;
            combinedXYChartDefs[1] = bar;
            combinedXYChartDefs[2] = bar1;

        } else {
            combinedXYChartDefs = new CombinedXYChart.XYCombinedChartDef[2];
            combinedXYChartDefs[0] = bar;
            combinedXYChartDefs[1] = bar1;

        }

        mChart = ChartFactory.getCombinedXYChartView(getActivity(), mDataset,
                mRenderer, combinedXYChartDefs);

        //set background color
        mChart.setBackgroundResource(R.color.ilink_white);

        //set touch selection buffer
        mRenderer.setSelectableBuffer(20);


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // The old view is removed first so the layout holds only the newest chart.
        graphLayout.removeAllViews();
        graphLayout.addView(mChart, params);

    }

    /**
     * Screen width relative to a 320 pixel wide reference screen.
     */
    private float getMultiplicationFactor() {
        // Example: a 720 px wide screen gives 720 / 320 = 2.25, and a 480 px one gives 1.5.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        int width = metrics.widthPixels;
        float density = 320.0F;
        float multiplicationFactor = width / density;
        return multiplicationFactor;
    }


    /**
     * Handle tab selection
     *
     * @param currentTab current tab
     */
    private void selectTab(int currentTab) {
        // Every caller passes currentTab, and the body reads the field directly. If the current
        // mode has no range at that index, the range stays empty and the count task returns 0,
        // which clears the record rows.
        final GraphDateClass graphDateClass = new GraphDateClass();
        if (currentGraphModeText.equals("Day")) {
            if (graphDateClassesForDay != null && graphDateClassesForDay.size() > this.currentTab) {
                graphDateClass.setStartDate(graphDateClassesForDay.get(this.currentTab).getStartDate());
                graphDateClass.setEndDate(graphDateClassesForDay.get(this.currentTab).getEndDate());
            }
        }else if (currentGraphModeText.equals("Week")) {
            if (graphDateClassesForWeek != null && graphDateClassesForWeek.size() > this.currentTab) {
                graphDateClass.setStartDate(graphDateClassesForWeek.get(this.currentTab).getStartDate());
                graphDateClass.setEndDate(graphDateClassesForWeek.get(this.currentTab).getEndDate());
            }
        }else if (currentGraphModeText.equals("MONTH")) {
            if (graphDateClassesForMonth != null && graphDateClassesForMonth.size() > this.currentTab) {
                graphDateClass.setStartDate(graphDateClassesForMonth.get(this.currentTab).getStartDate());
                graphDateClass.setEndDate(graphDateClassesForMonth.get(this.currentTab).getEndDate());
            }
        }else if (currentGraphModeText.equals("Year")) {
            if (graphDateClassesForYear != null && graphDateClassesForYear.size() > this.currentTab) {
                graphDateClass.setStartDate(graphDateClassesForYear.get(this.currentTab).getStartDate());
                graphDateClass.setEndDate(graphDateClassesForYear.get(this.currentTab).getEndDate());
            }
        }
        // Counting first decides whether the rows of the tab's range are loaded at all; the graph
        // reload below runs independently of it.
        new FetchCountOfActivityMeasurementTaskForDatalistByDate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);

        isGraphReset = true;
        fillData(currentSelectedGraph);
        lastSelectedTab = currentTab;
    }

    /**
     * Works out the date range of the current tab and starts loading the graph data for it.
     *
     * @param graphType graph type
     */
    public void fillData(String graphType) {
        // Each range is reduced to yyyy-MM-dd: parsing with that pattern reads only the date part
        // of a longer timestamp, and formatting drops the time.
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String startDate = "";
        String endDate = "";
        if (currentGraphModeText.equals("Day")) {
            if (graphDateClassesForDay != null && graphDateClassesForDay.size()>0) {
                try {
                    startDate = input.format(input.parse(graphDateClassesForDay.get(currentTab).getStartDate()));
                    endDate = input.format(input.parse(graphDateClassesForDay.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } else {
                // Without tabs the fallback range is today only.
                Calendar calendar = Calendar.getInstance();
                Date date = calendar.getTime();
                endDate = input.format(date);
                startDate = input.format(date);
            }
        } else if (currentGraphModeText.equals("Week")) {
            if (graphDateClassesForWeek != null && graphDateClassesForWeek.size()>0) {
                try {
                    startDate = input.format(input.parse(graphDateClassesForWeek.get(currentTab).getStartDate()));
                    endDate = input.format(input.parse(graphDateClassesForWeek.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Calendar calendar = Calendar.getInstance();
                Date date = calendar.getTime();
                endDate = input.format(date);
                // Seven days back on a lenient Calendar: on the 3rd the day becomes -4, which
                // rolls into the previous month, four days before its last day.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 7);
                date = calendar.getTime();
                startDate = input.format(date);
            }
        } else if (currentGraphModeText.equals("MONTH")) {
            if (graphDateClassesForMonth != null && graphDateClassesForMonth.size()>0) {
                try {
                    startDate = input.format(input.parse(graphDateClassesForMonth.get(currentTab).getStartDate()));
                    endDate = input.format(input.parse(graphDateClassesForMonth.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Calendar calendar = Calendar.getInstance();
                // Without tabs, the whole current month: the last day for the end, then day 1 for
                // the start.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                Date date = calendar.getTime();
                endDate = input.format(date);
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                date = calendar.getTime();
                startDate = input.format(date);
            }
        } else if (currentGraphModeText.equals("Year")) {
            if (graphDateClassesForYear != null && graphDateClassesForYear.size()>0) {
                try {
                    startDate = input.format(input.parse(graphDateClassesForYear.get(currentTab).getStartDate()));
                    endDate = input.format(input.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Calendar calendar = Calendar.getInstance();
                // The month is set to December before the day, so getActualMaximum gives that
                // month's 31; the start is then January 1 of the same year.
                calendar.set(Calendar.MONTH, calendar.getActualMaximum(Calendar.MONTH));
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                Date date = calendar.getTime();
                endDate = input.format(date);
                calendar.set(Calendar.MONTH, calendar.getActualMinimum(Calendar.MONTH));
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                date = calendar.getTime();
                startDate = input.format(date);
            }
        }

        // No fetch runs unless both bounds are set.
        if (!startDate.equals("") && !endDate.equals("")) {
            GraphDataClass graphDataClass = new GraphDataClass();
            graphDataClass.setCurrentGraphMode(currentGraphMode);
            // The mode text and the measure travel with the range, so FetchGraphDataTask can pass
            // them to the query and to the label code.
            graphDataClass.setType(currentGraphModeText);
            graphDataClass.setGraphType(currentSelectedGraph);
            graphDataClass.setStartDate(startDate);
            graphDataClass.setEndDate(endDate);
            // The fetch runs off the main thread; its onPostExecute rebuilds the series and labels
            // on the main thread.
            new FetchGraphDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDataClass);
        }
    }


// public methods //////////////////////////////////////////////////////////////////////////////

    /**
     * Set X axis labels for current selected graph
     *
     * @param activities List of activity data.
     * @param graphName  Name of graph
     */
    public void setXAxisLabels(
            ArrayList<ActivitySensorAverage> activities, String graphName
    ) {

        // Adds a point per average to series 1 and 2, then builds the x labels, goal points and
        // axis bounds for currentGraph. The list is walked from its last entry to its first, so
        // the last entry supplies startDate and entry 0 ends as endDate. With three entries, x = 2
        // sets the start, and x = 1 and then x = 0 each set the end. An entry that fails to parse
        // is logged and skipped.
        try {

            // Labels from the previous load are removed; the caller has already cleared the
            // series.
            mRenderer.clearXTextLabels();

            Date startDate = null, endDate = null;

            for (
                    int x = activities.size() - 1, index = 1; x >= 0; x--, index++
            ) {
                try {

                    ActivitySensorAverage activityAverage = activities.get(x);
                    Date date = null;

                    //Day, week and month graphs
                    if (
                            graphName.equals("Day") || graphName.equals("Week") || graphName.equals("MONTH")
                    ) {

                        //Current graph mode is MONTH
                        if (currentGraphMode == 2) {

                            // Month mode: dates arrive as MM-yyyy and parse to the first day of
                            // that month.
                            date = new SimpleDateFormat(
                                    "MM-yyyy", Locale.getDefault()
                            ).parse(activityAverage.getDate());

                            if (currentSelectedGraph.equals("Steps")) {

                                // Series 1 gets walked steps and series 2 walked plus run steps,
                                // so the total bar exceeds the normal one by the steps run.
                                mTimeSeries1.add(date, activityAverage.getStepsWalked());
                                //Total steps ( walked & run )
                                mTimeSeries2.add(date, activityAverage.getStepsWalked() + activityAverage.getStepsRun());

                            } else if (currentSelectedGraph.equals("Distance")) {

                                //Check metric format
                                if (Constants.METRIC_FORMAT.equals("Metric")) {

                                    mTimeSeries1.add(date, activityAverage.getNormalDistanceKm());
                                    mTimeSeries2.add(date, activityAverage.getNormalDistanceKm() + activityAverage.getIntensiveDistanceKm());

                                } else {
                                    mTimeSeries1.add(date, activityAverage.getNormalDistanceMiles());
                                    mTimeSeries2.add(date, activityAverage.getNormalDistanceMiles() + activityAverage.getIntensiveDistanceMiles());

                                }
                            } else if (currentSelectedGraph.equals("Duration")) {

                                // Duration is divided by 60, the same conversion the overview
                                // applies before formatting the total as minutes.
                                mTimeSeries1.add(date, activityAverage.getNormalDuration() / 60D);
                                mTimeSeries2.add(date, (activityAverage.getNormalDuration() + activityAverage.getIntensiveDuration()) / 60D);

                            } else if (currentSelectedGraph.equals("Calorie")) {

                                // Calories fill only series 1, scaled by 1000 as in the overview,
                                // so there is no total bar for this measure.
                                mTimeSeries1.add(date, activityAverage.getCalConsumption() * 1000D);
                            }

                        } else if (currentGraphMode == 3) {

                            // Year mode: each point sits at the first date GraphUtilities returns
                            // for the average's year, which also becomes the entry's date for the
                            // label range.
                            List<Date> yearsList = GraphUtilities.getYearsStartEndDate(activityAverage.getYear());

                            if (currentSelectedGraph.equals("Steps")) {

                                mTimeSeries1.add(yearsList.get(0), activityAverage.getStepsWalked());

                                //Total steps ( walked & run )
                                mTimeSeries2.add(yearsList.get(0), activityAverage.getStepsWalked() + activityAverage.getStepsRun());
                            } else if (currentSelectedGraph.equals("Distance")) {

                                //Check metric format
                                if (Constants.METRIC_FORMAT.equals("Metric")) {

                                    mTimeSeries1.add(yearsList.get(0), activityAverage.getNormalDistanceKm());
                                    mTimeSeries2.add(yearsList.get(0), activityAverage.getNormalDistanceKm() + activityAverage.getIntensiveDistanceKm());

                                } else {

                                    mTimeSeries1.add(yearsList.get(0), activityAverage.getNormalDistanceMiles());
                                    mTimeSeries2.add(yearsList.get(0), activityAverage.getNormalDistanceMiles() + activityAverage.getIntensiveDistanceMiles());
                                }
                            } else if (currentSelectedGraph.equals("Duration")) {

                                mTimeSeries1.add(yearsList.get(0), activityAverage.getNormalDuration() / 60D);
                                mTimeSeries2.add(yearsList.get(0), (activityAverage.getNormalDuration() + activityAverage.getIntensiveDuration()) / 60D);

                            } else if (currentSelectedGraph.equals("Calorie")) {

                                mTimeSeries1.add(yearsList.get(0), activityAverage.getCalConsumption() * 1000D);
                            }
                            date = yearsList.get(0);

                        } else {

                            // Day and week modes, and any other: dates arrive as yyyy-MM-dd.
                            date = new SimpleDateFormat(
                                    "yyyy-MM-dd", Locale.getDefault()
                            ).parse(activityAverage.getDate());

                            if (currentSelectedGraph.equals("Steps")) {

                                mTimeSeries1.add(date, activityAverage.getStepsWalked());
                                //Total steps ( walked & run )
                                mTimeSeries2.add(date, activityAverage.getStepsWalked() + activityAverage.getStepsRun());

                            } else if (currentSelectedGraph.equals("Distance")) {

                                //Check metric format
                                if (Constants.METRIC_FORMAT.equals("Metric")) {

                                    mTimeSeries1.add(date, activityAverage.getNormalDistanceKm());
                                    mTimeSeries2.add(date, activityAverage.getNormalDistanceKm() + activityAverage.getIntensiveDistanceKm());

                                } else {
                                    mTimeSeries1.add(date, activityAverage.getNormalDistanceMiles());
                                    mTimeSeries2.add(date, activityAverage.getNormalDistanceMiles() + activityAverage.getIntensiveDistanceMiles());
                                }
                            } else if (currentSelectedGraph.equals("Duration")) {

                                mTimeSeries1.add(date, activityAverage.getNormalDuration() / 60D);
                                mTimeSeries2.add(date, (activityAverage.getNormalDuration() + activityAverage.getIntensiveDuration()) / 60D);
                            } else if (currentSelectedGraph.equals("Calorie")) {

                                mTimeSeries1.add(date, activityAverage.getCalConsumption() * 1000D);
                            }
                        }
                    } else if (graphName.equals("Year")) {

                        //Current graph mode is YEAR
                        if (currentGraphMode == 3) {

                            // The year view in year mode places points the same way, at the year's
                            // first date.
                            List<Date> yearsList = GraphUtilities.getYearsStartEndDate(activityAverage.getYear());

                            if (currentSelectedGraph.equals("Steps")) {

                                mTimeSeries1.add(yearsList.get(0), activityAverage.getStepsWalked());

                                //Total steps ( walked & run )
                                mTimeSeries2.add(yearsList.get(0), activityAverage.getStepsWalked() + activityAverage.getStepsRun());
                            } else if (currentSelectedGraph.equals("Distance")) {

                                //Check metric format
                                if (Constants.METRIC_FORMAT.equals("Metric")) {

                                    mTimeSeries1.add(yearsList.get(0), activityAverage.getNormalDistanceKm());
                                    mTimeSeries2.add(yearsList.get(0), activityAverage.getNormalDistanceKm() + activityAverage.getIntensiveDistanceKm());

                                } else {

                                    mTimeSeries1.add(yearsList.get(0), activityAverage.getNormalDistanceMiles());
                                    mTimeSeries2.add(yearsList.get(0), activityAverage.getNormalDistanceMiles() + activityAverage.getIntensiveDistanceMiles());
                                }
                            } else if (currentSelectedGraph.equals("Duration")) {

                                mTimeSeries1.add(yearsList.get(0), activityAverage.getNormalDuration() / 60D);
                                mTimeSeries2.add(yearsList.get(0), (activityAverage.getNormalDuration() + activityAverage.getIntensiveDuration()) / 60D);

                            } else if (currentSelectedGraph.equals("Calorie")) {

                                mTimeSeries1.add(yearsList.get(0), activityAverage.getCalConsumption() * 1000D);
                            }
                            date = yearsList.get(0);

                        } else {

                            // The year view in any other mode reads daily dates as yyyy-MM-dd.
                            date = new SimpleDateFormat(
                                    "yyyy-MM-dd", Locale.getDefault()
                            ).parse(activityAverage.getDate());

                            if (currentSelectedGraph.equals("Steps")) {

                                mTimeSeries1.add(date, activityAverage.getStepsWalked());
                                //Total steps ( walked & run )
                                mTimeSeries2.add(date, activityAverage.getStepsWalked() + activityAverage.getStepsRun());

                            } else if (currentSelectedGraph.equals("Distance")) {

                                //Check metric format
                                if (Constants.METRIC_FORMAT.equals("Metric")) {

                                    mTimeSeries1.add(date, activityAverage.getNormalDistanceKm());
                                    mTimeSeries2.add(date, activityAverage.getNormalDistanceKm() + activityAverage.getIntensiveDistanceKm());

                                } else {
                                    mTimeSeries1.add(date, activityAverage.getNormalDistanceMiles());
                                    mTimeSeries2.add(date, activityAverage.getNormalDistanceMiles() + activityAverage.getIntensiveDistanceMiles());
                                }
                            } else if (currentSelectedGraph.equals("Duration")) {

                                mTimeSeries1.add(date, activityAverage.getNormalDuration() / 60D);
                                mTimeSeries2.add(date, (activityAverage.getNormalDuration() + activityAverage.getIntensiveDuration()) / 60D);
                            } else if (currentSelectedGraph.equals("Calorie")) {

                                mTimeSeries1.add(date, activityAverage.getCalConsumption() * 1000D);
                            }
                        }
                    }

                    // index is 1 only for the first entry processed, the list's last one.
                    if (index == 1) {

                        //Sets start date timestamp
                        startDate = date;

                    } else {

                        //Sets end date timestamp
                        endDate = date;
                    }
                } catch (Exception e) {

                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }
            }

            //Single entry: end date is the same as the start date
            if (activities.size() == 1) {

                // With one average the loop never sets endDate.
                endDate = startDate;
            }

            long millisecondsInterval;

            //Check current graph mode
            if (currentGraphMode == 2) {

                // Label step by mode: 31 days for month, 7 for week, 372 (12 × 31) for year and 1
                // for day, in milliseconds.
                millisecondsInterval = 31 * 86400000L;

            } else if (currentGraphMode == 1) {

                millisecondsInterval = 7 * 86400000L;

            } else if (currentGraphMode == 3) {

                millisecondsInterval = 372 * 86400000L;

            } else {

                millisecondsInterval = 86400000L;
            }

            if (currentGraph.equals("Day")) {

                //Set day format
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                //Check reset graph
                if (isGraphReset) {

                    //Change flag
                    isGraphReset = !isGraphReset;

                    Date endDate2;

                    try {

                        // Formatting and parsing again drops the time of day, leaving midnight of
                        // the last date.
                        endDate2 = simpleDateFormat.parse(simpleDateFormat.format(endDate));

                    } catch (ParseException e) {

                        Log.e(TAG, "setXAxisLabels()", e);
                        log.error("setXAxisLabels() - ", e);
                        endDate2 = null;
                    }

                    //Check notifications date is received
                    if (!isNotificationReceived) {

                        // The axis spans 12 hours either side of that midnight (4.32E07 ms),
                        // centring one day's bar.
                        mRenderer.setXAxisMin(endDate2.getTime() - 4.32E07);
                        mRenderer.setXAxisMax(endDate2.getTime() + 4.32E07);
                    }

                    //Generate data labels list in between start & end date
                    List<Long> list = GraphUtilities.generateDateLables(
                            startDate, endDate2, 86400000L, millisecondsInterval
                    );

                    // Day and month only: "yyyy-MM-dd" loses its first five characters, and other
                    // formats keep their first five. Replacing yyyy with yy matters only if the
                    // remainder still contains the year.
                    String formatProfile = Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")
                            ? Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length()) : Constants.DATE_FORMAT.substring(0, 5);
                    SimpleDateFormat dayFormat = new SimpleDateFormat(
                            formatProfile.replace("yyyy", "yy"), Locale.getDefault()
                    );

                    //Iterate data labels
                    for (Long aLong : list) {

                        mRenderer.addXTextLabel(aLong.doubleValue(), dayFormat.format(new Date(aLong)));

                        //Check goal
                        if (goal > 0) {

                            // One goal point per label, so the line runs across every day shown.
                            mTimeSeries3.add(aLong.doubleValue(), goal);
                        }
                    }

                    //Check goal
                    if (goal > 0) {

                        //Check list size
                        if (list.size() == 1) {

                            // A single label gets two extra goal points 12 hours either side, so
                            // the line has a visible length around the one bar.
                            mTimeSeries3.add(endDate2.getTime() - 4.32E07, goal);
                            mTimeSeries3.add(endDate2.getTime() + 4.32E07, goal);

                        } else {

                            mTimeSeries3.add(list.get(1) - list.get(0), goal);
                            mTimeSeries3.add(list.get(list.size() - 1) + (list.get(1) - list.get(0)), goal);
                        }
                    }

                } else {

                    //Sets zoom data
                    setZoomData(startDate, endDate, millisecondsInterval);
                }

            } else if (currentGraph.equals("Week")) {

                //Set day format
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd", Locale.getDefault()
                );

                //Check reset graph
                if (isGraphReset) {

                    //Change flag
                    isGraphReset = !isGraphReset;

                    Date startDate2 = null, endDate2 = null;
                    List<Long> list = new ArrayList<>();

                    try {

                        //Sets current week start & end data index data
                        startDate2 = simpleDateFormat.parse(graphDateClassesForWeek.get(currentTab).getStartDate());
                        // Week labels run from the tab's start to its end in 7-day steps.
                        endDate2 = simpleDateFormat.parse(graphDateClassesForWeek.get(currentTab).getEndDate());

                        //Generate data label in between start & end date with one week interval
                        list.addAll(GraphUtilities.generateDateLables(
                                startDate2, endDate2, 7 * 86400000L, millisecondsInterval
                        ));

                    } catch (ParseException e) {

                        Log.e(TAG, "setXAxisLabels()", e);
                        log.error("setXAxisLabels() - ", e);
                    }

                    String formatProfile = Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")
                            ? Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length()) : Constants.DATE_FORMAT.substring(0, 5);
                    SimpleDateFormat weekFormat = new SimpleDateFormat(
                            formatProfile.replace("yyyy", "yy"), Locale.getDefault()
                    );

                    //Check multiplication factor
                    if (Constants.multiplicationFactor == 1) {

                        // At screen factor 1 only every second week is labelled (weeks 0, 2 and 4
                        // of five), leaving blank labels between them to avoid crowding.
                        for (int x = 0; x < list.size(); x++) {

                            if (x % 2 == 0) {

                                mRenderer.addXTextLabel(
                                        list.get(x), weekFormat.format(new Date(list.get(x)))
                                );

                            } else {

                                mRenderer.addXTextLabel(list.get(x), "");
                            }

                            //Check goal
                            if (goal > 0) {

                                mTimeSeries3.add(x, goal);
                            }
                        }

                    } else {

                        //Iterate labels
                        for (Long aLong : list) {

                            mRenderer.addXTextLabel(aLong, weekFormat.format(new Date(aLong)));

                            if (goal > 0) {

                                mTimeSeries3.add(aLong, goal);
                            }
                        }
                    }

                    //Check goal
                    if (goal > 0) {

                        // The goal line is extended one label step before the first label and
                        // after the last, so it spans past the edge bars; this reads list.get(1)
                        // and so needs at least two labels.
                        mTimeSeries3.add(list.get(0) - (list.get(1) - list.get(0)), goal);
                        mTimeSeries3.add(list.get(list.size() - 1) + (list.get(1) - list.get(0)), goal);
                    }

                    //Check notification date received
                    if (!isNotificationReceived) {

                        // 12 hours of padding either side of the tab's range.
                        mRenderer.setXAxisMin(startDate2.getTime() - 43200000L);
                        mRenderer.setXAxisMax(endDate2.getTime() + 43200000L);
                    }

                } else {

                    setZoomData(startDate, endDate, millisecondsInterval);
                }

            } else if (currentGraph.equals("MONTH")) {

                //Set month format
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                //Check reset graph
                if (isGraphReset) {

                    //Change flag
                    isGraphReset = !isGraphReset;

                    Date startDate2 = null, endDate2 = null;
                    List<Long> list = new ArrayList<>();

                    Calendar calendar = Calendar.getInstance();

                    try {

                        //Sets current month start & end data index data
                        startDate2 = simpleDateFormat.parse(graphDateClassesForMonth.get(currentTab).getStartDate());
                        endDate2 = simpleDateFormat.parse(graphDateClassesForMonth.get(currentTab).getEndDate());

                        // The label start is moved back from the tab's end by the start month's
                        // length less one day. With a 31-day start month and an end on the 31st,
                        // 31 − 31 + 1 gives the 1st. A smaller end day gives zero or less, which
                        // the lenient Calendar rolls into the previous month.
                        calendar.setTime(startDate2);
                        int maxDay = calendar.getActualMaximum(Calendar.DATE);

                        calendar.setTime(endDate2);
                        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - maxDay + 1); // in java, day starts with 1
                        startDate2 = calendar.getTime();

                        //Generate data label in between start & end date with one month interval
                        list.addAll(GraphUtilities.generateDateLables(
                                startDate2, endDate2, 31 * 86400000L, millisecondsInterval
                        ));

                    } catch (ParseException e) {

                        Log.e(TAG, "setXAxisLabels()", e);
                        log.error("setXAxisLabels() - ", e);
                    }

                    String formatProfile = Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")
                            ? Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length()) : Constants.DATE_FORMAT.substring(0, 5);
                    SimpleDateFormat monthFormat = new SimpleDateFormat(formatProfile.replace("yyyy", "yy"), Locale.getDefault());

                    //Iterate data labels
                    for (int x = 0; x < list.size(); x++) {

                        // Only every sixth label gets text: with 31 labels, 0, 6, 12, 18, 24 and
                        // 30.
                        if (x % 6 == 0) {

                            mRenderer.addXTextLabel(list.get(x), monthFormat.format(new Date(list.get(x))));

                        } else {

                            mRenderer.addXTextLabel(list.get(x), "");
                        }
                    }

                    //Check goal
                    if (goal > 0) {

                        // The goal line reaches three label steps past each end, and the axis gets
                        // three days of padding on each side.
                        mTimeSeries3.add(list.get(0) - (list.get(1) - list.get(0)) * 3, goal);
                        mTimeSeries3.add(list.get(list.size() - 1) + (list.get(1) - list.get(0)) * 3, goal);
                    }

                    //Check notification date is receive
                    if (!isNotificationReceived) {

                        mRenderer.setXAxisMin(startDate2.getTime() - 3 * 86400000L);
                        mRenderer.setXAxisMax(endDate2.getTime() + 3 * 86400000L);
                    }

                } else {
                    setZoomData(startDate, endDate, millisecondsInterval);
                }

            } else if (currentGraph.equals("Year")) {

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                //Set year format
                SimpleDateFormat yearFormat;

                //Check reset grah
                if (isGraphReset) {

                    //Change flags
                    isGraphReset = !isGraphReset;

                    Date startDate2 = null, endDate2 = null;
                    List<Long> list = new ArrayList<>();

                    Calendar calendar = Calendar.getInstance();

                    try {

                        //Parse current year start & date
                        startDate2 = simpleDateFormat.parse(graphDateClassesForYear.get(currentTab).getStartDate());

                        // The end moves to the first day of its month, so the last label lands on
                        // a month start like the others.
                        calendar.setTime(simpleDateFormat.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                        calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
                        endDate2 = calendar.getTime();

                        //Generate data labels list in between start & end date
                        list.addAll(GraphUtilities.generateDateLables(
                                startDate2, endDate2, 31 * 86400000L, millisecondsInterval
                        ));

                    } catch (ParseException e) {

                        Log.e(TAG, "setXAxisLabels()", e);
                        log.error("setXAxisLabels() - ", e);
                    }

                    yearFormat = new SimpleDateFormat(
                            GraphDatalistHelper.getYearFormat(2, 2, 0), Locale.getDefault()
                    );

                    //Iterate data labels
                    for (int x = 0; x < list.size(); x++) {

                        //Label every second entry, leave the others blank
                        if (x % 2 == 0) {

                            // Every second month is labelled (0, 2, 4 and so on of twelve), and
                            // the others get blank text.
                            mRenderer.addXTextLabel(list.get(x), yearFormat.format(new Date(list.get(x))));

                        } else {

                            mRenderer.addXTextLabel(list.get(x), "");
                        }

                        //Check goal
                        if (goal > 0) {

                            mTimeSeries3.add(x, goal);
                        }
                    }

                    //Check goal
                    if (goal > 0) {

                        // The goal line reaches two label steps past each end, and the axis is
                        // padded by 31 days either side.
                        mTimeSeries3.add(list.get(0) - (list.get(1) - list.get(0)) * 2, goal);
                        mTimeSeries3.add(list.get(list.size() - 1) + (list.get(1) - list.get(0)) * 2, goal);
                    }

                    //Check notification date is available
                    if (!isNotificationReceived) {

                        mRenderer.setXAxisMin(startDate2.getTime() - (31 * 86400000L));
                        mRenderer.setXAxisMax(endDate2.getTime() + (31 * 86400000L));
                    }

                } else {

                    setZoomData(startDate, endDate, millisecondsInterval);
                }
            }

            //Renders view
            mRenderer.setXLabels(0);

        } catch (Exception e) {

            e.printStackTrace();
            Log.e(TAG, "SetXAxisLabels", e);
        }
    }


    /**
     * Sets the y axis bounds and text labels from the totals of the plotted measure. A 0 is added
     * after every value so the axis always starts at or below zero. The goal is added when the
     * goal line applies, so the line stays inside the range: with a largest total of 8000 and a
     * goal of 10000 the scale is computed from 0 to 10000. An empty list clears all series and
     * labels.
     */
    public void setYAxisLabels(ArrayList<ActivitySensorAverage> mSummaryArrayListForGraph, String pViewMode) {
        if (mSummaryArrayListForGraph.size() > 0) {
            List<Double> values = new ArrayList<Double>();
            for (ActivitySensorAverage activitySensorAverage : mSummaryArrayListForGraph) {
                if(currentSelectedGraph.equals("Steps"))
                {
                    values.add((double) (activitySensorAverage.getStepsWalked()+activitySensorAverage.getStepsRun()));
                    values.add(0.00);
                }
                else if(currentSelectedGraph.equals("Distance"))
                {
                    if(Constants.METRIC_FORMAT.equals("Metric")) {
                        values.add(activitySensorAverage.getNormalDistanceKm()+activitySensorAverage.getIntensiveDistanceKm());
                        values.add(0.00);
                    }
                    else{
                        values.add(activitySensorAverage.getNormalDistanceMiles()+activitySensorAverage.getIntensiveDistanceMiles());
                        values.add(0.00);
                    }
                }

                else if(currentSelectedGraph.equals("Duration"))
                {
                    values.add((double)(activitySensorAverage.getNormalDuration() + activitySensorAverage.getIntensiveDuration())/60);
                    values.add(0.00);
                }
                else if(currentSelectedGraph.equals("Calorie"))
                {
                    values.add(activitySensorAverage.getCalConsumption() * 1000);
                    values.add(0.00);
                }


            }
            if(mSummaryArrayListForGraph.size() > 0){
                if((currentSelectedGraph.equals("Steps") && goalUnit == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Steps.getValue())
                        ||(currentGraph.equals("Calorie") && goalUnit == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Calories.getValue())){
                    values.add((double)goal);
                }
            }
            if(currentSelectedGraph.equals("Duration")) {
                // Duration uses the integer scale helper, from 0 to the largest value truncated to
                // whole minutes.
                int[] minmax = GraphUtilities.getYAxisMaxAndMinValues(0, (int) (MathHelper.minmax(values))[1],0);
                if(minmax != null) {
                    int minimum = minmax[0];
                    int maximum = minmax[1];
                    int stepValue = minmax[2];

                    mRenderer.setYAxisMin(minimum);
                    mRenderer.setYAxisMax(maximum);
                    List<Double> yAxisLabelArray = GraphUtilities.getLabels(minimum, maximum, stepValue);
                    // Eleven or more labels are thinned by removing every other one.
                    if (yAxisLabelArray.size() >= 11) {
                        yAxisLabelArray = GraphUtilities.removeOddLabels(yAxisLabelArray);
                    }

                    //Duration labels are shown as time values.
                    mRenderer.clearYTextLabels();
                    for (Double label : yAxisLabelArray) {
                        // Each label is a minute count shown as time, rounded to the nearest
                        // minute.
                        mRenderer.addYTextLabel(label, Utilities.convertMinutesIntoTime((int) Math.round(label), true) + "  ");
                    }
                }
                else {
                    // Without a scale the bars and labels are cleared; the goal series keeps its
                    // points in this branch.
                    mTimeSeries1.clear();
                    mTimeSeries2.clear();
                    mRenderer.clearXTextLabels();
                    mRenderer.clearYTextLabels();
                }
            }
            else{
                double [] minmax = MathHelper.minmax(values);
                double [] yAxisMaxAndMinValues = GraphUtilities.getYAxisMaxAndMinValues(minmax[0], minmax[1]);
                if(yAxisMaxAndMinValues != null){
                    double minimum = yAxisMaxAndMinValues[0];
                    double maximum = yAxisMaxAndMinValues[1];
                    double stepValue = yAxisMaxAndMinValues[2];

                    mRenderer.setYAxisMin(minimum);
                    mRenderer.setYAxisMax(maximum);
                    // Label count is the maximum divided by the step: a maximum of 12000 and a
                    // step of 2000 give 6.
                    List<Double> yAxisLabelArray = MathHelper.getLabels(minimum, maximum, (int)Math.round(maximum / stepValue));
                    if (yAxisLabelArray.size() >= 11) {
                        yAxisLabelArray = GraphUtilities.removeOddLabels(yAxisLabelArray);
                    }

                    List<String> yAxisLableFormatsArrayList = new ArrayList<String>();
                    for (double myTargetsValue : yAxisLabelArray) {
                        String yAxisLabelFormat = newDecimalFormat.format(myTargetsValue);
                        yAxisLableFormatsArrayList.add(yAxisLabelFormat);
                    }

                    mRenderer.clearYTextLabels();

                    for (String label : yAxisLableFormatsArrayList) {
                        // Each formatted string is placed at the value it was made from, followed
                        // by two spaces of padding.
                        mRenderer.addYTextLabel(yAxisLabelArray.get(yAxisLableFormatsArrayList.indexOf(label)), label + "  ");
                    }
                }
                else{
                    mTimeSeries1.clear();
                    mTimeSeries2.clear();
                    mTimeSeries3.clear();
                    mRenderer.clearXTextLabels();
                    mRenderer.clearYTextLabels();
                }
            }
        }
        else {
            mTimeSeries1.clear();
            mTimeSeries2.clear();
            mTimeSeries3.clear();
            mRenderer.clearXTextLabels();
            mRenderer.clearYTextLabels();
        }
        // 0 turns off the renderer's automatic numeric y labels, leaving only the text labels
        // added above.
        mRenderer.setYLabels(0);
    }

    /**
     * Lays out labels and the visible window when the graph is not being reset, branching on
     * currentGraphMode, while fromWhichGraph chooses how much of the range is shown. Bounds change
     * only while isNotificationReceived is false. Offsets are in milliseconds: 86400000 is a day
     * and 604800000 a week.
     */
    private void setZoomData(Date start, Date end, long interval){
        if (currentGraphMode == 0){
            // One day after the end date.
            Date showEnd = new Date(end.getTime() + 86400000L);
            Date newShowStart = null;
            // A 30-day window (2592000000 ms) ending one day after the last date is used only when
            // fromWhichGraph is 1.
            if(fromWhichGraph == 1)
                newShowStart = new Date(showEnd.getTime() - 2592000000L);

            List<Long> xLabels = GraphUtilities.generateDateLables(start, showEnd, 86400000L, interval);
            if (!isNotificationReceived&&fromWhichGraph == 1) {
                // Half a day of padding on each side.
                if (mRenderer.getXAxisMin() > showEnd.getTime()) {
                    // If the current window starts after the shown end, it is moved to the last 30
                    // days, then clamped so it does not start before the first label.
                    mRenderer.setXAxisMin(newShowStart.getTime() - 43200000L);
                    mRenderer.setXAxisMax(showEnd.getTime() + 43200000L);
                    if (mRenderer.getXAxisMin() < xLabels.get(0)) {
                        mRenderer.setXAxisMin(xLabels.get(0) - 43200000L);
                        mRenderer.setXAxisMax(showEnd.getTime() + 43200000L);
                    }
                    else if (mRenderer.getXAxisMax() > xLabels.get(xLabels.size() - 1)) {
                        mRenderer.setXAxisMin(xLabels.get(xLabels.size() - 1) - 43200000L);
                        mRenderer.setXAxisMax(showEnd.getTime() + 43200000L);
                    }
                }
                else {
                    // Otherwise the window keeps its start widened by half a day, is clamped to
                    // the first label and runs 30 days from there, clamped to the last label.
                    mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 43200000L);
                    if (mRenderer.getXAxisMin() < xLabels.get(0))
                        mRenderer.setXAxisMin(xLabels.get(0) - 43200000L);
                    mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 2592000000L + 43200000L);
                    if (mRenderer.getXAxisMax() > xLabels.get(xLabels.size() - 1))
                        mRenderer.setXAxisMax(xLabels.get(xLabels.size() - 1) + 43200000L);
                }
            }
            // Labels use the full user date format with a two-digit year.
            SimpleDateFormat xLabelFormat = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
            for(Long time : xLabels){
                mRenderer.addXTextLabel(time, xLabelFormat.format(new Date(time)));
            }

            if(goal>0) {
                // A single label gets goal points 12 hours either side of the shown end.
                if(xLabels.size() == 1){
                    mTimeSeries3.add(showEnd.getTime() - 43200000L, goal);
                    mTimeSeries3.add(showEnd.getTime() + 43200000L, goal);
                }else {
                    mTimeSeries3.add(xLabels.get(1)-xLabels.get(0), goal);
                    mTimeSeries3.add(xLabels.get((xLabels.size() - 1))
                        + (xLabels.get(1) - xLabels.get(0)), goal);
                }
            }
        }
        else if(currentGraphMode == 1){
            // Week mode: the range runs from the week before the first date's week to one week
            // past the last date's week. The window start is 6 weeks (3628800000 ms,
            // fromWhichGraph 0) or 12 weeks (7257600000 ms, fromWhichGraph 2) before that end,
            // snapped to a week's first day.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date showStart = start;
            Date showEnd = null;
            Date newShowStart = null;
            try{
                Calendar startColendar = Calendar.getInstance();
                startColendar.setTime(end);
                showEnd = format.parse(format.format(GraphUtilities.getLastDayOfWeek(startColendar).getTime()));
                // One week after the last day of the end week.
                showEnd = new Date(showEnd.getTime() + 604800000L);
                if(fromWhichGraph == 0){
                    newShowStart = new Date(showEnd.getTime() - 3628800000L);
                }
                else if(fromWhichGraph == 2){
                    newShowStart = new Date(showEnd.getTime() - 7257600000L);
                }
                startColendar.setTime(newShowStart);
                newShowStart = format.parse(format.format(GraphUtilities.getFirstDayOfWeek(startColendar).getTime()));
                startColendar.setTime(start);
                showStart = format.parse(format.format(new Date(GraphUtilities.getFirstDayOfWeek(startColendar).getTimeInMillis() - 604800000L)));
            }
            catch (ParseException e) {
                Log.e(TAG, "setZoomData()" , e);
                log.error("setZoomData() - ",e);
            }

            // Labels are generated 31 days apart (2678400000 ms) across that range.
            List<Long> xLabels = GraphUtilities.generateDateLables(showStart, showEnd, 2678400000L, interval);
            if (!isNotificationReceived) {
                // Half a week of padding on each side.
                if (fromWhichGraph == 0) {
                    // The window moves and clamps as in day mode, with 3.5 days (302400000 ms) of
                    // padding and a 6-week length.
                    if (mRenderer.getXAxisMin() > showEnd.getTime()) {
                        mRenderer.setXAxisMin(newShowStart.getTime() - 302400000L);
                        mRenderer.setXAxisMax(showEnd.getTime() + 302400000L);
                        if (mRenderer.getXAxisMin() < xLabels.get(0)) {
                            mRenderer.setXAxisMin(xLabels.get(0) - 302400000L);
                            mRenderer.setXAxisMax(showEnd.getTime() + 302400000L);
                        }
                    }
                    else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 302400000L);
                        if (mRenderer.getXAxisMin() < xLabels.get(0))
                            mRenderer.setXAxisMin(xLabels.get(0) - 302400000L);
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 3628800000L + 302400000L);
                        if (mRenderer.getXAxisMax() > xLabels.get(xLabels.size() - 1))
                            mRenderer.setXAxisMax(xLabels.get(xLabels.size() - 1) + 302400000L);
                    }
                }
                else if (fromWhichGraph == 2) {
                    // The same, with a 12-week length.
                    if (mRenderer.getXAxisMin() > showEnd.getTime()) {
                        mRenderer.setXAxisMin(newShowStart.getTime() - 302400000L);
                        mRenderer.setXAxisMax(showEnd.getTime() + 302400000L);
                        if (mRenderer.getXAxisMin() < xLabels.get(0)) {
                            mRenderer.setXAxisMin(xLabels.get(0) - 302400000L);
                            mRenderer.setXAxisMax(showEnd.getTime() + 302400000L);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 302400000L);
                        if (mRenderer.getXAxisMin() < xLabels.get(0))
                            mRenderer.setXAxisMin(xLabels.get(0) - 302400000L);
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 7257600000L + 302400000L);
                        if (mRenderer.getXAxisMax() > xLabels.get(xLabels.size() - 1))
                            mRenderer.setXAxisMax(xLabels.get(xLabels.size() - 1) + 302400000L);
                    }
                }
            }
            SimpleDateFormat xLabelFormat = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"), Locale.getDefault());
            for(Long time : xLabels){
                mRenderer.addXTextLabel(time, xLabelFormat.format(new Date(time)));
            }

            if(goal>0) {
                // The goal line reaches one label step past each end.
                mTimeSeries3.add(xLabels.get(0) - (xLabels.get(1) - xLabels.get(0)), goal);
                mTimeSeries3.add(xLabels.get((xLabels.size()-1)) + (xLabels.get(1) - xLabels.get(0)), goal);
            }

        }
        else if(currentGraphMode == 2){
            // Month mode: the range runs from January 1 of the first date's year to the year after
            // the last date's. November has 30 days, so setting day 31 rolls to December 1, and
            // adding 31 days gives January 1 of the next year.
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
            Date showStart = null;
            Date showEnd = null;
            Date newShowStart = null;
            startCalendar.setTime(start);
            startCalendar.set(Calendar.MONTH, Calendar.JANUARY);
            startCalendar.set(Calendar.DAY_OF_MONTH, 1);
            showStart = startCalendar.getTime();
            startCalendar.setTime(end);
            startCalendar.set(Calendar.MONTH, Calendar.NOVEMBER);
            startCalendar.set(Calendar.DAY_OF_MONTH, 31);
            showEnd = startCalendar.getTime();
            showEnd = new Date(showEnd.getTime() + 2678400000L);
            // The visible start is measured from the calendar date, not from the padded end.
            if(fromWhichGraph == 3){
                // The window start lies 744 days (24 × 31, fromWhichGraph 3) or 155 days (5 × 31,
                // fromWhichGraph 1) before that calendar date.
                newShowStart = new Date(startCalendar.getTimeInMillis() - 64281600000L);
            }
            else if(fromWhichGraph == 1){
                newShowStart = new Date(startCalendar.getTimeInMillis() - 13392000000L);
            }


            // One label per 31 days across the range.
            List<Long> xLabels = GraphUtilities.generateDateLables(showStart, showEnd, 2678400000L, 2678400000L);
            if (!isNotificationReceived) {
                // Half a month of padding on each side.
                if (fromWhichGraph == 3) {
                    // Here the padding is 15.5 days (1339200000 ms) and the window is 744 days
                    // long.
                    if (mRenderer.getXAxisMin() > showEnd.getTime()) {
                        mRenderer.setXAxisMin(newShowStart.getTime() - 1339200000L);
                        mRenderer.setXAxisMax(showEnd.getTime() + 1339200000L);
                        if (mRenderer.getXAxisMin() < xLabels.get(0)) {
                            mRenderer.setXAxisMin(xLabels.get(0) - 1339200000L);
                            mRenderer.setXAxisMax(showEnd.getTime() + 1339200000L);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 1339200000L);
                        if (mRenderer.getXAxisMin() < xLabels.get(0))
                            mRenderer.setXAxisMin(xLabels.get(0) - 1339200000L);
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 64281600000L + 1339200000L);
                        if (mRenderer.getXAxisMax() > xLabels.get(xLabels.size() - 1))
                            mRenderer.setXAxisMax(xLabels.get(xLabels.size() - 1) + 1339200000L);
                    }
                }
                else if (fromWhichGraph == 1) {
                    // The same, with a 155-day window.
                    if (mRenderer.getXAxisMin() > showEnd.getTime()) {
                        mRenderer.setXAxisMin(newShowStart.getTime() - 1339200000L);
                        mRenderer.setXAxisMax(showEnd.getTime() + 1339200000L);
                        if (mRenderer.getXAxisMin() < xLabels.get(0)) {
                            mRenderer.setXAxisMin(xLabels.get(0) - 1339200000L);
                            mRenderer.setXAxisMax(showEnd.getTime() + 1339200000L);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 1339200000L);
                        if (mRenderer.getXAxisMin() < xLabels.get(0))
                            mRenderer.setXAxisMin(xLabels.get(0) - 1339200000L);
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 13392000000L + 1339200000L);
                        if (mRenderer.getXAxisMax() > xLabels.get(xLabels.size() - 1))
                            mRenderer.setXAxisMax(xLabels.get(xLabels.size() - 1) + 1339200000L);
                    }
                }
            }
            // Labels show a short month name with a two-digit year.
            SimpleDateFormat xLabelFormat = new SimpleDateFormat("MMM-yy", Locale.getDefault());
            for(Long time : xLabels){
                mRenderer.addXTextLabel(time, xLabelFormat.format(new Date(time)));
            }
            if(goal>0) {
                // The goal line reaches two label steps past each end.
                mTimeSeries3.add(xLabels.get(0) - (xLabels.get(1)-xLabels.get(0)) * 2, goal);
                mTimeSeries3.add(xLabels.get((xLabels.size()-1))+(xLabels.get(1)-xLabels.get(0)) * 2, goal);
            }
        }
        else if(currentGraphMode == 3){
            // Year mode: both ends are moved to January 1 of their years, and the window starts
            // 1116 days (3 × 372) before the end. Labels are 372 days apart, with half a step (186
            // days) of padding.
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
            Date showStart = null;
            Date showEnd = null;
            Date newShowStart = null;
            startCalendar.setTime(start);
            startCalendar.set(Calendar.MONTH, Calendar.JANUARY);
            startCalendar.set(Calendar.DAY_OF_MONTH, 1);
            showStart = startCalendar.getTime();
            startCalendar.setTime(end);
            startCalendar.set(Calendar.MONTH, Calendar.JANUARY);
            startCalendar.set(Calendar.DAY_OF_MONTH, 1);
            showEnd = startCalendar.getTime();
            showEnd = new Date(showEnd.getTime());
            newShowStart = new Date(showEnd.getTime() - 96422400000L);

            List<Long> xLabels = GraphUtilities.generateDateLables(showStart, showEnd, 32140800000L, currentGraphMode);
            if (!isNotificationReceived) {
                // Half a label step of padding on each side.
                if (mRenderer.getXAxisMin() > showEnd.getTime()) {
                    mRenderer.setXAxisMin(newShowStart.getTime() - 16070400000L);
                    mRenderer.setXAxisMax(showEnd.getTime() + 16070400000L);
                    if (mRenderer.getXAxisMin() < xLabels.get(0)) {
                        mRenderer.setXAxisMin(xLabels.get(0) - 16070400000L);
                        mRenderer.setXAxisMax(showEnd.getTime() + 16070400000L);
                    }
                }
                else {
                    mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 16070400000L);
                    if (mRenderer.getXAxisMin() < xLabels.get(0))
                        mRenderer.setXAxisMin(xLabels.get(0) - 16070400000L);
                    mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 96422400000L + 16070400000L);
                    if (mRenderer.getXAxisMax() > xLabels.get(xLabels.size() - 1))
                        mRenderer.setXAxisMax(xLabels.get(xLabels.size() - 1) + 16070400000L);
                }
            }
            // Labels show the four-digit year.
            SimpleDateFormat xLabelFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
            for(Long time : xLabels){
                mRenderer.addXTextLabel(time, xLabelFormat.format(new Date(time)));
            }
            if(goal>0) {
                mTimeSeries3.add(xLabels.get(0) - (xLabels.get(1)-xLabels.get(0)) * 2, goal);
                mTimeSeries3.add(xLabels.get((xLabels.size()-1))+(xLabels.get(1)-xLabels.get(0)) * 2, goal);
            }
        }
    }

    /*
	 * This method initializes the connection status views and the sticky header views
	 * of the activity screen.
	 */
    private void initializeConnectionStatusVariables()
    {
        //Connection status layout for activity screen.
        connectionStatusLayoutActivity = (RelativeLayout)activityFragment.findViewById(R.id.connectionStatusLayoutActivity);
        // These views sit outside the list, in the fragment's root layout; onCreateView calls this
        // before the scroll listener uses mDataGridHeader and imgScrollToTop.
        tvLastConnectedDeviceText = (TextView)activityFragment.findViewById(R.id.tvLastConnectedDeviceText);
        tvLastConnectedDeviceTimestamp = (TextView)activityFragment.findViewById(R.id.tvLastConnectedDeviceTimeStamp);
        imgLastConnectedDeviceIndicator = (ImageView)activityFragment.findViewById(R.id.imgConnectionIndicatorDevice);
        mDataGridHeader = (LinearLayout)activityFragment.findViewById(R.id.dataGridHeader);
        imgScrollToTop = (ImageView)activityFragment.findViewById(R.id.img_scroll_to_top);

        // The sticky header's titles are looked up inside mDataGridHeader, so it must be found
        // first.
        initializeStickyDataListVariable();

        // Both start hidden; the scroll listener shows the sticky header once the list header
        // reaches the top.
        mDataGridHeader.setVisibility(View.GONE);
        imgScrollToTop.setVisibility(View.GONE);
        imgScrollToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 0 is the overview row.
                mActivityList.setSelection(0);
            }
        });
    }

    /*
    * This method will initialize the data grid header for sticky header.
    */
    private void initializeStickyDataListVariable()
    {
        // The sticky header reuses the list header's ids but is looked up in its own layout, so
        // these views are separate from the in-list ones.
        tvActivityDataListDateForStickyHeader = (TextView)mDataGridHeader.findViewById(R.id.tvActivityDataListDate);
        tvActivityDataListStepsForStickyHeader = (TextView)mDataGridHeader.findViewById(R.id.tvActivityDataListSteps);
        tvActivityDataListAchievedForStickyHeader = (TextView)mDataGridHeader.findViewById(R.id.tvActivityDataListAchieved);
        updateViewForStickyHeader();
    }

	/**
	 * Arguments of a paged overview query. An id of -1 asks for the first page, and
	 * FetchActivityMeasurementTask then replaces the list; otherwise id and measurementDate are
	 * those of the oldest loaded record. limit is the page size, always 10 in this class.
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

	/**
	 * Fills the overview card from the record at position; an empty list or a position outside it
	 * shows the no-data state instead. Steps, calories and distance show '-' when zero and time
	 * shows 0:00, and the slider restarts from 0 toward the new percentage.
	 */
	public void setInitialData(int position) {

		if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {
			if (position < 0 || position >= mASMeasurementsList.size()) {
				hideTextViewForNoData();
				return;
			}

			asMeasurement = mASMeasurementsList.get(position);

			if (asMeasurement != null) {
				// Stops a pending animation step before the new run starts, so two loops never
				// raise startAngle at once.
				handler.removeCallbacks(runnable);

				int totalSteps = asMeasurement.getTotalSteps();

				/** Formatting measurement timestamp **/
				recordDate = asMeasurement.getMeasurementDate();

				// Stored as yyyy-MM-dd HH:mm:ss and shown in the user's date format; if parsing
				// fails, the stored text is shown as is.
				if (!recordDate.equals("")) {
					SimpleDateFormat formatterForParsingString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					try {
						Date date = formatterForParsingString.parse(recordDate);
						SimpleDateFormat converrtDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
						recordDate = converrtDateFormat.format(date);
					} catch (ParseException e) {
						Log.e(TAG, "setInitialData()", e);
						log.error("setInitialData() - ", e);
					}
				}

				tvMeasurementTimestamp.setText(recordDate);

				tvCurrentAchievedActivityText.setText(getResources().getString(R.string.lbl_Target));

				// The measurement's own goal is used when above 0; otherwise the user's current
				// setting is shown.
				if (asMeasurement.getGoalUnit() == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Steps.getValue()) {

					if (asMeasurement.getGoal() > 0) {
						tvCurrentAchievedTargetValue.setText(newDecimalFormat.format(asMeasurement.getGoal()));
					} else {
						tvCurrentAchievedTargetValue.setText(newDecimalFormat.format(Constants.currentUserActivitySensorSettings.getGoalSteps()));
					}

				} else if (asMeasurement.getGoalUnit() == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Calories.getValue()) {

					if (asMeasurement.getCalorieGoal() > 0) {
						tvCurrentAchievedTargetValue.setText(newDecimalFormat.format(asMeasurement.getCalorieGoal()));
					} else {
						tvCurrentAchievedTargetValue.setText(newDecimalFormat.format(Constants.currentUserActivitySensorSettings.getCalorieGoal()));
					}
				}

				// Restores the colors that hideTextViewForNoData sets to black.
				setTextColor();

				String TotalSteps, DistanceCovered, kCalChanged;

				if (totalSteps > 0) {
					TotalSteps = newDecimalFormat.format(totalSteps);
				} else {
					TotalSteps = "-";
				}
				tvCurrentActivityValue.setText(TotalSteps);

				float kCalChangedFloat;

				// Stored consumption is scaled by 1000 for display: 0.35 is shown as 350.
				kCalChangedFloat = (float) asMeasurement.getDailyCalConsumption() * 1000;
				if (kCalChangedFloat > 0) {
					kCalChanged = newDecimalFormat.format(kCalChangedFloat);
				} else {
					kCalChanged = "-";
				}

				tvCurrentCalories.setText(kCalChanged);
				achieved = calculateAchieved();

				// The slider restarts from 0 with the percent image hidden, and callGetScale posts
				// the first frame.
				startAngle = 0;

				ivCurrentActivityPercent.setVisibility(View.GONE);

				callGetScale();
				// A 0 percentage shows '-' for a calorie goal and for a steps goal of 0; a steps
				// record with a goal shows '0 %'.
				if (achieved == 0) {
					if (asMeasurement.getGoalUnit() == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Calories.getValue()) {
						tvCurrentAchievedPercentage.setText("-");
						tvCurrentAchievedPercentage.setTextColor(getActivity().getResources().getColor(R.color.overview_status_unit));
					} else {
						if (asMeasurement.getGoal() == 0) {
							tvCurrentAchievedPercentage.setText("-");
							tvCurrentAchievedPercentage.setTextColor(getActivity().getResources().getColor(R.color.overview_status_unit));
						} else {
							tvCurrentAchievedPercentage.setText(newDecimalFormat.format(achieved) + " %");
						}
					}
				} else {
					tvCurrentAchievedPercentage.setText(newDecimalFormat.format(achieved) + " %");
				}

				if (asMeasurement.getTotalDuration() > 0) {
					// Total duration is divided by 60 before being formatted as time; no duration
					// shows 0:00.
					tvCurrentActivityTime.setText(com.obbetia.connect.healthmanager.core.util.Utilities.convertMinutesIntoTime((asMeasurement.getTotalDuration() / 60), false));
				} else {
					tvCurrentActivityTime.setText("0:00");
				}

				// Keeps the calorie value when the unit format is neither metric nor imperial
				float DistanceCoveredFloat = kCalChangedFloat;

				if (Constants.METRIC_FORMAT.equals("Metric")) {
					DistanceCoveredFloat = (float) asMeasurement.getTotalDistanceKm();
					tvCurrentDistanceText.setText(R.string.lbl_Route_km);
				} else if (Constants.METRIC_FORMAT.equals("Imperial")) {
					DistanceCoveredFloat = (float) asMeasurement.getTotalDistanceMiles();
					tvCurrentDistanceText.setText(R.string.lbl_Route_mile);
				}

				// Distance is floored to two decimals (2.567 km shows as 2.56), and zero shows
				// '-'.
				if (DistanceCoveredFloat > 0) {
					DistanceCovered = newDecimalFormatForKm.format(DistanceCoveredFloat);
				} else {
					DistanceCovered = "-";
				}
				tvCurrentDistance.setText(DistanceCovered);
			} else {

				hideTextViewForNoData();
			}

		} else {

			hideTextViewForNoData();

		}
	}

	private void setTextColor() {
		tvCurrentAchievedPercentage.setTextColor(getResources().getColor(R.color.sleep_target_value_color));
		tvCurrentActivityTime.setTextColor(getResources().getColor(R.color.overview_status_unit));
		tvCurrentDistance.setTextColor(getResources().getColor(R.color.overview_status_unit));
		tvCurrentCalories.setTextColor(getResources().getColor(R.color.overview_status_unit));
	}

	/**
	 * Puts the overview into its empty state: placeholders in every value, black text, the target
	 * from the shown record or else from the settings, an empty slider, and the previous arrow
	 * disabled.
	 */
	private void hideTextViewForNoData() {

		tvMeasurementTimestamp.setText("");
		tvCurrentActivityValue.setText("-");

		// The target still comes from the last shown record if one exists, as when a position was
		// out of range.
		if (asMeasurement != null) {

			if (asMeasurement.getGoalUnit() == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Steps.getValue()) {

				if (asMeasurement.getGoal() > 0) {
					tvCurrentAchievedTargetValue.setText(newDecimalFormat.format(asMeasurement.getGoal()));
				} else {
					tvCurrentAchievedTargetValue.setText(newDecimalFormat.format(Constants.currentUserActivitySensorSettings.getGoalSteps()));
				}

			} else if (asMeasurement.getGoalUnit() == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Calories.getValue()) {

				if (asMeasurement.getCalorieGoal() > 0) {
					tvCurrentAchievedTargetValue.setText(newDecimalFormat.format(asMeasurement.getCalorieGoal()));
				} else {
					tvCurrentAchievedTargetValue.setText(newDecimalFormat.format(Constants.currentUserActivitySensorSettings.getCalorieGoal()));
				}
			}
		} else {

			if (Constants.currentUserActivitySensorSettings.getGoalUnit() == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Steps.getValue()) {
				tvCurrentAchievedTargetValue.setText(newDecimalFormat.format(Constants.currentUserActivitySensorSettings.getGoalSteps()));
			} else if (Constants.currentUserActivitySensorSettings.getGoalUnit() == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Calories.getValue()) {
				tvCurrentAchievedTargetValue.setText(newDecimalFormat.format(Constants.currentUserActivitySensorSettings.getCalorieGoal()));
			}
		}

		tvCurrentAchievedPercentage.setText("-");
		tvCurrentAchievedPercentage.setTextColor(Color.BLACK);

		tvCurrentActivityTime.setText("-");
		tvCurrentActivityTime.setTextColor(Color.BLACK);

		tvCurrentDistance.setText("-");
		tvCurrentDistance.setTextColor(Color.BLACK);

		tvCurrentCalories.setText("-");
		tvCurrentCalories.setTextColor(Color.BLACK);

		if (Constants.METRIC_FORMAT.equals("Metric")) {
			tvCurrentDistanceText.setText(R.string.lbl_Route_km);
		} else if (Constants.METRIC_FORMAT.equals("Imperial")) {
			tvCurrentDistanceText.setText(R.string.lbl_Route_mile);
		}

		ivCurrentActivityPercent.setVisibility(View.INVISIBLE);

		// With achieved and startAngle both 0, the posted frame draws the empty slider once and
		// does not repeat.
		achieved = 0;

		startAngle = 0;

		callGetScale();
		log.debug(TAG + " hideTextViewForNoData ");

		disablePreviousButton();
	}

	private void updateViewForStickyHeader() {

		// Skipped when the fragment is detached, since the labels come from resources.
		if (getActivity() != null) {
			if (tvActivityDataListDateForStickyHeader != null) {
				tvActivityDataListDateForStickyHeader.setText(R.string.Datalist_lblDate);
			}
			if (tvActivityDataListStepsForStickyHeader != null) {
				tvActivityDataListStepsForStickyHeader.setText(R.string.ActivityDataList_Steps);
			}
			if (tvActivityDataListAchievedForStickyHeader != null) {
				tvActivityDataListAchievedForStickyHeader.setText(getResources().getString(R.string.lbl_Target) + " (%)");
			}
		}
	}

	/**
	 * Update title for Datalist table.
	 */
	private void updateViewForDataList() {

		// Skipped when detached; each title is set only if the header row has been created.
		if (getActivity() != null) {

			if (tvActivityDataListDate != null) {
				tvActivityDataListDate.setText(R.string.Datalist_lblDate);
			}
			if (tvActivityDataListSteps != null) {
				tvActivityDataListSteps.setText(R.string.ActivityDataList_Steps);
			}
			if (tvActivityDataListAchieved != null) {
				tvActivityDataListAchieved.setText(getResources().getString(R.string.lbl_Target) + " (%)");
			}
		}
	}

	/**
	 * Update title for Graph table.
	 */
	private void updateViewForGraph() {

		// Rewrites the spinner arrays in the current language and tells both adapters to redraw.
		if (getActivity() != null) {
			initializeGraphArray();

			if (spinnerActivityGraphModeAdapter != null) {
				spinnerActivityGraphModeAdapter.notifyDataSetChanged();
			}

			if (spinnerActivityGraphTypeAdapter != null) {
				spinnerActivityGraphTypeAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Update title n overview screen.
	 */
	private void updateViewForOverview() {

		// Resets the overview's fixed captions, for example after a language change; views not yet
		// bound are skipped.
		if (getActivity() != null) {

			if (tvModuleName != null) {
				tvModuleName.setText(R.string.DeviceSelection_Lbl_AS);
			}

			if (tvCurrentActivityUnit != null) {
				tvCurrentActivityUnit.setText(R.string.lbl_Steps);
			}

			if (tvCurrentCaloriesText != null) {
				tvCurrentCaloriesText.setText(R.string.lbl_Calories);
			}

			if (tvCurrentAchievedActivityText != null) {
				tvCurrentAchievedActivityText.setText(R.string.lbl_Target);
			}

			if (tvCurrentActivityTimeText != null) {
				tvCurrentActivityTimeText.setText(R.string.lbl_Time);
			}
		}
	}

	/**
	 * Change the decimal format of the overview labels.
	 */
	private void changeDecimalFormatForLabels() {
		// Each label's text is parsed with the format it was written in and rewritten with the new
		// one: '12,345' written with English symbols becomes '12.345' when the new locale groups
		// with a dot. A parse failure is logged and leaves the remaining labels unchanged.
		try {
			String previousValue = tvCurrentActivityValue.getText().toString();
			if (previousValue != "-") {
				Number n = oldDecimalFormat.parse(previousValue);
				tvCurrentActivityValue.setText(newDecimalFormat.format(n));
			}

			previousValue = tvCurrentCalories.getText().toString();
			if (previousValue != "-") {
				Number n = oldDecimalFormatForKm.parse(previousValue);
				tvCurrentCalories.setText(newDecimalFormatForKm.format(n));
			}

			previousValue = tvCurrentAchievedTargetValue.getText().toString();
			if (previousValue != "-") {
				Number n = oldDecimalFormat.parse(previousValue);
				tvCurrentAchievedTargetValue.setText(newDecimalFormat.format(n));
			}

			previousValue = tvCurrentAchievedPercentage.getText().toString();
			if (previousValue != "-") {
				Number n = oldDecimalFormat.parse(previousValue);
				tvCurrentAchievedPercentage.setText(newDecimalFormat.format(n));
			}

			previousValue = tvCurrentDistance.getText().toString();
			if (previousValue != "-") {
				// Distance is parsed with the new distance format.
				Number n = newDecimalFormatForKm.parse(previousValue);
				tvCurrentDistance.setText(newDecimalFormatForKm.format(n));
			}
		} catch (ParseException e) {
			Log.e(TAG, "changeDecimalFormatForLabels() - " + e);
			log.error(TAG, "changeDecimalFormatForLabels() - " + e);
		}

	}

	/**
	 * Moves the overview to the next older record. When the position passes the loaded records,
	 * the next page of 10 older than the last loaded one is fetched and shown by the fetch task.
	 * Otherwise the record is shown and, for an arrow click, the graph switches to the tab
	 * containing its date.
	 */
	private void onPreviousClick(boolean isPreviousClick) {

		if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {

			if (isPreviousClick) {
				currentPosition++;
			}

			int tab = 0;

			// With 10 records loaded, moving from position 9 to 10 triggers the fetch.
			if (currentPosition > mASMeasurementsList.size() - 1) {
				// Past the last loaded measurement: load the next 10 after it
				MeasurementParam measurementParam = new MeasurementParam();
				measurementParam.setId(mASMeasurementsList.get(mASMeasurementsList.size() - 1).getASMeasurementId());
				measurementParam.setMeasurementDate(mASMeasurementsList.get(mASMeasurementsList.size() - 1).getMeasurementDate());
				measurementParam.setLimit(10);
				requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
				// The user's step wins over a measurement remembered by an earlier data update.
				overViewCurrentMeasurementId = -1;
				new FetchActivityMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, measurementParam);

			} else {

				setInitialData(currentPosition);
				enableDisableArrows();

				if (isPreviousClick) {

					if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {

						ASMeasurement mASMeasurement;

						if (currentPosition >= 0 && currentPosition < mASMeasurementsList.size()) {
							mASMeasurement = mASMeasurementsList.get(currentPosition);

							// The tab index is the range of the current mode that holds the
							// record's date.
							if (currentGraph == "Day") {
								tab = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, mASMeasurement.getMeasurementDate());
							} else if (currentGraph == "Week") {
								tab = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, mASMeasurement.getMeasurementDate());
							} else if (currentGraph == "MONTH") {
								tab = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, mASMeasurement.getMeasurementDate());
							} else if (currentGraph == "Year") {
								tab = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, mASMeasurement.getMeasurementDate());
							}

							if (tab != currentTab) {
								currentTab = tab;

								// The tab is selected and reloaded after 200 ms on mHandler.
								mHandler.postDelayed(new Runnable() {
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
			log.debug(TAG + " onPreviousClick- mASMeasurementsList = null ");
			// With nothing loaded both arrows are disabled.
			disableNextButton();
			disablePreviousButton();
		}

	}

	/**
	 * Integer percentage of the goal, truncated. 7500 steps of 10000 give 75; a consumption of
	 * 0.35 against a calorie goal of 500 gives 0.35 × 100 × 1000 / 500 = 70. It is 0 when there is
	 * no record or no goal above 0, and the result is also stored in achieved.
	 */
	private int calculateAchieved() {

		int totalAch = 0;
		if (asMeasurement != null) {
			if (asMeasurement.getGoalUnit() == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Steps.getValue()) {
				if (asMeasurement.getGoal() > 0) {
					totalAch = (asMeasurement.getTotalSteps() * 100) / asMeasurement.getGoal();
				}
			} else if (asMeasurement.getGoalUnit() == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Calories.getValue()) {
				if (asMeasurement.getCalorieGoal() > 0) {
					totalAch = (int) ((asMeasurement.getDailyCalConsumption() * 100 * 1000) / asMeasurement.getCalorieGoal());
				}
			}
		}

		achieved = totalAch;
		return totalAch;
	}

	@Override
	public void onResume() {

		super.onResume();

		if (getActivity() != null) {

			// false moves the current formats to the old slots, so labels written before pausing
			// can be reformatted.
			initDecimalFormat(false);

			if (Constants.isActivitySensorTargetUpdate) {
				// The flag is cleared before acting, so the change is handled once.
				Constants.isActivitySensorTargetUpdate = false;
				resetTextAfterTargetChange();
			}

			if (mActivitySensorDataHelper == null) {
				mActivitySensorDataHelper = new ActivitySensorDataHelper(getActivity());
			}

			if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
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

		BleApi.getNotificationInstance().register(this);
	}

	private void resetTextAfterTargetChange() {

		// Acts only when no measurement list exists.
		if (mASMeasurementsList == null) {
			tvCurrentAchievedTargetValue.setText(Utilities.convertMinutesIntoTime(Constants.currentUserActivitySensorSettings.getGoalSleep(), false));
		}
	}

	/**
	 * Undoes onResume: it resets the transfer mode if the BLE API exists and unregisters from the
	 * event bus, so no events reach the fragment while paused.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (mBleApi != null) {
			mBleApi.setAS80TransferMode(0);
		}

		BleApi.getNotificationInstance().unregister(this);

	}

	/**
	 * Click event for Previous and Next button and for Floating button of "+".
	 */
	@Override
	public void onClick(View view) {
		// Next moves to a newer record, previous to an older one, and the add button opens the
		// new-record screen.
		switch (view.getId()) {

		case R.id.layoutActivityNext:
			onNextClick(true);
			break;

		case R.id.layoutActivityPrevious:
			onPreviousClick(true);
			break;

		case R.id.button_add:
			openDataEditScreen();
			break;

		default:
			break;
		}

	}

    /**
     * Moves the overview one record newer. From position 0 the decrement gives -1, which is reset
     * to 0. For an arrow click the graph follows to the tab holding the record's date.
     */
    private void onNextClick(boolean isNextPositionValid) {
        if (isNextPositionValid) {
            currentPosition--;
        }

        if (currentPosition > -1) {
            setInitialData(currentPosition);
            // Arrow Button Next is Clicked
            if (isNextPositionValid && mASMeasurementsList != null && mASMeasurementsList.size() > 0) {
                if (currentPosition >= 0 && currentPosition < mASMeasurementsList.size()) {

                    ASMeasurement asMeasurement = mASMeasurementsList.get(currentPosition);
                    int tabId = 0;
                    if (currentGraph == "Day") {
                        tabId = GraphDatalistHelper
                                .getLabelIndex(graphDateClassesForDay, asMeasurement.getMeasurementDate());
                    } else if (currentGraph == "Week") {
                        tabId = GraphDatalistHelper
                                .getLabelIndex(graphDateClassesForWeek, asMeasurement.getMeasurementDate());
                    } else if (currentGraph == "MONTH") {
                        tabId = GraphDatalistHelper
                                .getLabelIndex(graphDateClassesForMonth, asMeasurement.getMeasurementDate());
                    } else if (currentGraph == "Year") {
                        tabId = GraphDatalistHelper
                                .getLabelIndex(graphDateClassesForYear, asMeasurement.getMeasurementDate());
                    }

                    if (tabId != currentTab) {
                        currentTab = tabId;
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
        } else {
            currentPosition = 0;
        }
        enableDisableArrows();
    }

    /**
     * Each arrow is disabled as a view and given its disabled image; the enable methods below
     * reverse both.
     */
    private void disablePreviousButton() {
        log.debug(TAG + " disablePreviousButton() ");
        layoutActivityPrevious.setEnabled(false);
        imgActivityPrevious.setImageResource(R.drawable.white_arrow_pre_disable);
    }

    private void enablePreviousButton() {
        log.debug(TAG + " enablePreviousButton() ");
        layoutActivityPrevious.setEnabled(true);
        imgActivityPrevious.setImageResource(R.drawable.white_arrow_pre);
    }

    private void disableNextButton() {
        layoutActivityNext.setEnabled(false);
        imgActivityNext.setImageResource(R.drawable.white_arrow_disable);
    }

    private void enableNextButton() {
        layoutActivityNext.setEnabled(true);
        imgActivityNext.setImageResource(R.drawable.white_arrow);
    }

    /**
     * Rows loaded are the list size less the three fixed rows: with 120 records in the tab and 50
     * rows loaded the load-more button shows, and at 120 rows it gives way to white space.
     */
    private void setFooterView() {

        if (mActivityItems.size() - 3 < datalistTotalMeasurements) {
            mFooterButton.setVisibility(View.VISIBLE);
            mLayoutWhite.setVisibility(View.GONE);
        } else {
            mFooterButton.setVisibility(View.GONE);
            mLayoutWhite.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the scale runnable after a short delay.
     */
    private void callGetScale() {
        // The animation step reposts itself through here while it climbs, giving one frame every
        // 20 ms.
        handler.postDelayed(runnable, 20);
    }

    /**
     * Draws the goal slider into a new bitmap as wide as the background and as tall as the
     * indicator. It contains the background bar, the filled bar cut to startAngle percent of its
     * width, and the indicator at the end of the filled part when indicatorValue > 0. Returns null
     * when the fragment is not attached.
     */
    public Bitmap getScaleBitmap(int indicatorValue) {

        Bitmap target = null;
        if (isAdded()) {
            // A 200 px status image at 40 % gives a filled width of 80 px.
            slider_status_width = (int) (slider_status.getWidth() * startAngle / 100);

            target = Bitmap.createBitmap(slider_bg.getWidth(),
                    overview_indicator_height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(target);

            final Rect slider_bg_girth = new Rect(0, 0, slider_bg.getWidth(), slider_bg.getHeight());
            final Rect slider_status_girth = new Rect(0, 0, slider_status_width, slider_status.getHeight());
            final Rect slider_bg_position = new Rect(0, overview_indicator_half_height - slider_bg_half_height, slider_bg.getWidth(), overview_indicator_half_height + slider_bg_half_height);
            final Rect slider_status_position = new Rect(0, overview_indicator_half_height - slider_status_half_height, slider_status_width, overview_indicator_half_height + slider_status_half_height);
            canvas.drawBitmap(slider_bg, slider_bg_girth, slider_bg_position, null);
            canvas.drawBitmap(slider_status, slider_status_girth, slider_status_position, null);

            // Keep the indicator inside the background
            int toleranceLeft = slider_status_width;
            // The indicator is kept inside the background: with a 200 px background, a 20 px
            // indicator and a filled width of 190, it is drawn at 180 instead.
            if ((slider_status_width + slider_indicator_width) > slider_bg_width) {
                toleranceLeft = slider_bg_width - slider_indicator_width;
            }

            if (indicatorValue > 0) {
                canvas.drawBitmap(slider_indicator, toleranceLeft, 0, null);
            }

        }

        return target;
    }

    //Show the connection status of the last connected activity sensor
    private void setConnectionStatus() {

        // Shows the status only when a sensor name and address are stored. A stored connected flag
        // shows the connected text with one indicator image; otherwise the last connection time is
        // shown with another. Time 0 is used when no time is stored.
        if (connectionStatusLayoutActivity != null && showSelectedASDevices()) {
            connectionStatusLayoutActivity.setVisibility(View.VISIBLE);

            if (sharedPreferences.getBoolean("ConnectionStatusActivitySensor", false)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvLastConnectedDeviceText.setText(getResources().getString(R.string.ActivitySensorOverview_Connection_Status_Default_Message));
                        tvLastConnectedDeviceTimestamp
                                .setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Connected));
                        imgLastConnectedDeviceIndicator.setImageResource(R.drawable.normal_value_indicator_dot);

                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvLastConnectedDeviceText.setText(getResources().getString(R.string.ActivitySensorOverview_Connection_Status_Default_Message));
                        String lastConnectionTimeStamp = Utilities.getFormattedConnectionStatusTime(new Date(
                                sharedPreferences.getLong("LastConnectionTimeStampActivitySensor", 0)));
                        tvLastConnectedDeviceTimestamp.setText(" " + lastConnectionTimeStamp);
                        imgLastConnectedDeviceIndicator.setImageResource(R.drawable.veryhigh_value_indicator_dot);

                    }
                });
            }

        } else {
            connectionStatusLayoutActivity.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sizes the status text to its measured width times the screen factor, capped at 190 units
     * (factor 1) or 225. At factor 1.5 a 250-unit text gives 375, above the 337.5 cap, so the
     * width is set to 337.
     */
    private void setLastConnectedDeviceTextViewWidth() {

        //Get text view width by multiplication factor
        int availableTextWidth;
        if (Constants.multiplicationFactor == 1) {
            availableTextWidth = 190;
        } else {
            availableTextWidth = 225;
        }
        //Last connected device
        double lastConnectedTextLength = Utilities.getStringWidth(tvLastConnectedDeviceText.getText().toString());
        double totalTextLength = Constants.multiplicationFactor * lastConnectedTextLength;
        if (totalTextLength > Constants.multiplicationFactor * availableTextWidth) {
            //set text view width
            tvLastConnectedDeviceText.setWidth((int) (availableTextWidth * Constants.multiplicationFactor));
        } else {
            tvLastConnectedDeviceText.setWidth((int) (lastConnectedTextLength * Constants.multiplicationFactor));
        }
    }

    //Show or hide activity connection status layout for selected devices
    private boolean showSelectedASDevices() {

        // True only when both the last sensor's name and address are stored; any exception leaves
        // it false.
        boolean isASDeviceSelected = false;
        try {
            if (sharedPreferences != null && sharedPreferences.getString("LastConnectedDeviceNameActivitySensor", null) != null
                    && sharedPreferences.getString("LastConnectedDeviceMacActivitySensor", null) != null) {
                isASDeviceSelected = true;
            }

        } catch (Exception e) {
            Log.e(TAG, "showSelectedDevices : " + e);
        }
        return isASDeviceSelected;
    }

    /**
     * Updates the activity sensor connection status shown on the overview.
     *
     * @param connectionEvent Activity ConnectionStatus
     */
    @Subscribe
    public void onActivitySensorConnectionStatus(ActivitySensorConnectionStatus connectionEvent) {
        // Bus events may arrive on another thread, so the views are updated through runOnUiThread.
        // When connected, the status shows the connected text after 50 ms; when disconnected, the
        // last connection time is read from the preferences and shown at once.
        if (connectionEvent.getActivitySensorConnectionStatus()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Show connection status for selected devices only
                    if (connectionStatusLayoutActivity != null && showSelectedASDevices()) {
                        connectionStatusLayoutActivity.setVisibility(View.VISIBLE);
                    } else {
                        connectionStatusLayoutActivity.setVisibility(View.GONE);
                    }
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvLastConnectedDeviceText.setText(getResources().getString(R.string.ActivitySensorOverview_Connection_Status_Default_Message));
                            tvLastConnectedDeviceTimestamp
                                    .setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Connected));
                            imgLastConnectedDeviceIndicator.setImageResource(R.drawable.normal_value_indicator_dot);
                            //Set connection status text view width
                            setLastConnectedDeviceTextViewWidth();

                        }
                    }, 50);
                }
            });
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Show connection status for selected devices only
                    if (connectionStatusLayoutActivity != null && showSelectedASDevices()) {
                        connectionStatusLayoutActivity.setVisibility(View.VISIBLE);
                    } else {
                        connectionStatusLayoutActivity.setVisibility(View.GONE);
                    }

                    //Show last connected timestamp on overview screen
                    String lastConnectionTimeStamp = Utilities.getFormattedConnectionStatusTime(
                            new Date(sharedPreferences.getLong("LastConnectionTimeStampActivitySensor", 0)));

                    tvLastConnectedDeviceText.setText(getResources().getString(R.string.ActivitySensorOverview_Connection_Status_Default_Message));
                    tvLastConnectedDeviceTimestamp.setText(" " + lastConnectionTimeStamp);
                    imgLastConnectedDeviceIndicator.setImageResource(R.drawable.veryhigh_value_indicator_dot);
                    //Set connection status text view width
                    setLastConnectedDeviceTextViewWidth();
                }
            });
        }
    }

    //open the insert activity record screen
    private void openDataEditScreen() {

        // Opens the edit screen for a new record; the result returns under request code 1019,
        // which onActivityResult handles by reloading everything.
        Constants.IS_NEW_TASK = true;
        Constants.activityContext = getActivity();
        Intent myintent = new Intent(getActivity(), ActivityUpdateData.class);
        myintent.putExtra("isUpdatedRecord", false); // as a new record adding
        myintent.putExtra("orientation", Surface.ROTATION_0);

        getActivity().startActivityForResult(myintent, 1019);
    }

    /**
     * Handles results of the edit screens; -1 is Activity.RESULT_OK. Code 1019 (new record)
     * reloads the overview and graph from the start. Code 1020 carries an 'Update' or 'Delete' and
     * the list position of the row the user opened, and patches both the overview list and the
     * rows.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "ActivityFragmentNew :: onActivityResult :RequestCode : " + requestCode + "  ::  ResultCode : " + resultCode);
        if (resultCode == -1 && data != null) {
            if (requestCode == 1019) {
                // A new record was added: reload the overview from the start
                currentPosition = 0;
                lastSelectedTab = 0;
                currentTab = 0;
                overViewCurrentMeasurementId = -1;
                requestFrom = Enumeration.DataRequestedFrom.OVERVIEW.getValue();
                initOverviewLayout();
                initFilterGraphDataListLayout();
            } else if (requestCode == 1020) {
                Bundle extras = data.getExtras();
                int dataListPosition = extras.getInt("dataListPositionActivity");
                String operation = extras.getString("operation");
                if (operation.equals("Update")) {
                    ASMeasurement updatedMeasurement = (ASMeasurement) extras.getParcelable("CurrentASMeasurement");
                    // Update: the old copy is found by id and removed, then the new one is put
                    // back by date. A record newer than the newest goes to the front. One older
                    // than the oldest is inserted only if the list is not a whole number of pages
                    // or already holds every record. Otherwise it is appended when the list is not
                    // a whole number of pages, and in the remaining cases it is left for a later
                    // page.
                    if (mASMeasurementsList != null && mASMeasurementsList.size() > 0 && updatedMeasurement != null) {
                        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        try {
                            Date updatedDate = dateTimeFormat.parse(updatedMeasurement.getMeasurementDate());
                            Date oldestDate = dateTimeFormat.parse(mASMeasurementsList.get(mASMeasurementsList.size() - 1)
                                    .getMeasurementDate());
                            Date newestDate = dateTimeFormat.parse(mASMeasurementsList.get(0).getMeasurementDate());
                            // Finds the index of the record with the same id, or -1 when absent.
                            Iterator<ASMeasurement> iterator = mASMeasurementsList.iterator();
                            int index;
                            while (true) {
                                if (!iterator.hasNext()) {
                                    index = -1;
                                    break;
                                }
                                ASMeasurement measurement = iterator.next();
                                if (measurement.getASMeasurementId() == updatedMeasurement.getASMeasurementId()) {
                                    index = mASMeasurementsList.indexOf(measurement);
                                    break;
                                }
                            }
                            if (index > -1) {
                                mASMeasurementsList.remove(index);
                                noOfMeasurements--;
                                if (mASMeasurementsList.size() > 0) {
                                    if (updatedDate.getTime() > newestDate.getTime()) {
                                        mASMeasurementsList.add(0, updatedMeasurement);
                                        noOfMeasurements++;
                                    } else if (updatedDate.getTime() < oldestDate.getTime() && (mASMeasurementsList.size() % 10
                                            != 0 || mASMeasurementsList.size() == noOfMeasurements)) {
                                        mASMeasurementsList.add(mASMeasurementsList.size() - 1, updatedMeasurement);
                                        noOfMeasurements++;
                                        Collections.sort(mASMeasurementsList);
                                    } else if (mASMeasurementsList.size() % 10 != 0) {
                                        mASMeasurementsList.add(updatedMeasurement);
                                        noOfMeasurements++;
                                        Collections.sort(mASMeasurementsList);
                                    }
                                } else {
                                    mASMeasurementsList.add(updatedMeasurement);
                                    noOfMeasurements++;
                                }
                            }
                            // The overview shows whatever now sits at the current position.
                            setInitialData(currentPosition);
                            enableDisableArrows();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    try {
                        // Same day and same record: refresh in place, otherwise reload the graph data
                        if (updatedMeasurement != null && dateFormat.parse(updatedMeasurement.getMeasurementDate()).getTime()
                                == dateFormat.parse(mActivityItems.get(dataListPosition).measurement.getMeasurementDate()).getTime()
                                && updatedMeasurement.getASMeasurementId()
                                == mActivityItems.get(dataListPosition).measurement.getASMeasurementId()) {
                            // For the same day and the same id, the chart is rebuilt on mHandler
                            // and the row is replaced in place; only the date part of each
                            // timestamp is compared.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setGoalUnitAndValue();
                                    setTargetLine();
                                    fillData(currentSelectedGraph);
                                    createChart();
                                }
                            });
                            mActivityItems.get(dataListPosition).measurement = updatedMeasurement;
                            mAdapter.notifyDataSetChanged();
                        } else {
                            // A changed date can move the record to another tab, so the ranges are
                            // fetched again with the selected tab kept.
                            isRecordDateUpdated = true;
                            new FetchGraphMeasurementTask()
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{currentGraphType});
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if (operation.equals("Delete")) {
                    if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {
                        // Delete: the record is removed from the overview list by id and from the
                        // rows by the position the detail screen returned.
                        int deletedId = extras.getInt("id");
                        try {
                            if (mASMeasurementsList != null) {
                                Iterator<ASMeasurement> iterator = mASMeasurementsList.iterator();
                                int index;
                                while (true) {
                                    if (!iterator.hasNext()) {
                                        index = -1;
                                        break;
                                    }
                                    ASMeasurement measurement = iterator.next();
                                    if (measurement.getASMeasurementId() == deletedId) {
                                        index = mASMeasurementsList.indexOf(measurement);
                                        break;
                                    }
                                }
                                if (index > -1) {
                                    mASMeasurementsList.remove(index);
                                    noOfMeasurements--;
                                }
                                if (noOfMeasurements > 0) {
                                    // When the deleted record was the one shown, the overview
                                    // steps one toward newer unless it was already the newest
                                    // (index 0). A newer record deleted shifts the shown one down
                                    // by one.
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
                            // The ranges are fetched again with the tab kept, since the deleted
                            // record may have been the only one in its tab.
                            isRecordDateUpdated = true;
                            mActivityItems.remove(dataListPosition);
                            mAdapter.notifyDataSetChanged();
                            new FetchGraphMeasurementTask()
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{currentGraphType});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // The spinners are set back to the current mode and measure; a changed selection fires
            // their listeners.
            setSpinnerGraphMode();
            setSpinnerGraphType();
        }
    }

    /**
     * Next is off at position 0, the newest record. Previous is off when position + 1 equals the
     * stored total, e.g. at position 24 of 25 records.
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

    @Subscribe
    public void onAS80DataTransferFinish(ActivitySensorDataTransfered dataTransfered) {
        // After a sensor data transfer everything is reloaded from the newest record on the main
        // thread, as for a new record.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log.debug(TAG + " onAS80DataTransferFinish() called");
                currentPosition = 0;
                lastSelectedTab = 0;
                currentTab = 0;
                overViewCurrentMeasurementId = -1;
                requestFrom = Enumeration.DataRequestedFrom.OVERVIEW.getValue();
                initOverviewLayout();
                initFilterGraphDataListLayout();
                setSpinnerGraphMode();
                setSpinnerGraphType();
            }
        });
    }

	/**
	 * Reacts to data and settings updates. For data: with nothing stored, all lists, tabs and
	 * series are cleared. Otherwise the overview reloads either the range from its oldest loaded
	 * record to the end of the latest day, keeping the shown record, or the first page; the graph
	 * ranges are then fetched again with the tab kept. For settings, each changed-flag is handled
	 * and then cleared.
	 */
	@Subscribe
	public void onOverviewDataUpdate(final OverviewDataUpdateEvent aEvent) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (aEvent.isActivityDataUpdated()) {

					requestFrom = Enumeration.DataRequestedFrom.OVERVIEW.getValue();
					Calendar mCalendar = Calendar.getInstance();
					SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

					strLastTimestamp = mActivitySensorDataHelper
							.getLastActivityMeasurementTimestamp();
					noOfMeasurements = mActivitySensorDataHelper.getMeasurementsCount();

					if ((strLastTimestamp == null || strLastTimestamp.equals(""))
							|| noOfMeasurements == 0) {

						mASMeasurementsList.clear();
						clearActivityItems();

						graphDateClassesForDay.clear();
						graphDateClassesForMonth.clear();
						graphDateClassesForWeek.clear();
						graphDateClassesForYear.clear();

						mTimeSeries1.clear();
						mTimeSeries2.clear();
						mTimeSeries3.clear();

						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								hideTextViewForNoData();
								mAdapter.notifyDataSetChanged();
								mTabLayout.removeAllTabs();
								mChart.repaint();
							}
						});
					} else {

						if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {
							String mStrBpMeasureDate = mASMeasurementsList
									.get(mASMeasurementsList.size() - 1).getMeasurementDate();

							// Remembered so that FetchActivityMeasurementTaskBetweenDates can
							// return to the same record after the reload.
							overViewCurrentMeasurementId =mASMeasurementsList.get(currentPosition).getASMeasurementId();
							GraphDateClass mGraphDateClass=new GraphDateClass();
							try {
									//from the mASMeasurementsList use the last date to fetch the data for the datalist

									mCalendar.setTime(mSimpleDateFormat.parse(mStrBpMeasureDate));
									mGraphDateClass.setStartDate(mSimpleDateFormat.format(mCalendar.getTime()));

									// The end is the end of the latest record's day, so every
									// record up to then is included.
									mCalendar.setTime(mSimpleDateFormat.parse(strLastTimestamp));
									mCalendar.setTime(GraphDatalistHelper.getMaximumOfDay(mCalendar.getTime()));
									mGraphDateClass.setEndDate(mSimpleDateFormat.format(mCalendar.getTime()));

									new FetchActivityMeasurementTaskBetweenDates()
											.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
													mGraphDateClass);
							} catch (Exception e) {
								e.printStackTrace();
							}

						} else {
							// Nothing loaded yet: fetch the first page of 10 ending at the end of
							// the latest day.
							MeasurementParam mParam = new MeasurementParam();
							mParam.setId(-1);
							mParam.setLimit(10);

							try {
								mCalendar.setTime(mSimpleDateFormat.parse(strLastTimestamp));
								mCalendar.setTime(GraphDatalistHelper.getMaximumOfDay(mCalendar.getTime()));
								mParam.setMeasurementDate(mSimpleDateFormat.format(mCalendar.getTime()));
								new FetchActivityMeasurementTask()
										.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
												mParam);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// Query the graph information

						isRecordUpdatedForGraphAndDatalist = true;
						new FetchGraphMeasurementTask()
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
					}

					// The spinners are resynced after the data reload.
					setSpinnerGraphMode();
					setSpinnerGraphType();
				}

				/*
				 * Settings were changed: update the labels and formats of the views
				 */
				if (aEvent.isSettingsUpdated()) {

					boolean isDataChanged = false;
					boolean isDateChanged = false;
					// Language change: the captions switch to the new language, then the number
					// formats are shifted and the overview values reformatted.
					if (Constants.isLanguageChanged) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateViewForOverview();
								updateViewForGraph();
								updateViewForDataList();
								updateViewForStickyHeader();

								initDecimalFormat(false);
								changeDecimalFormatForLabels();
							}
						});

						// Flags are cleared here so the next event does not redo the work.
						Constants.isLanguageChanged = false;
						isDataChanged = true;
					}

					if (Constants.isDateFormatChanged) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Date format change: the tab texts are regenerated for the same
								// first start and last end, then the axis labels are rebuilt from
								// graphDatas without a new query.
								if (mTabLayout != null && mTabLayout.getTabCount() > 0) {

									ArrayList<String> graphIndicatorDates = mActivitySensorDataHelper.getActivitySensorDates(Constants.USER_ID);
									ArrayList<GraphDateClass> mGraphDateClassesForTabView = new ArrayList<>();

									if (currentGraphModeText.equals("Day")) {
										mGraphDateClassesForTabView = GraphDatalistHelper.
												generateTabLabelsForRecords(currentGraphModeText,
														graphDateClassesForDay.get(0).getStartDate(),
														graphDateClassesForDay.get(graphDateClassesForDay.size() - 1).getEndDate(),
														graphIndicatorDates);
									}

									if (currentGraphModeText.equals("Week")) {
										mGraphDateClassesForTabView = GraphDatalistHelper
												.generateTabLabelsForRecords(currentGraphModeText,
														graphDateClassesForWeek.get(0).getStartDate(),
														graphDateClassesForWeek.get(graphDateClassesForWeek.size() - 1).getEndDate(),
														graphIndicatorDates);
									}

									if (currentGraphModeText.equals("MONTH")) {
										mGraphDateClassesForTabView = GraphDatalistHelper
												.generateTabLabelsForRecords(currentGraphModeText,
														graphDateClassesForMonth.get(0).getStartDate(),
														graphDateClassesForMonth.get(graphDateClassesForMonth.size() - 1).getEndDate(),
														graphIndicatorDates);
									}

									if (currentGraphModeText.equals("Year")) {
										mGraphDateClassesForTabView = GraphDatalistHelper
												.generateTabLabelsForRecords(currentGraphModeText,
														graphDateClassesForYear.get(0).getStartDate(),
														graphDateClassesForYear.get(graphDateClassesForYear.size() - 1).getEndDate(),
														graphIndicatorDates);
									}


									for (int i = 0; i < mGraphDateClassesForTabView.size(); i++) {
										mTabLayout.getTabAt(i).setText(mGraphDateClassesForTabView.get(i).getShowDate());
									}

									setXLabelsAfterChange(graphDatas, currentGraphModeText);
									setYAxisLabelsAfterChange(graphDatas, currentGraphModeText);
								}
							}
						});

						Constants.isDateFormatChanged = false;
						isDataChanged = true;
						isDateChanged = true;
					}

					// A time format change only marks the date and rows for refresh.
					if (Constants.isTimeFormatChanged) {
						Constants.isTimeFormatChanged = false;
						isDataChanged = true;
						isDateChanged = true;
					}

					if (Constants.isUnitFormatChanged) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Unit change: the spinner texts gain the new unit, a distance
								// graph is reloaded, and the overview's distance caption switches
								// between km and mile.
								updateViewForGraph();
								// when units are changed reload the data in the graph
								if (currentSelectedGraph == "Distance") {
									isGraphReset = true;
									fillData(currentSelectedGraph);
								}
								if (tvCurrentDistanceText!=null) {
									if (Constants.METRIC_FORMAT.equals("Metric")) {
										tvCurrentDistanceText.setText(R.string.lbl_Route_km);
									} else
										tvCurrentDistanceText.setText(R.string.lbl_Route_mile);
								}
							}
						});

						Constants.isUnitFormatChanged = false;
						isDataChanged = true;
					}

					if (isDateChanged) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Shows the current record's date again in the new format.
								if (mASMeasurementsList != null && currentPosition < mASMeasurementsList.size()) {
									setDate(mASMeasurementsList.get(currentPosition));
								}
							}
						});
					}

					// Rows are redrawn with the new date format only when record rows exist beyond
					// the three fixed ones.
					if (isDataChanged && mActivityItems != null && mActivityItems.size() > 3) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mAdapter.setDateFormat();
								mAdapter.notifyDataSetChanged();
							}
						});
					}
				}

			}
		});
	}

	/**
	 * Shows the record's date in the user's format; only the yyyy-MM-dd part is read, and a parse
	 * failure clears the text.
	 */
	private void setDate(ASMeasurement mActivitySensorMeasurement) {
		if (tvMeasurementTimestamp != null) {
			String lastmeasurmentDateTime = mActivitySensorMeasurement.getMeasurementDate();

			if (!lastmeasurmentDateTime.equals("")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				try {
					Date dateObj = sdf.parse(lastmeasurmentDateTime);
					sdf = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
					String outputDate = sdf.format(dateObj);

					if(tvMeasurementTimestamp != null) {
						tvMeasurementTimestamp.setText(outputDate);
					}
				} catch (Exception e) {
					Log.e(TAG,"setDate()",e);
					tvMeasurementTimestamp.setText("");
				}
			}
		}
	}

	/**
	 * Rebuilds only the x text labels for the current tab after a settings change, leaving the
	 * series, goal points and axis bounds as they are. The averages are walked from last to first
	 * as in setXAxisLabels, the last supplying the start and the first the end.
	 */
	private void setXLabelsAfterChange(ArrayList<ActivitySensorAverage> asAverages, String filterText) {
		try {
			mRenderer.clearXTextLabels();
			int i = 1;
			int sizeOfdata = asAverages.size();
			int indexInList = sizeOfdata - 1;
			Date startDate = null, endDate = null;
			Date tempDate;
			for (int j = indexInList; j >= 0; j--, i++) {
				ActivitySensorAverage asAverage = asAverages.get(j);
				try {
					tempDate = null;
					if (filterText.equals("Day")
							|| filterText.equals("Week")
							|| filterText.equals("MONTH")) {
						if (currentGraphMode == 2)
							tempDate = new SimpleDateFormat(
									"MM-yyyy", Locale.getDefault()).parse(asAverage.getDate());
						else if (currentGraphMode == 3)
							// Years
							tempDate = (Date) GraphUtilities.getYearsStartEndDate(asAverage.getYear()).get(0);
						else
							tempDate = new SimpleDateFormat(
									"yyyy-MM-dd", Locale.getDefault()).parse(asAverage.getDate());
					} else if (filterText.equals("Year")) {
						if (currentGraphMode == 2 || currentGraphMode == -1) {
							tempDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(asAverage.getDate());
						} else if (currentGraphMode == 3)// Years
							tempDate = (Date) GraphUtilities.getYearsStartEndDate(asAverage.getYear()).get(0);
						else {
							tempDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(asAverage.getDate());
						}

					}
					if (i == 1) {
						startDate = tempDate;
					} else {
						endDate = tempDate;
					}
				} catch (Exception e) {
					Log.e(TAG, "setXLabelsAfterChange()", e);
					log.error("setXLabelsAfterChange() - ", e);
				}
			}
			// a single entry is both start and end of the range
			if (indexInList == 0) {
				endDate = startDate;
			}
			List<Long> xYearMonthlyLables;
			long xDaysSteps;
			// Same steps as setXAxisLabels: 31, 7, 372 or 1 day, in milliseconds.
			if (currentGraphMode == 2) {
				xDaysSteps = 1000L * 60 * 60 * 24 * 31;
			} else if (currentGraphMode == 1) {
				xDaysSteps = 1000L * 60 * 60 * 24 * 7;
			} else if (currentGraphMode == 3) {
				xDaysSteps = 1000L * 60 * 60 * 24 * 372;
			} else {
				xDaysSteps = 1000L * 60 * 60 * 24 * 1;
			}

			if (currentGraph.equals("Day")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				Date endtDate = null;
				try {
					String strDate = sdf.format(endDate);
					endtDate = sdf.parse(strDate);
				} catch (ParseException e) {
					Log.e(TAG, "setXLabelsAfterChange()", e);
					log.error("setXLabelsAfterChange() - ", e);
				}

				// 1000 × 60 × 60 × 24 = 86,400,000, which fits in an int.
				xYearMonthlyLables = GraphUtilities
						.generateDateLables(startDate, endtDate, (1000 * 60 * 60 * 24),
								xDaysSteps);

				String s =Constants.DATE_FORMAT;
				if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
					s = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
				} else {
					s = Constants.DATE_FORMAT.substring(0,5);
				}

				SimpleDateFormat sdf2 = new SimpleDateFormat(s.replace("yyyy","yy"), Locale.getDefault());
				for (long indexDate : xYearMonthlyLables) {
					mRenderer.addXTextLabel(indexDate, sdf2.format(new Date(indexDate)));
				}
			} else if (currentGraph.equals("Week")) {

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				xYearMonthlyLables = new ArrayList<>();
				try {
					Date strDate = sdf.parse(graphDateClassesForWeek.get(currentTab).getStartDate());
					Date endDate1 = sdf.parse(graphDateClassesForWeek.get(currentTab).getEndDate());
					xYearMonthlyLables.addAll(GraphUtilities.generateDateLables(strDate, endDate1, 1000
							* 60 * 60 * 24 * 7, xDaysSteps));
				} catch (ParseException e) {
					Log.e(TAG, "setXLabelsAfterChange()", e);
					log.error("setXLabelsAfterChange() - ", e);
				}
				String s =Constants.DATE_FORMAT;
				if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
					s = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
				} else {
					s = Constants.DATE_FORMAT.substring(0,5);
				}
				SimpleDateFormat sdf2 = new SimpleDateFormat(s.replace("yyyy","yy"), Locale.getDefault());
				for (long indexDate : xYearMonthlyLables) {
					mRenderer.addXTextLabel(indexDate, sdf2.format(new Date(indexDate)));
				}
			} else if (currentGraph.equals("MONTH")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				Calendar mCalendar = Calendar.getInstance();
				xYearMonthlyLables = new ArrayList<>();
				try {
					Date strDate = sdf.parse(graphDateClassesForMonth.get(currentTab).getStartDate());
					Date endDate1 = sdf.parse(graphDateClassesForMonth.get(currentTab).getEndDate());

					// number of days in the start month
					mCalendar.setTime(strDate);
					// Days in the start month: with 30 days and an end on the 30th, 30 − 30 + 1
					// puts the start on the 1st.
					int monthStartDate = mCalendar.getActualMaximum(Calendar.DATE);

					// step back from the end date by that many days
					int monthEndDate =0;
					mCalendar.setTime(endDate1);
					monthEndDate = mCalendar.get(Calendar.DATE);
					mCalendar.set(Calendar.DATE, monthEndDate - monthStartDate + 1);

					xYearMonthlyLables.addAll(GraphUtilities.generateDateLables(mCalendar.getTime(),
							endDate1, 1000L * 60 * 60 * 24 * 31, xDaysSteps));
				} catch (ParseException e) {
					Log.e(TAG, "setXLabelsAfterChange()", e);
					log.error("setXLabelsAfterChange() - ", e);
				}
				String s =Constants.DATE_FORMAT;
				if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
					s = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
				} else {
					s = Constants.DATE_FORMAT.substring(0,5);
				}
				SimpleDateFormat sdf2 = new SimpleDateFormat(s.replace("yyyy","yy"), Locale.getDefault());
				for (int index = 0; index < xYearMonthlyLables.size(); index++) {
					// Every sixth label gets text, as in setXAxisLabels.
					if (index % 6 == 0) {
						mRenderer.addXTextLabel(xYearMonthlyLables.get(index),
								sdf2.format(new Date(xYearMonthlyLables.get(index))));
					} else {
						mRenderer.addXTextLabel(xYearMonthlyLables.get(index), "");
					}
				}
			} else if (currentGraph.equals("Year")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				xYearMonthlyLables = new ArrayList<>();
				Calendar mCalendar = Calendar.getInstance();
				try {
					Date strDate = sdf.parse(graphDateClassesForYear.get(currentTab).getStartDate());

					mCalendar.setTime(sdf.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
					// The end moves to the first day of its month, as in setXAxisLabels.
					mCalendar.set(Calendar.DATE, mCalendar.getActualMinimum(Calendar.DATE));
					Date endDate1 = mCalendar.getTime();

					xYearMonthlyLables.addAll(GraphUtilities.generateDateLables(strDate, endDate1, 1000L * 60
							* 60 * 24 * 31, xDaysSteps));
				} catch (ParseException e) {
					Log.e(TAG, "setXLabelsAfterChange()", e);
					log.error("setXLabelsAfterChange() - ", e);
				}
				String s = GraphDatalistHelper.getYearFormat(2, 2, 0);
				SimpleDateFormat sdf2 = new SimpleDateFormat(s, Locale.getDefault());
				for (int index = 0; index < xYearMonthlyLables.size(); index++) {
					if (index % 2 == 0) {
						mRenderer.addXTextLabel(xYearMonthlyLables.get(index),
								sdf2.format(new Date(xYearMonthlyLables.get(index))));
					} else {
						mRenderer.addXTextLabel(xYearMonthlyLables.get(index), "");
					}
				}
			}
			mRenderer.setXLabels(0);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "setXLabelsAfterChange()", e);
		}
	}

	/**
	 * Computes the same y scale as setYAxisLabels for the current averages, then repaints the
	 * chart. Eleven or more labels are thinned by dropping every other one.
	 */
	public void setYAxisLabelsAfterChange(
			ArrayList<ActivitySensorAverage> alActivityMeasurementAverage,
			String str) {
		List<Double> allData = new ArrayList<>();
		if (alActivityMeasurementAverage.size() > 0) {
			for (ActivitySensorAverage activitySensorAverage : alActivityMeasurementAverage) {
					if (currentSelectedGraph.equals("Steps")) {
					allData.add((double) (activitySensorAverage.getStepsWalked()
							+ activitySensorAverage.getStepsRun()));
					allData.add((double) 0);
				} else if (currentSelectedGraph.equals("Distance")) {
					if (Constants.METRIC_FORMAT.equals("Metric")) {
						allData.add(activitySensorAverage.getNormalDistanceKm()
								+ activitySensorAverage.getIntensiveDistanceKm());
					} else {
						allData.add(activitySensorAverage.getNormalDistanceMiles()
								+ activitySensorAverage.getIntensiveDistanceMiles());
					}
					allData.add((double) 0);
				} else if (currentSelectedGraph.equals("Duration")) {
					allData.add((activitySensorAverage.getNormalDuration() + activitySensorAverage
							.getIntensiveDuration()) / 60.0);
					allData.add((double) 0);
				} else if (currentSelectedGraph.equals("Calorie")) {
					allData.add((double) (activitySensorAverage
							.getCalConsumption() * 1000.0));
					allData.add((double) 0);
				}
			}
			if (alActivityMeasurementAverage.size() > 0) {
					if ((currentSelectedGraph.equals("Steps") && goalUnit == GoalUnit.Steps.getValue())
						|| (currentGraph.equals("Calorie") && goalUnit == GoalUnit.Calories.getValue())) {
					allData.add((double) goal);
				}
			}
			if (currentSelectedGraph.equals("Duration")) {
				int[] nValues = GraphUtilities.getYAxisMaxAndMinValues(0,
						((int) MathHelper.minmax(allData)[1]), 0);
				if (nValues != null) {
					int yMin = nValues[0];
					int yMax = nValues[1];
					int numberOfLabels = nValues[2];
					mRenderer.setYAxisMin(yMin);
					mRenderer.setYAxisMax(yMax);
					List<Double> yLabels = GraphUtilities.getLabels(yMin, yMax,
							numberOfLabels);

						mRenderer.clearYTextLabels();

					if (yLabels.size() < 11) {
						for (double d : yLabels) {
							mRenderer
									.addYTextLabel(
											d,
											Utilities
													.convertMinutesIntoTime(
															(int) Math.round(d),
															true) + "  ");
						}
					} else {
						List<Double> newLabels = GraphUtilities
								.removeOddLabels(yLabels);
						for (double d : newLabels) {
							mRenderer
									.addYTextLabel(
											d,
											Utilities
													.convertMinutesIntoTime(
															(int) Math.round(d),
															true) + "  ");
						}
					}
				} else {
						mTimeSeries1.clear();
					mTimeSeries2.clear();
					mRenderer.clearXTextLabels();
					mRenderer.clearYTextLabels();
				}

			} else {
				// Calculate scale values for Y axis dynamically.
				double[] maxAndMDoubles = MathHelper.minmax(allData);
				double[] nValues = GraphUtilities.getYAxisMaxAndMinValues(
						maxAndMDoubles[0], maxAndMDoubles[1]);
				if (nValues != null) {
					double yMin = nValues[0];
					double yMax = nValues[1];
					double interval = nValues[2];
					mRenderer.setYAxisMin(yMin);
					mRenderer.setYAxisMax(yMax);

					List<Double> yLabels = MathHelper.getLabels(yMin, yMax,
							(int) Math.round(yMax / interval));

					if (yLabels.size() < 11) {

							List<String> strYLabels = new ArrayList<String>();
						for (double d : yLabels) {
							strYLabels.add(newDecimalFormat.format(d));
						}
							mRenderer.clearYTextLabels();
						for (String str1 : strYLabels) {
							mRenderer.addYTextLabel(
									yLabels.get(strYLabels.indexOf(str1)),
									str1 + "  ");
						}
					} else {
						List<Double> newLabels = GraphUtilities
								.removeOddLabels(yLabels);
						List<String> strYLabels = new ArrayList<String>();
						for (double d : newLabels) {
							strYLabels.add(newDecimalFormat.format(d));
						}
							mRenderer.clearYTextLabels();
						for (String str1 : strYLabels) {
							mRenderer.addYTextLabel(
									newLabels.get(strYLabels.indexOf(str1)),
									str1 + "  ");
						}
					}

				} else {
						mTimeSeries1.clear();
					mTimeSeries2.clear();
					mTimeSeries3.clear();
					mRenderer.clearXTextLabels();
					mRenderer.clearYTextLabels();
				}
			}
		} else {
				mTimeSeries1.clear();
			mTimeSeries2.clear();
			mTimeSeries3.clear();
			mRenderer.clearXTextLabels();
			mRenderer.clearYTextLabels();
		}
		// removing y labels
		mRenderer.setYLabels(0);
		// repainting graph
		mChart.repaint();

	}

	/**
	 * Views of one record row, kept as the row view's tag so a recycled row skips the lookups.
	 */
	static class ActivityItemHolder {
		TextView date;
		TextView steps;
		TextView target;
		LinearLayout layoutArrow;
		LinearLayout layout;
	}

  	/**
  	 * Draws the list. Fixed rows are inflated once, when their view is first created, and that
  	 * creation sets the fragment's layout fields and runs its setup methods. Record rows are
  	 * filled from their measurement each time they are drawn, and tapping one opens its detail
  	 * screen.
  	 */
  	private class ActivityListAdapter extends ArrayAdapter<ActivityItem>
			implements View.OnClickListener {

		/**
		 * dateFormat1 reads the date part of stored timestamps; dateFormat2 shows it in the user's
		 * format and is rebuilt by setDateFormat after a format change.
		 */
		private final SimpleDateFormat dateFormat1 = new SimpleDateFormat(
				"yyyy-MM-dd", Locale.getDefault());
		private  SimpleDateFormat dateFormat2 = new SimpleDateFormat(
				Constants.DATE_FORMAT, Locale.getDefault());
		/**
		 * Scratch values for the row being drawn.
		 */
		private String strSteps = "";
		private String temp = "";
		private Date activityDate = null;

		private Context mContext;
		private List<ActivityItem> mItems;
		private LayoutInflater mInflater;
		private int oddRowBackground = 0;
		private int evenRowBackground = 0;
		private int color;

		public ActivityListAdapter(Context context, List<ActivityItem> items) {
			super(context, R.layout.activity_sensor_data_portrait_list_item_new,
					items);
			this.mContext = context;
			this.mItems = items;

			this.mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Colors used for alternating rows.
			this.oddRowBackground = getActivity().getResources().getColor(
					R.color.overview_datalist_list_even_row_background);
			this.evenRowBackground = getActivity().getResources().getColor(
					R.color.ilink_white);
		}

		/**
		 * Four view types keep recycled views within their own kind, so an overview view is never
		 * reused for a record row.
		 */
		@Override
		public int getViewTypeCount() {
			return ActivityItem.NUMBER_OF_VIEWS;
		}

		/**
		 * The type stored in the item decides the layout.
		 */
		@Override
		public int getItemViewType(int position) {
			ActivityItem item = mItems.get(position);
			return item.viewType;
		}

		/**
		 * Called after a date format change; the next redraw uses the new pattern.
		 */
		public void setDateFormat() {
			this.dateFormat2 = new SimpleDateFormat(Constants.DATE_FORMAT,
					Locale.getDefault());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ActivityItemHolder holder = null;
			View v = convertView;
			ActivityItem currentItem = mItems.get(position);

			// Inflation and setup happen only for a new view; a recycled fixed row keeps its
			// content and does not run setup again.
			if (v == null) {
				holder = new ActivityItemHolder();

				if (currentItem.viewType == ActivityItem.OVERVIEW) {
					v = mInflater.inflate(
							R.layout.activity_overview_layout, parent, false);
						mOverviewLayout = (LinearLayout) v
							.findViewById(R.id.layoutOverview);
					initOverviewLayout();
				} else if (currentItem.viewType == ActivityItem.GRAPH) {
					v = mInflater.inflate(R.layout.activity_graph_layout,
							parent, false);
						mGraphLayout = (LinearLayout) v
							.findViewById(R.id.graphRootLayout);
					initFilterGraphDataListLayout();
				} else if (currentItem.viewType == ActivityItem.LIST_HEADER) {
					v = mInflater.inflate(R.layout.activity_list_header_layout,
							parent, false);
						mDataHeaderLayout = (LinearLayout) v
							.findViewById(R.id.layoutDatalistHeaderActivity);
					initializeDatalistVariables();

				} else if (currentItem.viewType == ActivityItem.LIST) {
					v = mInflater
							.inflate(
									R.layout.activity_sensor_data_portrait_list_item_new,
									parent, false);

					holder.date = (TextView) v.findViewById(R.id.label_date);
					holder.steps = (TextView) v.findViewById(R.id.label_steps);
					holder.target = (TextView) v.findViewById(R.id.label_target);
					holder.layoutArrow = (LinearLayout) v
							.findViewById(R.id.layoutGridArrow);
					holder.layout = (LinearLayout) v
							.findViewById(R.id.activityListRootLayout);
				}

				// Every view gets a holder as its tag, but only record rows fill it.
				v.setTag(holder);

			} else {
				if (currentItem.viewType == ActivityItem.LIST)
					holder = (ActivityItemHolder) v.getTag();
			}

			if (currentItem.viewType == ActivityItem.LIST) {
				// -- Objective --
				// Here we set the data to the view.
				// -- Objective End --

				String dateStr = "";
				try {
					dateStr = currentItem.measurement.getMeasurementDate();
					// Reads the stored timestamp's date part and shows it in the user's date
					// format.
					activityDate = dateFormat1.parse(dateStr);
					dateStr = dateFormat2.format(activityDate);
					// Steps are shown with grouping for the app language, e.g. 12345 as 12,345 in
					// English.
					temp = currentItem.measurement.getTotalSteps() + "";
					if (temp != null && temp.length() > 0)
						strSteps = temp;
					else
						strSteps = "-";
				} catch (ParseException e) {
					Log.e(TAG, "getView()", e);
					log.error("getView() - ", e);
				}

				/* Date */
				if (position % 2 != 0) {
					// Even row background.
					color = this.evenRowBackground;
				} else {
					// Odd row background.
					color = this.oddRowBackground;
				}

				// Row color alternates by list position, which includes the fixed rows: the first
				// record row, at position 3, gets the evenRowBackground color.
				holder.date.setBackgroundColor(color);
				holder.date.setText(dateStr);

				/* Steps */
				if (strSteps.equals("-"))
					holder.steps.setText(strSteps);
				else
					holder.steps.setText(String.format(
							Utilities.getLocale(Constants.LANGUAGE), "%,.0f",
							Double.valueOf(strSteps)));

				holder.steps.setBackgroundColor(color);

				/* Target */
				int percentageToSet = 0;
				// Same rule as calculateAchieved, except that any unit other than steps uses the
				// calorie formula: 0.35 consumption against a goal of 500 gives 70%.
				int goalUnit = currentItem.measurement.getGoalUnit();
				if (goalUnit == GoalUnit.Steps.getValue()) {
					if (currentItem.measurement.getGoal() > 0) {
						percentageToSet = ((currentItem.measurement
								.getTotalSteps()) * 100)
								/ currentItem.measurement.getGoal();
					}
				} else {
					if (currentItem.measurement.getCalorieGoal() > 0) {
						percentageToSet = (int) ((currentItem.measurement
								.getDailyCalConsumption()
								* 100.0
								* 1000.0 / currentItem.measurement
								.getCalorieGoal()));
					}
				}

				// A calorie goal of 0 shows '-' instead of a percentage.
				if (goalUnit == GoalUnit.Calories.getValue()
						&& (currentItem.measurement.getCalorieGoal() == 0)) {
					holder.target.setText("-");
				} else {
					holder.target.setText(String.format(
							Utilities.getLocale(Constants.LANGUAGE), "%,.0f",
							Double.valueOf(percentageToSet))
							+ "%");
				}
				holder.target.setBackgroundColor(color);
				holder.layoutArrow.setBackgroundColor(color);

					// Taps on the row's root layout reach onClick below.
					holder.layout.setOnClickListener(this);
			}
			return v;
		}

		/**
		 * Opens a record's detail screen for request code 1020, passing the record's list position
		 * so onActivityResult can update or remove the same row. The screen depends on the device
		 * id and, for device id 0, on the first two characters of the source.
		 */
		@Override
		public void onClick(View v) {
			// -- Objective -- Here we are getting the position of list view row
			// when a user clicks on it.
			int position = -1;
			// Only the row root view maps to a position; any other view returns without action.
			if (v.getId() == R.id.activityListRootLayout)
				position = ((mActivityList).getPositionForView(v));
			// -- Objective End --

			if (position == -1)
				return;

			ActivityItem item = mItems.get(position);
			ASMeasurement measurement = item.measurement;

			String source;

			Constants.activityContext = getActivity();
			// For device id 0, sources starting with PC or WE open the listing screen, and others
			// open the edit screen.
			source = measurement.getSource().substring(0, 2);
			Log.e("sourcePrefix : ", "" + source);
			int deviceType = measurement.getDeviceId();
			Log.e("deviceId : ", deviceType + "");
			if (deviceType == 0) {
				if (source.equals("PC") || source.equals("WE")) {
					Intent goIntent_PC = new Intent(getActivity(),
							AS50DataListingPortrait.class);
					goIntent_PC.putExtra("id",
							measurement.getASMeasurementId());
					goIntent_PC.putExtra("measurementId",
							measurement.getASMeasurementId());
					goIntent_PC.putExtra("isUpdatedRecord", true);
					goIntent_PC.putExtra(
							"orientation", 0);
					goIntent_PC.putExtra("measurementSource",
							measurement.getSource());
					goIntent_PC.putExtra("dataListPositionActivity", position);

					getActivity().startActivityForResult(goIntent_PC,
								1020);

				} else {
					// The edit screen opens on the record's first detail entry; with no detail
					// entries nothing opens.
					ArrayList<ASMeasurementDetail> alMeasurementDetail = mActivitySensorDataHelper
							.getAllMeasurementDetailsByASMeasurementMasterId(measurement
									.getASMeasurementId());

					if (alMeasurementDetail != null
							&& alMeasurementDetail.size() > 0) {

						int measurementDetailId = alMeasurementDetail.get(0)
								.getASMeasurementDetailId();

						Intent intent = new Intent(getActivity(),
								ActivityUpdateData.class);

						intent.putExtra("isUpdatedRecord", true);
						intent.putExtra("id", measurementDetailId);
						intent.putExtra("measurementId",
								measurement.getASMeasurementId());
						intent.putExtra("orientation", 0);
						intent.putExtra("measurementSource",
                                measurement.getSource());
						intent.putExtra("dataListPositionActivity", position);

						getActivity().startActivityForResult(
								intent, 1020);
					}
				}
			} else if (deviceType == HealthCoachDeviceId.SAS75.getValue()) {
				// This device id also opens the edit screen on its first detail entry.
				ArrayList<ASMeasurementDetail> alMeasurementDetail = mActivitySensorDataHelper
						.getAllMeasurementDetailsByASMeasurementMasterId(measurement
								.getASMeasurementId());

				if (alMeasurementDetail != null
						&& alMeasurementDetail.size() > 0) {

					int measurementDetailId = alMeasurementDetail.get(0)
							.getASMeasurementDetailId();

					Intent intent = new Intent(getActivity(),
							ActivityUpdateData.class);
					intent.putExtra("isUpdatedRecord", true);
					intent.putExtra("id", measurementDetailId);
					intent.putExtra("orientation", 0);
					intent.putExtra("measurementId",
							measurement.getASMeasurementId());
					intent.putExtra("measurementSource",
                            measurement.getSource());
					intent.putExtra("dataListPositionActivity", position);

					getActivity().startActivityForResult(
							intent, 1020);
				}
			} else if (deviceType == Device.AS50.getValue()) {
				// This device id opens the listing screen directly.
				Intent detailsIntent = new Intent(getActivity(),
						AS50DataListingPortrait.class);
				detailsIntent.putExtra("id",
						measurement.getASMeasurementId());
				detailsIntent.putExtra("isUpdatedRecord", true);
				detailsIntent.putExtra("orientation", 0);
				detailsIntent.putExtra("measurementSource",
                        measurement.getSource());
				detailsIntent.putExtra("dataListPositionActivity", position);

				getActivity().startActivityForResult(detailsIntent,
						1020);

			}
		}
	}

	/**
	 * Refreshes the total count, binds the overview views and captions, then fetches the first
	 * page of 10 records ending at the end of the latest day. With no records the overview shows
	 * its empty state. Does nothing until the adapter has inflated the overview row.
	 */
	private void initOverviewLayout() {
		if (mOverviewLayout != null) {

			noOfMeasurements = mActivitySensorDataHelper
					.getMeasurementsCount();

			initializeOverviewVariables();
			updateViewForOverview();

			strLastTimestamp = getLastActivityMeasurementTimestamp();
			if (strLastTimestamp != null && strLastTimestamp != "") {

				MeasurementParam measurementParam = new MeasurementParam();
				measurementParam.setId(-1);
				measurementParam.setMeasurementDate(strLastTimestamp);
				measurementParam.setLimit(10);

				new FetchActivityMeasurementTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, measurementParam);
			} else {
				hideTextViewForNoData();
			}
		}
	}

	/**
	 * Sets up the graph row, then creates the slider animation step. Each run draws the bitmap at
	 * startAngle and, while it is below both achieved and 99, raises it by 1 and posts itself
	 * again. For 75 % that is 76 frames, about 1.5 s at 20 ms each, and anything above 99 stops at
	 * 99.
	 */
	private void initFilterGraphDataListLayout() {
		initializeGraphVariables();
		updateViewForGraph();

		runnable = new Runnable() {
			@Override
			public void run() {
				// No drawing happens after the fragment leaves its activity.
				if (isAdded()) {
					ivCurrentTargetActivityBackground
							.setImageBitmap(getScaleBitmap(startAngle));

					if (startAngle < achieved && startAngle < 99) {
						startAngle = startAngle + 1;
						callGetScale();
					}
				}
			}
		};

	}

	/**
	 * Removes every row after the three fixed ones by deleting index 3 repeatedly: a list of 10
	 * loses 7 rows.
	 */
	private void clearActivityItems() {
		if (mActivityItems != null
				&& mActivityItems.size() > ActivityItem.DEFAULT_SIZE) {
			// Remove all items beyond the default size.
			for (int i = mActivityItems.size(); i > ActivityItem.DEFAULT_SIZE; i--) {
				mActivityItems.remove(ActivityItem.DEFAULT_SIZE);
			}
		}
	}

	/**
	 * Appends one record row per measurement after the existing rows.
	 */
	private void addActivityItems(List<ASMeasurement> measurements) {
		for (ASMeasurement measurement : measurements) {
			mActivityItems.add(new ActivityItem(measurement,
					ActivityItem.LIST));
		}
	}

	/**
	 * Spinner selection follows the fields; an unknown value selects the last entry.
	 */
	private void setSpinnerGraphType() {
		if (currentSelectedGraph.equals("Steps")) {
			spinnerActivityGraphType.setSelection(0);
		} else if (currentSelectedGraph.equals("Calorie")) {
			spinnerActivityGraphType.setSelection(1);
		} else if (currentSelectedGraph.equals("Distance")) {
			spinnerActivityGraphType.setSelection(2);
		} else {
			spinnerActivityGraphType.setSelection(3);
		}
	}

	private void setSpinnerGraphMode() {
		if (currentGraphModeText.equals("Day")) {
			spinnerActivityGraphMode.setSelection(0);
		} else if (currentGraphModeText.equals("Week")) {
			spinnerActivityGraphMode.setSelection(1);
		} else if (currentGraphModeText.equals("MONTH")) {
			spinnerActivityGraphMode.setSelection(2);
		} else {
			spinnerActivityGraphMode.setSelection(3);
		}
	}

	/**
	 * Connect and disconnect events are received while resumed but change nothing here.
	 */
	@Subscribe
	public void onAS80DeviceConnected(
			AS80DeviceConnectedSuccessfully finishedEvent) {

	}

	@Subscribe
	public void onAS80DeviceDisconnected(AS80DeviceDisconnected finishedEvent) {

	}

    /**
     * Replaces the overview list with every record between the two dates (limit -1) and keeps the
     * same record in view. If the remembered id is found, it is shown there. Otherwise one record
     * gives position 0, and more records step the position one toward newer, capped at the last
     * index: 5 with 4 records becomes 4 and then 3. No records sets the count to 0.
     */
    private class FetchActivityMeasurementTaskBetweenDates extends AsyncTask<GraphDateClass, Void, ArrayList<ASMeasurement>> {

        protected ArrayList<ASMeasurement> doInBackground(GraphDateClass... params) {
            if (mActivitySensorDataHelper != null) {
                return mActivitySensorDataHelper.getActivityMeasurmentListFromStartDateToEndDate(params[0].getStartDate(), params[0].getEndDate(), -1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<ASMeasurement> result) {
            if (result != null && result.size() > 0) {
                int loadedCount = result.size();
                boolean isOverviewMeasurementFound = false;
                if (mASMeasurementsList == null) {
                    mASMeasurementsList = new ArrayList<>();
                }
                mASMeasurementsList.clear();
                mASMeasurementsList.addAll(result);

                for (ASMeasurement measurements : mASMeasurementsList) {
                    if (measurements.getASMeasurementId() == overViewCurrentMeasurementId) {
                        isOverviewMeasurementFound = true;
                        currentPosition = mASMeasurementsList.indexOf(measurements);
                        setInitialData(mASMeasurementsList.indexOf(measurements));
                        break;
                    }
                }
                if (!isOverviewMeasurementFound) {
                    if (loadedCount == 1) {
                        currentPosition = 0;
                    } else if (loadedCount > 1) {
                        if (currentPosition != 0) {
                            currentPosition--;
                            if (currentPosition >= loadedCount) {
                                currentPosition = loadedCount - 1;
                            }
                        }
                    }
                    setInitialData(currentPosition);
                }

            } else {
                noOfMeasurements = 0;
            }
            enableDisableArrows();
            if (mASMeasurementsList.size() <= 0) {
                hideTextViewForNoData();
            }
            requestFrom = -1;
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Loads one page of overview records. An id of -1 marks the first page, which replaces the
     * list; other pages are appended. The overview is refreshed only when requestFrom is OVERVIEW
     * or BOTH, showing the remembered record if found and the current position otherwise.
     */
    private class FetchActivityMeasurementTask extends AsyncTask<MeasurementParam, Void, ArrayList<ASMeasurement>> {

        private boolean isFirstPage = false;

        protected ArrayList<ASMeasurement> doInBackground(MeasurementParam... params) {
            isFirstPage = params[0].getId() == -1;
            if (mActivitySensorDataHelper != null) {
                return mActivitySensorDataHelper.getActivityMeasurmentListByMeasurementDate(params[0].getId(), params[0].getMeasurementDate(), params[0].getLimit());
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<ASMeasurement> result) {
            if (result != null && result.size() > 0 && mASMeasurementsList != null) {
                log.debug(TAG + " onPostExecute:result.size() " + result.size());
                log.debug(TAG + " onPostExecute:OVERVIEW_RECORDS_LIMIT 10");

                // Fewer than 10 results means no older page exists.
                if (result.size() < 10) {
                    disablePreviousButton();
                }
                if (isFirstPage) {
                    mASMeasurementsList.clear();
                }
                mASMeasurementsList.addAll(result);
                log.debug(TAG + " mASMeasurementsList.size() >= noOfMeasurements " + mASMeasurementsList.size() + " - noOfMeasurements - " + noOfMeasurements);
                // noOfMeasurements is the total stored count; once every record is
                // loaded, paging backwards stops.
                if (mASMeasurementsList.size() >= noOfMeasurements) {
                    disablePreviousButton();
                }
                if (requestFrom == Enumeration.DataRequestedFrom.OVERVIEW.getValue() || requestFrom == Enumeration.DataRequestedFrom.BOTH.getValue()) {
                    if (overViewCurrentMeasurementId != -1) {
                        // Each non-matching record before the match shows the current position,
                        // and the match then shows the remembered one, so that is what remains on
                        // screen.
                        for (ASMeasurement measurements : mASMeasurementsList) {
                            if (measurements.getASMeasurementId() == overViewCurrentMeasurementId) {
                                setInitialData(mASMeasurementsList.indexOf(measurements));
                                break;
                            } else {
                                setInitialData(currentPosition);
                            }
                        }
                    } else {
                        setInitialData(currentPosition);
                    }
                }
            } else {
                log.debug(TAG + " onPostExecute - result = null ");
                // Nothing older came back, so the position steps back by one, undoing the
                // increment made by the previous arrow.
                disablePreviousButton();
                currentPosition = currentPosition - 1;
            }
            enableDisableArrows();
            if (mASMeasurementsList.size() <= 0) {
                hideTextViewForNoData();
            }
            requestFrom = -1;
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Fetches the period ranges for currentGraphType and turns them into tabs for
     * currentGraphModeText, from the first range's date to today. After 50 ms it selects a tab and
     * rebuilds the chart; selecting a tab fires onTabSelected, which loads the tab's rows. With no
     * ranges the chart is emptied.
     */
    private class FetchGraphMeasurementTask extends AsyncTask<String, Void, ArrayList<GraphData>> {

        protected ArrayList<GraphData> doInBackground(String... params) {
            if (mActivitySensorDataHelper != null) {

                return mActivitySensorDataHelper.getActivityGraphHeaderRanges(Constants.USER_ID, params[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final ArrayList<GraphData> result) {
            // All four range lists are cleared before only the current mode's list is refilled.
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


            if (mTabLayout == null) {
                // Without the graph row's tab layout, a new one that is not on screen is created
                // so the code below can still run.
                mTabLayout = new CenteringTabLayout(getActivity());
            } else {
                mTabLayout.removeAllTabs();
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            if (result != null && result.size() > 0) {
                ArrayList<String> mActivitySensorDatesList = mActivitySensorDataHelper.getActivitySensorDates(Constants.USER_ID);
                ArrayList<GraphDateClass> arrayListGraphDateClass = new ArrayList<>();

                arrayListGraphDateClass.addAll(GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, result.get(0).getDate(), dateFormat.format(Calendar.getInstance().getTime()), mActivitySensorDatesList));
                // Walked backwards, so tab k and index k of the range list hold the same range.
                for (int i = arrayListGraphDateClass.size() - 1; i > -1; i--) {
                    if (currentGraphModeText.equals("Day")) {
                        graphDateClassesForDay.add(arrayListGraphDateClass.get(i));
                    } else if (currentGraphModeText.equals("Week")) {
                        graphDateClassesForWeek.add(arrayListGraphDateClass.get(i));
                    } else if (currentGraphModeText.equals("MONTH")) {
                        graphDateClassesForMonth.add(arrayListGraphDateClass.get(i));
                    } else if (currentGraphModeText.equals("Year")) {
                        graphDateClassesForYear.add(arrayListGraphDateClass.get(i));
                    }
                    TabLayout.Tab newTab = mTabLayout.newTab();
                    newTab.setTag(i);
                    newTab.setText(arrayListGraphDateClass.get(i).getShowDate());
                    // false adds the tab without selecting it; the selection happens after the
                    // delay below.
                    mTabLayout.addTab(newTab, false);
                }
                // Chooses the tab to select: the last one on fresh data or a plain reload, and
                // after a data update the previous tab unless it lies past the end.
                if (isNoDataForGraphAndDatalist) {
                    lastSelectedTab = arrayListGraphDateClass.size() - 1;
                } else if (isRecordUpdatedForGraphAndDatalist || isRecordDateUpdated) {
                    if (lastSelectedTab > arrayListGraphDateClass.size()) {
                        lastSelectedTab = arrayListGraphDateClass.size() - 1;
                    }
                } else {
                    lastSelectedTab = arrayListGraphDateClass.size() - 1;
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clamps the tab to the last index: 12 with 10 tabs becomes 9.
                        if (lastSelectedTab >= mTabLayout.getTabCount()) {
                            lastSelectedTab = mTabLayout.getTabCount() - 1;
                        }
                        if (lastSelectedTab < mTabLayout.getTabCount() && mTabLayout.getTabAt(lastSelectedTab) != null) {
                            mTabLayout.getTabAt(lastSelectedTab).select();

                        }

                        // reset the graph for the newly loaded data
                        isGraphReset = true;
                        setGoalUnitAndValue();
                        setTargetLine();
                        fillData(currentSelectedGraph);
                        createChart();
                    }
                }, 50);
                // Later reloads now keep the selected tab when an update flag is set.
                isNoDataForGraphAndDatalist = false;
            } else {
                // No ranges: series, labels and footer are reset, and the next data load will
                // select the last tab.
                isNoDataForGraphAndDatalist = true;
                lastSelectedTab = 0;
                graphDatas.clear();
                mTimeSeries1.clear();
                mTimeSeries2.clear();
                mTimeSeries3.clear();
                mRenderer.clearXTextLabels();
                mRenderer.clearYTextLabels();
                mChart.repaint();
                mFooterButton.setVisibility(View.GONE);
                mLayoutWhite.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fetches the averages for one range and plots them. The series are cleared first, the x
     * labels add the points and the goal line, and the y scale is then computed from the same
     * averages, which stay in graphDatas for later label rebuilds.
     */
    private class FetchGraphDataTask extends AsyncTask<GraphDataClass, Void, ArrayList<ActivitySensorAverage>> {

        private GraphDataClass graphData = null;

        protected ArrayList<ActivitySensorAverage> doInBackground(GraphDataClass... params) {
            if (mActivitySensorDataHelper != null) {
                graphData = params[0];
                return mActivitySensorDataHelper.getChartGraphData(params[0].getType(), params[0].getGraphType(), params[0].getStartDate(), params[0].getEndDate());
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<ActivitySensorAverage> result) {
            graphDatas.clear();
            mTimeSeries1.clear();
            mTimeSeries2.clear();
            mTimeSeries3.clear();

            if (result != null && result.size() > 0) {
                graphDatas.addAll(result);
                // The reset makes setXAxisLabels rebuild the full label set for the tab instead of
                // zooming.
                isGraphReset = true;
                setXAxisLabels(graphDatas, graphData.getType());


                setYAxisLabels(graphDatas, graphData.getType());


                // Stored sorted ascending.
                dateLabels = mRenderer.getXTextLabelLocations();
                Arrays.sort(dateLabels);
            }
            // Posted through the activity; skipped once the fragment is detached and
            // getActivity() returns null.
            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mChart.invalidate();
                    mChart.repaint();
                }
            });
        }
    }

    /**
     * Counts the records in a tab's range. A positive count loads the first 50 rows, and 0 clears
     * the rows and updates the footer. The range is copied in the background step for the
     * follow-up task.
     */
    private class FetchCountOfActivityMeasurementTaskForDatalistByDate extends AsyncTask<GraphDateClass, Void, Integer> {

        GraphDateClass graphDateClass = null;

        protected Integer doInBackground(GraphDateClass... params) {
            if (mActivitySensorDataHelper != null) {
                graphDateClass = new GraphDateClass();
                graphDateClass.setStartDate(params[0].getStartDate());
                graphDateClass.setEndDate(params[0].getEndDate());
                String startDate = params[0].getStartDate();
                String endDate = params[0].getEndDate();
                if (startDate != null && endDate != null && !startDate.equals("") && !endDate.equals("")) {
                    return mActivitySensorDataHelper.countASMeasurmentsFromStartDateToEndDate(startDate, endDate);
                }
            }
            // Also returns 0 when the range is empty or the helper is missing.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {

            datalistTotalMeasurements = result;
            if (datalistTotalMeasurements > 0) {
                new FetchActivityMeasurementInitialTaskForDatalist().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);
            } else {
                clearActivityItems();
                mAdapter.notifyDataSetChanged();
                setFooterView();
            }
        }
    }

    /**
     * Appends up to 50 more rows from the range computed by the footer tap, then updates the
     * footer.
     */
    private class FetchActivityMeasurementTaskForDatalistByDate extends AsyncTask<GraphDateClass, Void, ArrayList<ASMeasurement>> {

        protected ArrayList<ASMeasurement> doInBackground(GraphDateClass... params) {
            if (mActivitySensorDataHelper != null) {
                String startDate = params[0].getStartDate();
                String endDate = params[0].getEndDate();
                if (startDate != null && endDate != null && !startDate.equals("") && !endDate.equals("")) {
                    return mActivitySensorDataHelper.getActivityMeasurmentListFromStartDateToEndDate(startDate, endDate, 50);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<ASMeasurement> result) {

            if (result != null && result.size() > 0) {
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
            setFooterView();
        }
    }

    /**
     * Replaces the record rows with the first 50 of the tab's range, then updates the footer.
     */
    private class FetchActivityMeasurementInitialTaskForDatalist extends AsyncTask<GraphDateClass, Void, ArrayList<ASMeasurement>> {

        protected ArrayList<ASMeasurement> doInBackground(GraphDateClass... params) {
            if (mActivitySensorDataHelper != null && params[0].getStartDate() != null && params[0].getEndDate() != null && !params[0].getStartDate().equals("") && !params[0].getEndDate().equals("")) {
                return mActivitySensorDataHelper.getActivityMeasurmentListFromStartDateToEndDate(params[0].getStartDate(), params[0].getEndDate(), 50);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<ASMeasurement> result) {
            clearActivityItems();
            if (result != null && result.size() > 0) {
                addActivityItems(result);
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
            setFooterView();
        }
    }

}
