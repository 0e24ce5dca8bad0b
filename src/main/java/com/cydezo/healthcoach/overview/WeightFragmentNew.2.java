package com.cydezo.healthcoach.overview;

import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.google.android.material.tabs.TabLayout;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.healthcoach.controls.CenteringTabLayout;
import com.cydezo.util.BleApi;
import com.cydezo.util.GraphDateClass;

import de.elmetix.healthcoach.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeightFragmentNew extends Fragment implements View.OnClickListener {

    private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);
    private LinearLayout mOverviewLayout, mDataHeaderLayout, mGraphLayout;
    private TextView tvModuleName, tvMeasurementTimestamp,
            tvCurrentWeightValue, tvCurrentWeightUnit,
            tvCurrentBMIValue, tvCurrentBMIText,
            tvCurrentBodyfatValue, tvCurrentBodyfatText,
            tvCurrentWaterValue, tvCurrentWaterText,
            tvCurrentMuscleValue, tvCurrentMuscleText,
            tvWeightDataListDate, tvWeightDataListWeightUnit, tvWeightDataListBMI, tvWeightDataListWeightUnitForStickyHeader, tvWeightDataListDateForStickyHeader,
            tvWeightDataListBMIForStickyHeader;

    private ImageView imgWeightPrevious, imgWeightNext;
    private LinearLayout layoutWeightPrevious, layoutWeightNext;
    private ImageButton addRecord;
    private Typeface mDigitalTypeFace;
    private DecimalFormatSymbols newSymbols, oldSymbols;
    private DecimalFormat newDecimalFormat, oldDecimalFormat;
    private GewichtDataHelper mGewichtDataHelper;
    private LinearLayout graphLayout;
    private XYMultipleSeriesDataset mDataset;
    private XYMultipleSeriesRenderer mRenderer;
    private GraphicalView mChart;
    private ArrayAdapter<String> spinnerGraphModeAdapter, spinnerGraphTypeAdapter;
    private CenteringTabLayout mTabLayout;
    private Spinner spinnerWeightGraphMode, spinnerWeightGraphType;
    private String[] mGraphType, mGraphMode;
    private ArrayList<GraphDateClass> graphDateClassesForDay, graphDateClassesForWeek, graphDateClassesForMonth, graphDateClassesForYear;

    private String currentSelectedGraph, currentGraphModeText, currentGraph, currentGraphType;
    private int currentGraphMode, currentTab;
    private boolean isGraphReset;
    private ImageView ivCurrentBMIBackground, ivCurrentBodyfatBackground, ivCurrentWaterBackground, ivCurrentMuscleBackground, ivBMIPercentage, ivBodyfatPercentage, ivWaterPercentage, ivMusclePercentage;
    private boolean isFirstTime;
    private BleApi mBleApi;
    private boolean isFirstTimeLiveWeight;
    private boolean isRecordUpdatedForGraphAndDatalist, isRecordDateUpdated;

    @Override
    public void onPause() {
        super.onPause();
        // mBleApi stays null when the device has no BLE feature or getInstance threw, so the mode
        // reset is skipped in those cases.
        if (mBleApi != null)
            mBleApi.setScaleDataTransferMode(0);
        BleApi.getNotificationInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // This runs on every resume with false, so the format in use before the pause is kept
            // as the old one and the new one picks up any change to the default locale since then.
            initDecimalFormat(false);
            isFirstTimeLiveWeight = true;
            // The flag is cleared before the stored measurements are added, so one return from the
            // live weight screen adds them only once, even if a later resume happens.
            if (Constants.isFromLiveWeightScreen) {
                Constants.isFromLiveWeightScreen = false;
                addMeasurementIntoListAfterLiveWeight(Constants.mInsertedMeasurmentList);
            }
            if (mGewichtDataHelper == null)
                mGewichtDataHelper = new GewichtDataHelper(getActivity());

            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                try {
                    if (mBleApi == null) {
                        mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
                    }
                    if (mBleApi != null) {
                        // Transfer mode 2 is set only while this fragment is resumed. onPause puts
                        // it back to 0, so the two calls must stay paired.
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
            setConnectionStatus();
            setLastConnectedDeviceTextViewWidth();
        }
        // This registers even when getActivity() is null, so it always matches the unregister in
        // onPause.
        BleApi.getNotificationInstance().register(this);
    }

    private void updateViewForStickyHeader() {
        if (getActivity() != null) {
            if (tvWeightDataListDateForStickyHeader != null)
                tvWeightDataListDateForStickyHeader.setText(R.string.Datalist_lblDateTime);
            if (tvWeightDataListBMIForStickyHeader != null)
                tvWeightDataListBMIForStickyHeader.setText(R.string.lbl_BMI);
            if (tvWeightDataListWeightUnitForStickyHeader != null) {
                // Any value other than "Imperial" shows kilograms here, unlike
                // initializeGraphArray, which checks "Metric" and "Imperial" separately.
                if (Constants.METRIC_FORMAT.equals("Imperial"))
                    tvWeightDataListWeightUnitForStickyHeader.setText(R.string.Unit_lb);
                else
                    tvWeightDataListWeightUnitForStickyHeader.setText(R.string.Unit_Kg);
            }

        }
    }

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

    private void updateViewForGraph() {
        // This is skipped while the fragment is detached, because getResources in
        // initializeGraphArray needs an attached activity.
        if (getActivity() != null) {
            initializeGraphArray();
            if (spinnerGraphModeAdapter != null)
                spinnerGraphModeAdapter.notifyDataSetChanged();
            if (spinnerGraphTypeAdapter != null)
                spinnerGraphTypeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Every view is null-checked, so this can be called before the overview views are looked up.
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
     * With true, both the old and new formats are built fresh, so they start out identical. With
     * false, the current new format becomes the old one and a new one is built from the current
     * default locale. This keeps the pre-call format available next to the post-call one. Both use
     * the pattern "#,##0.0" with HALF_UP, so 1234.56 formats as "1,234.6" under English symbols,
     * and 2.05 becomes "2.1" rather than "2.0".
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
            // This hands over the object references rather than copies, so oldDecimalFormat is the
            // very instance that newDecimalFormat held before this call.
            oldSymbols = newSymbols;
            oldDecimalFormat = newDecimalFormat;
            newSymbols = new DecimalFormatSymbols(Locale.getDefault());
            newDecimalFormat = new DecimalFormat("#,##0.0");
            newDecimalFormat.setDecimalFormatSymbols(newSymbols);
            newDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        }
    }

    /**
     * mOverviewLayout must already be inflated. Views missing from it come back null, and the
     * setTypeface and setOnClickListener calls below assume they exist.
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
        // mDigitalTypeFace must be loaded before this method runs, otherwise the value fields get
        // a null typeface.
        tvCurrentWeightValue.setTypeface(mDigitalTypeFace);
        tvCurrentBMIValue.setTypeface(mDigitalTypeFace);
        tvCurrentBodyfatValue.setTypeface(mDigitalTypeFace);
        tvCurrentWaterValue.setTypeface(mDigitalTypeFace);
        tvCurrentMuscleValue.setTypeface(mDigitalTypeFace);
        //set click listeners
        addRecord.setOnClickListener(this);
        layoutWeightPrevious.setOnClickListener(this);
        layoutWeightNext.setOnClickListener(this);
    }

    private void initializeDatalistVariables() {
        tvWeightDataListDate = mDataHeaderLayout.findViewById(R.id.tvWeightDataListDate);
        tvWeightDataListWeightUnit = mDataHeaderLayout.findViewById(R.id.tvWeightDataListWeightUnit);
        tvWeightDataListBMI = mDataHeaderLayout.findViewById(R.id.tvWeightDataListBMI);
        // The header texts are set right after lookup, so the unit label matches METRIC_FORMAT
        // from the start.
        updateViewForDataList();
    }

    private void initializeGraphVariables() {
        // The graph arrays are filled before the adapters are built on them. updateViewForGraph
        // later rewrites the same arrays in place and only notifies the adapters, so it needs no
        // new adapter.
        initializeGraphArray();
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
                // currentTab is kept so that onTabReselected can redraw the same tab.
                currentTab = Integer.valueOf(tab.getPosition());
                selectTab(currentTab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.d("WeightTabs", "onTabReselected");
                // Tapping the current tab again redraws only when a record or its date has changed
                // since the last draw. Both flags are cleared afterwards, so further taps do
                // nothing until another change.
                if (isRecordDateUpdated || isRecordUpdatedForGraphAndDatalist) {
                    selectTab(currentTab);
                    isRecordDateUpdated = false;
                    isRecordUpdatedForGraphAndDatalist = false;
                }
            }
        });
        spinnerWeightGraphMode = mGraphLayout.findViewById(R.id.spinnerWeightGraphMode);
        spinnerWeightGraphType = mGraphLayout.findViewById(R.id.spinnerWeightGraphType);
        spinnerGraphModeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_graph_mode, mGraphMode);
        spinnerGraphTypeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_graph_type, mGraphType);
        spinnerWeightGraphMode.setAdapter(spinnerGraphModeAdapter);
        spinnerWeightGraphType.setAdapter(spinnerGraphTypeAdapter);
        initializeChart();
        // set spinner listeners
        spinnerWeightGraphMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // While isFirstTime is true, the initial spinner callback only records nothing and
                // fetches nothing. The type spinner's first callback clears the flag after moving
                // this spinner to week.
                if (!isFirstTime) {
                    if (pos == 0) {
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
                        // Day, week and month all fetch with graph type "Day", while year fetches
                        // with "MONTH". The fetch task receives currentGraphType, not
                        // currentGraphModeText.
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
                    // The fetch runs on the thread pool executor, so mode changes do not queue
                    // behind other AsyncTasks on the serial executor.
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
                    // isGraphReset is set before fillData so the redraw for the newly chosen
                    // series starts from a reset state.
                    isGraphReset = true;
                    fillData(currentSelectedGraph);
                } else {
                    // first selection: switch to the week mode
                    spinnerWeightGraphMode.setSelection(1);
                    isFirstTime = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void initializeGraphArray() {
        // mGraphMode and mGraphType must already exist with at least four slots. The spinner
        // positions 0 to 3 in the listeners match these indices.
        mGraphMode[0] = getResources().getString(R.string.GlucoseGraph_Sgmt_Day);
        mGraphMode[1] = getResources().getString(R.string.GlucoseGraph_Sgmt_Week);
        mGraphMode[2] = getResources().getString(R.string.GlucoseGraph_Sgmt_Month);
        mGraphMode[3] = getResources().getString(R.string.GlucoseGraph_Sgmt_Year);
        // When METRIC_FORMAT is neither "Metric" nor "Imperial", slot 0 keeps its earlier text.
        if (Constants.METRIC_FORMAT.equals("Metric")) {
            mGraphType[0] = getResources().getString(R.string.graph_weight_kg);
        } else if (Constants.METRIC_FORMAT.equals("Imperial")) {
            mGraphType[0] = getResources().getString(R.string.graph_weight_lb);
        }
        mGraphType[1] = getResources().getString(R.string.BodyfatGraph_YAxis_Title);
        mGraphType[2] = getResources().getString(R.string.WaterGraph_YAxis_Title);
        mGraphType[3] = getResources().getString(R.string.MuscleGraph_YAxis_Title);
    }

    private void initializeChart() {
        // loadChart runs only before the first chart exists. A later call reuses mDataset and
        // mRenderer and just builds a new view around them.
        if (mChart == null) {
            loadChart();
        }
        mChart = ChartFactory.getLineChartView(getActivity(), mDataset, mRenderer);
        // The chart view is drawn on a software layer instead of a hardware layer.
        mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mChart.setBackgroundResource(R.color.ilink_white);
        // A selectable buffer of 20 sets the touch radius around a point within which it counts as
        // selected.
        mRenderer.setSelectableBuffer(20);
        LinearLayout.LayoutParams matchParent = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Old chart views are removed first, so repeated calls leave exactly one chart in
        // graphLayout.
        graphLayout.removeAllViews();
        graphLayout.addView(mChart, matchParent);
    }

}
