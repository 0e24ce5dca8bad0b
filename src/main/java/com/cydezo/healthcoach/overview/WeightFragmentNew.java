/*
 * Shows the scale overview as one ListView: row 0 holds the shown measurement with its BMI, body
 * fat, water and muscle gauges and the graph with its spinners and period tabs, row 1 the
 * data-list header, and later rows the measurements of the selected tab. Data comes from
 * GewichtDataHelper through AsyncTasks whose onPostExecute methods update shared fields such as
 * mWeightMeasurementList, the four tab range lists and mWeightItems, then redraw. Selecting a tab
 * starts a count task and the data-list load, and calls fillData, which feeds FetchGraphDataTask
 * and the axis builders. The views of the first two rows are bound only when the adapter inflates
 * them, so overview and graph fields stay null until that first layout. Scale events reach
 * @Subscribe handlers registered in onResume and unregistered in onPause, and edit screens report
 * back through onActivityResult with request codes 1001 and 1002.
 */
package com.cydezo.healthcoach.overview;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.healthcoach.controls.CenteringTabLayout;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.util.Enumeration;
import com.cydezo.common.utility.graphHelper.GraphDateClass;
import com.obbetia.connect.healthmanager.core.util.Utilities;

import de.elmetix.healthcoach.R;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import android.content.pm.PackageManager;
import android.util.Log;
import com.google.android.material.tabs.TabLayout;
import java.math.RoundingMode;
import java.util.Locale;
import org.achartengine.ChartFactory;
import android.graphics.Color;
import androidx.annotation.NonNull;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import android.graphics.Paint;
import com.cydezo.common.utility.graphHelper.GraphDataClass;
import org.achartengine.chart.PointStyle;
import android.util.DisplayMetrics;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import java.text.DateFormat;
import org.achartengine.util.MathHelper;
import android.app.Activity;
import com.dalnenor.bleapi.events.AnotherScaleFound;
import com.dalnenor.bleapi.events.GetLiveWeight;
import com.dalnenor.bleapi.events.MeasurementCompleted;
import com.dalnenor.bleapi.events.MeasurementInsert;
import com.dalnenor.bleapi.events.MeasurementReceived;
import com.dalnenor.bleapi.events.ScaleConnectionStatus;
import com.squareup.otto.Subscribe;
import java.util.Collections;
import com.cydezo.common.utility.helperClass.callbacks.OverviewDataUpdateEvent;
import java.util.Arrays;

/*
 * Fragment showing the weight overview, the measurement data list and the
 * previous/next navigation between measurements.
 */
public class WeightFragmentNew extends Fragment implements View.OnClickListener {

	private static final String TAG = WeightFragmentNew.class.getSimpleName();
	private ImageButton addRecord;
	/**
	 * Sorted x positions of the renderer's text labels, refreshed by FetchGraphDataTask after each
	 * non-empty graph load.
	 */
	private Double[] dateLabels;
	/**
	 * Adapter over mWeightItems; inflating its first two rows is what binds the overview, graph
	 * and data-list header fields and starts their first loads.
	 */
	private WeightListAdapter mAdapter;
	private LinearLayout mDataGridHeader;
	private LinearLayout mDataHeaderLayout;
	/**
	 * Footer "more" text; setFooterView shows either it or the white filler mLayoutWhite, never
	 * both.
	 */
	private TextView mFooterButton;
	private LinearLayout mGraphLayout;
	private LinearLayout mLayoutWhite;
	private LinearLayout mOverviewLayout;
	private ListView mScaleList;
	private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);
	private final String BODY_FAT = "Bodyfat";
	private final String BMI = "BMI";
	private final String WEIGHT = "Weight";
	private final String WATER = "Water";
	private final String MUSCLE = "Muscle";
	private final int RECORDS_LIMIT = 50;
	/**
	 * Number of older measurements fetched when onPreviousClick steps past the last loaded one.
	 */
	private final int OVERVIEW_RECORDS_LIMIT = 10;
	private final int GRAPHWEEK = 1;
	private final int GRAPHDAY = 0;
	private final int GRAPHMONTH = 2;
	private final int GRAPHYEAR = 3;
	private final int GRAPHNONE = -1;

	private View weightFragment = null;
	private TextView tvModuleName = null;
	private TextView tvMeasurementTimestamp = null;
	private TextView tvCurrentWeightValue = null;
	private TextView tvCurrentWeightUnit = null;
	private TextView tvCurrentBMIValue = null;
	private TextView tvCurrentBMIText = null;
	private TextView tvCurrentBodyfatValue = null;
	private TextView tvCurrentBodyfatText = null;
	private TextView tvCurrentWaterValue = null;
	private TextView tvCurrentWaterText = null;
	private TextView tvCurrentMuscleValue = null;
	private TextView tvCurrentMuscleText = null;
	private TextView tvWeightDataListDate = null;
	private TextView tvWeightDataListWeightUnit = null;
	private TextView tvWeightDataListBMI = null;
	private TextView tvWeightDataListWeightUnitForStickyHeader = null;
	private TextView tvWeightDataListDateForStickyHeader = null;
	private TextView tvWeightDataListBMIForStickyHeader = null;
	private ImageView imgWeightPrevious = null;
	private ImageView imgWeightNext = null;
	private LinearLayout layoutWeightPrevious = null;
	private LinearLayout layoutWeightNext = null;
	private RelativeLayout connectionStatusLayoutWeight = null;
	private TextView tvLastConnectedDeviceText = null;
	private TextView tvLastConnectedDeviceTimestamp = null;
	private ImageView imgConnectionIndicatorDevice = null;
	private Typeface mDigitalTypeFace = null;
	private DecimalFormatSymbols newSymbols = null;
	private DecimalFormatSymbols oldSymbols = null;
	private DecimalFormat newDecimalFormat = null;
	private DecimalFormat oldDecimalFormat = null;
	private GewichtDataHelper mGewichtDataHelper = null;
	/**
	 * Created with the fragment instance, so it posts to the looper of the thread that constructed
	 * the fragment; used for delayed tab selection and deferred adapter refreshes.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Values of the measurement shown in the overview, copied by setInitialData; userWeight is in
	 * kilograms or pounds according to Constants.METRIC_FORMAT.
	 */
	private double userBmiData = 0.0;
	private double userWaterData = 0.0;
	private double userMuscleData = 0.0;
	private double userBodyFatData = 0.0;
	private double userWeight = 0.0;
	/**
	 * Newest stored timestamp: initOverviewLayout stores it moved to 23:59:59 of its day,
	 * onOverviewDataUpdate stores the helper's raw value, and the later fetch paths pass it
	 * through getMaximumOfDay.
	 */
	private String strLastTimestamp = "";
	private LinearLayout graphLayout = null;
	private XYMultipleSeriesDataset mDataset = null;
	private XYMultipleSeriesRenderer mRenderer = null;
	private GraphicalView mChart = null;
	private TimeSeries mCurrentSeries = null;
	private XYSeriesRenderer mSeriesRenderer = null;

	/**
	 * Screen width in pixels divided by 320; set in onCreateView before the chart is built, and it
	 * scales line width, margins and label padding.
	 */
	private float multiplicationFactor = 0;

	private ArrayAdapter<String> spinnerGraphModeAdapter = null;
	private ArrayAdapter<String> spinnerGraphTypeAdapter = null;
	private CenteringTabLayout mTabLayout = null;
	private Spinner spinnerWeightGraphMode = null;
	private Spinner spinnerWeightGraphType = null;
	/**
	 * Spinner labels; each index is the position the matching spinner listener in
	 * initializeGraphVariables expects, so the order must stay the same.
	 */
	private String[] mGraphType = new String[4];
	private String[] mGraphMode = new String[4];
	/**
	 * Points of the last graph load, kept so setXLabelsAfterChange can relabel the x axis after a
	 * date format change without a new query.
	 */
	private ArrayList<GraphData> graphDatas = new ArrayList<>();
	/**
	 * Period ranges behind the tabs. FetchGraphMeasurementTask clears all four and fills only the
	 * list for currentGraphModeText, so in the active mode list index equals tab index.
	 */
	private ArrayList<GraphDateClass> graphDateClassesForDay = null;
	private ArrayList<GraphDateClass> graphDateClassesForWeek = null;
	private ArrayList<GraphDateClass> graphDateClassesForMonth = null;
	private ArrayList<GraphDateClass> graphDateClassesForYear = null;
	/**
	 * Graph type name passed to fillData: "Weight", "Bodyfat", "Water" or "Muscle".
	 */
	private String currentSelectedGraph = "Weight";
	/**
	 * Mode chosen in the mode spinner ("Day", "Week", "MONTH", "Year"); it selects which range
	 * list fillData, selectTab and the footer loader read, and it becomes the type of each
	 * GraphDataClass.
	 */
	private String currentGraphModeText = "Week";
	/**
	 * Mode that setXAxisLabels and setXLabelsAfterChange use to lay out labels and the axis range;
	 * the mode spinner writes it from a worker thread.
	 */
	private String currentGraph = "Week";
	/**
	 * Granularity passed to getScaleGraphHeaderRanges: "Day" for the Day, Week and Month modes and
	 * "MONTH" for Year.
	 */
	private String currentGraphType = "Day";
	/**
	 * Grouping passed to getChartGraphData and used to turn points into dates: 2 reads month and
	 * year, 3 the year, anything else a full date; the spinner leaves it at -1, or 2 for Year.
	 */
	private int currentGraphMode = -1;
	/**
	 * Tab to select after FetchGraphMeasurementTask rebuilds the tabs; selectTab sets it and a
	 * new-record result resets it to 0.
	 */
	private int lastSelectedTab = 0;
	/**
	 * Index of the selected tab, which is also the index into the active range list.
	 */
	private int currentTab = 0;
	/**
	 * When true, setXAxisLabels rebuilds the labels and axis range and then clears it; callers set
	 * it before each redraw that needs new labels.
	 */
	private boolean isGraphReset = true;
	/**
	 * While false, the Day layout centres the x axis on the last point's day.
	 */
	private boolean isNotificationReceived = false;
	/**
	 * Overview page of measurements, with index 0 treated as the newest; it grows by pages as the
	 * user steps back and FetchWeightMeasurementTaskBetweenDates replaces it after updates.
	 */
	private ArrayList<ScaleMeasurement> mWeightMeasurementList = new ArrayList<>();

	private View mDatalistFooterview = null;
	/**
	 * Measurement count in the selected tab's range; setFooterView compares the loaded rows
	 * against it.
	 */
	private int datalistTotalMeasurements = 0;
	/**
	 * Index in mWeightMeasurementList shown in the overview; 0 is the newest, Next decreases it
	 * and Previous increases it.
	 */
	private int currentPosition = 0;

	private SharedPreferences sharedPreferences = null;
	/**
	 * Says which view the next FetchWeightMeasurementTask result is for; OVERVIEW or BOTH lets it
	 * refresh the overview values, and the load tasks reset it to -1 after use.
	 */
	private int requestFrom = -1;
	/**
	 * Total stored measurements; enableDisableArrows disables Previous when currentPosition + 1
	 * reaches it, and the update paths adjust it as the page changes.
	 */
	private int noOfMeasurements = 0;
	/**
	 * Resource ids indexed by status band: four bands for BMI and body fat, three for water and
	 * muscle, filled by initializeStatusColors.
	 */
	private int[] bmiBodyfatColors = new int[4];
	private int[] waterMuscleColors = new int[3];
	private int[] bmiBodyfatImages = new int[4];
	private int[] waterMuscleImages = new int[3];
	private ImageView ivCurrentBMIBackground = null;
	private ImageView ivCurrentBodyfatBackground = null;
	private ImageView ivCurrentWaterBackground = null;
	private ImageView ivCurrentMuscleBackground = null;
	private ImageView ivBMIPercentage = null;
	private ImageView ivBodyfatPercentage = null;
	private ImageView ivWaterPercentage = null;
	private ImageView ivMusclePercentage = null;
	/**
	 * True until the type spinner's first callback; both spinner listeners ignore selections while
	 * it is set.
	 */
	private boolean isFirstTime = true;
	private BleApi mBleApi = null;

	/**
	 * Lets onGetLiveWeight open the live-weight screen once; onResume and the measurement received
	 * and completed events set it again.
	 */
	private boolean isFirstTimeLiveWeight = true;
	/**
	 * Current auto-connect target; it keeps its value between AnotherScaleFound events, so each
	 * later scan is compared against it.
	 */
	private DeviceClientRelationship scaleToConnect = new DeviceClientRelationship();
	/**
	 * ID of the measurement to keep on screen across a reload; -1 means none, so the fetch result
	 * falls back to currentPosition.
	 */
	private int overViewCurrentMeasurementId = -1;
	/**
	 * Set when new data arrives through an event; it keeps the selected tab through the next tab
	 * rebuild and lets a reselect of the same tab reload it.
	 */
	private boolean isRecordUpdatedForGraphAndDatalist = false;
	/**
	 * List rows: index 0 is the overview, 1 the data-list header, then LIST rows; the two fixed
	 * rows are added once in onCreateView and clearWeightItems never removes them.
	 */
	private List<WeightItem> mWeightItems = new ArrayList<WeightItem>();
	/**
	 * Set after an edit moved a record's time or after a delete; like
	 * isRecordUpdatedForGraphAndDatalist it keeps the tab and allows a reselect reload.
	 */
	private boolean isRecordDateUpdated = false;
	/**
	 * True until tab ranges load with data, and again after an empty load; while it is true the
	 * rebuild selects the last tab.
	 */
	private boolean isNoDataForGraphAndDatalist = true;
	private ImageView imgScrollToTop = null;

	public WeightFragmentNew() {
	}

	/**
	 * One list row; measurement is null for the OVERVIEW and LIST_HEADER rows, and viewType picks
	 * the layout in WeightListAdapter.
	 */
	private class WeightItem implements Comparable<WeightItem> {
		public static final int OVERVIEW = 0;
		public static final int LIST_HEADER = 1;
		public static final int LIST = 2;
		public static final int NUMBER_OF_VIEWS = 3;
		/**
		 * Count of fixed rows at the head of mWeightItems; clearWeightItems and the footer click
		 * check rely on it.
		 */
		public static final int DEFAULT_SIZE = 2;


		public ScaleMeasurement measurement;
		public int viewType;

		public WeightItem(ScaleMeasurement measurement, int viewType) {
			this.measurement = measurement;
			this.viewType = viewType;
		}

		@Override
		public int compareTo(WeightItem weightItem) {
			// Orders rows newest first by whole seconds: this at 1000 s against a LIST row at 2000
			// s returns 1000, placing this after the newer row; against a non-LIST row it returns
			// 1.
			if (weightItem.viewType == LIST)
				return (int) ((weightItem.measurement.getMeasurementTimeStamp() / 1000) - (this.measurement.getMeasurementTimeStamp() / 1000));
			else
				return 1;
		}

	}

	/**
	 * Arguments for getScaleMeasurmentListByMeasurementTime: an id (-1 for the first page), a
	 * reference time string and a row limit.
	 */
	private class MeasurementParam {
		private int id;
		private int limit;
		private String measurementTime;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getMeasurementTime() {
			return measurementTime;
		}

		public void setMeasurementTime(String measurementTime) {
			this.measurementTime = measurementTime;
		}

		public int getLimit() {
			return limit;
		}

		public void setLimit(int limit) {
			this.limit = limit;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Setup order matters: formats, BLE mode, helpers and status tables first, then header and
		// footer views, then the two fixed rows and the adapter whose first getView binds the
		// overview and graph.
		weightFragment = inflater.inflate(R.layout.scale_fragment, container, false);
		// Locks the host activity to portrait while this fragment is shown.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// true creates both the old and the new format from the current locale, so setNumbers has
		// an old format before any language change.
		initDecimalFormat(true);
		// The BLE API is set up only on devices with Bluetooth LE; a failure is logged and startup
		// continues.
		if (getActivity().getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
			try {
				mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
				// Mode 2 while the fragment is active; onPause sets 0 and onResume sets 2 again.
				mBleApi.setScaleDataTransferMode(2);
			} catch (BleNotEnableException e) {
				log.error("Ble feature is not enabled." + e.getMessage());
				e.printStackTrace();
			} catch (BleNotSupportedException e) {
				log.error("Ble feature is not supported. " + e.getMessage());
				e.printStackTrace();
			}
		}
		// Must be set before initChart and setRenderingStyle, which run when the overview row is
		// first inflated.
		multiplicationFactor = getMultiplicationFactor();
		mGewichtDataHelper = new GewichtDataHelper(getActivity());
		sharedPreferences = getActivity().getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);
		mDigitalTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/digital-7.ttf");
		// Fills the colour and image tables before setInitialData can index them.
		initializeStatusColors();
		// Also binds the sticky header that the scroll listener below shows and hides.
		initializeConnectionStatusVariables();
		// Creates the footer view that addFooterView uses below.
		initializeDataListingVariables();
		// The two fixed rows; getView inflates the overview card and the data-list header for
		// them.
		mWeightItems.add(new WeightItem(null, WeightItem.OVERVIEW));
		mWeightItems.add(new WeightItem(null, WeightItem.LIST_HEADER));
		mScaleList = (ListView) weightFragment.findViewById(R.id.scaleList);
		// Added before setAdapter, which older ListView versions require for footers.
		mScaleList.addFooterView(mDatalistFooterview);
		mFooterButton.setVisibility(View.GONE);
		mLayoutWhite.setVisibility(View.VISIBLE);
		mScaleList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The sticky copy of the data-list header appears once row 0, the overview card,
				// has scrolled off; the scroll-to-top button stays hidden in both cases.
				if (firstVisibleItem > 0) {
					mDataGridHeader.setVisibility(View.VISIBLE);
					imgScrollToTop.setVisibility(View.GONE);
				} else {
					imgScrollToTop.setVisibility(View.GONE);
					mDataGridHeader.setVisibility(View.GONE);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
		mAdapter = new WeightListAdapter(getActivity(), mWeightItems);
		mScaleList.setAdapter(mAdapter);
		mScaleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0 and 1 are the fixed rows and position 2 is passed over as well;
				// later rows open WeightUpdateData, whose result arrives as request 1002.
				if (position > 2) {
					ScaleMeasurement measurement = mWeightItems.get(position).measurement;
					Constants.IS_NEW_TASK = true;
					Constants.activityContext = getActivity();
					Intent intent = new Intent(getActivity(), WeightUpdateData.class);
					intent.putExtra("isUpdatedRecord", true);
					intent.putExtra("id", measurement.getScaleMeasurementID());
					intent.putExtra("orientation", 0);
					// Sent as position minus 2, together with currentPosition, for
					// onActivityResult to use.
					intent.putExtra("dataListPosition", position - 2);
					intent.putExtra("currentPosition", currentPosition);
					getActivity().startActivityForResult(intent, 1002);
				}
			}
		});
		// BOTH lets the first page load fill the overview values.
		requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
		Utilities.updateToolbar(getActivity(), 0);
		return weightFragment;
	}

	@Override
	public void onClick(View view) {
		// Routes the add button and the two arrow layouts registered in
		// initializeOverviewVariables.
		switch (view.getId()) {
		case R.id.button_add:
			openDataEditScreen();
			break;
		case R.id.layoutWeightNext:
			onNextClick(true);
			break;
		case R.id.layoutWeightPrevious:
			onPreviousClick(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Steps the overview to the next older measurement. Example: with 10 loaded and
	 * currentPosition 9, a click makes it 10, past the last index, so 10 older records are fetched
	 * after the last loaded one and FetchWeightMeasurementTask shows index 10, or steps back if
	 * nothing came.
	 */
	private void onPreviousClick(boolean isUserClick) {
		if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
			if (isUserClick) {
				// Only a user click moves the position; a call with false redisplays the current
				// one.
				currentPosition++;
			}
			int tabIndex = 0;
			if (currentPosition > mWeightMeasurementList.size() - 1) {
				// past the loaded records: fetch the next older ones
				MeasurementParam param = new MeasurementParam();
				ScaleMeasurement lastMeasurement = mWeightMeasurementList.get(mWeightMeasurementList.size() - 1);
				// The next page continues from the last loaded measurement's id and time.
				param.setId(lastMeasurement.getScaleMeasurementID());
				param.setMeasurementTime(lastMeasurement.getMeasurementTime());
				param.setLimit(OVERVIEW_RECORDS_LIMIT);
				requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
				// The user's step wins over a measurement remembered by an earlier data update.
				overViewCurrentMeasurementId = -1;
				new FetchWeightMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
			} else {
				setInitialData(currentPosition);
				enableDisableArrows();
				if (isUserClick && mWeightMeasurementList != null && mWeightMeasurementList.size() > 0
						&& currentPosition >= 0 && currentPosition < mWeightMeasurementList.size()) {
					ScaleMeasurement measurement = mWeightMeasurementList.get(currentPosition);
					// Finds the tab of the active mode whose period holds the shown measurement,
					// so the graph and list follow the overview.
					if (currentGraph == "Day") {
						tabIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, measurement.getMeasurementTime());
					} else if (currentGraph == "Week") {
						tabIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, measurement.getMeasurementTime());
					} else if (currentGraph == "MONTH") {
						tabIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, measurement.getMeasurementTime());
					} else if (currentGraph == "Year") {
						tabIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, measurement.getMeasurementTime());
					}
					if (tabIndex != currentTab) {
						currentTab = tabIndex;
						// Selection runs 200 ms later on mHandler; the runnable reads currentTab
						// at run time and checks it against the tab count then.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								log.info(TAG + " onPreviousClick- currentTab:" + currentTab + "/" + mTabLayout.getTabCount());
								if (currentTab < mTabLayout.getTabCount() && mTabLayout.getTabCount() > 0) {
									// A negative index falls back to the first tab.
									if (currentTab < 0) {
										currentTab = 0;
									}
									// Selecting the tab and calling selectTab loads that period's
									// list rows and redraws the graph.
									mTabLayout.getTabAt(currentTab).select();
									selectTab(currentTab);
								}
							}
						}, 200);
					}
				}
			}
		} else {
			// With no measurements loaded both arrows are disabled.
			disableNextButton();
			disablePreviousButton();
		}
	}

	/**
	 * Steps the overview to the next newer measurement; from position 0 a click gives -1, which
	 * resets to 0 and leaves the overview as it was.
	 */
	private void onNextClick(boolean isUserClick) {
		if (isUserClick) {
			currentPosition--;
		}
		int tabIndex = 0;
		if (currentPosition > -1) {
			setInitialData(currentPosition);
			if (isUserClick && mWeightMeasurementList != null && mWeightMeasurementList.size() > 0
					&& currentPosition >= 0 && currentPosition < mWeightMeasurementList.size()) {
				ScaleMeasurement measurement = mWeightMeasurementList.get(currentPosition);
				if (currentGraph == "Day") {
					tabIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, measurement.getMeasurementTime());
				} else if (currentGraph == "Week") {
					tabIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, measurement.getMeasurementTime());
				} else if (currentGraph == "MONTH") {
					tabIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, measurement.getMeasurementTime());
				} else if (currentGraph == "Year") {
					tabIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, measurement.getMeasurementTime());
				}
				if (tabIndex != currentTab) {
					currentTab = tabIndex;
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							log.info(TAG + " onNextClick- currentTab:" + currentTab + "/" + mTabLayout.getTabCount());
							if (currentTab < mTabLayout.getTabCount() && mTabLayout.getTabCount() > 0) {
								if (currentTab < 0) {
									currentTab = 0;
								}
								mTabLayout.getTabAt(currentTab).select();
								selectTab(currentTab);
							}
						}
					}, 200);
				}
			}
		} else {
			currentPosition = 0;
		}
		// Runs in both branches so the arrows match the final position.
		enableDisableArrows();
	}

    @Override
    public void onPause() {
        // Mode 0 while hidden, and the subscriber is unregistered so no scale events reach a
        // paused fragment; this must stay paired with the register in onResume.
        super.onPause();
        if (mBleApi != null)
            mBleApi.setScaleDataTransferMode(0);
        BleApi.getNotificationInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // false keeps the previous new format as the old one before creating one for the
            // current locale.
            initDecimalFormat(false);
            isFirstTimeLiveWeight = true;
            // Measurements saved while the live-weight screen was on top are added here; clearing
            // the flag first keeps onMeasurementInserted from adding them again.
            if (Constants.isFromLiveWeightScreen) {
                Constants.isFromLiveWeightScreen = false;
                addMeasurementIntoListAfterLiveWeight(Constants.mInsertedMeasurmentList);
            }
            // Recreated if lost, because the page and graph tasks skip their queries while it is
            // null.
            if (mGewichtDataHelper == null)
                mGewichtDataHelper = new GewichtDataHelper(getActivity());

            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                try {
                    if (mBleApi == null) {
                        mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
                    }
                    if (mBleApi != null) {
                        mBleApi.setScaleDataTransferMode(2);
                    }
                } catch (BleNotEnableException e) {
                    log.error("Ble feature is not enabled." + e.getMessage());
                    e.printStackTrace();
                } catch (BleNotSupportedException e) {
                    log.error("Ble feature is not supported." + e.getMessage());
                    e.printStackTrace();
                }
            }
            // Refreshes the connection row from stored preferences, since no events arrived while
            // paused.
            setConnectionStatus();
            setLastConnectedDeviceTextViewWidth();
        }
        // Registered last, after views and BLE mode are ready, so the subscriber is registered
        // only between onResume and onPause.
        BleApi.getNotificationInstance().register(this);
    }

    /**
     * Relabels the sticky header after a language or unit change; each view is null-checked
     * because it may not be bound yet.
     */
    private void updateViewForStickyHeader() {
        if (getActivity() != null) {
            if (tvWeightDataListDateForStickyHeader != null)
                tvWeightDataListDateForStickyHeader.setText(R.string.Datalist_lblDateTime);
            if (tvWeightDataListBMIForStickyHeader != null)
                tvWeightDataListBMIForStickyHeader.setText(R.string.lbl_BMI);
            if (tvWeightDataListWeightUnitForStickyHeader != null) {
                // Any format other than "Imperial" shows kilograms.
                if (Constants.METRIC_FORMAT.equals("Imperial"))
                    tvWeightDataListWeightUnitForStickyHeader.setText(R.string.Unit_lb);
                else
                    tvWeightDataListWeightUnitForStickyHeader.setText(R.string.Unit_Kg);
            }

        }
    }

    /**
     * Same relabelling for the header inside list row 1.
     */
    private void updateViewForDataList() {
        if (getActivity() != null) {
            if (tvWeightDataListDate != null)
                tvWeightDataListDate.setText(R.string.Datalist_lblDateTime);
            if (tvWeightDataListBMI != null)
                tvWeightDataListBMI.setText(R.string.lbl_BMI);
            if (tvWeightDataListWeightUnit != null) {
                if (Constants.METRIC_FORMAT.equals("Imperial"))
                    tvWeightDataListWeightUnit.setText(R.string.Unit_lb);
                else
                    tvWeightDataListWeightUnit.setText(R.string.Unit_Kg);
            }
        }
    }

    /**
     * Rewrites the spinner label arrays in place, then tells both adapters, which hold those same
     * arrays, to redraw.
     */
    private void updateViewForGraph() {
        if (getActivity() != null) {
            initializeGraphArray();
            if (spinnerGraphModeAdapter != null)
                spinnerGraphModeAdapter.notifyDataSetChanged();
            if (spinnerGraphTypeAdapter != null)
                spinnerGraphTypeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Relabels the overview card texts in the current language and unit.
     */
    private void updateViewForOverview() {
        if (getActivity() != null) {
            if (tvModuleName != null)
                tvModuleName.setText(R.string.DeviceSelection_Lbl_scale);
            if (tvCurrentWeightUnit != null) {
                if (Constants.METRIC_FORMAT.equals("Imperial"))
                    tvCurrentWeightUnit.setText(R.string.Unit_lb);
                else
                    tvCurrentWeightUnit.setText(R.string.Unit_Kg);
            }
            if (tvCurrentBMIText != null)
                tvCurrentBMIText.setText(R.string.lbl_BMI);
            if (tvCurrentWaterText != null)
                tvCurrentWaterText.setText(R.string.ScaleGraph_Type_Water);
            if (tvCurrentBodyfatText != null)
                tvCurrentBodyfatText.setText(R.string.ScaleGraph_Type_Bodyfat);
            if (tvCurrentMuscleText != null)
                tvCurrentMuscleText.setText(R.string.ScaleGraph_Type_Muscle);
        }
    }

    /**
     * Keeps two DecimalFormats with pattern "#,##0.0" and HALF_UP rounding: 1234.56 prints as
     * "1,234.6" with English symbols and "1.234,6" with German ones; newDecimalFormat writes new
     * values and oldDecimalFormat reads text already on screen.
     */
    private void initDecimalFormat(boolean isNeedToChange) {
        if (isNeedToChange) {
            newSymbols = new DecimalFormatSymbols(Locale.getDefault());
            newDecimalFormat = new DecimalFormat("#,##0.0");
            newDecimalFormat.setDecimalFormatSymbols(newSymbols);
            newDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);

            oldSymbols = new DecimalFormatSymbols(Locale.getDefault());
            oldDecimalFormat = new DecimalFormat("#,##0.0");
            oldDecimalFormat.setDecimalFormatSymbols(oldSymbols);
            oldDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        } else {
            // The format that wrote the current text becomes the old one, and a new one picks up
            // the current locale, so setNumbers can read and rewrite the shown values.
            oldSymbols = newSymbols;
            oldDecimalFormat = newDecimalFormat;
            newSymbols = new DecimalFormatSymbols(Locale.getDefault());
            newDecimalFormat = new DecimalFormat("#,##0.0");
            newDecimalFormat.setDecimalFormatSymbols(newSymbols);
            newDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        }
    }

    /**
     * Binds the overview card views from mOverviewLayout; it must run after getView has set that
     * layout and before setInitialData or hideTextViewForNoData touch these fields.
     */
    private void initializeOverviewVariables() {
        tvModuleName = mOverviewLayout.findViewById(R.id.tvModuleName);
        addRecord = mOverviewLayout.findViewById(R.id.button_add);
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
        imgWeightPrevious = mOverviewLayout.findViewById(R.id.imgWeightPrevious);
        imgWeightNext = mOverviewLayout.findViewById(R.id.imgWeightNext);
        layoutWeightPrevious = mOverviewLayout.findViewById(R.id.layoutWeightPrevious);
        layoutWeightNext = mOverviewLayout.findViewById(R.id.layoutWeightNext);
        ivBMIPercentage = mOverviewLayout.findViewById(R.id.ivCurrentBMIPercent);
        ivBodyfatPercentage = mOverviewLayout.findViewById(R.id.ivCurrentBodyfatPercent);
        ivWaterPercentage = mOverviewLayout.findViewById(R.id.ivCurrentWaterPercent);
        ivMusclePercentage = mOverviewLayout.findViewById(R.id.ivCurrentMusclePercent);
        ivCurrentBMIBackground = mOverviewLayout.findViewById(R.id.ivCurrentBMIBackground);
        ivCurrentBodyfatBackground = mOverviewLayout.findViewById(R.id.ivCurrentBodyfatBackground);
        ivCurrentWaterBackground = mOverviewLayout.findViewById(R.id.ivCurrentWaterBackground);
        ivCurrentMuscleBackground = mOverviewLayout.findViewById(R.id.ivCurrentMuscleBackground);
        // Digital-style typeface loaded in onCreateView, used for all five values.
        tvCurrentWeightValue.setTypeface(mDigitalTypeFace);
        tvCurrentBMIValue.setTypeface(mDigitalTypeFace);
        tvCurrentBodyfatValue.setTypeface(mDigitalTypeFace);
        tvCurrentWaterValue.setTypeface(mDigitalTypeFace);
        tvCurrentMuscleValue.setTypeface(mDigitalTypeFace);
        //set click listeners
        addRecord.setOnClickListener(this);
        // The arrow layouts, not the arrow images, take the clicks; the enable and disable helpers
        // change both.
        layoutWeightPrevious.setOnClickListener(this);
        layoutWeightNext.setOnClickListener(this);
    }

    /**
     * Binds the row-1 header views and labels them; getView calls it when that row is inflated.
     */
    private void initializeDatalistVariables() {
        tvWeightDataListDate = mDataHeaderLayout.findViewById(R.id.tvWeightDataListDate);
        tvWeightDataListWeightUnit = mDataHeaderLayout.findViewById(R.id.tvWeightDataListWeightUnit);
        tvWeightDataListBMI = mDataHeaderLayout.findViewById(R.id.tvWeightDataListBMI);
        updateViewForDataList();
    }

    /**
     * Sets up the graph part of the overview row: labels, empty range lists, tab and spinner
     * listeners, and the chart, whose first build starts the tab range load.
     */
    private void initializeGraphVariables() {
        initializeGraphArray();
        // Fresh empty lists, so the size checks in fillData and selectTab see 0 until the tab
        // range load fills one.
        graphDateClassesForDay = new ArrayList<>();
        graphDateClassesForWeek = new ArrayList<>();
        graphDateClassesForMonth = new ArrayList<>();
        graphDateClassesForYear = new ArrayList<>();
        graphLayout = mGraphLayout.findViewById(R.id.graphLayout);
        mTabLayout = mGraphLayout.findViewById(R.id.slidingTabsWeight);
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d("WeightTabs", "onTabSelected");
                // The tab position is the index into the active range list.
                currentTab = Integer.valueOf(tab.getPosition());
                selectTab(currentTab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.d("WeightTabs", "onTabReselected");
                // Reselecting reloads only after a data change flag was set, and then clears both
                // flags.
                if (isRecordDateUpdated || isRecordUpdatedForGraphAndDatalist) {
                    selectTab(currentTab);
                    isRecordDateUpdated = false;
                    isRecordUpdatedForGraphAndDatalist = false;
                }
            }
        });
        spinnerWeightGraphMode = mGraphLayout.findViewById(R.id.spinnerWeightGraphMode);
        spinnerWeightGraphType = mGraphLayout.findViewById(R.id.spinnerWeightGraphType);
        // The adapters wrap the label arrays directly, so updateViewForGraph can change the text
        // in place.
        spinnerGraphModeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_graph_mode, mGraphMode);
        spinnerGraphTypeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_graph_type, mGraphType);
        spinnerWeightGraphMode.setAdapter(spinnerGraphModeAdapter);
        spinnerWeightGraphType.setAdapter(spinnerGraphTypeAdapter);
        // On the first call loadChart creates the dataset and renderer and starts the Week tab
        // range load; later calls only build a new chart view.
        initializeChart();
        // set spinner listeners
        spinnerWeightGraphMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // Spinners report their initial selection once laid out; those callbacks are
                // ignored until the type spinner clears isFirstTime.
                if (!isFirstTime) {
                    if (pos == 0) {
                        // Day, Week and Month all query header ranges with "Day" granularity; only
                        // the mode text and the final mode number differ.
                        currentGraphType = "Day";
                        currentGraphModeText = "Day";
                        currentGraphMode = 0;
                        // A worker thread then sets isGraphReset and currentGraph and overwrites
                        // currentGraphMode with -1; fillData and setXAxisLabels read these fields
                        // later, when the loaded data arrives.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                isGraphReset = true;
                                currentGraph = "Day";
                                currentGraphMode = -1;
                            }
                        }).start();
                    } else if (pos == 1) {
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
                    } else if (pos == 2) {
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
                    } else if (pos == 3) {
                        // Year queries ranges at "MONTH" granularity and ends with
                        // currentGraphMode 2, so points are grouped by month and read as month and
                        // year.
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
                    // Rebuilds the tabs for the new mode; its result selects a tab, which loads
                    // the list rows and the graph.
                    new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerWeightGraphType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // Positions match mGraphType: 0 weight, 1 body fat, 2 water, 3 muscle.
                if (!isFirstTime) {
                    if (pos == 0) {
                        currentSelectedGraph = "Weight";
                    } else if (pos == 1) {
                        currentSelectedGraph = "Bodyfat";
                    } else if (pos == 2) {
                        currentSelectedGraph = "Water";
                    } else if (pos == 3) {
                        currentSelectedGraph = "Muscle";
                    }
                    // A type change redraws only the graph; tabs and list rows stay.
                    isGraphReset = true;
                    fillData(currentSelectedGraph);
                } else {
                    // first selection: switch to the week mode
                    spinnerWeightGraphMode.setSelection(1);
                    // Cleared only here, so until the type spinner has reported once, mode spinner
                    // selections are ignored.
                    isFirstTime = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Fills the spinner label arrays from resources; the weight label depends on the unit and is
     * left unchanged if METRIC_FORMAT is neither "Metric" nor "Imperial".
     */
    private void initializeGraphArray() {
        mGraphMode[0] = getResources().getString(R.string.GlucoseGraph_Sgmt_Day);
        mGraphMode[1] = getResources().getString(R.string.GlucoseGraph_Sgmt_Week);
        mGraphMode[2] = getResources().getString(R.string.GlucoseGraph_Sgmt_Month);
        mGraphMode[3] = getResources().getString(R.string.GlucoseGraph_Sgmt_Year);
        if (Constants.METRIC_FORMAT.equals("Metric")) {
            mGraphType[0] = getResources().getString(R.string.graph_weight_kg);
        } else if (Constants.METRIC_FORMAT.equals("Imperial")) {
            mGraphType[0] = getResources().getString(R.string.graph_weight_lb);
        }
        mGraphType[1] = getResources().getString(R.string.BodyfatGraph_YAxis_Title);
        mGraphType[2] = getResources().getString(R.string.WaterGraph_YAxis_Title);
        mGraphType[3] = getResources().getString(R.string.MuscleGraph_YAxis_Title);
    }

    /**
     * Builds a line chart view over mDataset and mRenderer and swaps it into graphLayout.
     */
    private void initializeChart() {
        // mChart is null only on the first call, so the dataset, renderer and first tab load are
        // set up once.
        if (mChart == null) {
            loadChart();
        }
        // A new GraphicalView on each call; removeAllViews below drops the previous one from the
        // layout.
        mChart = ChartFactory.getLineChartView(getActivity(), mDataset, mRenderer);
        mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mChart.setBackgroundResource(R.color.ilink_white);
        // Tap radius around points for selection, in pixels.
        mRenderer.setSelectableBuffer(20);
        LinearLayout.LayoutParams matchParent = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        graphLayout.removeAllViews();
        graphLayout.addView(mChart, matchParent);
    }

    /**
     * Creates the data-list footer and its load-more handler, which reads mWeightItems, currentTab
     * and the range lists at click time.
     */
    private void initializeDataListingVariables() {

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching; onCreateView adds it with addFooterView.
        mDatalistFooterview = layoutInflater.inflate(R.layout.footer_layout, mScaleList, false);
        mFooterButton = mDatalistFooterview.findViewById(R.id.tvFooterView);
        mLayoutWhite=mDatalistFooterview.findViewById(R.id.layoutWhite);

        mDatalistFooterview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs only when at least one measurement row follows the two fixed rows.
                if (mWeightItems.size() > WeightItem.DEFAULT_SIZE) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    GraphDateClass graphDate = new GraphDateClass();
                    Calendar calendar = Calendar.getInstance();
                    try {
                        // The new end is one second before the last loaded row, for example
                        // 10:15:30 becomes 10:15:29, so the next range ends just before it; on a
                        // parse failure the calendar keeps the current time.
                        Date date = simpleDateFormat.parse(mWeightItems.get(mWeightItems.size() - 1).measurement.getMeasurementTime());
                        calendar.setTime(date);
                        int second = calendar.get(Calendar.SECOND);
                        calendar.set(Calendar.SECOND, --second);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    graphDate.setEndDate(simpleDateFormat.format(calendar.getTime()));


                    // The start comes from the current tab's range in the active mode, so extra
                    // rows stay inside that tab.
                    if (currentGraphModeText.equals("Day")) {
                        graphDate.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());

                    } else if (currentGraphModeText.equals("Week")) {
                        graphDate.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
                    } else if (currentGraphModeText.equals("MONTH")) {
                        graphDate.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());
                    } else if (currentGraphModeText.equals("Year")) {
                        graphDate.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());
                    }

                    // Loads up to 50 more rows and appends them; no request is made when either
                    // bound is empty.
                    if (graphDate.getStartDate() != null && graphDate.getEndDate() != null && !graphDate.getStartDate().equals("") && !graphDate.getEndDate().equals(""))
                        new FetchWeightMeasurementTaskForDatalistByDate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDate);

                }
            }
        });
    }


    /**
     * Binds the connection row and the sticky header from the fragment root; the sticky header and
     * the scroll-to-top button start hidden.
     */
    private void initializeConnectionStatusVariables() {

        connectionStatusLayoutWeight = weightFragment.findViewById(R.id.connectionStatusLayoutWeight);
        tvLastConnectedDeviceText = weightFragment.findViewById(R.id.tvLastConnectedDeviceText);
        tvLastConnectedDeviceTimestamp = weightFragment.findViewById(R.id.tvLastConnectedDeviceTimeStamp);
        imgConnectionIndicatorDevice = weightFragment.findViewById(R.id.imgConnectionIndicatorDevice);
        mDataGridHeader = weightFragment.findViewById(R.id.dataGridHeader);
        imgScrollToTop = weightFragment.findViewById(R.id.img_scroll_to_top);
        initializeStickyDataListVariable();
        mDataGridHeader.setVisibility(View.GONE);
        imgScrollToTop.setVisibility(View.GONE);
        imgScrollToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps back to row 0, the overview card.
                mScaleList.setSelection(0);
            }
        });
    }

    /**
     * Binds the sticky header's labels; they share ids with the row-1 header but are looked up
     * inside mDataGridHeader.
     */
    private void initializeStickyDataListVariable() {
        tvWeightDataListDateForStickyHeader = mDataGridHeader.findViewById(R.id.tvWeightDataListDate);
        tvWeightDataListWeightUnitForStickyHeader = mDataGridHeader.findViewById(R.id.tvWeightDataListWeightUnit);
        tvWeightDataListBMIForStickyHeader = mDataGridHeader.findViewById(R.id.tvWeightDataListBMI);
        updateViewForStickyHeader();
    }

    /**
     * Reformats a date string from fromPattern to toPattern; returns "" for null or empty input
     * and on a parse failure.
     */
    private String getFormattedDate(String fromPattern, String toPattern, String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(fromPattern, Locale.getDefault());
        String resultDate = "";
        if (date != null && !date.equals("") && date.length() > 0) {
            try {
                Date convertedDate = dateFormat.parse(date);
                dateFormat = new SimpleDateFormat(toPattern, Locale.getDefault());
                resultDate = dateFormat.format(convertedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return resultDate;
    }

    /**
     * Like getFormattedDate but ignores toPattern: the output keeps the day and month part of
     * Constants.DATE_FORMAT, for example "yyyy-MM-dd" gives "MM-dd" and "dd.MM.yyyy" gives
     * "dd.MM".
     */
    private String getFormattedDateForDay(String fromPattern, String toPattern, String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(fromPattern, Locale.getDefault());
        String resultDate = "";
        if (date != null && !date.equals("") && date.length() > 0) {
            try {
                Date convertedDate = dateFormat.parse(date);
                String format;
                // keep only the day and month part of the configured date format
                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd"))
                    format = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
                else
                    format = Constants.DATE_FORMAT.substring(0, 5);


                dateFormat = new SimpleDateFormat(format, Locale.getDefault());
                resultDate = dateFormat.format(convertedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return resultDate;
    }

    /**
     * Same conversion as getFormattedDate.
     */
    private String getFormattedDateForYear(String fromPattern, String toPattern, String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(fromPattern, Locale.getDefault());
        String resultDate = "";
        if (date != null && !date.equals("") && date.length() > 0) {
            try {
                Date convertedDate = dateFormat.parse(date);
                dateFormat = new SimpleDateFormat(toPattern, Locale.getDefault());
                resultDate = dateFormat.format(convertedDate);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return resultDate;
    }

    /**
     * Returns the newest measurement's day ending at 23:59:59, so a measurement at 08:30:00 gives
     * 23:59:59 on that day; it returns "" when the helper is null, has no timestamp, or parsing
     * fails.
     */
    private String getLastScaleMeasurementTimestamp() {
        String endDate = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Calendar calendar;
        try {
            if (mGewichtDataHelper != null) {
                String startDate = mGewichtDataHelper.getLastScaleMeasurementTimestamp();
                if (startDate != null && startDate != "") {
                    calendar = Calendar.getInstance();
                    Date date = simpleDateFormat.parse(startDate);
                    calendar.setTime(date);
                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 59);
                    endDate = simpleDateFormat.format(calendar.getTime());
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            log.error(TAG,e.getMessage());
        }
        return endDate;
    }

    /**
     * Fills the overview card from mWeightMeasurementList at the given index; an empty list, an
     * index out of range or a null entry shows the no-data state instead.
     */
    private void setInitialData(int fillWeightValuesAtTab) {
        if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
            if (fillWeightValuesAtTab >= 0 && fillWeightValuesAtTab < mWeightMeasurementList.size()) {
                final ScaleMeasurement lastWeight = mWeightMeasurementList.get(fillWeightValuesAtTab);
                if (lastWeight != null) {
                    userBmiData = lastWeight.getBMI();
                    userBodyFatData = lastWeight.getBodyFatPct();
                    userMuscleData = lastWeight.getMusclePct();
                    userWaterData = lastWeight.getWaterPct();

                    // userWeight keeps its previous value if METRIC_FORMAT is neither format.
                    if (Constants.METRIC_FORMAT.equals("Metric"))
                        userWeight = lastWeight.getWeightKg();
                    else if (Constants.METRIC_FORMAT.equals("Imperial"))
                        userWeight = lastWeight.getWeightPound();

                    if (tvCurrentWeightValue != null)
                        tvCurrentWeightValue.setText(GewichtCalculations.getCulturedNo(getActivity(), userWeight));
                    // Zero or negative means no value: a dash in black text and a hidden marker.
                    if (userBmiData <= 0.0) {
                        String formatDecimal = "-";
                        ivBMIPercentage.setVisibility(View.INVISIBLE);
                        tvCurrentBMIValue.setTextColor(Color.BLACK);
                        if (tvCurrentBMIValue != null)
                            tvCurrentBMIValue.setText(formatDecimal);
                    } else {
                        // Text colour and marker image come from the same band tables, through
                        // getColorForStatus and getImageForStatus.
                        String formatDecimal = newDecimalFormat.format(userBmiData);
                        tvCurrentBMIValue.setTextColor(getResources().getColor(getColorForStatus(userBmiData, "BMI")));
                        if (tvCurrentBMIValue != null)
                            tvCurrentBMIValue.setText(formatDecimal);

                        // Marker x is the background width times percent over 99, the largest BMI
                        // percent: width 297 and percent 37 give 111 px, and the cap keeps it
                        // inside. Before layout the width is 0, so the marker sits at 0.
                        float percentX = (float) getPercentageForStatus(userBmiData, "BMI");
                        float value = (float) ivCurrentBMIBackground.getWidth() / 99 * percentX;
                        if (value > ivCurrentBMIBackground.getWidth())
                            value = ivCurrentBMIBackground.getWidth();
                        ivBMIPercentage.setVisibility(View.VISIBLE);
                        ivBMIPercentage.setImageResource(getImageForStatus(userBmiData, "BMI"));
                        ivBMIPercentage.setX(value);
                    }

                    if (userWaterData <= 0.0) {
                        String formatDecimal = "-";
                        ivWaterPercentage.setVisibility(View.INVISIBLE);
                        tvCurrentWaterValue.setTextColor(Color.BLACK);
                        if (tvCurrentWaterValue != null)
                            tvCurrentWaterValue.setText(formatDecimal);
                    } else {
                        String formatDecimal = newDecimalFormat.format(userWaterData);
                        formatDecimal = formatDecimal + "%";
                        tvCurrentWaterValue.setTextColor(getResources().getColor(getColorForStatus(userWaterData, "Water")));
                        if (tvCurrentWaterValue != null)
                            tvCurrentWaterValue.setText(formatDecimal);
                        float percentX = (float) getPercentageForStatus(userWaterData, "Water");
                        // Water and muscle divide by 98, their largest percent: width 294 and
                        // percent 45 give 135 px.
                        float value = (float) ivCurrentWaterBackground.getWidth() / 98 * percentX;
                        if (value > ivCurrentWaterBackground.getWidth())
                            value = ivCurrentWaterBackground.getWidth();
                        ivWaterPercentage.setVisibility(View.VISIBLE);
                        ivWaterPercentage.setImageResource(getImageForStatus(userWaterData, "Water"));
                        ivWaterPercentage.setX(value);
                    }

                    if (userBodyFatData <= 0.0) {
                        String formatDecimal = "-";
                        ivBodyfatPercentage.setVisibility(View.INVISIBLE);
                        tvCurrentBodyfatValue.setTextColor(Color.BLACK);
                        if (tvCurrentBodyfatValue != null)
                            tvCurrentBodyfatValue.setText(formatDecimal);
                    } else {
                        String formatDecimal = newDecimalFormat.format(userBodyFatData);
                        formatDecimal = formatDecimal + "%";
                        tvCurrentBodyfatValue.setTextColor(getResources().getColor(getColorForStatus(userBodyFatData, "Bodyfat")));
                        if (tvCurrentBodyfatValue != null)
                            tvCurrentBodyfatValue.setText(formatDecimal);
                        float percentX = (float) getPercentageForStatus(userBodyFatData, "Bodyfat");
                        float value = (float) ivCurrentWaterBackground.getWidth() / 98 * percentX;
                        if (value > ivCurrentBodyfatBackground.getWidth())
                            value = ivCurrentBodyfatBackground.getWidth();
                        ivBodyfatPercentage.setVisibility(View.VISIBLE);
                        ivBodyfatPercentage.setImageResource(getImageForStatus(userBodyFatData, "Bodyfat"));
                        ivBodyfatPercentage.setX(value);
                    }

                    if (userMuscleData <= 0.0) {
                        String formatDecimal = "-";
                        ivMusclePercentage.setVisibility(View.INVISIBLE);
                        tvCurrentMuscleValue.setTextColor(Color.BLACK);
                        if (tvCurrentMuscleValue != null)
                            tvCurrentMuscleValue.setText(formatDecimal);
                    } else {
                        String formatDecimal = newDecimalFormat.format(userMuscleData);
                        formatDecimal = formatDecimal + "%";
                        tvCurrentMuscleValue.setTextColor(getResources().getColor(getColorForStatus(userMuscleData, "Muscle")));
                        if (tvCurrentMuscleValue != null)
                            tvCurrentMuscleValue.setText(formatDecimal);
                        float percentX = (float) getPercentageForStatus(userMuscleData, "Muscle");
                        float value = (float) ivCurrentMuscleBackground.getWidth() / 98 * percentX;
                        if (value > ivCurrentMuscleBackground.getWidth())
                            value = ivCurrentMuscleBackground.getWidth();

                        ivMusclePercentage.setVisibility(View.VISIBLE);
                        ivMusclePercentage.setImageResource(getImageForStatus(userMuscleData, "Muscle"));
                        ivMusclePercentage.setX(value);
                    }

                    // The timestamp is set last, from the same measurement.
                    setMeasurementDateTime(lastWeight);
                } else {
                    hideTextViewForNoData();
                }

            } else
                hideTextViewForNoData();
        } else
            hideTextViewForNoData();

    }

    /**
     * No-data state: dashes in black, markers hidden, timestamp cleared and both arrows disabled.
     */
    private void hideTextViewForNoData() {
        tvMeasurementTimestamp.setText("");
        tvCurrentWeightValue.setText("-");
        tvCurrentBMIValue.setText("-");
        tvCurrentBMIValue.setTextColor(Color.BLACK);
        tvCurrentBodyfatValue.setText("-");
        tvCurrentBodyfatValue.setTextColor(Color.BLACK);
        tvCurrentWaterValue.setText("-");
        tvCurrentWaterValue.setTextColor(Color.BLACK);
        tvCurrentMuscleValue.setText("-");
        tvCurrentMuscleValue.setTextColor(Color.BLACK);
        ivBMIPercentage.setVisibility(View.INVISIBLE);
        ivWaterPercentage.setVisibility(View.INVISIBLE);
        ivBodyfatPercentage.setVisibility(View.INVISIBLE);
        ivMusclePercentage.setVisibility(View.INVISIBLE);
        disablePreviousButton();
        disableNextButton();
    }


    /**
     * The arrow helpers change both the layout's enabled state, which stops its clicks, and the
     * arrow image.
     */
    private void disablePreviousButton() {
        layoutWeightPrevious.setEnabled(false);
        imgWeightPrevious.setImageResource(R.drawable.white_arrow_pre_disable);
    }

    private void enablePreviousButton() {
        layoutWeightPrevious.setEnabled(true);
        imgWeightPrevious.setImageResource(R.drawable.white_arrow_pre);
    }

    private void disableNextButton() {
        layoutWeightNext.setEnabled(false);
        imgWeightNext.setImageResource(R.drawable.white_arrow_disable);
    }

    private void enableNextButton() {
        layoutWeightNext.setEnabled(true);
        imgWeightNext.setImageResource(R.drawable.white_arrow);
    }

    /**
     * Shows "date time" in the overview: the date in Constants.DATE_FORMAT and the time as HH:mm
     * for a TIME_FORMAT starting with "24" or hh:mm a for one starting with "12".
     */
    private void setMeasurementDateTime(ScaleMeasurement measurementData) {
        String date = measurementData.getMeasurementDate();
        String time = measurementData.getMeasurementTime();
        // Skipped only when both strings are empty.
        if (!date.equals("") || !time.equals("")) {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            try {
                Date fixedDate = dateFormat.parse(date);
                String mDate = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault()).format(fixedDate);
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // The time string holds a full date-time and is parsed with that pattern.
                Date fixedTime = dateFormat.parse(time);
                // With any other TIME_FORMAT prefix, the parse pattern "yyyy-MM-dd HH:mm:ss" is
                // also used for output.
                if (Constants.TIME_FORMAT.startsWith("24"))
                    dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                else if (Constants.TIME_FORMAT.startsWith("12"))
                    dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                String mTime = dateFormat.format(fixedTime);

                if (tvMeasurementTimestamp != null) {
                    tvMeasurementTimestamp.setText(mDate + " " + mTime);
                }
            } catch (Exception e) {
                // Any failure leaves an empty timestamp rather than partial text.
                Log.e(TAG, "setDateAndTime()", e);
                if (tvMeasurementTimestamp != null) {
                    tvMeasurementTimestamp.setText("");
                }
            }
        }
    }


    /**
     * Band tables: indices 0 to 3 run low, medium, high, very high for BMI and body fat, and 0 to
     * 2 for water and muscle; the layout must match the branches in getColorForStatus and
     * getImageForStatus.
     */
    private void initializeStatusColors() {
        bmiBodyfatColors[0] = R.color.overview_status_low_value_1;
        bmiBodyfatColors[1] = R.color.overview_status_medium_value_1;
        bmiBodyfatColors[2] = R.color.overview_status_high_value_1;
        bmiBodyfatColors[3] = R.color.overview_status_veryhigh_value_1;

        // pictures
        bmiBodyfatImages[0] = R.drawable.lowvalueindicator;
        bmiBodyfatImages[1] = R.drawable.indicator_normal;
        bmiBodyfatImages[2] = R.drawable.highvalueindicator;
        bmiBodyfatImages[3] = R.drawable.indicator_high;

        waterMuscleColors[0] = R.color.overview_status_low_value_2;
        waterMuscleColors[1] = R.color.overview_status_medium_value_2;
        waterMuscleColors[2] = R.color.overview_status_high_value_2;

        // pictures
        waterMuscleImages[0] = R.drawable.lowvalueindicator;
        waterMuscleImages[1] = R.drawable.normalvalueindicator;
        waterMuscleImages[2] = R.drawable.indicator_normal;

    }


    /**
     * Picks a colour resource by band. The thresholds come from row 0 of the type's range table,
     * with BMI and body fat split at indices 3, 12 and 21, water at 9 and 23 and muscle at 6 and
     * 20, the same indices where getPercentageForStatus changes segment.
     */
    public int getColorForStatus(double value, String currentGraphType) {
        int color = 0;
        // A zero value gets the low colour; an unknown type returns 0.
        if (value != 0) {
            if ("Bodyfat".equals(currentGraphType)) {
                double[][] arr = GewichtCalculations.getInstance().getBodyfatRange();
                if (value >= 0 && value <= arr[0][3]) {
                    color = bmiBodyfatColors[0];
                } else if (value > arr[0][3] && value <= arr[0][12])
                    color = bmiBodyfatColors[1];
                else if (value > arr[0][12] && value <= arr[0][21])
                    color = bmiBodyfatColors[2];
                else if (value > arr[0][21])
                    color = bmiBodyfatColors[3];
            } else if ("BMI".equals(currentGraphType)) {
                double[][] arr;
                arr = GewichtCalculations.getInstance().getBmiRange();
                if (value >= 0 && value <= arr[0][3]) {
                    color = bmiBodyfatColors[0];
                } else if (value > arr[0][3] && value <= arr[0][12])
                    color = bmiBodyfatColors[1];
                else if (value > arr[0][12] && value <= arr[0][21])
                    color = bmiBodyfatColors[2];
                else if (value > arr[0][21])
                    color = bmiBodyfatColors[3];
            } else if ("Water".equals(currentGraphType)) {
                double[][] arr;
                arr = GewichtCalculations.getInstance().getWaterRange();
                if (value >= 0 && value <= arr[0][9]) {
                    color = waterMuscleColors[0];
                } else if (value > arr[0][9] && value <= arr[0][23])
                    color = waterMuscleColors[1];
                else if (value > arr[0][23])
                    color = waterMuscleColors[2];
            } else if ("Muscle".equals(currentGraphType)) {
                double[][] arr;
                arr = GewichtCalculations.getInstance().getMuscleRange();
                if (value >= 0 && value <= arr[0][6]) {
                    color = waterMuscleColors[0];
                } else if (value > arr[0][6] && value <= arr[0][20])
                    color = waterMuscleColors[1];
                else if (value > arr[0][20])
                    color = waterMuscleColors[2];
            }
        } else
            color = bmiBodyfatColors[0];

        return color;
    }

    /**
     * Same banding as getColorForStatus, returning drawable ids from the image tables.
     */
    public int getImageForStatus(double value, String currentGraphType) {
        int image = 0;

        if (value != 0) {
            if ("Bodyfat".equals(currentGraphType)) {
                double[][] arr = GewichtCalculations.getInstance().getBodyfatRange();
                if (value >= 0 && value <= arr[0][3]) {
                    image = bmiBodyfatImages[0];
                } else if (value > arr[0][3] && value <= arr[0][12])
                    image = bmiBodyfatImages[1];
                else if (value > arr[0][12] && value <= arr[0][21])
                    image = bmiBodyfatImages[2];
                else if (value > arr[0][21])
                    image = bmiBodyfatImages[3];
            } else if ("BMI".equals(currentGraphType)) {
                double[][] arr;
                arr = GewichtCalculations.getInstance().getBmiRange();
                if (value >= 0 && value <= arr[0][3]) {
                    image = bmiBodyfatImages[0];
                } else if (value > arr[0][3] && value <= arr[0][12])
                    image = bmiBodyfatImages[1];
                else if (value > arr[0][12] && value <= arr[0][21])
                    image = bmiBodyfatImages[2];
                else if (value > arr[0][21])
                    image = bmiBodyfatImages[3];
            } else if ("Water".equals(currentGraphType)) {
                double[][] arr;
                arr = GewichtCalculations.getInstance().getWaterRange();
                if (value >= 0 && value <= arr[0][9]) {
                    image = waterMuscleImages[0];
                } else if (value > arr[0][9] && value <= arr[0][23])
                    image = waterMuscleImages[1];
                else if (value > arr[0][23])
                    image = waterMuscleImages[2];
            } else if ("Muscle".equals(currentGraphType)) {
                double[][] arr;
                arr = GewichtCalculations.getInstance().getMuscleRange();
                if (value >= 0 && value <= arr[0][6]) {
                    image = waterMuscleImages[0];
                } else if (value > arr[0][6] && value <= arr[0][20])
                    image = waterMuscleImages[1];
                else if (value > arr[0][20])
                    image = waterMuscleImages[2];
            }

        } else
            image = bmiBodyfatImages[0];

        return image;
    }

    /**
     * Turns a band index from getRangeForStatusSeekbar into a marker position from 0 to 99 for BMI
     * and body fat (four quarters of 25) or from 0 to 98 for water and muscle (three thirds of
     * 33), so each status band fills its own share of the gauge.
     */
    public int getPercentageForStatus(double value, String currentGraphType) {

        int range = getRangeForStatusSeekbar(value, currentGraphType);
        // Ranges outside the mapped intervals are returned unchanged
        int percent = range;
        if ("Bodyfat".equals(currentGraphType) || "BMI".equals(currentGraphType)) {
            // Indices 1 and 2 step by 8, giving 8 and 16; index 3 is pinned to 24, the end of the
            // first quarter.
            if (range <= 3) {
                if (range == 0)
                    percent = 0;
                else if (range == 3)
                    percent = 24;
                else
                    percent = range * 8;
            } else if (range > 3 && range <= 12) {
                // The second quarter starts at 25: index 7 gives 25 + (7 - 3) * 3 = 37, and 12 is
                // pinned to 49.
                if (range == 4)
                    percent = 25;
                else if (range == 12)
                    percent = 49;
                else
                    percent = 25 + (range - 3) * 3;
            } else if (range > 12 && range <= 21) {
                // Third quarter: index 14 gives 50 + 2 * 3 = 56, and 21 is pinned to 74.
                if (range == 13)
                    percent = 50;
                else if (range == 21)
                    percent = 74;
                else
                    percent = 50 + (range - 12) * 3;
            } else if (range > 21 && range <= 30) {
                // Last quarter: index 25 gives 75 + 4 * 3 = 87, and 30, the value above every
                // threshold, is pinned to 99.
                if (range == 22)
                    percent = 75;
                else if (range == 30)
                    percent = 99;
                else
                    percent = 75 + (range - 21) * 3;
            }
        } else if ("Water".equals(currentGraphType)) {
            // Water first third: index 5 gives 15, and 9 is pinned to 32.
            if (range <= 9) {
                if (range == 0)
                    percent = 0;
                else if (range == 9)
                    percent = 32;
                else
                    percent = range * 3;
            } else if (range > 9 && range <= 23) {
                // Second third: index 15 gives 33 + 6 * 2 = 45, and 23 is pinned to 65.
                if (range == 10)
                    percent = 33;
                else if (range == 23)
                    percent = 65;
                else
                    percent = 33 + (range - 9) * 2;
            } else if (range > 23 && range <= 30) {
                // Last third: index 27 gives 66 + 4 * 4 = 82, and 30 is pinned to 98.
                if (range == 24)
                    percent = 66;
                else if (range == 30)
                    percent = 98;
                else
                    percent = 66 + (range - 23) * 4;
            }
        } else if ("Muscle".equals(currentGraphType)) {
            // Muscle first third: index 4 gives 12, and 6 is pinned to 32.
            if (range <= 6) {
                if (range == 0)
                    percent = 0;
                else if (range == 6)
                    percent = 32;
                else
                    percent = range * 3;
            } else if (range > 6 && range <= 20) {
                // Second third: index 10 gives 33 + 4 * 2 = 41, and 20 is pinned to 65.
                if (range == 7)
                    percent = 33;
                else if (range == 20)
                    percent = 65;
                else
                    percent = 33 + (range - 6) * 2;
            } else if (range > 20 && range <= 30) {
                // Last third: index 25 gives 66 + 5 * 4 = 86, and 30 is pinned to 98.
                if (range == 21)
                    percent = 66;
                else if (range == 30)
                    percent = 98;
                else
                    percent = 66 + (range - 20) * 4;
            }
        }
        return percent;
    }

    /**
     * Returns the interval index of value within row 0 of the type's range table: the first i with
     * arr[0][i-1] <= value < arr[0][i], 30 above the last threshold, or -1 for an unknown type.
     */
    public int getRangeForStatusSeekbar(double value, String currentGraphType) {
        int range = -1;


        double[][] arr;

        boolean isFound = false;
        if ("Bodyfat".equals(currentGraphType)) {
            arr = GewichtCalculations.getInstance().getBodyfatRange();
            range = 0;
            isFound = true;
        } else if ("BMI".equals(currentGraphType)) {
            arr = GewichtCalculations.getInstance().getBmiRange();
            range = 0;
            isFound = true;
        } else if ("Water".equals(currentGraphType)) {
            arr = GewichtCalculations.getInstance().getWaterRange();
            range = 0;
            isFound = true;
        } else if ("Muscle".equals(currentGraphType)) {
            arr = GewichtCalculations.getInstance().getMuscleRange();
            range = 0;
            isFound = true;
        } else
            arr = null;

        // Known types start at 0, which also stays the result when no interval matches, such as a
        // value of 0 or one equal to the last threshold.
        if (isFound) {
            for (int i = 0; i < arr[0].length; i++) {

                if (i == 0) {
                    // Index 0 covers values above 0 and below the first threshold.
                    if (value > 0 && value < arr[0][i]) {
                        range = i;
                        break;
                    }
                } else {
                    // Example: a value at or above arr[0][6] and below arr[0][7] gives 7.
                    if (value >= arr[0][i - 1] && value < arr[0][i]) {
                        range = i;
                        break;
                    } else if (i == arr[0].length - 1 && value > arr[0][arr[0].length - 1]) {
                        // 30 is the top index, which getPercentageForStatus maps to 99 or 98.
                        range = 30;
                        break;
                    }
                }
            }
        }


        return range;
    }

    /**
     * First chart setup: builds dataset and renderer, sets the Week mode state and starts the tab
     * range load, whose result selects a tab and draws.
     */
    private void loadChart() {
        initChart();
        setRenderingStyle();
        currentGraphModeText = "Week";
        isGraphReset = true;
        currentGraph = "Week";
        currentGraphMode = -1;
        new FetchGraphMeasurementTask()
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
    }

    /**
     * One TimeSeries with one matching series renderer; FetchGraphDataTask clears and refills that
     * same series.
     */
    public void initChart() {
        mDataset = new XYMultipleSeriesDataset();
        mCurrentSeries = new TimeSeries("Dates");
        mDataset.addSeries(mCurrentSeries);

        mRenderer = new XYMultipleSeriesRenderer();
        mSeriesRenderer = new XYSeriesRenderer();

        mSeriesRenderer.setPointStyle(PointStyle.CIRCLE);
        mSeriesRenderer.setFillPoints(true);
        // Line width 2 scaled by screen width, so 4.5 px at a factor of 2.25.
        mSeriesRenderer.setLineWidth(2 * multiplicationFactor);

        int graph_entry = getResources().getColor(R.color.graph_datapoint);
        mSeriesRenderer.setColor(graph_entry);
        mRenderer.addSeriesRenderer(mSeriesRenderer);
    }

    /**
     * Styles the chart: white background, fixed axes without pan or zoom, no legend, a Y grid on
     * custom labels, alternate bands, and margins and padding scaled by multiplicationFactor.
     */
    public void setRenderingStyle() {
        mRenderer.setBackgroundColor(getResources().getColor(R.color.ilink_white));
        mRenderer.setMarginsColor(getResources().getColor(R.color.ilink_white));
        mRenderer.setGridColor(getResources().getColor(R.color.graph_grid));

        // The Y grid follows the custom labels added in setYAxisLabels.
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

        mRenderer.setPointSize((getResources().getDimension(R.dimen.graph_data_point)));
        mRenderer.setInScroll(true);
        mRenderer.setShowLegend(false);
        mRenderer.setLabelsTextSize(getResources().getDimension(R.dimen.graph_axis_text));
        mRenderer.setAxisTitleTextSize(getResources().getDimension(R.dimen.graph_axis_text));

        // The top margin is 15 units when Constants.multiplicationFactor is exactly 1.0 and 10
        // otherwise, the left margin 40, all scaled: at a factor of 2 the left margin is 80 px.
        if (Constants.multiplicationFactor == 1.0)
            mRenderer.setMargins(new int[]{(int) (15 * multiplicationFactor), (int) (40 * multiplicationFactor), (int) (0 * multiplicationFactor), (int) (0 * multiplicationFactor)}); // top, left, bottom, right
        else
            mRenderer.setMargins(new int[]{(int) (10 * multiplicationFactor), (int) (40 * multiplicationFactor), (int) (0 * multiplicationFactor), (int) (0 * multiplicationFactor)}); // top, left, bottom, right
        mRenderer.setShowTickMarks(false);

        mRenderer.setYLabelsVerticalPadding(-2 * multiplicationFactor);
        mRenderer.setShowAlternateLines(true);
        mRenderer.setAlternateLineHeight(20 * multiplicationFactor);

        mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(R.color.graph_alternate_line));
    }

    /**
     * Works out the date range of the current tab in the active mode, or a default range when that
     * mode has no tabs, and starts FetchGraphDataTask for the given graph type.
     */
    public void fillData(String type) {

        String startDate = "";
        String endDate = "";


        // Only the date part is kept; parsing and formatting with the same pattern trims the
        // stored strings to yyyy-MM-dd.
        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        if (currentGraphModeText.equals("Day")) {
            // With tabs, the range is the current tab's, so currentTab must index this list.
            if (graphDateClassesForDay != null && graphDateClassesForDay.size() > 0) {

                try {
                    Date date = simpledateformat.parse(graphDateClassesForDay.get(currentTab).getStartDate());
                    startDate = simpledateformat.format(date);
                    date = simpledateformat.parse(graphDateClassesForDay.get(currentTab).getEndDate());
                    endDate = simpledateformat.format(date);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                // Day default: today to today.
                Calendar todaysDateCal = Calendar.getInstance();
                Date todaysDate = todaysDateCal.getTime();
                startDate = simpledateformat.format(todaysDate);
                endDate = startDate;
            }
        } else if (currentGraphModeText.equals("Week")) {

            if (graphDateClassesForWeek != null && graphDateClassesForWeek.size() > 0) {
                try {
                    Date date = simpledateformat.parse(graphDateClassesForWeek.get(currentTab).getStartDate());
                    startDate = simpledateformat.format(date);
                    date = simpledateformat.parse(graphDateClassesForWeek.get(currentTab).getEndDate());
                    endDate = simpledateformat.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Calendar currentDateCalendar = Calendar.getInstance();
                endDate = simpledateformat.format(currentDateCalendar.getTime());

                // Week default: seven days back to today; the lenient Calendar carries a negative
                // day into the previous month.
                currentDateCalendar.set(Calendar.DAY_OF_MONTH, currentDateCalendar.get(Calendar.DAY_OF_MONTH) - 7);
                startDate = simpledateformat.format(currentDateCalendar.getTime());
            }
        } else if (currentGraphModeText.equals("MONTH")) {


            if (graphDateClassesForMonth != null && graphDateClassesForMonth.size() > 0) {

                try {
                    Date date = simpledateformat.parse(graphDateClassesForMonth.get(currentTab).getStartDate());
                    startDate = simpledateformat.format(date);
                    date = simpledateformat.parse(graphDateClassesForMonth.get(currentTab).getEndDate());
                    endDate = simpledateformat.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                // Month default: the end is the last day of this month.
                Calendar currentDateCalendar = Calendar.getInstance();
                currentDateCalendar.set(Calendar.DAY_OF_MONTH, currentDateCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                endDate = simpledateformat.format(currentDateCalendar.getTime());

                // After moving to day 1, the day is set to 2 minus the month length; the lenient
                // Calendar counts that backwards, so for a 30-day month the start lands 29 days
                // before day 1.
                currentDateCalendar.set(Calendar.DAY_OF_MONTH, currentDateCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                int daysInCurrentMonth = currentDateCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                currentDateCalendar.set(Calendar.DAY_OF_MONTH, currentDateCalendar.get(Calendar.DAY_OF_MONTH) - daysInCurrentMonth + 1);
                startDate = simpledateformat.format(currentDateCalendar.getTime());
            }

        } else if (currentGraphModeText.equals("Year")) {

            if (graphDateClassesForYear != null && graphDateClassesForYear.size() > 0) {


                try {
                    Date date = simpledateformat.parse(graphDateClassesForYear.get(currentTab).getStartDate());
                    startDate = simpledateformat.format(date);
                    date = simpledateformat.parse(graphDateClassesForYear.get(currentTab).getEndDate());
                    endDate = simpledateformat.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Calendar currentDateCalendar = Calendar.getInstance();
                // Year default: the last month and its last day, then the first month and day 1,
                // giving this calendar year.
                currentDateCalendar.set(Calendar.MONTH, currentDateCalendar.getActualMaximum(Calendar.MONTH));
                currentDateCalendar.set(Calendar.DAY_OF_MONTH, currentDateCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                endDate = simpledateformat.format(currentDateCalendar.getTime());

                currentDateCalendar.set(Calendar.MONTH, currentDateCalendar.getActualMinimum(Calendar.MONTH));
                currentDateCalendar.set(Calendar.DAY_OF_MONTH, currentDateCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                startDate = simpledateformat.format(currentDateCalendar.getTime());

            }
        }
        // Both bounds must be set; a parse failure above leaves them empty and skips the load.
        if (!startDate.equals("") && !endDate.equals("")) {
            GraphDataClass gdc = new GraphDataClass();
            gdc.setType(currentGraphModeText);
            gdc.setCurrentGraphMode(currentGraphMode);
            gdc.setStartDate(startDate);
            gdc.setEndDate(endDate);
            // The graph type stays unset for a type outside the four names.
            if (type.equals("Weight")) {
                gdc.setGraphType("Weight");
            } else if (type.equals("Bodyfat")) {
                gdc.setGraphType("Bodyfat");
            } else if (type.equals("Water")) {
                gdc.setGraphType("Water");
            } else if (type.equals("Muscle")) {
                gdc.setGraphType("Muscle");
            }
            // Points load in the background; onPostExecute fills the series and both axes.
            new FetchGraphDataTask()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gdc);

        }


    }


    /**
     * Adds the values of the list to the current series and sets the labels
     * and the range of the X axis on the graph.
     *
     * @param graphDataList list used to show the data on the graph
     * @param selectedGraph graph type the values are added for
     */


    public void setXAxisLabels(ArrayList<GraphData> graphDataList, String selectedGraph) {
        // Fills mCurrentSeries with the loaded points and, while isGraphReset is set, rebuilds the
        // x labels and range for currentGraph; the old custom labels are cleared first.
        mRenderer.clearXTextLabels();
        // Points are read from the last entry to the first: the first one read sets startDate and
        // each later one overwrites endDate, so endDate ends at entry 0.
        int itemPosition = graphDataList.size() - 1;
        Date startDate = null;
        Date endDate = null;
        int count = 1;
        for (int i = itemPosition; i >= 0; i--) {

            Date dateItem = null;
            GraphData graphData = (GraphData) graphDataList.get(i);
            try {
                // selectedGraph is the mode text stored in the GraphDataClass; Day, Week and MONTH
                // share one conversion and Year has its own, where -1 also reads month and year.
                if (!selectedGraph.equals("Day") &&
                        !selectedGraph.equals("Week") &&
                        !selectedGraph.equals("MONTH")) {
                    if (selectedGraph.equals("Year")) {

                        // Mode 2 points carry a month and year and are placed on that month's
                        // first day.
                        if (currentGraphMode == 2
                                || currentGraphMode == -1) {
                            SimpleDateFormat sdf = new SimpleDateFormat(
                                    "MM-yyyy", Locale.getDefault());
                            dateItem = sdf.parse(graphData.getMonth() + "-"
                                    + graphData.getYear());
                            mCurrentSeries.add(dateItem, graphData.getValue());

                        } else if (currentGraphMode == 3) {
                            // Mode 3 points are placed at the first date GraphUtilities returns
                            // for their year.
                            List<Date> dateList = GraphUtilities.getYearsStartEndDate(graphData.getYear());
                            mCurrentSeries.add(dateList.get(0), graphData.getValue());
                            dateItem = dateList.get(0);

                        } else {
                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            Date dateObj;
                            dateObj = df.parse(graphData.getDate());
                            dateItem = dateObj;
                            mCurrentSeries.add(dateItem, graphData.getValue());

                        }

                    }
                } else {
                    if (currentGraphMode == 2) {

                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "MM-yyyy", Locale.getDefault());
                        dateItem = sdf.parse(graphData.getMonth()
                                + "-"
                                + graphData.getYear());
                        mCurrentSeries.add(dateItem, graphData.getValue());
                    } else if (currentGraphMode == 3) {
                        List<Date> dateList = GraphUtilities.getYearsStartEndDate(graphData.getYear());
                        mCurrentSeries.add(dateList.get(0), graphData.getValue());
                        dateItem = dateList.get(0);
                    } else {

                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        Date dateObj;
                        dateObj = df.parse(graphData.getDate());
                        dateItem = dateObj;
                        mCurrentSeries.add(dateItem, graphData.getValue());
                    }

                }
                // A point that fails to parse is logged and skipped but still counts, so it can
                // leave startDate null.
                if (count == 1) {
                    startDate = dateItem;
                } else {
                    endDate = dateItem;
                }
            } catch (Exception ex) {
                Log.e(TAG, "setXAxisLabels()", ex);
                log.error("setXAxisLabels() - ", ex);
            }
            count++;
        }

        // A single point makes start and end the same.
        if (itemPosition == 0) {
            endDate = startDate;
        }

        long ticks;
        // Label step in ms by currentGraphMode: 31 days for 2, 7 days for 1, 372 days for 3, and
        // one day (86400000 ms) otherwise.
        if (currentGraphMode == 2) {
            ticks = 86400000L * 31;
        } else if (currentGraphMode == 1) {
            ticks = 86400000L * 7;
        } else if (currentGraphMode == 3) {
            ticks = 86400000L * 31 * 12;
        } else {
            ticks = 86400000L;
        }

        // Each of the four layouts below runs only while isGraphReset is set and clears it.
        if (currentGraph.equals("Day")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                Date date = null;
                try {
                    // Formatting and reparsing drops the time, giving midnight of the last point's
                    // day.
                    date = simpleDateFormat.parse(simpleDateFormat.format(endDate));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                if (!isNotificationReceived) {
                    // 4.32E07 ms is 12 hours, so the axis is centred on that midnight with 12
                    // hours on each side.
                    mRenderer.setXAxisMin(date.getTime() - 4.32E07);
                    mRenderer.setXAxisMax(date.getTime() + 4.32E07);
                }

                // Labels every day from the first point to that midnight.
                List<Long> dateList = GraphUtilities.generateDateLables(startDate, date, 86400000L, ticks);
                String dateFormat;
                // The label format is the day and month part of DATE_FORMAT, such as "MM-dd" for
                // "yyyy-MM-dd" or "dd.MM" for "dd.MM.yyyy", with any "yyyy" shortened to "yy".
                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                    dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
                } else {
                    dateFormat = Constants.DATE_FORMAT.substring(0, 5);
                }
                SimpleDateFormat labelFormat = new SimpleDateFormat(dateFormat.replace("yyyy", "yy"), Locale.getDefault());
                for (long dateLabel : dateList) {
                    mRenderer.addXTextLabel(dateLabel, labelFormat.format(new Date(dateLabel)));
                }
            }
        } else if (currentGraph.equals("Week")) {

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                Date startDateInWeek = null;
                Date endDateInWeek = null;
                List<Long> dateList = new ArrayList<>();


                try {
                    startDateInWeek = simpleDateFormat.parse(graphDateClassesForWeek.get(currentTab).getStartDate());
                    endDateInWeek = simpleDateFormat.parse(graphDateClassesForWeek.get(currentTab).getEndDate());

                    // Week labels run from the current tab's start to its end in 7-day steps.
                    dateList.addAll(GraphUtilities.generateDateLables(startDateInWeek, endDateInWeek, 86400000L * 7, ticks));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                String dateFormat;
                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                    dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
                } else {
                    dateFormat = Constants.DATE_FORMAT.substring(0, 5);
                }
                SimpleDateFormat labelFormat = new SimpleDateFormat(dateFormat.replace("yyyy", "yy"), Locale.getDefault());
                // on small screens only every second label gets a text
                if (Constants.multiplicationFactor == 1.0) {
                    // Odd labels keep their tick but get empty text.
                    for (int i = 0; i < dateList.size(); i++) {
                        if (i % 2 == 0)
                            mRenderer.addXTextLabel(dateList.get(i), labelFormat.format(new Date(dateList.get(i))));
                        else
                            mRenderer.addXTextLabel(dateList.get(i), "");
                    }
                } else {

                    for (long dateLabel : dateList) {

                        Log.d("Week Labels", dateLabel + " " + labelFormat.format(new Date(dateLabel)));
                        mRenderer.addXTextLabel(dateLabel, labelFormat.format(new Date(dateLabel)));
                    }
                }

                // 12 hours of padding on each side keeps the end points off the axis edges.
                mRenderer.setXAxisMin(startDateInWeek.getTime() - 43200000L);
                mRenderer.setXAxisMax(endDateInWeek.getTime() +
                        43200000L);

            }
        } else if (currentGraph.equals("MONTH")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                Date startDateInWeek = null;
                Date endDateInWeek = null;
                Calendar calendar = Calendar.getInstance();
                List<Long> dateList = new ArrayList<Long>();

                try {
                    // The tab's start only supplies the month length used below.
                    startDateInWeek = simpleDateFormat.parse(graphDateClassesForMonth.get(currentTab).getStartDate());
                    endDateInWeek = simpleDateFormat.parse(graphDateClassesForMonth.get(currentTab).getEndDate());
                    // the range starts one month length before the end date
                    calendar.setTime(startDateInWeek);
                    int lastDateOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    calendar.setTime(endDateInWeek);
                    // Example: an end on day 30 with a 30-day start month gives day 1; with a
                    // 31-day month it gives day 0, the previous month's last day.
                    calendar.set(Calendar.DAY_OF_MONTH, (calendar.get(Calendar.DAY_OF_MONTH) - lastDateOfMonth + 1));
                    startDateInWeek = calendar.getTime();

                    dateList.addAll(GraphUtilities.generateDateLables(startDateInWeek, endDateInWeek, 86400000L * 31, ticks));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                String dateFormat;
                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                    dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
                } else {
                    dateFormat = Constants.DATE_FORMAT.substring(0, 5);
                }
                SimpleDateFormat labelFormat = new SimpleDateFormat(dateFormat.replace("yyyy", "yy"), Locale.getDefault());
                // Only every sixth label shows text.
                for (int i = 0; i < dateList.size(); i++) {
                    if (i % 6 == 0)
                        mRenderer.addXTextLabel(dateList.get(i), labelFormat.format(new Date(dateList.get(i))));
                    else
                        mRenderer.addXTextLabel(dateList.get(i), "");
                }
                // Three days of padding on each side.
                mRenderer.setXAxisMin(startDateInWeek.getTime() - 86400000L * 3);
                mRenderer.setXAxisMax(endDateInWeek.getTime() + 86400000L * 3);

            }
        } else if (currentGraph.equals("Year")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                Date startYearDate = null;
                Date endYearDate = null;

                List<Long> dateList = new ArrayList<Long>();
                Calendar calendar = Calendar.getInstance();


                try {
                    startYearDate = simpleDateFormat.parse(graphDateClassesForYear.get(currentTab).getStartDate());
                    // The end moves to day 1 of its month before labels are generated in 31-day
                    // steps from the start.
                    calendar.setTime(simpleDateFormat.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                    endYearDate = calendar.getTime();

                    dateList.addAll(GraphUtilities.generateDateLables(startYearDate, endYearDate, 86400000L * 31, ticks));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                SimpleDateFormat labelFormat = new SimpleDateFormat(GraphDatalistHelper.getYearFormat(2, 2, 0), Locale.getDefault());

                // Every second month label shows text.
                for (int i = 0; i < dateList.size(); i++) {
                    if (i % 2 == 0)
                        mRenderer.addXTextLabel(dateList.get(i), labelFormat.format(new Date(dateList.get(i))));
                    else
                        mRenderer.addXTextLabel(dateList.get(i), "");
                }
                // 31 days of padding keep the first and last month inside the axis.
                mRenderer.setXAxisMin(startYearDate.getTime() - 86400000L * 31);
                mRenderer.setXAxisMax(endYearDate.getTime() + 86400000L * 31);
            }
        }


        // 0 turns off automatic x labels, so only the custom text labels show.
        mRenderer.setXLabels(0);
    }

    /**
     * Sets the values of the Y-Axis on the graph.
     *
     * @param mList list used to show the data on the graph
     */

    public void setYAxisLabels(ArrayList<GraphData> mList, String currentGraph) {
        // Builds the Y range and labels from the point values; with no points the previous labels
        // stay and only automatic labels are turned off.
        if (mList.size() > 0) {
            List<Double> yValuesList = new ArrayList<Double>();
            for (GraphData item : mList) {
                yValuesList.add(item.getValue());
            }

            double[] minmax = MathHelper.minmax(yValuesList);
            // Min and max are truncated to int before GraphUtilities picks a rounded minimum,
            // maximum and interval.
            double[] yaxisvalues = GraphUtilities.getYAxisMaxAndMinValues((int) minmax[0], (int) minmax[1]);

            double minimum = yaxisvalues[0];
            double maximum = yaxisvalues[1];
            double intervalValue = yaxisvalues[2];


            // The axis is one interval wider than the data on each side: data from 70.4 to 72.9
            // with an interval of 2 gives 68 to 74.
            mRenderer.setYAxisMin((int) minmax[0] - intervalValue);
            mRenderer.setYAxisMax((int) minmax[1] + intervalValue);

            // About (maximum - minimum) / interval labels between the rounded bounds.
            List<Double> axislables = MathHelper.getLabels(minimum, maximum, (int) (((maximum - minimum) / intervalValue)));

            List<Double> axisLable;
            // Lists of 11 or more labels go through removeOddLabels; shorter ones are used as they
            // are.
            if (axislables.size() >= 11) {
                axisLable = GraphUtilities.removeOddLabels(axislables);
            } else {
                axisLable = axislables;
            }
            mRenderer.clearYTextLabels();

            for (Double values : axisLable) {
                // Labels show whole numbers; with the right alignment from setRenderingStyle, the
                // trailing spaces move the text away from the axis.
                mRenderer.addYTextLabel(values, (Math.round(values)) + "     ");
            }

        }
        // 0 keeps the chart library from adding its own Y labels next to the custom ones.
        mRenderer.setYLabels(0);
    }

    /**
     * This method fetches the multiplication factor of screen width to show
     * graph proportional to screen size
     *
     * @return screen width divided by 320
     */
    private float getMultiplicationFactor() {
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(localDisplayMetrics);
        // Example: 720 px wide gives 2.25.
        return localDisplayMetrics.widthPixels / 320.0F;
    }

    /**
     * This method is called on selection of a tab. It fetches the record count
     * for the date range of the current tab and redraws the graph.
     *
     * @param tabNumber tab number
     */
    private void selectTab(int tabNumber) {


        // The range comes from currentTab, not tabNumber, so callers set currentTab first; a tab
        // beyond the list leaves the range empty, the count task returns 0 and the rows are
        // cleared.
        GraphDateClass graphDateClass = new GraphDateClass();
        if (currentGraphModeText.equals("Day")) {
            if (graphDateClassesForDay != null) {
                if (graphDateClassesForDay.size() > currentTab) {
                    graphDateClass.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());
                    graphDateClass.setEndDate(graphDateClassesForDay.get(currentTab).getEndDate());
                }
            }
        } else if (currentGraphModeText.equals("Week")) {
            if (graphDateClassesForWeek != null) {
                if (graphDateClassesForWeek.size() > currentTab) {
                    graphDateClass.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
                    graphDateClass.setEndDate(graphDateClassesForWeek.get(currentTab).getEndDate());
                }
            }
        } else if (currentGraphModeText.equals("MONTH")) {

            if (graphDateClassesForMonth != null) {
                if (graphDateClassesForMonth.size() > currentTab) {
                    graphDateClass.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());
                    graphDateClass.setEndDate(graphDateClassesForMonth.get(currentTab).getEndDate());
                }
            }
        } else if (currentGraphModeText.equals("Year")) {
            if (graphDateClassesForYear != null) {
                if (graphDateClassesForYear.size() > currentTab) {
                    graphDateClass.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());
                    graphDateClass.setEndDate(graphDateClassesForYear.get(currentTab).getEndDate());
                }
            }
        }

        // Counts the tab's measurements first; a count above 0 then loads up to 50 rows.
        new FetchCountOfWeightMeasurementTaskForDatalistByDate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);

        // Remembered so the next tab rebuild can keep this tab.
        lastSelectedTab = tabNumber;
        isGraphReset = true;
        // Also redraws the graph for the same tab.
        fillData((currentSelectedGraph));
    }


    /**
     * This method will set the visiblity for connection status icons.
     * Green icon for connection sucessfull. Red icon if connection not sucessfull
     */
    private void setConnectionStatus() {
        // show the connection status only if a scale was connected before
        if (connectionStatusLayoutWeight != null) {
            // Shown only when a scale name and address are stored; otherwise the row is hidden but
            // keeps its space.
            if (showSelectedScaleDevices()) {
                connectionStatusLayoutWeight.setVisibility(View.VISIBLE);
                log.debug(TAG + " : setConnectionStatus ConnectionStatus : " + sharedPreferences.getBoolean("ConnectionStatus", false));
                // A stored ConnectionStatus of true shows the connected text and the normal dot;
                // otherwise the last connection time and the very-high dot.
                if (sharedPreferences.getBoolean("ConnectionStatus", false)) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvLastConnectedDeviceText.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Default_Message));
                            tvLastConnectedDeviceTimestamp.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Connected));
                            imgConnectionIndicatorDevice.setImageResource(R.drawable.normal_value_indicator_dot);
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String lastConnectedDate = "";
                            tvLastConnectedDeviceText.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Default_Message));
                            // With no stored time the default 0 is passed on as Date(0).
                            Date date = new Date(sharedPreferences.getLong("LastConnectionTimeStamp", 0));
                            lastConnectedDate = Utilities.getFormattedConnectionStatusTime(date);
                            tvLastConnectedDeviceTimestamp.setText(" " + lastConnectedDate);
                            imgConnectionIndicatorDevice.setImageResource(R.drawable.veryhigh_value_indicator_dot);
                        }
                    });

                }
            } else {
                connectionStatusLayoutWeight.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * This method will check the status of selected devices. If devices already selected it will show status
     * else will not show
     *
     * @return true if the name and the address of the last connected scale are stored
     */
    private boolean showSelectedScaleDevices() {
        boolean toShow = false;
        try {
            log.debug(TAG + " : LastConnectedScaleName : " + sharedPreferences.getString("LastConnectedScaleName", null));
            // Both the stored name and the stored address must be present.
            if (sharedPreferences != null && sharedPreferences.getString("LastConnectedScaleName", null) != null && sharedPreferences.getString("LastConnectedScaleMac", null) != null) {
                toShow = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "showSelectedDevices : " + e);
        }
        return toShow;

    }

    /**
     * This method lets to set the width for Last Connected Device TextView dynamically based on the width of its text.
     *
     */
    private void setLastConnectedDeviceTextViewWidth() {

        // The maximum width is 190 units when Constants.multiplicationFactor is 1 and 225
        // otherwise.
        int widthToDivide;
        if (Constants.multiplicationFactor == 1) {
            widthToDivide = 190;
        } else {
            widthToDivide = 225;
        }
        double textBoxWidth = Utilities.getStringWidth(tvLastConnectedDeviceText.getText().toString());

        // The width is the measured text width scaled, capped at the maximum: at factor 1 a text
        // of 250 is cut to 190, and at factor 2 a text of 100 gets 200 px.
        if ((textBoxWidth * Constants.multiplicationFactor) >
                ((double) widthToDivide * Constants.multiplicationFactor)) {
            tvLastConnectedDeviceText.setWidth((int) ((double) widthToDivide * Constants.multiplicationFactor));
        } else {
            tvLastConnectedDeviceText.setWidth((int) (textBoxWidth * Constants.multiplicationFactor));
        }

    }

    /**
     * This method lauches screen for editing weight data
     */
    private void openDataEditScreen() {
        // Opens WeightUpdateData for a new record; request code 1001 makes onActivityResult reload
        // the overview and graph.
        Constants.IS_NEW_TASK = true;
        Constants.activityContext = getActivity();
        Intent i = new Intent(getActivity(), WeightUpdateData.class);

        i.putExtra("isUpdatedRecord", false);
        i.putExtra("orientation", 0);
        getActivity().startActivityForResult(i, 1001);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Acts only on RESULT_OK with data: 1001 after a new record, 1002 after an edit or a
        // delete; both end by moving the spinners back in line with the current state.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "WeightFragmentNew :: onActivityResult :" + "RequestCode : " + requestCode + "  ::  ResultCode : " + resultCode);
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            //Refresh Overview page after add new measurement
            if (requestCode == 1001)
            {
                // A new record resets to the newest measurement and the first tab, then rebinds
                // the overview and rebuilds the graph, which loads fresh data.
                currentPosition = 0;
                lastSelectedTab = 0;
                currentTab = 0;
                overViewCurrentMeasurementId = -1;
                requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
                initOverviewLayout();
                initFilterGraphDataListLayout();
            }

            //Refresh Overview page after edit or delete the existing measurement
            else if (requestCode == 1002)
            {
                Bundle bundle = data.getExtras();
                // dataListPosition indexes mWeightItems; CurrentMeasurement is the edited record.
                int datalistPosition = bundle.getInt("dataListPosition");

                // Any operation other than "Update" is handled as a delete.
                if (bundle.getString("operation").equals("Update"))
                {
                    ScaleMeasurement currentMeasurement = bundle.getParcelable("CurrentMeasurement");
                    if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0)
                    {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        try
                        {
                            // The edited time, the oldest loaded time and the newest loaded time
                            // decide where the record goes back into the page.
                            Date updatedMeasurementTime = simpleDateFormat.parse(currentMeasurement.getMeasurementTime());
                            Date lastMeasurementTime = simpleDateFormat.parse(mWeightMeasurementList.get(mWeightMeasurementList.size() - 1).getMeasurementTime());
                            Date newMeasurementTime = simpleDateFormat.parse(mWeightMeasurementList.get(0).getMeasurementTime());

                            int index = -1;
                            // Matched by id, not by object.
                            for (ScaleMeasurement measurement : mWeightMeasurementList)
                            {
                                if (measurement.getScaleMeasurementID() == currentMeasurement.getScaleMeasurementID())
                                {
                                    index = mWeightMeasurementList.indexOf(measurement);
                                    break;
                                }
                            }

                            if (index > -1)
                            {
                                // Removed first, then put back according to its new time.
                                mWeightMeasurementList.remove(index);
                                noOfMeasurements--;
                                if (mWeightMeasurementList.size() > 0)
                                {
                                    // Newer than the newest loaded: it goes to the front.
                                    if (updatedMeasurementTime.getTime() > newMeasurementTime.getTime())
                                    {
                                        mWeightMeasurementList.add(0, currentMeasurement);
                                        noOfMeasurements++;
                                    }
                                    else if (updatedMeasurementTime.getTime() < lastMeasurementTime.getTime())
                                    {
                                        // Older than the oldest loaded: it is kept only if the
                                        // page is not a full multiple of 10 or already holds every
                                        // stored measurement, then the page is sorted.
                                        if (mWeightMeasurementList.size() % 10 != 0 || mWeightMeasurementList.size() == noOfMeasurements)
                                        {
                                            mWeightMeasurementList.add(mWeightMeasurementList.size() - 1, currentMeasurement);
                                            noOfMeasurements++;
                                            Collections.sort(mWeightMeasurementList);
                                        }
                                    }
                                    else if (mWeightMeasurementList.size() % 10 != 0)
                                    {
                                        // Between the newest and the oldest: added and sorted when
                                        // the page size is not a multiple of 10.
                                        mWeightMeasurementList.add(currentMeasurement);
                                        noOfMeasurements++;
                                        Collections.sort(mWeightMeasurementList);
                                    }
                                }
                                else
                                {
                                    // It was the only loaded item, so it comes straight back.
                                    mWeightMeasurementList.add(currentMeasurement);
                                    noOfMeasurements++;
                                }
                            }
                            // The overview redraws at the same index, which may now show a
                            // different measurement.
                            setInitialData(currentPosition);
                            enableDisableArrows();

                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // Compared to the minute, since parsing stops after the minutes, together with
                    // the id.
                    SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
                    try
                    {
                        // Same minute and id: only values changed, so the row is patched in place
                        // and the graph redrawn for the same tab.
                        if (dataFormat.parse(currentMeasurement.getMeasurementTime()).getTime() == dataFormat.parse(mWeightItems.get(datalistPosition).measurement.getMeasurementTime()).getTime() &&
                                currentMeasurement.getScaleMeasurementID() == mWeightItems.get(datalistPosition).measurement.getScaleMeasurementID())
                        {
                            //Minor change in existing measurement
                            mHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    fillData(currentSelectedGraph);
                                }
                            });

                            WeightItem weightItem = mWeightItems.get(datalistPosition);
                            weightItem.measurement = currentMeasurement;
                            mAdapter.notifyDataSetChanged();
                        }
                        else
                        {
                            //Major change in already existing measurement
                            isRecordDateUpdated = true;
                            // A new time can change the tabs, so the ranges are rebuilt; the flag
                            // keeps the selected tab.
                            new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
                        }
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    //Delete measurements
                    if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0)
                    {
                        // The deleted record's id comes in the extras.
                        final int measurementID = bundle.getInt("id");
                        try
                        {
                            if (mWeightMeasurementList != null)
                            {
                                int indexOfDeletedItem = -1;
                                for (ScaleMeasurement measurement : mWeightMeasurementList)
                                {
                                    if (measurement.getScaleMeasurementID() == measurementID)
                                    {
                                        indexOfDeletedItem = mWeightMeasurementList.indexOf(measurement);
                                        break;
                                    }
                                }
                                if (indexOfDeletedItem > -1)
                                {
                                    mWeightMeasurementList.remove(indexOfDeletedItem);
                                    noOfMeasurements--;
                                }
                                if (noOfMeasurements > 0)
                                {
                                    // The overview shows only a deleted item at currentPosition.
                                    // In that case the display steps back one position (toward
                                    // newer) unless it is already at 0, where the next item has
                                    // shifted into index 0. A newer item deleted shifts the shown
                                    // one down by one.
                                    if (indexOfDeletedItem == currentPosition)
                                    {
                                        if (indexOfDeletedItem > 0)
                                            currentPosition = currentPosition - 1;

                                        setInitialData(currentPosition);
                                    }
                                    else if (indexOfDeletedItem > -1 && indexOfDeletedItem < currentPosition)
                                        currentPosition = currentPosition - 1;
                                }
                                else
                                {
                                    // No stored measurements left, so the overview shows the
                                    // no-data state.
                                    hideTextViewForNoData();
                                }
                                enableDisableArrows();
                            }
                            isRecordDateUpdated = true;
                            // The row at dataListPosition is removed whatever happened to the
                            // page.
                            mWeightItems.remove(datalistPosition);
                            mAdapter.notifyDataSetChanged();
                            // Tab ranges are rebuilt; the flag keeps the selected tab.
                            new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Moves both spinners back in line with the current state.
            setSpinnerGraphMode();
            setSpinnerGraphType();
        }
    }

    /**
     * Next is disabled at position 0, the newest, and Previous when currentPosition + 1 equals
     * noOfMeasurements, such as position 24 of 25 stored; an empty page disables both.
     */
    private void enableDisableArrows()
    {
        if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0)
        {
            if (currentPosition == 0)
            {
                disableNextButton();
            }
            else
            {
                enableNextButton();
            }

            if ((currentPosition + 1) == noOfMeasurements)
            {
                disablePreviousButton();
            }
            else
            {
                enablePreviousButton();
            }
        }
        else
        {
            disableNextButton();
            disablePreviousButton();
        }
    }

    private void setFooterView()
    {
        // The two fixed rows are not counted: 52 items are 50 rows, so with 73 in the tab the
        // button shows, and once 73 rows are loaded it is hidden.
        if (mWeightItems.size() - 2 >= datalistTotalMeasurements)
        {
            mFooterButton.setVisibility(View.GONE);
            mLayoutWhite.setVisibility(View.VISIBLE);
        }
        else
        {
            mFooterButton.setVisibility(View.VISIBLE);
            mLayoutWhite.setVisibility(View.GONE);
        }
    }


    /**
     * Otto calls subscribers on the posting thread, so these handlers move UI work to the main
     * thread with runOnUiThread.
     */
    @Subscribe
    public void onGetLiveWeight(GetLiveWeight getLiveWeight)
    {
        // Returns when the fragment is not attached.
        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Opens the live-weight screen once; onResume and the received and completed
                // events set the flag again.
                if (isFirstTimeLiveWeight)
                {
                    isFirstTimeLiveWeight = false;
                    Constants.IS_NEW_TASK = true;
                    Intent liveWeightIntent = new Intent(getActivity(), LiveWeightActivity.class);
                    startActivity(liveWeightIntent);
                }
            }
        });
    }

    /**
     * A received measurement lets the next live weight open the live screen again.
     */
    @Subscribe
    public void onMeasurementReceived(final MeasurementReceived measurementReceived)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                WeightFragmentNew.this.isFirstTimeLiveWeight = true;
            }
        });
    }

    /**
     * Get notification when measurement completed
     *
     * @param measurementCompleted : is measurement completed or not
     */
    @Subscribe
    public void onMeasurementFinished(MeasurementCompleted measurementCompleted)
    {
        // After a measurement, refreshes the overview page, the tabs and the spinners.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                WeightFragmentNew.this.isFirstTimeLiveWeight = true;

                // With a loaded page, reloads it from the oldest loaded time to the end of the
                // newest day.
                if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0)
                {
                    setWeightOverviewAfterUpdate();
                }
                else
                {
                    // With nothing loaded, fetches the first 10 up to the end of
                    // strLastTimestamp's day; an empty or unreadable timestamp is caught and
                    // nothing loads.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    Calendar calendar = Calendar.getInstance();
                    MeasurementParam param = new MeasurementParam();
                    param.setId(-1);
                    param.setLimit(10);
                    try
                    {
                        calendar.setTime(format.parse(strLastTimestamp));
                        calendar.setTime(GraphDatalistHelper.getMaximumOfDay(calendar.getTime()));
                        param.setMeasurementTime(format.format(calendar.getTime()));
                        new FetchWeightMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                // Keeps the selected tab through the rebuild.
                isRecordUpdatedForGraphAndDatalist = true;
                new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);

                setSpinnerGraphMode();
                setSpinnerGraphType();
            }
        });
    }

    /**
     * Update datalist,graph and overview screen after completed measurement and add entry into database
     *
     * @param measurementInsertEvent : List of measurement ids which are newly added
     */
    @Subscribe
    public void onMeasurementInserted(final MeasurementInsert measurementInsertEvent)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Acts only when the live-weight screen set the flag; clearing it keeps onResume
                // from adding the same ids again.
                if (Constants.isFromLiveWeightScreen)
                {
                    Constants.isFromLiveWeightScreen = false;

                    addMeasurementIntoListAfterLiveWeight(measurementInsertEvent.getMeasurementId());
                }
            }
        });
    }

    /**
     * Puts newly stored measurements, given by id, into the overview page, the list rows and the
     * graph. Example: one newer than index 0 goes to the front and becomes the shown one, while
     * one older than the oldest loaded is added only when the page already holds every stored
     * measurement.
     */
    private void addMeasurementIntoListAfterLiveWeight(ArrayList<Integer> idList)
    {
        if (mWeightMeasurementList == null)
            mWeightMeasurementList = new ArrayList<>();

        for (Integer id : idList)
        {
            // Loaded from the database by id.
            ScaleMeasurement newMeasurement = mGewichtDataHelper.getScaleMeasurementByMeasurementId(id);
            if (mWeightMeasurementList.size() > 0 && newMeasurement != null)
            {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date newMeasurementTime = null;
                Date currentMeasurementTime = null;
                Date lastMeasurementTime = null;
                try
                {
                    currentMeasurementTime = simpleDateFormat.parse(mWeightMeasurementList.get(0).getMeasurementTime());
                    newMeasurementTime = simpleDateFormat.parse(newMeasurement.getMeasurementTime());
                    lastMeasurementTime = simpleDateFormat.parse(mWeightMeasurementList.get(mWeightMeasurementList.size() - 1).getMeasurementTime());
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }

                // When the last tab is selected, the tab FetchGraphMeasurementTask picks by
                // default, the graph is redrawn and the row is inserted at index 2, the top of the
                // list.
                if (lastSelectedTab == (mTabLayout.getTabCount() - 1))
                {
                    isGraphReset = true;
                    fillData(currentSelectedGraph);
                    mWeightItems.add(2, new WeightItem(newMeasurement, WeightItem.LIST));
                    mAdapter.notifyDataSetChanged();
                }

                // Newer than the oldest loaded, so it belongs inside the page.
                if (newMeasurementTime.getTime() > lastMeasurementTime.getTime())
                {
                    // At least as new as the newest: front of the page, and the overview jumps to
                    // it.
                    if (newMeasurementTime.getTime() >= currentMeasurementTime.getTime())
                    {
                        mWeightMeasurementList.add(0, newMeasurement);
                        currentPosition = 0;
                        setInitialData(currentPosition);
                    }
                    else
                    {
                        // Otherwise it is appended and the page re-sorted.
                        mWeightMeasurementList.add(newMeasurement);
                        Collections.sort(mWeightMeasurementList);
                    }
                    noOfMeasurements++;
                }
                else
                {
                    // Older than every loaded one: appended only if the page holds all stored
                    // measurements.
                    if (mWeightMeasurementList.size() == noOfMeasurements)
                    {
                        mWeightMeasurementList.add(newMeasurement);
                        noOfMeasurements++;
                    }
                }
                enableDisableArrows();
            }
            else
            {
                // Empty page: the new measurement starts it, and the tab ranges are built.
                mWeightMeasurementList.add(newMeasurement);
                noOfMeasurements = 1;
                currentPosition = 0;
                setInitialData(0);
                disablePreviousButton();

                new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
            }
        }
    }

    /**
     * Update the connection status views when the scale connects or disconnects
     *
     * @param scaleConnection scale connection true or false
     */
    @Subscribe
    public void onScaleConnectionStatus(final ScaleConnectionStatus scaleConnection)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                log.info(TAG + " : onScaleConnectionStatus : " + scaleConnection.getScaleConnectionStatus());
                // Connected shows the connected text and normal dot; disconnected shows the last
                // connection time from preferences and the very-high dot; both then refit the text
                // width.
                if (scaleConnection.getScaleConnectionStatus())
                {
                    Log.d(TAG, "Scale Connect");
                    tvLastConnectedDeviceText.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Default_Message));
                    tvLastConnectedDeviceTimestamp.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Connected));

                    imgConnectionIndicatorDevice.setImageResource(R.drawable.normal_value_indicator_dot);

                    setLastConnectedDeviceTextViewWidth();
                }
                else
                {
                    Log.d(TAG, "Scale Disconnect");

                    //Show last connected date and time
                    String formattedConnectionStatusTime = Utilities.getFormattedConnectionStatusTime(new Date(sharedPreferences.getLong("LastConnectionTimeStamp", 0)));

                    tvLastConnectedDeviceText.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Default_Message));

                    tvLastConnectedDeviceTimestamp.setText(" " + formattedConnectionStatusTime);
                    imgConnectionIndicatorDevice.setImageResource(R.drawable.veryhigh_value_indicator_dot);
                    setLastConnectedDeviceTextViewWidth();
                }
            }
        });
    }

    @Subscribe
    public void connectToNearestScale(AnotherScaleFound anotherScaleFound)
    {
        // Looks for the strongest trusted, in-range, non-pairing scale and moves the BLE
        // connection to it.
        log.debug("connectToNearestScale-->AnotherScaleFound:: Device Name : " + anotherScaleFound.getDevice().getName() + " : " + "Device Address : " + anotherScaleFound.getDevice().getAddress());
        log.debug("connectToNearestScale-->AnotherScaleFound:: BleApi.allScaleList Size : " + BleApi.allScaleList.size());

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean scaleFound = false;
                // An event from a candidate scale competes by RSSI and the chosen entry keeps its own device; one
                // from a scale that is not a candidate here (an SBF72 or SBF73) hands its device to the chosen entry.
                boolean eventScaleCandidate = false;
                // True if the event's device address matches, ignoring case, the udid of any
                // listed candidate.
                for (DeviceClientRelationship listed : BleApi.allScaleList)
                    eventScaleCandidate |= listed != null && listed.isInRange() && listed.isTrusted() && !listed.isPairingBit()
                            && anotherScaleFound.getDevice().getAddress().equalsIgnoreCase(listed.getUdid());
                for (DeviceClientRelationship scale : BleApi.allScaleList)
                {
                    if (scale != null && scale.getUdid() != null)
                    {
                        log.debug("connectToNearestScale-->Scanned List : isInRange->" + scale.isInRange() + " :: isTrusted : " + scale.isTrusted() + " :: isPairingBit : " + scale.isPairingBit());
                        log.debug("connectToNearestScale-->Scanned List : UDID : " + scale.getUdid() + " :: " + "RSSI : " + scale.getRssi());
                        log.debug("connectToNearestScale-->scaleToConnect : UDID : " + scaleToConnect.getUdid() + " :: " + "RSSI : " + scaleToConnect.getRssi());

                        if (scale.isInRange() && scale.isTrusted() && !scale.isPairingBit())
                        {
                            Log.d(TAG, "Scanned List: UDID->" + scale.getUdid() + " == RSSI->" + scale.getRssi());
                            Log.d(TAG, "UDID->" + scaleToConnect.getUdid() + " == RSSI->" + scaleToConnect.getRssi());
                            // Switches only to a different trusted, in-range, non-pairing scale
                            // whose getRssi() is higher (stronger) than the current target's. The last such
                            // match in BleApi.allScaleList wins, and the connection is forced over
                            // to it.
                            if (!scale.getUdid().equals(scaleToConnect.getUdid()) && (scaleToConnect.getUdid() == null || scale.getRssi() > scaleToConnect.getRssi()))
                            {
                                // Assigns the list entry itself, so setBluetoothDevice below
                                // changes that entry in BleApi.allScaleList. Example: a target at
                                // RSSI -70 and a listed scale at -60 switch the target.
                                scaleToConnect = scale;
                                scaleFound = true;
                                if (!eventScaleCandidate || scale.getUdid().equalsIgnoreCase(anotherScaleFound.getDevice().getAddress()))
                                    scaleToConnect.setBluetoothDevice(anotherScaleFound.getDevice());
                            }
                        }
                    }
                }

                log.debug("connectToNearestScale-->scaleFound : " + scaleFound);
                // The link is dropped and reopened only when a new target was chosen.
                if (scaleFound)
                {
                    mBleApi.forceDisconnect();
                    mBleApi.forceConnect(scaleToConnect.getBluetoothDevice());
                }

            }
        });


    }


    @Subscribe
    public void onOverviewDataUpdate(OverviewDataUpdateEvent event) {
        // Handles data and settings changes posted from elsewhere; both parts run on the main
        // thread, in order.
        final OverviewDataUpdateEvent mEvent = event;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Scale data -> " + mEvent.isScaleDataUpdated());
                // New scale data: rereads the newest timestamp and count, then either clears
                // everything or reloads the page and the tabs.
                if(mEvent.isScaleDataUpdated()) {
                    // the data came from overview weight fragment
                    requestFrom = Enumeration.DataRequestedFrom.OVERVIEW.getValue();
                    MeasurementParam mParam = null;
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    strLastTimestamp = mGewichtDataHelper.getLastScaleMeasurementTimestamp();
                    noOfMeasurements = mGewichtDataHelper.getMeasurementsCount();
                    // No data left: page, rows, range lists, series and tabs are cleared and the
                    // chart repainted.
                    if(strLastTimestamp == null || strLastTimestamp.equals("") || noOfMeasurements == 0) {
                        mWeightMeasurementList.clear();
                        clearWeightItems();
                        graphDateClassesForDay.clear();
                        graphDateClassesForMonth.clear();
                        graphDateClassesForWeek.clear();
                        graphDateClassesForYear.clear();
                        mCurrentSeries.clear();
                        // Already on the main thread, so runOnUiThread runs this block at once.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideTextViewForNoData();
                                mAdapter.notifyDataSetChanged();
                                mTabLayout.removeAllTabs();
                                mChart.repaint();
                            }
                        });
                    } else {
                        if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
                            // call function which will fetch new items between time stamps.
                            setWeightOverviewAfterUpdate();
                        } else {
                            // Nothing loaded yet: fetch the first 10 up to the end of the newest
                            // day.
                            mParam = new MeasurementParam();
                            mParam.setId(-1);
                            mParam.setLimit(10);
                            try {
                                cal.setTime(sdf.parse(strLastTimestamp));
                                cal.setTime(GraphDatalistHelper.getMaximumOfDay(cal.getTime()));
                                mParam.setMeasurementTime(sdf.format(cal.getTime()));
                                new FetchWeightMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mParam);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        isRecordUpdatedForGraphAndDatalist = true;
                        new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
                    }
                    setSpinnerGraphMode();
                    setSpinnerGraphType();
                }

                Log.d(TAG, "event.isSettingsUpdated() -> " + mEvent.isSettingsUpdated());
                // Each settings flag in Constants is read here and cleared once handled.
                if(mEvent.isSettingsUpdated()) {
                    boolean isUnitFormatChanged = false, isTimeFormatChanged = false, isLanguageChanged = false, isDateFormatChanged = false;
                    if(Constants.isLanguageChanged){
                        isLanguageChanged = true;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateViewForOverview();
                                updateViewForGraph();
                                updateViewForDataList();
                                updateViewForStickyHeader();
                                // Formats are rotated before setNumbers, which reads the shown
                                // text with the old format and writes it with the new one.
                                initDecimalFormat(false);
                                setNumbers();
                            }
                        });
                        Constants.isLanguageChanged = false;
                    }
                    if (Constants.isDateFormatChanged){
                        isDateFormatChanged = true;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Tab texts are regenerated over the same first-to-last range in
                                // the new date format, matched to tabs by index, then the x labels
                                // are rebuilt from the stored points.
                                if(mTabLayout != null && mTabLayout.getTabCount() > 0) {
                                    // to show the tab new tab using new date format.
                                    ArrayList<String> measureDatesList = mGewichtDataHelper.getWeightDates(Constants.USER_ID);
                                    ArrayList<GraphDateClass> graphDateClassArrayList = new ArrayList<GraphDateClass>();
                                    if(currentGraphModeText.equals("Day")){
                                        graphDateClassArrayList = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, graphDateClassesForDay.get(0).getStartDate(), graphDateClassesForDay.get(graphDateClassesForDay.size() - 1).getEndDate(), measureDatesList);
                                    }
                                    if(currentGraphModeText.equals("Week")){
                                        graphDateClassArrayList = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, graphDateClassesForWeek.get(0).getStartDate(), graphDateClassesForWeek.get(graphDateClassesForWeek.size() - 1).getEndDate(), measureDatesList);
                                    }
                                    if(currentGraphModeText.equals("MONTH")){
                                        graphDateClassArrayList = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, graphDateClassesForMonth.get(0).getStartDate(), graphDateClassesForMonth.get(graphDateClassesForMonth.size() - 1).getEndDate(), measureDatesList);
                                    }
                                    if(currentGraphModeText.equals("Year")){
                                        graphDateClassArrayList = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, graphDateClassesForYear.get(0).getStartDate(), graphDateClassesForYear.get(graphDateClassesForYear.size() - 1).getEndDate(), measureDatesList);
                                    }
                                    for (int i = 0; i < graphDateClassArrayList.size(); i++) {
                                        mTabLayout.getTabAt(i).setText(graphDateClassArrayList.get(i).getShowDate());
                                    }
                                    setXLabelsAfterChange(graphDatas, currentGraphModeText);
                                }
                            }
                        });

                        Constants.isDateFormatChanged = false;
                    }
                    // A time format change needs only the timestamp and row updates below.
                    if(Constants.isTimeFormatChanged){
                        isTimeFormatChanged = true;
                        Constants.isTimeFormatChanged = false;
                    }
                    if(Constants.isUnitFormatChanged){
                        isUnitFormatChanged = true;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateViewForGraph();
                                updateViewForStickyHeader();
                                if(currentSelectedGraph == "Weight"){
                                    isGraphReset = true;
                                    fillData(currentSelectedGraph);
                                }
                                // The weight is shown in the new unit from the page entry at
                                // currentPosition.
                                if (Constants.METRIC_FORMAT.equals("Metric")) {
                                    if(tvCurrentWeightValue != null)
                                        tvCurrentWeightValue.setText(newDecimalFormat.format(mWeightMeasurementList.get(currentPosition).getWeightKg()));
                                    if(tvWeightDataListWeightUnit != null){
                                        tvWeightDataListWeightUnit.setText(R.string.Unit_Kg);
                                    }
                                    if(tvCurrentWeightUnit != null)
                                        tvCurrentWeightUnit.setText(R.string.Unit_Kg);
                                } else {
                                    if(tvCurrentWeightValue != null)
                                        tvCurrentWeightValue.setText(newDecimalFormat.format(mWeightMeasurementList.get(currentPosition).getWeightPound()));
                                    if(tvWeightDataListWeightUnit != null){
                                        tvWeightDataListWeightUnit.setText(R.string.Unit_lb);
                                    }
                                    if(tvCurrentWeightUnit != null)
                                        tvCurrentWeightUnit.setText(R.string.Unit_lb);
                                }
                            }
                        });

                        Constants.isUnitFormatChanged = false;
                    }

                    // Date or time format changes rewrite the overview timestamp.
                    if(isDateFormatChanged || isTimeFormatChanged) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (currentPosition < mWeightMeasurementList.size())
                                    setMeasurementDateTime(mWeightMeasurementList.get(currentPosition));
                            }
                        });
                    }

                    // Rows are redrawn after the adapter's date format is renewed.
                    if(isUnitFormatChanged || isLanguageChanged || isDateFormatChanged || isTimeFormatChanged){
                        if(mWeightItems !=null && mWeightItems.size()>2){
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

            }
        });
    }

    /**
     * Reloads the overview page as every measurement from the oldest loaded time to the end of the
     * newest day, remembering the shown id so FetchWeightMeasurementTaskBetweenDates can restore
     * it; it needs a non-empty page and a valid currentPosition.
     */
    private void setWeightOverviewAfterUpdate(){
        String startDate;
        String endDate;
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        int lastItemIndex = mWeightMeasurementList.size()-1;
        String lastMeasurementTime = mWeightMeasurementList.get(lastItemIndex).getMeasurementTime();
        overViewCurrentMeasurementId = mWeightMeasurementList.get(currentPosition).getScaleMeasurementID();
        GraphDateClass graphDateClass = new GraphDateClass();
        try {
            cal.setTime(sdf.parse(lastMeasurementTime));
            startDate = sdf.format(cal.getTime());

            // strLastTimestamp must parse as yyyy-MM-dd HH:mm:ss; otherwise the exception is
            // printed and nothing loads.
            cal.setTime(sdf.parse(strLastTimestamp));
            cal.setTime(GraphDatalistHelper.getMaximumOfDay(cal.getTime()));
            endDate = sdf.format(cal.getTime());

            graphDateClass.setStartDate(startDate);
            graphDateClass.setEndDate(endDate);
            new FetchWeightMeasurementTaskBetweenDates().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	/**
	 * Rebuilds only the x text labels from the stored points after a date format change, leaving
	 * the series and axis range alone, then repaints.
	 */
	private void setXLabelsAfterChange(ArrayList<GraphData>graphDataList,String selectedGraphMode){
		mRenderer.clearXTextLabels();

		SimpleDateFormat simpleDateFormat;

		Date labelsDate;
        Date startLabelsDate=null,endLabelsDate=null;

		long labelsInterval=86400000;

		// Reads points last to first, as setXAxisLabels does: the first read sets startLabelsDate
		// and the rest overwrite endLabelsDate.
		for(int index=graphDataList.size()-1,counter=1;index>=0;index--,counter++){
			GraphData graphData=graphDataList.get(index);


			try {
				if(selectedGraphMode.equals("Day")||selectedGraphMode.equals("Week")||selectedGraphMode.equals("MONTH")) {
					if(currentGraphMode==2){
						simpleDateFormat=new SimpleDateFormat("MM-yyyy", Locale.getDefault());
						labelsDate=simpleDateFormat.parse(graphData.getMonth()+"-"+graphData.getYear());
					}else if(currentGraphMode==3){
						labelsDate= (Date) GraphUtilities.getYearsStartEndDate(graphData.getYear()).get(0);
					}else {
						simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
						labelsDate=simpleDateFormat.parse(graphData.getDate());
					}
				}else if(selectedGraphMode.equals("Year")){
					if(currentGraphMode==2||currentGraphMode==-1){
						simpleDateFormat=new SimpleDateFormat("MM-yyyy", Locale.getDefault());
						labelsDate=simpleDateFormat.parse(graphData.getMonth()+"-"+graphData.getYear());
					}else if(currentGraphMode==3){
						labelsDate= (Date) GraphUtilities.getYearsStartEndDate(graphData.getYear()).get(0);
					}else {
						simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
						labelsDate=simpleDateFormat.parse(graphData.getDate());
					}
				}else{
					// Any other mode gives no date for the point.
					labelsDate=null;
				}
			    if(counter==1){
					startLabelsDate=labelsDate;

				}else{
					endLabelsDate=labelsDate;
				}
			}catch (Exception e) {
				Log.e(TAG, "setXLabelsAfterChange()", e);
				log.error("setXLabelsAfterChange() - ", e);
			}
		}

		// a single entry has no end date, so its start date is used
		if(graphDataList.size()==1){
			endLabelsDate=startLabelsDate;
		}

		// Same steps as setXAxisLabels, in ms: 2678400000 is 31 days, 604800000 is 7 days and
		// 2678400 * 12 * 1000 is 372 days.
		if(currentGraphMode==2){//month
			labelsInterval=2678400000L; //31 days
		}else if(currentGraphMode==1){//week
			labelsInterval=604800000L;
		}else if(currentGraphMode==3){//year
			labelsInterval=2678400L*12*1000;
		}

		if(currentGraph.equals("Day")){
			simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			long xLabelsInterval= 86400000;
			Date xLabelStartDate=null;
			try {
				// Day labels run from the first point read to midnight of the last point's day.
				String startDateStr= simpleDateFormat.format(endLabelsDate);
				xLabelStartDate= simpleDateFormat.parse(startDateStr);
			} catch (ParseException e) {
				Log.e(TAG, "setXLabelsAfterChange()", e);
				log.error("setXLabelsAfterChange() - ", e);
			}

			List<Long> dateLabelMillis = GraphUtilities.generateDateLables(startLabelsDate, xLabelStartDate, xLabelsInterval, labelsInterval);
			String xValueFormat;
			if(Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")){
				xValueFormat=Constants.DATE_FORMAT.substring(5,Constants.DATE_FORMAT.length());
			}else{
				xValueFormat=Constants.DATE_FORMAT.substring(0,5);
			}
			SimpleDateFormat xLabelsDateFormat = new SimpleDateFormat(xValueFormat.replace("yyyy","yy"), Locale.getDefault());
			for(long milliSeconds: dateLabelMillis){
				mRenderer.addXTextLabel(milliSeconds, xLabelsDateFormat.format(new Date(milliSeconds)));
			}
		}else if(currentGraph.equals("Week")){
			simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			List< Long> dateLabelMillis=new ArrayList<Long>();
			try {
				dateLabelMillis.addAll(GraphUtilities.generateDateLables(simpleDateFormat.parse(graphDateClassesForWeek.get(currentTab).getStartDate()), simpleDateFormat.parse(graphDateClassesForWeek.get(currentTab).getEndDate()),
						604800000l, labelsInterval));
			} catch (ParseException e) {
				Log.e(TAG, "setXLabelsAfterChange()", e);
				log.error("setXLabelsAfterChange() - ", e);
			}


			String xValueFormat;
			if(Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")){
				xValueFormat=Constants.DATE_FORMAT.substring(5,Constants.DATE_FORMAT.length());
			}else{
				xValueFormat=Constants.DATE_FORMAT.substring(0,5);
			}
			SimpleDateFormat xLabelsDateFormat = new SimpleDateFormat(xValueFormat.replace("yyyy","yy"), Locale.getDefault());
			for(long milliSeconds: dateLabelMillis){
				Log.d("Week Labels",milliSeconds+" "+xLabelsDateFormat.format(new Date(milliSeconds)));
				mRenderer.addXTextLabel(milliSeconds, xLabelsDateFormat.format(new Date(milliSeconds)));
			}
		}else if(currentGraph.equals("MONTH")){
			simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			Calendar baseCalendar = Calendar.getInstance();
			List< Long> dateLabelMillis=new ArrayList<Long>();
			try {
				Date startDate=null;
				Date endDate=null;
				startDate=simpleDateFormat.parse(graphDateClassesForMonth.get(currentTab).getStartDate());
				endDate=simpleDateFormat.parse(graphDateClassesForMonth.get(currentTab).getEndDate());
				baseCalendar.setTime(startDate);
				int monthDays = baseCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				baseCalendar.setTime(endDate);
				// Same month start as setXAxisLabels: end day minus the start month's length plus
				// one.
				baseCalendar.set(Calendar.DAY_OF_MONTH, baseCalendar.get(Calendar.DAY_OF_MONTH)-monthDays +1);

				dateLabelMillis.addAll( GraphUtilities.generateDateLables(baseCalendar.getTime(),endDate,2678400000L, labelsInterval));

			} catch (ParseException e) {
				Log.e(TAG, "setXLabelsAfterChange()", e);
				log.error("setXLabelsAfterChange() - ", e);
			}

			String xValueFormat;
			if(Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")){
				xValueFormat=Constants.DATE_FORMAT.substring(5,Constants.DATE_FORMAT.length());
			}else{
				xValueFormat=Constants.DATE_FORMAT.substring(0,5);
			}
			SimpleDateFormat xLabelsDateFormat = new SimpleDateFormat(xValueFormat.replace("yyyy","yy"), Locale.getDefault());
			for(int labelIndex=0;labelIndex<dateLabelMillis.size();labelIndex++){
				if(labelIndex%6==0)
					mRenderer.addXTextLabel(dateLabelMillis.get(labelIndex), xLabelsDateFormat.format(new Date(dateLabelMillis.get(labelIndex))));
				else
					mRenderer.addXTextLabel(dateLabelMillis.get(labelIndex),"");

			}
		}else if(currentGraph.equals("Year")){
			simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			List< Long> dateLabelMillis=new ArrayList<Long>();
			Date startDate;
			Calendar calendar = Calendar.getInstance();
			try {

				startDate=simpleDateFormat.parse(graphDateClassesForYear.get(currentTab).getStartDate());
				calendar.setTime(simpleDateFormat.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
				// The end moves to day 1 of its month, as in setXAxisLabels.
				calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
				dateLabelMillis.addAll( GraphUtilities.generateDateLables(startDate,calendar.getTime(),2678400000L,labelsInterval));
			} catch (ParseException e) {
				Log.e(TAG, "setXLabelsAfterChange()", e);
				log.error("setXLabelsAfterChange() - ", e);
			}

			SimpleDateFormat xLabelsDateFormat = new SimpleDateFormat(GraphDatalistHelper.getYearFormat(2,2,0), Locale.getDefault());
			for(int index=0;index<dateLabelMillis.size();index++){
				if(index%2==0)
					mRenderer.addXTextLabel(dateLabelMillis.get(index), xLabelsDateFormat.format(new Date(dateLabelMillis.get(index))));
				else {
					mRenderer.addXTextLabel(dateLabelMillis.get(index), "");
				}
			}

		}

		// Repainted here because no data load follows.
		mRenderer.setXLabels(0);
		mChart.repaint();
	}


	/**
	 * Rewrites each shown number from the old format to the new, so "1.234,5" read with German
	 * symbols becomes "1,234.5" with English ones; dashes are left alone.
	 */
	private void setNumbers() {
		// One try covers all five fields, so a failure leaves the remaining fields unchanged.
		try{
			if(tvCurrentWeightValue != null && !tvCurrentWeightValue.getText().toString().equals("-"))
				tvCurrentWeightValue.setText(newDecimalFormat.format(oldDecimalFormat.parse(tvCurrentWeightValue.getText().toString())));
			if(tvCurrentBMIValue != null && !tvCurrentBMIValue.getText().toString().equals("-"))
				tvCurrentBMIValue.setText(newDecimalFormat.format(oldDecimalFormat.parse(tvCurrentBMIValue.getText().toString())));
			if(tvCurrentBodyfatValue != null && !tvCurrentBodyfatValue.getText().toString().equals("-"))
				tvCurrentBodyfatValue.setText(newDecimalFormat.format(oldDecimalFormat.parse(tvCurrentBodyfatValue.getText().toString())));
			if(tvCurrentWaterValue != null && !tvCurrentWaterValue.getText().toString().equals("-"))
				tvCurrentWaterValue.setText(newDecimalFormat.format(oldDecimalFormat.parse(tvCurrentWaterValue.getText().toString())));
			if(tvCurrentMuscleValue != null && !tvCurrentMuscleValue.getText().toString().equals("-"))
				tvCurrentMuscleValue.setText(newDecimalFormat.format(oldDecimalFormat.parse(tvCurrentMuscleValue.getText().toString())));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds and labels the overview card, reads the stored count and the newest day, and loads the
	 * first 10 measurements or shows the no-data state; it does nothing before getView has set
	 * mOverviewLayout.
	 */
	private void initOverviewLayout() {
		if(mOverviewLayout != null){

			initializeOverviewVariables();

			updateViewForOverview();

			noOfMeasurements = mGewichtDataHelper.getMeasurementsCount();

			strLastTimestamp = getLastScaleMeasurementTimestamp();
			if (strLastTimestamp != null && strLastTimestamp != ""){
				MeasurementParam fetchMeasurementParam = new MeasurementParam();
				fetchMeasurementParam.setId(-1);
				// The end of the newest day with id -1 asks for the newest page.
				fetchMeasurementParam.setMeasurementTime(strLastTimestamp);
				fetchMeasurementParam.setLimit(10);
				FetchWeightMeasurementTask fetchWeightMeasurementTask = new FetchWeightMeasurementTask();
				fetchWeightMeasurementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fetchMeasurementParam);
			}else {
				hideTextViewForNoData();
			}
		}
	}
	private void initFilterGraphDataListLayout(){

		initializeGraphVariables();

		updateViewForGraph();

	}
	/**
	 * Removes every row after the two fixed ones by repeatedly taking index 2: with 7 items it
	 * removes 5.
	 */
	private void clearWeightItems(){
		if (mWeightItems != null && mWeightItems.size() > WeightItem.DEFAULT_SIZE){
			for(int i= mWeightItems.size(); i > WeightItem.DEFAULT_SIZE; i--){
				mWeightItems.remove(WeightItem.DEFAULT_SIZE);
			}
		}
	}
	/**
	 * Appends LIST rows in the given order.
	 */
	private void addWeightItems(List<ScaleMeasurement> weightScaleMeasurements){
		for (ScaleMeasurement measurement : weightScaleMeasurements){
			mWeightItems.add(new WeightItem(measurement, WeightItem.LIST));
		}
	}
	private void setSpinnerGraphType(){
		if (currentSelectedGraph.equals("Weight")){
			spinnerWeightGraphType.setSelection(0);
		}else if(currentSelectedGraph.equals("Bodyfat")){
			spinnerWeightGraphType.setSelection(0);
		}else if(currentSelectedGraph.equals("Water")){
			spinnerWeightGraphType.setSelection(0);
		}else{
			spinnerWeightGraphType.setSelection(1);
		}
	}
	/**
	 * Moves the mode spinner to the position of currentGraphModeText; a changed position fires its
	 * listener, which reloads the tab ranges.
	 */
	private void setSpinnerGraphMode(){
		if(currentGraphModeText.equals("Day"))
			spinnerWeightGraphMode.setSelection(0);
		else if(currentGraphModeText.equals("Week"))
			spinnerWeightGraphMode.setSelection(1);
		else if(currentGraphModeText.equals("MONTH"))
			spinnerWeightGraphMode.setSelection(2);
		else
			spinnerWeightGraphMode.setSelection(3);
	}


	/**
	 * Adapter over mWeightItems with three view types; inflating the OVERVIEW and LIST_HEADER rows
	 * binds fragment fields and starts loads, while each LIST row shows date, time, weight and BMI
	 * of one measurement.
	 */
	private class WeightListAdapter extends ArrayAdapter<WeightItem> implements
			View.OnClickListener {
		/**
		 * Formats: date part in, date part out in Constants.DATE_FORMAT, and full date-time in;
		 * setDateFormat renews dateFormat2.
		 */
		private final SimpleDateFormat dateFormat1 = new SimpleDateFormat(
				"yyyy-MM-dd", Locale.getDefault());
		private SimpleDateFormat dateFormat2 = new SimpleDateFormat(
				Constants.DATE_FORMAT, Locale.getDefault());
		private final SimpleDateFormat dateFormat3 = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		private SimpleDateFormat dateFormat4;
		private Date gewichtDateTime = null;

		private List<WeightItem> mItems;
		private LayoutInflater mInflater;
		private Context mContext;

		private String temp;
		private String strLb;
		private String strBmi;

		private int color;
		private int oddRowBackground = 0;
		private int evenRowBackground = 0;

		public WeightListAdapter(Context context, List<WeightItem> items) {
			super(context, R.layout.weight_portrait_list_item_new, items);
			mContext = context;
			mItems = items;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			oddRowBackground = getActivity()
					.getResources()
					.getColor(
							R.color.overview_datalist_list_even_row_background);
			evenRowBackground = getActivity().getResources().getColor(
					R.color.ilink_white);

		}

		/**
		 * WeightItem's view type constants stay below getViewTypeCount, as the ListView requires.
		 */
		@Override
		public int getItemViewType(int position) {
			return mItems.get(position).viewType;
		}

		/**
		 * Called after a date format change so rows drawn later use the new pattern.
		 */
		public void setDateFormat() {
			dateFormat2 = new SimpleDateFormat(Constants.DATE_FORMAT,
					Locale.getDefault());
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			WeightItem item = mItems.get(position);
			WeightItemHolder holder;
			View v = convertView;
			if (convertView == null) {
				holder = new WeightItemHolder();
				// A freshly inflated overview row hands its layouts to the fragment, which binds
				// the card and graph and starts the first loads, so this repeats whenever that row
				// is inflated anew.
				if (item.viewType == WeightItem.OVERVIEW) {
					v = mInflater.inflate(R.layout.scale_overview_layout,
							parent, false);
					mOverviewLayout = (LinearLayout) v
							.findViewById(R.id.layoutOverview);
					mGraphLayout = (LinearLayout) mOverviewLayout.findViewById(R.id.graphRootLayout);
					initOverviewLayout();
					// Initialize graph layout Or tab view on filter layout
					initFilterGraphDataListLayout();
				} else if (item.viewType == WeightItem.LIST_HEADER) {
					v = mInflater.inflate(R.layout.scale_list_header_layout,
							parent, false);
					mDataHeaderLayout = (LinearLayout) v
							.findViewById(R.id.layoutDatalistHeaderWeight);
					initializeDatalistVariables();
				} else if (item.viewType == WeightItem.LIST) {
					v = mInflater.inflate(
							R.layout.weight_portrait_list_item_new, parent,
							false);
					holder.date = (TextView) v.findViewById(R.id.label_date_range);
					holder.time = (TextView) v.findViewById(R.id.label_time);
					holder.weight = (TextView) v.findViewById(R.id.label_weight);
					holder.bmi = (TextView) v.findViewById(R.id.label_bmi);
					holder.layoutArrow = (LinearLayout) v
							.findViewById(R.id.layoutGridArrow);
					holder.layout = (LinearLayout) v
							.findViewById(R.id.weightListRootLayout);
				}
				// The holder is set as tag for every row type but filled only for LIST rows.
				v.setTag(holder);
			} else {
				// Recycled views keep a holder only for LIST rows.
				if (item.viewType == WeightItem.LIST)
					holder = (WeightItemHolder) v.getTag();
				else
					holder = null;
			}
			if (item.viewType == WeightItem.LIST) {
				String strDate = "";
				String strTime = "";
				try {
					// The date is read as yyyy-MM-dd and written in DATE_FORMAT; the time is read
					// as a full date-time and written per TIME_FORMAT; a parse error keeps what
					// was set so far.
					strDate = item.measurement.getMeasurementDate();
					Date d1 = dateFormat1.parse(strDate);
					gewichtDateTime = d1;
					strDate = dateFormat2.format(d1);

					strTime = item.measurement.getMeasurementTime();
					Date d2 = dateFormat3.parse(strTime);
					gewichtDateTime = d2;

					if (Constants.TIME_FORMAT.startsWith("24")) {
						dateFormat4 = new SimpleDateFormat("HH:mm",
								Locale.getDefault());
					} else if (Constants.TIME_FORMAT.startsWith("12")) {
						dateFormat4 = new SimpleDateFormat("hh:mm a",
								Locale.getDefault());
					}
					strTime = dateFormat4.format(d2);
				} catch (ParseException e) {
					Log.e(TAG, "getView()", e);
					log.error("getView() - ", e);
				}

				// The weight text comes from kilograms for Metric and from pounds otherwise.
				if (Constants.METRIC_FORMAT.equals("Metric")) {
					temp = "" + item.measurement.getWeightKg();
				}else {
					temp = "" + item.measurement.getWeightPound();
				}

				// Zero or negative values show a dash.
				if (temp != null && temp.length() > 0
						&& Double.valueOf(temp) > 0) {
					strLb = temp;
				} else {
					strLb = "-";
				}
				temp = "" + item.measurement.getBMI();
				if (temp != null && temp.length() > 0
						&& Double.valueOf(temp) > 0) {
					strBmi = temp;
				} else {
					strBmi = "-";
				}
				// Rows alternate background by list position: odd positions use oddRowBackground,
				// even ones white.
				if (position % 2 != 0) {
					color = oddRowBackground;
				} else {
					color = evenRowBackground;
				}

				holder.date.setBackgroundColor(color);
				holder.date.setText(strDate);
				holder.time.setBackgroundColor(color);
				holder.time.setText(strTime);
				holder.weight.setBackgroundColor(color);
				if (strLb.equals("-")) {
					holder.weight.setText(strLb);
				}
				else {
					holder.weight.setText(GewichtCalculations.getCulturedNo(
							getActivity(), Double.valueOf(strLb)));
				}
				holder.bmi.setBackgroundColor(color);
				if (strBmi.equals("-")) {
					holder.bmi.setText(strBmi);
				} else {
					// BMI uses the app language's locale with grouping and one decimal, so 23.46
					// shows as 23.5.
					holder.bmi.setText(String.format(Utilities.getLocale(Constants.LANGUAGE),
							"%,.1f", Double.valueOf(strBmi)));
				}
				holder.layoutArrow.setBackgroundColor(color);
				// Row clicks go to this adapter's onClick.
				holder.layout.setOnClickListener(this);
			}
			return v;
		}

		@Override
		public void onClick(View v) {
			int position = -1;
			if (v.getId() == R.id.weightListRootLayout) {
				// No header views are added to mScaleList, so this position indexes mItems
				// directly; onActivityResult uses it to patch or remove that row.
				position = mScaleList.getPositionForView(v);
			}
			if (position != -1) {
				ScaleMeasurement scaleMeasurement = mItems.get(position).measurement;
				Constants.IS_NEW_TASK = true;
				Constants.activityContext = getActivity();
				Intent weight = new Intent(getActivity(),
						WeightUpdateData.class);
				weight.putExtra("isUpdatedRecord", true);
				weight.putExtra("id",
						scaleMeasurement
								.getScaleMeasurementID());
				weight.putExtra("orientation", 0);
				weight.putExtra("dataListPosition", position);
				weight.putExtra("currentPosition", currentPosition);
				getActivity().startActivityForResult(weight, 1002);
			}
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}
	}

	/**
	 * View references of a LIST row, kept as the row's tag.
	 */
	static class WeightItemHolder {
		TextView date;
		TextView time;
		TextView weight;
		TextView bmi;
		LinearLayout layoutArrow;
		LinearLayout layout;
	}

	/**
	 * Loads a page for the overview, appends it and shows the remembered or current measurement;
	 * an empty result steps currentPosition back by one.
	 */
	private class FetchWeightMeasurementTask
			extends
			AsyncTask<MeasurementParam, Void, ArrayList<ScaleMeasurement>> {
		@Override
		protected ArrayList<ScaleMeasurement> doInBackground(
				MeasurementParam... params) {
			// Up to limit rows from the given id and time; null when the helper is missing.
			if (mGewichtDataHelper != null) {
				return mGewichtDataHelper.getScaleMeasurmentListByMeasurementTime(
						params[0].getId(), params[0].getMeasurementTime(),
						params[0].getLimit());
			}
			return null;
		}

		@Override
		protected void onPostExecute(
				ArrayList<ScaleMeasurement> result) {
			if (result != null && result.size() > 0) {
				// Appended after the rows already loaded.
				mWeightMeasurementList.addAll(result);
				// Only overview-bound requests refresh the overview values; other loads just
				// extend the page.
				if (requestFrom == Enumeration.DataRequestedFrom.OVERVIEW.getValue()
						|| requestFrom == Enumeration.DataRequestedFrom.BOTH.getValue()) {
					// Shows the remembered measurement if it is in the page, otherwise the one at
					// currentPosition.
					if (overViewCurrentMeasurementId != -1) {
						for (ScaleMeasurement scaleMeasure : mWeightMeasurementList) {
							if (scaleMeasure.getScaleMeasurementID() == overViewCurrentMeasurementId) {
								setInitialData(mWeightMeasurementList
										.indexOf(scaleMeasure));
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
				disablePreviousButton();
				// Undoes the increment made by onPreviousClick.
				currentPosition--;
			}
			enableDisableArrows();
			if (mWeightMeasurementList.size() <= 0) {
				hideTextViewForNoData();
			}
			// Reset so later results leave the overview alone until a caller sets it again.
			requestFrom = -1;
		}

	}

	/**
	 * Loads the period ranges for all stored data, rebuilds the tabs and the active mode's range
	 * list, then selects a tab, which reloads the rows and the graph.
	 */
	private class FetchGraphMeasurementTask extends
			AsyncTask<String, Void, ArrayList<GraphData>> {
		@Override
		protected ArrayList<GraphData> doInBackground(String... params) {
			if (mGewichtDataHelper != null) {
				return mGewichtDataHelper.getScaleGraphHeaderRanges(
						Constants.USER_ID, params[0]);
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<GraphData> graphData) {
			// All four lists are cleared, so afterwards only the current mode's list holds ranges.
			if (graphDateClassesForDay == null)
				graphDateClassesForDay = new ArrayList<GraphDateClass>();
			else
				graphDateClassesForDay.clear();
			if (graphDateClassesForWeek == null)
				graphDateClassesForWeek = new ArrayList<GraphDateClass>();
			else
				graphDateClassesForWeek.clear();
			if (graphDateClassesForMonth == null)
				graphDateClassesForMonth = new ArrayList<GraphDateClass>();
			else
				graphDateClassesForMonth.clear();
			if (graphDateClassesForYear == null)
				graphDateClassesForYear = new ArrayList<GraphDateClass>();
			else
				graphDateClassesForYear.clear();

			if (mTabLayout == null)
				mTabLayout = new CenteringTabLayout(getActivity());
			else
				mTabLayout.removeAllTabs();

			final SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			if (graphData != null && graphData.size() > 0) {
				ArrayList<String> weightDates = mGewichtDataHelper
						.getWeightDates(Constants.USER_ID);
				ArrayList<GraphDateClass> dayWisePeriod = new ArrayList<GraphDateClass>();
				// Periods run from the first returned date to now and are built from the stored
				// weight dates.
				dayWisePeriod.addAll(GraphDatalistHelper
						.generateTabLabelsForRecords(currentGraphModeText,
								graphData.get(0).getDate(),
								format.format(Calendar.getInstance().getTime()),
								weightDates));

				// Walked from last to first so range list index and tab index match; the tag keeps
				// the helper's index.
				for (int index = dayWisePeriod.size() - 1; index > -1; index--) {
					if (currentGraphModeText.equals("Day"))
						graphDateClassesForDay.add(dayWisePeriod.get(index));
					else if (currentGraphModeText.equals("Week"))
						graphDateClassesForWeek.add(dayWisePeriod.get(index));
					else if (currentGraphModeText.equals("MONTH"))
						graphDateClassesForMonth.add(dayWisePeriod.get(index));
					else if (currentGraphModeText.equals("Year"))
						graphDateClassesForYear.add(dayWisePeriod.get(index));

					TabLayout.Tab tab = mTabLayout.newTab();
					tab.setTag(index);
					tab.setText(dayWisePeriod.get(index).getShowDate());
					// false adds the tab without selecting it, so the tab listener does not fire
					// while building.
					mTabLayout.addTab(tab, false);
				}

				
				// Tab choice: the last tab after an earlier empty load or when no flag is set;
				// with a data flag set, the remembered tab if it is no greater than the period
				// count.
				if (isNoDataForGraphAndDatalist) {
					lastSelectedTab = dayWisePeriod.size() - 1;
				}
				else if (isRecordUpdatedForGraphAndDatalist) {
					if (lastSelectedTab <= dayWisePeriod.size()) {
						
					}
					else {
						lastSelectedTab = dayWisePeriod.size() - 1;
					}
				}
				else if (isRecordDateUpdated) {
					if (lastSelectedTab <= dayWisePeriod.size()) {
						
					}
					else {
						lastSelectedTab = dayWisePeriod.size() - 1;
					}
				}
				else {
					lastSelectedTab = dayWisePeriod.size() - 1;
				}


				// Selection runs 50 ms later; lastSelectedTab is then clamped to the tab count, so
				// 5 with 5 tabs becomes 4.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						
						if (lastSelectedTab >= mTabLayout.getTabCount()) {
							lastSelectedTab = mTabLayout.getTabCount() - 1;
						}

						log.info( TAG +  " FetchGraphMeasurementTask - lastSelectedTab:" + lastSelectedTab + "/" 
								+ mTabLayout.getTabCount() );

						if (lastSelectedTab < mTabLayout.getTabCount() && mTabLayout.getTabCount() > 0) {
							if (lastSelectedTab < 0) {
								lastSelectedTab = 0;
							}
							// Selecting fires the tab listener, which loads the data-list rows for
							// that period.
							mTabLayout.getTabAt(lastSelectedTab).select();
						}
						// fillData redraws the graph for the same tab.
						isGraphReset = true;
						fillData(currentSelectedGraph);
					}
				}, 50);
				isNoDataForGraphAndDatalist = false;
			} else {
				// No graph data: series and labels cleared, the chart repainted and the footer
				// button hidden.
				isNoDataForGraphAndDatalist = true;
				lastSelectedTab = 0;
				graphDatas.clear();
				mCurrentSeries.clear();
				mRenderer.clearXTextLabels();
				mRenderer.clearYTextLabels();
				mChart.repaint(); 
				mFooterButton.setVisibility(View.GONE);
				mLayoutWhite.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Loads the points for one GraphDataClass, then fills the series and both axes and repaints.
	 */
	private class FetchGraphDataTask extends
			AsyncTask<GraphDataClass, Void, ArrayList<GraphData>> {
		/**
		 * Holds the request so onPostExecute can read its mode; the parameter there has the same
		 * name, so this.graphData is used.
		 */
		private GraphDataClass graphData = null;

		@Override
		protected ArrayList<GraphData> doInBackground(GraphDataClass... params) {
			if (mGewichtDataHelper != null) {
				graphData = params[0];
				return mGewichtDataHelper.getChartGraphData(params[0].getType(), params[0].getCurrentGraphMode(), params[0].getGraphType(), params[0].getStartDate(), params[0].getEndDate());
			}else{
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<GraphData> graphData) {
			if (graphDatas == null)
				graphDatas = new ArrayList<GraphData>();

			if (mCurrentSeries == null) {
				mCurrentSeries = new TimeSeries("Dates");
				mDataset.addSeries(mCurrentSeries);
			}

			// The series is cleared even when nothing came back, leaving an empty chart.
			graphDatas.clear();
			mCurrentSeries.clear();


			if (graphData != null && graphData.size() > 0) {
				graphDatas.addAll(graphData);
				// Forces a full relabel for this data.
				isGraphReset = true; 
				setXAxisLabels(graphDatas, this.graphData.getType()); 
				setYAxisLabels(graphDatas, this.graphData.getType()); 

				dateLabels = mRenderer.getXTextLabelLocations();
				Arrays.sort(dateLabels); 
			}

			// onPostExecute already runs on the main thread; the chart is redrawn in both cases.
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
     * Replaces the overview page with every measurement in a date range and tries to keep the same
     * measurement shown.
     */
    private class FetchWeightMeasurementTaskBetweenDates extends AsyncTask<GraphDateClass, Void, ArrayList<ScaleMeasurement>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<ScaleMeasurement> doInBackground(GraphDateClass... passedVariables) {
            ArrayList<ScaleMeasurement> scaleMeasurmentList = null;
            if (mGewichtDataHelper != null) {
                // -1 is passed as the limit, unlike the 50 used for list rows.
                scaleMeasurmentList = mGewichtDataHelper.getScaleMeasurmentListFromStartDateToEndDate(passedVariables[0].getStartDate(), passedVariables[0].getEndDate(), -1);
            }
            return scaleMeasurmentList;
        }

        @Override
        protected void onPostExecute(ArrayList<ScaleMeasurement> catagoriesList) {
            if (catagoriesList != null && catagoriesList.size() > 0) {
                int loadedCount = catagoriesList.size();
                if (mWeightMeasurementList == null) {
                    mWeightMeasurementList = new ArrayList<>();
                }
                mWeightMeasurementList.clear();
                mWeightMeasurementList.addAll(catagoriesList);
                boolean isEquals = false;
                // If the remembered id is found, the position moves to it.
                for (ScaleMeasurement scale : mWeightMeasurementList)                     //Iterating all Measurements
                {
                    if (scale.getScaleMeasurementID() == overViewCurrentMeasurementId) {
                        isEquals = true;
                        currentPosition = mWeightMeasurementList.indexOf(scale);
                        setInitialData(mWeightMeasurementList.indexOf(scale));
                        break;
                    }
                }
                // Otherwise one result shows index 0; with more, a nonzero position steps one
                // toward newer and is capped, so position 4 with 3 loaded becomes 3, then 2.
                if (!isEquals) {
                    if (loadedCount == 1) {
                        currentPosition = 0;
                    } else if (loadedCount > 1 && currentPosition != 0) {
                        currentPosition = currentPosition - 1;
                        if (currentPosition >= loadedCount)
                            currentPosition = loadedCount - 1;
                    }
                    setInitialData(currentPosition);
                }
            } else {
                // An empty range sets the stored count to 0 and leaves the page as it was.
                noOfMeasurements = 0;
            }
            enableDisableArrows();

            if (mWeightMeasurementList.size() <= 0) {
                hideTextViewForNoData();
            }
            requestFrom = -1;
        }


    }

    /**
     * Counts the measurements in a tab range, then loads its first 50 rows, or clears the rows
     * when there are none.
     */
    private class FetchCountOfWeightMeasurementTaskForDatalistByDate extends AsyncTask<GraphDateClass, Void, Integer> {

        GraphDateClass graphDateClass =null;

        @Override
        protected Integer doInBackground(GraphDateClass... passedVariables) {
            Integer count = 0;
            if (mGewichtDataHelper != null) {
                 // A copy of the range is kept for the follow-up task; it stays null if the helper
                 // is missing.
                 graphDateClass = new GraphDateClass();
                graphDateClass.setStartDate(passedVariables[0].getStartDate());
                graphDateClass.setEndDate(passedVariables[0].getEndDate());
                String startDate = passedVariables[0].getStartDate();
                String endDate = passedVariables[0].getEndDate();
                if (startDate != null && endDate != null && !startDate.equals("") && !endDate.equals("")) {
                    count = mGewichtDataHelper.countScaleMeasurmentsFromStartDateToEndDate(startDate, endDate);
                }
            }
            return count;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Stored for setFooterView.
            datalistTotalMeasurements = result;
            if (datalistTotalMeasurements > 0) {
                FetchWeightMeasurementInitialTaskForDatalist task = new FetchWeightMeasurementInitialTaskForDatalist();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);
            } else {
                clearWeightItems();
                mAdapter.notifyDataSetChanged();
                setFooterView();
            }
        }
    }

    /**
     * Replaces the data-list rows with up to 50 rows of the range.
     */
    private class FetchWeightMeasurementInitialTaskForDatalist extends AsyncTask<GraphDateClass, Void, ArrayList<ScaleMeasurement>> {

        @Override
        protected ArrayList<ScaleMeasurement> doInBackground(GraphDateClass... passedVariables) {
            ArrayList<ScaleMeasurement> scaleMeasurmentList = null;
            if (mGewichtDataHelper != null) {
                if (passedVariables[0].getStartDate() != null && passedVariables[0].getEndDate() != null
                        && !passedVariables[0].getStartDate().equals("") && !passedVariables[0].getEndDate().equals("")) {
                    scaleMeasurmentList = mGewichtDataHelper.getScaleMeasurmentListFromStartDateToEndDate(passedVariables[0].getStartDate(), passedVariables[0].getEndDate(), 50);
                }
            }
            return scaleMeasurmentList;
        }

        @Override
        protected void onPostExecute(ArrayList<ScaleMeasurement> catagoriesList) {
            // Rows are cleared even when the result is empty.
            clearWeightItems();
            if (catagoriesList != null && catagoriesList.size() > 0) {
                addWeightItems(catagoriesList);
            }
            // The adapter refresh is posted to mHandler and runs after this callback.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
            setFooterView();
        }


    }


    /**
     * Appends up to 50 older rows for the footer's range; an empty result changes nothing.
     */
    private class FetchWeightMeasurementTaskForDatalistByDate extends AsyncTask<GraphDateClass, Void, ArrayList<ScaleMeasurement>> {
        @Override
        protected ArrayList<ScaleMeasurement> doInBackground(GraphDateClass... passedVariables) {
            ArrayList<ScaleMeasurement> scaleMeasurmentList = null;
            if (mGewichtDataHelper != null) {
                String startDate = passedVariables[0].getStartDate();
                String endDate = passedVariables[0].getEndDate();
                if (startDate != null && endDate != null && !startDate.equals("") && !endDate.equals("")) {
                    scaleMeasurmentList = mGewichtDataHelper.getScaleMeasurmentListFromStartDateToEndDate(startDate, endDate, 50);
                }
            }
            return scaleMeasurmentList;
        }

        @Override
        protected void onPostExecute(ArrayList<ScaleMeasurement> catagoriesList) {
            if (catagoriesList != null && catagoriesList.size() > 0) {
                for (ScaleMeasurement scale : catagoriesList) {
                    mWeightItems.add(new WeightItem(scale, WeightItem.LIST));
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
                // all measurements loaded: the "show more" button is hidden, the footer stays for
                // the next range
                setFooterView();
            }
        }
    }

}
