/*
 * Shows details of the scale held in the shared static Constants.BF800DeviceConfiguration and lets
 * the user edit an optional name for it. onCreate asks BleApi for the module version. While
 * resumed, the activity is registered for notifications: ModuleVersionReceived refreshes the
 * fields, stores the reported firmware version and persists the configuration, and a disconnect
 * event closes the screen. finish is overridden to save the optional name first. It stays open
 * when the data helper reports a count above zero for the user, the entered name and the device
 * id.
 */
package com.cydezo.healthcoach.scale;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.events.Bf800DeviceDisconnected;
import com.dalnenor.bleapi.events.ModuleVersionReceived;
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

public class Bf800DeviceInformation extends BaseActivity {

	private static final String TAG = Bf800DeviceInformation.class
			.getSimpleName();
	private Logger log = null;

	private BleApi mBleApi = null;
	private TextView tvDeviceNameData = null;
	private TextView tvBatteryLevelData = null;
	private TextView tvNoOfActiveUserData = null;
	private TextView tvFwVersionData = null;
	private TextView tvSwVersionData = null;
	private TextView tvValidation = null;
	private EditText edScaleNameOptionalData = null;
	private DeviceDataHelper deviceDataHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bf800_information_screen);
		log = LoggerFactory.getLogger(Bf800DeviceInformation.class);
		deviceDataHelper = new DeviceDataHelper(this);
		tvDeviceNameData = (TextView) findViewById(R.id.tvDeviceNameData);
		tvBatteryLevelData = (TextView) findViewById(R.id.tvBatteryLevelData);
		tvNoOfActiveUserData = (TextView) findViewById(R.id.tvNoOfActiveUserData);
		tvFwVersionData = (TextView) findViewById(R.id.tvFwVersionData);
		tvSwVersionData = (TextView) findViewById(R.id.tvSwVersionData);
		tvValidation = (TextView) findViewById(R.id.tvValidation);
		edScaleNameOptionalData = (EditText) findViewById(R.id.edScaleNameOptionalData);
		// Either BLE exception is logged and the screen still opens, showing the stored
		// configuration from setInitialData without a fresh version request.
		try {
			mBleApi = BleApi.getInstance(getApplicationContext());
			mBleApi.getModuleVersion();
		} catch (BleNotEnableException e) {
			log.error(TAG + "Ble feature is not enabled.(Device Information)", e);
			e.printStackTrace();
		} catch (BleNotSupportedException e) {
			log.error(TAG + "Ble feature is not enabled.(Device Information)", e);
			e.printStackTrace();
		}
		displayToolbar();
	}

	private void displayToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setTitle("");
		ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
		ivInfo.setVisibility(View.GONE);
		TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
		tvSave.setVisibility(View.GONE);
	}

	private void setInitialData() {
		try {

			if (Constants.BF800DeviceConfiguration.getDeviceName().equals(
					"SANITAS SBF70")) {
				// For this one device name, the resource string with its first five characters
				// dropped is appended. A resource shorter than five characters throws here; the
				// catch below logs it and the remaining fields stay unset.
				tvDeviceNameData.setText(Constants.BF800DeviceConfiguration
						.getDeviceName()
						+ getString(R.string.DeviceList_Device_SBF70)
								.substring(5));
			} else {
				tvDeviceNameData.setText(Constants.BF800DeviceConfiguration
						.getDeviceName());
			}

			// Battery level is shown with one decimal through getCulturedNo.
			tvBatteryLevelData.setText(getCulturedNo(Constants.BF800DeviceConfiguration
					.getBetteryLevel()));
			
			// Shows the size of the device's user list, not a stored count.
			tvNoOfActiveUserData.setText(String
					.valueOf(Constants.BF800DeviceConfiguration
							.getUsersOnDevices().size()));
			tvFwVersionData.setText(String
					.valueOf(Constants.BF800DeviceConfiguration
							.getFirmwareVersion()));
			tvSwVersionData.setText(String
					.valueOf(Constants.BF800DeviceConfiguration
							.getScaleVersion()));

			edScaleNameOptionalData
					.setText(Constants.BF800DeviceConfiguration
							.getOptionalDeviceName());

		} catch (Exception e) {
			log.error(TAG + " setInitialData - error:", e);
		}
	}

	@Subscribe
	public void onModuleVersionReceived(final ModuleVersionReceived event) {
		// Bus handlers run on the posting thread, so view updates are posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Constants.BF800DeviceConfiguration.getDeviceName().equals(
						"SANITAS SBF70")) {
					tvDeviceNameData.setText(Constants.BF800DeviceConfiguration
							.getDeviceName()
							+ getString(R.string.DeviceList_Device_SBF70)
									.substring(5));
				} else {
					tvDeviceNameData
							.setText(Constants.BF800DeviceConfiguration
									.getDeviceName());
				}

				tvBatteryLevelData.setText(getCulturedNo(Constants.BF800DeviceConfiguration
						.getBetteryLevel())
						);
				tvNoOfActiveUserData
						.setText(String
								.valueOf(Constants.BF800DeviceConfiguration
										.getUsersOnDevices().size()));
				// The firmware text comes from the event rather than the configuration; the value
				// is then stored into the configuration and persisted below.
				tvFwVersionData.setText(String.valueOf(event.getStatus()));
				tvSwVersionData
						.setText(String
								.valueOf(Constants.BF800DeviceConfiguration
										.getScaleVersion()));

				edScaleNameOptionalData
						.setText(Constants.BF800DeviceConfiguration
								.getOptionalDeviceName());

				Constants.BF800DeviceConfiguration
						.setFirmwareVersion(event.getStatus());
				deviceDataHelper
						.updateDeviceClientRelationship(Constants.BF800DeviceConfiguration);
			}
		});
	}

	@Subscribe
	public void onDeviceDisconnected(final Bf800DeviceDisconnected event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This finish goes through the override, so a duplicate optional name keeps the
				// screen open even after a disconnect.
				ApplicationMgmt.closebf800SelectedScaleSettings();
				Bf800DeviceInformation.this.finish();
			}
		});
	}

	private String getCulturedNo(float value) {
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(
				Locale.getDefault());
		// The decimal separator is the first character of R.string.separator.
		otherSymbols.setDecimalSeparator(getResources().getString(
				R.string.separator).charAt(0));
		// With "0.0", DecimalFormat gives exactly one fraction digit and rounds half-even; 87.25
		// with a "," separator becomes "87,2".
		DecimalFormat df = new DecimalFormat("0.0", otherSymbols);
		return df.format(value);
	}

	@Override
	public void finish() {
		// The lookup runs before the empty check, so it is done even when the name field is empty.
		int hasSameOptional = deviceDataHelper.getOptionalDeviceNameByUserIdandDeviceName(
						Constants.USER_ID,
				        edScaleNameOptionalData.getText().toString(),
	                    Constants.BF800DeviceConfiguration.getId());
		
		// An empty name skips the duplicate check and is always saved, clearing any previous name.
		if (edScaleNameOptionalData.getText().toString().equals("")) {
			tvValidation.setVisibility(View.INVISIBLE);
			updateOptionalScaleName(edScaleNameOptionalData.getText().toString());
		} else if (hasSameOptional > 0) {
			// The screen stays open with this message; the name is not saved.
			tvValidation.setVisibility(View.VISIBLE);
			tvValidation.setText(getResources().getString(
					R.string.BF800_Scale_SameOptionalNameForDifferentScale));
			// Returns without calling super.finish, so the activity stays visible until the name
			// is changed.
			return;
		} else {
			tvValidation.setVisibility(View.INVISIBLE);
			updateOptionalScaleName(edScaleNameOptionalData.getText().toString());
		}
		super.finish();
		Constants.IS_NEW_TASK = true;
	}

	private void updateOptionalScaleName(String optionaScaleValue){
		// Writes to the configuration and the database only when the name actually changed.
		if (!optionaScaleValue
				.equals(Constants.BF800DeviceConfiguration
						.getOptionalDeviceName())) {
			Constants.BF800DeviceConfiguration.setOptionalDeviceName(optionaScaleValue);
			deviceDataHelper
					.updateDeviceClientRelationship(Constants.BF800DeviceConfiguration);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Stored values are shown before registering, so the screen is filled before any version
		// event updates it.
		setInitialData();
		BleApi.registerForNotifications(this);
		if (deviceDataHelper == null) {
			deviceDataHelper = new DeviceDataHelper(this);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here pairs with the registration in onResume, so events are not handled
		// while the screen is paused.
		BleApi.unRegisterForNotifications(this);
	}
}
