/*
 * An Android screen shown while the scale takes a measurement for the current scale user,
 * displaying the live weight until a result arrives. onCreate reads the mode and From extras and
 * starts a Timer that asks the scale for a user measurement every five seconds. Live weight events
 * update the display and set a flag that makes the next timer tick skip its request. A fixed
 * weight, a received measurement, finish or onDestroy stops the timer. When the measurement
 * arrives, the screen closes the related scale screens and, when From is 0, opens the tabbed
 * dashboard.
 */
package com.cydezo.healthcoach.scale;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.events.Bf800DeviceDisconnected;
import com.dalnenor.bleapi.events.GetLiveWeight;
import com.dalnenor.bleapi.events.MeasurementReceived;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Bf800UserAllocation extends BaseActivity {

	private static final String TAG = Bf800UserAllocation.class.getSimpleName();

	private Logger log = LoggerFactory.getLogger(Bf800UserAllocation.class);

	private BleApi mBleApi = null;

	private TextView tvScale = null;

	private int mode = -1;
	
	/**
	 * Set by each live weight event and cleared by each timer tick, so a request is sent only
	 * after a five-second interval with no live weight.
	 */
	private boolean liveWeightRecieved = false;

	private DeviceDataHelper deviceDataHelper = null;
	
	private Timer timer= null;
	
	/**
	 * Stays 0 when no mode extra is given; 0 makes the measurement handler open TabbedActivity.
	 */
	private int from = 0;
	
	/** Requests a user measurement unless a live weight arrived since the last run **/
	private TimerTask takeMeasurementTask = new TimerTask() {

		@Override
		public void run() {
			// For example, the tick at 0 s sends a request, a live weight at 3 s sets the flag,
			// the tick at 5 s skips the request and clears the flag, and the tick at 10 s sends a
			// request again if no weight came in between.
			if(!liveWeightRecieved && mBleApi != null &&  Constants.currentBF800User!= null)
			mBleApi.takeUserMeasurement(Constants.currentBF800User.getUuid());
			liveWeightRecieved = false;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bf800_user_allocation);

		deviceDataHelper = new DeviceDataHelper(this);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle.containsKey("mode")) {
			mode = bundle.getInt("mode");
			from = bundle.getInt("From");
		}

		/* No mode given, nothing to allocate */
		if(mode == -1){
			// finish() does not return from onCreate, so the steps below still run.
			finish();
		}

		tvScale = (TextView) findViewById(R.id.tvScale);
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
		// The first character of the separator string resource becomes the decimal separator; if
		// it is a comma, the initial text reads 0,0.
		symbols.setDecimalSeparator(getString(R.string.separator).charAt(0));
		DecimalFormat df = new DecimalFormat("0.0");
		df.setDecimalFormatSymbols(symbols);
		tvScale.setText(df.format(0.0));

		try {
			/** Initialize BleApi object **/
			mBleApi = BleApi.getInstance(getApplicationContext());
			mBleApi.setScaleDataTransferMode(1);

			timer =new Timer();
			
			// The first run is immediate and later runs come every 5000 ms. A TimerTask can be
			// scheduled only once, and stopTimer discards it.
			timer.scheduleAtFixedRate(takeMeasurementTask, 0, 5000L);

		} catch (BleNotEnableException e) {
			log.error(TAG + "Ble feature is not enabled.", e);
			e.printStackTrace();
		} catch (BleNotSupportedException e) {
			log.error(TAG + "Ble feature is not supported.", e);
			e.printStackTrace();
		}

		displayToolbar();
	}

	private void displayToolbar() {
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setVisibility(View.VISIBLE);
		mToolbar.setTitle("");
		/** Hide image view **/
		ImageView ivInfo = (ImageView) mToolbar.findViewById(R.id.ivInfo);
		ivInfo.setVisibility(View.GONE);

		/** Hide save text view **/
		TextView tvSave = (TextView) mToolbar.findViewById(R.id.tvSave);
		tvSave.setVisibility(View.GONE);
	}

	/** Device Disconnected call back. **/
	@Subscribe
	public void onDeviceDisconnected(Bf800DeviceDisconnected deviceDisconnected) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ApplicationMgmt.closeBf800UserSettings();
				ApplicationMgmt.closeBf800UserManagement();
				ApplicationMgmt.closebf800SelectedScaleSettings();
				finish();
			}
		});
	}

	@Subscribe
	public void onGetLiveWeight(final GetLiveWeight event) {
		// Set before switching to the UI thread, so the next timer tick sees it even if the UI
		// update has not run yet.
		liveWeightRecieved = true;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				double weight = event.getWeight();
				if (event.isFixed()) {
					// Once the scale reports a fixed weight, no further measurement requests are
					// sent.
					stopTimer();
				}

				// Unit codes 2 and 4 both take the same kg-to-pound conversion; any other code
				// shows the weight as received.
				if (Constants.BF800DeviceConfiguration.getDeviceUnit() == 2) { 
					weight = Utilities.convertKgToPound(weight, true);
				} else if (Constants.BF800DeviceConfiguration.getDeviceUnit() == 4) {
					weight = Utilities.convertKgToPound(weight, true);
				}
				tvScale.setText(GewichtCalculations
						.getCulturedNo(Bf800UserAllocation.this,
								weight));
			}
		});
	}

	@Subscribe
	public void onMeasurementReceived(MeasurementReceived measurementReceived) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stopTimer();
				// In mode 0 the connection is kept. Other modes disconnect, set transfer mode 0
				// and reload the shared scale list from the database for the current user.
				if (mode != 0) {
					mBleApi.forceDisconnect();
					mBleApi.setScaleDataTransferMode(0);
					BleApi.allScaleList.clear();
					BleApi.allScaleList.addAll(deviceDataHelper
							.getAllDeviceClientRelationshipForUserId(Constants.USER_ID));
				}
				Constants.isGotoScale = true;
				ApplicationMgmt.closeBf800PairingSelectionActivity();
				ApplicationMgmt.closebf800SelectedScaleSettings();
				ApplicationMgmt.closeBf800UserManagement();
				ApplicationMgmt.closeBf800UserSettings();
				ApplicationMgmt.closeDeviceInfoScreenActivity();
				finish();
				// The TabbedActivity flag is set before startActivity.
				if(from == 0 ){
					Intent i =new Intent(Bf800UserAllocation.this, TabbedActivity.class);
					TabbedActivity.isFromOtherActivity = true;
					startActivity(i);
				}
				
			}
		});
	}
	/* (non-Javadoc)
	 * Register events
	 */
	@Override
	protected void onResume() {
		super.onResume();
		BleApi.registerForNotifications(this);
	}

	/* (non-Javadoc)
	 * UnRegister events
	 */
	@Override
	protected void onPause() {
		super.onPause();
		BleApi.unRegisterForNotifications(this);
	}

	@Override
	protected void onDestroy() {
		// Stops the timer before teardown, so no tick calls BleApi after the screen is gone.
		stopTimer();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// In mode 0, Back only leaves this screen; in other modes, it also closes the user
		// management and user settings screens and sets the shared flag.
		if(mode == 0){
			super.onBackPressed();
		}
		else
		{
			ApplicationMgmt.closeBf800UserManagement();
			ApplicationMgmt.closeBf800UserSettings(); 
			Constants.isFromUserAllocation = true;
			super.onBackPressed();
		}

	}

	@Override
	public void finish() {
		super.finish();
		Constants.IS_NEW_TASK = true;
		// Stops the timer on every exit path, including the finish call made from the handlers.
		stopTimer();
	}
	
	/**
	 * Nulls the timer and the task after cancelling them, so the repeated calls from the fixed
	 * weight, the measurement, finish and onDestroy do nothing after the first; purge removes the
	 * cancelled task from the timer queue.
	 */
	private void stopTimer(){
		if(timer != null){
		timer.cancel();
		timer.purge();
		timer = null;
		}
		if(takeMeasurementTask!= null){
			takeMeasurementTask.cancel();
			takeMeasurementTask = null;
		}
	}
}
