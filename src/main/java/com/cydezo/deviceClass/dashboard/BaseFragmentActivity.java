/*
 * Abstract activity that sets up state shared by the app's screens: the database manager, the
 * current user's trusted-device configuration in the global Constants fields, the BLE connection
 * and scanning, and a process-wide crash handler. onCreate and onResume reload trusted devices
 * from the database and get the BleApi instance. onPause records permission and background state,
 * disconnects or stops scanning, and clears the "recently opened" flags. onRestart marks the
 * return from background, so the next onResume runs the NFC, then Bluetooth, then location prompt
 * chain, whose steps continue through dialog buttons, onActivityResult and
 * onRequestPermissionsResult. Log-off and delete-user paths clear the per-user Constants fields
 * and send the user back to the welcome screen.
 */
package com.cydezo.deviceClass.dashboard;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.obbetia.connect.healthmanager.core.json.AccessToken;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.core.util.SHCSecurePreferences;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.BleUtilities;
import com.dalnenor.bleapi.BluetoothLeApi;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.appLaunch.InitialSplashScreen;
import com.cydezo.appLaunch.WelcomeScreenNew;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.common.utility.AppRater;
import com.cydezo.common.utility.GPSTracker;
import com.cydezo.common.utility.Utility;
import com.cydezo.common.utility.extendedControls.CrashDialog;
import com.cydezo.common.utility.extendedControls.SHCInformationDialog;
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks;
import com.cydezo.deviceClass.ble.BleApi;

import de.elmetix.healthcoach.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base activity holding the shared device, database and permission handling
 */
public abstract class BaseFragmentActivity extends SHCActivity
{
    /**
     * Class-wide logger shared with the static snackbar helper.
     */
    private static final Logger log = LoggerFactory.getLogger(BaseFragmentActivity.class);
    private static String TAG = "BaseFragmentActivity";
    /**
     * Latest instance of this activity, set in onCreate and onRestart. The static snackbar helper
     * falls back to it when no activity is passed.
     */
    public static BaseFragmentActivity baseFragmentActivityInstance;
    /**
     * Holds the NFC prompt created in showNFCAlertDialog, so onPause and the dialog's own buttons
     * can dismiss it.
     */
    private AlertDialog alertDialog;

    private Gson gson;

    /**
     * Set by onRestart when the activity comes back without a new task. onResume clears it and
     * runs the background-return checks once per return.
     */
    private boolean isInBackground = false;

    private EditText ed_Password;
    /**
     * Refreshed on every checkNfcBluetoothStatus call. It is null on hardware without NFC, which
     * sends that call straight to the Bluetooth branch.
     */
    private NfcAdapter mNfcAdapter = null;
    /**
     * Logger named "api_log"; the permission request and result paths trace their steps through
     * it.
     */
    private final Logger log_dataTransfer = LoggerFactory.getLogger("api_log");

    /**
     * Replaced with a new tracker on each checkLocationService call.
     */
    public GPSTracker gps;

    /**
     * Context used to build the error dialog
     */
    private Context context = null;

    /**
     * This object of the class handles the Bluetooth connectivity
     */
    public BleApi mBleApi = null;

    /**
     * This object of the class helped to perform the user data operations
     */
    private UserDataHelper userDataHelper = null;

    /**
     * This object of the class will store the devices connection/disconnection information
     */
    private SharedPreferences sharedPreferences = null;

    /**
     * This object of the class will store the scale battery notification status
     */
    private SharedPreferences scaleBatteriesSharedPreferences = null;

    /**
     * This object of the class to store synchronization related information
     */
    private SHCSecurePreferences synchronizationPreferences = null;

    /**
     * This object of the class helped to perform the related devices operations
     */
    public DeviceDataHelper deviceDataHelper = null;

    /**
     :: This method shows a snackbar message if records were sent from a device ::
     Parms :
     1- deviceOperations[Integer]
     2- callSnackbarHelper[Enumeration.SnackbarHelper]
     **/
    public static void showSnackbarOnDeviceTransmitsRecords(int deviceOperations, Enumeration.SnackbarHelper callSnackbarHelper) {
        // Passes a null activity, so the message goes to baseFragmentActivityInstance.
        showSnackbarOnDeviceTransmitsRecords(deviceOperations, callSnackbarHelper, null);
    }

    public static void showSnackbarOnDeviceTransmitsRecords(int deviceOperations, Enumeration.SnackbarHelper callSnackbarHelper, AppCompatActivity activity) {
        // A count of zero or below shows nothing, so callers can pass the raw number of
        // transferred records.
        if (deviceOperations > 0) {
            AppCompatActivity cntx = activity;
            // Falls back to the static instance. If that is also null, only an error is logged.
            if (activity == null) {
                cntx = baseFragmentActivityInstance;
            }
            try {
                if (cntx == null) {
                    log.error(TAG + " : showSnackbarOnDeviceTransmitsRecords" + " : cntx OR baseFragmentActivityInstance not found");
                } else {
                    // The message text is built from the helper type and the record count, then
                    // shown on the chosen activity.
                    Utility.showSnackbar(cntx, (Utility.setSnackbarMsg(cntx, callSnackbarHelper, deviceOperations)));
                }
            } catch (Exception e) {
                // Any failure while building or showing the snackbar is logged and not passed on
                // to the caller.
                log.error(TAG + " : showSnackbarOnDeviceTransmitsRecords" + " : Error : " + e);
            }
        }
    }

    /**
     * This method helps to call at the activation of the activity
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The database check below runs after super.onCreate and before any database access in
        // showSelectedDevices.
        super.onCreate(savedInstanceState);

        try {
            // Initializes the shared DatabaseManager only when no helper exists yet in this
            // process. An IllegalStateException is logged and creation goes on.
            if(com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager.mDatabaseHelper == null) {
                DatabaseManager.initializeInstance(DatabaseHelper.getInstance(getApplicationContext(), null));
            }
        } catch (IllegalStateException ex) {
            log.error(TAG + " : init db : " + ex .getMessage());
        }
        // Publishes this activity early so the static snackbar helper and later callers reach the
        // current screen.
        baseFragmentActivityInstance = this;

        // Check if the location permission was revoked while the application was in the background
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
            // Below Android 12, compares the current fine-location permission with the value
            // onPause stored, and may restart from the splash screen.
            checkApplicationPermissions();
        }

        // Replaces the default handler for every thread in the process. Any uncaught throwable is
        // logged and passed to displayDialog, which ends the process.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                log.error(TAG + "uncaughtException", e);
                displayDialog(e);
            }
        });

        // "ConnectionPreferences" is read and written by showSelectedDevices and
        // resetConnectionPreferences. The scale battery store is reset in onRestart.
        scaleBatteriesSharedPreferences = this.getSharedPreferences("ScaleBatteriesPreferences", Context.MODE_PRIVATE);
        sharedPreferences = this.getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);
        // Synchronization store whose per-user keys ("AccessToken_" and "SyncIntervalTime_" plus
        // the user id) are removed on delete and log-off.
        synchronizationPreferences = new SHCSecurePreferences(this, "Synchronization", "WmTfYa?anLG", true);
        deviceDataHelper = new DeviceDataHelper(this);
        userDataHelper = new UserDataHelper();

        // Both flags are cleared at creation; onResume and onPause read them to decide whether
        // this is a fresh start.
        Constants.IS_NEW_TASK = false;
        Constants.IS_IN_BACKGROUNG = false;

        try {
            // Loads the current user's trusted devices into the global configuration fields. A
            // database state error is logged and creation continues.
            this.showSelectedDevices(true);
        } catch (IllegalStateException ex) {
            log.error(TAG + " : showSelectedDevices: " + ex .getMessage());
        }
        // Bluetooth and Ble implementation
        if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            try {
                if (mBleApi == null) {
                    mBleApi = BleApi.getInstance(getApplicationContext());
                }
                // The trusted list is refreshed on every create, even when mBleApi already
                // existed.
                mBleApi.updateTrustedList();
            } catch (BleNotEnableException o) {
                log.error("Ble feature is not enabled." + o.getMessage());
            } catch (BleNotSupportedException o) {
                log.error("Ble feature is not supported." + o.getMessage());
            }
        }
        // deleteUser and updateActiveUser build their welcome-screen intent from this context.
        Constants.activityContext = this;
    }

    /**
     * This method resets the task and background flags when the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        // Clears the same task and background flags that onCreate clears, so the next activity
        // starts from a known state.
        super.onDestroy();
        Constants.IS_NEW_TASK = false;
        Constants.IS_IN_BACKGROUNG = false;
    }

    /** Hook method called when the activity stops being visible
     * Disconnects a connected SBF72 scale when the application went to the background
     */
    @Override
    protected void onStop() {
        log.debug(TAG +" onStop BleConstants.mIsScaleConnected : " + BleConstants.mIsScaleConnected + ", SBF72 is Connected : " + BluetoothLeApi.isSBF72Connected + ", isAppInBackground : "+  BleUtilities.isAppIsInBackground(this) + " isRecreateUserFlow : " + isRecreateUserFlow);
        log.debug(TAG +" SBF73 is Connected : " + BluetoothLeApi.isSBF73Connected);
        // Disconnects only when a scale is connected, that scale is the SBF72, the app is in the
        // background and no user-recreate flow is running. An SBF73 connection alone does not
        // trigger a disconnect here.
        if (mBleApi!=null && BleConstants.mIsScaleConnected && BluetoothLeApi.isSBF72Connected && (BleUtilities.isAppIsInBackground(this)) && !isRecreateUserFlow)
            mBleApi.disconnectDevice();
        super.onStop();
    }

    /**
     * This method is called when the activity goes to the background
     */
    @Override
    protected void onPause() {
        // Runs before the background bookkeeping below.
        super.onPause();

        // Dismisses the NFC prompt so it is not left attached to an activity that is leaving the
        // foreground.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            Log.d(TAG, "alertDialog dismissed");
        }

        // The bookkeeping is skipped when the pause belongs to a new task start.
        if (!Constants.IS_NEW_TASK) {
            SharedPreferences preferences = this.getSharedPreferences("PermissionStatus", Context.MODE_PRIVATE);
            SharedPreferences.Editor editorPreferences = preferences.edit();
            // From Android 12 on, 1 is stored unconditionally. The stored status is compared only
            // by checkApplicationPermissions, which runs below Android 12 only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                editorPreferences.putString("ApplicationMode", "AppBackground");
                editorPreferences.putInt("LocationPermissionStatus", 1);
                editorPreferences.apply();
            } else {
                editorPreferences.putString("ApplicationMode", "AppBackground");
                // Stores the raw permission check: 0 when granted, -1 when denied.
                // checkApplicationPermissions compares against this value.
                editorPreferences.putInt("LocationPermissionStatus", checkSelfPermission(permission.ACCESS_FINE_LOCATION));
                editorPreferences.apply();
            }
            // Gets the BLE instance lazily. Any exception is logged and leaves mBleApi null, which
            // skips the two blocks below.
            if (mBleApi == null) {
                try {
                    mBleApi = BleApi.getInstance(this);
                } catch (Exception ex) {
                    log.error(TAG + " onResume  ex : " + ex.getMessage());
                }
            }
            // Disconnects when no user-recreate flow protects a connected SBF72/SBF73 scale, and
            // no blood-pressure device is connected. Example: not recreating, scale connected over
            // SBF72, no BP device; the scale term is false, so no disconnect. With nothing
            // connected and no recreate flow, the device is disconnected and force-disconnected. A
            // connected BP device always prevents it.
            if ((mBleApi != null) && (!isRecreateUserFlow || (!BluetoothLeApi.isSBF72Connected && !BluetoothLeApi.isSBF73Connected)) && ((!BleConstants.mIsScaleConnected || ((!BluetoothLeApi.isSBF72Connected) && !BluetoothLeApi.isSBF73Connected) || isRecreateUserFlow) && (BleConstants.mIsBPDeviceConnected == false))) {
                mBleApi.disconnectDevice();
                mBleApi.forceDisconnect();
            }
            if (mBleApi != null) {
                // Scanning stops on every non-new-task pause, whether or not the disconnect above
                // ran.
                mBleApi.stopScanning();
            }

            // Clearing these lets the NFC and Bluetooth prompts appear again on the next return
            // from background.
            Constants.isBluetoothOpenedRecently = false;
            Constants.isNfcOpenedRecently = false;
            Constants.isEditModeChanged = false;
        }
    }

    /**
     * Read by onStop and onPause to keep a connected SBF72 or SBF73 scale. onResume resets it to
     * false.
     */
    public static boolean isRecreateUserFlow = false;

    /**
     * This method helps to call after the activation of the activity
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onResume() {
        super.onResume();
        // Reset at every resume, so the protection only lasts until the next resume.
        isRecreateUserFlow = false;
        boolean firstStart = Constants.IS_NEW_TASK;
        // IS_NEW_TASK is consumed here, so later pauses of this activity run their background
        // bookkeeping.
        Constants.IS_NEW_TASK = false;

        // True only after onRestart, so the checks below run once per return from background.
        if (isInBackground) {
            isInBackground = false;
            // The NFC, Bluetooth and location prompt chain runs only while IS_IN_BACKGROUNG is
            // set. This class itself only ever sets that flag to false.
            if (Constants.IS_IN_BACKGROUNG) {
                checkNfcBluetoothStatus();
            }
            try {
                // Connection statuses are reset before the rate prompt. An exception from either
                // is logged and the resume continues.
                this.resetConnectionPreferences();
                AppRater.rateApplication(this);
            } catch (Exception ex) {
                log.error(TAG+ "onResume :- Error in resetConnectionPreferences" +ex);
            }

        }
        try {
            // Reloads trusted devices on every resume, so the global configuration reflects
            // changes made while away.
            this.showSelectedDevices(false);
        } catch (IllegalStateException ex) {
            log.error(TAG + " onResume : showSelectedDevices: " + ex .getMessage());
        }
        if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            try {
                // Unlike onCreate, the trusted list is only refreshed when the instance is newly
                // obtained here.
                if (mBleApi == null) {
                    mBleApi = BleApi.getInstance(this);
                    mBleApi.updateTrustedList();
                }
            } catch (BleNotEnableException o) {
                log.error("Ble feature is not enabled." + o.getMessage());
            } catch (BleNotSupportedException o) {
                log.error("Ble feature is not supported." + o.getMessage());
            }
        }
        Constants.activityContext = this;
        if (mBleApi != null) {
            // Scanning is never restarted while an AS80 is connected.
            if (!BleConstants.mIsAS80Connected) {
                // Restarts scanning when no device is marked connected and the BP/scale test
                // passes. Example: every flag false gives !BP true and mIsDeviceConnected false,
                // so the device is disconnected and scanning starts again. If mIsDeviceConnected
                // is true, nothing is touched.
                if ((!BleConstants.mIsBPDeviceConnected || (!BleConstants.mIsScaleConnected && (!BluetoothLeApi.isSBF72Connected || !BluetoothLeApi.isSBF73Connected))) && BleConstants.mIsDeviceConnected == false) {
                    mBleApi.disconnectDevice();
                    mBleApi.forceDisconnect();
                    mBleApi.startScanning();
                }
            }
        }
    }

    private void checkNfcBluetoothStatus() {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // NFC takes priority: when the NFC prompt is shown, Bluetooth is only handled later from
        // that dialog's No button or from the ENABLE_NFC result.
        if (mNfcAdapter != null && !mNfcAdapter.isEnabled() && !Constants.isNfcOpenedRecently && Constants.isNfcDevicesAdded) {
            showNFCAlertDialog();
        } else if (Constants.isBluetoothDevicesAdded && !Constants.isBluetoothOpenedRecently) {
            // From Android 12 on, BLUETOOTH_CONNECT must be granted first. Without it, the
            // permissions are requested and the answer arrives in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (isNearByDeviceStatus(this)) {
                    log.debug("TabbedActivity:  onClick isNearByDeviceStatus permission on");
                    isEnableBluetoothPermission(this);
                } else {
                    log.debug("TabbedActivity:  onClick isNearByDeviceStatus ask permission");
                    nearByDeviceRequestPermission(this);
                }
            } else {
                // Below Android 12, the adapter state is read directly from the system Bluetooth
                // service.
                BluetoothManager btManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter mBluetoothAdapter = btManager.getAdapter();
                if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                    // Set before launching, so another resume cannot show the same prompt again
                    // until onPause clears it.
                    Constants.isBluetoothOpenedRecently = true;
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The result arrives in onActivityResult with ENABLE_BLUETOOTH, which then
                    // checks location services if the user accepted.
                    startActivityForResult(enableBtIntent, RequestIdentifier.ENABLE_BLUETOOTH);
                } else {
                    // Bluetooth is already on, so the chain continues with the location service
                    // and permission check.
                    checkLocationService();
                }
            }
        }
    }

    private void showNFCAlertDialog() {

        // Set as soon as the prompt is shown, so later resumes skip it until onPause clears the
        // flag.
        Constants.isNfcOpenedRecently = true;
        // create an alert dialog to turn on NFC
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        builder.setTitle(this.getResources().getString(com.dalnenor.bleapi.R.string.Alert_Header));

        builder.setMessage(this.getString(com.dalnenor.bleapi.R.string.turn_on_NFC));

        // Positive button to turn settings
        builder.setPositiveButton(com.dalnenor.bleapi.R.string.btn_Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Opens the system NFC settings. The return lands in onActivityResult under
                // ENABLE_NFC, which continues with Bluetooth.
                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                startActivityForResult(intent, RequestIdentifier.ENABLE_NFC);
                // The field refers to the dialog created at the end of this method, which owns
                // this button.
                alertDialog.dismiss();
            }
        });

        // Negative button to turn settings
        builder.setNegativeButton(com.dalnenor.bleapi.R.string.btn_No, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                // The No button follows the same Bluetooth steps as checkNfcBluetoothStatus, but
                // only when Bluetooth devices are added and Bluetooth was not prompted recently.
                alertDialog.dismiss();
                if (Constants.isBluetoothDevicesAdded) {
                    if (!Constants.isBluetoothOpenedRecently) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (isNearByDeviceStatus(BaseFragmentActivity.this)) {
                                log.debug("TabbedActivity:  onClick isNearByDeviceStatus permission on");
                                isEnableBluetoothPermission(BaseFragmentActivity.this);
                            } else {
                                log.debug("TabbedActivity:  onClick isNearByDeviceStatus ask permission");
                                nearByDeviceRequestPermission(BaseFragmentActivity.this);
                            }
                        } else {
                            BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                            BluetoothAdapter mBluetoothAdapter = btManager.getAdapter();
                            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                                Constants.isBluetoothOpenedRecently = true;
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, RequestIdentifier.ENABLE_BLUETOOTH);
                            } else {
                                checkLocationService();
                            }
                        }
                    }
                }
            }
        });
        // Kept in the field so onPause and both buttons can dismiss it.
        alertDialog = builder.create();
        alertDialog.show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each request code continues a different step of the NFC, Bluetooth and location prompt
        // chain.
        if (requestCode == RequestIdentifier.ENABLE_NFC) {                   // Check what request code is it and do the work accordingly
            // Set for any return from NFC settings, whatever the result code, so the NFC prompt is
            // not repeated.
            Constants.isNfcOpenedRecently = true;

            // From Android 12 on, the Bluetooth step runs without checking isBluetoothDevicesAdded
            // or isBluetoothOpenedRecently.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (isNearByDeviceStatus(this)) {
                    log.debug("TabbedActivity:  onClick isNearByDeviceStatus permission on");
                    isEnableBluetoothPermission(this);
                } else {
                    log.debug("TabbedActivity:  onClick isNearByDeviceStatus ask permission");
                    nearByDeviceRequestPermission(this);
                }
            } else {
                // Below Android 12, Bluetooth is only requested on BLE hardware.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

                    BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter mBluetoothAdapter = btManager.getAdapter();
                    // A null adapter also starts the enable request.
                    if (mBluetoothAdapter == null || (!mBluetoothAdapter.isEnabled() && Constants.isBluetoothDevicesAdded && !Constants.isBluetoothOpenedRecently)) {
                        Constants.isBluetoothOpenedRecently = true;
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, RequestIdentifier.ENABLE_BLUETOOTH);
                    }
                }
            }

        } else if (requestCode == RequestIdentifier.REQUEST_NEARBY_DEVICE) {
            log.debug("BaseActvity:  onClick onActivityResult permission on");
            // Marks Bluetooth as prompted, then asks for Bluetooth to be enabled if it is off.
            Constants.isBluetoothOpenedRecently = true;
            isEnableBluetoothPermission(this);
        } else if (requestCode == RequestIdentifier.ENABLE_BLUETOOTH) {                   // Check what request code is it and do the work accordingly
            Constants.isBluetoothOpenedRecently = true;
            // Location services are only checked after the user turned Bluetooth on, and only
            // before Android 12.
            if (resultCode == Activity.RESULT_OK && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                checkLocationService();
            }
        }
        // Called last for every request code, so the superclass also receives the result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showSelectedDevices(boolean isFromCreate) {
        Cursor selectedDevices = null;
        String query = null;
        // Each openDatabase here is paired with the closeDatabase at the end of the method.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Selects distinct device names the current USER_ID marks as trusted, ordered by DeviceID.
        // A null IsTrusted counts as untrusted.
        query = "SELECT Distinct D.DeviceID, D.DeviceName FROM Devices as D join DeviceClientRelationship DCR on D.DeviceId = DCR.DeviceId Where DCR.UserId = " + Constants.USER_ID + "  And ifNull(DCR.IsTrusted, 0) = 1 Order By D.DeviceID";
        selectedDevices = database.rawQuery(query, null);
        List<String> trustedDevices = new ArrayList<String>();
        // On an empty result, moveToFirst is false and the list stays empty. Only the SBF72 and
        // SBF73 resets below then take effect.
        if (selectedDevices != null && selectedDevices.moveToFirst()) {
            while (!selectedDevices.isAfterLast()) {
                // Names are matched literally ("SBM67", "SBF73", ...) by the blocks below.
                trustedDevices.add(selectedDevices.getString(selectedDevices.getColumnIndex("DeviceName")));
                selectedDevices.moveToNext();
            }
        }

        // Check if SBM67 is added in user devices
        if (trustedDevices.contains("SBM67") && this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            // When no relationship is found, the earlier SBM67 globals are left unchanged. Only
            // SBF72 and SBF73 are reset before lookup.
            DeviceClientRelationship deviceClientRelationship = this.deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBM67.getValue());
            if (deviceClientRelationship != null) {
                // Set global devices configuration and client details
                Constants.SBM67DeviceConfiguration = deviceClientRelationship;
                // Client details are looked up by the relationship id just stored.
                Constants.currentSBM67User = this.deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBM67DeviceConfiguration.getId());

                // Check Bluetooth status
                if (Constants.SBM67DeviceConfiguration.isTrusted()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        boolean isBluetoothAdvertising = false;
                        BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter mBluetoothAdapter = btManager.getAdapter();
                        if (mBluetoothAdapter != null) {
                            isBluetoothAdvertising = mBluetoothAdapter.isEnabled();
                        }
                    }
                }
            }
        }

        // Check if SBM37 is added in user devices
        if (trustedDevices.contains("SBM37") && this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Same steps as the SBM67 block, for SBM37.
            DeviceClientRelationship deviceClientRelationship = this.deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBM37.getValue());
            if (deviceClientRelationship != null) {
                // Set global devices configuration and client details
                Constants.SBM37DeviceConfiguration = deviceClientRelationship;
                Constants.currentSBM37User = this.deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBM37DeviceConfiguration.getId());

                // Check Bluetooth status
                if (Constants.SBM37DeviceConfiguration.isTrusted()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        boolean isBluetoothAdvertising = false;
                        BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter mBluetoothAdapter = btManager.getAdapter();
                        if (mBluetoothAdapter != null) {
                            isBluetoothAdvertising = mBluetoothAdapter.isEnabled();
                        }
                    }
                }
            }
        }

        // Check if SBC53 is added in user devices
        if (trustedDevices.contains("SBC53") && this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            // Same steps as the SBM67 block, for SBC53.
            DeviceClientRelationship deviceClientRelationship = this.deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBC53.getValue());
            if (deviceClientRelationship != null) {
                // Set global devices configuration and client details
                Constants.SBC53DeviceConfiguration = deviceClientRelationship;
                Constants.currentSBC53User = this.deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBC53DeviceConfiguration.getId());

                // Check Bluetooth status
                if (Constants.SBC53DeviceConfiguration.isTrusted()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        boolean isBluetoothAdvertising = false;
                        BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter mBluetoothAdapter = btManager.getAdapter();
                        if (mBluetoothAdapter != null) {
                            isBluetoothAdvertising = mBluetoothAdapter.isEnabled();
                        }
                    }
                }
            }
        }

        // Check if SBF72 is added in user devices
        Constants.currentSBF72User = new DeviceClientDetails();
        // The SBF72 globals are reset to empty objects on every call, so a scale no longer trusted
        // does not keep its old configuration.
        Constants.SBF72DeviceConfiguration = new DeviceClientRelationship();
        // Only the SBF72 and SBF73 blocks set isBluetoothDevicesAdded. When neither device is
        // trusted, the flag keeps its earlier value.
        if (trustedDevices.contains("SBF72") && this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            // The flag becomes the relationship's trust value. Example: SBF72 trusted but the
            // SBF73 relationship untrusted leaves it false, because the SBF73 block runs later and
            // overwrites it.
            DeviceClientRelationship deviceClientRelationship = this.deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBF72.getValue());
            if (deviceClientRelationship != null) {
                // Set global devices configuration and client details
                Constants.isBluetoothDevicesAdded = deviceClientRelationship.isTrusted(); // for BLE operations
                Constants.SBF72DeviceConfiguration = deviceClientRelationship;
                Constants.currentSBF72User = this.deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBF72DeviceConfiguration.getId());

            }
        }

        // The stored SBF73 MAC address is cleared first and only written back when an SBF73
        // relationship is found.
        sharedPreferences.edit().putString("SBF73MACAddress", null).apply();
        Constants.currentSBF73User = new DeviceClientDetails();
        Constants.SBF73DeviceConfiguration = new DeviceClientRelationship();
        if (trustedDevices.contains("SBF73") && this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            DeviceClientRelationship deviceClientRelationship = this.deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBF73.getValue());
            if (deviceClientRelationship != null) {
                // Set global devices configuration and client details
                Constants.isBluetoothDevicesAdded = deviceClientRelationship.isTrusted(); // for BLE operations
                Constants.SBF73DeviceConfiguration = deviceClientRelationship;
                Constants.currentSBF73User = this.deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBF73DeviceConfiguration.getId());
                // The relationship's Udid is stored as the SBF73 MAC address for connection code
                // that reads "ConnectionPreferences".
                sharedPreferences.edit().putString("SBF73MACAddress", Constants.SBF73DeviceConfiguration.getUdid()).apply();
            }
        }
        // The cursor is closed before the shared database is released.
        selectedDevices.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    private void showError(String message) {
        // Builds the dialog on the context field and shows the message with a single OK button
        // that only dismisses it.
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        dlgAlert.setTitle(com.dalnenor.bleapi.R.string.Alert_Header);
        dlgAlert.setMessage(message);
        dlgAlert.setNeutralButton(com.dalnenor.resourceslibrary.R.string.lbl_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlgAlert.create().show();
    }

    /**
     * This method stores the guest flag of the current user
     */
    public long makeGuestuser() {

        // Returns the number of User rows updated, 0 when none match.
        long id = 0;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        ContentValues values;
        Log.i("user final identfier", Constants.FINAL_IDENTIFIER);

        values = new ContentValues();
        // Writes the current IS_GUEST value to the row of the current USER_ID.
        values.put("IsGuestUser", Constants.IS_GUEST);
        id = database.update("User", values, "UserId=" + Constants.USER_ID, null);

        DatabaseManager.getInstance().closeDatabase();

        return id;
    }


    /**
     * The following method is used to delete an existing user in the database
     */
    public void deleteUser() {

        try {

            // Deletes the user's data, then removes that user's access token and sync interval
            // from the synchronization store while USER_ID is still set.
            this.userDataHelper.deleteUser(Constants.USER_ID, this.getApplicationContext());

            this.synchronizationPreferences.removeValue("AccessToken_" + Constants.USER_ID);
            this.synchronizationPreferences.removeValue("SyncIntervalTime_" + Constants.USER_ID);
            // Called with this activity after the token keys are removed.
            new AccessToken().setPdfExportStatisticsDate(this);

            // Clears the session globals; USER_ID 0 marks no user as active.
            Constants.USER_ID = 0;
            Constants.PASSWORD = "";
            Constants.FIRST_NAME = "";
            Constants.LAST_NAME = "";
            Constants.DOB = "";
            Constants.HeightCM = 0;
            Constants.HeightFeet = 0;
            Constants.HeightInch = 0;
            Constants.IS_CLOUD = false;
            Constants.IS_GUEST = false;
            Constants.Gender = 0;
            Constants.BiologicalGender = 0;
            Constants.FINAL_IDENTIFIER = "";
            Constants.APP_DEVICE_ID = null;

            Constants.BM75DeviceConfiguration = null;
            Constants.SBM67DeviceConfiguration = null;
            Constants.SBM37DeviceConfiguration = null;
            Constants.SBC53DeviceConfiguration = null;

            Constants.GL50DeviceConfiguration = null;

            Constants.currentBm75User = null;
            Constants.currentSBM67User = null;
            Constants.currentSBM37User = null;
            Constants.currentSBC53User = null;

            Constants.currentUserActivitySensorSettings = null;
            // The sensor settings are replaced with a new empty object rather than left null.
            Constants.currentUserActivitySensorSettings = new ActivitySensorSettings();

            Constants.SBF73DeviceConfiguration = null;
            Constants.currentSBF73User = null;

        } catch (Exception ex) {
            Log.e(TAG, "deleteUser", ex);
            log.error("deleteUser - ", ex);
        } finally {
            // Runs even when deletion throws: the welcome screen always opens, this activity
            // finishes and the tabbed activity is closed.
            Intent intent = new Intent(Constants.activityContext, WelcomeScreenNew.class);
            startActivity(intent);
            this.finish();
            ApplicationMgmt.closeTabbedActivity();
        }
    }

    /***
     * This method marks the current user as not last active and returns to the welcome screen
     */
    public long updateActiveUser() {
        // Without log-off, the user's access token and sync interval stay in the synchronization
        // store.
        return updateActiveUser(false);
    }
    /***
     * This method marks the current user as not last active and returns to the welcome screen
     */
    public long updateActiveUser(boolean isLogOff) {

        long id = 0;

        // The select only decides whether the update runs. When no User row exists, id stays 0.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String query;
        ContentValues values;
        Log.i("UserId", "" + Constants.USER_ID);
        query = "Select * from User where UserId=" + Constants.USER_ID;
        Cursor cursor = database.rawQuery(query, null);
        if(cursor!= null && cursor.getCount() != 0 && cursor.moveToFirst()) {

            values = new ContentValues();

            values.put("IsLastActive", false);
            // Returns the number of rows changed; IsLastActive is set false only for the current
            // USER_ID.
            id = database.update("User", values, "UserId=" + Constants.USER_ID, null);

            Log.i("User IsLast Active", "true");
        }
        // The per-user keys are built from USER_ID, so they must be removed before USER_ID is
        // reset to 0 below.
        if (isLogOff){
            try {
                if (synchronizationPreferences!=null){
                    synchronizationPreferences.removeValue("AccessToken_" + Constants.USER_ID);
                    synchronizationPreferences.removeValue("SyncIntervalTime_" + Constants.USER_ID);
                }
            }catch (Exception ex){
                log.error(TAG + " updateActiveUser - "+ Log.getStackTraceString(ex));
            }
        }
        // The cursor is closed before the shared database is released.
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();


        // Same session reset as deleteUser, except that the activity sensor settings are not
        // replaced here.
        Constants.USER_ID = 0;
        Constants.PASSWORD = "";
        Constants.FIRST_NAME = "";
        Constants.LAST_NAME = "";
        Constants.DOB = "";
        Constants.HeightCM = 0;
        Constants.HeightFeet = 0;
        Constants.HeightInch = 0;
        Constants.IS_CLOUD = false;
        Constants.IS_GUEST = false;
        Constants.Gender = 0;
        Constants.BiologicalGender = 0;
        Constants.FINAL_IDENTIFIER = "";
        Constants.APP_DEVICE_ID = null;

        Constants.BM75DeviceConfiguration = null;
        Constants.SBM67DeviceConfiguration = null;
        Constants.SBM37DeviceConfiguration = null;
        Constants.SBC53DeviceConfiguration = null;

        Constants.GL50DeviceConfiguration = null;

        Constants.currentBm75User = null;
        Constants.currentSBM67User = null;
        Constants.currentSBM37User = null;
        Constants.currentSBC53User = null;

        Constants.SBF73DeviceConfiguration = null;
        Constants.currentSBF73User = null;

        // Leaves for the welcome screen and closes the tabbed activity, whatever the update result
        // was.
        Intent intent = new Intent(Constants.activityContext, WelcomeScreenNew.class);
        startActivity(intent);
        this.finish();
        ApplicationMgmt.closeTabbedActivity();

        return id;
    }

    /***
     * This method will manage the history of a user
     */
    public long manageHistory() {

        long id = 0;

        // Queues the user record for cloud users and for any non-guest. A local guest skips it and
        // gets 0.
        if (Constants.IS_CLOUD || !Constants.IS_GUEST) {

            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            String query;
            Cursor userCursor;
            ContentValues values;
            String jsonString;

            query = "Select * from User Where UserId=" + Constants.USER_ID;
            userCursor = database.rawQuery(query, null);

            // Serializes the User row to JSON. Each "Column@TYPE@pattern" argument formats DOB,
            // CreatedDate and UpdatedDate with the shared date-time pattern, and DeviceId as a
            // string.
            jsonString = Utility.getJSONString(this, userCursor, "DOB@DATE@" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), "CreatedDate@DATE@" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), "UpdatedDate@DATE@" + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), "DeviceId@String@");
            values = new ContentValues();
            values.put("UserId", Constants.USER_ID);
            values.put("TableName", "User");
            values.put("RecordData", jsonString);
            // Adds a SynchronizationQueue row for the User table. The insert's row id is cast to
            // int and returned as long; SQLite insert returns -1 on failure.
            id = (int) database.insert("SynchronizationQueue", null, values);

            userCursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        return id;
    }

    /***
     * This method will update the password of a user
     */
    public long updateAccountSettings(String passwordEncrypted, String appSource) {

        long id = 0;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        ContentValues values;
        // Reads the current user's Source value with a bound parameter.
        Cursor cursor = database.query("User", null, "UserId=?", new String[]{"" + Constants.USER_ID}, null, null, null);
        String mac = null;
        if(cursor != null && cursor.moveToFirst()) {
            mac = cursor.getString(cursor.getColumnIndex("Source"));
        }
        cursor.close();

        Date updateDate = new Date();
        // UPDATE_DATE holds the current time in epoch milliseconds as a double; GLOBAL_TIME holds
        // the same moment as a formatted string.
        Constants.UPDATE_DATE = Double.parseDouble(String.valueOf(new Date().getTime()));
        Constants.encryptedPassword = passwordEncrypted;
        Constants.GLOBAL_TIME = Constants.getDateFormatting(updateDate, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(), true);

        // The new source keeps the tail of the old Source from its first "USE" on, after the app
        // type/version and app device id. Example: a Source of "abcUSE12" keeps "USE12".
        String newMacId = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + mac.substring(mac.indexOf("USE"), mac.length());

        values = new ContentValues();
        values.put("UserId", Constants.USER_ID);
        values.put("Password", passwordEncrypted);
        values.put("GlobalTime", Constants.GLOBAL_TIME);
        values.put("UpdatedDate", Constants.UPDATE_DATE);
        values.put("UpdatedSource", newMacId);
        // Stores the encrypted password and update metadata, and returns the number of rows
        // updated.
        id = database.update("User", values, "UserId=" + Constants.USER_ID, null);

        DatabaseManager.getInstance().closeDatabase();

        return id;
    }

    /**
     * This method will return the condition for the Internet connection
     */
    public boolean haveInternet() {
        // Delegates the connectivity decision to the shared utility.
        return Utility.isInternetTobeUsed(this);
    }


    private void displayDialog(Throwable e) {
        // Collects device, build, locale and network details for the crash screen.
        StringBuilder report = new StringBuilder();
        Date curDate = new Date();
        report.append("Phone Model: ").append(android.os.Build.MODEL).append("\n");
        report.append("Android Version: ").append(android.os.Build.VERSION.RELEASE).append("\n");
        report.append("Application Version: ").append(Utility.getCurrentApplicationVersion(this)).append("\n");
        report.append("Date: ").append(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDfdmySlash().format(curDate)).append("\n");
        report.append("Time: ").append(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getTfhMMa().format(curDate)).append("\n");
        report.append("App Culture: ").append(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getCentralLocale().toString().replace("_", "-")).append("\n");
        report.append("Device Culture: ").append(Utility.getDefaultLocale()).append("\n");
        report.append("Wi-fi: ").append(Utility.haveWifi(this)).append("\n");
        report.append("Mobild Data: ").append(Utility.haveMobileDataConnection(this)).append("\n");
        report.append("Manufacturer: ").append(android.os.Build.MANUFACTURER).append("\n");
        report.append("User: ").append(android.os.Build.USER).append("\n");
        report.append("Board: ").append(android.os.Build.BOARD).append("\n");
        report.append("Brand: ").append(android.os.Build.BRAND).append("\n");
        report.append("Device: ").append(android.os.Build.DEVICE).append("\n");
        report.append("Host: ").append(android.os.Build.HOST).append("\n");
        report.append("Build Number: ").append(android.os.Build.ID).append("\n");
        report.append("Product: ").append(android.os.Build.PRODUCT).append("\n");

        Log.e("UncaughtError", "Unhandled exception: " + Log.getStackTraceString(e));
        Log.e("UncaughtError", "Info:" + report);

        // The crash screen starts in a new task because this activity and its process are about to
        // end.
        Intent crashDialog = new Intent(this, CrashDialog.class);
        crashDialog.putExtra("applicationName", this.getResources().getString(com.dalnenor.bleapi.R.string.app_name));
        crashDialog.putExtra("throwable", e);
        crashDialog.putExtra("deviceInfo", report.toString());
        crashDialog.putExtra("pid", android.os.Process.myPid());
        crashDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(crashDialog);
        // The process is killed right after the crash screen is launched; System.exit(10) follows
        // with exit code 10.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    private void resetConnectionPreferences() {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The scale status stays true while a scale is still connected. The BP, glucose and
            // activity-sensor statuses are always reset.
            if (!BleConstants.mIsScaleConnected) {
                editor.putBoolean("ConnectionStatus", false);
            }
            editor.putBoolean("ConnectionStatusBP", false);
            editor.putBoolean("ConnectionStatusGlucose", false);
            editor.putBoolean("ConnectionStatusActivitySensor", false);
            // commit writes synchronously, so the reset is stored before onResume goes on.
            editor.commit();
        }
    }

    /**
     * Checks the fine location permission and requests it if it is not granted
     */
    private boolean requestLocationPermission() {

        Log.d(TAG, "requestLocationPermission");
        log_dataTransfer.debug(TAG +" : requestLocationPermission");

        boolean permissionStatus = false;

        Log.d(TAG, "device with Android-M");
        log_dataTransfer.debug(TAG +" device with Android-M");

        // Check for permissions
        int hasStoragePermission = checkSelfPermission(permission.ACCESS_FINE_LOCATION);
        Log.d(TAG, "check location permission status : " + hasStoragePermission);
        log_dataTransfer.debug(TAG +" : check location permission status : " + hasStoragePermission);

        // Returns true only when the permission is already granted. After a request it returns
        // false, and the answer arrives in onRequestPermissionsResult with request code 1.
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {

            Log.d(TAG, "location permission not granted, request for permission");
            log_dataTransfer.debug(TAG +" : location permission not granted, request for permission");

            // Used only in the log lines; the request itself passes the literal 1.
            int requestCode = 1;

            Log.d(TAG, "permission : " + permission.ACCESS_FINE_LOCATION + " :: requestCode: " + requestCode);
            log_dataTransfer.debug(TAG +" : permission : " + permission.ACCESS_FINE_LOCATION + " :: requestCode: " + requestCode);
            // Request for permission
            requestPermissions(new String[]{permission.ACCESS_FINE_LOCATION}, 1);

        } else {

            permissionStatus = true;
            Log.d(TAG, "location permission already granted");
            log_dataTransfer.debug(TAG +" : location permission already granted");

        }

        return permissionStatus;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        log_dataTransfer.debug(TAG +" : onRequestPermissionsResult : " + "requestCode : " + requestCode );

        // Check that permissions and results are present and complete
        if (permissions == null || permissions.length == 0 || grantResults == null || grantResults.length == 0 || (grantResults.length != permissions.length)) {
            // Incomplete or mismatched results are logged and dropped without calling super.
            log_dataTransfer.info(TAG +" : onRequestPermissionsResult : permissions:" + (permissions!=null?Arrays.toString(permissions):"is null") + ", grantResults:" + (grantResults!=null?Arrays.toString(grantResults):"is null"));
            return;
        } else if (requestCode == 1) {

            // Only the first result is checked. For REQUEST_NEARBY_DEVICE that is
            // BLUETOOTH_CONNECT, which is also the permission isNearByDeviceStatus tests.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                log_dataTransfer.debug(TAG +" : coarse location permission granted");

            } else {

                log_dataTransfer.debug(TAG +" : coarse location permission denied");

            }

        } else if(requestCode == RequestIdentifier.REQUEST_NEARBY_DEVICE


        ) {
            // The nearby-device result is only logged. Nothing here enables Bluetooth after the
            // grant.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                log_dataTransfer.debug(TAG +" : REQUEST_NEARBY_DEVICE permission granted");

            } else {

                log_dataTransfer.debug(TAG +" : REQUEST_NEARBY_DEVICE permission denied");

            }
        }else {
            // Other request codes go to the superclass, so fragment requests still get their
            // results.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }



    /*
     * Restart from the splash screen if the location permission was revoked while the application was in the background
     */
    private void checkApplicationPermissions() {
        SharedPreferences permissionStatusPreferences = this.getSharedPreferences("PermissionStatus", Context.MODE_PRIVATE);
        // "AppStart" is the default before onPause has ever stored a mode, so a first start does
        // nothing.
        String applicationMode = permissionStatusPreferences.getString("ApplicationMode", "AppStart");

        if (applicationMode.equals("AppBackground")) {
            // Default 0, the granted value. Example: stored 0 and now denied (-1) gives -1 < 0, so
            // the app restarts from the splash screen. Stored -1 and now granted (0) does nothing.
            int locationPermissionStatus = permissionStatusPreferences.getInt("LocationPermissionStatus", 0);


            // Check if current locationPermission status is less than the last permission status
            if (checkSelfPermission(permission.ACCESS_FINE_LOCATION) < locationPermissionStatus) {

                // Closes the tabbed activity, opens the splash screen and finishes this activity.
                ApplicationMgmt.closeTabbedActivity();

                Intent splashIntent = new Intent(this, InitialSplashScreen.class);
                startActivity(splashIntent);
                this.finish();
            }
        }
    }

    /**
     * This method will help to check is the location service is enabled in the devices or not
     */
    public boolean checkLocationService() {
        // A new tracker is created on every call and kept in gps.
        gps = new GPSTracker(this);

        // Check if Location is enable or not
        if (gps.canGetLocation()) {

            // With location on, the result is the fine-location permission check, which may start
            // a request.
            return requestLocationPermission();
        } else {
            // With location off, the settings alert is shown and the method returns false.
            gps.showSettingsAlert();
        }
        return false;
    }

    /**
     * This method checks that Bluetooth is enabled and otherwise asks the user to enable it
     */
    public boolean isEnableBluetoothPermission(Activity mActivity) {
        // Shows the enable-Bluetooth request when Bluetooth is off.
        return isEnableBluetoothPermission(mActivity,false);
    }
    public boolean isEnableBluetoothPermission(Activity mActivity, Boolean skipBluetoothDialog) {
        try {
            BluetoothManager btManager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = btManager.getAdapter();
            // A null adapter counts as Bluetooth being off.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                // With skipBluetoothDialog true, only false is reported and no prompt is shown.
                if (!skipBluetoothDialog) {
                    Constants.isBluetoothOpenedRecently = true;
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, RequestIdentifier.ENABLE_BLUETOOTH);
                }
                return false;
            }
        } catch (Exception ex) {
            // Any exception, such as a missing Bluetooth service, is logged and reported as false.
            log.error(TAG + " nearByDeviceRequestPermission - error:" + Log.getStackTraceString(ex));
            return false;
        }
        return true;
    }

    /**
     * All checks run against this activity.
     */
    public boolean isEnableNearByPermission(Activity mActivity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Returns true right after asking for the nearby permission, before the user
                // answered. The result comes back through REQUEST_NEARBY_DEVICE.
                if (!isNearByDeviceStatus(this)) {
                    nearByDeviceRequestPermission(this);
                } else {
                    return isEnableBluetoothPermission(this);
                }
                return true;
            } else {
                // Below Android 12, only the Bluetooth on/off state decides the result.
                return isEnableBluetoothPermission(this);
            }
        } catch (Exception ex) {
            log.error(TAG + " isEnableNearByPermission - error:" + Log.getStackTraceString(ex));
            return false;
        }
    }

    public boolean btPermissionStatus(Activity mActivity) {

        // The result only reflects BLE hardware support; it is false when the check throws.
        try {
            // Use this check to determine whether Bluetooth LE is supported on the device.
            return mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } catch (Exception ex) {
            log.error(TAG + " nearByDeviceRequestPermission - error:" + Log.getStackTraceString(ex));
        }
        return false;
    }

    // Requests the nearby device permissions used from Android 12 on
    public void nearByDeviceRequestPermission(Activity mActivity) {
        try {
            // The answer arrives in onRequestPermissionsResult under this request code.
            int requestCode = RequestIdentifier.REQUEST_NEARBY_DEVICE;
            // Both permissions are requested together. Below Android 12 they are
            // not runtime permissions.
            mActivity.requestPermissions(new String[]{
                    "android.permission.BLUETOOTH_CONNECT",
                    "android.permission.BLUETOOTH_SCAN"
            }, requestCode);
        } catch (Exception ex) {
            log.error(TAG + " nearByDeviceRequestPermission - error:" + Log.getStackTraceString(ex));
        }
    }

    public boolean isNearByDeviceStatus(Activity mActivity) {
        try {
            // Only BLUETOOTH_CONNECT is checked. A null activity or an exception gives false.
            if (mActivity != null && mActivity.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } catch (Exception ex) {
            log.error(TAG + " isNearByDeviceStatus - error:" + Log.getStackTraceString(ex));
        }
        return false;
    }
    @Override
    protected void onRestart() {
        super.onRestart();

        // Restores the static instance, since another screen may have replaced it while this one
        // was stopped.
        baseFragmentActivityInstance = this;

        if (!Constants.IS_NEW_TASK) {
            // Read by the following onResume to run the return-from-background checks.
            isInBackground = true;
            if(scaleBatteriesSharedPreferences != null){
                SharedPreferences.Editor scaleBatteriesEditor = scaleBatteriesSharedPreferences.edit();
                // Resetting this flag lets the scale battery message appear again after the
                // return.
                scaleBatteriesEditor.putBoolean("ScaleBattriesMsgShowAlready", false);
                scaleBatteriesEditor.commit();
            }
        }
    }
    public boolean showLostConnectionPopup() {
        // Shows a single OK dialog with a fixed "Could not connect" message. Both callbacks are
        // empty and the method always returns false.
        SHCInformationDialog shcInformationDialog = new SHCInformationDialog();
        shcInformationDialog.showInformationSingleButtonDialog(BaseFragmentActivity.this, this.getResources().getString(com.dalnenor.bleapi.R.string.Alert_Header), "Could not connect", false, this.getResources().getString(com.dalnenor.resourceslibrary.R.string.lbl_OK), new DialogClickCallBacks() {
            @Override
            public void clickDialogButtonYes() {
            }
            @Override
            public void clickDialogButtonCancel() {
            }
        });
        return false;
    }
}
