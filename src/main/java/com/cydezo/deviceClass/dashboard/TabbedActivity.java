package com.cydezo.deviceClass.dashboard;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.SHCSecurePreferences;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.common.contact.ContactActivity;
import com.cydezo.common.legalInformation.Disclaimer;
import com.cydezo.common.legalInformation.PrivacyPolicy;
import com.cydezo.common.legalInformation.TermsOfSales;
import com.cydezo.common.sync.Synchronization;
import com.cydezo.common.utility.AppRater;
import com.cydezo.common.utility.GPSTracker;
import com.cydezo.common.utility.Utilities;
import com.cydezo.common.utility.Utility;
import com.cydezo.common.utility.extendedControls.AppUpdateInfoDialog;
import com.cydezo.common.utility.extendedControls.SHCProgressDialog;
import com.cydezo.common.utility.extendedControls.SHCThreading;
import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.export.Export;
import com.cydezo.medication.MedicationDataListFragment;
import com.cydezo.settings.SettingsFragment;
import com.cydezo.user.ProfileUpdateScreen;
import com.cydezo.user.RightOfAccessFragment;

import de.elmetix.healthcoach.R;
import java.util.List;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TabbedActivity extends BaseFragmentActivity implements Synchronization.SyncIntervalTime, ApplicationMgmt.LifeCycleCallback, View.OnClickListener {

	private class ProgressDialogHideReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Dismissing a dialog that is not added to a fragment manager can throw, so both
			// visibility and attachment are checked before dismiss.
			if ((shcProgressDialog != null) && (shcProgressDialog.isVisible() && shcProgressDialog.isAdded())) {
				shcProgressDialog.dismiss();
			}
		}
	}
	private class ScreenOffReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopApplicationStatusCheckService();
			isInBackgroundMode = true;
			// isInBackgroundMode is set true just above, so this branch always runs when the
			// screen turns off: the pending sync is dropped, any running AppSyncRequest is
			// cancelled, and the first-time-sync flag is reset so the next connectivity change can
			// start a new first sync.
			if (isInBackgroundMode) {
				syncHandler.removeCallbacks(syncRunnable);
				cancelSHCThreadings(appSyncRequest);
				isFirstTimeSync = false;
			}
		}
	}
	private class ApplicationStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(APPLICATION_STATUS_ACTION)) {
				// The extra key is read with this exact spelling; a sender using a different key
				// leaves the flag false, so the screen is treated as foreground and sync keeps
				// running.
				isInBackgroundMode = intent.getBooleanExtra("BackgroungMode", false);

				// Leaving the background only updates the flag here; sync is not restarted from
				// this receiver.
				if (isInBackgroundMode) {
					syncHandler.removeCallbacks(syncRunnable);
					cancelSHCThreadings(appSyncRequest);
					isFirstTimeSync = false;
				}
			}
		}
	}

	/**
	 * viewType uses VIEW_TYPE_HEADER (0), VIEW_TYPE_CONTENT (1) or VIEW_TYPE_VERSION (2) so the
	 * drawer adapter can pick a row layout.
	 */
	private class SideBarListItem {
		public static final int VIEW_TYPE_CONTENT = 1;
		public static final int VIEW_TYPE_HEADER = 0;
		public static final int VIEW_TYPE_VERSION = 2;
		public String itemText;
		public int viewType;

		public SideBarListItem(String itemText, int viewType) {
			this.itemText = itemText;
			this.viewType = viewType;
		}

		public String getItemText() {
			return itemText;
		}

		public void setItemText(String itemText) {
			this.itemText = itemText;
		}

		public int getViewType() {
			return viewType;
		}

		public void setViewType(int viewType) {
			this.viewType = viewType;
		}
	}

	/**
	 * Logout runs the user logout off the main thread; the drawer is closed first on the main
	 * thread so it is not left open while logout proceeds.
	 */
	private class LogOutClick extends SHCThreading<Void, Void, Void> {
		@Override
		public void onPreExecute() {
			mDrawerLayout.closeDrawers();
		}

		@Override
		public Void doInBackground(Void[] params) {
			utilities.userLogout(TabbedActivity.this, synchronizationPreferences);
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
		}
	}

	public static final String EXTENDED_BLUETOOTH_STATE_CHANGED_ACTION = "android.bluetooth.adapter.action.STATE_CHANGED";
	public LogOutClick logOutClick;
	public LoginUserSynchronizationTask loginUserSynchronizationTask;

	public CardView llRootCardView;
	private final int SERVER_TIME_NOT_OK = 3;
	private final Logger log = LoggerFactory.getLogger(TabbedActivity.class);
	private final Logger log_dataTransfer = LoggerFactory.getLogger("api_log");
	private String TAG = "TabbedActivity";

	/**
	 * One minute, written as 60 * 1000 = 60000 milliseconds.
	 */
	public static final long INTERVAL_MILLIS = 60 * 1000;
	private FragmentTransaction fragmentTransaction;
	Fragment frgTabbedActivity;
	GPSTracker gps;
	private EditText ed_Password;
	private AlertDialog alertDialog;
	private static AlertDialog scaleBatteryDialog;
	public static boolean checkAndStartSyncViaGDPR;
	public static boolean isFirstTimeSyncRequired;

	Toolbar toolbar;
	TextView tvFirstName;
	TextView tvLastName;
	TextView tvTitleInitial;
	Timer timer2;
	private int from = 0;
	public static boolean isFromOtherActivity = false;
	ImageView ivProfileImage;
	public DrawerLayout mDrawerLayout = null;
	public ActionBarDrawerToggle mDrawerToggle = null;
	private List<SideBarListItem> listItems = null;
	private SideBarListAdapter leftDrawerAdapter = null;
	private int currentFragmentPosition = 0;
	private SHCProgressDialog shcProgressDialog = null;
	/**
	 * This runs during field initialisation, before onCreate, so it holds whatever orientation the
	 * activity reports at construction time rather than the one set later.
	 */
	private int requestedOrientation = getRequestedOrientation();
	private PowerManager.WakeLock wakeLock = null;
	private boolean isStartScanCalled = false;
	private boolean isInBackgroundMode = false;

	private BroadcastReceiver mDataConnectivityChangeListener = null;
	private ApplicationStatusReceiver applicationStatusReceiver = new ApplicationStatusReceiver();
	private ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver();
	private BluetoothStateChangeReceiver bluetoothStateChangeReceiver = new BluetoothStateChangeReceiver();
	private ProgressDialogHideReceiver progressDialogHideReceiver = new ProgressDialogHideReceiver();
	private SharedPreferences scaleBatteriesSharedPreferences = null;
	private SHCSecurePreferences synchronizationPreferences = null;
	private boolean isFirstTime = false;
	public static boolean isFirstTimeSync = false;
	private boolean isCompleted = true;
	private boolean isGuestSyncCompleted = false;
	private int seconds = 10;

	private AppSyncRequest appSyncRequest;
	private SetProfilePictureTask setProfilePictureTask;
	private Handler syncHandler;
	private Runnable syncRunnable;
	public Runnable runnableHandlerEmailVerifcation;

	private MedicationDataListFragment mMedicationDataListFragment;
	private OverviewScreenNew mOverviewScreen;
	private RightOfAccessFragment mRightOfAccessFragment;
	private SettingsFragment mSettingsFragment;

	private GetDownloadOnlyTablesTask getDownloadOnlyTablesTask;
	private SHCProgressDialog shcProgressDialogSync = null;
	private NfcAdapter mNfcAdapter = null;
	private boolean isDrawerOpen = false;
	private float drawerOffset = 0;
	private SettingsDataHelper mSettingsDataHelper = null;
	private SharedPreferences sharedPreferences = null;
	private SharedPreferences sharedPrefAppUpdate = null;
	public long timeDiffInMills = 0;
	public Handler handler = null;
	private static boolean isDialogAlreadyOpen = false;
	public boolean needToForceSync = false;
	private boolean shouldCallAppUpgradeApi = true;
	public AppUpdateInfoDialog infoDialogAppUpdateAvailable = new AppUpdateInfoDialog();

	private boolean flagDrawer = false;
	private boolean isForWrongConsentCode;
	private String rateApplink = "";

	RelativeLayout llInitialImageView = null;
	private int insertedRecordsCounts = 0;
	private boolean isFirstTimeLiveWeight = true;
	private SharedPreferences sharedPreferencesAppUpgrade = null;
	PackageInfo info = null;

	/**
	 * Constant Value for keeping ApplicationStatusReceiver Action string
	 */
	public static String APPLICATION_STATUS_ACTION = "com.obbetia.connect.healthmanager.TabbedActivity.ApplicationStatusReceiver";

	Handler mHandler = new Handler();
	private ScaleMeasurement unKnownMeasurementFromLiveWeight = null;

	private CommonDataHelper commonDataHelper;
	private Utilities utilities;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initToolbar();

		// BleApi is only created on devices reporting Bluetooth LE; on others, and when creation
		// throws, mBleApi keeps its previous value and the screen still opens.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			try {

				mBleApi = BleApi.getInstance(this);
				mBleApi.setScaleDataTransferMode(0);

			} catch (BleNotEnableException e) {
				log.error("Ble feature is not enabled. : " + e.getMessage());

			} catch (BleNotSupportedException e) {
				log.error("Ble feature is not supported. : " + e.getMessage());

			}
		}

		initVariables();
		initClick();
		callSideDrawer(TabbedActivity.this, mDrawerLayout, toolbar);
		prepareLeftDrawerData();
		ListView leftDrawer = (ListView) findViewById(R.id.left_drawer);
		setProfilePictureTask = new SetProfilePictureTask();
		setProfilePictureTask.execute();
		leftDrawerAdapter = new SideBarListAdapter(this, R.layout.list_item_new_with_image, listItems);
		leftDrawer.setAdapter(leftDrawerAdapter);
		// Items are matched by their localized label text, so each branch depends on the drawer
		// being built from the same string resources; a label that matches no branch only closes
		// the drawer.
		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

				// Header and version rows may not be SideBarListItem instances; clicks on them are
				// ignored entirely.
				if (adapterView.getItemAtPosition(i) instanceof SideBarListItem) {
					String itemText = ((SideBarListItem) adapterView.getItemAtPosition(i)).getItemText();

					if (itemText.equals(getString(com.dalnenor.bleapi.R.string.Settings_lbl_UserSettings))) {
						clickMenuItemOpenPage(ProfileUpdateScreen.class);
					} else if (itemText.equals(getString(com.dalnenor.bleapi.R.string.menu_lbl_MyDevices))) {
						myDevicesClick();
					} else if (itemText.equals(getString(com.dalnenor.bleapi.R.string.menu_lbl_MyMedications))) {
						onMedicationClick();
					} else if (itemText.equals(getString(com.dalnenor.bleapi.R.string.action_settings))) {
						onSettingsClick();
					} else if (itemText.equals(getString(com.dalnenor.bleapi.R.string.menu_lbl_ExportData))) {
						com.obbetia.connect.healthmanager.core.util.Constants.IS_NEW_TASK = true;
						clickMenuItemOpenPage(Export.class);
					} else if (itemText.equals(getString(com.dalnenor.bleapi.R.string.menu_lbl_contact))) {
						clickMenuItemOpenPage(ContactActivity.class);
					} else if (itemText.equals(getString(com.dalnenor.bleapi.R.string.menu_lbl_rateApp))) {
						rateTheAppMenuItemClick();
					} else if (itemText.equals(getString(com.dalnenor.bleapi.R.string.menu_lbl_imprint))) {
						com.obbetia.connect.healthmanager.core.util.Constants.IS_NEW_TASK = true;
						clickMenuItemOpenPage(PrivacyPolicy.class);
					} else if (itemText.equals(getString(com.dalnenor.bleapi.R.string.menu_lbl_RightOfAccess))) {
						RightOfAccessClick();
					} else if (itemText.equals(getString(com.dalnenor.bleapi.R.string.menu_lbl_Privacy))) {
						com.obbetia.connect.healthmanager.core.util.Constants.IS_NEW_TASK = true;
						clickMenuItemOpenPage(TermsOfSales.class);
					} else if (itemText.equals(getString(com.dalnenor.bleapi.R.string.menu_lbl_disclaimer))) {
						com.obbetia.connect.healthmanager.core.util.Constants.IS_NEW_TASK = true;
						clickMenuItemOpenPage(Disclaimer.class);
					} else if (itemText.equals(getString(com.dalnenor.bleapi.R.string.menu_lbl_Consent))) {
						com.obbetia.connect.healthmanager.core.util.Constants.IS_NEW_TASK = true;
						consentClick();
					} else if (itemText.equals(getString(com.dalnenor.bleapi.R.string.lbl_Logout))) {
						logOutClick = new LogOutClick();
						logOutClick.execute();
					}

					// The options menu is rebuilt 100 ms later on the main looper, after the
					// chosen page or task has had a chance to start.
					Handler mainHandler = new Handler(Looper.getMainLooper());

					mainHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							invalidateOptionsMenu();
						}
					}, 100);

					mDrawerLayout.closeDrawers();
				}
			}
		};

		leftDrawer.setOnItemClickListener(onItemClickListener);
		changeLocale();

		// On recreation the fragment manager restores the overview fragment itself; adding it
		// again would stack a second copy in the container.
		if (savedInstanceState == null) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(com.dalnenor.bleapi.R.id.container, mOverviewScreen);
			fragmentTransaction.commit();
		}

		// When the previous sync has completed a fresh AppSyncRequest replaces any old one, which
		// is cancelled first so two never run at once; otherwise the pending synchronization is
		// resumed.
		syncRunnable = new Runnable() {
			@Override
			public void run() {
				if (isCompleted) {
					cancelSHCThreadings(appSyncRequest);
					appSyncRequest = new AppSyncRequest();
					appSyncRequest.execute();

				} else {
					executeSynchronization(false);
				}
			}
		};
		// Guest users only download the read-only tables; a failure is logged so it cannot stop
		// the activity from opening.
		if (Constants.IS_GUEST) {
			try {
				runSyncBackgroundForDownloadOnlyTables();
			} catch (Exception e) {
				log.error("onCreate() - ", e);
			}
		}

		mDataConnectivityChangeListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
					// A regained connection starts the guest sync until it has completed once; for
					// a signed-in user it triggers the server time check only when no first sync
					// has run yet and one is required.
					if (!noConnectivity && com.obbetia.connect.healthmanager.core.util.Constants.IS_GUEST && !isGuestSyncCompleted) {

						checkGuestUserSync(true);
					} else if (!noConnectivity && !com.obbetia.connect.healthmanager.core.util.Constants.IS_GUEST) {
						if (haveInternet()) {
							if (!isFirstTimeSync) {
								if (isFirstTimeSyncRequired) {
									callServerTimeCheckForSync();
								}
							}
						} else {
							// The broadcast reported a connection but internet is not reachable,
							// so scheduled and running syncs are stopped.
							syncHandler.removeCallbacks(syncRunnable);
							cancelSHCThreadings(appSyncRequest);
						}
					} else {
						// On loss of connectivity the first sync is marked as still required so it
						// runs when the network returns.
						isFirstTimeSync = false;
						isFirstTimeSyncRequired = true;
						Constants.isGuestUserSynchronizationCompleted = true;
					}
				}
			}
		};

		// Check devices has Bluetooth On and Off
		Utility.checkAddedBluetoothDevices();

		try {
			// Check the Rate this app condition
			if (Constants.isFirstTimeLaunch) {
				AppRater.rateApplication(TabbedActivity.this);
				Constants.isFirstTimeLaunch = false;
			}
		} catch (Exception e) {
			log.error(TAG + " :: onCreate() :: rateApplication", e);
		}

		startNotificationCheckService();

		// Each extra is removed once read so a recreation with the same intent does not repeat the
		// snackbar or the forced sync.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("From")) {
				from = extras.getInt("From");
				getIntent().removeExtra("From");
			}

			if (extras.containsKey("insertedRecordsCounts")) {
				insertedRecordsCounts = extras.getInt("insertedRecordsCounts");
				getIntent().removeExtra("insertedRecordsCounts");
				if(insertedRecordsCounts > 0) {
					showSnackbarOnDeviceTransmitsRecords(insertedRecordsCounts, Enumeration.SnackbarHelper.BloodPressureClass);
				}
			}

			if (extras.containsKey("needToForceSync")) {
				needToForceSync = extras.getBoolean("needToForceSync");
				getIntent().removeExtra("needToForceSync");
			}

			if (extras.containsKey("diffMills_EmailVerify")) {
				timeDiffInMills = extras.getLong("diffMills_EmailVerify", 0);
				getIntent().removeExtra("diffMills_EmailVerify");
			}
		}// end if(extras != null)

		if (!Constants.IS_GUEST) {
			setUserAutomaticSyncSettings();
		}

		if (needToForceSync) {

			if (haveInternet()) {

				// IS_MANUAL_SYNC_RUNNING is set before the task starts so a second request
				// arriving meanwhile sees a sync in progress.
				if (!Constants.BACKGROUND_SYNC && !Constants.IS_MANUAL_SYNC_RUNNING) {
					Constants.IS_MANUAL_SYNC_RUNNING = true;
					new ForceSyncTask().execute();
				} else {
					showError(getResources().getString(com.dalnenor.bleapi.R.string.Synchronization_Msg_AlreadyInProgress));
				}
			} else {
				showError(getResources().getString(com.dalnenor.bleapi.R.string.Warning_NoInternet));
			}
		}

		getMillsEmailVerificationDiff();

		// isInBackgroundMode is reset to false afterwards so the server time check is not repeated
		// for the same return from background.
		if (isInBackgroundMode){
			if(!Constants.IS_GUEST){
				if(haveInternet()){
					callServerTimeCheckForSync();
				}
			}
			isInBackgroundMode = false;
		}
		PackageManager manager = getPackageManager();
		try {
			info = manager.getPackageInfo(
					getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			log.error(TAG + "Unable to get packageinfo" + e);
		}

		// The application object keeps this activity so its lifecycle callbacks can reach it.
		ApplicationMgmt.setTabbedActivity(TabbedActivity.this);
	}

	private void checkNfcBLEStatus() {
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// NFC is asked for first; the Bluetooth path is only checked when the NFC prompt is not
		// shown. The "opened recently" flags keep each prompt from repeating.
		if (	mNfcAdapter != null && !mNfcAdapter.isEnabled() &&
				!com.obbetia.connect.healthmanager.core.util.Constants.isNfcOpenedRecently &&
				com.obbetia.connect.healthmanager.core.util.Constants.isNfcDevicesAdded
		) {
			showAlertDialog();
		} else if (com.obbetia.connect.healthmanager.core.util.Constants.isBluetoothDevicesAdded &&
				!com.obbetia.connect.healthmanager.core.util.Constants.isBluetoothOpenedRecently) {
			// From Android 12 the nearby-devices permission must be granted before Bluetooth can
			// be enabled, so it is requested first when missing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				if (isNearByDeviceStatus(TabbedActivity.this)) {
					log.debug("TabbedActivity:  onClick isNearByDeviceStatus permission on");
					isEnableBluetoothPermission(TabbedActivity.this);
				} else {
					log.debug("TabbedActivity:  onClick isNearByDeviceStatus ask permission");
					nearByDeviceRequestPermission(TabbedActivity.this);
				}
			} else {
				BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
				// A missing adapter is handled like a disabled one; the request result comes back
				// with code 1012.
				if ((bluetoothAdapter == null) || (!bluetoothAdapter.isEnabled())) {
					com.obbetia.connect.healthmanager.core.util.Constants.isBluetoothOpenedRecently = true;
					Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(intent, 1012);
				} else {
					// This always holds inside this branch, so the location service check runs
					// whenever Bluetooth is already on.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
						checkLocationService();
					}
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The drawer toggle icon must be synced after the activity restores its state, or it can
		// show the wrong open or closed state.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * BACKGROUND_SYNC is set before the guest sync starts so a forced sync in onCreate reports
	 * that a sync is already in progress.
	 */
	public void runSyncBackgroundForDownloadOnlyTables() {
		com.obbetia.connect.healthmanager.core.util.Constants.BACKGROUND_SYNC = true;
		// FirstTimeSynchronization defaults to true, so a device that has never synchronized is
		// treated as a first sync.
		isFirstTime = synchronizationPreferences.getBoolean("FirstTimeSynchronization", true);
		checkGuestUserSync(false);
	}

}
