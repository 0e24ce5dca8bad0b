package com.cydezo.healthcoach.overview;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Overview of Activitiy Sensor [AS80]
 *
 */
public class ActivityFragmentNew extends Fragment implements View.OnClickListener {

	private static final String TAG;
	private final Logger log = LoggerFactory.getLogger(ActivityFragmentNew.class);
	private CenteringTabLayout mTabLayout;
	private TextView tvActivityDataListDate;
	private TextView tvActivityDataListSteps;
	private TextView tvActivityDataListAchieved;
	private ActivitySensorDataHelper mActivitySensorDataHelper;
	private DecimalFormat newDecimalFormat, oldDecimalFormat, newDecimalFormatForKm, oldDecimalFormatForKm;
	private TextView tvModuleName, tvMeasurementTimestamp;
	private TextView tvCurrentActivityValue, tvCurrentActivityUnit;
	private TextView tvCurrentAchievedTargetValue;
	private TextView tvCurrentAchievedPercentage, tvCurrentActivityTimeText;
	private TextView tvCurrentActivityTime;
	private TextView tvCurrentDistanceText;
	private TextView tvCurrentDistance;
	private TextView tvCurrentCalories;
	private TextView tvCurrentCaloriesText;
	private TextView tvCurrentAchievedActivityText;
	private ImageView ivCurrentActivityPercent;
	private int achieved;
	private int startAngle;
	private ArrayList<ASMeasurement> mASMeasurementsList;
	private int currentPosition, currentTab, requestFrom;
	private ArrayList<GraphDateClass> graphDateClassesForDay, graphDateClassesForWeek, graphDateClassesForMonth, graphDateClassesForYear;
	private TextView tvActivityDataListDateForStickyHeader;
	private TextView tvActivityDataListStepsForStickyHeader;
	private TextView tvActivityDataListAchievedForStickyHeader;
	private ArrayAdapter<String> spinnerActivityGraphTypeAdapter;
	private BleApi mBleApi;
	private Handler mHandler;
	private final Handler handler;
	private Runnable runnable;
	private String recordDate;
	private ASMeasurement asMeasurement;
	private String currentGraph;
	private ArrayAdapter<String> spinnerActivityGraphModeAdapter;

	private class MeasurementParam {
		private int id;
		private String measurementDate;
		private int limit;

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
	 * Shows the measurement at the given index of the loaded list in the overview labels. An
	 * empty, missing or out-of-range index falls back to the no-data view instead of throwing.
	 */
	public void setInitialData(int position) {

		if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {
			if (position < 0 || position >= mASMeasurementsList.size()) {
				hideTextViewForNoData();
				return;
			}

			asMeasurement = mASMeasurementsList.get(position);

			if (asMeasurement != null) {
				// Drops any pending runnable first so that work queued for the previously shown
				// measurement does not run over the new values.
				handler.removeCallbacks(runnable);

				int totalSteps = asMeasurement.getTotalSteps();

				/** Formatting measurement timestamp **/
				recordDate = asMeasurement.getMeasurementDate();

				// An empty date is shown as is. If parsing fails, the raw stored string stays in
				// recordDate and is displayed unchanged.
				if (!recordDate.equals("")) {
					SimpleDateFormat formatterForParsingString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					try {
						Date date = formatterForParsingString.parse(recordDate);
						SimpleDateFormat converrtDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
						recordDate = converrtDateFormat.format(date);
					} catch (ParseException e) {
						Log.e(TAG, "setInitialData()", e);
						log.error("setInitialData() - ", e);
					}
				}

				tvMeasurementTimestamp.setText(recordDate);

				tvCurrentAchievedActivityText.setText(getResources().getString(R.string.lbl_Target));

				// A goal of 0 on the measurement falls back to the current user's sensor settings
				// for the target label. A goal unit that is neither steps nor calories leaves the
				// label untouched.
				if (asMeasurement.getGoalUnit() == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Steps.getValue()) {

					if (asMeasurement.getGoal() > 0) {
						tvCurrentAchievedTargetValue.setText(newDecimalFormat.format(asMeasurement.getGoal()));
					} else {
						tvCurrentAchievedTargetValue.setText(newDecimalFormat.format(Constants.currentUserActivitySensorSettings.getGoalSteps()));
					}

				} else if (asMeasurement.getGoalUnit() == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Calories.getValue()) {

					if (asMeasurement.getCalorieGoal() > 0) {
						tvCurrentAchievedTargetValue.setText(newDecimalFormat.format(asMeasurement.getCalorieGoal()));
					} else {
						tvCurrentAchievedTargetValue.setText(newDecimalFormat.format(Constants.currentUserActivitySensorSettings.getCalorieGoal()));
					}
				}

				// Restores the normal colours, because the no-data view paints these labels black.
				setTextColor();

				String TotalSteps, DistanceCovered, kCalChanged;

				if (totalSteps > 0) {
					TotalSteps = newDecimalFormat.format(totalSteps);
				} else {
					TotalSteps = "-";
				}
				tvCurrentActivityValue.setText(TotalSteps);

				float kCalChangedFloat;

				// The stored daily consumption is scaled by 1000 before display, so 0.25 shows as
				// 250. Zero or negative shows "-".
				kCalChangedFloat = (float) asMeasurement.getDailyCalConsumption() * 1000;
				if (kCalChangedFloat > 0) {
					kCalChanged = newDecimalFormat.format(kCalChangedFloat);
				} else {
					kCalChanged = "-";
				}

				tvCurrentCalories.setText(kCalChanged);
				achieved = calculateAchieved();

				startAngle = 0;

				// Hidden before callGetScale so the scale is redrawn from the freshly computed
				// achieved value with startAngle reset to 0.
				ivCurrentActivityPercent.setVisibility(View.GONE);

				callGetScale();
				// A zero result shows "-" for a calorie goal, or for a step goal of 0. Zero steps
				// against a real step goal still shows "0 %".
				if (achieved == 0) {
					if (asMeasurement.getGoalUnit() == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Calories.getValue()) {
						tvCurrentAchievedPercentage.setText("-");
						tvCurrentAchievedPercentage.setTextColor(getActivity().getResources().getColor(R.color.overview_status_unit));
					} else {
						if (asMeasurement.getGoal() == 0) {
							tvCurrentAchievedPercentage.setText("-");
							tvCurrentAchievedPercentage.setTextColor(getActivity().getResources().getColor(R.color.overview_status_unit));
						} else {
							tvCurrentAchievedPercentage.setText(newDecimalFormat.format(achieved) + " %");
						}
					}
				} else {
					tvCurrentAchievedPercentage.setText(newDecimalFormat.format(achieved) + " %");
				}

				if (asMeasurement.getTotalDuration() > 0) {
					// The duration is divided by 60 before being formatted as minutes, and integer
					// division drops the remainder: 3725 becomes 62.
					tvCurrentActivityTime.setText(com.obbetia.connect.healthmanager.core.util.Utilities.convertMinutesIntoTime((asMeasurement.getTotalDuration() / 60), false));
				} else {
					tvCurrentActivityTime.setText("0:00");
				}

				// Keeps the calorie value when the unit format is neither metric nor imperial
				float DistanceCoveredFloat = kCalChangedFloat;

				if (Constants.METRIC_FORMAT.equals("Metric")) {
					DistanceCoveredFloat = (float) asMeasurement.getTotalDistanceKm();
					tvCurrentDistanceText.setText(R.string.lbl_Route_km);
				} else if (Constants.METRIC_FORMAT.equals("Imperial")) {
					DistanceCoveredFloat = (float) asMeasurement.getTotalDistanceMiles();
					tvCurrentDistanceText.setText(R.string.lbl_Route_mile);
				}

				// Zero or negative distance shows "-" rather than "0".
				if (DistanceCoveredFloat > 0) {
					DistanceCovered = newDecimalFormatForKm.format(DistanceCoveredFloat);
				} else {
					DistanceCovered = "-";
				}
				tvCurrentDistance.setText(DistanceCovered);
			} else {

				hideTextViewForNoData();
			}

		} else {

			hideTextViewForNoData();

		}
	}

	private void setTextColor() {
		tvCurrentAchievedPercentage.setTextColor(getResources().getColor(R.color.sleep_target_value_color));
		tvCurrentActivityTime.setTextColor(getResources().getColor(R.color.overview_status_unit));
		tvCurrentDistance.setTextColor(getResources().getColor(R.color.overview_status_unit));
		tvCurrentCalories.setTextColor(getResources().getColor(R.color.overview_status_unit));
	}

	/**
	 * Resets every overview label to "-" while still showing a target. The target comes from the
	 * last shown measurement if there is one, otherwise from the user's settings.
	 */
	private void hideTextViewForNoData() {

		tvMeasurementTimestamp.setText("");
		tvCurrentActivityValue.setText("-");

		if (asMeasurement != null) {

			if (asMeasurement.getGoalUnit() == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Steps.getValue()) {

				if (asMeasurement.getGoal() > 0) {
					tvCurrentAchievedTargetValue.setText(newDecimalFormat.format(asMeasurement.getGoal()));
				} else {
					tvCurrentAchievedTargetValue.setText(newDecimalFormat.format(Constants.currentUserActivitySensorSettings.getGoalSteps()));
				}

			} else if (asMeasurement.getGoalUnit() == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Calories.getValue()) {

				if (asMeasurement.getCalorieGoal() > 0) {
					tvCurrentAchievedTargetValue.setText(newDecimalFormat.format(asMeasurement.getCalorieGoal()));
				} else {
					tvCurrentAchievedTargetValue.setText(newDecimalFormat.format(Constants.currentUserActivitySensorSettings.getCalorieGoal()));
				}
			}
		} else {

			if (Constants.currentUserActivitySensorSettings.getGoalUnit() == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Steps.getValue()) {
				tvCurrentAchievedTargetValue.setText(newDecimalFormat.format(Constants.currentUserActivitySensorSettings.getGoalSteps()));
			} else if (Constants.currentUserActivitySensorSettings.getGoalUnit() == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Calories.getValue()) {
				tvCurrentAchievedTargetValue.setText(newDecimalFormat.format(Constants.currentUserActivitySensorSettings.getCalorieGoal()));
			}
		}

		tvCurrentAchievedPercentage.setText("-");
		tvCurrentAchievedPercentage.setTextColor(Color.BLACK);

		tvCurrentActivityTime.setText("-");
		tvCurrentActivityTime.setTextColor(Color.BLACK);

		tvCurrentDistance.setText("-");
		tvCurrentDistance.setTextColor(Color.BLACK);

		tvCurrentCalories.setText("-");
		tvCurrentCalories.setTextColor(Color.BLACK);

		if (Constants.METRIC_FORMAT.equals("Metric")) {
			tvCurrentDistanceText.setText(R.string.lbl_Route_km);
		} else if (Constants.METRIC_FORMAT.equals("Imperial")) {
			tvCurrentDistanceText.setText(R.string.lbl_Route_mile);
		}

		// INVISIBLE here, unlike GONE in setInitialData, keeps the image's layout space.
		ivCurrentActivityPercent.setVisibility(View.INVISIBLE);

		// Cleared so the scale drawn by callGetScale shows no progress.
		achieved = 0;

		startAngle = 0;

		callGetScale();
		log.debug(TAG + " hideTextViewForNoData ");

		// With nothing to show, stepping further back is blocked.
		disablePreviousButton();
	}

	private void updateViewForStickyHeader() {

		if (getActivity() != null) {
			if (tvActivityDataListDateForStickyHeader != null) {
				tvActivityDataListDateForStickyHeader.setText(R.string.Datalist_lblDate);
			}
			if (tvActivityDataListStepsForStickyHeader != null) {
				tvActivityDataListStepsForStickyHeader.setText(R.string.ActivityDataList_Steps);
			}
			if (tvActivityDataListAchievedForStickyHeader != null) {
				tvActivityDataListAchievedForStickyHeader.setText(getResources().getString(R.string.lbl_Target) + " (%)");
			}
		}
	}

	/**
	 * Update title for Datalist table.
	 */
	private void updateViewForDataList() {

		if (getActivity() != null) {

			if (tvActivityDataListDate != null) {
				tvActivityDataListDate.setText(R.string.Datalist_lblDate);
			}
			if (tvActivityDataListSteps != null) {
				tvActivityDataListSteps.setText(R.string.ActivityDataList_Steps);
			}
			if (tvActivityDataListAchieved != null) {
				tvActivityDataListAchieved.setText(getResources().getString(R.string.lbl_Target) + " (%)");
			}
		}
	}

	/**
	 * Update title for Graph table.
	 */
	private void updateViewForGraph() {

		if (getActivity() != null) {
			initializeGraphArray();

			if (spinnerActivityGraphModeAdapter != null) {
				spinnerActivityGraphModeAdapter.notifyDataSetChanged();
			}

			if (spinnerActivityGraphTypeAdapter != null) {
				spinnerActivityGraphTypeAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Update title n overview screen.
	 */
	private void updateViewForOverview() {

		if (getActivity() != null) {

			if (tvModuleName != null) {
				tvModuleName.setText(R.string.DeviceSelection_Lbl_AS);
			}

			if (tvCurrentActivityUnit != null) {
				tvCurrentActivityUnit.setText(R.string.lbl_Steps);
			}

			if (tvCurrentCaloriesText != null) {
				tvCurrentCaloriesText.setText(R.string.lbl_Calories);
			}

			if (tvCurrentAchievedActivityText != null) {
				tvCurrentAchievedActivityText.setText(R.string.lbl_Target);
			}

			if (tvCurrentActivityTimeText != null) {
				tvCurrentActivityTimeText.setText(R.string.lbl_Time);
			}
		}
	}

	/**
	 * Change the decimal format of the overview labels.
	 */
	private void changeDecimalFormatForLabels() {
		// Each label is re-parsed with the old format and re-formatted with the new one. One
		// ParseException skips all labels after the failing one.
		try {
			String previousValue = tvCurrentActivityValue.getText().toString();
			if (previousValue != "-") {
				Number n = oldDecimalFormat.parse(previousValue);
				tvCurrentActivityValue.setText(newDecimalFormat.format(n));
			}

			previousValue = tvCurrentCalories.getText().toString();
			if (previousValue != "-") {
				Number n = oldDecimalFormatForKm.parse(previousValue);
				tvCurrentCalories.setText(newDecimalFormatForKm.format(n));
			}

			previousValue = tvCurrentAchievedTargetValue.getText().toString();
			if (previousValue != "-") {
				Number n = oldDecimalFormat.parse(previousValue);
				tvCurrentAchievedTargetValue.setText(newDecimalFormat.format(n));
			}

			previousValue = tvCurrentAchievedPercentage.getText().toString();
			if (previousValue != "-") {
				Number n = oldDecimalFormat.parse(previousValue);
				tvCurrentAchievedPercentage.setText(newDecimalFormat.format(n));
			}

			previousValue = tvCurrentDistance.getText().toString();
			if (previousValue != "-") {
				// The distance is parsed with the new km format, unlike the other labels, which
				// are parsed with the old format.
				Number n = newDecimalFormatForKm.parse(previousValue);
				tvCurrentDistance.setText(newDecimalFormatForKm.format(n));
			}
		} catch (ParseException e) {
			Log.e(TAG, "changeDecimalFormatForLabels() - " + e);
			log.error(TAG, "changeDecimalFormatForLabels() - " + e);
		}

	}

	private void onPreviousClick(boolean isPreviousClick) {

		if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {

			if (isPreviousClick) {
				// A previous click moves to a higher index. The list is walked from index 0 toward
				// higher indices as the user steps back.
				currentPosition++;
			}

			int tab = 0;

			// Moving back has stepped past the oldest loaded entry. The next 10 are requested from
			// the last entry's id and date, and this path does not call setInitialData.
			if (currentPosition > mASMeasurementsList.size() - 1) {
				// Past the last loaded measurement: load the next 10 after it
				MeasurementParam measurementParam = new MeasurementParam();
				measurementParam.setId(mASMeasurementsList.get(mASMeasurementsList.size() - 1).getASMeasurementId());
				measurementParam.setMeasurementDate(mASMeasurementsList.get(mASMeasurementsList.size() - 1).getMeasurementDate());
				measurementParam.setLimit(10);
				requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
				new FetchActivityMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, measurementParam);

			} else {

				setInitialData(currentPosition);
				enableDisableArrows();

				if (isPreviousClick) {

					if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {

						ASMeasurement mASMeasurement;

						if (currentPosition >= 0 && currentPosition < mASMeasurementsList.size()) {
							mASMeasurement = mASMeasurementsList.get(currentPosition);

							// The tab index is looked up in the date list of the graph currently
							// shown. An unmatched graph name leaves tab at 0.
							if (currentGraph == "Day") {
								tab = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, mASMeasurement.getMeasurementDate());
							} else if (currentGraph == "Week") {
								tab = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, mASMeasurement.getMeasurementDate());
							} else if (currentGraph == "MONTH") {
								tab = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, mASMeasurement.getMeasurementDate());
							} else if (currentGraph == "Year") {
								tab = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, mASMeasurement.getMeasurementDate());
							}

							// Selects a tab only when the measurement falls in a different one,
							// which avoids reselecting the current tab.
							if (tab != currentTab) {
								currentTab = tab;

								// Selection is posted with a 200 ms delay instead of being done
								// directly in this handler. currentTab is read when the runnable
								// runs, so a later change to it wins.
								mHandler.postDelayed(new Runnable() {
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
			log.debug(TAG + " onPreviousClick- mASMeasurementsList = null ");
			disableNextButton();
			disablePreviousButton();
		}

	}

	/**
	 * Returns the goal percentage and also stores it in achieved. The result is 0 when there is no
	 * measurement, no positive goal, or an unknown goal unit.
	 */
	private int calculateAchieved() {

		int totalAch = 0;
		if (asMeasurement != null) {
			if (asMeasurement.getGoalUnit() == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Steps.getValue()) {
				if (asMeasurement.getGoal() > 0) {
					// Integer division truncates: 7499 steps against a goal of 10000 gives 74, not
					// 75. The goal > 0 check above prevents division by zero.
					totalAch = (asMeasurement.getTotalSteps() * 100) / asMeasurement.getGoal();
				}
			} else if (asMeasurement.getGoalUnit() == com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit.Calories.getValue()) {
				if (asMeasurement.getCalorieGoal() > 0) {
					// The calorie percentage uses the same ×1000 scaling as the label. For
					// example, 0.5 × 100 × 1000 / 2000 = 25 %. The cast truncates any fraction.
					totalAch = (int) ((asMeasurement.getDailyCalConsumption() * 100 * 1000) / asMeasurement.getCalorieGoal());
				}
			}
		}

		achieved = totalAch;
		return totalAch;
	}

	@Override
	public void onResume() {

		super.onResume();

		if (getActivity() != null) {

			initDecimalFormat(false);

			// The flag is cleared before use, so a target change is handled once per update.
			if (Constants.isActivitySensorTargetUpdate) {
				Constants.isActivitySensorTargetUpdate = false;
				resetTextAfterTargetChange();
			}

			if (mActivitySensorDataHelper == null) {
				mActivitySensorDataHelper = new ActivitySensorDataHelper(getActivity());
			}

			// The BLE API is touched only on devices reporting Bluetooth LE. Enable and support
			// failures are logged, and the rest of onResume continues.
			if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				try {
					if (mBleApi == null) {
						mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
					}
					if (mBleApi != null) {
						// Transfer mode 2 is set while the screen is visible. onPause sets it back
						// to 0.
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

		// Registration happens even when no activity is attached. It is paired with unregister in
		// onPause.
		BleApi.getNotificationInstance().register(this);
	}

	private void resetTextAfterTargetChange() {

		if (mASMeasurementsList == null) {
			tvCurrentAchievedTargetValue.setText(Utilities.convertMinutesIntoTime(Constants.currentUserActivitySensorSettings.getGoalSleep(), false));
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mBleApi != null) {
			// mBleApi stays null when BLE is absent or failed to initialise, so the null check
			// covers both cases.
			mBleApi.setAS80TransferMode(0);
		}

		BleApi.getNotificationInstance().unregister(this);

	}

	/**
	 * Click event for Previous and Next button and for Floating button of "+".
	 */
	@Override
	public void onClick(View view) {
		// Previous and next pass true so the handler advances the position before showing data.
		switch (view.getId()) {

		case R.id.layoutActivityNext:
			onNextClick(true);
			break;

		case R.id.layoutActivityPrevious:
			onPreviousClick(true);
			break;

		case R.id.button_add:
			openDataEditScreen();
			break;

		default:
			break;
		}

	}
}
