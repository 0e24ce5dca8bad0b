/*
 * Shows the supported devices by name and, on a tap, opens the pairing screen chosen from the
 * device name, passing on the origin code and the tapped Device itself. The list view and the
 * devices list share positions, because the names are built from the devices in the same order.
 */
package com.cydezo.authentication.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.cydezo.deviceClass.activity.ble.ActivitySensorActivitySettings;
import com.cydezo.deviceClass.bloodPressure.ble.SbXDeviceSettingsScreen;
import com.cydezo.deviceClass.dashboard.TabbedActivity;
import com.cydezo.deviceClass.scale.ble.SBF70PairingInstructionScreen;
import com.cydezo.deviceClass.scale.ble.SBF7xPairingInstructionScreen;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;

import java.util.ArrayList;

import de.elmetix.healthcoach.R;

/**
 * Lists the devices the app supports, so one can be added after sign-up or log-in ("From" 0) or from the
 * settings ("From" 1). A device opens its pairing screen; "later" goes on to the dashboard after sign-up
 * and back to the settings otherwise.
 */
public class DeviceInfoListScreen extends AppCompatActivity {

	/**
	 * Origin code read from the "From" extra, 0 when absent. It is forwarded to every pairing
	 * screen and decides where "later" leads.
	 */
	private int from = 0;
	private ArrayList<Device> devices = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_info_list);
		from = getIntent().getIntExtra("From", 0);

		// Replaces the empty initial list. Names are added in the same order, so a list position
		// indexes this list directly.
		devices = new DeviceDataHelper(this).getDeviceData();
		ArrayList<String> names = new ArrayList<>();
		for (Device device : devices) {
			names.add(device.getDeviceName());
		}
		ListView lvDeviceInfoList = (ListView) findViewById(R.id.lvDeviceInfoList);
		lvDeviceInfoList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
		lvDeviceInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Device device = devices.get(position);
				// A name that getPairingScreen does not know returns null, and the tap does
				// nothing.
				Class<?> pairingScreen = getPairingScreen(device.getDeviceName());
				if (pairingScreen != null) {
					Intent intent = new Intent(DeviceInfoListScreen.this, pairingScreen);
					intent.putExtra("From", from);
					intent.putExtra("device", device);
					startActivity(intent);
				}
			}
		});

		Button btnDeviceInfoListLater = (Button) findViewById(R.id.btnDeviceInfoListLater);
		btnDeviceInfoListLater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an origin of 0 opens the dashboard first; any other value just finishes,
				// returning to the screen below.
				if (from == 0) {
					startActivity(new Intent(DeviceInfoListScreen.this, TabbedActivity.class));
				}
				finish();
			}
		});
	}

	/** The screen that pairs a device of this model, as the devices list of the settings opens it. */
	static Class<?> getPairingScreen(String deviceName) {
		// Matches exact, case-sensitive names. A null name would throw from the string switch, so
		// callers must pass a non-null name.
		switch (deviceName) {
			case "SBF70":
				return SBF70PairingInstructionScreen.class;
			case "SBF72":
			case "SBF73":
				return SBF7xPairingInstructionScreen.class;
			case "SBM67":
			case "SBM37":
			case "SBC53":
				return SbXDeviceSettingsScreen.class;
			case "SAS75":
				return ActivitySensorActivitySettings.class;
			default:
				return null;
		}
	}
}
