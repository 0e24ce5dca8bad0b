/*
 * Shows a user's sleep records in one ListView whose first three rows are an overview with an
 * animated goal slider, a graph section and a column header, followed by one row per record. The
 * graph section holds a stacked bar chart with day, week, month and year tabs and a per-night
 * timeline chart. The adapter inflates the fixed rows, and their setup methods start AsyncTasks
 * that read through SleepDataHelper; onPostExecute then updates mSleepMeasurementList,
 * mSleepItems, the tab lists and the chart series. Selecting a graph tab runs selectTab, which
 * counts and loads that range's rows and redraws the chart through fillData, while the arrows move
 * currentPosition and resync both tab strips after 200 ms. Bus events, registered in onResume and
 * dropped in onPause, and add or edit results reload this state, so currentPosition, currentTab,
 * timelineTabPosition and the mode strings are shared by many methods.
 */
package com.cydezo.deviceClass.sleep;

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
import com.cydezo.healthcoach.overview.SleepChartFragment;
import com.cydezo.healthcoach.overview.SleepTimeLine;
import com.cydezo.healthcoach.overview.SleepTimeLineFragment;
import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.util.Enumeration;
import com.cydezo.common.utility.graphHelper.GraphDateClass;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.core.util.Utilities;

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
import android.graphics.Color;
import android.util.Log;
import android.widget.AdapterView;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.google.android.material.tabs.TabLayout;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import java.util.Date;
import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import org.achartengine.chart.CombinedXYChart;
import android.graphics.Paint;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.cydezo.common.utility.graphHelper.GraphDataClass;
import org.achartengine.util.MathHelper;
import android.app.Activity;
import com.obbetia.connect.healthmanager.core.json.SleepDetails;
import com.dalnenor.bleapi.events.ActivitySensorConnectionStatus;
import com.squareup.otto.Subscribe;
import java.util.Collections;
import com.dalnenor.bleapi.events.ActivitySensorDataTransfered;
import com.cydezo.common.utility.helperClass.callbacks.OverviewDataUpdateEvent;
import com.dalnenor.bleapi.events.AS80DeviceConnectedSuccessfully;
import com.dalnenor.bleapi.events.AS80DeviceDisconnected;
import java.util.Arrays;

/**
 * Fragment showing sleep data: an overview, graphs and a list of measurements.
 */
public class SleepFragmentNew extends Fragment implements View.OnClickListener {

	/**
	 * Errors go both to this logger and to android.util.Log under TAG.
	 */
	private final Logger log = LoggerFactory.getLogger(SleepFragmentNew.class);
	private static final String TAG = "SleepFragmentNew";

	private final String dataListTargetPercentage = " (%)";

	/**
	 * Slider bitmap sizes measured in initializeOverviewVariables and read by getScaleBitmap. They
	 * are static, so every instance of the fragment shares the values from the last decode; the
	 * half heights centre the background and status bars on the indicator's height.
	 */
	private static int slider_bg_half_height;
	private static int slider_bg_width;
	private static int slider_indicator_width;
	private static int slider_status_half_height;
	private static int slider_status_width;
	/**
	 * Positions of the main chart's custom x labels, refreshed and sorted in FetchGraphDataTask
	 * after each data load.
	 */
	private Double[] dateLabels;
	/**
	 * Sleep goal in minutes from the user's activity sensor settings, set by setGoalValue. It is
	 * plotted as the flat goal line and added to the y range so the axis takes the line into
	 * account.
	 */
	private int goal;
	/**
	 * True while an arrow click is being handled. The timeline tab listener clears it instead of
	 * moving the overview, because the click has already shown the record; a tab chosen by the
	 * user finds it false and moves the overview to the matching record.
	 */
	boolean isOriginalClick;
	private SleepListAdapter mAdapter;
	private TextView mFooterButton;
	private ListView mSleepList;
	/**
	 * Slider bitmaps decoded from resources in initializeOverviewVariables: the light background,
	 * the green status bar and the indicator mark.
	 */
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
	/**
	 * Makes the spinner listener skip selections until initializeGraphVariables has wired the
	 * graph; it is cleared just before that method selects the week position.
	 */
	private boolean isFirstTime = true;
	private String strLastTimestamp = "";
	// Connection Status section
	private RelativeLayout connectionStatusLayout = null;
	/**
	 * Connection bar views sit in the fragment root, outside the list, so they exist before any
	 * row is inflated.
	 */
	private TextView tvLastConnectedDeviceText = null, tvLastConnectedDeviceTimestamp = null;

	private ImageView imgLastConnectedDeviceIndicator = null;
	/**
	 * The ConnectionPreferences file, read for the saved sensor name and address, the connection
	 * flag and the last connection time.
	 */
	private SharedPreferences sharedPreferences = null;

	// Graph variables
	private LinearLayout graphLayout = null;
	/**
	 * Spinner labels; the index is the spinner position that the listener maps to Day, Week, Month
	 * and Year, so the order must not change.
	 */
	private String[] mGraphMode = new String[4];
	private CenteringTabLayout mTabLayout = null;
	private Spinner spinnerSleepGraphMode = null;
	private ArrayAdapter<String> spinnerSleepGraphModeAdapter = null;

	/**
	 * Averages behind the main chart, replaced on every FetchGraphDataTask result and reused by
	 * setXLabelsAfterChange when only the date format changes.
	 */
	private ArrayList<SleepAverage> graphDatas = new ArrayList<SleepAverage>();
	/**
	 * Date ranges of the graph tabs, one list per mode. FetchGraphMeasurementTask clears all four
	 * and fills only the one for currentGraphModeText, adding entries in the same order as the
	 * tabs, so index i is the range of tab i.
	 */
	private ArrayList<GraphDateClass> graphDateClassesForDay = null;
	private ArrayList<GraphDateClass> graphDateClassesForWeek = null;
	private ArrayList<GraphDateClass> graphDateClassesForMonth = null;
	private ArrayList<GraphDateClass> graphDateClassesForYear = null;


	/**
	 * Sleep master id of each timeline tab, index equal to tab position; rebuilt by
	 * SleepTimelineTabTask and used to load the night a tab shows.
	 */
	private ArrayList<Integer> timeLineMasterIdList = null;


	/**
	 * Screen width divided by 320 pixels, used to scale margins, padding and text. A 1080 px wide
	 * display gives 3.375.
	 */
	private float multiplicationFactor = 0.0f;

	/**
	 * Index in mSleepMeasurementList of the record in the overview. Previous increments it and
	 * Next decrements it; at 0 Next is disabled, and stepping past the loaded end makes
	 * onPreviousClick fetch the next page of 50.
	 */
	private int currentPosition = 0;
	/**
	 * Percentage of the goal reached by the shown record; the slider animation stops at this value
	 * or at 99, whichever comes first.
	 */
	private int achieved = 0;

	/**
	 * Mode text chosen in the spinner, one of the literals Day, Week, MONTH or Year. MONTH is
	 * upper case, and every comparison in the class uses that spelling.
	 */
	private String currentGraphModeText = "Week";
	/**
	 * Mode whose axis layout setXAxisLabels and setZoomData build. setDataChart and the arrow
	 * handlers compare it with ==, which matches because it is only assigned these literals; any
	 * new assignment must use the same literals.
	 */
	private String currentGraph = "Week";
	/**
	 * Grouping passed to FetchGraphMeasurementTask when the tab list is rebuilt: Day for the day,
	 * week and month modes, MONTH for the year mode.
	 */
	private String currentGraphType = "Day";

	private final int GRAPHWEEK = 1;
	private final int GRAPHDAY = 0;
	private final int GRAPHMONTH = 2;
	private final int GRAPHYEAR = 3;
	private final int GRAPHNONE = -1;
	/**
	 * Numeric mode handed to the chart data query and used to pick label spacing. The spinner sets
	 * 0 to 3, then a background thread changes it to -1, or to 2 for Year, so while data loads it
	 * holds -1 or 2 rather than the spinner position.
	 */
	private int currentGraphMode = -1;

	/**
	 * Selects which visible window setZoomData applies; its branches test the values 0 to 3.
	 */
	private int fromWhichGraph = 0;

	private TimeSeries mDeepSleepSeries = null;
	private TimeSeries mLightSleepSeries = null;
	private TimeSeries mAwakeSeries = null;
	private TimeSeries mGoalSleepSeries = null;
	/**
	 * Renderer of the goal line, kept apart from the bar renderers so its colour and width can be
	 * set on their own.
	 */
	private XYSeriesRenderer mGoalSleepSeriesRenderer = null;
	private XYMultipleSeriesDataset mDataset = null;
	private XYMultipleSeriesRenderer mRenderer = null;
	private GraphicalView mChart = null;
	/**
	 * When true, the next setXAxisLabels call lays out the axis range and labels from scratch;
	 * when false it hands the work to setZoomData. The reset branch clears it.
	 */
	private boolean isGraphReset = true;
	/**
	 * While true, setXAxisLabels and setZoomData leave the current x range as it is and only
	 * replace labels and goal points.
	 */
	private boolean isNotificationReceived = false;
	/**
	 * Date of the overview record, reformatted with Constants.DATE_FORMAT before it is shown.
	 */
	private String recordDate = "";
	/**
	 * Graph tab to select once FetchGraphMeasurementTask rebuilds the tabs; selectTab records each
	 * chosen tab here so reloads after an edit return to it.
	 */
	private int lastSelectedTab = 0;
	/**
	 * Selected graph tab, used as the index into the graphDateClassesFor lists by selectTab,
	 * fillData, the footer loader and the axis builders.
	 */
	private int currentTab = 0;
	private Typeface mDigitalTypeFace = null;

	// Variables for Datalisting
	private SleepDataHelper mSleepDataHelper = null;
	/**
	 * Records the overview arrows page through, filled in pages of 50 by FetchSleepMeasurementTask
	 * or replaced by FetchSleepMeasurementTaskBetweenDates. Index 0 is the record where Next
	 * stops.
	 */
	private ArrayList<SleepMeasurements> mSleepMeasurementList = new ArrayList<SleepMeasurements>();
	/**
	 * Number of records in the selected graph tab's range; setFooterView compares the record rows
	 * with it to decide whether the load-more button shows.
	 */
	private int datalistTotalMeasurements = 0;
	private final int OVERVIEW_RECORDS_LIMIT = 50;
	private final int RECORDS_LIMIT = 50;

	/**
	 * Who asked for the current overview load. FetchSleepMeasurementTask only redraws the overview
	 * for OVERVIEW or BOTH, and both overview tasks reset it to -1 when done.
	 */
	private int requestFrom = -1;
	/**
	 * Total records stored for the user. enableDisableArrows disables Previous when
	 * currentPosition + 1 equals it, and the update and delete paths keep it in step with
	 * mSleepMeasurementList.
	 */
	private int noOfMeasurements = 0;

	private BleApi mBleApi = null;

	private View mDatalistFooterview = null;
	/**
	 * mHandler carries the delayed tab selections and adapter refreshes; handler carries only the
	 * slider animation, so setInitialData can cancel the animation with removeCallbacks without
	 * dropping pending tab work.
	 */
	private Handler mHandler = new Handler();
	private final Handler handler = new Handler();
	/**
	 * Current step of the slider animation in percent, from 0 up to achieved and at most 99;
	 * getScaleBitmap draws the green status bar this wide.
	 */
	private int startAngle = 0;

	// Timeline graph variables
	private LinearLayout graphLayoutSleepTimeLine = null;
	/**
	 * Timeline chart model, rebuilt by initTimeLineChart and drawn as stacked bars.
	 */
	private XYMultipleSeriesDataset mDatasetTimeline = null;
	private XYMultipleSeriesRenderer mRendererTimeline = null;
	private TimeSeries mDeepSleepSeriesTimeline = null;
	private TimeSeries mLightSleepSeriesTimeline = null;
	private TimeSeries mAwakeSeriesTimeline = null;
	/**
	 * Filler series for ten-minute slots with no detail row, drawn in its own colour so the
	 * timeline has no holes.
	 */
	private TimeSeries mFakeSeriesTimeline = null;
	private GraphicalView mChartTimeline = null;
	/**
	 * One entry per timeline tab, in tab order, from SleepTimelineTabTask; its dates map overview
	 * records to timeline tabs.
	 */
	private List<GraphData> sleepTimelineDetails = new ArrayList<GraphData>();
	/**
	 * Selected timeline tab. setDataChart and the arrows move it to the tab of the shown record,
	 * and it travels to the edit screen and back in the result.
	 */
	private int timelineTabPosition = 0;
	/**
	 * Master id of the night in the timeline chart. After SleepTimelineTabTask it holds the id of
	 * the last tab added until a tab is selected.
	 */
	private int masterId = 0;
	private CenteringTabLayout mTabLayoutTimeline = null;
	/**
	 * Shown when the selected night has no detail rows or there are no nights at all.
	 */
	private TextView tvNoDataTimeline = null;

	/**
	 * Master id of the record in the overview, stored before a reload so the reload can show the
	 * same record again; -1 means none and lets the reload use currentPosition.
	 */
	private int overViewCurrentMeasurementId = -1;
	/**
	 * Set after a data change. Together with isRecordDateUpdated it lets a reselected tab reload
	 * and makes FetchGraphMeasurementTask keep lastSelectedTab instead of jumping to the last tab.
	 */
	private boolean isRecordUpdatedForGraphAndDatalist = false;
	private boolean isRecordDateUpdated = false;
	/**
	 * Measured width of the timeline layout in pixels, the base for the timeline bar width on some
	 * screen factors.
	 */
	private int barWidth = 0;
	/**
	 * Rows of the ListView. The first three are the fixed overview, graph and header rows with no
	 * record; every later item is a LIST row holding one record, so size minus 3 is the number of
	 * record rows.
	 */
	private List<SleepItem> mSleepItems = new ArrayList<SleepItem>();
	/**
	 * True until a graph header load returns data; while true a tab rebuild selects the last tab.
	 */
	private boolean isNoDataForGraphAndDatalist = true;
	/**
	 * Indicator bitmap height and its half; the slider canvas is exactly as tall as the indicator.
	 */
	private int overview_indicator_height = 0;
	private int overview_indicator_half_height = 0;
	/**
	 * Tells SleepTimelineTabTask to reselect the tab whose date equals lastTimelineSelectedDate
	 * instead of the default last tab; the task clears it.
	 */
	private boolean isTimelineRecordUpdated = false;
	private String lastTimelineSelectedDate = null;
	/**
	 * Slider animation step created in initFilterGraphDataListLayout; callGetScale posts it, and
	 * it reposts itself until the target is reached.
	 */
	private Runnable runnable = null;

	/**
	 * Scroll-to-top button; the scroll listener sets it to GONE in both of its branches, so it
	 * stays hidden.
	 */
	private  ImageView imgScrollToTop = null;

	/**
	 * Row model for the ListView: viewType picks the layout and, for LIST rows, measurement holds
	 * the record. The constants double as adapter view type ids, so they must stay within 0 to
	 * NUMBER_OF_VIEWS - 1.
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

		/**
		 * Orders LIST rows newest first by comparing whole seconds: the other row's time minus
		 * this row's. If this row is at 1000 s and the other at 2000 s the result is 1000, so this
		 * row sorts after the newer one. Against a fixed row it returns 1, placing this row after
		 * it.
		 */
		@Override
		public int compareTo(SleepItem item) {
			if (item.viewType == SleepItem.LIST) {
				return (int) ((item.measurement.getMeasurementTimeStamp() / 1000) - (measurement
						.getMeasurementTimeStamp() / 1000));
			}
			return 1;
		}
	}

	/**
	 * Root layouts of the fixed rows, assigned by the adapter when it first inflates each row; the
	 * init methods look up their child views inside these.
	 */
	private LinearLayout mOverviewLayout, mGraphLayout, mDataHeaderLayout, mDataGridHeader;
	private LinearLayout mLayoutWhite;

	/**
	 * Builds the list, its footer and the three fixed rows and sets the adapter; data loading
	 * starts later, when the adapter inflates the fixed rows. initializeDataListingVariables runs
	 * before addFooterView because the footer view it inflates must exist by then.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		sleepFragment = inflater.inflate(R.layout.sleep_fragment, container, false);

		// The screen is held in portrait while this fragment is shown.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// BLE setup runs only on devices with Bluetooth LE. A disabled or unsupported adapter is
		// logged and leaves mBleApi null, which onResume and onPause check.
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

		// Digit font used for the overview's numeric values.
		mDigitalTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/digital-7.ttf");
		initializeDataListingVariables();
		// Binds the connection bar, the pinned copy of the column header and the scroll-to-top
		// button from the fragment root.
		initializeConnectionStatusVariables();
		mSleepItems.add(new SleepItem(null, SleepItem.OVERVIEW));
		mSleepItems.add(new SleepItem(null, SleepItem.GRAPH));
		mSleepItems.add(new SleepItem(null, SleepItem.LIST_HEADER));

		mSleepList = (ListView) sleepFragment.findViewById(R.id.sleepList);
		mSleepList.addFooterView(mDatalistFooterview);
		// The footer starts with the white spacer; setFooterView switches to the load-more button
		// when the selected range holds more records than are listed.
		mFooterButton.setVisibility(View.GONE);
		mLayoutWhite.setVisibility(View.VISIBLE);
		mSleepList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {

			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						// Past position 1 both the overview and the graph rows have scrolled away,
						// so the pinned copy of the column header is shown in place of the header
						// row.
						if (firstVisibleItem > 1) {
							mDataGridHeader.setVisibility(View.VISIBLE);
							imgScrollToTop.setVisibility(View.GONE);
						} else {
							mDataGridHeader.setVisibility(View.GONE);
							imgScrollToTop.setVisibility(View.GONE);
						}
			}
	    });

		// The adapter shares mSleepItems, so later adds and removals appear after
		// notifyDataSetChanged.
		mAdapter = new SleepListAdapter(getActivity(), mSleepItems);
		mSleepList.setAdapter(mAdapter);

		// BOTH lets the first overview load draw the overview.
		requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
		Utilities.updateToolbar(getActivity(), 3);
		return sleepFragment;
	}

	/**
	 * Binds the overview row's views and caches the slider bitmaps and their sizes for
	 * getScaleBitmap. It runs each time the overview row is inflated and again after a record is
	 * added, decoding the three bitmaps again.
	 */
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

		// The decoded sizes feed the static slider fields; the half heights let getScaleBitmap
		// centre the thinner bars on the indicator's full height.
		slider_bg = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_slider_light_green);
		slider_status = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_slider_green);
		slider_indicator = BitmapFactory.decodeResource(getResources(), R.drawable.indicator_normal);
		slider_bg_width = slider_bg.getWidth();
		slider_indicator_width = slider_indicator.getWidth();
		overview_indicator_height = slider_indicator.getHeight();
		overview_indicator_half_height = overview_indicator_height / 2;
		slider_status_half_height = slider_status.getHeight() / 2;
		slider_bg_half_height = slider_bg.getHeight() / 2;
	}

	/**
	 * Binds the header row's column titles and fills their texts.
	 */
	private void initializeDatalistVariables() {
		tvSleepDataListDate = (TextView) mDataHeaderLayout.findViewById(R.id.tvSleepDataListDate);
		tvSleepDataListTimeLine = (TextView) mDataHeaderLayout.findViewById(R.id.tvSleepDataListTimeline);
		tvSleepDataListTarget = (TextView) mDataHeaderLayout.findViewById(R.id.tvSleepDataListTarget);
		updateViewForDataList();
	}

	/**
	 * Inflates the list footer and makes a click on it load the next 50 records of the selected
	 * graph tab that are older than the last row.
	 */
	private void initializeDataListingVariables() {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDatalistFooterview = inflater.inflate(R.layout.footer_layout, mSleepList, false);
		mFooterButton = (TextView) mDatalistFooterview.findViewById(R.id.tvFooterView);
		mLayoutWhite = (LinearLayout) mDatalistFooterview.findViewById(R.id.layoutWhite);

		mDatalistFooterview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only when record rows exist, since the last item is read as a record.
				if(mSleepItems.size() > SleepItem.DEFAULT_SIZE){
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
					GraphDateClass gdc = new GraphDateClass();
					Calendar cal = Calendar.getInstance();
					try {
						// The end bound is one second before the last row's time, so that row is
						// not fetched again: a row at 22:15:00 gives 22:14:59. If parsing fails
						// the calendar keeps the current time, and that becomes the end.
						cal.setTime(format.parse(mSleepItems.get(mSleepItems.size()-1).measurement.getDate()));
						cal.set(Calendar.SECOND, cal.get(Calendar.SECOND)-1);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					gdc.setEndDate( format.format(cal.getTime()));
					// The start bound is the start of the selected graph tab, so paging stays
					// inside the tab's range.
					if(currentGraphModeText.equals("Day")) {
						gdc.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());
					} else if(currentGraphModeText.equals("Week")) {
						gdc.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
					} else if(currentGraphModeText.equals("MONTH")) {
						gdc.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());
					} else if(currentGraphModeText.equals("Year")) {
						gdc.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());
					}

					// Nothing loads when either bound is null or empty, for example when the mode
					// text matches none of the four values.
					if((gdc.getStartDate() != null && gdc.getEndDate() != null)
							&& (!gdc.getStartDate().equals("") && (!gdc.getEndDate().equals("")))) {
						new FetchSleepMeasurementTaskForDatalistByDate().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, gdc);
					}
				}
			}
		});
	}

    /**
     * Sets up the graph row: tab lists, the tab listener, the mode spinner and the chart.
     * initializeChart builds the chart and, on first use, starts the week load; the spinner is
     * then moved to Week once isFirstTime is cleared.
     */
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

                        // Each selected tab reloads its range into both the chart and the data
                        // list.
                        currentTab = tab.getPosition();
                        selectTab(currentTab);
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        // reload only when the record data has changed
                        if (isRecordDateUpdated || isRecordUpdatedForGraphAndDatalist) {
                            selectTab(currentTab);
                            // Both flags are cleared after one reload, so later reselections do
                            // nothing until data changes again.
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

                // Each branch sets the mode text at once, then a new thread sets currentGraph,
                // currentGraphMode and isGraphReset. Those fields can therefore change after the
                // load below has started; setXAxisLabels reads them when the result arrives.
                if (!isFirstTime) {
                    if (pos == 0) // Day
                    {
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
                        // For Year the tab list is built from MONTH grouping, and currentGraphMode
                        // ends at 2, so setXAxisLabels plots each average at its month and year.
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
                    // Rebuilds the graph tabs for the new mode; the tab that rebuild selects
                    // reloads the chart and the list.
                    new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The flag is cleared before setSelection so that the listener does not skip this
        // selection.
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
        SleepMeasurements mSleepMeasurements = mSleepMeasurementList.get(mSelectedTab);

        // Timeline tabs are matched by date through sleepTimelineDetails. If the match differs
        // from the selected tab, the selection moves after 200 ms and that night is loaded,
        // guarded against a master id list shorter than the index.
        int index = GraphDatalistHelper.getLabelIndexForGraphData(sleepTimelineDetails, mSleepMeasurements.getDate());
        // sync the timeline tab with the date of the measurement
        if (index != timelineTabPosition) {
            timelineTabPosition = index;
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
        // currentSelectedIndex stays 0 when currentGraph matches none of the literals, which
        // points at the first tab.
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

        // The graph tab is switched only when it differs; the delayed runnable selects it and
        // calls selectTab, which reloads chart and list for that range.
        if (currentSelectedIndex != currentTab) {
            currentTab = currentSelectedIndex;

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

    /**
     * Wires the timeline part of the graph row: tab strip, no-data label, tab listener and a
     * stacked bar chart. The tab load starts before the chart exists, but its onPostExecute cannot
     * run until this method has returned on the main thread, so the chart is in place by the time
     * a tab is selected.
     */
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
        // measure(0, 0) asks for the wrap-content size, so a width is available before the first
        // layout pass.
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
                                // Loads the tab's night into the timeline chart.
                                masterId = timeLineMasterIdList.get(timelineTabPosition);
                                loadTimelineChartData(masterId);
                                // Kept so that the tabs rebuilt after an edit or a delete select
                                // this night again.
                                lastTimelineSelectedDate = sleepTimelineDetails.get(timelineTabPosition).getDate();

                                if (isOriginalClick) {
                                    isOriginalClick = false;
                                } else {
                                    // A tab chosen by the user moves the overview as well. The tab
                                    // order is the reverse of the list order, so tab t maps to
                                    // index size - t - 1: with 5 records, tab 1 shows index 3.
                                    if (mSleepMeasurementList != null && mSleepMeasurementList.size() > 0) {
                                        // A tab index outside the loaded list leaves the overview
                                        // as it is.
                                        if (timelineTabPosition >= 0 && timelineTabPosition < mSleepMeasurementList.size()) {
                                            int tabCount = mSleepMeasurementList.size() - (timelineTabPosition) - 1;
                                            setInitialData(tabCount);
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

        mRendererTimeline.setSelectableBuffer(20);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        graphLayoutSleepTimeLine.addView(mChartTimeline, params);
        // With no timeline tabs loaded yet, this clears the four series and paints an empty chart.
        loadTimelineChartData(masterId);
    }

    /**
     * This method will initialize graph mode array.
     */
    private void initializeGraphArray() {
        // Index order matches the spinner positions that the listener maps to modes.
        mGraphMode[0] = getResources().getString(R.string.GlucoseGraph_Sgmt_Day);
        mGraphMode[1] = getResources().getString(R.string.GlucoseGraph_Sgmt_Week);
        mGraphMode[2] = getResources().getString(R.string.GlucoseGraph_Sgmt_Month);
        mGraphMode[3] = getResources().getString(R.string.GlucoseGraph_Sgmt_Year);
    }

    /**
     * Binds views from the fragment root that sit outside the list: the connection bar, the pinned
     * column header and the scroll-to-top button. The pinned header and the button start hidden.
     */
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
        mDataGridHeader.setVisibility(View.GONE);
        imgScrollToTop.setVisibility(View.GONE);
        imgScrollToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps back to the first row, the overview.
                mSleepList.setSelection(0);
            }
        });
    }

    /**
     * This method will initialise the view, which we are using as sticky
     * header.
     */
    private void initializeStickyDataListVariable() {
        // The pinned header reuses the ids of the header row, so the views are looked up inside
        // mDataGridHeader to get its own copies.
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
                if (tempString != null && tempString != "") {
                    Calendar tempCald = Calendar.getInstance();
                    tempCald.setTime(sdf.parse(tempString));
                    // The helper's newest timestamp is moved to 23:59:59 of its day, so a query
                    // bounded by it covers every record from that day: 06:42:10 becomes 23:59:59
                    // on the same date.
                    tempCald.set(Calendar.HOUR_OF_DAY, 23);
                    tempCald.set(Calendar.MINUTE, 59);
                    tempCald.set(Calendar.SECOND, 59);
                    toReturn = sdf.format(tempCald.getTime());
                }
            }
        } catch (Exception e) {
            // A parse failure is logged and the empty string is returned, which callers read as no
            // data.
            Log.d(TAG, e.getMessage());
            log.error(TAG, e.getMessage());
        }

        return toReturn;
    }

    /**
     * Shows the record at dataPosition in the overview: date, total, goal, phase times and the
     * slider animated from 0 to the goal percentage. An empty list, an index outside it or a null
     * entry puts the overview into the no-data state instead.
     */
    public void setInitialData(int dataPosition) {
        if (mSleepMeasurementList != null && mSleepMeasurementList.size() > 0) {
            if (dataPosition >= 0 && dataPosition < mSleepMeasurementList.size()) {
                SleepMeasurements msm = mSleepMeasurementList.get(dataPosition);
                Log.e("CALLING", "CALLIONG");
                if (msm != null) {
                    // Stops an animation still running for the previous record before a new one
                    // starts.
                    handler.removeCallbacks(runnable);
                    recordDate = msm.getDate();
                    // Stored dates use yyyy-MM-dd HH:mm:ss and are shown in the user's date
                    // format; if parsing fails the stored string is shown as it is.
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
                    tvCurrentDeepSleepTime.setText(Utilities.convertMinutesIntoTime(msm.getTotalSleep(), false));

                    // Calculating Percentage
                    achieved = (int) ((msm.getTotalSleep() * 100.0) / msm.getGoalSleep());
                    startAngle = 0;
                    // The animation restarts from 0 each time a record is shown.
                    callGetScale();

                    tvCurrentTargetPercentage.setText(achieved + " %");

                    // Restores the colours that hideTextViewForNoData turns black.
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
        // The target shown is the current goal setting, since no record supplies one.
        tvCurrentTargetSleepValue.setText(Utilities.convertMinutesIntoTime(Constants.currentUserActivitySensorSettings.getGoalSleep(), false));
        tvCurrentTargetPercentage.setText("-");
        tvCurrentTargetPercentage.setTextColor(Color.BLACK);
        tvCurrentDeepSleepTime.setText("-");
        tvCurrentDeepSleepTime.setTextColor(Color.BLACK);
        tvCurrentLightSleepTime.setText("-");
        tvCurrentLightSleepTime.setTextColor(Color.BLACK);
        tvCurrentAwakeTime.setText("-");
        tvCurrentAwakeTime.setTextColor(Color.BLACK);
        achieved = 0;
        startAngle = 0;
        // achieved and startAngle are both 0, so the runnable draws the empty slider once and does
        // not repost.
        callGetScale();
        ivCurrentSleepPercent.setVisibility(View.INVISIBLE);

        disablePreviousButton();
        disableNextButton();
    }

    /**
     * This method resets the target value after target change when there are no measurements
     */
    private void resetTextAfterTargetChange() {
        if (mSleepMeasurementList == null) {
            tvCurrentTargetSleepValue.setText(Utilities.convertMinutesIntoTime(
                    Constants.currentUserActivitySensorSettings.getGoalSleep(), false));
        }
    }

    /**
     * Fills the pinned header with the same texts as the header row so the two match; does nothing
     * once the fragment is detached.
     */
    private void updateViewForStickyHeader() {
        if (getActivity() != null) {
            if (tvSleepDataListDateForStickyHeader != null) {
                tvSleepDataListDateForStickyHeader.setText(R.string.SleepDatalist_lblDate);
            }

            if (tvSleepDataListTimeLineForStickyHeader != null) {
                tvSleepDataListTimeLineForStickyHeader.setText(R.string.SleepDatalist_lblTimeLine);
            }

            if (tvSleepDataListTargetForStickyHeader != null) {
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

    /**
     * Reloads the four spinner labels in place; the adapter was built on the same array, so
     * notifyDataSetChanged shows the new texts.
     */
    public void updateViewForGraph() {
        if (getActivity() != null) {
            initializeGraphArray();
            if (spinnerSleepGraphModeAdapter != null)
                spinnerSleepGraphModeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the overview captions from resources, for language changes; views not yet bound are
     * skipped.
     */
    public void updateViewForOverview() {
        if (getActivity() != null) {
            if (tvCurrentTargetSleepText != null)
                tvCurrentTargetSleepText.setText(getString(R.string.lbl_Target)); // Target
            if (tvModuleName != null)
                tvModuleName.setText(R.string.SleepDatalist_lblSleep);
            // Deep Sleep Time/[Time Unit]
            if (tvCurrentDeepSleepText != null)
                tvCurrentDeepSleepText.setText(getResources().getString(R.string.lbl_Time) + " / "
                        + getResources().getString(R.string.lbl_DeepSleep));
            if (tvCurrentLightSleepText != null)
                tvCurrentLightSleepText.setText(getResources().getString(R.string.lbl_Time) + " / "
                        + getResources().getString(R.string.lbl_LightSleep));
            if (tvCurrentAwakeText != null)
                tvCurrentAwakeText.setText(getResources().getString(R.string.lbl_Time) + " / "
                        + getResources().getString(R.string.lbl_Awake));
        }
    }

    private void disablePreviousButton() {
        layoutSleepPrevious.setEnabled(false);
        imgSleepPrevious.setImageResource(R.drawable.white_arrow_pre_disable);
    }

    private void enablePreviousButton() {
        layoutSleepPrevious.setEnabled(true);
        imgSleepPrevious.setImageResource(R.drawable.white_arrow_pre);
    }

    private void disableNextButton() {
        layoutSleepNext.setEnabled(false);
        imgSleepNext.setImageResource(R.drawable.white_arrow_disable);
    }

    private void enableNextButton() {
        layoutSleepNext.setEnabled(true);
        imgSleepNext.setImageResource(R.drawable.white_arrow);
    }

    /**
     * Next is off at index 0; Previous is off when the shown record is the last one stored, that
     * is when currentPosition + 1 equals noOfMeasurements. With 3 records stored and position 2,
     * only Next is on. An empty list disables both.
     */
    private void enableDisableArrows() {
        if (mSleepMeasurementList != null && mSleepMeasurementList.size() > 0) {
            if (currentPosition == 0) {
                disableNextButton();
            } else {
                enableNextButton();
            }
            if (currentPosition + 1 == noOfMeasurements) {
                disablePreviousButton();
            } else {
                enablePreviousButton();
            }
        } else {
            disableNextButton();
            disablePreviousButton();
        }
    }

    /**
     * Starts the add screen for a new record. The request code SLEEP_ADD_RECORD goes through the
     * host activity, so the result arrives in the activity and not in this fragment.
     */
    private void openDataEditScreen() {
        Constants.IS_NEW_TASK = true;
        Constants.activityContext = getActivity();
        Intent mIntent = new Intent(getActivity(), SleepUpdateData.class);
        mIntent.putExtra("isUpdatedRecord", false);
        mIntent.putExtra("orientation", 0);
        mIntent.putExtra("TimelineTabPosition", timelineTabPosition);
        (getActivity()).startActivityForResult(mIntent, RequestIdentifier.SLEEP_ADD_RECORD);

    }

    /**
     * Routes the overview's arrows and add button. Next moves toward index 0 of the record list,
     * Previous away from it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.layoutSleepNext:
                onNextClick(true);
                break;

            case R.id.layoutSleepPrevious:
                onPreviousClick(true);
                break;
            case R.id.button_add:
                openDataEditScreen();
                break;
        }
    }

    /**
     * Steps one record back. When the new index passes the loaded records it asks
     * FetchSleepMeasurementTask for the next 50, starting from the last loaded record's id and
     * date; that task appends them and shows currentPosition. Otherwise the record is shown at
     * once and, after a user click, both tab strips move to its date after 200 ms.
     */
    private void onPreviousClick(boolean isOriginalClick) {
        this.isOriginalClick = isOriginalClick;
        if (mSleepMeasurementList != null && mSleepMeasurementList.size() > 0) {
            if (isOriginalClick)
                currentPosition++;
            // With 50 records loaded, a click from 49 makes the index 50, past the end, so a page
            // is fetched; if that page comes back empty the task moves the index back to 49.
            if (currentPosition > mSleepMeasurementList.size() - 1) {
                MeasurementParam param = new MeasurementParam();
                param.setId(mSleepMeasurementList.get(mSleepMeasurementList.size() - 1).getSleepMasterId());
                param.setMeasurementDate(String.valueOf(mSleepMeasurementList.get(mSleepMeasurementList.size() - 1)
                        .getDate()));
                param.setLimit(50);
                requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
                // The user's step wins over a measurement remembered by an earlier data update.
                overViewCurrentMeasurementId = -1;
                new FetchSleepMeasurementTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, param);
            } else {
                setInitialData(currentPosition);
                enableDisableArrows();
                if (isOriginalClick) {
                    if (mSleepMeasurementList != null && mSleepMeasurementList.size() > 0) {
                        if ((currentPosition >= 0) && (currentPosition < mSleepMeasurementList.size())) {
                            SleepMeasurements mSleep = mSleepMeasurementList.get(currentPosition);
                            // Same tab syncing as setDataChart, done only for a user click.
                            int timeLinePosition = GraphDatalistHelper.getLabelIndexForGraphData(sleepTimelineDetails,
                                    mSleep.getDate());
                            if (timeLinePosition != timelineTabPosition) {
                                timelineTabPosition = timeLinePosition;
                                mHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (timeLineMasterIdList != null
                                                && timelineTabPosition < timeLineMasterIdList.size()) {
                                            mTabLayoutTimeline.getTabAt(timelineTabPosition).select();
                                            masterId = timeLineMasterIdList.get(timelineTabPosition);
                                            loadTimelineChartData(masterId);
                                        }
                                    }
                                }, 200);
                            }
                            int tabPosition = 0;
                            if (currentGraph == "Day") {
                                tabPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, mSleep.getDate());
                            } else if (currentGraph == "Week") {
                                tabPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, mSleep.getDate());
                            } else if (currentGraph == "MONTH") {
                                tabPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, mSleep.getDate());
                            } else if (currentGraph == "Year") {
                                tabPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, mSleep.getDate());
                            }
                            if (tabPosition != currentTab) {
                                currentTab = tabPosition;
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
                }
            }
        } else {
            disableNextButton();
            disablePreviousButton();
        }
    }

    /**
     * Steps one record forward, toward index 0. A step below 0 is undone and nothing is reloaded;
     * the arrows are refreshed in every case.
     */
    private void onNextClick(boolean isOriginalClick) {
        this.isOriginalClick = isOriginalClick;
        if (isOriginalClick)
            currentPosition--;
        if (currentPosition > -1) {
            setInitialData(currentPosition);
            if (isOriginalClick) {
                if (mSleepMeasurementList != null && mSleepMeasurementList.size() > 0) {
                    if ((currentPosition >= 0) && (currentPosition < mSleepMeasurementList.size())) {
                        SleepMeasurements mSleep = mSleepMeasurementList.get(currentPosition);
                        int timeLinePosition = GraphDatalistHelper.getLabelIndexForGraphData(sleepTimelineDetails,
                                mSleep.getDate());
                        if (timeLinePosition != timelineTabPosition) {
                            timelineTabPosition = timeLinePosition;
                            mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (timeLineMasterIdList != null
                                            && timelineTabPosition < timeLineMasterIdList.size()) {
                                        mTabLayoutTimeline.getTabAt(timelineTabPosition).select();
                                        masterId = timeLineMasterIdList.get(timelineTabPosition);
                                        loadTimelineChartData(masterId);
                                    }
                                }
                            }, 200);
                        }
                        int tabPosition = 0;
                        if (currentGraph == "Day") {
                            tabPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, mSleep.getDate());
                        } else if (currentGraph == "Week") {
                            tabPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, mSleep.getDate());
                        } else if (currentGraph == "MONTH") {
                            tabPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, mSleep.getDate());
                        } else if (currentGraph == "Year") {
                            tabPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, mSleep.getDate());
                        }
                        if (tabPosition != currentTab) {
                            currentTab = tabPosition;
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
            }
        } else {
            currentPosition = 0;
        }
        enableDisableArrows();
    }

    /**
     * Arguments for FetchSleepMeasurementTask: the record id to page from (-1 for the first page),
     * the date to start at and the page size.
     */
    private class MeasurementParam {
        private int id;
        private int limit;
        private String measurementDate;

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
     * Applies a pending goal change, makes sure the data helper exists, puts the BLE layer into
     * transfer mode 2 while the screen is visible, refreshes the connection bar and registers for
     * bus events. onPause undoes the mode and the registration, so the two must stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // The shared flag is cleared as it is consumed, then the target text is refreshed.
            if (Constants.isActivitySensorSleepTargetUpdate) {
                Constants.isActivitySensorSleepTargetUpdate = false;
                resetTextAfterTargetChange();
            }
            if (!Constants.IS_LANGUAGE) {
                boolean isDateTimeFormatChange = Constants.isDateTimeFormatChange;
            }
            if (mSleepDataHelper == null) {
                mSleepDataHelper = new SleepDataHelper(getActivity());
            }
            if (getActivity().getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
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
        // Registration sits outside the activity check so that each onResume matches the
        // unregister in onPause.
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
     * Schedules one animation step 20 ms ahead; the runnable reposts itself, so reaching 87
     * percent takes 87 steps, at least about 1.7 seconds.
     */
    private void callGetScale() {
        handler.postDelayed(runnable, 20L);
    }

    /**
     * Draws the slider background and progress status; the indicator is drawn
     * only for a positive position.
     */
    public Bitmap getScaleBitmap(int indicatorPosition) {
        Bitmap bitmap = null;
        if (isAdded()) {
            // The status bar width is the percentage of the status bitmap's width: 50 percent of a
            // 200 px bitmap is 100 px. The canvas is as tall as the indicator, and both bars are
            // centred on its middle.
            slider_status_width = slider_status.getWidth() * startAngle / 100;
            bitmap = Bitmap.createBitmap(slider_bg.getWidth(), overview_indicator_height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Rect bgSource = new Rect(0, 0, slider_bg.getWidth(), slider_bg.getHeight());
            Rect statusSource = new Rect(0, 0, slider_status_width, slider_status.getHeight());
            Rect bgTarget = new Rect(0, overview_indicator_half_height - slider_bg_half_height, slider_bg.getWidth(),
                    overview_indicator_half_height + slider_bg_half_height);
            Rect statusTarget = new Rect(0, overview_indicator_half_height - slider_status_half_height,
                    slider_status_width, overview_indicator_half_height + slider_status_half_height);
            canvas.drawBitmap(slider_bg, bgSource, bgTarget, null);
            canvas.drawBitmap(slider_status, statusSource, statusTarget, null);
            int indicatorLeft = slider_status_width;
            // Keep the indicator inside the background
            if (indicatorLeft + slider_indicator_width > slider_bg_width) {
                indicatorLeft = slider_bg_width - slider_indicator_width;
            }
            // The caller passes startAngle, so the indicator is hidden at 0 percent and otherwise
            // sits at the right end of the status bar.
            if (indicatorPosition > 0) {
                canvas.drawBitmap(slider_indicator, indicatorLeft, 0.0F, null);
            }
        }
        return bitmap;
    }

    /**
     * Scales from a 320 px baseline width: a 720 px wide display gives 2.25.
     */
    private float getMultiplicationFactor() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels / 320.0F;
    }

    /**
     * goal comes from the user's current sleep goal setting.
     */
    private void setGoalValue() {
        if (mSleepDataHelper
                .selectLastSleepMeasurementByUserId(Constants.USER_ID) != null) {
            goal = Constants.currentUserActivitySensorSettings
                    .getGoalSleep();
        } else {
            goal = Constants.currentUserActivitySensorSettings
                    .getGoalSleep();
        }
    }

    /**
     * Creates the combined chart, building its model on first use, and puts it in the graph
     * layout. Series 0 to 2 are bars for awake, light and deep, series 3 is the goal line; the bar
     * values are cumulative, so drawing the awake total first and the smaller sums over it gives
     * stacked bars.
     */
    private void initializeChart() {
        setGoalValue();
        if (mChart == null) {
            loadChart();
        }
        CombinedXYChart.XYCombinedChartDef[] types = new CombinedXYChart.XYCombinedChartDef[4];
        CombinedXYChart.XYCombinedChartDef line = new CombinedXYChart.XYCombinedChartDef(
                "Line", 3);
        CombinedXYChart.XYCombinedChartDef awake = new CombinedXYChart.XYCombinedChartDef(
                "Bar", 0);
        CombinedXYChart.XYCombinedChartDef lightSleep = new CombinedXYChart.XYCombinedChartDef(
                "Bar", 1);
        CombinedXYChart.XYCombinedChartDef deepSleep = new CombinedXYChart.XYCombinedChartDef(
                "Bar", 2);
        types[0] = line;
        types[1] = awake;
        types[2] = lightSleep;
        types[3] = deepSleep;
        // Render the chart on a software layer.
        mChart = ChartFactory.getCombinedXYChartView(
                getActivity(), mDataset, mRenderer, types);
        mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mChart.setBackgroundResource(R.color.ilink_white);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Removing old views first keeps a single chart in the layout when this runs again.
        graphLayout.removeAllViews();
        graphLayout.addView(mChart, layoutParams);
    }

    /**
     * Load the chart
     */
    public void loadChart() {
        // Prepares a fresh dataset and renderer, resets the mode to Week and loads the graph tabs
        // with whatever grouping currentGraphType holds.
        initChart();

        setRenderingStyle();

        currentGraphModeText = "Week";
        isGraphReset = true;
        currentGraph = "Week";
        currentGraphMode = -1;
        new FetchGraphMeasurementTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
    }

    /**
     * Initialize chart
     */
    public void initChart() {
        // Dataset order awake, light, deep, goal must match the renderer order added below and the
        // series indices in initializeChart.
        mDataset = new XYMultipleSeriesDataset();
        mDeepSleepSeries = new TimeSeries("DeepSleep");
        mLightSleepSeries = new TimeSeries("LightSleep");
        mAwakeSeries = new TimeSeries("Awake");
        mGoalSleepSeries = new TimeSeries("GoalSleep");

        mRenderer = new XYMultipleSeriesRenderer();
        mDataset.addSeries(mAwakeSeries);
        mDataset.addSeries(mLightSleepSeries);
        mDataset.addSeries(mDeepSleepSeries);
        mDataset.addSeries(mGoalSleepSeries);
        mGoalSleepSeriesRenderer = new XYSeriesRenderer();
        mGoalSleepSeriesRenderer.setColor(getResources().getColor(R.color.sleep_graph_target_line));
        // The goal line width uses Constants.multiplicationFactor, not the fragment's own factor.
        mGoalSleepSeriesRenderer.setLineWidth((float) (Constants.multiplicationFactor * 1.5));

        int[] colors = new int[]{
                getResources().getColor(R.color.sleep_graph_awake_bar),
                getResources().getColor(R.color.sleep_graph_light_sleep_bar),
                getResources().getColor(R.color.sleep_graph_deep_sleep_bar)
        };
        for (int color : colors) {
            XYSeriesRenderer renderer = new XYSeriesRenderer();
            renderer.setColor(color);
            mRenderer.addSeriesRenderer(renderer);
        }
        mRenderer.addSeriesRenderer(mGoalSleepSeriesRenderer);
    }

    /**
     * Fixed look of the main chart: no pan or zoom, white background, right-aligned y labels,
     * alternate row shading, bar size and margins scaled by the width factor.
     */
    public void setRenderingStyle() {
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
        mRenderer.setBarWidth(Constants.multiplicationFactor * 5.95f);
        mRenderer.setShowLegend(false);
        mRenderer.setLabelsTextSize(getResources().getDimension(R.dimen.graph_axis_text));
        mRenderer.setAxisTitleTextSize(getResources().getDimension(R.dimen.graph_axis_text));
        // A factor of exactly 1 gets the larger base margins; otherwise 10 and 35 are scaled, so
        // at a factor of 2 the first two margins are 20 and 70 px.
        if(Constants.multiplicationFactor == 1){
            mRenderer.setMargins(new int[]{(int) (15 * multiplicationFactor), (int) (40 * multiplicationFactor), (int) (0 * multiplicationFactor), (int) (0 * multiplicationFactor)});
        }else{
            mRenderer.setMargins(new int[]{(int) (10 * multiplicationFactor), (int) (35 * multiplicationFactor), (int) (0 * multiplicationFactor), (int) (0 * multiplicationFactor)});
        }
        mRenderer.setShowTickMarks(false);
        mRenderer.setYLabelsVerticalPadding(-2* multiplicationFactor);
        mRenderer.setShowAlternateLines(true);
        mRenderer.setAlternateLineHeight(20*multiplicationFactor);
        mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(R.color.graph_alternate_line));
    }

    /**
     * Works out the date range of the selected graph tab and loads its averages with
     * FetchGraphDataTask. Tab ranges are reparsed with yyyy-MM-dd HH:mm:ss, so they must carry a
     * time; a parse failure leaves a bound empty and no load starts. With no tabs for the mode a
     * default range is used: now for Day, the last seven days for Week, the current month for
     * MONTH and the current year for Year.
     */
    public void fillData() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startDate = "";
        String endDate = "";
        if (currentGraphModeText.equals("Day")) {

            if (graphDateClassesForDay != null && graphDateClassesForDay.size() > 0) {
                try {
                    startDate = sdf.format(sdf.parse(graphDateClassesForDay.get(currentTab).getStartDate()));
                    endDate = sdf.format(sdf.parse(graphDateClassesForDay.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Calendar cal = Calendar.getInstance();
                endDate = sdf.format(cal.getTime());
                startDate = endDate;
            }
        } else if (currentGraphModeText.equals("Week")) {

            if (graphDateClassesForWeek != null && graphDateClassesForWeek.size() > 0) {
                try {
                    startDate = sdf.format(sdf.parse(graphDateClassesForWeek.get(currentTab).getStartDate()));
                    endDate = sdf.format(sdf.parse(graphDateClassesForWeek.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Calendar cal = Calendar.getInstance();
                endDate = sdf.format(cal.getTime());
                cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 7);
                startDate = sdf.format(cal.getTime());
            }
        } else if (currentGraphModeText.equals("MONTH")) {

            if (graphDateClassesForMonth != null && graphDateClassesForMonth.size() > 0) {
                try {
                    startDate = sdf.format(sdf.parse(graphDateClassesForMonth.get(currentTab).getStartDate()));
                    endDate = sdf.format(sdf.parse(graphDateClassesForMonth.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                endDate = sdf.format(cal.getTime());
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                startDate = sdf.format(cal.getTime());
            }
        } else if (currentGraphModeText.equals("Year")) {

            if (graphDateClassesForYear != null && graphDateClassesForYear.size() > 0) {
                try {
                    startDate = sdf.format(sdf.parse(graphDateClassesForYear.get(currentTab).getStartDate()));
                    endDate = sdf.format(sdf.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.MONTH, cal.getActualMaximum(Calendar.MONTH));
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                endDate = sdf.format(cal.getTime());
                cal.set(Calendar.MONTH, cal.getActualMinimum(Calendar.MONTH));
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                startDate = sdf.format(cal.getTime());
            }
        }
        // The mode text and its numeric code travel with the range, because the query and the axis
        // builders both depend on them.
        if (!startDate.equals("") && !endDate.equals("")) {
            GraphDataClass graphDataclass = new GraphDataClass();
            graphDataclass.setType(currentGraphModeText);
            graphDataclass.setCurrentGraphMode(currentGraphMode);
            graphDataclass.setStartDate(startDate);
            graphDataclass.setEndDate(endDate);
            // fill data
            new FetchGraphDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDataclass);
        }
    }


    /**
     * Fills the three stacked series from averages and lays out the x axis. The list is read from
     * its end, so the last entry sets startxLable and entry 0 ends as endxLable. Each point stores
     * cumulative values: 90 deep, 200 light and 30 awake minutes are plotted at 90, 290 and 320.
     * With isGraphReset set, the axis comes from the data for Day and from the selected tab
     * otherwise; without it, setZoomData handles it.
     */
    public void setXAxisLabels(ArrayList<SleepAverage> graphDailyAverages, String graphType) {
        mRenderer.clearXTextLabels();
        Date startxLable = null;
        Date endxLable   = null;
        int count = 1;
        for (int i=graphDailyAverages.size()-1;i>=0;i--) {
            SleepAverage sleepAverage = graphDailyAverages.get(i);
            try {
                Date date = null;
                if (graphType.equals("Day") ||
                        graphType.equals("Week") ||
                        graphType.equals("MONTH")) {

                    // The x value comes from the average's year when currentGraphMode is 3, from
                    // its month and year in Year mode when the code is 2 or -1, and from its
                    // yyyy-MM-dd date in every other case.
                    if (currentGraphMode == 2) {
                        date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(sleepAverage.getDate());
                        mDeepSleepSeries.add(date, sleepAverage.getDeepSleep());
                        mLightSleepSeries.add(date, sleepAverage.getLightSleep() + sleepAverage.getDeepSleep());
                        mAwakeSeries.add(date, sleepAverage.getDeepSleep() + sleepAverage.getLightSleep() + sleepAverage.getAwake());
                    } else if (currentGraphMode == 3) {
                        List<Date> dates = GraphUtilities.getYearsStartEndDate(sleepAverage.getYear());
                        date = dates.get(0);
                        mDeepSleepSeries.add(dates.get(0), sleepAverage.getDeepSleep());
                        mLightSleepSeries.add(dates.get(0), sleepAverage.getLightSleep() + sleepAverage.getDeepSleep());
                        mAwakeSeries.add(dates.get(0), sleepAverage.getDeepSleep() + sleepAverage.getLightSleep() + sleepAverage.getAwake());
                    } else {
                        date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(sleepAverage.getDate());
                        mDeepSleepSeries.add(date, sleepAverage.getDeepSleep());
                        mLightSleepSeries.add(date, sleepAverage.getLightSleep() + sleepAverage.getDeepSleep());
                        mAwakeSeries.add(date, sleepAverage.getDeepSleep() + sleepAverage.getLightSleep() + sleepAverage.getAwake());
                    }
                } else if (graphType.equals("Year")) {
                    if (currentGraphMode == 3) {
                        List<Date> dates = GraphUtilities.getYearsStartEndDate(sleepAverage.getYear());
                        date = dates.get(0);
                        mDeepSleepSeries.add(dates.get(0), sleepAverage.getDeepSleep());
                        mLightSleepSeries.add(dates.get(0), sleepAverage.getLightSleep() + sleepAverage.getDeepSleep());
                        mAwakeSeries.add(dates.get(0), sleepAverage.getDeepSleep() + sleepAverage.getLightSleep() + sleepAverage.getAwake());
                    } else if (currentGraphMode == 2 || currentGraphMode == -1) {
                        date = new SimpleDateFormat("MM-yyyy", Locale.getDefault()).parse(sleepAverage.getMonth() + "-" + sleepAverage.getYear());
                        mDeepSleepSeries.add(date, sleepAverage.getDeepSleep());
                        mLightSleepSeries.add(date, sleepAverage.getLightSleep() + sleepAverage.getDeepSleep());
                        mAwakeSeries.add(date, sleepAverage.getDeepSleep() + sleepAverage.getLightSleep() + sleepAverage.getAwake());
                    } else {
                        date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(sleepAverage.getDate());
                        mDeepSleepSeries.add(date, sleepAverage.getDeepSleep());
                        mLightSleepSeries.add(date, sleepAverage.getLightSleep() + sleepAverage.getDeepSleep());
                        mAwakeSeries.add(date, sleepAverage.getDeepSleep() + sleepAverage.getLightSleep() + sleepAverage.getAwake());
                    }
                }
                if (count == 1)
                    startxLable = date;
                else
                    endxLable = date;
            } catch (Exception e) {
                Log.e(TAG,"setXAxisLabels()",e);
                log.error("setXAxisLabels() - ",e);
            }
            count++;
        }
        // A single average gives a one-day range.
        if (graphDailyAverages.size() == 1)
            endxLable = startxLable;
        long interval;
        // Label step in milliseconds: 31 days for code 2, 7 days for 1, 372 days for 3 and one day
        // otherwise.
        if (currentGraphMode == 2)
            interval = 2678400000L;
        else if (currentGraphMode == 1)
            interval = 604800000L;
        else if (currentGraphMode == 3)
            interval = 32140800000L;
        else
            interval = 86400000L;
        if (currentGraph.equals("Day")) {
            Date endAxisDate = null;
                SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                // Day view: the window covers only the last day, unless isNotificationReceived
                // keeps the current range.
                if (isGraphReset) {
                    isGraphReset = false;
                    try {
                        String date = sdFormat.format(endxLable);
                        endAxisDate = sdFormat.parse(date);
                    } catch (ParseException e) {
                        Log.e(TAG,"setXAxisLabels()",e);
                        log.error("setXAxisLabels() - ",e);
                    }
                    if (!isNotificationReceived) {
                        // keep half a day of space on each side of the last day
                        mRenderer.setXAxisMin(endAxisDate.getTime() - 12 * 60 * 60 * 1000);
                        mRenderer.setXAxisMax(endAxisDate.getTime() + 12 * 60 * 60 * 1000);
                    }
                    // Labels run one per day from the first average's day to the last; each label
                    // also gets a goal point so the goal line spans them.
                    List<Long> labels = GraphUtilities.generateDateLables(startxLable, endAxisDate, 24 * 60 * 60 * 1000, interval);
                    // Labels keep only the day and month part of the user's format: yyyy-MM-dd
                    // becomes MM-dd, and any other pattern keeps its first five characters, so
                    // dd/MM/yyyy becomes dd/MM.
                    String dateFormat = Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd") ? Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length()) : Constants.DATE_FORMAT.substring(0, 5);
                    SimpleDateFormat dateFormatForGraph = new SimpleDateFormat(
                            dateFormat.replace("yyyy", "yy"), Locale.getDefault());
                    for (long label : labels) {
                        mRenderer.addXTextLabel(label, dateFormatForGraph.format(new Date(label)));
                        mGoalSleepSeries.add(label, this.goal);
                    }
                    // The goal line is extended one label step past each end, or 12 hours each
                    // side when there is a single label, so it reaches the axis edges.
                    if (labels.size() == 1) {
                        mGoalSleepSeries.add(endAxisDate.getTime() - 12 * 60 * 60 * 1000, this.goal);
                        mGoalSleepSeries.add(endAxisDate.getTime() + 12 * 60 * 60 * 1000, this.goal);
                    } else {
                        mGoalSleepSeries.add(labels.get(0) - (labels.get(1) - labels.get(0)), this.goal);
                        mGoalSleepSeries.add(labels.get(labels.size() - 1) + (labels.get(1) - labels.get(0)), this.goal);
                    }

                } else {
                    setZoomData(startxLable, endxLable, interval);
                }
        } else if (currentGraph.equals("Week")) {
            SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                Date startDate = null, endDate = null;
                List<Long> labels = new ArrayList<Long>();
                try {
                    // Week view takes its range from the selected week tab. At a width factor of
                    // exactly 1 every other label is left blank so the texts do not crowd.
                    startDate = sdFormat.parse(graphDateClassesForWeek.get(currentTab).getStartDate());
                    endDate = sdFormat.parse(graphDateClassesForWeek.get(currentTab).getEndDate());
                    labels.addAll(GraphUtilities.generateDateLables(startDate, endDate, 7 * 24 * 60 * 60 * 1000, interval));
                } catch (ParseException e) {
                    Log.e(TAG,"setXAxisLabels()",e);
                    log.error("setXAxisLabels() - ",e);

                }
                String dateFormat = Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd") ? Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length()) : Constants.DATE_FORMAT.substring(0, 5);
                SimpleDateFormat dateFormatForGraph = new SimpleDateFormat(
                        dateFormat.replace("yyyy", "yy"), Locale.getDefault());
                if (Constants.multiplicationFactor == 1) {
                    for (int i = 0; i < labels.size(); i++) {
                        if (i % 2 == 0) {
                            mRenderer.addXTextLabel(labels.get(i), dateFormatForGraph.format(new Date(labels.get(i))));
                        } else {
                            mRenderer.addXTextLabel(labels.get(i), "");
                        }
                        mGoalSleepSeries.add(i, this.goal);
                    }
                } else {
                    for (long label : labels) {
                        mRenderer.addXTextLabel(label, dateFormatForGraph.format(new Date(label)));
                        mGoalSleepSeries.add(label, this.goal);
                    }
                }
                mGoalSleepSeries.add(labels.get(0) - (labels.get(1) - labels.get(0)), this.goal);
                mGoalSleepSeries.add(labels.get(labels.size() - 1) + (labels.get(1) - labels.get(0)), this.goal);
                // Half a day of padding on both sides keeps the end bars inside the axis.
                mRenderer.setXAxisMin(startDate.getTime() - 12 * 60 * 60 * 1000);
                mRenderer.setXAxisMax(endDate.getTime() + 12 * 60 * 60 * 1000);
            } else {
                setZoomData(startxLable, endxLable, interval);
            }

        } else if (currentGraph.equals("MONTH")) {
            SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                Date sDate = null, eDate = null;
                Calendar calendar = Calendar.getInstance();
                List<Long> labels = new ArrayList<Long>();
                try {
                    // The start is pulled back from the tab's end by the length of the start
                    // month: with a 30-day month and an end on day 30, the start is day 1. A
                    // longer start month can give day 0, which the lenient Calendar rolls to the
                    // last day of the previous month.
                    sDate = sdFormat.parse(graphDateClassesForMonth.get(currentTab).getStartDate());
                    eDate = sdFormat.parse(graphDateClassesForMonth.get(currentTab).getEndDate());
                    calendar.setTime(sDate);
                    int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    calendar.setTime(eDate);
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - max + 1);
                    sDate = calendar.getTime();
                    labels.addAll(GraphUtilities.generateDateLables(sDate, eDate, 2678400000L, interval));
                } catch (Exception e) {
                    Log.e(TAG,"setXAxisLabels()",e);
                    log.error(TAG + " setXAxisLabels() - "+ Log.getStackTraceString(e));
                }
                String dateFormat = Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd") ? Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length()) : Constants.DATE_FORMAT.substring(0, 5);
                SimpleDateFormat dateFormatForGraph = new SimpleDateFormat(
                        dateFormat.replace("yyyy", "yy"), Locale.getDefault());
                for (int i = 0; i < labels.size(); i++) {
                    // Only every sixth day is labelled; the others get empty labels so the
                    // positions stay without crowding the axis.
                    if (i % 6 == 0) {
                        mRenderer.addXTextLabel(labels.get(i), dateFormatForGraph.format(new Date(labels.get(i))));
                    } else {
                        mRenderer.addXTextLabel(labels.get(i), "");
                    }
                    mGoalSleepSeries.add(i, this.goal);
                }
                try {
                    // Three days of padding each side, and the goal line extended three label
                    // steps; a failure here is logged and the rest still runs.
                    mRenderer.setXAxisMin(sDate.getTime() - 3 * 24 * 60 * 60 * 1000);
                    mRenderer.setXAxisMax(eDate.getTime() + 3 * 24 * 60 * 60 * 1000);
                    mGoalSleepSeries.add(labels.get(0) - (labels.get(1) - labels.get(0)) * 3, this.goal);
                    mGoalSleepSeries.add(labels.get(labels.size() - 1) + (labels.get(1) - labels.get(0)) * 3, this.goal);
                } catch (Exception e) {
                    log.error(TAG +" setXAxisMin() - setXAxisMax() Error -" + e);
                }
            } else {
                setZoomData(startxLable, endxLable, interval);
            }

        } else if (currentGraph.equals("Year")) {
            SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                Date startDate = null, endDate = null;
                List<Long> labels = new ArrayList<Long>();
                Calendar calendar = Calendar.getInstance();
                try {
                    // Year view runs from the tab start to the first day of the tab's last month,
                    // one label per month with every other one showing text, and one month of
                    // padding each side.
                    startDate = sdFormat.parse(graphDateClassesForYear.get(currentTab).getStartDate());
                    calendar.setTime(sdFormat.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                    endDate = calendar.getTime();
                    labels.addAll(GraphUtilities.generateDateLables(startDate, endDate, 2678400000L, interval));
                } catch (ParseException e) {
                    Log.e(TAG,"setXAxisLabels()",e);
                    log.error("setXAxisLabels() - ",e);
                }
                String dateFormat = GraphDatalistHelper.getYearFormat(2, 2, 0);
                SimpleDateFormat dateFormatForGraph = new SimpleDateFormat(
                        dateFormat, Locale.getDefault());
                for (int i = 0; i < labels.size(); i++) {
                    if (i % 2 == 0) {
                        mRenderer.addXTextLabel(labels.get(i), dateFormatForGraph.format(new Date(labels.get(i))));
                    } else {
                        mRenderer.addXTextLabel(labels.get(i), "");
                    }
                    mGoalSleepSeries.add(i, this.goal);
                }
                mRenderer.setXAxisMin(startDate.getTime() - 2678400000L);
                mRenderer.setXAxisMax(endDate.getTime() + 2678400000L);
                mGoalSleepSeries.add(labels.get(0) - (labels.get(1) - labels.get(0)) * 2, this.goal);
                mGoalSleepSeries.add(labels.get(labels.size() - 1) + (labels.get(1) - labels.get(0)) * 2, this.goal);
            } else {
                setZoomData(startxLable, endxLable, interval);
            }


        }
        // setXLabels(0) turns off automatic labels, leaving only the custom ones added above.
        mRenderer.setXLabels(0);
    }

	/**
	 * Sets the y axis range and its time labels from the given sleep averages and the goal.
	 * 
	 * @param sleepAverageList
	 * @param sleepDateOfLastSync
	 */
	public void setYAxisLabels(ArrayList<SleepAverage> sleepAverageList, String sleepDateOfLastSync) {

		if (sleepAverageList.size() > 0) {
			// Every stacked value goes into the range, plus 0 and the goal, so the axis starts at
			// zero and includes the goal line even when all nights are shorter.
			List<Double> dataSet = new ArrayList<Double>();

			for (SleepAverage sleepAverage : sleepAverageList) {

				dataSet.add(sleepAverage.getDeepSleep());
				dataSet.add(sleepAverage.getLightSleep() + sleepAverage.getDeepSleep());
				dataSet.add(sleepAverage.getDeepSleep() + sleepAverage.getLightSleep() + sleepAverage.getAwake());
			}

			dataSet.add(0.0);
			dataSet.add((double) this.goal);

			double[] delta = MathHelper.minmax(dataSet);

			int max = (int) delta[1];
			int min = 0;

			int[] yAxisValues;
			// The helper returns the rounded min, max and label count at indices 0, 1 and 2.
			yAxisValues = SleepChartFragment.getYAxisMaxAndMinValues(min, max);

			min = yAxisValues[0];
			max = yAxisValues[1];
			int labelCount = yAxisValues[2];

			mRenderer.setYAxisMin(min);
			mRenderer.setYAxisMax(max);

			List<Double> labels = SleepChartFragment.getLabels(min, max, labelCount);

			// Eleven or more labels are thinned with removeOddLabels.
			if (labels.size() >= 11) {
				labels = GraphUtilities.removeOddLabels(labels);
			}

			mRenderer.clearYTextLabels();

			for (Double d : labels) {
				// Values are minutes, shown as clock times; the trailing spaces keep the text off
				// the axis line.
				mRenderer.addYTextLabel(d, Utilities.convertMinutesIntoTime((int) Math.round(d), true) + "   ");
			}
		}
		// Automatic y labels are turned off even when the list was empty and no custom labels were
		// set.
		mRenderer.setYLabels(0);
	}

	/**
	 * Sets the visible x axis range, the x axis labels and the goal line for the current graph mode
	 * (0 = day, 1 = week, 2 = month, 3 = year).
	 */
	private void setZoomData(Date modDateStart, Date modDateEnd, final long yAxisIncrement) {
		Date startDate = null;
		Date endDate = null;

		List<Long> xAxisLabels = null;

		// Day mode: the end is the last day plus one day. With fromWhichGraph 1 the window is 30
		// days ending there, padded by 12 hours, half a label step, and clamped to the first and
		// last label. A window that starts after the data end is moved back to end at the data;
		// otherwise its start shifts by the padding and its width is reset.
		if (currentGraphMode == 0) {

			endDate = new Date(modDateEnd.getTime() + 24 * 60 * 60 * 1000L);

			if (fromWhichGraph == 1) {
				startDate = new Date(endDate.getTime() - 30L * 24 * 60 * 60 * 1000);
			}

			xAxisLabels = GraphUtilities.generateDateLables(modDateStart, endDate, 24 * 60 * 60 * 1000L,
					yAxisIncrement);

			if (!isNotificationReceived) {
				if (fromWhichGraph == 1) {
					if (mRenderer.getXAxisMin() > endDate.getTime()) {

						mRenderer.setXAxisMin(startDate.getTime() - 12 * 60 * 60 * 1000.0);
						mRenderer.setXAxisMax(endDate.getTime() + 12 * 60 * 60 * 1000.0);

						if (mRenderer.getXAxisMin() < xAxisLabels.get(0)) {
							mRenderer.setXAxisMin((xAxisLabels.get(0)) - 12 * 60 * 60 * 1000.0);
							mRenderer.setXAxisMax((endDate.getTime() + 12 * 60 * 60 * 1000.0));
						} else if (mRenderer.getXAxisMax() > xAxisLabels.get(xAxisLabels.size() - 1)) {
							mRenderer.setXAxisMin((xAxisLabels.get(xAxisLabels.size() - 1)) - 12 * 60 * 60 * 1000.0);
							mRenderer.setXAxisMax((endDate.getTime() + 12 * 60 * 60 * 1000.0));
						}

					} else {
						mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 12 * 60 * 60 * 1000.0);

						if (mRenderer.getXAxisMin() < xAxisLabels.get(0)) {
							mRenderer.setXAxisMin((xAxisLabels.get(0)) - 12 * 60 * 60 * 1000.0);
						}

						mRenderer.setXAxisMax((mRenderer.getXAxisMin() + 30 * 24 * 60 * 60 * 1000.0 + 12 * 60 * 60
								* 1000.0));

						if (mRenderer.getXAxisMax() > xAxisLabels.get(xAxisLabels.size() - 1)) {
							mRenderer.setXAxisMax((xAxisLabels.get(xAxisLabels.size() - 1)) + 12 * 60 * 60 * 1000.0);
						}
					}
				}
			}

			// Day labels use the whole user date format with a two-digit year.
			SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"),
					Locale.getDefault());

			for (Long date : xAxisLabels) {
				mRenderer.addXTextLabel(date, sdf.format(new Date(date)));
			}

			// The goal line reaches one label step beyond each end, or 12 hours each side for a
			// single label.
			if (xAxisLabels.size() == 1) {
				mGoalSleepSeries.add(endDate.getTime() - 12 * 60 * 60 * 1000.0, goal);
				mGoalSleepSeries.add(endDate.getTime() + 12 * 60 * 60 * 1000.0, goal);

			} else {
				mGoalSleepSeries.add(xAxisLabels.get(0) - (xAxisLabels.get(1) - xAxisLabels.get(0)), goal);
				mGoalSleepSeries.add(xAxisLabels.get(xAxisLabels.size() - 1)
						+ (xAxisLabels.get(1) - xAxisLabels.get(0)), goal);
			}
		} else if (currentGraphMode == 1) {

			// Week mode: the end is the last day of the data's week plus one week, the window is
			// 42 days for fromWhichGraph 0 or 84 days for 2 before it, aligned to a week start,
			// and the labels start one week before the data's first week. Padding is 84 hours,
			// half a week.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			Date formatedEndDate = null;

			try {
				Calendar cal = Calendar.getInstance();
				cal.setTime(modDateEnd);

				String lastDayOfWeek = simpleDateFormat.format(GraphUtilities.getLastDayOfWeek(cal).getTime());
				formatedEndDate = simpleDateFormat.parse(lastDayOfWeek);

				endDate = new Date(formatedEndDate.getTime() + 7 * 24 * 60 * 60 * 1000L);

				if (fromWhichGraph == 0) {
					startDate = new Date(endDate.getTime() - 42L * 24 * 60 * 60 * 1000);
				} else if (fromWhichGraph == 2) {
					startDate = new Date(endDate.getTime() - 84L * 24 * 60 * 60 * 1000);
				}

				cal.setTime(startDate);
				String firstDayOfStartDateWeek = simpleDateFormat.format(GraphUtilities.getFirstDayOfWeek(cal)
						.getTime());
				startDate = simpleDateFormat.parse(firstDayOfStartDateWeek);

				cal.setTime(modDateStart);
				String firstDayOfWeek = simpleDateFormat
						.format(new Date(GraphUtilities.getFirstDayOfWeek(cal).getTimeInMillis() - 7
								* 24 * 60 * 60 * 1000L));
				modDateStart = simpleDateFormat.parse(firstDayOfWeek);

			} catch (ParseException e) {
				Log.e(TAG, "setZoomData()", e);
				log.error("setZoomData() - ", e);
			}

			xAxisLabels = GraphUtilities.generateDateLables(modDateStart, endDate, 31L * 24 * 60 * 60 * 1000,
					yAxisIncrement);

			if (!isNotificationReceived) {

				if (fromWhichGraph == 0) {
					if (mRenderer.getXAxisMin() > endDate.getTime()) {

						mRenderer.setXAxisMin(startDate.getTime() - (84 * 60 * 60 * 1000.0));
						mRenderer.setXAxisMax(endDate.getTime() + (84 * 60 * 60 * 1000.0));

						if (mRenderer.getXAxisMin() < xAxisLabels.get(0)) {
							mRenderer.setXAxisMin((xAxisLabels.get(0))
									- (84 * 60 * 60 * 1000.0));
							mRenderer.setXAxisMax((endDate.getTime() + (84 * 60 * 60 * 1000.0)));
						}

					} else {
						mRenderer
								.setXAxisMin(mRenderer.getXAxisMin() - (84 * 60 * 60 * 1000.0));

						if (mRenderer.getXAxisMin() < xAxisLabels.get(0)) {
							mRenderer.setXAxisMin((xAxisLabels.get(0))
									- (84 * 60 * 60 * 1000.0));
						}

						mRenderer.setXAxisMax((mRenderer.getXAxisMin() + (42 * 24 * 60 * 60 * 1000.0) + (84 * 60 * 60 * 1000.0)));

						if (mRenderer.getXAxisMax() > xAxisLabels.get(xAxisLabels.size() - 1)) {
							mRenderer.setXAxisMax((xAxisLabels.get(xAxisLabels.size() - 1))
									+ (84 * 60 * 60 * 1000.0));
						}
					}
				} else if (fromWhichGraph == 2) {
					if (mRenderer.getXAxisMin() > endDate.getTime()) {

						mRenderer.setXAxisMin(startDate.getTime() - (84 * 60 * 60 * 1000.0));
						mRenderer.setXAxisMax(endDate.getTime() + (84 * 60 * 60 * 1000.0));

						if (mRenderer.getXAxisMin() < xAxisLabels.get(0)) {
							mRenderer.setXAxisMin((xAxisLabels.get(0))
									- (84 * 60 * 60 * 1000.0));
							mRenderer.setXAxisMax((endDate.getTime() + (84 * 60 * 60 * 1000.0)));
						}

					} else {
						mRenderer
								.setXAxisMin(mRenderer.getXAxisMin() - (84 * 60 * 60 * 1000.0));

						if (mRenderer.getXAxisMin() < xAxisLabels.get(0)) {
							mRenderer.setXAxisMin((xAxisLabels.get(0))
									- (84 * 60 * 60 * 1000.0));
						}

						mRenderer.setXAxisMax((mRenderer.getXAxisMin() + (84 * 24 * 60 * 60 * 1000.0)
								+ (84 * 60 * 60 * 1000.0)));

						if (mRenderer.getXAxisMax() > xAxisLabels.get(xAxisLabels.size() - 1)) {
							mRenderer.setXAxisMax((xAxisLabels.get(xAxisLabels.size() - 1))
									+ (84 * 60 * 60 * 1000.0));
						}
					}

				}
			}

			SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"),
					Locale.getDefault());

			for (Long l : xAxisLabels) {
				mRenderer.addXTextLabel(l, sdf.format(new Date(l)));
			}

			mGoalSleepSeries.add(xAxisLabels.get(0) - (xAxisLabels.get(1) - xAxisLabels.get(0)), goal);
			mGoalSleepSeries.add(xAxisLabels.get(xAxisLabels.size() - 1)
					+ (xAxisLabels.get(1) - xAxisLabels.get(0)), goal);

		} else if (currentGraphMode == 2) {

			// Month mode: labels run from January 1 of the first year to the end of the last year.
			// Setting day 31 in November rolls the lenient Calendar to December 1, so lastDate is
			// December 1 and adding 31 days gives January 1 of the next year.
			Calendar cal = Calendar.getInstance();
			cal.setFirstDayOfWeek(Calendar.SUNDAY); // SUNDAY = 1, MONDAY = 2 ....
			cal.setTime(modDateStart);
			cal.set(Calendar.MONTH, Calendar.JANUARY); // January
			cal.set(Calendar.DAY_OF_MONTH, 1); // first day of month
			startDate = cal.getTime();

			cal.setTime(modDateEnd);
			cal.set(Calendar.MONTH, Calendar.NOVEMBER);
			cal.set(Calendar.DAY_OF_MONTH, 31);
			endDate = cal.getTime();

			Date lastDate = endDate;
			endDate = new Date(endDate.getTime() + 31L * 24 * 60 * 60 * 1000);

			Date zoomStartDate = null;
			// The window is 744 days, 24 steps of 31 days, for fromWhichGraph 3 and 155 days, 5
			// steps, for 1; padding is 15.5 days, half a step.
			if (fromWhichGraph == 3) {
				zoomStartDate = new Date(lastDate.getTime() - 744L * 24 * 60 * 60 * 1000);
			} else if (fromWhichGraph == 1) {
				zoomStartDate = new Date(lastDate.getTime() - 155L * 24 * 60 * 60 * 1000);
			}

			xAxisLabels = GraphUtilities.generateDateLables(startDate, endDate, 31L * 24 * 60 * 60 * 1000,
					31L * 24 * 60 * 60 * 1000);

			if (!isNotificationReceived) {

				if (fromWhichGraph == 3) {
					if (mRenderer.getXAxisMin() > endDate.getTime()) {

						mRenderer.setXAxisMin(zoomStartDate.getTime()
								- (15.5 * 24 * 60 * 60 * 1000));
						mRenderer.setXAxisMax(endDate.getTime()
								+ (15.5 * 24 * 60 * 60 * 1000));

						if (mRenderer.getXAxisMin() < xAxisLabels.get(0)) {
							mRenderer.setXAxisMin((xAxisLabels.get(0))
									- (15.5 * 24 * 60 * 60 * 1000));
							mRenderer.setXAxisMax(endDate.getTime() + (15.5 * 24 * 60 * 60 * 1000));
						}

					} else {
						mRenderer.setXAxisMin(mRenderer.getXAxisMin()
								- (15.5 * 24 * 60 * 60 * 1000));

						if (mRenderer.getXAxisMin() < xAxisLabels.get(0)) {
							mRenderer.setXAxisMin((xAxisLabels.get(0))
									- (15.5 * 24 * 60 * 60 * 1000));
						}

						mRenderer
								.setXAxisMax((mRenderer.getXAxisMin() + 744 * 24 * 60 * 60 * 1000.0 + (15.5 * 24 * 60 * 60 * 1000)));

						if (mRenderer.getXAxisMax() > xAxisLabels.get(xAxisLabels.size() - 1)) {
							mRenderer.setXAxisMax((xAxisLabels.get(xAxisLabels.size() - 1))
									+ (15.5 * 24 * 60 * 60 * 1000));
						}
					}
				} else if (fromWhichGraph == 1) {
					if (mRenderer.getXAxisMin() > endDate.getTime()) {

						mRenderer.setXAxisMin(zoomStartDate.getTime()
								- (15.5 * 24 * 60 * 60 * 1000));
						mRenderer.setXAxisMax(endDate.getTime()
								+ (15.5 * 24 * 60 * 60 * 1000));

						if (mRenderer.getXAxisMin() < xAxisLabels.get(0)) {
							mRenderer.setXAxisMin((xAxisLabels.get(0))
									- (15.5 * 24 * 60 * 60 * 1000));
							mRenderer.setXAxisMax(endDate.getTime() + (15.5 * 24 * 60 * 60 * 1000));
						}

					} else {
						mRenderer.setXAxisMin(mRenderer.getXAxisMin()
								- (15.5 * 24 * 60 * 60 * 1000));

						if (mRenderer.getXAxisMin() < xAxisLabels.get(0)) {
							mRenderer.setXAxisMin((xAxisLabels.get(0))
									- (15.5 * 24 * 60 * 60 * 1000));
						}

						mRenderer
								.setXAxisMax((mRenderer.getXAxisMin() + 155 * 24 * 60 * 60 * 1000.0 + (15.5 * 24 * 60 * 60 * 1000)));

						if (mRenderer.getXAxisMax() > xAxisLabels.get(xAxisLabels.size() - 1)) {
							mRenderer.setXAxisMax((xAxisLabels.get(xAxisLabels.size() - 1))
									+ (15.5 * 24 * 60 * 60 * 1000));
						}
					}
				}

			}

			// Month labels show a short month name and a two-digit year.
			SimpleDateFormat sdf = new SimpleDateFormat("MMM-yy", Locale.getDefault());

			for (Long l : xAxisLabels) {
				mRenderer.addXTextLabel(l, sdf.format(new Date(l)));
			}

			// The goal line reaches two label steps past each end.
			mGoalSleepSeries.add((xAxisLabels.get(0) - (xAxisLabels.get(1) - xAxisLabels.get(0)) * 2), goal);
			mGoalSleepSeries.add((xAxisLabels.get(xAxisLabels.size() - 1) + (xAxisLabels.get(1) - xAxisLabels.get(0))
					* 2), goal);

		} else if (currentGraphMode == 3) {

			// Year mode: one label per January 1 from the first to the last data year. The window
			// is 1116 days, three steps of 372, padded by 186 days, half a step; labels show the
			// four-digit year.
			Calendar cal = Calendar.getInstance();
			cal.setFirstDayOfWeek(Calendar.SUNDAY); // SUNDAY = 1, MONDAY = 2 ....
			cal.setTime(modDateStart);
			cal.set(Calendar.MONTH, Calendar.JANUARY); // January
			cal.set(Calendar.DAY_OF_MONTH, 1); // first day of month
			startDate = cal.getTime();

			cal.setTime(modDateEnd);
			cal.set(Calendar.MONTH, Calendar.JANUARY);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			endDate = cal.getTime();

			Date lastDate = endDate;
			endDate = new Date(endDate.getTime());

			Date zoomStartDate = new Date(lastDate.getTime() - 1116L * 24 * 60 * 60 * 1000);

			xAxisLabels = GraphUtilities.generateDateLables(startDate, endDate, 372L * 24 * 60 * 60 * 1000,
					this.currentGraphMode);

			if (!isNotificationReceived) {
				if (mRenderer.getXAxisMin() > endDate.getTime()) {

					mRenderer.setXAxisMin(zoomStartDate.getTime()
							- (186 * 24 * 60 * 60 * 1000.0));
					mRenderer.setXAxisMax(endDate.getTime()
							+ (186 * 24 * 60 * 60 * 1000.0));

					if (mRenderer.getXAxisMin() < xAxisLabels.get(0)) {
						mRenderer.setXAxisMin((xAxisLabels.get(0))
								- (186 * 24 * 60 * 60 * 1000.0));
						mRenderer.setXAxisMax(endDate.getTime() + (186 * 24 * 60 * 60 * 1000.0));
					}

				} else {
					mRenderer.setXAxisMin(mRenderer.getXAxisMin()
							- (186 * 24 * 60 * 60 * 1000.0));

					if (mRenderer.getXAxisMin() < xAxisLabels.get(0)) {
						mRenderer.setXAxisMin((xAxisLabels.get(0))
								- (186 * 24 * 60 * 60 * 1000.0));
					}

					mRenderer
							.setXAxisMax((mRenderer.getXAxisMin()
									+ 1116 * 24 * 60 * 60 * 1000.0 + (186 * 24 * 60 * 60 * 1000.0)));

					if (mRenderer.getXAxisMax() > xAxisLabels.get(xAxisLabels.size() - 1)) {
						mRenderer.setXAxisMax((xAxisLabels.get(xAxisLabels.size() - 1))
								+ (186 * 24 * 60 * 60 * 1000.0));
					}
				}
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());

			for (Long l : xAxisLabels) {
				mRenderer.addXTextLabel(l, sdf.format(new Date(l)));
			}

			mGoalSleepSeries.add((xAxisLabels.get(0) - (xAxisLabels.get(1) - xAxisLabels.get(0)) * 2), goal);
			mGoalSleepSeries.add((xAxisLabels.get(xAxisLabels.size() - 1) + (xAxisLabels.get(1) - xAxisLabels.get(0))
					* 2), goal);
		}
	}

	/**
	 * Shows the load-more button while fewer record rows than datalistTotalMeasurements are
	 * listed, after subtracting the three fixed rows. With 50 of 73 shown the button appears;
	 * after the next page of 23 it gives way to the white spacer.
	 */
	private void setFooterView() {
		if ((mSleepItems.size() - 3) < datalistTotalMeasurements) {
			mFooterButton.setVisibility(View.VISIBLE);
			mLayoutWhite.setVisibility(View.GONE);
		} else {
			mFooterButton.setVisibility(View.GONE);
			mLayoutWhite.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Turns a stored date into the month and day part of Constants.DATE_FORMAT, the same cut used
	 * for graph labels. An empty or unparsable input gives an empty string.
	 */
	private String getFormattedDate(String currentDateFormat, String finalDateFormat, String inputDate) {

		String presentDate = "";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(currentDateFormat, Locale.getDefault());
		String pattern = "";
		Date date = null;
		try {
			if (inputDate != null && !inputDate.equals("")) {

				if (inputDate.length() > 0) {
					presentDate = "";

					date = simpleDateFormat.parse(inputDate);
					if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd"))
						pattern = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
					else
						pattern = Constants.DATE_FORMAT.substring(0, 5);
					simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
					presentDate = simpleDateFormat.format(date);
				}
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return presentDate;
	}

	/**
	 * Loads the selected graph tab: starts the row count for its range, whose result loads the
	 * first 50 rows, then redraws the chart through fillData. The range comes from currentTab, so
	 * callers set that first; an index past the mode's list leaves the range empty, the count
	 * becomes 0 and the record rows are cleared.
	 */
	private void selectTab(int tabPosition) {

		GraphDateClass dateClass = new GraphDateClass();

		if (currentGraphModeText.equals("Day")) {
			if (graphDateClassesForDay != null && graphDateClassesForDay.size() > currentTab) {

				dateClass.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());
				dateClass.setEndDate(graphDateClassesForDay.get(currentTab).getEndDate());
			}
		} else if (currentGraphModeText.equals("Week")) {
			if (graphDateClassesForWeek != null && graphDateClassesForWeek.size() > currentTab) {

				dateClass.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
				dateClass.setEndDate(graphDateClassesForWeek.get(currentTab).getEndDate());
			}
		} else if (currentGraphModeText.equals("MONTH")) {
			if (graphDateClassesForMonth != null && graphDateClassesForMonth.size() > currentTab) {

				dateClass.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());
				dateClass.setEndDate(graphDateClassesForMonth.get(currentTab).getEndDate());
			}
		} else if (currentGraphModeText.equals("Year")) {
			if (graphDateClassesForYear != null && graphDateClassesForYear.size() > currentTab) {

				dateClass.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());
				dateClass.setEndDate(graphDateClassesForYear.get(currentTab).getEndDate());
			}
		}

		FetchCountOfSleepMeasurementTaskForDatalistByDate countOfSleepMeasurementTaskForDatalistByDate = new FetchCountOfSleepMeasurementTaskForDatalistByDate();
		countOfSleepMeasurementTaskForDatalistByDate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dateClass);
		lastSelectedTab = tabPosition;
		isGraphReset = true;
		fillData();

	}

	/**
	 * Handles results from the add and edit screens. An added record resets every position and
	 * reloads overview, graph and timeline. An edited record is moved to its new place in the
	 * loaded list and a deleted one is removed with positions adjusted; both refresh the list row
	 * and reload graph and timeline tabs where needed, and the spinner is put back on the current
	 * mode.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "SleepFragmentNew :: onActivityResult :RequestCode : " + requestCode + "  ::  ResultCode : " + resultCode);
		if (resultCode == Activity.RESULT_OK && data != null)
		{
			if (requestCode == RequestIdentifier.SLEEP_ADD_RECORD)
			{
				// Every index returns to the start and the list is emptied, so the reload begins
				// from the newest record.
				currentPosition = 0;
				lastSelectedTab = 0;
				currentTab = 0;
				overViewCurrentMeasurementId = -1;
				timelineTabPosition = 0;
				mSleepMeasurementList.clear();
				requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
				// These repeat the fixed-row setup, which refetches the first overview page and
				// rebuilds graph and timeline.
				initOverviewLayout();
				initFilterGraphDataListLayout();
			}
			else if (requestCode == RequestIdentifier.SLEEP_UPDATE_RECORD)
			{
				Bundle extras = data.getExtras();
				int dataListPosition = extras.getInt("dataListPositionSleep");
				String operation = extras.getString("operation");
				// The edit screen returns the timeline tab it was given, so the selection survives
				// the round trip.
				timelineTabPosition = extras.getInt("TimelineTabPosition", 0);
				if (operation.equals("Update"))
				{
					SleepMeasurements updatedMeasurement = (SleepMeasurements) extras.getParcelable("CurrentMeasurementSleep");
					if (mSleepMeasurementList != null && mSleepMeasurementList.size() > 0)
					{
						SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						try
						{
							Date updatedDate = dateTimeFormat.parse(updatedMeasurement.getDate());
							Date lastDate = dateTimeFormat.parse(mSleepMeasurementList.get(mSleepMeasurementList.size() - 1).getDate());
							Date firstDate = dateTimeFormat.parse(mSleepMeasurementList.get(0).getDate());

							int index = -1;
							for (SleepMeasurements measurement : mSleepMeasurementList)
							{
								if (measurement.getSleepMasterId() == updatedMeasurement.getSleepMasterId())
								{
									index = mSleepMeasurementList.indexOf(measurement);
									break;
								}
							}

							// The old copy, found by master id, is removed and the edited record
							// is put back by date: at the head when newer than the first entry;
							// before the last entry, then sorted, when older than the last and the
							// list is not a multiple of 50 long or already holds every record;
							// otherwise appended and sorted when not a multiple of 50. If none
							// applies it stays out until a later page brings it back.
							if (index > -1)
							{
								mSleepMeasurementList.remove(index);
								noOfMeasurements--;
								if (mSleepMeasurementList.size() > 0)
								{
									if (updatedDate.getTime() > firstDate.getTime())
									{
										mSleepMeasurementList.add(0, updatedMeasurement);
										noOfMeasurements++;
									}
									else if (updatedDate.getTime() < lastDate.getTime()
											&& (mSleepMeasurementList.size() % 50 != 0 || mSleepMeasurementList.size() == noOfMeasurements))
									{
										mSleepMeasurementList.add(mSleepMeasurementList.size() - 1, updatedMeasurement);
										noOfMeasurements++;
										Collections.sort(mSleepMeasurementList);
									}
									else if (mSleepMeasurementList.size() % 50 != 0)
									{
										mSleepMeasurementList.add(updatedMeasurement);
										noOfMeasurements++;
										Collections.sort(mSleepMeasurementList);
									}
								}
								else
								{
									mSleepMeasurementList.add(updatedMeasurement);
									noOfMeasurements++;
								}
							}

							// The overview stays on currentPosition, which shows whichever record
							// now sits at that index.
							setInitialData(currentPosition);
							if (currentPosition == mSleepMeasurementList.size() - 1
									&& mSleepMeasurementList.size() == noOfMeasurements)
							{
								disablePreviousButton();
							}
							else if (currentPosition == 0)
							{
								disableNextButton();
							}
						}
						catch (ParseException e)
						{
							e.printStackTrace();
						}
					}

					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
					try
					{
						// Same day and same record: refresh in place, otherwise reload graph and timeline
						if (dateFormat.parse(updatedMeasurement.getDate()).getTime()
								== dateFormat.parse(mSleepItems.get(dataListPosition).measurement.getDate()).getTime()
								&& updatedMeasurement.getSleepMasterId() == mSleepItems.get(dataListPosition).measurement.getSleepMasterId())
						{
							mHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									fillData();
								}
							});
							mSleepItems.get(dataListPosition).measurement = updatedMeasurement;
							mAdapter.notifyDataSetChanged();
						}
						else
						{
							// A changed date may change which tabs exist, so both tab strips are
							// rebuilt; the flags make those rebuilds keep the current selections.
							isRecordDateUpdated = true;
							new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{currentGraphType});
							isTimelineRecordUpdated = true;
							new SleepTimelineTabTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						}
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					if (mSleepMeasurementList != null && mSleepMeasurementList.size() > 0)
					{
						// The deleted record is found by master id, and the count is reduced
						// before the overview index is adjusted.
						int deletedId = extras.getInt("id");
						try
						{
							if (mSleepMeasurementList != null)
							{
								int index = -1;
								for (SleepMeasurements measurement : mSleepMeasurementList)
								{
									if (measurement.getSleepMasterId() == deletedId)
									{
										index = mSleepMeasurementList.indexOf(measurement);
										break;
									}
								}

								if (index > -1)
								{
									mSleepMeasurementList.remove(index);
									noOfMeasurements--;
								}

								if (noOfMeasurements > 0)
								{
									// Deleting the record on show moves the view one step back,
									// but never below 0, and redraws it. Deleting a newer record
									// (a lower index) shifts the one on show down by one, so
									// currentPosition is decremented to keep pointing at it.
									// Deleting an older one (a higher index) leaves it unchanged.
									if (index == currentPosition)
									{
										if (index > 0)
										{
											currentPosition--;
										}
										setInitialData(currentPosition);
									}
									else if (index > -1 && index < currentPosition)
									{
										currentPosition--;
									}
								}
								else
								{
									hideTextViewForNoData();
								}
								enableDisableArrows();
							}
							// The row removed is the one the edit screen was opened from, passed
							// back as dataListPositionSleep.
							isRecordDateUpdated = true;
							mSleepItems.remove(dataListPosition);
							mAdapter.notifyDataSetChanged();
							new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{currentGraphType});
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						isTimelineRecordUpdated = true;
						new SleepTimelineTabTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					}
				}
			}
			// Puts the spinner back on the mode in use.
			setSpinnerGraphMode();
		}
	}

	/**
	 * Shows the connection bar only when a device name and address were saved. A connected sensor
	 * shows the connected text with the normal dot; otherwise the bar shows when the sensor was
	 * last connected, read from preferences with 0 when nothing was stored, with the high dot.
	 */
	private void setConnectionStatus()
	{
		if (connectionStatusLayout != null && showSelectedASDevices())
		{
			connectionStatusLayout.setVisibility(View.VISIBLE);

			if (sharedPreferences.getBoolean("ConnectionStatusActivitySensor", false))
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						tvLastConnectedDeviceText.setText(getResources().getString(R.string.ActivitySensorOverview_Connection_Status_Default_Message));
						tvLastConnectedDeviceTimestamp.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Connected));
						imgLastConnectedDeviceIndicator.setImageResource(R.drawable.normal_value_indicator_dot);
					}
				});
			} else
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						tvLastConnectedDeviceText.setText(getResources().getString(R.string.ActivitySensorOverview_Connection_Status_Default_Message));

						Date lastConnectionTime = new Date(sharedPreferences.getLong("LastConnectionTimeStampActivitySensor", 0));
						String readableDateTime = Utilities.getFormattedConnectionStatusTime(lastConnectionTime);
						tvLastConnectedDeviceTimestamp.setText(" " + readableDateTime);
						imgLastConnectedDeviceIndicator.setImageResource(R.drawable.veryhigh_value_indicator_dot);

					}
				});
			}
		}
		else
		{
			connectionStatusLayout.setVisibility(View.INVISIBLE);

		}
	}
	/**
	 * True only when both the last device name and address are stored; an error while reading them
	 * gives false.
	 */
	private boolean showSelectedASDevices() {
		boolean showSelectedASDeviceName = false;
		try
		{
			if (sharedPreferences != null
					&& sharedPreferences.getString("LastConnectedDeviceNameActivitySensor", null) != null
					&& sharedPreferences.getString("LastConnectedDeviceMacActivitySensor", null) != null)
			{
				showSelectedASDeviceName = true;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "showSelectedDevices : " + e);
		}
		return showSelectedASDeviceName;
	}

	//change the width of lastConnected device textview according to mutiplication factor.
	private void setLastConnectedDeviceTextViewWidth()
	{
		int ls_width = 225;
		// The limit is 190 at a factor of exactly 1 and 225 otherwise, both scaled by the factor.
		if(Constants.multiplicationFactor == 1.0)
		{
			ls_width = 190;
		}
		else
		{
			ls_width = 225;
		}
		// Both sides of the test are scaled by the same factor, so it compares the raw widths: at
		// a factor of 2 a width of 300 exceeds 225 and is capped at 450 px, while 100 becomes 200
		// px.
		double textWidth = Utilities.getStringWidth(tvLastConnectedDeviceText.getText().toString());
		//If the text is wider than the limit, cap the textview width at the limit.
		if ((textWidth * Constants.multiplicationFactor) > (ls_width * Constants.multiplicationFactor))
		{
			tvLastConnectedDeviceText.setWidth((int) (ls_width * Constants.multiplicationFactor));
		}
		else
		{
			tvLastConnectedDeviceText.setWidth((int) (textWidth * Constants.multiplicationFactor));
		}
	}

	/**
	 * Bus handler for sensor connection changes; the view work goes through runOnUiThread, and the
	 * bar shows only when a device was saved. Connected: after 50 ms the bar reads connected with
	 * the normal dot. Disconnected: it shows the last connection time with the high dot. Both
	 * cases fit the text width again.
	 */
	@Subscribe
	public void onActivitySensorConnectionStatus(ActivitySensorConnectionStatus status)
	{
		boolean connectionStatus = status.getActivitySensorConnectionStatus();
		if (connectionStatus)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					//show the activity sensor connection status bar
					if (connectionStatusLayout != null && showSelectedASDevices())
					{
						connectionStatusLayout.setVisibility(View.VISIBLE);
					}
					else
					{
						connectionStatusLayout.setVisibility(View.GONE);
					}

					//update the connection status texts after a 50 ms delay.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							tvLastConnectedDeviceText.setText(getResources().getString(R.string.ActivitySensorOverview_Connection_Status_Default_Message));
							tvLastConnectedDeviceTimestamp.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Connected));
							imgLastConnectedDeviceIndicator.setImageResource(R.drawable.normal_value_indicator_dot);
							//change the width of lastConnectedDeviceTextView according to multiplication factor.
							setLastConnectedDeviceTextViewWidth();
						}
					}, 50);
				}
			});
		} else
		{

			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					//show the activity sensor connection status bar
					if (connectionStatusLayout != null && showSelectedASDevices())
					{
						connectionStatusLayout.setVisibility(View.VISIBLE);
					}
					else
					{
						connectionStatusLayout.setVisibility(View.GONE);
					}

					Date lastConnectionTime = new Date(sharedPreferences.getLong("LastConnectionTimeStampActivitySensor", 0));
					String readableDateTime = Utilities.getFormattedConnectionStatusTime(lastConnectionTime);

					//set the connection status header.
					tvLastConnectedDeviceText.setText(getResources().getString(R.string.ActivitySensorOverview_Connection_Status_Default_Message));
					tvLastConnectedDeviceTimestamp.setText(" " + readableDateTime);
					imgLastConnectedDeviceIndicator.setImageResource(R.drawable.veryhigh_value_indicator_dot);
					setLastConnectedDeviceTextViewWidth();
				}
			});
		}
	}
	/**
	 * Starts the timeline tab load; its result builds the tabs and selects one.
	 */
	private void generateSleepTimelineTab()
	{
		Void[] param = new Void[0];
		new SleepTimelineTabTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
	}


	private void loadTimelineChart()
	{
		initTimeLineChart();
		setTimelineRenderingStyle();
	}


	/**
	 * Timeline dataset order is filler, awake, light, deep, matched one to one by the four
	 * renderers created below. The filler series holds value-1 bars for ten-minute slots with no
	 * detail row.
	 */
	private void initTimeLineChart()
	{

		mDatasetTimeline = new XYMultipleSeriesDataset();
		mDeepSleepSeriesTimeline = new TimeSeries("DeepSleep");
		mLightSleepSeriesTimeline = new TimeSeries("LightSleep");
		mAwakeSeriesTimeline = new TimeSeries("Awake");
		mFakeSeriesTimeline = new TimeSeries("Fake");

		mRendererTimeline = new XYMultipleSeriesRenderer();

		mDatasetTimeline.addSeries(mFakeSeriesTimeline);
		mDatasetTimeline.addSeries(mAwakeSeriesTimeline);
		mDatasetTimeline.addSeries(mLightSleepSeriesTimeline);
		mDatasetTimeline.addSeries(mDeepSleepSeriesTimeline);


		int[] colors = new int[]{getResources().getColor(R.color.sleep_graph_fake_bar),
				getResources().getColor(R.color.sleep_graph_awake_bar),
				getResources().getColor(R.color.sleep_graph_light_sleep_bar),
				getResources().getColor(R.color.sleep_graph_deep_sleep_bar)};

		XYSeriesRenderer r;
		for (int i = 0;i < 4;i++)
		{
			r = new XYSeriesRenderer();
			r.setColor(colors[i]);
			mRendererTimeline.addSeriesRenderer(r);
		}
	}


	/**
	 * Styling of the timeline chart, scaled by the width factor; y label padding and alignment are
	 * set again in setTimelineYAxisLabels.
	 */
	private void setTimelineRenderingStyle()
	{
		mRendererTimeline.setBackgroundColor(getResources().getColor(R.color.ilink_white));
		mRendererTimeline.setMarginsColor(getResources().getColor(R.color.ilink_white));
		mRendererTimeline.setGridColor(getResources().getColor(R.color.graph_grid));
		mRendererTimeline.setShowCustomTextGridY(true);
		mRendererTimeline.setAntialiasing(true);
		mRendererTimeline.setPanEnabled(false, false);
		mRendererTimeline.setZoomEnabled(false, false);
		mRendererTimeline.setZoomButtonsVisible(false);
		mRendererTimeline.setXLabelsColor(getResources().getColor(R.color.graph_axis_text));
		mRendererTimeline.setYLabelsColor(0, getResources().getColor(R.color.graph_axis_text));
		mRendererTimeline.setLabelsColor(getResources().getColor(R.color.graph_axis_text));
		mRendererTimeline.setXLabelsAlign(Paint.Align.CENTER);
		mRendererTimeline.setYLabelsAlign(Paint.Align.LEFT);
		mRendererTimeline.setBarSpacing(0.0);
		mRendererTimeline.setBarWidth(5 * Constants.multiplicationFactor);
		mRendererTimeline.setInScroll(true);
		mRendererTimeline.setShowLegend(false);
		mRendererTimeline.setLabelsTextSize(10 * multiplicationFactor);
		mRendererTimeline.setShowTickMarks(false);
		mRendererTimeline.setYLabelsVerticalPadding(-2 * multiplicationFactor);

		if(Constants.multiplicationFactor==1.0)
		{
			mRendererTimeline.setMargins(new int[]{(int) (15 * multiplicationFactor), (int) (48 * multiplicationFactor),(int) (5* multiplicationFactor), 0});
		}
		else
		{
			mRendererTimeline.setMargins(new int[]{(int) (10 * multiplicationFactor), (int) (50 * multiplicationFactor),(int) (5* multiplicationFactor), 0});
		}

		mRendererTimeline.setYLabelsPadding(48 * multiplicationFactor);
		mRendererTimeline.setShowAlternateLines(true);
		mRendererTimeline.setAlternateLineHeight(20 * multiplicationFactor);
		mRendererTimeline.setAlternateLabelBackgroundColor(getResources().getColor(R.color.graph_alternate_line));
	}

	/**
	 * Draws the night for masterId when timeline tabs exist; with none, clears all four series and
	 * paints the empty chart.
	 */
	private void loadTimelineChartData(int masterId)
	{
		if (sleepTimelineDetails != null && sleepTimelineDetails.size() > 0){
			if (timelineTabPosition <=  sleepTimelineDetails.size())
			{
				fillTimelineData(masterId);
				mChartTimeline.repaint();
			}
		}else{
			mDeepSleepSeriesTimeline.clear();
			mLightSleepSeriesTimeline.clear();
			mAwakeSeriesTimeline.clear();
			mFakeSeriesTimeline.clear();
			mChartTimeline.repaint();
		}
	}

	/**
	 * Reads the night's detail rows on the calling thread, clears the four series and, when rows
	 * exist, rebuilds axis and bars; otherwise shows the no-data text.
	 */
	private void fillTimelineData(int masterId)
	{
		ArrayList<SleepDetails> sleepDetails = mSleepDataHelper.selectSleepDetailsByMasterId(masterId);
		mDeepSleepSeriesTimeline.clear();
		mLightSleepSeriesTimeline.clear();
		mAwakeSeriesTimeline.clear();
		mFakeSeriesTimeline.clear();
		if (sleepDetails.size() > 0)
		{
			tvNoDataTimeline.setVisibility(View.INVISIBLE);

			setTimelineXAxisLabels(sleepDetails);
			setTimelineYAxisLabels();
		} else
		{
			tvNoDataTimeline.setVisibility(View.VISIBLE);
		}
	}
    //Timeline data

    private void setTimelineXAxisLabels(ArrayList<SleepDetails> sleepDetailsListFinal) {
        // Turns ten-minute detail rows into bars and lays out an hourly axis. Each row becomes a
        // bar in one phase series, and filler bars cover empty slots before the first row, in gaps
        // and after the last row. The axis runs from the hour of the first row to at least eight
        // hours later, padded by one or two hours each side.
        if (sleepDetailsListFinal.size() > 0) {

            int fakeValueCount = 0;
            mRendererTimeline.clearXTextLabels();

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            int DAILY_IN_MINUTE = 60 * 8;

            Calendar calHourMonth = Calendar.getInstance();
            try {
                calHourMonth.setTime(format.parse(sleepDetailsListFinal.get(0).getDatetime()));
                // Fillers are added back from the first row toward the full hour, one per ten
                // minutes: a first row at 23:37 gives three, at 23:27, 23:17 and 23:07.
                int diffInHour = calHourMonth.get(Calendar.MINUTE);
                int i = diffInHour / 10;
                while (i > 0)
                {
                    int minutes = calHourMonth.get(Calendar.MINUTE) - 10;
                    calHourMonth.set(Calendar.MINUTE, minutes);
                    mFakeSeriesTimeline.add(calHourMonth.getTime(), 1);
                    fakeValueCount++;
                    i--;
                }
            } catch (Exception e) {
                Log.e(TAG, "setXAxisLabels()", e);
                log.error("setXAxisLabels() - ", e);
            }


            Date startTime = null;
            Date endTime = null;
            Calendar cal = null;
            for (int i = 0; i < sleepDetailsListFinal.size(); i++) {
                try {

                    Date sleepTime = format.parse(sleepDetailsListFinal.get(i).getDatetime());
                    if (i == 0) {
                        startTime = sleepTime;
                    }
                    if (i == sleepDetailsListFinal.size() - 1) {
                        endTime = sleepTime;
                    }
                    // The first row only starts the calendar; each later row fills the missing
                    // ten-minute slots since the previous one. Rows at 00:10 and 00:40 leave
                    // fillers at 00:20 and 00:30.
                    if (cal == null) {
                        cal = Calendar.getInstance();
                    } else {
                        cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) + 10);
                        while (cal.getTimeInMillis() < sleepTime.getTime()) {
                            mFakeSeriesTimeline.add(cal.getTime(), 1);
                            fakeValueCount++;
                            cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) + 10);
                        }
                    }
                    // Byte values below 16 are deep sleep, 16 to 31 light sleep and 32 or more
                    // awake; each bar's height is its type value plus one, on the rows labelled in
                    // setTimelineYAxisLabels.
                    if (sleepDetailsListFinal.get(i).getByteValue() < 16) //deep sleep
                    {
                        mDeepSleepSeriesTimeline.add(sleepTime, com.obbetia.connect.healthmanager.core.util.Enumeration.SleepType.DEEPSLEEP.getValue() + 1);
                    } else if (sleepDetailsListFinal.get(i).getByteValue() < 32) //light sleep
                    {
                        mLightSleepSeriesTimeline.add(sleepTime, com.obbetia.connect.healthmanager.core.util.Enumeration.SleepType.LIGHTSLEEP.getValue() + 1);
                    } else //awake
                    {
                        mAwakeSeriesTimeline.add(sleepTime, com.obbetia.connect.healthmanager.core.util.Enumeration.SleepType.AWAKE.getValue() + 1);
                    }
                    cal.setTime(sleepTime);
                } catch (Exception e) {
                    Log.e(TAG, "setTimelineXAxisLabels()", e);
                    log.error("setTimelineXAxisLabels() - ", e);
                }
            }

            Calendar calendarForMin = Calendar.getInstance();
            calendarForMin.setTime(endTime);
            // Fillers continue past the last row until the ten-minute slot index reaches 5: a last
            // row at 06:20 adds 06:30, 06:40 and 06:50.
            int counter = calendarForMin.get(Calendar.MINUTE) / 10;
            while (counter < 5) {
                calendarForMin.set(Calendar.MINUTE, calendarForMin.get(Calendar.MINUTE) + 10);
                mFakeSeriesTimeline.add(calendarForMin.getTime(), 1);
                counter++;
                fakeValueCount++;
            }

            Date date = calendarForMin.getTime();
            Calendar calendarOfStartTime = Calendar.getInstance();
            calendarOfStartTime.setTime(startTime);
            // The axis start is set to minute 0 of its hour; the end moves up one more slot when
            // not on the hour, so 06:50 becomes 07:00.
            calendarOfStartTime.set(Calendar.MINUTE, 0);
            calendarOfStartTime.set(Calendar.MILLISECOND, 0);
            startTime = calendarOfStartTime.getTime();
            Calendar calendarOfEndTime = Calendar.getInstance();
            calendarOfEndTime.setTime(date);
            if (calendarOfEndTime.get(Calendar.MINUTE) > 0) {
                calendarOfEndTime.set(Calendar.MINUTE, calendarOfEndTime.get(Calendar.MINUTE) + 10);
                calendarOfEndTime.set(Calendar.MILLISECOND, 0);
            }
            endTime = calendarOfEndTime.getTime();

            // the timeline always spans at least eight hours
            long currentTime = calendarOfEndTime.getTimeInMillis() - calendarOfStartTime.getTimeInMillis();
            // A 23:00 to 05:00 night spans 360 minutes, so 120 minutes are added and the axis ends
            // at 07:00.
            if (currentTime < DAILY_IN_MINUTE * 60 * 1000) {
                int remainingTimeToComplete = 8 * 60 - (int) currentTime / 60000;
                calendarOfEndTime.set(Calendar.MINUTE, calendarOfEndTime.get(Calendar.MINUTE) + remainingTimeToComplete);
            }
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            calendarOfStartTime.setTime(startTime);
            List<Date> dates = new ArrayList<>();
            // One entry per hour from start to end inclusive; 23:00 to 07:00 gives nine.
            while (calendarOfStartTime.getTimeInMillis() <= calendarOfEndTime.getTimeInMillis()) {
                dates.add(calendarOfStartTime.getTime());
                calendarOfStartTime.set(Calendar.HOUR_OF_DAY, calendarOfStartTime.get(Calendar.HOUR_OF_DAY) + 1);
            }
            for (int i = 0; i < dates.size(); i++) {
                // Label density follows the hour count: every second hour below 13 entries, every
                // third from 13 to 18, every fourth above 18, the rest blank. Nine entries label
                // 23:00, 01:00, 03:00, 05:00 and 07:00.
                if (i % 2 == 0 && dates.size() < 13) {
                    mRendererTimeline.addXTextLabel(dates.get(i).getTime(), sdf.format(dates.get(i)));

                } else if (i % 3 == 0 && dates.size() > 12 && dates.size() < 19) {
                    //add label for   3
                    mRendererTimeline.addXTextLabel(dates.get(i).getTime(), sdf.format(dates.get(i)));

                } else if (i % 4 == 0 && dates.size() > 18) {
                    //add label only for 4
                    mRendererTimeline.addXTextLabel(dates.get(i).getTime(), sdf.format(dates.get(i)));
                } else {
                    mRendererTimeline.addXTextLabel(dates.get(i).getTime(), "");
                }
            }
            int maxXaxis = 0;
            calendarOfStartTime.setTime(startTime);
            // Fewer than 20 hours get one hour of padding per side, longer spans two; maxXaxis
            // counts those hours for the bar width.
            if (dates.size() < 20) {
                calendarOfStartTime.set(Calendar.HOUR_OF_DAY, calendarOfStartTime.get(Calendar.HOUR_OF_DAY) - 1);
                mRendererTimeline.setXAxisMin(calendarOfStartTime.getTimeInMillis());
                maxXaxis += 1;
            } else {
                calendarOfStartTime.set(Calendar.HOUR_OF_DAY, calendarOfStartTime.get(Calendar.HOUR_OF_DAY) - 2);
                mRendererTimeline.setXAxisMin(calendarOfStartTime.getTimeInMillis());
                maxXaxis += 2;
            }
            if (dates.size() < 20) {
                calendarOfEndTime.set(Calendar.HOUR_OF_DAY, calendarOfEndTime.get(Calendar.HOUR_OF_DAY) + 1);
                mRendererTimeline.setXAxisMax(calendarOfEndTime.getTimeInMillis());
                maxXaxis += 1;
            } else {
                calendarOfEndTime.set(Calendar.HOUR_OF_DAY, calendarOfEndTime.get(Calendar.HOUR_OF_DAY) + 2);
                mRendererTimeline.setXAxisMax(calendarOfEndTime.getTimeInMillis());
                maxXaxis += 2;
            }

            barWidth = graphLayoutSleepTimeLine.getMeasuredWidth();
            int divider = 6;
            // minXaxis counts ten-minute slots across the whole axis, six per hour. Nine hours
            // plus two padding hours give (8 + 2) × 6 = 60 slots, and 85 percent of a 900 px
            // layout over 60 slots is a 12.75 px bar.
            int calculateXaxis = (dates.size() - 1) + maxXaxis;
            int minXaxis = calculateXaxis * divider;

            // Factors up to 1, and from 1.5 up to but not including 2, use the helper with the
            // total bar count; factors between 1 and 1.5, and 2 or more, use the slot-based width.
            if (multiplicationFactor <= 1f && multiplicationFactor < 1.5) {
                mRendererTimeline.setBarWidth(GraphDatalistHelper.setTimelineBarWidth(sleepDetailsListFinal.size() + fakeValueCount, barWidth, multiplicationFactor));
            } else if (multiplicationFactor >= 1.5 && multiplicationFactor < 2f) {
                mRendererTimeline.setBarWidth(GraphDatalistHelper.setTimelineBarWidth(sleepDetailsListFinal.size() + fakeValueCount, barWidth, multiplicationFactor));
            } else {
                double convertedBarWidth = barWidth * .85;
                mRendererTimeline.setBarWidth((float) convertedBarWidth / minXaxis);
            }
            mRendererTimeline.setXLabels(0);
        }
    }

    /**
     * Fixed y axis from 0 to 3, with row texts for awake at 1, light sleep at 2 and deep sleep at
     * 3, padded by an amount scaled with the width factor.
     */
    private void setTimelineYAxisLabels() {

        mRendererTimeline.setYAxisMin(0);
        mRendererTimeline.setYAxisMax(3);
        mRendererTimeline.setYLabelsAlign(Paint.Align.RIGHT);
        mRendererTimeline.setYLabelsVerticalPadding(3f * multiplicationFactor * (-1));
        if (multiplicationFactor == 1.0f) {
            mRendererTimeline.setYLabelsPadding(multiplicationFactor * (-4));
        } else {
            mRendererTimeline.setYLabelsPadding(multiplicationFactor * (-5));
        }
        mRendererTimeline.addYTextLabel(0, "");
        mRendererTimeline.addYTextLabel(1, " " + getResources().getString(R.string.lbl_Awake) + "   ");
        mRendererTimeline.addYTextLabel(2, " " + getResources().getString(R.string.SleepTimeLine_Graph_Light_Sleep) + "   ");
        mRendererTimeline.addYTextLabel(3, " " + getResources().getString(R.string.SleepTimeLine_Graph_Deep_Sleep) + "   ");
        mRendererTimeline.setYLabels(0);
    }

    /**
     * Bus handler run after the sensor finished a transfer. It counts the stored records, and with
     * none clears everything. Otherwise it reloads the overview list, either from the oldest
     * loaded record onward while remembering the shown record, or as a first page of 50, and
     * reloads graph tabs, the timeline chart and timeline tabs.
     */
    @Subscribe
    public void onAS80DataTransferFinish(final ActivitySensorDataTransfered as80SensorDataTransfered) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestFrom = Enumeration.DataRequestedFrom.OVERVIEW.getValue();
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                strLastTimestamp = mSleepDataHelper.getLastSleepMeasurementTimestamp();
                noOfMeasurements = mSleepDataHelper.getMeasurementsCount();
                // No timestamp, an empty one or a count of 0 all mean an empty store.
                if (strLastTimestamp == null || strLastTimestamp.equals("") || noOfMeasurements == 0) {
                    mSleepMeasurementList.clear();
                    sleepTimelineDetails.clear();
                    clearSleepItems();
                    graphDateClassesForDay.clear();
                    graphDateClassesForMonth.clear();
                    graphDateClassesForWeek.clear();
                    graphDateClassesForYear.clear();
                    mDeepSleepSeries.clear();
                    mLightSleepSeries.clear();
                    mAwakeSeries.clear();
                    mGoalSleepSeries.clear();
                    mDeepSleepSeriesTimeline.clear();
                    mLightSleepSeriesTimeline.clear();
                    mAwakeSeriesTimeline.clear();
                    mFakeSeriesTimeline.clear();
                    // Already on the UI thread, so this runs at once: it hides the overview,
                    // empties the list and both tab strips and repaints both charts with their
                    // cleared series.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideTextViewForNoData();
                            mAdapter.notifyDataSetChanged();
                            mTabLayout.removeAllTabs();
                            mTabLayoutTimeline.removeAllTabs();
                            mChartTimeline.repaint();
                            mChart.repaint();
                        }
                    });
                } else {
                    if (mSleepMeasurementList != null && mSleepMeasurementList.size() > 0) {
                        int lastIndex = mSleepMeasurementList.size() - 1;
                        String lastTimeStamp = mSleepMeasurementList.get(lastIndex).getDate();
                        // The shown record's id is remembered so
                        // FetchSleepMeasurementTaskBetweenDates can put the overview back on it
                        // after replacing the list.
                        overViewCurrentMeasurementId = mSleepMeasurementList.get(currentPosition).getSleepMasterId();
                        GraphDateClass bodyGraphDateClass = new GraphDateClass();
                        try {

                            calendar.setTime(format1.parse(lastTimeStamp));
                            bodyGraphDateClass.setStartDate(format1.format(calendar.getTime()));

                            calendar.setTime(format1.parse(strLastTimestamp));
                            // The start is the oldest loaded record and the end is the newest
                            // stored timestamp passed through getMaximumOfDay, so the reload
                            // covers every loaded record and any newer ones.
                            calendar.setTime(GraphDatalistHelper.getMaximumOfDay(calendar.getTime()));
                            bodyGraphDateClass.setEndDate(format1.format(calendar.getTime()));

                            new FetchSleepMeasurementTaskBetweenDates().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bodyGraphDateClass);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        MeasurementParam param = new MeasurementParam();
                        param.setId(-1);
                        param.setLimit(50);
                        try {

                            calendar.setTime(format1.parse(strLastTimestamp));
                            calendar.setTime(GraphDatalistHelper.getMaximumOfDay(calendar.getTime()));
                            param.setMeasurementDate(format1.format(calendar.getTime()));

                            new FetchSleepMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The flag makes the coming tab rebuild keep the selected graph tab.
                    isRecordUpdatedForGraphAndDatalist = true;
                    new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
                    // The timeline redraws the current night straight away, before the tab rebuild
                    // reselects one.
                    fillTimelineData(masterId);

                    new SleepTimelineTabTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                setSpinnerGraphMode();
            }
        });

    }

    /**
     * Bus handler for data and settings changes made elsewhere in the app. A data change reloads
     * like a transfer does and also makes the timeline rebuild keep its selected date. A settings
     * change consumes the shared Constants flags for language, date, time and unit format,
     * relabels views, rewrites graph tab texts for a date change and reformats the overview date
     * and list rows.
     */
    @Subscribe
    public void onOverviewDataUpdate(final OverviewDataUpdateEvent event) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d("TTT", "Sleep data -> " + event.isSleepDataUpdated());

                if (event.isSleepDataUpdated()) {
                    //Update : Sleep fragment data according to updated data

                    requestFrom = Enumeration.DataRequestedFrom.OVERVIEW.getValue();

                    final Calendar calendarInstance = Calendar.getInstance();
                    final SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                    strLastTimestamp = mSleepDataHelper.getLastSleepMeasurementTimestamp();
                    noOfMeasurements = mSleepDataHelper.getMeasurementsCount();

                    // Same empty-store test as after a transfer, inverted.
                    if (strLastTimestamp != null && !strLastTimestamp.equals("") && noOfMeasurements != 0) {


                        if (mSleepMeasurementList != null && mSleepMeasurementList.size() > 0) {
                            String mdate = mSleepMeasurementList.get(mSleepMeasurementList.size()-1).getDate();
                            overViewCurrentMeasurementId = mSleepMeasurementList.get(currentPosition).getSleepMasterId();

                            GraphDateClass graphDateData = new GraphDateClass();

                            try {

                                calendarInstance.setTime(sdfInput.parse(mdate));
                                graphDateData.setStartDate(sdfInput.format(calendarInstance.getTime()));

                                calendarInstance.setTime(sdfInput.parse(strLastTimestamp));

                                calendarInstance.setTime(GraphDatalistHelper.getMaximumOfDay(calendarInstance.getTime()));
                                graphDateData.setEndDate(sdfInput.format(calendarInstance.getTime()));

                                new FetchSleepMeasurementTaskBetweenDates().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateData);

                            }catch(Exception e){
                                e.printStackTrace();
                            }





                        } else {
                            // Fetch the sleep measurements up to the end of the last measurement day

                            MeasurementParam param = new MeasurementParam();
                            param.setId(-1);
                            param.setLimit(50);

                            try {

                                calendarInstance.setTime(sdfInput.parse(strLastTimestamp));
                                calendarInstance.setTime(GraphDatalistHelper.getMaximumOfDay(calendarInstance.getTime()));


                                param.setMeasurementDate(sdfInput.format(calendarInstance.getTime()));
                                FetchSleepMeasurementTask sleepMeasurementTask = new FetchSleepMeasurementTask();
                                sleepMeasurementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);

                            } catch(Exception e){
                                e.printStackTrace();
                            }


                        }

                        // Fetch data for Hypnogram and Graph


                        isRecordUpdatedForGraphAndDatalist = true;


                        new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);

                        fillTimelineData(masterId);

                        mChartTimeline.repaint();

                        // Unlike the transfer handler, this sets isTimelineRecordUpdated, so the
                        // tab whose date matches lastTimelineSelectedDate is selected again.
                        isTimelineRecordUpdated = true;


                        new SleepTimelineTabTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {

                        mSleepMeasurementList.clear();
                        sleepTimelineDetails.clear();
                        clearSleepItems();
                        graphDateClassesForDay.clear();
                        graphDateClassesForMonth.clear();
                        graphDateClassesForWeek.clear();
                        graphDateClassesForYear.clear();

                        mAwakeSeries.clear();
                        mDeepSleepSeries.clear();
                        mLightSleepSeries.clear();
                        mGoalSleepSeries.clear();

                        mDeepSleepSeriesTimeline.clear();
                        mLightSleepSeriesTimeline.clear();
                        mAwakeSeriesTimeline.clear();
                        mFakeSeriesTimeline.clear();

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideTextViewForNoData();

                                mAdapter.notifyDataSetChanged();

                                mTabLayout.removeAllTabs();
                                mTabLayoutTimeline.removeAllTabs();

                                mChart.repaint();
                                mChartTimeline.repaint();
                            }
                        });
                    }

                    setSpinnerGraphMode();

                } // end if :- isSleepDataUpdated



                if (event.isSettingsUpdated()) {

                    boolean isLangChanged = false;
                    boolean isDateChanged = false;
                    boolean isTimeChanged = false;

                    // Each flag is a shared static; clearing it marks that change as handled.
                    if (Constants.isLanguageChanged) {

                        getActivity().runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        updateViewForOverview();
                                        updateViewForGraph();
                                        updateViewForDataList();
                                        updateViewForStickyHeader();

                                        if (tvNoDataTimeline != null){
                                            tvNoDataTimeline.setText(R.string.Sleep_Time_Line_NoData);
                                        }
                                    }
                                });

                        Constants.isLanguageChanged = false;

                        isLangChanged = true;

                    }

                    if (Constants.isDateFormatChanged) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Tab texts are regenerated from the first tab's start to the last
                                // tab's end in the new format and written onto the existing tabs
                                // by index.
                                if (mTabLayout != null && mTabLayout.getTabCount() > 0) {

                                    ArrayList<String> dateList = mSleepDataHelper.getSleepDates(Constants.USER_ID);
                                    ArrayList<GraphDateClass> graphList = new ArrayList<>();

                                    if (currentGraphModeText.equals("Day")) {

                                        graphList = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText,
                                                graphDateClassesForDay.get(0).getStartDate(),
                                                graphDateClassesForDay.get(graphDateClassesForDay.size() - 1).getEndDate(),
                                                dateList);
                                    }

                                    if (currentGraphModeText.equals("Week")) {

                                        graphList = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText,
                                                graphDateClassesForWeek.get(0).getStartDate(),
                                                graphDateClassesForWeek.get(graphDateClassesForWeek.size() - 1).getEndDate(),
                                                dateList);
                                    }

                                    if (currentGraphModeText.equals("MONTH")) {

                                        graphList = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText,
                                                graphDateClassesForMonth.get(0).getStartDate(),
                                                graphDateClassesForMonth.get(graphDateClassesForMonth.size() - 1).getEndDate(),
                                                dateList);
                                    }

                                    if (currentGraphModeText.equals("Year")) {

                                        graphList = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText,
                                                graphDateClassesForYear.get(0).getStartDate(),
                                                graphDateClassesForYear.get(graphDateClassesForYear.size() - 1).getEndDate(),
                                                dateList);
                                    }

                                    for (int i = 0; i < graphList.size(); i++) {
                                        mTabLayout.getTabAt(i).setText(graphList.get(i).getShowDate());
                                    }

                                    // Graph labels are rebuilt from the cached averages without
                                    // reloading data.
                                    setXLabelsAfterChange(graphDatas, currentGraphModeText);
                                }

                            }
                        });

                        Constants.isDateFormatChanged = false;

                        isDateChanged = true;
                        // A date or time change also sets isLangChanged, so the list rows pick up
                        // the new date format.
                        isLangChanged = true;
                    }

                    if (Constants.isTimeFormatChanged) {

                        Constants.isTimeFormatChanged = false;
                        isTimeChanged = true;
                        isLangChanged = true;

                    }

                    if (Constants.isUnitFormatChanged) {

                        Constants.isUnitFormatChanged = false;

                    }

                    if (isDateChanged || isTimeChanged) {
                        getActivity().runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The overview date is reformatted only when
                                        // currentPosition is inside the loaded list.
                                        if (currentPosition < mSleepMeasurementList.size())
                                            setDate(mSleepMeasurementList.get(currentPosition));
                                    }
                                }
                        );
                    }

                    if (isLangChanged) {
                        // Only when record rows exist, beyond the three fixed rows.
                        if (mSleepItems != null && mSleepItems.size() > 3) {

                            getActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {

                                            mAdapter.setDateFormat();
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });

                        }
                    }

                } // end if : isSettingsUpdated

            }
        });


    }



    /**
     * Reformats the record's stored date with the user's format into the overview; a failed parse
     * blanks the field.
     */
    private void setDate(SleepMeasurements sleepMeasurements) {
        if (sleepMeasurements != null) {
            recordDate = sleepMeasurements.getDate();

            if (!recordDate.equals("")){
                SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                try {
                    Date inputDate = sdfInput.parse(recordDate);
                    SimpleDateFormat sdfOutput = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
                    recordDate = sdfOutput.format(inputDate);

                    if (tvMeasurementTimestamp != null) {
                        tvMeasurementTimestamp.setText(recordDate);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "setDate()", e);
                    tvMeasurementTimestamp.setText("");
                }
            }
        }
    }


    /**
     * Rebuilds only the main chart's x labels for the current tab and graph from the cached
     * averages, leaving series and axis range alone, then repaints. Used after a date format
     * change.
     */
    private void setXLabelsAfterChange(ArrayList<SleepAverage> graphData, String graphMode) {

        mRenderer.clearXTextLabels();
        int i = 1;
        Date minDate = null;
        Date maxDate = null;
        SleepAverage tempGraph;
        Date mDate = null;
        int size = graphData.size() - 1;


        // Same first and last logic as setXAxisLabels: the last list entry becomes minDate and
        // entry 0 becomes maxDate.
        for (int j = size; j >= 0; j--) {

            tempGraph = graphData.get(j);

            try {
                if (graphMode.equals("Day") || graphMode.equals("Week") || graphMode.equals("MONTH"))
                {
                    if(currentGraphMode==2) {
                        mDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(tempGraph.getDate());
                    }
                    else if(currentGraphMode==3)
                    {
                        List<Date> dateMinMax = GraphUtilities.getYearsStartEndDate(tempGraph.getYear());
                        mDate = dateMinMax.get(0);
                    }
                    else {

                        mDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(tempGraph.getDate());
                    }
                } else if (graphMode.equals("Year"))
                {
                    if(currentGraphMode==2 || currentGraphMode==-1)
                        mDate = new SimpleDateFormat("MM-yyyy",Locale.getDefault()).parse(tempGraph.getMonth()+"-"+tempGraph.getYear());
                    else if(currentGraphMode==3)
                    {
                        List<Date> dateMinMax = GraphUtilities.getYearsStartEndDate(tempGraph.getYear());
                        mDate = dateMinMax.get(0);
                    }
                    else {
                        mDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(tempGraph.getDate());
                    }
                }

                if (i == 1) {
                    minDate = mDate;
                } else {
                    maxDate = mDate;
                }

            } catch (Exception e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - " , e);
            }

            i++;
        }

        if (size == 0) {
            maxDate = minDate;
        }

        long interval;

        // Label interval in milliseconds: 31 days, 7 days, 372 days or 1 day
        if(currentGraphMode==2)
        {
            interval=2678400000L;
        }
        else if(currentGraphMode==1)
        {
            interval=604800000L;
        }
        else if(currentGraphMode==3)
        {
            interval=32140800000L;
        }
        else
        {
            interval=86400000L;
        }

        // Day labels run daily between the first and last average's days with no blanks; the week,
        // month and year cases below use the tab's range instead.
        if (currentGraph.equals("Day")) {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date runDate = null;
            try {
                runDate = sdf.parse(sdf.format(maxDate));
            } catch (ParseException e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - " , e);
            }
            List<Long> xValues = GraphUtilities.generateDateLables(minDate, runDate, 86400000L, interval);

            String dateFormat;

            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
            } else {
                dateFormat = Constants.DATE_FORMAT.substring(0, 5);
            }

            dateFormat = dateFormat.replace("yyyy", "yy");

            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());

            String date;
            for (long xCordinate : xValues) {
                date = formatter.format(new Date(xCordinate));

                mRenderer.addXTextLabel(xCordinate, date);
            }

        } else if (currentGraph.equals("Week")) {

            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            List<Long> xValues = new ArrayList<Long>();
            try {
                xValues.addAll(GraphUtilities.generateDateLables(sdf1.parse(graphDateClassesForWeek.get(currentTab).getStartDate()), sdf1.parse(graphDateClassesForWeek.get(currentTab).getEndDate()), 604800000L,interval));
            } catch (ParseException e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - " , e);
            }

            String dateFormat;

            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
            } else {
                dateFormat = Constants.DATE_FORMAT.substring(0, 5);
            }

            dateFormat = dateFormat.replace("yyyy", "yy");

            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());

            String date;
            for (long xCordinate : xValues) {
                date = formatter.format(new Date(xCordinate));
                mRenderer.addXTextLabel(xCordinate, date);
            }

        } else if (currentGraph.equals("MONTH")) {

            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            Calendar c=Calendar.getInstance();
            Date minimumMonth;
            Date maximumMonth;

            List<Long> xValues = new ArrayList<Long>();
            try {
                minimumMonth = sdf1.parse(graphDateClassesForMonth.get(currentTab).getStartDate());
                maximumMonth=sdf1.parse(graphDateClassesForMonth.get(currentTab).getEndDate());
                c.setTime(minimumMonth);
                int totalDaysOfMinMonth = (c.getActualMaximum(Calendar.DAY_OF_MONTH));
                c.setTime(maximumMonth);
                c.set(Calendar.DATE, ((c.get(Calendar.DATE)-totalDaysOfMinMonth)+1));
                xValues.addAll(GraphUtilities.generateDateLables(c.getTime(), maximumMonth, 2678400000L,interval));
            } catch (ParseException e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - " , e);
            }

            String dateFormat;

            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
            } else {
                dateFormat = Constants.DATE_FORMAT.substring(0, 5);
            }

            dateFormat = dateFormat.replace("yyyy", "yy");

            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());

            String date;
            for (int labelIndex = 0; labelIndex < xValues.size(); labelIndex++){
                if ((labelIndex%6) == 0){
                    date = formatter.format(new Date(xValues.get(labelIndex)));
                    mRenderer.addXTextLabel(xValues.get(labelIndex), date);
                }else{
                    mRenderer.addXTextLabel(xValues.get(labelIndex), "");
                }
            }

        } else if (currentGraph.equals("Year")) {


            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            List<Long> xValues = new ArrayList<Long>();


            Calendar c=Calendar.getInstance();
            Date minimumDate;
            Date maxMonthDate;

            try {
                minimumDate = sdf1.parse(graphDateClassesForYear.get(currentTab).getStartDate());
                maxMonthDate = sdf1.parse(graphDateClassesForYear.get(currentTab).getEndDate());
                c.setTime(maxMonthDate);
                int maxmumDate = (c.getActualMinimum(Calendar.DAY_OF_MONTH));
                c.set(Calendar.DATE, maxmumDate);
                xValues.addAll(GraphUtilities.generateDateLables(minimumDate, c.getTime(), 2678400000L, interval));
            } catch (ParseException e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - " , e);
            }


            SimpleDateFormat formatter=new SimpleDateFormat(GraphDatalistHelper.getYearFormat(2,2,0), Locale.getDefault());

            String date;
            for (int labelIndex = 0; labelIndex < xValues.size(); labelIndex++){
                if ((labelIndex%2) == 0){
                    date = formatter.format(new Date(xValues.get(labelIndex)));
                    mRenderer.addXTextLabel(xValues.get(labelIndex), date);
                }else{
                    mRenderer.addXTextLabel(xValues.get(labelIndex), "");
                }
            }


        }

        mRenderer.setXLabels(0);
        mChart.repaint();
    }


	/**
	 * Adapter for Sleep ListView.
	 */
	private class SleepListAdapter extends ArrayAdapter<SleepItem> implements
			android.view.View.OnClickListener {
		/**
		 * Adapter over mSleepItems with four view types. Fixed rows are inflated once and run
		 * their setup methods, which start data loads; recycled fixed rows are returned unchanged.
		 * Record rows show date, goal percentage and a timeline icon, with alternating colours and
		 * click handlers for the timeline and edit screens.
		 */
		private LayoutInflater mInflater;
		private final SimpleDateFormat dateFormat1 = new SimpleDateFormat(
				"yyyy-MM-dd", Locale.getDefault());
		private SimpleDateFormat dateFormat2 = new SimpleDateFormat(
				Constants.DATE_FORMAT, Locale.getDefault());
		private Date sleepDate = null;
		private String temp = null;
		private String strHours;
		private String strTarget;
		private List<SleepItem> mItems;
		private Context mContext;
		private int oddRowBackground = 0;
		private int evenRowBackground = 0;
		private int color;

		public SleepListAdapter(Context context, List<SleepItem> items) {
			super(context, R.layout.sleep_portrait_list_item_new, items);
			mContext = context;
			mItems = items;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// oddRowBackground holds the shaded colour and evenRowBackground white; getView
			// decides which row gets which.
			oddRowBackground = getActivity()
					.getResources()
					.getColor(R.color.overview_datalist_list_even_row_background);
			evenRowBackground = getActivity().getResources().getColor(
					R.color.ilink_white);
		}

		@Override
		public int getItemViewType(int position) {
			return mItems.get(position).viewType;
		}

		@Override
		public int getViewTypeCount() {
			return SleepItem.NUMBER_OF_VIEWS;
		}

		/**
		 * Refreshes the row date format after a date format change; dateFormat2 is rebuilt because
		 * a SimpleDateFormat keeps the pattern it was made with.
		 */
		public void setDateFormat() {
			dateFormat2 = new SimpleDateFormat(Constants.DATE_FORMAT,
					Locale.getDefault());
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			final SleepItem item = mItems.get(pos);
			final int position = pos;
			SleepItemHolder holder = null;
			if (convertView == null) {

				holder = new SleepItemHolder();
				// Each fixed row runs its setup when first inflated; this is where the overview,
				// graph and timeline loads begin.
				if (item.viewType == SleepItem.OVERVIEW) {
					convertView = mInflater.inflate(
							R.layout.sleep_overview_layout, parent, false);
					mOverviewLayout = (LinearLayout) convertView
							.findViewById(R.id.layoutOverview);
					initOverviewLayout();
				} else if (item.viewType == SleepItem.GRAPH) {
					convertView = mInflater.inflate(
							R.layout.sleep_graph_layout, parent, false);
					mGraphLayout = (LinearLayout) convertView
							.findViewById(R.id.graphRootLayout);

					initFilterGraphDataListLayout();
				} else if (item.viewType == SleepItem.LIST_HEADER) {
					convertView = mInflater.inflate(
							R.layout.sleep_list_header_layout, parent, false);
					mDataHeaderLayout = (LinearLayout) convertView
							.findViewById(R.id.layoutDatalistHeaderSleep);
					initializeDatalistVariables();
				} else if (item.viewType == SleepItem.LIST) {
					convertView = mInflater.inflate(
							R.layout.sleep_portrait_list_item_new, parent,
							false);

					holder.date = (TextView) convertView
							.findViewById(R.id.label_date);
					holder.target = (TextView) convertView
							.findViewById(R.id.label_target);
					holder.imgTimeLine = (ImageButton) convertView
							.findViewById(R.id.image_button_timeline);
					holder.layoutTimeLine = (LinearLayout) convertView
							.findViewById(R.id.layoutTimeLine);
					holder.layoutArrow = (LinearLayout) convertView
							.findViewById(R.id.layoutGridArrow);
					holder.layout = (LinearLayout) convertView
							.findViewById(R.id.sleepListRootLayout);

				}
				convertView.setTag(holder);
			} else {
				// Only record rows carry a filled holder; fixed rows are returned as they are when
				// recycled.
				if (item.viewType == SleepItem.LIST) {
					holder = (SleepItemHolder) convertView.getTag();
				}
			}
			if (item.viewType == SleepItem.LIST) {
				String date = "";
				try {

					date = item.measurement.getDate();
					// The yyyy-MM-dd pattern reads the date part of the stored date-time; on
					// failure the stored string is shown as it is.
					sleepDate = dateFormat1.parse(date);
					date = dateFormat2.format(sleepDate);
				} catch (ParseException e) {
					Log.e(TAG, "getView()", e);
					log.error("getView() - ",e);
				}

				temp = "" + item.measurement.getTotalSleep();

				if (temp != null && temp.length() > 0) {
					strHours = temp;
				} else {
					strHours = "-";
				}

				temp = "" + item.measurement.getGoalSleep();

				if (temp != null && temp.length() > 0) {
					strTarget = temp;
				} else {
					strTarget = "-";
				}

				// Odd positions get white and even positions the shade; counting the three fixed
				// rows, the first record row at position 3 is white.
				if (position % 2 != 0) {
					color = evenRowBackground;
				} else {
					color = oddRowBackground;
				}

				holder.date.setBackgroundColor(color);
				holder.date.setText(date);
				holder.target.setBackgroundColor(color);
				if (strTarget.equals("-")) {
					holder.target.setText(strTarget);
				} else {
					// Percentage of the goal, truncated: 390 of 480 minutes shows 81%.
					double percentage = (Double.parseDouble(strHours) * 100)
							/ Double.parseDouble(strTarget);

					if (percentage == 0) {
						holder.target.setText("0" + "%");
					} else {
						holder.target.setText((int) percentage + "%");
					}
				}

				holder.layoutTimeLine.setBackgroundColor(color);
				holder.imgTimeLine.setBackgroundColor(color);
				// manual input
				if (item.measurement.isIsAddedManually() == false) {
					holder.imgTimeLine.setImageResource(R.drawable.timelineicon);
					holder.imgTimeLine.setVisibility(View.VISIBLE);

				} else {
					holder.imgTimeLine.setVisibility(View.INVISIBLE);

				}
				holder.imgTimeLine.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								SleepTimeLine.class);
						// position is captured when the row is bound, so the click opens the
						// record that was on this row at that time.
						intent.putExtra("id", mItems.get(position).measurement
								.getSleepMasterId());
						intent.putExtra("from", SleepTimeLineFragment.FROM_DATA_LISTING);
						startActivity(intent);
					}
				});
				holder.layoutTimeLine.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (item.measurement.isIsAddedManually() == false) {
							Intent intent = new Intent(getActivity(),
									SleepTimeLine.class);
							intent.putExtra("id",
									mItems.get(position).measurement
											.getSleepMasterId());
							intent.putExtra("from", SleepTimeLineFragment.FROM_DATA_LISTING);
							startActivity(intent);
						} else {
							SleepMeasurements measurement = mItems
									.get(position).measurement;

							// These static fields are set before SleepUpdateData starts. The
							// result comes back to the activity under request code
							// SLEEP_UPDATE_RECORD, not to this fragment.
							Constants.IS_NEW_TASK = true;
							Constants.activityContext = getActivity();

							Intent intentToUpdate = new Intent(getActivity(),
									SleepUpdateData.class);
							intentToUpdate.putExtra("isUpdatedRecord", true);
							intentToUpdate.putExtra("id",
									measurement.getSleepMasterId());
							intentToUpdate.putExtra("orientation", 0);
							intentToUpdate
									.putExtra("dataListPositionSleep", position);
							intentToUpdate.putExtra("TimelineTabPosition",
									timelineTabPosition);
							intentToUpdate.putExtra("currentPosition",
									currentPosition);
							getActivity().startActivityForResult(
									intentToUpdate, RequestIdentifier.SLEEP_UPDATE_RECORD);
						}

					}
				});

				holder.layoutArrow.setBackgroundColor(color);
				// A tap elsewhere on the row goes to the adapter's onClick, which opens the edit
				// screen for any record.
				holder.layout.setOnClickListener(this);

			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			int touchedPosition = -1;
			if (v.getId() == R.id.sleepListRootLayout) {
				// The list has no header views, so the ListView position is also the index into
				// mItems.
				touchedPosition = mSleepList.getPositionForView(v);
			}
			if (touchedPosition != -1) {
				SleepMeasurements measurement = mItems.get(touchedPosition).measurement;
				Constants.IS_NEW_TASK = true;
				Constants.activityContext = getActivity();

				Intent intentToUpdate = new Intent(getActivity(),
						SleepUpdateData.class);
				intentToUpdate.putExtra("isUpdatedRecord", true);
				intentToUpdate.putExtra("id", measurement.getSleepMasterId());
				intentToUpdate.putExtra("orientation", 0);
				intentToUpdate.putExtra("dataListPositionSleep", touchedPosition);
				intentToUpdate.putExtra("TimelineTabPosition",
						timelineTabPosition);
				intentToUpdate.putExtra("currentPosition", currentPosition);
				getActivity()
						.startActivityForResult(
								intentToUpdate, RequestIdentifier.SLEEP_UPDATE_RECORD);

			}

		}

	}

	/**
	 * Views of a record row, stored as the row's tag so a recycled row skips the lookups.
	 */
	static class SleepItemHolder {

		TextView date;
		TextView target;
		ImageButton imgTimeLine;
		LinearLayout layoutTimeLine;
		LinearLayout layout;
		LinearLayout layoutArrow;
	}


	/*********************************************************
	 * Initialize Views
	 ***********************************************************/
	private void initOverviewLayout() {
		// Binds and relabels the overview, reads the stored count and the newest timestamp moved
		// to the end of its day, and fetches the first 50 records up to it; with no timestamp the
		// overview shows the no-data state.
		if (mOverviewLayout != null) {
			initializeOverviewVariables();
			updateViewForOverview();
			noOfMeasurements = mSleepDataHelper.getMeasurementsCount();
			strLastTimestamp = getLastSleepMeasurementTimestamp();
			if (strLastTimestamp != null && strLastTimestamp != "") {
				MeasurementParam param = new MeasurementParam();
				param.setId(-1);
				param.setMeasurementDate(strLastTimestamp);
				param.setLimit(50);
				new FetchSleepMeasurementTask()
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, param);
			} else
				hideTextViewForNoData();
		}
	}

	/**
	 * Sets up the graph row: timeline first, then the main graph, then spinner labels, and last
	 * the slider animation step. The step draws the slider at startAngle and, while it is below
	 * achieved and 99, adds one and reposts itself through callGetScale; it stops drawing once the
	 * fragment is detached.
	 */
	private void initFilterGraphDataListLayout() {

		initializeTimeLineVariables();
		initializeGraphVariables();
		updateViewForGraph();
		runnable = new Runnable() {
			@Override
			public void run() {
					if (isAdded()) {
				ivCurrentTargetSleepBackground.setImageBitmap(getScaleBitmap(startAngle));
				if (startAngle < achieved && startAngle < 99) {
					startAngle = startAngle + 1;
					callGetScale();
				}
					}
			}
		};

	}

	
	/**
	 * Removes every record row and keeps the three fixed rows; index 3 is removed repeatedly, so
	 * eight items take five removals.
	 */
	private void clearSleepItems() {
		if (mSleepItems != null && mSleepItems.size() > 3) {
			for (int i = mSleepItems.size(); i > 3; i--) {

				mSleepItems.remove(3);
			}
		}

	}

	/**
	 * Appends one record row per measurement, in the order given.
	 */
	private void addSleepItems(List<SleepMeasurements> sleepMeasurements) {
		for (SleepMeasurements measurement : sleepMeasurements) {
			mSleepItems.add(new SleepItem(measurement, SleepItem.LIST));
		}

	}


	/**
	 * Moves the spinner to the position for currentGraphModeText; any text other than Day, Week or
	 * MONTH selects Year.
	 */
	private void setSpinnerGraphMode() {
		// Put Graph mode in spinner
		if (currentGraphModeText.equals("Day")) {
			spinnerSleepGraphMode.setSelection(0);
		} else if (currentGraphModeText.equals("Week")) {
			spinnerSleepGraphMode.setSelection(1);
		} else if (currentGraphModeText.equals("MONTH")) {
			spinnerSleepGraphMode.setSelection(2);
		} else {
			spinnerSleepGraphMode.setSelection(3);
		}
	}

	/**
	 * Loads a page of records by id, date and limit and appends it to mSleepMeasurementList. A
	 * page below 50, or a list reaching the stored count, disables Previous. For OVERVIEW or BOTH
	 * requests it shows the remembered record if found, else currentPosition. An empty result
	 * moves currentPosition back one, undoing the step that asked for the page.
	 */
	private class FetchSleepMeasurementTask extends
			AsyncTask<MeasurementParam, Void, ArrayList<SleepMeasurements>> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<SleepMeasurements> doInBackground(
				MeasurementParam... params) {
			if (mSleepDataHelper != null)
				return mSleepDataHelper.getSleepMeasurmentListByMeasurementDate(
						params[0].getId(), params[0].getMeasurementDate(),
						params[0].getLimit());
			else
				return null;

		}

		@Override
		protected void onPostExecute(ArrayList<SleepMeasurements> result) {

			if (result != null && result.size() > 0
					&& mSleepMeasurementList != null) {
				if (result.size() < 50)
					disablePreviousButton();
				mSleepMeasurementList.addAll(result);

				if (mSleepMeasurementList.size() >= noOfMeasurements)
					disablePreviousButton();
				if (requestFrom == Enumeration.DataRequestedFrom.OVERVIEW
						.getValue()
						|| requestFrom == Enumeration.DataRequestedFrom.BOTH
								.getValue()) {
					if (overViewCurrentMeasurementId != -1) {
						// setInitialData runs for each record before the match and once for the
						// match, so the match is what stays on screen; with no match the record at
						// currentPosition is shown.
						for (SleepMeasurements measurement : mSleepMeasurementList) {
							if (measurement.getSleepMasterId() == overViewCurrentMeasurementId) {
								setInitialData(mSleepMeasurementList
										.indexOf(measurement));
								break;
							} else
								setInitialData(currentPosition);
						}
					} else {
						setInitialData(currentPosition);
					}
				}
			} else {
				disablePreviousButton();
				currentPosition = currentPosition - 1;
			}
			enableDisableArrows();
			if (mSleepMeasurementList.size() <= 0) {
				hideTextViewForNoData();
			}
			requestFrom = -1;
		}
	}

	@Subscribe
	public void onAS80DeviceConnected(
			AS80DeviceConnectedSuccessfully deviceConnected) {

	}

	@Subscribe
	public void onAS80DeviceDisconnected(AS80DeviceDisconnected deviceDisconnected) {

	}

    /**
     * Loads the range headers for a grouping and rebuilds the graph tabs for the current mode,
     * then picks and selects a tab and redraws. An empty result clears the chart series and labels
     * and hides the load-more button.
     */
    private class FetchGraphMeasurementTask extends AsyncTask<String, Void, ArrayList<SleepAverage>> {

        @Override
        protected ArrayList<SleepAverage> doInBackground(String... params) {
            if (mSleepDataHelper != null) {
                return mSleepDataHelper.getSleepGraphHeaderRanges(Constants.USER_ID, params[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<SleepAverage> result) {
            if (graphDateClassesForDay == null) {
                graphDateClassesForDay = new ArrayList<GraphDateClass>();
            } else {
                graphDateClassesForDay.clear();
            }

            if (graphDateClassesForWeek == null) {
                graphDateClassesForWeek = new ArrayList<GraphDateClass>();
            } else {
                graphDateClassesForWeek.clear();
            }

            if (graphDateClassesForMonth == null) {
                graphDateClassesForMonth = new ArrayList<GraphDateClass>();
            } else {
                graphDateClassesForMonth.clear();
            }

            if (graphDateClassesForYear == null) {
                graphDateClassesForYear = new ArrayList<GraphDateClass>();
            } else {
                graphDateClassesForYear.clear();
            }

            if (mTabLayout == null){
                mTabLayout = new CenteringTabLayout(getActivity());
            }else{
                mTabLayout.removeAllTabs();
            }

            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            if (result != null && result.size() > 0) {

                ArrayList<String> sleepDateList = mSleepDataHelper.getSleepDates(Constants.USER_ID);

                ArrayList<GraphDateClass> tempGraphDateClasses = new ArrayList<GraphDateClass>();

                // Tab ranges run from the first header's date up to now, built with the stored
                // sleep dates.
                tempGraphDateClasses.addAll(GraphDatalistHelper.generateTabLabelsForRecords
                        (currentGraphModeText, result.get(0).getDate(),
                                sdf.format(Calendar.getInstance().getTime()),sleepDateList));

                // Ranges are added in reverse, to the mode's list and the tab strip together, so
                // list index and tab position agree; addTab with false keeps the strip from
                // selecting while it is built.
                for (int j=tempGraphDateClasses.size()-1; j>-1; j--) {
                    if (currentGraphModeText.equals("Day")) {
                        graphDateClassesForDay.add(tempGraphDateClasses.get(j));
                    } else if (currentGraphModeText.equals("Week")) {
                        graphDateClassesForWeek.add(tempGraphDateClasses.get(j));
                    } else if (currentGraphModeText.equals("MONTH")) {
                        graphDateClassesForMonth.add(tempGraphDateClasses.get(j));
                    } else if (currentGraphModeText.equals("Year")) {
                        graphDateClassesForYear.add(tempGraphDateClasses.get(j));
                    }
                    TabLayout.Tab tab = mTabLayout.newTab();
                    tab.setTag(j);
                    tab.setText(tempGraphDateClasses.get(j).getShowDate());
                    mTabLayout.addTab(tab, false);
                }

                // A first load or a plain reload selects the last tab; after a record change the
                // previous tab is kept unless it lies past the end.
                if (isNoDataForGraphAndDatalist) {
                    lastSelectedTab = tempGraphDateClasses.size() - 1;
                } else if (isRecordUpdatedForGraphAndDatalist || isRecordDateUpdated) {
                    if (lastSelectedTab > tempGraphDateClasses.size()) {
                        lastSelectedTab = tempGraphDateClasses.size() - 1;
                    }
                } else {
                    lastSelectedTab = tempGraphDateClasses.size() - 1;
                }

                Handler mHandler = new Handler();
                // Posted 50 ms later so the new tabs are in place. The index is clamped to the tab
                // count and the tab selected, which can reload rows and chart through the tab
                // listener, then the goal is reread and fillData runs.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (lastSelectedTab >= mTabLayout.getTabCount()) {
                            lastSelectedTab = mTabLayout.getTabCount() - 1;
                        }
                        if (lastSelectedTab < mTabLayout.getTabCount()) {
                            if (mTabLayout.getTabAt(lastSelectedTab) != null)
                                mTabLayout.getTabAt(lastSelectedTab).select();
                        }
                        isGraphReset = true;
                        setGoalValue();
                        fillData();
                    }
                }, 50);
                isNoDataForGraphAndDatalist = false;
            } else {
                isNoDataForGraphAndDatalist = true;
                lastSelectedTab = 0;
                graphDatas.clear();
                mAwakeSeries.clear();
                mDeepSleepSeries.clear();
                mLightSleepSeries.clear();
                mGoalSleepSeries.clear();
                mRenderer.clearXTextLabels();
                mRenderer.clearYTextLabels();
                mChart.repaint();
                mFooterButton.setVisibility(View.GONE);
                mLayoutWhite.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Queries the averages for the given mode, range and code, then replaces the chart's series
     * and axes. The task keeps its parameter so onPostExecute knows the mode; an empty result
     * leaves the series cleared.
     */
    private class FetchGraphDataTask extends AsyncTask<GraphDataClass, Void, ArrayList<SleepAverage>> {

        private GraphDataClass graphData = null;

        @Override
        protected ArrayList<SleepAverage> doInBackground(GraphDataClass... params) {
            if (mSleepDataHelper != null) {
                graphData = params[0];
                return mSleepDataHelper.getChartGraphData(params[0].getType(), params[0].getCurrentGraphMode(),
                        params[0].getStartDate(), params[0].getEndDate());
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<SleepAverage> result) {

            graphDatas.clear();
            mAwakeSeries.clear();
            mDeepSleepSeries.clear();
            mLightSleepSeries.clear();
            mGoalSleepSeries.clear();


            if (result != null && result.size() > 0) {
                graphDatas.addAll(result);
                isGraphReset = true;
                setXAxisLabels(graphDatas, graphData.getType());
                setYAxisLabels(graphDatas, graphData.getType());
                // dateLabels receives the custom x label positions, sorted ascending.
                dateLabels = mRenderer.getXTextLabelLocations();
                Arrays.sort(dateLabels);
            }
            // onPostExecute already runs on the UI thread, so this runnable runs at once.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mChart.invalidate();
                    mChart.repaint();
                }
            });
        }
    }

    /**
     * Loads the next page of up to 50 records for the footer's range and appends them as rows; an
     * empty page changes nothing, the button state included.
     */
    private class FetchSleepMeasurementTaskForDatalistByDate extends AsyncTask<GraphDateClass, Void, ArrayList<SleepMeasurements>> {

        @Override
        protected ArrayList<SleepMeasurements> doInBackground(GraphDateClass... params) {
            if (mSleepDataHelper != null) {
                String startDate = params[0].getStartDate();
                String endDate = params[0].getEndDate();
                if (startDate != null && endDate != null && !startDate.equals("") && !endDate.equals("")) {
                    return mSleepDataHelper.getSleepMeasurmentListFromStartDateToEndDate(startDate, endDate, 50);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<SleepMeasurements> result) {
           
            if (result != null && result.size() > 0) {

                for (SleepMeasurements measurement : result) {
                    mSleepItems.add(new SleepItem(measurement, SleepItem.LIST));
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });

                // Once everything is loaded, the "load more" button is hidden; the footer stays in
                // the list, so a later range with more records can show it again.
                setFooterView();
            }
        }
    }

    /**
     * Counts the records in a tab's range. A positive count starts the first page load for the
     * same range; a zero count, including a missing or empty range, clears the record rows and
     * resets the footer.
     */
    private class FetchCountOfSleepMeasurementTaskForDatalistByDate extends AsyncTask<GraphDateClass, Void, Integer> {

        GraphDateClass graphDateClass = null;

        @Override
        protected Integer doInBackground(GraphDateClass... params) {
            if (mSleepDataHelper != null) {
                graphDateClass = new GraphDateClass();
                graphDateClass.setStartDate(params[0].getStartDate());
                graphDateClass.setEndDate(params[0].getEndDate());
                String startDate = params[0].getStartDate();
                String endDate = params[0].getEndDate();
                if (startDate != null && endDate != null && !startDate.equals("") && !endDate.equals("")) {
                    return mSleepDataHelper.countSleepMeasurmentsFromStartDateToEndDate(startDate, endDate);
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The total is kept for setFooterView.
            datalistTotalMeasurements = result;
            if (datalistTotalMeasurements > 0) {
                new FetchSleepMeasurementInitialTaskForDatalist().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);
            } else {
                clearSleepItems();
                mAdapter.notifyDataSetChanged();
                setFooterView();
            }
        }
    }

    /**
     * Loads one header per recorded night and rebuilds the timeline tabs in that order, each
     * labelled with its date and tagged with its master id. After a record change it returns to
     * the tab with the remembered date; otherwise a selection of 0 moves to the last tab. The
     * selection is posted so the tab listener loads the chart, and with no nights the timeline is
     * cleared.
     */
    private class SleepTimelineTabTask extends AsyncTask<Void,Void,ArrayList<GraphData>> {

        @Override
        protected ArrayList<GraphData> doInBackground(Void... voids) {
            if(isCancelled()){
                return null;
            }
            return mSleepDataHelper.getSleepTimelineHeaderRangesByUserId(Constants.USER_ID);

        }

        @Override
        protected void onPostExecute(ArrayList<GraphData> result) {
            mTabLayoutTimeline.removeAllTabs();
            sleepTimelineDetails.clear();
            if( timeLineMasterIdList == null){
                timeLineMasterIdList = new ArrayList<Integer>();
            }else{
                timeLineMasterIdList.clear();
            }

            if(result != null && result.size() > 0) {

               tvNoDataTimeline.setVisibility(View.INVISIBLE);

               sleepTimelineDetails.addAll(result);
               for(int i = 0; i < result.size(); i++) {
                   GraphData graphData = result.get(i);
                   TabLayout.Tab tab = mTabLayoutTimeline.newTab();
                   tab.setText(getFormattedDate("yyyy-MM-dd", Constants.DATE_FORMAT, graphData.getDate()));
                   tab.setTag(graphData.getSleepMasterId());
                   mTabLayoutTimeline.addTab(tab, i, false);
                   masterId = graphData.getSleepMasterId();
                   timeLineMasterIdList.add(masterId);
                   if(isTimelineRecordUpdated && lastTimelineSelectedDate != null
                           && lastTimelineSelectedDate.equals(result.get(i).getDate())){
                       timelineTabPosition = i;
                   }
               }
               // A position equal to the tab count slips past this test and is clamped by the
               // posted runnable.
               if(isTimelineRecordUpdated){
                   if(timelineTabPosition > mTabLayoutTimeline.getTabCount()){
                       timelineTabPosition = result.size() -1;
                   }
                   isTimelineRecordUpdated = false;
               }else{
                   // Position 0 is treated as no selection and replaced by the last tab.
                   if(timelineTabPosition==0) {
                       timelineTabPosition = result.size() - 1;
                   }
               }

               new Handler().post(new Runnable() {
                   @Override
                   public void run() {
                       if(timelineTabPosition >= mTabLayoutTimeline.getTabCount()){
                           timelineTabPosition = mTabLayoutTimeline.getTabCount() - 1;
                       }
                       if(timelineTabPosition < mTabLayoutTimeline.getTabCount()){
                           mTabLayoutTimeline.getTabAt(timelineTabPosition).select();
                       }
                   }
               });
            }else{
                mAwakeSeriesTimeline.clear();
                mFakeSeriesTimeline.clear();
                mDeepSleepSeriesTimeline.clear();
                mLightSleepSeriesTimeline.clear();
                mRendererTimeline.clearXTextLabels();
                mRendererTimeline.clearYTextLabels();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        mChartTimeline.repaint();
                        tvNoDataTimeline.setText(R.string.Sleep_Time_Line_NoData);
                        tvNoDataTimeline.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Replaces mSleepMeasurementList with every record in the range, limit -1, and puts the
     * overview back on the remembered record. If it is gone, a single record gives index 0;
     * otherwise the index steps one toward 0 and is clamped to the loaded count, so 3 with 10
     * loaded becomes 2. An empty result sets noOfMeasurements to 0.
     */
    private class FetchSleepMeasurementTaskBetweenDates extends AsyncTask<GraphDateClass, Void, ArrayList<SleepMeasurements>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<SleepMeasurements> doInBackground(GraphDateClass... params) {
            if (mSleepDataHelper != null) {
                return mSleepDataHelper.getSleepMeasurmentListFromStartDateToEndDate(params[0].getStartDate(), params[0].getEndDate(), -1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<SleepMeasurements> result) {

            if (result != null && result.size() > 0) {
                int loadedCount = result.size();
                if (mSleepMeasurementList == null) {
                    mSleepMeasurementList = new ArrayList<SleepMeasurements>();
                }
                mSleepMeasurementList.clear();
                mSleepMeasurementList.addAll(result);
                boolean isPresent = false;
                for (SleepMeasurements sleepMeasurements : mSleepMeasurementList) {
                    if (sleepMeasurements.getSleepMasterId() == overViewCurrentMeasurementId) {
                        isPresent = true;
                        currentPosition = mSleepMeasurementList.indexOf(sleepMeasurements);
                        setInitialData(mSleepMeasurementList.indexOf(sleepMeasurements));
                        break;
                    }
                }
                if (!isPresent) {
                    if (loadedCount == 1) {
                        currentPosition = 0;
                    } else {
                        if (loadedCount > 1) {
                            if (currentPosition != 0) {
                                currentPosition = currentPosition - 1;
                                if (currentPosition >= loadedCount) {
                                    currentPosition = loadedCount - 1;
                                }
                            }
                        }
                    }
                    setInitialData(currentPosition);
                }
            } else {
                noOfMeasurements = 0;
            }
            enableDisableArrows();

            if (mSleepMeasurementList.size() <= 0) {
                hideTextViewForNoData();
            }
            requestFrom = -1;
        }
    }

    // Loads the sleep measurements for a date range in the background and refreshes the list.
    private class FetchSleepMeasurementInitialTaskForDatalist extends AsyncTask<GraphDateClass,Void,ArrayList<SleepMeasurements>>{

        @Override
        protected ArrayList<SleepMeasurements> doInBackground(GraphDateClass... params) {
            // Both bounds must be non-empty; otherwise the rows are cleared and none are added.
            if(mSleepDataHelper != null && (params[0].getStartDate()!= null && params[0].getEndDate() != null && !params[0].getStartDate().equals("") && !params[0].getEndDate().equals(""))) {
                return mSleepDataHelper.getSleepMeasurmentListFromStartDateToEndDate(params[0].getStartDate(), params[0].getEndDate(), 50);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<SleepMeasurements> sleepMeasurementsArrayList) {
            // Rows are replaced rather than appended, since this is the first page of a newly
            // selected range.
            clearSleepItems();
            if(sleepMeasurementsArrayList!= null && sleepMeasurementsArrayList.size() > 0 ){
                addSleepItems(sleepMeasurementsArrayList);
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
