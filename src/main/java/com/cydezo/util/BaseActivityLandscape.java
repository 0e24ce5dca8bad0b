/*
 * Base activity for landscape screens that gives every subclass the same lifecycle handling, with
 * state shared through static fields on Constants and the static PIN dialog. onCreate installs a
 * process-wide crash handler, prompts first for NFC and then for Bluetooth, and obtains the BLE
 * API singleton. onPause disconnects BLE devices and stops scanning, and when the signed-in user's
 * row has a PIN it marks the app as backgrounded. After onRestart, onResume uses that mark to show
 * a PIN lock, reloads trusted device configurations and restarts scanning. A background sync
 * upload returns a status code that picks the follow-up dialog: keep or delete the profile,
 * re-enter the password, or a forced logout.
 */
package com.cydezo.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.GetValidateUserDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.core.webservices.CheckSyncVersionService;
import com.obbetia.connect.healthmanager.core.webservices.GetValidateUserService;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.appLaunch.WelcomeScreenNew;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.healthcoach.controls.PinDialog;
import com.cydezo.common.sync.Synchronization;

import de.elmetix.healthcoach.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A subclass that overrides onCreate, onPause or onResume must call super, or none of the shared
 * prompting, locking and BLE handling below runs for that screen.
 */
public abstract class BaseActivityLandscape extends AppCompatActivity {

    /**
     * Created anew on each CheckUserTask run and used only to parse the validation response.
     */
    private Gson gson;
    // Code lock
    private String pinNo = null;
    /**
     * Static, so one dialog reference is shared by every instance of every subclass; onPause of
     * any screen can cancel a lock dialog that another screen opened.
     */
    private static PinDialog pinDialog = null;
    /**
     * Set to true when the lock dialog opens. It is cleared by the dialog's Cancel button and at
     * the end of onPause's non-new-task branch, so onPause cancels the dialog only while this is
     * still true.
     */
    private static boolean isPinDialogCancelled = false;
    /**
     * Holds the NFC prompt so that its own button handlers and onPause can dismiss it.
     */
    private AlertDialog alertDialog;
    /**
     * Set by onRestart and consumed once by the next onResume, which clears it straight away so
     * the lock and preference reset run once per return.
     */
    private boolean isInBackground = false;
    private DeviceDataHelper deviceDataHelper = null;
    private NfcAdapter mNfcAdapter = null;
    /**
     * Assigned when the current-password dialog is built and read later by that dialog's Submit
     * handler, both when checking for empty input and when starting CheckUserTask.
     */
    private EditText ed_Password;
    private String TAG = "BaseActivityLandscape";
    private final Logger log = LoggerFactory.getLogger(BaseActivityLandscape.class);
    /**
     * Written on the worker thread by SynchronizationUploadTask.doInBackground and read on the
     * main thread by showError as the dialog's owner.
     */
    private Context context = null;
    private UserDataHelper userDataHelper = null;
    /**
     * Starts as a day/month/year pattern for the crash report's date line; displayDialog then
     * swaps it for a time pattern.
     */
    private SimpleDateFormat dateFormat = null;
    /**
     * Only null-checked in this class; resetConnectionPreferences writes to it when it is set and
     * does nothing otherwise.
     */
    private SharedPreferences sharedPreferences = null;
    /**
     * onRestart resets the battery-message flag here only when this is non-null.
     */
    private SharedPreferences scaleBatteriesSharedPreferences = null;
    /**
     * Public so subclasses can drive BLE. It stays null on hardware without BLE or when
     * getInstance throws; onResume retries the lookup while it is null.
     */
    public BleApi mBleApi = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The default handler is process-wide, so the most recently created screen of this
        // hierarchy handles uncaught exceptions from any thread. displayDialog starts the crash
        // screen and then ends the process.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable e) {

                e.printStackTrace();

                displayDialog(e);
            }
        });

        // Must be set before any crash can reach displayDialog, which formats the report's date
        // line with it.
        dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

        // Both flags start false for a freshly created screen; onRestart checks IS_NEW_TASK, and
        // onPause may set IS_IN_BACKGROUNG again.
        Constants.IS_NEW_TASK = false;
        Constants.IS_IN_BACKGROUNG = false;

        // Used by showSelectedDevices to load device configurations during onResume.
        deviceDataHelper = new DeviceDataHelper(BaseActivityLandscape.this);

        userDataHelper = new UserDataHelper();

        try {

            // getDefaultAdapter returns null on hardware without NFC, and the null check in the
            // next condition then skips the NFC prompt.
            mNfcAdapter = NfcAdapter.getDefaultAdapter(BaseActivityLandscape.this);

            // NFC is offered first and Bluetooth only in the else branch. The Bluetooth prompt
            // then comes from the NFC dialog's No button or from onActivityResult(ENABLE_NFC), so the
            // two system prompts never open at once. The "OpenedRecently" flags stop a prompt from
            // repeating until onPause clears them.
            if (mNfcAdapter != null && !mNfcAdapter.isEnabled() && !Constants.isNfcOpenedRecently && Constants.isNfcDevicesAdded) {

                showNFCAlertDialog();
            } else if (Constants.isBluetoothDevicesAdded && !Constants.isBluetoothOpenedRecently) {

                // From Android 12 (API 31, S) on, reading or enabling the adapter needs the
                // BLUETOOTH_CONNECT runtime permission. That permission is checked first and
                // requested with REQUEST_NEARBY_DEVICE if it is missing.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {

                    if (isNearByDeviceStatus(BaseActivityLandscape.this) == true) {

                        log.debug("TabbedActivity:  onClick isNearByDeviceStatus permission on");

                        // With the one-argument overload, isCall is false, so an adapter that is
                        // off leads straight to the system enable request.
                        isEnableBluetoothPermission(BaseActivityLandscape.this);
                    } else {

                        log.debug("TabbedActivity:  onClick isNearByDeviceStatus ask permission");

                        nearByDeviceRequestPermission(BaseActivityLandscape.this);
                    }
                } else {

                    // Below Android 12 no runtime permission is needed. The flag is set before the
                    // request starts, so another onCreate before the next onPause will not prompt
                    // a second time.
                    final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

                    if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                        Constants.isBluetoothOpenedRecently = true;
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(intent, RequestIdentifier.ENABLE_BLUETOOTH);
                    }
                }
            }
        } catch (IllegalStateException ex) {

            // Initialize DatabaseManager
            DatabaseManager.initializeInstance(new DatabaseHelper(getApplicationContext()));
        }

        // Obtained with the application context so the BLE singleton is not bound to this screen.
        // Either exception only logs, leaving mBleApi null for onResume to retry.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            try {
                mBleApi = BleApi.getInstance(getApplicationContext());
                mBleApi.updateTrustedList();
            } catch (BleNotEnableException e) {
                log.error("Ble feature is not enabled.", e);
                e.printStackTrace();
            } catch (BleNotSupportedException e) {
                log.error("Ble feature is not supported.", e);
                e.printStackTrace();
            }
        }

        // Points the shared context at this screen; the sync-result dialogs use it as their owner.
        // onResume sets it again so it follows whichever screen is in front.
        Constants.activityContext = BaseActivityLandscape.this;
    }

    /**
     * Asks the user to turn on NFC. Yes opens the NFC settings with request code ENABLE_NFC, and
     * onActivityResult then goes on to the Bluetooth check. No runs the same Bluetooth check here
     * straight away, so the Bluetooth prompt follows the NFC prompt either way.
     */
    private void showNFCAlertDialog() {
        // Set as soon as the prompt is built, so another screen's onCreate will not open a second
        // NFC prompt before onPause clears the flag.
        Constants.isNfcOpenedRecently = true;
        AlertDialog.Builder locateDialog = new AlertDialog.Builder(this);
        locateDialog.setTitle(getResources().getString(R.string.Alert_Header));
        locateDialog.setMessage(getString(R.string.turn_on_NFC));
        locateDialog.setPositiveButton(R.string.btn_Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                startActivityForResult(intent, RequestIdentifier.ENABLE_NFC);
                // Dismisses through the field, which at this point holds the dialog built at the
                // end of this method.
                alertDialog.dismiss();
            }
        });
        locateDialog.setNegativeButton(R.string.btn_No, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();

                // Repeats onCreate's Bluetooth branch with the same guards, so declining NFC still
                // leads to the Bluetooth prompt when Bluetooth devices are registered.
                if (Constants.isBluetoothDevicesAdded && !Constants.isBluetoothOpenedRecently) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        if (isNearByDeviceStatus(BaseActivityLandscape.this) == true) {

                            log.debug("TabbedActivity:  onClick isNearByDeviceStatus permission on");
                            isEnableBluetoothPermission(BaseActivityLandscape.this);
                        } else {
                            log.debug("TabbedActivity:  onClick isNearByDeviceStatus ask permission");
                            nearByDeviceRequestPermission(BaseActivityLandscape.this);
                        }
                    } else {
                        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

                        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                            Constants.isBluetoothOpenedRecently = true;

                            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(intent, RequestIdentifier.ENABLE_BLUETOOTH);
                        }
                    }
                }
            }
        });

        alertDialog = locateDialog.create();
        alertDialog.show();
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // A restart that is not a new task counts as a return from the background. Clearing the
        // battery-message flag lets that message show once more after the return.
        if (!Constants.IS_NEW_TASK) {
            isInBackground = true;
            if (scaleBatteriesSharedPreferences != null) {
                SharedPreferences.Editor editor = scaleBatteriesSharedPreferences.edit();
                editor.putBoolean("ScaleBattriesMsgShowAlready", false);
                // commit writes synchronously, so the flag is stored before the matching onResume
                // reads any preferences.
                editor.commit();
            }
        }
    }

    /**
     * Clears the background mark so a later restart does not ask for a PIN because of a screen
     * that is already gone.
     */
    protected void onDestroy() {

        super.onDestroy();

        Constants.IS_IN_BACKGROUNG = false;
    }

    @Override
    protected void onPause() {

        super.onPause();

        // The NFC prompt is dismissed on pause so that it is not left attached to a screen that is
        // leaving the foreground.
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
                log.debug(TAG, "alertDialog dismissed");
            }
        }

        // For the current user, a non-null and non-empty SafeLoginPIN sets IS_IN_BACKGROUNG to
        // true. For example, PIN "1234" sets it, while null or "" leaves the flag as it was,
        // because this branch never sets it to false.
        if (!Constants.IS_NEW_TASK) {

            Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery("Select * from User Where UserId=" + Constants.USER_ID, null);

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                if (cursor.getString(cursor.getColumnIndex("SafeLoginPIN")) != null && cursor.getString(cursor.getColumnIndex("SafeLoginPIN")).length() != 0) {

                    Constants.IS_IN_BACKGROUNG = true;
                }
            }

            // Each openDatabase in this class is paired with a closeDatabase once the cursor is
            // closed.
            cursor.close();

            DatabaseManager.getInstance().closeDatabase();

            // A lock dialog that is still open is cancelled on pause; onResume builds a new one
            // when the user comes back.
            if (isPinDialogCancelled == true) {
                if (pinDialog != null) {
                    if (pinDialog.isShowing()) {
                        pinDialog.cancel();
                    }
                }
            }

            // Cleared unconditionally so the next pause does not cancel a dialog that was resolved
            // in the meantime.
            isPinDialogCancelled = false;
        }

        // The disconnect order depends on whether the scale is connected: forceDisconnect comes
        // first for a connected scale and disconnectDevice first otherwise. Scanning is stopped in
        // both cases.
        if (mBleApi != null) {
            if (BleConstants.mIsScaleConnected == true) {
                mBleApi.forceDisconnect();
                mBleApi.disconnectDevice();
                mBleApi.stopScanning();
            } else {
                mBleApi.disconnectDevice();
                mBleApi.forceDisconnect();
                mBleApi.stopScanning();
            }
        }

        // Clearing both flags allows the next onCreate, NFC No button or NFC settings return to
        // prompt again.
        Constants.isBluetoothOpenedRecently = false;
        Constants.isNfcOpenedRecently = false;
    }

    protected void onResume() {
        super.onResume();

        boolean temp = Constants.IS_NEW_TASK;
        // Cleared on every resume, so IS_NEW_TASK only affects the onRestart and onPause that come
        // before it.
        Constants.IS_NEW_TASK = false;

        if (isInBackground) {

            isInBackground = false;

            // The lock appears only if onPause found a stored PIN for the user before the screen
            // left the foreground.
            if (Constants.IS_IN_BACKGROUNG) {
                // Code lock
                showCodeLockAlertDialog();
            }

            try {

                // Failures while resetting the connection flags are only printed, so the rest of
                // onResume still runs.
                resetConnectionPreferences();
            }

            catch (Exception e) {
                e.printStackTrace();
            }

        }
        // If loading throws IllegalStateException, the DatabaseManager is initialized with a new
        // helper and the load is tried once more; a second failure propagates out of onResume.
        try {
            showSelectedDevices(false);
        } catch (IllegalStateException ex) {
            // Initialize DatabaseManager
            DatabaseManager.initializeInstance(new DatabaseHelper(getApplicationContext()));
            showSelectedDevices(false);
        }

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            try {

                // The lookup runs only when onCreate failed to obtain the API, so an existing
                // instance is reused.
                if (mBleApi == null) {
                    mBleApi = BleApi.getInstance(getApplicationContext());
                    mBleApi.updateTrustedList();
                }
            } catch (BleNotEnableException e) {

                log.error("Ble feature is not enabled." + e.getMessage());
                e.printStackTrace();
            } catch (BleNotSupportedException e) {
                log.error("Ble feature is not supported." + e.getMessage());
                e.printStackTrace();
            }
        }

        Constants.activityContext = BaseActivityLandscape.this;

        // Scanning restarts in all three cases. A connected AS80 keeps its link, a connected scale
        // is force-disconnected and then disconnected, and otherwise the two calls run in the
        // opposite order.
        if (mBleApi != null) {
            if (BleConstants.mIsAS80Connected == true) {
                mBleApi.startScanning();
            } else if (BleConstants.mIsScaleConnected == true) {
                mBleApi.forceDisconnect();
                mBleApi.disconnectDevice();
                mBleApi.startScanning();
            } else {
                mBleApi.disconnectDevice();
                mBleApi.forceDisconnect();
                mBleApi.startScanning();
            }
        }
    }

    private void showCodeLockAlertDialog() {
        // Marks the dialog as open so that onPause will cancel it if the screen leaves again
        // before the user answers.
        isPinDialogCancelled = true;
        pinDialog = new PinDialog(this, new PinDialog.PinDialogListener() {


            // Cancel sends the user to the home screen, while IS_IN_BACKGROUNG stays true, so
            // returning to the app asks for the PIN again.
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
                isPinDialogCancelled = false;
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            // The PIN is read fresh from the User table on each OK. A match clears both flags and
            // closes the dialog, and a mismatch shows a toast and leaves it open. If the stored
            // PIN is now null or empty, neither happens and the dialog stays open.
            public void onOk(Dialog dialog, String enteredPin) {
                SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
                Cursor cursor = database.rawQuery("Select SafeLoginPIN from User where UserId=" + Constants.USER_ID, null);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    pinNo = cursor.getString(cursor.getColumnIndex("SafeLoginPIN"));
                    if (pinNo != null && pinNo.length() > 0) {
                        // The comparison is exact: stored "1234" accepts only "1234", so an entry
                        // with a trailing space is rejected.
                        if (pinNo.equals(enteredPin)) {
                            Constants.IS_IN_BACKGROUNG = false;
                            Constants.IS_NEW_TASK = false;
                            dialog.dismiss();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.SecurityPIN_Lbl_InvalidPIN), Toast.LENGTH_SHORT).show();
                        }

                    }
                }
                cursor.close();
                DatabaseManager.getInstance().closeDatabase();
            }

        }, true, true);
        pinDialog.show();

    }

    /**
     * ENABLE_NFC is the return from NFC settings and goes on to the Bluetooth prompt.
     * ENABLE_BLUETOOTH is the return from the Bluetooth enable request. super is not called here,
     * so results for other request codes are not passed on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestIdentifier.ENABLE_NFC) {
            Constants.isNfcOpenedRecently = true;
            // On Android 12 and later this path is not gated by isBluetoothDevicesAdded or
            // isBluetoothOpenedRecently, unlike the onCreate branch.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {

                if (isNearByDeviceStatus(BaseActivityLandscape.this)) {
                    log.debug("TabbedActivity:  onClick isNearByDeviceStatus permission on");
                    isEnableBluetoothPermission(BaseActivityLandscape.this);
                } else {
                    log.debug("TabbedActivity:  onClick isNearByDeviceStatus ask permission");
                    nearByDeviceRequestPermission(BaseActivityLandscape.this);
                }

            } else {
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                    // A missing adapter alone starts the request. Otherwise all three must hold:
                    // adapter off, Bluetooth devices registered and no prompt since the last
                    // pause. For example, adapter off with no registered devices gives no prompt.
                    if (mBluetoothAdapter == null || (!mBluetoothAdapter.isEnabled()
                            && Constants.isBluetoothDevicesAdded && !Constants.isBluetoothOpenedRecently)) {
                        Constants.isBluetoothOpenedRecently = true;
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(intent, RequestIdentifier.ENABLE_BLUETOOTH);
                    }
                }
            }
        } else if (requestCode == RequestIdentifier.ENABLE_BLUETOOTH) {
            // Set whatever the result code, so declining the request does not bring the prompt
            // back until onPause clears the flag.
            Constants.isBluetoothOpenedRecently = true;
        }
    }

    /**
     * Loads the user's trusted devices and caches the BM85 and GL50EVO configurations.
     *
     * @param isCalling unused
     */
    private void showSelectedDevices(boolean isCalling) {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // Only devices trusted by the current user are returned, one row per device; a null
        // IsTrusted counts as untrusted through ifNull.
        Cursor myDevices = database.rawQuery("SELECT Distinct D.DeviceID, D.DeviceName FROM Devices as D join DeviceClientRelationship DCR on D.DeviceId = DCR.DeviceId Where DCR.UserId = " + Constants.USER_ID + "  And ifNull(DCR.IsTrusted, 0) = 1 Order By D.DeviceID", null);

        ArrayList<String> arrayList = new ArrayList<>();
        // A null cursor or no rows leaves the list empty, so neither device configuration below is
        // loaded.
        if (myDevices != null && myDevices.moveToFirst()) {
            while (!myDevices.isAfterLast()) {
                arrayList.add(myDevices.getString(myDevices.getColumnIndex("DeviceName")));
                myDevices.moveToNext();
            }
        }

        // The BM85 entry is matched by DeviceName here, but its configuration is looked up by the
        // numeric id at the call, whereas GL50EVO is looked up by name.
        if (arrayList.contains("BM85")) {

            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                DeviceClientRelationship tempDeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, 19); // Pass Device Id

                if (tempDeviceConfiguration != null) {

                    // The shared configuration is replaced only when the helper returns one; on
                    // null, the value from an earlier load stays in place.
                    Constants.BM85DeviceConfiguration = tempDeviceConfiguration;

                    // The BM85 user details are found through the id of the relationship that was
                    // just loaded.
                    Constants.currentBm85User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BM85DeviceConfiguration.getId());

                    if (Constants.BM85DeviceConfiguration.isTrusted() == true) {

                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
                            BluetoothAdapter mBluetoothAdapter = null;
                            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

                            mBluetoothAdapter = bluetoothManager.getAdapter();

                            if (mBluetoothAdapter != null) {
                                mBluetoothAdapter.isEnabled();
                            }

                        }
                    }
                }
            }
        }
        if (arrayList.contains("GL50EVO") && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            DeviceClientRelationship tempDeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, "GL50EVO");

            if (tempDeviceConfiguration != null) {
                // As with BM85, a null lookup keeps the earlier GL50 configuration; no user
                // details are loaded for this device.
                Constants.GL50DeviceConfiguration = tempDeviceConfiguration;

                if (Constants.GL50DeviceConfiguration.isTrusted() == true) {

                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
                        BluetoothAdapter mBluetoothAdapter = null;
                        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

                        mBluetoothAdapter = bluetoothManager.getAdapter();

                        if (mBluetoothAdapter != null) {
                            mBluetoothAdapter.isEnabled();
                        }

                    }
                }
            }
        }


        // Closed after both device lookups, so the cursor outlives the helper calls that run in
        // between.
        myDevices.close();

        // Close database connection
        DatabaseManager.getInstance().closeDatabase();
    }

    // Call Sync Upload on background
    public void callSyncUploadRequest(Context container) {

        // With BACKGROUND_SYNC false this does nothing. The Context passed in becomes the owner of
        // any error dialog that showError shows for this upload.
        if (Constants.BACKGROUND_SYNC == true) {

            // AsyncTask.execute must be called on the main thread; pre- and post-execution then
            // run there, and the upload runs on a worker thread.
            new SynchronizationUploadTask().execute(container);
        }
    }

    /**
     * Shows a message with a single OK button that only closes the dialog.
     */
    private void showError(String errorMessage) {
        // context is set when a sync upload task starts its work.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.Alert_Header);
        dialog.setMessage(errorMessage);
        dialog.setNeutralButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Writes the current Constants.IS_GUEST into IsGuestUser for the current user. The value
     * returned is the count of updated rows from update, for example 1 when the row exists and 0
     * otherwise.
     */
    private long makeGuestuser() {
        SQLiteDatabase databaseUpdate = DatabaseManager.getInstance().openDatabase();
        Log.i("user final identfier", Constants.FINAL_IDENTIFIER);
        ContentValues UserValues = new ContentValues();
        UserValues.put("IsGuestUser", Constants.IS_GUEST);

        long UserId = databaseUpdate.update("User", UserValues, "UserId=" + Constants.USER_ID, null);
        DatabaseManager.getInstance().closeDatabase();
        return UserId;
    }

    /**
     * Deletes the user through the helper and clears every per-user global. The finally block
     * still moves to the welcome screen, finishes this screen and closes the tabbed screen when
     * the deletion throws; in that case the globals are left as they were.
     */
    private void deleteUser() {

        try {
            userDataHelper.deleteUser(Constants.USER_ID, getApplicationContext());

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
            Constants.BM85DeviceConfiguration = null;
            Constants.GL50DeviceConfiguration = null;

            Constants.currentBm75User = null;
            Constants.currentBm85User = null;

            Constants.currentUserActivitySensorSettings = null;
            // The activity sensor settings are replaced with a new default object rather than left
            // null.
            Constants.currentUserActivitySensorSettings = new ActivitySensorSettings();
        } catch (Exception e) {
            Log.e(TAG, "deleteUser()", e);

            log.error(TAG + " : deleteUser() - ", e);
        } finally {
            Intent intent = new Intent(getApplicationContext(), WelcomeScreenNew.class);
            startActivity(intent);
            finish();
            ApplicationMgmt.closeTabbedActivity();
        }
    }

    /**
     * A plain logout, without removing any stored sync keys.
     */
    private long updateActiveUser() {
        return updateActiveUser(false);
    }

    /**
     * Logs the current user out: it clears IsLastActive in the User row, optionally drops the
     * per-user sync keys, clears the per-user globals and goes to the welcome screen. It returns
     * the count of updated rows, which is 0 when no row matches.
     */
    private long updateActiveUser(boolean passwordReset) {
        SQLiteDatabase crudActiveUser = DatabaseManager.getInstance().openDatabase();

        Log.i("UserId", "" + Constants.USER_ID);
        Cursor c = crudActiveUser.rawQuery("Select * from User where UserId=" + Constants.USER_ID, null);

        long userId = 0;
        if (c != null && c.getCount() != 0) {
            if (c.moveToFirst()) {
                ContentValues UserValues = new ContentValues();
                UserValues.put("IsLastActive", false);
                userId = crudActiveUser.update("User", UserValues, "UserId=" + Constants.USER_ID, null);
                Log.i("User IsLast Active", "true");
            }

        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        // The keys carry the user id, for example "AccessToken_42" for user 42. They must be
        // removed before USER_ID is reset to 0, or the wrong keys would be built.
        if (passwordReset) {
            try {
                SharedPreferences sp = getSharedPreferences("Synchronization", MODE_PRIVATE);
                sp.edit().remove("AccessToken_" + Constants.USER_ID).apply();
                sp.edit().remove("SyncIntervalTime_" + Constants.USER_ID).apply();
            } catch (Exception e) {
                log.error(TAG + " updateActiveUser - " + Log.getStackTraceString(e));
            }
        }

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
        Constants.BM85DeviceConfiguration = null;
        Constants.GL50DeviceConfiguration = null;

        Constants.currentBm75User = null;
        Constants.currentBm85User = null;
        // The welcome screen is started before this screen finishes, so the app is never left
        // without a visible screen.
        startActivity(new Intent(getApplicationContext(), WelcomeScreenNew.class));
        finish();
        ApplicationMgmt.closeTabbedActivity();
        return userId;
    }

    /**
     * Serializes the current User row to JSON, passing column format hints as strings, and adds it
     * to SynchronizationQueue for a later upload. It returns the new row id cast to int, which is
     * -1 when the insert fails.
     */
    private long manageHistory() {
        SQLiteDatabase databaseUpdate = DatabaseManager.getInstance().openDatabase();

        Cursor cursorUserTableData = databaseUpdate.rawQuery("Select * from User Where UserId=" + Constants.USER_ID, null);

        String recordDataUser = CommonDataHelper.getJSONString(BaseActivityLandscape.this, cursorUserTableData, "DOB@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS", "CreatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS", "UpdatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS", "DeviceId@String@");

        ContentValues valuesUserInfo = new ContentValues();

        valuesUserInfo.put("UserId", Constants.USER_ID);
        valuesUserInfo.put("TableName", "User");
        valuesUserInfo.put("RecordData", recordDataUser);

        int idSyncQueueUserInfo = (int) databaseUpdate.insert("SynchronizationQueue", null, valuesUserInfo);

        cursorUserTableData.close();
        DatabaseManager.getInstance().closeDatabase();
        return idSyncQueueUserInfo;
    }

    /**
     * Stores the server-validated encrypted password for the current user. It reads the old
     * Source, stamps the update time and saves the email and salt to preferences before updating
     * the row. It returns the count of updated rows.
     */
    public long updateAccountSettings(String enteredEncryptedPassword, String salt) {
        SQLiteDatabase crudActiveUser = DatabaseManager.getInstance().openDatabase();

        // Before update data get source
        // Query to get data
        Cursor cursor = crudActiveUser.query(
                "User",
                null, // Any
                "UserId=?",
                new String[]{"" + Constants.USER_ID}, // Condition arguments
                null, // Don't group the rows
                null, // Don't filter by row groups
                null // The sort order
        );

        String source = null;

        if (cursor != null && cursor.moveToFirst()) {
            // Get source
            source = cursor.getString(cursor.getColumnIndex("Source"));
        }
        // The cursor is closed here, but the database stays open for the update below and is
        // closed only at the end.
        cursor.close();

        //Changes for synchronization
        Date date = new Date();
        // Local formatter with millisecond precision in UTC, kept apart from the dateFormat field
        // that the crash report uses.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // UPDATE_DATE holds epoch milliseconds as a double, while GLOBAL_TIME holds the same
        // moment as formatted UTC text.
        Constants.UPDATE_DATE = Double.parseDouble(String.valueOf(new Date().getTime()));
        Constants.encryptedPassword = enteredEncryptedPassword;
        Constants.GLOBAL_TIME = dateFormat.format(date);

        //set the email and Salt in preferences
        SharedPreferences loginCredentialPref = getSharedPreferences("LogInUserDetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginCredentialPref.edit();
        editor.putString("E-Mail", Constants.EMAIL_ID);
        editor.putString("Salt", salt);
        // commit writes the email and salt synchronously, before the User row is changed.
        editor.commit();

        // The new source joins the app type and version, the device id, and the old source from
        // its first "USE" onward. For example, an old source "AB12USER" with prefix "App1" and
        // device "D9" gives "App1D9USER".
        String updatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + source.substring(source.indexOf("USE"), source.length());

        ContentValues accountSettingsValues = new ContentValues();
        accountSettingsValues.put("UserId", Constants.USER_ID);
        accountSettingsValues.put("Password", enteredEncryptedPassword);
        accountSettingsValues.put("GlobalTime", Constants.GLOBAL_TIME);
        accountSettingsValues.put("UpdatedDate", Constants.UPDATE_DATE);
        accountSettingsValues.put("UpdatedSource", updatedSource);

        long userId = crudActiveUser.update("User", accountSettingsValues, "UserId=" + Constants.USER_ID, null);

        DatabaseManager.getInstance().closeDatabase();

        return userId;
    }

    /**
     * Returns true only when there is an active network and it reports connected.
     */
    public boolean haveInternet() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        if (info == null || !info.isConnected()) {
            return false;
        } else return true;
    }

    /**
     * Builds a plain-text device report, logs it together with the stack trace, starts CrashDialog
     * in a new task with the throwable, the report and this process id, and then ends the process.
     */
    private void displayDialog(Throwable tr) {
        Date date = new Date();
        StringBuilder builder = new StringBuilder();
        // The "Date:" line uses the day/month/year formatter created in onCreate.
        builder.append("Phone Model: ").append(Build.MODEL).append("\n").append("Android Version: ").append(Build.VERSION.RELEASE).append("\n").append("Application Version: ").append(com.obbetia.connect.healthmanager.core.util.Utilities.getCurrentApplicationVersion(BaseActivityLandscape.this)).append("\n").append("Date: ").append(dateFormat.format(date)).append("\n").append("Time: ");

        // The field is replaced, so a second report would print the date in this pattern.
        dateFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
        // The time line uses the new pattern, for example "3:05 PM".
        builder.append(dateFormat.format(date)).append("\n").

                append("App Culture: ").

                append(Locale.getDefault().toString().replace("_", "-")).append("\n").append("Device Culture: ").append(com.obbetia.connect.healthmanager.core.util.Utilities.getDefaultLocale()).append("\n").

                append("Wi-fi: ").

                append(com.obbetia.connect.healthmanager.core.util.Utilities.haveWifi(this)).append("\n").append("Mobild Data: ").append(com.obbetia.connect.healthmanager.core.util.Utilities.haveMobileDataConnection(this)).append("\n").

                append("Manufacturer: ").

                append(Build.MANUFACTURER).append("\n").

                append("User: ").

                append(Build.USER).append("\n").append("Board: ").append(Build.BOARD).append("\n").

                append("Brand: ").

                append(Build.BRAND).append("\n").append("Device: ").append(Build.DEVICE).append("\n").

                append("Host: ").

                append(Build.HOST).append("\n").append("Build Number: ").append(Build.ID).append("\n").

                append("Product: ").

                append(Build.PRODUCT).append("\n");
        Log.e("UncaughtError", "Unhandled exception: " + Log.getStackTraceString(tr));
        Log.e("UncaughtError", "Info:" + builder);
        Intent intent = new Intent(BaseActivityLandscape.this, CrashDialog.class);
        // The throwable travels as a Serializable extra, which Throwable supports.
        intent.putExtra("throwable", tr);
        intent.putExtra("deviceInfo", builder.toString());
        intent.putExtra("pid", android.os.Process.myPid());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // The process is killed right after CrashDialog is started; System.exit with status 10
        // follows if the process is still running.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    /**
     * Marks all four device connections as not connected, using a synchronous commit; it does
     * nothing while sharedPreferences is null.
     */
    private void resetConnectionPreferences() {
        // resetting Connections
        if (sharedPreferences != null) {

            SharedPreferences.Editor editorSharedPref = sharedPreferences.edit();
            editorSharedPref.putBoolean("ConnectionStatus", false);
            editorSharedPref.putBoolean("ConnectionStatusBP", false);
            editorSharedPref.putBoolean("ConnectionStatusGlucose", false);
            editorSharedPref.putBoolean("ConnectionStatusActivitySensor", false);
            editorSharedPref.commit();
        }
    }

    /**
     * Checks that the sync version matches the server and then uploads pending profiles. The
     * integer result selects the dialog shown in onPostExecute.
     */
    private class SynchronizationUploadTask extends AsyncTask<Context, Void, Integer> {

        @Override
        protected void onPreExecute() {
            // Marks a sync as running for the whole upload; onPostExecute clears it before showing
            // any dialog.
            Constants.IS_MANUAL_SYNC_RUNNING = true;
        }

        @Override
        protected Integer doInBackground(Context... contextt) {
            try {
                context = contextt[0];
                // Check if version match or not
                String checkVersionResponse = CheckSyncVersionService.callWebErvice();

                // A response that contains a "Message" key counts as a server failure and gives -1
                // without an upload.
                if (!checkVersionResponse.contains("\"Message\"")) {

                    // Boolean.valueOf is true only for "true", ignoring case. For example, "True"
                    // starts the upload, while "1" or "false" gives SYNC_VERSION_NOT_MATCHED.
                    boolean isSyncVersionValid = Boolean.valueOf(checkVersionResponse);

                    if (isSyncVersionValid == true) {
                        context = contextt[0];
                        // Upload pending profiles to cloud
                        return new Synchronization(getApplicationContext()).uploadSynchronizationRequest();
                    } else {
                        return Synchronization.SYNC_VERSION_NOT_MATCHED;
                    }
                } else {
                    return -1;
                }
            } catch (Exception e) {
                Log.e(TAG, "SynchronizationUploadTask", e);
                log.error("SynchronizationUploadTask - ", e);
                // Any exception, including one from the version call, is reported as OTHER_ERROR.
                return Synchronization.OTHER_ERROR;
            }
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            // The flag is cleared first, so it is already false while any of the dialogs below is
            // open.
            Constants.IS_MANUAL_SYNC_RUNNING = false;

            if (statusCode == Synchronization.SYNC_VERSION_NOT_MATCHED) {
                showError(getResources().getString(R.string.Synchronization_Version_NotMatched));
            } else if (statusCode == Synchronization.DELETED_USER) {
                // The dialogs are owned by Constants.activityContext, the screen that last
                // resumed, which may not be the screen that started the upload.
                AlertDialog.Builder dialog = new AlertDialog.Builder(Constants.activityContext);
                dialog.setTitle(R.string.Alert_Header);
                dialog.setMessage(getResources().getString(R.string.Deleted_Profile_Web));
                dialog.setPositiveButton(R.string.Alert_btn_KeepProfile, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Keeping the profile turns the user into a guest locally and saves that
                        // flag to the User row.
                        Constants.IS_GUEST = true;
                        makeGuestuser();
                    }
                });
                dialog.setNegativeButton(R.string.Alert_btn_DeleteProfile, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteUser();
                    }
                });
                // Not cancelable, so the user has to choose between keeping and deleting the
                // profile.
                dialog.setCancelable(false);
                AlertDialog alert = dialog.create();
                alert.show();
            } else if (statusCode == Synchronization.INVALID_USER) {
                // An invalid user is asked for the current password again. Submit checks it with
                // the server in CheckUserTask. Cancel logs the user out.
                final Dialog dialog = new Dialog(Constants.activityContext);

                dialog.setContentView(R.layout.dialog_current_password);
                dialog.setTitle(getString(com.dalnenor.bleapi.R.string.app_name));

                ed_Password = (EditText) dialog.findViewById(R.id.edPassword);

                Button btnSubmit = (Button) dialog.findViewById(R.id.buttonSet);
                Button btnCancel = (Button) dialog.findViewById(R.id.buttonCancel);

                btnSubmit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Empty or whitespace-only input is ignored and the dialog stays open; the
                        // text itself is sent untrimmed.
                        if (ed_Password.getText().toString().trim().length() > 0) {
                            dialog.dismiss();

                            if (haveInternet()) {
                                try {
                                    new CheckUserTask().execute(ed_Password.getText().toString());
                                } catch (Exception e) {
                                    Log.e(TAG, "SynchronizationUploadTask", e);

                                    log.error(TAG + " SynchronizationUploadTask - ", e);
                                }
                            } else {
                                // The dialog is already dismissed at this point, so without a
                                // connection the user sees the error and is not asked again.
                                showError(getString(R.string.ServerRequest_Msg_Failed));
                            }
                        }
                    }
                });

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Cancelling the password check logs the user out.
                        updateActiveUser();

                    }
                });

                // Not cancelable, so Back cannot skip the password check.
                dialog.setCancelable(false);
                //Show current password popup
                dialog.show();
            } else if (statusCode == Synchronization.USER_LOKED
                    || statusCode == Synchronization.USER_PASSWORD_RESET_SERVERSIDE) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(Constants.activityContext);
                dialog.setTitle(R.string.Alert_Header);
                // A password reset on the server also drops the stored token on logout; a blocked
                // account keeps it.
                dialog.setMessage(getResources().getString(statusCode == Synchronization.USER_PASSWORD_RESET_SERVERSIDE ? R.string.sync_reset_password_serverside : R.string.Account_Blocked));
                dialog.setNeutralButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A server-side password reset also removes the stored sync keys; a
                        // blocked account logs out and keeps them.
                        updateActiveUser(statusCode == Synchronization.USER_PASSWORD_RESET_SERVERSIDE);
                    }
                });

                dialog.setCancelable(false);
                AlertDialog alert = dialog.create();
                alert.show();
            }
        }
    }


    /**
     * Validates the email and entered password with the server on a worker thread, then applies
     * the result on the main thread.
     */
    private class CheckUserTask extends AsyncTask<String, Void, GetValidateUserDetails> {

        @Override
        protected GetValidateUserDetails doInBackground(String... password) {
            GetValidateUserDetails getValidateUserDetailsClass = null;
            try {
                gson = new Gson();

                String getValidateUserDetails = GetValidateUserService.callWebErvice(Constants.EMAIL_ID, password[0]);

                // Gson returns null for a null or empty response, which onPostExecute treats like
                // a failed request.
                getValidateUserDetailsClass = gson.fromJson(getValidateUserDetails, GetValidateUserDetails.class);

            } catch (Exception e) {
                Log.e(TAG, "CheckUserTask", e);
                log.error("CheckUserTask - ", e);
            }

            return getValidateUserDetailsClass;
        }

        @Override
        protected void onPostExecute(GetValidateUserDetails getValidateUserDetails) {
            // doInBackground returns null after any exception, and the request counts as failed.
            if (getValidateUserDetails == null) {
                showError(getString(R.string.ServerRequest_Msg_Failed));
                return;
            }
            // A response without an encrypted password means the password was rejected; the OK
            // button logs the user out.
            if (getValidateUserDetails.getEncryptedPassword() == null) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(Constants.activityContext);
                dialog.setTitle(R.string.Alert_Header);
                dialog.setMessage(getResources().getString(R.string.Invalid_Password));
                dialog.setNeutralButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        updateActiveUser();

                    }
                });
                AlertDialog alert = dialog.create();
                alert.show();
            } else {
                // The account update has to come before manageHistory, so the queued User JSON
                // already has the new password and timestamps.
                updateAccountSettings(getValidateUserDetails.getEncryptedPassword(), getValidateUserDetails.getSalt());
                manageHistory();
            }
        }
    }

    /**
     * Uses isCall false, so an adapter that is off leads to the enable request.
     */
    public boolean isEnableBluetoothPermission(Activity RegistrationActivity) {

        return isEnableBluetoothPermission(RegistrationActivity, false);
    }

    /**
     * Returns true only when an adapter exists and is turned on. When isCall is false and
     * Bluetooth is off, it also asks the user to turn it on, with request code ENABLE_BLUETOOTH.
     */
    public boolean isEnableBluetoothPermission(Activity RegistrationActivity, Boolean isCall) {
        // Starts false, so a missing adapter, an adapter that is off or any exception returns
        // false.
        boolean status = false;
        try {
            final BluetoothManager bluetoothManager = (BluetoothManager) RegistrationActivity.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                if (!isCall) {
                    Constants.isBluetoothOpenedRecently = true;
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, RequestIdentifier.ENABLE_BLUETOOTH);
                }
            } else {
                status = true;
            }
        } catch (Exception e) {
            log.error(TAG + " nearByDeviceRequestPermission - error:" + Log.getStackTraceString(e));
            status = false;
        }
        return status;
    }


    /**
     * With the nearby permission granted, or below Android 12, the result is the Bluetooth check.
     * Without it, the permission is requested and true is returned, so true can also mean that a
     * request is still pending.
     */
    public boolean isEnableNearByPermission(Activity RegistrationActivity) {
        boolean status = false;
        try {

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {

                if (isNearByDeviceStatus(BaseActivityLandscape.this) == true) {
                    return isEnableBluetoothPermission(BaseActivityLandscape.this);
                } else {
                    nearByDeviceRequestPermission(BaseActivityLandscape.this);
                    status = true;
                }
            } else {
                return isEnableBluetoothPermission(BaseActivityLandscape.this);
            }
        } catch (Exception e) {
            log.error(TAG + " isEnableNearByPermission - error:" + Log.getStackTraceString(e));
            status = false;
        }

        return status;

    }

    /**
     * Reports only whether the device has the BLE hardware feature; no permission is checked here.
     */
    public boolean btPermissionStatus(Activity RegistrationActivity) {
        try {
            if (RegistrationActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            log.error(TAG + " nearByDeviceRequestPermission - error:" + Log.getStackTraceString(e));
            return false;
        }
    }

    public void nearByDeviceRequestPermission(Activity RegistrationActivity) {
        try {
            // Asks for the connect and scan permissions together, and the answer arrives with
            // REQUEST_NEARBY_DEVICE. These permissions exist only from Android 12, and every
            // caller in this class checks for that version first.
            RegistrationActivity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, RequestIdentifier.REQUEST_NEARBY_DEVICE);

        } catch (Exception e) {
            log.error(TAG + " nearByDeviceRequestPermission - error:" + Log.getStackTraceString(e));
        }
    }

    /**
     * Checks only BLUETOOTH_CONNECT, not BLUETOOTH_SCAN. A null activity or an exception gives
     * false.
     */
    public boolean isNearByDeviceStatus(Activity RegistrationActivity) {
        boolean status = false;
        try {
            if (RegistrationActivity != null) {
                if (RegistrationActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    status = true;
                } else {
                    status = false;
                }
            }
        } catch (Exception e) {
            log.error(TAG + " isNearByDeviceStatus - error:" + Log.getStackTraceString(e));
        }
        return status;
    }
}
