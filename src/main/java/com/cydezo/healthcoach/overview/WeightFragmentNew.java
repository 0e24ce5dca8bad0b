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
import com.cydezo.util.BleApi;
import com.cydezo.util.Enumeration;
import com.cydezo.util.GraphDateClass;
import com.cydezo.util.Utilities;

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

/*
 * Fragment showing the weight overview, the measurement data list and the
 * previous/next navigation between measurements.
 */
public class WeightFragmentNew extends Fragment implements View.OnClickListener {

	private static final String TAG = WeightFragmentNew.class.getSimpleName();
	private ImageButton addRecord;
	private Double[] dateLabels;
	private WeightListAdapter mAdapter;
	private LinearLayout mDataGridHeader;
	private LinearLayout mDataHeaderLayout;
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
	private Handler mHandler = new Handler();
	private double userBmiData = 0.0;
	private double userWaterData = 0.0;
	private double userMuscleData = 0.0;
	private double userBodyFatData = 0.0;
	private double userWeight = 0.0;
	private String strLastTimestamp = "";
	private LinearLayout graphLayout = null;
	private XYMultipleSeriesDataset mDataset = null;
	private XYMultipleSeriesRenderer mRenderer = null;
	private GraphicalView mChart = null;
	private TimeSeries mCurrentSeries = null;
	private XYSeriesRenderer mSeriesRenderer = null;

	private float multiplicationFactor = 0;

	private ArrayAdapter<String> spinnerGraphModeAdapter = null;
	private ArrayAdapter<String> spinnerGraphTypeAdapter = null;
	private CenteringTabLayout mTabLayout = null;
	private Spinner spinnerWeightGraphMode = null;
	private Spinner spinnerWeightGraphType = null;
	private String[] mGraphType = new String[4];
	private String[] mGraphMode = new String[4];
	private ArrayList<GraphData> graphDatas = new ArrayList<>();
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
	private int currentTab = 0;
	private boolean isGraphReset = true;
	private boolean isNotificationReceived = false;
	private ArrayList<ScaleMeasurement> mWeightMeasurementList = new ArrayList<>();

	private View mDatalistFooterview = null;
	private int datalistTotalMeasurements = 0;
	private int currentPosition = 0;

	private SharedPreferences sharedPreferences = null;
	private int requestFrom = -1;
	private int noOfMeasurements = 0;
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
	private boolean isFirstTime = true;
	private BleApi mBleApi = null;

	private boolean isFirstTimeLiveWeight = true;
	private DeviceClientRelationship scaleToConnect = new DeviceClientRelationship();
	private int overViewCurrentMeasurementId = -1;
	private boolean isRecordUpdatedForGraphAndDatalist = false;
	private List<WeightItem> mWeightItems = new ArrayList<WeightItem>();
	private boolean isRecordDateUpdated = false;
	private boolean isNoDataForGraphAndDatalist = true;
	private ImageView imgScrollToTop = null;

	public WeightFragmentNew() {
	}

	/**
	 * WeightItem is one row of the weight list. Its viewType is OVERVIEW, LIST_HEADER or LIST, and
	 * only LIST rows carry a measurement.
	 */
	private class WeightItem implements Comparable<WeightItem> {
		public static final int OVERVIEW = 0;
		public static final int LIST_HEADER = 1;
		public static final int LIST = 2;
		public static final int NUMBER_OF_VIEWS = 3;
		public static final int DEFAULT_SIZE = 2;


		public ScaleMeasurement measurement;
		public int viewType;

		public WeightItem(ScaleMeasurement measurement, int viewType) {
			this.measurement = measurement;
			this.viewType = viewType;
		}

		@Override
		public int compareTo(WeightItem weightItem) {
			// Only a LIST item is ordered by time: newer measurements sort first, because the
			// other item's timestamp is subtracted from this one's. Against OVERVIEW or
			// LIST_HEADER this always returns 1, so the fixed head items are not reordered by
			// timestamp.
			if (weightItem.viewType == LIST)
				return (int) ((weightItem.measurement.getMeasurementTimeStamp() / 1000) - (this.measurement.getMeasurementTimeStamp() / 1000));
			else
				return 1;
		}

	}

	/**
	 * MeasurementParam holds the paging request for the fetch task: the id and time of the last
	 * loaded record, and how many older records to load.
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
		weightFragment = inflater.inflate(R.layout.scale_fragment, container, false);
		// The fragment locks the activity to portrait while it is shown.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		initDecimalFormat(true);
		// BleApi is only set up on devices that report BLE. If enabling fails, or if BLE is
		// absent, mBleApi stays null.
		if (getActivity().getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
			try {
				mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
				// Scale transfer mode 2 is set whenever BleApi is obtained.
				mBleApi.setScaleDataTransferMode(2);
			} catch (BleNotEnableException e) {
				log.error("Ble feature is not enabled." + e.getMessage());
				e.printStackTrace();
			} catch (BleNotSupportedException e) {
				log.error("Ble feature is not supported. " + e.getMessage());
				e.printStackTrace();
			}
		}
		multiplicationFactor = getMultiplicationFactor();
		mGewichtDataHelper = new GewichtDataHelper(getActivity());
		sharedPreferences = getActivity().getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);
		mDigitalTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/digital-7.ttf");
		initializeStatusColors();
		initializeConnectionStatusVariables();
		initializeDataListingVariables();
		// These two items must stay at indexes 0 and 1. The click handler and the "position - 2"
		// offset depend on this order.
		mWeightItems.add(new WeightItem(null, WeightItem.OVERVIEW));
		mWeightItems.add(new WeightItem(null, WeightItem.LIST_HEADER));
		mScaleList = (ListView) weightFragment.findViewById(R.id.scaleList);
		// The footer is added before setAdapter, which keeps footer support on list
		// implementations that require this order.
		mScaleList.addFooterView(mDatalistFooterview);
		mFooterButton.setVisibility(View.GONE);
		mLayoutWhite.setVisibility(View.VISIBLE);
		mScaleList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The sticky grid header is only shown once the first row, which is the overview,
				// has scrolled away. The scroll-to-top image stays hidden in both branches.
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
				// Positions 0 and 1 hold the overview and list header items. The guard only opens
				// an edit screen for positions above 2.
				if (position > 2) {
					ScaleMeasurement measurement = mWeightItems.get(position).measurement;
					// These static fields are set before the edit activity starts and are read
					// elsewhere.
					Constants.IS_NEW_TASK = true;
					Constants.activityContext = getActivity();
					Intent intent = new Intent(getActivity(), WeightUpdateData.class);
					intent.putExtra("isUpdatedRecord", true);
					intent.putExtra("id", measurement.getScaleMeasurementID());
					intent.putExtra("orientation", 0);
					// The data list position is given relative to the two fixed head items. For
					// example, list position 5 is sent as 3.
					intent.putExtra("dataListPosition", position - 2);
					intent.putExtra("currentPosition", currentPosition);
					// The result arrives with request code 1002 at the hosting activity, not at
					// this fragment, because the activity starts the edit screen.
					getActivity().startActivityForResult(intent, 1002);
				}
			}
		});
		// Each new view starts by requesting data for both targets.
		requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
		Utilities.updateToolbar(getActivity(), 0);
		return weightFragment;
	}

	@Override
	public void onClick(View view) {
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

	private void onPreviousClick(boolean isUserClick) {
		// With no loaded measurements, there is nothing to step through, so both arrows are
		// disabled.
		if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
			if (isUserClick) {
				// currentPosition counts from newest, at index 0, toward older records. Previous
				// therefore moves to a higher index.
				currentPosition++;
			}
			int tabIndex = 0;
			// Once the index passes the last loaded record, no data is shown yet. The task loads
			// up to OVERVIEW_RECORDS_LIMIT older records, keyed by the id and time of the last
			// loaded record.
			if (currentPosition > mWeightMeasurementList.size() - 1) {
				// past the loaded records: fetch the next older ones
				MeasurementParam param = new MeasurementParam();
				ScaleMeasurement lastMeasurement = mWeightMeasurementList.get(mWeightMeasurementList.size() - 1);
				param.setId(lastMeasurement.getScaleMeasurementID());
				param.setMeasurementTime(lastMeasurement.getMeasurementTime());
				param.setLimit(OVERVIEW_RECORDS_LIMIT);
				requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
				new FetchWeightMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
			} else {
				setInitialData(currentPosition);
				enableDisableArrows();
				if (isUserClick && mWeightMeasurementList != null && mWeightMeasurementList.size() > 0
						&& currentPosition >= 0 && currentPosition < mWeightMeasurementList.size()) {
					ScaleMeasurement measurement = mWeightMeasurementList.get(currentPosition);
					// These checks compare references with ==, so they only match interned
					// literals. "MONTH" differs in case from the other labels, which are written
					// as "Week", "Day" and "Year".
					if (currentGraph == "Day") {
						tabIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, measurement.getMeasurementTime());
					} else if (currentGraph == "Week") {
						tabIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, measurement.getMeasurementTime());
					} else if (currentGraph == "MONTH") {
						tabIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, measurement.getMeasurementTime());
					} else if (currentGraph == "Year") {
						tabIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, measurement.getMeasurementTime());
					}
					// The tab is only switched when the measurement falls under a different graph
					// label. The switch is posted 200 ms later, and the posted run checks the tab
					// count again before selecting.
					if (tabIndex != currentTab) {
						currentTab = tabIndex;
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								log.info(TAG + " onPreviousClick- currentTab:" + currentTab + "/" + mTabLayout.getTabCount());
								if (currentTab < mTabLayout.getTabCount() && mTabLayout.getTabCount() > 0) {
									// A label index below zero is clamped to the first tab before
									// it is selected.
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
			}
		} else {
			disableNextButton();
			disablePreviousButton();
		}
	}

	private void onNextClick(boolean isUserClick) {
		if (isUserClick) {
			// Next moves toward newer records, to a lower index. Going below 0 resets
			// currentPosition to 0 and skips setInitialData, so the newest record stays shown.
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
		// Arrow state is refreshed on every call, including when the position was clamped.
		enableDisableArrows();
	}

}
