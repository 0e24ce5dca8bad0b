package com.cydezo.healthcoach.overview;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorAverage;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.cydezo.healthcoach.controls.CenteringTabLayout;
import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.Enumeration;
import com.cydezo.util.GraphDateClass;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h1>ActivityFragmentNew</h1> A Fragment for activity and Distance
 */
public class ActivityFragmentNew extends Fragment implements View.OnClickListener {
	private final Logger log = LoggerFactory.getLogger(ActivityFragmentNew.class);
	private static final String TAG = ActivityFragmentNew.class.getSimpleName();
	private int currentPosition = 0;
	private ArrayList<ASMeasurement> mASMeasurementsList;
	private ActivityListAdapter mAdapter;
	/**
	 * GraphData List
	 */
	private ArrayList<GraphDateClass> graphDateClassesForDay,graphDateClassesForWeek,
			graphDateClassesForMonth,graphDateClassesForYear;
	private GraphicalView mChart;
	private CenteringTabLayout mTabLayout;
	private TextView tvCurrentDistanceText;
	private TextView tvMeasurementTimestamp;
	private XYMultipleSeriesRenderer mRenderer;
	private TimeSeries mTimeSeries1,mTimeSeries2,mTimeSeries3;
	private ArrayList<ActivitySensorAverage> graphDatas;
	private int currentGraphMode, requestFrom,noOfMeasurements;
	private String currentSelectedGraph,currentGraph, currentGraphModeText;
	private boolean isGraphReset;
	private String currentGraphType,strLastTimestamp;
	/**
	 * Data fetching class
	 */
	private ActivitySensorDataHelper mActivitySensorDataHelper;

	private int currentTab;
	private int overViewCurrentMeasurementId;
	private boolean isRecordUpdatedForGraphAndDatalist;
	private List<ActivityItem> mActivityItems;

	private class MeasurementParam {

		private String measurementDate;
		private int id, limit;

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

	@Subscribe
	public void onOverviewDataUpdate(final OverviewDataUpdateEvent aEvent) {
		// Event delivery may arrive off the UI thread, and the whole update touches views and
		// lists that the UI thread also reads, so everything runs inside this Runnable.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (aEvent.isActivityDataUpdated()) {

					requestFrom = Enumeration.DataRequestedFrom.OVERVIEW.getValue();
					Calendar mCalendar = Calendar.getInstance();
					SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

					strLastTimestamp = mActivitySensorDataHelper
							.getLastActivityMeasurementTimestamp();
					noOfMeasurements = mActivitySensorDataHelper.getMeasurementsCount();

					// No timestamp or no stored measurement means all data was removed, so every
					// list, series, tab and the chart are emptied instead of fetching.
					if ((strLastTimestamp == null || strLastTimestamp.equals(""))
							|| noOfMeasurements == 0) {

						mASMeasurementsList.clear();
						clearActivityItems();

						graphDateClassesForDay.clear();
						graphDateClassesForMonth.clear();
						graphDateClassesForWeek.clear();
						graphDateClassesForYear.clear();

						mTimeSeries1.clear();
						mTimeSeries2.clear();
						mTimeSeries3.clear();

						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								hideTextViewForNoData();
								mAdapter.notifyDataSetChanged();
								mTabLayout.removeAllTabs();
								mChart.repaint();
							}
						});
					} else {

						if (mASMeasurementsList != null && mASMeasurementsList.size() > 0) {
							// The date of the last item already in the list becomes the start of
							// the refetch range, so the data list is reloaded from there up to the
							// end of the newest measurement's day.
							String mStrBpMeasureDate = mASMeasurementsList
									.get(mASMeasurementsList.size() - 1).getMeasurementDate();

							// Remembers the id of the shown item; currentPosition must be a valid
							// index into the non-empty list.
							overViewCurrentMeasurementId =mASMeasurementsList.get(currentPosition).getASMeasurementId();
							GraphDateClass mGraphDateClass=new GraphDateClass();
							try {
									//from the mASMeasurementsList use the last date to fetch the data for the datalist

									mCalendar.setTime(mSimpleDateFormat.parse(mStrBpMeasureDate));
									mGraphDateClass.setStartDate(mSimpleDateFormat.format(mCalendar.getTime()));

									mCalendar.setTime(mSimpleDateFormat.parse(strLastTimestamp));
									// Stretching the end to the day's maximum includes every
									// measurement of that last day in the range.
									mCalendar.setTime(GraphDatalistHelper.getMaximumOfDay(mCalendar.getTime()));
									mGraphDateClass.setEndDate(mSimpleDateFormat.format(mCalendar.getTime()));

									new FetchActivityMeasurementTaskBetweenDates()
											.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
													mGraphDateClass);
							} catch (Exception e) {
								e.printStackTrace();
							}

						} else {
							// With no list loaded yet, the first ten measurements up to the end of
							// the newest day are fetched; -1 is passed as the id in this case.
							MeasurementParam mParam = new MeasurementParam();
							mParam.setId(-1);
							mParam.setLimit(10);

							try {
								mCalendar.setTime(mSimpleDateFormat.parse(strLastTimestamp));
								mCalendar.setTime(GraphDatalistHelper.getMaximumOfDay(mCalendar.getTime()));
								mParam.setMeasurementDate(mSimpleDateFormat.format(mCalendar.getTime()));
								new FetchActivityMeasurementTask()
										.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
												mParam);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// Query the graph information

						isRecordUpdatedForGraphAndDatalist = true;
						new FetchGraphMeasurementTask()
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
					}

					setSpinnerGraphMode();
					setSpinnerGraphType();
				}

				/*
				 * Settings were changed: update the labels and formats of the views
				 */
				if (aEvent.isSettingsUpdated()) {

					boolean isDataChanged = false;
					boolean isDateChanged = false;
					// Each settings flag is reset right after it is handled so a later event does
					// not apply the same change twice.
					if (Constants.isLanguageChanged) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateViewForOverview();
								updateViewForGraph();
								updateViewForDataList();
								updateViewForStickyHeader();

								initDecimalFormat(false);
								changeDecimalFormatForLabels();
							}
						});

						Constants.isLanguageChanged = false;
						isDataChanged = true;
					}

					if (Constants.isDateFormatChanged) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Tab labels are only rebuilt when tabs exist. The date list of
								// the current mode must then be non-empty, since its first and
								// last entries bound the label range.
								if (mTabLayout != null && mTabLayout.getTabCount() > 0) {

									ArrayList<String> graphIndicatorDates = mActivitySensorDataHelper.getActivitySensorDates(Constants.USER_ID);
									ArrayList<GraphDateClass> mGraphDateClassesForTabView = new ArrayList<>();

									// The mode text is compared case-sensitively; the month mode
									// is spelled "MONTH" while the others use "Day", "Week" and
									// "Year".
									if (currentGraphModeText.equals("Day")) {
										mGraphDateClassesForTabView = GraphDatalistHelper.
												generateTabLabelsForRecords(currentGraphModeText,
														graphDateClassesForDay.get(0).getStartDate(),
														graphDateClassesForDay.get(graphDateClassesForDay.size() - 1).getEndDate(),
														graphIndicatorDates);
									}

									if (currentGraphModeText.equals("Week")) {
										mGraphDateClassesForTabView = GraphDatalistHelper
												.generateTabLabelsForRecords(currentGraphModeText,
														graphDateClassesForWeek.get(0).getStartDate(),
														graphDateClassesForWeek.get(graphDateClassesForWeek.size() - 1).getEndDate(),
														graphIndicatorDates);
									}

									if (currentGraphModeText.equals("MONTH")) {
										mGraphDateClassesForTabView = GraphDatalistHelper
												.generateTabLabelsForRecords(currentGraphModeText,
														graphDateClassesForMonth.get(0).getStartDate(),
														graphDateClassesForMonth.get(graphDateClassesForMonth.size() - 1).getEndDate(),
														graphIndicatorDates);
									}

									if (currentGraphModeText.equals("Year")) {
										mGraphDateClassesForTabView = GraphDatalistHelper
												.generateTabLabelsForRecords(currentGraphModeText,
														graphDateClassesForYear.get(0).getStartDate(),
														graphDateClassesForYear.get(graphDateClassesForYear.size() - 1).getEndDate(),
														graphIndicatorDates);
									}


									// Assumes the tab layout has at least as many tabs as labels
									// generated; getTabAt returns null for a missing index.
									for (int i = 0; i < mGraphDateClassesForTabView.size(); i++) {
										mTabLayout.getTabAt(i).setText(mGraphDateClassesForTabView.get(i).getShowDate());
									}

									setXLabelsAfterChange(graphDatas, currentGraphModeText);
									setYAxisLabelsAfterChange(graphDatas, currentGraphModeText);
								}
							}
						});

						Constants.isDateFormatChanged = false;
						isDataChanged = true;
						isDateChanged = true;
					}

					if (Constants.isTimeFormatChanged) {
						Constants.isTimeFormatChanged = false;
						isDataChanged = true;
						isDateChanged = true;
					}

					if (Constants.isUnitFormatChanged) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateViewForGraph();
								// when units are changed reload the data in the graph
								if (currentSelectedGraph == "Distance") {
									isGraphReset = true;
									fillData(currentSelectedGraph);
								}
								if (tvCurrentDistanceText!=null) {
									if (Constants.METRIC_FORMAT.equals("Metric")) {
										tvCurrentDistanceText.setText(R.string.lbl_Route_km);
									} else
										tvCurrentDistanceText.setText(R.string.lbl_Route_mile);
								}
							}
						});

						Constants.isUnitFormatChanged = false;
						isDataChanged = true;
					}

					if (isDateChanged) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The index is checked because the list may have shrunk since
								// currentPosition was set.
								if (mASMeasurementsList != null && currentPosition < mASMeasurementsList.size()) {
									setDate(mASMeasurementsList.get(currentPosition));
								}
							}
						});
					}

					// The adapter is only reformatted when the data list holds more than three
					// items.
					if (isDataChanged && mActivityItems != null && mActivityItems.size() > 3) {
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
		});
	}

	/**
	 * Shows the measurement's day in the user's date format. Only the leading "yyyy-MM-dd" part of
	 * the stored date is parsed; on a parse failure the label is cleared.
	 */
	private void setDate(ASMeasurement mActivitySensorMeasurement) {
		if (tvMeasurementTimestamp != null) {
			String lastmeasurmentDateTime = mActivitySensorMeasurement.getMeasurementDate();

			if (!lastmeasurmentDateTime.equals("")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				try {
					Date dateObj = sdf.parse(lastmeasurmentDateTime);
					sdf = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
					String outputDate = sdf.format(dateObj);

					if(tvMeasurementTimestamp != null) {
						tvMeasurementTimestamp.setText(outputDate);
					}
				} catch (Exception e) {
					Log.e(TAG,"setDate()",e);
					tvMeasurementTimestamp.setText("");
				}
			}
		}
	}

	/**
	 * Rebuilds the x-axis text labels after a date format change. The averages list must not be
	 * null; the Week, MONTH and Year branches also need an entry at currentTab in the matching
	 * date list, otherwise the outer catch logs the error and the axis keeps no labels.
	 */
	private void setXLabelsAfterChange(ArrayList<ActivitySensorAverage> asAverages, String filterText) {
		try {
			mRenderer.clearXTextLabels();
			int i = 1;
			int sizeOfdata = asAverages.size();
			int indexInList = sizeOfdata - 1;
			Date startDate = null, endDate = null;
			Date tempDate;
			// Walks the averages from last to first; the first item visited (i == 1) becomes the
			// start date and every later one overwrites the end date, so the end date comes from
			// index 0.
			for (int j = indexInList; j >= 0; j--, i++) {
				ActivitySensorAverage asAverage = asAverages.get(j);
				try {
					tempDate = null;
					if (filterText.equals("Day")
							|| filterText.equals("Week")
							|| filterText.equals("MONTH")) {
						if (currentGraphMode == 2)
							tempDate = new SimpleDateFormat(
									"MM-yyyy", Locale.getDefault()).parse(asAverage.getDate());
						else if (currentGraphMode == 3)
							// Years
							tempDate = (Date) GraphUtilities.getYearsStartEndDate(asAverage.getYear()).get(0);
						else
							tempDate = new SimpleDateFormat(
									"yyyy-MM-dd", Locale.getDefault()).parse(asAverage.getDate());
					} else if (filterText.equals("Year")) {
						if (currentGraphMode == 2 || currentGraphMode == -1) {
							tempDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(asAverage.getDate());
						} else if (currentGraphMode == 3)// Years
							tempDate = (Date) GraphUtilities.getYearsStartEndDate(asAverage.getYear()).get(0);
						else {
							tempDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(asAverage.getDate());
						}

					}
					if (i == 1) {
						startDate = tempDate;
					} else {
						endDate = tempDate;
					}
				} catch (Exception e) {
					Log.e(TAG, "setXLabelsAfterChange()", e);
					log.error("setXLabelsAfterChange() - ", e);
				}
			}
			// a single entry is both start and end of the range
			if (indexInList == 0) {
				endDate = startDate;
			}
			List<Long> xYearMonthlyLables;
			long xDaysSteps;
			// Label step width per graph mode: 2 uses 31 days, 1 uses 7 days, 3 uses 372 days (12
			// × 31), and anything else one day.
			if (currentGraphMode == 2) {
				xDaysSteps = 1000L * 60 * 60 * 24 * 31;
			} else if (currentGraphMode == 1) {
				xDaysSteps = 1000L * 60 * 60 * 24 * 7;
			} else if (currentGraphMode == 3) {
				xDaysSteps = 1000L * 60 * 60 * 24 * 372;
			} else {
				xDaysSteps = 1000L * 60 * 60 * 24 * 1;
			}

			if (currentGraph.equals("Day")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				Date endtDate = null;
				try {
					// Formatting and parsing with "yyyy-MM-dd" strips the time of day, so the day
					// labels start at midnight of the end date.
					String strDate = sdf.format(endDate);
					endtDate = sdf.parse(strDate);
				} catch (ParseException e) {
					Log.e(TAG, "setXLabelsAfterChange()", e);
					log.error("setXLabelsAfterChange() - ", e);
				}

				xYearMonthlyLables = GraphUtilities
						.generateDateLables(startDate, endtDate, (1000 * 60 * 60 * 24),
								xDaysSteps);

				String s =Constants.DATE_FORMAT;
				if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
					// For "yyyy-MM-dd" the first five characters ("yyyy-") are dropped, leaving
					// "MM-dd"; any other format keeps its first five characters, so the label
					// shows day and month without the year.
					s = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
				} else {
					s = Constants.DATE_FORMAT.substring(0,5);
				}

				// Any remaining four-digit year pattern is shortened to two digits so the labels
				// stay narrow on the axis.
				SimpleDateFormat sdf2 = new SimpleDateFormat(s.replace("yyyy","yy"), Locale.getDefault());
				for (long indexDate : xYearMonthlyLables) {
					mRenderer.addXTextLabel(indexDate, sdf2.format(new Date(indexDate)));
				}
			} else if (currentGraph.equals("Week")) {

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				xYearMonthlyLables = new ArrayList<>();
				try {
					Date strDate = sdf.parse(graphDateClassesForWeek.get(currentTab).getStartDate());
					Date endDate1 = sdf.parse(graphDateClassesForWeek.get(currentTab).getEndDate());
					xYearMonthlyLables.addAll(GraphUtilities.generateDateLables(strDate, endDate1, 1000
							* 60 * 60 * 24 * 7, xDaysSteps));
				} catch (ParseException e) {
					Log.e(TAG, "setXLabelsAfterChange()", e);
					log.error("setXLabelsAfterChange() - ", e);
				}
				String s =Constants.DATE_FORMAT;
				if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
					s = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
				} else {
					s = Constants.DATE_FORMAT.substring(0,5);
				}
				SimpleDateFormat sdf2 = new SimpleDateFormat(s.replace("yyyy","yy"), Locale.getDefault());
				for (long indexDate : xYearMonthlyLables) {
					mRenderer.addXTextLabel(indexDate, sdf2.format(new Date(indexDate)));
				}
			} else if (currentGraph.equals("MONTH")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				Calendar mCalendar = Calendar.getInstance();
				xYearMonthlyLables = new ArrayList<>();
				try {
					Date strDate = sdf.parse(graphDateClassesForMonth.get(currentTab).getStartDate());
					Date endDate1 = sdf.parse(graphDateClassesForMonth.get(currentTab).getEndDate());

					// number of days in the start month
					mCalendar.setTime(strDate);
					int monthStartDate = mCalendar.getActualMaximum(Calendar.DATE);

					// step back from the end date by that many days
					int monthEndDate =0;
					mCalendar.setTime(endDate1);
					monthEndDate = mCalendar.get(Calendar.DATE);
					// Steps back from the end date by the length of the start month, plus one day.
					// Example: start in a 31-day month and end on the 31st gives day 1; end on the
					// 30th gives day 0, which the lenient Calendar rolls into the last day of the
					// previous month.
					mCalendar.set(Calendar.DATE, monthEndDate - monthStartDate + 1);

					xYearMonthlyLables.addAll(GraphUtilities.generateDateLables(mCalendar.getTime(),
							endDate1, 1000L * 60 * 60 * 24 * 31, xDaysSteps));
				} catch (ParseException e) {
					Log.e(TAG, "setXLabelsAfterChange()", e);
					log.error("setXLabelsAfterChange() - ", e);
				}
				String s =Constants.DATE_FORMAT;
				if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
					s = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
				} else {
					s = Constants.DATE_FORMAT.substring(0,5);
				}
				SimpleDateFormat sdf2 = new SimpleDateFormat(s.replace("yyyy","yy"), Locale.getDefault());
				for (int index = 0; index < xYearMonthlyLables.size(); index++) {
					// Only every sixth tick of the month view gets a date text; the others get an
					// empty label so the axis keeps its ticks without crowding.
					if (index % 6 == 0) {
						mRenderer.addXTextLabel(xYearMonthlyLables.get(index),
								sdf2.format(new Date(xYearMonthlyLables.get(index))));
					} else {
						mRenderer.addXTextLabel(xYearMonthlyLables.get(index), "");
					}
				}
			} else if (currentGraph.equals("Year")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				xYearMonthlyLables = new ArrayList<>();
				Calendar mCalendar = Calendar.getInstance();
				try {
					Date strDate = sdf.parse(graphDateClassesForYear.get(currentTab).getStartDate());

					mCalendar.setTime(sdf.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
					// Moves the end date to the first day of its month so the monthly label steps
					// from the start date land on the same day of each month.
					mCalendar.set(Calendar.DATE, mCalendar.getActualMinimum(Calendar.DATE));
					Date endDate1 = mCalendar.getTime();

					xYearMonthlyLables.addAll(GraphUtilities.generateDateLables(strDate, endDate1, 1000L * 60
							* 60 * 24 * 31, xDaysSteps));
				} catch (ParseException e) {
					Log.e(TAG, "setXLabelsAfterChange()", e);
					log.error("setXLabelsAfterChange() - ", e);
				}
				String s = GraphDatalistHelper.getYearFormat(2, 2, 0);
				SimpleDateFormat sdf2 = new SimpleDateFormat(s, Locale.getDefault());
				for (int index = 0; index < xYearMonthlyLables.size(); index++) {
					// Only every second month tick of the year view gets a text; the rest stay
					// empty.
					if (index % 2 == 0) {
						mRenderer.addXTextLabel(xYearMonthlyLables.get(index),
								sdf2.format(new Date(xYearMonthlyLables.get(index))));
					} else {
						mRenderer.addXTextLabel(xYearMonthlyLables.get(index), "");
					}
				}
			}
			// Zero automatic labels, so only the text labels added above are drawn on the x axis.
			mRenderer.setXLabels(0);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "setXLabelsAfterChange()", e);
		}
	}



}
