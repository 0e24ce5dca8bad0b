package com.cydezo.deviceClass.scale;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.google.gson.Gson;
import com.cydezo.common.utility.Utilities;
import com.cydezo.common.utility.extendedControls.SHCDataPickerDialog;
import com.cydezo.common.utility.extendedControls.SHCTextView;
import com.cydezo.common.utility.extendedControls.SHCThreading;
import com.cydezo.common.utility.graphHelper.GraphDataClass;
import com.cydezo.common.utility.graphHelper.GraphDateClass;
import com.cydezo.common.utility.helperClass.GraphDatalistHelper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class WeightFragmentNew extends Fragment implements View.OnClickListener {

	private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);

	private static final String TAG;

	private GewichtDataHelper mGewichtDataHelper;

	private Handler mHandler;

	private ListView mScaleList;
	private WeightListAdapter mAdapter;

	boolean isTargetLineDisplay;
	private SHCTextView tvWeightPeriodChanger;

	private SHCDataPickerDialog shcDataPickerDialog;

	private ArrayList<GraphData> graphDatas;

	private ArrayList<GraphDateClass> graphDateClassesForDay;

	private ArrayList<GraphDateClass> graphDateClassesForWeek;

	private ArrayList<GraphDateClass> graphDateClassesForMonth;

	private ArrayList<GraphDateClass> graphDateClassesForYear;

	private ArrayList<ScaleMeasurement> mWeightMeasurementList;

	private View mDatalistFooterview;

	private int datalistTotalMeasurements;

	private int currentPosition;

	private Utilities utilities;

	private String currentSelectedGraph;
	private String currentGraphModeText;

	private int lastSelectedTab;

	private boolean isGraphReset;

	private int requestFrom;

	private int noOfMeasurements;

	private int overViewCurrentMeasurementId;

	private boolean isRecordUpdatedForGraphAndDatalist;

	private List<WeightItem> mWeightItems;

	private boolean isNoDataForGraphAndDatalist;

	private boolean isRecordDateUpdated;

	private ArrayList<GraphDateClass> arrSpinnerGraphDate;

	private class FetchGraphMeasurementTask extends SHCThreading<String[], Void, ArrayList<GraphData>> {

		@Override
		public void onPreExecute() {
		}

		// params[0] holds the start date and the end date
		@Override
		public ArrayList<GraphData> doInBackground(String[]... params) {
			if (mGewichtDataHelper != null) {
				return mGewichtDataHelper.getScaleGraphHeaderRanges(Constants.USER_ID, params[0][0], params[0][1]);
			}
			return null;
		}

		@Override
		public void onPostExecute(ArrayList<GraphData> result) {

			if (graphDateClassesForDay == null) {
				graphDateClassesForDay = new ArrayList<GraphDateClass>();
			}
			else{
				graphDateClassesForDay.clear();
			}

			if (graphDateClassesForWeek == null) {
				graphDateClassesForWeek = new ArrayList<GraphDateClass>();
			}
			else{
				graphDateClassesForWeek.clear();
			}

			if (graphDateClassesForMonth == null) {
				graphDateClassesForMonth = new ArrayList<GraphDateClass>();
			}
			else{
				graphDateClassesForMonth.clear();
			}

			if (graphDateClassesForYear == null) {
				graphDateClassesForYear = new ArrayList<GraphDateClass>();
			}
			else{
				graphDateClassesForYear.clear();
			}

			// arrSpinnerGraphDate is cleared without a null check, so it must be created before
			// this task runs.
			arrSpinnerGraphDate.clear();


			if (result != null && result.size() > 0) {
				String logs;
				ArrayList<GraphData> graphDataLabel = mGewichtDataHelper.getWeightDates(Constants.USER_ID);


				if (graphDataLabel != null){
					logs="Graph : FetchGraphMeasurementTask : Prepare label Graph data"+new Gson().toJson(graphDataLabel);}
				else
					logs = "Graph : FetchGraphMeasurementTask : Prepare label Graph data is null";

				utilities.writeDetailLogs(log,getActivity(),TAG,logs,true);

				ArrayList<GraphDateClass> arrGraphDateModes = new ArrayList<GraphDateClass>();

				arrGraphDateModes.addAll(GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, result.get(0).getDate(),
						Constants.getDateFormatting(Calendar.getInstance().getTime(),
								com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDHMS_DASH(), false),graphDataLabel));

				// Tab labels are walked from last to first, so the per-mode lists and
				// arrSpinnerGraphDate hold them in reverse order of arrGraphDateModes.
				for (int i = arrGraphDateModes.size() - 1; i > -1; i--) {

					// The mode strings are compared case-sensitively and "MONTH" differs in case
					// from the others; a mode text matching none of them still fills the spinner
					// but no per-mode list.
					if (currentGraphModeText.equals("Day")) {
						graphDateClassesForDay.add(arrGraphDateModes.get(i));
					}
					else if (currentGraphModeText.equals("Week")) {
						graphDateClassesForWeek.add(arrGraphDateModes.get(i));
					}
					else if (currentGraphModeText.equals("MONTH")) {

						graphDateClassesForMonth.add(arrGraphDateModes.get(i));
					}
					else if (currentGraphModeText.equals("Year")) {

						graphDateClassesForYear.add(arrGraphDateModes.get(i));
					}
					arrSpinnerGraphDate.add(arrGraphDateModes.get(i));

				}

				// The picker is refreshed on the UI thread because it is bound to
				// tvWeightPeriodChanger; arrSpinnerGraphDate must be fully built first.
				requireActivity().runOnUiThread(() -> shcDataPickerDialog.refreshValues(arrSpinnerGraphDate,tvWeightPeriodChanger));

				// if data not present in graph and datalist
				// set the currently selected graph tab to last always

				if (isNoDataForGraphAndDatalist) {
					lastSelectedTab = arrGraphDateModes.size() - 1;
				}
				// if graph and datalist reset after add,delete or update
				// keep the selected tab unless it is out of range

				else if (isRecordUpdatedForGraphAndDatalist || isRecordDateUpdated) {
					// Keeps the previous tab after an add, delete or date change; it is reset to
					// the last tab only when it exceeds the new tab count.
					if (lastSelectedTab > arrGraphDateModes.size()) {
						lastSelectedTab = arrGraphDateModes.size() - 1;
					}
				}
				// otherwise select the last tab
				else {
					lastSelectedTab = arrGraphDateModes.size() - 1;
				}
				Handler handler = new Handler();
				// The graph is refilled 50 ms later on a new Handler, after the picker refresh
				// posted above, and isGraphReset is set just before fillData reads it.
				handler.postDelayed(new Runnable() {
					public void run() {
						isGraphReset = true;
						setGoalUnitAndValue();
						fillData(currentSelectedGraph);
					}
				}, 50);

				// Cleared only after the tab choice above, so the no-data branch decides the tab
				// for the first load after data reappears.
				isNoDataForGraphAndDatalist = false;

			}
			else {
				// With no header ranges the graph and labels are emptied and the next successful
				// load selects the last tab.
				isNoDataForGraphAndDatalist = true;
				lastSelectedTab = 0;

				// graphDatas is cleared without a null check here, unlike FetchGraphDataTask which
				// creates it when null.
				graphDatas.clear();

				emptyGraphViewData();
				tvWeightPeriodChanger.setText("");
				shcDataPickerDialog.refreshValues(arrSpinnerGraphDate,tvWeightPeriodChanger);
				hideTextViewForNoData();
			}
		}
	}

	private class FetchGraphDataTask extends SHCThreading<GraphDataClass, Void, ArrayList<GraphData>> {

		@Override
		public void onPreExecute() {
		}

		private GraphDataClass graphData = null;

		@Override
		public ArrayList<GraphData> doInBackground(GraphDataClass... params) {
			if (mGewichtDataHelper != null) {
				// Saves the request so onPostExecute can label the axes by its type; it stays null
				// when mGewichtDataHelper is null.
				graphData = params[0];
				ArrayList<GraphData> arrGraphData = mGewichtDataHelper
						.getChartGraphData(params[0].getType(), params[0].getCurrentGraphMode(), params[0].getGraphType(),
								params[0].getStartDate(), params[0].getEndDate());
				return arrGraphData;
			}
			return null;
		}

		@Override
		public void onPostExecute(ArrayList<GraphData> result) {

			if (graphDatas == null) {
				graphDatas = new ArrayList<GraphData>();
			}
			graphDatas.clear();

			utilities.writeDetailLogs(log, requireContext(), TAG, "Detailed Logs : FetchGraphDataTask onPostExecute data " + new Gson().toJson(result), true);


				// Axis labels are set only for a non-empty result; an empty one marks the graph as
				// having no data and hides the target line.
				if (result != null && result.size() > 0) {
					graphDatas.addAll(result);
					isGraphReset = true;
					setXAxisLabels(graphDatas, graphData.getType());
					setYAxisLabels(graphDatas, graphData.getType());
				}

			else {

					utilities.writeDetailLogs(log,requireContext() , TAG, "Detailed Logs : FetchGraphDataTask onPostExecute No data " , false);
				isNoDataForGraphAndDatalist = true;
				lastSelectedTab = 0;

				graphDatas.clear();

					isTargetLineDisplay = false;
				emptyGraphViewData();
			}
		}
	}

	private class FetchCountOfWeightMeasurementTaskForDatalistByDate
			extends SHCThreading<GraphDateClass, Void, Integer> {

		@Override
		public void onPreExecute() {
		}

		GraphDateClass graphDateClass = null;

		@Override
		public Integer doInBackground(GraphDateClass... params) {
			Integer result = 0;
			if (mGewichtDataHelper != null) {
				// A copy of the date range is kept for the follow-up list task started in
				// onPostExecute.
				graphDateClass = new GraphDateClass();
				graphDateClass.setStartDate(params[0].getStartDate());
				graphDateClass.setEndDate(params[0].getEndDate());
				String mStartDate = params[0].getStartDate();
				String mEndDate = params[0].getEndDate();
				// Null or empty dates leave the count at 0, which clears the list rather than
				// querying.
				if (mStartDate != null && mEndDate != null && !mStartDate.equals("") && !mEndDate.equals("")) {
					result = mGewichtDataHelper.countScaleMeasurmentsFromStartDateToEndDate(mStartDate, mEndDate);
				}
			}
			return result;
		}

		@Override
		public void onPostExecute(Integer result) {

			// Stores the total so the paging task can tell when every measurement has been loaded.
			datalistTotalMeasurements = result;
			if (datalistTotalMeasurements > 0) {
				FetchWeightMeasurementInitialTaskForDatalist fetchWeightMeasurementInitialTaskForDatalist = new FetchWeightMeasurementInitialTaskForDatalist();
				fetchWeightMeasurementInitialTaskForDatalist.execute(graphDateClass);

			} else {
				clearWeightItems();
			}
		}
	}

	private class FetchWeightMeasurementTaskBetweenDates
			extends SHCThreading<GraphDateClass, Void, ArrayList<ScaleMeasurement>> {

		@Override
		public void onPreExecute() {
		}

		@Override
		public ArrayList<ScaleMeasurement> doInBackground(GraphDateClass... params) {
			if (mGewichtDataHelper != null) {
				ArrayList<ScaleMeasurement> mMeasurementList = mGewichtDataHelper
						.getScaleMeasurmentListFromStartDateToEndDate(params[0].getStartDate(), params[0].getEndDate());
				return mMeasurementList;
			}
			return null;
		}

		@Override
		public void onPostExecute(ArrayList<ScaleMeasurement> result) {
			if (result != null && result.size() > 0) {
				noOfMeasurements = result.size();

				if (mWeightMeasurementList == null) {
					mWeightMeasurementList = new ArrayList<>();
				}
				mWeightMeasurementList.clear();
				mWeightMeasurementList.addAll(result);

				// if the overview measurement is in the list, show the first entry
				boolean measurementFound = false;
				for (ScaleMeasurement scaleMeasurement : mWeightMeasurementList) {
					if (scaleMeasurement.getScaleMeasurementID() == overViewCurrentMeasurementId) {
						currentPosition = 0;
						setInitialData(currentPosition);
						measurementFound = true;
						break;
					}
				}
				if (!measurementFound) {
					if (noOfMeasurements == 1) {
						currentPosition = 0;
					} else if (noOfMeasurements > 1) {
						// Otherwise the position steps back one, as after a deletion, and is
						// clamped to the last index; position 0 stays at 0.
						if (currentPosition != 0) {
							currentPosition--;
							if (currentPosition >= noOfMeasurements) {
								currentPosition = noOfMeasurements - 1;
							}
						}
					}
					setInitialData(currentPosition);
				}
			} else {
				noOfMeasurements = 0;
			}
			enableDisableArrows();
			// mWeightMeasurementList is read even when the result was empty, so it must already
			// exist from an earlier load.
			if (mWeightMeasurementList.size() <= 0) {
				hideTextViewForNoData();
			}
			// requestFrom is reset to -1 after every completion, whatever the result.
			requestFrom = -1;
		}
	}

	private class FetchWeightMeasurementTaskForDatalistByDate
			extends SHCThreading<GraphDateClass, Void, ArrayList<ScaleMeasurement>> {

		@Override
		public void onPreExecute() {
		}

		@Override
		public ArrayList<ScaleMeasurement> doInBackground(GraphDateClass... params) {
			if (mGewichtDataHelper != null) {
				String mStartDate = params[0].getStartDate();
				String mEndDate = params[0].getEndDate();

				if (mStartDate != null && mEndDate != null && !mStartDate.equals("") && !mEndDate.equals("")) {
					ArrayList<ScaleMeasurement> mMeasurementList = mGewichtDataHelper
							.getScaleMeasurmentListFromStartDateToEndDate(mStartDate, mEndDate);
					return mMeasurementList;
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(ArrayList<ScaleMeasurement> result) {
			if (result != null && result.size() > 0) {
				for (ScaleMeasurement scaleMeasurement : result) {
					// Appends to the existing items rather than replacing them, so each call adds
					// one more page to the list.
					mWeightItems.add(new WeightItem(scaleMeasurement, WeightItem.LIST));
				}
				// The adapter is notified through mHandler, after the items have been appended.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mAdapter.notifyDataSetChanged();
					}
				});
				// mWeightItems holds WeightItem.DEFAULT_SIZE (2) non-list rows besides the
				// measurements, so the footer is removed only once the list rows reach the total
				// count; e.g. 2 + 20 items against a total of 20 drops the "load more" footer.
				if (mWeightItems.size() - 2 >= datalistTotalMeasurements) {
					mScaleList.removeFooterView(mDatalistFooterview);
				}

			}
		}
	}

	private class FetchWeightMeasurementInitialTaskForDatalist
			extends SHCThreading<GraphDateClass, Void, ArrayList<ScaleMeasurement>> {

		@Override
		public void onPreExecute() {
		}

		@Override
		public ArrayList<ScaleMeasurement> doInBackground(GraphDateClass... params) {
			if (mGewichtDataHelper != null && params[0].getStartDate() != null && params[0].getEndDate() != null
					&& !params[0].getStartDate().equals("") && !params[0].getEndDate().equals("")) {
				return mGewichtDataHelper
						.getScaleMeasurmentListFromStartDateToEndDate(params[0].getStartDate(), params[0].getEndDate());
			}
			return null;
		}

		@Override
		public void onPostExecute(ArrayList<ScaleMeasurement> result) {
			// Items are cleared before the new ones are added, so an empty or null result leaves
			// the list showing no measurements.
			clearWeightItems();
			if (result != null && result.size() > 0) {
				addWeightItems(result);
			}
		}
	}

	static class WeightItemHolder {
		TextView weight;
		TextView bmi;
		TextView date;
		TextView time;
		LinearLayout layout;
		LinearLayout layoutArrow;
	}

	/**
	 * viewType is OVERVIEW, LIST_HEADER or LIST; NUMBER_OF_VIEWS counts these three types.
	 */
	private class WeightItem implements Comparable<WeightItem> {
		public static final int OVERVIEW = 0;
		public static final int LIST_HEADER = 1;
		public static final int LIST = 2;
		public int viewType;
		public ScaleMeasurement measurement;
		public static final int DEFAULT_SIZE = 2;
		public static final int NUMBER_OF_VIEWS = 3;

		public WeightItem(ScaleMeasurement measurement, int viewType) {
			super();
			this.measurement = measurement;
			this.viewType = viewType;
		}

		@Override
		public int compareTo(WeightItem another) {
			// Orders LIST items newest first by comparing whole seconds, so timestamps within the
			// same second compare equal; any non-LIST item on the right-hand side makes this item
			// sort after it.
			if (another.viewType == LIST)
				return (int) ((another.measurement.getMeasurementTimeStamp() / 1000)
						- (measurement.getMeasurementTimeStamp() / 1000));
			else
				return 1;
		}
	}

}
