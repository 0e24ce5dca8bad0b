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
import org.achartengine.model.AnnotationSeries;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BloodPressureFragmentNew extends Fragment implements OnClickListener {

	private static final String TAG = "BloodPressureFragmentNew";
	private final Logger log = LoggerFactory.getLogger(BloodPressureFragmentNew.class);
	private View bloodpressureFragment= null;

	public final static String NORMAL = "Normal";
	public final static String HIGHNORMAL = "HighNormal";
	public final static String GRADE1 = "Grade1";
	public final static String GRADE2 = "Grade2";
	public final static String GRADE3 = "Grade3";
	public final static String OPTIMUM = "Optimal";

	private ImageButton addRecord;
	private Double[] dateLabels;
	private BloodPressureListAdapter mAdapter;
	private LinearLayout mDataHeaderLayout;
	private LinearLayout mGraphLayout;
	private LinearLayout mLayoutWhite;
	private LinearLayout mOverviewLayout;
	private TextView tvPulse;

	private String[] mGraphType = new String[2];
	private String[] mGraphMode = new String[4];
	private Spinner spinnerBloodpressureGraphMode = null;
	private Spinner spinnerBloodpressureGraphType = null;
	private LinearLayout graphLayout = null;
	private CenteringTabLayout mTabLayout = null;
	private ArrayAdapter<String> spinnerBloodpressureGraphModeAdapter = null;
	private ArrayAdapter<String> spinnerBloodpressureGraphTypeAdapter = null;
	private ArrayList<GraphDateClass> graphDateClassesForDay = null;
	private ArrayList<GraphDateClass> graphDateClassesForWeek = null;
	private ArrayList<GraphDateClass> graphDateClassesForMonth = null;
	private ArrayList<GraphDateClass> graphDateClassesForYear = null;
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

	private final String SYS_DIA = "Sys / Dia";
	private final String SYS_DIA_PULSE = "Sys / Dia + Pulse";
	private String currentSelectedGraph = "Sys / Dia";
	private final int GRAPHWEEK = 1;
	private final int GRAPHDAY = 0;
	private final int GRAPHMONTH = 2;
	private final int GRAPHYEAR = 3;
	private final int GRAPHNONE = -1;
	private final int GRAPHDAYDURATION = 4;
	private int fromWhichGraph = 0;
	private String currentGraphType = "Day";
	private String currentGraph = "Week";
	private String currentGraphModeText = "Week";
	private int currentGraphMode = -1;
	private float multiplicationFactor = 0.0F;
	private ArrayList<GraphData> graphDatas = new ArrayList<GraphData>();
	private boolean isNotificationReceived = false;
	private boolean isGraphReset = true;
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
	private Handler mHandler = new Handler();
	private boolean isFirstTime = true;
	private int sys = 0;
	private int dia = 0;
	private int puls = 0;
	private String grade = "";
	private String strLastTimestamp = "";
	private ArrayList<BPMeasurements> mBloodPressureMeasurementList = new ArrayList<BPMeasurements>();
	private int datalistTotalMeasurements = 0;
	private int currentPosition = 0;
	private View mDatalistFooterview = null;
	private final int OVERVIEW_RECORDS_LIMIT = 10;

	private final int RECORDS_LIMIT = 50;
	private int requestFrom = -1;
	private int noOfMeasurements = 0;

	private int[] bloodPressureWHOColors = new int[6];
	private int[] bloodPressureWHOImages = new int[6];
	private BleApi mBleApi = null;
	private int overViewCurrentMeasurementId = -1;
	private boolean isRecordUpdatedForGraphAndDatalist = false;

	private List<BloodPressureItem> mBloodPressureItems = new ArrayList<BloodPressureFragmentNew.BloodPressureItem>();

	private boolean isRecordDateUpdated = false;
	private boolean isNoDataForGraphAndDatalist = true;

	private ImageView imgScrollToTop = null;

	private TextView tvLastConnectedDeviceText;
	private TextView tvLastConnectedDeviceTimestamp;

	private ImageView imgLastConnectedDeviceIndicator;

	private RelativeLayout connectionStatusLayoutBloodpressure;

	private SharedPreferences sharedPreferences;

	private LinearLayout mDataGridHeader;

	private ListView mBloodPressureList;

	private TextView mFooterButton;

	/**
	 * Looks up the connection status views and the sticky list header, which starts hidden. Must
	 * run after bloodpressureFragment is inflated.
	 */
	private void initializeConnectionStatusVariables() {
		connectionStatusLayoutBloodpressure = (RelativeLayout) bloodpressureFragment
				.findViewById(R.id.connectionStatusLayoutBloodpressure);

		tvLastConnectedDeviceText = (TextView) bloodpressureFragment.findViewById(R.id.tvLastConnectedDeviceText);
		tvLastConnectedDeviceTimestamp = (TextView) bloodpressureFragment.findViewById(R.id.tvLastConnectedDeviceTimeStamp);
		imgLastConnectedDeviceIndicator = (ImageView) bloodpressureFragment.findViewById(R.id.imgConnectionIndicatorDevice);

		mDataGridHeader = (LinearLayout) bloodpressureFragment.findViewById(R.id.dataGridHeader);
		imgScrollToTop = (ImageView) bloodpressureFragment.findViewById(R.id.img_scroll_to_top);

		// Needs mDataGridHeader, assigned on the line above.
		initializeStickyDataListVariable();

		mDataGridHeader.setVisibility(View.GONE);
		imgScrollToTop.setVisibility(View.GONE);
		imgScrollToTop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Position 0 is the overview row, so this jumps back to the top of the whole list.
				mBloodPressureList.setSelection(0);
			}
		});
	}

	/**
	 * Reads the column titles from mDataHeaderLayout, which must already be set when this runs.
	 */
	private void initializeDatalistVariables() {

		tvBloodPressureDataListDate = (TextView) mDataHeaderLayout.findViewById(R.id.tvBloodPressureDataListDate);
		tvBloodPressureDataListSys = (TextView) mDataHeaderLayout.findViewById(R.id.tvBloodPressureDataListSys);
		tvBloodPressureDataListDia = (TextView) mDataHeaderLayout.findViewById(R.id.tvBloodPressureDataListDia);
		tvBloodPressureDataListPulse = (TextView) mDataHeaderLayout.findViewById(R.id.tvBloodPressureDataListPulse);

		updateViewForDataList();
	}

	/**
	 * The sticky header uses the same view ids as the in-list header, but looks them up in
	 * mDataGridHeader.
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

	private void initializeDataListingVariables() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with the list as parent but not attached, so it gets the list's layout params;
		// addFooterView attaches it later.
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
						c.setTime(dateformat.parse(mBloodPressureItems.get(mBloodPressureItems.size() - 1).measurement
								.getMeasurementTime()));
						// Stepping one second back keeps the last listed measurement out of the
						// next page. On a parse failure the calendar stays at the current time, so
						// the request ends at now.
						c.set(Calendar.SECOND, c.get(Calendar.SECOND) - 1);
					} catch (ParseException e) {
						e.printStackTrace();
					}

					// The start of the range comes from the selected tab's period; if no mode
					// below matches, the start stays unset and nothing is fetched.
					gdc.setEndDate(dateformat.format(c.getTime()));

					if (currentGraphModeText.equals("Day")) {

						gdc.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());

					} else if (currentGraphModeText.equals("Week") && graphDateClassesForWeek.size() > currentTab) {
						gdc.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
					} else if (currentGraphModeText.equals("MONTH")) {
						gdc.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());

					} else if (currentGraphModeText.equals("Year")) {
						gdc.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());
					}

					// The fetch runs only when both ends of the range are present and not empty.
					if (gdc.getStartDate() != null && gdc.getEndDate() != null && !gdc.getStartDate().equals("")
							&& !gdc.getEndDate().equals("")) {
						// The thread pool executor lets this fetch run beside other AsyncTasks
						// rather than waiting in the serial queue.
						new FetchBloodPressureMeasurementTaskForDatalistByDate()
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gdc);
					}
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		bloodpressureFragment = inflater.inflate(R.layout.bloodpressure_fragment, container, false);
		// Locks this screen to portrait while it is shown.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The BLE API is set up only on devices that report Bluetooth LE. If Bluetooth is off or
		// unsupported the error is logged and mBleApi stays null, so later uses must allow for
		// that.
		if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

			try {
				// Initialize the instance.
				mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
				// Scale data transfer mode 0 is set here whenever the instance is created.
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

		multiplicationFactor = getMultiplicationFactor();

		mBlutDruckDataHelper = new BlutDruckDataHelper(getActivity());

		sharedPreferences = getActivity().getSharedPreferences("ConnectionPreferences",
				Activity.MODE_PRIVATE);

		mDigitalTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/digital-7.ttf");
		initializeStatusColors();

		// Must come before the list is set up, because the scroll listener and the scroll-to-top
		// button use the views found here.
		initializeConnectionStatusVariables();

		// Creates the footer view, which must exist before addFooterView below.
		initializeDataListingVariables();

		// Fixed rows go in first and in this order, so positions 0, 1 and 2 are overview, graph
		// and list header. The footer and scroll logic rely on these positions.
		mBloodPressureItems.add(new BloodPressureItem(null, BloodPressureItem.OVERVIEW));
		mBloodPressureItems.add(new BloodPressureItem(null, BloodPressureItem.GRAPH));
		mBloodPressureItems.add(new BloodPressureItem(null, BloodPressureItem.LIST_HEADER));

		mBloodPressureList = (ListView) bloodpressureFragment.findViewById(R.id.bloodpressureList);
		// The footer is added before setAdapter, which older Android versions require for footers
		// to show.
		mBloodPressureList.addFooterView(mDatalistFooterview);
		// The footer starts with the load-more text hidden and only the white filler showing.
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
				// Any scroll hides the scroll-to-top button.
				imgScrollToTop.setVisibility(View.GONE);
			}
		});

		mAdapter = new BloodPressureListAdapter(getActivity(), mBloodPressureItems);
		mBloodPressureList.setAdapter(mAdapter);
		// Later data requests start by filling both the graph and the data list.
		requestFrom =  com.cydezo.util.Enumeration.DataRequestedFrom.BOTH
				.getValue();

		Utilities.updateToolbar(getActivity(), 1);

		return bloodpressureFragment;
	}

	/**
	 * Looks up the overview card views inside mOverviewLayout, which must be set before this runs.
	 * The add button and the previous and next areas send clicks to this fragment's onClick.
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
	 * List row model; OVERVIEW, GRAPH and LIST_HEADER rows carry no measurement, and only LIST
	 * rows have one, so code that reads measurement must check viewType first.
	 */
	private class BloodPressureItem implements Comparable<BloodPressureItem> {
		public static final int OVERVIEW = 0;
		public static final int GRAPH = 1;
		public static final int LIST_HEADER = 2;
		public static final int LIST = 3;

		/**
		 * Matches the three fixed rows added in onCreateView: overview, graph and list header.
		 */
		public static final int DEFAULT_SIZE = 3;

		/**
		 * One view type per constant OVERVIEW through LIST, giving four.
		 */
		public static final int NUMBER_OF_VIEWS = LIST + 1;

		public BPMeasurements measurement;
		public int viewType;

		public BloodPressureItem(BPMeasurements measurement, int viewType) {
			this.measurement = measurement;
			this.viewType = viewType;
		}

		@Override
		public int compareTo(BloodPressureItem another) {
			// Only a LIST row is ordered by time, newest first: the result is the other's
			// timestamp minus this one's, in whole seconds. Any other row returns 1, so fixed rows
			// never move ahead of measurements. this.measurement is read without a check, so
			// compare LIST rows only.
			if (another.viewType == LIST) {
				// Dividing by 1000 before subtracting turns millisecond timestamps into seconds,
				// so the difference fits in an int; for example 1,700,000,060,000 ms against
				// 1,700,000,000,000 ms gives 60. Two readings in the same second compare as equal.
				return (int) (another.measurement.getMeasurementTimeStamp() / 1000L - this.measurement
						.getMeasurementTimeStamp() / 1000L);
			} else {
				return 1;
			}
		}
	}
}
