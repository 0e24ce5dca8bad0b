/*
 * Screen that holds a Bluetooth LE link to the activity sensor open while waiting for the device
 * to confirm that an alarm was set, then closes itself and the related settings screens. onCreate
 * and onResume obtain the shared BleApi, and onResume and onPause pair scanning and event-bus
 * registration with the visible state. An inner broadcast receiver, registered in onStart and
 * removed in onDestroy, re-obtains the API and resumes scanning when Bluetooth is switched back
 * on. The isScreenResumed flag is shared between the lifecycle callbacks and the receiver so the
 * receiver only restarts scanning while the screen is in the foreground.
 */
package com.cydezo.healthcoach.activitysensor;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.dalnenor.bleapi.events.AS80DeviceDisconnected;
import com.dalnenor.bleapi.events.AS80UserSettingSetSuccessfully;
import com.dalnenor.bleapi.events.AlarmSetSuccessfully;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.TabbedActivity;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitySensorSyncSettings extends BaseActivity {
    /**
     * Launch origin read from the "From" extra; stays 0 when no extras are passed, which later
     * selects the return to TabbedActivity.
     */
    private int from = 0;
    private String TAG = "ActivitySensorSyncSettings";
    private ActivitySensorSettings activitySensorSettings = new ActivitySensorSettings();
    private BluetoothStateChangeReceiver bluetoothStateChangeReceiver = new BluetoothStateChangeReceiver();
    /**
     * Stays null when the device lacks BLE or getInstance throws, so every use below checks it
     * first.
     */
    private BleApi mBleApi = null;
    /**
     * Set true in onResume and false in onPause; read by the Bluetooth receiver to decide whether
     * to restart scanning.
     */
    private boolean isScreenResumed = false;
    private Logger log = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_sync_settings);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            from = extras.getInt("From");
        }

        log = LoggerFactory.getLogger(ActivitySensorSyncSettings.class);
        // Replaces the freshly built instance with the shared current-user object, so the trusted
        // and in-range flags set below also change Constants.currentUserActivitySensorSettings.
        activitySensorSettings = Constants.currentUserActivitySensorSettings;
        // A non-null, non-empty MAC address means a sensor is already paired, so it is marked
        // trusted but not yet in range.
        if ((Constants.currentUserActivitySensorSettings.getMacAddress() != null) && (!Constants.currentUserActivitySensorSettings.getMacAddress().equals(""))) {
            activitySensorSettings.setTrusted(true);
            activitySensorSettings.setInRange(false);
        }
        if (getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            try {
                mBleApi = BleApi.getInstance(getApplicationContext());
                // Both transfer modes are set to 1 while this screen is open; the alarm handler
                // puts the AS80 mode back to 0 before leaving.
                mBleApi.setAS80TransferMode(1);
                mBleApi.setScaleDataTransferMode(1);
            } catch (BleNotEnableException enEx) {
                log.error("Ble feature is not enabled.", enEx);
                enEx.printStackTrace();
            } catch (BleNotSupportedException notEx) {
                log.error("Ble feature is not supported.", notEx);
                notEx.printStackTrace();
            }
        }
        displayToolbar();
    }

    /**
     * Shows the shared toolbar with an empty title and hides its info icon and save button, which
     * this screen does not use.
     */
    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView information = (ImageView) toolbar.findViewById(R.id.ivInfo);
        information.setVisibility(View.GONE);
        TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);

    }

    @Subscribe
    public void onAS80DeviceDisconnected(AS80DeviceDisconnected deviceDisconnected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Posted on the UI thread because the handler finishes activities and starts a new one,
     * whatever thread delivered the event.
     */
    @Subscribe
    public void onAS80AlarmSetSuccessfully(AlarmSetSuccessfully alarmSetSuccessfully) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Constants.isGotoActivity = true;
                // Resets the AS80 transfer mode to 0 before the screens close, undoing the value 1
                // set when the API was obtained.
                mBleApi.setAS80TransferMode(0);
                ApplicationMgmt.closeAS80ActivitySettings();
                ApplicationMgmt.closeDeviceInfoScreenActivity();
                // finish runs before the new activity starts, so IS_NEW_TASK is already true when
                // TabbedActivity launches.
                finish();
                // For example, a launch with no extras or with From 0 returns to TabbedActivity
                // with From 3; a launch with From 2 only closes.
                if (from == 0) {
                    Intent deviceInfoIntent = new Intent(ActivitySensorSyncSettings.this, TabbedActivity.class);
                    TabbedActivity.isFromOtherActivity = true;
                    deviceInfoIntent.putExtra("From", 3);
                    startActivity(deviceInfoIntent);
                }
            }
        });
    }

    @Subscribe
    public void onAS80UserSettingsSetSuccessfully(AS80UserSettingSetSuccessfully userSettingSetSuccessfully) {
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish so every close path, including the alarm handler, marks the next
        // launch as a new task.
        Constants.IS_NEW_TASK = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bluetoothStateChangeReceiver != null) {
            try {
                // Wrapped in try because unregisterReceiver throws if the receiver is not
                // registered at that point.
                unregisterReceiver(bluetoothStateChangeReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isScreenResumed = true;
        if (getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            try {
                // Only retries when onCreate or the receiver left the API unset, so transfer modes
                // are not reset on every resume.
                if (mBleApi == null) {
                    mBleApi = BleApi.getInstance(getApplicationContext());
                    mBleApi.setAS80TransferMode(1);
                    mBleApi.setScaleDataTransferMode(1);
                }
            } catch (BleNotEnableException enEx) {
                log.error("Ble feature is not enabled.", enEx);
                enEx.printStackTrace();
            } catch (BleNotSupportedException notEx) {
                log.error("Ble feature is not supported.", notEx);
                notEx.printStackTrace();
            }
        }

        // Registered on every resume and removed in onPause, so bus events reach the subscribe
        // methods only while the screen is in front.
        BleApi.registerForNotifications(this);
        if (mBleApi != null) {
            mBleApi.startScanning();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (bluetoothStateChangeReceiver != null) {
            // Registered each time the screen starts; only ACTION_STATE_CHANGED broadcasts reach
            // the receiver.
            final IntentFilter bluetoothIntentFilter = new IntentFilter(
                    BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(bluetoothStateChangeReceiver, bluetoothIntentFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before scanning stops so a Bluetooth-on broadcast arriving while paused does not
        // restart scanning.
        isScreenResumed = false;
        BleApi.unRegisterForNotifications(this);
        if (mBleApi != null) {
            mBleApi.stopScanning();
        }
    }


    private class BluetoothStateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                Log.d(TAG, "Bluetooth State Changed");
                // Any value above 0 counts as on; a missing setting reads as 0 and falls to the
                // off branch, which only logs.
                if (Settings.System.getInt(context.getContentResolver(),
                        Settings.Global.BLUETOOTH_ON, 0) > 0) {
                    Log.d(TAG, "Bluetooth on");
                    if (getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_BLUETOOTH_LE)) {
                        try {
                            // Bluetooth being off when the screen opened can leave the API unset,
                            // so turning it on is the next chance to obtain it.
                            if (mBleApi == null) {
                                mBleApi = BleApi.getInstance(getApplicationContext());
                                mBleApi.setAS80TransferMode(1);
                                mBleApi.setScaleDataTransferMode(1);
                            }
                        } catch (BleNotEnableException enEx) {
                            log.error("Ble feature is not enabled.", enEx);
                            enEx.printStackTrace();
                        } catch (BleNotSupportedException notEx) {
                            log.error("Ble feature is not supported.", notEx);
                            notEx.printStackTrace();
                        }

                        // Scanning restarts when Bluetooth comes back on only while the screen is
                        // resumed; a paused screen starts scanning again in onResume.
                        if (isScreenResumed) {
                            if (mBleApi != null) {
                                mBleApi.startScanning();
                            }
                            BleApi.registerForNotifications(ActivitySensorSyncSettings.this);
                        }
                    }
                } else {
                    Log.d(TAG, "Bluetooth off");
                }

            }
        }
    }

}
