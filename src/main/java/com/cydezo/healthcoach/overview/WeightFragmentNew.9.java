package com.cydezo.healthcoach.overview;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.google.android.material.tabs.TabLayout;
import com.cydezo.healthcoach.controls.CenteringTabLayout;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.Enumeration;
import com.cydezo.util.GraphDataClass;
import com.cydezo.util.GraphDateClass;
import com.cydezo.util.Utilities;

import de.elmetix.healthcoach.R;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the weight data list: an overview row, a list header row and one row per scale
 * measurement, plus the graph tabs and chart in the overview row.
 */
public class WeightFragmentNew extends Fragment implements View.OnClickListener {
	private final Logger log = LoggerFactory
			.getLogger(WeightFragmentNew.class);
	private ListView mScaleList;
	/** The Constant TAG. */
	private static final String TAG;


	/**
	 * This datahelper we can use for getting all the records from Database
	 */
	private GewichtDataHelper mGewichtDataHelper;


	private TextView mFooterButton;

	private LinearLayout mLayoutWhite;

	private LinearLayout mDataHeaderLayout;
	private LinearLayout mOverviewLayout;

	private XYMultipleSeriesDataset mDataset;
	private XYMultipleSeriesRenderer mRenderer;
	private GraphicalView mChart;

	private TimeSeries mCurrentSeries;

	private Double[] dateLabels;

	/**
	 * A tab layout which present data from graph modes
	 */
	private CenteringTabLayout mTabLayout;


	private LinearLayout mGraphLayout;

	private ArrayList<GraphData> graphDatas;


	private ArrayList<GraphDateClass> graphDateClassesForDay;
	private ArrayList<GraphDateClass> graphDateClassesForWeek;
	private ArrayList<GraphDateClass> graphDateClassesForMonth;
	private ArrayList<GraphDateClass> graphDateClassesForYear;


	private String currentSelectedGraph;
	private String currentGraphModeText;
	private int lastSelectedTab;

	private boolean isGraphReset;

	private ArrayList<ScaleMeasurement> mWeightMeasurementList;

	private int currentPosition;

	private int requestFrom;

	private int overViewCurrentMeasurementId;

	private boolean isRecordUpdatedForGraphAndDatalist;

	private boolean isRecordDateUpdated;

	private boolean isNoDataForGraphAndDatalist;


	private class WeightListAdapter extends ArrayAdapter<WeightItem> implements
			View.OnClickListener {
		private final SimpleDateFormat dateFormat1 = new SimpleDateFormat(
				"yyyy-MM-dd", Locale.getDefault());
		private SimpleDateFormat dateFormat2 = new SimpleDateFormat(
				Constants.DATE_FORMAT, Locale.getDefault());
		private final SimpleDateFormat dateFormat3 = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		private SimpleDateFormat dateFormat4;
		private Date gewichtDateTime = null;

		private List<WeightItem> mItems;
		private LayoutInflater mInflater;
		private Context mContext;

		private String temp;
		private String strLb;
		private String strBmi;

		private int color;
		private int oddRowBackground = 0;
		private int evenRowBackground = 0;

		public WeightListAdapter(Context context, List<WeightItem> items) {
			super(context, R.layout.weight_portrait_list_item_new, items);
			mContext = context;
			mItems = items;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			oddRowBackground = getActivity()
					.getResources()
					.getColor(
							R.color.overview_datalist_list_even_row_background);
			evenRowBackground = getActivity().getResources().getColor(
					R.color.ilink_white);

		}

		@Override
		public int getItemViewType(int position) {
			return mItems.get(position).viewType;
		}

		/**
		 * Rebuilds the display date format so a changed Constants.DATE_FORMAT takes effect on the
		 * next getView.
		 */
		public void setDateFormat() {
			dateFormat2 = new SimpleDateFormat(Constants.DATE_FORMAT,
					Locale.getDefault());
		}

		/**
		 * Rows are inflated per view type. Only LIST rows use the holder, and overview and header
		 * rows set up their own fragment-level layouts the first time they are inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			WeightItem item = mItems.get(position);
			WeightItemHolder holder;
			View v = convertView;
			if (convertView == null) {
				holder = new WeightItemHolder();
				if (item.viewType == WeightItem.OVERVIEW) {
					v = mInflater.inflate(R.layout.scale_overview_layout,
							parent, false);
					// Inflating the overview row captures the overview and graph layouts in
					// fragment fields, so the graph setup below depends on this row being created.
					mOverviewLayout = (LinearLayout) v
							.findViewById(R.id.layoutOverview);
					mGraphLayout = (LinearLayout) mOverviewLayout.findViewById(R.id.graphRootLayout);
					initOverviewLayout();
					// Initialize graph layout Or tab view on filter layout
					initFilterGraphDataListLayout();
				} else if (item.viewType == WeightItem.LIST_HEADER) {
					v = mInflater.inflate(R.layout.scale_list_header_layout,
							parent, false);
					mDataHeaderLayout = (LinearLayout) v
							.findViewById(R.id.layoutDatalistHeaderWeight);
					initializeDatalistVariables();
				} else if (item.viewType == WeightItem.LIST) {
					v = mInflater.inflate(
							R.layout.weight_portrait_list_item_new, parent,
							false);
					holder.date = (TextView) v.findViewById(R.id.label_date_range);
					holder.time = (TextView) v.findViewById(R.id.label_time);
					holder.weight = (TextView) v.findViewById(R.id.label_weight);
					holder.bmi = (TextView) v.findViewById(R.id.label_bmi);
					holder.layoutArrow = (LinearLayout) v
							.findViewById(R.id.layoutGridArrow);
					holder.layout = (LinearLayout) v
							.findViewById(R.id.weightListRootLayout);
				}
				v.setTag(holder);
			} else {
				// A recycled view has the same type as the item because getItemViewType is
				// honoured, so only LIST rows carry a usable holder.
				if (item.viewType == WeightItem.LIST)
					holder = (WeightItemHolder) v.getTag();
				else
					holder = null;
			}
			if (item.viewType == WeightItem.LIST) {
				String strDate = "";
				String strTime = "";
				try {
					strDate = item.measurement.getMeasurementDate();
					// The stored date is read as yyyy-MM-dd and shown in the user's DATE_FORMAT.
					// If parsing fails, the raw or empty string stays in place.
					Date d1 = dateFormat1.parse(strDate);
					gewichtDateTime = d1;
					strDate = dateFormat2.format(d1);

					strTime = item.measurement.getMeasurementTime();
					Date d2 = dateFormat3.parse(strTime);
					gewichtDateTime = d2;

					// The time pattern follows the TIME_FORMAT setting: a value starting with "24"
					// gives 14:05, and one starting with "12" gives 02:05 PM.
					if (Constants.TIME_FORMAT.startsWith("24")) {
						dateFormat4 = new SimpleDateFormat("HH:mm",
								Locale.getDefault());
					} else if (Constants.TIME_FORMAT.startsWith("12")) {
						dateFormat4 = new SimpleDateFormat("hh:mm a",
								Locale.getDefault());
					}
					strTime = dateFormat4.format(d2);
				} catch (ParseException e) {
					Log.e(TAG, "getView()", e);
					log.error("getView() - ", e);
				}

				// The weight comes from the kg or pound field depending on the METRIC_FORMAT
				// setting.
				if (Constants.METRIC_FORMAT.equals("Metric")) {
					temp = "" + item.measurement.getWeightKg();
				}else {
					temp = "" + item.measurement.getWeightPound();
				}

				// Zero or negative values are shown as "-" instead of a number.
				if (temp != null && temp.length() > 0
						&& Double.valueOf(temp) > 0) {
					strLb = temp;
				} else {
					strLb = "-";
				}
				temp = "" + item.measurement.getBMI();
				if (temp != null && temp.length() > 0
						&& Double.valueOf(temp) > 0) {
					strBmi = temp;
				} else {
					strBmi = "-";
				}
				// Alternates the row colours: odd positions get the list's even-row colour and
				// even positions get white.
				if (position % 2 != 0) {
					color = oddRowBackground;
				} else {
					color = evenRowBackground;
				}

				holder.date.setBackgroundColor(color);
				holder.date.setText(strDate);
				holder.time.setBackgroundColor(color);
				holder.time.setText(strTime);
				holder.weight.setBackgroundColor(color);
				if (strLb.equals("-")) {
					holder.weight.setText(strLb);
				}
				else {
					holder.weight.setText(GewichtCalculations.getCulturedNo(
							getActivity(), Double.valueOf(strLb)));
				}
				holder.bmi.setBackgroundColor(color);
				if (strBmi.equals("-")) {
					holder.bmi.setText(strBmi);
				} else {
					// The BMI is shown with one decimal and grouping in the app language, for
					// example 23.456 becomes "23.5".
					holder.bmi.setText(String.format(Utilities.getLocale(Constants.LANGUAGE),
							"%,.1f", Double.valueOf(strBmi)));
				}
				holder.layoutArrow.setBackgroundColor(color);
				holder.layout.setOnClickListener(this);
			}
			return v;
		}

		@Override
		public void onClick(View v) {
			int position = -1;
			// Only taps on a measurement row's root layout open the edit screen.
			if (v.getId() == R.id.weightListRootLayout) {
				position = mScaleList.getPositionForView(v);
			}
			if (position != -1) {
				ScaleMeasurement scaleMeasurement = mItems.get(position).measurement;
				Constants.IS_NEW_TASK = true;
				Constants.activityContext = getActivity();
				Intent weight = new Intent(getActivity(),
						WeightUpdateData.class);
				weight.putExtra("isUpdatedRecord", true);
				weight.putExtra("id",
						scaleMeasurement
								.getScaleMeasurementID());
				weight.putExtra("orientation", 0);
				// The list position and current overview position are passed on so the edit screen
				// can report back which entry changed.
				weight.putExtra("dataListPosition", position);
				weight.putExtra("currentPosition", currentPosition);
				// Started from the activity with request code 1002, so the activity receives the
				// result, not this fragment.
				getActivity().startActivityForResult(weight, 1002);
			}
		}

		@Override
		public int getViewTypeCount() {
			// Must match the three view type values OVERVIEW, LIST_HEADER and LIST (0 to 2), or
			// the ListView recycles rows into the wrong layout.
			return 3;
		}
	}

	private class WeightItem implements Comparable<WeightItem> {
		public static final int OVERVIEW = 0;
		public static final int LIST_HEADER = 1;
		public static final int LIST = 2;
		public static final int DEFAULT_SIZE = 2;
		public static final int NUMBER_OF_VIEWS = 3;

		public int viewType;
		public ScaleMeasurement measurement;

		public WeightItem(ScaleMeasurement scaleMeasurement, int itemViewType) {
			measurement = scaleMeasurement;
			viewType = itemViewType;
		}

		/**
		 * Orders measurement rows newest first. Both timestamps are divided by 1000 before
		 * subtracting so the difference in seconds fits an int; for example, 1,700,000,000,000 ms
		 * and 1,699,913,600,000 ms give 86,400. Against a non-LIST item, this item always sorts
		 * after it.
		 */
		@Override
		public int compareTo(WeightItem another) {
			if (another.viewType == LIST)
				return (int) (
						(another.measurement.getMeasurementTimeStamp() / 1000) - (measurement
								.getMeasurementTimeStamp() / 1000));

			// Any comparison against the overview or header item returns 1, so those items are
			// never ordered by timestamp.
			return 1;

		}

	}

	static class WeightItemHolder {
		TextView date;
		TextView time;
		TextView weight;
		TextView bmi;
		LinearLayout layoutArrow;
		LinearLayout layout;
	}

	/**
	 * Query parameters for a page of measurements: an id, a measurement time and a row limit.
	 */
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

	/**
	 * Loads a page of measurements off the UI thread and appends them to the existing list.
	 */
	private class FetchWeightMeasurementTask
			extends
			AsyncTask<MeasurementParam, Void, ArrayList<ScaleMeasurement>> {
		@Override
		protected ArrayList<ScaleMeasurement> doInBackground(
				MeasurementParam... params) {
			// Returns null if the data helper is not set, which onPostExecute treats the same as
			// no rows.
			if (mGewichtDataHelper != null) {
				return mGewichtDataHelper.getScaleMeasurmentListByMeasurementTime(
						params[0].getId(), params[0].getMeasurementTime(),
						params[0].getLimit());
			}
			return null;
		}

		@Override
		protected void onPostExecute(
				ArrayList<ScaleMeasurement> result) {
			if (result != null && result.size() > 0) {
				mWeightMeasurementList.addAll(result);
				if (requestFrom == Enumeration.DataRequestedFrom.OVERVIEW.getValue()
						|| requestFrom == Enumeration.DataRequestedFrom.BOTH.getValue()) {
					// When a specific measurement is requested for the overview, its index in the
					// merged list is shown.
					if (overViewCurrentMeasurementId != -1) {
						for (ScaleMeasurement scaleMeasure : mWeightMeasurementList) {
							if (scaleMeasure.getScaleMeasurementID() == overViewCurrentMeasurementId) {
								setInitialData(mWeightMeasurementList
										.indexOf(scaleMeasure));
								break;
							} else {
								setInitialData(currentPosition);
							}
						}
					} else {
						setInitialData(currentPosition);
					}
				}
			} else {
				disablePreviousButton();
				currentPosition--;
			}
			enableDisableArrows();
			if (mWeightMeasurementList.size() <= 0) {
				hideTextViewForNoData();
			}
			// Resets the request source so a later fetch does not re-run the overview selection.
			requestFrom = -1;
		}

	}

	/**
	 * Loads the graph period ranges for the current mode and rebuilds the period tabs.
	 */
	private class FetchGraphMeasurementTask extends
			AsyncTask<String, Void, ArrayList<GraphData>> {
		@Override
		protected ArrayList<GraphData> doInBackground(String... params) {
			if (mGewichtDataHelper != null) {
				return mGewichtDataHelper.getScaleGraphHeaderRanges(
						Constants.USER_ID, params[0]);
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<GraphData> graphData) {
			// The period lists are reused and cleared so that old periods never mix with the new
			// ones.
			if (graphDateClassesForDay == null)
				graphDateClassesForDay = new ArrayList<GraphDateClass>();
			else
				graphDateClassesForDay.clear();
			if (graphDateClassesForWeek == null)
				graphDateClassesForWeek = new ArrayList<GraphDateClass>();
			else
				graphDateClassesForWeek.clear();
			if (graphDateClassesForMonth == null)
				graphDateClassesForMonth = new ArrayList<GraphDateClass>();
			else
				graphDateClassesForMonth.clear();
			if (graphDateClassesForYear == null)
				graphDateClassesForYear = new ArrayList<GraphDateClass>();
			else
				graphDateClassesForYear.clear();

			if (mTabLayout == null)
				mTabLayout = new CenteringTabLayout(getActivity());
			else
				mTabLayout.removeAllTabs();

			// Locale.ENGLISH keeps the digits of "now" parseable whatever the device locale is.
			final SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			if (graphData != null && graphData.size() > 0) {
				ArrayList<String> weightDates = mGewichtDataHelper
						.getWeightDates(Constants.USER_ID);
				ArrayList<GraphDateClass> dayWisePeriod = new ArrayList<GraphDateClass>();
				dayWisePeriod.addAll(GraphDatalistHelper
						.generateTabLabelsForRecords(currentGraphModeText,
								graphData.get(0).getDate(),
								format.format(Calendar.getInstance().getTime()),
								weightDates));

				// Tabs are added in reverse, so tab position 0 holds the last period and each
				// tab's tag keeps its index in dayWisePeriod.
				for (int index = dayWisePeriod.size() - 1; index > -1; index--) {
					if (currentGraphModeText.equals("Day"))
						graphDateClassesForDay.add(dayWisePeriod.get(index));
					else if (currentGraphModeText.equals("Week"))
						graphDateClassesForWeek.add(dayWisePeriod.get(index));
					else if (currentGraphModeText.equals("MONTH"))
						graphDateClassesForMonth.add(dayWisePeriod.get(index));
					else if (currentGraphModeText.equals("Year"))
						graphDateClassesForYear.add(dayWisePeriod.get(index));

					TabLayout.Tab tab = mTabLayout.newTab();
					tab.setTag(index);
					tab.setText(dayWisePeriod.get(index).getShowDate());
					mTabLayout.addTab(tab, false);
				}

				
				// By default the last tab position is selected, which holds period index 0. A
				// record update keeps the user's tab when it still fits.
				if (isNoDataForGraphAndDatalist) {
					lastSelectedTab = dayWisePeriod.size() - 1;
				}
				else if (isRecordUpdatedForGraphAndDatalist) {
					if (lastSelectedTab <= dayWisePeriod.size()) {
						
					}
					else {
						lastSelectedTab = dayWisePeriod.size() - 1;
					}
				}
				else if (isRecordDateUpdated) {
					if (lastSelectedTab <= dayWisePeriod.size()) {
						
					}
					else {
						lastSelectedTab = dayWisePeriod.size() - 1;
					}
				}
				else {
					lastSelectedTab = dayWisePeriod.size() - 1;
				}


				// Selection is posted 50 ms later so it runs after the new tabs are attached. The
				// index is clamped to 0 through tabCount-1 before use.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						
						if (lastSelectedTab >= mTabLayout.getTabCount()) {
							lastSelectedTab = mTabLayout.getTabCount() - 1;
						}

						log.info( TAG +  " FetchGraphMeasurementTask - lastSelectedTab:" + lastSelectedTab + "/" 
								+ mTabLayout.getTabCount() );

						if (lastSelectedTab < mTabLayout.getTabCount() && mTabLayout.getTabCount() > 0) {
							if (lastSelectedTab < 0) {
								lastSelectedTab = 0;
							}
							mTabLayout.getTabAt(lastSelectedTab).select();
						}
						isGraphReset = true;
						fillData(currentSelectedGraph);
					}
				}, 50);
				isNoDataForGraphAndDatalist = false;
			} else {
				// With no ranges, the chart is emptied and repainted and the footer is hidden, so
				// no stale graph stays visible.
				isNoDataForGraphAndDatalist = true;
				lastSelectedTab = 0;
				graphDatas.clear();
				mCurrentSeries.clear();
				mRenderer.clearXTextLabels();
				mRenderer.clearYTextLabels();
				mChart.repaint(); 
				mFooterButton.setVisibility(View.GONE);
				mLayoutWhite.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Loads the chart points for one period and redraws the chart.
	 */
	private class FetchGraphDataTask extends
			AsyncTask<GraphDataClass, Void, ArrayList<GraphData>> {
		private GraphDataClass graphData = null;

		@Override
		protected ArrayList<GraphData> doInBackground(GraphDataClass... params) {
			if (mGewichtDataHelper != null) {
				// The request is kept so onPostExecute can label the axes for the same data type.
				graphData = params[0];
				return mGewichtDataHelper.getChartGraphData(params[0].getType(), params[0].getCurrentGraphMode(), params[0].getGraphType(), params[0].getStartDate(), params[0].getEndDate());
			}else{
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<GraphData> graphData) {
			if (graphDatas == null)
				graphDatas = new ArrayList<GraphData>();

			// The series is created once and added to the dataset once, and then only cleared
			// between loads.
			if (mCurrentSeries == null) {
				mCurrentSeries = new TimeSeries("Dates");
				mDataset.addSeries(mCurrentSeries);
			}

			graphDatas.clear();
			mCurrentSeries.clear();


			if (graphData != null && graphData.size() > 0) {
				graphDatas.addAll(graphData);
				isGraphReset = true; 
				setXAxisLabels(graphDatas, this.graphData.getType()); 
				setYAxisLabels(graphDatas, this.graphData.getType()); 

				// The X label positions are sorted ascending so later lookups can rely on their
				// order.
				dateLabels = mRenderer.getXTextLabelLocations();
				Arrays.sort(dateLabels); 
			}

			// Invalidate and repaint run on the UI thread after the series has been refilled.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mChart.invalidate(); 
					mChart.repaint();
				}
			});
		}
	}
}
