package com.cydezo.healthcoach.overview;

import com.cydezo.deviceClass.sleep.SleepUpdateData;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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

import com.obbetia.connect.healthmanager.core.events.UpdateOtherScreenEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateSleepDataLandscapeTableEvent;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.dalnenor.bleapi.events.AS80DeviceConnectedSuccessfully;
import com.dalnenor.bleapi.events.AS80DeviceDisconnected;
import com.cydezo.util.BaseActivityLandscape;
import com.cydezo.deviceClass.ble.BleApi;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class SleepDataListLandscape. Handles the landscape mode of the sleep data table. 
 * A table generated in a list view with all the sleep data of a particular user. 
 */
public class SleepDataListLandscape extends BaseActivityLandscape{
	
	/** The TAG string */
	private static final String TAG = SleepDataListLandscape.class.getSimpleName();
	
	/** The log instance of the class */
	private final Logger log = LoggerFactory.getLogger(SleepDataListLandscape.class);
	
	/** The progress dialog instance of the class */
	private ProgressDialog progressDialog = null;
	
	/** Whether an AS80 data transfer is in progress */
	private boolean isTransferInProgress = false;
	
	/** The sleep data helper instance of the class */
	private SleepDataHelper sleepDataHelper = null;
	
	/** The list view instance of the class */
	private ListView lstDataList = null;
	
	/** The adapter instance of the class */
	private DataListAdapter adapter=null;
	
	/** The list data instance of the class */
	private List<SleepMeasurements> listData = new ArrayList<SleepMeasurements>();
	
	/** The Date heading displayed on the screen */
	private TextView lbl_date = null;
	
	/** The sleep label heading displayed on the screen for landscape mode */
	private TextView lbl_sleep = null;
	
	/** The deep sleep label heading displayed on the screen for landscape mode */
	private TextView lbl_deep_sleep = null;
	
	/** The light sleep label heading displayed on the screen for landscape mode */
	private TextView lbl_light_sleep = null;
	
	/** The awake label heading displayed on the screen for landscape mode */
	private TextView lbl_awake = null;
	
	/** The target label heading displayed on the screen for landscape mode */
	private TextView lbl_target = null;
	
	/**
	 * Called when the activity is starting. This is where most initialization
	 * should go: calling setContentView(int) to inflate the activity's UI, etc.
	 * 
	 * @param savedInstanceState
	 *        If the activity is being re-initialized after previously being
	 *        shut down then this Bundle contains the data it most recently
	 *        supplied in onSaveInstanceState(Bundle). Note: Otherwise it is
	 *        null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sleep_data_landscape);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	// The orientation is left to the sensor. The AS80 handlers switch between the landscape
    	// lock and this unspecified mode.
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		Utilities.setLocale(Constants.LANGUAGE, this);
		
		// Instantiate a Sleep data helper
		sleepDataHelper = new SleepDataHelper(getApplicationContext());
		
		// Initialize TextViews
		lbl_date = (TextView) findViewById(R.id.tvDate);
		lbl_sleep = (TextView) findViewById(R.id.tvSleep);
		lbl_deep_sleep = (TextView) findViewById(R.id.tvDeepsleep);
		lbl_light_sleep = (TextView) findViewById(R.id.tvLightsleep);
		lbl_awake = (TextView) findViewById(R.id.tvAwake);
		lbl_target = (TextView) findViewById(R.id.tvTarget);
		
		// Instantiate the list to be populated
		lstDataList = (ListView) findViewById(R.id.lstSleepLandscape);
		
		// Instantiate and set an adapter to the list
		adapter = new DataListAdapter (SleepDataListLandscape.this, R.layout.sleep_landscape_list_item, listData);
		lstDataList.setAdapter(adapter);
		lstDataList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			/** This method when invoked will open the editing screen for a record.
			 * The details of the selected record will be passed to the editing screen.
			 */
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				SleepMeasurements dataBean = listData.get(position);
				// Sets the shared context before opening the editor. The AS80 connect handler also
				// reads it when it creates the dialog.
				Constants.activityContext = SleepDataListLandscape.this;
				Intent myIntent = new Intent(SleepDataListLandscape.this, SleepUpdateData.class);
				myIntent.putExtra("isUpdatedRecord", true);
				// The edit screen finds the record by its sleep master id. "orientation" 1 is
				// passed through as given.
				myIntent.putExtra("id", dataBean.getSleepMasterId());
				myIntent.putExtra("orientation", 1);
				// Request code SLEEP_UPDATE_RECORD must match the check in onActivityResult, or the
				// table is not reloaded after editing.
				startActivityForResult(myIntent,RequestIdentifier.SLEEP_UPDATE_RECORD);
			}
		});
		
		// Load data from the DB asynchronously
		new SleepTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Called when the device's configuration changes.
	 *
	 * @param newConfig
	 *        The new device configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Utilities.setLocale(Constants.LANGUAGE, this);		
		Constants.IS_NEW_TASK = true;	
		// Because finish() only closes in portrait, a change into a landscape rotation leaves this
		// screen in place. Turning the device back to portrait closes it.
		finish();
	}
	
	/**
     * Closes the activity, but only while the display is in portrait orientation.
     */
	@Override
	public void finish() {
		// In landscape orientation the close request is silently ignored, so this screen stays
		// open while the device is held sideways.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			super.finish();
		}
	}
	
	/**
	 * Update view.
	 */
	private void updateView() {
		
		if(lbl_date != null){
			lbl_date.setText(R.string.SleepDatalist_lblDate);
		}
		if(lbl_sleep != null){
			lbl_sleep.setText(R.string.SleepDatalist_lblSleep);
		}
		if(lbl_deep_sleep != null){
			lbl_deep_sleep.setText(R.string.SleepDatalist_lblDeepSleep);
		}
		if(lbl_light_sleep != null){
			lbl_light_sleep.setText(R.string.SleepDatalist_lblLightSleep);
		}
		if(lbl_awake != null){
			lbl_awake.setText(R.string.SleepDatalist_lblAwakeHours);
		}
		if(lbl_target != null){
			lbl_target.setText(R.string.SleepDatalist_lblTarget);
		}
	}
	
	/**
	 * Update landscape data table.
	 *
	 * @param bodyHealthEvent
	 *        the UpdateOtherScreenEvent;
	 *        this method is triggered when data stored in the DB changes, so the
	 *        labels and the table are refreshed
	 */
	@Subscribe
	public void onUpdateLandscapeDataTable(UpdateOtherScreenEvent bodyHealthEvent){
		// Bus events may arrive off the main thread. Labels and AsyncTask starts are therefore
		// moved onto the UI thread.
		runOnUiThread(new Runnable(){
			public void run() {
				updateView();
				new SleepTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}
	
	/**
	 * Called after onRestoreInstanceState(Bundle), onRestart(), or onPause(),
	 * for your activity to start interacting with the user.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Labels are refreshed on every resume so that they pick up the current locale.
		updateView();
		// Instantiate a Sleep data helper
		if(sleepDataHelper == null){
			sleepDataHelper = new SleepDataHelper(getApplicationContext());
		}
		// Bus events are received only while this screen is in the foreground. Registration here
		// must stay paired with the unregister call in onPause.
		BleApi.getNotificationInstance().register(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters from the bus so that no events reach this screen while it is paused.
		BleApi.getNotificationInstance().unregister(this);
	}
	
	@Override
	protected void onDestroy() {
		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Called when an activity you launched exits, giving you the requestCode
	 * you started it with, the resultCode it returned, and any additional data
	 * from it. You should override this method if you expect a result from the
	 * returning activity.
	 * 
	 * @param requestCode
	 *        allows you to identify who this result came from
	 * @param resultCode
	 *        returns the resultCode
	 * @param data
	 *        returns the intent.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result from the edit screen, with data attached, flags the sleep
		// record and graph as changed and reloads the table.
		if(resultCode == RESULT_OK && requestCode == RequestIdentifier.SLEEP_UPDATE_RECORD){
			if(data != null){
				Constants.isSleepRecordAddedOrUpdated = true;
				Constants.isSleepGraphNeedToUpdate = true;
				//Update Table
				new SleepTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
	
	/**
	 * Update data table.
	 *
	 * @param event
	 *        the UpdateSleepDataLandscapeTableEvent
	 */
	@Subscribe
	public void onUpdateDataTable(UpdateSleepDataLandscapeTableEvent event){
		
		runOnUiThread(new Runnable(){
			public void run() {
				// These flags tell the other sleep screens to refresh before the table is
				// reloaded.
				Constants.isSleepRecordAddedOrUpdated = true;
				Constants.isSleepGraphNeedToUpdate = true;
				new SleepTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}
	
	/**
	 * An AS80 device has successfully connected to the phone.
	 *
	 * @param as80
	 *        An event showing that an AS80 device connected
	 */
	@Subscribe
	public void onAS80DeviceConnected(AS80DeviceConnectedSuccessfully as80){
		runOnUiThread(new Runnable(){
			public void run() {		
				if(progressDialog == null){
					// Constants.activityContext is set when a row is clicked. It may refer to a
					// screen other than this one, and it is only read here when no dialog exists
					// yet.
					progressDialog = new ProgressDialog(Constants.activityContext);
				}
				isTransferInProgress = true;
				progressDialog.setMessage(getString(R.string.BM85_DataTransfer));
				progressDialog.setCancelable(false);
				// Locking to landscape stops a turn to portrait from reaching
				// onConfigurationChanged, which would close the screen while the transfer dialog
				// is up. The lock is released only in onAS80DeviceDisconnected.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				if(!progressDialog.isShowing()){
					progressDialog.show();
				}
				//Stop scanning during the data transfer
				if(mBleApi != null){
					// Scanning is paused during the data transfer and restarted on disconnect.
					mBleApi.stopScanning();
				}
			}
		});
	}
	
	/**
	 * An AS80 device disconnecting from the phone.
	 *
	 * @param as80
	 *        An event showing that an AS80 device disconnected
	 */
	@Subscribe
	public void onAS80DeviceDisconnected(AS80DeviceDisconnected as80){
		runOnUiThread(new Runnable(){
			public void run() {
				// The refresh and the scan restart run only if a transfer was in progress on this
				// screen. A disconnect with no transfer in progress changes nothing.
				if(isTransferInProgress){
					isTransferInProgress = false;
					if(progressDialog != null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					Constants.isSleepRecordAddedOrUpdated = true;
					Constants.isSleepGraphNeedToUpdate = true;
					new SleepTableDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					// Restores free rotation after a transfer, releasing the landscape lock from
					// onAS80DeviceConnected.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					//Resume scanning after the data transfer
					if(mBleApi != null){
						mBleApi.startScanning();
					}
				}			
			}
		});
	}
	
	/**
	 * The Class ViewHolder handles the inner views of the list items
	 */
	private class ViewHolder {
		
		/** The label for Date textview. */
		public TextView label_date_range;
		
		/** The label for Sleep textview. */
		public TextView label_sleep;
		
		/** The label for DeepSleep textview. */
		public TextView label_deep_sleep;
		
		/** The label for LightSleep textview. */
		public TextView label_light_sleep;
		
		/** The label for Awake textview. */
		public TextView label_awake;
		
		/** The label for Target textview. */
		public TextView label_target;
	}
	
	/**
	 * The Class SleepTableDataTask to execute background processing operations to load data into the table
	 */
	private class SleepTableDataTask extends AsyncTask<Void, Void, ArrayList<SleepMeasurements>> {
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(ArrayList<SleepMeasurements> result) {
			// progressDialog is never null here, because onPreExecute of the same task creates it
			// first.
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			// The list is cleared and refilled rather than replaced, because the adapter holds
			// this same list object. Assigning a new list would leave the adapter showing the old
			// rows.
			listData.clear();
			listData.addAll(result);
			// This must run after the list is refilled, so the ListView redraws from the new
			// contents.
			adapter.notifyDataSetChanged();
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			if(progressDialog == null){
				progressDialog = new ProgressDialog(SleepDataListLandscape.this);
			}
			progressDialog.setMessage(SleepDataListLandscape.this.getResources().getString(R.string.login_dialog_desc));
			// The loading dialog is shown on every reload. onPostExecute dismisses it, and it is
			// reused across tasks.
			progressDialog.show();
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
		 */
		@Override		
		protected ArrayList<SleepMeasurements> doInBackground(Void... params) {			
				// Loads all sleep rows for the current user from the database, off the UI thread.
				return sleepDataHelper.selectSleepMeasurementsByUserId(Constants.USER_ID);
			}		
		}
	
	/**
	 * The Class handles the Data List Adapter
	 */
	private class DataListAdapter extends ArrayAdapter<SleepMeasurements> {
		
		/** The inflater. */
		private LayoutInflater inflater = null;
		
		/** The List of SleepMeasurements instance. */
		private List<SleepMeasurements> data;
		
		/** The String date extracted from the SleepMeasurements. */
		private String strDate = null;
		
		/** The String sleep extracted from the SleepMeasurements. */
		private String strSleep;
		
		/** The String deep sleep extracted from the SleepMeasurements. */
		private String strDeepSleep;
		
		/** The String light sleep extracted from the SleepMeasurements. */
		private String strLightSleep;
		
		/** The String awake extracted from the SleepMeasurements. */
		private String strAwake;
		
		/** The String target extracted from the SleepMeasurements. */
		private String strTarget;
		
		/** Temperory String instance used to assist in extraction of values from SleepMeasurements instance. */
		private String temp;
		
		/** The SimpleDate format instance required for formatting dates. */
		private SimpleDateFormat dateFormat = null;
		
		/** The Date instance for extracting the date string. */
		private Date sleepDate = null;
		
		/** The odd row background for setting alternate colors for the rows. */
		private int oddRowBackground = 0;
		
		/** The even row background for setting alternate colors for the rows. */
		private int evenRowBackground = 0;
		
		/** Temperory integer instance used to assist in setting the color of the rows. */
		private int color;
		
		/**
		 * Instantiates a new DataListAdapter.
		 *
		 * @param context
		 * 	      Interface to the global Context
		 * @param layoutResourceId
		 *        The resource ID for a layout file containing a TextView to use when instantiating views.
		 * @param data
		 *        The list of SleepMeasurements to represent in the ListView.
		 */
		public DataListAdapter (Context context, int layoutResourceId, List<SleepMeasurements> data) {
			// The base adapter and this.data share the activity's listData, so refilling that list
			// changes what the adapter shows.
			super(context, layoutResourceId, data);
			this.data = data;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Both row colours are resolved once here rather than in every getView call.
			oddRowBackground = getResources().getColor(R.color.datalist_odd_row_background);
			evenRowBackground = getResources().getColor(R.color.datalist_even_row_background);
		 }
		
		/**
		 * Get a View that displays the data at the specified position in the
		 * data set.
		 *
		 * @param position
		 *        The position of the item within the adapter's data set of the
		 *        item whose view we want.
		 * @param convertView
		 *        The old view to reuse, if possible.
		 * @param parent
		 *        The parent that this view will eventually be attached to.
		 * @return A view corresponding to the data at the specified position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final ViewHolder holder;
			final SleepMeasurements measurement = data.get(position);
			View row = convertView;
			// A new row is inflated only when no recycled view is given. Its child views are
			// cached in a ViewHolder stored as the tag, so the lookups run once per row view.
			if(row == null){
				holder = new ViewHolder();
				row = inflater.inflate(R.layout.sleep_landscape_list_item, null);
				
				holder.label_date_range = (TextView) row.findViewById(R.id.tvDate);
				holder.label_sleep = (TextView) row.findViewById(R.id.tvSleep);
				holder.label_deep_sleep = (TextView) row.findViewById(R.id.tvDeepsleep);
				holder.label_light_sleep = (TextView) row.findViewById(R.id.tvLightsleep);
				holder.label_awake = (TextView) row.findViewById(R.id.tvAwake);
				holder.label_target = (TextView) row.findViewById(R.id.tvTarget);
				row.setTag(holder);
			} else {
				holder = (ViewHolder)row.getTag();
			}
			
			// Parse and Format date
			try{
				// Stored dates are read in the "yyyy-MM-dd HH:mm:ss" pattern and are shown again
				// in Constants.DATE_FORMAT.
				dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				strDate = measurement.getDate();
				// If parsing throws, strDate still holds the raw stored text from the previous
				// line, and the row shows that text unformatted.
				sleepDate=dateFormat.parse(strDate);
				dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
				strDate=dateFormat.format(sleepDate);
			}catch(Exception e){
				Log.e(TAG, "generateTable()", e);
				log.error("generateTable() - ", e);
			}
			
			// Get sleep data from the SleepMeasurements instance and if they exist or not
			temp = "" + measurement.getTotalSleep();
			if(temp != null && temp.length() >0){
				strSleep = temp;
			}else{
				strSleep = "-";
			}
			
			temp = "" + measurement.getDeepSleep();
			if(temp != null && temp.length() >0){
				strDeepSleep = temp;
			}else{
				strDeepSleep = "-";
			}
			
			temp = "" + measurement.getLightSleep();
			if(temp != null && temp.length() >0){
				strLightSleep = temp;
			}else{
				strLightSleep = "-";
			}
			
			temp = "" + measurement.getAwake();
			if(temp != null && temp.length() >0){
				strAwake = temp;
			}else{
				strAwake = "-";
			}
			
			temp = "" + measurement.getGoalSleep();
			if(temp != null && temp.length() >0){
				strTarget = temp;
			}else{
				strTarget = "-";
			}
			
			// Set alternate row colors
			if(position%2 != 0){
				color = evenRowBackground;
			}else{
				color = oddRowBackground;
			}
			
			// Set texxt and color fields in the row 
			holder.label_date_range.setBackgroundColor(color);
			holder.label_date_range.setText(strDate);
			holder.label_sleep.setBackgroundColor(color);
			if(strSleep.equals("-")){
				holder.label_sleep.setText(strSleep);
			}else{
				// The duration fields are whole minutes. Integer.parseInt throws on any text that
				// is not a plain integer.
				holder.label_sleep.setText(Utilities.convertMinutesIntoTime(Integer.parseInt(strSleep), true));
			}
			holder.label_deep_sleep.setBackgroundColor(color);
			if(strDeepSleep.equals("-")){
				holder.label_deep_sleep.setText(strDeepSleep);
			}else{
				holder.label_deep_sleep.setText(Utilities.convertMinutesIntoTime(Integer.parseInt(strDeepSleep), true));
			}
			holder.label_light_sleep.setBackgroundColor(color);
			if(strLightSleep.equals("-")){
				holder.label_light_sleep.setText(strLightSleep);
			}else{
				holder.label_light_sleep.setText(Utilities.convertMinutesIntoTime(Integer.parseInt(strLightSleep), true));
			}
			holder.label_awake.setBackgroundColor(color);
			if(strAwake.equals("-")){
				holder.label_awake.setText(strAwake);
			}else{
				holder.label_awake.setText(Utilities.convertMinutesIntoTime(Integer.parseInt(strAwake), true));
			}
			holder.label_target.setBackgroundColor(color);
			if(strTarget.equals("-")){
				holder.label_target.setText(strTarget);
			}else{
				// The target shows how much of the goal the total sleep reached, as a percentage.
				// Example: 420 minutes of sleep against a 480-minute goal gives 87.5, shown as
				// "87%" because the cast truncates toward zero.
				double reachedGoal = (Double.parseDouble(strSleep) * 100)/Double.parseDouble(strTarget);
				if(reachedGoal==0){
					holder.label_target.setText("0%");
				}else{
					// The int cast drops the fraction, so values below 1 percent also show "0%".
					holder.label_target.setText((int)reachedGoal + "%");
				}			
			}
			return row;
		}
	}
}
