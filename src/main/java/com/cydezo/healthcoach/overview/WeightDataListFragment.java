/*
 * Shows the stored scale measurements as a list of rows with date, weight, BMI, water and body
 * fat, and reloads them off the main thread. Every reload goes through GewichtTableDataTask, which
 * reads all records through GewichtDataHelper in the background and refills the list it shares
 * with DataListAdapter. When a reload is started with true, it also asks the hosting
 * TabbedActivity for a sync upload if the device is online and the user is not a guest. Reloads
 * start after the view is created, on resume when static Constants flags ask for one, on bus
 * events while the fragment is resumed, and when the edit screen opened from a row returns. Unit,
 * date and time formats are read from static Constants fields each time a row or header is drawn.
 */
package com.cydezo.healthcoach.overview;

import com.cydezo.deviceClass.scale.WeightUpdateData;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.events.UpdateDataTableHeaderEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateScaleDataTableEvent;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.deviceClass.ble.BleApi;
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

public class WeightDataListFragment extends Fragment {

    private static final String TAG = "WeightDataListFragment";

    /**
     * The adapter reassigns this up to four times per row, once for each parse or format pattern,
     * so it only ever holds the last pattern used.
     */
    private SimpleDateFormat dateFormat;
    
    /**
     * Root view inflated in onCreateView; GewichtTableDataTask cancels itself in onPreExecute
     * while this is still null.
     */
    private View weightDataListFragment = null;

    private final Logger log = LoggerFactory
            .getLogger(WeightDataListFragment.class);
    
    private ProgressBar progressBar = null;
    private GewichtDataHelper gewichtDataHelper = null;
    private ListView lstDataList = null;
    private DataListAdapter adapter = null;
    /**
     * The same list instance is handed to DataListAdapter, so a reload clears and refills this
     * list in place rather than replacing it.
     */
    private List<ScaleMeasurement> listData = new ArrayList<ScaleMeasurement>();
    /**
     * Bound to the Looper of the thread that constructs the fragment; it runs the one-second
     * delayed reloads and the list invalidation after a load.
     */
    private Handler mHandler = new Handler();

    private TextView lblWeight, lblDate, lblBMI, lblWater, lblBodyfat;
    /**
     * Scratch fields written by getView for each row; after a pass they hold the formatted date
     * and time of the last row drawn.
     */
    private String gewicht_date, gewicht_time;

	/**
	 * Kept in each row's tag so getView looks up the five TextViews only when it inflates a new
	 * row.
	 */
	private static class ViewHolder {
		public TextView label_date_range;
		public TextView label_weight;
		public TextView label_water;
		public TextView label_bodyfat;
		public TextView label_bmi;
	}

    public WeightDataListFragment() {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	weightDataListFragment = inflater.inflate(R.layout.fragment_weight_datalist, container, false);
    	progressBar = (ProgressBar) weightDataListFragment.findViewById(R.id.progressBar);
    	
    	lblWeight = (TextView) weightDataListFragment.findViewById(R.id.tvWeightDataListWeightUnit);
        lblDate = (TextView) weightDataListFragment.findViewById(R.id.tvWeightDataListDate);
        lblBMI = (TextView) weightDataListFragment.findViewById(R.id.tvWeightDataListBMI);
        lblWater = (TextView) weightDataListFragment.findViewById(R.id.tvWeightDataListWater);
        lblBodyfat = (TextView)  weightDataListFragment.findViewById(R.id.tvWeightDataListBodyfat);
        gewichtDataHelper = new GewichtDataHelper(getActivity());
        // Only "Metric" and "Imperial" change the unit label; any other METRIC_FORMAT value leaves
        // the layout's own text.
        if (Constants.METRIC_FORMAT.equals("Metric")) {
    		lblWeight.setText(R.string.Unit_Kg);
        } else if (Constants.METRIC_FORMAT.equals("Imperial")) {
    		lblWeight.setText(R.string.Unit_lb);
        }
        lstDataList = (ListView) weightDataListFragment.findViewById(R.id.lvDatalistWeight);
        adapter = new DataListAdapter(
                getActivity(), R.layout.weight_portrait_list_item, listData);
        lstDataList.setAdapter(adapter);
        lstDataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The position indexes listData directly, which matches the rows because the
                // adapter draws from the same list.
                ScaleMeasurement weightValue = listData.get(position);
                // Static fields are set before launch, and the extras mark the launch as an update
                // of the record with this ID.
                Constants.IS_NEW_TASK = true;
                Constants.activityContext = getActivity();
                Intent intst = new Intent(getActivity(), WeightUpdateData.class);
                intst.putExtra("isUpdatedRecord", true);
                intst.putExtra("id",weightValue.getScaleMeasurementID());
                intst.putExtra("orientation", 0);
                // The request code must stay SCALE_UPDATE_RECORD to match the check in
                // onActivityResult.
                startActivityForResult(intst, RequestIdentifier.SCALE_UPDATE_RECORD);
            }
        });
        // initializing task
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
                // The first load runs one second after the view is created and passes false, so it
                // never triggers a sync upload.
                GewichtTableDataTask weightTableDataTask = new GewichtTableDataTask();
                weightTableDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,false);
				
			}
		}, 1000);
		return weightDataListFragment;
    }

    @Override
    public void onResume() {
		super.onResume();

		// The refresh block is skipped while detached, but the bus registration below still runs.
		if (getActivity() != null) {

			if (Constants.METRIC_FORMAT.equals("Metric")) {
				lblWeight.setText(R.string.Unit_Kg);
			} else if (Constants.METRIC_FORMAT.equals("Imperial")) {
				lblWeight.setText(R.string.Unit_lb);
			}

			// Any one of the four flags leads to a header refresh and a delayed reload with sync;
			// three of them are cleared here so a later resume does not reload again unless
			// something sets them.
			if (Constants.isMetricUnit || Constants.isGewichtDataFragmentUpdate
					|| Constants.isGewichtRecordAddedOrUpdated
					|| Constants.isDateTimeFormatChange) {

				updateView();

				Constants.isMetricUnit = false;
				Constants.isGewichtRecordAddedOrUpdated = false;
				Constants.isGewichtDataFragmentUpdate = false;
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						GewichtTableDataTask weightTableDataTask = new GewichtTableDataTask();
						weightTableDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,true);
					}
				}, 1000);

			}
			if (gewichtDataHelper == null) {
				gewichtDataHelper = new GewichtDataHelper(getActivity());
			}
		}
		// Registering here and unregistering in onPause means both @Subscribe methods receive
		// events only while the fragment is resumed.
		BleApi.getNotificationInstance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		BleApi.getNotificationInstance().unregister(this);
	}

	@Subscribe
	public void onUpdateDataTable(UpdateScaleDataTableEvent event) {
		// Otto delivers on the posting thread, so the task is started from the UI thread, where
		// AsyncTask must be executed; passing true lets a sync upload follow.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GewichtTableDataTask weightTableDataTask = new GewichtTableDataTask();
				weightTableDataTask
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,true);
				Constants.isGewichtRecordAddedOrUpdated = false;
			}
		});
	}

	/**
	 * Resets every header label from string resources; the other labels are null-checked, but
	 * lblWeight is set directly, so this must run only after onCreateView.
	 */
	public void updateView() {

		if (lblDate != null)
			lblDate.setText(R.string.Datalist_lblDate);

		if (Constants.METRIC_FORMAT.equals("Metric")) {
			lblWeight.setText(R.string.Unit_Kg);
		} else if (Constants.METRIC_FORMAT.equals("Imperial")) {
			lblWeight.setText(R.string.Unit_lb);
		}

		if (lblWater != null) {
			lblWater.setText(R.string.WaterGraph_YAxis_Title);
		}

		if (lblBodyfat != null) {
			lblBodyfat.setText(R.string.ScaleGraph_Type_Bodyfat);
		}

		if (lblBMI != null) {
			lblBMI.setText(R.string.lbl_BMI);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Request code SCALE_UPDATE_RECORD matches the edit launched from a row click. A result
		// without data is ignored.
		if (resultCode == Activity.RESULT_OK && requestCode == RequestIdentifier.SCALE_UPDATE_RECORD) {
			// Both request codes take the same path: raise the graph and gauge flags, clear the
			// record flag and reload with sync.
			if (data != null) {
				Constants.isGewichtGraphNeedToUpdate = true;
				Constants.UPDATE_GEWICHT_GUAGE = true;
				Constants.isGewichtRecordAddedOrUpdated = false;
				GewichtTableDataTask weightTableDataTask = new GewichtTableDataTask();
				weightTableDataTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, true);
			}

		} else if (resultCode == Activity.RESULT_OK && requestCode == RequestIdentifier.SCALE_ADD_RECORD) {
			if (data != null) {
				Constants.isGewichtGraphNeedToUpdate = true;
				Constants.UPDATE_GEWICHT_GUAGE = true;
				Constants.isGewichtRecordAddedOrUpdated = false;
				GewichtTableDataTask weightTableDataTask = new GewichtTableDataTask();
				weightTableDataTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, true);
			}
		}
	}

	@Subscribe
	public void onUpdateDataTableHeader(UpdateDataTableHeaderEvent event) {

		// The headers change at once, and the reload follows one second later through mHandler.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Constants.METRIC_FORMAT.equals("Metric")) {
					lblWeight.setText(R.string.Unit_Kg);
				} else if (Constants.METRIC_FORMAT.equals("Imperial")) {
					lblWeight.setText(R.string.Unit_lb);
				}
				updateView();

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						GewichtTableDataTask weightTableDataTask = new GewichtTableDataTask();
						weightTableDataTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, true);
					}
				}, 1000);
			}
		});

	}

	/**
	 * The Boolean parameter only decides whether a sync upload follows; the list is always
	 * reloaded in full from the helper.
	 */
	private class GewichtTableDataTask extends
			AsyncTask<Boolean, Void, ArrayList<ScaleMeasurement>> {

        Boolean status;

        @Override
        protected ArrayList<ScaleMeasurement> doInBackground(
                Boolean... params) {
            // Stored here and read in onPostExecute, which AsyncTask runs after this step on the
            // UI thread.
            status = params[0];
            // When onPreExecute cancelled the task this returns null without touching the
            // database; a cancelled task gets onCancelled instead of onPostExecute, so the null
            // never reaches addAll.
            if (isCancelled()) {
                return null;
            } else {
                return gewichtDataHelper.getGewichtData();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<ScaleMeasurement> result) {

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // Refilling the shared list keeps the adapter's reference valid, and
            // notifyDataSetChanged then rebinds the rows.
            listData.clear();
            listData.addAll(result);
            adapter.notifyDataSetChanged();

            // Posted so it runs after the current message, forcing every visible row to redraw.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    lstDataList.invalidateViews();
                }
            });

            // A sync upload needs an attached host, a non-guest user, an internet connection and
            // status true; for example, a reload from onResume while offline only refreshes the
            // list.
            if (getActivity() != null && !Constants.IS_GUEST) {
                if (((TabbedActivity) getActivity()).haveInternet()) {
                    if (status) {
                        ((TabbedActivity) getActivity())
                                .callSyncUploadRequest(getActivity());
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {

            // A null root view means onCreateView has not run, so the task cancels itself instead
            // of showing the progress bar.
            if (weightDataListFragment == null) {
                cancel(true);
            } else {
                progressBar = (ProgressBar) weightDataListFragment
                        .findViewById(R.id.progressBar);
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }
        }

    }

    /**
     * Draws one ScaleMeasurement per row; each value that is zero or below shows as a dash, and
     * row backgrounds alternate.
     */
    private class DataListAdapter extends ArrayAdapter<ScaleMeasurement> {

        private String temp, strLb, strBodyfatPct, strWaterPct, strBmi;
        private int color;
        private LayoutInflater inflater = null;
        private Date gewichtDateTime = null;

        List<ScaleMeasurement> data;
        private int oddRowBackground = 0, evenRowBackground = 0;
 
        public DataListAdapter(Context con, int layout,
                List<ScaleMeasurement> data) {
            super(con, layout, data);
            this.data = data;           
            inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            // Both colors are resolved once through getActivity(), so the adapter must be built
            // while the fragment is attached.
            oddRowBackground = getActivity().getResources().getColor(R.color.datalist_odd_row_background);
            evenRowBackground = getActivity().getResources().getColor(R.color.datalist_even_row_background);

        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            ScaleMeasurement dto = data.get(position);            
            
            // A new row is inflated only when the ListView has no recycled row to reuse.
            if(convertView == null){
            	holder = new ViewHolder();
            	convertView = inflater.inflate(R.layout.weight_portrait_list_item, null);
            	holder.label_date_range = (TextView)convertView.findViewById(R.id.label_date_range);
            	holder.label_weight = (TextView)convertView.findViewById(R.id.label_weight);
            	holder.label_water = (TextView)convertView.findViewById(R.id.label_water);
            	holder.label_bodyfat = (TextView)convertView.findViewById(R.id.label_bodyfat);
            	holder.label_bmi = (TextView)convertView.findViewById(R.id.label_bmi);
            	convertView.setTag(holder);
            }else{            	
            	holder = (ViewHolder)convertView.getTag();
            }

            try {

                // The date is stored as yyyy-MM-dd and reformatted with Constants.DATE_FORMAT; the
                // time string carries a full date-time and is cut down to hours and minutes.
                dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                gewicht_date = dto.getMeasurementDate();

                gewichtDateTime = dateFormat.parse(gewicht_date);

                dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
                gewicht_date = dateFormat.format(gewichtDateTime);

                gewicht_time = dto.getMeasurementTime();
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                gewichtDateTime = dateFormat.parse(gewicht_time);

                // A time of 14:30 shows as "14:30" when TIME_FORMAT starts with "24" and as
                // "02:30" plus the locale's PM marker when it starts with "12"; any other prefix
                // keeps the full date-time pattern from the step before.
                if (Constants.TIME_FORMAT.startsWith("24")) {
                    dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                } else if (Constants.TIME_FORMAT.startsWith("12")) {
                    dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                }

                gewicht_time = dateFormat.format(gewichtDateTime);

            } catch (ParseException e) {
                // A parse failure is only logged; the row is still drawn with whatever
                // gewicht_date holds at that point.
                Log.e(TAG, "getView()", e);
            	log.error("getView() - ", e);
            }
            
            // Weight

            if (Constants.METRIC_FORMAT.equals("Metric")) {
                // Any METRIC_FORMAT other than "Metric" takes the pound field.
                temp = "" + dto.getWeightKg();
            } else {
                temp = "" + dto.getWeightPound();
            }
            // Each value is turned into a string and parsed back, so a weight of 72.5 stays "72.5"
            // while 0 becomes "-".
            if (temp != null && temp.length() > 0 && Double.valueOf(temp) > 0) {
                strLb = temp;
            } else {
                strLb = "-";
            }
            
            // BMI
            temp = "" + dto.getBMI();
            if (temp != null && temp.length() > 0 && Double.valueOf(temp) > 0) {
                strBmi = temp;
            } else {
                strBmi = "-";
            }
            
            // Water
            temp = "" + dto.getWaterPct();
            if (temp != null && temp.length() > 0 && Double.valueOf(temp) > 0) {
                strWaterPct = temp;
            } else {
                strWaterPct = "-";
            }
            
            // BodyFat
            temp = "" + dto.getBodyFatPct();
            if (temp != null && temp.length() > 0 && Double.valueOf(temp) > 0) {
                strBodyfatPct = temp;
            } else {
                strBodyfatPct = "-";
            }

            // Position 0 gets oddRowBackground and position 1 evenRowBackground, which matches
            // counting rows from one.
            if (position % 2 != 0) {
                color = evenRowBackground;
            } else {
                color = oddRowBackground;
            }

            holder.label_date_range.setBackgroundColor(color);
            holder.label_date_range.setText(gewicht_date);
            
            holder.label_weight.setBackgroundColor(color);
            // A dash is shown as it is; a real weight is formatted by
            // GewichtCalculations.getCulturedNo.
            if (strLb.equals("-"))
                holder.label_weight.setText(strLb);
            else
                holder.label_weight.setText(GewichtCalculations
                        .getCulturedNo(getActivity(),
                                Double.valueOf(strLb)));
            
            holder.label_bmi.setBackgroundColor(color);
            // "%,.1f" rounds to one decimal with the default locale's grouping, so 23.46 shows as
            // 23.5 and 1234.5 as 1,234.5 in an English locale.
            if (strBmi.equals("-"))
                holder.label_bmi.setText(strBmi);
            else
                holder.label_bmi.setText(String.format("%,.1f",
                        Double.valueOf(strBmi)));
            holder.label_water.setBackgroundColor(color);
            if (strWaterPct.equals("-"))
                holder.label_water.setText(strWaterPct);
            else
                holder.label_water.setText(String.format("%,.1f",
                        Double.valueOf(strWaterPct)));
            holder.label_bodyfat.setBackgroundColor(color);
            if (strBodyfatPct.equals("-"))
                holder.label_bodyfat.setText(strBodyfatPct);
            else
                holder.label_bodyfat
                        .setText(String.format("%,.1f",
                                Double.valueOf(strBodyfatPct)));
            
            return convertView;
           
        }
    }

}
