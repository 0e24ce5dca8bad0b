package com.cydezo.deviceClass.dashboard;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.json.UserSynchronizationSettings;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.SHCSecurePreferences;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.dalnenor.bleapi.events.BpDeviceBonded;
import com.dalnenor.bleapi.events.MeasurementInsert;
import com.dalnenor.bleapi.events.UnknownMeasurementReceived;
import com.cydezo.appLaunch.WelcomeScreenNew;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.authentication.registration.EmailVerification;
import com.cydezo.common.legalInformation.DataPrivacyActivity;
import com.cydezo.common.sync.Synchronization;
import com.cydezo.common.utility.GPSTracker;
import com.cydezo.common.utility.Utilities;
import com.cydezo.common.utility.Utility;
import com.cydezo.common.utility.extendedControls.SHCProgressDialog;
import com.cydezo.common.utility.extendedControls.SHCThreading;
import com.cydezo.medication.MedicationDataListFragment;
import com.cydezo.settings.ActivityMyDevices;
import com.cydezo.settings.SettingsFragment;
import com.cydezo.user.ProfileUpdateScreen;
import com.cydezo.user.RightOfAccessFragment;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;
import java.util.Arrays;

import org.slf4j.Logger;

public class TabbedActivity extends BaseFragmentActivity
        implements Synchronization.SyncIntervalTime,
        ApplicationMgmt.LifeCycleCallback, View.OnClickListener {

    private final Logger log;
    private final Logger log_dataTransfer;
    private String TAG;
    private Utilities utilities;
    Toolbar toolbar;
    public ActionBarDrawerToggle mDrawerToggle;
    private Handler syncHandler;
    private Runnable syncRunnable;
    private PowerManager.WakeLock wakeLock;
    private SHCProgressDialog shcProgressDialog;
    private OverviewScreenNew mOverviewScreen;
    private MedicationDataListFragment mMedicationDataListFragment;
    private SettingsFragment mSettingsFragment;
    private RightOfAccessFragment mRightOfAccessFragment;
    private SharedPreferences scaleBatteriesSharedPreferences;
    private SHCSecurePreferences synchronizationPreferences;
    private SettingsDataHelper mSettingsDataHelper;
    GPSTracker gps;
    public DrawerLayout mDrawerLayout;
    TextView tvFirstName, tvLastName;
    ImageView ivProfileImage;
    TextView tvTitleInitial;
    RelativeLayout llInitialImageView;
    public CardView llRootCardView;
    private FragmentTransaction fragmentTransaction;
    private GetDownloadOnlyTablesTask getDownloadOnlyTablesTask;
    private boolean isGuestSyncCompleted;
    private CommonDataHelper commonDataHelper;
    private String rateApplink;
    private AppSyncRequest appSyncRequest;
    public Runnable runnableHandlerEmailVerifcation;
    public long timeDiffInMills;
    public Handler handler;
    private SharedPreferences sharedPreferencesAppUpgrade;
    Handler mHandler;
    private boolean flagDrawer;
    private ScaleMeasurement unKnownMeasurementFromLiveWeight;

    /**
     *  Use for data pass while navigating between the fragment
     */
    Fragment frgTabbedActivity;


    public static boolean isFirstTimeSync = false;

    private SharedPreferences sharedPrefAppUpdate;
    private SharedPreferences sharedPreferences;

    private boolean isStartScanCalled;

    private void initVariables() {
        syncHandler = new Handler();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock is only created here. Creating it does not acquire it.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "SHC:WakeUp");
        scaleBatteriesSharedPreferences = getSharedPreferences("ScaleBatteriesPreferences",
                Context.MODE_PRIVATE);
        sharedPreferences = getSharedPreferences("ConnectionPreferences",
                Context.MODE_PRIVATE);
        sharedPrefAppUpdate = getSharedPreferences("APP_UPDATE_AVAILABLE", Context.MODE_PRIVATE);
        synchronizationPreferences = new SHCSecurePreferences(TabbedActivity.this,
                "Synchronization", "WmTfYa?anLG", true);
        mSettingsDataHelper = new SettingsDataHelper(TabbedActivity.this);

        // The helper and the rate link are set up only once. Later calls keep the first link
        // value.
        if (commonDataHelper == null) {
            commonDataHelper = new CommonDataHelper(this);
            rateApplink = commonDataHelper.getRateAppValue("RateAppConfig",
                    "AndroidRateAppLink");
        }
        llRootCardView = findViewById(R.id.llRootCardView);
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
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.baseline_menu_24);

        getSupportActionBar().setTitle("");

    }

    @Subscribe
    public void onBpDeviceBonded(BpDeviceBonded freeBondedEvent) {
        // The scan flag is reset on the UI thread. The scan check below runs at once on the
        // posting thread, so it does not wait for this reset.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isStartScanCalled = false;
            }
        });
        // Scanning restarts only when the BLE API exists and at least one of the three
        // blood-pressure configurations is present and trusted.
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
        // A permission dialog can return empty arrays, for example when it is interrupted. This
        // guard also catches a length mismatch. It returns before the pending fragment is
        // notified, so frgTabbedActivity keeps its value for the next result.
        if (permissions == null || permissions.length == 0 || grantResults == null
                || grantResults.length == 0 || grantResults.length != permissions.length) {
            log.info(TAG + " : onRequestPermissionsResult : requestCode : " + requestCode
                    + ", permissions:" + (permissions != null ? Arrays.toString(permissions) : "is null")
                    + ", grantResults:" + (grantResults != null ? Arrays.toString(grantResults) : "is null"));
            return;
        }

        // The waiting fragment gets the result once and is then cleared. A later result for
        // another request therefore never reaches a stale fragment.
        if (frgTabbedActivity != null) {
            frgTabbedActivity.onRequestPermissionsResult(requestCode,
                    permissions,
                    grantResults);
            frgTabbedActivity = null;
        }
        switch (requestCode) {
            case 1033:
                // grantResults[0] is safe to read because the guard above ensures at least one
                // entry.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    log_dataTransfer.debug(TAG + " : REQUEST_NEARBY_DEVICE permission granted");
                } else {
                    log_dataTransfer.debug(TAG + " : REQUEST_NEARBY_DEVICE permission denied");
                }
                break;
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
                // Request codes not handled here go to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * A call from the lifecycle (true) only resets isFirstTimeSync. The posted sync runnable and
     * the running request are left alive, so syncing continues while in the background.
     */
    public void stopSyncTimer(boolean isFromInActivityLifeCycle) {
        if (!isFromInActivityLifeCycle) {
            syncHandler.removeCallbacks(syncRunnable);
            cancelSHCThreadings(appSyncRequest);
        }
        isFirstTimeSync = false;

    }

    private void setUserAutomaticSyncSettings() {
        UserSynchronizationSettings userSynchronizationSettings = null;
        userSynchronizationSettings = mSettingsDataHelper.getAutomaticSynchronizationSettingsForUser();
        if (userSynchronizationSettings != null) {
            Constants.isAutomaticSyncStart = userSynchronizationSettings.isIsAutoSync();
            Constants.isAutomaticSyncWifiSelected = userSynchronizationSettings.isWireless();
            Constants.isAutomaticSyncMobileDataSelected = userSynchronizationSettings.isMobileDataConnection();
        }
    }

    public void checkForEmailVerification() {
        // A zero or negative delay schedules nothing. Each call creates a new Handler, and the
        // field keeps only the latest one, so earlier postings can no longer be removed through
        // it.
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
                                        // A failed check sends the user back to the welcome screen
                                        // and finishes this activity.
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
            handler = new Handler();
            handler.postDelayed(runnableHandlerEmailVerifcation, timeDiffInMills);
        }
    }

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
                        // A positive remaining time arms the delayed re-check. A result that is
                        // true with zero time leaves nothing scheduled.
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
            // The completion flag is cleared before the internet check. When offline it stays
            // false and no download task starts.
            Constants.isGuestUserSynchronizationCompleted = false;
            // if internet is available fetch data from server
            if (haveInternet()) {
                isGuestSyncCompleted = true;
                // Any previous download task is passed for cancellation before it is replaced, so
                // only one reference is kept.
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
        // Background upload needs the global switch plus a matching connection: Wi-Fi if Wi-Fi
        // sync is chosen, or mobile data if mobile sync is chosen.
        if (Constants.BACKGROUND_SYNC &&
                ((Constants.isAutomaticSyncWifiSelected && Utility.haveWifi(TabbedActivity.this))
                        || (Constants.isAutomaticSyncMobileDataSelected && Utility.haveMobileDataConnection(TabbedActivity.this)))) {
            new SynchronizationUploadTask().execute();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.i(TAG, "Sanitas " + TAG + " App in Foreground");
        // The comparison is by simple class name, ignoring case, so only this screen coming to the
        // foreground triggers the fetch.
        if (activity.getClass().getSimpleName().equalsIgnoreCase("TabbedActivity")) {
            // Registered users always fetch. Guests fetch only when the cloud mode is set.
            if (!Constants.IS_GUEST || Constants.IS_CLOUD) {
                FetchSecondsTask fetchSecondsTask = new FetchSecondsTask();
                fetchSecondsTask.execute();
            }
        }
    }

    @Override
    public void onActivityStopped() {
        Log.i(TAG, "Sanitas " + TAG + " App in Background");
        stopSyncTimer(true);
    }


    private void cancelSyncTimerTask(String reason) {
        syncHandler.removeCallbacks(syncRunnable);
        cancelSHCThreadings(appSyncRequest);
    }

    public void destroyAsyncTask(SHCThreading... asyncTasks) {
        try {
            if (asyncTasks != null) {
                for (SHCThreading asyncTask : asyncTasks) {
                    if (asyncTask != null && asyncTask.isSHCThreadingCancelled()) {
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
        try {
            if (!showBluetoothAlertDialog()) {
                // The fragment is remembered only on the not-ready path, so that
                // onRequestPermissionsResult can forward the answer to it.
                frgTabbedActivity = fragment;
                return false;
            }
        } catch (Exception e) {
            log.error(TAG + " isBleLocationPermissionAllowed error:" + e.getMessage());
        }
        return true;
    }

    private boolean showBluetoothAlertDialog() {
        // From Android 12, the nearby-devices permission is checked first. Only after it is
        // granted does the Bluetooth-enable check decide the result.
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
                // Any exception counts as not ready, so callers wait instead of using Bluetooth.
                return false;
            }
        } else {
            log.debug(TAG + " showBluetoothAlertDialog check below 12 device ask permission");
            final BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) getSystemService(Context
                    .BLUETOOTH_SERVICE)).getAdapter();
            // A missing adapter is treated like a disabled one. Both ask the user to enable
            // Bluetooth and return false until the result comes back.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) { // bluetooth option is disable
                Constants.isBluetoothOpenedRecently = true;
                Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetoothIntent, 1012);
                return false;

            } else { // Bluetooth option is enable
                gps = new GPSTracker(this);
                int hasFineLocPermission = checkSelfPermission(Manifest.permission
                        .ACCESS_FINE_LOCATION);
                // The location-service check applies only when fine location is not granted and
                // the tracker reports that location can be obtained. Every other case counts as
                // ready.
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
        llRootCardView.setRadius(0);
        mDrawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar,
                com.dalnenor.bleapi.R.string.blank, com.dalnenor.bleapi.R.string.blank) {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                mDrawerToggle.setDrawerSlideAnimationEnabled(true);
                // The content slides by drawer width times the offset and shrinks by offset/5. For
                // example, a 400 px drawer at 0.5 offset moves the content 200 px and scales it to
                // 0.9. When fully open, the scale is 0.8.
                float slideX = drawerView.getWidth() * slideOffset;
                llRootCardView.setTranslationX(slideX);
                // The layout direction is forced to left-to-right on every slide, so the
                // translation sign stays right for RTL locales too.
                drawerLayout.setLayoutDirection(DrawerLayout.LAYOUT_DIRECTION_LTR);
                llRootCardView.setScaleX(1 - (slideOffset / 5));
                llRootCardView.setScaleY(1 - (slideOffset / 5));
                llRootCardView.setRadius(70f);
            }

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
                // The corner radius follows the last open or closed callback: rounded while open,
                // square while closed.
                if (!flagDrawer) {
                    llRootCardView.setRadius(0f);
                } else {
                    llRootCardView.setRadius(70f);
                }

            }
        };
        // Set the drawer toggle as the DrawerListener
        setHomeAsUpIndicatorIcon();
        // A transparent scrim and zero elevation keep the scaled content visible beside the drawer
        // instead of dimmed beneath it.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        drawerLayout.setDrawerElevation(0f);
        drawerLayout.addDrawerListener(mDrawerToggle);

        mDrawerToggle.setDrawerSlideAnimationEnabled(true);
        mDrawerToggle.syncState();

    }

    public void setHomeAsUpIndicatorIcon() {
        // The toggle's own hamburger animation is turned off and replaced with the fixed menu
        // icon. Home must be enabled for the toolbar button to react.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerToggle.setHomeAsUpIndicator(R.drawable.baseline_menu_24);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void clickMenuItemOpenPage(Class className) {
        // Before another screen opens, scale transfer mode is reset to 0 and the device is
        // disconnected, so no BLE session stays open behind it.
        if (mBleApi != null) {
            mBleApi.setScaleDataTransferMode(0);
            mBleApi.forceDisconnect();
        }
        // The global context is pointed at this activity before the next screen starts.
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
                // A null or empty link does nothing at all, with no message shown.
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
        // When no app can handle the link, ActivityNotFoundException is caught and a toast is
        // shown instead of a crash.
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
        if(mBleApi != null) {
            mBleApi.setScaleDataTransferMode(0);
            mBleApi.forceDisconnect();
        }
        // The right-of-access screen replaces the container content and goes on the back stack, so
        // Back returns to the previous fragment.
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, mRightOfAccessFragment);
        fragmentTransaction.addToBackStack("RightOfAccessFragment");
        fragmentTransaction.commit();
    }

    private void consentClick() {
        Intent mDataPrivacyIntent = new Intent(TabbedActivity.this, DataPrivacyActivity.class);
        mDataPrivacyIntent.putExtra("isComingFrom", "TabbedActivity");
        startActivity(mDataPrivacyIntent);

    }

    private void myDevicesClick() {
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
                // The dialog is dismissed only while it is both visible and added.
                if (shcProgressDialog != null && shcProgressDialog.isVisible()
                        && shcProgressDialog.isAdded()) {
                    shcProgressDialog.dismiss();
                }
                // Only the first inserted id is used, and it is read as an Integer type for the
                // snackbar. An empty or null list shows no snackbar, but the dialog is still
                // dismissed.
                if (measurementInsertEvent.getMeasurementId() != null
                        && measurementInsertEvent.getMeasurementId().size() > 0) {
                    int type = (Integer) measurementInsertEvent.getMeasurementId().get(0);
                    showSnackbarOnDeviceTransmitsRecords(type, Enumeration.SnackbarHelper.ScaleClass);
                }

            }
        });
    }

    @Subscribe
    public void onUnknownMeasurementReceived(UnknownMeasurementReceived event) {
        this.unKnownMeasurementFromLiveWeight = null;
        // Only the first entry of the BF800 unknown-measurement list is used. The field is read
        // again when the delayed runnable runs, so a later event can replace it before an earlier
        // assignment runs.
        unKnownMeasurementFromLiveWeight = (ScaleMeasurement) Constants.BF800DeviceConfiguration.getUnknownMeasurements().get(0);
        // The assignment is posted 100 ms later on mHandler rather than run inside the event
        // callback. mHandler and Constants.currentBF800User must be set before this event arrives.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The timestamp is cast from its stored type to int, so values outside the int
                // range would wrap. The weight is boxed as a Float before being passed on.
                int rc = mBleApi.assignMeasurementToUser(Constants.currentBF800User.getUuid(), (int) unKnownMeasurementFromLiveWeight.getMeasurementTimeStamp(), Float.valueOf(unKnownMeasurementFromLiveWeight.getWeightKg()), unKnownMeasurementFromLiveWeight.getImpedances(), unKnownMeasurementFromLiveWeight.getScaleMeasurementID());
                // A return code of exactly 1 counts as success; any other value is only logged as
                // false.
                boolean mResult = (rc == 1);
                log.debug(TAG + " onUnknownMeasurementReceived assign measurement to current user successfully  : " + mResult);
            }
        }, 100L);
    }

}
