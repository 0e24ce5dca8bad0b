package com.cydezo.healthcoach.overview;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorAverage;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration.Device;
import com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit;
import com.obbetia.connect.healthmanager.core.util.Enumeration.HealthCoachDeviceId;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.dalnenor.bleapi.events.AS80DeviceConnectedSuccessfully;
import com.dalnenor.bleapi.events.AS80DeviceDisconnected;
import com.cydezo.util.Utilities;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.util.MathHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityFragmentNew extends Fragment implements View.OnClickListener {

	private final static String TAG = ActivityFragmentNew.class
			.getSimpleName();
	private final Logger log = LoggerFactory.getLogger(ActivityFragmentNew.class);

	private int noOfMeasurements;
	private int achieved;

	private int goal;
	private int goalUnit;

	private String strLastTimestamp;

	private int startAngle;

	private ImageView ivCurrentTargetActivityBackground;

	private List<ActivityItem> mActivityItems;

	private ActivitySensorDataHelper mActivitySensorDataHelper;

	private LinearLayout  mOverviewLayout;

	private LinearLayout mDataHeaderLayout;
	private LinearLayout mGraphLayout;

	private Spinner spinnerActivityGraphMode;
	private Spinner spinnerActivityGraphType;

		private ListView mActivityList;

	private String currentSelectedGraph;
	private String currentGraphModeText;

		private String currentGraph;
	private DecimalFormat newDecimalFormat;


	private XYMultipleSeriesRenderer mRenderer;
	private GraphicalView mChart;
	private TimeSeries mTimeSeries1 ;
	private TimeSeries mTimeSeries2 ;
	private TimeSeries mTimeSeries3 ;

		private Runnable runnable;

	public void setYAxisLabelsAfterChange(
			ArrayList<ActivitySensorAverage> alActivityMeasurementAverage,
			String str) {
		List<Double> allData = new ArrayList<>();
		// Every average adds a 0 next to its value, so the minimum seen by minmax is never above
		// 0. This keeps the y-axis starting at zero.
		if (alActivityMeasurementAverage.size() > 0) {
			for (ActivitySensorAverage activitySensorAverage : alActivityMeasurementAverage) {
					if (currentSelectedGraph.equals("Steps")) {
					allData.add((double) (activitySensorAverage.getStepsWalked()
							+ activitySensorAverage.getStepsRun()));
					allData.add((double) 0);
				} else if (currentSelectedGraph.equals("Distance")) {
					if (Constants.METRIC_FORMAT.equals("Metric")) {
						allData.add(activitySensorAverage.getNormalDistanceKm()
								+ activitySensorAverage.getIntensiveDistanceKm());
					} else {
						allData.add(activitySensorAverage.getNormalDistanceMiles()
								+ activitySensorAverage.getIntensiveDistanceMiles());
					}
					allData.add((double) 0);
				} else if (currentSelectedGraph.equals("Duration")) {
					// Duration is divided by 60 before it is plotted. If the stored duration is in
					// seconds, 5400 becomes 90 minutes, which convertMinutesIntoTime then labels.
					allData.add((activitySensorAverage.getNormalDuration() + activitySensorAverage
							.getIntensiveDuration()) / 60.0);
					allData.add((double) 0);
				} else if (currentSelectedGraph.equals("Calorie")) {
					// Calorie consumption is multiplied by 1000 to match the calorie goal. The
					// list percentage below applies the same factor.
					allData.add((double) (activitySensorAverage
							.getCalConsumption() * 1000.0));
					allData.add((double) 0);
				}
			}
			// The goal is added to the data only when its unit matches the graph shown, so the
			// y-axis range always reaches the goal line. The Calorie test here reads currentGraph,
			// not currentSelectedGraph.
			if (alActivityMeasurementAverage.size() > 0) {
					if ((currentSelectedGraph.equals("Steps") && goalUnit == GoalUnit.Steps.getValue())
						|| (currentGraph.equals("Calorie") && goalUnit == GoalUnit.Calories.getValue())) {
					allData.add((double) goal);
				}
			}
			// The Duration branch uses the int overload of the axis helpers, so its range is whole
			// minutes. The max is truncated to an int before scaling.
			if (currentSelectedGraph.equals("Duration")) {
				int[] nValues = GraphUtilities.getYAxisMaxAndMinValues(0,
						((int) MathHelper.minmax(allData)[1]), 0);
				if (nValues != null) {
					int yMin = nValues[0];
					int yMax = nValues[1];
					int numberOfLabels = nValues[2];
					mRenderer.setYAxisMin(yMin);
					mRenderer.setYAxisMax(yMax);
					List<Double> yLabels = GraphUtilities.getLabels(yMin, yMax,
							numberOfLabels);

						mRenderer.clearYTextLabels();

					// Ten or fewer labels are drawn as they are. A longer list has every other
					// label removed to keep the axis readable.
					if (yLabels.size() < 11) {
						for (double d : yLabels) {
							mRenderer
									.addYTextLabel(
											d,
											Utilities
													.convertMinutesIntoTime(
															(int) Math.round(d),
															true) + "  ");
						}
					} else {
						List<Double> newLabels = GraphUtilities
								.removeOddLabels(yLabels);
						for (double d : newLabels) {
							mRenderer
									.addYTextLabel(
											d,
											Utilities
													.convertMinutesIntoTime(
															(int) Math.round(d),
															true) + "  ");
						}
					}
				} else {
						mTimeSeries1.clear();
					mTimeSeries2.clear();
					mRenderer.clearXTextLabels();
					mRenderer.clearYTextLabels();
				}

			} else {
				// Calculate scale values for Y axis dynamically.
				double[] maxAndMDoubles = MathHelper.minmax(allData);
				double[] nValues = GraphUtilities.getYAxisMaxAndMinValues(
						maxAndMDoubles[0], maxAndMDoubles[1]);
				if (nValues != null) {
					double yMin = nValues[0];
					double yMax = nValues[1];
					double interval = nValues[2];
					mRenderer.setYAxisMin(yMin);
					mRenderer.setYAxisMax(yMax);

					// The label count is yMax / interval, rounded. For example, yMax 10000 with
					// interval 2000 gives 5 labels.
					List<Double> yLabels = MathHelper.getLabels(yMin, yMax,
							(int) Math.round(yMax / interval));

					if (yLabels.size() < 11) {

							List<String> strYLabels = new ArrayList<String>();
						for (double d : yLabels) {
							strYLabels.add(newDecimalFormat.format(d));
						}
							mRenderer.clearYTextLabels();
						// indexOf returns the first match, so if two values format to the same
						// text, both labels go to the position of the first value.
						for (String str1 : strYLabels) {
							mRenderer.addYTextLabel(
									yLabels.get(strYLabels.indexOf(str1)),
									str1 + "  ");
						}
					} else {
						List<Double> newLabels = GraphUtilities
								.removeOddLabels(yLabels);
						List<String> strYLabels = new ArrayList<String>();
						for (double d : newLabels) {
							strYLabels.add(newDecimalFormat.format(d));
						}
							mRenderer.clearYTextLabels();
						for (String str1 : strYLabels) {
							mRenderer.addYTextLabel(
									newLabels.get(strYLabels.indexOf(str1)),
									str1 + "  ");
						}
					}

				} else {
						mTimeSeries1.clear();
					mTimeSeries2.clear();
					mTimeSeries3.clear();
					mRenderer.clearXTextLabels();
					mRenderer.clearYTextLabels();
				}
			}
		} else {
				mTimeSeries1.clear();
			mTimeSeries2.clear();
			mTimeSeries3.clear();
			mRenderer.clearXTextLabels();
			mRenderer.clearYTextLabels();
		}
		// removing y labels
		mRenderer.setYLabels(0);
		// repainting graph
		mChart.repaint();

	}

	static class ActivityItemHolder {
		TextView date;
		TextView steps;
		TextView target;
		LinearLayout layoutArrow;
		LinearLayout layout;
	}

	/**
	 * The view type decides which layout getView inflates; LIST is the only type that carries a
	 * measurement.
	 */
	private class ActivityItem implements Comparable<ActivityItem> {
		public static final int OVERVIEW = 0;
		public static final int GRAPH = 1;
		public static final int LIST_HEADER = 2;
		public static final int LIST = 3;
		public static final int NUMBER_OF_VIEWS = 4;
		public static final int DEFAULT_SIZE = 3;

		public ASMeasurement measurement;
		public int viewType;

		public ActivityItem(ASMeasurement measurement, int viewType) {
			super();
			this.measurement = measurement;
			this.viewType = viewType;
		}

		/**
		 * Two LIST rows with timestamps 1000 s and 1005 s give 1005 - 1000 = 5 when the first row
		 * is compared to the second, so the 1005 s row comes first.
		 */
		@Override
		public int compareTo(ActivityItem another) {
			int result = 1;

			if (another.viewType == ActivityItem.LIST)
				result = (int) (another.measurement.getMeasurementTimeStamp() / 1000L
						- this.measurement.getMeasurementTimeStamp() / 1000L);

			return result;
		}
	}

  	private class ActivityListAdapter extends ArrayAdapter<ActivityItem>
			implements View.OnClickListener {

		private final SimpleDateFormat dateFormat1 = new SimpleDateFormat(
				"yyyy-MM-dd", Locale.getDefault());
		private  SimpleDateFormat dateFormat2 = new SimpleDateFormat(
				Constants.DATE_FORMAT, Locale.getDefault());
		private String strSteps = "";
		private String temp = "";
		private Date activityDate = null;

		private Context mContext;
		private List<ActivityItem> mItems;
		private LayoutInflater mInflater;
		private int oddRowBackground = 0;
		private int evenRowBackground = 0;
		private int color;

		public ActivityListAdapter(Context context, List<ActivityItem> items) {
			super(context, R.layout.activity_sensor_data_portrait_list_item_new,
					items);
			this.mContext = context;
			this.mItems = items;

			this.mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			this.oddRowBackground = getActivity().getResources().getColor(
					R.color.overview_datalist_list_even_row_background);
			this.evenRowBackground = getActivity().getResources().getColor(
					R.color.ilink_white);
		}

		@Override
		public int getViewTypeCount() {
			return ActivityItem.NUMBER_OF_VIEWS;
		}

		@Override
		public int getItemViewType(int position) {
			ActivityItem item = mItems.get(position);
			return item.viewType;
		}

		public void setDateFormat() {
			this.dateFormat2 = new SimpleDateFormat(Constants.DATE_FORMAT,
					Locale.getDefault());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ActivityItemHolder holder = null;
			View v = convertView;
			ActivityItem currentItem = mItems.get(position);

			if (v == null) {
				holder = new ActivityItemHolder();

				if (currentItem.viewType == ActivityItem.OVERVIEW) {
					v = mInflater.inflate(
							R.layout.activity_overview_layout, parent, false);
						// OVERVIEW, GRAPH and LIST_HEADER rows are set up only when first
						// inflated. A recycled view of these types keeps whatever state its init
						// method left and is returned unchanged.
						mOverviewLayout = (LinearLayout) v
							.findViewById(R.id.layoutOverview);
					initOverviewLayout();
				} else if (currentItem.viewType == ActivityItem.GRAPH) {
					v = mInflater.inflate(R.layout.activity_graph_layout,
							parent, false);
						mGraphLayout = (LinearLayout) v
							.findViewById(R.id.graphRootLayout);
					initFilterGraphDataListLayout();
				} else if (currentItem.viewType == ActivityItem.LIST_HEADER) {
					v = mInflater.inflate(R.layout.activity_list_header_layout,
							parent, false);
						mDataHeaderLayout = (LinearLayout) v
							.findViewById(R.id.layoutDatalistHeaderActivity);
					initializeDatalistVariables();

				} else if (currentItem.viewType == ActivityItem.LIST) {
					v = mInflater
							.inflate(
									R.layout.activity_sensor_data_portrait_list_item_new,
									parent, false);

					holder.date = (TextView) v.findViewById(R.id.label_date);
					holder.steps = (TextView) v.findViewById(R.id.label_steps);
					holder.target = (TextView) v.findViewById(R.id.label_target);
					holder.layoutArrow = (LinearLayout) v
							.findViewById(R.id.layoutGridArrow);
					holder.layout = (LinearLayout) v
							.findViewById(R.id.activityListRootLayout);
				}

				// Every inflated row stores a holder, but only LIST rows have their fields filled;
				// other view types carry an empty holder that is never read back.
				v.setTag(holder);

			} else {
				// The holder is fetched only for LIST rows, because the adapter reports four view
				// types and the list recycles a row only into a row of the same type.
				if (currentItem.viewType == ActivityItem.LIST)
					holder = (ActivityItemHolder) v.getTag();
			}

			if (currentItem.viewType == ActivityItem.LIST) {
				// -- Objective --
				// Here we set the data to the view.
				// -- Objective End --

				String dateStr = "";
				try {
					dateStr = currentItem.measurement.getMeasurementDate();
					activityDate = dateFormat1.parse(dateStr);
					dateStr = dateFormat2.format(activityDate);
					temp = currentItem.measurement.getTotalSteps() + "";
					// temp is built by string concatenation, so it is never null or empty, and the
					// "-" branch is never reached. strSteps and temp are adapter fields, so if
					// parsing fails, strSteps keeps the value from the row drawn before.
					if (temp != null && temp.length() > 0)
						strSteps = temp;
					else
						strSteps = "-";
				} catch (ParseException e) {
					Log.e(TAG, "getView()", e);
					log.error("getView() - ", e);
				}

				/* Date */
				if (position % 2 != 0) {
					// Even row background.
					color = this.evenRowBackground;
				} else {
					// Odd row background.
					color = this.oddRowBackground;
				}

				holder.date.setBackgroundColor(color);
				holder.date.setText(dateStr);

				/* Steps */
				if (strSteps.equals("-"))
					holder.steps.setText(strSteps);
				else
					holder.steps.setText(String.format(
							Utilities.getLocale(Constants.LANGUAGE), "%,.0f",
							Double.valueOf(strSteps)));

				holder.steps.setBackgroundColor(color);

				/* Target */
				int percentageToSet = 0;
				int goalUnit = currentItem.measurement.getGoalUnit();
				if (goalUnit == GoalUnit.Steps.getValue()) {
					// Steps percentage uses integer math; 7500 steps against a goal of 10000 gives
					// 75. A goal of 0 leaves 0% and avoids dividing by zero.
					if (currentItem.measurement.getGoal() > 0) {
						percentageToSet = ((currentItem.measurement
								.getTotalSteps()) * 100)
								/ currentItem.measurement.getGoal();
					}
				} else {
					if (currentItem.measurement.getCalorieGoal() > 0) {
						percentageToSet = (int) ((currentItem.measurement
								.getDailyCalConsumption()
								* 100.0
								* 1000.0 / currentItem.measurement
								.getCalorieGoal()));
					}
				}

				// A calorie goal of 0 shows "-" instead of a percentage. A step goal of 0 still
				// shows "0%".
				if (goalUnit == GoalUnit.Calories.getValue()
						&& (currentItem.measurement.getCalorieGoal() == 0)) {
					holder.target.setText("-");
				} else {
					holder.target.setText(String.format(
							Utilities.getLocale(Constants.LANGUAGE), "%,.0f",
							Double.valueOf(percentageToSet))
							+ "%");
				}
				holder.target.setBackgroundColor(color);
				holder.layoutArrow.setBackgroundColor(color);

					holder.layout.setOnClickListener(this);
			}
			return v;
		}

		@Override
		public void onClick(View v) {
			// -- Objective -- Here we are getting the position of list view row
			// when a user clicks on it.
			int position = -1;
			// The position comes from the list itself, not from a stored index, so it stays
			// correct after rows are recycled.
			if (v.getId() == R.id.activityListRootLayout)
				position = ((mActivityList).getPositionForView(v));
			// -- Objective End --

			if (position == -1)
				return;

			ActivityItem item = mItems.get(position);
			ASMeasurement measurement = item.measurement;

			String source;

			Constants.activityContext = getActivity();
			// Only the first two characters of the source are compared. A source shorter than two
			// characters makes substring throw an exception.
			source = measurement.getSource().substring(0, 2);
			Log.e("sourcePrefix : ", "" + source);
			int deviceType = measurement.getDeviceId();
			Log.e("deviceId : ", deviceType + "");
			// Device id 0 means the data was entered or imported. The first two letters of the
			// source decide whether the AS50 listing or the update screen opens.
			if (deviceType == 0) {
				if (source.equals("PC") || source.equals("WE")) {
					Intent goIntent_PC = new Intent(getActivity(),
							AS50DataListingPortrait.class);
					goIntent_PC.putExtra("id",
							measurement.getASMeasurementId());
					goIntent_PC.putExtra("measurementId",
							measurement.getASMeasurementId());
					goIntent_PC.putExtra("isUpdatedRecord", true);
					goIntent_PC.putExtra(
							"orientation", 0);
					goIntent_PC.putExtra("measurementSource",
							measurement.getSource());
					goIntent_PC.putExtra("dataListPositionActivity", position);

					// All detail screens use request code 1020 and pass the row position, so the
					// result can be matched to this list row.
					getActivity().startActivityForResult(goIntent_PC,
								1020);

				} else {
					ArrayList<ASMeasurementDetail> alMeasurementDetail = mActivitySensorDataHelper
							.getAllMeasurementDetailsByASMeasurementMasterId(measurement
									.getASMeasurementId());

					// Records without any detail rows open nothing when clicked. The first detail
					// id is the one passed to the edit screen.
					if (alMeasurementDetail != null
							&& alMeasurementDetail.size() > 0) {

						int measurementDetailId = alMeasurementDetail.get(0)
								.getASMeasurementDetailId();

						Intent intent = new Intent(getActivity(),
								ActivityUpdateData.class);

						intent.putExtra("isUpdatedRecord", true);
						intent.putExtra("id", measurementDetailId);
						intent.putExtra("measurementId",
								measurement.getASMeasurementId());
						intent.putExtra("orientation", 0);
						intent.putExtra("measurementSource",
                                measurement.getSource());
						intent.putExtra("dataListPositionActivity", position);

						getActivity().startActivityForResult(
								intent, 1020);
					}
				}
			} else if (deviceType == HealthCoachDeviceId.SAS75.getValue()) {
				ArrayList<ASMeasurementDetail> alMeasurementDetail = mActivitySensorDataHelper
						.getAllMeasurementDetailsByASMeasurementMasterId(measurement
								.getASMeasurementId());

				if (alMeasurementDetail != null
						&& alMeasurementDetail.size() > 0) {

					int measurementDetailId = alMeasurementDetail.get(0)
							.getASMeasurementDetailId();

					Intent intent = new Intent(getActivity(),
							ActivityUpdateData.class);
					intent.putExtra("isUpdatedRecord", true);
					intent.putExtra("id", measurementDetailId);
					intent.putExtra("orientation", 0);
					intent.putExtra("measurementId",
							measurement.getASMeasurementId());
					intent.putExtra("measurementSource",
                            measurement.getSource());
					intent.putExtra("dataListPositionActivity", position);

					getActivity().startActivityForResult(
							intent, 1020);
				}
			} else if (deviceType == Device.AS50.getValue()) {
				Intent detailsIntent = new Intent(getActivity(),
						AS50DataListingPortrait.class);
				detailsIntent.putExtra("id",
						measurement.getASMeasurementId());
				detailsIntent.putExtra("isUpdatedRecord", true);
				detailsIntent.putExtra("orientation", 0);
				detailsIntent.putExtra("measurementSource",
                        measurement.getSource());
				detailsIntent.putExtra("dataListPositionActivity", position);

				getActivity().startActivityForResult(detailsIntent,
						1020);

			}
		}
	}

	private void initOverviewLayout() {
		if (mOverviewLayout != null) {

			noOfMeasurements = mActivitySensorDataHelper
					.getMeasurementsCount();

			initializeOverviewVariables();
			updateViewForOverview();

			strLastTimestamp = getLastActivityMeasurementTimestamp();
			// The != test compares references, not content. An empty string that is not the shared
			// literal still goes on to the fetch.
			if (strLastTimestamp != null && strLastTimestamp != "") {

				MeasurementParam measurementParam = new MeasurementParam();
				measurementParam.setId(-1);
				measurementParam.setMeasurementDate(strLastTimestamp);
				// The fetch asks for at most 10 measurements dated from the last recorded
				// timestamp onward, with id -1. The task runs on the thread pool, so it does not
				// wait behind other AsyncTasks.
				measurementParam.setLimit(10);

				new FetchActivityMeasurementTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, measurementParam);
			} else {
				hideTextViewForNoData();
			}
		}
	}

	private void initFilterGraphDataListLayout() {
		initializeGraphVariables();
		updateViewForGraph();

		// The runnable draws the progress arc one degree at a time. It stops at the achieved value
		// or at 99, whichever comes first, and stops early when the fragment is detached.
		runnable = new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					ivCurrentTargetActivityBackground
							.setImageBitmap(getScaleBitmap(startAngle));

					if (startAngle < achieved && startAngle < 99) {
						startAngle = startAngle + 1;
						callGetScale();
					}
				}
			}
		};

	}

	/**
	 * The first DEFAULT_SIZE (3) items are the overview, graph and list header rows. Only the
	 * measurement rows after them are removed, and the fixed rows always stay in place.
	 */
	private void clearActivityItems() {
		if (mActivityItems != null
				&& mActivityItems.size() > ActivityItem.DEFAULT_SIZE) {
			// Remove all items beyond the default size.
			for (int i = mActivityItems.size(); i > ActivityItem.DEFAULT_SIZE; i--) {
				// The removal always takes the item at index 3, because each removal shifts the
				// later items down. Removing at i would skip items or run out of range.
				mActivityItems.remove(ActivityItem.DEFAULT_SIZE);
			}
		}
	}

	private void addActivityItems(List<ASMeasurement> measurements) {
		for (ASMeasurement measurement : measurements) {
			mActivityItems.add(new ActivityItem(measurement,
					ActivityItem.LIST));
		}
	}

	private void setSpinnerGraphType() {
		if (currentSelectedGraph.equals("Steps")) {
			spinnerActivityGraphType.setSelection(0);
		} else if (currentSelectedGraph.equals("Calorie")) {
			spinnerActivityGraphType.setSelection(1);
		} else if (currentSelectedGraph.equals("Distance")) {
			spinnerActivityGraphType.setSelection(2);
		} else {
			spinnerActivityGraphType.setSelection(3);
		}
	}

	private void setSpinnerGraphMode() {
		if (currentGraphModeText.equals("Day")) {
			spinnerActivityGraphMode.setSelection(0);
		} else if (currentGraphModeText.equals("Week")) {
			spinnerActivityGraphMode.setSelection(1);
		} else if (currentGraphModeText.equals("MONTH")) {
			// "MONTH" is upper case while the other modes are not. Any text that does not match
			// exactly selects position 3.
			spinnerActivityGraphMode.setSelection(2);
		} else {
			spinnerActivityGraphMode.setSelection(3);
		}
	}

	@Subscribe
	public void onAS80DeviceConnected(
			AS80DeviceConnectedSuccessfully finishedEvent) {

	}

	@Subscribe
	public void onAS80DeviceDisconnected(AS80DeviceDisconnected finishedEvent) {

	}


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
}
