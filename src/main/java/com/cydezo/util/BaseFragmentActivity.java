/*
 * Base activity for the screens that extend it: it ties app-wide session state in Constants to the
 * Android lifecycle, the BLE helper and the encrypted user database. onCreate installs a
 * process-wide crash handler, loads the current user's trusted-device configuration into Constants
 * and obtains the BLE helper. onRestart marks a return from the background. onPause records
 * permission state, decides whether the PIN lock applies and tears down BLE connections. onResume
 * then shows the PIN dialog or the NFC/Bluetooth prompts and restarts scanning. Permission and
 * Bluetooth-enable requests chain through request codes that onActivityResult and
 * onRequestPermissionsResult pick up, and account helpers update the User table and reset the
 * session fields.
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
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obbetia.connect.healthmanager.core.json.AccessToken;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.GetValidateUserDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.core.util.Enumeration.HealthCoachDeviceId;
import com.obbetia.connect.healthmanager.core.webservices.GetValidateUserService;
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
import com.cydezo.common.utility.GPSTracker;
import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.InitialSplashScreen;
import com.cydezo.WelcomeScreenNew;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.healthcoach.controls.PinDialog;

import de.elmetix.healthcoach.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses must call through to these lifecycle methods, because the shared static flags in
 * Constants are set and cleared here in a fixed order across onRestart, onPause and onResume.
 */
public abstract class BaseFragmentActivity extends AppCompatActivity {

	/**
	 * Replaced with a new tracker on each call to checkLocationService.
	 */
	public GPSTracker gps;
	/**
	 * Holds the NFC prompt built in showNFCAlertDialog; both of its button handlers dismiss it
	 * through this field, and onPause dismisses it if it is still showing.
	 */
	private AlertDialog alertDialog;
	/**
	 * Receives the stored PIN inside the PIN dialog's onOk before it is compared with what the
	 * user typed.
	 */
	private String pinNo = null;
	private EditText ed_Password;

	/**
	 * Static, so it is shared by every instance; set when the PIN dialog opens and cleared by its
	 * onCancel and at the end of onPause, which cancels the dialog only while this is true.
	 */
	private static boolean isPinDialogCancelled = false;
	/**
	 * Static, so the onPause of a later instance can still cancel a PIN dialog opened by an
	 * earlier one.
	 */
	private static PinDialog pinDialog = null;
	/**
	 * Set by onRestart and consumed once by the next onResume, which alone runs the lock, prompt
	 * and rating path.
	 */
	private boolean isInBackground = false;
	/**
	 * Fetched again on each check in checkNfcBluetoothStatus; null on devices without NFC.
	 */
	private NfcAdapter mNfcAdapter = null;
	private String TAG = BaseFragmentActivity.class.getSimpleName();
	private final Logger log = LoggerFactory.getLogger(BaseFragmentActivity.class);
	/**
	 * Named logger shared with the permission and data-transfer trace, separate from the class
	 * logger above.
	 */
	private final Logger log_dataTransfer = LoggerFactory.getLogger("api_log");

	private Context context = null;
	/**
	 * Obtained lazily from BleApi.getInstance in onCreate, onPause and onResume; stays null when
	 * the device lacks BLE or getInstance throws, so every use checks for null.
	 */
	public BleApi mBleApi = null;
	private UserDataHelper userDataHelper = null;
	/**
	 * Starts as a day/month/year pattern; displayDialog reassigns it while it builds the crash
	 * report.
	 */
	private SimpleDateFormat dateFormat = null;
	/**
	 * The "ConnectionPreferences" file: it holds the SBF73MACAddress written by
	 * showSelectedDevices and the connection-status flags cleared by resetConnectionPreferences.
	 */
	private SharedPreferences sharedPreferences = null;
	private SharedPreferences scaleBatteriesSharedPreferences = null;
	/**
	 * Holds the per-user keys "AccessToken_<id>" and "SyncIntervalTime_<id>", which deleteUser and
	 * updateActiveUser remove.
	 */
	private SharedPreferences synchronizationPreferences = null;
	public DeviceDataHelper deviceDataHelper = null;

	/**
	 * Static and public. While true, onStop and onPause keep an SBF72/SBF73 scale link open. Every
	 * onResume resets it to false.
	 */
	public static  boolean isRecreateUserFlow = false;
	/**
	 * Created inside CheckUserTask.doInBackground on each run.
	 */
	private Gson gson; 

	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Below API 31 this compares the current location permission with the value onPause
		// stored, and it may finish this activity and restart at the splash screen.
		if(Build.VERSION.SDK_INT < 31) {
			checkApplicationPermissions();
		}

		// Replaces the default handler for the whole process each time an activity of this type is
		// created. Any uncaught exception on a thread without its own handler ends in
		// displayDialog, which launches the crash screen and kills the process.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			public void uncaughtException(Thread thread, Throwable ex) {
				ex.printStackTrace();
				displayDialog(ex);
			}
		});

		// Must be loaded before showSelectedDevices runs, because that method writes
		// SBF73MACAddress into sharedPreferences.
		scaleBatteriesSharedPreferences = getSharedPreferences("ScaleBatteriesPreferences", MODE_PRIVATE);
		sharedPreferences = getSharedPreferences("ConnectionPreferences", MODE_PRIVATE);
		synchronizationPreferences = getSharedPreferences("Synchronization", MODE_PRIVATE);
		dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		// Must exist before showSelectedDevices, which reads device relationships through it.
		deviceDataHelper = new DeviceDataHelper(this);
		userDataHelper = new UserDataHelper();
		// A fresh create starts with both flags false, so no PIN lock or new-task state carries
		// over from an earlier instance.
		Constants.IS_NEW_TASK=false;
		Constants.IS_IN_BACKGROUNG = false;

		// The catch treats IllegalStateException as a sign that DatabaseManager has no instance
		// yet; it initialises one with the application context and retries once, and a second
		// failure propagates.
		try{
			showSelectedDevices(true);
		}catch(IllegalStateException e){
			DatabaseManager.initializeInstance(new DatabaseHelper(getApplicationContext()));
			showSelectedDevices(true);
		}

		// Only on hardware that reports BLE. getInstance can throw BleNotEnableException or
		// BleNotSupportedException; both are logged and mBleApi then stays null.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			try {
				if (mBleApi == null)
					mBleApi = BleApi.getInstance(getApplicationContext());				
				mBleApi.updateTrustedList();
				
			} catch (BleNotEnableException e) {
				log.error("Ble feature is not enabled."+e.getMessage());
				e.printStackTrace();
			} catch (BleNotSupportedException e) {								
				log.error("Ble feature is not supported."+e.getMessage());
				e.printStackTrace();
			}
		}

		// Records this activity as the current one; deleteUser, updateActiveUser and CheckUserTask
		// use it as the context for their intents and dialogs.
		Constants.activityContext = this;

	};

	/**
	 * A restart that is not a new task counts as a return from the background: onResume then runs
	 * the lock/prompt path, and the "ScaleBattriesMsgShowAlready" flag is reset so the battery
	 * message may appear again; commit writes it synchronously.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (!Constants.IS_NEW_TASK) {
			isInBackground = true;
			if (scaleBatteriesSharedPreferences != null) {
				SharedPreferences.Editor scaleBatteriesEditor = scaleBatteriesSharedPreferences.edit();
				scaleBatteriesEditor.putBoolean("ScaleBattriesMsgShowAlready", false);
				scaleBatteriesEditor.commit();
			}
		}

	}

	/**
	 * Clears both static flags so that a destroyed screen leaves no pending lock or new-task state
	 * behind.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		Constants.IS_NEW_TASK=false;
		Constants.IS_IN_BACKGROUNG = false;
	}

	@Override
	protected void onStop() {

		// Logs every input to the disconnect decision below, to help trace why a scale link was or
		// was not dropped.
		log.debug(TAG + " onStop BleConstants.mIsScaleConnected : "+BleConstants.mIsScaleConnected
				+", SBF72 is Connected : "+BluetoothLeApi.isSBF72Connected
				+", isAppInBackground : "+BleUtilities.isAppIsInBackground(this)
				+ " isRecreateUserFlow : "+isRecreateUserFlow);

		log.debug(TAG + " SBF73 is Connected : "+BluetoothLeApi.isSBF73Connected);

		// Drops the scale link only when a scale is connected over SBF72, the whole app (not just
		// this screen) is in the background, and no user-recreation flow is running. Switching
		// between screens therefore keeps the connection.
		if(mBleApi != null && BleConstants.mIsScaleConnected
				&& BluetoothLeApi.isSBF72Connected &&
				BleUtilities.isAppIsInBackground(this) &&
				!isRecreateUserFlow) {

			mBleApi.disconnectDevice();
		}

		super.onStop();

	}

	/**
	 * Dismisses the NFC prompt so it does not outlive the paused window; the rest runs only when
	 * this pause is not part of starting a new task.
	 */
	protected void onPause() {
		super.onPause();

		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			 Log.d(TAG, "alertDialog dismissed");
		}

		if (!Constants.IS_NEW_TASK) {
			// checkApplicationPermissions reads these values on the next create. "ApplicationMode"
			// marks that the app went to the background, and the stored status is the baseline for
			// detecting a revoked location permission.
			SharedPreferences permissionStatus = getSharedPreferences("PermissionStatus", MODE_PRIVATE);
			SharedPreferences.Editor permissionStatusEditor = permissionStatus.edit();
			// read current BLE Permission Status for Android-S
			if (Build.VERSION.SDK_INT >= 31) {
				// On API 31 and above a fixed 1 is stored, since checkApplicationPermissions only
				// runs below API 31.
				permissionStatusEditor.putString("ApplicationMode", "AppBackground");
				permissionStatusEditor.putInt("LocationPermissionStatus", 1);
				permissionStatusEditor.apply();
			}
			// read current location permission status for <Android-S
			else if (Build.VERSION.SDK_INT < 31) {
				int locationPermissionStatus = 0;
				permissionStatusEditor.putString("ApplicationMode", "AppBackground");
				// Stores the PackageManager result: 0 (PERMISSION_GRANTED) or -1
				// (PERMISSION_DENIED).
				locationPermissionStatus = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
				permissionStatusEditor.putInt("LocationPermissionStatus",locationPermissionStatus);
				permissionStatusEditor.apply();
			}


			// Decides the code lock from the current user's row. A non-empty SafeLoginPIN sets
			// both flags, so the next onResume after a restart shows the PIN dialog. A null or
			// empty PIN turns the lock off. With no matching row, isCodeLockActive keeps its
			// previous value.
			SQLiteDatabase _db = DatabaseManager.getInstance().openDatabase();
			Cursor cursor =_db.rawQuery( "Select * from User Where UserId="+Constants.USER_ID, null); 

			if (cursor.getCount() > 0) 
			{
				cursor.moveToFirst();	 	 		
				if (cursor.getString(cursor.getColumnIndex("SafeLoginPIN")) != null) {
					if (cursor.getString(cursor.getColumnIndex("SafeLoginPIN")).length() != 0) {
						Constants.IS_IN_BACKGROUNG = true;
						Constants.isCodeLockActive = true;
					}
					else {
						Constants.isCodeLockActive = false;
					}
				}
				else {
					Constants.isCodeLockActive = false;
				}
			}	   
			cursor.close();
			DatabaseManager.getInstance().closeDatabase();

			// A PIN dialog still flagged from an earlier showing is cancelled here so that a stale
			// one is not left on screen; the flag is then cleared regardless.
			if (isPinDialogCancelled && pinDialog != null && pinDialog.isShowing() && !isFinishing()) {
				pinDialog.cancel();
			}
			isPinDialogCancelled = false;

			// Retries getting the BLE helper; any exception is only logged and the code below
			// checks for null.
			if (mBleApi == null) {
				try {
					mBleApi = BleApi.getInstance(this);
				}
				catch (Exception ex) {
					log.error(TAG+" onResume  ex : "+ex.getMessage());
				}
			}

			// Disconnects unless a PO60 or BP device is connected, or an SBF72/SBF73 link exists
			// while a scale is connected or the recreation flow runs. For example, SBF72 connected
			// with the scale flag false and no recreation flow leads to a disconnect.
			if (mBleApi != null   && ((!isRecreateUserFlow) || (!BluetoothLeApi.isSBF72Connected  && !BluetoothLeApi.isSBF73Connected)) &&
					((!BleConstants.mIsScaleConnected) || ((!BluetoothLeApi.isSBF72Connected  && !BluetoothLeApi.isSBF73Connected) || isRecreateUserFlow))
							&& (!BleConstants.mIsPO60DeviceConnected) && (!BleConstants.mIsBPDeviceConnected) )
			{
				// Disconnect and force disconnect any remaining connection.
				mBleApi.disconnectDevice();
				mBleApi.forceDisconnect();
			}


			// Stop scanning while moving from one page to another page
			if(mBleApi != null)
				mBleApi.stopScanning();

			// Resets the "opened recently" flags so that the Bluetooth and NFC prompts may appear
			// again after the next return to the foreground.
			Constants.isBluetoothOpenedRecently = false;
			Constants.isNfcOpenedRecently = false;
			Constants.isEditModeChanged = false;

		}

	}

	protected void onResume() {
		super.onResume();

		// Runs on every resume, so the recreation flow only protects connections until the next
		// screen resumes.
		isRecreateUserFlow = false;
		boolean isNewTaskTemp = Constants.IS_NEW_TASK;
		// Cleared here so that the next pause is treated as leaving to the background unless a
		// caller sets the flag again.
		Constants.IS_NEW_TASK = false;

		// Only after onRestart marked a return from the background. It shows the PIN dialog or the
		// NFC/Bluetooth checks, then resets connection flags and offers the rating prompt;
		// exceptions from the last two are printed and swallowed.
		if (isInBackground) {
			isInBackground = false;

			// Set by onPause when a PIN is stored; showCodeLockAlertDialog still checks
			// isCodeLockActive itself.
			if (Constants.IS_IN_BACKGROUNG) {
				showCodeLockAlertDialog();
			} else {
				checkNfcBluetoothStatus();
			}
			// Ask the user to rate the application
			try {
				resetConnectionPreferences();
				AppRater.rateApplication(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reloads the trusted-device configuration on every resume, with the same
		// initialise-and-retry fallback as onCreate.
		try{
			showSelectedDevices(false);
		}catch(IllegalStateException e){
			DatabaseManager.initializeInstance(new DatabaseHelper(getApplicationContext()));
			showSelectedDevices(false);
		}
		
		// Unlike onCreate, updateTrustedList runs here only when the helper is obtained for the
		// first time in this call.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			try {
				if (mBleApi == null)
				{
					mBleApi = BleApi.getInstance(this);
					mBleApi.updateTrustedList();
				}
				
			} catch (BleNotEnableException e) {
				
				log.error("Ble feature is not enabled."+e.getMessage());
				e.printStackTrace();
			} catch (BleNotSupportedException e) {
				
				
				log.error("Ble feature is not supported."+e.getMessage());
				e.printStackTrace();
			}
		}

		// Each resume makes this activity the current context again, replacing whichever screen
		// set it last.
		Constants.activityContext = this;

		// Restarts scanning only when no AS80, glucose, BP, scale or generic device is connected
		// and SBF72 and SBF73 are not both connected; remaining links are dropped first so the
		// scan starts clean.
		if (mBleApi != null && (!BleConstants.mIsAS80Connected) && 
				((!BleConstants.mIsGlucoseDeviceConnected && !BleConstants.mIsBPDeviceConnected) && 
						(!BleConstants.mIsScaleConnected && (!BluetoothLeApi.isSBF72Connected ||
								!BluetoothLeApi.isSBF73Connected))) && (!BleConstants.mIsDeviceConnected)) {
			// Disconnect and force disconnect any remaining connection, then scan again.
			mBleApi.disconnectDevice();
			mBleApi.forceDisconnect();

			mBleApi.startScanning();
		}

	}

	/**
	 * NFC takes priority. Its prompt appears only when an adapter exists and is off, it was not
	 * prompted recently, and NFC devices are registered. Otherwise, with Bluetooth devices
	 * registered and no recent prompt, API 31+ checks the nearby permission. Below API 31 it asks
	 * to enable Bluetooth with request code 1012, or checks location when Bluetooth is already on.
	 */
	private void checkNfcBluetoothStatus() {
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

		// Check is it need to show the alert dialog
		if (mNfcAdapter != null && !mNfcAdapter.isEnabled() && !Constants.isNfcOpenedRecently && Constants.isNfcDevicesAdded) {
			showNFCAlertDialog();
		} else if (Constants.isBluetoothDevicesAdded && !Constants.isBluetoothOpenedRecently) {
			// read current BLE Permission Status for Android-S
			if (Build.VERSION.SDK_INT >= 31) {
				// A granted BLUETOOTH_CONNECT leads to the enable-Bluetooth check; otherwise the
				// nearby permissions are requested with code 1033, which
				// onRequestPermissionsResult continues.
				if(isNearByDeviceStatus(BaseFragmentActivity.this)){
					log.debug("TabbedActivity:  onClick isNearByDeviceStatus permission on");
					isEnableBluetoothPermission(BaseFragmentActivity.this);
				}else{
					log.debug("TabbedActivity:  onClick isNearByDeviceStatus ask permission");
					nearByDeviceRequestPermission(BaseFragmentActivity.this);
				}
			}
			// read current Permission Status for <Android-S
			else {
				BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
				if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
					// Set before launching so the request is not repeated; onActivityResult
					// handles code 1012 and then checks location.
					Constants.isBluetoothOpenedRecently = true;
					Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBTIntent, 1012);
				} else {
					if (Build.VERSION.SDK_INT < 31)
						checkLocationService();
				}
			}
		}
	}

	private void showCodeLockAlertDialog() {

		// With no active lock, the PIN step is skipped and the NFC/Bluetooth check runs directly.
		if (Constants.isCodeLockActive) {
			isPinDialogCancelled = true;

			pinDialog = new PinDialog(this, new PinDialog.PinDialogListener() {

				public void onOk (Dialog dialog, String pin){

					// Re-reads the stored PIN on each OK instead of using the value onPause saw,
					// and compares it exactly with the entered text.
					SQLiteDatabase _db = DatabaseManager.getInstance().openDatabase();
					Cursor cursor =_db.rawQuery( "Select SafeLoginPIN from User where UserId="+Constants.USER_ID, null);

					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						pinNo = cursor.getString(cursor.getColumnIndex("SafeLoginPIN"));
						if (pinNo != null) {
							if (pinNo.length() > 0) {
								// Only a match clears the lock flags and dismisses the dialog; a
								// wrong PIN shows a toast and leaves the dialog open for another
								// try.
								if (pinNo.equals(pin)) {
									Constants.IS_IN_BACKGROUNG = false;
									Constants.IS_NEW_TASK = false;
									dialog.dismiss();
									checkNfcBluetoothStatus();
								}
								else {
									Toast.makeText(getApplicationContext(), getString(R.string.SecurityPIN_Lbl_InvalidPIN), Toast.LENGTH_SHORT).show();
								}
							}
							else {
								checkNfcBluetoothStatus();
							}
						}
						else {
							checkNfcBluetoothStatus();
						}
					}
					else {
						checkNfcBluetoothStatus();
					}
					cursor.close();
					DatabaseManager.getInstance().closeDatabase();
				}

				// Cancelling sends the user to the home screen through ACTION_MAIN with
				// CATEGORY_HOME; clearing the flag stops onPause from cancelling this dialog
				// again.
				public void onCancel (Dialog dialog){
					dialog.dismiss();
					isPinDialogCancelled = false;

					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(startMain);
				}
			}, true, true);

			pinDialog.show();

		}
		else {
			checkNfcBluetoothStatus();
		}

	}

	private void showNFCAlertDialog() {

		// Set before the dialog shows, so the NFC prompt is not repeated until onPause clears the
		// flag, whatever the user answers.
		Constants.isNfcOpenedRecently = true;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(getResources().getString(R.string.Alert_Header));
		alertDialogBuilder.setMessage(getString(R.string.turn_on_NFC));

		alertDialogBuilder.setPositiveButton(R.string.btn_Yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {

						Intent gpsOptionsIntent = new Intent(
								android.provider.Settings.ACTION_NFC_SETTINGS);
						// Opens the NFC settings with request code 1013; onActivityResult then
						// continues with the Bluetooth checks.
						startActivityForResult(gpsOptionsIntent, 1013);
						alertDialog.dismiss();
					}
				});

		alertDialogBuilder.setNegativeButton(R.string.btn_No,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Declining NFC falls through to the same Bluetooth path as
						// checkNfcBluetoothStatus.
						alertDialog.dismiss();
						
						if ( Constants.isBluetoothDevicesAdded && !Constants.isBluetoothOpenedRecently){
							// read current BLE Permission Status for Android-S
							if (Build.VERSION.SDK_INT >= 31) {
								if(isNearByDeviceStatus(BaseFragmentActivity.this)){
									log.debug("TabbedActivity:  onClick isNearByDeviceStatus permission on");
									isEnableBluetoothPermission(BaseFragmentActivity.this);
								}else{
									log.debug("TabbedActivity:  onClick isNearByDeviceStatus ask permission");
									nearByDeviceRequestPermission(BaseFragmentActivity.this);
								}
							}else{
								// read current Permission Status for <Android-S
								BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
								BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
									Constants.isBluetoothOpenedRecently = true;
									Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
									startActivityForResult(enableBTIntent, 1012);
								}else{
									if (Build.VERSION.SDK_INT < 31){
										checkLocationService();
									}
								}
							}
						}
					}
				});

		// Stored in the field before showing, because both button handlers and onPause dismiss it
		// through that reference.
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1013 returns from NFC settings and is handled whatever the result code, continuing
		// to the Bluetooth step.
		if(requestCode == 1013){

			Constants.isNfcOpenedRecently = true;
			// read current BLE Permission Status for Android-S
			if (Build.VERSION.SDK_INT >= 31) {
				if(isNearByDeviceStatus(BaseFragmentActivity.this)){
					log.debug("TabbedActivity:  onClick isNearByDeviceStatus permission on");
					isEnableBluetoothPermission(BaseFragmentActivity.this);
				}else{
					log.debug("TabbedActivity:  onClick isNearByDeviceStatus ask permission");
					nearByDeviceRequestPermission(BaseFragmentActivity.this);
				}
			}
			// read current Permission Status for <Android-S
			else {
				// Below API 31 the enable request runs only with BLE hardware present and when the
				// adapter is missing, or is off while Bluetooth devices are registered and no
				// recent prompt occurred.
				boolean bleDeviceFlag = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

				if (bleDeviceFlag) {
					BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
					if (bluetoothAdapter == null || (!bluetoothAdapter.isEnabled() 
							&& Constants.isBluetoothDevicesAdded && !Constants.isBluetoothOpenedRecently)) {
						Constants.isBluetoothOpenedRecently = true;
						Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBTIntent, 1012);
					}
				}
			}
		}else if(requestCode == 1033){
			// Code 1033 here leads to the same enable-Bluetooth check as a granted nearby
			// permission.
			log.debug("BaseActvity:  onClick onActivityResult permission on");
			Constants.isBluetoothOpenedRecently = true;
			isEnableBluetoothPermission(BaseFragmentActivity.this);
		}
		else if (requestCode == 1012) {
			// Code 1012 answers the enable-Bluetooth request; location is checked only when the
			// user turned Bluetooth on, and only below API 31.
			Constants.isBluetoothOpenedRecently = true;
			if (resultCode == RESULT_OK) {
				if (Build.VERSION.SDK_INT < 31)
					checkLocationService();
			}
		}
	}

	/**
	 * Loads the current user's trusted devices into Constants. The query returns distinct device
	 * rows ordered by DeviceID, and treats a null IsTrusted as untrusted.
	 */
	private void showSelectedDevices(boolean firstTimeLoad) {

		SQLiteDatabase _db = DatabaseManager.getInstance().openDatabase();

		Cursor cur = _db.rawQuery("SELECT Distinct D.DeviceID, D.DeviceName FROM Devices as D join DeviceClientRelationship DCR"
				+ " on D.DeviceId = DCR.DeviceId Where DCR.UserId = "+Constants.USER_ID + "  And ifNull(DCR.IsTrusted, 0) = 1 Order By D.DeviceID", null);

		List<String> deviceNames = new ArrayList<String>();
		if (cur != null && cur.moveToFirst()) {
			while (!cur.isAfterLast()) {
				deviceNames.add(cur.getString(cur.getColumnIndex("DeviceName")));
				cur.moveToNext();
			}	
		}	

		// For SBM67, SBM37 and SBC53 the relationship and client details are stored only when
		// found; when a device is absent, the earlier values in Constants stay unchanged.
		if (deviceNames.contains("SBM67") && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

			DeviceClientRelationship deviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, HealthCoachDeviceId.SBM67.getValue());

			if (deviceConfiguration != null) {

				Constants.SBM67DeviceConfiguration = deviceConfiguration;
				Constants.currentSBM67User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBM67DeviceConfiguration.getId());

				if (Constants.SBM67DeviceConfiguration.isTrusted() && Build.VERSION.SDK_INT < 31) {
					BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
					if (bluetoothAdapter != null) {
						bluetoothAdapter.isEnabled();
					}
				}


			}
		}

		if (deviceNames.contains("SBM37") && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			DeviceClientRelationship deviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, HealthCoachDeviceId.SBM37.getValue());

			if (deviceConfiguration != null) {

				Constants.SBM37DeviceConfiguration = deviceConfiguration;
				Constants.currentSBM37User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBM37DeviceConfiguration.getId());

				if (Constants.SBM37DeviceConfiguration.isTrusted() && Build.VERSION.SDK_INT < 31) {
					BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
					if (bluetoothAdapter != null) {
						bluetoothAdapter.isEnabled();
					}
				}
			}

		}

		if (deviceNames.contains("SBC53") && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			DeviceClientRelationship deviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, HealthCoachDeviceId.SBC53.getValue());

			if (deviceConfiguration != null) {


				Constants.SBC53DeviceConfiguration = deviceConfiguration;
				Constants.currentSBC53User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBC53DeviceConfiguration.getId());

				if (Constants.SBC53DeviceConfiguration.isTrusted() && Build.VERSION.SDK_INT < 31) {
					BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
					if (bluetoothAdapter != null) {
						bluetoothAdapter.isEnabled();
					}
				}

			}

		}

		// SBF72 and SBF73 are reset to empty objects first, so a missing device leaves fresh empty
		// values rather than stale ones.
		Constants.currentSBF72User = new DeviceClientDetails();
		Constants.SBF72DeviceConfiguration = new DeviceClientRelationship();
		if (deviceNames.contains("SBF72") && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			DeviceClientRelationship deviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, HealthCoachDeviceId.SBF72.getValue());
			if (deviceConfiguration != null) {
				// isBluetoothDevicesAdded follows the trust flag; SBF73 is handled after SBF72, so
				// its value wins when both devices exist.
				Constants.isBluetoothDevicesAdded = deviceConfiguration.isTrusted();
				Constants.SBF72DeviceConfiguration = deviceConfiguration;
				Constants.currentSBF72User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBF72DeviceConfiguration.getId());

			}
		}

		// Cleared on every load and rewritten below with the SBF73 udid only when that device's
		// relationship is found.
		sharedPreferences.edit().putString("SBF73MACAddress", null).apply();

		Constants.currentSBF73User = new DeviceClientDetails();
		Constants.SBF73DeviceConfiguration = new DeviceClientRelationship();
		if (deviceNames.contains("SBF73") && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			DeviceClientRelationship deviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, HealthCoachDeviceId.SBF73.getValue());
			if (deviceConfiguration != null) {
				Constants.isBluetoothDevicesAdded = deviceConfiguration.isTrusted();
				Constants.SBF73DeviceConfiguration = deviceConfiguration;
				Constants.currentSBF73User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBF73DeviceConfiguration.getId());
				sharedPreferences.edit().putString("SBF73MACAddress", Constants.SBF73DeviceConfiguration.getUdid()).apply();
			}
		}

		cur.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Shows errorMessage in an alert whose single OK button only dismisses it.
	 */
	private void showError(String errorMessage) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle(R.string.Alert_Header);
		adb.setMessage(errorMessage);
		adb.setNeutralButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		adb.create().show();
	}

	/**
	 * Writes Constants.IS_GUEST into IsGuestUser on the current user's row and returns the number
	 * of rows updated: 1 when the row exists, 0 when it does not.
	 */
	public long makeGuestuser() {	
		long info = 0;
		SQLiteDatabase db =DatabaseManager.getInstance().openDatabase();

		Log.i("user final identfier", Constants.FINAL_IDENTIFIER);
		ContentValues cv = new ContentValues();
		cv.put("IsGuestUser", Constants.IS_GUEST);
		info = db.update("User", cv, "UserId=" + Constants.USER_ID, null);

		DatabaseManager.getInstance().closeDatabase();
		return info;
	}

	/**
	 * Removes the current user and ends the session. The finally block always opens the welcome
	 * screen, finishes this activity and closes the tabbed activity, even when deletion throws.
	 */
	public void deleteUser() {	

		try {
			userDataHelper.deleteUser(Constants.USER_ID, getApplicationContext());
			// Keys are built from USER_ID, for example "AccessToken_5", so they must be removed
			// before USER_ID is reset to 0 below.
			synchronizationPreferences.edit().remove("AccessToken_" + Constants.USER_ID).apply();
			synchronizationPreferences.edit().remove("SyncIntervalTime_" + Constants.USER_ID).apply();
			AccessToken token = new AccessToken();
			token.setPdfExportStatisticsDate(this);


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
			// Replaced with a new, empty settings object rather than left null.
			Constants.currentUserActivitySensorSettings = new ActivitySensorSettings();
			Constants.SBF73DeviceConfiguration = null;
			Constants.currentSBF73User = null;
		}
		catch(Exception e) {
			Log.e(TAG, "deleteUser", e);
			log.error("deleteUser - ", e);
		}

		finally {
			startActivity (new Intent(Constants.activityContext, WelcomeScreenNew.class));
			finish();
			ApplicationMgmt.closeTabbedActivity();
		}
	}

	/**
	 * Keeps the stored sync preferences; use the overload with true to remove them.
	 */
	public long updateActiveUser(){
		return updateActiveUser(false);
	}

	/**
	 * Marks the current user inactive by setting IsLastActive to false when the row exists, and
	 * returns the number of rows updated (0 without a row). It then resets the session fields and
	 * returns to the welcome screen.
	 */
	public long updateActiveUser(boolean clearSyncPreferences){	
		long info = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		Log.i("UserId", "" + Constants.USER_ID);

		Cursor cursor = db.rawQuery("Select * from User where UserId=" + Constants.USER_ID,
				null);

		if(cursor != null && cursor.getCount() != 0) {	
			if(cursor.moveToFirst()) {
				ContentValues v = new ContentValues();
				v.put("IsLastActive", false);
				info = db.update("User", v, "UserId=" + Constants.USER_ID, null);
				Log.i("User IsLast Active", "true");
			}
		}

		// Must run before USER_ID is reset to 0 below, because the keys include the user id.
		if(clearSyncPreferences){
			try{
				if(synchronizationPreferences != null){
					synchronizationPreferences.edit().remove("AccessToken_" + Constants.USER_ID).apply();
					synchronizationPreferences.edit().remove("SyncIntervalTime_" + Constants.USER_ID).apply();
				}
			}catch(Exception e){
				log.error(TAG+" updateActiveUser - "+Log.getStackTraceString(e));
			}		
		}

		cursor.close();
		DatabaseManager.getInstance().closeDatabase();

		// Unlike deleteUser, this leaves currentUserActivitySensorSettings and the SBF72 fields
		// unchanged, and the navigation below is not in a finally block.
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

		startActivity (new Intent (Constants.activityContext, WelcomeScreenNew.class));
		finish();
		ApplicationMgmt.closeTabbedActivity();

		return info;
	}

	/**
	 * Queues the current user row for synchronisation. Utilities.getJSONString serialises the
	 * cursor with the given column specifications, and the JSON is inserted into
	 * SynchronizationQueue under TableName "User".
	 */
	public long manageHistory() {

		long info = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();		
		Cursor cursor = db.rawQuery("Select * from User Where UserId=" 
				+ Constants.USER_ID, null);
		String recordData = Utilities.getJSONString(this, cursor, "DOB@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
				"CreatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS", 
				"UpdatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS", "DeviceId@String@");

		ContentValues v = new ContentValues();
		v.put("UserId", Constants.USER_ID);
		v.put("TableName", "User");
		v.put("RecordData", recordData);

		// insert returns the new row id, or -1 on failure; the result is cast to int and then
		// widened back to long.
		info = (int) db.insert("SynchronizationQueue", null, v);
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return info;
	}

	/**
	 * Stores a new encrypted password on the current user's row and refreshes the timestamps and
	 * update source. The login e-mail and lockCode, stored under the key "Salt", go into
	 * LogInUserDetails preferences.
	 */
	public long updateAccountSettings(String encryptedPwd, String lockCode) {

		long info = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		
		// Uses a bound parameter for the user id; only the Source column is read from the row.
		Cursor cursor = db.query("User", null, "UserId=?", new String[] { "" + Constants.USER_ID }, null, null, null);

		String productSource = null;
		if(cursor!=null && cursor.moveToFirst()) {
			productSource = cursor.getString(cursor.getColumnIndex("Source")); 
		}

		cursor.close();

		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
		// GLOBAL_TIME is formatted in UTC with milliseconds, in the locale named by
		// Constants.SYS_LOCALE.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		// The current epoch time in milliseconds as a double; for example, 1000 ms becomes 1000.0.
		Constants.UPDATE_DATE = java.lang.Double.parseDouble(String.valueOf((new Date().getTime())));
		Constants.encryptedPassword = encryptedPwd;

		Constants.GLOBAL_TIME = sdf.format(date);
		SharedPreferences preferences = getSharedPreferences("LogInUserDetails", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("E-Mail", Constants.EMAIL_ID);
		editor.putString("Salt", lockCode);
		editor.commit();

		// Keeps the tail of the old Source from its first "USE" onward, behind the app
		// type/version and device id. For example, a Source "abcUSE1" keeps "USE1". The stored
		// Source is expected to be non-null and to contain "USE".
		productSource = Constants.APP_TYPE_AND_VERSION + 
				Constants.APP_DEVICE_ID + 
				productSource.substring(productSource.indexOf("USE"), productSource.length());

		ContentValues v = new ContentValues();
		v.put("UserId", Constants.USER_ID);
		v.put("Password", encryptedPwd);
		v.put("GlobalTime", Constants.GLOBAL_TIME);
		v.put("UpdatedDate", Constants.UPDATE_DATE);
		v.put("UpdatedSource", productSource);
		info = db.update("User", v, "UserId=" + Constants.USER_ID, null);

		DatabaseManager.getInstance().closeDatabase();
		return info;
	}

	/**
	 * Delegates entirely to Utilities.isInternetTobeUsed with this activity as the context.
	 */
	public boolean haveInternet() {
		return Utilities.isInternetTobeUsed(this);
	}

	/**
	 * Called from the uncaught-exception handler. It builds a device report, logs it with the
	 * stack trace, and starts CrashDialog in a new task with the throwable, report and process id.
	 * It then kills its own process and exits.
	 */
	private void displayDialog( Throwable ex){

		Date date = new Date();
		StringBuilder deviceInfo = new StringBuilder();
		deviceInfo.append("Phone Model: ").append(android.os.Build.MODEL).append("\n")
		.append("Android Version: ").append(android.os.Build.VERSION.RELEASE).append("\n")
		.append("Application Version: ").append(Utilities.getCurrentApplicationVersion(this)).append("\n")
		.append("Date: ").append(dateFormat.format(date)).append("\n")
		.append("Time: ").append((dateFormat = new SimpleDateFormat("h:MM a", Locale.getDefault())).format(date)).append("\n")
		.append("App Culture: ").append(Locale.getDefault().toString().replace("_", "-")).append("\n")
		.append("Device Culture: ").append(Utilities.getDefaultLocale()).append("\n")
		.append("Wi-fi: ").append(Utilities.haveWifi(this)).append("\n")
		.append("Mobild Data: ").append(Utilities.haveMobileDataConnection(this)).append("\n")
		.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n")
		.append("User: ").append(Build.USER).append("\n")
		.append("Board: ").append(Build.BOARD).append("\n")
		.append("Brand: ").append(Build.BRAND).append("\n")
		.append("Device: ").append(Build.DEVICE).append("\n")
		.append("Host: ").append(Build.HOST).append("\n")
		.append("Build Number: ").append(Build.ID).append("\n")
		.append("Product: ").append(Build.PRODUCT).append("\n");
		
		
		Log.e("UncaughtError", "Unhandled exception: "+ Log.getStackTraceString(ex));
		Log.e("UncaughtError", "Info:" + deviceInfo);
		Intent maindead = new Intent(this,CrashDialog.class);		 
		 maindead.putExtra("applicationName", getResources().getString(com.dalnenor.bleapi.R.string.app_name));
		 maindead.putExtra("throwable", ex);
		 maindead.putExtra("deviceInfo", deviceInfo.toString());
		 maindead.putExtra("pid", android.os.Process.myPid());
		 // NEW_TASK is needed because the crash screen must start even though this process is
		 // about to be killed.
		 maindead.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		 startActivity(maindead);
		// The crash screen is started before the process is killed, so it can come up in place of
		// the crashed state.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}

	/**
	 * Clears the BP, glucose and activity-sensor connection flags; the scale flag
	 * "ConnectionStatus" is cleared only while no scale is connected.
	 */
	private void resetConnectionPreferences(){

		if(sharedPreferences!= null){
			SharedPreferences.Editor deviceEditor = sharedPreferences.edit();
			if(!BleConstants.mIsScaleConnected)
			{
				deviceEditor.putBoolean("ConnectionStatus", false);
			}
			deviceEditor.putBoolean("ConnectionStatusBP", false);
			deviceEditor.putBoolean("ConnectionStatusGlucose", false);
			deviceEditor.putBoolean("ConnectionStatusActivitySensor", false);
			deviceEditor.commit();
		}
	}

	/**
	 * Request location permission.
	 *
	 * @return false: request location permission and require to relaunch the scan
	 *         true : already granted
	 **/
	private boolean requestLocationPermission() {

		// Requests code 1, which onRequestPermissionsResult only logs; the caller sees false and
		// must relaunch the scan after the user answers.
		Log.d(TAG, "requestLocationPermission");
		log_dataTransfer.debug(TAG+" : requestLocationPermission");

		Log.d(TAG, "device with Android-M");
		log_dataTransfer.debug(TAG+" device with Android-M");

		int locationPermission= checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

		Log.d(TAG, "check location permission status : " + locationPermission);
		log_dataTransfer.debug(TAG+" : check location permission status : " + locationPermission);

		if (locationPermission != PackageManager.PERMISSION_GRANTED) {
			Log.d(TAG, "location permission not granted, request for permission");
			log_dataTransfer.debug(TAG+" : location permission not granted, request for permission");

			Log.d(TAG, "permission : " + Manifest.permission.ACCESS_FINE_LOCATION + " :: requestCode: " + 1);
			log_dataTransfer.debug(TAG+" : permission : " + Manifest.permission.ACCESS_FINE_LOCATION + " :: requestCode: " + 1);
			requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);

			return false;
		}
		else {
			Log.d(TAG, "location permission already granted");
			log_dataTransfer.debug(TAG+" : location permission already granted");
			return true;
		}
	}

	// This code handles your result of permission request from request
	// permission for location.
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		
		// Results are handled only when both arrays are non-empty and of equal length; anything
		// else is only logged. Code 1033 checks index 0, which is BLUETOOTH_CONNECT in
		// nearByDeviceRequestPermission's array, and then moves on to enabling Bluetooth.
		log_dataTransfer.debug(TAG+" : onRequestPermissionsResult : requestCode : "+requestCode);

		if ((permissions != null && permissions.length > 0) && (grantResults != null && grantResults.length > 0) && (grantResults.length == permissions.length)) {
			switch (requestCode) {
			case 1: {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					log_dataTransfer.debug(TAG+" : coarse location permission granted");

				} else {
					log_dataTransfer.debug(TAG+" : coarse location permission denied");
				}
				break;
			}
			case 1033: {
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
					log_dataTransfer.debug(TAG+" : REQUEST_NEARBY_DEVICE permission granted");
					Constants.isBluetoothOpenedRecently = true;
					isEnableBluetoothPermission(BaseFragmentActivity.this);
				}else{
					log_dataTransfer.debug(TAG+" : REQUEST_NEARBY_DEVICE permission denied");
				}
				break;
			}
			}
		}
		else {
			log_dataTransfer.info(TAG+" : onRequestPermissionsResult : permissions:"+
			((permissions != null) ? Arrays.toString(permissions) : "is null") + ", grantResults:"+
			((grantResults != null) ? Arrays.toString(grantResults) : "is null"));
		}
	}

	/**
	 * Runs only below API 31. After a background pause it compares the current location permission
	 * with the stored one; for example, stored 0 (granted) and now -1 (denied) gives -1 < 0, and
	 * the app restarts at the splash screen. On first start the mode defaults to "AppStart" and
	 * nothing is compared.
	 */
	private void checkApplicationPermissions() {

		boolean movetomainActivity = false;

		SharedPreferences settings = getSharedPreferences("PermissionStatus", MODE_PRIVATE);

		String applicationMode = settings.getString("ApplicationMode", "AppStart");

		if (applicationMode.equals("AppBackground")) {

			int locationPermissionStatus = settings.getInt("LocationPermissionStatus", 0);

			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) < locationPermissionStatus) {
				movetomainActivity = true;
			}
		}


		if (movetomainActivity) {
			// Closes the tabbed activity and this one, so the splash screen becomes the only
			// screen left.
			ApplicationMgmt.closeTabbedActivity();

			startActivity(new Intent(this, InitialSplashScreen.class));
			finish();

		}
	}

	/**
	 * Check location service.
	 *
	 * @return the boolean
	 **/
	public boolean checkLocationService() {
		// A new GPSTracker on each call. With location available it requests the permission;
		// otherwise it shows the tracker's settings alert and returns false.
		gps = new GPSTracker(this);

		// check if GPS enabled
		if (gps.canGetLocation()) {
			return requestLocationPermission();
		} else {
			// can't get location
			// GPS or Network is not enabled
			// Ask user to enable GPS/network in settings
			gps.showSettingsAlert();
		}
		return false;
	}

	/**
	 * Is enable bluetooth permission
	 **/
	public boolean isEnableBluetoothPermission(Activity activity) {
		return isEnableBluetoothPermission(activity, false);
	}

	/**
	 * With checkFlagValue true it only queries and never launches a request. The result of the
	 * launched request arrives at this activity's onActivityResult as code 1012. Any exception,
	 * for example a missing Bluetooth service, yields false.
	 */
	public boolean isEnableBluetoothPermission(Activity activity, Boolean checkFlagValue) {
		// Returns true when Bluetooth is enabled; otherwise asks to enable it unless checkFlagValue is set.
		try{
			BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
			if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
				if(!checkFlagValue) {
					Constants.isBluetoothOpenedRecently = true;
					Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBTIntent, 1012);
				}
				return false;
			}
		}catch(Exception e){
			log.error(TAG+" nearByDeviceRequestPermission - error:"+Log.getStackTraceString(e));
			return false;
		}
		return true;
	}

	/**
	 * Is enable near by device permission
	 **/
	public boolean isEnableNearByPermission(Activity activity) {
		// On API 31+ it returns true when the nearby permission was missing and has just been
		// requested. Otherwise it returns isEnableBluetoothPermission's result, true when
		// Bluetooth is already on. Exceptions are logged and give false.
		boolean isPermissionRequired = false;
		try{
			// read current BLE Permission Status for Android-S
			if (Build.VERSION.SDK_INT >= 31) {
				if (!isNearByDeviceStatus(BaseFragmentActivity.this)) {
					isPermissionRequired = true;
					nearByDeviceRequestPermission(BaseFragmentActivity.this);
				} else {
					// permission is already on
					isPermissionRequired = isEnableBluetoothPermission(BaseFragmentActivity.this);
				}
			} else {
				//no permission is required
				isPermissionRequired = isEnableBluetoothPermission(BaseFragmentActivity.this);
			}
		}catch(Exception e){
			log.error(TAG+" isEnableNearByPermission - error:"+Log.getStackTraceString(e));
		}
		return isPermissionRequired;
	}

	/**
	 * if bt enable permission
	 **/
	public boolean btPermissionStatus(Activity activity) {
		// Reports only whether the device has the BLE feature; if the lookup throws, the result is
		// false.
		try{
			return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		}catch(Exception e){
			log.error(TAG+" nearByDeviceRequestPermission - error:"+Log.getStackTraceString(e));
		}
		return false;
	}

	/**
	 * near by device request permission
	 **/
	public void nearByDeviceRequestPermission(Activity activity) {
		// Requests both Bluetooth permissions with code 1033, and the answer goes to the given
		// activity's onRequestPermissionsResult. BLUETOOTH_CONNECT must stay first, since that
		// handler only checks grantResults[0].
		try{
			String[] permissionStrArray = new String[] {
					Manifest.permission.BLUETOOTH_CONNECT,
					Manifest.permission.BLUETOOTH_SCAN
			};
			activity.requestPermissions(permissionStrArray, 1033);
		}catch(Exception e){
			log.error(TAG+" nearByDeviceRequestPermission - error:"+Log.getStackTraceString(e));
		}
	}

	/**
	 * if near by device permission available
	 **/
	public boolean isNearByDeviceStatus(Activity activity) {
		// Only BLUETOOTH_CONNECT is checked; a null activity or any exception gives false.
		boolean localReturnBoolean = false;
		try {
			if(activity != null){
				if (activity.checkSelfPermission( Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
					localReturnBoolean = true;
				}
			}
		}catch(Exception ex){
			log.error(TAG+" isNearByDeviceStatus - error:"+Log.getStackTraceString(ex));
		}
		return localReturnBoolean;
	}
	/**
	 * Validates the stored e-mail with the password passed as the first argument against the web
	 * service, parses the JSON reply with Gson, and updates or signs out the user on the UI
	 * thread.
	 */
	private class CheckUserTask extends AsyncTask<String, Void, GetValidateUserDetails>{	


		@Override
		protected GetValidateUserDetails doInBackground(String... arg0) {
			GetValidateUserDetails obj = null;

			try {
				gson = new Gson();
				String result = GetValidateUserService.callWebErvice(Constants.EMAIL_ID, arg0[0]);
				// Any exception from the call or the parsing is logged, and null is returned as
				// the result.
				obj = gson.fromJson(result, GetValidateUserDetails.class);

			} 
			catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "CheckUserTask", e);
				log.error("CheckUserTask - ", e);
			}

			return obj;
		}

		@Override
		protected void onPostExecute(GetValidateUserDetails result) {				
			// Without an encrypted password the reply counts as an invalid password; pressing OK
			// signs the user out through updateActiveUser.
			if (result.getEncryptedPassword() == null) {
				AlertDialog.Builder adb = new AlertDialog.Builder(Constants.activityContext);
				adb.setTitle(R.string.Alert_Header);
				adb.setMessage(getResources().getString(R.string.Invalid_Password));
				adb.setNeutralButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {				
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						updateActiveUser();
					}
				});
				adb.create().show();
			} else {				
				// updateAccountSettings runs before manageHistory, so the queued user JSON already
				// contains the new password and update date.
				updateAccountSettings(result.getEncryptedPassword(), result.getSalt());
				manageHistory();
			}

		} 
	}
}
