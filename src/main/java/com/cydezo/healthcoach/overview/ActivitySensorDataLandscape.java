/*
 * Shows a user's activity-sensor measurements as a landscape table and opens a detail or edit
 * screen when a row is tapped. ActivityTableDataTask reads every measurement for Constants.USER_ID
 * off the UI thread, then replaces the contents of listData, which DataListAdapter renders as
 * formatted rows. Bus events received between onResume and onPause trigger those reloads and drive
 * the AS-80 transfer dialog. The transfer handlers and the loading task share progressDialog and
 * isTransferring, so a reload does not hide the dialog mid-transfer. Rotating back to portrait
 * closes the screen.
 */
package com.cydezo.healthcoach.overview;

import com.cydezo.deviceClass.activity.ActivityUpdateData;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetia.connect.healthmanager.core.events.UpdateActivitySensorDataLandscapeTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateOtherScreenEvent;
import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.dalnenor.bleapi.events.AS80DeviceConnectedSuccessfully;
import com.dalnenor.bleapi.events.AS80DeviceDisconnected;
import com.cydezo.util.BaseActivityLandscape;
import com.cydezo.deviceClass.ble.BleApi;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains list of Activity data.
 */
public class ActivitySensorDataLandscape extends BaseActivityLandscape {

	private static final String TAG = ActivitySensorDataLandscape.class.getSimpleName();
	private final Logger log = LoggerFactory.getLogger(ActivitySensorDataLandscape.class);
	
	private TextView lbl_date;
	private TextView lbl_excersise;
	private TextView lbl_steps;
	private TextView lbl_distance;
	private TextView lbl_calories;
	private TextView lbl_BMR;

	/**
	 * Shared by the loading task and the AS-80 transfer handlers; it is created lazily by
	 * whichever of them runs first and then reused.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * True from an AS-80 connect until its disconnect; while set, onPostExecute leaves the dialog
	 * showing.
	 */
	private boolean isTransferring = false;
	private ActivitySensorDataHelper activitySensorDataHelper = null;
	private ListView lstDataList = null;
	private DataListAdapter adapter = null;
	/**
	 * The same list object is handed to the adapter, so the task refreshes rows by mutating it in
	 * place rather than replacing it.
	 */
	private List<ASMeasurement> listData = new ArrayList<ASMeasurement>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sensor_data_landscape);
		// full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Lets the device rotate freely; a turn to portrait then reaches onConfigurationChanged,
		// which closes this screen.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		Utilities.setLocale(Constants.LANGUAGE, this);
		
		// onResume recreates this helper only if it is null, so the background task always has one
		// to query.
		activitySensorDataHelper = new ActivitySensorDataHelper(getApplicationContext());
		
		lbl_date = (TextView) findViewById(R.id.tvDate);
        lbl_excersise = (TextView) findViewById(R.id.tvExcersise);
        lbl_steps = (TextView) findViewById(R.id.tvSteps);
        lbl_distance = (TextView) findViewById(R.id.tvDistance);
        lbl_calories = (TextView) findViewById(R.id.tvCalories);
        lbl_BMR = (TextView) findViewById(R.id.tvBMR);
        
        lstDataList = (ListView)findViewById(R.id.lstActivityLandscape);
		// The adapter inflates its own row layout in getView, so the resource id passed here only
		// feeds the ArrayAdapter constructor.
		adapter = new DataListAdapter(this, R.layout.activity_sensor_data_landscape_list_item, listData);
		lstDataList.setAdapter(adapter);
		
		lstDataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View v, int p, long id) {
            	// The position p indexes listData directly, so clicks map to the row most recently
            	// loaded by onPostExecute.
            	ASMeasurement asMeasurement = listData.get(p);
            	
            	// Shared with onAS80DeviceConnected, which builds its progress dialog on
            	// Constants.activityContext.
            	Constants.activityContext = ActivitySensorDataLandscape.this;
            	Constants.IS_NEW_TASK = true;			
            	
            	// substring(0, 2) needs a source of at least two characters and compares only its
            	// prefix, e.g. "WE..." matches "WE".
            	String source = asMeasurement.getSource().substring(0, 2);
            	int deviceId = asMeasurement.getDeviceId();

            	// records without a device id
            	if(deviceId == 0) {
            		// Manual records whose source starts with PC or WE open the AS50 listing for
            		// the whole measurement; other records without a device id open the
            		// single-record editor.
            		if(source.equals("PC") || source.equals("WE")) {
            			Intent intent = new Intent(ActivitySensorDataLandscape.this, AS50DataListingLandscape.class);
            			intent.putExtra("id", asMeasurement.getASMeasurementId());
            			startActivity(intent);
            		}
            		else {
            			List<ASMeasurementDetail> measurementDetailList = activitySensorDataHelper.getAllMeasurementDetailsByASMeasurementMasterId(asMeasurement.getASMeasurementId());
            			
            			// The editor is keyed by the first detail row, so at least one detail must
            			// exist for this master id.
            			int asMeasurementDetailId = measurementDetailList.get(0).getASMeasurementDetailId();

                        Intent intent = new Intent(ActivitySensorDataLandscape.this, ActivityUpdateData.class);
                        intent.putExtra("isUpdatedRecord", true);
                        intent.putExtra("id", asMeasurementDetailId);
                        intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        intent.putExtra("measurementSource", asMeasurement.getSource());
                        // Request code ACTIVITY_SENSOR_UPDATE_RECORD must match the check in
                        // onActivityResult, otherwise the table is not reloaded after an edit.
                        startActivityForResult(intent, RequestIdentifier.ACTIVITY_SENSOR_UPDATE_RECORD);
            		}
            	}
            	else if(deviceId == Enumeration.HealthCoachDeviceId.SAS75.getValue()) {
            		// SAS75 records take the same editor path as the manual records above; device
            		// ids that match no branch do nothing on tap.
            		List<ASMeasurementDetail> measurementDetailList = activitySensorDataHelper.getAllMeasurementDetailsByASMeasurementMasterId(asMeasurement.getASMeasurementId());
        			
        			int asMeasurementDetailId = measurementDetailList.get(0).getASMeasurementDetailId();

                    Intent intent = new Intent(ActivitySensorDataLandscape.this, ActivityUpdateData.class);
                    intent.putExtra("isUpdatedRecord", true);
                    intent.putExtra("id", asMeasurementDetailId);
                    intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    intent.putExtra("measurementSource", asMeasurement.getSource());
                    startActivityForResult(intent, RequestIdentifier.ACTIVITY_SENSOR_UPDATE_RECORD);
            	}
        		else if(deviceId == Enumeration.Device.AS50.getValue()) {
        			Intent intent = new Intent(ActivitySensorDataLandscape.this, AS50DataListingLandscape.class);
        			intent.putExtra("id", asMeasurement.getASMeasurementId());
        			startActivity(intent);
        		}
            }
		});
		
		// Initial load; because an AsyncTask instance can run only once, every reload in this
		// class creates a new task.
		new ActivityTableDataTask().executeOnExecutor(ActivityTableDataTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the stored app language before closing, for whichever screen is shown next.
		Utilities.setLocale(Constants.LANGUAGE, this);
		Constants.IS_NEW_TASK = true;
		// Any configuration change closes this screen, but finish() below only completes in a
		// portrait orientation, so turning back to landscape leaves it open.
		finish();
	}
	
	@Override
    public void finish() {
		// In landscape orientation the finish request is ignored, keeping the landscape table on
		// screen.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
        	super.finish();
        }
    }

	/**
	 * Rewrites the header texts from resources so that they follow the current locale; called on
	 * resume and when another screen reports a change.
	 */
	private void updateView() {
		lbl_date.setText(R.string.Datalist_lblDate);
		lbl_excersise.setText(R.string.ActivityDataList_Time);
		lbl_steps.setText(R.string.lbl_Steps);
		lbl_distance.setText(R.string.ActivityDataList_Distance);
		lbl_calories.setText(R.string.lbl_Calories);
		lbl_BMR.setText(R.string.ActivityDataList_BMR);
	}
	
	@Subscribe
	public void onUpdateLandscapeDataTable(UpdateOtherScreenEvent updateTableEvent) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				updateView();
				new ActivityTableDataTask().executeOnExecutor(ActivityTableDataTask.THREAD_POOL_EXECUTOR);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateView();
		if(activitySensorDataHelper == null) {
			activitySensorDataHelper = new ActivitySensorDataHelper(getApplicationContext());
		}
		
		// Subscribe methods here receive events only while the screen is resumed; onPause removes
		// the registration.
		BleApi.getNotificationInstance().register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		BleApi.getNotificationInstance().unregister(this);
	}

	@Override
	protected void onDestroy() {
		// Dismissing before destruction keeps a visible dialog from outliving its window.
		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Reloads the table after a record was updated
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
        // A reload happens only when the editor returned RESULT_OK with a non-null result intent
        // under the same request code used in onItemClick.
        if(resultCode == RESULT_OK && requestCode == RequestIdentifier.ACTIVITY_SENSOR_UPDATE_RECORD) {
        	if(data != null) {
        		// These global flags tell other screens that their activity data or graph must be
        		// refreshed.
        		Constants.isActivityRecordAddedOrUpdated = true;
        		Constants.isActivityGraphNeedToUpdate = true;
        		
        		new ActivityTableDataTask().executeOnExecutor(ActivityTableDataTask.THREAD_POOL_EXECUTOR);
        	}
        }
	}
	
	/**
	 * This method is Call when Manual/Automatic record Added 
	 */
	@Subscribe
	 public void onUpdateDataTable(UpdateActivitySensorDataLandscapeTableEvent data) {
		 // Runs on the UI thread so that the AsyncTask is started there; it also flags the
		 // landscape graph for refresh.
		 runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Constants.isActivityRecordAddedOrUpdated = true;
				Constants.isActivityLandscapeGraphNeedToUpdate = true;
				new ActivityTableDataTask().executeOnExecutor(ActivityTableDataTask.THREAD_POOL_EXECUTOR);
			}
		});
	}

	/**
	 * This method is Call when AS-80 is connected in Foreground Activity
	 */
	@Subscribe
	public void onAS80DeviceConnected(AS80DeviceConnectedSuccessfully data) {
		runOnUiThread(new Runnable() {						
			@Override
			public void run() {
				if(progressDialog == null) {
					// The dialog is built on Constants.activityContext rather than this activity;
					// the loading task reuses this same dialog if it already exists.
					progressDialog = new ProgressDialog(Constants.activityContext);
				}
				progressDialog.setMessage(getString(R.string.BM85_DataTransfer));
				progressDialog.setCancelable(false);
				
				// Locking landscape keeps rotation from reaching onConfigurationChanged and
				// closing the screen while data is being transferred.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				// Set before the dialog shows so that any reload finishing meanwhile leaves the
				// dialog up.
				isTransferring = true;
		    	if(!progressDialog.isShowing()) {
		    		progressDialog.show();
		    	}
		    	
		    	if (mBleApi != null) {
		    		// Scanning is paused for the length of the transfer and restarted by the
		    		// disconnect handler.
		    		mBleApi.stopScanning();
		    	}
			}
		});
	}
	
	/**
	 * This method is Call when AS-80 is disconnected in Foreground Activity
	 */
	@Subscribe
	public void onAS80DeviceDisconnected(AS80DeviceDisconnected data) {
		runOnUiThread(new Runnable() {						
			@Override
			public void run() {
				isTransferring = false;
				// The reload, orientation release and rescan happen only if the transfer dialog is
				// still showing; otherwise this handler just clears isTransferring.
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					
					Constants.isActivityRecordAddedOrUpdated = true;
					Constants.isActivityLandscapeGraphNeedToUpdate = true;
					
					new ActivityTableDataTask().executeOnExecutor(ActivityTableDataTask.THREAD_POOL_EXECUTOR);
					
					// Returns rotation to the sensor, so turning to portrait can again close the
					// screen.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					
					if (mBleApi != null) {
			    		mBleApi.startScanning();
			    	}
				}
			}
		});
	}
	
	/**
	 * Turns each ASMeasurement into one table row of date, duration, steps, distance, goal
	 * percentage, calories and BMR, striping row backgrounds.
	 */
	private class DataListAdapter extends ArrayAdapter<ASMeasurement> {
		private LayoutInflater inflater = null;
		private List<ASMeasurement> data;
		private String activityDate = null;
		private SimpleDateFormat dateFormat = null;
		private Date activityDateTime = null;

		private DecimalFormatSymbols decimalFormatSymbols;
		private DecimalFormat decimalFormatForDecimalNumbers = null;
		private DecimalFormat decimalFormatForWholeNumbers = null;

		private String strTotalSteps;
		private String strDistanceKm;
		private String strExerciseTime;
		private String strCalories;
		private String strBMR;
		private String strTarget;

		private String temp;
		private int oddRowBackground = 0;
		private int evenRowBackground = 0;
		private int color;

		public DataListAdapter(Context context, int textViewResourceId, List<ASMeasurement> data) {
			super(context, textViewResourceId, data);
			
			this.data = data;

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Grouping and decimal separators follow the device locale, e.g. 1234.5 shows as
			// 1,234.5 in English and 1.234,5 in German.
			decimalFormatSymbols = new DecimalFormatSymbols(Locale.getDefault());
			decimalFormatForDecimalNumbers = new DecimalFormat("#,##0.00");
			decimalFormatForDecimalNumbers.setDecimalFormatSymbols(decimalFormatSymbols);
			decimalFormatForDecimalNumbers.setMaximumFractionDigits(2);
			decimalFormatForDecimalNumbers.setMinimumFractionDigits(1);
			// FLOOR truncates instead of rounding, and at least one decimal is kept: 3.456 shows
			// as 3.45, 3.0 as 3.0, 2.999 as 2.99.
			decimalFormatForDecimalNumbers.setRoundingMode(RoundingMode.FLOOR);

			decimalFormatForWholeNumbers = new DecimalFormat("#,##0");
			decimalFormatForWholeNumbers.setDecimalFormatSymbols(decimalFormatSymbols);

			oddRowBackground = getResources().getColor(R.color.datalist_odd_row_background);
			evenRowBackground = getResources().getColor(R.color.datalist_even_row_background);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			ViewHolder viewHolder;
			// The row data is looked up before the recycling check, so a recycled view is refilled
			// from the current position.
			final ASMeasurement asMeasurement = data.get(position);
			if (convertView == null) {
				// 1. Create a ViewHolder
				viewHolder = new ViewHolder();

				// 2. Inflate the layout
				v = inflater.inflate(R.layout.activity_sensor_data_landscape_list_item, null);
				viewHolder.tvDate = (TextView) v.findViewById(R.id.tvDate);
				viewHolder.tvExcersise = (TextView) v.findViewById(R.id.tvExcersise);
				viewHolder.tvSteps = (TextView) v.findViewById(R.id.tvSteps);
				viewHolder.tvDistance = (TextView) v.findViewById(R.id.tvDistance);
				viewHolder.tvTarget = (TextView) v.findViewById(R.id.tvTarget);
				viewHolder.tvCalories = (TextView) v.findViewById(R.id.tvCalories);
				viewHolder.tvBMR = (TextView) v.findViewById(R.id.tvBMR);

				// 3. Store the holder with the view.
				v.setTag(viewHolder);
			} 
			else {
				// 4. Use the ViewHolder which is stored with the view.
				viewHolder = (ViewHolder) convertView.getTag();
			}

			try {
				// DATE
				dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				activityDate = asMeasurement.getMeasurementDate();
				// Stored dates are expected as yyyy-MM-dd; a parse failure jumps to the catch, and
				// the row keeps whatever text its view already held.
				activityDateTime = dateFormat.parse(activityDate);
				dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
				activityDate = dateFormat.format(activityDateTime);

				// TOTAL STEPS
				temp = decimalFormatForWholeNumbers.format(asMeasurement.getTotalSteps());
				if (temp != null && temp.length() > 0) {
					strTotalSteps = temp;
				} else {
					strTotalSteps = "-";
				}

				// DISTANCE KM
				if (Constants.METRIC_FORMAT.equals("Metric")) {
					// Both units end up in strDistanceKm; the unit follows the global
					// METRIC_FORMAT setting.
					temp = "" + decimalFormatForDecimalNumbers.format(asMeasurement.getTotalDistanceKm());
				} else {
					temp = "" + decimalFormatForDecimalNumbers.format(asMeasurement.getTotalDistanceMiles());
				}
				if (temp != null && temp.length() > 0) {
					strDistanceKm = temp;
				} else {
					strDistanceKm = "-";
				}

				// DURATION
				temp = "" + asMeasurement.getTotalDuration() / 60;
				if (temp != null && temp.length() > 0) {
					strExerciseTime = temp;
				} else {
					strExerciseTime = "-";
				}

				// CALORIE_GOAL_TYPE
				int calType = asMeasurement.getGoalUnit();
				int target;
				// For step goals the percentage is integer arithmetic, e.g. 7,543 steps of a
				// 10,000 goal gives 754300 / 10000 = 75.
				if (calType == Enumeration.GoalUnit.Steps.getValue()) {
					// TARGET
					if (asMeasurement.getGoal() > 0) {
						target = (asMeasurement.getTotalSteps() * 100) / asMeasurement.getGoal();
					} else {
						target = 0;
					}
				} else {
					// CALORIE_GOAL
					if (asMeasurement.getCalorieGoal() > 0) {
						// Daily consumption is scaled by 1000 as for the calories column, e.g. 1.8
						// with a 2,000 goal gives 1.8 × 100000 / 2000 = 90, and the cast drops any
						// fraction.
						target = (int) ((asMeasurement.getDailyCalConsumption() * 100.00 * 1000.00) / asMeasurement.getCalorieGoal());
					} else {
						target = 0;
					}
				}

				// Only a calorie goal of zero shows a dash; a step goal of zero shows 0%.
				if (calType == Enumeration.GoalUnit.Calories.getValue() && asMeasurement.getCalorieGoal() == 0) {
					strTarget = "-";
				} else {
					strTarget = decimalFormatForWholeNumbers.format(target) + "%";
				}

				// CALORIE
				temp = decimalFormatForWholeNumbers.format(asMeasurement.getDailyCalConsumption() * 1000.00);
				if (temp != null && temp.length() > 0.00) {
					strCalories = temp;
				} else {
					strCalories = "-";
				}

				// BMR
				temp = decimalFormatForWholeNumbers.format(asMeasurement.getBMR());
				if (temp != null && temp.length() > 0) {
					strBMR = temp;
				} else {
					strBMR = "-";
				}

				// Compute what color to be used for the table row background
				if (position % 2 != 0) {
					color = evenRowBackground;
				} else {
					color = oddRowBackground;
				}

				viewHolder.tvDate.setBackgroundColor(color);
				viewHolder.tvDate.setText(activityDate);
				
				if (strExerciseTime.equals("-")) {
					viewHolder.tvExcersise.setText(strExerciseTime);
				} else {
					// A dash is passed through unchanged; otherwise the minute count is formatted
					// as a time text.
					viewHolder.tvExcersise.setText(Utilities.convertMinutesIntoTime(Integer.parseInt(strExerciseTime), true));
				}
				viewHolder.tvExcersise.setBackgroundColor(color);

				if (strTotalSteps.equals("-")) {
					viewHolder.tvSteps.setText(strTotalSteps);
				} else {
					viewHolder.tvSteps.setText(strTotalSteps);
				}
				viewHolder.tvSteps.setBackgroundColor(color);

				if (strDistanceKm.equals("-")) {
					viewHolder.tvDistance.setText(strDistanceKm);
				} else {
					viewHolder.tvDistance.setText(strDistanceKm);
				}
				viewHolder.tvDistance.setBackgroundColor(color);

				viewHolder.tvTarget.setText(strTarget);
				viewHolder.tvTarget.setBackgroundColor(color);

				if (strCalories.equals("-")) {
					viewHolder.tvCalories.setText(strCalories);
				} else {
					viewHolder.tvCalories.setText(strCalories);
				}
				viewHolder.tvCalories.setBackgroundColor(color);

				if (strBMR.equals("-")) {
					viewHolder.tvBMR.setText(strBMR);
				} else {
					viewHolder.tvBMR.setText(strBMR);
				}
				viewHolder.tvBMR.setBackgroundColor(color);
			} 
			catch (Exception e) {
				// Any failure while formatting is logged to both logcat and the file logger, and
				// the view is still returned so the list keeps drawing.
				Log.e(TAG, "generateTable()", e);
				log.error("generateTable() - ", e);
			}

			return v;
		}
	}

	/**
	 * Caches a row's seven cells in the view's tag so that recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public TextView tvDate;
		public TextView tvExcersise;
		public TextView tvSteps;
		public TextView tvDistance;
		public TextView tvTarget;
		public TextView tvCalories;
		public TextView tvBMR;
	}

	/**
	 * This async class is use for fetch activity data from database into list
	 */
	private class ActivityTableDataTask extends AsyncTask<Void, Void, ArrayList<ASMeasurement>> {		
		/**
		 * Runs on the UI thread after the query, and is the only place that swaps the contents of
		 * the shared list before notifying the adapter.
		 */
		@Override 
	    protected void onPostExecute(ArrayList<ASMeasurement> data) {
			// Assumes onPreExecute already created the dialog, which it always does before this
			// runs. During a transfer the dialog stays up for the disconnect handler.
			if(progressDialog.isShowing() && !isTransferring) {
				progressDialog.dismiss();
			}
			listData.clear();
			listData.addAll(data);
			adapter.notifyDataSetChanged();
	    }

		@Override
		protected void onPreExecute() {
			// Reuses the transfer dialog if one exists, so its message changes to the loading
			// text.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(ActivitySensorDataLandscape.this);
			}

			progressDialog.setMessage(getResources().getString(R.string.login_dialog_desc));
			progressDialog.show();
		}

		@Override
		protected ArrayList<ASMeasurement> doInBackground(Void... param) {
			// Runs on a pool thread; because THREAD_POOL_EXECUTOR is used, several reloads can be
			// in flight and the last to finish sets the list.
			return activitySensorDataHelper.selectAllASMeasurementsByUserId(Constants.USER_ID);
		}
	}	
}
