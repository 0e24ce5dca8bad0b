package com.cydezo.healthcoach.overview;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.dalnenor.bleapi.events.BloodpressureConnectionStatus;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.GraphDateClass;
import com.cydezo.util.Utilities;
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
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BloodPressureFragmentNew extends Fragment implements
		View.OnClickListener {

	private SharedPreferences sharedPreferences;
	private static final String TAG = BloodPressureFragmentNew.class
			.getSimpleName();
	private final Logger log = LoggerFactory
			.getLogger(BloodPressureFragmentNew.class);

	private int noOfMeasurements;

	private LinearLayout mOverviewLayout;

	private BlutDruckDataHelper mBlutDruckDataHelper;



	private List<BloodPressureItem> mBloodPressureItems;

	private RelativeLayout connectionStatusLayoutBloodpressure;
	private ImageView imgLastConnectedDeviceIndicator;
	private TextView tvLastConnectedDeviceText;
	private TextView tvLastConnectedDeviceTimestamp;

	private Handler mHandler;

	private String strLastTimestamp;

	private class MeasurementParam {
		private int id;
		private String measurementTime;
		private int limit;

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

	private class BloodPressureItem implements
			Comparable<BloodPressureItem> {

		public static final int OVERVIEW = 0;
		public static final int GRAPH = 1;
		public static final int LIST_HEADER = 2;
		public static final int LIST = 3;
		public static final int NUMBER_OF_VIEWS = 4;

		public static final int DEFAULT_SIZE = 3;

		public BPMeasurements measurement;

		public int viewType;

		public BloodPressureItem(BPMeasurements bloodPressureGetValue,
				int viewType) {
			this.measurement = bloodPressureGetValue;
			this.viewType = viewType;
		}

		@Override
		public int compareTo(BloodPressureItem another) {
			// Items that are not LIST rows always sort after the compared item. LIST rows are
			// ordered newest first by comparing their timestamps in whole seconds. The difference
			// is cast to int, so timestamps more than about 68 years apart would wrap the sign.
			if (another.viewType == LIST)
				return (int) (((BPMeasurements) another.measurement)
						.getMeasurementTimeStamp() / 1000 - ((BPMeasurements) measurement)
						.getMeasurementTimeStamp() / 1000);
			else
				return 1;
		}
	}

	private Spinner spinnerBloodpressureGraphMode = null;
	private Spinner spinnerBloodpressureGraphType = null;


	private ArrayList<GraphDateClass> graphDateClassesForWeek = null;
	private ArrayList<GraphDateClass> graphDateClassesForMonth = null;
	private ArrayList<GraphDateClass> graphDateClassesForYear = null;


	private XYMultipleSeriesRenderer mRenderer = null;
	private GraphicalView mChart = null;
	private String currentGraph;
	private int currentTab;
	private int currentGraphMode;

	private String currentGraphModeText;

	private String currentSelectedGraph;


	/**
	 * This rebuilds the custom X-axis labels for the current graph and tab. It walks
	 * graphArrayList from the last element to the first, so firstDate comes from the last element
	 * and lastDate from the first element parsed after it. A parse failure is logged and leaves
	 * that date null.
	 */
	private void setXLabelsAfterChange(final ArrayList<GraphData> graphArrayList,
			final String graphMode) {
		mRenderer.clearXTextLabels();
		int counter = 1;
		Date firstDate = null, lastDate = null;
		for (int i = graphArrayList.size() - 1; i >= 0; i--) {
			GraphData graphData = graphArrayList.get(i);
			try {
				Date date = null;
				if (graphMode.equals("Day") || graphMode.equals("Week")
						|| graphMode.equals("MONTH")) {
					if (currentGraphMode == 2) {
						date = new SimpleDateFormat("MM-yyyy", Locale.getDefault())
								.parse(graphData.getMonth() + "-"
										+ graphData.getYear());
					} else if (currentGraphMode == 3) {
						date = (Date) GraphUtilities.getYearsStartEndDate(
								graphData.getYear()).get(0);
					} else if (currentGraphMode == 4) {
						date = new SimpleDateFormat("yyyy-MM-dd",
								Locale.getDefault())
								.parse(graphData.getDate());
					} else {
						date = new SimpleDateFormat("yyyy-MM-dd",
								Locale.getDefault())
								.parse(graphData.getDate());
					}
				} else if (graphMode.equals("Year")) {
					if (currentGraphMode == 2 || currentGraphMode == -1) {
						date = new SimpleDateFormat("MM-yyyy", Locale.getDefault())
								.parse(graphData.getMonth() + "-"
										+ graphData.getYear());
					} else if (currentGraphMode == 3) {
						date = (Date) GraphUtilities.getYearsStartEndDate(
								graphData.getYear()).get(0);
					} else if (currentGraphMode == 4) {
						date = new SimpleDateFormat("yyyy-MM-dd",
								Locale.getDefault())
								.parse(graphData.getDate());
					} else {
						date = new SimpleDateFormat("yyyy-MM-dd",
								Locale.getDefault())
								.parse(graphData.getDate());
					}
				}
				if (counter == 1) {
					firstDate = date;
				} else {
					lastDate = date;
				}

			} catch (Exception e) {
				Log.e(TAG, "setXLabelsAfterChange()", e);
				log.error("setXLabelsAfterChange() - ", e);
			}
			counter++;
		}

		// With a single entry lastDate is never assigned, so the range both starts and ends at
		// firstDate.
		Date dateEnding = null;
		if (graphArrayList.size() == 1)
			dateEnding = firstDate;
		else
			dateEnding = lastDate;

		// The label step is in milliseconds: mode 2 is 31 days (2678400000), mode 1 is 7 days,
		// mode 3 is 372 days (12 × 31 days), and any other mode is 1 day.
		long tempDuration;
		if (currentGraphMode == 2) {
			tempDuration = 2678400000L;
		} else if (currentGraphMode == 1) {
			tempDuration = 604800000L;
		} else if (currentGraphMode == 3) {
			tempDuration = 32140800000L;
		} else {
			tempDuration = 86400000L;
		}

		List<Long> dateList = null;
		if (currentGraph.equals("Day")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.getDefault());

			Date endingDate = null;
			try {
				// Formatting and then re-parsing with yyyy-MM-dd drops the time of day, so the end
				// label falls on midnight.
				endingDate = sdf.parse(sdf.format(dateEnding));
			} catch (ParseException e1) {
				Log.e(TAG, "setXLabelsAfterChange()", e1);
				log.error("setXLabelsAfterChange() - ", e1);
			}
			dateList = GraphUtilities.generateDateLables(firstDate, endingDate,
					86400000L, tempDuration);
			// This derives a short month-day pattern from Constants.DATE_FORMAT. For "yyyy-MM-dd"
			// it takes everything after index 5, giving "MM-dd"; otherwise it takes the first 5
			// characters, such as "dd.MM" from "dd.MM.yyyy".
			String format = (Constants.DATE_FORMAT
					.equalsIgnoreCase("yyyy-MM-dd")) ? Constants.DATE_FORMAT
					.substring(5, Constants.DATE_FORMAT.length()) : Constants.DATE_FORMAT
					.substring(0, 5);
			format = format.replace("yyyy", "yy");
			SimpleDateFormat dateOnly = new SimpleDateFormat(format,
					Locale.getDefault());

			for (Long dateInLong : dateList) {
				mRenderer.addXTextLabel(dateInLong,
						dateOnly.format(new Date(dateInLong)));
			}
		} else if (currentGraph.equals("Week")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.getDefault());

			dateList = new ArrayList<Long>();
			try {
				// The size check skips labels when currentTab has no matching week entry. The
				// MONTH and Year branches have no such check and index their lists directly.
				if (graphDateClassesForWeek != null
						&& graphDateClassesForWeek.size() > currentTab) {

					dateList
							.addAll(GraphUtilities.generateDateLables(
									sdf.parse(graphDateClassesForWeek.get(
											currentTab).getStartDate()),
									sdf.parse(graphDateClassesForWeek.get(
											currentTab).getEndDate()),
									604800000L,
									tempDuration));
				}
			} catch (ParseException e1) {
				Log.e(TAG, "setXLabelsAfterChange()", e1);
				log.error("setXLabelsAfterChange() - ", e1);
			}

			String format = (Constants.DATE_FORMAT
					.equalsIgnoreCase("yyyy-MM-dd")) ? Constants.DATE_FORMAT
					.substring(5, Constants.DATE_FORMAT.length())
					: Constants.DATE_FORMAT.substring(0, 5);
			format = format.replace("yyyy", "yy");
			SimpleDateFormat dateOnly = new SimpleDateFormat(format,
					Locale.getDefault());
			for (Long dateInLong : dateList) {
				Log.d("Week Labels",
						dateInLong + " " + dateOnly.format(new Date(dateInLong)));
				mRenderer.addXTextLabel(dateInLong,
						dateOnly.format(new Date(dateInLong)));
			}
		} else if (currentGraph.equals("MONTH")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.getDefault());

			Calendar c = Calendar.getInstance();
			dateList = new ArrayList<Long>();
			try {
				Date date = sdf.parse(graphDateClassesForMonth
						.get(currentTab).getStartDate());
				Date date2 = sdf.parse(graphDateClassesForMonth.get(
						currentTab).getEndDate());
				c.setTime(date);
				// This moves the start back so the span covers exactly one month's length ending
				// at date2. For a 31-day start month and an end date of the 30th, the day becomes
				// 30 − 31 + 1 = 0, which Calendar treats as the last day of the previous month.
				int noOfDays = c.getActualMaximum(Calendar.DAY_OF_MONTH);
				c.setTime(date2);
				c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH)
						- noOfDays + 1);
				dateList.addAll(GraphUtilities.generateDateLables(
						c.getTime(), date2,
						2678400000L, tempDuration));
			} catch (ParseException e1) {
				Log.e(TAG, "setXLabelsAfterChange()", e1);
				log.error("setXLabelsAfterChange() - ", e1);
			}

			String format = (Constants.DATE_FORMAT
					.equalsIgnoreCase("yyyy-MM-dd")) ? Constants.DATE_FORMAT
					.substring(5, Constants.DATE_FORMAT.length())
					: Constants.DATE_FORMAT.substring(0, 5);
			format = format.replace("yyyy", "yy");
			SimpleDateFormat dateOnly = new SimpleDateFormat(format,
					Locale.getDefault());

			for (int i = 0; i < dateList.size(); i++) {
				// Only every sixth monthly tick gets visible text. The other ticks get empty
				// labels, so they still exist on the axis but don't crowd it.
				if (i % 6 == 0) {
					mRenderer.addXTextLabel(dateList.get(i), dateOnly
							.format(new Date(dateList.get(i))));
				} else {
					mRenderer.addXTextLabel(dateList.get(i), "");
				}
			}
		} else if (currentGraph.equals("Year")) {

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.getDefault());

			dateList = new ArrayList<Long>();
			Calendar calendar = Calendar.getInstance();
			try {
				Date date = sdf.parse(graphDateClassesForYear.get(
						currentTab).getStartDate());
				Date date2 = sdf.parse(graphDateClassesForYear.get(
						currentTab).getEndDate());
				calendar.setTime(date2);
				// The end is snapped to the first day of date2's month, so the monthly ticks land
				// on month starts.
				calendar.set(Calendar.DATE,
						calendar.getActualMinimum(Calendar.DATE));
				dateList.addAll(GraphUtilities.generateDateLables(date,
						calendar.getTime(),
						2678400000L, tempDuration));
			} catch (ParseException e1) {
				Log.e(TAG, "setXLabelsAfterChange()", e1);
				log.error("setXLabelsAfterChange() - ", e1);
			}

			SimpleDateFormat format = new SimpleDateFormat(
					GraphDatalistHelper.getYearFormat(2, 2, 0),
					Locale.getDefault());
			for (int i = 0; i < dateList.size(); i++) {
				// Every other month is labeled; the rest get empty text.
				if (i % 2 == 0) {
					mRenderer.addXTextLabel(dateList.get(i), format
							.format(new Date(dateList.get(i))));
				} else {
					mRenderer.addXTextLabel(dateList.get(i), "");
				}
			}
		}
		// Setting the automatic label count to 0 leaves only the custom text labels added above on
		// the axis.
		mRenderer.setXLabels(0);
		mChart.repaint();
	}




	private void initOverviewLayout() {
		if (mOverviewLayout != null) {

			initializeOverviewVariables();
			updateViewForOverview();

			noOfMeasurements = mBlutDruckDataHelper.getMeasurementsCount();

			strLastTimestamp = BloodPressureFragmentNew.this
					.getLastBPMeasurementTimestamp();

			if (strLastTimestamp != null && !strLastTimestamp.isEmpty()) {
				MeasurementParam param = new MeasurementParam();
				// An id of −1 is passed together with the timestamp and limit as the request
				// parameter.
				param.setId(-1);
				param.setMeasurementTime(strLastTimestamp);
				param.setLimit(10);

				// This loads up to 10 measurements, starting from the last stored timestamp, on
				// the shared thread pool so the query does not block the UI thread. With no stored
				// timestamp, the no-data view is shown instead.
				new FetchBloodPressureMeasurementTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, param);
			} else
				hideTextViewForNoData();
		}
	}

	private void initFilterGraphDataListLayout() {
		initializeGraphVariables();
		updateViewForGraph();
	}




	// Keeps only the fixed leading items, dropping all measurement rows.
	private void clearBloodPressureItems() {
		if (mBloodPressureItems != null
				&& mBloodPressureItems.size() > BloodPressureItem.DEFAULT_SIZE) {
			// The loop always removes the element at index DEFAULT_SIZE, so the later items shift
			// down into that slot. The loop counts how many removals are needed, going from the
			// current size down to DEFAULT_SIZE.
			for (int i = mBloodPressureItems.size(); i > BloodPressureItem.DEFAULT_SIZE; i--) {
				mBloodPressureItems.remove(BloodPressureItem.DEFAULT_SIZE);
			}
		}
	}


	private void addBloodPressureItems(List<BPMeasurements> list) {
		for (BPMeasurements item : list) {
			mBloodPressureItems.add(new BloodPressureItem(item,
					BloodPressureItem.LIST));
		}
	}




	private void setLastConnectedDeviceTextViewWidth() {
		// The label width is capped at 225 units, or 190 when the scale factor is exactly 1.0, and
		// then scaled. Shorter text gets its own measured width scaled the same way.
		int maxWidth = 225;
		if (Constants.multiplicationFactor == 1.0)
			maxWidth = 190;
		double explicityWidth = Utilities.getStringWidth(tvLastConnectedDeviceText
				.getText().toString());
		if (explicityWidth * Constants.multiplicationFactor > maxWidth * Constants.multiplicationFactor)
			tvLastConnectedDeviceText
					.setWidth((int) (maxWidth * Constants.multiplicationFactor));
		else
			tvLastConnectedDeviceText
					.setWidth((int) (explicityWidth * Constants.multiplicationFactor));
	}

	private void setConnectionStatus() {
		if (connectionStatusLayoutBloodpressure != null
				&& showSelectedBloodpressureDevices()) {
			connectionStatusLayoutBloodpressure.setVisibility(View.VISIBLE);
			// A stored connected flag shows the "connected" text with the normal dot. Otherwise
			// the text shows the last connection time, read with a default of 0, next to the
			// very-high dot.
			if (sharedPreferences.getBoolean("ConnectionStatusBP", false)) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						tvLastConnectedDeviceText.setText(getResources()
								.getString(R.string.BloodPressureOverview_Connection_Status_Default_Message));
						tvLastConnectedDeviceTimestamp.setText(getResources()
								.getString(
										R.string.ScaleOverview_Connection_Status_Connected));
						imgLastConnectedDeviceIndicator
								.setImageResource(R.drawable.normal_value_indicator_dot);
					}
				});
			} else {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						tvLastConnectedDeviceText.setText(getResources()
								.getString(R.string.BloodPressureOverview_Connection_Status_Default_Message));
						String formattedStatus = Utilities
								.getFormattedConnectionStatusTime(new Date(
										sharedPreferences
												.getLong(
														"LastConnectionTimeStampBP",
														0L)));
						tvLastConnectedDeviceTimestamp.setText(" "
								+ formattedStatus);
						imgLastConnectedDeviceIndicator
								.setImageResource(R.drawable.veryhigh_value_indicator_dot);
					}
				});
			}
		} else if (connectionStatusLayoutBloodpressure != null) {
			connectionStatusLayoutBloodpressure.setVisibility(View.INVISIBLE);
		}
	}


	/**
	 * The status is shown only when both the last device name and the MAC address are stored. A
	 * missing preference object, or any exception while reading, yields false.
	 */
	private boolean showSelectedBloodpressureDevices() {
		boolean showLastConnectedDevice = false;

		try {
			if (sharedPreferences != null
					&& sharedPreferences
							.getString(
									"LastConnectedDeviceNameBP",
									null) != null
					&& sharedPreferences
							.getString(
									"LastConnectedDeviceMacBP",
									null) != null) {
				showLastConnectedDevice = true;

			}
		} catch (Exception e) {
			Log.e(TAG, "showSelectedBloodpressureDevices : " + e);
		}

		return showLastConnectedDevice;
	}

	/**
	 * This is an event-bus handler, so it may run off the UI thread. All view changes are
	 * therefore posted to the activity's UI thread.
	 */
	@Subscribe
	public void onBloodpressureConnectionStatus(
			BloodpressureConnectionStatus status) {
		boolean connectionStatus = status.getBloodpressureConnectionStatus();
		if (connectionStatus) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (connectionStatusLayoutBloodpressure != null
							&& showSelectedBloodpressureDevices()) {
						connectionStatusLayoutBloodpressure
								.setVisibility(View.VISIBLE);
					} else if (connectionStatusLayoutBloodpressure != null) {
						connectionStatusLayoutBloodpressure
								.setVisibility(View.GONE);
					}
					// The connected texts are applied after a 50 ms delay through mHandler, and
					// the width is recomputed after the text changes. The disconnected branch
					// applies its texts immediately.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							tvLastConnectedDeviceText.setText(getResources()
									.getString(
											R.string.BloodPressureOverview_Connection_Status_Default_Message));
							tvLastConnectedDeviceTimestamp
									.setText(getResources()
											.getString(
													R.string.ScaleOverview_Connection_Status_Connected));
							imgLastConnectedDeviceIndicator
									.setImageResource(R.drawable.normal_value_indicator_dot);
							setLastConnectedDeviceTextViewWidth();
						}
					}, 50);

				}
			});

		} else {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (connectionStatusLayoutBloodpressure != null
							&& showSelectedBloodpressureDevices()) {
						connectionStatusLayoutBloodpressure
								.setVisibility(View.VISIBLE);
					} else if (connectionStatusLayoutBloodpressure != null) {
						connectionStatusLayoutBloodpressure
								.setVisibility(View.GONE);
					}
					String formattedStatus = Utilities
							.getFormattedConnectionStatusTime(new Date(
									sharedPreferences
											.getLong(
													"LastConnectionTimeStampBP",
													0L)));
					tvLastConnectedDeviceText.setText(getResources().getString(
							R.string.BloodPressureOverview_Connection_Status_Default_Message));
					tvLastConnectedDeviceTimestamp.setText(" "
							+ formattedStatus);
					imgLastConnectedDeviceIndicator
							.setImageResource(R.drawable.veryhigh_value_indicator_dot);
					setLastConnectedDeviceTextViewWidth();
				}
			});
		}

	}

    private void setSpinnerGraphType() {
    	// Any graph text other than "Sys / Dia" selects the second spinner entry.
    	if (currentSelectedGraph.equals("Sys / Dia")) {
    		spinnerBloodpressureGraphType.setSelection(0);

    	} else {
    		spinnerBloodpressureGraphType.setSelection(1);
    	}
    }

    private void setSpinnerGraphMode() {
    	if (currentGraphModeText.equals("Day")) {
    		spinnerBloodpressureGraphMode.setSelection(0);

    	} else if (currentGraphModeText.equals("Week")) {
    		spinnerBloodpressureGraphMode.setSelection(1);
    	} else if (currentGraphModeText.equals("MONTH")) {
    		spinnerBloodpressureGraphMode.setSelection(2);
    	} else {
    		spinnerBloodpressureGraphMode.setSelection(3);
    	}
    }




	/**
	 * Returns status according to WHO guidelines.
	 */
	public static String getBloodPressureWhoGrade(int systolic,
												  int diastolic) {

		// A reading of 0/0 is treated as "no measurement" and gets an empty grade instead of
		// "Optimal".
		if (systolic == 0 && diastolic == 0)
			return "";

		// The thresholds are nested, so the first bound that either value reaches decides the
		// grade. For example, 125/95 passes the 160/100 check but fails the 140/90 check, so it
		// returns "Grade1" even though the systolic value alone would be "Normal".
		if (systolic < 180 && diastolic < 110) {
			if (systolic < 160 && diastolic < 100) {
				if (systolic < 140 && diastolic < 90) {
					if (systolic < 130 && diastolic < 85) {
						if (systolic < 120 && diastolic < 80) {

							return "Optimal";

						} else {

							return "Normal";

						}
					} else {

						return "HighNormal";

					}
				} else {

					return "Grade1";
				}
			} else {

				return "Grade2";
			}
		} else {

			return "Grade3";
		}

	}



	/**
	 * Returns the percentage for the WHO grade of the given values.
	 */
	public int getPercentageForStatus(int systolic,
									  int diastolic) {
		int percentage = 0;
		// This uses the same nested bounds as getBloodPressureWhoGrade, so each grade maps to one
		// percentage: Optimal 4, Normal 12, HighNormal 20, Grade1 28, Grade2 36, Grade3 44. Unlike
		// the grade method, 0/0 is not special-cased and yields 4.
		if (systolic < 180 && diastolic < 110) {
			if (systolic < 160 && diastolic < 100) {
				if (systolic < 140 && diastolic < 90) {
					if (systolic < 130 && diastolic < 85) {
						if (systolic < 120 && diastolic < 80) {
							percentage = 4;
						} else {
							percentage = 12;
						}
					} else {
						percentage = 20;
					}
				} else {
					percentage = 28;
				}
			} else {
				percentage = 36;
			}
		} else {

				percentage = 38 + 6;

		}
		return percentage;
	}

}
