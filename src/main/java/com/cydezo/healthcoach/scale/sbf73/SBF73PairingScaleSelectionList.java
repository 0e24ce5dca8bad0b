/*
 * Runs the screen that pairs the app with one SBF73 scale over BLE and then hands off to the next
 * setup screen. onCreate drops any open connection, empties the shared BleApi.allScaleList and
 * loads the user's stored SBF73 relationship into Constants. A scan starts from the Next button,
 * from onResume after one second, or from the Bluetooth-on receiver. Each scan shows a searching
 * dialog with a 20 s timeout and a 30 s timer that prunes stale list entries. The @Subscribe
 * handlers stop scanning and connect to the first scale they accept, then open the settings screen
 * for a trusted configuration or the new-user screen otherwise. The pairingScreenActive flag, set
 * only between onStart and onStop, gates every dialog and delayed step, and onPause and back press
 * cancel timers, timeouts, scanning and the subscription.
 */
package com.cydezo.healthcoach.scale.sbf73;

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
import com.dalnenor.bleapi.events.SBF73ConnectionCompleted;
import com.dalnenor.bleapi.events.SBF73DeviceDisconnected;
import com.dalnenor.bleapi.events.SBF73ScaleFound;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.deviceClass.dashboard.BaseActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SBF73PairingScaleSelectionList extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SBF73PairingScaleSelectionList.class.getSimpleName();
    /**
     * Assigned in onCreate; the error paths in onResume and stopDeviceConnectionProcess check it
     * for null before logging.
     */
    private Logger log = null;
    /**
     * Stays null when getInstance throws in onCreate; onStart then runs the Bluetooth receiver so
     * it can be created once Bluetooth is on, and most scan paths check for null first.
     */
    private BleApi mBleApi = null;

    private DeviceDataHelper deviceDataHelper = null;
    private ProgressDialog progressDialog = null;
    /**
     * Posts the two named timeout runnables; removeCallbacks on this same handler is what cancels
     * them.
     */
    private Handler mHandler = new Handler();
    /**
     * Timer and task are always replaced or cleared together, so a second periodic task never runs
     * beside an old one.
     */
    private Timer timer = null;
    private TimerTask refreshDeviceListTimerTask = null;

    private String lastUdid = "";
    /**
     * Read from the "From" extra and passed on unchanged to whichever screen follows pairing.
     */
    private int from = 0;

    private Device device = null;

    private SharedPreferences sharedPreferences = null;

    private SBF73PairingScaleSelectionList.BluetoothStateChangeReceiver bluetoothStateChangeReceiver = new SBF73PairingScaleSelectionList.BluetoothStateChangeReceiver();

    private CustomProgressDialog progressDialogScaleSearching = null;
    private AlertDialog alertDialog = null;
    /**
     * True from showDialogAfterScanningScale until its OK button is pressed; while true, neither
     * the timer tick nor showScaleSearchingProgressDialog shows the searching dialog.
     */
    private boolean isAlertDialogVisible = false;

    private Button btnCommonSbf73;
    /**
     * Last scale accepted by onSBF73ScaleFound; onSBF73ConnectionCompleted takes its address as
     * the stored udid.
     */
    private BluetoothDevice bluetoothDevice;
    /**
     * Stored SBF73 relationship for the current user, or null if none; re-read in onResume and
     * copied into Constants on connection.
     */
    DeviceClientRelationship deviceClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sbf72_pairing_scale_selection);

        sharedPreferences = getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);

        log = LoggerFactory.getLogger(SBF73PairingScaleSelectionList.class);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            this.from = bundle.getInt("From", 0);
            device = (Device) bundle.getSerializable("device");
        }

        // Published globally so other code can see which device type is being set up.
        Constants.currentDeviceId = device.getDeviceId();
        Log.d(TAG, "DeviceId : " + Constants.currentDeviceId);

        deviceDataHelper = new DeviceDataHelper(this);

        try {
            // Disconnect and clear first so pairing starts with no connection and no remembered
            // scales.
            mBleApi = BleApi.getInstance(this);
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
        btnCommonSbf73 = findViewById(R.id.btnCommonSbf72);
        btnCommonSbf73.setOnClickListener(this);

        for (DeviceClientRelationship deviceClientRelationship : BleApi.allScaleList) {
            if (deviceClientRelationship.isTrusted()) {
                deviceClientRelationship.setInRange(false);
            }
        }

        Constants.USER_ID = getCurrentUserId();

        // With no stored relationship, fresh empty objects are put in Constants so the handlers
        // below can call isTrusted on the configuration without a null check.
        deviceClient = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBF73.getValue());

        if (deviceClient != null) {
            Constants.SBF73DeviceConfiguration = deviceClient;
            Constants.currentSBF73User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBF73DeviceConfiguration.getId());
        } else {
            Constants.SBF73DeviceConfiguration = new DeviceClientRelationship();
            Constants.currentSBF73User = new DeviceClientDetails();
        }

        displayToolbar();
        // Registered so onSBF73ConnectionCompleted can close this screen through ApplicationMgmt
        // before a trusted scale's settings screen opens.
        ApplicationMgmt.setSbf73PairingScaleSelectionActivity(this);
    }

    private void displayToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ((ImageView)toolbar.findViewById(R.id.ivInfo)).setVisibility(View.GONE);
        ((TextView)toolbar.findViewById(R.id.tvSave)).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View arg0) {
        if (arg0.getId() == R.id.btnCommonSbf72) {
            // The listener is removed at once so repeated taps are ignored; onResume, or the
            // switch to remove-scale mode, attaches it again.
            btnCommonSbf73.setOnClickListener(null);
            // The button text picks the action: Next starts a search, the remove-scale text
            // removes the stored scale.
            if (btnCommonSbf73.getText().toString().equalsIgnoreCase(getResources().getString(R.string.Btn_Next))) {
                // Subscribe before scanning so found events reach this screen; dialog, timer,
                // disconnect and scan then run in the same order as in onResume.
                BleApi.registerForNotifications(this);
                if (mBleApi != null) {
                    showScaleSearchingProgressDialog();
                    reScheduleTimerTask();
                    mBleApi.disconnectDevice();
                    mBleApi.startScanning();
                }
            } else if (btnCommonSbf73.getText().toString().equalsIgnoreCase(getResources().getString(R.string.ExistUserDataList_lbl_RemoveScale))) {
                if(!isFinishing()){
                try {
                    mBleApi.removeDevice(SBF73PairingScaleSelectionList.this, false, "SBF73");
                } catch (Exception e) {
                    log.error(TAG+" :  Error : " + e.getMessage());
                }
              }
            }
        }
    }

    /**
     * Cancels any running timer and task, then starts a new timer whose task first runs 30 s after
     * the call and again every 30 s.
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
                List<DeviceClientRelationship> mTempscaleList = new ArrayList<>();
                // Pruning rule: entries seen within 25 s stay; older trusted entries stay but are
                // marked out of range; older untrusted entries are dropped.
                for (DeviceClientRelationship r : BleApi.allScaleList) {
                    long now = new Date().getTime();
                    // Integer division in seconds: 25 900 ms gives 25 and is kept, 26 000 ms gives
                    // 26 and is pruned unless trusted.
                    long secondsDiff = (now - r.getLastFoundTime()) / 1000;
                    if (secondsDiff <= 25) {
                        mTempscaleList.add(r);
                    } else if (r.isTrusted()) {
                        r.setInRange(false);
                        mTempscaleList.add(r);
                    }
                }

                // Contents are replaced in place on the shared static list; building a separate
                // list first avoids changing the list while it is iterated.
                BleApi.allScaleList.clear();
                BleApi.allScaleList.addAll(mTempscaleList);

                // The task runs on the Timer thread, so the dialog must be posted to the UI
                // thread; each tick shows it again and arms a new 20 s search timeout.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAlertDialogVisible)
                            showScaleSearchingProgressDialog();
                    }
                });
            }
        };

        timer = new Timer();
        timer.scheduleAtFixedRate(refreshDeviceListTimerTask, 30000L, 30000L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // onPause unsubscribes through stopDeviceConnectionProcess, so each resume subscribes
            // again.
            BleApi.registerForNotifications(this);

            deviceClient = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBF73.getValue());

            btnCommonSbf73.setOnClickListener(this);
            if (btnCommonSbf73 != null) {
                // This anonymous runnable is not removed in onPause, so it checks
                // pairingScreenActive before doing anything; it restarts the search only while the
                // button still reads Next.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (pairingScreenActive) {
                            if (btnCommonSbf73.getText().toString().equalsIgnoreCase(getResources().getString(R.string.Btn_Next))) {
                                if (mBleApi != null) {
                                    BleApi.allScaleList.clear();
                                    mBleApi.updateTrustedList();
                                    showScaleSearchingProgressDialog();
                                    reScheduleTimerTask();
                                    mBleApi.disconnectDevice();
                                    mBleApi.startScanning();
                                }
                            }
                        }
                    }
                }, 1000L);
            }
        } catch (Exception ex) {
            if (log != null) {
                log.error(TAG + " onResume - error:" + ex.getMessage(), ex);
            }
        }
    }

    @Override
    protected void onPause() {
        // Scanning, timeouts and the timer stop before the activity leaves the foreground.
        stopDeviceConnectionProcess("onPause");
        super.onPause();
    }

    /**
     * Ends a pending connect: cancels its 20 s timeout and closes the connecting dialog, without
     * restarting the scan.
     */
    @Subscribe
    public void onDeviceDisconnected(SBF73DeviceDisconnected deviceDisconnected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from cancelling the callback is ignored so the dialog is still
                    // dismissed.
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
    public void onSBF73ScaleFound(final SBF73ScaleFound event) {
        // Logs the device id from the start extras, not the found scale.
        log.debug("_onSBF73ScaleFound--> " + device.getDeviceId());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                bluetoothDevice = event.getBluetoothDevice();

                if (bluetoothDevice != null && bluetoothDevice.getAddress() != null) {

                    // A trusted configuration only accepts its own paired scale
                    if (Constants.SBF73DeviceConfiguration.isTrusted()) {
                        if (Constants.SBF73DeviceConfiguration.getUdid() != null && bluetoothDevice.getAddress() != null) {
                            // The compare ignores case, so a stored udid and an address that
                            // differ only in letter case still match.
                            if (!Constants.SBF73DeviceConfiguration.getUdid().equalsIgnoreCase(bluetoothDevice.getAddress())) {
                                return;
                            }
                        }
                    }

                    // The first accepted scale ends periodic pruning, since only one scale is
                    // paired.
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }

                    if (refreshDeviceListTimerTask != null) {
                        refreshDeviceListTimerTask.cancel();
                        refreshDeviceListTimerTask = null;
                    }

                    // Scanning stops before the connect starts.
                    mBleApi.stopScanning();
                    mBleApi.forceConnect(bluetoothDevice);

                    // Cancels the search timeout so the scan-result alert does not appear while
                    // connecting.
                    mHandler.removeCallbacks(hideScaleSearchProgressDialogOnRequestTimeOut);

                    // Created once and reused; it cannot be cancelled, so it stays until
                    // connection, SBF73 disconnect or the 20 s timeout.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(SBF73PairingScaleSelectionList.this);
                        progressDialog.setTitle("");
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.login_dialog_desc));
                    }

                    if (pairingScreenActive) {
                        progressDialog.show();
                        // If no completion or disconnect arrives within 20 s,
                        // hideProgressBarOnRequestTimeOut closes this dialog and falls through to
                        // the search timeout path.
                        mHandler.postDelayed(hideProgressBarOnRequestTimeOut, 20000L);
                    }
                }
            }
        });
    }

    @Subscribe
    public void onSBF73ConnectionCompleted(final SBF73ConnectionCompleted event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ignored once the screen is stopped, so no next screen opens from the background.
                if (pairingScreenActive) {
                    try {
                        mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
                    } catch (Exception ex) {
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if(progressDialogScaleSearching != null && progressDialogScaleSearching.isShowing() && pairingScreenActive){
                        progressDialogScaleSearching.dismiss();
                    }

                    if (bluetoothDevice != null && bluetoothDevice.getAddress() != null) {

                        // A stored relationship becomes the configuration with its own trust flag;
                        // otherwise the current configuration is marked untrusted. In both cases
                        // device id, udid, name and user are then filled in.
                        if (deviceClient != null)
                            Constants.SBF73DeviceConfiguration = deviceClient;
                        else
                            Constants.SBF73DeviceConfiguration.setTrusted(false);

                        Constants.SBF73DeviceConfiguration.setDeviceId(Enumeration.HealthCoachDeviceId.SBF73.getValue());
                        Constants.SBF73DeviceConfiguration.setUdid(bluetoothDevice.getAddress());
                        Constants.SBF73DeviceConfiguration.setDeviceName("SBF73");
                        Constants.SBF73DeviceConfiguration.setUserId(Constants.USER_ID);
                        Constants.isBluetoothDevicesAdded = true;

                        Intent i;

                        // Trusted, meaning an already stored scale, leads to its settings screen;
                        // untrusted leads to creating a new scale user.
                        if (Constants.SBF73DeviceConfiguration.isTrusted()) {
                            i = new Intent(SBF73PairingScaleSelectionList.this, SBF73SelectedScaleSettings.class);
                        } else {
                            i = new Intent(SBF73PairingScaleSelectionList.this, SBF73CreateNewUserScreen.class);
                        }

                        // The unknown-measurement count from the event and the incoming From value
                        // go to the next screen.
                        i.putExtra("UnknownMeasurement", event.getUnknownmeasurementCount());
                        i.putExtra("From", from);
                        if (Constants.SBF73DeviceConfiguration.isTrusted()) {
                            // Only the trusted path closes this screen first; the untrusted path
                            // leaves it on the back stack.
                            ApplicationMgmt.closeSbf73PairingSelectionActivity();
                        }
                        startActivity(i);
                    } else {
                        log.debug(TAG + " : onSBF73ConnectionCompleted : bluetoothDevice || bluetoothDevice.getAddress is NULL ");
                    }
                }
            }
        });
    }

    @Override
    public void finish() {
        super.finish();

        // Set on every finish, including the one triggered by a back press on the searching
        // dialog.
        Constants.IS_NEW_TASK = true;
    }

    /**
     * Returns a new list of in-range entries with the given device id, empty when none match.
     */
    private ArrayList<DeviceClientRelationship> getDeviceListByDeviceId(int deviceId) {
        ArrayList<DeviceClientRelationship> tmpDeviceList = new ArrayList<DeviceClientRelationship>();
        for (DeviceClientRelationship deviceClientRelationship : BleApi.allScaleList) {
            if (deviceClientRelationship.getDeviceId() == deviceId) {
                if (deviceClientRelationship.isInRange()) {
                    log.debug(" getDeviceListByDeviceId-->  device added");
                    tmpDeviceList.add(deviceClientRelationship);
                }
            }
        }

        return tmpDeviceList;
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

    @Override
    protected void onStart() {
        super.onStart();
        // Set before the receiver runs so a scan started from onStart can show its dialogs.
        pairingScreenActive = true;
        if (bluetoothStateChangeReceiver != null) {
            IntentFilter bluetoothIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registered on every onStart and unregistered again in onStop. Bluetooth turned on
            // while the screen was stopped is taken up here, as the receiver would have done.
            registerReceiver(bluetoothStateChangeReceiver, bluetoothIntentFilter);
            if (mBleApi == null) {
                bluetoothStateChangeReceiver.onReceive(this, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
            }
        }
    }

    @Override
    protected void onStop() {
        // Cleared first so pending handler runnables that check it show nothing after the stop.
        pairingScreenActive = false;
        if (bluetoothStateChangeReceiver != null) {
            try {
                unregisterReceiver(bluetoothStateChangeReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // onStop has usually unregistered already; the IllegalArgumentException Android throws for
        // an unregistered receiver is caught here.
        if (bluetoothStateChangeReceiver != null) {
            try {
                unregisterReceiver(bluetoothStateChangeReceiver);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles real state-change broadcasts and the intent built in onStart alike.
     */
    private class BluetoothStateChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                //Bluetooth changed...
                Log.d(TAG, "Bluetooth State Changed");
                // The state is read from the system "bluetooth_on" setting, not from intent
                // extras, so the synthetic intent from onStart works too.
                int bluetoothStatus = Settings.System.getInt(context.getContentResolver(), "bluetooth_on", 0);

                if (bluetoothStatus > 0) {
                    //Bluetooth on
                    Log.d(TAG, "Bluetooth on");

                    // Nothing is started on hardware without BLE support.
                    if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

                        try {
                            // The instance is created and scanning started only when none exists
                            // yet; subscription, timer and scan below run on each on-state either
                            // way.
                            if(mBleApi == null) {
                                mBleApi = BleApi.getInstance(SBF73PairingScaleSelectionList.this);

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

                        BleApi.registerForNotifications(SBF73PairingScaleSelectionList.this);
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
    };

    /**
     * Searching dialog whose back press both dismisses it and finishes the activity.
     */
    private class CustomProgressDialog extends ProgressDialog {

        public CustomProgressDialog(Context context) {
            super(context);
        }

        @Override
        public void onBackPressed() {
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Shows the scan-result alert built from three joined strings, and sets isAlertDialogVisible
     * so the searching dialog stays hidden behind it.
     */
    private void showDialogAfterScanningScale() {
        isAlertDialogVisible = true;
        String message = getResources().getString(R.string.Scale_Pairing_Alert_Message1);
        String message1 = getResources().getString(R.string.Scale_Pairing_Alert_Message2);
        String message2 = getResources().getString(R.string.Scale_Pairing_Alert_Message3);

        message = message + message1 + message2;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.Scale_Pairing_Alert_Header));
        builder.setMessage(message);
        builder.setNeutralButton(getResources()
                .getString(R.string.Btn_Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                isAlertDialogVisible = false;

                // For an untrusted configuration, OK restarts scanning and the searching dialog,
                // which arms a new 20 s timeout.
                if (!Constants.SBF73DeviceConfiguration.isTrusted()) {
                    mBleApi.startScanning();
                    showScaleSearchingProgressDialog();
                }
            }
        });

        // Any earlier alert is dismissed before the reference is replaced, so only one is shown.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = builder.create();
        alertDialog.show();

        // For a trusted configuration the search ends: the timer stops and the button switches to
        // remove-scale mode with its listener attached again.
        if (Constants.SBF73DeviceConfiguration.isTrusted()) {

            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }

            if (refreshDeviceListTimerTask != null) {
                refreshDeviceListTimerTask.cancel();
                refreshDeviceListTimerTask = null;
            }


            btnCommonSbf73.setOnClickListener(SBF73PairingScaleSelectionList.this);
            btnCommonSbf73.setText(getResources().getString(R.string.ExistUserDataList_lbl_RemoveScale));
        }
    }

    /**
     * Connect timeout: closes the connecting dialog, then runs the search timeout so scanning
     * stops and the alert appears.
     */
    private Runnable hideProgressBarOnRequestTimeOut = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            SBF73PairingScaleSelectionList.this.hideScaleSearchProgressDialogOnRequestTimeOut.run();
        }
    };

    /**
     * Search timeout: closes the searching dialog, stops scanning even when the screen is
     * inactive, and shows the alert only on an active, undestroyed screen.
     */
    private Runnable hideScaleSearchProgressDialogOnRequestTimeOut = new Runnable() {
        @Override
        public void run() {
            if (progressDialogScaleSearching != null && progressDialogScaleSearching.isShowing()) {
                if(pairingScreenActive) {
                    progressDialogScaleSearching.dismiss();
                }
            }
            mBleApi.stopScanning();
            if(pairingScreenActive && !isDestroyed()) {
                showDialogAfterScanningScale();
            }
        }
    };

    /**
     * Creates the dialog once; it is shown, with a 20 s timeout posted, only when no alert is up
     * and the screen is active.
     */
    private void showScaleSearchingProgressDialog() {

        if (progressDialogScaleSearching == null) {
            progressDialogScaleSearching = new CustomProgressDialog(this);
            progressDialogScaleSearching.setTitle("");
            progressDialogScaleSearching.setCanceledOnTouchOutside(false);
            progressDialogScaleSearching.setMessage(getString(R.string.Scale_Pairing_searchScale));

        }

        if (!isAlertDialogVisible & pairingScreenActive) {
            progressDialogScaleSearching.show();
            mHandler.postDelayed(hideScaleSearchProgressDialogOnRequestTimeOut, 20000L);
        }
    }
    private boolean pairingScreenActive = false;
    /**
     * Undoes a search or connect attempt; the name is used only in log text. The two try blocks
     * keep a failure while cancelling callbacks from skipping the scan, subscription and timer
     * cleanup.
     */
    private void stopDeviceConnectionProcess(String methodName){
        try {
            mHandler.removeCallbacks(hideProgressBarOnRequestTimeOut);
            mHandler.removeCallbacks(hideScaleSearchProgressDialogOnRequestTimeOut);
        } catch (Exception ex) {
            if (log != null) {
                log.error(TAG + " " + methodName + " - error:" + ex.getMessage(), ex);
            }
        }
        try {
            if(mBleApi!=null) {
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
        } catch (Exception ex) {
            if (log != null) {
                log.error(TAG + " " + methodName + " - error:" + ex.getMessage(), ex);
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Cleanup runs before super, which finishes the activity.
        stopDeviceConnectionProcess("onBackPressed");
        super.onBackPressed();
    }


}
