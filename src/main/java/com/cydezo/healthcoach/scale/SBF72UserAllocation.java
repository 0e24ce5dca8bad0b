/*
 * Asks the connected scale for a reference measurement and then sends the user either to a restart
 * prompt or on to the tabbed dashboard. onCreate reads the mode from the intent and gets BleApi,
 * and the request goes out 700 ms later. Otto bus events decide what happens next: the
 * take-measurement response, a repeated assign-user status, a received measurement or a
 * disconnect. openTabActivity is the shared exit: it closes the SBF72 screens held by
 * ApplicationMgmt and starts TabbedActivity. Outside mode 0 it also disconnects the scale and
 * reloads the scale list first.
 */
package com.cydezo.healthcoach.scale;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.events.CheckAssignUserStatus;
import com.dalnenor.bleapi.events.ReceivedMeasurement;
import com.dalnenor.bleapi.events.SBF72DeviceDisconnected;
import com.dalnenor.bleapi.events.TakeMeasurementResponse;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SBF72UserAllocation extends BaseActivity{
	
	private static final String TAG=SBF72UserAllocation.class.getSimpleName();
	private Logger log = null ;
	private BleApi mBleApi = null;
	/**
	 * A value of -1 means the intent carried no "mode" extra, and onCreate then finishes. Mode 0
	 * skips the disconnect in openTabActivity and keeps normal back behaviour, and mode 2 makes
	 * back act like completing the flow.
	 */
	private int mode = -1;
	private boolean liveWeightRecieved  = false;
	private DeviceDataHelper deviceDataHelper = null;
	private int from = 0;
	private AlertDialog alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sbf72_user_allocation);
		log = LoggerFactory.getLogger(SBF72UserAllocation.class);
		deviceDataHelper = new DeviceDataHelper(this);
		
		final Bundle extras = getIntent().getExtras();
		
		// "From" is only read when "mode" is present; otherwise it keeps its default of 0.
		if(extras.containsKey("mode")) {
			mode = extras.getInt("mode");
			from = extras.getInt("From");
		} 
		// finish() only schedules closing, so the setup below still runs for an activity started
		// without a mode.
		if (mode == -1){
			finish();
		} 
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
		symbols.setDecimalSeparator(getString(R.string.separator).charAt(0));
		DecimalFormat weightFormat = new DecimalFormat("0.0");
		weightFormat.setDecimalFormatSymbols(symbols);
		// If Bluetooth is disabled or unsupported, mBleApi stays null; the delayed request and
		// onCheckAssignUserStatus check for that before use.
		try {
            mBleApi =  BleApi.getInstance(getApplicationContext());
        } catch (BleNotEnableException e) {
            log.error(TAG+ "Ble feature is not enabled.", e);
            e.printStackTrace();
        } catch (BleNotSupportedException e) {
            log.error(TAG+ "Ble feature is not supported.", e);
            e.printStackTrace();
        }
		displayToolbar();

		// The Handler is bound to this (main) thread, so the reference-measurement request is sent
		// from the main thread 700 ms after onCreate, and not at all if BleApi could not be
		// obtained.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(mBleApi != null){
					mBleApi.takeRefMeasurement();
				}
			}
		}, 700);
	}
	private void displayToolbar(){
		Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle("");
		ImageView backButton = (ImageView)toolbar.findViewById(R.id.ivInfo);
		backButton.setVisibility(View.GONE);
		TextView saveButton = (TextView)toolbar.findViewById(R.id.tvSave);
		saveButton.setVisibility(View.GONE);
	}
	/**
	 * Response values 2 and 3 open the restart dialog, and any other value proceeds to the
	 * dashboard. Both need the UI thread, so the work is posted there.
	 */
	@Subscribe
	public void onTakeMeasurementResponse(final TakeMeasurementResponse event){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (event.getResponseValue() == 3 || event.getResponseValue() == 2){
				   showRestartScaleDialog();
				}else {
				   openTabActivity();
				}
			}
		});
	}

	/**
	 * Every assign-user status event sends the reference-measurement request again, so the scale
	 * is asked repeatedly until a measurement or response event ends the flow.
	 */
	@Subscribe
	public void onCheckAssignUserStatus(final CheckAssignUserStatus event){
		if(mBleApi != null) {
			log.debug(TAG+" SBF72 Workflow onCheckAssignUserStatus takeRefMeasurement again");
			mBleApi.takeRefMeasurement();
		}
	}
	@Subscribe
	public void onReceivedMeasurement(final ReceivedMeasurement event){
		log.debug(TAG+" SBF72 Workflow open tab activity");
		openTabActivity();
	}
	/**
	 * Outside mode 0 the scale is disconnected and switched to transfer mode 0, and the static
	 * allScaleList is refilled from the database for the current user. Then the related SBF72
	 * screens are closed, the dashboard is started and this activity finishes.
	 */
	private void openTabActivity(){
		if(mode != 0){
			mBleApi.disconnectDevice();
			mBleApi.setScaleDataTransferMode(0);
			BleApi.allScaleList.clear();
			BleApi.allScaleList.addAll(deviceDataHelper.getAllDeviceClientRelationshipForUserId(Constants.USER_ID));
		}
		Constants.isGotoScale = true;
		ApplicationMgmt.closeSbf72PairingSelectionActivity();
		ApplicationMgmt.closeSbf72SelectedScaleSettings();
		ApplicationMgmt.closeSbf72UserManagement();
		ApplicationMgmt.closeSbf72CreateNewUserScreen();
		ApplicationMgmt.closeSbf72UserSettings();
		ApplicationMgmt.closeDeviceInfoScreenActivity();
		Intent intent = new Intent(this, TabbedActivity.class);
		TabbedActivity.isFromOtherActivity = true;
		startActivity(intent);
		finish();
	}
	
	/**
	 * The dialog cannot be cancelled by tapping outside it or by back. Restart dismisses it and
	 * requests a new reference measurement, and Cancel only dismisses it. Any dialog still showing
	 * is dismissed before the new one replaces it in alertDialog, so at most one is visible.
	 */
	public void showRestartScaleDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(SBF72UserAllocation.this);
		builder.setTitle(getResources().getString(R.string.SBF72_initial_measurement)).setMessage(getResources().getString(R.string.SBF72_initialMeasurement_Message));
		builder.setCancelable(false);

		builder.setPositiveButton(getResources().getString(R.string.SBF72_Restart), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {

				alertDialog.dismiss();
				mBleApi.takeRefMeasurement();

			}
		});
		builder.setNegativeButton(getResources().getString(R.string.Btn_Cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				alertDialog.dismiss();
			}
		});
		if (null != alertDialog && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}

		alertDialog = builder.create();
		alertDialog.show();

	}
	/**
	 * Posted to the UI thread because the event may arrive off it; it closes the settings and
	 * management screens along with this one.
	 */
	@Subscribe
	public void onDeviceDisconnected(SBF72DeviceDisconnected event){
		runOnUiThread(new Runnable() {
		
			@Override
			public void run() {
				ApplicationMgmt.closeSbf72UserSettings();
				ApplicationMgmt.closeSbf72UserManagement();
				ApplicationMgmt.closeSbf72SelectedScaleSettings();
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A null result from checkConnectionStatus is handled exactly like a disconnect event,
		// which closes this screen and the related ones.
		mBleApi = checkConnectionStatus(this, "SBF72", mBleApi);
		if(mBleApi == null){
			onDeviceDisconnected(new SBF72DeviceDisconnected());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		BleApi.unRegisterForNotifications(this);
	}
	
	@Override
	public void onBackPressed() {
		// In mode 0 this is a plain back. In mode 2 back completes the flow as if a measurement
		// had arrived. In any other mode the user settings and management screens are closed and
		// isFromUserAllocation is set before going back.
		if(mode == 0){
			super.onBackPressed();
		}else if(mode == 2){
			openTabActivity();
		}else{
			ApplicationMgmt.closeSbf72UserManagement();
			ApplicationMgmt.closeSbf72UserSettings();
			Constants.isFromUserAllocation = true;
			super.onBackPressed();
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Set on every way out, including openTabActivity and the disconnect path, since all of
		// them call finish().
		Constants.IS_NEW_TASK = true;
	}

}
