/*
 * Hosts the main screen after login. A navigation drawer swaps the overview, medication, more and
 * settings fragments in one container. Otto @Subscribe handlers react to Bluetooth scale and meter
 * events with progress dialogs, a screen wake lock and dialogs for the scale user and consent-code
 * flows. Registered users sync through a chain of background tasks: CheckServerTime, then
 * CheckSyncVersion, then either LoginUserSynchronizationTask on a fresh login or
 * checkUserSynchSettings, which starts the repeating runSyncBackground timer. Guests only fetch
 * the download-only tables. State is shared through static Constants flags, the timer and
 * timerTask fields, and receivers registered in onResume and onStart.
 */
package com.cydezo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.GetValidateUserDetails;
import com.obbetia.connect.healthmanager.core.json.UserSynchronizationSettings;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.webservices.CheckServerTimeService;
import com.obbetia.connect.healthmanager.core.webservices.CheckSyncVersionService;
import com.obbetia.connect.healthmanager.core.webservices.GetValidateUserService;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.BluetoothLeApi;
import com.dalnenor.bleapi.enums.ScaleCurrentOperation;
import com.dalnenor.bleapi.events.AS80DeviceConnectedSuccessfully;
import com.dalnenor.bleapi.events.AS80DeviceDisconnected;
import com.dalnenor.bleapi.events.ActivitySensorDataTransfered;
import com.dalnenor.bleapi.events.CheckAssignUserStatus;
import com.dalnenor.bleapi.events.GetUserList;
import com.dalnenor.bleapi.events.ReceivedMeasurement;
import com.dalnenor.bleapi.events.SBC53DeviceConnected;
import com.dalnenor.bleapi.events.SBC53DeviceDisconnected;
import com.dalnenor.bleapi.events.SBF72DeviceDisconnected;
import com.dalnenor.bleapi.events.SBF73DeviceDisconnected;
import com.dalnenor.bleapi.events.SBM37DeviceConnected;
import com.dalnenor.bleapi.events.SBM37DeviceDisconnected;
import com.dalnenor.bleapi.events.SBM67DeviceConnected;
import com.dalnenor.bleapi.events.SBM67DeviceDisconnected;
import com.dalnenor.bleapi.events.ScaleBatteriesEmpty;
import com.dalnenor.bleapi.events.ScaleBatteriesLow;
import com.dalnenor.bleapi.events.UserNotFoundOnScale;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.healthcoach.controls.PinDialog;
import com.cydezo.common.utility.helperClass.callbacks.OverviewDataUpdateEvent;
import com.cydezo.common.utility.helperClass.callbacks.UpdateWeightLandscapeEvent;
import com.cydezo.healthcoach.medication.MedicationDataListFragment;
import com.cydezo.healthcoach.more.MoreListViewFragment;
import com.cydezo.healthcoach.overview.OverviewScreenNew;
import com.cydezo.healthcoach.scale.SBF72UserSettings;
import com.cydezo.healthcoach.scale.sbf73.SBF73UserSettings;
import com.cydezo.common.services.ApplicationStatusService;
import com.cydezo.common.services.NotificationCheckService;
import com.cydezo.settings.SettingsFragment;
import com.cydezo.healthcoach.settings.Synchronization;
import com.cydezo.util.AppRater;
import com.cydezo.util.BaseFragmentActivity;
import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.common.utility.GPSTracker;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The interfaces supply callbacks overridden below. onLoginToAPICompleted restarts the sync timer,
 * and onActivityStarted and onActivityStopped start or relax it. ApplicationMgmt holds this
 * instance from the end of onCreate until onDestroy clears it.
 */
public class TabbedActivity extends BaseFragmentActivity implements
		Synchronization.SyncIntervalTime, ApplicationMgmt.LifeCycleCallback {
	/**
	 * Result codes of CheckServerTime.doInBackground. 2 means the clocks agree within a minute, 3
	 * means they do not, and 9 is returned on any exception. Only 3 leads to a dialog.
	 */
	private final int SERVER_TIME_OK = 2;
	private final int SERVER_TIME_NOT_OK = 3;
	private final Logger log = LoggerFactory.getLogger(TabbedActivity.class);
	/**
	 * Separate logger named "api_log". Here it records only permission results in
	 * onRequestPermissionsResult.
	 */
	private final Logger log_dataTransfer = LoggerFactory.getLogger("api_log");
	private String TAG = TabbedActivity.class.getSimpleName();
	/**
	 * Taken from the "From" intent extra. The value 1 makes onCreate run the PIN code-lock check.
	 * The recreate-user flows reset it to 0 and pass it on as the "From" extra.
	 */
	private int from = 0;
	public DrawerLayout mDrawerLayout = null;

	/**
	 * Fragment waiting for the outcome of a Bluetooth or permission prompt.
	 * isBleLocationPermissionAllowed sets it, and onActivityResult or onRequestPermissionsResult
	 * forwards the result once and then clears it.
	 */
	Fragment frgTabbedActivity;

	private ActionBarDrawerToggle mDrawerToggle = null;
	private List<SideBarListItem> listItems = null;
	private SideBarListAdapter leftDrawerAdapter = null;
	private ListView leftDrawer = null;
	private OverviewScreenNew mOverviewScreen;
	private SettingsFragment mSettingsListViewFragment;
	private MoreListViewFragment mMoreListViewFragment;
	private MedicationDataListFragment mMedicationDataListFragment;

	private FragmentTransaction fragmentTransaction;
	/**
	 * Index of the drawer entry on screen: 0 home, 1 medication, 2 more, 3 settings. The
	 * drawer-slide handler only toggles the options menu while it is 0.
	 */
	private int currentFragmentPosition = 0;
	private ProgressDialog progressDialog = null;
	/**
	 * Orientation saved before an AS80 transfer locks the screen to portrait, and restored when
	 * that transfer ends or the device disconnects.
	 */
	private int requestedOrientation = getRequestedOrientation();
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Set after an AS80 transfer finishes and scanning restarts, so a disconnect event that
	 * follows does not start scanning a second time. It is cleared again when an AS80 connects.
	 */
	private boolean isStartScanCalled = false;
	/**
	 * Set by ApplicationStatusReceiver from the broadcast extra and forced true by
	 * ScreenOffReceiver. onCreate calls callServerTimeCheckForSync for it and then resets it.
	 */
	private boolean isInBackgroundMode = false;
	private BroadcastReceiver mDataConnectivityChangeListener = null;
	/**
	 * Alternates inside wrongConsentCode. It is false while the PIN entry dialog is due and true
	 * after a PIN has been sent, so the next rejection shows the wrong-PIN notice first.
	 */
	private boolean isForWrongConsentCode;
	private ApplicationStatusReceiver applicationStatusReceiver = new ApplicationStatusReceiver();
	private ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver();
	private BluetoothStateChangeReceiver bluetoothStateChangeReceiver = new BluetoothStateChangeReceiver();
	private AlertDialog alertDialog;
	private ProgressDialogHideReceiver progressDialogHideReceiver = new ProgressDialogHideReceiver();
	/**
	 * Static, so it is shared by every instance. Each battery event overwrites it with the newest
	 * dialog.
	 */
	private static AlertDialog scaleBatteryDialog;
	private SharedPreferences scaleBatteriesSharedPreferences = null;
	private SharedPreferences synchronizationPreferences = null;
	/**
	 * Loaded from the "FirstTimeSynchronization" preference, which defaults to true. While it is
	 * true the guest download shows a blocking progress dialog. That dialog is dismissed and the
	 * flag cleared when the task ends with status 0 or 1.
	 */
	private boolean isFirstTime = false;
	/**
	 * Gate read by each sync timer tick. A tick does its work only when this is true.
	 * CheckUserTask sets it true again before it restarts the timer.
	 */
	private boolean isCompleted = true;
	/**
	 * Set as soon as a guest download starts. The connectivity receiver then stops starting new
	 * guest downloads on later network changes.
	 */
	private boolean isGuestSyncCompleted = false;
	/**
	 * Sync interval in seconds, read from UserSyncSettings.SyncTimeInterval. The timer period is
	 * seconds * 1000, so the default 10 gives a 10 000 ms period. FetchSecondsTask maps a stored 0
	 * to 30, and runSyncBackground does the same before scheduling.
	 */
	private int seconds = 10;
	/**
	 * Action broadcast to ApplicationStatusReceiver with the "BackgroungMode" extra. From Android
	 * 13 on, that receiver is registered as not exported.
	 */
	public static String APPLICATION_STATUS_ACTION = "com.obbetia.connect.healthmanager.TabbedActivity.ApplicationStatusReceiver";
	/**
	 * Same string value as BluetoothAdapter.ACTION_STATE_CHANGED. It filters what
	 * BluetoothStateChangeReceiver gets.
	 */
	public static final String EXTENDED_BLUETOOTH_STATE_CHANGED_ACTION = "android.bluetooth.adapter.action.STATE_CHANGED";
	private EditText ed_Password;
	private ProgressDialog syncProgressDialog = null;
	private Gson gson;
	private NfcAdapter mNfcAdapter = null;
	/**
	 * Last known drawer state and slide offset. onDrawerSlide compares them to tell whether the
	 * drawer is opening or closing.
	 */
	private boolean isDrawerOpen;
	private float drawerOffset = 0;
	GPSTracker gps;

	/**
	 * Static sync flags. The connectivity receiver starts a server-time check only when
	 * isFirstTimeSync is false and isFirstTimeSyncRequired is true. Losing the network sets the
	 * pair back to exactly that state.
	 */
	public static boolean isFromOtherActivity;
	public static boolean isFirstTimeSync;
	public static boolean isFirstTimeSyncRequired;
	private SettingsDataHelper mSettingsDataHelper = null;
	private SharedPreferences sharedPreferences = null;
	/**
	 * Kept in a field so onDestroy can cancel a fresh-login sync that is still running.
	 */
	public LoginUserSynchronizationTask loginUserSynchronizationTask;
	/**
	 * Retry timer for CheckSyncVersion. It is created when the version check fails and stopped by
	 * any later non-error result or by onDestroy.
	 */
	Timer timer2;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Delay in milliseconds before the email-verification check runs again. It comes from the
	 * "diffMills_EmailVerify" extra or from the TimeDelay that the verification callback reports.
	 */
	public long timeDiffInMills = 0;
	public Handler handler = null;
	public Runnable runnableHandlerEmailVerifcation;
	/**
	 * Taken from the "needToForceSync" extra. When true, onCreate runs ForceSyncTask at once if
	 * there is a connection and no other sync is running.
	 */
	public boolean needToForceSync = false;

	/**
	 * Builds the toolbar, drawer and fragments, then sets up sync. Guests start the download-only
	 * tables. A registered user who logged in offline sees a notice once. Intent extras then drive
	 * the code lock, a forced sync and email verification. The connectivity receiver is only
	 * created here; onResume registers it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);


		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle("");


		// One screen-bright wake lock is shared by all device transfers. It is acquired when a
		// device connects and released on disconnect, on transfer finish or in onPause.
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
				"WakeUp");

		// Three preference files are used. ScaleBatteriesPreferences remembers that the battery
		// warning was shown. ConnectionPreferences holds the offline-login, fresh-login and
		// last-scale keys. Synchronization holds the guest first-sync flag.
		scaleBatteriesSharedPreferences = getSharedPreferences(
				"ScaleBatteriesPreferences", Context.MODE_PRIVATE);
		sharedPreferences = getSharedPreferences("ConnectionPreferences",
				Context.MODE_PRIVATE);
		synchronizationPreferences = getSharedPreferences("Synchronization",
				Context.MODE_PRIVATE);

		mSettingsDataHelper = new SettingsDataHelper(this);
		// check Bluetooth Scale Support
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Both exceptions are only logged, so mBleApi keeps whatever value it had. onResume
			// and the Bluetooth-on receiver try again while it is null, and every later use checks
			// for null first, except the scale-user dialogs.
			try {
				mBleApi = BleApi.getInstance(this);
				mBleApi.setScaleDataTransferMode(0);
			} catch (BleNotEnableException e) {
				log.error("Ble feature is not enabled. : " + e.getMessage());
				e.printStackTrace();
			} catch (BleNotSupportedException e) {
				log.error("Ble feature is not supported. : " + e.getMessage());
				e.printStackTrace();
			}
		}

		mOverviewScreen = new OverviewScreenNew();
		mMoreListViewFragment = new MoreListViewFragment();
		mMedicationDataListFragment = new MedicationDataListFragment();
		mSettingsListViewFragment = new SettingsFragment();

		// DrawerLayout
		mDrawerLayout = findViewById(R.id.drawer_layout);
		// Drawer toggle on the toolbar. Only onDrawerSlide adds behaviour; the open and closed
		// overrides just call super.
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
				mDrawerLayout, /* DrawerLayout object */
				toolbar,
				R.string.blank, /* "open drawer" description for accessibility */
				R.string.blank /* "close drawer" description for accessibility */
		) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);

			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {

				super.onDrawerSlide(drawerView, slideOffset);
				// Slide direction is found by comparing the new offset with the last one. For
				// example, 0.1 then 0.3 marks the drawer open, and 0.3 then 0.2 marks it closed.
				// Each change of state invalidates the options menu once, not on every slide step.
				if (currentFragmentPosition == 0) {
					if (!isDrawerOpen && drawerOffset < slideOffset) {
						isDrawerOpen = true;
						invalidateOptionsMenu();
					} else if (isDrawerOpen && drawerOffset > slideOffset) {
						isDrawerOpen = false;
						invalidateOptionsMenu();
					}
					drawerOffset = slideOffset;
				}

			}
		};


		mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("Toolbar", "Toolbar");
			}
		});
		// DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// Fills listItems before the adapter is built. The adapter keeps this same list, so later
		// refills followed by notifyDataSetChanged change the drawer without a new adapter.
		prepareLeftDrawerData();

		leftDrawer = findViewById(R.id.left_drawer);
		leftDrawerAdapter = new SideBarListAdapter(this,
				R.layout.list_item_new_with_image, listItems);
		leftDrawer.setAdapter(leftDrawerAdapter);
		leftDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Positions follow the order in which prepareLeftDrawerData adds items: home,
				// medication, more, settings. Reordering one without the other opens the wrong
				// page.
				switch (position) {
					case 0:
						onHomeClick();
						break;
					case 1:
						onMedicationClick();
						break;
					case 2:
						onMoreClick();
						break;
					case 3:
						onSettingsClick();
						break;

				}


				// Posted to the main looper with a 100 ms delay, so the menu is rebuilt after this
				// click handler has returned.
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						invalidateOptionsMenu();
					}
				}, 100);

				mDrawerLayout.closeDrawer(leftDrawer);
			}
		});

		// Sets the app locale before the drawer labels and the first fragment are created, so both
		// come up in the chosen language.
		changeLocale();
		// Only on a fresh start. After recreation the fragment manager restores the fragments it
		// already had, and adding the overview again would stack a second copy.
		if (savedInstanceState == null) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.container, mOverviewScreen);
			fragmentTransaction.commit();
		}

		// Guests start the download-only sync at once, and any error is only logged. Registered
		// users who logged in offline and are still offline see a one-time notice instead. The
		// "IsOfflineLogin" key is cleared before the dialog is shown.
		if (Constants.IS_GUEST) {
			try {
				runSyncBackgroundForDownloadOnlyTables();
			} catch (Exception ex) {
				Log.e(TAG, "onCreate()", ex);
				log.error("onCreate() - ", ex);
			}
		} else if (!Constants.IS_GUEST && !haveInternet()
				&& (sharedPreferences != null
				&& sharedPreferences.contains("IsOfflineLogin")
				&& sharedPreferences.getBoolean("IsOfflineLogin", false))) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("IsOfflineLogin", false);
			editor.commit();
			showError(getResources().getString(
					R.string.offline_login_information_message));
		}
		// Reacts to network changes while the activity is resumed. A guest whose download has not
		// started yet gets one now. A registered user either gets a server-time check or, with no
		// usable internet, has the sync timer stopped. Losing the connection resets the first-sync
		// flags and marks the guest sync as completed.
		mDataConnectivityChangeListener = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action
						.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					boolean noConnectivity = intent.getBooleanExtra(
							ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
					if (!noConnectivity && Constants.IS_GUEST
							&& !isGuestSyncCompleted) {
						checkGuestUserSync(true);
					} else if (!noConnectivity && !Constants.IS_GUEST) {
						if (haveInternet()) {
							if (!isFirstTimeSync && isFirstTimeSyncRequired) {
								callServerTimeCheckForSync();
							}
						} else {
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							if (timerTask != null) {
								timerTask.cancel();
							}
						}
					} else {
						isFirstTimeSync = false;
						isFirstTimeSyncRequired = true;
						Constants.isGuestUserSynchronizationCompleted = true;
					}
				}
			}
		};

		// Check whether any devices added or not
		Utilities.checkAddedBluetoothDevices();

		// The static flag is cleared after the first call, so the rating prompt is offered at most
		// once per process. An exception from it is logged and does not stop onCreate.
		try {
			if (Constants.isFirstTimeLaunch) {
				AppRater.rateApplication(TabbedActivity.this);
				Constants.isFirstTimeLaunch = false;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			log.error(TAG + " :: onCreate() :: rateApplication", exception);
		}
		// start notification service
		startNotificationCheckService();

		// Only the keys that are present are read. Without extras, from stays 0, needToForceSync
		// stays false and timeDiffInMills stays 0.
		Bundle mBundle = getIntent().getExtras();
		if (mBundle != null) {

			if (mBundle.containsKey("From")) {
				from = mBundle.getInt("From");
			}
			if (mBundle.containsKey("needToForceSync")) {
				needToForceSync = mBundle.getBoolean("needToForceSync");
			}

			if (mBundle.containsKey("diffMills_EmailVerify")) {

				timeDiffInMills = mBundle.getLong("diffMills_EmailVerify", 0);

			}

			// The code lock and the NFC and Bluetooth prompts run here only when the caller passed
			// From=1. checkForCodeLock goes on to checkNfcBLEStatus once the PIN is passed or none
			// is set.
			if (from == 1) {
				try {
					checkForCodeLock();

				} catch (Exception exception) {
					exception.printStackTrace();
					log.error(TAG + " :: onCreate() :: checkForCodeLock",
							exception);
				}

			}
		}

		// Copies the user's automatic-sync choices into static Constants flags.
		// callSyncUploadRequest reads those flags later. Guests skip this.
		if (!Constants.IS_GUEST) {
			setUserAutomaticSyncSettings();
		}


		// IS_MANUAL_SYNC_RUNNING is set before the task starts, so a second request arriving
		// meanwhile sees the already-in-progress message. ForceSyncTask.onPostExecute clears both
		// sync flags again.
		if (needToForceSync) {
			if (haveInternet()) {
				if (!Constants.BACKGROUND_SYNC
						&& !Constants.IS_MANUAL_SYNC_RUNNING) {
					Constants.IS_MANUAL_SYNC_RUNNING = true;
					new ForceSyncTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR);
				} else {

					showError(getResources().getString(
							R.string.Synchronization_Msg_AlreadyInProgress));
				}

			} else {
				showError(getResources().getString(
						R.string.Warning_NoInternet));
			}

		}
		// Asks whether the account email is confirmed. An unconfirmed account leaves for the
		// welcome screen. A confirmed one with a reported delay schedules another check.
		getMillsEmailVerificationDiff();
		if (isInBackgroundMode) {
			if (!Constants.IS_GUEST && haveInternet()) {
				callServerTimeCheckForSync();
			}
			isInBackgroundMode = false;
		}
		ApplicationMgmt.setTabbedActivity(this);
	}

	/**
	 * NFC takes precedence. When NFC hardware exists but is off, the user has NFC devices and was
	 * not asked recently, only the NFC dialog is shown, and its No button continues with the
	 * Bluetooth branch. On Android 12 and later, Bluetooth goes through the nearby-devices
	 * permission. Below that, an enabled adapter leads to the location check, and a disabled one
	 * opens the system enable request with code 1012. The "recently" flags keep each prompt from
	 * repeating.
	 */
	private void checkNfcBLEStatus() {
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (mNfcAdapter != null && !mNfcAdapter.isEnabled()
				&& !Constants.isNfcOpenedRecently
				&& Constants.isNfcDevicesAdded) {
			showAlertDialog();
		} else {
			if (Constants.isBluetoothDevicesAdded
					&& !Constants.isBluetoothOpenedRecently) {

					if (Build.VERSION.SDK_INT >= 31) {
						if (isNearByDeviceStatus(this)) {
							log.debug("TabbedActivity:  onClick isNearByDeviceStatus permission on");
							isEnableBluetoothPermission(this);
						} else {
							log.debug("TabbedActivity:  onClick isNearByDeviceStatus ask permission");
							nearByDeviceRequestPermission(this);
						}
					} else {
						BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
						BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();


						if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
							// Location check below Android 12
							if (Build.VERSION.SDK_INT < 31) {
								checkLocationService();
							}
						} else {
							Constants.isBluetoothOpenedRecently = true;
							Intent enableBtIntent = new Intent(
									BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent,
									1012);
						}

					}

			}
		}
	}

	/**
	 * Called after state restore, so the drawer icon matches whether the drawer is actually open.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * BACKGROUND_SYNC is raised here and lowered when GetDownloadOnlyTablesTask finishes.
	 * isFirstTime is read before the task starts because its onPreExecute uses it to decide on the
	 * progress dialog.
	 */
	public void runSyncBackgroundForDownloadOnlyTables() {
		Constants.BACKGROUND_SYNC = true;

		isFirstTime = synchronizationPreferences.getBoolean(
				"FirstTimeSynchronization", true);

		checkGuestUserSync(false);
	}

	/**
	 * Entry point of the registered-user sync chain. The time check always starts CheckSyncVersion
	 * afterwards, whatever its own result.
	 */
	public void callServerTimeCheckForSync() {
		new CheckServerTime().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * isNfcOpenedRecently is set before the dialog appears, so the NFC prompt is offered once. Yes
	 * opens the NFC settings with request code 1013. No goes on to the same Bluetooth checks as
	 * checkNfcBLEStatus.
	 */
	private void showAlertDialog() {
		Constants.isNfcOpenedRecently = true;

		AlertDialog.Builder confirm = new AlertDialog.Builder(this);
		confirm.setTitle(getResources().getString(R.string.Alert_Header));
		confirm.setMessage(getString(R.string.turn_on_NFC));
		confirm.setPositiveButton(R.string.btn_Yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Settings.ACTION_NFC_SETTINGS);
						startActivityForResult(intent, 1013);
						// The listener dismisses through the alertDialog field. That field is
						// assigned below before the dialog can be shown or clicked.
						alertDialog.dismiss();
					}
				});

		confirm.setNegativeButton(R.string.btn_No,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
						if (Constants.isBluetoothDevicesAdded
								&& !Constants.isBluetoothOpenedRecently) {
							if (Build.VERSION.SDK_INT >= 31) {
								if (isNearByDeviceStatus(TabbedActivity.this)) {
									log.debug("TabbedActivity:  onClick isNearByDeviceStatus permission on");
									isEnableBluetoothPermission(TabbedActivity.this);
								} else {
									log.debug("TabbedActivity:  onClick isNearByDeviceStatus ask permission");
									nearByDeviceRequestPermission(TabbedActivity.this);
								}
							}else {
								BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
								BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();


								if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
									// Location check below Android 12
									if (Build.VERSION.SDK_INT < 31) {
										checkLocationService();
									}
								} else {
									Constants.isBluetoothOpenedRecently = true;
									Intent enableBtIntent = new Intent(
											BluetoothAdapter.ACTION_REQUEST_ENABLE);
									startActivityForResult(enableBtIntent,
											1012);
								}

							}

						}
					}
				});
		alertDialog = confirm.create();
		alertDialog.show();
	}

	/**
	 * Dialog with one OK button that only dismisses it. Callers use it for every plain error or
	 * notice.
	 */
	private void showError(String errorMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.Alert_Header);
		builder.setMessage(errorMessage);
		builder.setNeutralButton(R.string.Btn_Ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Does nothing without internet. It reads the user's UserSyncSettings row. With auto sync on
	 * and a connection the user allowed, it takes SyncTimeInterval and starts the timer. With auto
	 * sync on but no allowed connection, it stops the timer. For example, Wireless=1 and
	 * MobileDataConnection=0 while only mobile data is up stops the timer. A missing row or
	 * IsAutoSync=0 leaves the timer as it was.
	 */
	public void checkUserSynchSettings() {
		if (haveInternet()) {
			SQLiteDatabase mDb = DatabaseManager.getInstance().openDatabase();
			String query = "SELECT * FROM UserSyncSettings WHERE UserId="
					+ Constants.USER_ID;
			Cursor cursor = mDb.rawQuery(query, null);
			int isAutoSync = 0;
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					isAutoSync = cursor.getInt(cursor
							.getColumnIndex("IsAutoSync"));
					if (isAutoSync > 0) {
						int wifi = cursor.getInt(cursor.getColumnIndex("Wireless"));
						int mobile = cursor.getInt(cursor.getColumnIndex("MobileDataConnection"));
						if ((wifi > 0 && haveWifi())
								|| (mobile > 0 && haveMobileDataConnection())) {
							seconds = cursor.getInt(cursor
									.getColumnIndex("SyncTimeInterval"));
							log.debug(TAG + "checkUserSynchSettings : BEFORE runSyncBackground() called");
							runSyncBackground("checkUserSynchSettings");
						} else {
							cancelSyncTimerTask("checkUserSynchSettings");
							isFirstTimeSync = false;
						}
					}
				}
			}
			cursor.close();
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Callback from Synchronization after it logs in to the API. It restarts the periodic timer
	 * with the current seconds value.
	 */
	@Override
	public void onLoginToAPICompleted() {
		log.debug(TAG + " onLoginToAPICompleted() called");
		runSyncBackground("onLoginToAPICompleted");
	}

	/**
	 * Returns false when the device has no mobile network at all, because getNetworkInfo then
	 * yields null.
	 */
	private boolean haveMobileDataConnection() {
		ConnectivityManager connManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (mobile != null && mobile.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false when the device has no Wi-Fi network at all, because getNetworkInfo then
	 * yields null.
	 */
	private boolean haveWifi() {
		ConnectivityManager connManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (wifi != null && wifi.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Switches to the overview only if it is not already attached, so repeated taps do nothing.
	 * The Bluetooth side is set to transfer mode 2 and any connection is dropped first. The
	 * overview replaces the container without a back-stack entry, which makes it the root page.
	 */
	public void onHomeClick() {
		currentFragmentPosition = 0;
		if (mOverviewScreen == null) {
			mOverviewScreen = new OverviewScreenNew();
		}
		if (!mOverviewScreen.isAdded()) {
			if (mBleApi != null) {
				mBleApi.setScaleDataTransferMode(2);
				mBleApi.forceDisconnect();
			}
			fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.container, mOverviewScreen);
			fragmentTransaction.commit();
		}
	}

	/**
	 * Same switch to the overview as onHomeClick but leaves the Bluetooth transfer mode and
	 * connection alone. onResume uses it when returning for an activity or blood-pressure flag.
	 */
	public void onHomeClickForActivityAndBP() {
		currentFragmentPosition = 0;
		if (mOverviewScreen == null) {
			mOverviewScreen = new OverviewScreenNew();
		}
		if (!mOverviewScreen.isAdded()) {
			fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.container, mOverviewScreen);
			fragmentTransaction.commit();
		}
	}


	/**
	 * The other pages set transfer mode 0 and disconnect before their fragment replaces the
	 * container. Each adds a back-stack entry named "SettingsListViewFragment".
	 */
	public void onSettingsClick() {
		currentFragmentPosition = 3;
		if (mSettingsListViewFragment == null) {
			mSettingsListViewFragment = new SettingsFragment();
		}
		if (!mSettingsListViewFragment.isAdded()) {
			if (mBleApi != null) {
				mBleApi.setScaleDataTransferMode(0);
				mBleApi.forceDisconnect();
			}

			fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.container,
					mSettingsListViewFragment);
			fragmentTransaction.addToBackStack("SettingsListViewFragment");
			fragmentTransaction.commit();

		}
	}

	public void onMoreClick() {
		currentFragmentPosition = 2;
		if (mMoreListViewFragment == null) {
			mMoreListViewFragment = new MoreListViewFragment();
		}
		if (!mMoreListViewFragment.isAdded()) {
			if (mBleApi != null) {
				mBleApi.setScaleDataTransferMode(0);
				mBleApi.forceDisconnect();
			}
			fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.container, mMoreListViewFragment);
			fragmentTransaction.addToBackStack("SettingsListViewFragment");
			fragmentTransaction.commit();
		}
	}

	public void onMedicationClick() {
		currentFragmentPosition = 1;
		if (mMedicationDataListFragment == null) {
			mMedicationDataListFragment = new MedicationDataListFragment();
		}
		if (!mMedicationDataListFragment.isAdded()) {
			if (mBleApi != null) {
				mBleApi.setScaleDataTransferMode(0);
				mBleApi.forceDisconnect();
			}
			fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.container,
					mMedicationDataListFragment);
			fragmentTransaction.addToBackStack("SettingsListViewFragment");
			fragmentTransaction.commit();
		}
	}

	/**
	 * Reads SafeLogin and SafeLoginPIN from the User row of the current user. Only the first row
	 * is used; the loop breaks after one pass. With SafeLogin=1 and a non-empty PIN, the PIN
	 * dialog must be passed before the NFC and Bluetooth checks run. Otherwise those checks run at
	 * once. The cursor and database are closed in every case.
	 */
	private void checkForCodeLock() {

		SQLiteDatabase mDb = DatabaseManager.getInstance().openDatabase();
		String pinNo = null;
		int isSafeLogin = 0;
		Cursor cursor = null;
		try {
			String[] columns = {"SafeLogin", "SafeLoginPIN"};
			cursor = mDb.query("User", columns, "UserId=?",
					new String[]{String.valueOf(Constants.USER_ID)}, null, null,
					null);

			if (cursor.getCount() != 0) {
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						isSafeLogin = cursor.getInt(cursor.getColumnIndex("SafeLogin"));
						pinNo = cursor.getString(cursor.getColumnIndex("SafeLoginPIN"));
						break;
					}
				}
			}


			if (isSafeLogin == 1 && pinNo != null && pinNo.length() > 0) {
				showCodeLockAlertDialog(pinNo);

			} else {
				checkNfcBLEStatus();

			}

		} catch (Exception ex) {
			Log.e(TAG, "checkForCodeLock()", ex);
			log.error("checkForCodeLock() - ", ex);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
			if (mDb != null && mDb.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
				mDb = null;
			}
		}

	}

	/**
	 * A wrong PIN only shows a toast and keeps the dialog open. Cancel sends the user to the home
	 * launcher without finishing this activity, so the PIN is asked again only when onCreate runs
	 * with From=1.
	 */
	private void showCodeLockAlertDialog(final String pinNo) {
		new PinDialog(this, new PinDialog.PinDialogListener() {

			@Override
			public void onOk(Dialog dialog, String pin) {

				if (pinNo != null && pinNo.length() > 0) {
					if (pinNo.equals(pin)) {
						dialog.dismiss();

						checkNfcBLEStatus();
					} else {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.SecurityPIN_Lbl_InvalidPIN),
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onCancel(Dialog dialog) {
				dialog.dismiss();
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);


			}
		}, true, true).show();

	}

	/**
	 * Applies Constants.LANGUAGE and rebuilds the drawer labels. The caller must call
	 * notifyDataSetChanged when the adapter already exists.
	 */
	private void changeLocale() {
		com.obbetia.connect.healthmanager.core.util.Utilities.setLocale(Constants.LANGUAGE, this);
		prepareLeftDrawerData();
	}

	/**
	 * The list is cleared before refilling, so calls from onCreate, changeLocale and onResume
	 * never duplicate entries. The four items must stay in the order the click switch expects. The
	 * initial capacity of 10 only sizes the backing array.
	 */
	private void prepareLeftDrawerData() {
		if (listItems == null)
			listItems = new ArrayList<SideBarListItem>(10);

		listItems.clear();
		SideBarListItem item = new SideBarListItem();
		item.itemText = getString(R.string.title_Home);
		item.resourceId = R.drawable.home;
		listItems.add(item);

		SideBarListItem item1 = new SideBarListItem();
		item1.itemText = getString(R.string.title_Medication);
		item1.resourceId = R.drawable.medication;
		listItems.add(item1);

		SideBarListItem item2 = new SideBarListItem();
		item2.itemText = getString(R.string.title_More);
		item2.resourceId = R.drawable.website;
		listItems.add(item2);

		SideBarListItem item3 = new SideBarListItem();
		item3.itemText = getString(R.string.title_Settings);
		item3.resourceId = R.drawable.setting;
		listItems.add(item3);
	}


	/**
	 * Acts when a list page is attached or the overview shows one of its weight, blood-pressure,
	 * activity or sleep screens. In that case it replaces the container with the overview and adds
	 * the transaction to the back stack, rather than popping entries.
	 */
	private void clearBackStack() {

		if (mSettingsListViewFragment.isAdded() || mMoreListViewFragment.isAdded()
				|| mMedicationDataListFragment.isAdded() || mOverviewScreen.isWeightScreenVisible()
				|| mOverviewScreen.isBloodPressureScreenVisible() || mOverviewScreen.isActivityScreenVisible() ||
				mOverviewScreen.isSleepScreenVisible()) {
			fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.container, mOverviewScreen);
			fragmentTransaction.addToBackStack("SettingsListViewFragment");
			fragmentTransaction.commit();
		}
	}


	/**
	 * Back closes an open drawer first. On the overview root it finishes the activity, and that
	 * runs the cleanup in finish(). Elsewhere it returns to the overview, resets the drawer state
	 * and rebuilds the menu 200 ms later.
	 */
	@Override
	public void onBackPressed() {

		if (mDrawerLayout.isDrawerOpen(leftDrawer)) {
			mDrawerLayout.closeDrawer(leftDrawer);
		} else if (mOverviewScreen.isAdded()) {
			finish();
		} else {

			clearBackStack();
			currentFragmentPosition = 0;
			isDrawerOpen = false;
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					invalidateOptionsMenu();
				}
			}, 200);


		}

	}

	/**
	 * Undoes what onResume registered. The connectivity unregister has no try/catch and relies on
	 * onResume having registered the same receiver. The other unregisters swallow the exception
	 * raised when a receiver was not registered, for example when the guest state changed between
	 * resume and pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		Constants.isEditModeChanged = false;
		BleApi.unRegisterForNotifications(this);
		if (mDataConnectivityChangeListener != null)
			unregisterReceiver(mDataConnectivityChangeListener);

		if (!Constants.IS_GUEST) {
			if (applicationStatusReceiver != null) {
				try {
					unregisterReceiver(applicationStatusReceiver);
				} catch (Exception ex) {

				}
			}

			if (screenOffReceiver != null) {
				try {
					unregisterReceiver(screenOffReceiver);
				} catch (Exception ex) {

				}
			}

		}

		if (progressDialogHideReceiver != null) {
			try {
				unregisterReceiver(progressDialogHideReceiver);
			} catch (Exception exception) {
			}
		}

		// Releases the wake lock and hides the transfer dialog, so a transfer cut short by leaving
		// the screen does not keep the display on.
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}

		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}


	}

	/**
	 * Runs on every return to the screen. It creates the Bluetooth API if needed, registers the
	 * connectivity and (for registered users) status and screen-off receivers, and follows the
	 * navigation flags other screens left in Constants. It then re-subscribes to device events and
	 * refreshes labels and the menu.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		// check Bluetooth Scale Support
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			try {
				if (mBleApi == null) {
					mBleApi = BleApi.getInstance(this);
					mBleApi.setScaleDataTransferMode(0);
					// Scanning starts unless all three connection flags are true. This happens
					// only on the pass that creates mBleApi.
					if (!BluetoothLeApi.isSBF72Connected || !BluetoothLeApi.isSBF73Connected || !BleConstants.mIsDeviceConnected) {
						mBleApi.startScanning();
					}
				}
			} catch (BleNotEnableException e) {
				log.error("Ble feature is not enabled." + e.getMessage());
				e.printStackTrace();
			} catch (BleNotSupportedException e) {
				log.error("Ble feature is not supported." + e.getMessage());
				e.printStackTrace();
			}
		}
		if (mDataConnectivityChangeListener != null) {
			IntentFilter internetStatusFilter = new IntentFilter();
			internetStatusFilter
					.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(mDataConnectivityChangeListener,
					internetStatusFilter);
		}

		// Navigation requests left in static flags by other screens. isGotoTabActivity is cleared
		// here after use; the other flags are left for their owners to clear.
		if (Constants.isGotoScale) {
			onHomeClick();
		}

		if (Constants.isGotoActivity || Constants.isGotoBloodPressure) {

			onHomeClickForActivityAndBP();

		}
		if (Constants.isGotoTabActivity) {

			Constants.isGotoTabActivity = false;
			isDrawerOpen = false;
			onHomeClickForActivityAndBP();

		}
		// Pairs with unRegisterForNotifications in onPause. The @Subscribe handlers below only
		// receive events while the activity is resumed.
		BleApi.registerForNotifications(this);
		// changeLocale already refills the drawer list on every resume. When the language flag is
		// set, the list is filled again and the adapter is notified so the visible labels change.
		changeLocale();
		// update drawer if language was changed
		if (Constants.IS_LANGUAGE) {
			prepareLeftDrawerData();
			leftDrawerAdapter.notifyDataSetChanged();
		}

		// The status alarm and receivers exist only for registered users. The status receiver is
		// not exported from Android 13 on. The screen-off receiver is registered without flags.
		if (!Constants.IS_GUEST) {
			startApplicationStatusCheckService();
			if (applicationStatusReceiver != null) {
				IntentFilter serviceCheckIntentFilter = new IntentFilter(APPLICATION_STATUS_ACTION);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(applicationStatusReceiver, serviceCheckIntentFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(applicationStatusReceiver, serviceCheckIntentFilter);
				}
			}
			if (screenOffReceiver != null) {
				IntentFilter screenOffIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
				registerReceiver(screenOffReceiver, screenOffIntentFilter);
			}
		}
		// Registered for every user. Turning the screen off dismisses any visible progress dialog.
		if (progressDialogHideReceiver != null) {
			IntentFilter screenOffIntentFilter = new IntentFilter(
					Intent.ACTION_SCREEN_OFF);
			registerReceiver(progressDialogHideReceiver, screenOffIntentFilter);
		}
		invalidateOptionsMenu();
	}

	/**
	 * Device events can arrive off the main thread, so all UI work is posted with runOnUiThread.
	 * During an AS80 transfer the dialog blocks input, the orientation is saved and locked to
	 * portrait, the wake lock is taken and scanning stops.
	 */
	@Subscribe
	public void onAS80DeviceConnected(AS80DeviceConnectedSuccessfully event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(TabbedActivity.this);
				}
				progressDialog.setMessage(getString(R.string.BM85_DataTransfer));
				progressDialog.setCancelable(false);
				if (!progressDialog.isShowing())
					progressDialog.show();

				requestedOrientation = getRequestedOrientation();
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				if (wakeLock != null) {
					wakeLock.acquire();
				}

				isStartScanCalled = false;
				if (mBleApi != null) {
					mBleApi.stopScanning();
				}
			}
		});
	}

	/**
	 * The orientation and wake lock are restored only if the transfer dialog was still showing.
	 * Scanning restarts unless a finished transfer already restarted it.
	 */
	@Subscribe
	public void onAS80DeviceDisconnected(AS80DeviceDisconnected event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
						setRequestedOrientation(requestedOrientation);
						if (wakeLock != null) {
							if (wakeLock.isHeld()) {
								wakeLock.release();
							}
						}
					}
				}
				if (!isStartScanCalled) {
					if (mBleApi != null) {
						mBleApi.startScanning();
					}
				}
			}
		});

	}

	/**
	 * Sets isStartScanCalled before scanning, so the disconnect event that usually follows does
	 * not call startScanning again. For example, finish then disconnect produces one scan start.
	 */
	@Subscribe
	public void onAS80DataTransferFinish(ActivitySensorDataTransfered event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
						setRequestedOrientation(requestedOrientation);
						if (wakeLock != null) {
							if (wakeLock.isHeld()) {
								wakeLock.release();
							}
						}
					}
				}
				if (!isStartScanCalled) {
					if (mBleApi != null) {
						isStartScanCalled = true;
						mBleApi.startScanning();
					}
				}

			}
		});
	}

	/**
	 * Code 1011 with RESULT_OK reruns the location check below Android 12 and applies the
	 * "AutoSyncStatus" extra, starting the sync chain when it is true. Codes 1012 and 1013 only
	 * mark the Bluetooth or NFC prompt as recently shown. Codes 1007, 1008 and 1014 are not
	 * forwarded. Any other result, including a non-OK 1011, goes to the overview fragment. A
	 * fragment waiting for a prompt outcome then gets the result once.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);



		if (resultCode == RESULT_OK
				&& requestCode == 1011) {
			if (Build.VERSION.SDK_INT < 31) {
				checkLocationService();
			}
			if (data != null) {
				boolean toSync = data.getBooleanExtra("AutoSyncStatus", false);
				Log.i(TAG, "AutoSyncStatus : " + toSync);
				if (toSync) {
					Constants.BACKGROUND_SYNC = true;
					callServerTimeCheckForSync();
				} else {
					Constants.BACKGROUND_SYNC = false;
				}
			}

		} else {
			if (requestCode != 1014) {
				if (requestCode == 1012) {
					Constants.isBluetoothOpenedRecently = true;
				} else if (requestCode == 1013) {
					Constants.isNfcOpenedRecently = true;
				}

				else {
					if (requestCode != 1007 && requestCode != 1008) {
						// For OverviewScreen
						mOverviewScreen.onActivityResult(requestCode,
								resultCode, data);
					}
				}
			}

		}

		// For TabbedActivity Fragments
		if (frgTabbedActivity != null) {
			frgTabbedActivity.onActivityResult(requestCode, resultCode, data);
			frgTabbedActivity = null;
		}

	}

	/**
	 * Registered in onStart but unregistered only in onDestroy, so Bluetooth on and off changes
	 * are seen while the activity is stopped.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (bluetoothStateChangeReceiver != null) {
			IntentFilter bluetoothOnKeyPressIntentFilter = new IntentFilter(
					EXTENDED_BLUETOOTH_STATE_CHANGED_ACTION);
			registerReceiver(bluetoothStateChangeReceiver,
					bluetoothOnKeyPressIntentFilter);
		}
	}

	/**
	 * Background tasks and the retry timer are stopped before super.onDestroy, so their completion
	 * handlers do not run against a destroyed activity. The ApplicationMgmt reference is cleared
	 * last.
	 */
	@Override
	protected void onDestroy() {
		if (loginUserSynchronizationTask != null) {
			loginUserSynchronizationTask.cancel(true);
		}
		if (timer2 != null) {
			timer2.cancel();
		}

		destroyAsyncTask(getDownloadOnlyTablesTask);

		super.onDestroy();
		if (log != null) {
			log.error("Application Close");
		}
		if (bluetoothStateChangeReceiver != null) {
			try {
				unregisterReceiver(bluetoothStateChangeReceiver);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		ApplicationMgmt.setTabbedActivity(null);
	}

	/**
	 * Starts the notification service at once and sets a repeating wake-up alarm from now with a 5
	 * * 1000 = 5000 ms interval. Request code 0 and FLAG_IMMUTABLE must match in
	 * stopNotificationCheckService so the cancel finds the same PendingIntent.
	 */
	private void startNotificationCheckService() {

		Calendar cal = Calendar.getInstance();
		Intent intent = new Intent(getBaseContext(),
				NotificationCheckService.class);
		PendingIntent pintent = PendingIntent.getService(getBaseContext(), 0,
				intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarm = (AlarmManager) getBaseContext().getSystemService(
				Context.ALARM_SERVICE);
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
				5 * 1000, pintent);
		startService(new Intent(getBaseContext(), NotificationCheckService.class));
	}

	/**
	 * Cancels the repeating alarm only. The service that is already running is not stopped here.
	 */
	private void stopNotificationCheckService() {
		Log.d(TAG, "stopNotificationCheckService called...");
		Intent intent = new Intent(getBaseContext(),
				NotificationCheckService.class);
		PendingIntent pintent = PendingIntent.getService(getBaseContext(), 0,
				intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarm = (AlarmManager) getBaseContext().getSystemService(
				Context.ALARM_SERVICE);
		alarm.cancel(pintent);
	}

	/**
	 * Same scheme as the notification service, with ApplicationStatusService as the target. The
	 * two PendingIntents differ by component, so cancelling one leaves the other alarm in place.
	 */
	private void startApplicationStatusCheckService() {
		Calendar cal = Calendar.getInstance();
		Intent intent = new Intent(getBaseContext(),
				ApplicationStatusService.class);
		PendingIntent pintent = PendingIntent.getService(getBaseContext(), 0,
				intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarm = (AlarmManager) getBaseContext().getSystemService(
				Context.ALARM_SERVICE);
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
				5 * 1000, pintent);
		startService(new Intent(getBaseContext(),
				ApplicationStatusService.class));
	}

	private void stopApplicationStatusCheckService() {
		Log.d(TAG, "stopApplicationStatusCheckService called...");
		Intent intent = new Intent(getBaseContext(),
				ApplicationStatusService.class);
		PendingIntent pintent = PendingIntent.getService(getBaseContext(), 0,
				intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarm = (AlarmManager) getBaseContext().getSystemService(
				Context.ALARM_SERVICE);
		alarm.cancel(pintent);
	}

	/**
	 * Label and drawable id for one drawer row.
	 */
	private class SideBarListItem {
		public String itemText;
		public int resourceId;
	}

	/**
	 * Drawer adapter that reuses row views through a ViewHolder stored in the view tag, so each
	 * recycled row skips the findViewById lookups.
	 */
	private class SideBarListAdapter extends ArrayAdapter<SideBarListItem> {
		private LayoutInflater inflater = null;
		private List<SideBarListItem> data = null;

		public SideBarListAdapter(Context context, int resource,
								  List<SideBarListItem> objects) {
			super(context, resource, objects);
			data = objects;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SideBarListItem item = data.get(position);
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_item_new_with_image,
						parent, false);
				holder.txtItemName = convertView
						.findViewById(R.id.txtItemText);
				holder.imgItem = convertView.findViewById(R.id.imgItem);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.txtItemName.setText(item.itemText);
			holder.imgItem.setImageResource(item.resourceId);
			return convertView;
		}
	}

	private class ViewHolder {
		public ImageView imgItem;
		public TextView txtItemName;
	}

	/**
	 * Declared static so the fragment manager can recreate it through its no-argument constructor.
	 * It only inflates the weight layout.
	 */
	public static class PlaceholderFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_weight, container, false);
		}
	}

	/**
	 * The visibility flag is set before the dialog is posted and cleared on OK. OK also writes
	 * "ScaleBattriesMsgShowAlready" = true. The dialog cannot be cancelled, so OK is the only way
	 * out.
	 */
	@Subscribe
	public void onScaleBatteriesEmpty(ScaleBatteriesEmpty scaleBatteriesEmpty) {
		Log.d(TAG, "onScaleBatteriesEmpty");
		Constants.isScaleBatteryDialogVisible = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						TabbedActivity.this);
				builder.setTitle(R.string.Alert_Header);
				builder.setCancelable(false);
				builder.setMessage(R.string.Scale_Battery_Level_Very_Low_Message);
				builder.setPositiveButton(R.string.Btn_Ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								Constants.isScaleBatteryDialogVisible = false;
								if (scaleBatteriesSharedPreferences != null) {
									SharedPreferences.Editor editor = scaleBatteriesSharedPreferences
											.edit();
									editor.putBoolean(
											"ScaleBattriesMsgShowAlready", true);
									editor.commit();
								}
								dialog.dismiss();
							}
						});
				// Overwrites the shared static reference, so only the newest battery dialog stays
				// reachable.
				scaleBatteryDialog = builder.create();
				scaleBatteryDialog.show();
			}
		});
	}

	@Subscribe
	public void onScaleBatteriesLow(ScaleBatteriesLow scaleBatteriesLow) {
		Log.d(TAG, "onScaleBatteriesLow");
		Constants.isScaleBatteryDialogVisible = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						TabbedActivity.this);
				builder.setTitle(R.string.Alert_Header);
				builder.setCancelable(false);
				builder.setMessage(R.string.Scale_Battery_Level_Low_Message);
				builder.setPositiveButton(R.string.Btn_Ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								Constants.isScaleBatteryDialogVisible = false;
								if (scaleBatteriesSharedPreferences != null) {
									SharedPreferences.Editor editor = scaleBatteriesSharedPreferences
											.edit();
									editor.putBoolean(
											"ScaleBattriesMsgShowAlready", true);
									editor.commit();
								}
								dialog.dismiss();
							}
						});
				scaleBatteryDialog = builder.create();
				scaleBatteryDialog.show();
			}
		});
	}

	/**
	 * Confirming the message force-disconnects the scale.
	 */
	@Subscribe
	public void onUserNotFoundOnScale(UserNotFoundOnScale userNotFoundOnScale) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						TabbedActivity.this);
				builder.setTitle(R.string.Alert_Header);
				builder.setCancelable(false);
				builder.setMessage(R.string.User_Not_Found_onScale);
				builder.setPositiveButton(R.string.Btn_Ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								mBleApi.forceDisconnect();

								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});
	}

	/**
	 * Decides how to continue with an SBF72 or SBF73 scale after its user list is read. If the
	 * user exists on the scale and belongs to this app, it reconnects with the stored user index
	 * and consent code. Otherwise it offers to recreate the user. SBF72 offers that only when both
	 * index and consent code are above 0. SBF73 has no such check. Any other device name is
	 * ignored.
	 */
	@Subscribe
	public void onGetUserList(final GetUserList event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				log.debug(TAG + " : " + event.deviceName
						+ " : onGetUserList User size : "
						+ event.getUserArrayList().size());

				if (event.deviceName.equalsIgnoreCase("SBF72")) {

					BleConstants.currentScaleOperation = ScaleCurrentOperation.OperationFromDashboard
							.getScaleCurrentOperation();
					if (event.isUserExitOnScale() && event.isAppUser()) {
						mBleApi.reconnectService(
								Constants.currentSBF72User.getUserIndex(),
								Constants.currentSBF72User.getConsentCode());
					} else {
						log.debug(TAG
								+ "SBF72 onGetUserList User not found on scale start recreate user flow UserIndex : "
								+ Constants.currentSBF72User.getUserIndex()
								+ "Consent code : "
								+ Constants.currentSBF72User.getConsentCode());
						if (Constants.currentSBF72User.getUserIndex() > 0
								&& Constants.currentSBF72User.getConsentCode() > 0) {
							SBF72RecreateUserFlow();
						}
					}
				} else if (event.deviceName.equalsIgnoreCase("SBF73")) {

					BleConstants.currentScaleOperation = ScaleCurrentOperation.OperationFromDashboard
							.getScaleCurrentOperation();
					if (event.isUserExitOnScale() && event.isAppUser()) {
						mBleApi.reconnectService(
								Constants.currentSBF73User.getUserIndex(),
								Constants.currentSBF73User.getConsentCode());
					} else {
						log.debug(TAG
								+ "SBF73 onGetUserList User not found on scale start recreate user flow UserIndex : "
								+ Constants.currentSBF73User.getUserIndex()
								+ ", Consent code : "
								+ Constants.currentSBF73User.getConsentCode());
						SBF73RecreateUserFlow();
					}
				}

			}
		});
	}

	/**
	 * A correct PIN goes on to read all scale data for the device. A wrong one starts the
	 * consent-code recovery in wrongConsentCode.
	 */
	@Subscribe
	public void onCheckAssignUserStatus(final CheckAssignUserStatus event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BleConstants.currentScaleOperation = ScaleCurrentOperation.OperationFromDashboard
						.getScaleCurrentOperation();
				if (event.isPinRight()) {
					mBleApi.readScaleAllInfo(event.deviceName);
				} else {
					wrongConsentCode(event.deviceName);
				}
			}
		});
	}

	/**
	 * Marks the weight gauge and graph as stale and posts two events on the shared bus, so the
	 * overview and the landscape weight screen refresh from stored data.
	 */
	@Subscribe
	public void ReceivedMeasurement(ReceivedMeasurement event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				log.debug(TAG + "SBF72 || SBF73 ReceivedMeasurement");
				Constants.UPDATE_GEWICHT_GUAGE = true;
				Constants.isGewichtGraphNeedToUpdate = true;
				Constants.isGewichtRecordAddedOrUpdated = true;
				OverviewDataUpdateEvent updateEvent = new OverviewDataUpdateEvent();
				updateEvent.setScaleDataUpdated(true);
				BleApi.getNotificationInstance().post(updateEvent);

				// update weight landscape screen to show latest weight for SBF72/SBF73
				UpdateWeightLandscapeEvent weightLandscapeEvent = new UpdateWeightLandscapeEvent();
				BleApi.getNotificationInstance().post(weightLandscapeEvent);
			}
		});

	}

	/**
	 * After a scale disconnects, scanning restarts so the next connection can be picked up.
	 */
	@Subscribe
	public void onDeviceDisconnected(SBF72DeviceDisconnected event) {
		if (mBleApi != null) {
			mBleApi.startScanning();
		}
	}

	@Subscribe
	public void onDeviceDisconnected(SBF73DeviceDisconnected event) {
		log.info(TAG + " : onDeviceDisconnected : SBF73DeviceDisconnected");
		if (mBleApi != null) {
			mBleApi.startScanning();
		}
	}

	/**
	 * Loads the SBF72 configuration from the database when it is missing or has id 0 or less. The
	 * dialog appears only if the scale just seen has the configured UDID, compared
	 * case-insensitively. It reuses the consent-code layout with the PIN field and label hidden.
	 * OK opens the SBF72 user settings in mode 1, and Remove unpairs the scale.
	 */
	private void SBF72RecreateUserFlow() {
		if (Constants.SBF72DeviceConfiguration == null
				|| Constants.SBF72DeviceConfiguration.getId() <= 0) {
			Constants.SBF72DeviceConfiguration = deviceDataHelper
					.getDeviceClientRelationshipForUserId(
							Constants.USER_ID,
							Enumeration.HealthCoachDeviceId.SBF72.getValue());
		}
		if (Constants.SBF72DeviceConfiguration != null
				&& BleConstants.lastConnectSBF72UUId
				.equalsIgnoreCase(Constants.SBF72DeviceConfiguration
						.getUdid())) {
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			View layout_incorrect_consentcode = inflater.inflate(
					R.layout.alert_scale_incorrect_consentcode, null);
			builder1.setView(layout_incorrect_consentcode);

			// Remove Views
			layout_incorrect_consentcode.findViewById(R.id.et_PIN).setVisibility(View.GONE);
			layout_incorrect_consentcode.findViewById(R.id.txtEnterPin).setVisibility(View.GONE);

			TextView ok = layout_incorrect_consentcode
					.findViewById(R.id.tvOK);
			TextView remove_info_lbl = layout_incorrect_consentcode
					.findViewById(R.id.Remove);
			TextView remove = layout_incorrect_consentcode
					.findViewById(R.id.tvRemove);
			ok.setText(getResources().getString(R.string.Scale_lbl_RecreateUser));
			// Only one alertDialog reference exists, so a visible earlier dialog is dismissed
			// before the field is replaced. Otherwise it could no longer be dismissed through the
			// field.
			if (alertDialog != null) {
				if (alertDialog.isShowing()) {
					alertDialog.dismiss();
				}
			}
			alertDialog = builder1.create();
			alertDialog.setCancelable(false);
			try {
				alertDialog.show();
			} catch (Exception ex) {
				log.error(TAG, ex);
			}
			remove_info_lbl.setText(getResources().getString(
					R.string.Scale_lbl_RecreateUserInfo_SBF72));
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					Device innerDevice = new Device();
					innerDevice
							.setDeviceClassId(Enumeration.DeviceClasses.DiagnosticScaleClass
									.getValue());
					innerDevice.setDeviceId(Enumeration.HealthCoachDeviceId.SBF72
							.getValue());
					innerDevice
							.setDeviceName("SBF72");

					// Marks the recreate-user flow on the base activity and passes mode 1 and
					// From=0, so the settings screen can tell this path from first pairing.
					from = 0;
					BaseFragmentActivity.isRecreateUserFlow = true;
					Intent settingsIntent = new Intent(TabbedActivity.this,
							SBF72UserSettings.class);
					settingsIntent.putExtra("mode", 1);
					settingsIntent.putExtra("From", from);
					startActivity(settingsIntent);
				}
			});
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					removeScale("SBF72");

				}
			});
		}

	}

	/**
	 * Same gate as the SBF72 flow, using the SBF73 configuration and last connected UUID. When the
	 * UDID does not match, only a log line with both values is written and no dialog appears.
	 */
	private void SBF73RecreateUserFlow() {
		if (Constants.SBF73DeviceConfiguration == null
				|| Constants.SBF73DeviceConfiguration.getId() <= 0) {
			log.info(TAG
					+ " SBF73RecreateUserFlow Constants.SBF73DeviceConfiguration is null or it's Id is not valid");
			Constants.SBF73DeviceConfiguration = deviceDataHelper
					.getDeviceClientRelationshipForUserId(
							Constants.USER_ID,
							Enumeration.HealthCoachDeviceId.SBF73.getValue());
		}

		if (Constants.SBF73DeviceConfiguration != null
				&& BleConstants.lastConnectSBF73UUId.equalsIgnoreCase(Constants.SBF73DeviceConfiguration.getUdid())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.alert_scale_incorrect_consentcode, null);
			builder.setView(view);

			// Remove Views
			view.findViewById(R.id.et_PIN).setVisibility(View.GONE);
			view.findViewById(R.id.txtEnterPin).setVisibility(View.GONE);

			TextView ok = view.findViewById(R.id.tvOK);
			TextView remove_info_lbl = view.findViewById(R.id.Remove);
			TextView remove = view.findViewById(R.id.tvRemove);
			ok.setText(getResources().getString(R.string.Scale_lbl_RecreateUser));
			if (alertDialog != null) {
				if (alertDialog.isShowing()) {
					alertDialog.dismiss();
				}
			}
			alertDialog = builder.create();
			alertDialog.setCancelable(false);
			try {
				alertDialog.show();
			} catch (Exception ex) {
				log.error(TAG, ex);
			}
			remove_info_lbl.setText(getResources().getString(
					R.string.Scale_lbl_RecreateUserInfo_SBF72));
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					startCreateUserProcessSbf73();
				}
			});
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					removeScale("SBF73");

				}
			});
		} else {
			log
					.info(TAG
							+ " SBF73RecreateUserFlow Constants.SBF73DeviceConfiguration is null or it's udid not valid"
							+ " - BleConstants.lastConnectSBF73UUId:"
							+ BleConstants.lastConnectSBF73UUId
							+ ((Constants.SBF73DeviceConfiguration != null) ? (", Constants.SBF73DeviceConfiguration" + ".getUdid:" + Constants.SBF73DeviceConfiguration.getUdid() + ", Constants.SBF73DeviceConfiguration.getId:" + Constants.SBF73DeviceConfiguration.getId()) : ""));
		}
	}

	/**
	 * Also sets BleConstants.isPrimaryProcessFinish before the SBF73 settings screen opens. Any
	 * exception from the launch is only logged.
	 */
	private void startCreateUserProcessSbf73() {
		try {
			from = 0;
			BaseFragmentActivity.isRecreateUserFlow = true;
			BleConstants.isPrimaryProcessFinish = true;
			Intent settingsIntent = new Intent(
					TabbedActivity.this,
					SBF73UserSettings.class);
			settingsIntent.putExtra("mode", 1);
			settingsIntent.putExtra("From", from);
			startActivity(settingsIntent);
		} catch (Exception ex) {
			log.error(TAG + " : startCreateUserProcessSbf73 : " + ex);
		}
	}

	/**
	 * Recovery for a rejected consent code. While isForWrongConsentCode is false, it shows PIN
	 * entry. A non-empty PIN dismisses it, sets the flag and reconnects with that PIN. If the
	 * scale rejects again, the flag is true, so the wrong-PIN notice shows and the flag resets. OK
	 * on the notice calls back here, which shows PIN entry again. An empty PIN shows
	 * EnterPinDialog instead. Remove unpairs the scale.
	 */
	public void wrongConsentCode(final String deviceName) {
		log.debug(TAG
				+ " : =>  RECEIVED_UcpConsentCodeResponse : User Not Authorized : ResponseValue => 5");

		if (isForWrongConsentCode) {
			showWrongPinDialog(deviceName);
			isForWrongConsentCode = false;
		} else {
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			View layout_incorrect_consentcode = inflater.inflate(
					R.layout.alert_scale_incorrect_consentcode, null);
			builder1.setView(layout_incorrect_consentcode);
			final EditText et_PIN = layout_incorrect_consentcode
					.findViewById(R.id.et_PIN);
			TextView ok = layout_incorrect_consentcode
					.findViewById(R.id.tvOK);
			TextView remove_info_lbl = layout_incorrect_consentcode
					.findViewById(R.id.Remove);
			TextView remove = layout_incorrect_consentcode
					.findViewById(R.id.tvRemove);
			alertDialog = builder1.create();
			alertDialog.setCancelable(false);
			alertDialog.show();
			if (deviceName.equalsIgnoreCase("SBF72")) {
				if (Constants.currentSBF72User != null) {
					remove_info_lbl.setText(getResources().getString(
							R.string.SBF72_scale_pinEntryInfo2));
					if (mBleApi != null) {
						mBleApi.showConsentCodeForExistingUser(Constants.currentSBF72User
								.getUserIndex());
					}
				}
			} else if (deviceName.equalsIgnoreCase("SBF73")) {
				if (Constants.currentSBF73User != null) {
					remove_info_lbl.setText(getResources().getString(
							R.string.SBF72_scale_pinEntryInfo2));
					if (mBleApi != null) {
						mBleApi.showConsentCodeForExistingUser(Constants.currentSBF73User
								.getUserIndex());
					}
				}
			}

			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (deviceName.equalsIgnoreCase("SBF72")) {
						if (Constants.currentSBF72User == null) {
							log.debug(TAG
									+ "_mGattUpdateReceiver_responseValue:5, Constants.currentSBF72User is null");
							return;
						}
						if (!TextUtils.isEmpty(et_PIN.getText().toString().trim())) {
							alertDialog.dismiss();
							isForWrongConsentCode = true;
							mBleApi.reconnectService(
									Constants.currentSBF72User.getUserIndex(),
									Integer.parseInt(et_PIN.getText().toString()));
						} else {
							EnterPinDialog();
						}
					} else if (deviceName.equalsIgnoreCase("SBF73")) {
						if (Constants.currentSBF73User == null) {
							log.debug(TAG
									+ "_mGattUpdateReceiver_responseValue:5, Constants.currentSBF73User is null");
							return;
						}
						if (!TextUtils.isEmpty(et_PIN.getText().toString().trim())) {
							alertDialog.dismiss();
							isForWrongConsentCode = true;
							mBleApi.reconnectService(
									Constants.currentSBF73User.getUserIndex(),
									Integer.parseInt(et_PIN.getText().toString()));
						} else {
							EnterPinDialog();
						}
					}
				}
			});
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					removeScale(deviceName);
				}
			});
		}

	}

	/**
	 * Writing null through the editor removes the key, so the last connected scale name and MAC
	 * are forgotten.
	 */
	private void clearPreferences() {
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("LastConnectedScaleName", null);
			editor.putString("LastConnectedScaleMac", null);
			editor.commit();
		}
	}

	/**
	 * Unpairs the named scale. It drops the connection, reloads a configuration that has a UDID
	 * but no id, removes the UDID from the scale's trusted list, the database and the in-memory
	 * scale list, and then resets the static configuration. SBF73 is first flagged untrusted and
	 * deleted, and its current user is flagged deleted and saved. Any exception is logged and
	 * skips the remaining steps.
	 */
	private void removeScale(String scaleName) {
		clearPreferences();
		// Disconnect that device
		if(mBleApi == null) {
			try {
				mBleApi = BleApi.getInstance(this);
			} catch (BleNotEnableException e) {
				e.printStackTrace();
			} catch (BleNotSupportedException e) {
				e.printStackTrace();
			}
		}
		try{
			mBleApi.disconnectDevice();
			if (scaleName
					.equalsIgnoreCase("SBF72")) {
				deviceDataHelper = new DeviceDataHelper(this);
				if (Constants.SBF72DeviceConfiguration.getId() <= 0
						&& !TextUtils
						.isEmpty(Constants.SBF72DeviceConfiguration
								.getUdid())) {
					Constants.SBF72DeviceConfiguration = deviceDataHelper
							.getDeviceClientRelationshipForUserId(
									Constants.USER_ID,
									Enumeration.HealthCoachDeviceId.SBF72
											.getValue());
				}
				// Remove from scale Trusted List
				mBleApi.removeFromTrustedList(
						"SBF72",
						Constants.SBF72DeviceConfiguration.getUdid());

				// Remove from local db scale trusted list
				deviceDataHelper
						.removeTrustedDeviceClientRelationshipForUserId(Constants.SBF72DeviceConfiguration);

				BleApi.allScaleList
						.remove(Constants.SBF72DeviceConfiguration);

				if (Constants.SBF72DeviceConfiguration != null
						&& Constants.SBF72DeviceConfiguration.getUdid() != null) {
					if (Constants.SBF72DeviceConfiguration.getUdid().equals(
							Constants.SBF72DeviceConfiguration.getUdid())) {
						Constants.SBF72DeviceConfiguration = new DeviceClientRelationship();
					}
				}
			} else if (scaleName
					.equalsIgnoreCase("SBF73")) {

				deviceDataHelper = new DeviceDataHelper(this);
				if (Constants.SBF73DeviceConfiguration.getId() <= 0
						&& !TextUtils
						.isEmpty(Constants.SBF73DeviceConfiguration
								.getUdid())) {
					Constants.SBF73DeviceConfiguration = deviceDataHelper
							.getDeviceClientRelationshipForUserId(
									Constants.USER_ID,
									Enumeration.HealthCoachDeviceId.SBF73
											.getValue());
				}
				Constants.SBF73DeviceConfiguration.setTrusted(false);
				Constants.SBF73DeviceConfiguration.setIsDeleted(true);
				// Remove from scale Trusted List
				mBleApi.removeFromTrustedList(
						"SBF73",
						Constants.SBF73DeviceConfiguration.getUdid());

				// Remove from local db scale trusted list
				deviceDataHelper
						.removeTrustedDeviceClientRelationshipForUserId(Constants.SBF73DeviceConfiguration);

				BleApi.allScaleList
						.remove(Constants.SBF73DeviceConfiguration);

				if (Constants.SBF73DeviceConfiguration != null
						&& Constants.SBF73DeviceConfiguration.getUdid() != null) {
					if (Constants.SBF73DeviceConfiguration.getUdid().equals(
							Constants.SBF73DeviceConfiguration.getUdid())) {
						Constants.SBF73DeviceConfiguration = new DeviceClientRelationship();
					}
				}
				if (Constants.currentSBF73User != null
						&& Constants.currentSBF73User.getId() > 0) {
					Constants.currentSBF73User.setDeleted(true);
					deviceDataHelper
							.updateDeviceClientDetails(Constants.currentSBF73User);
				}
				Constants.SBF73DeviceConfiguration = null;
				Constants.currentSBF73User = null;
			}
		} catch (Exception ex) {
			if (log != null) {
				log.error(TAG + " : " + scaleName + " : removeScale - error:"
						+ ex.getMessage(), ex);
			}
		}
	}

	/**
	 * The OK button calls wrongConsentCode again. By then isForWrongConsentCode has been reset, so
	 * that call shows PIN entry.
	 */
	private void showWrongPinDialog(final String deviceName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(
				getResources().getString(R.string.SBF72_wrong_PIN))
				.setMessage(
						getResources().getString(
								R.string.SBF72_wrongPIN_Message));
		builder.setCancelable(false);
		builder.setPositiveButton(getResources()
						.getString(R.string.Btn_Ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						wrongConsentCode(deviceName);
					}
				});
		if (alertDialog != null) {
			if (alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
		}
		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Replaces the dialog held in alertDialog, which is the PIN entry, with a notice that a PIN is
	 * needed. Its OK button only dismisses the notice.
	 */
	private void EnterPinDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(
				getResources().getString(R.string.SBF72_enter_PIN))
				.setMessage(
						getResources().getString(
								R.string.SBF72_EnterPIN_message));
		builder.setCancelable(false);
		builder.setPositiveButton(
				getResources().getString(R.string.Btn_Ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						alertDialog.dismiss();
					}
				});
		if (alertDialog != null) {
			if (alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
		}
		alertDialog = builder.create();
		try {
			alertDialog.show();
		} catch (Exception ex) {
			log.error(TAG, ex);
		}
	}

	/**
	 * Cleanup runs on every finish path, such as back on the overview or a failed email
	 * verification. It cancels the sync timer, stops scanning, removes the notification with id
	 * 10000 and cancels the service alarms. The status alarm is cancelled only for registered
	 * users, the only ones who start it.
	 */
	@Override
	public void finish() {
		super.finish();
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		if (mBleApi != null) {
			mBleApi.stopScanning();
		}
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(10000);
		stopNotificationCheckService();
		if (!Constants.IS_GUEST) {
			stopApplicationStatusCheckService();
		}
	}

	/**
	 * When settings change, the locale is reapplied and the drawer relabelled on the UI thread,
	 * since the event can arrive on another thread.
	 */
	@Subscribe
	public void onOverviewDataUpdate(OverviewDataUpdateEvent event) {
		if (event.isSettingsUpdated()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					changeLocale();
					leftDrawerAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Blood-pressure and other meters show the same transfer dialog and take the wake lock, but do
	 * not lock orientation or stop scanning the way the AS80 handler does. Here a failure to show
	 * is only logged.
	 */
	@Subscribe
	public void onSBM67DeviceConnected(SBM67DeviceConnected event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(TabbedActivity.this);
				}
				progressDialog
						.setMessage(getString(R.string.BM85_DataTransfer));
				progressDialog.setCancelable(false);

				try {
					progressDialog.show();
					if (wakeLock != null) {
						wakeLock.acquire();
					}
				} catch (Exception ex) {
					log.error(TAG + " onSBM67DeviceConnected - error:"
							+ ex.getMessage());
				}

			}
		});
	}

	@Subscribe
	public void onSBM37DeviceConnected(SBM37DeviceConnected event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(TabbedActivity.this);
				}
				progressDialog
						.setMessage(getString(R.string.BM85_DataTransfer));
				progressDialog.setCancelable(false);

				progressDialog.show();
				if (wakeLock != null) {
					wakeLock.acquire();
				}
			}
		});
	}

	@Subscribe
	public void onSBC53DeviceConnected(SBC53DeviceConnected event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(TabbedActivity.this);
				}
				progressDialog
						.setMessage(getString(R.string.BM85_DataTransfer));
				progressDialog.setCancelable(false);

				progressDialog.show();
				if (wakeLock != null) {
					wakeLock.acquire();
				}
			}
		});
	}

	/**
	 * Hides the transfer dialog and releases the wake lock. Each release is checked with isHeld,
	 * so an extra event does nothing.
	 */
	@Subscribe
	public void onSBM67DataTransferFinish(SBM67DeviceDisconnected event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}

				if (wakeLock != null) {
					if (wakeLock.isHeld()) {
						wakeLock.release();
					}
				}
			}
		});
	}

	@Subscribe
	public void onSBM37DataTransferFinish(SBM37DeviceDisconnected event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}

				if (wakeLock != null) {
					if (wakeLock.isHeld()) {
						wakeLock.release();
					}
				}
			}
		});
	}

	@Subscribe
	public void onSBC53DataTransferFinish(SBC53DeviceDisconnected event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}

				if (wakeLock != null) {
					if (wakeLock.isHeld()) {
						wakeLock.release();
					}
				}
			}
		});
	}

	/**
	 * The broadcast carries a "BackgroungMode" extra. When it is true, the sync timer is cancelled
	 * but the fields keep their objects, which runSyncBackground later replaces through
	 * cancelSyncTimerTask. Clearing isFirstTimeSync lets a later network change trigger the
	 * server-time check.
	 */
	private class ApplicationStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(APPLICATION_STATUS_ACTION)) {
				isInBackgroundMode = intent.getBooleanExtra(
						"BackgroungMode", false);

				if (isInBackgroundMode) {
					if (timer != null && timerTask != null) {
						timer.cancel();
						timer.purge();
						timerTask.cancel();
					}
					isFirstTimeSync = false;
				}
			}
		}
	}

	/**
	 * Screen off counts as going to the background. The status alarm is cancelled, the background
	 * flag is raised and the sync timer stops.
	 */
	private class ScreenOffReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			stopApplicationStatusCheckService();
			isInBackgroundMode = true;
			if (isInBackgroundMode) {

				if (timer != null && timerTask != null) {
					timer.cancel();
					timer.purge();
					timerTask.cancel();
				}
				isFirstTimeSync = false;
			}
		}
	}

	/**
	 * The on or off decision reads Settings.System.BLUETOOTH_ON, not the intent extras; 0 or less
	 * means off. When Bluetooth turns on, the API is created and scanning starts if it did not
	 * exist yet, and event delivery is registered on every on-event.
	 */
	private class BluetoothStateChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Log.d(TAG, "BluetoothStateChangeReceiver Action: " + action);
			if (action
					.equals(EXTENDED_BLUETOOTH_STATE_CHANGED_ACTION)) {
				Log.d(TAG, "Bluetooth State Changed");
				if ((Settings.System.getInt(context.getContentResolver(),
						Settings.System.BLUETOOTH_ON, 0) <= 0)) {
					Log.d(TAG, "Bluetooth off");
				} else {
					Log.d(TAG, "Bluetooth on");
					// check Bluetooth Scale Support
					if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
						try {
							if (mBleApi == null) {
								mBleApi = BleApi.getInstance(TabbedActivity.this);
								mBleApi.setScaleDataTransferMode(0);
								mBleApi.startScanning();

							}
							BleApi.registerForNotifications(TabbedActivity.this);
						} catch (BleNotEnableException e) {
							log.error("Ble feature is not enabled." + e.getMessage());
							e.printStackTrace();
						} catch (BleNotSupportedException e) {
							log.error("Ble feature is not supported." + e.getMessage());
							e.printStackTrace();
						}
					}
				}
			}

		}
	}

	/**
	 * Only dismisses a visible progress dialog. It is registered for screen-off broadcasts.
	 */
	private class ProgressDialogHideReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Full sync started by the needToForceSync extra. The returned status is never changed from 0,
	 * and the result of startSynchronization is not used, so onPostExecute shows the completion
	 * toast even after an exception.
	 */
	private class ForceSyncTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(TabbedActivity.this);
			}
			progressDialog.setMessage(getResources().getString(
					R.string.Progress_Synchronization));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int status = 0;
			try {
				Log.i(TAG, "SyncStart");
				Constants.BACKGROUND_SYNC = true;
				Synchronization synchronization = new Synchronization(
						TabbedActivity.this);
				synchronization.startSynchronization();
			} catch (Exception ex) {
				Log.e(TAG, "ForceSyncTask", ex);
				log.error("ForceSyncTask - ", ex);
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			Constants.BACKGROUND_SYNC = false;
			Constants.IS_MANUAL_SYNC_RUNNING = false;
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (result == 0) {
				Toast.makeText(
						TabbedActivity.this,
						getString(R.string.Progress_Synchronization_Completed),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Asks the server whether the sync protocol version matches. A response containing the
	 * "Message" key counts as an error (9). Otherwise Boolean.valueOf decides: "true" in any case
	 * gives 7, and any other text gives 8. Exceptions, including a null response, give 9.
	 */
	private class CheckSyncVersion extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int syncStatus = 0;
			try {
				String response = CheckSyncVersionService.callWebErvice();
				if (!response.contains("\"Message\"")) {
					Boolean isSyncVersionOk = Boolean.valueOf(response);
					if (isSyncVersionOk) {
						syncStatus = 7;
					} else if (!isSyncVersionOk) {
						syncStatus = 8;
					} else {
						syncStatus = 9;
					}
				} else {
					syncStatus = 9;
				}
			} catch (Exception ex) {
				Log.e(TAG, "CheckSyncVersion", ex);
				log.error("CheckSyncVersion - ", ex);
				syncStatus = 9;
			}
			return syncStatus;
		}

		@Override
		protected void onPostExecute(Integer status) {
			// Any non-error result stops the retry timer. A 9 leaves it for the retry branch below
			// to replace.
			if (status != 9 && timer2 != null) {
				timer2.cancel();
				timer2 = null;
			}
			if (status == 8) {
				showError(getResources().getString(
						R.string.Synchronization_Version_NotMatched));
			} else if (status == 7) {
				// A matching version on a fresh login runs the full login sync. Otherwise it goes
				// straight to the user's auto-sync settings, which may start the periodic timer.
				if (sharedPreferences != null
						&& sharedPreferences.contains("IsFreshLogin")
						&& sharedPreferences.getBoolean("IsFreshLogin", false)) {
					loginUserSynchronizationTask = new LoginUserSynchronizationTask();
					loginUserSynchronizationTask
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					checkUserSynchSettings();
				}
			} else if (status == 9) {
				// On error, the version check is retried every 30 s, starting now, while a
				// connection exists. The previous retry timer is cancelled, and this one is
				// cancelled on a later non-error result or on destroy.
				if (timer2 != null) {
					timer2.cancel();
				}
				timer2 = new Timer();
				timer2.schedule(new TimerTask() {
					@Override
					public void run() {
						// The timer thread hands the work to mHandler, which was created with the
						// activity on the main thread. The AsyncTask is therefore started from the
						// main thread, where it must be.
						mHandler.post(new Runnable() {
							public void run() {
								if (haveInternet()
										|| haveMobileDataConnection()) {
									new CheckSyncVersion()
											.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							}
						});
					}
				}, 0, 30 * 1000);// 30 second
			}
		}
	}

	/**
	 * Upload-only sync started from callSyncUploadRequest. Statuses are 8 for a version mismatch,
	 * -1 for an error-message response, 9 for an exception, and otherwise whatever
	 * uploadSynchronizationRequest returns. Dialogs use Constants.activityContext, so they open on
	 * whichever activity is stored there. IS_MANUAL_SYNC_RUNNING blocks timer syncs until
	 * onPostExecute clears it.
	 */
	public class SynchronizationUploadTask extends
			AsyncTask<Context, Void, Integer> {
		@Override
		protected void onPreExecute() {
			Constants.IS_MANUAL_SYNC_RUNNING = true;
		}

		@Override
		protected Integer doInBackground(Context... params) {
			int syncStatus = 0;
			try {
				syncStatus = 0;
				Constants.IS_MANUAL_SYNC_RUNNING = true;
				String response = CheckSyncVersionService
						.callWebErvice();
				if (!response.contains("\"Message\"")) {
					Boolean isSyncVersionOk = Boolean.valueOf(response);
					if (isSyncVersionOk) {
						Synchronization synchronization = new Synchronization(
								getApplicationContext());
						syncStatus = synchronization
								.uploadSynchronizationRequest();
					} else if (!isSyncVersionOk) {
						syncStatus = 8;
					}
				} else {
					syncStatus = -1;
				}
			} catch (Exception ex) {
				Log.e(TAG, "SynchronizationUploadTask", ex);
				log.error("SynchronizationUploadTask - ", ex);
				syncStatus = 9;
			}
			return syncStatus;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Constants.IS_MANUAL_SYNC_RUNNING = false;
			if (result == 8) {
				showError(getResources().getString(
						R.string.Synchronization_Version_NotMatched));
			} else if (result == 4) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						Constants.activityContext);
				builder.setTitle(R.string.Alert_Header);
				builder.setMessage(getResources().getString(
						R.string.Deleted_Profile_Web));
				builder.setPositiveButton(R.string.Alert_btn_KeepProfile,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
								// Keeping the profile turns the session into a guest one and stops
								// the periodic sync. Deleting calls deleteUser and also stops it.
								Constants.IS_GUEST = true;
								makeGuestuser();

								isFirstTimeSync = false;
								if (timer != null && timerTask != null) {
									timer.cancel();
									timer.purge();
									timerTask.cancel();
								}
							}
						});
				builder.setNegativeButton(R.string.Alert_btn_DeleteProfile,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
								deleteUser();
								isFirstTimeSync = false;
								if (timer != null && timerTask != null) {
									timer.cancel();
									timer.purge();
									timerTask.cancel();
								}
							}
						});

				builder.setCancelable(false);
				builder.create().show();
			} else if (result == 3) {
				Dialog am_dialog = new Dialog(Constants.activityContext);
				am_dialog.setContentView(R.layout.dialog_current_password);
				am_dialog.setTitle(getString(com.dalnenor.bleapi.R.string.app_name));
				// EditText
				ed_Password = (EditText) am_dialog
						.findViewById(R.id.edPassword);
				// Buttons
				Button buttonSet = (Button) am_dialog
						.findViewById(R.id.buttonSet);
				Button buttonCancel = (Button) am_dialog
						.findViewById(R.id.buttonCancel);
				buttonSet.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// A blank password is ignored and the dialog stays open. Otherwise the
						// password is checked online through CheckUserTask, or a failure message
						// is shown when offline.
						if (ed_Password.getText().toString().trim().length() > 0) {
							am_dialog.dismiss();
							if (haveInternet()) {
								try {
									new CheckUserTask()
											.execute(ed_Password.getText()
													.toString());
								} catch (Exception ex) {
									Log.e(TAG,
											"SynchronizationUploadTask", ex);
									log.error(
											TAG
													+ " SynchronizationUploadTask - ",
											ex);
								}
							} else {
								showError(getString(R.string.ServerRequest_Msg_Failed));
							}
						}

					}
				});
				buttonCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						am_dialog.dismiss();
						// Cancelling the password prompt goes to updateActiveUser() without an
						// argument.
						updateActiveUser();
					}
				});
				am_dialog.setCancelable(false);
				am_dialog.show();
			} else if (result == 5 || result == 7) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						Constants.activityContext);
				builder.setTitle(R.string.Alert_Header);
				builder.setMessage(getResources().getString(
						(result == 7 ? R.string.sync_reset_password_serverside
								: R.string.Account_Blocked)));
				builder.setNeutralButton(R.string.Btn_Ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
								// Call Login
								updateActiveUser((result == 7));
							}
						});
				builder.setCancelable(false);
				builder.create().show();
			}
		}
	}

	/**
	 * Checks the entered password for Constants.EMAIL_ID on the server and parses the JSON answer.
	 * A null result or a missing encrypted password shows the invalid-password dialog and then
	 * updateActiveUser(). Success stores the encrypted password and salt, calls manageHistory,
	 * reopens the isCompleted gate and restarts the sync timer.
	 */
	private class CheckUserTask extends
			AsyncTask<String, Void, GetValidateUserDetails> {
		@Override
		protected void onPreExecute() {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(TabbedActivity.this);
			}
			progressDialog.setMessage(getResources().getString(
					R.string.login_dialog_desc));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected GetValidateUserDetails doInBackground(String... params) {
			try {
				gson = new Gson();
				String response = GetValidateUserService.callWebErvice(
						Constants.EMAIL_ID, params[0]);
				return gson.fromJson(response, GetValidateUserDetails.class);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "CheckUserTask", e);
				log.error("CheckUserTask - ", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(GetValidateUserDetails response) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (response == null || response.getEncryptedPassword() == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						TabbedActivity.this);
				builder.setTitle(R.string.Alert_Header);
				builder.setMessage(getResources().getString(
						R.string.Invalid_Password));
				builder.setNeutralButton(R.string.Btn_Ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
								// Call Login
								updateActiveUser();
							}
						});
				builder.setCancelable(false);
				builder.create().show();
			} else {
				updateAccountSettings(response.getEncryptedPassword(), response.getSalt());
				manageHistory();
				isCompleted = true;
				log.debug(TAG + " CheckUserTask() called");
				runSyncBackground("CheckUserTask - onPostExecute");
			}
		}

	}

	/**
	 * Full sync after a fresh login, with its own progress dialog field, so it does not clash with
	 * progressDialog. Any exception becomes status 6. The listener is set so Synchronization can
	 * call onLoginToAPICompleted.
	 */
	private class LoginUserSynchronizationTask extends
			AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(TabbedActivity.this);
			}
			try {
				if (!mProgressDialog.isShowing()) {
					mProgressDialog.setMessage(getResources().getString(
							R.string.Progress_Synchronization));
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int status = 0;
			try {
				Synchronization synchronization = new Synchronization(
						TabbedActivity.this);
				synchronization.setSyncIntervalTimeListener(TabbedActivity.this);
				status = synchronization.startSynchronization();
			} catch (Exception ex) {
				Log.e(TAG, "LoginUserSynchronizationTask : UnknownError", ex);
				log.error("LoginUserSynchronizationTask : UnknownError", ex);
				status = 6;
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer status) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// Starts or stops the periodic timer from the stored settings, then clears
			// "IsFreshLogin" so later version checks skip this full sync.
			checkUserSynchSettings();

			//update sharedpref for freshlogin

			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.putBoolean("IsFreshLogin", false);
			edit.commit();


			// Check whether any devices added or not
			Utilities.checkAddedBluetoothDevices();

			// Same NFC-then-Bluetooth prompt order as checkNfcBLEStatus, now with the device list
			// refreshed by the sync.
			mNfcAdapter = NfcAdapter.getDefaultAdapter(TabbedActivity.this);
			if (mNfcAdapter != null && !mNfcAdapter.isEnabled()
					&& !Constants.isNfcOpenedRecently
					&& Constants.isNfcDevicesAdded) {
				showAlertDialog();
			} else {
				if (Constants.isBluetoothDevicesAdded
						&& !Constants.isBluetoothOpenedRecently) {

					/**
					 * Bluetooth must be enabled to communicate with scale, A&D thermometer
					 * If not, show a dialog to enable it
					 *
					 */
					if (Build.VERSION.SDK_INT >= 31) {
						if (isNearByDeviceStatus(TabbedActivity.this)) {
							log.debug("TabbedActivity:  onClick isNearByDeviceStatus permission on");
							isEnableBluetoothPermission(TabbedActivity.this);
						} else {
							log.debug("TabbedActivity:  onClick isNearByDeviceStatus ask permission");
							nearByDeviceRequestPermission(TabbedActivity.this);
						}
					} else {
						BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
						BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();


						if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
							// Location check below Android 12
							if (Build.VERSION.SDK_INT < 31) {
								checkLocationService();
							}
						} else {
							Constants.isBluetoothOpenedRecently = true;
							Intent enableBtIntent = new Intent(
									BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent,
									1012);
						}

					}

				}
			}

			// Status names come from the log texts. Only 3 (invalid credentials), 1 (unsuccessful)
			// and 6 (unknown error) show a message; the others are only logged.
			if (status == 3) {
				log.error("LoginUserSynchronizationTask : INVALID_USER");
				showError(getString(R.string.Validations_InvalidCredentials));
			} else if (status == 4) {
				log.error("LoginUserSynchronizationTask : DELETED_USER");
			} else if (status == 5) {
				log.error("LoginUserSynchronizationTask : USER_LOKED");
			} else if (status == 7) {
				log.error("LoginUserSynchronizationTask : USER PASSWORD RESET SERVER SIDE");
			} else if (status == 0) {
				log.error("LoginUserSynchronizationTask : SYNCHRONIZATION_SUCCESSFUL");
			} else if (status == 1) {
				log.error("LoginUserSynchronizationTask : SYNCHRONIZATION_UNSUCCESSFUL");
				showError(getString(R.string.ServerRequest_Msg_Failed));
			} else if (status == 6) {
				log.error("LoginUserSynchronizationTask : UNKNOWN_ERROR");
				showError(getString(R.string.ServerRequest_Msg_Failed));
			}
		}
	}

	/**
	 * Compares the device clock with the server clock in whole seconds, with the integer division
	 * rounding toward zero. If the device is ahead by 75 s, 75 >= 60 gives NOT_OK. If it is ahead
	 * by 59 999 ms, that is 59 s and OK. A device clock behind the server gives a negative
	 * difference, which also counts as OK.
	 */
	private class CheckServerTime extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... arg0) {
			int RESPONSE = 0;
			try {
				String responseStr = CheckServerTimeService
						.callWebErvice();
				String strAfterRemoveFirstNLastChar = responseStr;
				// Answers longer than 20 characters lose their first character and keep the next
				// 19, which is the length of the yyyy-MM-dd'T'HH:mm:ss pattern. Shorter answers
				// are parsed unchanged.
				if (responseStr.length() > 20) {
					strAfterRemoveFirstNLastChar = responseStr.substring(1, 20);
				}
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss", new Locale(Constants.SYS_LOCALE));
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date currentLocalTime = new Date();
				Date d = sdf.parse(strAfterRemoveFirstNLastChar);
				long difference = (currentLocalTime.getTime() - d.getTime()) / 1000;
				if (difference >= 60) {
					RESPONSE = SERVER_TIME_NOT_OK;
				} else {
					RESPONSE = SERVER_TIME_OK;
				}
			} catch (Exception ex) {
				Log.e(TAG, "CheckServerTime", ex);
				log.error("CheckServerTime - ", ex);
				RESPONSE = 9;
			}
			return RESPONSE;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == SERVER_TIME_NOT_OK) {
				showError(getResources().getString(
						R.string.ServerTime_Difference));
			}
			new CheckSyncVersion()
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * With true, as passed by onActivityStopped, the timer keeps running and only isFirstTimeSync
	 * is cleared. With false, the timer and task are cancelled as well.
	 */
	public void stopSyncTimer(boolean isapplicationGoesToBackground) {
		if (!isapplicationGoesToBackground) {
			if (timer != null && timerTask != null) {
				timer.cancel();
				timer.purge();
				timerTask.cancel();
			}
		}
		isFirstTimeSync = false;
	}


	/**
	 * Copies auto sync, Wi-Fi and mobile-data choices into static flags. A null settings object
	 * leaves the flags unchanged.
	 */
	private void setUserAutomaticSyncSettings() {
		UserSynchronizationSettings userSynchronizationSettings = mSettingsDataHelper.getAutomaticSynchronizationSettingsForUser();
		if (userSynchronizationSettings != null) {
			Constants.isAutomaticSyncStart = userSynchronizationSettings
					.isIsAutoSync();
			Constants.isAutomaticSyncWifiSelected = userSynchronizationSettings
					.isWireless();
			Constants.isAutomaticSyncMobileDataSelected = userSynchronizationSettings
					.isMobileDataConnection();
		}

	}

	/**
	 * Only runs when a positive delay is known. After timeDiffInMills ms, the verification check
	 * runs on the UI thread. An unconfirmed email opens the welcome screen and finishes this
	 * activity. Exceptions from the check are only printed.
	 */
	public void checkForEmailVerification() {
		if (timeDiffInMills > 0) {
			runnableHandlerEmailVerifcation = new Runnable() {
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							try {
								new EmailVerification(TabbedActivity.this,
										new EmailVerification.EmailVerificationInterface() {

											@Override
											public void isEmailVerify(
													boolean isEmailVerify, long TimeDelay) {
												if (!isEmailVerify) {
													Intent intent = new Intent(
															TabbedActivity.this,
															WelcomeScreenNew.class);
													startActivity(intent);
													finish();
												}
											}
										}).performTaskOfCheckIsEmailConfirm();
							} catch (Exception ex) {
								ex.printStackTrace();
							}

						}
					});

				}

			};

			handler = new Handler();
			handler.postDelayed(runnableHandlerEmailVerifcation, timeDiffInMills);

		}

	}

	/**
	 * Runs the verification check now. Unconfirmed leaves for the welcome screen. Confirmed with
	 * TimeDelay > 0 stores the delay and schedules the next check. For example, a TimeDelay of
	 * 60000 means another check one minute later.
	 */
	private void getMillsEmailVerificationDiff() {
		try {
			new EmailVerification(TabbedActivity.this,
					new EmailVerification.EmailVerificationInterface() {

						@Override
						public void isEmailVerify(boolean isEmailVerify,
												  long TimeDelay) {
							if (!isEmailVerify) {
								Intent intent = new Intent(TabbedActivity.this,
										WelcomeScreenNew.class);
								startActivity(intent);
								finish();
							} else {
								if (TimeDelay > 0) {
									timeDiffInMills = TimeDelay;
									checkForEmailVerification();
								}
							}
						}
					}).performTaskOfCheckIsEmailConfirm();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Uploads only while a background sync is flagged and the current network is one the user
	 * allowed, as copied by setUserAutomaticSyncSettings. The mContext argument is handed to the
	 * task, which does not read it.
	 */
	public void callSyncUploadRequest(Context mContext) {
		if (Constants.BACKGROUND_SYNC) {
			if ((Constants.isAutomaticSyncWifiSelected
					&& com.obbetia.connect.healthmanager.core.util.Utilities.haveWifi(this))
					|| (Constants.isAutomaticSyncMobileDataSelected
					&& com.obbetia.connect.healthmanager.core.util.Utilities.haveMobileDataConnection(this))) {
				new SynchronizationUploadTask().execute(mContext);
			}
		}
	}


	/**
	 * The check compares the simple class name of the started activity, so only this screen
	 * restarts the sync. That happens for registered users or cloud guests, first reading the
	 * interval and then starting the timer.
	 */
	@Override
	public void onActivityStarted(Activity activity) {
		Log.i(TAG, "Sanitas " + TAG + " App in Foreground");
		if (activity.getClass().getSimpleName().equalsIgnoreCase("TabbedActivity") && (!Constants.IS_GUEST || Constants.IS_CLOUD)) {
			new FetchSecondsTask().execute();
		}
	}

	/**
	 * Only clears isFirstTimeSync; the timer itself keeps running in the background.
	 */
	@Override
	public void onActivityStopped() {
		Log.i(TAG, "Sanitas " + TAG + " App in Background");
		stopSyncTimer(true);
	}

	/**
	 * Reads SyncTimeInterval off the main thread, maps a stored 0 to 30 and keeps the previous
	 * value when no row exists. onPostExecute runs on the main thread and starts the timer with
	 * that value.
	 */
	private class FetchSecondsTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... voids) {
			log.debug(TAG + " FetchSecondsTask() seconds:" + seconds + ", IS_GUEST:" + Constants.IS_GUEST + ", IS_CLOUD:" + Constants.IS_CLOUD);
			SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
			Cursor cursor = null;
			try {
				String query = "SELECT SyncTimeInterval FROM UserSyncSettings WHERE UserId=" + Constants.USER_ID;

				cursor = database.rawQuery(query, null);
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
					seconds = cursor.getInt(cursor.getColumnIndex("SyncTimeInterval"));
					if (seconds == 0) {
						seconds = 30;
					}
				}
			} catch (Exception e) {
				log.error(TAG + "FetchSecondsTask : " + e.getMessage());
			} finally {
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
				if (null != database && database.isOpen()) {
					DatabaseManager.getInstance().closeDatabase();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			runSyncBackground("FetchSecondsTask - onPostExecute");
		}
	}

	/**
	 * Current sync timer and its task. cancelSyncTimerTask nulls them, while the receivers and
	 * dialogs cancel them in place. Every runSyncBackground call cancels any existing pair before
	 * creating a new one.
	 */
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Created during construction on the main thread, so runnables posted from timer threads run
	 * there.
	 */
	Handler mHandler = new Handler();

	/**
	 * The from argument is not used. Cancelling the task stops future runs. Cancelling the timer
	 * ends its thread once any running task returns, and purge drops cancelled tasks from the
	 * queue.
	 */
	private void cancelSyncTimerTask(String from) {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	/**
	 * Each tick runs on the Timer thread and re-reads the user's sync settings. With auto sync on,
	 * no manual sync running and internet available, it runs a full synchronous sync and handles
	 * the result. Status 3, 4, 5 or 7 stops the timer and shows a dialog on the UI thread. Status
	 * 0 clears BACKGROUND_SYNC, and other statuses leave it raised. Auto sync off clears the flag
	 * and cancels the timer. The seconds value read on a tick only affects the next scheduling,
	 * not this timer's period.
	 */
	public void runSyncBackground(String from) {
		cancelSyncTimerTask("runSyncBackground");
		log.debug(TAG + " runSyncBackground() called - from:" + from);

		timer = new Timer();
		//initialize the TimerTask's job

		timerTask = new TimerTask() {
			public void run() {
				log.debug(TAG + " runSyncBackground run called - isCompleted:" + isCompleted + ", from:" + from);
				if (isCompleted) {
					// Cleared before the database work and set again in finally, so a failed or
					// skipped tick does not block later ticks.
					isCompleted = false;
					try {
					SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
					String query = "SELECT * FROM UserSyncSettings WHERE UserId=" + Constants.USER_ID;
					Cursor cursor = database.rawQuery(query, null);
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						seconds = cursor.getInt(cursor.getColumnIndex("SyncTimeInterval"));
						int isAutoSync = cursor.getInt(cursor.getColumnIndex("IsAutoSync"));
						if (isAutoSync > 0) {
							log.debug(TAG + " runSyncBackground run called : IsAutoSync - Enable, IS_MANUAL_SYNC_RUNNING:" + Constants.IS_MANUAL_SYNC_RUNNING);
							if (!Constants.IS_MANUAL_SYNC_RUNNING && haveInternet()) {
								Log.i(TAG, "SyncStart");
								Constants.BACKGROUND_SYNC = true;
								Synchronization synchronization = new Synchronization(
										TabbedActivity.this);
								final int syncStatus = synchronization
										.startSynchronization();
								// The timer stops before the password prompt, so later ticks do
								// not pile up more prompts. A successful password check in
								// CheckUserTask restarts it.
								if (syncStatus == 3) {
									if (timer != null && timerTask != null) {
										timer.cancel();
										timer.purge();
										timerTask.cancel();
									}
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												final Dialog am_dialog = new Dialog(
														TabbedActivity.this);
												am_dialog
														.setContentView(R.layout.dialog_current_password);
												am_dialog
														.setTitle(getString(com.dalnenor.bleapi.R.string.app_name));
												// EditText
												ed_Password = (EditText) am_dialog
														.findViewById(R.id.edPassword);
												// Buttons
												Button buttonSet = (Button) am_dialog
														.findViewById(R.id.buttonSet);
												Button buttonCancel = (Button) am_dialog
														.findViewById(R.id.buttonCancel);
												buttonSet
														.setOnClickListener(new View.OnClickListener() {
															public void onClick(
																	View v) {
																if (ed_Password
																		.getText()
																		.toString()
																		.trim()
																		.length() > 0) {
																	am_dialog
																			.dismiss();
																	if (haveInternet()) {
																		new CheckUserTask()
																				.execute(ed_Password
																						.getText()
																						.toString());
																	} else {
																		showError(getString(R.string.ServerRequest_Msg_Failed));
																	}
																}

															}
														});
												buttonCancel
														.setOnClickListener(new View.OnClickListener() {
															public void onClick(
																	View v) {
																am_dialog
																		.dismiss();
																updateActiveUser();
															}
														});
												am_dialog
														.setCancelable(false);
												am_dialog.show();
											} catch (Exception ex) {
												Log.e(TAG,
														"runSyncBackground()",
														ex);
												log.error(
														"runSyncBackground() - ",
														ex);
											}
										}
									});
								} else if (syncStatus == 4) {
									if (timer != null && timerTask != null) {
										timer.cancel();
										timer.purge();
										timerTask.cancel();
									}
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												AlertDialog.Builder builder = new AlertDialog.Builder(
														TabbedActivity.this);
												builder.setTitle(R.string.Alert_Header);
												builder.setMessage(getResources()
														.getString(
																R.string.Deleted_Profile_Web));
												builder.setPositiveButton(
														R.string.Alert_btn_KeepProfile,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																dialog.dismiss();
																Constants.IS_GUEST = true;
																makeGuestuser();
																// After switching to guest, a new SettingsFragment
																// is made so the settings page is rebuilt for the
																// guest. If it is on screen, it is replaced at once.
																if (mSettingsListViewFragment != null) {
																	if (mSettingsListViewFragment
																			.isAdded()) {
																		mSettingsListViewFragment = new SettingsFragment();
																		fragmentTransaction = getSupportFragmentManager()
																				.beginTransaction();
																		fragmentTransaction
																				.replace(
																						R.id.container,
																						mSettingsListViewFragment);
																		fragmentTransaction
																				.addToBackStack("SettingsListViewFragment");
																		fragmentTransaction
																				.commit();
																	} else {
																		mSettingsListViewFragment = new SettingsFragment();
																	}
																}

															}
														});
												builder.setNegativeButton(
														R.string.Alert_btn_DeleteProfile,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																dialog.dismiss();

																deleteUser();
															}
														});

												builder.setCancelable(false);
												builder.create()
														.show();
											} catch (Exception ex) {
												Log.e(TAG,
														"runSyncBackground()",
														ex);
												log.error(
														"runSyncBackground() - ",
														ex);
											}
										}
									});
								} else if (syncStatus == 5
										|| syncStatus == 7) {
									if (timer != null && timerTask != null) {
										timer.cancel();
										timer.purge();
										timerTask.cancel();
									}
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												AlertDialog.Builder builder = new AlertDialog.Builder(
														TabbedActivity.this);
												builder.setTitle(R.string.Alert_Header);
												builder.setMessage(getResources()
														.getString(
																(syncStatus == 7 ? R.string.sync_reset_password_serverside
																		: R.string.Account_Blocked)));
												builder.setNeutralButton(
														R.string.Btn_Ok,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																dialog.dismiss();
																// Call
																// Login
																updateActiveUser((syncStatus == 7));
															}
														});
												builder.setCancelable(false);
												builder.create()
														.show();
											} catch (Exception ex) {
												Log.e(TAG,
														"runSyncBackground()",
														ex);
												log.error(
														"runSyncBackground() - ",
														ex);
											}
										}
									});
								} else if (syncStatus == 0) {
									Constants.BACKGROUND_SYNC = false;
								}

								Log.i(TAG, "SyncStop");
							}

						} else {
							Constants.BACKGROUND_SYNC = false;
							// Cancelling from inside the task lets this run finish; no further
							// ticks follow.
							cancelSyncTimerTask("runSyncBackground");
						}
						isCompleted = true;
					}
					cursor.close();
					DatabaseManager.getInstance().closeDatabase();
					} finally {
						isCompleted = true;
					}
				}
			}
		};
		// run the task immediately, then repeat every 'seconds' seconds
		log.debug(TAG + " runSyncBackground - isCompleted:" + isCompleted + ", Timer at every -> " + seconds);
		// A 0 interval is mapped to 30 s, giving a 30 000 ms period, because
		// Timer.scheduleAtFixedRate rejects a period of 0. The delay of 0 runs the first tick at
		// once.
		if (seconds == 0) {
			seconds = 30;
		}
		timer.scheduleAtFixedRate(timerTask, 0, seconds * 1000);
	}

	/**
	 * The completion flag is cleared first. Without internet nothing starts, and
	 * isGuestSyncCompleted stays false so the next connectivity change retries. With internet, any
	 * running download is cancelled before a new one starts.
	 */
	private void checkGuestUserSync(boolean isFromInternetConnectionChange) {
		try {
			Constants.isGuestUserSynchronizationCompleted = false;
			if (haveInternet()) {
				isGuestSyncCompleted = true;
				destroyAsyncTask(getDownloadOnlyTablesTask);// need to destroy if task is already in progress
				getDownloadOnlyTablesTask = new GetDownloadOnlyTablesTask();
				getDownloadOnlyTablesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} catch (Exception ex) {
			log.error(TAG + " checkGuestUserSync - isFromInternetConnectionChange:" + isFromInternetConnectionChange + ", error:" + ex.getMessage(), ex);
		}
	}

	private GetDownloadOnlyTablesTask getDownloadOnlyTablesTask;

	/**
	 * Guest download of the download-only tables. Status 0 or 1 dismisses the first-run dialog and
	 * clears isFirstTime. Only status 0 also stores "FirstTimeSynchronization" = false, so after a
	 * failure the next launch shows the dialog again. Any status lowers BACKGROUND_SYNC and marks
	 * the guest sync as done.
	 */
	public class GetDownloadOnlyTablesTask extends
			AsyncTask<Void, String, Integer> {
		@Override
		protected void onPreExecute() {
			if (isFirstTime) {
				try {
					if (syncProgressDialog == null) {
						syncProgressDialog = new ProgressDialog(TabbedActivity.this);
					}
					syncProgressDialog.setMessage(getResources().getString(
							R.string.GuestUser_Synchronization));
					syncProgressDialog.setCancelable(false);
					syncProgressDialog.show();
				} catch (Exception ex) {
					log.error(TAG + " GetDownloadOnlyTablesTask - onPreExecute- error:" + ex.getMessage(), ex);
				}
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int status = 0;
			Synchronization synchronization = new Synchronization(TabbedActivity.this);
			synchronization.setSyncIntervalTimeListener(TabbedActivity.this);
			Log.d(TAG, "Donwloading Donwload only tables");
			status = synchronization.synchronizeDownloadOnlyTables();
			return status;
		}

		@Override
		protected void onPostExecute(Integer status) {
			Log.d(TAG, "Donwload Donwload only tables successfully");
			try {
				if (status == 0) {
					if (isFirstTime) {
						isFirstTime = false;
						if (syncProgressDialog.isShowing()) {
							syncProgressDialog.dismiss();
						}
					}
					if (synchronizationPreferences == null) {
						synchronizationPreferences = getSharedPreferences(
								"Synchronization", MODE_PRIVATE);
					}
					if (synchronizationPreferences.getBoolean(
							"FirstTimeSynchronization", true)) {
						SharedPreferences.Editor editor = synchronizationPreferences.edit();
						editor.putBoolean("FirstTimeSynchronization", false);
						editor.commit();
					}
					Constants.BACKGROUND_SYNC = false;
				} else if (status == 1) {
					if (isFirstTime) {
						isFirstTime = false;
						if (syncProgressDialog.isShowing()) {
							syncProgressDialog.dismiss();
						}
					}
				}
				Constants.BACKGROUND_SYNC = false;
				isGuestSyncCompleted = true;
				Constants.isGuestUserSynchronizationCompleted = true;
			} catch (Exception ex) {
				log.error(TAG
						+ " GetDownloadOnlyTablesTask - onPostExecute- error:"
						+ ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Cancels, with interruption, only tasks whose status is RUNNING. Null entries and tasks that
	 * are pending or finished are skipped, and exceptions are only logged.
	 */
	public void destroyAsyncTask(AsyncTask... asyncTasks) {
		try {
			if (asyncTasks != null) {
				for (AsyncTask asyncTask : asyncTasks) {
					if (asyncTask != null) {
						if (asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
							asyncTask.cancel(true);
						}
					}
				}

			}
		} catch (Exception ex) {
			Log.e(TAG, "destroyAsyncTask", ex);
		}
	}

	/**
	 * Returns false when a Bluetooth or permission prompt had to be shown, and remembers the
	 * fragment so it receives the prompt's result later. An exception is logged and counts as
	 * allowed.
	 */
	public boolean isBleLocationPermissionAllowed(Fragment fragment) {
		try {
			if (!showBluetoothAlertDialog()) {
				frgTabbedActivity = fragment;
				return false;
			}
		} catch (Exception ex) {
			log.error(TAG + " isBleLocationPermissionAllowed error:" + ex.getMessage());
		}

		return true;
	}

	/**
	 * True means Bluetooth can be used now. From Android 12, a missing nearby-devices permission
	 * is requested and gives false; otherwise isEnableBluetoothPermission decides. Below Android
	 * 12, a disabled adapter opens the enable request with code 1012 and gives false. An enabled
	 * adapter without fine-location permission, when location can be obtained, defers to
	 * checkLocationService. All other cases give true.
	 */
	private boolean showBluetoothAlertDialog() {
		if (Build.VERSION.SDK_INT >= 31) {
			log.debug(TAG + " showBluetoothAlertDialog check nearBy device permissions");
			try {
				if (Build.VERSION.SDK_INT >= 31) {
					if (!isNearByDeviceStatus(this)) {
						log.debug(TAG + " showBluetoothAlertDialog Mobile 12 ask nearby permission");
						nearByDeviceRequestPermission(this);
						return false;
					} else {
						log.debug(TAG + " showBluetoothAlertDialog Mobile 12 ask Bluetooth permission");
						return isEnableBluetoothPermission(this);
					}
				}
			} catch (Exception ex) {
				log.error(TAG + " isEnableNearByPermission - error:" + Log.getStackTraceString(ex));
				return false;
			}

		} else {
			log.debug(TAG + " showBluetoothAlertDialog check below 12 device ask permission");
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();


			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
				// Location check below Android 12
				if (Build.VERSION.SDK_INT < 31) {
					gps = new GPSTracker(this);
					// A checkSelfPermission result other than 0 (PERMISSION_GRANTED) means fine
					// location has not been granted.
					if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != 0
							&& gps.canGetLocation()) {
						return checkLocationService();
					}
				}
			} else {
				Constants.isBluetoothOpenedRecently = true;
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent,
						1012);
				return false;
			}
		}

		return true;
	}




	/**
	 * Results with empty, null or mismatched arrays are only logged and not forwarded. Otherwise a
	 * fragment waiting for the prompt receives them once. Request 1 is logged as the
	 * coarse-location result and 1033 as the nearby-devices result, both read from the first grant
	 * entry.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		log_dataTransfer.debug(TAG + " : onRequestPermissionsResult : requestCode : " + requestCode);
		if (permissions == null || permissions.length == 0 || grantResults == null || grantResults.length == 0
				|| grantResults.length != permissions.length) {
			log.info(TAG + " : onRequestPermissionsResult : requestCode : " + requestCode
					+ ", permissions:" + (permissions != null ? Arrays.toString(permissions) : "is null")
					+ ", grantResults:" + (grantResults != null ? Arrays.toString(grantResults) : "is null"));
			return;
		}
		if (frgTabbedActivity != null) {
			frgTabbedActivity.onRequestPermissionsResult(requestCode, permissions, grantResults);
			frgTabbedActivity = null;
		}
		switch (requestCode) {
			case 1: {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d(TAG, "coarse location permission granted");
					log_dataTransfer.debug(TAG + " : coarse location permission granted");
				} else {
					Log.d(TAG, "coarse location permission denied");
					log_dataTransfer.debug(TAG + " : coarse location permission denied");
				}
				break;
			}
			case 1033: {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					log_dataTransfer.debug(TAG + " : REQUEST_NEARBY_DEVICE permission granted");
				} else {
					log_dataTransfer.debug(TAG + " : REQUEST_NEARBY_DEVICE permission denied");
				}
			}
		}
	}
}
