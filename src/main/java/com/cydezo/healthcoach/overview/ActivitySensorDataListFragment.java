/*
 * Shows the signed-in user's activity-sensor measurements as a list, one row each with date,
 * steps, exercise time and percentage of goal. Every load goes through ActivityTableDataTask on
 * the thread pool: onPreExecute shows the progress bar, doInBackground reads all measurements for
 * Constants.USER_ID through the data helper, and onPostExecute swaps them into listData, the list
 * the adapter renders. Loads start one second after view creation, on resume when shared Constants
 * flags ask for it, on bus events received between onResume and onPause, and when an editor
 * returns RESULT_OK. Only the header-event path passes true, which lets a finished load request a
 * sync upload. Tapping a row opens a detail listing or an editor, chosen by device id and source
 * prefix.
 */
package com.cydezo.healthcoach.overview;

import com.cydezo.deviceClass.activity.ActivityUpdateData;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthmanager.core.events.UpdateActivityDataTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateDataTableHeaderEvent;
import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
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

public class ActivitySensorDataListFragment extends Fragment {
	/**
	 * Parse errors in getView are reported to both this logger and android.util.Log under TAG.
	 */
	private final Logger log = LoggerFactory.getLogger(ActivitySensorDataListFragment.class);
	private static final String TAG = ActivitySensorDataListFragment.class.getSimpleName();

	/**
	 * onPreExecute cancels a load while this is still null, so tasks need onCreateView to have
	 * run.
	 */
	private View activityDataFragment;
	private ProgressBar progressBar = null;
	private ImageView imgAchieved=null;
	private ActivitySensorDataHelper activityDataHelper = null;
	private ListView lstDataList = null;
	private DataListAdapter adapter = null;
	/**
	 * The adapter is built on this same list instance, so loads change it in place with clear and
	 * addAll; assigning a new list would leave the adapter showing the old rows.
	 */
	private List<ASMeasurement> listData = new ArrayList<ASMeasurement>();
	/**
	 * Delayed loads and the post-load invalidateViews are posted through this handler.
	 */
	private Handler mHandler = new Handler();
	private SimpleDateFormat dateFormat;
	private TextView lblDate;
	private TextView lblSteps;
	private TextView lblTime;
	/**
	 * Written by getView for each row; if the date fails to parse, the value formatted for an
	 * earlier row is shown again.
	 */
	private String activity_date;
	
	
	
	
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		
		// attachToRoot is false because the returned view is attached by the fragment framework.
		activityDataFragment = inflater.inflate(R.layout.fragment_activity_sensor_datalist, container, false);
		progressBar = (ProgressBar) activityDataFragment.findViewById(R.id.progressBar);
		lblDate = (TextView) activityDataFragment.findViewById(R.id.tvASDataListDate);
		lblSteps = (TextView) activityDataFragment.findViewById(R.id.tvASDataListSteps);
		lblTime = (TextView) activityDataFragment.findViewById(R.id.tvASDataListExerciseTime);
		imgAchieved=(ImageView)activityDataFragment.findViewById(R.id.imgAchieved);
		activityDataHelper = new ActivitySensorDataHelper(getActivity());
		lstDataList = (ListView) activityDataFragment.findViewById(R.id.lvActivitySensorDatalist);
		adapter = new DataListAdapter(getActivity(), R.layout.activity_sensor_data_portrait_list_item, listData);
		lstDataList.setAdapter(adapter);
		lstDataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes listData directly, the list the adapter is displaying.
				ASMeasurement asMeasurement = listData.get(position);
				Constants.IS_NEW_TASK = true;
				Constants.activityContext = getActivity();
				
				// The source must have at least two characters, or substring throws and the tap
				// fails.
				String autodetectedDO = asMeasurement.getSource().substring(0, 2);
				
				
				
				int deviceID=asMeasurement.getDeviceId();
				
				// Manual entries whose source starts with PC or WE open the per-measurement
				// listing; any other manual entry opens the editor.
				if(deviceID==0){//Without Device
					
					if(autodetectedDO.equals("PC") || autodetectedDO.equals("WE")){
						Intent intent = new Intent(getActivity(), AS50DataListingPortrait.class);
				  		intent.putExtra("id", asMeasurement.getASMeasurementId());
						startActivity(intent);
					}else{
						
						// Only the first detail row's id is passed to the editor; if there are no
						// detail rows, the tap does nothing.
						ArrayList<ASMeasurementDetail> list = activityDataHelper.getAllMeasurementDetailsByASMeasurementMasterId(asMeasurement.getASMeasurementId());

						if (list != null && list.size() > 0) {
							int ASMeasurementDetailId=list.get(0).getASMeasurementDetailId();
							Intent intent = new Intent(getActivity(), ActivityUpdateData.class);
							intent.putExtra("isUpdatedRecord",true);
							intent.putExtra("id", ASMeasurementDetailId);
							intent.putExtra("orientation", 0);
							intent.putExtra("measurementSource", asMeasurement.getSource());
							// Request code ACTIVITY_SENSOR_UPDATE_RECORD is matched in
							// onActivityResult, which reloads the table when the editor returns
							// RESULT_OK.
							startActivityForResult(intent,RequestIdentifier.ACTIVITY_SENSOR_UPDATE_RECORD);
						}						
					}
				  	
				}else if(deviceID==Enumeration.HealthCoachDeviceId.SAS75.getValue()){
					// SAS75 records open the same editor as manual entries without a PC or WE
					// source.
					ArrayList<ASMeasurementDetail> list = activityDataHelper.getAllMeasurementDetailsByASMeasurementMasterId(asMeasurement.getASMeasurementId());

					if (list != null && list.size() > 0) {
						int ASMeasurementDetailId=list.get(0).getASMeasurementDetailId();
						Intent intent = new Intent(getActivity(), ActivityUpdateData.class);
						intent.putExtra("isUpdatedRecord",true);
						intent.putExtra("id", ASMeasurementDetailId);
						intent.putExtra("orientation", 0);
						intent.putExtra("measurementSource", asMeasurement.getSource());
						startActivityForResult(intent,RequestIdentifier.ACTIVITY_SENSOR_UPDATE_RECORD);
					}
				}else if(deviceID==(Enumeration.Device.AS50.getValue())){
					// AS50 records open the listing by master id; taps on any other device id are
					// ignored.
					Intent intent = new Intent(getActivity(), AS50DataListingPortrait.class);
					intent.putExtra("id", asMeasurement.getASMeasurementId());
					startActivity(intent);
				}
				
				
				
				
				
			

			}
		});

		// The first load waits one second after the view is created.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				ActivityTableDataTask task = new ActivityTableDataTask();
				// A false status means onPostExecute will not request a sync upload after this
				// load.
				Boolean[] status={false};
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, status);

			}
		}, 1000);

		return activityDataFragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			Utilities.setLocale(Constants.LANGUAGE, getActivity());

			// Any of three flags triggers a relabel and reload, but only two are cleared here, so
			// while isDateTimeFormatChange stays set every resume reloads.
			if (Constants.isActivityDataFragmentUpdate || Constants.isActivityRecordAddedOrUpdated || Constants.isDateTimeFormatChange) {
				updateView();
				Constants.isActivityRecordAddedOrUpdated = false;
				Constants.isActivityDataFragmentUpdate = false;
				mHandler.postDelayed(new Runnable() {
					public void run() {
						ActivityTableDataTask task = new ActivityTableDataTask();
						Boolean[] status={false};
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, status);

					}
				}, 1000);

			}
			
			// Resume can run with the helper still null, so it is created here before any later
			// load uses it.
			if (activityDataHelper == null) {
				activityDataHelper = new ActivitySensorDataHelper(getActivity());
			}
		}		
		// Registering here and unregistering in onPause limits the @Subscribe handlers to the time
		// the fragment is resumed.
		BleApi.getNotificationInstance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		BleApi.getNotificationInstance().unregister(this);		
	}

	@Subscribe
	public void onUpdateDataTable(UpdateActivityDataTableEvent event) {
		// Events may be delivered off the main thread, and an AsyncTask must be executed from the
		// main thread, so the reload is moved there.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ActivityTableDataTask task = new ActivityTableDataTask();
				Boolean[] status={false};
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, status);
				Constants.isActivityRecordAddedOrUpdated = false;
			}
		});
	}
	
	@Subscribe
	public void onUpdateDataTableHeader(UpdateDataTableHeaderEvent event) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Header labels are reset first, then a reload with status true follows one second
				// later, which lets onPostExecute request an upload.
				updateView();
				
				mHandler.postDelayed(new Runnable() {
					public void run() {
						ActivityTableDataTask task = new ActivityTableDataTask();
						Boolean[] status={true};
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, status);

					}
				}, 1000);

			}
		});
	}

	/**
	 * Each label is null-checked so the method can run before onCreateView has found them.
	 */
	public void updateView(){
		
		if (lblDate != null) {
			lblDate.setText(R.string.Datalist_lblDate);
		}
		
		if (lblTime != null) {
			lblTime.setText(R.string.Scale_DataEdit_Time);
		}
		
		if (lblSteps != null) {
			lblSteps.setText(R.string.lbl_Steps);
		}
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passed as the task's status, so a reload after an edit or add can also trigger the
		// upload.
		Boolean reload=true;
		// Both request codes get the same handling, but only when the result intent is non-null;
		// RESULT_OK without data does not reload.
		if (resultCode == Activity.RESULT_OK && requestCode == RequestIdentifier.ACTIVITY_SENSOR_UPDATE_RECORD) {
			if (data != null) {
				Constants.isActivityGraphNeedToUpdate=true;
				Constants.UPDATE_ACTIVITY_GUAGE=true;
				Constants.isActivityRecordAddedOrUpdated = false;
				ActivityTableDataTask activityTableDataTask = new ActivityTableDataTask();
				activityTableDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reload);
			}
		}else if( resultCode == Activity.RESULT_OK && requestCode == RequestIdentifier.ACTIVITY_SENSOR_ADD_RECORD){
			if (data != null) {
				Constants.isActivityGraphNeedToUpdate=true;
				Constants.UPDATE_ACTIVITY_GUAGE=true;
				Constants.isActivityRecordAddedOrUpdated = false;
				ActivityTableDataTask activityTableDataTask = new ActivityTableDataTask();
				activityTableDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reload);
			}
		}

	}
	
	/**
	 * Renders one row per measurement using scratch fields that are reused from row to row.
	 */
	private class DataListAdapter extends ArrayAdapter<ASMeasurement> {
		private LayoutInflater inflater = null;

		/**
		 * These scratch values carry over between getView calls, so a row whose date fails to
		 * parse keeps the previous row's steps and time as well.
		 */
		private Date activityDateTime = null;
		private String strSteps = "";
		private String strTime = "";
		private String temp = "";
		/**
		 * Row colours are resolved once here; construction happens in onCreateView, where
		 * getActivity is set.
		 */
		private int oddRowBackground = 0;
		private int evenRowBackground = 0;
		private List<ASMeasurement> data;

		public DataListAdapter(Context context, int textViewResourceId, List<ASMeasurement> data) {
			super(context, textViewResourceId, data);
			this.data = data;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			oddRowBackground = getActivity().getResources().getColor(R.color.datalist_odd_row_background);
			evenRowBackground = getActivity().getResources().getColor(R.color.datalist_even_row_background);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// data is the same list as listData, so positions match the click handler.
			ASMeasurement tempEntry = data.get(position);
			int color;
			// A recycled row view already carries its ViewHolder as tag, which skips inflating and
			// lookups.
			if (convertView == null) {
	
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.activity_sensor_data_portrait_list_item, null);
				holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
				holder.tvSteps = (TextView) convertView.findViewById(R.id.tvSteps);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				holder.tvTarget = (TextView) convertView.findViewById(R.id.tvTarget);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			try {

				// The stored date is read as yyyy-MM-dd and reformatted with Constants.DATE_FORMAT
				// in the default locale.
				dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				activityDateTime = dateFormat.parse(tempEntry.getMeasurementDate());
				dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
				activity_date = dateFormat.format(activityDateTime);

				temp = "" + tempEntry.getTotalSteps();
				if (temp != null && temp.length() > 0) {
					strSteps = temp;
				} else
					strSteps = "-";

				// The stored duration is divided by 60 before Utilities.convertMinutesIntoTime
				// gets it as minutes.
				temp = "" + tempEntry.getTotalDuration() / 60;
				if (temp != null && temp.length() > 0) {
					strTime = temp;
				} else
					strTime = "-";

			} catch (ParseException ex) {
				Log.e(TAG, "getView()", ex);
				log.error("getView() - ",ex);
			}
			// Rows alternate colours: positions 0, 2, 4 use oddRowBackground and 1, 3, 5 use
			// evenRowBackground.
			if (position % 2 == 0)
				color = oddRowBackground;
			else
				color = evenRowBackground;
			
			
			holder.tvDate.setBackgroundColor(color);
			holder.tvDate.setText(activity_date);
			
			
			if (strTime.equals("-")) {
				holder.tvTime.setText(strTime);
			}
					else
					{
						// Integer.parseInt requires strTime to be whole-number text.
						holder.tvTime.setText(Utilities.convertMinutesIntoTime(Integer.parseInt(strTime), true));
					}
			
			holder.tvTime.setBackgroundColor(color);
			if (strSteps.equals("-"))
				holder.tvSteps.setText(strSteps);
			
			else	
			holder.tvSteps.setText(String.format("%,.0f",Double.parseDouble(strSteps)));

			holder.tvSteps.setBackgroundColor(color);
			// Steps goals give totalSteps*100/goal, e.g. 7500 steps against 10000 gives 75; any
			// other unit uses calories times 100000 over the calorie goal, e.g. 2 against 4000
			// gives 50. A zero goal leaves percent at 0.
			int percent = 0;
			
			
			int goalUnit = tempEntry.getGoalUnit();
			if (goalUnit == Enumeration.GoalUnit.Steps.getValue()){
				if(tempEntry.getGoal() > 0){
					percent = (tempEntry.getTotalSteps()*100)/tempEntry.getGoal();
				}
				
			}
			else{
				if(tempEntry.getCalorieGoal() > 0){
					percent = (int)((tempEntry.getDailyCalConsumption()* 100 * 1000)/tempEntry.getCalorieGoal());
				}
			}
				
			// A zero calorie goal shows a dash, while a zero steps goal shows 0%.
			if (goalUnit == Enumeration.GoalUnit.Calories.getValue() && tempEntry.getCalorieGoal()==0){
				holder.tvTarget.setText("-");
			}
			else{
				holder.tvTarget.setText(String.format("%,.0f",Double.valueOf(percent))+"%");
			}
								
			holder.tvTarget.setBackgroundColor(color);
			return convertView;
		}
	}

	/**
	 * Caches a row view's four text cells so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public TextView tvDate;
		public TextView tvSteps;
		public TextView tvTarget;
		public TextView tvTime;
	}

	private class ActivityTableDataTask extends AsyncTask<Boolean, Void, ArrayList<ASMeasurement>> {
		/**
		 * Set from the first execute argument in doInBackground and read in onPostExecute to
		 * decide on the upload.
		 */
		Boolean status;
		@Override
		protected ArrayList<ASMeasurement> doInBackground(Boolean... params) {
			status=params[0];
			// Returns early when onPreExecute cancelled the task because the fragment had no view.
			if (isCancelled()) {
				return null;
			}
			return activityDataHelper.selectAllASMeasurementsByUserId(Constants.USER_ID);
		}

		@Override
		protected void onPostExecute(ArrayList<ASMeasurement> result) {
			
			if(progressBar!=null){
				progressBar.setVisibility(View.GONE);
			}
			
			// Replaced in place so the adapter keeps its reference, then notified.
			listData.clear();
			listData.addAll(result);
			adapter.notifyDataSetChanged();
			// Posting invalidateViews lets it run after the current change notification has been
			// handled.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					lstDataList.invalidateViews();
				}
			});

			// An upload is requested only when attached, not a guest, online and status is true;
			// the cast requires the host to be a TabbedActivity.
			if (getActivity() != null) {
				if (!Constants.IS_GUEST) {
					if (((TabbedActivity) getActivity()).haveInternet()) {
						if(status){
							((TabbedActivity) getActivity()).callSyncUploadRequest(getActivity());
						}
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// The progress bar is looked up again from the current root view before it is shown.
			if (activityDataFragment == null)
				cancel(true);
			else {
				progressBar = (ProgressBar) activityDataFragment.findViewById(R.id.progressBar);
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

}
