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
import com.cydezo.util.BleApi;
import com.cydezo.util.Enumeration;
import com.cydezo.util.GraphDateClass;
import com.cydezo.util.Utilities;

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

public class ActivityFragmentNew extends Fragment implements
		View.OnClickListener  {

    /**
     * One row of the activity list. viewType picks the row layout from OVERVIEW, GRAPH,
     * LIST_HEADER or LIST; measurement is null for the first three and holds the data for LIST
     * rows.
     */
    private class ActivityItem implements Comparable<ActivityItem>
    {
        public static final int OVERVIEW = 0;
        public static final int GRAPH = 1;
        public static final int LIST_HEADER = 2;
        public static final int LIST = 3;
        /**
         * Count of distinct row layouts, one for each viewType value 0 to 3.
         */
        public static final int NUMBER_OF_VIEWS = 4;
        /**
         * The three fixed rows, overview, graph and list header, that always precede the
         * measurement rows.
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

        @Override
        public int compareTo(ActivityItem another)
        {
            if((another.viewType) == ActivityItem.LIST)
                return (int) ((another.measurement.getMeasurementTimeStamp() / 1000L) - (this.measurement.getMeasurementTimeStamp() / 1000L));
            // Against any item that is not a LIST row this one always reports itself as greater,
            // so the comparison is not symmetric and only list rows are ordered reliably among
            // themselves.
            return 1;
        }

    }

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

    private GraphicalView mChart;
    private Double[] dateLabels;
    private ImageView imgActivityPrevious;
    private ImageView imgActivityNext;
    private Typeface mDigitalTypeFace;
    private ListView mActivityList;
    private ImageView ivCurrentTargetActivityBackground;
    private ImageView ivCurrentActivityPercent;
    private static int slider_status_width;
    private static int slider_bg_width;
    private static int slider_indicator_width;
    private static int slider_status_half_height;
    private static int slider_bg_half_height;
    private Bitmap slider_bg;
    private Bitmap slider_status;
    private Bitmap slider_indicator;
    private SharedPreferences sharedPreferences;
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
    private int currentPosition = 0;
    private int requestFrom = -1;
    private int noOfMeasurements = 0;
    private Handler mHandler = new Handler();


    private ASMeasurement asMeasurement;


    private ArrayList<GraphDateClass>graphDateClassesForDay;
    private ArrayList<GraphDateClass>graphDateClassesForWeek;
    private ArrayList<GraphDateClass>graphDateClassesForMonth;
    private ArrayList<GraphDateClass>graphDateClassesForYear;

    private final Handler handler = new Handler();
    private String recordDate = "";

    private ArrayList<ASMeasurement> mASMeasurementsList = new ArrayList<ASMeasurement>();
    private int datalistTotalMeasurements = 0;


    private final int OVERVIEW_RECORDS_LIMIT = 10;
    private final int RECORDS_LIMIT 			   	= 50;


    private int achieved = 0;

    private XYMultipleSeriesDataset mDataset = null;
    private XYMultipleSeriesRenderer mRenderer = null;
    private TimeSeries mTimeSeries1 = null;
    private TimeSeries mTimeSeries2 = null;
    private TimeSeries mTimeSeries3 = null;
    private XYSeriesRenderer mSeriesRenderer1 = null;
    private XYSeriesRenderer mSeriesRenderer2 = null;
    private XYSeriesRenderer mSeriesRenderer3 = null;
    private float multiplicationFactor = 0f;

    // ArrayList to contain the graph data
    private ArrayList<ActivitySensorAverage> graphDatas = new ArrayList<ActivitySensorAverage>();

    // Graph value types
    private final String 			STEPS = "Steps";
    private final String 			DURATION = "Duration";
    private final String 			DISTANCE = "Distance";
    private final String 			CALORIE	 = "Calorie";

    // Default current graph
    private String currentSelectedGraph = STEPS;

    private String currentGraphModeText = "Week";

    private String currentGraph = "Week";
    private String currentGraphType = "Week";

    private final int GRAPHWEEK 				   		= 1;
    private final int GRAPHDAY 				       		= 0;
    private final int GRAPHMONTH 						= 2;
    private final int GRAPHYEAR 						= 3;
    private final int GRAPHNONE 						= -1;
    private int currentGraphMode = GRAPHNONE;

    private int fromWhichGraph = 0;
    private boolean isGraphReset = true;

    private CenteringTabLayout mTabLayout;
    private int lastSelectedTab = 0;
    private int currentTab = 0;
    private String[] mGraphType = new String[4];
    private String[] mGraphMode = new String[4];
    private boolean isNotificationReceived = false;
    private boolean isFirstTime =true;
    private int goal = 0;
    private int goalUnit = 0;
    private String strLastTimestamp = "";

    private int startAngle = 0;
    private DecimalFormatSymbols newSymbols;
    private DecimalFormat newDecimalFormat;
    private DecimalFormatSymbols newSymbolsForKm;
    private DecimalFormat newDecimalFormatForKm;
    private DecimalFormatSymbols oldSymbols;
    private DecimalFormat oldDecimalFormat;
    private DecimalFormatSymbols oldSymbolsForKm;
    private DecimalFormat oldDecimalFormatForKm;
    private BleApi mBleApi = null;
    private int overview_indicator_height = 0;
    private int overViewCurrentMeasurementId = -1;
    private boolean isRecordUpdatedForGraphAndDatalist = false;
    private List<ActivityItem> mActivityItems = new ArrayList<ActivityItem>();

    private boolean isRecordDateUpdated = false;
    private boolean isNoDataForGraphAndDatalist = true;


    private Spinner spinnerActivityGraphType;
    private ArrayAdapter<String> spinnerActivityGraphTypeAdapter;
    private Spinner spinnerActivityGraphMode;
    private ArrayAdapter<String> spinnerActivityGraphModeAdapter;
    private ActivitySensorDataHelper mActivitySensorDataHelper;
    private int overview_indicator_half_height = 0;
    private Runnable runnable = null;


    private ImageView imgScrollToTop = null;

    public ActivityFragmentNew()
    {
    }

    @Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState)
	{
        activityFragment = inflater.inflate(R.layout.activity_fragment, container,
				false);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // true builds both the current and the previous formatter sets from scratch, so neither is
        // null on first use.
        this.initDecimalFormat(true);

        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            try {
                mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
                // Skipped when the device has no Bluetooth LE or BleApi throws, in which case
                // mBleApi stays null and later code must check it.
                mBleApi.setScaleDataTransferMode(0);
            } catch (BleNotEnableException e) {
                log.error("Ble feature is not enabled." + e.getMessage());
                e.printStackTrace();
            } catch (BleNotSupportedException e) {
                log.error("Ble feature is not supported. " + e.getMessage());
                e.printStackTrace();
            }
        }

        multiplicationFactor = getMultiplicationFactor();

        mActivitySensorDataHelper = new ActivitySensorDataHelper(getActivity());
        // The range headers are requested for all four graph modes up front. Note that the month
        // mode is passed as "MONTH", spelled differently from the other three.
        mActivitySensorDataHelper.getActivityGraphHeaderRanges(Constants.USER_ID,"Day");
        mActivitySensorDataHelper.getActivityGraphHeaderRanges(Constants.USER_ID,"Week");
        mActivitySensorDataHelper.getActivityGraphHeaderRanges(Constants.USER_ID,"MONTH");
        mActivitySensorDataHelper.getActivityGraphHeaderRanges(Constants.USER_ID,"Year");

        sharedPreferences = getActivity().getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);

        mDigitalTypeFace 			= Typeface.createFromAsset(getActivity().getAssets(), "fonts/digital-7.ttf");


      // Must run before the footer is added below, since mDatalistFooterview, mFooterButton and
      // mLayoutWhite are referenced right after.
      initializeDataListingVariables();
     initializeConnectionStatusVariables();

        // These three fixed rows must be added before the adapter is created, and in this order,
        // because the list relies on overview, graph and header sitting at positions 0, 1 and 2.
        mActivityItems.add(new ActivityItem(null, ActivityItem.OVERVIEW));
        mActivityItems.add(new ActivityItem(null, ActivityItem.GRAPH));
        mActivityItems.add(new ActivityItem(null, ActivityItem.LIST_HEADER));


        mActivityList = (ListView) activityFragment.findViewById(R.id.activityList);
        // The footer has to be attached before setAdapter, which is called further down.
        mActivityList.addFooterView(mDatalistFooterview);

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
                    mDataGridHeader.setVisibility(View.GONE);
                    imgScrollToTop.setVisibility( View.GONE );
                }
            }
        });

        mAdapter = new ActivityListAdapter(getActivity(), mActivityItems);
        mActivityList.setAdapter(mAdapter);

        requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();

        Utilities.updateToolbar(getActivity(), 2 );

		return activityFragment;
	}

    /**
     * Returns the date of the latest stored activity measurement moved to 23:59:59 on the same
     * day, for example "2020-03-05 08:12:00" becomes "2020-03-05 23:59:59". When there is no
     * helper, no date, or the date cannot be parsed, it returns an empty string.
     */
    private String getLastActivityMeasurementTimestamp() {

        String strReturnDate = "";

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        try {

            if (mActivitySensorDataHelper != null) {

                String strDate = mActivitySensorDataHelper.getLastActivityMeasurementTimestamp();

                // strDate != "" compares references, not contents, so an empty string from the
                // helper can still reach parse, which throws and ends up in the catch below.
                if (strDate != null && strDate != "") {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dateFormat.parse(strDate));

                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                    strReturnDate = dateFormat.format(cal.getTime());
                }

            }
        } catch (Exception ex) {
            // Log.d throws if the message is null, so an exception with no message escapes this
            // catch.
            Log.d(TAG, ex.getMessage());
            log.error(TAG, ex.getMessage());
        }

        return strReturnDate;

    }

    /**
     * With true, both the new and the old formatter sets are built fresh. With false, the current
     * set becomes the old one and a new set is built from the current default locale, so a locale
     * change can be detected by comparing the two.
     */
    private void initDecimalFormat(boolean isNewOldDefintion) {

        if (isNewOldDefintion) {
            this.newSymbols = new DecimalFormatSymbols(Locale.getDefault());
            this.newSymbolsForKm = new DecimalFormatSymbols(Locale.getDefault());
            // Whole-number format with grouping, for example 12345 shows as "12,345" in an English
            // locale.
            this.newDecimalFormat = new DecimalFormat("#,##0");
            this.newDecimalFormat.setDecimalFormatSymbols(newSymbols);

            this.oldSymbols = new DecimalFormatSymbols(Locale.getDefault());
            this.oldDecimalFormat = new DecimalFormat("#,##0");
            this.oldDecimalFormat.setDecimalFormatSymbols(oldSymbols);

            // Kilometre format shows one or two decimals and always rounds down, so 3.459 shows as
            // "3.45" and 3.4 shows as "3.4".
            this.newDecimalFormatForKm = new DecimalFormat("#,##0.00");
            // Here the km format uses newSymbols, while the false branch gives it newSymbolsForKm.
            // Both are built from the same default locale.
            this.newDecimalFormatForKm.setDecimalFormatSymbols(newSymbols);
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
     * Looks up and wires the overview widgets. mOverviewLayout and mDigitalTypeFace must already
     * be set when this is called.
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
        // The slider sizes are static, so they are shared by all instances and overwritten each
        // time this method runs.
        slider_bg_width = slider_bg.getWidth();
        slider_indicator_width = slider_indicator.getWidth();

        overview_indicator_height = slider_indicator.getHeight();
        // Integer halves round down, so an odd height of 31 gives 15.
        overview_indicator_half_height = overview_indicator_height / 2;

        slider_status_half_height = slider_status.getHeight() / 2;
        slider_bg_half_height = slider_bg.getHeight() / 2;
    }

    /**
     * mDataHeaderLayout must already be inflated when this runs. The header text views are filled
     * before updateViewForDataList is called.
     */
    private void initializeDatalistVariables() {

        tvActivityDataListDate = (TextView) mDataHeaderLayout.findViewById(R.id.tvActivityDataListDate);
        tvActivityDataListSteps = (TextView) mDataHeaderLayout.findViewById(R.id.tvActivityDataListSteps);
        tvActivityDataListAchieved = (TextView) mDataHeaderLayout.findViewById(R.id.tvActivityDataListAchieved);
        updateViewForDataList();


    }

}
