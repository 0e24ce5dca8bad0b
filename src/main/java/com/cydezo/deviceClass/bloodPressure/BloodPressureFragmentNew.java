/*
 * Shows stored blood pressure readings in one ListView whose first three rows are an overview
 * card, a graph card and a data-list header, followed by one row per reading and a
 * connection-status footer. Queries to BlutDruckDataHelper run in SHCThreading tasks, and their
 * onPostExecute writes shared state: the overview page mBloodPressureMeasurementList stepped by
 * currentPosition, the period lists graphDateClassesFor* indexed by currentTab, and
 * mBloodPressureItems behind the adapter. The overview and graph rows are bound only when the
 * adapter first inflates them. A period change runs selectTab, which chains a count task, a row
 * task and fillData, then FetchGraphDataTask and the axis builders. Bus events trigger new queries
 * after data, settings or connection changes.
 */
package com.cydezo.deviceClass.bloodPressure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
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
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.obbetia.connect.healthmanager.helperclasses.Constants;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.dalnenor.bleapi.events.BloodpressureConnectionStatus;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.common.SettingsInfoScreen;
import com.cydezo.common.utility.MathHelper;
import com.cydezo.common.utility.Utilities;
import com.cydezo.common.utility.Utility;
import com.cydezo.common.utility.extendedControls.BottomsheetAddMeasurementOrDevice;
import com.cydezo.common.utility.extendedControls.GraphView;
import com.cydezo.common.utility.extendedControls.SHCDataPickerDialog;
import com.cydezo.common.utility.extendedControls.SHCTextView;
import com.cydezo.common.utility.extendedControls.SHCThreading;
import com.cydezo.common.utility.graphHelper.BloodPressureSysDiaPul;
import com.cydezo.common.utility.graphHelper.GraphDataClass;
import com.cydezo.common.utility.graphHelper.GraphDataKT;
import com.cydezo.common.utility.graphHelper.GraphDateClass;
import com.cydezo.common.utility.helperClass.GraphDatalistHelper;
import com.cydezo.common.utility.helperClass.callbacks.OverviewDataUpdateEvent;
import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.deviceClass.dashboard.SHCActivityKt;
import com.cydezo.settings.ActivityMyDevicesCategory;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blood pressure screen showing overview, graph and data list in one
 * scrolling list. Registers with the {@link BleApi} notification bus for
 * measurement and connection updates.
 */
public class BloodPressureFragmentNew extends Fragment implements View.OnClickListener
{
	private final Logger log = LoggerFactory.getLogger(BloodPressureFragmentNew.class);
	private static final String TAG = "BloodPressureFragmentNew";

	private ListView mBloodPressureList;
	private LinearLayout mOverviewLayout;
	private CardView mGraphLayout;
	private LinearLayout mDataHeaderLayout;
	private View bloodpressureFragment = null;
	private BloodPressureListAdapter mAdapter;
	Activity activity;
	/**
	 * Holds the localized graph type labels built by initializeGraphArray. Index 0 is the sys/dia
	 * label; index 1 is the same label with ' + ' and the pulse label appended. It is rebuilt
	 * after a language change.
	 */
	private String[] mGraphType = new String[2];
	private LinearLayout graphLayout = null;
	GraphView bloodPressureGraphView;
	private TabLayout tbDaysFilterGraph;
	private Typeface robotoCondensedRegular;
	/**
	 * Date ranges of the selectable periods for each mode. FetchGraphMeasurementTask clears all
	 * four and refills only the one matching currentGraphModeText, in the reverse of the order
	 * generateTabLabelsForRecords returns. currentTab indexes into it to get the start and end
	 * dates used by fillData, selectTab and the label builders.
	 */
	private ArrayList<GraphDateClass> graphDateClassesForDay = null;
	private ArrayList<GraphDateClass> graphDateClassesForWeek = null;
	private ArrayList<GraphDateClass> graphDateClassesForMonth = null;
	private ArrayList<GraphDateClass> graphDateClassesForYear = null;
	private LinearLayout mDataGridHeader;
	/**
	 * Graph type sent with each chart request through GraphDataClass.setGraphType; it starts as
	 * SYS_DIA.
	 */
	private final String SYS_DIA = "Sys / Dia";
	private final String SYS_DIA_PULSE = "Sys / Dia + Pulse";
	private String currentSelectedGraph = SYS_DIA;
	/**
	 * Mode codes kept in currentGraphMode and sent with chart requests through GraphDataClass.
	 * setXAxisLabels, setXLabelsAfterChange and emptyGraphViewData also use them to pick the label
	 * divisor; for example GRAPHWEEK gives 7 days in milliseconds, 604800000.
	 */
	private final int GRAPHWEEK = 1;
	private final int GRAPHDAY = 0;
	private final int GRAPHMONTH = 2;
	private final int GRAPHYEAR = 3;
	private final int GRAPHNONE = -1;
	private final int GRAPHDAYDURATION = 4;
	private int fromWhichGraph = GRAPHDAY;
	/**
	 * First argument of getBloodpressureGraphHeaderRanges: 'Day' for the day, week and month tabs,
	 * and 'MONTH' for the year tab.
	 */
	private String currentGraphType = "Day";
	/**
	 * Period whose x axis grid setXAxisLabels and emptyGraphViewData build. It is set in the tab
	 * listener's runnables and by initializeChart, and after a tab change it holds the same string
	 * as currentGraphModeText.
	 */
	private String currentGraph = "Week";
	/**
	 * Period string used by every period switch. It is exactly 'Day', 'Week', 'MONTH' or 'Year'
	 * and is compared with case-sensitive equals, so the month value must stay upper case to
	 * match.
	 */
	private String currentGraphModeText = "Week";
	/**
	 * Mode code sent with chart requests. After a tab change it is GRAPHNONE for the day, week and
	 * month tabs and GRAPHMONTH for the year tab, because the tab listener's runnables overwrite
	 * the value that its branch set first.
	 */
	private int currentGraphMode = -1;
	/**
	 * Screen width divided by 320; for example, 1080 px gives 3.375. The width and gap decisions
	 * below read the static multiplicationFactor of the other Constants class, not this field.
	 */
	private float multiplicationFactor = 0;
	/**
	 * Grade strings returned by getBloodPressureWhoGrade; an all-zero reading gets an empty string
	 * instead.
	 */
	public static final String OPTIMUM = "Optimal";
	public static final String NORMAL = "Normal";
	public static final String HIGHNORMAL = "HighNormal";
	public static final String GRADE1 = "Grade1";
	public static final String GRADE2 = "Grade2";
	public static final String GRADE3 = "Grade3";
	/**
	 * Rows of the last chart query. FetchGraphDataTask clears and refills it, and
	 * setXLabelsAfterChange reads it after a date format change.
	 */
	private ArrayList<GraphData> graphDatas = new ArrayList<GraphData>();

	private boolean isNotificationReceived = false;
	/**
	 * When true, the next setXAxisLabels call rebuilds the x axis grid for currentGraph and clears
	 * the flag. It is set before every chart fetch so that each result gets a fresh grid.
	 */
	private boolean isGraphReset = true;
	/**
	 * Index of the period last chosen. FetchGraphMeasurementTask moves it to the last period when
	 * data first appear or after ordinary reloads. After a record update it keeps the earlier
	 * index unless that exceeds the new number of periods.
	 */
	private int lastSelectedTab = 0;

	/**
	 * currentTab indexes the graphDateClassesFor* list of the current mode. It starts as tab
	 * position 1 and later takes picker positions and the results of
	 * GraphDatalistHelper.getLabelIndex. selectedPeriodPos keeps the last confirmed picker
	 * position.
	 */
	private int currentTab = 0, selectedPeriodPos;
	private Utilities utilities;
	private RelativeLayout rlFirstView, rlSecondView, rlThirdView, rlSixView, rlFourView, rlFiveView;
	private TextView tvMeasurementTimestamp = null, tvSys = null, tvCurrentBPSysValue = null, tvDia = null,
			tvCurrentBPDiaValue = null, tvCurrentPulseValue = null, tvCurrentPulseText = null;
	private TextView tvBloodPressureDataListDate = null, tvBloodPressureDataListSys = null,
			tvBloodPressureDataListDia = null, tvBloodPressureDataListPulse = null;
	private TextView tvBloodPressureDataListDateForStickyHeader = null, tvBloodPressureDataListSysForStickyHeader = null,
			tvBloodPressureDataListDiaForStickyHeader = null, tvBloodPressureDataListPulseForStickyHeader = null;

	private LinearLayout layoutBloodPressurePrevious = null, layoutBloodPressureNext = null, llHeaderView = null;
	private ImageView ivCurrentWHOBackground = null, ivCurrentWHOPercentage = null;
	private BlutDruckDataHelper mBlutDruckDataHelper = null;
	private Handler mHandler = new Handler();
	private boolean isFirstTime = true;
	private SHCTextView tvBpPeriodChanger;
	/**
	 * Values of the reading on the overview, kept so that the grade and the indicator position
	 * come from the same numbers.
	 */
	private int sys = 0, dia = 0, puls = 0;
	private String grade = "", strLastTimestamp = "";
	/**
	 * Page of readings behind the overview arrows. It grows by OVERVIEW_RECORDS_LIMIT per fetch
	 * and is sorted in setInitialData, and currentPosition indexes it. Index 0 is the reading with
	 * Next hidden; higher indices are reached with Previous.
	 */
	private ArrayList<BPMeasurements> mBloodPressureMeasurementList = new ArrayList<BPMeasurements>();
	/**
	 * datalistTotalMeasurements is the count for the selected period, from the count task.
	 * currentPosition is the overview index into mBloodPressureMeasurementList.
	 */
	private int datalistTotalMeasurements = 0, currentPosition = 0;
	private RelativeLayout connectionStatusLayoutCommon;
	private TextView tvLastConnectedDeviceText;
	private SharedPreferences sharedPreferences;
	private View mDatalistFooterview = null;
	/**
	 * Page size for overview fetches; a page shorter than this means no older page exists.
	 */
	private final int OVERVIEW_RECORDS_LIMIT = 10;
	String strBpSystolicData, strBpDiastolicData, strBpPulseData;
	/**
	 * requestFrom holds a DataRequestedFrom value. FetchBloodPressureMeasurementTask updates the
	 * overview only when it is OVERVIEW or BOTH, and each overview task resets it to -1.
	 * noOfMeasurements is the stored total from getMeasurementsCount, which enableDisableArrows
	 * compares with currentPosition.
	 */
	private int requestFrom = -1, noOfMeasurements = 0;
	private int[] bloodPressureWHOColors = new int[6], bloodPressureWHOImages = new int[6];
	private BleApi mBleApi = null;
	/**
	 * Id of the reading to keep on screen across a reload, or -1 for none. onOverviewDataUpdate
	 * sets it, and the overview tasks look it up in the new page.
	 */
	private int overViewCurrentMeasurementId = -1;
	private TextView tvPulse;
	/**
	 * Set by onOverviewDataUpdate so that FetchGraphMeasurementTask keeps lastSelectedTab when the
	 * period list is rebuilt after new data.
	 */
	private boolean isRecordUpdatedForGraphAndDatalist = false;
	private SHCDataPickerDialog shcDataPickerDialog;
	/**
	 * Adapter items: three fixed rows first, then one LIST row per reading. The adapter holds this
	 * same list object.
	 */
	private List<BloodPressureItem> mBloodPressureItems = new ArrayList<BloodPressureItem>();
	/**
	 * isRecordDateUpdated marks a reload after an edit changed a reading's time or removed it.
	 * isNoDataForGraphAndDatalist records that the previous period fetch found no data.
	 */
	private boolean isRecordDateUpdated = false,
			isNoDataForGraphAndDatalist = true;
	/**
	 * Series handed to the graph view: systolic, diastolic and pulse from setXAxisLabels, or one
	 * zero-valued series from emptyGraphViewData. isDayMode tells the graph view that the x values
	 * are hours of one day.
	 */
	ArrayList<GraphDataKT> graphDataArr;
	boolean isDayMode;
	private TextView tvLastConnectedDeviceTimestamp;
	private ImageView ivWHOInfoScreen = null;

	ArrayList<GraphDateClass> arrDateList = new ArrayList<>();
	/**
	 * Entries of the period picker, kept in the same reversed order as the graphDateClassesFor*
	 * lists so that a picker position can serve as currentTab.
	 */
	private ArrayList<GraphDateClass> arrSpinnerGraphDate = new ArrayList<>();
	/**
	 * Points of the current chart built by setXAxisLabels. Each holds a timestamp with systolic,
	 * diastolic and pulse values.
	 */
	ArrayList<BloodPressureSysDiaPul> arrBloodPressureSysDiaPul;
	/**
	 * Label skip and gap values set by the label builders and passed to the graph view in
	 * setGraphViewProperty.
	 */
	int stepSkipFromX = 0;
	int xGapCalculate = 0;
	/**
	 * Y axis bounds and step from GraphUtilities.getYAxisMaxAndMinValues, read in
	 * setGraphViewProperty.
	 */
	int graphMinRange;
	int graphMaxRange;
	int graphYGap;

	/**
	 * Inflates the screen and wires it in order. initVariables must find the ListView before the
	 * footer is inflated against it. The footer must exist before loadData adds it to the list.
	 * The overview and graph content are not bound here; that happens when the adapter inflates
	 * their rows.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		bloodpressureFragment = inflater.inflate(
				R.layout.bloodpressure_fragment, container, false);

		SHCActivityKt.configureWindow(requireContext(), getActivity().getWindow(), Enumeration.WindowColor.MAIN_BG_BLUEGRAY);

		// The BLE API is requested only on devices with Bluetooth LE. If BLE is off or
		// unsupported, the error is logged, mBleApi stays null and the rest of the screen still
		// loads.
		if (getActivity().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE))
		{
			try
			{
				mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
				mBleApi.setScaleDataTransferMode(0);
			}
			catch (BleNotEnableException e)
			{
				log.error("Ble feature is not enabled.", e);
			}
			catch (BleNotSupportedException e)
			{
				log.error("Ble feature is not supported.", e);
			}
		}
		initVariables();

		initializeConnectionStatusVariables();
		initializeDataListingVariables();

		loadData();
		return bloodpressureFragment;
	}

	/**
	 * Initializes helpers, preferences and the fixed list items.
	 */
	public void initVariables()
	{
		utilities = new Utilities();

		multiplicationFactor = getMultiplicationFactor();
		mBlutDruckDataHelper = new BlutDruckDataHelper(getActivity());

		sharedPreferences = getActivity().getSharedPreferences(
				"ConnectionPreferences", 0);
		// The three fixed rows must stay at indices 0 to 2 in this order. getView binds views by
		// viewType, clearBloodPressureItems removes only from index 3, and DEFAULT_SIZE counts
		// these rows.
		mBloodPressureItems.add(new BloodPressureItem(null, BloodPressureItem.OVERVIEW));
		mBloodPressureItems.add(new BloodPressureItem(null, BloodPressureItem.GRAPH));
		mBloodPressureItems.add(new BloodPressureItem(null, BloodPressureItem.LIST_HEADER));

		mBloodPressureList = bloodpressureFragment.findViewById(R.id.bloodpressureList);
		// activity holds an instance created with new. It is passed to Utility.updateToolbar, and
		// its runOnUiThread is used to refresh the period picker.
		activity = new BloodPressureAddUpdateDataActivity();
	}

	/**
	 * Loads the label font, attaches the footer and the adapter, installs the sticky-header scroll
	 * logic and sets up the toolbar's add actions.
	 */
	public void loadData(){
		robotoCondensedRegular = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/inter_medium.ttf");
		// The footer is added before setAdapter, the order that older ListView versions require
		// for header and footer views.
		mBloodPressureList.addFooterView(mDatalistFooterview);
		mAdapter = new BloodPressureListAdapter(getActivity(), mBloodPressureItems);
		mAdapter.notifyDataSetChanged();
		mBloodPressureList.setAdapter(mAdapter);

		mBloodPressureList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Rows 0 and 1 are the overview and graph cards. Once the first visible row is 2
				// or more, the data-list header has reached the top and the fixed copy
				// mDataGridHeader is shown. For example, firstVisibleItem 3 shows it and 1 hides
				// it.
				if (firstVisibleItem > 1)
				{
					mDataGridHeader.setVisibility(View.VISIBLE);
					/* Set margin to blood pressure data list. */
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mBloodPressureList.getLayoutParams();
					// The list gets a 20 px top margin while the fixed header copy is visible.
					mlp.setMargins(0, 20, 0, 0);
				}
				else
				{
					mDataGridHeader.setVisibility(View.GONE);
				}
			}
		});
		// BOTH lets the first overview fetch fill the overview; that fetch starts when the adapter
		// inflates the overview row.
		requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.BOTH.getValue();
		// The add-measurement action opens the edit screen, and the add-device action opens the
		// device list for this device class.
		Utility.updateToolbar(getActivity(), 1, activity ,
				getResources().getString(com.dalnenor.bleapi.R.string.Btn_BP),
				new BottomsheetAddMeasurementOrDevice.OnAddMeasurementorDeviceClickListener() {
					@Override
					public void onAddMeasurementClicked() {
						openDataEditScreen();
					}

					@Override
					public void onAddDeviceClicked() {
						openDeviceScreen();
					}
				});
	}

	/**
	 * Opens the WHO information screen {@link SettingsInfoScreen}.
	 */
	public void moveNextWHOScreen()
	{
		try
		{
			// Opens the WHO info screen with the checkpoint extra set to 1; a failure to start it
			// is only logged.
			Intent nextActivityIntent = new Intent(getActivity(),
					SettingsInfoScreen.class);
			nextActivityIntent.putExtra("currentCheckpoint", 1);
			startActivity(nextActivityIntent);
		}
		catch (Exception e)
		{
			log.error(TAG + "moveNextWHOScreen Error", e);
		}
	}
	/**
	 * Opens the device list filtered to the blood pressure device class.
	 */
	private void openDeviceScreen(){
		Intent intent = new Intent(requireActivity(), ActivityMyDevicesCategory.class);
		intent.putExtra("deviceScreenClass", Enumeration.DeviceScreenClass.BloodPressure.getDeviceClass());
		startActivity(intent);
	}

	/**
	 * Binds the overview views of the inflated overview layout.
	 */
	private void initializeOverviewVariables()
	{
		// Needs mOverviewLayout, which the adapter sets just before calling initOverviewLayout.
		// graphDataArr is also reset here.
		graphDataArr = new ArrayList<>();
		tvMeasurementTimestamp =  mOverviewLayout.findViewById(R.id.tvBPCurrentTimestamp);
		tvSys =  mOverviewLayout.findViewById(R.id.tvSys);
		tvCurrentBPSysValue =  mOverviewLayout.findViewById(R.id.tvCurrentBPSysValue);
		tvDia =  mOverviewLayout.findViewById(R.id.tvDia);
		tvCurrentBPDiaValue =  mOverviewLayout.findViewById(R.id.tvCurrentBPDiaValue);
		tvCurrentPulseValue =  mOverviewLayout.findViewById(R.id.tvCurrentPulseValue);
		tvCurrentPulseText =  mOverviewLayout.findViewById(R.id.tvCurrentPulseText);
		ivWHOInfoScreen =  mOverviewLayout.findViewById(R.id.ivWHOInfoScreen);
		layoutBloodPressurePrevious =  mOverviewLayout
				.findViewById(R.id.layoutBloodPressurePrevious);
		layoutBloodPressureNext =  mOverviewLayout
				.findViewById(R.id.layoutBloodPressureNext);
		ivCurrentWHOPercentage =  mOverviewLayout.findViewById(R.id.ivCurrentWHOPercent);

		// The six WHO segments from left to right; setInitialData sums their widths to place the
		// indicator.
		rlFirstView =  mOverviewLayout.findViewById(R.id.rlFirstView);
		rlSecondView =  mOverviewLayout.findViewById(R.id.rlSecondView);
		rlThirdView =  mOverviewLayout.findViewById(R.id.rlThirdView);
		rlSixView =  mOverviewLayout.findViewById(R.id.rlSixView);
		rlFourView =  mOverviewLayout.findViewById(R.id.rlFourView);
		rlFiveView =  mOverviewLayout.findViewById(R.id.rlFiveView);

		// All three clicks go to this fragment's onClick, which dispatches by view id.
		layoutBloodPressurePrevious.setOnClickListener(this);
		layoutBloodPressureNext.setOnClickListener(this);
		ivWHOInfoScreen.setOnClickListener(this);
	}

	private void initializeConnectionStatusVariables()
	{
		// The fixed header copy starts hidden; the list scroll listener shows it once the
		// data-list header reaches the top.
		mDataGridHeader =  bloodpressureFragment.findViewById(R.id.dataGridHeader);
		mDataGridHeader.setVisibility(View.GONE);
	}

	/**
	 * prepare datalisting headerview variables.
	 */
	private void initializeDatalistVariables()
	{
		// Binds the data-list header row. The adapter uses llHeaderView to set a minimum height
		// when there are no readings.
		llHeaderView =  mDataHeaderLayout.findViewById(R.id.llHeaderView);
		tvBloodPressureDataListDate =  mDataHeaderLayout
				.findViewById(R.id.tvBloodPressureDataListDate);
		tvBloodPressureDataListSys =  mDataHeaderLayout
				.findViewById(R.id.tvBloodPressureDataListSys);
		tvBloodPressureDataListDia =  mDataHeaderLayout
				.findViewById(R.id.tvBloodPressureDataListDia);
		tvBloodPressureDataListPulse =  mDataHeaderLayout
				.findViewById(R.id.tvBloodPressureDataListPulse);
	}

	/**
	 * prepare datalisting footerview also known as connection status view.
	 */
	private void initializeDataListingVariables()
	{
		// Inflated with the list as parent for its layout params but not attached. loadData
		// attaches it with addFooterView. initVariables must already have found the list.
		mDatalistFooterview = ((LayoutInflater) this.getActivity()
				.getSystemService(
						android.content.Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.footer_layout, mBloodPressureList,
						false);
		connectionStatusLayoutCommon =  mDatalistFooterview.findViewById(R.id.connectionStatusLayoutCommon);
		tvLastConnectedDeviceText =  mDatalistFooterview.findViewById(R.id.tvLastConnectedDeviceText);
	}

	/**
	 * prepare graph variable to bind with view
	 */
	private void initializeGraphVariables()
	{
		// Runs when the graph row is inflated. initializeChart starts a week header fetch before
		// the tabs exist. The tabs are then rebuilt from scratch so that a second inflation does
		// not duplicate them.
		initializeGraphArray();
		graphDateClassesForDay = new ArrayList<GraphDateClass>();
		graphDateClassesForWeek = new ArrayList<GraphDateClass>();
		graphDateClassesForMonth = new ArrayList<GraphDateClass>();
		graphDateClassesForYear = new ArrayList<GraphDateClass>();
		bloodPressureGraphView =  mGraphLayout.findViewById(R.id.bloodPressureGraphView);
		initializeChart();
		tbDaysFilterGraph =  mGraphLayout.findViewById(R.id.tbDaysFilterGraph);
		tvBpPeriodChanger =  mGraphLayout.findViewById(R.id.tvBpPeriodChanger);
		if (tbDaysFilterGraph.getTabCount() > 0)
			tbDaysFilterGraph.removeAllTabs();

		addTab(getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Day));
		addTab(getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Week));
		addTab(getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Month));
		addTab(getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Year));
		
		// Tab 1 is selected while no tab listener is attached yet, so this starts no fetch; the
		// initial data come from initializeChart above.
		currentTab = 1;
		tbDaysFilterGraph.getTabAt(currentTab).select();

		// Confirming a period stores its position as currentTab and reloads the data list and the
		// graph through selectTab. onRefreshed takes callBackType as the new currentTab when it is
		// not -1; otherwise it only updates the label text.
		shcDataPickerDialog = new SHCDataPickerDialog(getContext(), new SHCDataPickerDialog.DataSet() {
			@Override
			public void onDataSetConfirmWithTextView(String value, int pos, TextView tvOriginal) {
				tvBpPeriodChanger.setText(value);
				selectedPeriodPos = pos;
				currentTab = selectedPeriodPos;
				selectTab(selectedPeriodPos);
			}

			@Override
			public void onDataSetConfirm(String value, int pos) {
			}

			@Override
			public void onDataSetCancel() {

			}

			@Override
			public void onRefreshed(String pos, int callBackType) {
				if (callBackType != -1) {
					currentTab = callBackType;
					tvBpPeriodChanger.setText(pos);
					// selectTab reads currentTab, not its argument, so the new currentTab decides
					// the range; selectedPeriodPos only ends up in lastSelectedTab.
					selectTab(selectedPeriodPos);
				} else {
					tvBpPeriodChanger.setText(pos);
				}
			}
		}, arrSpinnerGraphDate, tvBpPeriodChanger, true);

		// Tapping the period text opens the picker over the entries in arrSpinnerGraphDate.
		tvBpPeriodChanger.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shcDataPickerDialog.showDataPicker(tvBpPeriodChanger);
			}
		});

		// Looks for LinearLayout children of the TabLayout and gives them a 1 px wide divider
		// between tabs with 22 px padding. getChildAt returns null past the last child, and null
		// fails instanceof, so the extra indices are skipped.
		for (int i = 0; i <= tbDaysFilterGraph.getTabCount(); i++) {
			if (tbDaysFilterGraph.getChildAt(i) instanceof LinearLayout) {
				((LinearLayout) tbDaysFilterGraph.getChildAt(i)).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
				GradientDrawable drawable = new GradientDrawable();
				drawable.setColor(getResources().getColor(com.dalnenor.bleapi.R.color.common_LightPetrol, null));
				drawable.setSize(1, 0);
				((LinearLayout) tbDaysFilterGraph.getChildAt(i)).setDividerPadding(22);
				((LinearLayout) tbDaysFilterGraph.getChildAt(i)).setDividerDrawable(drawable);
			}
		}
		tbDaysFilterGraph.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				// The mode fields are changed on the UI thread before the fetch below is started.
				// In the Year branch currentGraphMode ends up as GRAPHMONTH.
				int position = Integer.valueOf(tab.getPosition());
				// Resulting state per tab: tab 0 gives type 'Day' and mode text 'Day'; tab 1 gives
				// 'Day' and 'Week'; tab 2 gives 'Day' and 'MONTH'; tab 3 gives 'MONTH' and 'Year'.
				// For example, tab 2 leaves currentGraph 'MONTH', currentGraphMode GRAPHNONE and
				// isGraphReset true when the fetch starts.
				if (position == 0) {
					currentGraphType = "Day";
					currentGraphModeText = "Day";
					currentGraphMode = GRAPHDAY;
					// The listener already runs on the UI thread, so runOnUiThread runs this at
					// once instead of queueing it.
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							isGraphReset = true;
							currentGraph = "Day";
							currentGraphMode = GRAPHNONE;
						}
					});
				} else if (position == 1) {
					currentGraphType = "Day";
					currentGraphModeText = "Week";
					currentGraphMode = GRAPHWEEK;
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							isGraphReset = true;
							currentGraph = "Week";
							currentGraphMode = GRAPHNONE;
						}
					});
				} else if (position == 2) {
					currentGraphType = "Day";
					currentGraphModeText = "MONTH";
					currentGraphMode = GRAPHMONTH;
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							isGraphReset = true;
							currentGraph = "MONTH";
							currentGraphMode = GRAPHNONE;
						}
					});
				} else if (position == 3) {
					currentGraphType = "MONTH";
					currentGraphModeText = "Year";
					currentGraphMode = GRAPHYEAR;
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							isGraphReset = true;
							currentGraph = "Year";
							currentGraphMode = GRAPHMONTH;
						}
					});
				}
				/* write detailed log */
				utilities.writeDetailLogs(log, getActivity(), TAG, "Graph : User selected day filter (" + "day = 0,"
						+ "Month =1, Week = 2, Year = 3) : " + position, true);

				// Rebuilds only the period lists and picker entries for the chosen mode; the chart
				// and the data list are loaded later through selectTab.
				new FetchGraphMeasurementTask().execute(new String[]{currentGraphType, currentGraphModeText});
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{

			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{

			}
		});
	}

	/**
	 * Builds the localized graph type labels.
	 */
	private void initializeGraphArray()
	{
		// Both labels come from string resources, so calling this again after a language change
		// relabels them.
		String strSysDia = getResources().getString(com.dalnenor.bleapi.R.string.sys)
				+ " / " + getResources().getString(com.dalnenor.bleapi.R.string.dia);
		mGraphType[0] = strSysDia;
		mGraphType[1] = strSysDia
				+ " + "
				+ getResources().getString(com.dalnenor.bleapi.R.string.BPGraph_Type_Pulse);
	}

	private void addTab(String title)
	{
		tbDaysFilterGraph.addTab(tbDaysFilterGraph.newTab().setText(title));
	}

	/**
	 * Instantiating GraphView by initializing chart type.
	 */
	private void initializeChart()
	{
		/* Load week data */
		currentGraphModeText = "Week";
		// Starts the screen on the week view. The period fetch below uses currentGraphType, which
		// is 'Day' until a tab changes it, with the mode text 'Week'.
		isGraphReset = true;
		currentGraph = "Week";
		currentGraphMode = GRAPHNONE;
		new FetchGraphMeasurementTask().execute(new String[]{currentGraphType, currentGraphModeText});
	}

	/**
	 * Resets the graph state to the week view and fetches the week periods again, as
	 * initializeChart does.
	 */
	public void loadChart()
	{
		/* Load week data */
		currentGraphModeText = "Week";
		isGraphReset = true;
		currentGraph = "Week";
		currentGraphMode = GRAPHNONE;
		new FetchGraphMeasurementTask().execute(new String[]{currentGraphType, currentGraphModeText});
	}

	/**
	 * Loads the graph data of the selected period into the GraphView using
	 * {@link GraphDataClass}.
	 * 
	 * @param graphName
	 */
	public void fillData(String graphName)
	{
		// Resolves the date range of the selected period (currentTab into the list for
		// currentGraphModeText) and fetches chart data for it. Each bound is parsed and
		// reformatted with the same pattern, which normalizes it. When the list is empty, a
		// default range around today is used. If parsing fails, the bounds stay empty and no fetch
		// starts.
		String strStartDate = "";
		String strEndDate = "";
		if (currentGraphModeText.equals("Day"))
		{
			if (graphDateClassesForDay != null
					&& graphDateClassesForDay.size() > 0)
			{
				try
				{
					strStartDate = com.obbetia.connect.healthmanager.core.util.Constants
							.getDateFormatting(Constants.FORMATTER_HELPER
									.getDfymdDash().parse(
											graphDateClassesForDay
													.get(currentTab)
													.getStartDate()), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
					strEndDate = com.obbetia.connect.healthmanager.core.util.Constants
							.getDateFormatting(Constants.FORMATTER_HELPER
									.getDfymdDash()
									.parse(graphDateClassesForDay
											.get(currentTab).getEndDate()), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
				} catch (ParseException e)
				{
					log.error(TAG
							+ "filldata:- Error fetching startdate/enddate" + e);
				}
			} else
			{
				// No periods known: the range is today only.
				Calendar calendar = Calendar.getInstance();
				strStartDate = com.obbetia.connect.healthmanager.core.util.Constants
						.getDateFormatting(calendar.getTime(),
								Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
				strEndDate = strStartDate;
			}
		}

		else if (currentGraphModeText.equals("Week"))
		{
			if (graphDateClassesForWeek != null
					&& graphDateClassesForWeek.size() > currentTab)
			{
				try
				{
					strStartDate = com.obbetia.connect.healthmanager.core.util.Constants
							.getDateFormatting(Constants.FORMATTER_HELPER
									.getDfymdDash()
									.parse(graphDateClassesForWeek
											.get(currentTab).getStartDate()), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
					strEndDate = com.obbetia.connect.healthmanager.core.util.Constants
							.getDateFormatting(Constants.FORMATTER_HELPER
									.getDfymdDash()
									.parse(graphDateClassesForWeek
											.get(currentTab).getEndDate()), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
				} catch (ParseException e)
				{
					log.error(TAG
							+ "filldata:- Error fetching startdate/enddate" + e);
				}
			} else
			{
				// Default week: the end is today and the start is seven days back. A negative day
				// of month rolls into the previous month on the lenient Calendar. On day 3 the
				// start becomes day -4, which is 4 days before the previous month's last day,
				// exactly 7 days earlier.
				Calendar calendar = Calendar.getInstance();
				strEndDate = com.obbetia.connect.healthmanager.core.util.Constants
						.getDateFormatting(calendar.getTime(),
								Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
				calendar.set(Calendar.DAY_OF_MONTH,
						calendar.get(Calendar.DAY_OF_MONTH) - 7);
				strStartDate = com.obbetia.connect.healthmanager.core.util.Constants
						.getDateFormatting(calendar.getTime(),
								Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
			}
		} else if (currentGraphModeText.equals("MONTH"))
		{

			if (graphDateClassesForMonth != null
					&& graphDateClassesForMonth.size() > 0)
			{
				try
				{
					strStartDate = com.obbetia.connect.healthmanager.core.util.Constants
							.getDateFormatting(Constants.FORMATTER_HELPER
									.getDfymdDash()
									.parse(graphDateClassesForMonth.get(
											currentTab).getStartDate()), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
					strEndDate = com.obbetia.connect.healthmanager.core.util.Constants
							.getDateFormatting(Constants.FORMATTER_HELPER
									.getDfymdDash()
									.parse(graphDateClassesForMonth.get(
											currentTab).getEndDate()), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
				} catch (ParseException e)
				{
					log.error(TAG
							+ "filldata:- Error fetching startdate/enddate" + e);
				}
			} else
			{
				// Default month: from the first to the last day of the current month, using
				// getActualMinimum and getActualMaximum.
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.DAY_OF_MONTH,
						calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
				strEndDate = com.obbetia.connect.healthmanager.core.util.Constants
						.getDateFormatting(calendar.getTime(),
								Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
				calendar.set(Calendar.DAY_OF_MONTH,
						calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
				strStartDate = com.obbetia.connect.healthmanager.core.util.Constants
						.getDateFormatting(calendar.getTime(),
								Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);

			}
		} else if (currentGraphModeText.equals("Year"))
		{
			if (graphDateClassesForYear != null
					&& graphDateClassesForYear.size() > 0)
			{
				try
				{
					strStartDate = com.obbetia.connect.healthmanager.core.util.Constants
							.getDateFormatting(Constants.FORMATTER_HELPER
									.getDfymdDash()
									.parse(graphDateClassesForYear.get(
											currentTab).getStartDate()), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
					strEndDate = com.obbetia.connect.healthmanager.core.util.Constants
							.getDateFormatting(Constants.FORMATTER_HELPER
									.getDfymdDash()
									.parse(graphDateClassesForYear.get(
											currentTab).getEndDate()), Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
				} catch (ParseException e)
				{
					log.error(TAG
							+ "filldata:- Error fetching startdate/enddate" + e);
				}
			} else
			{
				// Default year: MONTH is set to its actual maximum and the day to that month's
				// last day for the end, then both are set to their minimum for the start.
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.MONTH,
						calendar.getActualMaximum(Calendar.MONTH));
				calendar.set(Calendar.DAY_OF_MONTH,
						calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

				strEndDate = com.obbetia.connect.healthmanager.core.util.Constants
						.getDateFormatting(calendar.getTime(),
								Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
				calendar.set(Calendar.MONTH,
						calendar.getActualMinimum(Calendar.MONTH));
				calendar.set(Calendar.DAY_OF_MONTH,
						calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
				strStartDate = com.obbetia.connect.healthmanager.core.util.Constants
						.getDateFormatting(calendar.getTime(),
								Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
			}
		}

		// A request is made only when both bounds resolved. The period string, mode code and graph
		// type travel with it, so FetchGraphDataTask can pass the type on to the axis builders.
		if (!strStartDate.equals("") && !strEndDate.equals(""))
		{
			GraphDataClass gdc = new GraphDataClass();
			gdc.setType(currentGraphModeText);
			gdc.setCurrentGraphMode(currentGraphMode);
			gdc.setGraphType(currentSelectedGraph);
			gdc.setStartDate(strStartDate);
			gdc.setEndDate(strEndDate);
			new FetchGraphDataTask().execute(gdc);
		}

	}

	/**
	 * Builds the x axis labels for the selected period and fills the
	 * systolic, diastolic and pulse graph data.
	 */
	public void setXAxisLabels(ArrayList<GraphData> graphDatas,
			String graphname)
	{
		// Rows are walked from the last index down to index 0. count is 1 only for the first
		// visited row, so startDate gets the date of the last row and endDate ends as the date of
		// row 0. The chart bounds therefore depend on the order of graphDatas.
		int lastIndex = graphDatas.size() - 1;
		arrBloodPressureSysDiaPul = new ArrayList<>();
		ArrayList<BloodPressureSysDiaPul> hourValues = new ArrayList<>();
		ArrayList<Long> hourTimestamps = new ArrayList<>();
		int count = 1;
		Date strDate;
		Date startDate = null;
		Date endDate = null;
		Date dayDate = null;
		long divisor;
		int index = lastIndex;
		while (index >= 0)
		{
			GraphData graphData = graphDatas.get(index);
			try
			{
				// Year view, where rows are months. With the mode code set by the year tab
				// (GRAPHMONTH), each month row with day duration 0 becomes one point at the first
				// label generated for its month. strDate is parsed from 'month-year'.
				if (graphname.equals("Year"))
				{
					if (currentGraphMode == GRAPHMONTH
							|| currentGraphMode == GRAPHNONE)
					{
						strDate = Constants.FORMATTER_HELPER
								.getDfmyDash().parse(
										graphData.getMonth() + "-"
												+ graphData.getYear());

						/* For One Day value */
						if (graphData.getDayDuration() == 0)
						{
							List<Long> dateLables = GraphUtilities
									.generateDateLables(strDate, strDate, 86400000L, 86400000L);
							arrBloodPressureSysDiaPul.add(new BloodPressureSysDiaPul(dateLables.get(0), graphData.getSystolic(), graphData.getDiastolic(), graphData.getPulse()));
						}
						isDayMode = false;
					} else if (currentGraphMode == GRAPHDAYDURATION)
					{
						// Rows with a nonzero day duration get a time from getDayDuration and
						// become one point each; rows with zero duration only contribute their
						// date.
						Date dayDurationDate = Constants.FORMATTER_HELPER
								.getDfymdhmsDash().parse(graphData.getDate() + " "
										+ mBlutDruckDataHelper.getDayDurationTime(graphData.getDayDuration()));

						if (graphData.getDayDuration() != 0)
						{
							List<Long> dateLables = GraphUtilities
									.generateDateLables(dayDurationDate, dayDurationDate, 86400000L, 86400000L);
							arrBloodPressureSysDiaPul.add(new BloodPressureSysDiaPul(dateLables.get(0), graphData.getSystolic(), graphData.getDiastolic(), graphData.getPulse()));
						}
						strDate = Constants.FORMATTER_HELPER
								.getDfymdDash().parse(
										graphData.getDate());
						isDayMode = false;
					} else
					{
						// Any other mode leaves this row without a date, so startDate or endDate
						// can stay null.
						strDate = null;
					}
				}
				else
				{
					// Day, week and month views: only rows with day duration 0 are plotted.
					strDate = Constants.FORMATTER_HELPER.getDfymdDash()
							.parse(graphData.getDate());

					if(graphData.getDayDuration() == 0) {
						// Week and month: one point per row, at the first label generated for that
						// day.
						if (!graphname.equals("Day")) {
							/* For One Day value */
							List<Long> dateLables = GraphUtilities
									.generateDateLables(strDate, strDate, 86400000L, 86400000L);
							arrBloodPressureSysDiaPul.add(new BloodPressureSysDiaPul(dateLables.get(0), graphData.getSystolic(), graphData.getDiastolic(), graphData.getPulse()));
							isDayMode = false;
						} else {
							// Day view: the row becomes a point on its hour. The minutes and
							// seconds come from strDate, which is parsed from a date only, so the
							// point sits on the full hour; for example, hour 14 gives 14:00 of
							// that day.
							Calendar calendar = Calendar.getInstance();
							calendar.set(Calendar.MINUTE, 00);
							calendar.set(Calendar.SECOND, 00);
							calendar.setTime(strDate);
							calendar.set(Calendar.HOUR_OF_DAY, graphData.getHour());
							String str = Constants.FORMATTER_HELPER.getDfymdDash().format(calendar.getTime());
							System.out.println(str);
							Date dateHour = calendar.getTime();
							hourTimestamps.add(dateHour.getTime());
							dayDate = strDate;

							hourValues.add(new BloodPressureSysDiaPul(dateHour.getTime(),
									graphData.getSystolic(), graphData.getDiastolic(), graphData.getPulse()));

							List<Long> dateLables = GraphUtilities.generateTimeLables(strDate, strDate, 86400000L, 86400000L);
							// The day's time labels are rebuilt as zero-valued points for every
							// row; the measured hours are put onto them after the loop.
							arrBloodPressureSysDiaPul = new ArrayList<>();
							for (Long items: dateLables ) {
								arrBloodPressureSysDiaPul.add(new BloodPressureSysDiaPul(items, 0, 0, 0));
							}
							isDayMode = true;
						}
					}
				}
				if (count == 1)
				{
					startDate = strDate;
				}else{
					endDate = strDate;
				}
			} catch (Exception e)
			{
				Log.e(TAG, "setXAxisLabels()", e);
				log.error("setXAxisLabels() - ", e);
			}

			index--;
			count++;
		}

		/* With a single value the start date is also the end date. */
		Date lastDate = lastIndex == 0 ? startDate : endDate;

		// Label spacing by mode code, in milliseconds: 31 days is 2678400000, 7 days is 604800000,
		// GRAPHYEAR gives 372 days, and anything else one day, 86400000. After a tab change only
		// GRAPHMONTH (year tab) or the one-day default applies.
		if (currentGraphMode == GRAPHMONTH)
		{
			divisor = 86400000L * 31;
		} else if (currentGraphMode == GRAPHWEEK)
		{
			divisor = 86400000L * 7;

		} else if (currentGraphMode == GRAPHYEAR)
		{
			divisor = 86400000L * 31 * 12;
		} else
		{
			divisor = 86400000L;
		}

		/* Place the hourly values on the time labels of the day. */
		if (graphname.equals("Day"))
		{
			// Hour points replace the zero labels that have the same timestamp. toMap throws
			// IllegalStateException on a duplicate key, so two rows for the same hour stop this
			// method, and FetchGraphDataTask's catch logs it.
			List<Long> timeLables = GraphUtilities.generateTimeLables(dayDate, dayDate, 86400000L, 86400000L);
			Map<Long, BloodPressureSysDiaPul> hourMap = hourValues.stream().collect(Collectors.toMap(BloodPressureSysDiaPul::getDate,
					item -> new BloodPressureSysDiaPul(item.getDate(), item.getSystolicValue(), item.getDiastolicValue(), item.getPulseValue())));
			for (int i = 0; i < arrBloodPressureSysDiaPul.size(); i++) {
				BloodPressureSysDiaPul graphValue = arrBloodPressureSysDiaPul.get(i);
				if (hourMap.containsKey(graphValue.getDate())) {
					BloodPressureSysDiaPul hourValue = hourMap.get(graphValue.getDate());
					arrBloodPressureSysDiaPul.set(i, new BloodPressureSysDiaPul(timeLables.get(i), hourValue.getSystolicValue(), hourValue.getDiastolicValue(), hourValue.getPulseValue()));
				}
			}
		}

		// sdf formats the x labels and is set only inside a reset branch below. FetchGraphDataTask
		// sets isGraphReset right before calling, so one branch runs for each of the four
		// currentGraph values.
		ArrayList<BloodPressureSysDiaPul> graphValues = new ArrayList<>();
		List<Long> list = new ArrayList<Long>();
		SimpleDateFormat sdf = null;
		String render;

		/* Set Remaining data */
		if (currentGraph.equals("Day"))
		{

			// Day grid: date labels from startDate to the last date in one-day steps, labeled in
			// hour format; stepSkipFromX 5 thins the labels. The hourly points are appended after
			// this grid further down.
			if (isGraphReset)
			{
				isGraphReset = false;
				Date endDayDate;
				try
				{
					endDayDate = Constants.FORMATTER_HELPER
							.getDfymdDash().parse(
									com.obbetia.connect.healthmanager.core.util.Constants
											.getDateFormatting(
													lastDate,
													Constants.FORMATTER_HELPER
															.getDF_YMD_DASH(),
													false));
				} catch (ParseException e)
				{
					Log.e(TAG, "setXAxisLabels()", e);
					log.error("setXAxisLabels() - ", e);
					endDayDate = null;
				}
				list = GraphUtilities.generateDateLables(startDate, endDayDate,
						86400000L, divisor);
				render = Constants.FORMATTER_HELPER.getTF_HHmm();
				sdf = Constants.FORMATTER_HELPER
						.setAndGetDynamicSDF(render.replace("yyyy", "yy"));
				list.forEach((n) -> graphValues.add(new BloodPressureSysDiaPul(n, 0, 0, 0)));
				stepSkipFromX = 5;
				xGapCalculate = 0;
			}
		}

		else if (currentGraph.equals("Week"))
		{

			if (isGraphReset)
			{
				isGraphReset = false;

				try
				{
					if (graphDateClassesForWeek != null
							&& graphDateClassesForWeek.size() > currentTab)
					{
						// The grid spans the selected week, stepping 7 days with the mode divisor.
						list.addAll(GraphUtilities.generateDateLables(
								Constants.FORMATTER_HELPER
										.getDfymdDash().parse(
												graphDateClassesForWeek
														.get(currentTab)
														.getStartDate()),
								Constants.FORMATTER_HELPER
										.getDfymdDash().parse(
												graphDateClassesForWeek
														.get(currentTab)
														.getEndDate()),
								86400000L * 7, divisor));
					}
				} catch (ParseException e)
				{
					Log.e(TAG, "setXAxisLabels()", e);
					log.error("setXAxisLabels() - ", e);
				}

				// Week labels: when the user date format equals the dash year-month-day pattern,
				// substring(5) drops the year part, so 'yyyy-MM-dd' becomes 'MM-dd'. Any other
				// format shows the weekday abbreviation, 'EEE'. With a static scale factor of
				// exactly 1, xGapCalculate becomes 2.
				if (Constants.DATE_FORMAT.equalsIgnoreCase(Constants
						.FORMATTER_HELPER.getDF_YMD_DASH()))
				{
					render = Constants.DATE_FORMAT
							.substring(5, Constants.DATE_FORMAT.length());
					sdf = new SimpleDateFormat(render.replace(
							"yyyy", "yy"), Constants.FORMATTER_HELPER
							.getCentralLocale());
				} else
				{
					sdf = new SimpleDateFormat("EEE", Constants.FORMATTER_HELPER
							.getCentralLocale());
				}

				stepSkipFromX = 0;
				xGapCalculate = 0;
				if (com.obbetia.connect.healthmanager.core.util.Constants.multiplicationFactor == 1)
				{
					xGapCalculate = 2;
				}

				list.forEach((n) -> graphValues.add(new BloodPressureSysDiaPul(n, 0, 0, 0)));
			}
		}

		else if (currentGraph.equals("MONTH"))
		{

			if (isGraphReset)
			{
				isGraphReset = false;
				Calendar calendar = Calendar.getInstance();

				try
				{
					Date strTempDate = Constants.FORMATTER_HELPER
							.getDfymdDash().parse(
									graphDateClassesForMonth.get(currentTab)
											.getStartDate());
					Date endTempDate = Constants.FORMATTER_HELPER
							.getDfymdDash().parse(
									graphDateClassesForMonth.get(currentTab)
											.getEndDate());

					// Month grid start: the end date moved back by the start month's length minus
					// one. For a 31-day month ending on day 31 this gives day 1; a smaller end day
					// rolls back into the previous month on the lenient Calendar.
					calendar.setTime(strTempDate);
					int maximum = calendar
							.getActualMaximum(Calendar.DAY_OF_MONTH);
					calendar.setTime(endTempDate);
					calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - maximum + 1);

					list.addAll(GraphUtilities.generateDateLables(calendar.getTime(), endTempDate,
							86400000L * 31, divisor));
				} catch (ParseException e)
				{
					Log.e(TAG, "setXAxisLabels()", e);
					log.error("setXAxisLabels() - ", e);
				}

				// Month labels: 'yyyy-MM-dd' keeps 'MM-dd', and other formats keep their first
				// five characters, so 'dd.MM.yyyy' gives 'dd.MM'. stepSkipFromX 6 thins the daily
				// labels.
				if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd"))
				{
					render = Constants.DATE_FORMAT
							.substring(5, Constants.DATE_FORMAT.length());
				} else
				{
					render = Constants.DATE_FORMAT.substring(0, 5);
				}
				sdf = Constants
						.FORMATTER_HELPER.setAndGetDynamicSDF(render
								.replace("yyyy", "yy"));

				list.forEach((n) -> graphValues.add(new BloodPressureSysDiaPul(n, 0, 0, 0)));

				stepSkipFromX = 6;
				xGapCalculate = 0;
			}
		}

		else if (currentGraph.equals("Year"))
		{
			if (isGraphReset)
			{
				isGraphReset = false;
				Calendar calendar = Calendar.getInstance();
				try
				{
					Date strTempDate = Constants.FORMATTER_HELPER
							.getDfymdDash().parse(
									graphDateClassesForYear.get(currentTab)
											.getStartDate());
					calendar.setTime(Constants.FORMATTER_HELPER
							.getDfymdDash().parse(
									graphDateClassesForYear.get(currentTab)
											.getEndDate()));
					// Year grid: from the period start to the first day of the end month, stepping
					// 31 days. The labels use GraphDatalistHelper.getYearFormat(0, 2, 0).
					calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));

					list.addAll(GraphUtilities.generateDateLables(strTempDate, calendar.getTime(),
							86400000L * 31, divisor));
				} catch (ParseException e1)
				{
					Log.e(TAG, "setXAxisLabels()", e1);
					log.error("setXAxisLabels() - ", e1);
				}

				render = GraphDatalistHelper.getYearFormat(0, 2, 0);

				sdf = Constants.FORMATTER_HELPER
						.setAndGetDynamicSDF(render);

				list.forEach((n) -> graphValues.add(new BloodPressureSysDiaPul(n, 0, 0, 0)));
				stepSkipFromX = 0;
				xGapCalculate = 0;
			}
		}

		// Day view: the hourly points follow the grid. Other views: a grid point is replaced only
		// when a measured point has exactly the same timestamp, so measured points that fall
		// between grid labels are not drawn.
		if (graphname.equals("Day")) {
			graphValues.addAll(arrBloodPressureSysDiaPul);
		} else {
			// Replace the empty label points with the measured values.
			Map<Long, BloodPressureSysDiaPul> valueMap = arrBloodPressureSysDiaPul.stream().collect(Collectors.toMap(BloodPressureSysDiaPul::getDate,
					item -> new BloodPressureSysDiaPul(item.getDate(), item.getSystolicValue(), item.getDiastolicValue(), item.getPulseValue())));
			for (int i = 0; i < graphValues.size(); i++) {
				BloodPressureSysDiaPul graphValue = graphValues.get(i);
				if (valueMap.containsKey(graphValue.getDate())) {
					graphValues.set(i, valueMap.get(graphValue.getDate()));
				}
			}
		}

		strBpSystolicData = "";
		strBpDiastolicData = "";
		strBpPulseData = "";
		JSONArray jsonArraySystolic = new JSONArray();
		JSONArray jsonArrayDiastolic = new JSONArray();
		JSONArray jsonArrayPulse = new JSONArray();
		String label;
		// Each point becomes an object with an 'X' label and a 'Yvalue' in three parallel arrays
		// that share their labels. In the day view the final label is written as '24:00' instead
		// of its formatted time.
		for (int i = 0; i < graphValues.size(); i++)
		{
			JSONObject systolicJSONObj = new JSONObject();
			JSONObject diastolicJSONObj = new JSONObject();
			JSONObject pulseJSONObj = new JSONObject();
			try
			{
				if (graphname.equals("Day")) {
					if (i == graphValues.size() - 1) {
						label = "24:00";
					} else {
						label = sdf.format(new Date(graphValues.get(i).getDate()));
					}
				} else {
					label = sdf.format(new Date(graphValues.get(i).getDate()));
				}
				systolicJSONObj.put("X", label);
				systolicJSONObj.put("Yvalue", graphValues.get(i).getSystolicValue());
				jsonArraySystolic.put(systolicJSONObj);
				diastolicJSONObj.put("X", label);
				diastolicJSONObj.put("Yvalue", graphValues.get(i).getDiastolicValue());
				jsonArrayDiastolic.put(diastolicJSONObj);
				pulseJSONObj.put("X", label);
				pulseJSONObj.put("Yvalue", graphValues.get(i).getPulseValue());
				jsonArrayPulse.put(pulseJSONObj);
			} catch (JSONException e1)
			{
				log.error(TAG + "setXAxisLabels :", e1);
			}

		}
		// JSONArray.toString writes '/' as '\/'. Removing every backslash restores labels that
		// contain a slash before the strings are parsed again into GraphDataKT series.
		strBpSystolicData = jsonArraySystolic.toString().replace("\\", "");
		strBpDiastolicData =jsonArrayDiastolic.toString().replace("\\", "");
		strBpPulseData = jsonArrayPulse.toString().replace("\\", "");
		graphDataArr = new ArrayList<>();
		try {
			graphDataArr.add(new GraphDataKT(new JSONArray(strBpSystolicData)));
			graphDataArr.add(new GraphDataKT(new JSONArray(strBpDiastolicData)));
			graphDataArr.add(new GraphDataKT(new JSONArray(strBpPulseData)));
		} catch (JSONException e) {
			log.error(TAG + "setXAxisLabels" + e);
		}
	}

	/**
	 * Takes the min and max over all systolic, diastolic and pulse values, and
	 * GraphUtilities.getYAxisMaxAndMinValues rounds them to axis bounds and a step, returned as
	 * [min, max, interval]. With no rows the previous bounds stay, and the graph view is updated
	 * either way.
	 */
	public void setYAxisLabels(ArrayList<GraphData> graphDatas,
							   String graphname)
	{
		if (graphDatas.size() > 0)
		{
			List<Double> valueList = new ArrayList<>();
			for (GraphData graphData : graphDatas)
			{
				valueList.add(graphData.getSystolic());
				valueList.add(graphData.getDiastolic());
				valueList.add(graphData.getPulse());
			}
			double[] arrayList = new MathHelper().minmax(valueList);
			int minVal, interval, maxVal;
			double[] count = GraphUtilities.getYAxisMaxAndMinValues((int) arrayList[0], (int) arrayList[1]);
			minVal = (int) count[0];
			maxVal = (int) count[1];
			interval = (int) count[2];
			graphMinRange = minVal;
			graphMaxRange = maxVal;
			graphYGap = interval;
		}
		setGraphViewProperty();
	}

	/**
	 * getMultiplicationFactor
	 * 
	 * @return float
	 */
	private float getMultiplicationFactor()
	{
		// Width in pixels divided by 320; for example, 720 px gives 2.25.
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		return metrics.widthPixels / 320f;
	}


	/**
	 * @param tabPosition
	 */
	private void selectTab(int tabPosition)
	{
		// Loads the data list and the chart for currentTab; the argument is only stored as
		// lastSelectedTab. When the mode's list is shorter than currentTab + 1, no dates are set
		// on gdc. The count task queries only when both dates are non-null and non-empty,
		// otherwise it returns 0 and the rows are cleared.
		GraphDateClass gdc = new GraphDateClass();

		if (currentGraphModeText.equals("Day"))
		{
			if (graphDateClassesForDay != null
					&& graphDateClassesForDay.size() > currentTab)
			{
				gdc.setStartDate(graphDateClassesForDay.get(currentTab)
						.getStartDate());
				gdc.setEndDate(graphDateClassesForDay.get(currentTab)
						.getEndDate());
			}

		} else if (currentGraphModeText.equals("Week"))
		{
			if (graphDateClassesForWeek != null
					&& graphDateClassesForWeek.size() > currentTab)
			{
				gdc.setStartDate(graphDateClassesForWeek.get(currentTab)
						.getStartDate());
				gdc.setEndDate(graphDateClassesForWeek.get(currentTab)
						.getEndDate());
			}
		} else if (currentGraphModeText.equals("MONTH"))
		{
			if (graphDateClassesForMonth != null
					&& graphDateClassesForMonth.size() > currentTab)
			{
				gdc.setStartDate(graphDateClassesForMonth.get(currentTab)
						.getStartDate());
				gdc.setEndDate(graphDateClassesForMonth.get(currentTab)
						.getEndDate());

			}
		}else if (currentGraphModeText.equals("Year"))
		{
			if (graphDateClassesForYear != null
					&& graphDateClassesForYear.size() > currentTab)
			{
				gdc.setStartDate(graphDateClassesForYear.get(currentTab)
						.getStartDate());
				gdc.setEndDate(graphDateClassesForYear.get(currentTab)
						.getEndDate());
			}
		}

		// The count task starts the row task only when the count is above 0.
		new FetchCountOfBloodPressureMeasurementTaskForDatalistByDate().execute(gdc);
		isGraphReset = true;
		fillData(currentSelectedGraph);
		lastSelectedTab = tabPosition;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.layoutBloodPressurePrevious:
				onPreviousClick(true);
				break;

			case R.id.layoutBloodPressureNext:
				onNextClick(true);
				break;

			case R.id.ivWHOInfoScreen:
				moveNextWHOScreen();
				break;

			default:
				break;
		}
	}

	/**
	 * Previous steps to an older reading, a higher index. Stepping past the loaded page fetches
	 * the next OVERVIEW_RECORDS_LIMIT readings after the oldest loaded one. currentPosition is
	 * already raised, so the post-execute shows the first new reading, or steps back if none came.
	 */
	private void onPreviousClick(boolean movePrevious) {
		if (mBloodPressureMeasurementList != null && mBloodPressureMeasurementList.size() > 0) {
			if (movePrevious)
				currentPosition = currentPosition + 1;
			if (currentPosition > mBloodPressureMeasurementList.size() - 1) {
				MeasurementParam measurementParam = new MeasurementParam();
				measurementParam.setId(mBloodPressureMeasurementList.get(mBloodPressureMeasurementList.size() - 1).getMeasurementID());
				measurementParam.setMeasurementTime(mBloodPressureMeasurementList.get(mBloodPressureMeasurementList.size() - 1).getMeasurementTime());
				measurementParam.setLimit(OVERVIEW_RECORDS_LIMIT);
				requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.BOTH.getValue();
				// The user's step wins over a measurement remembered by an earlier data update.
				overViewCurrentMeasurementId = -1;
				new FetchBloodPressureMeasurementTask().execute(measurementParam);
			} else {
				setInitialData(currentPosition);
				enableDisableArrows();
				if (movePrevious) {
					if (mBloodPressureMeasurementList != null && mBloodPressureMeasurementList.size() > 0) {
						if (currentPosition >= 0 && currentPosition < mBloodPressureMeasurementList.size()) {
							BPMeasurements measurement = mBloodPressureMeasurementList.get(currentPosition);
							int tabPosition = 0;
							// The graph follows the overview. getLabelIndex finds the period of
							// the current mode that contains the reading's time. If that is not
							// the selected period, the picker and the chart switch to it 200 ms
							// later on mHandler.
							if (currentGraph.equals("Day")) {
								tabPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, measurement.getMeasurementTime());
							} else if (currentGraph.equals("Week")) {
								tabPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, measurement.getMeasurementTime());
							} else if (currentGraph.equals("MONTH")) {
								tabPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, measurement.getMeasurementTime());
							} else if (currentGraph.equals("Year")) {
								tabPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, measurement.getMeasurementTime());
							}
							if (tabPosition != currentTab) {
								currentTab = tabPosition;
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
			disableNextButton();
			disablePreviousButton();
		}
	}

	/**
	 * Next steps to a newer reading, a lower index. A step below 0 is undone, so from index 0 the
	 * index stays 0. The graph period follows the reading as in onPreviousClick.
	 */
	private void onNextClick(boolean moveNext) {
		if (moveNext)
			currentPosition = currentPosition - 1;
		if (currentPosition > -1) {
			setInitialData(currentPosition);
			if (moveNext) {
				if (mBloodPressureMeasurementList != null && mBloodPressureMeasurementList.size() > 0) {
					if (currentPosition >= 0 && currentPosition < mBloodPressureMeasurementList.size()) {
						BPMeasurements measurement = mBloodPressureMeasurementList.get(currentPosition);
						int tabPosition = 0;
						if (currentGraph.equals("Day")) {
							tabPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, measurement.getMeasurementTime());
						} else if (currentGraph.equals("Week")) {
							tabPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, measurement.getMeasurementTime());
						} else if (currentGraph.equals("MONTH")) {
							tabPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, measurement.getMeasurementTime());
						} else if (currentGraph.equals("Year")) {
							tabPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, measurement.getMeasurementTime());
						}
						if (tabPosition != currentTab) {
							currentTab = tabPosition;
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

	@Override
	public void onPause()
	{
		// Bus registration lasts from onResume to onPause, so events posted while the fragment is
		// paused are not received here.
		super.onPause();
		/* unregister observer of BleApi. */
		BleApi.getNotificationInstance().unregister(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The helper is recreated if needed, and the footer shows the saved connection state each
		// time the screen resumes.
		if (getActivity() != null)
		{
			if (mBlutDruckDataHelper == null)
			{
				mBlutDruckDataHelper = new BlutDruckDataHelper(getActivity());
			}

			setConnectionStatus();
			setLastConnectedDeviceTextViewWidth();
		}
		/* register BleApi to observe. */
		BleApi.getNotificationInstance().register(this);
	}
	/**
	 * After a language change only the graph type labels are rebuilt; the tab titles are not
	 * touched here.
	 */
	private void updateViewForGraph() {
		if (getActivity() != null) {
			initializeGraphArray();
		}
	}
	/**
	 * Reapplies the localized sys, dia and pulse unit labels. Each view can be null before the
	 * overview row is inflated.
	 */
	private void updateViewForOverview(){
		if (getActivity() != null) {
			if (tvSys != null) {
				tvSys.setText(com.dalnenor.bleapi.R.string.sys);
			}
			if (tvDia != null) {
				tvDia.setText(com.dalnenor.bleapi.R.string.dia);
			}
			if (tvCurrentPulseText != null) {
				tvCurrentPulseText.setText(com.dalnenor.bleapi.R.string.common_measurement_bpm);
			}
		}
	}
	/**
	 * Get the end of the day of the last bloodpressure measurement
	 *
	 * @return String
	 */
	private String getLastBPMeasurementTimestamp()
	{
		// Returns the day of the newest stored reading set to 23:59:59. For example, a reading at
		// 08:15:00 gives the same day at 23:59:59, so a fetch bounded by it includes every reading
		// of that day. Returns an empty string when there is no reading or parsing fails.
		String strDate = "";
		try
		{
			if (mBlutDruckDataHelper != null)
			{
				String lastTimestamp = mBlutDruckDataHelper
						.getLastBPMeasurementTimestamp();
				if (lastTimestamp != null && !lastTimestamp.equals(""))
				{
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(com.obbetia.connect.healthmanager.core.util.Constants
							.getDateStringToDateFormationParse(lastTimestamp,
									Constants.FORMATTER_HELPER
											.getDF_YMDHMS_DASH(), false));
					calendar.set(Calendar.HOUR_OF_DAY, 23);
					calendar.set(Calendar.MINUTE, 59);
					calendar.set(Calendar.SECOND, 59);
					strDate = com.obbetia.connect.healthmanager.core.util.Constants
							.getDateFormatting(calendar.getTime(),
									Constants.FORMATTER_HELPER
											.getDF_YMDHMS_DASH(), false);
				}
			}
		} catch (Exception e)
		{
			Log.d(TAG, e.getMessage());
			log.error(TAG, e.getMessage());
		}

		return strDate;
	}

	/**
	 * getBloodPressureWhoGrade will get WHO grade reference
	 * 
	 * @param sys
	 * @param dia
	 * @return string of result grade
	 */
	public static String getBloodPressureWhoGrade(int sys, int dia)
	{
		// Both values must be under a bound to stay in the lower grade, so the higher of the two
		// decides. For example, 125/82 passes 180/110, 160/100, 140/90 and 130/85 but not 120/80,
		// giving NORMAL. 118/92 fails 140/90 and gives GRADE1. 0/0 gives an empty string.
		if (sys == 0 && dia == 0)
		{
			return "";
		} else if (sys < 180 && dia < 110)
		{
			if (sys < 160 && dia < 100)
			{
				if (sys < 140 && dia < 90)
				{
					if (sys < 130 && dia < 85)
					{
						if (sys < 120 && dia < 80)
						{
							return OPTIMUM;
						} else
						{
							return NORMAL;
						}
					} else
					{
						return HIGHNORMAL;
					}
				} else
				{
					return GRADE1;
				}
			} else
			{
				return GRADE2;
			}
		} else
		{
			return GRADE3;
		}
	}

	/**
	 * setInitialData shows the measurement at the given position in the
	 * overview.
	 * 
	 * @param position
	 */
	private void setInitialData(int position) {
		// The page is sorted with BPMeasurements' natural ordering on every call before position
		// is read, so the index always refers to the sorted order.
		if (mBloodPressureMeasurementList != null && mBloodPressureMeasurementList.size() > 0) {
			Collections.sort(mBloodPressureMeasurementList);
			if (position >= 0 && position < mBloodPressureMeasurementList.size()) {
				BPMeasurements measurement = mBloodPressureMeasurementList.get(position);
				if (measurement != null) {
					sys = measurement.getSystolic();
					dia = measurement.getDiastolic();
					puls = measurement.getPulse();

					grade = BloodPressureFragmentNew.getBloodPressureWhoGrade(
							sys, dia);
					// Zero values are shown as '-'.
					if (dia != 0)
						tvCurrentBPDiaValue.setText(String.valueOf(dia));
					else
						tvCurrentBPDiaValue.setText("-");

					if (sys != 0)
						tvCurrentBPSysValue.setText(String.valueOf(sys));
					else
						tvCurrentBPSysValue.setText("-");

					if (puls != 0)
						tvCurrentPulseValue.setText(String.valueOf(puls));
					else
						tvCurrentPulseValue.setText("-");

					tvCurrentPulseValue.setTextColor(getResources().getColor(
							com.dalnenor.bleapi.R.color.plotting_point_broder_bg_fill, null));
					float location = 0.0f;

					// The WHO indicator is placed over one of six segments chosen by
					// getColorForStatusBar. Each call passes the segment's width and its systolic
					// range, plus the summed widths up to its right edge as the cap and up to its
					// left edge as the offset. The first segment is also capped 8pt before its
					// right edge.
					if (getColorForStatusBar(sys, dia) == 0) {
						// Example for segment 0 (30 to 119), a 200 px segment and a 20 px marker:
						// the midpoint is 74, and 44 of 89 steps gives 98.9 px. Subtracting half
						// the marker, 10, gives 88.9 px.
						location = indicationLocation(rlFirstView.getWidth(), 30, 119, rlFirstView.getWidth(), 0);
						if (location > rlFirstView.getWidth() - getResources().getDimension(R.dimen.overview_margin_8pt)) {
							location = rlFirstView.getWidth() - getResources().getDimension(R.dimen.overview_margin_8pt);
						}
					} else if (getColorForStatusBar(sys, dia) == 1) {
						location = indicationLocation(rlSecondView.getWidth(), 120, 129, rlSecondView.getWidth() + rlFirstView.getWidth(), rlFirstView.getWidth());
					} else if (getColorForStatusBar(sys, dia) == 2) {
						location = indicationLocation(rlThirdView.getWidth(), 130, 139, rlThirdView.getWidth() + (rlFirstView.getWidth() + rlSecondView.getWidth()), rlFirstView.getWidth() + rlSecondView.getWidth());
					} else if (getColorForStatusBar(sys, dia) == 3) {
						location = indicationLocation(rlFourView.getWidth(), 140, 159, rlFourView.getWidth() + (rlFirstView.getWidth() + rlSecondView.getWidth() + rlThirdView.getWidth()), rlFirstView.getWidth() + rlSecondView.getWidth() + rlThirdView.getWidth());
					} else if (getColorForStatusBar(sys, dia) == 4) {
						location = indicationLocation(rlFiveView.getWidth(), 160, 179, rlFiveView.getWidth() + (rlFirstView.getWidth() + rlSecondView.getWidth() + rlThirdView.getWidth() + rlFourView.getWidth()), rlFirstView.getWidth() + rlSecondView.getWidth() + rlThirdView.getWidth() + rlFourView.getWidth());
					} else if (getColorForStatusBar(sys, dia) == 5) {
						location = indicationLocation(rlSixView.getWidth(), 180, 280, rlSixView.getWidth() + rlFirstView.getWidth() + rlSecondView.getWidth() + rlThirdView.getWidth() + rlFourView.getWidth() + rlFiveView
								.getWidth(), rlFirstView.getWidth() + rlSecondView.getWidth() + rlThirdView.getWidth() + rlFourView.getWidth() + rlFiveView
								.getWidth());
					}
					// Before layout the segment widths are 0, so the marker placement matches the
					// real layout only once the views have been measured.
					ivCurrentWHOPercentage.setVisibility(View.VISIBLE);
					ivCurrentWHOPercentage.setX(location);
					setMeasurementDateTime(measurement);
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

	/**
	 * Midpoint of a range, halved with integer division: (120, 129) gives 120 + 9/2 = 124.
	 */
	public float getIndicator(int indicatorFrom, int indicatorTo) {
		return indicatorFrom + ((indicatorTo - indicatorFrom) / 2);
	}

	/**
	 * Takes the offset of the segment midpoint within the segment, scales it to pixels, adds the
	 * segment's left offset as adjusted by getIndicatorPosition, and caps the result at
	 * maxLocation. The result depends only on which segment is chosen, not on the reading itself.
	 */
	public float indicationLocation(int width, int indicatorFrom, int indicatorTo, int maxLocation, int addValue) {
		int gradientPoint = indicatorTo - indicatorFrom;
		int value = (int) (getIndicator(indicatorFrom, indicatorTo) - indicatorFrom);
		float multiplication = (float) width / gradientPoint;
		float totalMultiplication = value * multiplication;
		float location = totalMultiplication + getIndicatorPosition((int) getIndicator(indicatorFrom, indicatorTo), addValue);
		if (location > (maxLocation))
			location = (maxLocation);
		return location;
	}

	/**
	 * Shifts the left offset by the marker width according to the value. For example, the midpoint
	 * 124 matches none of the listed ranges and takes the last branch, half the marker width.
	 */
	private int getIndicatorPosition(int indicatorValue, int locationValue) {
		int indicatorPoint = locationValue;
		/* Shift the indicator to the left depending on its value so it stays inside its segment. */
		if (((indicatorValue >= 120) && (indicatorValue <= 123)) || ((indicatorValue >= 130) && (indicatorValue <= 133)) || ((indicatorValue >= 140) && (indicatorValue <= 143)) || ((indicatorValue >= 160) && (indicatorValue <= 163)) || ((indicatorValue >= 180) && (indicatorValue <= 200))) {
			indicatorPoint = locationValue;
		} else if (((indicatorValue >= 177) && (indicatorValue <= 179)) || ((indicatorValue >= 157) && (indicatorValue <= 159)) || ((indicatorValue >= 137) && (indicatorValue <= 139)) || ((indicatorValue >= 127) && (indicatorValue <= 129))) {
			int widthValue = 7;
			indicatorPoint = indicatorPoint - (ivCurrentWHOPercentage.getWidth() + widthValue);
		} else if ((indicatorValue >= 260)) {
			indicatorPoint = indicatorPoint - ivCurrentWHOPercentage.getWidth();
		} else {
			indicatorPoint = indicatorPoint - (ivCurrentWHOPercentage.getWidth() / 2);
		}
		return (indicatorPoint);
	}


	/**
	 * hideTextViewForNoData this will change the value of no data in UI label
	 */
	private void hideTextViewForNoData()
	{
		// With nothing to show, the timestamp shows the current date and time in the user's
		// formats. A time format starting with '24' picks 24-hour form, otherwise 12-hour form.
		// The values show '-', and the marker and both arrows are hidden.
		String str = com.obbetia.connect.healthmanager.core.util.Constants
				.getDateFormatting(new Date(),
						Constants.DATE_FORMAT, false)
				+ " | "
				+ com.obbetia.connect.healthmanager.core.util.Constants
						.getDateFormatting(
								new Date(),
								Constants.TIME_FORMAT
										.startsWith("24") ? Constants.FORMATTER_HELPER
										.getTF_HHmm()
										: Constants.FORMATTER_HELPER
												.getTF_hhmm_a(), false);
		tvMeasurementTimestamp.setText(str);
		tvCurrentBPSysValue.setText("-");
		tvCurrentBPDiaValue.setText("-");
		ivCurrentWHOPercentage.setVisibility(View.INVISIBLE);
		tvCurrentPulseValue.setText("-");
		tvCurrentPulseValue.setTextColor(getResources().getColor(com.dalnenor.bleapi.R.color.plotting_point_broder_bg_fill, null));
		disablePreviousButton();
		disableNextButton();
	}

	/**
	 * disablePreviousButton
	 */
	private void disablePreviousButton()
	{
		layoutBloodPressurePrevious.setVisibility(View.INVISIBLE);
	}

	/**
	 * enablePreviousButton
	 */
	private void enablePreviousButton()
	{
		layoutBloodPressurePrevious.setVisibility(View.VISIBLE);
	}

	/**
	 * disableNextButton
	 */
	private void disableNextButton()
	{
		layoutBloodPressureNext.setVisibility(View.INVISIBLE);
	}

	/**
	 * enableNextButton
	 */
	private void enableNextButton()
	{
		layoutBloodPressureNext.setVisibility(View.VISIBLE);
	}

	/**
	 * enableDisableArrows
	 */
	private void enableDisableArrows()
	{
		// Next is hidden at index 0, the newest loaded reading. Previous is hidden when the index
		// is the last of all stored readings; with noOfMeasurements 25, index 24 hides it. The
		// check uses the stored total, not the loaded page size, so Previous can lead to a page
		// fetch.
		if (mBloodPressureMeasurementList != null && mBloodPressureMeasurementList.size() > 0)
		{
			if (currentPosition == 0)
			{
				disableNextButton();
			} 
			else
			{
				enableNextButton();
			}
			if (currentPosition + 1 == noOfMeasurements)
				disablePreviousButton();
			else {
				enablePreviousButton();
			}
		} else {
			disableNextButton();
			disablePreviousButton();
		}
	}

	/**
	 * Set date time to watch in overview layout
	 * 
	 * @param cMeasuremnts
	 */
	private void setMeasurementDateTime(BPMeasurements cMeasuremnts)
	{
		// The date is parsed from the dash form and shown in DATE_FORMAT. The time uses 24-hour or
		// 12-hour form depending on TIME_FORMAT. Parsing runs when either string is non-empty, and
		// any failure blanks the timestamp.
		String strDate = "", strTime = "";
		strDate = cMeasuremnts.getMeasurementDate();
		strTime = cMeasuremnts.getMeasurementTime();
		if (!strDate.equals("") || !strTime.equals(""))
		{
			try
			{
				strDate = com.obbetia.connect.healthmanager.core.util.Constants
						.getDateFormatting(com.obbetia.connect.healthmanager.core.util.Constants
								.getDateStringToDateFormationParse(
										strDate,
										Constants.FORMATTER_HELPER
												.getDF_YMD_DASH(), false),
								Constants.DATE_FORMAT, false);

				Date date = com.obbetia.connect.healthmanager.core.util.Constants
						.getDateStringToDateFormationParse(strTime,
									Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);

				strTime = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(date,
						Constants.TIME_FORMAT.startsWith("24") ? Constants.FORMATTER_HELPER.getTF_HHmm()
								: Constants.TIME_FORMAT.startsWith("12") ? Constants.FORMATTER_HELPER.getTF_hhmm_a()
								: com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(date, Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false),false);

				if (tvMeasurementTimestamp != null)
				{
					tvMeasurementTimestamp.setText(strDate + " | "
							+ strTime);
				}
			}

			catch (Exception e)
			{
				log.error("setMeasurementDateTime() ", e);
				if (tvMeasurementTimestamp != null)
				{
					tvMeasurementTimestamp.setText("");
				}
			}
		}
	}

	/**
	 * Opens the screen to add a new measurement.
	 */
	private void openDataEditScreen()
	{
		// Static fields of the core Constants are set before the edit screen starts. The screen is
		// started from the host activity, and the request code BLOOD_PRESSURE_ADD_RECORD is
		// matched in onActivityResult.
		com.obbetia.connect.healthmanager.core.util.Constants.IS_NEW_TASK = true;
		com.obbetia.connect.healthmanager.core.util.Constants.activityContext = getActivity();

		Intent intent = new Intent(getActivity(),
				BloodPressureAddUpdateDataActivity.class);
		intent.putExtra("isUpdatedRecord", false);
		intent.putExtra("orientation", 0);
		getActivity().startActivityForResult(intent, RequestIdentifier.BLOOD_PRESSURE_ADD_RECORD);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results with data are handled.
		if (resultCode == Activity.RESULT_OK && data != null) {
			if (requestCode == RequestIdentifier.BLOOD_PRESSURE_ADD_RECORD) {
				// A new reading resets the overview to index 0 and period 0 and clears the loaded
				// page. The newest page is then fetched again and the graph card is rebuilt, tabs
				// included.
				currentPosition = 0;
				lastSelectedTab = 0;
				currentTab = 0;
				overViewCurrentMeasurementId = -1;
				requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.OVERVIEW.getValue();
				if (mBloodPressureMeasurementList.size() > 0) {
					mBloodPressureMeasurementList.clear();
				}
				initOverviewLayout();
				initFilterGraphDataListLayout();
			} else if (requestCode == RequestIdentifier.BLOOD_PRESSURE_UPDATE_RECORD) {
				// An edit returns 'dataListPositionBP', the data-list row it was opened from, and
				// 'operation'. Any operation other than 'Update' is handled as a delete.
				Bundle extras = data
						.getExtras();
				int positon = extras.getInt("dataListPositionBP");
				String operation = extras
						.getString("operation");
				if (operation.equals("Update")) {
					BPMeasurements currentMeasurement = extras.getParcelable("CurrentMeasurementBP");
					if (mBloodPressureMeasurementList != null && mBloodPressureMeasurementList.size() > 0) {
						try {
							// The list bounds are read before the old copy is removed, and the
							// edited reading goes back only where the loaded page can hold it. If
							// it is newer than the newest, it goes first. If it is older than the
							// oldest, it is inserted when the page is not a multiple of 10 or all
							// readings are loaded. If it falls between, it is appended when the
							// page is not a multiple of 10. Example: with 10 of 30 loaded, removal
							// leaves 9, and 9 % 10 is 1, so the reading is appended and sorted.
							SimpleDateFormat sdf = Constants.FORMATTER_HELPER.getDfymdhmsDash();
							Date newRecordDate = sdf.parse(currentMeasurement.getMeasurementTime());
							Date oldestRecordDate = sdf.parse(mBloodPressureMeasurementList.get(mBloodPressureMeasurementList.size() - 1).getMeasurementTime());
							Date newestRecordDate = sdf.parse(mBloodPressureMeasurementList.get(0).getMeasurementTime());
							int deleteMeasurementIndex = -1;
							for (BPMeasurements measurements : mBloodPressureMeasurementList) {
								if (measurements.getMeasurementID() == currentMeasurement.getMeasurementID()) {
									deleteMeasurementIndex = mBloodPressureMeasurementList.indexOf(measurements);
									break;
								}
							}
							if (deleteMeasurementIndex > -1) {
								mBloodPressureMeasurementList.remove(deleteMeasurementIndex);
								noOfMeasurements=noOfMeasurements-1;
								if (mBloodPressureMeasurementList.size() > 0)
								{
									if (newRecordDate.getTime() > newestRecordDate.getTime())
									{
										mBloodPressureMeasurementList.add(0, currentMeasurement);
										noOfMeasurements=noOfMeasurements+1;
									}
									else if (newRecordDate.getTime() < oldestRecordDate.getTime() && (mBloodPressureMeasurementList.size() % 10 != 0 || mBloodPressureMeasurementList.size() == noOfMeasurements))
									{
										mBloodPressureMeasurementList.add(mBloodPressureMeasurementList.size() - 1, currentMeasurement);
										noOfMeasurements=noOfMeasurements+1;
										Collections.sort(mBloodPressureMeasurementList);
									} else if (mBloodPressureMeasurementList.size() % 10 != 0)
									{
										mBloodPressureMeasurementList.add(currentMeasurement);
										noOfMeasurements=noOfMeasurements+1;
										Collections.sort(mBloodPressureMeasurementList);
									}
								} else {
									mBloodPressureMeasurementList.add(currentMeasurement);
									noOfMeasurements=noOfMeasurements+1;
								}
							}
							setInitialData(currentPosition);
							enableDisableArrows();
						} catch (ParseException e) {
							log.error("onOverviewDataUpdate() update ", e);
						}
					}

					try {
						// If the data-list row still has the same id and the same time per
						// getDfymhmDash, the row is replaced in place and the chart is redrawn.
						// Otherwise a changed time can place the reading in another period, so the
						// period lists are rebuilt with isRecordDateUpdated set.
						SimpleDateFormat sdf = Constants.FORMATTER_HELPER.getDfymhmDash();
						if (sdf.parse(currentMeasurement.getMeasurementTime()).getTime() == sdf.parse(mBloodPressureItems.get(positon).measurement.getMeasurementTime()).getTime()
								&& currentMeasurement.getMeasurementID() == mBloodPressureItems.get(positon).measurement.getMeasurementID()) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									fillData(currentSelectedGraph);
								}
							});
							mBloodPressureItems.get(positon).measurement = (currentMeasurement);
							mAdapter.notifyDataSetChanged();

						} else {
							isRecordDateUpdated = true;
							new FetchGraphMeasurementTask().execute(new String[]{currentGraphType, currentGraphModeText});

						}
					} catch (ParseException e) {
						log.error("onOverviewDataUpdate() update Graph  - ", e);
					}

				} else {
					if (mBloodPressureMeasurementList != null && mBloodPressureMeasurementList.size() > 0) {
						// The deleted reading is removed from the page and from the total. Its row
						// is then removed at the returned position, and the period lists are
						// rebuilt.
						int measurementID = extras.getInt("id");
						try {
							if (mBloodPressureMeasurementList != null) {
								int deleteMeasurementIndex = -1;
								for (BPMeasurements item : mBloodPressureMeasurementList) {
									if (item.getMeasurementID() == measurementID) {
										deleteMeasurementIndex = mBloodPressureMeasurementList.indexOf(item);
										break;
									}
								}
								if (deleteMeasurementIndex > -1) {
									mBloodPressureMeasurementList.remove(deleteMeasurementIndex);
									noOfMeasurements = noOfMeasurements - 1;
								}
								if (noOfMeasurements > 0) {
									// When the measurement on screen is deleted, the overview
									// moves to the previous index unless it was already at 0.
									// A newer one deleted shifts the one on screen down by one.
									if (deleteMeasurementIndex == currentPosition) {
										if (deleteMeasurementIndex > 0) {
											currentPosition = currentPosition - 1;
										}
										setInitialData(currentPosition);
									} else if (deleteMeasurementIndex > -1 && deleteMeasurementIndex < currentPosition) {
										currentPosition = currentPosition - 1;
									}
								} else {
									hideTextViewForNoData();
								}
								enableDisableArrows();
							}
							isRecordDateUpdated = true;
							mBloodPressureItems.remove(positon);
							mAdapter.notifyDataSetChanged();
							new FetchGraphMeasurementTask().execute(new String[]{currentGraphType, currentGraphModeText});
						} catch (Exception e) {
							log.error("onOverviewDataUpdate() OonActivityResult  - ", e);
						}
					}
				}
			}
		}
	}

	/**
	 * Callback on data or settings updates posted on the {@link BleApi}
	 * notification bus.
	 * 
	 * @param event {@linkplain OverviewDataUpdateEvent}.
	 */
	@Subscribe
	public void onOverviewDataUpdate(final OverviewDataUpdateEvent event) {
		// Bus handlers run on the thread that posts the event, so all work is moved to the UI
		// thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "BloodPressure data -> " + event.isBloodPressureDataUpdated());
				if (event.isBloodPressureDataUpdated()) {
					// New or changed data: OVERVIEW lets the next overview fetch update the
					// overview.
					requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.OVERVIEW.getValue();
					Calendar calendar = Calendar.getInstance();
					strLastTimestamp = mBlutDruckDataHelper.getLastBPMeasurementTimestamp();
					noOfMeasurements = mBlutDruckDataHelper.getMeasurementsCount();

					if(strLastTimestamp != null && !strLastTimestamp.equals("") && noOfMeasurements != 0) {
						// With a page loaded, the id of the reading on screen is remembered. The
						// whole range from the oldest loaded reading to the end of the newest
						// reading's day is then read again, so the page keeps its depth and picks
						// up new readings.
						if (mBloodPressureMeasurementList != null && mBloodPressureMeasurementList.size() > 0) {
							String startDate = mBloodPressureMeasurementList.get(mBloodPressureMeasurementList.size() - 1).getMeasurementTime();
							overViewCurrentMeasurementId = mBloodPressureMeasurementList.get(currentPosition).getMeasurementID();
							GraphDateClass gdc = new GraphDateClass();
							try {
								calendar.setTime(Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(startDate));
								gdc.setStartDate(Constants.FORMATTER_HELPER.getDfymdhmsDash().format(calendar.getTime()));
								calendar.setTime(Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(strLastTimestamp));
								calendar.setTime(GraphDatalistHelper.getMaximumOfDay(calendar.getTime()));
								gdc.setEndDate(Constants.FORMATTER_HELPER.getDfymdhmsDash().format(calendar.getTime()));
								new FetchBloodPressureMeasurementTaskBetweenDates().execute(gdc);
							} catch (Exception e) {
								log.error("onOverviewDataUpdate() - ", e);
							}
						} else {
							// Without a page, the first OVERVIEW_RECORDS_LIMIT readings up to the
							// end of the newest reading's day are fetched.
							MeasurementParam measurementParam = new MeasurementParam();
							measurementParam.setId(-1);
							measurementParam.setLimit(OVERVIEW_RECORDS_LIMIT);
							try {
								calendar.setTime(Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(strLastTimestamp));
								calendar.setTime(GraphDatalistHelper.getMaximumOfDay(calendar.getTime()));
								measurementParam.setMeasurementTime(Constants.FORMATTER_HELPER.getDfymdhmsDash().format(calendar.getTime()));
								new FetchBloodPressureMeasurementTask().execute(measurementParam);
							} catch (Exception e) {
								log.error("onOverviewDataUpdate() OVERVIEW_RECORDS_LIMIT  - ", e);
							}
						}

						// The period lists are rebuilt too, keeping lastSelectedTab where
						// possible.
						isRecordUpdatedForGraphAndDatalist = true;
						new FetchGraphMeasurementTask().execute(new String[]{currentGraphType, currentGraphModeText});
					}else {
						// No readings remain: every list is cleared and the graph shows an empty
						// grid for the current mode.
						mBloodPressureMeasurementList.clear();
						clearBloodPressureItems();
						graphDateClassesForDay.clear();
						graphDateClassesForMonth.clear();
						graphDateClassesForWeek.clear();
						graphDateClassesForYear.clear();
						emptyGraphViewData();
						hideTextViewForNoData();
						mAdapter.notifyDataSetChanged();
					}

				}
				if (event.isSettingsUpdated()) {
					boolean isSettingsChanged = false;
					boolean isDateTimeChanged = false;
					// Each settings flag in the core Constants is cleared once it is handled here.
					if (com.obbetia.connect.healthmanager.core.util.Constants.isLanguageChanged) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								updateViewForOverview();
								updateViewForGraph();
							}
						});
						com.obbetia.connect.healthmanager.core.util.Constants.isLanguageChanged = false;
						isSettingsChanged = true;
					}
					if (com.obbetia.connect.healthmanager.core.util.Constants.isDateFormatChanged) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								// After a date format change, the period labels are generated
								// again over the current mode's first-to-last range. They replace
								// the picker entries in reversed order.
								if (arrSpinnerGraphDate != null && arrSpinnerGraphDate.size() > 0) {
									ArrayList<String> bloodPressureDates = mBlutDruckDataHelper.getBloodPressureDates(com.obbetia.connect.healthmanager.core.util.Constants.USER_ID);
									ArrayList<GraphDateClass> graphDate = new ArrayList<>();
									if (currentGraphModeText.equals("Day")) {
										graphDate = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText,
												graphDateClassesForDay.get(0).getStartDate(),
												graphDateClassesForDay.get(graphDateClassesForDay.size() - 1).getEndDate(),
												bloodPressureDates);
									}
									if (currentGraphModeText.equals("Week")) {
										if (graphDateClassesForWeek.size() > (graphDateClassesForWeek.size()) - 1) {
											graphDate = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText,
													graphDateClassesForWeek.get(0).getStartDate(),
													graphDateClassesForWeek.get(graphDateClassesForWeek.size() - 1).getEndDate(),
													bloodPressureDates);
										}
									}
									if (currentGraphModeText.equals("MONTH")) {
										graphDate = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText,
												graphDateClassesForMonth.get(0).getStartDate(),
												graphDateClassesForMonth.get(graphDateClassesForMonth.size() - 1).getEndDate(),
												bloodPressureDates);
									}
									if (currentGraphModeText.equals("Year")) {
										graphDate = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText,
												graphDateClassesForYear.get(0).getStartDate(),
												graphDateClassesForYear.get(graphDateClassesForYear.size() - 1).getEndDate(),
												bloodPressureDates);
									}
									// The labels replace arrSpinnerGraphDate in the same reversed
									// order as the period lists.
									arrSpinnerGraphDate.clear();
									for (int i = graphDate.size() - 1; i > -1; i--) {
										arrSpinnerGraphDate.add(graphDate.get(i));
									}

									activity.runOnUiThread(() -> shcDataPickerDialog.refreshValues(arrSpinnerGraphDate, tvBpPeriodChanger));

									setXLabelsAfterChange(graphDatas, currentGraphModeText);
								}
							}

						});
						com.obbetia.connect.healthmanager.core.util.Constants.isDateFormatChanged = false;
						isSettingsChanged = true;
						isDateTimeChanged = true;
					}
					if (com.obbetia.connect.healthmanager.core.util.Constants.isTimeFormatChanged) {
						com.obbetia.connect.healthmanager.core.util.Constants.isTimeFormatChanged = false;
						isSettingsChanged = true;
						isDateTimeChanged = true;
					}
					if (com.obbetia.connect.healthmanager.core.util.Constants.isUnitFormatChanged) {
						com.obbetia.connect.healthmanager.core.util.Constants.isUnitFormatChanged = false;
					}
					// A date or time format change re-renders the overview timestamp if one is
					// shown.
					if (isDateTimeChanged) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								if (tvMeasurementTimestamp != null && !tvMeasurementTimestamp.getText().toString().equals("")
										&& currentPosition >= 0 && currentPosition < mBloodPressureMeasurementList.size()) {
									setMeasurementDateTime(mBloodPressureMeasurementList.get(currentPosition));
								}
							}
						});
					}
					if (isSettingsChanged) {
						// The data rows re-render only when there are some beyond the three fixed
						// rows.
						if (mBloodPressureItems != null && mBloodPressureItems.size() > 3) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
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
	 * Recomputes the start and end dates from graphDatas and a label list for currentGraph, using
	 * the same rules as setXAxisLabels. Rows are walked from last to first.
	 */
	private void setXLabelsAfterChange(ArrayList<GraphData> graphDatas, String graphname) {
		int count = 1;
		Date strDate = null;
		Date startDate = null;
		Date endDate = null;
		int lastIndex = graphDatas.size() - 1;
		int index = lastIndex;

		while (index >= 0)
		{
			GraphData graphData = graphDatas.get(index);
			try
			{
				// Non-year views read each row by mode code: month-year for GRAPHMONTH, the first
				// date of the year list for GRAPHYEAR, a date parsed with the central locale for
				// GRAPHDAYDURATION, and otherwise the row date.
				if (graphname.equals("Day") || graphname.equals("Week") || graphname.equals("MONTH"))
				{
					if (currentGraphMode == GRAPHMONTH)
					{
						strDate = Constants.FORMATTER_HELPER
								.getDfmyDash().parse(
										graphData.getMonth() + "-"
												+ graphData.getYear());
					} else if (currentGraphMode == GRAPHYEAR)
					{
						strDate = GraphUtilities
								.getYearsStartEndDate(graphData.getYear()).get(0);
					} else if (currentGraphMode == GRAPHDAYDURATION)
					{
						SimpleDateFormat krDF = new SimpleDateFormat(
								Constants.FORMATTER_HELPER.getDF_YMD_DASH(),
								Constants.FORMATTER_HELPER.getCentralLocale());
						strDate = krDF.parse(graphData.getDate());
					} else
					{
						strDate = Constants.FORMATTER_HELPER
								.getDfymdDash().parse(graphData.getDate());
					}

				} else if (graphname.equals("Year"))
				{
					if (currentGraphMode == GRAPHMONTH
							|| currentGraphMode == GRAPHNONE)
					{
						strDate = Constants.FORMATTER_HELPER
								.getDfmyDash().parse(
										graphData.getMonth() + "-"
												+ graphData.getYear());

					} else if (currentGraphMode == GRAPHYEAR)
					{
						strDate = GraphUtilities
								.getYearsStartEndDate(graphData.getYear()).get(0);
					} else if (currentGraphMode == GRAPHDAYDURATION)
					{

						strDate = Constants.FORMATTER_HELPER
								.getDfymdDash().parse(
										graphData.getDate());
					} else
					{
						strDate = Constants.FORMATTER_HELPER
								.getDfymdDash().parse(
										graphData.getDate());
					}

				} else
				{
					strDate = null;
				}

				if (count == 1)
					startDate = strDate;
				else
					endDate = strDate;

			} catch (Exception e)
			{
				log.error("setXLabelsAfterChange() - ", e);
			}
			index--;
			count++;
		}

		// With more than one row, startDate takes the date of row 0, the last one visited; with a
		// single row it keeps that row's date.
		if (lastIndex != 0)
			startDate = endDate;

		long divisor = 1;

		if (currentGraphMode == GRAPHMONTH)
		{
			divisor = 86400000L * 31;
		} else if (currentGraphMode == GRAPHWEEK)
		{
			divisor = 86400000L * 7;

		} else if (currentGraphMode == GRAPHYEAR)
		{
			divisor = 86400000L * 31 * 12;
		} else
		{
			divisor = 86400000L;
		}

		List<Long> list = new ArrayList<Long>();

		if (currentGraph.equals("Day"))
		{
			try
			{
				strDate = Constants.FORMATTER_HELPER
						.getDfymdDash().parse(
								Constants.FORMATTER_HELPER
										.getDfymdDash()
										.format(startDate));
			} catch (ParseException e)
			{
				Log.e(TAG, "setXLabelsAfterChange()", e);
				log.error("setXLabelsAfterChange() - ", e);
			}
		}

		else if (currentGraph.equals("Week"))
		{
			try
			{
				if (graphDateClassesForWeek != null
						&& graphDateClassesForWeek.size() > currentTab)
				{
					list.addAll(GraphUtilities.generateDateLables(
							Constants.FORMATTER_HELPER
									.getDfymdDash().parse(
											graphDateClassesForWeek
													.get(currentTab)
													.getStartDate()),
							Constants.FORMATTER_HELPER
									.getDfymdDash().parse(
											graphDateClassesForWeek
													.get(currentTab)
													.getEndDate()),
							86400000L * 7, divisor));
				}
			} catch (ParseException e)
			{
				log.error("setXLabelsAfterChange() - ", e);
			}
		}

		else if (currentGraph.equals("MONTH"))
		{
			Date strTempDate;
			Date endTempDate;
			Calendar calendar = Calendar.getInstance();

			try
			{
				strTempDate = Constants.FORMATTER_HELPER
						.getDfymdDash().parse(
								graphDateClassesForMonth.get(currentTab)
										.getStartDate());
				endTempDate = Constants.FORMATTER_HELPER
						.getDfymdDash().parse(
								graphDateClassesForMonth.get(currentTab)
										.getEndDate());

				calendar.setTime(strTempDate);
				int maximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

				calendar.setTime(endTempDate);
				calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - maximum + 1);

				list.addAll(GraphUtilities.generateDateLables(calendar.getTime(), endTempDate,
						86400000L * 31, divisor));

			} catch (ParseException e)
			{

				log.error("setXLabelsAfterChange() - ", e);
			}
		}

		else if (currentGraph.equals("Year"))
		{
			Date strTempDate;
			Calendar calendar = Calendar.getInstance();

			try
			{

				strTempDate = Constants.FORMATTER_HELPER
						.getDfymdDash().parse(
								graphDateClassesForYear.get(currentTab)
										.getStartDate());
				calendar.setTime(Constants.FORMATTER_HELPER
						.getDfymdDash().parse(
								graphDateClassesForYear.get(currentTab)
										.getEndDate()));
				calendar.set(Calendar.DAY_OF_MONTH,
						calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
				list.addAll(GraphUtilities.generateDateLables(strTempDate,
						calendar.getTime(), 86400000L * 31, divisor));

			} catch (ParseException e)
			{
				log.error("setXLabelsAfterChange() - ", e);
			}
		}
	}

	/**
	 * initOverviewLayout
	 */
	private void initOverviewLayout()
	{
		// Runs when the overview row is inflated or after a new reading. It binds the views,
		// relabels them and reads the total, then fetches the first page up to the end of the
		// newest reading's day, or shows the empty state.
		if (mOverviewLayout != null)
		{
			initializeOverviewVariables();
			updateViewForOverview();
			noOfMeasurements = mBlutDruckDataHelper.getMeasurementsCount();
			strLastTimestamp = getLastBPMeasurementTimestamp();
			if (strLastTimestamp != null && !strLastTimestamp.equals(""))
			{
				MeasurementParam measurementParam = new MeasurementParam();
				measurementParam.setId(-1);
				measurementParam.setMeasurementTime(strLastTimestamp);
				measurementParam.setLimit(OVERVIEW_RECORDS_LIMIT);
				new FetchBloodPressureMeasurementTask().execute(measurementParam);
			} else
			{
				hideTextViewForNoData();
			}
		}
	}

	/**
	 * initFilterGraphDataListLayout
	 */
	private void initFilterGraphDataListLayout()
	{
		// Rebinds the graph card (tabs, picker and the initial week fetch), then rebuilds the
		// graph type labels.
		initializeGraphVariables();
		updateViewForGraph();
	}

	/**
	 * Removes all measurement rows from the data list.
	 */
	private void clearBloodPressureItems()
	{
		// Removes index 3 once per data row so that the fixed rows stay. For example, 7 items runs
		// i = 7, 6, 5, 4, removing four rows and leaving 3.
		if (mBloodPressureItems != null && mBloodPressureItems.size() > 3)
		{
			for (int i = mBloodPressureItems.size(); i > 3; i--)
			{
				mBloodPressureItems.remove(3);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Adds measurement rows to the data list.
	 * 
	 * @param measurements {@link BPMeasurements}.
	 */
	private void addBloodPressureItems(List<BPMeasurements> measurements)
	{
		// Appends one LIST row per reading in the order given, then refreshes the adapter once.
		for (BPMeasurements measurement : measurements)
		{
			mBloodPressureItems.add(new BloodPressureItem(measurement, BloodPressureItem.LIST));
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Limits the width of the connection status text.
	 */
	private void setLastConnectedDeviceTextViewWidth()
	{
		// Caps the footer text width at 190 units when the static factor is 1 and at 225
		// otherwise, scaled by that factor. For example, with factor 2 a text 150 wide gets 300
		// px, while one 250 wide is capped at 450.
		int marginWidth = 0;

		if (com.obbetia.connect.healthmanager.core.util.Constants.multiplicationFactor == 1)
		{
			marginWidth = 190;
		} else
		{
			marginWidth = 225;
		}

		double strWidth = Utility.getStringWidth(tvLastConnectedDeviceText
				.getText().toString());
		if (strWidth
				* com.obbetia.connect.healthmanager.core.util.Constants.multiplicationFactor > marginWidth
				* com.obbetia.connect.healthmanager.core.util.Constants.multiplicationFactor)
		{
			tvLastConnectedDeviceText
					.setWidth((int) (marginWidth * com.obbetia.connect.healthmanager.core.util.Constants.multiplicationFactor));
		} else
		{
			tvLastConnectedDeviceText
					.setWidth((int) (strWidth * com.obbetia.connect.healthmanager.core.util.Constants.multiplicationFactor));
		}
	}

	/**
	 * Shows whether the last used blood pressure device is connected or when
	 * it was last connected.
	 */
	private void setConnectionStatus()
	{
		// The footer is shown only when both a device name and a MAC address are saved. A saved
		// connected flag shows the connected message; otherwise the saved last connection time is
		// shown, which is 0 when none was saved.
		if (connectionStatusLayoutCommon != null && showSelectedBloodpressureDevices())
		{
			connectionStatusLayoutCommon.setVisibility(View.VISIBLE);
			if (sharedPreferences.getBoolean(
					"ConnectionStatusBP", false))
			{
				getActivity()
						.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								String message = getResources().getString(
										com.dalnenor.bleapi.R.string.BloodPressureOverview_Connection_Status_Default_Message)
										+ " "
										+ getResources()
												.getString(
														com.dalnenor.bleapi.R.string.ScaleOverview_Connection_Status_Connected);
								tvLastConnectedDeviceText.setText(message);
							}
						});

			} else
			{
				getActivity()
						.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								String strDate = sharedPreferences
										.getLong(
												"LastConnectionTimeStampBP",
												0)
										+ "";
								// The long is turned into a string and parsed back, so it reaches
								// Date unchanged.
								strDate = " "
										+ Utility
												.getFormattedConnectionStatusTime(
														new Date(
																Long.parseLong(strDate)),
														false);

								String message = getResources().getString(
										com.dalnenor.bleapi.R.string.BloodPressureOverview_Connection_Status_Default_Message)
										+ strDate;
								tvLastConnectedDeviceText.setText(message);
							}
						});
			}
		} else
		{
			connectionStatusLayoutCommon.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * checking connected devices
	 */
	private boolean showSelectedBloodpressureDevices()
	{
		boolean result = false;
		try
		{
			// True only when both the name key and the MAC key exist; an exception counts as
			// false.
			if (sharedPreferences != null
					&& sharedPreferences.getString(
							"LastConnectedDeviceNameBP", null) != null
					&& sharedPreferences.getString(
							"LastConnectedDeviceMacBP", null) != null)
			{
				result = true;
			}
		} catch (Exception e)
		{
			log.error("Exception : ", e);
		}
		return result;
	}

	/**
	 * Called by the {@link BleApi} notification bus when the connection state
	 * of the blood pressure device changes.
	 * 
	 * @param event
	 *            {@linkplain BloodpressureConnectionStatus}.
	 */
	@Subscribe
	public void onBloodpressureConnectionStatus(
			final BloodpressureConnectionStatus event)
	{
		// Connected: the footer visibility is recomputed, and 50 ms later on mHandler the
		// connected text is set and its width adjusted. Disconnected: the last connection time is
		// shown at once.
		if (event.getBloodpressureConnectionStatus())
		{

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (connectionStatusLayoutCommon != null
							&& showSelectedBloodpressureDevices()) {
						connectionStatusLayoutCommon.setVisibility(View.VISIBLE);
					} else {
						connectionStatusLayoutCommon.setVisibility(View.GONE);
					}
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							String message = getResources()
									.getString(
											com.dalnenor.bleapi.R.string.BloodPressureOverview_Connection_Status_Default_Message)
									+ " "
									+ getResources()
											.getString(
													com.dalnenor.bleapi.R.string.ScaleOverview_Connection_Status_Connected);
							tvLastConnectedDeviceText.setText(message);
							setLastConnectedDeviceTextViewWidth();
						}
					}, 50);
				}
			});
		} else
		{
			getActivity()
					.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (connectionStatusLayoutCommon != null
									&& showSelectedBloodpressureDevices())
							{
								connectionStatusLayoutCommon
										.setVisibility(View.VISIBLE);
							} else
							{
								connectionStatusLayoutCommon
										.setVisibility(View.GONE);
							}
							String strDate =  sharedPreferences
									.getLong("LastConnectionTimeStampBP",
											0)
									+ "";
							strDate = " "
									+ Utility
											.getFormattedConnectionStatusTime(
													new Date(
															Long.parseLong(strDate)),
													false);

							String message = getResources()
									.getString(
											com.dalnenor.bleapi.R.string.BloodPressureOverview_Connection_Status_Default_Message)
									+ strDate;
							tvLastConnectedDeviceText.setText(message);
							setLastConnectedDeviceTextViewWidth();
						}
					});
		}
	}

	/**
	 * setGraphViewProperty will set the properties of the graph view which are
	 * getting added to the overview section in view layout.
	 */
	private void setGraphViewProperty()
	{
		// Pushes graphDataArr and all settings to the graph view, after logging the series as JSON
		// with Gson. Call it after graphDataArr, the Y range, stepSkipFromX, xGapCalculate and
		// isDayMode are set, as setYAxisLabels and emptyGraphViewData do.
		utilities.writeDetailLogs(log, getActivity(), TAG,
				" setGraphViewProperty : Prepare Graph data" + new Gson().toJson(graphDataArr), true);
		bloodPressureGraphView.setArrGraphData(graphDataArr);

		bloodPressureGraphView.setVerticalLineBetPoints(true);
		// One color per series, in series order: systolic, diastolic, pulse.
		int[] colorArray = { com.dalnenor.bleapi.R.color.bp_common_bg, com.dalnenor.bleapi.R.color.bp_common_bg,
				com.dalnenor.bleapi.R.color.white };
		bloodPressureGraphView.setColorsData(colorArray);
		bloodPressureGraphView.setBarMinRange(String.valueOf(graphMinRange));
		bloodPressureGraphView.setBarMaxRange(String.valueOf(graphMaxRange), graphYGap);
		bloodPressureGraphView.setyAxisNumberFormat("integer");
		bloodPressureGraphView.setHour12(true);

		bloodPressureGraphView.setCurrentXAxisLoadFor(currentGraphModeText);
		if (currentGraphModeText.equalsIgnoreCase("Week")) {
			double[] ratioArray = new double[3];
			ratioArray[0] = 15;
			ratioArray[1] = 0;
			ratioArray[2] = 15;
			bloodPressureGraphView.setyLineRatioData(ratioArray);
		} else {
			double[] ratioArray = new double[3];
			ratioArray[0] = 15;
			ratioArray[1] = 0;
			ratioArray[2] = 15;
			bloodPressureGraphView.setyLineRatioData(ratioArray);
		}

		bloodPressureGraphView.setPointType("circle");
		bloodPressureGraphView.setPointSize(5);
		bloodPressureGraphView.setBarStepSkipfromY(0);
		bloodPressureGraphView.setPoint(true);

		bloodPressureGraphView.setGraphTitle(String.valueOf(GraphView.GraphTitle.BLOODPRESSURE));

		// Fragment.getResources needs an attached fragment, so the text size and colors are set
		// only while it is added.
		if ((getActivity() != null) && isAdded()) {
			bloodPressureGraphView.setLabelDataSize(getResources().getDimension(R.dimen.graph_axis_text));
			bloodPressureGraphView.setHorizontalLineColor(ContextCompat.getColor(getActivity(),com.dalnenor.bleapi.R.color.pulse_graph_indicator));
			bloodPressureGraphView.setLabelDataColor(ContextCompat.getColor(getActivity(),com.dalnenor.bleapi.R.color.graph_axis_text));
		}
		bloodPressureGraphView.setLabelTypeface(robotoCondensedRegular);
		bloodPressureGraphView.setBarStepSkipfromX(stepSkipFromX);
		bloodPressureGraphView.setxGapCalculate(xGapCalculate);
		bloodPressureGraphView.setTargetValue(0.0f);
		bloodPressureGraphView.setTargetLineDisplay(false);
		bloodPressureGraphView.setDayMode(isDayMode);
		bloodPressureGraphView.setGraphTotalHeight(mGraphLayout.getHeight());
	}

	/**
	 * Initialize the graph view and data of graph view when there is no data
	 * for graph.
	 */
	private void emptyGraphViewData()
	{
		// Draws an empty grid when there is no data: labels for the current mode's period, one
		// zero-valued systolic series, and a Y range that the helper derives from 0 and 100.
		long divisor = 1;
		utilities.writeDetailLogs(log, getActivity(), TAG,
				"Graph : emptyGraphViewData currentGraphMode : " + currentGraphMode, false);
		if (currentGraphMode == GRAPHMONTH)
		{
			divisor = 86400000L * 31;
		} else if (currentGraphMode == GRAPHWEEK)
		{
			divisor = 86400000L * 7;

		} else if (currentGraphMode == GRAPHYEAR)
		{
			divisor = 86400000L * 31 * 12;
		} else
		{
			divisor = 86400000L;
		}
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = Constants.FORMATTER_HELPER
				.getDfymdDash();
		String strToDate = sdf.format(calendar.getTime());
		ArrayList<String> dates = new ArrayList<String>();
		dates.add(strToDate);
		ArrayList<GraphDateClass> listToReturn = new ArrayList<GraphDateClass>();
		// Periods are generated with today as the start and as the only record date, and the first
		// one is used for the grid.
		listToReturn.addAll(GraphDatalistHelper
				.generateTabLabelsForRecords(
						currentGraphModeText,
						strToDate,
						Constants.FORMATTER_HELPER.getDfymdhmsDash().format(
								Calendar.getInstance().getTime()), dates));

		Calendar calendarTemp = Calendar.getInstance();
		calendarTemp.set(Calendar.DAY_OF_WEEK,
				calendarTemp.getFirstDayOfWeek());

		List<Long> list = new ArrayList<Long>();
		isDayMode = false;
		String render = "";
		SimpleDateFormat labelFormat = null;
		try
		{
			// The grid and label rules match setXAxisLabels for each period, except that the day
			// grid uses generateTimeLables over that day and sets isDayMode.
			if (currentGraph.equals("Day"))
			{
				list.addAll(GraphUtilities.generateTimeLables(
						Constants.FORMATTER_HELPER
								.getDfymdDash().parse(listToReturn.get(0).getStartDate()),
						Constants.FORMATTER_HELPER
								.getDfymdDash().parse(listToReturn.get(0).getStartDate()),86400000L, divisor));

				render = Constants.FORMATTER_HELPER.getTF_HHmm();
				labelFormat = new SimpleDateFormat(render.replace(
						"yyyy",
						"yy"), Constants.FORMATTER_HELPER
						.getCentralLocale());
				stepSkipFromX = 5;
				xGapCalculate = 0;
				isDayMode = true;
			} else if (currentGraph.equals("Week"))
			{
				list.addAll(GraphUtilities.generateDateLables(
						Constants.FORMATTER_HELPER
								.getDfymdDash().parse(listToReturn.get(0).getStartDate()),
						Constants.FORMATTER_HELPER
								.getDfymdDash().parse(listToReturn.get(0).getEndDate()),
						86400000L * 7, divisor));
				if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")){
					render = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
					labelFormat = new SimpleDateFormat(render.replace("yyyy", "yy"),
							Constants.FORMATTER_HELPER.getCentralLocale());
				}else {
					labelFormat = new SimpleDateFormat(
							"EEE", Constants.FORMATTER_HELPER
							.getCentralLocale());
				}

				stepSkipFromX = 0;
				xGapCalculate = 0;
				if (com.obbetia.connect.healthmanager.core.util.Constants.multiplicationFactor == 1)
				{
					xGapCalculate = 2;
				}
			} else if (currentGraph.equals("MONTH"))
			{
				Date strTempDate;
				Date endTempDate;
				Calendar calendarObj = Calendar.getInstance();

				try
				{
					strTempDate = Constants.FORMATTER_HELPER
							.getDfymdDash().parse(
									listToReturn.get(0).getStartDate());
					endTempDate = Constants.FORMATTER_HELPER
							.getDfymdDash().parse(
									listToReturn.get(0).getEndDate());

					calendarObj.setTime(strTempDate);
					int maximum = calendarObj
							.getActualMaximum(Calendar.DAY_OF_MONTH);

					calendarObj.setTime(endTempDate);
					calendarObj.set(Calendar.DAY_OF_MONTH,
							calendarObj.get(Calendar.DAY_OF_MONTH) - maximum
									+ 1);
					list.addAll(GraphUtilities.generateDateLables(calendarObj.getTime(),
							endTempDate, 86400000L * 31, divisor));

				} catch (ParseException e)
				{

					log.error("emptyGraphViewData() - ", e);
				}

				if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")){
					render = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
				}else {
					render = Constants.DATE_FORMAT.substring(0,5);
				}
				labelFormat = new SimpleDateFormat(render.replace("yyyy", "yy"),
						Constants.FORMATTER_HELPER.getCentralLocale());
				stepSkipFromX = 6;
				xGapCalculate = 0;


			} else if (currentGraph.equals("Year"))
			{

				Calendar calendarObj = Calendar.getInstance();

				try
				{
					Date strTempDate = Constants.FORMATTER_HELPER
							.getDfymdDash().parse(
									listToReturn.get(0).getStartDate());
					calendarObj.setTime(Constants.FORMATTER_HELPER
							.getDfymdDash().parse(
									listToReturn.get(0).getEndDate()));

					calendarObj.set(Calendar.DAY_OF_MONTH,calendarObj.getActualMinimum(Calendar.DAY_OF_MONTH));
					list.addAll(GraphUtilities.generateDateLables(
							strTempDate, calendarObj.getTime(), 86400000L * 31, divisor));

				} catch (ParseException e)
				{
					log.error("emptyGraphViewData() - ", e);
				}

				render = GraphDatalistHelper.getYearFormat(0,
						2, 0);
				labelFormat = new SimpleDateFormat(render,
						Constants.FORMATTER_HELPER.getCentralLocale());
				stepSkipFromX = 0;
				xGapCalculate = 0;
			}

		} catch (ParseException e)
		{
			log.error("ParseException : ", e);
		}
		ArrayList<BloodPressureSysDiaPul> tempBloodArray = new ArrayList<>();
		list.stream().forEach((n) -> tempBloodArray.add(new BloodPressureSysDiaPul(n, 0, 0, 0)));
		JSONArray jsonArraySystolic = new JSONArray();

		for (int i = 0; i < tempBloodArray.size(); i++)
		{
			JSONObject jsonObjectSystolic = new JSONObject();
			try
			{
				String tempLabelDate = labelFormat.format(new Date(tempBloodArray.get(i).getDate()));
				if (currentGraph.equals("Day")) {
					// The last day label is written as '24:00'.
					if (i == tempBloodArray.size() - 1) {
						tempLabelDate = "24:00";
					}
				}
				jsonObjectSystolic.put("X", tempLabelDate);
				jsonObjectSystolic.put("Yvalue", tempBloodArray.get(i).getSystolicValue());
				jsonArraySystolic.put(jsonObjectSystolic);
			} catch (JSONException e)
			{
				log.error("emptyGraphViewData", e);
			}
		}
		strBpSystolicData = jsonArraySystolic.toString().replace("\\", "");
		graphDataArr = new ArrayList<>();
		try {
			graphDataArr.add(new GraphDataKT(new JSONArray(strBpSystolicData)));
		} catch (JSONException e) {
			log.error(TAG + "emptyGraphViewData" + e);
		}

		// The fixed range 0 to 100 gives the empty grid a Y axis.
		List<Double> sysList = new ArrayList<Double>();
		sysList.add((double) 0);
		sysList.add((double) 100);
		double[] arrayList = new MathHelper().minmax(sysList);
		int minVal, interval, maxVal;
		double[] count = GraphUtilities.getYAxisMaxAndMinValues((int) arrayList[0], (int) arrayList[1]);
		minVal = (int) count[0];
		maxVal = (int) count[1];
		interval = (int) count[2];
		graphMinRange = minVal;
		graphMaxRange = maxVal;
		graphYGap = interval;
		setGraphViewProperty();
	}

	/**
	 * Returns a segment index from 0 to 5 using the same thresholds as getBloodPressureWhoGrade;
	 * for example, 125/82 gives 1. Unlike the grade, 0/0 gives 0.
	 */
	public int getColorForStatusBar(int sysValue, int diaValue) {
		int color = 0;
		if (sysValue < 180 && diaValue < 110) {
			if (sysValue < 160 && diaValue < 100) {
				if (sysValue < 140 && diaValue < 90) {
					if (sysValue < 130 && diaValue < 85) {
						if (sysValue < 120 && diaValue < 80) {
							color = 0;
						} else {
							color = 1;
						}
					} else {
						color = 2;
					}
				} else {
					color = 3;
				}
			} else {
				color = 4;
			}
		} else {
			color = 5;
		}

		return color;
	}

	/**
	 * Arguments for getBPMeasurmentListByMeasurementTime, passed unchanged: a reference id (-1
	 * when no reading is on screen yet), a time bound and a page size.
	 */
	private class MeasurementParam
	{
		private int id;
		private int limit;
		private String measurementTime;

		public int getId()
		{
			return id;
		}

		public void setId(int id)
		{
			this.id = id;
		}

		public String getMeasurementTime()
		{
			return measurementTime;
		}

		public void setMeasurementTime(String measurementTime)
		{
			this.measurementTime = measurementTime;
		}

		public int getLimit()
		{
			return limit;
		}

		public void setLimit(int limit)
		{
			this.limit = limit;
		}
	}

	/**
	 * Appends a page of readings to the overview list and refreshes the overview.
	 */
	private class FetchBloodPressureMeasurementTask extends SHCThreading<MeasurementParam, Void, ArrayList<BPMeasurements>> {
		@Override
		public void onPreExecute() {
		}

		@Override
		public ArrayList<BPMeasurements> doInBackground(MeasurementParam... measurementParams) {
			if (mBlutDruckDataHelper != null) {
				return mBlutDruckDataHelper.getBPMeasurmentListByMeasurementTime(measurementParams[0].getId(),
						measurementParams[0].getMeasurementTime(), measurementParams[0].getLimit());
			}
			return null;
		}

		@Override
		public void onPostExecute(ArrayList<BPMeasurements> measurements) {
			if (measurements != null && measurements.size() > 0 && mBloodPressureMeasurementList != null) {
				// A short page means no older readings exist, and reaching the stored total means
				// the same. enableDisableArrows at the end recomputes both arrows from
				// currentPosition, so its result is what stays visible.
				if (measurements.size() < OVERVIEW_RECORDS_LIMIT) {
					disablePreviousButton();
				}
				mBloodPressureMeasurementList.addAll(measurements);
				if (mBloodPressureMeasurementList.size() >= noOfMeasurements) {
					disablePreviousButton();
				}

				if (requestFrom == com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.OVERVIEW.getValue()
						|| requestFrom == com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.BOTH.getValue()) {
					if (overViewCurrentMeasurementId != -1) {
						// The overview shows the matching item by its index, or currentPosition
						// when no item matches.
						int foundIndex = -1;
						for (BPMeasurements measurement : mBloodPressureMeasurementList) {
							if (measurement.getMeasurementID() == overViewCurrentMeasurementId) {
								foundIndex = mBloodPressureMeasurementList.indexOf(measurement);
								break;
							}
						}
						setInitialData(foundIndex != -1 ? foundIndex : currentPosition);
					} else {
						setInitialData(currentPosition);
					}
				}
			} else {
				// No readings returned: undoes the increment that onPreviousClick made before
				// asking for the page.
				disablePreviousButton();
				currentPosition = currentPosition - 1;
			}
			enableDisableArrows();
			if (mBloodPressureMeasurementList.size() <= 0) {
				hideTextViewForNoData();
			}
			// Resetting requestFrom keeps later fetches from changing the overview unless a caller
			// sets it again.
			requestFrom = -1;
		}
	}
	/**
	 * Reads the header ranges for the mode pair in params[0], {type, mode text}, and rebuilds the
	 * period lists and picker entries from them.
	 */
	private class FetchGraphMeasurementTask extends SHCThreading<String[], Void, ArrayList<GraphData>> {
		@Override
		public void onPreExecute() {
		}

		@Override
		public ArrayList<GraphData> doInBackground(String[]... params) {
			if (mBlutDruckDataHelper != null) {
				 return mBlutDruckDataHelper.getBloodpressureGraphHeaderRanges(com.obbetia.connect.healthmanager.core.util.Constants.USER_ID, params[0][0], params[0][1]);
			}
			return null;
		}

		@Override
		public void onPostExecute(ArrayList<GraphData> graphData) {
			// All four lists and the picker entries are cleared, so afterwards only the current
			// mode's list has content.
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
			if (arrSpinnerGraphDate != null) {
				arrSpinnerGraphDate.clear();
			}
			if (graphData != null && graphData.size() > 0) {
				ArrayList<String> bloodPressureDates = mBlutDruckDataHelper.getBloodPressureDates(com.obbetia.connect.healthmanager.core.util.Constants.USER_ID);
				ArrayList<GraphDateClass> graphDate = new ArrayList<>();
				// The periods run from the first row's date to now. The loop adds them in reverse
				// to the current mode's list and to the picker, which keeps both indexable by the
				// same position.
				graphDate.addAll(GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText,
						graphData.get(0).getDate(),
						com.obbetia.connect.healthmanager.core.util.Constants
								.getDateFormatting(Calendar.getInstance().getTime(), Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(),
										false),
						bloodPressureDates));
				for (int i = graphDate.size() - 1; i > -1; i--) {
					if (currentGraphModeText.equals("Day")) {
						graphDateClassesForDay.add(graphDate.get(i));
					}
					if (currentGraphModeText.equals("Week")) {
						graphDateClassesForWeek.add(graphDate.get(i));
					}
					if (currentGraphModeText.equals("MONTH")) {
						graphDateClassesForMonth.add(graphDate.get(i));
					}
					if (currentGraphModeText.equals("Year")) {
						graphDateClassesForYear.add(graphDate.get(i));
					}
					arrDateList = graphDate;
					arrSpinnerGraphDate.add(graphDate.get(i));
				}

				// The picker gets the new entries on the UI thread.
				activity.runOnUiThread(() -> shcDataPickerDialog.refreshValues(arrSpinnerGraphDate, tvBpPeriodChanger));

				// lastSelectedTab becomes the last period index; for example, 5 periods give 4.
				// After a record update the earlier index is kept unless it exceeds the period
				// count.
				if (isNoDataForGraphAndDatalist) {
					lastSelectedTab = graphDate.size() - 1;
				} else if (isRecordUpdatedForGraphAndDatalist || isRecordDateUpdated) {
					if (lastSelectedTab > graphDate.size()) {
						lastSelectedTab = graphDate.size() - 1;
					}
				} else {
					lastSelectedTab = graphDate.size() - 1;
				}
				isNoDataForGraphAndDatalist = false;
			} else {
				// No header rows: empty grid and period index 0.
				isNoDataForGraphAndDatalist = true;
				lastSelectedTab = 0;
				graphDatas.clear();
				emptyGraphViewData();
			}
		}
	}
	/**
	 * Fetches the chart rows for one period and builds both axes. The request is kept in graphData
	 * so that onPostExecute can pass its period string as graphname.
	 */
	private class FetchGraphDataTask extends SHCThreading<GraphDataClass, Void, ArrayList<GraphData>> {
		private GraphDataClass graphData = null;

		@Override
		public void onPreExecute() {
		}

		@Override
		public ArrayList<GraphData> doInBackground(GraphDataClass... params) {
			if (mBlutDruckDataHelper != null) {
				graphData = params[0];
				return mBlutDruckDataHelper.getChartGraphData(graphData.getType(), graphData.getCurrentGraphMode(),
						graphData.getStartDate(), graphData.getEndDate());
			}
			return null;
		}

		@Override
		public void onPostExecute(ArrayList<GraphData> result) {
			try {
				if (graphDatas != null && graphDatas.size() > 0) {
					graphDatas.clear();
				}
				if (result != null) {
					if (result.size() > 0) {
						graphDatas.addAll(result);
						// isGraphReset is set right before setXAxisLabels so that the label grid
						// is always rebuilt for this result. An empty or null result draws the
						// empty grid instead.
						isGraphReset = true;
						setXAxisLabels(graphDatas, graphData.getType());
						setYAxisLabels(graphDatas, graphData.getType());
					} else {
						emptyGraphViewData();
					}
				} else {
					emptyGraphViewData();
				}
			} catch (Exception e) {
				log.error(TAG + " onPostExecute :", e);
			}
		}
	}

	/**
	 * First step of loading the data list: counts the readings in the period and, if there are
	 * any, starts the row fetch with a copy of the same dates. A zero count clears the rows.
	 */
	private class FetchCountOfBloodPressureMeasurementTaskForDatalistByDate extends SHCThreading<GraphDateClass, Void, Integer>
	{
		GraphDateClass graphDateClass = null;
		@Override
		public void onPreExecute()
		{

		}

		@Override
		public Integer doInBackground(GraphDateClass... graphDateClasses)
		{
			int result = 0;
			if (mBlutDruckDataHelper != null)
			{
				graphDateClass = new GraphDateClass();
				graphDateClass.setStartDate(graphDateClasses[0].getStartDate());
				graphDateClass.setEndDate(graphDateClasses[0].getEndDate());
				String strStartDate = graphDateClasses[0].getStartDate();
				String strEndDate = graphDateClasses[0].getEndDate();
				if (strStartDate != null && strEndDate != null && !strStartDate.equals("") && !strEndDate.equals(""))
				{
					return mBlutDruckDataHelper
							.countBloodPressureMeasurmentsFromStartDateToEndDate(strStartDate,
									strEndDate);
				}
			}
			return result;
		}

		@Override
		public void onPostExecute(Integer result)
		{
			datalistTotalMeasurements = result;
			if(datalistTotalMeasurements > 0) {
				new FetchBloodPressureMeasurementInitialTaskForDatalist().execute(graphDateClass);
			} else {
				clearBloodPressureItems();
			}
		}
	}

	/**
	 * Replaces the data-list rows with the readings of the period.
	 */
	private class FetchBloodPressureMeasurementInitialTaskForDatalist extends SHCThreading<GraphDateClass, Void, ArrayList<BPMeasurements>>
	{
		@Override
		public void onPreExecute()
		{

		}

		@Override
		public ArrayList<BPMeasurements> doInBackground(GraphDateClass... graphDateClasses)
		{
			if (mBlutDruckDataHelper != null && graphDateClasses[0].getStartDate() != null && graphDateClasses[0].getEndDate() != null && !graphDateClasses[0].getStartDate().equals("")
					&& !graphDateClasses[0].getEndDate().equals(""))
			{
				return mBlutDruckDataHelper
						.getBloodPressureMeasurmentListFromStartDateToEndDate(graphDateClasses[0].getStartDate(), graphDateClasses[0].getEndDate());
			}
			return null;
		}

		@Override
		public void onPostExecute(ArrayList<BPMeasurements> measurements)
		{
			clearBloodPressureItems();
			if (measurements != null && measurements.size() > 0)
			{
				addBloodPressureItems(measurements);
			}
		}
	}
	/**
	 * Replaces the overview page with every reading in the given range, and keeps the same reading
	 * on screen when its id is still present.
	 */
	private class FetchBloodPressureMeasurementTaskBetweenDates extends
			SHCThreading<GraphDateClass, Void, ArrayList<BPMeasurements>>
	{
		@Override
		public void onPreExecute()
		{

		}

		@Override
		public ArrayList<BPMeasurements> doInBackground(
				GraphDateClass... graphDateClasses)
		{
			ArrayList<BPMeasurements> measurements = null;
			if (mBlutDruckDataHelper != null)
			{
				measurements = mBlutDruckDataHelper
						.getBloodPressureMeasurmentListFromStartDateToEndDate(
								graphDateClasses[0].getStartDate(),
								graphDateClasses[0].getEndDate());
			}
			return measurements;
		}

		@Override
		public void onPostExecute(ArrayList<BPMeasurements> measurements)
		{
			if (measurements != null && measurements.size() > 0)
			{
				// The total is at least the number just read, so the Previous check stays
				// consistent with the page.
				noOfMeasurements = Math.max(noOfMeasurements, measurements.size());
				if(mBloodPressureMeasurementList == null){
					mBloodPressureMeasurementList = new ArrayList<BPMeasurements>();
				}
				mBloodPressureMeasurementList.clear();
				mBloodPressureMeasurementList.addAll(measurements);

				boolean isCurrentMeasurementFound = false;
				for(BPMeasurements bpMeasurements : mBloodPressureMeasurementList){
					if(bpMeasurements.getMeasurementID() == overViewCurrentMeasurementId){
						currentPosition = mBloodPressureMeasurementList
								.indexOf(bpMeasurements);
						setInitialData(mBloodPressureMeasurementList.indexOf(bpMeasurements));
						isCurrentMeasurementFound = true;
						break;
					}
				}
				// When the remembered reading is gone, the overview steps one index toward newer
				// readings and is clamped to the page; for example, index 3 becomes index 2. A
				// single stored reading resets the index to 0.
				if (!isCurrentMeasurementFound) {
					if (noOfMeasurements == 1 ){
						currentPosition = 0;
					} else if (noOfMeasurements > 1 && currentPosition != 0) {
						currentPosition = currentPosition - 1;
						if(currentPosition >= measurements.size()){
							currentPosition = measurements.size() - 1;
						}

					}
					setInitialData(currentPosition);
				}
			}else{
				noOfMeasurements = 0;
			}
			enableDisableArrows();
			if (mBloodPressureMeasurementList.size() <= 0)
			{
				hideTextViewForNoData();
			}
			requestFrom = -1;
		}
	}

	/**
	 * Appends a period's readings as data-list rows without clearing the existing ones.
	 */
	private class FetchBloodPressureMeasurementTaskForDatalistByDate extends SHCThreading<GraphDateClass, Void, ArrayList<BPMeasurements>>
	{
		@Override
		public void onPreExecute()
		{

		}

		@Override
		public ArrayList<BPMeasurements> doInBackground(GraphDateClass... graphDateClasses)
		{
			if (mBlutDruckDataHelper != null)
			{
				String strStartDate = graphDateClasses[0].getStartDate();
				String strEndDate = graphDateClasses[0].getEndDate();
				if (strStartDate != null && strEndDate != null && !strStartDate.equals("") && !strEndDate.equals(""))
				{
					return mBlutDruckDataHelper
							.getBloodPressureMeasurmentListFromStartDateToEndDate(strStartDate,
									strEndDate);
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(ArrayList<BPMeasurements> results)
		{
			if (results != null && results.size() > 0)
			{
				for (BPMeasurements measurement : results)
				{
					mBloodPressureItems.add(new BloodPressureItem(measurement, BloodPressureItem.LIST));
				}
				mAdapter.notifyDataSetChanged();
				if (mBloodPressureItems.size() - BloodPressureItem.DEFAULT_SIZE >= datalistTotalMeasurements)
				{
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * One adapter row: viewType picks the layout, and measurement is set only for LIST rows. The
	 * type values double as getItemViewType results, so they must stay below NUMBER_OF_VIEWS.
	 * DEFAULT_SIZE counts the fixed rows before the first LIST row.
	 */
	private class BloodPressureItem implements Comparable<BloodPressureItem>
	{
		public static final int NUMBER_OF_VIEWS = 4;
		public static final int OVERVIEW = 0;
		public static final int GRAPH = 1;
		public static final int LIST_HEADER = 2;
		public static final int LIST = 3;
		public static final int DEFAULT_SIZE = 3;


		public int viewType;
		public BPMeasurements measurement;

		public BloodPressureItem(BPMeasurements measurement, int viewType)
		{
			this.measurement = measurement;
			this.viewType = viewType;
		}

		@Override
		public int compareTo(BloodPressureItem another)
		{
			//Making list items always at the end of adapter views
			if (another.viewType == LIST)
			{
				// Against a LIST row it compares timestamps in seconds, another minus this, so a
				// newer reading sorts first. For example, this at 1000 s and another at 2000 s
				// gives 1000, placing this after it. Against a non-list row it returns 1.
				return (int) (another.measurement.getMeasurementTimeStamp() / 1000 - measurement.getMeasurementTimeStamp() / 1000);
			} else
			{
				return 1;
			}
		}

	}

	/**
	 * View references of a LIST row, stored as the row's tag so that a recycled row skips
	 * findViewById.
	 */
	static class BloodPressureItemHolder
	{
		TextView date;
		TextView time;
		TextView sys;
		TextView dia;
		TextView pulse;
		LinearLayout layoutArrow;
		LinearLayout llBPDataListItem;
		View vwDataItemLine;
	}

	/**
	 * Adapter over mBloodPressureItems itself, so additions and removals made by the fragment show
	 * after notifyDataSetChanged.
	 */
	private class BloodPressureListAdapter extends ArrayAdapter<BloodPressureItem> implements View.OnClickListener
	{
		private LayoutInflater mInflater;
		private List<BloodPressureItem> mItems;
		private Context mContext;
		private String strSys;
		private String strDia;
		private String strPulse;
		private String temp;
		private Date bloodPressureDateTime = null;
		private int color;
		private int size = 0;
		private int oddRowBackground = 0;
		private int evenRowBackground = 0;
		String measurementDate = "";
		String measurementTime = "";

		public BloodPressureListAdapter(Context context,
										List<BloodPressureItem> objects)
		{
			super(context, R.layout.bloodpressure_portrait_list_item_new, objects);
			mContext = context;
			mItems = objects;
			// size is read once at construction; getView reads mItems.size() directly.
			size = mItems.size();
			mInflater = (LayoutInflater) mContext
					.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getItemViewType(int position)
		{
			return mItems.get(position).viewType;
		}
		@Override
		public int getViewTypeCount() {
			return BloodPressureItem.NUMBER_OF_VIEWS;
		}

		@Override
		public BloodPressureItem getItem(int position)
		{
			return super.getItem(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			// The fixed rows are inflated and bound only when convertView is null. Inflating them
			// also stores their layouts in the fragment and starts their init routines. Each view
			// type has its own recycle pool, so a recycled fixed row keeps its earlier binding.
			View rowView = convertView;
			BloodPressureItemHolder bloodPressureItemHolder = null;
			BloodPressureItem item = mItems.get(position);
			if (convertView == null) {
				bloodPressureItemHolder = new BloodPressureItemHolder();

				if (item.viewType == BloodPressureItem.OVERVIEW) {
					rowView = mInflater.inflate(R.layout.bloodpressure_overview_layout, parent, false);
					mOverviewLayout = rowView
							.findViewById(R.id.layoutOverview);
					initOverviewLayout();
				} else if (item.viewType == BloodPressureItem.GRAPH) {
					rowView = mInflater.inflate(R.layout.bloodpressure_graph_layout,
							parent, false);
					mGraphLayout =  rowView.findViewById(R.id.cvGraphRootLayout);
					initFilterGraphDataListLayout();
				} else if (item.viewType == BloodPressureItem.LIST_HEADER) {
					rowView = mInflater.inflate(R.layout.bloodpressure_list_header_layout,
							parent, false);
					mDataHeaderLayout = rowView.findViewById(R.id.layoutDatalistHeaderBloodPressure);
					initializeDatalistVariables();
				} else if (item.viewType == BloodPressureItem.LIST) {
					rowView = mInflater.inflate(R.layout.bloodpressure_portrait_list_item_new, parent, false);
					bloodPressureItemHolder.date = rowView.findViewById(R.id.label_date_range);
					bloodPressureItemHolder.time = rowView.findViewById(R.id.label_time);
					bloodPressureItemHolder.sys = rowView.findViewById(R.id.label_bp_sys);
					bloodPressureItemHolder.dia = rowView.findViewById(R.id.label_bp_dia);
					bloodPressureItemHolder.pulse = rowView.findViewById(R.id.label_bp_pulse);
					bloodPressureItemHolder.vwDataItemLine = rowView
							.findViewById(R.id.vwDataItemLine);
					bloodPressureItemHolder.layoutArrow = rowView
							.findViewById(R.id.layoutGridArrow);
					bloodPressureItemHolder.llBPDataListItem = rowView.findViewById(R.id.bloodPressureListRootLayout);
				}
				// The last LIST row gets the bottom-rounded background and extra bottom padding,
				// closing the card.
				if ( position != 0 &&
						position == mItems.size() - 1 && item.viewType == BloodPressureItem.LIST) {
						bloodPressureItemHolder.llBPDataListItem.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_cardview_bottom_list, null));
						bloodPressureItemHolder.llBPDataListItem.setPadding(
								(int)getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt),
								0,
								(int)getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt),
								(int)getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_14pt));
				}
				rowView.setTag(bloodPressureItemHolder);
				// With no data rows, the header gets all-round corners and a 120 px minimum
				// height; otherwise it gets top-rounded corners and wrap-content height.
				if (item.viewType == BloodPressureItem.LIST_HEADER) {
					if (mItems != null && mItems.size() == BloodPressureItem.DEFAULT_SIZE) {
						mDataHeaderLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_all_cardview, null));
						llHeaderView.setMinimumHeight(120);

					} else {
						mDataHeaderLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_cardview, null));
						llHeaderView.setMinimumHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

					}

				}
				if (item.viewType == BloodPressureItem.LIST) {
					bindDataValue(item, bloodPressureItemHolder);
				}
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						notifyDataSetChanged();
					}
				});
			} else {
				if (item.viewType == BloodPressureItem.LIST_HEADER) {
					if (mItems != null && mItems.size() == BloodPressureItem.DEFAULT_SIZE) {
						mDataHeaderLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_all_cardview, null));
						llHeaderView.setMinimumHeight(120);

					} else {
						mDataHeaderLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_cardview, null));
						llHeaderView.setMinimumHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

					}

				}
				if (item.viewType == BloodPressureItem.LIST) {
				bloodPressureItemHolder = (BloodPressureItemHolder) convertView.getTag();
				// A recycled LIST row is reset to the middle background unless it is now the last
				// row.
				if (position == 0 || position != mItems.size() - 1) {

					bloodPressureItemHolder.llBPDataListItem.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_cardview_center_list, null));
					bloodPressureItemHolder.llBPDataListItem.setPadding(
							(int)getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt),
							0,
							(int)getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt),
							0);

				} else if(position == mItems.size() - 1){
					bloodPressureItemHolder.llBPDataListItem.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_cardview_bottom_list, null));
					bloodPressureItemHolder.llBPDataListItem.setPadding(
							(int)getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt),
							0,
							(int)getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt),
							(int)getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_14pt));
				}
					bindDataValue(item, bloodPressureItemHolder);
				}
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						notifyDataSetChanged();
					}
				});
			}
			return rowView;
		}

		private void bindDataValue(BloodPressureItem item, BloodPressureItemHolder bloodPressureItemHolder)
		{
			try
			{
				// The date and time are reformatted into the user's formats. Adapter fields hold
				// the strings, so after a parse failure the row shows whatever was assigned before
				// the failing step, such as the raw date string.
				measurementDate = item.measurement.getMeasurementDate();
				bloodPressureDateTime = Constants.FORMATTER_HELPER.getDfymdDash().parse(measurementDate);
				measurementDate = Constants.FORMATTER_HELPER.getDateFormat().format(bloodPressureDateTime);
				measurementTime = item.measurement.getMeasurementTime();
				bloodPressureDateTime = Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(measurementTime);
				measurementTime = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(bloodPressureDateTime,
						Constants.TIME_FORMAT.startsWith("24") ? Constants.FORMATTER_HELPER.getTF_HHmm() : Constants.FORMATTER_HELPER.getTF_hhmm_a(), false);
			} catch (ParseException e)
			{
				log.error("getView() - ", e);
			}

			// Values are shown as numbers, 0 included; the overview shows '-' for 0 instead.
			temp = item.measurement.getSystolic() + "";
			if (temp != null && temp.length() > 0)
				strSys = temp;
			else
				strSys = "-";

			temp = item.measurement.getDiastolic() + "";
			if (temp != null && temp.length() > 0)
				strDia = temp;
			else
				strDia = "-";

			temp = item.measurement.getPulse() + "";
			if (temp != null && temp.length() > 0)
				strPulse = temp;
			else
				strPulse = "-";

			bloodPressureItemHolder.date.setText(measurementDate);
			bloodPressureItemHolder.time.setText(measurementTime);
			bloodPressureItemHolder.sys.setText(strSys);
			bloodPressureItemHolder.dia.setText(strDia);
			bloodPressureItemHolder.pulse.setText(strPulse);
			// The row root is the click target; onClick below maps it back to a list position.
			bloodPressureItemHolder.llBPDataListItem.setOnClickListener(this);
		}

		@Override
		public void onClick(View v)
		{
			int position = -1;
			if (v.getId() == R.id.bloodPressureListRootLayout)
			{
				// getPositionForView gives the list position. The list has no header views, so
				// this equals the index in mItems.
				position = mBloodPressureList.getPositionForView(v);
			}

			if (position != -1)
			{
				BPMeasurements measurements = mItems.get(position).measurement;
				com.obbetia.connect.healthmanager.core.util.Constants.IS_NEW_TASK = true;
				com.obbetia.connect.healthmanager.core.util.Constants.activityContext = getActivity();

				Intent intent = new Intent(getActivity(),
						BloodPressureAddUpdateDataActivity.class);
				// The edit screen gets the reading id, the row position and the overview index.
				// onActivityResult reads 'dataListPositionBP' back to update that row.
				intent.putExtra("isUpdatedRecord", true);
				intent.putExtra("id", measurements.getMeasurementID());
				intent.putExtra("orientation", 0);
				intent.putExtra("dataListPositionBP", position);
				intent.putExtra("currentPosition", currentPosition);
				getActivity().startActivityForResult(
						intent,
						RequestIdentifier.BLOOD_PRESSURE_UPDATE_RECORD);
			}
		}

	}

}
