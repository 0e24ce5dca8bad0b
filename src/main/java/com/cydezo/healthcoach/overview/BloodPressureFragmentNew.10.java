package com.cydezo.healthcoach.overview;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.cydezo.util.Enumeration;
import com.cydezo.util.GraphDateClass;
import java.util.ArrayList;
import java.util.List;

public class BloodPressureFragmentNew extends Fragment implements View.OnClickListener
{
	private ArrayList<BPMeasurements> mBloodPressureMeasurementList;
	private BlutDruckDataHelper mBlutDruckDataHelper;

	private int currentPosition;
	private int noOfMeasurements;

	private int requestFrom;
	private int overViewCurrentMeasurementId;

	private ListView mBloodPressureList;
	private List<BloodPressureItem> mBloodPressureItems;
	private BloodPressureListAdapter mAdapter;

	private int datalistTotalMeasurements;
	private View mDatalistFooterview;
	private Handler mHandler;

	private class BloodPressureItem implements Comparable<BloodPressureItem>
	{
		public static final int DEFAULT_SIZE = 3;

		public static final int OVERVIEW = 0;
		public static final int GRAPH = 1;
		public static final int LIST_HEADER = 2;
		public static final int LIST = 3;

		public static final int NUMBER_OF_VIEWS = 4;

		public BPMeasurements measurement;

		public int viewType;


		public BloodPressureItem(BPMeasurements bpm, int type)
		{
			this.measurement = bpm;
			this.viewType = type;
		}

		@Override
		public int compareTo(BloodPressureItem another)
		{
			// Only LIST items are ordered by timestamp, newest first; the millisecond stamps are
			// cut to seconds before the int cast. Example: stamps 5,000,000 and 2,000,000 give
			// 5,000 - 2,000 = 3,000, so the newer item sorts ahead. Against any other view type
			// this item always sorts after it.
			if (another.viewType == LIST)
				return (int) (((another.measurement).getMeasurementTimeStamp() / 1000) - (measurement.getMeasurementTimeStamp() / 1000));
			else
				return 1;
		}
	}

	static class BloodPressureItemHolder
	{
		LinearLayout layout;
		LinearLayout layoutArrow;
		TextView sys;
		TextView dia;
		TextView pulse;
		TextView date;
		TextView time;

	}

	private class FetchBloodPressureMeasurementTask extends AsyncTask<MeasurementParam, Void, ArrayList<BPMeasurements>>
	{
		@Override
		protected ArrayList<BPMeasurements> doInBackground(MeasurementParam... param)
		{
			if (mBlutDruckDataHelper != null)
				return mBlutDruckDataHelper.getBPMeasurmentListByMeasurementTime(param[0].getId(), param[0].getMeasurementTime(), param[0].getLimit());

			return null;

		}

		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected void onPostExecute(ArrayList<BPMeasurements> bpMeasurements)
		{
			if (bpMeasurements != null && bpMeasurements.size() > 0 && mBloodPressureMeasurementList != null)
			{
				// A page shorter than 10 rows means no older measurements are left to load.
				if(bpMeasurements.size() < 10) {
					disablePreviousButton();
				}

				mBloodPressureMeasurementList.addAll(bpMeasurements);
				// noOfMeasurements is the total from the date-range fetch, so having loaded that
				// many means nothing older is left.
				if(mBloodPressureMeasurementList.size() >= noOfMeasurements){
					disablePreviousButton();
				}
				if (requestFrom == Enumeration.DataRequestedFrom.OVERVIEW.getValue()
						|| requestFrom == Enumeration.DataRequestedFrom.BOTH.getValue())
				{
					// A measurement id of -1 means no measurement is preselected, so the current
					// position is kept.
					if (overViewCurrentMeasurementId != -1)
					{
						// Until the wanted id is found, every non-matching row calls
						// setInitialData(currentPosition) again; only a match breaks the loop with
						// its own index.
						for (BPMeasurements measurement : mBloodPressureMeasurementList)
						{
							if (measurement.getMeasurementID() == overViewCurrentMeasurementId)
							{
								setInitialData(mBloodPressureMeasurementList.indexOf(measurement));
								break;

							}
							else
								setInitialData(currentPosition);
						}
					} 
					else
						setInitialData(currentPosition);
				}
			}
			else
			{
				disablePreviousButton();
				// The step back that asked for this page found nothing, so the position is moved
				// back to the last valid row.
				currentPosition--;
			}
			enableDisableArrows();
			if (mBloodPressureMeasurementList.size() <= 0)
			{
				hideTextViewForNoData();
			}
			// requestFrom is reset after every reply, so a later reply only touches the overview
			// if a new request sets it again.
			requestFrom = -1;

		}

	}

	private class MeasurementParam
	{
		private int id;
		private String measurementTime;
		private int limit;

		public int getId()
		{
			return id;
		}

		public void setId(int id)
		{
			this.id = id;
		}

		public String getMeasurementTime()
		{
			return measurementTime;
		}

		public void setMeasurementTime(String measurementTime)
		{
			this.measurementTime = measurementTime;
		}

		public int getLimit()
		{
			return limit;
		}

		public void setLimit(int limit)
		{
			this.limit = limit;
		}

	}

	private class FetchBloodPressureMeasurementTaskBetweenDates extends AsyncTask<GraphDateClass, Void, ArrayList<BPMeasurements>>
	{
		@Override
		protected ArrayList<BPMeasurements> doInBackground(GraphDateClass... graphDateClass)
		{
			if (mBlutDruckDataHelper != null)
				return mBlutDruckDataHelper.getBloodPressureMeasurmentListFromStartDateToEndDate(graphDateClass[0].getStartDate(), graphDateClass[0].getEndDate(), -1);

			return null;
		}

		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected void onPostExecute(ArrayList<BPMeasurements> bpMeasurements)
		{
			boolean isCurrentMeasurementFound = false;
			if (bpMeasurements != null && bpMeasurements.size() > 0)
			{
				//Setting measurement count for making next and previous enabled/disabled
				noOfMeasurements = bpMeasurements.size();
				if (mBloodPressureMeasurementList == null)
					mBloodPressureMeasurementList = new ArrayList<BPMeasurements>();

				// The list is replaced rather than extended, so rows from an earlier range never
				// mix with the new range.
				mBloodPressureMeasurementList.clear();
				mBloodPressureMeasurementList.addAll(bpMeasurements);

				for (BPMeasurements measurement : mBloodPressureMeasurementList)
				{
					if (measurement.getMeasurementID() == overViewCurrentMeasurementId)
					{
						isCurrentMeasurementFound = true;
						currentPosition=mBloodPressureMeasurementList.indexOf(measurement);
						setInitialData(mBloodPressureMeasurementList.indexOf(measurement));
						break;
					}
				}

				if (!isCurrentMeasurementFound)
				{
					// When the selected measurement is not in the new range, the position falls
					// back to the row before it and is clamped to the last row. Example: position
					// 7 with 5 results becomes 6, then 4.
					if (noOfMeasurements == 1)
						currentPosition = 0;
					else if (noOfMeasurements > 1)
					{
						if (currentPosition != 0)
						{
							currentPosition--;//Fetching previous point from current position
							if (currentPosition >= noOfMeasurements)
								currentPosition = noOfMeasurements - 1;
						}
					}

					setInitialData(currentPosition);
				}
			}
			else
				noOfMeasurements = 0;

			enableDisableArrows();
			// An empty result on the first load leaves the list null, which this size check needs
			// to avoid; it relies on an earlier load having created it.
			if (mBloodPressureMeasurementList.size() <= 0)
			{
				hideTextViewForNoData();
			}
			requestFrom = -1;
		}
	}

	private class FetchBloodPressureMeasurementInitialTaskForDatalist extends AsyncTask<GraphDateClass, Void, ArrayList<BPMeasurements>>
	{
		@Override
		protected ArrayList<BPMeasurements> doInBackground(GraphDateClass... graphDateClass)
		{
			if (mBlutDruckDataHelper != null){
				// A null or empty start or end date skips the query, and the result is then
				// treated as no data.
				if (graphDateClass[0].getStartDate() != null && graphDateClass[0].getEndDate() != null && !graphDateClass[0].getStartDate().equals("") && !graphDateClass[0].getEndDate().equals("")){
					return mBlutDruckDataHelper.getBloodPressureMeasurmentListFromStartDateToEndDate(graphDateClass[0].getStartDate(), graphDateClass[0].getEndDate(), 50);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<BPMeasurements> bpMeasurements)
		{
			// Old rows are cleared even on an empty result, so a range with no data never shows
			// the previous range's rows.
			clearBloodPressureItems();

			if (bpMeasurements != null && bpMeasurements.size() > 0)
			{
				addBloodPressureItems(bpMeasurements);
			}

			// The adapter refresh is posted to the handler instead of being run straight away.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			});

			setFooterView();

		}
	}

	private class FetchCountOfBloodPressureMeasurementTaskForDatalistByDate extends AsyncTask<GraphDateClass, Void, Integer>
	{
		/**
		 * The range is copied here so onPostExecute can pass the same dates to the follow-up list
		 * fetch.
		 */
		GraphDateClass graphDateClass = null;

		@Override
		protected Integer doInBackground(GraphDateClass... param)
		{
			if (mBlutDruckDataHelper != null){
				graphDateClass = new GraphDateClass();
				graphDateClass.setStartDate(param[0].getStartDate());
				graphDateClass.setEndDate(param[0].getEndDate());

				String startDate = param[0].getStartDate();
				String endDate = param[0].getEndDate();

				if (startDate != null && endDate != null && !startDate.equals("") && !endDate.equals("")){
					return mBlutDruckDataHelper.countBloodPressureMeasurmentsFromStartDateToEndDate(startDate, endDate);
				}
			}

			// Returning 0 for a missing helper or empty dates takes the same path as an empty
			// range: rows are cleared and the footer is reset.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			datalistTotalMeasurements = result;
			if (datalistTotalMeasurements > 0)
			{
				// The first page is only fetched once the count is known, so the footer logic can
				// compare the loaded rows against the total.
				new FetchBloodPressureMeasurementInitialTaskForDatalist().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);
			}
			else
			{
				clearBloodPressureItems();
				mAdapter.notifyDataSetChanged();

				setFooterView();
			}
		}
	}

	private class FetchBloodPressureMeasurementTaskForDatalistByDate extends AsyncTask<GraphDateClass, Void, ArrayList<BPMeasurements>>
	{
		@Override
		protected ArrayList<BPMeasurements> doInBackground(GraphDateClass... param)
		{
			if (mBlutDruckDataHelper != null){
				String startDate = param[0].getStartDate();
				String endDate = param[0].getEndDate();

				// Each page asks for at most 50 rows, the same size as the first page.
				if (startDate != null && endDate != null && !startDate.equals("") && !endDate.equals("")){
					return mBlutDruckDataHelper.getBloodPressureMeasurmentListFromStartDateToEndDate(startDate, endDate, 50);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<BPMeasurements> bpMeasurements)
		{
			if (bpMeasurements != null && bpMeasurements.size() > 0)
			{
				for (BPMeasurements measurement : bpMeasurements)
				{
					// New pages are added to the end; the list is not re-sorted here.
					mBloodPressureItems.add(new BloodPressureItem(measurement, BloodPressureItem.LIST));
				}

				mHandler.post(new Runnable() {

					@Override
					public void run() {

						mAdapter.notifyDataSetChanged();
					}
				});

				// All measurements are shown once the list rows beyond the fixed items reach the total count
				if (mBloodPressureItems.size() - BloodPressureItem.DEFAULT_SIZE >= datalistTotalMeasurements)
					mBloodPressureList.removeFooterView(mDatalistFooterview);
			}
		}
	}


}
