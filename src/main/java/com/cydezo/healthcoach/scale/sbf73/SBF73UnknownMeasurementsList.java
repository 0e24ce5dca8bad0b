/*
 * Shows the measurements a BLE scale holds that belong to no user, and lets the user assign the
 * checked ones to the current scale user or delete them. On open, if the device configuration
 * reports unknown measurements, the screen polls the scale and waits behind a progress dialog
 * until an UnknownMeasurementReceived event arrives; the event's data is wrapped into
 * ScaleMeasurement rows shown under one section header. Assigning and deleting work one
 * measurement at a time: each step sends one BLE command, and the next step starts only when the
 * matching bus event comes back. Every step changes the shared device configuration counts as it
 * goes, and a 60-second fallback dismisses the dialog if the scale never answers.
 */
package com.cydezo.healthcoach.scale.sbf73;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.dalnenor.bleapi.events.MeasurementReceived;
import com.dalnenor.bleapi.events.SBF73DeviceDisconnected;
import com.dalnenor.bleapi.events.ScaleBatteriesLow;
import com.dalnenor.bleapi.events.UnknownMeasurementDeleted;
import com.dalnenor.bleapi.events.UnknownMeasurementReceived;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class displays the list of measurements taken with BLE Scales that are
 * not assigned to any user.
 * From this screen, a user can assign measurements to the current user or delete them.
 *
 */
public class SBF73UnknownMeasurementsList extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Prefix for logcat lines and for the slf4j error messages.
	 */
	private static final String TAG = SBF73UnknownMeasurementsList.class.getSimpleName();
	
	private final Logger log = LoggerFactory.getLogger(SBF73UnknownMeasurementsList.class);
	
	private Button btnAssign;
	private Button btnDelete;
	
	private BleApi mBleApi = null;
	/**
	 * Rows on screen; this same list object is handed to ListAdapter, so removing items here
	 * changes the list view once notifyDataSetChanged runs. It stays empty until the first
	 * UnknownMeasurementReceived event.
	 */
	private ArrayList<ScaleMeasurement> unknownMeasurements = null;
	private List<String> sectionList = null;
	/**
	 * Raw measurements taken from the device configuration; formatMeasurement turns each entry
	 * into one ScaleMeasurement row.
	 */
	private List<com.obbetia.connect.healthmanager.core.json.ScaleMeasurement> scaleMeasurementList = null;
	/**
	 * Assignment queue, sorted newest first; an entry leaves it only when the scale confirms it
	 * with a MeasurementReceived event of the same timestamp.
	 */
	private List<ScaleMeasurement> measurementsToAssign = null;
	private List<ScaleMeasurement> measurementsToDelete = null;
	private SeparatedListAdapter separatedListAdapter;
	private ListAdapter unknownMeasurementListAdapter = null;
	private ListView unknownMeasurementListView = null;
	/**
	 * Newest checked measurement, kept aside because it is removed from measurementsToAssign
	 * during the run but is still needed for setUserWeight once the queue is empty.
	 */
	private ScaleMeasurement measurementToSaveOnScaleForUserIdentification = null;
	/**
	 * True only during a delete run; it decides whether an UnknownMeasurementDeleted event moves
	 * on to the next deletion.
	 */
	private boolean deleteMode = false;
	private ProgressDialog progressDialog = null;
	private SharedPreferences scaleBatteriesSharedPreferences = null;
	private TimerTask timerTask = null;
	private Timer timer = null;
	/**
	 * Created on the thread that builds the activity, so every delayed BLE command and the timeout
	 * runnable run on the main thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Fallback posted for 60000 ms whenever the dialog is shown; it stops polling and closes the
	 * non-cancelable dialog if the scale never replies. Each path that finishes normally removes
	 * it first.
	 */
	private Runnable hideProgressBarOnRequestTimeOut = new Runnable() 
	{
		@Override
		public void run() 
		{
			stopTimer();
			if(progressDialog !=null && progressDialog.isShowing()) progressDialog.dismiss();			 		    
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout and views must exist before any findViewById call below.
		setContentView(R.layout.activity_sbf72_unknown_measurements_screen);
		
		scaleBatteriesSharedPreferences = getSharedPreferences("ScaleBatteriesPreferences", 0);

		btnAssign = (Button) findViewById(R.id.btnMeasurementAssign);
		btnDelete = (Button) findViewById(R.id.btnMeasurementDelete);
		
		btnAssign.setOnClickListener(this);
		// Both buttons start disabled and grey; they become active only once a row is checked in
		// the item click handler.
		btnAssign.setEnabled(false);
		btnAssign.setTextColor(getResources().getColor(android.R.color.darker_gray));
		
		btnDelete.setOnClickListener(this);
		btnDelete.setEnabled(false);
		btnDelete.setTextColor(getResources().getColor(android.R.color.darker_gray));
		
		try {
			mBleApi = BleApi.getInstance(getApplicationContext());
			/** Request the unknown measurements from the scale if there are any **/
			if(Constants.SBF73DeviceConfiguration.getUnknownMeasurementCounts()>0){
				// Data transfer mode is switched before polling starts, so the
				// getUnknownMeasurements requests from the timer run in that mode.
				mBleApi.setScaleDataTransferMode(1);
				startTimer();
				// The dialog is created once and reused; it is not cancelable, so only an event,
				// the timeout or a disconnect closes it.
				if (null == progressDialog) {
					progressDialog = new ProgressDialog(SBF73UnknownMeasurementsList.this);
					progressDialog.setTitle("");
					progressDialog.setCancelable(false);
					progressDialog.setMessage(getString(R.string.login_dialog_desc));
				}
				
				progressDialog.show();
				mHandler.postDelayed(hideProgressBarOnRequestTimeOut, 60000L);
			}
		} catch (BleNotEnableException e) {
			log.error(TAG + "Ble feature is not enabled.", e);
			e.printStackTrace();
		} catch (BleNotSupportedException e) {
			log.error(TAG + "Ble feature is not enabled.", e);
			e.printStackTrace();
		}
		
		unknownMeasurements = new ArrayList<ScaleMeasurement>();
		unknownMeasurementListView = (ListView) findViewById(R.id.measurementListView);
		// Clicks toggle a row's checked flag and then recount every checked row to set the
		// buttons. The list position is shifted by one because position 0 is the header: tapping
		// position 3 toggles index 2.
		unknownMeasurementListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int choiceCount = 0;
				for(int i=0; i<unknownMeasurements.size(); i++) {
					ScaleMeasurement measurement = unknownMeasurements.get(i);
					// position 0 is the section header
					if((position-1) == i) {
						if(!measurement.isChecked()) {
							measurement.setChecked(true);
						} else {
							measurement.setChecked(false);
						}
					}
					if(measurement.isChecked()) {
						choiceCount += 1;
					}
				}
				
				// Delete needs only one checked row, but Assign is also enabled only when the
				// current scale user has a uuid above zero, so nothing can be assigned without a
				// known user.
				if(choiceCount > 0) {
					btnDelete.setEnabled(true);
					btnDelete.setTextColor(getResources().getColor(android.R.color.white));
					
					if(Constants.currentSBF73User.getUuid()>0){
						btnAssign.setEnabled(true);
						btnAssign.setTextColor(getResources().getColor(android.R.color.white));	
					}
					
				} else {
					btnDelete.setEnabled(false);
					btnDelete.setTextColor(getResources().getColor(android.R.color.darker_gray));
					
					btnAssign.setEnabled(false);
					btnAssign.setTextColor(getResources().getColor(android.R.color.darker_gray));
				}
				
				runOnUiThread(new Runnable() {
					public void run() {
						unknownMeasurementListAdapter.notifyDataSetChanged();
						separatedListAdapter.notifyDataSetChanged();
					}
				});
				
				Log.i(TAG, "" + unknownMeasurements.get((position-1)).getWeight());

			}
		});
		
		displayToolbar();
	}
	
	/**
	 * This function configures and displays toolbar for the screen:
	 * This function makes visibility of toolbar and any icons as per the requirement
	 * and sets title for toolbar. 
	 */
	private void displayToolbar() {
		
		// Shows the shared toolbar with an empty title and hides its info icon.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle("");
		
		ImageView btnInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
		btnInfo.setVisibility(View.GONE);
		TextView tvSave=(TextView) toolbar.findViewById(R.id.tvSave);
		
	}
	
	@Override
	public void onClick(View v) {
		// Dispatches on the id of the clicked view; clicks from other views fall through and do
		// nothing.
		switch (v.getId()) {
		case R.id.btnMeasurementAssign:
			assignMeasurements();
			break;

		case R.id.btnMeasurementDelete:
			deleteMeasurements();
			break;
		}
	}
	
	/**
	 * Collects the checked rows, sorts them newest first, keeps the newest for setUserWeight and
	 * starts the chain with deleteAndAssignNext(0). Nothing happens when no user uuid is set or no
	 * row is checked.
	 */
	private void assignMeasurements() {
		if(Constants.currentSBF73User.getUuid()>0) {
		deleteMode = false;
		measurementsToAssign = new ArrayList<SBF73UnknownMeasurementsList.ScaleMeasurement>();
		for(int i=0; i<unknownMeasurements.size(); i++) {
			if(unknownMeasurements.get(i).isChecked()) {
				measurementsToAssign.add(unknownMeasurements.get(i));
			}
		}
		if(measurementsToAssign.size() > 0) {
			// Unlike deleteMeasurements, a new dialog is built here every time rather than reusing
			// the field.
			progressDialog = new ProgressDialog(SBF73UnknownMeasurementsList.this);
			progressDialog.setTitle("");
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.login_dialog_desc));
			progressDialog.show();
			mHandler.postDelayed(hideProgressBarOnRequestTimeOut, 60000L);
			Collections.sort(measurementsToAssign);
			measurementToSaveOnScaleForUserIdentification = measurementsToAssign.get(0);
			deleteAndAssignNext(0);
			
		}
	}
	}
	
	/**
	 * Drives assignment as a loop driven by events. With 0 it posts, after one second, an assign
	 * command for the head of the queue. With a nonzero timestamp from a MeasurementReceived event
	 * it finds the queued item whose timestamp, cast to int, matches; it deletes that item on the
	 * scale, lowers the counts and drops it from both lists, then either asks for the next item
	 * or, once the queue is empty, finishes.
	 */
	private void deleteAndAssignNext(int updatedTimeStamp) {
		if(updatedTimeStamp != 0) {
			for(int i=0; i<measurementsToAssign.size(); i++) {
				ScaleMeasurement measurement = measurementsToAssign.get(i);
				// The long timestamp is cast to int to compare with the int from the event; an
				// item is matched only if the two ints are equal.
				int timestamp = (int)measurement.getMeasurementTimeStamp();
				
				if(timestamp == updatedTimeStamp) {
					mBleApi.deleteUnknownMeasurement(measurement.getMeasurementId());
					// The global count and the matching entry in BleApi.allScaleList, found by
					// udid, are both lowered by one so other screens see the same number.
					Constants.SBF73DeviceConfiguration.setUnknownMeasurementCounts(Constants.SBF73DeviceConfiguration.getUnknownMeasurementCounts()-1);
					for (DeviceClientRelationship scale: BleApi.allScaleList) {
						if (scale.getUdid().equals(Constants.SBF73DeviceConfiguration.getUdid())) {
							scale.setUnknownMeasurementCounts(Constants.SBF73DeviceConfiguration.getUnknownMeasurementCounts());
							break;
						}
					}
					// Removing by index and then breaking right away keeps the loop from skipping
					// or passing the next element.
					measurementsToAssign.remove(i);
					unknownMeasurements.remove(measurement);
					break;
				}
			}
			
			// If no item matched, the queue is unchanged and the same head is sent again.
			if(measurementsToAssign.size() > 0) {
				deleteAndAssignNext(0);
			} else {
				// The newest measurement is sent as the user's weight one second later; it uses
				// the saved copy because the queue is empty by now.
				mHandler.postDelayed(new Runnable() {
				    public void run() {
				    	mBleApi.setUserWeight(Constants.currentSBF73User.getUuid(), 
								measurementToSaveOnScaleForUserIdentification.getWeight(), 
								measurementToSaveOnScaleForUserIdentification.getBodyFatPct(), 
								measurementToSaveOnScaleForUserIdentification.getMeasurementTimeStamp());
				    }
				}, 1000L);
	
				btnDelete.setEnabled(false);
				btnDelete.setTextColor(getResources().getColor(android.R.color.darker_gray));
				
				btnAssign.setEnabled(false);
				btnAssign.setTextColor(getResources().getColor(android.R.color.darker_gray));
				
				// The timeout is cancelled before the dialog is dismissed, so it cannot later stop
				// a timer started by another request.
				try
				{
					mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
				}catch(Exception ex){ex.printStackTrace();}
				runOnUiThread(new Runnable() {
					public void run() {
						unknownMeasurementListAdapter.notifyDataSetChanged();
						separatedListAdapter.notifyDataSetChanged();
					}
				});	
				
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		} else {
			// The one-second delay spaces BLE commands apart; the head is read inside the
			// runnable, so it reflects the queue when the command is sent.
			mHandler.postDelayed(new Runnable() {
			    public void run() {
			    	ScaleMeasurement measurement = measurementsToAssign.get(0);
			    	mBleApi.assignMeasurementToUser(Constants.currentSBF73User.getUuid(), 
							(int)measurement.getMeasurementTimeStamp(), 
							measurement.getWeight(), 
							measurement.getImpedances(),
							measurement.getMeasurementId());
			    }
			}, 1000L);
		}
	}
	
	/**
	 * Collects the checked rows and starts the delete chain; deleteMode lets each
	 * UnknownMeasurementDeleted event call deleteNext again.
	 */
	private void deleteMeasurements() {
		deleteMode = true;
		measurementsToDelete = new ArrayList<SBF73UnknownMeasurementsList.ScaleMeasurement>();
		for(int i=0; i<unknownMeasurements.size(); i++) {
			if(unknownMeasurements.get(i).isChecked()) {
				measurementsToDelete.add(unknownMeasurements.get(i));
			}
		}
		
		if(measurementsToDelete.size() > 0) {
			// Reuses the dialog from onCreate if there is one, otherwise builds it once.
			if (null == progressDialog) {
				progressDialog = new ProgressDialog(SBF73UnknownMeasurementsList.this);
				progressDialog.setTitle("");
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.login_dialog_desc));
				
			}
			progressDialog.show();
			mHandler.postDelayed(hideProgressBarOnRequestTimeOut, 60000L);
			deleteNext();
		}
	}
	
	/**
	 * Takes the head of the queue off both lists at once, sends its delete command one second
	 * later and lowers the counts right away, without waiting for confirmation. When the queue is
	 * empty it resets the buttons, cancels the timeout, refreshes the list and closes the dialog.
	 */
	private void deleteNext() {
		if(measurementsToDelete.size() > 0) {
			ScaleMeasurement measurement = measurementsToDelete.get(0);
			unknownMeasurements.remove(measurement);
			measurementsToDelete.remove(0);
			// The id is copied into a final local because the measurement is already out of both
			// lists when the delayed runnable runs.
			final int measurementId = measurement.getMeasurementId();
	
			mHandler.postDelayed(new Runnable() {
			    public void run() {
			    	mBleApi.deleteUnknownMeasurement(measurementId);
			    }
			}, 1000L);
			// The same count update as in the assign path: global configuration first, then the
			// matching scale in allScaleList.
			Constants.SBF73DeviceConfiguration.setUnknownMeasurementCounts(Constants.SBF73DeviceConfiguration.getUnknownMeasurementCounts()-1);
			for (DeviceClientRelationship scale: BleApi.allScaleList) {
				if (scale.getUdid().equals(Constants.SBF73DeviceConfiguration.getUdid())) {
					scale.setUnknownMeasurementCounts(Constants.SBF73DeviceConfiguration.getUnknownMeasurementCounts());
					break;
				}
			}
		} else {
			
			btnDelete.setEnabled(false);
			btnDelete.setTextColor(getResources().getColor(android.R.color.darker_gray));
			
			btnAssign.setEnabled(false);
			btnAssign.setTextColor(getResources().getColor(android.R.color.darker_gray));
			try
			{
				mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
			}catch(Exception ex)
			{}
			runOnUiThread(new Runnable() {
				public void run() {
					unknownMeasurementListAdapter.notifyDataSetChanged();
					separatedListAdapter.notifyDataSetChanged();
				}
			});	
			
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
		}	
	}

	/**
	 * function used to format measurement data
	 */
	public ArrayList<ScaleMeasurement> formatMeasurement() {
		
		ArrayList<ScaleMeasurement> scaleMeasurementList = new ArrayList<ScaleMeasurement>();
		
		DecimalFormat df = new DecimalFormat("#.#");
		
		for(int i=0 ; i<this.scaleMeasurementList.size(); i++){
			
			ScaleMeasurement scaleMeasurement = new ScaleMeasurement();
			
		
			SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			
			scaleMeasurement.setMeasurementId(this.scaleMeasurementList.get(i).getScaleMeasurementID());
			
			
			
			 try{
			 
				
				// The timestamp is read as milliseconds since the epoch by java.util.Date.
				Date date = new Date(this.scaleMeasurementList.get(i).getMeasurementTimeStamp());
				
				String outputDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault()).format(date);
				
				// The time pattern stays at this full date and time form unless TIME_FORMAT starts
				// with "24" (HH:mm, such as 14:05) or "12" (hh:mm a, such as 02:05 PM).
				SimpleDateFormat formatter= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					
				Date convertedDate = new Date(this.scaleMeasurementList.get(i).getMeasurementTimeStamp());					
				
				if (Constants.TIME_FORMAT.startsWith("24")) {
					formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
					
								
				} else if (Constants.TIME_FORMAT.startsWith("12")) {
					formatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());
					
				}
						
				scaleMeasurement.setMeasurementDate( outputDateFormat + " " + formatter.format(convertedDate));
			
			
			}catch(Exception e){Log.e(TAG, "setDateAndTime()", e);}
			
		
			// Only "Metric" and "Imperial" are handled; any other value leaves the formatted
			// weight null, which the row shows as the text "null".
			if(Constants.METRIC_FORMAT.equals("Metric")) {
			
				scaleMeasurement.setFormatedWeight(GewichtCalculations.getCulturedNo(this, this.scaleMeasurementList.get(i).getWeightKg()) + " " + getString(R.string.Unit_Kg));
				
			} else if (Constants.METRIC_FORMAT.equals("Imperial")) {
				
			
				// Kilograms are converted to pounds by multiplying by 2.20462, so 70 kg becomes
				// about 154.3 before getCulturedNo formats it.
				scaleMeasurement.setFormatedWeight(GewichtCalculations.getCulturedNo(this, this.scaleMeasurementList.get(i).getWeightKg() * 2.20462) + " " + getString(R.string.Unit_lb));	
			
			}
			
			// The raw kilogram value is kept apart from the display text because the assign path
			// sends it to the scale.
			scaleMeasurement.setWeight(this.scaleMeasurementList.get(i).getWeightKg());
			scaleMeasurement.setMeasurementTimeStamp(this.scaleMeasurementList.get(i).getMeasurementTimeStamp());
			scaleMeasurement.setImpedances(this.scaleMeasurementList.get(i).getImpedances());	
			scaleMeasurementList.add(scaleMeasurement);
				
		}
		
		return scaleMeasurementList;
	}
	
	
	/**
	 * Called by the Otto bus while the activity is registered. On disconnect the screen stops
	 * polling, cancels the timeout, closes the dialog, closes the selected scale settings and
	 * finishes.
	 */
	@Subscribe
	public void onDeviceDisconnected(SBF73DeviceDisconnected event) {
		runOnUiThread(new Runnable() {
            public void run() { 
            	try
    			{
    				stopTimer();
    				mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
    			}catch(Exception ex)
    			{
    			}
                if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                
                ApplicationMgmt.closeSbf73SelectedScaleSettings();
                finish();
            }
        });
	}
	
	@Subscribe
	public void onUnknownMeasurementReceived(UnknownMeasurementReceived event) {
		
		runOnUiThread(new Runnable() {
            public void run() {
			if (event.getCount() > 0) {
				stopTimer();
				// Reads the measurements stored in the shared configuration and sets the shared
				// count to their size, so the count matches what is listed.
				scaleMeasurementList = Constants.SBF73DeviceConfiguration.getUnknownMeasurements();
				Constants.SBF73DeviceConfiguration.setUnknownMeasurementCounts(Constants.SBF73DeviceConfiguration.getUnknownMeasurements().size());
				sectionList = new ArrayList<String>();
				sectionList.add(getResources().getString(R.string.lbl_UnknownMeasurements));
				// The adapters are rebuilt on every event and the row list is replaced, which
				// clears any checks made before.
				unknownMeasurements = formatMeasurement();
				unknownMeasurementListAdapter = new ListAdapter(SBF73UnknownMeasurementsList.this, R.layout.bf800_list_item, unknownMeasurements);
				separatedListAdapter = new SeparatedListAdapter(SBF73UnknownMeasurementsList.this);
				// There is only one section, so the list shows one header at position 0 and then
				// the rows, which the item click offset depends on.
				for(String section : sectionList) {
					separatedListAdapter.addSection(section, unknownMeasurementListAdapter);
				}
				unknownMeasurementListView.setAdapter(separatedListAdapter);
						
				runOnUiThread(new Runnable() {
					public void run() {
						unknownMeasurementListAdapter.notifyDataSetChanged();
						separatedListAdapter.notifyDataSetChanged();
					}
				});
				try
				{
					mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
				}catch(Exception ex){
				}
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
            }
		}});
	}
	
	@Subscribe
	public void onAssignMeasurementFromTimestamp(MeasurementReceived event) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (measurementsToAssign == null || measurementsToAssign.isEmpty()) {
					return;
				}
				try {
					int timestamp = event.getTimeStamp();
					deleteAndAssignNext(timestamp);
				} catch (Exception e) {
					deleteAndAssignNext(0);
				}
			}
		});
	}
	
	@Subscribe
	public void onUnknownMeasurementDeleted(UnknownMeasurementDeleted event) {
		runOnUiThread(new Runnable() {
			public void run() {
				if(deleteMode) {
					deleteNext();
				}
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// @Subscribe methods get bus events only between this registration and the unregistration
		// in onPause.
		BleApi.registerForNotifications(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		try
		{
			// The timeout is removed while paused, so a dialog left open cannot be closed by it
			// while the screen is in the background.
			mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
		}catch(Exception ex){}
		BleApi.unRegisterForNotifications(this);
	}
	
	@Override
	public void finish () {
		// Polling is stopped when the screen closes, whichever path called finish.
		super.finish();
		
		stopTimer();
		Constants.IS_NEW_TASK = true;
	}
	
	@Subscribe
	public void onScaleBatteriesLow(ScaleBatteriesLow event) {
		// The shared flag is set before the dialog is shown and cleared only when OK is pressed.
		Constants.isScaleBatteryDialogVisible = true;
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(SBF73UnknownMeasurementsList.this);
				builder.setTitle(R.string.Alert_Header);
				builder.setCancelable(false);
				builder.setMessage(R.string.Scale_Battery_Level_Low_Message);
				builder.setPositiveButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Constants.isScaleBatteryDialogVisible = false;
						if (null != scaleBatteriesSharedPreferences) {
							SharedPreferences.Editor editor = scaleBatteriesSharedPreferences.edit();
							// Records that the low-battery message was shown; commit writes it
							// synchronously.
							editor.putBoolean("ScaleBattriesMsgShowAlready", true);
							editor.commit();
						}
						dialog.dismiss();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Starts a timer that requests the unknown measurements from the scale
	 * immediately and then every 5 seconds.
	 */
	private void startTimer() {
	
			timerTask = new TimerTask() {
				@Override
				public void run() {
					mBleApi.getUnknownMeasurements();
				}
			};
	
			timer = new Timer();
			timer.scheduleAtFixedRate(timerTask, 0, 5000);
	}
		
	/**
	 * Cancels the task and the timer and clears both fields; calling it when nothing is scheduled
	 * does nothing, so the timeout, disconnect, data events and finish can each call it.
	 */
	private void stopTimer(){
		//stop the timer, if it's not already null
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	
		if(timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	/**
	 * One row of the list: values copied from a raw measurement plus the display strings and the
	 * checked flag set by the click handler.
	 */
	private class ScaleMeasurement implements Comparable<ScaleMeasurement> {
		
			private float weight;
			private float bodyFatPct;
			private long measurementTimeStamp;
			private int impedances;
			private int measurementId;
			private String measurementDate;
			/**
			 * Held in the model, not in the CheckBox, so the checked state survives view reuse and
			 * adapter refreshes.
			 */
			private boolean isChecked;
		
		/**
		 * Function used for get weight
		 * @return weight
		 */	
		public float getWeight() {
			return weight;
		}
		
		/**
		 * Function used for get body fat
		 * @return bodyFatPct
		 */	
		public float getBodyFatPct() {
			return bodyFatPct;
		}
		
		/**
		 * Function used for get time stamp
		 * @return measurementTimeStamp
		 */	
		public long getMeasurementTimeStamp() {
			return measurementTimeStamp;
		}
		
		private String formatedWeight;
		
		/**
		 * Function used for get formatted weight
		 * @return formatedWeight
		 */	
		public String getFormatedWeight() {
			return formatedWeight;
		}
		
		/**
		 * Function used for set formatted weight
		 * @param formatedWeight
		 */	
		public void setFormatedWeight(String formatedWeight) {
			this.formatedWeight = formatedWeight;
		}
		
		
		/**
		 * Function used for set weight
		 * @param weight
		 */	
		public void setWeight(float weight) {
			this.weight = weight;
		}
		
		/**
		 * Function used for set time stamp
		 * @param measurementTimeStamp
		 */	
		public void setMeasurementTimeStamp(long measurementTimeStamp) {
			this.measurementTimeStamp = measurementTimeStamp;
		}
		
		/**
		 * Function used for get impedances
		 * @return impedances
		 */	
		
		public int getImpedances() {
			return impedances;
		}
		
		/**
		 * Function used for set impedances
		 * @param impedances
		 */	
		
		public void setImpedances(int impedances) {
			this.impedances = impedances;
		}
		
		/**
		 * Function used for get measurementId
		 * @return measurementId
		 */	
		
		public int getMeasurementId() {
			return measurementId;
		}
		
		/**
		 * Function used for set measurementId
		 * @param measurementId
		 */	
		public void setMeasurementId(int measurementId) {
			this.measurementId = measurementId;
		}
		
		/**
		 * Function used for get measurementDate
		 * @return measurementDate
		 */	
		public String getMeasurementDate() {
			return measurementDate;
		}
		
		/**
		 * Function used for set measurementDate
		 * @param measurementDate
		 */	
		public void setMeasurementDate(String measurementDate) {
			this.measurementDate = measurementDate;
		}
		
		/**
		 * Function used for get isChecked
		 * @return isChecked
		 */	
		
		public boolean isChecked() {
			return isChecked;
		}
		
		/**
		 * Function used for set isChecked
		 * @param isChecked
		 */	
		
		public void setChecked(boolean isChecked) {
			this.isChecked = isChecked;
		}

		@Override
		public int compareTo(ScaleMeasurement another) {
			// Orders newest first: the other timestamp is compared with this one, so 200
			// against 100 gives a negative result and the 200 measurement sorts ahead. After the sort, the
			// first element of the list is always the most recent one.
			return Long.compare(another.getMeasurementTimeStamp(), getMeasurementTimeStamp());
		}
	}
	
	/**
	 * Flattens named sections into one list where each section takes one header position and then
	 * its items. Positions are found by walking sections in insertion order, which the
	 * LinkedHashMap keeps.
	 */
	private class SeparatedListAdapter extends BaseAdapter {

	    /**
	     * Sections in insertion order; addSection with a title already present replaces its
	     * adapter but adds a second header.
	     */
	    public final Map<String, ListAdapter> sections = new LinkedHashMap<String, ListAdapter>();
	    public final ArrayAdapter<String> headers;
	    public final static int TYPE_SECTION_HEADER = 0;

	    public SeparatedListAdapter(Context context) {
	        headers = new ArrayAdapter<String>(context, R.layout.list_header);
	    }

	    public void addSection(String section, ListAdapter adapter) {
	        headers.add(section);
	        sections.put(section, adapter);
	    }

	    /**
	     * Returns a two-element list of section index and item, an empty list for a header, and
	     * null past the end. With three rows, positions 1 to 3 give section 0 and rows 0 to 2.
	     */
	    public List<Object> getItem(int position) {
	    	List<Object> sectionAndItem = new ArrayList<Object>();
	    	int sectionnum = 0;
	        for (Object section : this.sections.keySet()) {
	            ListAdapter adapter = sections.get(section);
	            int size = adapter.getCount() + 1;

	            // check if position inside this section
	            if (position == 0)
	            	return sectionAndItem;
	            if (position < size) {
	        		sectionAndItem.add(Integer.valueOf(sectionnum));
	        		sectionAndItem.add(adapter.getItem(position - 1));
	            	return sectionAndItem;
	            }

	            // otherwise jump into next section
	            position -= size;
	            sectionnum++;
	        }
	        return null;
	    }

	    /**
	     * Three rows in one section give a count of 4.
	     */
	    public int getCount() {

	        // total together all sections, plus one for each section header
	        int total = 0;
	        for (ListAdapter adapter : this.sections.values())
	            total += adapter.getCount() + 1;
	        return total;
	    }

	    /**
	     * With one section whose adapter reports one view type, the total is 2: the header type
	     * plus the row type.
	     */
	    @Override
	    public int getViewTypeCount() {

	        // assume that headers count as one, then total all sections
	        int total = 1;
	        for (ListAdapter adapter : this.sections.values())
	            total += adapter.getViewTypeCount();
	        return total;
	    }

	    @Override
	    public int getItemViewType(int position) {
	        int type = 1;
	        for (Object section : this.sections.keySet()) {
	            ListAdapter adapter = sections.get(section);
	            int size = adapter.getCount() + 1;

	            // check if position inside this section
	            if (position == 0)
	            	return TYPE_SECTION_HEADER;
	            if (position < size)
	            	return type + adapter.getItemViewType(position - 1);

	            // otherwise jump into next section
	            position -= size;
	            type += adapter.getViewTypeCount();
	        }
	        return -1;
	    }

	    @Override
	    public boolean isEnabled(int position) {
	        // Headers cannot be selected, so they do not react to taps.
	        return (getItemViewType(position) != TYPE_SECTION_HEADER);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        int sectionnum = 0;
	        for (Object section : this.sections.keySet()) {
	            ListAdapter adapter = sections.get(section);
	            int size = adapter.getCount() + 1;

	            // check if position inside this section
	            if (position == 0)
	            	return headers.getView(sectionnum, convertView, parent);
	            if (position < size)
	            	return adapter.getView(sectionnum, position - 1, convertView, parent);

	            // otherwise jump into next section
	            position -= size;
	            sectionnum++;
	        }
	        return null;
	    }

	    @Override
	    public long getItemId(int position) {
	        // The flat position doubles as the id, so ids are not stable when the list changes.
	        return position;
	    }
	}
	
	/**
	 * Binds ScaleMeasurement rows to the bf800_list_item layout through a getView overload that
	 * takes a section index.
	 */
	private class ListAdapter extends ArrayAdapter<ScaleMeasurement> {
		
	    private LayoutInflater inflater;
	    private List<ScaleMeasurement> data;
	    
	    public ListAdapter (Context context, int textViewResourceId, List<ScaleMeasurement> data) {
	        super(context, textViewResourceId, data);
	        
	        this.data = data;
	        // The inflater comes from the enclosing activity's system services.
	        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    
	    public View getView(int section, int position, View convertView, ViewGroup parent) {
	        ScaleMeasurement measurement = data.get(position);
	        // A reused view is bound again from the model, which keeps recycled rows from showing
	        // stale values.
	        if(convertView == null) {
	            convertView = inflater.inflate(R.layout.bf800_list_item, null);  
	        }
	        
	        TextView measurementDate = (TextView)convertView.findViewById(R.id.tvMeasurementDate);
	        TextView weight = (TextView)convertView.findViewById(R.id.tvWeight);
	        CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.chkMeasurement);
	        measurementDate.setText(measurement.getMeasurementDate());
	        weight.setText("" + measurement.getFormatedWeight());
	        // The CheckBox only mirrors the model; taps change the model in the click handler and
	        // refresh the list.
	        checkBox.setChecked(measurement.isChecked());
	        
	        return convertView;
	    }
	}
}
