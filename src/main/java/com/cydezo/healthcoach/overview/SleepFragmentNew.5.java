package com.cydezo.healthcoach.overview;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.SleepAverage;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.cydezo.util.GraphDateClass;
import com.cydezo.util.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.achartengine.model.TimeSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.util.MathHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SleepFragmentNew extends Fragment implements View.OnClickListener {

	/**
	 * Logger for this class
	 */
	private final Logger log = LoggerFactory.getLogger(SleepFragmentNew.class);

	private static final String TAG;

	private int goal;
	private ArrayList<GraphDateClass> graphDateClassesForDay;

	private ArrayList<GraphDateClass> graphDateClassesForWeek;
	private ArrayList<GraphDateClass> graphDateClassesForMonth;
	private ArrayList<GraphDateClass> graphDateClassesForYear;

	private String currentGraphModeText;
	private int currentGraphMode = 0;

	private int fromWhichGraph = 0;

	private TimeSeries mGoalSleepSeries;
	private XYMultipleSeriesRenderer mRenderer;
	private boolean isGraphReset = false;

	private boolean isNotificationReceived = false;

	private int lastSelectedTab = 0;
	private int currentTab = 0;

	private int datalistTotalMeasurements;

	private List<SleepItem> mSleepItems;

	private TextView mFooterButton;
	private LinearLayout mLayoutWhite;

	/**
	 * Sets the y axis range and its time labels from the given sleep averages and the goal.
	 * 
	 * @param sleepAverageList
	 * @param sleepDateOfLastSync
	 */
	public void setYAxisLabels(ArrayList<SleepAverage> sleepAverageList, String sleepDateOfLastSync) {

		// With an empty list the y range and text labels from the previous call are left
		// unchanged.
		if (sleepAverageList.size() > 0) {
			List<Double> dataSet = new ArrayList<Double>();

			for (SleepAverage sleepAverage : sleepAverageList) {

				// Each average adds three stacked heights: deep, deep plus light, and deep plus
				// light plus awake. The largest of these sets the top of the y axis.
				dataSet.add(sleepAverage.getDeepSleep());
				dataSet.add(sleepAverage.getLightSleep() + sleepAverage.getDeepSleep());
				dataSet.add(sleepAverage.getDeepSleep() + sleepAverage.getLightSleep() + sleepAverage.getAwake());
			}

			// Adding 0 and the goal keeps the y range from zero up to at least the goal line, even
			// when every sleep total is below the goal.
			dataSet.add(0.0);
			dataSet.add((double) this.goal);

			double[] delta = MathHelper.minmax(dataSet);

			// The maximum is truncated to whole minutes before rounding. For example, a top total
			// of 512.7 gives 512.
			int max = (int) delta[1];
			int min = 0;

			int[] yAxisValues;
			yAxisValues = SleepChartFragment.getYAxisMaxAndMinValues(min, max);

			min = yAxisValues[0];
			max = yAxisValues[1];
			int labelCount = yAxisValues[2];

			mRenderer.setYAxisMin(min);
			mRenderer.setYAxisMax(max);

			List<Double> labels = SleepChartFragment.getLabels(min, max, labelCount);

			// At 11 or more labels, every other label is dropped so the time strings do not
			// overlap.
			if (labels.size() >= 11) {
				labels = GraphUtilities.removeOddLabels(labels);
			}

			mRenderer.clearYTextLabels();

			for (Double d : labels) {
				// Label values are minutes, rounded to the nearest whole minute before formatting.
				// The trailing spaces pad the label away from the axis.
				mRenderer.addYTextLabel(d, Utilities.convertMinutesIntoTime((int) Math.round(d), true) + "   ");
			}
		}
		// This runs even with an empty list, so automatic numeric y labels are always switched off
		// and only the text labels from earlier calls stay on the axis.
		mRenderer.setYLabels(0);
	}

	/**
	 * Sets the visible x axis range, the x axis labels and the goal line for the current graph mode
	 * (0 = day, 1 = week, 2 = month, 3 = year).
	 */
	private void setZoomData(Date modDateStart, Date modDateEnd, final long yAxisIncrement) {
		Date startDate = null;
		Date endDate = null;

		List<Long> xAxisLabels = null;

		if (currentGraphMode == 0) {

			// The end is pushed one day past the last date so that the last day still gets its own
			// label slot.
			endDate = new Date(modDateEnd.getTime() + 24 * 60 * 60 * 1000L);

			if (fromWhichGraph == 1) {
				startDate = new Date(endDate.getTime() - 30L * 24 * 60 * 60 * 1000);
			}

			xAxisLabels = GraphUtilities.generateDateLables(modDateStart, endDate, 24 * 60 * 60 * 1000L,
					yAxisIncrement);

			// After a notification the current x window is kept, and only the labels and goal line
			// are rebuilt.
			if (!isNotificationReceived) {
				if (fromWhichGraph == 1) {
					// An x minimum beyond the end date means the window is off the data. It is
					// reset to the last 30 days before the end, then clamped to the label range.
					if (mRenderer.getXAxisMin() > endDate.getTime()) {

						// In day mode each point sits mid-slot, so the axis is padded by half a
						// day (12 hours) on both sides.
						mRenderer.setXAxisMin(startDate.getTime() - 12 * 60 * 60 * 1000.0);
						mRenderer.setXAxisMax(endDate.getTime() + 12 * 60 * 60 * 1000.0);

						if (mRenderer.getXAxisMin() < xAxisLabels.get(0)) {
							mRenderer.setXAxisMin((xAxisLabels.get(0)) - 12 * 60 * 60 * 1000.0);
							mRenderer.setXAxisMax((endDate.getTime() + 12 * 60 * 60 * 1000.0));
						} else if (mRenderer.getXAxisMax() > xAxisLabels.get(xAxisLabels.size() - 1)) {
							mRenderer.setXAxisMin((xAxisLabels.get(xAxisLabels.size() - 1)) - 12 * 60 * 60 * 1000.0);
							mRenderer.setXAxisMax((endDate.getTime() + 12 * 60 * 60 * 1000.0));
						}

					} else {
						mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 12 * 60 * 60 * 1000.0);

						if (mRenderer.getXAxisMin() < xAxisLabels.get(0)) {
							mRenderer.setXAxisMin((xAxisLabels.get(0)) - 12 * 60 * 60 * 1000.0);
						}

						// The window is kept 30 days wide plus half a day of padding. The maximum
						// is then clamped to the last label.
						mRenderer.setXAxisMax((mRenderer.getXAxisMin() + 30 * 24 * 60 * 60 * 1000.0 + 12 * 60 * 60
								* 1000.0));

						if (mRenderer.getXAxisMax() > xAxisLabels.get(xAxisLabels.size() - 1)) {
							mRenderer.setXAxisMax((xAxisLabels.get(xAxisLabels.size() - 1)) + 12 * 60 * 60 * 1000.0);
						}
					}
				}
			}

			SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"),
					Locale.getDefault());

			for (Long date : xAxisLabels) {
				mRenderer.addXTextLabel(date, sdf.format(new Date(date)));
			}

			if (xAxisLabels.size() == 1) {
				mGoalSleepSeries.add(endDate.getTime() - 12 * 60 * 60 * 1000.0, goal);
				mGoalSleepSeries.add(endDate.getTime() + 12 * 60 * 60 * 1000.0, goal);

			} else {
				// The goal line runs one label step beyond the first and last labels, so it spans
				// the whole padded axis. This needs at least two labels. With exactly one label,
				// the branch above draws the line one day wide instead.
				mGoalSleepSeries.add(xAxisLabels.get(0) - (xAxisLabels.get(1) - xAxisLabels.get(0)), goal);
				mGoalSleepSeries.add(xAxisLabels.get(xAxisLabels.size() - 1)
						+ (xAxisLabels.get(1) - xAxisLabels.get(0)), goal);
			}
		} else if (currentGraphMode == 1) {

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			Date formatedEndDate = null;

			try {
				Calendar cal = Calendar.getInstance();
				cal.setTime(modDateEnd);

				String lastDayOfWeek = simpleDateFormat.format(GraphUtilities.getLastDayOfWeek(cal).getTime());
				formatedEndDate = simpleDateFormat.parse(lastDayOfWeek);

				// The end is one week after the last day of the week that holds modDateEnd.
				// Formatting and parsing as yyyy-MM-dd drops the time of day.
				endDate = new Date(formatedEndDate.getTime() + 7 * 24 * 60 * 60 * 1000L);

				if (fromWhichGraph == 0) {
					// From day view the visible span is 6 weeks (42 days); from month view it is
					// 12 weeks (84 days). For any other fromWhichGraph value startDate stays null.
					startDate = new Date(endDate.getTime() - 42L * 24 * 60 * 60 * 1000);
				} else if (fromWhichGraph == 2) {
					startDate = new Date(endDate.getTime() - 84L * 24 * 60 * 60 * 1000);
				}

				cal.setTime(startDate);
				String firstDayOfStartDateWeek = simpleDateFormat.format(GraphUtilities.getFirstDayOfWeek(cal)
						.getTime());
				startDate = simpleDateFormat.parse(firstDayOfStartDateWeek);

				cal.setTime(modDateStart);
				String firstDayOfWeek = simpleDateFormat
						.format(new Date(GraphUtilities.getFirstDayOfWeek(cal).getTimeInMillis() - 7
								* 24 * 60 * 60 * 1000L));
				modDateStart = simpleDateFormat.parse(firstDayOfWeek);

			} catch (ParseException e) {
				Log.e(TAG, "setZoomData()", e);
				log.error("setZoomData() - ", e);
			}

			xAxisLabels = GraphUtilities.generateDateLables(modDateStart, endDate, 31L * 24 * 60 * 60 * 1000,
					yAxisIncrement);

			if (!isNotificationReceived) {

				if (fromWhichGraph == 0) {
					if (mRenderer.getXAxisMin() > endDate.getTime()) {

						// 84 hours is half a week, so the padding is half of one weekly slot on
						// each side.
						mRenderer.setXAxisMin(startDate.getTime() - (84 * 60 * 60 * 1000.0));
						mRenderer.setXAxisMax(endDate.getTime() + (84 * 60 * 60 * 1000.0));

						if (mRenderer.getXAxisMin() < xAxisLabels.get(0)) {
							mRenderer.setXAxisMin((xAxisLabels.get(0))
									- (84 * 60 * 60 * 1000.0));
							mRenderer.setXAxisMax((endDate.getTime() + (84 * 60 * 60 * 1000.0)));
						}

					} else {
						mRenderer
								.setXAxisMin(mRenderer.getXAxisMin() - (84 * 60 * 60 * 1000.0));

						if (mRenderer.getXAxisMin() < xAxisLabels.get(0)) {
							mRenderer.setXAxisMin((xAxisLabels.get(0))
									- (84 * 60 * 60 * 1000.0));
						}

						// The window width matches the zoom span of the source view (42 days here,
						// 84 days in the month branch), plus half a slot of padding.
						mRenderer.setXAxisMax((mRenderer.getXAxisMin() + (42 * 24 * 60 * 60 * 1000.0) + (84 * 60 * 60 * 1000.0)));

						if (mRenderer.getXAxisMax() > xAxisLabels.get(xAxisLabels.size() - 1)) {
							mRenderer.setXAxisMax((xAxisLabels.get(xAxisLabels.size() - 1))
									+ (84 * 60 * 60 * 1000.0));
						}
					}
				} else if (fromWhichGraph == 2) {
					if (mRenderer.getXAxisMin() > endDate.getTime()) {

						mRenderer.setXAxisMin(startDate.getTime() - (84 * 60 * 60 * 1000.0));
						mRenderer.setXAxisMax(endDate.getTime() + (84 * 60 * 60 * 1000.0));

						if (mRenderer.getXAxisMin() < xAxisLabels.get(0)) {
							mRenderer.setXAxisMin((xAxisLabels.get(0))
									- (84 * 60 * 60 * 1000.0));
							mRenderer.setXAxisMax((endDate.getTime() + (84 * 60 * 60 * 1000.0)));
						}

					} else {
						mRenderer
								.setXAxisMin(mRenderer.getXAxisMin() - (84 * 60 * 60 * 1000.0));

						if (mRenderer.getXAxisMin() < xAxisLabels.get(0)) {
							mRenderer.setXAxisMin((xAxisLabels.get(0))
									- (84 * 60 * 60 * 1000.0));
						}

						mRenderer.setXAxisMax((mRenderer.getXAxisMin() + (84 * 24 * 60 * 60 * 1000.0)
								+ (84 * 60 * 60 * 1000.0)));

						if (mRenderer.getXAxisMax() > xAxisLabels.get(xAxisLabels.size() - 1)) {
							mRenderer.setXAxisMax((xAxisLabels.get(xAxisLabels.size() - 1))
									+ (84 * 60 * 60 * 1000.0));
						}
					}

				}
			}

			SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT.replace("yyyy", "yy"),
					Locale.getDefault());

			for (Long l : xAxisLabels) {
				mRenderer.addXTextLabel(l, sdf.format(new Date(l)));
			}

			mGoalSleepSeries.add(xAxisLabels.get(0) - (xAxisLabels.get(1) - xAxisLabels.get(0)), goal);
			mGoalSleepSeries.add(xAxisLabels.get(xAxisLabels.size() - 1)
					+ (xAxisLabels.get(1) - xAxisLabels.get(0)), goal);

		} else if (currentGraphMode == 2) {

			Calendar cal = Calendar.getInstance();
			cal.setFirstDayOfWeek(Calendar.SUNDAY); // SUNDAY = 1, MONDAY = 2 ....
			cal.setTime(modDateStart);
			cal.set(Calendar.MONTH, Calendar.JANUARY); // January
			cal.set(Calendar.DAY_OF_MONTH, 1); // first day of month
			startDate = cal.getTime();

			cal.setTime(modDateEnd);
			// November 31 does not exist, so a lenient Calendar rolls it over to December 1. The
			// extra 31 days then add one more monthly slot after that.
			cal.set(Calendar.MONTH, Calendar.NOVEMBER);
			cal.set(Calendar.DAY_OF_MONTH, 31);
			endDate = cal.getTime();

			Date lastDate = endDate;
			endDate = new Date(endDate.getTime() + 31L * 24 * 60 * 60 * 1000);

			Date zoomStartDate = null;
			if (fromWhichGraph == 3) {
				// From year view the month zoom shows 744 days (24 slots of 31 days); from week
				// view it shows 155 days (5 slots).
				zoomStartDate = new Date(lastDate.getTime() - 744L * 24 * 60 * 60 * 1000);
			} else if (fromWhichGraph == 1) {
				zoomStartDate = new Date(lastDate.getTime() - 155L * 24 * 60 * 60 * 1000);
			}

			xAxisLabels = GraphUtilities.generateDateLables(startDate, endDate, 31L * 24 * 60 * 60 * 1000,
					31L * 24 * 60 * 60 * 1000);

			if (!isNotificationReceived) {

				if (fromWhichGraph == 3) {
					if (mRenderer.getXAxisMin() > endDate.getTime()) {

						mRenderer.setXAxisMin(zoomStartDate.getTime()
								- (15.5 * 24 * 60 * 60 * 1000));
						mRenderer.setXAxisMax(endDate.getTime()
								+ (15.5 * 24 * 60 * 60 * 1000));

						if (mRenderer.getXAxisMin() < xAxisLabels.get(0)) {
							mRenderer.setXAxisMin((xAxisLabels.get(0))
									- (15.5 * 24 * 60 * 60 * 1000));
							mRenderer.setXAxisMax(endDate.getTime() + (15.5 * 24 * 60 * 60 * 1000));
						}

					} else {
						mRenderer.setXAxisMin(mRenderer.getXAxisMin()
								- (15.5 * 24 * 60 * 60 * 1000));

						if (mRenderer.getXAxisMin() < xAxisLabels.get(0)) {
							mRenderer.setXAxisMin((xAxisLabels.get(0))
									- (15.5 * 24 * 60 * 60 * 1000));
						}

						mRenderer
								.setXAxisMax((mRenderer.getXAxisMin() + 744 * 24 * 60 * 60 * 1000.0 + (15.5 * 24 * 60 * 60 * 1000)));

						if (mRenderer.getXAxisMax() > xAxisLabels.get(xAxisLabels.size() - 1)) {
							mRenderer.setXAxisMax((xAxisLabels.get(xAxisLabels.size() - 1))
									+ (15.5 * 24 * 60 * 60 * 1000));
						}
					}
				} else if (fromWhichGraph == 1) {
					if (mRenderer.getXAxisMin() > endDate.getTime()) {

						mRenderer.setXAxisMin(zoomStartDate.getTime()
								- (15.5 * 24 * 60 * 60 * 1000));
						mRenderer.setXAxisMax(endDate.getTime()
								+ (15.5 * 24 * 60 * 60 * 1000));

						if (mRenderer.getXAxisMin() < xAxisLabels.get(0)) {
							mRenderer.setXAxisMin((xAxisLabels.get(0))
									- (15.5 * 24 * 60 * 60 * 1000));
							mRenderer.setXAxisMax(endDate.getTime() + (15.5 * 24 * 60 * 60 * 1000));
						}

					} else {
						mRenderer.setXAxisMin(mRenderer.getXAxisMin()
								- (15.5 * 24 * 60 * 60 * 1000));

						if (mRenderer.getXAxisMin() < xAxisLabels.get(0)) {
							mRenderer.setXAxisMin((xAxisLabels.get(0))
									- (15.5 * 24 * 60 * 60 * 1000));
						}

						mRenderer
								.setXAxisMax((mRenderer.getXAxisMin() + 155 * 24 * 60 * 60 * 1000.0 + (15.5 * 24 * 60 * 60 * 1000)));

						if (mRenderer.getXAxisMax() > xAxisLabels.get(xAxisLabels.size() - 1)) {
							mRenderer.setXAxisMax((xAxisLabels.get(xAxisLabels.size() - 1))
									+ (15.5 * 24 * 60 * 60 * 1000));
						}
					}
				}

			}

			SimpleDateFormat sdf = new SimpleDateFormat("MMM-yy", Locale.getDefault());

			for (Long l : xAxisLabels) {
				mRenderer.addXTextLabel(l, sdf.format(new Date(l)));
			}

			// In month and year modes the goal line extends two label steps past each end, which
			// is wider than the half-slot axis padding.
			mGoalSleepSeries.add((xAxisLabels.get(0) - (xAxisLabels.get(1) - xAxisLabels.get(0)) * 2), goal);
			mGoalSleepSeries.add((xAxisLabels.get(xAxisLabels.size() - 1) + (xAxisLabels.get(1) - xAxisLabels.get(0))
					* 2), goal);

		} else if (currentGraphMode == 3) {

			Calendar cal = Calendar.getInstance();
			cal.setFirstDayOfWeek(Calendar.SUNDAY); // SUNDAY = 1, MONDAY = 2 ....
			cal.setTime(modDateStart);
			cal.set(Calendar.MONTH, Calendar.JANUARY); // January
			cal.set(Calendar.DAY_OF_MONTH, 1); // first day of month
			startDate = cal.getTime();

			cal.setTime(modDateEnd);
			cal.set(Calendar.MONTH, Calendar.JANUARY);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			endDate = cal.getTime();

			Date lastDate = endDate;
			// In year mode the end is January 1 of the last year with no extra slot. Labels use
			// 372-day steps, which is 12 times 31 days.
			endDate = new Date(endDate.getTime());

			// The year zoom spans 1116 days, three 372-day slots. The padding is 186 days, half a
			// slot.
			Date zoomStartDate = new Date(lastDate.getTime() - 1116L * 24 * 60 * 60 * 1000);

			xAxisLabels = GraphUtilities.generateDateLables(startDate, endDate, 372L * 24 * 60 * 60 * 1000,
					this.currentGraphMode);

			if (!isNotificationReceived) {
				if (mRenderer.getXAxisMin() > endDate.getTime()) {

					mRenderer.setXAxisMin(zoomStartDate.getTime()
							- (186 * 24 * 60 * 60 * 1000.0));
					mRenderer.setXAxisMax(endDate.getTime()
							+ (186 * 24 * 60 * 60 * 1000.0));

					if (mRenderer.getXAxisMin() < xAxisLabels.get(0)) {
						mRenderer.setXAxisMin((xAxisLabels.get(0))
								- (186 * 24 * 60 * 60 * 1000.0));
						mRenderer.setXAxisMax(endDate.getTime() + (186 * 24 * 60 * 60 * 1000.0));
					}

				} else {
					mRenderer.setXAxisMin(mRenderer.getXAxisMin()
							- (186 * 24 * 60 * 60 * 1000.0));

					if (mRenderer.getXAxisMin() < xAxisLabels.get(0)) {
						mRenderer.setXAxisMin((xAxisLabels.get(0))
								- (186 * 24 * 60 * 60 * 1000.0));
					}

					mRenderer
							.setXAxisMax((mRenderer.getXAxisMin()
									+ 1116 * 24 * 60 * 60 * 1000.0 + (186 * 24 * 60 * 60 * 1000.0)));

					if (mRenderer.getXAxisMax() > xAxisLabels.get(xAxisLabels.size() - 1)) {
						mRenderer.setXAxisMax((xAxisLabels.get(xAxisLabels.size() - 1))
								+ (186 * 24 * 60 * 60 * 1000.0));
					}
				}
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());

			for (Long l : xAxisLabels) {
				mRenderer.addXTextLabel(l, sdf.format(new Date(l)));
			}

			mGoalSleepSeries.add((xAxisLabels.get(0) - (xAxisLabels.get(1) - xAxisLabels.get(0)) * 2), goal);
			mGoalSleepSeries.add((xAxisLabels.get(xAxisLabels.size() - 1) + (xAxisLabels.get(1) - xAxisLabels.get(0))
					* 2), goal);
		}
	}

	private void setFooterView() {
		// The first three items are not counted as measurements. The footer button shows while
		// fewer measurements are listed than the total.
		if ((mSleepItems.size() - 3) < datalistTotalMeasurements) {
			mFooterButton.setVisibility(View.VISIBLE);
			mLayoutWhite.setVisibility(View.GONE);
		} else {
			mFooterButton.setVisibility(View.GONE);
			mLayoutWhite.setVisibility(View.VISIBLE);
		}
	}

	private String getFormattedDate(String currentDateFormat, String finalDateFormat, String inputDate) {

		String presentDate = "";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(currentDateFormat, Locale.getDefault());
		String pattern = "";
		Date date = null;
		try {
			if (inputDate != null && !inputDate.equals("")) {

				if (inputDate.length() > 0) {
					presentDate = "";

					date = simpleDateFormat.parse(inputDate);
					// Only the day and month part of the app date format is kept: the text after
					// yyyy- for yyyy-MM-dd, otherwise the first five characters.
					if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd"))
						pattern = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
					else
						pattern = Constants.DATE_FORMAT.substring(0, 5);
					simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
					presentDate = simpleDateFormat.format(date);
				}
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Returns an empty string for null, empty or unparsable input.
		return presentDate;
	}

	private void selectTab(int tabPosition) {

		GraphDateClass dateClass = new GraphDateClass();

		// The mode texts must match exactly, including the all-caps "MONTH". Any other text leaves
		// dateClass without dates.
		if (currentGraphModeText.equals("Day")) {
			// If currentTab is outside the list for the mode, the count task runs with an empty
			// GraphDateClass.
			if (graphDateClassesForDay != null && graphDateClassesForDay.size() > currentTab) {

				dateClass.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());
				dateClass.setEndDate(graphDateClassesForDay.get(currentTab).getEndDate());
			}
		} else if (currentGraphModeText.equals("Week")) {
			if (graphDateClassesForWeek != null && graphDateClassesForWeek.size() > currentTab) {

				dateClass.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
				dateClass.setEndDate(graphDateClassesForWeek.get(currentTab).getEndDate());
			}
		} else if (currentGraphModeText.equals("MONTH")) {
			if (graphDateClassesForMonth != null && graphDateClassesForMonth.size() > currentTab) {

				dateClass.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());
				dateClass.setEndDate(graphDateClassesForMonth.get(currentTab).getEndDate());
			}
		} else if (currentGraphModeText.equals("Year")) {
			if (graphDateClassesForYear != null && graphDateClassesForYear.size() > currentTab) {

				dateClass.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());
				dateClass.setEndDate(graphDateClassesForYear.get(currentTab).getEndDate());
			}
		}

		FetchCountOfSleepMeasurementTaskForDatalistByDate countOfSleepMeasurementTaskForDatalistByDate = new FetchCountOfSleepMeasurementTaskForDatalistByDate();
		// The count is fetched on the thread pool, so fillData below runs before the count arrives
		// and may see the old datalistTotalMeasurements.
		countOfSleepMeasurementTaskForDatalistByDate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dateClass);
		lastSelectedTab = tabPosition;
		isGraphReset = true;
		fillData();

	}
}
