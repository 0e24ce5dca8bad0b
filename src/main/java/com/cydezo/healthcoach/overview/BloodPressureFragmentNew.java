/*
 * Shows blood pressure data as one ListView: three fixed rows (an overview card, a chart with
 * period tabs and the list column header), then one row per stored measurement. Data comes from
 * BlutDruckDataHelper through AsyncTasks. FetchGraphMeasurementTask builds the period tabs.
 * Selecting a tab counts and loads that period's list rows and calls fillData, whose
 * FetchGraphDataTask fills the chart series and axis labels. The overview card pages through
 * mBloodPressureMeasurementList in pages of ten, index 0 being the newest, and its arrows
 * re-select the tab holding the shown measurement. The fixed rows are inflated by the adapter's
 * getView, which starts their setup and first loads, while bus events and entry-screen results
 * update or rebuild the cached data.
 */
package com.cydezo.healthcoach.overview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.healthcoach.controls.CenteringTabLayout;
import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.util.Enumeration;
import com.cydezo.common.utility.graphHelper.GraphDateClass;
import com.obbetia.connect.healthmanager.core.util.Utilities;

import de.elmetix.healthcoach.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.achartengine.GraphicalView;
import org.achartengine.model.AnnotationSeries;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import android.graphics.Paint;
import android.widget.AdapterView;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.google.android.material.tabs.TabLayout;
import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.util.SeriesItem;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.common.utility.graphHelper.GraphDataClass;
import java.util.Date;
import org.achartengine.util.MathHelper;
import android.util.DisplayMetrics;
import android.content.Intent;
import android.graphics.Color;
import java.util.Collections;
import com.cydezo.common.utility.helperClass.callbacks.OverviewDataUpdateEvent;
import com.squareup.otto.Subscribe;
import com.dalnenor.bleapi.events.BloodpressureConnectionStatus;
import java.util.Arrays;

/**
 * Implements OnClickListener so the add button and both overview arrow layouts can register the
 * fragment itself; onClick dispatches on the view id.
 */
public class BloodPressureFragmentNew extends Fragment implements OnClickListener {

	private static final String TAG = "BloodPressureFragmentNew";
	private final Logger log = LoggerFactory.getLogger(BloodPressureFragmentNew.class);
	/**
	 * Root view inflated in onCreateView; the connection row, the sticky header and the list are
	 * looked up from it, so it must be assigned before those lookups.
	 */
	private View bloodpressureFragment= null;

	/**
	 * Grade keys as returned by getBloodPressureWhoGrade; setInitialData compares the same strings
	 * to pick the status text shown in the overview card.
	 */
	public final static String NORMAL = "Normal";
	public final static String HIGHNORMAL = "HighNormal";
	public final static String GRADE1 = "Grade1";
	public final static String GRADE2 = "Grade2";
	public final static String GRADE3 = "Grade3";
	public final static String OPTIMUM = "Optimal";

	private ImageButton addRecord;
	/**
	 * Filled after each chart load that returns data, with the renderer's x text label positions
	 * sorted ascending.
	 */
	private Double[] dateLabels;
	private BloodPressureListAdapter mAdapter;
	/**
	 * The data header, graph and overview layouts are set by the adapter when it first inflates
	 * the matching fixed row, so they stay null until the list has drawn that row.
	 */
	private LinearLayout mDataHeaderLayout;
	private LinearLayout mGraphLayout;
	private LinearLayout mLayoutWhite;
	private LinearLayout mOverviewLayout;
	private TextView tvPulse;

	/**
	 * Labels for the type and mode spinners. ArrayAdapter built from an array works on that same
	 * array, so rewriting entries in initializeGraphArray and calling notifyDataSetChanged
	 * relabels the spinners. Indexes match the positions handled in the listeners: type 0 is Sys /
	 * Dia and 1 adds pulse; mode 0 is Day, 1 Week, 2 Month and 3 Year.
	 */
	private String[] mGraphType = new String[2];
	private String[] mGraphMode = new String[4];
	private Spinner spinnerBloodpressureGraphMode = null;
	private Spinner spinnerBloodpressureGraphType = null;
	private LinearLayout graphLayout = null;
	private CenteringTabLayout mTabLayout = null;
	private ArrayAdapter<String> spinnerBloodpressureGraphModeAdapter = null;
	private ArrayAdapter<String> spinnerBloodpressureGraphTypeAdapter = null;
	/**
	 * Date ranges of the chart tabs, one list per mode, where entry i is the range of tab i.
	 * FetchGraphMeasurementTask clears all four lists and refills only the one of the current
	 * mode. fillData, selectTab, the footer click and the label code read the entry at currentTab.
	 */
	private ArrayList<GraphDateClass> graphDateClassesForDay = null;
	private ArrayList<GraphDateClass> graphDateClassesForWeek = null;
	private ArrayList<GraphDateClass> graphDateClassesForMonth = null;
	private ArrayList<GraphDateClass> graphDateClassesForYear = null;
	/**
	 * Chart model shared by initChart, setXAxisLabels, setYAxisLabels and setZoomData;
	 * FetchGraphDataTask clears the series and refills them before the chart is repainted.
	 */
	private XYMultipleSeriesDataset mDataset = null;
	private XYMultipleSeriesRenderer mRenderer = null;
	private GraphicalView mChart = null;
	private TimeSeries mDiastolicSeries = null;
	private XYSeriesRenderer mDiastolicRenderer = null;
	private TimeSeries mSystolicSeries = null;
	private XYSeriesRenderer mSystolicRenderer = null;
	private TimeSeries mPulseSeries = null;
	private XYSeriesRenderer mPulseRenderer = null;
	private AnnotationSeries mAnnotationSeries = null;

	/**
	 * currentSelectedGraph holds one of these two texts; the type spinner switches it,
	 * setSpinnerGraphType maps it back to position 0 or 1, and FetchGraphDataTask shows the pulse
	 * caption only for the second.
	 */
	private final String SYS_DIA = "Sys / Dia";
	private final String SYS_DIA_PULSE = "Sys / Dia + Pulse";
	private String currentSelectedGraph = "Sys / Dia";
	/**
	 * Named mode numbers; the methods below compare currentGraphMode and fromWhichGraph with
	 * literal values, so changing these constants alone changes no behaviour.
	 */
	private final int GRAPHWEEK = 1;
	private final int GRAPHDAY = 0;
	private final int GRAPHMONTH = 2;
	private final int GRAPHYEAR = 3;
	private final int GRAPHNONE = -1;
	private final int GRAPHDAYDURATION = 4;
	/**
	 * Chooses which visible window setZoomData applies inside a mode, e.g. 1 or 4 in mode 0 and 0
	 * or 2 in mode 1; it is only assigned here.
	 */
	private int fromWhichGraph = 0;
	/**
	 * Three parallel mode texts. currentGraphType is sent to getBloodpressureGraphHeaderRanges
	 * when the tabs are rebuilt, currentGraph picks the label branch in setXAxisLabels and
	 * setXLabelsAfterChange, and currentGraphModeText picks the tab range list and is the type
	 * sent with each chart query. Month is written "MONTH" wherever these texts name it, so
	 * comparisons must use that spelling.
	 */
	private String currentGraphType = "Day";
	private String currentGraph = "Week";
	private String currentGraphModeText = "Week";
	/**
	 * Mode number sent with each chart query and tested by the label and zoom code; the mode
	 * spinner first sets it to its position and a worker thread then replaces it with -1, or with
	 * 2 for Year.
	 */
	private int currentGraphMode = -1;
	/**
	 * Screen width in pixels divided by 320, set in onCreateView before any chart code runs. Line
	 * widths, paddings and margins are multiplied by it: a 1080-pixel-wide screen gives 3.375, so
	 * a line width of 2 becomes 6.75.
	 */
	private float multiplicationFactor = 0.0F;
	/**
	 * Data of the last chart load, kept so setXLabelsAfterChange can rebuild the x labels after a
	 * date format change without querying again.
	 */
	private ArrayList<GraphData> graphDatas = new ArrayList<GraphData>();
	/**
	 * When true, the Day branch of setXAxisLabels and every branch of setZoomData keep the current
	 * x range; it is only assigned here.
	 */
	private boolean isNotificationReceived = false;
	/**
	 * True asks the next setXAxisLabels call to rebuild labels and the visible range from the
	 * tab's dates; setXAxisLabels clears it, and while it is false setZoomData moves the window
	 * instead.
	 */
	private boolean isGraphReset = true;
	/**
	 * lastSelectedTab is the index FetchGraphMeasurementTask selects after rebuilding the tabs and
	 * is stored by selectTab; currentTab is the active tab and also the index of its entry in the
	 * range lists.
	 */
	private int lastSelectedTab = 0;
	private int currentTab = 0;

	private TextView tvModuleName = null;
	private TextView tvMeasurementTimestamp = null;
	private TextView tvSys = null;
	private TextView tvCurrentBPSysValue = null;
	private TextView tvDia = null;
	private TextView tvCurrentBPDiaValue = null;
	private TextView tvCurrentWHOValue = null;
	private TextView tvCurrentPulseValue = null;
	private TextView tvCurrentPulseText = null;
	private TextView tvBloodPressureDataListDate = null;
	private TextView tvBloodPressureDataListSys = null;
	private TextView tvBloodPressureDataListDia = null;
	private TextView tvBloodPressureDataListPulse = null;
	private TextView tvBloodPressureDataListDateForStickyHeader = null;
	private TextView tvBloodPressureDataListSysForStickyHeader = null;
	private TextView tvBloodPressureDataListDiaForStickyHeader = null;
	private TextView tvBloodPressureDataListPulseForStickyHeader = null;
	private ImageView imgBloodPressurePrevious = null;
	private ImageView imgBloodPressureNext = null;
	private LinearLayout layoutBloodPressurePrevious = null;
	private LinearLayout layoutBloodPressureNext = null;
	private ImageView ivCurrentWHOBackground = null;
	private ImageView ivCurrentWHOPercentage = null;
	private Typeface mDigitalTypeFace = null;
	private BlutDruckDataHelper mBlutDruckDataHelper = null;
	/**
	 * Created with the looper of the thread that constructs the fragment; used to post adapter
	 * refreshes and the delayed tab selections after arrow clicks.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Guards both spinner listeners: the first type-spinner callback only moves the mode spinner
	 * to Week and clears this flag, and the mode listener ignores callbacks while it is true.
	 */
	private boolean isFirstTime = true;
	/**
	 * Values of the measurement shown in the overview card, written by setInitialData before the
	 * texts and grade marker are set.
	 */
	private int sys = 0;
	private int dia = 0;
	private int puls = 0;
	private String grade = "";
	/**
	 * Last stored measurement time as read by onOverviewDataUpdate or initOverviewLayout; it
	 * bounds the first overview page and the reload after a data update.
	 */
	private String strLastTimestamp = "";
	/**
	 * Overview cache: index 0 is the newest loaded measurement, and
	 * FetchBloodPressureMeasurementTask appends each older page of ten at the end. currentPosition
	 * indexes into it and the update and delete handling in onActivityResult patches it.
	 */
	private ArrayList<BPMeasurements> mBloodPressureMeasurementList = new ArrayList<BPMeasurements>();
	/**
	 * Number of measurements in the active tab's period, from the count task; setFooterView
	 * compares the loaded list rows with it to show or hide the more button.
	 */
	private int datalistTotalMeasurements = 0;
	/**
	 * Index in mBloodPressureMeasurementList of the measurement in the overview card; 0 is the
	 * newest, the Previous arrow raises it and Next lowers it.
	 */
	private int currentPosition = 0;
	private View mDatalistFooterview = null;
	private final int OVERVIEW_RECORDS_LIMIT = 10;

	private final int RECORDS_LIMIT = 50;
	/**
	 * Tells FetchBloodPressureMeasurementTask whether to refresh the overview card (OVERVIEW or
	 * BOTH); both overview fetch tasks reset it to -1 when they finish.
	 */
	private int requestFrom = -1;
	/**
	 * Total number of stored measurements per the helper; enableDisableArrows disables Previous
	 * when currentPosition + 1 equals it, and the update and delete paths in onActivityResult
	 * adjust it by one per change.
	 */
	private int noOfMeasurements = 0;

	/**
	 * Resource ids per band, index 0 for the lowest band up to 5 for the highest, in the order of
	 * the nested checks in getColorForStatus and getImageForStatus; filled by
	 * initializeStatusColors.
	 */
	private int[] bloodPressureWHOColors = new int[6];
	private int[] bloodPressureWHOImages = new int[6];
	private BleApi mBleApi = null;
	/**
	 * ID of the measurement to show again after a reload, or -1 for none; set by
	 * onOverviewDataUpdate and reset when the user steps past the cache or adds a record.
	 */
	private int overViewCurrentMeasurementId = -1;
	/**
	 * Set when a data update or an edited record triggers a tab rebuild; together with
	 * isRecordDateUpdated it lets a reselect of the same tab reload it and lets
	 * FetchGraphMeasurementTask keep lastSelectedTab.
	 */
	private boolean isRecordUpdatedForGraphAndDatalist = false;

	/**
	 * Rows of the list adapter. The OVERVIEW, GRAPH and LIST_HEADER items added in onCreateView
	 * sit at indexes 0 to 2, and every later item is a LIST row holding a measurement.
	 * clearBloodPressureItems, setFooterView and the footer click rely on those three leading
	 * items.
	 */
	private List<BloodPressureItem> mBloodPressureItems = new ArrayList<BloodPressureFragmentNew.BloodPressureItem>();

	private boolean isRecordDateUpdated = false;
	/**
	 * True until the first tab rebuild that finds data, and again after a rebuild without data;
	 * while true the rebuild selects the last tab.
	 */
	private boolean isNoDataForGraphAndDatalist = true;

	/**
	 * Button whose click jumps the list back to row 0; the scroll listener hides it on every
	 * scroll callback.
	 */
	private ImageView imgScrollToTop = null;

	private TextView tvLastConnectedDeviceText;
	private TextView tvLastConnectedDeviceTimestamp;

	private ImageView imgLastConnectedDeviceIndicator;

	private RelativeLayout connectionStatusLayoutBloodpressure;

	/**
	 * Holds the connection keys read by setConnectionStatus, showSelectedBloodpressureDevices and
	 * the connection event handler: ConnectionStatusBP, LastConnectionTimeStampBP,
	 * LastConnectedDeviceNameBP and LastConnectedDeviceMacBP.
	 */
	private SharedPreferences sharedPreferences;

	/**
	 * Sticky copy of the list column header, placed outside the list; the scroll listener shows it
	 * once the overview and chart rows have scrolled away.
	 */
	private LinearLayout mDataGridHeader;

	private ListView mBloodPressureList;

	private TextView mFooterButton;

	/**
	 * Runs from onCreateView after bloodpressureFragment is inflated. The click handler reads
	 * mBloodPressureList only when clicked, by which time onCreateView has assigned it.
	 */
	private void initializeConnectionStatusVariables() {
		connectionStatusLayoutBloodpressure = (RelativeLayout) bloodpressureFragment
				.findViewById(R.id.connectionStatusLayoutBloodpressure);

		tvLastConnectedDeviceText = (TextView) bloodpressureFragment.findViewById(R.id.tvLastConnectedDeviceText);
		tvLastConnectedDeviceTimestamp = (TextView) bloodpressureFragment.findViewById(R.id.tvLastConnectedDeviceTimeStamp);
		imgLastConnectedDeviceIndicator = (ImageView) bloodpressureFragment.findViewById(R.id.imgConnectionIndicatorDevice);

		mDataGridHeader = (LinearLayout) bloodpressureFragment.findViewById(R.id.dataGridHeader);
		imgScrollToTop = (ImageView) bloodpressureFragment.findViewById(R.id.img_scroll_to_top);

		// Must run after mDataGridHeader is found, since the sticky column titles are looked up
		// inside it.
		initializeStickyDataListVariable();

		// Both start hidden; the scroll listener in onCreateView decides when the sticky header
		// appears.
		mDataGridHeader.setVisibility(View.GONE);
		imgScrollToTop.setVisibility(View.GONE);
		imgScrollToTop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				mBloodPressureList.setSelection(0);
			}
		});
	}

	/**
	 * Called by the adapter when the list header row is inflated, after mDataHeaderLayout is set;
	 * binds the four column titles and fills their texts.
	 */
	private void initializeDatalistVariables() {

		tvBloodPressureDataListDate = (TextView) mDataHeaderLayout.findViewById(R.id.tvBloodPressureDataListDate);
		tvBloodPressureDataListSys = (TextView) mDataHeaderLayout.findViewById(R.id.tvBloodPressureDataListSys);
		tvBloodPressureDataListDia = (TextView) mDataHeaderLayout.findViewById(R.id.tvBloodPressureDataListDia);
		tvBloodPressureDataListPulse = (TextView) mDataHeaderLayout.findViewById(R.id.tvBloodPressureDataListPulse);

		updateViewForDataList();
	}

	/**
	 * Binds the same four column titles inside the sticky header so both headers can be relabelled
	 * together on a language change.
	 */
	private void initializeStickyDataListVariable() {

		tvBloodPressureDataListDateForStickyHeader = (TextView) mDataGridHeader
				.findViewById(R.id.tvBloodPressureDataListDate);
		tvBloodPressureDataListSysForStickyHeader = (TextView) mDataGridHeader
				.findViewById(R.id.tvBloodPressureDataListSys);
		tvBloodPressureDataListDiaForStickyHeader = (TextView) mDataGridHeader
				.findViewById(R.id.tvBloodPressureDataListDia);
		tvBloodPressureDataListPulseForStickyHeader = (TextView) mDataGridHeader
				.findViewById(R.id.tvBloodPressureDataListPulse);

		updateViewForStickyHeader();
	}

	/**
	 * Builds the footer row before the list is looked up; with attachToRoot false the view is not
	 * added to a parent here, and onCreateView adds it to the list afterwards. The footer holds a
	 * more button and a white filler, and setFooterView shows one or the other.
	 */
	private void initializeDataListingVariables() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDatalistFooterview = inflater.inflate(R.layout.footer_layout, mBloodPressureList, false);
		mFooterButton = (TextView) mDatalistFooterview.findViewById(R.id.tvFooterView);
		mLayoutWhite = (LinearLayout) mDatalistFooterview.findViewById(R.id.layoutWhite);

		mDatalistFooterview.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Loads the measurements older than the last one listed, within the current graph period
				if (mBloodPressureItems.size() > 3) {
					SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
					GraphDateClass gdc = new GraphDateClass();
					Calendar c = Calendar.getInstance();

					try {
						// Upper bound of the next page: the last listed row's time minus one
						// second, so a query ending there does not return that row again. If
						// parsing fails the calendar keeps the current time.
						c.setTime(dateformat.parse(mBloodPressureItems.get(mBloodPressureItems.size() - 1).measurement
								.getMeasurementTime()));
						// Calendar carries a negative second into the minute, so 10:15:00 becomes
						// 10:14:59.
						c.set(Calendar.SECOND, c.get(Calendar.SECOND) - 1);
					} catch (ParseException e) {
						e.printStackTrace();
					}

					// The end bound is written back in the same seconds pattern the stored times
					// use.
					gdc.setEndDate(dateformat.format(c.getTime()));

					// The lower bound is the start of the active tab's period, so paging stays
					// inside the tab shown; the mode texts compared here must match
					// currentGraphModeText exactly, including "MONTH".
					if (currentGraphModeText.equals("Day")) {

						gdc.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());

					} else if (currentGraphModeText.equals("Week") && graphDateClassesForWeek.size() > currentTab) {
						gdc.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
					} else if (currentGraphModeText.equals("MONTH")) {
						gdc.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());

					} else if (currentGraphModeText.equals("Year")) {
						gdc.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());
					}

					// The page query runs only with both bounds non-empty; its rows are appended
					// by FetchBloodPressureMeasurementTaskForDatalistByDate.
					if (gdc.getStartDate() != null && gdc.getEndDate() != null && !gdc.getStartDate().equals("")
							&& !gdc.getEndDate().equals("")) {
						new FetchBloodPressureMeasurementTaskForDatalistByDate()
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gdc);
					}
				}
			}
		});
	}

	/**
	 * Inflates the root, prepares services and the list; the overview, chart and header rows are
	 * built later by the adapter when the list first draws them, and that is where the first data
	 * loads start.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		bloodpressureFragment = inflater.inflate(R.layout.bloodpressure_fragment, container, false);
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// BLE setup runs only on devices reporting the BLE feature; if Bluetooth is off or
		// unsupported the exception is logged, mBleApi stays null and the rest of the screen still
		// loads.
		if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

			try {
				// Initialize the instance.
				mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
				mBleApi.setScaleDataTransferMode(0);
			} catch (BleNotEnableException e) {
				// Bluetooth is not enabled on the device
				log.error("Ble feature is not enabled.", e);
				e.printStackTrace();
			} catch (BleNotSupportedException e) {
				// Bluetooth not supported on the device
				log.error("Ble feature is not supported.", e);
				e.printStackTrace();
			}
		}

		// Computed before the chart row can be bound, because initChart and setRenderingStyle
		// scale line widths and margins by it.
		multiplicationFactor = getMultiplicationFactor();

		// Data helper used by every fetch task; onResume creates a new one if it is null.
		mBlutDruckDataHelper = new BlutDruckDataHelper(getActivity());

		sharedPreferences = getActivity().getSharedPreferences("ConnectionPreferences",
				Activity.MODE_PRIVATE);

		// Loaded once here and applied to the four value fields of the overview card in
		// initializeOverviewVariables.
		mDigitalTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/digital-7.ttf");
		// Fills the band color and image tables before any overview row can be bound.
		initializeStatusColors();

		initializeConnectionStatusVariables();

		initializeDataListingVariables();

		// The three fixed items must be at indexes 0, 1 and 2 in this order; the adapter picks the
		// overview, chart and header layouts from their view types.
		mBloodPressureItems.add(new BloodPressureItem(null, BloodPressureItem.OVERVIEW));
		mBloodPressureItems.add(new BloodPressureItem(null, BloodPressureItem.GRAPH));
		mBloodPressureItems.add(new BloodPressureItem(null, BloodPressureItem.LIST_HEADER));

		mBloodPressureList = (ListView) bloodpressureFragment.findViewById(R.id.bloodpressureList);
		// The footer is added before setAdapter, the order older ListView versions require. It
		// starts with the filler visible and the more button hidden until the first count arrives.
		mBloodPressureList.addFooterView(mDatalistFooterview);
		mFooterButton.setVisibility(View.GONE);
		mLayoutWhite.setVisibility(View.VISIBLE);

		mBloodPressureList.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The sticky header shows once the overview and graph rows are scrolled away
				if (firstVisibleItem > 1) {
					mDataGridHeader.setVisibility(View.VISIBLE);
				} else {
					mDataGridHeader.setVisibility(View.GONE);
				}
				// Hidden again on every scroll callback, whatever the scroll position.
				imgScrollToTop.setVisibility(View.GONE);
			}
		});

		mAdapter = new BloodPressureListAdapter(getActivity(), mBloodPressureItems);
		mBloodPressureList.setAdapter(mAdapter);
		// BOTH lets the first overview fetch, started when the adapter binds the overview row,
		// fill the overview card.
		requestFrom =  com.cydezo.util.Enumeration.DataRequestedFrom.BOTH
				.getValue();

		Utilities.updateToolbar(getActivity(), 1);

		return bloodpressureFragment;
	}

	/**
	 * Binds the overview card views inside mOverviewLayout; called by initOverviewLayout each time
	 * the overview row is inflated. The fragment's onClick handles the add button and both arrow
	 * layouts.
	 */
	private void initializeOverviewVariables() {

		tvModuleName = (TextView) mOverviewLayout.findViewById(R.id.tvModuleName);
		tvMeasurementTimestamp = (TextView) mOverviewLayout.findViewById(R.id.tvBPCurrentTimestamp);
		addRecord=(ImageButton)mOverviewLayout.findViewById(R.id.button_add);

		tvSys = (TextView) mOverviewLayout.findViewById(R.id.tvSys);
		tvCurrentBPSysValue = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentBPSysValue);
		tvDia = (TextView) mOverviewLayout.findViewById(R.id.tvDia);
		tvCurrentBPDiaValue = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentBPDiaValue);
		tvCurrentWHOValue = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentWHOValue);
		tvCurrentPulseValue = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentPulseValue);

		tvCurrentPulseText = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentPulseText);

		imgBloodPressurePrevious = (ImageView) mOverviewLayout.findViewById(R.id.imgBloodPressurePrevious);
		imgBloodPressureNext = (ImageView) mOverviewLayout.findViewById(R.id.imgBloodPressureNext);
		layoutBloodPressurePrevious = (LinearLayout) mOverviewLayout.findViewById(R.id.layoutBloodPressurePrevious);
		layoutBloodPressureNext = (LinearLayout) mOverviewLayout.findViewById(R.id.layoutBloodPressureNext);
		ivCurrentWHOPercentage = (ImageView) mOverviewLayout.findViewById(R.id.ivCurrentWHOPercent);
		ivCurrentWHOBackground = (ImageView) mOverviewLayout.findViewById(R.id.ivCurrentWHOBackground);

		tvCurrentBPSysValue.setTypeface(mDigitalTypeFace);
		tvCurrentBPDiaValue.setTypeface(mDigitalTypeFace);
		tvCurrentPulseValue.setTypeface(mDigitalTypeFace);
		tvCurrentWHOValue.setTypeface(mDigitalTypeFace);

		addRecord.setOnClickListener(this);

		layoutBloodPressurePrevious.setOnClickListener(this);
		layoutBloodPressureNext.setOnClickListener(this);

	}

	/**
	 * List entry: a view type plus, for LIST rows, the measurement it shows; the three fixed items
	 * carry a null measurement.
	 */
	private class BloodPressureItem implements Comparable<BloodPressureItem> {
		public static final int OVERVIEW = 0;
		public static final int GRAPH = 1;
		public static final int LIST_HEADER = 2;
		public static final int LIST = 3;

		/**
		 * Number of fixed leading items (overview, chart, header) ahead of the LIST rows.
		 */
		public static final int DEFAULT_SIZE = 3;

		/**
		 * getViewTypeCount returns this, so every viewType must lie between 0 and LIST for
		 * ListView's view recycling.
		 */
		public static final int NUMBER_OF_VIEWS = LIST + 1;

		public BPMeasurements measurement;
		public int viewType;

		public BloodPressureItem(BPMeasurements measurement, int viewType) {
			this.measurement = measurement;
			this.viewType = viewType;
		}

		/**
		 * Orders LIST items newest first: the result is the other item's time minus this item's,
		 * in whole seconds. Example: this at 1,600 s and another at 1,000 s gives -600, so this
		 * sorts first. Dividing by 1000 before subtracting keeps the difference within int range
		 * for spans up to about 68 years. Against a non-LIST item it returns 1, and
		 * this.measurement must not be null when another is a LIST item.
		 */
		@Override
		public int compareTo(BloodPressureItem another) {
			if (another.viewType == LIST) {
				return (int) (another.measurement.getMeasurementTimeStamp() / 1000L - this.measurement
						.getMeasurementTimeStamp() / 1000L);
			} else {
				return 1;
			}
		}
	}

	/**
	 * Called from initFilterGraphDataListLayout when the chart row is inflated and again after a
	 * record is added. It creates fresh tab range lists, wires the tab and spinner listeners, and
	 * through initializeChart builds the chart model on the first call, which also starts the
	 * first tab load.
	 */
	private void initializeGraphVariables() {
		initializeGraphArray();

		graphDateClassesForDay = new ArrayList<GraphDateClass>();
		graphDateClassesForWeek = new ArrayList<GraphDateClass>();
		graphDateClassesForMonth = new ArrayList<GraphDateClass>();
		graphDateClassesForYear = new ArrayList<GraphDateClass>();

		// Pulse caption above the chart; FetchGraphDataTask shows it only when the Sys / Dia +
		// Pulse graph has data.
		tvPulse = (TextView) mGraphLayout.findViewById(R.id.tvPulse);
		tvPulse.setVisibility(View.GONE);
		graphLayout = (LinearLayout) mGraphLayout
				.findViewById(R.id.graphLayout);

		mTabLayout = (CenteringTabLayout) mGraphLayout
				.findViewById(R.id.slidingTabsBloodpressure);
		// Selecting a tab loads its chart and list through selectTab; the tab index doubles as the
		// index into the current mode's range list.
		mTabLayout
				.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

					@Override
					public void onTabSelected(TabLayout.Tab tab) {
						currentTab = Integer.valueOf(tab.getPosition());
						selectTab(currentTab);
					}

					@Override
					public void onTabUnselected(TabLayout.Tab tab) {

					}

					// A plain reselect does nothing; after an edit or data update the same index
					// may cover different data, so it is reloaded once and both flags are cleared.
					@Override
					public void onTabReselected(TabLayout.Tab tab) {
						if (isRecordDateUpdated
								|| isRecordUpdatedForGraphAndDatalist) {
							selectTab(currentTab);
							isRecordDateUpdated = false;
							isRecordUpdatedForGraphAndDatalist = false;
						}
					}
				});

		spinnerBloodpressureGraphMode = (Spinner) mGraphLayout
				.findViewById(R.id.spinnerBloodpressureGraphMode);
		spinnerBloodpressureGraphType = (Spinner) mGraphLayout
				.findViewById(R.id.spinnerBloodpressureGraphType);

		spinnerBloodpressureGraphModeAdapter = new ArrayAdapter<String>(
				getActivity(), R.layout.spinner_graph_mode, mGraphMode);
		spinnerBloodpressureGraphTypeAdapter = new ArrayAdapter<String>(
				getActivity(), R.layout.spinner_graph_type, mGraphType);
		spinnerBloodpressureGraphMode
				.setAdapter(spinnerBloodpressureGraphModeAdapter);
		spinnerBloodpressureGraphType
				.setAdapter(spinnerBloodpressureGraphTypeAdapter);
		initializeChart();

		spinnerBloodpressureGraphMode
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Maps spinner position to mode state: positions 0 to 2 query tab ranges
						// with type Day and position 3 with MONTH, while currentGraphModeText and
						// currentGraph become Day, Week, MONTH or Year. currentGraphMode is set to
						// the position here and then replaced on a worker thread with -1, or 2 for
						// Year, together with isGraphReset and currentGraph.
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
							// Rebuilds the tabs for the new mode; the rebuild then selects a tab,
							// which loads the chart and the list for it.
							new FetchGraphMeasurementTask()
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											currentGraphType);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		spinnerBloodpressureGraphType
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Position 0 removes the pulse series and its renderer from the chart,
						// position 1 adds them; isGraphReset makes the following load rebuild the
						// axis range for the active tab.
						if (!isFirstTime) {
							if (position == 0) {
								currentSelectedGraph = "Sys / Dia";
								mDataset.removeSeries(mPulseSeries);
								mRenderer.removeSeriesRenderer(mPulseRenderer);
							} else if (position == 1) {
								currentSelectedGraph = "Sys / Dia + Pulse";
								mDataset.addSeries(mPulseSeries);
								mRenderer.addSeriesRenderer(mPulseRenderer);
							}
							isGraphReset = true;
							fillData(currentSelectedGraph);
						} else {
							// first selection only switches the mode spinner to "Week"
							spinnerBloodpressureGraphMode.setSelection(1);
							// Cleared after the first callback so later changes from either
							// spinner take effect.
							isFirstTime = false;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
	}

	/**
	 * Reads spinner labels from resources into the arrays the adapters wrap; updateViewForGraph
	 * calls it again so the spinners follow a language change. The type labels are systolic /
	 * diastolic, and the same followed by + pulse.
	 */
	private void initializeGraphArray()

	{
		mGraphMode[0] = getResources().getString(
				R.string.GlucoseGraph_Sgmt_Day);
		mGraphMode[1] = getResources().getString(
				R.string.GlucoseGraph_Sgmt_Week);
		mGraphMode[2] = getResources().getString(
				R.string.GlucoseGraph_Sgmt_Month);
		mGraphMode[3] = getResources().getString(
				R.string.GlucoseGraph_Sgmt_Year);

		String bpType = getResources().getString(
				R.string.DataExport_PDF_BPSystolic)
				+ " / "
				+ getResources().getString(R.string.DataExport_PDF_BPDiastolic);

		mGraphType[0] = bpType;
		mGraphType[1] = bpType
				+ " + "
				+ getResources().getString(R.string.BPGraph_Type_Pulse);

	}

	/**
	 * On the first call mChart is null, so loadChart builds the dataset and renderer and starts
	 * the first tab load. Every call wraps them in a new line chart view and swaps it into
	 * graphLayout after removing any earlier view, so only one chart is shown.
	 */
	private void initializeChart() {
		if (mChart == null) {
			loadChart();
		}
		mChart = ChartFactory.getLineChartView(getActivity(), mDataset,
				mRenderer);
		mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mChart.setBackgroundResource(R.color.ilink_white);
		mRenderer.setSelectableBuffer(20);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		graphLayout.removeAllViews();
		graphLayout.addView(mChart, params);
	}

	/**
	 * Builds and styles the chart model, resets the mode state to Week with a label reset pending,
	 * then fetches the tab ranges using currentGraphType.
	 */
	public void loadChart() {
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
	 * The dataset holds the annotation series, then diastolic and systolic; the renderer list
	 * holds only the diastolic and systolic renderers. The pulse series and renderer are created
	 * here but added only when the type spinner picks the pulse graph. Series items 0, 1 and 2 are
	 * the captions for diastolic, systolic and pulse, and changeSeriesLanguage relies on that
	 * order.
	 */
	public void initChart() {
		mDataset = new XYMultipleSeriesDataset();

		mDiastolicSeries = new TimeSeries("Diastolic");
		mSystolicSeries = new TimeSeries("Systolic");
		mPulseSeries = new TimeSeries("Pulse");

		SeriesItem diatsolicPlot = new SeriesItem();
		diatsolicPlot.setType(1);
		diatsolicPlot.setText(getResources().getString(
				R.string.DataExport_PDF_BPDiastolic));
		diatsolicPlot.setColor(getResources().getColor(
				R.color.bp_graph_diastolic_datapoint));
		diatsolicPlot.setTextSize(getResources().getDimension(
				R.dimen.graph_axis_text));

		SeriesItem systolicPlot = new SeriesItem();
		systolicPlot.setType(1);
		systolicPlot.setText(getResources().getString(
				R.string.DataExport_PDF_BPSystolic));
		systolicPlot.setColor(getResources().getColor(
				R.color.bp_graph_systolic_datapoint));
		systolicPlot.setTextSize(getResources().getDimension(
				R.dimen.graph_axis_text));

		SeriesItem pulsePlot = new SeriesItem();
		pulsePlot.setType(1);
		pulsePlot.setText("");
		pulsePlot.setColor(getResources().getColor(
				R.color.bp_graph_pulse_datapoint));
		pulsePlot.setTextSize(getResources().getDimension(
				R.dimen.graph_axis_text));

		mDataset.addSeriesItem(diatsolicPlot);
		mDataset.addSeriesItem(systolicPlot);
		mDataset.addSeriesItem(pulsePlot);

		// Receives one point per plotted reading in setXAxisLabels, carrying the grade text from
		// the helper.
		mAnnotationSeries = new AnnotationSeries();
		mDataset.addSeries(mAnnotationSeries);

		mDataset.addSeries(mDiastolicSeries);
		mDataset.addSeries(mSystolicSeries);

		mRenderer = new XYMultipleSeriesRenderer();

		mDiastolicRenderer = new XYSeriesRenderer();
		mDiastolicRenderer.setPointStyle(PointStyle.CIRCLE);
		mDiastolicRenderer.setFillPoints(true);
		// Line width scales with the screen: with multiplicationFactor 3.375 each series line is
		// 6.75 wide.
		mDiastolicRenderer.setLineWidth(2 * multiplicationFactor);
		mDiastolicRenderer.setColor(getResources().getColor(
				R.color.bp_graph_diastolic_datapoint));
		mRenderer.addSeriesRenderer(mDiastolicRenderer);

		mSystolicRenderer = new XYSeriesRenderer();
		mSystolicRenderer.setPointStyle(PointStyle.CIRCLE);
		mSystolicRenderer.setFillPoints(true);
		mSystolicRenderer.setLineWidth(2 * multiplicationFactor);
		mSystolicRenderer.setColor(getResources().getColor(
				R.color.bp_graph_systolic_datapoint));
		mRenderer.addSeriesRenderer(mSystolicRenderer);

		mPulseRenderer = new XYSeriesRenderer();
		mPulseRenderer.setPointStyle(PointStyle.CIRCLE);
		mPulseRenderer.setFillPoints(true);
		mPulseRenderer.setLineWidth(2 * multiplicationFactor);
		mPulseRenderer.setColor(getResources().getColor(
				R.color.bp_graph_pulse_datapoint));
	}

	/**
	 * Relabels captions 0 and 1 and the pulse text after a language change; the indexes follow the
	 * order used in initChart.
	 */
	private void changeSeriesLanguage() {
		mDataset.getSeriesItem(0).setText(
				getResources().getString(R.string.dia));

		mDataset.getSeriesItem(1).setText(
				getResources().getString(R.string.sys));

		tvPulse.setText(R.string.BPDatalist_lblPulse);
	}

	/**
	 * Static chart styling: panning and zooming off, legend off, custom y text labels, alternating
	 * line backgrounds, and sizes scaled by multiplicationFactor.
	 */
	public void setRenderingStyle() {
		mRenderer.setShowSeriesItems(true);
		mRenderer.setBackgroundColor(getResources().getColor(
				R.color.ilink_white));
		mRenderer.setMarginsColor(getResources()
				.getColor(R.color.ilink_white));
		mRenderer.setGridColor(getResources().getColor(R.color.graph_grid));
		mRenderer.setShowCustomTextGridY(true);
		mRenderer.setAntialiasing(true);
		mRenderer.setPanEnabled(false, false);
		mRenderer.setZoomEnabled(false, false);
		mRenderer.setZoomButtonsVisible(false);
		mRenderer.setXLabelsColor(getResources().getColor(
				R.color.graph_axis_text));
		mRenderer.setYLabelsColor(0, getResources().getColor(
				R.color.graph_axis_text));
		mRenderer.setLabelsColor(getResources().getColor(
				R.color.graph_axis_text));
		mRenderer.setXLabelsAlign(Paint.Align.CENTER);
		mRenderer.setXLabelsPadding(5 * multiplicationFactor);
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		mRenderer.setPointSize(getResources().getDimension(
				R.dimen.graph_data_point));
		mRenderer.setAnnotationPointSize(getResources().getDimension(
				R.dimen.annotation_data_point));
		mRenderer.setInScroll(true);
		mRenderer.setShowLegend(false);
		mRenderer.setLabelsTextSize(getResources().getDimension(
				R.dimen.graph_axis_text));
		mRenderer.setAxisTitleTextSize(getResources().getDimension(
				R.dimen.graph_axis_text));
		mRenderer.setChartTitleTextSize(8 * multiplicationFactor);
		// The static Constants.multiplicationFactor, not the field, chooses the top margin.
		// Margins are top, left, bottom, right: with the field at 2 the else branch gives 30, 80,
		// 0 and 60.
		if (Constants.multiplicationFactor == 1) {
			mRenderer.setMargins(new int[] { (int) (10 * multiplicationFactor),
					(int) (40 * multiplicationFactor),
					(int) (0 * multiplicationFactor),
					(int) (30 * multiplicationFactor) });
		} else {
			mRenderer.setMargins(new int[] { (int) (15 * multiplicationFactor),
					(int) (40 * multiplicationFactor),
					(int) (0 * multiplicationFactor),
					(int) (30 * multiplicationFactor) });
		}
		mRenderer.setShowTickMarks(false);
		mRenderer.setShowAnnotations(true);
		mRenderer.setYLabelsVerticalPadding(-2 * multiplicationFactor);
		mRenderer.setMultiplicationFactor(multiplicationFactor);

		mRenderer.setShowAlternateLines(true);
		mRenderer.setAlternateLineHeight(20 * multiplicationFactor);
		mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(
				R.color.graph_alternate_line));
	}



    /**
     * Works out the date range of the active tab for the current mode and starts
     * FetchGraphDataTask with it. Parsing a stored timestamp with the date-only pattern ignores
     * the trailing time, so start and end become plain yyyy-MM-dd. With no tab ranges yet, a
     * default range is derived from today. A ParseException leaves the dates empty, and then no
     * load starts.
     */
    public void fillData(String pStartEndDateOld) {
        String startDate = "";
        String endDate = "";
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        if (currentGraphModeText.equals("Day")) {

            if (graphDateClassesForDay != null && graphDateClassesForDay.size() > 0) {
                try {

                    startDate = dateFormat.format(dateFormat
                            .parse(graphDateClassesForDay.get(currentTab).getStartDate()));
                    endDate = dateFormat
                            .format(dateFormat.parse(graphDateClassesForDay.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } else {
                // No Day tabs yet: today serves as both start and end.
                String currentDate = dateFormat.format(calendar.getTime());
                startDate = currentDate;
                endDate = currentDate;
            }
        } else if (currentGraphModeText.equals("Week")) {

            if (graphDateClassesForWeek != null && graphDateClassesForWeek.size() > currentTab) {
                try {

                    startDate = dateFormat.format(dateFormat
                            .parse(graphDateClassesForWeek.get(currentTab).getStartDate()));
                    endDate = dateFormat
                            .format(dateFormat.parse(graphDateClassesForWeek.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                // Week fallback: seven days before today to today. Calendar carries a negative day
                // into the previous month, so the 3rd gives the 27th after a 31-day month and the
                // 26th after a 30-day one.
                endDate = dateFormat.format(calendar.getTime());
                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 7);
                startDate = dateFormat.format(calendar.getTime());
            }
        } else if (currentGraphModeText.equals("MONTH")) {
            if (graphDateClassesForMonth != null && graphDateClassesForMonth.size() > 0) {
                try {

                    startDate = dateFormat.format(dateFormat
                            .parse(graphDateClassesForMonth.get(currentTab).getStartDate()));
                    endDate = dateFormat
                            .format(dateFormat.parse(graphDateClassesForMonth.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                // Month fallback: first to last day of the current month.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                endDate = dateFormat.format(calendar.getTime());
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                startDate = dateFormat.format(calendar.getTime());
            }
        } else if (currentGraphModeText.equals("Year")) {

            if (graphDateClassesForYear != null && graphDateClassesForYear.size() > 0) {
                try {
                    startDate = dateFormat.format(dateFormat
                            .parse(graphDateClassesForYear.get(currentTab).getStartDate()));
                    endDate = dateFormat
                            .format(dateFormat.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {

                // Year fallback: in the Gregorian calendar the highest MONTH is December, so the
                // range runs from 1 January to 31 December of the current year.
                calendar.set(Calendar.MONTH, calendar.getActualMaximum(Calendar.MONTH));
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                endDate = dateFormat.format(calendar.getTime());
                calendar.set(Calendar.MONTH, calendar.getActualMinimum(Calendar.MONTH));
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                startDate = dateFormat.format(calendar.getTime());
            }
        }
        // The query carries the mode text, the mode number and the selected graph type along with
        // the range.
        if (!startDate.equals("") && !endDate.equals("")) {
            GraphDataClass graphDataClass = new GraphDataClass();
            graphDataClass.setType(currentGraphModeText);
            graphDataClass.setCurrentGraphMode(currentGraphMode);
            graphDataClass.setGraphType(currentSelectedGraph);
            graphDataClass.setStartDate(startDate);
            graphDataClass.setEndDate(endDate);
            FetchGraphDataTask fetchGraphDataTask = new FetchGraphDataTask();
            fetchGraphDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDataClass);
        }
    }

    /**
     * Adds the readings to the series (newest entry last in the list) and sets the x-axis
     * labels and range for the currently shown graph.
     */
    public void setXAxisLabels(ArrayList<GraphData> pGraphData, String pMode) {
        // Walks the data from the last element to the first. The first element visited (the last
        // in the list) gives startDate, and each later one overwrites endDate, so endDate ends as
        // the label of element 0. For three entries, i=2 sets startDate and i=1 then i=0 set
        // endDate. An entry that fails to parse is logged and skipped.
        SimpleDateFormat dateFormat;
        SimpleDateFormat dateFormatDay = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat dateFormatMonth = new SimpleDateFormat("MM-yyyy", Locale.getDefault());

        mRenderer.clearXTextLabels();
        Date startDate = null;
        Date endDate = null;

        int j = 1;
        for (int i = pGraphData.size() - 1; i >= 0; i--, j++) {
            Date mAxisLabel = null;
            GraphData graphData = pGraphData.get(i);
            try {
                // How an entry becomes an x position depends on currentGraphMode: 2 uses the first
                // of its month, 3 the year start from GraphUtilities, 4 its date plus the time for
                // its day duration, anything else its date. Mode 4 plots only entries with a
                // non-zero day duration, the other modes only those whose day duration is 0. Each
                // plotted reading also gets an annotation carrying its grade.
                if (pMode.equals("Day") || pMode.equals("Week") || pMode.equals("MONTH")) {
                    if (currentGraphMode == 2) {
                        mAxisLabel = dateFormatMonth
                                .parse(graphData.getMonth() + "-" + graphData.getYear());
                        if (graphData.getDayDuration() == 0) {
                            mDiastolicSeries.add(mAxisLabel, graphData.getDiastolic());
                            mSystolicSeries.add(mAxisLabel, graphData.getSystolic());
                            mPulseSeries.add(mAxisLabel, graphData.getPulse());
                            mAnnotationSeries.add(mAxisLabel, mBlutDruckDataHelper.getBloodPressureWhoGrade(
                                    graphData.getSystolic(), graphData.getDiastolic()));
                        }
                    } else if (currentGraphMode == 3) {
                        List<Date> axisLabelsYear = GraphUtilities
                                .getYearsStartEndDate(graphData.getYear());
                        if (graphData.getDayDuration() == 0) {
                            mDiastolicSeries.add(axisLabelsYear.get(0), graphData.getDiastolic());
                            mSystolicSeries.add(axisLabelsYear.get(0), graphData.getSystolic());
                            mPulseSeries.add(axisLabelsYear.get(0), graphData.getPulse());
                            mAnnotationSeries.add(axisLabelsYear.get(0), mBlutDruckDataHelper.getBloodPressureWhoGrade(
                                    graphData.getSystolic(), graphData.getDiastolic()));
                        }
                        mAxisLabel = axisLabelsYear.get(0);
                    } else if (currentGraphMode == 4) {
                        String dateString = graphData.getDate();
                        String durationTimeString = mBlutDruckDataHelper.getDayDurationTime(graphData.getDayDuration());

                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                Locale.getDefault());
                        Date mDayCheckedDate = format.parse(dateString + " " + durationTimeString);
                        if (graphData.getDayDuration() != 0) {
                            mDiastolicSeries.add(mDayCheckedDate, graphData.getDiastolic());
                            mSystolicSeries.add(mDayCheckedDate, graphData.getSystolic());
                            mPulseSeries.add(mDayCheckedDate, graphData.getPulse());
                            mAnnotationSeries.add(mDayCheckedDate, mBlutDruckDataHelper.getBloodPressureWhoGrade(
                                    graphData.getSystolic(), graphData.getDiastolic()));
                        }
                        mAxisLabel = dateFormatDay.parse(graphData.getDate());
                    } else {
                        mAxisLabel = dateFormatDay.parse(graphData.getDate());
                        if (graphData.getDayDuration() == 0) {
                            mDiastolicSeries.add(mAxisLabel, graphData.getDiastolic());
                            mSystolicSeries.add(mAxisLabel, graphData.getSystolic());
                            mPulseSeries.add(mAxisLabel, graphData.getPulse());
                            mAnnotationSeries.add(mAxisLabel, mBlutDruckDataHelper.getBloodPressureWhoGrade(
                                    graphData.getSystolic(), graphData.getDiastolic()));
                        }
                    }
                } else if (pMode.equals("Year")) {
                    // Under the Year mode text, -1 is handled like 2, giving one point per month.
                    if (currentGraphMode == 2 || currentGraphMode == -1) {

                        mAxisLabel = new SimpleDateFormat("MM-yyyy", Locale.getDefault())
                                .parse(graphData.getMonth() + "-" + graphData.getYear());
                        if (graphData.getDayDuration() == 0) {
                            mDiastolicSeries.add(mAxisLabel, graphData.getDiastolic());
                            mSystolicSeries.add(mAxisLabel, graphData.getSystolic());
                            mPulseSeries.add(mAxisLabel, graphData.getPulse());
                            mAnnotationSeries.add(mAxisLabel, mBlutDruckDataHelper.getBloodPressureWhoGrade(
                                    graphData.getSystolic(), graphData.getDiastolic()));
                        }
                    } else if (currentGraphMode == 3) {
                        List<Date> axisLabelsYear = GraphUtilities
                                .getYearsStartEndDate(graphData.getYear());
                        if (graphData.getDayDuration() == 0) {
                            mDiastolicSeries.add(axisLabelsYear.get(0), graphData.getDiastolic());
                            mSystolicSeries.add(axisLabelsYear.get(0), graphData.getSystolic());
                            mPulseSeries.add(axisLabelsYear.get(0), graphData.getPulse());
                            mAnnotationSeries.add(axisLabelsYear.get(0), mBlutDruckDataHelper.getBloodPressureWhoGrade(
                                    graphData.getSystolic(), graphData.getDiastolic()));
                        }
                        mAxisLabel = axisLabelsYear.get(0);
                    } else if (currentGraphMode == 4) {
                        String dateString = graphData.getDate();
                        String durationTimeString = mBlutDruckDataHelper
                                .getDayDurationTime(graphData.getDayDuration());

                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                Locale.getDefault());
                        Date axisLabelTemp = format.parse(dateString + " " + durationTimeString);
                        if (graphData.getDayDuration() != 0) {
                            mDiastolicSeries.add(axisLabelTemp, graphData.getDiastolic());
                            mSystolicSeries.add(axisLabelTemp, graphData.getSystolic());
                            mPulseSeries.add(axisLabelTemp, graphData.getPulse());
                            mAnnotationSeries.add(axisLabelTemp, mBlutDruckDataHelper.getBloodPressureWhoGrade(
                                    graphData.getSystolic(), graphData.getDiastolic()));
                        }
                        mAxisLabel = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                                .parse(graphData.getDate());
                    } else {
                        mAxisLabel = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                                .parse(graphData.getDate());
                        if (graphData.getDayDuration() == 0) {
                            mDiastolicSeries.add(mAxisLabel, graphData.getDiastolic());
                            mSystolicSeries.add(mAxisLabel, graphData.getSystolic());
                            mPulseSeries.add(mAxisLabel, graphData.getPulse());
                            mAnnotationSeries.add(mAxisLabel, mBlutDruckDataHelper.getBloodPressureWhoGrade(
                                    graphData.getSystolic(), graphData.getDiastolic()));
                        }
                    }

                }

                if (j == 1) {
                    startDate = mAxisLabel;
                } else {
                    endDate = mAxisLabel;
                }

            } catch (Exception e) {
                Log.e(TAG, "setXAxisLabels()", e);
                log.error("setXAxisLabels() - ", e);
            }

        }
        // With a single entry the loop never reaches the endDate branch, so the range collapses to
        // that one label.
        if (pGraphData.size() - 1 == 0) {
            endDate = startDate;
        }
        // Label interval per mode. The int products stay below the int limit before the final long
        // factor, e.g. 12 * 31 * 24 * 60 * 60 is 32,140,800, so the year interval comes out as
        // 32,140,800,000 ms without overflow.
        long days;
        if (currentGraphMode == 2) {
            days = 31 * 24 * 60 * 60 * 1000L;// 31 days
        } else if (currentGraphMode == 1) {
            days = 7 * 24 * 60 * 60 * 1000L;// 7 days
        } else if (currentGraphMode == 3) {
            days = 12 * 31 * 24 * 60 * 60 * 1000L;
        } else {
            days = 24 * 60 * 60 * 1000L;//1day
        }
        // Branch chosen by currentGraph. With isGraphReset the labels and visible range are
        // rebuilt from the tab's dates; otherwise setZoomData moves the existing window.
        if (currentGraph.equals("Day")) {

            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            if (isGraphReset) {
                isGraphReset = false;
                try {
                    // Formatting and parsing with the date-only pattern drops the time, leaving
                    // midnight of the last day.
                    endDate = dateFormat.parse(dateFormat.format(endDate));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                    endDate = null;
                }
                // the visible range covers the day of the last reading
                if (!isNotificationReceived) {
                    // Twelve hours either side of that midnight: midnight of the last day gives
                    // noon of the previous day to noon of the last day.
                    mRenderer.setXAxisMin(endDate.getTime() - (12 * 60 * 60 * 1000));
                    mRenderer.setXAxisMax(endDate.getTime() + (12 * 60 * 60 * 1000));
                }


                // Day labels: one per day from the first data label to the last day.
                List<Long> dateList = GraphUtilities.generateDateLables(startDate, endDate, 24 * 60 * 60 * 1000L, days);

                // Shortens the user's date pattern to its day and month: yyyy-MM-dd becomes MM-dd
                // by dropping its first five characters, any other pattern keeps its first five,
                // e.g. dd.MM.yyyy becomes dd.MM.
                String tempDateFormat = Constants.DATE_FORMAT;
                if (tempDateFormat.equalsIgnoreCase("yyyy-MM-dd")) {
                    tempDateFormat = tempDateFormat.substring(5, tempDateFormat.length());
                } else {
                    tempDateFormat = tempDateFormat.substring(0, 5);
                }

                // Replacing yyyy with yy shortens a year that lands in the kept part, e.g. a
                // pattern starting yyyy/ becomes yy/.
                SimpleDateFormat sdf = new SimpleDateFormat(tempDateFormat.replace("yyyy", "yy"), Locale.getDefault());
                for (long axisLabel : dateList) {
                    mRenderer.addXTextLabel(axisLabel, sdf.format(new Date(axisLabel)));
                }
            } else {
                setZoomData(startDate, endDate, days);
            }
        } else if (currentGraph.equals("Week")) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Week labels come from the active tab's range at a seven-day step; where
            // Constants.multiplicationFactor is 1 every second label gets empty text. The visible
            // range is padded by 17,280,000 ms on each side.
            if (isGraphReset) {
                isGraphReset = false;
                List<Long> dateList = new ArrayList<>();
                startDate = null;
                endDate = null;
                try {
                    if (graphDateClassesForWeek != null && graphDateClassesForWeek.size() > currentTab) {
                        startDate = dateFormat.parse(graphDateClassesForWeek.get(currentTab).getStartDate());
                        endDate = dateFormat.parse(graphDateClassesForWeek.get(currentTab).getEndDate());
                        dateList.addAll(GraphUtilities.generateDateLables(startDate, endDate, 7 * 24 * 60 * 60 * 1000L, days));
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }
                SimpleDateFormat sdf;
                String tempDateFormat = Constants.DATE_FORMAT;
                if (tempDateFormat.equalsIgnoreCase("yyyy-MM-dd")) {
                    tempDateFormat = tempDateFormat.substring(5, tempDateFormat.length());
                } else {
                    tempDateFormat = tempDateFormat.substring(0, 5);
                }

                sdf = new SimpleDateFormat(tempDateFormat.replace("yyyy", "yy"), Locale.getDefault());
                if (Constants.multiplicationFactor == 1) {
                    for (int i = 0; i < dateList.size(); i++) {

                        if (i % 2 == 0) {
                            mRenderer.addXTextLabel(dateList.get(i), sdf.format(new Date(dateList.get(i))));
                        } else {
                            mRenderer.addXTextLabel(dateList.get(i), "");
                        }
                    }
                } else {
                    for (long axisLabel : dateList) {
                        Log.d("Week Labels", axisLabel + " " + sdf.format(new Date(axisLabel)));
                        mRenderer.addXTextLabel(axisLabel, sdf.format(new Date(axisLabel)));
                    }
                }
                mRenderer.setXAxisMin(startDate.getTime() - 17280000L);
                mRenderer.setXAxisMax(endDate.getTime() + 17280000L);
            } else {
                setZoomData(startDate, endDate, days);
            }
        } else if (currentGraph.equals("MONTH")) {
            Calendar c = Calendar.getInstance();
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                List<Long> dateList = new ArrayList<>();
                startDate = null;
                endDate = null;
                try {
                    startDate = dateFormat.parse(graphDateClassesForMonth.get(currentTab).getStartDate());
                    endDate = dateFormat.parse(graphDateClassesForMonth.get(currentTab).getEndDate());
                    c.setTime(startDate);
                    // d is the length of the start month, and the label start becomes the end day
                    // minus d plus one: an end on the 31st with a 31-day start month gives the
                    // 1st, with a 30-day start month the 2nd. Labels use a 31-day step and only
                    // every sixth one gets text.
                    int d = c.getActualMaximum(Calendar.DATE);
                    c.setTime(endDate);

                    // labels start one month length (of the start month) before the end date
                    c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) - d + 1);
                    startDate = c.getTime();
                    dateList.addAll(GraphUtilities.generateDateLables(startDate, endDate, 31 * 24 * 60 * 60 * 1000L, days));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }
                SimpleDateFormat sdf;

                String tempDateFormat = Constants.DATE_FORMAT;
                if (tempDateFormat.equalsIgnoreCase("yyyy-MM-dd")) {
                    tempDateFormat = tempDateFormat.substring(5, tempDateFormat.length());
                } else {
                    tempDateFormat = tempDateFormat.substring(0, 5);
                }

                sdf = new SimpleDateFormat(tempDateFormat.replace("yyyy", "yy"), Locale.getDefault());
                for (int i = 0; i < dateList.size(); i++) {

                    if (i % 6 == 0) {
                        mRenderer.addXTextLabel(dateList.get(i), sdf.format(new Date(dateList.get(i))));
                    } else {
                        mRenderer.addXTextLabel(dateList.get(i), "");
                    }
                }

                // One day of padding on each side of the month range.
                mRenderer.setXAxisMin(startDate.getTime() - (24 * 60 * 60 * 1000));
                mRenderer.setXAxisMax(endDate.getTime() + (24 * 60 * 60 * 1000));
            } else {
                setZoomData(startDate, endDate, days);
            }
        } else if (currentGraph.equals("Year")) {

            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                List<Long> dateList = new ArrayList<>();
                startDate = null;
                endDate = null;
                try {
                    // Year labels run from the tab's start to the first day of its end month at a
                    // 31-day step; every second label gets text in the pattern from getYearFormat.
                    // The range is padded by 892,800,000 ms on each side.
                    startDate = dateFormat.parse(graphDateClassesForYear.get(currentTab).getStartDate());
                    Calendar calendarReadings = Calendar.getInstance();
                    calendarReadings.setTime(dateFormat.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                    calendarReadings.set(Calendar.DAY_OF_MONTH, calendarReadings.getActualMinimum(Calendar.DAY_OF_MONTH));
                    endDate = calendarReadings.getTime();
                    dateList.addAll(GraphUtilities.generateDateLables(startDate, endDate, 31 * 24 * 60 * 60 * 1000L, days));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                SimpleDateFormat sdf = new SimpleDateFormat(GraphDatalistHelper.getYearFormat(2, 2, 0), Locale.getDefault());
                for (int i = 0; i < dateList.size(); i++) {
                    if (i % 2 == 0) {
                        mRenderer.addXTextLabel(dateList.get(i), sdf.format(new Date(dateList.get(i))));
                    } else {
                        mRenderer.addXTextLabel(dateList.get(i), "");
                    }
                }
                mRenderer.setXAxisMin(startDate.getTime() - 892800000L);
                mRenderer.setXAxisMax(endDate.getTime() + 892800000L);
            } else {
                setZoomData(startDate, endDate, days);
            }
        }
        // Zero automatic labels leaves only the text labels added above on the x axis.
        mRenderer.setXLabels(0);
    }

    /**
     * Fits the y axis to all three values of each entry, so pulse widens the range even while the
     * pulse series is hidden, and a stored pulse of 0 pulls the minimum to 0. Example: values from
     * 60 to 150 give an axis from 60 minus the helper's spacing, floored at 0, to 150 plus it.
     * With no data only the automatic labels are turned off, and the earlier range and labels
     * stay.
     */
    public void setYAxisLabels(ArrayList<GraphData> filteredData, String yAxisHeader) {
        int[] max;
        int[] min;

        if (filteredData.size() > 0) {
            List<Double> list = new ArrayList<Double>();
            max = new int[1];
            min = new int[1];

            for (GraphData data : filteredData) {
                list.add(Double.valueOf(data.getSystolic()));
                list.add(Double.valueOf(data.getDiastolic()));
                list.add(Double.valueOf(data.getPulse()));
            }

            double[] minmax = MathHelper.minmax(list);
            min[0] = (int) minmax[0];
            max[0] = (int) minmax[1];
            double[] yAxisMaxAndMinValues = GraphUtilities.getYAxisMaxAndMinValues(min[0], max[0]);
            double yMin = yAxisMaxAndMinValues[0];
            double yMax = yAxisMaxAndMinValues[1];
            double yAxisSpacing = yAxisMaxAndMinValues[2];

            mRenderer.setYAxisMin((min[0] - yAxisSpacing) < 0 ? 0 : (min[0] - yAxisSpacing));
            mRenderer.setYAxisMax(max[0] + yAxisSpacing);

            // The label count is the span divided by the spacing, truncated; 11 or more labels are
            // thinned by the helper.
            List<Double> labels = MathHelper.getLabels(yMin, yMax, (int) ((yMax - yMin) / yAxisSpacing));
            if (labels.size() >= 11) {
                labels = GraphUtilities.removeOddLabels(labels);
            }

            mRenderer.clearYTextLabels();
            for (Double d : labels) {
                mRenderer.addYTextLabel(d, Math.round(d) + "    ");
            }
        }
        mRenderer.setYLabels(0);
    }

    /**
     * Moves the visible x window when labels are not being reset, and adds text labels for the
     * whole span. Each mode branch widens the end, builds labels from date1 to it, and then,
     * unless isNotificationReceived, either jumps to a window ending at the end (when the current
     * minimum lies past it) or shifts the window left by a margin, clamps it to the first label,
     * sets its width and clamps the maximum to the last label.
     */
    private void setZoomData(Date date1, Date date2, long timeInterval) {
        List<Long> dateList1 = null;

        Date startDate = null;
        Date endDate = null;

        // Mode 4: one label per day up to one day past date2, with a half-day window.
        if (currentGraphMode == 4) {
            endDate = new Date(date2.getTime() + 86400000L);
            // Half a day before the end
            startDate = new Date(endDate.getTime() - 43200000L);
            dateList1 = GraphUtilities
                    .generateDateLables(date1, endDate,
                            86400000L, timeInterval);
            // Margin of half a day on both sides
            if (isNotificationReceived)
                ;
            else if (mRenderer.getXAxisMin() > endDate.getTime()) {
                mRenderer.setXAxisMin(startDate.getTime()
                        - 43200000d);
                mRenderer.setXAxisMax(endDate.getTime()
                        + 43200000d);
                if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                    mRenderer.setXAxisMin(dateList1.get(0)
                            - 43200000d);
                    mRenderer
                            .setXAxisMax(endDate.getTime()
                                    + 43200000d);
                }
            } else {
                mRenderer.setXAxisMin(mRenderer.getXAxisMin()
                        - 43200000d);
                if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                    mRenderer.setXAxisMin(dateList1.get(0)
                            - 43200000d);
                }
                mRenderer.setXAxisMax(mRenderer.getXAxisMin()
                        + 43200000d
                        + 43200000d);
                if (mRenderer.getXAxisMax() > dateList1.get(dateList1.size() - 1)) {
                    mRenderer.setXAxisMax(dateList1.get(dateList1.size() - 1)
                            + 43200000d);
                }
            }

            // Get formatted data
            String dateLabelFormatTemp;
            // Here yyyy-MM-dd keeps its last six characters, -MM-dd, and other patterns their
            // first six.
            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd"))
                dateLabelFormatTemp = Constants.DATE_FORMAT.substring(4,
                        Constants.DATE_FORMAT.length());
            else
                dateLabelFormatTemp = Constants.DATE_FORMAT.substring(0, 6);
            dateLabelFormatTemp = dateLabelFormatTemp.replace("yyyy", "yy");
            java.text.DateFormat format = new SimpleDateFormat(dateLabelFormatTemp,
                    Locale.getDefault());
            for (long i : dateList1) {
                mRenderer.addXTextLabel(i, format.format(i));
            }
        } else if (currentGraphMode == 0) {
            // Mode 0: startDate is only set for fromWhichGraph 1 or 4, and only those two values
            // move the window.
            endDate = new Date(date2.getTime() + 86400000L);
            if (fromWhichGraph == 1) {
                startDate = new Date(endDate.getTime()
                        - (30 * 86400000L));
            } else if (fromWhichGraph == 4) {
                startDate = new Date(endDate.getTime()
                        -  ( 2 * 86400000L));
            }
            dateList1 = GraphUtilities
                    .generateDateLables(date1, endDate,
                            86400000L, timeInterval);
            if (isNotificationReceived)
                ;
            else
                // Visible range of 30 days with a margin of half a day
                if (fromWhichGraph == 1) {
                    if (mRenderer.getXAxisMin() > endDate.getTime()) {
                        mRenderer.setXAxisMin(startDate.getTime()
                                - 43200000d);
                        mRenderer.setXAxisMax(endDate.getTime()
                                + 43200000d);
                        if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                            mRenderer.setXAxisMin(dateList1.get(0)
                                    - 43200000d);
                            mRenderer
                                    .setXAxisMax(endDate.getTime()
                                            + 43200000d);
                        } else
                        if (mRenderer.getXAxisMax() > dateList1.get(dateList1.size() - 1)) {
                            mRenderer.setXAxisMin(dateList1.get(dateList1.size() - 1)
                                    - 43200000d);
                            mRenderer
                                    .setXAxisMax(endDate.getTime()
                                            + 43200000d);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin()
                                - 43200000d);
                        if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                            mRenderer.setXAxisMin(dateList1.get(0)
                                    - 43200000d);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin()
                                + (30 * 86400000L)
                                + 43200000d);
                        if (mRenderer.getXAxisMax() > dateList1.get(dateList1.size() - 1)) {
                            mRenderer.setXAxisMax(dateList1.get(dateList1.size() - 1)
                                    + 43200000d);
                        }
                    }
                }
                else if (fromWhichGraph == 4) {
                    // Visible range of 2 days with a margin of half a day
                    if (mRenderer.getXAxisMin() > endDate.getTime()) {
                        mRenderer.setXAxisMin(startDate.getTime()
                                - 43200000d);
                        mRenderer.setXAxisMax(endDate.getTime()
                                + 43200000d);
                        if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                            mRenderer.setXAxisMin(dateList1.get(0)
                                    - 43200000d);
                            mRenderer
                                    .setXAxisMax(endDate.getTime()
                                            + 43200000d);
                        }
                    }else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin()
                                - 43200000d);

                        if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                            mRenderer.setXAxisMin(dateList1.get(0)
                                    - 43200000d);
                        }

                        mRenderer.setXAxisMax(mRenderer.getXAxisMin()
                                + (2 * 86400000L)
                                + 43200000d);

                        if (mRenderer.getXAxisMax() > dateList1.get(dateList1.size() - 1)) {
                            mRenderer.setXAxisMax(dateList1.get(dateList1.size() - 1)
                                    + 43200000d);
                        }
                    }
                }

            // Get formatted data
            String dateLabelFormatTemp;
            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd"))
                dateLabelFormatTemp = Constants.DATE_FORMAT.substring(4,
                        Constants.DATE_FORMAT.length());
            else
                dateLabelFormatTemp = Constants.DATE_FORMAT.substring(0, 6);
            dateLabelFormatTemp = dateLabelFormatTemp.replace("yyyy", "yy");
            java.text.DateFormat format = new SimpleDateFormat(dateLabelFormatTemp,
                    Locale.getDefault());
            for (long i : dateList1) {
                mRenderer.addXTextLabel(i, format.format(i));
            }
        } else if (currentGraphMode == 1) {
            // Mode 1 works in whole weeks: the end is the last day of date2's week plus seven
            // days, the start lies 42 or 84 days earlier snapped to a week start, and date1 moves
            // to the start of the week before its own.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.getDefault());
            try {

                // Add 1 week
                Calendar c = Calendar.getInstance();
                c.setTime(date2);
                String formattedS = format.format(GraphUtilities
                        .getLastDayOfWeek(c).getTime());
                endDate = format.parse(formattedS);
                endDate = new Date(endDate.getTime()
                        + (7 * 86400000L));


                if (fromWhichGraph == 0) {
                    startDate = new Date(endDate.getTime()
                            - (42 * 86400000L));
                } else if (fromWhichGraph == 2) {
                    startDate = new Date(endDate.getTime()
                            - (84 * 86400000L));
                }

                c.setTime(startDate);
                startDate = format.parse(format.format(GraphUtilities
                        .getFirstDayOfWeek(c).getTime()));

                c.setTime(date1);
                long milliSeconds = GraphUtilities.getFirstDayOfWeek(c)
                        .getTimeInMillis();
                milliSeconds = milliSeconds
                        - (86400000L * 7);
                date1 = new Date(milliSeconds);
                date1 = format.parse(format.format(date1));

            } catch (ParseException e) {
                Log.e(TAG, "setZoomData()", e);
                log.error("setZoomData() - ", e);
            }
            dateList1 = GraphUtilities.generateDateLables(date1, endDate,
                    31 * 86400000L, timeInterval);

            if (isNotificationReceived)
                ;
            else
                // Visible range of 42 days with a margin of three and a half days
                if (fromWhichGraph == 0) {
                    if (mRenderer.getXAxisMin() > endDate.getTime()) {
                        mRenderer.setXAxisMin(startDate.getTime()
                                - 302400000d);
                        mRenderer
                                .setXAxisMax(endDate.getTime()
                                        + 302400000d);
                        if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                            mRenderer.setXAxisMin(dateList1.get(0)
                                    - 302400000d);
                            mRenderer
                                    .setXAxisMax(endDate.getTime()
                                            + 302400000d);
                        }
                    } else {
                        mRenderer
                                .setXAxisMin(mRenderer.getXAxisMin()
                                        - 302400000d);
                        if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                            mRenderer
                                    .setXAxisMin(dateList1.get(0)
                                            - 302400000d);
                        }
                        mRenderer
                                .setXAxisMax(mRenderer.getXAxisMin()
                                        + (42 * 86400000L)
                                        + 302400000d);
                        if (mRenderer.getXAxisMax() > dateList1
                                .get(dateList1.size() - 1)) {
                            mRenderer
                                    .setXAxisMax(dateList1.get(dateList1.size() - 1)
                                            + 302400000d);
                        }
                    }
                } else if (fromWhichGraph == 2) {
                    // Visible range of 84 days with a margin of three and a half days
                    if (mRenderer.getXAxisMin() > endDate.getTime()) {
                        mRenderer.setXAxisMin(startDate.getTime()
                                - 302400000d);
                        mRenderer
                                .setXAxisMax(endDate.getTime()
                                        + 302400000d);
                        if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                            mRenderer.setXAxisMin(dateList1.get(0)
                                    - 302400000d);
                            mRenderer
                                    .setXAxisMax(endDate.getTime()
                                            + 302400000d);
                        }
                    } else {
                        mRenderer
                                .setXAxisMin(mRenderer.getXAxisMin()
                                        - 302400000d);
                        if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                            mRenderer
                                    .setXAxisMin(dateList1.get(0)
                                            - 302400000d);
                        }
                        mRenderer
                                .setXAxisMax(mRenderer.getXAxisMin()
                                        + (84 * 86400000L)
                                        + 302400000d);
                        if (mRenderer.getXAxisMax() > dateList1
                                .get(dateList1.size() - 1)) {
                            mRenderer
                                    .setXAxisMax(dateList1.get(dateList1.size() - 1)
                                            + 302400000d);
                        }
                    }
                }

            // Get formatted data
            String dateLabelFormatTemp;
            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd"))
                dateLabelFormatTemp = Constants.DATE_FORMAT.substring(4,
                        Constants.DATE_FORMAT.length());
            else
                dateLabelFormatTemp = Constants.DATE_FORMAT.substring(0, 6);
            dateLabelFormatTemp = dateLabelFormatTemp.replace("yyyy", "yy");
            java.text.DateFormat format1 = new SimpleDateFormat(
                    dateLabelFormatTemp, Locale.getDefault());
            for (long i : dateList1) {
                mRenderer.addXTextLabel(i, format1.format(i));
            }
        } else if (currentGraphMode == 2) {
            // Get MONTH from dates
            Calendar c = Calendar.getInstance();
            // Mode 2 spans whole years: date1 moves to 1 January and date2 to November 31, which
            // lenient Calendar rolls over to 1 December since November has 30 days; the end lies
            // 31 days after that. Labels show month names.
            c.setFirstDayOfWeek(Calendar.SUNDAY);
            c.setTime(date1);
            c.set(Calendar.MONTH, Calendar.JANUARY);
            c.set(Calendar.DAY_OF_MONTH, 1);

            date1 = c.getTime();
            c.setTime(date2);
            c.set(Calendar.MONTH, Calendar.NOVEMBER);
            c.set(Calendar.DAY_OF_MONTH, 31);
            date2 = c.getTime();

            endDate = new Date(date2.getTime()
                    + (31 * 86400000L));

            if (fromWhichGraph == 3) {
                startDate = new Date(date2.getTime()
                        - (744 * 86400000L));
            } else if (fromWhichGraph == 1) {
                startDate = new Date(date2.getTime()
                        - (155 * 86400000L));
            }

            dateList1 = GraphUtilities.generateDateLables(date1, endDate,
                    31 * 86400000L,
                    31 * 86400000L);

            if (isNotificationReceived)
                ;
            else
                // Visible range of 744 days with a margin of fifteen and a half days
                if (fromWhichGraph == 3) {
                    if (mRenderer.getXAxisMin() > endDate.getTime()) {
                        mRenderer.setXAxisMin(startDate.getTime() - 1339200000d);
                        mRenderer.setXAxisMax(endDate.getTime() + 1339200000d);
                        if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                            mRenderer.setXAxisMin(dateList1.get(0) - 1339200000d);
                            mRenderer.setXAxisMax(endDate.getTime() + 1339200000d);
                        }
                    } else {
                        mRenderer
                                .setXAxisMin(mRenderer.getXAxisMin() - 1339200000d);
                        if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                            mRenderer.setXAxisMin(dateList1.get(0) - 1339200000d);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + (744 * 86400000L) + 1339200000d);
                        if (mRenderer.getXAxisMax() > dateList1.get(dateList1.size() - 1)) {
                            mRenderer.setXAxisMax(dateList1.get(dateList1.size() - 1) + 1339200000d);
                        }
                    }
                } else if (fromWhichGraph == 1) {
                    // Visible range of 155 days with a margin of fifteen and a half days
                    if (mRenderer.getXAxisMin() > endDate.getTime()) {
                        mRenderer.setXAxisMin(startDate.getTime() - 1339200000d);
                        mRenderer.setXAxisMax(endDate.getTime() + 1339200000d);
                        if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                            mRenderer.setXAxisMin(dateList1.get(0) - 1339200000d);
                            mRenderer
                                    .setXAxisMax(endDate.getTime()
                                            + 1339200000d);
                        }
                    } else {
                        mRenderer
                                .setXAxisMin(mRenderer.getXAxisMin() - 1339200000d);
                        if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                            mRenderer.setXAxisMin(dateList1.get(0) - 1339200000d);
                        }
                        mRenderer
                                .setXAxisMax(mRenderer.getXAxisMin() + (155 * 86400000L) + 1339200000d);
                        if (mRenderer.getXAxisMax() > dateList1.get(dateList1.size() - 1)) {
                            mRenderer.setXAxisMax(dateList1.get(dateList1.size() - 1) + 1339200000d);
                        }
                    }
                }

            // Get formatted data
            java.text.DateFormat format = new SimpleDateFormat("MMM",
                    Locale.getDefault());
            for (long i : dateList1) {
                mRenderer.addXTextLabel(i, format.format(i));
            }

        } else if (currentGraphMode == 3) {

            // Get MONTH from dates
            Calendar c = Calendar.getInstance();
            // Mode 3 snaps both dates to 1 January; the window spans 1116 days plus margins and
            // labels show the year.
            c.setFirstDayOfWeek(Calendar.SUNDAY);
            c.setTime(date1);
            c.set(Calendar.MONTH, Calendar.JANUARY);
            c.set(Calendar.DAY_OF_MONTH, 1);

            date1 = c.getTime();
            c.setTime(date2);
            c.set(Calendar.MONTH, Calendar.JANUARY);
            c.set(Calendar.DAY_OF_MONTH, 1);

            date2 = c.getTime();

            endDate = new Date(date2.getTime());
            startDate = new Date(date2.getTime() - (1116 * 86400000L));
            dateList1 = GraphUtilities.generateDateLables(date1, endDate, 372 * 86400000L, currentGraphMode);

            // Visible range of 1116 days with a margin of 186 days
            if (isNotificationReceived)
                ;
            else {
                if (mRenderer.getXAxisMin() > endDate.getTime()) {
                    mRenderer.setXAxisMin(startDate.getTime() - 16070400000d);
                    mRenderer.setXAxisMax(endDate.getTime() + 16070400000d);
                    if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                        mRenderer.setXAxisMin(dateList1.get(0) - 16070400000d);
                        mRenderer.setXAxisMax(endDate.getTime() + 16070400000d);
                    }
                } else {
                    mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 16070400000d);
                    if (mRenderer.getXAxisMin() < dateList1.get(0)) {
                        mRenderer.setXAxisMin(dateList1.get(0) - 16070400000d);
                    }
                    mRenderer.setXAxisMax(mRenderer.getXAxisMin() + (1116 * 86400000L) + 16070400000d);
                    if (mRenderer.getXAxisMax() > dateList1.get(dateList1.size() - 1)) {
                        mRenderer.setXAxisMax(dateList1.get(dateList1.size() - 1) + 16070400000d);
                    }
                }
            }

            // Get formatted data
            java.text.DateFormat format = new SimpleDateFormat("yyyy",
                    Locale.getDefault());
            for (long i : dateList1) {
                mRenderer.addXTextLabel(i, format.format(i));
            }
        }
    }

    /**
     * Compares list rows beyond the three fixed items with the period total: 50 rows of 73 show
     * the more button, and once all 73 are listed the white filler replaces it.
     */
    private void setFooterView() {
        if ((mBloodPressureItems.size() - 3) < datalistTotalMeasurements) {
            mFooterButton.setVisibility(View.VISIBLE);
            mLayoutWhite.setVisibility(View.GONE);
        } else {
            mFooterButton.setVisibility(View.GONE);
            mLayoutWhite.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Arguments for one overview page query: an anchor id (-1 for the first page, otherwise the
     * oldest cached measurement), a time bound and a row limit, passed unchanged to
     * getBPMeasurmentListByMeasurementTime.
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


    /**
     * Parses dateToConvert with fromFormat and returns its day and month in the shortened user
     * pattern; null, empty or unparsable input yields an empty string.
     */
    private String getFormattedDate(String fromFormat, final String toFormat, final String dateToConvert) {
        SimpleDateFormat simpleDateFormatFrom = new SimpleDateFormat(fromFormat, Locale.getDefault());

        String str = "";
        if (dateToConvert != null) {
            if (!dateToConvert.equals("")) {
                if (dateToConvert.length() > 0) {
                    Date date = null;
                    try {
                        date = simpleDateFormatFrom.parse(dateToConvert);

                        SimpleDateFormat simpleDateFormatTo = null;
                        if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                            simpleDateFormatTo = new SimpleDateFormat(Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length()), Locale.getDefault());
                        } else {
                            simpleDateFormatTo = new SimpleDateFormat(Constants.DATE_FORMAT.substring(0, 5), Locale.getDefault());
                        }
                        str = simpleDateFormatTo.format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return str;
    }


    /**
     * Scale factor relative to a 320-pixel-wide screen, e.g. 720 pixels gives 2.25; needs the
     * fragment attached to an activity.
     */
    private float getMultiplicationFactor() {

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (metrics.widthPixels / 320f);
    }



    /**
     * Loads everything for one tab: the count query that in turn loads the list rows, and a chart
     * reload through fillData with a label reset. The range is read at currentTab, which every
     * caller sets to position first, and position is stored so a later tab rebuild selects it
     * again.
     */
    private void selectTab(int position) {

        GraphDateClass graphDateClass = new GraphDateClass();
        if (currentGraphModeText.equals("Day")) {
            if (graphDateClassesForDay != null && graphDateClassesForDay.size() > currentTab) {
                graphDateClass.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());
                graphDateClass.setEndDate(graphDateClassesForDay.get(currentTab).getEndDate());
            }
        } else if (currentGraphModeText.equals("Week")) {
            if (graphDateClassesForWeek != null && graphDateClassesForWeek.size() > currentTab) {
                graphDateClass.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
                graphDateClass.setEndDate(graphDateClassesForWeek.get(currentTab).getEndDate());
            }
        } else if (currentGraphModeText.equals("MONTH")) {
            if (graphDateClassesForMonth != null && graphDateClassesForMonth.size() > currentTab) {
                graphDateClass.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());
                graphDateClass.setEndDate(graphDateClassesForMonth.get(currentTab).getEndDate());
            }
        } else if (currentGraphModeText.equals("Year")) {
            if (graphDateClassesForYear != null && graphDateClassesForYear.size() > currentTab) {
                graphDateClass.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());
                graphDateClass.setEndDate(graphDateClassesForYear.get(currentTab).getEndDate());
            }
        }
        new FetchCountOfBloodPressureMeasurementTaskForDatalistByDate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);

        isGraphReset = true;

        fillData(currentSelectedGraph);
        lastSelectedTab = position;
    }

    /**
     * Next steps toward newer measurements and Previous toward older ones; the add button opens
     * the entry screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layoutBloodPressureNext:
                onNextClick(true);
                break;
            case R.id.layoutBloodPressurePrevious:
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
     * Steps the overview one measurement older. Past the cache, the next page of ten is requested,
     * anchored on the oldest cached measurement, and the card updates when it arrives; an empty
     * page makes the fetch undo the step. Otherwise the card updates at once and, if the
     * measurement lies in another tab, that tab is selected 200 ms later. A false flag skips both
     * the step and the tab sync.
     */
    private void onPreviousClick(boolean isNextArrowClicked) {
        if (mBloodPressureMeasurementList != null && mBloodPressureMeasurementList.size() > 0) {

            if (isNextArrowClicked)
                currentPosition++;
            if (currentPosition > mBloodPressureMeasurementList.size() - 1) {
                // Past the loaded entries: load the next page after the oldest one
                MeasurementParam param = new MeasurementParam();
                param.setId(mBloodPressureMeasurementList.get(mBloodPressureMeasurementList.size() - 1).getMeasurementID());
                param.setMeasurementTime(mBloodPressureMeasurementList.get(mBloodPressureMeasurementList.size() - 1).getMeasurementTime());
                param.setLimit(10);
                requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
                // The user's step wins over a measurement remembered by an earlier data update.
                overViewCurrentMeasurementId = -1;
                new FetchBloodPressureMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
            } else {
                setInitialData(currentPosition);
                enableDisableArrows();

                if (isNextArrowClicked) {
                    if (mBloodPressureMeasurementList != null) {

                        int dateIndex = 0;
                        if (mBloodPressureMeasurementList.size() > 0) {
                            if (currentPosition >= 0 && currentPosition < mBloodPressureMeasurementList.size()) {

                                BPMeasurements bpMeasurements = mBloodPressureMeasurementList.get(currentPosition);
                                if (currentGraph == "Day") {
                                    dateIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, bpMeasurements.getMeasurementTime());
                                } else if (currentGraph == "Week") {
                                    dateIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, bpMeasurements.getMeasurementTime());
                                } else if (currentGraph == "MONTH") {
                                    dateIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, bpMeasurements.getMeasurementTime());
                                } else if (currentGraph == "Year") {
                                    dateIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, bpMeasurements.getMeasurementTime());
                                }

                                // getLabelIndex finds the tab whose range holds the measurement
                                // time; only a different tab triggers selection and reload.
                                if (dateIndex != currentTab) {
                                    currentTab = dateIndex;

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
            }
        } else {
            disableNextButton();
            disablePreviousButton();
        }
    }

    /**
     * Steps one measurement newer. Going below 0 resets to 0, the newest entry, without reloading;
     * otherwise the card updates and the tab holding the measurement is selected as in
     * onPreviousClick.
     */
    private void onNextClick(boolean isNextArrowClicked) {
        if (isNextArrowClicked)
            currentPosition--;

        if (currentPosition > -1) {
            setInitialData(currentPosition);

            if (isNextArrowClicked) {
                if (mBloodPressureMeasurementList != null) {

                    int dateIndex = 0;
                    if (mBloodPressureMeasurementList.size() > 0) {

                        if (currentPosition >= 0 && currentPosition < mBloodPressureMeasurementList.size()) {
                            BPMeasurements bpMeasurements = mBloodPressureMeasurementList.get(currentPosition);
                            if (currentGraph == "Day") {
                                dateIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, bpMeasurements.getMeasurementTime());
                            } else if (currentGraph == "Week") {
                                dateIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, bpMeasurements.getMeasurementTime());
                            } else if (currentGraph == "MONTH") {
                                dateIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, bpMeasurements.getMeasurementTime());
                            } else if (currentGraph == "Year") {
                                dateIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, bpMeasurements.getMeasurementTime());
                            }

                            if (dateIndex != currentTab) {
                                currentTab = dateIndex;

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
            currentPosition = 0;
        }
        enableDisableArrows();
    }


    @Override
    public void onPause() {
        super.onPause();
        BleApi.getNotificationInstance().unregister(this);
    }

    /**
     * Recreates the data helper if it is missing and refreshes the connection row and its label
     * width before registering for events.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            if (mBlutDruckDataHelper == null) {
                mBlutDruckDataHelper = new BlutDruckDataHelper(getActivity());
            }

            setConnectionStatus();
            setLastConnectedDeviceTextViewWidth();
        }

        BleApi.getNotificationInstance().register(this);
    }

    /**
     * Column titles of the sticky header; the null checks allow calls before the views are bound.
     */
    private void updateViewForStickyHeader() {
        if (getActivity() != null) {

            if (tvBloodPressureDataListDateForStickyHeader != null) {
                tvBloodPressureDataListDateForStickyHeader.setText(R.string.Datalist_lblDateTime);
            }
            if (tvBloodPressureDataListSysForStickyHeader != null) {
                tvBloodPressureDataListSysForStickyHeader.setText(R.string.DataExport_PDF_BPSystolic);
            }
            if (tvBloodPressureDataListDiaForStickyHeader != null) {
                tvBloodPressureDataListDiaForStickyHeader.setText(R.string.DataExport_PDF_BPDiastolic);
            }
            if (tvBloodPressureDataListPulseForStickyHeader != null) {
                tvBloodPressureDataListPulseForStickyHeader.setText(R.string.BPGraph_Type_Pulse);
            }


        }
    }

    /**
     * Column titles of the list header row; its views exist only once the adapter has inflated
     * that row, hence the null checks.
     */
    private void updateViewForDataList() {
        if (getActivity() != null) {

            if (tvBloodPressureDataListDate != null) {
                tvBloodPressureDataListDate.setText(R.string.Datalist_lblDateTime);
            }
            if (tvBloodPressureDataListSys != null) {
                tvBloodPressureDataListSys.setText(R.string.DataExport_PDF_BPSystolic);
            }
            if (tvBloodPressureDataListDia != null) {
                tvBloodPressureDataListDia.setText(R.string.DataExport_PDF_BPDiastolic);
            }
            if (tvBloodPressureDataListPulse != null) {
                tvBloodPressureDataListPulse.setText(R.string.BPGraph_Type_Pulse);
            }


        }
    }

    /**
     * Refills the spinner label arrays and has both adapters redraw; the adapters stay null until
     * the chart row has been inflated.
     */
    private void updateViewForGraph() {
        if (getActivity() != null) {
            initializeGraphArray();

            if (spinnerBloodpressureGraphModeAdapter != null) spinnerBloodpressureGraphModeAdapter.notifyDataSetChanged();
            if (spinnerBloodpressureGraphTypeAdapter != null)   spinnerBloodpressureGraphTypeAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Overview captions for a language change; the views stay null until the overview row is
     * inflated.
     */
    private void updateViewForOverview() {
        if (getActivity() != null) {

            if (tvModuleName != null) {
                tvModuleName.setText(R.string.DeviceSelection_Lbl_BP);
            }
            if (tvSys != null) {
                tvSys.setText(R.string.sys);
            }
            if (tvDia != null) {
                tvDia.setText(R.string.dia);
            }
            if (tvCurrentPulseText != null) {
                tvCurrentPulseText.setText(R.string.min);
            }

        }
    }


    /**
     * Returns the timestamp of the last blood pressure measurement, moved to the end of that day
     * (23:59:59), or an empty string if there is none.
     * @return
     */
    private String getLastBPMeasurementTimestamp() {
        // The stored time is moved to 23:59:59 of its day so a page bounded by it includes every
        // reading of that day, e.g. 08:12:40 becomes 23:59:59. Any failure is logged and leaves
        // the empty string, which initOverviewLayout treats as no data.
        String lastBPMeasurementTimestamp = "";
        SimpleDateFormat simpleDateFormatTo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        try {

            if (mBlutDruckDataHelper != null) {
                String storedTimestamp = mBlutDruckDataHelper.getLastBPMeasurementTimestamp();
                if (storedTimestamp != null && storedTimestamp != "") {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(simpleDateFormatTo.parse(storedTimestamp));
                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 59);
                    lastBPMeasurementTimestamp = simpleDateFormatTo.format(calendar.getTime());
                }
            }


        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            log.error(TAG, e.getMessage());
        }
        return lastBPMeasurementTimestamp;
    }

    /***
     * This method returns the appropriate image for the given BP values
     *
     * @param systolic  Systolic value
     * @param diastolic Diastolic value
     * @return Blood Pressure Status as an Image
     */
    public int getImageForStatus(int systolic, int diastolic) {
        // Nested thresholds: a pair reaches a lower band only when both values are below that
        // band's limits. Example: 135/82 is below 180/110, 160/100 and 140/90 but not 130/85,
        // giving index 2; 118/95 already fails 140/90 on the diastolic value, giving index 3.
        if ((systolic < 180) && (diastolic < 110)) {
            if ((systolic < 160) && (diastolic < 100)) {
                if ((systolic < 140) && (diastolic < 90)) {
                    if ((systolic < 130) && (diastolic < 85)) {
                        if ((systolic < 120) && (diastolic < 80)) {
                            return bloodPressureWHOImages[0];
                        } else {
                            return bloodPressureWHOImages[1];
                        }
                    } else {
                        return bloodPressureWHOImages[2];
                    }
                } else {
                    return bloodPressureWHOImages[3];
                }
            } else {
                return bloodPressureWHOImages[4];
            }
        } else {
            return bloodPressureWHOImages[5];
        }
    }

    /***
     * This method returns the appropriate color for the given BP values
     *
     * @param systolic  Systolic value
     * @param diastolic Diastolic value
     * @return Blood Pressure Status as color
     */
    public int getColorForStatus(int systolic, int diastolic) {
        // Same thresholds as getImageForStatus; returns a color resource id, which setInitialData
        // resolves through getResources().getColor.
        if ((systolic < 180) && (diastolic < 110)) {
            if ((systolic < 160) && (diastolic < 100)) {
                if ((systolic < 140) && (diastolic < 90)) {
                    if ((systolic < 130) && (diastolic < 85)) {
                        if ((systolic < 120) && (diastolic < 80)) {
                            return bloodPressureWHOColors[0];
                        } else {
                            return bloodPressureWHOColors[1];
                        }
                    } else {
                        return bloodPressureWHOColors[2];
                    }
                } else {
                    return bloodPressureWHOColors[3];
                }
            } else {
                return bloodPressureWHOColors[4];
            }
        } else {
            return bloodPressureWHOColors[5];
        }
    }

    /**
     * Index order follows the nested checks, 0 for the lowest band; the first three bands share
     * the green indicator image.
     */
    private void initializeStatusColors() {
        bloodPressureWHOColors[0] = R.color.overview_bp_who_grade_optimal;
        bloodPressureWHOColors[1] = R.color.overview_bp_who_grade_normal;
        bloodPressureWHOColors[2] = R.color.overview_bp_who_grade_high_normal;
        bloodPressureWHOColors[3] = R.color.overview_bp_who_grade_mild_hypertension;
        bloodPressureWHOColors[4] = R.color.overview_bp_who_grade_moderate_hypertension;
        bloodPressureWHOColors[5] = R.color.overview_bp_who_grade_severe_hypertension;

        bloodPressureWHOImages[0] = R.drawable.bp_indicator_green;
        bloodPressureWHOImages[1] = R.drawable.bp_indicator_green;
        bloodPressureWHOImages[2] = R.drawable.bp_indicator_green;
        bloodPressureWHOImages[3] = R.drawable.bp_indicator_yellow;
        bloodPressureWHOImages[4] = R.drawable.bp_indicator_orange;
        bloodPressureWHOImages[5] = R.drawable.bp_indicator_red;

    }

	/**
	 * Shows the cached measurement at _position in the overview card, or clears the card when the
	 * cache is empty, the index is out of range or the entry is null. A zero value shows as -. The
	 * status text comes from getBloodPressureWhoGrade; an empty grade (both values 0) shows - and
	 * leaves the color and marker as they were.
	 */
	private void setInitialData(int _position){
		if(mBloodPressureMeasurementList!=null && mBloodPressureMeasurementList.size() > 0){
			if(_position >= 0 && _position < mBloodPressureMeasurementList.size()){
				BPMeasurements _bpMeasurementsObj = mBloodPressureMeasurementList.get(_position);
				if (_bpMeasurementsObj != null) {
					sys = _bpMeasurementsObj.getSystolic();
					dia = _bpMeasurementsObj.getDiastolic();
					puls = _bpMeasurementsObj.getPulse();
					grade = getBloodPressureWhoGrade(sys, dia);
					// diastolic:
					if (dia == 0) {
						tvCurrentBPDiaValue.setText("-");
					} else {
						tvCurrentBPDiaValue.setText("" + dia);
					}
					// systolic:

					if (sys == 0) {
						tvCurrentBPSysValue.setText("-");
					} else {
						tvCurrentBPSysValue.setText("" + sys);
					}
					// pulse:
					if (puls == 0) {
						tvCurrentPulseValue.setText("-");
					} else {
						tvCurrentPulseValue.setText("" + puls);
					}
					tvCurrentPulseValue.setTextColor(getResources().getColor(R.color.overview_status_unit));

					if (grade.equals("Normal")) {
						tvCurrentWHOValue.setText(R.string.WHOStatus_Normal);
					} else if (grade.equals("HighNormal")) {
						tvCurrentWHOValue.setText(R.string.WHOStatus_HighNormal);
					} else if (grade.equals("Optimal")) {
						tvCurrentWHOValue.setText(R.string.WHOStatus_Optimum);
					} else if (grade.equals("Grade1")) {
						tvCurrentWHOValue.setText(R.string.WHOStatus_Grade1);
					} else if (grade.equals("Grade2")) {
						tvCurrentWHOValue.setText(R.string.WHOStatus_Grade2);
					} else if (grade.equals("Grade3")) {
						tvCurrentWHOValue.setText(R.string.WHOStatus_Grade3);
					} else {
						tvCurrentWHOValue.setText("-");
					}

					if (!"-".equals(tvCurrentWHOValue.getText().toString())) {
						tvCurrentWHOValue.setTextColor(getResources().getColor(getColorForStatus(sys, dia)));

						// Marker offset: background width divided by 48, times the band step from
						// getPercentageForStatus, capped at the width. Example: width 480 gives 10
						// per step, so a step of 28 sits at 280 and the top step 44 at 440. Before
						// layout getWidth returns 0, so the marker sits at 0.
						float rawPercentage = ((float) ivCurrentWHOBackground.getWidth() / (96 / 2))
								* getPercentageForStatus(sys, dia);

						if (rawPercentage > ivCurrentWHOBackground.getWidth()) {
							rawPercentage = ivCurrentWHOBackground.getWidth();
						}

						ivCurrentWHOPercentage.setVisibility(View.VISIBLE);
						ivCurrentWHOPercentage.setImageResource(getImageForStatus(sys, dia));
						ivCurrentWHOPercentage.setX(rawPercentage);
					}
					//Show measurement time
					setMeasurementDateTime(_bpMeasurementsObj);
				}else {
					hideTextViewForNoData();
				}
			}else {
				hideTextViewForNoData();
			}
		}else {
			hideTextViewForNoData();
		}
	}
	/**
	 * Resets the overview card to placeholders and disables both arrows; it dereferences the
	 * overview views, so initializeOverviewVariables must have run first.
	 */
	private void hideTextViewForNoData(){
		tvMeasurementTimestamp.setText("");
		tvCurrentBPSysValue.setText("-");
		tvCurrentBPDiaValue.setText("-");
		tvCurrentWHOValue.setText("-");
		ivCurrentWHOPercentage.setVisibility(View.INVISIBLE);
		tvCurrentWHOValue.setTextColor(Color.BLACK);
		tvCurrentPulseValue.setText("-");
		tvCurrentPulseValue.setTextColor(Color.BLACK);
		//Disable the Previous and Next layout
		disablePreviousButton();
		disableNextButton();
	}
	private void disablePreviousButton(){
		layoutBloodPressurePrevious.setEnabled(false);
		imgBloodPressurePrevious.setImageResource(R.drawable.white_arrow_pre_disable);
	}
	private void enablePreviousButton(){
		layoutBloodPressurePrevious.setEnabled(true);
		imgBloodPressurePrevious.setImageResource(R.drawable.white_arrow_pre);
	}
	private void disableNextButton(){
		layoutBloodPressureNext.setEnabled(false);
		imgBloodPressureNext.setImageResource(R.drawable.white_arrow_disable);
	}
	private void enableNextButton(){
		layoutBloodPressureNext.setEnabled(true);
		imgBloodPressureNext.setImageResource(R.drawable.white_arrow);
	}
	/**
	 * Next is disabled at the newest entry, position 0, and Previous when the shown entry is the
	 * last of all stored ones: with 25 stored, position 24 disables Previous.
	 */
	private void enableDisableArrows(){
		if(mBloodPressureMeasurementList!=null && mBloodPressureMeasurementList.size() > 0){
			if(currentPosition == 0){
				disableNextButton();
			}else {
				enableNextButton();
			}
			if((currentPosition + 1) == noOfMeasurements){
				disablePreviousButton();
			}else{
				enablePreviousButton();
			}
		}else {
			disableNextButton();
			disablePreviousButton();
		}
	}
	/*****
	 * Set the measurement date and time as per the setting
	 *
	 */
	private void setMeasurementDateTime(BPMeasurements _bpMeasurementsObj){
		// The date follows Constants.DATE_FORMAT and the time is HH:mm or hh:mm a as
		// Constants.TIME_FORMAT starts with 24 or 12; with neither prefix the full yyyy-MM-dd
		// HH:mm:ss pattern stays in use. When both fields are empty the text is left unchanged,
		// and a parse failure clears it.
		String measurementDate = _bpMeasurementsObj.getMeasurementDate();
		String measurementTime = _bpMeasurementsObj.getMeasurementTime();
		if(!measurementDate.equals("") || !measurementTime.equals("")){
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

			try {
				Date measurementDateObj = simpleDateFormat.parse(measurementDate);

				simpleDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT,Locale.getDefault());
				String formattedMeasurementDate = simpleDateFormat.format(measurementDateObj);
				simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date measurementTimeObj = simpleDateFormat.parse(measurementTime);
				if(Constants.TIME_FORMAT.startsWith("24")) {
					simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
				}else if(Constants.TIME_FORMAT.startsWith("12")) {
					simpleDateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
				}
				String formattedMeasurementTime = simpleDateFormat.format(measurementTimeObj);
				if(tvMeasurementTimestamp!=null)
					tvMeasurementTimestamp.setText(formattedMeasurementDate + " " + formattedMeasurementTime);
			}catch (Exception e){
				Log.e(TAG,"setDateAndTime()",e);
				if(tvMeasurementTimestamp!=null)
					tvMeasurementTimestamp.setText("");
			}
		}
	}

	/**
	 * Opens the entry screen for a new record with request code 1003; the launch goes through the
	 * activity, so the result reaches the activity's onActivityResult first.
	 */
	private void openDataEditScreen(){
		Constants.IS_NEW_TASK = true;
		Constants.activityContext = getActivity();
		Intent intent = new Intent(getActivity(), BloodPressureUpdateData.class);
		intent.putExtra("isUpdatedRecord", false);
		intent.putExtra("orientation",0);
		getActivity().startActivityForResult(intent, 1003);
	}

	/**
	 * Applies entry-screen results. Code 1003, a new record, drops the overview cache and rebuilds
	 * the overview and chart. Code 1004 comes from a list row and carries its position; operation
	 * Update patches the caches in place and any other operation is handled as a delete. Both
	 * finish by realigning the spinners with the current mode and type.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG,"BloodPressureFragmentNew :: onActivityResult :RequestCode : "+requestCode+"  ::  "+"ResultCode : "+resultCode);
		if (resultCode == Activity.RESULT_OK && data!=null) {
			if (requestCode == 1003) {
				currentPosition = 0;
				mBloodPressureMeasurementList.clear();
				lastSelectedTab = 0;
				currentTab = 0;
				overViewCurrentMeasurementId = -1;
				requestFrom = Enumeration.DataRequestedFrom.OVERVIEW.getValue();
				initOverviewLayout();
				initFilterGraphDataListLayout();
			} else if (requestCode == 1004) {
				// Extras: dataListPositionBP is the row index in mBloodPressureItems sent by the
				// adapter, operation tells update from delete.
				Bundle extras = data.getExtras();
				int _position = extras.getInt("dataListPositionBP");
				String operation = extras.getString("operation");
				if (operation.equals("Update")) {
					BPMeasurements _bpMeasurementsData = (BPMeasurements) extras.getParcelable("CurrentMeasurementBP");
					if(mBloodPressureMeasurementList!=null && mBloodPressureMeasurementList.size() > 0){
						// The edited record is removed by id and reinserted by its new time: newer
						// than the newest cached goes to the front; older than the oldest goes in
						// and is sorted when the cache is a partial page or holds every
						// measurement; else it is appended and sorted on a partial page, or left
						// out. latestDate and currDate are read before removal. Example: 10 cached
						// of 25, moved older: 9 remain, 9 % 10 is not 0, so it is inserted.
						SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						try {
							Date _selectedItemDate = sdf.parse(_bpMeasurementsData.getMeasurementTime());
							int _position_ = -1;
							Date currDate = sdf.parse(mBloodPressureMeasurementList.get(mBloodPressureMeasurementList.size() - 1).getMeasurementTime());
							Date latestDate = sdf.parse(mBloodPressureMeasurementList.get(0).getMeasurementTime());
							for (BPMeasurements _bpMeasurement : mBloodPressureMeasurementList) {
								if (_bpMeasurement.getMeasurementID() == _bpMeasurementsData.getMeasurementID()) {
									_position_ = mBloodPressureMeasurementList.indexOf(_bpMeasurement);
									break;
								}
							}
							if (_position_ > -1) {
								mBloodPressureMeasurementList.remove(_position_);
								noOfMeasurements--;
								if (mBloodPressureMeasurementList.size() > 0) {
									if (_selectedItemDate.getTime() > latestDate.getTime()) {
										mBloodPressureMeasurementList.add(0, _bpMeasurementsData);
										noOfMeasurements++;
									} else if (_selectedItemDate.getTime() < currDate.getTime() && (mBloodPressureMeasurementList.size() % 10 != 0 || mBloodPressureMeasurementList.size() == noOfMeasurements)){
										mBloodPressureMeasurementList.add(mBloodPressureMeasurementList.size() - 1, _bpMeasurementsData);
										noOfMeasurements++;
										Collections.sort(mBloodPressureMeasurementList);
									} else if((mBloodPressureMeasurementList.size() % 10 != 0)){
										mBloodPressureMeasurementList.add(_bpMeasurementsData);
										noOfMeasurements++;
										Collections.sort(mBloodPressureMeasurementList);
									}
								} else {
									mBloodPressureMeasurementList.add(_bpMeasurementsData);
									noOfMeasurements++;
								}
							}
							setInitialData(currentPosition);
							enableDisableArrows();
						}catch (ParseException exception){
							exception.printStackTrace();
						}
					}
					//Refresh the list
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
					try {
						if (sdf.parse(_bpMeasurementsData.getMeasurementTime()).getTime() == sdf.parse(mBloodPressureItems.get(_position).measurement.getMeasurementTime()).getTime() && _bpMeasurementsData.getMeasurementID() == mBloodPressureItems.get(_position).measurement.getMeasurementID()) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									fillData(currentSelectedGraph);
								}
							});
							mBloodPressureItems.get(_position).measurement = _bpMeasurementsData;
							mAdapter.notifyDataSetChanged();
						} else {
							isRecordDateUpdated = true;
							new BloodPressureFragmentNew.FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{currentGraphType});
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				} else {
					if (mBloodPressureMeasurementList != null && mBloodPressureMeasurementList.size() > 0) {
						int id = extras.getInt("id");
						try {
							int _position_ = -1;
							if (mBloodPressureMeasurementList != null) {
								for (BPMeasurements _bpMeasurement : mBloodPressureMeasurementList) {
									if (_bpMeasurement.getMeasurementID() == id) {
										_position_ = mBloodPressureMeasurementList.indexOf(_bpMeasurement);
										break;
									}
								}
								if (_position_ > -1) {
									mBloodPressureMeasurementList.remove(_position_);
									noOfMeasurements--;
								}
								if (noOfMeasurements > 0) {
									// The shown record deleted steps the view back one toward
									// newer records, or it stays at 0 when the head was removed.
									// A newer record deleted shifts the shown one down by one.
									if (_position_ == currentPosition) {
										if(_position_>0){
											currentPosition = currentPosition - 1;
										}
										setInitialData(currentPosition);
									} else if (_position_ > -1 && _position_ < currentPosition) {
										currentPosition = currentPosition - 1;
									}
								}else {
									hideTextViewForNoData();
								}
								enableDisableArrows();
							}
							// A delete also removes the list row at the reported position and
							// rebuilds the tabs; isRecordDateUpdated lets the rebuild keep the
							// selected tab index.
							isRecordDateUpdated = true;
							mBloodPressureItems.remove(_position);
							mAdapter.notifyDataSetChanged();
							new BloodPressureFragmentNew.FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{currentGraphType});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Selecting the position a spinner already shows fires no listener, so these calls
			// only realign the spinners with the stored mode and type.
			setSpinnerGraphMode();
			setSpinnerGraphType();
		}
	}


    /**
     * Handles bus events about stored data or settings, posting the work to the UI thread. A blood
     * pressure update rereads the stored count and last time; with none, caches, tabs and series
     * are cleared. With a cache, the shown id is remembered and the cache reloaded from its oldest
     * time to the end of the last stored day, so the card can return to the same measurement.
     * Without one, the first page of ten is fetched. Then the tabs are rebuilt.
     */
    @Subscribe
    public void onOverviewDataUpdate(final OverviewDataUpdateEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "BloodPressure data -> " + event.isBloodPressureDataUpdated());
                if (event.isBloodPressureDataUpdated()) {
                    requestFrom = Enumeration.DataRequestedFrom.OVERVIEW.getValue();
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat measurementDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    strLastTimestamp = mBlutDruckDataHelper.getLastBPMeasurementTimestamp();
                    noOfMeasurements = mBlutDruckDataHelper.getMeasurementsCount();

                    if ((strLastTimestamp == null) || (strLastTimestamp.equals("")) || (noOfMeasurements == 0)) {
                        //Clearing table data if no record present for current user
                        mBloodPressureMeasurementList.clear();
                        clearBloodPressureItems();
                        graphDateClassesForDay.clear();
                        graphDateClassesForMonth.clear();
                        graphDateClassesForWeek.clear();
                        graphDateClassesForYear.clear();
                        mDiastolicSeries.clear();
                        mAnnotationSeries.clear();
                        mSystolicSeries.clear();
                        mPulseSeries.clear();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideTextViewForNoData();
                                tvPulse.setVisibility(View.GONE);
                                mAdapter.notifyDataSetChanged();
                                mTabLayout.removeAllTabs();
                                mChart.repaint();
                            }
                        });
                    } else {

                        // strStartDate is the oldest cached time, the lower bound of the reload,
                        // and the id at currentPosition is what
                        // FetchBloodPressureMeasurementTaskBetweenDates looks for afterwards.
                        if ((mBloodPressureMeasurementList != null) && (mBloodPressureMeasurementList.size() > 0)) {
                            String strStartDate = mBloodPressureMeasurementList.get(mBloodPressureMeasurementList.size() - 1).getMeasurementTime();
                            overViewCurrentMeasurementId = mBloodPressureMeasurementList.get(currentPosition).getMeasurementID();

                            GraphDateClass graphDateClass = new GraphDateClass();
                            try {
                                calendar.setTime(measurementDateFormat.parse(strStartDate));
                                String strCalculatedStartDate = measurementDateFormat.format(calendar.getTime());
                                graphDateClass.setStartDate(strCalculatedStartDate);

                                calendar.setTime(measurementDateFormat.parse(strLastTimestamp));
                                // getMaximumOfDay moves the last stored time to the end of its
                                // day, so the reload includes every reading of that day.
                                Date maxDate = GraphDatalistHelper.getMaximumOfDay(calendar.getTime());
                                calendar.setTime(maxDate);
                                String strCalculatedEndDate = measurementDateFormat.format(calendar.getTime());
                                graphDateClass.setEndDate(strCalculatedEndDate);

                                FetchBloodPressureMeasurementTaskBetweenDates fetchBloodPressureMeasurementTaskBetweenDates = new FetchBloodPressureMeasurementTaskBetweenDates();
                                fetchBloodPressureMeasurementTaskBetweenDates.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Empty cache: first page of ten anchored on no measurement (-1) and
                            // bounded by the end of the last stored day.
                            MeasurementParam measurementParam = new MeasurementParam();
                            measurementParam.setId(-1);
                            measurementParam.setLimit(10);
                            try {
                                calendar.setTime(measurementDateFormat.parse(strLastTimestamp));
                                Date maxDate = GraphDatalistHelper.getMaximumOfDay(calendar.getTime());
                                calendar.setTime(maxDate);
                                String strCalculatedEndDate = measurementDateFormat.format(calendar.getTime());
                                measurementParam.setMeasurementTime(strCalculatedEndDate);
                                FetchBloodPressureMeasurementTask fetchBloodPressureMeasurementTask = new FetchBloodPressureMeasurementTask();

                                fetchBloodPressureMeasurementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, measurementParam);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Marks the rebuild as caused by new data so FetchGraphMeasurementTask
                        // keeps the selected tab index when it still fits.
                        isRecordUpdatedForGraphAndDatalist = true;
                        FetchGraphMeasurementTask fetchMeasurementTask = new FetchGraphMeasurementTask();
                        fetchMeasurementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
                    }

                    setSpinnerGraphMode();
                    setSpinnerGraphType();
                }

                // Settings changes arrive as static Constants flags; each flag is cleared here
                // after handling, so a change is applied once.
                if (event.isSettingsUpdated()) {
                    boolean isDataFormatUpdated = false;
                    // only a date or time format change affects the shown measurement timestamp
                    boolean isDateTimeFormatUpdated = false;
                    if (Constants.isLanguageChanged) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateViewForOverview();
                                updateViewForGraph();
                                updateViewForDataList();
                                updateViewForStickyHeader();
                                changeSeriesLanguage();
                            }
                        });
                        Constants.isLanguageChanged = false;
                        isDataFormatUpdated = true;
                    }
                    // Date format change: tab captions are regenerated for the same overall range
                    // and assigned to the existing tabs by index, then the x labels are rebuilt
                    // from graphDatas without querying.
                    if (Constants.isDateFormatChanged) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if ((mTabLayout != null) && (mTabLayout.getTabCount() > 0)) {
                                    ArrayList<String> dates = mBlutDruckDataHelper.getBloodPressureDates(Constants.USER_ID);
                                    ArrayList<GraphDateClass> labelsDate = new ArrayList<>();
                                    if (currentGraphModeText.equals("Day")) {
                                        labelsDate = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText,
                                                graphDateClassesForDay.get(0).getStartDate(), graphDateClassesForDay.get(graphDateClassesForDay.size() - 1).getEndDate(), dates);
                                    }
                                    if (currentGraphModeText.equals("Week") && graphDateClassesForWeek.size() > graphDateClassesForWeek.size() - 1) {
                                        labelsDate = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText,
                                                graphDateClassesForWeek.get(0).getStartDate(), graphDateClassesForWeek.get(graphDateClassesForWeek.size() - 1).getEndDate(), dates);
                                    }
                                    if (currentGraphModeText.equals("MONTH")) {
                                        labelsDate = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText,
                                                graphDateClassesForMonth.get(0).getStartDate(), graphDateClassesForMonth.get(graphDateClassesForMonth.size() - 1).getEndDate(), dates);
                                    }
                                    if (currentGraphModeText.equals("Year")) {
                                        labelsDate = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText,
                                                graphDateClassesForYear.get(0).getStartDate(), graphDateClassesForYear.get(graphDateClassesForYear.size() - 1).getEndDate(), dates);
                                    }
                                    for (int i = 0; i < labelsDate.size(); i++) {
                                        mTabLayout.getTabAt(i).setText(labelsDate.get(i).getShowDate());
                                    }
                                    setXLabelsAfterChange(graphDatas, currentGraphModeText);
                                }
                            }
                        });
                        Constants.isDateFormatChanged = false;
                        isDataFormatUpdated = true;
                        isDateTimeFormatUpdated = true;
                    }
                    // A time format change only needs the timestamp and the list rows redrawn.
                    if (Constants.isTimeFormatChanged) {
                        Constants.isTimeFormatChanged = false;
                        isDataFormatUpdated = true;
                        isDateTimeFormatUpdated = true;
                    }
                    // Unit changes only clear their flag here.
                    if (Constants.isUnitFormatChanged) {
                        Constants.isUnitFormatChanged = false;
                    }

                    if (isDateTimeFormatUpdated) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Re-renders the timestamp only when one is shown, reading the
                                // cache at currentPosition.
                                if (tvMeasurementTimestamp != null && !tvMeasurementTimestamp.getText().toString().equals("")) {
                                    setMeasurementDateTime(mBloodPressureMeasurementList.get(currentPosition));
                                }
                            }
                        });
                    }
                    // The list rows show dates and times, so a language, date or time change makes
                    // the adapter rebuild its date pattern and redraw, provided list rows exist
                    // beyond the three fixed items.
                    if (isDataFormatUpdated) {
                        if (mBloodPressureItems != null && mBloodPressureItems.size() > 3) {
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
	 * Rebuilds only the x text labels after a date format change, from the same first and last
	 * dates as setXAxisLabels and, for Week, MONTH and Year, from the active tab's range; series
	 * and visible range stay untouched and the chart is repainted.
	 */
	private void setXLabelsAfterChange(final ArrayList<GraphData> graphArrayList,
			final String graphMode) {
		mRenderer.clearXTextLabels();
		int counter = 1;
		Date firstDate = null, lastDate = null;
		for (int i = graphArrayList.size() - 1; i >= 0; i--) {
			GraphData graphData = graphArrayList.get(i);
			try {
				Date date = null;
				if (graphMode.equals("Day") || graphMode.equals("Week")
						|| graphMode.equals("MONTH")) {
					if (currentGraphMode == 2) {
						date = new SimpleDateFormat("MM-yyyy", Locale.getDefault())
								.parse(graphData.getMonth() + "-"
										+ graphData.getYear());
					} else if (currentGraphMode == 3) {
						date = (Date) GraphUtilities.getYearsStartEndDate(
								graphData.getYear()).get(0);
					} else if (currentGraphMode == 4) {
						date = new SimpleDateFormat("yyyy-MM-dd",
								Locale.getDefault())
								.parse(graphData.getDate());
					} else {
						date = new SimpleDateFormat("yyyy-MM-dd",
								Locale.getDefault())
								.parse(graphData.getDate());
					}
				} else if (graphMode.equals("Year")) {
					if (currentGraphMode == 2 || currentGraphMode == -1) {
						date = new SimpleDateFormat("MM-yyyy", Locale.getDefault())
								.parse(graphData.getMonth() + "-"
										+ graphData.getYear());
					} else if (currentGraphMode == 3) {
						date = (Date) GraphUtilities.getYearsStartEndDate(
								graphData.getYear()).get(0);
					} else if (currentGraphMode == 4) {
						date = new SimpleDateFormat("yyyy-MM-dd",
								Locale.getDefault())
								.parse(graphData.getDate());
					} else {
						date = new SimpleDateFormat("yyyy-MM-dd",
								Locale.getDefault())
								.parse(graphData.getDate());
					}
				}
				if (counter == 1) {
					firstDate = date;
				} else {
					lastDate = date;
				}

			} catch (Exception e) {
				Log.e(TAG, "setXLabelsAfterChange()", e);
				log.error("setXLabelsAfterChange() - ", e);
			}
			counter++;
		}

		Date dateEnding = null;
		// A single entry makes the end equal to the first date, as in setXAxisLabels.
		if (graphArrayList.size() == 1)
			dateEnding = firstDate;
		else
			dateEnding = lastDate;

		long tempDuration;
		if (currentGraphMode == 2) {
			tempDuration = 2678400000L;
		} else if (currentGraphMode == 1) {
			tempDuration = 604800000L;
		} else if (currentGraphMode == 3) {
			tempDuration = 32140800000L;
		} else {
			tempDuration = 86400000L;
		}

		List<Long> dateList = null;
		if (currentGraph.equals("Day")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.getDefault());

			Date endingDate = null;
			try {
				endingDate = sdf.parse(sdf.format(dateEnding));
			} catch (ParseException e1) {
				Log.e(TAG, "setXLabelsAfterChange()", e1);
				log.error("setXLabelsAfterChange() - ", e1);
			}
			dateList = GraphUtilities.generateDateLables(firstDate, endingDate,
					86400000L, tempDuration);
			String format = (Constants.DATE_FORMAT
					.equalsIgnoreCase("yyyy-MM-dd")) ? Constants.DATE_FORMAT
					.substring(5, Constants.DATE_FORMAT.length()) : Constants.DATE_FORMAT
					.substring(0, 5);
			format = format.replace("yyyy", "yy");
			SimpleDateFormat dateOnly = new SimpleDateFormat(format,
					Locale.getDefault());

			for (Long dateInLong : dateList) {
				mRenderer.addXTextLabel(dateInLong,
						dateOnly.format(new Date(dateInLong)));
			}
		} else if (currentGraph.equals("Week")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.getDefault());

			dateList = new ArrayList<Long>();
			try {
				if (graphDateClassesForWeek != null
						&& graphDateClassesForWeek.size() > currentTab) {

					dateList
							.addAll(GraphUtilities.generateDateLables(
									sdf.parse(graphDateClassesForWeek.get(
											currentTab).getStartDate()),
									sdf.parse(graphDateClassesForWeek.get(
											currentTab).getEndDate()),
									604800000L,
									tempDuration));
				}
			} catch (ParseException e1) {
				Log.e(TAG, "setXLabelsAfterChange()", e1);
				log.error("setXLabelsAfterChange() - ", e1);
			}

			String format = (Constants.DATE_FORMAT
					.equalsIgnoreCase("yyyy-MM-dd")) ? Constants.DATE_FORMAT
					.substring(5, Constants.DATE_FORMAT.length())
					: Constants.DATE_FORMAT.substring(0, 5);
			format = format.replace("yyyy", "yy");
			SimpleDateFormat dateOnly = new SimpleDateFormat(format,
					Locale.getDefault());
			for (Long dateInLong : dateList) {
				Log.d("Week Labels",
						dateInLong + " " + dateOnly.format(new Date(dateInLong)));
				mRenderer.addXTextLabel(dateInLong,
						dateOnly.format(new Date(dateInLong)));
			}
		} else if (currentGraph.equals("MONTH")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.getDefault());

			Calendar c = Calendar.getInstance();
			dateList = new ArrayList<Long>();
			try {
				Date date = sdf.parse(graphDateClassesForMonth
						.get(currentTab).getStartDate());
				Date date2 = sdf.parse(graphDateClassesForMonth.get(
						currentTab).getEndDate());
				c.setTime(date);
				int noOfDays = c.getActualMaximum(Calendar.DAY_OF_MONTH);
				c.setTime(date2);
				c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH)
						- noOfDays + 1);
				dateList.addAll(GraphUtilities.generateDateLables(
						c.getTime(), date2,
						2678400000L, tempDuration));
			} catch (ParseException e1) {
				Log.e(TAG, "setXLabelsAfterChange()", e1);
				log.error("setXLabelsAfterChange() - ", e1);
			}

			String format = (Constants.DATE_FORMAT
					.equalsIgnoreCase("yyyy-MM-dd")) ? Constants.DATE_FORMAT
					.substring(5, Constants.DATE_FORMAT.length())
					: Constants.DATE_FORMAT.substring(0, 5);
			format = format.replace("yyyy", "yy");
			SimpleDateFormat dateOnly = new SimpleDateFormat(format,
					Locale.getDefault());

			for (int i = 0; i < dateList.size(); i++) {
				if (i % 6 == 0) {
					mRenderer.addXTextLabel(dateList.get(i), dateOnly
							.format(new Date(dateList.get(i))));
				} else {
					mRenderer.addXTextLabel(dateList.get(i), "");
				}
			}
		} else if (currentGraph.equals("Year")) {

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.getDefault());

			dateList = new ArrayList<Long>();
			Calendar calendar = Calendar.getInstance();
			try {
				Date date = sdf.parse(graphDateClassesForYear.get(
						currentTab).getStartDate());
				Date date2 = sdf.parse(graphDateClassesForYear.get(
						currentTab).getEndDate());
				calendar.setTime(date2);
				calendar.set(Calendar.DATE,
						calendar.getActualMinimum(Calendar.DATE));
				dateList.addAll(GraphUtilities.generateDateLables(date,
						calendar.getTime(),
						2678400000L, tempDuration));
			} catch (ParseException e1) {
				Log.e(TAG, "setXLabelsAfterChange()", e1);
				log.error("setXLabelsAfterChange() - ", e1);
			}

			SimpleDateFormat format = new SimpleDateFormat(
					GraphDatalistHelper.getYearFormat(2, 2, 0),
					Locale.getDefault());
			for (int i = 0; i < dateList.size(); i++) {
				if (i % 2 == 0) {
					mRenderer.addXTextLabel(dateList.get(i), format
							.format(new Date(dateList.get(i))));
				} else {
					mRenderer.addXTextLabel(dateList.get(i), "");
				}
			}
		}
		mRenderer.setXLabels(0);
		mChart.repaint();
	}




	/**
	 * Called when the adapter inflates the overview row and after a record is added. Binds the
	 * views, reads the stored count, and requests the first page of ten ending at the last stored
	 * day; with no stored timestamp it shows the empty card.
	 */
	private void initOverviewLayout() {
		if (mOverviewLayout != null) {

			initializeOverviewVariables();
			updateViewForOverview();

			// The stored total drives the Previous arrow and the end-of-cache check in
			// FetchBloodPressureMeasurementTask.
			noOfMeasurements = mBlutDruckDataHelper.getMeasurementsCount();

			strLastTimestamp = BloodPressureFragmentNew.this
					.getLastBPMeasurementTimestamp();

			if (strLastTimestamp != null && !strLastTimestamp.isEmpty()) {
				MeasurementParam param = new MeasurementParam();
				param.setId(-1);
				param.setMeasurementTime(strLastTimestamp);
				param.setLimit(10);

				new FetchBloodPressureMeasurementTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, param);
			} else
				hideTextViewForNoData();
		}
	}

	/**
	 * Rebuilds chart state and spinner labels; runs when the chart row is inflated and after a
	 * record is added.
	 */
	private void initFilterGraphDataListLayout() {
		initializeGraphVariables();
		updateViewForGraph();
	}




	// Keeps only the fixed leading items, dropping all measurement rows.
	private void clearBloodPressureItems() {
		if (mBloodPressureItems != null
				&& mBloodPressureItems.size() > BloodPressureItem.DEFAULT_SIZE) {
			// Removes index 3 repeatedly, size minus three times: a list of 8 loses 5 items and
			// keeps the three fixed ones.
			for (int i = mBloodPressureItems.size(); i > BloodPressureItem.DEFAULT_SIZE; i--) {
				mBloodPressureItems.remove(BloodPressureItem.DEFAULT_SIZE);
			}
		}
	}


	/**
	 * Appends LIST rows in the order the helper returned them.
	 */
	private void addBloodPressureItems(List<BPMeasurements> list) {
		for (BPMeasurements item : list) {
			mBloodPressureItems.add(new BloodPressureItem(item,
					BloodPressureItem.LIST));
		}
	}




	/**
	 * Caps the device label width at 225 units, or 190 where Constants.multiplicationFactor is 1,
	 * both scaled by that factor. Example: a text width of 250 at factor 2 is 500, above 450, so
	 * the width becomes 450.
	 */
	private void setLastConnectedDeviceTextViewWidth() {
		int maxWidth = 225;
		if (Constants.multiplicationFactor == 1.0)
			maxWidth = 190;
		double explicityWidth = Utilities.getStringWidth(tvLastConnectedDeviceText
				.getText().toString());
		if (explicityWidth * Constants.multiplicationFactor > maxWidth * Constants.multiplicationFactor)
			tvLastConnectedDeviceText
					.setWidth((int) (maxWidth * Constants.multiplicationFactor));
		else
			tvLastConnectedDeviceText
					.setWidth((int) (explicityWidth * Constants.multiplicationFactor));
	}

	/**
	 * Shows the connection row only when a blood pressure device name and MAC address are stored.
	 * A stored connected flag shows the connected text and the normal dot; otherwise the last
	 * connection time is formatted, using 0 when none is stored, next to the very-high dot.
	 */
	private void setConnectionStatus() {
		if (connectionStatusLayoutBloodpressure != null
				&& showSelectedBloodpressureDevices()) {
			connectionStatusLayoutBloodpressure.setVisibility(View.VISIBLE);
			if (sharedPreferences.getBoolean("ConnectionStatusBP", false)) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						tvLastConnectedDeviceText.setText(getResources()
								.getString(R.string.BloodPressureOverview_Connection_Status_Default_Message));
						tvLastConnectedDeviceTimestamp.setText(getResources()
								.getString(
										R.string.ScaleOverview_Connection_Status_Connected));
						imgLastConnectedDeviceIndicator
								.setImageResource(R.drawable.normal_value_indicator_dot);
					}
				});
			} else {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						tvLastConnectedDeviceText.setText(getResources()
								.getString(R.string.BloodPressureOverview_Connection_Status_Default_Message));
						String formattedStatus = Utilities
								.getFormattedConnectionStatusTime(new Date(
										sharedPreferences
												.getLong(
														"LastConnectionTimeStampBP",
														0L)));
						tvLastConnectedDeviceTimestamp.setText(" "
								+ formattedStatus);
						imgLastConnectedDeviceIndicator
								.setImageResource(R.drawable.veryhigh_value_indicator_dot);
					}
				});
			}
		} else if (connectionStatusLayoutBloodpressure != null) {
			connectionStatusLayoutBloodpressure.setVisibility(View.INVISIBLE);
		}
	}


	/**
	 * True only when both the name key and the MAC key hold a value; a preferences error is logged
	 * and counts as false.
	 */
	private boolean showSelectedBloodpressureDevices() {
		boolean showLastConnectedDevice = false;

		try {
			if (sharedPreferences != null
					&& sharedPreferences
							.getString(
									"LastConnectedDeviceNameBP",
									null) != null
					&& sharedPreferences
							.getString(
									"LastConnectedDeviceMacBP",
									null) != null) {
				showLastConnectedDevice = true;

			}
		} catch (Exception e) {
			Log.e(TAG, "showSelectedBloodpressureDevices : " + e);
		}

		return showLastConnectedDevice;
	}

	/**
	 * Live connection events from the bus; UI work is posted to the UI thread. On connect the
	 * texts and width change 50 ms after the visibility update; on disconnect the stored last
	 * connection time is shown at once.
	 */
	@Subscribe
	public void onBloodpressureConnectionStatus(
			BloodpressureConnectionStatus status) {
		boolean connectionStatus = status.getBloodpressureConnectionStatus();
		if (connectionStatus) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (connectionStatusLayoutBloodpressure != null
							&& showSelectedBloodpressureDevices()) {
						connectionStatusLayoutBloodpressure
								.setVisibility(View.VISIBLE);
					} else if (connectionStatusLayoutBloodpressure != null) {
						connectionStatusLayoutBloodpressure
								.setVisibility(View.GONE);
					}
					mHandler.postDelayed(new Runnable() {
						public void run() {
							tvLastConnectedDeviceText.setText(getResources()
									.getString(
											R.string.BloodPressureOverview_Connection_Status_Default_Message));
							tvLastConnectedDeviceTimestamp
									.setText(getResources()
											.getString(
													R.string.ScaleOverview_Connection_Status_Connected));
							imgLastConnectedDeviceIndicator
									.setImageResource(R.drawable.normal_value_indicator_dot);
							setLastConnectedDeviceTextViewWidth();
						}
					}, 50);

				}
			});

		} else {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (connectionStatusLayoutBloodpressure != null
							&& showSelectedBloodpressureDevices()) {
						connectionStatusLayoutBloodpressure
								.setVisibility(View.VISIBLE);
					} else if (connectionStatusLayoutBloodpressure != null) {
						connectionStatusLayoutBloodpressure
								.setVisibility(View.GONE);
					}
					String formattedStatus = Utilities
							.getFormattedConnectionStatusTime(new Date(
									sharedPreferences
											.getLong(
													"LastConnectionTimeStampBP",
													0L)));
					tvLastConnectedDeviceText.setText(getResources().getString(
							R.string.BloodPressureOverview_Connection_Status_Default_Message));
					tvLastConnectedDeviceTimestamp.setText(" "
							+ formattedStatus);
					imgLastConnectedDeviceIndicator
							.setImageResource(R.drawable.veryhigh_value_indicator_dot);
					setLastConnectedDeviceTextViewWidth();
				}
			});
		}

	}

    /**
     * Position 0 for Sys / Dia, 1 for any other text.
     */
    private void setSpinnerGraphType() {
    	if (currentSelectedGraph.equals("Sys / Dia")) {
    		spinnerBloodpressureGraphType.setSelection(0);

    	} else {
    		spinnerBloodpressureGraphType.setSelection(1);
    	}
    }

    /**
     * Day, Week and MONTH map to positions 0 to 2; any other mode text selects the Year position
     * 3.
     */
    private void setSpinnerGraphMode() {
    	if (currentGraphModeText.equals("Day")) {
    		spinnerBloodpressureGraphMode.setSelection(0);

    	} else if (currentGraphModeText.equals("Week")) {
    		spinnerBloodpressureGraphMode.setSelection(1);
    	} else if (currentGraphModeText.equals("MONTH")) {
    		spinnerBloodpressureGraphMode.setSelection(2);
    	} else {
    		spinnerBloodpressureGraphMode.setSelection(3);
    	}
    }




	/**
	 * Returns status according to WHO guidelines.
	 */
	public static String getBloodPressureWhoGrade(int systolic,
												  int diastolic) {

		// Both values 0 means no reading and yields an empty grade. Otherwise the same thresholds
		// as getColorForStatus map to Optimal, Normal, HighNormal, Grade1, Grade2 and Grade3; e.g.
		// 125/78 is Normal because 125 is not below 120.
		if (systolic == 0 && diastolic == 0)
			return "";

		if (systolic < 180 && diastolic < 110) {
			if (systolic < 160 && diastolic < 100) {
				if (systolic < 140 && diastolic < 90) {
					if (systolic < 130 && diastolic < 85) {
						if (systolic < 120 && diastolic < 80) {

							return "Optimal";

						} else {

							return "Normal";

						}
					} else {

						return "HighNormal";

					}
				} else {

					return "Grade1";
				}
			} else {

				return "Grade2";
			}
		} else {

			return "Grade3";
		}

	}



	/**
	 * Returns the percentage for the WHO grade of the given values.
	 */
	public int getPercentageForStatus(int systolic,
									  int diastolic) {
		// Marker step per band: 4, 12, 20, 28, 36, and 44 for the top band; setInitialData scales
		// it by the background width.
		int percentage = 0;
		if (systolic < 180 && diastolic < 110) {
			if (systolic < 160 && diastolic < 100) {
				if (systolic < 140 && diastolic < 90) {
					if (systolic < 130 && diastolic < 85) {
						if (systolic < 120 && diastolic < 80) {
							percentage = 4;
						} else {
							percentage = 12;
						}
					} else {
						percentage = 20;
					}
				} else {
					percentage = 28;
				}
			} else {
				percentage = 36;
			}
		} else {

				percentage = 38 + 6;

		}
		return percentage;
	}

	/**
	 * Adapter over mBloodPressureItems. getItemViewType returns the item's viewType and
	 * getViewTypeCount returns four, so ListView only hands back a recycled view of the same type.
	 * The three fixed rows are set up by the fragment on first inflation; LIST rows use a holder.
	 */
	private class BloodPressureListAdapter extends
			ArrayAdapter<BloodPressureItem> implements View.OnClickListener {

		/**
		 * dateFormat2 follows Constants.DATE_FORMAT and is rebuilt by setDateFormat; dateFormat4
		 * is chosen on each bind from Constants.TIME_FORMAT.
		 */
		private final SimpleDateFormat dateFormat1 = new SimpleDateFormat(
				"yyyy-MM-dd", Locale.getDefault());

		private SimpleDateFormat dateFormat2 = new SimpleDateFormat(
				Constants.DATE_FORMAT, Locale.getDefault());

		private final SimpleDateFormat dateFormat3 = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());

		private SimpleDateFormat dateFormat4;

		private Date bloodPressureDateTime = null;

		private Context mContext;
		private List<BloodPressureItem> mItems;

		private LayoutInflater mInflater;
		private String strSys;
		private String strDia;
		private String strPulse;
		private String temp;
		private int color;
		private int oddRowBackground = 0;
		private int evenRowBackground = 0;

		public BloodPressureListAdapter(Context context,
				List<BloodPressureItem> items) {
			super(context, R.layout.bloodpressure_portrait_list_item_new, items);
			mContext = context;
			mItems = items;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			oddRowBackground = getActivity().getResources().getColor(
					R.color.overview_datalist_list_even_row_background);
			evenRowBackground = getActivity().getResources().getColor(
					R.color.ilink_white);
		}

		@Override
		public int getItemViewType(int position) {
			BloodPressureItem item = mItems.get(position);
			return item.viewType;
		}

		/**
		 * Called after a settings change; the caller redraws the rows with notifyDataSetChanged.
		 */
		public void setDateFormat() {
			dateFormat2 = new SimpleDateFormat(Constants.DATE_FORMAT,
					Locale.getDefault());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			BloodPressureItem item = mItems.get(position);
				
			BloodPressureItemHolder holder = null;
			// A newly inflated fixed row triggers the fragment's setup for that section, including
			// its first data loads; a recycled one skips it.
			if (convertView == null) {
				holder = new BloodPressureItemHolder();
				if (item.viewType == BloodPressureItem.OVERVIEW) {
					 convertView = mInflater.inflate(R.layout.bloodpressure_overview_layout, parent, false);
					 mOverviewLayout = (LinearLayout) convertView
								.findViewById(R.id.layoutOverview);
					 initOverviewLayout();
					
				} else if (item.viewType == BloodPressureItem.GRAPH) {
					convertView = mInflater.inflate(R.layout.bloodpressure_graph_layout, parent, false);
					mGraphLayout = (LinearLayout) convertView
							.findViewById(R.id.graphRootLayout);
					initFilterGraphDataListLayout();
					
				} else if (item.viewType == BloodPressureItem.LIST_HEADER) {
					convertView = mInflater.inflate(R.layout.bloodpressure_list_header_layout,parent, false);
					mDataHeaderLayout = (LinearLayout) convertView
							.findViewById(R.id.layoutDatalistHeaderBloodPressure);
					initializeDatalistVariables();
					
				} else if (item.viewType == BloodPressureItem.LIST) {
					convertView = mInflater.inflate(R.layout.bloodpressure_portrait_list_item_new, parent,
							false);
					holder.date = (TextView) convertView
							.findViewById(R.id.label_date_range);
					holder.time = (TextView) convertView
							.findViewById(R.id.label_time);
					holder.sys = (TextView) convertView
							.findViewById(R.id.label_bp_sys);
					holder.dia = (TextView) convertView
							.findViewById(R.id.label_bp_dia);
					holder.pulse = (TextView) convertView
							.findViewById(R.id.label_bp_pulse);
					holder.layoutArrow = (LinearLayout) convertView
							.findViewById(R.id.layoutGridArrow);
					holder.layout = (LinearLayout) convertView
							.findViewById(R.id.bloodPressureListRootLayout);
				}

				// Fixed rows also get a holder tag, but only LIST rows read it back.
				convertView.setTag(holder);
			} else {
				if (item.viewType == BloodPressureItem.LIST) {
					holder = (BloodPressureItemHolder) convertView.getTag();
				}
			}

			if (item.viewType == BloodPressureItem.LIST) {

				String measuredDate = "";
				String measurement_time = "";

				// The date is reformatted to Constants.DATE_FORMAT and the time to HH:mm or hh:mm
				// a. On a parse error the texts keep what was assigned before the failure, e.g. a
				// bad date leaves the raw date and an empty time.
				try {
					measuredDate = item.measurement.getMeasurementDate();
					bloodPressureDateTime = dateFormat1.parse(measuredDate);
					measuredDate = dateFormat2.format(bloodPressureDateTime);

					measurement_time = item.measurement.getMeasurementTime();
					bloodPressureDateTime = dateFormat3.parse(measurement_time);

					if (Constants.TIME_FORMAT.startsWith("24")) {
						dateFormat4 = new SimpleDateFormat("HH:mm",
								Locale.getDefault());
					} else if (Constants.TIME_FORMAT.startsWith("12")) {
						dateFormat4 = new SimpleDateFormat("hh:mm a",
								Locale.getDefault());
					}

					measurement_time = dateFormat4
							.format(bloodPressureDateTime);

				} catch (ParseException e) {
					Log.e(TAG, "getView()", e);
					log.error("getView() - ", e);
				}
				
				temp = "" + item.measurement.getSystolic();
				if (temp != null && temp.length() > 0) {
					strSys = temp;
				} else {
					strSys = "-";
				}
				
				temp = "" + item.measurement.getDiastolic();
				
				if (temp != null && temp.length() > 0) {
					strDia = temp;
				} else {
					strDia = "-";
				}
				
				temp = "" + item.measurement.getPulse();
				
				if (temp != null && temp.length() > 0) {
					strPulse = temp;
				} else {
					strPulse = "-";
				}

				// Stripes rows by adapter position: odd positions are white, even positions get
				// the striped color.
				if (position % 2 != 0) {
					color = evenRowBackground;
				} else {
					color = oddRowBackground;
				}

				holder.date.setBackgroundColor(color);
				holder.date.setText(measuredDate);
				holder.time.setBackgroundColor(color);
				holder.time.setText(measurement_time);
				holder.sys.setBackgroundColor(color);
				holder.sys.setText(strSys);
				holder.dia.setBackgroundColor(color);
				holder.dia.setText(strDia);
				holder.pulse.setBackgroundColor(color);
				holder.pulse.setText(strPulse);
				holder.layoutArrow.setBackgroundColor(color);
				// The row click goes to the adapter's onClick, which opens the edit screen for
				// that row.
				holder.layout.setOnClickListener(this);
			}

			return convertView;
		}

		/**
		 * getPositionForView gives the adapter position, which indexes mItems directly because the
		 * fixed rows are adapter items and the list has no header views. The position and id go
		 * with request code 1004 so onActivityResult can patch that row.
		 */
		@Override
		public void onClick(View v) {
			
			int position = -1;
			switch (v.getId()) {
			case R.id.bloodPressureListRootLayout:
				position = mBloodPressureList.getPositionForView(v);
				break;
			}
			
			if (position != -1) {
				BPMeasurements mBPMeasurements = null;
				mBPMeasurements = mItems.get(position).measurement;
						Constants.IS_NEW_TASK = true;
						Constants.activityContext=getActivity();
						Intent intent = new Intent(getActivity(), BloodPressureUpdateData.class);
						intent.putExtra("isUpdatedRecord", true);
						intent.putExtra("id", mBPMeasurements.getMeasurementID());
						intent.putExtra("orientation", 0);
						intent.putExtra("dataListPositionBP", position);
						intent.putExtra("currentPosition", currentPosition);
						getActivity().startActivityForResult(intent, 1004);
					}

			}

		@Override
		public int getViewTypeCount() {
			return BloodPressureItem.NUMBER_OF_VIEWS;
			
		}
	}

	/**
	 * Rebuilds the period tabs: the background step asks the helper for ranges of the given type,
	 * and onPostExecute replaces the range lists and tabs, then selects a tab.
	 */
	private class FetchGraphMeasurementTask extends
			AsyncTask<String, Void, ArrayList<GraphData>> {

		@Override
		protected ArrayList<GraphData> doInBackground(String... params) {
			// Without a helper it returns null, which onPostExecute treats like an empty result.
			if (mBlutDruckDataHelper != null) {
				return mBlutDruckDataHelper.getBloodpressureGraphHeaderRanges(
						Constants.USER_ID, params[0]);
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<GraphData> result) {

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

			// The tab layout is normally bound from the chart row; otherwise a detached one is
			// created so the calls below have a target.
			if (mTabLayout == null)
				mTabLayout = new CenteringTabLayout(getActivity());
			else
				mTabLayout.removeAllTabs();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.ENGLISH);

			if (result != null && result.size() > 0) {

				ArrayList<String> bpRecordDates = mBlutDruckDataHelper
						.getBloodPressureDates(Constants.USER_ID);
				ArrayList<GraphDateClass> graphDateClassesList = new ArrayList<GraphDateClass>();

				// Tab ranges span from the first result's date to now and are added in reverse, so
				// tab 0 holds the helper's last range: ranges A, B, C give tabs C, B, A. Tabs are
				// added unselected, so no tab callback fires while building.
				graphDateClassesList.addAll(GraphDatalistHelper
						.generateTabLabelsForRecords(currentGraphModeText,
								result.get(0).getDate(),
								sdf.format(Calendar.getInstance().getTime()),
								bpRecordDates));

				for (int i = graphDateClassesList.size() - 1; i > -1; i--) {
					if (currentGraphModeText.equals("Day")) {
						graphDateClassesForDay.add(graphDateClassesList.get(i));
					} else if (currentGraphModeText.equals("Week")) {
						graphDateClassesForWeek.add(graphDateClassesList.get(i));
					} else if (currentGraphModeText.equals("MONTH")) {
						graphDateClassesForMonth.add(graphDateClassesList
								.get(i));
					} else if (currentGraphModeText.equals("Year")) {
						graphDateClassesForYear.add(graphDateClassesList.get(i));
					}

					TabLayout.Tab tab = mTabLayout.newTab();
					tab.setTag(i);
					tab.setText(graphDateClassesList.get(i).getShowDate());
					mTabLayout.addTab(tab, false);

				}
				// Normally the last tab is selected; after a record edit or a data update the
				// earlier index is kept when it still fits.
				if(isNoDataForGraphAndDatalist){
					lastSelectedTab=graphDateClassesList.size() - 1;

				}else if(isRecordUpdatedForGraphAndDatalist || isRecordDateUpdated){
				if(lastSelectedTab>graphDateClassesList.size()){
					lastSelectedTab=graphDateClassesList.size() - 1;
					}
				} else{
					lastSelectedTab=graphDateClassesList.size() - 1;
				}
				Handler h1 = new Handler();
				// Posted 50 ms later; the index is clamped to the tab count first. Selecting a
				// different tab runs selectTab through the listener, and fillData reloads the
				// chart in every case.
				h1.postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							if(lastSelectedTab>=mTabLayout.getTabCount()){
								lastSelectedTab=mTabLayout.getTabCount()-1;
							}
							if(lastSelectedTab<mTabLayout.getTabCount() && mTabLayout.getTabAt(lastSelectedTab)!=null){
								mTabLayout.getTabAt(lastSelectedTab).select();
							}
							isGraphReset = true;
							fillData(currentSelectedGraph);
						} catch (Exception e) {
							Log.d(TAG, e.getMessage());
							log.error(TAG, e.getMessage());
						}
					}
				}, 50);
				isNoDataForGraphAndDatalist=false;

			} else {
				// No ranges: clears series, labels, footer and pulse caption and marks the no-data
				// state so the next rebuild selects the last tab.
				isNoDataForGraphAndDatalist=true;
				lastSelectedTab = 0;

				graphDatas.clear();
				mSystolicSeries.clear();
				mDiastolicSeries.clear();
				mPulseSeries.clear();
				mAnnotationSeries.clear();
				mRenderer.clearXTextLabels();
				mRenderer.clearYTextLabels();
				mChart.repaint();
				mFooterButton.setVisibility(View.GONE);
				mLayoutWhite.setVisibility(View.VISIBLE);
				tvPulse.setVisibility(View.GONE);

			}
		}
	}

	/**
	 * Loads chart points for one range; graphData keeps the request so onPostExecute can pass its
	 * mode text to the label methods.
	 */
	private class FetchGraphDataTask extends
			AsyncTask<GraphDataClass, Void, ArrayList<GraphData>> {

		/**
		 * The current graph data.
		 */
		private GraphDataClass graphData = null;

		@Override
		protected ArrayList<GraphData> doInBackground(GraphDataClass... params) {

			if (mBlutDruckDataHelper != null) {
				graphData = params[0];
				return mBlutDruckDataHelper.getChartGraphData(
						params[0].getType(), params[0].getCurrentGraphMode(),
						params[0].getStartDate(), params[0].getEndDate());
			}

			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<GraphData> result) {

			// Series are cleared first, so an empty result leaves an empty chart. With data,
			// labels are rebuilt with isGraphReset true, and the pulse caption follows the
			// selected graph type.
			graphDatas.clear();
			mSystolicSeries.clear();
			mDiastolicSeries.clear();
			mPulseSeries.clear();
			mAnnotationSeries.clear();

			if (result != null && result.size() > 0) {

				graphDatas.addAll(result);
				
				isGraphReset = true;
				
				setXAxisLabels(graphDatas, graphData.getType());
				setYAxisLabels(graphDatas, graphData.getType());
				dateLabels = mRenderer.getXTextLabelLocations();
				Arrays.sort(dateLabels);
				if(currentSelectedGraph=="Sys / Dia + Pulse"){
					tvPulse.setVisibility(View.VISIBLE);
				}else{
					tvPulse.setVisibility(View.GONE);
				}

			} else
				tvPulse.setVisibility(View.GONE);

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					mChart.repaint();
					mChart.invalidate();
				}
			});
		}
	}

	static class BloodPressureItemHolder {
		TextView date;
		TextView time;
		TextView sys;
		TextView dia;
		TextView pulse;
		LinearLayout layoutArrow;
		LinearLayout layout;
	}

	/**
	 * Fetches one overview page described by a MeasurementParam and appends it to the cache.
	 */
	private class FetchBloodPressureMeasurementTask extends AsyncTask<MeasurementParam, Void, ArrayList<BPMeasurements>>
	{
		@Override
		protected ArrayList<BPMeasurements> doInBackground(MeasurementParam... param)
		{
			if (mBlutDruckDataHelper != null)
				return mBlutDruckDataHelper.getBPMeasurmentListByMeasurementTime(param[0].getId(), param[0].getMeasurementTime(), param[0].getLimit());

			return null;

		}

		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected void onPostExecute(ArrayList<BPMeasurements> bpMeasurements)
		{
			if (bpMeasurements != null && bpMeasurements.size() > 0 && mBloodPressureMeasurementList != null)
			{
				// A page shorter than ten means nothing older remains.
				if(bpMeasurements.size() < 10) {
					disablePreviousButton();
				}

				mBloodPressureMeasurementList.addAll(bpMeasurements);
				// noOfMeasurements is the total stored count, so having loaded that
				// many means nothing older is left.
				if(mBloodPressureMeasurementList.size() >= noOfMeasurements){
					disablePreviousButton();
				}
				if (requestFrom == Enumeration.DataRequestedFrom.OVERVIEW.getValue()
						|| requestFrom == Enumeration.DataRequestedFrom.BOTH.getValue())
				{
					// After a reload the measurement remembered by id is shown again when it is in
					// the cache; otherwise the card shows currentPosition.
					if (overViewCurrentMeasurementId != -1)
					{
						for (BPMeasurements measurement : mBloodPressureMeasurementList)
						{
							if (measurement.getMeasurementID() == overViewCurrentMeasurementId)
							{
								setInitialData(mBloodPressureMeasurementList.indexOf(measurement));
								break;

							}
							else
								setInitialData(currentPosition);
						}
					} 
					else
						setInitialData(currentPosition);
				}
			}
			else
			{
				// Empty page: undoes the step onPreviousClick took past the cache.
				disablePreviousButton();
				currentPosition--;
			}
			enableDisableArrows();
			if (mBloodPressureMeasurementList.size() <= 0)
			{
				hideTextViewForNoData();
			}
			// Back to no requester, so a later fetch only touches the overview when a caller sets
			// OVERVIEW or BOTH again.
			requestFrom = -1;

		}

	}

	/**
	 * Replaces the whole cache with the measurements between the oldest cached time and the end of
	 * the last stored day, then restores the remembered measurement.
	 */
	private class FetchBloodPressureMeasurementTaskBetweenDates extends AsyncTask<GraphDateClass, Void, ArrayList<BPMeasurements>>
	{
		@Override
		protected ArrayList<BPMeasurements> doInBackground(GraphDateClass... graphDateClass)
		{
			if (mBlutDruckDataHelper != null)
				return mBlutDruckDataHelper.getBloodPressureMeasurmentListFromStartDateToEndDate(graphDateClass[0].getStartDate(), graphDateClass[0].getEndDate(), -1);

			return null;
		}

		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected void onPostExecute(ArrayList<BPMeasurements> bpMeasurements)
		{
			boolean isCurrentMeasurementFound = false;
			// An empty range sets noOfMeasurements to 0, which disables both arrows and clears the
			// card below.
			if (bpMeasurements != null && bpMeasurements.size() > 0)
			{
				int loadedCount = bpMeasurements.size();
				if (mBloodPressureMeasurementList == null)
					mBloodPressureMeasurementList = new ArrayList<BPMeasurements>();

				mBloodPressureMeasurementList.clear();
				mBloodPressureMeasurementList.addAll(bpMeasurements);

				for (BPMeasurements measurement : mBloodPressureMeasurementList)
				{
					if (measurement.getMeasurementID() == overViewCurrentMeasurementId)
					{
						isCurrentMeasurementFound = true;
						currentPosition=mBloodPressureMeasurementList.indexOf(measurement);
						setInitialData(mBloodPressureMeasurementList.indexOf(measurement));
						break;
					}
				}

				if (!isCurrentMeasurementFound)
				{
					// Remembered id gone: a single entry shows index 0; with more, a non-zero
					// position moves one step toward newer and is clamped to the last index.
					if (loadedCount == 1)
						currentPosition = 0;
					else if (loadedCount > 1)
					{
						if (currentPosition != 0)
						{
							currentPosition--;//Fetching previous point from current position
							if (currentPosition >= loadedCount)
								currentPosition = loadedCount - 1;
						}
					}

					setInitialData(currentPosition);
				}
			}
			else
				noOfMeasurements = 0;

			enableDisableArrows();
			if (mBloodPressureMeasurementList.size() <= 0)
			{
				hideTextViewForNoData();
			}
			requestFrom = -1;
		}
	}

	/**
	 * First page of list rows for the active tab, started by the count task; existing rows are
	 * removed first so the list shows only this period.
	 */
	private class FetchBloodPressureMeasurementInitialTaskForDatalist extends AsyncTask<GraphDateClass, Void, ArrayList<BPMeasurements>>
	{
		@Override
		protected ArrayList<BPMeasurements> doInBackground(GraphDateClass... graphDateClass)
		{
			if (mBlutDruckDataHelper != null){
				if (graphDateClass[0].getStartDate() != null && graphDateClass[0].getEndDate() != null && !graphDateClass[0].getStartDate().equals("") && !graphDateClass[0].getEndDate().equals("")){
					return mBlutDruckDataHelper.getBloodPressureMeasurmentListFromStartDateToEndDate(graphDateClass[0].getStartDate(), graphDateClass[0].getEndDate(), 50);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<BPMeasurements> bpMeasurements)
		{
			clearBloodPressureItems();

			if (bpMeasurements != null && bpMeasurements.size() > 0)
			{
				addBloodPressureItems(bpMeasurements);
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

	/**
	 * Counts the active tab's measurements and, when there are any, chains the first list page
	 * with the same range; the range is copied into a field in doInBackground so onPostExecute can
	 * pass it on. A missing date or helper counts as 0, which empties the list.
	 */
	private class FetchCountOfBloodPressureMeasurementTaskForDatalistByDate extends AsyncTask<GraphDateClass, Void, Integer>
	{
		GraphDateClass graphDateClass = null;

		@Override
		protected Integer doInBackground(GraphDateClass... param)
		{
			if (mBlutDruckDataHelper != null){
				graphDateClass = new GraphDateClass();
				graphDateClass.setStartDate(param[0].getStartDate());
				graphDateClass.setEndDate(param[0].getEndDate());

				String startDate = param[0].getStartDate();
				String endDate = param[0].getEndDate();

				if (startDate != null && endDate != null && !startDate.equals("") && !endDate.equals("")){
					return mBlutDruckDataHelper.countBloodPressureMeasurmentsFromStartDateToEndDate(startDate, endDate);
				}
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			datalistTotalMeasurements = result;
			if (datalistTotalMeasurements > 0)
			{
				new FetchBloodPressureMeasurementInitialTaskForDatalist().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);
			}
			else
			{
				clearBloodPressureItems();
				mAdapter.notifyDataSetChanged();

				setFooterView();
			}
		}
	}

	/**
	 * Next page of list rows for the footer click, appended after the rows already shown.
	 */
	private class FetchBloodPressureMeasurementTaskForDatalistByDate extends AsyncTask<GraphDateClass, Void, ArrayList<BPMeasurements>>
	{
		@Override
		protected ArrayList<BPMeasurements> doInBackground(GraphDateClass... param)
		{
			if (mBlutDruckDataHelper != null){
				String startDate = param[0].getStartDate();
				String endDate = param[0].getEndDate();

				if (startDate != null && endDate != null && !startDate.equals("") && !endDate.equals("")){
					return mBlutDruckDataHelper.getBloodPressureMeasurmentListFromStartDateToEndDate(startDate, endDate, 50);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<BPMeasurements> bpMeasurements)
		{
			if (bpMeasurements != null && bpMeasurements.size() > 0)
			{
				for (BPMeasurements measurement : bpMeasurements)
				{
					mBloodPressureItems.add(new BloodPressureItem(measurement, BloodPressureItem.LIST));
				}

				mHandler.post(new Runnable() {

					@Override
					public void run() {

						mAdapter.notifyDataSetChanged();
					}
				});

				// All measurements are shown once the list rows beyond the fixed items reach the total count
				setFooterView();
			}
		}
	}
}
