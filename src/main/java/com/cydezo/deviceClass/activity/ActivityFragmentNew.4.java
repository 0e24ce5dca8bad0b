package com.cydezo.deviceClass.activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorAverage;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.obbetia.connect.healthmanager.helperclasses.Constants;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.common.utility.MathHelper;
import com.cydezo.common.utility.Utility;
import com.cydezo.common.utility.extendedControls.GraphView;
import com.cydezo.deviceClass.ble.BleApi;

import de.elmetix.healthcoach.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityFragmentNew extends Fragment implements View.OnClickListener {

    private static final String TAG;
    private final Logger log = LoggerFactory.getLogger(ActivityFragmentNew.class);
    private View activityFragment;
    private LinearLayout mDataGridHeader;
    private TextView tvActivityDataListDateForStickyHeader = null;
    private TextView tvActivityDataListStepsForStickyHeader = null;
    private TextView tvActivityDataListAchievedForStickyHeader = null;
    private BleApi mBleApi;
    private Runnable runnable;
    private final Handler handler = new Handler();
    private ArrayList<ASMeasurement> mASMeasurementsList = new ArrayList<>();
    private ASMeasurement asMeasurement;
    private ArrayAdapter<String> spinnerActivityGraphTypeAdapter;

    int graphYGap;
    String graphMinRange;
    String graphMaxRange;

    GraphView activityGraphView;
    private ActivitySensorDataHelper mActivitySensorDataHelper;

    private TextView tvCurrentActivityValue, tvCurrentCalories, tvCurrentAchievedTargetValue;
    private TextView tvMeasurementTimestamp;

    private String currentSelectedGraph;
    private MathHelper mathHelper;

    private float achieved;
    private int goal;
    private int goalUnit;

    private TextView tvCurrentActivityTime;
    private TextView tvCurrentDistance;

    private TextView tvCurrentActivityUnit;
    private TextView tvCurrentCaloriesText;
    private TextView tvCurrentActivityTimeText;
    private TextView tvCurrentDistanceText;


    /**
     * Computes the Y axis range and label gap for the selected graph type from the daily averages;
     * measurementDate is not used here.
     */
    public void setYAxisLabels(ArrayList<ActivitySensorAverage> activitySensorAverageList, String measurementDate) {

        if (activitySensorAverageList.size() > 0) {
            List<Double> YAxisData = new ArrayList<Double>();
            for (ActivitySensorAverage result : activitySensorAverageList) {
                if (currentSelectedGraph.equals("Steps")) {
                    YAxisData.add((double) (result.getStepsWalked() + result.getStepsRun()));
                    // Each data point is followed by a 0.0 entry, so the min/max scan below always
                    // sees zero and the axis starts at or below zero.
                    YAxisData.add(0.0d);
                } else if (currentSelectedGraph.equals("Distance")) {
                    if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Metric")) {
                        YAxisData.add((double) (result.getNormalDistanceKm() + result.getIntensiveDistanceKm()));
                    } else {
                        YAxisData.add((double) (result.getNormalDistanceMiles() + result.getIntensiveDistanceMiles()));
                    }
                    YAxisData.add(0.0d);
                } else if (currentSelectedGraph.equals("Duration")) {
                    // Durations are summed and divided by 60 to give minutes; e.g. 5400 + 1800
                    // becomes 120.0.
                    YAxisData.add(((result.getNormalDuration() + result.getIntensiveDuration()) / 60.0));
                    YAxisData.add(0.0d);
                } else if (currentSelectedGraph.equals("Calorie")) {
                    // Calorie consumption is scaled by 1000 here, matching the scaling used for
                    // the overview label and the achieved percentage.
                    YAxisData.add((double) (result.getCalConsumption() * 1000.0));
                    YAxisData.add(0.0d);
                }

                // The goal is added to the scanned values only when the graph shows the same unit
                // as the goal, so the axis range reaches high enough for the goal line; the size
                // check repeats the outer one.
                if ((activitySensorAverageList.size() > 0) &&
                        ((currentSelectedGraph.equals("Steps") && this.goalUnit == Enumeration.GoalUnit.Steps.getValue())
                                || (currentSelectedGraph.equals("Calorie") && this.goalUnit == Enumeration.GoalUnit.Calories.getValue()))) {
                    YAxisData.add((double) result.getStepsCalorieGoal());
                }
            }

            if (currentSelectedGraph.equals("Duration")) {
                // For duration the axis always starts at zero and only the maximum from the scan
                // is used.
                double[] slidingWindowMinAndMaxYValues = mathHelper.minmax(YAxisData);
                int durationMaxValue = (int) slidingWindowMinAndMaxYValues[1];
                int[] durationYAxisLabels = GraphUtilities.getYAxisMaxAndMinValues(0, durationMaxValue, 0);

                if (durationYAxisLabels != null) {
                    graphMinRange = Utility.convertMinutesIntoTime(durationYAxisLabels[0], true, false);
                    graphMaxRange = Utility.convertMinutesIntoTime(durationMaxValue, true, false);
                    // Only the hour part before the first ':' of the formatted maximum is parsed,
                    // so the top label always falls on a full hour.
                    String time = graphMaxRange.split(":")[0];
                    int graphTopValue = Integer.parseInt(time);
                    // The top hour is raised to the next even value with at least four hours of
                    // headroom: 3 becomes 8 and 4 becomes 8.
                    if (graphTopValue % 2 == 0) {
                        graphTopValue += 4;
                    } else {
                        graphTopValue += 5;
                    }

                    graphMaxRange = graphTopValue + ":00";
                    // Duration axes use a fixed gap of one between labels.
                    graphYGap = 1;
                }

            } else {
                double[] slidingWindowMinAndMaxYValues = mathHelper.minmax(YAxisData);
                double[] yAxisLabelMinAndMaxValues = GraphUtilities.getYAxisMaxAndMinValues(slidingWindowMinAndMaxYValues[0], slidingWindowMinAndMaxYValues[1]);

                if (yAxisLabelMinAndMaxValues != null) {

                    try {
                        double yAxisMinValue = yAxisLabelMinAndMaxValues[0];
                        double yAxisMaxValue = yAxisLabelMinAndMaxValues[1];
                        double yAxisMajorTicks = yAxisLabelMinAndMaxValues[2];
                        // Label count is max divided by the major tick, rounded; e.g. max 10000
                        // with tick 1000 gives 10 labels.
                        int setNumberLabels = (int) Math.round(yAxisMaxValue / yAxisMajorTicks);
                        List<Double> slidingWindowYAxisLabels = mathHelper.getLabels(yAxisMinValue, yAxisMaxValue, setNumberLabels);
                        // At 11 or more labels every other label is dropped, and range and gap are
                        // read from the thinned list, so the gap doubles the tick.
                        if (slidingWindowYAxisLabels.size() >= 11) {
                            slidingWindowYAxisLabels = GraphUtilities.removeOddLabels(slidingWindowYAxisLabels);
                            graphMinRange = String.valueOf(slidingWindowYAxisLabels.get(0).intValue());
                            graphMaxRange = String.valueOf(slidingWindowYAxisLabels.get(slidingWindowYAxisLabels.size() - 1).intValue());
                            graphYGap = (int) (slidingWindowYAxisLabels.get(1) - slidingWindowYAxisLabels.get(0));
                        } else {
                            graphMinRange = String.valueOf((int) yAxisMinValue);
                            graphMaxRange = String.valueOf((int) yAxisMaxValue);
                            graphYGap = (int) yAxisMajorTicks;
                        }

                        // These formatted labels are built but not used after the loop.
                        List<String> yAxisLabel = new ArrayList<>();
                        for (double yValue : slidingWindowYAxisLabels) {
                            yAxisLabel.add(Constants.FORMATTER_HELPER.getNewDecimalFormat().format(yValue));
                        }
                    } catch (Exception e) {
                        log.error("setYAxisLabels() - error", e);
                    }
                }
            }
        }
        // The graph properties are applied even for an empty list, using whatever range values
        // were set before.
        setGraphViewProperty();
    }

    private void initializeConnectionStatusVariables() {
        mDataGridHeader = (LinearLayout) activityFragment.findViewById(R.id.dataGridHeader);
        initializeStickyDataListVariable();
        mDataGridHeader.setVisibility(View.GONE);
    }

    private void initializeStickyDataListVariable() {
        tvActivityDataListDateForStickyHeader = mDataGridHeader.findViewById(R.id.tvActivityDataListDate);
        tvActivityDataListStepsForStickyHeader = mDataGridHeader.findViewById(R.id.tvActivityDataListSteps);
        tvActivityDataListAchievedForStickyHeader = mDataGridHeader.findViewById(R.id.tvActivityDataListAchieved);
        if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Metric")) {
            tvActivityDataListAchievedForStickyHeader.setText(com.dalnenor.bleapi.R.string.lbl_Route_km);
        } else if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Imperial")) {
            tvActivityDataListAchievedForStickyHeader.setText(com.dalnenor.bleapi.R.string.lbl_Route_mile);
        }
    }

    /**
     * Shows the measurement at the given index after sorting the list, or the empty state when the
     * list is empty or the index is out of range.
     */
    public void setInitialData(int currentValue) {
        if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {

            //Sorting data
            Collections.sort(mASMeasurementsList);

            if (currentValue >= 0 && currentValue < mASMeasurementsList.size()) {
                asMeasurement = mASMeasurementsList.get(currentValue);
                if (asMeasurement != null) {
                    // Pending callbacks of the shared runnable are removed before the views are
                    // filled.
                    handler.removeCallbacks(runnable);

                    int totalSteps = asMeasurement.getTotalSteps();
                    float distance;
                    float calorie;

                    String mTimestamp = asMeasurement.getMeasurementDate();
                    // An empty timestamp is shown as is; on a parse error the raw string stays in
                    // the label.
                    if (!mTimestamp.equals("")) {

                        try {
                            Date df = com.obbetia.connect.healthmanager.core.util.Constants.getDateStringToDateFormationParse(mTimestamp, Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false);
                            mTimestamp = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(df, Constants.DATE_FORMAT, false);
                        } catch (ParseException e) {
                            log.error("setInitialData() - ", e);
                        }
                    }
                    tvMeasurementTimestamp.setText(mTimestamp);

                    //set achieved text view
                    if (asMeasurement.getGoalUnit() == Enumeration.GoalUnit.Steps.getValue()) {
                        // A goal of zero or less on the measurement falls back to the user's
                        // current settings.
                        if (asMeasurement.getGoal() > 0) {
                            tvCurrentAchievedTargetValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().format(asMeasurement.getGoal()));
                        } else {
                            tvCurrentAchievedTargetValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().
                                    format(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalSteps()));
                        }
                    } else if (asMeasurement.getGoalUnit() == Enumeration.GoalUnit.Calories.getValue()) {
                        if (asMeasurement.getCalorieGoal() > 0) {
                            tvCurrentAchievedTargetValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().
                                    format(asMeasurement.getCalorieGoal()));
                        } else {
                            tvCurrentAchievedTargetValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().
                                    format(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getCalorieGoal()));
                        }
                    }
                    setTextColor();

                    if (totalSteps > 0) {
                        tvCurrentActivityValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().format(totalSteps));
                    } else {
                        tvCurrentActivityValue.setText("-");
                    }
                    // The daily value is multiplied by 1000 before display; e.g. 0.45 becomes 450.
                    calorie = (float) asMeasurement.getDailyCalConsumption() * 1000;
                    if (calorie > 0) {
                        tvCurrentCalories.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().format(calorie));
                    } else {
                        tvCurrentCalories.setText("-");
                    }
                    achieved = calculateAchieved();
                    callGetScale();
                    if (asMeasurement.getTotalDuration() > 0) {
                        tvCurrentActivityTime.setText(Utilities.convertMinutesIntoTime(asMeasurement.getTotalDuration() / 60, false));
                    } else {
                        tvCurrentActivityTime.setText(getResources().getText(com.dalnenor.bleapi.R.string.common_lbl_zeroDefaultTune));
                    }
                    // for an unknown metric format the calorie value is kept
                    distance = calorie;
                    if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Metric")) {
                        distance = (float) asMeasurement.getTotalDistanceKm();
                        tvCurrentDistanceText.setText(com.dalnenor.bleapi.R.string.lbl_Route_km);
                    } else if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Imperial")) {
                        distance = (float) asMeasurement.getTotalDistanceMiles();
                        tvCurrentDistanceText.setText(com.dalnenor.bleapi.R.string.lbl_Route_mile);
                    }
                    // A distance of zero or less is shown as "-", the same as the other empty
                    // values.
                    if (distance > 0.0f) {
                        tvCurrentDistance.setText(Constants.FORMATTER_HELPER.getNewDecimalFormatForKm().format(distance));
                    } else {
                        tvCurrentDistance.setText("-");
                    }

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
        tvCurrentActivityTime.setTextColor(getResources().getColor(com.dalnenor.bleapi.R.color.plotting_point_broder_bg_fill, null));
        tvCurrentDistance.setTextColor(getResources().getColor(com.dalnenor.bleapi.R.color.plotting_point_broder_bg_fill, null));
        tvCurrentCalories.setTextColor(getResources().getColor(com.dalnenor.bleapi.R.color.plotting_point_broder_bg_fill, null));
    }


    /**
     * Fills the overview with today's date, dashes and the configured goal, sets achieved to zero
     * and disables both navigation buttons.
     */
    private void hideTextViewForNoData() {

        Date date = new Date();
        String timestamp = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(date, Constants.DATE_FORMAT, false);
        tvMeasurementTimestamp.setText(timestamp);
        tvCurrentActivityValue.setText("-");
        //set achieved text view
        if (asMeasurement != null) {
            if (this.asMeasurement.getGoalUnit() == Enumeration.GoalUnit.Steps.getValue()) {
                tvCurrentAchievedTargetValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().
                        format(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalSteps()));
            } else if (this.asMeasurement.getGoalUnit() == Enumeration.GoalUnit.Calories.getValue()) {
                tvCurrentAchievedTargetValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().
                        format(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getCalorieGoal()));
            }
        } else {
            if (com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalUnit() == Enumeration.GoalUnit.Steps.getValue()) {
                tvCurrentAchievedTargetValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().
                        format(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalSteps()));
            } else if (com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getGoalUnit() == Enumeration.GoalUnit.Calories.getValue()) {
                tvCurrentAchievedTargetValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().
                        format(com.obbetia.connect.healthmanager.core.util.Constants.currentUserActivitySensorSettings.getCalorieGoal()));
            }
        }

        tvCurrentActivityTime.setText("-");
        // Black text marks the empty state; setTextColor restores the plotting colour once data is
        // shown.
        tvCurrentActivityTime.setTextColor(Color.BLACK);
        tvCurrentDistance.setText("-");
        tvCurrentDistance.setTextColor(Color.BLACK);
        tvCurrentCalories.setText("-");
        tvCurrentCalories.setTextColor(Color.BLACK);
        if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Metric")) {
            tvCurrentDistanceText.setText(com.dalnenor.bleapi.R.string.lbl_Route_km);
        } else if (com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Imperial")) {
            tvCurrentDistanceText.setText(com.dalnenor.bleapi.R.string.lbl_Route_mile);
        }
        achieved = 0;
        callGetScale();
        log.debug(TAG + " hideTextViewForNoData ");
        disablePreviousButton();
        disableNextButton();
    }


    private void updateViewForGraph() {
        // do nothing when the fragment is not attached
        if (getActivity() == null) {
            return;
        }
        initializeGraphArray();
        if (spinnerActivityGraphTypeAdapter != null) {
            spinnerActivityGraphTypeAdapter.notifyDataSetChanged();
        }
    }

    private void updateViewForOverview() {
        // do nothing when the fragment is not attached
        if (getActivity() == null) {
            return;
        }
        if (tvCurrentActivityUnit != null) {
            tvCurrentActivityUnit.setText(com.dalnenor.bleapi.R.string.lbl_Steps);
        }
        if (tvCurrentCaloriesText != null) {
            tvCurrentCaloriesText.setText(com.dalnenor.bleapi.R.string.ActivityDataList_Calories);
        }
        if (tvCurrentActivityTimeText != null) {
            tvCurrentActivityTimeText.setText(com.dalnenor.bleapi.R.string.lbl_Time);
        }
    }


    /**
     * Reformats the displayed numbers from the old decimal format to the new one; labels holding
     * "-" are left alone.
     */
    private void changeDecimalFormatForLabels() {
        String text;
        try {
            text = tvCurrentActivityValue.getText().toString();
            if (!text.equals("-")) {
                tvCurrentActivityValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().format(
                        Constants.FORMATTER_HELPER.getOldDecimalFormat().parse(text)));
            }
            text = tvCurrentCalories.getText().toString();
            if (!text.equals("-")) {
                // Calories are reformatted with the km format here, while setInitialData writes
                // them with the plain format.
                tvCurrentCalories.setText(Constants.FORMATTER_HELPER.getNewDecimalFormatForKm().format(
                        Constants.FORMATTER_HELPER.getOldDecimalFormatForKm().parse(text)));
            }
            text = tvCurrentAchievedTargetValue.getText().toString();
            if (!text.equals("-")) {
                tvCurrentAchievedTargetValue.setText(Constants.FORMATTER_HELPER.getNewDecimalFormat().format(
                        Constants.FORMATTER_HELPER.getOldDecimalFormat().parse(text)));
            }
            text = tvCurrentDistance.getText().toString();
            if (!text.equals("-")) {
                tvCurrentDistance.setText(Constants.FORMATTER_HELPER.getNewDecimalFormatForKm().format(
                        Constants.FORMATTER_HELPER.getOldDecimalFormatForKm().parse(text)));
            }
        } catch (ParseException e) {
            log.error(TAG + " changeDecimalFormatForLabels() - " + e);
        }
    }

    /**
     * Returns the percentage of the goal reached and stores it in achieved; it stays 0 when there
     * is no measurement or the goal is zero or less.
     */
    private float calculateAchieved() {
        float achievedValue = 0;
        // calculate achieved
        if (asMeasurement != null) {
            if (asMeasurement.getGoalUnit() == Enumeration.GoalUnit.Steps.getValue()) {
                if (asMeasurement.getGoal() > 0) {
                    // The float cast avoids integer division; e.g. 7500 steps with goal 10000
                    // gives 75.0.
                    achievedValue = (100 * ((float) asMeasurement.getTotalSteps())) / asMeasurement.getGoal();//current achieved value
                }
            } else if (asMeasurement.getGoalUnit() == Enumeration.GoalUnit.Calories.getValue()) {
                if (asMeasurement.getCalorieGoal() > 0) {
                    // Consumption is scaled by 1000 before dividing by the calorie goal; e.g. 0.45
                    // with goal 600 gives 75.0.
                    achievedValue = ((100 * ((float) asMeasurement.getDailyCalConsumption()) * 1000) / asMeasurement.getCalorieGoal());//current achieved value
                }
            }
        }
        achieved = achievedValue;
        return achievedValue;
    }


    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {

            updateGoalStatus();
            // The target update flag is cleared and the graph emptied only when no measurements
            // are loaded; otherwise the flag stays set.
            if (com.obbetia.connect.healthmanager.core.util.Constants.isActivitySensorTargetUpdate) {
                if (mASMeasurementsList != null && mASMeasurementsList.size() == 0) {
                    com.obbetia.connect.healthmanager.core.util.Constants.isActivitySensorTargetUpdate = false;

                    if (activityGraphView != null) {
                        emptyGraphViewData();
                    }
                }
            }
            if (mActivitySensorDataHelper == null) {
                mActivitySensorDataHelper = new ActivitySensorDataHelper(getActivity());
            }

            // Without Bluetooth LE support the BLE setup is skipped entirely.
            if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            } else {
                try {

                    if (mBleApi == null) {
                        mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
                    }
                    if (mBleApi != null) {
                        // Transfer mode 2 is set while this screen is visible and reset to 0 in
                        // onPause.
                        mBleApi.setAS80TransferMode(2);
                    }
                } catch (BleNotEnableException ex) {
                    log.error("Ble feature is not enabled." + ex.getMessage());
                } catch (BleNotSupportedException ex) {
                    log.error("Ble feature is not supported." + ex.getMessage());
                }
            }
            setConnectionStatus();
            setLastConnectedDeviceTextViewWidth();
        }
        // Registration happens even when not attached to an activity, and is matched by unregister
        // in onPause.
        BleApi.getNotificationInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mBleApi != null) {
            // mBleApi may still be null if setup failed or BLE is unsupported, so the reset is
            // guarded.
            mBleApi.setAS80TransferMode(0);
        }
        BleApi.getNotificationInstance().unregister(this);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layoutActivityPrevious) {
            onPreviousClick(true);
        } else if (v.getId() == R.id.layoutActivityNext) {
            onNextClick(true);
        } else if (v.getId() == R.id.ivWHOInfoScreen) {
            moveNextWHOScreen();
        } else if (v.getId() == R.id.goalRootLayout) {
            moveNextGoalScreen();
        }
    }
}
