/*
 * Runs the main dashboard screen: a toolbar and side drawer menu over a fragment container that
 * shows the overview, settings, medication or right-of-access page. BLE device events arrive on
 * the Otto bus, which the activity joins in onResume and leaves in onPause; they show one shared
 * progress dialog, hold a non-counted wake lock and stop or restart scanning. Registered users
 * sync through a chain: callServerTimeCheckForSync runs CheckServerTime, which runs
 * CheckSyncVersion; that starts LoginUserSynchronizationTask on a fresh login or else
 * checkUserSynchSettings, and executeSynchronization posts syncRunnable on syncHandler after
 * seconds, which starts AppSyncRequest. Guests instead download read-only tables through
 * GetDownloadOnlyTablesTask. Much state lives in static Constants and BleConstants flags shared
 * with other screens, and the isCompleted, seconds and isFirstTimeSync fields tie the sync steps
 * together.
 */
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
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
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
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import android.net.NetworkInfo;
import android.provider.Settings;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.dalnenor.bleapi.events.AS80DeviceConnectedSuccessfully;
import com.dalnenor.bleapi.events.AS80DeviceDisconnected;
import com.dalnenor.bleapi.events.ActivitySensorDataTransfered;
import com.cydezo.common.utility.extendedControls.SHCInformationDialog;
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks;
import com.cydezo.deviceClass.activity.ActivityFragmentNew;
import com.cydezo.deviceClass.bloodPressure.BloodPressureFragmentNew;
import com.cydezo.deviceClass.scale.WeightFragmentNew;
import com.cydezo.deviceClass.sleep.SleepFragmentNew;
import com.squareup.otto.Subscribe;
import java.util.ArrayList;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.UserDetails;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.BluetoothLeApi;
import com.dalnenor.bleapi.enums.ScaleCurrentOperation;
import com.dalnenor.bleapi.events.CheckAssignUserStatus;
import com.dalnenor.bleapi.events.GetUserList;
import com.dalnenor.bleapi.events.SBC53DeviceConnected;
import com.dalnenor.bleapi.events.SBM37DeviceConnected;
import com.dalnenor.bleapi.events.SBM67DeviceConnected;
import com.dalnenor.bleapi.events.ScaleBatteriesEmpty;
import com.dalnenor.bleapi.events.ScaleBatteriesLow;
import com.dalnenor.bleapi.events.UserNotFoundOnScale;
import com.cydezo.common.services.ApplicationStatusService;
import com.cydezo.common.services.NotificationCheckService;
import com.cydezo.common.utility.helperClass.AppUpdateServiceHelper;
import java.util.Calendar;
import android.app.NotificationManager;
import android.text.TextUtils;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.events.ReceivedMeasurement;
import com.dalnenor.bleapi.events.SBC53DeviceDisconnected;
import com.dalnenor.bleapi.events.SBF72DeviceDisconnected;
import com.dalnenor.bleapi.events.SBF73DeviceDisconnected;
import com.dalnenor.bleapi.events.SBM37DeviceDisconnected;
import com.dalnenor.bleapi.events.SBM67DeviceDisconnected;
import com.cydezo.common.utility.helperClass.callbacks.OverviewDataUpdateEvent;
import com.cydezo.common.utility.helperClass.callbacks.UpdateWeightLandscapeEvent;
import com.cydezo.healthcoach.scale.SBF72UserSettings;
import com.cydezo.healthcoach.scale.sbf73.SBF73UserSettings;
import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Toast;
import com.obbetia.connect.healthmanager.core.json.UserSynchronizationSettings;
import com.dalnenor.bleapi.events.BpDeviceBonded;
import com.dalnenor.bleapi.events.MeasurementInsert;
import com.dalnenor.bleapi.events.UnknownMeasurementReceived;
import com.cydezo.appLaunch.WelcomeScreenNew;
import com.cydezo.authentication.registration.EmailVerification;
import com.cydezo.common.legalInformation.DataPrivacyActivity;
import com.cydezo.settings.ActivityMyDevices;
import java.util.Arrays;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import com.dalnenor.bleapi.events.MeasurementReceived;
import com.dalnenor.bleapi.events.UnknownMeasurementsReceived;
import com.cydezo.common.utility.webService.ApiHelper;
import java.util.Date;
import com.obbetia.connect.healthmanager.core.json.GetValidateUserDetails;
import com.google.gson.Gson;
import com.cydezo.common.utility.webService.APIPreperationKt;
import java.util.TimerTask;

public class TabbedActivity extends BaseFragmentActivity implements Synchronization.SyncIntervalTime, ApplicationMgmt.LifeCycleCallback, View.OnClickListener {

	/**
	 * Registered for ACTION_SCREEN_OFF in onResume for every user and removed in onPause, so the
	 * shared progress dialog never stays up on a dark screen.
	 */
	private class ProgressDialogHideReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both isVisible and isAdded must hold before dismiss, so a dialog fragment that is
			// not attached to the manager is left alone.
			if ((shcProgressDialog != null) && (shcProgressDialog.isVisible() && shcProgressDialog.isAdded())) {
				shcProgressDialog.dismiss();
			}
		}
	}
	/**
	 * Registered for ACTION_SCREEN_OFF in onResume only for registered users. A screen-off is
	 * treated like going to the background: the repeating status alarm is cancelled and any
	 * pending or running sync pass is stopped.
	 */
	private class ScreenOffReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopApplicationStatusCheckService();
			isInBackgroundMode = true;
			if (isInBackgroundMode) {
				syncHandler.removeCallbacks(syncRunnable);
				cancelSHCThreadings(appSyncRequest);
				// Clearing isFirstTimeSync lets the connectivity listener start a fresh
				// server-time check on a later connectivity broadcast, since it only does so while
				// this flag is false and isFirstTimeSyncRequired is set.
				isFirstTimeSync = false;
			}
		}
	}
	/**
	 * Receives the app-internal APPLICATION_STATUS_ACTION broadcast, which onResume registers for
	 * registered users only.
	 */
	private class ApplicationStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(APPLICATION_STATUS_ACTION)) {
				// The extra key is spelled BackgroungMode and must match the sender exactly; a
				// missing extra reads as false. A false value only updates the flag and does not
				// restart sync by itself.
				isInBackgroundMode = intent.getBooleanExtra("BackgroungMode", false);

				if (isInBackgroundMode) {
					syncHandler.removeCallbacks(syncRunnable);
					cancelSHCThreadings(appSyncRequest);
					isFirstTimeSync = false;
				}
			}
		}
	}

	/**
	 * One row of the side drawer. viewType selects the text styling in SideBarListAdapter.getView,
	 * while the click handler in onCreate ignores it and matches rows by itemText.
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
	 * Logs the user out off the UI thread. It is started from the Logout drawer row and when a
	 * background sync reports an unverified device.
	 */
	private class LogOutClick extends SHCThreading<Void, Void, Void> {
		@Override
		public void onPreExecute() {
			// The drawer is closed on the UI thread before the background logout begins.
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
	/**
	 * Separate named logger that records the permission-result messages.
	 */
	private final Logger log_dataTransfer = LoggerFactory.getLogger("api_log");
	private String TAG = "TabbedActivity";

	public static final long INTERVAL_MILLIS = 60 * 1000;
	private FragmentTransaction fragmentTransaction;
	Fragment frgTabbedActivity;
	GPSTracker gps;
	private EditText ed_Password;
	private AlertDialog alertDialog;
	/**
	 * Static, so it refers to the most recent scale battery dialog across activity instances.
	 */
	private static AlertDialog scaleBatteryDialog;
	public static boolean checkAndStartSyncViaGDPR;
	public static boolean isFirstTimeSyncRequired;

	Toolbar toolbar;
	TextView tvFirstName;
	TextView tvLastName;
	TextView tvTitleInitial;
	Timer timer2;
	/**
	 * Read from the int extra From in onCreate, reset to 0 before a recreate-user screen is opened
	 * and passed on there as its From extra; AppSyncRequest also logs it.
	 */
	private int from = 0;
	public static boolean isFromOtherActivity = false;
	ImageView ivProfileImage;
	public DrawerLayout mDrawerLayout = null;
	public ActionBarDrawerToggle mDrawerToggle = null;
	private List<SideBarListItem> listItems = null;
	private SideBarListAdapter leftDrawerAdapter = null;
	/**
	 * Index of the page in the container as set by the click handlers: 0 for the overview, 1 for
	 * medication, 3 for settings; onBackPressed resets it to 0.
	 */
	private int currentFragmentPosition = 0;
	/**
	 * One dialog shared by the BLE event handlers and several tasks. Each user shows it only when
	 * it is neither visible nor added, so overlapping users share a single dialog and the first
	 * dismiss hides it for all of them.
	 */
	private SHCProgressDialog shcProgressDialog = null;
	/**
	 * Orientation saved by onAS80DeviceConnected just before it locks the screen to portrait, and
	 * put back when the AS80 transfer dialog is dismissed by the disconnect or transfer-finish
	 * handler.
	 */
	private int requestedOrientation = getRequestedOrientation();
	/**
	 * Created in initVariables as a non-reference-counted lock, so any number of acquire calls are
	 * undone by one release; the connect handlers may acquire it repeatedly and the matching
	 * disconnect or finish handler releases it once.
	 */
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Tracks whether scanning was restarted after an AS80 transfer, so the finish and disconnect
	 * handlers that both follow a transfer start scanning only once between them.
	 */
	private boolean isStartScanCalled = false;
	private boolean isInBackgroundMode = false;

	private BroadcastReceiver mDataConnectivityChangeListener = null;
	private ApplicationStatusReceiver applicationStatusReceiver = new ApplicationStatusReceiver();
	private ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver();
	private BluetoothStateChangeReceiver bluetoothStateChangeReceiver = new BluetoothStateChangeReceiver();
	private ProgressDialogHideReceiver progressDialogHideReceiver = new ProgressDialogHideReceiver();
	/**
	 * Written when the user confirms a scale battery dialog, to record that the message has been
	 * shown.
	 */
	private SharedPreferences scaleBatteriesSharedPreferences = null;
	/**
	 * Secure preferences set up in initVariables; they hold the FirstTimeSynchronization flag that
	 * the guest download reads and clears on success.
	 */
	private SHCSecurePreferences synchronizationPreferences = null;
	/**
	 * Copy of the FirstTimeSynchronization flag taken before a guest download; while true,
	 * GetDownloadOnlyTablesTask shows its progress dialog, and it is set false once that task ends
	 * with success or with an unsuccessful sync.
	 */
	private boolean isFirstTime = false;
	/**
	 * True once executeSynchronization has posted a sync run. The connectivity listener only
	 * starts a new server-time check while it is false, and each place that stops sync resets it.
	 */
	public static boolean isFirstTimeSync = false;
	/**
	 * False while an AppSyncRequest is inside its sync pass and true again when the pass ends.
	 * syncRunnable reads it to choose between starting a new request and only rescheduling itself.
	 */
	private boolean isCompleted = true;
	/**
	 * Set true as soon as a guest download is started with internet, so later connectivity
	 * broadcasts do not start a second download.
	 */
	private boolean isGuestSyncCompleted = false;
	/**
	 * Sync interval in seconds, 10 until a SyncTimeInterval value is read from the
	 * UserSyncSettings table. executeSynchronization turns it into a delay with seconds * 1000L,
	 * so 300 gives 300000 ms; the long multiply keeps large values from overflowing an int.
	 */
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
	/**
	 * Separate dialog for the first guest download, kept apart from shcProgressDialog so the two
	 * never dismiss each other.
	 */
	private SHCProgressDialog shcProgressDialogSync = null;
	private NfcAdapter mNfcAdapter = null;
	private boolean isDrawerOpen = false;
	private float drawerOffset = 0;
	private SettingsDataHelper mSettingsDataHelper = null;
	private SharedPreferences sharedPreferences = null;
	private SharedPreferences sharedPrefAppUpdate = null;
	/**
	 * Delay in milliseconds before the follow-up email verification check; it comes from the
	 * intent extra or from the first check's result.
	 */
	public long timeDiffInMills = 0;
	public Handler handler = null;
	/**
	 * Static guard so a second unknown-measurement assignment dialog is not opened on top of one
	 * that is showing.
	 */
	private static boolean isDialogAlreadyOpen = false;
	public boolean needToForceSync = false;
	private boolean shouldCallAppUpgradeApi = true;
	public AppUpdateInfoDialog infoDialogAppUpdateAvailable = new AppUpdateInfoDialog();

	/**
	 * True between onDrawerOpened and onDrawerClosed. onBackPressed closes the drawer while it is
	 * set, and the drawer callbacks use it to choose the card's corner radius.
	 */
	private boolean flagDrawer = false;
	/**
	 * Set once a PIN has been sent from the consent code dialog. If the scale rejects that PIN,
	 * wrongConsentCode sees the flag, shows the wrong-PIN message and clears it.
	 */
	private boolean isForWrongConsentCode;
	private String rateApplink = "";

	RelativeLayout llInitialImageView = null;
	private int insertedRecordsCounts = 0;
	private boolean isFirstTimeLiveWeight = true;
	private SharedPreferences sharedPreferencesAppUpgrade = null;
	/**
	 * Package info for the version row of the drawer; it stays null when the lookup in onCreate
	 * fails.
	 */
	PackageInfo info = null;

	/**
	 * Constant Value for keeping ApplicationStatusReceiver Action string
	 */
	public static String APPLICATION_STATUS_ACTION = "com.obbetia.connect.healthmanager.TabbedActivity.ApplicationStatusReceiver";

	/**
	 * Created with the no-argument constructor on the thread that builds the activity, normally
	 * the main thread; it delays BLE calls by 100 ms and brings the retry timer's ticks back onto
	 * that thread.
	 */
	Handler mHandler = new Handler();
	/**
	 * First unknown measurement taken in onUnknownMeasurementReceived;
	 * onAssignMeasurementFromTimestamp later deletes it from the scale by its measurement ID.
	 */
	private ScaleMeasurement unKnownMeasurementFromLiveWeight = null;

	private CommonDataHelper commonDataHelper;
	private Utilities utilities;

	/**
	 * Order matters here: the toolbar and views are found before the click and drawer setup that
	 * use them, the drawer list is filled before its adapter is built, and the overview fragment
	 * instance exists before it is added to the container.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initToolbar();

		// BLE setup runs only on devices with the LE feature. getInstance can throw when Bluetooth
		// is off or unsupported; mBleApi then stays null and onResume or
		// BluetoothStateChangeReceiver try again later.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			try {

				mBleApi = BleApi.getInstance(this);
				// Pages other than the overview set transfer mode 0, onHomeClick sets mode 2, and
				// onUnKnownMeasurementRecordFound only acts in mode 2.
				mBleApi.setScaleDataTransferMode(0);

			} catch (BleNotEnableException e) {
				log.error("Ble feature is not enabled. : " + e.getMessage());

			} catch (BleNotSupportedException e) {
				log.error("Ble feature is not supported. : " + e.getMessage());

			}
		}

		// initVariables finds the views and creates the handler, wake lock, preferences and
		// fragment instances that everything after it relies on.
		initVariables();
		initClick();
		callSideDrawer(TabbedActivity.this, mDrawerLayout, toolbar);
		prepareLeftDrawerData();
		ListView leftDrawer = (ListView) findViewById(R.id.left_drawer);
		// The profile picture is loaded off the main thread; onResume cancels and restarts this
		// task.
		setProfilePictureTask = new SetProfilePictureTask();
		setProfilePictureTask.execute();
		leftDrawerAdapter = new SideBarListAdapter(this, R.layout.list_item_new_with_image, listItems);
		leftDrawer.setAdapter(leftDrawerAdapter);
		// Rows are matched by their shown text against the same string resources used in
		// prepareLeftDrawerData, so two rows with equal text would both go to the first matching
		// branch. Header rows such as General match no branch and only close the drawer, while the
		// Logout row is styled as a header yet still matches.
		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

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
						// IS_NEW_TASK is set before opening the export and legal pages; the
						// consent and rate rows set it too.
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

					// The options menu is rebuilt 100 ms later on the main looper, after the new
					// page or transaction has been started, and the drawer is closed for every row
					// tapped.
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
		// changeLocale applies the saved language and refills the same list the adapter holds, so
		// the adapter shows the translated rows.
		changeLocale();

		// Only a fresh start adds the overview. After a restore the fragment manager re-adds the
		// saved fragments itself, and adding here as well would stack a second overview in the
		// container.
		if (savedInstanceState == null) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(com.dalnenor.bleapi.R.id.container, mOverviewScreen);
			fragmentTransaction.commit();
		} else if (getSupportFragmentManager().findFragmentById(com.dalnenor.bleapi.R.id.container) instanceof OverviewScreenNew) {
			// the restored overview is the one shown, so the results of the screens it opens go to it
			mOverviewScreen = (OverviewScreenNew) getSupportFragmentManager().findFragmentById(com.dalnenor.bleapi.R.id.container);
		}

		// Body of every scheduled sync run, posted on syncHandler by executeSynchronization.
		syncRunnable = new Runnable() {
			@Override
			public void run() {
				// When no sync pass is active, any older request is cancelled and a new
				// AppSyncRequest starts; while one is still running, the run is only posted again
				// after seconds.
				if (isCompleted) {
					cancelSHCThreadings(appSyncRequest);
					appSyncRequest = new AppSyncRequest();
					appSyncRequest.execute();

				} else {
					executeSynchronization(false);
				}
			}
		};
		// Guests get the download-only tables at once; errors are logged so the screen still
		// opens.
		if (Constants.IS_GUEST) {
			try {
				runSyncBackgroundForDownloadOnlyTables();
			} catch (Exception e) {
				log.error("onCreate() - ", e);
			}
		}

		// Reacts to CONNECTIVITY_ACTION broadcasts; onResume registers it and onPause removes it.
		// The system sends that broadcast as sticky, so each registration delivers the current
		// state at once and this logic runs on every resume.
		mDataConnectivityChangeListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
					// Three cases: a connected guest whose download has not started yet gets it
					// now; a connected registered user gets a server-time check when no run is
					// scheduled and isFirstTimeSyncRequired is set, or has sync stopped when
					// haveInternet finds no usable connection; every other case, including any
					// loss of connectivity, resets the flags so the next reconnect can start over.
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
							syncHandler.removeCallbacks(syncRunnable);
							cancelSHCThreadings(appSyncRequest);
						}
					} else {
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
				// The static flag is cleared after the first try, so a recreated activity does not
				// ask again while the process lives.
				Constants.isFirstTimeLaunch = false;
			}
		} catch (Exception e) {
			log.error(TAG + " :: onCreate() :: rateApplication", e);
		}

		startNotificationCheckService();

		// getExtras returns a copy of the extras, so each key can be removed from the intent right
		// after it is read while the copy is still used. Removing them stops a recreate, which
		// reuses the same intent, from applying them a second time.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("From")) {
				from = extras.getInt("From");
				getIntent().removeExtra("From");
			}

			if (extras.containsKey("insertedRecordsCounts")) {
				insertedRecordsCounts = extras.getInt("insertedRecordsCounts");
				getIntent().removeExtra("insertedRecordsCounts");
				// A positive record count shows a snackbar for the blood pressure class; a count
				// of 0 shows nothing.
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

		// The registered user's automatic sync choices are copied into Constants, where
		// callSyncUploadRequest reads them.
		if (!Constants.IS_GUEST) {
			setUserAutomaticSyncSettings();
		}

		// A forced sync runs only with internet and when neither a background nor a manual sync is
		// running. IS_MANUAL_SYNC_RUNNING is claimed here before the task starts and released in
		// ForceSyncTask.onPostExecute.
		if (needToForceSync) {

			if (haveInternet()) {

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

		// Starts the email verification check, which can send an unverified user back to the
		// welcome screen.
		getMillsEmailVerificationDiff();

		if (isInBackgroundMode){
			if(!Constants.IS_GUEST){
				if(haveInternet()){
					callServerTimeCheckForSync();
				}
			}
			isInBackgroundMode = false;
		}
		// Looked up for the version text of the drawer; a failure is only logged and leaves info
		// null.
		PackageManager manager = getPackageManager();
		try {
			info = manager.getPackageInfo(
					getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			log.error(TAG + "Unable to get packageinfo" + e);
		}

		// Registered with ApplicationMgmt until onDestroy clears it again.
		ApplicationMgmt.setTabbedActivity(TabbedActivity.this);
	}

	private void checkNfcBLEStatus() {
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (	mNfcAdapter != null && !mNfcAdapter.isEnabled() &&
				!com.obbetia.connect.healthmanager.core.util.Constants.isNfcOpenedRecently &&
				com.obbetia.connect.healthmanager.core.util.Constants.isNfcDevicesAdded
		) {
			showAlertDialog();
		} else if (com.obbetia.connect.healthmanager.core.util.Constants.isBluetoothDevicesAdded &&
				!com.obbetia.connect.healthmanager.core.util.Constants.isBluetoothOpenedRecently) {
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
				// A missing adapter is handled like a disabled one.
				if ((bluetoothAdapter == null) || (!bluetoothAdapter.isEnabled())) {
					com.obbetia.connect.healthmanager.core.util.Constants.isBluetoothOpenedRecently = true;
					Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(intent, RequestIdentifier.ENABLE_BLUETOOTH);
				} else {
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
		// Runs after the state restore so the toggle icon matches whether the drawer is open.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Marks a background sync and reads the first-time flag, which is true when it was never
	 * stored, before the guest download starts, because GetDownloadOnlyTablesTask decides on its
	 * dialog from isFirstTime.
	 */
	public void runSyncBackgroundForDownloadOnlyTables() {
		com.obbetia.connect.healthmanager.core.util.Constants.BACKGROUND_SYNC = true;
		isFirstTime = synchronizationPreferences.getBoolean("FirstTimeSynchronization", true);
		checkGuestUserSync(false);
	}


    /**
     * Undoes what onResume set up: bus registration, receivers, the wake lock and the shared
     * dialog.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Constants.isEditModeChanged = false;
         BleApi.unRegisterForNotifications(TabbedActivity.this);
        // The connectivity listener is registered in every onResume, so it is removed here without
        // a try block.
        if (mDataConnectivityChangeListener != null)
            unregisterReceiver(mDataConnectivityChangeListener);
        // The status and screen-off receivers are only registered for registered users; the empty
        // catch blocks absorb the IllegalArgumentException that unregisterReceiver throws for a
        // receiver that is not registered.
        if (!Constants.IS_GUEST) {
            if (applicationStatusReceiver != null) {
                try {
                    unregisterReceiver(applicationStatusReceiver);
                } catch (Exception e) {
                }
            }
            if (screenOffReceiver != null) {
                try {
                    unregisterReceiver(screenOffReceiver);
                } catch (Exception e) {
                }
            }
        }
        if (progressDialogHideReceiver != null) {
            try {
                unregisterReceiver(progressDialogHideReceiver);
            } catch (Exception e) {
            }
        }

        // Releasing here lets the screen sleep again if a device transfer was cut off by leaving
        // the screen.
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        if (shcProgressDialog != null) {
            if (shcProgressDialog.isVisible() && shcProgressDialog.isAdded()) {
                shcProgressDialog.dismiss();
            }
        }
    }

    /**
     * Checks the server time before synchronizing.
     */
    public void callServerTimeCheckForSync() {
        // CheckServerTime warns about a clock difference and then always runs CheckSyncVersion,
        // which decides which sync to start.
        CheckServerTime serverSyncTimeChecker = new CheckServerTime();
        serverSyncTimeChecker.execute();
    }

    /**
     * Asks the user to turn NFC on. isNfcOpenedRecently is set before the dialog shows, so callers
     * that check it do not ask again.
     */
    private void showAlertDialog() {
        Constants.isNfcOpenedRecently = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(getResources().getString(com.dalnenor.bleapi.R.string.Alert_Header));
        builder.setMessage(getString(com.dalnenor.bleapi.R.string.turn_on_NFC));
        builder.setPositiveButton(com.dalnenor.bleapi.R.string.btn_Yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                        // onActivityResult tells this result apart from the Bluetooth enable
                        // result by the request code.
                        startActivityForResult(intent, RequestIdentifier.ENABLE_NFC);
                        // alertDialog refers to this dialog when the button is pressed, because it
                        // is assigned before show is called.
                        alertDialog.dismiss();
                    }
                });

        // Declining NFC moves on to the Bluetooth prompt: on API 31 and up the nearby-devices
        // permission is checked or requested, below that a missing or disabled adapter is asked to
        // turn on, and an enabled one leads to the location service check.
        builder.setNegativeButton(com.dalnenor.bleapi.R.string.btn_No,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        if (Constants.isBluetoothDevicesAdded && !Constants.isBluetoothOpenedRecently) {
                            if (Build.VERSION.SDK_INT >= 31) {
                                if (isNearByDeviceStatus(TabbedActivity.this)) {
                                    log.debug("TabbedActivity:  onClick isNearByDeviceStatus permission on");
                                    isEnableBluetoothPermission(TabbedActivity.this);
                                } else {
                                    log.debug("TabbedActivity:  onClick isNearByDeviceStatus ask permission");
                                    nearByDeviceRequestPermission(TabbedActivity.this);
                                }
                            } else {

                                BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                                    Constants.isBluetoothOpenedRecently = true;
                                    Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    startActivityForResult(btIntent, RequestIdentifier.ENABLE_BLUETOOTH);
                                } else {
                                    if (Build.VERSION.SDK_INT < 31)
                                        checkLocationService();
                                }
                            }
                        }
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows a one-button information dialog whose callbacks do nothing, so it only informs the
     * user.
     */
    private void showError(String message) {
        SHCInformationDialog shcInformationDialog = new SHCInformationDialog();
        shcInformationDialog.showInformationSingleButtonDialog(TabbedActivity.this,
                getResources().getString(com.dalnenor.bleapi.R.string.Alert_Header),
                message, false, getResources().getString(com.dalnenor.resourceslibrary.R.string.lbl_OK),
                new DialogClickCallBacks() {
                    @Override
                    public void clickDialogButtonYes() {
                    }

                    @Override
                    public void clickDialogButtonCancel() {
                    }
                });
    }

    /**
     * This method checks the user's sync settings. If auto sync is on and an
     * allowed connection is available, synchronization is executed; otherwise
     * the sync timer is cancelled.
     */
    public void checkUserSynchSettings() {
        // Only runs with internet; without it nothing is scheduled or cancelled.
        if (haveInternet()) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // The user id is placed straight into the SQL text, and only the first row is used.
            Cursor cursorUserSync_Setting = db.rawQuery(
                    "SELECT * FROM UserSyncSettings WHERE UserId=" + Constants.USER_ID, null);
            if (cursorUserSync_Setting.getCount() > 0) {
                if (cursorUserSync_Setting.moveToFirst()) {
                    int isAutoSync = cursorUserSync_Setting.getInt(cursorUserSync_Setting
                            .getColumnIndex("IsAutoSync"));
                    // With IsAutoSync off nothing happens here, so an already scheduled run is
                    // left as it is.
                    if (isAutoSync > 0) {
                        int wireless = cursorUserSync_Setting.getInt(cursorUserSync_Setting
                                .getColumnIndex("Wireless"));
                        int mobileData = cursorUserSync_Setting.getInt(cursorUserSync_Setting
                                .getColumnIndex("MobileDataConnection"));
                        // The connection must match a network type the user allowed. Example:
                        // Wireless 1, MobileDataConnection 0 and a phone on mobile data only give
                        // false, so sync is cancelled and isFirstTimeSync is reset.
                        if ((wireless > 0 && haveWifi())
                                || (mobileData > 0 && haveMobileDataConnection())) {
                            // the sync time interval is taken from the user's settings
                            seconds = cursorUserSync_Setting.getInt(cursorUserSync_Setting
                                    .getColumnIndex("SyncTimeInterval"));
                            log.debug(TAG + "checkUserSynchSettings : BEFORE runSyncBackground() called");
                            // Passing true posts the first run with no delay; later runs use the
                            // interval just read.
                            executeSynchronization(true);
                        } else {
                            cancelSyncTimerTask("checkUserSynchSettings");
                            TabbedActivity.isFirstTimeSync = false;
                        }
                    }
                }

            }
            // Cursor and database are closed after every branch of the settings check.
            cursorUserSync_Setting.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * This method is called whenever the Login to the API complete.
     */
    @Override
    public void onLoginToAPICompleted() {
        // Schedules the next run after the stored interval rather than at once.
        log.debug(TAG + " onLoginToAPICompleted() called");
        executeSynchronization(false);
    }

    /**
     * checking the internet connection via mobile broadband network
     */
    private boolean haveMobileDataConnection() {

        // Uses the per-type NetworkInfo lookup for mobile networks; a missing entry counts as not
        // connected.
        boolean mobileDataEnabled = false; // Assume disabled
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null && networkInfo.isConnected()) {
            mobileDataEnabled = true;
        }
        return mobileDataEnabled;
    }

    /**
     * checking the internet connection via the wifi network.
     */
    private boolean haveWifi() {
        // Same lookup for Wi-Fi; a missing entry counts as not connected.
        boolean wifiDataEnabled = false; // Assume disabled
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected()) {
            wifiDataEnabled = true;
        }
        return wifiDataEnabled;
    }

    /**
     * Otto calls a subscriber on the thread that posted the event, so all UI work is moved onto
     * the main thread.
     */
    @Subscribe
    public void onAS80DeviceConnected(AS80DeviceConnectedSuccessfully connected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shcProgressDialog == null) {
                    shcProgressDialog = new SHCProgressDialog();
                }
                // Shown only when not already on screen, because the same dialog object may
                // already be up for another device.
                if (!shcProgressDialog.isVisible() && !shcProgressDialog.isAdded()) {
                    shcProgressDialog.setMessage(getString(com.dalnenor.bleapi.R.string.BM85_DataTransfer));
                    shcProgressDialog.setCancelable(false);
                    shcProgressDialog.show(getSupportFragmentManager(), TAG, true);
                }

                // Locking orientation so that it is not changed while complete data has been received.
                requestedOrientation = getRequestedOrientation();
                // Portrait is forced until the disconnect or transfer-finish handler dismisses the
                // dialog and restores the orientation saved just before.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                if (wakeLock != null) {
                    //wake lock will hold device to its screen in order to make sure that it won't go to sleep when data transfer from device is going on
                    wakeLock.acquire();
                }

                // Stops sacnning of devices which are running in background
                isStartScanCalled = false;
                // isStartScanCalled was cleared just above, so whichever of the transfer-finish or
                // disconnect handlers comes first restarts scanning.
                if (mBleApi != null) {
                    mBleApi.stopScanning();
                }
            }
        });
    }

    @Subscribe
    public void onAS80DeviceDisconnected(AS80DeviceDisconnected disconnected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Orientation and wake lock are restored only while the dialog is still showing;
                // if onAS80DataTransferFinish dismissed it first, that handler already did both.
                if (shcProgressDialog != null) {
                    if (shcProgressDialog.isVisible() && shcProgressDialog.isAdded()) {
                        shcProgressDialog.dismiss();

                        //Unlockes orientation so that screen can change its orientation

                        setRequestedOrientation(requestedOrientation);

                        if (wakeLock != null) {
                            if (wakeLock.isHeld()) {
                                wakeLock.release();
                            }
                        }
                    }
                }
                // Resumes sacnning of devices which are running in background
                if (!isStartScanCalled && mBleApi != null) {
                    // Disconnect starts scanning without setting isStartScanCalled. Trace: connect
                    // clears it, finish sees false, sets it and scans, and the later disconnect
                    // sees true and skips; a disconnect with no finish before it scans here.
                    mBleApi.startScanning();
                }
            }
        });
    }

    /**
     * Shows the overview, reusing one instance. Only when it is not already in the container does
     * it switch the scale transfer mode to 2, force a BLE disconnect and replace the page, with no
     * back stack entry.
     */
    public void onHomeClick() {
        currentFragmentPosition = SideBarListItem.VIEW_TYPE_HEADER;
        if (mOverviewScreen == null)
            mOverviewScreen = new OverviewScreenNew();
        if (!mOverviewScreen.isAdded()) {

            if (mBleApi != null) {
                mBleApi.setScaleDataTransferMode(2);
                mBleApi.forceDisconnect();
            }
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, mOverviewScreen);
            fragmentTransaction.commit();
        }

    }

    /**
     * Same page switch as onHomeClick, but the BLE connection and transfer mode are left
     * untouched; onResume uses it for the activity, blood pressure and tab navigation flags.
     */
    public void onHomeClickForActivityAndBP() {
        currentFragmentPosition = SideBarListItem.VIEW_TYPE_HEADER;
        if (mOverviewScreen == null)
            mOverviewScreen = new OverviewScreenNew();
        if (!mOverviewScreen.isAdded()) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, mOverviewScreen);
            fragmentTransaction.commit();
        }
    }

    /**
     * Settings goes on the back stack under its own name so back returns from it; any BLE
     * connection is dropped first with transfer mode 0.
     */
    public void onSettingsClick() {
        currentFragmentPosition = 3;
        if (mSettingsFragment == null)
            mSettingsFragment = new SettingsFragment();
        if (!mSettingsFragment.isAdded()) {
            if (mBleApi != null) {
                mBleApi.setScaleDataTransferMode(0);
                mBleApi.forceDisconnect();
            }

            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, mSettingsFragment);
            fragmentTransaction.addToBackStack("SettingsFragment");
            fragmentTransaction.commit();
        }
        Utility.setLeftDrawer(this, 1);
    }

    /**
     * Same pattern as settings, with position 1 and its own back stack name.
     */
    public void onMedicationClick() {
        currentFragmentPosition = 1;
        if (mMedicationDataListFragment == null)
            mMedicationDataListFragment = new MedicationDataListFragment();
        if (!mMedicationDataListFragment.isAdded()) {
            if (mBleApi == null) {
            } else {
                mBleApi.setScaleDataTransferMode(0);
                mBleApi.forceDisconnect();

            }
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, mMedicationDataListFragment);
            fragmentTransaction.addToBackStack("MedicationDataListFragment");
            fragmentTransaction.commit();
        }
        Utility.setLeftDrawer(this, 1);
    }

    /**
     * Applies Constants.LANGUAGE together with the locale's separator and meridian strings, then
     * rebuilds the drawer labels in the new language.
     */
    private void changeLocale() {
        com.obbetia.connect.healthmanager.helperclasses.Constants.SHC_LOCALE.setLocale(Constants.LANGUAGE, this,
                com.obbetia.connect.healthmanager.core.util.Utilities.getSeparator(this),
                com.obbetia.connect.healthmanager.core.util.Utilities.getStringMeridian(this));
        prepareLeftDrawerData();
    }

    /**
     * Refills the one list the adapter holds instead of replacing it, so notifyDataSetChanged is
     * enough to show new labels. Registered users get 17 rows and guests 15, since Right of Access
     * and Consent are left out.
     */
    private void prepareLeftDrawerData() {
        if (listItems == null)
            listItems = new ArrayList<>();
        listItems.clear();
        listItems.add(new SideBarListItem(getString(com.dalnenor.bleapi.R.string.menu_header_General), SideBarListItem.VIEW_TYPE_HEADER));
        listItems.add(new SideBarListItem(getString(com.dalnenor.bleapi.R.string.Settings_lbl_UserSettings), SideBarListItem.VIEW_TYPE_CONTENT));
        listItems.add(new SideBarListItem(getString(com.dalnenor.bleapi.R.string.menu_lbl_MyDevices), SideBarListItem.VIEW_TYPE_CONTENT));
        listItems.add(new SideBarListItem(getString(com.dalnenor.bleapi.R.string.menu_lbl_MyMedications), SideBarListItem.VIEW_TYPE_CONTENT));
        listItems.add(new SideBarListItem(getString(com.dalnenor.bleapi.R.string.action_settings), SideBarListItem.VIEW_TYPE_CONTENT));
        listItems.add(new SideBarListItem(getString(com.dalnenor.bleapi.R.string.menu_lbl_ExportData), SideBarListItem.VIEW_TYPE_CONTENT));

        listItems.add(new SideBarListItem(getString(com.dalnenor.bleapi.R.string.menu_header_Help), SideBarListItem.VIEW_TYPE_HEADER));
        listItems.add(new SideBarListItem(getString(com.dalnenor.bleapi.R.string.menu_lbl_contact), SideBarListItem.VIEW_TYPE_CONTENT));
        listItems.add(new SideBarListItem(getString(com.dalnenor.bleapi.R.string.menu_lbl_rateApp), SideBarListItem.VIEW_TYPE_CONTENT));
        listItems.add(new SideBarListItem(getString(com.dalnenor.bleapi.R.string.menu_header_Legal), SideBarListItem.VIEW_TYPE_HEADER));
        listItems.add(new SideBarListItem(getString(com.dalnenor.bleapi.R.string.menu_lbl_imprint), SideBarListItem.VIEW_TYPE_CONTENT));
        if (!Constants.IS_GUEST) {
            listItems.add(new SideBarListItem(getString(com.dalnenor.bleapi.R.string.menu_lbl_RightOfAccess), SideBarListItem.VIEW_TYPE_CONTENT));
        }
        listItems.add(new SideBarListItem(getString(com.dalnenor.bleapi.R.string.menu_lbl_Privacy), SideBarListItem.VIEW_TYPE_CONTENT));
        listItems.add(new SideBarListItem(getString(com.dalnenor.bleapi.R.string.menu_lbl_disclaimer), SideBarListItem.VIEW_TYPE_CONTENT));
        if (!Constants.IS_GUEST)
            listItems.add(new SideBarListItem(getString(com.dalnenor.bleapi.R.string.menu_lbl_Consent), SideBarListItem.VIEW_TYPE_CONTENT));

        // Logout is typed as a header so it gets bold header styling, but the click handler still
        // acts on it.
        listItems.add(new SideBarListItem(getString(com.dalnenor.bleapi.R.string.lbl_Logout), SideBarListItem.VIEW_TYPE_HEADER));

        // The raw resource text is stored here; getView formats the version name into it.
        listItems.add(new SideBarListItem(getString(com.dalnenor.bleapi.R.string.healthCoach_Version), SideBarListItem.VIEW_TYPE_VERSION));

    }

    /**
     * Returns the container to the overview when a secondary page is showing. The first check uses
     * the kept fragment instances and the overview's own screen flags; otherwise the first
     * matching fragment in the manager's list decides. Every replace goes on the back stack under
     * the name SettingsFragment, and if nothing matches the container is left as it is.
     */
    private void clearBackStack() {
        if (mRightOfAccessFragment.isAdded() || mMedicationDataListFragment.isAdded() || mOverviewScreen.isWeightScreenVisible() || mOverviewScreen.isBloodPressureScreenVisible() || mOverviewScreen.isActivityScreenVisible() || mOverviewScreen.isSleepScreenVisible()) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, mOverviewScreen);
            fragmentTransaction.addToBackStack("SettingsFragment");
            fragmentTransaction.commit();
            return;
        }
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof SettingsFragment) {
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, mOverviewScreen);
                fragmentTransaction.addToBackStack("SettingsFragment");
                fragmentTransaction.commit();

                break;
            } else if (fragment instanceof RightOfAccessFragment || fragment instanceof MedicationDataListFragment) {
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, mOverviewScreen);
                fragmentTransaction.addToBackStack("SettingsFragment");
                fragmentTransaction.commit();
                break;
            } else if (fragment instanceof WeightFragmentNew || fragment instanceof BloodPressureFragmentNew || fragment instanceof ActivityFragmentNew || fragment instanceof SleepFragmentNew) {
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, mOverviewScreen);
                fragmentTransaction.addToBackStack("SettingsFragment");
                fragmentTransaction.commit();
                break;
            }
        }
    }

    /**
     * Checked in order: an open drawer closes; a secondary page returns to the overview; an
     * overview in edit mode leaves edit mode and saves; otherwise the whole task finishes. The
     * drawer lock is reset in every case.
     */
    @Override
    public void onBackPressed() {
        if (flagDrawer) {
            mDrawerLayout.closeDrawers();
        } else if (!mOverviewScreen.isAdded()) {
            // If an OverviewScreenNew other than the kept instance is among the fragments, for
            // example a restored one, finishAffinity ends the task.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof OverviewScreenNew) {
                    finishAffinity();
                    break;
                }
            }
            clearBackStack();
            currentFragmentPosition = 0;
            isDrawerOpen = false;

            // The menu refresh waits 200 ms so it runs after the fragment transaction.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    invalidateOptionsMenu();
                }
            }, 200);
        } else if (Constants.isEditModeChanged) {
            // Leaving edit mode clears the flag, tells the overview and saves its preferences.
            Constants.isEditModeChanged = false;
            mOverviewScreen.isInEditMode(Constants.isEditModeChanged);
            if (!Constants.isEditModeChanged)
                mOverviewScreen.savePreferences();
        } else {
            finishAffinity();
        }
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

    }

    /**
     * Ends an AS80 transfer: the same dialog, orientation and wake lock cleanup as the disconnect
     * handler, then a tracker snackbar with a count of 1.
     */
    @Subscribe
    public void onAS80DataTransferFinish(ActivitySensorDataTransfered dataTransfered) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shcProgressDialog != null) {
                    if (shcProgressDialog.isVisible() && shcProgressDialog.isAdded()) {
                        shcProgressDialog.dismiss();
                        //Unlockes orientation so that screen can change its orientation
                        setRequestedOrientation(requestedOrientation);
                        if (wakeLock != null) {
                            if (wakeLock.isHeld()) {
                                wakeLock.release();
                            }
                        }
                    }
                }
                showSnackbarOnDeviceTransmitsRecords(1, Enumeration.SnackbarHelper.TrackerClass);
                // Resumes sacnning of devices which are running in background
                if (!isStartScanCalled && mBleApi != null) {
                    // Setting the flag keeps the disconnect that follows from starting a second
                    // scan.
                    isStartScanCalled = true;
                    mBleApi.startScanning();
                }
            }
        });
    }

	/**
	 * Restores what onPause removed, acts on navigation flags from other screens, then refreshes
	 * the drawer header and checks for app updates.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// The BLE API is created here only if onCreate could not; an existing instance is left as
		// it is.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			try {
				if (mBleApi == null) {
					mBleApi = BleApi.getInstance(this);
                    mBleApi.setScaleDataTransferMode(0);
					// Scanning starts unless all three connected flags are set.
					if (!BluetoothLeApi.isSBF72Connected || !BluetoothLeApi.isSBF73Connected || !BleConstants.mIsDeviceConnected) {
						mBleApi.startScanning();
					}
				}

			} catch (BleNotEnableException e) {
				log.error("Ble feature is not enabled." + e.getMessage());
			} catch (BleNotSupportedException e) {
				log.error("Ble feature is not supported." + e.getMessage());
			}
		}

        // Registered on every resume and removed on every pause.
        if (mDataConnectivityChangeListener != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mDataConnectivityChangeListener, intentFilter);
        }

		// isGotoScale, isGotoActivity and isGotoBloodPressure are read but not cleared here;
		// isGotoTabActivity is cleared, so it acts once.
		if(Constants.isGotoScale){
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

        // Joins the event bus after the page switches; onPause leaves it.
        BleApi.registerForNotifications(this);

		// After a language change the labels are rebuilt in place and the adapter is notified.
		if (Constants.IS_LANGUAGE) {
			prepareLeftDrawerData();
			leftDrawerAdapter.notifyDataSetChanged();
		}

		// Registered users get the repeating status alarm and the status and screen-off receivers;
		// onPause removes the receivers again.
		if (!Constants.IS_GUEST) {
			startApplicationStatusCheckService();

            if (applicationStatusReceiver != null) {
                applicationStatusReceiver = new ApplicationStatusReceiver();
                IntentFilter filter = new IntentFilter(APPLICATION_STATUS_ACTION);
                // From API 33 the app-internal action is registered as not exported, so only this
                // app can deliver it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(applicationStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(applicationStatusReceiver, filter);
                }
            }

			if (screenOffReceiver != null) {
				IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
				registerReceiver(screenOffReceiver, filter);
			}
		}

		// Registered for every user, so the shared dialog also closes on screen-off for guests.
		if (progressDialogHideReceiver != null) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			registerReceiver(progressDialogHideReceiver, filter);
		}

        invalidateOptionsMenu();

		// Name and picture are refreshed on each resume because the profile screen may have
		// changed them; the older picture task is cancelled first so two loads do not race to set
		// the image.
		setFirstNameLastName();
        destroyAsyncTask(setProfilePictureTask);
		setProfilePictureTask = new SetProfilePictureTask();
		setProfilePictureTask.execute();

        BleConstants.isBloodPressureDataTransferCompletedAndDisConnect = false;

		// The update check runs with internet while the stored flag allows it; a missing flag
		// counts as true.
		if (haveInternet() && sharedPrefAppUpdate.getBoolean("KEY_APP_UPDATE_AVAILABLE", true)) {
			new AppUpdateServiceHelper(this);
		} else {
			log.debug(TAG + "onResume: App update process exited due to an unsatisfied condition");
		}
	}

    /**
     * Names come from static Constants; any exception is logged so resume carries on.
     */
    private void setFirstNameLastName() {
        try {
			tvFirstName.setText(Constants.FIRST_NAME);
			tvLastName.setText(Constants.LAST_NAME);
        } catch (Exception ex) {
            log.error("setFirstNameLastName :", ex);
        }
    }

	private void setProfileImageInitials() {
        UserDetails userDetails = UserDataHelper.getCurrentUserDetails(Constants.USER_ID);

		String profilePic = CommonDataHelper.getUserProfilePicbyUserId(Constants.USER_ID);
		if (profilePic != null && !profilePic.isEmpty()) {
			Bitmap inBitmap = new Utilities().stringToBitMap(profilePic);

			ivProfileImage.setImageBitmap(inBitmap);
			tvTitleInitial.setVisibility(View.GONE);
			ivProfileImage.setVisibility(View.VISIBLE);
		} else {
			ivProfileImage.setVisibility(View.GONE);
			tvTitleInitial.setVisibility(View.VISIBLE);

            if (userDetails.getFirstName() != null && userDetails.getLastName() != null
                    && !userDetails.getLastName().equals("") && !userDetails.getFirstName().equals("")) {
                tvTitleInitial.setVisibility(View.VISIBLE);
                String FirstName = userDetails.getFirstName().substring(0, 1).toUpperCase();
                String LastName = userDetails.getLastName().substring(0, 1).toUpperCase();
                tvTitleInitial.setText(FirstName + LastName);
            } else {
				llInitialImageView.setVisibility(View.VISIBLE);
				ivProfileImage.setVisibility(View.GONE);
				tvTitleInitial.setVisibility(View.GONE);
            }
		}
	}

	/**
	 * SBM67, SBM37 and SBC53 connects show the shared transfer dialog and keep the screen on,
	 * without the orientation lock the AS80 handler adds; their transfer-finish handlers undo
	 * this.
	 */
	@Subscribe
	public void onSBM67DeviceConnected(final SBM67DeviceConnected event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (shcProgressDialog == null) {
						shcProgressDialog = new SHCProgressDialog();
					}

					if (!shcProgressDialog.isVisible() && !shcProgressDialog.isAdded()) {
						shcProgressDialog.setMessage(getString(com.dalnenor.bleapi.R.string.BM85_DataTransfer));
						shcProgressDialog.setCancelable(false);
						shcProgressDialog.show(getSupportFragmentManager(), TAG, true);
					}

					if (wakeLock != null) {
						wakeLock.acquire();
					}

				} catch (Exception e) {
					log.error(TAG + " onSBM67DeviceConnected - error:" + e.getMessage());
				}
			}
		});

	}

	/**
	 * Same as the SBM67 handler, without the try block.
	 */
	@Subscribe
	public void onSBM37DeviceConnected(final SBM37DeviceConnected event) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (shcProgressDialog == null) {
					shcProgressDialog = new SHCProgressDialog();
				}

				if (!shcProgressDialog.isVisible() && !shcProgressDialog.isAdded()) {
					shcProgressDialog.setMessage(getString(com.dalnenor.bleapi.R.string.BM85_DataTransfer));
					shcProgressDialog.setCancelable(false);
					shcProgressDialog.show(getSupportFragmentManager(), TAG, true);
				}

				if (wakeLock != null) {
					wakeLock.acquire();
				}
			}
		});
	}

	/**
	 * Same as the SBM37 handler, for the SBC53 device.
	 */
	@Subscribe
	public void onSBC53DeviceConnected(final SBC53DeviceConnected event) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (shcProgressDialog == null) {
					shcProgressDialog = new SHCProgressDialog();
				}

				if (!shcProgressDialog.isVisible() && !shcProgressDialog.isAdded()) {
					shcProgressDialog.setMessage(getString(com.dalnenor.bleapi.R.string.BM85_DataTransfer));
					shcProgressDialog.setCancelable(false);
					shcProgressDialog.show(getSupportFragmentManager(), TAG, true);
				}

				if (wakeLock != null) {
					wakeLock.acquire();
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// AUTOMATIC_SYNC is the only request code whose result needs RESULT_OK. Below Android 12
		// (API 31) location services are checked again, because BLE scanning depends on them on
		// those versions.
		if (resultCode == RESULT_OK && requestCode == RequestIdentifier.AUTOMATIC_SYNC) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
				checkLocationService();
			}

			// Without data the BACKGROUND_SYNC flag keeps its value.
			if (data != null) {
				boolean isAutoSync = data.getBooleanExtra("AutoSyncStatus", false);
				Log.i(TAG, "AutoSyncStatus : " + isAutoSync);
				if (isAutoSync) {
					// Turning automatic sync on starts the server-time check at once.
					Constants.BACKGROUND_SYNC = true;
					callServerTimeCheckForSync();
				} else {
					Constants.BACKGROUND_SYNC = false;
				}
			}
		} else if (requestCode == RequestIdentifier.CHANGE_PASSWORD) {
			// Do Nothing
		} else if (requestCode == RequestIdentifier.ENABLE_BLUETOOTH) {
			// Any result of the enable request, granted or not, marks Bluetooth as asked recently
			// so the prompt is not repeated.
			Constants.isBluetoothOpenedRecently = true;
		} else if (requestCode == RequestIdentifier.ENABLE_NFC) {
			Constants.isNfcOpenedRecently = true;
		} else if (requestCode != RequestIdentifier.MEDICATION_ADD_RECORD && requestCode != RequestIdentifier.MEDICATION_UPDATE_RECORD) {
			// Remaining codes go to the overview, except the medication add and update codes. An
			// AUTOMATIC_SYNC result without RESULT_OK skips the first branch and is tested against
			// these later ones.
			mOverviewScreen.onActivityResult(requestCode, resultCode, data);
		}

		// Forward the result once to the fragment that started the request
		if (frgTabbedActivity != null) {
			frgTabbedActivity.onActivityResult(requestCode, resultCode, data);
			frgTabbedActivity = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the unregister in onDestroy rather than in onStop.
		if (bluetoothStateChangeReceiver != null) {
			IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
			registerReceiver(bluetoothStateChangeReceiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels the tasks still referenced and the CheckSyncVersion retry timer, so they do not
		// run against a destroyed activity.
		destroyAsyncTask(loginUserSynchronizationTask, getDownloadOnlyTablesTask, setProfilePictureTask);
		if (timer2 != null) {
			timer2.cancel();
		}
		super.onDestroy();
		if (log != null) {
			log.error("Application Close");
		}
		if (bluetoothStateChangeReceiver != null) {
			try {
				unregisterReceiver(bluetoothStateChangeReceiver);
			} catch (Exception e) {
				log.error(TAG + "unregisterReceiver(bluetoothStateChangeReceiver)" + e);
			}
		}
		// Clearing the reference stops ApplicationMgmt from reaching this activity after it is
		// gone.
		ApplicationMgmt.setTabbedActivity(null);
	}

	// Runs the service now and then repeats it every minute
	private void startNotificationCheckService() {
		// The first alarm is due now, using RTC_WAKEUP at the current time, and repeats every
		// 60000 ms; from API 19 the system treats repeating alarms as inexact, so ticks may shift.
		// The service is also started directly.
		Calendar calendar = Calendar.getInstance();
		Intent notifyIntent = new Intent(getBaseContext(), NotificationCheckService.class);
		// stopNotificationCheckService builds the same Intent with request code 0, so its
		// PendingIntent matches this one and cancel finds the alarm; a mutability flag such as
		// FLAG_IMMUTABLE is required from API 31.
		PendingIntent pendingNotifyIntent = PendingIntent.getService(getBaseContext(), 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 60 * 1000, pendingNotifyIntent);
		startService(new Intent(getBaseContext(), NotificationCheckService.class));
	}

	private void stopNotificationCheckService() {
		Log.d(TAG, "stopNotificationCheckService called...");
		Intent notifyIntent = new Intent(getBaseContext(), NotificationCheckService.class);
		PendingIntent pendingNotifyIntent = PendingIntent.getService(getBaseContext(), 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
		// Only the repeating alarm is cancelled; stopService is not called here.
		alarmManager.cancel(pendingNotifyIntent);
	}

	// Runs the service now and then repeats it every minute
	private void startApplicationStatusCheckService() {
		// Same scheme as the notification service, for the status service; it is cancelled by
		// stopApplicationStatusCheckService, which the screen-off receiver and finish call.
		Calendar calendar = Calendar.getInstance();
		Intent notifyIntent = new Intent(getBaseContext(), ApplicationStatusService.class);
		PendingIntent pendingNotifyIntent = PendingIntent.getService(getBaseContext(), 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 60 * 1000, pendingNotifyIntent);
		startService(new Intent(getBaseContext(), ApplicationStatusService.class));
	}

	private void stopApplicationStatusCheckService() {
		Log.d(TAG, "stopApplicationStatusCheckService called...");
		Intent notifyIntent = new Intent(getBaseContext(), ApplicationStatusService.class);
		PendingIntent pendingNotifyIntent = PendingIntent.getService(getBaseContext(), 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingNotifyIntent);
	}

    @Subscribe
	public void onScaleBatteriesEmpty(ScaleBatteriesEmpty scaleBatteriesEmpty) {
		Log.d(TAG, "onScaleBatteriesEmpty");

        // The visible flag is set on the posting thread before the dialog is built on the main
        // thread.
        Constants.isScaleBatteryDialogVisible = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(TabbedActivity.this,R.style.AlertDialogTheme);
                builder.setTitle(com.dalnenor.bleapi.R.string.Alert_Header);
                // The dialog cannot be cancelled, so its OK button is the only way out; that
                // button clears the visible flag and records that the message was shown.
                builder.setCancelable(false);
                builder.setMessage(com.dalnenor.bleapi.R.string.Scale_Battery_Level_Very_Low_Message);

                builder.setPositiveButton(com.dalnenor.resourceslibrary.R.string.lbl_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Constants.isScaleBatteryDialogVisible = false;

                        if (scaleBatteriesSharedPreferences != null) {
                            SharedPreferences.Editor edt = scaleBatteriesSharedPreferences.edit();
                            edt.putBoolean("ScaleBattriesMsgShowAlready", true);
                            edt.commit();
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
     * Same as the empty-battery handler, with the low-battery message.
     */
    @Subscribe
	public void onScaleBatteriesLow(ScaleBatteriesLow scaleBatteriesLow) {
		Log.d(TAG, "onScaleBatteriesLow");

        Constants.isScaleBatteryDialogVisible = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(TabbedActivity.this,R.style.AlertDialogTheme);
                builder.setTitle(com.dalnenor.bleapi.R.string.Alert_Header);
                builder.setCancelable(false);
                builder.setMessage(com.dalnenor.bleapi.R.string.Scale_Battery_Level_Low_Message);
                builder.setPositiveButton(com.dalnenor.resourceslibrary.R.string.lbl_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Constants.isScaleBatteryDialogVisible = false;
                        if (scaleBatteriesSharedPreferences != null) {
                            SharedPreferences.Editor edt = scaleBatteriesSharedPreferences.edit();
                            edt.putBoolean("ScaleBattriesMsgShowAlready", true);
                            edt.commit();
                        }
                        dialog.dismiss();
                    }
                });
                scaleBatteryDialog = builder.create();
                scaleBatteryDialog.show();
            }
        });

	}

	@Subscribe
	public void onUserNotFoundOnScale(final UserNotFoundOnScale userNotFoundOnScale) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder adb = new AlertDialog.Builder(TabbedActivity.this,R.style.AlertDialogTheme);
				adb.setTitle(com.dalnenor.bleapi.R.string.Alert_Header);
				adb.setCancelable(false);
				adb.setMessage(com.dalnenor.bleapi.R.string.User_Not_Found_onScale);
				adb.setPositiveButton(com.dalnenor.resourceslibrary.R.string.lbl_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// OK forces a BLE disconnect; mBleApi must be set when this event arrives.
						mBleApi.forceDisconnect();
						dialog.dismiss();
					}
				});
				adb.create().show();

			}
		});
	}

	/**
	 * Handles the user list read from an SBF72 or SBF73 scale; other device names are ignored.
	 */
	@Subscribe
	public void onGetUserList(final GetUserList event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				log.debug(TAG + " : " + event.deviceName + " : onGetUserList User size : " + event.getUserArrayList().size());
				if (event.deviceName.equalsIgnoreCase("SBF72")) {
					BleConstants.currentScaleOperation = ScaleCurrentOperation.OperationFromDashboard.getScaleCurrentOperation();

					// If the scale knows the user and the user belongs to the app, the connection
					// is reopened with the stored user index and consent code.
					if (event.isUserExitOnScale() && event.isAppUser()) {
						mBleApi.reconnectService(Constants.currentSBF72User.getUserIndex(), Constants.currentSBF72User.getConsentCode());
					} else {

						log.debug(TAG + "SBF72 onGetUserList User not found on scale start recreate user flow" + " UserIndex : " + Constants.currentSBF72User.getUserIndex()
								+ "Consent code : " + Constants.currentSBF72User.getConsentCode());

						// For SBF72 the recreate prompt needs a stored index and consent code
						// above 0, so index 0 skips it; the SBF73 branch has no such check.
						if ((Constants.currentSBF72User.getUserIndex() > 0) && (Constants.currentSBF72User.getConsentCode() > 0)) {
							SBF7xRecreateUserFlow(event.deviceName);
						}

					}
				} else if (event.deviceName.equalsIgnoreCase("SBF73")) {
					BleConstants.currentScaleOperation = ScaleCurrentOperation.OperationFromDashboard.getScaleCurrentOperation();
					if (event.isUserExitOnScale() && event.isAppUser()) {
						mBleApi.reconnectService(Constants.currentSBF73User.getUserIndex(), Constants.currentSBF73User.getConsentCode());
					} else {

						log.debug(TAG + "SBF73 onGetUserList User not found on scale start recreate user flow" + " UserIndex : " + Constants.currentSBF73User.getUserIndex()
								+ ", Consent code : " + Constants.currentSBF73User.getConsentCode());
						SBF7xRecreateUserFlow(event.deviceName);
					}
				}
			}
		});
	}

	@Subscribe
	public void onCheckAssignUserStatus(final CheckAssignUserStatus event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BleConstants.currentScaleOperation = ScaleCurrentOperation.OperationFromDashboard.getScaleCurrentOperation();
				// A right PIN reads all scale info; a wrong one starts the consent code dialog
				// flow.
				if (event.isPinRight()) {
					mBleApi.readScaleAllInfo(event.deviceName);
				} else {
					wrongConsentCode(event.deviceName);
				}
			}
		});
	}

    @Subscribe
    public void ReceivedMeasurement(final ReceivedMeasurement aReceivedMeasurement) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log.debug(TAG + "SBF72 || SBF73 ReceivedMeasurement");
                // Marks the weight gauge and graph for refresh, then posts two update events on
                // the same bus; since they are posted from the main thread, their subscribers run
                // there too.
                Constants.UPDATE_GEWICHT_GUAGE = true;
                Constants.isGewichtGraphNeedToUpdate = true;
                Constants.isGewichtRecordAddedOrUpdated = true;
                OverviewDataUpdateEvent mOverviewDataUpdateEvent = new OverviewDataUpdateEvent();
                mOverviewDataUpdateEvent.setScaleDataUpdated(true);
                // onOverviewDataUpdate in this class also subscribes to this event type, and it
                // recreates the activity only when isSettingsUpdated is true.
                BleApi.getNotificationInstance().post(mOverviewDataUpdateEvent);
                UpdateWeightLandscapeEvent mUpdateLandscapeEvent = new UpdateWeightLandscapeEvent();
                BleApi.getNotificationInstance().post(mUpdateLandscapeEvent);
            }
        });
    }

    /**
     * Scanning restarts after an SBF72 disconnect; the SBF73 handler below does the same.
     */
    @Subscribe
    public void onDeviceDisconnected(SBF72DeviceDisconnected aSBF72DeviceDisconnected) {
        if (mBleApi != null) {
            mBleApi.startScanning();
        }
    }

    @Subscribe
    public void onDeviceDisconnected(SBF73DeviceDisconnected aSBF73DeviceDisconnected) {
        log.info(TAG + " : onDeviceDisconnected : SBF73DeviceDisconnected");
        if (mBleApi != null) {
            mBleApi.startScanning();
        }
    }

    /**
     * Offers to recreate the app user on the scale or to remove the scale. The device
     * configuration is loaded from the database when it is missing or its id is 0 or less.
     */
    private void SBF7xRecreateUserFlow(String deviceName) {
        if (deviceName.equalsIgnoreCase("SBF72")) {
            if (Constants.SBF72DeviceConfiguration == null || Constants.SBF72DeviceConfiguration.getId() <= 0) {
                Constants.SBF72DeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBF72.getValue());
            }
            // The prompt is shown only when the scale last connected has the udid of the stored
            // configuration; otherwise the method returns without a dialog.
            if (Constants.SBF72DeviceConfiguration != null
                    && BleConstants.lastConnectSBF72UUId.equalsIgnoreCase(Constants.SBF72DeviceConfiguration.getUdid())) {

            } else {
                return;
            }
        } else {
            if (Constants.SBF73DeviceConfiguration == null || Constants.SBF73DeviceConfiguration.getId() <= 0) {
                log.info(TAG + " SBF73RecreateUserFlow Constants.SBF73DeviceConfiguration is null or it's Id is not valid");
                Constants.SBF73DeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBF73.getValue());
            }

            if (Constants.SBF73DeviceConfiguration != null
                    && BleConstants.lastConnectSBF73UUId.equalsIgnoreCase(Constants.SBF73DeviceConfiguration.getUdid())) {

            } else {
                log.info(TAG + " SBF73RecreateUserFlow Constants.SBF73DeviceConfiguration is null or it's udid not valid - BleConstants.lastConnectSBF73UUId:" +
                        BleConstants.lastConnectSBF73UUId +
                        ((Constants.SBF73DeviceConfiguration != null) ? (", Constants.SBF73DeviceConfiguration.getUdid:" + Constants.SBF73DeviceConfiguration.getUdid() + ", Constants.SBF73DeviceConfiguration.getId:" + Constants.SBF73DeviceConfiguration.getId()) : ""));
                return;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // One string serves both scales: SBF72 in its text is replaced with deviceName.
        builder.setMessage(getResources().getString(com.dalnenor.bleapi.R.string.Scale_lbl_RecreateUserInfo_SBF72).replace("SBF72", deviceName)).setCancelable(false).setPositiveButton(getResources().getString(com.dalnenor.bleapi.R.string.Scale_lbl_RecreateUser), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
                if (deviceName.equalsIgnoreCase("SBF72")) {
                    startCreateUserProcessSbf72();
                } else {
                    startCreateUserProcessSbf73();
                }
            }
        }).setNegativeButton(getResources().getString(com.dalnenor.bleapi.R.string.Settings_lbl_RemoveDevice),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        removeScale(deviceName);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void startCreateUserProcessSbf73() {
        try {
            Device device = new Device();
            device.setDeviceClassId(Enumeration.DeviceClasses.DiagnosticScaleClass.getValue());
            device.setDeviceId(Enumeration.Device.SBF73.getValue());
            device.setDeviceName("SBF73");

            // The value 0 is passed as the "From" extra. Mode 1 tells SBF73UserSettings to set up
            // a new user.
            from = 0;
            isRecreateUserFlow = true;
            // Only the SBF73 path sets isPrimaryProcessFinish before opening its settings screen.
            BleConstants.isPrimaryProcessFinish = true;
            Intent nextScreen = new Intent(this, SBF73UserSettings.class);
            nextScreen.putExtra("mode", 1);
            nextScreen.putExtra("From", from);
            nextScreen.putExtra("device", device);
            startActivity(nextScreen);
        } catch (Exception e) {
            log.error(TAG + " : startCreateUserProcessSbf73 : " + e);
        }
    }

    /**
     * Opens SBF72UserSettings in mode 1 with From 0, as the SBF73 method does for its own screen.
     */
    private void startCreateUserProcessSbf72() {
        try {
            Device device = new Device();
            device.setDeviceClassId(Enumeration.DeviceClasses.DiagnosticScaleClass.getValue());
            device.setDeviceId(Enumeration.HealthCoachDeviceId.SBF72.getValue());
            device.setDeviceName("SBF72");

            from = 0;
            isRecreateUserFlow = true;
            Intent nextScreen = new Intent(this, SBF72UserSettings.class);
            nextScreen.putExtra("mode", 1);
            nextScreen.putExtra("From", from);
            nextScreen.putExtra("device", device);
            startActivity(nextScreen);
        } catch (Exception e) {
            log.error(TAG + " : startCreateUserProcessSbf72 : " + e);
        }
    }

    /**
     * Handles a rejected consent code. Trace: on a first rejection the flag is false, so the PIN
     * entry dialog opens and showConsentCodeForExistingUser is called with the user index; once a
     * PIN is sent the flag is true, so a second rejection shows showWrongPinDialog and clears the
     * flag, and its OK calls back here to open the entry dialog again.
     */
    public void wrongConsentCode(final String deviceName) {
        log.debug(TAG + " : =>  RECEIVED_UcpConsentCodeResponse : User Not Authorized : ResponseValue => 5");
        if (isForWrongConsentCode) {
            showWrongPinDialog(deviceName);
            isForWrongConsentCode = false;
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            View dialogView = getLayoutInflater().inflate(R.layout.alert_scale_incorrect_consentcode, null);
            dialogBuilder.setView(dialogView);
            final EditText et_PIN = (EditText) dialogView.findViewById(R.id.et_PIN);
            TextView okView = (TextView) dialogView.findViewById(R.id.tvOK);
            TextView removeView = (TextView) dialogView.findViewById(R.id.Remove);
            TextView tvRemoveView = (TextView) dialogView.findViewById(R.id.tvRemove);
            // The field holds the entry dialog so the OK and remove handlers, and the dialogs that
            // replace it, can dismiss it.
            alertDialog = dialogBuilder.create();
            alertDialog.setCancelable(false);
            alertDialog.show();

            // Button text and the scale call depend on which model reported the rejection; a null
            // current user skips both.
            if (deviceName.equalsIgnoreCase("SBF72")) {
                if (Constants.currentSBF72User != null) {
                    removeView.setText(getResources().getString(com.dalnenor.bleapi.R.string.SBF72_scale_pinEntryInfo2));
                    if (mBleApi != null) {
                        mBleApi.showConsentCodeForExistingUser(Constants.currentSBF72User.getUserIndex());
                    }
                }
            } else if (deviceName.equalsIgnoreCase("SBF73")) {
                if (Constants.currentSBF73User != null) {
                    removeView.setText(getResources().getString(com.dalnenor.bleapi.R.string.SBF72_scale_pinEntryInfo2));
                    if (mBleApi != null) {
                        mBleApi.showConsentCodeForExistingUser(Constants.currentSBF73User.getUserIndex());
                    }
                }
            }

            // OK with a blank PIN shows EnterPinDialog instead of sending anything to the scale.
            okView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (deviceName.equalsIgnoreCase("SBF72")) {
                        if (Constants.currentSBF72User == null) {
                            log.debug(TAG + "_mGattUpdateReceiver_responseValue:5, Constants.currentSBF72User is null");
                            return;
                        }
                        if (!TextUtils.isEmpty(et_PIN.getText().toString().trim())) {
                            alertDialog.dismiss();
                            isForWrongConsentCode = true;
                            // The PIN field is only checked for being non-blank after trimming.
                            // The untrimmed text is what gets parsed as the consent code; it becomes
                            // the user's code, which the login stores once the scale accepts it.
                            Constants.currentSBF72User.setConsentCode(Integer.parseInt(et_PIN.getText().toString()));
                            mBleApi.reconnectService(Constants.currentSBF72User.getUserIndex(), Constants.currentSBF72User.getConsentCode());
                        } else {
                            EnterPinDialog();
                        }
                    } else if (deviceName.equalsIgnoreCase("SBF73")) {
                        if (Constants.currentSBF73User == null) {
                            log.debug(TAG + "_mGattUpdateReceiver_responseValue:5, Constants.currentSBF73User is null");
                            return;
                        }
                        if (!TextUtils.isEmpty(et_PIN.getText().toString().trim())) {
                            alertDialog.dismiss();
                            isForWrongConsentCode = true;
                            // Integer parsing drops leading zeros, so an entry of 0042 is stored
                            // and sent as 42.
                            Constants.currentSBF73User.setConsentCode(Integer.parseInt(et_PIN.getText().toString()));
                            mBleApi.reconnectService(Constants.currentSBF73User.getUserIndex(), Constants.currentSBF73User.getConsentCode());
                        } else {
                            EnterPinDialog();
                        }
                    }
                }
            });

            // Remove closes the dialog and deletes the scale.
            tvRemoveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    removeScale(deviceName);
                }
            });
        }
    }

    /**
     * putString with null removes the key, so both last-connected entries are cleared.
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
     * Forgets a scale. Any exception, for example mBleApi still being null after a failed
     * getInstance, is logged and the remaining steps are skipped.
     */
    private void removeScale(String deviceName) {
        clearPreferences();
        if (mBleApi == null) {
            try {
                mBleApi = BleApi.getInstance(TabbedActivity.this);
            } catch (BleNotEnableException e) {
                log.error(TAG + "Ble feature is not enabled." + e);
            } catch (BleNotSupportedException e) {
                log.error(TAG + "Ble feature is not supported." + e);
            }
        }
        try {
            mBleApi.disconnectDevice();
            if (deviceName.equalsIgnoreCase("SBF72")) {
                deviceDataHelper = new DeviceDataHelper(this);
                // The stored configuration is reloaded only when its id is 0 or less but it has a
                // udid.
                if ((Constants.SBF72DeviceConfiguration.getId() <= 0)
                        && (!TextUtils.isEmpty(Constants.SBF72DeviceConfiguration.getUdid()))) {
                    Constants.SBF72DeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBF72.getValue());
                }
                // The scale leaves the trusted list, its relationship row leaves the database and
                // it leaves allScaleList; then the configuration becomes an empty
                // DeviceClientRelationship.
                mBleApi.removeFromTrustedList("SBF72", Constants.SBF72DeviceConfiguration.getUdid());
                deviceDataHelper.removeTrustedDeviceClientRelationshipForUserId(Constants.SBF72DeviceConfiguration);
                BleApi.allScaleList.remove(Constants.SBF72DeviceConfiguration);
                if ((Constants.SBF72DeviceConfiguration != null) && (Constants.SBF72DeviceConfiguration.getUdid() != null) && (Constants.SBF72DeviceConfiguration.getUdid().equals(Constants.SBF72DeviceConfiguration.getUdid()))) {
                    Constants.SBF72DeviceConfiguration = new DeviceClientRelationship();
                }
            } else if (deviceName.equalsIgnoreCase("SBF73")) {
                deviceDataHelper = new DeviceDataHelper(this);
                if ((Constants.SBF73DeviceConfiguration.getId() <= 0)
                        && (!TextUtils.isEmpty(Constants.SBF73DeviceConfiguration.getUdid()))) {
                    Constants.SBF73DeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.HealthCoachDeviceId.SBF73.getValue());
                }
                // For SBF73 the configuration is marked untrusted and deleted before it goes to
                // the database helper.
                Constants.SBF73DeviceConfiguration.setTrusted(false);
                Constants.SBF73DeviceConfiguration.setIsDeleted(true);

                mBleApi.removeFromTrustedList("SBF73", Constants.SBF73DeviceConfiguration.getUdid());
                deviceDataHelper.removeTrustedDeviceClientRelationshipForUserId(Constants.SBF73DeviceConfiguration);
                BleApi.allScaleList.remove(Constants.SBF73DeviceConfiguration);
                if ((Constants.SBF73DeviceConfiguration != null)
                        && (Constants.SBF73DeviceConfiguration.getUdid() != null)
                        && (Constants.SBF73DeviceConfiguration.getUdid()
                        .equals(Constants.SBF73DeviceConfiguration.getUdid()))) {
                    Constants.SBF73DeviceConfiguration =
                            new DeviceClientRelationship();
                }

                // A saved SBF73 user is marked deleted in the database, then both SBF73 statics
                // are set to null.
                if (Constants.currentSBF73User != null && Constants.currentSBF73User.getId() > 0) {
                    Constants.currentSBF73User.setDeleted(true);
                    deviceDataHelper.updateDeviceClientDetails(Constants.currentSBF73User);
                }
                Constants.SBF73DeviceConfiguration = null;
                Constants.currentSBF73User = null;
            }
        } catch (Exception e) {
            if (null != log) {
                log.error(TAG + " : " + deviceName + " : removeScale - error:" + e.getMessage(), e);
            }
        }
    }

    private void showWrongPinDialog(final String deviceName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(TabbedActivity.this, R.style.AlertDialogTheme);
        builder.setTitle(getResources().getString(com.dalnenor.bleapi.R.string.SBF72_wrong_PIN)).setMessage(getResources().getString(com.dalnenor.bleapi.R.string.SBF72_wrongPIN_Message));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(com.dalnenor.resourceslibrary.R.string.lbl_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                wrongConsentCode(deviceName);
            }
        });

        // alertDialog is a single slot, so any dialog still showing there is dismissed before it
        // is replaced.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Replaces the PIN entry dialog held in alertDialog with a prompt to enter a PIN; after its OK
     * no entry dialog remains until the scale reports again.
     */
    private void EnterPinDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TabbedActivity.this, R.style.AlertDialogTheme);
        builder.setTitle(getResources().getString(com.dalnenor.bleapi.R.string.SBF72_enter_PIN)).setMessage(getResources().getString(com.dalnenor.bleapi.R.string.SBF72_EnterPIN_message));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(com.dalnenor.resourceslibrary.R.string.lbl_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alertDialog.dismiss();
            }
        });
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = builder.create();
        // show can fail when the activity window is gone; that case is only logged.
        try {
            alertDialog.show();
        } catch (Exception e) {
            log.error(TAG, e);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // After the base finish, the pending and running sync stop, then scanning, the
        // notification with id 10000 and the repeating alarms.
        syncHandler.removeCallbacks(syncRunnable);
        cancelSHCThreadings(appSyncRequest);
        if (null != mBleApi) {
            mBleApi.stopScanning();
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10000);
        stopNotificationCheckService();

        if (!Constants.IS_GUEST) {
            stopApplicationStatusCheckService();
        }
    }

    @Subscribe
    public void onSBM67DataTransferFinish(SBM67DeviceDisconnected aSBM67DeviceDisconnected) {
        // The snackbar is requested on the posting thread; only the dialog and wake lock cleanup
        // move to the main thread.
        showSnackbarOnDeviceTransmitsRecords(aSBM67DeviceDisconnected.getInsertedRecordsCounts(), Enumeration.SnackbarHelper.BloodPressureClass);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shcProgressDialog != null && shcProgressDialog.isVisible() && shcProgressDialog.isAdded())
                    shcProgressDialog.dismiss();
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        });
    }

    @Subscribe
    public void onOverviewDataUpdate(OverviewDataUpdateEvent updateEvent) {
        // A settings change recreates the whole activity so the new settings reach every view.
        if (updateEvent.isSettingsUpdated()) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        recreate();
                    } catch (Exception e) {
                        log.error(TAG + " : onOverviewDataUpdate : " + e);
                    }

                }
            });
        }
    }

    @Subscribe
    public void onSBM37DataTransferFinish(SBM37DeviceDisconnected aSBM37DeviceDisconnected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shcProgressDialog != null && shcProgressDialog.isVisible() && shcProgressDialog.isAdded())
                    shcProgressDialog.dismiss();
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        });
    }

    @Subscribe
    public void onSBC53DataTransferFinish(SBC53DeviceDisconnected aSBC53DeviceDisconnected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shcProgressDialog != null && shcProgressDialog.isVisible() && shcProgressDialog.isAdded())
                    shcProgressDialog.dismiss();
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        });
    }

    private void initVariables() {
        // Needs setContentView to have run, since it finds the drawer, card and profile views.
        syncHandler = new Handler();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A screen-bright lock keeps the display on during device transfers; the BLE handlers
        // acquire and release it.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "SHC:WakeUp");
        wakeLock.setReferenceCounted(false);
        scaleBatteriesSharedPreferences = getSharedPreferences("ScaleBatteriesPreferences",
                Context.MODE_PRIVATE);
        sharedPreferences = getSharedPreferences("ConnectionPreferences",
                Context.MODE_PRIVATE);
        sharedPrefAppUpdate = getSharedPreferences("APP_UPDATE_AVAILABLE", Context.MODE_PRIVATE);
        synchronizationPreferences = new SHCSecurePreferences(TabbedActivity.this,
                "Synchronization", "WmTfYa?anLG", true);
        mSettingsDataHelper = new SettingsDataHelper(TabbedActivity.this);

        // The rate link is read once, when the helper is first made.
        if (commonDataHelper == null) {
            commonDataHelper = new CommonDataHelper(this);
            rateApplink = commonDataHelper.getRateAppValue("RateAppConfig",
                    "AndroidRateAppLink");
        }
        llRootCardView = findViewById(R.id.llRootCardView);
        // Fresh page instances are made here each time; onCreate swaps in a restored overview when
        // one exists.
        mOverviewScreen = new OverviewScreenNew();
        mMedicationDataListFragment = new MedicationDataListFragment();
        mSettingsFragment = new SettingsFragment();
        mRightOfAccessFragment = new RightOfAccessFragment();
        mDrawerLayout = findViewById(R.id.drawer_layout);
        tvFirstName = findViewById(R.id.tvFirstName);
        tvLastName = findViewById(R.id.tvLastName);
        ivProfileImage = findViewById(R.id.ivProfileImage);
        tvTitleInitial = findViewById(R.id.tvTitleInitial);
        llInitialImageView = findViewById(R.id.llInitialImageView);
        setFirstNameLastName();
        utilities = new Utilities();
        sharedPreferencesAppUpgrade = getSharedPreferences("AppUpgradeTo19",
                Context.MODE_PRIVATE);
    }

    private void initToolbar() {
        // Set a Toolbar to replace the ActionBar.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Home and up start disabled; setHomeAsUpIndicatorIcon turns them on later with the menu
        // icon.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.baseline_menu_24);

        getSupportActionBar().setTitle("");

    }

    @Subscribe
    public void onBpDeviceBonded(BpDeviceBonded freeBondedEvent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // isStartScanCalled is cleared on the main thread, while the scan below starts on
                // the posting thread.
                isStartScanCalled = false;
            }
        });
        // Scanning restarts when any of the SBM37, SBM67 or SBC53 configurations is trusted.
        if (mBleApi != null && ((Constants.SBM37DeviceConfiguration != null
                && Constants.SBM37DeviceConfiguration.isTrusted()) ||
                (Constants.SBM67DeviceConfiguration != null
                && Constants.SBM67DeviceConfiguration.isTrusted()) ||
                (Constants.SBC53DeviceConfiguration != null
                        && Constants.SBC53DeviceConfiguration.isTrusted())))
            mBleApi.startScanning();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        log_dataTransfer.debug(TAG + " : onRequestPermissionsResult : requestCode : " + requestCode);
        // Results with missing, empty or mismatched arrays are only logged and are not forwarded,
        // not even to the waiting fragment.
        if (permissions == null || permissions.length == 0 || grantResults == null
                || grantResults.length == 0 || grantResults.length != permissions.length) {
            log.info(TAG + " : onRequestPermissionsResult : requestCode : " + requestCode
                    + ", permissions:" + (permissions != null ? Arrays.toString(permissions) : "is null")
                    + ", grantResults:" + (grantResults != null ? Arrays.toString(grantResults) : "is null"));
            return;
        }

        // The fragment saved by isBleLocationPermissionAllowed gets this result once, for any
        // request code.
        if (frgTabbedActivity != null) {
            frgTabbedActivity.onRequestPermissionsResult(requestCode,
                    permissions,
                    grantResults);
            frgTabbedActivity = null;
        }
        switch (requestCode) {
            case RequestIdentifier.REQUEST_NEARBY_DEVICE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    log_dataTransfer.debug(TAG + " : REQUEST_NEARBY_DEVICE permission granted");
                } else {
                    log_dataTransfer.debug(TAG + " : REQUEST_NEARBY_DEVICE permission denied");
                }
                break;
            // Request code 1 is logged as the coarse location request.
            case 1:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "coarse location permission granted");
                    log_dataTransfer.debug(TAG + " : coarse location permission granted");
                } else {
                    Log.d(TAG, "coarse location permission denied");
                    log_dataTransfer.debug(TAG + " : coarse location permission denied");
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * From the lifecycle callback, passing true, only the flag is cleared and a pending run stays;
     * other callers also remove the pending run and cancel the running task.
     */
    public void stopSyncTimer(boolean isFromInActivityLifeCycle) {
        if (!isFromInActivityLifeCycle) {
            syncHandler.removeCallbacks(syncRunnable);
            cancelSHCThreadings(appSyncRequest);
        }
        isFirstTimeSync = false;

    }

    private void setUserAutomaticSyncSettings() {
        UserSynchronizationSettings userSynchronizationSettings = mSettingsDataHelper.getAutomaticSynchronizationSettingsForUser();
        // A missing settings row leaves the previous Constants values in place.
        if (userSynchronizationSettings != null) {
            Constants.isAutomaticSyncStart = userSynchronizationSettings.isIsAutoSync();
            Constants.isAutomaticSyncWifiSelected = userSynchronizationSettings.isWireless();
            Constants.isAutomaticSyncMobileDataSelected = userSynchronizationSettings.isMobileDataConnection();
        }
    }

    /**
     * Schedules the next verification check after timeDiffInMills ms, so 3600000 waits one hour;
     * an unverified result opens the welcome screen and finishes this activity.
     */
    public void checkForEmailVerification() {
        if (timeDiffInMills > 0) {
            runnableHandlerEmailVerifcation = new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                new EmailVerification(TabbedActivity.this, new EmailVerification.EmailVerificationInterface() {
                                    @Override
                                    public void isEmailVerify(boolean result, long timeDiff) {
                                        if(!result){
                                            Intent i = new Intent(TabbedActivity.this, WelcomeScreenNew.class);
                                            startActivity(i);
                                            finish();
                                        }
                                    }
                                }).performTaskOfCheckIsEmailConfirm();
                            }
                            catch (Exception e) {
                                log.error(TAG + "Error performing email verification" + e);
                            }

                        }
                    });
                }
            };
            // A new Handler on the calling thread, which needs a looper; the runnable moves to the
            // main thread anyway.
            handler = new Handler();
            handler.postDelayed(runnableHandlerEmailVerifcation, timeDiffInMills);
        }
    }

    /**
     * First verification check. Not verified opens the welcome screen; verified with a positive
     * time difference schedules the follow-up check, and 0 or less schedules nothing.
     */
    private void getMillsEmailVerificationDiff() {
        try{
            new EmailVerification(TabbedActivity.this, new EmailVerification.EmailVerificationInterface() {
                @Override
                public void isEmailVerify(boolean result, long timeDiff) {
                    if(!result){
                        Intent i = new Intent(TabbedActivity.this, WelcomeScreenNew.class);
                        startActivity(i);
                        finish();
                    } else {
                        if(timeDiff > 0){
                            timeDiffInMills = timeDiff;
                            checkForEmailVerification();
                        }
                    }
                }
            }).performTaskOfCheckIsEmailConfirm();
        }
        catch (Exception e) {
            log.error(TAG + "Error performing email verification" + e);
        }
    }

    /**
     * Use for guest user syncronization
     */
    private void checkGuestUserSync(boolean isFromInternetConnectionChange) {
        try {
            // The completion flag drops first, and GetDownloadOnlyTablesTask.onPostExecute or a
            // lost connection sets it again. With internet any older download is cancelled before
            // a new one starts, and isGuestSyncCompleted is set at the start.
            Constants.isGuestUserSynchronizationCompleted = false;
            // if internet is available fetch data from server
            if (haveInternet()) {
                isGuestSyncCompleted = true;
                destroyAsyncTask(getDownloadOnlyTablesTask);
                getDownloadOnlyTablesTask = new GetDownloadOnlyTablesTask();
                getDownloadOnlyTablesTask.execute();
            }
        } catch (Exception e) {
            log.error(TAG + " checkGuestUserSync - isFromInternetConnectionChange:" + isFromInternetConnectionChange
                    + ", error:" + e.getMessage(), e);
        }

    }

    public void callSyncUploadRequest(Context context) {
        // Uploads only during background sync and on a network the user allowed: Wi-Fi chosen and
        // Wi-Fi up, or mobile data chosen and mobile data up.
        if (Constants.BACKGROUND_SYNC &&
                ((Constants.isAutomaticSyncWifiSelected && Utility.haveWifi(TabbedActivity.this))
                        || (Constants.isAutomaticSyncMobileDataSelected && Utility.haveMobileDataConnection(TabbedActivity.this)))) {
            new SynchronizationUploadTask().execute();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.i(TAG, "Sanitas " + TAG + " App in Foreground");
        // Reacts only when the started activity's simple class name is TabbedActivity, and then
        // when the user is not a guest or IS_CLOUD is set; FetchSecondsTask reads the interval and
        // starts a sync at once.
        if (activity.getClass().getSimpleName().equalsIgnoreCase("TabbedActivity")) {
            if (!Constants.IS_GUEST || Constants.IS_CLOUD) {
                FetchSecondsTask fetchSecondsTask = new FetchSecondsTask();
                fetchSecondsTask.execute();
            }
        }
    }

    @Override
    public void onActivityStopped() {
        Log.i(TAG, "Sanitas " + TAG + " App in Background");
        // The pending run is kept; only isFirstTimeSync is cleared.
        stopSyncTimer(true);
    }


    private void cancelSyncTimerTask(String reason) {
        // Removes the pending run and cancels the running request.
        syncHandler.removeCallbacks(syncRunnable);
        cancelSHCThreadings(appSyncRequest);
    }

    public void destroyAsyncTask(SHCThreading... asyncTasks) {
        try {
            // Null entries and tasks already cancelled are skipped; errors are logged so teardown
            // carries on.
            if (asyncTasks != null) {
                for (SHCThreading asyncTask : asyncTasks) {
                    if (asyncTask != null && !asyncTask.isSHCThreadingCancelled()) {
                        asyncTask.cancelSHCThreading();
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "destroyAsyncTask", e);
        }
    }

    /*
    Returns false while Bluetooth or the needed permissions are not yet available; the given
    fragment then receives the permission result.
    */
    public boolean isBleLocationPermissionAllowed(Fragment fragment) {
        // An exception from showBluetoothAlertDialog makes this return true.
        try {
            if (!showBluetoothAlertDialog()) {
                frgTabbedActivity = fragment;
                return false;
            }
        } catch (Exception e) {
            log.error(TAG + " isBleLocationPermissionAllowed error:" + e.getMessage());
        }
        return true;
    }

    /**
     * Returns true only when Bluetooth can be used now. On API 31 and up, missing nearby-devices
     * permission is requested and false returned, otherwise isEnableBluetoothPermission decides.
     * Below that, a missing or disabled adapter starts the enable request and returns false; with
     * it on, a missing fine location permission while GPSTracker can get location returns
     * checkLocationService, and every other case returns true. Example: API 30, Bluetooth on and
     * fine location granted give true.
     */
    private boolean showBluetoothAlertDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            log.debug(TAG + " showBluetoothAlertDialog check nearBy device permissions");
            try {
                if (!isNearByDeviceStatus(
                        TabbedActivity.this)) {
                    log.debug(TAG + " showBluetoothAlertDialog Mobile 12 ask nearby permission");
                    nearByDeviceRequestPermission(this);
                    return false;
                } else {
                    log.debug(TAG + " showBluetoothAlertDialog Mobile 12 ask Bluetooth permission");
                    return isEnableBluetoothPermission(
                            TabbedActivity.this);

                }
            } catch (Exception e) {
                log.error(TAG + " isEnableNearByPermission - error:" + Log.getStackTraceString(e));
                return false;
            }
        } else {
            log.debug(TAG + " showBluetoothAlertDialog check below 12 device ask permission");
            final BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) getSystemService(Context
                    .BLUETOOTH_SERVICE)).getAdapter();
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) { // bluetooth option is disable
                Constants.isBluetoothOpenedRecently = true;
                Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetoothIntent, RequestIdentifier.ENABLE_BLUETOOTH);
                return false;

            } else { // Bluetooth option is enable
                gps = new GPSTracker(this);
                int hasFineLocPermission = checkSelfPermission(Manifest.permission
                        .ACCESS_FINE_LOCATION);
                if (hasFineLocPermission != PackageManager.PERMISSION_GRANTED
                        && gps.canGetLocation()) {
                    return checkLocationService();
                } else {
                    return true;
                }
            }
        }
    }

    private void callSideDrawer(final TabbedActivity activity, final DrawerLayout drawerLayout,
                                final Toolbar toolbar) {
        // Sets up the drawer toggle and the effect where the content card slides and shrinks with
        // the drawer; the card starts with square corners.
        llRootCardView.setRadius(0);
        mDrawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar,
                com.dalnenor.bleapi.R.string.blank, com.dalnenor.bleapi.R.string.blank) {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                mDrawerToggle.setDrawerSlideAnimationEnabled(true);
                // The card follows the drawer: slideOffset runs from 0 to 1, the card moves by
                // drawer width times offset and scales to 1 - offset / 5. Example: a 300 px drawer
                // at offset 0.5 moves it 150 px and scales it to 0.9; fully open gives 0.8.
                float slideX = drawerView.getWidth() * slideOffset;
                llRootCardView.setTranslationX(slideX);
                drawerLayout.setLayoutDirection(DrawerLayout.LAYOUT_DIRECTION_LTR);
                llRootCardView.setScaleX(1 - (slideOffset / 5));
                llRootCardView.setScaleY(1 - (slideOffset / 5));
                llRootCardView.setRadius(70f);
            }

            // Rounded corners while open and square when closed; flagDrawer lets state changes and
            // onBackPressed know which.
            public void onDrawerOpened(View v) {
                super.onDrawerOpened(v);
                flagDrawer = true;
                llRootCardView.setRadius(70f);
            }

            public void onDrawerClosed(View v) {
                super.onDrawerClosed(v);
                flagDrawer = false;
                llRootCardView.setRadius(0f);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                if (!flagDrawer) {
                    llRootCardView.setRadius(0f);
                } else {
                    llRootCardView.setRadius(70f);
                }

            }
        };
        // Set the drawer toggle as the DrawerListener
        setHomeAsUpIndicatorIcon();
        // No scrim and no elevation, so the scaled card stays fully visible next to the drawer.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        drawerLayout.setDrawerElevation(0f);
        drawerLayout.addDrawerListener(mDrawerToggle);

        mDrawerToggle.setDrawerSlideAnimationEnabled(true);
        mDrawerToggle.syncState();

    }

    public void setHomeAsUpIndicatorIcon() {
        // The toggle's own indicator is turned off so the custom menu icon shows in the toolbar.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerToggle.setHomeAsUpIndicator(R.drawable.baseline_menu_24);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void clickMenuItemOpenPage(Class className) {
        // Drops any BLE connection with transfer mode 0 before leaving, and sets
        // Constants.activityContext to this activity; SynchronizationUploadTask builds its dialogs
        // on that context.
        if (mBleApi != null) {
            mBleApi.setScaleDataTransferMode(0);
            mBleApi.forceDisconnect();
        }
        Constants.activityContext = TabbedActivity.this;
        Intent intent = new Intent(TabbedActivity.this, className);
        intent.putExtra("From" , "TabbedActivity");
        startActivity(intent);
    }

    public void rateTheAppMenuItemClick() {
        Constants.IS_NEW_TASK = true;
        if (haveInternet()) {
            try {
                Log.d(TAG, "App Link : " + rateApplink);
                // A missing or empty link does nothing; without internet an error dialog is shown
                // instead.
                if (rateApplink != null && rateApplink.length() > 0) {
                    startGooglePlay(rateApplink);
                }
            } catch (Exception e) {
                Log.d(TAG, "Unable to launch Google Play");
            }
        } else {
            showError(getResources().getString(com.dalnenor.bleapi.R.string.Warning_NoInternet));
        }
    }

    private void startGooglePlay(String url) {
        Uri marketUri = Uri.parse(url);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(marketUri);
        // A missing app for the link gives a short toast instead of an ActivityNotFoundException.
        if (!startMyActivity(marketIntent)) {
            Toast.makeText(this, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tries to start the given activity, returns true if it succeeds, false otherwise.
     */
    private boolean startMyActivity(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private void RightOfAccessClick() {
        if (mRightOfAccessFragment == null) {
            mRightOfAccessFragment = new RightOfAccessFragment();
        }
        // Unlike settings and medication, this replaces the container without checking whether the
        // page is already added.
        if(mBleApi != null) {
            mBleApi.setScaleDataTransferMode(0);
            mBleApi.forceDisconnect();
        }
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, mRightOfAccessFragment);
        fragmentTransaction.addToBackStack("RightOfAccessFragment");
        fragmentTransaction.commit();
    }

    private void consentClick() {
        // Opens the data privacy screen with the isComingFrom extra.
        Intent mDataPrivacyIntent = new Intent(TabbedActivity.this, DataPrivacyActivity.class);
        mDataPrivacyIntent.putExtra("isComingFrom", "TabbedActivity");
        startActivity(mDataPrivacyIntent);

    }

    private void myDevicesClick() {
        // Drops BLE with transfer mode 0 before opening the device list.
        if(mBleApi != null) {
            mBleApi.setScaleDataTransferMode(0);
            mBleApi.forceDisconnect();
        }
        Intent mIntent = new Intent(TabbedActivity.this, ActivityMyDevices.class);
        startActivity(mIntent);
    }

    private void initClick(){
        ivProfileImage.setOnClickListener(this);
        tvTitleInitial.setOnClickListener(this);
        llInitialImageView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // All three profile views open the profile screen and close the drawer.
        switch(v.getId()){
            case R.id.ivProfileImage:
                clickMenuItemOpenPage(ProfileUpdateScreen.class);
                mDrawerLayout.closeDrawers();
                break;
            case R.id.tvTitleInitial:
                clickMenuItemOpenPage(ProfileUpdateScreen.class);
                mDrawerLayout.closeDrawers();
                break;
            case R.id.llInitialImageView:
                clickMenuItemOpenPage(ProfileUpdateScreen.class);
                mDrawerLayout.closeDrawers();
                break;
        }
    }

    /*
   Dismisses the progress dialog and shows a snackbar for the first inserted measurement.
    */
    @Subscribe
    public void onMeasurementInserted(final MeasurementInsert measurementInsertEvent) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shcProgressDialog != null && shcProgressDialog.isVisible()
                        && shcProgressDialog.isAdded()) {
                    shcProgressDialog.dismiss();
                }
                // The first value of the measurement id list is what the snackbar receives; a null
                // or empty list shows none.
                if (measurementInsertEvent.getMeasurementId() != null
                        && measurementInsertEvent.getMeasurementId().size() > 0) {
                    int type = measurementInsertEvent.getMeasurementId().get(0);
                    showSnackbarOnDeviceTransmitsRecords(type, Enumeration.SnackbarHelper.ScaleClass);
                }

            }
        });
    }

    @Subscribe
    public void onUnknownMeasurementReceived(UnknownMeasurementReceived event) {
        // Takes the first unknown measurement of the BF800 configuration and, 100 ms later on
        // mHandler, assigns it to the current BF800 user. The timestamp is cast to int, and a
        // return code of 1 is logged as success.
        this.unKnownMeasurementFromLiveWeight = null;
        unKnownMeasurementFromLiveWeight = Constants.BF800DeviceConfiguration.getUnknownMeasurements().get(0);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int rc = mBleApi.assignMeasurementToUser(Constants.currentBF800User.getUuid(), (int) unKnownMeasurementFromLiveWeight.getMeasurementTimeStamp(), Float.valueOf(unKnownMeasurementFromLiveWeight.getWeightKg()), unKnownMeasurementFromLiveWeight.getImpedances(), unKnownMeasurementFromLiveWeight.getScaleMeasurementID());
                boolean mResult = (rc == 1);
                log.debug(TAG + " onUnknownMeasurementReceived assign measurement to current user successfully  : " + mResult);
            }
        }, 100L);
    }

    /**
     * Performs the periodic background synchronization with the server.
     */
    private class AppSyncRequest extends SHCThreading<Void, Void, Void> {
        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void[] params) {
            try {
                log.debug(TAG + " runSyncBackground run called - isCompleted:" + isCompleted + ", from:" + from);
                // isCompleted acts as a re-entry guard: a run that finds it false returns at once,
                // so two sync passes never overlap. It is set back to true once the settings
                // row is handled, also when the user has none, or when the run fails.
                if (!isCompleted) return null;

                isCompleted = false;
                // The settings row is read again on each run, so a changed interval or switch
                // takes effect without a restart.
                String query = "SELECT * FROM UserSyncSettings WHERE UserId=" + Constants.USER_ID;
                Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(query, null);
                try {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // The interval is kept for the next executeSynchronization call.
                    seconds = cursor.getInt(cursor.getColumnIndex("SyncTimeInterval"));
                    int isBackgroundSyncAllowed = cursor.getInt(cursor.getColumnIndex("IsAutoSync"));
                    // With IsAutoSync off, background sync is marked off and the pending and
                    // running sync are stopped.
                    if (isBackgroundSyncAllowed > 0) {
                        log.debug(TAG + " runSyncBackground run called : IsAutoSync - Enable, IS_MANUAL_SYNC_RUNNING:" + Constants.IS_MANUAL_SYNC_RUNNING);
                        // A running manual sync or no internet skips this pass; isCompleted still
                        // becomes true below.
                        if (!Constants.IS_MANUAL_SYNC_RUNNING && haveInternet()) {
                            Log.i(TAG, "SyncStart");
                            Constants.BACKGROUND_SYNC = true;
                            // This activity becomes the interval listener of the new
                            // Synchronization.
                            Synchronization syncCall = new Synchronization(TabbedActivity.this);
                            syncCall.setSyncIntervalTimeListener(TabbedActivity.this);
                            int resCode = syncCall.startSynchronization();
                            // These results stop the periodic sync, remove the pending runnable
                            // and cancel this task before any dialog is shown, so no further run
                            // starts while the user decides.
                            if (resCode == Synchronization.INVALID_USER) {
                                // Ask the user to enter the current password again
                                syncHandler.removeCallbacks(syncRunnable);
                                cancelSHCThreadings(appSyncRequest);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            final Dialog dialog = new Dialog(TabbedActivity.this);
                                            dialog.setContentView(R.layout.dialog_current_password);
                                            dialog.setTitle(getString(com.dalnenor.bleapi.R.string.app_name));

                                            ed_Password = (EditText) dialog.findViewById(R.id.edPassword);
                                            Button buttonSet = (Button) dialog.findViewById(R.id.buttonSet);
                                            Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);

                                            buttonSet.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    // A blank password keeps the dialog open; a filled
                                                    // one is checked by CheckUserTask, which on success
                                                    // restarts sync at once.
                                                    if (ed_Password.getText().toString().trim().length() > 0) {
                                                        dialog.dismiss();
                                                        if (haveInternet())
                                                            new CheckUserTask().execute(ed_Password.getText().toString());
                                                        else showError(getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed));
                                                    }
                                                }
                                            });
                                            buttonCancel.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                    // Cancel hands over to updateActiveUser.
                                                    updateActiveUser();
                                                }
                                            });
                                            dialog.setCancelable(false);
                                            dialog.show();
                                        } catch (Exception e) {
                                            Log.e(TAG, "runSyncBackground()", e);
                                            log.error("runSyncBackground() - ", e);
                                        }
                                    }
                                });
                            } else if (resCode == Synchronization.DELETED_USER) {
                                // Profile was deleted on the web: keep it as guest or delete it
                                syncHandler.removeCallbacks(syncRunnable);
                                cancelSHCThreadings(appSyncRequest);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(TabbedActivity.this, R.style.AlertDialogTheme);
                                            builder.setTitle(com.dalnenor.bleapi.R.string.Alert_Header);

                                            builder.setMessage(getResources().getString(com.dalnenor.bleapi.R.string.Deleted_Profile_Web));
                                            builder.setPositiveButton(com.dalnenor.bleapi.R.string.Alert_btn_KeepProfile, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    // Keeping the profile turns the user into a guest. A
                                                    // new SettingsFragment is made so it reflects the
                                                    // guest state, and it is shown at once if settings
                                                    // were on screen.
                                                    Constants.IS_GUEST = true;
                                                    makeGuestuser();
                                                    syncHandler.removeCallbacks(syncRunnable);
                                                    cancelSHCThreadings(appSyncRequest);
                                                    if (mSettingsFragment != null && mSettingsFragment.isAdded()) {
                                                        mSettingsFragment = new SettingsFragment();
                                                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                                        fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, mSettingsFragment);
                                                        fragmentTransaction.addToBackStack("SettingsFragment");
                                                        fragmentTransaction.commit();
                                                    } else if (mSettingsFragment != null) {
                                                        mSettingsFragment = new SettingsFragment();
                                                    }
                                                }
                                            });
                                            builder.setNegativeButton(com.dalnenor.bleapi.R.string.Alert_btn_DeleteProfile, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    syncHandler.removeCallbacks(syncRunnable);
                                                    cancelSHCThreadings(appSyncRequest);
                                                    // Deleting the profile goes through deleteUser after
                                                    // sync is stopped.
                                                    deleteUser();
                                                }
                                            });
                                            builder.setCancelable(false);
                                            builder.create().show();
                                        } catch (Exception e) {
                                            Log.e(TAG, "runSyncBackground()", e);
                                            log.error("runSyncBackground() - ", e);
                                        }
                                    }
                                });
                            } else if (resCode == Synchronization.USER_LOKED
                                    || resCode == Synchronization.USER_PASSWORD_RESET_SERVERSIDE) {
                                syncHandler.removeCallbacks(syncRunnable);
                                cancelSHCThreadings(appSyncRequest);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(TabbedActivity.this, R.style.AlertDialogTheme);
                                            builder.setTitle(com.dalnenor.bleapi.R.string.Alert_Header);

                                            // The shared branch picks its message by code: a
                                            // server-side password reset shows its own text, and a
                                            // locked user the blocked account text.
                                            builder.setMessage(getResources().getString((resCode == Synchronization.USER_PASSWORD_RESET_SERVERSIDE) ? com.dalnenor.bleapi.R.string.sync_reset_password_serverside : com.dalnenor.bleapi.R.string.Account_Blocked));
                                            builder.setNeutralButton(com.dalnenor.resourceslibrary.R.string.lbl_OK, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    // The flag passed to updateActiveUser is true only
                                                    // for a server-side password reset.
                                                    updateActiveUser(resCode == Synchronization.USER_PASSWORD_RESET_SERVERSIDE);
                                                }
                                            });
                                            builder.setCancelable(false);
                                            builder.create().show();
                                        } catch (Exception e) {
                                            Log.e(TAG, "runSyncBackground()", e);
                                            log.error("runSyncBackground() - ", e);
                                        }
                                    }
                                });
                            } else if (resCode == Synchronization.USER_DEVICE_NOT_VERIFIED) {
                                // An unverified device logs the user out in a separate task, not
                                // through a dialog.
                                log.info(TAG + " : USER_DEVICE_NOT_VERIFIED : SynchronizationResponse");
                                logOutClick = new LogOutClick();
                                logOutClick.execute();
                            } else if (resCode == Synchronization.SYNCHRONIZATION_SUCCESSFUL) {
                                // BACKGROUND_SYNC is cleared here only on success; for other
                                // results it stays set after the sync attempt.
                                Constants.BACKGROUND_SYNC = false;
                            }
                            Log.i(TAG, "SyncStop");
                        }
                    } else {
                        Constants.BACKGROUND_SYNC = false;
                        cancelSyncTimerTask("runSyncBackground");
                    }
                }
                // Reached after every branch, including the ones that show dialogs, so the guard
                // opens again.
                isCompleted = true;
                } finally {
                // The cursor and database are closed even when a branch throws.
                cursor.close();
                DatabaseManager.getInstance().closeDatabase();
                }
            } catch (Exception e) {
                log.error("AppSyncRequest - ", e);
                isCompleted = true;
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
        }
    }

    /**
     * Used to Assign last unknown measurement .
     *
     * @param measurementReceived
     */
    public void onAssignMeasurementFromTimestamp(MeasurementReceived measurementReceived) {
        // Deletes the assigned unknown measurement from the scale 100 ms later, only when one was
        // kept and mBleApi is set; a return of 1 is logged as success.
        TabbedActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mBleApi != null) {
                    if (unKnownMeasurementFromLiveWeight != null) {
                        log.debug("Latest unknown measurement assign successfully.");
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // Remove the assigned measurement record from the device.
                                log.debug(TAG + " onAssignMeasurementFromTimestamp after assign measurement delete measurement successfully  : " + (mBleApi.deleteUnknownMeasurement(unKnownMeasurementFromLiveWeight.getScaleMeasurementID()) == 1));
                            }
                        }, 100);
                    }
                }
            }
        });
    }

    /**
     * Used to Show assign measurement dialog.
     *
     * @param unknownMeasurementEvent
     */
    @Subscribe
    public void onUnKnownMeasurementRecordFound(final UnknownMeasurementsReceived unknownMeasurementEvent) {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                log.debug(TAG + " onUnKnownMeasurementRecordFound :: UUID : " + unknownMeasurementEvent.getUuid() + " :: CurrentUserUUID : " + Constants.currentBF800User.getUuid());
                isFirstTimeLiveWeight = true;
                // The dialog needs all of: an event uuid of 0, a current BF800 user uuid above 0,
                // a BLE API and transfer mode 2, which onHomeClick sets. An open dialog is not
                // stacked.
                if (unknownMeasurementEvent.getUuid() == 0 && Constants.currentBF800User.getUuid() > 0 && mBleApi != null && mBleApi.getScaleDataTransferMode() == 2) {
                    log.debug("UnkownMeasurement Received.");
                    if (!isDialogAlreadyOpen) showUnkonwnMeasurementAssignmentDialog();
                } else {
                    isFirstTimeLiveWeight = true;
                }
            }
        });
    }

    /**
     * Used to Alert for assign unknown measurement.
     */
    private void showUnkonwnMeasurementAssignmentDialog() {
        try {
            // Set before the dialog shows and cleared by either button.
            isDialogAlreadyOpen = true;
            SHCInformationDialog shcInformationDialog = new SHCInformationDialog();
            shcInformationDialog.showInformationDoubleButtonDialog(TabbedActivity.this, getResources().getString(com.dalnenor.bleapi.R.string.Alert_Header), getResources().getString(com.dalnenor.bleapi.R.string.unkown_measurement_meassage), false, Enumeration.getDialogButton.doubleButtonDialog.getValue(), getResources().getString(com.dalnenor.resourceslibrary.R.string.lbl_OK), getResources().getString(com.dalnenor.bleapi.R.string.Btn_Cancel), new DialogClickCallBacks() {

                @Override
                public void clickDialogButtonYes() {
                    if (shcProgressDialog == null) shcProgressDialog = new SHCProgressDialog();
                    // if dialog is not added and dialog is not showing, then show the dialog.
                    if (!shcProgressDialog.isVisible() && !shcProgressDialog.isAdded()) {
                        shcProgressDialog.setMessage(getString(com.dalnenor.bleapi.R.string.login_dialog_desc));
                        shcProgressDialog.setCancelable(false);
                        shcProgressDialog.show(getSupportFragmentManager(), TAG, true);
                    }
                    isDialogAlreadyOpen = false;
                    log.debug("Click on Yes : isScaleConnected : " + BleConstants.mIsScaleConnected + "  :: UnknownMeasurementCount : " + Constants.BF800DeviceConfiguration.getUnknownMeasurementCounts());

                    // With the scale connected and unknown measurements counted, they are
                    // requested from the scale; with the scale gone an alert says so.
                    if (BleConstants.mIsScaleConnected) {
                        if (mBleApi != null && Constants.BF800DeviceConfiguration.getUnknownMeasurementCounts() > 0) {
                            log.debug(TAG + " showUnkonwnMeasurementAssignmentDialog get unknown measurement write successfully : " + (mBleApi.getUnknownMeasurements() == 1));
                        }
                    } else {
                        showAlertDialog(getResources().getString(com.dalnenor.bleapi.R.string.unkown_measurement_Scale_Disconnect));
                    }
                }

                @Override
                public void clickDialogButtonCancel() {
                    isDialogAlreadyOpen = false;
                    log.debug("Click on No");
                }
            });
        } catch (Exception e) {
            log.error(TAG + " showUnkonwnMeasurementAssignmentDialog : ", e);
        }
    }

    /**
     * Shows a single-button alert with the given message.
     */
    private void showAlertDialog(String strMsg) {
        try {
            isDialogAlreadyOpen = true;
            SHCInformationDialog shcInformationDialog = new SHCInformationDialog();
            shcInformationDialog.showInformationSingleButtonDialog(TabbedActivity.this, getResources().getString(com.dalnenor.bleapi.R.string.Alert_Header), strMsg, false, getResources().getString(com.dalnenor.resourceslibrary.R.string.lbl_OK), new DialogClickCallBacks() {

                @Override
                public void clickDialogButtonYes() {

                }

                @Override
                public void clickDialogButtonCancel() {

                }
            });
        } catch (Exception e) {
            log.error(TAG + " : showAlertDialog", e);
        }
    }

    /**
     * Run synchronization periodically.
     *
     * @param isForFirstTime : True - Runs immediately; False - Runs after specified time interval stored in db.
     */
    public void executeSynchronization(boolean isForFirstTime) {
        log.debug(TAG + " executeSynchronization called - isForFirstTime: " + isForFirstTime + " : IS_GUEST ? " + Constants.IS_GUEST);
        // Synchronization will execute only for loggedin users (Not for guest users).
        if (!Constants.IS_GUEST) {
            isFirstTimeSync = false;
            // The handler is created lazily in case initVariables has not run yet.
            if (syncHandler == null) {
                syncHandler = new Handler();
            }
            // Removing the pending run and cancelling the running task first keeps at most one run
            // pending from this method. Example: seconds 10 with false gives a 10000 ms delay;
            // true gives 0.
            syncHandler.removeCallbacks(syncRunnable);
            cancelSHCThreadings(appSyncRequest);
            syncHandler.postDelayed(syncRunnable, isForFirstTime ? 0 : (seconds * 1000L));
            isFirstTimeSync = true;
        }
    }

    /**
     * Cancel SHCThreading tasks.
     */
    public void cancelSHCThreadings(SHCThreading shcThreading) {
        // Null or already cancelled tasks are left alone.
        if (shcThreading != null && !shcThreading.isSHCThreadingCancelled()) {
            shcThreading.cancelSHCThreading();
        }
    }

    /**
     * Adapter over the same list object as listItems, so changes made there show after
     * notifyDataSetChanged.
     */
    private class SideBarListAdapter extends ArrayAdapter<SideBarListItem> {
        private LayoutInflater inflater;
        private List<SideBarListItem> data;

        /**
         * Constructor.
         *
         * @param context  - The context where the ListView associated with this adapter is running.
         * @param layoutID - The ID of the layout file describing the ListView items.
         * @param data     - The items of the ListView associated with this Adapter.
         */
        public SideBarListAdapter(Context context, int layoutID, List<SideBarListItem> data) {
            super(context, layoutID, data);
            this.data = data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Out-of-range positions return the recycled view as given, which may be null.
            if (data == null || position < 0 || position >= data.size()) {
                return convertView;
            }

            SideBarListItem _item = data.get(position);
            ViewHolder _holder;

            // Views are recycled through a ViewHolder stored in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_new_with_image, parent, false);
                _holder = new ViewHolder();

                _holder.txtItemName = (TextView) convertView.findViewById(R.id.txtItemText);
                convertView.setTag(_holder);
            } else {
                _holder = (ViewHolder) convertView.getTag();
            }

            _holder.txtItemName.setText(_item.getItemText());

            // Header rows get bold header-size text and extra top margin; content rows get normal
            // text; the version row formats the version name into its text, uses a fixed color and
            // also gets the header margin.
            switch (_item.getViewType()) {
                case SideBarListItem.VIEW_TYPE_HEADER: {
                    _holder.txtItemName.setTextSize(getResources().getInteger(R.integer.left_drawer_headerTextSize));
                    _holder.txtItemName.setTypeface(null, Typeface.BOLD);
                    setMenuHeaderPadding(_holder);
                }
                break;
                case SideBarListItem.VIEW_TYPE_CONTENT:
                    _holder.txtItemName.setTextSize(getResources().getInteger(R.integer.left_drawer_ItemTextSize));
                    _holder.txtItemName.setTypeface(null, Typeface.NORMAL);
                    break;
                case SideBarListItem.VIEW_TYPE_VERSION: {
                    _holder.txtItemName.setText(getString(com.dalnenor.bleapi.R.string.healthCoach_Version, info.versionName));
                    _holder.txtItemName.setTextSize(getResources().getInteger(R.integer.left_drawer_ItemTextSize));
                    _holder.txtItemName.setTypeface(null, Typeface.NORMAL);
                    _holder.txtItemName.setTextColor(getResources().getColor(com.dalnenor.bleapi.R.color.pulse_graph_indicator, null));
                    setMenuHeaderPadding(_holder);
                }
                break;
            }
            return convertView;
        }

        private class ViewHolder {
            public TextView txtItemName;
        }
    }

    /**
     * Adjust top padding of menu headers.
     *
     * @param _holder
     */
    private void setMenuHeaderPadding(SideBarListAdapter.ViewHolder _holder) {
        // The top margin comes from the left_menu_padding dimension; the text view's layout params
        // must be MarginLayoutParams.
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) _holder.txtItemName.getLayoutParams();
        marginParams.topMargin = getResources().getDimensionPixelSize(com.dalnenor.bleapi.R.dimen.left_menu_padding);
        _holder.txtItemName.setLayoutParams(marginParams);
    }
    /**
     * Loads the current user's details and picture in the background and decides on the main
     * thread what the drawer header shows.
     */
    private class SetProfilePictureTask extends SHCThreading<Void, Void, Void> {
        Bitmap map;
        String img = "";
        UserDetails mDetails;
        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void[] params) {
            // Decoding the picture happens here, off the main thread; a failure is logged and
            // leaves map null.
            try{
                mDetails = UserDataHelper.getCurrentUserDetails(Constants.USER_ID);
                img = CommonDataHelper.getUserProfilePicbyUserId(Constants.USER_ID);
                if(img != null && !img.isEmpty()) {
                    map = new Utilities().stringToBitMap(img);
                }
            } catch (Exception e){
                log.error(TAG + " : SetProfilePictureTask: Error: "+ e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // No picture or a failed decode shows initials; a missing or empty first or last name
            // shows the placeholder view instead. Example: a first name starting with m and a last
            // name starting with k show MK.
            if (img == null || img.isEmpty() || map == null) {
                ivProfileImage.setVisibility(View.GONE);
                tvTitleInitial.setVisibility(View.VISIBLE);
                if (mDetails.getFirstName() == null || mDetails.getLastName() == null || mDetails.getLastName().equals("") || mDetails.getFirstName().equals("")) {
                    llInitialImageView.setVisibility(View.VISIBLE);
                    ivProfileImage.setVisibility(View.GONE);
                    tvTitleInitial.setVisibility(View.GONE);
                } else {
                    tvTitleInitial.setVisibility(View.VISIBLE);
                    String initial = mDetails.getFirstName().substring(0, 1).toUpperCase() + mDetails.getLastName().substring(0, 1).toUpperCase();
                    tvTitleInitial.setText(initial);
                }
            } else {
                ivProfileImage.setImageBitmap(map);
                tvTitleInitial.setVisibility(View.GONE);
                ivProfileImage.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * On Bluetooth on, creates the BLE API and starts scanning only when none exists yet; an
     * existing API is left as it is. Bluetooth off only logs.
     */
    private class BluetoothStateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG,"BluetoothStateChangeReceiver Action: " + action);
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                Log.d(TAG,"Bluetooth State Changed");
                // The state is read from the BLUETOOTH_ON system setting, not from the broadcast's
                // extras.
                if (Settings.System.getInt(context.getContentResolver(), Settings.System.BLUETOOTH_ON, 0) > 0) {
                    Log.d(TAG,"Bluetooth on");
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        try {
                            if (mBleApi == null) {
                                mBleApi = BleApi.getInstance(TabbedActivity.this);
                                mBleApi.setScaleDataTransferMode(0);
                                mBleApi.startScanning();
                            }
                        } catch (BleNotEnableException e) {
                            log.error("Ble feature is not enabled."+e.getMessage());
                        }catch (BleNotSupportedException e) {
                            log.error("Ble feature is not supported."+e.getMessage());
                        }
                    }

                } else {
                    Log.d(TAG,"Bluetooth off");
                }
            }
        }
    }


    /**
     * Runs the first sync after a fresh login under the shared progress dialog; CheckSyncVersion
     * starts it while IsFreshLogin is set.
     */
    private class LoginUserSynchronizationTask extends SHCThreading<Void, Void, Integer> {

        @Override
        public void onPreExecute() {

            if (shcProgressDialog == null) {
                shcProgressDialog = new SHCProgressDialog();
            }
            if (!shcProgressDialog.isVisible() && !shcProgressDialog.isAdded()) {
                shcProgressDialog.setMessage(getString(com.dalnenor.bleapi.R.string.Progress_Synchronization));
                shcProgressDialog.setCancelable(false);
                shcProgressDialog.show(getSupportFragmentManager(), TAG,true);
            }
        }

        @Override
        public Integer doInBackground(Void[] params) {
            // Returns the result of startSynchronization, or UNKNOWN_ERROR for any exception.
            // onPostExecute shows an error only for SYNCHRONIZATION_UNSUCCESSFUL, INVALID_USER and
            // UNKNOWN_ERROR.
            int userSynchResult = 0;

            try {
                Synchronization synchronization = new Synchronization(TabbedActivity.this);
                synchronization.setSyncIntervalTimeListener(TabbedActivity.this);
                userSynchResult = synchronization.startSynchronization();
            } catch (Exception e) {
                userSynchResult = Synchronization.UNKNOWN_ERROR;
                Log.e(TAG, "LoginUserSynchronizationTask : UnknownError", e);
                log.error("LoginUserSynchronizationTask : UnknownError", e);
                return userSynchResult;
            }
            return userSynchResult;
        }

        @Override
        public void onPostExecute(Integer integer) {
            if (shcProgressDialog != null && shcProgressDialog.isVisible() && shcProgressDialog.isAdded()) {
                shcProgressDialog.dismiss();
            }

            //check the sync settings
            checkUserSynchSettings();

            // IsFreshLogin is cleared so later version checks go to checkUserSynchSettings
            // instead.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("IsFreshLogin", false);
            editor.commit();

            //check for Blt device Added, if it is enable bluetooth and switch on location service.
            Utility.checkAddedBluetoothDevices();
            // Then the NFC and Bluetooth prompts follow: NFC first if it is off, not asked
            // recently and NFC devices are added, otherwise Bluetooth when Bluetooth devices are
            // added and it was not asked recently.
            mNfcAdapter = NfcAdapter.getDefaultAdapter(TabbedActivity.this);

            if (mNfcAdapter != null && !mNfcAdapter.isEnabled() && !com.obbetia.connect.healthmanager.core.util.Constants.isNfcOpenedRecently && com.obbetia.connect.healthmanager.core.util.Constants.isNfcDevicesAdded) {
                showAlertDialog();
            } else  {
                if (com.obbetia.connect.healthmanager.core.util.Constants.isBluetoothDevicesAdded && !com.obbetia.connect.healthmanager.core.util.Constants.isBluetoothOpenedRecently) {
                    if (Build.VERSION.SDK_INT >= 31) {
                        if (isNearByDeviceStatus(TabbedActivity.this)){
                            log.debug("TabbedActivity:  onClick isNearByDeviceStatus permission on");
                            isEnableBluetoothPermission(TabbedActivity.this);
                        } else {
                            log.debug("TabbedActivity:  onClick isNearByDeviceStatus ask permission");
                            nearByDeviceRequestPermission(TabbedActivity.this);
                        }
                    } else {
                        BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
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

            // Only invalid credentials, an unsuccessful sync and an unknown error show a message;
            // the other codes are only logged.
            if (integer == Synchronization.INVALID_USER) {
                log.error("LoginUserSynchronizationTask : INVALID_USER");
                showError(getString(com.dalnenor.bleapi.R.string.Validations_InvalidCredentials));
            } else if (integer == Synchronization.DELETED_USER) {
                log.error("LoginUserSynchronizationTask : DELETED_USER");
            } else if (integer == Synchronization.USER_LOKED) {
                log.error("LoginUserSynchronizationTask : USER_LOKED");
            } else if (integer == Synchronization.USER_PASSWORD_RESET_SERVERSIDE) {
                log.error("LoginUserSynchronizationTask : USER PASSWORD RESET SERVER SIDE");
            }  else if (integer == Synchronization.SYNCHRONIZATION_SUCCESSFUL) {
                log.error("LoginUserSynchronizationTask : SYNCHRONIZATION_SUCCESSFUL");
            } else if (integer == Synchronization.SYNCHRONIZATION_UNSUCCESSFUL) {
                log.error("LoginUserSynchronizationTask : SYNCHRONIZATION_UNSUCCESSFUL");
                showError(getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed));
            } else if (integer == Synchronization.UNKNOWN_ERROR) {
                log.error("LoginUserSynchronizationTask : UNKNOWN_ERROR");
                showError(getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed));
            }
        }
    }
    /**
     * Downloads the download-only tables for guests and marks the guest sync as completed.
     */
    public class GetDownloadOnlyTablesTask extends SHCThreading<Void, Void, Integer> {
        @Override
        public void onPreExecute() {
            try {
                // The progress dialog only appears on the first download.
                if (isFirstTime) {
                    if (shcProgressDialogSync == null) {
                        shcProgressDialogSync = new SHCProgressDialog();
                    }
                    if (!shcProgressDialogSync.isVisible() && !shcProgressDialogSync.isAdded()) {
                        shcProgressDialogSync.setMessage(getString(com.dalnenor.bleapi.R.string.GuestUser_Synchronization));
                        shcProgressDialogSync.setCancelable(false);
                        shcProgressDialogSync.show(getSupportFragmentManager(), TAG,true);
                    }
                }
            } catch (Exception e) {
                log.error(TAG + " GetDownloadOnlyTablesTask - onPreExecute- error:" + e.getMessage(), e);
            }
        }

        @Override
        public Integer doInBackground(Void[] params) {
            Boolean isMasterDataSync = false;

            Synchronization synchronization = new Synchronization(TabbedActivity.this);
            synchronization.setSyncIntervalTimeListener(TabbedActivity.this);

            // A missing upgrade flag counts as done, so master data is synced again only when the
            // flag was stored as false.
            boolean isMasterDataSyncCompletedAfterAppUpgrade =  sharedPreferencesAppUpgrade.getBoolean("IsMasterDataSyncCompletedAfterAppUpgradeTo19", true);

            // Master data is synchronized again if it was not completed after the app upgrade.
            isMasterDataSync = (isMasterDataSyncCompletedAfterAppUpgrade == false) ? true : false;

            return synchronization.synchronizeDownloadOnlyTables(isMasterDataSync);
        }

        @Override
        public void onPostExecute(Integer integer) {
            try {
                // Only success clears the first-time synchronization flag in the secure
                // preferences; an unsuccessful sync just closes the first-time dialog.
                if (integer == Synchronization.SYNCHRONIZATION_SUCCESSFUL) {
                    if (isFirstTime) {
                        isFirstTime = false;

                        if (shcProgressDialogSync != null && shcProgressDialogSync.isVisible() && shcProgressDialogSync.isAdded()) {
                            shcProgressDialogSync.dismiss();
                        }
                    }

                    // The secure preferences are created again if they were never set up.
                    if (synchronizationPreferences == null) {
                        synchronizationPreferences = new SHCSecurePreferences(TabbedActivity.this, "Synchronization", "WmTfYa?anLG", true);
                    }

                    if (synchronizationPreferences.getBoolean("FirstTimeSynchronization", true)) {
                        synchronizationPreferences.putBoolean("FirstTimeSynchronization", false);
                    }

                    Constants.BACKGROUND_SYNC = false;
                } else if (integer.intValue() == Synchronization.SYNCHRONIZATION_UNSUCCESSFUL) {
                    if (isFirstTime) {
                        isFirstTime = false;
                        if (shcProgressDialogSync != null && shcProgressDialogSync.isVisible() && shcProgressDialogSync.isAdded()) {
                            shcProgressDialogSync.dismiss();
                        }
                    }
                }
                // These flags are set for every result, including failures other than those two, so
                // the guest sync always counts as completed once this runs.
                Constants.BACKGROUND_SYNC = false;
                isGuestSyncCompleted = true;
                Constants.isGuestUserSynchronizationCompleted = true;
            } catch (Exception e) {
                log.error(TAG + " GetDownloadOnlyTablesTask - onPostExecute- error:" + e.getMessage(), e);
            }
        }
    }
    private class ForceSyncTask extends SHCThreading<Void, Void, Integer> {
        @Override
        public void onPreExecute() {
            // Manual sync started from onCreate when the force-sync extra is set.
            if( shcProgressDialog == null){
                shcProgressDialog = new SHCProgressDialog();
            }
            if(!shcProgressDialog.isVisible() && !shcProgressDialog.isAdded()) {
                shcProgressDialog.setMessage(getString(com.dalnenor.bleapi.R.string.Progress_Synchronization));
                shcProgressDialog.setCancelable(false);
                shcProgressDialog.show(getSupportFragmentManager(), TAG,true);
            }
        }
        @Override
        public Integer doInBackground(Void[] params) {
            try{
                Log.i( TAG, "SyncStart");
                // BACKGROUND_SYNC stays set while this sync runs and is cleared in onPostExecute.
                Constants.BACKGROUND_SYNC = true;
                Synchronization synchronization = new Synchronization(TabbedActivity.this);
                synchronization.startSynchronization();
            } catch (Exception e){
                Log.e( TAG, "ForceSyncTask", e);
                log.error("ForceSyncTask - ", e);
            }
            // 0 is returned on every path, including after a caught exception, so onPostExecute
            // shows the completion toast after each run.
            return 0;
        }
        @Override
        public void onPostExecute(Integer integer) {
            // Both flags are released here so later syncs can start.
            Constants.BACKGROUND_SYNC = false;
            Constants.IS_MANUAL_SYNC_RUNNING = false;
            if( shcProgressDialog != null && shcProgressDialog.isVisible() && shcProgressDialog.isAdded()){
                shcProgressDialog.dismiss();
            }
            if( integer == 0 ){
                Toast.makeText(TabbedActivity.this, getString(com.dalnenor.bleapi.R.string.Progress_Synchronization_Completed), Toast.LENGTH_SHORT).show();
            }
        }
    }
    private class CheckServerTime extends SHCThreading<Void, Void, Integer> {
        @Override
        public void onPreExecute() {}

        @Override
        public Integer doInBackground(Void[] params) {
            // Compares the local clock with the server time; onPostExecute then continues with
            // CheckSyncVersion for every result.
            int timeDiff = 0;
            try{
                String Json = ApiHelper.makeAPiCall("https://sync.example/" + Constants.getEncodedURLTime(), null, 10000, false, "GET");
                // A reply longer than 20 characters is cut to characters 1 through 19, dropping
                // the first character; a shorter reply is parsed whole.
                String dateString = (Json.length() > 20) ? Json.substring(1,20) : Json;
                Date localDate = new Date();
                Date serverDate = Constants.getDateStringToDateFormationParse(dateString, com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(), true);
                // Only a local clock ahead by 60 s or more returns 3. Example: local 90 s ahead
                // gives 90000 ms, so 90 s and 3; a local clock behind gives a negative difference
                // and 2. Any exception returns 9.
                long diff = localDate.getTime() - serverDate.getTime();
                if(diff / 1000 >= 60){
                    timeDiff = 3;
                } else {
                    timeDiff = 2;
                }

            } catch (Exception e) {
                timeDiff = 9;
                log.error("CheckServerTime - ", e);
            }
            return timeDiff;
        }

        @Override
        public void onPostExecute(Integer timeDiff) {
            // Only 3 shows the clock warning.
            if(timeDiff == 3){
                showError(getResources().getString(com.dalnenor.bleapi.R.string.ServerTime_Difference));
            }
            new CheckSyncVersion().execute();
        }
    }

    /* Synchronization Code*/

    public class SynchronizationUploadTask extends SHCThreading<Void, Void, Integer> {

        @Override
        public void onPreExecute() {
            // Version check, then upload. IS_MANUAL_SYNC_RUNNING is set before and during the work
            // and cleared in onPostExecute.
            Constants.IS_MANUAL_SYNC_RUNNING = true;
        }

        @Override
        public Integer doInBackground(Void params[]) {
            try {
                Constants.IS_MANUAL_SYNC_RUNNING = true;
                String SyncResponse = ApiHelper.makeAPiCall(ApiHelper.ApiUrl.GET_CHECK_SYNC_VERSION.getValue() + Constants.getEncodeSyncVersion(), null,
                        10000, false, "GET");
                if (TextUtils.isEmpty(SyncResponse)) {
                    log.error("Getting Other Error");
                    return Synchronization.OTHER_ERROR;
                }
                /* Below condition is for getting an error from the server*/
                else {
                    // A body containing a Message key counts as a server error and returns -1;
                    // Boolean.valueOf accepts true in any letter case and starts the upload,
                    // returning its result; any other text counts as a version mismatch.
                    if (SyncResponse.contains("\"Message\""))
                        return -1;
                    else if (Boolean.valueOf(SyncResponse)) {
                        Synchronization synchronization = new Synchronization(getApplicationContext());
                        return synchronization.uploadSynchronizationRequest();
                    }
                    /*boolean response false */
                    else
                        return Synchronization.SYNC_VERSION_NOT_MATCHED; /*Synchronization version not updated*/
                }
            } catch (Exception ex) {
                Log.e(TAG, "SynchronizationUploadTask", ex);
                log.error("SynchronizationUploadTask - ", ex);
            }
            return Synchronization.OTHER_ERROR; /*Getting Other Error*/
        }

        @Override
        public void onPostExecute(final Integer flag) {
            // Cleared for every result code, including ones with no branch below (such as -1 and
            // OTHER_ERROR), which end without showing any message.
            Constants.IS_MANUAL_SYNC_RUNNING = false;
            if (flag == Synchronization.SYNC_VERSION_NOT_MATCHED) { /*Synchronization version not matched*/
                showError(getResources().getString(com.dalnenor.bleapi.R.string.Synchronization_Version_NotMatched));
            } else if (flag == Synchronization.DELETED_USER) { /*Synchronization Profile Deleted*/
                // The dialogs here are built on Constants.activityContext rather than on this
                // activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(Constants.activityContext, R.style.AlertDialogTheme);
                builder.setTitle(com.dalnenor.bleapi.R.string.Alert_Header);
                builder.setMessage(getResources().getString(com.dalnenor.bleapi.R.string.Deleted_Profile_Web));
                builder.setPositiveButton(com.dalnenor.bleapi.R.string.Alert_btn_KeepProfile, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Constants.IS_GUEST = true;
                        makeGuestuser();
                        isFirstTimeSync = false;
                        syncHandler.removeCallbacks(syncRunnable);
                        cancelSHCThreadings(appSyncRequest);
                    }
                });
                /*Delete the profile and stop synchronization*/
                builder.setNegativeButton(com.dalnenor.bleapi.R.string.Alert_btn_DeleteProfile, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        deleteUser();
                        isFirstTimeSync = false;
                        syncHandler.removeCallbacks(syncRunnable);
                        cancelSHCThreadings(appSyncRequest);
                    }
                });
                builder.setCancelable(false);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else if (flag == Synchronization.INVALID_USER) { /*Synchronization Server Changed API Password*/
                final Dialog dialog = new Dialog(Constants.activityContext);
                dialog.setContentView(R.layout.dialog_current_password);
                dialog.setTitle(getString(com.dalnenor.bleapi.R.string.app_name));
                ed_Password = (EditText) dialog.findViewById(R.id.edPassword);
                Button setPassword = (Button) dialog.findViewById(R.id.buttonSet);
                Button cancelPassword = (Button) dialog.findViewById(R.id.buttonCancel);
                setPassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ed_Password.getText().toString().trim().length() > 0) {
                            dialog.dismiss();
                            /* call checkuser api to verify the password */
                            if (haveInternet()) {
                                try {
                                    new CheckUserTask().execute(ed_Password.getText().toString());
                                } catch (Exception ex) {
                                    Log.e(TAG, "SynchronizationUploadTask", ex);
                                    log.error(TAG + " SynchronizationUploadTask - ", ex);
                                }
                            } else {
                                showError(getString(com.dalnenor.bleapi.R.string.ServerRequest_Msg_Failed));
                            }
                        }
                    }
                });
                cancelPassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        updateActiveUser();
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
            } else if (flag == Synchronization.USER_LOKED
                    || flag == Synchronization.USER_PASSWORD_RESET_SERVERSIDE) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Constants.activityContext, R.style.AlertDialogTheme);
                builder.setTitle(com.dalnenor.bleapi.R.string.Alert_Header);
                builder.setMessage(getResources().getString(flag == Synchronization.USER_PASSWORD_RESET_SERVERSIDE ? com.dalnenor.bleapi.R.string.sync_reset_password_serverside : com.dalnenor.bleapi.R.string.Account_Blocked));
                builder.setNeutralButton(com.dalnenor.resourceslibrary.R.string.lbl_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        updateActiveUser(flag == Synchronization.USER_PASSWORD_RESET_SERVERSIDE);
                    }
                });
                builder.setCancelable(false);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    private class FetchSecondsTask extends SHCThreading<Void, Void, Void> {

        @Override
        public void onPreExecute() {

        }

        @Override
        public Void doInBackground(Void... params) {
            // Reads the stored interval and then starts a sync with no delay.
            log.debug(TAG + " FetchSecondsTask() seconds:" + seconds + ", IS_GUEST:" + Constants.IS_GUEST + ", IS_CLOUD:" + Constants.IS_CLOUD);
            SQLiteDatabase mDb = DatabaseManager.getInstance().openDatabase();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT SyncTimeInterval FROM UserSyncSettings WHERE UserId=" + Constants.USER_ID);
            Cursor mCursor = null;
            try {
                mCursor = mDb.rawQuery(sb.toString(), null);
                if (mCursor != null && mCursor.getCount() > 0 && mCursor.moveToFirst()) {
                    seconds = mCursor.getInt(mCursor.getColumnIndex("SyncTimeInterval"));
                    // A stored 0 becomes 30 seconds; no row keeps the previous value.
                    if (seconds == 0) seconds = 30;
                }
            } catch (Exception e) {
                log.error(TAG + "FetchSecondsTask : " + e.getMessage());
            } finally {
                if (mCursor != null && !mCursor.isClosed())
                    mCursor.close();
                if (mDb != null && mDb.isOpen())
                    DatabaseManager.getInstance().closeDatabase();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // executeSynchronization(true) posts the first run at once.
            executeSynchronization(true);
        }
    }

    /* Validates the entered password on the server and updates the account settings */
    private class CheckUserTask extends SHCThreading<String, Void, GetValidateUserDetails> {

        @Override
        public void onPreExecute() {
            // Checks a password entered after an INVALID_USER result on the server, under the
            // shared dialog.
            if (shcProgressDialog == null) {
                shcProgressDialog = new SHCProgressDialog();
            }

            if (!shcProgressDialog.isVisible() && !shcProgressDialog.isAdded()) {
                shcProgressDialog.setMessage(getString(com.dalnenor.bleapi.R.string.login_dialog_desc));
                shcProgressDialog.setCancelable(false);
                shcProgressDialog.show(getSupportFragmentManager(), TAG, true);
            }
        }

        @Override
        public GetValidateUserDetails doInBackground(String... params) {
            GetValidateUserDetails getValidateUserDetails;
            try {
                // The first parameter is the password; the reply JSON is parsed with Gson, and any
                // failure yields null.
                String response = ApiHelper.makeAPiCall(APIPreperationKt.getValidateUserInfoMap(TabbedActivity.this, Constants.EMAIL_ID, params[0]),
                        ApiHelper.ApiUrl.GET_VALIDATE_USER.getValue(), null, 1000, false, "POST");
                getValidateUserDetails = new Gson().fromJson(response, GetValidateUserDetails.class);
            } catch (Exception e) {
                getValidateUserDetails = null;
                log.error(TAG + "Error calling GetValidateUserDetails api" + e);
                log.error("CheckUserTask - ", e);
            }
            return getValidateUserDetails;
        }

        @Override
        public void onPostExecute(GetValidateUserDetails getValidateUserDetails) {
            if (shcProgressDialog != null && shcProgressDialog.isVisible() && shcProgressDialog.isAdded()) {
                shcProgressDialog.dismiss();
            }
            // A null reply or one without an encrypted password counts as wrong: the user is told
            // and updateActiveUser follows.
            if (getValidateUserDetails == null || getValidateUserDetails.getEncryptedPassword() == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TabbedActivity.this, R.style.AlertDialogTheme);
                builder.setTitle(com.dalnenor.bleapi.R.string.Alert_Header);
                builder.setMessage(getResources().getString(com.dalnenor.bleapi.R.string.Invalid_Password));
                builder.setNeutralButton(com.dalnenor.resourceslibrary.R.string.lbl_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        updateActiveUser();
                    }
                });
                builder.setCancelable(false);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                // On success the new password data is stored, isCompleted is opened so the run
                // posted next starts a fresh AppSyncRequest, and sync starts at once.
                updateAccountSettings(getValidateUserDetails.getEncryptedPassword(), getValidateUserDetails.getSalt());
                manageHistory();
                isCompleted = true;
                log.debug(TAG + " CheckUserTask() called");
                executeSynchronization(true);
            }
        }
    }

    /* Check if synchronization version is already updated to server and then do synchronization*/
    private class CheckSyncVersion extends SHCThreading<Void, Void, Integer> {

        /**
         * Checks whether the sync version is current before any sync starts.
         */
        @Override
        public void onPreExecute() {

        }

        @Override
        public Integer doInBackground(Void params[]) {
            // Same version check as the upload task, but with no upload. A server error body also
            // maps to OTHER_ERROR, so it gets retried.
            try {
                String SyncResponse = ApiHelper.makeAPiCall(ApiHelper.ApiUrl.GET_CHECK_SYNC_VERSION.getValue() + Constants.getEncodeSyncVersion(), null,
                        10000, false, "GET");
                if (TextUtils.isEmpty(SyncResponse)) {
                    log.error("Getting Other Error");
                    return Synchronization.OTHER_ERROR;
                }
                /* Below condition is for getting an error from the server*/
                else {
                    if (SyncResponse.contains("\"Message\""))
                        return Synchronization.OTHER_ERROR;
                    else if (Boolean.valueOf(SyncResponse)) {
                        return Synchronization.SYNC_VERSION_MATCHED;/*proceed with sync*/
                    }
                    /*boolean response false */
                    else if (!Boolean.valueOf(SyncResponse)) {
                        return Synchronization.SYNC_VERSION_NOT_MATCHED;/*version not updated*/
                    } else
                        return Synchronization.OTHER_ERROR; /*Getting Other Error*/
                }
            } catch (Exception ex) {
                Log.e(TAG, "CheckSyncVersion", ex);
                log.error("CheckSyncVersion - ", ex);
            }
            return Synchronization.OTHER_ERROR; /*Getting Other Error*/
        }

        @Override
        public void onPostExecute(final Integer flag) {
            // Any result other than OTHER_ERROR stops the retry timer.
            if (flag != Synchronization.OTHER_ERROR && timer2 != null) {
                timer2.cancel();
            }
            if (flag == Synchronization.SYNC_VERSION_NOT_MATCHED) { /*Synchronization version not matched*/
                showError(getResources().getString(com.dalnenor.bleapi.R.string.Synchronization_Version_NotMatched));
            } else if (flag == Synchronization.SYNC_VERSION_MATCHED) { /*success*/
                /*on a fresh login the user has to be registered for synchronization first*/
                if (sharedPreferences != null && sharedPreferences.contains("IsFreshLogin") && sharedPreferences.getBoolean("IsFreshLogin", false)) {
                    // A fresh login runs the login sync; otherwise the user's sync settings
                    // decide.
                    loginUserSynchronizationTask = new LoginUserSynchronizationTask();
                    loginUserSynchronizationTask.execute();
                } else {
                    checkUserSynchSettings();
                }

            } else if (flag == Synchronization.OTHER_ERROR) {  /*Getting Other Error*/
                // OTHER_ERROR replaces any timer with a new one that fires at once and then every
                // 30000 ms. Each tick hops to the main thread through mHandler and, with a
                // connection, runs another check; a further OTHER_ERROR replaces the timer again,
                // so only one stays active.
                if (timer2 != null) {
                    timer2.cancel();
                }
                timer2 = new Timer();
                timer2.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (haveInternet() || haveMobileDataConnection())
                                    new CheckSyncVersion().execute();
                            }
                        });
                    }
                }, 0, 30000);
            }
        }
    }}
