package com.cydezo.healthcoach.overview;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.dalnenor.bleapi.events.AS80DeviceConnectedSuccessfully;
import com.dalnenor.bleapi.events.AS80DeviceDisconnected;
import com.cydezo.util.Enumeration;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SleepFragmentNew extends Fragment implements View.OnClickListener {
	private static final String TAG = SleepFragmentNew.class.getSimpleName();
	private final Logger log = LoggerFactory
			.getLogger(SleepFragmentNew.class);
	private LinearLayout mOverviewLayout;
	private ListView mSleepList;
	private Spinner spinnerSleepGraphMode;
	private LinearLayout mGraphLayout;
	private LinearLayout mDataHeaderLayout;
	private String currentGraphModeText;
	private String strLastTimestamp;
	private int noOfMeasurements;
	private SleepDataHelper mSleepDataHelper;
	private int currentPosition;
	private int timelineTabPosition;
	private ImageView ivCurrentTargetSleepBackground;
	private int startAngle, achieved, requestFrom, overViewCurrentMeasurementId;
	private Runnable runnable;
	private ArrayList<SleepMeasurements> mSleepMeasurementList;
	private List<SleepItem> mSleepItems;
	/***************************************
	 * Daata Structure
	 ****************************************/
	private class SleepItem implements Comparable<SleepItem> {
		/**
		 * Must match the number of distinct viewType values, because getViewTypeCount returns it
		 * and ListView recycles views per type.
		 */
		public static final int NUMBER_OF_VIEWS = 4;
		public static final int OVERVIEW = 0;
		public static final int GRAPH = 1;
		public static final int LIST_HEADER = 2;
		public static final int LIST = 3;
		public static final int DEFAULT_SIZE = 3;
		public SleepMeasurements measurement;
		public int viewType;

		public SleepItem(SleepMeasurements measurement, int viewType) {
			this.measurement = measurement;
			this.viewType = viewType;

		}

		@Override
		public int compareTo(SleepItem sleepItem) {

			// List rows sort newest first: the difference is taken in seconds, not milliseconds,
			// so the cast to int holds for gaps of up to about 68 years. Any other view type
			// compares as "greater", so the ordering is not symmetric for mixed types.
			if (sleepItem.viewType == LIST)
				return (int) (((sleepItem.measurement.getMeasurementTimeStamp() / 1000) - (measurement
						.getMeasurementTimeStamp() / 1000)));

			else
				return 1;
		}

	}


	/**
	 * Adapter for Sleep ListView.
	 */
	private class SleepListAdapter extends ArrayAdapter<SleepItem> implements
			android.view.View.OnClickListener {
		private LayoutInflater mInflater;
		private final SimpleDateFormat dateFormat1 = new SimpleDateFormat(
				"yyyy-MM-dd", Locale.getDefault());
		private SimpleDateFormat dateFormat2 = new SimpleDateFormat(
				Constants.DATE_FORMAT, Locale.getDefault());
		private Date sleepDate = null;
		private String temp = null;
		private String strHours;
		private String strTarget;
		private List<SleepItem> mItems;
		private Context mContext;
		private int oddRowBackground = 0;
		private int evenRowBackground = 0;
		private int color;

		public SleepListAdapter(Context context, List<SleepItem> items) {
			super(context, R.layout.sleep_portrait_list_item_new, items);
			mContext = context;
			mItems = items;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			oddRowBackground = getActivity()
					.getResources()
					.getColor(R.color.overview_datalist_list_even_row_background);
			evenRowBackground = getActivity().getResources().getColor(
					R.color.ilink_white);
		}

		@Override
		public int getItemViewType(int position) {
			return mItems.get(position).viewType;
		}

		@Override
		public int getViewTypeCount() {
			return SleepItem.NUMBER_OF_VIEWS;
		}

		public void setDateFormat() {
			dateFormat2 = new SimpleDateFormat(Constants.DATE_FORMAT,
					Locale.getDefault());
		}

		/**
		 * Inflates one of four layouts by viewType. The overview, graph and header rows set up
		 * fragment fields when they are first inflated and are not rebound after that. Only LIST
		 * rows get a holder that is filled and read back from the tag.
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			final SleepItem item = mItems.get(pos);
			final int position = pos;
			SleepItemHolder holder = null;
			if (convertView == null) {

				holder = new SleepItemHolder();
				if (item.viewType == SleepItem.OVERVIEW) {
					convertView = mInflater.inflate(
							R.layout.sleep_overview_layout, parent, false);
					mOverviewLayout = (LinearLayout) convertView
							.findViewById(R.id.layoutOverview);
					initOverviewLayout();
				} else if (item.viewType == SleepItem.GRAPH) {
					convertView = mInflater.inflate(
							R.layout.sleep_graph_layout, parent, false);
					mGraphLayout = (LinearLayout) convertView
							.findViewById(R.id.graphRootLayout);

					initFilterGraphDataListLayout();
				} else if (item.viewType == SleepItem.LIST_HEADER) {
					convertView = mInflater.inflate(
							R.layout.sleep_list_header_layout, parent, false);
					mDataHeaderLayout = (LinearLayout) convertView
							.findViewById(R.id.layoutDatalistHeaderSleep);
					initializeDatalistVariables();
				} else if (item.viewType == SleepItem.LIST) {
					convertView = mInflater.inflate(
							R.layout.sleep_portrait_list_item_new, parent,
							false);

					holder.date = (TextView) convertView
							.findViewById(R.id.label_date);
					holder.target = (TextView) convertView
							.findViewById(R.id.label_target);
					holder.imgTimeLine = (ImageButton) convertView
							.findViewById(R.id.image_button_timeline);
					holder.layoutTimeLine = (LinearLayout) convertView
							.findViewById(R.id.layoutTimeLine);
					holder.layoutArrow = (LinearLayout) convertView
							.findViewById(R.id.layoutGridArrow);
					holder.layout = (LinearLayout) convertView
							.findViewById(R.id.sleepListRootLayout);

				}
				convertView.setTag(holder);
			} else {
				// Only LIST rows store a populated holder in the tag, so the other types skip the
				// cast.
				if (item.viewType == SleepItem.LIST) {
					holder = (SleepItemHolder) convertView.getTag();
				}
			}
			if (item.viewType == SleepItem.LIST) {
				String date = "";
				// If parsing fails, date keeps the raw string from getDate(), and that raw value
				// is shown.
				try {

					date = item.measurement.getDate();
					sleepDate = dateFormat1.parse(date);
					date = dateFormat2.format(sleepDate);
				} catch (ParseException e) {
					Log.e(TAG, "getView()", e);
					log.error("getView() - ",e);
				}

				// Concatenating with "" never gives null or an empty string, so the "-" fallbacks
				// below are not reached by this path.
				temp = "" + item.measurement.getTotalSleep();

				if (temp != null && temp.length() > 0) {
					strHours = temp;
				} else {
					strHours = "-";
				}

				temp = "" + item.measurement.getGoalSleep();

				if (temp != null && temp.length() > 0) {
					strTarget = temp;
				} else {
					strTarget = "-";
				}

				// Rows alternate background colour by adapter position. The even/odd field names
				// are swapped relative to the colours they hold.
				if (position % 2 != 0) {
					color = evenRowBackground;
				} else {
					color = oddRowBackground;
				}

				holder.date.setBackgroundColor(color);
				holder.date.setText(date);
				holder.target.setBackgroundColor(color);
				if (strTarget.equals("-")) {
					holder.target.setText(strTarget);
				} else {
					// Sleep achieved as a percentage of the goal and truncated toward zero. For
					// example, 6.5 h against an 8 h goal gives 81.25, which is shown as "81%".
					double percentage = (Double.parseDouble(strHours) * 100)
							/ Double.parseDouble(strTarget);

					if (percentage == 0) {
						holder.target.setText("0" + "%");
					} else {
						holder.target.setText((int) percentage + "%");
					}
				}

				holder.layoutTimeLine.setBackgroundColor(color);
				holder.imgTimeLine.setBackgroundColor(color);
				// manual input
				if (item.measurement.isIsAddedManually() == false) {
					holder.imgTimeLine.setImageResource(R.drawable.timelineicon);
					holder.imgTimeLine.setVisibility(View.VISIBLE);

				} else {
					holder.imgTimeLine.setVisibility(View.INVISIBLE);

				}
				holder.imgTimeLine.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								SleepTimeLine.class);
						intent.putExtra("id", mItems.get(position).measurement
								.getSleepMasterId());
						intent.putExtra("from", 0);
						startActivity(intent);
					}
				});
				holder.layoutTimeLine.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Tapping the timeline cell opens the timeline for recorded entries and
						// the edit screen for manual ones.
						if (item.measurement.isIsAddedManually() == false) {
							Intent intent = new Intent(getActivity(),
									SleepTimeLine.class);
							intent.putExtra("id",
									mItems.get(position).measurement
											.getSleepMasterId());
							intent.putExtra("from", 0);
							startActivity(intent);
						} else {
							SleepMeasurements measurement = mItems
									.get(position).measurement;

							// These static fields are set before SleepUpdateData starts. The
							// result comes back to the activity under request code 1018, not to
							// this fragment.
							Constants.IS_NEW_TASK = true;
							Constants.activityContext = getActivity();

							Intent intentToUpdate = new Intent(getActivity(),
									SleepUpdateData.class);
							intentToUpdate.putExtra("isUpdatedRecord", true);
							intentToUpdate.putExtra("id",
									measurement.getSleepMasterId());
							intentToUpdate.putExtra("orientation", 0);
							intentToUpdate
									.putExtra("dataListPositionSleep", position);
							intentToUpdate.putExtra("TimelineTabPosition",
									timelineTabPosition);
							intentToUpdate.putExtra("currentPosition",
									currentPosition);
							getActivity().startActivityForResult(
									intentToUpdate, 1018);
						}

					}
				});

				holder.layoutArrow.setBackgroundColor(color);
				holder.layout.setOnClickListener(this);

			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			int touchedPosition = -1;
			if (v.getId() == R.id.sleepListRootLayout) {
				touchedPosition = mSleepList.getPositionForView(v);
			}
			if (touchedPosition != -1) {
				SleepMeasurements measurement = mItems.get(touchedPosition).measurement;
				Constants.IS_NEW_TASK = true;
				Constants.activityContext = getActivity();

				Intent intentToUpdate = new Intent(getActivity(),
						SleepUpdateData.class);
				intentToUpdate.putExtra("isUpdatedRecord", true);
				intentToUpdate.putExtra("id", measurement.getSleepMasterId());
				intentToUpdate.putExtra("orientation", 0);
				intentToUpdate.putExtra("dataListPositionSleep", touchedPosition);
				intentToUpdate.putExtra("TimelineTabPosition",
						timelineTabPosition);
				intentToUpdate.putExtra("currentPosition", currentPosition);
				getActivity()
						.startActivityForResult(
								intentToUpdate, 1018);

			}

		}

	}

	static class SleepItemHolder {

		TextView date;
		TextView target;
		ImageButton imgTimeLine;
		LinearLayout layoutTimeLine;
		LinearLayout layout;
		LinearLayout layoutArrow;
	}


	/*********************************************************
	 * Initialize Views
	 ***********************************************************/
	private void initOverviewLayout() {
		if (mOverviewLayout != null) {
			initializeOverviewVariables();
			updateViewForOverview();
			noOfMeasurements = mSleepDataHelper.getMeasurementsCount();
			strLastTimestamp = getLastSleepMeasurementTimestamp();
			// This compares references to "", not contents, so an empty string that is not the
			// interned literal still triggers the fetch.
			if (strLastTimestamp != null && strLastTimestamp != "") {
				MeasurementParam param = new MeasurementParam();
				param.setId(-1);
				param.setMeasurementDate(strLastTimestamp);
				param.setLimit(50);
				new FetchSleepMeasurementTask()
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, param);
			} else
				hideTextViewForNoData();
		}
	}

	private void initFilterGraphDataListLayout() {

		initializeTimeLineVariables();
		initializeGraphVariables();
		updateViewForGraph();
		// Animates the target ring one step per call up to the achieved value, with a cap of 99.
		// It stops once the fragment is detached, so no bitmap is set on a view that is gone.
		runnable = new Runnable() {
			@Override
			public void run() {
					if (isAdded()) {
				ivCurrentTargetSleepBackground.setImageBitmap(getScaleBitmap(startAngle));
				if (startAngle < achieved && startAngle < 99) {
					startAngle = startAngle + 1;
					callGetScale();
				}
					}
			}
		};

	}

	
	private void clearSleepItems() {
		// Removes every item after the first three (overview, graph and list header), leaving the
		// fixed rows in place. It always removes index 3 because the list shifts left after each
		// removal; with 10 items the loop runs 7 times.
		if (mSleepItems != null && mSleepItems.size() > 3) {
			for (int i = mSleepItems.size(); i > 3; i--) {

				mSleepItems.remove(3);
			}
		}

	}

	private void addSleepItems(List<SleepMeasurements> sleepMeasurements) {
		for (SleepMeasurements measurement : sleepMeasurements) {
			mSleepItems.add(new SleepItem(measurement, SleepItem.LIST));
		}

	}


	/**
	 * The matching is case-sensitive and the casing is mixed ("Day", "Week", "MONTH"). Any other
	 * text selects index 3.
	 */
	private void setSpinnerGraphMode() {
		// Put Graph mode in spinner
		if (currentGraphModeText.equals("Day")) {
			spinnerSleepGraphMode.setSelection(0);
		} else if (currentGraphModeText.equals("Week")) {
			spinnerSleepGraphMode.setSelection(1);
		} else if (currentGraphModeText.equals("MONTH")) {
			spinnerSleepGraphMode.setSelection(2);
		} else {
			spinnerSleepGraphMode.setSelection(3);
		}
	}
	/**
	 * Query parameters for FetchSleepMeasurementTask. An id of -1 is what the overview passes;
	 * limit is the page size.
	 */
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

	private class FetchSleepMeasurementTask extends
			AsyncTask<MeasurementParam, Void, ArrayList<SleepMeasurements>> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<SleepMeasurements> doInBackground(
				MeasurementParam... params) {
			// This returns null when the data helper is missing, and onPostExecute treats that the
			// same as an empty page.
			if (mSleepDataHelper != null)
				return mSleepDataHelper.getSleepMeasurmentListByMeasurementDate(
						params[0].getId(), params[0].getMeasurementDate(),
						params[0].getLimit());
			else
				return null;

		}

		@Override
		protected void onPostExecute(ArrayList<SleepMeasurements> result) {

			// A page shorter than the 50-row limit, or a running total reaching the stored count,
			// means there is nothing older left, so paging back is disabled.
			if (result != null && result.size() > 0
					&& mSleepMeasurementList != null) {
				if (result.size() < 50)
					disablePreviousButton();
				mSleepMeasurementList.addAll(result);

				if (mSleepMeasurementList.size() >= noOfMeasurements)
					disablePreviousButton();
				if (requestFrom == Enumeration.DataRequestedFrom.OVERVIEW
						.getValue()
						|| requestFrom == Enumeration.DataRequestedFrom.BOTH
								.getValue()) {
					if (overViewCurrentMeasurementId != -1) {
						// Selects the measurement whose id matches overViewCurrentMeasurementId.
						// setInitialData(currentPosition) runs for every non-matching entry
						// visited before the match, and for all of them if none matches.
						for (SleepMeasurements measurement : mSleepMeasurementList) {
							if (measurement.getSleepMasterId() == overViewCurrentMeasurementId) {
								setInitialData(mSleepMeasurementList
										.indexOf(measurement));
								break;
							} else
								setInitialData(currentPosition);
						}
					} else {
						setInitialData(currentPosition);
					}
				}
			} else {
				// An empty or failed page undoes the position step that requested it.
				disablePreviousButton();
				currentPosition = currentPosition - 1;
			}
			enableDisableArrows();
			// If the fetch path ran while mSleepMeasurementList was null, this line throws.
			if (mSleepMeasurementList.size() <= 0) {
				hideTextViewForNoData();
			}
			// Resets the request source so that a later page load does not re-select the initial
			// data.
			requestFrom = -1;
		}
	}

	@Subscribe
	public void onAS80DeviceConnected(
			AS80DeviceConnectedSuccessfully deviceConnected) {

	}

	@Subscribe
	public void onAS80DeviceDisconnected(AS80DeviceDisconnected deviceDisconnected) {

	}

}
