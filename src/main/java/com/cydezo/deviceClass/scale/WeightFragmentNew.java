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

public class WeightFragmentNew extends Fragment implements View.OnClickListener {

	private static final String TAG = "WeightFragmentNew";
	private static boolean isDialogAlreadyOpen;
	private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);

	private final String BODY_FAT = "Bodyfat";
	private final String BMI = "BMI";
	private final String WEIGHT = "Weight";
	private final String WATER = "Water";
	private final String MUSCLE = "Muscle";
	private final int OVERVIEW_RECORDS_LIMIT = 10;
	private final int GRAPHWEEK = 1;
	private final int GRAPHDAY = 0;
	private final int GRAPHMONTH = 2;
	private final int GRAPHYEAR = 3;

	private final int GRAPHNONE = -1;

	private View weightFragment = null;
	private ListView mScaleList;
	private LinearLayout llHeaderView = null;
	private LinearLayout mDataHeaderLayout;
	private TextView tvWeightDataListWeightUnit = null;

	boolean isDayMode;
	boolean isTargetLineDisplay;

	private BleApi mBleApi = null;

	private DeviceClientRelationship scaleToConnect = new DeviceClientRelationship();

	private int overViewCurrentMeasurementId = -1;

	private SHCProgressIndicatorView shcWeightProgressIndicatorView;

	private Typeface robotoCondensedRegular;

	private WeightListAdapter mAdapter;

	private List<WeightItem> mWeightItems = new ArrayList<>();

	private GewichtDataHelper mGewichtDataHelper = null;

	private Handler mHandler = new Handler();
	private final Handler handler = new Handler();
	private Runnable runnable = null;

	private float multiplicationFactor = 0.0F;
	private SHCTextView txtWeightTargetDesc;

	private SHCTextView tvGoalSelectedTitle;
	private SHCTextView tvGoalSelectedValue;
	private SHCTextView tvGoalValue;
	private SHCTextView tvWeightPeriodChanger;

	private LinearLayout mOverviewLayout;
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

	private ArrayList<GraphData> graphDatas = new ArrayList<>();
	ArrayList<GraphDataKT> graphDataArr;
	GraphView weightGraphView;

	private Utilities utilities;
	private SHCDataPickerDialog shcDataPickerDialog;
	private int currentPosition = 0;
	int xGapCalculate = 0;

	private float achieved = 0.0F;
	private SHCTextView tvCurrentTargetWeight;

	private int selectedPeriodPos;
	private int selectedValuePos;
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
	private double userWeight = 0.0;
	private double userTargetWeight = 0.0;
	private String strLastTimestamp = "";
	private ArrayAdapter<String> spinnerGraphTypeAdapter = null;
	private Spinner spinnerWeightGraphType = null;
	private String[] mGraphType = new String[4];
	private String[] mGraphMode = new String[4];
	private ArrayList<GraphDateClass> graphDateClassesForDay = null;
	private ArrayList<GraphDateClass> graphDateClassesForWeek = null;
	private ArrayList<GraphDateClass> graphDateClassesForMonth = null;
	private ArrayList<GraphDateClass> graphDateClassesForYear = null;
	private String currentSelectedGraph = "Weight";
	private String currentGraphModeText = "Week";
	private String currentGraph = "Week";
	private String currentGraphType = "Day";
	private int currentGraphMode = -1;
	private int lastSelectedTab = 0;
	private boolean isGraphReset = true;
	private SharedPreferences sharedPreferences = null;
	private int[] bmiBodyfatColors = new int[4];
	private int[] waterMuscleColors = new int[3];
	private int[] bmiBodyfatImages = new int[4];
	private int[] waterMuscleImages = new int[3];
	private boolean isFirstTime = true;
	private boolean isFirstTimeLiveWeight = true;

	/**
	 * One row of the scale list: the single OVERVIEW row and LIST_HEADER row carry no measurement,
	 * and each LIST row carries one ScaleMeasurement.
	 */
	private class WeightItem implements Comparable<WeightItem> {
		public static final int OVERVIEW = 0;
		public static final int LIST_HEADER = 1;
		public static final int LIST = 2;
		public static final int NUMBER_OF_VIEWS = 3;
		/**
		 * Two rows (OVERVIEW and LIST_HEADER) are always present before any measurement row.
		 */
		public static final int DEFAULT_SIZE = 2;

		public int viewType;
		public ScaleMeasurement measurement;

		public WeightItem(ScaleMeasurement measurement, int viewType) {
			this.measurement = measurement;
			this.viewType = viewType;
		}

		@Override
		public int compareTo(WeightItem weightItem) {
			if (weightItem.viewType == LIST) {
				// Positive when the argument is newer than this item, so sorting puts the newest
				// measurement first; an argument that is not a LIST row (OVERVIEW or LIST_HEADER)
				// always compares as 1. Timestamps are divided down to seconds before subtracting
				// so the difference fits in an int: 1,700,000,000,000 ms and 1,699,999,940,000 ms
				// give 1,700,000,000 - 1,699,999,940 = 60.
				return (int)((weightItem.measurement.getMeasurementTimeStamp() / 1000) - (measurement.getMeasurementTimeStamp() / 1000));
			}
			return 1;
		}
	}

	/**
	 * Cursor for fetching the next batch of measurements: the id and time of the oldest loaded
	 * measurement plus how many to fetch.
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

	private int currentTab = 0;
	private ImageView ivWHOInfoScreen = null;
	String strWeightGraphData;
	ArrayList<WeightGraphDataKT> arrWeightGraphData;
	int graphYGap;
	int graphMinRange;
	int graphMaxRange;

	private ArrayList<ScaleMeasurement> mWeightMeasurementList = new ArrayList<ScaleMeasurement>();
	private View mDatalistFooterview = null;
	private int datalistTotalMeasurements = 0;
	private int requestFrom = -1;
	private int noOfMeasurements = 0;
	private LinearLayout lllayoutTargetWeight = null;
	private ImageView ivBMIPercentage = null;
	private ImageView ivBodyfatPercentage = null;
	private ImageView ivWaterPercentage = null;
	private ImageView ivMusclePercentage = null;
	private boolean isRecordUpdatedForGraphAndDatalist = false;
	private boolean isRecordDateUpdated = false;
	private boolean isNoDataForGraphAndDatalist = true;

	private ArrayList<GraphDateClass> arrSpinnerGraphDate = new ArrayList<GraphDateClass>();
	int stepSkipFromX = 0;



	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
		weightFragment = layoutInflater.inflate(R.layout.scale_fragment, viewGroup, false);
		// The fragment locks the hosting activity to portrait.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		SHCActivityKt.configureWindow(requireContext(),getActivity().getWindow(), Enumeration.WindowColor.MAIN_BG_BLUEGRAY);

		// BleApi is requested only on devices with Bluetooth LE. If BLE is disabled or
		// unsupported, mBleApi stays null; the null checks in onPause and onResume cover this
		// case.
		if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			try {
				mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
				// Mode 2 is set while this screen is shown; onPause sets it back to 0.
				mBleApi.setScaleDataTransferMode(2);
			} catch (BleNotEnableException e) {
				log.error("Ble feature is not enabled." + e.getMessage());
			} catch (BleNotSupportedException e) {
				log.error("Ble feature is not supported. " + e.getMessage());
			}
		}

		// The order matters: initVariables creates the helpers and the fixed header rows, and
		// loadData then builds the adapter over mWeightItems.
		initVariables();
		initializeConnectionStatusVariables();
		initializeDataListingVariables();
		loadData();

		return weightFragment;
	}

	public void initVariables() {

		utilities = new Utilities();

		multiplicationFactor = getMultiplicationFactor();

		mGewichtDataHelper = new GewichtDataHelper(getActivity());

		sharedPreferences = getActivity().getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);
		robotoCondensedRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/inter_regular.ttf");

		// The OVERVIEW and LIST_HEADER rows are added first, so they keep positions 0 and 1 ahead
		// of any measurement rows.
		mWeightItems.add(new WeightItem(null, WeightItem.OVERVIEW));
		mWeightItems.add(new WeightItem(null, WeightItem.LIST_HEADER));
		mScaleList = (ListView) weightFragment.findViewById(R.id.scaleList);
	}

	public void loadData() {

		// The footer is added before setAdapter is called.
		mScaleList.addFooterView(mDatalistFooterview);
		mAdapter = new WeightListAdapter(getActivity(), mWeightItems);

		mAdapter.notifyDataSetChanged();
		mScaleList.setAdapter(mAdapter);

		mScaleList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Show the data grid header only once the overview row has scrolled away
				if (firstVisibleItem > 0) {
					mDataGridHeader.setVisibility(View.VISIBLE);
					ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mScaleList.getLayoutParams();
					// The 20 px top margin is set on the layout params object but no layout
					// request follows here, so it takes effect on the next layout pass.
					p.setMargins(0, 20, 0, 0);
				} else {
					mDataGridHeader.setVisibility(View.GONE);
				}
			}
		});

		requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.BOTH.getValue();
		WeightUpdateData mWeightUpdateData = new WeightUpdateData();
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

	private void openDeviceScreen() {
		Intent intent = new Intent(requireActivity(), ActivityMyDevicesCategory.class);
		intent.putExtra("deviceScreenClass", Enumeration.DeviceScreenClass.Scale.getDeviceClass());
		startActivity(intent);
	}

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
		// With no measurements there is nothing to step to, so both arrows are disabled and the
		// position is left unchanged.
		if (mWeightMeasurementList == null || mWeightMeasurementList.size() <= 0) {
			disableNextButton();
			disablePreviousButton();
		} else {
			// "Previous" moves to an older measurement, and the list runs newest first, so the
			// index increases.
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
				new FetchWeightMeasurementTask().execute(mMeasurementParam);
			} else {

				setInitialData(currentPosition);
				enableDisableArrows();

				if(isClicked) {
					if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
						if (currentPosition >= 0 && currentPosition < mWeightMeasurementList.size()) {

							int tempTab = 0;
							ScaleMeasurement recentScaleMeasurement = mWeightMeasurementList.get(currentPosition);

							// These comparisons are case-sensitive: only "Day", "Week", "MONTH"
							// and "Year" match. Any other value of currentGraph leaves tempTab at
							// 0.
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

			}

		}

	}

	/**
	 * @param isClicked if {@code true} the current position in the measurement list is moved to the next measurement
	 * */
	private void onNextClick(boolean isClicked) {
		if (isClicked) {
			// "Next" moves to a newer measurement, so the index decreases toward 0, the newest.
			currentPosition--;
		}

		// A click on the newest measurement drives the index to -1, so it is put back to 0 without
		// reloading the overview.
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
			// This keeps currentPosition from ever staying negative.
			currentPosition = 0;
		}

		// Runs on both branches so the arrows always match the final position.
		enableDisableArrows();


	}

	@Override
	public void onPause() {
		super.onPause();

		if (mBleApi != null) {

			// Mode 0 is restored when the fragment leaves the foreground; onResume sets it back to
			// 2.
			mBleApi.setScaleDataTransferMode(0);
		}

		// Unregistering here pairs with the register call at the end of onResume, so notifications
		// are only received while the fragment is resumed.
		BleApi.getNotificationInstance().unregister(this);

	}


	private void callGetScale() {
		handler.post(runnable);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(getActivity() != null) {
			// Reset on every resume so the next live weight is again handled as the first one.
			isFirstTimeLiveWeight = true;
			if (mGewichtDataHelper == null) {
				mGewichtDataHelper = new GewichtDataHelper(getActivity());
			}

			if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				// Device support BLE
				try {
					// getInstance may have failed in onCreateView (BLE off at that time), so it is
					// retried on every resume.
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

			setConnectionStatus();
			setLastConnectedDeviceTextViewWidth();
			setGoalUnitAndValue();
			setGraphViewProperty();
			updateGoalStatus();
		}
		// This runs even when getActivity() is null, so it always pairs with the unregister call
		// in onPause.
		BleApi.getNotificationInstance().register(this);
	}



}
