package com.cydezo.healthcoach.scale;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.events.GetScaleInfo;
import com.dalnenor.bleapi.events.SBF72DeviceDisconnected;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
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

/**
 * Shows the connected SBF72 scale's details and lets the user set an optional name, which is saved
 * when the screen finishes.
 */
public class SBF72DeviceInformation extends BaseActivity {
	private static final String TAG = SBF72DeviceInformation.class.getSimpleName(); 							// debugging purpose
	private Logger			log 							= null;																// logger
	private BleApi 			mBleApi							= null;																// BleApi instance.
	private TextView		tvDeviceNameData 				= null;																// View displays DeviceName of the device.
	private TextView		tvBatteryLevelData 				= null;																// View displays Battery Level of the device.
	private TextView		tvNoOfActiveUserData 			= null;																// view displays number of active users in device.
	private TextView		tvFwVersionData 				= null;	 															// View displays Firmware Version of the device.
	private TextView		tvSwVersionData 				= null;																// View displays Software Version of the device.
	private TextView		tvValidation 					= null;																// View displays validation message.
	private EditText		edScaleNameOptionalData 		= null;																// view displays Scale Name.(Optional)
 	private DeviceDataHelper deviceDataHelper 				= null;																// DeviceDataHelper class instance
 	private ProgressDialog 	progressDialog 					= null; 															// view while reading All scale device information.
 	/**
 	 * Created on the thread running onCreate, so the timeout runnable runs on the UI thread.
 	 */
 	private Handler mHandler = new Handler();																					// Handler for the progress dialog timeout.
	private Runnable hideProgressBarOnRequestTimeOut = new Runnable() { 														// to hide progress dialog when the request times out.
		@Override
		public void run() {
			// hide progress bar if it is visible
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	};
	// ======================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sbf72_information_screen);
		log = LoggerFactory.getLogger(SBF72DeviceInformation.class);

		deviceDataHelper=new DeviceDataHelper(this); 																			// Instantiate device Data.

		tvDeviceNameData = ((TextView) findViewById(R.id.tvDeviceNameData));													// Instantiate tvDeviceNameData view.
		tvBatteryLevelData = ((TextView) findViewById(R.id.tvBatteryLevelData));												// Instantiate tvBatteryLevelData view.
		tvNoOfActiveUserData = ((TextView) findViewById(R.id.tvNoOfActiveUserData));											// Instantiate tvNoOfActiveUserData view.
		tvFwVersionData = ((TextView) findViewById(R.id.tvFwVersionData));														// Instantiate tvFwVersionData view.
		tvSwVersionData = ((TextView) findViewById(R.id.tvSwVersionData));														// Instantiate tvSwVersionData view.
		tvValidation 	= ((TextView) findViewById(R.id.tvValidation));															// Instantiate tvValidation view.
		edScaleNameOptionalData = ((EditText) findViewById(R.id.edScaleNameOptionalData)); 										// Instantiate edScaleNameOptionalData view.

		// Always true here, because the field is null in every new instance.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(SBF72DeviceInformation.this);													// Initialize Progress dialog and displays only one time.
			progressDialog.setTitle("");
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.login_dialog_desc));
		}

		progressDialog.show();
		// If no scale info arrives within 60 seconds, the dialog is closed anyway so the screen
		// does not stay blocked.
		mHandler.postDelayed(hideProgressBarOnRequestTimeOut, 60000L);

		try {
			mBleApi = BleApi.getInstance(this);																					// Get the BleApi instance and request all scale information.
			// The reply comes back as a GetScaleInfo event handled by onGetScaleInfo. If either
			// BLE exception occurs, only the 60-second timeout closes the dialog.
			mBleApi.readScaleAllInfo("SBF72");
		} catch (BleNotEnableException bleNotEnableException) {
			log.error(TAG + "Ble feature is not enabled.(Device Information)", bleNotEnableException);
			bleNotEnableException.printStackTrace();
		} catch ( BleNotSupportedException bleNotSupportedException) {
			log.error(TAG + "Ble feature is not enabled.(Device Information)", bleNotSupportedException);
			bleNotSupportedException.printStackTrace();
		}
		displayToolbar();
	}

	private void displayToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle("");
		ImageView acivInfo = toolbar.findViewById(R.id.ivInfo);
		acivInfo.setVisibility(View.GONE);
		TextView acivSave = toolbar.findViewById(R.id.tvSave);
		acivSave.setVisibility(View.GONE);
	}
	// ======================================================================================
	/**
	 * Initial data received , We start to fill the views with the values.
	 */
	private void setInitialData() {
		/*get Battery Level till Decimal place*/
		tvDeviceNameData.setText(Constants.SBF72DeviceConfiguration.getDeviceName());
		// The battery level is shown with one decimal place, using the app's decimal separator.
		tvBatteryLevelData.setText(getCulturedNo(Constants.SBF72DeviceConfiguration.getBetteryLevel()));
		// Throws if the list of users on the device is null.
		tvNoOfActiveUserData.setText(String.valueOf(Constants.SBF72DeviceConfiguration.getUsersOnDevices().size()));
		tvFwVersionData.setText(String.valueOf(Constants.SBF72DeviceConfiguration.getFirmwareVersion()));
		tvSwVersionData.setText(String.valueOf(Constants.SBF72DeviceConfiguration.getScaleVersion()));
		edScaleNameOptionalData.setText(Constants.SBF72DeviceConfiguration.getOptionalDeviceName());
	}

	@Subscribe
	public void onGetScaleInfo(final GetScaleInfo getScaleInfo) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// cancel the progress dialog timeout.
				mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
				// hide and dismiss progress bar.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (getScaleInfo != null) {
					setInitialData();

					//here we need to update data base entry for the device..
					deviceDataHelper.updateDeviceClientRelationship(Constants.SBF72DeviceConfiguration);
				}
			}
		});
	}

	@Subscribe
	public void onDeviceDisconnected(SBF72DeviceDisconnected isDisconnected) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ApplicationMgmt.closeSbf72SelectedScaleSettings();
				finish();
			}
		});
	}

	// ======================================================================================
	/**
	 * Formats the value with one decimal place using the localized decimal separator.
	 * @return the formatted value.
	 */
	private String getCulturedNo(float value) {
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.getDefault());
		// The separator is taken from the first character of a string resource, so it follows the
		// app language rather than the device locale alone. For example, 7.5 becomes "7,5" when
		// that resource starts with a comma.
		dfs.setDecimalSeparator(getResources().getString(R.string.separator).charAt(0));
		return new DecimalFormat("0.0", dfs).format(value);
	}
	@Override
	public void finish() {
		// Returns a value greater than 0 when another scale of this user already has this optional
		// name. The lookup runs even when the name is empty.
		int id=deviceDataHelper.getOptionalDeviceNameByUserIdandDeviceName(Constants.USER_ID, edScaleNameOptionalData.getText().toString(), Constants.SBF72DeviceConfiguration.getId());
		// An empty name is always saved, which clears any earlier optional name.
		if(edScaleNameOptionalData.getText().toString().equals("")){
			tvValidation.setVisibility(View.INVISIBLE);
			updateOptionalScaleName(edScaleNameOptionalData.getText().toString());
		}else if(id>0){
			tvValidation.setVisibility(View.VISIBLE);
			tvValidation.setText(getResources().getString(R.string.BF800_Scale_SameOptionalNameForDifferentScale));
			return;
		}else{
			tvValidation.setVisibility(View.INVISIBLE);
			updateOptionalScaleName(edScaleNameOptionalData.getText().toString());
		}
		super.finish();
		Constants.IS_NEW_TASK = true;
	}


	private void updateOptionalScaleName( String ScaleName) {
		// Nothing is written when the name has not changed.
		if (!ScaleName.equals(Constants.SBF72DeviceConfiguration.getOptionalDeviceName())) {
			Constants.SBF72DeviceConfiguration.setOptionalDeviceName(ScaleName);
			// The database is only updated for a device that already has a stored id and a UDID;
			// otherwise the new name stays only in memory.
			if(Constants.SBF72DeviceConfiguration.getId() >0 && !TextUtils.isEmpty(Constants.SBF72DeviceConfiguration.getUdid()))
				deviceDataHelper.updateDeviceClientRelationship(Constants.SBF72DeviceConfiguration);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Fills the views from the cached configuration before fresh info arrives, so the values
		// may be stale at first.
		setInitialData();
		mBleApi = checkConnectionStatus(this, "SBF72", mBleApi);
		if (mBleApi == null) {
			onDeviceDisconnected(new SBF72DeviceDisconnected());
		}
		if (deviceDataHelper == null) {
			deviceDataHelper = new DeviceDataHelper(this);
		}
	}

	@Override
	protected void onPause() {
		// remove any callback from handler.
		mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
		// make sure progress dialog is closed.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// unregister from events bus.
		BleApi.unRegisterForNotifications(this);
		super.onPause();
	}
}
