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

import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.google.android.material.tabs.TabLayout;
import com.cydezo.healthcoach.controls.CenteringTabLayout;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.GraphDataClass;
import com.cydezo.util.GraphDateClass;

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
import org.achartengine.model.AnnotationSeries;
import org.achartengine.model.TimeSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BloodPressureFragmentNew extends Fragment implements View.OnClickListener {

	private static final String TAG = BloodPressureFragmentNew.class
			.getSimpleName();

	private final Logger log = LoggerFactory
			.getLogger(BloodPressureFragmentNew.class);
	//overview View
	private LinearLayout mOverviewLayout,mGraphLayout,mLayoutWhite;
	
	//graph view
	private CenteringTabLayout mTabLayout = null;
	private ArrayList<GraphDateClass> graphDateClassesForDay = null;
	private ArrayList<GraphDateClass> graphDateClassesForWeek = null;
	private ArrayList<GraphDateClass> graphDateClassesForMonth = null;
	private ArrayList<GraphDateClass> graphDateClassesForYear = null;

	private Double[] dateLabels;
	
	private XYMultipleSeriesRenderer mRenderer = null;
	private GraphicalView mChart = null;

	private TimeSeries mDiastolicSeries = null;
	private TimeSeries mSystolicSeries = null;
	private TimeSeries mPulseSeries = null;
	private AnnotationSeries mAnnotationSeries = null;
	private TextView mFooterButton;
	private String currentSelectedGraph;
	private String currentGraphModeText;
	
	private LinearLayout mDataHeaderLayout;

	private ListView mBloodPressureList;
	private ArrayList<GraphData> graphDatas;
	private boolean isGraphReset;
	private int lastSelectedTab;
	
	private BlutDruckDataHelper mBlutDruckDataHelper;
	private TextView tvPulse;
	
	private int sys, dia, currentPosition;
	
	private boolean isRecordUpdatedForGraphAndDatalist, isRecordDateUpdated,isNoDataForGraphAndDatalist;
	
	private class BloodPressureItem implements Comparable<BloodPressureItem> {
		public static final int OVERVIEW = 0;
		public static final int GRAPH = 1;
		public static final int LIST_HEADER = 2;
		public static final int LIST = 3;
		/**
		 * DEFAULT_SIZE counts the three fixed rows (overview, graph, list header) that come before
		 * any measurement rows.
		 */
		public static final int DEFAULT_SIZE = 3;
		/**
		 * Must equal the number of distinct viewType values (0..3), because getViewTypeCount
		 * returns it and the ListView recycles views per type.
		 */
		public static final int NUMBER_OF_VIEWS = 4;

		public BPMeasurements measurement;
		public int viewType;

		public BloodPressureItem(BPMeasurements measurement, int type) {
			this.measurement = measurement;
			this.viewType = type;
		}

		@Override
		public int compareTo(BloodPressureItem item) {
			if (item.viewType == LIST) {
				// Sorts LIST items newest first by comparing whole seconds; the difference is cast
				// to int, so timestamps more than about 68 years apart would wrap around. Against
				// any non-list item this returns 1, so this item always sorts after it, which
				// keeps the fixed rows ahead of the measurements.
				return (int) ((item.measurement.getMeasurementTimeStamp() / 1000) - (measurement.getMeasurementTimeStamp() / 1000));
			}

			return 1;
		}
	}

	private class BloodPressureListAdapter extends
			ArrayAdapter<BloodPressureItem> implements View.OnClickListener {

		private final SimpleDateFormat dateFormat1 = new SimpleDateFormat(
				"yyyy-MM-dd", Locale.getDefault());

		private SimpleDateFormat dateFormat2 = new SimpleDateFormat(
				Constants.DATE_FORMAT, Locale.getDefault());

		private final SimpleDateFormat dateFormat3 = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());

		private SimpleDateFormat dateFormat4;

		private Date bloodPressureDateTime = null;

		private Context mContext;
		private List<BloodPressureItem> mItems;

		private LayoutInflater mInflater;
		private String strSys;
		private String strDia;
		private String strPulse;
		private String temp;
		private int color;
		private int oddRowBackground = 0;
		private int evenRowBackground = 0;

		public BloodPressureListAdapter(Context context,
				List<BloodPressureItem> items) {
			super(context, R.layout.bloodpressure_portrait_list_item_new, items);
			mContext = context;
			mItems = items;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			oddRowBackground = getActivity().getResources().getColor(
					R.color.overview_datalist_list_even_row_background);
			evenRowBackground = getActivity().getResources().getColor(
					R.color.ilink_white);
		}

		@Override
		public int getItemViewType(int position) {
			BloodPressureItem item = mItems.get(position);
			return item.viewType;
		}

		public void setDateFormat() {
			dateFormat2 = new SimpleDateFormat(Constants.DATE_FORMAT,
					Locale.getDefault());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			BloodPressureItem item = mItems.get(position);
				
			BloodPressureItemHolder holder = null;
			if (convertView == null) {
				holder = new BloodPressureItemHolder();
				if (item.viewType == BloodPressureItem.OVERVIEW) {
					 // The fixed row types store their root layouts in fragment fields and run
					 // their init methods only when first inflated, not on every getView call.
					 convertView = mInflater.inflate(R.layout.bloodpressure_overview_layout, parent, false);
					 mOverviewLayout = (LinearLayout) convertView
								.findViewById(R.id.layoutOverview);
					 initOverviewLayout();
					
				} else if (item.viewType == BloodPressureItem.GRAPH) {
					convertView = mInflater.inflate(R.layout.bloodpressure_graph_layout, parent, false);
					mGraphLayout = (LinearLayout) convertView
							.findViewById(R.id.graphRootLayout);
					initFilterGraphDataListLayout();
					
				} else if (item.viewType == BloodPressureItem.LIST_HEADER) {
					convertView = mInflater.inflate(R.layout.bloodpressure_list_header_layout,parent, false);
					mDataHeaderLayout = (LinearLayout) convertView
							.findViewById(R.id.layoutDatalistHeaderBloodPressure);
					initializeDatalistVariables();
					
				} else if (item.viewType == BloodPressureItem.LIST) {
					convertView = mInflater.inflate(R.layout.bloodpressure_portrait_list_item_new, parent,
							false);
					holder.date = (TextView) convertView
							.findViewById(R.id.label_date_range);
					holder.time = (TextView) convertView
							.findViewById(R.id.label_time);
					holder.sys = (TextView) convertView
							.findViewById(R.id.label_bp_sys);
					holder.dia = (TextView) convertView
							.findViewById(R.id.label_bp_dia);
					holder.pulse = (TextView) convertView
							.findViewById(R.id.label_bp_pulse);
					holder.layoutArrow = (LinearLayout) convertView
							.findViewById(R.id.layoutGridArrow);
					holder.layout = (LinearLayout) convertView
							.findViewById(R.id.bloodPressureListRootLayout);
				}

				// Every new row gets a holder as its tag, but only LIST rows fill its fields;
				// recycled non-list rows skip the tag entirely.
				convertView.setTag(holder);
			} else {
				if (item.viewType == BloodPressureItem.LIST) {
					holder = (BloodPressureItemHolder) convertView.getTag();
				}
			}

			if (item.viewType == BloodPressureItem.LIST) {

				String measuredDate = "";
				String measurement_time = "";

				try {
					measuredDate = item.measurement.getMeasurementDate();
					bloodPressureDateTime = dateFormat1.parse(measuredDate);
					measuredDate = dateFormat2.format(bloodPressureDateTime);

					measurement_time = item.measurement.getMeasurementTime();
					bloodPressureDateTime = dateFormat3.parse(measurement_time);

					// Picks the time pattern from Constants.TIME_FORMAT. If that value starts with
					// neither "24" nor "12", dateFormat4 keeps its previous value, which is null
					// on the first list row.
					if (Constants.TIME_FORMAT.startsWith("24")) {
						dateFormat4 = new SimpleDateFormat("HH:mm",
								Locale.getDefault());
					} else if (Constants.TIME_FORMAT.startsWith("12")) {
						dateFormat4 = new SimpleDateFormat("hh:mm a",
								Locale.getDefault());
					}

					measurement_time = dateFormat4
							.format(bloodPressureDateTime);

				} catch (ParseException e) {
					Log.e(TAG, "getView()", e);
					log.error("getView() - ", e);
				}
				
				// Prefixing with "" turns the value into text, so the "-" fallback applies only if
				// that text is empty.
				temp = "" + item.measurement.getSystolic();
				if (temp != null && temp.length() > 0) {
					strSys = temp;
				} else {
					strSys = "-";
				}
				
				temp = "" + item.measurement.getDiastolic();
				
				if (temp != null && temp.length() > 0) {
					strDia = temp;
				} else {
					strDia = "-";
				}
				
				temp = "" + item.measurement.getPulse();
				
				if (temp != null && temp.length() > 0) {
					strPulse = temp;
				} else {
					strPulse = "-";
				}

				// Alternates the row colour by list position, which includes the three fixed rows
				// ahead of the measurements.
				if (position % 2 != 0) {
					color = evenRowBackground;
				} else {
					color = oddRowBackground;
				}

				holder.date.setBackgroundColor(color);
				holder.date.setText(measuredDate);
				holder.time.setBackgroundColor(color);
				holder.time.setText(measurement_time);
				holder.sys.setBackgroundColor(color);
				holder.sys.setText(strSys);
				holder.dia.setBackgroundColor(color);
				holder.dia.setText(strDia);
				holder.pulse.setBackgroundColor(color);
				holder.pulse.setText(strPulse);
				holder.layoutArrow.setBackgroundColor(color);
				holder.layout.setOnClickListener(this);
			}

			return convertView;
		}

		@Override
		public void onClick(View v) {
			
			int position = -1;
			switch (v.getId()) {
			case R.id.bloodPressureListRootLayout:
				// The position is looked up from the clicked view because recycled rows share this
				// single listener.
				position = mBloodPressureList.getPositionForView(v);
				break;
			}
			
			if (position != -1) {
				BPMeasurements mBPMeasurements = null;
				mBPMeasurements = mItems.get(position).measurement;
						Constants.IS_NEW_TASK = true;
						Constants.activityContext=getActivity();
						Intent intent = new Intent(getActivity(), BloodPressureUpdateData.class);
						intent.putExtra("isUpdatedRecord", true);
						intent.putExtra("id", mBPMeasurements.getMeasurementID());
						intent.putExtra("orientation", 0);
						intent.putExtra("dataListPositionBP", position);
						intent.putExtra("currentPosition", currentPosition);
						// The request code 1004 and the extra keys must match whatever handles the
						// result and reads the intent in BloodPressureUpdateData.
						getActivity().startActivityForResult(intent, 1004);
					}

			}

		@Override
		public int getViewTypeCount() {
			return BloodPressureItem.NUMBER_OF_VIEWS;
			
		}
	}

	private class FetchGraphMeasurementTask extends
			AsyncTask<String, Void, ArrayList<GraphData>> {

		@Override
		protected ArrayList<GraphData> doInBackground(String... params) {
			// Returns null when the helper is not set, which sends onPostExecute down its
			// empty-data branch.
			if (mBlutDruckDataHelper != null) {
				return mBlutDruckDataHelper.getBloodpressureGraphHeaderRanges(
						Constants.USER_ID, params[0]);
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<GraphData> result) {

			if (graphDateClassesForDay == null) {
				graphDateClassesForDay = new ArrayList<GraphDateClass>();
			} else {
				graphDateClassesForDay.clear();
			}

			if (graphDateClassesForWeek == null) {
				graphDateClassesForWeek = new ArrayList<GraphDateClass>();
			} else {
				graphDateClassesForWeek.clear();
			}

			if (graphDateClassesForMonth == null) {
				graphDateClassesForMonth = new ArrayList<GraphDateClass>();
			} else {
				graphDateClassesForMonth.clear();
			}

			if (graphDateClassesForYear == null) {
				graphDateClassesForYear = new ArrayList<GraphDateClass>();
			} else {
				graphDateClassesForYear.clear();
			}

			if (mTabLayout == null)
				mTabLayout = new CenteringTabLayout(getActivity());
			else
				mTabLayout.removeAllTabs();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.ENGLISH);

			if (result != null && result.size() > 0) {

				ArrayList<String> bpRecordDates = mBlutDruckDataHelper
						.getBloodPressureDates(Constants.USER_ID);
				ArrayList<GraphDateClass> graphDateClassesList = new ArrayList<GraphDateClass>();

				graphDateClassesList.addAll(GraphDatalistHelper
						.generateTabLabelsForRecords(currentGraphModeText,
								result.get(0).getDate(),
								sdf.format(Calendar.getInstance().getTime()),
								bpRecordDates));

				// Walks the generated labels backwards, so each per-mode list ends up in reverse
				// order, while every tab keeps its original index as its tag. The mode strings are
				// compared case-sensitively, and month uses "MONTH", so currentGraphModeText must
				// match these exact spellings or no per-mode list is filled.
				for (int i = graphDateClassesList.size() - 1; i > -1; i--) {
					if (currentGraphModeText.equals("Day")) {
						graphDateClassesForDay.add(graphDateClassesList.get(i));
					} else if (currentGraphModeText.equals("Week")) {
						graphDateClassesForWeek.add(graphDateClassesList.get(i));
					} else if (currentGraphModeText.equals("MONTH")) {
						graphDateClassesForMonth.add(graphDateClassesList
								.get(i));
					} else if (currentGraphModeText.equals("Year")) {
						graphDateClassesForYear.add(graphDateClassesList.get(i));
					}

					TabLayout.Tab tab = mTabLayout.newTab();
					tab.setTag(i);
					tab.setText(graphDateClassesList.get(i).getShowDate());
					mTabLayout.addTab(tab, false);

				}
				if(isNoDataForGraphAndDatalist){
					lastSelectedTab=graphDateClassesList.size() - 1;

				}else if(isRecordUpdatedForGraphAndDatalist || isRecordDateUpdated){
				// Only clamps when the saved tab is greater than the size, not equal to it, so
				// lastSelectedTab can still equal the size here; the delayed runnable clamps again
				// against the real tab count.
				if(lastSelectedTab>graphDateClassesList.size()){
					lastSelectedTab=graphDateClassesList.size() - 1;
					}
				} else{
					lastSelectedTab=graphDateClassesList.size() - 1;
				}
				Handler h1 = new Handler();
				// Tab selection and fillData run 50 ms later, after the new tabs have been added
				// to the layout; any exception inside the runnable is logged and does not reach
				// the caller.
				h1.postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							// With zero tabs this sets lastSelectedTab to -1; the next check then
							// skips selection, but fillData still runs.
							if(lastSelectedTab>=mTabLayout.getTabCount()){
								lastSelectedTab=mTabLayout.getTabCount()-1;
							}
							if(lastSelectedTab<mTabLayout.getTabCount() && mTabLayout.getTabAt(lastSelectedTab)!=null){
								mTabLayout.getTabAt(lastSelectedTab).select();
							}
							isGraphReset = true;
							fillData(currentSelectedGraph);
						} catch (Exception e) {
							Log.d(TAG, e.getMessage());
							log.error(TAG, e.getMessage());
						}
					}
				}, 50);
				isNoDataForGraphAndDatalist=false;

			} else {
				// With no header ranges the chart is emptied in place. The series, renderer, chart
				// and footer views must already exist, because this branch dereferences them
				// without null checks.
				isNoDataForGraphAndDatalist=true;
				lastSelectedTab = 0;

				graphDatas.clear();
				mSystolicSeries.clear();
				mDiastolicSeries.clear();
				mPulseSeries.clear();
				mAnnotationSeries.clear();
				mRenderer.clearXTextLabels();
				mRenderer.clearYTextLabels();
				mChart.repaint();
				mFooterButton.setVisibility(View.GONE);
				mLayoutWhite.setVisibility(View.VISIBLE);
				tvPulse.setVisibility(View.GONE);

			}
		}
	}

	private class FetchGraphDataTask extends
			AsyncTask<GraphDataClass, Void, ArrayList<GraphData>> {

		/**
		 * The current graph data.
		 */
		private GraphDataClass graphData = null;

		@Override
		protected ArrayList<GraphData> doInBackground(GraphDataClass... params) {

			if (mBlutDruckDataHelper != null) {
				// graphData is saved here so that onPostExecute can read its type; it stays null
				// if the helper is missing, but then the result is null and it is never read.
				graphData = params[0];
				return mBlutDruckDataHelper.getChartGraphData(
						params[0].getType(), params[0].getCurrentGraphMode(),
						params[0].getStartDate(), params[0].getEndDate());
			}

			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<GraphData> result) {

			// Clears the old data before checking the result, so an empty or null fetch leaves the
			// chart blank.
			graphDatas.clear();
			mSystolicSeries.clear();
			mDiastolicSeries.clear();
			mPulseSeries.clear();
			mAnnotationSeries.clear();

			if (result != null && result.size() > 0) {

				graphDatas.addAll(result);
				
				isGraphReset = true;
				
				setXAxisLabels(graphDatas, graphData.getType());
				setYAxisLabels(graphDatas, graphData.getType());
				// Copies the x label locations after the labels are set and sorts them ascending.
				dateLabels = mRenderer.getXTextLabelLocations();
				Arrays.sort(dateLabels);
				// Compares the strings with ==, so this only matches when currentSelectedGraph
				// refers to the same string instance as this literal.
				if(currentSelectedGraph=="Sys / Dia + Pulse"){
					tvPulse.setVisibility(View.VISIBLE);
				}else{
					tvPulse.setVisibility(View.GONE);
				}

			} else
				tvPulse.setVisibility(View.GONE);

			// onPostExecute already runs on the UI thread, so posting here just queues the
			// repaint; getActivity() must still be non-null when this runs.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					mChart.repaint();
					mChart.invalidate();
				}
			});
		}
	}

	static class BloodPressureItemHolder {
		TextView date;
		TextView time;
		TextView sys;
		TextView dia;
		TextView pulse;
		LinearLayout layoutArrow;
		LinearLayout layout;
	}
}
