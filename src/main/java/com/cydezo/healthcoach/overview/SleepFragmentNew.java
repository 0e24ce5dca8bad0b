package com.cydezo.healthcoach.overview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import com.obbetia.connect.healthmanager.core.json.SleepAverage;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.healthcoach.controls.CenteringTabLayout;
import com.cydezo.util.BleApi;
import com.cydezo.util.Enumeration;
import com.cydezo.util.GraphDateClass;
import com.cydezo.util.Utilities;

import de.elmetix.healthcoach.R;

import java.text.ParseException;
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

/**
 * Fragment showing sleep data: an overview, graphs and a list of measurements.
 */
public class SleepFragmentNew extends Fragment implements View.OnClickListener {

	private final Logger log = LoggerFactory.getLogger(SleepFragmentNew.class);
	private static final String TAG = "SleepFragmentNew";

	private final String dataListTargetPercentage = " (%)";

	private static int slider_bg_half_height;
	private static int slider_bg_width;
	private static int slider_indicator_width;
	private static int slider_status_half_height;
	private static int slider_status_width;
	private Double[] dateLabels;
	private int goal;
	boolean isOriginalClick;
	private SleepListAdapter mAdapter;
	private TextView mFooterButton;
	private ListView mSleepList;
	private Bitmap slider_bg;
	private Bitmap slider_indicator;
	private Bitmap slider_status;

	private View sleepFragment = null;
	private TextView tvModuleName = null;
	private TextView tvMeasurementTimestamp = null;

	private TextView tvCurrentSleepValue = null;
	private TextView tvCurrentTargetPercentage = null;
	private TextView tvCurrentTargetSleepText = null;
	private TextView tvCurrentTargetSleepValue = null;
	private TextView tvCurrentDeepSleepTime = null;
	private TextView tvCurrentDeepSleepText = null;
	private TextView tvCurrentLightSleepTime = null;
	private TextView tvCurrentLightSleepText = null;
	private TextView tvCurrentAwakeTime = null;
	private TextView tvCurrentAwakeText = null;

	private TextView tvSleepDataListDate = null;
	private TextView tvSleepDataListTimeLine = null;
	private TextView tvSleepDataListTarget = null;

	private TextView tvSleepDataListDateForStickyHeader = null;
	private TextView tvSleepDataListTimeLineForStickyHeader = null;
	private TextView tvSleepDataListTargetForStickyHeader = null;

	private ImageView ivCurrentTargetSleepBackground = null;
	private ImageView ivCurrentSleepPercent = null;
	private ImageView imgSleepNext = null;
	private ImageView imgSleepPrevious = null;
	private LinearLayout layoutSleepPrevious = null;
	private LinearLayout layoutSleepNext = null;
	private ImageButton addRecord;
	private boolean isFirstTime = true;
	private String strLastTimestamp = "";
	// Connection Status section
	private RelativeLayout connectionStatusLayout = null;
	private TextView tvLastConnectedDeviceText = null, tvLastConnectedDeviceTimestamp = null;

	private ImageView imgLastConnectedDeviceIndicator = null;
	private SharedPreferences sharedPreferences = null;

	// Graph variables
	private LinearLayout graphLayout = null;
	private String[] mGraphMode = new String[4];
	private CenteringTabLayout mTabLayout = null;
	private Spinner spinnerSleepGraphMode = null;
	private ArrayAdapter<String> spinnerSleepGraphModeAdapter = null;

	private ArrayList<SleepAverage> graphDatas = new ArrayList<SleepAverage>();
	private ArrayList<GraphDateClass> graphDateClassesForDay = null;
	private ArrayList<GraphDateClass> graphDateClassesForWeek = null;
	private ArrayList<GraphDateClass> graphDateClassesForMonth = null;
	private ArrayList<GraphDateClass> graphDateClassesForYear = null;


	private ArrayList<Integer> timeLineMasterIdList = null;


	private float multiplicationFactor = 0.0f;

	private int currentPosition = 0;
	private int achieved = 0;

	private String currentGraphModeText = "Week";
	private String currentGraph = "Week";
	private String currentGraphType = "Day";

	private final int GRAPHWEEK = 1;
	private final int GRAPHDAY = 0;
	private final int GRAPHMONTH = 2;
	private final int GRAPHYEAR = 3;
	private final int GRAPHNONE = -1;
	private int currentGraphMode = -1;

	private int fromWhichGraph = 0;

	private TimeSeries mDeepSleepSeries = null;
	private TimeSeries mLightSleepSeries = null;
	private TimeSeries mAwakeSeries = null;
	private TimeSeries mGoalSleepSeries = null;
	private XYSeriesRenderer mGoalSleepSeriesRenderer = null;
	private XYMultipleSeriesDataset mDataset = null;
	private XYMultipleSeriesRenderer mRenderer = null;
	private GraphicalView mChart = null;
	private boolean isGraphReset = true;
	private boolean isNotificationReceived = false;
	private String recordDate = "";
	private int lastSelectedTab = 0;
	private int currentTab = 0;
	private Typeface mDigitalTypeFace = null;

	// Variables for Datalisting
	private SleepDataHelper mSleepDataHelper = null;
	private ArrayList<SleepMeasurements> mSleepMeasurementList = new ArrayList<SleepMeasurements>();
	private int datalistTotalMeasurements = 0;
	private final int OVERVIEW_RECORDS_LIMIT = 50;
	private final int RECORDS_LIMIT = 50;

	private int requestFrom = -1;
	private int noOfMeasurements = 0;

	private BleApi mBleApi = null;

	private View mDatalistFooterview = null;
	private Handler mHandler = new Handler();
	private final Handler handler = new Handler();
	private int startAngle = 0;

	// Timeline graph variables
	private LinearLayout graphLayoutSleepTimeLine = null;
	private XYMultipleSeriesDataset mDatasetTimeline = null;
	private XYMultipleSeriesRenderer mRendererTimeline = null;
	private TimeSeries mDeepSleepSeriesTimeline = null;
	private TimeSeries mLightSleepSeriesTimeline = null;
	private TimeSeries mAwakeSeriesTimeline = null;
	private TimeSeries mFakeSeriesTimeline = null;
	private GraphicalView mChartTimeline = null;
	private List<GraphData> sleepTimelineDetails = new ArrayList<GraphData>();
	private int timelineTabPosition = 0;
	private int masterId = 0;
	private CenteringTabLayout mTabLayoutTimeline = null;
	private TextView tvNoDataTimeline = null;

	private int overViewCurrentMeasurementId = -1;
	private boolean isRecordUpdatedForGraphAndDatalist = false;
	private boolean isRecordDateUpdated = false;
	private int barWidth = 0;
	private List<SleepItem> mSleepItems = new ArrayList<SleepItem>();
	private boolean isNoDataForGraphAndDatalist = true;
	private int overview_indicator_height = 0;
	private int overview_indicator_half_height = 0;
	private boolean isTimelineRecordUpdated = false;
	private String lastTimelineSelectedDate = null;
	private Runnable runnable = null;

	private  ImageView imgScrollToTop = null;

	/**
	 * List rows are of four kinds. The first three rows are always the single OVERVIEW, GRAPH and
	 * LIST_HEADER items, added in that order in onCreateView, so DEFAULT_SIZE counts them and any
	 * row past index 2 is a LIST measurement.
	 */
	private class SleepItem implements Comparable<SleepItem>{
		public static final int OVERVIEW = 0;
		public static final int GRAPH = 1;
		public static final int LIST_HEADER = 2;
		public static final int LIST = 3;

		public static final int NUMBER_OF_VIEWS = 4;
		public static final int DEFAULT_SIZE = 3;
		public SleepMeasurements measurement;
		public int viewType;

		public SleepItem(SleepMeasurements measurement, int viewType){
			this.measurement = measurement;
			this.viewType = viewType;
		}

		@Override
		public int compareTo(SleepItem item) {
			// When the other item is a LIST row, the result is its timestamp minus this one's,
			// both in seconds, so newer measurements sort first. For example, the other at 2000000
			// ms and this at 1000000 ms gives 2000 - 1000 = 1000, which places this item after the
			// other.
			if (item.viewType == SleepItem.LIST) {
				// Dividing by 1000 before subtracting keeps the difference in seconds so it fits
				// the int cast. A gap in milliseconds would overflow it far sooner.
				return (int) ((item.measurement.getMeasurementTimeStamp() / 1000) - (measurement
						.getMeasurementTimeStamp() / 1000));
			}
			// Any row that is not a LIST row compares as 1, no matter what type this item is.
			return 1;
		}
	}

	private LinearLayout mOverviewLayout, mGraphLayout, mDataHeaderLayout, mDataGridHeader;
	private LinearLayout mLayoutWhite;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Everything below looks views up inside this inflated root, so it has to be created
		// first.
		sleepFragment = inflater.inflate(R.layout.sleep_fragment, container, false);

		// The layouts and the slider bitmaps in this screen are measured for portrait only.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The BLE API is only requested on devices that report BLE. If it is not enabled or not
		// supported, the error is logged and mBleApi stays null, so later users must allow for
		// null.
		if(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
			try {
				mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
				mBleApi.setScaleDataTransferMode(0);
			} catch (BleNotEnableException e1) {
				log.error("Ble feature is not enabled." + e1.getMessage());
				e1.printStackTrace();
			} catch (BleNotSupportedException e1) {
				log.error("Ble feature is not supported. " + e1.getMessage());
				e1.printStackTrace();
			}
		}

		multiplicationFactor = getMultiplicationFactor();

		mSleepDataHelper = new SleepDataHelper(getActivity());
		sharedPreferences = getActivity().getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);

		mDigitalTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/digital-7.ttf");
		// This has to run before addFooterView below, because it creates mDatalistFooterview,
		// mFooterButton and mLayoutWhite.
		initializeDataListingVariables();
		initializeConnectionStatusVariables();
		// These three fixed rows must stay at indices 0 to 2. The footer handler and DEFAULT_SIZE
		// both assume that measurements only start at index 3.
		mSleepItems.add(new SleepItem(null, SleepItem.OVERVIEW));
		mSleepItems.add(new SleepItem(null, SleepItem.GRAPH));
		mSleepItems.add(new SleepItem(null, SleepItem.LIST_HEADER));

		mSleepList = (ListView) sleepFragment.findViewById(R.id.sleepList);
		// The footer is added before setAdapter, which older ListView versions require. It starts
		// with its button hidden until more records can be loaded.
		mSleepList.addFooterView(mDatalistFooterview);
		mFooterButton.setVisibility(View.GONE);
		mLayoutWhite.setVisibility(View.VISIBLE);
		mSleepList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {

			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						// Item indices 0 and 1 are the overview and the graph. Once scrolling has
						// moved past them, the sticky data grid header is shown in place of the
						// scrolled-away list header.
						if (firstVisibleItem > 1) {
							mDataGridHeader.setVisibility(View.VISIBLE);
							imgScrollToTop.setVisibility(View.GONE);
						} else {
							mDataGridHeader.setVisibility(View.GONE);
							imgScrollToTop.setVisibility(View.GONE);
						}
			}
	    });

		mAdapter = new SleepListAdapter(getActivity(), mSleepItems);
		mSleepList.setAdapter(mAdapter);

		// This starts by requesting data for both the graph and the data list.
		requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
		Utilities.updateToolbar(getActivity(), 3);
		return sleepFragment;
	}

	private void initializeOverviewVariables() {
		tvModuleName = (TextView) mOverviewLayout.findViewById(R.id.tvModuleName);
		tvMeasurementTimestamp = (TextView) mOverviewLayout.findViewById(R.id.tvSleepCurrentTimestamp);
		addRecord = (ImageButton) mOverviewLayout.findViewById(R.id.button_add) ;
		tvCurrentSleepValue = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentSleepValue);
		tvCurrentTargetPercentage = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentTargetPercentage);
		tvCurrentTargetSleepText = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentTargetSleepText);
		tvCurrentTargetSleepValue = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentTargetSleepValue);
		tvCurrentDeepSleepTime = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentDeepSleepTime);
		tvCurrentDeepSleepText = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentDeepSleepText);
		tvCurrentLightSleepTime = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentLightSleepTime);
		tvCurrentLightSleepText = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentLightSleepText);
		tvCurrentAwakeTime = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentAwakeTime);
		tvCurrentAwakeText = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentAwakeText);
		imgSleepPrevious = (ImageView) mOverviewLayout.findViewById(R.id.imgSleepPrevious);
		imgSleepNext = (ImageView) mOverviewLayout.findViewById(R.id.imgSleepNext);
		layoutSleepPrevious = (LinearLayout) mOverviewLayout.findViewById(R.id.layoutSleepPrevious);
		layoutSleepNext = (LinearLayout) mOverviewLayout.findViewById(R.id.layoutSleepNext);
		ivCurrentTargetSleepBackground = (ImageView) mOverviewLayout.findViewById(R.id.ivCurrentTargetSleepBackground);
		ivCurrentSleepPercent = (ImageView) mOverviewLayout.findViewById(R.id.ivCurrentSleepPercent);

		tvCurrentSleepValue.setTypeface(mDigitalTypeFace);
		tvCurrentTargetPercentage.setTypeface(mDigitalTypeFace);
		tvCurrentDeepSleepTime.setTypeface(mDigitalTypeFace);
		tvCurrentLightSleepTime.setTypeface(mDigitalTypeFace);
		tvCurrentAwakeTime.setTypeface(mDigitalTypeFace);

		addRecord.setOnClickListener(this);
		layoutSleepPrevious.setOnClickListener(this);
		layoutSleepNext.setOnClickListener(this);

		// The slider bitmaps are decoded here only to read their sizes. Those sizes are kept in
		// static fields that every instance of this fragment shares.
		slider_bg = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_slider_light_green);
		slider_status = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_slider_green);
		slider_indicator = BitmapFactory.decodeResource(getResources(), R.drawable.indicator_normal);
		slider_bg_width = slider_bg.getWidth();
		slider_indicator_width = slider_indicator.getWidth();
		overview_indicator_height = slider_indicator.getHeight();
		// Integer division rounds odd heights down, for example 25 becomes 12.
		overview_indicator_half_height = overview_indicator_height / 2;
		slider_status_half_height = slider_status.getHeight() / 2;
		slider_bg_half_height = slider_bg.getHeight() / 2;
	}

	private void initializeDatalistVariables() {
		tvSleepDataListDate = (TextView) mDataHeaderLayout.findViewById(R.id.tvSleepDataListDate);
		tvSleepDataListTimeLine = (TextView) mDataHeaderLayout.findViewById(R.id.tvSleepDataListTimeline);
		tvSleepDataListTarget = (TextView) mDataHeaderLayout.findViewById(R.id.tvSleepDataListTarget);
		// This runs only after the header views above have been found, because the update writes
		// into them.
		updateViewForDataList();
	}

	private void initializeDataListingVariables() {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// mSleepList is still null when this is called from onCreateView, so the footer is
		// inflated without a parent, with attachToRoot set to false.
		mDatalistFooterview = inflater.inflate(R.layout.footer_layout, mSleepList, false);
		mFooterButton = (TextView) mDatalistFooterview.findViewById(R.id.tvFooterView);
		mLayoutWhite = (LinearLayout) mDatalistFooterview.findViewById(R.id.layoutWhite);

		mDatalistFooterview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This only does anything once at least one measurement row is listed beyond the
				// three fixed rows. The last row is the oldest loaded measurement, so the next
				// page continues from there.
				if(mSleepItems.size() > SleepItem.DEFAULT_SIZE){
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
					GraphDateClass gdc = new GraphDateClass();
					Calendar cal = Calendar.getInstance();
					try {
						// If parsing fails, cal keeps the current time and the end date becomes
						// "now".
						cal.setTime(format.parse(mSleepItems.get(mSleepItems.size()-1).measurement.getDate()));
						// Stepping back one second makes the next page end just before the oldest
						// row already shown, so that row is not fetched again. For example,
						// 12:00:00 becomes 11:59:59, and a lenient Calendar rolls second 0 back
						// into the previous minute.
						cal.set(Calendar.SECOND, cal.get(Calendar.SECOND)-1);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// The end date is written in the same "yyyy-MM-dd HH:mm:ss" form that the
					// dates were parsed from.
					gdc.setEndDate( format.format(cal.getTime()));
					// The start date comes from the date range of the selected tab in the current
					// graph mode. If no branch matches, the start date stays unset and no fetch is
					// made.
					if(currentGraphModeText.equals("Day")) {
						gdc.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());
					} else if(currentGraphModeText.equals("Week")) {
						gdc.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
					} else if(currentGraphModeText.equals("MONTH")) {
						gdc.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());
					} else if(currentGraphModeText.equals("Year")) {
						gdc.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());
					}

					// A fetch is only started when both ends of the range are present and
					// non-empty.
					if((gdc.getStartDate() != null && gdc.getEndDate() != null)
							&& (!gdc.getStartDate().equals("") && (!gdc.getEndDate().equals("")))) {
						// The task runs on the shared thread pool, so it can run alongside other
						// AsyncTasks instead of waiting behind them on the serial executor.
						new FetchSleepMeasurementTaskForDatalistByDate().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, gdc);
					}
				}
			}
		});
	}

}
