/*
 * Shows scale measurements in one scrolling list: an overview card for a single measurement
 * (weight, BMI, body fat, water, muscle and goal progress) with its graph, a header row,
 * measurement rows for the selected period, and a footer with the scale connection status. Data is
 * read through GewichtDataHelper in SHCThreading tasks. Their onPostExecute methods write shared
 * fields such as mWeightMeasurementList, currentPosition, the graphDateClassesFor* period lists
 * and mWeightItems, and then redraw the views. onCreateView builds the list, footer and adapter.
 * The overview and graph are set up only when the adapter first inflates the OVERVIEW row. BleApi
 * bus events, registered in onResume and unregistered in onPause, trigger reloads of the overview,
 * the graph and the list.
 */
package com.cydezo.deviceClass.scale;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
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
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.google.android.material.tabs.TabLayout;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.common.utility.Utilities;
import com.cydezo.common.utility.Utility;
import com.cydezo.common.utility.extendedControls.BottomsheetAddMeasurementOrDevice;
import com.cydezo.common.utility.extendedControls.GraphView;
import com.cydezo.common.utility.extendedControls.SHCDataPickerDialog;
import com.cydezo.common.utility.extendedControls.SHCProgressIndicatorView;
import com.cydezo.common.utility.extendedControls.SHCTextView;
import com.cydezo.common.utility.graphHelper.GraphDataKT;
import com.cydezo.common.utility.graphHelper.GraphDateClass;
import com.cydezo.common.utility.graphHelper.WeightGraphDataKT;
import com.cydezo.common.utility.helperClass.GraphDatalistHelper;
import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.deviceClass.dashboard.SHCActivityKt;
import com.cydezo.settings.ActivityMyDevicesCategory;
import de.elmetix.healthcoach.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import android.graphics.drawable.GradientDrawable;
import android.widget.AdapterView;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.cydezo.common.SettingsInfoScreen;
import com.cydezo.targetSettings.TargetSettingScreen;
import android.graphics.Color;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import java.util.Calendar;
import com.cydezo.common.utility.graphHelper.GraphDataClass;
import java.text.ParseException;
import java.util.Date;
import android.util.DisplayMetrics;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.cydezo.common.utility.MathHelper;
import java.text.SimpleDateFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.Activity;
import com.dalnenor.bleapi.events.MeasurementCompleted;
import com.dalnenor.bleapi.events.MeasurementInsert;
import com.dalnenor.bleapi.events.MeasurementReceived;
import com.dalnenor.bleapi.events.ScaleConnectionStatus;
import com.squareup.otto.Subscribe;
import java.util.Collections;
import com.dalnenor.bleapi.events.AnotherScaleFound;
import com.cydezo.common.utility.helperClass.callbacks.OverviewDataUpdateEvent;
import java.io.File;
import androidx.core.content.ContextCompat;
import com.google.gson.Gson;
import static com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER;
import androidx.core.content.res.ResourcesCompat;
import com.cydezo.common.utility.extendedControls.SHCThreading;

/**
 * The fragment is its own click listener for the overview controls registered in
 * initializeOverviewVariables: the next and previous arrows, the info icon and the target weight
 * area. Measurement rows use the adapter's listener instead.
 */
public class WeightFragmentNew extends Fragment implements View.OnClickListener {

	/**
	 * Tag passed to android.util.Log calls and to utilities.writeDetailLogs so that entries from
	 * this screen can be told apart.
	 */
	private static final String TAG = "WeightFragmentNew";
	private static boolean isDialogAlreadyOpen;
	private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);

	private final String BODY_FAT = "Bodyfat";
	private final String BMI = "BMI";
	private final String WEIGHT = "Weight";
	private final String WATER = "Water";
	private final String MUSCLE = "Muscle";
	/**
	 * Batch size used when onPreviousClick pages past the loaded measurements and asks for the
	 * next older set.
	 */
	private final int OVERVIEW_RECORDS_LIMIT = 10;
	private final int GRAPHWEEK = 1;
	private final int GRAPHDAY = 0;
	private final int GRAPHMONTH = 2;
	private final int GRAPHYEAR = 3;

	private final int GRAPHNONE = -1;

	/**
	 * Root view inflated in onCreateView. The list and the data grid header are looked up through
	 * it, so it must be set before initVariables and initializeConnectionStatusVariables run.
	 */
	private View weightFragment = null;
	private ListView mScaleList;
	private LinearLayout llHeaderView = null;
	private LinearLayout mDataHeaderLayout;
	private TextView tvWeightDataListWeightUnit = null;

	/**
	 * True when the current series was built with hourly Day labels. It is set by setXAxisLabels
	 * and emptyGraphViewData and passed to the graph in setGraphViewProperty.
	 */
	boolean isDayMode;

	/**
	 * Stays null when the device lacks the BLE feature or BleApi.getInstance throws; onResume
	 * tries again to obtain it.
	 */
	private BleApi mBleApi = null;

	/**
	 * The scale chosen by connectToNearestScale. It persists across events, so a later event
	 * replaces it only with a candidate whose RSSI is higher.
	 */
	private DeviceClientRelationship scaleToConnect = new DeviceClientRelationship();

	/**
	 * ID of the measurement the overview should keep showing after a reload, or -1 for none.
	 * setWeightOverviewAfterUpdate stores the shown ID here; paging and adding a record reset it
	 * to -1.
	 */
	private int overViewCurrentMeasurementId = -1;

	/**
	 * Goal progress bar in the overview. Only the runnable built in initFilterGraphDataListLayout
	 * updates it, with the value in achieved.
	 */
	private SHCProgressIndicatorView shcWeightProgressIndicatorView;

	private Typeface robotoCondensedRegular;

	private WeightListAdapter mAdapter;

	/**
	 * Rows backing the adapter. Index 0 is the overview and index 1 the list header, both with a
	 * null measurement. Measurement rows start at WeightItem.DEFAULT_SIZE, and clearWeightItems
	 * removes only those.
	 */
	private List<WeightItem> mWeightItems = new ArrayList<>();

	private GewichtDataHelper mGewichtDataHelper = null;

	/**
	 * Posts work to the thread that created the fragment, which lets list and graph refreshes run
	 * after the current callback finishes.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Runs the progress runnable. setInitialData removes pending posts of it before callGetScale
	 * queues it again, so at most one animation is queued per refresh.
	 */
	private final Handler handler = new Handler();
	/**
	 * Animates the goal progress bar; created in initFilterGraphDataListLayout.
	 */
	private Runnable runnable = null;

	/**
	 * Screen width divided by 320, computed once in initVariables.
	 */
	private float multiplicationFactor = 0.0F;
	private SHCTextView txtWeightTargetDesc;

	private SHCTextView tvGoalSelectedTitle;
	private SHCTextView tvGoalSelectedValue;
	private SHCTextView tvGoalValue;
	private SHCTextView tvWeightPeriodChanger;

	private LinearLayout mOverviewLayout;
	/**
	 * Target weight rounded to a whole number in the current unit by setGoalUnitAndValue. It is
	 * added to the Y values so the target line stays inside the axis range.
	 */
	private int goal;
	private CardView mGraphLayout;
	private LinearLayout mDataGridHeader;
	private View vwRedBmi;
	private View vwGreenBMI;
	private View vwFirstYellowBMI;
	private View vwSecondYellowBMI;
	private View vwGreenBF;
	private View vwFirstYellowBF;
	private View vwSecondYellowBF;
	private View vwRedBF;
	private View vwGreenWater;
	private View vwFirstYellowWater;
	private View vwSecondYellowWater;
	private View vwGreenMuscle;
	private View vwFirstYellowMuscle;
	private View vwSecondYellowMuscle;
	private TabLayout tbDaysFilterGraph;

	/**
	 * Points of the last graph fetch. FetchGraphDataTask clears and refills it before the axes are
	 * rebuilt.
	 */
	private ArrayList<GraphData> graphDatas = new ArrayList<>();
	/**
	 * Holds one GraphDataKT built from the JSON series. setGraphViewProperty hands it to
	 * weightGraphView, and each rebuild replaces the whole list.
	 */
	ArrayList<GraphDataKT> graphDataArr;
	GraphView weightGraphView;

	private Utilities utilities;
	private SHCDataPickerDialog shcDataPickerDialog;
	/**
	 * Index into mWeightMeasurementList of the measurement in the overview. Index 0 is the newest.
	 * Previous moves to a higher index (older) and Next to a lower one.
	 */
	private int currentPosition = 0;
	/**
	 * Horizontal gap setting for the graph: 2 on a 320-pixel-wide screen in Week mode, otherwise
	 * 0.
	 */
	int xGapCalculate = 0;

	/**
	 * Goal progress value in percent, filled by setInitialData and reset to 0 by
	 * hideTextViewForNoData.
	 */
	private float achieved = 0.0F;
	private SHCTextView tvCurrentTargetWeight;

	/**
	 * Period position last confirmed in the picker dialog.
	 */
	private int selectedPeriodPos;
	/**
	 * Spinner position of the graphed series. Only position 0 (weight) adds the goal to the Y
	 * range and shows the target line.
	 */
	private int selectedValuePos;
	/**
	 * Copy of goal passed to the graph as the target line value; emptyGraphViewData sets it to 0
	 * for series other than weight.
	 */
	int targetValue;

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
	private LinearLayout layoutWeightPrevious = null;
	private LinearLayout layoutWeightNext = null;
	private RelativeLayout connectionStatusLayoutCommon = null;
	private TextView tvLastConnectedDeviceText = null;
	/**
	 * Weight of the shown measurement in the active unit; 0 when nothing is shown.
	 * updateGoalStatus and the unit-change code compare it with the goal.
	 */
	private double userWeight = 0.0;
	private double userTargetWeight = 0.0;
	/**
	 * Timestamp of the newest stored measurement. The overview fetches use it as the upper end of
	 * their range.
	 */
	private String strLastTimestamp = "";
	private ArrayAdapter<String> spinnerGraphTypeAdapter = null;
	private Spinner spinnerWeightGraphType = null;
	/**
	 * Spinner labels. The order must match the positions handled in the spinner listener: 0
	 * weight, 1 body fat, 2 water, 3 muscle.
	 */
	private String[] mGraphType = new String[4];
	private String[] mGraphMode = new String[4];
	/**
	 * Day period slices. FetchGraphMeasurementTask refills only the list of the active mode and
	 * clears the other three, so code reading a list for another mode finds it empty.
	 */
	private ArrayList<GraphDateClass> graphDateClassesForDay = null;
	private ArrayList<GraphDateClass> graphDateClassesForWeek = null;
	private ArrayList<GraphDateClass> graphDateClassesForMonth = null;
	private ArrayList<GraphDateClass> graphDateClassesForYear = null;
	/**
	 * One of "Weight", "Bodyfat", "Water" or "Muscle"; it becomes the graph type sent to
	 * getChartGraphData.
	 */
	private String currentSelectedGraph = "Weight";
	/**
	 * Active period name: "Day", "Week", "MONTH" or "Year". The month value is upper case, and
	 * every comparison in this class depends on that exact spelling.
	 */
	private String currentGraphModeText = "Week";
	private String currentGraph = "Week";
	/**
	 * First argument for getScaleGraphHeaderRanges. It is "Day" for the Day, Week and Month tabs
	 * and "MONTH" for the Year tab.
	 */
	private String currentGraphType = "Day";
	/**
	 * Integer mode passed to getChartGraphData and used to pick label spacing. The tab listener
	 * leaves it at -1 for Day, Week and Month and at 2 for Year.
	 */
	private int currentGraphMode = -1;
	private int lastSelectedTab = 0;
	/**
	 * When true, setXAxisLabels rebuilds the full label grid of the period and clears the flag.
	 * When false, only Day data produces points, because the other branches add no grid entries.
	 */
	private boolean isGraphReset = true;
	/**
	 * "ConnectionPreferences" store, read for the last connected scale name and MAC, the
	 * connection status and the last connection time.
	 */
	private SharedPreferences sharedPreferences = null;
	private int[] bmiBodyfatColors = new int[4];
	private int[] waterMuscleColors = new int[3];
	private int[] bmiBodyfatImages = new int[4];
	private int[] waterMuscleImages = new int[3];
	/**
	 * Lets the spinner listener ignore the first selection callback.
	 */
	private boolean isFirstTime = true;
	private boolean isFirstTimeLiveWeight = true;

	/**
	 * One row of the list. viewType selects the layout in WeightListAdapter.getView, and only LIST
	 * rows carry a measurement.
	 */
	private class WeightItem implements Comparable<WeightItem> {
		public static final int OVERVIEW = 0;
		public static final int LIST_HEADER = 1;
		public static final int LIST = 2;
		/**
		 * Reported by getViewTypeCount. It must stay above the largest viewType value (2), or the
		 * ListView cannot recycle rows by type.
		 */
		public static final int NUMBER_OF_VIEWS = 3;
		/**
		 * Count of fixed rows ahead of the measurements, so it is also the index of the first
		 * measurement row.
		 */
		public static final int DEFAULT_SIZE = 2;

		public int viewType;
		public ScaleMeasurement measurement;

		public WeightItem(ScaleMeasurement measurement, int viewType) {
			this.measurement = measurement;
			this.viewType = viewType;
		}

		/**
		 * Orders LIST rows newest first after dividing both timestamps by 1000. With this at 5000
		 * and the other at 3000 the result is 3 - 5 = -2, so this row sorts first. Any non-LIST
		 * row given as the argument makes this row sort after it.
		 */
		@Override
		public int compareTo(WeightItem weightItem) {
			if (weightItem.viewType == LIST) {
				return (int)((weightItem.measurement.getMeasurementTimeStamp() / 1000) - (measurement.getMeasurementTimeStamp() / 1000));
			}
			return 1;
		}
	}

	/**
	 * Arguments for FetchWeightMeasurementTask: a measurement ID (-1 when not anchored on a
	 * record), a measurement time string and a row limit, passed in that order to
	 * getScaleMeasurmentListByMeasurementTime.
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
	 * Index of the selected period slice in the active graphDateClassesFor* list. selectTab,
	 * fillData and setXAxisLabels all read it.
	 */
	private int currentTab = 0;
	private ImageView ivWHOInfoScreen = null;
	/**
	 * JSON text of the last built series, kept with backslashes removed.
	 */
	String strWeightGraphData;
	ArrayList<WeightGraphDataKT> arrWeightGraphData;
	/**
	 * Y-axis step, minimum and maximum from GraphUtilities.getYAxisMaxAndMinValues, truncated to
	 * int before they reach the graph view.
	 */
	int graphYGap;
	int graphMinRange;
	int graphMaxRange;

	/**
	 * Measurements the overview pages through, newest first. Batches are appended at the end, so
	 * the last element is always the oldest loaded one.
	 */
	private ArrayList<ScaleMeasurement> mWeightMeasurementList = new ArrayList<ScaleMeasurement>();
	private View mDatalistFooterview = null;
	/**
	 * Number of stored measurements in the selected period. Once the measurement rows reach it,
	 * FetchWeightMeasurementTaskForDatalistByDate removes the footer.
	 */
	private int datalistTotalMeasurements = 0;
	/**
	 * Tells the overview fetch whether to refresh the shown measurement (OVERVIEW or BOTH). Both
	 * overview tasks set it back to -1 when they finish.
	 */
	private int requestFrom = -1;
	/**
	 * Total stored measurements. enableDisableArrows hides Previous when currentPosition reaches
	 * the last of them, and the add, update and delete paths keep it in step with the list.
	 */
	private int noOfMeasurements = 0;
	private LinearLayout lllayoutTargetWeight = null;
	private ImageView ivBMIPercentage = null;
	private ImageView ivBodyfatPercentage = null;
	private ImageView ivWaterPercentage = null;
	private ImageView ivMusclePercentage = null;
	/**
	 * Set after a live or external update so that FetchGraphMeasurementTask keeps the selected
	 * period instead of jumping to the newest.
	 */
	private boolean isRecordUpdatedForGraphAndDatalist = false;
	/**
	 * Set after an edit moved a record's date or deleted it, with the same effect on period
	 * selection as the flag above.
	 */
	private boolean isRecordDateUpdated = false;
	/**
	 * True while the last period fetch found no data. The next successful fetch then selects the
	 * last period.
	 */
	private boolean isNoDataForGraphAndDatalist = true;

	/**
	 * The list object shared with shcDataPickerDialog. It is cleared and refilled in place, and
	 * refreshValues makes the dialog show the new entries.
	 */
	private ArrayList<GraphDateClass> arrSpinnerGraphDate = new ArrayList<GraphDateClass>();
	/**
	 * How many X labels the graph skips between drawn ones: 5 for Day, 6 for Month and 0 for Week
	 * and Year.
	 */
	int stepSkipFromX = 0;
	
    boolean isTargetLineDisplay = false;



	/**
	 * The order of the init calls matters: initVariables finds mScaleList,
	 * initializeDataListingVariables inflates the footer with that list as parent, and loadData
	 * adds the footer before it sets the adapter.
	 */
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
		weightFragment = layoutInflater.inflate(R.layout.scale_fragment, viewGroup, false);
		// Locks the activity to portrait while this fragment is shown.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		SHCActivityKt.configureWindow(requireContext(),getActivity().getWindow(), Enumeration.WindowColor.MAIN_BG_BLUEGRAY);

		// BLE is set up only when the device reports the LE feature. A BleNotEnableException or
		// BleNotSupportedException is logged and leaves mBleApi null, so the fragment still shows
		// stored data.
		if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			try {
				mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
				// Transfer mode 2 is set while the screen is visible; onPause sets it to 0 and
				// onResume sets 2 again.
				mBleApi.setScaleDataTransferMode(2);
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

		return weightFragment;
	}

	/**
	 * Creates the helpers, preferences and font, and adds the overview and header rows. Those two
	 * rows must be in mWeightItems before the adapter is built, because getView builds the
	 * overview and graph when it inflates row 0.
	 */
	public void initVariables() {

		utilities = new Utilities();

		// Needs the fragment attached to an activity, since getMultiplicationFactor reads the
		// activity's display.
		multiplicationFactor = getMultiplicationFactor();

		mGewichtDataHelper = new GewichtDataHelper(getActivity());

		sharedPreferences = getActivity().getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);
		// The typeface is loaded once here and applied to the graph labels in
		// setGraphViewProperty.
		robotoCondensedRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/inter_regular.ttf");

		mWeightItems.add(new WeightItem(null, WeightItem.OVERVIEW));
		mWeightItems.add(new WeightItem(null, WeightItem.LIST_HEADER));
		// Found here because initializeDataListingVariables and loadData both use the list right
		// after this call.
		mScaleList = (ListView) weightFragment.findViewById(R.id.scaleList);
	}

	/**
	 * Attaches the footer and the adapter, adds the scroll handling for the sticky header and
	 * wires the toolbar add actions.
	 */
	public void loadData() {

		// The footer goes on before setAdapter so the ListView wraps the adapter with room for it;
		// FetchWeightMeasurementTaskForDatalistByDate may remove it later.
		mScaleList.addFooterView(mDatalistFooterview);
		mAdapter = new WeightListAdapter(getActivity(), mWeightItems);

		mAdapter.notifyDataSetChanged();
		mScaleList.setAdapter(mAdapter);

		// The grid header is a separate view outside the list; this listener shows or hides it
		// based on the first visible row.
		mScaleList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Show the data grid header only once the overview row has scrolled away
				if (firstVisibleItem > 0) {
					mDataGridHeader.setVisibility(View.VISIBLE);
					// While the header shows, the list gets a 20-pixel top margin; the hide branch
					// leaves the margin as it is.
					ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mScaleList.getLayoutParams();
					p.setMargins(0, 20, 0, 0);
				} else {
					mDataGridHeader.setVisibility(View.GONE);
				}
			}
		});

		// The first overview fetch after this refreshes both the overview and the list state.
		requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.BOTH.getValue();
		WeightUpdateData mWeightUpdateData = new WeightUpdateData();
		// The toolbar's add menu has two entries: a new device opens the device category screen,
		// and a manual measurement opens WeightUpdateData in add mode.
		Utility.updateToolbar(getActivity(), 0, mWeightUpdateData, getResources().getString(com.dalnenor.bleapi.R.string.Btn_Scale), new BottomsheetAddMeasurementOrDevice.OnAddMeasurementorDeviceClickListener() {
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
	 * Opens the device list filtered to scale devices through the deviceScreenClass extra.
	 */
	private void openDeviceScreen() {
		Intent intent = new Intent(requireActivity(), ActivityMyDevicesCategory.class);
		intent.putExtra("deviceScreenClass", Enumeration.DeviceScreenClass.Scale.getDeviceClass());
		startActivity(intent);
	}

	/**
	 * IDs here must match the views given this listener in initializeOverviewVariables; clicks
	 * from other views do nothing.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.layoutWeightNext:
			onNextClick(true);
			break;
		case R.id.layoutWeightPrevious:
			onPreviousClick(true);
			break;
		case R.id.ivWHOInfoScreen:
			moveNextWHOScreen();
			break;
		case R.id.layoutTargetWeight:
			moveGoalScreen();
			break;
		}
	}

	/**
	 * @param isClicked if {@code true} the current position in the measurement list is moved to the previous measurement
	 * */
	private void onPreviousClick(boolean isClicked) {
		// With nothing loaded both arrows are hidden and the position is left unchanged.
		if (mWeightMeasurementList == null || mWeightMeasurementList.size() <= 0) {
			disableNextButton();
			disablePreviousButton();
		} else {
			if (isClicked) {
				currentPosition++;
			}
			// Past the loaded measurements: fetch the next older batch
			if (currentPosition > mWeightMeasurementList.size() - 1) {
				MeasurementParam mMeasurementParam = new MeasurementParam();
				mMeasurementParam.setId(mWeightMeasurementList.get(mWeightMeasurementList.size() - 1).getScaleMeasurementID());
				mMeasurementParam.setMeasurementTime(mWeightMeasurementList.get(mWeightMeasurementList.size() - 1).getMeasurementTime());
				mMeasurementParam.setLimit(OVERVIEW_RECORDS_LIMIT);
				requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.BOTH.getValue();
				// The user's step wins over a measurement remembered by an earlier data update.
				overViewCurrentMeasurementId = -1;
				// The task appends the new rows to mWeightMeasurementList and then shows
				// currentPosition, so the overview updates only when the fetch completes.
				new FetchWeightMeasurementTask().execute(mMeasurementParam);
			} else {

				setInitialData(currentPosition);
				enableDisableArrows();

				if(isClicked) {
					if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
						if (currentPosition >= 0 && currentPosition < mWeightMeasurementList.size()) {

							int tempTab = 0;
							ScaleMeasurement recentScaleMeasurement = mWeightMeasurementList.get(currentPosition);

							// Finds the period slice in the active mode that contains the shown
							// measurement's time, so the graph follows the overview to that
							// measurement's period.
							if (Objects.equals(currentGraph, "Day")) {
								tempTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, recentScaleMeasurement.getMeasurementTime());
							} else if (Objects.equals(currentGraph, "Week")) {
								tempTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, recentScaleMeasurement.getMeasurementTime());
							} else if (Objects.equals(currentGraph, "MONTH")) {
								tempTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, recentScaleMeasurement.getMeasurementTime());
							} else if (Objects.equals(currentGraph, "Year")) {
								tempTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, recentScaleMeasurement.getMeasurementTime());
							}

							// Set Current tab by Next / previous click
							if (tempTab != currentTab) {
								currentTab = tempTab;
								// A negative index from getLabelIndex is treated as not found:
								// currentTab becomes 0 but no tab or picker change is made.
								if (currentTab < 0) {
									currentTab = 0;
								} else {
									selectTab(currentTab);
									// Keeps the picker's highlighted entry in step with the graph
									// period just selected.
									shcDataPickerDialog.setSelection(currentTab);
								}
							}
						}
					}

				}

			}

		}

	}

	/**
	 * @param isClicked if {@code true} the current position in the measurement list is moved to the next measurement
	 * */
	private void onNextClick(boolean isClicked) {
		// Next moves to a newer measurement, which is a lower index.
		if (isClicked) {
			currentPosition--;
		}

		// Going below 0 resets the position to 0 without redrawing, so a click at the newest
		// measurement leaves the overview unchanged.
		if (currentPosition > -1) {
			setInitialData(currentPosition);
			if(isClicked) {
				if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
					if (currentPosition >= 0 && currentPosition < mWeightMeasurementList.size()) {

						int tempTab = 0;
						ScaleMeasurement recentScaleMeasurement = mWeightMeasurementList.get(currentPosition);

						if (Objects.equals(currentGraph, "Day")) {
							tempTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, recentScaleMeasurement.getMeasurementTime());
						} else if (Objects.equals(currentGraph, "Week")) {
							tempTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, recentScaleMeasurement.getMeasurementTime());
						} else if (Objects.equals(currentGraph, "MONTH")) {
							tempTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, recentScaleMeasurement.getMeasurementTime());
						} else if (Objects.equals(currentGraph, "Year")) {
							tempTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, recentScaleMeasurement.getMeasurementTime());
						}

						// Set Current tab by Next / previous click
						if (tempTab != currentTab) {
							currentTab = tempTab;
							if (currentTab < 0) {
								currentTab = 0;
							} else {
								selectTab(currentTab);
								shcDataPickerDialog.setSelection(currentTab);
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

	/**
	 * Undoes onResume: the transfer mode goes back to 0 and the bus subscription ends, so no scale
	 * events reach this fragment while it is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (mBleApi != null) {

			mBleApi.setScaleDataTransferMode(0);
		}

		BleApi.getNotificationInstance().unregister(this);

	}


	/**
	 * Queues the runnable that moves the progress bar to the current achieved value.
	 */
	private void callGetScale() {
		handler.post(runnable);
	}

	/**
	 * Refreshes what can change while the fragment is away: the helper, BLE mode, connection text,
	 * goal values and graph properties.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(getActivity() != null) {
			// Reset on each resume, like the other places that set this flag.
			isFirstTimeLiveWeight = true;
			if (mGewichtDataHelper == null) {
				mGewichtDataHelper = new GewichtDataHelper(getActivity());
			}

			if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				// Device support BLE
				try {
					if (mBleApi == null) {
						mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
					}
					if (mBleApi != null) {
						mBleApi.setScaleDataTransferMode(2);
					}
				} catch (BleNotEnableException e) {
					log.error("Ble feature is not enabled." + e.getMessage());
				} catch (BleNotSupportedException e) {
					log.error("Ble feature is not supported." + e.getMessage());
				}
			}

			// setConnectionStatus runs before the width step, since the width is measured from the
			// text it writes.
			setConnectionStatus();
			setLastConnectedDeviceTextViewWidth();
			setGoalUnitAndValue();
			setGraphViewProperty();
			updateGoalStatus();
		}
		// Registered even when no activity is attached, so that the unregister in onPause always
		// has a matching register.
		BleApi.getNotificationInstance().register(this);
	}

    /**
     * Writes the unit and metric labels again from resources; used after a language change and
     * when the overview row is built.
     */
    private void updateViewForOverview() {
        if (getActivity() != null) {
            if (tvCurrentWeightUnit != null) {
                // The weight unit follows the global METRIC_FORMAT: pounds for "Imperial" and
                // kilograms for anything else.
                if (Constants.METRIC_FORMAT.equals("Imperial")) {
                    tvCurrentWeightUnit.setText(com.dalnenor.bleapi.R.string.Unit_lb);
                } else {
                    tvCurrentWeightUnit.setText(com.dalnenor.bleapi.R.string.Unit_Kg);
                }
            }

            if (tvCurrentBMIText != null) {
                tvCurrentBMIText.setText(com.dalnenor.bleapi.R.string.lbl_BMI);
            }

            if (tvCurrentWaterText != null) {
                tvCurrentWaterText.setText(com.dalnenor.bleapi.R.string.ScaleGraph_Type_Water);
            }

            if (tvCurrentBodyfatText != null) {
                tvCurrentBodyfatText.setText(com.dalnenor.bleapi.R.string.ScaleGraph_Type_Bodyfat);
            }

            if (tvCurrentMuscleText != null) {
                tvCurrentMuscleText.setText(com.dalnenor.bleapi.R.string.ScaleGraph_Type_Muscle);
            }
        }
    }

    /**
     * Binds every overview view from mOverviewLayout. It must run after getView has inflated the
     * overview row, and it replaces earlier references when the row is built again.
     */
    private void initializeOverviewVariables() {
        graphDataArr = new ArrayList<>();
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

        ivWHOInfoScreen = mOverviewLayout.findViewById(R.id.ivWHOInfoScreen);
        layoutWeightPrevious = mOverviewLayout.findViewById(R.id.layoutWeightPrevious);
        layoutWeightNext = mOverviewLayout.findViewById(R.id.layoutWeightNext);

        ivBMIPercentage = mOverviewLayout.findViewById(R.id.ivCurrentBMIPercent);
        ivBodyfatPercentage = mOverviewLayout.findViewById(R.id.ivCurrentBodyfatPercent);
        ivWaterPercentage = mOverviewLayout.findViewById(R.id.ivCurrentWaterPercent);
        ivMusclePercentage = mOverviewLayout.findViewById(R.id.ivCurrentMusclePercent);

        lllayoutTargetWeight = mOverviewLayout.findViewById(R.id.layoutTargetWeight);

        vwFirstYellowBMI = mOverviewLayout.findViewById(R.id.vwFirstYellowBMI);
        vwGreenBMI = mOverviewLayout.findViewById(R.id.vwGreenBMI);
        vwSecondYellowBMI = mOverviewLayout.findViewById(R.id.vwSecondYellowBMI);
        vwRedBmi = mOverviewLayout.findViewById(R.id.vwRedBmi);

        vwFirstYellowBF = mOverviewLayout.findViewById(R.id.vwFirstYellowBF);
        vwGreenBF = mOverviewLayout.findViewById(R.id.vwGreenBF);
        vwSecondYellowBF = mOverviewLayout.findViewById(R.id.vwSecondYellowBF);
        vwRedBF = mOverviewLayout.findViewById(R.id.vwRedBF);

        vwFirstYellowWater = mOverviewLayout.findViewById(R.id.vwFirstYellowWater);
        vwGreenWater = mOverviewLayout.findViewById(R.id.vwGreenWater);
        vwSecondYellowWater = mOverviewLayout.findViewById(R.id.vwSecondYellowWater);

        vwFirstYellowMuscle = mOverviewLayout.findViewById(R.id.vwFirstYellowMuscle);
        vwGreenMuscle = mOverviewLayout.findViewById(R.id.vwGreenMuscle);
        vwSecondYellowMuscle = mOverviewLayout.findViewById(R.id.vwSecondYellowMuscle);

        shcWeightProgressIndicatorView = mOverviewLayout.findViewById(R.id.shcWeightProgressView);
        tvCurrentTargetWeight = mOverviewLayout.findViewById(R.id.tvCurrentTargetWeight);
        tvGoalValue = mOverviewLayout.findViewById(R.id.tvGoalValue);
        tvGoalSelectedValue = mOverviewLayout.findViewById(R.id.tvGoalSelectedValue);
        txtWeightTargetDesc = mOverviewLayout.findViewById(R.id.txtWeightTargetDesc);
        tvGoalSelectedTitle = mOverviewLayout.findViewById(R.id.tvGoalSelectedTitle);

        // The colons are appended in code, so the string resources hold only the bare titles.
        txtWeightTargetDesc.setText(getResources().getString(com.dalnenor.bleapi.R.string.goal_title_toTheGoal) + ":");
        tvGoalSelectedTitle.setText(getResources().getString(com.dalnenor.bleapi.R.string.common_lbl_target) + ":");

        graphDataArr = new ArrayList<>();

        // Registers this fragment for the four controls that onClick switches on by view ID.
        lllayoutTargetWeight.setOnClickListener(this);
        layoutWeightPrevious.setOnClickListener(this);
        layoutWeightNext.setOnClickListener(this);
        ivWHOInfoScreen.setOnClickListener(this);
    }

    /**
     * Binds the list header's weight unit and container; getView reads llHeaderView when it sizes
     * the header.
     */
    private void initializeDatalistVariables() {
        tvWeightDataListWeightUnit = (TextView) mDataHeaderLayout.findViewById(R.id.tvWeightDataListWeightUnit);
        llHeaderView = (LinearLayout) mDataHeaderLayout.findViewById(R.id.llHeaderView);

        if (tvWeightDataListWeightUnit != null) {
            if (Constants.METRIC_FORMAT.equals("Imperial")) {
                tvWeightDataListWeightUnit.setText(com.dalnenor.bleapi.R.string.Unit_lb);
            } else {
                tvWeightDataListWeightUnit.setText(com.dalnenor.bleapi.R.string.Unit_Kg);
            }
        }
    }

    /**
     * Adds a text-only tab to the period strip. The tabs must be added in the order Day, Week,
     * Month, Year, because onTabSelected works by position.
     */
    private void addTab(String title) {
        tbDaysFilterGraph.addTab(tbDaysFilterGraph.newTab().setText(title));
    }

    /**
     * Builds the graph card: label arrays, empty period lists, a first Week fetch, the period
     * tabs, the picker dialog and the spinner. It runs again after a record is added through
     * onActivityResult.
     */
    private void initializeGraphVariables() {
        initializeGraphArray();
        graphDateClassesForDay = new ArrayList<>();
        graphDateClassesForWeek = new ArrayList<>();
        graphDateClassesForMonth = new ArrayList<>();
        graphDateClassesForYear = new ArrayList<>();

        weightGraphView = (GraphView) mGraphLayout.findViewById(R.id.weightGraphView);
        // Starts the first period fetch in Week mode; its result fills graphDateClassesForWeek and
        // schedules fillData.
        initializeChart();

        tbDaysFilterGraph = (TabLayout) mGraphLayout.findViewById(R.id.tbDaysFilterGraph);
        tvWeightPeriodChanger = (SHCTextView) mGraphLayout.findViewById(R.id.tvWeightPeriodChanger);

        // Tabs left over from an earlier call are removed, so re-running the setup does not add
        // four more.
        if (tbDaysFilterGraph.getTabCount() > 0) {
            tbDaysFilterGraph.removeAllTabs();
        }

        addTab(getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Day));
        addTab(getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Week));
        addTab(getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Month));
        addTab(getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Year));

        // Preselects Week (tab 1) to match initializeChart. The tab listener is added further
        // down, so these selections do not start another fetch.
        currentTab = 1;
        selectTab(currentTab);
        tbDaysFilterGraph.getTabAt(currentTab).select();

        // DataPicker Settings
        shcDataPickerDialog = new SHCDataPickerDialog(getContext(), new SHCDataPickerDialog.DataSet() {
            @Override
            public void onDataSetConfirm(String strData, int position) {
            }

            @Override
            public void onDataSetCancel() {
            }

            @Override
            public void onRefreshed(String strData, int position) {
                if (position != -1) {
                    currentTab = position;
                    tvWeightPeriodChanger.setText(strData);
                    // selectTab reads currentTab for the period and only stores its argument in
                    // lastSelectedTab.
                    selectTab(selectedPeriodPos);
                } else {
                    tvWeightPeriodChanger.setText(strData);
                }
            }

            @Override
            public void onDataSetConfirmWithTextView(String strData, int position, TextView textView) {
                tvWeightPeriodChanger.setText(strData);
                selectedPeriodPos = position;
                currentTab = selectedPeriodPos;
                selectTab(selectedPeriodPos);
            }
        }, arrSpinnerGraphDate, tvWeightPeriodChanger, true);

        // The period label acts as the button that opens the picker anchored to it.
        tvWeightPeriodChanger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shcDataPickerDialog.showDataPicker(tvWeightPeriodChanger);
            }
        });

        // Goes over the TabLayout's own children. getChildAt returns null for an index with no
        // child, so the instanceof check also skips indexes past the last child.
        for (int i = 0; i <= tbDaysFilterGraph.getTabCount(); i++) {

            if (tbDaysFilterGraph.getChildAt(i) instanceof LinearLayout) {

                ((LinearLayout) tbDaysFilterGraph.getChildAt(i)).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(getResources().getColor(com.dalnenor.bleapi.R.color.common_LightPetrol, null));
                // A 1-pixel-wide divider in the light petrol color, drawn between tabs with 22
                // pixels of padding.
                drawable.setSize(1, 0);

                ((LinearLayout) tbDaysFilterGraph.getChildAt(i)).setDividerPadding(22);
                ((LinearLayout) tbDaysFilterGraph.getChildAt(i)).setDividerDrawable(drawable);
            }
        }

        // Sets the mode fields for the tab's position and refetches the period list. This listener
        // runs on the UI thread, where runOnUiThread runs its Runnable at once, so currentGraph
        // and the final currentGraphMode are set before the fetch at the end.
        tbDaysFilterGraph.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Integer position = Integer.valueOf(tab.getPosition());

                if (position == 0) {
                    currentGraphType = "Day";
                    currentGraphModeText = "Day";
                    currentGraphMode = 0;
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            isGraphReset = true;
                            currentGraph = "Day";
                            currentGraphMode = -1;
                        }
                    });
                } else if (position == 1) {
                    currentGraphType = "Day";
                    currentGraphModeText = "Week";
                    currentGraphMode = 1;
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            isGraphReset = true;
                            currentGraph = "Week";
                            currentGraphMode = -1;
                        }
                    });
                } else if (position == 2) {
                    currentGraphType = "Day";
                    currentGraphModeText = "MONTH";
                    currentGraphMode = 2;
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            isGraphReset = true;
                            currentGraph = "MONTH";
                            currentGraphMode = -1;
                        }
                    });
                } else if (position == 3) {
                    // The Year tab asks for header ranges with type "MONTH" and ends with
                    // currentGraphMode 2, which setXAxisLabels reads as month and year points.
                    currentGraphType = "MONTH";
                    currentGraphModeText = "Year";
                    currentGraphMode = 3;
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            isGraphReset = true;
                            currentGraph = "Year";
                            currentGraphMode = 2;
                        }
                    });
                }

                utilities.writeDetailLogs(
                        log, getActivity(), TAG,
                        "Graph : User selected day filter (day = 0,Month =1, Week = 2, Year = 3) : " + position,
                        true);

                // The String[][] form makes params[0] the pair {currentGraphType,
                // currentGraphModeText}.
                new FetchGraphMeasurementTask().execute(new String[][]{{currentGraphType, currentGraphModeText}});
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        spinnerWeightGraphType = mGraphLayout.findViewById(R.id.spinnerWeightGraphType);
        spinnerGraphTypeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_graph_type, mGraphType);
        spinnerWeightGraphType.setAdapter(spinnerGraphTypeAdapter);
        // The spinner picks the graphed series. A real selection stores the position, turns on
        // axis reset, updates the goal and reloads the graph for the same period.
        spinnerWeightGraphType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first selection event fired on setup is skipped
                if (!isFirstTime) {
                    selectedValuePos = position;

                    // Positions map to series names in the same order as mGraphType. A position
                    // above 3 keeps the previous series.
                    if (position == 0) {
                        currentSelectedGraph = "Weight";
                    } else if (position == 1) {
                        currentSelectedGraph = "Bodyfat";
                    } else if (position == 2) {
                        currentSelectedGraph = "Water";
                    } else if (position == 3) {
                        currentSelectedGraph = "Muscle";
                    }

                    isGraphReset = true;
                    setGoalUnitAndValue();
                    fillData(currentSelectedGraph);

                } else {
                    isFirstTime = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Opens the information screen at its first checkpoint (0).
     */
    public void moveNextWHOScreen() {
        Intent intent = new Intent(getActivity(), SettingsInfoScreen.class);
        intent.putExtra("currentCheckpoint", 0);
        startActivity(intent);
    }

    /**
     * Start failures are caught and logged, so a tap on the target area never ends the fragment.
     */
    public void moveGoalScreen() {
        try {
            Intent intent = new Intent(getActivity(), TargetSettingScreen.class);
            getActivity().startActivity(intent);
        } catch (Exception ex) {
            log.error(TAG + " moveGoalScreen() - " + ex);
        }
    }

    /**
     * Writes the period and series labels from resources. The spinner adapter holds this same
     * mGraphType array, so notifyDataSetChanged is enough to show new text.
     */
    private void initializeGraphArray() {

        mGraphMode[0] = getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Day);
        mGraphMode[1] = getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Week);
        mGraphMode[2] = getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Month);
        mGraphMode[3] = getResources().getString(com.dalnenor.bleapi.R.string.GlucoseGraph_Sgmt_Year);

        // If METRIC_FORMAT is neither "Metric" nor "Imperial", the weight label keeps its earlier
        // value, which is null on the first call.
        if (Constants.METRIC_FORMAT.equals("Metric")) {
            mGraphType[0] = getResources().getString(com.dalnenor.bleapi.R.string.graph_weight_kg);
        } else if (Constants.METRIC_FORMAT.equals("Imperial")){
            mGraphType[0] = getResources().getString(com.dalnenor.bleapi.R.string.graph_weight_lb);
        }
        mGraphType[1] = getResources().getString(com.dalnenor.bleapi.R.string.BodyfatGraph_YAxis_Title);
        mGraphType[2] = getResources().getString(com.dalnenor.bleapi.R.string.WaterGraph_YAxis_Title);
        mGraphType[3] = getResources().getString(com.dalnenor.bleapi.R.string.MuscleGraph_YAxis_Title);
    }

    /**
     * Resets the graph to Week with axis reset and starts the period fetch. It runs before the
     * tabs exist, so it sets the mode fields itself.
     */
    private void initializeChart() {
        currentGraphModeText = "Week";
        isGraphReset = true;
        currentGraph = "Week";
        currentGraphMode = -1;
        setGoalUnitAndValue();
        new FetchGraphMeasurementTask().execute(new String[][]{{currentGraphType, currentGraphModeText}});
    }

    /**
     * Reloads the label arrays after a language or unit change and redraws the spinner.
     */
    private void updateViewForGraph() {
        if (getActivity() != null) {
            initializeGraphArray();
            if (spinnerGraphTypeAdapter != null) {
                spinnerGraphTypeAdapter.notifyDataSetChanged();
            }
        }

    }
	
	

	/**
	 * Sets goal and targetValue to the rounded target in the active unit. Example: Metric with a
	 * 72.6 kg target gives 73; Imperial with a 160.4 lb target gives 160.
	 */
	private void setGoalUnitAndValue()
	{
		double goalvalue = 0.0;
		double calculationValue = 0.0;
		if(Constants.METRIC_FORMAT.equals("Imperial"))
		{
			calculationValue = Constants.currentUserWeightSettings.getTargetWeightKg() / 2.2046;
			goalvalue = Constants.currentUserWeightSettings.getTargetWeightLb();
		}
		else
		{
			calculationValue = Constants.currentUserWeightSettings.getTargetWeightKg();
			goalvalue = Constants.currentUserWeightSettings.getTargetWeightLb();
		}

		// Under any other METRIC_FORMAT value, goal and targetValue keep their earlier values.
		if(Constants.METRIC_FORMAT.equals("Metric"))
		{
			this.goal = (int) Math.round(calculationValue);
			targetValue = goal;
		}
		else if(Constants.METRIC_FORMAT.equals("Imperial"))
		{
			this.goal = (int) Math.round(goalvalue);
			targetValue = goal;
		}	
	}

	/**
	 * Inflates the footer with mScaleList as parent only to get its layout params; attaching
	 * happens in loadData through addFooterView.
	 */
	private void initializeDataListingVariables()
	{
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		mDatalistFooterview = inflater
				.inflate(R.layout.footer_layout, mScaleList, false);
		connectionStatusLayoutCommon = (RelativeLayout) mDatalistFooterview
				.findViewById(R.id.connectionStatusLayoutCommon);		
		tvLastConnectedDeviceText = (TextView) mDatalistFooterview
				.findViewById(R.id.tvLastConnectedDeviceText);	
	}

	/**
	 * The grid header starts hidden; the scroll listener shows it once the overview row leaves the
	 * top.
	 */
	private void initializeConnectionStatusVariables()
	{
		mDataGridHeader = (LinearLayout) weightFragment
				.findViewById(R.id.dataGridHeader);				
		
		 mDataGridHeader.setVisibility(View.GONE);
		
	}


	/**
	 * Returns the newest measurement's timestamp moved to 23:59:59 of the same day, so a fetch
	 * anchored on it covers that whole day. Example: a 10:15:00 reading becomes 23:59:59 of that
	 * date. With no data or any error it returns an empty string.
	 */
	private String getLastScaleMeasurementTimestamp()
	{
		String timestamp ="";
		try
		{
			if(mGewichtDataHelper != null)
			{
			 	  String lastTimestamp =  mGewichtDataHelper.getLastScaleMeasurementTimestamp();				 
				  if(lastTimestamp != null && !lastTimestamp.equals(""))
				  {
					Calendar currentCal = Calendar.getInstance();
					currentCal.setTime(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(lastTimestamp));
						
					currentCal.set(Calendar.HOUR_OF_DAY, 23);
					currentCal.set(Calendar.MINUTE, 59);
					currentCal.set(Calendar.SECOND, 59);
					
					timestamp = Constants.getDateFormatting(currentCal.getTime(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
				  }				 
			}
					 
		}
		catch (Exception e)
		{
			log.error("getLastScaleMeasurementTimestamp() Weight" + e.getMessage());
			Log.d(TAG, e.getMessage());
			log.error(TAG, e.getMessage());
		}
		return timestamp;
	}

	/**
	 * Sets the initial data.
	 *
	 * @param index
	 *            the position of the measurement in the list
	 */
	private void setInitialData(int index)
	{
		
	
		if(mWeightMeasurementList != null && mWeightMeasurementList.size() > 0)
		{
			if(index >= 0 && index < mWeightMeasurementList.size())
			{
				ScaleMeasurement scaleMeasurement = mWeightMeasurementList.get(index);
				if(scaleMeasurement != null)
				{
					// Drops a queued progress animation so that only the one posted below runs,
					// with the new achieved value.
					handler.removeCallbacks(runnable);
					
					double bmiValue = scaleMeasurement.getBMI();
					double bodyFatPctValue = scaleMeasurement.getBodyFatPct();
					double muscleValue = scaleMeasurement.getMusclePct();
					double waterValue = scaleMeasurement.getWaterPct();
					
					// The unit decides which weight and target fields are read. Under any other
					// METRIC_FORMAT value, userWeight and userTargetWeight keep their earlier
					// values.
					if(Constants.METRIC_FORMAT
							.equals("Metric"))
					{
						userWeight = scaleMeasurement.getWeightKg();
						userTargetWeight = Constants.currentUserWeightSettings
								.getTargetWeightKg();
					}
					else if(Constants.METRIC_FORMAT.equals(
							"Imperial"))
					{
						userWeight = scaleMeasurement.getWeightPound();
						userTargetWeight = Constants.currentUserWeightSettings
								.getTargetWeightLb();
					}

					if(tvCurrentWeightValue != null)
						tvCurrentWeightValue.setText(GewichtCalculations.getCulturedNo(getActivity(),userWeight));

					updateGoalStatus();
					// The goal bar stands at the goal mark (100) when the weight is the target and
					// falls the farther it lies above or below: 80 kg for a 70 kg target gives 87.5;
					// no target gives 0.
					achieved = (float) (100 * Math.min(userWeight, userTargetWeight) / Math.max(userWeight, userTargetWeight));
					callGetScale();
					float indicatorPosition = 0.0f;

					// Each indicator is placed in the colored segment named by the band index from
					// getColorForStatus. Inside a segment the position is linear in the value.
					// Segments after the first are shifted by the widths of the segments before
					// them plus a 2sdp gap each.
					if (bmiValue <= 0.0){
						ivBMIPercentage.setVisibility(View.INVISIBLE);
					}
					else
					{
						double[][] bmiRange = GewichtCalculations.getInstance().getBmiRange();

							if(getColorForStatus(bmiValue, "BMI") == 0)
							{	
								float yellowIndicatorWidth = vwFirstYellowBMI.getWidth();

								// The first segment starts at 0. Its position is clamped below by
								// the segment view's minimum width so that the indicator stays
								// visible at very low values.
								indicatorPosition = getIndicatorPositionCalculation(yellowIndicatorWidth, bmiValue,  bmiRange[0][0], bmiRange[0][3],0.0f);

								if(indicatorPosition < vwFirstYellowBMI.getMinimumWidth())
									indicatorPosition = vwFirstYellowBMI.getMinimumWidth();
							}
							else if(getColorForStatus(bmiValue, "BMI") == 1){
								float greenIndicatorWidth = vwGreenBMI.getWidth();

								indicatorPosition = getIndicatorPositionCalculation(greenIndicatorWidth, bmiValue,bmiRange[0][3], bmiRange[0][12], vwFirstYellowBMI.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));
							}
							else if(getColorForStatus(bmiValue, "BMI") == 2)
							{
								float yellowIndicatorWidth = vwSecondYellowBMI.getWidth();

								indicatorPosition = getIndicatorPositionCalculation(yellowIndicatorWidth, bmiValue, bmiRange[0][12], bmiRange[0][21], vwFirstYellowBMI.getWidth()+
										getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenBMI.getWidth()+ getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));		
							}
							else if(getColorForStatus(bmiValue, "BMI") == 3)
							{
								float redIndicatorWidth = vwRedBmi.getWidth();
								// In the last segment the position is capped at the segment's
								// width minus one indicator width, so that a high value cannot
								// push the indicator past the bar's right edge.
								float redIndicatorMinWidth = vwRedBmi.getWidth() - getResources().getDimension(R.dimen.indicator_width);

								indicatorPosition = getIndicatorPositionCalculation(redIndicatorWidth, bmiValue, bmiRange[0][21], bmiRange[0][29], vwFirstYellowBMI.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenBMI.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwSecondYellowBMI.getWidth()+ getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));

								float minimumPixeltoCompare = redIndicatorMinWidth + vwFirstYellowBMI.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenBMI.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwSecondYellowBMI.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp);

								if(indicatorPosition > minimumPixeltoCompare)
									indicatorPosition = (redIndicatorMinWidth + vwFirstYellowBMI.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenBMI.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwSecondYellowBMI.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));
							}
							else
								indicatorPosition = 0.0f;

						ivBMIPercentage.setX(indicatorPosition);
						ivBMIPercentage.setVisibility(View.VISIBLE);
					}

					// A BMI of 0 or below shows "-"; other values go through the one-decimal
					// formatter.
					if(tvCurrentBMIValue != null){
						if(bmiValue <= 0.0){
							tvCurrentBMIValue.setText("-");
						}
						else{
							tvCurrentBMIValue.setText(
									com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(bmiValue));
						}
					}
					
					
					// The water bar has three segments, so its band 2 is the last one and gets the
					// right-edge cap.
					if(waterValue <= 0.0){
						ivWaterPercentage.setVisibility(View.INVISIBLE);
					}
					else
					{
						double[][] waterRange = GewichtCalculations.getInstance().getWaterRange();

							if(getColorForStatus(waterValue, "Water") == 0)
							{	
								float yellowIndicatorWidth = vwFirstYellowWater.getWidth();

								indicatorPosition = getIndicatorPositionCalculation(yellowIndicatorWidth, waterValue,  waterRange[0][0], waterRange[0][9], 0.0f);

								if(indicatorPosition < vwFirstYellowWater.getMinimumWidth())
									indicatorPosition = vwFirstYellowWater.getMinimumWidth();
							}
							else if(getColorForStatus(waterValue, "Water") == 1){
								float greenIndicatorWidth = vwGreenWater.getWidth();

								indicatorPosition = getIndicatorPositionCalculation(greenIndicatorWidth, waterValue,waterRange[0][9], waterRange[0][23],
										 vwFirstYellowWater.getWidth() + getResources()
												.getDimension(com.intuit.sdp.R.dimen._2sdp));
							}
							else if(getColorForStatus(waterValue, "Water") == 2)
							{
								float yellowIndicatorWidth = vwSecondYellowWater.getWidth() - getResources().getDimension(R.dimen.indicator_width);
								float yellowWaterIndicatorWidth = vwSecondYellowWater.getWidth();

								indicatorPosition = getIndicatorPositionCalculation(yellowWaterIndicatorWidth, waterValue, waterRange[0][23], waterRange[0][29],vwFirstYellowWater.getWidth()+
										getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenWater.getWidth()+ getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));
					
								float minimumPixeltoCompare = yellowIndicatorWidth + vwFirstYellowWater.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenWater.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp);

								if(indicatorPosition > minimumPixeltoCompare)
									indicatorPosition = (yellowIndicatorWidth + vwFirstYellowWater.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenWater.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));
							}
							else
								indicatorPosition = 0.0f;

						ivWaterPercentage.setX(indicatorPosition);
						ivWaterPercentage.setVisibility(View.VISIBLE);
					}
					if(tvCurrentWaterValue != null){
						if(waterValue <= 0.0){
							tvCurrentWaterValue.setText("-%");
						}
						else{
							tvCurrentWaterValue.setText(
									com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(waterValue) + "%");
						}
					}
					
					// Body fat uses the same four segments and table columns as BMI, with its own
					// views.
					if(bodyFatPctValue <= 0.0){
						ivBodyfatPercentage.setVisibility(View.INVISIBLE);
					}
					else
					{
						double[][] bodyfatRange = GewichtCalculations.getInstance().getBodyfatRange();

							if(getColorForStatus(bodyFatPctValue, "Bodyfat") == 0)
							{	
								float yellowIndicatorWidth = vwFirstYellowBF.getWidth();

								indicatorPosition = getIndicatorPositionCalculation(yellowIndicatorWidth, bodyFatPctValue,  bodyfatRange[0][0], bodyfatRange[0][3], 0.0f);

								if(indicatorPosition < vwFirstYellowBF.getMinimumWidth())
									indicatorPosition = vwFirstYellowBF.getMinimumWidth();
							}
							else if(getColorForStatus(bodyFatPctValue, "Bodyfat") == 1){
								float greenIndicatorWidth = vwGreenBF.getWidth();

								indicatorPosition = getIndicatorPositionCalculation(greenIndicatorWidth, bodyFatPctValue, bodyfatRange[0][3], bodyfatRange[0][12], vwFirstYellowBF.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));
							}
							else if(getColorForStatus(bodyFatPctValue, "Bodyfat") == 2)
							{
								float yellowIndicatorWidth = vwSecondYellowBF.getWidth();

								//Indicator position
								indicatorPosition = getIndicatorPositionCalculation(yellowIndicatorWidth, bodyFatPctValue, bodyfatRange[0][12], bodyfatRange[0][21],vwFirstYellowBF.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenBF.getWidth()+ getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));
							}
							else if(getColorForStatus(bodyFatPctValue, "Bodyfat") == 3)
							{
								float redIndicatorWidth = vwRedBF.getWidth();
								float redIndicatorMinWidth = vwRedBF.getWidth() - getResources().getDimension(R.dimen.indicator_width);

								indicatorPosition = getIndicatorPositionCalculation(redIndicatorWidth, bodyFatPctValue, bodyfatRange[0][21], bodyfatRange[0][29], vwFirstYellowBF.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenBF.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwSecondYellowBF.getWidth()+ getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));
							
							
								float minimumPixeltoCompare = redIndicatorMinWidth + vwFirstYellowBF.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenBF.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwSecondYellowBF.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp);

								if(indicatorPosition > minimumPixeltoCompare)
									indicatorPosition = (redIndicatorMinWidth + vwFirstYellowBF.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenBF.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwSecondYellowBF.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));
							
							}
							else
								indicatorPosition = 0.0f;

						ivBodyfatPercentage.setX(indicatorPosition);
						ivBodyfatPercentage.setVisibility(View.VISIBLE);
					}
					if(tvCurrentBodyfatValue != null)
					{
						if(bodyFatPctValue <= 0.0){
							tvCurrentBodyfatValue.setText("-%");
						}
						else{
							tvCurrentBodyfatValue.setText(
									com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(bodyFatPctValue) + "%");
						}
					}

					// A missing muscle value also sets that text to black.
					if(muscleValue <= 0.0){
						ivMusclePercentage.setVisibility(View.INVISIBLE);
						tvCurrentMuscleValue.setTextColor(Color.BLACK);
					}
					else
					{
						// The muscle bar has three segments: band 0 runs to column 6, band 1 from
						// 6 to 20, and band 2 from 20 to 29.
						double[][] muscleRange = GewichtCalculations.getInstance().getMuscleRange();

							if(getColorForStatus(muscleValue, "Muscle") == 0)
							{	
								float yellowIndicatorWidth = vwFirstYellowMuscle.getWidth();

								indicatorPosition = getIndicatorPositionCalculation(yellowIndicatorWidth, muscleValue,  muscleRange[0][0], muscleRange[0][6], 0.0f);

								if(indicatorPosition < vwFirstYellowMuscle.getMinimumWidth())
									indicatorPosition = vwFirstYellowMuscle.getMinimumWidth();
							}
							else if(getColorForStatus(muscleValue, "Muscle") == 1){
								float greenIndicatorWidth = vwGreenMuscle.getWidth();

								indicatorPosition = getIndicatorPositionCalculation(greenIndicatorWidth, muscleValue, muscleRange[0][6], muscleRange[0][20], vwFirstYellowMuscle.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));
							}
							else if(getColorForStatus(muscleValue, "Muscle") == 2)
							{
								float yellowIndicatorWidth = vwSecondYellowMuscle.getWidth() - getResources().getDimension(R.dimen.indicator_width);
								float yellowMuscleIndicatorWidth = vwSecondYellowMuscle.getWidth();

								//Indicator position
								indicatorPosition = getIndicatorPositionCalculation(yellowMuscleIndicatorWidth, muscleValue, muscleRange[0][20], muscleRange[0][29],vwFirstYellowMuscle.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenMuscle.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));

								float minimumPixeltoCompare = vwFirstYellowMuscle.getWidth() + yellowIndicatorWidth + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenMuscle.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp);

								if(indicatorPosition > minimumPixeltoCompare)
									indicatorPosition = (yellowIndicatorWidth + vwFirstYellowMuscle.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp) + vwGreenMuscle.getWidth() + getResources().getDimension(com.intuit.sdp.R.dimen._2sdp));
							}
							else
								indicatorPosition = 0.0f;

						ivMusclePercentage.setX(indicatorPosition);
						ivMusclePercentage.setVisibility(View.VISIBLE);
					}
					if(tvCurrentMuscleValue != null)
					{
						if(muscleValue <= 0.0){
							tvCurrentMuscleValue.setText("-%");
						}
						else{
							tvCurrentMuscleValue.setText(
									com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(muscleValue) + "%");
						}
					}

					// Runs only on the success path; the placeholder paths write the current date
					// and time instead.
					setMeasurementDateTime(scaleMeasurement);
				}
				else
					hideTextViewForNoData();
			}
			else
				
				hideTextViewForNoData();
		}
		else
			
			hideTextViewForNoData();
	}

	/**
	 * Maps a value to an x offset inside one segment. One unit of the value covers (segment width
	 * minus indicator width) / (range max minus range min) pixels, counted from the range minimum
	 * and then shifted by startmargin. Example: a 110-pixel segment with a 10-pixel indicator and
	 * range 20 to 30 gives 10 pixels per unit; a value of 24 gives 40, plus a margin of 50 gives
	 * 90.
	 */
	private float getIndicatorPositionCalculation(float maxSegmentwidth , double measurementvalue , double measurementRangeMinimumvlue , double measurementRangeMaximumVlue , float startmargin) {
		float xyposition = 0.0f;

		float onebmiunitwidth = 0.0f;
		float divisor = (maxSegmentwidth - getResources().getDimension(R.dimen.indicator_width));// minus the width of the indicator view
		double denominator = measurementRangeMaximumVlue - measurementRangeMinimumvlue;
		onebmiunitwidth =  (float) (divisor / denominator);

		xyposition = (float) ((measurementvalue - measurementRangeMinimumvlue) * onebmiunitwidth);		

		xyposition = xyposition + startmargin;

		return xyposition;
	}

    /**
     * Shows the empty overview. The timestamp shows the current date and time, the values show
     * dashes, the indicators are hidden, progress drops to 0, both arrows are hidden, and the goal
     * texts come straight from the user's target settings.
     */
    private void hideTextViewForNoData() {
        try {
            if (tvMeasurementTimestamp != null) {
                StringBuilder dateTime = new StringBuilder();
                dateTime.append(Constants.getDateFormatting(new Date(), com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT, false));
                dateTime.append(" | ");
                Date curDate = new Date();
                // A TIME_FORMAT starting with "24" selects the 24-hour pattern; any other value
                // selects the 12-hour pattern with AM/PM.
                if (com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT.startsWith("24")) {
                    dateTime.append(Constants.getDateFormatting(curDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getTF_HHmm(), false));
                } else {
                    dateTime.append(Constants.getDateFormatting(curDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getTF_hhmm_a(), false));
                }

                tvMeasurementTimestamp.setText(dateTime.toString());
            }
        } catch (Exception e) {
            log.error("setDateAndTime() Weight" + e.getMessage());
            if (tvMeasurementTimestamp != null) {
                tvMeasurementTimestamp.setText("");
            }
        }

        tvCurrentWeightValue.setText("-");
        tvCurrentBMIValue.setText("-");
        tvCurrentBodyfatValue.setText("-%");
        tvCurrentBodyfatValue.setTextColor(Color.BLACK);
        tvCurrentWaterValue.setText("-%");
        tvCurrentMuscleValue.setText("-%");

        ivBMIPercentage.setVisibility(View.INVISIBLE);
        ivWaterPercentage.setVisibility(View.INVISIBLE);
        ivBodyfatPercentage.setVisibility(View.INVISIBLE);
        ivMusclePercentage.setVisibility(View.INVISIBLE);

        // achieved is zeroed before callGetScale, so the bar animates back to empty.
        achieved = 0;
        userWeight = 0;
        callGetScale();

        disablePreviousButton();
        disableNextButton();
        if (Constants.METRIC_FORMAT.equals("Imperial")) {
            double weight = Constants.currentUserWeightSettings.getTargetWeightLb();
            // A target of exactly 0 counts as no target. Example: a 70 kg target shows "70.0 kg"
            // as the selected goal and "- kg" as the distance; a 0 target shows the no-target text
            // and "-".
            String convertedGoal = weight != 0 ? com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatOnePrecision().format(weight) + " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_lb) : "-";
            String goalTitle = weight == 0 ? getResources().getString((com.dalnenor.bleapi.R.string.goal_title_noTargetSet)) : "-" + " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_lb);
            tvGoalValue.setText(goalTitle);

            tvGoalSelectedValue.setText(convertedGoal);

        } else {
            double weight = Constants.currentUserWeightSettings.getTargetWeightKg();
            String goalTitle = weight == 0 ? getResources().getString((com.dalnenor.bleapi.R.string.goal_title_noTargetSet)) : "-" + " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_Kg);
            String convertedGoal = weight != 0 ? com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatOnePrecision().format(weight) + " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_Kg) : "-";
            tvGoalValue.setText(goalTitle);
            tvGoalSelectedValue.setText(convertedGoal);
        }
        // With no measurement there is no distance to show, so the text before it is hidden too.
        txtWeightTargetDesc.setVisibility(View.GONE);
    }

    /**
     * GONE instead of INVISIBLE, so the hidden arrow gives up its space in the overview layout.
     */
    private void disablePreviousButton() {
        layoutWeightPrevious.setVisibility(View.GONE);
    }

    private void enablePreviousButton() {
        layoutWeightPrevious.setVisibility(View.VISIBLE);
    }

    private void disableNextButton() {
        layoutWeightNext.setVisibility(View.GONE);
    }

    private void enableNextButton() {
        layoutWeightNext.setVisibility(View.VISIBLE);
    }

    /**
     * Builds "date | time". The date comes from the record's date field, and the time from its
     * full timestamp in 12- or 24-hour form. It runs when either field is non-empty; a parse
     * failure is logged and leaves the timestamp text empty.
     */
    private void setMeasurementDateTime(ScaleMeasurement currentestWeightMeasurement) {
        String timeStamp, dateTimeString;
        String measurementDate = currentestWeightMeasurement.getMeasurementDate();
        String measurementTime = currentestWeightMeasurement.getMeasurementTime();

        if (!measurementDate.equals("") || !measurementTime.equals("")) {
            try {
                Date dateObj = Constants.getDateStringToDateFormationParse(measurementDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
                dateTimeString = Constants.getDateFormatting(dateObj, com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT, false);
                Date timeObj = Constants.getDateStringToDateFormationParse(measurementTime, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
                if (com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT.startsWith("24")) {
                    timeStamp = Constants.getDateFormatting(timeObj, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getTF_HHmm(), false);
                } else {
                    timeStamp = Constants.getDateFormatting(timeObj, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getTF_hhmm_a(), false);
                }

                if (tvMeasurementTimestamp != null) {
                    dateTimeString = dateTimeString + " | " + timeStamp;
                    tvMeasurementTimestamp.setText(dateTimeString);
                }
            } catch (Exception e) {
                log.error("setDateAndTime() Weight" + e.getMessage());
                if (tvMeasurementTimestamp != null) {
                    tvMeasurementTimestamp.setText("");
                }
            }
        }
    }

    // Returns the index of the band the value falls into; for a zero value the first configured color is returned
    public int getColorForStatus(double value, String data) {
        int percentage = 0;
        GewichtCalculations gewichtCalculations = GewichtCalculations.getInstance();
        // Band boundaries are columns 3, 12 and 21 of row 0 for body fat and BMI, and columns 9
        // and 23 (water) or 6 and 20 (muscle) for the three-band metrics. A value equal to a
        // boundary starts the higher band, except that the water and muscle green band includes
        // its upper bound. An unknown data name returns 0.
        if (value != 0) {

            if ("Bodyfat".equals(data)) {
                double[][] bodyfatRange = gewichtCalculations.getBodyfatRange();

                if (value >= 0 && value < bodyfatRange[0][3]) {
                    percentage = 0;
                } else if (value >= bodyfatRange[0][3] && value < bodyfatRange[0][12]) {
                    percentage = 1;
                } else if (value >= bodyfatRange[0][12] && value < bodyfatRange[0][21]) {
                    percentage = 2;
                } else if (value >= bodyfatRange[0][21]) {
                    percentage = 3;
                }
            } else if ("BMI".equals(data)) {
                double[][] bmiRange = gewichtCalculations.getBmiRange();

                if (value >= 0 && value < bmiRange[0][3]) {
                    percentage = 0;
                } else if (value >= bmiRange[0][3] && value < bmiRange[0][12]) {
                    percentage = 1;
                } else if (value >= bmiRange[0][12] && value < bmiRange[0][21]) {
                    percentage = 2;
                } else if (value >= bmiRange[0][21]) {
                    percentage = 3;
                }
            } else if ("Water".equals(data)) {
                double[][] waterRange = gewichtCalculations.getWaterRange();
                if (value >= 0 && value < waterRange[0][9]) {
                    percentage = 0;
                } else if (value >= waterRange[0][9] && value <= waterRange[0][23]) {
                    percentage = 1;
                } else if (value > waterRange[0][23]) {
                    percentage = 2;
                }

            } else if ("Muscle".equals(data)) {

                double[][] muscleRange = gewichtCalculations.getMuscleRange();
                if (value >= 0 && value < muscleRange[0][6]) {
                    percentage = 0;
                } else if (value >= muscleRange[0][6] && value <= muscleRange[0][20]) {
                    percentage = 1;
                } else if (value > muscleRange[0][20]) {
                    percentage = 2;
                }
            }
        } else {
            percentage = bmiBodyfatColors[0];
        }
        return percentage;
    }

    /**
     * Turns the step index from getRangeForStatusSeekbar (0 to 30) into a position from 0 to 99.
     * For BMI or body fat, step 2 gives 2*8 = 16, step 5 gives 25 + (5-3)*3 = 31 and step 30 gives
     * 99. For water, step 15 gives 33 + (15-9)*2 = 45. For muscle, step 25 gives 66 + (25-20)*4 =
     * 86. An unknown name keeps the -1 from the range method.
     */
    public int getPercentageForStatus(double value, String data) {
        int range = getRangeForStatusSeekbar(value, data);
        int pixel = range;
        if ("Bodyfat".equals(data) || "BMI".equals(data)) {
            if (range <= 3) {
                if (range == 0) {
                    pixel = 0;
                } else if (range == 3) {
                    pixel = 24;
                } else {
                    pixel = range * 8;
                }
            } else if (range > 3 && range <= 12) {
                if (range == 4) {
                    pixel = 25;
                } else if (range == 12) {
                    pixel = 49;
                } else {
                    pixel = 25 + ((range - 3) * 3);
                }
            } else if (range > 12 && range <= 21) {
                if (range == 13) {
                    pixel = 50;
                } else if (range == 21) {
                    pixel = 74;
                } else {
                    pixel = 50 + ((range - 12) * 3);
                }
            } else if (range > 21 && range <= 30) {
                if (range == 22) {
                    pixel = 75;
                } else if (range == 30) {
                    pixel = 99;
                } else {
                    pixel = 75 + ((range - 21) * 3);
                }
            }
        } else if ("Water".equals(data)) {
            if (range <= 9) {
                if (range == 0) {
                    pixel = 0;
                } else if (range == 9) {
                    pixel = 32;
                } else {
                    pixel = range * 3;
                }
            } else if (range > 9 && range <= 23) {
                if (range == 10) {
                    pixel = 33;
                } else if (range == 23) {
                    pixel = 65;
                } else {
                    pixel = 33 + ((range - 9) * 2);
                }
            } else if (range > 23 && range <= 30) {
                if (range == 24) {
                    pixel = 66;
                } else if (range == 30) {
                    pixel = 98;
                } else {
                    pixel = 66 + ((range - 23) * 4);
                }
            }
        } else if ("Muscle".equals(data)) {
            if (range <= 6) {
                if (range == 0) {
                    pixel = 0;
                } else if (range == 6) {
                    pixel = 32;
                } else {
                    pixel = range * 3;
                }
            } else if (range > 6 && range <= 20) {
                if (range == 7) {
                    pixel = 33;
                } else if (range == 20) {
                    pixel = 65;
                } else {
                    pixel = 33 + ((range - 6) * 2);
                }
            } else if (range > 20 && range <= 30) {
                if (range == 21) {
                    pixel = 66;
                } else if (range == 30) {
                    pixel = 98;
                } else {
                    pixel = 66 + ((range - 20) * 4);
                }
            }
        }
        return pixel;
    }

    /**
     * Scans row 0 of the metric's range table and returns the first index i with row[i-1] <= value
     * < row[i]. Index 0 matches 0 < value < row[0], and a value above the last entry gives 30.
     * Example: with a row starting 10, 12, 14, a value of 13 returns 2. An unknown data name
     * returns -1.
     */
    public int getRangeForStatusSeekbar(double value, String data) {
        int range = -1;
        GewichtCalculations gewichtCalculations = GewichtCalculations.getInstance();
        boolean isValid = false;
        double[][] bmiRange = null;
        if ("Bodyfat".equals(data)) {
            bmiRange = gewichtCalculations.getBodyfatRange();
            range = 0;
            isValid = true;
        } else if ("BMI".equals(data)) {
            bmiRange = gewichtCalculations.getBmiRange();
            range = 0;
            isValid = true;
        } else if ("Water".equals(data)) {
            isValid = true;
            bmiRange = gewichtCalculations.getWaterRange();
            range = 0;
        } else if ("Muscle".equals(data)) {
            isValid = true;
            bmiRange = gewichtCalculations.getMuscleRange();
            range = 0;
        }
        if (isValid) {
            int index = 0;
            while (index < bmiRange[0].length) {
                if (index == 0) {
                    if (value > 0 && value < bmiRange[0][index]) {
                        range = index;
                        break;
                    }
                } else {
                    if (value >= bmiRange[0][index - 1] && value < bmiRange[0][index]) {
                        range = index;
                        break;
                    } else if (index == bmiRange[0].length - 1 && value > bmiRange[0][bmiRange[0].length - 1]) {
                        range = 30;
                    }
                }
                index++;
            }
        }
        return range;
    }

    /**
     * Finds the date range of the selected period slice in the active mode and starts
     * FetchGraphDataTask for the given series. When the mode's list is empty it falls back to a
     * range around today.
     */
    public void fillData(String graphText) {
        String startDate = "";
        String endDate = "";

        if (currentGraphModeText.equals("Day")) {
            // get(currentTab) needs currentTab to be inside the active list; selectTab and the
            // picker keep it there only when the list has that many slices.
            if (graphDateClassesForDay != null && graphDateClassesForDay.size() > 0) {
                try {
                    startDate = Constants.getDateFormatting(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForDay.get(currentTab).getStartDate()), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
                    endDate = Constants.getDateFormatting(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForDay.get(currentTab).getEndDate()), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
                } catch (ParseException e) {
                    log.error("fillData() Weight Day error " + e.getMessage());
                    endDate = "";
                }
            } else {
                startDate = Constants.getDateFormatting(Calendar.getInstance().getTime(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
                endDate = startDate;
            }
        } else if (currentGraphModeText.equals("Week")) {
            if (graphDateClassesForWeek != null && graphDateClassesForWeek.size() > 0) {
                try {
                    startDate = Constants.getDateFormatting(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForWeek.get(currentTab).getStartDate()), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
                    endDate = Constants.getDateFormatting(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForWeek.get(currentTab).getEndDate()), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMD_DASH(), false);
                } catch (ParseException e) {
                    startDate = "";
                    endDate = "";
                    log.error("fillData() Weight Week error " + e.getMessage());
                }
            } else {
                Calendar ca = Calendar.getInstance();
                endDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(ca.getTime());
                // Calendar is lenient by default, so going 7 days back from an early day of the
                // month rolls into the previous month; on the 3rd the start lands 7 days earlier
                // in the prior month.
                ca.set(Calendar.DAY_OF_MONTH, ca.get(Calendar.DAY_OF_MONTH) - 7);
                startDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(ca.getTime());
            }
        } else if (currentGraphModeText.equals("MONTH")) {
            if (graphDateClassesForMonth != null && graphDateClassesForMonth.size() > 0) {
                try {
                    startDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForMonth.get(currentTab).getStartDate()));
                    endDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForMonth.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    log.error("fillData() Weight Month error " + e.getMessage());
                    startDate = "";
                    endDate = "";
                }
            } else {
                Calendar ca = Calendar.getInstance();
                // The fallback month range ends on the last day of the current month; the start
                // comes from lenient day arithmetic on the first of the month.
                ca.set(Calendar.DATE, ca.getActualMaximum(Calendar.DATE));
                endDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(ca.getTime());

                ca.set(Calendar.DATE, ca.getActualMinimum(Calendar.DATE));
                int diff = ca.getActualMaximum(Calendar.DATE);

                ca.set(Calendar.DATE, ca.get(Calendar.DATE) + 1 - diff);
                startDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(ca.getTime());
            }
        } else if (currentGraphModeText.equals("Year")) {
            if (graphDateClassesForYear != null && graphDateClassesForYear.size() > 0) {
                try {
                    startDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForYear.get(currentTab).getStartDate()));
                    endDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    log.error("fillData() Weight Year error" + e.getMessage());
                    startDate = "";
                    endDate = "";
                }
            } else {
                Calendar ca = Calendar.getInstance();
                // The fallback year range runs from January 1 to December 31 of the current year.
                // The month is set before the day, so the day maximum is read for December.
                ca.set(Calendar.MONTH, ca.getActualMaximum(Calendar.MONTH));
                ca.set(Calendar.DATE, ca.getActualMaximum(Calendar.DATE));
                endDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(ca.getTime());

                ca.set(Calendar.MONTH, ca.getActualMinimum(Calendar.MONTH));
                ca.set(Calendar.DATE, ca.getActualMinimum(Calendar.DATE));
                startDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(ca.getTime());
            }
        }

        // Both ends are required; an empty one means a parse failed and no fetch is started.
        if (!startDate.equals("") && !endDate.equals("")) {
            GraphDataClass gdc = new GraphDataClass();
            gdc.setType(currentGraphModeText);
            gdc.setCurrentGraphMode(currentGraphMode);
            gdc.setStartDate(startDate);
            gdc.setEndDate(endDate);

            if (graphText.equals("Weight")) {
                gdc.setGraphType("Weight");
            } else if (graphText.equals("Bodyfat")) {
                gdc.setGraphType("Bodyfat");
            } else if (graphText.equals("Water")) {
                gdc.setGraphType("Water");
            } else if (graphText.equals("Muscle")) {
                gdc.setGraphType("Muscle");
            }
            // The result comes back in FetchGraphDataTask.onPostExecute, which rebuilds both axes.
            new FetchGraphDataTask().execute(gdc);
        }
    }

	/**
	 * Turns the fetched points into the JSON series the graph draws. The points are placed on a
	 * fixed label grid for the active period, where each slot takes the value of the point whose
	 * timestamp matches exactly. Points without a matching slot are dropped, and slots without a
	 * point keep 0.
	 */
	public void setXAxisLabels(ArrayList<GraphData> data, String strGraphTitle) {
		arrWeightGraphData = new ArrayList<>();
		
		Date minX = null;
		// x value of the first processed record, of the later records and the day shown in day mode
		Date minXval = null, maxXval = null, dayDate = null, maxX;
		// index counts the records processed. The first processed one, which is the last element
		// of data, gives minXval, and later ones overwrite maxXval, so maxXval ends on data's
		// first element.
		int index = 1, totalRecord;
		ArrayList<WeightGraphDataKT> arrObjComparedWeightList = new ArrayList<>();
		List<Long> xValAxis;
		
		totalRecord = data.size();
		
		// get min X Value from given data
		for (int GraphValIndex = totalRecord-1; GraphValIndex >= 0; GraphValIndex--) {
			GraphData objGraphData = data.get(GraphValIndex);
			
			try
			{

				if (strGraphTitle.equals("Year"))
				{
					// Year points are month/year values turned into dates. generateDateLables with
					// equal bounds yields the single x value of that date.
					if (currentGraphMode == 2 || currentGraphMode == -1) {
						minX = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfmyDash().parse(objGraphData.getMonth() + "-" + objGraphData.getYear());

						xValAxis = GraphUtilities.generateDateLables(minX, minX, 86400000L, 86400000L);

						arrWeightGraphData.add(new WeightGraphDataKT(xValAxis.get(0), objGraphData.getValue(), objGraphData.getWeightGoalKg(), objGraphData.getWeightGoalLb()));

						isDayMode = false;
					}
					else
						minX = null;
				}
				else if (strGraphTitle.equals("Day"))
				{
					// In Day mode each record is placed at the whole hour of its reading. The
					// hourly template in arrWeightGraphData is rebuilt on every pass, so only the
					// last processed record's date shapes it.
					Date date = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(objGraphData.getDate());

					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					calendar.set(Calendar.HOUR_OF_DAY, objGraphData.getHour());
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);

					minX = calendar.getTime();

					dayDate = date;

					arrObjComparedWeightList.add(new WeightGraphDataKT(minX.getTime(), objGraphData.getValue(), objGraphData.getWeightGoalKg(), objGraphData.getWeightGoalLb()));

					xValAxis = GraphUtilities.generateTimeLables(date, date,86400000L, 86400000L);

					// Rebuilt on every Day record so that the template holds only empty hourly
					// slots before the merge below.
					arrWeightGraphData = new ArrayList<>();

					for (long xVal : xValAxis) {
						arrWeightGraphData.add(new WeightGraphDataKT(xVal, 0.0, 0.0, 0.0));
					}

					isDayMode = true;
				}
				else {
					minX = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(objGraphData.getDate());

					xValAxis = GraphUtilities.generateDateLables(minX, minX,86400000L, 86400000L);

					arrWeightGraphData.add(new WeightGraphDataKT(xValAxis.get(0), objGraphData.getValue(), objGraphData.getWeightGoalKg(), objGraphData.getWeightGoalLb()));
				}

				if (index == 1)
				{
					minXval = minX;
				}
				else
				{
					maxXval = minX;
				}
				
			}
			catch (Exception e)
			{
				Log.e(TAG, "setXAxisLabels()", e);
				log.error("setXAxisLabels() - ", e);
			}
			index++;
			
		}

		long daysInMillis;

		// With a single record both grid bounds come from that record.
		maxX = totalRecord == 1 ? minXval : maxXval;

		// Label spacing per mode: 31 days, 7 days, 372 days (12 x 31) or one day. Example: 7 * 24
		// * 60 * 60 = 604,800 fits in an int, and the final 1000L makes the product the long
		// 604,800,000 ms.
		if (currentGraphMode == 2) {
			daysInMillis = 31 * 24 * 60 * 60 * 1000L;
		} else if (currentGraphMode == 1) {
			daysInMillis = 7 * 24 * 60 * 60 * 1000L;
		} else if (currentGraphMode == 3) {
			daysInMillis = 372 * 24 * 60 * 60 * 1000L;
		} else {
			daysInMillis = 24 * 60 * 60 * 1000L;
		}
		
		if (strGraphTitle.equals("Day"))
		{
			// Puts each Day record's value into the hourly slot whose time equals the record's
			// hour timestamp to the millisecond.
			xValAxis = GraphUtilities.generateTimeLables(dayDate, dayDate,86400000L, 86400000L);

			for (int i = 0; i < arrWeightGraphData.size(); i++)
			{
				for (int j = 0; j < arrObjComparedWeightList.size(); j++) {
					if (arrObjComparedWeightList.get(j).getDate() == arrWeightGraphData.get(i).getDate()) {
						arrWeightGraphData.set(i, new WeightGraphDataKT(xValAxis.get(i), arrObjComparedWeightList.get(j).getWeightGraphValue(), arrObjComparedWeightList.get(j).getWeightGoalKg(), arrObjComparedWeightList.get(j).getWeightGoalLb()));
					}
				}
			}
		}
		
		ArrayList<WeightGraphDataKT> arrWeightGraphDataFinal = new ArrayList<>();

		SimpleDateFormat dateFormat = null;

		if (currentGraph.equals("Day"))
		{
			if (isGraphReset) {

                isGraphReset = false;

                try {
                    // Formatting and parsing through the date-only pattern cuts the time off maxX,
                    // so the time labels start at midnight.
                    maxX = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(maxX));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                    maxX = null;
                }

                xValAxis = GraphUtilities.generateTimeLables(minXval, maxX,86400000L, daysInMillis);

                String timeFormat = "HH:mm";
                dateFormat = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.setAndGetDynamicSDF(timeFormat.replace("yyyy", "yy"));

                for (long timeStamp : xValAxis) {
                    arrWeightGraphDataFinal.add(new WeightGraphDataKT(timeStamp, 0.0, 0.0, 0.0));
                }

                xGapCalculate = 0;
                stepSkipFromX = 5;
			}
			
		} else if (currentGraph.equals("Week")){

			if(isGraphReset) {

                isGraphReset = false;

                List<Long> weekSelectedDate = new ArrayList<>();

                try {
                    if (graphDateClassesForWeek != null) {
                        if (graphDateClassesForWeek.size() > currentTab)
                            weekSelectedDate.addAll(GraphUtilities.generateDateLables(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForWeek.get(currentTab).getStartDate()), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForWeek.get(currentTab).getEndDate()), 86400000L * 7, daysInMillis));
                    }
                } catch (ParseException e) {
                    log.error("setXAxisLabels() - ", e);
                }

                // An ISO date format such as "yyyy-MM-dd" gives "MM-dd" labels (substring from
                // index 5). Every other format labels the week with short day names ("EEE").
                if (com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                    String dateFormatGraph = com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.substring(5, com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.length());
                    dateFormat = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.setAndGetDynamicSDF(dateFormatGraph.replace("yyyy", "yy"));
                } else {
                    dateFormat = new SimpleDateFormat("EEE", com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale());
                }

                stepSkipFromX = 0;
                // Only a screen exactly 320 pixels wide (factor 1.0) gets a horizontal gap of 2.
                xGapCalculate = Constants.multiplicationFactor == 1.0f ? 2 : 0;

                for (long timeStamp : weekSelectedDate) {
                    arrWeightGraphDataFinal.add(new WeightGraphDataKT(timeStamp, 0.0, 0.0, 0.0));
                }
            }

		}
		else if (currentGraph.equals("MONTH")) {
			
			if (isGraphReset) {

                isGraphReset = false;

                Calendar calendarStartDate = Calendar.getInstance();
                int days = 0;
                List<Long> weekSelectedDate = new ArrayList<>();

                try {
                    // The grid start is the end date minus the start month's length plus one day.
                    // Example: a February slice with 28 days ending on the 28th starts on the 1st,
                    // and the labels are then generated toward the end date.
                    Date startDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForMonth.get(currentTab).getStartDate());
                    Date endDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForMonth.get(currentTab).getEndDate());

                    calendarStartDate.setTime(startDate);
                    days = calendarStartDate.getActualMaximum(Calendar.DAY_OF_MONTH);
                    calendarStartDate.setTime(endDate);
                    calendarStartDate.set(Calendar.DATE, calendarStartDate.get(Calendar.DATE) - days + 1);

                    weekSelectedDate.addAll(GraphUtilities.generateDateLables(calendarStartDate.getTime(), endDate, 86400000L * 31, daysInMillis));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                String dateFormatGraph;

                if (com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                    dateFormatGraph = com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.substring(5, com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.length());
                } else {
                    // Other formats keep their first five characters, so "dd.MM.yyyy" gives
                    // "dd.MM".
                    dateFormatGraph = com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.substring(0, 5);
                }

                dateFormat = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.setAndGetDynamicSDF(dateFormatGraph.replace("yyyy", "yy"));

                for (long timeStamp : weekSelectedDate) {
                    arrWeightGraphDataFinal.add(new WeightGraphDataKT(timeStamp, 0.0, 0.0, 0.0));
                }

                stepSkipFromX = 6;
                xGapCalculate = 0;
            }
		} else if (currentGraph.equals("Year"))
		{
			if (isGraphReset) {

                isGraphReset = false;

                Calendar calendarStartDate = Calendar.getInstance();
                List<Long> weekSelectedDate = new ArrayList<>();

                try {
                    Date startDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForYear.get(currentTab).getStartDate());
                    Date endDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForYear.get(currentTab).getEndDate());

                    calendarStartDate.setTime(endDate);
                    // The year grid stops on the first day of the end date's month, so that each
                    // month gets one label slot.
                    calendarStartDate.set(Calendar.DATE, calendarStartDate.getActualMinimum(Calendar.DAY_OF_MONTH));

                    weekSelectedDate.addAll(GraphUtilities.generateDateLables(startDate, calendarStartDate.getTime(), (86400000L * 31), daysInMillis));
                } catch (ParseException e) {
                    log.error("setXAxisLabels() - ", e);
                }

                dateFormat = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.setAndGetDynamicSDF(GraphDatalistHelper.getYearFormat(0, 2, 0));

                for (long timeStamp : weekSelectedDate) {
                    arrWeightGraphDataFinal.add(new WeightGraphDataKT(timeStamp, 0.0, 0.0, 0.0));
                }

                stepSkipFromX = 0;
                xGapCalculate = 0;
            }
		}
		
		// Day mode appends the hourly list as built above; the other modes merge into the period
		// grid.
		if (strGraphTitle.equals("Day")) {
			arrWeightGraphDataFinal.addAll(arrWeightGraphData);
		}
		else
		{
			for (int i = 0; i < arrWeightGraphDataFinal.size(); i++){
				
				for(int j = 0; j < arrWeightGraphData.size(); j++){
					
					// Matching is exact timestamp equality, so a point whose date is off by any
					// milliseconds from a grid label is not drawn.
					if (arrWeightGraphDataFinal.get(i).getDate() == arrWeightGraphData.get(j).getDate()) {
						arrWeightGraphDataFinal.set(i, new WeightGraphDataKT(arrWeightGraphData.get(j).getDate(), arrWeightGraphData.get(j).getWeightGraphValue(), arrWeightGraphData.get(j).getWeightGoalKg(), arrWeightGraphData.get(j).getWeightGoalLb()));
					}
				}
			}
		}
		
		JSONArray jArray = new JSONArray();
		
		strWeightGraphData = "";
		
		for (int i = 0; i < arrWeightGraphDataFinal.size(); ++i) {
			
			JSONObject jObject = new JSONObject();
			double goalKg = 0, goalLb = 0;
			String xValue;
			
			try
			{
			    // Goal fields are written only when the point carries a positive kg goal;
			    // otherwise both stay 0.
			    if (arrWeightGraphDataFinal.get(i).getWeightGoalKg() > 0){
                    goalKg = arrWeightGraphDataFinal.get(i).getWeightGoalKg();
                    goalLb = arrWeightGraphDataFinal.get(i).getWeightGoalLb();
                }

				if (strGraphTitle.equals("Day")) {
					// the last label of a day closes it at midnight
					xValue = i == arrWeightGraphDataFinal.size()-1 ? "24:00" : dateFormat.format(new Date(arrWeightGraphDataFinal.get(i).getDate()));
				} else
					xValue = dateFormat.format(new Date(arrWeightGraphDataFinal.get(i).getDate()));
				
				jObject.put("X", xValue);
				jObject.put("Yvalue", arrWeightGraphDataFinal.get(i).getWeightGraphValue());
				jObject.put("GoalValueKg", goalKg);
				jObject.put("GoalValueLb", goalLb);
				
				jArray.put(jObject);
			}
			catch (JSONException e)
			{
				log.error("setXAxisLabels() Error prepared Graph data - ", e);
			}
		}
		
		// org.json on Android escapes "/" as "\/", so a label like "dd/MM" would show a backslash
		// without this step.
		strWeightGraphData = jArray.toString().replace("\\", "");
		
		graphDataArr = new ArrayList<>();
		
		try{
			// The graph takes a list of series; this screen always passes exactly one.
			graphDataArr.add(new GraphDataKT(new JSONArray(strWeightGraphData)));
		}catch (JSONException e){
			log.error("setXAxisLabels() Graph List Bind error"+e.getMessage());
		}

	}
	
	/**
	 * Computes the Y range from the point values plus 0, and for the weight series also the goal,
	 * so the axis always includes zero and the target line. Example: values 68 and 72 with goal 70
	 * give min 0 and max 72 before getYAxisMaxAndMinValues rounds them. With no data the old range
	 * is kept and only reapplied.
	 */
	@SuppressWarnings("unchecked")
	public void setYAxisLabels(ArrayList<GraphData> data, String strGraphTitle) {
		
		if (data.size() > 0) {
			
			List<Double> values = new ArrayList<>();

			for (GraphData GraphData : data) {
				values.add(GraphData.getValue());
			}

			values.add(0.0);

			if (selectedValuePos == 0) {

				values.add((double) goal);

                isTargetLineDisplay = true;
			}
			else
				isTargetLineDisplay = false;
			
			MathHelper minmax = new MathHelper();
			
			/*
			 * To calculate maximum and minimum value of graph
			 */
			double result[] = minmax.minmax(values);

			// Min and max are truncated to int first, so 72.8 becomes 72 before the axis is
			// rounded.
			double minMaxGap[] = GraphUtilities.getYAxisMaxAndMinValues((int)result[0], (int)result[1]);

			double minGraphValue = minMaxGap[0];
			double maxGraphValue = minMaxGap[1];
			double gap = minMaxGap[2];

			graphMinRange = (int) minGraphValue;
			graphMaxRange = (int) maxGraphValue;
			graphYGap = (int) gap;
		}
		
		setGraphViewProperty();
	}
	
	/**
	 * Example: a 1080-pixel-wide display gives 1080 / 320 = 3.375.
	 */
	@SuppressWarnings("deprecation")
	private float getMultiplicationFactor() {
		DisplayMetrics displayMetrics = new DisplayMetrics();

		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		return (float)displayMetrics.widthPixels / 320;
	}
	
	/**
	 * Loads the data for the selected period slice. It counts that slice's measurements to rebuild
	 * the list rows, stores position as lastSelectedTab, and reloads the graph with a full axis
	 * reset. An index outside the active list gives empty dates, which the count task treats as
	 * zero.
	 */
	private void selectTab(int position) {
		
		GraphDateClass objGraphDateClass = new GraphDateClass();
		
		if (currentGraphModeText.equals("Day")) {
			
			if (graphDateClassesForDay != null) {
				
				if (graphDateClassesForDay.size() > currentTab) {
					objGraphDateClass.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());
					objGraphDateClass.setEndDate(graphDateClassesForDay.get(currentTab).getEndDate());
				}
			}
		}
		else if (currentGraphModeText.equals("Week")) {

			if (graphDateClassesForWeek != null) {
				
				if (graphDateClassesForWeek.size() > currentTab) {
					objGraphDateClass.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
					objGraphDateClass.setEndDate(graphDateClassesForWeek.get(currentTab).getEndDate());
				}
			}
		}
		else if (currentGraphModeText.equals("MONTH")) {
			
			if (graphDateClassesForMonth != null) {
				
				if (graphDateClassesForMonth.size() > currentTab) {
					objGraphDateClass.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());
					objGraphDateClass.setEndDate(graphDateClassesForMonth.get(currentTab).getEndDate());
				}
			}
		}
		else if (currentGraphModeText.equals("Year")) {
			
			if (graphDateClassesForYear != null) {
				if (graphDateClassesForYear.size() > currentTab) {
					objGraphDateClass.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());
					objGraphDateClass.setEndDate(graphDateClassesForYear.get(currentTab).getEndDate());
				}
			}
		}

		// The count task starts the row load, or clears the rows when the count is zero.
		new FetchCountOfWeightMeasurementTaskForDatalistByDate().execute(objGraphDateClass);

		lastSelectedTab = position;

		isGraphReset = true;

		fillData(currentSelectedGraph);
	}

	/**
	 * The footer shows connection text only when a scale name and MAC were saved: "connected" if
	 * the saved status is true, otherwise the last connection time. Without a saved scale the
	 * status stays INVISIBLE, which keeps its space.
	 */
	private void setConnectionStatus()
	{
		if(connectionStatusLayoutCommon != null && showSelectedScaleDevices()) {


			connectionStatusLayoutCommon.setVisibility(View.VISIBLE);

			log.debug(TAG + " : setConnectionStatus ConnectionStatus : " + sharedPreferences.getBoolean("ConnectionStatus",false));

			if (sharedPreferences.getBoolean("ConnectionStatus", false)) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						String connectionStatusText = getResources().getString(com.dalnenor.bleapi.R.string.ScaleOverview_Connection_Status_Default_Message) + " " + getResources().getString(com.dalnenor.bleapi.R.string.ScaleOverview_Connection_Status_Connected);

						tvLastConnectedDeviceText.setText(connectionStatusText);
					}
				});
			} else {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// A missing LastConnectionTimeStamp reads as 0, which is the epoch start.
						String connectionStatusText = getResources().getString(com.dalnenor.bleapi.R.string.ScaleOverview_Connection_Status_Default_Message) + " " + Utility.getFormattedConnectionStatusTime(new Date(sharedPreferences.getLong("LastConnectionTimeStamp", 0)), false);

						tvLastConnectedDeviceText.setText(connectionStatusText);
					}
				});

			}
		}
		else if (connectionStatusLayoutCommon != null)
			connectionStatusLayoutCommon.setVisibility(View.INVISIBLE);
	}

    /**
     * Both the saved name and the saved MAC are required; a failed preference read is logged and
     * counts as no scale.
     */
    private boolean showSelectedScaleDevices() {
        boolean scaleConnectedDevice = false;
        try {
            log.debug(TAG + " : LastConnectedScaleName : " + sharedPreferences.getString("LastConnectedScaleName", null));

            if (sharedPreferences != null && sharedPreferences.getString("LastConnectedScaleName", null) != null && sharedPreferences.getString("LastConnectedScaleMac", null) != null) {
                scaleConnectedDevice = true;
            }
        } catch (Exception ex) {
            log.error("showSelectedScaleDevices Weight error" + ex.getMessage());
        }
        return scaleConnectedDevice;
    }

    /**
     * Caps the status text width at 225 (190 on a 320-pixel-wide screen) times the scale factor.
     * Example: factor 2 and a text 150 units wide give 300 pixels, under the 450 cap.
     */
    private void setLastConnectedDeviceTextViewWidth() {
        int width = 225;
        if (Constants.multiplicationFactor == 1) {
            width = 190;
        }

        double actualWidth = Utility.getStringWidth(tvLastConnectedDeviceText.getText().toString());

        if ((actualWidth * Constants.multiplicationFactor) > (width * Constants.multiplicationFactor)) {
            tvLastConnectedDeviceText.setWidth((int) (width * Constants.multiplicationFactor));
        } else {
            tvLastConnectedDeviceText.setWidth((int) (actualWidth * Constants.multiplicationFactor));
        }
    }

    /**
     * Sets global task flags for the edit screen and opens it in add mode with orientation 0.
     */
    private void openDataEditScreen() {
        Constants.IS_NEW_TASK = true;
        Constants.activityContext = getActivity();

        Intent intent = new Intent(getActivity(), WeightUpdateData.class);
        intent.putExtra("isUpdatedRecord", false);
        intent.putExtra("orientation", 0);
        // The request code SCALE_ADD_RECORD is started on the activity, and it must match the add
        // branch in onActivityResult.
        getActivity().startActivityForResult(intent, RequestIdentifier.SCALE_ADD_RECORD);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is logged before filtering, including cancelled ones.
        utilities.writeDetailLogs(log, getActivity(), TAG, "onActivityResult :" + "RequestCode : " + requestCode + " ResultCode :" + resultCode, true);
        Log.d(TAG, "WeightFragmentNew :: onActivityResult :RequestCode : " + requestCode + "  ::  ResultCode : " + resultCode);

        // Only successful results that carry data are handled; the rest are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (requestCode == RequestIdentifier.SCALE_ADD_RECORD) {
                    // After an add, the overview shows the newest record and the first period. The
                    // list is emptied so that initOverviewLayout loads the first batch again from
                    // scratch.
                    currentPosition = lastSelectedTab = currentTab = 0;
                    overViewCurrentMeasurementId = -1;
                    requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.BOTH.getValue();

                    /*Clear list data*/
                    if (mWeightMeasurementList.size() > 0) {
                        mWeightMeasurementList.clear();
                    }

                    /*Load overview layout and data-list layout with new added data*/
                    initOverviewLayout();
                    // Rebuilds the graph card, its tabs and the progress runnable, which starts a
                    // new Week period fetch.
                    initFilterGraphDataListLayout();

                } else if (requestCode == RequestIdentifier.SCALE_UPDATE_RECORD) {
                    Bundle bundle = data.getExtras();
                    // Row index in mWeightItems of the edited record, as sent by the adapter's
                    // onClick.
                    int position = bundle.getInt("dataListPosition");

                    if (bundle.getString("operation").equals("Update")) {
                        ScaleMeasurement currentMeasurement = bundle.getParcelable("CurrentMeasurement");

                        if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
                            int index = -1;

                            try {
                                // Loaded bounds: the last element is the oldest record and the
                                // first is the newest.
                                Date updatedTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(currentMeasurement.getMeasurementTime());
                                Date minimumTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(mWeightMeasurementList.get(mWeightMeasurementList.size() - 1).getMeasurementTime());
                                Date maximumTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(mWeightMeasurementList.get(0).getMeasurementTime());

                                for (ScaleMeasurement measurement : mWeightMeasurementList) {
                                    if (measurement.getScaleMeasurementID() == currentMeasurement.getScaleMeasurementID()) {
                                        index = mWeightMeasurementList.indexOf(measurement);
                                        break;
                                    }
                                }

                                // The record is removed and inserted again where its new time
                                // belongs. The count drops by one on removal and rises again only
                                // when the record is put back.
                                if (index > -1) {
                                    mWeightMeasurementList.remove(index);

                                    /*decrease 1 from total measurement*/
                                    noOfMeasurements--;

                                    if (mWeightMeasurementList.size() > 0) {
                                        if (updatedTime.getTime() > maximumTime.getTime()) {
                                            mWeightMeasurementList.add(0, currentMeasurement);

                                            /*increase 1 from total measurement*/
                                            noOfMeasurements++;
                                        } else if (updatedTime.getTime() < minimumTime.getTime()) {
                                            // When the record moved older than every loaded one,
                                            // it is left out if the list length is a whole number
                                            // of 10-record batches and not all records are loaded.
                                            if ((mWeightMeasurementList.size() % 10) == 0 && mWeightMeasurementList.size() != noOfMeasurements) {
                                                //Ignore
                                            } else {
                                                mWeightMeasurementList.add(mWeightMeasurementList.size() - 1, currentMeasurement);

                                                /*increase 1 from total measurement*/
                                                noOfMeasurements++;

                                                /*Sort list*/
                                                Collections.sort(mWeightMeasurementList);
                                            }
                                        } else if ((mWeightMeasurementList.size() % 10) != 0) {
                                            mWeightMeasurementList.add(currentMeasurement);

                                            /*increase 1 from total measurement*/
                                            noOfMeasurements++;

                                            /*Sort list*/
                                            Collections.sort(mWeightMeasurementList);
                                        }
                                    } else {
                                        mWeightMeasurementList.add(currentMeasurement);

                                        /*increase 1 from total measurement*/
                                        noOfMeasurements++;
                                    }
                                }
                                /*set measurement list data*/
                                setInitialData(currentPosition);

                                /*enable or disable arrow buttons*/
                                enableDisableArrows();

                            } catch (ParseException ex) {
                                log.error("onActivityResult Update Weight error" + ex.getMessage());
                            }
                        }

                        try {
                            Date updatedTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmDash().parse(currentMeasurement.getMeasurementTime());
                            // Times are compared at minute precision. If the time and ID are
                            // unchanged, only values changed, so the row is updated in place and
                            // the graph redrawn; otherwise the period list is fetched again
                            // because the record may now belong to another period.
                            Date oldTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmDash().parse(mWeightItems.get(position).measurement.getMeasurementTime());

                            if (updatedTime.getTime() == oldTime.getTime() && currentMeasurement.getScaleMeasurementID() == mWeightItems.get(position).measurement.getScaleMeasurementID()) {
                                // Posted so the graph reload runs after this result callback
                                // finishes.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setGoalUnitAndValue();
                                        fillData(currentSelectedGraph);
                                    }
                                });

                                mWeightItems.get(position).measurement = currentMeasurement;
                                mAdapter.notifyDataSetChanged();
                            } else {
                                isRecordDateUpdated = true;

                                // The String[] form is wrapped into params[0] by varargs, the same
                                // pair as the String[][] form.
                                new FetchGraphMeasurementTask().execute(new String[]{currentGraphType, currentGraphModeText});
                            }
                        } catch (ParseException e) {
                            log.error("onActivityResult Update Weight error + 1 " + e.getMessage());
                        }
                    } else {
                        if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
                            // Delete results carry the record ID in "id" instead of a parcelable
                            // measurement.
                            int measurementId = bundle.getInt("id");
                            int index = -1;
                            try {
                                if (mWeightMeasurementList != null) {
                                    for (ScaleMeasurement measurement : mWeightMeasurementList) {
                                        if (measurement.getScaleMeasurementID() == measurementId) {
                                            index = mWeightMeasurementList.indexOf(measurement);
                                            break;
                                        }
                                    }

                                    if (index > -1) {
                                        mWeightMeasurementList.remove(index);

                                        /*decrease 1 from total measurement*/
                                        noOfMeasurements--;
                                    }

                                    if (noOfMeasurements > 0) {
                                        // The overview is refreshed only when the deleted record
                                        // was the one shown. If it was the newest, index 0 is
                                        // shown again, now holding the next record. A newer
                                        // record deleted shifts the one shown down by one.
                                        if (index == currentPosition) {
                                            if (index > 0) {
                                                currentPosition = currentPosition - 1;
                                            }
                                            setInitialData(currentPosition);
                                        } else if (index > -1 && index < currentPosition) {
                                            currentPosition = currentPosition - 1;
                                        }
                                    } else {
                                        /*hide child views and show no data msg*/
                                        hideTextViewForNoData();
                                    }
                                    /*enable or disable arrow buttons*/
                                    enableDisableArrows();
                                }
                                // Keeps the period selection when the following period fetch
                                // completes.
                                isRecordDateUpdated = true;

                                // Removes the row at the position sent by the adapter, so that
                                // row's measurement is the deleted one.
                                mWeightItems.remove(position);
                                mAdapter.notifyDataSetChanged();

                                new FetchGraphMeasurementTask().execute(new String[]{currentGraphType, currentGraphModeText});
                            } catch (Exception e) {
                                log.error("onActivityResult Add And Update Weight error" + e.getMessage());
                            }
                        }
                    }
                }
                // Puts the spinner back after the record change; see setSpinnerGraphType.
                setSpinnerGraphType();
            }
        }
    }

    /**
     * Next is hidden at index 0 (the newest record). Previous is hidden on the last record
     * overall. Example: with 25 stored and position 24, 24 + 1 == 25 hides Previous.
     */
    private void enableDisableArrows() {
        if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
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
     * Called through the BleApi notification bus while registered; the work is moved onto the UI
     * thread.
     */
    @Subscribe
    public void onMeasurementReceived(MeasurementReceived event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isFirstTimeLiveWeight = true;
                requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.BOTH.getValue();

                // Reloads the loaded overview range and the graph series, then the period list so
                // a new period can appear.
                setWeightOverviewAfterUpdate();
                fillData(currentSelectedGraph);

                new FetchGraphMeasurementTask().execute(new String[]{currentGraphType, currentGraphModeText});
            }
        });
    }

    /**
     * Adds the new measurement IDs to a global list shared outside this fragment. An event with no
     * IDs changes nothing.
     */
    @Subscribe
    public void onMeasurementInserted(final MeasurementInsert event) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (event != null && event.getMeasurementId().size() > 0) {
                    Constants.mInsertedMeasurmentList.addAll(event.getMeasurementId());
                }
            }
        });
    }

    /**
     * After a scale transfer, a loaded list has its range reloaded. An empty list instead gets the
     * first batch, anchored at the end of the day of strLastTimestamp; if that string does not
     * parse, the error is logged and nothing is fetched.
     */
    @Subscribe
    public void onMeasurementFinished(MeasurementCompleted event) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                isFirstTimeLiveWeight = true;

                if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
                    setWeightOverviewAfterUpdate();
                } else {
                    Calendar cal = Calendar.getInstance();
                    MeasurementParam measurementParam = new MeasurementParam();
                    measurementParam.setId(-1);
                    measurementParam.setLimit(10);

                    try {
                        cal.setTime(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(strLastTimestamp));
                        cal.setTime(GraphDatalistHelper.getMaximumOfDay(cal.getTime()));
                        measurementParam.setMeasurementTime(Constants.getDateFormatting(cal.getTime(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));

                        new FetchWeightMeasurementTask().execute(measurementParam);
                    } catch (Exception ex) {
                        log.error("onMeasurementFinished() error" + ex.getMessage());
                    }
                }

                // The next period fetch then keeps the selected period.
                isRecordUpdatedForGraphAndDatalist = true;

                new FetchGraphMeasurementTask().execute(new String[]{currentGraphType, currentGraphModeText});

                setSpinnerGraphType();
            }
        });
    }

    /**
     * For each inserted ID it reads the record and merges it into mWeightMeasurementList. Here
     * minimumTime is read from index 0 (newest) and maximumTime from the last index (oldest).
     */
    private void addMeasurementIntoListAfterLiveWeight(ArrayList<Integer> mInsertedMeasurementList) {
        if (mWeightMeasurementList == null) {
            mWeightMeasurementList = new ArrayList<>();
        }

        for (Integer measurementId : mInsertedMeasurementList) {
            ScaleMeasurement currentMeasurement = mGewichtDataHelper.getScaleMeasurementByMeasurementId(measurementId);

            if (mWeightMeasurementList.size() > 0 && currentMeasurement != null) {
                Date updatedTime = null, maximumTime = null, minimumTime = null;

                try {
                    minimumTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(mWeightMeasurementList.get(0).getMeasurementTime());
                    updatedTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(currentMeasurement.getMeasurementTime());
                    maximumTime = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(mWeightMeasurementList.get(mWeightMeasurementList.size() - 1).getMeasurementTime());
                } catch (ParseException e) {
                    log.error("addMeasurementIntoListAfterLiveWeight() error" + e.getMessage());
                }

                // The row is added to the list only when the last tab is selected.
                if (lastSelectedTab == tbDaysFilterGraph.getTabCount() - 1) {
                    isGraphReset = true;
                    fillData(currentSelectedGraph);

                    mWeightItems.add(WeightItem.DEFAULT_SIZE, new WeightItem(currentMeasurement, WeightItem.LIST));
                    mAdapter.notifyDataSetChanged();
                }

                // A record later than both bounds goes to the front and is shown. One later than
                // the oldest but not the newest is appended and the list sorted. An older one is
                // appended only when every record is already loaded.
                if (updatedTime.getTime() > maximumTime.getTime()) {
                    if (updatedTime.getTime() >= minimumTime.getTime()) {
                        mWeightMeasurementList.add(0, currentMeasurement);
                        currentPosition = 0;

                        setInitialData(currentPosition);
                    } else {
                        mWeightMeasurementList.add(currentMeasurement);

                        Collections.sort(mWeightMeasurementList);
                    }

                    /*increase 1 from total measurement*/
                    noOfMeasurements++;
                } else {
                    if (mWeightMeasurementList.size() == noOfMeasurements) {
                        mWeightMeasurementList.add(currentMeasurement);

                        /*increase 1 from total measurement*/
                        noOfMeasurements++;
                    }
                }

                new FetchGraphMeasurementTask().execute(new String[]{currentGraphType, currentGraphModeText});

                /*enable or disable arrow buttons*/
                enableDisableArrows();
            } else {
                // With no loaded records, the new one becomes the only entry and is shown;
                // Previous is hidden because nothing older is loaded.
                mWeightMeasurementList.add(currentMeasurement);
                noOfMeasurements = 1;
                currentPosition = 0;

                setInitialData(currentPosition);
                disablePreviousButton();

                new FetchGraphMeasurementTask().execute(new String[]{currentGraphType, currentGraphModeText});
            }
        }
    }

    /**
     * Updates the footer text from the event: "connected", or the saved last connection time when
     * the scale drops. The width is measured again each time because the text length changes.
     */
    @Subscribe
    public void onScaleConnectionStatus(ScaleConnectionStatus event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log.info(TAG + " : onScaleConnectionStatus : " + event.getScaleConnectionStatus());
                String lastConnectionText;
                if (event.getScaleConnectionStatus()) {
                    Log.d(TAG, "Scale Connect");
                    lastConnectionText = getResources().getString(com.dalnenor.bleapi.R.string.ScaleOverview_Connection_Status_Default_Message) + " " + getResources().getString(com.dalnenor.bleapi.R.string.ScaleOverview_Connection_Status_Connected);
                    tvLastConnectedDeviceText.setText(lastConnectionText);

                    setLastConnectedDeviceTextViewWidth();
                } else {
                    Log.d(TAG, "Scale Disconnect");
                    java.util.Date date = new Date(sharedPreferences.getLong("LastConnectionTimeStamp", 0));
                    lastConnectionText = getResources().getString(com.dalnenor.bleapi.R.string.ScaleOverview_Connection_Status_Default_Message) + " " + Utility.getFormattedConnectionStatusTime(date, false);

                    tvLastConnectedDeviceText.setText(lastConnectionText);
                    setLastConnectedDeviceTextViewWidth();
                }
            }
        });
    }

	@Subscribe
	public void connectToNearestScale(AnotherScaleFound event)
	{
		// The device's name and address are logged before the UI-thread work starts.
		log.debug("connectToNearestScale-->AnotherScaleFound:: Device Name : " + event.getDevice().getName() + " : Device Address : " + event.getDevice().getAddress());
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
				for (DeviceClientRelationship listed : BleApi.allScaleList)
					eventScaleCandidate |= listed != null && listed.isInRange() && listed.isTrusted() && !listed.isPairingBit()
							&& event.getDevice().getAddress().equalsIgnoreCase(listed.getUdid());
				for (DeviceClientRelationship relationship : BleApi.allScaleList)
				{
					if (relationship != null && relationship.getUdid() != null)
					{

						log.debug("connectToNearestScale-->Scanned List : " + "isInRange" + "->" + relationship.isInRange() + " :: " + "isTrusted" + " : " + relationship.isTrusted() + " :: " +
								"isPairingBit" + " : " + relationship.isPairingBit());

						log.debug("connectToNearestScale-->Scanned List : " + "UDID" + " : " + relationship.getUdid() + " :: " + "RSSI" + " : " + relationship.getRssi());

						log.debug("connectToNearestScale-->scaleToConnect : " + "UDID" + " : " + scaleToConnect.getUdid() + " :: " + "RSSI" + " : " + scaleToConnect.getRssi());

						if (relationship.isInRange() && relationship.isTrusted() && !relationship.isPairingBit())
						{
							// A relationship equal to the current pick is skipped. A repeat event
							// for the already chosen scale therefore leaves scaleFound false and
							// does not reconnect.
							if (!relationship.getUdid().equals(scaleToConnect.getUdid()))
							{
								// A candidate replaces the current one only when its RSSI value is
								// higher (stronger) or none is chosen yet; each replacement becomes
								// the new reference for the rest of the loop, so the final pick is
								// the strongest RSSI among candidates.
								if (scaleToConnect.getUdid() == null || relationship.getRssi() > scaleToConnect.getRssi())
								{
									scaleToConnect = relationship;
									// The device from this event goes to its own scale's
									// relationship, or to the chosen one when its scale is no
									// candidate; a chosen candidate keeps its scan's device.
									if (!eventScaleCandidate || relationship.getUdid().equalsIgnoreCase(event.getDevice().getAddress()))
										scaleToConnect.setBluetoothDevice(event.getDevice());
									scaleFound = true;
								}
							}
						}
					}
				}

				log.debug("connectToNearestScale-->scaleFound : " + scaleFound);
				if (scaleFound)
				{
					// Connects only after a new pick: the current link is dropped first, then the
					// chosen device is connected.
					mBleApi.forceDisconnect();
					mBleApi.forceConnect(scaleToConnect.getBluetoothDevice());
				}
			}
		});
	}

    /**
     * Handles two independent flags from one event: a change in stored scale data reloads the
     * overview, list and graph, and a settings change re-renders labels, dates and units.
     */
    @Subscribe
    public void onOverviewDataUpdate(final OverviewDataUpdateEvent event)
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "Scale data -> " + event.isScaleDataUpdated());

                if (event.isScaleDataUpdated()) {
					// The overview fetch after this refreshes only the shown measurement.
					requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.OVERVIEW.getValue();

                    Calendar calendar = Calendar.getInstance();
                    // The raw timestamp is stored here; the reload paths below move it to the end
                    // of its day themselves.
                    strLastTimestamp = mGewichtDataHelper.getLastScaleMeasurementTimestamp();
                    noOfMeasurements = mGewichtDataHelper.getMeasurementsCount();

                    // A timestamp and a count above 0 are both needed; otherwise everything is
                    // cleared to the empty state.
                    if (strLastTimestamp != null && !strLastTimestamp.equals("") && noOfMeasurements != 0) {
                        if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
                            setWeightOverviewAfterUpdate();
                        } else {
                            MeasurementParam param = new MeasurementParam();
                            param.setId(-1);
                            param.setLimit(10);
                            try {
                                calendar.setTime(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(strLastTimestamp));
								calendar.setTime(GraphDatalistHelper.getMaximumOfDay(calendar.getTime()));
                                param.setMeasurementTime(Constants.getDateFormatting(calendar.getTime(),
                                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));
                                new FetchWeightMeasurementTask().execute(param);

                            } catch (Exception e) {
                                log.error("onOverviewDataUpdate error" + e.getMessage());
                            }
                        }
                        isRecordUpdatedForGraphAndDatalist = true;
                        new FetchGraphMeasurementTask().execute(
                                new String[]{currentGraphType, currentGraphModeText});

                    } else {
                        mWeightMeasurementList.clear();
                        clearWeightItems();
                        graphDateClassesForDay.clear();
                        graphDateClassesForMonth.clear();
                        graphDateClassesForWeek.clear();
                        graphDateClassesForYear.clear();
                        // This code already runs on the UI thread, where runOnUiThread runs at
                        // once, so the placeholder, list redraw and empty graph happen before this
                        // handler returns.
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                hideTextViewForNoData();
                                mAdapter.notifyDataSetChanged();
                                emptyGraphViewData();
                            }
                        });
                    }

                    // Applies the spinner selection after the scale data change.
                    setSpinnerGraphType();
                }

                Log.d(TAG, "event.isSettingsUpdated() -> " + event.isSettingsUpdated());

                if (event.isSettingsUpdated()) {
					boolean isUpdateAppToScale = false;

                    // A language change re-renders the overview labels, the graph labels and the
                    // shown numbers, then clears the global flag so that the next event does not
                    // repeat the work.
                    if (Constants.isLanguageChanged) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateViewForOverview();
                                updateViewForGraph();
                                setNumbers();
                            }
                        });
						Constants.isLanguageChanged = false;
						isUpdateAppToScale = true;
					}

					// set when the shown measurement date/time has to be reformatted
					boolean isUpdateDateTime = false;
                    if (Constants.isDateFormatChanged) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Picker labels are generated again for the span from the first
                                // slice's start to the last slice's end, using the stored weight
                                // dates, so the new date format appears in the picker.
                                if (arrSpinnerGraphDate != null && arrSpinnerGraphDate.size() > 0) {
                                    ArrayList<GraphDateClass> arrSpinnerGraphDateTemp = new ArrayList<>();
                                    ArrayList<String> weightDatesDB = mGewichtDataHelper.getWeightDates(Constants.USER_ID);

                                    if (currentGraphModeText.equals("Day")) {
                                        arrSpinnerGraphDateTemp = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, graphDateClassesForDay.get(0).getStartDate(), graphDateClassesForDay.get(graphDateClassesForDay.size() - 1).getEndDate(), weightDatesDB);
                                    }
                                    if (currentGraphModeText.equals("Week")) {
                                        arrSpinnerGraphDateTemp = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, graphDateClassesForWeek.get(0).getStartDate(), graphDateClassesForWeek.get(graphDateClassesForWeek.size() - 1).getEndDate(), weightDatesDB);
                                    }
                                    if (currentGraphModeText.equals("MONTH")) {
                                        arrSpinnerGraphDateTemp = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, graphDateClassesForMonth.get(0).getStartDate(), graphDateClassesForMonth.get(graphDateClassesForMonth.size() - 1).getEndDate(), weightDatesDB);
                                    }
                                    if (currentGraphModeText.equals("Year")) {
                                        arrSpinnerGraphDateTemp = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, graphDateClassesForYear.get(0).getStartDate(), graphDateClassesForYear.get(graphDateClassesForYear.size() - 1).getEndDate(), weightDatesDB);
                                    }
                                    for (int i = 0; i < arrSpinnerGraphDateTemp.size(); i++) {
                                        arrSpinnerGraphDate.add(arrSpinnerGraphDateTemp.get(i));
                                    }
                                    getActivity().runOnUiThread(() -> shcDataPickerDialog.refreshValues(arrSpinnerGraphDate, tvWeightPeriodChanger));
                                    setXLabelsAfterChange(graphDatas, currentGraphModeText);
                                }
                            }
                        });
						Constants.isDateFormatChanged = false;
						isUpdateAppToScale = true;
						isUpdateDateTime = true;
					}

                    // A time format change needs only the timestamp redrawn, which the
                    // isUpdateDateTime step below does.
                    if (Constants.isTimeFormatChanged) {
                        Constants.isTimeFormatChanged = false;
						isUpdateAppToScale = true;
						isUpdateDateTime = true;
					}

					// A unit change redraws the weight graph, switches the shown weight and unit
					// labels, and rebuilds the goal texts for the new unit.
					if (Constants.isUnitFormatChanged) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                updateViewForGraph();
                                if (Objects.equals(currentSelectedGraph, "Weight")) {
                                    isGraphReset = true;
                                    fillData(currentSelectedGraph);
                                }

                                if (Constants.METRIC_FORMAT.equals("Metric")) {
                                    // The shown weight is read again from the stored record in the
                                    // new unit, so no conversion arithmetic happens here.
                                    if (tvCurrentWeightValue != null && currentPosition < mWeightMeasurementList.size()) {
                                        userWeight = mWeightMeasurementList.get(currentPosition).getWeightKg();
                                        tvCurrentWeightValue.setText(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(userWeight));
                                    }
                                    if (tvWeightDataListWeightUnit != null) {
                                        tvWeightDataListWeightUnit.setText(com.dalnenor.bleapi.R.string.Unit_Kg);
                                    }
                                    if (tvCurrentWeightUnit != null) {
                                        tvCurrentWeightUnit.setText(com.dalnenor.bleapi.R.string.Unit_Kg);
                                    }
                                } else {
                                    if (tvCurrentWeightValue != null && currentPosition < mWeightMeasurementList.size()) {
                                        userWeight = mWeightMeasurementList.get(currentPosition).getWeightPound();
                                        tvCurrentWeightValue.setText(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(userWeight));
                                    }
                                    if (tvWeightDataListWeightUnit != null) {
                                        tvWeightDataListWeightUnit.setText(com.dalnenor.bleapi.R.string.Unit_lb);
                                    }
                                    if (tvCurrentWeightUnit != null) {
                                        tvCurrentWeightUnit.setText(com.dalnenor.bleapi.R.string.Unit_lb);
                                    }
                                }

								double goalKGWeight;
								double goalLBWeight;
								if (Constants.METRIC_FORMAT.equals("Imperial")) {
									goalKGWeight = (Constants.currentUserWeightSettings.getTargetWeightKg() / 2.2046);
									goalLBWeight = Constants.currentUserWeightSettings.getTargetWeightLb();
								} else {
									goalKGWeight = Constants.currentUserWeightSettings.getTargetWeightKg();
									goalLBWeight = Constants.currentUserWeightSettings.getTargetWeightLb();
								}
								String targetWeight = "";
								if (Constants.METRIC_FORMAT.equals("Metric")) {
									// Values are formatted without a grouping symbol and commas
									// turned into dots so Double.valueOf can parse output from a
									// comma-decimal locale. Example: "70,5" becomes 70.5. Equality
									// is then tested at the formatter's precision.
									double goalKGWeightFormatted = Double.valueOf(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatWoSymbol().format(goalKGWeight).replace(",", "."));
									double goalLBWeightFormatted = Double.valueOf(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatWoSymbol().format(goalLBWeight).replace(",", "."));
									double userWeightFormatted = Double.valueOf(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatWoSymbol().format(userWeight).replace(",", "."));
									if (goalKGWeightFormatted == userWeightFormatted) {
										targetWeight = getResources().getString(com.dalnenor.bleapi.R.string.activity_target_achieved);
										txtWeightTargetDesc.setVisibility(View.GONE);
									} else {
										if (goalLBWeightFormatted == 0) {
											targetWeight += getResources().getString(com.dalnenor.bleapi.R.string.goal_title_noTargetSet);
										} else {
											// A positive difference means the weight must rise to
											// reach the goal. Example: goal 70.0 and weight 72.3
											// give -2.3, shown as "-2.3 kg".
											double weightDifference = goalKGWeightFormatted - userWeight;
											targetWeight = (weightDifference > 0 ? "+" : "-") + String.valueOf(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "%.1f", Math.abs(weightDifference))) + " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_Kg);
											// In Metric mode the shown goal value is built from
											// the kg field and labeled kg.
											String goalValueTxt = GewichtCalculations.getCulturedNo(getActivity(), goalKGWeightFormatted) + " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_Kg);
											tvGoalSelectedValue.setText(goalValueTxt);
										}
										txtWeightTargetDesc.setVisibility(View.VISIBLE);
									}
								} else if (Constants.METRIC_FORMAT.equals("Imperial")) {
									double goalLBWeightFormatted = Double.valueOf(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatWoSymbol().format(goalLBWeight).replace(",", "."));
									double userWeightFormatted = Double.valueOf(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatWoSymbol().format(userWeight).replace(",", "."));
									if (goalLBWeightFormatted == userWeightFormatted) {
										targetWeight = getResources().getString(com.dalnenor.bleapi.R.string.activity_target_achieved);
										txtWeightTargetDesc.setVisibility(View.GONE);
									} else {
										if (goalLBWeightFormatted == 0) {
											targetWeight += getResources().getString(com.dalnenor.bleapi.R.string.goal_title_noTargetSet);
										} else {
											double weightDifference = goalLBWeightFormatted - userWeight;
											targetWeight = (weightDifference > 0 ? "+" : "-") + String.valueOf(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "%.1f", Math.abs(weightDifference))) + " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_lb);
											String goalValueTxt = GewichtCalculations.getCulturedNo(getActivity(), goalLBWeightFormatted) + " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_lb);
											tvGoalSelectedValue.setText(goalValueTxt);
										}
										txtWeightTargetDesc.setVisibility(View.VISIBLE);
									}
								}

								// The goal text is shown only when both the kg and lb target
								// fields are set.
								if (goalKGWeight != 0 && goalLBWeight != 0) {
									String weight = targetWeight;
									if (java.io.File.separator.equals(",")) {
										weight = targetWeight.replace(".", ",");
									}
									tvGoalValue.setText(weight);
								} else {
									tvGoalValue.setText(getResources().getString(com.dalnenor.bleapi.R.string.goal_title_noTargetSet));
								}
							}
						});

						isUpdateAppToScale = true;
						Constants.isUnitFormatChanged = false;
					}
					// Redraws the shown timestamp after a date or time format change, if the
					// position is still inside the list.
					if (isUpdateDateTime) {
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (currentPosition < mWeightMeasurementList.size())
									setMeasurementDateTime(mWeightMeasurementList.get(currentPosition));
							}
						});
					}
					if (isUpdateAppToScale) {
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Only measurement rows show formatted dates and numbers, so the
								// list is redrawn only when more than the two fixed rows exist.
								if (mWeightItems != null && mWeightItems.size() > 2)
									mAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			}
		});
	}
    //endregion

    private void setWeightOverviewAfterUpdate() {
        Calendar cal = Calendar.getInstance();

        // The start of the range is taken from the last element of mWeightMeasurementList, so
        // nothing runs while the list is empty.
        if (mWeightMeasurementList.isEmpty()) {
            return;
        }
        // The range runs from the oldest loaded record to the end of the newest record's day, so
        // the reload covers everything loaded plus any newer records.
        String measurementTime = mWeightMeasurementList.get(mWeightMeasurementList.size() - 1).getMeasurementTime();
        // Remembers the shown record, so that FetchWeightMeasurementTaskBetweenDates can tell
        // whether it is still in the reloaded list.
        overViewCurrentMeasurementId = mWeightMeasurementList.get(currentPosition).getScaleMeasurementID();
        GraphDateClass graphDateClass = new GraphDateClass();

        try {
            Date date;
            cal.setTime(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(measurementTime));
            graphDateClass.setStartDate(Constants.getDateFormatting(cal.getTime(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));

            cal.setTime(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().parse(strLastTimestamp));
            date = GraphDatalistHelper.getMaximumOfDay(cal.getTime());
            cal.setTime(date);
            graphDateClass.setEndDate(Constants.getDateFormatting(cal.getTime(), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));

            new FetchWeightMeasurementTaskBetweenDates().execute(graphDateClass);
        } catch (Exception e) {
            log.error("setWeightOverviewAfterUpdate error" + e.getMessage());
        }
    }

    /**
     * Parses each point's date for the active mode and builds the label dates for the selected
     * slice, with the same start-date rules as setXAxisLabels.
     */
    private void setXLabelsAfterChange(ArrayList<GraphData> graphDataArr, String currentGraphMode) {
        for (int i = graphDataArr.size() - 1; i >= 0; i--) {
            GraphData graphData = graphDataArr.get(i);
            try {
                if (currentGraphMode.equals("Day") || currentGraphMode.equals("Week") || currentGraphMode.equals("MONTH")) {
                    if (this.currentGraphMode == 2)  //month
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfmyDash().parse(graphData.getMonth() + "-" + graphData.getYear());
                    else if (this.currentGraphMode == 3) {
                        List<Date> arrDate = GraphUtilities.getYearsStartEndDate(graphData.getYear());
                        Date d = arrDate.get(0);
                    } else
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphData.getDate());
                } else if (currentGraphMode.equals("Year")) {
                    if (this.currentGraphMode == 2 || this.currentGraphMode == -1)
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfmyDash().parse(graphData.getMonth() + "-" + graphData.getYear());
                    else if (this.currentGraphMode == 3) {
                        List<Date> arrDate = GraphUtilities.getYearsStartEndDate(graphData.getYear());
                        Date d = arrDate.get(0);
                    } else
                        com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphData.getDate());
                }
            } catch (Exception e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - ", e);
            }

        }

        long skipBy = 0;
        // Step sizes in ms: 2678400000 is 31 days, 604800000 is 7 days, 32140800000 is 372 days
        // and 86400000 is one day.
        if (this.currentGraphMode == 2)
            skipBy = 2678400000L;
        else if (this.currentGraphMode == 1)
            skipBy = 604800000L;
        else if (this.currentGraphMode == 3)
            skipBy = 32140800000L;
        else
            skipBy = 86400000L;

        // generate the x-axis date labels for the selected period
        if (currentGraph.equals("Week")) {
            List<Long> dateList = new ArrayList<>();
            try {
                Date start = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForWeek.get(currentTab).getStartDate());
                Date end = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForWeek.get(currentTab).getEndDate());

                dateList.addAll(GraphUtilities.generateDateLables(start, end, 604800000L, skipBy));
            } catch (ParseException e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - ", e);
            }
        } else if (currentGraph.equals("MONTH")) {
            Calendar cal = Calendar.getInstance();

            List<Long> dateList = new ArrayList<>();
            try {
                Date start = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForMonth.get(currentTab).getStartDate());
                Date end = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForMonth.get(currentTab).getEndDate());

                cal.setTime(start);
                int noOfDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

                cal.setTime(end);
                // The month start is the end day minus the start month's length plus one, as in
                // setXAxisLabels.
                cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - noOfDays + 1);

                dateList.addAll(GraphUtilities.generateDateLables(cal.getTime(), end, 2678400000L, skipBy));
            } catch (ParseException e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - ", e);
            }

        } else if (currentGraph.equals("Year")) {
            List<Long> dateList = new ArrayList<>();
            Date start, end;
            Calendar cal = Calendar.getInstance();
            try {
                start = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForYear.get(currentTab).getStartDate());
                cal.setTime(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                end = cal.getTime();
                dateList.addAll(GraphUtilities.generateDateLables(start, end, 2678400000L, skipBy));
            } catch (ParseException e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - ", e);
            }
        }
    }

    //region Weight Overview
    private void setNumbers() {
        try {
            if (tvCurrentWeightValue != null && !tvCurrentWeightValue.getText().toString().equals("-"))
                tvCurrentWeightValue.setText(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().parse(tvCurrentWeightValue.getText().toString())));
            if (tvCurrentBMIValue != null && !tvCurrentBMIValue.getText().toString().equals("-"))
                tvCurrentBMIValue.setText(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().parse(tvCurrentBMIValue.getText().toString())));
            if (tvCurrentBodyfatValue != null && !tvCurrentBodyfatValue.getText().toString().equals("-%"))
                tvCurrentBodyfatValue.setText(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().parse(tvCurrentBodyfatValue.getText().toString())));
            if (tvCurrentWaterValue != null && !tvCurrentWaterValue.getText().toString().equals("-%"))
                tvCurrentWaterValue.setText(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().parse(tvCurrentWaterValue.getText().toString())));

            if (tvCurrentMuscleValue != null && !tvCurrentMuscleValue.getText().toString().equals("-%"))
                tvCurrentMuscleValue.setText(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().parse(tvCurrentMuscleValue.getText().toString())));

            // The goal distance is refreshed only when a real weight is shown.
            if(tvCurrentWeightValue != null && !tvCurrentWeightValue.getText().toString().equals("-"))
                updateGoalStatus();

        } catch (Exception e) {
            log.error("setNumbers error" + e.getMessage());
        }
    }

    /**
     * Runs only once the overview row exists. It reads the total count and the end-of-day
     * timestamp; with no data it shows the placeholder, and otherwise it fetches the 10 newest
     * records up to that time.
     */
    private void initOverviewLayout()
    {
        if (mOverviewLayout != null)
        {
            initializeOverviewVariables();
            updateViewForOverview();

            noOfMeasurements = mGewichtDataHelper.getMeasurementsCount();
            strLastTimestamp = getLastScaleMeasurementTimestamp();
            if (strLastTimestamp == null || strLastTimestamp.isEmpty())
            {
                hideTextViewForNoData();
            }
            else
            {
                // The fetch below then updates only the overview.
                requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.OVERVIEW.getValue();

                MeasurementParam measurementParam = new MeasurementParam();
                measurementParam.setId(-1);
                measurementParam.setMeasurementTime(strLastTimestamp);
                measurementParam.setLimit(10);

                new FetchWeightMeasurementTask().execute(measurementParam);
            }
        }
    }
    //endregion

    //region Weight Graph View Data Update
    private void initFilterGraphDataListLayout() {
        initializeGraphVariables();
        updateViewForGraph();
        runnable = new Runnable() {
            @Override
            public void run() {
                // The runnable checks isAdded so that a queued animation does nothing after the
                // fragment is detached.
                if (isAdded())
                    shcWeightProgressIndicatorView.setProgress(achieved, true);
            }
        };

    }

    /**
     * Removes measurement rows by always removing index DEFAULT_SIZE, once per row past the two
     * fixed ones. Example: 7 rows lead to 5 removals, leaving the overview and header.
     */
    private void clearWeightItems()
    {
        if (mWeightItems != null && mWeightItems.size() > WeightItem.DEFAULT_SIZE)
        {
            for (int i = mWeightItems.size(); i > WeightItem.DEFAULT_SIZE; i--)
                mWeightItems.remove(WeightItem.DEFAULT_SIZE);
        }
    }

    /**
     * Appends rows in the given order and redraws once at the end.
     */
    private void addWeightItems(List<ScaleMeasurement> bodymeasurements)
    {
        for (ScaleMeasurement measurement : bodymeasurements)
            mWeightItems.add(new WeightItem(measurement, WeightItem.LIST));

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Setting a position different from the current one makes the Spinner fire onItemSelected,
     * which reloads the graph for that position's series.
     */
    private void setSpinnerGraphType() {
        try {
            if (spinnerWeightGraphType != null) {
                if (currentSelectedGraph.equals("Weight")) {
                    spinnerWeightGraphType.setSelection(0);
                } else if (currentSelectedGraph.equals("Bodyfat")) {
                    spinnerWeightGraphType.setSelection(0);
                } else if (currentSelectedGraph.equals("Water")) {
                    spinnerWeightGraphType.setSelection(0);
                } else
                    spinnerWeightGraphType.setSelection(1);
            }
        } catch (Exception e) {
            log.error("setSpinnerGraphType() error" + e.getMessage());
        }
    }

    /**
     * Pushes all current graph state into the view: series, colors, Y range and gap, label style,
     * X spacing, target line, day mode and height. If the graph view does not exist yet, the
     * exception is caught and logged.
     */
    private void setGraphViewProperty() {
        try {
            utilities.writeDetailLogs(log, getActivity(), TAG, " setGraphViewProperty : Prepare Graph data" + new Gson().toJson(graphDataArr), true);
            weightGraphView.setArrGraphData(graphDataArr);
            weightGraphView.setVerticalLineBetPoints(false);
            int[] graphFillColor = new int[]{com.dalnenor.bleapi.R.color.plotting_point_bg_fill};
            weightGraphView.setColorsData(graphFillColor);
            weightGraphView.setBarMinRange(String.valueOf(graphMinRange));
            weightGraphView.setBarMaxRange(String.valueOf(graphMaxRange), graphYGap);
            weightGraphView.setyAxisNumberFormat("integer");
            // Fixed ratio values for the graph's Y lines.
            weightGraphView.setyLineRatioData(new double[]{20.0, 0.0, 20.0});
            weightGraphView.setHour12(true);
            weightGraphView.setPointType("circle");
            weightGraphView.setPointSize(5);
            weightGraphView.setBarStepSkipfromY(0);
            weightGraphView.setCurrentXAxisLoadFor(currentGraphModeText);
            weightGraphView.setPoint(true);
            weightGraphView.setGraphTitle(GraphView.GraphTitle.WEIGHT.toString());
            weightGraphView.setBarGap(graphYGap);
            // Resource and color lookups need an attached fragment, so they are skipped when it is
            // detached.
            if (getActivity() != null && isAdded()) {
                weightGraphView.setLabelDataSize(getResources().getDimension(R.dimen.graph_axis_text));
                weightGraphView.setHorizontalLineColor(ContextCompat.getColor(getActivity(), com.dalnenor.bleapi.R.color.xy_axis_text_bg));
                weightGraphView.setLabelDataColor(ContextCompat.getColor(getActivity(), com.dalnenor.bleapi.R.color.xy_axis_text_bg));
            }
            weightGraphView.setLabelTypeface(robotoCondensedRegular);
            weightGraphView.setBarStepSkipfromX(stepSkipFromX);

            weightGraphView.setxGapCalculate(xGapCalculate);
            weightGraphView.setTargetValue(targetValue);
            weightGraphView.setTargetLineDisplay(isTargetLineDisplay);
            weightGraphView.setDayMode(isDayMode);
            // The card's current height is used, which is 0 if it has not been laid out yet.
            weightGraphView.setGraphTotalHeight(mGraphLayout.getHeight());
        } catch (Exception e) {
            log.error(TAG + " setGraphViewProperty() : ", e);
        }
    }


    /**
     * Draws an all-zero series over the current period ending today, so the axes and labels still
     * show with no data. Default Y maxima: 150 (plus the goal) for weight, 4 for body fat and 26
     * otherwise.
     */
    private void emptyGraphViewData() {
        try {
            utilities.writeDetailLogs(log, getActivity(), TAG, "Graph : emptyGraphViewData currentGraphMode : " + currentGraphMode, false);
            long timeByX;
            // Spacing in ms per mode: 31 days, 7 days, 372 days (31 x 12), or one day for Day and
            // mode -1.
            if (currentGraphMode == 2) {
                timeByX = 86400000L * 31L;
            } else if (currentGraphMode == 1) {
                timeByX = 86400000L * 7L;
            } else if (currentGraphMode == 3) {
                timeByX = 86400000L * 31L * 12L;
            } else {
                timeByX = 86400000L;
            }
            Calendar calendar = Calendar.getInstance();
            Date date = calendar.getTime();
            String strDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().format(date);
            ArrayList<String> _tempDateList = new ArrayList<String>();
            _tempDateList.add(strDate);
            // A one-entry date list holding today makes the label helper return the period that
            // contains today.
            ArrayList<GraphDateClass> dateInfo = new ArrayList<>(GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, strDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdhmsDash().format(Calendar.getInstance().getTime()), _tempDateList));
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());

            final List<Long> labelsDateWise = new ArrayList<Long>();
            isDayMode = false;
            SimpleDateFormat formatter = null;
            try {
                if (currentGraph.equals("Day")) {
                    // Day mode uses hourly labels for today, and the last one is replaced by
                    // "24:00" further down.
                    labelsDateWise.addAll(GraphUtilities.generateTimeLables(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfo.get(0).getStartDate()), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfo.get(0).getStartDate()), 1000L * 60 * 60 * 24, timeByX));
                    formatter = new SimpleDateFormat("HH:mm".replace("yyyy", "yy"), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale());
                    stepSkipFromX = 5;
                    xGapCalculate = 0;
                    isDayMode = true;
                } else if (currentGraph.equals("Week")) {
                    labelsDateWise.addAll(GraphUtilities.generateDateLables(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfo.get(0).getStartDate()), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfo.get(0).getEndDate()), 1000L * 60 * 60 * 24 * 7, timeByX));
                    if (com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                        String datePattern = com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.substring(5, com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.length());
                        formatter = new SimpleDateFormat(datePattern.replace("yyyy", "yy"), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale());
                    } else {
                        formatter = new SimpleDateFormat("EEE", com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale());
                    }
                    stepSkipFromX = 0;
                    // Same 320-pixel rule as in setXAxisLabels: a factor of exactly 1 gives a gap
                    // of 2.
                    xGapCalculate = Constants.multiplicationFactor == 1 ? 2 : 0;
                } else if (currentGraph.equals("MONTH")) {
                    Calendar startcal = Calendar.getInstance(); // Pick current date
                    Calendar endcal = Calendar.getInstance();
                    try {
                        Date firstDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfo.get(0).getStartDate());
                        Date lastDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfo.get(0).getEndDate());
                        startcal.setTime(firstDate);
                        int maxDay = startcal.getActualMaximum(Calendar.DAY_OF_MONTH);
                        endcal.setTime(lastDate);
                        // Month start: end day minus the start month's length plus one, as in
                        // setXAxisLabels.
                        endcal.set(Calendar.DAY_OF_MONTH, endcal.get(Calendar.DAY_OF_MONTH) - maxDay + 1);
                        lastDate = endcal.getTime();
                        labelsDateWise.addAll(GraphUtilities.generateDateLables(lastDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfo.get(0).getEndDate()), 1000L * 60 * 60 * 24 * 31, timeByX));
                    } catch (ParseException e) {
                        Log.e(TAG, "emptyGraphViewData()", e);
                        log.error("emptyGraphViewData() - ", e);
                    }
                    String datePattern;
                    if (com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                        datePattern = com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.substring(5, com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.length());
                    } else {
                        datePattern = com.obbetia.connect.healthmanager.helperclasses.Constants.DATE_FORMAT.substring(0, 5);
                    }
                    formatter = new SimpleDateFormat(datePattern.replace("yyyy", "yy"), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale());
                    stepSkipFromX = 6;
                    xGapCalculate = 0;
                } else if (currentGraph.equals("Year")) {
                    Calendar endcal = Calendar.getInstance();
                    try {
                        Date firstDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfo.get(0).getStartDate());
                        Date lastDate = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfymdDash().parse(dateInfo.get(0).getEndDate());
                        endcal.setTime(lastDate);
                        // The year grid ends on the first day of the end month, one slot per
                        // month.
                        endcal.set(Calendar.DAY_OF_MONTH, endcal.getActualMinimum(Calendar.DAY_OF_MONTH));
                        lastDate = endcal.getTime();
                        labelsDateWise.addAll(GraphUtilities.generateDateLables(firstDate, lastDate, 1000L * 60 * 60 * 24 * 31, timeByX));
                    } catch (ParseException e) {
                        Log.e(TAG, "emptyGraphViewData()", e);
                        log.error("emptyGraphViewData() - ", e);
                    }
                    formatter = new SimpleDateFormat(GraphDatalistHelper.getYearFormat(0, 2, 0), com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale());
                    stepSkipFromX = 0;
                    xGapCalculate = 0;
                }
            } catch (
                    ParseException e) {
                log.error("emptyGraphViewData prepare xy value" + e.getMessage());
            }


            ArrayList<WeightGraphDataKT> _weightList = new ArrayList<>();
            for (long datee : labelsDateWise) {
                _weightList.add(new WeightGraphDataKT(datee, 0.0, 0.0, 0.0));
            }

            JSONArray jsonArray = new JSONArray();
            for (int _p = 0; _p < _weightList.size(); _p++) {
                JSONObject jsonObj = new JSONObject();
                try {
                    String formatterStr = formatter.format(new Date(_weightList.get(_p).getDate()));

                    if(currentGraph.equals("Day") && _p == _weightList.size()-1){
                        formatterStr = "24:00";
                    }
                    jsonObj.put("X", formatterStr);
                    jsonObj.put("Yvalue", _weightList.get(_p).getWeightGraphValue());
                    // Both goal fields carry the rounded goal in the active unit.
                    jsonObj.put("GoalValueKg", goal);
                    jsonObj.put("GoalValueLb", goal);

                    jsonArray.put(jsonObj);

                } catch (JSONException e) {
                    log.error("emptyGraphViewData prepare xy value" + e.getMessage());
                }
            }
            strWeightGraphData = jsonArray.toString();
            // Removes the "\/" escapes that org.json adds, as in setXAxisLabels.
            strWeightGraphData = strWeightGraphData.replace("\\", "");

            graphDataArr = new ArrayList<>();
            try {
                graphDataArr.add(new GraphDataKT(new JSONArray(strWeightGraphData)));

            } catch (JSONException e) {
                log.error("emptyGraphViewData." + e.getMessage());
            }

            List<Double> yAxisArrayList = new ArrayList<Double>();
            yAxisArrayList.add(0.0);

            if (currentSelectedGraph.equals("Weight")) {
                yAxisArrayList.add(150.0);
                yAxisArrayList.add((double) goal);
            } else if (currentSelectedGraph.equals("Bodyfat")) {
                yAxisArrayList.add(4.0);
            } else {
                yAxisArrayList.add(26.0);
            }
            double[] minMax = new MathHelper().minmax(yAxisArrayList);
            int min =  (int)(minMax[0]);
            int max =  (int)(minMax[1]);

            double[] yAxisMaxAndMinValues = GraphUtilities.getYAxisMaxAndMinValues(min, max);
            double minYValue = yAxisMaxAndMinValues[0];
            double maxYValue = yAxisMaxAndMinValues[1];
            double gap = yAxisMaxAndMinValues[2];


            graphMinRange = (int) minYValue;
            graphMaxRange = (int) maxYValue;
            graphYGap = (int) gap;
            // The target line is off by default and turned on only for the weight series, at the
            // current goal.
            targetValue = 0;
            isTargetLineDisplay = false;
            if (currentSelectedGraph.equals("Weight")) {
                isTargetLineDisplay = true;
                targetValue = goal; // goal set
            }

            setGraphViewProperty();

        } catch (Exception e) {
            log.error(TAG + " emptyGraphViewData ", e);
        }
    }

    /**
     * Builds the goal distance text. Metric compares the kg target with the weight and Imperial
     * compares the lb target, both at formatter precision: equal means achieved, 0 means no
     * target, and anything else gives a signed difference with one decimal. Example: a 150.0 lb
     * goal and 155.4 lb weight give "-5.4 lb".
     */
    public void updateGoalStatus() {

            try {
                double goalValue = 0;
                double goalValueLb = 0;
                if (Constants.METRIC_FORMAT.equals("Imperial")) {
                    // In Imperial this value is used only in the non-zero check further down.
                    goalValue = Constants.currentUserWeightSettings.getTargetWeightKg() / 2.2046;
                } else {
                    goalValue = Constants.currentUserWeightSettings.getTargetWeightKg();
                }
                goalValueLb = Constants.currentUserWeightSettings.getTargetWeightLb();

                String kg = "";
                if (Constants.METRIC_FORMAT.equals("Metric")) {
                    // Commas become dots before parsing, as in the unit-change code.
                    double val = Double.valueOf(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatWoSymbol().format(goalValue).replace(",", "."));
                    double compVal = Double.valueOf(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatWoSymbol().format(userWeight).replace(",", "."));
                    if (val == compVal) {
                        kg = getResources().getString(com.dalnenor.bleapi.R.string.activity_target_achieved);
                        txtWeightTargetDesc.setVisibility(View.GONE);
                    } else if (val == 0) {
                        kg = "" + getResources().getString(com.dalnenor.bleapi.R.string.goal_title_noTargetSet);
                        kg = String.valueOf(kg);
                        txtWeightTargetDesc.setVisibility(View.GONE);
                        tvGoalSelectedValue.setText("-");
                    } else {
                        // Positive means the weight must rise to reach the goal; the sign is
                        // written first and the amount uses Math.abs.
                        double dsdq = val - userWeight;
                        kg = "-";
                        if (dsdq > 0) {
                            kg = "+";
                        }

                        kg += "" + String.valueOf(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "%.1f", Math.abs(dsdq)));
                        kg += " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_Kg);
                        txtWeightTargetDesc.setVisibility(View.VISIBLE);

                        String goalVal = GewichtCalculations.getCulturedNo(getActivity(), val) + " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_Kg);
                        tvGoalSelectedValue.setText(goalVal);


                    }

                } else if (Constants.METRIC_FORMAT.equals("Imperial")) {
                    double val = Double.valueOf(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatWoSymbol().format(goalValueLb).replace(",", "."));
                    double compVal = Double.valueOf(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatWoSymbol().format(userWeight).replace(",", "."));
                    if (val == compVal) {
                        kg = getResources().getString(com.dalnenor.bleapi.R.string.activity_target_achieved);
                        txtWeightTargetDesc.setVisibility(View.GONE);
                    } else if (val == 0) {
                        kg = "" + getResources().getString(com.dalnenor.bleapi.R.string.goal_title_noTargetSet);
                        txtWeightTargetDesc.setVisibility(View.GONE);
                        tvGoalSelectedValue.setText("-");
                    } else {
                        double dsdq = val - userWeight;
                        kg = "-";
                        if (dsdq > 0) {
                            kg = "+";
                        }
                        kg += "" + String.valueOf(String.format(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale(), "%.1f", Math.abs(dsdq)));
                        kg += " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_lb);
                        txtWeightTargetDesc.setVisibility(View.VISIBLE);
                        String goalVal = GewichtCalculations.getCulturedNo(getActivity(), val) + " " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_lb);
                        tvGoalSelectedValue.setText(goalVal);
                        tvGoalValue.setText(goalValueLb == 0 ? getResources().getString(com.dalnenor.bleapi.R.string.goal_title_noTargetSet) : "- " + getResources().getString(com.dalnenor.bleapi.R.string.Unit_lb));
                    }

                }

                // Without both targets set, the no-target text and a hidden description are shown.
                if (goalValue != 0 && goalValueLb != 0) {
                    if (File.separator.equals(",")) {
                        kg = kg.replace(".", ",");
                    }

                    // With the placeholder weight showing, the distance becomes a dash with the
                    // unit instead of a number.
                    if (tvCurrentWeightValue == null || tvCurrentWeightValue.getText().toString().equals("-")) {
                        if (Constants.METRIC_FORMAT.equals("Metric")) {
                            kg = "-" + getString(com.dalnenor.bleapi.R.string.Unit_Kg);
                        } else {
                            kg = "-" + getString(com.dalnenor.bleapi.R.string.Unit_lb);
                        }

                        tvGoalValue.setText(kg);
                        // The text before the distance shows only when a measurement weight
                        // exists.
                        if (userWeight > 0) {
                            txtWeightTargetDesc.setVisibility(View.VISIBLE);

                        } else {
                            txtWeightTargetDesc.setVisibility(View.GONE);
                        }
                    } else {
                        tvGoalValue.setText(kg);
                        if (userWeight > 0) {
                            txtWeightTargetDesc.setVisibility(View.VISIBLE);
                        } else {
                            txtWeightTargetDesc.setVisibility(View.GONE);
                        }

                    }
                }else{
                    kg = getResources().getString(com.dalnenor.bleapi.R.string.goal_title_noTargetSet);
                    tvGoalValue.setText(kg);
                    txtWeightTargetDesc.setVisibility(View.GONE);
                }


            } catch (Exception e) {
                log.error(TAG + " updateGoalStatus :", e);
            }

    }

    /**
     * Adapter over mWeightItems with three row layouts. Inflating the overview or header row also
     * runs their setup, and measurement rows are bound through WeightItemHolder.
     */
    private class WeightListAdapter extends ArrayAdapter<WeightItem> implements View.OnClickListener {
        private LayoutInflater mInflater;
        private List<WeightItem> mItems;

        public WeightListAdapter(Context _context, List<WeightItem> _items) {
            super(_context, R.layout.weight_portrait_list_item_new, _items);

            mItems = _items;

            mInflater = (LayoutInflater) _context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public int getViewTypeCount() {
            // The ListView keeps a separate pool of recycled rows for each of the three types, so
            // a recycled view always has its own type's layout.
            return WeightItem.NUMBER_OF_VIEWS;
        }

        @Override
        public int getItemViewType(int position) {
            return mItems.get(position).viewType;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Get the current row's data.
            final WeightItem item = mItems.get(position);

            WeightItemHolder holder = null;
            View row = convertView;

            // A fresh overview row sets mOverviewLayout and mGraphLayout and then runs the
            // overview and graph setup. A fresh inflation of that row therefore rebuilds the
            // overview and the graph.
            if (row == null) {
                // Initialize the row's holder.
                holder = new WeightItemHolder();
                if (item.viewType == WeightItem.OVERVIEW) {
                    row = mInflater.inflate(R.layout.scale_overview_layout, parent, false);
                    mOverviewLayout = (LinearLayout) row
                            .findViewById(R.id.layoutOverview);
                    mGraphLayout = (CardView) mOverviewLayout
                            .findViewById(R.id.cvGraphRootLayout);
                    initOverviewLayout();
                    initFilterGraphDataListLayout();
                } else if (item.viewType == WeightItem.LIST_HEADER) {
                    row = mInflater.inflate(R.layout.scale_list_header_layout,
                            parent, false);
                    mDataHeaderLayout = (LinearLayout) row
                            .findViewById(R.id.layoutDatalistHeaderWeight);
                    initializeDatalistVariables();
                } else if (item.viewType == WeightItem.LIST) {

                    row = mInflater.inflate(R.layout.weight_portrait_list_item_new,
                            parent, false);
                    holder.date = (TextView) row
                            .findViewById(R.id.label_date_range);
                    holder.time = (TextView) row
                            .findViewById(R.id.label_time);
                    holder.weight = (TextView) row
                            .findViewById(R.id.label_weight);
                    holder.bmi = (TextView) row
                            .findViewById(R.id.label_bmi);
                    holder.layoutArrow = (LinearLayout) row
                            .findViewById(R.id.layoutGridArrow);
                    holder.layout = (LinearLayout)row.findViewById(R.id.weightListRootLayout);
                }

                // The last measurement row gets the rounded bottom background and extra bottom
                // padding.
                if (position != 0 && position == mItems.size() - 1 && item.viewType == WeightItem.LIST) {
                    holder.layout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_cardview_bottom_list, null));
                    holder.layout.setPadding((int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt), 0, (int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt), (int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_14pt));
                }

                // Overview and header rows also get a holder, with its fields left empty.
                row.setTag(holder);



                // With only the two fixed rows there are no measurements, so the header gets all
                // corners rounded and a 120-pixel minimum height.
                if(item.viewType == WeightItem.LIST_HEADER){
                    if(mItems != null && mItems.size() ==2){
                        mDataHeaderLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_all_cardview, null));
                        llHeaderView.setMinimumHeight(120);
                    }
                    else{
                        mDataHeaderLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_cardview, null));
                        llHeaderView.setMinimumHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                    }
                }


                // apply the data
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        notifyDataSetChanged();

                    }
                });
            } else {

                // A recycled measurement row takes the bottom background if it is now last, or the
                // middle background if not.
                if (item.viewType == WeightItem.LIST) {
                    holder = (WeightItemHolder) convertView.getTag();

                    if (position != 0 && position == mItems.size() - 1 ) {
                        holder.layout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_cardview_bottom_list, null));
                        holder.layout.setPadding((int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt), 0, (int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt), (int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_14pt));
                    } else {
                        holder.layout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_cardview_center_list, null));
                        holder.layout.setPadding((int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt), 0, (int) getResources().getDimension(com.dalnenor.bleapi.R.dimen.shc_30pt), 0);
                    }
                }

                if(item.viewType == WeightItem.LIST_HEADER){
                    if(mItems != null && mItems.size() ==2){
                        mDataHeaderLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_all_cardview, null));
                        llHeaderView.setMinimumHeight(120);
                    }
                    else{
                        mDataHeaderLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.round_corner_cardview, null));
                        llHeaderView.setMinimumHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                    }

                    // apply the data
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            notifyDataSetChanged();

                        }
                    });
                }
            }


            // Binds a measurement row. The date comes from the date field in the app's date
            // format, and the time follows the 12- or 24-hour setting. If parsing fails, the raw
            // strings are shown.
            if (item.viewType == WeightItem.LIST) {
                String date = "";
                String time = "";
                try {

                    date = item.measurement.getMeasurementDate();
                    Date dFormatter = FORMATTER_HELPER.getDfymdDash().parse(
                            date);
                    date = FORMATTER_HELPER.getDateFormat().format(dFormatter);

                    time = item.measurement.getMeasurementTime();
                    String pattern = com.obbetia.connect.healthmanager.helperclasses.Constants.TIME_FORMAT;
                    if (pattern.startsWith("24")) {
                        dFormatter = FORMATTER_HELPER
                                .getDfymdhmsDash().parse(time);

                        time = Constants.getDateFormatting(dFormatter,
                                FORMATTER_HELPER.getTF_HHmm(),
                                false);
                    } else {

                        dFormatter = FORMATTER_HELPER
                                .getDfymdhmsDash().parse(time);

                        time = Constants.getDateFormatting(dFormatter,
                                FORMATTER_HELPER.getTF_hhmm_a(),
                                false);
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "getView()", e);
                    log.error("getView() - ", e);
                }
                String weight = "";
                // The weight string comes from concatenating the double, such as "72.4". A value
                // of 0 or below turns into "-".
                if (Constants.METRIC_FORMAT.equals("Metric")) {
                    weight = weight + item.measurement.getWeightKg();


                } else {

                    weight = weight + item.measurement.getWeightPound();
                }
                // weight validation
                if (weight == null || weight.length() <= 0
                        || !(Double.valueOf(weight) > 0)) {

                    weight = "-";
                }

                String bmi = "";
                bmi = bmi + item.measurement.getBMI();
                // bmi validation
                if (bmi == null || bmi.length() <= 0
                        || !(Double.valueOf(bmi) > 0)) {

                    bmi = "-";
                }

                holder.date.setText(date);
                holder.time.setText(time);

                if (weight.equals("-")) {
                    holder.weight.setText(weight);
                } else {
                    holder.weight.setText(GewichtCalculations.getCulturedNo(getActivity(),
                            Double.valueOf(weight)));
                }

                if (bmi.equals("-")) {
                    holder.bmi.setText(bmi);
                } else {
                    // BMI uses grouping and one decimal in the app language's locale; in English
                    // 23.456 shows as "23.5".
                    holder.bmi.setText(String.format(Utility.getLocale(Constants.LANGUAGE),
                            "%,.1f", (Double.valueOf(bmi))));
                }
                holder.layout.setOnClickListener(this);

            }

            return row;
        }

        /**
         * Opens the edit screen for the tapped measurement row. The shown code adds no header
         * views, so the ListView position is also the index into mItems.
         */
        @Override
        public void onClick(View v) {
            int index = -1;
            if (v.getId() == R.id.weightListRootLayout) {
                // Getting the current index using the current position.
                index = mScaleList.getPositionForView(v);
            }

            if (index != -1) {
                // Get the measurement of the clicked row.
                final ScaleMeasurement weightMeasurmnet = mItems.get(index).measurement;
                // Global flags are set before launching the edit screen. The result returns to the
                // activity under request code SCALE_UPDATE_RECORD, not to this fragment.
                Constants.IS_NEW_TASK = true;
                Constants.activityContext = getActivity();
                Intent intent = new Intent(getActivity(),
                        WeightUpdateData.class);
                intent.putExtra("isUpdatedRecord", true);
                intent.putExtra("id", weightMeasurmnet.getScaleMeasurementID());

                intent.putExtra("orientation", 0);
                // dataListPosition returns with the result and tells onActivityResult which row to
                // update or remove.
                intent.putExtra("dataListPosition", index);
                intent.putExtra("currentPosition",currentPosition);


                getActivity().startActivityForResult(intent, RequestIdentifier.SCALE_UPDATE_RECORD);
            }
        }


    }

    /**
     * Cached child views of a measurement row, kept as the row's tag for reuse.
     */
    static class WeightItemHolder {
        LinearLayout layout;
        TextView date;
        TextView time;
        TextView weight;
        TextView bmi;
        LinearLayout layoutArrow;
    }


    /**
     * Loads a batch of overview records in the background. On completion it appends them and, when
     * requestFrom allows, shows either the remembered record or currentPosition; an empty batch
     * undoes the step that asked for it.
     */
    private class FetchWeightMeasurementTask extends
            SHCThreading<MeasurementParam, Void, ArrayList<ScaleMeasurement>> {

        @Override
        public void onPreExecute() {

        }

        @Override
        public ArrayList<ScaleMeasurement> doInBackground(
                MeasurementParam... params) {
            // Returns null when the helper is missing, which onPostExecute handles like an empty
            // result.
            ArrayList<ScaleMeasurement> gewichtMeasurements = null;
            if (mGewichtDataHelper != null) {
                 gewichtMeasurements = mGewichtDataHelper
                        .getScaleMeasurmentListByMeasurementTime(
                                params[0].getId(),
                                params[0].getMeasurementTime(),
                                params[0].getLimit());
            }

            return gewichtMeasurements;
        }

        @Override
        public void onPostExecute(ArrayList<ScaleMeasurement> result) {

            if (result != null && result.size() > 0) {
                // The batch is appended after the rows already loaded, so the list stays newest
                // first as long as each batch is older than the rows already in it.
                mWeightMeasurementList.addAll(result);

                if (requestFrom == com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.OVERVIEW
                        .getValue()
                        || requestFrom == com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.BOTH
                        .getValue()) {

                    if (overViewCurrentMeasurementId == -1) {
                        setInitialData(currentPosition);
                    } else {
                        // Each non-matching entry before the match calls
                        // setInitialData(currentPosition); the matching entry's index is shown
                        // last.
                        for(ScaleMeasurement measurement:mWeightMeasurementList) {
                            if (measurement.getScaleMeasurementID() == overViewCurrentMeasurementId) {
                                setInitialData(mWeightMeasurementList.indexOf(measurement));
                                break;
                            } else {
                                setInitialData(currentPosition);
                            }
                        }
                    }
                }
            } else {
                disablePreviousButton();
                // Cancels the increment from onPreviousClick so that the position points at a
                // loaded record again.
                currentPosition--;
            }
            enableDisableArrows();
            if(mWeightMeasurementList.size()<=0)
            hideTextViewForNoData();
            // The request source is used only once, by this completion.
            requestFrom = -1;
        }
    }

	/**
	 * Loads the period slices for the active mode, rebuilds the lists and the picker, picks the
	 * period to show and then loads that period's graph.
	 */
	private class FetchGraphMeasurementTask extends SHCThreading<String[], Void, ArrayList<GraphData>> {

		@Override
		public void onPreExecute() {
		}

		// params[0] holds the start date and the end date
		@Override
		public ArrayList<GraphData> doInBackground(String[]... params) {
			// Callers pass either a one-row String[][] or a plain String[] that varargs wraps, so
			// params[0] is always {currentGraphType, currentGraphModeText}.
			if (mGewichtDataHelper != null) {
				return mGewichtDataHelper.getScaleGraphHeaderRanges(Constants.USER_ID, params[0][0], params[0][1]);
			}
			return null;
		}

		@Override
		public void onPostExecute(ArrayList<GraphData> result) {

			// All four mode lists are emptied; below only the active mode's list is refilled.
			if (graphDateClassesForDay == null) {
				graphDateClassesForDay = new ArrayList<GraphDateClass>();
			}
			else{
				graphDateClassesForDay.clear();
			}

			if (graphDateClassesForWeek == null) {
				graphDateClassesForWeek = new ArrayList<GraphDateClass>();
			}
			else{
				graphDateClassesForWeek.clear();
			}

			if (graphDateClassesForMonth == null) {
				graphDateClassesForMonth = new ArrayList<GraphDateClass>();
			}
			else{
				graphDateClassesForMonth.clear();
			}

			if (graphDateClassesForYear == null) {
				graphDateClassesForYear = new ArrayList<GraphDateClass>();
			}
			else{
				graphDateClassesForYear.clear();
			}

			arrSpinnerGraphDate.clear();


			if (result != null && result.size() > 0) {
				String logs;
				ArrayList<String> graphDataLabel = mGewichtDataHelper.getWeightDates(Constants.USER_ID);


				if (graphDataLabel != null){
					logs="Graph : FetchGraphMeasurementTask : Prepare label Graph data"+new Gson().toJson(graphDataLabel);}
				else
					logs = "Graph : FetchGraphMeasurementTask : Prepare label Graph data is null";

				utilities.writeDetailLogs(log,getActivity(),TAG,logs,true);

				ArrayList<GraphDateClass> arrGraphDateModes = new ArrayList<GraphDateClass>();

				// Slices run from the date of the first header row up to now, with the stored
				// weight dates passed in to the label helper.
				arrGraphDateModes.addAll(GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, result.get(0).getDate(),
						Constants.getDateFormatting(Calendar.getInstance().getTime(),
								com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false),graphDataLabel));

				// Added in reverse of the helper's order, so index 0 of the mode list and the
				// picker is the helper's last slice.
				for (int i = arrGraphDateModes.size() - 1; i > -1; i--) {

					if (currentGraphModeText.equals("Day")) {
						graphDateClassesForDay.add(arrGraphDateModes.get(i));
					}
					else if (currentGraphModeText.equals("Week")) {
						graphDateClassesForWeek.add(arrGraphDateModes.get(i));
					}
					else if (currentGraphModeText.equals("MONTH")) {

						graphDateClassesForMonth.add(arrGraphDateModes.get(i));
					}
					else if (currentGraphModeText.equals("Year")) {

						graphDateClassesForYear.add(arrGraphDateModes.get(i));
					}
					arrSpinnerGraphDate.add(arrGraphDateModes.get(i));

				}

				requireActivity().runOnUiThread(() -> shcDataPickerDialog.refreshValues(arrSpinnerGraphDate,tvWeightPeriodChanger));

				// if data not present in graph and datalist
				// set the currently selected graph tab to last always

				if (isNoDataForGraphAndDatalist) {
					lastSelectedTab = arrGraphDateModes.size() - 1;
				}
				// if graph and datalist reset after add,delete or update
				// keep the selected tab unless it is out of range

				else if (isRecordUpdatedForGraphAndDatalist || isRecordDateUpdated) {
					// The selected period is kept unless it is beyond the number of slices.
					if (lastSelectedTab > arrGraphDateModes.size()) {
						lastSelectedTab = arrGraphDateModes.size() - 1;
					}
				}
				// otherwise select the last tab
				else {
					lastSelectedTab = arrGraphDateModes.size() - 1;
				}
				// fillData waits 50 ms on a Handler bound to this thread, which lets the picker
				// refresh posted above run first.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						isGraphReset = true;
						setGoalUnitAndValue();
						fillData(currentSelectedGraph);
					}
				}, 50);

				isNoDataForGraphAndDatalist = false;

			}
			else {
				// With no slices: the graph shows empty axes, the period label is blanked, and the
				// overview shows the placeholder.
				isNoDataForGraphAndDatalist = true;
				lastSelectedTab = 0;

				graphDatas.clear();

				emptyGraphViewData();
				tvWeightPeriodChanger.setText("");
				shcDataPickerDialog.refreshValues(arrSpinnerGraphDate,tvWeightPeriodChanger);
				hideTextViewForNoData();
			}
		}
	}

	/**
	 * Loads the points of one series and period. onPostExecute rebuilds the X and Y axes from
	 * them, or draws the empty graph.
	 */
	private class FetchGraphDataTask extends SHCThreading<GraphDataClass, Void, ArrayList<GraphData>> {

		@Override
		public void onPreExecute() {
		}

		/**
		 * The request, stored so onPostExecute can pass the period type to the axis builders; it
		 * is set only when the helper exists.
		 */
		private GraphDataClass graphData = null;

		@Override
		public ArrayList<GraphData> doInBackground(GraphDataClass... params) {
			if (mGewichtDataHelper != null) {
				graphData = params[0];
				ArrayList<GraphData> arrGraphData = mGewichtDataHelper
						.getChartGraphData(params[0].getType(), params[0].getCurrentGraphMode(), params[0].getGraphType(),
								params[0].getStartDate(), params[0].getEndDate());
				return arrGraphData;
			}
			return null;
		}

		@Override
		public void onPostExecute(ArrayList<GraphData> result) {

			if (graphDatas == null) {
				graphDatas = new ArrayList<GraphData>();
			}
			graphDatas.clear();

			utilities.writeDetailLogs(log, requireContext(), TAG, "Detailed Logs : FetchGraphDataTask onPostExecute data " + new Gson().toJson(result), true);


				if (result != null && result.size() > 0) {
					graphDatas.addAll(result);
					isGraphReset = true;
					// The X labels must be built first, because setYAxisLabels ends with
					// setGraphViewProperty, which draws graphDataArr.
					setXAxisLabels(graphDatas, graphData.getType());
					setYAxisLabels(graphDatas, graphData.getType());
				}

			else {

					utilities.writeDetailLogs(log,requireContext() , TAG, "Detailed Logs : FetchGraphDataTask onPostExecute No data " , false);
				// Treated like an empty period: the next period fetch selects the last period
				// again.
				isNoDataForGraphAndDatalist = true;
				lastSelectedTab = 0;

				graphDatas.clear();

					isTargetLineDisplay = false;
				emptyGraphViewData();
			}
		}
	}

	/**
	 * Counts the measurements in the selected slice. A non-zero count loads its rows; zero removes
	 * all measurement rows.
	 */
	private class FetchCountOfWeightMeasurementTaskForDatalistByDate
			extends SHCThreading<GraphDateClass, Void, Integer> {

		@Override
		public void onPreExecute() {
		}

		GraphDateClass graphDateClass = null;

		@Override
		public Integer doInBackground(GraphDateClass... params) {
			Integer result = 0;
			if (mGewichtDataHelper != null) {
				// The range is copied for the row load. An empty start or end gives a count of 0
				// and no query.
				graphDateClass = new GraphDateClass();
				graphDateClass.setStartDate(params[0].getStartDate());
				graphDateClass.setEndDate(params[0].getEndDate());
				String mStartDate = params[0].getStartDate();
				String mEndDate = params[0].getEndDate();
				if (mStartDate != null && mEndDate != null && !mStartDate.equals("") && !mEndDate.equals("")) {
					result = mGewichtDataHelper.countScaleMeasurmentsFromStartDateToEndDate(mStartDate, mEndDate);
				}
			}
			return result;
		}

		@Override
		public void onPostExecute(Integer result) {

			// Kept so that the row load can remove the footer once all rows are in.
			datalistTotalMeasurements = result;
			if (datalistTotalMeasurements > 0) {
				FetchWeightMeasurementInitialTaskForDatalist fetchWeightMeasurementInitialTaskForDatalist = new FetchWeightMeasurementInitialTaskForDatalist();
				fetchWeightMeasurementInitialTaskForDatalist.execute(graphDateClass);

			} else {
				clearWeightItems();
			}
		}
	}

	/**
	 * Reloads every record in a date range into the overview list, replacing its contents, and
	 * keeps the remembered record on screen when it is in the result.
	 */
	private class FetchWeightMeasurementTaskBetweenDates
			extends SHCThreading<GraphDateClass, Void, ArrayList<ScaleMeasurement>> {

		@Override
		public void onPreExecute() {
		}

		@Override
		public ArrayList<ScaleMeasurement> doInBackground(GraphDateClass... params) {
			if (mGewichtDataHelper != null) {
				ArrayList<ScaleMeasurement> mMeasurementList = mGewichtDataHelper
						.getScaleMeasurmentListFromStartDateToEndDate(params[0].getStartDate(), params[0].getEndDate());
				return mMeasurementList;
			}
			return null;
		}

		@Override
		public void onPostExecute(ArrayList<ScaleMeasurement> result) {
			if (result != null && result.size() > 0) {
				int loadedCount = result.size();

				if (mWeightMeasurementList == null) {
					mWeightMeasurementList = new ArrayList<>();
				}
				mWeightMeasurementList.clear();
				mWeightMeasurementList.addAll(result);

				// if the overview measurement is in the list, show the first entry
				boolean measurementFound = false;
				for (ScaleMeasurement scaleMeasurement : mWeightMeasurementList) {
					if (scaleMeasurement.getScaleMeasurementID() == overViewCurrentMeasurementId) {
						currentPosition = 0;
						setInitialData(currentPosition);
						measurementFound = true;
						break;
					}
				}
				// When the remembered record is gone, the position moves one step toward newer and
				// is clamped to the list. Example: position 5 with 4 rows becomes 4, then is
				// clamped to 3.
				if (!measurementFound) {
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
				// An empty range means no records remain, so the total count becomes 0 and both
				// arrows hide.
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
	 * Appends one slice's records as list rows. Once the measurement rows reach
	 * datalistTotalMeasurements the footer is removed. Example: with 12 counted and 14 rows, 14 -
	 * 2 >= 12, so the footer goes.
	 */
	private class FetchWeightMeasurementTaskForDatalistByDate
			extends SHCThreading<GraphDateClass, Void, ArrayList<ScaleMeasurement>> {

		@Override
		public void onPreExecute() {
		}

		@Override
		public ArrayList<ScaleMeasurement> doInBackground(GraphDateClass... params) {
			if (mGewichtDataHelper != null) {
				String mStartDate = params[0].getStartDate();
				String mEndDate = params[0].getEndDate();

				// An empty or missing start or end date skips the query and yields no rows.
				if (mStartDate != null && mEndDate != null && !mStartDate.equals("") && !mEndDate.equals("")) {
					ArrayList<ScaleMeasurement> mMeasurementList = mGewichtDataHelper
							.getScaleMeasurmentListFromStartDateToEndDate(mStartDate, mEndDate);
					return mMeasurementList;
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(ArrayList<ScaleMeasurement> result) {
			if (result != null && result.size() > 0) {
				for (ScaleMeasurement scaleMeasurement : result) {
					mWeightItems.add(new WeightItem(scaleMeasurement, WeightItem.LIST));
				}
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mAdapter.notifyDataSetChanged();
					}
				});
				if (mWeightItems.size() - 2 >= datalistTotalMeasurements) {
					mScaleList.removeFooterView(mDatalistFooterview);
				}

			}
		}
	}

	/**
	 * Replaces the measurement rows with the selected slice's records. An empty result leaves only
	 * the overview and header rows.
	 */
	private class FetchWeightMeasurementInitialTaskForDatalist
			extends SHCThreading<GraphDateClass, Void, ArrayList<ScaleMeasurement>> {

		@Override
		public void onPreExecute() {
		}

		@Override
		public ArrayList<ScaleMeasurement> doInBackground(GraphDateClass... params) {
			if (mGewichtDataHelper != null && params[0].getStartDate() != null && params[0].getEndDate() != null
					&& !params[0].getStartDate().equals("") && !params[0].getEndDate().equals("")) {
				return mGewichtDataHelper
						.getScaleMeasurmentListFromStartDateToEndDate(params[0].getStartDate(), params[0].getEndDate());
			}
			return null;
		}

		@Override
		public void onPostExecute(ArrayList<ScaleMeasurement> result) {
			// Rows are cleared before the null check, so a failed or empty load also empties the
			// list.
			clearWeightItems();
			if (result != null && result.size() > 0) {
				addWeightItems(result);
			}
		}
	}



}
