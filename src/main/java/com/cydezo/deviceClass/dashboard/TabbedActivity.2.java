package com.cydezo.deviceClass.dashboard;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.dalnenor.bleapi.events.AS80DeviceConnectedSuccessfully;
import com.dalnenor.bleapi.events.AS80DeviceDisconnected;
import com.dalnenor.bleapi.events.ActivitySensorDataTransfered;
import com.cydezo.application.ApplicationMgmt;
import com.cydezo.common.sync.Synchronization;
import com.cydezo.common.utility.Utility;
import com.cydezo.common.utility.extendedControls.SHCInformationDialog;
import com.cydezo.common.utility.extendedControls.SHCProgressDialog;
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks;
import com.cydezo.deviceClass.activity.ActivityFragmentNew;
import com.cydezo.deviceClass.ble.BleApi;
import com.cydezo.deviceClass.bloodPressure.BloodPressureFragmentNew;
import com.cydezo.deviceClass.scale.WeightFragmentNew;
import com.cydezo.deviceClass.sleep.SleepFragmentNew;
import com.cydezo.medication.MedicationDataListFragment;
import com.cydezo.settings.SettingsFragment;
import com.cydezo.user.RightOfAccessFragment;
import com.squareup.otto.Subscribe;

import de.elmetix.healthcoach.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class TabbedActivity extends BaseFragmentActivity implements
        Synchronization.SyncIntervalTime, ApplicationMgmt.LifeCycleCallback, View.OnClickListener {


    private ApplicationStatusReceiver applicationStatusReceiver;
    private ScreenOffReceiver screenOffReceiver;
    private ProgressDialogHideReceiver progressDialogHideReceiver;
    private FragmentTransaction fragmentTransaction;
    private OverviewScreenNew mOverviewScreen;
    private RightOfAccessFragment mRightOfAccessFragment;
    private MedicationDataListFragment mMedicationDataListFragment;
    private SettingsFragment mSettingsFragment;
    public static boolean isFirstTimeSync;
    private String TAG;
    private final Logger log;
    private AlertDialog alertDialog;
    public DrawerLayout mDrawerLayout;
    private List<SideBarListItem> listItems;
    private int currentFragmentPosition;
    private SHCProgressDialog shcProgressDialog;
    private int requestedOrientation;
    private PowerManager.WakeLock wakeLock;
    private boolean isStartScanCalled;
    private BroadcastReceiver mDataConnectivityChangeListener;
    private int seconds;
    private boolean isDrawerOpen;
    private boolean flagDrawer;


    @Override
    protected void onPause() {
        super.onPause();
        Constants.isEditModeChanged = false;
         BleApi.unRegisterForNotifications(TabbedActivity.this);
        // This one is unregistered without a try block, so it must still be registered whenever
        // the field is non-null.
        if (mDataConnectivityChangeListener != null)
            unregisterReceiver(mDataConnectivityChangeListener);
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

        // The wake lock is released here as a fallback, in case a transfer did not finish before
        // the activity paused.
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

    private class ApplicationStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction() is called on the intent without a null check, so an intent with no
            // action would throw here.
            if (intent.getAction().equals(APPLICATION_STATUS_ACTION)) {
                isInBackgroundMode = intent.getBooleanExtra(
                        "BackgroungMode", false);

                // Going to background cancels both the queued sync runnable and any sync request
                // already running. It also clears isFirstTimeSync, so the next foreground start is
                // treated the same as the first one.
                if (isInBackgroundMode) {
                    // Removing the pending sync callback.
                    syncHandler.removeCallbacks(syncRunnable);

                    // Cancelling the running sync request.
                    cancelSHCThreadings(appSyncRequest);
                    TabbedActivity.isFirstTimeSync = false;
                }
            }
        }
    }

    private class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            {
                // Any screen-off broadcast counts as going to background. The status check service
                // is stopped and the same sync cancellation as in ApplicationStatusReceiver
                // follows. The if statement below is always true because the flag is set to true
                // just before it.
                stopApplicationStatusCheckService();
                isInBackgroundMode = true;

                if (isInBackgroundMode) {
                    // Removing the pending sync callback.
                    syncHandler.removeCallbacks(syncRunnable);

                    // Cancelling the running sync request.
                    cancelSHCThreadings(appSyncRequest);
                    TabbedActivity.isFirstTimeSync = false;
                }
            }
        }
    }

    private class ProgressDialogHideReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (shcProgressDialog != null) {
                if (shcProgressDialog.isVisible() && shcProgressDialog.isAdded()) {
                    shcProgressDialog.dismiss();
                }
            }
        }

    }

    /**
     * This class represents an item of a list that is diplayed in the side bar menu.
     */
    private class SideBarListItem {

        /**
         * The view types are 0 for section titles, 1 for tappable rows and 2 for the version row.
         */
        public static final int VIEW_TYPE_HEADER = 0;
        public static final int VIEW_TYPE_CONTENT = 1;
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
     * Checks the server time before synchronizing.
     */
    public void callServerTimeCheckForSync() {
        // A new task is created on each call, since an AsyncTask instance can only be executed
        // once.
        CheckServerTime serverSyncTimeChecker = new CheckServerTime();
        serverSyncTimeChecker.execute();
    }

    private void showAlertDialog() {
        // This flag is set before the dialog is shown, so other code can tell that the NFC prompt
        // has already been offered.
        Constants.isNfcOpenedRecently = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(getResources().getString(com.dalnenor.bleapi.R.string.Alert_Header));
        builder.setMessage(getString(com.dalnenor.bleapi.R.string.turn_on_NFC));
        builder.setPositiveButton(com.dalnenor.bleapi.R.string.btn_Yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                        // Request code 1013 is for the NFC settings screen and 1012 is for the
                        // Bluetooth enable request. onActivityResult tells the two results apart
                        // by these codes.
                        startActivityForResult(intent, 1013);
                        alertDialog.dismiss();
                    }
                });

        builder.setNegativeButton(com.dalnenor.bleapi.R.string.btn_No,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        // Declining NFC moves on to the Bluetooth check. This only happens when
                        // Bluetooth devices are registered and Bluetooth was not prompted
                        // recently.
                        if (Constants.isBluetoothDevicesAdded && !Constants.isBluetoothOpenedRecently) {
                            // API 31 and above needs the nearby-devices runtime permission before
                            // Bluetooth can be enabled. Older versions ask for Bluetooth directly
                            // and then check location services.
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
                                // A null adapter leads to the enable request too, as if Bluetooth
                                // were off.
                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                                    Constants.isBluetoothOpenedRecently = true;
                                    Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    startActivityForResult(btIntent, 1012);
                                } else {
                                    // This check is always true here, because this branch only
                                    // runs below API 31.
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
        // Nothing happens when there is no internet: no database access and no timer cancel.
        if (haveInternet()) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cursorUserSync_Setting = db.rawQuery(
                    "SELECT * FROM UserSyncSettings WHERE UserId=" + Constants.USER_ID, null);
            if (cursorUserSync_Setting.getCount() > 0) {
                if (cursorUserSync_Setting.moveToFirst()) {
                    int isAutoSync = cursorUserSync_Setting.getInt(cursorUserSync_Setting
                            .getColumnIndex("IsAutoSync"));
                    if (isAutoSync > 0) {
                        int wireless = cursorUserSync_Setting.getInt(cursorUserSync_Setting
                                .getColumnIndex("Wireless"));
                        int mobileData = cursorUserSync_Setting.getInt(cursorUserSync_Setting
                                .getColumnIndex("MobileDataConnection"));
                        // Sync only runs when an allowed transport is connected. For example,
                        // Wireless=1 and MobileDataConnection=0 while only on mobile data leads to
                        // cancelling the timer.
                        if ((wireless > 0 && haveWifi())
                                || (mobileData > 0 && haveMobileDataConnection())) {
                            // the sync time interval is taken from the user's settings
                            seconds = cursorUserSync_Setting.getInt(cursorUserSync_Setting
                                    .getColumnIndex("SyncTimeInterval"));
                            log.debug(TAG + "checkUserSynchSettings : BEFORE runSyncBackground() called");
                            executeSynchronization(true);
                        } else {
                            cancelSyncTimerTask("checkUserSynchSettings");
                            TabbedActivity.isFirstTimeSync = false;
                        }
                    }
                }

            }
            // The cursor and database are closed on every path once the database has been opened.
            // This keeps DatabaseManager's open/close calls balanced.
            cursorUserSync_Setting.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * This method is called whenever the Login to the API complete.
     */
    @Override
    public void onLoginToAPICompleted() {
        log.debug(TAG + " onLoginToAPICompleted() called");
        // Passing false here is the login path. The auto-sync check above passes true instead.
        executeSynchronization(false);
    }

    /**
     * checking the internet connection via mobile broadband network
     */
    private boolean haveMobileDataConnection() {

        boolean mobileDataEnabled = false; // Assume disabled
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo(int) is deprecated from API 23. It is still used here, and a null result
        // counts as not connected.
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
        boolean wifiDataEnabled = false; // Assume disabled
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected()) {
            wifiDataEnabled = true;
        }
        return wifiDataEnabled;
    }

    @Subscribe
    public void onAS80DeviceConnected(AS80DeviceConnectedSuccessfully connected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shcProgressDialog == null) {
                    shcProgressDialog = new SHCProgressDialog();
                }
                // Showing is skipped when the dialog is already visible or attached. This way a
                // repeated connect event does not add the same fragment instance twice.
                if (!shcProgressDialog.isVisible() && !shcProgressDialog.isAdded()) {
                    shcProgressDialog.setMessage(getString(com.dalnenor.bleapi.R.string.BM85_DataTransfer));
                    shcProgressDialog.setCancelable(false);
                    shcProgressDialog.show(getSupportFragmentManager(), TAG, true);
                }

                // Locking orientation so that it is not changed while complete data has been received.
                requestedOrientation = getRequestedOrientation();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                // The lock is acquired only when it exists. Its release depends on the dialog
                // being visible at disconnect or at finish; if the dialog is gone by then, the
                // lock is held until onPause.
                if (wakeLock != null) {
                    //wake lock will hold device to its screen in order to make sure that it won't go to sleep when data transfer from device is going on
                    wakeLock.acquire();
                }

                // Stops sacnning of devices which are running in background
                isStartScanCalled = false;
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
                // Orientation and the wake lock are only restored when the dialog is still visible
                // and attached. Scanning resumes on its own conditions. Unlike the finish handler,
                // this one does not set isStartScanCalled, so both events can each start scanning.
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
                    mBleApi.startScanning();
                }
            }
        });
    }

    public void onHomeClick() {
        // VIEW_TYPE_HEADER is 0 and is used here as the overview's position. The other handlers
        // store plain numbers: 1 for medication, 3 for settings.
        currentFragmentPosition = SideBarListItem.VIEW_TYPE_HEADER;
        if (mOverviewScreen == null)
            mOverviewScreen = new OverviewScreenNew();
        // isAdded() keeps a second replace with the same instance from being committed while the
        // fragment is already attached.
        if (!mOverviewScreen.isAdded()) {

            if (mBleApi != null) {
                // Leaving for the overview sets scale transfer mode 2, while settings and
                // medication set mode 0. Any open BLE connection is then dropped before the
                // fragment is swapped.
                mBleApi.setScaleDataTransferMode(2);
                mBleApi.forceDisconnect();
            }
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, mOverviewScreen);
            fragmentTransaction.commit();
        }

    }

    /**
     * This is the same as onHomeClick, except that it leaves the BLE transfer mode and connection
     * untouched.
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

    private void changeLocale() {
        com.obbetia.connect.healthmanager.helperclasses.Constants.SHC_LOCALE.setLocale(Constants.LANGUAGE, this,
                com.obbetia.connect.healthmanager.core.util.Utilities.getSeparator(this),
                com.obbetia.connect.healthmanager.core.util.Utilities.getStringMeridian(this));
        prepareLeftDrawerData();
    }

    /**
     * The list is cleared and rebuilt, so calling this again after a locale change does not
     * duplicate items. Guests get two fewer entries, so positions after Imprint shift by one, and
     * by two after Disclaimer.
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

        // Logout is added with the header view type, not the content type. The version row is
        // always last.
        listItems.add(new SideBarListItem(getString(com.dalnenor.bleapi.R.string.lbl_Logout), SideBarListItem.VIEW_TYPE_HEADER));

        listItems.add(new SideBarListItem(getString(com.dalnenor.bleapi.R.string.healthCoach_Version), SideBarListItem.VIEW_TYPE_VERSION));

    }

    private void clearBackStack() {
        // This dereferences mRightOfAccessFragment, mMedicationDataListFragment and
        // mOverviewScreen without null checks. Every one of them must already be created before
        // back navigation reaches this method. Only onMedicationClick and the home handlers create
        // some of them lazily.
        if (mRightOfAccessFragment.isAdded() || mMedicationDataListFragment.isAdded() || mOverviewScreen.isWeightScreenVisible() || mOverviewScreen.isBloodPressureScreenVisible() || mOverviewScreen.isActivityScreenVisible() || mOverviewScreen.isSleepScreenVisible()) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, mOverviewScreen);
            fragmentTransaction.addToBackStack("SettingsFragment");
            fragmentTransaction.commit();
            return;
        }
        // This is only reached when none of the checks above matched. The first SettingsFragment,
        // RightOfAccessFragment, MedicationDataListFragment or device-class fragment in the
        // manager's list triggers a single replace back to the overview. If no such fragment is
        // found, nothing is committed.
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

    @Override
    public void onBackPressed() {
        // flagDrawer decides whether back only closes the drawer. The order of the branches
        // matters: an open drawer wins over the fragment navigation, and the edit-mode branch is
        // only reached while the overview is the shown fragment.
        if (flagDrawer) {
            mDrawerLayout.closeDrawers();
        } else if (!mOverviewScreen.isAdded()) {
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

            // The options menu is rebuilt after a short delay of 200 ms, not right away. This
            // gives the commit from clearBackStack() time to take effect.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    invalidateOptionsMenu();
                }
            }, 200);
        } else if (Constants.isEditModeChanged) {
            Constants.isEditModeChanged = false;
            mOverviewScreen.isInEditMode(Constants.isEditModeChanged);
            if (!Constants.isEditModeChanged)
                mOverviewScreen.savePreferences();
        } else {
            finishAffinity();
        }
        // This runs after every branch, including the ones that call finishAffinity(). The drawer
        // is left unlocked no matter which path was taken.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

    }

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
                // The snackbar is shown whether or not a progress dialog was on screen. The count
                // passed here is a fixed 1.
                showSnackbarOnDeviceTransmitsRecords(1, Enumeration.SnackbarHelper.TrackerClass);
                // Resumes sacnning of devices which are running in background
                if (!isStartScanCalled && mBleApi != null) {
                    isStartScanCalled = true;
                    mBleApi.startScanning();
                }
            }
        });
    }

}
