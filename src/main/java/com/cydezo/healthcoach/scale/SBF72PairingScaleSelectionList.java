/*
 * Searches for an SBF72 scale over Bluetooth LE, connects to the first acceptable one, then opens
 * either the scale-settings screen or the new-user screen. Pressing the button starts a scan under
 * a searching spinner with a 20 s timeout, plus a 30 s timer that prunes stale entries from the
 * shared BleApi.allScaleList. A scale-found event stops scanning, force-connects and shows a
 * connecting dialog; the connection-completed event fills the static
 * Constants.SBF72DeviceConfiguration and picks the next screen. The @Subscribe handlers only
 * receive events while registered through BleApi, which happens in onClick, onResume and the
 * Bluetooth receiver and is undone in onPause.
 */
package com.cydezo.healthcoach.scale;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.events.DeviceDisconnected;
import com.dalnenor.bleapi.events.SBF72ConnectionCompleted;
import com.dalnenor.bleapi.events.SBF72DeviceDisconnected;
import com.dalnenor.bleapi.events.SBF72ScaleFound;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SBF72PairingScaleSelectionList extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SBF72PairingScaleSelectionList.class.getSimpleName();

    /**
     * Created in onCreate; before that it is null, which is why onResume and onPause check it
     * before logging.
     */
    private Logger log = null;
    private Button btnCommonSbf72;
    private BleApi mBleApi = null;
    private BluetoothDevice bluetoothDevice;
    private DeviceDataHelper deviceDataHelper = null;
    private ProgressDialog progressDialog = null;
    private Handler mHandler = new Handler();
    private Timer timer = null;
    private TimerTask refreshDeviceListTimerTask = null;
    private String lastUdid = "";
    /**
     * Value of the "From" extra (0 when absent), passed unchanged to the next screen.
     */
    private int from = 0;
    /**
     * onCreate calls getDeviceId on this without a null check, so the launching intent must carry
     * a Device under "device".
     */
    private Device device = null;
    private SharedPreferences sharedPreferences = null;
    /**
     * Registered in onStart and unregistered in onStop.
     */
    private BluetoothStateChangeReceiver bluetoothStateChangeReceiver = new BluetoothStateChangeReceiver();
    private CustomProgressDialog progressDialogScaleSearching = null;
    private AlertDialog alertDialog = null;
    /**
     * True while the no-scale alert is showing; while true the searching spinner and its timeout
     * are not restarted, so the two dialogs never stack.
     */
    private boolean isAlertDialogVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sbf72_pairing_scale_selection);

        sharedPreferences = getSharedPreferences("ConnectionPreferences", MODE_PRIVATE);
        log = LoggerFactory.getLogger(SBF72PairingScaleSelectionList.class);

        // Get parameters from the launching intent.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            from = bundle.getInt("From");
            device = (Device) bundle.getSerializable("device");
        }

        // Stored in a static field so it is visible outside this activity.
        Constants.currentDeviceId = device.getDeviceId();
        Log.d(TAG, "DeviceId : " + Constants.currentDeviceId);

        deviceDataHelper = new DeviceDataHelper(this);

        // Initialize the blue tooth api here.
        try {
            mBleApi = BleApi.getInstance(this);
            // Drops any existing connection, then clears the shared scale list so entries found on
            // an earlier screen do not carry over.
            mBleApi.disconnectDevice();
            mBleApi.setScaleDataTransferMode(1);
            BleApi.allScaleList.clear();
        } catch (BleNotEnableException e) {
            log.error("Ble feature is not enabled.", e);
            e.printStackTrace();
        } catch (BleNotSupportedException e) {
            log.error("Ble feature is not supported.", e);
            e.printStackTrace();
        }


        // Initialize the screen.
        btnCommonSbf72 = (Button) findViewById(R.id.btnCommonSbf72);
        btnCommonSbf72.setOnClickListener(this);

        // If the try block succeeded the list was just cleared and this loop does nothing; it only
        // acts on entries left when getInstance threw before the clear.
        for (DeviceClientRelationship deviceClientRelationship : BleApi.allScaleList) {
            if (deviceClientRelationship.isTrusted()) {
                deviceClientRelationship.setInRange(false);
            }
        }

        Constants.USER_ID = getCurrentUserId();

        // Looks up the stored SBF72 relationship for this user. When none exists, empty objects
        // are put into Constants so later code can call isTrusted and getUdid on them without null
        // checks.
        deviceClient = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBF72.getValue());
        if (deviceClient != null) {
            Constants.SBF72DeviceConfiguration = deviceClient;
            Constants.currentSBF72User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBF72DeviceConfiguration.getId());

        } else {
            Constants.SBF72DeviceConfiguration = new DeviceClientRelationship();
            Constants.currentSBF72User = new DeviceClientDetails();
        }
        displayToolbar();
        // Hands this activity to ApplicationMgmt so other code can reach it.
        ApplicationMgmt.setSbf72PairingScaleSelectionActivity(this);
    }


    /**
     * Dynamically display the toolbar related to this screen.
     */
    private void displayToolbar() {

        // Shows the toolbar with an empty title and hides its info and save actions.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);
        TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
    }


    @Override
    public void onClick(View v) {
        // The button label picks the action: "Next" starts a search, while the remove-scale label,
        // set only by showDialogAfterScanningScale for a trusted scale, removes the paired scale.
        if (v.getId() == R.id.btnCommonSbf72) {

            if (btnCommonSbf72.getText().toString().equalsIgnoreCase(getResources().getString(R.string.Btn_Next))) {
                            /*
                             * Let us re-register the event.
                             */
                btnCommonSbf72.setVisibility(View.GONE);
                BleApi.registerForNotifications(SBF72PairingScaleSelectionList.this);

                if (mBleApi != null) {

                    showScaleSearchingProgressDialog();

                    reScheduleTimerTask();

                    mBleApi.disconnectDevice();
                    mBleApi.startScanning();
                }

            } else if (btnCommonSbf72.getText().toString().equalsIgnoreCase(getResources().getString(R.string.ExistUserDataList_lbl_RemoveScale))) {
                if (!isFinishing()) {
                    try {
                        // Failures are only logged; the screen stays as it is.
                        mBleApi.removeDevice(this, false, "SBF72");
                    } catch (Exception e) {
                        log.error(TAG + " :  Error : " + e.getMessage());
                    }
                }
            }
        }
    }


    /**
     * Cancels any earlier timer and task before making new ones, so only one refresh cycle runs.
     * The first run comes 30 s after scheduling and then every 30 s, on the Timer's own thread.
     */
    public void reScheduleTimerTask() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (refreshDeviceListTimerTask != null) {
            refreshDeviceListTimerTask.cancel();
            refreshDeviceListTimerTask = null;
        }
        refreshDeviceListTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Entries seen within the last 25 s are kept. Older trusted entries are kept but
                // marked out of range, and older untrusted ones are dropped. Example: an untrusted
                // scale last seen 40 s ago gives seconds = 40 > 25 and is removed.
                List<DeviceClientRelationship> tempList = new ArrayList<DeviceClientRelationship>();
                Iterator<DeviceClientRelationship> iterator = BleApi.allScaleList.iterator();
                while (iterator.hasNext()) {
                    DeviceClientRelationship deviceClientRelationship = iterator.next();
                    // Integer division truncates, so 25,999 ms gives 25 and the entry is still
                    // kept.
                    long seconds = (new Date().getTime() - deviceClientRelationship.getLastFoundTime()) / 1000;
                    if (seconds <= 25) {
                        tempList.add(deviceClientRelationship);
                    } else {
                        if (deviceClientRelationship.isTrusted()) {
                            deviceClientRelationship.setInRange(false);
                            tempList.add(deviceClientRelationship);
                        }
                    }
                }
                // The list is rebuilt from the kept entries instead of removing through the
                // iterator.
                BleApi.allScaleList.clear();
                BleApi.allScaleList.addAll(tempList);
                // Dialogs must be shown on the UI thread; the spinner comes back each cycle unless
                // the alert is up.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (!isAlertDialogVisible) {
                            showScaleSearchingProgressDialog();
                        }
                    }
                });
            }
        };
        timer = new Timer();
        timer.scheduleAtFixedRate(refreshDeviceListTimerTask, 1000 * 30, 1000 * 30);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Resets the static flag each time the screen comes to the front.
        BleApi.IsUserListReceived = false;
        try {
            // A hidden button means a search was already running, so the spinner, its 20 s
            // timeout, the scan and the refresh timer are started again.
            if (btnCommonSbf72 != null
                    && btnCommonSbf72.getVisibility() == View.GONE) {
                showScaleSearchingProgressDialog();
                if (mBleApi != null) {
                    reScheduleTimerTask();
                    mBleApi.startScanning();
                }
            }
            // After 1 s the shared list is cleared and refilled through updateTrustedList, and
            // event registration, dropped in onPause, is restored.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mBleApi != null) {
                        BleApi.allScaleList.clear();
                        mBleApi.updateTrustedList();
                    }
                    BleApi.registerForNotifications(SBF72PairingScaleSelectionList.this);
                }
            }, 1000);
        } catch (Exception e) {
            if (log != null) {
                log.error(TAG + " onResume - error:" + e.getMessage(), e);
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {

            // Pending timeouts are removed so they cannot fire while the screen is paused.
            mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
            mHandler.removeCallbacks(hideScaleSearchProgressDialogOnRequestTimeOut);
        } catch (Exception e) {
            if (log != null) {
                log.error(TAG + " onPause - error:" + e.getMessage(), e);
            }
        }
		/*
		 * Unregister the event
		 */
        try {
            if (mBleApi != null) {
                // Scanning, event delivery and the refresh timer all stop while paused; onResume
                // restarts them only if a search was running.
                mBleApi.stopScanning();
            }
            BleApi.unRegisterForNotifications(this);
            if (refreshDeviceListTimerTask != null) {
                refreshDeviceListTimerTask.cancel();
                refreshDeviceListTimerTask = null;
            }
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        } catch (Exception e) {
            if (log != null) {
                log.error(TAG + " onPause - error:" + e.getMessage(), e);
            }
        }
    }

    /**
     * Posted 20 s after a connection attempt starts and closes the connecting dialog if it is
     * still showing. It is removed early when the connection completes or the scale disconnects.
     */
    private Runnable hideProgressBarOnRequestTimeOut = new Runnable() {

        @Override
        public void run() {
            if (progressDialog != null
                    && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Stored relationship loaded in onCreate, or null when this user has none;
     * onSBF72ConnectionCompleted uses it to decide the trusted state.
     */
    DeviceClientRelationship deviceClient;

    @Subscribe
    public void onDeviceDisconnected(SBF72DeviceDisconnected sbf72DeviceDisconnected) {

        // The dialog and handler are touched on the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
                } catch (Exception e) {
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Subscribe
    public void onSBF72ScaleFound(final SBF72ScaleFound sbf72ScaleFound) {

        // Logs the device id from the launching intent, not the address of the found scale.
        log.debug("_onSBF72ScaleFound--> " + device.getDeviceId());

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                {

                    // Kept in the field because onSBF72ConnectionCompleted reads its address
                    // later.
                    bluetoothDevice = sbf72ScaleFound.getBluetoothDevice();
                    if (bluetoothDevice != null && bluetoothDevice.getAddress() != null) {
						/*
						 * If a scale is already trusted, ignore any other scale that is found.
						 */
                        if (Constants.SBF72DeviceConfiguration.isTrusted() && (!Constants.SBF72DeviceConfiguration.getUdid().equalsIgnoreCase(bluetoothDevice.getAddress()))) {
                            return;
                        }

                        // Refresh and scanning stop first so no further found events or spinner
                        // re-shows arrive during the connection.
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                            timer = null;
                        }
                        if (refreshDeviceListTimerTask != null) {
                            refreshDeviceListTimerTask.cancel();
                            refreshDeviceListTimerTask = null;
                        }
                        mBleApi.stopScanning();
                        mBleApi.forceConnect(bluetoothDevice);

                        // Removing the search timeout keeps the no-scale alert from appearing
                        // while the connection is in progress.
                        mHandler.removeCallbacks(hideScaleSearchProgressDialogOnRequestTimeOut);

                        // Created once and reused for later attempts; it cannot be cancelled by
                        // the user.
                        if (progressDialog == null) {

                            progressDialog = new ProgressDialog(SBF72PairingScaleSelectionList.this);
                            progressDialog.setTitle("");
                            progressDialog.setCancelable(false);
                            progressDialog.setMessage(getString(R.string.login_dialog_desc));

                        }

                        progressDialog.show();


                        // 1000 * 20 = 20000 ms before hideProgressBarOnRequestTimeOut closes the
                        // dialog.
                        mHandler.postDelayed(hideProgressBarOnRequestTimeOut, (1000 * 20));
                    }
                }
            }
        });
    }

    @Subscribe
    public void onSBF72ConnectionCompleted(
            final SBF72ConnectionCompleted sbf72ConnectionCompleted) {
        // Runs on the UI thread because it dismisses a dialog and starts an activity.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {
                    mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
                } catch (Exception e) {
                }

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // A stored relationship keeps its own trusted flag. Without one, the config is
                // marked untrusted, which sends the user to the new-user screen.
                if (deviceClient != null) {
                    Constants.SBF72DeviceConfiguration = deviceClient;
                } else {
                    Constants.SBF72DeviceConfiguration.setTrusted(false);
                }

                Constants.SBF72DeviceConfiguration.setDeviceId(Enumeration.HealthCoachDeviceId.SBF72.getValue());
                // Relies on a scale-found event having set bluetoothDevice before this event
                // arrives.
                Constants.SBF72DeviceConfiguration.setUdid(bluetoothDevice.getAddress());
                Constants.SBF72DeviceConfiguration.setDeviceName("SBF72");
                Constants.SBF72DeviceConfiguration.setUserId(Constants.USER_ID);

                Constants.isBluetoothDevicesAdded = true;

                // Example: a stored, trusted relationship opens SBF72SelectedScaleSettings; with
                // no stored relationship it opens SBF72CreateNewUserScreen.
                Intent intent = new Intent(SBF72PairingScaleSelectionList.this, Constants.SBF72DeviceConfiguration.isTrusted()
                        ? SBF72SelectedScaleSettings.class : SBF72CreateNewUserScreen.class);

                intent.putExtra("UnknownMeasurement", sbf72ConnectionCompleted.getUnknownmeasurementCount());
                intent.putExtra("From", from);
                startActivity(intent);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including the one from the spinner's back press, sets this static flag.
        Constants.IS_NEW_TASK = true;
    }


    /**
     * Returns only the entries from the shared list that have the given device id and are marked
     * in range; an empty list when none match.
     */
    private ArrayList<DeviceClientRelationship> getDeviceListByDeviceId(int deviceId) {
        ArrayList<DeviceClientRelationship> deviceClientRelationshipList = new ArrayList<DeviceClientRelationship>();
        for (DeviceClientRelationship deviceClient : BleApi.allScaleList) {
            if (deviceClient.getDeviceId() == deviceId && deviceClient.isInRange()) {
                log.debug(" getDeviceListByDeviceId-->  device added");
                deviceClientRelationshipList.add(deviceClient);
            }
        }
        return deviceClientRelationshipList;
    }


    @Subscribe
    public void onDeviceDisconnect(DeviceDisconnected deviceDisconnected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mBleApi != null) {
                    mBleApi.startScanning();
                }

            }
        });
    }

    /**
     * Reacts to Bluetooth being switched on by creating the BLE API if needed, registering for
     * events and restarting scanning together with the refresh timer.
     */
    private class BluetoothStateChangeReceiver extends
            BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                Log.d(TAG, "Bluetooth State Changed");

                // The on/off state is read from system settings, not from the intent extras, so
                // the bare intent built in onStart works too.
                if (Settings.System.getInt(context.getContentResolver(), "bluetooth_on", 0) > 0) {
                    Log.d(TAG, "Bluetooth on");
                    if (getPackageManager()
                            .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        try {
                            if (mBleApi == null) {
                                // getInstance is only called while the field is null, so an
                                // existing instance is not replaced.
                                mBleApi = BleApi.getInstance(SBF72PairingScaleSelectionList.this);
                                mBleApi.setScaleDataTransferMode(1);
                                mBleApi.startScanning();
                            }
                        } catch (BleNotEnableException e) {
                            log.error("Ble feature is not enabled.", e);
                            e.printStackTrace();
                        } catch (BleNotSupportedException e) {
                            log.error("Ble feature is not supported.", e);
                            e.printStackTrace();
                        }
                        BleApi.registerForNotifications(SBF72PairingScaleSelectionList.this);

                        if (mBleApi != null) {
                            reScheduleTimerTask();
                            mBleApi.startScanning();
                        }
                    }
                } else {
                    Log.d(TAG, "Bluetooth off");
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered in onStart and unregistered in onStop. Bluetooth turned on while the screen
        // was stopped is taken up here, as the receiver would have done.
        if (bluetoothStateChangeReceiver != null) {
            // Registered here, so the receiver works only between onStart and onStop.
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(bluetoothStateChangeReceiver, filter);
            // When onCreate could not create the API, the receiver logic runs once at once, in
            // case Bluetooth is already on.
            if (mBleApi == null) {
                bluetoothStateChangeReceiver.onReceive(this, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (bluetoothStateChangeReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws an
                // IllegalArgumentException; it is caught and printed.
                unregisterReceiver(bluetoothStateChangeReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Search timeout, 20 s after the spinner was last shown: closes the spinner, stops scanning
     * and shows the no-scale alert.
     */
    private Runnable hideScaleSearchProgressDialogOnRequestTimeOut = new Runnable() {

        @Override
        public void run() {

            if (progressDialogScaleSearching != null && progressDialogScaleSearching.isShowing()) {
                progressDialogScaleSearching.dismiss();
            }

            if (mBleApi != null) {
                mBleApi.stopScanning();
            }

            showDialogAfterScanningScale();
        }
    };


    /**
     * Sets the flag first so the refresh task does not re-show the spinner behind the alert.
     */
    private void showDialogAfterScanningScale() {
        isAlertDialogVisible = true;
        String message = getResources().getString(R.string.Scale_Pairing_Alert_Message1);
        message += getResources().getString(R.string.Scale_Pairing_Alert_Message2);
        message += getResources().getString(R.string.Scale_Pairing_Alert_Message3);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.Scale_Pairing_Alert_Header));
        builder.setMessage(message);
        // OK clears the flag. With no trusted scale, it restarts scanning and the spinner, so the
        // search repeats in 20 s cycles.
        builder.setNeutralButton(getResources().getString(R.string.Btn_Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                isAlertDialogVisible = false;
                if (!Constants.SBF72DeviceConfiguration.isTrusted()) {
                    if (mBleApi != null) {
                        mBleApi.startScanning();
                    }
                    showScaleSearchingProgressDialog();
                }
            }
        });

        // An alert that is still showing is dismissed before the field is overwritten, so no older
        // alert is left without a reference.
        if (alertDialog != null && alertDialog.isShowing()) {

            alertDialog.dismiss();
        }
        alertDialog = builder.create();
        alertDialog.show();

        // With a trusted scale the refresh timer stops and the button comes back with the
        // remove-scale label, so the next tap removes the scale instead of searching.
        if (Constants.SBF72DeviceConfiguration.isTrusted()) {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
            if (refreshDeviceListTimerTask != null) {
                refreshDeviceListTimerTask.cancel();
                refreshDeviceListTimerTask = null;
            }

            btnCommonSbf72.setVisibility(View.VISIBLE);
            btnCommonSbf72.setText(getResources().getString(R.string.ExistUserDataList_lbl_RemoveScale));
        }
    }

    private void showScaleSearchingProgressDialog() {
        // Created once and reused; a tap outside does not close it.
        if (progressDialogScaleSearching == null) {
            progressDialogScaleSearching = new CustomProgressDialog(this);
            progressDialogScaleSearching.setTitle("");
            progressDialogScaleSearching.setCanceledOnTouchOutside(false);
            progressDialogScaleSearching.setMessage(getString(R.string.Scale_Pairing_searchScale));
        }

        // Each show replaces any pending timeout with a new 20 s timeout, so only one is queued.
        if (!isAlertDialogVisible) {
            progressDialogScaleSearching.show();
            mHandler.removeCallbacks(hideScaleSearchProgressDialogOnRequestTimeOut);
            mHandler.postDelayed(hideScaleSearchProgressDialogOnRequestTimeOut, 20000);
        }
    }

    /**
     * The spinner's back press closes the dialog through super and then finishes the activity, so
     * backing out of a search leaves the screen.
     */
    private class CustomProgressDialog extends ProgressDialog {


        public CustomProgressDialog(Context context) {
            super(context);
        }

        @Override
        public void onBackPressed() {
            super.onBackPressed();
            SBF72PairingScaleSelectionList.this.finish();
        }
    }
}
