package com.cydezo.deviceClass.activity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorAverage;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.obbetia.connect.healthmanager.helperclasses.Constants;
import com.dalnenor.bleapi.events.ActivitySensorDataTransfered;
import com.cydezo.common.utility.extendedControls.SHCDataPickerDialog;
import com.cydezo.common.utility.extendedControls.SHCTextView;
import com.cydezo.common.utility.graphHelper.GraphDateClass;
import com.cydezo.common.utility.helperClass.GraphDatalistHelper;
import com.cydezo.common.utility.helperClass.callbacks.OverviewDataUpdateEvent;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityFragmentNew extends Fragment implements View.OnClickListener {
	private static final String TAG = ActivityFragmentNew.class.getSimpleName();
	private final Logger log = LoggerFactory.getLogger(ActivityFragmentNew.class);

	private int overViewCurrentMeasurementId;
	private boolean isGraphReset;
	private String currentGraph;
	private String currentSelectedGraph;
	private int currentTab;
	private String strLastTimestamp;
	private boolean isRecordUpdatedForGraphAndDatalist;
	private int currentPosition = 0;

	private int requestFrom = -1;
	private List<ActivityItem> mActivityItems;
	private int noOfMeasurements = 0;
	private ArrayList<ASMeasurement> mASMeasurementsList = new ArrayList<>();

	private TextView tvCurrentDistanceText;
	private TextView tvMeasurementTimestamp;
	private SHCTextView tvActivityPeriodChanger;
	private int lastSelectedTab;
	private int currentGraphMode;
	private String currentGraphModeText;
	private ArrayList<GraphDateClass> arrSpinnerGraphDate;
	private SHCDataPickerDialog shcDataPickerDialog;
	private String currentGraphType;
	private ArrayList<GraphDateClass> graphDateClassesForDay;
	private ArrayList<GraphDateClass> graphDateClassesForWeek;
	private ArrayList<GraphDateClass> graphDateClassesForMonth;
	private ArrayList<GraphDateClass> graphDateClassesForYear;
	private ArrayList<ActivitySensorAverage> graphDatas;

	private ActivityListAdapter mAdapter;
	private ActivitySensorDataHelper mActivitySensorDataHelper;

	@Subscribe
	public void onAS80DataTransferFinish(final ActivitySensorDataTransfered event) {
		// Bus events may arrive off the main thread, so the view work is posted to the UI thread.
		// getActivity() must not be null here, which means the fragment must still be attached.
		getActivity().runOnUiThread(() -> {
			log.debug(TAG + " onAS80DataTransferFinish() called");
			currentPosition = 0;
			lastSelectedTab = 0;
			currentTab = 0;
			// -1 marks that no measurement is selected after a new transfer, and the view is reset
			// to the first tab and position.
			overViewCurrentMeasurementId = -1;
			requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.OVERVIEW.getValue();
			initOverviewLayout();
			initFilterGraphDataListLayout();
			setSpinnerGraphType();
		});
	}

	@Subscribe
	public void onOverviewDataUpdate(final OverviewDataUpdateEvent event) {
		getActivity().runOnUiThread(() -> {
			/**
			 * This will find if activity data is updated or not.
			 */
			if (event.isActivityDataUpdated()) {

				/**
				 * Overview data to call.
				 */
				requestFrom = com.cydezo.common.utility.enums.Enumeration.DataRequestedFrom.OVERVIEW.getValue();

				final Calendar cal = Calendar.getInstance();

				strLastTimestamp = mActivitySensorDataHelper.getLastActivityMeasurementTimestamp();
				noOfMeasurements = mActivitySensorDataHelper.getMeasurementsCount();

				// A null or empty timestamp, or a zero count, means no activity data is left. All
				// cached lists and date tabs are emptied so nothing stale stays on screen.
				if(strLastTimestamp == null || strLastTimestamp.equals("") || noOfMeasurements == 0){

					mASMeasurementsList.clear();
					clearActivityItems();
					graphDateClassesForDay.clear();
					graphDateClassesForMonth.clear();
					graphDateClassesForWeek.clear();
					graphDateClassesForYear.clear();

					getActivity().runOnUiThread(() -> {
						hideTextViewForNoData();
						mAdapter.notifyDataSetChanged();
						emptyGraphViewData();
					});

				}else {
					if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {

						String latestDate = mASMeasurementsList.get(mASMeasurementsList.size() - 1).getMeasurementDate();
						// currentPosition indexes the current list, while latestDate is read from
						// its last element. The list must not have shrunk below currentPosition +
						// 1 since the selection was made.
						overViewCurrentMeasurementId = mASMeasurementsList.get(currentPosition).getASMeasurementId();

						/**
						 * Selecting date between datalist date and latest timestamp date.
						 */
						GraphDateClass graphDateClass = new GraphDateClass();
						try {
							// The fetch range runs from the last loaded measurement's date to the
							// end of the day of the newest stored timestamp. This way one query
							// refreshes both the datalist and the graph with anything added after
							// the list was loaded.
							cal.setTime(com.obbetia.connect.healthmanager.core.util.Constants.getDateStringToDateFormationParse(latestDate, Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));
							graphDateClass.setStartDate(com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(cal.getTime(), Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));
							cal.setTime(com.obbetia.connect.healthmanager.core.util.Constants.getDateStringToDateFormationParse(strLastTimestamp, Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));
							cal.setTime(GraphDatalistHelper.getMaximumOfDay(cal.getTime()));
							graphDateClass.setEndDate(com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(cal.getTime(), Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));

							/**
							 * Fetching measurements for the selected dates (Datalist & graph both)
							 */	
							new FetchActivityMeasurementTaskBetweenDates().execute(graphDateClass);
						} catch (Exception e) {
							log.error(TAG + "onOverviewDataUpdate :- FetchActivityMeasurementTaskBetweenDates" + e);
						}
					} else {
						/**
						 * Creating MeasurementParam object and filling details.
						 */
						MeasurementParam measurementParam = new MeasurementParam();
						// An id of -1 together with a date asks for the latest 10 measurements up
						// to the end of that day, because no list position exists yet.
						measurementParam.setId(-1);
						measurementParam.setLimit(10);
						try {
							cal.setTime(com.obbetia.connect.healthmanager.core.util.Constants.getDateStringToDateFormationParse(strLastTimestamp, Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));
							cal.setTime(GraphDatalistHelper.getMaximumOfDay(cal.getTime()));
							measurementParam.setMeasurementDate(com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(cal.getTime(), Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false));

							/**
							 * Executing FetchActivityMeasurementTask
							 */
							new FetchActivityMeasurementTask().execute(measurementParam);
						} catch (Exception e) {
							log.error(TAG + "onOverviewDataUpdate :- FetchActivityMeasurementTask" + e);
						}
					}

					// This flag is set before the graph fetch starts, so the task can tell that
					// the refresh came from new data.
					isRecordUpdatedForGraphAndDatalist = true;
					new FetchGraphMeasurementTask().execute(currentGraphType);

				}
				setSpinnerGraphType();
			}

			/**
			 * This method will find if any change has been made in manage settings
			 */
			if (event.isSettingsUpdated()) {
				boolean isAdapterDataUpdate = false;
				boolean isDateTimeUpdated = false;

				/**
				 * This will find if appLanguage is changed or not.
				 */
				if (com.obbetia.connect.healthmanager.core.util.Constants.isLanguageChanged) {
					getActivity().runOnUiThread(() -> {
						updateViewForOverview();
						updateViewForGraph();
						changeDecimalFormatForLabels();
					});
					// Each global change flag is cleared right after it is handled, so the same
					// settings change is not applied again on the next event.
					com.obbetia.connect.healthmanager.core.util.Constants.isLanguageChanged = false;
					isAdapterDataUpdate = true;
				}

				/**
				 * This will find if dateFormat is changed or not.
				 */
				if (com.obbetia.connect.healthmanager.core.util.Constants.isDateFormatChanged) {
					getActivity().runOnUiThread(() -> {
						if (arrSpinnerGraphDate != null && arrSpinnerGraphDate.size() > 0) {
							ArrayList<String> measurementDates = mActivitySensorDataHelper.getActivitySensorDates(com.obbetia.connect.healthmanager.core.util.Constants.USER_ID);
							ArrayList<GraphDateClass> indexValues = new ArrayList<GraphDateClass>();

							// Each mode uses the first tab's start and the last tab's end of its
							// own date list. That list must not be empty when its mode is active,
							// or get(0) throws.
							if (currentGraphModeText.equals("Day")) {
								indexValues = GraphDatalistHelper.generateTabLabelsForRecords(
										currentGraphModeText,
										graphDateClassesForDay.get(0).getStartDate(),
										graphDateClassesForDay.get(graphDateClassesForDay.size() - 1).getEndDate(),
										measurementDates);
							}

							if (currentGraphModeText.equals("Week")) {
								indexValues = GraphDatalistHelper.generateTabLabelsForRecords(
										currentGraphModeText,
										graphDateClassesForWeek.get(0).getStartDate(),
										graphDateClassesForWeek.get(graphDateClassesForWeek.size() - 1).getEndDate(),
										measurementDates);
							}

							if (currentGraphModeText.equals("MONTH")) {
								indexValues = GraphDatalistHelper.generateTabLabelsForRecords(
										currentGraphModeText,
										graphDateClassesForMonth.get(0).getStartDate(),
										graphDateClassesForMonth.get(graphDateClassesForMonth.size() - 1).getEndDate(),
										measurementDates);
							}

							if (currentGraphModeText.equals("Year")) {
								indexValues = GraphDatalistHelper.generateTabLabelsForRecords(
										currentGraphModeText,
										graphDateClassesForYear.get(0).getStartDate(),
										graphDateClassesForYear.get(graphDateClassesForYear.size() - 1).getEndDate(),
										measurementDates);
							}

							for (int i = 0; i < indexValues.size(); i++) {
								// The new labels are appended to the existing spinner entries
								// without clearing them first.
								arrSpinnerGraphDate.add(indexValues.get(i));
							}

							shcDataPickerDialog.refreshValues(
									arrSpinnerGraphDate, tvActivityPeriodChanger
							);

							setXLabelsAfterChange(graphDatas, currentGraphModeText);
							setYAxisLabelsAfterChange(graphDatas, currentGraphModeText);

						}
					});
					com.obbetia.connect.healthmanager.core.util.Constants.isDateFormatChanged = false;
					isAdapterDataUpdate = true;
					isDateTimeUpdated = true;
				}

				/**
				 * This will find if timeFormat is changed or not.
				 */
				if (com.obbetia.connect.healthmanager.core.util.Constants.isTimeFormatChanged) {
					com.obbetia.connect.healthmanager.core.util.Constants.isTimeFormatChanged = false;
					isAdapterDataUpdate = true;
					isDateTimeUpdated = true;
				}

				/**
				 * This will find if unit format is changed or not.
				 */
				if (com.obbetia.connect.healthmanager.core.util.Constants.isUnitFormatChanged) {
					getActivity().runOnUiThread(() -> {
						updateViewForGraph();
						if(Objects.equals(currentSelectedGraph, "Distance")){
							isGraphReset = true;
							fillData(currentSelectedGraph);
						}

						if(tvCurrentDistanceText != null){
							if(com.obbetia.connect.healthmanager.core.util.Constants.METRIC_FORMAT.equals("Metric")){
								tvCurrentDistanceText.setText(com.dalnenor.bleapi.R.string.lbl_Route_km);
							}else{
								tvCurrentDistanceText.setText(com.dalnenor.bleapi.R.string.lbl_Route_mile);
							}
						}
					});
					com.obbetia.connect.healthmanager.core.util.Constants.isUnitFormatChanged = false;
					isAdapterDataUpdate = true;
				}

				/**
				 * This will set new date time of User current selected activity record only if dateFormat or timeFormat is changed.
				 */
				if (isDateTimeUpdated)
					getActivity().runOnUiThread(() -> {
						// No record to show when the list is empty
						if (currentPosition >= 0 && currentPosition < mASMeasurementsList.size()) {
							setDate(mASMeasurementsList.get(currentPosition));
						}
					});

				// The adapter is refreshed only when the items list has more than 3 entries.
				if (isAdapterDataUpdate && mActivityItems != null && mActivityItems.size() > 3) {
					getActivity().runOnUiThread(() -> mAdapter.notifyDataSetChanged());
				}

			}
		});
	}

	/**
	 * Parameters for fetching a page of measurements, either around an id or backward from a date.
	 */
	private class MeasurementParam {
		/**
		 * Measurement id reference on which we may call previous/upcoming X measurement items.
		 */
		private int id;

		/**
		 * Measurement date & time reference on which, here we can call previous X measurement items from this date & time
		 */
		private String measurementDate;

		/**
		 * Number of measurement items to be return from given id or date  string.
		 */
		private int limit;

		/**
		 *
		 * @return - The id
		 */
		public int getId() {
			return id;
		}

		/**
		 *
		 * @param id - The id
		 */
		public void setId(int id) {
			this.id = id;
		}

		/**
		 *
		 * @return - The measurement date
		 */
		public String getMeasurementDate() {
			return measurementDate;
		}

		/**
		 *
		 * @param measurementDate - The measurementDate
		 */
		public void setMeasurementDate(String measurementDate) {
			this.measurementDate = measurementDate;
		}

		/**
		 *
		 * @return - The limit
		 */
		public int getLimit() {
			return limit;
		}

		/**
		 *
		 * @param limit - The limit
		 */
		public void setLimit(int limit) {
			this.limit = limit;
		}

	}
	               
	private void setDate(ASMeasurement item) {
		if (tvMeasurementTimestamp == null) return;

		String measurementDate = item.getMeasurementDate();
		// A measurement with an empty date string leaves the existing timestamp text unchanged.
		// Only a parse failure clears it.
		if (!measurementDate.equals("")) {

			String strMDate = null;
			try {
				// The date is parsed with the year-month-day pattern and shown in the user's
				// chosen DATE_FORMAT.
				Date date =
						com.obbetia.connect.healthmanager.core.util.Constants.getDateStringToDateFormationParse(
								measurementDate,
								Constants.FORMATTER_HELPER.getDF_YMD_DASH(),
								false
						);
				strMDate = com.obbetia.connect.healthmanager.core.util.Constants.getDateFormatting(date, Constants.DATE_FORMAT, false);

				if (tvMeasurementTimestamp != null) {
					tvMeasurementTimestamp.setText(strMDate);
				}
			} catch (Exception e) {
				Log.e(TAG, "setDate()", e);
				tvMeasurementTimestamp.setText("");
			}
		}
	}

	private void setXLabelsAfterChange(ArrayList<ActivitySensorAverage> graDatas, String mode) {
		try {
			Date start = null, end = null, gangesLowerDate = null;

			// Each entry's date is parsed from last to first; parse failures are only logged
			for (int i = graDatas.size() - 1; i >= 0; i--) {

				ActivitySensorAverage group = graDatas.get(i);

				try {
					// The mode strings are matched exactly and with mixed case: "Day", "Week",
					// "MONTH", "Year". Any other spelling falls through every branch.
					if (mode.equals("Day") || mode.equals("Week") || mode.equals("MONTH")) {
						if (currentGraphMode == 2) {
							gangesLowerDate = Constants.FORMATTER_HELPER.getDfmyDash().parse(group.getDate());
						} else if (currentGraphMode == 3) {
							gangesLowerDate = (Date) GraphUtilities.getYearsStartEndDate(group.getYear()).get(0);
						} else {
							gangesLowerDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(
									group.getDate());
						}
					} else if (mode.equals("Year")) {
						if (currentGraphMode == 2
								|| currentGraphMode == -1) {
							gangesLowerDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(
									group.getDate());
						} else if (currentGraphMode == 3) {
							gangesLowerDate = (Date) GraphUtilities.getYearsStartEndDate(group.getYear()).get(0);
						} else {
							gangesLowerDate = Constants.FORMATTER_HELPER.getDfymdDash().parse(
									group.getDate());
						}
					}

				} catch (Exception e) {
					log.error(
							"setXLabelsAfterChange() - ",
							e
					);
				}
			}
			// The label step is derived from currentGraphMode: one day by default, 7 days for mode
			// 1, 31 days for mode 2, and 31 x 12 = 372 days for mode 3. For mode 3 that is
			// 86400000 x 372 = 32140800000 ms, which fits in a long.
			long stepInVal = 86400000; // 24 x 60 x 60 x 1000 1day
			if (currentGraphMode == 2) {
				stepInVal = stepInVal * 31; // 31 days
			} else if (currentGraphMode == 1) {
				stepInVal = stepInVal * 7; // 7 days
			} else if (currentGraphMode == 3) {
				stepInVal = stepInVal * 31; // 31 days
				stepInVal = stepInVal * 12; // 12 months
			}

			List<Date> list = new ArrayList<>();
			try {
				// This compares currentGraph, not the mode argument. If currentGraph is "Day" or
				// holds any other value, no labels are generated. currentTab must be a valid index
				// into the matching date list.
				if (currentGraph.equals("Week")) {

					start = Constants.FORMATTER_HELPER.getDfymdDash().parse(
							graphDateClassesForWeek.get(currentTab).getStartDate());
					end = Constants.FORMATTER_HELPER.getDfymdDash().parse(
							graphDateClassesForWeek.get(currentTab).getEndDate());
					// 604800000 ms is 7 x 86400000, one week. This is the span passed for the Week
					// graph, while stepInVal carries the label step chosen above.
					list.addAll(GraphUtilities.generateDateLables(start, end, 604800000L, stepInVal));

				} else if (currentGraph.equals("MONTH")) {

					start = Constants.FORMATTER_HELPER.getDfymdDash().parse(
							graphDateClassesForMonth.get(currentTab).getStartDate());
					end = Constants.FORMATTER_HELPER.getDfymdDash().parse(
							graphDateClassesForMonth.get(currentTab).getEndDate());

					Calendar c = Calendar.getInstance();
					c.setTime(start);

					int days_in_a_month = c.getActualMaximum(Calendar.DAY_OF_MONTH);

					c.setTime(end);
					int day = c.get(Calendar.DAY_OF_MONTH);
					// Worked example: a month of 31 days whose end date is the 31st gives newday
					// 31 - 31 + 1 = 1, so start becomes the first of the end date's month. The day
					// count is taken from the start date's month but applied to the end date's
					// month. If the end date falls earlier in the month than the day count, newday
					// drops to zero or below and the lenient Calendar rolls back into the previous
					// month.
					int newday = day - days_in_a_month + 1;

					c.set(Calendar.DAY_OF_MONTH, newday);

					start = c.getTime();

					// 2678400000 ms is 31 x 86400000, a 31-day span. The same value is used for
					// both the Month and the Year graph.
					list.addAll(GraphUtilities.generateDateLables(start, end, 2678400000L, stepInVal));

				} else if (currentGraph.equals("Year")) {

					start = Constants.FORMATTER_HELPER.getDfymdDash().parse(
							graphDateClassesForYear.get(currentTab).getStartDate());
					end = Constants.FORMATTER_HELPER.getDfymdDash().parse(
							graphDateClassesForYear.get(currentTab).getEndDate());

					Calendar c = Calendar.getInstance();
					c.setTime(end);

					// The end date is moved to the first day of its month, so the Year labels stop
					// at that month's start and not at its last day.
					c.set(Calendar.DAY_OF_MONTH,
						  c.getActualMinimum(Calendar.DAY_OF_MONTH)
					);

					end = c.getTime();

					list.addAll(GraphUtilities.generateDateLables(start, end, 2678400000L, stepInVal));
				}
			} catch (ParseException e) {
				Log.e(TAG, "setXLabelsAfterChange()", e);
				log.error(
						"setXLabelsAfterChange() - ",
						e
				);
			}
		} catch (
				Exception e
		) {
			log.error(
					TAG + "setXLabelsAfterChange() - " + e);
		}
	}
}
