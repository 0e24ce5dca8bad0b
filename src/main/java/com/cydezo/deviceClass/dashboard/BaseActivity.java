/*
 * Abstract base for the app's dashboard screens that ties each screen's lifecycle to shared app
 * state kept in static Constants fields. onPause saves the location permission and whether the
 * current user has a login PIN; onRestart marks the instance as returning, and the next onResume
 * shows the PIN prompt or runs the NFC-then-Bluetooth enable chain, which continues in dialog
 * handlers and onActivityResult. onCreate and onResume load the user's trusted devices into
 * Constants. A background upload task can log the user out, delete the profile or ask for the
 * password again. Helpers for Bluetooth permissions, BLE connection checks, crash reports and
 * date/time pickers are shared with subclasses.
 */
package com.cydezo.deviceClass.dashboard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;


import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.obbetia.connect.healthmanager.core.json.AccessToken;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.GetValidateUserDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.webservices.CheckSyncVersionService;
import com.obbetia.connect.healthmanager.core.webservices.GetValidateUserService;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import com.dalnenor.bleapi.BleUtilities;
import com.dalnenor.bleapi.BluetoothLeApi;
import com.dalnenor.bleapi.events.SBF72DeviceDisconnected;
import com.dalnenor.bleapi.events.SBF73DeviceDisconnected;
import com.cydezo.appLaunch.WelcomeScreenNew;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.common.sync.Synchronization;
import com.cydezo.common.utility.GPSTracker;
import com.cydezo.common.utility.Utility;
import com.cydezo.common.utility.extendedControls.CrashDialog;
import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.healthcoach.controls.PinDialog;
import com.obbetia.connect.healthmanager.core.controls.OnDateCancelListener;
import com.obbetia.connect.healthmanager.core.controls.OnDateSetListener;
import com.obbetia.connect.healthmanager.core.controls.OnTimeSetListener;
import com.obbetia.connect.healthmanager.core.controls.DatePickerFragment;
import com.obbetia.connect.healthmanager.core.controls.TimePickerFragment;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.core.util.SHCSecurePreferences;

import de.elmetix.healthcoach.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Subclasses inherit the lifecycle overrides below, so a subclass that overrides onPause, onResume
 * or onActivityResult must call super for the PIN, NFC and Bluetooth steps to keep running.
 */
public abstract class BaseActivity extends SHCActivity {
    /**
     * Fetched again on each checkNfcBluetoothStatus; it is null on a phone without NFC, and the
     * NFC prompt is then skipped.
     */
    private NfcAdapter mNfcAdapter = null;
    /**
     * Created in onCreate before the first showSelectedDevices, which reads device relationships
     * through it.
     */
    private DeviceDataHelper deviceDataHelper = null;
    /**
     * Registered for ACTION_STATE_CHANGED in onStart and unregistered in onDestroy.
     */
    private BluetoothStateChangeReceiver bluetoothStateChangeReceiver = new BluetoothStateChangeReceiver();
    private String TAG = "BaseActivity";
    private final Logger log = LoggerFactory.getLogger(BaseActivity.class);
    /**
     * Named logger kept apart from the class logger; the location and nearby-device permission
     * steps write to it.
     */
    private final org.slf4j.Logger log_dataTransfer = LoggerFactory.getLogger("api_log");
    /**
     * Holds the NFC prompt so both of its buttons and onPause can dismiss the same dialog.
     */
    private AlertDialog alertDialog;
    /**
     * Replaced by a new tracker on each checkLocationService call.
     */
    public GPSTracker gps;
    private UserDataHelper userDataHelper = null;
    /**
     * The PIN last read from the User table in the PIN dialog's onOk.
     */
    private String pinNo = null;
    /**
     * Per instance: set by onRestart and cleared by the next onResume, so the lock and
     * NFC/Bluetooth checks run once per return to the foreground.
     */
    private boolean isInBackground = false;
    private static boolean isPinDialogCancelled = false;   // to cancel pin dialog if user pressed home
    /**
     * Static, so a prompt shown by one screen can be cancelled from the onPause of any screen
     * built on this class.
     */
    private static PinDialog pinDialog;
    /**
     * Set by the upload task to the context it was started with; showError uses it only when
     * Constants.activityContext is null.
     */
    private Context context = null;
    /**
     * Day/month/year format for the date line of the crash report; displayDialog swaps it for a
     * time format.
     */
    private SimpleDateFormat dateFormat = null;
    private Gson gson;
    /**
     * The field of the re-enter-password dialog; its text is what CheckUserTask sends to the
     * server.
     */
    private EditText ed_Password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set last visited activity
        Constants.activityContext = this;

        // To Check Application permissions, on coming back from the background
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Below S only: compares the live fine-location permission with what onPause saved and
            // closes the app when it was withdrawn while away.
            checkApplicationPermissions();
        }

        // To Catch un-handled exception.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // The default handler is process-wide and captures this activity, so the activity
            // created last reports every uncaught exception; displayDialog then ends the process.
            throwable.printStackTrace();
            displayDialog(throwable);
        });

        // Initialize Date formate
        dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

        // A newly created screen starts with both flags cleared, so no PIN prompt is due until a
        // later onPause arms the lock again.
        Constants.IS_NEW_TASK = false;
        Constants.IS_IN_BACKGROUNG = false;

        deviceDataHelper = new DeviceDataHelper(this);
        userDataHelper = new UserDataHelper();

        // When DatabaseManager.getInstance throws IllegalStateException, the catch initializes the
        // manager with a new DatabaseHelper and runs the query once more; a second failure is not
        // caught.
        try {
            showSelectedDevices(true);
        } catch (IllegalStateException e) {
            DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
            DatabaseManager.initializeInstance(dbHelper);
            showSelectedDevices(true);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only when IS_NEW_TASK is false; isInBackground then makes the next onResume run the PIN
        // or NFC/Bluetooth checks.
        if (!Constants.IS_NEW_TASK) {
            isInBackground = true;

            if (scaleBatteriesSharedPreferences != null) {
                SharedPreferences.Editor editor = scaleBatteriesSharedPreferences.edit();
                editor.putBoolean("ScaleBattriesMsgShowAlready", false);
                editor.commit();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // catching it lets super.onDestroy still run.
        if (bluetoothStateChangeReceiver != null) {
            try {
                unregisterReceiver(bluetoothStateChangeReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Constants.IS_IN_BACKGROUNG = false;
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        // The NFC prompt is dismissed so it is not left attached to a screen that is no longer in
        // front.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            log.debug(TAG, "alertDialog dismissed");
        }

        if (!Constants.IS_NEW_TASK) {

            // Above S the stored status is fixed at 1; checkApplicationPermissions runs only below
            // S and there reads the live checkSelfPermission value (0 granted, -1 denied) written
            // by the else branch.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
                SharedPreferences locationStatus = getSharedPreferences("PermissionStatus", MODE_PRIVATE);
                SharedPreferences.Editor prefs_Editor = locationStatus.edit();
                prefs_Editor.putString("ApplicationMode", "AppBackground");
                prefs_Editor.putInt("LocationPermissionStatus", 1);
                prefs_Editor.apply();
            } else {
                SharedPreferences locationStatus = getSharedPreferences("PermissionStatus", MODE_PRIVATE);
                SharedPreferences.Editor prefs_Editor = locationStatus.edit();
                prefs_Editor.putString("ApplicationMode", "AppBackground");
                prefs_Editor.putInt("LocationPermissionStatus", checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION));
                prefs_Editor.apply();
            }

            // Reads the current user's row: a non-empty SafeLoginPIN arms both lock flags, a null
            // or empty one turns the lock off, and no row leaves both flags as they were.
            Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery("Select * from User Where UserId=" + Constants.USER_ID, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (cursor.getString(cursor.getColumnIndex("SafeLoginPIN")) != null) {
                    if (cursor.getString(cursor.getColumnIndex("SafeLoginPIN")).length() != 0) {
                        Constants.IS_IN_BACKGROUNG = true;
                        Constants.isCodeLockActive = true;
                    } else {
                        Constants.isCodeLockActive = false;
                    }
                } else {
                    Constants.isCodeLockActive = false;
                }
            }
            // The cursor is closed before closeDatabase so each openDatabase here is matched by
            // one closeDatabase.
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
            // isPinDialogCancelled stays true while a prompt from showCodeLockAlertDialog is
            // unanswered, so leaving the app with it open cancels it and the next return builds a
            // fresh one.
            if (isPinDialogCancelled) {
                if (pinDialog != null && pinDialog.isShowing()) {
                    pinDialog.cancel();
                }
            }

            // Cleared every time so a later pause does not cancel a prompt that the user already
            // answered.
            isPinDialogCancelled = false;

        }
        // Clearing these lets the NFC and Bluetooth prompts appear again on the next foreground
        // cycle.
        Constants.isBluetoothOpenedRecently = false;
        Constants.isNfcOpenedRecently = false;
        Constants.isEditModeChanged = false;

        // An SBF72 or SBF73 link is dropped only when BleUtilities.isAppIsInBackground reports
        // true, so moving between the app's own screens keeps it; BleApi errors are logged and the
        // pause goes on.
        if (BluetoothLeApi.isSBF72Connected || BluetoothLeApi.isSBF73Connected) {

            if (BleUtilities.isAppIsInBackground(BaseActivity.this)) {

                try {
                    BleApi bleApi = BleApi.getInstance(BaseActivity.this);
                    if (bleApi != null) {
                        bleApi.disconnectDevice();
                    }
                } catch (Exception e) {
                    log.error(TAG + " onResume : error : " + e.getMessage());
                }
            }
        }


        // super.onPause runs last, after the state above has been saved.
        super.onPause();
    }

    @Override
    protected void onStart() {

        super.onStart();
        if (bluetoothStateChangeReceiver != null) {
            final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registered on every onStart; the receiver's onReceive checks the action again before
            // acting.
            registerReceiver(bluetoothStateChangeReceiver, filter);
        }
    }

    /**
     * Get current user Id (current user is last activated user)
     */
    public int getCurrentUserId() {
        // Returns the UserId of the first row with IsLastActive = 1, or 0 when no user is marked;
        // updateActiveUser clears that flag on logout.
        int currentUserId = 0;

        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery("Select * from User where IsLastActive = 1", null);

        if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
            currentUserId = cursor.getInt(cursor.getColumnIndex("UserId"));
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return currentUserId;
    }

    protected void checkAndCreateLogFolder() {
        try {
            // getExternalFilesDir can return null when shared storage is unavailable; the
            // resulting exception lands in the outer catch and is only logged.
            File destinationPath = new File(getExternalFilesDir(null).getAbsolutePath() + File.separator);
            File[] files = destinationPath.listFiles();
            // Logback is reconfigured only when the directory is missing or holds no files;
            // otherwise the current configuration is left as is.
            if (!destinationPath.exists() || (files == null || files.length == 0)) {
                LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
                try {
                    JoranConfigurator configurator = new JoranConfigurator();
                    configurator.setContext(lc);
                    // reset drops the current appenders before the asset's configuration is
                    // applied.
                    lc.reset();

                    StringBuilder xmlString = new StringBuilder();
                    try {
                        InputStream inputStream = getAssets().open("logback.xml");
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                        String line;
                        // Lines are appended without line breaks before the text is handed to the
                        // configurator as bytes.
                        while ((line = reader.readLine()) != null) {
                            xmlString.append(line);
                        }
                        reader.close();
                        inputStream.close();
                    } catch (IOException exIO) {
                        log.error(TAG + " checkAndCreateLogFolder - exIO", exIO);
                    }
                    // When the asset cannot be read, the builder stays empty and that empty text
                    // is passed on; a JoranException from the configurator is logged below.
                    configurator.doConfigure(new ByteArrayInputStream(xmlString.toString().getBytes()));
                } catch (JoranException exJ) {
                    log.error(TAG + " checkAndCreateLogFolder - exJ", exJ);
                }
            }
        } catch (Exception ex) {
            log.error(TAG + " checkAndCreateLogFolder - ex", ex);
        }
    }


    private SharedPreferences sharedPreferences = null;
    private SharedPreferences scaleBatteriesSharedPreferences = null;

    @Override
    protected void onResume() {
        super.onResume();

        boolean isNewTask = Constants.IS_NEW_TASK;
        Constants.IS_NEW_TASK = false;

        // True only after onRestart ran with IS_NEW_TASK false.
        if (isInBackground) {
            isInBackground = false;

            // IS_IN_BACKGROUNG was armed by onPause when a PIN exists; after a correct PIN the
            // dialog runs checkNfcBluetoothStatus itself, so both branches reach the same check.
            if (Constants.IS_IN_BACKGROUNG) {
                showCodeLockAlertDialog();

            } else {
                checkNfcBluetoothStatus();
            }
            try {
                // Failures here are printed only, so the device reload below still runs.
                resetConnectionPreferences();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // The trusted devices are reloaded on every resume, with the same re-initialization
            // fallback as in onCreate.
            showSelectedDevices(false);
        } catch (IllegalStateException e) {
            DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
            DatabaseManager.initializeInstance(dbHelper);
            showSelectedDevices(false);
        }

    }

    /**
     * Called after the PIN step on each return to the foreground; isNfcDevicesAdded and
     * isBluetoothDevicesAdded in Constants decide whether NFC or Bluetooth matter for this user at
     * all.
     */
    private void checkNfcBluetoothStatus() {

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // NFC takes priority. The Bluetooth flow runs only when the NFC prompt is not shown, and
        // it also continues from the NFC dialog's "No" button and from the ENABLE_NFC result. The
        // "opened recently" flags stop the same prompt from repeating in one foreground cycle.
        if ((mNfcAdapter != null && !mNfcAdapter.isEnabled()) && !Constants.isNfcOpenedRecently && Constants.isNfcDevicesAdded) {
            // NFC off, no NFC prompt yet this cycle and NFC devices added: only the NFC prompt is
            // shown, and Bluetooth follows from its buttons or the settings result.
            showNFCAlertDialog();

        } else {
            if (Constants.isBluetoothDevicesAdded && !Constants.isBluetoothOpenedRecently) {
                // From S, BLUETOOTH_CONNECT must be granted before the adapter can be enabled.
                // Without it, the runtime request (REQUEST_NEARBY_DEVICE) is made first, and
                // onActivityResult continues for that code.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (isNearByDeviceStatus(this)) {
                        log.debug("TabbedActivity:  onClick isNearByDeviceStatus permission on");
                        isEnableBluetoothPermission(this);
                    } else {
                        log.debug("TabbedActivity:  onClick isNearByDeviceStatus ask permission");
                        nearByDeviceRequestPermission(this);
                    }
                } else  {
                    // Device with less vertion then S
                    BluetoothAdapter btAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                    // Below S the system enable request starts when the adapter is off; its
                    // ENABLE_BLUETOOTH result runs the location check on success, and an adapter
                    // that is already on runs it here directly.
                    if (btAdapter == null || !btAdapter.isEnabled()) {
                        Constants.isBluetoothOpenedRecently = true;
                        Intent bluetoothIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(bluetoothIntent,
                                RequestIdentifier.ENABLE_BLUETOOTH);
                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            checkLocationService();
                        }
                    }
                }
            }
        }
    }

    /**
     * The flag is set first so a second call in the same cycle does not show the prompt again.
     */
    private void showNFCAlertDialog() {
        Constants.isNfcOpenedRecently = true;
        AlertDialog.Builder warnOnNFCDialog = new AlertDialog.Builder(this);
        warnOnNFCDialog.setTitle(getResources().getString(R.string.Alert_Header));
        warnOnNFCDialog.setMessage(getString(R.string.turn_on_NFC));
        warnOnNFCDialog.setPositiveButton(R.string.btn_Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                // The NFC settings screen returns to onActivityResult as ENABLE_NFC, which carries
                // on with Bluetooth.
                startActivityForResult(intent, RequestIdentifier.ENABLE_NFC);
                alertDialog.dismiss();
            }
        });
        warnOnNFCDialog.setNegativeButton(R.string.btn_No, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "No" runs the same Bluetooth steps as checkNfcBluetoothStatus, so declining NFC
                // still leads on to Bluetooth.
                alertDialog.dismiss();
                if (Constants.isBluetoothDevicesAdded && !Constants.isBluetoothOpenedRecently) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (isNearByDeviceStatus(BaseActivity.this)) {
                            log.debug("TabbedActivity:  onClick isNearByDeviceStatus permission on");
                            isEnableBluetoothPermission(BaseActivity.this);
                        } else {
                            log.debug("TabbedActivity:  onClick isNearByDeviceStatus ask permission");
                            nearByDeviceRequestPermission(BaseActivity.this);
                        }
                    } else {
                        BluetoothAdapter btAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                        if (btAdapter == null || !btAdapter.isEnabled()) {
                            Constants.isBluetoothOpenedRecently = true;
                            Intent bluetoothIntent = new Intent(
                                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(bluetoothIntent,
                                    RequestIdentifier.ENABLE_BLUETOOTH);
                        } else {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                checkLocationService();
                            }
                        }
                    }
                }
            }
        });
        // Stored in the field so the button handlers and onPause dismiss this very dialog.
        alertDialog = warnOnNFCDialog.create();
        alertDialog.show();
    }

    /**
     * Shows the PIN prompt when onPause found a PIN; otherwise goes straight on to
     * checkNfcBluetoothStatus.
     */
    private void showCodeLockAlertDialog() {
        if (Constants.isCodeLockActive) {
            // Marks the prompt as open so onPause cancels it if the user leaves before answering.
            isPinDialogCancelled = true;

            pinDialog = new PinDialog(BaseActivity.this, new PinDialog.PinDialogListener() {

                @Override
                public void onOk(Dialog dialog, String input) {
                    // The PIN is read again when OK is pressed, so the comparison uses the value
                    // stored at that moment.
                    Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery("Select SafeLoginPIN from User where UserId=" + Constants.USER_ID, null);

                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        pinNo = cursor.getString(cursor.getColumnIndex("SafeLoginPIN"));

                        if (pinNo != null) {
                            if (pinNo.length() > 0) {
                                // Exact string match: a correct PIN clears both flags, closes the
                                // prompt and continues; a wrong one only shows a toast and keeps
                                // the prompt open for another try.
                                if (pinNo.equals(input)) {
                                    Constants.IS_IN_BACKGROUNG = false;
                                    Constants.IS_NEW_TASK = false;
                                    dialog.dismiss();
                                    checkNfcBluetoothStatus();

                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.SecurityPIN_Lbl_InvalidPIN), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                checkNfcBluetoothStatus();
                            }
                        } else {
                            checkNfcBluetoothStatus();
                        }
                    } else {
                        // If No User Found
                        checkNfcBluetoothStatus();
                    }

                    cursor.close();
                    DatabaseManager.getInstance().closeDatabase();

                }

                @Override
                public void onCancel(Dialog dialog) {
                    // Cancel sends the user to the home screen instead of the locked screen; the
                    // flag is cleared first so the following onPause does not cancel this dialog
                    // again.
                    dialog.dismiss();
                    isPinDialogCancelled = false;

                    Intent intent2 = new Intent(Intent.ACTION_MAIN);
                    intent2.addCategory(Intent.CATEGORY_HOME);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(intent2);
                }
            }, true, true);
            // The dialog is kept in the static field, which is what onPause looks at.
            pinDialog.show();

        } else {
            checkNfcBluetoothStatus();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // ENABLE_NFC is the NFC settings screen started from showNFCAlertDialog; the result code is
        // ignored because the settings screen gives no useful result.
        if (requestCode == RequestIdentifier.ENABLE_NFC) {
            // Marks NFC as handled for this cycle whatever the user did in settings.
            Constants.isNfcOpenedRecently = true;

            // From S on this takes the same permission-first path as checkNfcBluetoothStatus.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (isNearByDeviceStatus(this)) {
                    log.debug("TabbedActivity:  onClick isNearByDeviceStatus permission on");
                    isEnableBluetoothPermission(this);
                } else {
                    log.debug("TabbedActivity:  onClick isNearByDeviceStatus ask permission");
                    nearByDeviceRequestPermission(this);
                }
            } else {
                BluetoothAdapter btAdapter;
                // Below S the enable request is offered only on phones with Bluetooth LE.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    btAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

                    if (btAdapter == null || !btAdapter.isEnabled() && Constants.isBluetoothDevicesAdded
                            && !Constants.isBluetoothOpenedRecently) {
                        Constants.isBluetoothOpenedRecently = true;
                        Intent bluetoothIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(bluetoothIntent,
                                RequestIdentifier.ENABLE_BLUETOOTH);
                    }
                }
            }

        } else if (requestCode == RequestIdentifier.REQUEST_NEARBY_DEVICE) {
            log.debug("BaseActvity:  onClick onActivityResult permission on");
            // Set before isEnableBluetoothPermission so the enable request is not started a second
            // time in this cycle.
            Constants.isBluetoothOpenedRecently = true;
            isEnableBluetoothPermission(this);

        } else if (requestCode == RequestIdentifier.ENABLE_BLUETOOTH) {
            Constants.isBluetoothOpenedRecently = true;

            // A refused enable request ends the chain here; the location check runs only on
            // RESULT_OK below S.
            if (resultCode == Activity.RESULT_OK) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    checkLocationService();
                }
            }
        }
    }


    /**
     * Loads the current user's trusted devices and, for each of SBM67, SBM37, SBC53 and GL50EVO in
     * the list, copies its client relationship into Constants, plus the client details for the
     * first three.
     */
    private void showSelectedDevices(boolean isOnCreate) {
        String qry = "SELECT Distinct D.DeviceID, D.DeviceName FROM " +
                "Devices as D join DeviceClientRelationship DCR on D.DeviceId = DCR.DeviceId " +
                "Where DCR.UserId = " + Constants.USER_ID + " "
                + " And ifNull(DCR.IsTrusted, 0) = 1 Order By D.DeviceID";
        // Names come back once each, ordered by DeviceID; a relationship whose IsTrusted is null
        // or not 1 leaves the device out.
        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(qry, null);
        ArrayList<String> selectedDevices = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Only the names are collected; the checks below match on them.
                    selectedDevices.add(cursor.getString(cursor.getColumnIndex("DeviceName")));
                    cursor.moveToNext();
                }
            }
        }

        // Each device is loaded only on phones with Bluetooth LE; without it, or with no
        // relationship found, the matching Constants fields keep their previous values.
        if (selectedDevices.contains("SBM67")) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                DeviceClientRelationship deviceClinetRelation = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,
                        com.obbetia.connect.healthmanager.core.util.Enumeration.HealthCoachDeviceId.SBM67.getValue());
                if (deviceClinetRelation != null) {
                    Constants.SBM67DeviceConfiguration = deviceClinetRelation;

                    // Assign client details to current SBM67 user
                    Constants.currentSBM67User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBM67DeviceConfiguration.getId());

                    if (Constants.SBM67DeviceConfiguration.isTrusted() && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                        if (mBluetoothAdapter != null) {
                            mBluetoothAdapter.isEnabled();
                        }
                    }
                }
            }
        }

        if (selectedDevices.contains("SBM37")) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                DeviceClientRelationship deviceClinetRelation = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,
                        com.obbetia.connect.healthmanager.core.util.Enumeration.HealthCoachDeviceId.SBM37.getValue());
                if (deviceClinetRelation != null) {
                    Constants.SBM37DeviceConfiguration = deviceClinetRelation;
                    Constants.currentSBM37User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBM37DeviceConfiguration.getId());
                    if (Constants.SBM37DeviceConfiguration.isTrusted() && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                        if (mBluetoothAdapter != null) {
                            mBluetoothAdapter.isEnabled();
                        }
                    }
                }
            }
        }


        if (selectedDevices.contains("SBC53")) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                DeviceClientRelationship deviceClinetRelation = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,
                        com.obbetia.connect.healthmanager.core.util.Enumeration.HealthCoachDeviceId.SBC53.getValue());
                if (deviceClinetRelation != null) {
                    Constants.SBC53DeviceConfiguration = deviceClinetRelation;

                    // Assign client details to current SBC53 user
                    Constants.currentSBC53User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBC53DeviceConfiguration.getId());

                    if (Constants.SBC53DeviceConfiguration.isTrusted() && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                        if (mBluetoothAdapter != null) {
                            mBluetoothAdapter.isEnabled();
                        }
                    }
                }
            }
        }


        if (selectedDevices.contains("GL50EVO")) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                // GL50EVO is looked up by its name string rather than by an enumeration value.
                DeviceClientRelationship deviceClinetRelation = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, "GL50EVO");
                if (deviceClinetRelation != null) {
                    Constants.GL50DeviceConfiguration = deviceClinetRelation;
                    if (Constants.GL50DeviceConfiguration.isTrusted() && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                        if (mBluetoothAdapter != null) {
                            mBluetoothAdapter.isEnabled();
                        }
                    }
                }
            }
        }


        // Closed only after all lookups, so the deviceDataHelper calls above run while this
        // database is still open.
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Starts an upload only when background sync is on and a chosen network type is present: Wi-Fi
     * when that option is set, mobile data when that one is; either match is enough.
     */
    public void callSyncUploadRequest(Context context) {

        if (Constants.BACKGROUND_SYNC) {
            if ((Constants.isAutomaticSyncWifiSelected && com.obbetia.connect.healthmanager.core.util.Utilities.haveWifi(BaseActivity.this)) ||
                    (Constants.isAutomaticSyncMobileDataSelected && com.obbetia.connect.healthmanager.core.util.Utilities.haveMobileDataConnection(BaseActivity.this))) {
                // The passed context reaches doInBackground as params[0].
                new SynchronizationUploadTask().execute(context);
            }
        }
    }

    /**
     * Shows a one-button alert owned by the last created screen, or by the context field when
     * there is none; any exception while building or showing it is logged instead of thrown.
     */
    protected void showError(String message) {
        try {
            AlertDialog.Builder build = new AlertDialog.Builder(Constants.activityContext != null ? Constants.activityContext : context);
            build.setTitle(R.string.Alert_Header);
            build.setMessage(message);
            build.setNeutralButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            build.create().show();
        } catch (Exception ex) {
            log.error(TAG + " showError - error:" + ex.getMessage() + ", " + ex.getCause());
        }
    }

    /**
     * Checks the sync version and uploads on a background thread, then maps the outcome to
     * dialogs; IS_MANUAL_SYNC_RUNNING is true from onPreExecute until onPostExecute runs.
     */
    private class SynchronizationUploadTask extends AsyncTask<Context, Void, Integer> {
        @Override
        protected void onPreExecute() {
            Constants.IS_MANUAL_SYNC_RUNNING = true;
        }

        @Override
        protected Integer doInBackground(Context... params) {
            try {
                String response = CheckSyncVersionService.callWebErvice();
                // A body containing a "Message" key is treated as a server error (-1). Otherwise
                // the body is parsed as a boolean: anything but "true", case-insensitive, gives
                // false and returns SYNC_VERSION_NOT_MATCHED.
                if (!response.contains("\"Message\"")) {
                    Boolean isVersionMatched = Boolean.valueOf(response);
                    if (isVersionMatched) {
                        // Stores the caller's context in the activity field that showError falls
                        // back to.
                        context = params[0];
                        Synchronization mSync = new Synchronization(getApplicationContext());
                        // The status code returned here is what onPostExecute branches on.
                        return mSync.uploadSynchronizationRequest();
                    } else {
                        return Synchronization.SYNC_VERSION_NOT_MATCHED;
                    }

                } else
                    return -1;
            } catch (Exception e) {
                Log.e(TAG, "SynchronizationUploadTask", e);
                log.error("SynchronizationUploadTask - ", e);
            }
            // Reached only after an exception; OTHER_ERROR has no branch in onPostExecute, so the
            // failure is silent apart from the logs.
            return Synchronization.OTHER_ERROR;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Cleared before any dialog is shown, whatever the result.
            Constants.IS_MANUAL_SYNC_RUNNING = false;
            // Results of uploadSynchronizationRequest; INVALID_USER means the local password is
            // out of date. Other values show nothing.
            if (result == Synchronization.SYNC_VERSION_NOT_MATCHED) {
                showError(getResources().getString(R.string.Synchronization_Version_NotMatched));
            } else if (result == Synchronization.DELETED_USER) {
                // The dialogs are owned by Constants.activityContext, the last created screen,
                // which need not be this one.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(Constants.activityContext);
                alertDialog.setTitle(R.string.Alert_Header);
                alertDialog.setMessage(getResources().getString(R.string.Deleted_Profile_Web));
                // Keep profile marks the user as guest in the User table; Delete removes the user
                // and returns to the welcome screen. The dialog is not cancelable, so one of the
                // two must be chosen.
                alertDialog.setPositiveButton(R.string.Alert_btn_KeepProfile, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Constants.IS_GUEST = true;
                        makeGuestuser();
                    }
                });
                alertDialog.setNegativeButton(R.string.Alert_btn_DeleteProfile, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteUser();
                    }
                });
                alertDialog.setCancelable(false);
                AlertDialog dialog = alertDialog.create();
                dialog.show();
            } else if (result == Synchronization.INVALID_USER) {
                // reset password local
                final Dialog dialog = new Dialog(Constants.activityContext);
                dialog.setContentView(R.layout.dialog_current_password);
                dialog.setTitle(getString(com.dalnenor.bleapi.R.string.app_name));
                ed_Password = (EditText) dialog.findViewById(R.id.edPassword);
                Button buttonSet = (Button) dialog.findViewById(R.id.buttonSet);
                Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
                buttonSet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A blank entry does nothing and keeps the dialog open; otherwise the
                        // dialog closes before the check starts.
                        if (ed_Password.getText().toString().trim().length() > 0) {
                            dialog.dismiss();
                            // Without internet no check is made; the request failure message is
                            // shown instead.
                            if (haveInternet()) {
                                try {
                                    new CheckUserTask().execute(ed_Password.getText().toString());
                                } catch (Exception e) {
                                    Log.e(TAG, "SynchronizationUploadTask", e);
                                    log.error(TAG + " SynchronizationUploadTask - ", e);
                                }
                            } else {
                                showError(getString(R.string.ServerRequest_Msg_Failed));
                            }
                        }
                    }
                });
                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Cancel logs the user out through updateActiveUser, which also leaves the
                        // screen.
                        updateActiveUser();
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
            } else if (result == Synchronization.USER_LOKED
                    || result == Synchronization.USER_PASSWORD_RESET_SERVERSIDE) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(Constants.activityContext);
                alertDialog.setTitle(R.string.Alert_Header);
                // A server-side reset and a blocked account share this dialog; only the message
                // and whether sync settings are deleted on OK differ.
                alertDialog.setMessage(getResources().getString(result == Synchronization.USER_PASSWORD_RESET_SERVERSIDE ? R.string.sync_reset_password_serverside : R.string.Account_Blocked));
                alertDialog.setNeutralButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Deactivate the current user and return to the welcome screen
                        updateActiveUser(result == Synchronization.USER_PASSWORD_RESET_SERVERSIDE);
                    }
                });
                alertDialog.setCancelable(false);
                AlertDialog dialog = alertDialog.create();
                dialog.show();
            }
        }
    }

    /**
     * Checks the entered password with the server for Constants.EMAIL_ID; when the server returns
     * an encrypted password it is stored and the user record is queued for upload.
     */
    private class CheckUserTask extends AsyncTask<String, Void, GetValidateUserDetails> {

        @Override
        protected GetValidateUserDetails doInBackground(String... params) {
            try {
                gson = new Gson();
                String jSon = GetValidateUserService.callWebErvice(Constants.EMAIL_ID, params[0]);
                // Gson maps the JSON body onto GetValidateUserDetails; a parse failure ends in the
                // catch and a null result.
                return gson.fromJson(jSon, GetValidateUserDetails.class);
            } catch (Exception e) {
                Log.e(TAG, "CheckUserTask", e);
                log.error("CheckUserTask - ", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(GetValidateUserDetails result) {
            // result is null when doInBackground caught an exception; a request failure message
            // is then shown. A null password from the server means the password is wrong,
            // and the user is logged out.
            if (result == null) {
                showError(getString(R.string.ServerRequest_Msg_Failed));
                return;
            }
            // A reply without an encrypted password counts as a wrong password; OK then logs the
            // user out.
            if (result.getEncryptedPassword() == null) {
                AlertDialog.Builder build = new AlertDialog.Builder(Constants.activityContext);
                build.setTitle(R.string.Alert_Header);
                build.setMessage(getResources().getString(R.string.Invalid_Password));
                build.setNeutralButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        updateActiveUser();
                    }
                });
                build.create().show();
            } else {
                // Order matters: updateAccountSettings writes the new password into the User row
                // before manageHistory copies that row into the queue, so the queued record
                // carries it.
                updateAccountSettings(result.getEncryptedPassword(), result.getSalt());
                manageHistory();
            }
        }
    }

    /**
     * Writes Constants.IS_GUEST into IsGuestUser of the current user and returns the number of
     * rows updated, 0 when the row is gone.
     */
    private long makeGuestuser() {
        long l = 0;
        SQLiteDatabase dbWritable = DatabaseManager.getInstance().openDatabase();
        Log.i("user final identfier", Constants.FINAL_IDENTIFIER);
        ContentValues values = new ContentValues();
        values.put("IsGuestUser", Constants.IS_GUEST);
        l = dbWritable.update("User", values, "UserId=" + Constants.USER_ID, null);
        DatabaseManager.getInstance().closeDatabase();
        return l;
    }

    /**
     * Delete user.
     */
    protected void deleteUser() {
        // The work sits in try so the finally block leaves for the welcome screen even when
        // deletion fails part way.
        try {
            userDataHelper.deleteUser(Constants.USER_ID, getApplicationContext());
            // delete synchronization settings for current user
            SHCSecurePreferences preference = new SHCSecurePreferences(this, "Synchronization", "WmTfYa?anLG", true);
            // Sync keys carry the user id ("AccessToken_" + id), so they are removed before
            // USER_ID is reset to 0 below.
            preference.removeValue("AccessToken_" + Constants.USER_ID);
            preference.removeValue("SyncIntervalTime_" + Constants.USER_ID);
            AccessToken accessToken = new AccessToken();
            accessToken.setPdfExportStatisticsDate(this);
            // Reset User Constants to default.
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
            // Unlike updateActiveUser, this also replaces the activity sensor settings with a
            // fresh object.
            Constants.currentUserActivitySensorSettings = new ActivitySensorSettings();

            Constants.SBF73DeviceConfiguration = null;
            Constants.currentSBF73User = null;
        } catch (Exception e) {
            Log.e(TAG, "deleteUser()", e);
            log.error(TAG + " : deleteUser() - ", e);

        } finally {
            Intent intent1 = new Intent(getApplicationContext(), WelcomeScreenNew.class);
            // finish plus closeTabbedActivity leave both this screen and the tabbed screen, so the
            // welcome screen is what remains.
            startActivity(intent1);
            finish();
            ApplicationMgmt.closeTabbedActivity();
        }
    }

    /**
     * Update active user.
     */
    protected long updateActiveUser() {
        return updateActiveUser(false);
    }

    /**
     * Update active user.
     *
     * @param deleteSyncSettings - delete synchronization settings
     */
    protected long updateActiveUser(boolean deleteSyncSettings) {
        // Logs the current user out: clears IsLastActive, optionally removes the user's sync
        // settings, resets the user Constants and opens the welcome screen; returns the rows
        // updated.
        long l = 0;
        SQLiteDatabase dbWritable = DatabaseManager.getInstance().openDatabase();
        /* get current user */
        Log.i("UserId", "" + Constants.USER_ID);
        // Clearing IsLastActive stops getCurrentUserId from picking this user again; l stays 0
        // when no row matched.
        Cursor cursor = dbWritable.rawQuery("Select * from User where UserId=" + Constants.USER_ID, null);
        if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("IsLastActive", false);
            l = dbWritable.update("User", values, "UserId=" + Constants.USER_ID, null);
            Log.i("User IsLast Active", "true");
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        // delete synchronization settings for current user
        if (deleteSyncSettings) {
            try {
                SHCSecurePreferences preference = new SHCSecurePreferences(this, "Synchronization", "WmTfYa?anLG", true);
                preference.removeValue("AccessToken_" + Constants.USER_ID);
                preference.removeValue("SyncIntervalTime_" + Constants.USER_ID);
            } catch (Exception ex) {
                log.error(TAG + " updateActiveUser - " + Log.getStackTraceString(ex));
            }
        }

        // Reset User Constants to default.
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

        // The logout and screen change happen whether or not a row was updated.
        Intent intent1 = new Intent(getApplicationContext(), WelcomeScreenNew.class);
        startActivity(intent1);
        finish();
        ApplicationMgmt.closeTabbedActivity();
        return l;
    }

    /**
     * Copies the current User row as JSON into SynchronizationQueue for the next upload; each
     * "column@type@format" spec names how a column is written, dates in the given pattern. Returns
     * the insert's row id, or -1 when the insert fails.
     */
    public long manageHistory()

    {
        long l = 0;
        SQLiteDatabase dbWritable = DatabaseManager.getInstance().openDatabase();

        // Get current user Data.
        Cursor cursor = dbWritable.rawQuery("Select * from User Where UserId=" + Constants.USER_ID, null);

        String recordData = CommonDataHelper.getJSONString(this,
                cursor,
                "DOB@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
                "CreatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
                "UpdatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
                "DeviceId@String@");

        ContentValues queueValues = new ContentValues();
        queueValues.put("UserId", Constants.USER_ID);
        queueValues.put("TableName", "User");
        queueValues.put("RecordData", recordData);

        // The queue row keeps the user id and table name beside the JSON so the upload knows where
        // the record belongs.
        l = (int) dbWritable.insert("SynchronizationQueue", null, queueValues);
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return l;
    }


    /**
     * Stores a server-checked password for the current user: Password, UTC GlobalTime, millisecond
     * UpdatedDate and a rebuilt UpdatedSource in the User row, plus email and salt in
     * LogInUserDetails; returns the rows updated.
     */
    public long updateAccountSettings(String encryptedPassword, String salt) {
        long l = 0;
        SQLiteDatabase dbWritable = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = dbWritable.query("User", null, "UserId=?", new String[]{"" + Constants.USER_ID}, null, null, null);
        String updatedSource = null;
        if (cursor != null && cursor.moveToFirst()) {
            // The old Source is read first because the rebuilt UpdatedSource keeps its tail.
            updatedSource = cursor.getString(cursor.getColumnIndex("Source"));

        }
        cursor.close();
        Date date = new Date();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
                new Locale(Constants.SYS_LOCALE));
        // UTC makes GlobalTime independent of the phone's time zone; the locale comes from
        // Constants.SYS_LOCALE.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The current epoch milliseconds stored as a double.
        Constants.UPDATE_DATE = Double.parseDouble(String.valueOf(new Date()
                .getTime()));
        Constants.encryptedPassword = encryptedPassword;
        Constants.GLOBAL_TIME = df.format(date);
        SharedPreferences sharedPreferences = getSharedPreferences("LogInUserDetails", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("E-Mail", Constants.EMAIL_ID);
        editor.putString("Salt", salt);
        // commit writes synchronously, so the salt is on disk before the User row changes.
        editor.commit();

        // Keeps Source from its first "USE" onward and puts the current app type/version and
        // device id in front; e.g. Source "A1D1USER9" with "A2" and "D7" gives "A2D7USER9".
        updatedSource =  Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + updatedSource.substring(updatedSource.indexOf("USE"), updatedSource.length());
        // update user table
        ContentValues cvUpdate = new ContentValues();
        cvUpdate.put("UserId", Constants.USER_ID);
        cvUpdate.put("Password", encryptedPassword);
        cvUpdate.put("GlobalTime", Constants.GLOBAL_TIME);
        cvUpdate.put("UpdatedDate", Constants.UPDATE_DATE);
        cvUpdate.put("UpdatedSource", updatedSource);
        l = dbWritable.update("User", cvUpdate, "UserId=" + Constants.USER_ID, null);

        DatabaseManager.getInstance().closeDatabase();
        return l;
    }

    /**
     * Check enables internet on phone
     */
    public boolean haveInternet() {
        // Delegates the decision to Utility.isInternetTobeUsed; the one-argument overload below
        // checks only the active network.
        return Utility.isInternetTobeUsed(this);
    }

    public boolean haveInternet(boolean inlcudeAppSettings) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports connected.
        return networkInfo != null && networkInfo.isConnected();

    }


    // To capture un-handled exceptions
    private void displayDialog(Throwable caught) {

        // Builds a device and app info report, logs it with the stack trace, starts CrashDialog
        // with both, then ends the process.
        Date date = new Date();
        StringBuilder systemInfo = new StringBuilder();
        systemInfo.append("Phone Model: ");
        systemInfo.append(Build.MODEL).append("\n");
        systemInfo.append("Android Version: ");
        systemInfo.append(Build.VERSION.RELEASE).append("\n");
        systemInfo.append("Application Version: ");
        systemInfo.append(com.obbetia.connect.healthmanager.core.util.Utilities.getCurrentApplicationVersion(this)).append("\n");
        systemInfo.append("Date: ");
        // The field still holds the day/month/year format here, as set in onCreate.
        systemInfo.append(dateFormat.format(date)).append("\n");
        systemInfo.append("Time: ");
        // This replaces the shared field, so after a crash report the date format is lost.
        dateFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
        systemInfo.append(dateFormat.format(date)).append("\n");
        systemInfo.append("App Culture: ");
        systemInfo.append(Locale.getDefault().toString().replace("_", "-")).append("\n");
        systemInfo.append("Device Culture: ");
        systemInfo.append(com.obbetia.connect.healthmanager.core.util.Utilities.getDefaultLocale()).append("\n");
        systemInfo.append("Wi-fi: ");
        systemInfo.append(com.obbetia.connect.healthmanager.core.util.Utilities.haveWifi(this)).append("\n");
        systemInfo.append("Mobild Data: ");
        systemInfo.append(com.obbetia.connect.healthmanager.core.util.Utilities.haveMobileDataConnection(this)).append("\n");
        systemInfo.append("Manufacturer: ");
        systemInfo.append(Build.MANUFACTURER).append("\n");


        systemInfo.append("User: ");
        systemInfo.append(Build.USER).append("\n");
        systemInfo.append("Board: ");
        systemInfo.append(Build.BOARD).append("\n");
        systemInfo.append("Brand: ");
        systemInfo.append(Build.BRAND).append("\n");
        systemInfo.append("Device: ");
        systemInfo.append(Build.DEVICE).append("\n");
        systemInfo.append("Host: ");
        systemInfo.append(Build.HOST).append("\n");
        systemInfo.append("Build Number: ");
        systemInfo.append(Build.ID).append("\n");
        systemInfo.append("Product: ");
        systemInfo.append(Build.PRODUCT).append("\n");


        Log.e("UncaughtError", "Unhandled exception: " + Log.getStackTraceString(caught));
        Log.e("UncaughtError", "Info:" + systemInfo.toString());

        Intent intent = new Intent(this, CrashDialog.class);
        intent.putExtra("applicationName", getResources().getString(com.dalnenor.bleapi.R.string.app_name));
        // Throwable is Serializable, so it can travel as an extra; the pid of the crashing process
        // is passed too.
        intent.putExtra("throwable", caught);
        intent.putExtra("deviceInfo", systemInfo.toString());
        intent.putExtra("pid", android.os.Process.myPid());
        // The dialog gets a task of its own, since this process is killed right after the start
        // call.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        } catch (Exception anotherEx) {
            // Catching any further exception
            anotherEx.printStackTrace();
        }
        // The process is ended whether or not the dialog started; System.exit(10) follows as a
        // second stop.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }


    private class BluetoothStateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                log.debug(TAG + "Bluetooth state change " + action);
                // The state is read from Settings.System.BLUETOOTH_ON rather than from the
                // intent's extras; any value above 0 counts as on.
                final int state = Settings.System.getInt(context.getContentResolver(), Settings.System.BLUETOOTH_ON, 0);
                if (state > 0) {
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        try {
                            BleApi bleApi = BleApi.getInstance(BaseActivity.this);
                            if (bleApi != null) {
                                // Bluetooth coming on restarts BLE scanning on phones with LE;
                                // BleApi failures are logged only.
                                bleApi.startScanning();
                            }
                        } catch (Exception e) {
                            log.error("Ble feature is not enabled." + e.getMessage());
                        }
                    }
                } else {
                    log.debug(TAG +"Bluetooth off");
                }
            }
        }
    }

    /**
     * Writes false to the four connection-status keys when sharedPreferences is set; with it null
     * nothing happens.
     */
    private void resetConnectionPreferences() {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putBoolean("ConnectionStatus", false);
            editor.putBoolean("ConnectionStatusBP", false);
            editor.putBoolean("ConnectionStatusGlucose", false);
            editor.putBoolean("ConnectionStatusActivitySensor", false);

            editor.commit();
        }
    }

    /**
     * Below S asks for fine location with request code 1 when it is not granted yet; from S on it
     * returns at once. The answer is only logged in onRequestPermissionsResult.
     */
    private void requestLocationPermission() {
        Log.d(TAG, "requestLocationPermission");

        log_dataTransfer.debug(TAG + " : requestLocationPermission");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Log.d(TAG, "device without Android-M");
            log_dataTransfer.debug(TAG + " : device without Android-M");
            return;
        }
        Log.d(TAG, "device with Android-M");
        log_dataTransfer.debug(TAG + " device with Android-M");

        int permissionStatus = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        Log.d(TAG, "check location permission status : " + permissionStatus);
        log_dataTransfer.debug(TAG + " : check location permission status : " + permissionStatus);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "location permission not granted, request for permission");
            log_dataTransfer.debug(TAG + " : location permission not granted, request for permission");
            final String PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;
            final int REQUEST_CODE = 1;
            Log.d(TAG, "permission : " + PERMISSION + " :: requestCode: " + REQUEST_CODE);
            log_dataTransfer.debug(TAG + " : permission : " + PERMISSION + " :: requestCode: " + REQUEST_CODE);
            // The answer arrives in onRequestPermissionsResult under case 1.
            requestPermissions(new String[]{PERMISSION}, REQUEST_CODE);
        } else {
            Log.d(TAG, "location permission already granted");
            log_dataTransfer.debug(TAG + " : location permission already granted");
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        log_dataTransfer.debug(TAG + " : onRequestPermissionsResult : requestCode : " + requestCode);

        // An interrupted request delivers empty arrays; such results and mismatched array lengths
        // are logged and ignored.
        if (permissions == null || permissions.length == 0 || grantResults == null
                || grantResults.length == 0 || grantResults.length != permissions.length) {
            log_dataTransfer.info(TAG + " : onRequestPermissionsResult : permissions:" + ((permissions != null ? Arrays.toString(permissions) : "is null")) +
                    ", grantResults:" + ((grantResults != null ? Arrays.toString(grantResults) : "is null"))
            );
            return;
        }
        switch (requestCode) {
            case 1:
                // Only the first result is looked at; for REQUEST_NEARBY_DEVICE that is
                // BLUETOOTH_CONNECT, the first permission asked for.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "coarse location permission granted");
                    log_dataTransfer.debug(TAG + " : coarse location permission granted");
                } else {
                    Log.d(TAG, "coarse location permission denied");
                    log_dataTransfer.debug(TAG + " : coarse location permission denied");
                }
                break;

            case RequestIdentifier.REQUEST_NEARBY_DEVICE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    log_dataTransfer.debug(TAG + " : REQUEST_NEARBY_DEVICE permission granted");
                } else {
                    log_dataTransfer.debug(TAG + " : REQUEST_NEARBY_DEVICE permission denied");
                }
        }
    }

    /**
     * Closes the app when fine location went from granted to denied while it was away; before any
     * onPause has saved a mode, the default AppStart skips the check.
     */
    private void checkApplicationPermissions() {
        SharedPreferences shared = getSharedPreferences("PermissionStatus", MODE_PRIVATE);
        String applicationMode = shared.getString("ApplicationMode", "AppStart");

        if (applicationMode.equals("AppBackground")) {
            int previousState = shared.getInt("LocationPermissionStatus", 0);

            // e.g. saved 0 (granted) and now -1 (denied) gives -1 < 0 and closes; saved -1 and now
            // 0 does not.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) < previousState) {
                finish();
                ApplicationMgmt.closeTabbedActivity();
            }
        }
    }

    /**
     * Asks for the location permission when GPSTracker reports that a location can be had;
     * otherwise shows the tracker's settings alert.
     */
    public void checkLocationService() {
        gps = new GPSTracker(this);

        if (gps.canGetLocation()) {
            requestLocationPermission();
        } else {
            gps.showSettingsAlert();
        }
    }

    /**
     * Rewrites a DOB text into Constants.DOB with milliseconds; empty input or a parse failure is
     * logged with from and leaves Constants.DOB unchanged.
     */
    protected void updateConstantDOB(String from, String dob) {
        if (TextUtils.isEmpty(dob)) {
            log.info(TAG + " from: " + from + " - updateConstantDOB: dob is null or empty");
            return;
        }
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            // parse(String) reads from the start and ignores trailing text, so an input already
            // ending in ".SSS" is accepted too.
            Date dobDate = inputFormat.parse(dob);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dobDate);
            // Sets the 12-hour HOUR field, minutes, seconds and milliseconds to 0; e.g. an input
            // ending "T00:45:10" is written as "T00:00:00.000".
            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date date = new Date(calendar.getTimeInMillis());
            SimpleDateFormat outputFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
            Constants.DOB = outputFormatter.format(date);
        } catch (Exception ex) {
            log.error(TAG + " from: " + from + " - updateConstantDOB error:" + ex.getMessage());
        }

    }

    /**
     * For SBF72 or SBF73 in any case, gets a BleApi when none is given, registers the activity for
     * BLE events and posts the device's Disconnected event when it is not connected; other names
     * change nothing. Returns the BleApi, possibly newly obtained, for the caller to keep.
     */
    protected BleApi checkConnectionStatus(final Activity activity, String deviceName, BleApi bleApi) {

        if ("SBF72".equalsIgnoreCase(deviceName)) {
            if (bleApi == null) {
                try {
                    bleApi = BleApi.getInstance(activity);
                } catch (Exception e) {
                    log.error(TAG + " SBF72 checkConnectionStatus : error : " + e.getMessage());
                }
            }
            // Registered even when no BleApi could be obtained, so the Disconnected event posted
            // below still reaches the activity.
            BleApi.registerForNotifications(activity);
            if (bleApi != null) {

                // new Handler() binds to the calling thread's looper, so this must be called on a
                // looper thread such as the UI thread; after 200 ms the flag is checked only if
                // the activity is still alive.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (!BluetoothLeApi.isSBF72Connected) {
                                        BleApi.getNotificationInstance().post(new SBF72DeviceDisconnected());
                                    }
                                }
                            });

                        }

                    }
                }, 200);

            } else {
                // Without a BleApi the Disconnected event is posted at once.
                BleApi.getNotificationInstance().post(new SBF72DeviceDisconnected());
            }
        } else if ("SBF73".equalsIgnoreCase(deviceName)) {
            if (bleApi == null) {
                try {
                    bleApi = BleApi.getInstance(activity);
                } catch (Exception e) {
                    log.error(TAG + " SBF73 checkConnectionStatus : error : " + e.getMessage());
                }
            }
            // The SBF73 branch repeats the SBF72 steps with its own connection flag and event.
            BleApi.registerForNotifications(activity);
            if (bleApi != null) {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (!BluetoothLeApi.isSBF73Connected) {
                                        BleApi.getNotificationInstance().post(new SBF73DeviceDisconnected());
                                    }
                                }
                            });

                        }

                    }
                }, 200);

            } else {
                BleApi.getNotificationInstance().post(new SBF73DeviceDisconnected());
            }
        }


        return bleApi;
    }


    /**
     * Same as the two-argument form with isRequestPermission false, so the enable request starts
     * when Bluetooth is off.
     */
    public boolean isEnableBluetoothPermission(Activity activity) {
        return isEnableBluetoothPermission(activity, false);
    }

    /**
     * Returns true only when the adapter exists and is on. Otherwise, unless isRequestPermission
     * is true, the system enable dialog is started and false is returned.
     */
    public boolean isEnableBluetoothPermission(Activity activity, Boolean isRequestPermission) {
        try {
            BluetoothAdapter btAdapter;

            final BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            btAdapter = bluetoothManager.getAdapter();
            if (btAdapter != null && btAdapter.isEnabled()) {
                return true;
            } else {
                if (!isRequestPermission) {
                    Constants.isBluetoothOpenedRecently = true;
                    Intent bluetoothIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(bluetoothIntent,
                            RequestIdentifier.ENABLE_BLUETOOTH);
                }
                return false;
            }
        } catch (Exception e) {
            // Any exception during the check ends in false.
            log.error(TAG + " nearByDeviceRequestPermission - error:" + Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Works on this activity, not the argument. On S and later without BLUETOOTH_CONNECT it starts
     * the permission request and returns true before the user answers; otherwise it returns
     * whether Bluetooth is on, starting the enable request when it is not.
     */
    public boolean isEnableNearByPermission(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!isNearByDeviceStatus(this)) {
                    nearByDeviceRequestPermission(this);
                    return true;
                } else {
                    return isEnableBluetoothPermission(this);
                }
            } else {
                return isEnableBluetoothPermission(this);
            }
        } catch (Exception e) {
            log.error(TAG + " isEnableNearByPermission - error:" + Log.getStackTraceString(e));
        }
        return false;
    }


    /**
     * Reports only whether the phone has Bluetooth LE; no permission is checked.
     */
    public boolean btPermissionStatus(Activity activity) {
        try {
            return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } catch (Exception e) {
            log.error(TAG + " nearByDeviceRequestPermission - error:" + Log.getStackTraceString(e));
        }
        return false;
    }

    public void nearByDeviceRequestPermission(Activity activity) {

        try {
            // Asks for CONNECT and SCAN together under REQUEST_NEARBY_DEVICE; these exist only
            // from S, and every caller in this class calls it only there.
            activity.requestPermissions(new String[]{
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_SCAN},
                    RequestIdentifier.REQUEST_NEARBY_DEVICE);
        } catch (Exception e) {
            log.error(TAG + " nearByDeviceRequestPermission - error:" + Log.getStackTraceString(e));
        }
    }

    public boolean isNearByDeviceStatus(Activity activity) {
        if (activity != null) {
            try {
                // 0 is PackageManager.PERMISSION_GRANTED; a null activity or an exception gives
                // false.
                return activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == 0;
            } catch (Exception e) {
                log.error(TAG + " isNearByDeviceStatus - error:" + Log.getStackTraceString(e));
            }
        }
        return false;
    }


    /** The device class (Activity, Sleep, ...) of the device screen that opened this one. */
    public String selectedDeviceClass = null;

    /** Where the device screens were opened from (their "From" extra), handed on to the next screen. */
    public int from = 0;

    /** Leaves the screen, as the toolbar's back button does. */
    public void clickBackPress() {
        finish();
    }

    /**
     * Opens the date picker on the date in the field (today when it is empty); the activity receives the
     * chosen date through OnDateSetListener and a cancel through OnDateCancelListener.
     */
    public void showDatePicker(EditText editText, SimpleDateFormat dateFormat, String tag) {
        // When the field is empty or does not parse, calendarOf gives today, so the picker opens
        // on today.
        Calendar calendar = calendarOf(editText.getText().toString(), dateFormat);
        Bundle args = new Bundle();
        // Month is the 0-based Calendar month, which the fragment receives as is.
        args.putInt("Year", calendar.get(Calendar.YEAR));
        args.putInt("Month", calendar.get(Calendar.MONTH));
        args.putInt("Day", calendar.get(Calendar.DAY_OF_MONTH));
        DatePickerFragment datePicker = new DatePickerFragment();
        datePicker.setArguments(args);
        datePicker.show(getFragmentManager(), tag);
    }

    /**
     * Opens the date picker on the date in the field and reports the choice to the given listener; dates
     * after today can be chosen only when isFutureDateAllowed. Returns the calendar the picker starts on.
     */
    public Calendar showDatePicker(EditText editText, SimpleDateFormat dateFormat, String tag,
                                   OnDateSetListener listener, Boolean isFutureDateAllowed) {
        Calendar calendar = calendarOf(editText.getText().toString(), dateFormat);
        // The listener gets the year, the 0-based month and the day straight from the dialog.
        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(this,
                (view, year, month, day) -> listener.onDateSet(year, month, day),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // FIRST_DAY_OF_WEEK 1 starts weeks on Monday; any other value starts them on Sunday.
        dialog.getDatePicker().setFirstDayOfWeek(Constants.FIRST_DAY_OF_WEEK == 1 ? Calendar.MONDAY : Calendar.SUNDAY);
        // isFutureDateAllowed is unboxed here, so it must not be null.
        if (!isFutureDateAllowed) {
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        }
        // A cancel is passed on only when the activity implements OnDateCancelListener; the
        // listener given here is not told.
        dialog.setOnCancelListener(d -> {
            if (this instanceof OnDateCancelListener) {
                ((OnDateCancelListener) this).onDateCancel();
            }
        });
        dialog.show();
        // The returned calendar is the starting date, not the date picked later.
        return calendar;
    }

    /** Puts the chosen day into the calendar and shows it in the view. */
    public void setDateOnView(Calendar calendar, SimpleDateFormat dateFormat, android.widget.TextView view,
                              int year, int month, int day) {
        // Month is 0-based, as the pickers deliver it; the calendar's time of day is kept.
        calendar.set(year, month, day);
        view.setText(dateFormat.format(calendar.getTime()));
    }

    /**
     * Opens the time picker on the time in the field (now when it is empty); with isMaxTimeLimitSet no time
     * after now can be chosen, with isHourOnly the minutes are 0. The listener gets the time and the field.
     */
    public void setTimeFromDialog(EditText editText, boolean isAS80NormalDuration, boolean isHourOnly,
                                  boolean isMaxTimeLimitSet, OnTimeSetListener listener) {
        // When the field holds no time, the picker starts at now.
        int[] time = timeOf(editText.getText().toString(), Calendar.getInstance());
        Bundle args = new Bundle();
        args.putString("Hour", String.valueOf(time[0]));
        args.putString("Minute", String.valueOf(time[1]));
        args.putBoolean("isAS80NormalDuration", isAS80NormalDuration);
        // isMinuteNeeded is the inverse of isHourOnly.
        args.putBoolean("isMinuteNeeded", !isHourOnly);
        args.putBoolean("isMaxTimeLimitSet", isMaxTimeLimitSet);
        TimePickerFragment timePicker = new TimePickerFragment();
        timePicker.setArguments(args);
        // The field is handed to the listener with the chosen time.
        timePicker.setOnTimeSetListener(listener, editText);
        timePicker.show(getFragmentManager(), "time");
    }

    /** Opens a 24-hour picker for a duration, starting on the duration in the field. */
    public void set24HourTimeDialog(EditText editText, boolean isAS80NormalDuration, boolean isHourOnly,
                                    OnTimeSetListener listener) {
        set24HourTimeDialog(editText.getText().toString(), editText, isAS80NormalDuration, isHourOnly, listener);
    }

    /** Opens a 24-hour picker for a duration, starting on the given "HH:mm" value. */
    public void set24HourTimeDialog(String startTime, EditText editText, boolean isAS80NormalDuration,
                                    boolean isHourOnly, OnTimeSetListener listener) {
        // The fallback here is 00:00 of today, unlike setTimeFromDialog, which falls back to now.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        int[] time = timeOf(startTime, midnight);
        // Always a 24-hour dialog; with isHourOnly the listener gets minute 0 whatever minute was
        // picked.
        new android.app.TimePickerDialog(this,
                (view, hour, minute) -> listener.onTimeSet(hour, isHourOnly ? 0 : minute, editText),
                time[0], time[1], true).show();
    }

    /** Lets the user pick a picture from the gallery; the result comes back with RESULT_LOAD_IMAGE. */
    public void startIntentLoadImage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // The picked image comes back to the given activity's onActivityResult.
        activity.startActivityForResult(intent, RequestIdentifier.RESULT_LOAD_IMAGE);
    }

    /**
     * Returns the parsed date, or now when text is empty or does not parse with dateFormat.
     */
    private static Calendar calendarOf(String text, SimpleDateFormat dateFormat) {
        Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(text)) {
            try {
                calendar.setTime(dateFormat.parse(text));
            } catch (java.text.ParseException ignored) {
                // not a date in this format: start on today
            }
        }
        return calendar;
    }

    /** Hour and minute of an "HH:mm" (or "h:mm a") text, else of the given calendar. */
    private static int[] timeOf(String text, Calendar fallback) {
        // Finds the first "h:mm" or "hh:mm" with an optional am/pm; the inline (?i) makes only the
        // am/pm part case-insensitive.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d{1,2}):(\\d{2})\\s*(?i)(am|pm)?").matcher(text == null ? "" : text);
        if (m.find()) {
            // e.g. "2:30 pm": 2 % 12 = 2, plus 12 gives {14, 30}; "12:15 am": 12 % 12 = 0 gives
            // {0, 15}; "23:05": 23 % 24 = 23 gives {23, 5}.
            int hour = Integer.parseInt(m.group(1)) % (m.group(3) != null ? 12 : 24);
            if (m.group(3) != null && m.group(3).equalsIgnoreCase("pm")) {
                hour += 12;
            }
            return new int[]{hour, Integer.parseInt(m.group(2))};
        }
        // No match, including null or empty text, falls back to the calendar's hour and minute.
        return new int[]{fallback.get(Calendar.HOUR_OF_DAY), fallback.get(Calendar.MINUTE)};
    }

}
